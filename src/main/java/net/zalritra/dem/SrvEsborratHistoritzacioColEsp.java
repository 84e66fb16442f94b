/*
 * Runs a batch that, for each record returned by the demand facade's deletion query, looks up the
 * person's identity document and checks whether the record may be changed. It then marks the
 * record's matching special-group rows with state "2" and saves them through the facade. Each
 * record is saved in its own user transaction, so a failure rolls back only that record and adds
 * it to a failure list. validarPfs decides whether a record is processed at all, and
 * procesarRegistrosColectivos does the marking. The success and failure counts are then written
 * into the shared process info as a completion message.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;

import org.apache.log4j.Logger;

public class SrvEsborratHistoritzacioColEsp implements InterfaceAcciones {

	Logger myLog = Logger.getLogger(this.getClass());

	InterfaceInfoProceso iip = null;
	InterfaceSesionUsuario isu = null;

	public SrvEsborratHistoritzacioColEsp(InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {
		super();
		this.iip = iip;
		this.isu = isu;
	}

	/**
	 * Entry point. Any exception from the batch is logged here and the same process info is
	 * returned, so callers never see an exception. This includes the DatosException rethrown after
	 * ERR_BATCH_GENERAL is recorded.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			if (myLog.isDebugEnabled()) {
				myLog.debug("Servidor per a l'esborrament i la historització de col·lectius.");
			}
			return procesarEsborratColEsp();
		}
		catch (Exception e) {
			myLog.error(" realizaAccion()", e);
		}
		return iip;
	}

	/**
	 * Both facades and the transaction are obtained once and shared by every record. The finally
	 * block releases both facades and rolls back any transaction still active, whether the loop
	 * ended normally or not.
	 */
	public InterfaceInfoProceso procesarEsborratColEsp() throws DatosException {

		UserTransaction ut = null;
		EJBFachadaDemanda fachada = null;
		EJBFachadaPersonaFisica fachadaPfs = null;

		List lstOK = new ArrayList();
		List lstKO = new ArrayList();

		try {
			fachada = FactoriaDemanda.getFachadaDemanda();
			fachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
			ut = FactoriaConexiones.getUserTransaction();

			List demandas = fachada.getRegistresColEspEsborrat(isu);

			// A null list from the query is treated as no records: the loop is skipped and the
			// success branch reports a total of "0".
			for (int i = 0; demandas != null && (i < demandas.size()); i++) {

				InfoDem infoDem = new InfoDem();
				infoDem.setInterfaceTV(isu);
				infoDem.putAll((Map) demandas.get(i));
				try {
					// A record without a person code cannot be looked up, so it is sent to the
					// failure list through the catch below.
					String perCod = (String) ((Map) demandas.get(i)).get("CAM_PFS_COD");
					if (perCod == null) {
						throw new DatosException("ERROR GENERAL DATOS");
					}
					infoDem.putAll(fachadaPfs.consultaNIFporID(isu, perCod));
					if (!infoDem.getErrores().isEmpty()) {
						throw new DatosException("ERROR GENERAL DATOS");
					}

					if (validarPfs(infoDem)) {
						String tipDoc = (String) infoDem.get("CAM_PFS_TIP_DOC");
						String numDoc = (String) infoDem.get("CAM_PFS_NUM_DOC");
						String letDoc = (String) infoDem.get("CAM_PFS_LET_DOC");
						// Uses the document type, number and letter merged in by consultaNIFporID.
						// Each facade call reports problems through infoDem's error list rather
						// than by throwing, which is why the list is checked after every call.
						infoDem.putAll(fachada.consultarProSiPers(tipDoc, numDoc, letDoc, isu, iip.getModulo(), iip.getProceso()));
						if (!infoDem.getErrores().isEmpty()) {
							throw new DatosException("ERROR GENERAL DATOS");
						}
						// Only the marking and modificarColectivosEspeciales run inside the
						// transaction; the read-only lookups above happen before it begins.
						ut.begin();
						procesarRegistrosColectivos(infoDem);
						infoDem = fachada.modificarColectivosEspeciales(infoDem, isu);
						if (!infoDem.getErrores().isEmpty()) {
							throw new DatosException("ERROR GENERAL DATOS");
						}
						ut.commit();

						// Records rejected by validarPfs go into neither list, so they are not
						// counted anywhere in the summary.
						lstOK.add(infoDem);
					}
				}
				catch (Exception e) {
					// The failed record keeps whatever data was merged into it before the error,
					// and that data feeds the attachment built later. The rollback is skipped when
					// the failure happened before ut.begin().
					lstKO.add(infoDem);
					if ((ut != null) && FactoriaConexiones.transaccionActiva(ut)) {
						ut.rollback();
					}
					myLog.error("Error al ejecutar la demanda " + infoDem, e);
				}
			}
			// The total counts only processed records. For example, 5 records with 3 saved, 1
			// failed and 1 rejected by validarPfs give TOTAL "4", OK "3", KO "1".
			String total = String.valueOf(lstOK.size() + lstKO.size());
			if (lstKO.size() == 0) {
				if (myLog.isDebugEnabled()) {
					myLog.debug("ejecutar(), han ido todas bien");
				}
				iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
				hmFi.put("TOTAL", total);
				hmFi.put("OK", total);
				iip.addDatos(hmFi);
			}
			else if (lstKO.size() > 0) {
				if (myLog.isDebugEnabled()) {
					myLog.debug("ejecutar(), NO han ido todas bien");
				}
				if (myLog.isDebugEnabled()) {
					myLog.debug("ejecutar() Prepara el adjunto para el msj de finalizacion");
				}
				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");

				UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
				// The map returned by crearAdjuntoMensajeDemandas replaces hmFi, so the counts and
				// ATTACH text below go into that returned map.
				hmFi = uServDemAge.crearAdjuntoMensajeDemandas(lstKO, "CAM_DEM_CAU_SIT_ACT", iip, isu);

				iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
				hmFi.put("TOTAL", total);
				hmFi.put("OK", String.valueOf(lstOK.size()));
				hmFi.put("KO", String.valueOf(lstKO.size()));
				hmFi.put("ATTACH", ".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");
				iip.addDatos(hmFi);
			}
		}
		catch (Exception e) {
			// Reached when a facade, the transaction or the query cannot be obtained, or when the
			// summary cannot be built. Records already committed stay committed, while the message
			// reports TOTAL and KO as "0".
			myLog.error(" procesarEsborratColEsp().  Excepción(2).", e);
			iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
			HashMap hmFi = new HashMap();
			hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
			hmFi.put("TOTAL", "0");
			hmFi.put("KO", "0");
			iip.addDatos(hmFi);
			throw new DatosException("ERROR GENERAL DATOS");
		}
		finally {
			if (fachada != null) {
				try {
					fachada.remove();
				}
				catch (Exception e) {
					myLog.error(e);
				}
			}
			if (fachadaPfs != null) {
				try {
					fachadaPfs.remove();
				}
				catch (Exception e) {
					myLog.error(e);
				}
			}
			// Catches a transaction left open, for example when the per-record rollback itself
			// threw and the exception escaped the loop.
			if ((ut != null) && FactoriaConexiones.transaccionActiva(ut)) {
				try {
					ut.rollback();
				}
				catch (Exception e) {
					myLog.error(e);
				}
			}
		}
		return iip;
	}

	/**
	 * Returns false when the record must be left untouched: document type "A", block-group flag
	 * "S", or demand state T, H, O or N, all compared ignoring case. A null state or flag does not
	 * reject the record. A missing document type throws, which sends the record to the failure
	 * list.
	 */
	protected boolean validarPfs(InfoDem infoDem) throws DatosException {

		boolean retorno = true;

		String tipoDoc = (String) infoDem.get("CAM_PFS_TIP_DOC");
		String bloqAgru = (String) infoDem.get("CAM_PFS_IND_BLOQ_AGR");
		String estado = (String) infoDem.get("CAM_DEM_EST_DEM");

		if (tipoDoc == null) {
			throw new DatosException("ERROR GENERAL DATOS");
		}

		if ("A".equalsIgnoreCase(tipoDoc) || (bloqAgru != null && "S".equalsIgnoreCase(bloqAgru))) {
			retorno = false;
		}
		if ("T".equalsIgnoreCase(estado) || "H".equalsIgnoreCase(estado) || "O".equalsIgnoreCase(estado) || "N".equalsIgnoreCase(estado)) {

			retorno = false;
		}

		return retorno;
	}

	/**
	 * Sets CAM_ESTADO to "2" on each special-group row whose CAM_DEM_COD_COL_ESP equals the
	 * demand's own code; for example, demand code "X" marks only rows holding "X". Any error
	 * becomes a DatosException carrying the original stack trace, so the caller's catch rolls the
	 * transaction back.
	 */
	protected void procesarRegistrosColectivos(InfoDem infoDem) throws DatosException {
		try {
			String colEsp = (String) infoDem.get("CAM_DEM_COD_COL_ESP");

			List colectivos = UtilesInfo.buscaRegistros(infoDem.getColectivosEspeciales(), "CAM_DEM_COD_COL_ESP", colEsp);
			for (int j = 0; j < colectivos.size(); j++) {
				Map colectivo = (Map) colectivos.get(j);
				colectivo.put("CAM_ESTADO", "2");
			}
		}
		catch (Exception e) {
			myLog.error(e + "procesarRegistrosColectivos(). Excepción(2).");
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
	}

}

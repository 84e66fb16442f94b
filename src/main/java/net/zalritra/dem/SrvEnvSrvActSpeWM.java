/*
 * Runs one batch job for the work manager: it records a history entry, loads the service-activity
 * records for one service code and date range, and marks each record as processed. Each record is
 * updated in its own user transaction. The records that commit and the records that fail are
 * counted separately, and a completion summary is placed into the shared process info. At the end
 * the history entry is moved to a closing state. The finally block rolls back any transaction
 * still open and always sends the finalization message. The caller must set the service code, both
 * dates, the session and the process info through the setters before run is called.
 */
package net.zalritra.dem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;
import local.util.SicasWM.SicasWork;
import local.util.T3Util;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoSerRec;
import net.zalritra.batch.SrvMissatgeFiBatch;
import net.zalritra.comunes.UtilesServidorReglas;

import org.apache.log4j.Logger;

public class SrvEnvSrvActSpeWM implements SicasWork {
	/** Logger */
	static Logger myLog = Logger.getLogger(SrvEnvSrvActSpeWM.class);

	/**
	 * The service code, put into the query parameters under CAM_DEM_SRV_ENV_SRV_ACT_SPE and
	 * compared in equals.
	 */
	private String srvCod;

	/**
	 * run calls fechaAString on both dates, so a null date makes run go to its general catch
	 * block.
	 */
	private Fecha dataInici;
	private Fecha dataFi;

	/**
	 * Read only by hashCode and toString.
	 */
	private String nombre;
	/**
	 * Every facade call gets this session, and it also supplies the folder and entity code for the
	 * attachment file.
	 */
	private InterfaceSesionUsuario isu;
	/**
	 * Receives the info and error messages and the completion summary map that envioMensajes later
	 * reads.
	 */
	private InterfaceInfoProceso iip;

	@Override
	public boolean isDaemon() {
		return false;
	}

	@Override
	public void release() {
	};

	@SuppressWarnings("unchecked")
	public void run() {

		if (myLog.isDebugEnabled()) {
			myLog.debug("Inici execució SrvEnvSrvActSpeWM " + toString());
		}

		EJBFachadaDemanda ejbDem = null;
		List<InfoSerRec> lstServeis = new ArrayList<InfoSerRec>();
		List<InfoSerRec> lstKO = new ArrayList<InfoSerRec>();
		List<InfoSerRec> lstOK = new ArrayList<InfoSerRec>();
		// The transaction is fetched only after the history insert and the query; if either of
		// those throws, ut stays null and the finally block skips the rollback.
		UserTransaction ut = null;
		// The same action code is passed to every modificarServiciosRecibidos call.
		String accio = "28";
		// iTotal stays 0 until the loop ends, so a failure before that point reports TOTAL and KO
		// as 0.
		int iTotal = 0;

		try {
			ejbDem = FactoriaDemanda.getFachadaDemanda();

			// The same map is reused for the history insert, the record query and the final state
			// update; between those calls only the state value changes, from 2 to 3.
			Map<String, String> param = new HashMap<String, String>();
			param.put("CAM_DEM_SRV_ENV_SRV_ACT_SPE", getSrvCod());
			param.put("CAM_DEM_DAT_INI_ENV_SRV_ACT_SPE", getDataInici()
					.fechaAString());
			param.put("CAM_DEM_DAT_FI_ENV_SRV_ACT_SPE", getDataFi()
					.fechaAString());
			param.put("CAM_DEM_EST_ENV_SRV_ACT_SPE", String.valueOf(2));

			ejbDem.insertarHistorialServActiviEnviSpe(param, isu);
			lstServeis = ejbDem.consultaServeisActivitat(param, isu);

			if (myLog.isDebugEnabled()) {
				myLog.debug("SrvEnvSrvActSpeWM consultats serveis-activitat:"
						+ lstServeis.size());
			}
			ut = FactoriaConexiones.getUserTransaction();

			InfoSerRec info = null;
			// A separate begin and commit for each record means that a failing record does not
			// undo the records already committed; the loop also copes with a null list.
			for (int i = 0; (null != lstServeis) && (i < lstServeis.size()); i++) {
				try {
					ut.begin();
					info = lstServeis.get(i);
					info.put("CAM_ESTADO", "1");
					ejbDem.modificarServiciosRecibidos(info, accio, isu);
					ut.commit();

					if (null == lstOK) {
						lstOK = new ArrayList<InfoSerRec>();
					}
					lstOK.add(info);

				} catch (DatosException de) {
					myLog.error("Error al modificar el servei activitat " + de);

					if (null == lstKO) {
						lstKO = new ArrayList<InfoSerRec>();
					}
					if (null != info) {
						lstKO.add(info);
					}
					// The rollback runs only if the failed step left the transaction active.
					if (null != ut && FactoriaConexiones.transaccionActiva(ut)) {
						ut.rollback();
					}
				}
			}

			if (null != lstServeis) {
				iTotal = lstServeis.size();
			}
			// If all 5 records commit, the result is INFO_BATCH_OK with TOTAL=5 and OK=5; if 3
			// commit and 2 fail, the next branch runs.
			if (iTotal == lstOK.size()) {
				if (myLog.isDebugEnabled()) {
					myLog.debug("SrvEnvSrvActSpeWM(), han ido todas bien");
				}

				iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
				HashMap<String, String> hmFi = new HashMap<String, String>();
				hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
				hmFi.put("TOTAL", String.valueOf(iTotal));
				hmFi.put("OK", String.valueOf(lstOK.size()));

				iip.getDatos().clear();
				iip.addDatos(hmFi);

			} else if (iTotal > lstOK.size()) {
				if (myLog.isDebugEnabled()) {
					myLog
							.debug("SrvEnvSrvActSpeWM(), NO han ido todas bien");
				}

				if (!lstKO.isEmpty()) {
					if (myLog.isDebugEnabled()) {
						myLog.debug("SrvEnvSrvActSpeWM() Prepara el adjunto para el msj de finalizacion");
					}
					Map<String, String> hmFi = new HashMap<String, String>();
					hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
					// The map returned by the attachment builder replaces the map created just
					// above; if its file writing throws, it may still hold some of its keys.
					hmFi = crearAdjuntoMensajeFi(lstKO);

					iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
					hmFi.put("TOTAL", String.valueOf(iTotal));
					hmFi.put("OK", String.valueOf(lstOK.size()));
					hmFi.put("KO", String.valueOf(lstKO.size()));
					hmFi.put("ATTACH", ".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");

					iip.getDatos().clear();
					iip.addDatos(hmFi);
				}
			}

			// The history entry reaches state 3 only when nothing escaped to the general catch
			// block.
			param.put("CAM_DEM_EST_ENV_SRV_ACT_SPE", String.valueOf(3));
			ejbDem.modificarEstatHistorialServActiviEnviSpe(param, isu);

			if (myLog.isDebugEnabled()) {
				myLog.debug("Fi execució SrvEnvSrvActSpeWM " + toString());
			}
		}

		catch (Exception e) {
			myLog.error("Error general " + e);

			// Checking for ERR_BATCH_GENERAL first stops the errors and the summary from being
			// added twice to the same process info.
			if (!iip.getMapaMsgErrores().contieneError("ERR_BATCH_GENERAL")) {
				iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
				iip.getMapaMsgErrores().addError("EROFE0005");

				HashMap<String, String> hmFi = new HashMap<String, String>();
				hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
				hmFi.put("TOTAL", String.valueOf(iTotal));
				hmFi.put("KO", String.valueOf(iTotal));

				iip.getDatos().clear();
				iip.addDatos(hmFi);
			}
		} finally {
			// The rollback covers a transaction left open by an exception, and the messages are
			// sent on both the success path and the failure path.
			try {
				if (null != ut && FactoriaConexiones.transaccionActiva(ut)) {
					ut.rollback();
				}
			} catch (Exception e) {
				myLog.error("Error al fer Rollback SrvEnvSrvActSpeWM " + e);
			}

			try {
				envioMensajes();
			} catch (Exception e) {
				myLog.error("Error enviament missatges finalització SrvEnvSrvActSpeWM "
						+ e);
			}
		}
	}

	@Override
	public boolean equals(SicasWork obj) {
		try {
			if (this == obj) {
				return true;
			} else if (obj == null) {
				return false;
			} else if (!(obj instanceof SrvEnvSrvActSpeWM)) {
				return false;
			}

			SrvEnvSrvActSpeWM other = (SrvEnvSrvActSpeWM) obj;
			if (dataFi == null) {
				if (other.dataFi != null) {
					return false;
				}
			} else if (dataFi.comparaFechas(other.dataFi, false) != 0) {
				return false;
			}
			
			if (dataInici == null) {
				if (other.dataInici != null) {
					return false;
				}
			} else if (dataInici.comparaFechas(other.dataInici, false) != 0) {
				return false;
			}

			/* Solapamiento fechas */
			if ((null != dataInici) && (null != dataFi)
					&& (null != other.dataInici) && (null != other.dataFi)) {
				if ((dataInici.comparaFechas(other.dataInici, false) >= 0)
						&& (dataInici.comparaFechas(other.dataFi, false) <= 0)
						|| ((dataFi.comparaFechas(other.dataInici, false) >= 0) || (dataFi
								.comparaFechas(other.dataFi, false) <= 0))) {
					return true;
				}
			}

			/* Compartamiento normal del equals sin las fechas */
			if (srvCod == null) {
				if (other.srvCod != null) {
					return false;
				} else {
					return true;
				}
			} else if (srvCod.equals(other.srvCod)) {
				return true;
			}

		} catch (FechaException fe) {
			// A date that cannot be compared counts as not equal.
			myLog.error(fe);
			return false;
		}

		return false;
	}

	@Override
	public boolean isConcurrent() {
		return false;
	}

	/**
	 * @return the srvCod
	 */
	public String getSrvCod() {
		return srvCod;
	}

	/**
	 * @param srvCod
	 *            the srvCod to set
	 */
	public void setSrvCod(String srvCod) {
		this.srvCod = srvCod;
	}

	/**
	 * @return the dataInici
	 */
	public Fecha getDataInici() {
		return dataInici;
	}

	/**
	 * @param dataInici
	 *            the dataInici to set
	 */
	public void setDataInici(Fecha dataInici) {
		this.dataInici = dataInici;
	}

	/**
	 * @return the dataFi
	 */
	public Fecha getDataFi() {
		return dataFi;
	}

	/**
	 * @param dataFi
	 *            the dataFi to set
	 */
	public void setDataFi(Fecha dataFi) {
		this.dataFi = dataFi;
	}

	/**
	 * @return the nombre
	 */
	public String getNombre() {
		return nombre;
	}

	/**
	 * @param nombre
	 *            the nombre to set
	 */
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public void setIsu(InterfaceSesionUsuario isu) {
		this.isu = isu;
	}

	public void setIip(InterfaceInfoProceso iip) {
		this.iip = iip;
	}

	@Override
	public InterfaceInfoProceso getIip() {
		return null;
	}

	@Override
	public int hashCode() {
		// Combines the two dates, nombre and srvCod with the usual prime-31 scheme, and uses 0 for
		// any null field.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dataFi == null) ? 0 : dataFi.hashCode());
		result = prime * result
				+ ((dataInici == null) ? 0 : dataInici.hashCode());
		result = prime * result + ((nombre == null) ? 0 : nombre.hashCode());
		result = prime * result + ((srvCod == null) ? 0 : srvCod.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "SrvEnvSrvActSpeWM [srvCod=" + srvCod + ", dataInici="
				+ dataInici + ", dataFi=" + dataFi + ", nombre=" + nombre + "]";
	}

	/**
	 * The finalization service is built from the same process info and session, so it sees the
	 * summary and messages that run left there.
	 */
	private void envioMensajes() {
		/* Enviar el mensaje de Finalización de la ejecución */
		SrvMissatgeFiBatch srvFi = new SrvMissatgeFiBatch(iip, isu);
		srvFi.evaluaFinalizacionBatch(null);
		srvFi = null;
	}

	/**
	 * Writes the failed records to a text file in the user's folder and returns the file name, the
	 * file path and the attachment text for the summary. A null or empty list returns an empty map
	 * without creating a file.
	 */
	private Map<String, String> crearAdjuntoMensajeFi(List<InfoSerRec> lstKO) {
		Map<String, String> hmRetorno = new HashMap<String, String>();
		try {
			if (null == lstKO || lstKO.isEmpty()) {
				return hmRetorno;
			}
			String pathUsuario = isu.getPath();
			String codEGIns = isu.getCodigoEntidadGestora();
			/* creamos el fichero con los incorrectos */
			String formatoFic = "yyyyMMddHHmmss";
			String fechaActual = UtilesServidorReglas.getFechaSistemaAsString();

			Fecha fechaSinFormatoF = new Fecha(fechaActual);
			Date d = fechaSinFormatoF.getFecha();
			SimpleDateFormat sdf = new SimpleDateFormat(formatoFic);
			String fechaActualFic = sdf.format(d);

			// The file name is the entity code, an underscore, the timestamp and ".txt"; the path
			// joins the user's folder and this name with "/".
			String nombreFichero = codEGIns + "_" + fechaActualFic + ".txt";
			String pathFichero = pathUsuario + "/" + nombreFichero;

			hmRetorno.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
			hmRetorno.put("ADJUNTO", nombreFichero);
			hmRetorno.put("PATH", pathFichero);
			hmRetorno.put("ATTACH", ".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");

			/* Información para llenar el fichero */
			InfoSerRec oInfo = null;
			// The file has this header and then one CRLF-terminated line for each failed record,
			// with four fields separated by semicolons.
			String contenidoFichero = "ID DMD;ID SRV;CODI SERVEI;CODI ACCIÓ\r\n"; /* Cabecera */
			String valor = null;

			for (int i = 0; (null != lstKO) && (i < lstKO.size()); i++) {
				oInfo = lstKO.get(i);
				valor = (String) oInfo.get("CAM_PFS_COD");
				valor += ";" + (String) oInfo.get("CAM_DEM_IDE_SER");
				valor += ";" + (String) oInfo.get("CAM_DEM_COD_SER");
				valor += ";" + (String) oInfo.get("CAM_DEM_NUM_CUR_SER");

				if (null != valor) {
					contenidoFichero += valor + '\r' + '\n';
				}
			}

			/* escribimos el fitxer */
			T3Util.escribeFichero("usuarios", pathFichero,
					contenidoFichero);

		} catch (Exception e) {
			// The exception is logged and not rethrown, so the caller gets back whatever keys were
			// put into the map before the failure.
			myLog.error("crearAdjuntoMensajeFi(List lstServeis...). Excepción."
					+ e + "\n lstServeis:" + lstKO);
		}

		return hmRetorno;
	}
}

package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.ejb.SessionContext;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.TraductorEAI;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.itineraris.ItinerarisI;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisDemFactory;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

public class UtilesServidorDem {

	static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

	/**
	 * Inscribe la demanda como candidata, con los datos de inscripción, si esta
	 * no existe. En caso que exista, se actualizaran sus datos (también los de
	 * inscripción).
	 *
	 * @param m_iip
	 *            Parámetros referentes a los mensajes a la salida de la
	 *            operación
	 * @param m_isu
	 *            Usuario que realiza la operación
	 * @param sTipDoc
	 *            Tipo documento PFS
	 * @param sNumDoc
	 *            Número documento
	 * @param sLetDoc
	 *            Letra documento
	 * @return Map Mapa que contiene: infoDem: el objeto InfoDem con todos los
	 *         datos; infoSer: los servicios; infoError: Errores en el proceso
	 * @throws Exception
	 *             En caso de error.
	 */
	public HashMap inscribirDemandaCandidataOtraCA(
			InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu,
			String sTipDoc, String sNumDoc, String sLetDoc) throws Exception {
		if (myLog.isDebugEnabled())
			myLog.debug("inscribirDemandaCandidataOtraCA");
		// Se inscribe en organismo perteneciente a la gestora
		HashMap hRetorno = new HashMap();

		// Remoto
		EJBFachadaDemanda ejbFachadaDem = null;
		// Objetos/ Valores de retorno
		InfoDem oInfoDemDatos = new InfoDem();
		InfoList oInfoList = new InfoList();
		List aInfoSerRec = null;
		InfoError oInfoError = m_iip.getMapaMsgErrores();

		try {
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			// Consultar remoto para obtener los datos
			try {
				if (myLog.isDebugEnabled())
					myLog.debug("Consulta en Remoto");
				// The validated flag is read again before each remote call. When it is true,
				// module and process are sent as null. Otherwise the values from m_iip are sent.
				boolean validado=m_iip.getValidado();
				if (myLog.isDebugEnabled())
					myLog.debug("validado-1:"+validado);
				if(validado){
					oInfoDemDatos = ejbFachadaDem.consultarDemandaCompletaRemoto(
							sTipDoc, sNumDoc, sLetDoc, m_isu, null, null);
				}else{
					oInfoDemDatos = ejbFachadaDem.consultarDemandaCompletaRemoto(
							sTipDoc, sNumDoc, sLetDoc, m_isu, m_iip.getModulo(), m_iip
									.getProceso());
				}
				oInfoList = new InfoList();
				validado=m_iip.getValidado();
				if (myLog.isDebugEnabled())
					myLog.debug("validado-2:"+validado);
				if(validado){
					oInfoList = ejbFachadaDem.consultarServiciosRemoto(sTipDoc,
							sNumDoc, sLetDoc, m_isu, null, null);
				}else{
					oInfoList = ejbFachadaDem.consultarServiciosRemoto(sTipDoc,
							sNumDoc, sLetDoc, m_isu, m_iip.getModulo(), m_iip
									.getProceso());
				}
			} catch (Exception e) {
				// ERROR desconnocido
				myLog
						.error(
								"inscribirDemandaCandidataOtraCA(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, String sTipDoc, String sNumDoc, String sLetDoc). Excepción(1).\n sTipDoc:"
										+ sTipDoc
										+ "\n sNumDoc:"
										+ sNumDoc
										+ "\n sLetDoc:" + sLetDoc, e);
				// This error goes into the demand's own error list, not into oInfoError. That list
				// is only translated and copied into oInfoError in the else branch further down.
				oInfoDemDatos.addError("ERROR GENERAL REMOTO");
			}
			// Si no hay errores hacer el alta
			if (oInfoError.isEmpty()
					&& (oInfoList.getErrores() == null || oInfoList
							.getErrores().isEmpty())) {
				// Obtener los servicios recomendados
				aInfoSerRec = oInfoList.getLista();
				// Cambiar CAM_DEM_REL_CON_DEN_CA -> '0'
				oInfoDemDatos.put("CAM_DEM_REL_CON_DEN_CA", "0");
				// Cambiar CAM_DEM_TIP_ACR_TIT -> '1'
				UtilesInfo.modificarCampoHija(oInfoDemDatos.getTitulacion(),
						"CAM_DEM_TIP_ACR_TIT", "1");
				// Traducir los datos
				tratarDatosTraslado(m_iip, oInfoDemDatos);
				// CAM_DEM_NIV_GLO=CAM_DEM_NIV_ESC
				// CAM_DEM_COD_IDI_INT_2=CAM_DEM_COD_IDI de la lengua materna, cuando
				// CAM_DEM_IND_INT = 'S'
				// CAM_DEM_COD_IDI_TRA_2=CAM_DEM_COD_IDI de la lengua materna, cuando
				// CAM_DEM_IND_TRA = 'S'
				List aIdiomas = oInfoDemDatos.getIdiomas();
				// The mother tongue is the record with CAM_DEM_IND_IDI_MAT = 'S'. For example, if
				// Catalan is the mother tongue, every language with CAM_DEM_IND_INT = 'S' gets
				// Catalan's code in CAM_DEM_COD_IDI_INT_2. If no record is marked, only
				// CAM_DEM_NIV_GLO is copied.
				if (aIdiomas != null) {
					Map hIdioMat = UtilesInfo.buscaRegistro(aIdiomas,
							"CAM_DEM_IND_IDI_MAT", "S");
					for (int i = 0; i < aIdiomas.size(); i++) {
						HashMap hIdiomas = (HashMap) aIdiomas.get(i);
						hIdiomas.put("CAM_DEM_NIV_GLO", hIdiomas
								.get("CAM_DEM_NIV_ESC"));
						String indInt = (String) hIdiomas.get("CAM_DEM_IND_INT");
						String indTrad = (String) hIdiomas
								.get("CAM_DEM_IND_TRA");
						if (hIdioMat != null) {
							if (indInt != null
									&& indInt.toString().equalsIgnoreCase("S"))
								hIdiomas.put("CAM_DEM_COD_IDI_INT_2", hIdioMat
										.get("CAM_DEM_COD_IDI"));
							if (indTrad != null
									&& indTrad.toString().equalsIgnoreCase("S"))
								hIdiomas.put("CAM_DEM_COD_IDI_TRA_2", hIdioMat
										.get("CAM_DEM_COD_IDI"));
						}
						aIdiomas.set(i, hIdiomas);
					}
					oInfoDemDatos.setIdiomas(aIdiomas);
				}
				// CAM_DEM_IND_INS_MED_TEL = '3'
				oInfoDemDatos.put("CAM_DEM_IND_INS_MED_TEL", "3");
				// CAM_DEM_EST_DEM = 'O'
				oInfoDemDatos.put("CAM_DEM_EST_DEM", "O");
				// CAM_DEM_ID_ENT_GES_EST = m_isu.getIdEntidadGestora()
				oInfoDemDatos.put("CAM_DEM_ID_ENT_GES_EST", m_isu
						.getIdEntidadGestora());
				// CAM_DEM_FEC_EST = Fecha Actual
				Fecha fFechaSis = new Fecha();
				// The status date is the system date at the moment of the call, as formatted by
				// Fecha.
				oInfoDemDatos.put("CAM_DEM_FEC_EST", fFechaSis.fechaAString());

				// Si no está inscrita hacer alta -> candidata
				Boolean bInsc = null;
				boolean validado=m_iip.getValidado();
				if (myLog.isDebugEnabled())
					myLog.debug("validado-3:"+validado);
				if(validado){
					bInsc = ejbFachadaDem.estaInscritaCA(sTipDoc, sNumDoc,
							sLetDoc, m_isu, null, null);
				}else{
					bInsc = ejbFachadaDem.estaInscritaCA(sTipDoc, sNumDoc,
							sLetDoc, m_isu, m_iip.getModulo(), m_iip
									.getProceso());
				}
				// Only a null answer counts as not inscribed and leads to a new PIN and an alta.
				// Any non-null Boolean, including FALSE, takes the modification path.
				if (bInsc == null) {
					// GENERAR EL PIN
					String szPIN = UtilesServidorDem.generarPIN();
					// Se le asigna el PIN
					oInfoDemDatos.put("CAM_CCAA_DEM_PIN", szPIN);

					// The result of the alta or modification replaces the working object. The
					// itineraries and the returned infoDem therefore use the stored version.
					oInfoDemDatos = ejbFachadaDem.altaCandidata(oInfoDemDatos,
							m_isu);
				} else {
					// hacer modificacion -> candidata
					oInfoDemDatos = ejbFachadaDem.modificarCandidata(
							oInfoDemDatos, m_isu);
				}
				// Crear itinerarios
				ItinerarisI bo=null;
				validado=m_iip.getValidado();
				if (myLog.isDebugEnabled())
					myLog.debug("validado-4:"+validado);
				if(validado){
				     bo = ItinerarisDemFactory
							.getAltaItinerarisTrasllat(oInfoDemDatos, ejbFachadaDem,
									m_isu, null, null, m_iip
											.getMapaMsgErrores(), m_iip
											.getMapaMsgAdvertencias(), m_iip
											.getMapaMsgInformativos());
				}		  
				else{
						 bo = ItinerarisDemFactory
								.getAltaItinerarisTrasllat(oInfoDemDatos, ejbFachadaDem,
										m_isu, m_iip.getModulo(), m_iip.getProceso(), m_iip
												.getMapaMsgErrores(), m_iip
												.getMapaMsgAdvertencias(), m_iip
												.getMapaMsgInformativos());
						}
				// A failure here throws into the outer catch, which reports ERDEM0002. The alta or
				// modification above has already been requested by then, and the services below
				// are not replaced.
				if (!bo.realizaAccion()) {
					if (myLog.isDebugEnabled())
						myLog.debug("Error en la creació dels itineraris de demanda");
					throw new DatosException("ERROR GENERAL DATOS");
				}

				// Actualizar los servicios en GESDEM
				if (aInfoSerRec == null)
					aInfoSerRec = new ArrayList();
				// An empty list is sent instead of null when the remote query returned no
				// services.
				aInfoSerRec = ejbFachadaDem.reemplazarServicios(sTipDoc,
						sNumDoc, sLetDoc, aInfoSerRec, m_isu);

			} else {
				// mostrar errores
				TraductorEAI ltradEAI = TraductorEAI.getInstancia();
				List listErr = null;
				if (!oInfoDemDatos.getErrores().isEmpty()) {
					listErr = ltradEAI.traduceListaErroresDatosAReglas(
							oInfoDemDatos.getErrores(), m_iip.getModulo(),
							m_iip.getProceso(), null, oInfoDemDatos
									.getProcedencia());
					oInfoError.addError(listErr);
				}
				// Service errors are translated with a fixed procedencia rather than the one
				// carried by the demand data.
				if (oInfoList.getErrores() != null && !oInfoList.getErrores().isEmpty()) {
					listErr = ltradEAI.traduceListaErroresDatosAReglas(
							oInfoList.getErrores(), m_iip.getModulo(),
							m_iip.getProceso(), null, "PROCEDENCIA_SEPE");
					oInfoError.addError(listErr);
				}

			}

		} catch (Exception e) {
			// ERROR desconnocido
			myLog
					.error(
							"inscribirDemandaCandidataOtraCA(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, String sTipDoc, String sNumDoc, String sLetDoc). Excepción(2).\n sTipDoc:"
									+ sTipDoc
									+ "\n sNumDoc:"
									+ sNumDoc
									+ "\n sLetDoc:" + sLetDoc, e);
			// Failures are reported through infoError with ERDEM0002 and not rethrown, so callers
			// must inspect that map.
			oInfoError.addError("CAM_ERR", "ERDEM0002");
		} finally {
			// The remote facade is removed on every path, including after an exception.
			if (ejbFachadaDem != null)
				ejbFachadaDem.remove();
		}
		// Motar información resultante
		hRetorno.put("infoDem", oInfoDemDatos);
		// infoSer is null when the error branch was taken.
		hRetorno.put("infoSer", aInfoSerRec);
		hRetorno.put("infoError", oInfoError);
		return hRetorno;
	}

	/**
	 * Consulta los datos de demanda, en local o en remoto, basándose en los
	 * datos de identidad del PFS.
	 * Los datos de identidad involucrados en el criterio son
	 * para personas físicas el tipo documento, número documento y letra documento.
	 * Será necesario indicar qué historiales serán consultados.
	 *
	 * @param iip
	 *            Parámetros referentes a los mensajes a la salida de la
	 *            operación
	 * @param isu
	 *            Usuario que realiza la operación
	 * @param sc
	 *            SessionContext
	 * @param sTipDoc
	 *            Tipo documento PFS
	 * @param sNumDoc
	 *            Número documento PFS
	 * @param sLetDoc
	 *            Letra documento PFS
	 * @param aTipoHist
	 *            Mapa que contiene los códigos de los tipos de historiales que
	 *            se desean recuperar
	 * @param oFecIni
	 *            Fecha inicial de búsqueda.
	 * @param oFecFin
	 *            Fecha final de búsqueda.
	 * @return Map Mapa que contiene: infoPfs: los datos de PFS; infoDem: el
	 *         objeto InfoDem; historiales: los historiales recuperados;
	 *         infoError: Errores en el proceso; infoInfor: Informativos en el
	 *         proceso
	 * @throws Exception
	 *             En caso de error.
	 */
	public HashMap consultarHistorialesDemIden(
			InterfaceInfoProceso iip,
			InterfaceSesionUsuario isu,
			SessionContext sc, 
			String sTipDoc, String sNumDoc,	String sLetDoc,
			HashMap aTipoHist, Fecha oFecIni, Fecha oFecFin) throws Exception {

		if (myLog.isDebugEnabled())
			myLog.debug("START consultarHistorialesDemIden()");

		HashMap hmDatos = new HashMap();

		EJBFachadaDemanda ejbFachadaDem = null;

		// Objetos de retorno
		InfoError oInfoError = iip.getMapaMsgErrores();
		if (myLog.isDebugEnabled()) myLog.debug("oInfoError" + oInfoError);
		// Warnings are written into the map held by iip and are not added to the returned HashMap.
		InfoError oInfoAdvice = iip.getMapaMsgAdvertencias();
		InfoError oInfoInfor = iip.getMapaMsgInformativos();
		// Controlar errores básicos, demanda existe, demanda activa...
		boolean bRetorno = true;

		// With a null or empty map of history types, nothing is queried. The result then holds
		// only infoError, with ERDEM0190, and infoInfor.
		if (aTipoHist != null && !aTipoHist.isEmpty()) {
			if (myLog.isDebugEnabled()) myLog.debug("aTipoHist" + aTipoHist);

			try {
				// Recuperar los datos de PFS
				if (myLog.isDebugEnabled()) myLog.debug("Creacion InfoPfs");
				InfoPfs oInfoPfs = new InfoPfs();
				oInfoPfs.put("CAM_PFS_TIP_DOC", sTipDoc);
				oInfoPfs.put("CAM_PFS_NUM_DOC", sNumDoc);
				oInfoPfs.put("CAM_PFS_LET_DOC", sLetDoc);
				if (myLog.isDebugEnabled()) myLog.debug("InfoPfs" + oInfoPfs);
				ConsultasPfs lconsultasPfs = new ConsultasPfs();
				if (myLog.isDebugEnabled()) myLog.debug("Consultapfs creado");
				InfoPfs oInfoPfsDatos = lconsultasPfs.consultaDatosPersonalesPfs(
						iip, isu, oInfoPfs);

				if (myLog.isDebugEnabled()) myLog.debug("PFS consultado" + oInfoPfsDatos);
				// Conexión EJB
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
				// Recuperar los datos de demanda
				// 1- Buscar en local y si existe
				//    a) Si está cancelada no se permiten consultas de historiales
				//    b) Si está inscrita en esta CA se consultan los históricos locales
				//    c) Si está inscrita en otra CA se consultan los históricos locales
				/* 2- No está local o está trasladada:
				 * Consultar en remoto y recuperar los históricos.
				 */
				InfoDem oInfoDemDatos = null;
				TreeMap lHistoriales = null;
				HashMap hHistRes = new HashMap();
                boolean consultarRemoto = false; // (2)
				// If the PFS identifier does not exist, no demand is looked up, and infoDem and
				// historiales are returned as null.
				if (oInfoPfsDatos.getExiste()) {
					// El identificador PFS existe
					// Buscar en local
					if (ejbFachadaDem.existeLocal((String) oInfoPfs.get("CAM_PFS_TIP_DOC"),
							(String) oInfoPfs.get("CAM_PFS_NUM_DOC"),
							(String) oInfoPfs.get("CAM_PFS_LET_DOC"),
							isu, iip.getModulo(), iip.getProceso())) {
						if (myLog.isDebugEnabled()) myLog.debug("Existe en Local");
						// existeLocal always receives module and process. Here they are only sent
						// when the process is not validated.
						if(iip.getValidado()){
						oInfoDemDatos = ejbFachadaDem.consultarEstado(
								(String) oInfoPfs.get("CAM_PFS_TIP_DOC"),
								(String) oInfoPfs.get("CAM_PFS_NUM_DOC"),
								(String) oInfoPfs.get("CAM_PFS_LET_DOC"),
								isu, null, null);
						}else{
							oInfoDemDatos = ejbFachadaDem.consultarEstado(
									(String) oInfoPfs.get("CAM_PFS_TIP_DOC"),
									(String) oInfoPfs.get("CAM_PFS_NUM_DOC"),
									(String) oInfoPfs.get("CAM_PFS_LET_DOC"),
									isu, iip.getModulo(), iip.getProceso());	
						}
						// The blocking start date is read before the checks and used only on the
						// local paths. The remote paths pass null in its place.
						String fechaInicioBloqueo=(String) oInfoDemDatos.get("CAM_DEM_FEC_INI_BLO");
						bRetorno = this.comprobacionesErrores(oInfoDemDatos,
								oInfoError, oInfoAdvice, oInfoInfor, null, iip.getModulo(),
								iip.getProceso(), iip.getClave());
						if (bRetorno) {
						    UtilesDem ld = new UtilesDem();
						    	if (ld.esDemandaInscritaEnCA(oInfoDemDatos, isu)) {
						    	    if (myLog.isDebugEnabled()) myLog.debug("Demanda inscrita en CA");
							// The state is read without a null check. 'N' (cancelled) adds
							// ERDEM0078 and returns no histories. 'T' falls through to the remote
							// query. Any other value reads local histories as inscribed in this
							// CA.
							if (((String)oInfoDemDatos.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("N")){
								// 1a-Si está cancelada no se permiten consultas de historiales
								myLog.warn("Demanda cancelada");
								oInfoError.addError("ERDEM0078");
							} else if (((String)oInfoDemDatos.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("T")){
								// Si está trasladada se consultan los remotos
								myLog.warn("Demanda trasladada");
								consultarRemoto = true;
							} else {
								// 1b-están locales
								hHistRes = recuperarHistorialesLocal(iip, isu,
										ejbFachadaDem,
										oInfoPfsDatos, aTipoHist, oFecIni,
										oFecFin,true, fechaInicioBloqueo,true);
								InfoError oInfoErrorCons = (InfoError) hHistRes.get("infoError");
								// Errors from the history lookup are merged into the same map that
								// iip exposes, so they reach the caller through both.
								oInfoError.putAll(oInfoErrorCons);
								lHistoriales = (TreeMap) hHistRes.get("historiales");
							}
						} else {
								// 1c-están locales
						    	myLog.warn("Demanda inscrita en otra CA pero existente en local (candidata)");
								// The demand exists locally but is inscribed in another CA, so the
								// local histories are read with the in-this-CA flag set to false.
								hHistRes = recuperarHistorialesLocal(iip, isu,
										ejbFachadaDem,
										oInfoPfsDatos, aTipoHist, oFecIni,
										oFecFin,false, fechaInicioBloqueo,true);
								InfoError oInfoErrorCons = (InfoError) hHistRes.get("infoError");
								oInfoError.putAll(oInfoErrorCons);
								lHistoriales = (TreeMap) hHistRes.get("historiales");	
								
							}
						}
					} else {
						// 2-No está local, consultar remoto
						consultarRemoto = true;
					}
					// 2- No está local o está trasladada: consultar en remoto
					if (consultarRemoto) {
						if (myLog.isDebugEnabled()) myLog.debug("No existe en Local");
						oInfoDemDatos = ejbFachadaDem.consultarRemoto(
								(String) oInfoPfs.get("CAM_PFS_TIP_DOC"),
								(String) oInfoPfs.get("CAM_PFS_NUM_DOC"),
								(String) oInfoPfs.get("CAM_PFS_LET_DOC"),
								isu, iip.getModulo(), iip.getProceso());
						// Comprobar errores y avisos...
						bRetorno = this.comprobacionesErrores(oInfoDemDatos,
								oInfoError, oInfoAdvice, oInfoInfor, null, iip.getModulo(),
								iip.getProceso(), iip.getClave());
						// If ERDEM0081 is anywhere in the shared error map, the histories are
						// still retrieved even though the checks failed.
						if(oInfoError.contieneError("ERDEM0081"))
							   bRetorno=true;
						if (bRetorno) {
							if (oInfoDemDatos.getExiste()) {
								myLog.warn("Existe en Remoto");
								// The last flag tells recuperarHistorialesLocal whether the remote
								// demand exists. It is true here and false in the branch below.
								hHistRes = recuperarHistorialesLocal(iip, isu,
										ejbFachadaDem, 
										oInfoPfsDatos, aTipoHist, oFecIni,
										oFecFin,false, null, true);
								InfoError oInfoErrorCons = (InfoError) hHistRes.get("infoError");
								oInfoError.putAll(oInfoErrorCons);
								lHistoriales = (TreeMap) hHistRes.get("historiales");
							} else {
								hHistRes = recuperarHistorialesLocal(iip, isu,
										ejbFachadaDem,
										oInfoPfsDatos, aTipoHist, oFecIni,
										oFecFin,false, null, false);
								InfoError oInfoErrorCons = (InfoError) hHistRes.get("infoError");
								oInfoError.putAll(oInfoErrorCons);
								lHistoriales = (TreeMap) hHistRes.get("historiales");
							}
						} 
					}
				}
				// Meter datos en mapa
				hmDatos.put("infoPfs", oInfoPfsDatos);
				hmDatos.put("infoDem", oInfoDemDatos);
				
				hmDatos.put("historiales", lHistoriales);
			} catch (Exception e) {
				// ERROR desconnocido
				myLog
						.error(
								"consultarHistorialesDemIden(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc, String sTipDoc, String sNumDoc, String sLetDoc, HashMap aTipoHist, Fecha oFecIni, Fecha oFecFin). Excepción.\n sTipDoc:"
										+ sTipDoc
										+ "\n sNumDoc:"
										+ sNumDoc
										+ "\n sLetDoc:" + sLetDoc
										+ "\n aTipoHist:" + aTipoHist
										+ "\n oFecIni:" + oFecIni
										+ "\n oFecFin:" + oFecFin, e);
				// After an exception, infoPfs, infoDem and historiales may be missing from the
				// result. infoError always carries ERDEM0002.
				oInfoError.addError("CAM_ERR", "ERDEM0002");
			} finally {
				if (ejbFachadaDem != null)
					ejbFachadaDem.remove();
			}
		} else {
			myLog.warn("No se ha indicado los tipos de historiales requeridos");
			oInfoError.addError("ERDEM0190");
		}
		// infoError and infoInfor are present in every result, whichever branch ran.
		hmDatos.put("infoError", oInfoError);
		hmDatos.put("infoInfor", oInfoInfor);
		if (myLog.isDebugEnabled())
			myLog.debug("END consultarHistorialesDemnIden()");
		return hmDatos;
	}
	
}

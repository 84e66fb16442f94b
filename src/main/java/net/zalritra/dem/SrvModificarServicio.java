/*
 * Runs the two steps of editing one service record of a demand, picking the step from the process
 * key: "CONSULTA" loads the person, the demand and the chosen service, and "MODIFICACION"
 * validates edited values and then applies them. Both steps read the first map in the process data
 * and replace the whole data list with one new map holding the objects, the error map and the next
 * module and action. Errors build up in the process error map rather than being thrown. The
 * process object, user session and session context given to the constructor are shared by every
 * method and passed through to the demand facade and helper calls.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDemServ;
import net.zalritra.reglas.ofe.AuxiliaresOfe;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.comunes.UtilesReglas;
import net.util.ofe.UtilesOfe;

import org.apache.log4j.Logger;

public class SrvModificarServicio implements InterfaceAcciones {

	//Definimos un objeto logger al que llamaremos a los diferentes métodos según convenga
	Logger myLog = Logger.getLogger(this.getClass());

	/**
	 * Carries the action key, input data, module, process name and error map, and is returned as
	 * the result of every action.
	 */
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	/**
	 * Used only when the modification is applied, through realizarModificacionServicio.
	 */
	SessionContext m_sc;

	public SrvModificarServicio(InterfaceInfoProceso _iip,InterfaceSesionUsuario _isu, SessionContext _sc) {
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
	}

	/**
	 * Any key other than the two handled returns the process unchanged and adds no error. A null
	 * key throws on equals, which is caught and reported as ERDEM0002.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			String accion = m_iip.getClave();
			if (myLog.isDebugEnabled())
				myLog.debug("Entrada en realizaAccion con accion= "+accion);

			//Dependiendo del evento realizaremos unas acciones u otras.
			if (accion.equals("CONSULTA")) {
				return procesarConsulta();
			} else if (accion.equals("MODIFICACION")) {
				return procesarModificacion();
			}
		} catch (Exception e) {
			myLog.error(e + "realizaAccion(). Excepción." + "\n m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}

	/**
	  * Consulta el servicio para su modificación.
	  * @return InterfaceInfoProceso
	  */
	private InterfaceInfoProceso procesarConsulta() {
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("Entrada en procesarConsulta");

			// The boolean result is ignored; callers see the outcome only through the error map
			// and the replaced data.
			consultaModificacion();
			
			if (myLog.isDebugEnabled())
				myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());

		} catch (Exception e) {
			myLog.error(e + "procesarConsulta(). Excepción."
			+ "\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}

	/**
	  * Modifica el servicio.
	  * @return InterfaceInfoProceso
	  */
	private InterfaceInfoProceso procesarModificacion() {
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("Entrada en procesarModificacion");

			modificacionServicio();

			if (myLog.isDebugEnabled())
				myLog.debug("Salida de procesarModificacion" + m_iip.getDatos());

		} catch (Exception e) {
			myLog.error(e + "procesarModificacion(). Excepción."
			+ "\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}

	/**
	  * Nos consulta un servicio y nos abre el PA de modificación
	  * @return true si no se ha producido ninguna excepción.
	  */
	private boolean consultaModificacion() throws Exception {

		boolean bRetorno = true;
		// The same error object is later stored under "infoError" in the output map, so errors
		// added here travel with the data.
		InfoError oInfoError = (InfoError)m_iip.getMapaMsgErrores();
		
		EJBFachadaDemanda ejbFachadaDem = null;
		
		try {
			// Expects the first data entry to be a map with "infoPfs", "infoSerRec" and
			// "paramCons"; a different layout fails the cast or later lookups and ends in
			// ERDEM0002.
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
			InfoSerRec oInfoSerRecPantalla = (InfoSerRec) hDatosPantalla.get("infoSerRec");
			
			HashMap paramCons = (HashMap) hDatosPantalla.get("paramCons");

			//Consultar los datos de pfs en personas
			ConsultasPfs lConsultasPfs = new ConsultasPfs();
			
			InfoPfs oInfoPfsDatos = lConsultasPfs.consultaDatosPersonalesPfs(m_iip,m_isu,oInfoPfsPantalla);
			
			// When the person is not found, only ERDEM0081 is added and the process data is left
			// as it came in.
			if (!oInfoPfsDatos.getExiste()) {
				oInfoError.addError("ERDEM0081");
			} else {
				//cargar objeto PFS 
				if (myLog.isDebugEnabled()) myLog.debug("PFS consultado" + oInfoPfsDatos);
	
				//Consultar los datos de la demanda
				//Recuperar el EJB Local de Demanda
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

				InfoDem oInfoDemDatos = null;
				//Consulta local 
				if (oInfoPfsDatos.getExiste())
				{
					if (myLog.isDebugEnabled())
						myLog.debug("Voy a local");
					// The demand is looked up locally first; the remote lookup runs only if the
					// local result reports it does not exist and conexionTuxedo returns true.
					oInfoDemDatos = ejbFachadaDem.consultarDemandaGestionServiciosLocal((String) oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"),
							(String) oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"),
							(String) oInfoPfsPantalla.get("CAM_PFS_LET_DOC"), m_isu,
							"DEM", "CONSULTA_SERVEI");
					if (myLog.isDebugEnabled())
						myLog.debug("salgo de local");
					if ((!oInfoDemDatos.getExiste()) && UtilesReglas.conexionTuxedo())
						oInfoDemDatos = ejbFachadaDem.consultarRemoto((String) oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"),
								(String) oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"),
								(String) oInfoPfsPantalla.get("CAM_PFS_LET_DOC"), m_isu,
								"DEM", "CONSULTA_SERVEI");
				}
	
				// The checks are exclusive, so only the first matching case adds an error: missing
				// demand gives ERDEM0081, status "N" gives ERDEM0078. Even after an error, the
				// service query below still runs and the data is still replaced.
				if (oInfoDemDatos == null) {
					myLog.warn("InfoDem a null. DEM No existe");
					oInfoError.addError("ERDEM0081");
				} else if (!oInfoDemDatos.getExiste()) {
					myLog.warn("DEM No existe");
					oInfoError.addError("ERDEM0081");
				} else if (oInfoDemDatos.get("CAM_DEM_EST_DEM") != null && 
						   oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")) {
					myLog.warn("DEM Cancelada");
					oInfoError.addError("ERDEM0078");
				} else if (!oInfoDemDatos.getErrores().isEmpty()){
	        		// Each "NO_EXISTE" entry, compared ignoring case, adds ERDEM0081, so two such
	        		// entries add it twice.
	        		List aErrores = oInfoDemDatos.getErrores();
	        		for (int i=0 ; i<aErrores.size() ; i++) {
	        			if (((String)aErrores.get(i)).equalsIgnoreCase("NO_EXISTE")) {
	        				oInfoError.addError("ERDEM0081");
	        			}
	        		}
				} else {
					if (myLog.isDebugEnabled()) myLog.debug("DEM consultado" + oInfoDemDatos);
				}
	
				//Consultar el servicio de la demanda
				Vector codSer = new Vector();
				// The single service code from the screen is sent as a one-element vector,
				// together with four true flags.
				String codigoSer = (String) oInfoSerRecPantalla.get("CAM_DEM_COD_SER");
				codSer.add(codigoSer);
	
				//Entraremos en el metodo EJB con todos los flags a true
				ArrayList aSerRec = ejbFachadaDem.consultarServiciosGenerica((String) oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"),
																			 (String) oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"),
																			 (String) oInfoPfsPantalla.get("CAM_PFS_LET_DOC"),
																			 null,
																			 null,
																			 codSer,
																			 true,
																			 true,
																			 true,
																			 true,
																			 m_isu,
																			 m_iip.getModulo(),
																			 m_iip.getProceso());
				// Only the first returned record is used; an empty list throws here, before the
				// data is cleared, so the input data stays in place and ERDEM0002 is added.
				InfoSerRec oInfoSerRec = (InfoSerRec) aSerRec.get(0);
	            
	            //Una vez tenemos los tres objetos, reseteamos la variable m_iip para añadir los datos
	            m_iip.getDatos().clear();
	            HashMap hDatos = new HashMap();
	            hDatos.put("infoPfs",oInfoPfsDatos);
	            hDatos.put("infoDem",oInfoDemDatos);
	            hDatos.put("infoSerRec",oInfoSerRec);
	            hDatos.put("paramCons",paramCons);
	            hDatos.put("infoError", oInfoError);
	            
	            hDatos.put("moduloDest","DEM");
	            // The edit screen "demmodiservrecica" is chosen only when no error was collected;
	            // otherwise the destination action is an empty string.
	            if(oInfoError == null || oInfoError.isEmpty())
	            	hDatos.put("accionDest","demmodiservrecica");
            	else
            		hDatos.put("accionDest","");
	            
	            if (myLog.isDebugEnabled())
	            	myLog.debug("Datos consultados");
	            
	            m_iip.addDatos(hDatos);
            }
		} catch (Exception e) {
			myLog.error(e + "consultaModificacion(). Excepción." + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			oInfoError.addError("ERDEM0002");
			bRetorno = false;
		} finally {
			// Runs on every exit path; an exception from remove is not caught here and reaches
			// procesarConsulta's handler.
			if (ejbFachadaDem != null) ejbFachadaDem.remove();
		}
		return bRetorno;
	}
	
	/**
	 * Returns false only when an exception was caught; failed validations leave it true and are
	 * reported through the error map and the destination action.
	 */
	private boolean modificacionServicio() {
		boolean bRetorno = true;
		InfoError oInfoError = (InfoError) m_iip.getMapaMsgErrores();
		EJBFachadaDemanda ejbFachadaDem = null;
		UtilesServidorDemServ utilServDemSer = new UtilesServidorDemServ();
		try {
			
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			InfoPfs oInfoPfs = (InfoPfs) hDatosPantalla.get("infoPfs");
			InfoDem oInfoDem = (InfoDem) hDatosPantalla.get("infoDem");
			InfoSerRec oInfoSerRec = (InfoSerRec) hDatosPantalla.get("infoSerRec");
			// "infoSerRecAnt" holds the record as it was before editing and is required here,
			// since its start date is read unconditionally.
			InfoSerRec oInfoSerRecAnt = (InfoSerRec) hDatosPantalla.get("infoSerRecAnt");
			HashMap paramCons = (HashMap) hDatosPantalla.get("paramCons");

			HashMap hDatos = new HashMap();
			
			// Tracks validation failures, separate from bRetorno, which tracks exceptions; only
			// this flag decides whether the update runs.
			boolean retorno = true;
			
			//Si se modifica la fecha de inicio, comprobar que vaya acorde con el historial de situación administrativa.
			
			//fechas del servicio
			String viaFin = (String) oInfoSerRec.get("CAM_DEM_VIA_FIN_SER");
			String fechaF = (String) oInfoSerRec.get("CAM_DEM_FEC_FIN_SER");
			String fechaOfr = (String) oInfoSerRec.get("CAM_DEM_FEC_OFR");
			String fechaReq = (String) oInfoSerRec.get("CAM_DEM_FEC_REQ");
			Fecha fechaSis = new Fecha();
			String oFechaActualS = fechaSis.fechaAString();
			
			String fechaInicioAnt = (String) oInfoSerRecAnt.get("CAM_DEM_FEC_INI_SER");
			String fechaInicio = (String) oInfoSerRec.get("CAM_DEM_FEC_INI_SER");
			// The phase is derived from the service dates and today's date; the start-date checks
			// below act only when it is "1" or "2".
			String faseSer = InfoSerRec.obtenerFaseServicio(fechaInicio, fechaF, fechaOfr, fechaReq,oFechaActualS);
			
			// The start-date check runs only when both the new and the previous start dates are
			// present and differ, e.g. an unchanged start date skips straight to employer
			// validation.
			if (fechaInicio!=null){
				Fecha fFechaInicio = new Fecha(fechaInicio);
				if (fechaInicioAnt!=null){
					Fecha fFechaInicioAnt = new Fecha(fechaInicioAnt);
					if (fFechaInicioAnt.comparaFechas(fFechaInicio,false)!=0){
				
						// With current situation code "B", phase "1" or "2", and the new start
						// date equal to today, ERDEM0122 is added and the history check is
						// skipped.
						if (oInfoDem.get("CAM_DEM_COD_SIT_ACT")!=null && oInfoDem.get("CAM_DEM_COD_SIT_ACT").equals("B") && (faseSer.equals("1") || faseSer.equals("2")) && 
								fFechaInicio!=null && fFechaInicio.comparaFechas(new Fecha(),false) == 0){
							oInfoError.addError("ERDEM0122");
							retorno =false;
							
						} else {
							//2 INSTANCIAR OBJETO
							ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
							// This changes fFechaInicio itself, so the history query's end bound
							// and the later comparisons use the new start date at 23:59.
							fFechaInicio.ponerHoraMinuto(23, 59);
							//igualar hist sit administrativa
							String tipoDoc = (String) oInfoDem.get("CAM_PFS_TIP_DOC");
							String numDoc = (String)  oInfoDem.get("CAM_PFS_NUM_DOC");
							String letraDoc = (String)  oInfoDem.get("CAM_PFS_LET_DOC");
							try {
								// A failure here is only logged, so the history query below still
								// runs.
								ejbFachadaDem.igualarHistorial(tipoDoc, numDoc, letraDoc, "01", m_iip.getModulo(), m_iip.getProceso(),m_isu);
							} catch (Exception e) {
								myLog.error("Error al igualar el historia de situ adm ",e);
							}
							
							List histSitAdm = ejbFachadaDem.consultarHistorialSitAdministrativa(tipoDoc, numDoc, letraDoc,fechaInicio,fFechaInicio.fechaAString(), m_isu, m_iip.getModulo(), m_iip.getProceso());
										
							if  (myLog.isDebugEnabled()) {
								if (myLog.isDebugEnabled())myLog.debug("Demanda"+ oInfoDem);
								if (myLog.isDebugEnabled())myLog.debug("historiales de sit Adm de la demanda"+ histSitAdm);
							}
							
							if(histSitAdm!=null && !histSitAdm.isEmpty()){
								// obtener el ultimo hst de sit Administrativa
								if (histSitAdm!=null && histSitAdm.size() >0){
									// The last entry of the returned list is the one compared with
									// the start date.
									Map ultRegHist =(Map) histSitAdm.get(histSitAdm.size() - 1);
									
									//se compara con la fecha inicio elegida
									if (fechaInicio !=null){
										String fechaInicioSitAdm= (String) ultRegHist.get("CAM_DEM_HIS_SIT_ADM_FEC_INI");
												
										if (fechaInicioSitAdm !=null){
											Fecha fFechaInicioSitAdm = new Fecha(fechaInicioSitAdm);
											//si es posterior a la fecha fijada en el servicio.
											if (fFechaInicioSitAdm.comparaFechas(fFechaInicio)>0 && (faseSer.equals("2") || faseSer.equals("1")) ){
												oInfoError.addError("ERDEM0393");
												retorno=false;
											}
										}					
									}
								}	
							}else {
								// When no history rows come back, the demand's own situation start
								// date "CAM_DEM_FEC_INI_SAD" is compared instead, with the same
								// rule.
								if (fechaInicio !=null){
									String fechaInicioSitAdm= (String) oInfoDem.get("CAM_DEM_FEC_INI_SAD");
											
									if (fechaInicioSitAdm !=null){
										Fecha fFechaInicioSitAdm = new Fecha(fechaInicioSitAdm);
										//si es posterior a la fecha fijada en el servicio.
										if (fFechaInicioSitAdm.comparaFechas(fFechaInicio)>0 && (faseSer.equals("2") || faseSer.equals("1")) ){
											oInfoError.addError("ERDEM0393");
											retorno=false;
										}
									}	
								}
							}
						}
					}
				}
			}
			
			//validamos empresario y oferta
			boolean existeEmp = false;
			boolean existeOfe = false;

			// The employer is validated only when a non-empty value is present; on failure the
			// code is added both to the shared error map and to the record itself.
			if (oInfoSerRec.get("CAM_DEM_EMP_SER") != null &&!"".equals(oInfoSerRec.get("CAM_DEM_EMP_SER"))) {
				//Paso la información a validar y obtengo el resultado
				existeEmp = UtilesServidorReglas.validaEmpresario(m_iip, (String)oInfoSerRec.get("CAM_DEM_EMP_SER"));
				
				if (!existeEmp) {
					oInfoError.addError("EREPR0015");
					oInfoSerRec.addError("EREPR0015");
					retorno = false;
				}
	
			}
				
			// The offer is checked when any one of the three identifier parts is non-empty; an
			// invalid identifier gives EROFE0009 and skips the existence check, while a valid
			// identifier with no matching offer gives EROFE0056.
			if(((String)oInfoSerRec.get("CAM_OFE_COD_AUT")!= null && !"".equals((String)oInfoSerRec.get("CAM_OFE_COD_AUT")))||
				(((String)oInfoSerRec.get("CAM_OFE_ANO_REG") != null && !"".equals((String)oInfoSerRec.get("CAM_OFE_ANO_REG"))))||
				(((String)oInfoSerRec.get("CAM_OFE_NUM_SEC") != null && !"".equals((String)oInfoSerRec.get("CAM_OFE_NUM_SEC"))))){
				//Paso la información a validar y obtengo el resultado
	
	
					//Si se recibe la identificación y es inválida
					if (!UtilesOfe.validaIdenOfer(m_iip, (String)oInfoSerRec.get("CAM_OFE_ANO_REG"), (String)oInfoSerRec.get("CAM_OFE_COD_AUT"), (String)oInfoSerRec.get("CAM_OFE_NUM_SEC"))) {
					oInfoError.addError("EROFE0009");
					oInfoSerRec.addError("EROFE0009");
					retorno = false;
				} else {
					existeOfe = AuxiliaresOfe.validaOferta(m_isu, m_iip,(String)oInfoSerRec.get("CAM_OFE_COD_AUT"),(String)oInfoSerRec.get("CAM_OFE_ANO_REG"),(String)oInfoSerRec.get("CAM_OFE_NUM_SEC"));
					//Si la oferta a la que hace referencia no existe
					if (!existeOfe) {
							oInfoError.addError("EROFE0056");
						oInfoSerRec.addError("EROFE0056");
						retorno = false;
					}			
				}
			}
			
			if(retorno){			
				//si todo va bien llamamos al servicio de nuevo
				HashMap hHashResultado = utilServDemSer.realizarModificacionServicio(m_iip, m_isu, m_sc, oInfoDem, oInfoSerRec, oInfoSerRecAnt, null);
				int resultado = ((Integer)hHashResultado.get("RESULTADO")).intValue();
				// Result 1 returns the user to the edit screen; any other value goes to
				// "demservgestca".
				if(resultado == 1) {//Ha Habido un error, así que pasamos a InfoError
					// The error map is read again so that errors added by the helper are what gets
					// stored under "infoError".
					oInfoError = (InfoError)m_iip.getMapaMsgErrores();
					hDatos.put("moduloDest","DEM");
					hDatos.put("accionDest", "demmodiservrecica");		            
				} else {
					hDatos.put("moduloDest","DEM");
					hDatos.put("accionDest", "demservgestca");
				}
			}
			else {
				hDatos.put("moduloDest","DEM");
				hDatos.put("accionDest", "demmodiservrecica");
			}
			// The new data map does not carry "infoSerRecAnt", so a later modification needs it
			// supplied again.
			m_iip.getDatos().clear();
			hDatos.put("infoPfs",oInfoPfs);
			hDatos.put("infoDem",oInfoDem);
			hDatos.put("infoSerRec",oInfoSerRec);
			hDatos.put("infoError", oInfoError);
			hDatos.put("paramCons",paramCons);
            
			if (myLog.isDebugEnabled())
            	myLog.debug("Datos consultados");
            
            m_iip.addDatos(hDatos);
			
		} catch (Exception e) {
			// An exception before the data is cleared leaves the input map in place, so the caller
			// still sees the edited values.
			myLog.error(e + "modificacionServicio(). Excepción." + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			oInfoError.addError("ERDEM0002");
			bRetorno = false;
		} finally {
			// Unlike in consultaModificacion, a failing remove is caught and only logged, so this
			// method never throws.
			try {
				if (ejbFachadaDem != null) ejbFachadaDem.remove();
			} catch (Exception e1) {
				myLog.error(e1 + "modificacionServicio(). Excepción al borrar la instancia del EJBFachadaDemanda");
			}
		}
		return bRetorno;
	}
}

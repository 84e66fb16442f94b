/*
 * Cancels a job-seeker's demand in two steps, chosen by the process key. "CONSULTA" looks up the
 * person, then the demand (local first, remote as fallback), and checks its origin and state. It
 * then routes to a destination screen based on errors and services in progress.
 * "CANCELAR_TOTALMENTE" sets the demand state to "N" and then changes its administrative
 * situation, rolling back the session context on any failure code. Both steps read the screen map
 * at data index 0 of the shared InterfaceInfoProceso and, when they succeed, replace the data list
 * with one map holding "infoPfs" and "infoDem". Each step gets its own demand facade and removes
 * it in a finally block.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Holds the process object, user session and EJB session context given at construction. Every
 * action reads its input from, and writes results and messages back into, that same process
 * object.
 */
public class SrvCancelarTotalmenteDemanda implements InterfaceAcciones {

	Logger myLog = Logger.getLogger(this.getClass());
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;
	/**
	 * Taken once from the process; it is used only to decide whether a demand is inscribed in the
	 * community (esDemandaInscritaEnCA).
	 */
	InterfaceTV interTV = null;
	
	public SrvCancelarTotalmenteDemanda(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
		interTV = m_iip.getInterfaceTV();
	}

	/**
	 * Any key other than the two handled returns m_iip untouched. A null key throws on equals,
	 * which the catch turns into ERDEM0002.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			String accion = m_iip.getClave();
			if (accion.equals("CONSULTA")) return procesarConsulta();
			if (accion.equals("CANCELAR_TOTALMENTE")) return procesarCancelar();
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}
	
	/**
	 * The order matters: prepararTransferenciaConsulta reads the map that consultaCancTotaDema
	 * puts at data index 0. Exceptions here are only logged, so no extra error message is added.
	 */
	private InterfaceInfoProceso procesarConsulta() {
		try {
			if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");
			
			this.consultaCancTotaDema();
			
			this.prepararTransferenciaConsulta();
			if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
		} catch (Exception e) {
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}
	
	/**
	 * Expects data index 0 to be the screen map with "infoDem" and "infoPfs". An exception thrown
	 * by remove() in the finally block escapes this method and is turned into ERDEM0002 by
	 * realizaAccion.
	 */
	private InterfaceInfoProceso procesarCancelar() throws Exception {
		
		EJBFachadaDemanda ejbFachadaDem =null;
		try {
			
			Fecha fechaSistema = new Fecha();

			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();		


			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			InfoDem oInfoDemDatos = (InfoDem) hDatosPantalla.get("infoDem");
			// "N" is the same state value that the consultation rejects with ERDEM0078, so a
			// demand cancelled here cannot pass the consultation again.
			oInfoDemDatos.put("CAM_DEM_EST_DEM","N");
			
			String oFechaActualS = fechaSistema.fechaAString();
			if (myLog.isDebugEnabled())myLog.debug("oFechaActualS:"+oFechaActualS);
			// The state date stored is the toString of a Fecha rebuilt from the system date
			// string, not the raw string itself.
			Fecha oFechaActual = new Fecha(oFechaActualS);						
			oInfoDemDatos.put("CAM_DEM_FEC_EST" ,oFechaActual.toString());
			if (myLog.isDebugEnabled())myLog.debug("InfoDem con FECHA ESTADO -----> "+oInfoDemDatos);
			oInfoDemDatos.put("CAM_DEM_ID_ENT_GES_EST",m_isu.getIdEntidadGestora());
			if (myLog.isDebugEnabled())myLog.debug("InfoDem con ID_ENTIDAD_GESTORA_ESTADO -----> "+oInfoDemDatos);
			// The facade's returned demand, not the edited input, becomes the base for the
			// situation change.
			InfoDem oInfoDemDatosNuevo = ejbFachadaDem.modificarEstado(oInfoDemDatos,m_isu);

			if (myLog.isDebugEnabled())myLog.debug("InfoDem MODIFICADO -----> "+oInfoDemDatosNuevo);

			// The deep copy leaves oInfoDemDatosNuevo unchanged, so cambiarSituacionAdministrativa
			// receives the modified demand and a separate object carrying the new situation
			// values.
			InfoDem oInfoDemSitAdm = (InfoDem) DeepClone.clone(oInfoDemDatosNuevo);		
						
			oInfoDemSitAdm.put("CAM_DEM_COD_SIT_ACT","B");
			oInfoDemSitAdm.put("CAM_DEM_CAU_SIT_ACT","111");		
			oInfoDemSitAdm.put("CAM_DEM_FEC_INI_SAD",fechaSistema.fechaAString());
			oInfoDemSitAdm.put("CAM_DEM_FEC_INI_CAU_SAD",fechaSistema.fechaAString());
			// Clears the suspension end date while setting the start, cause and realization dates
			// to the current system date.
			oInfoDemSitAdm.put("CAM_DEM_FEC_FIN_SUS",null);
			oInfoDemSitAdm.put("CAM_DEM_FEC_REA_CAU_SAD",fechaSistema.fechaAString());
			oInfoDemSitAdm.put("CAM_DEM_UAG_CAP_SIT",m_isu.getCodigoUAGEntidadGestora());
			oInfoDemSitAdm.put("CAM_DEM_ID_ENT_GES_CAP_SIT",m_isu.getIdEntidadGestora());
		
			int numErr = oUtilesServidorDem.cambiarSituacionAdministrativa(m_iip, m_isu, m_sc,oInfoDemDatosNuevo,oInfoDemSitAdm);
			if (myLog.isDebugEnabled())myLog.debug("Despues de Cambio Situacion ------> "+numErr);		
			// Codes 1 to 4 each log a different warning but all add ERDEM0182 and mark the
			// transaction for rollback. Any other value, for example 0, is treated as success.
			if(numErr==1){
				myLog.warn("Datos no validos");				
				m_iip.getMapaMsgErrores().addError("ERDEM0182");					
				m_sc.setRollbackOnly();
			}else if(numErr==2){
				myLog.warn("Error de recuperacion de demanda");				
				m_iip.getMapaMsgErrores().addError("ERDEM0182");										
				m_sc.setRollbackOnly();
			}else if(numErr==3){
				myLog.warn("Error de Sistema");				
				m_iip.getMapaMsgErrores().addError("ERDEM0182");										
				m_sc.setRollbackOnly();
			}else if(numErr == 4){
				myLog.warn("Error de renovacion automatica");				
				m_iip.getMapaMsgErrores().addError("ERDEM0182");										
				m_sc.setRollbackOnly();
			}else{
//				Si cambiamos y confirmamos la situación podemos poner mensaje informativo:
				
				m_iip.getMapaMsgInformativos().addError("IRDEM0022");
				// On success the data list holds the original infoPfs and the cloned demand with
				// the new situation, not the modificarEstado result.
				m_iip.getDatos().clear();
				InfoPfs oInfoPfsDatos = (InfoPfs) hDatosPantalla.get("infoPfs");
				HashMap hDatos = new HashMap();
				hDatos.put("infoPfs",oInfoPfsDatos);
				hDatos.put("infoDem",oInfoDemSitAdm);	
				if (myLog.isDebugEnabled()) myLog.debug("Datos consultados");
				m_iip.addDatos(hDatos);
				
			}			
			
			
		} catch (Exception e) {
			// Logs, adds ERDEM0002 and rolls back. The caller gets m_iip with that error added
			// to the messages it already held.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			myLog.error("procesarCancelar(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			m_sc.setRollbackOnly();			
		}
		finally {
			if (ejbFachadaDem != null) ejbFachadaDem.remove();
		}
		
		return m_iip;
	}	
	
	/**
	 * Returns the result of comprobacionesErrores, or false after an outer exception. Callers
	 * learn of rejections mainly through the error messages it adds.
	 */
	private boolean consultaCancTotaDema() throws Exception {
		if (myLog.isDebugEnabled()) myLog.debug("Inicio consultaConsEstaDema");		
		boolean bRetorno = true;
		EJBFachadaDemanda ejbFachadaDem =null;
		String indBloAgr = null;		
		try {
			UtilesDem oUtilesDem = new UtilesDem();
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);			
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
			ConsultasPfs lConsultasPfs = new ConsultasPfs();
			
			InfoPfs oInfoPfsDatos =lConsultasPfs.consultaDatosPersonalesPfs(m_iip,m_isu,oInfoPfsPantalla);
			if (myLog.isDebugEnabled())myLog.debug("INFOPROCES CANCEL TOTAL DEMANDA: "+m_iip);
			// If the person query added errors, it returns before replacing the data. Data index 0
			// stays as the screen input, and prepararTransferenciaConsulta then routes back to the
			// identification screen.
			if(!m_iip.getMapaMsgErrores().isEmpty()){				
				return bRetorno;
			}
			if (myLog.isDebugEnabled())myLog.debug("PFS consultado"+oInfoPfsDatos);

			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
						
			InfoDem oInfoDemDatos = null;
			// If the person does not exist, ERPFS0048 is added and the demand stays null, so it is
			// later replaced by the inexistent demand.
			if (oInfoPfsDatos.getExiste()) {
				if (myLog.isDebugEnabled())myLog.debug("Voy a local");
				try {				
					// The remote query runs only when the local one returns a demand that does not
					// exist. A null result skips it and goes straight to comprobacionesErrores.
					oInfoDemDatos = ejbFachadaDem.consultarSituacionAdministrativaLocal(
							(String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),
							(String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
							(String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"),m_isu,
							m_iip.getModulo(), m_iip.getProceso());
					// si no existe en local se consulta en remoto
					if (oInfoDemDatos != null && !oInfoDemDatos.getExiste()) {													
						oInfoDemDatos = ejbFachadaDem.consultarDemandaCompletaRemoto((String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),
								(String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
								(String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"),m_isu,m_iip.getModulo(), m_iip.getProceso());
						}
					//comprobaciones de errores del servicio consulta 
					UtilesServidorDem utilServDem = new UtilesServidorDem() ;				
					InfoError oInfoError = m_iip.getMapaMsgErrores();
					InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
					InfoError oInfoInfor = m_iip.getMapaMsgInformativos();

					// The service checks may add errors, warnings or informative messages. When
					// they return false, no further checks run and false is returned.
					bRetorno = utilServDem.comprobacionesErrores(oInfoDemDatos,oInfoError,oInfoAdvice,oInfoInfor,null,m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
					if (bRetorno) {
						if (oInfoDemDatos.getExiste()) {
						
							// Only demands whose origin matches "PROCEDENCIA_CCAA"
							// (case-insensitive) go on. State "N" is an error, "H" and "T" only
							// add warnings and still continue, and a demand not inscribed in the
							// community gets ERDEM0364.
							if (oInfoDemDatos.getProcedencia()!=null && oInfoDemDatos.getProcedencia().equalsIgnoreCase("PROCEDENCIA_CCAA") ){						
								if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")) {
									myLog.warn("Demanda Cancelada");
									m_iip.getMapaMsgErrores().addError("ERDEM0078");
								} else {
									if (UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos , this.interTV)) {
										if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("H")) {
											myLog.warn("Demanda Historizada");										
											m_iip.getMapaMsgAdvertencias().addError("ARDEM0018");
										} 
										if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("T")) {
										myLog.warn("Demanda Trasladada");											
										m_iip.getMapaMsgAdvertencias().addError("ARDEM0017");
										}
										
										ArrayList aServiciosCurso = ejbFachadaDem.consultarServiciosGenerica(
												(String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),
												(String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
												(String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"),
												null,
												null,
												null,
												Boolean.FALSE, 
												Boolean.FALSE, 
												Boolean.FALSE, 
												Boolean.TRUE,m_isu,
												m_iip.getModulo(), m_iip.getProceso());
										
										// prepararTransferenciaConsulta reads this list to choose
										// between the confirmation and denial screens.
										oInfoDemDatos.put("AGR_DEM_SER_CUR",aServiciosCurso);							
									} else {
										myLog.warn("Demanda No inscrita en la CA");
										m_iip.getMapaMsgErrores().addError(
												"ERDEM0364");
									}
								}
							}else{
								myLog.warn("Demanda No inscrita en la CA");
								m_iip.getMapaMsgErrores().addError(
										"ERDEM0364");
							}
						} else {
							myLog.warn("Demanda No existe");
							m_iip.getMapaMsgErrores().addError("ERDEM0081");
						
						}
					}
				} catch (Exception e) {
					// This inner failure adds ERDEM0002 but does not stop the method. Whatever
					// demand was obtained, or the inexistent one, is still stored, and bRetorno
					// keeps its last value.
					myLog.error("consultaCancTotaDema(). Excepción(1).\n oInfoPfsDatos:" + oInfoPfsDatos + "\n oInfoDemDatos:" + oInfoDemDatos);
					m_iip.getMapaMsgErrores().addError("ERDEM0002");
				}
			} else {
				myLog.warn("Demanda inexistente en local");
				m_iip.getMapaMsgErrores().addError("ERPFS0048");
			}
			
			// si no se ha podido consultar se devuelve una demanda inexistente
			if (oInfoDemDatos == null) {
				oInfoDemDatos = oUtilesDem.getInfoDemInexistente(); 
				
			}
			if (myLog.isDebugEnabled())myLog.debug("DEM consultado"+oInfoDemDatos);
			
			// Clearing first makes the new map the only entry, so later calls to getDatos(0)
			// return it.
			m_iip.getDatos().clear();
			HashMap hDatos = new HashMap();
			
			hDatos.put("infoPfs",oInfoPfsDatos);
			hDatos.put("infoDem",oInfoDemDatos);	
			
			
			
			if (myLog.isDebugEnabled()) myLog.debug("Datos consultados");
			m_iip.addDatos(hDatos);
		} catch (Exception e) {			
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			myLog.error("consultaCancTotaDema(). Excepción(2).\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			bRetorno = false;	
			
		}finally {
			// An exception from remove() escapes to procesarConsulta, which only logs it.
			if (ejbFachadaDem != null) ejbFachadaDem.remove();
		}
		return bRetorno;
	}	
	

	
	/**
	 * Only error messages are checked, so warnings do not block. With no errors, an empty service
	 * list goes to "demcancconf" and a list of, say, 3 goes to "demcancdene". A missing list or
	 * any error goes to "demcanctotaiden".
	 */
	private boolean prepararTransferenciaConsulta() {
		boolean bRetorno = true;		
		try {
	
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
				
			if (!m_iip.getMapaMsgErrores().isEmpty()) {						
				hDatos.put("moduloDest","DEM");
				hDatos.put("accionDest","demcanctotaiden");								
			}
			else{
			
				//mirar si tienen servicios en curso:
				InfoDem oInfoDem = (InfoDem) hDatos.get("infoDem");
				InfoPfs oInfoPfs = (InfoPfs) hDatos.get("infoPfs");
				// If "infoDem" is absent, the resulting exception lands in the catch, which routes
				// to the initial screen and returns false.
				ArrayList aServicios = (ArrayList) oInfoDem.get("AGR_DEM_SER_CUR");
				if(aServicios!=null){
					if (myLog.isDebugEnabled())myLog.debug("SERVICIOS EN CURSO?????**********--------> "+aServicios.size());

					//Validación de servicios en curso ==0 
					if(aServicios.size()==0){
						hDatos.put("moduloDest","DEM");
						hDatos.put("accionDest","demcancconf");								
					}
					else if(aServicios.size()>0){
						hDatos.put("moduloDest","DEM");
						hDatos.put("accionDest","demcancdene");						

						
					}
				}
				 else{
					hDatos.put("moduloDest","DEM");
					hDatos.put("accionDest","demcanctotaiden");
						
				}		
			
				
			}//else de q no hay errores
			if (myLog.isDebugEnabled())myLog.debug("moduloDest"+hDatos.get("moduloDest"));
			if (myLog.isDebugEnabled())myLog.debug("accionDest"+hDatos.get("accionDest"));
		} catch (Exception e) {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error("prepararTransferenciaConsulta(). Excepción.\n hDatos:" + hDatos);
			//En caso de error se transfiere a la pantalla inicial
			hDatos.put("moduloDest","DEM");
			hDatos.put("accionDest","demcanctotaiden");
			bRetorno = false;
		}
		return bRetorno;
	}	
	
}

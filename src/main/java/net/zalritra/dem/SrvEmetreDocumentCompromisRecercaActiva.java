package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FachadaGestorCom;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/** Acciones para la emisi&oacute;n del documento de compromiso de b&uacute;squeda activa. <br>
 */
public class SrvEmetreDocumentCompromisRecercaActiva implements InterfaceAcciones {

	/**
	 * The logger is named after the runtime class of the instance.
	 */
	Logger myLog = Logger.getLogger(this.getClass());

	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;

	public SrvEmetreDocumentCompromisRecercaActiva(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc) {
		m_iip = iip;
		m_isu = isu;
		m_sc = sc;
	}

	/** M&eacute;todo que ejecuta la acci&oacute;n indicada por la clave del proceso.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			String accion = m_iip.getClave();

			// Si la acción es "EMETRE_DOCUMENT_COMPROMIS_RECERCA_ACTIVA",
			// se consultan los datos necesarios para realizar la emisión de
			// documentación referentes a la entrevista de recerca activa.
			if (accion.equals("EMETRE_DOCUMENT_COMPROMIS_RECERCA_ACTIVA")) {
				// The two checks are independent and unknown keys do nothing. A null key throws
				// here and ends in the general error below.
				consultaDadesEmetreDocumentCompromisRecercaActiva(m_iip,m_isu);
			}
			
			// Si la acción es "REGISTRAR_EMISSIO_DOC_CRA", se registra la
			// generación del documento de recerca activa.
			if (accion.equals("REGISTRAR_EMISSIO_DOC_CRA")) {
				registrarEmissioDocumentCompromisRecercaActiva();
			}			

		} catch (Exception e) {
			//Ha habido algún error general en el servicio.
			myLog.error("realizaAccion(). Excepción.\nm_iip.getClave():" + m_iip.getClave());
			// Any exception becomes ERDEM0002, and m_iip is still returned to the caller.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}
	

	/**
	 * M&eacute;todo que obtiene los datos de la persona, de la demanda, de la entidad gestora y de los servicios
	 * necesarios para emitir el documento de compromiso de b&uacute;squeda activa.<br>
	 * 
	 * @param iip Informaci&oacute;n de proceso
	 * @param isu Sesi&oacute;n de usuario.
	 */
	public void consultaDadesEmetreDocumentCompromisRecercaActiva(InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {

		if (myLog.isDebugEnabled())
			myLog.debug("Entrant al metode consultaDadesEmetreDocumentCompromisRecercaActiva");

		//Objetos para el acceso a las tablas.
		HashMap hDadesPantalla 					= (HashMap) m_iip.getDatos(0);
		// Screen data has to be read here, before the finally block clears the process data.
		InfoPfs oInfoPfsPantalla 				= (InfoPfs) hDadesPantalla.get("infoPfs");		
		EJBFachadaDemanda ejbFachadaDem 		= null;
		InfoDem infoDem 						= new InfoDem();	
		InfoPfs infoPfs 						= new InfoPfs();	
		ArrayList aServeis 						= null;

		// Objetos para gestionar la comunicación con jsp
		HashMap oInfoEntidad                    = new HashMap();
		HashMap oFechas                         = new HashMap();
		InfoError oInfoError 					= m_iip.getMapaMsgErrores();		
		m_iip.getMapaMsgInformativos();
		
		//Consulta de los datos deseados.
		try {				
			
			//Consultar Pfs					
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			infoPfs = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);
			m_iip.getProceso();
			
		} catch (Exception e) {
			// The message is logged only when debug is enabled, but the error code is always
			// added.
			if (myLog.isDebugEnabled()) {
				myLog.error(e + "consultaDadesEmetreDocumentCompromisRecercaActiva(). Errors durant la consulta de les dades de la persona física." + "\nm_iip.getDatos(0):" + m_iip.getDatos(0));
			}
			oInfoError.addError("ERDEM0002");
		}				

		try {
			
			// The demand is looked up only if the error map is still empty, so an error already in
			// the map, not just one from the Pfs lookup, skips this whole block.
			if(oInfoError.isEmpty()){
				
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();	
				String szTipoDocumento = (String) infoPfs.get("CAM_PFS_TIP_DOC");
				String szNumeroDocumento = (String) infoPfs.get("CAM_PFS_NUM_DOC");
				String szLetraDocumento = (String) infoPfs.get("CAM_PFS_LET_DOC");											
										
				// Invocar al método de la interface remota del EJBSesión de
				// Demandas
				try {
					
					// Obtener la demanda
					infoDem = ejbFachadaDem.consultarLocal(szTipoDocumento, szNumeroDocumento,szLetraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());
					if(infoDem.getExiste()) {
						String estadoDemandaLocal=(String) infoDem.get("CAM_DEM_EST_DEM");
						// Order matters: states T, O and H are rejected first, then N, and only
						// then is the CA inscription and the B situation checked.
						if(estadoDemandaLocal.equals("T") || estadoDemandaLocal.equals("O") || estadoDemandaLocal.equals("H")) {
							oInfoError.addError("ERDEM0081");
						}
						else{
							if(estadoDemandaLocal.equals("N")) {
								oInfoError.addError("ERDEM0078");									
							}
							else {
								String codSitAdmLocal = (String) infoDem.get("CAM_DEM_COD_SIT_ACT");
								boolean esDemInscCA = false;								
								// Se comprueba la demanda esta inscrita en CA
								esDemInscCA = UtilesDem.esDemandaInscritaEnCA( infoDem, m_isu);							
								if(esDemInscCA){	
									if (codSitAdmLocal.equals("B")) {
										// si la demanda está dada de baja no se podrán generar los documentos
										oInfoError.addError("ERDEM0441");
									}else{										
										String idi_com = (String) infoPfs.get("CAM_PFS_IDI_COM");										
										// With no communication language on the person, the system
										// property is used. A value that is not numeric makes new
										// Integer throw, and the inner catch adds "ERROR GENERAL
										// DATOS".
										if (idi_com == null)
										{
											idi_com = System.getProperty("sicas.idioma.codigoOmision");
										}							
										
										String szIdEntidadGestoraInscripcion=m_isu.getIdEntidadGestora();
										Entidades entidades=new Entidades();
										String szNombreEG=(String)entidades.getInfoEntidad(szIdEntidadGestoraInscripcion).get("CAM_SEG_ETG_NOM_COM");
										oInfoEntidad= entidades.obtenerDireccionEG(szIdEntidadGestoraInscripcion);																
										oInfoEntidad.put("DES_MUNICIPI", m_isu.getDesCod("TDPMUNIC", (String) oInfoEntidad.get("CAM_SEG_ETG_MUN_COD"), new Integer(idi_com)));
										// Datos del usuario gestor
										Map mInfoGestor=m_isu.getDatosUsuario();
										oInfoEntidad.put("CAM_SEG_USR_NOM", mInfoGestor.get("CAM_SEG_USR_NOM"));
										oInfoEntidad.put("CAM_SEG_USR_APE_1", mInfoGestor.get("CAM_SEG_USR_APE_1"));
										oInfoEntidad.put("CAM_SEG_ETG_NOM_COM", szNombreEG);	
										
										//se fija la hora final a 23:59 para que la consulta incluya todo el último día
										Fecha oFechaFinal = new Fecha((String) oInfoPfsPantalla.get("CAM_DEM_FEC_FIN_RAN"));
										oFechaFinal.ponerHoraMinuto(23, 59);
										
										// The start date from the screen is passed unchanged; only
										// the end date carries the 23:59 time.
										aServeis = ejbFachadaDem.consultarServiciosGenerica((String) infoPfs.get("CAM_PFS_TIP_DOC"), (String) infoPfs.get("CAM_PFS_NUM_DOC"), (String) infoPfs.get("CAM_PFS_LET_DOC"), (String) oInfoPfsPantalla.get("CAM_DEM_FEC_INI_RAN"), oFechaFinal.fechaAString(), null,
												Boolean.FALSE, Boolean.TRUE,Boolean.TRUE, Boolean.FALSE, m_isu, m_iip.getModulo(), m_iip.getProceso());
										
										if(aServeis !=null){
											// Each InfoSerRec is changed in place, so the aServeis
											// list handed to the JSP already carries the managing
											// entity's address fields.
											for(int i=0; i<aServeis.size(); i++){
												InfoSerRec infoSerRec = (InfoSerRec)aServeis.get(i);
												
												HashMap hmInfoOTG = new HashMap();
												//Datos de la unidad OTG
												if (infoSerRec.get("CAM_DEM_ID_ENT_GES_SER") != null) {
													String szCamDemIdEntGesSer = (String)infoSerRec.get("CAM_DEM_ID_ENT_GES_SER");
													try {											
														hmInfoOTG =  entidades.obtenerDireccionEG(
																				szCamDemIdEntGesSer);
														infoSerRec.putAll(hmInfoOTG);														
													} catch (Exception e){														
														Logger l = Logger.getLogger(this.getClass().getName());
														if (l.isDebugEnabled()) {															
															l.debug(SrvEmetreDocumentCompromisRecercaActiva.class.getName() + "| " +e.getMessage());
														}
													}										
												} else {											
													//ponemos igual a nulo para que lo rellene el jsp automaticamente
													hmInfoOTG.put("CAM_SEG_ETG_ID", null);
													hmInfoOTG.put("CAM_SEG_ETG_DIR_TIP", null);
													hmInfoOTG.put("CAM_SEG_ETG_MUN_COD", null);
													hmInfoOTG.put("CAM_SEG_ETG_CPS_COD", null);
													hmInfoOTG.put("CAM_SEG_ETG_VIA_COD", null);
													hmInfoOTG.put("CAM_SEG_ETG_DIR_NOM_VIA", null);
													hmInfoOTG.put("CAM_SEG_ETG_DIR_NUM_VIA", null);
													hmInfoOTG.put("CAM_SEG_ETG_BIS_DUP_COD", null);
													hmInfoOTG.put("CAM_SEG_ETG_DIR_ESC", null);
													hmInfoOTG.put("CAM_SEG_ETG_DIR_PIS", null);
													hmInfoOTG.put("CAM_SEG_ETG_DIR_LET_NUM_PUE", null);
													hmInfoOTG.put("CAM_SEG_ETG_LOC_COD", null);
													hmInfoOTG.put("CAM_SEG_ETG_PRO_COD", null);
													infoSerRec.putAll(hmInfoOTG);
												}												
												
											}
										}
									}
								}
							}
						}
					}else{
						oInfoError.addError("ERDEM0081");
					}
					// The audit runs whenever the demand lookup did not throw, including when a
					// state check has just added an error.
					ArrayList alInfo = new ArrayList();							
					alInfo.add(infoPfs);
					MantenPfs lMantenPfs = new MantenPfs();
					lMantenPfs.auditaConsultasInformesPfsConfidenciales(alInfo, m_isu);
					
				}catch (Exception e) {
					if (myLog.isDebugEnabled()) {
						myLog.error(e + "consultaDadesEmetreDocumentCompromisRecercaActiva(). Errors durant la consulta de les dades de la demanda." + "\nm_iip.getDatos(0):" + m_iip.getDatos(0));
					}
					oInfoError.addError("ERROR GENERAL DATOS");
				}
			}
			
		} catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.error(e + "consultaDadesEmetreDocumentCompromisRecercaActiva(). Errors durant la consulta de les dades de la demanda." + "\nm_iip.getDatos(0):" + m_iip.getDatos(0));
			}
			oInfoError.addError("CAM_ERR", "ERDEM0002");				
		}	
		finally {				
			//Cargamos los datos obtenidos en el mapa de datos de IIP para que los use JSP
			m_iip.getDatos().clear();
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs", infoPfs);	
			hDatos.put("infoDem", infoDem);						
			hDatos.put("aServeis", aServeis);						
			hDatos.put("infoEntidad", oInfoEntidad);
			hDatos.put("datosFechas", oFechas);
			m_iip.addDatos(hDatos);			
			
			// The session bean is released here on every path. A failure to remove it is only
			// logged and never reaches the error map.
			if (ejbFachadaDem != null) {
				try {
					ejbFachadaDem.remove();
				} catch (RemoteException e) {
					if (myLog.isDebugEnabled()) {
						myLog.debug(this.getClass().getName() + "| " + e.getMessage());
					}
				} catch (RemoveException e) {
					if (myLog.isDebugEnabled()) {
						myLog.debug(this.getClass().getName() + "| " + e.getMessage());
					}
				}
			}
				
		}		
			
	}
	
	/**
	 * M&eacute;todo que registra en el gestor de comunicaciones la emisi&oacute;n del documento
	 * de compromiso de b&uacute;squeda activa para la persona de los datos del proceso.
	 */			

	private void registrarEmissioDocumentCompromisRecercaActiva() {
		if(myLog.isDebugEnabled())
			myLog.debug("Entrant al procés registrarEmissioDocumentCompromisRecercaActiva");
		
		try{
			// This expects datos(0) to hold an "infoPfs" entry, the same key that
			// consultaDadesEmetreDocumentCompromisRecercaActiva stores.
			HashMap hDatos 					= (HashMap) m_iip.getDatos(0);
			InfoPfs infoPfs 				= (InfoPfs) hDatos.get("infoPfs");
								
			FachadaGestorCom fachadaGestorCom = new FachadaGestorCom(m_isu);
			GestorComunicaciones gestorComunicaciones= new GestorComunicaciones();
			fachadaGestorCom.notificarEnvio(gestorComunicaciones, infoPfs ,"00", "323", null);
			
		}catch (Exception e) {
			// Failures are logged and added to the error map, so the caller gets the error back.
			myLog.error("registrarEmissioDocumentCompromisRecercaActiva(). Excepción.");
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		if(myLog.isDebugEnabled())
			myLog.debug("Sortint del procés registrarEmissioDocumentCompromisRecercaActiva");				
	}

}

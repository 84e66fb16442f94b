/*
 * Routes a request for a demand-related process to the handler class that carries it out. The
 * caller supplies an InterfaceInfoProceso holding the process name, action key, data list and
 * error map, plus the user session. realizaAccion picks a handler by process name, builds it with
 * those same two objects and returns whatever that handler returns. One action key is served here
 * instead, by procesarConsultarActividadEconomica, which replaces the data list with the result of
 * a remote economic-activity lookup. Failures on either path add ERDEM0002 to the error map of
 * that same request object, which is then returned.
 */
package net.zalritra.dem;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoDem;
import net.zalritra.reglas.dem.UtilesServidorDem;

import org.apache.log4j.Logger;

/**
 * Keeps only the objects given to its constructor; every handler it creates receives those same
 * instances, not copies.
 */
public class SrvTareasDemanda implements InterfaceAcciones {
	/**
	 * The logger is keyed on the runtime class, so a subclass would log under its own name.
	 */
	Logger myLog = Logger.getLogger(this.getClass());
	//variables
	InterfaceInfoProceso m_iip;
	/**
	 * The request object above and this user session are handed unchanged to every handler, and
	 * results and errors come back to the caller through the request object.
	 */
	InterfaceSesionUsuario m_isu;
	/**
	 * Stays null when the two-argument constructor is used, and is then passed as null to the five
	 * handlers that take a session context.
	 */
	private SessionContext oSesionContext = null;

	/**
	 * Constructor 
	 */
	public SrvTareasDemanda(InterfaceInfoProceso _iip,InterfaceSesionUsuario _isu) {
		m_iip = _iip;
		m_isu = _isu;		
	}
	/**
	 * Use this constructor when the CAMBIO_SITUACION, RENOVACIO_PAS_UNIC, RENOVACION_INT_012,
	 * INF_GEN_SIT_INT_012 or RECUP_PERIODE_BAIXA handlers must receive the session bean context.
	 */
	public SrvTareasDemanda(InterfaceInfoProceso _iip,InterfaceSesionUsuario _isu,SessionContext sc){
		m_iip = _iip;
		m_isu = _isu;		
		this.oSesionContext  = sc;
	}

	/**
	 * Realiza accion
	 */
    public InterfaceInfoProceso realizaAccion() {
		try{
			if (myLog.isDebugEnabled()) {
				myLog.debug("Llego a servidor de TareasDemanda");
				// Writes the current transaction status, as text from FactoriaConexiones, only
				// when debug logging is on.
				myLog.debug(FactoriaConexiones.getTransactionStatusString());
			}			

			// A null process name makes the first comparison below throw, while a null action key
			// is tolerated because the literal is the receiver of equalsIgnoreCase.
			String proceso = m_iip.getProceso();
			String accion = m_iip.getClave();
			if(myLog.isDebugEnabled()){
				myLog.debug("Proceso en SrvTareasDemanda: "+proceso);
				myLog.debug("Accion en SrvTareasDemanda: "+accion);
			}
			
			// Tested before any process name, so the action key CMD_CONSULTA_ANOTA_ACTI_ECON, in
			// any letter case, diverts every process except CONS_ANOT_ACTI_ECON to the local
			// lookup; for example process CAMBIO_SITUACION with that key never reaches
			// SrvCambioSituacion. Both tests here ignore case, while every later branch compares
			// process names exactly.
			if(!(proceso.equalsIgnoreCase("CONS_ANOT_ACTI_ECON")) && ("CMD_CONSULTA_ANOTA_ACTI_ECON".equalsIgnoreCase(accion))){
				return procesarConsultarActividadEconomica();
			}else if (proceso.equals("CAMBIO_AUTO_BAJA_NO_RENOV_PERM")){
				// The seven CAMBIO_AUTO_ process names all go to SrvCambioSituacionAutomatico,
				// which gets the same m_iip and so can read which of them was requested.
				return ((new SrvCambioSituacionAutomatico(m_iip, m_isu)).realizaAccion());
			} else if (proceso.equals("CAMBIO_AUTO_BAJA_FIN_DISPONIB")){
				return ((new SrvCambioSituacionAutomatico(m_iip, m_isu)).realizaAccion());
			} else if (proceso.equals("CAMBIO_AUTO_BAJA_FIN_PER_ERE")){
				return ((new SrvCambioSituacionAutomatico(m_iip, m_isu)).realizaAccion());
			} else if (proceso.equals("CAMBIO_AUTO_BAJA_DEM_INCOMPL")){
				return ((new SrvCambioSituacionAutomatico(m_iip, m_isu)).realizaAccion());				
			} else if (proceso.equals("CAMBIO_AUTO_BAJA_NO_RENOV_DEM")){
				return ((new SrvCambioSituacionAutomatico(m_iip, m_isu)).realizaAccion());				
			} else if (proceso.equals("CAMBIO_AUTO_ALTA_FIN_SUSP")){
				return ((new SrvCambioSituacionAutomatico(m_iip, m_isu)).realizaAccion());
			} else if (proceso.equals("CAMBIO_AUTO_SUSP_FIN_DISPONIB")){
				return ((new SrvCambioSituacionAutomatico(m_iip, m_isu)).realizaAccion());
			} else if (proceso.equals("CADUCIDAD_AUTO_DISP_ESPE")){
				return ((new SrvCaducidadDisponibilidadesEspecificas(m_iip, m_isu)).realizaAccion());
			} else if (proceso.equals("RENOVACION_AUTO_OCUPADOS")){
				return ((new SrvRenovacionOcupadosAutomatica(m_iip, m_isu)).realizaAccion());
			} else if(proceso.equals("RENOVACION_AUTO_DISCAPACIDAD")) {
				return (new SrvRenovacionDiscapacidadAutomatica(m_iip, m_isu)).realizaAccion();
			} else if (proceso.equals("CAMBIO_ESTADO_HISTORIZADA")){
				return ((new SrvCambioEstadoHistorizadaAutomatico(m_iip, m_isu)).realizaAccion());
			} else if (proceso.equals("ELIMINACION_COLESP_SUBS_AGR")){
				return ((new SrvEliminacionColespSubsAgrAutomatica(m_iip, m_isu)).realizaAccion());
			} else if(proceso.equals("CADUCIDAD_AUTO_SERV_REQUERIDOS")){
				 return ((new SrvCaducidadServiciosReqAutomatica(m_iip, m_isu)).realizaAccion());
			} else if(proceso.equals("INSCRIPCION_COMPLETA")){
				 return ((new SrvInscripcionCompleta(m_iip, m_isu)).realizaAccion());				
			} else if(proceso.equals("INSCRIPCION_ABREVIADA")){
				 return ((new SrvInscripcionAbreviada(m_iip, m_isu)).realizaAccion());
			} else if(proceso.equals("INSCRIPCION_OTROS")){
				 return ((new SrvInscripcionOtros(m_iip, m_isu)).realizaAccion());						
			} else if(proceso.equals("INSCRIPCION_SERVICIOS_PREVIOS")){
				 return ((new SrvInscripcionServPrev(m_iip, m_isu)).realizaAccion());
			} else if(proceso.equals("REGENERACION_CALENDARIO_AUTO")){
				 return ((new SrvRegenerarCalendariosAutomatica (m_iip, m_isu)).realizaAccion());
			} else if(proceso.equals("RENOVACION_MULTIPLE")){
				 return ((new SrvRenovacionMultiple(m_iip, m_isu)).realizaAccion());
			} else if(proceso.equals("CAMBIO_SITUACION_MULTIPLE")){
				return ((new SrvCambioSituacionMultiple(m_iip, m_isu)).realizaAccion());
			}
			else if(proceso.equals("CAMBIO_SITUACION")){
				// CAMBIO_SITUACION and CAMBIO_SITUACION_MULTIPLE are distinct names with distinct
				// handlers, and only this one also receives the session context.
				return ((new SrvCambioSituacion(m_iip, m_isu,this.oSesionContext)).realizaAccion());
			}
			else if(proceso.equals("REGISTRAR_SERVICIO_RECIBIDO")){
				return ((new SrvRegistrarServicioRecibido(m_iip, m_isu)).realizaAccion());
			}
			else if(proceso.equals("REGISTRAR_SERVICIO_CURSO")){
				return ((new SrvRegistrarServicioCurso(m_iip, m_isu)).realizaAccion());
			}
			else if(proceso.equals("SOLICITAR_SERVICIO")){
				return ((new SrvSolicitarServicio(m_iip, m_isu)).realizaAccion());
			}
			else if(proceso.equals("OFRECER_SERVICIO")){
				return ((new SrvOfrecerServicio(m_iip, m_isu)).realizaAccion());
			}else if(proceso.equals("REGISTRAR_SERVICIO_RECIBIDO_AG")){
				// The _AG and _AGE names reuse the handlers of their plain counterparts, and
				// MODIF_DATA_INICI_SERVEI_AGE shares SrvModificarIniciServeis with
				// MODIF_DATA_INICI_SERVEI further down.
				return ((new SrvRegistrarServicioRecibido(m_iip, m_isu)).realizaAccion());
			}
			else if(proceso.equals("REGISTRAR_SERVICIO_CURSO_AGE")){
				return ((new SrvRegistrarServicioCurso(m_iip, m_isu)).realizaAccion());
			}
			else if(proceso.equals("SOLICITAR_SERVICIO_AGE")){
				return ((new SrvSolicitarServicio(m_iip, m_isu)).realizaAccion());
			}
			else if(proceso.equals("OFRECER_SERVICIO_AGE")){
				return ((new SrvOfrecerServicio(m_iip, m_isu)).realizaAccion());
			}	
			else if (proceso.equals("MODIF_DATA_INICI_SERVEI_AGE")){
				return ((new SrvModificarIniciServeis(m_iip, m_isu)).realizaAccion());
			}
			else if(proceso.equals("MODIFICAR") || proceso.equals("MODI_ALTRES_CAMPS")){
				// MODIFICAR, MODI_ALTRES_CAMPS and MODIFICAR_ALUMNO all reach SrvModificar.
				return ((new SrvModificar(m_iip, m_isu)).realizaAccion());	
			}
			else if(proceso.equals("MODIFICAR_ALUMNO")){
				return ((new SrvModificar(m_iip, m_isu)).realizaAccion());	
			}
			else if(proceso.equals("BAIXA_COM_REN_AUT_ADM_DEM_SUSP")){
				return ((new SrvBaixaNoComunicacioRenovacio(m_iip, m_isu)).realizaAccion());	
			}
			else if (proceso.equals("COMPLETAR_DEMANDA")) {
				return ((new SrvCompletarDemanda(m_iip, m_isu)).realizaAccion());
			}
			else if( proceso.equals("TRASLADO_DENTRO_CA")  )
				return ((new SrvTrasladoDentroCA(m_iip, m_isu)).realizaAccion());
			else if( proceso.equals("RENOVACIO_PAS_UNIC")  )
				return ((new SrvRenovacioPasUnic(m_iip, m_isu,this.oSesionContext)).realizaAccion());
			else if( proceso.equals("RENOVACION_INT_012") )
				return ((new SrvRenovacionInt012(m_iip, m_isu,this.oSesionContext)).realizaAccion());
			else if( proceso.equals("INF_GEN_SIT_INT_012") )
				return ((new SrvInformeGeneralSituacioInt012(m_iip, m_isu,this.oSesionContext)).realizaAccion());
			else if( proceso.equals("CERTIFICAT_DONO_INT_012") )
				return ((new SrvCertificatDONOInt012(m_iip, m_isu)).realizaAccion());
			else if(proceso.equals("PROC_AUTO_RENO_CONF")){
				 return ((new SrvRenovacionConfidencialesAutomatica(m_iip, m_isu)).realizaAccion());
			}
			else if(proceso.equals("RECUP_PERIODE_BAIXA")){
				return ((new SrvRecuperarBaja(m_iip, m_isu,this.oSesionContext)).realizaAccion());
			}else if(proceso.equals("ALTA_REPRESA_PRESTACIO")){
				return ((new SrvAltaRepresaPrestacio(m_iip, m_isu)).realizaAccion());
			}
			else if(proceso.equals("PROC_AUTO_HISTORITZACIO_ERO")){
				return ((new SrvHistoritzacioAutERE(m_iip, m_isu)).realizaAccion());
			}
			else if(proceso.equals("MODIF_DATA_INICI_SERVEI")){
				return ((new SrvModificarIniciServeis(m_iip, m_isu)).realizaAccion());
			}
			else if(proceso.equals("CONS_ANOT_ACTI_ECON")){
				// Every request whose process is exactly CONS_ANOT_ACTI_ECON lands here whatever
				// its action key, because the first branch excludes that process name.
				return new SrvConsAnotActiEcon(m_iip,m_isu).realizaAccion();
			}
			else if(proceso.equals("BLOQUEIG_RENOVACIO_DEMANDA")){
				return new SrvBloqRenoNoPres(m_iip,m_isu).realizaAccion();
			}
			else if(proceso.equals("DESBLOQUEIG_RENOVACIO_DEMANDA")){
				return new SrvDesBloqRenoNoPres(m_iip,m_isu).realizaAccion();
			}else if(proceso.equals("FINALIZTZACIO_AUTOMATICA_11Q")){
				return new SrvFinalitzacioAutomatica11Q(m_iip,m_isu).realizaAccion();
			}else if(proceso.equals("CALCULO_Q")){
				return new SrvCalculoQ(m_iip,m_isu).realizaAccion();
			}else if(proceso.equals("GRAVAR_SERVEI_ABANS_SERVEI")){
				return new SrvActiServAbansServAuto(m_iip,m_isu).realizaAccion();
			}else if(proceso.equals("GRAVAR_SERV_DESPRES_COLLOCACIO")){
				return new SrvActiServDespresColoAuto(m_iip,m_isu).realizaAccion();
			}
			else if (proceso.equals("PREPARA_BORRADO_COLE_24_AUTO")) {
				return new SrvProcAutoPreparaBorradoColec24(m_iip,m_isu).realizaAccion();
			}
			else if (proceso.equals("PREPARA_BORRADO_COLE_23_AUTO")) {
				return new SrvProcAutoPreparaBorradoColec23(m_iip,m_isu).realizaAccion();
			}
			else if (proceso.equals("PREPARA_BORRADO_COLE_29_AUTO")) {
				return new SrvProcAutoPreparaBorradoColec29(m_iip,m_isu).realizaAccion();
			}
			else if (proceso.equals("DEM_AGRU_MANUAL_HIST_PREVALENT")) {
				return new SrvAgruManuHistSituAdmi(m_iip,m_isu).realizaAccion();
			}
			else if (proceso.equals("DEM_AGRU_MANUAL_HIST_RESULTANT")) {
				return new SrvAgruManuHistResuSituAdmi(m_iip,m_isu).realizaAccion();
			}
			else if (proceso.equals("ENVI_SERV_ACTIV_SPE")) {
				return new SrvEnvSrvActSpe(m_iip,m_isu).realizaAccion();
			}
			else if (proceso.equals("PROC_AUTO_CALC_VALO_DEMA")) {
				return new SrvProcAutoCalcValoDema(m_iip,m_isu).realizaAccion();
			}else if (proceso.equals("CARGA_SANCIONS_NO_RENO")) {
				return new SrvProcAutoSancionsNoRenovacio(m_iip,m_isu).realizaAccion();
			}else if (proceso.equals("CARGA_SANCIONS_SERV")) {
				return new SrvProcAutoSancionsServeis(m_iip,m_isu).realizaAccion();
			}else if (proceso.equals("CARGA_SANCIONS_NO_PRES_CITA")) {
				return new SrvProcAutoSancionsNoAsistCites(m_iip,m_isu).realizaAccion();
			}else if (proceso.equals("ENVIA_SANC_TRAMITADOR")) {
				return new SrvEnviaSancions(m_iip,m_isu).realizaAccion();
			}else if (proceso.equals("CONS_INDI_RESUL_FSE_DCF_RANG")) {
				return new SrvIndicFSE(m_iip, m_isu).realizaAccion();
			}else if (proceso.equals("GESTIO_CONSENTIMENT_EURES")) {
				return new SrvGestioConsentimentEures(m_iip,m_isu).realizaAccion();
			}
			else if(proceso.equals("GJ_ESBORRAT_COLE_43_AUTO")) {
				return new SrvProcAutoBorradoColec43(m_iip,m_isu).realizaAccion();
			}
			else if(proceso.equals("CONS_INSCRIPCIO_RETROACTIVA")) {
				return new SrvPantallaInscRetroactiva(m_iip,m_isu).realizaAccion();
			}
			else if(proceso.equals("CONSULTA_CITAS")) {
				return new SrvConsultaCitas(m_iip,m_isu).realizaAccion();
			}
			else if(proceso.equals("ESBORRA_AUTO_GES_COMU_COLA_ENV")) {
				return new SrvEsborraTaulaGesComuColaEnv(m_iip,m_isu).realizaAccion();
			}
			else if(proceso.equals("BORRADO_HISTORIZACION_COL_ESP")) {
				return new SrvEsborratHistoritzacioColEsp(m_iip,m_isu).realizaAccion();
			}
			else if (proceso.equals("CONTROL_VIGENCIA_TUTORS")){
                    return new SrvVigenciaUsuariTutor(m_iip,m_isu).realizaAccion();
            }
		}
		catch (Exception e) {
			// Any exception from a handler, including the one thrown for a null process name, is
			// logged here with its stack trace and reported to the caller as ERDEM0002.
			myLog.error(e+"realizaAccion(). Excepción."+"\n m_iip.getProceso():"+m_iip.getProceso(), e);
			// No exception leaves this method: control falls through to return m_iip, so callers
			// detect failure only through the error map.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}

		// A process name that matches no branch returns the same m_iip with nothing changed by
		// this class.
		return m_iip;
	}

	/**
	 * Metodo que procesa consulta
	 * de la anotacion actividad economica
	 */
	 private InterfaceInfoProceso procesarConsultarActividadEconomica(){
		// Expects the first element of the data list to be an InfoDem; an element of another type
		// makes the cast throw, which ends in the catch below.
		try {
			if (myLog.isDebugEnabled()){
				myLog.debug("Entrada en procesarConsultarActividadEconomica");
			}
			
			InfoDem oInfoDem = (InfoDem)m_iip.getDatos(0);
			// The boolean decides whether oInfoDem, as left after the remote lookup, replaces the
			// request data; on false the data list keeps whatever it held on entry.
			boolean bActEco = new UtilesServidorDem().consultarActividadEconomicaRemoto(m_iip,m_isu,oInfoDem);
			if(bActEco){
				// Clearing first leaves oInfoDem as the only element and drops any others the
				// caller added after it, so a list of three entries comes back with one.
				m_iip.getDatos().clear();
				m_iip.addDatos(oInfoDem);
			}
			
			if (myLog.isDebugEnabled()){
				myLog.debug("Salida de procesarConsulta"+ m_iip.getDatos());
			}
		}
		catch (Exception e) {
			// Unlike realizaAccion, this catch logs only at debug level and without the stack
			// trace, so with debug off the failure shows only as ERDEM0002.
			if (myLog.isDebugEnabled()){
				myLog.debug(e+"procesarConsulta(). Excepción."+"\n m_iip.getDatos():"+m_iip.getDatos());
			}
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
	 	// Returns m_iip on success, on a false lookup and on failure alike, and the caller tells
	 	// them apart through the data list and error map.
	 	return m_iip;	 
	 }
	
}

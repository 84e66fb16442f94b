/*
 * Routes a demand request to the handler named by the process string in the shared
 * InterfaceInfoProceso. realizaAccion reads m_iip.getProceso(), walks a chain of literal
 * comparisons, builds the matching handler from the same process info, user session and, for most
 * handlers, the session context, and returns whatever that handler's realizaAccion returns. Every
 * handler gets the same m_iip reference, so data and errors it adds are visible to the caller
 * through the returned object. A name that matches nothing returns m_iip untouched, and an
 * exception is logged and reported as ERDEM0002 on m_iip's error map.
 */
package net.zalritra.dem;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;

import org.apache.log4j.Logger;

public class SrvDemanda implements InterfaceAcciones {
    /**
     * Logger keyed on the runtime class; it is used only for debug traces of the incoming process
     * and for the error log in the catch block.
     */
    Logger myLog = Logger.getLogger(this.getClass());
    /**
     * Shared process object: it carries the process name used to choose a handler and is passed on
     * by reference, so the object returned after a handler runs is normally this same instance.
     */
    InterfaceInfoProceso m_iip;
    InterfaceSesionUsuario m_isu;
    /**
     * Forwarded to most handlers, but SrvServiciosHistoriales, SrvBaixaNoComunicacioRenovacio,
     * SrvConsultarHistorialesQ, SrvProcAutoSancionsNoRenovacio, SrvEnviaSancions, SrvIndicFSE and
     * SrvConsultaDemCollectiuEspecialData are built without it.
     */
    SessionContext m_sc;

    /**
     * Only stores the three references; nothing is checked here, so a null argument surfaces
     * later, when realizaAccion or a handler uses it.
     */
    public SrvDemanda(InterfaceInfoProceso _iip,InterfaceSesionUsuario _isu,SessionContext _sc ) {
        m_iip = _iip;
        m_isu = _isu;
        m_sc = _sc;
    }

    /**
     *
     * @return InterfaceInfoProceso
     */
    public InterfaceInfoProceso realizaAccion() {
        // Comparisons run top to bottom and the first match returns, so a name tested twice only
        // ever reaches its first branch; all tests use case-sensitive equals except the three
        // equalsIgnoreCase ones for CONSULTA_COLECTIVO_SISPE, BAIXA_COM_REN_AUT_ADM_DEM_SUSP and
        // GESTIONAR_PIN.
        try {
            if (myLog.isDebugEnabled()) myLog.debug("Llego a servidor de demanda");
            // A null process throws at the first comparison and ends in the catch below, which
            // adds ERDEM0002.
            String proceso = m_iip.getProceso();
            if (myLog.isDebugEnabled()) myLog.debug("Proceso actual: "+proceso);

            /* El Proceso es el parámetro para identificar la ejecución
               de la acción correspondiente */
            if (proceso.equals("CONSULTAR_POR_IDENTIFICADOR")) {
                // Four names, CONSULTAR_POR_IDENTIFICADOR, CONSULTAR_DEM_AGE, CONSULTAR_ALUMNO and
                // CONS_DEMA_IDEN_REMOTO, build SrvConsultarPorIdentificador with identical
                // arguments, so the process name read from m_iip is the only thing that tells the
                // handler which of them was requested.
                return new SrvConsultarPorIdentificador(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("CONSULTAR_DEM_AGE")) {
                return new SrvConsultarPorIdentificador(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("CONSULTAR_ALUMNO")) {
                return new SrvConsultarPorIdentificador(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("CONS_DEMA_IDEN_REMOTO")) {
                return new SrvConsultarPorIdentificador(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("RENOVACION_DIRECTA")) {
                return new SrvRenovacionDirecta(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("RENOVACION_012")) {
                return new SrvRenovacion012(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("EMITIR_DARDE")) {
                return new SrvEmitirDarde(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("EMETRE_PIN")) {
                return new SrvEmitirPin(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("EMETRE_INF_GEN_SIT")) {
                return new SrvEmetreInformeGeneralSituacio(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("INF_GEN_SIT_012")) {
                return new SrvInformeGeneralSituacio012(m_iip, m_isu, m_sc).realizaAccion();
            } else if(proceso.equals("TRASLADO_ENTRE_CA")) {
                return new SrvTrasladoEntreCCAA(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("TRASLLAT_ENTRE_CA_AGRUPACIO")) {
                return new SrvTrasladoEntreCCAAperAgrupacio(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("REASIGNACION")) {
                return new SrvReasignacion(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("GESTION_SERVICIOS")) {
                // GESTION_SERVICIOS uses the three-argument constructor, while GESTIO_SERVEIS_AGE
                // just below reaches the same class through a four-argument constructor that also
                // receives the matched process name.
                return new SrvGestionServicios(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("GESTIO_SERVEIS_AGE")) {
                return new SrvGestionServicios(m_iip, m_isu, m_sc,proceso).realizaAccion();
            }else if(proceso.equals("MODIFICAR_CURS")) {
                // MODIFICAR_CURS and the five service and course variants on the next two branches
                // all create SrvModificarServicio the same way; the three branches differ only in
                // which names they accept.
                return new SrvModificarServicio(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("MODIFICAR_SERVEI_SOLICITAT")||proceso.equals("MODIFICAR_SERVEI_OFERT")||proceso.equals("MODIFICAR_SERVEI_REALITZAT")) {
                return new SrvModificarServicio(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("MODIFICAR_CURS_OFERT")||proceso.equals("MODIFICAR_CURS_REALITZAT")) {
                return new SrvModificarServicio(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("RENOVACION_ACCION")) {
                return new SrvRenovacionAccion(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("EMITIR_CV")) {
                return new SrvEmitirCV(m_iip, m_isu, m_sc).realizaAccion();
            }else if (proceso.equals("DIRECCIONAMIENTO_PARAMETROS")) {
                return new SrvDireccionamientoParametros(m_iip, m_isu, m_sc).realizaAccion();
            }else if (proceso.equals("MANTENER_CALENDARIO_EG")) {
                return new SrvMantenerCalendarioEG(m_iip, m_isu, m_sc).realizaAccion();
            }else if (proceso.equals("DIRECCIONAMIENTO_DIRECTO")) {
                return new SrvDireccionamientoDirecto(m_iip, m_isu, m_sc).realizaAccion();
            }else if (proceso.equals("DIRECCIONAMIENTO_URGENTE")) {
                return new SrvDireccionamientoUrgente(m_iip, m_isu, m_sc).realizaAccion();
            }else if (proceso.equals("MANTENER_CALENDARIO_ENTREVIST")) {
                return new SrvMantenerCalendarioEntrevistador(m_iip, m_isu, m_sc).realizaAccion();
            }else if (proceso.equals("GESTIONAR_CITA")) {
                return new SrvGestionarCita(m_iip, m_isu, m_sc).realizaAccion();
            }else if (proceso.equals("GESTIONAR_CITA_TUT")) {
                return new SrvGestionarCitaTutor(m_iip, m_isu, m_sc).realizaAccion();
            }else if (proceso.equals("CONSULTAR_HISTORIALES_DEMANDA")) {
                return new SrvHistoriales(m_iip, m_isu, m_sc).realizaAccion();
            }else if (proceso.equals("CONSULTAR_HISTORIAL_SERVICIOS"))  {
                return new SrvHistorialServicios(m_iip, m_isu, m_sc).realizaAccion();
            }else if (proceso.equals("ALTA_HISTORIALS_REMOT") || proceso.equals("MODIF_HISTORIALS_REMOT") || proceso.equals("BAIXA_HISTORIALS_REMOT"))  {
                // The add, modify and remove variants of remote histories share one handler, which
                // is built from the process info and user session only.
                return new SrvServiciosHistoriales(m_iip, m_isu).realizaAccion();
            }else if(proceso.equals("CONSULTAR_ESTADO_DEMANDA")){
                return new SrvConsultarEstadoDemanda(m_iip, m_isu, m_sc).realizaAccion();
            }else if(proceso.equals("CONSULTAR_DMD_PROTEGIDA")){
               return new SrvConsultarProtegida(m_iip, m_isu, m_sc).realizaAccion();
            }else if (proceso.equals("CANCELAR_COMPLETA")) {
              return new SrvCancelarTotalmenteDemanda(m_iip, m_isu, m_sc).realizaAccion();
           }else if (proceso.equals("GESTION_BOLSAS_CENTRO")) {
              return new SrvGestionBolsasCentro(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("CONTROL_BOLSAS_CENTRO")){
               return new SrvControlBolsasCentro(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_SERVICIOS") || proceso.equals("INFORME_SERVICIOS_AGE")){
               return new SrvInformeServicios(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("DOCUMENTO_VARIACION_ADMIN")){
               return new SrvInformeDocComVariaAdminis(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_PERC_BAJA_NO_RENOV")){
               return new SrvInformePerceptoresBajaNoRenovacion(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_PERIODO_INSCRIPCION")){
               return new SrvInformePeriodoInscripcion(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_PERIODO_DESEMPLEO")){
               return new SrvInformePeriodoDesempleo(m_iip, m_isu, m_sc).realizaAccion();
           }else if (proceso.equals("DISPONIBILIDADES_ESPECIFICAS")||proceso.equals("ALTA_DISP_ESPE")
                    ||proceso.equals("MODI_DISP_ESPE")||proceso.equals("BORR_DISP_ESPE")
                    ||proceso.equals("VINC_DISP_ESPE_BP")){
               return new SrvMantenerDisponibilidadesEspecificas(m_iip, m_isu, m_sc).realizaAccion();
           }else if (proceso.equals("ACCIONES_CONTROL")){
               return new SrvAccionesControl(m_iip,m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("CONSULTAR_OFERTA_DEMANDA")){
               return new SrvConsultaRelOfertaDemanda(m_iip,m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("IMPRIMIR_CITACION")){
               return new SrvInformeCitacion(m_iip,m_isu, m_sc).realizaAccion();
           }else if (proceso.equals("INFORME_EG_CON_CALENDARIO")){
               return new SrvInformeEntidadesConCalendario(m_iip,m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("CONSULTAR_DISP_CALENDARIO_EG")){
               return new SrvConsultarDispCalendarioEG(m_iip,m_isu, m_sc).realizaAccion();
	   }else if(proceso.equals("PARAMETROS_RENOVACION")){
               return new SrvMantenerParametrosRenovacion(m_iip,m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("CONSULTAR_POR_NOMBRE")){
               return new SrvConsultarPorNombre(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_SIT_LAB_ADM")){
               return new SrvInformeSitLabAdm(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("CONSULTAR_PRESTACIONES")){
               return new SrvConsultarPrestaciones(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_COMPARECENCIA_UAG")){
               return new SrvInformeComparecenciaUAG(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_RECHAZOS")){
               return new SrvInformeRechazos(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_DEMANDAS_SIN_G2")){
               return new SrvInformeDemSinG2(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_SIT_ADM")){
               return new SrvInformeSitAdministrativa(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_RESUMIDO_SERVICIOS") || proceso.equals("INFORME_RESUMIDO_SERVICIOS_AGE")){
                 return new SrvInformeResumidoServicios(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_NO_CANDIDATOS")){
                 return new SrvInformeDemNoCandidatos(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_DEM_COMPLETADAS_EG")){
                 return new SrvInformeDemCompEg(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_DEM_MODIFICADAS_CV")){
                 return new SrvInformeDemModiCv(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_HISTORIAL_ARRANQUE")){
                return new SrvInformeHistorialArranque(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equalsIgnoreCase("CONSULTA_COLECTIVO_SISPE")){
                 return new SrvConsultarColectivosEstadisticas(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equalsIgnoreCase("BAIXA_COM_REN_AUT_ADM_DEM_SUSP")){
                 return new SrvBaixaNoComunicacioRenovacio(m_iip, m_isu).realizaAccion();
           }else if(proceso.equalsIgnoreCase("GESTIONAR_PIN")){
                 return new SrvGestionarPin(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("USER_PASSWORD_PORTAL")){
                 return new SrvUserPasswordPortal(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("PROCESSOS_012")){
                 return new SrvProcessos012(m_iip, m_isu, m_sc).realizaAccion();
          
           }else if(proceso.equals("EMETRE_DOC_CRA")){
                 return new SrvEmetreDocumentCompromisRecercaActiva(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("EMETRE_CERTIFICAT_DONO")){
                 return new SrvEmetreCertificatDONO(m_iip, m_isu, m_sc).realizaAccion();
           } else if(proceso.equals("CONS_ANOT_PRESTACIONS")){
                return new SrvConsultarAnotarPrestaciones(m_iip, m_isu, m_sc).realizaAccion();
           } else if(proceso.equals("CONSULTAR_OFERTA_NIF")){
               return new SrvConsultaRelOfertaNif(m_iip,m_isu, m_sc).realizaAccion();
           } else if(proceso.equals("COMPROVAR_DARDO")) {
               return new SrvComprovarDardo(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("GESTIO_RELACIO_DEM_CONVENI")) {
               // GESTIO_RELACIO_DEM_CONVENI and RELACIO_DEM_CONVENI_AGE below both pass the
               // matched name as a fourth argument to the same handler.
               return new SrvGestioRelDemConveni(m_iip, m_isu, m_sc,proceso).realizaAccion();
           }else if(proceso.equals("RELACIO_DEM_CONVENI_AGE")) {
               return new SrvGestioRelDemConveni(m_iip, m_isu, m_sc,proceso).realizaAccion();
           }else if (proceso.equals("CONSULTA_Q")) {
               // SrvConsultarQPorIdentificador picks the Q calculation id by m_iip.getClave(), not
               // by the process name, and its result is passed back as is; that includes null,
               // which it returns when an exception escapes consultaCalculoQ before that method's
               // own try block, for instance on an empty data list.
               return new SrvConsultarQPorIdentificador(m_iip, m_isu, m_sc).realizaAccion();
           }else if (proceso.equals("CONS_HIST_Q")) {
               // CONS_HIST_Q as a process name goes to a different handler from CONSULTA_Q; it is
               // built without the session context.
               return new SrvConsultarHistorialesQ(m_iip, m_isu).realizaAccion();
           }else if (proceso.equals("EMETRE_INFORME_RESULTATS_Q")) {
               return new SrvEmetreInformeResultatsQ(m_iip, m_isu, m_sc).realizaAccion();
           }else if (proceso.equals("EMETRE_INFORME_TEC_RESULTATS_Q")) {
               return new SrvEmetreInformeTecnicResultatsQ(m_iip, m_isu, m_sc).realizaAccion();
           }else if (proceso.equals("EMETRE_INFORME_PERSONA_USUARIA")) {
               return new SrvEmetreInformePersonaUsuaria(m_iip, m_isu, m_sc).realizaAccion();
           }else if (proceso.equals("MODIF_TUTOR_SERVEI")) {
               return new SrvModificarTutorServeis(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("IGUALAR_HISTORIALS_DMD")) {
               return new SrvIgualarHistorialesDmd(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("CONS_SERV_ACTIV_SPE")) {
               return new SrvConSrvActSpe(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("MODIF_DADES_ITIN_ACTIV_SERVEI")) {
               return new SrvModificarItinActivServeis(m_iip, m_isu, m_sc).realizaAccion();
           }else if (proceso.equals("CONSULTA_Q_INDICADORS")) {
               return new SrvConsultaQIndicadors(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("INFORME_FITXA_FSE")){
               return new SrvInformeFitxaFSE(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("CARGA_SANCIONS_NO_RENO")) {
               // The automatic no-renewal sanctions load and the three ENVIA_SANC names that
               // follow use handlers built from the process info and user session only.
               return new SrvProcAutoSancionsNoRenovacio(m_iip,m_isu).realizaAccion();
           }else if(proceso.equals("ENVIA_SANC_TRAMITADOR")) {
               // ENVIA_SANC_TRAMITADOR, ENVIA_SANC_TRAMITADOR_AP and ENVIA_SANC_WS each construct
               // SrvEnviaSancions with the same two arguments, so only the process name in m_iip
               // distinguishes them.
               return new SrvEnviaSancions(m_iip,m_isu).realizaAccion();
           }else if(proceso.equals("ENVIA_SANC_TRAMITADOR_AP")) {
               return new SrvEnviaSancions(m_iip,m_isu).realizaAccion();
           }else if(proceso.equals("ENVIA_SANC_WS")) {
               return new SrvEnviaSancions(m_iip,m_isu).realizaAccion();
           }else if(proceso.equals("CONS_INDI_RESUL_FSE_DCF_RANG")) {
                return new SrvIndicFSE(m_iip,m_isu).realizaAccion();
           }else if(proceso.equals ("GESTIO_ITIN_DEMA")) {
                return new SrvItinerarisDemanda(m_iip,m_isu,m_sc).realizaAccion();
           }else if (proceso.equals("MOD_TUTOR_ITIN_DEMA")) {
               return new SrvModiTutorItinDem(m_iip, m_isu, m_sc).realizaAccion();
           }else if (proceso.equals("CONS_HIST_ITIN_DEM_ANUL")) {
               return new SrvHistorialItinDemAnulats(m_iip, m_isu, m_sc).realizaAccion();
           }else if (proceso.equals("CONS_HIST_TUT_DEM")) {
               return new SrvHistorialTutorsDemanda(m_iip, m_isu, m_sc).realizaAccion();
           }else if (proceso.equals("INFORME_CONSENTIMENT_EURES")) {
               return new SrvInformeConsentimentEures(m_iip, m_isu, m_sc).realizaAccion();
           }else if(proceso.equals("ASIG_TUTOR_DEMA_COLE_PROT")){
                return new SrvAsigTutorDemColProtegit(m_iip,m_isu,m_sc).realizaAccion();
           }else if (proceso.equals("CONS_COL_ESP_DATA")){
                // Last branch of the chain; a process name that does not match it or any earlier
                // branch continues to the unchanged return below.
                return new SrvConsultaDemCollectiuEspecialData(m_iip,m_isu).realizaAccion();
           }
           // Si no es ningún proceso de demanda
           return m_iip;
       } catch (Exception e) {
            // Any exception from dispatching or from a handler is logged with its stack trace and
            // reported to the caller as ERDEM0002.
            myLog.error("realizaAccion(). Excepción."+"\n m_iip.getProceso():"+m_iip.getProceso(), e);
            // Uses the one-argument addError form, unlike consultaCalculoQ, which adds ERDEM0002
            // together with the CAM_ERR field key.
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            // On failure the caller still gets the same m_iip, now carrying the error, rather than
            // null or a rethrown exception.
            return m_iip;
        }
    }
}

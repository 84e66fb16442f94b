/*
 * Runs a batch step that, when a functional parameter switches it on, fetches demands through the
 * demand facade and records a service after placement for each one via
 * GravarServeiDespresColocacio, each inside its own user transaction. Committed demands are queued
 * and get their agenda messages only after the loop, so sending happens outside every transaction.
 * Failed demands are gathered and summarised in a completion map attached to the process info.
 * realizaAccion dispatches on the process name, and all methods share the process info and session
 * given to the constructor.
 */
package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.dao.ParametrosFuncionales;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Gestiona el servidor autom\u00e1tico de act.grabaci\u00f3n servicio despues colocaci\u00f3n activa proceso
 */
public class SrvActiServDespresColoAuto {
    /**Logger del objeto*/
    Logger myLog = Logger.getLogger(this.getClass());

    /**
     * Process descriptor: read for the process name and module, written with error and informative
     * messages and completion data, and returned by both public methods.
     */
    protected InterfaceInfoProceso m_iip = null;

    /**
     * User session handed to every facade, query and agenda call.
     */
    protected InterfaceSesionUsuario m_isu = null;
    /**
     * Instancia la clase, inicializa el estado
     *
     */
    public SrvActiServDespresColoAuto(InterfaceInfoProceso _iip,
            InterfaceSesionUsuario _isu) {

        m_iip = _iip;
        m_isu = _isu;


    }

    /**
     * Ejecuta las tareas propias del servidor de procesamiento automatico de act.grabaci\u00f3n servicio despues colocaci\u00f3n activa
     * @return el mismo objeto infoproceso, {@link InterfaceInfoProceso}
     * que recibe como parametro con la info del proceso ejecutado.
     */
    public InterfaceInfoProceso realizaAccion() {

        // Any exception here, including the DatosException rethrown by
        // procesarGravarServeiDepresColocacio, is logged and turned into a CAM_ERR / ERDEM0002
        // error, after which m_iip is still returned.
        try {
            String sProceso = m_iip.getProceso();

            if (myLog.isDebugEnabled()) {
                myLog.debug(
                        "Servidor de Proceso autom\u00e1tico Activa Gravaci\u00f3n servicio despues de colocaci\u00f3n: " +
                        sProceso);
            }

            // Only this process name does any work; any other name falls through and m_iip comes
            // back unchanged, while a null name throws and ends in the catch below.
            if (sProceso.equals("GRAVAR_SERV_DESPRES_COLLOCACIO")) {
                return procesarGravarServeiDepresColocacio();
            }

        } catch (Exception e) {
            myLog.error(e + "realizaAccion(). Excepci\u00f3n." +
                        "\n m_iip.getProceso():" + m_iip.getProceso());
            m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
        }

        if (myLog.isDebugEnabled()) {
            myLog.debug("Informacion del proceso devuelto" + m_iip);
        }

        return m_iip;
    }



    /**
     * Procesar las demandas a tramitar de act.grabaci\u00f3n servicio despues colocaci\u00f3n
     * @return el mismo objeto infoproceso, {@link InterfaceInfoProceso}
     *  que recibe como parametro con la informacion del proceso ejecutado
     */
    public InterfaceInfoProceso procesarGravarServeiDepresColocacio() throws
            DatosException {

        if (myLog.isDebugEnabled()) {
            myLog.debug("procesarGravarServeiDepresColocacio ");
        }

        UserTransaction ut = null;
        EJBFachadaDemanda fachada = null;

        // lstOK and lstKO feed the totals of the completion map, and lstDemEnvioMsj holds one
        // reduced map per committed demand for messaging.
        List lstOK = new ArrayList();
        List lstKO = new ArrayList();
        List lstDemEnvioMsj = new ArrayList();

        try {
            // Any value other than "S" (case-insensitive), null included, skips all work and
            // returns m_iip with no completion data.
            String paramActivacio = ParametrosFuncionales.getInstancia().getValor(
            "DMD_ACT_GRA_SRV_DES_COL");
            if ("S".equalsIgnoreCase(paramActivacio)) {
                fachada = FactoriaDemanda.getFachadaDemanda();
                ut = FactoriaConexiones.getUserTransaction();
                List demandas = fachada.consultarDemBaixaColocacio(m_isu);
                UtilesDem uDem = new UtilesDem();
                // The count parameter is parsed with new Integer, so a non-numeric value throws
                // NumberFormatException and ends in the outer catch as a general batch error.
                uDem.borradoAleatorio(demandas,
                        new Integer(ParametrosFuncionales.getInstancia().getValor(
                                "DMD_NUM_SRV_ALE_SRV_DES_COL")));


                if (myLog.isDebugEnabled()) {
                    myLog.debug("Demandas a tratar " + demandas);
                }

                // A null list runs no iteration, leaves lstKO empty and is reported as an all-OK
                // run with total 0.
                for (int i = 0; demandas != null && i < demandas.size(); i++) {
                    InfoDem infoDem = new InfoDem();
                    infoDem.setInterfaceTV(m_isu);
                    // Every key of the row map is copied into infoDem, which is what the facade
                    // and the recorder read from.
                    infoDem.putAll((Map) demandas.get(i));
                    try {

                        String perCod = (String) ((Map) demandas.get(i)).get("CAM_PFS_COD");
                        String tipDoc = (String) ((Map) demandas.get(i)).get(
                                "CAM_PFS_TIP_DOC");
                        String numDoc = (String) ((Map) demandas.get(i)).get(
                                "CAM_PFS_NUM_DOC");
                        String letDoc = (String) ((Map) demandas.get(i)).get(
                                "CAM_PFS_LET_DOC");
                        // A missing identity field raises DatosException, which the inner catch
                        // counts as KO because its message is not "ERROR-DEMANDA-VALIDACION".
                        if (perCod == null || tipDoc == null || numDoc == null ||
                            letDoc == null) {
                            throw new DatosException("ERROR GENERAL DATOS");
                        }

                        // Received services are fetched before ut.begin, so this query is not part
                        // of the per-demand transaction.
                        List lstServicios = fachada.consultarServiciosRecibidos(infoDem,

                         m_isu, m_iip.getModulo(), m_iip.getProceso());

                        if (myLog.isDebugEnabled()) {
                            myLog.debug("Servicios de la demanda " + lstServicios);
                        }
                        infoDem.setServiciosRecibidos(lstServicios);

                        if (myLog.isDebugEnabled()) {
                            myLog.debug("Tratando demanda " + infoDem);
                        }

                        // One transaction per demand, so a failure rolls back only that demand and
                        // the loop carries on with the next.
                        ut.begin();
                        GravarServeiDespresColocacio gravar = new GravarServeiDespresColocacio();
                        gravar.setFachada(fachada);
                        gravar.setIsu(m_isu);
                        gravar.setInfoDem(infoDem);
                        InfoSerRec in = (InfoSerRec) gravar.ejecutar();
                        // Errors reported in the result are turned into DatosException; the
                        // transaction is still active, so the finally block rolls it back and the
                        // demand goes to lstKO.
                        if (!in.getErrores().isEmpty()) {
                            //si hemos obtenido errores para 1 demanda
                            throw new DatosException("ERROR GENERAL DATOS");
                        }else{

                            Map demanda = new HashMap();
                            demanda.put("CAM_PFS_COD", infoDem.get("CAM_PFS_COD"));
                            // The identifier is the plain concatenation of the three document
                            // fields, e.g. "1", "123" and "X" give "1123X".
                            demanda.put("CAM_PFS_IDE",tipDoc+numDoc+letDoc);
                            demanda.put("CAM_DEM_CAU_SIT_ACT",infoDem.get(
                                    "CAM_DEM_CAU_SIT_ACT"));
                            demanda.put("CAM_DEM_ID_ENT_GES_IA", infoDem.get(
                                    "CAM_DEM_ID_ENT_GES_IA"));
                            // The commit happens before the demand is added to any list, so a
                            // commit that throws lands in the generic catch and counts as KO, not
                            // OK.
                            ut.commit();

                            // The message entry is queued after the commit; messages are only
                            // sent after the loop, outside any transaction.
                            lstDemEnvioMsj.add(demanda);

                            lstOK.add(infoDem);

                        }

                    } catch (DatosException de) {

                        // A validation DatosException is counted in neither list, so it is left
                        // out of TOTAL; with 5 demands, 1 validation failure and 4 successes,
                        // TOTAL is 4.
                        if (!"ERROR-DEMANDA-VALIDACION".equalsIgnoreCase(de.getMensaje())) {
                            lstKO.add(infoDem);
                        }

                    } catch(Exception e) {
                        // The error details below are written only when debug logging is enabled.
                        lstKO.add(infoDem);

                        if (myLog.isDebugEnabled()) {
                            myLog.error("Error al ejecutar la demanda " + infoDem);
                            myLog.error("\n" + e);
                        }

                    }  finally {

                        // Runs after every demand and rolls back only a transaction still active;
                        // if rollback itself throws, the exception leaves the loop and ends the
                        // whole batch in the outer catch.
                        if (ut != null &&
                          FactoriaConexiones.transaccionActiva(ut)) {
                            ut.rollback();
                                                                  }

                    }
                }

                // Called only once the loop is done, so it covers only demands whose commit
                // succeeded.
                envioMensajeAgenda(lstDemEnvioMsj);

                // Sum of OK and KO, so demands dropped by the validation rule are not counted.
                String total = String.valueOf(lstOK.size() + lstKO.size());

                //si todas las demandas se han ejecutado correctamente
                if (lstKO.size() == 0) {
                    if (myLog.isDebugEnabled()) {
                        myLog.debug(
                                "procesarGravarServeiDepresColocacio(), han ido todas bien");
                    }
                    // The informative message is registered through addError, the same call the
                    // error map uses.
                    m_iip.getMapaMsgInformativos().addError(
                            "INFO_BATCH_OK");

                    // With no failures, TOTAL and OK carry the same value and no KO key is
                    // written.
                    HashMap hmFi = new HashMap();
                    hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
                    hmFi.put("TOTAL", total);
                    hmFi.put("OK", total);

                    m_iip.addDatos(hmFi);

                }
                    //si se han producido errores
                else if (lstKO.size() > 0) {

                    if (myLog.isDebugEnabled()) {
                        myLog.debug(
                                "procesarGravarServeiDepresColocacio(), NO han ido todas bien");
                    }

                    if (myLog.isDebugEnabled()) {
                        myLog.debug(
                                "procesarGravarServeiDepresColocacio() Prepara el adjunto para el msj de finalizacion");
                    }

                    HashMap hmFi = new HashMap();
                    hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
                    UtilesServidorDemAgenda uServDemAge = new
                            UtilesServidorDemAgenda();
                    // The attachment is built from the failed demands using CAM_DEM_CAU_SIT_ACT,
                    // and the returned map replaces hmFi before the counts are added.
                    hmFi = uServDemAge.crearAdjuntoMensajeDemandas(lstKO,
                            "CAM_DEM_CAU_SIT_ACT",m_iip,
                            m_isu);
                    m_iip.getMapaMsgInformativos().addError(
                            "INFO_BATCH_REGISTRESKO");
                    // Example: 10 counted demands with 3 failures give TOTAL "10", OK "7", KO "3".
                    hmFi.put("TOTAL", total);
                    hmFi.put("OK", String.valueOf(lstOK.size()));
                    hmFi.put("KO", String.valueOf(lstKO.size()));
                    hmFi.put("ATTACH",
                             ".El llistat d'aquests registres est\u00e0 disponible en el fitxer adjunt a aquest missatge");
                    m_iip.addDatos(hmFi);

                }

            }

        }  catch(Exception e) {
            // Any exception escaping the loop records a general error and a completion map with
            // zero counts, then rethrows; realizaAccion catches it and adds its own error too.
            myLog.error(e + "procesarGravarServeiDepresColocacio(). Excepci\u00f3n(2).");
            m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
            HashMap hmFi = new HashMap();
            hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
            hmFi.put("TOTAL", "0");

            hmFi.put("KO", "0");
            m_iip.addDatos(hmFi);
            throw new DatosException("ERROR GENERAL DATOS");

        } finally {

            // The facade is released on every path; a failure to remove it is only logged.
            if (fachada != null) {
                try {
                    fachada.remove();
                } catch (Exception e) {
                    myLog.error(e);
                }
            }

            // Covers a transaction left active when an exception escaped the loop before its
            // per-demand finally could roll it back.
            if (ut != null && FactoriaConexiones.transaccionActiva(ut)) {
                try {
                    ut.rollback();
                } catch (Exception e) {
                    myLog.error(e);
                }
            }
        }

        return m_iip;
    }

     /**
      * Sends one agenda message per queued demand with the fixed message id below; each demand is
      * handled in its own try, so one failure does not stop the rest.
      */
     private void envioMensajeAgenda(List lstDemEnvioMsj) {
        ConsultasPfs consPfs  = new  ConsultasPfs();
        UtilesServidorDemAgenda utilesServDemAge = new UtilesServidorDemAgenda();
        String idMensaje = "1233";
        for (int i = 0; lstDemEnvioMsj != null && i < lstDemEnvioMsj.size(); i++) {
            //Mensaje a la agenda del tutor si la persona es confidencial; si no, a la entidad gestora del interlocutor que ha gestionado la colocacion
            HashMap demanda = (HashMap) lstDemEnvioMsj.get(i);

            try {

                String perCod = (String)demanda.get("CAM_PFS_COD");
                // The person code must be numeric; otherwise NumberFormatException is caught below
                // and no message is sent for that demand.
                BigDecimal idPK = new BigDecimal(perCod);
                InfoPfs infoPfs = consPfs.consultaPfs(m_iip, m_isu, perCod);
                //Compruebo si tengo datos
                if (infoPfs.getErrores().isEmpty()) {
                    // Builds the display name from first name and surnames, e.g. "Ana", "Puig" and
                    // an optional "Roca" give "Ana Puig Roca".
                    String nombre =  (String) infoPfs.get("CAM_PFS_NOM")+" "+(String) infoPfs.get("CAM_PFS_APE_1");
                    if( infoPfs.get("CAM_PFS_APE_2")!=null){
                         nombre = nombre + " "+ (String) infoPfs.get("CAM_PFS_APE_2");
                    }

                    // The name is stored in the demand map, which travels as the message data.
                    demanda.put("CAM_PFS_NOM", nombre);

                    //obtenemos la entidadGestora del IA que ha modificado el servicio tras la colocaci\u00f3n
                    //realizamos con ella 1 misj_age.
                    if (infoPfs.getConfidencialidad()) {
                        // Confidential persons are messaged through their tutor's agenda, with no
                        // entity list.
                        utilesServDemAge.enviarMensajeAgendaTutor(m_iip, null,
                                new BigDecimal(idMensaje), idPK, perCod,
                                demanda, m_isu);


                    } else {
                        // Otherwise the managing entity copied into the map at commit time is the
                        // only recipient.
                        String idEG = (String)demanda.get("CAM_DEM_ID_ENT_GES_IA");
                        List aEG = new ArrayList();
                        aEG.add(idEG);
                         utilesServDemAge.enviarMensajeAgenda(m_iip, aEG,
                                new BigDecimal(idMensaje), idPK, demanda, m_isu);

                    }
                }


            } catch(Exception e) {

                    // Failures are logged with the demand and skipped; the person lookup returning
                    // errors skips sending silently.
                    myLog.error("Error envioMensajeAgenda " + demanda);
                    myLog.error("\n" + e);

            }
        }


    }
}

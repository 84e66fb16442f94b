/*
 * Routes an itinerary-of-demand request to one handler chosen by the action key of the shared
 * process object, then returns that same object carrying results and messages. Each handler reads
 * its input map from data slot 0 and gets a demand facade from the factory. It hands the work to a
 * rule object built by the itinerary or service factory, and releases the facade in a finally
 * block. Alta, modification and annulment mark the container transaction rollback-only on failure;
 * the other handlers only record error codes. Failures are reported through the process object's
 * error map and are not thrown to the caller.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoItinRegSocServer;
import net.obj.InfoItinServer;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.itineraris.ItinerarisI;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisDemFactory;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisUtiles;
import net.zalritra.reglas.dem.serveis.ServeisDemFactory;
import net.zalritra.reglas.dem.serveis.ServeisI;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.SicasException;

import org.apache.log4j.Logger;

/**
 *
 * Módulo de Itinerarios de Demanda
 *
 */
public class SrvItinerarisDemanda{

    /**
     * Logger is created from the runtime class, so a subclass logs under its own name.
     */
    Logger myLog = Logger.getLogger(this.getClass());
    /**
     * Serves as both input and output: action key, data slots and message maps are read from it,
     * and each handler writes its results back into it and returns it.
     */
    protected InterfaceInfoProceso m_iip = null;
    protected InterfaceSesionUsuario m_isu = null;
    /**
     * Used only by the alta, modification and annulment handlers, to mark the transaction
     * rollback-only; it is also passed to the service rule objects.
     */
    protected SessionContext m_sc;

    /**
     * Stores the three collaborators as given; none is checked here, and each is dereferenced
     * later by the handlers.
     */
    public SrvItinerarisDemanda(InterfaceInfoProceso _iip,InterfaceSesionUsuario _isu,SessionContext _sc){
        this.m_iip = _iip;
        this.m_isu = _isu;
        this.m_sc = _sc;
    }

    /**
     * @return the myLog
     */
    public Logger getMyLog() {
        return myLog;
    }

    /**
     * @param myLog the myLog to set
     */
    public void setMyLog(Logger myLog) {
        this.myLog = myLog;
    }

    /**
     * @return the m_iip
     */
    public InterfaceInfoProceso getM_iip() {
        return m_iip;
    }

    /**
     * @param m_iip the m_iip to set
     */
    public void setM_iip(InterfaceInfoProceso m_iip) {
        this.m_iip = m_iip;
    }

    /**
     * @return the m_isu
     */
    public InterfaceSesionUsuario getM_isu() {
        return m_isu;
    }

    /**
     * @param m_isu the m_isu to set
     */
    public void setM_isu(InterfaceSesionUsuario m_isu) {
        this.m_isu = m_isu;
    }

    /**
     * @return the m_sc
     */
    public SessionContext getM_sc() {
        return m_sc;
    }

    /**
     * @param m_sc the m_sc to set
     */
    public void setM_sc(SessionContext m_sc) {
        this.m_sc = m_sc;
    }


    /**
     * Método para realizar la acción concreta a partir de
     * los datos de entrada
     *
     * @return InterfaceInfoProceso
     */
    public InterfaceInfoProceso realizaAccion(){
        // Dispatches on the action key from getClave(); the process name is read only for the
        // debug message.
        String proceso = null;
        String accion = null;
        try {
            proceso = m_iip.getProceso();
            accion = m_iip.getClave();
            if(myLog.isDebugEnabled()){myLog.debug("SrvItinerarisDemanda Entrada en realizaAccion con proceso y accion= "+proceso+accion);}
            // Comparison is exact and case-sensitive. A key such as "alta" or any unlisted value
            // matches no branch, so m_iip comes back unchanged and no error is added. A null key
            // throws inside the try and ends in ERDEM0002.
            if (accion.equals("CONSULTA")){
                return procesarConsulta();
            }else if (accion.equals("ALTA")){
                return procesarAlta();
            }else if (accion.equals("MODIFICACION")){
                return procesarModificacion();
            }else if (accion.equals("CMD_ANULACIO_ITINERARI")){
                return procesarAnulacio();
            }else if (accion.equals("CMD_CONSULTA_ITI_REG")){
                return procesarConsultaItiReg();
            }else if (accion.equals("CMD_DESANOTACIO_SERV_ITI")){
                return procesarDesanotacio();
            }else if(accion.equals("CMD_ANOTACIO_SERV_ITI")){
                return procesarAnotacio();
            }
        } catch (Exception e) {
            myLog.error("realizaAccion(). Excepci\u00f3n.\n m_iip.getClave():" + m_iip.getClave());
            // Here the code is added without a field key, while the handlers attach theirs to
            // "CAM_ERR".
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        return m_iip;
    }

    /**
     * Método para procesar la opción de consulta de Itinerarios
     *
     * @return InterfaceInfoProceso
     * @throws DatosException
     * @throws SicasException
     */
    protected InterfaceInfoProceso procesarConsulta() throws DatosException, SicasException {
        if(myLog.isDebugEnabled()){this.myLog.debug("procesarConsulta");}
        // This cast sits outside the try. An input slot that is not a HashMap throws
        // ClassCastException, which realizaAccion catches and reports as ERDEM0002.
        Map hDatosPantalla = (HashMap)m_iip.getDatos(0);
        List<InfoItinServer> lstItinDema = null;
        InfoDem infoDem = null;
        Map oHashMapInfoUnidadesFisicas = new HashMap();
        Map oHashInformativo = new HashMap();
        ItinerarisI bo = null;
        EJBFachadaDemanda ejbFachadaDem = null;
        List<InfoSerRec> listaServeisSenseItin = null;

        try{
            // The facade is obtained first so that the finally block releases it on every exit,
            // including the early return after the person lookup.
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            // Se obtiene el código de pfs de la persona a partir de los datos
            // personales
            String tipDoc = (String)hDatosPantalla.get("CAM_PFS_TIP_DOC");
            String numDoc = (String)hDatosPantalla.get("CAM_PFS_NUM_DOC");
            String letDoc = (String)hDatosPantalla.get("CAM_PFS_LET_DOC");
            InfoPfs infoPfs = new InfoPfs();
            infoPfs.put("CAM_PFS_TIP_DOC", tipDoc);
            infoPfs.put("CAM_PFS_NUM_DOC", numDoc);
            infoPfs.put("CAM_PFS_LET_DOC", letDoc);
            ConsultasPfs consPfs = new ConsultasPfs();

            // Consulta los datos de pfs
            try{
                // The lookup result replaces infoPfs. If the lookup wrote any error into the
                // shared map, the method returns at once and leaves the input slots untouched.
                infoPfs = consPfs.consultaDatosPersonalesPfs(this.m_iip, this.m_isu, infoPfs);
                if (!m_iip.getMapaMsgErrores().isEmpty()) {
                    return m_iip;
                }
            }catch(Exception e){
                // Any lookup exception is rewrapped with the original stack trace. The outer catch
                // then turns it into ERDEM0002 under CAM_ERR.
                DatosException de = new DatosException("ERROR GENERAL DATOS");
                de.setStackTrace(e.getStackTrace());
                throw de;
            }

            // Consulta los datos de los Itinerarios
            InfoItinServer itinerari = ItinerarisDemFactory.crearInfoItinServer(m_isu);
            itinerari.setTipDoc(tipDoc);
            itinerari.setNumDoc(numDoc);
            itinerari.setLetDoc(letDoc);

            // Lets a subclass add screen filters to the query before the rule object is built; the
            // base version adds nothing.
            setDadesItinerariConsulta(itinerari, hDatosPantalla);

            // The rule object receives the process object's error, warning and informative maps,
            // so anything it reports lands directly in the response.
            bo = ItinerarisDemFactory.getConsultaItinerarisDemanda(itinerari,ejbFachadaDem,
                m_isu,m_iip.getModulo(),m_iip.getProceso(),m_iip.getMapaMsgErrores(),
                m_iip.getMapaMsgAdvertencias(),m_iip.getMapaMsgInformativos());
            boolean salida = bo.realizaAccion();
            // Data slots are replaced only on success; on failure the input stays in place and the
            // messages explain why.
            if(salida){
                m_iip.getDatos().clear();
                infoDem = bo.getInfoDem();
                // Person data is merged over the demand data, so a key present in both takes the
                // person value.
                infoDem.putAll(infoPfs);
                // Example: NOM "Ana", APE_1 "Puig" and APE_2 null give "Ana Puig"; with APE_2
                // "Vila" the result is "Ana Puig Vila".
                String nombre = (String)infoDem.get("CAM_PFS_NOM")+" "+(String)infoDem.get("CAM_PFS_APE_1");
                if(infoDem.get("CAM_PFS_APE_2")!=null){
                    nombre = nombre+" "+(String)infoDem.get("CAM_PFS_APE_2");
                }
                infoDem.put("CAM_NOM_COMPLETO", nombre);
                lstItinDema = bo.getItinerarisDemanda();
                // Itinerary objects are converted to plain maps so they can travel in the response
                // map.
                List<Map<String,Object>> lista = ItinerarisUtiles.listObjToInfo(lstItinDema);

                // Obtenim els serveis de la persona que no estan asociats a ningún Itinerari
                Map d = new HashMap();
                // Services not linked to an itinerary are looked up by the person code alone,
                // taken from the lookup result and not from the screen.
                d.put("CAM_PFS_COD", infoPfs.get("CAM_PFS_COD"));

                listaServeisSenseItin = ejbFachadaDem.consultarServeisSenseItinerari(m_isu, d);

                // Response layout: slot 0 holds demand plus person data, slot 1 holds the
                // itinerary list under AGR_ITI_CON and the unlinked services under
                // AGR_SER_NO_ITIN. Readers by index depend on this order.
                m_iip.addDatos(infoDem);

                hDatosPantalla = new HashMap();
                hDatosPantalla.put("AGR_ITI_CON", lista);
                hDatosPantalla.put("AGR_SER_NO_ITIN", listaServeisSenseItin);
                m_iip.addDatos(hDatosPantalla);
            }
        }catch(Exception e){
            myLog.error("procesarConsulta(). Excepci\u00f3n(1).\n m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError ("CAM_ERR", "ERDEM0002");
        }finally{
            bo = null;
            // The facade is released on every path, including the early return and the exception
            // path.
            UtilsServidor.removeEJB(ejbFachadaDem,myLog);
        }
        return m_iip;
    }



    /*
     * Método para procesar el Alta de un Itinerari de Demanda
     */
    protected InterfaceInfoProceso procesarAlta(){
        if(myLog.isDebugEnabled()){this.myLog.debug("procesarAlta");}
        EJBFachadaDemanda ejbFachadaDem = null;
        InfoItinServer infoItin = new InfoItinServer();
        Map hDatosPantalla = (HashMap)m_iip.getDatos(0);
        ItinerarisI bo = null;
        try{
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            // The whole screen map becomes the itinerary's field set; no keys are checked here.
            infoItin.setInfo(hDatosPantalla);

            bo = ItinerarisDemFactory.getAltaItinerariDemanda( infoItin,  ejbFachadaDem,
                 m_isu,  m_iip.getModulo(), m_iip.getProceso(), m_iip.getMapaMsgErrores(),
                 m_iip.getMapaMsgAdvertencias(),  m_iip.getMapaMsgInformativos());

            boolean salida = bo.realizaAccion();
            // Slots are cleared whatever the outcome, so a failed alta returns only messages and
            // no data.
            m_iip.getDatos().clear();
            if(salida){
                m_iip.addDatos(bo.getItinerari().getInfo());
            }else{
                // The rule object reported failure without throwing. Marking rollback-only keeps
                // anything written through the facade in this transaction from committing.
                m_sc.setRollbackOnly();
            }
        }catch(Exception e){
            myLog.error("procesarAlta(). Excepci\u00f3n(1).\n m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
            // An exception is also rolled back, besides adding ERDEM0002.
            m_sc.setRollbackOnly();
        }finally{
            bo = null;
            UtilsServidor.removeEJB(ejbFachadaDem,myLog);
        }
        return m_iip;
    }

 /*
     * Método para procesar la Modificacion de un Itinerari de Demanda
     */
    protected InterfaceInfoProceso procesarModificacion(){
        if(myLog.isDebugEnabled()){this.myLog.debug("procesarModificacion");}
        EJBFachadaDemanda ejbFachadaDem = null;
        InfoItinServer infoItin = new InfoItinServer();
        Map hDatosPantalla = (HashMap)m_iip.getDatos(0);
        ItinerarisI bo = null;

        try{
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            // Same flow as alta: the screen map fills the itinerary, the factory supplies the
            // modification rule object, and results or rollback follow its boolean.
            infoItin.setInfo(hDatosPantalla);

             bo = ItinerarisDemFactory.getModificacioItinerariDemanda( infoItin,  ejbFachadaDem,
                 m_isu,  m_iip.getModulo(), m_iip.getProceso(), m_iip.getMapaMsgErrores(),
                 m_iip.getMapaMsgAdvertencias(),  m_iip.getMapaMsgInformativos());


            boolean salida = bo.realizaAccion();
            // As in alta, the input is discarded before the outcome is known; on success the rule
            // object's itinerary becomes the only slot.
            m_iip.getDatos().clear();
            if(salida){
                m_iip.addDatos(bo.getItinerari().getInfo());
            }else{
                m_sc.setRollbackOnly();
            }
        }catch(Exception e){
            myLog.error("procesarModificacion(). Excepci\u00f3n(1).\n m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
            m_sc.setRollbackOnly();
        }finally{
            bo = null;
            UtilsServidor.removeEJB(ejbFachadaDem,myLog);
        }
        return m_iip;
    }

    /*
     * Método para procesar la Anulación de un Itinerari de Demanda
     */
    protected InterfaceInfoProceso procesarAnulacio(){
        if(myLog.isDebugEnabled()){this.myLog.debug("procesarAnulacio");}
        EJBFachadaDemanda ejbFachadaDem = null;
        InfoItinServer infoItin = new InfoItinServer();
        Map hDatosPantalla = (HashMap)m_iip.getDatos(0);
        ItinerarisI bo = null;

        try{
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            infoItin.setInfo(hDatosPantalla);

             bo = ItinerarisDemFactory.getAnulacioItinerariDemanda( infoItin,  ejbFachadaDem,
                 m_isu,  m_iip.getModulo(), m_iip.getProceso(), m_iip.getMapaMsgErrores(),
                 m_iip.getMapaMsgAdvertencias(),  m_iip.getMapaMsgInformativos());


            boolean salida = bo.realizaAccion();
            // On success the caller gets back the same keys it sent, not the rule object's state.
            m_iip.getDatos().clear();
            if(salida){
                // se devuelven los datos de entrada del itinerario anulado
                m_iip.addDatos(infoItin.getInfo());
            }else{
                // Failed annulment is rolled back like alta and modification.
                m_sc.setRollbackOnly();
            }
        }catch(Exception e){
            myLog.error("procesarAnulacio(). Excepci\u00f3n(1).\n m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
            m_sc.setRollbackOnly();
        }finally{
            bo = null;
            UtilsServidor.removeEJB(ejbFachadaDem,myLog);
        }
        return m_iip;
    }

    /**
     * Método para consultar el itinerario registrado
     *
     * @return InterfaceInfoProceso
     */
    protected InterfaceInfoProceso procesarConsultaItiReg() {
        if(myLog.isDebugEnabled()){this.myLog.debug("procesarConsulta");}
        InfoError oInfoError = m_iip.getMapaMsgErrores();
        InfoError oInfoInformativo = m_iip.getMapaMsgInformativos();
        EJBFachadaDemanda ejbFachadaDem = null;
        InfoItinRegSocServer infoItinRegSoc = new InfoItinRegSocServer();
        Map hDatosPantalla = (HashMap)m_iip.getDatos(0);

        InfoList infoList = null;

        try{
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

            infoItinRegSoc.setInfo(hDatosPantalla);
            // The facade returns a new object that replaces the one built from the screen; its
            // error list is then checked against the message maps.
            infoItinRegSoc = ejbFachadaDem.consultarItinerariRegistratSoc( m_isu,infoItinRegSoc);

            // The returned flag decides whether the data is shown. No rollback is marked here,
            // whatever the outcome.
            boolean bretorno = (new UtilesServidorDem()).comprobacionesErrores(infoItinRegSoc.getErrores(), oInfoError,
                m_iip.getMapaMsgAdvertencias(), oInfoInformativo, null, m_iip.getModulo(), m_iip.getProceso(),m_iip.getClave(), null);

            if (bretorno){
                m_iip.getDatos().clear();
                m_iip.addDatos(infoItinRegSoc.getInfo());
            }

        }catch(Exception e){
            myLog.error("procesarConsulta(). Excepci\u00f3n(1).\n m_iip.getDatos(0):" + m_iip.getDatos(0));
            oInfoError.addError ("CAM_ERR", "ERDEM0002");
        }finally{
            UtilsServidor.removeEJB(ejbFachadaDem,myLog);
        }
        return m_iip;
    }

    /**
     * Método para desanotar o quitar un servicio de un itinerario
     *
     * @return InterfaceInfoProceso
     */
    protected InterfaceInfoProceso procesarDesanotacio(){
        if(myLog.isDebugEnabled()){this.myLog.debug("procesarDesanotacio");}
        EJBFachadaDemanda ejbFachadaDem = null;
        ServeisI accio = null;

        try{
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            HashMap retorno = null;

            // Input slot 0 is expected to hold three entries: the service record under mSerRec,
            // the demand under oInfoDem and the owning itinerary under mItin.
            Map<String, Map> datos = (Map)m_iip.getDatos(0);
            // leemos el objeto InfoSerRec y no el mSerRec
            Map mServei = (InfoSerRec) datos.get("mSerRec");
            InfoDem infoDem = (InfoDem) datos.get("oInfoDem");
            Map mItin = datos.get("mItin");  // añadimos el itinerario al que pertenece
            InfoItinServer infoItin = new InfoItinServer();
            infoItin.setInfo( mItin);

            // infoSerRecAnt keeps the state before the change. The deep clone lets the next lines
            // null the link fields on the copy without touching that snapshot, so the rule object
            // gets both before and after.
            InfoSerRec infoSerRecAnt = new InfoSerRec();
            infoSerRecAnt.putAll(mServei);
            InfoSerRec infoSerRec = (InfoSerRec) DeepClone.clone(infoSerRecAnt);

            // nuevo o null (futuro)
            infoSerRec.put("CAM_DEM_ITI_COD", null);
            infoSerRec.put("CAM_DEM_ITD_ID", null);
            infoSerRec.put("CAM_DEM_COD_ITD_SPE_SER", null);

            accio = ServeisDemFactory.desanotacioServeiDeItinerari(infoSerRec, infoSerRecAnt,m_isu, m_iip, m_sc, infoDem, null, ejbFachadaDem);
            // The rule object reports its errors in the returned map under "ERROR" as an
            // ArrayList.
            retorno = (HashMap) (accio).realizaAccion();

            infoSerRec.putAll( accio.getServei() );
            ArrayList error = (ArrayList) retorno.get("ERROR");
            // Errors are copied only when the list is non-empty and its first element is non-null;
            // a list of [null] is ignored. Data slots are neither cleared nor replaced, so the
            // response carries the input plus any messages.
            if (error != null && !error.isEmpty() && error.get(0)!=null){
                myLog.warn("procesarDesanotacio(), errores: " + error);
                m_iip.getMapaMsgErrores().addError(error);
            }
        }catch(Exception e){
            myLog.error("procesarDesanotacio(). Excepci\u00f3n(1).\n m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
        }finally{
            accio = null;
            UtilsServidor.removeEJB(ejbFachadaDem,myLog);
        }
        return m_iip;
    }

    /**
     * Método para relacionar o anotar un servicio en el itinerario actual
     *
     * @return InterfaceInfoProceso
     */
    protected InterfaceInfoProceso procesarAnotacio(){
        if(myLog.isDebugEnabled()){this.myLog.debug("procesarAnotacio");}
        EJBFachadaDemanda ejbFachadaDem = null;
        ServeisI accio = null;

        try{
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            HashMap retorno = null;

            Map datos = (Map)m_iip.getDatos(0);
            Map mSerRec = (Map) datos.get("mSerRec");
            Map mItin = (Map) datos.get("mItin");
            InfoDem infoDem = (InfoDem) datos.get("oInfoDem");

            InfoSerRec infoSerRecAnt = new InfoSerRec();
            infoSerRecAnt.putAll(mSerRec);
            InfoSerRec infoSerRec = (InfoSerRec) DeepClone.clone(infoSerRecAnt);

            // se enlaza el itinerario
            infoSerRec.put( "CAM_DEM_ITI_COD", mItin.get("CAM_DEM_ITI_COD"));
            // el ID del itinerario queda pendiente del servidor
            infoSerRec.put("CAM_DEM_ITD_ID", null);
            infoSerRec.put("CAM_DEM_COD_ITD_SPE_SER", null);
            accio = ServeisDemFactory.anotacioServeiAItinerari(infoSerRec, infoSerRecAnt, m_isu, m_iip, m_sc, infoDem,  null, ejbFachadaDem);

            // Same result contract as desanotació: the returned map carries errors under "ERROR".
            retorno = (HashMap) (accio).realizaAccion();

            infoSerRec.putAll( accio.getServei() );
            ArrayList error = (ArrayList) retorno.get("ERROR");
            // Same filter as desanotació: only a non-empty list with a non-null first element
            // reaches the error map.
            if (error != null && !error.isEmpty() && error.get(0)!=null){
                myLog.warn("procesarAnotacio(), errores: " + error);
                m_iip.getMapaMsgErrores().addError(error);
            }
        }catch(Exception e){
            // Unlike the other handlers, this log line also includes the exception text.
            myLog.error("procesarAnotacio(). Excepci\u00f3n(1)."+e+"\n m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
        }finally{
            accio = null;
            UtilsServidor.removeEJB(ejbFachadaDem,myLog);
        }
        return m_iip;
    }


    /**
     * Hook called by procesarConsulta before the rule object is built. The empty default means the
     * base query carries only the document type, number and letter.
     */
    protected void setDadesItinerariConsulta(InfoItinServer itinerari, Map hDatosPantalla) {
        /* Método a sobrescribir en las subclases */
    }
}

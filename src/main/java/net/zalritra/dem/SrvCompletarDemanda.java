/*
 * Handles three request keys for completing a demand record (InfoDem) that belongs to a person
 * record (InfoPfs): CONSULTA loads and vets the record, while COMPLETAR and
 * COMPLETAR_Y_CONFIRMACION derive fields and save it. Input and output both travel through m_iip:
 * each step reads a HashMap at getDatos(0), writes messages into the error, warning and
 * informative maps, and then replaces the whole data list with a fresh map for the next step. The
 * routing steps run last and put "moduloDest" and "accionDest" into that map. The fields
 * m_bAmbitoExcluyeCA and m_emitirDarde are set during processing and read only by those routing
 * steps. Saving uses two UserTransactions in a row, the person first and then the demand.
 */
package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.contrato.EJBFachadaContrato;
import net.intermediacion.contrato.FactoriaContrato;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoContrato;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoForOcu;
import net.obj.InfoMantRegFact;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;
import net.zalritra.adm.accesoDatos.mantRegFact.SiRegFact;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.reglas.dem.UtilesServidorDemServ;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.StringUtils;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * One instance serves one request: the constructor stores the process and session objects,
 * realizaAccion runs a single flow, and the same m_iip is returned with its data and message maps
 * changed in place.
 */
public class SrvCompletarDemanda implements InterfaceAcciones{   
    Logger myLog = Logger.getLogger(getClass());
    
    /**
     * The process object is the request and the response at once: it supplies the key, the module,
     * the process and the data list, and it gathers every error, warning and informative message
     * added by the methods below.
     */
    InterfaceInfoProceso m_iip;
    InterfaceSesionUsuario m_isu;
    /**
     * Set to true only by confirmacion, when confirmarAmbitoExcluyeCA asks for confirmation.
     * prepararTransferenciaCompConfDema then routes to "demconfval" instead of "demconsdema".
     * Nothing resets it, so it holds for the life of the instance.
     */
    boolean m_bAmbitoExcluyeCA = false;
    /**
     * Becomes true in completarDemanda when renewal dates are recalculated, names or surnames
     * change, cambiosPfs reports a change, or an automatic renewal happens. It is copied into the
     * data map as a Boolean "emitirDarde" only when routing succeeds.
     */
    boolean m_emitirDarde = false;
    
  
    
    /**
     * Does no work beyond storing both objects; every other method depends on them being non-null.
     */
    public SrvCompletarDemanda(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu){
        m_iip = _iip;
        m_isu = _isu;
    }

    /**
     * Chooses a flow by an exact, case-sensitive match on the key. An unknown key returns m_iip
     * unchanged, with no message. A null key throws on equals and ends in the catch, which adds
     * ERDEM0002.
     */
    public InterfaceInfoProceso realizaAccion(){
        try {
            String accion = m_iip.getClave();
            if (accion.equals("CONSULTA"))                
                return procesarConsulta();            
            else if (accion.equals("COMPLETAR_Y_CONFIRMACION"))
                return procesarCompletarYConfirmar();            
            else if (accion.equals("COMPLETAR"))
                return procesarCompletar();                
        }
        catch (Exception e){
            myLog.error("realizaAccion(). Excepción.\n " +
                    "m_iip.getClave():" + m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        return m_iip;        
    }
    
    /**
     * Runs the lookup and then the routing, and ignores both boolean results: routing reads the
     * error map that the lookup filled. An exception here is only logged and adds no message of
     * its own.
     */
    private InterfaceInfoProceso procesarConsulta(){
        try{
            if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");

            // This call has to come first, because its finally block rebuilds getDatos(0) with
            // "infoPfs" and "infoDem", which prepararTransferenciaConsulta reads. The rebuild
            // happens even when the lookup fails.
            consultaCompDema();            
            prepararTransferenciaConsulta();

            if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
        }
        catch (Exception e){
            myLog.error("procesarConsulta(). Excepción.\n " +
                    "m_iip.getDatos():" + m_iip.getDatos());
        }
        return m_iip;   
    }
    
    /**
     * Fetches the stored person, then the demand from local storage or from the remote system, and
     * passes the result through comprobacionesErrores. Its finally block replaces the request data
     * with the two fetched objects. It returns false when comprobacionesErrores does so, or when a
     * later step throws.
     */
    private boolean consultaCompDema() throws Exception {
        if (myLog.isDebugEnabled()) myLog.debug("Inicio consultaCompDema");
        
        boolean bRetorno = true;        
        UtilesServidorDem utilesServDem = new UtilesServidorDem();
        EJBFachadaDemanda ejbFachadaDem = null;
        // These start as empty objects so that the finally block always has something to store,
        // even when the fetches fail.
        InfoPfs oInfoPfsDatos = new InfoPfs();
        InfoDem oInfoDemDatos = new InfoDem();
        InfoError oInfoError = m_iip.getMapaMsgErrores();
        String indBloAgr = null;
        try{   
            // The screen data must be a HashMap at index 0 that holds an "infoPfs" entry; the
            // search uses the person data as the user entered it.
            HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
            InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
            
            ConsultasPfs lconsultasPfs = new ConsultasPfs();
            // The error map is checked right after this block, so any error recorded at this stage
            // skips the whole demand lookup.
            oInfoPfsDatos = lconsultasPfs.consultaPfsCompDema(m_iip, m_isu, oInfoPfsPantalla);  
            if (myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);
            
            String proceso = m_iip.getProceso();
            if (Debug.isMensajeEnabled()) {
                Debug.mensaje("Proces en completar demanda: " + proceso);
            } 
            
        } catch (Exception e){
            myLog.error("consultaCompDema(). Excepción(1).\n " +
                        "m_iip.getDatos(0):" + m_iip.getDatos(0));
            // Recording this error under CAM_ERR makes oInfoError non-empty, so the second block
            // skips the demand lookup and only the finally block runs.
            oInfoError.addError("CAM_ERR", "ERDEM0002");
        }
        try{   
             if (oInfoError.isEmpty()) {
                 ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();   
                 
                 // Document type, number and letter form the key for both the local and the remote
                 // demand lookup.
                 String tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
                 String numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
                 String letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
                 boolean lbExisteLocal = false;
                 try{                                 
                    if (myLog.isDebugEnabled()) myLog.debug("Consulta local");
                    oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento, letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());
                    lbExisteLocal = oInfoDemDatos.getExiste();                             
                    String estado = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
                    // Sin conexión con el sistema remoto se trabaja siempre con los datos locales
                    if (lbExisteLocal || !UtilesReglas.conexionTuxedo()) {                            
                        // With no connection, a missing local record is still treated as local, so
                        // the remote call below is never tried.
                        lbExisteLocal = true;
                    }
                    // Una demanda candidata local se consulta en remoto
                    if (lbExisteLocal && estado != null) {
                        // Example: a local record with state "o" is found while the connection is
                        // up, so lbExisteLocal becomes false and the remote lookup replaces it.
                        // The same happens when the connection is down, because this test runs
                        // after the override above.
                        if (estado.equalsIgnoreCase("O")) lbExisteLocal = false;
                    }   
                    // Only a demand handled as local is enriched with the display code of each
                    // entity-centre row and with its last contract.
                    if (lbExisteLocal) {                            
                        List lBolsaCentro = oInfoDemDatos.getEntidadBolsaCentro();
                        if (lBolsaCentro != null) {
                            Entidades entidades = new Entidades();
                            for (int i = 0; i < lBolsaCentro.size(); i++) {
                                Map mBolsaCentro = (Map) lBolsaCentro.get(i);
                                String idBolsaCentro = (String) mBolsaCentro.get("CAM_DEM_COD_EBC");
                                // Looks up the BOCEIDEN table by the row's CAM_DEM_COD_EBC id and
                                // stores the result in the same row under CAM_DEM_GES_EBC. The
                                // list's maps are changed in place.
                                String codBolsaCentro = m_iip.getInterfaceTV().getValorElemento("BOCEIDEN", idBolsaCentro, "CAM_DEM_COD_EBC");
                                mBolsaCentro.put("CAM_DEM_GES_EBC", codBolsaCentro);
                            }                            
                        }
                        InfoContrato contrato = new InfoContrato();
                        EJBFachadaContrato ejb = FactoriaContrato.getFachadaContrato();                            
                        // The contract is searched by CAM_PFS_COD, read from the demand object
                        // rather than from the person object.
                        contrato = ejb.consultaUltimoContratoDemanda(m_isu,(String)oInfoDemDatos.get("CAM_PFS_COD"));
                        oInfoDemDatos.setUltimoContrato(contrato);
                    }               
                 }
                 catch (Exception e){
                     // A failure in the local lookup sets the flag to true so that no remote call
                     // follows. The error text goes onto the demand object, not into the error
                     // map; comprobacionesErrores receives that object below.
                     lbExisteLocal = true;
                     myLog.error("consultaCompDema(). Excepción(2).\n " +
                         "oInfoPfsDatos:" + oInfoPfsDatos + "\n " +
                         "oInfoDemDatos:" + oInfoDemDatos);
                     oInfoDemDatos.addError("ERROR GENERAL DATOS");
                 }                     
                 if (!lbExisteLocal) {
                     try {                                                         
                      if (myLog.isDebugEnabled()) myLog.debug("Consulta remota");
                      // The remote call passes the fixed module "DEM" and process
                      // "COMPLETAR_DEMANDA" instead of the values in m_iip.
                      oInfoDemDatos = ejbFachadaDem.consultarRemoto(tipoDocumento, numeroDocumento, letraDocumento, m_isu, "DEM", "COMPLETAR_DEMANDA");
                      UtilesDem.completarDatosRemoto(oInfoDemDatos);
                      // A remote result without errors still records ERDEM0077 in the error map.
                      // prepararTransferenciaConsulta then stops at its first check and sends the
                      // user to an empty accionDest.
                      if (oInfoDemDatos.getErrores().size() == 0)
                          oInfoError.addError("CAM_ERR", "ERDEM0077");
                     }
                     catch (Exception e) {
                         myLog.error("consultaCompDema(). Excepción(3).\n " +
                                                          "oInfoPfsDatos:" + oInfoPfsDatos + "\n " +
                                                          "oInfoDemDatos:" + oInfoDemDatos);
                         // As with the local failure, the text is attached to the demand object
                         // and goes to the maps only through comprobacionesErrores.
                         oInfoDemDatos.addError("ERROR GENERAL REMOTO");
                     }
                 }
                 InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
                 InfoError oInfoInfor = m_iip.getMapaMsgInformativos();

                 // The transaction argument is null because this lookup opens none; the result of
                 // the call becomes this method's return value.
                 bRetorno = utilesServDem.comprobacionesErrores( oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, 
                                                                 null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
             }
        } catch (Exception e){
            bRetorno = false;
            myLog.error("consultaCompDema(). Excepción(4).\n " +
                             "oInfoPfsDatos:" + oInfoPfsDatos + "\n " +
                             "oInfoDemDatos:" + oInfoDemDatos);
            oInfoError.addError("CAM_ERR", "ERDEM0002");
        } finally {
            // Clearing the list drops every other screen key, so after a CONSULTA the data holds
            // only these two entries plus whatever routing adds.
            m_iip.getDatos().clear();
            HashMap hDatos = new HashMap();
            hDatos.put("infoPfs", oInfoPfsDatos);
            hDatos.put("infoDem", oInfoDemDatos);
            m_iip.addDatos(hDatos);
            try {
                // Releases the demand facade instance; a failure here is only logged and does not
                // change the result.
                if(ejbFachadaDem != null)
                    ejbFachadaDem.remove();
            }
            catch (Exception e) {
                myLog.error("consultaCompDema(). Excepción(5) al borrar la instancia del EJBFachadaDemanda");
            }
        }
        return bRetorno;
    }
    
    /**
     * Sets the screen to return to after a lookup. The default is "demcompdema". The checks run in
     * order, and each runs only while bRetorno is still true. Any failing check adds an error and
     * clears accionDest. States "N", "H", "T" and "O" block the flow, while "G" only warns.
     * Example: state "C", situation not "B", and both entity checks pass: ERDEM0079 goes into the
     * warnings and the route is "demmodi".
     */
    private boolean prepararTransferenciaConsulta(){
        boolean bRetorno = true;        
        UtilesDem utilesDem = new UtilesDem();
        UtilesServidorDem utilesServDem = new UtilesServidorDem();        
        // This read happens outside the try. A missing map throws out of the method, and
        // procesarConsulta only logs it, leaving no route set.
        HashMap hDatos = (HashMap) m_iip.getDatos(0);
        try{            
            InfoDem oInfoDem = (InfoDem) hDatos.get("infoDem");
            InfoPfs oInfoPfs = (InfoPfs) hDatos.get("infoPfs"); 
            InfoError oInfoError = m_iip.getMapaMsgErrores();
            InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "demcompdema");  
            
            // Errors left by consultaCompDema, including ERDEM0077 from a remote-only record, stop
            // every check below.
            if (!oInfoError.isEmpty()){
              bRetorno = false;
            }
            
            if (bRetorno && ! UtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu)) {
                myLog.warn("Demanda inscrita en otra CA");                
                oInfoError.addError("ERDEM0077");    
                bRetorno = false;
            }
            
            // A null CAM_DEM_EST_DEM throws at this cast. The catch then routes to
            // "demcompdemaiden".
            if (bRetorno && ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("N")) {
                myLog.warn("Demanda cancelada");                
                oInfoError.addError("ERDEM0078"); 
                bRetorno = false;
            }
            
            if (bRetorno && ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("H")) {
                myLog.warn("Demanda historizada");                
                oInfoError.addError("ERDEM0275"); 
                bRetorno = false;
            }
            
            if (bRetorno && ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("T")) {
                myLog.warn("Demanda trasladada");                
                oInfoError.addError("ERDEM0316");
                bRetorno = false;
            }
            
            if (bRetorno && ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("O")) {
                myLog.warn("Demanda candidata");                
                oInfoError.addError("ERDEM0081"); 
                bRetorno = false;
            }
            
            if (bRetorno && ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("G")) {
                // State "G" adds a warning and leaves bRetorno true, so the remaining checks and
                // the default route still apply.
                oInfoAdvice.addError("ARDEM0026");
            }
            
            // Situation "B" adds IRDEM0004 to the error map but leaves bRetorno true. The later
            // checks still run and can overwrite the "demconsdema" route set here, for example
            // with "demmodi" when the state is "C".
            if (bRetorno && ((String)oInfoDem.get("CAM_DEM_COD_SIT_ACT")).equalsIgnoreCase("B")) {
                
                ArrayList aCamposError = new ArrayList();
                // The message parameters are positional: the cause text from the session's
                // CAUSITDE lookup, then the situation start date, then CAM_DEM_ENT_GES_IA.
                String sCausa = m_isu.getElemento("CAUSITDE", (String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT"),"");
                aCamposError.add(0,sCausa);
                aCamposError.add(1,oInfoDem.get("CAM_DEM_FEC_INI_SAD"));
                aCamposError.add(2,oInfoDem.get("CAM_DEM_ENT_GES_IA"));
                
                oInfoError.addError("IRDEM0004", aCamposError); 
                hDatos.put("moduloDest", "DEM");
                hDatos.put("accionDest", "demconsdema");
            }
            
            if (bRetorno && ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("C")) {
                oInfoAdvice.addError("ERDEM0079");
                hDatos.put("moduloDest", "DEM");
                hDatos.put("accionDest", "demmodi");
            }
            
            // The session value DMD_DIR_PRE_COM_DMD is passed to the entity check, which decides
            // whether the person must be routed before the demand may be changed.
            if (bRetorno && !utilesServDem.comprobarSiEGModifica(m_isu,oInfoPfs,m_isu.getValor("DMD_DIR_PRE_COM_DMD"))){
                myLog.warn("El demandante debe ser direccionado antes de proceder a la actualización de su demanda");
                oInfoError.addError("ERDEM0083");
                bRetorno = false;
            }
            
            // Adds to the same error map as oInfoError, through a second call on m_iip.
            if (bRetorno && !utilesServDem.comprobarSiEGModificaPerceptor(m_isu,oInfoDem)){
              myLog.warn("solo puede completar si es su EG de insc./adsc. y no lo es");
              m_iip.getMapaMsgErrores().addError("ERDEM0082");
              bRetorno = false;
            }
            
            // A failed check clears accionDest to "", which overrides any "demconsdema" or
            // "demmodi" chosen earlier.
            if (!bRetorno){
                hDatos.put("moduloDest", "DEM");
                hDatos.put("accionDest", "");
            }

            if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
            if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));

        } catch (Exception e){
            myLog.error("prepararTransferenciaConsulta(). Excepción.\n " +
                    "hDatos:" + hDatos);
            // Any exception, including a missing state value, sends the user to "demcompdemaiden"
            // with bRetorno false.
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "demcompdemaiden");
            bRetorno = false;
        }        
        return bRetorno;
    }
    
    /**
     * The && short-circuits. completarCompDema runs only when confirmacion passes, and
     * completarDemanda only when both pass. Routing always runs; when confirmacion fails, it reads
     * the screen map as it came in, because no later step has replaced it.
     */
    private InterfaceInfoProceso procesarCompletarYConfirmar(){
        try{
            if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarCompletarYConfirmar");
            if (confirmacion() && completarCompDema())
                completarDemanda();
            prepararTransferenciaCompConfDema();
            
            if (myLog.isDebugEnabled()) myLog.debug("(COMPLETAR DEMANDA) Información del proceso" + m_iip.getDatos());

        } catch (Exception e){
            myLog.error("procesarCompletarYConfirmar(). Excepción.\n " +
                    "m_iip.getDatos():" + m_iip.getDatos());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        return m_iip;   
    }
    
    /**
     * Validates the screen demand before anything is derived or saved. The switch sets a
     * disability-related error from the result code, and then both scope checks run whatever the
     * switch decided, so several errors can build up. Exceptions are logged and rethrown, and
     * procesarCompletarYConfirmar turns them into ERDEM0002.
     */
    private boolean confirmacion() throws Exception{
        if (myLog.isDebugEnabled())
            myLog.debug("Inicio: confirmacion");
        boolean bRetorno=true;  
        UtilesServidorDem utilesServDem = new UtilesServidorDem();
        try{
            HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
            InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
            // Example: a result of 1 adds ERDEM0618 and returns false, so completarCompDema is
            // skipped.
            int consulta = UtilesDem.validaDiversitatVSDiscapacitat(oInfoDemPantalla, m_isu, m_iip);

            switch (consulta) {
                case 0:
                    break;
                case 1:
                    m_iip.getMapaMsgErrores().addError("ERDEM0618");
                    bRetorno = false;
                    break;
                case 2:
                    m_iip.getMapaMsgErrores().addError("ERDEM0608");
                    bRetorno = false;
                    break;
                case 3:
                    m_iip.getMapaMsgErrores().addError("ERDEM0619");
                    bRetorno = false;
                    break;
                default:
                    // Any code outside 0 to 3 is reported with the same message as code 2.
                    m_iip.getMapaMsgErrores().addError("ERDEM0608");
                    bRetorno = false;
                    break;
            }

            if (utilesServDem.avisarAmbitoExcluyeCA(m_isu, oInfoDemPantalla,false)) {
                myLog.warn("El ámbito excluye la CA");
                m_iip.getMapaMsgErrores().addError("ERDEM0024");
                bRetorno = false;
            }
            // Confirmation is a warning, not an error, but it still returns false. Example: if
            // ARDEM0000 is the only message and contemplarAdv is "N", routing takes the success
            // branch and, since m_bAmbitoExcluyeCA is now true, goes to "demconfval". With any
            // other contemplarAdv it goes back to "demcompdema".
            if (utilesServDem.confirmarAmbitoExcluyeCA(m_isu, oInfoDemPantalla,false)) {
                myLog.warn("Se ha de pedir confirmación de los valores introducidos");
                m_iip.getMapaMsgAdvertencias().addError("ARDEM0000");
                bRetorno = false;
                m_bAmbitoExcluyeCA = true;
            }

            return bRetorno;
        }
        catch (Exception e){
            myLog.error("confirmacion(). Excepción.\n " +
                    "m_iip.getDatos(0):" + m_iip.getDatos(0));
            throw e;
        }
    }
    
    /**
     * Routes after COMPLETAR_Y_CONFIRMACION. Blocking messages send the user back to
     * "demcompdema". Otherwise the route is "demconfval" when confirmation was requested, or
     * "demconsdema" when it was not, and emitirDarde is recorded.
     */
    private boolean prepararTransferenciaCompConfDema(){
        boolean bRetorno = true;
        try{
            HashMap hDatos = (HashMap) m_iip.getDatos(0);
            // contemplarAdv is "N" when the user accepts the pending warnings. A null value while
            // warnings exist throws at the test below, and the catch also routes to "demcompdema".
            String contemplarAdv = (String)hDatos.get("contemplarAdv");
            if (myLog.isDebugEnabled()) myLog.debug("MAPA DE ERRORES" +m_iip.getMapaMsgErrores());
            InfoError oInfoError = m_iip.getMapaMsgErrores();
            InfoError oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();
                    
            // Errors block unless the only one is ERDEM0193; warnings block unless contemplarAdv
            // is "N". Example: errors {ERDEM0193} with no warnings takes the else branch, while
            // errors {ERDEM0193, ERDEM0002} returns to "demcompdema".
            if ((!oInfoError.isEmpty() && (oInfoError.size() != 1 || !m_iip.getMapaMsgErrores().contieneError("ERDEM0193"))) || 
                (!oInfoErrorAdv.isEmpty() && (oInfoErrorAdv.isEmpty() || !contemplarAdv.equalsIgnoreCase("N")))) {                
                hDatos.put("moduloDest", "DEM");
                hDatos.put("accionDest", "demcompdema");  
            }
            else {
                // The flag goes into the map only on the success branch.
                hDatos.put("emitirDarde", new Boolean(m_emitirDarde));
                if (m_bAmbitoExcluyeCA) {
                    hDatos.put("moduloDest", "DEM");
                    hDatos.put("accionDest", "demconfval");
                }
                else {
                    hDatos.put("moduloDest", "DEM");
                    hDatos.put("accionDest", "demconsdema");
                }                
            }

            if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
            if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));
            
        } catch (Exception e){
            HashMap hDatos = (HashMap) m_iip.getDatos(0);
            myLog.error("prepararTransferenciaCompConfDema(). Excepción.\n " +
                    "hDatos:" + hDatos);
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "demcompdema");
            bRetorno = false;
        }
        return bRetorno;
    }
    
    
     /**
      * Writes a billing record only when the session value FAC_DEM is "S" (case-insensitive). The
      * record carries action "103", the current date, the entity, the user, the states before and
      * after, and an indicator of whether the demand is registered in the CA. If the result is
      * null, or anything throws, it adds informative IRDEM0050 and sends the agenda message. It
      * returns null in those cases and when billing is off; completarDemanda discards the result
      * anyway.
      */
     private InfoMantRegFact registrarFacturacion(InfoDem oInfoDem,
                                                  InfoDem oInfoDemAnt,
                                                  InfoPfs oInfoPfs) throws Exception{
    
       UtilesDem utilesDem = new UtilesDem();
       try{
         Fecha fechaSistema = new Fecha();
         String sFacDem = m_isu.getValor("FAC_DEM");

         if (myLog.isDebugEnabled()) myLog.debug("(COMPLETAR DEMANDA) Tratamiento de Facturacion");
         if (myLog.isDebugEnabled()) myLog.debug("Objeto de Intercambio actual" + oInfoDem);
         if (myLog.isDebugEnabled()) myLog.debug("Objeto de Intercambio anterior" + oInfoDemAnt);
    
         if (sFacDem != null && sFacDem.equalsIgnoreCase("S")) {

           InfoMantRegFact oInfoMantRegFact = new InfoMantRegFact();
           SiRegFact siRegFact = new SiRegFact();       
           oInfoMantRegFact.put("ADM_AF_ACC_FAC", "103");
           oInfoMantRegFact.put("ADM_AF_FEC_ACC", fechaSistema.fechaAString());
           oInfoMantRegFact.put("ADM_AF_COD_ETG", m_isu.getIdEntidadGestora());
           oInfoMantRegFact.put("ADM_AF_COD_USU", m_isu.getIdUsuario());           
           // With no previous demand the initial state is recorded as "I".
           if (oInfoDemAnt != null)
             oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", oInfoDemAnt.get("CAM_DEM_EST_DEM"));
           else
             oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", "I");
           oInfoMantRegFact.put("ADM_AFD_IDE_DEM", oInfoPfs.get("CAM_PFS_COD"));           
           oInfoMantRegFact.put("ADM_AFD_EST_FIN_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
           boolean insCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu);
           if (myLog.isDebugEnabled()) myLog.debug("Inscripcion CA: "+insCA);
           // The indicator is inverted: registered in the CA gives "N", and registered elsewhere
           // gives "S".
           if (insCA)
             oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "N");
           else
             oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "S");
                   
           oInfoMantRegFact = siRegFact.altaRegDemFact(oInfoMantRegFact);
           if (myLog.isDebugEnabled()) myLog.debug("Informacion de Mantenimiento de Registro de Facturacion" + oInfoMantRegFact);
 
           // A null result from altaRegDemFact is handled like an exception: an informative
           // message with the system date, request key and login, plus an agenda message to the
           // session's entity.
           if (oInfoMantRegFact == null) {
             List list = new ArrayList();
             list.add(UtilesServidorReglas.getFechaSistemaAsString());
             list.add(m_iip.getClave());
             list.add(m_isu.getLogin());
             m_iip.getMapaMsgInformativos().addError("IRDEM0050",list);
             enviarMensajeAgenda(oInfoPfs);
           }
           return oInfoMantRegFact;
         }
       }
       catch (Exception e) {
         // The exception does not propagate, so a billing failure never undoes the demand update;
         // it only leaves IRDEM0050 and the agenda message.
         myLog.error("registrarFacturacion(InfoDem oInfoDem, InfoDem oInfoDemAnt, InfoPfs oInfoPfs). Excepción.\n " +
                     "oInfoDem:" + oInfoDem + "\n " +
                     "oInfoDemAnt:" + oInfoDemAnt + "\n " + 
                     "oInfoPfs:" + oInfoPfs );
         List list = new ArrayList();
         list.add(UtilesServidorReglas.getFechaSistemaAsString());
         list.add(m_iip.getClave());
         list.add(m_isu.getLogin());
         m_iip.getMapaMsgInformativos().addError("IRDEM0050",list);
         enviarMensajeAgenda(oInfoPfs);
       }
       return null;
     }

    /**
     * Same as procesarCompletarYConfirmar but without the confirmation step. completarDemanda runs
     * only if completarCompDema returns true.
     */
    private InterfaceInfoProceso procesarCompletar(){
        try{
            if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarCompletar");            
            if (completarCompDema())
                completarDemanda();
            prepararTransferenciaCompDema();
            
            if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarCompletar" + m_iip.getDatos());

        } catch (Exception e){
            myLog.error("procesarCompletar(). Excepción.\n " +
                    "m_iip.getDatos():" + m_iip.getDatos());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            // Routing runs again after a failure so that moduloDest and accionDest are still set.
            // completarCompDema rebuilds the data map in its finally block before rethrowing, so
            // contemplarAdv is normally available here.
            prepararTransferenciaCompDema();
        }
        return m_iip;   
    }
    
    /**
     * Derives demand fields from the screen data before saving and saves nothing itself. It
     * updates state, dates, occupations, special collectives, occupational training and the
     * registering entity. Its finally block always rebuilds the data map with seven keys, the
     * current and previous person and demand plus contemplarAdv, origenProceso and facturable,
     * which completarDemanda and the routing steps read. It returns false only when the entity may
     * not change (ERDEM0306).
     */
    private boolean completarCompDema() throws Exception {
        boolean bRetorno = true;        
        UtilesDem utilesDem = new UtilesDem();
        UtilesServidorDem utilesServDem = new UtilesServidorDem();
        UtilesServidorDemEtg utilesServDemEtg = new UtilesServidorDemEtg();
        EJBFachadaDemanda ejbFachadaDem = null;
        InterfaceTV oTV = m_iip.getInterfaceTV();       
        // These reads happen before the try, so a missing map or entry throws without the logging
        // or the finally rebuild below.
        HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
        InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
        InfoPfs oInfoPfsAnterior = (InfoPfs) hDatosPantalla.get("infoPfs_ant");
        InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
        InfoDem oInfoDemAnterior = (InfoDem) hDatosPantalla.get("infoDem_ant");
        String contemplarAdv = (String)hDatosPantalla.get("contemplarAdv");
        String sOrigenProceso = (String)hDatosPantalla.get("origenProceso");
        String sFacturable = (String)hDatosPantalla.get("facturable");
        try{
          Fecha oFechaSistema = new Fecha();
          String fechaSistema = oFechaSistema.fechaAString();
          
          ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();           
            
          // The previous economic activity is copied into CAM_DEM_ACT_ECO_ANT before any other
          // derivation.
          if (oInfoDemAnterior.get("CAM_DEM_ACT_ECO_TRA") != null)
            oInfoDemPantalla.put("CAM_DEM_ACT_ECO_ANT", oInfoDemAnterior.get("CAM_DEM_ACT_ECO_TRA"));          
          
          oInfoDemPantalla = utilesServDem.actualizarUltimaModificacionCurricular(m_iip, m_isu, oInfoDemAnterior, oInfoDemPantalla);
          oInfoDemPantalla = utilesServDem.actualizarUltimaModificacionCalculoQ(m_iip, m_isu, oInfoDemAnterior, oInfoDemPantalla);

          // State rule on special collectives (group AGR_DEM_COL_ESP). When both 10 and 17 are
          // present, a "G" state becomes "I", and any other state is left as it is. When either is
          // missing, the state is forced to "C". Each change also stamps the session's entity and
          // today's date. Example: collectives {10} only gives "C".
          if(UtilesInfo.contieneValor(oInfoDemPantalla, "10", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP") &&  
             UtilesInfo.contieneValor(oInfoDemPantalla, "17", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP")) { 
              String estadoAnt = (String) oInfoDemPantalla.get("CAM_DEM_EST_DEM");                  
              if(estadoAnt!=null && estadoAnt.equalsIgnoreCase("G")) { 
                  oInfoDemPantalla.put("CAM_DEM_EST_DEM", "I");                    
                  oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_EST",m_isu.getIdEntidadGestora());                    
                  oInfoDemPantalla.put("CAM_DEM_FEC_EST", fechaSistema);
              }
          }
          else {
            oInfoDemPantalla.put("CAM_DEM_EST_DEM", "C");                               
            oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_EST",m_isu.getIdEntidadGestora());
            oInfoDemPantalla.put("CAM_DEM_FEC_EST", fechaSistema);                            
          }
         
          // The user id is stored only on the move into "C" from another state, so re-saving a
          // demand that is already "C" keeps the earlier user.
          if (!((String)oInfoDemAnterior.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("C") && ((String)oInfoDemPantalla.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("C")) {            
            oInfoDemPantalla.put("CAM_DEM_IDE_ENT", m_isu.getIdUsuario());            
          }

          // This runs after the rule above, so every demand that ends in "C", new or old, gets
          // CAM_DEM_Q_EST_DEM "S".
          if (((String)oInfoDemPantalla.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("C")) 
             oInfoDemPantalla.put("CAM_DEM_Q_EST_DEM","S");
          
          // Only occupations inserted in this edit get today's request date; existing rows keep
          // theirs.
          List aOcupSol = UtilesInfo.obtenerInsertados(oInfoDemPantalla.getOcupacionesSolicitadas());
          for (int i = 0; i < aOcupSol.size(); i++)
              ((HashMap)aOcupSol.get(i)).put("CAM_DEM_FEC_SOL_OCU", fechaSistema);
           
          if (myLog.isDebugEnabled()) myLog.debug("Ocupaciones solicitadas" + oInfoDemPantalla.getOcupacionesSolicitadas());            

          // The first put stores the full date string. The second replaces it with the short form;
          // if getFechaCorta throws, the full string stays.
          if (!((String)oInfoDemAnterior.get("CAM_DEM_COD_SIT_LAB_ACT")).equalsIgnoreCase((String)oInfoDemPantalla.get("CAM_DEM_COD_SIT_LAB_ACT"))){            
              oInfoDemPantalla.put("CAM_DEM_FEC_INI_SIT_LAB", fechaSistema);

              try {                
                  oInfoDemPantalla.put("CAM_DEM_FEC_INI_SIT_LAB", new Fecha(fechaSistema).getFechaCorta()); 
              }
              catch (Exception e) {
                  Logger log = Logger.getLogger(this.getClass().getName());
                  if (log.isDebugEnabled()) log.debug(SrvCompletarDemanda.class.getName() + "| " + e.getMessage());
              }
          }
          
          // New collectives with no start date get today's date, except code 11, which is left
          // empty so that the swap step below can give it the date of the 03 it replaces.
          List aColEsp = UtilesInfo.obtenerInsertados(oInfoDemPantalla.getColectivosEspeciales());
          for (int i = 0; i < aColEsp.size(); i++){
              Map fila = (Map)aColEsp.get(i); 
              String fechaIniCol = (String)fila.get("CAM_DEM_FEC_COL_ESP");
              if ((fechaIniCol == null || fechaIniCol.equals("")) && !((String) ((HashMap)aColEsp.get(i)).get("CAM_DEM_COD_COL_ESP")).equalsIgnoreCase("11")) ((HashMap)aColEsp.get(i)).put("CAM_DEM_FEC_COL_ESP", fechaSistema);                  
          }
          
          // Los colectivos 11 y 03 se sustituyen entre sí conservando la fecha del colectivo anterior
          String campo = new String();
          // The list is rebuilt from the same source as aColEsp, so the row positions found in it
          // can index aColEsp.
          List aColEspNuevos = UtilesInfo.obtenerInsertados(oInfoDemPantalla.getColectivosEspeciales());
          // Only the first inserted 11, or if there is none the first inserted 03, is considered;
          // campo names its counterpart to look for in the previous demand.
          ArrayList aFilasColEsp = UtilesInfo.contieneValorFilas(aColEspNuevos, "11", "CAM_DEM_COD_COL_ESP");
          if (aFilasColEsp != null && !aFilasColEsp.isEmpty()) 
            campo = "03";
          else {
            aFilasColEsp = UtilesInfo.contieneValorFilas(aColEspNuevos, "03", "CAM_DEM_COD_COL_ESP");
            if (aFilasColEsp != null && !aFilasColEsp.isEmpty()) 
              campo = "11";
          }
          
          
          if (aFilasColEsp != null && !aFilasColEsp.isEmpty()) {
            int filaColEsp = ((Integer)aFilasColEsp.get(0)).intValue();
            ArrayList aFilasColEspAnt = UtilesInfo.contieneValorFilas(oInfoDemAnterior, campo, "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP");
            // Example: a new 11 row replaces an earlier 03 dated D. The 11 row gets D, and the 03
            // row in the screen data is marked "2", the state this code gives to rows being
            // removed. The position from the previous demand is used to index the non-deleted rows
            // of that demand, so the two lists must line up.
            if (!aFilasColEspAnt.isEmpty()) {
              int filaColEspAnt = ((Integer)aFilasColEspAnt.get(0)).intValue();
              List aColEspAnt = UtilesInfo.obtenerItemsNoBorrados(oInfoDemAnterior.getColectivosEspeciales());
              ((HashMap)aColEsp.get(filaColEsp)).put("CAM_DEM_FEC_COL_ESP", ((HashMap)aColEspAnt.get(filaColEspAnt)).get("CAM_DEM_FEC_COL_ESP"));
              UtilesInfo.cambiarEstadoFilaHija(UtilesInfo.buscaRegistro(oInfoDemPantalla.getColectivosEspeciales(), "CAM_DEM_COD_COL_ESP", campo), "2");
            }
            else {
              // With no earlier counterpart, the new row gets today's date if it has none; this
              // covers the 11 skipped above.
              Map fila = (Map)aColEsp.get(filaColEsp);
              String fechaIniCol = (String)fila.get("CAM_DEM_FEC_COL_ESP");
              if (fechaIniCol == null || fechaIniCol.equals("")) ((HashMap)aColEsp.get(filaColEsp)).put("CAM_DEM_FEC_COL_ESP", fechaSistema);          
            }
          }

        
          // Training is rebuilt on a deep copy of the previous demand. Rows deleted on screen are
          // matched in the copy and marked "2". Rows in state "1" or "3" are handed to
          // recibirFormacionOcupacional, which works on the copy. The copy's list then replaces
          // the screen list.
          List formOcup = oInfoDemPantalla.getFormacionOcupacional();
          if (formOcup != null && !formOcup.isEmpty()) {
              InfoDem infoDemAux = (InfoDem) net.util.DeepClone.clone(oInfoDemAnterior);
              
              List forOcupBorr = UtilesInfo.obtenerBorrados(formOcup);
              for (int i = 0; i < forOcupBorr.size(); i++) {
                  // When no row matches, obtenerFormacionOcupacional returns a new empty map, so
                  // this put changes nothing in the copy.
                  HashMap infoForOcuAux = obtenerFormacionOcupacional(infoDemAux, (HashMap) forOcupBorr.get(i)) ;
                  infoForOcuAux.put("CAM_ESTADO", "2");
              }
              for (int i = 0; i < formOcup.size(); i++) {
                  InfoForOcu infoForOcu = new InfoForOcu();
                  infoForOcu.putAll((Map) formOcup.get(i));
                  String sEstado = (String)infoForOcu.get("CAM_ESTADO");
                  if (sEstado.equalsIgnoreCase("1") || sEstado.equalsIgnoreCase("3")) {
                      utilesServDem.recibirFormacionOcupacional(m_iip.getMapaMsgErrores(), m_iip.getInterfaceTV(), infoDemAux, infoForOcu);
                  }
              }
              oInfoDemPantalla.setFormacionOcupacional(infoDemAux.getFormacionOcupacional());
          }
          
          Entidades entidad = new Entidades();
          boolean demInscrita = false;
          boolean bActualizarEG = false; 
          // The CA check runs only for residence country "724". For any other country demInscrita
          // stays false and the entity is left alone.
          if (((String)oInfoPfsPantalla.get("CAM_PFS_PAI_RES")).equalsIgnoreCase("724"))
            demInscrita = UtilesDem.esDemandaInscritaEnCA((String)oInfoPfsPantalla.get("CAM_PFS_MUN_RES"), oTV);
      
          // A current entity whose centre type is "05" is never reassigned.
          if (demInscrita && !(entidad.obtenerTipoCentroEG((String)oInfoDemPantalla.get("CAM_DEM_ID_ENT_GES_IA"))).equalsIgnoreCase("05")){
            bActualizarEG = true;
          }

          if (bActualizarEG){
            // The entity for the residence zone comes from the postcode and municipality.
            InfoEntidad infoEntidad = utilesServDemEtg.obtenerEGZona(m_iip,m_isu,(String)oInfoPfsPantalla.get("CAM_PFS_CPS_RES"),(String)oInfoPfsPantalla.get("CAM_PFS_MUN_RES"), false);
            
            if (myLog.isDebugEnabled()) myLog.debug("Id. EG insc/ads. ---> " + infoEntidad.get("CAM_SEG_ETG_ID"));            
            String codEntGestInsc = (String)infoEntidad.get("CAM_SEG_ETG_COD");
            String idEntGestInsc = (String)infoEntidad.get("CAM_SEG_ETG_ID");
             
            String modifConTras = oTV.getValor("DMD_MOD_DOM_CON_TRA");            
            // With DMD_MOD_DOM_CON_TRA "N", a different zone entity is refused. ERDEM0306 is
            // added, any pending ARDEM0001 warning is dropped, and the method returns false, so
            // completarDemanda is skipped.
            if (modifConTras.equalsIgnoreCase("N") && !codEntGestInsc.equalsIgnoreCase((String)oInfoDemPantalla.get("CAM_DEM_ENT_GES_IA"))){
              m_iip.getMapaMsgErrores().addError("ERDEM0306");
              if (m_iip.getMapaMsgAdvertencias().contieneError("ARDEM0001"))
                  m_iip.getMapaMsgAdvertencias().eliminaError("ARDEM0001");
              bRetorno = false;
            }
            else{
              // The transfer date is stamped only when the entity code changes, while the id and
              // UAG fields are always overwritten with the zone entity's values.
              if (!codEntGestInsc.equalsIgnoreCase((String)oInfoDemPantalla.get("CAM_DEM_ENT_GES_IA")))
                oInfoDemPantalla.put("CAM_DEM_FEC_TRA_DEN_CA",new Fecha().fechaAString());
              oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_IA", idEntGestInsc);
              oInfoDemPantalla.put("CAM_DEM_UAG_INS",infoEntidad.get("CAM_SEG_UAG_COD"));

            }
          }
          if (myLog.isDebugEnabled()) myLog.debug("DEM previo a completar" + oInfoDemPantalla);
          }
          catch (Exception e){
            myLog.error("completarCompDema(). Excepción.\n " +
                    "m_iip.getDatos(0):" + m_iip.getDatos(0));
            throw e;
          }finally  {
            if(ejbFachadaDem != null)
                ejbFachadaDem.remove();

            m_iip.getDatos().clear();
            HashMap hDatos = new HashMap();
            hDatos.put("infoPfs", oInfoPfsPantalla);
            hDatos.put("infoDem",  oInfoDemPantalla);
            hDatos.put("infoPfs_ant", oInfoPfsAnterior);
            hDatos.put("infoDem_ant", oInfoDemAnterior);
            hDatos.put("contemplarAdv",contemplarAdv);
            hDatos.put("origenProceso",sOrigenProceso);
            hDatos.put("facturable",sFacturable);
            m_iip.addDatos(hDatos);
         }
        return bRetorno;
    }
    
    /**
     * Saves in two transactions. The first updates the person, and the second updates the demand
     * and runs the follow-up actions: availability links, administrative situation, renewal,
     * auto-service, billing and the DARDE flag. Each runs only while no errors exist and the
     * warnings are either absent or accepted with contemplarAdv "N". Errors mark a transaction for
     * rollback; otherwise it is committed only if transaccionActiva allows. The finally block
     * leaves three keys in the data map.
     */
    private boolean completarDemanda() throws Exception {
        boolean bRetorno = true;
        UtilesServidorDem utilesServDem = new UtilesServidorDem();
        EJBFachadaDemanda ejbFachadaDem = null;
        InfoPfs oInfoPfsDatos = new InfoPfs();
        InfoDem oInfoDemDatos = new InfoDem();
        InfoError oInfoError = m_iip.getMapaMsgErrores();
        InfoError oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();
       
        HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
        String contemplarAdv = (String)hDatosPantalla.get("contemplarAdv");
        InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
        
        // The deep copy keeps the returned person independent of the screen object; it is replaced
        // by the saved person when the first transaction runs.
        oInfoPfsDatos = (InfoPfs) net.util.DeepClone.clone(oInfoPfsPantalla);
        InfoPfs oInfoPfsAntPantalla = (InfoPfs) hDatosPantalla.get("infoPfs_ant");        
        
        InitialContext context = new InitialContext();
        // The lookup is outside every try, so a failure propagates to the caller, which adds
        // ERDEM0002.
        UserTransaction ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction");
        
        // Primera transacción: modificación de la persona física
        try{
            // Example: warnings {X} with contemplarAdv "S" skip this transaction, and the test at
            // the start of the second block skips that one too. Nothing is saved, and routing
            // returns to "demcompdema".
            if (oInfoErrorAdv.isEmpty()|| (!oInfoErrorAdv.isEmpty() && contemplarAdv.equalsIgnoreCase("N"))){
              ut.begin();
              if (myLog.isDebugEnabled()) myLog.debug("PFS consultado" + oInfoPfsPantalla);
              if (myLog.isDebugEnabled()) myLog.debug("PFS-ant consultado" + oInfoPfsAntPantalla);
              if (myLog.isDebugEnabled()) myLog.debug("PFS activa + SEPE-a");
                          
              MantenPfs lMantenimientoPfs = new MantenPfs();
              oInfoPfsDatos = lMantenimientoPfs.modificaPfs(m_iip, m_isu, oInfoPfsPantalla, oInfoPfsAntPantalla);
              if (myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);
              if (myLog.isDebugEnabled()) myLog.debug("oInfoPfsDatos" + oInfoPfsDatos);
              
              if (!oInfoError.isEmpty()){
                if (myLog.isDebugEnabled()) myLog.debug("Marcamos la transaccion para rollback en persona fisica");
                // Any error recorded while updating the person, not only an exception, prevents
                // the commit, and the demand update below is skipped as well.
                utilesServDem.marcaParaRollback(ut,oInfoError);
                bRetorno = false;
              }
              else{
                  if (myLog.isDebugEnabled()) myLog.debug("Intentamos hacer el commit de persona fisica");
                  // The commit is attempted only while the transaction is still active; a
                  // transaction already marked for rollback is left as it is.
                  if (utilesServDem.transaccionActiva(ut, oInfoError))
                      ut.commit();
                  else {
                      if (myLog.isDebugEnabled()) myLog.debug("No se puede realizar el commit de persona fisica, la transaccion estaba marcada para rollback");                  
                  }
              }                
            }
        }
        catch (Throwable t){
          // Throwable also catches Errors. The message goes to the map, and that alone blocks the
          // second transaction.
          myLog.error("completarDemanda(). Excepción(1).\n " +
                "hDatosPantalla:" + hDatosPantalla);
          
          if (ut!=null){
            if (myLog.isDebugEnabled()) myLog.debug("Marcamos la transaccion para rollback en persona fisica");
              utilesServDem.marcaParaRollback(ut,oInfoError);
              oInfoError.addError("CAM_ERR", "ERDEM0002");
          }
          bRetorno = false;
        }
        // Segunda transacción: modificación de la demanda
        try{
          InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
          
          // The copy is what the finally block stores if the demand is never modified.
          oInfoDemDatos = (InfoDem) net.util.DeepClone.clone(oInfoDemPantalla);
          
          InfoDem oInfoDemAnterior = (InfoDem) hDatosPantalla.get("infoDem_ant");
          // Errors left by the person update stop the demand update, so the demand is never saved
          // over a failed person save.
          if (!oInfoError.isEmpty() || (!oInfoErrorAdv.isEmpty() && !contemplarAdv.equalsIgnoreCase("N"))){     
            bRetorno = false; 
          }
          else{
       
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            
            if (myLog.isDebugEnabled()) myLog.debug("DEM original de BD" + oInfoDemAnterior);
            if (myLog.isDebugEnabled()) myLog.debug("DEM consultado" + oInfoDemPantalla);
                
            ut.begin();
            
            if (myLog.isDebugEnabled()) myLog.debug("No se renueva la demanda, comprobamos si se deben recalcular las fechas");
            
            // Renewal dates are recalculated only when the authorisation data in the person
            // changed. The result also sets m_emitirDarde.
            boolean recalcular = utilesServDem.recalcularFecProRenovAutAdm(oInfoPfsAntPantalla, oInfoPfsPantalla);
            
            if (recalcular) {
                if (myLog.isDebugEnabled()) myLog.debug("Se deben recalcular las fechas de renovación, han cambiado los datos de autorizacion");
                boolean discapacidadEspecial = UtilesDem.esDemandaConDiscapacidadEspecial(oInfoDemPantalla);
                // The next renewal is computed from today's date and the disability flag.
                // PER_RENOV and GRP_PROX_RENOV are written back onto the screen demand before it
                // is saved.
                HashMap hProxRenovacion = utilesServDem.calcularProximaRenovacion(m_iip, m_isu, oInfoDemPantalla, discapacidadEspecial, UtilesServidorReglas.getFechaSistemaAsString(), oInfoPfsPantalla);
                oInfoDemPantalla.put("CAM_DEM_ULT_PER_REN_CAL", hProxRenovacion.get("PER_RENOV"));
                oInfoDemPantalla.setProximaRenovacion((ArrayList)hProxRenovacion.get("GRP_PROX_RENOV"));
                if (myLog.isDebugEnabled()) myLog.debug("  Demanda despues de recalcular las fechas renov " + oInfoDemPantalla);
                m_emitirDarde = true;
            }
           
            List cond = oInfoPfsDatos.getCondicionesEspeciales();

            // Con la condición especial 03 de la persona se da de alta el colectivo 41 y se retira el 43
            boolean isPGJ = false;
            String fecha = null;
            // The loop stops at the first condition with code "03". The date for collective 41
            // comes from CAM_DEM_FEC_INI_CAU_SAD of the copy taken before any change.
            for (int i = 0; i < cond.size() && !isPGJ; i++) {
              HashMap condicio = (HashMap) cond.get(i);
              if ("03".equals(condicio.get("CAM_PFS_COD_COL_PRO"))) {
                  isPGJ = true;
                  fecha = (String) oInfoDemDatos.get("CAM_DEM_FEC_INI_CAU_SAD");
              }
            }
            // Collective 41 is added with state "3" only if it is not already present, so a second
            // save does not add it twice.
            if (isPGJ && !UtilesInfo.contieneValor(oInfoDemPantalla.getColectivosEspeciales(), "41", "CAM_DEM_COD_COL_ESP")) {
              HashMap colectivo = new HashMap();
              colectivo.put("CAM_DEM_COD_COL_ESP", "41");
              colectivo.put("CAM_DEM_FEC_COL_ESP", fecha);
              colectivo.put("CAM_ESTADO", "3");
              oInfoDemPantalla.getColectivosEspeciales().add(colectivo);
            }
            if (isPGJ) {
                HashMap camposValores = new HashMap();                                    
                camposValores.put("CAM_DEM_COD_COL_ESP", "43");
                int index = UtilesInfo.buscaRegistroPosicion_variosCampos(oInfoDemPantalla.getColectivosEspeciales(), camposValores);
                // A 43 inserted in this same edit (state "3") is taken out of the list entirely;
                // an existing 43 is marked "2" instead.
                if (index >= 0) {
                    Map hmcolPropPGJ = (Map)oInfoDemPantalla.getColectivosEspeciales().get(index);
                    if (StringUtils.areStringsEqual((String)hmcolPropPGJ.get("CAM_ESTADO"), "3"))
                        oInfoDemPantalla.getColectivosEspeciales().remove(index);
                    else
                        hmcolPropPGJ.put("CAM_ESTADO", "2");
                }
            }

            // The origin of the previous demand decides where it is saved. "PROCEDENCIA_SEPE" goes
            // to modificarRemoto, and anything else to the local modificar.
            String lsProcedencia = oInfoDemAnterior.getProcedencia();                

            // The action type "04" is set before either path, so both saves carry it.
            oInfoDemPantalla.put("CAM_DEM_TIP_ACC", "04");

            if (lsProcedencia.equals("PROCEDENCIA_SEPE")) {                    
                oInfoDemDatos = ejbFachadaDem.modificarRemoto(oInfoDemPantalla, m_isu);
            }
            else{                    
               oInfoDemDatos = ejbFachadaDem.modificar(oInfoDemPantalla, new Boolean(false), m_isu);
               // Recalculated renewal dates are copied onto the saved object and written with a
               // second call. The remote path does not make this call.
               if (recalcular) {
                 oInfoDemDatos.setProximaRenovacion(oInfoDemPantalla.getProximaRenovacion());
                 oInfoDemDatos = ejbFachadaDem.modificarRenovacion(oInfoDemDatos, m_isu);
               }
            }

            InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
            InfoError oInfoInfor = m_iip.getMapaMsgInformativos();

            // This time the transaction is passed, and the result replaces bRetorno.
            bRetorno = utilesServDem.comprobacionesErrores( oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, 
                                                            ut, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());

            if(oInfoError.isEmpty()){
                
                Fecha oFechaSistema = new Fecha();
                String fechaSistema = oFechaSistema.fechaAString();
                // Each inserted specific availability with a non-null code is linked within the
                // same transaction; null rows and null codes are skipped.
                List listaDispEsp = UtilesInfo.obtenerInsertados(oInfoDemPantalla.getDisponibilidadesEspecificas());
                for (int i = 0; listaDispEsp != null && i < listaDispEsp.size(); i++) {                        
                    Map disponibilidad = (Map)listaDispEsp.get(i);
                    if (disponibilidad != null) {
                        String codigo = (String)disponibilidad.get("CAM_DEM_COD_DIS_ESP");                            
                        if (codigo != null) {
                            boolean desdeMantenimiento = false;
                            utilesServDem.vincularDisponibilidadEspecificaDem(m_iip, m_isu, ut, codigo, oInfoDemDatos, desdeMantenimiento); 
                        }
                    }
                }
            
                if (myLog.isDebugEnabled()) myLog.debug("aColEspBorrados" + UtilesInfo.obtenerBorrados(oInfoDemPantalla.getColectivosEspeciales()));            
                if (myLog.isDebugEnabled()) myLog.debug("aColEspNuevos" + UtilesInfo.obtenerInsertados(oInfoDemPantalla.getColectivosEspeciales()));    
        
                if (myLog.isDebugEnabled()) myLog.debug("DEM posterior a actualizacion" + oInfoDemDatos);
            
                HashMap hRenovDem = utilesServDem.comprobarRenovacionAutomatica(m_iip, m_isu, oInfoDemAnterior, oInfoDemDatos);
        
                // The map must contain RENOVACION as a Boolean; unboxing a missing value throws,
                // and the Throwable catch handles it.
                boolean bRenovacion = ((Boolean)hRenovDem.get("RENOVACION")).booleanValue();
                String accionRenovacion = (String)hRenovDem.get("ACCION_RENOVACION");
                String fechaPrevista = (String)hRenovDem.get("FECHA_PREVISTA");
        
                boolean bCompletDatPrevCambioSitAdm = false;
                String causaSitActual = null;

                // Administrative situation rule. A deleted 10 or 17 gives cause 708. An inserted
                // 10 gives 709, and otherwise an inserted 17 gives 710. The inserted test runs
                // second and wins. Example: deleting 17 and inserting 10 gives 709.
                List aColEspBorrados = UtilesInfo.obtenerBorrados(oInfoDemPantalla.getColectivosEspeciales());
                if (UtilesInfo.contieneValor(aColEspBorrados, "10", "CAM_DEM_COD_COL_ESP",true)){
                    if (myLog.isDebugEnabled()) myLog.debug("Cambio sit. adm: -> 708");                    
                    causaSitActual = "708";
                    bCompletDatPrevCambioSitAdm = true;
                } else if (UtilesInfo.contieneValor(aColEspBorrados, "17", "CAM_DEM_COD_COL_ESP",true)){
                    if (myLog.isDebugEnabled()) myLog.debug("Cambio sit. adm: -> 708");                    
                    causaSitActual = "708";
                    bCompletDatPrevCambioSitAdm = true;
                }
            
                List aColEspNuevos = UtilesInfo.obtenerInsertados(oInfoDemPantalla.getColectivosEspeciales());
                if (UtilesInfo.contieneValor(aColEspNuevos, "10", "CAM_DEM_COD_COL_ESP")){
                    if (myLog.isDebugEnabled()) myLog.debug("Cambio sit. adm: -> 709");                    
                    causaSitActual = "709";
                    bCompletDatPrevCambioSitAdm = true;
                } else if (UtilesInfo.contieneValor(aColEspNuevos, "17", "CAM_DEM_COD_COL_ESP")){
                    if (myLog.isDebugEnabled()) myLog.debug("Cambio sit. adm: -> 710");                    
                    causaSitActual = "710";
                    bCompletDatPrevCambioSitAdm = true;
                }

                // The situation becomes "A" with the chosen cause and today's date. The suspension
                // end date is cleared, and the session's entity and UAG are recorded before
                // cambiarSituacionAdministrativa runs in the same transaction.
                if (bCompletDatPrevCambioSitAdm){
                    oInfoDemDatos.put("CAM_DEM_COD_SIT_ACT", "A");  
                    oInfoDemDatos.put("CAM_DEM_CAU_SIT_ACT", causaSitActual);
                    oInfoDemDatos.put("CAM_DEM_FEC_REA_CAU_SAD", fechaSistema);
                    oInfoDemDatos.put("CAM_DEM_FEC_FIN_SUS", null);
                    oInfoDemDatos.put("CAM_DEM_ID_ENT_GES_CAP_SIT",m_isu.getIdEntidadGestora());
                    oInfoDemDatos.put("CAM_DEM_UAG_CAP_SIT",m_isu.getCodigoUAGEntidadGestora());
                        
                    utilesServDem.cambiarSituacionAdministrativa(m_iip, m_isu, ut, oInfoDemAnterior, oInfoDemDatos);

                    if (myLog.isDebugEnabled()) myLog.debug("DEM posterior a cambio de situación administrativa" + oInfoDemDatos);
                }

                // Automatic renewal records the entity, UAG, action and medium "1", then calls
                // renovacionAutomatica with the expected date returned above.
                if (bRenovacion){
                    oInfoDemDatos.put("CAM_DEM_ID_ENT_GES_REN",m_isu.getIdEntidadGestora());
                    oInfoDemDatos.put("CAM_DEM_UAG_REN",m_isu.getCodigoUAGEntidadGestora());
      
                    oInfoDemDatos.put("CAM_DEM_ACC_REN",accionRenovacion);

                    oInfoDemDatos.put("CAM_DEM_MED_REN","1");

                    utilesServDem.renovacionAutomatica(m_iip, m_isu, ut, oInfoDemAnterior, oInfoDemDatos, accionRenovacion, fechaPrevista, oInfoPfsPantalla);                        
                }
        

                InterfaceTV oTV = m_iip.getInterfaceTV();
                // Service "10A" is requested automatically only when the demand is registered in
                // the CA, collective 01 was deleted, no error exists yet, and DMD_SER_BOR_COL_EST
                // is "S".
                if (UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, oTV)){
                    if (UtilesInfo.contieneValor(aColEspBorrados, "01", "CAM_DEM_COD_COL_ESP",true)){          
            
                        String serElimEst = oTV.getValor("DMD_SER_BOR_COL_EST");

                        if (m_iip.getMapaMsgErrores().isEmpty() && serElimEst.equalsIgnoreCase("S")){
          
                            InfoSerRec infoSerRec = new InfoSerRec();
                            infoSerRec.put("CAM_DEM_COD_SER","10A");
                            infoSerRec.put("CAM_DEM_FOR_REQ","5");
                            infoSerRec.put("CAM_DEM_ESP",null);
                            infoSerRec.put("CAM_DEM_FAM_PRO_SER",null);
                            infoSerRec.put("CAM_DEM_ARE_CON_SER",null);
                            infoSerRec.put("CAM_DEM_GES_SOL",m_isu.getIdUsuario());
                            infoSerRec.put("CAM_DEM_TEX_DES_SER",null);

                            UtilesServidorDemServ oUtilServ = new UtilesServidorDemServ();
                            oUtilServ.solicitarAutoServDemanda(m_iip, m_isu, ut, oInfoDemDatos, infoSerRec);
                        }
                    }    
                }
      
                // Name and first surname are compared ignoring case. For the second surname, null
                // now with a value before counts as a change, and so does a non-null value that
                // differs; null in both counts as no change. Example: "X" changed to null sets the
                // flag.
                if (!((String)oInfoPfsDatos.get("CAM_PFS_NOM")).equalsIgnoreCase((String)oInfoPfsAntPantalla.get("CAM_PFS_NOM")) ||
                    !((String)oInfoPfsDatos.get("CAM_PFS_APE_1")).equalsIgnoreCase((String)oInfoPfsAntPantalla.get("CAM_PFS_APE_1")) ||
                    (oInfoPfsDatos.get("CAM_PFS_APE_2") == null && oInfoPfsAntPantalla.get("CAM_PFS_APE_2") != null) ||
                    (oInfoPfsDatos.get("CAM_PFS_APE_2") != null &&
                     !((String)oInfoPfsDatos.get("CAM_PFS_APE_2")).equalsIgnoreCase((String)oInfoPfsAntPantalla.get("CAM_PFS_APE_2")))){
                    m_emitirDarde = true;
                }        
                boolean cambiosPfs = utilesServDem.cambiosPfs(oInfoPfsDatos, oInfoPfsAntPantalla);
                if (cambiosPfs)
                    m_emitirDarde = true;
        
                if (bRenovacion)
                    m_emitirDarde = true;

                if (myLog.isDebugEnabled()) myLog.debug("m_emitirDarde: " + m_emitirDarde);
                        
                // This reads the same screen objects changed above, so billing sees the state and
                // collectives as they were sent for saving.
                InfoDem oInfoDem = (InfoDem)hDatosPantalla.get("infoDem");
                InfoDem oInfoDemAnt = (InfoDem)hDatosPantalla.get("infoDem_ant");          
                registrarFacturacion(oInfoDem, oInfoDemAnt, oInfoPfsDatos);      
            }  
            
            // The commit covers every step since the second begin. If something marked the
            // transaction for rollback, no commit is made here.
            if (utilesServDem.transaccionActiva(ut, oInfoError)) {
                if (myLog.isDebugEnabled()) myLog.debug("Hacemos el commit de demanda");
                ut.commit();                    
            }
            else {
                if (myLog.isDebugEnabled()) myLog.debug("La transacción esta marcada para rollback");
            }
            
            // Email confirmation and the COVID19 benefit query run only after the commit attempt,
            // and only when no error was recorded.
            if(oInfoError.isEmpty()){
              MantenPfs lMantenimientoPfs = new MantenPfs();
              lMantenimientoPfs.confirmarEmailPfs(m_iip, m_isu, (InfoPfs)hDatosPantalla.get("infoPfs_ant"), oInfoPfsDatos);
              
              UtilesServidorDem.consultarAnotarPrestacionesCOVID19(m_isu, oInfoPfsDatos, oInfoDemDatos, ut);
            }
          }
        }
        catch (DatosException de) {
          // A DatosException whose message is "INDICADORES DIFERENTES" gets its own message code;
          // every other DatosException gets the generic one.
          if ("INDICADORES DIFERENTES".equals(de.getMensaje())) {
            oInfoError.addError("CAM_ERR", "ERDEM0442");
          }
          else {
            oInfoError.addError("CAM_ERR", "ERDEM0002");
          }
          if (ut!=null){
            utilesServDem.marcaParaRollback(ut,oInfoError);
          }
          bRetorno = false;
        }
        catch (Throwable t){
          myLog.error("completarDemanda(). Excepción(2).\n " +
                      "hDatosPantalla:" + hDatosPantalla + "\n " +
                      "oInfoPfsDatos:" + oInfoPfsDatos + "\n " +
                      "oInfoDemDatos:" + oInfoDemDatos);
          // ERDEM0002 is added only when a transaction object exists.
          if (ut!=null){
            if (myLog.isDebugEnabled()) myLog.debug("Marcamos la transaccion para rollback en demanda");
            utilesServDem.marcaParaRollback(ut,oInfoError);
            oInfoError.addError("CAM_ERR", "ERDEM0002");
          }
          bRetorno = false;
        }
        finally{
              // The data map now holds only infoPfs, infoDem and contemplarAdv; the routing steps
              // that follow read contemplarAdv from it.
              m_iip.getDatos().clear();
              HashMap hDatos = new HashMap();
              hDatos.put("infoPfs", oInfoPfsDatos);
              hDatos.put("infoDem", oInfoDemDatos); 
              hDatos.put("contemplarAdv",contemplarAdv);
              m_iip.addDatos(hDatos);

              if (myLog.isDebugEnabled()) myLog.debug("Datos insertados" + m_iip.getDatos());
              if (myLog.isDebugEnabled()) myLog.debug("Salida de procesar completar demanda");

              try {
                // Releasing the facade can fail without changing the result; the failure is only
                // logged.
                if(ejbFachadaDem != null)
                    ejbFachadaDem.remove();
              }
              catch (Exception e) {
                  myLog.error("completarDemanda(). Excepción(3) al borrar la instancia del EJBFachadaDemanda");
              }
        }
       
        return bRetorno;
    }

    
     /**
      * Routes after COMPLETAR with the same blocking rule as prepararTransferenciaCompConfDema.
      * The success branch always goes to "demconsdema", with no confirmation screen, and records
      * emitirDarde.
      */
     private boolean prepararTransferenciaCompDema(){
         boolean bRetorno = true;
         // This read is outside the try, so a missing map throws out of the method. In
         // procesarCompletar's catch path that escapes the catch itself.
         HashMap hDatos = (HashMap) m_iip.getDatos(0);  
         String contemplarAdv = (String)hDatos.get("contemplarAdv");
         
         try{        
             InfoError oInfoError = m_iip.getMapaMsgErrores();
             InfoError oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();
                                                                                                                                                         
             if ((!oInfoError.isEmpty() && (oInfoError.size() != 1 || !m_iip.getMapaMsgErrores().contieneError("ERDEM0193"))) || 
                 (!oInfoErrorAdv.isEmpty() && (oInfoErrorAdv.isEmpty() || !contemplarAdv.equalsIgnoreCase("N")))) {
                 hDatos.put("moduloDest", "DEM");
                 hDatos.put("accionDest", "demcompdema");
             }                 
             else {
                 hDatos.put("emitirDarde", new Boolean(m_emitirDarde));
         
                 hDatos.put("moduloDest", "DEM");
                 hDatos.put("accionDest", "demconsdema");
                                         
             }
             
             if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
             if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));

         } 
         catch (Exception e){
             myLog.error("prepararTransferenciaCompDema(). Excepción.\n " +
                     "hDatos:" + hDatos);
             hDatos.put("moduloDest", "DEM");
             hDatos.put("accionDest", "demcompdema");
             bRetorno = false;
         }
         return bRetorno;
     }
         
    /**
     * Sends agenda message 203 only to the session's entity. The text id joins type, number and
     * letter with dashes: "A", "123" and "B" give "A-123-B", and a null part appears as "null".
     * The key comes from CAM_PFS_COD, so a null or non-numeric code makes the BigDecimal
     * constructor throw.
     */
    private void enviarMensajeAgenda(InfoPfs oInfoPfs) {
      String idEG = m_isu.getIdEntidadGestora();
      ArrayList aEG = new ArrayList();
      aEG.add(idEG);
      UtilesServidorDemAgenda utilesServDemAge = new UtilesServidorDemAgenda();
      HashMap hDatosMensaje = new HashMap();
      String tipoDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
      String numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
      String letraDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");              
      String idDem = tipoDoc + "-" + numDoc + "-" + letraDoc;
      hDatosMensaje.put("CAM_DEM_IDE_DEM", idDem);
      // The billing action slot here carries the request key, not the "103" used in
      // registrarFacturacion.
      hDatosMensaje.put("ADM_AF_ACC_FAC", m_iip.getClave());
      hDatosMensaje.put("ADM_AF_FEC_ACC", UtilesServidorReglas.getFechaSistemaAsString());            
      String idDemPK = (String)oInfoPfs.get("CAM_PFS_COD");
      BigDecimal idPK = new BigDecimal(idDemPK);
      BigDecimal idMensaje = new BigDecimal("203");
      utilesServDemAge.enviarMensajeAgenda(m_iip,aEG,idMensaje,idPK,hDatosMensaje,m_isu);      
    }
    
    /**
     * Finds the training row whose type, area, family and specialty equal those of the given row.
     * equals is called on the stored row's values, so a null in any of those four fields there
     * throws. With no match it returns a new empty map, not null, so callers can write to the
     * result without a check.
     */
    private HashMap obtenerFormacionOcupacional(InfoDem infoDem, HashMap infoForOcu) {
        List formOcup = infoDem.getFormacionOcupacional();
        
        for (int i = 0; i < formOcup.size(); i++) {
            HashMap hInfoForOcu = (HashMap) formOcup.get(i);
            if (hInfoForOcu.get("CAM_DEM_IND_TIP_FOR").equals(infoForOcu.get("CAM_DEM_IND_TIP_FOR")) && 
                hInfoForOcu.get("CAM_DEM_ARE_CON").equals(infoForOcu.get("CAM_DEM_ARE_CON")) && 
                hInfoForOcu.get("CAM_DEM_FAM_PRO").equals(infoForOcu.get("CAM_DEM_FAM_PRO")) && 
                hInfoForOcu.get("CAM_DEM_ESP_FOR").equals(infoForOcu.get("CAM_DEM_ESP_FOR")))
                return hInfoForOcu;
        }
        return new HashMap();
    } 

    /**
     * Unlike the other flows, this one expects getDatos(0) to be the InfoDem itself rather than a
     * map. Only when the remote query returns true is the list replaced with that single object.
     * An exception adds ERDEM0002 and is logged only at debug level.
     */
    private InterfaceInfoProceso procesarConsultarActividadEconomica(){
        try{
            if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsultarActividadEconomica");

            InfoDem oInfoDem = (InfoDem) m_iip.getDatos(0);
            boolean bActEco = new UtilesServidorDem().consultarActividadEconomicaRemoto(m_iip, m_isu, oInfoDem);
            if (bActEco) {
                m_iip.getDatos().clear();
                m_iip.addDatos(oInfoDem);
            }
            if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());

        } catch (Exception e){
            if (myLog.isDebugEnabled()) myLog.debug(e+"procesarConsulta(). Excepción."+
                                                    "\n m_iip.getDatos():"+m_iip.getDatos()
                                                    );
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        return m_iip;   
    }        
   
}

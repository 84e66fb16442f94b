/*
 * Handles the consultation step of the 012 process: it identifies a person, checks their local
 * demand and PIN, and then chooses the next screen. realizaAccion runs
 * processarConsultaProcessos012 for the CONSULTA key, which calls consultaDadesProcessos012 and
 * then prepararTransferenciaConsultaProcessos012, in that order. The consultation reads the screen
 * map at datos index 0 and records every problem as a key in the shared error map. In its finally
 * block it replaces all datos with a new map holding infoPfs and infoDem. The redirect step then
 * reads that new map and the error map to set moduloDest and accionDest.
 */
package net.zalritra.dem;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FachadaGestorCom;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.FactoriaErrores;

import org.apache.log4j.Logger;

public class SrvProcessos012 implements InterfaceAcciones {
    
    /**
     * Shared by every method: its key selects the action, datos carries the screen map in and the
     * result map out, and its error map decides the redirect.
     */
    InterfaceInfoProceso m_iip;
    InterfaceSesionUsuario m_isu;
    SessionContext m_sc;
    Logger myLog=Logger.getLogger(getClass());
    
    public SrvProcessos012(InterfaceInfoProceso iip,
            InterfaceSesionUsuario isu,SessionContext sc)
    {
        m_iip = iip;
        m_isu = isu;
        m_sc = sc;
    }

    public InterfaceInfoProceso realizaAccion(){

        try{
            String accion = m_iip.getClave();

            // A null key makes equals throw, which the catch below turns into ERDEM0002; any key
            // other than CONSULTA does nothing.
            if (accion.equals("CONSULTA")) {
               processarConsultaProcessos012();
            }
        } catch(Exception e) {
            myLog.error("realizaAccion(). Excepción.\n" +
                    "m_iip.getClave():"+m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        
        return m_iip;
    }


    private void processarConsultaProcessos012()
    {
       if (myLog.isDebugEnabled()){
            myLog.debug("Entrant al metode processarConsultaProcessos012");
        }    
       // Order matters: the redirect reads the datos map that the consultation rebuilds in its
       // finally block.
       consultaDadesProcessos012();
       prepararTransferenciaConsultaProcessos012();
       if (myLog.isDebugEnabled()){
            myLog.debug("Sortint del metode processarConsultaProcessos012");
        }    
    }

    
    /**
     * Errors are never thrown to the caller; each failure adds a key to the error map, and later
     * checks depend on whether that map is still empty.
     */
    public void consultaDadesProcessos012()
    {
        if (myLog.isDebugEnabled()){
            myLog.debug("Entrant al metode consultaDadesProcessos012");
        }
        
        // This cast and lookup sit outside any try here, so a missing or mistyped screen map
        // propagates to realizaAccion and skips the rebuild of datos.
        HashMap hDadesPantalla = (HashMap)m_iip.getDatos(0);
        InfoPfs oInfoPfsPantalla =
            (InfoPfs) hDadesPantalla.get("infoPfs");
        EJBFachadaDemanda ejbFachadaDem = null;
        InfoDem infoDem = new InfoDem();
        // infoPfs and infoDem start as empty objects, so the finally block has values to store
        // even when the lookups fail.
        InfoPfs infoPfs = new InfoPfs();
        InfoError oInfoError = m_iip.getMapaMsgErrores();
        InfoError oInfoErrorPRO = m_iip.getMapaMsgInformativos();
        ConsultasPfs lconsultasPfs = null;

        //1. CONSULTAMOS LOS DATOS DE LA PERSONA
        try {
            lconsultasPfs = new ConsultasPfs();
            // The person lookup takes the screen's InfoPfs along with the process info and
            // session.
            infoPfs = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);
            FactoriaErrores factoria = new FactoriaErrores(
                    infoPfs,
                    oInfoError,
                    m_iip.getModulo(),
                    m_iip.getProceso(),
                    m_iip.getClave());
             // Translates the rule errors held in infoPfs into screen error keys in oInfoError;
             // any key added here blocks the demand lookup below.
             factoria.getReglasErroresEECC().traduceAErroresPantalla();
            m_iip.getProceso();
        }
        catch (Exception e) {
            // The exception is written to the log only when debug is enabled, but ERDEM0002 is
            // added either way.
            if (myLog.isDebugEnabled()) {
                myLog.error(e +
                        "consultaDadesProcessos012(). Errors durant la consulta de les dades de la persona fisica." +
                        "\nm_iip.getDatos(0):" + m_iip.getDatos(0));             
            }
            oInfoError.addError("ERDEM0002");            
        }

        // The demand lookup runs only while the error map is empty; otherwise infoDem stays the
        // new empty InfoDem stored in finally.
        try {
            //Si todo va bien consultaremos si tiene o no
            // una demanda tramitada en esta entidad

            if (oInfoError.isEmpty()){
                ejbFachadaDem =
                    FactoriaDemanda.getFachadaDemanda();
                String szTipoDocumento =
                    (String)infoPfs.get("CAM_PFS_TIP_DOC");
                String szNumeroDocumento =
                    (String)infoPfs.get("CAM_PFS_NUM_DOC");
                String szLetraDocumento =
                    (String)infoPfs.get("CAM_PFS_LET_DOC");
                try {
                    // Looks up the local demand by the person's document type, number and letter,
                    // taken from the infoPfs found above.
                    infoDem = ejbFachadaDem.consultarLocal(
                            szTipoDocumento,
                            szNumeroDocumento,
                            szLetraDocumento,
                            m_isu,
                            m_iip.getModulo(),
                            m_iip.getProceso());
                    if (infoDem.getExiste()) {
                        // A null state here throws inside the inner try and ends as ERROR GENERAL
                        // DATOS.
                        String estadoDemandaLocal = (String) infoDem
                                .get("CAM_DEM_EST_DEM");
                        // si la demanda está en estado T, O o H
                        if (estadoDemandaLocal.equals("T") ||
                                estadoDemandaLocal.equals("O") ||
                                estadoDemandaLocal.equals("H")) {
                            // States T, O and H give ERDEM0081, the same key as a demand that does
                            // not exist.
                            oInfoError.addError("ERDEM0081");
                        } else {
                             // si la demanda está en estado N
                            if (estadoDemandaLocal.equals("N")){
                                // State N gives ERDEM0078, and no PIN check or notification
                                // follows.
                                oInfoError.addError("ERDEM0078");
                            } else {                                                               
                                // Any other state goes on to the PIN check: a demand PIN that
                                // differs from the screen's CAM_PFS_PIN, or a missing demand PIN,
                                // records an audit action for the person and adds ERDEM0431.
                                if (infoDem.get("CAM_CCAA_DEM_PIN")!=null){
                                    String szPIN =
                                        (String)infoDem.get("CAM_CCAA_DEM_PIN");
                                    // A null screen PIN never equals a stored PIN, so it counts as
                                    // a mismatch.
                                    if (!szPIN.equals(oInfoPfsPantalla.get("CAM_PFS_PIN"))){
                                        registrarAccioAuditoriaTrucada012PinErroni(
                                                (String)infoDem.get("CAM_PFS_COD"));
                                        oInfoError.addError("ERDEM0431");                                    
                                    }
                                } else{
                                    //Sin PIN en la demanda se trata como PIN erróneo
                                    registrarAccioAuditoriaTrucada012PinErroni(
                                            (String)infoDem.get("CAM_PFS_COD"));
                                    oInfoError.addError("ERDEM0431");
                                }
                                // With only ERDEM0431 present the map is not empty, but it lacks
                                // ERPFS0048, so the condition is true and the notification is
                                // still sent; only ERPFS0048 suppresses it.
                                if (oInfoError.isEmpty() || 
                                        !oInfoError.contieneError("ERPFS0048")) {
                                    FachadaGestorCom gestorcom = new FachadaGestorCom(m_isu);
                                    HashMap datos = new HashMap();
                                    if (infoDem != null && infoDem.getExiste()){
                                        // The managing entity is copied from the demand found
                                        // above.
                                        datos.put("CAM_DEM_ID_ENT_GES_IA",infoDem.get("CAM_DEM_ID_ENT_GES_IA"));
                                    }
                                    else{
                                        datos.put("CAM_DEM_ID_ENT_GES_IA",m_isu.getIdEntidadGestoraGenerica());
                                    }
                                    datos.put("CAM_PFS_COD",infoDem.get("CAM_PFS_COD"));
                                    datos.put("GCC_TIP_MED_CON","321");
                                    GestorComunicaciones gc = new GestorComunicaciones(); 
                                    // Sends the reception notice through a new
                                    // GestorComunicaciones with the entity, person code and
                                    // contact medium gathered in datos.
                                    gestorcom.notificarRecepcion(gc, datos);
                                }
                            }
                        }
                    } else {
                        oInfoError.addError("ERDEM0081");
                    } 
                                   
                } catch (Exception e) {
                    if (myLog.isDebugEnabled()) {
                        myLog.error(e +
                        "consultaDadesProcessos012(). Errors durant la consulta de les dades de la demanda." +
                        "\nm_iip.getDatos(0):" + m_iip.getDatos(0));         
                    }
                    // Any failure inside the demand checks, including the notification, adds this
                    // literal key instead of a coded one.
                    oInfoError.addError("ERROR GENERAL DATOS");
                }    
            }
        } catch (Exception e) { 
            if (myLog.isDebugEnabled()) {
                myLog.error(e +
                        "consultaDadesProcessos012(). Errors durant la consulta de les dades de la demanda." +
                        "\nm_iip.getDatos(0):" + m_iip.getDatos(0));      
            }
            // Reached by failures outside the inner try, such as the facade factory throwing.
            oInfoError.addError("CAM_ERR", 
                    "ERDEM0002");
        }finally{
            // The original screen map is discarded; afterwards datos index 0 is the new map with
            // infoPfs and infoDem, which the redirect step relies on.
            m_iip.getDatos().clear();

            // Actualizar datos
            HashMap hDatos = new HashMap();
            hDatos.put("infoPfs",infoPfs);
            hDatos.put("infoDem",infoDem);
            m_iip.addDatos(hDatos);
            // The facade exists only if the demand lookup ran; remove failures are logged at debug
            // level and otherwise ignored.
            if (ejbFachadaDem != null) {
                try {
                    ejbFachadaDem.remove();
                } catch (RemoteException e) {
                    if (myLog.isDebugEnabled()){
                        myLog.debug(getClass().getName() + "| " + e.getMessage());
                    }
                }catch (RemoveException e) {
                   if (myLog.isDebugEnabled()){
                        myLog.debug(getClass().getName() + "| " + e.getMessage());
                    }
                }
            }
	        if (myLog.isDebugEnabled()){
	            myLog.debug("Sortint del metode consultaDadesProcessos012");
	        }	
         }                
    } 
    
    
/**
 * Prepara el redirect: a la pantalla de identificación si se ha producido
 * algún error al consultar los datos, o a la pantalla de consulta en caso contrario.
 * 
 */ 
    private void prepararTransferenciaConsultaProcessos012() {

        // This is the map built in the consultation's finally block, so the redirect keys are
        // added alongside infoPfs and infoDem.
        HashMap hDatos = (HashMap) m_iip.getDatos(0);
        InfoError oInfoError = m_iip.getMapaMsgErrores();
        // Any error key, including ERDEM0431 after a sent notification, sends the user back to the
        // identification screen; only an empty error map leads to demprocessos012.
        if (!oInfoError.isEmpty()) {
               hDatos.put("moduloDest", "DEM");                
               hDatos.put("accionDest","demprocessos012iden");
        } else {
            hDatos.put("moduloDest","DEM");
            hDatos.put("accionDest","demprocessos012");
        }
        
        if (myLog.isDebugEnabled()) {
            myLog.debug("moduloDest" + hDatos
                    .get("moduloDest"));
        }

        if (myLog.isDebugEnabled()) {
            myLog.debug("accionDest" + hDatos
                    .get("accionDest"));
        }
    }
  

    /**
     * Records audit action type 18 for the given person through the demand facade, using the
     * session's audit data and a transactional connection. Every exception is logged at debug
     * level only, so a failed audit never stops the caller from adding ERDEM0431. The connection
     * is closed and the facade removed in finally, whatever happened before.
     */
    private void registrarAccioAuditoriaTrucada012PinErroni(String szPerCod){
        
        Connection conexion = null;
        EJBFachadaDemanda ejbFachadaDem = null;
        UtilidadesDatos utiles = UtilidadesDatos.getInstancia();
        
        try {
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            Map auditoria = utiles.rellenarAuditoria(m_isu);
            conexion = utiles.getConnectionTX();
            ejbFachadaDem.insertarTipoAccion(conexion,
                    szPerCod,
                    "18",
                    auditoria);  
        } catch (DatosException e) {
            if (myLog.isDebugEnabled()) {
                myLog.debug(getClass().getName() + "| " 
                        + e.getMessage());
            }
        } catch (RemoteException e) {
            if (myLog.isDebugEnabled()) {
                myLog.debug(getClass().getName() + "| " 
                        + e.getMessage());  
            }
        } catch (Exception e) {
            if (myLog.isDebugEnabled()) {
                myLog.debug(getClass().getName() + "| " 
                        + e.getMessage());
            }
        } finally {
            try {
                utiles.closeConnection(conexion);
            } catch (DatosException e) {
                if (myLog.isDebugEnabled()) {
                    myLog.debug(getClass().getName() + "| " 
                            + e.getMessage());
                }
            }
            // Runs after the close attempt even when closing threw DatosException, since that
            // exception is caught just above.
            UtilsServidor.removeEJB(ejbFachadaDem, myLog);
        }
    }

}

/*
 * Handles the IGUALAR_HISTORIALS_DMD process by passing one demand's data to the demand facade's
 * igualarHistorial. realizaAccion checks the process name, and only for that value does
 * igualarHistoriales read the document identifiers, history type, module, process and two flags
 * from the first data map. Any failure, including errors carried in the returned InfoList, becomes
 * the ERDEM0002 error with the process data cleared. The facade is removed afterwards whether or
 * not the call succeeded.
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoList;

import org.apache.log4j.Logger;

public class SrvIgualarHistorialesDmd {
    
    InterfaceInfoProceso infoProceso;
    InterfaceSesionUsuario infoUsuario;
    SessionContext m_sc;
    Logger myLog = Logger.getLogger(this.getClass());
    
    /** Creates a new instance of SrvIgualarHistorialesDmd */
    public SrvIgualarHistorialesDmd(InterfaceInfoProceso iipro, InterfaceSesionUsuario isu, SessionContext sc) {
        infoProceso = iipro;
        infoUsuario = isu;
        m_sc = sc;
    }
    
    public InterfaceInfoProceso realizaAccion(){
        
        if (myLog.isDebugEnabled())
            myLog.debug(">>>>> SrvIgualarHistorialesDmd.realizaAccion()");
        String clave = infoProceso.getClave();
        if (myLog.isDebugEnabled())
            myLog.debug("clave al entrar en realizaAccion: " + clave);
        
        String proceso = infoProceso.getProceso();
        if (myLog.isDebugEnabled())
            myLog.debug("proceso al entrar en realizaAccion: " + proceso);
        
        try {
            // Any other process name returns infoProceso untouched, with no error added.
            if ("IGUALAR_HISTORIALS_DMD".equals(proceso)) {
                this.igualarHistoriales();
            }
        } catch (Exception e) {
            // Exceptions are only logged here; errors meant for the caller are recorded inside
            // igualarHistoriales.
            myLog.error(this, e);
        }
        if (myLog.isDebugEnabled())
            myLog.debug("Clave Error:"+clave);
        return infoProceso;
    }
    
    
    /**
     * Iguala los historiales de la demanda indicada en los datos del proceso.
     *
     * @return infoProceso
     */
    private InterfaceInfoProceso igualarHistoriales() {
        EJBFachadaDemanda fachada = null;        
        Map infoDatos = new HashMap();
        InfoList resultado = new InfoList();
        
        try{
            infoDatos = (Map)infoProceso.getDatos(0);
            fachada = FactoriaDemanda.getFachadaDemanda();
            
            String tipDoc = (String)infoDatos.get("CAM_PFS_TIP_DOC");            
            String numDoc = (String)infoDatos.get("CAM_PFS_NUM_DOC");
            String letDoc = (String)infoDatos.get("CAM_PFS_LET_DOC");
            String tipoHist = (String)infoDatos.get("CAM_DEM_HIST_TIP");
            
            //parametros para la transaccion
            String modulo = (String)infoDatos.get("MODULO");
            // MODULO and PROCESO are taken from the data map, not from infoProceso.getProceso(),
            // and are passed on as the transaction parameters.
            String proceso = (String)infoDatos.get("PROCESO");
            
            //boolean para el modo de efectuar la comparacion
            String sCompFechaIgua = (String)infoDatos.get("COMPARAFECHA");
            // Both flags default to true, and only the value "N" in any letter case turns them
            // off, so null, "S" or any other text leaves them on.
            boolean compFechaIgua = true;
            if (sCompFechaIgua!=null && "N".equalsIgnoreCase(sCompFechaIgua)){
            	compFechaIgua = false;
            }            
            
            //boolean para la consulta de la demanda
            String sSoloDmd = (String)infoDatos.get("EXISTEDMD");
            boolean soloDmd = true;
            if (sSoloDmd!=null && "N".equalsIgnoreCase(sSoloDmd)){
                soloDmd = false;
            }
            
            resultado = fachada.igualarHistorial(tipDoc, numDoc, letDoc, tipoHist, modulo, proceso, compFechaIgua,soloDmd, infoUsuario);
            
            // A result that carries errors is treated like an exception, so it reaches the same
            // catch and produces ERDEM0002.
            if (resultado != null && resultado.getErrores() != null && !resultado.getErrores().isEmpty()){
                throw new DatosException("ERROR GENERAL DATOS");
            }
            
            
        } catch (Exception e) {
            myLog.error(this, e);
            infoProceso.getMapaMsgErrores().addError("ERDEM0002");
            // Clearing the data leaves the caller with only the error code, without the input
            // identifiers.
            infoProceso.getDatos().clear();
        } finally {
            // remove() has its own try, so a failure while releasing the facade is only logged and
            // cannot replace the outcome already recorded.
            try {
                if (fachada!= null){
                    fachada.remove();
                }
            } catch (Exception e1) {
                myLog.error(this, e1);
            }
        }
        
        // This is the same infoProceso object realizaAccion already holds, and realizaAccion
        // ignores the returned value.
        return infoProceso;
    }
}

/*
 * Runs the automatic batch load of sanctionable non-renewal demands. realizaAccion starts the load
 * only when the process key is null. The load gets a demand facade and lets it process the demands
 * while passing it an error list. It then joins that list into newline-separated text and hands
 * the processed count, the error count and the text to UtilesServidorReglas.getResultMap. The
 * facade is released in a finally block, and failures become error keys on the process info
 * instead of propagating.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.zalritra.adm.accesoDatos.SiParamSancionsCausesPrest;
import net.zalritra.adm.accesoDatos.SiParamSancionsColEspe;
import net.zalritra.comunes.UtilesServidorReglas;

import org.apache.log4j.Logger;

public class SrvProcAutoSancionsNoRenovacio {
    
    protected InterfaceInfoProceso iip = null;
    protected InterfaceSesionUsuario isu = null;
    
    Logger myLog = Logger.getLogger(getClass());
    
    /**
     * Creador.
     * @param iip
     * @param isu
     */
    public SrvProcAutoSancionsNoRenovacio(
            InterfaceInfoProceso iip,
            InterfaceSesionUsuario isu) {
        
        this.iip = iip;
        this.isu = isu;

    }
    
    /**
     * Returns the same process info it was built with, carrying either the load result or the
     * error keys added on failure.
     */
    public InterfaceInfoProceso realizaAccion(){

        String clave = iip.getClave();
        
        try{
           
            // Only a null key triggers the load; any other key returns iip untouched, with no
            // error added.
            if (null == clave) {
                return ejecutarCargaAutomaticaSancionsNoRenovacio();
            }
        } catch(Exception e) {
            myLog.error(e + "realizaAccion(). Excepción." +
                    "\n m_iip.getProceso():"+iip.getProceso());
            // Any exception reaching here is logged with the process name and recorded as
            // ERDEM0002 under CAM_ERR.
            iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0002");
        }
        
        return iip;
    }
    /**
     * Rutina principal que ejecuta todo el proceso de la carga automatica de
     * demandas para sancions_no_renovacio
     */
    private InterfaceInfoProceso ejecutarCargaAutomaticaSancionsNoRenovacio() 
    {
        EJBFachadaDemanda fachada = null;
        SiParamSancionsCausesPrest siParamSanNoRenCau = 
            SiParamSancionsCausesPrest.getInstance();
        SiParamSancionsColEspe siParamSanNoRenTip = SiParamSancionsColEspe.getInstance();
        List<String> errores = new ArrayList<String>();   
        List<Map<String,String>> paramCauses = null;
        List<Map<String,String>> paramColEspe = null;
        int countTotal = 0;
        
        
        if (myLog.isDebugEnabled()) {
            myLog.debug("SrvProcAutoSancions.ejecutarCargaAutomaticaSancionsNoRenovacio()");
        }
        
        try {   
                //Persistimos
                fachada = FactoriaDemanda.getFachadaDemanda();
                // The return value is the processed total; errores goes in empty and is read
                // afterwards for the error count and text, so it carries whatever the facade added
                // to it.
                countTotal = fachada.cargarDemandasSancionablesNoRenovacio(
                         isu, errores);
                        
                StringBuffer fileContent = getErrorFileContent(errores);
                if (myLog.isDebugEnabled()) {
                    myLog.debug("Després fileContent: " + fileContent.length());
                }
                UtilesServidorReglas.getResultMap(
                            isu, iip, countTotal, errores.size(), fileContent);

        }    
        catch (Exception e) {
            myLog.error(e + "ejecutar(). Excepción(2).");
            // A failure anywhere in the load, including building the result, is reported with the
            // generic batch error key, and the method still returns iip.
            iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
        }
        finally{
            // fachada stays null if the factory threw; a failing remove is only logged, so it
            // cannot replace the load's outcome.
            if (fachada != null) {
                try {
                    fachada.remove();
                } catch (Exception e) {
                    myLog.error(e);
                }
            }
        }
        
            
        return iip;
    }
    /**
     * Genera y relena un StringBuffer sequencialmente col.ocantlo los textos de
     * errores uno debajo de otro.
     * @param koList List de errores string
     * @return StringBuffer fileContent es el texto que contiene todos los 
     * errores.
     */
    public StringBuffer getErrorFileContent (List<String> koList) {

        if (myLog.isDebugEnabled()) {
            myLog.debug("getErrorFileContent()");
        }
        StringBuffer fileContent = new StringBuffer();       
        // Each entry is followed by a newline, the last one included: ["A", "B"] gives "A\nB\n",
        // and an empty list gives an empty buffer.
        Iterator demIterator = koList.iterator();
        while (demIterator.hasNext()){
            fileContent.append(demIterator.next()).append("\n");
        }
        return fileContent;
    }
}

/*
 * Runs the automatic demand-value calculation as a single facade call and reports the outcome
 * through the process info m_iip passed to the constructor. realizaAccion delegates to ejecutar,
 * which absorbs its own failures, so realizaAccion's catch only sees exceptions that escape that
 * handling.
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;

import org.apache.log4j.Logger;

/**
 * class SrvProcAutoCalcValoDema Proceso automático para el cálculo de los
 * valores de las demandas
 * 
 */
public class SrvProcAutoCalcValoDema
{

    /** logger */
    Logger myLog = Logger.getLogger(this.getClass());
    
    
    /** info del proceso */
    protected InterfaceInfoProceso m_iip = null;

    /** info del usuario */
    protected InterfaceSesionUsuario m_isu = null;

    /**
     * Constructor
     * 
     * @param _iip
     *            InterfaceInfoProceso
     * @param _isu
     *            InterfaceSesionUsuario
     */
    public SrvProcAutoCalcValoDema(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu)
    {
        m_iip = _iip;
        m_isu = _isu;
    }

    public InterfaceInfoProceso realizaAccion()
    {
        try
        {
            return ejecutar();
        }
        catch (Exception e)
        {
            myLog.error(e + "realizaAccion()." + " Excepción." + "\n" + " m_iip.getProceso():" + m_iip.getProceso());
            // Any escaping exception becomes the CAM_ERR/ERDEM0002 error entry, so the caller
            // always gets m_iip back instead of an exception.
            m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
            if (myLog.isDebugEnabled())
            {
                myLog.debug("Informacion del proceso devuelto" + m_iip);
            }
            return m_iip;
        }
    }


    private InterfaceInfoProceso ejecutar() throws DatosException
    {
        if (myLog.isDebugEnabled()) myLog.debug("SrvProcAutoCalcValoDema::ejecutar() ");

        EJBFachadaDemanda fachada = null;
        try
        {
            
            fachada = FactoriaDemanda.getFachadaDemanda();
            // All the work happens inside the facade with the user session, and no counts come
            // back, so the finalization map below reports fixed "0" values.
            fachada.procAutoCalculsValorsDemanda(m_isu);
            Map<String, String> hmFi = new HashMap<String, String>(); // hashmap con los datos a mostrar en el mensaje de finalización
            hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");            
            hmFi.put("TOTAL", "0");
            hmFi.put("OK", "0");
            m_iip.addDatos(hmFi);
        }
        catch (Exception e)
        {
            // The failure is recorded as ERR_BATCH_GENERAL and not rethrown; the finalization map
            // then carries the key KO instead of OK.
            myLog.error(e + "ejecutar(). Excepción(2).");
            m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
            Map<String, String> hmFi = new HashMap<String, String>(); // hashmap con los datos a mostrar en el mensaje de finalización
            hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO"); 
            hmFi.put("TOTAL", "0");
            hmFi.put("KO", "0");
            m_iip.addDatos(hmFi);
        }
        finally
        {

            // fachada is still null if the factory call failed, and then there is nothing to
            // release; an error from remove() is only logged so it cannot replace the result.
            if (fachada != null)
            {
                try
                {
                    fachada.remove();
                }
                catch (Exception e)
                {
                    myLog.error(e);
                }
            }

        }
        return m_iip;
    }
}

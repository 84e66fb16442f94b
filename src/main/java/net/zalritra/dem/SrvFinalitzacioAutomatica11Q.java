/*
 * Runs the automatic 11Q finalisation batch as a single facade call inside one user transaction,
 * then turns the facade's result into a completion message on the process info. The facade returns
 * a map holding the successful and failed record lists under OK and KO, and the record count as a
 * string under TOTAL. When any record failed, an attachment listing the failed demands is built
 * and the counts are added to it. A general failure records ERR_BATCH_GENERAL and rethrows;
 * realizaAccion then adds the ERDEM0002 error and returns normally.
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;

import org.apache.log4j.Logger;

public class SrvFinalitzacioAutomatica11Q {

    Logger myLog = Logger.getLogger(this.getClass());

    protected InterfaceInfoProceso m_iip = null;
    protected InterfaceSesionUsuario m_isu = null;
    
    public SrvFinalitzacioAutomatica11Q(InterfaceInfoProceso _iip , InterfaceSesionUsuario _isu) {
        m_iip = _iip;
        m_isu = _isu;
    }

    /**
     * Dispatches only when the process name is exactly FINALIZTZACIO_AUTOMATICA_11Q; any other
     * name returns the process info unchanged with no message added. A null process name throws
     * here and is reported as ERDEM0002.
     */
    public InterfaceInfoProceso realizaAccion() {
        try {
            if (myLog.isDebugEnabled())
                myLog.debug("llegamos al servidor");        
            String sProceso = m_iip.getProceso();
            if (myLog.isDebugEnabled())
                myLog.debug("Servidor de Finalitzaci\u00f3 Autom\u00e0tica 11Q. Proceso: " + sProceso);        
            
            if (sProceso.equals("FINALIZTZACIO_AUTOMATICA_11Q")) {
                return procesarFinalitzacioAutomatica11Q();
            }
        }
        catch (Exception e) {

            // The exception is logged and turned into an error code on the process info instead of
            // being rethrown, so the caller always gets m_iip back.
            myLog.error(e + "realizaAccion(). Excepci\u00f3n." + "\n m_iip.getProceso():" + m_iip.getProceso());
            m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
        }
        if (myLog.isDebugEnabled())
            myLog.debug("Informacion del proceso devuelto" + m_iip);  
        return m_iip;
    }

    public InterfaceInfoProceso procesarFinalitzacioAutomatica11Q() throws DatosException {
         
        if (myLog.isDebugEnabled())
            myLog.debug("procesarFinalitzacioAutomatica11Q ");
        
        UserTransaction ut = null;
        EJBFachadaDemanda fachada = null;
        UtilesServidorDem util = new UtilesServidorDem();
        try {
            fachada = FactoriaDemanda.getFachadaDemanda();
            ut = FactoriaConexiones.getUserTransaction();
           
            // All finalisation work is one transaction. Any exception from finalitzacioAuto11Q
            // leaves it active, and the finally block then rolls back everything the call did.
            ut.begin();            
            Map retorno = fachada.finalitzacioAuto11Q(m_isu);            
            ut.commit();
            
            List lstOK = (List) retorno.get("OK");
            // The code below requires the KO list to be present. If it is missing, the resulting
            // exception takes the general-error path even though the work is already committed.
            List lstKO = (List) retorno.get("KO");
            String total = (String) retorno.get("TOTAL");
           
                        
           if (lstKO.size() == 0) {
                if(myLog.isDebugEnabled())
                    myLog.debug("procesarFinalitzacioAutomatica11Q(), han ido todas bien");
                m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
                HashMap hmFi = new HashMap();
                hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
                hmFi.put("TOTAL", total);
                // With no failures, OK is the facade's TOTAL string as given.
                hmFi.put("OK", total);
                m_iip.addDatos(hmFi);
           }
           else if (lstKO.size() > 0) {                
                if(myLog.isDebugEnabled())
                    myLog.debug("procesarFinalitzacioAutomatica11Q(), NO han ido todas bien");

                if(myLog.isDebugEnabled())
                    myLog.debug("procesarFinalitzacioAutomatica11Q() Prepara el adjunto para el msj de finalizacion");
                HashMap hmFi = new HashMap();
                hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");

                UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
                // The returned map replaces hmFi, so the counts and ATTACH text below are added to
                // the attachment map built from the failed records.
                hmFi = uServDemAge.crearAdjuntoMensajeDemandas(lstKO, "CAM_DEM_CAU_SIT_ACT", m_iip, m_isu);                

				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
				hmFi.put("TOTAL", total);
				hmFi.put("OK", String.valueOf(lstOK.size()));
				hmFi.put("KO", String.valueOf(lstKO.size()));				
				hmFi.put("ATTACH", ".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");				
				m_iip.addDatos(hmFi);
           }           
		} catch (Exception e) {
			// Reports TOTAL and KO as "0" whatever the facade did, then rethrows for realizaAccion
			// to handle.
			myLog.error(e + "procesarFinalitzacioAutomatica11Q(). Excepción(2).");
			m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
			HashMap hmFi = new HashMap();
			hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
			hmFi.put("TOTAL", "0");
			hmFi.put("KO", "0");
			m_iip.addDatos(hmFi);

			throw new DatosException("ERROR GENERAL DATOS");
		} finally {
			// Cleanup failures are only logged at debug level, so they never replace the result or
			// the rethrown exception.
			if (fachada!=null)
			    try {
                    fachada.remove();
                }
                catch (Exception e1) {
                    if (myLog.isDebugEnabled())
                        myLog.debug(this.getClass().getName() + ": " + e1.getMessage());
                }
			// A transaction is still active only when the failure came between begin and commit;
			// in that case the whole finalisation is undone.
			if ((ut != null) && FactoriaConexiones.transaccionActiva(ut)) {
				try {
					ut.rollback();
				} catch (Exception e) {
				    if (myLog.isDebugEnabled())
				        myLog.debug(this.getClass().getName() + ": " + e.getMessage());
				}
			}
		}
		return m_iip;
	}    
}

/*
 * Handles the "CONSULTA" action of the service-history screen without querying data itself:
 * procesarConsulta only writes into the first data map the destination module "DEM" and action
 * "demhistserv", to which the client is sent next. realizaAccion returns the same process object
 * for every key, adding ERDEM0002 if an exception escapes.
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;

import org.apache.log4j.Logger;

/**
 * Servidor para la pantalla de Historial de Servicios de Demanda.
 */
public class SrvHistorialServicios implements InterfaceAcciones{

	Logger myLog = Logger.getLogger(this.getClass());

	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;

	public SrvHistorialServicios (InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc) {
		this.m_iip = iip;
		m_isu = isu;
		m_sc = sc;

	}

	public InterfaceInfoProceso realizaAccion(){
		try {
			String lsaccion = (String) m_iip.getClave();

			if (lsaccion.equals("CONSULTA")){
				return procesarConsulta();
    		}
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepción.\n"+
					" m_iip.getClave():"+ m_iip.getClave());	
        	// The single-argument addError is used here, unlike the CAM_ERR form in
        	// procesarConsulta of the sibling servers.
        	m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }		
		return m_iip;
	}

	private InterfaceInfoProceso procesarConsulta() {

        if (myLog.isDebugEnabled()) myLog.debug("START InterfaceInfoProceso procesarConsulta()");

        try {
	        // Obtiene la información recibida desde el cliente.
	        HashMap hmDatos=new HashMap<>((Map)m_iip.getDatos(0));

	        if (myLog.isDebugEnabled()) myLog.debug("Datos recibidos del cliente" + hmDatos);

	        // The boolean result is not checked; whichever destination was written is what the
	        // client receives.
	        prepararTransferenciaConsulta();
        } catch (Exception e) {
			// Failures here are only logged, so no message code reaches the client.
			myLog.error("procesarConsulta(). Excepción.\n"+
					" m_iip.getDatos(0):"+ m_iip.getDatos(0));	
	    }
        
        if (myLog.isDebugEnabled()) myLog.debug("END InterfaceInfoProceso procesarConsulta()");
        return m_iip;
	}


	/**
	 * lbreturn is still true at the check, so the normal destination is always attempted;
	 * "demhistserviden" and false result only when that write throws.
	 */
	private boolean prepararTransferenciaConsulta(){
		boolean lbreturn = true;
		if (myLog.isDebugEnabled()) myLog.debug("START boolean prepararTransferenciaConsulta()");
				
		HashMap hmDatos = (HashMap) m_iip.getDatos(0);
		try {
				// Destino de la redirección tras la consulta
				if (lbreturn) {
					hmDatos.put("moduloDest", "DEM");
					hmDatos.put("accionDest", "demhistserv");
				}
		} catch (Exception e) {
			myLog.error("prepararTransferenciaConsulta(). Excepción.\n"+ " hmDatos:" + hmDatos);	

			hmDatos.put("moduloDest", "DEM");
			hmDatos.put("accionDest", "demhistserviden");
			lbreturn = false;
		}

		if (myLog.isDebugEnabled()) myLog.debug("END boolean prepararTransferenciaConsulta()");
		return lbreturn;
	}
}

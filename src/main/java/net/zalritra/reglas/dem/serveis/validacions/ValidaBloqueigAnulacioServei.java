/*
 * Decides whether a service may be cancelled by asking the user session if the service code is
 * blocked for an operation, where true means allowed. Outside the GESTION_SERVICIOS process, the
 * current process name is checked. Inside it, the service phase selects one of three cancel
 * operations. The errores list is never written; only the boolean reports the outcome.
 */
package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;

public class ValidaBloqueigAnulacioServei extends  ValidacioServeisDem implements ValidacioServeisDemI {

	/** Interfaz de la sesion del usuario */
	private InterfaceSesionUsuario isu = null;
	/** Informacion del proceso */
	private InterfaceInfoProceso iip = null;
	
	
	public ValidaBloqueigAnulacioServei(InfoSerRecServer servei, InterfaceInfoProceso iip, InterfaceSesionUsuario isu){
		super(servei);   	
    	this.iip = iip;
    	this.isu = isu;
		
	}
	
	@Override
	public boolean executaValidacio(List errores) throws DatosException {
		boolean bRes = true;
		if (myLog.isDebugEnabled()) {
			myLog.debug("INICIO:::esCodigoBloqueoAnular");
		}
		if (myLog.isDebugEnabled()) {
			myLog.debug("INICIO:::esCodigoBloqueoAnular Proceso: " + (iip != null ? iip.getProceso() : null));
		}
		if (myLog.isDebugEnabled()) {
			myLog.debug("INICIO:::esCodigoBloqueoAnular Fase: " + servei.getFase());
		}
		if (myLog.isDebugEnabled()) {
			myLog.debug("INICIO:::esCodigoBloqueoAnular srvCod: " + servei.getCodiServei());
		}
		
		String srvCod = servei.getCodiServei();
		String faseServicio = servei.getFase();
		// The debug lines above tolerate a null iip, but the check needs the process name, so a
		// missing iip is reported as a DatosException carrying "ERDEM0002".
		if (iip == null)
			throw new DatosException("ERDEM0002");
			
		if (!UtilesInfo.areStringEquals(iip.getProceso(),"GESTION_SERVICIOS")) {
			//si esta bloqueado se produce un error
			bRes = !isu.esServicioBloqueado(iip.getProceso(),srvCod);
			if (myLog.isDebugEnabled()) {
				myLog.debug("SALIDA:::ValidaBloqueigAnulacioServei "+bRes);
			}
			return bRes;
		}
		else {
			//se comprueba el bloqueo de anulacion segun la fase del servicio
			if (faseServicio.equals("4")) { //solicitud
				if (isu.esServicioBloqueado("ANULAR_SOLICITUD_SERVICIO",srvCod))
					bRes = false;
			 }
			 if (faseServicio.equals("2") || faseServicio.equals("1")) { //realizacion
				 if (isu.esServicioBloqueado("ANULAR_REALIZACION_SERVICIO",srvCod))
					 bRes = false;
			 }
			 if (faseServicio.equals("3")) { //ofrecimiento
				 if (isu.esServicioBloqueado("ANULAR_OFRECIMIENTO_SERVICIO",srvCod))
					 bRes = false;
			 }			
			 if (myLog.isDebugEnabled()) {
					myLog.debug("SALIDA:::ValidaBloqueigAnulacioServei "+bRes);
				}
			 return bRes;
		}
	}
}

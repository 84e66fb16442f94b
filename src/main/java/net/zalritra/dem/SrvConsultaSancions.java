/*
 * Looks up the sanctionable demands that have not yet been sent, for the action key
 * "APLICACIO_TRAMITADOR". The request map in data slot 0 gives the criteria. When that map holds
 * the full document (type, number and letter), the person is first resolved through ConsultasPfs
 * and the person code is written back into the same map. The map then goes to the demand facade,
 * and the resulting list is appended to the process data. Failures become catalogue error codes on
 * the process object, and the facade is released in a finally block.
 */
package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

import javax.ejb.RemoveException;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

/**
 * Consulta de las demandas sancionables no enviadas.
 */
public class SrvConsultaSancions {

	Logger myLog = Logger.getLogger(getClass());

	protected InterfaceInfoProceso iip = null;
	protected InterfaceSesionUsuario isu = null;

	public SrvConsultaSancions(InterfaceInfoProceso iip, InterfaceSesionUsuario isu){
		this.iip = iip;
		this.isu = isu;
	}

	/**
	 * Only "APLICACIO_TRAMITADOR" is processed; any other key, or an exception escaping here,
	 * makes the method return null instead of the process object.
	 */
	public InterfaceInfoProceso realizaAccion (){
		try {
			String clave = iip.getClave();
			// Ejecutar la consulta:
			if (clave.equals("APLICACIO_TRAMITADOR")){
				return processarEnviament( clave );
			} else {
				return null;
			}
		} catch (Exception e) {
			myLog.error(e.getMessage());
			myLog.error("realizaAccion(). Excepción.\n iip.getClave():"+iip.getClave());
			return null;
		}
	}


	public InterfaceInfoProceso processarEnviament( String clave ) {
		if( myLog.isDebugEnabled() ) {
			myLog.debug( "Entrada en SrvConsultaSancions.processarEnviament()" );
		}
		EJBFachadaDemanda fachadaDem = null;
		EJBFachadaPersonaFisica fachadaPF = null;
		HashMap<String,String> dades = null;
		String perCod = null;
		try {
			dades = (java.util.HashMap)iip.getDatos(0);
			String tipusDoc = (String)dades.get("CAM_PFS_TIP_DOC");
			String numDoc = (String)dades.get("CAM_PFS_NUM_DOC");
			String letDoc = (String)dades.get("CAM_PFS_LET_DOC");
			// All three document fields must be present; if any is missing the person lookup is
			// skipped and the demand query runs with the request map as received, without
			// CAM_PFS_COD.
			if( tipusDoc != null && numDoc != null && letDoc != null ) {
				InfoPfs infoPfs = new InfoPfs();
				infoPfs.put("CAM_PFS_TIP_DOC", tipusDoc);
				infoPfs.put("CAM_PFS_NUM_DOC", numDoc);
				infoPfs.put("CAM_PFS_LET_DOC", letDoc);
				// Cridem al mètode de consultar:
				ConsultasPfs consultarPfs = new ConsultasPfs();
				infoPfs = consultarPfs.consultaPfs(iip, isu, infoPfs);
				// Ha petat al consultar el potencial?
				if( !iip.getMapaMsgErrores().isEmpty() ) {
					return iip;
				}
				// Provar obtenir el perCod:
				perCod = (String)infoPfs.get("CAM_PFS_COD");
				// dades is the same map object held in data slot 0, so the person code travels
				// with the query criteria to the facade.
				dades.put("CAM_PFS_COD", perCod);
			}
			fachadaDem = FactoriaDemanda.getFachadaDemanda();
			// Cridem al métode:
			List demandesSancionables = fachadaDem.consultaDemandasSancionalesNoEnviadas( isu, clave, dades );
			// The list is appended after the existing data, so slot 0 still holds the request map.
			iip.addDatos( demandesSancionables );
		} catch( Exception e ) {
			myLog.error("SrvConsultaSancions.processarEnviament(): " + e );
			// Any failure is turned into this catalogue error and the process object is still
			// returned normally.
			iip.getMapaMsgErrores().addError("ERDEM0555"); // Recupera error del catàleg
		} finally {
			// Release errors are only logged so they cannot replace the query result or the error
			// already recorded.
			if( fachadaDem != null ) {
				try {
					fachadaDem.remove();
				} catch( RemoveException | RemoteException re ) {
					myLog.error(re);
				}
			}
			if( fachadaPF != null ) {
				try {
					fachadaPF.remove();
				} catch( RemoveException | RemoteException re ) {
					myLog.error(re);
				}
			}
		}
		return iip;
	}

}

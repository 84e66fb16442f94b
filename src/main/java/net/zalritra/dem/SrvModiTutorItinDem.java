/*
 * Updates or removes the tutor of a demand itinerary and fills itinerary query criteria from
 * screen fields. Modification picks its process name from the tutor field, runs the inherited
 * modification, then resets the process name. Query criteria split a tutor document string into
 * three parts and check two date fields by building Fecha objects.
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoItinServer;
import net.util.StringUtils;

public class SrvModiTutorItinDem extends SrvItinerarisDemanda{
	
	public SrvModiTutorItinDem(InterfaceInfoProceso _iip,
			InterfaceSesionUsuario _isu, SessionContext _sc) {
		super(_iip,_isu,_sc);
	}
	
	@Override
	public InterfaceInfoProceso realizaAccion() {
		try{
			
			// proceso is read only for the debug log.
			String proceso = m_iip.getProceso();		
			String accion = m_iip.getClave();
			if (myLog.isDebugEnabled()) {
				myLog.debug("SrvItinerarisDemanda Entrada en realizaAccion con proceso y accion= " + proceso + accion );
			}
			if ( accion.equals("CONSULTA") ) {
				return procesarConsulta();
			}else if ( accion.equals("MODIFICACION") ) {
				Map hDatosPantalla = (HashMap) m_iip.getDatos(0);
				// A null tutor id selects the removal process MOD_TUTOR_ITIN_DEMA_ELIM, and any
				// other value selects MOD_TUTOR_ITIN_DEMA_MODI, before the inherited modification
				// runs.
				if (hDatosPantalla.get("CAM_DEM_ITD_NID_TUT") == null){
					m_iip.setProceso("MOD_TUTOR_ITIN_DEMA_ELIM");
				}else{
					m_iip.setProceso("MOD_TUTOR_ITIN_DEMA_MODI");
				}
				InterfaceInfoProceso ip = procesarModificacion();
				// After the modification, the returned info is set back to the common process name
				// MOD_TUTOR_ITIN_DEMA.
				ip.setProceso("MOD_TUTOR_ITIN_DEMA");
				return ip;			
			}
		} catch(Exception e){
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave());
			// On failure, ERDEM0002 is added and the info is returned; no rollback is requested
			// here.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");					
		}
		
		return m_iip;
	}
	
	/**
	 * Assigna en l'objecte InfoItinServer passat per paràmetre les dades de consulta de l'itinerari.
	 * @param itinerari objecte on s'assignen les dades de consulta
	 * @param hCriterisConsulta HashMap amb les dades introduïdes per l'usuari
	 */
	@Override
	protected void setDadesItinerariConsulta(InfoItinServer itinerari, Map hCriterisConsulta) {
		try {
			itinerari.setItiRegSocCod((String) hCriterisConsulta.get("CAM_DEM_ITI_COD_CONS"));
			itinerari.setIsEnviatTutorSpe((String) hCriterisConsulta.get("CAM_DEM_ITD_IND_ENV_SPE_TUT_CO"));
			String nifTutor = (String) hCriterisConsulta.get("CAM_DEM_ITD_NID_TUT_CONS");
			if ( StringUtils.isNotEmpty(nifTutor)) {
				// For a 12-character value, the type is character 0, the number is characters 2 to
				// 9 and the letter is character 11, so characters 1 and 10 are skipped; a value
				// shorter than four characters throws StringIndexOutOfBoundsException, which this
				// catch does not handle.
				String tipDoc = nifTutor.substring(0,1);
				String numDoc = nifTutor.substring(2,nifTutor.length()-2);
				String letDoc = nifTutor.substring(nifTutor.length()-1,nifTutor.length());

				itinerari.setTipDocTutor(tipDoc);
				itinerari.setNumDocTutor(numDoc);
				itinerari.setLetDocTutor(letDoc);
			}
			// Valida el format de les dates del criteri de consulta
			new Fecha((String) hCriterisConsulta.get("CAM_DEM_ITD_INI_CRI_DES"));
			new Fecha((String) hCriterisConsulta.get("CAM_DEM_ITD_INI_CRI_FINS"));
			
		  } catch(FechaException e) {
			  // A bad date is only logged; no error message is added and the caller continues.
			  myLog.error("setDadesItinerariConsulta(). Excepción." + e +  "\n hCriterisConsulta:" + hCriterisConsulta);
		  }
		  		 
	 }								
}

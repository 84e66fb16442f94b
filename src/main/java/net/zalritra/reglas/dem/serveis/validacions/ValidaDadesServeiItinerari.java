package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;

import net.intermediacion.clases.DatosException;
import net.obj.InfoSerRecServer;

/**
 * Esta clase <code>ValidaDadesServeiItinerari</code> contiene las validaciones que deben cumplirse para 
 * 	poder registrar un servicio en el demanda sobre el indicador de itinerario
 *
 */
public class ValidaDadesServeiItinerari extends ValidacioServeisDem implements ValidacioServeisDemI {

	
	/** Constructor. */
	public ValidaDadesServeiItinerari(InfoSerRecServer servei) {
		super(servei);
	}

	/**
	 * Comprueba que los datos de itinerario del servicio son validos
	 * para poder registrarlo.
	 */
	@Override
	public boolean executaValidacio(List errores) throws DatosException {
		try{
			if(myLog.isDebugEnabled()) myLog.debug("ValidaDadesServeiItinerari::");
			if(myLog.isDebugEnabled()) myLog.debug("servei::" + servei);

			String indItin = servei.getIndicadorItinerari();
			String codiAcci = servei.getCodiAccio();

			// Null or "N" passes. Any other value that is not "S" also falls through to true.
			if(indItin == null || indItin.equals("N")){				
				return true;
			}else if(indItin != null && indItin.equals("S")){
				//se comprueba si tiene indicador de activitad no puede ser itinerario tambien, 
				String indActivitat = servei.getIndicadorActivitat();
				// A service cannot be both activity and itinerary.
				if(indActivitat != null && indActivitat.equals("S")){
					errores.add("ERDEM0546");
					return false;
				}
				// An itinerary is only allowed in phases 2 and 1. A null phase is not rejected
				// here and goes on to the action code check.
				if( servei.getFase() != null 
					&& !servei.getFase().equals("2") 
					&& !servei.getFase().equals("1")){					
					errores.add("ERDEM0540");
					return false;
				}else if(codiAcci == null){
					// Only one error is reported: the phase check takes precedence over the
					// missing action code.
					errores.add("ERDEM0538");
					return false;
				}
			}

			if(myLog.isDebugEnabled()) myLog.debug("ValidaDadesServeiItinerari::TRUE");
			return true;
		}
		catch(Exception e){
			if(myLog.isDebugEnabled()) myLog.error("ValidaDadesServeiItinerari, Excepci\u00f3n.", e);
			DatosException de= new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
	}

}

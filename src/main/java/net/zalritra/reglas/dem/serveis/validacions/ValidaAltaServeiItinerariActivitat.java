package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;

import net.intermediacion.clases.DatosException;
import net.obj.InfoListServeisDem;
import net.obj.InfoSerRecServer;

/**
 * Valida el alta de un servicio con itinerario y actividad
 */
public class ValidaAltaServeiItinerariActivitat extends  ValidacioServeisDem implements ValidacioServeisDemI {
	
	
	/** list services */
	private InfoListServeisDem serveis = null;
	/** type process */
    private String proceso = null;
	
	
	public ValidaAltaServeiItinerariActivitat(InfoSerRecServer servei, InfoListServeisDem serveis, String proceso){
		super(servei);   	
    	this.proceso = proceso;
		this.serveis =serveis; 
	}
	
	/**
	 * Valida los datos del itinerario y de la actividad
	 */
	@Override
	public boolean executaValidacio(List errores) throws DatosException {
		// Both checks add to the same errores list. If the itinerary check fails, the activity
		// check is not run.
		try {
			if (myLog.isDebugEnabled()) {
				myLog.debug("INICIO:::validaAltaServei_ItinerariActivitat");
			}
			
			//Validamos datos del itinerario
			if(!ServeisValidator.validaDadesServeiItinerari(servei, errores))
				return false;
			
			//Validamos datos de la actividad
			if(!ServeisValidator.validaDadesServeiActivitat(servei, serveis, errores))
				return false;			

			return true;
		}
		catch(Exception e){
			// The exception is logged only when debug is enabled, even though it uses the error
			// level. It is always rethrown.
			if (myLog.isDebugEnabled()) {
				myLog.error("ValidaAltaServeiItinerariActivitat, Excepción.", e);
			}
			DatosException de =  new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
	}
}

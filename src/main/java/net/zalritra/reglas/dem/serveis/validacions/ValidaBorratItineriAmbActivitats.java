package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;

import net.intermediacion.clases.DatosException;
import net.obj.InfoListServeisDem;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;

/**
 * Esta clase <code>ValidaBorratItineriAmbActivitats</code> contiene las validaciones que deben cumplirse para 
 * 	poder borrar un derecho de  IT, si tiene activades asociadas no puede ser candidato a borrado. 
 *
 */
public class ValidaBorratItineriAmbActivitats extends ValidacioServeisDem implements
		ValidacioServeisDemI {

	/** Los servicios */
	private InfoListServeisDem serveis= null;
	/** El proceso que realizo la acci&oacute;n */
	private String proceso= null;
	
	
	/** Constructor. */
	public ValidaBorratItineriAmbActivitats(InfoSerRecServer servei, InfoListServeisDem serveis, String proceso) {
		super(servei);
		this.serveis= serveis;
		this.proceso= proceso;
	}

	/**
	 * Borrar itinerario asociado a activitades. Indica si se puede borrar
	 *  si no tienen activitades asociadas.
	 */
	@Override
	public boolean executaValidacio(List errores) throws DatosException {
		// A null phase fails at the equals calls below and is rethrown as the generic
		// DatosException.
		String faseSer= servei.getFase();
		try{
			if(myLog.isDebugEnabled()) myLog.debug("ValidaBorratItineriAmbActivitats::");
			if(myLog.isDebugEnabled()) myLog.debug("servei::" + servei);
			if(myLog.isDebugEnabled()) myLog.debug("serveis::" + serveis);
			
			// Only services with itinerary indicator "S" are checked; any other value, including
			// null, passes.
			if(!UtilesInfo.areStringEquals(servei.getIndicadorItinerari(), "S")) {
				//si no tiene itinerario asociado no es candidato a validacion
				return true;

			}

			
			boolean comprobarItineraris_activitats = false;
			
			// For requested services with no offer date, the two date groups reduce to: no funding
			// route, or neither start nor end date set. For example, a funding route with a start
			// date and no end date skips the lookup.
			if(faseSer.equals("4") && (servei.getDataOferiment() == null && ((servei.getDataInici() == null || servei.getViaFinancament() == null || servei.getDataFi() != null)  && (servei.getDataFi() == null || servei.getViaFinancament() == null)))){
				//en caso de que sea requerido se busca itinerario asociado a la accion del derecho
				comprobarItineraris_activitats = true;
				
			}else if(faseSer.equals("3") && (servei.getDataRequeriment() == null && ((servei.getDataInici() == null || servei.getViaFinancament() == null || servei.getDataFi() != null)  && (servei.getDataFi() == null || servei.getViaFinancament() == null)))){
				//en caso de que sea ofrecido se busca itinerario asociado a la accion del derecho
				if(myLog.isDebugEnabled()) myLog.debug("2");
				// Same date rule as phase 4, but it is the requirement date that must be empty.
				comprobarItineraris_activitats = true;

			}else if((faseSer.equals("2") || faseSer.equals("1")) && servei.getDataRequeriment() == null &&  servei.getDataOferiment() == null){
				//en caso de que sea en curso o recibido se busca itinerario asociado a la accion del derecho
				comprobarItineraris_activitats = true;

			}
			
			// Comprueba si debe ir a buscar o no la relación IT-Activitad
			if(myLog.isDebugEnabled()) myLog.debug("comprobarItineraris_activitats::" + comprobarItineraris_activitats);
			// MODIF_DADES_ITIN_ACTIV_SERVEI forces the check in any phase. The related activities
			// are only looked up when one of the two conditions holds.
			if( ( comprobarItineraris_activitats 
					|| (proceso != null && "MODIF_DADES_ITIN_ACTIV_SERVEI".equals(proceso) )) 
				&& serveis.getActivitatsRelacionadesItinerari(servei).size()>0){
				
				// One or more activities still linked to the itinerary block the deletion.
				errores.add("ERDEM0547");
				if(myLog.isDebugEnabled()) myLog.debug("ValidaBorratItineriAmbActivitats::FALSE");
				return false;
			}
				
			if(myLog.isDebugEnabled()) myLog.debug("ValidaBorratItineriAmbActivitats::TRUE");
			return true;
		}
		catch(Exception e){
			if(myLog.isDebugEnabled()) myLog.error("ValidaBorratItineriAmbActivitats, Excepci\u00f3n.", e);
			// Any failure, including one from the lookup, is rethrown as a generic DatosException
			// that keeps the original stack trace.
			DatosException de= new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
	}

}

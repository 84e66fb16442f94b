package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoItinServer;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;

/**
 * Esta clase <code>ValidaModiServeiItinDem</code> contiene las validaciones que deben cumplirse para poder
 * realizar la comprobacion de la modificacion de un itinerario para el demanda. 
 *
 */
public class ValidaModiServeiItinDem extends ValidacioServeisDem implements
		ValidacioServeisDemI {

	/**El serveiAnterior.  */
	private InfoSerRecServer serveiAnterior = null;
	/** El proceso por donde se accedio*/
	private String proceso=null;
	
	
	/** Constructor. */
	public ValidaModiServeiItinDem(InfoSerRecServer servei, InfoSerRecServer serveiAnterior, String proceso) {
		super(servei);
		this.serveiAnterior = serveiAnterior;
		this.proceso = proceso;
	}

	/**
	 * Validacion para modificar el itinerario para cada servicio en particular. Indica el resultado
	 * se puede usar este servicio.
	 */
	@Override
	public boolean executaValidacio(List errores) throws DatosException {
		
		try{
			if(myLog.isDebugEnabled()) myLog.debug("ValidaModiServeiItinDem,servei "+servei);
			if(myLog.isDebugEnabled()) myLog.debug("ValidaModiServeiItinDem,serveiAnterior "+serveiAnterior);
			boolean result=true;
			
			// Itinerary codes are read by raw key and compared with the previous service; the
			// dates are only checked when the code changed.
			String itiId = (String)servei.get("CAM_DEM_ITI_COD");
			String itiId_Anterior = (String)serveiAnterior.get("CAM_DEM_ITI_COD");
			
			if(UtilesInfo.areStringEquals(itiId, itiId_Anterior)){
				//si no han cambiado los id de los itinerarios
				return true;
			}
			
			//se comprueban las fechas del servicio con las del itinerario
			result=validaDatesServei_Itinerari(errores);
			if(!result){
				return false;
			}
			
			return true;
			
		}
		catch(Exception e){
			if(myLog.isDebugEnabled()) myLog.error("ValidaModiServeiItinDem, Excepci\u00f3n.", e);
			DatosException de= new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
		
	}
	
	/**
	 * Valida que la fecha de inicio del servicio este dentro de las fechas
	 * del itinerario. Indica el resultado de las comprobaciones.
	 * 
	 * @param errores Los errores.
	 * @return boolean
	 * @throws DatosException Si ocurre un error.
	 */
	
	public boolean validaDatesServei_Itinerari(List errores) throws DatosException{
		try{
			InfoItinServer iItinserver=null;	
			iItinserver=servei.getItinDem();
			// A service with no itinerary, or with one that has no id, passes.
			if( iItinserver!=null && iItinserver.getItiId()!= null){
				
	   		 // Phase-dependent start date of the service, checked against the itinerary range.
	   		 Fecha fFechaServei =servei.getDataIniciPerFase();
			 Fecha dataIniciItinerari=iItinserver.getDataInici();
			 Fecha dataFiItinerari=iItinserver.getDataFi();
			 
			 // Both bounds are inclusive. With an itinerary from 1 to 31 March, a service starting
			 // on 31 March passes and one starting on 1 April gets ERDEM0559. With no end date
			 // only the lower bound is checked, and with no start date nothing is checked.
			 if((dataIniciItinerari!=null)&&(dataFiItinerari!=null)){
				// si el ItinerariDemanda tiene fecha inicio y fecha fin
				if ((fFechaServei.comparaFechas(dataIniciItinerari,false)<0)||(fFechaServei.comparaFechas(dataFiItinerari,false)>0)) {
					errores.add("ERDEM0559");
			   		return false;
				}
				else{
			   		return true;
				}
			   	
			 }
			 else if((dataIniciItinerari!=null)&&(dataFiItinerari==null)){
				// si el Itinerario tiene fecha inicio pero no fin
				if (fFechaServei.comparaFechas(dataIniciItinerari)<0) {
					errores.add("ERDEM0559");
			   		return false;
				}
				else{
			   		return true;
				}
			 }
			 else {
				 //si el Itinerario no tiene fecha inicio
	  		return true;
           }
		 }
	   return true;
		
		}catch(Exception e){
			myLog.error("ValidaModiServeiItinDem.validaDatesServei_Itinerari, Excepci\u00f3n.", e);
			DatosException de= new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
	}
	
}

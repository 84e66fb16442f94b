/*
 * When an itinerary is modified, checks that a changed start or end date still keeps every related
 * service's phase start within the itinerary's dates, adding ERDEM0578 otherwise.
 * ItinerarisValidator.validaModiItinerariAmbServeis builds it with the new and previous itinerary
 * and calls executaValidacio, which runs the start and end checks; both delegate the range test to
 * ItinerarisValidacions.validaDatesServeisRelacionats.
 */
package net.zalritra.reglas.dem.itineraris.validacions;

import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoError;
import net.obj.InfoItinServer;

public class ValidaModiItinerariAmbServeis extends
		ValidacioItinerarisDem implements ValidacioItinerarisDemI {

	InfoItinServer itinerariAnterior;
	public ValidaModiItinerariAmbServeis(InfoItinServer itinerari,InfoItinServer itinerariAnterior,InterfaceSesionUsuario isu){
		super(itinerari);
		this.itinerariAnterior = itinerariAnterior;
	}
	@Override
	public boolean executaValidacio(InfoError infoError) throws DatosException {
		boolean validez = true;

        // Valida Canvi Data Inici
		validez &= (validaCanviDataInici(infoError));
		// The non-short-circuit &= still runs the end check after a start failure, so both checks
		// may record ERDEM0578.
		validez &= (validaCanviDataFi(infoError));
		
		return validez;
	}
	
    public boolean validaCanviDataInici(InfoError infoError) throws DatosException{
        boolean retorno = true;
        try{        	
            Fecha dataIniciItinerari = itinerari.getDataInici();
            // An unchanged start date needs no check.
            if(dataIniciItinerari.isIgualQue(itinerariAnterior.getDataInici()))
            	return retorno;
            
            if(itinerari.getServeisRelacionats().isListEmpty())
            	return retorno;
            
            // The helper tests each service against both itinerary dates, so a start change
            // rechecks the whole range.
            if (!ItinerarisValidacions.validaDatesServeisRelacionats(itinerari.getServeisRelacionats(),itinerari)){
            	infoError.addError("ERDEM0578");
            	return false;
            }
        }catch(FechaException fe){
        	myLog.error("validaCanviDataInici(). Excepci\u00f3n(1)."+fe);
    		DatosException de = new DatosException("ERROR GENERAL DATOS");
    		throw(de);            
        }
        return retorno;
    }
    
    public boolean validaCanviDataFi(InfoError infoError) throws DatosException{
        boolean retorno = true;
        try{
            Fecha dataFiItinerari = itinerari.getDataFi();
            // No end date leaves the range open at the end, so there is nothing to test.
            if(dataFiItinerari== null)
            	return true;
            
            // A previous end of null with a new end set counts as a change and is checked.
            if(itinerariAnterior.getDataFi() != null && dataFiItinerari.isIgualQue(itinerariAnterior.getDataFi()))
            	return retorno;
            
            if(itinerari.getServeisRelacionats().isListEmpty())
            	return retorno;            
        	
            if (!ItinerarisValidacions.validaDatesServeisRelacionats(itinerari.getServeisRelacionats(), itinerari)){
            	infoError.addError("ERDEM0578");
            	return false;
            }
        }catch(FechaException fe){
        	myLog.error("validaCanviDataFi(). Excepci\u00f3n(1)."+fe);
    		DatosException de = new DatosException("ERROR GENERAL DATOS");
    		de.setStackTrace(fe.getStackTrace());
    		throw(de);            
        }
        return retorno;
    }
    
}

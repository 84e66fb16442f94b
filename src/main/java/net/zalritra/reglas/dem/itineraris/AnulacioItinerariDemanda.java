/*
 * Cancels one itinerary of a demand. It resolves the request's ids and the basic demand data by
 * document type, number and letter, loads every itinerary for the person code, finds the stored
 * one matching the request and merges the two before calling the remote cancel. Each stage checks
 * the errors list on the returned object, gathers those errors and throws ItinerarisException,
 * which realizaAccion catches and turns into its boolean result; RemoteException becomes
 * DatosException. Pre-validation runs before the remote call and the post action that records the
 * change runs after it.
 */
package net.zalritra.reglas.dem.itineraris;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import net.intermediacion.clases.DatosException;
import net.obj.InfoItinServer;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisUtiles;
import net.zalritra.reglas.dem.itineraris.validacions.ItinerarisValidacions;
import net.zalritra.reglas.dem.itineraris.validacions.ItinerarisValidator;

/**
 * Clase que gestiona la anulació d'itineraris
 * 
 */

public class AnulacioItinerariDemanda extends ItinerarisDemanda implements ItinerarisI {

	/**
	 * Realiza la acción sobre el servidor
	 * 
	 * @throws DatosException 
	 */	
	public boolean realizaAccion() throws DatosException
	{
		boolean retorno = true;
		List<String> errores = new ArrayList<String>();
		try
		{
			if(itinerari == null && ejbDem == null) //Variables necesarias realizar la accion
			{
				throw new DatosException("ERROR GENERAL DATOS");
			}
			//validaciones
			itinerari = ItinerarisUtiles.completarIdDemaInfoItin(isu,itinerari);//aprofitem per omplir id i veure si existeix demanadnt (la llista mostra errores sin existeix la demanda).	
			if(itinerari.getErrores() != null && !itinerari.getErrores().isEmpty())
			{
				errores.addAll(itinerari.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
			infoDem = ejbDem.consultarDemBasica(itinerari.getTipDoc(),itinerari.getNumDoc(),itinerari.getLetDoc(),isu, modulo, proceso);
			if(infoDem.getErrores() != null && !infoDem.getErrores().isEmpty())
			{
				errores.addAll(infoDem.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
			//Recuperamos el itinerario a anular
			cargaItinerarisDemanda();
			// The lookup uses InfoItinServer.equals against the list that cargaItinerarisDemanda
			// has just loaded, so that call must come first; a request with no stored match ends
			// with DatosException.
			itinerariAnterior = getItineariFromItinDem(itinerari);
			if(itinerariAnterior == null)
			{
				throw new DatosException("ERROR GENERAL DATOS");
			}
			InfoItinServer info = new InfoItinServer();
			// The stored itinerary is copied in first and the request second, so for keys present
			// in both the request's value is kept.
			info.putAll(itinerariAnterior);
			info.putAll(itinerari);
			itinerari = info;
			itinerari.setEstado("2"); //Se anula el itinerario
			
			//completamos info para hacer validaciones
			itinerari = ItinerarisUtiles.completarInfoItinServer(isu,itinerari);
			if(itinerari.getErrores() != null && !itinerari.getErrores().isEmpty())
			{
				errores.addAll(itinerari.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
			if(!validacionsPre())
			{
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
			if(!accionsPre())
			{
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
			// The result of the remote call replaces itinerari, so the post steps work on what the
			// call returned.
			itinerari = ejbDem.anularItinerari(isu, itinerari);
			if(itinerari.getErrores() != null && !itinerari.getErrores().isEmpty())
			{
				errores.addAll(itinerari.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
			if(!validacionsPost())
			{
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
			if(!accionsPost())
			{
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
			
		}
		catch(ItinerarisException it){
			if (myLog.isDebugEnabled()) {
				myLog.debug("Errors");
			}
			// With no collected messages the result stays false, as when validacionsPre fails
			// after writing into infoError; otherwise comprobacionesErrores decides it.
			retorno = false;
			if(!errores.isEmpty()){
				retorno = new UtilesServidorDem().comprobacionesErrores(errores, infoError, infoAdver, infoInfor, null, modulo, proceso, null, null);
			}
		}
		catch(RemoteException re)
		{
			myLog.error("Error AnulacioItinerariDemanda.realizaAccion "+re);
			throw new DatosException("ERROR GENERAL DATOS");
		}
		return retorno;
	}
	
	
	/**
	 * Validacions precondicions de la acció
	 * 
	 * @throws DatosException
	 */
	protected boolean validacionsPre() throws DatosException{
        
		// The lock check uses a fixed process key rather than the proceso field; a failed check
		// ends validation before the related-services check runs.
		if(!ItinerarisValidator.validaBloqueigItinerari(itinerari, isu, "GESTIO_ITIN_DEMA_ANUL", infoError))
		{
			return false;
		}
		
		boolean validez=true;
		validez &= ItinerarisValidacions.validaServeisRelacionats(itinerari, infoError);
		return validez;	
	}
	
	
	
	/**
	 * Validacions postcondicions de la acció
	 * 
	 */
	protected boolean validacionsPost(){
		return true;
	}

	
	
	/**
	 * Accions previes a la realització de la acció
	 * 
	 */
	protected boolean accionsPre(){
		return true;
	}
	
	/**
	 * Accions posteriors a la realització de la acció
	 * 
	 */
	protected boolean accionsPost() throws DatosException, RemoteException{
		boolean ret=true;
		// Runs only after a successful cancel, recording an action type for the person code taken
		// from the basic demand data.
		ret &= ejbDem.insertarTipoAccion((String) infoDem.get("CAM_PFS_COD"), "34", isu);
		return ret;
	}
}

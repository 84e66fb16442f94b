package net.zalritra.reglas.dem.itineraris;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.intermediacion.clases.DatosException;
import net.obj.InfoItinServer;
import net.obj.InfoList;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisDemFactory;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisUtiles;
import net.zalritra.reglas.dem.itineraris.validacions.ItinerarisValidacions;
import net.zalritra.reglas.dem.itineraris.validacions.ItinerarisValidator;

/**
 * Clase que gestiona la consulta d'itineraris
 * 
 */
public class ConsultaItinerarisDemanda extends ItinerarisDemanda implements ItinerarisI {

	
	/**
	 * Realiza la acción sobre el servidor
	 * 
	 * @throws DatosException 
	 */
	public boolean realizaAccion() throws DatosException {

		boolean retorno = true;
		InfoList infoList = null;
		List<String> errores = new ArrayList<String>();
		Map info = new HashMap();
		
		try {
			// Se obtiene la información completa para realizar la consulta del itinerario
			itinerari = ItinerarisUtiles.completarIdDemaInfoItin(isu,itinerari);//aprofitem per omplir id i veure si existeix demanadnt (la llista mostra errores sin existeix la demanda).	
			// A missing demand appears as an error in the item's list, not as an exception.
			if(itinerari.getErrores()!=null && !itinerari.getErrores().isEmpty()){
				errores.addAll(itinerari.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");					
			}
			infoDem = ejbDem.consultarDemBasica(itinerari.getTipDoc(),
					itinerari.getNumDoc(), itinerari.getLetDoc(), isu, modulo, proceso);
			if(infoDem.getErrores()!=null && !infoDem.getErrores().isEmpty()){
				errores.addAll(infoDem.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");					
			}

			// Validaciones previas
			retorno = validacionsPre();
			if (!retorno) {
				throw new ItinerarisException("ERROR GENERAL DATOS");		
			}
			// Realiza acción
			infoList = ejbDem.consultarItineraris(isu,itinerari);
			
			if(!infoList.getErrores().isEmpty()){
				errores.addAll(infoList.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");			
			}
			for(int i=0; i<infoList.getLista().size(); i++) 
			{
				// itinerari is overwritten by each result, so afterwards it holds the last
				// completed item, or the filter when the list is empty.
				itinerari = ItinerarisDemFactory.crearInfoItinServer(isu,info);
				itinerari = (InfoItinServer) infoList.getLista().get(i);
				itinerari = ItinerarisUtiles.completarInfoItinServer(isu,itinerari);
				if(itinerari.getErrores() != null && !itinerari.getErrores().isEmpty())
				{
					errores.addAll(itinerari.getErrores());
					throw new ItinerarisException("ERROR GENERAL DATOS");
				}
				// Appended to the inherited list without clearing it; repeated calls accumulate
				// results.
				this.getItinerarisDemanda().add(itinerari);
			}
			// Validaciones posteriores
			retorno = validacionsPost();
			if (!retorno) {
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
		}
		catch (ItinerarisException it) {
			if (myLog.isDebugEnabled()) {
				myLog.debug("Errors de validació");
			}
			// Without collected errors the false from validacionsPre or validacionsPost is
			// returned unchanged.
			if(!errores.isEmpty()){
				retorno = new UtilesServidorDem().comprobacionesErrores(errores, infoError, infoAdver, infoInfor, null, modulo, proceso, null, null);
			}
		}
		catch(RemoteException re)
		{
			myLog.error("Error ConsultaItinerarisDemanda.realizaAccion:"+re);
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
        
		// Unlike cancellation, the lock check key here is the current proceso.
		if(!ItinerarisValidator.validaBloqueigItinerari(itinerari, isu, proceso, infoError))
		{
			return false;
		}
		
		boolean validez=true;
		validez&=ItinerarisValidacions.validaDemandaInscritaCA(infoDem, infoError);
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
	protected boolean accionsPost(){
		return true;
	}
}

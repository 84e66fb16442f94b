/*
 * Rejects an itinerary whose register code the user session reports as blocked for the given
 * process, adding ERDEM0579 under CAM_ERR; ItinerarisValidator.validaBloqueigItinerari builds it
 * and runs executaValidacio.
 */
package net.zalritra.reglas.dem.itineraris.validacions;

import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.clases.DatosException;
import net.obj.InfoError;
import net.obj.InfoItinServer;

public class ValidaBloqueigsItinerari extends ValidacioItinerarisDem implements ValidacioItinerarisDemI {

	private InterfaceSesionUsuario isu;
	private String proces;
	
	

	public ValidaBloqueigsItinerari(InfoItinServer itinerari,String proces,InterfaceSesionUsuario isu){
		super(itinerari);
		this.isu = isu;
		this.proces = proces;
	}
	
	@Override
	public boolean executaValidacio(InfoError infoError) throws DatosException {
		return itinerariBloquejat_proces(infoError);
	}
	private boolean itinerariBloquejat_proces(InfoError infoError){
		// With no register code or no process the lock check is skipped and the itinerary passes.
		if (itinerari.getItiRegSocCod() != null && proces != null){ 			
			if(isu.esItinerariBloquejat(proces,itinerari.getItiRegSocCod())){
				infoError.addError(
						"CAM_ERR",
						"ERDEM0579");
				return false;
			}
		}
		return true;
	}
	

}

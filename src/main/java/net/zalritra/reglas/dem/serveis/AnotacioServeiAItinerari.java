/*
 * Service modification for attaching a service to an itinerary, supplying its own audit action
 * code and its own lock check.
 */
package net.zalritra.reglas.dem.serveis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.intermediacion.clases.DatosException;
import net.obj.InfoItinServer;
import net.zalritra.reglas.dem.itineraris.validacions.ItinerarisValidator;

/**
 * Anotar un servei a un itinerari
 *
 */
public class AnotacioServeiAItinerari extends ModificacioServei {

	/**
	 * Retorna 35 (Anotar a itinerari)
	 */
	public String obtindreAccioAuditoria() {
		return "35";
	}

	/**
	 * Valida si l'itinerari del servei està bloquejat
	 * 
	 */
	@Override
	protected boolean validaBloqueigServei(Map<String, Object> hHashRetorno) {
		if(myLog.isDebugEnabled())
			myLog.debug("validaBloqueigServei");
		
		List<String> aRetornoError = new ArrayList<String>();
		// A fresh itinerary object holds only the code read from the service, and that code is all
		// the lock check receives.
		InfoItinServer itin = new InfoItinServer();
		itin.setItiRegSocCod((String) servei.get("CAM_DEM_ITI_COD"));
		
		try {
			// The check runs under process key ANOTAR_SERV_ITIN_DEM with the process error map. A
			// locked itinerary gives ERDEM0579, and a thrown DatosException gives ERDEM0002. Both
			// cases store the list under "ERROR", set RESULTADO to 1 and return false.
			if (ItinerarisValidator.validaBloqueigItinerari(itin, isu,"ANOTAR_SERV_ITIN_DEM", iip.getMapaMsgErrores()))
				return true;
			else {
				incorporaError(aRetornoError, "ERDEM0579");
				hHashRetorno.put("ERROR", aRetornoError);
				hHashRetorno.put("RESULTADO", new Integer(1));
				return false;
			}
		} catch (DatosException e) {
			e.printStackTrace();
			incorporaError(aRetornoError, "ERDEM0002");
			hHashRetorno.put("ERROR", aRetornoError);
			hHashRetorno.put("RESULTADO", new Integer(1));
			return false;
		}
		
		
	}
	
}

/*
 * Service modification for removing a service from an itinerary. It runs the same lock check as
 * attaching, but on the itinerary code held by serveiAnterior and under process key
 * DESANOTAR_SERV_ITIN_DEM.
 */
package net.zalritra.reglas.dem.serveis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.intermediacion.clases.DatosException;
import net.obj.InfoItinServer;
import net.zalritra.reglas.dem.itineraris.validacions.ItinerarisValidator;

/**
 * Desanotar un servei d'un itinerari
 *
 */
public class DesanotacioServeiDeItinerari extends ModificacioServei {

	/**
	 * Retorna 36 (Desanotar d'itinerari)
	 */
	public String obtindreAccioAuditoria() {
		return "36";
	}

	/**
	 * Valida si l'itinerari del servei anterior està bloquejat
	 * 
	 */
	@Override
	protected boolean validaBloqueigServei(Map<String, Object> hHashRetorno) {
		if(myLog.isDebugEnabled())
			myLog.debug("validaBloqueigServei");
		
		List<String> aRetornoError = new ArrayList<String>();
		InfoItinServer itin = new InfoItinServer();
		// The code comes from serveiAnterior rather than servei, so the lock is tested on the
		// itinerary recorded in that earlier state.
		itin.setItiRegSocCod((String) serveiAnterior.get("CAM_DEM_ITI_COD"));
		
		try {
			if (ItinerarisValidator.validaBloqueigItinerari(itin, isu,"DESANOTAR_SERV_ITIN_DEM", iip.getMapaMsgErrores()))
				return true;
			else {
				// Same outcome as for attaching: ERDEM0579 when the itinerary is locked and
				// ERDEM0002 when the check throws. Both cases set RESULTADO to 1 and return false.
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

/*
 * Contract for itinerary operations: realizaAccion runs the operation, then the getters expose the
 * itinerary, demand, demand itineraries and message collectors.
 */
package net.zalritra.reglas.dem.itineraris;

import java.util.List;

import net.intermediacion.clases.DatosException;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoItinServer;

public interface ItinerarisI {
    
    boolean realizaAccion() throws DatosException;
    InfoItinServer getItinerari();
    List<InfoItinServer> getItinerarisDemanda();
    InfoDem getInfoDem();
    InfoError getInfoError();
    InfoError getInfoAdver();
    InfoError getInfoInfor();
}

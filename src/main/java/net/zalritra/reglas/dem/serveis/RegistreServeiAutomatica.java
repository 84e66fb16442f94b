/*
 * Overrides itinerary assignment during service registration so the itinerary is created
 * automatically. A factory-built itinerary action runs with the current service and the process's
 * error, warning and informative message maps. On failure its error codes are appended to the
 * caller's list. On success the resulting itinerary's identifiers are copied onto the service.
 */
package net.zalritra.reglas.dem.serveis;

import java.util.List;

import net.intermediacion.clases.DatosException;
import net.obj.InfoItinServer;
import net.obj.InfoSerRecServer;
import net.zalritra.reglas.dem.itineraris.ItinerarisI;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisDemFactory;
import net.util.DeepClone;

/**
 * Registro de servicios con asignaci&oacute;n autom&aacute;tica del itinerario.
 */
public class RegistreServeiAutomatica extends RegistreServei {
  /**
   * Asigna autom&aacute;ticamente el itinerario.
   */
  @Override
  protected boolean asignarItinerari(final List<String> aRetornoError) throws DatosException {
    boolean retorno = true;
    ItinerarisI altaItin = null;
    try {
      // Both a deep clone and the live service are passed; only the live service is updated here
      // afterwards.
      altaItin = ItinerarisDemFactory.getAltaItinerariAutomatica((InfoSerRecServer) DeepClone.clone(this.servei),
          this.ejbDem, this.isu, this.servei, this.modulo, this.proceso, this.iip.getMapaMsgErrores(), this.iip.getMapaMsgAdvertencias(), this.iip.getMapaMsgInformativos());

      if (!altaItin.realizaAccion()) {
        retorno = false;
        if (null != altaItin.getInfoError() && !altaItin.getInfoError().isEmpty()) {
          aRetornoError.addAll(altaItin.getInfoError().getCodigosErrores());
        }
      } else {
        // agregamos el codigo de la sepe al servicio
        final InfoItinServer infoItin = altaItin.getItinerari();
        // A successful action that yields no itinerary leaves the service unchanged and still
        // returns true.
        if (null != infoItin) {
          this.servei.setIdSepeItin(infoItin.getCodigoSpe());
          this.servei.setIdItinerariDem(infoItin.getItiId());
          this.servei.setItinDem(infoItin);
        }
      }
    } finally {
      altaItin = null;
    }
    return retorno;
  }

}

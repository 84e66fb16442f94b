/*
 * Validates a change to a service's itinerary and activity fields by comparing it with the
 * service's previous state. If all four compared fields are unchanged, it accepts at once. A
 * changed itinerary indicator is checked first: an "S" value has its itinerary data validated, and
 * any other value is validated as an itinerary removal against the service list. Activity data is
 * validated only if one of the three activity fields changed. Validator errors go into the
 * caller's list, and any exception becomes a generic DatosException.
 */
package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;

import net.intermediacion.clases.DatosException;
import net.obj.InfoListServeisDem;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;
import net.util.DeepClone;

/**
 * Keeps both the new and the previous state of the service. serveis is the list that the removal
 * and activity checks run against, and proceso goes only to the removal check.
 */
public class ValidaModiServeiItinerariActivitat extends ValidacioServeisDem implements ValidacioServeisDemI {

  // Atributos
  private InfoListServeisDem serveis = null;
  private InfoSerRecServer serveiAnterior = null;
  private String proceso = null;

  public ValidaModiServeiItinerariActivitat(InfoSerRecServer servei, InfoSerRecServer serveiAnterior,
      InfoListServeisDem serveis, String proceso) {
    super(servei);
    this.serveiAnterior = serveiAnterior;
    this.proceso = proceso;
    this.serveis = serveis;
  }

  @Override
  public boolean executaValidacio(List errores) throws DatosException {
    boolean bRetorno = true;

    try {

      // When the itinerary indicator and all three activity fields match the previous state, there
      // is nothing to validate.
      if (UtilesInfo.areStringEquals(servei.getIndicadorItinerari(), serveiAnterior.getIndicadorItinerari())
          && UtilesInfo.areStringEquals(servei.getIndicadorActivitat(), serveiAnterior.getIndicadorActivitat())
          && UtilesInfo.areStringEquals(servei.getCodiAccioItinerariRelacionat(),
              serveiAnterior.getCodiAccioItinerariRelacionat())
          && UtilesInfo.areStringEquals(servei.getIndicadorDuplicitatActivitat(),
              serveiAnterior.getIndicadorDuplicitatActivitat())) { return true; }

      // Ha cambiado el indicador de itinerario
      if (!UtilesInfo.areStringEquals(servei.getIndicadorItinerari(), serveiAnterior.getIndicadorItinerari())) {

        if (servei.getIndicadorItinerari() != null
            && UtilesInfo.areStringEquals(servei.getIndicadorItinerari(), "S")) {
          if (!ServeisValidator.validaDadesServeiItinerari(servei, errores)) { return false; }
        } else {

          // Se valida el borrado del itinerario sobre una copia marcada con itinerario
          InfoSerRecServer serveiClone = (InfoSerRecServer) DeepClone.clone(servei);
          // The deep copy is marked with "S" so the removal check runs on a service that still
          // carries the itinerary, while the real service keeps its new value.
          serveiClone.setIndicadorItinerari("S");
          if (!ServeisValidator.validaBorratItineriAmbActivitats(serveiClone, serveis, proceso, errores)) { return false; }
          serveiClone = null;
        }
      }

      // Si no han cambiado ninguno de los campos de la actividad volvemos y no se hace nada más
      if (UtilesInfo.areStringEquals(servei.getIndicadorActivitat(), serveiAnterior.getIndicadorActivitat())
          && UtilesInfo.areStringEquals(servei.getCodiAccioItinerariRelacionat(),
              serveiAnterior.getCodiAccioItinerariRelacionat())
          && UtilesInfo.areStringEquals(servei.getIndicadorDuplicitatActivitat(),
              serveiAnterior.getIndicadorDuplicitatActivitat())) { return true; }

      // Reached only when at least one activity field changed, whether or not the itinerary
      // indicator also changed.
      if (!ServeisValidator.validaDadesServeiActivitat(servei, serveis, errores)) { return false; }

    } catch (Exception e) {
      if (myLog.isDebugEnabled()) {
        myLog.error("ValidaModiServeiItinerariActivitat, Excepci\u00f3n.", e);
      }

      DatosException de = new DatosException("ERROR GENERAL DATOS");
      // The generic exception keeps the original stack trace but loses the cause's type and
      // message.
      de.setStackTrace(e.getStackTrace());
      throw de;
    }
    return bRetorno;
  }

}

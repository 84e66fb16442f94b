// Stand-in for the framework's received-service data object: a service row keyed CAM_DEM_..._SER with its errors, and the phase rule from its dates.
package net.obj;

import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;

public class InfoSerRec extends InfoBase {
  public boolean isActivitat() {
    return esSi("CAM_DEM_IND_ACT_SER");
  }

  public boolean isItinerari() {
    return esSi("CAM_DEM_IND_ITI_SER");
  }

  public boolean isActivitatDuplicada() {
    return esSi("CAM_DEM_IND_DUP_SER");
  }

  /**
   * Phase of a service on the process date: "1" received (ended by then), "2" in progress
   * (started by then), "3" offered, "4" required, "5" unknown (no date that places it).
   */
  public static String obtenerFaseServicio(String sFechaInicio, String sFechaFin, String sFechaOfrecimiento, String sFechaSolicitud, String sFechaProceso) throws FechaException {
    Fecha proceso = sFechaProceso == null ? new Fecha() : new Fecha(sFechaProceso);
    if (vacia(sFechaFin) == false && new Fecha(sFechaFin).comparaFechas(proceso, false) <= 0) return "1";
    if (vacia(sFechaInicio) == false && new Fecha(sFechaInicio).comparaFechas(proceso, false) <= 0) return "2";
    if (!vacia(sFechaOfrecimiento)) return "3";
    if (!vacia(sFechaSolicitud)) return "4";
    return "5";
  }

  private static boolean vacia(String s) {
    return s == null || s.trim().length() == 0;
  }
}

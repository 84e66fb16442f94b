// Stand-in for the framework's user helpers: whether the session's current actions include a module's action.
package net.util;

import java.util.Collection;
import java.util.Map;

public class UtilUsuarios {
  /**
   * accionesVigentes is either a map from module to its actions or a collection of
   * "MODULO.ACCION" texts.
   */
  public static boolean tieneAcceso(String modulo, String accion, Object accionesVigentes) {
    if (accionesVigentes instanceof Map) {
      Object acciones = ((Map) accionesVigentes).get(modulo);
      return acciones instanceof Collection && ((Collection) acciones).contains(accion);
    }
    return accionesVigentes instanceof Collection && ((Collection) accionesVigentes).contains(modulo + "." + accion);
  }
}

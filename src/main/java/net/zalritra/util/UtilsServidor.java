package net.zalritra.util;

import java.util.ArrayList;
import java.util.List;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.TraductorEAI;
import org.apache.log4j.Logger;

/** Utilidades comunes de la parte servidora. */
public class UtilsServidor {

  /**
   * Traduce un código de error de la capa de datos (p.e. "PFS_VVG_NO_VISIBLE") a los errores de
   * pantalla del módulo, proceso y clave en curso, según la procedencia del dato.
   * @return la lista de errores de pantalla, lista para InfoError.addError
   */
  public static List getErrorPantalla(String codigoDatos, InterfaceInfoProceso iip, String procedencia) {
    List aErr = new ArrayList();
    aErr.add(codigoDatos);
    List listErr = TraductorEAI.getInstancia().traduceListaErroresDatosAReglas(aErr, iip.getModulo(), iip.getProceso(), iip.getClave(), procedencia);
    // Sin traducción se devuelve el código tal cual, para que el error no se pierda.
    return listErr != null ? listErr : aErr;
  }

  /**
   * Libera una fachada EJB (llama a su remove()). Un null no hace nada; un fallo sólo se anota
   * en el log del llamante.
   */
  public static void removeEJB(Object ejb, Logger myLog) {
    if (ejb == null) return;
    try {
      ejb.getClass().getMethod("remove").invoke(ejb);
    } catch (Exception e) {
      myLog.error("removeEJB(). No se ha podido liberar " + ejb.getClass().getName(), e);
    }
  }
}

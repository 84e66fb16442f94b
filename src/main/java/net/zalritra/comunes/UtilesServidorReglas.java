package net.zalritra.comunes;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import local.seguridad.InterfaceSesionUsuario;
import local.util.T3Util;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import org.apache.log4j.Logger;

/** Utilidades de servidor comunes a las reglas de todos los módulos. */
public class UtilesServidorReglas {
  static Logger myLog = Logger.getLogger(UtilesServidorReglas.class);

  /** Fecha y hora actuales del sistema. */
  public static Fecha getFechaSistema() {
    return new Fecha();
  }

  /** Fecha y hora actuales del sistema en el formato de texto de Fecha. */
  public static String getFechaSistemaAsString() {
    try {
      return getFechaSistema().fechaAString();
    } catch (Exception e) {
      throw new IllegalStateException("No se puede formatear la fecha del sistema", e);
    }
  }

  /**
   * Pasa una fecha en el formato de texto de Fecha al formato de SimpleDateFormat indicado, p.e.
   * "yyyyMMddHHmmss". Devuelve null si la fecha no es válida.
   */
  public static String obtenerFechaFormato(String fechaSinFormato, String formato) {
    try {
      return new SimpleDateFormat(formato).format(new Fecha(fechaSinFormato).getFecha());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      myLog.error("obtenerFechaFormato(). Fecha no válida: " + fechaSinFormato, e);
      return null;
    }
  }

  /**
   * Deja en iip el resultado de un proceso batch para el mensaje de finalización: TOTAL, OK y KO
   * y el informativo INFO_BATCH_OK, o, con errores, INFO_BATCH_REGISTRESKO y el fichero de
   * errores (una línea por error) escrito en el directorio del usuario como adjunto.
   */
  public static void getResultMap(InterfaceSesionUsuario isu, InterfaceInfoProceso iip, int procesados, int errores, StringBuffer fileContent) {
    HashMap hmFi = new HashMap();
    hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
    hmFi.put("TOTAL", String.valueOf(procesados + errores));
    hmFi.put("OK", String.valueOf(procesados));
    if (errores == 0) {
      iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
    } else {
      String nombreFichero = isu.getCodigoEntidadGestora() + "_" + obtenerFechaFormato(getFechaSistemaAsString(), "yyyyMMddHHmmss") + ".txt";
      String pathFichero = isu.getPath() + "/" + nombreFichero;
      T3Util.escribeFichero("usuarios", pathFichero, fileContent == null ? "" : fileContent.toString());
      hmFi.put("KO", String.valueOf(errores));
      hmFi.put("ADJUNTO", nombreFichero);
      hmFi.put("PATH", pathFichero);
      hmFi.put("ATTACH", ".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");
      iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
    }
    iip.addDatos(hmFi);
  }

  /** Indica si el empresario (código de empresario del servicio) existe. */
  public static boolean validaEmpresario(InterfaceInfoProceso iip, String codigoEmpresario) {
    // The employers' register (EMP_EMPRESARIO) holds it, by its code.
    try (java.sql.Connection con = local.util.FactoriaConexiones.getConnection(true);
         java.sql.PreparedStatement ps = con.prepareStatement("SELECT 1 FROM EMP_EMPRESARIO WHERE CAM_EMP_COD = ?")) {
      ps.setString(1, codigoEmpresario == null ? null : codigoEmpresario.trim());
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    } catch (java.sql.SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}

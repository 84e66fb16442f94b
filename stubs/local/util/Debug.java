// Stand-in for the framework's debug helper: writes messages and errors to the log4j logger "Debug".
package local.util;

import org.apache.log4j.Logger;

public class Debug {
  private static final Logger myLog = Logger.getLogger(Debug.class);

  public static boolean isErrorEnabled() {
    return true;
  }

  public static boolean isMensajeEnabled() {
    return myLog.isDebugEnabled();
  }

  public static void mensaje(String mensaje) {
    myLog.debug(mensaje);
  }

  public static void error(String mensaje, Exception e) {
    myLog.error(mensaje, e);
  }

  public static void error(Object origen, Exception e, String mensaje) {
    myLog.error(origen.getClass().getName() + ": " + mensaje, e);
  }
}

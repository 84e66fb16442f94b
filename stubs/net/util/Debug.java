// Stand-in for the framework's debug trace helper: writes messages and errors through log4j, under the caller's class when it is given.
package net.util;

import org.apache.log4j.Logger;

public class Debug {
  private static final Logger myLog = Logger.getLogger(Debug.class);

  public static boolean isMensajeEnabled() {
    return myLog.isDebugEnabled();
  }

  public static void mensaje(String texto) {
    myLog.debug(texto);
  }

  public static void mensaje(Object origen, String texto, Object valor) {
    Logger.getLogger(origen.getClass()).debug(texto + valor);
  }

  public static void error(Object origen, Exception e) {
    Logger.getLogger(origen.getClass()).error(e.getMessage(), e);
  }
}

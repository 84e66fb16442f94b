// Stand-in for the watchdog of the Tuxedo link to the national demand system: tells whether the link is up.
package net.intermediacion.comunicaciones;

public class SicasWatchDog {
  /** The link is up unless the system property sicas.tuxedo is "false". */
  public static boolean getTuxedo() {
    return !"false".equalsIgnoreCase(System.getProperty("sicas.tuxedo"));
  }
}

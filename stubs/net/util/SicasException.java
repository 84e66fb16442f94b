// Stand-in for the framework's general checked exception, with an optional cause.
package net.util;

public class SicasException extends Exception {
  public SicasException(String mensaje) {
    super(mensaje);
  }

  public SicasException(String mensaje, Exception causa) {
    super(mensaje, causa);
  }
}

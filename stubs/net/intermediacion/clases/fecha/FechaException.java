// Stand-in for the framework's checked exception for a date that cannot be read or compared.
package net.intermediacion.clases.fecha;

public class FechaException extends Exception {
  public FechaException(String mensaje) {
    super(mensaje);
  }
}

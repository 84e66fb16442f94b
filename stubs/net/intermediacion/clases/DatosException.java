// Stand-in for the framework's checked data-tier exception: a message (the error code or text) and a numeric code, 0 when none.
package net.intermediacion.clases;

public class DatosException extends Exception {
  private int code;

  public DatosException(String mensaje) {
    super(mensaje);
  }

  public int getCode() {
    return code;
  }

  public String getMensaje() {
    return getMessage();
  }
}

// Stand-in for the work manager's refusal; its message is a code such as EN_EXECUCIO.
package local.util.SicasWM;

public class SicasWorkException extends Exception {
  public SicasWorkException(String mensaje) {
    super(mensaje);
  }

  public String getMensaje() {
    return getMessage();
  }
}

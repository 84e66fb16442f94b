// Stand-in for the gateway to the national demand system (EAI/Tuxedo): translates the error codes that system and the data tier return into the rules' screen messages. Placeholder bodies for now.
package net.intermediacion.clases;

import java.util.List;

public class TraductorEAI {
  public static TraductorEAI getInstancia() {
    throw new UnsupportedOperationException("TraductorEAI.getInstancia");
  }

  /** The screen messages for the data errors aErr of the module, process and key; null when they cannot be translated. */
  public List traduceListaErroresDatosAReglas(List aErr, String psModulo, String psProceso, String psClave, String psProcedencia) {
    throw new UnsupportedOperationException("TraductorEAI.traduceListaErroresDatosAReglas");
  }
}

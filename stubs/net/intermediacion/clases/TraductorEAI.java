// Stand-in for the gateway to the national demand system (EAI/Tuxedo): translates the error codes that system and the data tier return into the rules' screen messages.
package net.intermediacion.clases;

import java.util.List;

public class TraductorEAI {
  private static final TraductorEAI INSTANCIA = new TraductorEAI();

  public static TraductorEAI getInstancia() {
    return INSTANCIA;
  }

  /** The screen messages for the data errors aErr of the module, process and key; null when they cannot be translated. */
  public List traduceListaErroresDatosAReglas(List aErr, String psModulo, String psProceso, String psClave, String psProcedencia) {
    // A screen code (two letters, three of module, four digits) stands as it is; the data tier's
    // texts are translated by TRADUCCIONES; the rest cannot be.
    List pantalla = new java.util.ArrayList();
    for (Object e : aErr) {
      String cod = e == null ? null : String.valueOf(e);
      if (cod != null && cod.matches("[A-Z]{2}[A-Z]{3}\\d{4}")) pantalla.add(cod);
      else if (TRADUCCIONES.containsKey(cod)) pantalla.add(TRADUCCIONES.get(cod));
    }
    return pantalla.isEmpty() ? null : pantalla;
  }

  private static final java.util.Map<String, String> TRADUCCIONES = java.util.Map.of(
      "ERROR GENERAL DATOS", "ERDEM0002", "ERROR GENERAL REMOTO", "ERDEM0002", "ERROR GENERAL VALIDACION", "ERDEM0002",
      "PFS_VVG_NO_VISIBLE", "ERPFS0267");
}

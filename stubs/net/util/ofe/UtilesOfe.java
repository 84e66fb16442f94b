// Stand-in for the framework's job-offer helpers: the form of an offer identifier.
package net.util.ofe;

import net.interfaces.InterfaceInfoProceso;

public class UtilesOfe {
  /** An offer is named by its registration year (4 digits), the community code and a sequence number, all present and numeric. */
  public static boolean validaIdenOfer(InterfaceInfoProceso m_iip, String agnoRegistro, String codAutonomia, String numSecuencia) {
    return agnoRegistro != null && agnoRegistro.trim().matches("\\d{4}")
        && codAutonomia != null && codAutonomia.trim().matches("\\d+")
        && numSecuencia != null && numSecuencia.trim().matches("\\d+");
  }
}

// Stand-in for the framework's rule helpers: the Tuxedo (national system) link setting and reading a field of a child table.
package net.util.comunes;

import java.util.ArrayList;
import java.util.Map;

public class UtilesReglas {
  /** The Tuxedo link is in use unless the setting sicas.factoria.dao.tuxedo says "desactiva". */
  public static boolean conexionTuxedo() {
    return !"desactiva".equalsIgnoreCase(System.getProperty("sicas.factoria.dao.tuxedo", "").trim());
  }

  /** The value of campo in each row of the child table, one entry per row and in order. */
  public static ArrayList getCampoTablaHija(ArrayList tabla, String campo) {
    ArrayList valores = new ArrayList();
    for (int i = 0; i < tabla.size(); i++) {
      valores.add(((Map) tabla.get(i)).get(campo));
    }
    return valores;
  }
}

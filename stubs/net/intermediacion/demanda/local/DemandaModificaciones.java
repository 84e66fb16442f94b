// Stand-in for the demand data tier's local updates (expiry of equivalent services), run on a given connection.
package net.intermediacion.demanda.local;

import java.sql.Connection;
import net.intermediacion.clases.DatosException;

public class DemandaModificaciones {
  private static final DemandaModificaciones INSTANCIA = new DemandaModificaciones();

  public static DemandaModificaciones getInstancia() {
    return INSTANCIA;
  }

  /** Returns the number of rows updated, negative on failure. */
  public int caducarServicioEquivalencia(String perCod, String codServicio, String motivoCaducidad, Connection conn) throws DatosException {
    throw new UnsupportedOperationException("DemandaModificaciones.caducarServicioEquivalencia");
  }
}

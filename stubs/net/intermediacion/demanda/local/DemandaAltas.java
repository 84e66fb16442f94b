// Stand-in for the demand data tier's local inserts (services required from a demand), run on a given connection.
package net.intermediacion.demanda.local;

import java.sql.Connection;
import net.intermediacion.clases.DatosException;

public class DemandaAltas {
  private static final DemandaAltas INSTANCIA = new DemandaAltas();

  public static DemandaAltas getInstancia() {
    return INSTANCIA;
  }

  public void insertarServDemREQ(String perCod, String idServei, String fechaCad, String idUser, Connection conn) throws DatosException {
    throw new UnsupportedOperationException("DemandaAltas.insertarServDemREQ");
  }
}

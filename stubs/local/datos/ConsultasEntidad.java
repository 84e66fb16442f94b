// Stand-in for the data tier's queries of managing entities by associated criteria.
package local.datos;

import java.sql.Connection;
import java.util.ArrayList;

public class ConsultasEntidad {
  public ArrayList getEntidadesCriteriosAsociados(Connection conn, String campo, String valor, String tipo, String filtro) {
    throw new UnsupportedOperationException("ConsultasEntidad.getEntidadesCriteriosAsociados");
  }
}

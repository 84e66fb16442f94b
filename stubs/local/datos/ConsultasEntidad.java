// Stand-in for the data tier's queries of managing entities by associated criteria.
package local.datos;

import java.sql.Connection;
import java.util.ArrayList;

public class ConsultasEntidad {
  public ArrayList getEntidadesCriteriosAsociados(Connection conn, String campo, String valor, String tipo, String filtro) {
    // Ids of the entities that take demands with this value of the criterion campo.
    ArrayList res = new ArrayList();
    for (java.util.HashMap f : DatosCalendario.filas("SELECT DISTINCT CAM_SEG_ETG_ID FROM SEG_ENTIDAD_CRITERIO WHERE CAMPO = ? AND VALOR = ? ORDER BY CAM_SEG_ETG_ID", campo, valor)) {
      res.add(f.get("CAM_SEG_ETG_ID"));
    }
    return res;
  }
}

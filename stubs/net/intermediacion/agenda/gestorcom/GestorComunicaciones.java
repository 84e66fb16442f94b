// Stand-in for the communications manager (a remote system): serves the communication types kept in its tables.
package net.intermediacion.agenda.gestorcom;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;
import net.obj.InfoTipoComGestor;

public class GestorComunicaciones {
  private static final List COLUMNAS = Arrays.asList("GCC_ID", "GCC_SUB", "MPM_SMP_ID");
  private static final Pattern IGUAL = Pattern.compile("^\\s*=\\s*'?(.*?)'?\\s*$");

  /**
   * The communication types whose columns match the filter (column -> "='value'" fragment), ordered by id,
   * from row inicio on, at most numMaxRegistros of them (0: all); keys CAM_GCC_ID, CAM_GCC_SUB, CAM_MPM_SMP_ID, CAM_GCC_DES.
   */
  public List getTipoComunicaciones(Map filtro, int inicio, int numMaxRegistros, InterfaceSesionUsuario isu) {
    StringBuilder sql = new StringBuilder("SELECT GCC_ID, GCC_SUB, MPM_SMP_ID, GCC_DES FROM COM_TIPO_COMUNICACION WHERE 1 = 1");
    List valores = new ArrayList();
    if (filtro != null) {
      for (Iterator it = filtro.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        String columna = String.valueOf(e.getKey()).toUpperCase();
        if (!COLUMNAS.contains(columna)) throw new IllegalArgumentException("Filtro desconocido: " + columna);
        Matcher m = IGUAL.matcher(String.valueOf(e.getValue()));
        valores.add(m.matches() ? m.group(1) : String.valueOf(e.getValue()));
        sql.append(" AND ").append(columna).append(" = ?");
      }
    }
    sql.append(" ORDER BY GCC_ID");
    List lista = new ArrayList();
    try {
      Connection con = FactoriaConexiones.getConnection(false);
      try (PreparedStatement ps = con.prepareStatement(sql.toString())) {
        for (int i = 0; i < valores.size(); i++) ps.setObject(i + 1, valores.get(i));
        try (ResultSet rs = ps.executeQuery()) {
          for (int fila = 0; rs.next(); fila++) {
            if (fila < inicio) continue;
            if (numMaxRegistros > 0 && lista.size() >= numMaxRegistros) break;
            InfoTipoComGestor tipo = new InfoTipoComGestor();
            tipo.put("CAM_GCC_ID", rs.getString(1));
            tipo.put("CAM_GCC_SUB", rs.getString(2));
            tipo.put("CAM_MPM_SMP_ID", rs.getString(3));
            tipo.put("CAM_GCC_DES", rs.getString(4));
            tipo.setExiste(true);
            lista.add(tipo);
          }
        }
      }
    } catch (SQLException e) {
      throw new IllegalStateException("COM_TIPO_COMUNICACION: " + e.getMessage(), e);
    }
    return lista;
  }
}

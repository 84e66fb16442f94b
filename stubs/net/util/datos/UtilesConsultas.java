// Stand-in for the framework's JDBC query helper: runs a parameterised SELECT and returns its rows as maps keyed by the given field names.
package net.util.datos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UtilesConsultas {
  /**
   * Each row becomes a map from factoria; a column named in campos is stored under that name,
   * any other under its own column name. opciones is accepted for the callers' sake and unused.
   */
  public ArrayList consulta(Connection conn, String consulta, Object[] parametros, Map campos, DefaultFactoriaMap factoria, HashMap opciones) throws SQLException {
    ArrayList filas = new ArrayList();
    try (PreparedStatement ps = conn.prepareStatement(consulta)) {
      for (int i = 0; parametros != null && i < parametros.length; i++) {
        ps.setObject(i + 1, parametros[i]);
      }
      try (ResultSet rs = ps.executeQuery()) {
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
          Map fila = factoria.creaMap();
          for (int c = 1; c <= md.getColumnCount(); c++) {
            String columna = md.getColumnLabel(c).toUpperCase();
            Object clave = campos.containsKey(columna) ? campos.get(columna) : columna;
            fila.put(clave, rs.getObject(c));
          }
          filas.add(fila);
        }
      }
    }
    return filas;
  }
}

// Stand-in for the functional parameters DAO: the value of a named functional parameter, read from the database.
package net.intermediacion.dao;

import java.sql.SQLException;

public class ParametrosFuncionales {
  private static final ParametrosFuncionales INSTANCIA = new ParametrosFuncionales();

  public static ParametrosFuncionales getInstancia() {
    return INSTANCIA;
  }

  /** The value of the parameter in table PARAMETRO, or null. */
  public String getValor(String codParametro) throws SQLException {
    try (java.sql.Connection con = local.util.FactoriaConexiones.getConnection(true);
         java.sql.PreparedStatement ps = con.prepareStatement("SELECT VALOR FROM PARAMETRO WHERE NOMBRE = ?")) {
      ps.setString(1, codParametro);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }
}

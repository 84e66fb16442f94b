// Stand-in for the search configuration facade: company-level parameters of the parameterised search (database).
package net.intermediacion.configuracionBusqueda;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import local.util.FactoriaConexiones;

public class FachadaConfiguracionBusqueda {
  /** The value of the parameter in table PARAMETRO; null when it is not set. */
  public String obtenerValorParmEmp(String codParametro) {
    try {
      Connection con = FactoriaConexiones.getConnection(false);
      try (PreparedStatement ps = con.prepareStatement("SELECT VALOR FROM PARAMETRO WHERE NOMBRE = ?")) {
        ps.setString(1, codParametro);
        try (ResultSet rs = ps.executeQuery()) {
          return rs.next() ? rs.getString(1) : null;
        }
      }
    } catch (SQLException e) {
      throw new IllegalStateException("PARAMETRO: " + e.getMessage(), e);
    }
  }
}

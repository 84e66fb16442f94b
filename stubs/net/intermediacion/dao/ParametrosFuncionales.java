// Stand-in for the functional parameters DAO: the value of a named functional parameter, read from the database.
package net.intermediacion.dao;

import java.sql.SQLException;

public class ParametrosFuncionales {
  private static final ParametrosFuncionales INSTANCIA = new ParametrosFuncionales();

  public static ParametrosFuncionales getInstancia() {
    return INSTANCIA;
  }

  public String getValor(String codParametro) throws SQLException {
    throw new UnsupportedOperationException("ParametrosFuncionales.getValor");
  }
}

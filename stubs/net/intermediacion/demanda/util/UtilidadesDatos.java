// Stand-in for the demand data tier's helpers: database connections, parameterised queries and updates, and the audit data of a session.
package net.intermediacion.demanda.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;
import net.intermediacion.clases.DatosException;

public class UtilidadesDatos {
  private static final UtilidadesDatos INSTANCIA = new UtilidadesDatos();

  public static UtilidadesDatos getInstancia() {
    return INSTANCIA;
  }

  public Connection getConnection(InterfaceSesionUsuario isu) throws DatosException {
    try {
      return FactoriaConexiones.getConnection(false);
    } catch (SQLException e) {
      throw datos(e);
    }
  }

  /** A connection enlisted in the running transaction. */
  public Connection getConnectionTX() throws DatosException, RemoteException {
    return getConnection(null);
  }

  /**
   * The rows of a parameterised SELECT as maps of column label to text; NULL columns are left out
   * unless conNulos.
   */
  public static ArrayList filas(Connection conn, boolean conNulos, String sql, Object... params) throws SQLException {
    ArrayList filas = new ArrayList();
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; params != null && i < params.length; i++) ps.setObject(i + 1, params[i]);
      try (ResultSet rs = ps.executeQuery()) {
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
          HashMap fila = new HashMap();
          for (int i = 1; i <= md.getColumnCount(); i++) {
            String valor = rs.getString(i);
            if (valor != null || conNulos) fila.put(md.getColumnLabel(i), valor);
          }
          filas.add(fila);
        }
      }
    }
    return filas;
  }

  /** Runs a parameterised INSERT, UPDATE, MERGE or DELETE; the rows it changed. */
  public static int ejecuta(Connection conn, String sql, Object... params) throws SQLException {
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      return ps.executeUpdate();
    }
  }

  /** A data object as the bytes kept in a DATOS column. */
  public static byte[] serializa(Serializable objeto) throws DatosException {
    try {
      ByteArrayOutputStream salida = new ByteArrayOutputStream();
      new ObjectOutputStream(salida).writeObject(objeto);
      return salida.toByteArray();
    } catch (IOException e) {
      throw datos(e);
    }
  }

  /** The data object kept in a DATOS column. */
  public static Object deserializa(byte[] datos) throws DatosException {
    try {
      return new ObjectInputStream(new ByteArrayInputStream(datos)).readObject();
    } catch (IOException | ClassNotFoundException e) {
      throw datos(e);
    }
  }

  public static DatosException datos(Exception e) {
    DatosException de = new DatosException("ERROR GENERAL DATOS");
    de.initCause(e);
    return de;
  }

  /** Closes the connection; null is ignored. */
  public void closeConnection(Connection conexion) throws DatosException {
    if (conexion == null) return;
    try {
      conexion.close();
    } catch (SQLException e) {
      throw datos(e);
    }
  }

  /** Audit columns of a write made by the session's user: user, managing entity and time. */
  public Map rellenarAuditoria(InterfaceSesionUsuario isu) {
    Map auditoria = new HashMap();
    auditoria.put("AUD_USR_ID", isu.getIdUsuario());
    auditoria.put("AUD_ETG_ID", isu.getIdEntidadGestora());
    auditoria.put("AUD_FEC", new Timestamp(System.currentTimeMillis()));
    return auditoria;
  }
}

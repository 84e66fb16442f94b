// Stand-in for the demand data tier's helpers: database connections and the audit data of a session.
package net.intermediacion.demanda.util;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;

public class UtilidadesDatos {
  private static final UtilidadesDatos INSTANCIA = new UtilidadesDatos();

  public static UtilidadesDatos getInstancia() {
    return INSTANCIA;
  }

  public Connection getConnection(InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("UtilidadesDatos.getConnection");
  }

  /** A connection enlisted in the running transaction. */
  public Connection getConnectionTX() throws DatosException, RemoteException {
    throw new UnsupportedOperationException("UtilidadesDatos.getConnectionTX");
  }

  /** Closes the connection; null is ignored. */
  public void closeConnection(Connection conexion) throws DatosException {
    if (conexion == null) return;
    try {
      conexion.close();
    } catch (SQLException e) {
      DatosException de = new DatosException("ERROR GENERAL DATOS");
      de.initCause(e);
      throw de;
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

// Stand-in for the framework's connection factory: hands out the connections to the H2 database
// (URL from the system property dem.db.url) and the UserTransaction of the running request. The
// schema and seed data are loaded on first use.
package local.util;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import javax.naming.NamingException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;
import local.seguridad.InterfaceSesionUsuario;

public class FactoriaConexiones {
  private static final java.util.Set<String> CARGADAS = new java.util.HashSet<>();
  private static final ThreadLocal<Transaccion> TRANSACCION = ThreadLocal.withInitial(Transaccion::new);

  /** The request's transaction on this thread: one connection, committed or rolled back as a whole. */
  static class Transaccion implements UserTransaction {
    private int estado = Status.STATUS_NO_TRANSACTION;
    private Connection con;
    /** Transactions a handler began inside the request's one: their commit/rollback ends only their own work. */
    private int anidadas = 0;

    Connection conexion() throws SQLException {
      if (con == null) {
        con = abrir();
        con.setAutoCommit(false);
      }
      return con;
    }
    public void begin() throws NotSupportedException {
      if (estado == Status.STATUS_ACTIVE) {
        anidadas++;
        return;
      }
      if (estado != Status.STATUS_NO_TRANSACTION) throw new NotSupportedException("Transaccion ya iniciada");
      estado = Status.STATUS_ACTIVE;
    }
    public void commit() throws RollbackException, SystemException {
      if (estado == Status.STATUS_MARKED_ROLLBACK) {
        rollback();
        throw new RollbackException("Transaccion marcada para deshacer");
      }
      if (estado != Status.STATUS_ACTIVE) throw new IllegalStateException("Sin transaccion");
      terminar(true);
    }
    public void rollback() throws SystemException {
      if (estado == Status.STATUS_NO_TRANSACTION) throw new IllegalStateException("Sin transaccion");
      terminar(false);
    }
    private void terminar(boolean confirmar) throws SystemException {
      if (anidadas > 0) {
        anidadas--;
        estado = Status.STATUS_ACTIVE;
        try {
          if (con != null) {
            if (confirmar) con.commit(); else con.rollback();
          }
        } catch (SQLException e) {
          throw new SystemException(e.getMessage());
        }
        return;
      }
      estado = Status.STATUS_NO_TRANSACTION;
      if (con == null) return;
      try {
        if (confirmar) con.commit(); else con.rollback();
        con.close();
      } catch (SQLException e) {
        throw new SystemException(e.getMessage());
      } finally {
        con = null;
      }
    }
    /**
     * Ends whatever is begun, nested transactions included, and what was written after a handler
     * ended its transaction: committed, unless asked not to or marked for rollback.
     */
    void terminarTodo(boolean confirmar) throws SystemException {
      if (estado == Status.STATUS_NO_TRANSACTION && con == null) return;
      boolean marcada = estado == Status.STATUS_MARKED_ROLLBACK;
      anidadas = 0;
      terminar(confirmar && !marcada);
    }
    public void setRollbackOnly() {
      if (estado == Status.STATUS_ACTIVE) estado = Status.STATUS_MARKED_ROLLBACK;
    }
    public int getStatus() {
      return estado;
    }
    public void setTransactionTimeout(int segundos) {
    }
  }

  private static synchronized Connection abrir() throws SQLException {
    String url = System.getProperty("dem.db.url", "jdbc:h2:./data/dem");
    Connection con = DriverManager.getConnection(url, "sa", "");
    if (CARGADAS.add(url)) {
      try (Statement st = con.createStatement();
           java.sql.ResultSet rs = con.getMetaData().getTables(null, null, "SEG_USUARIO", null)) {
        if (!rs.next()) {
          st.execute("RUNSCRIPT FROM 'classpath:/net/zalritra/dem/schema.sql'");
          st.execute("RUNSCRIPT FROM 'classpath:/net/zalritra/dem/seed.sql'");
        }
      }
    }
    return con;
  }

  /**
   * With autoCommit a connection of its own, closed by the caller. Without it the connection of the
   * running transaction, whose close() is left to the transaction's end.
   */
  public static Connection getConnection(boolean autoCommit) throws SQLException {
    if (autoCommit) return abrir();
    Connection con = TRANSACCION.get().conexion();
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class},
        (proxy, m, args) -> {
          if (m.getName().equals("close")) return null;
          try {
            return m.invoke(con, args);
          } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
          }
        });
  }

  public static Connection getConnectionJTA(boolean autoCommit, InterfaceSesionUsuario isu) throws SQLException {
    return getConnection(autoCommit);
  }

  /** Begins the request's transaction on this thread, ending first (rolled back) anything an earlier request left begun. */
  public static UserTransaction iniciaPeticion() throws NotSupportedException, SystemException {
    Transaccion t = TRANSACCION.get();
    t.terminarTodo(false);
    t.begin();
    return t;
  }

  /**
   * Ends the request's transaction with the transactions its handler began inside and left open:
   * committed, or rolled back when asked or when marked for rollback.
   */
  public static void terminaPeticion(boolean confirmar) throws SystemException {
    TRANSACCION.get().terminarTodo(confirmar);
  }

  public static UserTransaction getUserTransaction() throws NamingException {
    return TRANSACCION.get();
  }

  public static String getTransactionStatusString() {
    return "Estado de la transaccion: " + TRANSACCION.get().getStatus();
  }

  /** True unless the transaction (UserTransaction or Transaction) is missing, finished or finishing. */
  public static boolean transaccionActiva(Object tx) {
    try {
      int status;
      if (tx instanceof UserTransaction) {
        status = ((UserTransaction) tx).getStatus();
      } else if (tx instanceof Transaction) {
        status = ((Transaction) tx).getStatus();
      } else {
        return false;
      }
      return status != Status.STATUS_COMMITTED && status != Status.STATUS_COMMITTING
          && status != Status.STATUS_ROLLEDBACK && status != Status.STATUS_ROLLING_BACK
          && status != Status.STATUS_NO_TRANSACTION;
    } catch (SystemException e) {
      return false;
    }
  }
}

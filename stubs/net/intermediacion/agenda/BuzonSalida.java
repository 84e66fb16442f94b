// Stand-in for the outbox of the mail engine, the communications manager and the agenda: writes each message to COM_BUZON_SALIDA.
package net.intermediacion.agenda;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import local.util.FactoriaConexiones;

public class BuzonSalida {
  /** One outbox row in the running transaction; returns its id. */
  public static BigDecimal registra(String origen, Object perCod, String subsistema, String medio, Object idMensaje,
      String destinatario, String asunto, String texto, String adjuntos, String observaciones, String procesado,
      String login, Map datos) {
    String sql = "INSERT INTO COM_BUZON_SALIDA (ORIGEN, CAM_PFS_COD, SUBSISTEMA, MEDIO, ID_MENSAJE, DESTINATARIO, ASUNTO,"
        + " TEXTO, ADJUNTOS, OBSERVACIONES, PROCESADO, LOGIN, DATOS) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    try {
      Connection con = FactoriaConexiones.getConnection(false);
      try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
        Object[] v = {origen, texto(perCod), subsistema, medio, texto(idMensaje), corta(destinatario), corta(asunto),
            texto, corta(adjuntos), corta(observaciones), procesado, login};
        for (int i = 0; i < v.length; i++) ps.setObject(i + 1, v[i]);
        ps.setBytes(13, bytes(datos));
        ps.executeUpdate();
        try (ResultSet rs = ps.getGeneratedKeys()) {
          rs.next();
          return rs.getBigDecimal(1);
        }
      }
    } catch (SQLException e) {
      throw new IllegalStateException("COM_BUZON_SALIDA: " + e.getMessage(), e);
    }
  }

  /** The values of a list joined by commas: maps give their e-mail, name or id. */
  public static String une(Collection lista, String... claves) {
    if (lista == null || lista.isEmpty()) return null;
    StringBuilder sb = new StringBuilder();
    for (Iterator it = lista.iterator(); it.hasNext();) {
      Object o = it.next();
      if (o instanceof Map) {
        Object v = null;
        for (int i = 0; i < claves.length && v == null; i++) v = ((Map) o).get(claves[i]);
        o = v;
      }
      if (o == null) continue;
      if (sb.length() > 0) sb.append(',');
      sb.append(o);
    }
    return sb.length() == 0 ? null : sb.toString();
  }

  private static String texto(Object o) {
    return o == null ? null : o.toString();
  }

  private static String corta(String s) {
    return s == null || s.length() <= 1000 ? s : s.substring(0, 1000);
  }

  private static byte[] bytes(Map datos) {
    if (datos == null) return null;
    try {
      java.io.ByteArrayOutputStream salida = new java.io.ByteArrayOutputStream();
      new java.io.ObjectOutputStream(salida).writeObject((Serializable) datos);
      return salida.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }
}

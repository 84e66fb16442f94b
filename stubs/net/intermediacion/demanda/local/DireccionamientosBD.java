// Stand-in for the demand data tier's appointment storage: the routings (direccionamientos) and their appointments in DEM_DIRECCIONAMIENTO (H2).
package net.intermediacion.demanda.local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import local.util.FactoriaConexiones;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoDir;

/** Each appointment is kept whole (DATOS) under its own id CAM_DIR_IDE, with the columns queries select by. */
public class DireccionamientosBD {
  private static Connection con() throws SQLException {
    return FactoriaConexiones.getConnection(false);
  }

  /** The moment a text date names; null for null or blank. */
  public static Timestamp momento(Object fecha) {
    if (fecha == null || fecha.toString().trim().isEmpty()) return null;
    try {
      return new Timestamp(new Fecha(fecha.toString()).getFecha().getTime());
    } catch (Exception e) {
      throw new IllegalArgumentException("Fecha no valida: " + fecha, e);
    }
  }

  /** Lower bound of a period; the beginning of time when null. */
  public static Timestamp desde(Object fecha) {
    Timestamp t = momento(fecha);
    return t == null ? new Timestamp(0) : t;
  }

  /** Upper bound of a period: a date at 00:00:00 stands for its whole day; open when null. */
  public static Timestamp hasta(Object fecha) {
    Timestamp t = momento(fecha);
    if (t == null) return new Timestamp(Long.MAX_VALUE / 2);
    Calendar c = Calendar.getInstance();
    c.setTime(t);
    if (c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0 && c.get(Calendar.SECOND) == 0) {
      c.add(Calendar.DAY_OF_MONTH, 1);
      c.add(Calendar.MILLISECOND, -1);
    }
    return new Timestamp(c.getTimeInMillis());
  }

  /** The appointments matching a WHERE condition with ?, in date order. */
  public static ArrayList consulta(String condicion, Object... params) {
    try (PreparedStatement ps = con().prepareStatement("SELECT DATOS FROM DEM_DIRECCIONAMIENTO WHERE " + condicion
        + " ORDER BY CAM_DIR_FEC_CIT, CAM_DIR_IDE")) {
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      ArrayList lista = new ArrayList();
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          InfoDir dir = (InfoDir) UtilidadesDatos.deserializa(rs.getBytes(1));
          dir.setExiste(true);
          lista.add(dir);
        }
      }
      return lista;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The stored appointment the given one stands for: by CAM_DIR_IDE, else by person (document) and appointment date. */
  public static InfoDir busca(Map dir) {
    List l;
    if (dir.get("CAM_DIR_IDE") != null) {
      l = consulta("CAM_DIR_IDE = ?", Long.valueOf(dir.get("CAM_DIR_IDE").toString()));
    } else {
      l = consulta("CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ? AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '') AND CAM_DIR_FEC_CIT = ?",
          dir.get("CAM_PFS_TIP_DOC"), dir.get("CAM_PFS_NUM_DOC"), dir.get("CAM_PFS_LET_DOC"), momento(dir.get("CAM_DIR_FEC_CIT")));
    }
    return l.isEmpty() ? null : (InfoDir) l.get(l.size() - 1);
  }

  /** Writes the appointment; a new one (no CAM_DIR_IDE) gets the next id. */
  public static InfoDir graba(InfoDir dir) {
    try {
      if (dir.get("CAM_DIR_IDE") == null) {
        try (PreparedStatement ps = con().prepareStatement("SELECT NEXT VALUE FOR DEM_DIR_SEQ"); ResultSet rs = ps.executeQuery()) {
          rs.next();
          dir.put("CAM_DIR_IDE", rs.getString(1));
          // The routing's key as the agenda messages about it name it.
          dir.put("CAM_DIR_IDE_PER", rs.getString(1));
        }
      }
      dir.setExiste(true);
      try (PreparedStatement ps = con().prepareStatement("MERGE INTO DEM_DIRECCIONAMIENTO KEY (CAM_DIR_IDE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
        ps.setLong(1, Long.parseLong(dir.get("CAM_DIR_IDE").toString()));
        ps.setObject(2, dir.get("CAM_PFS_COD"));
        ps.setObject(3, dir.get("CAM_PFS_TIP_DOC"));
        ps.setObject(4, dir.get("CAM_PFS_NUM_DOC"));
        ps.setObject(5, dir.get("CAM_PFS_LET_DOC"));
        ps.setObject(6, dir.get("CAM_DIR_ID_ETG_CIT"));
        ps.setObject(7, dir.get("CAM_DIR_ENT_CIT"));
        ps.setTimestamp(8, momento(dir.get("CAM_DIR_FEC_CIT")));
        ps.setObject(9, dir.get("CAM_DIR_EST_CIT"));
        ps.setBytes(10, UtilidadesDatos.serializa(dir));
        ps.executeUpdate();
      }
      return dir;
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Copies the screen's fields onto the stored appointment and writes it; fails when there is none. */
  public static InfoDir modifica(InfoDir pantalla) {
    InfoDir guardado = busca(pantalla);
    if (guardado == null) throw new IllegalStateException("NO EXISTE EL DIRECCIONAMIENTO " + pantalla.get("CAM_DIR_IDE"));
    for (Object e : pantalla.entrySet()) {
      Map.Entry en = (Map.Entry) e;
      if (!"CAM_DIR_IDE".equals(en.getKey())) guardado.put(en.getKey(), en.getValue());
    }
    return graba(guardado);
  }

  /** SQL condition and parameters for a person's document. */
  public static final String POR_PERSONA = "CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ? AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '')";

  /** Ids of the interviewers named by id or by document number. */
  public static List idsEntrevistador(String idODocumento) {
    List ids = new ArrayList();
    try (PreparedStatement ps = con().prepareStatement("SELECT CAM_SEG_USR_ID FROM SEG_ENTREVISTADOR WHERE CAM_SEG_USR_ID = ? OR CAM_SEG_NUM_DOC = ?")) {
      ps.setString(1, idODocumento);
      ps.setString(2, idODocumento);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) ids.add(rs.getString(1));
      }
      return ids;
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}

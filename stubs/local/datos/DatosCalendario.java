// Stand-in for the data tier's calendar storage: managing entities' calendar data, periods and holidays, interviewers, and the slots of both calendars (H2).
package local.datos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.util.FactoriaConexiones;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoEntidad;
import net.obj.InfoUsuario;
import net.obj.UtilesInfo;

import static net.intermediacion.demanda.local.DireccionamientosBD.desde;
import static net.intermediacion.demanda.local.DireccionamientosBD.hasta;
import static net.intermediacion.demanda.local.DireccionamientosBD.momento;

/** The SQL behind Entidades and Usuarios for calendars; dates travel as dd/MM/yyyy HH:mm:ss text. */
class DatosCalendario {
  static final String CAMPOS_EG = "SELECT E.*, C.* FROM SEG_ENTIDAD E LEFT JOIN SEG_ENTIDAD_CAL C ON C.CAM_SEG_ETG_ID = E.CAM_SEG_ETG_ID ";

  static Connection con() {
    try {
      return FactoriaConexiones.getConnection(false);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Rows as maps of text (timestamps as dd/MM/yyyy HH:mm:ss), NULL columns left out. */
  static ArrayList<HashMap> filas(String sql, Object... params) {
    try (PreparedStatement ps = con().prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      ArrayList<HashMap> filas = new ArrayList<>();
      try (ResultSet rs = ps.executeQuery()) {
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
          HashMap fila = new HashMap();
          for (int i = 1; i <= md.getColumnCount(); i++) {
            Object v = rs.getObject(i);
            if (v == null) continue;
            fila.put(md.getColumnLabel(i), v instanceof Timestamp ? texto((Timestamp) v) : rs.getString(i));
          }
          filas.add(fila);
        }
      }
      return filas;
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  static int ejecuta(String sql, Object... params) {
    try {
      return UtilidadesDatos.ejecuta(con(), sql, params);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  static String texto(Timestamp t) {
    Calendar c = Calendar.getInstance();
    c.setTime(t);
    return String.format("%02d/%02d/%04d %02d:%02d:%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1,
        c.get(Calendar.YEAR), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
  }

  static Integer entero(Object v) {
    return v == null || v.toString().trim().isEmpty() ? null : Integer.valueOf(v.toString().trim());
  }

  // ---- managing entities ----

  /** The entity with its calendar data and its validity, suspension and closing periods; NO_EXISTE when unknown. */
  static InfoEntidad entidad(Object idEG) {
    InfoEntidad info = new InfoEntidad(idEG == null ? null : idEG.toString());
    List<HashMap> f = idEG == null ? new ArrayList<>() : filas(CAMPOS_EG + "WHERE E.CAM_SEG_ETG_ID = ?", idEG.toString());
    if (f.isEmpty()) {
      info.setExiste(false);
      info.addError("NO_EXISTE");
      return info;
    }
    info.putAll(f.get(0));
    info.put("AGR_SEG_DAT_VIG_ENT_GES", periodos(idEG.toString(), "V", "CAM_SEG_EGV_FEC_INI", "CAM_SEG_EGV_FEC_FIN"));
    info.put("AGR_SEG_DAT_SUS_ENT_GES", periodos(idEG.toString(), "S", "CAM_SEG_ETS_FEC_INI", "CAM_SEG_ETS_FEC_FIN"));
    info.put("AGR_SEG_CIE_ENT_GES", periodos(idEG.toString(), "C", "CAM_SEG_ETG_ECC_FEC_INI", "CAM_SEG_ETG_ECC_FEC_FIN"));
    info.setExiste(true);
    return info;
  }

  static ArrayList periodos(String idEG, String tipo, String campoIni, String campoFin) {
    ArrayList lista = new ArrayList();
    for (HashMap f : filas("SELECT FEC_INI, FEC_FIN FROM SEG_ENTIDAD_PERIODO WHERE CAM_SEG_ETG_ID = ? AND TIPO = ?", idEG, tipo)) {
      HashMap p = new HashMap();
      p.put(campoIni, f.get("FEC_INI"));
      p.put(campoFin, f.get("FEC_FIN"));
      p.put("CAM_ESTADO", UtilesInfo.CONSULTADO);
      lista.add(p);
    }
    return lista;
  }

  /** Whether a day (dd/MM/yyyy...) falls in one of the entity's periods of a type. */
  static boolean enPeriodo(Object idEG, String tipo, Fecha dia) {
    for (HashMap f : filas("SELECT FEC_INI, FEC_FIN FROM SEG_ENTIDAD_PERIODO WHERE CAM_SEG_ETG_ID = ? AND TIPO = ?", String.valueOf(idEG), tipo)) {
      Timestamp t = momento(dia.getFechaCorta());
      if (!t.before(desde(f.get("FEC_INI"))) && !t.after(hasta(f.get("FEC_FIN")))) return true;
    }
    return false;
  }

  /** The entity's slots from fechaInicio to fechaFin (either open when null), in time order, state "0". */
  static ArrayList calendarioEG(String idEG, Object fechaInicio, Object fechaFin) {
    ArrayList lista = new ArrayList();
    for (HashMap f : filas("SELECT CAM_SEG_FEC_CAL, CAM_SEG_ENT_MAX, CAM_SEG_ENT_ASI FROM SEG_CAL_ENTIDAD WHERE CAM_SEG_ETG_ID = ?"
        + " AND CAM_SEG_FEC_CAL BETWEEN ? AND ? ORDER BY CAM_SEG_FEC_CAL", idEG, desde(fechaInicio), hasta(fechaFin))) {
      f.put("CAM_ESTADO", UtilesInfo.CONSULTADO);
      lista.add(f);
    }
    return lista;
  }

  static void grabaSlotsEG(List filas, String idEG, boolean borrar, boolean insertar) {
    for (Object o : filas) {
      Map f = (Map) o;
      Timestamp t = momento(f.get("CAM_SEG_FEC_CAL"));
      if (borrar) ejecuta("DELETE FROM SEG_CAL_ENTIDAD WHERE CAM_SEG_ETG_ID = ? AND CAM_SEG_FEC_CAL = ?", idEG, t);
      if (insertar) {
        ejecuta("MERGE INTO SEG_CAL_ENTIDAD KEY (CAM_SEG_ETG_ID, CAM_SEG_FEC_CAL) VALUES (?, ?, ?, ?)", idEG, t,
            entero(f.get("CAM_SEG_ENT_MAX")), entero(f.get("CAM_SEG_ENT_ASI")));
      }
    }
  }

  /** Adds delta to a counter column of one slot (a null counter counts as 0). */
  static void sumaEG(String columna, String idEG, String fecha, int delta) {
    ejecuta("UPDATE SEG_CAL_ENTIDAD SET " + columna + " = COALESCE(" + columna + ", 0) + ? WHERE CAM_SEG_ETG_ID = ? AND CAM_SEG_FEC_CAL = ?",
        delta, idEG, momento(fecha));
  }

  // ---- interviewers ----

  static InfoUsuario entrevistador(HashMap fila) {
    InfoUsuario u = new InfoUsuario();
    u.putAll(fila);
    u.setExiste(true);
    return u;
  }

  static ArrayList calendarioEntrevistador(String idUsu, Object fechaInicio, Object fechaFin) {
    ArrayList lista = new ArrayList();
    for (HashMap f : filas("SELECT CAM_SEG_USR_FEC_CAL, CAM_SEG_USR_ENT_ASI, CAM_SEG_USR_ETG_ID FROM SEG_CAL_ENTREVISTADOR WHERE CAM_SEG_USR_ID = ?"
        + " AND CAM_SEG_USR_FEC_CAL BETWEEN ? AND ? ORDER BY CAM_SEG_USR_FEC_CAL", idUsu, desde(fechaInicio), hasta(fechaFin))) {
      f.put("CAM_ESTADO", UtilesInfo.CONSULTADO);
      lista.add(f);
    }
    return lista;
  }

  static void grabaSlotsEntrevistador(InfoUsuario u, boolean borrar, boolean insertar) {
    String idUsu = u.getUsrID();
    for (Object o : u.getCalendarioEntrevistador()) {
      Map f = (Map) o;
      Timestamp t = momento(f.get("CAM_SEG_USR_FEC_CAL"));
      if (borrar) ejecuta("DELETE FROM SEG_CAL_ENTREVISTADOR WHERE CAM_SEG_USR_ID = ? AND CAM_SEG_USR_FEC_CAL = ?", idUsu, t);
      if (insertar) {
        Object eg = f.get("CAM_SEG_USR_ETG_ID") != null ? f.get("CAM_SEG_USR_ETG_ID") : u.get("CAM_SEG_USR_ETG_ID");
        ejecuta("MERGE INTO SEG_CAL_ENTREVISTADOR KEY (CAM_SEG_USR_ID, CAM_SEG_USR_FEC_CAL) VALUES (?, ?, ?, ?)", idUsu, eg, t,
            entero(f.get("CAM_SEG_USR_ENT_ASI")));
      }
    }
  }

  static final String CAMPOS_USR = "SELECT R.*, U.CAM_SEG_USR_LOGIN FROM SEG_ENTREVISTADOR R LEFT JOIN SEG_USUARIO U ON U.CAM_SEG_USR_ID = R.CAM_SEG_USR_ID ";

  /** The entity's interviewers (tutors only when soloTutores), each with its slots in the period. */
  static ArrayList entrevistadoresEG(String idEG, Object fechaInicio, Object fechaFin, boolean soloTutores) {
    ArrayList lista = new ArrayList();
    for (HashMap f : filas(CAMPOS_USR + "WHERE R.CAM_SEG_USR_ETG_ID = ?" + (soloTutores ? " AND R.CAM_SEG_USR_TUTOR = 'S'" : "")
        + " ORDER BY R.CAM_SEG_USR_ID", idEG)) {
      InfoUsuario u = entrevistador(f);
      u.setCalendarioEntrevistador(calendarioEntrevistador(u.getUsrID(), fechaInicio, fechaFin));
      lista.add(u);
    }
    return lista;
  }

  /**
   * Entities for routing: those matching the condition (on E = SEG_ENTIDAD, C = SEG_ENTIDAD_CAL), of a type in
   * aTipoEnt (any when null), not in excluir, in force and not suspended today; at most numCentros, each with its
   * calendar from now on.
   */
  static ArrayList entidadesDireccionamiento(String condicion, List params, int numCentros, List aTipoEnt, List excluir) {
    ArrayList res = new ArrayList();
    Fecha hoy = new Fecha();
    for (HashMap f : filas("SELECT DISTINCT E.CAM_SEG_ETG_ID, E.CAM_SEG_ETG_TIP_CEN FROM SEG_ENTIDAD E LEFT JOIN SEG_ENTIDAD_CAL C"
        + " ON C.CAM_SEG_ETG_ID = E.CAM_SEG_ETG_ID WHERE " + condicion + " ORDER BY E.CAM_SEG_ETG_ID", params.toArray())) {
      if (res.size() >= numCentros) break;
      String id = (String) f.get("CAM_SEG_ETG_ID");
      if (aTipoEnt != null && !aTipoEnt.contains(f.get("CAM_SEG_ETG_TIP_CEN"))) continue;
      if (excluir != null && excluir.contains(id)) continue;
      if (!enPeriodo(id, "V", hoy) || enPeriodo(id, "S", hoy)) continue;
      InfoEntidad ent = entidad(id);
      ent.setCalendarioEntidadGestora(calendarioEG(id, hoy.toString(), null));
      res.add(ent);
    }
    return res;
  }

  /** Condition: the entity takes demands with this value of a criterion. */
  static final String POR_CRITERIO = "EXISTS (SELECT 1 FROM SEG_ENTIDAD_CRITERIO R WHERE R.CAM_SEG_ETG_ID = E.CAM_SEG_ETG_ID AND R.CAMPO = ? AND R.VALOR = ?)";

  static ArrayList valoresCriterio(String idEG, String campo) {
    ArrayList res = new ArrayList();
    for (HashMap f : filas("SELECT VALOR FROM SEG_ENTIDAD_CRITERIO WHERE CAM_SEG_ETG_ID = ? AND CAMPO = ? ORDER BY VALOR", idEG, campo)) res.add(f.get("VALOR"));
    return res;
  }

  /** "?, ?, ..." for n values. */
  static String marcas(int n) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < n; i++) sb.append(i == 0 ? "?" : ", ?");
    return sb.toString();
  }

  /** The entities that have slots between the dates, each with those slots as its calendar. */
  static ArrayList conCalendario(List entidades, Object fechaInicio, Object fechaFin) {
    ArrayList res = new ArrayList();
    for (Object o : entidades) {
      InfoEntidad ent = (InfoEntidad) o;
      ArrayList cal = calendarioEG((String) ent.get("CAM_SEG_ETG_ID"), fechaInicio, fechaFin);
      if (cal.isEmpty()) continue;
      ent.setCalendarioEntidadGestora(cal);
      res.add(ent);
    }
    return res;
  }

  /** Code -> trade name of the entities of a classification (CAM_SEG_ETG_CLA), those with a criterion value when campo is given. */
  static HashMap entidadesPorClasificacion(String tipo, String campo, String valor) {
    HashMap res = new HashMap();
    for (HashMap f : filas("SELECT E.CAM_SEG_ETG_COD, C.CAM_SEG_ETG_NOM_COM FROM SEG_ENTIDAD E LEFT JOIN SEG_ENTIDAD_CAL C"
        + " ON C.CAM_SEG_ETG_ID = E.CAM_SEG_ETG_ID WHERE C.CAM_SEG_ETG_CLA = ?" + (campo == null ? "" : " AND " + POR_CRITERIO),
        campo == null ? new Object[] {tipo} : new Object[] {tipo, campo, valor})) {
      res.put(f.get("CAM_SEG_ETG_COD"), f.get("CAM_SEG_ETG_NOM_COM"));
    }
    return res;
  }
}

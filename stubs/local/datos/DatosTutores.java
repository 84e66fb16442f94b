// Stand-in for the data tier's storage of tutors of protected collectives: tutor users and the collectives they may tutor, and the tutor assignments of protected-collective demands with their history (H2).
package local.datos;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.util.FactoriaConexiones;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.intermediacion.clases.fecha.Fecha;

/**
 * The SQL behind Usuarios, SiUsuario and the person facade for tutors. Tutor users are the rows of
 * SEG_ENTREVISTADOR with CAM_SEG_USR_TUTOR 'S', valid until CAM_SEG_USR_FEC_FIN_VIG_CAR; the
 * protected collectives each may tutor (SEG_TUTOR_COL_PRO) are valid until CAM_SEG_USU_FEC_FIN. An
 * assignment (DEM_TUTOR_COL_PROT) is current while it has no end date. Dates are dd/MM/yyyy text.
 */
public class DatosTutores {
  static final String TUTOR = "SELECT R.CAM_SEG_USR_ID, R.CAM_SEG_USR_ETG_ID, R.CAM_SEG_USR_TIP_DOC, R.CAM_SEG_NUM_DOC, R.CAM_SEG_LET_DOC,"
      + " R.CAM_SEG_USR_NOM, R.CAM_SEG_USR_APE_1, R.CAM_SEG_USR_APE_2, R.CAM_SEG_USR_FEC_FIN_VIG_CAR FROM SEG_ENTREVISTADOR R ";

  static Connection con() {
    try {
      return FactoriaConexiones.getConnection(false);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Rows as maps of text, NULL columns left out. */
  public static ArrayList<HashMap> filas(String sql, Object... params) {
    try {
      return UtilidadesDatos.filas(con(), false, sql, params);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  public static int ejecuta(String sql, Object... params) {
    try {
      return UtilidadesDatos.ejecuta(con(), sql, params);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /** dd/MM/yyyy as yyyyMMdd (comparable); null stays null. */
  static String orden(String fecha) {
    return fecha == null || fecha.length() < 10 ? null : fecha.substring(6, 10) + fecha.substring(3, 5) + fecha.substring(0, 2);
  }

  static String hoy() {
    return new Fecha().getFechaCorta();
  }

  /** Whole days from today to the date (negative when past). */
  static long diasHasta(String fecha) {
    java.time.LocalDate d = java.time.LocalDate.of(Integer.parseInt(fecha.substring(6, 10)), Integer.parseInt(fecha.substring(3, 5)), Integer.parseInt(fecha.substring(0, 2)));
    return java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.now(), d);
  }

  /** The tutor user's row with the keys the tutor screens use, or null. */
  public static HashMap tutor(String idUsuario) {
    List<HashMap> f = filas(TUTOR + "WHERE R.CAM_SEG_USR_ID = ?", idUsuario);
    return f.isEmpty() ? null : conNombre(f.get(0));
  }

  static HashMap conNombre(HashMap t) {
    t.put("CAM_DEM_TCP_NID_TUT", t.get("CAM_SEG_USR_TIP_DOC") + "-" + t.get("CAM_SEG_NUM_DOC") + "-" + t.get("CAM_SEG_LET_DOC"));
    t.put("CAM_DEM_TCP_NOM_APE_TUT", t.get("CAM_SEG_USR_APE_1") + " " + t.get("CAM_SEG_USR_APE_2") + ", " + t.get("CAM_SEG_USR_NOM"));
    t.put("CAM_DEM_TCP_ETG_ID_TUT", t.get("CAM_SEG_USR_ETG_ID"));
    return t;
  }

  /**
   * Valid tutor users (post in force): of the protected collective coleProt (any when null), or,
   * with protegidos false, those with no protected collective.
   */
  public static List<HashMap<String, String>> tutores(String coleProt, boolean protegidos) {
    String hoy = orden(hoy());
    List<HashMap<String, String>> res = new ArrayList<>();
    for (HashMap t : filas(TUTOR + "WHERE R.CAM_SEG_USR_TUTOR = 'S' ORDER BY R.CAM_SEG_USR_ID")) {
      String fin = (String) t.get("CAM_SEG_USR_FEC_FIN_VIG_CAR");
      if (fin != null && orden(fin).compareTo(hoy) < 0) continue;
      List<HashMap> cols = filas("SELECT CAM_PFS_COD_COL_PRO, CAM_SEG_USU_FEC_FIN FROM SEG_TUTOR_COL_PRO WHERE CAM_SEG_USR_ID = ?", t.get("CAM_SEG_USR_ID"));
      if (!protegidos) {
        if (cols.isEmpty()) res.add(conNombre(t));
        continue;
      }
      for (HashMap c : cols) {
        String finCol = (String) c.get("CAM_SEG_USU_FEC_FIN");
        if ((coleProt == null || coleProt.equals(c.get("CAM_PFS_COD_COL_PRO"))) && (finCol == null || orden(finCol).compareTo(hoy) >= 0)) {
          res.add(conNombre(t));
          break;
        }
      }
    }
    return res;
  }

  /** The current assignment of the person's protected collective, or null. */
  public static HashMap asignacionActual(String perCod, String coleProt) {
    List<HashMap> f = filas("SELECT * FROM DEM_TUTOR_COL_PROT WHERE CAM_PFS_COD = ? AND CAM_PFS_COD_COL_PRO = ? AND CAM_DEM_TCP_DAT_FI IS NULL", perCod, coleProt);
    return f.isEmpty() ? null : f.get(0);
  }

  /** Ends the current assignment of the person's collective (if any) today, by the user. */
  public static int cierra(String perCod, String coleProt, String usuario) {
    return ejecuta("UPDATE DEM_TUTOR_COL_PROT SET CAM_DEM_TCP_DAT_FI = ?, CAM_DEM_TCP_USR_FI = ? WHERE CAM_PFS_COD = ? AND CAM_PFS_COD_COL_PRO = ? AND CAM_DEM_TCP_DAT_FI IS NULL",
        fechaHora(), usuario, perCod, coleProt);
  }

  /** Gives the person's collective the tutor of the row, ending the one it had. */
  public static void asigna(Map fila, String usuario) {
    String perCod = texto(fila.get("CAM_PFS_COD"));
    String col = texto(fila.get("CAM_PFS_COD_COL_PRO"));
    cierra(perCod, col, usuario);
    String ini = texto(fila.get("CAM_DEM_TCP_DAT_INI"));
    ejecuta("INSERT INTO DEM_TUTOR_COL_PROT (CAM_PFS_COD, CAM_PFS_COD_COL_PRO, CAM_DEM_TCP_ID_TUT, CAM_DEM_TCP_ETG_ID_TUT, CAM_DEM_TCP_DAT_INI, CAM_DEM_TCP_USR_ASI)"
        + " VALUES (?, ?, ?, ?, ?, ?)", perCod, col, texto(fila.get("CAM_DEM_TCP_ID_TUT")), texto(fila.get("CAM_DEM_TCP_ETG_ID_TUT")),
        ini == null ? fechaHora() : ini, texto(fila.get("CAM_DEM_TCP_USR_ASI")));
  }

  /**
   * One row per protected collective of the person (not marked deleted): the person, the
   * collective, the demand (entity, state, situation) and its current tutor, if any.
   */
  public static List filasDemanda(net.obj.InfoPfs pfs, net.obj.InfoDem dem) {
    List res = new ArrayList();
    for (Object o : net.obj.UtilesInfo.obtenerItemsNoBorrados(pfs.getCondicionesEspeciales())) {
      Map col = (Map) o;
      HashMap fila = new HashMap();
      for (String k : new String[] {"CAM_PFS_COD", "CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC", "CAM_PFS_APE_1", "CAM_PFS_APE_2", "CAM_CCAA_PFS_IND_CONF"}) {
        fila.put(k, pfs.get(k));
      }
      fila.put("CAM_PFS_NOM_VIS", pfs.get("CAM_PFS_NOM"));
      fila.put("CAM_PFS_COD_COL_PRO", col.get("CAM_PFS_COD_COL_PRO"));
      fila.put("CAM_PFS_FEC_INI_COL_PRO", col.get("CAM_PFS_FEC_INI_COL_PRO"));
      for (String k : new String[] {"CAM_DEM_ID_ENT_GES_IA", "CAM_DEM_EST_DEM", "CAM_DEM_COD_SIT_ACT", "CAM_DEM_FEC_INS"}) fila.put(k, dem.get(k));
      fila.put("CAM_SEG_ETG_ID", dem.get("CAM_DEM_ID_ENT_GES_IA"));
      HashMap asig = asignacionActual(texto(pfs.get("CAM_PFS_COD")), texto(col.get("CAM_PFS_COD_COL_PRO")));
      if (asig != null) {
        fila.put("CAM_DEM_TCP_ID_TUT", asig.get("CAM_DEM_TCP_ID_TUT"));
        fila.put("CAM_DEM_TCP_DAT_INI", asig.get("CAM_DEM_TCP_DAT_INI"));
        HashMap t = tutor((String) asig.get("CAM_DEM_TCP_ID_TUT"));
        if (t != null) {
          for (String k : new String[] {"CAM_SEG_USR_TIP_DOC", "CAM_SEG_NUM_DOC", "CAM_SEG_LET_DOC", "CAM_SEG_USR_NOM", "CAM_SEG_USR_APE_1", "CAM_SEG_USR_APE_2"}) fila.put(k, t.get(k));
        }
        fila.put("CAM_DEM_TCP_ETG_ID_TUT", asig.get("CAM_DEM_TCP_ETG_ID_TUT"));
      }
      res.add(fila);
    }
    return res;
  }

  static String texto(Object o) {
    return o == null ? null : o.toString();
  }

  static String fechaHora() {
    try {
      return new Fecha().fechaAString();
    } catch (Exception e) {
      return hoy();
    }
  }
}

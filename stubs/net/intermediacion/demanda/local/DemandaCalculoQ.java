// Stand-in for the demand data tier's employability (Q) store: calculations (DEM_Q_CALCUL), their indicators and recommended itineraries, their queries and the Q batch runs.
package net.intermediacion.demanda.local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoProceso;
import net.zalritra.pfs.SrvConsIndicadorsHistEnData;

public class DemandaCalculoQ {
  private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

  private static Connection conn(InterfaceSesionUsuario isu) throws DatosException {
    return UtilidadesDatos.getInstancia().getConnection(isu);
  }

  private static InfoDem demanda(Connection con, String perCod) throws DatosException {
    ArrayList l = DemandaConsultas.getInstancia().leeDemandas(con, "CAM_PFS_COD = ?", perCod);
    return l.isEmpty() ? new InfoDem() : (InfoDem) l.get(0);
  }

  private static String parametro(Connection con, String nombre, String defecto) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement("SELECT VALOR FROM PARAMETRO WHERE NOMBRE = ?")) {
      ps.setString(1, nombre);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() && rs.getString(1) != null ? rs.getString(1) : defecto;
      }
    }
  }

  /**
   * Points each indicator takes off the 100 a person starts with: age (under 25 -10, 45 or more
   * -20), days unemployed (over 180 -10, over 365 -20, over 730 -30), no academic level -15, a
   * recognised disability -10, social exclusion -15, a benefit perceiver -5.
   */
  static int puntos(String ind, String valor) {
    if (valor == null || valor.length() == 0) return "CAM_PFS_NIV_ACA".equals(ind) ? -15 : 0;
    if ("EDAT".equals(ind)) {
      int edat = Integer.parseInt(valor);
      return edat < 25 ? -10 : edat >= 45 ? -20 : 0;
    }
    if ("CAM_DEM_TIE_DES".equals(ind)) {
      int dies = Integer.parseInt(valor);
      return dies > 730 ? -30 : dies > 365 ? -20 : dies > 180 ? -10 : 0;
    }
    if ("CAM_PFS_DIS_REC".equals(ind)) return "S".equals(valor) ? -10 : 0;
    if ("CAM_ES_EXCLUSIO_SOCIAL".equals(ind)) return "S".equals(valor) ? -15 : 0;
    if ("CAM_ES_PERCEPTOR".equals(ind)) return "S".equals(valor) ? -5 : 0;
    return 0;
  }

  /**
   * Calculates the person's Q today from the indicators their data give, keeps it (value, level,
   * the recommended itineraries of that level, the demand as it was) as the active calculation, the
   * earlier active one finished, and marks the demand calculated (CAM_DEM_Q_EST_DEM N). Returns its id.
   */
  public static long calcula(InterfaceSesionUsuario isu, String perCod, String motivo) throws DatosException {
    Connection con = conn(isu);
    InfoDem dem = demanda(con, perCod);
    if (!dem.getExiste()) throw new DatosException("ERDEM0081");
    String hoy = LocalDate.now().format(DIA);
    InfoProceso ip = new InfoProceso("PFS", "CONSULTA_INDI_HIST_EN_DATA", "", "", isu);
    HashMap entrada = new HashMap();
    entrada.put("CAM_PFS_COD", perCod);
    entrada.put("CAM_DATA_CONSULTA", hoy);
    ip.addDatos(entrada);
    new SrvConsIndicadorsHistEnData(ip, isu).realizaAccion();
    if (!ip.getMapaMsgErrores().isEmpty() || ip.getDatos().size() < 2) throw new DatosException("ERPFS0049");
    Map ind = new HashMap((Map) ip.getDatos(1));
    String nac = (String) ind.get("CAM_PFS_FEC_NAC");
    if (nac != null && nac.length() >= 10) {
      ind.put("EDAT", String.valueOf(java.time.Period.between(LocalDate.parse(nac.substring(0, 10), DIA), LocalDate.now()).getYears()));
    }
    String[] usados = {"EDAT", "CAM_DEM_TIE_DES", "CAM_PFS_NIV_ACA", "CAM_PFS_DIS_REC", "CAM_ES_EXCLUSIO_SOCIAL", "CAM_ES_PERCEPTOR"};
    int q = 100;
    try {
      long id;
      try (PreparedStatement ps = con.prepareStatement("SELECT NEXT VALUE FOR DEM_Q_SEQ"); ResultSet rs = ps.executeQuery()) {
        rs.next();
        id = rs.getLong(1);
      }
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO DEM_Q_INDICADOR VALUES (?, ?, ?, ?)")) {
        for (String k : usados) {
          String v = ind.get(k) == null ? null : ind.get(k).toString();
          int p = puntos(k, v);
          q += p;
          ps.setLong(1, id);
          ps.setString(2, k);
          ps.setString(3, v);
          ps.setInt(4, p);
          ps.executeUpdate();
        }
      }
      q = Math.max(0, q);
      String nivel = null;
      try (PreparedStatement ps = con.prepareStatement("SELECT CAM_DEM_Q_NIV FROM DEM_Q_NIVELL WHERE CAM_DEM_Q_MIN <= ? ORDER BY CAM_DEM_Q_MIN DESC LIMIT 1")) {
        ps.setInt(1, q);
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next()) nivel = rs.getString(1);
        }
      }
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO DEM_Q_ACCIO SELECT ?, CAM_DEM_Q_ITI_COD FROM DEM_Q_NIVELL WHERE CAM_DEM_Q_NIV = ? AND CAM_DEM_Q_ITI_COD IS NOT NULL")) {
        ps.setLong(1, id);
        ps.setString(2, nivel);
        ps.executeUpdate();
      }
      try (PreparedStatement ps = con.prepareStatement("UPDATE DEM_Q_CALCUL SET CAM_DEM_Q_EST = 'F', CAM_DEM_Q_FEC_FIN = ? WHERE CAM_PFS_COD = ? AND CAM_DEM_Q_EST = 'A'")) {
        ps.setString(1, hoy);
        ps.setString(2, perCod);
        ps.executeUpdate();
      }
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO DEM_Q_CALCUL VALUES (?, ?, ?, ?, ?, ?, 'A', NULL, ?, ?)")) {
        ps.setLong(1, id);
        ps.setString(2, perCod);
        ps.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
        ps.setString(4, motivo);
        ps.setInt(5, q);
        ps.setString(6, nivel);
        ps.setString(7, isu.getIdUsuario());
        ps.setBytes(8, UtilidadesDatos.serializa(dem));
        ps.executeUpdate();
      }
      dem.put("CAM_DEM_Q_EST_DEM", "N");
      DemandaModificaciones.getInstancia().grabaDemanda(con, dem);
      return id;
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  /** The id of the person's latest calculation made on or before the date (none: any), -1 if none. */
  public static int id(InterfaceSesionUsuario isu, String perCod, java.util.Date fecha) throws DatosException {
    try (PreparedStatement ps = conn(isu).prepareStatement("SELECT MAX(CAM_DEM_Q_SEC_HIST) FROM DEM_Q_CALCUL WHERE CAM_PFS_COD = ? AND CAM_DEM_Q_FEC <= ?")) {
      ps.setString(1, perCod);
      ps.setTimestamp(2, fecha == null ? Timestamp.valueOf(LocalDateTime.now().plusDays(1)) : new Timestamp(fecha.getTime()));
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        long id = rs.getLong(1);
        return rs.wasNull() ? -1 : (int) id;
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  private static HashMap fila(ResultSet rs) throws SQLException {
    HashMap h = new HashMap();
    h.put("Q_CALCUL_ID", rs.getString("CAM_DEM_Q_SEC_HIST"));
    h.put("CAM_DEM_Q_SEC_HIST", rs.getString("CAM_DEM_Q_SEC_HIST"));
    h.put("CAM_PFS_COD", rs.getString("CAM_PFS_COD"));
    h.put("CAM_DEM_Q_FEC", rs.getTimestamp("CAM_DEM_Q_FEC").toLocalDateTime().format(DIA));
    h.put("CAM_DEM_Q_MOT_CAL", rs.getString("CAM_DEM_Q_MOT_CAL"));
    h.put("CAM_DEM_Q_VAL", rs.getString("CAM_DEM_Q_VAL"));
    h.put("CAM_DEM_Q_NIV", rs.getString("CAM_DEM_Q_NIV"));
    h.put("CAM_DEM_Q_EST", rs.getString("CAM_DEM_Q_EST"));
    h.put("CAM_DEM_Q_FEC_FIN", rs.getString("CAM_DEM_Q_FEC_FIN"));
    return h;
  }

  private static List indicadores(Connection con, long id) throws SQLException {
    List l = new ArrayList();
    try (PreparedStatement ps = con.prepareStatement("SELECT CAM_DEM_Q_IND_COD, CAM_DEM_Q_IND_VAL, CAM_DEM_Q_IND_PUN FROM DEM_Q_INDICADOR WHERE CAM_DEM_Q_SEC_HIST = ? ORDER BY CAM_DEM_Q_IND_COD")) {
      ps.setLong(1, id);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          HashMap h = new HashMap();
          h.put("CAM_DEM_Q_IND_COD", rs.getString(1));
          h.put("CAM_DEM_Q_IND_VAL", rs.getString(2));
          h.put("CAM_DEM_Q_IND_PUN", rs.getString(3));
          l.add(h);
        }
      }
    }
    return l;
  }

  /**
   * The calculation of the person with that document and id: its values, its indicators
   * (AGR_DEM_Q_INDICADORS) and recommended itineraries with their names (AGR_DEM_Q_ACCIONS), and
   * an InfoError (ERDEM0497 when there is no such calculation of that person).
   */
  public static HashMap consulta(String tipoDoc, String numDoc, String letDoc, int idCalc, int idioma, InterfaceSesionUsuario isu) throws DatosException {
    Connection con = conn(isu);
    HashMap h = new HashMap();
    InfoError err = new InfoError(isu);
    h.put("infoError", err);
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(con, tipoDoc, numDoc, letDoc);
    try (PreparedStatement ps = con.prepareStatement("SELECT * FROM DEM_Q_CALCUL WHERE CAM_DEM_Q_SEC_HIST = ? AND CAM_PFS_COD = ?")) {
      ps.setLong(1, idCalc);
      ps.setString(2, (String) dem.get("CAM_PFS_COD"));
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          err.addError("CAM_ERR", "ERDEM0497");
          return h;
        }
        h.putAll(fila(rs));
      }
      h.put("CAM_PFS_TIP_DOC", tipoDoc);
      h.put("CAM_PFS_NUM_DOC", numDoc);
      h.put("CAM_PFS_LET_DOC", letDoc);
      h.put("CAM_PFS_IDI_COM", String.valueOf(idioma));
      h.put("AGR_DEM_Q_INDICADORS", indicadores(con, idCalc));
      List acc = new ArrayList();
      try (PreparedStatement ps2 = con.prepareStatement("SELECT A.CAM_DEM_Q_ITI_COD, R.CAM_ITI_DES FROM DEM_Q_ACCIO A LEFT JOIN DEM_ITI_REG_SOC R ON R.CAM_DEM_ITI_COD = A.CAM_DEM_Q_ITI_COD WHERE A.CAM_DEM_Q_SEC_HIST = ? ORDER BY 1")) {
        ps2.setLong(1, idCalc);
        try (ResultSet rs = ps2.executeQuery()) {
          while (rs.next()) {
            HashMap a = new HashMap();
            a.put("CAM_DEM_Q_ITI_COD", rs.getString(1));
            a.put("CAM_ITI_DES", rs.getString(2));
            acc.add(a);
          }
        }
      }
      h.put("AGR_DEM_Q_ACCIONS", acc);
      return h;
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  /** The itineraries recommended by a calculation (CAM_DEM_Q_ITI_COD rows). */
  public static List acciones(String idHist, InterfaceSesionUsuario isu) throws DatosException {
    List l = new ArrayList();
    try (PreparedStatement ps = conn(isu).prepareStatement("SELECT CAM_DEM_Q_ITI_COD FROM DEM_Q_ACCIO WHERE CAM_DEM_Q_SEC_HIST = ? ORDER BY 1")) {
      ps.setLong(1, Long.parseLong(idHist));
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          HashMap h = new HashMap();
          h.put("CAM_DEM_Q_ITI_COD", rs.getString(1));
          l.add(h);
        }
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    return l;
  }

  /** The person's calculations made between the two dates (dd/MM/yyyy, none: no bound), newest first, under AGR_DEM_Q_HISTORIALS. */
  public static HashMap historiales(InterfaceSesionUsuario isu, String perCod, String fecIni, String fecFin) throws DatosException {
    HashMap h = new HashMap();
    h.put("infoError", new InfoError(isu));
    List l = new ArrayList();
    try (PreparedStatement ps = conn(isu).prepareStatement("SELECT * FROM DEM_Q_CALCUL WHERE CAM_PFS_COD = ? AND CAM_DEM_Q_FEC >= ? AND CAM_DEM_Q_FEC < ? ORDER BY CAM_DEM_Q_SEC_HIST DESC")) {
      ps.setString(1, perCod);
      ps.setTimestamp(2, Timestamp.valueOf((vacia(fecIni) ? LocalDate.of(1900, 1, 1) : LocalDate.parse(fecIni.substring(0, 10), DIA)).atStartOfDay()));
      ps.setTimestamp(3, Timestamp.valueOf((vacia(fecFin) ? LocalDate.of(9999, 1, 1) : LocalDate.parse(fecFin.substring(0, 10), DIA).plusDays(1)).atStartOfDay()));
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          InfoDem d = new InfoDem();
          d.putAll(fila(rs));
          l.add(d);
        }
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    h.put("AGR_DEM_Q_HISTORIALS", l);
    return h;
  }

  /** The demand as it was when that calculation of the person was made, null if there is none. */
  public static HashMap demandaDelCalculo(String perCod, int idCalc, InterfaceSesionUsuario isu) throws DatosException {
    try (PreparedStatement ps = conn(isu).prepareStatement("SELECT DATOS FROM DEM_Q_CALCUL WHERE CAM_DEM_Q_SEC_HIST = ? AND CAM_PFS_COD = ?")) {
      ps.setLong(1, idCalc);
      ps.setString(2, perCod);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return null;
        InfoDem d = (InfoDem) UtilidadesDatos.deserializa(rs.getBytes(1));
        d.put("Q_CALCUL_ID", String.valueOf(idCalc));
        d.put("infoError", new InfoError(isu));
        return d;
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  /** The indicators of the person's active calculation, with its value and level; error ERDEM0497 if it has none. */
  public static InfoList indicadoresActuales(String perCod, InterfaceSesionUsuario isu) throws DatosException {
    InfoList res = new InfoList();
    res.setInterfaceTV(isu);
    Connection con = conn(isu);
    try (PreparedStatement ps = con.prepareStatement("SELECT * FROM DEM_Q_CALCUL WHERE CAM_PFS_COD = ? AND CAM_DEM_Q_EST = 'A'")) {
      ps.setString(1, perCod);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          res.addError("ERDEM0497");
          return res;
        }
        res.putAll(fila(rs));
      }
      res.setLista(indicadores(con, Long.parseLong((String) res.get("CAM_DEM_Q_SEC_HIST"))));
      return res;
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  /**
   * Finishes the active calculations made DMD_MES_FIN_AUTO_Q months ago or earlier and marks their
   * demands to be calculated again (CAM_DEM_Q_EST_DEM S). OK: the demands done; KO: the
   * calculations whose demand is no longer on file; TOTAL: how many were selected.
   */
  public static Map finalitza(InterfaceSesionUsuario isu) throws DatosException {
    Connection con = conn(isu);
    List ok = new ArrayList();
    List ko = new ArrayList();
    String hoy = LocalDate.now().format(DIA);
    try {
      int meses = Integer.parseInt(parametro(con, "DMD_MES_FIN_AUTO_Q", "11"));
      List perCods = new ArrayList();
      try (PreparedStatement ps = con.prepareStatement("SELECT CAM_PFS_COD FROM DEM_Q_CALCUL WHERE CAM_DEM_Q_EST = 'A' AND CAM_DEM_Q_FEC <= ? ORDER BY CAM_PFS_COD")) {
        ps.setTimestamp(1, Timestamp.valueOf(LocalDateTime.now().minusMonths(meses)));
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) perCods.add(rs.getString(1));
        }
      }
      for (Object o : perCods) {
        String perCod = (String) o;
        InfoDem dem = demanda(con, perCod);
        if (!dem.getExiste()) {
          dem.put("CAM_PFS_COD", perCod);
          ko.add(dem);
          continue;
        }
        try (PreparedStatement ps = con.prepareStatement("UPDATE DEM_Q_CALCUL SET CAM_DEM_Q_EST = 'F', CAM_DEM_Q_FEC_FIN = ? WHERE CAM_PFS_COD = ? AND CAM_DEM_Q_EST = 'A'")) {
          ps.setString(1, hoy);
          ps.setString(2, perCod);
          ps.executeUpdate();
        }
        dem.put("CAM_DEM_Q_EST_DEM", "S");
        DemandaModificaciones.getInstancia().grabaDemanda(con, dem);
        ok.add(dem);
      }
      HashMap r = new HashMap();
      r.put("OK", ok);
      r.put("KO", ko);
      r.put("TOTAL", String.valueOf(perCods.size()));
      return r;
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  /** Calculates the Q (motive AUT) of every demand marked to be calculated (CAM_DEM_Q_EST_DEM S); returns how many. */
  public static int calculaPendientes(InterfaceSesionUsuario isu) throws DatosException {
    int n = 0;
    for (Object o : DemandaConsultas.getInstancia().leeDemandas(conn(isu), null)) {
      InfoDem dem = (InfoDem) o;
      if (!"S".equals(dem.get("CAM_DEM_Q_EST_DEM"))) continue;
      calcula(isu, (String) dem.get("CAM_PFS_COD"), "AUT");
      n++;
    }
    return n;
  }

  private static boolean vacia(String s) {
    return s == null || s.trim().length() == 0;
  }
}

// Stand-in for the demand data tier's administrative situation part: changes a demand's situation and keeps its histories (lists of the demand in DEM_DEMANDA), selects demands for the automatic changes, and keeps the national system's copy of the histories (SIS_HIST_DEM).
package net.intermediacion.demanda.local;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoDem;
import net.obj.UtilesInfo;

public class DemandaSituacion {
  public static final String HIS_SIT_ADM = "AGR_DEM_HIS_SIT_ADM";
  public static final String HIS_SIT_LAB = "AGR_DEM_HIS_SIT_LAB";
  /** The demand's fields of its current administrative situation. */
  static final String[] CAMPOS_SIT = {"CAM_DEM_COD_SIT_ACT", "CAM_DEM_CAU_SIT_ACT", "CAM_DEM_FEC_INI_SAD",
      "CAM_DEM_FEC_INI_CAU_SAD", "CAM_DEM_FEC_REA_CAU_SAD", "CAM_DEM_FEC_FIN_SUS", "CAM_DEM_UAG_CAP_SIT",
      "CAM_DEM_ID_ENT_GES_CAP_SIT", "CAM_DEM_ENT_GES_CAP_SIT", "CAM_DEM_TIP_ACC", "CAM_DEM_FEC_ACC", "CAM_DEM_USU"};
  /** The same fields in a history row of administrative situation. */
  static final String[] CAMPOS_HIS = {"CAM_DEM_HIS_SIT_ADM_COD_SIT", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "CAM_DEM_HIS_SIT_ADM_FEC_INI",
      "CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU", "CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", "CAM_DEM_HIS_SIT_ADM_FEC_FIN_SUS",
      "CAM_DEM_HIS_SIT_ADM_UAG_CAP_SIT", "CAM_DEM_HIS_SIT_ADM_ID_ENT_GES_CAP_SIT", "CAM_DEM_HIS_SIT_ADM_ENT_GES_CAP_SIT"};

  private static final DemandaSituacion INSTANCIA = new DemandaSituacion();

  public static DemandaSituacion getInstancia() {
    return INSTANCIA;
  }

  /**
   * Stores the new situation of dem (with its next renewal dates) in the person's demand and, when
   * the situation, cause or start changes, adds the row of the new situation to its history. The
   * stored demand comes back; with ERDEM0081 when the person has no demand.
   */
  public InfoDem cambiaSituacion(Connection conn, InfoDem dem, String tipoAccion) throws DatosException {
    InfoDem guardada = leeGuardada(conn, dem);
    if (!guardada.getExiste()) return guardada;
    boolean cambia = false;
    for (int i = 0; i < 5; i++) cambia |= !igual(guardada.get(CAMPOS_SIT[i]), dem.get(CAMPOS_SIT[i]));
    for (String campo : CAMPOS_SIT) guardada.put(campo, dem.get(campo));
    guardada.put("CAM_DEM_TIP_ACC", tipoAccion);
    if (dem.get("AGR_DEM_PRO_REN_SIC") != null) guardada.put("AGR_DEM_PRO_REN_SIC", dem.get("AGR_DEM_PRO_REN_SIC"));
    if (cambia) historiales(guardada, HIS_SIT_ADM).add(filaHistorial(guardada));
    DemandaModificaciones.getInstancia().grabaDemanda(conn, guardada);
    return guardada;
  }

  /**
   * Blocks the demand's renewal over the period of dem (CAM_DEM_FEC_PER_INI_BLO..FIN_BLO): stores
   * the period, adds the specific availabilities of dem and a row to the history of renewal blocks.
   */
  public InfoDem bloqueaRenovacion(Connection conn, InfoDem dem, String entidad) throws DatosException {
    InfoDem guardada = leeGuardada(conn, dem);
    if (!guardada.getExiste()) return guardada;
    guardada.put("CAM_DEM_FEC_PER_INI_BLO", dem.get("CAM_DEM_FEC_PER_INI_BLO"));
    guardada.put("CAM_DEM_FEC_PER_FIN_BLO", dem.get("CAM_DEM_FEC_PER_FIN_BLO"));
    guardada.put("CAM_DEM_TIP_ACC", dem.get("CAM_DEM_TIP_ACC"));
    String dis = null;
    List nuevas = (List) dem.get("AGR_DEM_DIS_ESP");
    for (Object o : nuevas == null ? new ArrayList() : nuevas) {
      Map fila = new HashMap((Map) o);
      if (!UtilesInfo.INSERTADO.equals(fila.remove("CAM_ESTADO"))) continue;
      historiales(guardada, "AGR_DEM_DIS_ESP").add(fila);
      dis = (String) fila.get("CAM_DEM_COD_DIS_ESP");
    }
    HashMap fila = new HashMap();
    fila.put("CAM_DEM_HIS_BLQ_REN_FEC_INC", dem.get("CAM_DEM_FEC_PER_INI_BLO"));
    fila.put("CAM_DEM_HIS_BLQ_REN_FEC_FIN", dem.get("CAM_DEM_FEC_PER_FIN_BLO"));
    List ren = (List) guardada.get("AGR_DEM_PRO_REN_SIC");
    fila.put("CAM_DEM_HIS_BLQ_REN_FEC_PROX", ren == null || ren.isEmpty() ? guardada.get("CAM_DEM_FEC_PRO_REN") : ((Map) ren.get(0)).get("CAM_DEM_FEC_PRO_REN_SIC"));
    fila.put("CAM_DEM_HIS_BLQ_REN_ETG", entidad);
    fila.put("CAM_DEM_HIS_BLQ_REN_DIS", dis);
    historiales(guardada, "AGR_DEM_HIS_BLQ_REN").add(fila);
    DemandaModificaciones.getInstancia().grabaDemanda(conn, guardada);
    return guardada;
  }

  /** Lifts the demand's renewal block: clears the period and closes the open row of the block history today. */
  public InfoDem desbloqueaRenovacion(Connection conn, InfoDem dem) throws DatosException {
    InfoDem guardada = leeGuardada(conn, dem);
    if (!guardada.getExiste()) return guardada;
    guardada.put("CAM_DEM_FEC_PER_INI_BLO", null);
    guardada.put("CAM_DEM_FEC_PER_FIN_BLO", null);
    for (Object o : historiales(guardada, "AGR_DEM_HIS_BLQ_REN")) {
      Map fila = (Map) o;
      if (fila.get("CAM_DEM_HIS_BLQ_REN_FEC_REA_FIN") == null) fila.put("CAM_DEM_HIS_BLQ_REN_FEC_REA_FIN", Fecha.getFechaHoy());
    }
    DemandaModificaciones.getInstancia().grabaDemanda(conn, guardada);
    return guardada;
  }

  /** The states of a demand that is in force here (not cancelled, transferred, historised or a candidate). */
  static boolean vigente(InfoDem dem) {
    String est = (String) dem.get("CAM_DEM_EST_DEM");
    return est != null && !"N".equals(est) && !"T".equals(est) && !"H".equals(est) && !"O".equals(est);
  }

  /** A date field of the row before today (false when empty). */
  static boolean antesDeHoy(Map fila, String campo) throws FechaException {
    Fecha f = new Fecha((String) fila.get(campo));
    Fecha hoy = new Fecha();
    hoy.ponerHoraMinutoSegundo(0, 0, 0);
    return !f.esNulo() && f.comparaFechas(hoy, false) < 0;
  }

  /** Up to max (all when max <= 0) of the demands in force that the rule selects. */
  public ArrayList selecciona(Connection conn, int max, java.util.function.Predicate<InfoDem> regla) throws DatosException {
    ArrayList res = new ArrayList();
    for (Object o : DemandaConsultas.getInstancia().leeDemandas(conn, null)) {
      InfoDem dem = (InfoDem) o;
      if (vigente(dem) && regla.test(dem)) res.add(dem);
      if (max > 0 && res.size() >= max) break;
    }
    return res;
  }

  /** Suspended demands whose end of suspension has passed. */
  public ArrayList finSuspension(Connection conn, int max) throws DatosException {
    return selecciona(conn, max, p(d -> "S".equals(d.get("CAM_DEM_COD_SIT_ACT")) && antesDeHoy(d, "CAM_DEM_FEC_FIN_SUS")));
  }

  interface Regla {
    boolean test(InfoDem d) throws Exception;
  }

  /** The rule as a predicate: a date that cannot be read does not select. */
  static java.util.function.Predicate<InfoDem> p(Regla r) {
    return d -> {
      try {
        return r.test(d);
      } catch (Exception e) {
        return false;
      }
    };
  }

  static boolean enAltaOSuspension(InfoDem d) {
    return "A".equals(d.get("CAM_DEM_COD_SIT_ACT")) || "S".equals(d.get("CAM_DEM_COD_SIT_ACT"));
  }

  /** Suspended with a cause of intermediation (100..699) and whose availability has ended. */
  static boolean suspIntermediacion(InfoDem d) {
    String c = (String) d.get("CAM_DEM_CAU_SIT_ACT");
    return "S".equals(d.get("CAM_DEM_COD_SIT_ACT")) && c != null && c.matches("\\d+") && Integer.parseInt(c) >= 100 && Integer.parseInt(c) < 700;
  }

  /** In force, in alta or suspension, with its availability ended (those suspended for intermediation excepted). */
  public ArrayList finDisponibilidad(Connection conn, int max) throws DatosException {
    return selecciona(conn, max, p(d -> enAltaOSuspension(d) && !suspIntermediacion(d) && antesDeHoy(d, "CAM_DEM_FEC_FIN_DIS")));
  }

  /** Suspended with intermediation (causes 1xx, 3xx, 5xx) with its availability ended. */
  public ArrayList finDisponibilidadSuspension(Connection conn, int max) throws DatosException {
    return selecciona(conn, max, p(d -> suspIntermediacion(d) && (Integer.parseInt((String) d.get("CAM_DEM_CAU_SIT_ACT")) / 100) % 2 == 1
        && antesDeHoy(d, "CAM_DEM_FEC_FIN_DIS")));
  }

  /** In alta or suspension with its period of employment regulation (ERE) ended. */
  public ArrayList finPeriodoEre(Connection conn, int max) throws DatosException {
    return selecciona(conn, max, p(d -> enAltaOSuspension(d) && antesDeHoy(d, "CAM_DEM_FEC_FIN_ERE")));
  }

  /** Inscribed and never completed (state I), in alta, inscribed more than dias days ago. */
  public ArrayList incompletas(Connection conn, int max, int dias) throws DatosException {
    return selecciona(conn, max, p(d -> {
      if (!"I".equals(d.get("CAM_DEM_EST_DEM")) || !"A".equals(d.get("CAM_DEM_COD_SIT_ACT"))) return false;
      Fecha ins = new Fecha((String) d.get("CAM_DEM_FEC_INS"));
      if (ins.esNulo()) return false;
      ins.sumaDias(dias);
      HashMap f = new HashMap();
      f.put("F", ins.fechaAString());
      return antesDeHoy(f, "F");
    }));
  }

  /** In alta with its first next renewal date more than dias days ago and not inside its renewal block. */
  public ArrayList noRenovadas(Connection conn, int max, int dias) throws DatosException {
    return selecciona(conn, max, p(d -> {
      if (!"A".equals(d.get("CAM_DEM_COD_SIT_ACT"))) return false;
      List ren = (List) d.get("AGR_DEM_PRO_REN_SIC");
      if (ren == null || ren.isEmpty()) return false;
      Fecha f = new Fecha((String) ((Map) ren.get(0)).get("CAM_DEM_FEC_PRO_REN_SIC"));
      if (f.esNulo()) return false;
      Fecha ini = new Fecha((String) d.get("CAM_DEM_FEC_PER_INI_BLO")), fin = new Fecha((String) d.get("CAM_DEM_FEC_PER_FIN_BLO"));
      if (!ini.esNulo() && !fin.esNulo() && f.comparaFechas(ini, false) >= 0 && f.comparaFechas(fin, false) <= 0) return false;
      f.sumaDias(dias);
      HashMap m = new HashMap();
      m.put("F", f.fechaAString());
      return antesDeHoy(m, "F");
    }));
  }

  /** In alta or suspension whose person's administrative authorisation (work permit) has expired. */
  public ArrayList permisoCaducado(Connection conn, int max, java.util.function.Function<String, Map> persona) throws DatosException {
    return selecciona(conn, max, p(d -> {
      if (!enAltaOSuspension(d)) return false;
      Map pfs = persona.apply((String) d.get("CAM_PFS_COD"));
      return pfs != null && pfs.get("CAM_PFS_TIP_AUT_ADM") != null && !"".equals(pfs.get("CAM_PFS_TIP_AUT_ADM"))
          && antesDeHoy(pfs, "CAM_PFS_FEC_CAD_AUT_ADM");
    }));
  }

  // The national demand system's own record of a person's histories (table SIS_HIST_DEM).

  /** The national system's history rows of the type for the document, in the order they were registered. */
  public ArrayList historialNacional(Connection conn, String tip, String num, String let, String tipo) throws DatosException {
    ArrayList res = new ArrayList();
    try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT ID, DATOS FROM SIS_HIST_DEM WHERE CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ? AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '') AND TIPO = ? ORDER BY ID")) {
      ps.setString(1, tip);
      ps.setString(2, num);
      ps.setString(3, let);
      ps.setString(4, tipo);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          HashMap fila = (HashMap) net.intermediacion.demanda.util.UtilidadesDatos.deserializa(rs.getBytes(2));
          fila.put("ID_NACIONAL", rs.getLong(1));
          res.add(fila);
        }
      }
    } catch (java.sql.SQLException e) {
      throw net.intermediacion.demanda.util.UtilidadesDatos.datos(e);
    }
    return res;
  }

  /** A history row is the same as another when the date field of its type (the whole row for other types) is. */
  static boolean mismaFila(String tipo, Map a, Map b) {
    String[] t = TIPOS.get(tipo);
    if (t == null) {
      Map x = new HashMap(a), y = new HashMap(b);
      x.remove("ID_NACIONAL");
      y.remove("ID_NACIONAL");
      return x.equals(y);
    }
    return a.get(t[1]) != null && a.get(t[1]).equals(b.get(t[1]));
  }

  /**
   * Registers (ALTA), replaces (MODIF) or removes (BAIXA) the rows in the national system's
   * histories of the demand's person. The demand comes back, with ERDEM0081 when it has no
   * document and ERDEM0002 for a row to replace or remove that the national system does not hold.
   */
  public InfoDem historialNacional(Connection conn, InfoDem dem, String tipo, List filas, String operacion) throws DatosException {
    InfoDem res = new InfoDem();
    if (dem != null) res.putAll(dem);
    String tip = (String) res.get("CAM_PFS_TIP_DOC"), num = (String) res.get("CAM_PFS_NUM_DOC"), let = (String) res.get("CAM_PFS_LET_DOC");
    if (num == null || tipo == null) {
      res.addError("ERDEM0081");
      return res;
    }
    try {
      ArrayList actuales = historialNacional(conn, tip, num, let, tipo);
      for (Object o : filas == null ? new ArrayList() : filas) {
        Map fila = (Map) o;
        Map actual = null;
        for (Object a : actuales) if (mismaFila(tipo, (Map) a, fila)) actual = (Map) a;
        if (!"ALTA".equals(operacion)) {
          if (actual == null) {
            res.addError("ERDEM0002");
            continue;
          }
          try (java.sql.PreparedStatement ps = conn.prepareStatement("DELETE FROM SIS_HIST_DEM WHERE ID = ?")) {
            ps.setLong(1, (Long) actual.get("ID_NACIONAL"));
            ps.executeUpdate();
          }
          if ("BAIXA".equals(operacion)) continue;
        }
        try (java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO SIS_HIST_DEM VALUES (NEXT VALUE FOR SIS_HIST_SEQ, ?, ?, ?, ?, ?)")) {
          ps.setString(1, tip);
          ps.setString(2, num);
          ps.setString(3, let);
          ps.setString(4, tipo);
          ps.setBytes(5, net.intermediacion.demanda.util.UtilidadesDatos.serializa(new HashMap(fila)));
          ps.executeUpdate();
        }
      }
    } catch (java.sql.SQLException e) {
      throw net.intermediacion.demanda.util.UtilidadesDatos.datos(e);
    }
    return res;
  }

  /**
   * Equalises the demand's history of the type with the national system's: the rows it holds that
   * the demand lacks (by the type's date when compFecha, else by the whole row) are added to the
   * demand. The demand's rows of the type come back; ERDEM0081 when there is no demand here.
   */
  public net.obj.InfoList igualaHistorial(Connection conn, String tip, String num, String let, String tipo, boolean compFecha) throws DatosException, FechaException {
    net.obj.InfoList res = new net.obj.InfoList();
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, tip, num, let);
    String[] t = TIPOS.get(tipo);
    if (!dem.getExiste() || t == null) {
      res.addError("ERDEM0081");
      return res;
    }
    List local = historiales(dem, t[0]);
    boolean cambia = false;
    for (Object o : historialNacional(conn, tip, num, let, tipo)) {
      Map fila = (Map) o;
      fila.remove("ID_NACIONAL");
      boolean esta = false;
      for (Object l : local) esta |= compFecha ? mismaFila(tipo, (Map) l, fila) : fila.equals(l);
      if (!esta) {
        local.add(fila);
        cambia = true;
      }
    }
    if (cambia) DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
    res.setLista(entre(local, t[1], null, null));
    return res;
  }

  /** Date text plus dias days before today. */
  static boolean diasAntesDeHoy(String fecha, int dias) throws Exception {
    Fecha f = new Fecha(fecha);
    if (f.esNulo()) return false;
    f.sumaDias(dias);
    HashMap m = new HashMap();
    m.put("F", f.fechaAString());
    return antesDeHoy(m, "F");
  }

  /** Suspended whose person's administrative authorisation expired more than dias days ago. */
  public ArrayList suspensionAutorizacionCaducada(Connection conn, int max, int dias, java.util.function.Function<String, Map> persona) throws DatosException {
    return selecciona(conn, max, p(d -> {
      if (!"S".equals(d.get("CAM_DEM_COD_SIT_ACT"))) return false;
      Map pfs = persona.apply((String) d.get("CAM_PFS_COD"));
      return pfs != null && pfs.get("CAM_PFS_TIP_AUT_ADM") != null && !"".equals(pfs.get("CAM_PFS_TIP_AUT_ADM"))
          && diasAntesDeHoy((String) pfs.get("CAM_PFS_FEC_CAD_AUT_ADM"), dias);
    }));
  }

  /** In baja for more than meses months: they can be historised. */
  public ArrayList historizables(Connection conn, int max, int meses) throws DatosException {
    return selecciona(conn, max, p(d -> {
      if (!"B".equals(d.get("CAM_DEM_COD_SIT_ACT"))) return false;
      Fecha f = new Fecha((String) d.get("CAM_DEM_FEC_INI_SAD"));
      return !f.esNulo() && new Fecha().diferenciaMeses(f) >= meses;
    }));
  }

  /** Stores the demands as historised (their state, entity and date of state as given). */
  public ArrayList historiza(Connection conn, List demandas) throws DatosException {
    ArrayList res = new ArrayList();
    for (Object o : demandas) {
      InfoDem dem = (InfoDem) o;
      InfoDem guardada = leeGuardada(conn, dem);
      if (!guardada.getExiste()) throw new DatosException("ERROR GENERAL DATOS");
      for (String c : new String[] {"CAM_DEM_EST_DEM", "CAM_DEM_ID_ENT_GES_EST", "CAM_DEM_FEC_EST"}) guardada.put(c, dem.get(c));
      DemandaModificaciones.getInstancia().grabaDemanda(conn, guardada);
      res.add(guardada);
    }
    return res;
  }

  /** With both dates of a period of employment regulation (ERE) and its end reached. */
  public ArrayList ereParaHistorizar(Connection conn, int max) throws DatosException {
    return selecciona(conn, max, p(d -> d.get("CAM_DEM_FEC_INI_ERE") != null && d.get("CAM_DEM_FEC_FIN_ERE") != null
        && new Fecha((String) d.get("CAM_DEM_FEC_FIN_ERE")).comparaFechas(new Fecha()) <= 0));
  }

  /** Moves the demand's ERE period to its history of ERE periods and clears it from the demand. */
  public void historizaEre(Connection conn, String perCod, Map auditoria) throws DatosException {
    ArrayList l = DemandaConsultas.getInstancia().leeDemandas(conn, "CAM_PFS_COD = ?", perCod);
    if (l.isEmpty()) throw new DatosException("ERROR GENERAL DATOS");
    InfoDem dem = (InfoDem) l.get(0);
    List his = historiales(dem, "AGR_DEM_HIS_PER_ERE");
    HashMap fila = new HashMap();
    fila.put("CAM_DEM_HIS_PER_ERE_FEC_INI", dem.get("CAM_DEM_FEC_INI_ERE"));
    fila.put("CAM_DEM_HIS_PER_ERE_FEC_FIN", dem.get("CAM_DEM_FEC_FIN_ERE"));
    fila.put("CAM_DEM_HIS_PER_ERE_TIP", dem.get("CAM_DEM_TIP_ERE"));
    fila.put("CAM_DEM_HIS_PER_ERE_NUM_SEC", String.valueOf(his.size() + 1));
    fila.put("CAM_DEM_HIS_PER_ERE_FEC_INI_REG", Fecha.getFechaHoy());
    if (auditoria != null) fila.putAll(auditoria);
    his.add(fila);
    dem.put("CAM_DEM_FEC_INI_ERE", null);
    dem.put("CAM_DEM_FEC_FIN_ERE", null);
    dem.put("CAM_DEM_TIP_ERE", null);
    DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
  }

  /**
   * Recovers a period of baja: the row of the demand's history of situation that hsRecuperar
   * names (by its start and situation B) is annulled (moved to the history of annulled
   * situations) and, when it was the current situation, the demand goes back to alta with cause
   * 704 from the start of the annulled baja. The national system's copy of the row, where it holds
   * one, is annulled alike. ERDEM0002 when the row is not a baja of the demand.
   */
  public InfoDem recuperaBaja(Connection conn, InfoDem dem, Map hsRecuperar, String usuario) throws DatosException {
    InfoDem guardada = leeGuardada(conn, dem);
    if (!guardada.getExiste()) return guardada;
    List his = historiales(guardada, HIS_SIT_ADM);
    Map fila = null;
    for (Object o : his) {
      Map h = (Map) o;
      if (hsRecuperar != null && "B".equals(h.get("CAM_DEM_HIS_SIT_ADM_COD_SIT"))
          && igual(h.get("CAM_DEM_HIS_SIT_ADM_FEC_INI"), hsRecuperar.get("CAM_DEM_HIS_SIT_ADM_FEC_INI"))) fila = h;
    }
    if (fila == null) {
      guardada.addError("ERDEM0002");
      return guardada;
    }
    boolean actual = igual(fila.get("CAM_DEM_HIS_SIT_ADM_FEC_INI"), guardada.get("CAM_DEM_FEC_INI_SAD")) && "B".equals(guardada.get("CAM_DEM_COD_SIT_ACT"));
    his.remove(fila);
    List anuladas = historiales(guardada, "AGR_DEM_HIS_SIT_ADM_ANU");
    HashMap anulada = new HashMap();
    anulada.put("CAM_DEM_HIS_SAD_CAU_SIT_ANU", fila.get("CAM_DEM_HIS_SIT_ADM_CAU_SIT"));
    anulada.put("CAM_DEM_HIS_SAD_FEC_INI_ANU", fila.get("CAM_DEM_HIS_SIT_ADM_FEC_INI"));
    anulada.put("CAM_DEM_HIS_SAD_FEC_INI_CAU_ANU", fila.get("CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU"));
    anulada.put("CAM_DEM_HIS_SAD_FEC_REA_CAU_ANU", fila.get("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU"));
    anulada.put("CAM_DEM_HIS_SAD_UAG_CAP_SIT_ANU", fila.get("CAM_DEM_HIS_SIT_ADM_UAG_CAP_SIT"));
    anulada.put("CAM_DEM_HIS_SAD_NUM_SEC_ANU", String.valueOf(anuladas.size() + 1));
    anulada.put("CAM_DEM_HIS_SAD_FEC_REG", new Fecha().toString());
    anuladas.add(anulada);
    if (actual) {
      guardada.put("CAM_DEM_COD_SIT_ACT", "A");
      guardada.put("CAM_DEM_CAU_SIT_ACT", "704");
      guardada.put("CAM_DEM_FEC_INI_CAU_SAD", new Fecha().toString());
      guardada.put("CAM_DEM_FEC_REA_CAU_SAD", fila.get("CAM_DEM_HIS_SIT_ADM_FEC_INI"));
      guardada.put("CAM_DEM_FEC_FIN_SUS", null);
      guardada.put("CAM_DEM_USU", usuario);
      his.add(filaHistorial(guardada));
    }
    if (historialNacional(conn, guardada, "01", List.of(fila), "BAIXA").getErrores().isEmpty())
      historialNacional(conn, guardada, "11", List.of(anulada), "ALTA");
    DemandaModificaciones.getInstancia().grabaDemanda(conn, guardada);
    return guardada;
  }

  /**
   * Stores the recovered demand (all its fields and lists as given) over the person's demand and,
   * when its situation changes, adds the row of the new situation to its history.
   */
  public InfoDem recuperaDemanda(Connection conn, InfoDem dem) throws DatosException {
    InfoDem guardada = leeGuardada(conn, dem);
    if (!guardada.getExiste()) return guardada;
    boolean cambia = false;
    for (int i = 0; i < 5; i++) cambia |= !igual(guardada.get(CAMPOS_SIT[i]), dem.get(CAMPOS_SIT[i]));
    for (Object o : dem.entrySet()) {
      Map.Entry e = (Map.Entry) o;
      String k = String.valueOf(e.getKey());
      if ((k.startsWith("CAM_DEM_") || k.startsWith("AGR_DEM_")) && !k.endsWith("_NUE")) guardada.put(k, e.getValue());
    }
    if (cambia) historiales(guardada, HIS_SIT_ADM).add(filaHistorial(guardada));
    DemandaModificaciones.getInstancia().grabaDemanda(conn, guardada);
    return guardada;
  }

  /**
   * The logical adequacy of a history of administrative situation: its rows in order of start,
   * a row that repeats the situation and cause of the one before merged into it, numbered 1..n. A
   * row without start or situation is marked (CAM_ERR) and makes the result carry the error.
   */
  public net.obj.InfoList adecuaHistorial(List filas) throws FechaException {
    net.obj.InfoList res = new net.obj.InfoList();
    ArrayList orden = entre(filas == null ? new ArrayList() : filas, "CAM_DEM_HIS_SIT_ADM_FEC_INI", null, null);
    java.util.Collections.reverse(orden);
    ArrayList lista = new ArrayList();
    Map previa = null;
    for (Object o : orden) {
      Map f = (Map) o;
      f.remove("CAM_ERR");
      if (f.get("CAM_DEM_HIS_SIT_ADM_FEC_INI") == null || f.get("CAM_DEM_HIS_SIT_ADM_COD_SIT") == null) {
        f.put("CAM_ERR", new java.util.HashSet(java.util.Set.of("ERROR GENERAL VALIDACION")));
        if (!res.getErrores().contains("ERROR GENERAL VALIDACION")) res.addError("ERROR GENERAL VALIDACION");
      } else if (previa != null && igual(previa.get("CAM_DEM_HIS_SIT_ADM_COD_SIT"), f.get("CAM_DEM_HIS_SIT_ADM_COD_SIT"))
          && igual(previa.get("CAM_DEM_HIS_SIT_ADM_CAU_SIT"), f.get("CAM_DEM_HIS_SIT_ADM_CAU_SIT"))) {
        continue;
      } else {
        previa = f;
      }
      f.put("CAM_DEM_HIS_SIT_ADM_NUM_SEC", String.valueOf(lista.size() + 1));
      lista.add(f);
    }
    res.setLista(lista);
    return res;
  }

  /**
   * Confirms the combined history of a grouping as the history of the prevalent demand dem: its
   * rows, adequate, replace the demand's history and its last row gives the demand's situation.
   */
  public net.obj.InfoList confirmaHistorial(Connection conn, InfoDem dem, List filas) throws DatosException, FechaException {
    net.obj.InfoList res = adecuaHistorial(filas);
    if (!res.getErrores().isEmpty()) return res;
    InfoDem guardada = leeGuardada(conn, dem);
    if (!guardada.getExiste()) {
      res.addError("ERDEM0081");
      return res;
    }
    ArrayList his = new ArrayList();
    for (Object o : res.getLista()) {
      HashMap f = new HashMap((Map) o);
      f.remove("CAM_COLOR_FILA");
      f.remove("CAM_ESTADO");
      his.add(f);
    }
    if (!his.isEmpty()) {
      Map ultima = (Map) his.get(his.size() - 1);
      for (int i = 0; i < CAMPOS_HIS.length; i++) guardada.put(CAMPOS_SIT[i], ultima.get(CAMPOS_HIS[i]));
    }
    guardada.put(HIS_SIT_ADM, his);
    DemandaModificaciones.getInstancia().grabaDemanda(conn, guardada);
    return res;
  }

  /**
   * Of the two demands of a grouping, the prevalent one: the only one there is, else the one in
   * force here, else the one in alta, else the latest inscribed; it becomes the principal.
   */
  public void prevalente(net.obj.InfoAgrupacionPFS agru) throws FechaException {
    InfoDem pri = agru.getDemandaPrincipal(), sec = agru.getDemandaSecundaria();
    if (sec == null || !sec.getExiste()) return;
    boolean cambia;
    if (pri == null || !pri.getExiste()) cambia = true;
    else if (vigente(pri) != vigente(sec)) cambia = vigente(sec);
    else if ("A".equals(pri.get("CAM_DEM_COD_SIT_ACT")) != "A".equals(sec.get("CAM_DEM_COD_SIT_ACT"))) cambia = "A".equals(sec.get("CAM_DEM_COD_SIT_ACT"));
    else {
      Fecha fp = new Fecha((String) pri.get("CAM_DEM_FEC_INS")), fs = new Fecha((String) sec.get("CAM_DEM_FEC_INS"));
      cambia = !fs.esNulo() && (fp.esNulo() || fs.comparaFechas(fp) > 0);
    }
    if (cambia) {
      agru.setDemandaPrincipal(sec);
      agru.setDemandaSecundaria(pri == null ? new InfoDem() : pri);
    }
  }

  /**
   * Opens the history of administrative situation of a demand being inscribed with the row of the
   * situation it is inscribed in, unless the history already records that situation from its start.
   */
  public void abreHistorial(InfoDem dem) {
    if (dem.get(CAMPOS_SIT[0]) == null) return;
    List his = historiales(dem, HIS_SIT_ADM);
    if (!registra(his, CAMPOS_HIS[0], dem.get(CAMPOS_SIT[0]), CAMPOS_HIS[2], dem.get(CAMPOS_SIT[2]))) his.add(filaHistorial(dem));
  }

  /**
   * Adds the row of the demand's labour situation (CAM_DEM_COD_SIT_LAB_ACT since
   * CAM_DEM_FEC_INI_SIT_LAB) to its history of labour situation, unless a row already records it.
   */
  static void anotaSituacionLaboral(InfoDem dem) {
    Object cod = dem.get("CAM_DEM_COD_SIT_LAB_ACT"), ini = dem.get("CAM_DEM_FEC_INI_SIT_LAB");
    if (cod == null) return;
    List his = historiales(dem, HIS_SIT_LAB);
    if (registra(his, "CAM_DEM_HIS_SIT_LAB_COD", cod, "CAM_DEM_HIS_SIT_LAB_FEC_INI", ini)) return;
    HashMap fila = new HashMap();
    fila.put("CAM_DEM_HIS_SIT_LAB_COD", cod);
    fila.put("CAM_DEM_HIS_SIT_LAB_FEC_INI", ini);
    fila.put("CAM_DEM_HIS_SIT_LAB_NUM_SEC", String.valueOf(his.size() + 1));
    fila.put("CAM_DEM_HIS_SIT_LAB_FEC_INI_REG", Fecha.getFechaHoy());
    his.add(fila);
  }

  /** Whether a row of the history records the value (campoValor) from the start (campoIni). */
  private static boolean registra(List his, String campoValor, Object valor, String campoIni, Object ini) {
    for (Object o : his) {
      if (igual(valor, ((Map) o).get(campoValor)) && igual(ini, ((Map) o).get(campoIni))) return true;
    }
    return false;
  }

  /** The stored demand of dem's person; with ERDEM0081 when there is none. */
  InfoDem leeGuardada(Connection conn, InfoDem dem) throws DatosException {
    InfoDem guardada = DemandaConsultas.getInstancia().leeDemanda(conn, (String) dem.get("CAM_PFS_TIP_DOC"),
        (String) dem.get("CAM_PFS_NUM_DOC"), (String) dem.get("CAM_PFS_LET_DOC"));
    if (!guardada.getExiste()) guardada.addError("ERDEM0081");
    return guardada;
  }

  /** The history row of the demand's current situation, numbered after the last one. */
  HashMap filaHistorial(InfoDem dem) {
    HashMap fila = new HashMap();
    for (int i = 0; i < CAMPOS_HIS.length; i++) fila.put(CAMPOS_HIS[i], dem.get(CAMPOS_SIT[i]));
    int sec = 0;
    for (Object o : historiales(dem, HIS_SIT_ADM)) {
      Object n = ((Map) o).get("CAM_DEM_HIS_SIT_ADM_NUM_SEC");
      if (n != null) sec = Math.max(sec, Integer.parseInt(n.toString()));
    }
    fila.put("CAM_DEM_HIS_SIT_ADM_NUM_SEC", String.valueOf(sec + 1));
    fila.put("CAM_DEM_HIS_SIT_ADM_FEC_INI_REG", Fecha.getFechaHoy());
    return fila;
  }

  /** The demand's history list under the key (created when missing). */
  public static List historiales(InfoDem dem, String clave) {
    Object l = dem.get(clave);
    if (!(l instanceof ArrayList)) {
      l = l instanceof List ? new ArrayList((List) l) : new ArrayList();
      dem.put(clave, l);
    }
    return (List) l;
  }

  /**
   * The rows of the list whose date field falls between ini and fin (either may be null or empty),
   * latest first.
   */
  public static ArrayList entre(List filas, String campoFecha, String ini, String fin) throws FechaException {
    Fecha fIni = new Fecha(ini), fFin = new Fecha(fin);
    ArrayList res = new ArrayList();
    for (Object o : filas) {
      Fecha f = new Fecha((String) ((Map) o).get(campoFecha));
      if (!fIni.esNulo() && !f.esNulo() && f.comparaFechas(fIni, false) < 0) continue;
      if (!fFin.esNulo() && !f.esNulo() && f.comparaFechas(fFin, false) > 0) continue;
      res.add(new HashMap((Map) o));
    }
    res.sort(Comparator.comparing((Object o) -> clave((Map) o, campoFecha)).reversed());
    return res;
  }

  private static String clave(Map fila, String campoFecha) {
    try {
      Fecha f = new Fecha((String) fila.get(campoFecha));
      Object sec = fila.get("CAM_DEM_HIS_SIT_ADM_NUM_SEC");
      return (f.esNulo() ? "" : String.format("%tY%<tm%<td%<tH%<tM%<tS", f.getCalendar()))
          + String.format("%08d", sec == null ? 0 : Integer.parseInt(sec.toString()));
    } catch (FechaException e) {
      return "";
    }
  }

  /** The list key and date field of each history type code (01..21) kept in the demand. */
  static final Map<String, String[]> TIPOS = Map.of(
      "01", new String[] {HIS_SIT_ADM, "CAM_DEM_HIS_SIT_ADM_FEC_INI"},
      "02", new String[] {"AGR_DEM_HIS_REN", "CAM_DEM_HIS_REN_FEC_REA"},
      "03", new String[] {HIS_SIT_LAB, "CAM_DEM_HIS_SIT_LAB_FEC_INI"},
      "04", new String[] {"AGR_DEM_HIS_PER_ERE", "CAM_DEM_HIS_PER_ERE_FEC_INI"},
      "09", new String[] {"AGR_DEM_HIS_SAN", "CAM_DEM_HIS_SAN_FEC_INI"},
      "10", new String[] {"AGR_DEM_HIS_PER_BLQ", "CAM_DEM_HIS_PER_BLQ_FEC_INI"},
      "11", new String[] {"AGR_DEM_HIS_SIT_ADM_ANU", "CAM_DEM_HIS_SAD_FEC_INI_ANU"},
      "12", new String[] {"AGR_DEM_HIS_BLQ_REN", "CAM_DEM_HIS_BLQ_REN_FEC_INC"});

  /** The demand's history rows of the type between the dates, latest first (none for a type it does not keep). */
  public static ArrayList historial(InfoDem dem, String tipoHist, String ini, String fin) throws FechaException {
    String[] t = TIPOS.get(tipoHist);
    return t == null ? new ArrayList() : entre(historiales(dem, t[0]), t[1], ini, fin);
  }

  /** The rows between the dates by the date field of their history type (all of them for another type), latest first. */
  public static ArrayList entreTipo(List filas, String tipoHist, String ini, String fin) throws FechaException {
    String[] t = TIPOS.get(tipoHist);
    return t == null ? new ArrayList(filas) : entre(filas, t[1], ini, fin);
  }

  static boolean igual(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}

// Stand-in for the demand data tier's report queries (A7): starts of a demand, demands without
// candidacies, and the FSE result indicators of a person, computed from the demands (DEM_DEMANDA),
// candidacies (CAN_CANDIDATO/OFE_OFERTA) and contracts (CTR_CONTRATO) kept in H2.
package net.intermediacion.demanda.local;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceAmbitoGeografico;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;

public class DemandaInformes {
  /** Code table of the services the FSE indicators count: COD the service code, PADRE PRACTICA or FORMACIO. */
  public static final String TABLA_SERVICIOS_FSE = "SERVFSE";

  // ---- start-up history ----

  /**
   * The starts of the person's demand, oldest first: its inscription (CAM_DEM_FEC_INS) and each
   * return to alta after a baja in its history of administrative situation. Each row carries the
   * person's document and confidentiality; none without a demand.
   */
  public static ArrayList arranques(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, tipoDoc, numDoc, letDoc);
    ArrayList res = new ArrayList();
    if (!dem.getExiste()) return res;
    InfoPfs pfs = new EJBFachadaPersonaFisica().consultaPersonaFisicaCompleta(isu, (String) dem.get("CAM_PFS_COD"));
    res.add(filaArranque(dem, pfs, (String) dem.get("CAM_DEM_FEC_INS"), null, (String) dem.get("CAM_DEM_UAG_INS"), "INSCRIPCIO"));
    String anterior = null;
    for (Object o : historialSitAdm(dem)) {
      Map h = (Map) o;
      String sit = (String) h.get("CAM_DEM_HIS_SIT_ADM_COD_SIT");
      if ("A".equals(sit) && "B".equals(anterior)) {
        res.add(filaArranque(dem, pfs, (String) h.get("CAM_DEM_HIS_SIT_ADM_FEC_INI"), (String) h.get("CAM_DEM_HIS_SIT_ADM_CAU_SIT"),
            (String) h.get("CAM_DEM_HIS_SIT_ADM_UAG_CAP_SIT"), "REINSCRIPCIO"));
      }
      anterior = sit;
    }
    return res;
  }

  private static HashMap filaArranque(InfoDem dem, InfoPfs pfs, String fecha, String causa, String uag, String tipo) {
    HashMap fila = new HashMap();
    for (String c : new String[] {"CAM_PFS_COD", "CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) fila.put(c, dem.get(c));
    if (pfs != null) {
      for (String c : new String[] {"CAM_PFS_NOM", "CAM_PFS_APE_1", "CAM_PFS_APE_2", "CAM_PFS_IND_CONF"}) fila.put(c, pfs.get(c));
    }
    fila.put("CAM_DEM_HIS_ARR_TIP", tipo);
    fila.put("CAM_DEM_HIS_ARR_FEC", fecha);
    fila.put("CAM_DEM_HIS_ARR_CAU", causa);
    fila.put("CAM_DEM_HIS_ARR_UAG", uag);
    return fila;
  }

  /** The demand's history of administrative situation, oldest first. */
  private static List historialSitAdm(InfoDem dem) {
    List filas = dem.get(DemandaSituacion.HIS_SIT_ADM) instanceof List ? new ArrayList((List) dem.get(DemandaSituacion.HIS_SIT_ADM)) : new ArrayList();
    filas.sort((a, b) -> Long.compare(ms((String) ((Map) a).get("CAM_DEM_HIS_SIT_ADM_FEC_INI")), ms((String) ((Map) b).get("CAM_DEM_HIS_SIT_ADM_FEC_INI"))));
    return filas;
  }

  // ---- demands without candidacies ----

  /**
   * Demands in alta (not cancelled, transferred or historised) of the entities (ids; null for any)
   * whose person lives in one of the ambits ({code, value}: 01 community, 02 province, 03
   * supra-municipal entity, 04 island, 05 municipality, 06 the user's UAG; null for any) and who
   * was not a candidate for any offer between the dates. Each comes with the person's name.
   */
  public static ArrayList noCandidatos(InterfaceSesionUsuario isu, String fechaIni, String fechaFin, List ambitos, List entidades) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    EJBFachadaPersonaFisica pfsFachada = new EJBFachadaPersonaFisica();
    ArrayList res = new ArrayList();
    for (Object o : DemandaConsultas.getInstancia().leeDemandas(conn, null)) {
      InfoDem dem = (InfoDem) o;
      String est = (String) dem.get("CAM_DEM_EST_DEM");
      if (!"A".equals(dem.get("CAM_DEM_COD_SIT_ACT")) || "T".equals(est) || "H".equals(est) || "N".equals(est) || "O".equals(est)) continue;
      if (entidades != null && !entidades.contains(dem.get("CAM_DEM_ID_ENT_GES_IA"))) continue;
      InfoPfs pfs = pfsFachada.consultaPersonaFisicaCompleta(isu, (String) dem.get("CAM_PFS_COD"));
      if (ambitos != null && !enAmbito(isu, dem, pfs, ambitos)) continue;
      if (!candidaturas(conn, (String) dem.get("CAM_PFS_COD"), fechaIni, fechaFin).isEmpty()) continue;
      for (String c : new String[] {"CAM_PFS_NOM", "CAM_PFS_APE_1", "CAM_PFS_APE_2", "CAM_PFS_IND_CONF", "CAM_PFS_MUN_RES"}) {
        if (pfs != null && pfs.get(c) != null) dem.put(c, pfs.get(c));
      }
      res.add(dem);
    }
    return res;
  }

  private static boolean enAmbito(InterfaceSesionUsuario isu, InfoDem dem, InfoPfs pfs, List ambitos) {
    String mun = pfs == null ? null : (String) pfs.get("CAM_PFS_MUN_RES");
    InterfaceAmbitoGeografico amb = mun == null ? null : isu.getInfoAmbito(mun, 3);
    for (Object o : ambitos) {
      String[] a = (String[]) o;
      String valor;
      switch (a[0]) {
        case "01": valor = amb == null ? null : amb.getCodCCAA(); break;
        case "02": valor = amb == null ? null : amb.getCodProvincia(); break;
        case "03": valor = amb == null ? null : amb.getCodESPMunicipal(); break;
        case "04": valor = amb == null ? null : amb.getCodIsla(); break;
        case "05": valor = mun; break;
        case "06": if (isu.getCodigoUAGEntidadGestora() != null && isu.getCodigoUAGEntidadGestora().equals(dem.get("CAM_DEM_UAG_CAP_SIT"))) return true; continue;
        default: continue;
      }
      if (valor != null && valor.equals(a[1])) return true;
    }
    return false;
  }

  /** The person's candidacies (offer and situation) dated between the dates (either may be empty). */
  public static ArrayList candidaturas(Connection conn, String perCod, String fechaIni, String fechaFin) throws DatosException {
    return filas(conn, "SELECT O.CAM_OFE_COD_AUT, O.CAM_OFE_ANO_REG, O.CAM_OFE_NUM_SEC, O.CAM_OFE_PUE_TRA, O.CAM_OFE_EMP_NOM,"
        + " C.CAM_SCC_CAN_TIP_SIT, C.CAM_SCC_CAN_RES_SIT, C.CAM_SCC_FEC_SIT FROM CAN_CANDIDATO C JOIN OFE_OFERTA O ON O.OFE_SEC = C.OFE_SEC"
        + " WHERE C.CAM_PFS_COD = ? AND (? IS NULL OR PARSEDATETIME(C.CAM_SCC_FEC_SIT, 'dd/MM/yyyy') >= PARSEDATETIME(?, 'dd/MM/yyyy'))"
        + " AND (? IS NULL OR PARSEDATETIME(C.CAM_SCC_FEC_SIT, 'dd/MM/yyyy') <= PARSEDATETIME(?, 'dd/MM/yyyy'))"
        + " ORDER BY PARSEDATETIME(C.CAM_SCC_FEC_SIT, 'dd/MM/yyyy')", perCod, vacio(fechaIni), vacio(fechaIni), vacio(fechaFin), vacio(fechaFin));
  }

  // ---- FSE result indicators ----

  /**
   * The person's rows of the indicator between the dates: Enviament its candidacies, Incorporacio
   * the contracts begun, Practica and Formacio the services of that kind begun (table SERVFSE),
   * Dono the starts of its demand (inscription or return to alta).
   */
  public static ArrayList indicadorFSE(InterfaceSesionUsuario isu, String perCod, Fecha ini, Fecha fin, String tipo) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    String desde = ini.getFechaCorta();
    String hasta = fin.getFechaCorta();
    if ("Enviament".equals(tipo)) return candidaturas(conn, perCod, desde, hasta);
    if ("Incorporacio".equals(tipo)) return contratos(conn, perCod, "CAM_CTR_FEC_INI BETWEEN PARSEDATETIME(?, 'dd/MM/yyyy') AND PARSEDATETIME(?, 'dd/MM/yyyy')", desde, hasta);
    if ("Practica".equals(tipo) || "Formacio".equals(tipo)) return servicios(isu, perCod, tipo.toUpperCase(), desde, hasta);
    ArrayList res = new ArrayList();
    if ("Dono".equals(tipo)) {
      InfoDem dem = demanda(conn, perCod);
      if (!dem.getExiste()) return res;
      for (Object o : arranques(isu, (String) dem.get("CAM_PFS_TIP_DOC"), (String) dem.get("CAM_PFS_NUM_DOC"), (String) dem.get("CAM_PFS_LET_DOC"))) {
        if (entre((String) ((Map) o).get("CAM_DEM_HIS_ARR_FEC"), desde, hasta)) res.add(o);
      }
    }
    return res;
  }

  /** The first contract begun after fechaFin and within the months after it (its start date), or null. */
  public static String milloraSituacio(InterfaceSesionUsuario isu, String perCod, String fechaFin, String mesos) throws DatosException {
    ArrayList c = contratos(UtilidadesDatos.getInstancia().getConnection(isu), perCod,
        "CAM_CTR_FEC_INI > PARSEDATETIME(?, 'dd/MM/yyyy') AND CAM_CTR_FEC_INI <= DATEADD(MONTH, ?, PARSEDATETIME(?, 'dd/MM/yyyy'))",
        fechaFin, Integer.valueOf(meses(mesos)), fechaFin);
    return c.isEmpty() ? null : (String) ((Map) c.get(0)).get("CAM_DATA_INICI");
  }

  /**
   * The indicator of the 6/12-month follow-up: SitLaboral, SitAdmi and EstatDemanda the demand's
   * labour situation, administrative situation and state on fechaFin (with Fi, that many months
   * later); IniciEstudis the start of the first training service begun in those months.
   */
  public static String indicador6M(InterfaceSesionUsuario isu, String perCod, String fechaFin, String tipo, String mesos) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = demanda(conn, perCod);
    if (!dem.getExiste()) return null;
    Fecha dia = fecha(fechaFin);
    Fecha despues = fecha(fechaFin);
    despues.getCalendar().add(java.util.Calendar.MONTH, meses(mesos));
    if ("IniciEstudis".equals(tipo)) {
      dia.sumaDias(1);
      List s = servicios(isu, perCod, "FORMACIO", dia.getFechaCorta(), despues.getFechaCorta());
      return s.isEmpty() ? null : (String) ((Map) s.get(0)).get("CAM_DEM_FEC_INI_SER");
    }
    Fecha en = tipo.endsWith("Fi") ? despues : dia;
    if (tipo.startsWith("SitLaboral")) return valorEn(dem, DemandaSituacion.HIS_SIT_LAB, "CAM_DEM_HIS_SIT_LAB_FEC_INI", "CAM_DEM_HIS_SIT_LAB_COD", "CAM_DEM_COD_SIT_LAB_ACT", en);
    if (tipo.startsWith("SitAdmi")) return valorEn(dem, DemandaSituacion.HIS_SIT_ADM, "CAM_DEM_HIS_SIT_ADM_FEC_INI", "CAM_DEM_HIS_SIT_ADM_COD_SIT", "CAM_DEM_COD_SIT_ACT", en);
    if (tipo.startsWith("EstatDemanda")) return valorEn(dem, "AGR_DEM_HIS_EST", "CAM_DEM_HIS_EST_FEC", "CAM_DEM_HIS_EST_EST_DEM", "CAM_DEM_EST_DEM", en);
    return null;
  }

  /** The contracts of the person in force on the date, latest begun first. */
  public static ArrayList contratoEn(InterfaceSesionUsuario isu, String perCod, Fecha f) throws DatosException {
    ArrayList c = contratos(UtilidadesDatos.getInstancia().getConnection(isu), perCod,
        "CAM_CTR_FEC_INI <= PARSEDATETIME(?, 'dd/MM/yyyy') AND (CAM_CTR_FEC_FIN IS NULL OR CAM_CTR_FEC_FIN >= PARSEDATETIME(?, 'dd/MM/yyyy'))",
        f.getFechaCorta(), f.getFechaCorta());
    java.util.Collections.reverse(c);
    return c;
  }

  /** The training services (SERVFSE FORMACIO) the person began from fechaIni to the months after fechaFin. */
  public static ArrayList serveisFormacio(InterfaceSesionUsuario isu, String perCod, String fechaIni, String fechaFin, String mesos) throws DatosException {
    Fecha hasta = fecha(fechaFin);
    hasta.getCalendar().add(java.util.Calendar.MONTH, meses(mesos));
    return servicios(isu, perCod, "FORMACIO", fechaIni, hasta.getFechaCorta());
  }

  // ---- helpers ----

  /**
   * The value of the history row in force on the date (latest begun on or before it). Before the
   * first row, if inscribed by then: the first row's, as each history begins with the row of the
   * inscription (dated when recorded); the demand's current value when the history has no rows.
   */
  private static String valorEn(InfoDem dem, String lista, String campoFecha, String campoValor, String campoActual, Fecha en) {
    List filas = dem.get(lista) instanceof List ? (List) dem.get(lista) : new ArrayList();
    String valor = null, primero = null;
    long mejor = Long.MIN_VALUE, siguiente = Long.MAX_VALUE;
    for (Object o : filas) {
      long t = ms((String) ((Map) o).get(campoFecha));
      if (t != Long.MIN_VALUE && t > fin(en) && t < siguiente) {
        siguiente = t;
        primero = (String) ((Map) o).get(campoValor);
      }
      if (t != Long.MIN_VALUE && t <= fin(en) && t >= mejor) {
        mejor = t;
        valor = (String) ((Map) o).get(campoValor);
      }
    }
    if (valor != null) return valor;
    long ins = ms((String) dem.get("CAM_DEM_FEC_INS"));
    if (ins == Long.MIN_VALUE || ins > fin(en)) return null;
    return siguiente == Long.MAX_VALUE ? (String) dem.get(campoActual) : primero;
  }

  private static ArrayList servicios(InterfaceSesionUsuario isu, String perCod, String clase, String desde, String hasta) throws DatosException {
    InfoDem dem = demanda(UtilidadesDatos.getInstancia().getConnection(isu), perCod);
    ArrayList res = new ArrayList();
    Map tipos = isu.getElementosConCaducados(TABLA_SERVICIOS_FSE, null, clase, null);
    for (Object o : dem.getServiciosRecibidos()) {
      Map s = (Map) o;
      if (UtilesInfo.BORRADO.equals(s.get("CAM_ESTADO")) || !tipos.containsKey(s.get("CAM_DEM_COD_SER"))) continue;
      if (entre((String) s.get("CAM_DEM_FEC_INI_SER"), desde, hasta)) res.add(new HashMap(s));
    }
    res.sort((a, b) -> Long.compare(ms((String) ((Map) a).get("CAM_DEM_FEC_INI_SER")), ms((String) ((Map) b).get("CAM_DEM_FEC_INI_SER"))));
    return res;
  }

  private static ArrayList contratos(Connection conn, String perCod, String condicion, Object... params) throws DatosException {
    Object[] p = new Object[params.length + 1];
    p[0] = perCod;
    System.arraycopy(params, 0, p, 1, params.length);
    return filas(conn, "SELECT CAM_CTR_NUM AS CAM_CODI_CONTRACTE, FORMATDATETIME(CAM_CTR_FEC_INI, 'dd/MM/yyyy') AS CAM_DATA_INICI,"
        + " CAM_CTR_OCU AS CAM_OCUPACIO, CAM_CTR_NOM_EMP AS CAM_LLOC_TREBALL, CAM_CTR_TIP AS CAM_TIPUS_JORNADA"
        + " FROM CTR_CONTRATO WHERE CAM_PFS_COD = ? AND " + condicion + " ORDER BY CAM_CTR_FEC_INI", p);
  }

  private static InfoDem demanda(Connection conn, String perCod) throws DatosException {
    List l = DemandaConsultas.getInstancia().leeDemandas(conn, "CAM_PFS_COD = ?", perCod);
    return l.isEmpty() ? new InfoDem() : (InfoDem) l.get(0);
  }

  private static ArrayList filas(Connection conn, String sql, Object... params) throws DatosException {
    try {
      return UtilidadesDatos.filas(conn, true, sql, params);
    } catch (SQLException e) {
      throw new DatosException("ERROR GENERAL DATOS");
    }
  }

  private static boolean entre(String fecha, String desde, String hasta) {
    long t = ms(fecha);
    if (t == Long.MIN_VALUE) return false;
    return (vacio(desde) == null || t >= ms(desde)) && (vacio(hasta) == null || t <= ms(hasta) + 86399999L);
  }

  private static long fin(Fecha f) {
    return f.getCalendar().getTimeInMillis() + 86399999L;
  }

  private static Fecha fecha(String s) throws DatosException {
    try {
      Fecha f = new Fecha(s);
      if (f.esNulo()) throw new DatosException("ERROR GENERAL DATOS");
      f.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
      return f;
    } catch (FechaException e) {
      throw new DatosException("ERROR GENERAL DATOS");
    }
  }

  private static long ms(String s) {
    try {
      Fecha f = new Fecha(s);
      return f.esNulo() ? Long.MIN_VALUE : f.getCalendar().getTimeInMillis();
    } catch (FechaException e) {
      return Long.MIN_VALUE;
    }
  }

  private static int meses(String mesos) {
    return "6".equals(mesos) ? 6 : 12;
  }

  private static String vacio(String s) {
    return s == null || s.trim().length() == 0 ? null : s;
  }
}

// Stand-in for the demand data tier's services received: kept in the demand's own list (SERVICIOS_RECIBIDOS of DEM_DEMANDA), ids from DEM_SER_SEQ.
package net.intermediacion.demanda.local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoBase;
import net.obj.InfoDem;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;

public class DemandaServicios {
  public static final String ID = "CAM_DEM_IDE_SER";

  private static Connection conn(InterfaceSesionUsuario isu) throws DatosException {
    return UtilidadesDatos.getInstancia().getConnection(isu);
  }

  /** The demand the data name: by CAM_PFS_COD when given, else by the person's document. */
  public static InfoDem demanda(InterfaceSesionUsuario isu, Map datos) throws DatosException {
    Object perCod = datos.get("CAM_PFS_COD");
    InfoDem dem;
    if (perCod != null && perCod.toString().length() > 0) {
      ArrayList l = DemandaConsultas.getInstancia().leeDemandas(conn(isu), "CAM_PFS_COD = ?", perCod.toString());
      dem = l.isEmpty() ? new InfoDem() : (InfoDem) l.get(0);
    } else {
      dem = DemandaConsultas.getInstancia().leeDemanda(conn(isu), (String) datos.get("CAM_PFS_TIP_DOC"), (String) datos.get("CAM_PFS_NUM_DOC"), (String) datos.get("CAM_PFS_LET_DOC"));
    }
    dem.setInterfaceTV(isu);
    return dem;
  }

  /** The demand's services, each a copy carrying the person's identifiers. */
  public static ArrayList servicios(InfoDem dem) {
    ArrayList lista = new ArrayList();
    for (Object o : dem.getServiciosRecibidos()) {
      InfoSerRec s = new InfoSerRec();
      s.putAll((Map) o);
      s.setInterfaceTV(dem.getInterfaceTV());
      for (String k : new String[] {"CAM_PFS_COD", "CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) s.put(k, dem.get(k));
      lista.add(s);
    }
    return lista;
  }

  /** Phase of a stored service today (see InfoSerRec.obtenerFaseServicio). */
  public static String fase(Map s) {
    try {
      return InfoSerRec.obtenerFaseServicio((String) s.get("CAM_DEM_FEC_INI_SER"), (String) s.get("CAM_DEM_FEC_FIN_SER"), (String) s.get("CAM_DEM_FEC_OFR"), (String) s.get("CAM_DEM_FEC_REQ"), null);
    } catch (FechaException e) {
      return "5";
    }
  }

  /** The date that places the service in its phase. */
  public static String fechaFase(Map s) {
    String f = fase(s);
    if ("3".equals(f)) return (String) s.get("CAM_DEM_FEC_OFR");
    if ("4".equals(f)) return (String) s.get("CAM_DEM_FEC_REQ");
    return (String) s.get("CAM_DEM_FEC_INI_SER");
  }

  /**
   * The services of the demand in the phases asked for (received, in progress, offered, required),
   * with one of the codes (none: any), whose phase date lies within the dates given, with the action code
   * given and, when indRepetit is "S", only codes the demand has more than once.
   */
  public static ArrayList filtra(List servicios, String fechaIni, String fechaFin, List codSer, Boolean bRec, Boolean bReq, Boolean bOfr, Boolean bEnC, String codiAccio, String indRepetit) throws FechaException {
    ArrayList lista = new ArrayList();
    Fecha ini = vacia(fechaIni) ? null : new Fecha(fechaIni);
    Fecha fin = vacia(fechaFin) ? null : new Fecha(fechaFin);
    for (Object o : servicios) {
      Map s = (Map) o;
      String f = fase(s);
      boolean porFase = ("1".equals(f) && si(bRec)) || ("2".equals(f) && si(bEnC)) || ("3".equals(f) && si(bOfr)) || ("4".equals(f) && si(bReq));
      if (!porFase) continue;
      if (codSer != null && !codSer.isEmpty() && !codSer.contains(s.get("CAM_DEM_COD_SER"))) continue;
      String fecha = fechaFase(s);
      Fecha ff = vacia(fecha) ? null : new Fecha(fecha);
      if (ini != null && (ff == null || ff.comparaFechas(ini, false) < 0)) continue;
      if (fin != null && (ff == null || ff.comparaFechas(fin, false) > 0)) continue;
      if (!vacia(codiAccio) && !codiAccio.equals(s.get("CAM_DEM_COD_ACC_SER"))) continue;
      if ("S".equalsIgnoreCase(indRepetit) && cuenta(servicios, s.get("CAM_DEM_COD_SER")) < 2) continue;
      lista.add(s);
    }
    return lista;
  }

  private static int cuenta(List servicios, Object cod) {
    int n = 0;
    for (Object o : servicios) if (cod != null && cod.equals(((Map) o).get("CAM_DEM_COD_SER"))) n++;
    return n;
  }

  private static boolean si(Boolean b) {
    return b == null || b.booleanValue();
  }

  private static boolean vacia(String s) {
    return s == null || s.trim().length() == 0;
  }

  /** The service as stored: its own fields, no objects of other kinds (its itinerary is referred to by id). */
  private static InfoSerRec guardable(Map servicio) {
    InfoSerRec s = new InfoSerRec();
    for (Iterator it = servicio.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      if (!(e.getValue() instanceof InfoBase)) s.put(e.getKey(), e.getValue());
    }
    return s;
  }

  /** Adds the service to its demand with a new id; a demand not on file is the service's error. */
  public static InfoSerRec inserta(InfoSerRec servicio, InterfaceSesionUsuario isu) throws DatosException {
    InfoDem dem = demanda(isu, servicio);
    if (!dem.getExiste()) {
      servicio.addError("ERDEM0081");
      return servicio;
    }
    try (PreparedStatement ps = conn(isu).prepareStatement("SELECT NEXT VALUE FOR DEM_SER_SEQ"); ResultSet rs = ps.executeQuery()) {
      rs.next();
      servicio.put(ID, rs.getString(1));
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    servicio.put("CAM_PFS_COD", dem.get("CAM_PFS_COD"));
    if (servicio.get("CAM_DEM_FEC_REG_SER") == null) servicio.put("CAM_DEM_FEC_REG_SER", hoy());
    dem.getServiciosRecibidos().add(guardable(servicio));
    DemandaModificaciones.getInstancia().grabaDemanda(conn(isu), dem);
    servicio.setExiste(true);
    return servicio;
  }

  /** Replaces the stored service of the same id; one not on file is the service's error. */
  public static InfoSerRec modifica(InfoSerRec servicio, String accion, InterfaceSesionUsuario isu) throws DatosException {
    InfoDem dem = demanda(isu, servicio);
    int i = indice(dem, servicio.get(ID));
    if (i < 0) {
      servicio.addError("ERDEM0002");
      return servicio;
    }
    enviaSiMarcado(conn(isu), servicio, accion);
    InfoSerRec nuevo = guardable(servicio);
    nuevo.put("CAM_DEM_FEC_MOD_SER", hoy());
    dem.getServiciosRecibidos().set(i, nuevo);
    DemandaModificaciones.getInstancia().grabaDemanda(conn(isu), dem);
    return servicio;
  }

  /** Removes the stored service of the same id; one not on file is the service's error. */
  public static InfoSerRec borra(InfoSerRec servicio, InterfaceSesionUsuario isu) throws DatosException {
    InfoDem dem = demanda(isu, servicio);
    int i = indice(dem, servicio.get(ID));
    if (i < 0) {
      servicio.addError("ERDEM0002");
      return servicio;
    }
    dem.getServiciosRecibidos().remove(i);
    DemandaModificaciones.getInstancia().grabaDemanda(conn(isu), dem);
    return servicio;
  }

  private static int indice(InfoDem dem, Object id) {
    List l = dem.getServiciosRecibidos();
    for (int i = 0; id != null && i < l.size(); i++) {
      if (id.toString().equals(String.valueOf(((Map) l.get(i)).get(ID)))) return i;
    }
    return -1;
  }

  /** The stored service of that id among all demands, or null. */
  public static InfoSerRec porId(InterfaceSesionUsuario isu, Object id) throws DatosException {
    for (Object o : DemandaConsultas.getInstancia().leeDemandas(conn(isu), null)) {
      InfoDem dem = (InfoDem) o;
      dem.setInterfaceTV(isu);
      for (Object s : servicios(dem)) if (id != null && id.toString().equals(String.valueOf(((Map) s).get(ID)))) return (InfoSerRec) s;
    }
    return null;
  }

  static String hoy() {
    try {
      return new Fecha().fechaAString();
    } catch (FechaException e) {
      return null;
    }
  }

  // ---- Sending activity services to the national system ----

  private static final String[] HIST = {"CAM_DEM_SRV_ENV_SRV_ACT_SPE", "CAM_DEM_DAT_INI_ENV_SRV_ACT_SPE", "CAM_DEM_DAT_FI_ENV_SRV_ACT_SPE", "CAM_DEM_EST_ENV_SRV_ACT_SPE"};

  /** A run of the sending is recorded at once (own connection): service, dates, state and user. */
  public static void insertaEnvio(Map param, InterfaceSesionUsuario isu) throws SQLException {
    try (Connection c = local.util.FactoriaConexiones.getConnection(true);
         PreparedStatement ps = c.prepareStatement("INSERT INTO DEM_ENV_SRV_ACT_SPE (CAM_DEM_SRV_ENV_SRV_ACT_SPE, CAM_DEM_DAT_INI_ENV_SRV_ACT_SPE, CAM_DEM_DAT_FI_ENV_SRV_ACT_SPE, CAM_DEM_EST_ENV_SRV_ACT_SPE, CAM_DEM_USU_ENV_SRV_ACT_SPE) VALUES (?, ?, ?, ?, ?)")) {
      for (int i = 0; i < HIST.length; i++) ps.setString(i + 1, (String) param.get(HIST[i]));
      ps.setString(5, isu == null ? null : isu.getLogin());
      ps.executeUpdate();
    }
  }

  /** The state of the run of that service and dates. */
  public static void cambiaEstadoEnvio(Map param) throws SQLException {
    try (Connection c = local.util.FactoriaConexiones.getConnection(true);
         PreparedStatement ps = c.prepareStatement("UPDATE DEM_ENV_SRV_ACT_SPE SET CAM_DEM_EST_ENV_SRV_ACT_SPE = ?, CAM_DEM_DAT_EST_ENV_SRV_ACT_SPE = CURRENT_TIMESTAMP WHERE CAM_DEM_SRV_ENV_SRV_ACT_SPE = ? AND CAM_DEM_DAT_INI_ENV_SRV_ACT_SPE = ? AND CAM_DEM_DAT_FI_ENV_SRV_ACT_SPE = ?")) {
      ps.setString(1, (String) param.get("CAM_DEM_EST_ENV_SRV_ACT_SPE"));
      for (int i = 0; i < 3; i++) ps.setString(i + 2, (String) param.get(HIST[i]));
      ps.executeUpdate();
    }
  }

  /** The runs, newest first; with a filter, those of its service code. */
  public static List consultaEnvios(Map filtro) throws SQLException {
    Object srv = filtro == null ? null : filtro.get("CAM_DEM_SRV_ENV_SRV_ACT_SPE");
    boolean porSrv = srv != null && srv.toString().length() > 0;
    List lista = new ArrayList();
    try (Connection c = local.util.FactoriaConexiones.getConnection(true);
         PreparedStatement ps = c.prepareStatement("SELECT * FROM DEM_ENV_SRV_ACT_SPE" + (porSrv ? " WHERE CAM_DEM_SRV_ENV_SRV_ACT_SPE = ?" : "") + " ORDER BY ID DESC")) {
      if (porSrv) ps.setString(1, srv.toString());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          Map m = new java.util.HashMap();
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) m.put(rs.getMetaData().getColumnName(i), rs.getString(i));
          lista.add(m);
        }
      }
    }
    return lista;
  }

  /** Activity services of the code whose start lies within the dates and that were not sent yet. */
  public static List serviciosActividad(Map param, InterfaceSesionUsuario isu) throws DatosException, FechaException {
    Fecha ini = new Fecha((String) param.get("CAM_DEM_DAT_INI_ENV_SRV_ACT_SPE"));
    Fecha fin = new Fecha((String) param.get("CAM_DEM_DAT_FI_ENV_SRV_ACT_SPE"));
    List lista = new ArrayList();
    for (Object o : DemandaConsultas.getInstancia().leeDemandas(conn(isu), null)) {
      InfoDem dem = (InfoDem) o;
      dem.setInterfaceTV(isu);
      for (Object x : servicios(dem)) {
        InfoSerRec s = (InfoSerRec) x;
        String fIni = (String) s.get("CAM_DEM_FEC_INI_SER");
        if (!s.isActivitat() || !String.valueOf(param.get("CAM_DEM_SRV_ENV_SRV_ACT_SPE")).equals(s.get("CAM_DEM_COD_SER")) || "S".equals(s.get("CAM_DEM_IND_ENV_SPE")) || vacia(fIni)) continue;
        Fecha f = new Fecha(fIni);
        if (f.comparaFechas(ini, false) >= 0 && f.comparaFechas(fin, false) <= 0) lista.add(s);
      }
    }
    return lista;
  }

  /**
   * A service marked for sending (CAM_ESTADO "1") is handed to the national system, which keeps
   * what it receives (SPE_SERVICIO_RECIBIDO); the service is then kept as sent.
   */
  static void enviaSiMarcado(Connection c, InfoSerRec s, String accion) throws DatosException {
    if (!UtilesInfo.MODIFICADO.equals(s.get("CAM_ESTADO"))) return;
    try (PreparedStatement ps = c.prepareStatement("INSERT INTO SPE_SERVICIO_RECIBIDO (CAM_PFS_COD, CAM_DEM_IDE_SER, CAM_DEM_COD_SER, ACCION, DATOS) VALUES (?, ?, ?, ?, ?)")) {
      ps.setString(1, String.valueOf(s.get("CAM_PFS_COD")));
      ps.setString(2, String.valueOf(s.get(ID)));
      ps.setString(3, (String) s.get("CAM_DEM_COD_SER"));
      ps.setString(4, accion);
      ps.setBytes(5, UtilidadesDatos.serializa(guardable(s)));
      ps.executeUpdate();
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    s.remove("CAM_ESTADO");
    s.put("CAM_DEM_IND_ENV_SPE", "S");
    s.put("CAM_DEM_FEC_ENV_SPE", hoy());
  }

  // ---- Expiry of required services ----

  /** Required services (phase 4) whose expiry date is before today and that were not expired yet; max below 0: all. */
  public static List caducados(InterfaceSesionUsuario isu, int max) throws DatosException, FechaException {
    List lista = new ArrayList();
    Fecha hoy = new Fecha();
    for (Object o : DemandaConsultas.getInstancia().leeDemandas(conn(isu), null)) {
      InfoDem dem = (InfoDem) o;
      dem.setInterfaceTV(isu);
      for (Object x : servicios(dem)) {
        InfoSerRec s = (InfoSerRec) x;
        String cad = (String) s.get("CAM_DEM_FEC_CAD_SER");
        if (!"4".equals(fase(s)) || vacia(cad) || "S".equals(s.get("CAM_DEM_IND_CAD_SER"))) continue;
        if (new Fecha(cad).comparaFechas(hoy, false) < 0 && (max < 0 || lista.size() < max)) lista.add(s);
      }
    }
    return lista;
  }

  /** Each service is kept expired (indicator and date); those that could not be are returned. */
  public static List caduca(List servicios, InterfaceSesionUsuario isu) {
    List ko = new ArrayList();
    for (Object o : servicios) {
      InfoSerRec s = (InfoSerRec) o;
      s.put("CAM_DEM_IND_CAD_SER", "S");
      s.put("CAM_DEM_FEC_CADUCADO", hoy());
      try {
        modifica(s, null, isu);
        if (!s.getErrores().isEmpty()) ko.add(s);
      } catch (DatosException e) {
        ko.add(s);
      }
    }
    return ko;
  }

  // ---- Services recorded automatically before a service / after a placement ----

  /** The parameters of the services recorded before an initial service (all, or those of datos' CAM_SER_ANO_ABA). */
  public static List paramAbans(InterfaceSesionUsuario isu, Map datos) throws DatosException {
    Object ini = datos == null ? null : datos.get("CAM_SER_ANO_ABA");
    List lista = new ArrayList();
    try (PreparedStatement ps = conn(isu).prepareStatement("SELECT CAM_SER_ANO_ABA, CAM_SER_ANO_ABA_SER, CAM_SER_DIE_ABA_SER FROM DEM_PAR_SRV_ABA_SRV WHERE ? IS NULL OR CAM_SER_ANO_ABA = ? ORDER BY CAM_SER_ANO_ABA, CAM_SER_ANO_ABA_SER")) {
      ps.setObject(1, ini);
      ps.setObject(2, ini);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          Map m = new java.util.HashMap();
          for (int i = 1; i <= 3; i++) m.put(rs.getMetaData().getColumnName(i), rs.getString(i));
          lista.add(m);
        }
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    return lista;
  }

  /** Demands (their data) with a service of the code that ends today. */
  public static List demandasServicioAcabaHoy(InterfaceSesionUsuario isu, String srvCod) throws DatosException, FechaException {
    List lista = new ArrayList();
    Fecha hoy = new Fecha();
    for (Object o : DemandaConsultas.getInstancia().leeDemandas(conn(isu), null)) {
      InfoDem dem = (InfoDem) o;
      for (Object x : dem.getServiciosRecibidos()) {
        Map s = (Map) x;
        String fin = (String) s.get("CAM_DEM_FEC_FIN_SER");
        if (srvCod != null && srvCod.equals(s.get("CAM_DEM_COD_SER")) && !vacia(fin) && new Fecha(fin).comparaFechas(hoy, false) == 0) {
          lista.add(datosDemanda(dem));
          break;
        }
      }
    }
    return lista;
  }

  /** Demands dropped for a placement (situation B, causes 001, 003, 004, 107; or S 625) whose cause starts today. */
  public static List demandasBajaColocacion(InterfaceSesionUsuario isu) throws DatosException, FechaException {
    List lista = new ArrayList();
    Fecha hoy = new Fecha();
    for (Object o : DemandaConsultas.getInstancia().leeDemandas(conn(isu), null)) {
      InfoDem dem = (InfoDem) o;
      String sit = (String) dem.get("CAM_DEM_COD_SIT_ACT");
      String cau = (String) dem.get("CAM_DEM_CAU_SIT_ACT");
      String ini = (String) dem.get("CAM_DEM_FEC_INI_CAU_SAD");
      boolean colocacion = ("B".equals(sit) && java.util.Arrays.asList("001", "003", "004", "107").contains(cau)) || ("S".equals(sit) && "625".equals(cau));
      if (colocacion && !vacia(ini) && new Fecha(ini).comparaFechas(hoy, false) == 0) lista.add(datosDemanda(dem));
    }
    return lista;
  }

  /** The demand's own fields, without its lists. */
  private static Map datosDemanda(InfoDem dem) {
    Map m = new java.util.HashMap();
    for (Iterator it = dem.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      if (!(e.getValue() instanceof java.util.Collection) && !(e.getValue() instanceof Map)) m.put(e.getKey(), e.getValue());
    }
    return m;
  }

  /**
   * Start date for a service the entity records automatically, balanced over the days: from desde
   * to hasta (none: desde alone) the day with fewest services of that code started by the entity's
   * demands, the earliest of equals.
   */
  public static Fecha fechaBalanceada(InterfaceSesionUsuario isu, String idETG, String srvCod, Fecha desde, Fecha hasta) throws DatosException, FechaException {
    if (hasta == null || desde.comparaFechas(hasta, false) >= 0) return desde;
    Map porDia = new java.util.HashMap();
    for (Object o : DemandaConsultas.getInstancia().leeDemandas(conn(isu), "CAM_DEM_ID_ENT_GES_IA = ?", idETG)) {
      for (Object x : ((InfoDem) o).getServiciosRecibidos()) {
        Map s = (Map) x;
        String ini = (String) s.get("CAM_DEM_FEC_INI_SER");
        if (srvCod.equals(s.get("CAM_DEM_COD_SER")) && !vacia(ini)) {
          String dia = ini.substring(0, Math.min(10, ini.length()));
          porDia.put(dia, Integer.valueOf(porDia.containsKey(dia) ? ((Integer) porDia.get(dia)).intValue() + 1 : 1));
        }
      }
    }
    Fecha mejor = null;
    int minimo = Integer.MAX_VALUE;
    Fecha dia = new Fecha(desde.fechaAString().substring(0, 10));
    while (dia.comparaFechas(hasta, false) <= 0) {
      Object n = porDia.get(dia.fechaAString().substring(0, 10));
      int cuenta = n == null ? 0 : ((Integer) n).intValue();
      if (cuenta < minimo) {
        minimo = cuenta;
        mejor = new Fecha(dia.fechaAString());
      }
      try {
        dia.sumaDias(1);
      } catch (DatosException e) {
        break;
      }
    }
    return mejor;
  }

  /**
   * The services the national system holds for the person: those of its own demand and those it
   * was sent (SPE_SERVICIO_RECIBIDO); its demand's errors (none there) are the list's.
   */
  public static net.obj.InfoList nacionales(InterfaceSesionUsuario isu, String tipDoc, String numDoc, String letDoc) throws DatosException {
    net.obj.InfoList lista = new net.obj.InfoList();
    InfoDem nac = DemandaNacional.lee(conn(isu), tipDoc, numDoc, letDoc);
    ArrayList serveis = new ArrayList();
    for (Object o : nac.getServiciosRecibidos()) {
      InfoSerRec s = new InfoSerRec();
      s.putAll((Map) o);
      s.setProcedencia(InfoBase.PROCEDENCIA_SEPE);
      serveis.add(s);
    }
    try (PreparedStatement ps = conn(isu).prepareStatement("SELECT DATOS FROM SPE_SERVICIO_RECIBIDO ORDER BY ID")) {
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          InfoSerRec s = (InfoSerRec) UtilidadesDatos.deserializa(rs.getBytes(1));
          if (numDoc != null && numDoc.equals(s.get("CAM_PFS_NUM_DOC")) && String.valueOf(tipDoc).equals(String.valueOf(s.get("CAM_PFS_TIP_DOC")))) {
            s.setProcedencia(InfoBase.PROCEDENCIA_SEPE);
            serveis.add(s);
          }
        }
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    lista.setLista(serveis);
    if (serveis.isEmpty()) lista.setErrores(new ArrayList(nac.getErrores()));
    return lista;
  }
}

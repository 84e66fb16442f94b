// Stand-in for the demand data tier's services received: kept in the demand's own list (AGR_DEM_SER_REC of DEM_DEMANDA), ids from DEM_SER_SEQ.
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
    if (!"1".equals(s.get("CAM_ESTADO"))) return;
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
}

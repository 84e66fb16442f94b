// Stand-in for the demand data tier's itineraries: records with ids (table DEM_ITINERARI, ids from DEM_ITD_SEQ), the register of itinerary codes (DEM_ITI_REG_SOC) and the demands' action types (DEM_TIPO_ACCION).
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
import net.obj.InfoItinAnulat;
import net.obj.InfoItinRegSocServer;
import net.obj.InfoItinServer;
import net.obj.InfoSerRec;

public class DemandaItinerarios {
  /** State of an annulled itinerary. */
  public static final String ANULADO = "2";

  private static Connection conn(InterfaceSesionUsuario isu) throws DatosException {
    return UtilidadesDatos.getInstancia().getConnection(isu);
  }

  /** The itinerary as stored: its own fields (its configuration, tutor and services are read again). */
  private static InfoItinServer guardable(Map itin) {
    InfoItinServer s = new InfoItinServer();
    for (Iterator it = itin.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      if (!(e.getValue() instanceof InfoBase)) s.put(e.getKey(), e.getValue());
    }
    s.getErrores().clear();
    return s;
  }

  /** Stores a new itinerary of the person with a new id and the registration date. */
  public static InfoItinServer inserta(InfoItinServer itin, InterfaceSesionUsuario isu) throws DatosException {
    if (itin.getPerCod() == null) {
      itin.addError("ERROR GENERAL DATOS");
      return itin;
    }
    try (PreparedStatement ps = conn(isu).prepareStatement("SELECT NEXT VALUE FOR DEM_ITD_SEQ"); ResultSet rs = ps.executeQuery()) {
      rs.next();
      itin.put("CAM_DEM_ITD_ID", Long.valueOf(rs.getLong(1)));
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    if (itin.getEstado() == null || "0".equals(itin.getEstado())) itin.setEstado("1");
    if (itin.getDataRegistre() == null) itin.setDataRegistre(new Fecha());
    graba(isu, itin, "INSERT INTO DEM_ITINERARI (CAM_PFS_COD, CAM_DEM_ITD_EST, DATOS, CAM_DEM_ITD_ID) VALUES (?, ?, ?, ?)");
    itin.setExiste(true);
    return itin;
  }

  /** Replaces the stored itinerary of the same id; one not on file is the itinerary's error. */
  public static InfoItinServer modifica(InfoItinServer itin, InterfaceSesionUsuario isu) throws DatosException {
    if (porId(isu, itin.getItiId()) == null) {
      itin.addError("ERROR GENERAL DATOS");
      return itin;
    }
    graba(isu, itin, "UPDATE DEM_ITINERARI SET CAM_PFS_COD = ?, CAM_DEM_ITD_EST = ?, DATOS = ? WHERE CAM_DEM_ITD_ID = ?");
    return itin;
  }

  /** The itinerary is kept annulled (state 2) with the date of the annulment and who did it. */
  public static InfoItinServer anula(InfoItinServer itin, InterfaceSesionUsuario isu) throws DatosException {
    itin.setEstado(ANULADO);
    itin.put("CAM_DEM_ITD_DAT_ANU", DemandaServicios.hoy());
    itin.put("CAM_DEM_ITD_USR_ANU", isu == null ? null : isu.getIdUsuario());
    return modifica(itin, isu);
  }

  private static void graba(InterfaceSesionUsuario isu, InfoItinServer itin, String sql) throws DatosException {
    InfoItinServer antes = porId(isu, itin.getItiId());
    Long tutorAntes = antes == null ? null : antes.getIdTutor();
    if (!java.util.Objects.equals(tutorAntes, itin.getIdTutor())) historialTutor(isu, itin);
    try (PreparedStatement ps = conn(isu).prepareStatement(sql)) {
      ps.setString(1, String.valueOf(itin.getPerCod()));
      ps.setString(2, itin.getEstado());
      ps.setBytes(3, UtilidadesDatos.serializa(guardable(itin)));
      ps.setLong(4, itin.getItiId().longValue());
      ps.executeUpdate();
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  private static List lee(InterfaceSesionUsuario isu, String condicion, Object... params) throws DatosException {
    List lista = new ArrayList();
    try (PreparedStatement ps = conn(isu).prepareStatement("SELECT DATOS FROM DEM_ITINERARI WHERE " + condicion + " ORDER BY CAM_DEM_ITD_ID")) {
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          InfoItinServer itin = (InfoItinServer) UtilidadesDatos.deserializa(rs.getBytes(1));
          itin.setInterfaceTV(isu);
          itin.setExiste(true);
          lista.add(itin);
        }
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    return lista;
  }

  public static InfoItinServer porId(InterfaceSesionUsuario isu, Long id) throws DatosException {
    if (id == null) return null;
    List l = lee(isu, "CAM_DEM_ITD_ID = ?", id);
    return l.isEmpty() ? null : (InfoItinServer) l.get(0);
  }

  /**
   * The person's itineraries not annulled; the filter's id, itinerary code, tutor's document and
   * tutor-sent indicator, when given, narrow them.
   */
  public static List consulta(InterfaceSesionUsuario isu, InfoItinServer filtro) throws DatosException {
    List lista = new ArrayList();
    List todos = filtro.getPerCod() != null ? lee(isu, "CAM_PFS_COD = ? AND CAM_DEM_ITD_EST <> ?", String.valueOf(filtro.getPerCod()), ANULADO)
        : lee(isu, "CAM_DEM_ITD_EST <> ?", ANULADO);
    for (Object o : todos) {
      InfoItinServer i = (InfoItinServer) o;
      if (filtro.getItiId() != null && !filtro.getItiId().equals(i.getItiId())) continue;
      if (filtro.getItiRegSocCod() != null && !filtro.getItiRegSocCod().equals(i.getItiRegSocCod())) continue;
      if (filtro.getNumDocTutor() != null && !(filtro.getNumDocTutor().equals(i.getNumDocTutor()) && String.valueOf(filtro.getTipDocTutor()).equals(String.valueOf(i.getTipDocTutor())))) continue;
      Object envTut = filtro.get("CAM_DEM_ITD_IND_ENV_SPE_TUT");
      if (envTut != null && !"".equals(envTut) && !envTut.equals(i.get("CAM_DEM_ITD_IND_ENV_SPE_TUT") == null ? "N" : i.get("CAM_DEM_ITD_IND_ENV_SPE_TUT"))) continue;
      lista.add(i);
    }
    return lista;
  }

  /** The person's annulled itineraries whose annulment date lies within the dates (either open). */
  public static List anulados(InterfaceSesionUsuario isu, Long perCod, String fechaIni, String fechaFin) throws DatosException, FechaException {
    List lista = new ArrayList();
    Fecha ini = vacia(fechaIni) ? null : new Fecha(fechaIni);
    Fecha fin = vacia(fechaFin) ? null : new Fecha(fechaFin);
    for (Object o : lee(isu, "CAM_PFS_COD = ? AND CAM_DEM_ITD_EST = ?", String.valueOf(perCod), ANULADO)) {
      InfoItinServer i = (InfoItinServer) o;
      Fecha f = new Fecha((String) i.get("CAM_DEM_ITD_DAT_ANU"));
      if (ini != null && f.comparaFechas(ini, false) < 0) continue;
      if (fin != null && f.comparaFechas(fin, false) > 0) continue;
      InfoItinAnulat a = new InfoItinAnulat(i);
      a.setInterfaceTV(isu);
      lista.add(a);
    }
    return lista;
  }

  /** Code -> itinerary id of the person's itineraries not annulled and not ended before today. */
  public static Map codigosVigentes(InterfaceSesionUsuario isu, String perCod) throws DatosException {
    Map m = new java.util.HashMap();
    for (Object o : lee(isu, "CAM_PFS_COD = ? AND CAM_DEM_ITD_EST <> ?", perCod, ANULADO)) {
      InfoItinServer i = (InfoItinServer) o;
      if (i.isVigent()) m.put(i.getItiRegSocCod(), i.getItiId());
    }
    return m;
  }

  /** The services of the person's demand related to the itinerary (CAM_DEM_ITD_ID). */
  public static List serviciosDe(InterfaceSesionUsuario isu, InfoItinServer itin) throws DatosException {
    java.util.HashMap id = new java.util.HashMap();
    id.put("CAM_PFS_COD", itin.getPerCod());
    List lista = new ArrayList();
    for (Object o : DemandaServicios.servicios(DemandaServicios.demanda(isu, id))) {
      InfoSerRec s = (InfoSerRec) o;
      if (itin.getItiId() != null && String.valueOf(itin.getItiId()).equals(String.valueOf(s.get("CAM_DEM_ITD_ID")))) lista.add(s);
    }
    return lista;
  }

  /**
   * The register entry of the itinerary code (or sequence), with its automatic services and its
   * related services; one not on file is the entry's error.
   */
  public static InfoItinRegSocServer registro(InterfaceSesionUsuario isu, InfoItinRegSocServer filtro) throws DatosException {
    InfoItinRegSocServer r = new InfoItinRegSocServer();
    try {
      Connection c = conn(isu);
      boolean porSec = filtro.getItiSec() != null;
      try (PreparedStatement ps = c.prepareStatement("SELECT * FROM DEM_ITI_REG_SOC WHERE " + (porSec ? "CAM_DEM_ITI_SEC = ?" : "CAM_DEM_ITI_COD = ?"))) {
        ps.setObject(1, porSec ? (Object) filtro.getItiSec() : filtro.getCodigoSoc());
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next()) {
            r.addError("ERDEM0555");
            return r;
          }
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            Object v = rs.getObject(i);
            r.put(rs.getMetaData().getColumnName(i), v instanceof Number ? (Object) Long.valueOf(((Number) v).longValue()) : v);
          }
        }
      }
      r.getServCarregaAuto().addAll(filas(c, "DEM_ITI_SER_CAR_AUT", r.getCodigoSoc()));
      r.getServRelacioItin().addAll(filas(c, "DEM_ITI_SER_REL", r.getCodigoSoc()));
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    r.setInterfaceTV(isu);
    r.setExiste(true);
    return r;
  }

  private static List filas(Connection c, String tabla, String cod) throws SQLException {
    List l = new ArrayList();
    try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + tabla + " WHERE CAM_DEM_ITI_COD = ?")) {
      ps.setString(1, cod);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          Map m = new java.util.HashMap();
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) m.put(rs.getMetaData().getColumnName(i), rs.getString(i));
          l.add(m);
        }
      }
    }
    return l;
  }

  /** Records that the demand had an action of the type (registration, change, annulment of an itinerary...). */
  public static void tipoAccion(Connection c, String perCod, String tipo, Object usuario) throws DatosException {
    try (PreparedStatement ps = c.prepareStatement("INSERT INTO DEM_TIPO_ACCION (CAM_PFS_COD, TIPO_ACCION, USUARIO) VALUES (?, ?, ?)")) {
      ps.setString(1, perCod);
      ps.setString(2, tipo);
      ps.setString(3, usuario == null ? null : usuario.toString());
      ps.executeUpdate();
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  private static boolean vacia(String s) {
    return s == null || s.trim().length() == 0;
  }

  /** A change of the itinerary's tutor ends the current row of its tutors' history and opens the new tutor's. */
  private static void historialTutor(InterfaceSesionUsuario isu, InfoItinServer itin) throws DatosException {
    String hoy = DemandaServicios.hoy().substring(0, 10);
    try (PreparedStatement ps = conn(isu).prepareStatement("UPDATE DEM_HIS_TUTOR SET CAM_DEM_HIS_TUT_DAT_FI = ? WHERE CAM_DEM_ITD_ID = ? AND CAM_DEM_HIS_TUT_DAT_FI IS NULL")) {
      ps.setString(1, hoy);
      ps.setLong(2, itin.getItiId().longValue());
      ps.executeUpdate();
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    if (itin.getIdTutor() == null) return;
    try (PreparedStatement ps = conn(isu).prepareStatement("INSERT INTO DEM_HIS_TUTOR (CAM_PFS_COD, CAM_DEM_ITD_ID, CAM_DEM_ITI_COD, CAM_DEM_HIS_TUT_ID_TUT, CAM_DEM_HIS_TUT_TIP_DOC, CAM_DEM_HIS_TUT_NUM_DOC, CAM_DEM_HIS_TUT_LET_DOC, CAM_DEM_HIS_TUT_DAT_INI) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
      ps.setString(1, String.valueOf(itin.getPerCod()));
      ps.setLong(2, itin.getItiId().longValue());
      ps.setString(3, itin.getItiRegSocCod());
      ps.setString(4, String.valueOf(itin.getIdTutor()));
      ps.setString(5, itin.getTipDocTutor());
      ps.setString(6, itin.getNumDocTutor());
      ps.setString(7, itin.getLetDocTutor());
      ps.setString(8, hoy);
      ps.executeUpdate();
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  /** The person's tutors' history whose period overlaps the dates (either open), oldest first. */
  public static ArrayList historialTutores(InterfaceSesionUsuario isu, String perCod, String fechaIni, String fechaFin) throws DatosException, FechaException {
    ArrayList lista = new ArrayList();
    Fecha ini = vacia(fechaIni) ? null : new Fecha(fechaIni);
    Fecha fin = vacia(fechaFin) ? null : new Fecha(fechaFin);
    try (PreparedStatement ps = conn(isu).prepareStatement("SELECT * FROM DEM_HIS_TUTOR WHERE CAM_PFS_COD = ? ORDER BY ID")) {
      ps.setString(1, perCod);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          java.util.HashMap m = new java.util.HashMap();
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) m.put(rs.getMetaData().getColumnName(i), rs.getString(i));
          String dFi = (String) m.get("CAM_DEM_HIS_TUT_DAT_FI");
          if (ini != null && dFi != null && new Fecha(dFi).comparaFechas(ini, false) < 0) continue;
          if (fin != null && new Fecha((String) m.get("CAM_DEM_HIS_TUT_DAT_INI")).comparaFechas(fin, false) > 0) continue;
          lista.add(m);
        }
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    return lista;
  }
}

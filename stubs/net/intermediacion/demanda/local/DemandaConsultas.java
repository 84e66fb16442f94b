// Stand-in for the demand data tier's local queries: reads the demands (DEM_DEMANDA), Q calculation services and itineraries, on a given connection.
package net.intermediacion.demanda.local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoDem;

public class DemandaConsultas {
  private static final DemandaConsultas INSTANCIA = new DemandaConsultas();

  public static DemandaConsultas getInstancia() {
    return INSTANCIA;
  }

  /**
   * The demands whose DEM_DEMANDA row meets the condition (a WHERE clause with ? parameters, or
   * null for all), each with its lists, marked as existing.
   */
  public ArrayList leeDemandas(Connection conn, String condicion, Object... parametros) throws DatosException {
    ArrayList demandas = new ArrayList();
    try (PreparedStatement ps = conn.prepareStatement("SELECT DATOS FROM DEM_DEMANDA" + (condicion == null ? "" : " WHERE " + condicion) + " ORDER BY CAM_PFS_COD")) {
      for (int i = 0; i < parametros.length; i++) ps.setObject(i + 1, parametros[i]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          InfoDem dem = (InfoDem) UtilidadesDatos.deserializa(rs.getBytes(1));
          dem.setExiste(true);
          demandas.add(dem);
        }
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    return demandas;
  }

  /** The person's demand, or an empty one that does not exist. */
  public InfoDem leeDemanda(Connection conn, String tipoDoc, String numDoc, String letDoc) throws DatosException {
    ArrayList demandas = leeDemandas(conn, "CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ? AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '')", tipoDoc, numDoc, letDoc);
    return demandas.isEmpty() ? new InfoDem() : (InfoDem) demandas.get(0);
  }

  /** The itineraries a Q calculation recommends (CAM_DEM_Q_ITI_COD). */
  public List consultaAccionesQ(String idHist, InterfaceSesionUsuario isu) throws DatosException {
    return DemandaCalculoQ.acciones(idHist, isu);
  }

  /** Every equivalence of a Q itinerary (or service) with services: CAM_COL_Q_ITI_ID, CAM_COL_Q_SERV_ID ("a+b" for several). */
  public List consultaEquivalItiServ(Connection conn) throws DatosException {
    List l = new ArrayList();
    try (PreparedStatement ps = conn.prepareStatement("SELECT CAM_COL_Q_ITI_ID, CAM_COL_Q_SERV_ID FROM DEM_Q_EQUIVALENCIA ORDER BY 1, 2"); ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        java.util.HashMap h = new java.util.HashMap();
        h.put("CAM_COL_Q_ITI_ID", rs.getString(1));
        h.put("CAM_COL_Q_SERV_ID", rs.getString(2));
        l.add(h);
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    return l;
  }

  /** The demand's services in the phases given (DemandaServicios.fase), not expired: CAM_COL_Q_SERV_KEY (id), CAM_COL_Q_SERV_ID (code), CAM_FEC_INI. */
  private List serviciosQ(String perCod, Connection conn, String fases) throws DatosException {
    List l = new ArrayList();
    for (Object o : leeDemandas(conn, "CAM_PFS_COD = ?", perCod)) {
      for (Object x : ((InfoDem) o).getServiciosRecibidos()) {
        java.util.Map s = (java.util.Map) x;
        if (fases.indexOf(DemandaServicios.fase(s)) < 0 || "S".equals(s.get("CAM_DEM_IND_CAD_SER"))) continue;
        java.util.HashMap h = new java.util.HashMap();
        h.put("CAM_COL_Q_SERV_KEY", s.get(DemandaServicios.ID));
        h.put("CAM_COL_Q_SERV_ID", s.get("CAM_DEM_COD_SER"));
        h.put("CAM_FEC_INI", s.get("CAM_DEM_FEC_INI_SER"));
        l.add(h);
      }
    }
    return l;
  }

  /** The services the demand received or is receiving (phases 1 and 2). */
  public List consultaServiciosDemaREB(String perCod, Connection conn) throws DatosException {
    return serviciosQ(perCod, conn, "12");
  }

  /** The services required of the demand (phase 4) not expired. */
  public List consultaServiciosDemaREQ(String perCod, Connection conn) throws DatosException {
    return serviciosQ(perCod, conn, "4");
  }

  /** The services equivalent to a Q itinerary, one row (CAM_COL_Q_SERV_ID) per service. */
  public ArrayList consultaServiciosItin(String itin, InterfaceSesionUsuario isu) throws DatosException {
    ArrayList l = new ArrayList();
    for (Object o : consultaEquivalItiServ(UtilidadesDatos.getInstancia().getConnection(isu))) {
      java.util.Map e = (java.util.Map) o;
      if (!itin.equals(e.get("CAM_COL_Q_ITI_ID"))) continue;
      for (String s : ((String) e.get("CAM_COL_Q_SERV_ID")).split("[+]")) {
        java.util.HashMap h = new java.util.HashMap();
        h.put("CAM_COL_Q_SERV_ID", s.trim());
        l.add(h);
      }
    }
    return l;
  }

  /** Whether the code is in the register of itinerary codes (DEM_ITI_REG_SOC). */
  public boolean isItinerari(String itin, InterfaceSesionUsuario isu) {
    try (PreparedStatement ps = UtilidadesDatos.getInstancia().getConnection(isu).prepareStatement("SELECT 1 FROM DEM_ITI_REG_SOC WHERE CAM_DEM_ITI_COD = ?")) {
      ps.setString(1, itin);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    } catch (SQLException | DatosException e) {
      throw new IllegalStateException(e);
    }
  }
}

// Stand-in for the demand data tier's local inserts (services required from a demand, kept in its list SERVICIOS_RECIBIDOS), run on a given connection.
package net.intermediacion.demanda.local;

import java.sql.Connection;
import net.intermediacion.clases.DatosException;

public class DemandaAltas {
  private static final DemandaAltas INSTANCIA = new DemandaAltas();

  public static DemandaAltas getInstancia() {
    return INSTANCIA;
  }

  /** Adds to the demand's services one required today (phase 4) with the expiry date, by the user, with a new id. */
  public void insertarServDemREQ(String perCod, String idServei, String fechaCad, String idUser, Connection conn) throws DatosException {
    java.util.ArrayList dems = DemandaConsultas.getInstancia().leeDemandas(conn, "CAM_PFS_COD = ?", perCod);
    if (dems.isEmpty()) throw new DatosException("ERDEM0081");
    net.obj.InfoDem dem = (net.obj.InfoDem) dems.get(0);
    net.obj.InfoSerRec s = new net.obj.InfoSerRec();
    try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT NEXT VALUE FOR DEM_SER_SEQ"); java.sql.ResultSet rs = ps.executeQuery()) {
      rs.next();
      s.put(DemandaServicios.ID, rs.getString(1));
    } catch (java.sql.SQLException e) {
      throw net.intermediacion.demanda.util.UtilidadesDatos.datos(e);
    }
    String hoy = new net.intermediacion.clases.fecha.Fecha().getFechaCorta();
    s.put("CAM_PFS_COD", perCod);
    s.put("CAM_DEM_COD_SER", idServei);
    s.put("CAM_DEM_FEC_REQ", hoy);
    s.put("CAM_DEM_FEC_REG_SER", hoy);
    s.put("CAM_DEM_FEC_CAD_SER", fechaCad);
    s.put("CAM_DEM_USU_SER", idUser);
    dem.getServiciosRecibidos().add(s);
    DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
  }
}

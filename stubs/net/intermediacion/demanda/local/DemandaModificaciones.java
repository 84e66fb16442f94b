// Stand-in for the demand data tier's local updates: writes the demands (DEM_DEMANDA) and expires equivalent services, on a given connection.
package net.intermediacion.demanda.local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoDem;

public class DemandaModificaciones {
  private static final DemandaModificaciones INSTANCIA = new DemandaModificaciones();

  public static DemandaModificaciones getInstancia() {
    return INSTANCIA;
  }

  /**
   * Writes the whole demand (with its lists) under its person's CAM_PFS_COD, with the columns the
   * queries select by. A demand whose CAM_DEM_IDE_DEM is empty gets the person's code; a labour
   * situation its history does not hold yet enters it (DemandaSituacion.anotaSituacionLaboral). The planned
   * renewal dates are days: one that carries a time of day (that of its calculation) is kept at 00:00.
   */
  public void grabaDemanda(Connection conn, InfoDem dem) throws DatosException {
    if (dem.get("CAM_DEM_IDE_DEM") == null) dem.put("CAM_DEM_IDE_DEM", dem.get("CAM_PFS_COD"));
    DemandaSituacion.anotaSituacionLaboral(dem);
    Object renovaciones = dem.get("AGR_DEM_PRO_REN_SIC");
    for (Object fila : renovaciones instanceof List ? (List) renovaciones : Collections.emptyList()) {
      try {
        Fecha dia = new Fecha((String) ((Map) fila).get("CAM_DEM_FEC_PRO_REN_SIC"));
        if (dia.esNulo() || dia.getHora() + dia.getMinuto() + dia.getSegundo() == 0) continue;
        dia.ponerHoraMinuto(0, 0);
        ((Map) fila).put("CAM_DEM_FEC_PRO_REN_SIC", dia.fechaAString());
      } catch (FechaException e) {
        throw new DatosException("ERROR GENERAL DATOS");
      }
    }
    try (PreparedStatement ps = conn.prepareStatement("MERGE INTO DEM_DEMANDA KEY (CAM_PFS_COD) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
      ps.setString(1, (String) dem.get("CAM_PFS_COD"));
      ps.setString(2, (String) dem.get("CAM_PFS_TIP_DOC"));
      ps.setString(3, (String) dem.get("CAM_PFS_NUM_DOC"));
      ps.setString(4, (String) dem.get("CAM_PFS_LET_DOC"));
      ps.setString(5, (String) dem.get("CAM_DEM_EST_DEM"));
      ps.setString(6, (String) dem.get("CAM_DEM_ID_ENT_GES_IA"));
      ps.setBytes(7, UtilidadesDatos.serializa(dem));
      ps.executeUpdate();
      dem.setExiste(true);
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  /** Returns the number of rows updated, negative on failure. */
  public int caducarServicioEquivalencia(String perCod, String codServicio, String motivoCaducidad, Connection conn) throws DatosException {
    // codServicio is the service's id in the demand's list; it is kept expired today with the motive.
    int n = 0;
    for (Object o : DemandaConsultas.getInstancia().leeDemandas(conn, "CAM_PFS_COD = ?", perCod)) {
      InfoDem dem = (InfoDem) o;
      for (Object x : dem.getServiciosRecibidos()) {
        java.util.Map s = (java.util.Map) x;
        if (!String.valueOf(codServicio).equals(String.valueOf(s.get(DemandaServicios.ID)))) continue;
        s.put("CAM_DEM_IND_CAD_SER", "S");
        s.put("CAM_DEM_FEC_CADUCADO", new net.intermediacion.clases.fecha.Fecha().getFechaCorta());
        s.put("CAM_DEM_MOT_CAD_SER", motivoCaducidad);
        n++;
      }
      if (n > 0) grabaDemanda(conn, dem);
    }
    return n;
  }
}

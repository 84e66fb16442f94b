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

  public List consultaAccionesQ(String idHist, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("DemandaConsultas.consultaAccionesQ");
  }

  public List consultaEquivalItiServ(Connection conn) throws DatosException {
    throw new UnsupportedOperationException("DemandaConsultas.consultaEquivalItiServ");
  }

  public List consultaServiciosDemaREB(String perCod, Connection conn) throws DatosException {
    throw new UnsupportedOperationException("DemandaConsultas.consultaServiciosDemaREB");
  }

  public List consultaServiciosDemaREQ(String perCod, Connection conn) throws DatosException {
    throw new UnsupportedOperationException("DemandaConsultas.consultaServiciosDemaREQ");
  }

  public ArrayList consultaServiciosItin(String itin, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("DemandaConsultas.consultaServiciosItin");
  }

  public boolean isItinerari(String itin, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("DemandaConsultas.isItinerari");
  }
}

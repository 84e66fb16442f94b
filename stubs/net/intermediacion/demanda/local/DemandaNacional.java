// Stand-in for the national demand system (reached through EAI/Tuxedo): the demands it holds, one a document, in its own table SIS_DEMANDA.
package net.intermediacion.demanda.local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoBase;
import net.obj.InfoDem;

public class DemandaNacional {
  /** The national system has no demand for the document. */
  public static final String NO_EXISTE = "ERDEM0225";

  /**
   * The demand the national system holds for the document, as it comes from there
   * (PROCEDENCIA_SEPE); one that does not exist, with the error NO_EXISTE, when it holds none.
   */
  public static InfoDem lee(Connection conn, String tipDoc, String numDoc, String letDoc) throws DatosException {
    try (PreparedStatement ps = conn.prepareStatement("SELECT DATOS FROM SIS_DEMANDA WHERE CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ? "
        + "AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '')")) {
      ps.setString(1, tipDoc);
      ps.setString(2, numDoc);
      ps.setString(3, letDoc);
      try (ResultSet rs = ps.executeQuery()) {
        InfoDem dem;
        if (rs.next()) {
          dem = (InfoDem) UtilidadesDatos.deserializa(rs.getBytes(1));
          dem.setExiste(true);
        } else {
          dem = new InfoDem();
          dem.put("CAM_PFS_TIP_DOC", tipDoc);
          dem.put("CAM_PFS_NUM_DOC", numDoc);
          dem.put("CAM_PFS_LET_DOC", letDoc);
          dem.addError(NO_EXISTE);
        }
        dem.setProcedencia(InfoBase.PROCEDENCIA_SEPE);
        return dem;
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  /**
   * The itineraries the national system holds for the document of the filter (SIS_ITINERARI), as the
   * community that registered them reported them: SPE itinerary type (in their configuration), start
   * and end dates and the SPE tutor's document.
   */
  public static java.util.List itinerarios(Connection conn, net.obj.InfoItinServer filtro) throws DatosException {
    java.util.List lista = new java.util.ArrayList();
    try (PreparedStatement ps = conn.prepareStatement("SELECT CAM_ITI_TIP_SPE, CAM_DEM_ITD_DAT_INI, CAM_DEM_ITD_DAT_FI, CAM_DEM_ITD_TUT_SPE FROM SIS_ITINERARI "
        + "WHERE CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ? AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '') ORDER BY CAM_DEM_ITD_DAT_INI")) {
      ps.setString(1, filtro.getTipDoc());
      ps.setString(2, filtro.getNumDoc());
      ps.setString(3, filtro.getLetDoc());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          net.obj.InfoItinServer itin = new net.obj.InfoItinServer();
          itin.setTipDoc(filtro.getTipDoc());
          itin.setNumDoc(filtro.getNumDoc());
          itin.setLetDoc(filtro.getLetDoc());
          itin.getConfigItin().put("CAM_ITI_TIP_SPE", rs.getString(1));
          itin.setDataInici(rs.getString(2) == null ? null : new net.intermediacion.clases.fecha.Fecha(rs.getString(2)));
          itin.setDataFi(rs.getString(3) == null ? null : new net.intermediacion.clases.fecha.Fecha(rs.getString(3)));
          if (rs.getString(4) != null) itin.put("CAM_DEM_ITD_TUT_SPE", rs.getString(4));
          itin.setProcedencia(InfoBase.PROCEDENCIA_SEPE);
          lista.add(itin);
        }
      }
    } catch (SQLException | net.intermediacion.clases.fecha.FechaException e) {
      throw new DatosException(e.getMessage());
    }
    return lista;
  }

  /** Records (or replaces) the demand of its document in the national system. */
  public static void graba(Connection conn, InfoDem dem) throws DatosException {
    InfoDem copia = new InfoDem();
    copia.putAll(dem);
    try (PreparedStatement borra = conn.prepareStatement("DELETE FROM SIS_DEMANDA WHERE CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ? "
        + "AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '')");
         PreparedStatement ps = conn.prepareStatement("INSERT INTO SIS_DEMANDA VALUES (?, ?, ?, ?)")) {
      for (int i = 1; i <= 3; i++) borra.setString(i, (String) dem.get(i == 1 ? "CAM_PFS_TIP_DOC" : i == 2 ? "CAM_PFS_NUM_DOC" : "CAM_PFS_LET_DOC"));
      borra.executeUpdate();
      ps.setString(1, (String) dem.get("CAM_PFS_TIP_DOC"));
      ps.setString(2, (String) dem.get("CAM_PFS_NUM_DOC"));
      ps.setString(3, (String) dem.get("CAM_PFS_LET_DOC"));
      ps.setBytes(4, UtilidadesDatos.serializa(copia));
      ps.executeUpdate();
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }
}

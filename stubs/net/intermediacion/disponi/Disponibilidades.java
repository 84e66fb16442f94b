// Stand-in for the specific availabilities DAO: specific availabilities and their expiry (database).
package net.intermediacion.disponi;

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
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoDispEsp;

/**
 * Table DEM_DISP_ESP: the whole InfoDispEsp (CAM_DIS_ESP_...) in DATOS with its code, description,
 * entity, validity expiry (CAM_DIS_ESP_FEC_CAD_VAL) and associated search as columns. A record that
 * is not on file comes back with the error NO_EXISTE_ENT; a new one whose description the entity
 * already uses with DISPONI_YA_EXISTE.
 */
public class Disponibilidades {
  public InfoDispEsp altaDispEsp(InfoDispEsp dispEsp, InterfaceSesionUsuario isu) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    if (dispEsp.get("CAM_SEG_ETG_ID") == null) dispEsp.put("CAM_SEG_ETG_ID", isu.getIdEntidadGestora());
    try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM DEM_DISP_ESP WHERE CAM_SEG_ETG_ID = ? AND UPPER(CAM_DIS_ESP_DES) = UPPER(?)")) {
      ps.setString(1, (String) dispEsp.get("CAM_SEG_ETG_ID"));
      ps.setString(2, (String) dispEsp.get("CAM_DIS_ESP_DES"));
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          dispEsp.addError("DISPONI_YA_EXISTE");
          return dispEsp;
        }
      }
      try (PreparedStatement pn = con.prepareStatement("SELECT NEXT VALUE FOR DEM_DISP_ESP_SEQ"); ResultSet rs = pn.executeQuery()) {
        rs.next();
        dispEsp.put("CAM_DIS_ESP_COD_DIS_ESP", rs.getString(1));
      }
      try (PreparedStatement pi = con.prepareStatement("INSERT INTO DEM_DISP_ESP (CAM_DIS_ESP_COD_DIS_ESP) VALUES (?)")) {
        pi.setString(1, (String) dispEsp.get("CAM_DIS_ESP_COD_DIS_ESP"));
        pi.executeUpdate();
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    graba(con, dispEsp);
    return dispEsp;
  }

  public InfoDispEsp borrarDispEsp(InfoDispEsp dispEsp, InterfaceSesionUsuario isu) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    try (PreparedStatement ps = con.prepareStatement("DELETE FROM DEM_DISP_ESP WHERE CAM_DIS_ESP_COD_DIS_ESP = ?")) {
      ps.setString(1, (String) dispEsp.get("CAM_DIS_ESP_COD_DIS_ESP"));
      if (ps.executeUpdate() == 0) {
        dispEsp.addError("NO_EXISTE_ENT");
      } else {
        dispEsp.setExiste(false);
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    return dispEsp;
  }

  public InfoDispEsp consultaDispEsp(InfoDispEsp dispEsp, InterfaceSesionUsuario isu) throws DatosException {
    List l = lee(UtilidadesDatos.getInstancia().getConnection(isu), "CAM_DIS_ESP_COD_DIS_ESP = ?", dispEsp.get("CAM_DIS_ESP_COD_DIS_ESP"));
    if (l.isEmpty()) {
      InfoDispEsp res = new InfoDispEsp();
      res.putAll(dispEsp);
      res.addError("NO_EXISTE_ENT");
      return res;
    }
    return (InfoDispEsp) l.get(0);
  }

  /** The records whose every filled field of the filter is equal (the description: contains it, any case). */
  public List consultaListaDispEsp(Map mFiltro, InterfaceSesionUsuario isu) throws DatosException {
    List res = new ArrayList();
    for (Object o : lee(UtilidadesDatos.getInstancia().getConnection(isu), null)) {
      InfoDispEsp d = (InfoDispEsp) o;
      boolean cumple = true;
      for (Iterator it = (mFiltro == null ? java.util.Collections.emptyMap() : mFiltro).entrySet().iterator(); cumple && it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        Object v = e.getValue();
        if (v == null || "".equals(v)) continue;
        Object valor = d.get(e.getKey());
        cumple = "CAM_DIS_ESP_DES".equals(e.getKey())
            ? valor != null && valor.toString().toUpperCase().contains(v.toString().toUpperCase())
            : v.equals(valor);
      }
      if (cumple) res.add(d);
    }
    return res;
  }

  public InfoDispEsp modificaDispEsp(InfoDispEsp dispEsp, InterfaceSesionUsuario isu) throws DatosException {
    InfoDispEsp guardada = consultaDispEsp(dispEsp, isu);
    if (!guardada.getErrores().isEmpty()) return guardada;
    guardada.putAll(dispEsp);
    graba(UtilidadesDatos.getInstancia().getConnection(isu), guardada);
    return guardada;
  }

  /** Gives every record of the list the validity expiry date; returns them as stored. */
  public List modificaListaDispEsp(List lista, String fechaCaducidad, InterfaceSesionUsuario isu) throws DatosException {
    List res = new ArrayList();
    for (Object o : lista) {
      InfoDispEsp d = new InfoDispEsp();
      d.putAll((Map) o);
      d.put("CAM_DIS_ESP_FEC_CAD_VAL", fechaCaducidad);
      res.add(modificaDispEsp(d, isu));
    }
    return res;
  }

  /** The expired records (validity expiry before today), at most max. */
  public List consultaCaducadas(Connection con, int max) throws DatosException {
    List res = lee(con, "FEC_CAD < CURRENT_DATE");
    return res.size() > max ? new ArrayList(res.subList(0, max)) : res;
  }

  private void graba(Connection con, InfoDispEsp d) throws DatosException {
    try (PreparedStatement ps = con.prepareStatement("UPDATE DEM_DISP_ESP SET CAM_DIS_ESP_DES = ?, CAM_SEG_ETG_ID = ?, FEC_CAD = ?, "
        + "CAM_DIS_ESP_BUS_PAR_ASO = ?, DATOS = ? WHERE CAM_DIS_ESP_COD_DIS_ESP = ?")) {
      Fecha cad = new Fecha((String) d.get("CAM_DIS_ESP_FEC_CAD_VAL"));
      ps.setString(1, (String) d.get("CAM_DIS_ESP_DES"));
      ps.setString(2, (String) d.get("CAM_SEG_ETG_ID"));
      ps.setDate(3, cad.esNulo() ? null : new java.sql.Date(cad.getFecha().getTime()));
      ps.setString(4, (String) d.get("CAM_DIS_ESP_BUS_PAR_ASO"));
      d.getErrores().clear();
      ps.setBytes(5, UtilidadesDatos.serializa(d));
      ps.setString(6, (String) d.get("CAM_DIS_ESP_COD_DIS_ESP"));
      ps.executeUpdate();
      d.setExiste(true);
    } catch (SQLException | net.intermediacion.clases.fecha.FechaException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  private List lee(Connection con, String condicion, Object... params) throws DatosException {
    List res = new ArrayList();
    try (PreparedStatement ps = con.prepareStatement("SELECT DATOS FROM DEM_DISP_ESP" + (condicion == null ? "" : " WHERE " + condicion)
        + " ORDER BY CAST(CAM_DIS_ESP_COD_DIS_ESP AS BIGINT)")) {
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          InfoDispEsp d = (InfoDispEsp) UtilidadesDatos.deserializa(rs.getBytes(1));
          d.setExiste(true);
          res.add(d);
        }
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    return res;
  }
}

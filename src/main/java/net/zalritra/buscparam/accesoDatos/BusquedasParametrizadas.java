package net.zalritra.buscparam.accesoDatos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;
import net.obj.InfoBusqParam;

/**
 * Acceso a datos de las búsquedas parametrizadas (BP) y sus vinculaciones: BP_BUSQUEDA (estado
 * DBP_EST_CON "02" consolidada sin vincular, "03" vinculada; operación vinculada BPV_TIP_OPE /
 * BPV_OPE_ID) y sus resultados BP_RESULTADO (PER_COD, VINCULADO "S" cuando el demandante se ha
 * vinculado a la operación).
 */
public class BusquedasParametrizadas {

  /** Búsquedas consolidadas que se pueden vincular al tipo de operación, según el filtro. */
  public List getBusquedasConsoVincu(String tipoOperacion, boolean bTodas, HashMap filtro, InterfaceSesionUsuario isu) {
    // Consolidadas sin vincular ("02"); con bTodas también las ya vinculadas a ese tipo de operación.
    // Cada entrada del filtro con nombre de columna de BP_BUSQUEDA la restringe a ese valor.
    List lista = new ArrayList();
    try (PreparedStatement ps = conexion().prepareStatement("SELECT * FROM BP_BUSQUEDA WHERE DBP_EST_CON = '02' OR (? AND DBP_EST_CON = '03' AND BPV_TIP_OPE = ?) ORDER BY CAM_BUS_PAR_ID")) {
      ps.setBoolean(1, bTodas);
      ps.setString(2, tipoOperacion);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          HashMap fila = new HashMap();
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) fila.put(rs.getMetaData().getColumnName(i), rs.getString(i));
          boolean cumple = true;
          for (Object k : filtro.keySet()) {
            if (fila.containsKey(k) && filtro.get(k) != null && !filtro.get(k).equals(fila.get(k))) cumple = false;
          }
          if (cumple) lista.add(fila);
        }
      }
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    return lista;
  }

  /** La búsqueda parametrizada con su vinculación (BPV_...), estado (DBP_EST_CON) y resultados. */
  public InfoBusqParam getRecercaParam(Object idBusPar, InterfaceSesionUsuario isu) {
    InfoBusqParam bp = new InfoBusqParam();
    Connection con = conexion();
    try {
      try (PreparedStatement ps = con.prepareStatement("SELECT DBP_EST_CON, BPV_TIP_OPE, BPV_OPE_ID FROM BP_BUSQUEDA WHERE CAM_BUS_PAR_ID = ?")) {
        ps.setString(1, idBusPar == null ? null : idBusPar.toString());
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next()) return bp;
          bp.put("CAM_BUS_PAR_ID", idBusPar.toString());
          bp.put("DBP_EST_CON", rs.getString(1));
          bp.put("BPV_TIP_OPE_VIN", rs.getString(2));
          bp.put("BPV_OPE_ID", rs.getString(3));
          bp.setExiste(true);
        }
      }
      ArrayList res = new ArrayList();
      try (PreparedStatement ps = con.prepareStatement("SELECT PER_COD, VINCULADO FROM BP_RESULTADO WHERE CAM_BUS_PAR_ID = ? ORDER BY PER_COD")) {
        ps.setString(1, idBusPar.toString());
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            HashMap fila = new HashMap();
            fila.put("PER_COD", rs.getString(1));
            fila.put("VINCULADO", rs.getString(2));
            res.add(fila);
          }
        }
      }
      bp.put("AGR_BUS_PAR_RES", res);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    return bp;
  }

  /** Cambia la operación vinculada a la búsqueda. */
  public String modificarVinculacion(String idBusPar, String tipOpe, String idOpe, InterfaceSesionUsuario isu) {
    return actualiza("UPDATE BP_BUSQUEDA SET BPV_TIP_OPE = ?, BPV_OPE_ID = ? WHERE CAM_BUS_PAR_ID = ?", tipOpe, idOpe, idBusPar);
  }

  /** Vincula la búsqueda a una operación (tipo "05" bolsa de centro, "07" disponibilidad...). */
  public String vincularBusquedaParametrizada(String idBusPar, String tipOpe, String idOpe, InterfaceSesionUsuario isu) {
    return actualiza("UPDATE BP_BUSQUEDA SET BPV_TIP_OPE = ?, BPV_OPE_ID = ?, DBP_EST_CON = '03' WHERE CAM_BUS_PAR_ID = ?", tipOpe, idOpe, idBusPar);
  }

  /** Vincula a la búsqueda los demandantes (códigos de persona) elegidos. */
  public String vincularDemandantes(String idBusPar, List lPerCod, InterfaceSesionUsuario isu) {
    int n = 0;
    for (int i = 0; i < lPerCod.size(); i++) {
      n += Integer.parseInt(actualiza("UPDATE BP_RESULTADO SET VINCULADO = 'S' WHERE CAM_BUS_PAR_ID = ? AND PER_COD = ?", idBusPar, (String) lPerCod.get(i)));
    }
    return String.valueOf(n);
  }

  /** Número de filas cambiadas, como texto. */
  private static String actualiza(String sql, String... params) {
    try (PreparedStatement ps = conexion().prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
      return String.valueOf(ps.executeUpdate());
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Connection conexion() {
    try {
      return FactoriaConexiones.getConnection(false);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}

// Stand-in for the renewal parameters DAO: renewal parameters by restricted area and by collective (database).
package net.intermediacion.paramRenov;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoBase;
import net.obj.InfoParRenAsoAmbRes;
import net.obj.InfoParRenCol;

/**
 * Rows of DEM_PAR_REN_AMB (key CAM_DEM_PAR_AMB_COD_AMB_BUS_EMP) and DEM_PAR_REN_COL (key
 * CAM_DEM_PAR_COL_COD_COL_ESP): the exceptional renewal period, the renewal actions on adding and
 * removing, the date the period was last changed and an expiry date. A row whose expiry date has
 * passed is no longer in force. Errors: NO_EXISTE_ENT (no such row), EXISTE_ENT (already there).
 */
public class ParametrosRenovacion {
  static final String[] AMB = {"DEM_PAR_REN_AMB", "CAM_DEM_PAR_AMB_"};
  static final String[] COL = {"DEM_PAR_REN_COL", "CAM_DEM_PAR_COL_"};
  static final String[] CAMPOS = {"PER_EXC_REN", "ACC_REN_ANA_VAL", "ACC_REN_ELI_VAL", "FEC_ULT_ACT_PER_REN", "FEC_CAD"};

  private static String clave(String[] tipo) {
    return tipo[1] + (tipo == AMB ? "COD_AMB_BUS_EMP" : "COD_COL_ESP");
  }

  /** The rows whose columns equal the filter's non-empty values (all rows for no filter), by key. */
  static ArrayList consulta(String[] tipo, Map filtro, boolean soloVigentes) throws SQLException {
    StringBuilder sql = new StringBuilder("SELECT * FROM " + tipo[0] + " WHERE 1=1");
    List valores = new ArrayList();
    if (filtro != null) {
      for (Iterator it = filtro.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        String col = String.valueOf(e.getKey());
        if (e.getValue() == null || "".equals(e.getValue()) || !(col.equals(clave(tipo)) || esCampo(tipo, col))) continue;
        sql.append(" AND " + col + " = ?");
        valores.add(e.getValue());
      }
    }
    sql.append(" ORDER BY " + clave(tipo));
    ArrayList lista = new ArrayList();
    Connection conn = FactoriaConexiones.getConnection(false);
    try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
      for (int i = 0; i < valores.size(); i++) ps.setObject(i + 1, valores.get(i));
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          InfoBase fila = tipo == AMB ? new InfoParRenAsoAmbRes() : new InfoParRenCol();
          fila.put(clave(tipo), rs.getString(clave(tipo)));
          for (String c : CAMPOS) if (rs.getString(tipo[1] + c) != null) fila.put(tipo[1] + c, rs.getString(tipo[1] + c));
          fila.setExiste(true);
          if (!soloVigentes || vigente((String) fila.get(tipo[1] + "FEC_CAD"))) lista.add(fila);
        }
      }
    }
    return lista;
  }

  /** The rows in force: no expiry date, or one not yet passed. */
  public static ArrayList vigentes(boolean ambito) throws SQLException {
    return consulta(ambito ? AMB : COL, null, true);
  }

  private static boolean vigente(String fecCad) {
    if (fecCad == null || fecCad.equals("")) return true;
    try {
      Fecha hoy = new Fecha();
      hoy.ponerHoraMinutoSegundo(0, 0, 0);
      return new Fecha(fecCad).comparaFechas(hoy, false) >= 0;
    } catch (Exception e) {
      return true;
    }
  }

  private static boolean esCampo(String[] tipo, String col) {
    for (String c : CAMPOS) if (col.equals(tipo[1] + c)) return true;
    return false;
  }

  private static InfoBase leeUna(String[] tipo, Object cod) throws SQLException {
    if (cod == null || "".equals(cod)) return null;
    Map filtro = new HashMap();
    filtro.put(clave(tipo), cod);
    ArrayList filas = consulta(tipo, filtro, false);
    return filas.isEmpty() ? null : (InfoBase) filas.get(0);
  }

  /** Inserts (alta) or updates the row; the last-change date follows a changed period. */
  private static InfoBase graba(String[] tipo, InfoBase param, boolean alta, String fechaCaducidad) throws SQLException {
    Object cod = param.get(clave(tipo));
    InfoBase anterior = leeUna(tipo, cod);
    if (alta ? anterior != null : anterior == null) {
      param.addError(alta ? "EXISTE_ENT" : "NO_EXISTE_ENT");
      return param;
    }
    if (fechaCaducidad != null) param.put(tipo[1] + "FEC_CAD", fechaCaducidad);
    String per = (String) param.get(tipo[1] + "PER_EXC_REN");
    if (anterior == null || per != null && !per.equals(anterior.get(tipo[1] + "PER_EXC_REN"))) {
      param.put(tipo[1] + "FEC_ULT_ACT_PER_REN", new Fecha().getFechaCorta());
    }
    InfoBase fila = anterior == null ? param : anterior;
    if (anterior != null) {
      for (String c : CAMPOS) if (param.containsKey(tipo[1] + c)) fila.put(tipo[1] + c, param.get(tipo[1] + c));
    }
    StringBuilder cols = new StringBuilder(clave(tipo));
    for (String c : CAMPOS) cols.append(", " + tipo[1] + c);
    Connection conn = FactoriaConexiones.getConnection(false);
    try (PreparedStatement ps = conn.prepareStatement("MERGE INTO " + tipo[0] + " (" + cols + ") KEY (" + clave(tipo) + ") VALUES (?, ?, ?, ?, ?, ?)")) {
      ps.setObject(1, emptyToNull(cod));
      for (int i = 0; i < CAMPOS.length; i++) ps.setObject(i + 2, emptyToNull(fila.get(tipo[1] + CAMPOS[i])));
      ps.executeUpdate();
    }
    param.putAll(fila);
    param.setExiste(true);
    return param;
  }

  private static Object emptyToNull(Object o) {
    return "".equals(o) ? null : o;
  }

  private static InfoBase borra(String[] tipo, InfoBase param) throws SQLException {
    if (leeUna(tipo, param.get(clave(tipo))) == null) {
      param.addError("NO_EXISTE_ENT");
      return param;
    }
    Connection conn = FactoriaConexiones.getConnection(false);
    try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + tipo[0] + " WHERE " + clave(tipo) + " = ?")) {
      ps.setObject(1, param.get(clave(tipo)));
      ps.executeUpdate();
    }
    param.setExiste(false);
    return param;
  }

  private static List modificaLista(String[] tipo, List lista, String fechaCaducidad) throws SQLException {
    if (lista == null) return null;
    List resultado = new ArrayList();
    for (Iterator it = lista.iterator(); it.hasNext();) {
      Map fila = (Map) it.next();
      InfoBase param = tipo == AMB ? new InfoParRenAsoAmbRes() : new InfoParRenCol();
      param.putAll(fila);
      resultado.add(graba(tipo, param, false, fechaCaducidad));
    }
    return resultado;
  }

  public InfoParRenAsoAmbRes altaParaRenoAmb(InfoParRenAsoAmbRes parametro, InterfaceSesionUsuario isu) throws SQLException {
    return (InfoParRenAsoAmbRes) graba(AMB, parametro, true, null);
  }

  public InfoParRenCol altaParaRenoCol(InfoParRenCol parametro, InterfaceSesionUsuario isu) throws SQLException {
    return (InfoParRenCol) graba(COL, parametro, true, null);
  }

  public InfoParRenAsoAmbRes borrarParaRenoAmb(InfoParRenAsoAmbRes parametro, InterfaceSesionUsuario isu) throws SQLException {
    return (InfoParRenAsoAmbRes) borra(AMB, parametro);
  }

  public InfoParRenCol borrarParaRenoCol(InfoParRenCol parametro, InterfaceSesionUsuario isu) throws SQLException {
    return (InfoParRenCol) borra(COL, parametro);
  }

  public List consultaListaParRenoAmbi(Map mFiltro, InterfaceSesionUsuario isu) throws SQLException {
    return consulta(AMB, mFiltro, false);
  }

  public List consultaListaParRenoCole(Map mFiltro, InterfaceSesionUsuario isu) throws SQLException {
    return consulta(COL, mFiltro, false);
  }

  public List modificaListaParaRenoAmb(List lista, String fechaCaducidad, InterfaceSesionUsuario isu) throws SQLException {
    return modificaLista(AMB, lista, fechaCaducidad);
  }

  public List modificaListaParaRenoCol(List lista, String fechaCaducidad, InterfaceSesionUsuario isu) throws SQLException {
    return modificaLista(COL, lista, fechaCaducidad);
  }

  public InfoParRenAsoAmbRes modificaParaRenoAmb(InfoParRenAsoAmbRes parametro, InterfaceSesionUsuario isu) throws SQLException {
    return (InfoParRenAsoAmbRes) graba(AMB, parametro, false, null);
  }

  public InfoParRenCol modificaParaRenoCol(InfoParRenCol parametro, InterfaceSesionUsuario isu) throws SQLException {
    return (InfoParRenCol) graba(COL, parametro, false, null);
  }
}

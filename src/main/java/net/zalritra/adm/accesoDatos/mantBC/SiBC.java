package net.zalritra.adm.accesoDatos.mantBC;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;
import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoMantBC;

/**
 * Acceso a datos de las bolsas de centro (BC): tabla ADM_BC y sus valores de política y entidades
 * asociadas (ADM_BC_VALOR). El filtro llega en datos(0) bajo "oInfoMantBC".
 */
public class SiBC {

  /** Campos de cada lista de valores: clave de la lista, tipos de valor, campo valor, fecha inicio, fecha fin. */
  private static final String[][] LISTAS = {
    {"AGR_ADM_BC_DIS", "DIS", "CAM_SBC_DIS_TAB_EDV_VAL", "CAM_SBC_DIS_TAB_FEC_INI", "CAM_SBC_DIS_TAB_FEC_FIN"},
    {"AGR_ADM_BC_COES", "COES", "CAM_SBC_COES_TAB_EDV_VAL", "CAM_SBC_COES_TAB_FEC_INI", "CAM_SBC_COES_TAB_FEC_FIN"},
    {"AGR_ADM_BC_NIVFOR", "NIVFOR", "CAM_SBC_NF_TAB_EDV_VAL", "CAM_SBC_NF_TAB_FEC_INI", "CAM_SBC_NF_TAB_FEC_FIN"},
    {"AGR_ADM_BC_SP", "SP", "CAM_SBC_SP_TAB_EDV_VAL", "CAM_SBC_SP_TAB_FEC_INI", "CAM_SBC_SP_TAB_FEC_FIN"},
    {"AGR_ADM_BC_CP", "CP", "CAM_SBC_CP_TAB_EDV_VAL", "CAM_SBC_CP_TAB_FEC_INI", "CAM_SBC_CP_TAB_FEC_FIN"},
    {"AGR_ADM_BC_ASOC", "ASOC", "CAM_SBC_ASOC_TAB_COD_EG", "CAM_SBC_ASOC_TAB_FEC_INI", "CAM_SBC_ASOC_TAB_FEC_FIN"},
  };

  /**
   * Bolsas de centro que cumplen el filtro (código CAM_ADM_CBC_COD_BC con operador
   * CAM_ADM_CBC_COD_OPE "IGUAL" o "CONTIENE", o todas), en AGR_ADM_BC.
   */
  public InfoMantBC consultaBC(InterfaceInfoProceso ipBC, InterfaceSesionUsuario isu) {
    Map filtro = (Map) ((Map) ipBC.getDatos(0)).get("oInfoMantBC");
    String cod = (String) filtro.get("CAM_ADM_CBC_COD_BC");
    boolean contiene = "CONTIENE".equals(filtro.get("CAM_ADM_CBC_COD_OPE"));
    InfoMantBC res = new InfoMantBC();
    ArrayList lista = new ArrayList();
    Connection con = conexion();
    String sql = "SELECT CAM_ADM_TBC_COD_INT_BC, CAM_ADM_CBC_COD_BC, CAM_ADM_BC_DES FROM ADM_BC"
        + (cod == null ? "" : contiene ? " WHERE CAM_ADM_CBC_COD_BC LIKE ?" : " WHERE CAM_ADM_CBC_COD_BC = ?") + " ORDER BY CAM_ADM_CBC_COD_BC";
    try (PreparedStatement ps = con.prepareStatement(sql)) {
      if (cod != null) ps.setString(1, contiene ? "%" + cod + "%" : cod);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          HashMap fila = new HashMap();
          fila.put("CAM_ADM_TBC_COD_INT_BC", rs.getString(1));
          fila.put("CAM_ADM_CBC_COD_BC", rs.getString(2));
          fila.put("CAM_ADM_BC_DES", rs.getString(3));
          lista.add(fila);
        }
      }
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    res.put("AGR_ADM_BC", lista);
    res.setExiste(!lista.isEmpty());
    return res;
  }

  /**
   * Datos de la bolsa de centro CAM_ADM_TBC_COD_INT_BC para su modificación, con sus listas de
   * valores ordenadas por fecha de inicio (el campo de orden pedido es siempre una fecha de
   * inicio) y la entidad gestora asociada más reciente en CAM_ADM_BC_ASOC_COD_EG /
   * CAM_ADM_BC_ASOC_FEC_INI / CAM_ADM_BC_ASOC_FEC_FIN.
   */
  public InfoMantBC modifConsultaBC(InterfaceInfoProceso ipBC, InterfaceSesionUsuario isu, String campoOrden) {
    Map filtro = (Map) ((Map) ipBC.getDatos(0)).get("oInfoMantBC");
    String idBC = (String) filtro.get("CAM_ADM_TBC_COD_INT_BC");
    InfoMantBC res = new InfoMantBC();
    Connection con = conexion();
    try {
      try (PreparedStatement ps = con.prepareStatement("SELECT CAM_ADM_CBC_COD_BC, CAM_ADM_BC_DES FROM ADM_BC WHERE CAM_ADM_TBC_COD_INT_BC = ?")) {
        ps.setString(1, idBC);
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next()) return res;
          res.put("CAM_ADM_TBC_COD_INT_BC", idBC);
          res.put("CAM_ADM_CBC_COD_BC", rs.getString(1));
          res.put("CAM_ADM_BC_DES", rs.getString(2));
          res.setExiste(true);
        }
      }
      for (int i = 0; i < LISTAS.length; i++) {
        ArrayList filas = valores(con, idBC, "TIPO = ?", LISTAS[i][1]);
        ArrayList lista = new ArrayList();
        for (int j = 0; j < filas.size(); j++) {
          String[] f = (String[]) filas.get(j);
          lista.add(fila(LISTAS[i][2], f[1], LISTAS[i][3], f[2], LISTAS[i][4], f[3]));
        }
        res.put(LISTAS[i][0], lista);
        if ("ASOC".equals(LISTAS[i][1]) && !filas.isEmpty()) {
          String[] ult = (String[]) filas.get(filas.size() - 1);
          res.put("CAM_ADM_BC_ASOC_COD_EG", ult[1]);
          res.put("CAM_ADM_BC_ASOC_FEC_INI", ult[2]);
          res.put("CAM_ADM_BC_ASOC_FEC_FIN", ult[3]);
        }
      }
      // Territorio: cada fila lleva sólo uno de municipio, provincia o entidad supramunicipal.
      ArrayList filas = valores(con, idBC, "TIPO IN ('MUN', 'PRV', 'SUP')");
      ArrayList terr = new ArrayList();
      for (int j = 0; j < filas.size(); j++) {
        String[] f = (String[]) filas.get(j);
        String campo = "MUN".equals(f[0]) ? "CAM_SBC_COD_TAB_MUN" : "PRV".equals(f[0]) ? "CAM_SBC_COD_TAB_PRV" : "CAM_SBC_COD_TAB_SUP";
        terr.add(fila(campo, f[1], "CAM_SBC_TERR_TAB_FEC_INI", f[2], "CAM_SBC_TERR_TAB_FEC_FIN", f[3]));
      }
      res.put("AGR_ADM_BC_TERR", terr);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    return res;
  }

  private static HashMap fila(String cVal, String val, String cIni, String ini, String cFin, String fin) {
    HashMap fila = new HashMap();
    fila.put(cVal, val);
    fila.put(cIni, ini);
    fila.put(cFin, fin);
    return fila;
  }

  /** Filas {tipo, valor, fecha inicio, fecha fin} de la bolsa, por fecha de inicio (aaaammdd). */
  private static ArrayList valores(Connection con, String idBC, String condicion, String... params) throws SQLException {
    ArrayList res = new ArrayList();
    try (PreparedStatement ps = con.prepareStatement("SELECT TIPO, VALOR, FEC_INI, FEC_FIN FROM ADM_BC_VALOR WHERE CAM_ADM_TBC_COD_INT_BC = ? AND "
        + condicion + " ORDER BY SUBSTRING(FEC_INI, 7, 4) || SUBSTRING(FEC_INI, 4, 2) || SUBSTRING(FEC_INI, 1, 2)")) {
      ps.setString(1, idBC);
      for (int i = 0; i < params.length; i++) ps.setString(i + 2, params[i]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) res.add(new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)});
      }
    }
    return res;
  }

  private static Connection conexion() {
    try {
      return FactoriaConexiones.getConnection(false);
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}

package net.zalritra.adm.accesoDatos.mantCNV;

import local.seguridad.InterfaceSesionUsuario;

/** Acceso a datos de los convenios (CNV). */
public class SiCNV {

  /** Indica si el colectivo específico está admitido en el convenio. */
  public boolean validaCodigoColectivoEspecifico(String codiEspf, Integer conveniId, InterfaceSesionUsuario isu) {
    // Sin colectivo específico no hay nada que validar; si lo hay, debe estar en API_CONV_COL_ESPF.
    if (codiEspf == null || codiEspf.trim().length() == 0) return true;
    if (conveniId == null) return false;
    try (java.sql.PreparedStatement ps = local.util.FactoriaConexiones.getConnection(false).prepareStatement(
        "SELECT 1 FROM API_CONV_COL_ESPF WHERE CON_ID = ? AND COL_ESPF_COD = ?")) {
      ps.setInt(1, conveniId.intValue());
      ps.setString(2, codiEspf);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    } catch (java.sql.SQLException e) {
      throw new IllegalStateException(e);
    }
  }
}

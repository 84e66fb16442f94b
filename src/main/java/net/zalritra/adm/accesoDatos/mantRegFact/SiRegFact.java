package net.zalritra.adm.accesoDatos.mantRegFact;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import local.util.FactoriaConexiones;
import net.obj.InfoMantRegFact;

/** Acceso a datos del registro de facturación de acciones sobre demandas. */
public class SiRegFact {

  /**
   * Regla de facturación de la modificación del CV para la entidad gestora ADM_AF_COD_ETG, o
   * null si no la hay.
   */
  public InfoMantRegFact accHabModCV(InfoMantRegFact oInfoMantRegFact) {
    try (PreparedStatement ps = FactoriaConexiones.getConnection(false).prepareStatement(
        "SELECT 1 FROM ADM_FACT_MOD_CV WHERE ADM_AF_COD_ETG = ?")) {
      ps.setString(1, (String) oInfoMantRegFact.get("ADM_AF_COD_ETG"));
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return null;
      }
      oInfoMantRegFact.setExiste(true);
      return oInfoMantRegFact;
    } catch (SQLException e) {
      return null;
    }
  }

  /** Da de alta el registro de facturación; null si no se ha podido grabar. */
  public InfoMantRegFact altaRegDemFact(InfoMantRegFact oInfoMantRegFact) {
    String[] campos = {"ADM_AF_ACC_FAC", "ADM_AF_FEC_ACC", "ADM_AF_COD_ETG", "ADM_AF_COD_USU", "ADM_AFD_IDE_DEM", "ADM_AFD_EST_INI_DEM",
      "ADM_AFD_EST_FIN_DEM", "ADM_AFD_IND_DEM_OCA", "ADM_AFD_INC_BOL_PRO", "ADM_AFD_ETG_BOL_PRO"};
    try (PreparedStatement ps = FactoriaConexiones.getConnection(false).prepareStatement("INSERT INTO ADM_REG_FACT ("
        + String.join(", ", campos) + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
      for (int i = 0; i < campos.length; i++) ps.setObject(i + 1, oInfoMantRegFact.get(campos[i]) == null ? null : oInfoMantRegFact.get(campos[i]).toString());
      ps.executeUpdate();
      oInfoMantRegFact.setExiste(true);
      return oInfoMantRegFact;
    } catch (SQLException e) {
      return null;
    }
  }
}

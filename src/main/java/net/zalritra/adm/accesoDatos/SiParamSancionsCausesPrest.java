package net.zalritra.adm.accesoDatos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import net.intermediacion.clases.DatosException;

/** Acceso a los parámetros de sanciones por no renovación según causas de prestación. */
public class SiParamSancionsCausesPrest {
  private static final SiParamSancionsCausesPrest INSTANCIA = new SiParamSancionsCausesPrest();

  private SiParamSancionsCausesPrest() {
  }

  public static SiParamSancionsCausesPrest getInstance() {
    return INSTANCIA;
  }
  /** Causes de prestació (CAM_DEM_CAU_ALT_PRS) per les quals un perceptor és sancionable pel tipus de sanció. */
  public List<String> getCauses(Connection con, String tipusSancio) throws DatosException {
    List<String> res = new ArrayList<>();
    try (PreparedStatement ps = con.prepareStatement("SELECT CAUSA_PRESTACIO FROM SI_PARAM_SANC_CAUSES_PREST WHERE TIPUS_SANCIO = ?")) {
      ps.setString(1, tipusSancio);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) res.add(rs.getString(1));
      }
    } catch (SQLException e) {
      throw new DatosException(e.getMessage());
    }
    return res;
  }
}

/*
 * Looks up, through one shared instance, the special-group codes that SI_PARAM_SANC_COL_ESPE
 * stores for a sanction type, using a connection the caller opens and keeps owning.
 */
package net.zalritra.adm.accesoDatos;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import net.intermediacion.clases.DatosException;

/** Acceso a los parámetros de sanciones por no renovación según colectivos especiales. */
public class SiParamSancionsColEspe {
  private static final SiParamSancionsColEspe INSTANCIA = new SiParamSancionsColEspe();

  private SiParamSancionsColEspe() {
  }

  public static SiParamSancionsColEspe getInstance() {
    return INSTANCIA;
  }
  /** Col·lectius especials que exclouen de la sanció del tipus. */
  public List<String> getColectius(Connection con, String tipusSancio) throws DatosException {
    List<String> res = new ArrayList<>();
    // Try-with-resources closes the statement and result set but leaves the caller's connection
    // open.
    try (PreparedStatement ps = con.prepareStatement("SELECT COL_ESP FROM SI_PARAM_SANC_COL_ESPE WHERE TIPUS_SANCIO = ?")) {
      ps.setString(1, tipusSancio);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) res.add(rs.getString(1));
      }
    } catch (SQLException e) {
      // Only the SQL error's message goes into the DatosException.
      throw new DatosException(e.getMessage());
    }
    // With no matching rows the list is empty, not null.
    return res;
  }
}

// Stand-in for the contract data tier's session facade: the contracts of a person (database).
package net.intermediacion.contrato;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoContrato;

public class EJBFachadaContrato {
  /**
   * The person's latest contract (CTR_CONTRATO, by start date) with its fields CAM_CTR_...; an empty
   * one that does not exist when the person has none.
   */
  public InfoContrato consultaUltimoContratoDemanda(InterfaceSesionUsuario isu, String perCod) {
    InfoContrato contrato = new InfoContrato();
    if (perCod == null) return contrato;
    try {
      Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
      try (PreparedStatement ps = con.prepareStatement("SELECT C.CAM_CTR_NUM, FORMATDATETIME(C.CAM_CTR_FEC_INI, 'dd/MM/yyyy') CAM_CTR_FEC_INI, "
          + "FORMATDATETIME(C.CAM_CTR_FEC_FIN, 'dd/MM/yyyy') CAM_CTR_FEC_FIN, C.CAM_CTR_TIP, C.CAM_CTR_OCU, C.CAM_CTR_CIF_EMP, C.CAM_CTR_NOM_EMP "
          + "FROM CTR_CONTRATO C WHERE C.CAM_PFS_COD = ? ORDER BY C.CAM_CTR_FEC_INI DESC, C.CAM_CTR_NUM DESC LIMIT 1")) {
        ps.setString(1, perCod);
        try (ResultSet rs = ps.executeQuery()) {
          if (rs.next()) {
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
              if (rs.getString(i) != null) contrato.put(md.getColumnLabel(i), rs.getString(i));
            }
            contrato.put("CAM_PFS_COD", perCod);
            contrato.setExiste(true);
          }
        }
      }
    } catch (SQLException | net.intermediacion.clases.DatosException e) {
      contrato.addError("ERROR GENERAL DATOS");
    }
    return contrato;
  }
}

// Stand-in for the job offer data tier's session facade: offers, local and from the national system (database).
package net.intermediacion.oferta;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import local.util.FactoriaConexiones;
import javax.ejb.RemoveException;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoOfe;
import net.util.SicasException;

public class EJBFachadaOferta {
  /** The national system's offer (SIS_OFERTA); one with the error NO_EXISTE when it holds none. */
  public InfoOfe consultaRemotaOferta(InterfaceSesionUsuario isu, String codAutonomia, String anyOferta, String numSecOferta) throws DatosException, RemoteException, SicasException {
    InfoOfe ofe = new InfoOfe();
    try (PreparedStatement ps = FactoriaConexiones.getConnection(false).prepareStatement(
        "SELECT * FROM SIS_OFERTA WHERE CAM_OFE_COD_AUT = ? AND CAM_OFE_ANO_REG = ? AND CAM_OFE_NUM_SEC = ?")) {
      ps.setString(1, codAutonomia);
      ps.setString(2, anyOferta);
      ps.setString(3, numSecOferta);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          ResultSetMetaData md = rs.getMetaData();
          for (int i = 1; i <= md.getColumnCount(); i++) ofe.put(md.getColumnLabel(i), rs.getString(i));
          ofe.setExiste(true);
          ofe.setProcedencia(InfoOfe.PROCEDENCIA_SEPE);
        } else {
          ofe.addError("NO_EXISTE");
        }
      }
    } catch (SQLException e) {
      throw new DatosException("ERROR GENERAL REMOTO");
    }
    return ofe;
  }

  /** Whether an offer is linked to the specific availability (table OFE_OFERTA_DISP_ESP). */
  public boolean existeOfeConDisponibilidadEspecifica(InterfaceSesionUsuario isu, String codDispEsp) throws net.intermediacion.clases.DatosException {
    try (java.sql.PreparedStatement ps = net.intermediacion.demanda.util.UtilidadesDatos.getInstancia().getConnection(isu)
        .prepareStatement("SELECT 1 FROM OFE_OFERTA_DISP_ESP WHERE CAM_DIS_ESP_COD_DIS_ESP = ?")) {
      ps.setString(1, codDispEsp);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    } catch (java.sql.SQLException e) {
      throw net.intermediacion.demanda.util.UtilidadesDatos.datos(e);
    }
  }

  /** The offer's identification, type, state and related service (OFE_OFERTA); one with the error NO_EXISTE when there is none. */
  public InfoOfe getDatosMinimos(InterfaceSesionUsuario isu, String ofeSec) throws FechaException, RemoteException {
    return oferta("SELECT OFE_SEC, CAM_OFE_COD_AUT, CAM_OFE_ANO_REG, CAM_OFE_NUM_SEC, CAM_OFE_TIP_OFE, CAM_OFE_EST, CAM_OFE_SRV_REL FROM OFE_OFERTA WHERE OFE_SEC = ?", ofeSec);
  }

  /** The offer with its main post and its employer's data (every column of OFE_OFERTA); one with the error NO_EXISTE when there is none. */
  public InfoOfe getDatosPrincipales(InterfaceSesionUsuario isu, String ofeSec) throws FechaException, RemoteException {
    return oferta("SELECT * FROM OFE_OFERTA WHERE OFE_SEC = ?", ofeSec);
  }

  private static InfoOfe oferta(String sql, String ofeSec) throws RemoteException {
    try (PreparedStatement ps = FactoriaConexiones.getConnection(false).prepareStatement(sql)) {
      ps.setString(1, ofeSec);
      try (ResultSet rs = ps.executeQuery()) {
        return oferta(rs);
      }
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /** The offer of the result's first row, with its columns; NO_EXISTE when there is none. */
  private static InfoOfe oferta(ResultSet rs) throws SQLException {
    InfoOfe ofe = new InfoOfe();
    if (rs.next()) {
      ResultSetMetaData md = rs.getMetaData();
      for (int i = 1; i <= md.getColumnCount(); i++) ofe.put(md.getColumnLabel(i), rs.getString(i));
      ofe.setExiste(true);
    } else {
      ofe.addError("NO_EXISTE");
    }
    return ofe;
  }

  /** The identifier (OFE_SEC) of the offer of that region code, year and sequence, or null when there is none. */
  public String getIdentificador(InterfaceSesionUsuario isu, String codAutonomia, String anyOferta, String numSecOferta) throws FechaException, RemoteException {
    try (PreparedStatement ps = FactoriaConexiones.getConnection(false).prepareStatement("SELECT OFE_SEC FROM OFE_OFERTA WHERE CAM_OFE_COD_AUT = ? AND CAM_OFE_ANO_REG = ? AND CAM_OFE_NUM_SEC = ?")) {
      ps.setString(1, codAutonomia);
      ps.setString(2, anyOferta);
      ps.setString(3, numSecOferta);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /** La oferta (OFE_OFERTA) de cada relación de la lista (OFE_SEC), en el mismo orden. */
  public List getOfertasMap(InterfaceSesionUsuario isu, List lista, String modulo, String proceso) {
    ArrayList res = new ArrayList();
    try (PreparedStatement ps = FactoriaConexiones.getConnection(false).prepareStatement("SELECT * FROM OFE_OFERTA WHERE OFE_SEC = ?")) {
      for (Object o : lista) {
        ps.setString(1, (String) ((Map) o).get("OFE_SEC"));
        try (ResultSet rs = ps.executeQuery()) {
          res.add(oferta(rs));
        }
      }
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    return res;
  }

  /** Releases the facade; the stand-in holds no resources. */
  public void remove() throws RemoteException, RemoveException {
  }
}

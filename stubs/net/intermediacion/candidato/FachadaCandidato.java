// Stand-in for the candidate data tier's session facade: a demand's candidacies to job offers (database).
package net.intermediacion.candidato;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import local.util.FactoriaConexiones;
import javax.ejb.RemoveException;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoCandidato;
import net.obj.InfoList;
import net.util.SicasException;

public class FachadaCandidato {
  public List consultaCandidatosDemanda(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, String idEntGestReg, String situacionRel, String resultadoRel, String tipoOferta) {
    return candidaturas(tipoDoc, numDoc, letDoc, fechaIni, fechaFin, idEntGestReg, situacionRel, resultadoRel, tipoOferta);
  }

  public List consultaCandidatosDemandaNif(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, String tipoOferta) {
    return candidaturas(tipoDoc, numDoc, letDoc, fechaIni, fechaFin, null, null, null, tipoOferta);
  }

  /**
   * Las candidaturas (CAN_CANDIDATO) de la persona del documento con los datos que identifican su
   * oferta (OFE_OFERTA), por fecha de situación; cada filtro no vacío se aplica (fechas dd/MM/yyyy
   * incluidas).
   */
  private static List candidaturas(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, String idEntGestReg,
      String situacionRel, String resultadoRel, String tipoOferta) {
    StringBuilder sql = new StringBuilder("SELECT C.OFE_SEC, O.CAM_OFE_COD_AUT, O.CAM_OFE_ANO_REG, O.CAM_OFE_NUM_SEC, O.CAM_OFE_TIP_OFE,"
        + " C.CAM_PFS_COD, C.CAM_SCC_CAN_TIP_SIT, C.CAM_SCC_CAN_RES_SIT, C.CAM_SCC_FEC_SIT, C.CAM_SCC_ETG_COD_REG, C.CAM_SCC_ETG_COD_TRAT"
        + " FROM CAN_CANDIDATO C JOIN OFE_OFERTA O ON O.OFE_SEC = C.OFE_SEC JOIN PFS_PERSONA P ON P.CAM_PFS_COD = C.CAM_PFS_COD"
        + " WHERE P.CAM_PFS_TIP_DOC = ? AND P.CAM_PFS_NUM_DOC = ? AND COALESCE(P.CAM_PFS_LET_DOC, '') = COALESCE(?, '')");
    List params = new ArrayList();
    params.add(tipoDoc);
    params.add(numDoc);
    params.add(letDoc);
    String fecha = "PARSEDATETIME(C.CAM_SCC_FEC_SIT, 'dd/MM/yyyy')";
    if (lleno(fechaIni)) { sql.append(" AND " + fecha + " >= PARSEDATETIME(?, 'dd/MM/yyyy')"); params.add(fechaIni); }
    if (lleno(fechaFin)) { sql.append(" AND " + fecha + " <= PARSEDATETIME(?, 'dd/MM/yyyy')"); params.add(fechaFin); }
    if (lleno(idEntGestReg)) { sql.append(" AND C.CAM_SCC_ETG_COD_REG = ?"); params.add(idEntGestReg); }
    if (lleno(situacionRel)) { sql.append(" AND C.CAM_SCC_CAN_TIP_SIT = ?"); params.add(situacionRel); }
    if (lleno(resultadoRel)) { sql.append(" AND C.CAM_SCC_CAN_RES_SIT = ?"); params.add(resultadoRel); }
    if (lleno(tipoOferta)) { sql.append(" AND O.CAM_OFE_TIP_OFE = ?"); params.add(tipoOferta); }
    sql.append(" ORDER BY " + fecha + ", C.OFE_SEC");
    try {
      return UtilidadesDatos.filas(FactoriaConexiones.getConnection(false), true, sql.toString(), params.toArray());
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  private static boolean lleno(String s) {
    return s != null && s.trim().length() > 0;
  }

  /**
   * The national system's candidacies of the document (SIS_CANDIDATO), by date; none is reported
   * as the error IRDEM0106 of the list.
   */
  public InfoList consultaCandidatosDemandaRemota(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc) throws DatosException, RemoteException, SicasException {
    ArrayList res;
    try {
      res = UtilidadesDatos.filas(FactoriaConexiones.getConnection(false), true, "SELECT CAM_OFE_COD_AUT, CAM_OFE_ANO_REG, CAM_OFE_NUM_SEC,"
          + " CAM_SCC_CAN_TIP_SIT, CAM_SCC_CAN_RES_SIT, CAM_SCC_FEC_SIT FROM SIS_CANDIDATO WHERE CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ?"
          + " AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '') ORDER BY PARSEDATETIME(CAM_SCC_FEC_SIT, 'dd/MM/yyyy')", tipoDoc, numDoc, letDoc);
    } catch (SQLException e) {
      throw new DatosException("ERROR GENERAL REMOTO");
    }
    InfoList lista = new InfoList();
    lista.setLista(res);
    if (res.isEmpty()) lista.addError("IRDEM0106");
    return lista;
  }

  /** Whether the person of the document rejected a candidacy (result R) in the last year. */
  public boolean consultaCandidatosRechazo(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc) {
    java.util.Calendar c = java.util.Calendar.getInstance();
    String hoy = new java.text.SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    c.add(java.util.Calendar.YEAR, -1);
    String haceUnAno = new java.text.SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
    return !candidaturas(tipoDoc, numDoc, letDoc, haceUnAno, hoy, null, null, "R", null).isEmpty();
  }

  /** The person's candidacy in the offer (CAN_CANDIDATO, with the service it is related to, CAM_CAN_SRV_REL); null when there is none. */
  public InfoCandidato getDatosPrincipales(InterfaceSesionUsuario isu, String ofeSec, String perCod) throws FechaException, RemoteException {
    try (PreparedStatement ps = FactoriaConexiones.getConnection(false).prepareStatement("SELECT * FROM CAN_CANDIDATO WHERE OFE_SEC = ? AND CAM_PFS_COD = ?")) {
      ps.setString(1, ofeSec);
      ps.setString(2, perCod);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return null;
        InfoCandidato can = new InfoCandidato();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) can.put(md.getColumnLabel(i), rs.getString(i));
        can.setExiste(true);
        return can;
      }
    } catch (SQLException e) {
      throw new RemoteException(e.getMessage(), e);
    }
  }

  /**
   * How many of the person's candidacies ended with the person not available (result R, the person
   * declined) on or after the last modification of the CV (dd/MM/yyyy; all when none is given).
   */
  public int getNumDisponibilidadesNegativas(InterfaceSesionUsuario isu, String perCod, String fecUltModDatCur) {
    String sql = "SELECT COUNT(*) FROM CAN_CANDIDATO WHERE CAM_PFS_COD = ? AND CAM_SCC_CAN_RES_SIT = 'R'";
    if (lleno(fecUltModDatCur)) sql += " AND PARSEDATETIME(CAM_SCC_FEC_SIT, 'dd/MM/yyyy') >= PARSEDATETIME(?, 'dd/MM/yyyy')";
    try (PreparedStatement ps = FactoriaConexiones.getConnection(false).prepareStatement(sql)) {
      ps.setString(1, perCod);
      if (lleno(fecUltModDatCur)) ps.setString(2, fecUltModDatCur.trim().length() > 10 ? fecUltModDatCur.trim().substring(0, 10) : fecUltModDatCur.trim());
      try (ResultSet rs = ps.executeQuery()) {
        rs.next();
        return rs.getInt(1);
      }
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The person's candidacies not yet contacted: no situation (CAM_SCC_CAN_TIP_SIT) recorded. */
  public List obtenerOfertasCandidatosSinContactar(InterfaceSesionUsuario isu, String numDoc, String letDoc, String tipoDoc) throws DatosException {
    List sinContactar = new ArrayList();
    for (Object o : candidaturas(tipoDoc, numDoc, letDoc, null, null, null, null, null, null)) {
      if (!lleno((String) ((java.util.Map) o).get("CAM_SCC_CAN_TIP_SIT"))) sinContactar.add(o);
    }
    return sinContactar;
  }

  /** Releases the facade; the stand-in holds no resources. */
  public void remove() throws RemoteException, RemoveException {
  }
}

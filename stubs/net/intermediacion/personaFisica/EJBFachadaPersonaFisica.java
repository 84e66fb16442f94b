// Stand-in for the natural person data tier's session facade: persons, their tutors and audit copies (database).
package net.intermediacion.personaFisica;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.RemoveException;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoPfs;
import net.util.SicasException;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;

public class EJBFachadaPersonaFisica {
  public void assignarTutorDemColProtegit(InterfaceSesionUsuario isu, List listInfo) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.assignarTutorDemColProtegit");
  }

  public ArrayList consultaHistorialsTutorColProt(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.consultaHistorialsTutorColProt");
  }

  public Map consultaNIFporID(InterfaceSesionUsuario isu, String perCod) throws ItinerarisException, SicasException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.consultaNIFporID");
  }

  /** One person per code, in the order given; a code not on file gives a person that does not exist. */
  public ArrayList consultaPFSParaProcesosBatch(InterfaceSesionUsuario isu, ArrayList aPerCods) throws DatosException {
    ArrayList lista = new ArrayList();
    for (Object perCod : aPerCods) lista.add(consultaPersonaFisicaCompleta(isu, String.valueOf(perCod)));
    return lista;
  }

  public InfoPfs consultaPersonaFisicaCompleta(InterfaceSesionUsuario isu, String perCod) throws DatosException {
    InfoPfs pfs = lee(isu, "SELECT DATOS FROM PFS_PERSONA WHERE CAM_PFS_COD = ?", perCod);
    if (!pfs.getExiste()) pfs.put("CAM_PFS_COD", perCod);
    return pfs;
  }

  public InfoPfs consultaPersonaFisicaCompleta(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc) throws DatosException {
    InfoPfs pfs = lee(isu, "SELECT DATOS FROM PFS_PERSONA WHERE CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ? AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '')",
        tipoDoc, numDoc, letDoc);
    if (!pfs.getExiste()) {
      pfs.put("CAM_PFS_TIP_DOC", tipoDoc);
      pfs.put("CAM_PFS_NUM_DOC", numDoc);
      pfs.put("CAM_PFS_LET_DOC", letDoc);
    }
    return pfs;
  }

  public InfoPfs consultaPfsAuditoria(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, String fechaHistorico) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.consultaPfsAuditoria");
  }

  public List consultarTutorsPFColProtegit(InterfaceSesionUsuario isu, HashMap hmConsulta) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.consultarTutorsPFColProtegit");
  }

  public List consultarTutorsPFColProtegitParam(InterfaceSesionUsuario isu, Map hDatosPantalla, List entidadesSegunAmbito) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.consultarTutorsPFColProtegitParam");
  }

  public void dessasignarTutorDemColProtegit(InterfaceSesionUsuario isu, List listInfo) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.dessasignarTutorDemColProtegit");
  }

  public boolean estaActiva(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.estaActiva");
  }

  public boolean existePersonaFisica(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu) throws DatosException {
    return consultaPersonaFisicaCompleta(isu, tipoDoc, numDoc, letDoc).getExiste();
  }

  public InfoPfs getDatosPersonales(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc) throws DatosException {
    return consultaPersonaFisicaCompleta(isu, tipoDoc, numDoc, letDoc);
  }

  /** Writes the person: a new one gets its CAM_PFS_COD, a known one is replaced. Returns it as stored. */
  public InfoPfs grabaPersonaFisica(InfoPfs pfs, InterfaceSesionUsuario isu) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    try {
      if (pfs.get("CAM_PFS_COD") == null) {
        try (PreparedStatement ps = con.prepareStatement("SELECT NEXT VALUE FOR PFS_SEQ");
             ResultSet rs = ps.executeQuery()) {
          rs.next();
          pfs.put("CAM_PFS_COD", rs.getString(1));
        }
      }
      try (PreparedStatement ps = con.prepareStatement("MERGE INTO PFS_PERSONA KEY (CAM_PFS_COD) VALUES (?, ?, ?, ?, ?)")) {
        ps.setString(1, (String) pfs.get("CAM_PFS_COD"));
        ps.setString(2, (String) pfs.get("CAM_PFS_TIP_DOC"));
        ps.setString(3, (String) pfs.get("CAM_PFS_NUM_DOC"));
        ps.setString(4, (String) pfs.get("CAM_PFS_LET_DOC"));
        ps.setBytes(5, UtilidadesDatos.serializa(pfs));
        ps.executeUpdate();
      }
      pfs.setExiste(true);
      return pfs;
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  private InfoPfs lee(InterfaceSesionUsuario isu, String sql, String... parametros) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    try (PreparedStatement ps = con.prepareStatement(sql)) {
      for (int i = 0; i < parametros.length; i++) ps.setString(i + 1, parametros[i]);
      try (ResultSet rs = ps.executeQuery()) {
        InfoPfs pfs = rs.next() ? (InfoPfs) UtilidadesDatos.deserializa(rs.getBytes(1)) : new InfoPfs();
        pfs.setExiste(!pfs.isEmpty());
        pfs.setInterfaceTV(isu);
        return pfs;
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  public boolean isPfsNOConfidencialAccesibleGestor(InfoPfs infoPfs, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.isPfsNOConfidencialAccesibleGestor");
  }

  public void modificarTutorDemColProtegit(InterfaceSesionUsuario isu, List listInfo) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.modificarTutorDemColProtegit");
  }

  public String recuperaPerCod(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu) throws ItinerarisException, SicasException, RemoteException {
    try {
      return (String) consultaPersonaFisicaCompleta(isu, tipoDoc, numDoc, letDoc).get("CAM_PFS_COD");
    } catch (DatosException e) {
      throw new SicasException(e.getMessage());
    }
  }

  /** Releases the facade; the stand-in holds no resources. */
  public void remove() throws RemoveException, RemoteException {
  }
}

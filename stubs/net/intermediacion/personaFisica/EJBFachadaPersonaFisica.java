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
    // Cada fila da a su colectivo protegido de la persona el tutor CAM_DEM_TCP_ID_TUT.
    for (Object o : listInfo) local.datos.DatosTutores.asigna((Map) o, isu.getIdUsuario());
  }

  /**
   * The tutor assignments of the person's protected collectives (current and past) that overlap
   * the period (dd/MM/yyyy[ ...], either end may be null), oldest first, as CAM_PFS_HCT_... rows.
   */
  public ArrayList consultaHistorialsTutorColProt(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu) {
    ArrayList res = new ArrayList();
    for (HashMap a : local.datos.DatosTutores.filas("SELECT A.* FROM DEM_TUTOR_COL_PROT A JOIN PFS_PERSONA P ON P.CAM_PFS_COD = A.CAM_PFS_COD"
        + " WHERE P.CAM_PFS_TIP_DOC = ? AND P.CAM_PFS_NUM_DOC = ? AND COALESCE(P.CAM_PFS_LET_DOC, '') = COALESCE(?, '') ORDER BY A.ID", tipoDoc, numDoc, letDoc)) {
      String ini = (String) a.get("CAM_DEM_TCP_DAT_INI");
      String fi = (String) a.get("CAM_DEM_TCP_DAT_FI");
      if (fechaFin != null && ini != null && orden(ini).compareTo(orden(fechaFin)) > 0) continue;
      if (fechaIni != null && fi != null && orden(fi).compareTo(orden(fechaIni)) < 0) continue;
      HashMap h = new HashMap();
      h.put("CAM_PFS_HCT_COD_COL_PRO", a.get("CAM_PFS_COD_COL_PRO"));
      h.put("CAM_PFS_HCT_USR_ID", a.get("CAM_DEM_TCP_ID_TUT"));
      h.put("CAM_PFS_HCT_ETG_ID", a.get("CAM_DEM_TCP_ETG_ID_TUT"));
      h.put("CAM_PFS_HCT_FEC_INI", ini);
      h.put("CAM_PFS_HCT_FEC_FI", fi);
      h.put("CAM_PFS_HCT_USR_ID_INI", a.get("CAM_DEM_TCP_USR_ASI"));
      h.put("CAM_PFS_HCT_USR_ID_FI", a.get("CAM_DEM_TCP_USR_FI"));
      HashMap t = local.datos.DatosTutores.tutor((String) a.get("CAM_DEM_TCP_ID_TUT"));
      if (t != null) h.put("CAM_PFS_HCT_NOM_APE_TUT", t.get("CAM_DEM_TCP_NOM_APE_TUT"));
      res.add(h);
    }
    return res;
  }

  /** dd/MM/yyyy... as yyyyMMdd. */
  private static String orden(String fecha) {
    return fecha.substring(6, 10) + fecha.substring(3, 5) + fecha.substring(0, 2);
  }

  public Map consultaNIFporID(InterfaceSesionUsuario isu, String perCod) throws ItinerarisException, SicasException, RemoteException {
    // El documento de la persona del código (y su indicador de bloqueo por agrupación); vacío si no existe.
    HashMap res = new HashMap();
    try {
      InfoPfs pfs = consultaPersonaFisicaCompleta(isu, perCod);
      if (pfs.getExiste()) {
        for (String k : new String[] {"CAM_PFS_COD", "CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC", "CAM_PFS_IND_BLOQ_AGR"}) res.put(k, pfs.get(k));
      }
    } catch (DatosException e) {
      throw new SicasException(e.getMessage());
    }
    return res;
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

  /** The person as held at fechaHistorico: the person's record keeps no dated copies, so the one held. */
  public InfoPfs consultaPfsAuditoria(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, String fechaHistorico) {
    try {
      return consultaPersonaFisicaCompleta(isu, tipoDoc, numDoc, letDoc);
    } catch (DatosException e) {
      InfoPfs res = new InfoPfs();
      res.addError("ERROR GENERAL DATOS");
      return res;
    }
  }


  public List consultarTutorsPFColProtegit(InterfaceSesionUsuario isu, HashMap hmConsulta) {
    // Los colectivos protegidos de la persona del documento con su demanda y su tutor actual.
    try {
      InfoPfs pfs = consultaPersonaFisicaCompleta(isu, (String) hmConsulta.get("CAM_PFS_TIP_DOC"), (String) hmConsulta.get("CAM_PFS_NUM_DOC"), (String) hmConsulta.get("CAM_PFS_LET_DOC"));
      if (!pfs.getExiste()) return new ArrayList();
      net.obj.InfoDem dem = net.intermediacion.demanda.local.DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(isu),
          (String) pfs.get("CAM_PFS_TIP_DOC"), (String) pfs.get("CAM_PFS_NUM_DOC"), (String) pfs.get("CAM_PFS_LET_DOC"));
      return local.datos.DatosTutores.filasDemanda(pfs, dem);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public List consultarTutorsPFColProtegitParam(InterfaceSesionUsuario isu, Map hDatosPantalla, List entidadesSegunAmbito) {
    // Las filas de consultarTutorsPFColProtegit de todas las demandas de las entidades del ámbito
    // (todas si es null) que cumplen los criterios dados: entidad de adscripción
    // CAM_DEM_ID_ENT_GES_IA, colectivo CAM_DEM_TCP_CRI_COD_COL_PRO y tutor CAM_DEM_TCP_CRI_ID_TUT.
    List res = new ArrayList();
    try {
      for (Object o : net.intermediacion.demanda.local.DemandaConsultas.getInstancia().leeDemandas(UtilidadesDatos.getInstancia().getConnection(isu), null)) {
        net.obj.InfoDem dem = (net.obj.InfoDem) o;
        Object eg = dem.get("CAM_DEM_ID_ENT_GES_IA");
        if (entidadesSegunAmbito != null && !entidadesSegunAmbito.contains(eg)) continue;
        if (lleno(hDatosPantalla.get("CAM_DEM_ID_ENT_GES_IA")) && !hDatosPantalla.get("CAM_DEM_ID_ENT_GES_IA").equals(eg)) continue;
        InfoPfs pfs = consultaPersonaFisicaCompleta(isu, (String) dem.get("CAM_PFS_COD"));
        for (Object f : local.datos.DatosTutores.filasDemanda(pfs, dem)) {
          Map fila = (Map) f;
          if (lleno(hDatosPantalla.get("CAM_DEM_TCP_CRI_COD_COL_PRO")) && !hDatosPantalla.get("CAM_DEM_TCP_CRI_COD_COL_PRO").equals(fila.get("CAM_PFS_COD_COL_PRO"))) continue;
          if (lleno(hDatosPantalla.get("CAM_DEM_TCP_CRI_ID_TUT")) && !hDatosPantalla.get("CAM_DEM_TCP_CRI_ID_TUT").equals(fila.get("CAM_DEM_TCP_ID_TUT"))) continue;
          res.add(fila);
        }
      }
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
    return res;
  }

  private static boolean lleno(Object o) {
    return o != null && o.toString().trim().length() > 0;
  }

  public void dessasignarTutorDemColProtegit(InterfaceSesionUsuario isu, List listInfo) {
    // Cierra hoy la asignación actual del colectivo protegido de cada fila.
    for (Object o : listInfo) {
      Map fila = (Map) o;
      local.datos.DatosTutores.cierra((String) fila.get("CAM_PFS_COD"), (String) fila.get("CAM_PFS_COD_COL_PRO"), isu.getIdUsuario());
    }
  }

  public boolean estaActiva(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu) throws DatosException {
    // A person on file is active.
    return consultaPersonaFisicaCompleta(isu, tipoDoc, numDoc, letDoc).getExiste();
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
        if (pfs.getExiste()) pfs.put("CAM_PFS_IND_EXI_LOC", "S");
        // Own demand: the person has a demand in this module (DEM_DEMANDA), "S" or "N".
        if (pfs.getExiste()) pfs.put("CAM_PFS_DEM_PROP", UtilidadesDatos.filas(con, false, "SELECT 1 FROM DEM_DEMANDA WHERE CAM_PFS_COD = ?", pfs.get("CAM_PFS_COD")).isEmpty() ? "N" : "S");
        pfs.setInterfaceTV(isu);
        return pfs;
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  public boolean isPfsNOConfidencialAccesibleGestor(InfoPfs infoPfs, InterfaceSesionUsuario isu) {
    // El usuario puede gestionar la persona protegida no confidencial si es tutor vigente de
    // alguno de sus colectivos protegidos.
    for (Object o : local.datos.DatosTutores.tutores(null, true)) {
      Map t = (Map) o;
      if (!String.valueOf(isu.getIdUsuario()).equals(t.get("CAM_SEG_USR_ID"))) continue;
      for (Object c : net.obj.UtilesInfo.obtenerItemsNoBorrados(infoPfs.getCondicionesEspeciales())) {
        String col = (String) ((Map) c).get("CAM_PFS_COD_COL_PRO");
        if (!local.datos.DatosTutores.filas("SELECT 1 FROM SEG_TUTOR_COL_PRO WHERE CAM_SEG_USR_ID = ? AND CAM_PFS_COD_COL_PRO = ?", t.get("CAM_SEG_USR_ID"), col).isEmpty()) return true;
      }
    }
    return false;
  }

  public void modificarTutorDemColProtegit(InterfaceSesionUsuario isu, List listInfo) {
    // El tutor anterior queda en el historial (cerrado hoy) y el nuevo pasa a ser el actual.
    for (Object o : listInfo) local.datos.DatosTutores.asigna((Map) o, isu.getIdUsuario());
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

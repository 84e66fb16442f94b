// Stand-in for the demand data tier's session facade: reads and writes the demand tables (H2).
package net.intermediacion.demanda;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.ejb.RemoveException;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.local.DemandaConsultas;
import net.intermediacion.demanda.local.DemandaItinerarios;
import net.intermediacion.demanda.local.DemandaServicios;
import net.intermediacion.demanda.local.DemandaSituacion;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoAgrupacionPFS;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoDispEsp;
import net.obj.InfoItinAnulat;
import net.obj.InfoItinRegSocServer;
import net.obj.InfoItinServer;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.obj.InfoSerRec;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;
import net.util.SicasException;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;

public class EJBFachadaDemanda {
  /** Writes the PIN (CAM_CCAA_DEM_PIN) on the demand of the document per_tip_doc/per_num_doc/per_let_doc. */
  public void actualitzacioPin(InterfaceSesionUsuario isu, Map idDem, String szPIN) {
    try {
      Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, (String) idDem.get("per_tip_doc"), (String) idDem.get("per_num_doc"), (String) idDem.get("per_let_doc"));
      if (!dem.getExiste()) throw new IllegalArgumentException("No hay demanda para " + idDem);
      dem.put("CAM_CCAA_DEM_PIN", szPIN);
      net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
    } catch (DatosException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public InfoList adequacioLogicaSituAdmi(InfoDem mDemAAct, List lstHistResu, InterfaceSesionUsuario isu) {
    try {
      return DemandaSituacion.getInstancia().adecuaHistorial(lstHistResu);
    } catch (FechaException e) {
      InfoList res = new InfoList();
      res.addError("ERROR GENERAL VALIDACION");
      return res;
    }
  }

  public InfoAgrupacionPFS agrupacionObtenerDemandaPrevalenciaLocal(InterfaceSesionUsuario isu, InfoAgrupacionPFS infoAgru) {
    try {
      DemandaSituacion.getInstancia().prevalente(infoAgru);
    } catch (FechaException e) {
      infoAgru.addError("ERROR GENERAL DATOS");
    }
    return infoAgru;
  }

  /**
   * Records here, as a candidate (kept only in this community's file, not sent to the national
   * system that already holds it), the demand of a person inscribed in another community; the person
   * must be on file (PFS_NO_EXISTE) and have no demand here yet (DEMANDA_YA_EXISTE).
   */
  public InfoDem altaCandidata(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu) {
    InfoDem dem = (InfoDem) oInfoDemDatos.clone();
    try {
      Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
      String tip = (String) dem.get("CAM_PFS_TIP_DOC"), num = (String) dem.get("CAM_PFS_NUM_DOC"), let = (String) dem.get("CAM_PFS_LET_DOC");
      String perCod = (String) new net.intermediacion.personaFisica.EJBFachadaPersonaFisica().consultaPersonaFisicaCompleta(isu, tip, num, let).get("CAM_PFS_COD");
      if (perCod == null) {
        dem.addError("PFS_NO_EXISTE");
        return dem;
      }
      if (DemandaConsultas.getInstancia().leeDemanda(conn, tip, num, let).getExiste()) {
        dem.addError("DEMANDA_YA_EXISTE");
        return dem;
      }
      consolidaListas(dem);
      dem.put("CAM_PFS_COD", perCod);
      dem.put("CAM_DEM_IDE_DEM", perCod);
      anotaEstado(dem, null);
      net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
      dem.setExiste(true);
      dem.setInterfaceTV(isu);
      return dem;
    } catch (DatosException e) {
      dem.addError("ERROR GENERAL DATOS");
      return dem;
    }
  }

  /** Registers the general situation report requested (DEM_CERTIFICADO, TIPO INF_GEN_SIT); true when written. */
  public boolean altaCertificadoIntegrado(HashMap datos, InterfaceSesionUsuario isu) {
    return registraCertificado("INF_GEN_SIT", datos, isu);
  }

  /** One row of DEM_CERTIFICADO with the certificate's data map. */
  private static boolean registraCertificado(String tipo, HashMap datos, InterfaceSesionUsuario isu) {
    try (java.sql.PreparedStatement ps = UtilidadesDatos.getInstancia().getConnection(isu).prepareStatement(
        "INSERT INTO DEM_CERTIFICADO (TIPO, CAM_PFS_COD, CAM_PFS_TIP_DOC, CAM_PFS_NUM_DOC, CAM_PFS_LET_DOC, GCC_ID, FEC_SOLI, ES_DONO, AUD_USR_ID, DATOS)"
        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
      String[] claves = {"PER_COD", "PER_TIP_DOC", "PER_NUM_DOC", "PER_LET_DOC", "GCC_ID", "FEC_SOLI", "ES_DONO", "AUD_USR_ID"};
      ps.setString(1, tipo);
      for (int i = 0; i < claves.length; i++) ps.setString(i + 2, datos.get(claves[i]) == null ? null : datos.get(claves[i]).toString());
      ps.setBytes(10, UtilidadesDatos.serializa(datos));
      return ps.executeUpdate() == 1;
    } catch (java.sql.SQLException | DatosException e) {
      throw new IllegalStateException("DEM_CERTIFICADO: " + e.getMessage(), e);
    }
  }

  public InfoDem altaCompleta(InfoDem oInfoDemPantalla, boolean esCancelada, boolean tieneHistorico, InterfaceSesionUsuario isu) {
    return alta(oInfoDemPantalla, esCancelada, isu);
  }

  /**
   * Inscription of a demand (every kind): the demand of the person with the document, its lists as
   * stored (rows deleted on screen dropped, the rest consulted). A person not on file, or a demand
   * already on file that is not the cancelled one being inscribed again, comes back with an error.
   */
  InfoDem alta(InfoDem oInfoDemPantalla, boolean esCancelada, InterfaceSesionUsuario isu) {
    InfoDem dem = (InfoDem) oInfoDemPantalla.clone();
    try {
      Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
      String tip = (String) dem.get("CAM_PFS_TIP_DOC"), num = (String) dem.get("CAM_PFS_NUM_DOC"), let = (String) dem.get("CAM_PFS_LET_DOC");
      String perCod = (String) new net.intermediacion.personaFisica.EJBFachadaPersonaFisica().consultaPersonaFisicaCompleta(isu, tip, num, let).get("CAM_PFS_COD");
      if (perCod == null) {
        dem.addError("PFS_NO_EXISTE");
        return dem;
      }
      InfoDem guardada = DemandaConsultas.getInstancia().leeDemanda(conn, tip, num, let);
      if (guardada.getExiste() && !esCancelada && !"N".equals(guardada.get("CAM_DEM_EST_DEM"))) {
        dem.addError("DEMANDA_YA_EXISTE");
        return dem;
      }
      consolidaListas(dem);
      dem.put("CAM_PFS_COD", perCod);
      dem.put("CAM_DEM_IDE_DEM", perCod);
      if (guardada.getExiste()) dem.put("AGR_DEM_HIS_EST", lista(guardada, "AGR_DEM_HIS_EST"));
      anotaEstado(dem, (String) guardada.get("CAM_DEM_EST_DEM"));
      DemandaSituacion.getInstancia().abreHistorial(dem);
      net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
      net.intermediacion.demanda.local.DemandaNacional.graba(conn, dem);
      dem.setProcedencia(net.obj.InfoBase.PROCEDENCIA_CCAA);
      dem.setInterfaceTV(isu);
      return dem;
    } catch (DatosException e) {
      dem.addError("ERROR GENERAL DATOS");
      return dem;
    }
  }

  /**
   * The demand's lists as stored: rows marked deleted (CAM_ESTADO 2) dropped, the others consulted
   * (0); the last contract shown with it is the contracts' (CTR_CONTRATO), not kept in the demand.
   */
  static void consolidaListas(InfoDem dem) {
    dem.remove("AGR_ULTIMO_CONTRATO");
    for (Object o : new ArrayList(dem.entrySet())) {
      Map.Entry e = (Map.Entry) o;
      if (!String.valueOf(e.getKey()).startsWith("AGR_") || !(e.getValue() instanceof List)) continue;
      ArrayList filas = new ArrayList();
      for (Object f : (List) e.getValue()) {
        if (f instanceof Map && UtilesInfo.BORRADO.equals(((Map) f).get("CAM_ESTADO"))) continue;
        if (f instanceof Map) {
          f = new HashMap((Map) f);
          ((Map) f).put("CAM_ESTADO", UtilesInfo.CONSULTADO);
        }
        filas.add(f);
      }
      dem.put(e.getKey(), filas);
    }
  }

  /** Records the DARDE data of a renewal (DEM_DARDO) and returns them with their CAM_DARDO_ID. */
  public HashMap altaDARDO012(HashMap hsDardo, InterfaceSesionUsuario isu) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    try (java.sql.PreparedStatement ps = conn.prepareStatement(
        "INSERT INTO DEM_DARDO (CAM_PFS_COD, CAM_DARDO_PET_DARD, FEC_ALTA, DATOS) VALUES (?, ?, ?, ?)", new String[] {"CAM_DARDO_ID"})) {
      ps.setObject(1, hsDardo.get("CAM_PFS_COD"));
      ps.setObject(2, hsDardo.get("CAM_DARDO_PET_DARD"));
      ps.setString(3, new Fecha().toString());
      ps.setBytes(4, UtilidadesDatos.serializa(hsDardo));
      ps.executeUpdate();
      try (java.sql.ResultSet rs = ps.getGeneratedKeys()) {
        if (rs.next()) hsDardo.put("CAM_DARDO_ID", rs.getString(1));
      }
      return hsDardo;
    } catch (java.sql.SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  public InfoDem altaHistDemaRemoto(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu, String sTipoHistorial, ArrayList alHistorial) {
    return historialRemoto(oInfoDemDatos, isu, sTipoHistorial, alHistorial, "ALTA");
  }

  /** The national system's histories of the demand's person (its stand-in's table), changed by operacion ALTA, MODIF or BAIXA. */
  private InfoDem historialRemoto(InfoDem dem, InterfaceSesionUsuario isu, String tipo, ArrayList filas, String operacion) {
    try {
      return DemandaSituacion.getInstancia().historialNacional(UtilidadesDatos.getInstancia().getConnection(isu), dem, tipo, filas, operacion);
    } catch (DatosException e) {
      InfoDem res = new InfoDem();
      res.addError("ERROR GENERAL DATOS");
      return res;
    }
  }

  public InfoDem altaOtrosServ(InfoDem oInfoDemPantalla, boolean esCancelada, boolean tieneHistorico, InterfaceSesionUsuario isu) {
    return alta(oInfoDemPantalla, esCancelada, isu);
  }

  public InfoDem altaRapida(InfoDem oInfoDemPantalla, boolean esCancelada, boolean tieneHistorico, InterfaceSesionUsuario isu) {
    return alta(oInfoDemPantalla, esCancelada, isu);
  }

  public InfoDem altaRelacionsDemandaConveni(InfoDem iDemAltas, InterfaceSesionUsuario isu) {
    // Da de alta la relación de cada demanda de AGR_DEM_IDE_DEM con el convenio CAM_CNV_COD,
    // con sus indicadores. Una persona sin demanda (ERDEM0081) o ya relacionada con el convenio
    // desde esa fecha (ERDEM0080) queda en los errores como {ERROR, CAM_DEM_IDE_DEM, CAM_CNV_COD}.
    List altas = (List) iDemAltas.get("AGR_DEM_IDE_DEM");
    ArrayList errores = new ArrayList();
    try {
      Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
      for (Object o : altas) {
        Map d = (Map) o;
        String perCod = (String) d.get("CAM_PFS_COD");
        String cnv = (String) d.get("CAM_CNV_COD");
        String error = null;
        if (perCod == null || DemandaConsultas.getInstancia().leeDemandas(conn, "CAM_PFS_COD = ?", perCod).isEmpty()) error = "ERDEM0081";
        else if (!local.datos.DatosTutores.filas("SELECT 1 FROM DEM_REL_CONVENI WHERE CAM_PFS_COD = ? AND CAM_CNV_COD = ? AND CAM_CONV_FEC_INI = ?",
            perCod, cnv, d.get("CAM_CONV_FEC_INI")).isEmpty()) error = "ERDEM0080";
        if (error != null) {
          HashMap e = new HashMap();
          e.put("ERROR", error);
          e.put("CAM_DEM_IDE_DEM", d.get("CAM_DEM_IDE_DEM"));
          e.put("CAM_CNV_COD", cnv);
          errores.add(e);
          continue;
        }
        try (java.sql.PreparedStatement ps = conn.prepareStatement("INSERT INTO DEM_REL_CONVENI (CAM_PFS_COD, CAM_CNV_COD, CAM_CONV_FEC_INI, CAM_CONV_SIT,"
            + " CAM_CONV_CAU_SIT, CAM_CONV_FEC_SIT, CAM_CONV_FEC_REA, CAM_CONVOCATORIA, CAM_CODI_COL_ESPF_AGEN, CAM_CONV_DIA_DESOC, IND_NIV_01, CAM_SEG_ETG_ID, DATOS)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '0', ?, ?)")) {
          String[] campos = {"CAM_PFS_COD", "CAM_CNV_COD", "CAM_CONV_FEC_INI", "CAM_CONV_SIT", "CAM_CONV_CAU_SIT", "CAM_CONV_FEC_SIT", "CAM_CONV_FEC_REA",
            "CAM_CONVOCATORIA", "CAM_CODI_COL_ESPF_AGEN", "CAM_CONV_DIA_DESOC"};
          for (int i = 0; i < campos.length; i++) ps.setObject(i + 1, d.get(campos[i]) == null ? null : d.get(campos[i]).toString());
          ps.setString(11, isu.getIdEntidadGestora());
          ps.setBytes(12, UtilidadesDatos.serializa(new HashMap(d)));
          ps.executeUpdate();
        }
      }
    } catch (java.sql.SQLException | DatosException e) {
      iDemAltas.addError("ERROR GENERAL DATOS");
      return iDemAltas;
    }
    iDemAltas.setErrores(errores);
    return iDemAltas;
  }

  public InfoDem altaServPrev(InfoDem oInfoDemPantalla, boolean esCancelada, boolean tieneHistorico, InterfaceSesionUsuario isu) {
    return alta(oInfoDemPantalla, esCancelada, isu);
  }

  /**
   * Inscription here of a demand transferred from another community (no demand of the person kept
   * here): as alta, kept here and recorded in the national system with its new entity and UAG.
   */
  public InfoDem altaTraslado(InfoDem oInfoDemDatos, String uagInscripcionAnt, Set datosG1Modif, InterfaceSesionUsuario isu) throws DatosException {
    return alta(oInfoDemDatos, false, isu);
  }

  /**
   * Annotates in the stored demand the economic activity (CAM_DEM_ACT_ECO_TRA, CAM_DEM_CUE_COT_ACT_ECO)
   * the national system holds (SIS_ACT_ECO) and records the annotation there (CAM_DEM_FEC_ANO_ACT_ECO).
   * When the activity sent differs from the national system's, it refuses: DatosException
   * "INDICADORES DIFERENTES". A demand not on file comes back with NO_EXISTE.
   */
  public InfoDem anotarActividadEconomica(InterfaceSesionUsuario isu, InfoDem oInfoDemDatos) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(con, (String) oInfoDemDatos.get("CAM_PFS_TIP_DOC"),
        (String) oInfoDemDatos.get("CAM_PFS_NUM_DOC"), (String) oInfoDemDatos.get("CAM_PFS_LET_DOC"));
    if (!dem.getExiste()) {
      dem.addError("NO_EXISTE");
      return dem;
    }
    InfoDem nacional = consultarActividadEconomicaRemoto(isu, oInfoDemDatos, null, null);
    if (!java.util.Objects.equals(nacional.get("CAM_DEM_ACT_ECO_TRA"), oInfoDemDatos.get("CAM_DEM_ACT_ECO_TRA"))
        || !java.util.Objects.equals(nacional.get("CAM_DEM_CUE_COT_ACT_ECO"), oInfoDemDatos.get("CAM_DEM_CUE_COT_ACT_ECO"))) {
      throw new DatosException("INDICADORES DIFERENTES");
    }
    String ara = new Fecha().toString();
    dem.put("CAM_DEM_ACT_ECO_TRA", nacional.get("CAM_DEM_ACT_ECO_TRA"));
    dem.put("CAM_DEM_CUE_COT_ACT_ECO", nacional.get("CAM_DEM_CUE_COT_ACT_ECO"));
    dem.put("CAM_DEM_FEC_ANO_ACT_ECO", ara);
    net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(con, dem);
    try (java.sql.PreparedStatement ps = con.prepareStatement("UPDATE SIS_ACT_ECO SET FEC_ANOTACION = ? WHERE CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ? AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '')")) {
      ps.setString(1, ara);
      ps.setString(2, (String) dem.get("CAM_PFS_TIP_DOC"));
      ps.setString(3, (String) dem.get("CAM_PFS_NUM_DOC"));
      ps.setString(4, (String) dem.get("CAM_PFS_LET_DOC"));
      ps.executeUpdate();
    } catch (java.sql.SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    dem.setInterfaceTV(isu);
    return dem;
  }

  public InfoItinServer anularItinerari(InterfaceSesionUsuario isu, InfoItinServer itinerari) throws ItinerarisException, RemoteException {
    return anularItinerari(isu, itinerari, true);
  }

  public InfoItinServer anularItinerari(InterfaceSesionUsuario isu, InfoItinServer infoItinServer, boolean bOutBound) throws ItinerarisException, RemoteException {
    try {
      return DemandaItinerarios.anula(infoItinServer, isu);
    } catch (DatosException e) {
      infoItinServer.addError(e.getMessage());
      return infoItinServer;
    }
  }

  public InfoDem bloqueoRenovacion(InfoDem oInfoDem, InterfaceSesionUsuario isu) {
    try {
      return DemandaSituacion.getInstancia().bloqueaRenovacion(UtilidadesDatos.getInstancia().getConnection(isu), oInfoDem, isu.getIdEntidadGestora());
    } catch (DatosException e) {
      InfoDem res = new InfoDem();
      res.addError("ERROR GENERAL DATOS");
      return res;
    }
  }

  public void borraDemandasSancionablesNoEnviadasWS(InterfaceSesionUsuario isu, List ids) throws DatosException {
    net.intermediacion.demanda.local.DemandaSanciones.getInstancia().esborraPendentsWS(isu, ids);
  }

  /** Empties the history of administrative situation (AGR_DEM_HIS_SIT_ADM) of the demand's person. */
  public void borradoTotalHistSitAdm(InfoDem dema, InterfaceSesionUsuario isu) throws DatosException {
    cambiaHistorial((String) dema.get("CAM_PFS_COD"), DemandaSituacion.HIS_SIT_ADM, null, null, isu);
  }


  /** Empties the history of annulled administrative situations (AGR_DEM_HIS_SIT_ADM_ANU) of the demand's person. */
  public void borradoTotalHistSitAdmAnul(InfoDem dema, InterfaceSesionUsuario isu) throws DatosException {
    cambiaHistorial((String) dema.get("CAM_PFS_COD"), "AGR_DEM_HIS_SIT_ADM_ANU", null, null, isu);
  }

  /**
   * The person's demand's list under clave: emptied when fila is null; else the row whose field
   * campoClave equals fila's replaced by it (campoClave given), or fila added (campoClave null).
   * The row stored comes back; ERDEM0081 (DatosException) when the person has no demand.
   */
  private static HashMap cambiaHistorial(String perCod, String clave, Map fila, String campoClave, InterfaceSesionUsuario isu) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    ArrayList dems = perCod == null ? new ArrayList() : DemandaConsultas.getInstancia().leeDemandas(con, "CAM_PFS_COD = ?", perCod);
    if (dems.isEmpty()) throw new DatosException("ERDEM0081");
    InfoDem dem = (InfoDem) dems.get(0);
    List his = DemandaSituacion.historiales(dem, clave);
    HashMap nueva = fila == null ? null : new HashMap(fila);
    if (nueva == null) his.clear();
    else if (campoClave == null) his.add(nueva);
    else {
      boolean hecho = false;
      for (int i = 0; i < his.size() && !hecho; i++) {
        if (nueva.get(campoClave) != null && nueva.get(campoClave).equals(((Map) his.get(i)).get(campoClave))) {
          HashMap h = new HashMap((Map) his.get(i));
          h.putAll(nueva);
          his.set(i, h);
          nueva = h;
          hecho = true;
        }
      }
      if (!hecho) throw new DatosException("ERDEM0002");
    }
    net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(con, dem);
    return nueva;
  }


  /**
   * Deletes the expired specific availabilities and takes them out of the demands that hold them;
   * returns those that could not be deleted (no longer on file).
   */
  public ArrayList borrarDispEspeCaducadas(InterfaceSesionUsuario isu, List dispIni) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    ArrayList ko = new ArrayList();
    for (Object o : dispIni) {
      InfoDispEsp disp = (InfoDispEsp) o;
      String cod = (String) disp.get("CAM_DIS_ESP_COD_DIS_ESP");
      try (java.sql.PreparedStatement ps = con.prepareStatement("DELETE FROM DEM_DISP_ESP WHERE CAM_DIS_ESP_COD_DIS_ESP = ?")) {
        ps.setString(1, cod);
        if (ps.executeUpdate() == 0) {
          ko.add(disp);
          continue;
        }
      } catch (java.sql.SQLException e) {
        throw UtilidadesDatos.datos(e);
      }
      for (Object d : demandasConDisponibilidadEspecifica(con, cod)) {
        InfoDem dem = (InfoDem) d;
        ArrayList resto = new ArrayList();
        for (Object fila : dem.getDisponibilidadesEspecificas()) {
          if (!cod.equals(((Map) fila).get("CAM_DEM_COD_DIS_ESP"))) resto.add(fila);
        }
        dem.put("AGR_DEM_DIS_ESP", resto);
        net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(con, dem);
      }
    }
    return ko;
  }

  /** The demands that hold the specific availability in their list. */
  private List demandasConDisponibilidadEspecifica(Connection con, String codDispEsp) throws DatosException {
    List res = new ArrayList();
    for (Object o : DemandaConsultas.getInstancia().leeDemandas(con, null)) {
      InfoDem dem = (InfoDem) o;
      for (Object fila : dem.getDisponibilidadesEspecificas()) {
        if (codDispEsp != null && codDispEsp.equals(((Map) fila).get("CAM_DEM_COD_DIS_ESP"))) {
          res.add(dem);
          break;
        }
      }
    }
    return res;
  }

  /** Deletes the send queue record; DatosException when it is no longer there. */
  public void borrarRegistreCuaEnv(InterfaceSesionUsuario isu, HashMap itRegistre) throws DatosException {
    try (java.sql.PreparedStatement ps = UtilidadesDatos.getInstancia().getConnection(isu).prepareStatement(
        "DELETE FROM COM_BUZON_SALIDA WHERE ORIGEN = 'ENVIO' AND ID = ?")) {
      ps.setLong(1, Long.parseLong((String) itRegistre.get("CAM_SOL_SEC")));
      if (ps.executeUpdate() == 0) throw new DatosException("ERROR GENERAL DATOS");
    } catch (java.sql.SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  public InfoSerRec borrarServiciosRecibidos(InfoSerRec servicio, InterfaceSesionUsuario isu) {
    try {
      return DemandaServicios.borra(servicio, isu);
    } catch (DatosException e) {
      servicio.addError(e.getMessage());
      return servicio;
    }
  }

  public Integer cargarDemandasSancionablesNoAsistCites(InterfaceSesionUsuario isu, List errores) throws DatosException, RemoteException {
    return net.intermediacion.demanda.local.DemandaSanciones.getInstancia().carga(net.intermediacion.demanda.local.DemandaSanciones.CITA, isu, errores);
  }

  public Integer cargarDemandasSancionablesNoRenovacio(InterfaceSesionUsuario isu, List errores) throws DatosException {
    return net.intermediacion.demanda.local.DemandaSanciones.getInstancia().carga(net.intermediacion.demanda.local.DemandaSanciones.NO_RENOVACIO, isu, errores);
  }

  public Integer cargarDemandasSancionablesServicios(InterfaceSesionUsuario isu, List errores) throws DatosException, RemoteException {
    return net.intermediacion.demanda.local.DemandaSanciones.getInstancia().carga(net.intermediacion.demanda.local.DemandaSanciones.SERVEI, isu, errores);
  }

  public InfoList confirmarAgrupacionManualHistorial(InfoDem mDemAAct, List lstHistResu, InterfaceSesionUsuario isu) {
    try {
      return DemandaSituacion.getInstancia().confirmaHistorial(UtilidadesDatos.getInstancia().getConnection(isu), mDemAAct, lstHistResu);
    } catch (DatosException | FechaException e) {
      InfoList res = new InfoList();
      res.addError("ERROR GENERAL DATOS");
      return res;
    }
  }

  /**
   * The relations of demands with agreements that the logged user's managing entity registered
   * (DEM_REL_CONVENI.CAM_SEG_ETG_ID) go at index 1 of the process data, each with its agreement's
   * code, person, situation (CAM_CONV_SIT) and dates (CAM_CNV_FEC_INI the relation's start,
   * CAM_CNV_FEC_FIN its end CAM_CONV_FEC_REA, or none); index 0 keeps what it had.
   */
  public InfoProceso consultaDemandaConvenioPorUsuario(InfoProceso ip, InterfaceSesionUsuario isu) {
    ArrayList res = new ArrayList();
    for (HashMap f : local.datos.DatosTutores.filas("SELECT CAM_CNV_COD, CAM_CONV_SIT, CAM_CONV_FEC_INI, CAM_CONV_FEC_REA, CAM_PFS_COD"
        + " FROM DEM_REL_CONVENI WHERE CAM_SEG_ETG_ID = ? ORDER BY CAM_CONV_FEC_INI", isu.getIdEntidadGestora())) {
      HashMap conv = new HashMap();
      conv.put("CAM_CNV_COD", f.get("CAM_CNV_COD"));
      conv.put("CAM_PFS_COD", f.get("CAM_PFS_COD"));
      conv.put("CAM_CONV_SIT", f.get("CAM_CONV_SIT"));
      conv.put("CAM_CNV_FEC_INI", f.get("CAM_CONV_FEC_INI"));
      conv.put("CAM_CNV_FEC_FIN", f.get("CAM_CONV_FEC_REA"));
      res.add(conv);
    }
    List datos = ip.getDatos();
    while (datos.size() < 1) datos.add(null);
    if (datos.size() > 1) datos.set(1, res); else datos.add(res);
    return ip;
  }

  public HashMap consultaDemandantesBolsaCentro(String idBC, InterfaceSesionUsuario isu) {
    // Demandas de la bolsa de centro por situación administrativa: A, B y S (Integer).
    HashMap res = new HashMap();
    res.put("A", Integer.valueOf(0));
    res.put("B", Integer.valueOf(0));
    res.put("S", Integer.valueOf(0));
    for (Object o : demandasDeBolsaCentro(idBC, isu)) {
      Object sit = ((InfoDem) o).get("CAM_DEM_COD_SIT_ACT");
      if (res.containsKey(sit)) res.put(sit, Integer.valueOf(((Integer) res.get(sit)).intValue() + 1));
    }
    return res;
  }

  public ArrayList consultaDemandasBajaAutoPorDemandaIncompleta(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      String dias = isu.getValor("DMD_DIES_DEM_INCOMPL");
      return DemandaSituacion.getInstancia().incompletas(UtilidadesDatos.getInstancia().getConnection(isu), numMaxRegistros, dias == null ? 0 : Integer.parseInt(dias.trim()));
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public ArrayList consultaDemandasBajaAutoPorFinDisponibilidad(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      return DemandaSituacion.getInstancia().finDisponibilidad(UtilidadesDatos.getInstancia().getConnection(isu), numMaxRegistros);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public ArrayList consultaDemandasBajaAutoPorFinPeriodoERE(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      return DemandaSituacion.getInstancia().finPeriodoEre(UtilidadesDatos.getInstancia().getConnection(isu), numMaxRegistros);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public ArrayList consultaDemandasBajaAutoPorNoRenovacion(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso, int diasRenovacion) {
    try {
      return DemandaSituacion.getInstancia().noRenovadas(UtilidadesDatos.getInstancia().getConnection(isu), numMaxRegistros, diasRenovacion);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public ArrayList consultaDemandasBajaAutoPorNoRenovarPermTrabajo(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      return DemandaSituacion.getInstancia().permisoCaducado(UtilidadesDatos.getInstancia().getConnection(isu), numMaxRegistros, perCod -> {
        try {
          return new net.intermediacion.personaFisica.EJBFachadaPersonaFisica().consultaPersonaFisicaCompleta(isu, perCod);
        } catch (DatosException e) {
          return null;
        }
      });
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public ArrayList consultaDemandasCambioCausaSuspPorFinDisponibilidad(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      return DemandaSituacion.getInstancia().finDisponibilidadSuspension(UtilidadesDatos.getInstancia().getConnection(isu), numMaxRegistros);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public ArrayList consultaDemandasEREParaHistorizar(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      return DemandaSituacion.getInstancia().ereParaHistorizar(UtilidadesDatos.getInstancia().getConnection(isu), numMaxRegistros);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The demands the entity manages (see gestora), by person code. */
  public ArrayList consultaDemandasEntidadGestora(String idEntidadOrigen, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      ArrayList demandas = new ArrayList();
      for (Object o : DemandaConsultas.getInstancia().leeDemandas(UtilidadesDatos.getInstancia().getConnection(isu), null)) {
        if (idEntidadOrigen != null && idEntidadOrigen.equals(gestora((InfoDem) o))) demandas.add(o);
      }
      return demandas;
    } catch (DatosException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** The entity that manages the demand: the one it was reassigned to, else the one it is inscribed in. */
  static Object gestora(InfoDem dem) {
    return dem.get("CAM_DEM_ID_ENT_GES_GES") != null ? dem.get("CAM_DEM_ID_ENT_GES_GES") : dem.get("CAM_DEM_ID_ENT_GES_IA");
  }

  public ArrayList consultaDemandasReactivaAutoPorFinSuspension(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      return DemandaSituacion.getInstancia().finSuspension(UtilidadesDatos.getInstancia().getConnection(isu), numMaxRegistros);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public List consultaDemandasSancionablesNoEnviadasWS(InterfaceSesionUsuario isu, String perCod, List tipusSanc, List serveis) throws DatosException {
    return net.intermediacion.demanda.local.DemandaSanciones.getInstancia().consultaNoEnviadesWS(isu, perCod, tipusSanc, serveis);
  }

  public List consultaDemandasSancionalesNoEnviadas(InterfaceSesionUsuario isu, String clave, HashMap dades) throws DatosException {
    return net.intermediacion.demanda.local.DemandaSanciones.getInstancia().consultaNoEnviades(isu, dades);
  }

  public List consultaDemandasSituacioAdministrativaSuspencio(int diasFiVigencia, int numMaxRegistros, InterfaceSesionUsuario isu) throws DatosException, RemoteException {
    return DemandaSituacion.getInstancia().suspensionAutorizacionCaducada(UtilidadesDatos.getInstancia().getConnection(isu), numMaxRegistros, diasFiVigencia, perCod -> {
      try {
        return new net.intermediacion.personaFisica.EJBFachadaPersonaFisica().consultaPersonaFisicaCompleta(isu, perCod);
      } catch (DatosException e) {
        return null;
      }
    });
  }

  public List consultaDireccionamientosDem(String tipoDoc, String numDoc, String letDoc, String entidadGestora, String fechaCita, InterfaceSesionUsuario isu) {
    return net.intermediacion.demanda.local.DireccionamientosBD.consulta(net.intermediacion.demanda.local.DireccionamientosBD.POR_PERSONA
        + " AND CAM_DIR_ID_ETG_CIT = ? AND CAM_DIR_FEC_CIT = ?", tipoDoc, numDoc, letDoc, entidadGestora,
        net.intermediacion.demanda.local.DireccionamientosBD.momento(fechaCita));
  }

  public InfoItinServer consultaItinerariPerServei(InterfaceSesionUsuario isu, InfoSerRecServer servei) {
    // The person's itinerary of the service's code (or SEPE code) whose period holds the service's phase date.
    InfoItinServer filtro = new InfoItinServer();
    filtro.setPerCod(servei.get("CAM_PFS_COD") == null ? null : Long.valueOf(String.valueOf(servei.get("CAM_PFS_COD"))));
    InfoItinServer trobat = null;
    int n = 0;
    try {
      Fecha fecha = servei.getDataIniciPerFase();
      for (Object o : DemandaItinerarios.consulta(isu, filtro)) {
        InfoItinServer i = (InfoItinServer) o;
        boolean mateixCodi = servei.getCodiItinerariRegSOC() != null ? servei.getCodiItinerariRegSOC().equals(i.getItiRegSocCod())
            : servei.getIdSepeItin() != null && servei.getIdSepeItin().equals(i.getCodigoSpe());
        if (!mateixCodi) continue;
        Fecha fin = i.getDataFi() != null ? i.getDataFi() : i.getDataFiPrevista();
        if (fecha != null && ((i.getDataInici() != null && fecha.comparaFechas(i.getDataInici(), false) < 0) || (fin != null && fecha.comparaFechas(fin, false) > 0))) continue;
        trobat = i;
        n++;
      }
    } catch (DatosException | FechaException e) {
      InfoItinServer error = new InfoItinServer();
      error.addError("ERROR GENERAL DATOS");
      return error;
    }
    if (n == 1) return trobat;
    InfoItinServer error = new InfoItinServer();
    error.addError(n == 0 ? "IIT_DEM_NO_EXISTE" : "IIT_DEM_MULTIPLES");
    return error;
  }

  public HashMap consultaPerfilAccesRelDemCnv(String conveniCod, InterfaceSesionUsuario isu) {
    // El convenio (agencia, convocatoria) y el perfil de acceso del usuario a sus relaciones:
    // "M" (modificar) para la entidad que tiene relaciones registradas o ninguna aún, "C"
    // (consultar) para las demás. null si el convenio no existe.
    List<HashMap> f = local.datos.DatosTutores.filas("SELECT A.CON_COD, A.AGN_COD, A.AGN_NIF_DNI, C.CVT_COD FROM API_AGEN_CONV_INT A"
        + " LEFT JOIN API_CNVT_ALTR_INST C ON C.CVT_ID = A.CVT_ID WHERE A.CON_COD = ?", conveniCod);
    if (f.isEmpty()) return null;
    HashMap res = new HashMap();
    res.put("CAM_CNV_COD", conveniCod);
    res.put("CAM_AGN_COD", f.get(0).get("AGN_COD"));
    res.put("CAM_AGN_NIF_DNI", f.get(0).get("AGN_NIF_DNI"));
    res.put("CAM_CONVOCATORIA", f.get(0).get("CVT_COD"));
    List<HashMap> otras = local.datos.DatosTutores.filas("SELECT 1 FROM DEM_REL_CONVENI WHERE CAM_CNV_COD = ? AND CAM_SEG_ETG_ID <> ?", conveniCod, isu.getIdEntidadGestora());
    res.put("CAM_PERFIL_ACCES", otras.isEmpty() ? "M" : "C");
    return res;
  }

  public List consultaServeisActivitat(Map param, InterfaceSesionUsuario isu) {
    try {
      return DemandaServicios.serviciosActividad(param, isu);
    } catch (DatosException | FechaException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * The administrative situation (A, S, B...) that the demand of the person (info's CAM_PFS_COD)
   * had on the date: that of its latest history row (AGR_DEM_HIS_SIT_ADM) begun by then; "" when
   * none had begun.
   */
  public String consultaSituAdmiEnData(InterfaceSesionUsuario isu, InfoDem info, String fecha) throws FechaException, RemoteException {
    try {
      ArrayList dems = DemandaConsultas.getInstancia().leeDemandas(UtilidadesDatos.getInstancia().getConnection(isu), "CAM_PFS_COD = ?", info.get("CAM_PFS_COD"));
      if (dems.isEmpty()) return "";
      Fecha dia = new Fecha(fecha);
      dia.ponerHoraMinutoSegundo(23, 59, 59);
      ArrayList filas = DemandaSituacion.entre(DemandaSituacion.historiales((InfoDem) dems.get(0), DemandaSituacion.HIS_SIT_ADM), "CAM_DEM_HIS_SIT_ADM_FEC_INI", null, dia.fechaAString());
      for (Object o : filas) {
        Map f = (Map) o;
        if (!new Fecha((String) f.get("CAM_DEM_HIS_SIT_ADM_FEC_INI")).esNulo()) return (String) f.get("CAM_DEM_HIS_SIT_ADM_COD_SIT");
      }
      return "";
    } catch (DatosException e) {
      throw new RemoteException(e.getMessage());
    }
  }


  /** The person's demand with its control actions (AGR_DEM_ACC_CON), only those of tipoAccion (CAM_DEM_TIP_ACCIO) when given. */
  public InfoDem consultarAccionesControl(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String tipoAccion, String modulo, String proceso) throws DatosException {
    InfoDem dem = consultarLocal(tipoDoc, numDoc, letDoc, isu, false, modulo, proceso);
    if (tipoAccion != null && tipoAccion.length() > 0) {
      ArrayList acciones = new ArrayList();
      for (Object o : dem.getAccionesControl()) if (tipoAccion.equals(((Map) o).get("CAM_DEM_TIP_ACCIO"))) acciones.add(o);
      dem.setAccionesControl(acciones);
    }
    return dem;
  }

  /** The economic activity the national system holds for the demand's person (SIS_ACT_ECO); empty fields when none. */
  public InfoDem consultarActividadEconomicaRemoto(InterfaceSesionUsuario isu, InfoDem datos, String modulo, String proceso) throws DatosException {
    InfoDem res = new InfoDem();
    try (java.sql.PreparedStatement ps = UtilidadesDatos.getInstancia().getConnection(isu).prepareStatement(
        "SELECT CAM_DEM_ACT_ECO_TRA, CAM_DEM_CUE_COT_ACT_ECO FROM SIS_ACT_ECO WHERE CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ? AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '')")) {
      ps.setString(1, (String) datos.get("CAM_PFS_TIP_DOC"));
      ps.setString(2, (String) datos.get("CAM_PFS_NUM_DOC"));
      ps.setString(3, (String) datos.get("CAM_PFS_LET_DOC"));
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          res.put("CAM_DEM_ACT_ECO_TRA", rs.getString(1));
          res.put("CAM_DEM_CUE_COT_ACT_ECO", rs.getString(2));
          res.setExiste(true);
        }
      }
    } catch (java.sql.SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    return res;
  }

  public HashMap consultarColectivoEstadisticoDemanda(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, String codAutonoma, String fecha) {
    // Colectivo estadístico (SISPE) de la demanda en la fecha: demandante no ocupado
    // (CAM_DEM_DON_CAT "S") si estaba inscrita (CAM_DEM_FEC_INS no posterior) en alta con
    // situación laboral 01 (parado); "ERRORES" si no había demanda inscrita en la comunidad.
    HashMap res = new HashMap();
    try {
      InfoDem dem = consultarLocal(tipoDoc, numDoc, letDoc, isu, false, null, null);
      String ins = (String) dem.get("CAM_DEM_FEC_INS");
      if (!dem.getExiste() || fecha == null || (ins != null && aaaammdd(ins).compareTo(aaaammdd(fecha)) > 0)
          || (codAutonoma != null && dem.get("CAM_DEM_COD_AUT") != null && !codAutonoma.equals(dem.get("CAM_DEM_COD_AUT")))) {
        res.put("ERRORES", "NO_EXISTE");
        return res;
      }
      boolean parado = "A".equals(dem.get("CAM_DEM_COD_SIT_ACT")) && "01".equals(dem.get("CAM_DEM_COD_SIT_LAB_ACT"));
      res.put("CAM_DEM_DON_CAT", parado ? "S" : "N");
      res.put("CAM_DEM_FEC_COL", fecha);
      res.put("CAM_DEM_COD_SIT_ACT_FEC", dem.get("CAM_DEM_COD_SIT_ACT"));
      res.put("CAM_DEM_COD_SIT_LAB_FEC", dem.get("CAM_DEM_COD_SIT_LAB_ACT"));
    } catch (DatosException e) {
      res.put("ERRORES", "ERROR GENERAL DATOS");
    }
    return res;
  }

  public HashMap consultarCollectiuEspecialData(InterfaceSesionUsuario isu, InfoDem infoDem, InfoPfs infoPfs, String codigoColectivoEntrada, String fechaEntrada) throws DatosException {
    // El colectivo especial de la demanda con el código dado (cualquiera si no se da) vigente en
    // la fecha: iniciado (CAM_DEM_FEC_COL_ESP) no después y sin fin (CAM_DEM_FEC_FIN_COL_ESP)
    // anterior; null si no hay.
    if (fechaEntrada == null || fechaEntrada.length() < 10) throw new DatosException("ERROR GENERAL DATOS");
    String fecha = aaaammdd(fechaEntrada);
    for (Object o : infoDem.getColectivosEspeciales()) {
      Map col = (Map) o;
      String ini = (String) col.get("CAM_DEM_FEC_COL_ESP");
      String fin = (String) col.get("CAM_DEM_FEC_FIN_COL_ESP");
      if (codigoColectivoEntrada != null && codigoColectivoEntrada.length() > 0 && !codigoColectivoEntrada.equals(col.get(InfoDem.CAM_COD_COL_ESP))) continue;
      if (ini != null && aaaammdd(ini).compareTo(fecha) <= 0 && (fin == null || aaaammdd(fin).compareTo(fecha) >= 0)) return new HashMap(col);
    }
    return null;
  }

  public Map consultarContadores(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    // Contadores de las relaciones de la demanda con ofertas (CAN_CANDIDATO): total en
    // CAM_DEM_NUM_REL_OFE y, por situación de la relación, CAM_DEM_NUM_REL_OFE_<situación>.
    HashMap res = new HashMap();
    int total = 0;
    try (java.sql.PreparedStatement ps = UtilidadesDatos.getInstancia().getConnection(isu).prepareStatement(
        "SELECT C.CAM_SCC_CAN_TIP_SIT, COUNT(*) FROM CAN_CANDIDATO C JOIN PFS_PERSONA P ON P.CAM_PFS_COD = C.CAM_PFS_COD"
        + " WHERE P.CAM_PFS_TIP_DOC = ? AND P.CAM_PFS_NUM_DOC = ? AND COALESCE(P.CAM_PFS_LET_DOC, '') = COALESCE(?, '') GROUP BY C.CAM_SCC_CAN_TIP_SIT")) {
      ps.setString(1, tipoDoc);
      ps.setString(2, numDoc);
      ps.setString(3, letDoc);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          res.put("CAM_DEM_NUM_REL_OFE_" + rs.getString(1), rs.getString(2));
          total += rs.getInt(2);
        }
      }
    } catch (java.sql.SQLException | DatosException e) {
      throw new IllegalStateException(e);
    }
    res.put("CAM_DEM_NUM_REL_OFE", String.valueOf(total));
    return res;
  }

  /** One demand per element (a map with the person's document or CAM_PFS_COD, or the bare code); one not on file does not exist. */
  public ArrayList consultarDardes(ArrayList aListaIdDem, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    ArrayList demandas = new ArrayList();
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    for (Object id : aListaIdDem) {
      Map m = id instanceof Map ? (Map) id : null;
      InfoDem dem;
      if (m != null && m.get("CAM_PFS_NUM_DOC") != null) {
        dem = DemandaConsultas.getInstancia().leeDemanda(conn, (String) m.get("CAM_PFS_TIP_DOC"), (String) m.get("CAM_PFS_NUM_DOC"), (String) m.get("CAM_PFS_LET_DOC"));
      } else {
        ArrayList l = DemandaConsultas.getInstancia().leeDemandas(conn, "CAM_PFS_COD = ?", String.valueOf(m != null ? m.get("CAM_PFS_COD") : id));
        dem = l.isEmpty() ? new InfoDem() : (InfoDem) l.get(0);
      }
      dem.setInterfaceTV(isu);
      demandas.add(dem);
    }
    return demandas;
  }

  /**
   * The person's demand as it stood at fechaHistorico, from what it keeps (no dated copies are
   * kept): not existing when inscribed after that date; else with only the rows of its history of
   * administrative situation begun by then and, when its current situation began later, the
   * situation of the latest of them.
   */
  public InfoDem consultarDemAuditoria(String tipoDoc, String numDoc, String letDoc, String fechaHistorico, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc);
      if (!dem.getExiste()) return dem;
      Fecha dia = new Fecha(fechaHistorico);
      if (despues((String) dem.get("CAM_DEM_FEC_INS"), dia)) return new InfoDem();
      ArrayList his = DemandaSituacion.entre(DemandaSituacion.historiales(dem, DemandaSituacion.HIS_SIT_ADM), "CAM_DEM_HIS_SIT_ADM_FEC_INI", null, fechaHistorico);
      dem.put(DemandaSituacion.HIS_SIT_ADM, his);
      if (despues((String) dem.get("CAM_DEM_FEC_INI_SAD"), dia) && !his.isEmpty()) {
        Map f = (Map) his.get(0);
        dem.put("CAM_DEM_COD_SIT_ACT", f.get("CAM_DEM_HIS_SIT_ADM_COD_SIT"));
        dem.put("CAM_DEM_CAU_SIT_ACT", f.get("CAM_DEM_HIS_SIT_ADM_CAU_SIT"));
        dem.put("CAM_DEM_FEC_INI_SAD", f.get("CAM_DEM_HIS_SIT_ADM_FEC_INI"));
      }
      return dem;
    } catch (DatosException | FechaException e) {
      InfoDem res = new InfoDem();
      res.addError("ERROR GENERAL DATOS");
      return res;
    }
  }

  /** Whether the date text is after the day (false without a date). */
  private static boolean despues(String fecha, Fecha dia) throws FechaException {
    Fecha f = new Fecha(fecha);
    return !f.esNulo() && f.comparaFechas(dia, false) > 0;
  }


  public List consultarDemBaixaColocacio(InterfaceSesionUsuario isu) {
    try {
      return DemandaServicios.demandasBajaColocacion(isu);
    } catch (DatosException | FechaException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public InfoDem consultarDemBasica(String perCod, InterfaceSesionUsuario isu, boolean validar, String modulo, String proceso) throws SicasException, DatosException, RemoteException, FechaException {
    Map id = new HashMap();
    id.put("CAM_PFS_COD", perCod);
    InfoDem dem = DemandaServicios.demanda(isu, id);
    if (!dem.getExiste()) dem.addError("ERDEM0081");
    return dem;
  }

  public InfoDem consultarDemBasica(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException, ItinerarisException, RemoteException {
    InfoDem dem = consultarLocal(tipoDoc, numDoc, letDoc, isu, false, modulo, proceso);
    if (!dem.getExiste()) dem.addError("ERDEM0081");
    return dem;
  }

  public List consultarDemColectivos(InterfaceSesionUsuario isu, List criteriosInc, List criteriosExc) {
    // Demandas con un colectivo especial que cumple cada criterio de inclusión (el código y, con
    // SIGNO, la fecha del campo indicado comparada con la dada) y ninguno de los de exclusión.
    ArrayList res = new ArrayList();
    for (Object o : todasLasDemandas(isu)) {
      InfoDem dem = (InfoDem) o;
      boolean vale = true;
      for (int i = 0; vale && criteriosInc != null && i < criteriosInc.size(); i++) vale = tieneColectivo(dem, (Map) criteriosInc.get(i));
      for (int i = 0; vale && criteriosExc != null && i < criteriosExc.size(); i++) vale = !tieneColectivo(dem, (Map) criteriosExc.get(i));
      if (vale) res.add(dem);
    }
    return res;
  }

  private static ArrayList todasLasDemandas(InterfaceSesionUsuario isu) {
    try {
      return DemandaConsultas.getInstancia().leeDemandas(UtilidadesDatos.getInstancia().getConnection(isu), null);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Si la demanda tiene un colectivo especial con el código del criterio y, si lo pide, la fecha. */
  private static boolean tieneColectivo(InfoDem dem, Map criterio) {
    for (Object o : dem.getColectivosEspeciales()) {
      Map col = (Map) o;
      if (!criterio.get(InfoDem.CAM_COD_COL_ESP).equals(col.get(InfoDem.CAM_COD_COL_ESP)) || UtilesInfo.BORRADO.equals(col.get("CAM_ESTADO"))) continue;
      boolean vale = true;
      String signo = (String) criterio.get("SIGNO");
      for (Object k : criterio.keySet()) {
        if (signo == null || k.equals("SIGNO") || k.equals(InfoDem.CAM_COD_COL_ESP)) continue;
        String valor = (String) col.get(k);
        if (valor == null) { vale = false; continue; }
        int c = aaaammdd(valor).compareTo(aaaammdd((String) criterio.get(k)));
        vale &= signo.equals("<") ? c < 0 : signo.equals("<=") ? c <= 0 : signo.equals(">") ? c > 0 : signo.equals(">=") ? c >= 0 : c == 0;
      }
      if (vale) return true;
    }
    return false;
  }

  /** dd/MM/yyyy[ hh:mm:ss] como yyyyMMdd, para comparar. */
  private static String aaaammdd(String fecha) {
    return fecha.substring(6, 10) + fecha.substring(3, 5) + fecha.substring(0, 2);
  }

  public InfoDem consultarDemDireccionamientoParametros(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    // The local demand of the person (existe false when there is none), as routing reads it.
    try {
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc);
      if (dem.getExiste()) dem.setProcedencia(InfoDem.PROCEDENCIA_CCAA);
      return dem;
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public ArrayList consultarDemEliminarSolicitanteSubAgrario(InterfaceSesionUsuario isu, int numMaxRegistros) {
    // Hasta numMaxRegistros demandas vigentes (no canceladas, historizadas ni trasladadas) cuyo
    // solicitante tiene el colectivo especial 06 (subsidio agrario).
    ArrayList res = new ArrayList();
    HashMap criterio = new HashMap();
    criterio.put(InfoDem.CAM_COD_COL_ESP, "06");
    for (Object o : todasLasDemandas(isu)) {
      InfoDem dem = (InfoDem) o;
      String est = (String) dem.get("CAM_DEM_EST_DEM");
      if (res.size() < numMaxRegistros && tieneColectivo(dem, criterio) && !"N".equals(est) && !"H".equals(est) && !"T".equals(est)) {
        dem.setInterfaceTV(isu);
        res.add(dem);
      }
    }
    return res;
  }

  /**
   * Benefit receivers (a benefit of SIS_PRESTACION running at the baja) whose demand is in baja for non-renewal (situation B, cause
   * 071) begun between the dates, of the managing entities given (ids, CAM_DEM_ID_ENT_GES_IA) or, without
   * them, of the area: tipoAmbito 05 the whole community, 04 the provinces (the first two digits of
   * the person's municipality), 01 and 02 the municipalities listed. Each demand carries the person's
   * name and municipality.
   */
  public List consultarDemInformePerceptoresBajaNoRenovacion(String fechaIni, String fechaFin, ArrayList entidades, String tipoAmbito, ArrayList valoresAmbito, InterfaceSesionUsuario isu, String modulo, String proceso) {
    ArrayList res = new ArrayList();
    try {
      Fecha ini = new Fecha(fechaIni), fin = new Fecha(fechaFin);
      for (Object o : todasLasDemandas(isu)) {
        InfoDem dem = (InfoDem) o;
        if (!"B".equals(dem.get("CAM_DEM_COD_SIT_ACT")) || !"071".equals(dem.get("CAM_DEM_CAU_SIT_ACT"))) continue;
        Fecha baja = new Fecha((String) dem.get("CAM_DEM_FEC_INI_SAD"));
        if (baja.esNulo() || (!ini.esNulo() && baja.comparaFechas(ini, false) < 0) || (!fin.esNulo() && baja.comparaFechas(fin, false) > 0)) continue;
        if (entidades != null && !entidades.contains(dem.get("CAM_DEM_ID_ENT_GES_IA"))) continue;
        InfoPfs pfs = new net.intermediacion.personaFisica.EJBFachadaPersonaFisica().consultaPersonaFisicaCompleta(isu, (String) dem.get("CAM_PFS_COD"));
        if (!percibe(pfs, baja)) continue;
        String mun = (String) pfs.get("CAM_PFS_MUN_RES");
        if (entidades == null && !"05".equals(tipoAmbito)) {
          String valor = "04".equals(tipoAmbito) ? (mun == null || mun.length() < 2 ? null : mun.substring(0, 2)) : mun;
          if (valoresAmbito == null || !valoresAmbito.contains(valor)) continue;
        }
        for (String campo : new String[] {"CAM_PFS_NOM", "CAM_PFS_APE_1", "CAM_PFS_APE_2", "CAM_PFS_MUN_RES"}) dem.put(campo, pfs.get(campo));
        res.add(dem);
      }
      return res;
    } catch (DatosException | FechaException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** The demands of the persons the parametrised search found (BP_RESULTADO). */
  public List consultarDemPorCodigoBusquedaParametrizada(InterfaceSesionUsuario isu, InfoDispEsp mapa, String codBusPar, String modulo, String proceso) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    List res = DemandaConsultas.getInstancia().leeDemandas(con, "CAM_PFS_COD IN (SELECT PER_COD FROM BP_RESULTADO WHERE CAM_BUS_PAR_ID = ?)", codBusPar);
    for (Object o : res) ((InfoDem) o).setInterfaceTV(isu);
    return res;
  }

  public InfoDem consultarDemReasignacionLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc);
    if (dem.getExiste()) dem.setProcedencia(InfoDem.PROCEDENCIA_CCAA);
    return dem;
  }

  /**
   * Up to numMaxRegistros demands due for renewal (renovacionVencida) of confidential persons
   * (CAM_PFS_IND_CONF) that have not yet had DMD_NUM_MAX_REN_AUT_CON automatic renewals ("07") in a row.
   */
  public ArrayList consultarDemRenovacionAutomaticaDemandantesConfidencialidad(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    ArrayList res = new ArrayList();
    int maxSeguidas = Integer.parseInt(isu.getValor("DMD_NUM_MAX_REN_AUT_CON"));
    net.intermediacion.personaFisica.EJBFachadaPersonaFisica pfs = new net.intermediacion.personaFisica.EJBFachadaPersonaFisica();
    for (Object o : todasLasDemandas(isu)) {
      InfoDem dem = (InfoDem) o;
      if (res.size() < numMaxRegistros && renovacionVencida(dem) && renovacionesSeguidas(dem, "07") < maxSeguidas
          && pfs.consultaPersonaFisicaCompleta(isu, (String) dem.get("CAM_PFS_COD")).getConfidencialidad()) res.add(dem);
    }
    return res;
  }

  /**
   * Up to numMaxRegistros demands due for renewal (renovacionVencida) with special disability
   * (UtilesDem.discapacidadEspecial) that have not yet had DMD_NUM_MAX_REN_AUT_DIS automatic renewals ("23") in a row.
   */
  public ArrayList consultarDemRenovacionAutomaticaDemandantesDiscapacitados(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    ArrayList res = new ArrayList();
    int maxSeguidas = Integer.parseInt(isu.getValor("DMD_NUM_MAX_REN_AUT_DIS"));
    for (Object o : todasLasDemandas(isu)) {
      InfoDem dem = (InfoDem) o;
      if (res.size() < numMaxRegistros && renovacionVencida(dem) && renovacionesSeguidas(dem, "23") < maxSeguidas
          && new net.util.dem.UtilesDem().discapacidadEspecial((InfoDem) dem.clone())) res.add(dem);
    }
    return res;
  }

  /** Up to numMaxRegistros demands due for renewal (renovacionVencida) of employed persons (CAM_DEM_COD_SIT_LAB_ACT "01"). */
  public ArrayList consultarDemRenovacionAutomaticaDemandantesOcupados(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    ArrayList res = new ArrayList();
    for (Object o : todasLasDemandas(isu)) {
      InfoDem dem = (InfoDem) o;
      if (res.size() < numMaxRegistros && renovacionVencida(dem) && "01".equals(dem.get("CAM_DEM_COD_SIT_LAB_ACT"))) res.add(dem);
    }
    return res;
  }

  /**
   * A demand in force (not cancelled N, historised H, transferred T or other O) in situation A whose
   * earliest planned renewal date (not deleted) is today or past.
   */
  private static boolean renovacionVencida(InfoDem dem) {
    String est = (String) dem.get("CAM_DEM_EST_DEM");
    if ("N".equals(est) || "H".equals(est) || "T".equals(est) || "O".equals(est) || !"A".equals(dem.get("CAM_DEM_COD_SIT_ACT"))) return false;
    Fecha primera = null;
    try {
      for (Object o : net.obj.UtilesInfo.obtenerItemsNoBorrados(dem.getProximaRenovacion())) {
        Fecha f = new Fecha((String) ((Map) o).get("CAM_DEM_FEC_PRO_REN_SIC"));
        if (!f.esNulo() && (primera == null || f.isMenorQue(primera))) primera = f;
      }
      Fecha hoy = new Fecha();
      hoy.ponerHoraMinutoSegundoMiliseg(23, 59, 59, 999);
      return primera != null && primera.isMenorIgualQue(hoy);
    } catch (FechaException e) {
      return false;
    }
  }

  public List consultarDemServeiAbansServei(InterfaceSesionUsuario isu, String srvIni) {
    try {
      return DemandaServicios.demandasServicioAcabaHoy(isu, srvIni);
    } catch (DatosException | FechaException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * Incomplete demands (state I, the rest of the form not filled in) in baja for non-renewal
   * (situation B, cause 071) for at least numDias days; of every entity for the central services,
   * else of the user's managing entity (CAM_DEM_ID_ENT_GES_IA).
   */
  public List consultarDemSinCumplimentarG2(int numDias, boolean bServCentr, InterfaceSesionUsuario isu, String modulo, String proceso) {
    ArrayList res = new ArrayList();
    try {
      Fecha limite = new Fecha();
      limite.sumaDias(-numDias);
      for (Object o : todasLasDemandas(isu)) {
        InfoDem dem = (InfoDem) o;
        if (!"I".equals(dem.get("CAM_DEM_EST_DEM")) || !"B".equals(dem.get("CAM_DEM_COD_SIT_ACT")) || !"071".equals(dem.get("CAM_DEM_CAU_SIT_ACT"))) continue;
        Fecha baja = new Fecha((String) dem.get("CAM_DEM_FEC_INI_SAD"));
        if (baja.esNulo() || baja.comparaFechas(limite, false) > 0) continue;
        if (!bServCentr && !String.valueOf(isu.getIdEntidadGestora()).equals(dem.get("CAM_DEM_ID_ENT_GES_IA"))) continue;
        res.add(dem);
      }
      return res;
    } catch (DatosException | FechaException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** The demand kept here for the document, for a transfer within the community (see consultarLocal). */
  public InfoDem consultarDemTraslado(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return consultarDemandaGestionServiciosLocal(tipoDoc, numDoc, letDoc, isu, modulo, proceso);
  }

  /** The demand with its history of administrative situation latest first; NO_EXISTE when the person has none. */
  public InfoDem consultarDemVariacionAdministrativa(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      InfoDem dem = consultarLocal(tipoDoc, numDoc, letDoc, isu, false, modulo, proceso);
      if (!dem.getExiste()) {
        dem.addError("NO_EXISTE");
        return dem;
      }
      dem.put(DemandaSituacion.HIS_SIT_ADM, DemandaSituacion.historial(dem, "01", null, null));
      return dem;
    } catch (DatosException | FechaException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** The demand the national system holds for the document (see DemandaNacional.lee). */
  public InfoDem consultarDemandaCompletaRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      InfoDem dem = net.intermediacion.demanda.local.DemandaNacional.lee(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc);
      dem.setInterfaceTV(isu);
      return dem;
    } catch (DatosException e) {
      InfoDem dem = new InfoDem();
      dem.addError("ERROR GENERAL REMOTO");
      return dem;
    }
  }

  public InfoDem consultarDemandaGestionServiciosLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      return consultarLocal(tipoDoc, numDoc, letDoc, isu, false, modulo, proceso);
    } catch (DatosException e) {
      InfoDem dem = new InfoDem();
      dem.addError(e.getMessage());
      return dem;
    }
  }

  /** The demand the national system holds for the document, for a request on it (see DemandaNacional.lee). */
  public InfoDem consultarDemandaSolicitudRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return consultarDemandaCompletaRemoto(tipoDoc, numDoc, letDoc, isu, modulo, proceso);
  }

  /** The demand the national system holds for the document, to be transferred here (see DemandaNacional.lee). */
  public InfoDem consultarDemandaTrasladoRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return consultarDemandaCompletaRemoto(tipoDoc, numDoc, letDoc, isu, modulo, proceso);
  }

  public ArrayList consultarDemandantesNoCandidatos(InterfaceSesionUsuario isu, String fechaIni, String fechaFin, ArrayList ambitosConsulta, ArrayList entidadesConsulta, String modulo, String proceso) {
    // The demands in alta of the entities and ambits whose person had no candidacy between the dates (A7).
    try {
      return net.intermediacion.demanda.local.DemandaInformes.noCandidatos(isu, fechaIni, fechaFin, ambitosConsulta, entidadesConsulta);
    } catch (DatosException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public ArrayList consultarDemandas(InterfaceSesionUsuario isu, List liListaInicial, String modulo, String proceso) throws DatosException, RemoteException {
    // One demand per identifier (its CAM_PFS_COD, or a map with the document), in order; ERDEM0081 where there is none.
    ArrayList res = new ArrayList();
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    for (Object id : liListaInicial) {
      InfoDem dem;
      if (id instanceof Map) {
        Map m = (Map) id;
        dem = DemandaConsultas.getInstancia().leeDemanda(con, (String) m.get("CAM_PFS_TIP_DOC"), (String) m.get("CAM_PFS_NUM_DOC"), (String) m.get("CAM_PFS_LET_DOC"));
        if (!dem.getExiste()) dem.putAll(m);
      } else {
        ArrayList l = DemandaConsultas.getInstancia().leeDemandas(con, "CAM_PFS_COD = ?", String.valueOf(id));
        dem = l.isEmpty() ? new InfoDem() : (InfoDem) l.get(0);
        if (l.isEmpty()) dem.put("CAM_DEM_IDE_DEM", String.valueOf(id));
      }
      if (!dem.getExiste()) dem.addError("ERDEM0081");
      dem.setInterfaceTV(isu);
      res.add(dem);
    }
    return res;
  }

  public ArrayList consultarDemandasAsignadasABolsaCentro(String idBC, boolean soloAS, InterfaceSesionUsuario isu, String modulo, String proceso) {
    // Una fila por demanda de la bolsa (sólo en alta o suspensión si soloAS): documento, nombre,
    // confidencialidad de la persona, estado y situación de la demanda.
    ArrayList res = new ArrayList();
    try {
      net.intermediacion.personaFisica.EJBFachadaPersonaFisica pfs = new net.intermediacion.personaFisica.EJBFachadaPersonaFisica();
      for (Object o : demandasDeBolsaCentro(idBC, isu)) {
        InfoDem dem = (InfoDem) o;
        Object sit = dem.get("CAM_DEM_COD_SIT_ACT");
        if (soloAS && !"A".equals(sit) && !"S".equals(sit)) continue;
        HashMap fila = new HashMap();
        InfoPfs per = pfs.consultaPersonaFisicaCompleta(isu, (String) dem.get("CAM_PFS_COD"));
        if (per != null) {
          for (String k : new String[] {"CAM_PFS_NOM", "CAM_PFS_APE_1", "CAM_PFS_APE_2"}) fila.put(k, per.get(k));
          fila.put("CAM_PFS_IND_CONF", per.getConfidencialidad() ? "S" : "N");
        }
        for (String k : new String[] {"CAM_PFS_COD", "CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC", "CAM_DEM_EST_DEM", "CAM_DEM_COD_SIT_ACT"}) fila.put(k, dem.get(k));
        res.add(fila);
      }
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
    return res;
  }

  public ArrayList consultarDemandasHistorizables(InterfaceSesionUsuario isu, int numInvariable) {
    try {
      String meses = isu.getValor("DMD_MESOS_HISTORITZACIO");
      return DemandaSituacion.getInstancia().historizables(UtilidadesDatos.getInstancia().getConnection(isu), numInvariable, meses == null ? 0 : Integer.parseInt(meses.trim()));
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The demand of each document of the list (maps CAM_PFS_TIP_DOC/NUM_DOC/LET_DOC), in order; an empty one where there is none. */
  public ArrayList consultarDemandasRenovacion(List liListaInicial, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    ArrayList demandas = new ArrayList();
    for (Object o : liListaInicial) {
      Map id = (Map) o;
      demandas.add(consultarLocal((String) id.get("CAM_PFS_TIP_DOC"), (String) id.get("CAM_PFS_NUM_DOC"), (String) id.get("CAM_PFS_LET_DOC"), isu, false, modulo, proceso));
    }
    return demandas;
  }

  public ArrayList consultarDirMantenimientoCalendarioEG(String idEntidad, ArrayList aFechasCalendario, InterfaceSesionUsuario isu) {
    // The entity's pending appointments (state "1") at the slots given.
    ArrayList res = new ArrayList();
    if (aFechasCalendario == null || aFechasCalendario.isEmpty()) return res;
    for (Object o : net.intermediacion.demanda.local.DireccionamientosBD.consulta("CAM_DIR_ID_ETG_CIT = ? AND CAM_DIR_EST_CIT = '1'", idEntidad)) {
      InfoDir d = (InfoDir) o;
      Object slot = d.get("CAM_DIR_HOR_CAL") != null ? d.get("CAM_DIR_HOR_CAL") : d.get("CAM_DIR_FEC_CIT");
      for (Object f : aFechasCalendario) {
        if (f != null && net.intermediacion.demanda.local.DireccionamientosBD.momento(f).equals(net.intermediacion.demanda.local.DireccionamientosBD.momento(slot))) {
          res.add(d);
          break;
        }
      }
    }
    return res;
  }

  public ArrayList consultarDirMantenimientoCalendarioEntr(String idUsuario, String idEG, ArrayList aFechasCalendario, InterfaceSesionUsuario isu) {
    // The interviewer's pending appointments (state "1") at the slots given.
    ArrayList res = new ArrayList();
    for (Object o : consultarDirMantenimientoCalendarioEG(idEG, aFechasCalendario, isu)) {
      if (idUsuario != null && idUsuario.equals(((InfoDir) o).get("CAM_DIR_ENT_CIT"))) res.add(o);
    }
    return res;
  }

  public ArrayList consultarDirRegeneracionCalendarioEG(String idEG, String fechaIni, String fechaFin, InterfaceSesionUsuario isu) {
    // The entity's pending appointments (state "1") from fechaIni to fechaFin.
    return net.intermediacion.demanda.local.DireccionamientosBD.consulta("CAM_DIR_ID_ETG_CIT = ? AND CAM_DIR_EST_CIT = '1' AND CAM_DIR_FEC_CIT BETWEEN ? AND ?",
        idEG, net.intermediacion.demanda.local.DireccionamientosBD.desde(fechaIni), net.intermediacion.demanda.local.DireccionamientosBD.hasta(fechaFin));
  }

  public List consultarDireccionamientos(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu) throws DatosException {
    // The person's appointments from fechaIni to fechaFin (either open when null).
    return net.intermediacion.demanda.local.DireccionamientosBD.consulta(net.intermediacion.demanda.local.DireccionamientosBD.POR_PERSONA
        + " AND CAM_DIR_FEC_CIT BETWEEN ? AND ?", tipoDoc, numDoc, letDoc,
        net.intermediacion.demanda.local.DireccionamientosBD.desde(fechaIni), net.intermediacion.demanda.local.DireccionamientosBD.hasta(fechaFin));
  }

  public List consultarDireccionamientos(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, boolean bAsistencia) {
    // bAsistencia: only the appointments the person attended (CAM_DIR_ASI_CIT "S").
    List res = new ArrayList();
    for (Object o : net.intermediacion.demanda.local.DireccionamientosBD.consulta(net.intermediacion.demanda.local.DireccionamientosBD.POR_PERSONA
        + " AND CAM_DIR_FEC_CIT BETWEEN ? AND ?", tipoDoc, numDoc, letDoc,
        net.intermediacion.demanda.local.DireccionamientosBD.desde(fechaIni), net.intermediacion.demanda.local.DireccionamientosBD.hasta(fechaFin))) {
      if (!bAsistencia || "S".equals(((InfoDir) o).get("CAM_DIR_ASI_CIT"))) res.add(o);
    }
    return res;
  }

  public List consultarDireccionamientos(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, String coleEspe, InterfaceSesionUsuario isu) {
    // The person's appointments from fechaIni to fechaFin, only those of the special demand coleEspe (CAM_DIR_DEM_ESP) when given.
    List res = new ArrayList();
    for (Object o : consultarDireccionamientos(tipoDoc, numDoc, letDoc, fechaIni, fechaFin, isu, false)) {
      if (coleEspe == null || coleEspe.equals("") || coleEspe.equals(((InfoDir) o).get("CAM_DIR_DEM_ESP"))) res.add(o);
    }
    return res;
  }

  /** The routings (appointments, InfoDir, any state) of the person with the document. */
  public ArrayList consultarDireccionamientosCompletarDemanda(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu) {
    return net.intermediacion.demanda.local.DireccionamientosBD.consulta(net.intermediacion.demanda.local.DireccionamientosBD.POR_PERSONA, tipoDoc, numDoc, letDoc);
  }

  public List consultarDireccionamientosEG(String idEntidadGestora, String fechaIni, String fechaFin, Boolean bAsistencia, InterfaceSesionUsuario isu) {
    return consultarDireccionamientosxFechasEG(idEntidadGestora, fechaIni, fechaFin, bAsistencia, null, null, null, null, isu);
  }

  public List consultarDireccionamientosEG(String idEntidadGestora, String fechaIni, String fechaFin, Boolean bAsistencia, String coleEspe, InterfaceSesionUsuario isu) {
    return consultarDireccionamientosxFechasEG(idEntidadGestora, fechaIni, fechaFin, bAsistencia, coleEspe, null, null, null, isu);
  }

  public List consultarDireccionamientosTutor(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu) {
    // The person's appointments with an interviewer (tutor) from fechaIni to fechaFin.
    List res = new ArrayList();
    for (Object o : consultarDireccionamientos(tipoDoc, numDoc, letDoc, fechaIni, fechaFin, isu, false)) {
      if (((InfoDir) o).get("CAM_DIR_ENT_CIT") != null) res.add(o);
    }
    return res;
  }

  public List consultarDireccionamientosxFechasEG(String idEntidadGestora, String fechaIni, String fechaFin, Boolean bAsistencia, String coleEspe, String esPersProtegida, String idEntrevistador, String lesMeuesTut, InterfaceSesionUsuario isu) {
    // The appointments from fechaIni to fechaFin of the entity (any when null); bAsistencia TRUE / FALSE: only those
    // attended (CAM_DIR_ASI_CIT "S") / not ("N"); idEntrevistador (id or document): only that interviewer's;
    // lesMeuesTut "S": only the session user's; coleEspe / esPersProtegida: only those with that CAM_DIR_DEM_ESP /
    // CAM_DIR_PERS_PROT.
    List res = new ArrayList();
    List entrevistadores = idEntrevistador == null || idEntrevistador.equals("") ? null
        : net.intermediacion.demanda.local.DireccionamientosBD.idsEntrevistador(idEntrevistador);
    for (Object o : net.intermediacion.demanda.local.DireccionamientosBD.consulta("(? IS NULL OR CAM_DIR_ID_ETG_CIT = ?) AND CAM_DIR_FEC_CIT BETWEEN ? AND ?",
        idEntidadGestora, idEntidadGestora, net.intermediacion.demanda.local.DireccionamientosBD.desde(fechaIni), net.intermediacion.demanda.local.DireccionamientosBD.hasta(fechaFin))) {
      InfoDir d = (InfoDir) o;
      if (bAsistencia != null && !(bAsistencia.booleanValue() ? "S" : "N").equals(d.get("CAM_DIR_ASI_CIT"))) continue;
      if (entrevistadores != null && !entrevistadores.contains(d.get("CAM_DIR_ENT_CIT"))) continue;
      if ("S".equals(lesMeuesTut) && (isu == null || !String.valueOf(isu.getIdUsuario()).equals(d.get("CAM_DIR_ENT_CIT")))) continue;
      if (coleEspe != null && !coleEspe.equals("") && !coleEspe.equals(d.get("CAM_DIR_DEM_ESP"))) continue;
      if (esPersProtegida != null && !esPersProtegida.equals("") && !esPersProtegida.equals(d.get("CAM_DIR_PERS_PROT"))) continue;
      res.add(d);
    }
    return res;
  }


  /** At most numOpe specific availabilities whose validity expired before today (CAM_DEM_COD_DIS_ESP: their code). */
  public List consultarDispEspeCaducadas(InterfaceSesionUsuario isu, Integer numOpe) throws DatosException {
    List res = new net.intermediacion.disponi.Disponibilidades().consultaCaducadas(UtilidadesDatos.getInstancia().getConnection(isu), numOpe.intValue());
    for (Object o : res) ((Map) o).put("CAM_DEM_COD_DIS_ESP", ((Map) o).get("CAM_DIS_ESP_COD_DIS_ESP"));
    return res;
  }

  public InfoList consultarEIgualarHist(InfoDem oInfoDemDatos, String tipoHist, String fechaIni, String fechaFin, String modulo, String proceso, InterfaceSesionUsuario isu) {
    return consultarEIgualarHist((String) oInfoDemDatos.get("CAM_PFS_TIP_DOC"), (String) oInfoDemDatos.get("CAM_PFS_NUM_DOC"), (String) oInfoDemDatos.get("CAM_PFS_LET_DOC"), tipoHist, fechaIni, fechaFin, modulo, proceso, isu);
  }

  public InfoList consultarEIgualarHist(String tipoDoc, String numDoc, String letDoc, String tipoHist, String fechaIni, String fechaFin, String modulo, String proceso, InterfaceSesionUsuario isu) {
    // The demand's history of the type between the dates, once equalised with the national system's.
    InfoList res = new InfoList();
    try {
      Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
      DemandaSituacion.getInstancia().igualaHistorial(con, tipoDoc, numDoc, letDoc, tipoHist, true);
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(con, tipoDoc, numDoc, letDoc);
      res.setLista(DemandaSituacion.historial(dem, tipoHist, fechaIni, fechaFin));
    } catch (Exception e) {
      res.addError("ERROR GENERAL DATOS");
    }
    return res;
  }

  public InfoDem consultarEstado(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      return consultarLocal(tipoDoc, numDoc, letDoc, isu, false, modulo, proceso);
    } catch (DatosException e) {
      InfoDem res = new InfoDem();
      res.addError("ERROR GENERAL DATOS");
      return res;
    }
  }

  /**
   * The managing entities that attend each of the person's special conditions not deleted (entity
   * criterion CAM_PFS_COD_COL_PRO of SEG_ENTIDAD_CRITERIO): rows CAM_PFS_COD_COL_PRO, CAM_SEG_ETG_ID,
   * CAM_SEG_ETG_COD, by condition and entity.
   */
  public ArrayList consultarEtgsCondEspe(String tipoDoc, String numDoc, String letDoc, String idEtgIns, List lCondEspe, InterfaceSesionUsuario isu, String modulo, String proceso) {
    ArrayList filas = new ArrayList();
    try (java.sql.PreparedStatement ps = UtilidadesDatos.getInstancia().getConnection(isu).prepareStatement(
        "SELECT C.CAM_SEG_ETG_ID, E.CAM_SEG_ETG_COD FROM SEG_ENTIDAD_CRITERIO C JOIN SEG_ENTIDAD E ON E.CAM_SEG_ETG_ID = C.CAM_SEG_ETG_ID "
        + "WHERE C.CAMPO = 'CAM_PFS_COD_COL_PRO' AND C.VALOR = ? ORDER BY C.CAM_SEG_ETG_ID")) {
      for (Object o : lCondEspe) {
        Map condicion = (Map) o;
        if (UtilesInfo.BORRADO.equals(condicion.get("CAM_ESTADO"))) continue;
        ps.setString(1, (String) condicion.get("CAM_PFS_COD_COL_PRO"));
        try (java.sql.ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            HashMap fila = new HashMap();
            fila.put("CAM_PFS_COD_COL_PRO", condicion.get("CAM_PFS_COD_COL_PRO"));
            fila.put("CAM_SEG_ETG_ID", rs.getString(1));
            fila.put("CAM_SEG_ETG_COD", rs.getString(2));
            filas.add(fila);
          }
        }
      }
    } catch (java.sql.SQLException | DatosException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    return filas;
  }

  public List consultarHistorialArranque(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    // The starts of the demand: inscription and each return to alta after a baja (A7).
    return net.intermediacion.demanda.local.DemandaInformes.arranques(isu, tipoDoc, numDoc, letDoc);
  }

  public ArrayList consultarHistorialBloqueoRenovacion(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc);
      return DemandaSituacion.historial(dem, "12", fechaIni, fechaFin);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The demand's history of EURES consents (AGR_HIS_CON_EUR, by CAM_HIS_CON_EUR_FEC) between the dates, latest first. */
  public InfoList consultarHistorialConsentimentEURES(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, String modulo, String proceso, InterfaceSesionUsuario isu) {
    InfoList res = new InfoList();
    try {
      res.setLista(historialDemanda(tipoDoc, numDoc, letDoc, "AGR_HIS_CON_EUR", "CAM_HIS_CON_EUR_FEC", fechaIni, fechaFin, isu));
    } catch (IllegalStateException e) {
      res.addError("ERROR GENERAL DATOS");
    }
    return res;
  }


  /** The demand's history of specific availabilities (AGR list AGR_DEM_HIS_DIS_ESP of the demand, by CAM_DEM_HIS_DIS_ESP_FEC_INC) between the dates, latest first. */
  public ArrayList consultarHistorialDisponibilidadesEspecificas(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return historialDemanda(tipoDoc, numDoc, letDoc, "AGR_DEM_HIS_DIS_ESP", "CAM_DEM_HIS_DIS_ESP_FEC_INC", fechaIni, fechaFin, isu);
  }


  /** The demand's history of states (AGR_DEM_HIS_EST, oldest first); empty without a demand. */
  public ArrayList consultarHistorialEstado(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc);
      ArrayList historial = new ArrayList();
      for (Object f : lista(dem, "AGR_DEM_HIS_EST")) historial.add(new HashMap((Map) f));
      return historial;
    } catch (DatosException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** The demand's list under the key; an empty one when there is none. */
  private static ArrayList lista(Map dem, String clave) {
    Object valor = dem.get(clave);
    return valor instanceof List ? new ArrayList((List) valor) : new ArrayList();
  }

  /**
   * Adds to the demand's history of states (AGR_DEM_HIS_EST) its state, date and entity when the
   * state differs from the one stored before (anterior, null for a new demand).
   */
  static void anotaEstado(InfoDem dem, String anterior) {
    String estado = (String) dem.get("CAM_DEM_EST_DEM");
    if (estado == null || estado.equals(anterior)) return;
    ArrayList historial = new ArrayList(lista(dem, "AGR_DEM_HIS_EST"));
    HashMap fila = new HashMap();
    fila.put("CAM_DEM_HIS_EST_EST_DEM", estado);
    fila.put("CAM_DEM_HIS_EST_FEC", dem.get("CAM_DEM_FEC_EST") != null ? dem.get("CAM_DEM_FEC_EST") : new Fecha().toString());
    fila.put("CAM_DEM_HIS_EST_ETG_ID", dem.get("CAM_DEM_ID_ENT_GES_EST"));
    fila.put("CAM_ESTADO", UtilesInfo.CONSULTADO);
    historial.add(fila);
    dem.put("AGR_DEM_HIS_EST", historial);
  }

  public InfoList consultarHistorialHistoricoRemoto(String tipoDoc, String numDoc, String letDoc, String tipoHist, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    // The national system's rows of the history type between the dates, earliest first (its
    // readers take the last row as the latest).
    InfoList res = filasNacionales(tipoDoc, numDoc, letDoc, tipoHist, fechaIni, fechaFin, isu);
    if (res.getErrores().isEmpty()) java.util.Collections.reverse(res.getLista());
    return res;
  }

  /** The national system's rows of the history type between the dates, latest first. */
  private static InfoList filasNacionales(String tipoDoc, String numDoc, String letDoc, String tipoHist, String fechaIni, String fechaFin, InterfaceSesionUsuario isu) {
    InfoList res = new InfoList();
    try {
      ArrayList filas = DemandaSituacion.getInstancia().historialNacional(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc, tipoHist);
      for (Object o : filas) ((Map) o).remove("ID_NACIONAL");
      res.setLista(DemandaSituacion.entreTipo(filas, tipoHist, fechaIni, fechaFin));
    } catch (Exception e) {
      res.addError("ERROR GENERAL DATOS");
    }
    return res;
  }

  /** The demand's history of DCF indicators (AGR list AGR_HIS_IND_DCF of the demand, by CAM_HIS_IND_DCF_FEC_INI) between the dates, latest first. */
  public ArrayList consultarHistorialIndicadorsDCF(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return historialDemanda(tipoDoc, numDoc, letDoc, "AGR_HIS_IND_DCF", "CAM_HIS_IND_DCF_FEC_INI", fechaIni, fechaFin, isu);
  }


  public InfoList consultarHistorialItinDemAnulats(InterfaceSesionUsuario isu, InfoItinAnulat itinerariAnul, String fechaIni, String fechaFin) throws ItinerarisException, RemoteException {
    InfoList lista = new InfoList();
    try {
      lista.setLista(DemandaItinerarios.anulados(isu, itinerariAnul.getPerCod(), fechaIni, fechaFin));
    } catch (DatosException | FechaException e) {
      lista.addError("ERROR GENERAL DATOS");
    }
    return lista;
  }

  /** The demand's history of blocking periods (AGR list AGR_DEM_HIS_PER_BLQ of the demand, by CAM_DEM_HIS_PER_BLQ_FEC_INC) between the dates, latest first. */
  public ArrayList consultarHistorialPeriodosBloqueo(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return historialDemanda(tipoDoc, numDoc, letDoc, "AGR_DEM_HIS_PER_BLQ", "CAM_DEM_HIS_PER_BLQ_FEC_INC", fechaIni, fechaFin, isu);
  }


  /** The demand's history of benefits (AGR list AGR_HIS_PRESTACIONS of the demand, by CAM_HIS_PRESTACIONS_FEC_INI) between the dates, latest first. */
  public ArrayList consultarHistorialPrestaciones(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return historialDemanda(tipoDoc, numDoc, letDoc, "AGR_HIS_PRESTACIONS", "CAM_HIS_PRESTACIONS_FEC_INI", fechaIni, fechaFin, isu);
  }


  /** The demand's history of demand-agreement relations (AGR list AGR_HIS_RDC of the demand, by CAM_HIS_RDC_FEC_INI) between the dates, latest first. */
  public ArrayList consultarHistorialRDC(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return historialDemanda(tipoDoc, numDoc, letDoc, "AGR_HIS_RDC", "CAM_HIS_RDC_FEC_INI", fechaIni, fechaFin, isu);
  }


  /**
   * The national system's rows of the history type for the document between the dates, latest first;
   * the error NO_EXISTE_HISTORIAL_REMOTO when it holds none.
   */
  public InfoList consultarHistorialRemoto(String tipoDoc, String numDoc, String letDoc, String tipoHist, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    InfoList res = filasNacionales(tipoDoc, numDoc, letDoc, tipoHist, fechaIni, fechaFin, isu);
    if (res.getErrores().isEmpty() && (res.getLista() == null || res.getLista().isEmpty())) res.addError("NO_EXISTE_HISTORIAL_REMOTO");
    return res;
  }

  /**
   * For a person with no demand anywhere: the national system's rows of the history type between
   * the dates (whatever location ubicacionHistorico names, it is the one record kept), latest first;
   * NO_EXISTE_HISTORIAL_REMOTO when it holds none.
   */
  public InfoList consultarHistorialRemoto(String tipoDoc, String numDoc, String letDoc, String tipoHist, String fechaIni, String fechaFin, String modulo, String proceso, InterfaceSesionUsuario isu, String ubicacionHistorico) {
    return consultarHistorialRemoto(tipoDoc, numDoc, letDoc, tipoHist, fechaIni, fechaFin, isu, modulo, proceso);
  }


  /**
   * The renewals made (AGR_DEM_HIS_REN) of the demand kept here, else of the one the national system
   * holds, whose real date lies between fechaIni and fechaFin (either null: open), latest first.
   */
  public List consultarHistorialRenovaciones(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, tipoDoc, numDoc, letDoc);
    if (!dem.getExiste()) dem = net.intermediacion.demanda.local.DemandaNacional.lee(conn, tipoDoc, numDoc, letDoc);
    ArrayList res = new ArrayList();
    try {
      Fecha ini = fechaIni == null ? null : new Fecha(fechaIni), fin = fechaFin == null ? null : new Fecha(fechaFin);
      for (Object o : lista(dem, "AGR_DEM_HIS_REN")) {
        Fecha f = new Fecha((String) ((Map) o).get("CAM_DEM_HIS_REN_FEC_REA"));
        if (f.esNulo() || (ini != null && f.comparaFechas(ini, false) < 0) || (fin != null && f.comparaFechas(fin, false) > 0)) continue;
        int i = 0;
        while (i < res.size() && new Fecha((String) ((Map) res.get(i)).get("CAM_DEM_HIS_REN_FEC_REA")).comparaFechas(f, false) >= 0) i++;
        res.add(i, new HashMap((Map) o));
      }
    } catch (FechaException e) {
      throw new DatosException(e.getMessage());
    }
    return res;
  }

  public List consultarHistorialServActiviEnviSpe(Map hDatosPantalla, InterfaceSesionUsuario isu) {
    try {
      return DemandaServicios.consultaEnvios(hDatosPantalla);
    } catch (java.sql.SQLException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public List consultarHistorialSitAdministrativa(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc);
      return DemandaSituacion.entre(DemandaSituacion.historiales(dem, DemandaSituacion.HIS_SIT_ADM), "CAM_DEM_HIS_SIT_ADM_FEC_INI", fechaIni, fechaFin);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** The demand's history of annulled administrative situations (AGR list AGR_DEM_HIS_SIT_ADM_ANU of the demand, by CAM_DEM_HIS_SAD_FEC_INI_ANU) between the dates, latest first. */
  public ArrayList consultarHistorialSitAdministrativaAnulada(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return historialDemanda(tipoDoc, numDoc, letDoc, "AGR_DEM_HIS_SIT_ADM_ANU", "CAM_DEM_HIS_SAD_FEC_INI_ANU", fechaIni, fechaFin, isu);
  }


  /** The demand's history of transfers within the CA (AGR list AGR_DEM_HIS_TRA_CA of the demand, by CAM_DEM_HIS_TRA_CA_FEC) between the dates, latest first. */
  public ArrayList consultarHistorialTraslado(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return historialDemanda(tipoDoc, numDoc, letDoc, "AGR_DEM_HIS_TRA_CA", "CAM_DEM_HIS_TRA_CA_FEC", fechaIni, fechaFin, isu);
  }


  public ArrayList consultarHistorialTutors(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      InfoDem dem = consultarLocal(tipoDoc, numDoc, letDoc, isu, false, modulo, proceso);
      return DemandaItinerarios.historialTutores(isu, (String) dem.get("CAM_PFS_COD"), fechaIni, fechaFin);
    } catch (DatosException | FechaException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public Map consultarItiCodsDem_sinCaducar(InterfaceSesionUsuario isu, String perCod) {
    try {
      return DemandaItinerarios.codigosVigentes(isu, perCod);
    } catch (DatosException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public InfoItinRegSocServer consultarItinerariRegistratSoc(InterfaceSesionUsuario isu, InfoItinRegSocServer infoItinRegSoc) throws ItinerarisException, RemoteException {
    try {
      return DemandaItinerarios.registro(isu, infoItinRegSoc);
    } catch (DatosException e) {
      throw new ItinerarisException(e.getMessage());
    }
  }

  public InfoList consultarItineraris(InterfaceSesionUsuario isu, InfoItinServer itinerari) throws ItinerarisException, RemoteException {
    InfoList lista = new InfoList();
    try {
      lista.setLista(DemandaItinerarios.consulta(isu, itinerari));
    } catch (DatosException e) {
      lista.addError(e.getMessage());
    }
    return lista;
  }

  /** remota: the itineraries the national system holds for the document (DemandaNacional.itinerarios); else as consultarItineraris. */
  public InfoList consultarItineraris(InterfaceSesionUsuario isu, boolean remota, InfoItinServer info) {
    if (remota) {
      InfoList lista = new InfoList();
      try {
        lista.setLista(new ArrayList(net.intermediacion.demanda.local.DemandaNacional.itinerarios(UtilidadesDatos.getInstancia().getConnection(isu), info)));
      } catch (DatosException e) {
        lista.addError("ERROR GENERAL REMOTO");
      }
      return lista;
    }
    try {
      return consultarItineraris(isu, info);
    } catch (ItinerarisException | RemoteException e) {
      InfoList lista = new InfoList();
      lista.addError(e.getMessage());
      return lista;
    }
  }

  public InfoDem consultarLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException, FechaException, RemoteException {
    return consultarLocal(tipoDoc, numDoc, letDoc, isu, true, modulo, proceso);
  }

  /** The demand kept here for the document; an empty one that does not exist when there is none. */
  public InfoDem consultarLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, boolean validar, String modulo, String proceso) throws DatosException {
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc);
    dem.setInterfaceTV(isu);
    return dem;
  }

  /** The renewal parameters by search area in force (DEM_PAR_REN_AMB). */
  public ArrayList consultarParRenAmbVigentes(InterfaceSesionUsuario isu) throws DatosException {
    try {
      return net.intermediacion.paramRenov.ParametrosRenovacion.vigentes(true);
    } catch (java.sql.SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  /** The renewal parameters by collective in force (DEM_PAR_REN_COL). */
  public ArrayList consultarParRenColVigentes(InterfaceSesionUsuario isu) throws DatosException {
    try {
      return net.intermediacion.paramRenov.ParametrosRenovacion.vigentes(false);
    } catch (java.sql.SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  /**
   * The periods of inscription the national system computes from the history of administrative
   * situation it holds for the document (SIS_HIST_DEM type 01): a period opens at an alta or
   * suspension and ends at the next baja (today when none), latest first, with FECHA INICIO / FECHA
   * FIN CONSULTA PERIODO (dd/MM/yyyy) and NUMERO DIAS PERIODO; none held is the information IRDEM0065.
   */
  public InfoList consultarPeriodosInscripcionRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    InfoList res = new InfoList();
    try {
      ArrayList filas = DemandaSituacion.entre(DemandaSituacion.getInstancia().historialNacional(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc, "01"),
          "CAM_DEM_HIS_SIT_ADM_FEC_INI", null, null);
      java.util.Collections.reverse(filas);
      ArrayList periodos = new ArrayList();
      Fecha ini = null;
      for (Object o : filas) {
        Map f = (Map) o;
        String sit = (String) f.get("CAM_DEM_HIS_SIT_ADM_COD_SIT");
        Fecha fecha = new Fecha((String) f.get("CAM_DEM_HIS_SIT_ADM_FEC_INI"));
        if (ini == null && ("A".equals(sit) || "S".equals(sit))) ini = fecha;
        else if (ini != null && "B".equals(sit)) {
          periodos.add(0, periodo(ini, fecha));
          ini = null;
        }
      }
      if (ini != null) periodos.add(0, periodo(ini, new Fecha()));
      if (periodos.isEmpty()) res.addError("IRDEM0065");
      res.setLista(periodos);
    } catch (DatosException | FechaException e) {
      res.addError("ERROR GENERAL REMOTO");
    }
    return res;
  }

  private static HashMap periodo(Fecha ini, Fecha fin) throws FechaException {
    HashMap p = new HashMap();
    p.put("FECHA INICIO CONSULTA PERIODO", ini.getFechaCorta());
    p.put("FECHA FIN CONSULTA PERIODO", fin.getFechaCorta());
    p.put("NUMERO DIAS PERIODO", String.valueOf(new Fecha(fin.getFechaCorta()).diferenciaDias(new Fecha(ini.getFechaCorta()))));
    return p;
  }

  /** As consultarDardes: one demand per identifier of the list. */
  public ArrayList consultarPin(ArrayList aListaIdDem, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    return consultarDardes(aListaIdDem, isu, modulo, proceso);
  }

  /** For each demand, its document with the benefit data the national system holds (see consultarPrestacionesRemota). */
  public InfoList consultarPrestacionesMultipleRemota(ArrayList aInfoDem, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    InfoList res = new InfoList();
    ArrayList lista = new ArrayList();
    for (Object o : aInfoDem) {
      Map dem = (Map) o;
      HashMap fila = new HashMap();
      for (String k : new String[] {"CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) fila.put(k, dem.get(k));
      fila.putAll(consultarPrestacionesRemota((String) dem.get("CAM_PFS_TIP_DOC"), (String) dem.get("CAM_PFS_NUM_DOC"), (String) dem.get("CAM_PFS_LET_DOC"), isu, modulo, proceso));
      lista.add(fila);
    }
    res.setLista(lista);
    return res;
  }

  /**
   * The benefit the national system holds for the document (SIS_PRESTACION, the latest by start):
   * causes and dates of start and end, regulatory base, its indicators (CAM_DEM_IND_PRE: early
   * retired, part-time, REASS as 0/1 by position), temporary lay-off (ERE) type and dates and the activity.
   */
  public InfoDem consultarPrestacionesRemota(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    InfoDem res = new InfoDem();
    String[] camps = {"CAM_DEM_CAU_ALT_PRS", "CAM_DEM_FEC_INI_PRS", "CAM_DEM_CAU_BAJ_PRS", "CAM_DEM_FEC_FIN_PRS", "CAM_DEM_BAS_REG",
        "CAM_DEM_IND_PRE", "CAM_DEM_TIP_ERE", "CAM_DEM_FEC_INI_ERE", "CAM_DEM_FEC_FIN_ERE", "CAM_DEM_ACT_ECO_PRE"};
    try (java.sql.PreparedStatement ps = UtilidadesDatos.getInstancia().getConnection(isu).prepareStatement(
        "SELECT " + String.join(", ", camps) + " FROM SIS_PRESTACION WHERE CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ? AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '') ORDER BY FEC_INI DESC")) {
      ps.setString(1, tipoDoc);
      ps.setString(2, numDoc);
      ps.setString(3, letDoc);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          for (int i = 0; i < camps.length; i++) res.put(camps[i], rs.getString(i + 1));
          res.setExiste(true);
        }
      }
    } catch (java.sql.SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    res.setInterfaceTV(isu);
    return res;
  }

  public Map consultarProSiPers(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    // Estado, situación administrativa y entidad de la demanda del documento (vacío si no hay).
    HashMap res = new HashMap();
    try {
      InfoDem dem = consultarLocal(tipoDoc, numDoc, letDoc, isu, false, modulo, proceso);
      if (dem.getExiste()) {
        for (String k : new String[] {"CAM_DEM_IDE_DEM", "CAM_DEM_EST_DEM", "CAM_DEM_COD_SIT_ACT", "CAM_DEM_CAU_SIT_ACT", "CAM_DEM_ID_ENT_GES_IA"}) res.put(k, dem.get(k));
      }
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
    return res;
  }

  public InfoDem consultarRelacioDemandaConveni(boolean remoto, String perCod, String fecIniRel, String conveniCod, InterfaceSesionUsuario isu) {
    // La relación de la persona con el convenio iniciada en fecIniRel, con sus indicadores; una
    // que no existe (error NO_EXISTE) si no la hay.
    InfoDem res = new InfoDem();
    List<HashMap> f = local.datos.DatosTutores.filas("SELECT R.*, A.AGN_COD, A.AGN_NIF_DNI, P.CAM_PFS_TIP_DOC, P.CAM_PFS_NUM_DOC, P.CAM_PFS_LET_DOC"
        + " FROM DEM_REL_CONVENI R LEFT JOIN API_AGEN_CONV_INT A ON A.CON_COD = R.CAM_CNV_COD LEFT JOIN PFS_PERSONA P ON P.CAM_PFS_COD = R.CAM_PFS_COD"
        + " WHERE R.CAM_PFS_COD = ? AND R.CAM_CNV_COD = ? AND R.CAM_CONV_FEC_INI = ?", perCod, conveniCod, fecIniRel);
    if (f.isEmpty()) {
      res.addError("NO_EXISTE");
      return res;
    }
    try (java.sql.PreparedStatement ps = UtilidadesDatos.getInstancia().getConnection(isu).prepareStatement(
        "SELECT DATOS FROM DEM_REL_CONVENI WHERE CAM_PFS_COD = ? AND CAM_CNV_COD = ? AND CAM_CONV_FEC_INI = ?")) {
      ps.setString(1, perCod);
      ps.setString(2, conveniCod);
      ps.setString(3, fecIniRel);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        if (rs.next() && rs.getBytes(1) != null) res.putAll((Map) UtilidadesDatos.deserializa(rs.getBytes(1)));
      }
    } catch (java.sql.SQLException | DatosException e) {
      res.addError("ERROR GENERAL DATOS");
    }
    res.putAll(relacio(f.get(0)));
    res.setExiste(true);
    return res;
  }

  public List consultarRelacionsDemandaConveni(int tipoConsulta, String conveniCod, InterfaceSesionUsuario isu) {
    // Las relaciones de demandas con el convenio (DEM_REL_CONVENI), con la agencia del convenio
    // y el documento de cada persona; tipoConsulta 2 (agencias): sólo las de la entidad del
    // usuario. null si no se han podido leer.
    try {
      List res = new ArrayList();
      for (HashMap r : local.datos.DatosTutores.filas("SELECT R.*, A.AGN_COD, A.AGN_NIF_DNI, P.CAM_PFS_TIP_DOC, P.CAM_PFS_NUM_DOC, P.CAM_PFS_LET_DOC"
          + " FROM DEM_REL_CONVENI R LEFT JOIN API_AGEN_CONV_INT A ON A.CON_COD = R.CAM_CNV_COD LEFT JOIN PFS_PERSONA P ON P.CAM_PFS_COD = R.CAM_PFS_COD"
          + " WHERE R.CAM_CNV_COD = ? ORDER BY R.CAM_PFS_COD, R.CAM_CONV_FEC_INI", conveniCod)) {
        if (tipoConsulta == 2 && !String.valueOf(isu.getIdEntidadGestora()).equals(r.get("CAM_SEG_ETG_ID"))) continue;
        res.add(relacio(r));
      }
      return res;
    } catch (IllegalStateException e) {
      return null;
    }
  }

  /** A DEM_REL_CONVENI row (with agency and document) as the screens' map. */
  private static HashMap relacio(HashMap r) {
    HashMap h = new HashMap(r);
    h.remove("DATOS");
    h.put("CAM_CONV_ID", r.get("CAM_CNV_COD"));
    h.put("CAM_AGN_COD", h.remove("AGN_COD"));
    h.put("CAM_AGN_NIF_DNI", h.remove("AGN_NIF_DNI"));
    h.put("CAM_DEM_IDE_DEM", r.get("CAM_PFS_TIP_DOC") + "-" + r.get("CAM_PFS_NUM_DOC") + "-" + r.get("CAM_PFS_LET_DOC"));
    return h;
  }

  public InfoDem consultarRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException, RemoteException, SicasException {
    return consultarDemandaCompletaRemoto(tipoDoc, numDoc, letDoc, isu, modulo, proceso);
  }

  /**
   * The demand's history of guaranteed citizen income (its list AGR_DEM_HIS_RG) begun
   * (CAM_DEM_HIS_RG_FEC_INI) between the dates, latest first; empty without a demand.
   */
  public ArrayList consultarRendaGarantida(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return historialDemanda(tipoDoc, numDoc, letDoc, "AGR_DEM_HIS_RG", "CAM_DEM_HIS_RG_FEC_INI", fechaIni, fechaFin, isu);
  }

  /** The rows of the demand's own list begun (campoFecha) between the dates, latest first; empty without a demand. */
  private static ArrayList historialDemanda(String tipoDoc, String numDoc, String letDoc, String lista, String campoFecha, String fechaIni, String fechaFin, InterfaceSesionUsuario isu) {
    try {
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc);
      if (!dem.getExiste()) return new ArrayList();
      return DemandaSituacion.entre(net.obj.UtilesInfo.obtenerItemsNoBorrados(lista(dem, lista)), campoFecha, fechaIni, fechaFin);
    } catch (DatosException | FechaException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /**
   * The demand's history of guaranteed citizen income of the social services (its list
   * AGR_DEM_HIS_RG_QS) begun (CAM_DEM_HIS_RG_QS_FEC_INI) between the dates, latest first.
   */
  public ArrayList consultarRendaGarantidaQS(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return historialDemanda(tipoDoc, numDoc, letDoc, "AGR_DEM_HIS_RG_QS", "CAM_DEM_HIS_RG_QS_FEC_INI", fechaIni, fechaFin, isu);
  }

  /** The services received of the person's demand (not deleted), each as an InfoSerRec; empty without a demand. */
  public ArrayList consultarSerRenovacionAccion(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc);
    ArrayList servicios = new ArrayList();
    for (Object fila : net.obj.UtilesInfo.obtenerItemsNoBorrados(dem.getServiciosRecibidos())) {
      InfoSerRec ser = new InfoSerRec();
      ser.putAll((Map) fila);
      ser.setExiste(true);
      servicios.add(ser);
    }
    return servicios;
  }

  public InfoComunicaciones consultarServeiRebut(InfoComunicaciones iComConsulta, InterfaceSesionUsuario isu) {
    // The person's service of the id given, or else of the action code (course) given.
    InfoComunicaciones res = new InfoComunicaciones();
    try {
      Object id = iComConsulta.get("CAM_DEM_IDE_SER");
      Object accio = iComConsulta.get("CAM_DEM_IDE_NUM_CUR");
      for (Object o : DemandaServicios.servicios(DemandaServicios.demanda(isu, iComConsulta))) {
        Map s = (Map) o;
        boolean es = id != null && !"".equals(id) ? id.toString().equals(String.valueOf(s.get("CAM_DEM_IDE_SER")))
            : accio != null && (accio.equals(s.get("CAM_DEM_COD_ACC_SER")) || accio.equals(s.get("CAM_DEM_NUM_CUR_SER")));
        if (es) {
          res.putAll(s);
          break;
        }
      }
    } catch (DatosException e) {
      res.addError("ERDEM0002");
    }
    return res;
  }

  public InfoList consultarServeisItinerari(InterfaceSesionUsuario isu, InfoItinServer info) throws SicasException, RemoteException {
    InfoList lista = new InfoList();
    try {
      lista.setLista(DemandaItinerarios.serviciosDe(isu, info));
    } catch (DatosException e) {
      lista.addError(e.getMessage());
    }
    return lista;
  }

  public List consultarServeisSenseItinerari(InterfaceSesionUsuario isu, Map d) {
    // The services of the person's demand that belong to no itinerary.
    List lista = new ArrayList();
    try {
      for (Object o : DemandaServicios.servicios(DemandaServicios.demanda(isu, d))) {
        if (((Map) o).get("CAM_DEM_ITD_ID") == null) lista.add(o);
      }
    } catch (DatosException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    return lista;
  }

  /** The services received of the person's demand (not deleted) begun by fechaHistorico (CAM_DEM_FEC_INI_SER). */
  public List consultarServiciosAuditoria(String tipoDoc, String numDoc, String letDoc, String fechaHistorico, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc);
      Fecha dia = new Fecha(fechaHistorico);
      ArrayList res = new ArrayList();
      for (Object o : net.obj.UtilesInfo.obtenerItemsNoBorrados(dem.getServiciosRecibidos())) {
        if (!despues((String) ((Map) o).get("CAM_DEM_FEC_INI_SER"), dia)) res.add(new HashMap((Map) o));
      }
      return res;
    } catch (DatosException | FechaException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }


  public List consultarServiciosCaducados(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      return DemandaServicios.caducados(isu, numMaxRegistros);
    } catch (DatosException | FechaException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public ArrayList consultarServiciosGenerica(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, Vector codSer, Boolean bRec, Boolean bReq, Boolean bOfr, Boolean bEnC, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return consultarServiciosGenerica(tipoDoc, numDoc, letDoc, fechaIni, fechaFin, codSer, bRec, bReq, bOfr, bEnC, null, null, isu, modulo, proceso);
  }

  public ArrayList consultarServiciosGenerica(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, Vector codSer, Boolean bRec, Boolean bReq, Boolean bOfr, Boolean bEnC, String codiAccio, String indRepetit, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      return DemandaServicios.filtra(consultarServiciosRecibidos(tipoDoc, numDoc, letDoc, isu, modulo, proceso), fechaIni, fechaFin, codSer, bRec, bReq, bOfr, bEnC, codiAccio, indRepetit);
    } catch (FechaException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public ArrayList consultarServiciosRecibidos(Map infoDem, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    return DemandaServicios.servicios(DemandaServicios.demanda(isu, infoDem));
  }

  public ArrayList consultarServiciosRecibidos(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    Map id = new HashMap();
    id.put("CAM_PFS_TIP_DOC", tipoDoc);
    id.put("CAM_PFS_NUM_DOC", numDoc);
    id.put("CAM_PFS_LET_DOC", letDoc);
    try {
      return consultarServiciosRecibidos(id, isu, modulo, proceso);
    } catch (DatosException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public InfoList consultarServiciosRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    return DemandaServicios.nacionales(isu, tipoDoc, numDoc, letDoc);
  }

  public InfoDem consultarSituacionAdministrativaLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    return consultarLocal(tipoDoc, numDoc, letDoc, isu, false, modulo, proceso);
  }

  public InfoDem consultarSituacionAdministrativaLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, boolean validar, String modulo, String proceso) {
    return consultarDemandaGestionServiciosLocal(tipoDoc, numDoc, letDoc, isu, modulo, proceso);
  }

  public ArrayList consultarSituacionAdministrativaMultipleLocal(ArrayList aDemandas, InterfaceSesionUsuario isu, String modulo, String proceso) {
    // One demand per document map of the list, in order; one that does not exist keeps the document.
    try {
      ArrayList res = new ArrayList();
      for (Object o : aDemandas) {
        Map m = (Map) o;
        InfoDem dem = consultarLocal((String) m.get("CAM_PFS_TIP_DOC"), (String) m.get("CAM_PFS_NUM_DOC"), (String) m.get("CAM_PFS_LET_DOC"), isu, false, modulo, proceso);
        if (!dem.getExiste()) dem.putAll(m);
        res.add(dem);
      }
      return res;
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * The days of unemployment the national system counts for the demand it holds (CAM_DEM_NUM_DIA_DES,
   * text): the days, up to today, of its periods of situation other than baja (B), each from its
   * start in its history of administrative situation to the start of the next (the current one from
   * CAM_DEM_FEC_INI_SAD when it has no history). The national demand comes back with it, or with
   * its error when it holds none.
   */
  public InfoDem consultarTiempoDesempleadoRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      InfoDem dem = net.intermediacion.demanda.local.DemandaNacional.lee(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc);
      if (!dem.getExiste()) return dem;
      ArrayList filas = DemandaSituacion.entre(DemandaSituacion.historiales(dem, DemandaSituacion.HIS_SIT_ADM), "CAM_DEM_HIS_SIT_ADM_FEC_INI", null, null);
      if (filas.isEmpty()) {
        HashMap actual = new HashMap();
        actual.put("CAM_DEM_HIS_SIT_ADM_COD_SIT", dem.get("CAM_DEM_COD_SIT_ACT"));
        actual.put("CAM_DEM_HIS_SIT_ADM_FEC_INI", dem.get("CAM_DEM_FEC_INI_SAD"));
        filas.add(actual);
      }
      Fecha hasta = new Fecha();
      int dias = 0;
      for (Object o : filas) {
        Map f = (Map) o;
        Fecha ini = new Fecha((String) f.get("CAM_DEM_HIS_SIT_ADM_FEC_INI"));
        if (ini.esNulo()) continue;
        if (!"B".equals(f.get("CAM_DEM_HIS_SIT_ADM_COD_SIT")) && hasta.diferenciaDias(ini) > 0) dias += hasta.diferenciaDias(ini);
        if (ini.comparaFechas(hasta, false) < 0) hasta = ini;
      }
      dem.put("CAM_DEM_NUM_DIA_DES", String.valueOf(dias));
      return dem;
    } catch (DatosException | FechaException e) {
      InfoDem res = new InfoDem();
      res.addError("ERROR GENERAL DATOS");
      return res;
    }
  }


  /** Whether the person had a benefit (SIS_PRESTACION) begun by the date and not ended before it. */
  private static boolean percibe(InfoPfs pfs, Fecha fecha) {
    try (java.sql.PreparedStatement ps = local.util.FactoriaConexiones.getConnection(false).prepareStatement(
        "SELECT CAM_DEM_FEC_INI_PRS, CAM_DEM_FEC_FIN_PRS FROM SIS_PRESTACION WHERE CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ? AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '')")) {
      ps.setString(1, (String) pfs.get("CAM_PFS_TIP_DOC"));
      ps.setString(2, (String) pfs.get("CAM_PFS_NUM_DOC"));
      ps.setString(3, (String) pfs.get("CAM_PFS_LET_DOC"));
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          Fecha ini = new Fecha(rs.getString(1)), fin = new Fecha(rs.getString(2));
          if (!ini.esNulo() && ini.comparaFechas(fecha, false) <= 0 && (fin.esNulo() || fin.comparaFechas(fecha, false) >= 0)) return true;
        }
      }
      return false;
    } catch (java.sql.SQLException | FechaException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public int consultarTotalDemSinCumplimentarG2(int numDias, boolean bServCentr, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return consultarDemSinCumplimentarG2(numDias, bServCentr, isu, modulo, proceso).size();
  }

  public int consultarTotalDemandantesNoCandidatos(InterfaceSesionUsuario isu, String fechaIni, String fechaFin, ArrayList ambitosConsulta, ArrayList entidadesConsulta, String modulo, String proceso) {
    return consultarDemandantesNoCandidatos(isu, fechaIni, fechaFin, ambitosConsulta, entidadesConsulta, modulo, proceso).size();
  }

  public int consultarTotalInformePerceptoresBajaNoRenovacion(String fechaIni, String fechaFin, ArrayList entidades, String tipoAmbito, ArrayList valoresAmbito, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return consultarDemInformePerceptoresBajaNoRenovacion(fechaIni, fechaFin, entidades, tipoAmbito, valoresAmbito, isu, modulo, proceso).size();
  }

  public InfoDem desBloqueoRenovacion(InfoDem oInfoDem, InterfaceSesionUsuario isu) {
    try {
      return DemandaSituacion.getInstancia().desbloqueaRenovacion(UtilidadesDatos.getInstancia().getConnection(isu), oInfoDem);
    } catch (DatosException e) {
      InfoDem res = new InfoDem();
      res.addError("ERROR GENERAL DATOS");
      return res;
    }
  }

  /** Takes the specific availability out of the demand's list and stores the demand. */
  public InfoDem desvincularDisponibilidadEspecifica(InfoDem infoDem, String codigoDisponibilidad, InterfaceSesionUsuario isu) throws DatosException {
    ArrayList resto = new ArrayList();
    for (Object fila : infoDem.getDisponibilidadesEspecificas()) {
      if (codigoDisponibilidad == null || !codigoDisponibilidad.equals(((Map) fila).get("CAM_DEM_COD_DIS_ESP"))) resto.add(fila);
    }
    infoDem.put("AGR_DEM_DIS_ESP", resto);
    net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(UtilidadesDatos.getInstancia().getConnection(isu), infoDem);
    return infoDem;
  }

  public InfoDem eliminaHistDemaRemoto(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu, String sTipoHistorial, ArrayList alHistorial) {
    return historialRemoto(oInfoDemDatos, isu, sTipoHistorial, alHistorial, "BAIXA");
  }

  /**
   * Whether the person's demand has just had its last automatic renewal allowed: its last
   * numMaxRenoAuto renewals (at least) were all of the type tipoRenovacion, so the DARDE goes out.
   */
  public boolean envioDARDORenoAutoConf(String perCod, int numMaxRenoAuto, String tipoRenovacion, InterfaceSesionUsuario isu) throws DatosException {
    ArrayList dems = DemandaConsultas.getInstancia().leeDemandas(UtilidadesDatos.getInstancia().getConnection(isu), "CAM_PFS_COD = ?", perCod);
    return !dems.isEmpty() && renovacionesSeguidas((InfoDem) dems.get(0), tipoRenovacion) >= numMaxRenoAuto;
  }

  public Boolean estaInscritaCA(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    // null si no hay demanda local del documento; si la hay, si está inscrita en la comunidad.
    try {
      InfoDem dem = consultarLocal(tipoDoc, numDoc, letDoc, isu, false, modulo, proceso);
      if (!dem.getExiste()) return null;
      return Boolean.valueOf(net.util.dem.UtilesDem.esDemandaInscritaEnCA(dem, isu));
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public boolean existeDemConDisponibilidadEspecifica(InterfaceSesionUsuario isu, String codDispEsp) throws DatosException {
    return !demandasConDisponibilidadEspecifica(UtilidadesDatos.getInstancia().getConnection(isu), codDispEsp).isEmpty();
  }

  public InfoDem existeDemLocalInscAbre(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return consultarDemandaGestionServiciosLocal(tipoDoc, numDoc, letDoc, isu, modulo, proceso);
  }

  public boolean existeLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    try {
      return DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc).getExiste();
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public Map finalitzacioAuto11Q(InterfaceSesionUsuario isu) {
    try {
      return net.intermediacion.demanda.local.DemandaCalculoQ.finalitza(isu);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Records in the stored demand the EURES consent the screen sends (CAM_DEM_CON_EURES "S" given,
   * "N" withdrawn), the day it was given or withdrawn (CAM_DEM_FEC_CON_EURES) and the entity that
   * recorded it. A demand not on file comes back with NO_EXISTE, a consent that is not S or N with
   * ERROR GENERAL VALIDACION.
   */
  public InfoDem gestioConsentimentEURES(InterfaceSesionUsuario isu, InfoDem oInfoDemPant) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(con, (String) oInfoDemPant.get("CAM_PFS_TIP_DOC"),
        (String) oInfoDemPant.get("CAM_PFS_NUM_DOC"), (String) oInfoDemPant.get("CAM_PFS_LET_DOC"));
    Object consentiment = oInfoDemPant.get("CAM_DEM_CON_EURES");
    if (!dem.getExiste()) {
      dem.addError("NO_EXISTE");
    } else if (!"S".equals(consentiment) && !"N".equals(consentiment)) {
      dem.addError("ERROR GENERAL VALIDACION");
    } else if (!consentiment.equals(dem.get("CAM_DEM_CON_EURES"))) {
      dem.put("CAM_DEM_CON_EURES", consentiment);
      dem.put("CAM_DEM_FEC_CON_EURES", new Fecha().getFechaCorta());
      dem.put("CAM_DEM_ETG_CON_EURES", isu.getIdEntidadGestora());
      net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(con, dem);
    }
    dem.setInterfaceTV(isu);
    return dem;
  }

  public HashMap getCalculQConsulta(String tipoDoc, String numDoc, String letDoc, int idCalc, InterfaceSesionUsuario isu) {
    return getCalculQConsulta(tipoDoc, isu.getCodigoIdioma(), numDoc, letDoc, idCalc, isu);
  }

  public HashMap getCalculQConsulta(String tipoDoc, int idioma, String numDoc, String letDoc, int idCalc, InterfaceSesionUsuario isu) {
    try {
      return net.intermediacion.demanda.local.DemandaCalculoQ.consulta(tipoDoc, numDoc, letDoc, idCalc, idioma, isu);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public HashMap getCalculQHistoriales(InterfaceSesionUsuario isu, String perCod, String fecIni, String fecFin) {
    try {
      return net.intermediacion.demanda.local.DemandaCalculoQ.historiales(isu, perCod, fecIni, fecFin);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public HashMap getCalculQHistorialesDemanda(String perCod, int idCalc, InterfaceSesionUsuario isu) {
    try {
      return net.intermediacion.demanda.local.DemandaCalculoQ.demandaDelCalculo(perCod, idCalc, isu);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public int getCalculQId(InterfaceSesionUsuario isu, String perCod, Fecha fecha) {
    try {
      return net.intermediacion.demanda.local.DemandaCalculoQ.id(isu, perCod, fecha == null ? null : fecha.getFecha());
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public List getConsultaCites(String perCod, String fIniRang, String fFiRang, String accioAFer, InterfaceSesionUsuario isu) throws SicasException, DatosException, RemoteException {
    // The person's appointments from fIniRang to fFiRang (either open when empty), only those of the action accioAFer when given.
    List res = new ArrayList();
    for (Object o : net.intermediacion.demanda.local.DireccionamientosBD.consulta("CAM_PFS_COD = ? AND CAM_DIR_FEC_CIT BETWEEN ? AND ?", perCod,
        net.intermediacion.demanda.local.DireccionamientosBD.desde(fIniRang), net.intermediacion.demanda.local.DireccionamientosBD.hasta(fFiRang))) {
      if (accioAFer == null || accioAFer.equals("") || accioAFer.equals(((InfoDir) o).get("CAM_DIR_ACC_ENT"))) res.add(o);
    }
    return res;
  }

  public String getConsultaIndicadors6M(String perCod, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String indicador, String mesos) throws FechaException, SicasException, DatosException, RemoteException {
    return net.intermediacion.demanda.local.DemandaInformes.indicador6M(isu, perCod, fechaFin, indicador, mesos);
  }

  public List getConsultaIndicadorsContracte(String perCod, Fecha fecha, InterfaceSesionUsuario isu, String indicador) throws FechaException, SicasException, DatosException, RemoteException {
    return net.intermediacion.demanda.local.DemandaInformes.contratoEn(isu, perCod, fecha);
  }

  public List getConsultaIndicadorsFSE(String perCod, Fecha fechaIni, Fecha fechaFin, InterfaceSesionUsuario isu, String indicador) throws FechaException, SicasException, DatosException, RemoteException {
    return net.intermediacion.demanda.local.DemandaInformes.indicadorFSE(isu, perCod, fechaIni, fechaFin, indicador);
  }

  public InfoList getConsultaQIndicadors(String perCod, InterfaceSesionUsuario isu) {
    try {
      return net.intermediacion.demanda.local.DemandaCalculoQ.indicadoresActuales(perCod, isu);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  /** When the person's demand was last renewed (CAM_DEM_FEC_REA_REN); null without one. */
  public String getDataRenovacio(String perCod, InterfaceSesionUsuario isu) {
    try {
      ArrayList demandas = DemandaConsultas.getInstancia().leeDemandas(UtilidadesDatos.getInstancia().getConnection(isu), "CAM_PFS_COD = ?", perCod);
      return demandas.isEmpty() ? null : (String) ((InfoDem) demandas.get(0)).get("CAM_DEM_FEC_REA_REN");
    } catch (DatosException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public Fecha getFechaInicioServicioBalanceada(InterfaceSesionUsuario isu, String idETG, String srvCod, Fecha retorno, Fecha fecha) throws FechaException, DatosException {
    return DemandaServicios.fechaBalanceada(isu, idETG, srvCod, retorno, fecha);
  }

  public String getMilloraSit(String perCod, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String mesos) throws FechaException, SicasException, DatosException, RemoteException {
    return net.intermediacion.demanda.local.DemandaInformes.milloraSituacio(isu, perCod, fechaFin, mesos);
  }

  /**
   * How many demands inscribed at the entity (CAM_DEM_ID_ENT_GES_IA), not cancelled, have their
   * planned renewal (CAM_DEM_FEC_PRE_REN) on the day given.
   */
  public long getNumDemAReno(InterfaceSesionUsuario isu, int idEntidadIns, Date fechaRenovacion) {
    String dia = new java.text.SimpleDateFormat("dd/MM/yyyy").format(fechaRenovacion);
    try {
      long n = 0;
      for (Object o : DemandaConsultas.getInstancia().leeDemandas(UtilidadesDatos.getInstancia().getConnection(isu), "CAM_DEM_ID_ENT_GES_IA = ?", String.valueOf(idEntidadIns))) {
        InfoDem dem = (InfoDem) o;
        Fecha pre = new Fecha((String) dem.get("CAM_DEM_FEC_PRE_REN"));
        if (!"N".equals(dem.get("CAM_DEM_EST_DEM")) && !pre.esNulo() && dia.equals(pre.fechaAString())) n++;
      }
      return n;
    } catch (DatosException | FechaException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public List getParamServeiAbansServei(InterfaceSesionUsuario isu, Map datos) throws DatosException {
    return DemandaServicios.paramAbans(isu, datos);
  }

  /** The last uninterrupted period of unemployment up to the date (the rules' calculation over the demand's histories). */
  public Map getPeriodeIninAtur(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, Fecha fecha) {
    return periodos(isu, false, tipoDoc, numDoc, letDoc, null, fecha, true);
  }

  /** The last uninterrupted period of inscription up to the date. */
  public Map getPeriodeIninInscripcio(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, Fecha fechaFin) {
    return periodos(isu, true, tipoDoc, numDoc, letDoc, null, fechaFin, true);
  }

  /** The periods of unemployment between the dates: "intervalos" (TXT_FEC_INI_INT, TXT_FEC_FIN_INT) and their days "calculo". */
  public Map getPeriodesAtur(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, Fecha fechaIni, Fecha fechaFin) {
    return periodos(isu, false, tipoDoc, numDoc, letDoc, fechaIni, fechaFin, false);
  }

  /** The periods of inscription between the dates: "intervalos", "calculo" and "ultimaSitAdm". */
  public Map getPeriodesInscripcio(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, Fecha fechaIni, Fecha fechaFin) {
    return periodos(isu, true, tipoDoc, numDoc, letDoc, fechaIni, fechaFin, false);
  }

  /**
   * Periods of inscription or of unemployment computed by the rules (UtilesServidorDem) from the
   * demand's histories; with ultimo only the last interval and its days.
   */
  private static Map periodos(InterfaceSesionUsuario isu, boolean inscripcion, String tipoDoc, String numDoc, String letDoc, Fecha fechaIni, Fecha fechaFin, boolean ultimo) {
    try {
      InfoProceso ip = new InfoProceso("DEM", inscripcion ? "INFORME_PERIODO_INSCRIPCION" : "INFORME_PERIODO_DESEMPLEO", "", "CONSULTA", (net.interfaces.InterfaceTV) isu);
      net.zalritra.reglas.dem.UtilesServidorDem reglas = new net.zalritra.reglas.dem.UtilesServidorDem();
      Map res;
      if (inscripcion) {
        Fecha ini = fechaIni != null ? fechaIni : new Fecha("01/01/1901");
        ini.ponerHoraMinuto(0, 0);
        res = reglas.obtenerPeriodoInscripcionDem(ip, isu, null, tipoDoc, numDoc, letDoc, ini, fechaFin);
      } else {
        res = reglas.obtenerPeriodoDesempleo(ip, isu, null, tipoDoc, numDoc, letDoc, fechaIni, fechaFin, ultimo);
      }
      List intervalos = (List) res.get("intervalos");
      if (intervalos == null) {
        intervalos = new ArrayList();
        res.put("intervalos", intervalos);
        res.put("calculo", "0");
      }
      // The rules give the periods of unemployment under their own keys; the facade's are TXT_FEC_INI_INT / TXT_FEC_FIN_INT.
      for (int i = 0; !inscripcion && i < intervalos.size(); i++) {
        Map intervalo = (Map) intervalos.get(i);
        intervalo.put("TXT_FEC_INI_INT", intervalo.remove("CAM_DEM_FEC_INI_PER_DES"));
        intervalo.put("TXT_FEC_FIN_INT", intervalo.remove("CAM_DEM_FEC_FIN_PER_DES"));
      }
      if (ultimo && intervalos.size() > 1) {
        Map ult = (Map) intervalos.get(intervalos.size() - 1);
        ArrayList uno = new ArrayList();
        uno.add(ult);
        res.put("intervalos", uno);
        res.put("calculo", String.valueOf(new Fecha((String) ult.get("TXT_FEC_FIN_INT")).diferenciaDias(new Fecha((String) ult.get("TXT_FEC_INI_INT"))) + 1));
      }
      return res;
    } catch (Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public List getRegistresColEspEsborrat(InterfaceSesionUsuario isu) {
    // Un registro por colectivo especial pendiente de borrar: la demanda con sus listas y el
    // código del colectivo en CAM_DEM_COD_COL_ESP.
    ArrayList res = new ArrayList();
    try {
      Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
      try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT CAM_PFS_COD, CAM_DEM_COD_COL_ESP FROM DEM_COL_ESP_ESBORRAT ORDER BY CAM_PFS_COD, CAM_DEM_COD_COL_ESP");
           java.sql.ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          ArrayList dem = DemandaConsultas.getInstancia().leeDemandas(conn, "CAM_PFS_COD = ?", rs.getString(1));
          HashMap reg = dem.isEmpty() ? new HashMap() : new HashMap((Map) dem.get(0));
          reg.put("CAM_PFS_COD", rs.getString(1));
          reg.put(InfoDem.CAM_COD_COL_ESP, rs.getString(2));
          res.add(reg);
        }
      }
    } catch (DatosException | java.sql.SQLException e) {
      throw new IllegalStateException(e);
    }
    return res;
  }

  /**
   * The records of the communications send queue (outbox rows ORIGEN ENVIO) older than the limit
   * period: more days ago than the parameter DIES_LIMIT_CUA_ENV says. Each: CAM_PFS_COD, CAM_SOL_SEC (the row's id).
   */
  public List getRegistresDataLimitCuaEnv(InterfaceSesionUsuario isu, InterfaceInfoProceso iip) throws DatosException {
    List res = new ArrayList();
    int dies = Integer.parseInt(isu.getValor("DIES_LIMIT_CUA_ENV").trim());
    try (java.sql.PreparedStatement ps = UtilidadesDatos.getInstancia().getConnection(isu).prepareStatement(
        "SELECT CAM_PFS_COD, ID FROM COM_BUZON_SALIDA WHERE ORIGEN = 'ENVIO' AND FECHA < DATEADD(DAY, ?, CURRENT_DATE) ORDER BY ID")) {
      ps.setInt(1, -dies);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          HashMap r = new HashMap();
          r.put("CAM_PFS_COD", rs.getString(1));
          r.put("CAM_SOL_SEC", rs.getString(2));
          res.add(r);
        }
      }
    } catch (java.sql.SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    return res;
  }

  public List getServeisFormacio(String perCod, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String indicador, String mesos) throws FechaException, SicasException, DatosException, RemoteException {
    return net.intermediacion.demanda.local.DemandaInformes.serveisFormacio(isu, perCod, fechaIni, fechaFin, mesos);
  }

  public ArrayList historizar(ArrayList aDemandasCambio, InterfaceSesionUsuario isu) {
    try {
      return DemandaSituacion.getInstancia().historiza(UtilidadesDatos.getInstancia().getConnection(isu), aDemandasCambio);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public InfoList igualarHistorial(String tipoDoc, String numDoc, String letDoc, String tipoHist, String modulo, String proceso, InterfaceSesionUsuario isu) {
    return igualarHistorial(tipoDoc, numDoc, letDoc, tipoHist, modulo, proceso, true, true, isu);
  }

  public InfoList igualarHistorial(String tipoDoc, String numDoc, String letDoc, String tipoHist, String modulo, String proceso, boolean compFecIgua, boolean soloDmd, InterfaceSesionUsuario isu) {
    try {
      return DemandaSituacion.getInstancia().igualaHistorial(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc, tipoHist, compFecIgua);
    } catch (Exception e) {
      InfoList res = new InfoList();
      res.addError("ERROR GENERAL DATOS");
      return res;
    }
  }

  public InfoList igualarHistorial(String tipoDoc, String numDoc, String letDoc, String tipoHist, String modulo, String proceso, boolean compFecIgua, boolean soloDmd, boolean incorporaHistoricos, InterfaceSesionUsuario isu) {
    return igualarHistorial(tipoDoc, numDoc, letDoc, tipoHist, modulo, proceso, compFecIgua, soloDmd, isu);
  }

  /** Registers the not-employed (DONO) certificate requested (DEM_CERTIFICADO, TIPO DONO); true when written. */
  public boolean inserirCertificatDONO(HashMap datos, InterfaceSesionUsuario isu) {
    return registraCertificado("DONO", datos, isu);
  }

  public InfoDir insertarDireccionamiento(InfoDir oInfoDir, InterfaceSesionUsuario isu) {
    oInfoDir.remove("CAM_DIR_IDE");
    return net.intermediacion.demanda.local.DireccionamientosBD.graba(oInfoDir);
  }

  public void insertarHistorialERE(InterfaceSesionUsuario isu, String clave, InfoDem oInfoDemDatos, Map auditoria) {
    try {
      DemandaSituacion.getInstancia().historizaEre(UtilidadesDatos.getInstancia().getConnection(isu), clave, auditoria);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public void insertarHistorialServActiviEnviSpe(Map param, InterfaceSesionUsuario isu) {
    try {
      DemandaServicios.insertaEnvio(param, isu);
    } catch (java.sql.SQLException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** Adds the row to the history of annulled administrative situations of the person's demand; the row stored comes back. */
  public Map insertarHistorialSituAdmiBajaAnul(String perCod, Map hsHistorial, InterfaceSesionUsuario isu) throws DatosException {
    return cambiaHistorial(perCod, "AGR_DEM_HIS_SIT_ADM_ANU", hsHistorial, null, isu);
  }


  /** Adds the row to the history of administrative situation of the person's demand; the row stored comes back. */
  public HashMap insertarHistorialSituacionAdministrativa(String perCod, Map hsHistorial, InterfaceSesionUsuario isu) throws DatosException {
    return cambiaHistorial(perCod, DemandaSituacion.HIS_SIT_ADM, hsHistorial, null, isu);
  }


  public InfoItinServer insertarItinerari(InterfaceSesionUsuario isu, InfoItinServer itinerari) {
    try {
      return DemandaItinerarios.inserta(itinerari, isu);
    } catch (DatosException e) {
      itinerari.addError(e.getMessage());
      return itinerari;
    }
  }

  public InfoItinServer insertarItinerari(InterfaceSesionUsuario isu, InfoItinServer info, boolean bOutBound) throws ItinerarisException, RemoteException {
    return insertarItinerari(isu, info);
  }

  public InfoSerRec insertarServiciosRecibidos(InfoSerRec servicio, InterfaceSesionUsuario isu) {
    try {
      return DemandaServicios.inserta(servicio, isu);
    } catch (DatosException e) {
      servicio.addError(e.getMessage());
      return servicio;
    }
  }

  public InfoSerRec insertarServiciosRecibidosInBound(InfoSerRec servicio, InterfaceSesionUsuario isu) {
    return insertarServiciosRecibidos(servicio, isu);
  }

  public boolean insertarTipoAccion(String perCod, String tipoAccion, InterfaceSesionUsuario isu) {
    try {
      DemandaItinerarios.tipoAccion(UtilidadesDatos.getInstancia().getConnection(isu), perCod, tipoAccion, isu == null ? null : isu.getIdUsuario());
      return true;
    } catch (DatosException e) {
      return false;
    }
  }

  public void insertarTipoAccion(Connection conexion, String perCod, String tipoAccion, Map auditoria) throws DatosException, RemoteException {
    DemandaItinerarios.tipoAccion(conexion, perCod, tipoAccion, auditoria == null ? null : auditoria.get("AUD_USR_ID"));
  }

  public boolean isNumCursDuplicat(String numCurs, String perCod, String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu) {
    // A service of the person's demand already carries the course number.
    Map id = new HashMap();
    id.put("CAM_PFS_COD", perCod);
    id.put("CAM_PFS_TIP_DOC", tipoDoc);
    id.put("CAM_PFS_NUM_DOC", numDoc);
    id.put("CAM_PFS_LET_DOC", letDoc);
    try {
      for (Object s : DemandaServicios.demanda(isu, id).getServiciosRecibidos()) if (numCurs != null && numCurs.equals(((Map) s).get("CAM_DEM_NUM_CUR_SER"))) return true;
      return false;
    } catch (DatosException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public ArrayList modificaEnviamentSancions(InterfaceSesionUsuario isu, ArrayList dadesBonesAEnviar) throws DatosException {
    return net.intermediacion.demanda.local.DemandaSanciones.getInstancia().marcaEnviades(isu, dadesBonesAEnviar);
  }

  public InfoDem modificaHistDemaRemoto(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu, String sTipoHistorial, ArrayList alHistorial) {
    return historialRemoto(oInfoDemDatos, isu, sTipoHistorial, alHistorial, "MODIF");
  }

  /**
   * Modification of a demand on file: the stored demand takes the screen's fields and lists (lists
   * as stored, see consolidaListas), here and in the national system. A demand not on file comes back
   * with the error DEM_NO_EXISTE.
   */
  public InfoDem modificar(InfoDem oInfoDemPantalla, Boolean desdeServicio, InterfaceSesionUsuario isu) throws DatosException, FechaException, RemoteException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, (String) oInfoDemPantalla.get("CAM_PFS_TIP_DOC"),
        (String) oInfoDemPantalla.get("CAM_PFS_NUM_DOC"), (String) oInfoDemPantalla.get("CAM_PFS_LET_DOC"));
    if (!dem.getExiste()) {
      InfoDem error = (InfoDem) oInfoDemPantalla.clone();
      error.addError("DEM_NO_EXISTE");
      return error;
    }
    Object perCod = dem.get("CAM_PFS_COD");
    String estadoAnterior = (String) dem.get("CAM_DEM_EST_DEM");
    ArrayList historial = lista(dem, "AGR_DEM_HIS_EST");
    dem.putAll(oInfoDemPantalla);
    dem.put("CAM_PFS_COD", perCod);
    dem.put("AGR_DEM_HIS_EST", historial);
    consolidaListas(dem);
    anotaEstado(dem, estadoAnterior);
    // A benefit the rules annotate (CAM_IND_HIS_ERO "S") enters the demand's benefit history once.
    if ("S".equals(dem.remove("CAM_IND_HIS_ERO"))) {
      HashMap fila = new HashMap();
      fila.put("CAM_HIS_PRESTACIONS_FEC_INI", dem.get("CAM_DEM_FEC_INI_PRS"));
      for (String c : new String[] {"CAU_ALT_PRS", "CAU_BAJ_PRS", "FEC_FIN_PRS", "BAS_REG", "TIP_ERE", "FEC_INI_ERE", "FEC_FIN_ERE"}) fila.put("CAM_HIS_PRESTACIONS_" + c, dem.get("CAM_DEM_" + c));
      fila.put("CAM_ESTADO", UtilesInfo.CONSULTADO);
      ArrayList historialPrs = lista(dem, "AGR_HIS_PRESTACIONS");
      if (!historialPrs.contains(fila)) historialPrs.add(fila);
      dem.put("AGR_HIS_PRESTACIONS", historialPrs);
    }
    net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
    net.intermediacion.demanda.local.DemandaNacional.graba(conn, dem);
    dem.setInterfaceTV(isu);
    return dem;
  }

  /**
   * Stores the demand's control actions (rows taking their states: deleted "2" go, the others become
   * "0") and its planned renewal dates, on the stored demand; DEM_NO_EXISTE when there is none.
   */
  public InfoDem modificarAccionesControl(InfoDem oInfoDem, InterfaceSesionUsuario isu) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, (String) oInfoDem.get("CAM_PFS_TIP_DOC"),
        (String) oInfoDem.get("CAM_PFS_NUM_DOC"), (String) oInfoDem.get("CAM_PFS_LET_DOC"));
    if (!dem.getExiste()) {
      oInfoDem.addError("DEM_NO_EXISTE");
      return oInfoDem;
    }
    for (String agr : new String[] {"AGR_DEM_ACC_CON", "AGR_DEM_PRO_REN_SIC"}) {
      if (!(oInfoDem.get(agr) instanceof List)) continue;
      ArrayList filas = new ArrayList();
      for (Object f : (List) oInfoDem.get(agr)) {
        if (UtilesInfo.BORRADO.equals(((Map) f).get("CAM_ESTADO"))) continue;
        HashMap fila = new HashMap((Map) f);
        fila.put("CAM_ESTADO", UtilesInfo.CONSULTADO);
        filas.add(fila);
      }
      dem.put(agr, filas);
    }
    net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
    return dem;
  }

  /**
   * Stores the demand's restricted search area (AGR_DEM_AMB_RES, rows taking their states: deleted
   * "2" go, the others become "0") and its search scope (CAM_DEM_AMB_BUS_EMP) on the stored demand;
   * DEM_NO_EXISTE when there is none.
   */
  public InfoDem modificarAmbitoRestringido(InfoDem infoDem, InterfaceSesionUsuario isu) {
    try {
      Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, (String) infoDem.get("CAM_PFS_TIP_DOC"),
          (String) infoDem.get("CAM_PFS_NUM_DOC"), (String) infoDem.get("CAM_PFS_LET_DOC"));
      if (!dem.getExiste()) {
        infoDem.addError("DEM_NO_EXISTE");
        return infoDem;
      }
      InfoDem cambio = new InfoDem();
      cambio.put("AGR_DEM_AMB_RES", lista(infoDem, "AGR_DEM_AMB_RES"));
      consolidaListas(cambio);
      dem.put("AGR_DEM_AMB_RES", cambio.get("AGR_DEM_AMB_RES"));
      if (infoDem.containsKey("CAM_DEM_AMB_BUS_EMP")) dem.put("CAM_DEM_AMB_BUS_EMP", infoDem.get("CAM_DEM_AMB_BUS_EMP"));
      net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
      dem.setInterfaceTV(isu);
      return dem;
    } catch (DatosException e) {
      infoDem.addError("ERROR GENERAL DATOS");
      return infoDem;
    }
  }

  public ArrayList modificarBolsasCentro(ArrayList aListaInfoDem, InterfaceSesionUsuario isu) {
    // Graba las bolsas de centro de cada demanda sin errores: las entradas marcadas "3" se
    // incorporan y las marcadas "2" (excluidas) se quitan.
    try {
      Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
      for (Object o : aListaInfoDem) {
        InfoDem dem = (InfoDem) o;
        if (dem == null || !dem.getExiste() || !dem.getErrores().isEmpty()) continue;
        ArrayList bolsas = new ArrayList();
        for (Object b : dem.getEntidadBolsaCentro()) {
          HashMap bc = (HashMap) b;
          if (UtilesInfo.BORRADO.equals(bc.get("CAM_ESTADO"))) continue;
          bc.remove("CAM_ESTADO");
          bolsas.add(bc);
        }
        dem.setEntidadBolsaCentro(bolsas);
        net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
      }
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
    return aListaInfoDem;
  }

  /**
   * Updates here the candidate demand of a person inscribed in another community with the data
   * given (kept only in this community's file); DEM_NO_EXISTE when there is none.
   */
  public InfoDem modificarCandidata(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu) {
    try {
      Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, (String) oInfoDemDatos.get("CAM_PFS_TIP_DOC"),
          (String) oInfoDemDatos.get("CAM_PFS_NUM_DOC"), (String) oInfoDemDatos.get("CAM_PFS_LET_DOC"));
      if (!dem.getExiste()) {
        InfoDem error = (InfoDem) oInfoDemDatos.clone();
        error.addError("DEM_NO_EXISTE");
        return error;
      }
      Object perCod = dem.get("CAM_PFS_COD");
      String estadoAnterior = (String) dem.get("CAM_DEM_EST_DEM");
      ArrayList historial = lista(dem, "AGR_DEM_HIS_EST");
      dem.putAll(oInfoDemDatos);
      dem.put("CAM_PFS_COD", perCod);
      dem.put("AGR_DEM_HIS_EST", historial);
      consolidaListas(dem);
      anotaEstado(dem, estadoAnterior);
      net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
      dem.setInterfaceTV(isu);
      return dem;
    } catch (DatosException e) {
      InfoDem error = (InfoDem) oInfoDemDatos.clone();
      error.addError("ERROR GENERAL DATOS");
      return error;
    }
  }

  public InfoDem modificarColectivosEspeciales(InfoDem infoDem, InterfaceSesionUsuario isu) {
    // Graba los colectivos especiales de la demanda (CAM_PFS_COD): de la lista guardada se quitan
    // los marcados "2" (mismo código y fecha) y se añaden los marcados "3"; los borrados
    // pendientes de historización ya hechos se retiran.
    try {
      Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
      ArrayList leidas = DemandaConsultas.getInstancia().leeDemandas(conn, "CAM_PFS_COD = ?", infoDem.get("CAM_PFS_COD"));
      if (leidas.isEmpty()) {
        infoDem.addError("NO_EXISTE");
        return infoDem;
      }
      InfoDem dem = (InfoDem) leidas.get(0);
      ArrayList cols = new ArrayList(dem.getColectivosEspeciales());
      for (Object o : infoDem.getColectivosEspeciales()) {
        HashMap col = new HashMap((Map) o);
        Object estado = col.remove("CAM_ESTADO");
        if ("2".equals(estado)) cols.removeIf(c -> java.util.Objects.equals(((Map) c).get(InfoDem.CAM_COD_COL_ESP), col.get(InfoDem.CAM_COD_COL_ESP))
            && java.util.Objects.equals(((Map) c).get("CAM_DEM_FEC_COL_ESP"), col.get("CAM_DEM_FEC_COL_ESP")));
        if ("3".equals(estado)) cols.add(col);
      }
      dem.setColectivosEspeciales(cols);
      net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
      try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT CAM_DEM_COD_COL_ESP FROM DEM_COL_ESP_ESBORRAT WHERE CAM_PFS_COD = ?");
           java.sql.PreparedStatement del = conn.prepareStatement("DELETE FROM DEM_COL_ESP_ESBORRAT WHERE CAM_PFS_COD = ? AND CAM_DEM_COD_COL_ESP = ?")) {
        ps.setString(1, (String) dem.get("CAM_PFS_COD"));
        try (java.sql.ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            if (net.obj.UtilesInfo.buscaRegistro(cols, InfoDem.CAM_COD_COL_ESP, rs.getString(1)) != null) continue;
            del.setString(1, (String) dem.get("CAM_PFS_COD"));
            del.setString(2, rs.getString(1));
            del.executeUpdate();
          }
        }
      }
      return dem;
    } catch (DatosException | java.sql.SQLException e) {
      infoDem.addError("ERROR GENERAL DATOS");
      return infoDem;
    }
  }

  /** The stored demand of the same document takes the fields (not the lists) of actEconomica; nothing when there is none. */
  public void modificarDatosCrucesBasicos(InfoDem actEconomica, InterfaceSesionUsuario isu) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, (String) actEconomica.get("CAM_PFS_TIP_DOC"),
        (String) actEconomica.get("CAM_PFS_NUM_DOC"), (String) actEconomica.get("CAM_PFS_LET_DOC"));
    if (!dem.getExiste()) return;
    for (Object o : actEconomica.entrySet()) {
      Map.Entry e = (Map.Entry) o;
      if (!String.valueOf(e.getKey()).startsWith("AGR_") && !(e.getValue() instanceof List) && !"CAM_PFS_COD".equals(e.getKey())) dem.put(e.getKey(), e.getValue());
    }
    net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
  }

  /** Transfer within the community: the stored demand takes the new office and zone (see modificar). */
  public InfoDem modificarDemTraslado(InfoDem infoDemCambSit, InterfaceSesionUsuario isu) throws DatosException {
    return modificarTraslado(infoDemCambSit, null, null, isu);
  }

  public ArrayList modificarDirRegeneracionCalendarioEG(ArrayList aInfoDirNuevo, InterfaceSesionUsuario isu) {
    ArrayList res = new ArrayList();
    for (Object o : aInfoDirNuevo) res.add(net.intermediacion.demanda.local.DireccionamientosBD.modifica((InfoDir) o));
    return res;
  }

  public InfoDir modificarDireccionamientoConfirmarEntrevista(InfoDir oInfoDirPantalla, InterfaceSesionUsuario isu) {
    return net.intermediacion.demanda.local.DireccionamientosBD.modifica(oInfoDirPantalla);
  }

  public InfoDem modificarEGGestion(InfoDem oInfoDem, InterfaceSesionUsuario isu) throws DatosException {
    // Writes the managing entity in charge (CAM_DEM_ID_ENT_GES_GES) on the stored demand.
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, (String) oInfoDem.get("CAM_PFS_TIP_DOC"), (String) oInfoDem.get("CAM_PFS_NUM_DOC"), (String) oInfoDem.get("CAM_PFS_LET_DOC"));
    if (!dem.getExiste()) throw new DatosException("NO EXISTE");
    dem.put("CAM_DEM_ID_ENT_GES_GES", oInfoDem.get("CAM_DEM_ID_ENT_GES_GES"));
    net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
    return dem;
  }

  /**
   * The demand's state (CAM_DEM_EST_DEM, its date CAM_DEM_FEC_EST and entity CAM_DEM_ID_ENT_GES_EST)
   * as given, noted in its history of states; here and in the national system. A demand not on file
   * comes back with the error DEM_NO_EXISTE.
   */
  public InfoDem modificarEstado(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu) {
    try {
      Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, (String) oInfoDemDatos.get("CAM_PFS_TIP_DOC"),
          (String) oInfoDemDatos.get("CAM_PFS_NUM_DOC"), (String) oInfoDemDatos.get("CAM_PFS_LET_DOC"));
      if (!dem.getExiste()) {
        InfoDem error = (InfoDem) oInfoDemDatos.clone();
        error.addError("DEM_NO_EXISTE");
        return error;
      }
      String anterior = (String) dem.get("CAM_DEM_EST_DEM");
      for (String campo : new String[] {"CAM_DEM_EST_DEM", "CAM_DEM_FEC_EST", "CAM_DEM_ID_ENT_GES_EST"}) dem.put(campo, oInfoDemDatos.get(campo));
      anotaEstado(dem, anterior);
      net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
      net.intermediacion.demanda.local.DemandaNacional.graba(conn, dem);
      dem.setInterfaceTV(isu);
      return dem;
    } catch (DatosException e) {
      InfoDem error = (InfoDem) oInfoDemDatos.clone();
      error.addError("ERROR GENERAL DATOS");
      return error;
    }
  }

  public InfoDir modificarEstadoDireccionamiento(InfoDir oInfoDirPantalla, InterfaceSesionUsuario isu) {
    return net.intermediacion.demanda.local.DireccionamientosBD.modifica(oInfoDirPantalla);
  }

  public void modificarEstatHistorialServActiviEnviSpe(Map param, InterfaceSesionUsuario isu) {
    try {
      DemandaServicios.cambiaEstadoEnvio(param);
    } catch (java.sql.SQLException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** Updates, with the row's fields, the annulled situation of the person's demand that starts on the row's CAM_DEM_HIS_SAD_FEC_INI_ANU. */
  public void modificarHistorialSituAdmiBajaAnul(String perCod, HashMap hsHistorial, InterfaceSesionUsuario isu) {
    try {
      cambiaHistorial(perCod, "AGR_DEM_HIS_SIT_ADM_ANU", hsHistorial, "CAM_DEM_HIS_SAD_FEC_INI_ANU", isu);
    } catch (DatosException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }


  /**
   * Relates each grouped itinerary (by id) to the one that groups them: it keeps the grouping
   * itinerary's id (CAM_DEM_ITD_ID_AGRUPACIO). An id with no itinerary is an error.
   */
  public void modificarItinRelaPerAgrupacio(InterfaceSesionUsuario isu, Long itiId, ArrayList itiIdAgrupats) throws RemoteException, SicasException {
    try {
      for (Object id : itiIdAgrupats) {
        InfoItinServer agrupat = DemandaItinerarios.porId(isu, id == null ? null : Long.valueOf(id.toString()));
        if (agrupat == null) throw new SicasException("ERROR GENERAL DATOS");
        agrupat.put("CAM_DEM_ITD_ID_AGRUPACIO", itiId);
        DemandaItinerarios.modifica(agrupat, isu);
      }
    } catch (DatosException e) {
      throw new SicasException(e.getMessage());
    }
  }

  public InfoItinServer modificarItinerari(InterfaceSesionUsuario isu, InfoItinServer infoItinServer, boolean bOutBound) throws ItinerarisException, RemoteException {
    try {
      return DemandaItinerarios.modifica(infoItinServer, isu);
    } catch (DatosException e) {
      infoItinServer.addError(e.getMessage());
      return infoItinServer;
    }
  }

  public InfoDir modificarMotivoDireccionamiento(InfoDir oInfoDirPantalla, InterfaceSesionUsuario isu) {
    return net.intermediacion.demanda.local.DireccionamientosBD.modifica(oInfoDirPantalla);
  }

  /**
   * Reassignment of the demand of the screen's document to the managing entity CAM_DEM_ID_ENT_GES_GES
   * (code CAM_DEM_ENT_GES_GES_NUE), with its centre pools (AGR_DEM_EBC as stored); here and in the
   * national system. A demand not on file comes back with the error NO_EXISTE.
   */
  public InfoDem modificarReasignacion(InfoDem oInfoDemPantalla, InterfaceSesionUsuario isu) {
    try {
      Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, (String) oInfoDemPantalla.get("CAM_PFS_TIP_DOC"),
          (String) oInfoDemPantalla.get("CAM_PFS_NUM_DOC"), (String) oInfoDemPantalla.get("CAM_PFS_LET_DOC"));
      if (!dem.getExiste()) {
        InfoDem error = (InfoDem) oInfoDemPantalla.clone();
        error.addError("NO_EXISTE");
        return error;
      }
      dem.put("CAM_DEM_ID_ENT_GES_GES", oInfoDemPantalla.get("CAM_DEM_ID_ENT_GES_GES"));
      dem.put("CAM_DEM_ENT_GES_GES", oInfoDemPantalla.get("CAM_DEM_ENT_GES_GES_NUE"));
      if (oInfoDemPantalla.get("AGR_DEM_EBC") != null) dem.put("AGR_DEM_EBC", oInfoDemPantalla.get("AGR_DEM_EBC"));
      consolidaListas(dem);
      net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
      net.intermediacion.demanda.local.DemandaNacional.graba(conn, dem);
      dem.put("CAM_DEM_ENT_GES_GES_NUE", oInfoDemPantalla.get("CAM_DEM_ENT_GES_GES_NUE"));
      dem.setInterfaceTV(isu);
      return dem;
    } catch (DatosException e) {
      InfoDem error = (InfoDem) oInfoDemPantalla.clone();
      error.addError("ERROR GENERAL DATOS");
      return error;
    }
  }

  /** Reassigns to the destination entity every demand managed by the origin one (see gestora); returns how many, -1 on failure. */
  public Integer modificarReasignacionMultiple(String idEntidadOrigen, String idEntidadDestino, InterfaceSesionUsuario isu) {
    try {
      Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
      String codigo = new local.datos.Entidades().obtenerCodigoEntidadGestora(idEntidadDestino);
      int n = 0;
      for (Object o : DemandaConsultas.getInstancia().leeDemandas(conn, null)) {
        InfoDem dem = (InfoDem) o;
        if (idEntidadOrigen == null || !idEntidadOrigen.equals(gestora(dem))) continue;
        dem.put("CAM_DEM_ID_ENT_GES_GES", idEntidadDestino);
        dem.put("CAM_DEM_ENT_GES_GES", codigo);
        net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
        net.intermediacion.demanda.local.DemandaNacional.graba(conn, dem);
        n++;
      }
      return Integer.valueOf(n);
    } catch (DatosException | SicasException e) {
      return Integer.valueOf(-1);
    }
  }

  public InfoDem modificarRecuperacion(InfoDem infoDem, InterfaceSesionUsuario isu) throws DatosException {
    return DemandaSituacion.getInstancia().recuperaDemanda(UtilidadesDatos.getInstancia().getConnection(isu), infoDem);
  }

  public InfoDem modificarRecuperacionInBound(InfoDem infoDem, InterfaceSesionUsuario isu) throws DatosException {
    return modificarRecuperacion(infoDem, isu);
  }

  public InfoDem modificarRelacioDemandaConveni(InfoDem info, InterfaceSesionUsuario isu) {
    // Graba la situación (CAM_CONV_SIT, causa, fecha), la fecha de realización y el nivel de la
    // relación de la persona con el convenio CAM_CONV_ID iniciada en CAM_CONV_FEC_INI.
    InfoDem res = new InfoDem();
    int n = local.datos.DatosTutores.ejecuta("UPDATE DEM_REL_CONVENI SET CAM_CONV_SIT = ?, CAM_CONV_CAU_SIT = ?, CAM_CONV_FEC_SIT = ?,"
        + " CAM_CONV_FEC_REA = COALESCE(?, CAM_CONV_FEC_REA), IND_NIV_01 = COALESCE(?, IND_NIV_01) WHERE CAM_PFS_COD = ? AND CAM_CNV_COD = ? AND CAM_CONV_FEC_INI = ?",
        info.get("CAM_CONV_SIT"), info.get("CAM_CONV_CAU_SIT"), info.get("CAM_CONV_FEC_SIT"), info.get("CAM_CONV_FEC_REA"), info.get("IND_NIV_01"),
        info.get("CAM_PFS_COD"), info.get("CAM_CONV_ID"), info.get("CAM_CONV_FEC_INI"));
    if (n == 0) res.addError("NO_EXISTE");
    res.setExiste(n > 0);
    return res;
  }

  public void modificarRelacioDemandaConveniRemoto(InfoDem info, InfoComunicaciones infoCom, Map solucion, InterfaceSesionUsuario isu) {
    // El sistema nacional guarda su copia de la relación (SIS_REL_CONVENI) con la nueva situación
    // y nivel; una versión (IND_NIV_01) no posterior a la que tiene se rechaza (error en info).
    List<HashMap> f = local.datos.DatosTutores.filas("SELECT IND_NIV_01 FROM SIS_REL_CONVENI WHERE CAM_PFS_COD = ? AND CAM_CNV_COD = ? AND CAM_CONV_FEC_INI = ?",
        info.get("CAM_PFS_COD"), info.get("CAM_CONV_ID"), info.get("CAM_CONV_FEC_INI"));
    int nivel = Integer.parseInt((String) infoCom.get("IND_NIV_01"));
    if (!f.isEmpty() && Integer.parseInt((String) f.get(0).get("IND_NIV_01")) >= nivel) {
      info.addError("ERROR GENERAL VALIDACION");
      return;
    }
    local.datos.DatosTutores.ejecuta("MERGE INTO SIS_REL_CONVENI KEY (CAM_PFS_COD, CAM_CNV_COD, CAM_CONV_FEC_INI) VALUES (?, ?, ?, ?, ?, ?, ?)",
        info.get("CAM_PFS_COD"), info.get("CAM_CONV_ID"), info.get("CAM_CONV_FEC_INI"), infoCom.get("CAM_CONV_SIT"), infoCom.get("CAM_CONV_CAU_SIT"),
        infoCom.get("CAM_CONV_FEC_SIT"), String.valueOf(nivel));
  }

  /**
   * Modification of a demand the national system holds (not this community's): it takes the screen's
   * fields and lists there. One it lacks comes back with its error (DemandaNacional.NO_EXISTE).
   */
  public InfoDem modificarRemoto(InfoDem oInfoDemPantalla, InterfaceSesionUsuario isu) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = net.intermediacion.demanda.local.DemandaNacional.lee(conn, (String) oInfoDemPantalla.get("CAM_PFS_TIP_DOC"),
        (String) oInfoDemPantalla.get("CAM_PFS_NUM_DOC"), (String) oInfoDemPantalla.get("CAM_PFS_LET_DOC"));
    if (!dem.getExiste()) return dem;
    dem.putAll(oInfoDemPantalla);
    consolidaListas(dem);
    net.intermediacion.demanda.local.DemandaNacional.graba(conn, dem);
    dem.setInterfaceTV(isu);
    return dem;
  }

  /**
   * Stores the renewed demand of this community: its rows take their states (deleted rows "2" go,
   * the others become "0"). A demand not on file comes back with the error DEM_NO_EXISTE.
   */
  public InfoDem modificarRenovacion(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem guardada = DemandaConsultas.getInstancia().leeDemanda(conn, (String) oInfoDemDatos.get("CAM_PFS_TIP_DOC"),
        (String) oInfoDemDatos.get("CAM_PFS_NUM_DOC"), (String) oInfoDemDatos.get("CAM_PFS_LET_DOC"));
    InfoDem dem = (InfoDem) oInfoDemDatos.clone();
    if (!guardada.getExiste()) {
      dem.addError("DEM_NO_EXISTE");
      return dem;
    }
    for (Object o : new ArrayList(dem.entrySet())) {
      Map.Entry e = (Map.Entry) o;
      if (!String.valueOf(e.getKey()).startsWith("AGR_") || !(e.getValue() instanceof List)) continue;
      ArrayList filas = new ArrayList();
      for (Object f : (List) e.getValue()) {
        if (f instanceof Map && UtilesInfo.BORRADO.equals(((Map) f).get("CAM_ESTADO"))) continue;
        if (f instanceof Map) {
          f = new HashMap((Map) f);
          ((Map) f).put("CAM_ESTADO", UtilesInfo.CONSULTADO);
        }
        filas.add(f);
      }
      dem.put(e.getKey(), filas);
    }
    dem.put("CAM_PFS_COD", guardada.get("CAM_PFS_COD"));
    HashMap historial = new HashMap();
    historial.put("CAM_DEM_HIS_REN_FEC_REA", dem.get("CAM_DEM_FEC_REA_REN"));
    historial.put("CAM_DEM_HIS_REN_FEC_PRE", dem.get("CAM_DEM_FEC_PRE_REN"));
    historial.put("CAM_DEM_HIS_REN_ACC", dem.get("CAM_DEM_ACC_REN"));
    historial.put("CAM_DEM_HIS_REN_ENT_GES", dem.get("CAM_DEM_ENT_GES_REN"));
    historial.put("CAM_DEM_HIS_REN_ID_ENT_GES", dem.get("CAM_DEM_ID_ENT_GES_REN"));
    historial.put("CAM_DEM_HIS_REN_UAG", dem.get("CAM_DEM_UAG_REN"));
    historial.put("CAM_ESTADO", UtilesInfo.CONSULTADO);
    ArrayList historiales = dem.get("AGR_DEM_HIS_REN") instanceof List ? new ArrayList((List) dem.get("AGR_DEM_HIS_REN")) : new ArrayList();
    historiales.add(historial);
    dem.put("AGR_DEM_HIS_REN", historiales);
    net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
    return dem;
  }

  /** How many of the demand's last renewals (history AGR_DEM_HIS_REN, in order) were made with the action accion in a row. */
  private static int renovacionesSeguidas(InfoDem dem, String accion) {
    List historiales = dem.get("AGR_DEM_HIS_REN") instanceof List ? (List) dem.get("AGR_DEM_HIS_REN") : new ArrayList();
    int n = 0;
    for (int i = historiales.size() - 1; i >= 0 && accion.equals(((Map) historiales.get(i)).get("CAM_DEM_HIS_REN_ACC")); i--) n++;
    return n;
  }

  /**
   * Stores the demand's planned renewal dates (AGR_DEM_PRO_REN_SIC; rows deleted "2" go, the others
   * become "0") and its planned renewal date, without recording a renewal; DEM_NO_EXISTE when the
   * demand is not on file.
   */
  public InfoDem modificarRenovacionInBound(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, (String) oInfoDemDatos.get("CAM_PFS_TIP_DOC"),
        (String) oInfoDemDatos.get("CAM_PFS_NUM_DOC"), (String) oInfoDemDatos.get("CAM_PFS_LET_DOC"));
    if (!dem.getExiste()) {
      InfoDem error = (InfoDem) oInfoDemDatos.clone();
      error.addError("DEM_NO_EXISTE");
      return error;
    }
    InfoDem cambio = new InfoDem();
    cambio.put("AGR_DEM_PRO_REN_SIC", lista(oInfoDemDatos, "AGR_DEM_PRO_REN_SIC"));
    consolidaListas(cambio);
    dem.put("AGR_DEM_PRO_REN_SIC", cambio.get("AGR_DEM_PRO_REN_SIC"));
    if (oInfoDemDatos.containsKey("CAM_DEM_FEC_PRE_REN")) dem.put("CAM_DEM_FEC_PRE_REN", oInfoDemDatos.get("CAM_DEM_FEC_PRE_REN"));
    net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
    dem.setInterfaceTV(isu);
    return dem;
  }

  public List modificarServiciosCaducados(List servIni, InterfaceSesionUsuario isu, String modulo, String proceso) {
    return DemandaServicios.caduca(servIni, isu);
  }

  public InfoSerRec modificarServiciosRecibidos(InfoSerRec servicio, String tipoAccionAud, InterfaceSesionUsuario isu) throws DatosException {
    return DemandaServicios.modifica(servicio, tipoAccionAud, isu);
  }

  public InfoSerRec modificarServiciosRecibidosInBound(InfoSerRec servicio, String tipoAccionAud, InterfaceSesionUsuario isu) {
    try {
      return DemandaServicios.modifica(servicio, tipoAccionAud, isu);
    } catch (DatosException e) {
      servicio.addError(e.getMessage());
      return servicio;
    }
  }

  public InfoDem modificarSituacionAdministrativa(InfoDem infoDem, InterfaceSesionUsuario isu) {
    return modificarSituacionAdministrativaAutomatica(infoDem, (String) infoDem.get("CAM_DEM_TIP_ACC"), isu);
  }

  public InfoDem modificarSituacionAdministrativaAutomatica(InfoDem infoDem, String tipoAccion, InterfaceSesionUsuario isu) {
    try {
      return DemandaSituacion.getInstancia().cambiaSituacion(UtilidadesDatos.getInstancia().getConnection(isu), infoDem, tipoAccion);
    } catch (DatosException e) {
      InfoDem res = new InfoDem();
      res.addError("ERROR GENERAL DATOS");
      return res;
    }
  }

  public InfoDem modificarSituacionAdministrativaAutomaticaInBound(InfoDem infoDem, String tipoAccion, InterfaceSesionUsuario isu) {
    return modificarSituacionAdministrativaAutomatica(infoDem, tipoAccion, isu);
  }

  /** Transfer of a demand kept here: as modificar, here and in the national system. */
  public InfoDem modificarTraslado(InfoDem oInfoDemDatos, String uagInscripcionAnt, Set datosG1Modif, InterfaceSesionUsuario isu) throws DatosException {
    try {
      return modificar(oInfoDemDatos, Boolean.FALSE, isu);
    } catch (FechaException | RemoteException e) {
      throw new DatosException(e.getMessage());
    }
  }

  /** The professional certificates the accreditation system (GIA_ACREDITACION, TIPO CP) holds for the document. */
  public List obtenirCertificatsProfessionalsGIAByNif(InterfaceSesionUsuario isu, InterfaceInfoProceso iip, String tipoDoc, String numDoc, String letDoc) {
    return acreditaciones(isu, "CP", "CAM_DEM_COD_CER_PRO", "CAM_DEM_FEC_CER_PRO", tipoDoc, numDoc, letDoc);
  }

  /** Rows {campoCod, campoFec, CAM_ESTADO 0} of the accreditations of the type, by date. */
  private static List acreditaciones(InterfaceSesionUsuario isu, String tipo, String campoCod, String campoFec, String tipoDoc, String numDoc, String letDoc) {
    ArrayList filas = new ArrayList();
    try (java.sql.PreparedStatement ps = UtilidadesDatos.getInstancia().getConnection(isu).prepareStatement(
        "SELECT CODIGO, FECHA FROM GIA_ACREDITACION WHERE TIPO = ? AND CAM_PFS_TIP_DOC = ? AND CAM_PFS_NUM_DOC = ? "
        + "AND COALESCE(CAM_PFS_LET_DOC, '') = COALESCE(?, '') ORDER BY FECHA, CODIGO")) {
      ps.setString(1, tipo);
      ps.setString(2, tipoDoc);
      ps.setString(3, numDoc);
      ps.setString(4, letDoc);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          HashMap fila = new HashMap();
          fila.put(campoCod, rs.getString(1));
          fila.put(campoFec, rs.getString(2));
          fila.put("CAM_ESTADO", UtilesInfo.CONSULTADO);
          filas.add(fila);
        }
      }
    } catch (java.sql.SQLException | DatosException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    return filas;
  }

  /** The competence units the accreditation system (GIA_ACREDITACION, TIPO UC) holds for the document. */
  public List obtenirUnitatsCompetenciaGIAByNif(InterfaceSesionUsuario isu, InterfaceInfoProceso iip, String tipoDoc, String numDoc, String letDoc) {
    return acreditaciones(isu, "UC", "CAM_DEM_UNI_COM", "CAM_DEM_FEC_UNI_COM", tipoDoc, numDoc, letDoc);
  }

  public boolean perteneceBolsaCentro(String tipoDoc, String numDoc, String letDoc, String entidadGestoraBolsa, InterfaceSesionUsuario isu, String modulo, String proceso) {
    // Si la demanda del documento está en la bolsa de centro (id interno) dada.
    try {
      return enBolsaCentro(consultarLocal(tipoDoc, numDoc, letDoc, isu, false, modulo, proceso), entidadGestoraBolsa);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  private static boolean enBolsaCentro(InfoDem dem, String idBC) {
    for (Object b : dem.getEntidadBolsaCentro()) {
      Map bc = (Map) b;
      if (idBC != null && idBC.equals(bc.get("CAM_DEM_COD_EBC")) && !UtilesInfo.BORRADO.equals(bc.get("CAM_ESTADO"))) return true;
    }
    return false;
  }

  /** Las demandas que están en la bolsa de centro (id interno). */
  private static ArrayList demandasDeBolsaCentro(String idBC, InterfaceSesionUsuario isu) {
    ArrayList res = new ArrayList();
    try {
      for (Object o : DemandaConsultas.getInstancia().leeDemandas(UtilidadesDatos.getInstancia().getConnection(isu), null)) {
        if (enBolsaCentro((InfoDem) o, idBC)) res.add(o);
      }
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
    return res;
  }

  public void procAutoCalculsValorsDemanda(InterfaceSesionUsuario isu) {
    try {
      net.intermediacion.demanda.local.DemandaCalculoQ.calculaPendientes(isu);
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  public void realizarCalculoQ(InterfaceSesionUsuario isu, String perCod, String motivoCalculo) throws DatosException {
    net.intermediacion.demanda.local.DemandaCalculoQ.calcula(isu, perCod, motivoCalculo);
  }

  public InfoDem recuperarBaja704(InfoDem oInfoDemDatos, ArrayList lHistoriales, HashMap hsRecuperar, InterfaceSesionUsuario isu) {
    try {
      return DemandaSituacion.getInstancia().recuperaBaja(UtilidadesDatos.getInstancia().getConnection(isu), oInfoDemDatos, hsRecuperar, isu.getIdUsuario());
    } catch (DatosException e) {
      InfoDem res = new InfoDem();
      res.addError("ERROR GENERAL DATOS");
      return res;
    }
  }

  /**
   * The services received of the demand kept here become those of the list (each tied to the person,
   * with an id when it has none); returns them as stored. Nothing when no demand is kept here.
   */
  public List reemplazarServicios(String tipoDoc, String numDoc, String letDoc, List aInfoSerRec, InterfaceSesionUsuario isu) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, tipoDoc, numDoc, letDoc);
    ArrayList servicios = new ArrayList();
    if (!dem.getExiste()) return servicios;
    for (Object o : aInfoSerRec) {
      InfoSerRec s = new InfoSerRec();
      for (Object x : ((Map) o).entrySet()) {
        Map.Entry e = (Map.Entry) x;
        if (!(e.getValue() instanceof net.obj.InfoBase)) s.put(e.getKey(), e.getValue());
      }
      s.put("CAM_PFS_COD", dem.get("CAM_PFS_COD"));
      if (s.get(DemandaServicios.ID) == null) {
        try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT NEXT VALUE FOR DEM_SER_SEQ"); java.sql.ResultSet rs = ps.executeQuery()) {
          rs.next();
          s.put(DemandaServicios.ID, rs.getString(1));
        } catch (java.sql.SQLException e) {
          throw UtilidadesDatos.datos(e);
        }
      }
      servicios.add(s);
    }
    dem.setServiciosRecibidos(servicios);
    net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
    return servicios;
  }

  /** Keeps the fingerprint of the DARDE issued on the demand (CAM_DEM_HUE_DAR) and when it was registered (CAM_DEM_FEC_HUE_DAR). */
  public void registroHuellaDarde(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, String huellaDarde) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(conn, tipoDoc, numDoc, letDoc);
    if (!dem.getExiste()) throw new DatosException("No hay demanda para " + tipoDoc + numDoc + letDoc);
    dem.put("CAM_DEM_HUE_DAR", huellaDarde);
    try {
      dem.put("CAM_DEM_FEC_HUE_DAR", new Fecha().fechaAString());
    } catch (FechaException e) {
      throw new DatosException(e.getMessage());
    }
    net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(conn, dem);
  }

  /** The relations of the document's person with agreements (DEM_REL_CONVENI), latest first, as the screens' maps. */
  public List relacionsDemandaConveni(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu) {
    List res = new ArrayList();
    for (HashMap r : local.datos.DatosTutores.filas("SELECT R.*, A.AGN_COD, A.AGN_NIF_DNI, P.CAM_PFS_TIP_DOC, P.CAM_PFS_NUM_DOC, P.CAM_PFS_LET_DOC"
        + " FROM DEM_REL_CONVENI R LEFT JOIN API_AGEN_CONV_INT A ON A.CON_COD = R.CAM_CNV_COD JOIN PFS_PERSONA P ON P.CAM_PFS_COD = R.CAM_PFS_COD"
        + " WHERE P.CAM_PFS_TIP_DOC = ? AND P.CAM_PFS_NUM_DOC = ? AND COALESCE(P.CAM_PFS_LET_DOC, '') = COALESCE(?, '') ORDER BY R.CAM_CONV_FEC_INI DESC",
        tipoDoc, numDoc, letDoc)) {
      res.add(relacio(r));
    }
    return res;
  }

  public List rellenarDatosDemandasBajaAutomatica(InterfaceSesionUsuario isu, List aDemandas, boolean completo) {
    // The demands as stored now, in the same order.
    try {
      ArrayList res = new ArrayList();
      for (Object o : aDemandas) {
        ArrayList l = DemandaConsultas.getInstancia().leeDemandas(UtilidadesDatos.getInstancia().getConnection(isu), "CAM_PFS_COD = ?", ((Map) o).get("CAM_PFS_COD"));
        res.add(l.isEmpty() ? o : l.get(0));
      }
      return res;
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Releases the facade; the stand-in holds no resources. */
  public void remove() throws RemoteException, RemoveException {
  }

  /**
   * Renewal of a demand the national system holds (not this community's): its renewal fields take
   * the screen's and its renewal history (AGR_DEM_HIS_REN) gets the renewal; one it lacks comes
   * back with the error DEM_NO_EXISTE_REMOTO.
   */
  public InfoDem renovarRemoto(InfoDem oInfoDemPantalla, InterfaceSesionUsuario isu) throws DatosException {
    Connection conn = UtilidadesDatos.getInstancia().getConnection(isu);
    InfoDem dem = net.intermediacion.demanda.local.DemandaNacional.lee(conn, (String) oInfoDemPantalla.get("CAM_PFS_TIP_DOC"),
        (String) oInfoDemPantalla.get("CAM_PFS_NUM_DOC"), (String) oInfoDemPantalla.get("CAM_PFS_LET_DOC"));
    if (!dem.getExiste()) {
      InfoDem error = (InfoDem) oInfoDemPantalla.clone();
      error.addError("DEM_NO_EXISTE_REMOTO");
      return error;
    }
    ArrayList historiales = lista(dem, "AGR_DEM_HIS_REN");
    dem.putAll(oInfoDemPantalla);
    consolidaListas(dem);
    HashMap historial = new HashMap();
    historial.put("CAM_DEM_HIS_REN_FEC_REA", dem.get("CAM_DEM_FEC_REA_REN") != null ? dem.get("CAM_DEM_FEC_REA_REN") : new Fecha().getFechaCorta());
    historial.put("CAM_DEM_HIS_REN_FEC_PRE", dem.get("CAM_DEM_FEC_PRE_REN"));
    historial.put("CAM_DEM_HIS_REN_ACC", dem.get("CAM_DEM_ACC_REN"));
    historial.put("CAM_DEM_HIS_REN_UAG", dem.get("CAM_DEM_UAG_REN"));
    historial.put("CAM_ESTADO", UtilesInfo.CONSULTADO);
    historiales.add(historial);
    dem.put("AGR_DEM_HIS_REN", historiales);
    net.intermediacion.demanda.local.DemandaNacional.graba(conn, dem);
    dem.setInterfaceTV(isu);
    return dem;
  }

  public ArrayList revisarDemandasBaja(int[] perCods, InterfaceSesionUsuario isu) {
    // The codes (as text) of those persons whose demand is in baja.
    try {
      ArrayList res = new ArrayList();
      for (int cod : perCods) {
        ArrayList l = DemandaConsultas.getInstancia().leeDemandas(UtilidadesDatos.getInstancia().getConnection(isu), "CAM_PFS_COD = ?", String.valueOf(cod));
        if (!l.isEmpty() && "B".equals(((InfoDem) l.get(0)).get("CAM_DEM_COD_SIT_ACT"))) res.add(String.valueOf(cod));
      }
      return res;
    } catch (DatosException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Adds the specific availability (its code, occupation, level and service, included today) to the demand's list and stores it. */
  public InfoDem vincularDisponibilidadEspecifica(InfoDem infoDem, InfoDispEsp infoDispEsp, InterfaceSesionUsuario isu) throws DatosException {
    HashMap fila = new HashMap();
    fila.put("CAM_DEM_COD_DIS_ESP", infoDispEsp.get("CAM_DIS_ESP_COD_DIS_ESP"));
    fila.put("CAM_DEM_FEC_INC_DIS_ESP", new Fecha().toString());
    fila.put("CAM_DEM_COD_OCU_DIS_ESP", infoDispEsp.get("CAM_DIS_ESP_COD_OCU_ASO"));
    fila.put("CAM_DEM_NIV_PRO_DIS_ESP", infoDispEsp.get("CAM_DIS_ESP_NIV_PRO_ASO"));
    fila.put("CAM_DEM_COD_SER_DIS_ESP", infoDispEsp.get("CAM_DIS_ESP_COD_SER_ASO"));
    infoDem.getDisponibilidadesEspecificas().add(fila);
    net.intermediacion.demanda.local.DemandaModificaciones.getInstancia().grabaDemanda(UtilidadesDatos.getInstancia().getConnection(isu), infoDem);
    return infoDem;
  }
}

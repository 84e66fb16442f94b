// Stand-in for the demand data tier's sanctions part: loads the sanctionable demands into DEM_SANCIO
// by their rules, lists the ones not yet sent (to the processing office or to the WS) and marks them sent.
package net.intermediacion.demanda.local;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoDem;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.adm.accesoDatos.SiParamSancionsCausesPrest;
import net.zalritra.adm.accesoDatos.SiParamSancionsColEspe;

public class DemandaSanciones {
  /** Sanction types: no renewal, refused service, missed appointment. */
  public static final String NO_RENOVACIO = "NRE";
  public static final String SERVEI = "SER";
  public static final String CITA = "CIT";

  private static final DemandaSanciones INSTANCIA = new DemandaSanciones();

  public static DemandaSanciones getInstancia() {
    return INSTANCIA;
  }

  /**
   * Loads one sanction per infraction of the type found in the demands that may be sanctioned for it
   * (benefit perceivers whose benefit cause the parameters name and who hold no excluded special
   * collective). An infraction already loaded is not loaded again. Returns the number loaded; a
   * demand that cannot be treated adds a line to errores.
   */
  public int carga(String tipus, InterfaceSesionUsuario isu, List errores) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    List<String> causes = SiParamSancionsCausesPrest.getInstance().getCauses(con, tipus);
    List<String> colExclosos = SiParamSancionsColEspe.getInstance().getColectius(con, tipus);
    Fecha avui = new Fecha();
    avui.ponerHoraMinutoSegundo(0, 0, 0);
    int carregades = 0;
    for (Object o : DemandaConsultas.getInstancia().leeDemandas(con, "CAM_DEM_EST_DEM <> 'N'")) {
      InfoDem dem = (InfoDem) o;
      String perCod = (String) dem.get("CAM_PFS_COD");
      try {
        if (!sancionable(dem, causes, colExclosos)) continue;
        for (String[] infraccio : infraccions(con, tipus, dem, avui)) {
          if (!existeix(con, perCod, tipus, infraccio[0], infraccio[1])) {
            inserta(con, perCod, tipus, infraccio[0], infraccio[1], (String) dem.get("CAM_DEM_CAU_ALT_PRS"),
                (String) dem.get("CAM_DEM_ID_ENT_GES_IA"));
            carregades++;
          }
        }
      } catch (Exception e) {
        errores.add("Demanda " + perCod + ": " + e.getMessage());
      }
    }
    return carregades;
  }

  private boolean sancionable(InfoDem dem, List<String> causes, List<String> colExclosos) {
    if (!dem.esPerceptorPrestaciones() || !causes.contains(dem.get("CAM_DEM_CAU_ALT_PRS"))) return false;
    for (Object c : dem.getColectivosEspeciales()) {
      if (colExclosos.contains(((Map) c).get(InfoDem.CAM_COD_COL_ESP))) return false;
    }
    return true;
  }

  /** The demand's infractions of the type: {service code or null, date dd/MM/yyyy}. */
  private List<String[]> infraccions(Connection con, String tipus, InfoDem dem, Fecha avui) throws Exception {
    List<String[]> res = new ArrayList<>();
    if (NO_RENOVACIO.equals(tipus)) {
      // A planned renewal date already past and later than the last renewal made.
      Fecha darrera = dem.get("CAM_DEM_FEC_REA_REN") == null ? null : new Fecha((String) dem.get("CAM_DEM_FEC_REA_REN"));
      for (Object o : dem.getProximaRenovacion()) {
        Map fila = (Map) o;
        if (UtilesInfo.BORRADO.equals(fila.get("CAM_ESTADO")) || fila.get("CAM_DEM_FEC_PRO_REN_SIC") == null) continue;
        Fecha data = new Fecha((String) fila.get("CAM_DEM_FEC_PRO_REN_SIC"));
        if (data.comparaFechas(avui, false) < 0 && (darrera == null || data.comparaFechas(darrera, false) > 0)) {
          res.add(new String[] {null, data.getFechaCorta()});
        }
      }
    } else if (SERVEI.equals(tipus)) {
      // A received service refused with a reason.
      for (Object o : dem.getServiciosRecibidos()) {
        Map fila = (Map) o;
        if (fila.get("CAM_DEM_MOT_REC") == null) continue;
        if (fila.get("CAM_DEM_FEC_REG_REC") == null) throw new DatosException("servei " + fila.get("CAM_DEM_COD_SER") + " rebutjat sense data");
        res.add(new String[] {(String) fila.get("CAM_DEM_COD_SER"), new Fecha((String) fila.get("CAM_DEM_FEC_REG_REC")).getFechaCorta()});
      }
    } else if (CITA.equals(tipus)) {
      // An appointment still programmed (state 1) whose day has passed: the person did not come.
      try (PreparedStatement ps = con.prepareStatement(
          "SELECT CAM_DIR_FEC_CIT FROM DEM_DIRECCIONAMIENTO WHERE CAM_PFS_COD = ? AND CAM_DIR_EST_CIT = '1' AND CAM_DIR_FEC_CIT < ? ORDER BY CAM_DIR_FEC_CIT")) {
        ps.setString(1, (String) dem.get("CAM_PFS_COD"));
        ps.setTimestamp(2, new java.sql.Timestamp(avui.getFecha().getTime()));
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            res.add(new String[] {null, new java.text.SimpleDateFormat(Fecha.FORMATO_CORTO).format(rs.getTimestamp(1))});
          }
        }
      }
    }
    return res;
  }

  private boolean existeix(Connection con, String perCod, String tipus, String servei, String data) throws SQLException {
    try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM DEM_SANCIO WHERE CAM_PFS_COD = ? AND TIPUS_SANCIO = ? AND COALESCE(CODI_SERVEI, '') = COALESCE(?, '') AND DATA_INFRACCIO = ?")) {
      ps.setString(1, perCod);
      ps.setString(2, tipus);
      ps.setString(3, servei);
      ps.setString(4, data);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    }
  }

  private void inserta(Connection con, String perCod, String tipus, String servei, String data, String causa, String etg) throws SQLException {
    long id;
    try (PreparedStatement ps = con.prepareStatement("SELECT NEXT VALUE FOR DEM_SANCIO_SEQ"); ResultSet rs = ps.executeQuery()) {
      rs.next();
      id = rs.getLong(1);
    }
    try (PreparedStatement ps = con.prepareStatement("INSERT INTO DEM_SANCIO (ID_SANCIO, CAM_PFS_COD, TIPUS_SANCIO, CODI_SERVEI, DATA_INFRACCIO, "
        + "CAUSA_PRESTACIO, CAM_SEG_ETG_ID, CODI_UNIC, ENVIAT, PENDENT_WS, DATA_CARREGA) VALUES (?, ?, ?, ?, ?, ?, ?, ?, 'N', 'S', CURRENT_TIMESTAMP)")) {
      ps.setLong(1, id);
      ps.setString(2, perCod);
      ps.setString(3, tipus);
      ps.setString(4, servei);
      ps.setString(5, data);
      ps.setString(6, causa);
      ps.setString(7, etg);
      ps.setString(8, "SANC_" + tipus + "_" + id);
      ps.executeUpdate();
    }
  }

  /**
   * The sanctions not yet sent to the processing office (only the person's when the filter carries
   * CAM_PFS_COD), each as the map of the person's, demand's and entity's data the XML is made of.
   */
  public List consultaNoEnviades(InterfaceSesionUsuario isu, Map filtre) throws DatosException {
    String perCod = filtre == null ? null : (String) filtre.get("CAM_PFS_COD");
    List res = new ArrayList();
    for (Map s : llegeix(isu, "ENVIAT = 'N'" + (perCod == null ? "" : " AND CAM_PFS_COD = ?"), perCod == null ? new Object[0] : new Object[] {perCod})) {
      res.add(dadesEnviament(isu, s));
    }
    return res;
  }

  /**
   * The sanctions pending for the WS of the given types (of type SER only for the given services),
   * grouped one map a type: type -> list of records (ID_SANCIO as text).
   */
  public List consultaNoEnviadesWS(InterfaceSesionUsuario isu, String perCod, List tipus, List serveis) throws DatosException {
    List res = new ArrayList();
    for (Object t : tipus) {
      List registres = new ArrayList();
      for (Map s : llegeix(isu, "PENDENT_WS = 'S' AND TIPUS_SANCIO = ?" + (perCod == null ? "" : " AND CAM_PFS_COD = ?"),
          perCod == null ? new Object[] {t} : new Object[] {t, perCod})) {
        if (SERVEI.equals(t) && (serveis == null || !serveis.contains(s.get("CODI_SERVEI")))) continue;
        registres.add(dadesEnviament(isu, s));
      }
      if (!registres.isEmpty()) {
        HashMap grup = new HashMap();
        grup.put(t, registres);
        res.add(grup);
      }
    }
    return res;
  }

  /** Takes the sanctions out of the WS pending list. */
  public void esborraPendentsWS(InterfaceSesionUsuario isu, List ids) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    try (PreparedStatement ps = con.prepareStatement("UPDATE DEM_SANCIO SET PENDENT_WS = 'N' WHERE ID_SANCIO = ?")) {
      for (Object id : ids) {
        ps.setLong(1, ((Number) id).longValue());
        ps.executeUpdate();
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  /** Marks the records sent; returns the CODI_UNIC of those that were not pending any more. */
  public ArrayList marcaEnviades(InterfaceSesionUsuario isu, List registres) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    ArrayList fallades = new ArrayList();
    try (PreparedStatement ps = con.prepareStatement("UPDATE DEM_SANCIO SET ENVIAT = 'S', DATA_ENVIAMENT = CURRENT_TIMESTAMP WHERE CODI_UNIC = ? AND ENVIAT = 'N'")) {
      for (Object o : registres) {
        String codi = (String) ((Map) o).get("CODI_UNIC");
        ps.setString(1, codi);
        if (ps.executeUpdate() != 1) fallades.add(codi);
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    return fallades;
  }

  private List<Map> llegeix(InterfaceSesionUsuario isu, String condicio, Object[] params) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    List<Map> res = new ArrayList<>();
    try (PreparedStatement ps = con.prepareStatement("SELECT ID_SANCIO, CAM_PFS_COD, TIPUS_SANCIO, CODI_SERVEI, DATA_INFRACCIO, CAUSA_PRESTACIO, "
        + "CAM_SEG_ETG_ID, CODI_UNIC FROM DEM_SANCIO WHERE " + condicio + " ORDER BY ID_SANCIO")) {
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          HashMap m = new HashMap();
          for (int i = 1; i <= 8; i++) m.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
          res.add(m);
        }
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    return res;
  }

  /** The record of one sanction with the person's, its address's and the managing entity's data. */
  private HashMap dadesEnviament(InterfaceSesionUsuario isu, Map s) throws DatosException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    HashMap d = new HashMap(s);
    InfoPfs p = new InfoPfs();
    try (PreparedStatement ps = con.prepareStatement("SELECT DATOS FROM PFS_PERSONA WHERE CAM_PFS_COD = ?")) {
      ps.setString(1, (String) s.get("CAM_PFS_COD"));
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) p = (InfoPfs) UtilidadesDatos.deserializa(rs.getBytes(1));
      }
      try (PreparedStatement pe = con.prepareStatement("SELECT * FROM SEG_ENTIDAD WHERE CAM_SEG_ETG_ID = ?")) {
        pe.setString(1, (String) s.get("CAM_SEG_ETG_ID"));
        try (ResultSet rs = pe.executeQuery()) {
          if (rs.next()) {
            HashMap etg = new HashMap();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) etg.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
            d.put("ETG_COD", etg.get("CAM_SEG_ETG_COD"));
            d.put("UAG_INSCRIPCIO", etg.get("CAM_SEG_ETG_UAG"));
            d.put("ETG_NOM_COM", etg.get("CAM_SEG_ETG_NOM_COM"));
            d.put("ETG_SER_TER", etg.get("CAM_SEG_ETG_ID_GEN"));
          }
        }
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    String[][] camps = {
        {"PER_TIP_DOC", "CAM_PFS_TIP_DOC"}, {"PER_NOM", "CAM_PFS_NOM"}, {"PER_APE_1", "CAM_PFS_APE_1"}, {"PER_APE_2", "CAM_PFS_APE_2"},
        {"SEX_COD", "CAM_PFS_SEX"}, {"PAI_COD", "CAM_PFS_NAC"}, {"PER_FEC_NAC", "CAM_PFS_FEC_NAC"}, {"PER_COR_ELE", "CAM_PFS_COR_ELE"},
        {"CCAA_PER_DAT_VAL_COR_ELE", "CAM_PFS_FEC_VAL_COR_ELE"},
        {"TELEFON1", "CAM_PFS_TLF_CON_1"}, {"TELEFON2", "CAM_PFS_TLF_CON_2"}, {"TELEFON3", "CAM_PFS_TLF_CON_3"}, {"TELEFON4", "CAM_PFS_TLF_CON_4"},
        {"PAI_RES_COD", "CAM_PFS_PAI_RES"}, {"CODI_PROVINCIA_RES", "CAM_PFS_PRO_RES"}, {"MUN_RES_COD", "CAM_PFS_MUN_RES"},
        {"CPS_RES_COD", "CAM_PFS_CPS_RES"}, {"VIA_RES_COD", "CAM_PFS_TIP_VIA_RES"}, {"PER_NOM_VIA_RES", "CAM_PFS_NOM_VIA_RES"},
        {"PER_NUM_VIA_RES", "CAM_PFS_NUM_VIA_RES"}, {"BIS_DUP_RES_COD", "CAM_PFS_BIS_DUP_RES"}, {"PER_ESC_RES", "CAM_PFS_ESC_RES"},
        {"PER_PIS_RES", "CAM_PFS_PIS_RES"}, {"PER_LET_NUM_PUE_RES", "CAM_PFS_LET_NUM_PUE_RES"}, {"CCAA_PER_LOC_RES_COD", "CAM_PFS_LOC_RES"},
        {"PAI_NOT_COD", "CAM_PFS_PAI_NOT"}, {"CODI_PROVINCIA_NOT", "CAM_PFS_PRO_NOT"}, {"MUN_NOT_COD", "CAM_PFS_MUN_NOT"},
        {"CPS_NOT_COD", "CAM_PFS_CPS_NOT"}, {"VIA_NOT_COD", "CAM_PFS_TIP_VIA_NOT"}, {"PER_NOM_VIA_NOT", "CAM_PFS_NOM_VIA_NOT"},
        {"PER_NUM_VIA_NOT", "CAM_PFS_NUM_VIA_NOT"}, {"BIS_DUP_NOT", "CAM_PFS_BIS_DUP_NOT"}, {"PER_ESC_NOT", "CAM_PFS_ESC_NOT"},
        {"PER_PIS_NOT", "CAM_PFS_PIS_NOT"}, {"PER_LET_NUM_PUE_NOT", "CAM_PFS_LET_NUM_PUE_NOT"}, {"CCAA_PER_LOC_NOT_COD", "CAM_PFS_LOC_NOT"},
        {"CCAA_PER_FEC_CAD_DOM_NOT", "CAM_PFS_FEC_CAD_DOM_NOT"}, {"PER_APD_NOT", "CAM_PFS_AP_CORREOS"},
        {"PER_APD_CP_NOT", "CAM_PFS_CP_APD_NOT"}, {"PER_APD_MUN_NOT", "CAM_PFS_MUN_APD_NOT"}};
    for (String[] c : camps) d.put(c[0], p.get(c[1]));
    String doc = (String) p.get("CAM_PFS_NUM_DOC");
    d.put("DOC_IDENT", doc == null ? null : doc + (p.get("CAM_PFS_LET_DOC") == null ? "" : (String) p.get("CAM_PFS_LET_DOC")));
    d.put("NACIONALITAT_DES", isu.getElemento("MANTPAIS", (String) p.get("CAM_PFS_NAC"), null));
    d.put("PROVINCIA_DES_RES", isu.getElemento("MANTPROV", (String) p.get("CAM_PFS_PRO_RES"), null));
    d.put("PROVINCIA_DES_NOT", isu.getElemento("MANTPROV", (String) p.get("CAM_PFS_PRO_NOT"), null));
    d.put("MUNICIPI_DES_RES", isu.getElemento("MANTMUNI", (String) p.get("CAM_PFS_MUN_RES"), null));
    d.put("MUNICIPI_DES_NOT", isu.getElemento("MANTMUNI", (String) p.get("CAM_PFS_MUN_NOT"), null));
    return d;
  }
}

/*
 * Runs the demand module end to end through LanzadorDem.ejecuta against an in-memory H2 database,
 * covering specific availabilities, benefits, economic activity, EURES consent and the send queue.
 * Each test seeds rows in one of two ways: through the application's own persistence code (graba),
 * or by raw SQL into tables other systems own. It then sends a request map built by peticio and
 * checks the response's errors, data and accionDest. Finally it reads the database back with
 * llegeix or files. Class setup points the connection factory at the database and sets the batch
 * property, and per-test setup empties every table the tests write, so no test sees another's
 * rows.
 */
package net.zalritra.dem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import local.seguridad.SesionUsuario;
import local.util.FactoriaConexiones;
import net.intermediacion.demanda.local.DemandaConsultas;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoBusqParam;
import net.obj.InfoDem;
import net.obj.InfoDispEsp;
import net.obj.InfoError;
import net.obj.InfoPfs;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Specific availabilities, benefits, economic activity, EURES consent and the communications send queue. */
public class DisponibilidadesTest {
  /**
   * Copy of the JVM properties taken before this class changes them, put back once all tests have
   * run.
   */
  private static java.util.Properties abans;

  @BeforeClass
  public static void baseDeDades() {
    // System.getProperties returns the live object that setProperty mutates, so without the clone
    // the restore would put back the already modified properties.
    abans = (java.util.Properties) System.getProperties().clone();
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open; every
    // helper opens and closes its own connection, so without it the data would vanish between
    // calls.
    System.setProperty("dem.db.url", "jdbc:h2:mem:disponibilidades;DB_CLOSE_DELAY=-1");
    // The expiry batch depends on this property: senseMidaDeLotLaCaducitatNoEsborraRes shows that
    // with it cleared the batch reports ERR_BATCH_GENERAL and deletes nothing.
    System.setProperty("sicas.opera.trans", "1");
  }

  @AfterClass
  public static void restaura() {
    // Restoring here keeps the H2 URL and the batch property from leaking into other test classes
    // in the same JVM.
    System.setProperties(abans);
  }

  @Before
  public void buida() throws Exception {
    try (Connection c = FactoriaConexiones.getConnection(true); Statement st = c.createStatement()) {
      // Any table a test writes must be listed here, otherwise its rows carry over into the next
      // test and break counts such as files("SELECT 1 FROM DEM_DISP_ESP").
      for (String t : new String[] {"DEM_DISP_ESP", "OFE_OFERTA_DISP_ESP", "DEM_DEMANDA", "PFS_PERSONA", "SIS_PRESTACION", "SIS_ACT_ECO",
          "COM_BUZON_SALIDA", "BP_BUSQUEDA", "BP_RESULTADO"}) {
        st.execute("DELETE FROM " + t);
      }
    }
  }

  /**
   * Minimal demand keyed by document type "1", number and letter, with state "I" and situation
   * "A"; tests override those two fields to build cancelled ("N") or dropped ("B") demands.
   */
  private static InfoDem demanda(String num, String let) {
    InfoDem d = new InfoDem();
    d.put("CAM_PFS_TIP_DOC", "1");
    d.put("CAM_PFS_NUM_DOC", num);
    d.put("CAM_PFS_LET_DOC", let);
    d.put("CAM_DEM_EST_DEM", "I");
    d.put("CAM_DEM_COD_SIT_ACT", "A");
    d.put("CAM_DEM_ID_ENT_GES_IA", "1");
    return d;
  }

  /** Stores the persons and their demands as test rows. */
  private static void graba(InfoDem... demandes) throws Exception {
    // Same login that peticio sends, so stored rows and later requests belong to the same manager.
    SesionUsuario isu = LanzadorDem.login("gestor1");
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    // Every person and demand is written inside one transaction; if any write throws, commit is
    // never reached.
    ut.begin();
    for (InfoDem d : demandes) {
      InfoPfs p = new InfoPfs();
      // The person gets the demand's identity keys so the two can be matched by document.
      for (String k : new String[] {"CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) p.put(k, d.get(k));
      // Name derived from the letter, e.g. letter "A" gives "NOMA".
      p.put("CAM_PFS_NOM", "NOM" + d.get("CAM_PFS_LET_DOC"));
      new EJBFachadaPersonaFisica().grabaPersonaFisica(p, isu);
      // The person code generated by the save is copied into the caller's InfoDem; grabaDemanda
      // needs it, and tests later read d.get("CAM_PFS_COD") to build search result rows.
      d.put("CAM_PFS_COD", p.get("CAM_PFS_COD"));
      DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
    }
    ut.commit();
  }

  /**
   * Reads the demand back with the application's own query, by document type "1", number and
   * letter, so assertions see what the code stored.
   */
  private static InfoDem llegeix(String num, String let) throws Exception {
    try (Connection c = FactoriaConexiones.getConnection(true)) {
      return DemandaConsultas.getInstancia().leeDemanda(c, "1", num, let);
    }
  }

  private static void executa(String sql) throws Exception {
    try (Connection c = FactoriaConexiones.getConnection(true); Statement st = c.createStatement()) {
      st.execute(sql);
    }
  }

  /** A row another system owns, by a parameterised insert. */
  private static void insereix(String sql, Object... params) throws Exception {
    // Values are bound by position starting at 1, which lets codes generated during the run be
    // inserted without building SQL text.
    try (Connection c = FactoriaConexiones.getConnection(true); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      ps.executeUpdate();
    }
  }

  /**
   * Each row becomes its columns read with getString and joined by "|"; a SQL NULL appears as the
   * text "null". Example: columns "03", "07" and a code give "03|07|code".
   */
  private static List<String> files(String sql) throws Exception {
    List<String> res = new ArrayList<>();
    try (Connection c = FactoriaConexiones.getConnection(true); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        StringBuilder f = new StringBuilder();
        // The separator goes only before the second and later columns.
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) f.append(i > 1 ? "|" : "").append(rs.getString(i));
        res.add(f.toString());
      }
    }
    return res;
  }

  /**
   * Builds the request the launcher expects: entry point ("Demanda" or "Tareas"), fixed login
   * gestor1, module DEM, process, empty action, key, and the data list; the response map carries
   * "datos", "errores" and "informativos".
   */
  private static Map peticio(String entrada, String proces, String clau, Object... dades) throws Exception {
    Map p = new HashMap();
    p.put("entrada", entrada);
    p.put("login", "gestor1");
    p.put("modulo", "DEM");
    p.put("proceso", proces);
    p.put("accion", "");
    p.put("clave", clau);
    // With a key and no further arguments, as in the batch calls, the data list is empty.
    p.put("datos", new ArrayList(Arrays.asList(dades)));
    return LanzadorDem.ejecuta(p);
  }

  /**
   * First element of the response's data list; throws if the list is empty.
   */
  private static Map dada(Map resposta) {
    return (Map) ((List) resposta.get("datos")).get(0);
  }

  private static InfoError errors(Map resposta) {
    return (InfoError) resposta.get("errores");
  }

  /**
   * Takes alternating key/value pairs, so an odd count throws on clauValor[i + 1]. The result is a
   * HashMap because Map.of is immutable and callers add entries, as busqParam is added for the
   * link request.
   */
  private static Map ambDisp(Object... clauValor) {
    InfoDispEsp d = new InfoDispEsp();
    for (int i = 0; i < clauValor.length; i += 2) d.put(clauValor[i], clauValor[i + 1]);
    return new HashMap(Map.of("infoDispEsp", d));
  }

  /**
   * Creates an availability through the ALTA request, fails the test on any error, and returns the
   * code generated for it.
   */
  private static String alta(String descripcio, String caducitat) throws Exception {
    Map r = peticio("Demanda", "ALTA_DISP_ESPE", "ALTA", ambDisp("CAM_DIS_ESP_DES", descripcio, "CAM_DIS_ESP_FEC_CAD_VAL", caducitat));
    assertTrue(errors(r).isEmpty());
    return (String) ((Map) dada(r).get("infoDispEsp")).get("CAM_DIS_ESP_COD_DIS_ESP");
  }

  /**
   * Bare identity map, used in listaIdDem and by the CONSULTA_ORACLE key.
   */
  private static HashMap id(String num, String let) {
    return new HashMap(Map.of("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", let));
  }

  /**
   * The same identity wrapped as an InfoPfs under "infoPfs", the form most demand requests read.
   */
  private static Map ambPfs(String num, String let) {
    InfoPfs p = new InfoPfs();
    p.put("CAM_PFS_TIP_DOC", "1");
    p.put("CAM_PFS_NUM_DOC", num);
    p.put("CAM_PFS_LET_DOC", let);
    return new HashMap(Map.of("infoPfs", p));
  }

  @Test
  public void lAltaDonaCodiILaLlistaFiltraPerDescripcio() throws Exception {
    // Filtering by "GRUA" finds "Carnet de grua" but not "Torns de nit", so the description match
    // ignores case; the single hit also carries CAM_SEG_ETG_ID "1".
    String grua = alta("Carnet de grua", "31/12/2099");
    alta("Torns de nit", "31/12/2099");
    Map r = peticio("Demanda", "DISPONIBILIDADES_ESPECIFICAS", "CONSULTA_LISTA_DISP_ESP", new HashMap(Map.of("filtroDispEsp", Map.of("CAM_DIS_ESP_DES", "GRUA"))));
    List llista = (List) dada(r).get("listaDispEsp");
    assertEquals(1, llista.size());
    assertEquals(grua, ((Map) llista.get(0)).get("CAM_DIS_ESP_COD_DIS_ESP"));
    assertEquals("1", ((Map) llista.get(0)).get("CAM_SEG_ETG_ID"));
    assertEquals("demdispesp", dada(r).get("accionDest"));
  }

  @Test
  public void modificarUnaIUnaLlistaCanviaLesDadesGuardades() throws Exception {
    String a = alta("Carnet de grua", "31/12/2099");
    String b = alta("Torns de nit", "31/12/2099");
    // Single modification changes only availability a's description.
    peticio("Demanda", "MODI_DISP_ESPE", "MODIFICACION", ambDisp("CAM_DIS_ESP_COD_DIS_ESP", a, "CAM_DIS_ESP_DES", "Carnet de grua torre"));
    // List modification applies one expiry date to every listed availability, here both a and b.
    peticio("Demanda", "DISPONIBILIDADES_ESPECIFICAS", "MODIFICA_LISTA_DISP_ESP",
        new HashMap(Map.of("listaDispEsp", List.of(Map.of("CAM_DIS_ESP_COD_DIS_ESP", a), Map.of("CAM_DIS_ESP_COD_DIS_ESP", b)), "fechaCaducidad", "30/06/2030")));
    Map r = peticio("Demanda", "DISPONIBILIDADES_ESPECIFICAS", "CONSULTA_DISP_ESP", ambDisp("CAM_DIS_ESP_COD_DIS_ESP", a));
    Map disp = (Map) dada(r).get("infoDispEsp");
    assertEquals("Carnet de grua torre", disp.get("CAM_DIS_ESP_DES"));
    assertEquals("30/06/2030", disp.get("CAM_DIS_ESP_FEC_CAD_VAL"));
    // The column holds year-month-day while the request and the query use day/month/year, so the
    // conversion is checked in both directions.
    assertEquals(List.of("2030-06-30", "2030-06-30"), files("SELECT FEC_CAD FROM DEM_DISP_ESP"));
  }

  @Test
  public void elMantenimentRebutjaDuplicadesDesconegudesIVinculades() throws Exception {
    String a = alta("Carnet de grua", "31/12/2099");
    // A description differing only in case counts as a duplicate and gives ERDEM0292.
    assertTrue(errors(peticio("Demanda", "ALTA_DISP_ESPE", "ALTA", ambDisp("CAM_DIS_ESP_DES", "carnet de GRUA"))).contieneError("ERDEM0292"));
    // Code "999" was never created, so both modification and deletion give ERDEM0201.
    assertTrue(errors(peticio("Demanda", "MODI_DISP_ESPE", "MODIFICACION", ambDisp("CAM_DIS_ESP_COD_DIS_ESP", "999", "CAM_DIS_ESP_DES", "x"))).contieneError("ERDEM0201"));
    assertTrue(errors(peticio("Demanda", "BORR_DISP_ESPE", "BORRADO", ambDisp("CAM_DIS_ESP_COD_DIS_ESP", "999"))).contieneError("ERDEM0201"));
    InfoDem d = demanda("11111111", "A");
    // Links the demand to availability a before storing it.
    d.put("AGR_DEM_DIS_ESP", new ArrayList(List.of(new HashMap(Map.of("CAM_DEM_COD_DIS_ESP", a)))));
    graba(d);
    // An offer row that also references a.
    executa("INSERT INTO OFE_OFERTA_DISP_ESP VALUES ('OF1', '" + a + "')");
    // With a demand link, an offer link and the search BP1 given, all three errors are reported
    // together and the row stays.
    InfoError e = errors(peticio("Demanda", "BORR_DISP_ESPE", "BORRADO", ambDisp("CAM_DIS_ESP_COD_DIS_ESP", a, "CAM_DIS_ESP_BUS_PAR_ASO", "BP1")));
    assertTrue(e.contieneError("ERDEM0198") && e.contieneError("ERDEM0199") && e.contieneError("ERDEM0200"));
    assertEquals(1, files("SELECT 1 FROM DEM_DISP_ESP").size());
    executa("DELETE FROM OFE_OFERTA_DISP_ESP");
    executa("DELETE FROM DEM_DEMANDA");
    // Once the offer and demand rows are gone and no search is given, deletion passes and the row
    // disappears.
    assertTrue(errors(peticio("Demanda", "BORR_DISP_ESPE", "BORRADO", ambDisp("CAM_DIS_ESP_COD_DIS_ESP", a))).isEmpty());
    assertEquals(0, files("SELECT 1 FROM DEM_DISP_ESP").size());
  }

  @Test
  public void vincularAUnaCercaVinculaElsSeusDemandantsIMarcaLaCerca() throws Exception {
    String a = alta("Carnet de grua", "31/12/2099");
    InfoDem d1 = demanda("11111111", "A");
    InfoDem d2 = demanda("22222222", "B");
    // The third demand is left out of the search results and so must stay unlinked.
    graba(d1, d2, demanda("33333333", "C"));
    executa("INSERT INTO BP_BUSQUEDA VALUES ('BP1', '02', NULL, NULL)");
    executa("INSERT INTO BP_RESULTADO VALUES ('BP1', '" + d1.get("CAM_PFS_COD") + "', 'N'), ('BP1', '" + d2.get("CAM_PFS_COD") + "', 'N')");
    Map dades = ambDisp("CAM_DIS_ESP_COD_DIS_ESP", a, "CAM_DIS_ESP_BUS_PAR_ASO", "BP1");
    // The state sent with the request matches the "02" stored for BP1.
    dades.put("busqParam", new HashMap(Map.of("DBP_EST_CON", "02")));
    Map r = peticio("Demanda", "VINC_DISP_ESPE_BP", "MODIFICACION", dades);
    assertTrue(errors(r).isEmpty());
    for (String[] doc : new String[][] {{"11111111", "A"}, {"22222222", "B"}}) {
      assertEquals(a, ((Map) llegeix(doc[0], doc[1]).getDisponibilidadesEspecificas().get(0)).get("CAM_DEM_COD_DIS_ESP"));
    }
    assertTrue(llegeix("33333333", "C").getDisponibilidadesEspecificas().isEmpty());
    // After linking, the search row moves from "02" to "03" and its operation columns hold "07"
    // and the availability code.
    assertEquals(List.of("03|07|" + a), files("SELECT DBP_EST_CON, BPV_TIP_OPE, BPV_OPE_ID FROM BP_BUSQUEDA"));
  }

  @Test
  public void laLlistaAmbUnaCercaVinculadaALaDisponibilitatHiVinculaElsSeusDemandants() throws Exception {
    // The availability is created already associated with search BP2.
    Map alta = peticio("Demanda", "ALTA_DISP_ESPE", "ALTA", ambDisp("CAM_DIS_ESP_DES", "Carnet de grua", "CAM_DIS_ESP_FEC_CAD_VAL", "31/12/2099", "CAM_DIS_ESP_BUS_PAR_ASO", "BP2"));
    String a = (String) ((Map) dada(alta).get("infoDispEsp")).get("CAM_DIS_ESP_COD_DIS_ESP");
    InfoDem d1 = demanda("11111111", "A");
    InfoDem d2 = demanda("22222222", "B");
    graba(d1, d2, demanda("33333333", "C"));
    // The search row is inserted in the state the link request leaves behind ("03", "07", the
    // code).
    insereix("INSERT INTO BP_BUSQUEDA VALUES (?, ?, ?, ?)", "BP2", "03", "07", a);
    for (InfoDem d : new InfoDem[] {d1, d2}) insereix("INSERT INTO BP_RESULTADO VALUES (?, ?, ?)", "BP2", d.get("CAM_PFS_COD"), "N");
    InfoBusqParam bp = new InfoBusqParam();
    bp.put("CAM_BUS_PAR_ID", "BP2");
    // Listing with that search attached links the search's demanders as a side effect and reports
    // demandantesVinculados as TRUE.
    Map r = peticio("Demanda", "VINC_DISP_ESPE_BP", "CONSULTA_LISTA_DISP_ESP", new HashMap(Map.of("filtroDispEsp", new HashMap(), "oInfoBusqParam", bp)));
    assertEquals(Boolean.TRUE, dada(r).get("demandantesVinculados"));
    for (String[] doc : new String[][] {{"11111111", "A"}, {"22222222", "B"}}) {
      assertEquals(a, ((Map) llegeix(doc[0], doc[1]).getDisponibilidadesEspecificas().get(0)).get("CAM_DEM_COD_DIS_ESP"));
    }
    assertTrue(llegeix("33333333", "C").getDisponibilidadesEspecificas().isEmpty());
  }

  @Test
  public void laCaducitatNomesEsborraLesCaducadesILesTreuDeLesDemandes() throws Exception {
    String vigent = alta("Carnet de grua", "31/12/2099");
    // Two of the three availabilities have past expiry dates, so the batch total below is "2".
    String caducada = alta("Torns de nit", "01/01/2020");
    alta("Caps de setmana", "02/01/2020");
    InfoDem d = demanda("11111111", "A");
    // The demand references one current and one expired availability.
    d.put("AGR_DEM_DIS_ESP", new ArrayList(List.of(new HashMap(Map.of("CAM_DEM_COD_DIS_ESP", vigent)), new HashMap(Map.of("CAM_DEM_COD_DIS_ESP", caducada)))));
    graba(d);
    // Batch request with a null key; success is reported in "informativos", not in "errores".
    Map r = peticio("Tareas", "CADUCIDAD_AUTO_DISP_ESPE", null);
    assertTrue(((InfoError) r.get("informativos")).contieneError("INFO_BATCH_OK"));
    assertEquals("2", dada(r).get("TOTAL"));
    // Only the current availability survives, and the demand's link to the expired one is removed
    // with it.
    assertEquals(List.of(vigent), files("SELECT CAM_DIS_ESP_COD_DIS_ESP FROM DEM_DISP_ESP"));
    List lligades = llegeix("11111111", "A").getDisponibilidadesEspecificas();
    assertEquals(1, lligades.size());
    assertEquals(vigent, ((Map) lligades.get(0)).get("CAM_DEM_COD_DIS_ESP"));
  }

  @Test
  public void senseMidaDeLotLaCaducitatNoEsborraRes() throws Exception {
    alta("Torns de nit", "01/01/2020");
    // Clearing the property must be undone in finally, even if the request throws, or later tests
    // would run without it.
    System.clearProperty("sicas.opera.trans");
    Map r;
    try {
      r = peticio("Tareas", "CADUCIDAD_AUTO_DISP_ESPE", null);
    } finally {
      System.setProperty("sicas.opera.trans", "1");
    }
    assertTrue(errors(r).contieneError("ERR_BATCH_GENERAL"));
    // The failed batch leaves the expired row in place.
    assertEquals(1, files("SELECT 1 FROM DEM_DISP_ESP").size());
  }

  @Test
  public void lesPrestacionsEsConsultenAlSistemaNacionalPerDemanda() throws Exception {
    InfoDem a = demanda("11111111", "A");
    // Demand a has a benefit start date and b a benefit indicator "S"; both are queried against
    // the national table.
    a.put("CAM_DEM_FEC_INI_PRS", "01/01/2020");
    InfoDem b = demanda("22222222", "B");
    b.put("CAM_DEM_IND_PRE", "S");
    graba(a, b);
    // B has two national rows; the output below shows the one with the later FEC_INI, ending in
    // the later year.
    executa("INSERT INTO SIS_PRESTACION (CAM_PFS_TIP_DOC, CAM_PFS_NUM_DOC, CAM_PFS_LET_DOC, CAM_DEM_CAU_ALT_PRS, CAM_DEM_FEC_INI_PRS, CAM_DEM_FEC_FIN_PRS, CAM_DEM_IND_PRE, FEC_INI) VALUES "
        + "('1', '11111111', 'A', '01', '01/01/2020', NULL, '000', DATE '2020-01-01'), ('1', '22222222', 'B', '02', '01/01/2018', '31/12/2018', '100', DATE '2018-01-01'), "
        + "('1', '22222222', 'B', '02', '01/01/2019', '31/12/2019', '010', DATE '2019-01-01')");
    List ids = List.of(id("11111111", "A"), id("22222222", "B"));
    Map r = peticio("Demanda", "CONSULTAR_PRESTACIONES", "CONSULTA", new HashMap(Map.of("listaIdDem", new ArrayList(ids))));
    assertEquals("demconsdatoprest", dada(r).get("accionDest"));
    List sortida = (List) dada(r).get("aInfoDemSal");
    // Output rows come back in the same order as the identities sent.
    assertEquals("000|01", ((Map) sortida.get(0)).get("CAM_DEM_IND_PRE") + "|" + ((Map) sortida.get(0)).get("CAM_DEM_CAU_ALT_PRS"));
    assertEquals("010|31/12/2019", ((Map) sortida.get(1)).get("CAM_DEM_IND_PRE") + "|" + ((Map) sortida.get(1)).get("CAM_DEM_FEC_FIN_PRS"));
  }

  @Test
  public void unaPersonaDesconegudaOUnNoPerceptorNoEsConsultenAlSistemaNacional() throws Exception {
    InfoDem b = demanda("22222222", "B");
    // A demand with both a start and an end date, and no indicator, is reported as not receiving
    // benefits.
    b.put("CAM_DEM_FEC_INI_PRS", "01/01/2019");
    b.put("CAM_DEM_FEC_FIN_PRS", "31/12/2019");
    graba(b);
    List ids = List.of(id("99999999", "R"), id("22222222", "B"));
    Map r = peticio("Demanda", "CONSULTAR_PRESTACIONES", "CONSULTA", new HashMap(Map.of("listaIdDem", new ArrayList(ids))));
    // When some identity is not queried, the screen target changes to demconsdatoprestiden.
    assertEquals("demconsdatoprestiden", dada(r).get("accionDest"));
    List sortida = (List) dada(r).get("aInfoDemSal");
    // The unknown person comes first and is flagged "PFS NO EXISTE"; the second demand is flagged
    // "DEM NO PERCEPTOR".
    assertEquals("PFS NO EXISTE", ((Map) sortida.get(0)).get("CAM_DEM_EXI_REG"));
    assertEquals("DEM NO PERCEPTOR", ((Map) sortida.get(1)).get("CAM_DEM_EXI_REG"));
  }

  @Test
  public void consultarIAnotarPrestacionsDesaLaPrestacioDelSistemaNacional() throws Exception {
    graba(demanda("11111111", "A"), demanda("22222222", "B"));
    executa("INSERT INTO SIS_PRESTACION (CAM_PFS_TIP_DOC, CAM_PFS_NUM_DOC, CAM_PFS_LET_DOC, CAM_DEM_CAU_ALT_PRS, CAM_DEM_FEC_INI_PRS, CAM_DEM_BAS_REG, FEC_INI) VALUES "
        + "('1', '11111111', 'A', '02', '01/01/2020', '1500', DATE '2020-01-01')");
    // Cause, start date and base from the national row are written into A's demand only; B stays
    // empty, and an unknown person gives ERPFS0048.
    Map r = peticio("Demanda", "CONS_ANOT_PRESTACIONS", "CONSULTA", ambPfs("11111111", "A"));
    assertTrue(errors(r).isEmpty());
    InfoDem a = llegeix("11111111", "A");
    assertEquals("02|01/01/2020|1500", a.get("CAM_DEM_CAU_ALT_PRS") + "|" + a.get("CAM_DEM_FEC_INI_PRS") + "|" + a.get("CAM_DEM_BAS_REG"));
    assertNull(llegeix("22222222", "B").get("CAM_DEM_CAU_ALT_PRS"));
    assertTrue(errors(peticio("Demanda", "CONS_ANOT_PRESTACIONS", "CONSULTA", ambPfs("99999999", "R"))).contieneError("ERPFS0048"));
  }

  @Test
  public void laPrestacioAnotadaEntraALHistorialDePrestacionsDeLaDemanda() throws Exception {
    graba(demanda("11111111", "A"), demanda("22222222", "B"));
    // Each entry holds number, letter, cause, start date and request key; CONSULTA takes the
    // infoPfs form and CONSULTA_ORACLE takes the bare identity map.
    String[][] prestacions = {{"11111111", "A", "02", "01/01/2026", "CONSULTA"}, {"22222222", "B", "01", "01/03/2026", "CONSULTA_ORACLE"}};
    for (String[] p : prestacions) {
      insereix("INSERT INTO SIS_PRESTACION (CAM_PFS_TIP_DOC, CAM_PFS_NUM_DOC, CAM_PFS_LET_DOC, CAM_DEM_CAU_ALT_PRS, CAM_DEM_FEC_INI_PRS) VALUES (?, ?, ?, ?, ?)", "1", p[0], p[1], p[2], p[3]);
      Map dades = p[4].equals("CONSULTA") ? ambPfs(p[0], p[1]) : id(p[0], p[1]);
      assertTrue(errors(peticio("Demanda", "CONS_ANOT_PRESTACIONS", p[4], dades)).isEmpty());
    }
    for (String[] p : prestacions) {
      // History query over a wide date range with only benefit history selected; each demand must
      // show exactly the one benefit recorded, whichever key recorded it.
      Map h = peticio("Demanda", "CONSULTAR_HISTORIALES_DEMANDA", "CONSULTA", new HashMap(Map.of("infoPfs", ambPfs(p[0], p[1]).get("infoPfs"), "CAM_DEM_SEL_HIST_INI", "01/01/2000",
          "CAM_DEM_SEL_HIST_FIN", "31/12/2099", "CAM_DEM_HIST", new HashMap(Map.of("CAM_DEM_SEL_HIST_PRES", "S")))));
      List his = (List) ((Map) dada(h).get("historiales")).get("AGR_HIS_PRESTACIONS");
      assertEquals(1, his.size());
      assertEquals(p[2] + "|" + p[3], ((Map) his.get(0)).get("CAM_HIS_PRESTACIONS_CAU_ALT_PRS") + "|" + ((Map) his.get(0)).get("CAM_HIS_PRESTACIONS_FEC_INI"));
    }
  }

  @Test
  public void lActivitatEconomicaDelSistemaNacionalSAnotaALaDemanda() throws Exception {
    graba(demanda("11111111", "A"), demanda("22222222", "B"));
    // National economic activity row for A only.
    executa("INSERT INTO SIS_ACT_ECO (CAM_PFS_TIP_DOC, CAM_PFS_NUM_DOC, CAM_PFS_LET_DOC, CAM_DEM_ACT_ECO_TRA, CAM_DEM_CUE_COT_ACT_ECO) VALUES ('1', '11111111', 'A', '4321', '08123456789')");
    Map r = peticio("Tareas", "CONS_ANOT_ACTI_ECON", "CMD_CONSULTA_ANOTA_ACTI_ECON", ambPfs("11111111", "A"));
    assertTrue(errors(r).isEmpty());
    // Activity and contribution account are copied to A's demand, and the national row is stamped
    // with FEC_ANOTACION.
    assertEquals("4321|08123456789", llegeix("11111111", "A").get("CAM_DEM_ACT_ECO_TRA") + "|" + llegeix("11111111", "A").get("CAM_DEM_CUE_COT_ACT_ECO"));
    assertEquals(1, files("SELECT FEC_ANOTACION FROM SIS_ACT_ECO WHERE FEC_ANOTACION IS NOT NULL").size());
    assertNull(llegeix("22222222", "B").get("CAM_DEM_ACT_ECO_TRA"));
  }

  @Test
  public void lActivitatEconomicaNoSAnotaEnUnaDemandaCancelladaOEnBaixa() throws Exception {
    InfoDem cancelada = demanda("11111111", "A");
    // State "N" yields ERDEM0078, while situation "B" on the other demand yields ERDEM0122.
    cancelada.put("CAM_DEM_EST_DEM", "N");
    InfoDem baixa = demanda("22222222", "B");
    baixa.put("CAM_DEM_COD_SIT_ACT", "B");
    graba(cancelada, baixa);
    assertTrue(errors(peticio("Tareas", "CONS_ANOT_ACTI_ECON", "CMD_CONSULTA_ANOTA_ACTI_ECON", ambPfs("11111111", "A"))).contieneError("ERDEM0078"));
    assertTrue(errors(peticio("Tareas", "CONS_ANOT_ACTI_ECON", "CMD_CONSULTA_ANOTA_ACTI_ECON", ambPfs("22222222", "B"))).contieneError("ERDEM0122"));
  }

  @Test
  public void laConsultaPropiaDeTasquesRetornaLActivitatDelSistemaNacional() throws Exception {
    executa("INSERT INTO SIS_ACT_ECO (CAM_PFS_TIP_DOC, CAM_PFS_NUM_DOC, CAM_PFS_LET_DOC, CAM_DEM_ACT_ECO_TRA, CAM_DEM_CUE_COT_ACT_ECO) VALUES ('1', '11111111', 'A', '4321', '08123456789')");
    InfoDem d = demanda("11111111", "A");
    // With process MODIFICAR the InfoDem sent comes back as the only data element and is filled in
    // place with the national activity, without any stored demand; an empty map gives ERDEM0002.
    Map r = peticio("Tareas", "MODIFICAR", "CMD_CONSULTA_ANOTA_ACTI_ECON", d);
    assertEquals(List.of(d), r.get("datos"));
    assertEquals("4321", d.get("CAM_DEM_ACT_ECO_TRA"));
    assertTrue(errors(peticio("Tareas", "MODIFICAR", "CMD_CONSULTA_ANOTA_ACTI_ECON", new HashMap())).contieneError("ERDEM0002"));
  }

  @Test
  public void elConsentimentEuresEsDesaALaDemanda() throws Exception {
    graba(demanda("11111111", "A"), demanda("22222222", "B"));
    // The query returns the demand shown on screen; the test edits that same object and sends it
    // back with the save key.
    Map consulta = peticio("Tareas", "GESTIO_CONSENTIMENT_EURES", "CONSULTA", ambPfs("11111111", "A"));
    assertTrue(errors(consulta).isEmpty());
    InfoDem pantalla = (InfoDem) dada(consulta).get("infoDem");
    pantalla.put("CAM_DEM_CON_EURES", "S");
    Map dades = ambPfs("11111111", "A");
    dades.put("infoDem", pantalla);
    assertTrue(errors(peticio("Tareas", "GESTIO_CONSENTIMENT_EURES", "GESTIO_CONSENTIMENT_EURES", dades)).isEmpty());
    assertEquals("S", llegeix("11111111", "A").get("CAM_DEM_CON_EURES"));
    assertNull(llegeix("22222222", "B").get("CAM_DEM_CON_EURES"));
  }

  @Test
  public void unConsentimentEuresSenseValorOPerAUnaDemandaInexistentNoEsDesa() throws Exception {
    graba(demanda("11111111", "A"));
    Map dades = ambPfs("11111111", "A");
    InfoDem pantalla = demanda("11111111", "A");
    // An empty consent value gives ERDEM0002 and nothing is saved; querying an unknown person
    // gives ERPFS0048.
    pantalla.put("CAM_DEM_CON_EURES", "");
    dades.put("infoDem", pantalla);
    assertTrue(errors(peticio("Tareas", "GESTIO_CONSENTIMENT_EURES", "GESTIO_CONSENTIMENT_EURES", dades)).contieneError("ERDEM0002"));
    assertNull(llegeix("11111111", "A").get("CAM_DEM_CON_EURES"));
    assertTrue(errors(peticio("Tareas", "GESTIO_CONSENTIMENT_EURES", "CONSULTA", ambPfs("99999999", "R"))).contieneError("ERPFS0048"));
  }

  @Test
  public void laCuaDEnviamentPerdElsEnviamentsMesVellsQueElLimit() throws Exception {
    // ENVIO rows aged 40, 31 and 29 days and an AGENDA row aged 90: only the 29-day ENVIO row and
    // the AGENDA row remain, so only ENVIO rows are purged, with the cutoff between 29 and 31
    // days.
    executa("INSERT INTO COM_BUZON_SALIDA (ORIGEN, CAM_PFS_COD, FECHA) VALUES ('ENVIO', '1', DATEADD(DAY, -40, CURRENT_TIMESTAMP)), "
        + "('ENVIO', '2', DATEADD(DAY, -31, CURRENT_TIMESTAMP)), ('ENVIO', '2', DATEADD(DAY, -29, CURRENT_TIMESTAMP)), ('AGENDA', '1', DATEADD(DAY, -90, CURRENT_TIMESTAMP))");
    Map r = peticio("Tareas", "ESBORRA_AUTO_GES_COMU_COLA_ENV", null);
    assertTrue(errors(r).isEmpty());
    // Ordering by ORIGEN puts AGENDA first, making the expected list deterministic.
    assertEquals(List.of("AGENDA|1", "ENVIO|2"), files("SELECT ORIGEN, CAM_PFS_COD FROM COM_BUZON_SALIDA ORDER BY ORIGEN"));
  }
}

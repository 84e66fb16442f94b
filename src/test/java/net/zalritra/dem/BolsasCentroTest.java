/*
 * Exercises the centre job-pool services (include, exclude, search selection, consultation,
 * control counts and reports) and the demand–offer relation queries end to end, by sending request
 * maps to LanzadorDem.ejecuta and checking both the response and the rows left in an in-memory H2
 * database. Helpers create a person and her demand in a committed transaction, read demands back
 * in a rolled-back one, build the request maps and pull data lists and error codes out of
 * responses. All tests share one database and nothing is deleted between them, so each test uses
 * its own document numbers, and counts that other tests can grow are checked with bounds rather
 * than exact values. The tests rely on pool BC01 having id 901.
 */
package net.zalritra.dem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import local.seguridad.SesionUsuario;
import local.util.FactoriaConexiones;
import net.intermediacion.demanda.local.DemandaConsultas;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoPfs;

import org.junit.BeforeClass;
import org.junit.Test;

/** A11: centre job pools (inclusion, exclusion, control) and the relations of demands with job offers. */
public class BolsasCentroTest {
  /**
   * Runs once before any test, so the pool BC03 and the two offers inserted here are visible to
   * every test in the class.
   */
  @BeforeClass
  public static void baseDeDatos() throws Exception {
    // DB_CLOSE_DELAY=-1 makes H2 keep the named in-memory database for the life of the JVM instead
    // of dropping it when its last connection closes, so rows written through one connection
    // survive for the later ones.
    System.setProperty("dem.db.url", "jdbc:h2:mem:bolsascentro;DB_CLOSE_DELAY=-1");
    // A pool of its own for the control counts (BC03, id 903), kept apart from BC01.
    sql("INSERT INTO ADM_BC VALUES ('903', 'BC03', 'Bolsa control', '1')",
        "INSERT INTO TV_ELEMENTO VALUES ('BOLCVIGE', 'BC03', 'Bolsa control', NULL, 'N')",
        "INSERT INTO TV_ELEMENTO VALUES ('BOCEIDEN', 'BC03', '903', NULL, 'N')",
        "INSERT INTO OFE_OFERTA (OFE_SEC, CAM_OFE_COD_AUT, CAM_OFE_ANO_REG, CAM_OFE_NUM_SEC, CAM_OFE_TIP_OFE, CAM_OFE_PUE_TRA, CAM_OFE_NUM_PUE, CAM_OFE_EMP_NOM, CAM_OFE_EST) VALUES ('5001', '09', '2026', '000101', '01', 'Cambrer/a', '2', 'Restaurant Port SL', 'A')",
        "INSERT INTO OFE_OFERTA (OFE_SEC, CAM_OFE_COD_AUT, CAM_OFE_ANO_REG, CAM_OFE_NUM_SEC, CAM_OFE_TIP_OFE, CAM_OFE_PUE_TRA, CAM_OFE_NUM_PUE, CAM_OFE_EMP_NOM, CAM_OFE_EST) VALUES ('5002', '09', '2026', '000102', '02', 'Administratiu/va', '1', 'Gestoria Centre SA', 'A')");
  }

  /**
   * Runs the statements in the given order on a single connection; the first one that fails throws
   * and the rest are not run.
   */
  private static void sql(String... sentencias) throws Exception {
    try (Connection con = FactoriaConexiones.getConnection(true)) {
      for (String s : sentencias) con.createStatement().execute(s);
    }
  }

  /**
   * Binds every parameter as a string, 1-based in the given order, and returns the first column of
   * the first row, or null when there is no row; COUNT queries therefore come back as text such as
   * "2".
   */
  private static String uno(String consulta, String... params) throws Exception {
    try (Connection con = FactoriaConexiones.getConnection(true); PreparedStatement ps = con.prepareStatement(consulta)) {
      for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
      try (ResultSet rs = ps.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  /** Test rows: a person living in province 08 and her demand in alta; "k=v" pairs override (CAM_PFS_ to the person). */
  private static String demanda(String numDoc, String... campos) throws Exception {
    // The person and the demand are written in one user transaction, committed at the end, so the
    // rows are visible to the services the tests call afterwards.
    SesionUsuario s = new SesionUsuario();
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    InfoPfs p = new InfoPfs();
    p.put("CAM_PFS_TIP_DOC", "1");
    p.put("CAM_PFS_NUM_DOC", numDoc);
    p.put("CAM_PFS_LET_DOC", "A");
    p.put("CAM_PFS_NOM", "Nom" + numDoc);
    p.put("CAM_PFS_PAI_RES", "724");
    p.put("CAM_PFS_PRO_RES", "08");
    InfoDem d = new InfoDem();
    d.put("CAM_DEM_EST_DEM", "A");
    d.put("CAM_DEM_COD_SIT_ACT", "A");
    d.put("CAM_DEM_ID_ENT_GES_IA", "1");
    // split with limit 2 keeps any further "=" in the value; "BC=901" appends a pool entry to the
    // demand, a CAM_PFS_ key overrides the person (e.g. "CAM_PFS_PRO_RES=17" replaces province 08)
    // and any other key goes to the demand.
    for (String c : campos) {
      String[] kv = c.split("=", 2);
      if (kv[0].equals("BC")) {
        HashMap bc = new HashMap();
        bc.put("CAM_DEM_COD_EBC", kv[1]);
        d.getEntidadBolsaCentro().add(bc);
      } else if (kv[0].startsWith("CAM_PFS")) p.put(kv[0], kv[1]);
      else d.put(kv[0], kv[1]);
    }
    // The person is saved first because the demand needs the CAM_PFS_COD carried by the saved
    // person, copied with the document fields just below.
    p = new EJBFachadaPersonaFisica().grabaPersonaFisica(p, s);
    for (String k : new String[] {"CAM_PFS_COD", "CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) d.put(k, p.get(k));
    DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
    ut.commit();
    // The person code is what the result, search and audit tables key on, so tests keep it to
    // query them.
    return (String) p.get("CAM_PFS_COD");
  }

  /**
   * The read happens inside a transaction that is always rolled back, so looking at a demand never
   * changes it; "1" and "A" are the document type and letter every demand helper uses.
   */
  private static InfoDem leida(String numDoc) throws Exception {
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    try {
      return DemandaConsultas.getInstancia().leeDemanda(FactoriaConexiones.getConnection(false), "1", numDoc, "A");
    } finally {
      ut.rollback();
    }
  }

  /**
   * Gives the pool ids (e.g. "901"), not the pool codes (e.g. "BC01"), in the order the demand
   * lists them; an empty list means the demand is in no pool.
   */
  private static List bolsas(String numDoc) throws Exception {
    List ids = new ArrayList();
    for (Object o : leida(numDoc).getEntidadBolsaCentro()) ids.add(((Map) o).get("CAM_DEM_COD_EBC"));
    return ids;
  }

  /**
   * datos is copied into a mutable ArrayList; List.of throws on a null element, so no null may be
   * passed as data. entrada defaults to "Demanda"; inscribe switches it to "Tareas".
   */
  private static Map peticion(String proceso, String clave, Object... datos) {
    Map p = new HashMap();
    p.put("entrada", "Demanda");
    p.put("login", "gestor1");
    p.put("modulo", "DEM");
    p.put("proceso", proceso);
    p.put("accion", "");
    p.put("clave", clave);
    p.put("datos", new ArrayList(List.of(datos)));
    return p;
  }

  /**
   * Each document becomes a map with type 1 and letter A, matching what demanda stores, so the
   * service can find the demand by these three fields.
   */
  private static Map ids(String... numDocs) {
    ArrayList l = new ArrayList();
    for (String n : numDocs) l.add(new HashMap(Map.of("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", n, "CAM_PFS_LET_DOC", "A")));
    Map m = new HashMap();
    m.put("aListaIdDem", l);
    return m;
  }

  /**
   * The pool code goes both into the screen InfoDem and at top level under codigoEBC. Tests pass
   * "N" as selection with a document list and "S" with a search id instead.
   */
  private static Map gestion(String codigoEBC, String seleccion, String... numDocs) {
    Map m = ids(numDocs);
    InfoDem pantalla = new InfoDem();
    pantalla.put("CAM_DEM_SEL_COD", seleccion);
    pantalla.put("CAM_DEM_GES_EBC", codigoEBC);
    m.put("infoDem", pantalla);
    m.put("codigoEBC", codigoEBC);
    return m;
  }

  /**
   * Every service response here carries its data as a one-element list under "datos".
   */
  private static Map unico(Map respuesta) {
    return (Map) ((List) respuesta.get("datos")).get(0);
  }

  /**
   * Index i follows the order of the document numbers given to gestion, including numbers with no
   * demand; e.g. index 3 in the first test is 10000009.
   */
  private static List errores(Map respuesta, String lista, int i) {
    return ((InfoDem) ((List) unico(respuesta).get(lista)).get(i)).getErrores();
  }

  /**
   * Looks at the response-level error map, not the per-demand error lists read by errores.
   */
  private static boolean error(Map respuesta, String codigo) {
    return ((InfoError) respuesta.get("errores")).contieneError(codigo);
  }

  // ---- SrvGestionBolsasCentro ----

  @Test
  public void laInclusionMeteEnLaBolsaLasDemandasQueCumplenSuPoliticaYFactura() throws Exception {
    // Three cases: a default demand, one with situation S and one whose person lives in province
    // 17; 10000009 is never created.
    demanda("10000001");
    demanda("10000002", "CAM_DEM_COD_SIT_ACT=S");
    demanda("10000003", "CAM_PFS_PRO_RES=17");
    // Expected outcome: the first two join pool 901, the third is refused with ERDEM0165 and the
    // unknown document gets ERPFS0048, while the response as a whole has no errors.
    Map r = LanzadorDem.ejecuta(peticion("GESTION_BOLSAS_CENTRO", "GESTION_BOLSAS_CENTRO", gestion("BC01", "N", "10000001", "10000002", "10000003", "10000009")));
    assertTrue(((InfoError) r.get("errores")).isEmpty());
    assertEquals(List.of("901"), bolsas("10000001"));
    assertEquals(List.of("901"), bolsas("10000002"));
    assertEquals(List.of(), bolsas("10000003"));
    assertEquals(List.of("ERDEM0165"), errores(r, "aListaInfoDem", 2));
    assertEquals(List.of("ERPFS0048"), errores(r, "aListaInfoDem", 3));
    // Two billing rows for pool 901 across the two included people shows that only accepted
    // inclusions are billed.
    assertEquals("2", uno("SELECT COUNT(*) FROM ADM_REG_FACT WHERE ADM_AFD_ETG_BOL_PRO = '901' AND ADM_AFD_IDE_DEM IN (?, ?)",
        leida("10000001").get("CAM_PFS_COD").toString(), leida("10000002").get("CAM_PFS_COD").toString()));
  }

  @Test
  public void laPoliticaVigenteDeLaBolsaDecideQueDemandasEntran() throws Exception {
    // BC04: generic disability 1200 (any 12xx), special collective 17 and training level 30 in
    // force; a municipality policy that ended does not count.
    sql("INSERT INTO ADM_BC VALUES ('904', 'BC04', 'Bolsa politica', '1')", "INSERT INTO TV_ELEMENTO VALUES ('BOLCVIGE', 'BC04', 'Bolsa politica', NULL, 'N')",
        "INSERT INTO TV_ELEMENTO VALUES ('BOCEIDEN', 'BC04', '904', NULL, 'N')", "INSERT INTO TV_ELEMENTO VALUES ('DISCAPAC-INDIGENE', '1200', 'Generica', 'S', 'N')",
        "INSERT INTO ADM_BC_VALOR VALUES ('904', 'ASOC', '08001', '01/01/2020', NULL)", "INSERT INTO ADM_BC_VALOR VALUES ('904', 'DIS', '1200', '01/01/2020', NULL)",
        "INSERT INTO ADM_BC_VALOR VALUES ('904', 'COES', '17', '01/01/2020', NULL)", "INSERT INTO ADM_BC_VALOR VALUES ('904', 'NIVFOR', '30', '01/01/2020', NULL)",
        "INSERT INTO ADM_BC_VALOR VALUES ('904', 'MUN', '17079', '01/01/2020', '01/01/2021')");
    String[] docs = {"10000091", "10000092", "10000093", "10000094"};
    // Rows are {document, disability, special collective, training level}; only the first matches
    // every policy in force (1234 falls under generic 1200, collective 17, level 30); the others
    // fail on disability 1300, no disability and level 20.
    for (String[] d : new String[][] {{docs[0], "1234", "17", "30"}, {docs[1], "1300", "17", "30"}, {docs[2], null, "17", "30"}, {docs[3], "1234", "17", "20"}}) {
      demanda(d[0], "CAM_DEM_NIV_FOR_INT=" + d[3]);
      // demanda only sets scalar fields and pools, so the disability and collective list entries
      // are added by reading the saved demand back and saving it again in a second transaction.
      UserTransaction ut = FactoriaConexiones.getUserTransaction();
      ut.begin();
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(FactoriaConexiones.getConnection(false), "1", d[0], "A");
      if (d[1] != null) dem.getDiscapacidad().add(new HashMap(Map.of("CAM_DEM_COD_DIS", d[1])));
      dem.getColectivosEspeciales().add(new HashMap(Map.of("CAM_DEM_COD_COL_ESP", d[2])));
      DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), dem);
      ut.commit();
    }
    Map r = LanzadorDem.ejecuta(peticion("GESTION_BOLSAS_CENTRO", "GESTION_BOLSAS_CENTRO", gestion("BC04", "N", docs)));
    assertEquals(List.of("904"), bolsas(docs[0]));
    for (int i = 1; i < docs.length; i++) {
      assertEquals(List.of(), bolsas(docs[i]));
      assertEquals(List.of("ERDEM0165"), errores(r, "aListaInfoDem", i));
    }
  }

  @Test
  public void conVariosSectoresVigentesBastaQueLaDemandaPidaUno() throws Exception {
    // BC05: sectors S1 and S2 in force; occupation 1111 is of sector S1 only, 2222 of none.
    sql("INSERT INTO ADM_BC VALUES ('905', 'BC05', 'Bolsa sectors', '1')", "INSERT INTO TV_ELEMENTO VALUES ('BOLCVIGE', 'BC05', 'Bolsa sectors', NULL, 'N')",
        "INSERT INTO TV_ELEMENTO VALUES ('BOCEIDEN', 'BC05', '905', NULL, 'N')", "INSERT INTO TV_ELEMENTO VALUES ('TGHINFSE-TAICLAOC', 'S1', 'Sector 1', '1111', 'N')",
        "INSERT INTO ADM_BC_VALOR VALUES ('905', 'ASOC', '08001', '01/01/2020', NULL)", "INSERT INTO ADM_BC_VALOR VALUES ('905', 'SP', 'S1', '01/01/2020', NULL)",
        "INSERT INTO ADM_BC_VALOR VALUES ('905', 'SP', 'S2', '01/01/2021', NULL)");
    // Occupation 1111 belongs to sector S1, which is in force; 2222 maps to no sector, and S2 has
    // no occupation at all.
    String[][] docs = {{"10000095", "1111"}, {"10000096", "2222"}};
    for (String[] d : docs) {
      demanda(d[0]);
      UserTransaction ut = FactoriaConexiones.getUserTransaction();
      ut.begin();
      InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(FactoriaConexiones.getConnection(false), "1", d[0], "A");
      dem.getOcupacionesSolicitadas().add(new HashMap(Map.of("CAM_DEM_COD_OCU", d[1])));
      DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), dem);
      ut.commit();
    }
    Map r = LanzadorDem.ejecuta(peticion("GESTION_BOLSAS_CENTRO", "GESTION_BOLSAS_CENTRO", gestion("BC05", "N", "10000095", "10000096")));
    assertEquals(List.of("905"), bolsas("10000095"));
    assertEquals(List.of(), bolsas("10000096"));
    assertEquals(List.of("ERDEM0165"), errores(r, "aListaInfoDem", 1));
  }

  @Test
  public void unaDemandaYaIncluidaCanceladaODeBajaNoSeIncluye() throws Exception {
    // An already included demand, a cancelled one (state N) and one with situation B.
    demanda("10000011", "BC=901");
    demanda("10000012", "CAM_DEM_EST_DEM=N");
    demanda("10000013", "CAM_DEM_COD_SIT_ACT=B");
    Map r = LanzadorDem.ejecuta(peticion("GESTION_BOLSAS_CENTRO", "GESTION_BOLSAS_CENTRO", gestion("BC01", "N", "10000011", "10000012", "10000013")));
    // Each refusal has its own code, in the order the documents were sent: ERDEM0164, ERDEM0078,
    // ERDEM0122.
    assertEquals(List.of("ERDEM0164"), errores(r, "aListaInfoDem", 0));
    assertEquals(List.of("ERDEM0078"), errores(r, "aListaInfoDem", 1));
    assertEquals(List.of("ERDEM0122"), errores(r, "aListaInfoDem", 2));
    assertEquals(List.of("901"), bolsas("10000011"));
    assertEquals(List.of(), bolsas("10000012"));
  }

  @Test
  public void laExclusionQuitaLaDemandaDeLaBolsaYSoloEsa() throws Exception {
    // The demand sits in two pools so the test can see that excluding from BC01 leaves the BC03
    // entry untouched.
    demanda("10000021", "BC=901", "BC=903");
    demanda("10000022");
    Map r = LanzadorDem.ejecuta(peticion("GESTION_BOLSAS_CENTRO", "EXCLUIR_DEMANDA", gestion("BC01", "N", "10000021", "10000022")));
    assertEquals(List.of("903"), bolsas("10000021"));
    // Excluding a demand that is not in the pool gives ERDEM0167 on that demand.
    assertEquals(List.of("ERDEM0167"), errores(r, "aListaInfoDem", 1));
  }

  /**
   * Three pool faults, each expected as a response-level error: BC02 gives ERDEM0407, the unknown
   * code BC99 gives ERDEM0396 and BC03 with an ended association gives ERDEM0408.
   */
  @Test
  public void unaBolsaSinEntidadAsociadaOQueNoEstaVigenteNoAdmiteDemandas() throws Exception {
    demanda("10000031");
    Map r = LanzadorDem.ejecuta(peticion("GESTION_BOLSAS_CENTRO", "GESTION_BOLSAS_CENTRO", gestion("BC02", "N", "10000031")));
    assertTrue(error(r, "ERDEM0407"));
    r = LanzadorDem.ejecuta(peticion("GESTION_BOLSAS_CENTRO", "GESTION_BOLSAS_CENTRO", gestion("BC99", "N", "10000031")));
    assertTrue(error(r, "ERDEM0396"));
    // This ended association stays in the shared database for the rest of the run.
    sql("INSERT INTO ADM_BC_VALOR VALUES ('903', 'ASOC', '08001', '01/01/2020', '01/01/2021')");
    r = LanzadorDem.ejecuta(peticion("GESTION_BOLSAS_CENTRO", "GESTION_BOLSAS_CENTRO", gestion("BC03", "N", "10000031")));
    assertTrue(error(r, "ERDEM0408"));
    assertEquals(List.of(), bolsas("10000031"));
  }

  /**
   * Search BPT1 has two results, one of them cancelled; BPT0 has none.
   */
  @Test
  public void laSeleccionPorBusquedaVinculaLaBusquedaALaBolsaYSusDemandantes() throws Exception {
    String a = demanda("10000041");
    String b = demanda("10000042", "CAM_DEM_EST_DEM=N");
    sql("INSERT INTO BP_BUSQUEDA VALUES ('BPT1', '02', NULL, NULL)", "INSERT INTO BP_RESULTADO VALUES ('BPT1', '" + a + "', 'N')",
        "INSERT INTO BP_RESULTADO VALUES ('BPT1', '" + b + "', 'N')", "INSERT INTO BP_BUSQUEDA VALUES ('BPT0', '02', NULL, NULL)");
    // No document numbers are passed: with selection "S" the demands come from the search results
    // named by idBusPar.
    Map datos = gestion("BC01", "S");
    datos.put("idBusPar", "BPT1");
    LanzadorDem.ejecuta(peticion("GESTION_BOLSAS_CENTRO", "GESTION_BOLSAS_CENTRO", datos));
    assertEquals(List.of("901"), bolsas("10000041"));
    // The search row is expected to record state 03, operation type 05 and the pool id 901.
    assertEquals("03 05 901", uno("SELECT DBP_EST_CON || ' ' || BPV_TIP_OPE || ' ' || BPV_OPE_ID FROM BP_BUSQUEDA WHERE CAM_BUS_PAR_ID = 'BPT1'"));
    // Only the person actually included is marked as linked; the cancelled one stays "N".
    assertEquals("S", uno("SELECT VINCULADO FROM BP_RESULTADO WHERE PER_COD = ?", a));
    assertEquals("N", uno("SELECT VINCULADO FROM BP_RESULTADO WHERE PER_COD = ?", b));
    Map consulta = new HashMap(Map.of("idBusPar", "BPT1", "codigoEBC", "BC01"));
    Map r = LanzadorDem.ejecuta(peticion("GESTION_BOLSAS_CENTRO", "CONSULTA_BUSQPARAM", consulta));
    assertEquals(2, ((List) unico(r).get("aListaInfoDem")).size());
    // Consulting the empty search BPT0 gives ERDEM0263.
    r = LanzadorDem.ejecuta(peticion("GESTION_BOLSAS_CENTRO", "CONSULTA_BUSQPARAM", new HashMap(Map.of("idBusPar", "BPT0"))));
    assertTrue(error(r, "ERDEM0263"));
  }

  @Test
  public void laConsultaDaLasBolsasDeLaEntidadYDeLasQueDependenDeElla() throws Exception {
    // Entity 7 depends on entity 1 through the hierarchy table; BC07 belongs to 7, BC08 to entity
    // 8, which is outside that hierarchy.
    sql("INSERT INTO SEG_ENTIDAD VALUES ('7', '08007', '0801', '08019', '01', '09', '7')", "INSERT INTO SEG_ENTIDAD_JERARQUIA VALUES ('1', '7')",
        "INSERT INTO ADM_BC VALUES ('907', 'BC07', 'Bolsa filla', '7')", "INSERT INTO ADM_BC VALUES ('908', 'BC08', 'Bolsa aliena', '8')");
    // The consultation with no data is expected to return the pools keyed by code, covering BC07
    // through the hierarchy and leaving BC08 out.
    Map hBC = (Map) unico(LanzadorDem.ejecuta(peticion("GESTION_BOLSAS_CENTRO", "CONSULTA", new HashMap()))).get("hBC");
    assertTrue(hBC.keySet().containsAll(List.of("BC01", "BC02", "BC03", "BC07")));
    assertFalse(hBC.containsKey("BC08"));
  }

  // ---- SrvControlBolsasCentro ----

  @Test
  public void elControlCuentaLasDemandasDeLaBolsaPorSituacion() throws Exception {
    // One demand in each of situations A, S and B, all in pool BC03.
    demanda("10000051", "BC=903");
    demanda("10000052", "BC=903", "CAM_DEM_COD_SIT_ACT=S");
    demanda("10000053", "BC=903", "CAM_DEM_COD_SIT_ACT=B");
    InfoDem pantalla = new InfoDem();
    pantalla.put("CAM_DEM_GES_EBC", "BC03");
    Map r = LanzadorDem.ejecuta(peticion("CONTROL_BOLSAS_CENTRO", "CONTROL_BOLSAS", new HashMap(Map.of("infoDem", pantalla))));
    InfoDem res = (InfoDem) unico(r).get("infoDem");
    // At least 3 because other tests also add demands to BC03; the sum check holds whatever they
    // add.
    assertTrue(Integer.parseInt((String) res.get("CAM_DEM_NUM_DEM")) >= 3);
    assertEquals(Integer.parseInt((String) res.get("CAM_DEM_NUM_DEM")), Integer.parseInt((String) res.get("CAM_DEM_NUM_DEM_ALT"))
        + Integer.parseInt((String) res.get("CAM_DEM_NUM_DEM_SUS")) + Integer.parseInt((String) res.get("CAM_DEM_NUM_DEM_BAJ")));
    pantalla.put("CAM_DEM_GES_EBC", "BC03");
    // The report of demands in alta or suspension lists the A and S demands under the pool code
    // and leaves out the one in situation B.
    r = LanzadorDem.ejecuta(peticion("CONTROL_BOLSAS_CENTRO", "INFORME_DEMANDANTES_ALTA_SUSPENSION", new HashMap(Map.of("infoDem", pantalla))));
    List lista = (List) ((Map) unico(r).get("hDemandas")).get("BC03");
    List docs = new ArrayList();
    for (Object o : lista) docs.add(((Map) o).get("CAM_PFS_NUM_DOC"));
    assertTrue(docs.containsAll(List.of("10000051", "10000052")));
    assertFalse(docs.contains("10000053"));
  }

  @Test
  public void elInformeDeLaEntidadAuditaLasPersonasConfidencialesDeTodasSusBolsas() throws Exception {
    // CAM_PFS_IND_CONF has the CAM_PFS prefix, so it marks the person, not the demand, as
    // confidential; the two people sit in different pools of entity 08001.
    String a = demanda("10000056", "BC=901", "CAM_PFS_IND_CONF=S");
    String b = demanda("10000057", "BC=903", "CAM_PFS_IND_CONF=S");
    InfoDem pantalla = new InfoDem();
    pantalla.put("CAM_DEM_ENT_GES_BC", "08001");
    Map r = LanzadorDem.ejecuta(peticion("CONTROL_BOLSAS_CENTRO", "INFORME_DEMANDANTES", new HashMap(Map.of("infoDem", pantalla))));
    assertEquals("INFORME_DEMANDANTES", unico(r).get("accionDest"));
    // Exactly one row each in the table MantenPfs.registraAuditoria writes to shows that a report
    // by entity audits the confidential people of every pool it covers, once per person.
    assertEquals("1", uno("SELECT COUNT(*) FROM PFS_AUDITORIA_CONF WHERE CAM_PFS_COD = ?", a));
    assertEquals("1", uno("SELECT COUNT(*) FROM PFS_AUDITORIA_CONF WHERE CAM_PFS_COD = ?", b));
  }

  @Test
  public void elInformeDeUnaBolsaSinDemandasONoVigenteLoDice() throws Exception {
    // BC09 exists only as table elements, with no ADM_BC row, and the report on it is expected to
    // give ERDEM0397.
    sql("INSERT INTO TV_ELEMENTO VALUES ('BOLCVIGE', 'BC09', 'Bolsa buida', NULL, 'N')", "INSERT INTO TV_ELEMENTO VALUES ('BOCEIDEN', 'BC09', '909', NULL, 'N')");
    InfoDem pantalla = new InfoDem();
    pantalla.put("CAM_DEM_GES_EBC", "BC09");
    Map r = LanzadorDem.ejecuta(peticion("CONTROL_BOLSAS_CENTRO", "INFORME_DEMANDANTES", new HashMap(Map.of("infoDem", pantalla))));
    assertTrue(error(r, "ERDEM0397"));
    pantalla.put("CAM_DEM_GES_EBC", "BC99");
    r = LanzadorDem.ejecuta(peticion("CONTROL_BOLSAS_CENTRO", "CONTROL_BOLSAS", new HashMap(Map.of("infoDem", pantalla))));
    assertTrue(error(r, "ERDEM0396"));
  }

  // ---- SrvConsultaRelOfertaDemanda / SrvConsultaRelOfertaNif ----

  private static Map filtro(String clave, String numDoc, String... campos) {
    // Extra "k=v" pairs add or replace filter fields; the filter is returned wrapped under the key
    // the service reads.
    Map f = new HashMap(Map.of("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", numDoc, "CAM_PFS_LET_DOC", "A"));
    for (String c : campos) f.put(c.split("=")[0], c.split("=")[1]);
    return new HashMap(Map.of(clave, f));
  }

  /**
   * Reads the InfoList under the given key and returns one field of each row, in list order, so
   * assertions also check the order.
   */
  private static List lista(Map respuesta, String clave, String campo) {
    List res = new ArrayList();
    for (Object o : ((InfoList) unico(respuesta).get(clave)).getLista()) res.add(((Map) o).get(campo));
    return res;
  }

  @Test
  public void laConsultaDeRelacionesDaLasOfertasDeLaDemandaConSusContadores() throws Exception {
    // The two candidacies are inserted with offer 5002 first; the expected order below is 5001
    // then 5002.
    String p = demanda("10000061");
    sql("INSERT INTO CAN_CANDIDATO (OFE_SEC, CAM_PFS_COD, CAM_SCC_CAN_TIP_SIT, CAM_SCC_CAN_RES_SIT, CAM_SCC_FEC_SIT, CAM_SCC_ETG_COD_REG, CAM_SCC_ETG_COD_TRAT) VALUES ('5002', '" + p + "', 'P', NULL, '02/05/2026', '1', '1')",
        "INSERT INTO CAN_CANDIDATO (OFE_SEC, CAM_PFS_COD, CAM_SCC_CAN_TIP_SIT, CAM_SCC_CAN_RES_SIT, CAM_SCC_FEC_SIT, CAM_SCC_ETG_COD_REG, CAM_SCC_ETG_COD_TRAT) VALUES ('5001', '" + p + "', 'E', 'C', '10/03/2026', '1', '1')");
    Map r = LanzadorDem.ejecuta(peticion("CONSULTAR_OFERTA_DEMANDA", "CONSULTAR_OFERTA_DEMANDA", filtro("filtroRelOfeDem", "10000061")));
    assertEquals(List.of("5001", "5002"), lista(r, "listaRelOfeDem", "OFE_SEC"));
    assertEquals(List.of("Cambrer/a", "Administratiu/va"), lista(r, "listaOfe", "CAM_OFE_PUE_TRA"));
    // Rows were inserted with entity '1' but the response is expected to show 08001 for both.
    assertEquals(List.of("08001", "08001"), lista(r, "listaRelOfeDem", "CAM_SCC_ETG_COD_REG"));
    InfoDem dem = (InfoDem) unico(r).get("infoDem");
    // Two relations in all, one of them with situation E.
    assertEquals("2", dem.get("CAM_DEM_NUM_REL_OFE"));
    assertEquals("1", dem.get("CAM_DEM_NUM_REL_OFE_E"));
    assertEquals("demconsrelofedem", unico(r).get("accionDest"));
    // Filtering by situation E and entity 08001 leaves only offer 5001.
    r = LanzadorDem.ejecuta(peticion("CONSULTAR_OFERTA_DEMANDA", "CONSULTAR_OFERTA_DEMANDA",
        filtro("filtroRelOfeDem", "10000061", "CAM_SCC_CAN_TIP_SIT=E", "CAM_SCC_ETG_COD_REG=08001")));
    assertEquals(List.of("5001"), lista(r, "listaRelOfeDem", "OFE_SEC"));
  }

  @Test
  public void laConsultaDeRelacionesDeUnaPersonaDesconocidaOCanceladaDaSuError() throws Exception {
    // A document with no person gives ERPFS0048; a cancelled demand queried by NIF gives
    // ERDEM0078.
    Map r = LanzadorDem.ejecuta(peticion("CONSULTAR_OFERTA_DEMANDA", "CONSULTAR_OFERTA_DEMANDA", filtro("filtroRelOfeDem", "10000069")));
    assertTrue(error(r, "ERPFS0048"));
    demanda("10000062", "CAM_DEM_EST_DEM=N");
    r = LanzadorDem.ejecuta(peticion("CONSULTAR_OFERTA_NIF", "CONSULTAR_OFERTA_NIF", filtro("filtroRelOfeNif", "10000062")));
    assertTrue(error(r, "ERDEM0078"));
  }

  /** A complete inscription through its job, as a user makes it: the demand is also sent to the national system. */
  private static void inscribe(String numDoc) throws Exception {
    // Unlike demanda, this goes through the inscription service itself, which needs the birth, sex
    // and residence fields and an empty previous person.
    InfoPfs pfs = new InfoPfs();
    pfs.putAll(Map.of("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", numDoc, "CAM_PFS_LET_DOC", "A", "CAM_PFS_NOM", "LAIA", "CAM_PFS_APE_1", "COSTA",
        "CAM_PFS_FEC_NAC", "15/03/1990", "CAM_PFS_SEX", "2", "CAM_PFS_PAI_RES", "724", "CAM_PFS_CPS_RES", "08001", "CAM_PFS_MUN_RES", "08019"));
    InfoDem dem = new InfoDem();
    dem.putAll(Map.of("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", numDoc, "CAM_PFS_LET_DOC", "A", "CAM_DEM_FEC_INS", new net.intermediacion.clases.fecha.Fecha().getFechaCorta(),
        "CAM_DEM_COD_SIT_LAB_ACT", "01"));
    Map p = peticion("INSCRIPCION_COMPLETA", "ALTA", new HashMap(Map.of("contemplarAdv", "N", "infoPfs", pfs, "infoPfs_ant", new InfoPfs(), "infoDem", dem)));
    p.put("entrada", "Tareas");
    // Any error here would make the remote query below meaningless, so the inscription must come
    // back clean.
    assertTrue(((InfoError) LanzadorDem.ejecuta(p).get("errores")).isEmpty());
  }

  @Test
  public void laConsultaRemotaDaLasRelacionesYOfertasQueTieneElSistemaNacional() throws Exception {
    inscribe("10000081");
    sql("INSERT INTO SIS_OFERTA VALUES ('13', '2026', '000777', '01', 'Conductor/a', 'Transports Nord SL')",
        "INSERT INTO SIS_OFERTA VALUES ('28', '2026', '000888', '01', 'Mosso/a de magatzem', 'Logistica Sud SA')",
        "INSERT INTO SIS_CANDIDATO VALUES ('1', '10000081', 'A', '13', '2026', '000777', 'E', NULL, '05/06/2026')",
        "INSERT INTO SIS_CANDIDATO VALUES ('1', '10000081', 'A', '28', '2026', '000888', 'P', NULL, '01/02/2026')");
    Map r = LanzadorDem.ejecuta(peticion("CONSULTAR_OFERTA_DEMANDA", "CONSULTAR_OFERTA_DEMANDA", filtro("filtroRelOfeDem", "10000081", "CAM_DEM_SIS_CON=EST")));
    // CAM_DEM_SIS_CON=EST makes the relations come from the SIS tables; offer 28 is expected
    // before 13, the reverse of insertion.
    assertEquals(List.of("28", "13"), lista(r, "listaRelOfeDem", "CAM_OFE_COD_AUT"));
    assertEquals(List.of("Mosso/a de magatzem", "Conductor/a"), lista(r, "listaOfe", "CAM_OFE_PUE_TRA"));
    // With no remote candidacies left, the query reports IRDEM0106 among the informative messages,
    // not the errors.
    sql("DELETE FROM SIS_CANDIDATO WHERE CAM_PFS_NUM_DOC = '10000081'");
    r = LanzadorDem.ejecuta(peticion("CONSULTAR_OFERTA_DEMANDA", "CONSULTAR_OFERTA_DEMANDA", filtro("filtroRelOfeDem", "10000081", "CAM_DEM_SIS_CON=EST")));
    assertTrue(((InfoError) r.get("informativos")).contieneError("IRDEM0106"));
  }

  @Test
  public void laConsultaPorNifFiltraPorFechasYTipoDeOferta() throws Exception {
    String p = demanda("10000071");
    sql("INSERT INTO CAN_CANDIDATO (OFE_SEC, CAM_PFS_COD, CAM_SCC_CAN_TIP_SIT, CAM_SCC_CAN_RES_SIT, CAM_SCC_FEC_SIT, CAM_SCC_ETG_COD_REG, CAM_SCC_ETG_COD_TRAT) VALUES ('5001', '" + p + "', 'E', 'C', '10/03/2026', '1', '1')",
        "INSERT INTO CAN_CANDIDATO (OFE_SEC, CAM_PFS_COD, CAM_SCC_CAN_TIP_SIT, CAM_SCC_CAN_RES_SIT, CAM_SCC_FEC_SIT, CAM_SCC_ETG_COD_REG, CAM_SCC_ETG_COD_TRAT) VALUES ('5002', '" + p + "', 'P', NULL, '02/05/2026', '1', '1')");
    // The range start filter keeps only the candidacy with the later situation date, offer 5002.
    Map r = LanzadorDem.ejecuta(peticion("CONSULTAR_OFERTA_NIF", "CONSULTAR_OFERTA_NIF", filtro("filtroRelOfeNif", "10000071", "CAM_DEM_FEC_INI_RAN=01/04/2026")));
    assertEquals(List.of("5002"), lista(r, "listaRelOfeNif", "OFE_SEC"));
    assertEquals(List.of("Gestoria Centre SA"), lista(r, "listaOfe", "CAM_OFE_EMP_NOM"));
    // Offer type 01 keeps only offer 5001, whose type is 01.
    r = LanzadorDem.ejecuta(peticion("CONSULTAR_OFERTA_NIF", "CONSULTAR_OFERTA_NIF", filtro("filtroRelOfeNif", "10000071", "CAM_OFE_TIP_OFE=01")));
    assertEquals(List.of("5001"), lista(r, "listaRelOfeNif", "OFE_SEC"));
  }
}

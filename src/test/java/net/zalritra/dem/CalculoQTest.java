/*
 * Tests the employability (Q) calculation, its consultations, reports and batch tasks by sending
 * requests through the Peticiones helpers `pide` and `dato` to an in-memory H2 database. The
 * database is kept open for the whole run, so rows written by one test stay visible to the next.
 * Each test builds its own person and demand with `demanda`, which takes a fresh document number
 * from the shared counter, so tests do not collide on identity. `calcula` asks for a manual
 * calculation, and `calculos` reads the stored DEM_Q_CALCUL rows for that person. The assertions
 * then compare the response maps with those rows and with the demand as reread by `leida`.
 */
package net.zalritra.dem;

import static net.zalritra.dem.Peticiones.leida;
import static net.zalritra.dem.Peticiones.dato;
import static net.zalritra.dem.Peticiones.dias;
import static net.zalritra.dem.Peticiones.pide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;
import local.util.FactoriaConexiones;
import net.intermediacion.demanda.local.DemandaConsultas;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import org.junit.BeforeClass;
import org.junit.Test;

/** Employability (Q) calculation, queries and reports (area A8), through the start. */
public class CalculoQTest {
  /**
   * Next document number; static and incremented by every `demanda` call, so the first demand of
   * the run gets 80000000, the next 80000001, and so on across all tests of the class.
   */
  private static int siguiente = 80000000;

  @BeforeClass
  public static void baseDeDatos() {
    // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so data
    // written in one transaction is still there when a later helper opens a new connection.
    System.setProperty("dem.db.url", "jdbc:h2:mem:calculoq;DB_CLOSE_DELAY=-1");
  }

  // ---- helpers ----

  private static InfoPfs pfs(String num, Object... campos) {
    // Identity fields are fixed to document type 1 and letter A; the caller's fields are put
    // afterwards, so they are added to or override these.
    InfoPfs p = new InfoPfs();
    p.putAll(dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", "A"));
    p.putAll(dato(campos));
    return p;
  }

  /** Test data: a person born on the date and the demand an inscription leaves (state C, in alta since insDias ago), with the fields given; its document. */
  private static String demanda(String nacimiento, int insDias, Object... campos) throws Exception {
    // The same counter value becomes the document number, the name suffix and the test's handle
    // for later lookups.
    String num = String.valueOf(siguiente++);
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    // The person is saved first because the demand below copies CAM_PFS_COD from this same map p.
    InfoPfs p = pfs(num, "CAM_PFS_NOM", "NOM" + num, "CAM_PFS_APE_1", "COGNOM", "CAM_PFS_FEC_NAC", nacimiento, "CAM_PFS_SEX", "1");
    new EJBFachadaPersonaFisica().grabaPersonaFisica(p, null);
    InfoDem d = new InfoDem();
    d.putAll(dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", "A", "CAM_PFS_COD", p.get("CAM_PFS_COD"),
        "CAM_DEM_EST_DEM", "C", "CAM_DEM_COD_SIT_ACT", "A", "CAM_DEM_CAU_SIT_ACT", "706", "CAM_DEM_FEC_INS", dias(-insDias),
        "CAM_DEM_ID_ENT_GES_IA", "1", "CAM_DEM_ENT_GES_IA", "08001", "CAM_DEM_UAG_INS", "0801", "CAM_DEM_Q_EST_DEM", "S"));
    // Caller fields go in last, so a test can turn the demand historical with CAM_DEM_EST_DEM "H"
    // or unmark it with CAM_DEM_Q_EST_DEM "N".
    d.putAll(dato(campos));
    DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
    // Both the person and the demand are committed together here; an exception before this line
    // leaves the transaction uncommitted.
    ut.commit();
    return num;
  }

  private static String perCod(String num) throws Exception {
    return (String) leida(num).get("CAM_PFS_COD");
  }

  private static List<Map> filas(String sql, Object... params) throws Exception {
    List<Map> l = new ArrayList<>();
    try (Connection c = FactoriaConexiones.getConnection(true); java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
      // JDBC parameters are 1-based, so params[0] binds to the first placeholder.
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          Map m = new HashMap();
          // Each row becomes a map from column name to its value read as a string, so numbers
          // compare as text such as "45".
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) m.put(rs.getMetaData().getColumnName(i), rs.getString(i));
          l.add(m);
        }
      }
    }
    return l;
  }

  private static void sql(String sql) throws Exception {
    try (Connection c = FactoriaConexiones.getConnection(true); Statement st = c.createStatement()) {
      st.executeUpdate(sql);
    }
  }

  private static List<Map> calculos(String num) throws Exception {
    // Sorted ascending by history sequence; after two calculations the tests expect index 0 to be
    // the closed earlier one and index 1 the active one.
    return filas("SELECT * FROM DEM_Q_CALCUL WHERE CAM_PFS_COD = ? ORDER BY CAM_DEM_Q_SEC_HIST", perCod(num));
  }

  private static Map calcula(String num) throws Exception {
    // The person map carries the calculation reason MAN; only the document identity and this
    // reason are sent.
    return pide("Tareas", "CALCULO_Q", "CALCULO_Q", dato("infoPfs", pfs(num, "CAM_DEM_Q_MOT_CAL", "MAN")));
  }

  private static Map primero(Map respuesta) {
    return (Map) ((List) respuesta.get("datos")).get(0);
  }

  private static boolean error(Map respuesta, String mapa, String codigo) {
    // `mapa` names which response entry to inspect: "errores", "advertencias" or "informativos".
    return ((InfoError) respuesta.get(mapa)).contieneError(codigo);
  }

  private static List codigos(List<Map> filas, String campo) {
    List l = new ArrayList();
    for (Map f : filas) l.add(f.get(campo));
    return l;
  }

  /** Required services (phase 4) and one received on the date, as test rows in the demand's list; their ids from 900. */
  private static void servicios(String num, String recibido, String fechaRecibido, String... requeridos) throws Exception {
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    InfoDem d = DemandaConsultas.getInstancia().leeDemanda(FactoriaConexiones.getConnection(false), "1", num, "A");
    // Ids start at 900 in list order: with a received service it takes 900 and the required ones
    // follow, so servicios(a, null, null, "150", "SI05", "300") gives 900, 901 and 902.
    int id = 900;
    if (recibido != null) d.getServiciosRecibidos().add(dato("CAM_DEM_IDE_SER", String.valueOf(id++), "CAM_DEM_COD_SER", recibido, "CAM_DEM_FEC_INI_SER", fechaRecibido, "CAM_DEM_FEC_FIN_SER", fechaRecibido));
    // Required services get only a request date five days back and no start or end date.
    for (String r : requeridos) d.getServiciosRecibidos().add(dato("CAM_DEM_IDE_SER", String.valueOf(id++), "CAM_DEM_COD_SER", r, "CAM_DEM_FEC_REQ", dias(-5)));
    DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
    ut.commit();
  }

  // ---- one per handler ----

  @Test
  public void elCalculoQPuntuaLosIndicadoresGuardaElValorYDevuelveLaConsulta() throws Exception {
    // 66 years (-20), 400 days unemployed (-20), no academic level (-15): 45, level 2, itinerary IT01.
    String a = demanda("01/01/1960", 400);
    Map infoDem = (Map) primero(calcula(a)).get("infoDem");
    assertEquals("45", infoDem.get("CAM_DEM_Q_VAL"));
    assertEquals("2", infoDem.get("CAM_DEM_Q_NIV"));
    assertEquals(Arrays.asList("IT01"), codigos((List<Map>) infoDem.get("AGR_DEM_Q_ACCIONS"), "CAM_DEM_Q_ITI_COD"));
    assertEquals("45", calculos(a).get(0).get("CAM_DEM_Q_VAL"));
    // After a manual calculation the demand's mark goes from "S" to "N".
    assertEquals("N", leida(a).get("CAM_DEM_Q_EST_DEM"));
  }

  @Test
  public void laConsultaDeIndicadoresDaLosDelCalculoActivo() throws Exception {
    String a = demanda("01/01/1960", 10);
    calcula(a);
    Map r = pide("Demanda", "CONSULTA_Q_INDICADORS", "CONSULTA", dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", a, "CAM_PFS_LET_DOC", "A"));
    List<Map> ind = (List<Map>) primero(r).get("AGR_LISTA");
    // The active calculation yields six indicator rows; the age one scores -20 for a person born
    // in 1960.
    assertEquals(6, ind.size());
    assertEquals("-20", ind.stream().filter(i -> "EDAT".equals(i.get("CAM_DEM_Q_IND_COD"))).findFirst().get().get("CAM_DEM_Q_IND_PUN"));
  }

  @Test
  public void laConsultaQPorIdentificadorDaElCalculoPedido() throws Exception {
    String a = demanda("01/01/1990", 10);
    calcula(a);
    String id = (String) calculos(a).get(0).get("CAM_DEM_Q_SEC_HIST");
    InfoDem sel = new InfoDem();
    sel.putAll(dato("Q_CALCUL_ID", id, "CAM_DEM_SEL_HIST_INI", dias(-30), "CAM_DEM_SEL_HIST_FIN", dias(0)));
    Map r = pide("Demanda", "CONSULTA_Q", "CONS_HIST_Q", dato("infoPfs", pfs(a), "infoDem", sel));
    Map q = (Map) primero(r).get("infoDem");
    assertEquals(id, q.get("CAM_DEM_Q_SEC_HIST"));
    assertEquals(dias(-30), q.get("CAM_DEM_SEL_HIST_INI"));
    assertEquals("CONSULTA_Q", primero(r).get("accionDest"));
  }

  @Test
  public void losHistorialesQDanLaDemandaTalComoEraAlCalcular() throws Exception {
    String a = demanda("01/01/1990", 10, "CAM_DEM_COD_SIT_LAB_ACT", "01");
    calcula(a);
    String id = (String) calculos(a).get(0).get("CAM_DEM_Q_SEC_HIST");
    InfoDem sel = new InfoDem();
    sel.put("Q_CALCUL_ID", id);
    Map r = pide("Demanda", "CONS_HIST_Q", "CONS_DEM_HIST_Q", dato("infoPfs", pfs(a), "infoDem", sel));
    Map dem = (Map) primero(r).get("infoDem");
    // The history shows the demand as it was at calculation time, still marked "S", although
    // `calcula` has since set the live demand to "N".
    assertEquals("S", dem.get("CAM_DEM_Q_EST_DEM"));
    assertEquals("01", dem.get("CAM_DEM_COD_SIT_LAB_ACT"));
    assertEquals("CONSULTAR_POR_IDENTIFICADOR", primero(r).get("accionDest"));
  }

  @Test
  public void losDosInformesQCarganElCalculoUltimoODelHistorial() throws Exception {
    String a = demanda("01/01/1990", 10);
    calcula(a);
    calcula(a);
    List<Map> c = calculos(a);
    Map r = pide("Demanda", "EMETRE_INFORME_RESULTATS_Q", "INFORME_RESULTATS_Q", dato("infoPfs", pfs(a), "infoDem", new HashMap()));
    // With an empty selection the results report loads the latest calculation, which is index 1
    // after two calls.
    assertEquals(c.get(1).get("CAM_DEM_Q_SEC_HIST"), ((Map) primero(r).get("oCalculQ")).get("CAM_DEM_Q_SEC_HIST"));
    assertEquals("dememetreinfresq", primero(r).get("accionDest"));
    r = pide("Demanda", "EMETRE_INFORME_TEC_RESULTATS_Q", "INFORME_TECNIC_RESULTATS_Q",
        dato("infoPfs", pfs(a), "infoDem", dato("CAM_DEM_Q_SEC_HIST", c.get(0).get("CAM_DEM_Q_SEC_HIST"))));
    assertEquals(c.get(0).get("CAM_DEM_Q_SEC_HIST"), ((Map) primero(r).get("oCalculQ")).get("CAM_DEM_Q_SEC_HIST"));
    assertEquals("dememetreinftecresq", primero(r).get("accionDest"));
  }

  @Test
  public void elInformeDePersonaUsuariaCargaElUltimoCalculoQ() throws Exception {
    String a = demanda("01/01/1990", 10);
    calcula(a);
    Map r = pide("Demanda", "EMETRE_INFORME_PERSONA_USUARIA", "INFORME_PERSONA_USUARIA", dato("infoPfs", pfs(a), "infoDem", new HashMap()));
    assertEquals("85", ((Map) primero(r).get("oCalculQ")).get("CAM_DEM_Q_VAL"));
    assertEquals("dememetreinfperusu", primero(r).get("accionDest"));
  }

  @Test
  public void laFinalizacionAutomaticaCierraSoloLosCalculosDeOnceMesesOMas() throws Exception {
    String a = demanda("01/01/1990", 10);
    String b = demanda("01/01/1990", 10);
    calcula(a);
    calcula(b);
    // Only person a's calculation date is moved back eleven months, so the batch run must close
    // a's and leave b's active.
    sql("UPDATE DEM_Q_CALCUL SET CAM_DEM_Q_FEC = DATEADD('MONTH', -11, CAM_DEM_Q_FEC) WHERE CAM_PFS_COD = '" + perCod(a) + "'");
    Map r = pide("Tareas", "FINALIZTZACIO_AUTOMATICA_11Q", "");
    assertTrue(error(r, "informativos", "INFO_BATCH_OK"));
    assertEquals("F", calculos(a).get(0).get("CAM_DEM_Q_EST"));
    // Closing the calculation marks a's demand for calculation again.
    assertEquals("S", leida(a).get("CAM_DEM_Q_EST_DEM"));
    assertEquals("A", calculos(b).get(0).get("CAM_DEM_Q_EST"));
  }

  @Test
  public void elProcesoAutomaticoCalculaSoloLasDemandasMarcadas() throws Exception {
    String a = demanda("01/01/1990", 10);
    // b is created unmarked, so the automatic process must skip it and leave it with no
    // calculation row.
    String b = demanda("01/01/1990", 10, "CAM_DEM_Q_EST_DEM", "N");
    pide("Tareas", "PROC_AUTO_CALC_VALO_DEMA", "");
    assertEquals("AUT", calculos(a).get(0).get("CAM_DEM_Q_MOT_CAL"));
    assertEquals("N", leida(a).get("CAM_DEM_Q_EST_DEM"));
    assertTrue(calculos(b).isEmpty());
  }

  // ---- services of the Q: load, expiry by equivalence, services of the itineraries ----

  @Test
  public void cargarServiciosNoRepiteLosRecibidosEnElUltimoAnoYSiLosAnteriores() throws Exception {
    String a = demanda("01/01/1990", 800);
    String b = demanda("01/01/1990", 800);
    servicios(a, "110", dias(-30));
    servicios(b, "110", dias(-400));
    // The arguments are the person code, the service codes to load and their expiry date: a
    // received 110 thirty days ago, so only 150 is added.
    pide("Tareas", "CALCULO_Q", "LOAD_SERV", perCod(a), new ArrayList(Arrays.asList("110", "150")), "31/12/2099");
    // b received 110 four hundred days ago, outside the last year, so 110 is loaded again and b
    // ends up with two rows for it.
    pide("Tareas", "CALCULO_Q", "LOAD_SERV", perCod(b), new ArrayList(Arrays.asList("110")), "31/12/2099");
    List<Map> sa = leida(a).getServiciosRecibidos();
    assertEquals(Arrays.asList("110", "150"), codigos(sa, "CAM_DEM_COD_SER"));
    assertEquals("31/12/2099", sa.get(1).get("CAM_DEM_FEC_CAD_SER"));
    assertEquals(Arrays.asList("110", "110"), codigos(leida(b).getServiciosRecibidos(), "CAM_DEM_COD_SER"));
  }

  @Test
  public void caducarPorEquivalenciaSoloCaducaLosRequeridosConEquivalencia() throws Exception {
    // IT02 is an itinerary equivalent to 150; SI05 is not an itinerary, so it counts as a service itself.
    String a = demanda("01/01/1990", 10);
    servicios(a, null, null, "150", "SI05", "300");
    pide("Tareas", "CALCULO_Q", "ITIN_SERV", perCod(a));
    List<Map> s = leida(a).getServiciosRecibidos();
    // Expiry flags follow the id order 900, 901, 902: 150 and SI05 expire, 300 has no equivalence
    // and keeps no flag.
    assertEquals(Arrays.asList("S", "S", null), codigos(s, "CAM_DEM_IND_CAD_SER"));
    assertEquals("6", s.get(0).get("CAM_DEM_MOT_CAD_SER"));
  }

  @Test
  public void losServiciosDelCalculoSonLosDeSusItinerarios() throws Exception {
    // 66 years (-20), 800 days unemployed (-30), no academic level (-15): 35, level 3, IT01 and IT02.
    String a = demanda("01/01/1960", 800);
    calcula(a);
    Map r = pide("Tareas", "CALCULO_Q", "GET_SERV", calculos(a).get(0).get("CAM_DEM_Q_SEC_HIST"));
    // Entry 1 of the response's data list holds the service codes of the calculation's
    // itineraries.
    assertEquals(Arrays.asList("110", "120", "150"), ((List) r.get("datos")).get(1));
  }

  // ---- rules and error paths ----

  @Test
  public void elNivelYLosItinerariosSiguenAlValor() throws Exception {
    // Born in 2005 with the social exclusion mark: value 60 and level 2, while the 1990 adult
    // scores 85, level 1 and no itinerary actions.
    String joven = demanda("01/01/2005", 10, "CAM_DEM_IND_EXC_SOC", "S");
    Map q = (Map) primero(calcula(joven)).get("infoDem");
    assertEquals("60", q.get("CAM_DEM_Q_VAL"));
    assertEquals("2", q.get("CAM_DEM_Q_NIV"));
    String adulto = demanda("01/01/1990", 10);
    q = (Map) primero(calcula(adulto)).get("infoDem");
    assertEquals("1", q.get("CAM_DEM_Q_NIV"));
    assertTrue(((List) q.get("AGR_DEM_Q_ACCIONS")).isEmpty());
  }

  @Test
  public void unPerceptorDePrestacionesPuntuaCincoMenos() throws Exception {
    // Receiver of benefits at inscription (-5): 80 where the same person without them has 85.
    String perceptor = demanda("01/01/1990", 10, "CAM_DEM_IND_PRE", "S");
    assertEquals("80", ((Map) primero(calcula(perceptor)).get("infoDem")).get("CAM_DEM_Q_VAL"));
  }

  @Test
  public void unNuevoCalculoCierraElAnteriorYElHistorialLosDaEnSuPeriodo() throws Exception {
    String a = demanda("01/01/1990", 10);
    calcula(a);
    calcula(a);
    assertEquals(Arrays.asList("F", "A"), codigos(calculos(a), "CAM_DEM_Q_EST"));
    InfoDem sel = new InfoDem();
    // A window starting yesterday with no end covers both calculations made today.
    sel.put("CAM_DEM_SEL_HIST_INI", dias(-1));
    Map r = pide("Demanda", "CONS_HIST_Q", "CONSULTA", dato("infoPfs", pfs(a), "infoDem", sel));
    assertEquals(2, ((List) ((Map) primero(r).get("infoDem")).get("AGR_DEM_Q_HISTORIALS")).size());
    sel.put("CAM_DEM_SEL_HIST_INI", dias(-30));
    // A window ending yesterday holds no calculation, which comes back as the informational
    // IRDEM0114.
    sel.put("CAM_DEM_SEL_HIST_FIN", dias(-1));
    r = pide("Demanda", "CONS_HIST_Q", "CONSULTA", dato("infoPfs", pfs(a), "infoDem", sel));
    assertTrue(error(r, "informativos", "IRDEM0114"));
  }

  @Test
  public void sinCalculoOConDemandaHistorizadaLosPasosDanSuError() throws Exception {
    String h = demanda("01/01/1990", 10, "CAM_DEM_EST_DEM", "H");
    // A historical demand refuses the calculation with ERDEM0275 and stores nothing.
    assertTrue(error(calcula(h), "errores", "ERDEM0275"));
    assertTrue(calculos(h).isEmpty());
    String a = demanda("01/01/1990", 10);
    Map r = pide("Demanda", "EMETRE_INFORME_RESULTATS_Q", "INFORME_RESULTATS_Q", dato("infoPfs", pfs(a), "infoDem", new HashMap()));
    // With no calculation at all, the report and the indicator query both fail with ERDEM0497.
    assertTrue(error(r, "errores", "ERDEM0497"));
    assertEquals("dememetreinfresqiden", primero(r).get("accionDest"));
    r = pide("Demanda", "CONSULTA_Q_INDICADORS", "CONSULTA", dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", a, "CAM_PFS_LET_DOC", "A"));
    assertTrue(error(r, "errores", "ERDEM0497"));
    String b = demanda("01/01/1990", 10);
    calcula(b);
    InfoDem sel = new InfoDem();
    sel.put("Q_CALCUL_ID", calculos(b).get(0).get("CAM_DEM_Q_SEC_HIST"));
    // b's calculation id is asked for with person a, which gives the warning ERDEM0424 and an
    // empty destination.
    r = pide("Demanda", "CONS_HIST_Q", "CONS_DEM_HIST_Q", dato("infoPfs", pfs(a), "infoDem", sel));
    assertTrue(error(r, "advertencias", "ERDEM0424"));
    assertEquals("", primero(r).get("accionDest"));
  }
}

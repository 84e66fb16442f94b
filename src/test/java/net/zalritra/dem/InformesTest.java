/*
 * Drives the demand reports end to end through LanzadorDem.ejecuta, against an H2 in-memory
 * database that all the tests share. Each test first writes its own people and demands with the
 * helpers below, then sends report requests and checks the target screen in accionDest, the rows
 * returned and the error codes. Every request goes out as user gestor1 with one data map, and the
 * reply is read from its errores list and the first entry of datos. Because the database outlives
 * each test, every demand gets a fresh document number, and any parameter a test changes is put
 * back.
 */
package net.zalritra.dem;

import static net.zalritra.dem.Peticiones.dato;
import static net.zalritra.dem.Peticiones.dias;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dori.jasper.engine.JasperPrint;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.transaction.UserTransaction;
import local.informes.obj.ExportadorServidor;
import local.seguridad.SesionUsuario;
import local.util.FactoriaConexiones;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import org.junit.BeforeClass;
import org.junit.Test;

/** The reports of demands (A7, first half) run from the start over demands loaded as test data. */
public class InformesTest {
  /**
   * Next document number to hand out; static, so numbers stay unique across all tests of the class
   * in the shared database.
   */
  private static int siguiente = 71000000;

  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while the JVM runs, so data written
   * through one connection is still there for later connections and tests.
   */
  @BeforeClass
  public static void baseDeDatos() {
    System.setProperty("dem.db.url", "jdbc:h2:mem:informes;DB_CLOSE_DELAY=-1");
  }

  /**
   * Builds a request for the DEM module with an empty accion, wraps the single data map in the
   * list that datos expects, and returns the launcher's reply map.
   */
  private static Map pide(String proceso, String clave, Map dato) throws Exception {
    Map p = dato("entrada", "Demanda", "login", "gestor1", "modulo", "DEM", "proceso", proceso, "accion", "", "clave", clave);
    List datos = new ArrayList();
    datos.add(dato);
    p.put("datos", datos);
    return LanzadorDem.ejecuta(p);
  }

  private static InfoPfs pfs(String num) {
    InfoPfs p = new InfoPfs();
    // Type 1, the given number and letter A together identify the person; each request below
    // rebuilds this key to find the demand.
    p.putAll(dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", "A"));
    return p;
  }

  /** A person and a complete demand in alta for 40 days (unemployed), with the fields given; its document number. */
  private static String demanda(Object... campos) throws Exception {
    // Takes the next number before anything else, so a failed setup never reuses it.
    String num = String.valueOf(siguiente++);
    SesionUsuario s = LanzadorDem.login("gestor1");
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    InfoPfs p = pfs(num);
    p.putAll(dato("CAM_PFS_NOM", "NOM" + num, "CAM_PFS_APE_1", "COGNOM", "CAM_PFS_FEC_NAC", "01/01/1980", "CAM_PFS_SEX", "1",
        "CAM_PFS_PAI_RES", "724", "CAM_PFS_MUN_RES", "08019", "CAM_PFS_CPS_RES", "08001"));
    InfoDem d = new InfoDem();
    d.putAll(dato("CAM_DEM_EST_DEM", "C", "CAM_DEM_COD_SIT_ACT", "A", "CAM_DEM_CAU_SIT_ACT", "706", "CAM_DEM_FEC_INI_SAD", dias(-40),
        "CAM_DEM_FEC_INI_CAU_SAD", dias(-40), "CAM_DEM_FEC_REA_CAU_SAD", dias(-40), "CAM_DEM_FEC_INS", dias(-40),
        "CAM_DEM_COD_SIT_LAB_ACT", "02", "CAM_DEM_FEC_INI_SIT_LAB", dias(-40),
        "CAM_DEM_ID_ENT_GES_IA", "1", "CAM_DEM_ENT_GES_IA", "08001", "CAM_DEM_UAG_INS", "0801", "CAM_DEM_ID_ENT_GES_CAP_SIT", "1",
        "CAM_DEM_ENT_GES_CAP_SIT", "08001", "CAM_DEM_UAG_CAP_SIT", "0801"));
    // Applied after the defaults, so campos overrides them; it must hold an even count of
    // alternating keys and values, or campos[i + 1] goes out of bounds.
    for (int i = 0; i < campos.length; i += 2) d.put(campos[i], campos[i + 1]);
    // The person is saved first because saving it fills in CAM_PFS_COD, which the demand needs.
    FactoriaPersonaFisica.getFachadaPfs().grabaPersonaFisica(p, s);
    for (String k : new String[] {"CAM_PFS_COD", "CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) d.put(k, p.get(k));
    // Person and demand commit together in the one user transaction begun above.
    DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
    ut.commit();
    return num;
  }

  /**
   * Runs raw SQL to seed or change tables that no request writes; all statements share one
   * transaction, and the Statement is closed before the commit.
   */
  private static void sql(String... sentencias) throws Exception {
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    try (Statement st = FactoriaConexiones.getConnection(false).createStatement()) {
      for (String s : sentencias) st.execute(s);
    }
    ut.commit();
  }

  private static List lista(Map... filas) {
    // Copies into an ArrayList because List.of is immutable and throws on null elements.
    return new ArrayList(List.of(filas));
  }

  private static InfoError errores(Map r) {
    return (InfoError) r.get("errores");
  }

  private static Map datos0(Map r) {
    return (Map) ((List) r.get("datos")).get(0);
  }

  @Test
  public void elInformeDeServiciosDaLosDelPeriodoYCallaLaDescripcionDel175() throws Exception {
    // Two services: a 2026 one inside the range asked and a 2025 one outside it, so only the first
    // should come back.
    String num = demanda("SERVICIOS_RECIBIDOS", lista(
        dato("CAM_DEM_COD_SER", "175", "CAM_DEM_TEX_DES_SER", "TUTORIA", "CAM_DEM_FEC_INI_SER", "10/03/2026", "CAM_DEM_FEC_FIN_SER", "20/03/2026"),
        dato("CAM_DEM_COD_SER", "120", "CAM_DEM_TEX_DES_SER", "TALLER", "CAM_DEM_FEC_INI_SER", "10/03/2025", "CAM_DEM_FEC_FIN_SER", "20/03/2025")));
    Map r = pide("INFORME_SERVICIOS", "CONSULTA", dato("infoPfs", pfs(num), "hPantalla", dato("CAM_DEM_FEC_INI_RAN", "01/01/2026", "CAM_DEM_FEC_FIN_RAN", "31/12/2026")));
    assertTrue(errores(r).isEmpty());
    assertEquals("demcritinfodema", datos0(r).get("accionDest"));
    List serv = (List) datos0(r).get("aServRecib");
    assertEquals(1, serv.size());
    // Service code 175 is returned without its description.
    assertNull(((Map) serv.get(0)).get("CAM_DEM_TEX_DES_SER"));

    // A demand in baja (situation B, state N) gets ERDEM0078 and an empty accionDest, meaning no
    // report screen opens.
    String baja = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100", "CAM_DEM_EST_DEM", "N");
    r = pide("INFORME_SERVICIOS", "CONSULTA", dato("infoPfs", pfs(baja), "hPantalla", dato("CAM_DEM_FEC_INI_RAN", "01/01/2026", "CAM_DEM_FEC_FIN_RAN", "31/12/2026")));
    assertTrue(errores(r).contieneError("ERDEM0078"));
    assertEquals("", datos0(r).get("accionDest"));
  }

  @Test
  public void elDocumentoDeVariacionDaElHistorialDeSituacionDelUltimoAlPrimero() throws Exception {
    // History entries A at 40 days back and S at 20 days back, given oldest first.
    String num = demanda("AGR_DEM_HIS_SIT_ADM", lista(
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-40)),
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "S", "CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-20))));
    Map r = pide("DOCUMENTO_VARIACION_ADMIN", "CONSULTA", dato("hPantalla", dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", "A")));
    assertTrue(errores(r).isEmpty());
    assertEquals("deminfovariadmi", datos0(r).get("accionDest"));
    List his = (List) ((InfoDem) datos0(r).get("infoDemHis")).get("AGR_DEM_HIS_SIT_ADM");
    // The newest entry, S, comes first, which shows the report reverses the order.
    assertEquals("S", ((Map) his.get(0)).get("CAM_DEM_HIS_SIT_ADM_COD_SIT"));
    assertEquals(2, his.size());

    // 79999999 lies far beyond the numbers the counter hands out from 71000000, so no demand has
    // it.
    r = pide("DOCUMENTO_VARIACION_ADMIN", "CONSULTA", dato("hPantalla", dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "79999999", "CAM_PFS_LET_DOC", "A")));
    assertTrue(!errores(r).isEmpty());
    assertEquals("", datos0(r).get("accionDest"));
  }

  /** Only a benefit receiver in baja for non-renewal inside the dates and of the entity chosen comes out. */
  @Test
  public void losPerceptoresEnBajaPorNoRenovacionSonLosQueCobranAlDarseDeBaja() throws Exception {
    // Three demands in baja with cause 071: 10/02/2001 and 11/02/2001 are inside the February
    // range, and 10/05/2001 is outside it.
    String perceptor = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "071", "CAM_DEM_FEC_INI_SAD", "10/02/2001");
    demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "071", "CAM_DEM_FEC_INI_SAD", "11/02/2001");
    String fuera = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "071", "CAM_DEM_FEC_INI_SAD", "10/05/2001");
    // Only the first and third get a benefit row, so the 11/02 demand fails on the benefit and the
    // 10/05 one fails on the date, leaving one row.
    for (String n : new String[] {perceptor, fuera}) {
      sql("INSERT INTO SIS_PRESTACION (CAM_PFS_TIP_DOC, CAM_PFS_NUM_DOC, CAM_PFS_LET_DOC, CAM_DEM_FEC_INI_PRS) VALUES ('1', '" + n + "', 'A', '01/01/2001')");
    }
    Map pantalla = dato("CAM_DEM_SEL_COD_ETG", "S", "CAM_DEM_FEC_INI_RAN", "01/02/2001", "CAM_DEM_FEC_FIN_RAN", "28/02/2001");
    // Filters by managing entity (CAM_DEM_SEL_COD_ETG = S) with 08001, the entity every demand
    // gets from the defaults.
    Map r = pide("INFORME_PERC_BAJA_NO_RENOV", "CONSULTA", dato("hPantalla", pantalla, "aSeleccion", lista(dato("CAM_DEM_COD_ENT_GES", "08001"))));
    assertTrue(errores(r).isEmpty());
    assertEquals("deminfopercbajanoreno", datos0(r).get("accionDest"));
    List filas = (List) datos0(r).get("Datos");
    assertEquals(1, filas.size());
    assertEquals("NOM" + perceptor, ((Map) filas.get(0)).get("CAM_PFS_NOM"));
    assertEquals("08001", ((Map) filas.get(0)).get("CAM_DEM_ENT_GES_IA"));

    // Filters by territory instead of entity; the default municipality 08019 lies in province 08,
    // so 08 finds the demand and 17 finds none.
    Map porProvincia = dato("CAM_DEM_SEL_COD_ETG", "N", "CAM_DEM_SEL_AMB_TER", "S", "CAM_DEM_AMB_TER", "02", "CAM_DEM_FEC_INI_RAN", "01/02/2001", "CAM_DEM_FEC_FIN_RAN", "28/02/2001");
    r = pide("INFORME_PERC_BAJA_NO_RENOV", "CONSULTA", dato("hPantalla", porProvincia, "aSeleccion", lista(dato("CAM_DEM_PRO_AMB_TER", "08"))));
    assertEquals(1, ((List) datos0(r).get("Datos")).size());
    r = pide("INFORME_PERC_BAJA_NO_RENOV", "CONSULTA", dato("hPantalla", porProvincia, "aSeleccion", lista(dato("CAM_DEM_PRO_AMB_TER", "17"))));
    // Finding no rows gives ERDEM0220 rather than an empty list.
    assertTrue(errores(r).contieneError("ERDEM0220"));

    // CONSULTA_ENTIDAD takes no data and lists the entities that can be chosen.
    r = pide("INFORME_PERC_BAJA_NO_RENOV", "CONSULTA_ENTIDAD", dato());
    assertTrue(((List) datos0(r).get("listaEg")).contains("08001"));
  }

  @Test
  public void elPeriodoDeInscripcionCuentaLosDiasEnAltaDelHistorialHastaLaBaja() throws Exception {
    // A single alta entry in the history, dated 40 days back like the demand's current situation.
    String num = demanda("AGR_DEM_HIS_SIT_ADM", lista(
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "706", "CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-40),
            "CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU", dias(-40), "CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", dias(-40))));
    // CAM_DEM_CON_EST_PER = N asks for the local periods, not the national ones, over a range from
    // 60 days back to today.
    Map r = pide("INFORME_PERIODO_INSCRIPCION", "CONSULTA", dato("infoPfs", pfs(num), "hPantalla", dato("CAM_DEM_FEC_INI_RAN", dias(-60), "CAM_DEM_FEC_FIN_RAN", dias(0), "CAM_DEM_CON_EST_PER", "N")));
    assertTrue(errores(r).toString(), errores(r).isEmpty());
    Map fechas = (Map) datos0(r).get("datosFechas");
    assertEquals("deminfoperins", datos0(r).get("accionDest"));
    // Both ends count: the alta from 40 days back through today is 41 days, and the earlier start
    // of the range adds nothing.
    assertEquals("41", fechas.get("calculo"));

    // A demand in baja has no inscription period to report, so the request fails with ERDEM0078
    // even without dates.
    String baja = demanda("CAM_DEM_EST_DEM", "N", "CAM_DEM_COD_SIT_ACT", "B");
    r = pide("INFORME_PERIODO_INSCRIPCION", "CONSULTA", dato("infoPfs", pfs(baja), "hPantalla", dato("CAM_DEM_CON_EST_PER", "N")));
    assertTrue(errores(r).contieneError("ERDEM0078"));
  }

  /** A demand whose national history has two alta..baja spans in 2025: 01/01-10/01 and 01/03-31/03. */
  private static String demandaConDosPeriodosNacionales() throws Exception {
    String num = demanda();
    InfoDem id = new InfoDem();
    id.putAll(pfs(num));
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    // Writes the national history for a demand already committed by demanda(), in its own second
    // transaction.
    net.intermediacion.demanda.local.DemandaSituacion.getInstancia().historialNacional(FactoriaConexiones.getConnection(false), id, "01", lista(
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/01/2025"),
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "B", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "10/01/2025"),
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/03/2025"),
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "B", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "31/03/2025")), "ALTA");
    ut.commit();
    return num;
  }

  /** Asked of the national system, the periods are its alta..baja spans clipped to the dates asked. */
  @Test
  public void elPeriodoDeInscripcionDelSistemaNacionalSumaSusTramosDentroDeLasFechas() throws Exception {
    String num = demandaConDosPeriodosNacionales();
    // The range starts on 05/01, inside the first span, and ends after the second.
    Map r = pide("INFORME_PERIODO_INSCRIPCION", "CONSULTA", dato("infoPfs", pfs(num), "hPantalla", dato("CAM_DEM_FEC_INI_RAN", "05/01/2025", "CAM_DEM_FEC_FIN_RAN", "30/06/2025", "CAM_DEM_CON_EST_PER", "S")));
    assertTrue(errores(r).toString(), errores(r).isEmpty());
    Map fechas = (Map) datos0(r).get("datosFechas");
    assertEquals(2, ((List) fechas.get("intervalos")).size());
    // Clipping the first span to 05/01-10/01 gives 6 days, counting both ends; 01/03-31/03 gives
    // 31, for 37 in all.
    assertEquals(String.valueOf(6 + 31), fechas.get("calculo"));
  }

  /** Asked of the national system with no start date, the report gives the latest period. */
  @Test
  public void elPeriodoDeInscripcionDelSistemaNacionalSinFechaDeInicioDaElUltimoPeriodo() throws Exception {
    String num = demandaConDosPeriodosNacionales();
    // An empty start date picks the latest span instead of clipping.
    Map r = pide("INFORME_PERIODO_INSCRIPCION", "CONSULTA", dato("infoPfs", pfs(num), "hPantalla", dato("CAM_DEM_FEC_INI_RAN", "", "CAM_DEM_FEC_FIN_RAN", "30/06/2025", "CAM_DEM_CON_EST_PER", "S")));
    assertTrue(errores(r).toString(), errores(r).isEmpty());
    assertEquals("deminfoperins", datos0(r).get("accionDest"));
    assertEquals("01/03/2025", datos0(r).get("fechaInicioCalc"));
    // Only the span 01/03-31/03 counts: 31 days.
    assertEquals("31", ((Map) datos0(r).get("datosFechas")).get("calculo"));
  }

  /** After a baja, the period of a demand inscribed through the start still begins on the day of its inscription. */
  @Test
  public void elPeriodoDeInscripcionDeUnaDemandaDadaDeBajaEmpiezaEnLaInscripcion() throws Exception {
    // Builds the demand through the Tareas requests rather than demanda(), so alta and baja go
    // through the normal inscription and change-of-situation paths.
    String num = String.valueOf(siguiente++);
    InfoPfs p = pfs(num);
    p.putAll(dato("CAM_PFS_NOM", "NOM" + num, "CAM_PFS_APE_1", "COGNOM", "CAM_PFS_FEC_NAC", "01/01/1980", "CAM_PFS_SEX", "1",
        "CAM_PFS_PAI_RES", "724", "CAM_PFS_MUN_RES", "08019", "CAM_PFS_CPS_RES", "08001"));
    InfoDem alta = new InfoDem();
    alta.putAll(pfs(num));
    alta.putAll(dato("CAM_DEM_FEC_INS", dias(-60), "CAM_DEM_COD_SIT_LAB_ACT", "02"));
    // Full inscription with the inscription date 60 days back; contemplarAdv N and an empty
    // previous person go along with the request.
    Peticiones.pide("Tareas", "INSCRIPCION_COMPLETA", "ALTA", dato("contemplarAdv", "N", "infoPfs", p, "infoPfs_ant", new InfoPfs(), "infoDem", alta));
    // Reads back the stored demand so the change of situation starts from what was saved.
    InfoDem dem = (InfoDem) datos0(Peticiones.pide("Tareas", "CAMBIO_SITUACION", "CONSULTA", dato("infoPfs", pfs(num)))).get("infoDem");
    // The _NUE fields describe the new situation: baja with cause 210, 10 days back.
    dem.putAll(dato("CAM_DEM_COD_SIT_ACT_NUE", "B", "CAM_DEM_CAU_SIT_ACT_NUE", "210", "CAM_DEM_FEC_INI_SAD_NUE", dias(-10),
        "CAM_DEM_FEC_INI_CAU_SAD_NUE", dias(-10), "CAM_DEM_FEC_REA_CAU_SAD_NUE", dias(-10)));
    assertTrue(errores(Peticiones.pide("Tareas", "CAMBIO_SITUACION", "CAMBIO_SIT_ADM", dato("infoPfs", pfs(num), "infoDem", dem))).isEmpty());

    // The range starts 90 days back, before the inscription, so the start comes from the demand
    // itself.
    Map r = pide("INFORME_PERIODO_INSCRIPCION", "CONSULTA", dato("infoPfs", pfs(num), "hPantalla", dato("CAM_DEM_FEC_INI_RAN", dias(-90), "CAM_DEM_FEC_FIN_RAN", dias(0), "CAM_DEM_CON_EST_PER", "N")));
    Map fechas = (Map) datos0(r).get("datosFechas");
    List intervalos = (List) fechas.get("intervalos");
    assertEquals(1, intervalos.size());
    assertEquals(dias(-60), ((Map) intervalos.get(0)).get("TXT_FEC_INI_INT"));
    // The test expects 61, the count of days from 60 days back through today with both ends
    // counted.
    assertEquals("61", fechas.get("calculo"));
  }

  @Test
  public void elPeriodoDeDesempleoSoloSeDaDeUnaDemandaEnAltaOSuspension() throws Exception {
    String num = demanda();
    // CONSULTA with a range; the default demand is in alta (situation A) from 40 days back.
    Map r = pide("INFORME_PERIODO_DESEMPLEO", "CONSULTA", dato("infoPfs", pfs(num), "hPantalla", dato("CAM_DEM_FEC_INI_RAN", dias(-60), "CAM_DEM_FEC_FIN_RAN", dias(0))));
    assertTrue(errores(r).toString(), errores(r).isEmpty());
    assertEquals("demcritcertperidese", datos0(r).get("accionDest"));
    assertEquals(1, ((List) datos0(r).get("aIntervalos")).size());
    // One interval from 40 days back through today, both ends counted, gives 41.
    assertEquals("41", datos0(r).get("tiempoDesempleo"));

    String baja = demanda("CAM_DEM_EST_DEM", "N", "CAM_DEM_COD_SIT_ACT", "B");
    // Dates are not needed to get the baja error ERDEM0078.
    r = pide("INFORME_PERIODO_DESEMPLEO", "CONSULTA", dato("infoPfs", pfs(baja), "hPantalla", dato()));
    assertTrue(errores(r).contieneError("ERDEM0078"));
    assertEquals("", datos0(r).get("accionDest"));
  }

  /** The last period of unemployment, asked with no dates, comes with its start and end. */
  @Test
  public void elPeriodoDeDesempleoDaElInicioYElFinDelUltimoPeriodo() throws Exception {
    // History: alta 40 days back, baja with cause 100 at 30 days back; then the current situation
    // starts again 10 days back (situation A from the defaults).
    String num = demanda("AGR_DEM_HIS_SIT_ADM", lista(
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-40), "CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", dias(-40)),
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "B", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "100", "CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-30))),
        "CAM_DEM_FEC_INI_SAD", dias(-10), "CAM_DEM_FEC_INI_CAU_SAD", dias(-10), "CAM_DEM_FEC_REA_CAU_SAD", dias(-10));
    Map r = pide("INFORME_PERIODO_DESEMPLEO", "CONSULTA", dato("infoPfs", pfs(num), "hPantalla", dato()));
    assertTrue(errores(r).toString(), errores(r).isEmpty());
    List intervalos = (List) datos0(r).get("aIntervalos");
    assertEquals(1, intervalos.size());
    assertEquals(dias(-10), ((Map) intervalos.get(0)).get("CAM_DEM_FEC_INI_PER_DES"));
    assertEquals(dias(0), ((Map) intervalos.get(0)).get("CAM_DEM_FEC_FIN_PER_DES"));
    // The last period runs from 10 days back to today: 11 days, both ends counted.
    assertEquals("11", datos0(r).get("tiempoDesempleo"));
  }

  @Test
  public void elCertificadoDeSituacionLaboralSeImprimeConElRenderizador() throws Exception {
    String num = demanda();
    Map r = pide("INFORME_SIT_LAB_ADM", "CONSULTA", dato("infoPfs", pfs(num)));
    assertTrue(errores(r).isEmpty());
    assertEquals("deminfositulaboadmi", datos0(r).get("accionDest"));

    // ONE_STROKE takes the document fields directly in the data map, not under hPantalla, and
    // returns the filled report in informe.
    r = pide("INFORME_SIT_LAB_ADM", "ONE_STROKE", dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", "A"));
    assertTrue(errores(r).isEmpty());
    JasperPrint jp = (JasperPrint) datos0(r).get("informe");
    assertEquals("CertifSitLabSitAdmAct_" + num + "A", jp.getName());
    // The PDF bytes, read as UTF-8, must contain the text FILA.
    assertTrue(new String(ExportadorServidor.exporta(jp, "pdf"), StandardCharsets.UTF_8).contains("FILA"));

    String baja = demanda("CAM_DEM_EST_DEM", "N", "CAM_DEM_COD_SIT_ACT", "B");
    r = pide("INFORME_SIT_LAB_ADM", "ONE_STROKE", dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", baja, "CAM_PFS_LET_DOC", "A"));
    assertTrue(errores(r).contieneError("ERDEM0078"));
    assertNull(datos0(r).get("informe"));
  }

  @Test
  public void laComparecenciaDaLaDemandaYLaEntidadDelGestor() throws Exception {
    String num = demanda();
    Map r = pide("INFORME_COMPARECENCIA_UAG", "CONSULTA", dato("hPantalla", dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", "A")));
    assertTrue(errores(r).isEmpty());
    assertEquals("deminfocomparecenciauag", datos0(r).get("accionDest"));
    assertEquals(num, ((InfoDem) datos0(r).get("infoDem")).get("CAM_PFS_NUM_DOC"));

    // State T marks a demand moved elsewhere, which the appearance report refuses with ERDEM0316.
    String trasladada = demanda("CAM_DEM_EST_DEM", "T");
    r = pide("INFORME_COMPARECENCIA_UAG", "CONSULTA", dato("hPantalla", dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", trasladada, "CAM_PFS_LET_DOC", "A")));
    assertTrue(errores(r).contieneError("ERDEM0316"));
  }

  /** A demand moved to another region gives its error and does not open the report. */
  @Test
  public void laComparecenciaDeUnaDemandaTrasladadaNoAbreElInforme() throws Exception {
    String trasladada = demanda("CAM_DEM_EST_DEM", "T");
    Map r = pide("INFORME_COMPARECENCIA_UAG", "CONSULTA", dato("hPantalla", dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", trasladada, "CAM_PFS_LET_DOC", "A")));
    assertTrue(errores(r).contieneError("ERDEM0316"));
    assertEquals("", datos0(r).get("accionDest"));
  }

  /** A rejected offer of a service within the year or a rejected candidacy make the indicator S. */
  @Test
  public void elIndicadorDeRechazosMiraServiciosOfrecidosYCandidaturas() throws Exception {
    // Rejection with reason 01 of a service offered 30 days back, which is within the year.
    String porServicio = demanda("SERVICIOS_RECIBIDOS", lista(dato("CAM_DEM_COD_SER", "120", "CAM_DEM_FEC_OFR", dias(-30), "CAM_DEM_MOT_REC", "01")));
    String porCandidatura = demanda();
    String sinRechazo = demanda("SERVICIOS_RECIBIDOS", lista(dato("CAM_DEM_COD_SER", "120", "CAM_DEM_FEC_OFR", dias(-30))));
    InfoPfs p = FactoriaPersonaFisica.getFachadaPfs().consultaPersonaFisicaCompleta(LanzadorDem.login("gestor1"), "1", porCandidatura, "A");
    // Seeds an offer and a candidacy for the person, state E and result R, 10 days back, keyed by
    // the CAM_PFS_COD read just above.
    sql("INSERT INTO OFE_OFERTA (OFE_SEC, CAM_OFE_TIP_OFE) VALUES ('7001', '01')",
        "INSERT INTO CAN_CANDIDATO (OFE_SEC, CAM_PFS_COD, CAM_SCC_CAN_TIP_SIT, CAM_SCC_CAN_RES_SIT, CAM_SCC_FEC_SIT, CAM_SCC_ETG_COD_REG, CAM_SCC_ETG_COD_TRAT) VALUES ('7001', '" + p.get("CAM_PFS_COD") + "', 'E', 'R', '" + dias(-10) + "', '1', '1')");
    // Each row pairs a document number with its expected indicator; the number doubles as the
    // assertion message.
    String[][] casos = {{porServicio, "S"}, {porCandidatura, "S"}, {sinRechazo, "N"}};
    for (String[] c : casos) {
      Map r = pide("INFORME_RECHAZOS", "CONSULTA", dato("infoPfs", pfs(c[0]), "hPantalla", dato()));
      assertTrue(errores(r).isEmpty());
      assertEquals(c[0], c[1], datos0(r).get("indicadorRechazos"));
    }
    // A demand in state N gets ERDEM0078 and opens no screen.
    Map r = pide("INFORME_RECHAZOS", "CONSULTA", dato("infoPfs", pfs(demanda("CAM_DEM_EST_DEM", "N")), "hPantalla", dato()));
    assertTrue(errores(r).contieneError("ERDEM0078"));
    assertEquals("", datos0(r).get("accionDest"));
  }

  @Test
  public void lasDemandasSinG2SonLasIncompletasDeBajaPorNoRenovacionDesdeLosDiasDados() throws Exception {
    // Incomplete demand (state I) in baja for cause 071 since 30 days back; the next one matches
    // in everything but state.
    String incompleta = demanda("CAM_DEM_EST_DEM", "I", "CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "071", "CAM_DEM_FEC_INI_SAD", dias(-30));
    demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "071", "CAM_DEM_FEC_INI_SAD", dias(-30));
    // 20 days: the baja from 30 days back is old enough, and only the incomplete demand is listed.
    Map r = pide("INFORME_DEMANDAS_SIN_G2", "CONSULTA", dato("hPantalla", dato("CAM_DEM_NUM_DIA_BAJ", "20")));
    assertTrue(errores(r).isEmpty());
    assertEquals("deminfodemsincomp", datos0(r).get("accionDest"));
    // Rows are grouped by managing entity, each group with parallel lists of demands and persons.
    Map porEntidad = (Map) ((Map) datos0(r).get("Datos")).get("08001");
    List dems = (List) porEntidad.get("aInfoDem");
    assertEquals(1, dems.size());
    assertEquals(incompleta, ((Map) dems.get(0)).get("CAM_PFS_NUM_DOC"));
    assertEquals("NOM" + incompleta, ((Map) ((List) porEntidad.get("aInfoPfs")).get(0)).get("CAM_PFS_NOM"));

    // 40 days: the baja from 30 days back is too recent, so nothing is found and ERDEM0267 is
    // given.
    r = pide("INFORME_DEMANDAS_SIN_G2", "CONSULTA", dato("hPantalla", dato("CAM_DEM_NUM_DIA_BAJ", "40")));
    assertTrue(errores(r).contieneError("ERDEM0267"));

    // More demands than the maximum a report may list: the information IRDEM0080 and no rows.
    sql("UPDATE PARAMETRO SET VALOR = '0' WHERE NOMBRE = 'DMD_NUM_MAX_DEM_INF'");
    // With the maximum set to 0, any demand found goes over it, so the reply carries IRDEM0080
    // among informativos and no rows.
    try {
      r = pide("INFORME_DEMANDAS_SIN_G2", "CONSULTA", dato("hPantalla", dato("CAM_DEM_NUM_DIA_BAJ", "20")));
      assertTrue(((InfoError) r.get("informativos")).contieneError("IRDEM0080"));
      assertTrue(((Map) datos0(r).get("Datos")).isEmpty());
    } finally {
      // Puts the maximum back to 500 even when an assertion fails, so later tests in the shared
      // database are not limited.
      sql("UPDATE PARAMETRO SET VALOR = '500' WHERE NOMBRE = 'DMD_NUM_MAX_DEM_INF'");
    }
  }
}

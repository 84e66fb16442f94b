/*
 * Drives the services area end to end through the request entry point pide, against an in-memory
 * H2 database. Each test creates fresh persons and demands with demanda, sends requests to
 * processes such as REGISTRAR_SERVICIO_RECIBIDO, GESTION_SERVICIOS and GESTIO_ITIN_DEMA, and then
 * checks the stored state. It reads that state back through leida, or through raw SQL in filas for
 * tables no request exposes. The static counter siguiente is shared by all tests, so every demand
 * gets its own document number and tests do not clash on the shared database. Responses are maps
 * whose "datos" list and whose "errores" and "informativos" InfoError entries the helpers unpack.
 */
package net.zalritra.dem;

import static net.zalritra.dem.Peticiones.leida;
import static net.zalritra.dem.Peticiones.dato;
import static net.zalritra.dem.Peticiones.dias;
import static net.zalritra.dem.Peticiones.pide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.local.DemandaConsultas;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import org.junit.BeforeClass;
import org.junit.Test;

/** Services received, itineraries and activities (area A5), through the start. */
public class ServiciosTest {
  /**
   * Next document number handed out by demanda. It is post-incremented, so the first call gets
   * 50000000 and the next 50000001. The fixed unknown numbers used below (99999998, 99999997) lie
   * far above this range, so no test ever creates them.
   */
  private static int siguiente = 50000000;

  /**
   * Runs once before any test opens a connection. DB_CLOSE_DELAY=-1 keeps the named in-memory
   * database alive between connections, so data committed on one connection is seen by the next;
   * without it the database would be dropped when its last connection closed.
   */
  @BeforeClass
  public static void baseDeDatos() {
    System.setProperty("dem.db.url", "jdbc:h2:mem:servicios;DB_CLOSE_DELAY=-1");
  }

  // ---- helpers ----

  private static ArrayList lista(Object... elementos) {
    // Copied into an ArrayList because Arrays.asList returns a fixed-size list; request payloads
    // such as aInfoDemSal are built with this.
    return new ArrayList(Arrays.asList(elementos));
  }

  /**
   * Identity keys of a person: document type "1", the given number and letter "A". The same num
   * therefore always addresses the same person. A new map is built on each call, so callers such
   * as alta and the modification tests can add keys to it freely.
   */
  private static Map id(String num) {
    return dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", "A");
  }

  /** Test data: a person and the demand its inscription stores (state C, in alta since 100 days ago), with the fields given; its document. */
  private static String demanda(Object... campos) throws Exception {
    // Takes the current counter value and advances it, giving each created person a distinct
    // document.
    String num = String.valueOf(siguiente++);
    // Person and demand are written in one user transaction, and the demand reuses the person code
    // set on p by the save.
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    InfoPfs p = new InfoPfs();
    p.putAll(id(num));
    p.putAll(dato("CAM_PFS_NOM", "NOM" + num, "CAM_PFS_APE_1", "COGNOM", "CAM_PFS_FEC_NAC", "01/01/1980", "CAM_PFS_SEX", "1"));
    new EJBFachadaPersonaFisica().grabaPersonaFisica(p, null);
    InfoDem d = new InfoDem();
    d.putAll(id(num));
    d.putAll(dato("CAM_PFS_COD", p.get("CAM_PFS_COD"), "CAM_DEM_EST_DEM", "C", "CAM_DEM_COD_SIT_ACT", "A", "CAM_DEM_CAU_SIT_ACT", "706",
        "CAM_DEM_FEC_INS", dias(-100), "CAM_DEM_FEC_INI_SAD", dias(-100), "CAM_DEM_FEC_INI_CAU_SAD", dias(-100),
        "CAM_DEM_ID_ENT_GES_IA", "1", "CAM_DEM_ENT_GES_IA", "08001", "CAM_DEM_UAG_INS", "0801"));
    // Caller fields are applied last and override the defaults above. For example,
    // demanda("CAM_DEM_EST_DEM", "A") replaces state C, and an AGR_DEM_HIS_SIT_ADM list adds a
    // situation history.
    d.putAll(dato(campos));
    // The creation must report no errors. If this assertion fails, the transaction is left without
    // its commit.
    assertTrue(new EJBFachadaDemanda().altaCompleta(d, false, false, LanzadorDem.login("gestor1")).getErrores().isEmpty());
    ut.commit();
    return num;
  }

  /**
   * Reads the demand again on every call, so the list reflects writes made by requests since the
   * last read; tests call it repeatedly instead of keeping a copy.
   */
  private static List<Map> servicios(String num) throws Exception {
    return leida(num).getServiciosRecibidos();
  }

  /**
   * Defaults for managing entity and CAM_DEM_VIA_FIN_SER, which later fields override; the request
   * and offer cases pass null for CAM_DEM_VIA_FIN_SER this way.
   */
  private static InfoSerRec servicio(Object... campos) {
    InfoSerRec s = new InfoSerRec();
    s.putAll(dato("CAM_DEM_ENT_GES_SER", "08001", "CAM_DEM_VIA_FIN_SER", "109"));
    s.putAll(dato(campos));
    return s;
  }

  /** Registers the service through the process (and its clave) for the demands; the per-demand results. */
  private static List<Map> registra(String proceso, String clave, InfoSerRec s, String... nums) throws Exception {
    // Each demand is addressed only by its identity map. Callers read results by position, so
    // sal.get(0) is taken as the first num given.
    List sal = new ArrayList();
    for (String n : nums) sal.add(id(n));
    // The first element of the response's datos holds the per-demand list aInfoDemSal. A
    // successful entry carries CAM_DEM_EST_REG "S".
    Map r = pide("Tareas", proceso, clave, dato("infoSerRec", s, "aInfoDemSal", sal));
    return (List<Map>) ((Map) ((List) r.get("datos")).get(0)).get("aInfoDemSal");
  }

  private static List<Map> recibido(InfoSerRec s, String... nums) throws Exception {
    return registra("REGISTRAR_SERVICIO_RECIBIDO", "PROCESAR_SERVICIO_RECIBIDO", s, nums);
  }

  /**
   * First element of the response's "datos" list; it throws if that list is empty.
   */
  private static Map primero(Map respuesta) {
    return (Map) ((List) respuesta.get("datos")).get(0);
  }

  private static boolean error(Map respuesta, String codigo) {
    return ((InfoError) respuesta.get("errores")).contieneError(codigo);
  }

  /**
   * Copies a stored service row into an InfoSerRec, so it can be sent back as the original or
   * edited service in deletion, modification and annotation requests.
   */
  private static InfoSerRec comoServicio(Map guardado) {
    InfoSerRec s = new InfoSerRec();
    s.putAll(guardado);
    return s;
  }

  /**
   * Rebuilds the demand without its SERVICIOS_RECIBIDOS entry, so requests receive only the demand
   * fields. leida is called again for each key.
   */
  private static InfoDem comoDemanda(String num) throws Exception {
    InfoDem d = new InfoDem();
    for (Object k : leida(num).keySet()) if (!"SERVICIOS_RECIBIDOS".equals(k)) d.put(k, leida(num).get(k));
    return d;
  }

  /**
   * Runs raw SQL and returns each row as a map from the column name given by the metadata to the
   * value as a string. Try-with-resources closes the result set, statement and connection in
   * reverse order.
   */
  private static List<Map> filas(String sql) throws Exception {
    List<Map> l = new ArrayList<>();
    try (Connection c = FactoriaConexiones.getConnection(true); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
      while (rs.next()) {
        Map m = new HashMap();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) m.put(rs.getMetaData().getColumnName(i), rs.getString(i));
        l.add(m);
      }
    }
    return l;
  }

  // ---- registering services (received, required, offered, in progress) ----

  @Test
  public void unServicioRecibidoSeRegistraEnCadaDemandaConSuPropioId() throws Exception {
    String a = demanda(), b = demanda();
    // One request registers the same service for two demands; the period of 20 to 10 days ago lies
    // inside the demands' alta, which began 100 days ago.
    List<Map> sal = recibido(servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-20), "CAM_DEM_FEC_FIN_SER", dias(-10)), a, b);
    assertEquals("S", sal.get(0).get("CAM_DEM_EST_REG"));
    assertEquals("S", sal.get(1).get("CAM_DEM_EST_REG"));
    Map sa = servicios(a).get(0), sb = servicios(b).get(0);
    assertEquals("110", sa.get("CAM_DEM_COD_SER"));
    // With start and end dates and no offer or request date, the computed phase is "1".
    assertEquals("1", InfoSerRec.obtenerFaseServicio((String) sa.get("CAM_DEM_FEC_INI_SER"), (String) sa.get("CAM_DEM_FEC_FIN_SER"), null, null, null));
    // Each demand's row gets its own CAM_DEM_IDE_SER, even though both came from one service.
    assertFalse(sa.get("CAM_DEM_IDE_SER").equals(sb.get("CAM_DEM_IDE_SER")));
  }

  @Test
  public void solicitarOfrecerYEnCursoGuardanCadaUnoSuFase() throws Exception {
    String a = demanda();
    // Each of the three processes stores one service on the same demand, with code 120, 130 and
    // 140.
    registra("SOLICITAR_SERVICIO", "PROCESAR_SERVICIO_REQUERIDO", servicio("CAM_DEM_COD_SER", "120", "CAM_DEM_FEC_REQ", dias(-5), "CAM_DEM_VIA_FIN_SER", null), a);
    registra("OFRECER_SERVICIO_AGE", "PROCESAR_SERVICIO_OFRECIDO", servicio("CAM_DEM_COD_SER", "130", "CAM_DEM_FEC_OFR", dias(-5), "CAM_DEM_VIA_FIN_SER", null), a);
    registra("REGISTRAR_SERVICIO_CURSO", "PROCESAR_SERVICIO_CURSO", servicio("CAM_DEM_COD_SER", "140", "CAM_DEM_FEC_INI_SER", dias(-5), "CAM_DEM_FEC_FIN_PRE", dias(60)), a);
    Map fases = new HashMap();
    for (Map s : servicios(a)) {
      fases.put(s.get("CAM_DEM_COD_SER"), InfoSerRec.obtenerFaseServicio((String) s.get("CAM_DEM_FEC_INI_SER"), (String) s.get("CAM_DEM_FEC_FIN_SER"),
          (String) s.get("CAM_DEM_FEC_OFR"), (String) s.get("CAM_DEM_FEC_REQ"), null));
    }
    // A request date alone gives phase 4 and an offer date gives phase 3. A start with only a
    // planned end gives phase 2.
    assertEquals(dato("120", "4", "130", "3", "140", "2"), fases);
  }

  @Test
  public void registrarEnPersonasQueNoEstanOQueNoExistianEseDiaDaElErrorDeCadaUna() throws Exception {
    String a = demanda();
    // The first demand is known but the period (200 to 150 days ago) precedes its inscription 100
    // days ago; 99999998 names a person never created.
    List<Map> sal = recibido(servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-200), "CAM_DEM_FEC_FIN_SER", dias(-150)), a, "99999998");
    assertEquals(null, sal.get(0).get("CAM_DEM_EST_REG"));
    // A failed entry has no "S" but carries some non-empty text in CAM_DEM_EXI_REG.
    assertTrue(String.valueOf(sal.get(0).get("CAM_DEM_EXI_REG")).length() > 0);
    // The same request is sent directly to read aInfoDemErr, which holds one error per demand in
    // the order sent.
    List<Map> errs = (List<Map>) primero(pide("Tareas", "REGISTRAR_SERVICIO_RECIBIDO", "PROCESAR_SERVICIO_RECIBIDO",
        dato("infoSerRec", servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-200), "CAM_DEM_FEC_FIN_SER", dias(-150)),
            "aInfoDemSal", lista(id(a), id("99999998"))))).get("aInfoDemErr");
    assertEquals("ERDEM0393", errs.get(0).get("ERROR"));
    assertEquals("ERPFS0048", errs.get(1).get("ERROR"));
    assertTrue(servicios(a).isEmpty());
  }

  @Test
  public void unServicioDeUnaOfertaQueNoExisteNoSeRegistra() throws Exception {
    String a = demanda();
    // The service cites an offer that is not stored; the request fails as a whole with EROFE0056
    // and nothing is kept.
    Map r = pide("Tareas", "REGISTRAR_SERVICIO_RECIBIDO", "PROCESAR_SERVICIO_RECIBIDO", dato("infoSerRec",
        servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-20), "CAM_DEM_FEC_FIN_SER", dias(-10), "CAM_OFE_COD_AUT", "09", "CAM_OFE_ANO_REG", "2026", "CAM_OFE_NUM_SEC", "999999"),
        "aInfoDemSal", lista(id(a))));
    assertTrue(error(r, "EROFE0056"));
    assertTrue(servicios(a).isEmpty());
  }

  @Test
  public void unaActividadSinSuItinerarioRelacionadoNoSeRegistraYConElSi() throws Exception {
    String a = demanda();
    // The activity is linked through CAM_DEM_COD_ACC_REL_SER "A1" to an itinerary whose
    // CAM_DEM_COD_ACC_SER is "A1".
    InfoSerRec act = servicio("CAM_DEM_COD_SER", "200", "CAM_DEM_IND_ACT_SER", "S", "CAM_DEM_COD_ACC_REL_SER", "A1", "CAM_DEM_FEC_INI_SER", dias(-8), "CAM_DEM_FEC_FIN_SER", dias(-6));
    // Sent as a clone so that act stays as built for the second attempt; with no itinerary A1
    // stored yet, nothing is registered.
    recibido((InfoSerRec) act.clone(), a);
    assertTrue(servicios(a).isEmpty());
    // The itinerary runs from 10 days ago to yesterday and covers the activity's 8 to 6 days ago,
    // so the retry succeeds.
    recibido(servicio("CAM_DEM_COD_SER", "300", "CAM_DEM_IND_ITI_SER", "S", "CAM_DEM_COD_ACC_SER", "A1", "CAM_DEM_FEC_INI_SER", dias(-10), "CAM_DEM_FEC_FIN_SER", dias(-1)), a);
    List<Map> sal = recibido(act, a);
    assertEquals("S", sal.get(0).get("CAM_DEM_EST_REG"));
    assertEquals(2, servicios(a).size());
  }

  @Test
  public void alConfirmarUnDuplicadoLaDemandaTieneUnSoloResultado() throws Exception {
    String a = demanda();
    InfoSerRec s = servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-20), "CAM_DEM_FEC_FIN_SER", dias(-10));
    // The first registration stores the service, so the identical second one is a duplicate.
    recibido((InfoSerRec) s.clone(), a);
    // With origenProceso GESTION_SERVICIOS, the duplicate is not stored; the answer instead asks
    // for confirmation with confirmacionDuplicado "S".
    Map pregunta = primero(pide("Tareas", "REGISTRAR_SERVICIO_RECIBIDO", "PROCESAR_SERVICIO_RECIBIDO",
        dato("infoSerRec", s, "aInfoDemSal", lista(id(a)), "origenProceso", "GESTION_SERVICIOS")));
    assertEquals("S", pregunta.get("confirmacionDuplicado"));
    // The confirmation resends the returned map itself, with duplicar "S", so it carries all the
    // state of the question.
    pregunta.put("duplicar", "S");
    List<Map> errs = (List<Map>) primero(pide("Tareas", "REGISTRAR_SERVICIO_RECIBIDO", "PROCESAR_SERVICIO_RECIBIDO", pregunta)).get("aInfoDemErr");
    assertEquals(1, errs.size());
    assertEquals("IRDEM0066", errs.get(0).get("ERROR"));
  }

  @Test
  public void alConfirmarElDuplicadoDeLaSegundaDemandaSuResultadoVaASuFila() throws Exception {
    String a = demanda(), b = demanda();
    InfoSerRec s = servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-20), "CAM_DEM_FEC_FIN_SER", dias(-10));
    // Only b already holds the service, so only b's row triggers the duplicate question.
    recibido((InfoSerRec) s.clone(), b);
    Map pregunta = primero(pide("Tareas", "REGISTRAR_SERVICIO_RECIBIDO", "PROCESAR_SERVICIO_RECIBIDO",
        dato("infoSerRec", s, "aInfoDemSal", lista(id(a), id(b)), "origenProceso", "GESTION_SERVICIOS")));
    assertEquals("S", pregunta.get("confirmacionDuplicado"));
    // a's result from the first pass is kept so it can be compared after the confirmation.
    String exitoA = (String) ((List<Map>) pregunta.get("aInfoDemSal")).get(0).get("CAM_DEM_EXI_REG");
    pregunta.put("duplicar", "S");
    Map r = primero(pide("Tareas", "REGISTRAR_SERVICIO_RECIBIDO", "PROCESAR_SERVICIO_RECIBIDO", pregunta));
    // Errors are positional: index 1 is b's entry, which gets IRDEM0066 and "S", while a's row
    // keeps its first-pass result.
    assertEquals("IRDEM0066", ((List<Map>) r.get("aInfoDemErr")).get(1).get("ERROR"));
    List<Map> sal = (List<Map>) r.get("aInfoDemSal");
    assertEquals("S", sal.get(1).get("CAM_DEM_EST_REG"));
    assertEquals(exitoA, sal.get(0).get("CAM_DEM_EXI_REG"));
  }

  // ---- managing services ----

  @Test
  public void laGestionConsultaLosServiciosDeLaDemandaYElimina() throws Exception {
    String a = demanda();
    recibido(servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-20), "CAM_DEM_FEC_FIN_SER", dias(-10)), a);
    recibido(servicio("CAM_DEM_COD_SER", "111", "CAM_DEM_FEC_INI_SER", dias(-9), "CAM_DEM_FEC_FIN_SER", dias(-8)), a);
    InfoPfs pfs = new InfoPfs();
    pfs.putAll(id(a));
    Map param = dato("sepee", "N", "sepea", "S", "solicitud", "s", "ofrecimiento", "s", "inicio", "s", "recibido", "s", "codSerTabla", new ArrayList());
    Map r = primero(pide("Demanda", "GESTION_SERVICIOS", "CONSULTA", dato("infoPfs", pfs, "paramCons", param)));
    assertEquals("demservgestca", r.get("accionDest"));
    assertEquals(2, ((InfoDem) r.get("infoDem")).getServiciosRecibidos().size());

    param.put("codSerTabla", Arrays.asList(dato("CAM_DEM_COD_SER", "111")));
    // Process GESTIO_SERVEIS_AGE answers the same CONSULTA, here filtered to the single 111
    // service.
    r = primero(pide("Demanda", "GESTIO_SERVEIS_AGE", "CONSULTA", dato("infoPfs", pfs, "paramCons", param)));
    assertEquals(1, ((InfoDem) r.get("infoDem")).getServiciosRecibidos().size());

    // Deletes the first stored row; the assertions show that it is the 110 service, since 111
    // remains.
    InfoSerRec s = comoServicio(servicios(a).get(0));
    pide("Demanda", "GESTION_SERVICIOS", "ELIMINAR", dato("infoPfs", pfs, "infoDem", comoDemanda(a), "infoSerRec", s, "faseSer", "1"));
    assertEquals(1, servicios(a).size());
    assertEquals("111", servicios(a).get(0).get("CAM_DEM_COD_SER"));
  }

  @Test
  public void unItinerarioConActividadesNoSeElimina() throws Exception {
    String a = demanda();
    // Activity A2 falls inside itinerary A2's period, so both are stored.
    recibido(servicio("CAM_DEM_COD_SER", "300", "CAM_DEM_IND_ITI_SER", "S", "CAM_DEM_COD_ACC_SER", "A2", "CAM_DEM_FEC_INI_SER", dias(-10), "CAM_DEM_FEC_FIN_SER", dias(-1)), a);
    recibido(servicio("CAM_DEM_COD_SER", "200", "CAM_DEM_IND_ACT_SER", "S", "CAM_DEM_COD_ACC_REL_SER", "A2", "CAM_DEM_FEC_INI_SER", dias(-8), "CAM_DEM_FEC_FIN_SER", dias(-6)), a);
    assertEquals(2, servicios(a).size());
    InfoSerRec iti = null;
    // Picked by code, so the test does not depend on the order of the rows.
    for (Map s : servicios(a)) if ("300".equals(s.get("CAM_DEM_COD_SER"))) iti = comoServicio(s);
    InfoPfs pfs = new InfoPfs();
    pfs.putAll(id(a));
    // Deleting an itinerary that has a linked activity is refused with ERDEM0547, and both rows
    // stay.
    Map r = pide("Demanda", "GESTION_SERVICIOS", "ELIMINAR", dato("infoPfs", pfs, "infoDem", comoDemanda(a), "infoSerRec", iti, "faseSer", "1"));
    assertTrue(error(r, "ERDEM0547"));
    assertEquals(2, servicios(a).size());
  }

  @Test
  public void laGestionDeUnaPersonaDesconocidaDaSuErrorYNoDaServicios() throws Exception {
    InfoPfs pfs = new InfoPfs();
    pfs.putAll(id("99999997"));
    Map r = pide("Demanda", "GESTION_SERVICIOS", "CONSULTA", dato("infoPfs", pfs, "paramCons", dato("sepee", "N", "sepea", "S")));
    assertFalse(((InfoError) r.get("errores")).isEmpty());
    // For an unknown person the destination is the empty string, not null.
    assertEquals("", primero(r).get("accionDest"));
  }

  @Test
  public void anularLaFaseRecibidaDeUnServicioSolicitadoLoDejaSolicitado() throws Exception {
    String a = demanda();
    // The service is only requested, 30 days ago.
    registra("SOLICITAR_SERVICIO", "PROCESAR_SERVICIO_REQUERIDO", servicio("CAM_DEM_COD_SER", "120", "CAM_DEM_FEC_REQ", dias(-30), "CAM_DEM_VIA_FIN_SER", null), a);
    InfoSerRec s = comoServicio(servicios(a).get(0));
    // The copy gains received-phase dates, so the ANULAR of phase "1" has a received phase to
    // cancel; after it the start is empty and the request date stays.
    s.putAll(dato("CAM_DEM_FEC_INI_SER", dias(-20), "CAM_DEM_FEC_FIN_SER", dias(-10), "CAM_DEM_VIA_FIN_SER", "109"));
    InfoPfs pfs = new InfoPfs();
    pfs.putAll(id(a));
    pide("Demanda", "GESTION_SERVICIOS", "ANULAR", dato("infoPfs", pfs, "infoDem", comoDemanda(a), "infoSerRec", s, "faseSer", "1"));
    Map guardado = servicios(a).get(0);
    assertNull(guardado.get("CAM_DEM_FEC_INI_SER"));
    assertEquals(dias(-30), guardado.get("CAM_DEM_FEC_REQ"));
  }

  @Test
  public void laGestionDaLasBusquedasYSiElUsuarioEsTutor() throws Exception {
    try (Connection c = FactoriaConexiones.getConnection(true); Statement st = c.createStatement()) {
      // Rows are inserted straight into BP_BUSQUEDA and remain in the shared database for later
      // tests. The filter on S5A with operation type 04 must match exactly one.
      st.execute("INSERT INTO BP_BUSQUEDA VALUES ('S5A', '02', NULL, NULL)");
      st.execute("INSERT INTO BP_BUSQUEDA VALUES ('S5B', '03', '04', 'X')");
    }
    List<Map> l = (List<Map>) primero(pide("Demanda", "GESTION_SERVICIOS", "CONSULTA_BP", dato("tipoOperacion", "04", "filtro", dato("CAM_BUS_PAR_ID", "S5A")))).get("lBusquedasParam");
    assertEquals(1, l.size());
    // The logged-in user is reported as not a tutor.
    assertEquals("N", primero(pide("Demanda", "GESTION_SERVICIOS", "GET_USU", dato())).get("TUTOR"));
  }

  // ---- modifying services ----

  @Test
  public void modificarUnServicioGuardaSusNuevosDatos() throws Exception {
    String a = demanda();
    recibido(servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-20), "CAM_DEM_FEC_FIN_SER", dias(-10)), a);
    InfoSerRec ant = comoServicio(servicios(a).get(0));
    // Cloned so that ant keeps the stored values and is sent as infoSerRecAnt, alongside the copy
    // whose end moves from 10 to 5 days ago.
    InfoSerRec nuevo = (InfoSerRec) ant.clone();
    nuevo.put("CAM_DEM_FEC_FIN_SER", dias(-5));
    InfoPfs pfs = new InfoPfs();
    pfs.putAll(id(a));
    Map r = pide("Demanda", "MODIFICAR_SERVEI_REALITZAT", "MODIFICACION", dato("infoPfs", pfs, "infoDem", comoDemanda(a), "infoSerRecAnt", ant, "infoSerRec", nuevo, "paramCons", dato()));
    assertTrue(((InfoError) r.get("errores")).isEmpty());
    assertEquals(dias(-5), servicios(a).get(0).get("CAM_DEM_FEC_FIN_SER"));
    // A CONSULTA carrying only code 110 returns the updated end date.
    Map c = primero(pide("Demanda", "MODIFICAR_SERVEI_REALITZAT", "CONSULTA", dato("infoPfs", pfs, "infoSerRec", servicio("CAM_DEM_COD_SER", "110"), "paramCons", dato())));
    assertEquals(dias(-5), ((Map) c.get("infoSerRec")).get("CAM_DEM_FEC_FIN_SER"));
  }

  @Test
  public void cambiarElInicioAnulaYVuelveARegistrarElServicio() throws Exception {
    String a = demanda();
    recibido(servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-20), "CAM_DEM_FEC_FIN_SER", dias(-10)), a);
    InfoSerRec orig = comoServicio(servicios(a).get(0));
    // Only the new start date is sent in infoSerRec; the stored row comes in infoSerRec_original.
    Map r = pide("Tareas", "MODIF_DATA_INICI_SERVEI", "MODIFICACION", dato("aInfoDemSal", lista(id(a)), "m_oInfoDem", comoDemanda(a),
        "infoSerRec_original", orig, "infoSerRec", servicio("CAM_DEM_FEC_INI_SER", dias(-15))));
    assertEquals("S", ((Map) ((List) primero(r).get("aInfoDemSal")).get(0)).get("CAM_DEM_EST_REG"));
    assertEquals(1, servicios(a).size());
    assertEquals(dias(-15), servicios(a).get(0).get("CAM_DEM_FEC_INI_SER"));
    // The identifier changes: the row is cancelled and registered again, not updated in place.
    assertFalse(orig.get("CAM_DEM_IDE_SER").equals(servicios(a).get(0).get("CAM_DEM_IDE_SER")));
  }

  @Test
  public void elInicioDeUnServicioExternoNoSeCambiaDesdeElProcesoDeAgencia() throws Exception {
    String a = demanda();
    recibido(servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-20), "CAM_DEM_FEC_FIN_SER", dias(-10)), a);
    InfoDem d = comoDemanda(a);
    // The demand carries its service list, which MODIFICACION_SERVEI_EXT reads instead of an
    // original service.
    d.setServiciosRecibidos(Arrays.asList(comoServicio(servicios(a).get(0))));
    Map r = pide("Tareas", "MODIF_DATA_INICI_SERVEI_AGE", "MODIFICACION_SERVEI_EXT", dato("infoDem", d, "CAM_DEM_FEC_INI_SER", dias(-15)));
    assertTrue(error(r, "ERDEM0322"));
    assertEquals(dias(-20), servicios(a).get(0).get("CAM_DEM_FEC_INI_SER"));
    r = pide("Tareas", "MODIF_DATA_INICI_SERVEI", "MODIFICACION_SERVEI_EXT", dato("infoDem", d, "CAM_DEM_FEC_INI_SER", dias(-15)));
    assertTrue(((InfoError) r.get("errores")).isEmpty());
    assertEquals(dias(-15), servicios(a).get(0).get("CAM_DEM_FEC_INI_SER"));
  }

  @Test
  public void laAgenciaCambiaElInicioDeUnServicioEnCurso() throws Exception {
    String a = demanda();
    // An in-progress 175 service; unlike the received 110 above, the agency process may move its
    // start.
    registra("REGISTRAR_SERVICIO_CURSO", "PROCESAR_SERVICIO_CURSO", servicio("CAM_DEM_COD_SER", "175", "CAM_DEM_FEC_INI_SER", dias(-10), "CAM_DEM_FEC_FIN_PRE", dias(300)), a);
    Map r = pide("Tareas", "MODIF_DATA_INICI_SERVEI_AGE", "MODIFICACION", dato("aInfoDemSal", lista(id(a)), "m_oInfoDem", comoDemanda(a),
        "infoSerRec_original", comoServicio(servicios(a).get(0)), "infoSerRec", servicio("CAM_DEM_FEC_INI_SER", dias(-15))));
    assertTrue(((InfoError) r.get("errores")).isEmpty());
    assertEquals(dias(-15), servicios(a).get(0).get("CAM_DEM_FEC_INI_SER"));
  }

  @Test
  public void elTutorYLaEvaluacionDeUnServicioSeModifican() throws Exception {
    String a = demanda();
    recibido(servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-20), "CAM_DEM_FEC_FIN_SER", dias(-10)), a);
    InfoSerRec orig = comoServicio(servicios(a).get(0));
    // The tutor's document fields are set on a clone, so orig stays equal to the stored row.
    InfoSerRec tut = (InfoSerRec) orig.clone();
    tut.putAll(dato("CAM_DEM_TIP_DOC_TUT_SER", "1", "CAM_DEM_NUM_DOC_TUT_SER", "22222222", "CAM_DEM_LET_DOC_TUT_SER", "J"));
    pide("Demanda", "MODIF_TUTOR_SERVEI", "MODIFICACION", dato("aInfoDemSal", lista(id(a)), "m_oInfoDem", comoDemanda(a), "infoSerRec_original", orig, "infoSerRec", tut));
    assertEquals("22222222", servicios(a).get(0).get("CAM_DEM_NUM_DOC_TUT_SER"));
    // Re-read after the tutor change, so the next original matches what is now stored.
    orig = comoServicio(servicios(a).get(0));
    InfoSerRec ava = (InfoSerRec) orig.clone();
    ava.put("CAM_DEM_TEX_AVA_SER", "Avaluacio");
    pide("Demanda", "MODIF_DADES_ITIN_ACTIV_SERVEI", "MODIFICACION", dato("aInfoDemSal", lista(id(a)), "m_oInfoDem", comoDemanda(a), "infoSerRec_original", orig, "infoSerRec", ava));
    assertEquals("Avaluacio", servicios(a).get(0).get("CAM_DEM_TEX_AVA_SER"));
  }

  // ---- itineraries ----

  private static Map alta(String num, String codi) throws Exception {
    Map d = id(num);
    // Itinerary from 30 days ago with a planned end in 100 days; the whole response is returned so
    // callers can check errors or read datos.
    d.putAll(dato("CAM_DEM_ITI_COD", codi, "CAM_DEM_ITD_DAT_INI", dias(-30), "CAM_DEM_ITD_DAT_FI_PREV", dias(100)));
    return pide("Demanda", "GESTIO_ITIN_DEMA", "ALTA", d);
  }

  private static Map itinerarios(String num) throws Exception {
    // In the CONSULTA response, datos element 1 holds AGR_ITI_CON, the itineraries, and
    // AGR_SER_NO_ITIN, the services outside any itinerary.
    return (Map) ((List) pide("Demanda", "GESTIO_ITIN_DEMA", "CONSULTA", id(num)).get("datos")).get(1);
  }

  @Test
  public void unItinerarioSeDaDeAltaSeModificaYSeLeAnotaUnServicioQueImpideAnularlo() throws Exception {
    String a = demanda();
    Map r = alta(a, "IT01");
    assertTrue(((InfoError) r.get("errores")).isEmpty());
    // The itinerary id from the ALTA reply is needed to modify, annotate and cancel it.
    Object itdId = primero(r).get("CAM_DEM_ITD_ID");
    recibido(servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-20), "CAM_DEM_FEC_FIN_SER", dias(-10)), a);

    Map mod = id(a);
    mod.putAll(dato("CAM_DEM_ITD_ID", itdId, "CAM_DEM_ITI_COD", "IT01", "CAM_DEM_ITD_DAT_INI", dias(-30), "CAM_DEM_ITD_DAT_FI_PREV", dias(200)));
    assertTrue(((InfoError) pide("Demanda", "GESTIO_ITIN_DEMA", "MODIFICACION", mod).get("errores")).isEmpty());

    // Annotation links the service to the itinerary by setting CAM_DEM_ITD_ID on the service row.
    pide("Demanda", "GESTIO_ITIN_DEMA", "CMD_ANOTACIO_SERV_ITI", dato("mItin", dato("CAM_DEM_ITI_COD", "IT01", "CAM_DEM_ITD_ID", itdId),
        "oInfoDem", comoDemanda(a), "mSerRec", comoServicio(servicios(a).get(0))));
    Map consulta = itinerarios(a);
    List<Map> itins = (List<Map>) consulta.get("AGR_ITI_CON");
    assertEquals(1, itins.size());
    assertEquals(dias(200), itins.get(0).get("CAM_DEM_ITD_DAT_FI_PREV"));
    // Compared as strings because the reply's id and the stored column need not share a type.
    assertEquals(String.valueOf(itdId), String.valueOf(servicios(a).get(0).get("CAM_DEM_ITD_ID")));
    assertTrue(((List) consulta.get("AGR_SER_NO_ITIN")).isEmpty());

    Map anu = id(a);
    anu.putAll(dato("CAM_DEM_ITD_ID", itdId, "CAM_DEM_ITI_COD", "IT01"));
    // Cancellation is refused with ERDEM0563 while a service is annotated, and the itinerary
    // remains.
    Map ra = pide("Demanda", "GESTIO_ITIN_DEMA", "CMD_ANULACIO_ITINERARI", anu);
    assertTrue(error(ra, "ERDEM0563"));
    assertEquals(1, ((List) itinerarios(a).get("AGR_ITI_CON")).size());
  }

  @Test
  public void desanotarUnServicioLoSacaDeSuItinerarioYEsteYaSePuedeAnular() throws Exception {
    String a = demanda();
    Object itdId = primero(alta(a, "IT01")).get("CAM_DEM_ITD_ID");
    recibido(servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-20), "CAM_DEM_FEC_FIN_SER", dias(-10)), a);
    pide("Demanda", "GESTIO_ITIN_DEMA", "CMD_ANOTACIO_SERV_ITI", dato("mItin", dato("CAM_DEM_ITI_COD", "IT01", "CAM_DEM_ITD_ID", itdId),
        "oInfoDem", comoDemanda(a), "mSerRec", comoServicio(servicios(a).get(0))));
    // Removing the annotation clears the service's CAM_DEM_ITD_ID and lists the service again
    // among those outside itineraries.
    pide("Demanda", "GESTIO_ITIN_DEMA", "CMD_DESANOTACIO_SERV_ITI", dato("mItin", dato("CAM_DEM_ITI_COD", "IT01", "CAM_DEM_ITD_ID", itdId),
        "oInfoDem", comoDemanda(a), "mSerRec", comoServicio(servicios(a).get(0))));
    assertNull(servicios(a).get(0).get("CAM_DEM_ITD_ID"));
    assertEquals(1, ((List) itinerarios(a).get("AGR_SER_NO_ITIN")).size());
    Map anu = id(a);
    anu.putAll(dato("CAM_DEM_ITD_ID", itdId, "CAM_DEM_ITI_COD", "IT01"));
    assertTrue(((InfoError) pide("Demanda", "GESTIO_ITIN_DEMA", "CMD_ANULACIO_ITINERARI", anu).get("errores")).isEmpty());
    assertTrue(((List) itinerarios(a).get("AGR_ITI_CON")).isEmpty());
    // The cancelled itinerary appears in the cancellation history at datos element 1.
    Map hist = (Map) ((List) pide("Demanda", "CONS_HIST_ITIN_DEM_ANUL", "CONSULTA", id(a)).get("datos")).get(1);
    assertEquals(1, ((List) hist.get("AGR_ITD_ANU")).size());
  }

  @Test
  public void unServicioFueraDelPeriodoDeSuItinerarioNoSeLeAnota() throws Exception {
    String a = demanda();
    Object itdId = primero(alta(a, "IT01")).get("CAM_DEM_ITD_ID");
    // The service ran 60 to 50 days ago, before the itinerary's start 30 days ago, so annotation
    // fails with ERDEM0559.
    recibido(servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-60), "CAM_DEM_FEC_FIN_SER", dias(-50)), a);
    Map r = pide("Demanda", "GESTIO_ITIN_DEMA", "CMD_ANOTACIO_SERV_ITI", dato("mItin", dato("CAM_DEM_ITI_COD", "IT01", "CAM_DEM_ITD_ID", itdId),
        "oInfoDem", comoDemanda(a), "mSerRec", comoServicio(servicios(a).get(0))));
    assertTrue(error(r, "ERDEM0559"));
    assertNull(servicios(a).get(0).get("CAM_DEM_ITD_ID"));
  }

  @Test
  public void losItinerariosDelMismoTipoNoSeSolapanNiSeAbrenEnUnaDemandaNoInscrita() throws Exception {
    String a = demanda();
    assertTrue(((InfoError) alta(a, "IT01").get("errores")).isEmpty());
    // A second IT01 over the same period is rejected, the reply reports "deshecha" true, and only
    // one itinerary is stored.
    Map r = alta(a, "IT01");
    assertFalse(((InfoError) r.get("errores")).isEmpty());
    assertTrue((Boolean) r.get("deshecha"));
    assertEquals(1, ((List) itinerarios(a).get("AGR_ITI_CON")).size());
    // The same request on a demand in state A, rather than C, fails with ERDEM0224.
    String b = demanda("CAM_DEM_EST_DEM", "A");
    assertTrue(error(alta(b, "IT01"), "ERDEM0224"));
  }

  @Test
  public void unaFechaDeFinPosteriorAHoyMarcaElCampoDeFin() throws Exception {
    String a = demanda();
    Map d = id(a);
    // The actual end is set 10 days ahead, while the start and planned end are valid.
    d.putAll(dato("CAM_DEM_ITI_COD", "IT01", "CAM_DEM_ITD_DAT_INI", dias(-30), "CAM_DEM_ITD_DAT_FI_PREV", dias(100), "CAM_DEM_ITD_DAT_FI", dias(10)));
    InfoError e = (InfoError) pide("Demanda", "GESTIO_ITIN_DEMA", "ALTA", d).get("errores");
    // InfoError is a map from field to codes; exactly one field carries exactly one code.
    assertEquals(dato("CAM_DEM_ITD_DAT_FI", lista("ERDEM0189")), new HashMap(e));
  }

  @Test
  public void elTutorDelItinerarioSeCambiaYQuedaEnSuHistorial() throws Exception {
    String a = demanda();
    Object itdId = primero(alta(a, "IT02")).get("CAM_DEM_ITD_ID");
    Map mod = id(a);
    // The tutor identifier joins document type, number and letter, "1-22222222-J".
    mod.putAll(dato("CAM_PFS_COD", leida(a).get("CAM_PFS_COD"), "CAM_DEM_ITD_ID", itdId, "CAM_DEM_ITI_COD", "IT02", "CAM_DEM_ITD_DAT_INI", dias(-30),
        "CAM_DEM_ITD_DAT_FI_PREV", dias(100), "CAM_DEM_ITD_NID_TUT", "1-22222222-J", "CAM_DEM_ITD_TIP_DOC_TUT", "1", "CAM_DEM_ITD_NUM_DOC_TUT", "22222222", "CAM_DEM_ITD_LET_DOC_TUT", "J"));
    assertTrue(((InfoError) pide("Demanda", "MOD_TUTOR_ITIN_DEMA", "MODIFICACION", mod).get("errores")).isEmpty());
    Map cons = id(a);
    cons.put("CAM_DEM_ITI_COD_CONS", "IT02");
    assertTrue(((InfoError) pide("Demanda", "MOD_TUTOR_ITIN_DEMA", "CONSULTA", cons).get("errores")).isEmpty());
    Map h = id(a);
    // The history window runs from yesterday to tomorrow, so it includes today's change.
    h.putAll(dato("CAM_DEM_HIS_TUT_CRI_INI", dias(-1), "CAM_DEM_HIS_TUT_CRI_FIN", dias(1)));
    List<Map> hist = (List<Map>) ((Map) ((List) pide("Demanda", "CONS_HIST_TUT_DEM", "CONSULTA", h).get("datos")).get(1)).get("AGR_HIS_TUT");
    assertEquals(1, hist.size());
    assertEquals("12", hist.get(0).get("CAM_DEM_HIS_TUT_ID_TUT"));
  }

  @Test
  public void elHistorialDeServiciosLlevaASuPantalla() throws Exception {
    // Only the destination screen is checked, for a document number never created.
    assertEquals("demhistserv", primero(pide("Demanda", "CONSULTAR_HISTORIAL_SERVICIOS", "CONSULTA", id("1"))).get("accionDest"));
  }

  // ---- batch processes ----

  @Test
  public void caducanSoloLosServiciosSolicitadosConLaCaducidadPasada() throws Exception {
    String a = demanda(), b = demanda();
    // a's request expired yesterday and b's expires in 30 days.
    registra("SOLICITAR_SERVICIO", "PROCESAR_SERVICIO_REQUERIDO", servicio("CAM_DEM_COD_SER", "120", "CAM_DEM_FEC_REQ", dias(-30), "CAM_DEM_FEC_CAD_SER", dias(-1), "CAM_DEM_VIA_FIN_SER", null), a);
    registra("SOLICITAR_SERVICIO", "PROCESAR_SERVICIO_REQUERIDO", servicio("CAM_DEM_COD_SER", "120", "CAM_DEM_FEC_REQ", dias(-30), "CAM_DEM_FEC_CAD_SER", dias(30), "CAM_DEM_VIA_FIN_SER", null), b);
    // The batch is started with an empty action and no payload; success is reported among the
    // informativos.
    Map r = pide("Tareas", "CADUCIDAD_AUTO_SERV_REQUERIDOS", "", null);
    assertTrue(((InfoError) r.get("informativos")).contieneError("INFO_BATCH_OK"));
    assertEquals("S", servicios(a).get(0).get("CAM_DEM_IND_CAD_SER"));
    assertNull(servicios(b).get(0).get("CAM_DEM_IND_CAD_SER"));
    // A second run finds nothing to expire, so a service already marked expired is not counted
    // again.
    assertEquals("0", primero(pide("Tareas", "CADUCIDAD_AUTO_SERV_REQUERIDOS", "", null)).get("TOTAL"));
  }

  @Test
  public void antesDeUnServicioQueAcabaHoySeGrabaElServicioParametrizado() throws Exception {
    String a = demanda(), b = demanda();
    // a's service ends today and b's ended yesterday; only a should gain a 150 service.
    recibido(servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-10), "CAM_DEM_FEC_FIN_SER", dias(0)), a);
    recibido(servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(-10), "CAM_DEM_FEC_FIN_SER", dias(-1)), b);
    pide("Tareas", "GRAVAR_SERVEI_ABANS_SERVEI", "", dato());
    List<Map> sa = servicios(a);
    assertEquals(2, sa.size());
    assertEquals("150", sa.get(1).get("CAM_DEM_COD_SER"));
    Fecha ini = new Fecha((String) sa.get(1).get("CAM_DEM_FEC_INI_SER"));
    // The added service must start between 13 and 10 days ago, both bounds included, checked with
    // comparaFechas; it is read at index 1, after the 110.
    assertTrue(ini.comparaFechas(new Fecha(dias(-13)), false) >= 0 && ini.comparaFechas(new Fecha(dias(-10)), false) <= 0);
    assertEquals(1, servicios(b).size());
  }

  @Test
  public void trasUnaBajaPorColocacionDeHoyConUn175VigenteSeGrabaEl176() throws Exception {
    String a = demanda(), b = demanda();
    // Both demands hold an in-progress 175 service.
    registra("REGISTRAR_SERVICIO_CURSO", "PROCESAR_SERVICIO_CURSO", servicio("CAM_DEM_COD_SER", "175", "CAM_DEM_FEC_INI_SER", dias(-10), "CAM_DEM_FEC_FIN_PRE", dias(300)), a, b);
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    // Only a's situation is changed, to B with cause 003 starting today. It is written directly
    // through the demand layer in its own committed transaction, so the batch sees it.
    InfoDem d = DemandaConsultas.getInstancia().leeDemanda(FactoriaConexiones.getConnection(false), "1", a, "A");
    d.putAll(dato("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "003", "CAM_DEM_FEC_INI_CAU_SAD", dias(0)));
    DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
    ut.commit();
    pide("Tareas", "GRAVAR_SERV_DESPRES_COLLOCACIO", "", dato());
    // the notice to the agenda, written after the handler ended its transaction, is committed with the request
    assertEquals(1, filas("SELECT ID FROM COM_BUZON_SALIDA WHERE ORIGEN = 'AGENDA' AND ID_MENSAJE = '1233' AND TEXTO LIKE '%NOM" + a + " COGNOM%'").size());
    assertEquals("176", servicios(a).get(1).get("CAM_DEM_COD_SER"));
    assertEquals(1, servicios(b).size());
  }

  @Test
  public void elEnvioDeActividadesAlSistemaNacionalEnviaLasDelServicioYFechasYLoRegistra() throws Exception {
    String a = demanda(), b = demanda();
    // Itinerary A9 is registered for both demands.
    recibido(servicio("CAM_DEM_COD_SER", "300", "CAM_DEM_IND_ITI_SER", "S", "CAM_DEM_COD_ACC_SER", "A9", "CAM_DEM_FEC_INI_SER", dias(-40), "CAM_DEM_FEC_FIN_SER", dias(-1)), a, b);
    // a's activity 209 (20 to 19 days ago) falls inside the send window of 25 to 10 days ago. b's
    // activity (35 to 34 days ago) falls outside it.
    recibido(servicio("CAM_DEM_COD_SER", "209", "CAM_DEM_IND_ACT_SER", "S", "CAM_DEM_COD_ACC_REL_SER", "A9", "CAM_DEM_FEC_INI_SER", dias(-20), "CAM_DEM_FEC_FIN_SER", dias(-19)), a);
    recibido(servicio("CAM_DEM_COD_SER", "209", "CAM_DEM_IND_ACT_SER", "S", "CAM_DEM_COD_ACC_REL_SER", "A9", "CAM_DEM_FEC_INI_SER", dias(-35), "CAM_DEM_FEC_FIN_SER", dias(-34)), b);
    pide("Tareas", "ENVI_SERV_ACTIV_SPE", "CMD_ENV_SRV_ACT_EXECUTAR",
        dato("CAM_DEM_SRV_ENV_SRV_ACT_SPE", "209", "CAM_DEM_DAT_INI_ENV_SRV_ACT_SPE", dias(-25), "CAM_DEM_DAT_FI_ENV_SRV_ACT_SPE", dias(-10)));
    List<Map> hist = null;
    for (int i = 0; i < 100; i++) {
      hist = (List<Map>) ((List) pide("Demanda", "CONS_SERV_ACTIV_SPE", "CMD_ENV_SRV_ACT_CONS_HIST", dato("CAM_DEM_SRV_ENV_SRV_ACT_SPE", "209")).get("datos")).get(0);
      if (!hist.isEmpty() && "3".equals(hist.get(0).get("CAM_DEM_EST_ENV_SRV_ACT_SPE"))) break;
      Thread.sleep(100);
    }
    assertEquals("3", hist.get(0).get("CAM_DEM_EST_ENV_SRV_ACT_SPE"));
    // Exactly one row is sent, and it belongs to a's person.
    List<Map> enviados = filas("SELECT CAM_PFS_COD, CAM_DEM_COD_SER, ACCION FROM SPE_SERVICIO_RECIBIDO WHERE CAM_DEM_COD_SER = '209'");
    assertEquals(1, enviados.size());
    assertEquals(String.valueOf(leida(a).get("CAM_PFS_COD")), enviados.get(0).get("CAM_PFS_COD"));
    // Only a's activity, at index 1 after the itinerary, is marked as sent.
    assertEquals("S", servicios(a).get(1).get("CAM_DEM_IND_ENV_SPE"));
    assertNull(servicios(b).get(1).get("CAM_DEM_IND_ENV_SPE"));
    assertFalse(((List) ((List) pide("Tareas", "ENVI_SERV_ACTIV_SPE", "CMD_ENV_SRV_ACT_CONS_HIST", dato()).get("datos")).get(0)).isEmpty());
  }

  @Test
  public void unItinerarioQueEmpiezaAntesDeLaSituacionActualMiraLaQueTeniaLaDemandaEseDia() throws Exception {
    Map alta = dato("CAM_DEM_ITI_COD", "IT01", "CAM_DEM_ITD_DAT_INI", dias(-30), "CAM_DEM_ITD_DAT_FI_PREV", dias(100));
    // The situation history is A from 100 days ago, B from 20 days ago and A again from 10 days
    // ago. An itinerary starting 30 days ago falls in the first A period, so it is accepted.
    String enAlta = demanda("CAM_DEM_FEC_INI_SAD", dias(-10), "AGR_DEM_HIS_SIT_ADM", lista(
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-100)),
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "B", "CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-20)),
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-10))));
    alta.putAll(id(enAlta));
    assertTrue(((InfoError) pide("Demanda", "GESTIO_ITIN_DEMA", "ALTA", alta).get("errores")).isEmpty());
    // Here the demand was in B from 50 to 10 days ago, so the same start date is rejected with
    // ERDEM0560.
    String enBaja = demanda("CAM_DEM_FEC_INI_SAD", dias(-10), "AGR_DEM_HIS_SIT_ADM", lista(
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "B", "CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-50)),
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-10))));
    alta.putAll(id(enBaja));
    assertTrue(error(pide("Demanda", "GESTIO_ITIN_DEMA", "ALTA", alta), "ERDEM0560"));
  }

  @Test
  public void unItinerarioQueEmpiezaTrasLaInscripcionYAntesDeUnaSuspensionOBajaSeDaDeAlta() throws Exception {
    // Each case gives the new situation, its cause and the itinerary start offset in days. The
    // situation changes today, through the same CAMBIO_SITUACION process used on screen.
    for (String[] caso : new String[][] {{"S", "612", "-45"}, {"B", "071", "-30"}}) {
      String num = demanda();
      InfoPfs pfs = new InfoPfs();
      pfs.putAll(id(num));
      InfoDem dem = (InfoDem) primero(pide("Tareas", "CAMBIO_SITUACION", "CONSULTA", dato("infoPfs", pfs))).get("infoDem");
      dem.putAll(dato("CAM_DEM_COD_SIT_ACT_NUE", caso[0], "CAM_DEM_CAU_SIT_ACT_NUE", caso[1], "CAM_DEM_FEC_INI_SAD_NUE", dias(0),
          "CAM_DEM_FEC_INI_CAU_SAD_NUE", dias(0), "CAM_DEM_FEC_REA_CAU_SAD_NUE", dias(0)));
      assertTrue(((InfoError) pide("Tareas", "CAMBIO_SITUACION", "CAMBIO_SIT_ADM", dato("infoPfs", pfs, "infoDem", dem)).get("errores")).isEmpty());
      Map alta = id(num);
      // A start 45 or 30 days ago lies after the inscription 100 days ago and before today's
      // change, so it is accepted.
      alta.putAll(dato("CAM_DEM_ITI_COD", "IT01", "CAM_DEM_ITD_DAT_INI", dias(Integer.parseInt(caso[2])), "CAM_DEM_ITD_DAT_FI_PREV", dias(100)));
      assertTrue(((InfoError) pide("Demanda", "GESTIO_ITIN_DEMA", "ALTA", alta).get("errores")).isEmpty());
      Map antes = new HashMap(alta);
      // The copy uses code IT02, so the IT01 just stored does not overlap it. Its start 130 days
      // ago precedes the inscription, so it is rejected.
      antes.putAll(dato("CAM_DEM_ITI_COD", "IT02", "CAM_DEM_ITD_DAT_INI", dias(-130)));
      assertTrue(error(pide("Demanda", "GESTIO_ITIN_DEMA", "ALTA", antes), "ERDEM0560"));
      List<Map> itins = (List<Map>) itinerarios(num).get("AGR_ITI_CON");
      assertEquals(1, itins.size());
      assertEquals(alta.get("CAM_DEM_ITD_DAT_INI"), itins.get(0).get("CAM_DEM_ITD_DAT_INI"));
    }
  }

  @Test
  public void elServicioDeUnEmpresarioQueNoEstaEnSuRegistroDaSuErrorYElDeUnoQueEstaSeRegistra() throws Exception {
    String num = demanda();
    try (Connection c = FactoriaConexiones.getConnection(true); Statement st = c.createStatement()) {
      // MERGE keeps this insert idempotent if the row already exists. E0001 is in the register and
      // E0002 is not.
      st.executeUpdate("MERGE INTO EMP_EMPRESARIO VALUES ('E0001', 'B08000001', 'TALLERS SA')"); // the employers' register
    }
    Map r = pide("Tareas", "REGISTRAR_SERVICIO_RECIBIDO", "PROCESAR_SERVICIO_RECIBIDO", dato("infoSerRec",
        servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(0), "CAM_DEM_FEC_FIN_SER", dias(0), "CAM_DEM_EMP_SER", "E0002"), "aInfoDemSal", lista(id(num))));
    // An employer missing from the register fails the whole request with EREPR0015, and nothing is
    // stored. Resending with the registered E0001 then succeeds.
    assertTrue(error(r, "EREPR0015"));
    assertTrue(servicios(num).isEmpty());
    recibido(servicio("CAM_DEM_COD_SER", "110", "CAM_DEM_FEC_INI_SER", dias(0), "CAM_DEM_FEC_FIN_SER", dias(0), "CAM_DEM_EMP_SER", "E0001"), num);
    assertEquals("E0001", servicios(num).get(0).get("CAM_DEM_EMP_SER"));
  }
}

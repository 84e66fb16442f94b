/*
 * Drives the renewal processes end to end through LanzadorDem.ejecuta against an in-memory H2
 * database. demanda stores a person and her demand directly through the persistence classes.
 * ejecuta sends a request built by pide, and guardada and proxima read the stored demand back to
 * check what the process wrote. Expected dates are computed independently by masDias, which skips
 * weekends and the FESTIVOS dates. All tests share one database, so each uses its own document
 * numbers, and rows written by one test stay visible to the others.
 */
package net.zalritra.dem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.UserTransaction;

import local.util.FactoriaConexiones;
import net.intermediacion.demanda.local.DemandaConsultas;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import org.junit.BeforeClass;
import org.junit.Test;

/** Renewals, renewal parameters and control actions (area A3), run through LanzadorDem. */
public class RenovacionTest {
  /**
   * Stored dates carry a time after the day, as in dd/MM/yyyy 00:00:00. Comparisons therefore cut
   * them to their first ten characters before parsing or matching against this pattern.
   */
  private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
  /**
   * Besides Saturdays and Sundays, masDias moves past only these two dates. An expected date
   * landing on any other non-working day is left where it is.
   */
  private static final Set<LocalDate> FESTIVOS = Set.of(LocalDate.of(2026, 12, 25), LocalDate.of(2027, 1, 1));
  /**
   * Fixed once when the class loads, so a run that crosses midnight can see HOY and
   * LocalDate.now() differ.
   */
  private static final String HOY = LocalDate.now().format(DIA);

  @BeforeClass
  public static void baseDeDatos() {
    // The database name renovacion differs from the one LanzadorDemTest uses, so the two classes
    // keep separate data within one JVM.
    System.setProperty("dem.db.url", "jdbc:h2:mem:renovacion;DB_CLOSE_DELAY=-1");
  }

  // ---- test data: a person and her demand as an inscription leaves them ----

  /** A demand of person 1-num-let in situation A whose planned renewal is on proxima (none when null); opciones: C confidential, D special disability, O inscribed in another community. */
  private static void demanda(String num, String let, String proxima, String sitLab, String colEsp, String opciones) throws Exception {
    // The person and the demand are written inside one user transaction, committed only after both
    // saves.
    UserTransaction tx = FactoriaConexiones.getUserTransaction();
    tx.begin();
    InfoPfs pfs = new InfoPfs();
    pfs.put("CAM_PFS_TIP_DOC", "1");
    pfs.put("CAM_PFS_NUM_DOC", num);
    pfs.put("CAM_PFS_LET_DOC", let);
    pfs.put("CAM_PFS_NOM", "NOM");
    pfs.put("CAM_PFS_APE_1", "COGNOM");
    pfs.put("CAM_PFS_FEC_NAC", "01/01/1980");
    pfs.put("CAM_PFS_IDI_COM", "1");
    pfs.put("CAM_PFS_PAI_RES", "724");
    pfs.put("CAM_PFS_MUN_RES", "08019");
    pfs.put("CAM_PFS_CPS_RES", "08001");
    // Option C sets the confidential flag to S; without it the flag is N.
    pfs.put("CAM_PFS_IND_CONF", opciones.contains("C") ? "S" : "N");
    // The loop below copies CAM_PFS_COD, which is never put above. The person is therefore saved
    // first, so the demand gets whatever code that save leaves in pfs.
    new EJBFachadaPersonaFisica().grabaPersonaFisica(pfs, null);
    InfoDem dem = new InfoDem();
    for (String k : new String[] {"CAM_PFS_COD", "CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) dem.put(k, pfs.get(k));
    dem.put("CAM_DEM_EST_DEM", "C");
    dem.put("CAM_DEM_COD_SIT_ACT", "A");
    dem.put("CAM_DEM_CAU_SIT_ACT", "706");
    dem.put("CAM_DEM_FEC_INS", "01/09/2026 10:00:00");
    dem.put("CAM_DEM_FEC_INI_SAD", "01/09/2026 10:00:00");
    dem.put("CAM_DEM_FEC_REA_REN", "01/09/2026 10:00:00");
    dem.put("CAM_DEM_ID_ENT_GES_IA", "1");
    dem.put("CAM_DEM_ENT_GES_IA", "08001");
    dem.put("CAM_DEM_UAG_INS", "0801");
    // sitLab is passed through as given. The employed automatic run uses 01, and every other
    // demand here uses 02.
    dem.put("CAM_DEM_COD_SIT_LAB_ACT", sitLab);
    dem.put("CAM_DEM_AMB_BUS_EMP", "02");
    dem.put("CAM_CCAA_DEM_PIN", "1234");
    // A null proxima gives no planned date at all. Otherwise there is a single row, for example a
    // proxima of dd/MM/yyyy stored as dd/MM/yyyy 00:00:00 with CAM_ESTADO 0.
    dem.setProximaRenovacion(proxima == null ? new ArrayList() : lista(fila("CAM_DEM_FEC_PRO_REN_SIC", proxima + " 00:00:00", "CAM_ESTADO", "0")));
    // Option O marks the demand with procedencia PROCEDENCIA_SEPE.
    if (opciones.contains("O")) dem.setProcedencia(InfoDem.PROCEDENCIA_SEPE);
    dem.setColectivosEspeciales(colEsp == null ? new ArrayList() : lista(fila("CAM_DEM_COD_COL_ESP", colEsp, "CAM_ESTADO", "0")));
    if (opciones.contains("D")) {
      // Option D adds one disability row with code 01 and sets CAM_DEM_DIF_MOV to S. The
      // disability automatic run and the action warning test rely on both.
      dem.put("AGR_DEM_DIS", lista(fila("CAM_DEM_COD_DIS", "01", "CAM_ESTADO", "0")));
      dem.put("CAM_DEM_DIF_MOV", "S");
    }
    DemandaModificaciones.getInstancia().grabaDemanda(UtilidadesDatos.getInstancia().getConnection(null), dem);
    tx.commit();
  }

  /**
   * Reads the arguments as key, value pairs, and a repeated key keeps its last value. An odd count
   * makes kv index past the end and throw.
   */
  private static HashMap fila(String... claveValor) {
    HashMap fila = new HashMap();
    for (int i = 0; i < claveValor.length; i += 2) fila.put(claveValor[i], claveValor[i + 1]);
    return fila;
  }

  private static ArrayList lista(Object... filas) {
    ArrayList lista = new ArrayList();
    for (Object f : filas) lista.add(f);
    return lista;
  }

  /**
   * A map with the single entry clave to valor, used as request data.
   */
  private static HashMap mapa(String clave, Object valor) {
    HashMap m = new HashMap();
    m.put(clave, valor);
    return m;
  }

  /** The stored demand of 1-num-let. */
  private static InfoDem guardada(String num, String let) throws Exception {
    UserTransaction tx = FactoriaConexiones.getUserTransaction();
    tx.begin();
    // The commit sits in finally, so the transaction is ended whether the read returns or throws.
    try {
      return DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(null), "1", num, let);
    } finally {
      tx.commit();
    }
  }

  /** The earliest planned renewal date of the stored demand (dd/MM/yyyy). */
  private static String proxima(String num, String let) throws Exception {
    // The demand may hold several planned rows, since a renewal appends its new date. The earliest
    // date is kept.
    LocalDate menor = null;
    for (Object o : guardada(num, let).getProximaRenovacion()) {
      // substring(0, 10) drops the time part before parsing with DIA.
      LocalDate f = LocalDate.parse(((String) ((Map) o).get("CAM_DEM_FEC_PRO_REN_SIC")).substring(0, 10), DIA);
      if (menor == null || f.isBefore(menor)) menor = f;
    }
    // With no planned rows, menor stays null and this call throws, so callers need a demand with
    // at least one date.
    return menor.format(DIA);
  }

  /** Today plus dias, moved on to the next working day that is not a holiday. */
  private static String masDias(LocalDate desde, int dias) {
    // Starts from desde, which is not always today. For example, if desde plus dias falls on a
    // Saturday, the loop moves to Monday, and on to Tuesday if that Monday is in FESTIVOS.
    LocalDate f = desde.plusDays(dias);
    while (f.getDayOfWeek() == DayOfWeek.SATURDAY || f.getDayOfWeek() == DayOfWeek.SUNDAY || FESTIVOS.contains(f)) f = f.plusDays(1);
    return f.format(DIA);
  }

  /**
   * Only builds the request map, in the same shape as LanzadorDemTest; ejecuta sends it. datos
   * always holds exactly the one element dato.
   */
  private static Map pide(String entrada, String proceso, String clave, Object dato) throws Exception {
    Map p = new HashMap();
    p.put("entrada", entrada);
    p.put("login", "gestor1");
    p.put("modulo", "DEM");
    p.put("proceso", proceso);
    p.put("accion", "");
    p.put("clave", clave);
    List datos = new ArrayList();
    datos.add(dato);
    p.put("datos", datos);
    return p;
  }

  private static Map ejecuta(String entrada, String proceso, String clave, Object dato) throws Exception {
    return LanzadorDem.ejecuta(pide(entrada, proceso, clave, dato));
  }

  /**
   * The answer's data list is read by position, and its first element is the screen data that was
   * sent.
   */
  private static Map dato0(Map respuesta) {
    return (Map) ((List) respuesta.get("datos")).get(0);
  }

  private static InfoError errores(Map respuesta) {
    return (InfoError) respuesta.get("errores");
  }

  private static InfoPfs persona(String num, String let) {
    InfoPfs pfs = new InfoPfs();
    pfs.put("CAM_PFS_TIP_DOC", "1");
    pfs.put("CAM_PFS_NUM_DOC", num);
    pfs.put("CAM_PFS_LET_DOC", let);
    // The PIN matches the CAM_CCAA_DEM_PIN that demanda stores. The 012 test fails a consultation
    // by replacing it with a different PIN.
    pfs.put("CAM_PFS_PIN", "1234");
    return pfs;
  }

  private static Map pantalla(String num, String let) {
    Map m = new HashMap();
    m.put("infoPfs", persona(num, let));
    return m;
  }

  /**
   * tipo A pairs with CAM_DEM_PAR_AMB_ fields, keyed by search area, and tipo C pairs with
   * CAM_DEM_PAR_COL_ fields, keyed by collective.
   */
  private static Map parametro(String tipo, String... claveValor) {
    Map m = new HashMap();
    m.put("tipoParametro", tipo);
    m.put("infoParaReno", fila(claveValor));
    return m;
  }

  // ---- renewal parameters ----

  @Test
  public void losParametrosDeRenovacionSeDanDeAltaSeConsultanYSinClaveDanSuError() throws Exception {
    Map alta = ejecuta("Demanda", "PARAMETROS_RENOVACION", "ALTA_PARA_RENO",
        parametro("A", "CAM_DEM_PAR_AMB_COD_AMB_BUS_EMP", "77", "CAM_DEM_PAR_AMB_PER_EXC_REN", "45"));
    assertTrue(errores(alta).isEmpty());
    // The answer stamps the new parameter's last-update date with today's date.
    assertEquals(HOY, ((Map) dato0(alta).get("infoParaReno")).get("CAM_DEM_PAR_AMB_FEC_ULT_ACT_PER_REN"));

    Map filtro = new HashMap();
    filtro.put("tipoParametro", "A");
    filtro.put("filtroParaReno", fila("CAM_DEM_PAR_AMB_COD_AMB_BUS_EMP", "77"));
    // Search area 77 is used only in this test, so the filter finds exactly the one row just
    // added.
    List lista = (List) dato0(ejecuta("Demanda", "PARAMETROS_RENOVACION", "CONSULTA_LISTA_PARA_RENO", filtro)).get("listaParaReno");
    assertEquals(1, lista.size());
    assertEquals("45", ((Map) lista.get(0)).get("CAM_DEM_PAR_AMB_PER_EXC_REN"));

    // This collective parameter has no CAM_DEM_PAR_COL_COD_COL_ESP. The answer reports ERDEM0019
    // and carries no infoParaReno.
    Map sinClave = ejecuta("Demanda", "PARAMETROS_RENOVACION", "ALTA_PARA_RENO", parametro("C", "CAM_DEM_PAR_COL_PER_EXC_REN", "30"));
    assertTrue(errores(sinClave).contieneError("ERDEM0019"));
    assertNull(dato0(sinClave).get("infoParaReno"));
  }

  @Test
  public void modificarCaducarYBorrarUnParametroCambianLoQueLeeElCalculo() throws Exception {
    ejecuta("Demanda", "PARAMETROS_RENOVACION", "ALTA_PARA_RENO",
        parametro("C", "CAM_DEM_PAR_COL_COD_COL_ESP", "31", "CAM_DEM_PAR_COL_PER_EXC_REN", "40"));
    // The collective period is raised from 40 to 50, and the consultation below must see 50.
    ejecuta("Demanda", "PARAMETROS_RENOVACION", "MODIFICA_PARA_RENO",
        parametro("C", "CAM_DEM_PAR_COL_COD_COL_ESP", "31", "CAM_DEM_PAR_COL_PER_EXC_REN", "50"));
    demanda("31000001", "A", HOY, "02", "31", "");
    assertEquals("50", ((Map) dato0(ejecuta("Demanda", "RENOVACION_DIRECTA", "CONSULTA", pantalla("31000001", "A"))).get("hProxRenovacion")).get("PER_RENOV"));

    // A parameter whose expiry date has passed is no longer in force.
    Map lista = new HashMap();
    lista.put("tipoParametro", "C");
    // Giving the parameter an expiry date in the past takes it out of force. The period then falls
    // back to 90.
    lista.put("listaParaReno", lista(fila("CAM_DEM_PAR_COL_COD_COL_ESP", "31", "CAM_DEM_PAR_COL_FEC_CAD", "01/01/2020")));
    ejecuta("Demanda", "PARAMETROS_RENOVACION", "MODIFICA_LISTA_PARA_RENO", lista);
    assertEquals("90", ((Map) dato0(ejecuta("Demanda", "RENOVACION_DIRECTA", "CONSULTA", pantalla("31000001", "A"))).get("hProxRenovacion")).get("PER_RENOV"));

    ejecuta("Demanda", "PARAMETROS_RENOVACION", "BORRADO_PARA_RENO", parametro("C", "CAM_DEM_PAR_COL_COD_COL_ESP", "31"));
    Map filtro = new HashMap();
    filtro.put("tipoParametro", "C");
    filtro.put("filtroParaReno", fila("CAM_DEM_PAR_COL_COD_COL_ESP", "31"));
    // After the deletion the filter finds nothing, and the period stays at 90.
    assertTrue(((List) dato0(ejecuta("Demanda", "PARAMETROS_RENOVACION", "CONSULTA_LISTA_PARA_RENO", filtro)).get("listaParaReno")).isEmpty());
    assertEquals("90", ((Map) dato0(ejecuta("Demanda", "RENOVACION_DIRECTA", "CONSULTA", pantalla("31000001", "A"))).get("hProxRenovacion")).get("PER_RENOV"));
  }

  /** The next renewal date: default period, collective and search-area periods (the longer wins), confidential persons. */
  @Test
  public void elPeriodoDeRenovacionSigueLosParametros() throws Exception {
    ejecuta("Demanda", "PARAMETROS_RENOVACION", "ALTA_PARA_RENO",
        parametro("C", "CAM_DEM_PAR_COL_COD_COL_ESP", "32", "CAM_DEM_PAR_COL_PER_EXC_REN", "60"));
    ejecuta("Demanda", "PARAMETROS_RENOVACION", "ALTA_PARA_RENO",
        parametro("A", "CAM_DEM_PAR_AMB_COD_AMB_BUS_EMP", "02", "CAM_DEM_PAR_AMB_PER_EXC_REN", "90"));
    // Both demands have search area 02, set by demanda. Only 32000002 also belongs to collective
    // 32.
    demanda("32000001", "B", HOY, "02", null, "");
    demanda("32000002", "C", HOY, "02", "32", "");
    // Not due, so that the automatic renewal of confidential persons leaves it alone.
    demanda("32000003", "D", LocalDate.now().plusDays(30).format(DIA), "02", null, "C");
    // Each case lists document number, letter and expected period: search area only 90, collective
    // 60, confidential 180.
    String[][] casos = {{"32000001", "B", "90"}, {"32000002", "C", "60"}, {"32000003", "D", "180"}};
    for (String[] c : casos) {
      Map h = (Map) dato0(ejecuta("Demanda", "RENOVACION_DIRECTA", "CONSULTA", pantalla(c[0], c[1]))).get("hProxRenovacion");
      // The document number is the assertion message, so a failure names the case.
      assertEquals(c[0], c[2], h.get("PER_RENOV"));
      List fechas = (List) h.get("GRP_PROX_RENOV");
      // The newly computed date is the last row of GRP_PROX_RENOV, marked CAM_ESTADO 3. It must
      // equal masDias(today, period), for example today plus 90 moved off a weekend.
      Map nueva = (Map) fechas.get(fechas.size() - 1);
      assertEquals("3", nueva.get("CAM_ESTADO"));
      assertEquals(masDias(LocalDate.now(), Integer.parseInt(c[2])), ((String) nueva.get("CAM_DEM_FEC_PRO_REN_SIC")).substring(0, 10));
    }
    // Collective 60 and search area 120, both exceptional: the longer period is taken.
    ejecuta("Demanda", "PARAMETROS_RENOVACION", "MODIFICA_PARA_RENO",
        parametro("A", "CAM_DEM_PAR_AMB_COD_AMB_BUS_EMP", "02", "CAM_DEM_PAR_AMB_PER_EXC_REN", "120"));
    // The answer is read first and the search-area row is deleted before asserting. The 120 row is
    // then removed even when the assertion fails, and later demands with search area 02 do not see
    // it.
    Map h = (Map) dato0(ejecuta("Demanda", "RENOVACION_DIRECTA", "CONSULTA", pantalla("32000002", "C"))).get("hProxRenovacion");
    ejecuta("Demanda", "PARAMETROS_RENOVACION", "BORRADO_PARA_RENO", parametro("A", "CAM_DEM_PAR_AMB_COD_AMB_BUS_EMP", "02"));
    assertEquals("120", h.get("PER_RENOV"));
  }

  // ---- renewals at the office, by telephone and by action ----

  @Test
  public void laRenovacionDirectaGuardaLaNuevaFechaYFueraDePlazoDaError() throws Exception {
    demanda("33000001", "E", HOY, "02", null, "");
    Map consulta = dato0(ejecuta("Demanda", "RENOVACION_DIRECTA", "CONSULTA", pantalla("33000001", "E")));
    InfoDem dem = (InfoDem) consulta.get("infoDem");
    // The demand is marked as existing so that MODIFICACION saves it as a change.
    dem.setExiste(true);
    // The stored copy is read before any field is changed, and sent as infoDem_ant beside the
    // edited demand.
    InfoDem anterior = guardada("33000001", "E");
    dem.put("CAM_DEM_FEC_REA_REN", HOY + " 10:00:00");
    dem.put("CAM_DEM_FEC_PRE_REN_NUE", HOY + " 00:00:00");
    Map modi = new HashMap();
    modi.put("infoDem", dem);
    modi.put("infoDem_ant", anterior);
    modi.put("infoPfs", consulta.get("infoPfs"));
    modi.put("hProxRenovacion", consulta.get("hProxRenovacion"));
    Map respuesta = ejecuta("Demanda", "RENOVACION_DIRECTA", "MODIFICACION", modi);
    assertTrue(errores(respuesta).isEmpty());
    // The answer asks to emit the supporting document, emitirDarde.
    assertEquals(Boolean.TRUE, dato0(respuesta).get("emitirDarde"));
    assertEquals(masDias(LocalDate.now(), 90), proxima("33000001", "E"));
    List historial = (List) guardada("33000001", "E").get("AGR_DEM_HIS_REN");
    // The first history row carries the renewal time that was sent.
    assertEquals(HOY + " 10:00:00", ((Map) historial.get(0)).get("CAM_DEM_HIS_REN_FEC_REA"));

    // Renewing again is out of the margin around the new planned date.
    dem.put("CAM_DEM_FEC_PRE_REN_NUE", proxima("33000001", "E") + " 00:00:00");
    // The same request is sent again, now with the stored new date as the planned date.
    Map otra = ejecuta("Demanda", "RENOVACION_DIRECTA", "MODIFICACION", modi);
    assertTrue(errores(otra).contieneError("ERDEM0362"));
  }

  /** A demand with no planned renewal date gets a single new date and is renewed. */
  @Test
  public void laRenovacionDirectaDeUnaDemandaSinFechaPrevistaSeGuarda() throws Exception {
    demanda("33000002", "E", HOY, "02", null, "");
    InfoDem sinFechas = guardada("33000002", "E");
    // The demand is saved again with an empty planned-date list, so MODIFICACION starts with no
    // planned renewal.
    sinFechas.setProximaRenovacion(new ArrayList());
    UserTransaction tx = FactoriaConexiones.getUserTransaction();
    tx.begin();
    DemandaModificaciones.getInstancia().grabaDemanda(UtilidadesDatos.getInstancia().getConnection(null), sinFechas);
    tx.commit();
    Map consulta = dato0(ejecuta("Demanda", "RENOVACION_DIRECTA", "CONSULTA", pantalla("33000002", "E")));
    InfoDem dem = (InfoDem) consulta.get("infoDem");
    dem.setExiste(true);
    dem.put("CAM_DEM_FEC_REA_REN", HOY + " 10:00:00");
    dem.put("CAM_DEM_FEC_PRE_REN_NUE", HOY + " 00:00:00");
    Map modi = new HashMap();
    modi.put("infoDem", dem);
    modi.put("infoDem_ant", guardada("33000002", "E"));
    modi.put("infoPfs", consulta.get("infoPfs"));
    modi.put("hProxRenovacion", consulta.get("hProxRenovacion"));
    Map respuesta = ejecuta("Demanda", "RENOVACION_DIRECTA", "MODIFICACION", modi);
    assertTrue(errores(respuesta).isEmpty());
    // proxima returns the earliest row, which here is the only new row.
    assertEquals(masDias(LocalDate.now(), 90), proxima("33000002", "E"));
  }

  @Test
  public void laRenovacion012RenuevaConElPinYConOtroPinDaError() throws Exception {
    demanda("34000001", "F", HOY, "02", null, "");
    demanda("34000002", "G", HOY, "02", null, "");
    // For 012 the consultation alone renews. It sends the answer on to demreno012info and stores
    // the renewal medium as 6.
    Map respuesta = ejecuta("Demanda", "RENOVACION_012", "CONSULTA", pantalla("34000001", "F"));
    assertTrue(errores(respuesta).isEmpty());
    assertEquals("demreno012info", dato0(respuesta).get("accionDest"));
    assertEquals(masDias(LocalDate.now(), 90), proxima("34000001", "F"));
    assertEquals("6", guardada("34000001", "F").get("CAM_DEM_MED_REN"));

    Map otroPin = pantalla("34000002", "G");
    ((Map) otroPin.get("infoPfs")).put("CAM_PFS_PIN", "9999");
    assertTrue(errores(ejecuta("Demanda", "RENOVACION_012", "CONSULTA", otroPin)).contieneError("ERDEM0431"));
    // After the PIN error, the planned date of the second demand is still today.
    assertEquals(HOY, proxima("34000002", "G"));
  }

  /** A demand of another community with no planned renewal is not renewed, and the answer says so. */
  @Test
  public void laRenovacion012SinProximaRenovacionDaError() throws Exception {
    // The planned date is null and option O is set.
    demanda("34000003", "K", null, "02", null, "O");
    assertTrue(errores(ejecuta("Demanda", "RENOVACION_012", "CONSULTA", pantalla("34000003", "K"))).contieneError("ERDEM0002"));
  }

  @Test
  public void laRenovacionInt012YLaDePasoUnicoRenuevan() throws Exception {
    demanda("35000001", "H", HOY, "02", null, "");
    demanda("35000002", "J", HOY, "02", null, "");
    // The internal 012 variant is sent through the Tareas entry point, not Demanda.
    assertTrue(errores(ejecuta("Tareas", "RENOVACION_INT_012", "CONSULTA", pantalla("35000001", "H"))).isEmpty());
    assertEquals(masDias(LocalDate.now(), 90), proxima("35000001", "H"));

    Map pasUnic = pantalla("35000002", "J");
    InfoDem medio = new InfoDem();
    medio.put("CAM_DEM_MED_REN", "1");
    // The single-step renewal also needs the medium in infoDem and the contact type in
    // dadesComunicat.
    pasUnic.put("infoDem", medio);
    pasUnic.put("dadesComunicat", fila("GCC_TIP_MED_CON", "1"));
    Map respuesta = ejecuta("Tareas", "RENOVACIO_PAS_UNIC", "CONSULTA", pasUnic);
    assertTrue(errores(respuesta).isEmpty());
    assertEquals("demrenopasuniinfo", dato0(respuesta).get("accionDest"));
    assertEquals(masDias(LocalDate.now(), 90), proxima("35000002", "J"));
  }

  @Test
  public void laRenovacionPorAccionRenuevaSoloDentroDelPeriodo() throws Exception {
    demanda("36000001", "K", HOY, "02", null, "");
    // This demand is due in 60 days, outside the period in which an action renews it.
    demanda("36000002", "L", LocalDate.now().plusDays(60).format(DIA), "02", null, "");
    Map respuesta = ejecuta("Demanda", "RENOVACION_ACCION", "MODIFICACION",
        fila("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "36000001", "CAM_PFS_LET_DOC", "K", "CAM_DEM_SEL_ACC", "1"));
    assertEquals("S", dato0(respuesta).get("CAM_DEM_REN_RES"));
    assertEquals(masDias(LocalDate.now(), 90), proxima("36000001", "K"));

    Map lejos = ejecuta("Demanda", "RENOVACION_ACCION", "MODIFICACION",
        fila("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "36000002", "CAM_PFS_LET_DOC", "L", "CAM_DEM_SEL_ACC", "1"));
    assertTrue(errores(lejos).contieneError("ERDEM0358"));
    // The out-of-period answer reports ERDEM0358 and marks the result No instead of S.
    assertEquals("No", dato0(lejos).get("CAM_DEM_REN_RES"));
  }

  @Test
  public void laRenovacionPorAccionAvisaDeLaDiscapacidadEspecial() throws Exception {
    demanda("36000003", "M", HOY, "02", null, "D");
    Map respuesta = ejecuta("Demanda", "RENOVACION_ACCION", "MODIFICACION",
        fila("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "36000003", "CAM_PFS_LET_DOC", "M", "CAM_DEM_SEL_ACC", "1"));
    assertEquals("S", dato0(respuesta).get("CAM_DEM_REN_RES"));
    // Option D makes the renewal report warning ARDEM0004 in advertencias, while the renewal still
    // succeeds.
    assertTrue(((InfoError) respuesta.get("advertencias")).contieneError("ARDEM0004"));
  }

  @Test
  public void laRenovacionMultipleRenuevaCadaDemandaDeLaLista() throws Exception {
    demanda("37000001", "M", HOY, "02", null, "");
    demanda("37000002", "N", HOY, "02", null, "");
    List ids = new ArrayList();
    // Each row gives the document, a renewal date without a time, and medium 1.
    ids.add(fila("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "37000001", "CAM_PFS_LET_DOC", "M", "CAM_DEM_FEC_REA_REN", HOY, "CAM_DEM_MED_REN", "1"));
    ids.add(fila("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "37000002", "CAM_PFS_LET_DOC", "N", "CAM_DEM_FEC_REA_REN", HOY, "CAM_DEM_MED_REN", "1"));
    Map pantalla = new HashMap();
    pantalla.put("liListaIdsDem", ids);
    // The answer lists one row per demand in aListaDemReno.
    List filas = (List) dato0(ejecuta("Tareas", "RENOVACION_MULTIPLE", "MODIFICACION", pantalla)).get("aListaDemReno");
    assertEquals(2, filas.size());
    for (Object f : filas) assertEquals("S", ((Map) f).get("CAM_DEM_REN_RES"));
    assertEquals(masDias(LocalDate.now(), 90), proxima("37000001", "M"));
    assertEquals(masDias(LocalDate.now(), 90), proxima("37000002", "N"));

    pantalla.put("liListaIdsDem", new ArrayList());
    // An empty list of demands reports ERDEM0002.
    assertTrue(errores(ejecuta("Tareas", "RENOVACION_MULTIPLE", "MODIFICACION", pantalla)).contieneError("ERDEM0002"));
  }

  // ---- automatic renewals: only the demands due are taken ----

  private static Map resumen(String proceso) throws Exception {
    // Automatic runs take an empty clave and empty screen data. Their answer's second data element
    // holds the counts as strings, such as OK and TOTAL.
    Map respuesta = ejecuta("Tareas", proceso, "", new HashMap());
    return (Map) ((List) respuesta.get("datos")).get(1);
  }

  @Test
  public void laRenovacionAutomaticaDeOcupadosRenuevaSoloLaVencida() throws Exception {
    // Only these two demands use sitLab 01, so the overdue one is expected to be the single
    // renewal counted in OK.
    demanda("38000001", "P", LocalDate.now().minusDays(2).format(DIA), "01", null, "");
    demanda("38000002", "Q", LocalDate.now().plusDays(30).format(DIA), "01", null, "");
    Map resumen = resumen("RENOVACION_AUTO_OCUPADOS");
    assertEquals("1", resumen.get("OK"));
    // The renewed demand records action 07, and the one due in 30 days keeps its date.
    assertEquals("07", guardada("38000001", "P").get("CAM_DEM_ACC_REN"));
    assertEquals(LocalDate.now().plusDays(30).format(DIA), proxima("38000002", "Q"));
    // The employed collective (20) is added to the renewed demand.
    assertTrue(net.obj.UtilesInfo.contieneValor(guardada("38000001", "P").getColectivosEspeciales(), "20", "CAM_DEM_COD_COL_ESP"));
  }

  @Test
  public void laRenovacionAutomaticaDeDiscapacidadRenuevaSoloLaVencida() throws Exception {
    demanda("39000001", "R", LocalDate.now().minusDays(2).format(DIA), "02", null, "D");
    demanda("39000002", "S", LocalDate.now().plusDays(30).format(DIA), "02", null, "D");
    demanda("39000003", "T", LocalDate.now().minusDays(2).format(DIA), "02", null, "");
    assertEquals("1", resumen("RENOVACION_AUTO_DISCAPACIDAD").get("OK"));
    // Only the overdue demand with option D is renewed, recording action 23. The overdue demand
    // without D keeps no CAM_DEM_ACC_REN.
    assertEquals("23", guardada("39000001", "R").get("CAM_DEM_ACC_REN"));
    assertFalse(proxima("39000002", "S").equals(HOY));
    assertNull(guardada("39000003", "T").get("CAM_DEM_ACC_REN"));
  }

  @Test
  public void laRenovacionAutomaticaDeConfidencialesSeDetieneTrasElMaximo() throws Exception {
    demanda("40000001", "V", LocalDate.now().minusDays(2).format(DIA), "02", null, "C");
    demanda("40000002", "W", LocalDate.now().plusDays(30).format(DIA), "02", null, "C");
    assertEquals("1", resumen("PROC_AUTO_RENO_CONF").get("OK"));
    // Confidential persons renew every 180 days, counted from the planned date.
    assertEquals(masDias(LocalDate.now().minusDays(2), 180), proxima("40000001", "V"));
    assertEquals(LocalDate.now().plusDays(30).format(DIA), proxima("40000002", "W"));

    // After DMD_NUM_MAX_REN_AUT_CON (4) automatic renewals in a row, it is no longer taken.
    InfoDem dem = guardada("40000001", "V");
    // Three more 07 rows are added to whatever history the first run stored.
    List historial = new ArrayList((List) dem.get("AGR_DEM_HIS_REN"));
    for (int i = 0; i < 3; i++) historial.add(fila("CAM_DEM_HIS_REN_ACC", "07", "CAM_ESTADO", "0"));
    dem.put("AGR_DEM_HIS_REN", historial);
    // The planned date is reset to today so the demand is due again. Only the history count can
    // then keep it out of the run.
    dem.setProximaRenovacion(lista(fila("CAM_DEM_FEC_PRO_REN_SIC", HOY + " 00:00:00", "CAM_ESTADO", "0")));
    UserTransaction tx = FactoriaConexiones.getUserTransaction();
    tx.begin();
    DemandaModificaciones.getInstancia().grabaDemanda(UtilidadesDatos.getInstancia().getConnection(null), dem);
    tx.commit();
    // The run takes no demand at all, and the planned date stays today.
    assertEquals("0", resumen("PROC_AUTO_RENO_CONF").get("TOTAL"));
    assertEquals(HOY, proxima("40000001", "V"));
  }

  // ---- control actions ----

  @Test
  public void unaAccionDeSelladoIntensivoFijaLaRenovacionAlDiaDeLaSemana() throws Exception {
    demanda("41000001", "X", LocalDate.now().plusDays(30).format(DIA), "02", null, "");
    Map consulta = dato0(ejecuta("Demanda", "ACCIONES_CONTROL", "CONSULTA",
        mapa("filtroAcciCont", fila("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "41000001", "CAM_PFS_LET_DOC", "X"))));
    InfoDem dem = (InfoDem) consulta.get("infoDem");
    // The consultation finds the demand by document and starts with no control actions.
    assertTrue(dem.getAccionesControl().isEmpty());
    dem.setAccionesControl(lista(fila("CAM_DEM_TIP_ACCIO", "1", "CAM_DEM_PER", "L", "CAM_DEM_IDE_ACC", "1", "CAM_ESTADO", "3",
        "CAM_DEM_FEC_INI_ACC", HOY + " 00:00:00", "CAM_DEM_FEC_FIN_PREV_ACC", LocalDate.now().plusDays(60).format(DIA) + " 00:00:00")));
    Map respuesta = ejecuta("Demanda", "ACCIONES_CONTROL", "ACTUALIZAR_ACCIONES_CONTROL", mapa("infoDem", dem));
    assertTrue(errores(respuesta).isEmpty());
    // The expected date is the first Monday after today, never today itself. For example, run on a
    // Monday, it is seven days later.
    LocalDate lunes = LocalDate.now().plusDays(1);
    while (lunes.getDayOfWeek() != DayOfWeek.MONDAY) lunes = lunes.plusDays(1);
    assertEquals(lunes.format(DIA), proxima("41000001", "X"));
    // Exactly the one action sent is stored.
    assertEquals(1, guardada("41000001", "X").getAccionesControl().size());

    Map otra = ejecuta("Demanda", "ACCIONES_CONTROL", "CONSULTA",
        mapa("filtroAcciCont", fila("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "41999999", "CAM_PFS_LET_DOC", "X")));
    // A document with no stored person reports ERPFS0048.
    assertTrue(errores(otra).contieneError("ERPFS0048"));
  }

  @Test
  public void unaDemandaQueSoloTieneElSistemaNacionalYNoEstaDeAltaNoSeRenuevaAqui() throws Exception {
    UserTransaction tx = FactoriaConexiones.getUserTransaction();
    tx.begin();
    InfoPfs pfs = new InfoPfs();
    pfs.putAll(fila("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "38900001", "CAM_PFS_LET_DOC", "R", "CAM_PFS_NOM", "NOM", "CAM_PFS_APE_1", "COGNOM",
        "CAM_PFS_FEC_NAC", "01/01/1980"));
    new EJBFachadaPersonaFisica().grabaPersonaFisica(pfs, null);
    // The person gets no demand of her own in this database, only the national record.
    InfoDem nacional = new InfoDem(); // the national system's record of a demand that is not here
    nacional.putAll(fila("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "38900001", "CAM_PFS_LET_DOC", "R", "CAM_DEM_COD_SIT_ACT", "B",
        "CAM_DEM_CAU_SIT_ACT", "030", "CAM_DEM_FEC_INI_SAD", "01/10/2026 10:00:00", "CAM_DEM_UAG_INS", "0802"));
    net.intermediacion.demanda.local.DemandaNacional.graba(UtilidadesDatos.getInstancia().getConnection(null), nacional);
    tx.commit();
    Map r = ejecuta("Demanda", "RENOVACION_DIRECTA", "CONSULTA", pantalla("38900001", "R"));
    // The direct renewal consultation reports ERDEM0324. The infoDem it returns carries situation
    // B from the national record.
    assertTrue(errores(r).contieneError("ERDEM0324"));
    assertEquals("B", ((InfoDem) dato0(r).get("infoDem")).get("CAM_DEM_COD_SIT_ACT"));
  }
}

/*
 * Drives the demand module end to end. Each test builds screen maps of keyed fields and sends them
 * as a request through LanzadorDem.ejecuta. It then checks the returned errors, the target screen
 * (accionDest) and the demand read back by its document number. Data flows through a chain of
 * helpers: pantalla builds maps from key/value pairs, documento and inscripcion fill the person
 * and demand maps, ejecuta wraps them in a request, and datos0, errores and demanda pull the
 * results back out. Every test shares one in-memory H2 database, so each test inscribes its own
 * document numbers. The last tests call contract, document-letter and diversity rules directly.
 */
package net.zalritra.dem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import local.seguridad.SesionUsuario;
import local.util.FactoriaConexiones;
import local.util.T3Util;
import net.intermediacion.contrato.EJBFachadaContrato;
import net.intermediacion.demanda.local.DemandaNacional;
import net.obj.InfoContrato;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.util.dem.UtilesDem;
import net.util.eecc.UtilesPfs;
import org.junit.BeforeClass;
import org.junit.Test;

/** Area A1: inscription, consultation and modification of a demand, run through the start. */
public class InscripcionTest {
  @BeforeClass
  public static void baseDeDatos() {
    // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive until the JVM ends instead of
    // dropping it when its last connection closes. Rows written by one test therefore stay visible
    // to the others, which is why every test picks document numbers no other test uses.
    System.setProperty("dem.db.url", "jdbc:h2:mem:inscripcion;DB_CLOSE_DELAY=-1");
  }

  // ---- requests ----

  private static Map ejecuta(String entrada, String proceso, String clave, Object... datos) throws Exception {
    // Every request carries the same login gestor1, module DEM and an empty accion. Only the entry
    // point (Tareas or Demanda), the process and its step (clave) vary. The response is read back
    // through its "datos" list and its "errores" object.
    Map p = new HashMap();
    p.put("entrada", entrada);
    p.put("login", "gestor1");
    p.put("modulo", "DEM");
    p.put("proceso", proceso);
    p.put("accion", "");
    p.put("clave", clave);
    List lista = new ArrayList();
    // The varargs are copied in order, so the first screen map passed ends up at index 0, which is
    // where datos0 reads the answer from.
    for (Object d : datos) lista.add(d);
    p.put("datos", lista);
    return LanzadorDem.ejecuta(p);
  }

  private static String letra(String num) {
    // The control letter is the character at position num mod 23 in the fixed 23-letter table. For
    // example, 12345678 % 23 = 14, which gives Z, the letter validaIdPfs accepts below. A
    // non-numeric num makes Long.parseLong throw NumberFormatException.
    return String.valueOf("TRWAGMYFPDXBNJZSQVHLCKE".charAt((int) (Long.parseLong(num) % 23)));
  }

  /**
   * Document type "1" with a number and its computed letter: the three fields every consultation
   * by identifier sends.
   */
  private static InfoPfs documento(String num) {
    InfoPfs pfs = new InfoPfs();
    pfs.put("CAM_PFS_TIP_DOC", "1");
    pfs.put("CAM_PFS_NUM_DOC", num);
    pfs.put("CAM_PFS_LET_DOC", letra(num));
    return pfs;
  }

  private static Map pantalla(Object... claveValor) {
    Map m = new HashMap();
    // Arguments alternate key, value. For example, pantalla("a", 1, "b", 2) gives {a=1, b=2}. An
    // odd count throws ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps
    // its last value.
    for (int i = 0; i < claveValor.length; i += 2) m.put(claveValor[i], claveValor[i + 1]);
    return m;
  }

  /** The screen of an inscription of a new person living in Barcelona. */
  private static Map inscripcion(String num, String nombre) {
    InfoPfs pfs = documento(num);
    pfs.putAll(pantalla("CAM_PFS_NOM", nombre, "CAM_PFS_APE_1", "PUIG", "CAM_PFS_APE_2", "SOLER", "CAM_PFS_FEC_NAC", "15/03/1990",
        "CAM_PFS_SEX", "2", "CAM_PFS_PAI_RES", "724", "CAM_PFS_CPS_RES", "08001", "CAM_PFS_MUN_RES", "08019"));
    InfoDem dem = new InfoDem();
    // The demand gets its own copy of the document fields from a second documento call, so
    // changing the person map later leaves the demand map untouched.
    dem.putAll(documento(num));
    // The inscription date is today's short date, so the demand always counts as inscribed on the
    // day the test runs.
    dem.put("CAM_DEM_FEC_INS", new net.intermediacion.clases.fecha.Fecha().getFechaCorta());
    dem.put("CAM_DEM_COD_SIT_LAB_ACT", "01");
    // infoPfs_ant is an empty person, which marks a person new to the system. The re-inscription
    // test replaces it with the consulted person and sets esCancelada to TRUE.
    return pantalla("infoPfs", pfs, "infoPfs_ant", new InfoPfs(), "infoDem", dem, "contemplarAdv", "N", "esCancelada", Boolean.FALSE);
  }

  private static Map alta(String proceso, String num, String nombre) throws Exception {
    return ejecuta("Tareas", proceso, "ALTA", inscripcion(num, nombre));
  }

  private static Map datos0(Map respuesta) {
    // Assumes the response has a non-empty "datos" list. Without one, this throws instead of
    // returning null.
    return (Map) ((List) respuesta.get("datos")).get(0);
  }

  private static InfoError errores(Map respuesta) {
    return (InfoError) respuesta.get("errores");
  }

  private static Map consulta(String num) throws Exception {
    return ejecuta("Demanda", "CONSULTAR_POR_IDENTIFICADOR", "CONSULTA", pantalla("infoPfs", documento(num)));
  }

  private static InfoDem demanda(String num) throws Exception {
    // The consultation returns an InfoDem even for an unknown document, so tests use getExiste()
    // to tell whether the person was inscribed.
    return (InfoDem) datos0(consulta(num)).get("infoDem");
  }

  /** The modification screen of the demand as consulted (MODIFICAR CONSULTA), with the given demand fields changed. */
  private static Map modificacion(String num, Object... cambios) throws Exception {
    // The current screen comes from the MODIFICAR process at its CONSULTA step. The changes are
    // laid over a deep copy, so infoDem_ant still holds the consulted values. The changes use the
    // same alternating key/value pairs as pantalla.
    Map consultado = datos0(ejecuta("Tareas", "MODIFICAR", "CONSULTA", pantalla("infoPfs", documento(num))));
    InfoDem anterior = (InfoDem) consultado.get("infoDem");
    InfoDem nueva = net.util.DeepClone.clone(anterior);
    nueva.putAll(pantalla(cambios));
    InfoPfs pfs = (InfoPfs) consultado.get("infoPfs");
    // The person is sent both as is and as a deep-cloned previous copy, so only demand fields
    // differ between the new and previous states.
    return pantalla("infoPfs", pfs, "infoPfs_ant", net.util.DeepClone.clone(pfs), "infoDem", nueva, "infoDem_ant", anterior,
        "contemplarAdv", "N", "facturable", "S", "origenProceso", "MODIFICAR");
  }

  // ---- one test a handler ----

  @Test
  public void unaInscripcionCompletaSeConsultaDespues() throws Exception {
    // A successful complete inscription leads to the demand consultation screen.
    Map r = alta("INSCRIPCION_COMPLETA", "10000001", "ANNA");
    assertTrue(errores(r).isEmpty());
    assertEquals("demconsdema", datos0(r).get("accionDest"));
    InfoDem dem = demanda("10000001");
    assertTrue(dem.getExiste());
    assertEquals("C", dem.get("CAM_DEM_EST_DEM"));
    assertEquals("A", dem.get("CAM_DEM_COD_SIT_ACT"));
    assertEquals("1", dem.get("CAM_DEM_ID_ENT_GES_IA"));
    // A new inscription comes back with exactly one next-renewal date.
    assertEquals(1, ((List) dem.get("AGR_DEM_PRO_REN_SIC")).size());
    // the step CONSULTA of the inscription sees it inscribed; an unknown document goes back to the identification
    assertEquals("deminfoalteinsc", datos0(ejecuta("Tareas", "INSCRIPCION_COMPLETA", "CONSULTA", pantalla("infoPfs", documento("10000001")))).get("accionDest"));
    Map desconocido = ejecuta("Tareas", "INSCRIPCION_COMPLETA", "CONSULTA", pantalla("infoPfs", documento("10000099")));
    assertTrue(errores(desconocido).contieneError("ERPFS0048"));
    assertEquals("deminsccompiden", datos0(desconocido).get("accionDest"));
  }

  @Test
  public void elAltaConDuplicidadesDevuelveLasPersonasParecidasSinInscribir() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000002", "BERTA");
    // Same surnames and birth date as the person inscribed just before, but a different document
    // and a lower-case first name. Exactly one look-alike, 10000002, is expected, and nothing is
    // inscribed for 10000003.
    Map r = ejecuta("Tareas", "INSCRIPCION_COMPLETA", "ALTA_Y_DUPLICIDADES", inscripcion("10000003", "berta"));
    List duplicados = (List) datos0(r).get("infoDuplicidades");
    assertEquals(1, duplicados.size());
    assertEquals("10000002", ((Map) duplicados.get(0)).get("CAM_PFS_NUM_DOC"));
    assertFalse(demanda("10000003").getExiste());
    // without look-alikes the inscription with confirmation inscribes
    assertTrue(errores(ejecuta("Tareas", "INSCRIPCION_COMPLETA", "ALTA_Y_CONFIRMACION", inscripcion("10000004", "CLARA"))).isEmpty());
    assertTrue(demanda("10000004").getExiste());
  }

  @Test
  public void lasOtrasInscripcionesInscriben() throws Exception {
    // Each process gets its own document. The failure message joins the process name and the error
    // list.
    for (String[] caso : new String[][] {{"INSCRIPCION_ABREVIADA", "10000005"}, {"INSCRIPCION_OTROS", "10000006"}, {"INSCRIPCION_SERVICIOS_PREVIOS", "10000007"}}) {
      Map r = alta(caso[0], caso[1], "DORA" + caso[1]);
      assertTrue(caso[0] + errores(r), errores(r).isEmpty());
      assertTrue(caso[0], demanda(caso[1]).getExiste());
    }
    // The ORACLE step takes a flat map of person and demand fields instead of infoPfs/infoDem
    // screens. Its residence (08901/08101) comes back with managing entity 2, whereas the
    // Barcelona address of inscripcion gives 1.
    Map oracle = ejecuta("Tareas", "INSCRIPCION_ABREVIADA", "INSCRIPCIO_ORACLE", pantalla("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "10000008",
        "CAM_PFS_LET_DOC", letra("10000008"), "CAM_PFS_NOM", "EVA", "CAM_PFS_APE_1", "ROCA", "CAM_PFS_FEC_NAC", "02/02/1985", "CAM_PFS_PAI_RES", "724",
        "CAM_PFS_CPS_RES", "08901", "CAM_PFS_MUN_RES", "08101", "CAM_DEM_FEC_INS", "01/12/2026", "CAM_DEM_COD_SIT_LAB_ACT", "01"));
    assertTrue(errores(oracle).isEmpty());
    assertEquals("2", demanda("10000008").get("CAM_DEM_ID_ENT_GES_IA"));
  }

  @Test
  public void laInscripcionDeServiciosPreviosRechazaDocumentoYTelefonoMalos() throws Exception {
    InfoPfs malo = documento("10000009");
    // For 10000009, the remainder mod 23 is 0, so the right letter is T. The letter A makes the
    // CONSULTA step return ERDEM0060.
    malo.put("CAM_PFS_LET_DOC", "A");
    assertTrue(errores(ejecuta("Tareas", "INSCRIPCION_SERVICIOS_PREVIOS", "CONSULTA", pantalla("infoPfs", malo))).contieneError("ERDEM0060"));
    Map pantalla = inscripcion("10000009", "FINA");
    ((InfoPfs) pantalla.get("infoPfs")).put("CAM_PFS_TLF_CON_1", "12345");
    // A five-digit contact phone makes the step refuse with ERPFS0020 instead of inscribing, as
    // the following check on 10000009 confirms.
    assertTrue(errores(ejecuta("Tareas", "INSCRIPCION_SERVICIOS_PREVIOS", "ALTA", pantalla)).contieneError("ERPFS0020"));
    assertFalse(demanda("10000009").getExiste());
  }

  @Test
  public void laModificacionGuardaLosCambiosYSusListas() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000010", "GINA");
    List ocupaciones = new ArrayList();
    // Rows sent with CAM_ESTADO "3" are read back with "0", as the checks below show.
    ocupaciones.add(pantalla("CAM_DEM_COD_OCU_SOL", "26251012", "CAM_ESTADO", "3"));
    ocupaciones.add(pantalla("CAM_DEM_COD_OCU_SOL", "59301014", "CAM_ESTADO", "3"));
    Map r = ejecuta("Tareas", "MODIFICAR", "MODIFICACION", modificacion("10000010", "CAM_DEM_JOR_SOL", "C", "AGR_DEM_OCU_SOL", ocupaciones));
    assertTrue(errores(r).isEmpty());
    InfoDem dem = demanda("10000010");
    assertEquals("C", dem.get("CAM_DEM_JOR_SOL"));
    List guardadas = (List) dem.get("AGR_DEM_OCU_SOL");
    assertEquals(2, guardadas.size());
    // After saving, each stored occupation row reads back with state "0" and a filled request
    // date.
    assertEquals("0", ((Map) guardadas.get(0)).get("CAM_ESTADO"));
    assertTrue(((Map) guardadas.get(0)).get("CAM_DEM_FEC_SOL_OCU") != null);
    // the same through the public services server
    Map oracle = ejecuta("Tareas", "MODI_ALTRES_CAMPS", "MODIFICACION_ORACLE", pantalla("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "10000010",
        "CAM_PFS_LET_DOC", letra("10000010"), "CAM_DEM_JOR_SOL", "P"));
    assertTrue(errores(oracle).isEmpty());
    assertEquals("P", demanda("10000010").get("CAM_DEM_JOR_SOL"));
  }

  @Test
  public void unaConsultaDeAlumnoSinFormacionDaSuError() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000011", "HELENA");
    // Consulting as a student a person inscribed without any training service gives ERDEM0172.
    // Compare the test further down, where a training service is registered first.
    assertTrue(errores(ejecuta("Tareas", "MODIFICAR_ALUMNO", "CONSULTA_ALUMNO", pantalla("infoPfs", documento("10000011")))).contieneError("ERDEM0172"));
  }

  @Test
  public void completarYConsultarElEstadoDeLaDemanda() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000012", "IRENE");
    // COMPLETAR takes the same before/after screens as MODIFICAR.
    Map r = ejecuta("Tareas", "COMPLETAR_DEMANDA", "COMPLETAR", modificacion("10000012", "CAM_DEM_IND_TTB", "S"));
    assertTrue(errores(r).isEmpty());
    assertEquals("S", demanda("10000012").get("CAM_DEM_IND_TTB"));
    Map estado = ejecuta("Demanda", "CONSULTAR_ESTADO_DEMANDA", "CONSULTA", pantalla("infoPfs", documento("10000012")));
    // The state history lists each state the demand has passed through. The first entry is the
    // inscription state C, under entity code 08001.
    List historial = (List) ((Map) datos0(estado).get("infoDem")).get("EST_ANT_DEM");
    assertEquals("C", ((Map) historial.get(0)).get("CAM_DEM_HIS_EST_EST_DEM"));
    assertEquals("08001", ((Map) historial.get(0)).get("CAM_DEM_HIS_EST_ETG_COD"));
  }

  @Test
  public void laInscripcionRetroactivaSeOfreceAUnaDemandaInscrita() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000013", "JANA");
    Map r = ejecuta("Tareas", "CONS_INSCRIPCIO_RETROACTIVA", "CONSULTA", pantalla("infoPfs", documento("10000013")));
    assertEquals("deminscripretro", datos0(r).get("accionDest"));
    // The retroactive screen carries CAM_DEM_COD_COL_ESP 43 for this Barcelona inscription.
    assertEquals("43", ((Map) datos0(r).get("infoDem")).get("CAM_DEM_COD_COL_ESP"));
    // the states the demand went through, with their entity's code
    Map estado = (Map) ((List) ((Map) datos0(r).get("infoDem")).get("EST_ANT_DEM")).get(0);
    assertEquals("C", estado.get("CAM_DEM_HIS_EST_EST_DEM"));
    assertEquals("08001", estado.get("CAM_DEM_HIS_EST_ETG_COD"));
  }

  @Test
  public void laModificacionDeLaDependenciaEconomicaLaGuarda() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000094", "PERE");
    // The economic dependency step takes flat document and answer fields, and both answers are
    // stored as sent.
    Map r = ejecuta("Tareas", "MODI_ALTRES_CAMPS", "MODI_DEP_ECON", pantalla("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "10000094",
        "CAM_PFS_LET_DOC", letra("10000094"), "CAM_DEM_Q_DEP_CARR_ECON", "S", "CAM_DEM_Q_DEP_IND_ALTR_INGR", "N"));
    assertTrue(errores(r).isEmpty());
    InfoDem dem = demanda("10000094");
    assertEquals("S", dem.get("CAM_DEM_Q_DEP_CARR_ECON"));
    assertEquals("N", dem.get("CAM_DEM_Q_DEP_IND_ALTR_INGR"));
  }

  @Test
  public void cancelarUnaDemandaLaDejaCanceladaYSePuedeVolverAInscribir() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000014", "LAURA");
    // The CANCELAR_COMPLETA consultation supplies the person and demand maps, which go back
    // unchanged in the CANCELAR_TOTALMENTE step.
    Map consultado = datos0(ejecuta("Demanda", "CANCELAR_COMPLETA", "CONSULTA", pantalla("infoPfs", documento("10000014"))));
    assertEquals("demcancconf", consultado.get("accionDest"));
    Map r = ejecuta("Demanda", "CANCELAR_COMPLETA", "CANCELAR_TOTALMENTE", pantalla("infoPfs", consultado.get("infoPfs"), "infoDem", consultado.get("infoDem")));
    assertTrue(errores(r).isEmpty());
    // After cancellation, the plain consultation reports ERDEM0078.
    assertTrue(errores(consulta("10000014")).contieneError("ERDEM0078"));
    Map otra = inscripcion("10000014", "LAURA");
    // Re-inscribing a cancelled demand needs the consulted person as infoPfs_ant and esCancelada
    // TRUE. The demand then comes back in state C.
    otra.put("infoPfs_ant", datos0(ejecuta("Tareas", "INSCRIPCION_COMPLETA", "CONSULTA", pantalla("infoPfs", documento("10000014")))).get("infoPfs"));
    otra.put("esCancelada", Boolean.TRUE);
    assertTrue(errores(ejecuta("Tareas", "INSCRIPCION_COMPLETA", "ALTA", otra)).isEmpty());
    assertEquals("C", demanda("10000014").get("CAM_DEM_EST_DEM"));
  }

  @Test
  public void laReasignacionCambiaLaEntidadQueGestiona() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000015", "MARIA");
    InfoDem dem = new InfoDem();
    dem.putAll(documento("10000015"));
    dem.put("CAM_DEM_ENT_GES_GES_NUE", "08002");
    // A reassignment with a person moves that person's demand to entity 08002, whose id is 2.
    Map r = ejecuta("Demanda", "REASIGNACION", "CONSULTA", pantalla("infoPfs", documento("10000015"), "infoDem", dem));
    assertTrue(errores(r).isEmpty());
    assertEquals("2", demanda("10000015").get("CAM_DEM_ID_ENT_GES_GES"));
    dem.remove("CAM_DEM_ID_ENT_GES_GES");
    // Repeating the move to 08002, where the demand already is, is expected to give ERDEM0138.
    assertTrue(errores(ejecuta("Demanda", "REASIGNACION", "CONSULTA", pantalla("infoPfs", documento("10000015"), "infoDem", dem))).contieneError("ERDEM0138"));
    // without a person, every demand the entity manages moves
    InfoDem todas = new InfoDem();
    todas.putAll(pantalla("CAM_DEM_ENT_GES_GES", "08002", "CAM_DEM_ENT_GES_GES_NUE", "08001"));
    // An empty person plus source and target entities moves every demand under 08002 back to
    // 08001, which brings this one back to id 1.
    assertTrue(errores(ejecuta("Demanda", "REASIGNACION", "CONSULTA", pantalla("infoPfs", new InfoPfs(), "infoDem", todas))).isEmpty());
    assertEquals("1", demanda("10000015").get("CAM_DEM_ID_ENT_GES_GES"));
    // Sending the same bulk request a second time is expected to give ERDEM0139.
    assertTrue(errores(ejecuta("Demanda", "REASIGNACION", "CONSULTA", pantalla("infoPfs", new InfoPfs(), "infoDem", todas))).contieneError("ERDEM0139"));
  }

  @Test
  public void laReasignacionSinEntidadDestinoSeRechazaYNoTocaLaDemanda() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000095", "ROSA");
    InfoDem dem = new InfoDem();
    dem.putAll(documento("10000095"));
    dem.put("CAM_DEM_ENT_GES_GES_NUE", "08001");
    // The first move targets 08001, which keeps the demand at id 1. The request without a target
    // then gives ERDEM0128, stays on the reassignment screen and leaves the entity untouched.
    assertTrue(errores(ejecuta("Demanda", "REASIGNACION", "CONSULTA", pantalla("infoPfs", documento("10000095"), "infoDem", dem))).isEmpty());
    dem.remove("CAM_DEM_ENT_GES_GES_NUE");
    Map r = ejecuta("Demanda", "REASIGNACION", "CONSULTA", pantalla("infoPfs", documento("10000095"), "infoDem", dem));
    assertTrue(errores(r).contieneError("ERDEM0128"));
    assertEquals("demreadem", datos0(r).get("accionDest"));
    assertEquals("1", demanda("10000095").get("CAM_DEM_ID_ENT_GES_GES"));
  }

  @Test
  public void elFicheroDeLaReasignacionMultipleLlevaUnaLineaPorPersona() throws Exception {
    // A null first name tests the file line that has no " + name" part.
    alta("INSCRIPCION_COMPLETA", "10000096", null); // a person with no first name
    alta("INSCRIPCION_COMPLETA", "10000097", "SARA");
    for (String num : new String[] {"10000096", "10000097"}) {
      InfoDem dem = new InfoDem();
      dem.putAll(documento(num));
      dem.put("CAM_DEM_ENT_GES_GES_NUE", "08002");
      assertTrue(errores(ejecuta("Demanda", "REASIGNACION", "CONSULTA", pantalla("infoPfs", documento(num), "infoDem", dem))).isEmpty());
    }
    InfoDem todas = new InfoDem();
    todas.putAll(pantalla("CAM_DEM_ENT_GES_GES", "08002", "CAM_DEM_ENT_GES_GES_NUE", "08001"));
    assertTrue(errores(ejecuta("Demanda", "REASIGNACION", "CONSULTA", pantalla("infoPfs", new InfoPfs(), "infoDem", todas))).isEmpty());
    // The bulk move writes FicheroAdjunto.txt in gestor1's user folder, and it is read back as
    // UTF-8.
    String fichero = new String(T3Util.getTotalBytesFichero(T3Util.getInputStream("usuarios",
        LanzadorDem.login("gestor1").getPath() + "/FicheroAdjunto.txt")), java.nio.charset.StandardCharsets.UTF_8);
    // Each line is type-number-letter, then the surnames, then " + name" only when a name exists.
    // For example, 10000096 % 23 = 18, which gives H, so the line is "1-10000096-H PUIG SOLER".
    // For 10000097 the remainder is 19, giving L, so its line is "1-10000097-L PUIG SOLER + SARA".
    assertTrue(fichero, fichero.contains("1-10000096-" + letra("10000096") + " PUIG SOLER\n"));
    assertTrue(fichero, fichero.contains("1-10000097-" + letra("10000097") + " PUIG SOLER + SARA\n"));
  }

  @Test
  public void laConsultaProtegidaSoloParaPersonasConfidenciales() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000016", "NORA");
    // A person without the confidentiality flag is refused with PFS_NO_PROTEGIDA.
    assertTrue(errores(ejecuta("Demanda", "CONSULTAR_DMD_PROTEGIDA", "CONSULTA", pantalla("infoPfs", documento("10000016")))).contieneError("PFS_NO_PROTEGIDA"));
    Map pantalla = inscripcion("10000017", "OLGA");
    List condiciones = new ArrayList();
    condiciones.add(pantalla("CAM_PFS_COD_COL_PRO", "05", "CAM_ESTADO", "3"));
    ((InfoPfs) pantalla.get("infoPfs")).putAll(pantalla("CAM_PFS_IND_CONF", "S", "AGR_PFS_COL_PRO", condiciones));
    ejecuta("Tareas", "INSCRIPCION_COMPLETA", "ALTA", pantalla);
    Map r = ejecuta("Demanda", "CONSULTAR_DMD_PROTEGIDA", "CONSULTA", pantalla("infoPfs", documento("10000017")));
    assertEquals("demconsprot", datos0(r).get("accionDest"));
    List entidades = (List) ((Map) datos0(r).get("infoDem")).get("AGR_ENT_GES_CON_ESP");
    // The protected consultation lists the entities handling the case, first 08002.
    assertEquals("08002", ((Map) entidades.get(0)).get("CAM_SEG_ETG_COD"));
  }

  @Test
  public void laBusquedaPorNombreEnLaCAYEnElSistemaNacional() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000018", "PAULA");
    // CAM_DEM_SEL_CA "S" limits the search to the community, so the match comes back at once with
    // CAM_PFS_IND_EXI_DEM "S".
    Map dem = pantalla("CAM_DEM_SEL_CAF", "N", "CAM_DEM_SEL_CA", "S");
    InfoDem infoDem = new InfoDem();
    infoDem.putAll(dem);
    InfoPfs nombre = new InfoPfs();
    nombre.putAll(pantalla("CAM_PFS_NOM", "paula", "CAM_PFS_APE_1", "Puig"));
    Map r = ejecuta("Demanda", "CONSULTAR_POR_NOMBRE", "CONSULTA", pantalla("infoPfs", nombre, "infoDem", infoDem));
    assertEquals("demconsdema", datos0(r).get("accionDest"));
    assertEquals("S", ((Map) datos0(r).get("infoPfs")).get("CAM_PFS_IND_EXI_DEM"));
    // outside the community the national system answers later, in a file
    infoDem.put("CAM_DEM_SEL_CA", "N");
    assertTrue(errores(ejecuta("Demanda", "CONSULTAR_POR_NOMBRE", "CONSULTA", pantalla("infoPfs", nombre, "infoDem", infoDem))).contieneError("IRPFS0014"));
    // The pending national searches come back as a list, and the search just queued is the last
    // one.
    List busquedas = (List) datos0(ejecuta("Demanda", "CONSULTAR_POR_NOMBRE", "CONSULTA_DMD_NOMBRE_APELLIDOS_SEPE", new HashMap())).get("aInfoPfsParam");
    Map busqueda = (Map) busquedas.get(busquedas.size() - 1);
    // List.of is immutable, so it is copied into an ArrayList before being sent as the request
    // parameters.
    Map parametros = pantalla("aParametresConsulta", new ArrayList(List.of(busqueda)));
    List personas = (List) datos0(ejecuta("Demanda", "CONSULTAR_POR_NOMBRE", "CONSULTA_DMD_NOMBRE_APELLIDOS_LEER_FICHERO", parametros)).get("aInfoPfs");
    assertEquals("10000018", ((Map) personas.get(0)).get("CAM_PFS_NUM_DOC"));
    ejecuta("Demanda", "CONSULTAR_POR_NOMBRE", "BORRADO_DMD_NOMBRE_APELLIDOS_SEPE", parametros);
    // Deleting the search must also remove its result file at CAM_RUT_FIC_LLI.
    assertFalse(new java.io.File((String) busqueda.get("CAM_RUT_FIC_LLI")).exists());
  }

  @Test
  public void laConsultaRemotaPreguntaAlSistemaNacional() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000019", "QUIM");
    // The remote consultation answers with an InfoDem whose procedencia is PROCEDENCIA_SEPE.
    Map r = ejecuta("Demanda", "CONS_DEMA_IDEN_REMOTO", "CONSULTA_REMOTA", pantalla("infoPfs", documento("10000019")));
    InfoDem remota = (InfoDem) datos0(r).get("infoDem");
    assertEquals("PROCEDENCIA_SEPE", remota.getProcedencia());
    assertEquals("C", remota.get("CAM_DEM_EST_DEM"));
    // a person whose demand the national system lacks
    try (Connection con = FactoriaConexiones.getConnection(true); Statement st = con.createStatement()) {
      // Deleting this person's row from SIS_DEMANDA leaves the national copy without the demand.
      // This row is not restored.
      st.executeUpdate("DELETE FROM SIS_DEMANDA WHERE CAM_PFS_NUM_DOC = '10000019'");
    }
    assertTrue(errores(ejecuta("Demanda", "CONS_DEMA_IDEN_REMOTO", "CONSULTA_REMOTA", pantalla("infoPfs", documento("10000019")))).contieneError(DemandaNacional.NO_EXISTE));
  }

  // ---- rules the jobs rest on ----

  @Test
  public void elUltimoContratoEsElMasReciente() throws Exception {
    // The contract rows exist only inside this user transaction, which is rolled back before the
    // asserts. The returned InfoContrato objects were already read by then, so no other test sees
    // contracts for P1.
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    try (Statement st = FactoriaConexiones.getConnection(false).createStatement()) {
      st.executeUpdate("INSERT INTO CTR_CONTRATO (CAM_PFS_COD, CAM_CTR_NUM, CAM_CTR_FEC_INI, CAM_CTR_TIP) VALUES ('P1', 'A', DATE '2024-01-10', '100')");
      st.executeUpdate("INSERT INTO CTR_CONTRATO (CAM_PFS_COD, CAM_CTR_NUM, CAM_CTR_FEC_INI, CAM_CTR_TIP) VALUES ('P1', 'B', DATE '2025-06-01', '401')");
    }
    EJBFachadaContrato fachada = new EJBFachadaContrato();
    // Of the two contracts for P1, the one with the later start date (B, 2025-06-01) is returned,
    // and its date comes back formatted as dd/MM/yyyy.
    InfoContrato ultimo = fachada.consultaUltimoContratoDemanda(null, "P1");
    // A person with no contracts still gets an InfoContrato, but with getExiste() false and no
    // contract number.
    InfoContrato ninguno = fachada.consultaUltimoContratoDemanda(null, "P2");
    ut.rollback();
    assertEquals("B", ultimo.get("CAM_CTR_NUM"));
    assertEquals("01/06/2025", ultimo.get("CAM_CTR_FEC_INI"));
    assertFalse(ninguno.getExiste());
    assertNull(ninguno.get("CAM_CTR_NUM"));
  }

  @Test
  public void losDocumentosSeValidanPorSuLetraDeControl() throws Exception {
    SesionUsuario tv = LanzadorDem.login("gestor1");
    // For 12345678 the letra table gives Z (remainder 14), and that is the accepted letter. The
    // other cases reject a wrong letter, seven digits, an unknown type 9, and type 2 with a
    // leading A where X is accepted.
    assertTrue(UtilesPfs.validaIdPfs(tv, "1", "12345678", "Z"));
    assertFalse(UtilesPfs.validaIdPfs(tv, "1", "12345678", "A"));
    assertFalse(UtilesPfs.validaIdPfs(tv, "1", "1234567", "Z"));
    assertTrue(UtilesPfs.validaIdPfs(tv, "2", "X1234567", "L"));
    assertFalse(UtilesPfs.validaIdPfs(tv, "2", "A1234567", "L"));
    assertFalse(UtilesPfs.validaIdPfs(tv, "9", "12345678", "Z"));
  }

  @Test
  public void laDiversidadFuncionalConcuerdaConLaDiscapacidad() {
    InfoDem sin = new InfoDem();
    InfoDem con = new InfoDem();
    List discapacidades = new ArrayList();
    discapacidades.add(pantalla("CAM_DEM_COD_DIS", "2100", "CAM_ESTADO", "3"));
    con.put("AGR_DEM_DIS", discapacidades);
    // The return codes go as follows: 0 with no flag and no disabilities; 1 with flag S and none;
    // 3 with flag N against an active row marked "3"; 2 with flag X.
    assertEquals(0, UtilesDem.validaDiversitatVSDiscapacitat(sin, null, null));
    sin.put("CAM_DEM_IND_DIV", "S");
    con.put("CAM_DEM_IND_DIV", "N");
    assertEquals(1, UtilesDem.validaDiversitatVSDiscapacitat(sin, null, null));
    assertEquals(3, UtilesDem.validaDiversitatVSDiscapacitat(con, null, null));
    con.put("CAM_DEM_IND_DIV", "X");
    assertEquals(2, UtilesDem.validaDiversitatVSDiscapacitat(con, null, null));
    ((Map) discapacidades.get(0)).put("CAM_ESTADO", "2");
    con.put("CAM_DEM_IND_DIV", "N");
    assertEquals(0, UtilesDem.validaDiversitatVSDiscapacitat(con, null, null));
  }

  @Test
  public void unaInscripcionConUnaDiscapacidadQueNoConcuerdaNoSeGuarda() throws Exception {
    Map pantalla = inscripcion("10000021", "SARA");
    ((InfoDem) pantalla.get("infoDem")).put("CAM_DEM_IND_DIV", "S");
    Map r = ejecuta("Tareas", "INSCRIPCION_COMPLETA", "ALTA", pantalla);
    assertTrue(errores(r).contieneError("ERDEM0618"));
    assertFalse(demanda("10000021").getExiste());
  }

  @Test
  public void unaConsultaDeAlumnoDeUnCursoDeFormacionDeLaEntidadLlevaASuModificacion() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000091", "ROSA");
    String hoy = new net.intermediacion.clases.fecha.Fecha().getFechaCorta();
    net.obj.InfoSerRec curso = new net.obj.InfoSerRec();
    curso.putAll(pantalla("CAM_DEM_ENT_GES_SER", "08001", "CAM_DEM_VIA_FIN_SER", "109", "CAM_DEM_COD_SER", "200", // 200: occupational training (SERVICIO-FORMACIO)
        "CAM_DEM_FEC_INI_SER", hoy, "CAM_DEM_FEC_FIN_SER", hoy));
    Map doc = pantalla("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "10000091", "CAM_PFS_LET_DOC", letra("10000091"));
    // Registering a training service (code 200) for today under entity 08001 makes the student
    // consultation go to the modification screen instead of erroring.
    assertTrue(errores(ejecuta("Tareas", "REGISTRAR_SERVICIO_RECIBIDO", "PROCESAR_SERVICIO_RECIBIDO",
        pantalla("infoSerRec", curso, "aInfoDemSal", new ArrayList(List.of(doc))))).isEmpty());
    Map r = ejecuta("Tareas", "MODIFICAR_ALUMNO", "CONSULTA_ALUMNO", pantalla("infoPfs", documento("10000091")));
    assertTrue(errores(r).isEmpty());
    assertEquals("demmodi", datos0(r).get("accionDest"));
  }

  @Test
  public void unaModificacionQueBorraFechasDeRenovacionGuardaLasQueQuedan() throws Exception {
    alta("INSCRIPCION_COMPLETA", "10000092", "MARC");
    Map pantalla = modificacion("10000092");
    List fechas = ((InfoDem) pantalla.get("infoDem")).getProximaRenovacion();
    ((Map) fechas.get(0)).put("CAM_ESTADO", "2");
    fechas.add(new HashMap(pantalla("CAM_DEM_FEC_PRO_REN_SIC", "15/03/2030 00:00", "CAM_ESTADO", "3")));
    assertTrue(errores(ejecuta("Tareas", "MODIFICAR", "MODIFICACION", pantalla)).isEmpty());
    List guardadas = demanda("10000092").getProximaRenovacion();
    assertEquals(1, guardadas.size());
    assertEquals("15/03/2030 00:00", ((Map) guardadas.get(0)).get("CAM_DEM_FEC_PRO_REN_SIC"));
    assertEquals("0", ((Map) guardadas.get(0)).get("CAM_ESTADO"));
  }

  @Test
  public void unaEntidadQueNoEstaEnVigorNoInscribeYLaDemandaVaALaQueAtiendeSuDiscapacidad() throws Exception {
    try (Connection c = FactoriaConexiones.getConnection(true); Statement st = c.createStatement()) {
      // The parameter is reset to 0 in the finally block, so later tests run with routing off even
      // if an assertion here fails.
      st.executeUpdate("UPDATE PARAMETRO SET VALOR = '1' WHERE NOMBRE = 'DMD_VIN_INS_DMD_ESP'"); // routing by kind of demand on
    }
    try {
      Map pantalla = inscripcion("10000093", "JORDI");
      ((InfoDem) pantalla.get("infoDem")).put("AGR_DEM_DIS", new ArrayList(List.of(new HashMap(pantalla("CAM_DEM_COD_DIS", "2100", "CAM_DEM_GRA_DIS", "33", "CAM_ESTADO", "3")))));
      // A request is built by hand here because ejecuta always logs in as gestor1, and this case
      // needs sscc1.
      Map p = new HashMap(pantalla("entrada", "Tareas", "login", "sscc1", "modulo", "DEM", "proceso", "INSCRIPCION_COMPLETA", "accion", "", "clave", "ALTA"));
      p.put("datos", new ArrayList(List.of(pantalla)));
      Map r = LanzadorDem.ejecuta(p); // sscc1's entity 50 has no period in force; entity 2 attends disability 2100
      assertTrue(errores(r).contieneError("ERDEM0004"));
      // Besides the ERDEM0004 error, the response carries IRDEM0003 among its informative
      // messages. The demand for 10000093 is not stored.
      assertTrue(((InfoError) r.get("informativos")).contieneError("IRDEM0003"));
      assertFalse(demanda("10000093").getExiste());
    } finally {
      try (Connection c = FactoriaConexiones.getConnection(true); Statement st = c.createStatement()) {
        st.executeUpdate("UPDATE PARAMETRO SET VALOR = '0' WHERE NOMBRE = 'DMD_VIN_INS_DMD_ESP'");
      }
    }
  }
}

/*
 * Drives the demand-situation features through the request entry point `pide` and checks what each
 * request stores and returns. Each test creates persons and demands, sends a task and command,
 * then reads the stored demand back with `leida`, checking situation, cause, history rows,
 * destination screen or error codes. A response is a map whose "errores" entry is an InfoError and
 * whose "datos" list carries results in its first element. All tests share one named in-memory
 * database that is kept for the whole run, so rows from earlier tests stay visible. The static
 * counter gives every created demand a document number no other test uses.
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

import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;
import local.seguridad.SesionUsuario;
import local.util.FactoriaConexiones;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import org.junit.BeforeClass;
import org.junit.Test;

public class SituacionAdministrativaTest {
  /**
   * Next document number for `demanda`. It is only incremented, never reset, so numbers stay
   * unique while the shared database keeps earlier rows. The fixed numbers used elsewhere
   * (41000001, and 49999996 to 49999999 for persons expected not to exist) lie far above the range
   * the counter reaches here.
   */
  private static int siguiente = 30000000;

  @BeforeClass
  public static void baseDeDatos() {
    // Runs once, before any test method of the class. With H2's DB_CLOSE_DELAY=-1 the named
    // in-memory database lives until the JVM exits, even when no connection is open. Every test
    // therefore sees the rows left by the tests before it.
    System.setProperty("dem.db.url", "jdbc:h2:mem:situacionadministrativa;DB_CLOSE_DELAY=-1");
  }

  /**
   * Builds only the identifying triple: document type "1", the given number and letter "A". Every
   * person here shares type and letter, so the number alone tells persons apart. The same map
   * serves as data for a new person and as the lookup key in requests.
   */
  private static InfoPfs pfs(String num) {
    InfoPfs p = new InfoPfs();
    p.put("CAM_PFS_TIP_DOC", "1");
    p.put("CAM_PFS_NUM_DOC", num);
    p.put("CAM_PFS_LET_DOC", "A");
    return p;
  }

  /** A person and the demand a complete inscription leaves (in alta, complete), with the fields given (under ERRORES the data tier's errors); its document number. */
  private static String demanda(Object... campos) throws Exception {
    // Passes false, so the demand is written directly rather than through the inscription.
    return demanda(false, campos);
  }

  /** As demanda, the demand stored by the inscription itself (EJBFachadaDemanda.altaCompleta). */
  private static String inscrita() throws Exception {
    return demanda(true, new Object[0]);
  }

  /**
   * Shared builder. It fills default person and demand data, applies the overrides, saves the
   * person and then the demand, all in one user transaction. It returns the new document number.
   */
  private static String demanda(boolean inscripcion, Object[] campos) throws Exception {
    // Post-increment: the first call yields "30000000" and the next "30000001".
    String num = String.valueOf(siguiente++);
    // The session is passed to the person save and to the inscription, so both writes run under
    // this login.
    SesionUsuario s = LanzadorDem.login("gestor1");
    // Both the person and demand writes happen between begin and the commit at the end, and become
    // visible together.
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    InfoPfs p = pfs(num);
    // "NOM" and "COGNOM" are the names the permission-deregistration test later expects inside the
    // message lines.
    p.putAll(dato("CAM_PFS_NOM", "NOM", "CAM_PFS_APE_1", "COGNOM", "CAM_PFS_FEC_NAC", "01/01/1980", "CAM_PFS_SEX", "1",
        "CAM_PFS_PAI_RES", "724", "CAM_PFS_MUN_RES", "08019", "CAM_PFS_CPS_RES", "08001"));
    InfoDem d = new InfoDem();
    // Defaults: state C, situation A with cause 706, all dates dias(-40), and managing entity id
    // "1", code "08001", unit "0801". Several tests assert these values: the CV test expects A/706
    // and the entity test expects "1" and "08001".
    d.putAll(dato("CAM_DEM_EST_DEM", "C", "CAM_DEM_COD_SIT_ACT", "A", "CAM_DEM_CAU_SIT_ACT", "706", "CAM_DEM_FEC_INI_SAD", dias(-40),
        "CAM_DEM_FEC_INI_CAU_SAD", dias(-40), "CAM_DEM_FEC_REA_CAU_SAD", dias(-40), "CAM_DEM_FEC_INS", dias(-40),
        "CAM_DEM_ID_ENT_GES_IA", "1", "CAM_DEM_ENT_GES_IA", "08001", "CAM_DEM_UAG_INS", "0801", "CAM_DEM_ID_ENT_GES_CAP_SIT", "1",
        "CAM_DEM_ENT_GES_CAP_SIT", "08001", "CAM_DEM_UAG_CAP_SIT", "0801"));
    // A single renewal row at dias(60). The blocking tests depend on it: a block period of
    // dias(50) to dias(70) contains it, and dias(1) to dias(20) does not.
    List ren = new ArrayList();
    ren.add(dato("CAM_DEM_FEC_PRO_REN_SIC", dias(60)));
    d.put("AGR_DEM_PRO_REN_SIC", ren);
    // Overrides come in key/value pairs, so campos must have even length; an odd length fails on
    // the missing value. Keys starting with CAM_PFS go to the person and ERRORES goes to
    // setErrores. Any other key goes into the demand, replacing a default or even the renewal
    // list. For example, ("CAM_PFS_NOM", null) clears the person's first name.
    for (int i = 0; i < campos.length; i += 2) {
      String k = (String) campos[i];
      if (k.startsWith("CAM_PFS")) p.put(k, campos[i + 1]);
      else if (k.equals("ERRORES")) d.setErrores(campos[i + 1]);
      else d.put(k, campos[i + 1]);
    }
    // The person is saved first. Neither pfs nor the defaults set CAM_PFS_COD, so the code copied
    // next is whatever p holds after this save.
    FactoriaPersonaFisica.getFachadaPfs().grabaPersonaFisica(p, s);
    // Copies the person's code and identifying triple into the demand, tying the demand to the
    // person just stored.
    for (String k : new String[] {"CAM_PFS_COD", "CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) d.put(k, p.get(k));
    // Inscription path: altaCompleta must return no errors, or the assertion fails. Otherwise the
    // demand, including any ERRORES set above, is written directly through DemandaModificaciones.
    if (inscripcion) assertTrue(new EJBFachadaDemanda().altaCompleta(d, false, false, s).getErrores().isEmpty());
    else DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
    ut.commit();
    return num;
  }

  /**
   * Returns the stored demand's list under clave, or a new empty list when the key is absent.
   * Callers can then use size and isEmpty even when no row was ever written.
   */
  private static List historial(String num, String clave) throws Exception {
    List l = (List) leida(num).get(clave);
    return l == null ? new ArrayList() : l;
  }

  /** The demand's document, once the national system holds the rows as the person's history of situation. */
  private static InfoDem historialNacional(String num, Map... filas) throws Exception {
    // The demand carries only the person's triple. It goes to ALTA_HISTORIALS_REMOT with history
    // type "01" and the rows wrapped in a mutable list. The response is not checked, and the
    // returned demand is reused as infoDem in later requests. List.of rejects null rows.
    InfoDem dem = new InfoDem();
    dem.putAll(pfs(num));
    pide("Demanda", "ALTA_HISTORIALS_REMOT", "ALTA_HISTORIALS_REMOT", dato("InfoDem", dem, "CAM_DEM_HIST_TIP", "01", "historiales", new ArrayList(List.of(filas))));
    return dem;
  }

  /**
   * A response without an "errores" entry yields null here, and callers would then fail on isEmpty
   * or contieneError.
   */
  private static InfoError errores(Map respuesta) {
    return (InfoError) respuesta.get("errores");
  }

  /**
   * Results of a request sit in the first element of its "datos" list.
   */
  private static Map datos0(Map respuesta) {
    return (Map) ((List) respuesta.get("datos")).get(0);
  }

  /**
   * Full inscription, then consultation and change of situation through CAMBIO_SITUACION, and
   * finally a lookup of a person that does not exist. The number 41000001 is fixed, so no other
   * test may use it, because the database keeps the row.
   */
  @Test
  public void elCambioDeSituacionDeUnaDemandaInscritaLaDaDeBajaYLoGuardaEnSuHistorial() throws Exception {
    InfoPfs persona = pfs("41000001");
    persona.putAll(dato("CAM_PFS_NOM", "ANNA", "CAM_PFS_APE_1", "PUIG", "CAM_PFS_FEC_NAC", "15/03/1990", "CAM_PFS_SEX", "2",
        "CAM_PFS_PAI_RES", "724", "CAM_PFS_CPS_RES", "08001", "CAM_PFS_MUN_RES", "08019"));
    InfoDem alta = new InfoDem();
    // The inscription date is today's short date from Fecha.
    alta.putAll(dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "41000001", "CAM_PFS_LET_DOC", "A",
        "CAM_DEM_FEC_INS", new Fecha().getFechaCorta(), "CAM_DEM_COD_SIT_LAB_ACT", "01"));
    // contemplarAdv "N" and an empty previous person go with the inscription data.
    assertTrue(errores(pide("Tareas", "INSCRIPCION_COMPLETA", "ALTA",
        dato("contemplarAdv", "N", "infoPfs", persona, "infoPfs_ant", new InfoPfs(), "infoDem", alta))).isEmpty());

    // A consultation by the triple alone must land on screen demcambsitu with the demand still in
    // situation A.
    Map consulta = pide("Tareas", "CAMBIO_SITUACION", "CONSULTA", dato("infoPfs", pfs("41000001")));
    assertTrue(errores(consulta).isEmpty());
    assertEquals("demcambsitu", datos0(consulta).get("accionDest"));
    InfoDem dem = (InfoDem) datos0(consulta).get("infoDem");
    assertEquals("A", dem.get("CAM_DEM_COD_SIT_ACT"));

    // The target situation travels in the _NUE fields of the consulted demand: B with cause 100
    // from dias(0), realised on dias(-1).
    dem.putAll(dato("CAM_DEM_COD_SIT_ACT_NUE", "B", "CAM_DEM_CAU_SIT_ACT_NUE", "100", "CAM_DEM_FEC_INI_SAD_NUE", dias(0),
        "CAM_DEM_FEC_INI_CAU_SAD_NUE", dias(0), "CAM_DEM_FEC_REA_CAU_SAD_NUE", dias(-1)));
    Map cambio = pide("Tareas", "CAMBIO_SITUACION", "CAMBIO_SIT_ADM", dato("infoPfs", pfs("41000001"), "infoDem", dem));
    assertTrue(errores(cambio).isEmpty());
    assertEquals("demcambsituinfo", datos0(cambio).get("accionDest"));
    InfoDem nueva = leida("41000001");
    assertEquals("B", nueva.get("CAM_DEM_COD_SIT_ACT"));
    List his = (List) nueva.get("AGR_DEM_HIS_SIT_ADM");
    // The last element of the history list is taken as the newest row.
    Map ultima = (Map) his.get(his.size() - 1);
    assertEquals("B", ultima.get("CAM_DEM_HIS_SIT_ADM_COD_SIT"));
    assertEquals("100", ultima.get("CAM_DEM_HIS_SIT_ADM_CAU_SIT"));

    // 49999999 was never created, so the consultation reports ERPFS0048.
    assertTrue(errores(pide("Tareas", "CAMBIO_SITUACION", "CONSULTA", dato("infoPfs", pfs("49999999")))).contieneError("ERPFS0048"));
  }

  @Test
  public void elCambioMultipleConsultaYCambiaVariasDemandasYElDeOtrosSistemasUna() throws Exception {
    // Two fresh demands plus a number no person has. aInfoDemSal answers by position: null for a
    // usable demand, or a message text such as "PFS NO EXISTE" for the third.
    String a = demanda(), b = demanda();
    Map consulta = pide("Tareas", "CAMBIO_SITUACION_MULTIPLE", "CONSULTA",
        dato("listaIdDem", new ArrayList(List.of(pfs(a), pfs(b), pfs("49999998")))));
    List sal = (List) datos0(consulta).get("aInfoDemSal");
    assertEquals(3, sal.size());
    assertNull(sal.get(0));
    assertEquals("PFS NO EXISTE", sal.get(2));

    List dems = new ArrayList(), personas = new ArrayList();
    // Each demand is read back whole and marked with cambios "S". Its target is S/300 with
    // suspension ending dias(90). The persons list is built in the same order, so index i of both
    // lists refers to one person.
    for (String n : new String[] {a, b}) {
      InfoDem d = leida(n);
      d.putAll(dato("cambios", "S", "CAM_DEM_COD_SIT_ACT_NUE", "S", "CAM_DEM_CAU_SIT_ACT_NUE", "300",
          "CAM_DEM_FEC_REA_CAU_SAD_NUE", dias(0), "CAM_DEM_FEC_FIN_SUS_NUE", dias(90)));
      dems.add(d);
      InfoPfs p = pfs(n);
      p.putAll(dato("CAM_PFS_PAI_RES", "724", "CAM_PFS_MUN_RES", "08019", "CAM_PFS_CPS_RES", "08001"));
      personas.add(p);
    }
    Map cambio = pide("Tareas", "CAMBIO_SITUACION_MULTIPLE", "CAMBIO_SIT_ADM", dato("infoDem", dems, "infoPfs", personas));
    assertTrue(errores(cambio).isEmpty());
    assertEquals("S", leida(a).get("CAM_DEM_COD_SIT_ACT"));
    assertEquals("300", leida(b).get("CAM_DEM_CAU_SIT_ACT"));

    // This command takes the triple and the new situation B/100 in the plain fields, not in _NUE
    // fields. The same map is then reused with only the number changed, to a person that does not
    // exist, which reports ERPFS0048.
    Map oracle = dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", a, "CAM_PFS_LET_DOC", "A", "CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100");
    assertTrue(errores(pide("Tareas", "CAMBIO_SITUACION_MULTIPLE", "CAMBIO_ORACLE", oracle)).isEmpty());
    assertEquals("B", leida(a).get("CAM_DEM_COD_SIT_ACT"));
    oracle.put("CAM_PFS_NUM_DOC", "49999997");
    assertTrue(errores(pide("Tareas", "CAMBIO_SITUACION_MULTIPLE", "CAMBIO_ORACLE", oracle)).contieneError("ERPFS0048"));
  }

  /** A cancelled demand before a valid one still sends the whole list to the screen of the invalid demands. */
  @Test
  public void elCambioMultipleConUnaDemandaCanceladaAntesDeUnaValidaVaALaPantallaDeErrores() throws Exception {
    // State N is what the consultation reports as "DEM CANCELADA".
    String cancelada = demanda("CAM_DEM_EST_DEM", "N"), valida = demanda();
    Map consulta = pide("Tareas", "CAMBIO_SITUACION_MULTIPLE", "CONSULTA",
        dato("listaIdDem", new ArrayList(List.of(pfs(cancelada), pfs(valida)))));
    assertEquals("DEM CANCELADA", ((List) datos0(consulta).get("aInfoDemSal")).get(0));
    // The destination is the identification screen, even though the second demand in the list is
    // valid.
    assertEquals("demcambsitumultiden", datos0(consulta).get("accionDest"));
  }

  /** A demand the user has no privileges on does not make the next demand with another error count as one too. */
  @Test
  public void enElCambioMultipleLaFaltaDePrivilegiosDeUnaDemandaNoPasaALaSiguiente() throws Exception {
    // ERRORES puts the listed codes on the stored demand. ERADM0291 is reported as "NO TIENE
    // PRIVILEGIOS", while the other error code leaves its position null, so it does not block the
    // change.
    String sinPrivilegios = demanda("ERRORES", List.of("ERADM0291")), conError = demanda("ERRORES", List.of("ERROR GENERAL DATOS"));
    Map consulta = pide("Tareas", "CAMBIO_SITUACION_MULTIPLE", "CONSULTA",
        dato("listaIdDem", new ArrayList(List.of(pfs(sinPrivilegios), pfs(conError)))));
    List sal = (List) datos0(consulta).get("aInfoDemSal");
    assertEquals("NO TIENE PRIVILEGIOS", sal.get(0));
    assertNull(sal.get(1));
  }

  /** Each automatic process changes the demand its rule selects and leaves the other one as it was. */
  @Test
  public void losProcesosAutomaticosSoloCambianLasDemandasQueSuReglaSelecciona() throws Exception {
    // Each row holds the process name, overrides for a demand its rule must pick, overrides for
    // one it must leave, and the expected situation and cause. For BAJA_NO_RENOV_DEM, renewal at
    // dias(-10) is picked and dias(-1) is not. For SUSP_FIN_DISPONIB both end availability at
    // dias(-1) and only the cause differs, 150 against 250. For BAIXA_COM_REN, expiry at dias(-9)
    // is picked and dias(-3) is not.
    Object[][] casos = {
        {"CAMBIO_AUTO_ALTA_FIN_SUSP", new Object[] {"CAM_DEM_COD_SIT_ACT", "S", "CAM_DEM_CAU_SIT_ACT", "300", "CAM_DEM_FEC_FIN_SUS", dias(-2)},
            new Object[] {"CAM_DEM_COD_SIT_ACT", "S", "CAM_DEM_CAU_SIT_ACT", "300", "CAM_DEM_FEC_FIN_SUS", dias(20)}, "A", "707"},
        {"CAMBIO_AUTO_BAJA_NO_RENOV_DEM", new Object[] {"AGR_DEM_PRO_REN_SIC", new ArrayList(List.of(dato("CAM_DEM_FEC_PRO_REN_SIC", dias(-10))))},
            new Object[] {"AGR_DEM_PRO_REN_SIC", new ArrayList(List.of(dato("CAM_DEM_FEC_PRO_REN_SIC", dias(-1))))}, "B", "071"},
        {"CAMBIO_AUTO_BAJA_FIN_DISPONIB", new Object[] {"CAM_DEM_FEC_FIN_DIS", dias(-1)}, new Object[] {"CAM_DEM_FEC_FIN_DIS", dias(30)}, "B", "035"},
        {"CAMBIO_AUTO_SUSP_FIN_DISPONIB", new Object[] {"CAM_DEM_COD_SIT_ACT", "S", "CAM_DEM_CAU_SIT_ACT", "150", "CAM_DEM_FEC_FIN_DIS", dias(-1)},
            new Object[] {"CAM_DEM_COD_SIT_ACT", "S", "CAM_DEM_CAU_SIT_ACT", "250", "CAM_DEM_FEC_FIN_DIS", dias(-1)}, "S", "250"},
        {"CAMBIO_AUTO_BAJA_FIN_PER_ERE", new Object[] {"CAM_DEM_FEC_FIN_ERE", dias(-1)}, new Object[] {"CAM_DEM_FEC_FIN_ERE", dias(30)}, "B", "017"},
        {"CAMBIO_AUTO_BAJA_DEM_INCOMPL", new Object[] {"CAM_DEM_EST_DEM", "I"}, new Object[] {"CAM_DEM_EST_DEM", "I", "CAM_DEM_FEC_INS", dias(-5)}, "B", "025"},
        {"CAMBIO_AUTO_BAJA_NO_RENOV_PERM", new Object[] {"CAM_PFS_TIP_AUT_ADM", "01", "CAM_PFS_FEC_CAD_AUT_ADM", dias(-1)},
            new Object[] {"CAM_PFS_TIP_AUT_ADM", "01", "CAM_PFS_FEC_CAD_AUT_ADM", dias(100)}, "B", "110"},
        {"BAIXA_COM_REN_AUT_ADM_DEM_SUSP", new Object[] {"CAM_DEM_COD_SIT_ACT", "S", "CAM_DEM_CAU_SIT_ACT", "300", "CAM_PFS_TIP_AUT_ADM", "01", "CAM_PFS_FEC_CAD_AUT_ADM", dias(-9)},
            new Object[] {"CAM_DEM_COD_SIT_ACT", "S", "CAM_DEM_CAU_SIT_ACT", "300", "CAM_PFS_TIP_AUT_ADM", "01", "CAM_PFS_FEC_CAD_AUT_ADM", dias(-3)}, "B", "110"}};
    // Each case creates its own pair of demands. Demands from earlier cases stay in the database,
    // but only the current pair is checked.
    for (Object[] caso : casos) {
      String si = demanda((Object[]) caso[1]), no = demanda((Object[]) caso[2]);
      // Snapshot before the process runs. It is compared whole with equals afterwards, so any
      // field changed on the unselected demand fails the case.
      InfoDem antes = leida(no);
      // Batch processes take an empty command and null parameters.
      Map r = pide("Tareas", (String) caso[0], "", null);
      // The message carries the process name and the full response, so a failure shows which case
      // broke.
      assertTrue(caso[0] + " " + r, errores(r).isEmpty());
      InfoDem cambiada = leida(si);
      assertEquals(caso[0] + " situacion", caso[3], cambiada.get("CAM_DEM_COD_SIT_ACT"));
      assertEquals(caso[0] + " causa", caso[4], cambiada.get("CAM_DEM_CAU_SIT_ACT"));
      List his = (List) cambiada.get("AGR_DEM_HIS_SIT_ADM");
      // The change must also append a history row whose cause is the expected one.
      assertEquals(caso[4], ((Map) his.get(his.size() - 1)).get("CAM_DEM_HIS_SIT_ADM_CAU_SIT"));
      assertEquals(caso[0] + " no seleccionada", antes, leida(no));
    }
  }

  @Test
  public void lasDemandasHistorizablesYLosPeriodosEreAcabadosSeHistorizan() throws Exception {
    // Both demands are in baja B/100. Only the one whose situation began dias(-800) becomes state
    // H; the one from dias(-100) keeps C.
    String vieja = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100", "CAM_DEM_FEC_INI_SAD", dias(-800));
    String reciente = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100", "CAM_DEM_FEC_INI_SAD", dias(-100));
    assertTrue(errores(pide("Tareas", "CAMBIO_ESTADO_HISTORIZADA", "", null)).isEmpty());
    assertEquals("H", leida(vieja).get("CAM_DEM_EST_DEM"));
    assertEquals("C", leida(reciente).get("CAM_DEM_EST_DEM"));

    // An ERE period ended at dias(-1) moves into AGR_DEM_HIS_PER_ERE with that end date, and the
    // current end field is cleared. The period still running at dias(10) adds no row.
    String acabada = demanda("CAM_DEM_FEC_INI_ERE", dias(-90), "CAM_DEM_FEC_FIN_ERE", dias(-1));
    String vigente = demanda("CAM_DEM_FEC_INI_ERE", dias(-90), "CAM_DEM_FEC_FIN_ERE", dias(10));
    assertTrue(errores(pide("Tareas", "PROC_AUTO_HISTORITZACIO_ERO", "", null)).isEmpty());
    List ere = historial(acabada, "AGR_DEM_HIS_PER_ERE");
    assertEquals(1, ere.size());
    assertEquals(dias(-1), ((Map) ere.get(0)).get("CAM_DEM_HIS_PER_ERE_FEC_FIN"));
    assertNull(leida(acabada).get("CAM_DEM_FEC_FIN_ERE"));
    assertTrue(historial(vigente, "AGR_DEM_HIS_PER_ERE").isEmpty());
  }

  @Test
  public void laConsultaDeHistorialesDevuelveLosDelTipoYPeriodoPedidosElUltimoPrimero() throws Exception {
    // Three stored rows dated 2020, June 2024 and September 2024.
    List his = new ArrayList();
    his.add(dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "001", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/01/2020", "CAM_DEM_HIS_SIT_ADM_NUM_SEC", "1"));
    his.add(dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "S", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "300", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/06/2024", "CAM_DEM_HIS_SIT_ADM_NUM_SEC", "2"));
    his.add(dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "707", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/09/2024", "CAM_DEM_HIS_SIT_ADM_NUM_SEC", "3"));
    String num = demanda("AGR_DEM_HIS_SIT_ADM", his);
    // CAM_DEM_HIST is a nested map of selection flags, and CAM_DEM_SEL_HIST_ADM "S" asks for the
    // situation history. With start 01/01/2024 and an empty end, the 2020 row is left out and the
    // other two come back newest first: 707, then 300.
    Map r = pide("Demanda", "CONSULTAR_HISTORIALES_DEMANDA", "CONSULTA", dato("infoPfs", pfs(num),
        "CAM_DEM_HIST", dato("CAM_DEM_SEL_HIST_ADM", "S"), "CAM_DEM_SEL_HIST_INI", "01/01/2024", "CAM_DEM_SEL_HIST_FIN", ""));
    assertTrue(errores(r).isEmpty());
    assertEquals("demhist", datos0(r).get("accionDest"));
    List filas = (List) ((Map) datos0(r).get("historiales")).get("AGR_DEM_HIS_SIT_ADM");
    assertEquals(2, filas.size());
    assertEquals("707", ((Map) filas.get(0)).get("CAM_DEM_HIS_SIT_ADM_CAU_SIT"));
    assertEquals("300", ((Map) filas.get(1)).get("CAM_DEM_HIS_SIT_ADM_CAU_SIT"));

    // An empty selection map with no dates yields ERDEM0190 and the identification screen
    // demhistiden.
    Map sinTipo = pide("Demanda", "CONSULTAR_HISTORIALES_DEMANDA", "CONSULTA", dato("infoPfs", pfs(num),
        "CAM_DEM_HIST", new HashMap(), "CAM_DEM_SEL_HIST_INI", "", "CAM_DEM_SEL_HIST_FIN", ""));
    assertTrue(errores(sinTipo).contieneError("ERDEM0190"));
    assertEquals("demhistiden", datos0(sinTipo).get("accionDest"));
  }

  /** On a day between its inscription and its baja, the demand as it stood then is in the situation it was inscribed in. */
  @Test
  public void laDemandaDeUnDiaEntreLaInscripcionYLaBajaEstaEnLaSituacionDeLaInscripcion() throws Exception {
    // Inscribed through altaCompleta with the default dias(-40) dates, then moved to baja at
    // dias(-10). The CV request for dias(-20) falls between the two, so the demand as it stood
    // then still shows A/706.
    String num = inscrita();
    InfoDem dem = (InfoDem) datos0(pide("Tareas", "CAMBIO_SITUACION", "CONSULTA", dato("infoPfs", pfs(num)))).get("infoDem");
    dem.putAll(dato("CAM_DEM_COD_SIT_ACT_NUE", "B", "CAM_DEM_CAU_SIT_ACT_NUE", "100", "CAM_DEM_FEC_INI_SAD_NUE", dias(-10),
        "CAM_DEM_FEC_INI_CAU_SAD_NUE", dias(-10), "CAM_DEM_FEC_REA_CAU_SAD_NUE", dias(-10)));
    assertTrue(errores(pide("Tareas", "CAMBIO_SITUACION", "CAMBIO_SIT_ADM", dato("infoPfs", pfs(num), "infoDem", dem))).isEmpty());

    Map cv = pide("Demanda", "EMITIR_CV", "EMITIR_CV", dato("CAM_DEM_SEL_CV", "05", "CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num,
        "CAM_PFS_LET_DOC", "A", "CAM_DEM_FEC_HIS", dias(-20)));
    assertTrue(errores(cv).isEmpty());
    Map entonces = (Map) datos0(cv).get("oInfoDem");
    assertEquals("A", entonces.get("CAM_DEM_COD_SIT_ACT"));
    assertEquals("706", entonces.get("CAM_DEM_CAU_SIT_ACT"));
  }

  @Test
  public void elBloqueoDeRenovacionSoloBloqueaLasDemandasEnAltaConRenovacionEnElPeriodoYElDesbloqueoLoLevanta() throws Exception {
    // a and b are in alta with renewal at dias(60), baja is in situation B, and fuera is used
    // later for the rejected periods. The ids list is ordered a, b, baja, so result index 0 is a
    // and index 2 is baja.
    String a = demanda(), b = demanda(), baja = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100"), fuera = demanda();
    InfoDem f = leida(fuera);
    String cod = (String) f.get("CAM_PFS_COD");
    List ids = new ArrayList(List.of(leida(a).get("CAM_PFS_COD"), leida(b).get("CAM_PFS_COD"), leida(baja).get("CAM_PFS_COD")));
    // The block runs from dias(50) to dias(70) and contains the renewal at dias(60). a gets
    // IRDEM0066 and a stored start, and b's history row records end dias(70) and next renewal
    // dias(60). baja gets ERDEM0471 and no start.
    Map r = pide("Tareas", "BLOQUEIG_RENOVACIO_DEMANDA", "MODIFICACION", dato("AGR_DEM_IDE_DEM", ids,
        "CAM_DEM_FEC_PER_INI_BLO", dias(50), "CAM_DEM_FEC_PER_FIN_BLO", dias(70)));
    List res = (List) datos0(r).get("AGR_DEM_IDE_DEM");
    assertEquals("IRDEM0066", ((Map) res.get(0)).get("CAM_DEM_EXI_REG"));
    assertEquals("ERDEM0471", ((Map) res.get(2)).get("CAM_DEM_EXI_REG"));
    assertEquals(dias(50), leida(a).get("CAM_DEM_FEC_PER_INI_BLO"));
    Map fila = (Map) historial(b, "AGR_DEM_HIS_BLQ_REN").get(0);
    assertEquals(dias(70), fila.get("CAM_DEM_HIS_BLQ_REN_FEC_FIN"));
    assertEquals(dias(60), fila.get("CAM_DEM_HIS_BLQ_REN_FEC_PROX"));
    assertNull(leida(baja).get("CAM_DEM_FEC_PER_INI_BLO"));

    // fuera's renewal at dias(60) lies outside dias(1) to dias(20), so its own result row reports
    // ERDEM0464.
    Map sinRenovacion = pide("Tareas", "BLOQUEIG_RENOVACIO_DEMANDA", "MODIFICACION", dato("AGR_DEM_IDE_DEM", new ArrayList(List.of(cod)),
        "CAM_DEM_FEC_PER_INI_BLO", dias(1), "CAM_DEM_FEC_PER_FIN_BLO", dias(20)));
    assertEquals("ERDEM0464", ((Map) ((List) datos0(sinRenovacion).get("AGR_DEM_IDE_DEM")).get(0)).get("CAM_DEM_EXI_REG"));
    // With the end at dias(200), the error comes back in the request's errores as ERDEM0462, not
    // in a result row.
    Map largo = pide("Tareas", "BLOQUEIG_RENOVACIO_DEMANDA", "MODIFICACION", dato("AGR_DEM_IDE_DEM", new ArrayList(List.of(cod)),
        "CAM_DEM_FEC_PER_INI_BLO", dias(1), "CAM_DEM_FEC_PER_FIN_BLO", dias(200)));
    assertTrue(errores(largo).contieneError("ERDEM0462"));

    // Unblocking the same ids reports ERDEM0122 for the baja demand. It clears a's start and sets
    // today as the actual end in b's history row.
    Map d = pide("Tareas", "DESBLOQUEIG_RENOVACIO_DEMANDA", "MODIFICACION", dato("AGR_DEM_IDE_DEM", ids));
    List des = (List) datos0(d).get("AGR_DEM_IDE_DEM");
    assertEquals("ERDEM0122", ((Map) des.get(2)).get("CAM_DEM_EXI_REG"));
    assertNull(leida(a).get("CAM_DEM_FEC_PER_INI_BLO"));
    assertEquals(Fecha.getFechaHoy(), ((Map) historial(b, "AGR_DEM_HIS_BLQ_REN").get(0)).get("CAM_DEM_HIS_BLQ_REN_FEC_REA_FIN"));
  }

  @Test
  public void losHistorialesRemotosSeGuardanEnElSistemaNacionalYSeIgualanEnLaDemanda() throws Exception {
    String num = demanda();
    InfoDem dem = new InfoDem();
    dem.putAll(pfs(num));
    List filas = new ArrayList(List.of(
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "S", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "300", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/06/2025"),
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "707", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/09/2025")));
    // The remote history requests report their codes in the ERRORES list inside datos, not in the
    // response's errores.
    Map alta = pide("Demanda", "ALTA_HISTORIALS_REMOT", "ALTA_HISTORIALS_REMOT", dato("InfoDem", dem, "CAM_DEM_HIST_TIP", "01", "historiales", filas));
    assertEquals(List.of(), datos0(alta).get("ERRORES"));
    // The first row changes the cause of the 01/06/2025 row to 301. The second has no cause and a
    // date the national history lacks, and exactly one ERDEM0002 comes back.
    List cambio = new ArrayList(List.of(dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "S", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "301", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/06/2025"),
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "S", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "02/02/2022")));
    Map modif = pide("Demanda", "MODIF_HISTORIALS_REMOT", "MODIF_HISTORIALS_REMOT", dato("InfoDem", dem, "CAM_DEM_HIST_TIP", "01", "historiales", cambio));
    assertEquals(List.of("ERDEM0002"), datos0(modif).get("ERRORES"));
    // Removes the 01/09/2025 row, leaving only the modified one.
    Map baixa = pide("Demanda", "BAIXA_HISTORIALS_REMOT", "BAIXA_HISTORIALS_REMOT",
        dato("InfoDem", dem, "CAM_DEM_HIST_TIP", "01", "historiales", new ArrayList(List.of(filas.get(1)))));
    assertEquals(List.of(), datos0(baixa).get("ERRORES"));

    // Equalising copies the national history into the demand. The single remaining row carries
    // cause 301, so the modification took effect despite the error on the other row. An unknown
    // person reports ERDEM0002 in errores.
    Map igualar = pide("Demanda", "IGUALAR_HISTORIALS_DMD", "", dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", "A",
        "CAM_DEM_HIST_TIP", "01", "MODULO", "DEM", "PROCESO", "IGUALAR_HISTORIALS_DMD"));
    assertTrue(errores(igualar).isEmpty());
    List local = historial(num, "AGR_DEM_HIS_SIT_ADM");
    assertEquals(1, local.size());
    assertEquals("301", ((Map) local.get(0)).get("CAM_DEM_HIS_SIT_ADM_CAU_SIT"));
    Map desconocida = pide("Demanda", "IGUALAR_HISTORIALS_DMD", "", dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "49999996", "CAM_PFS_LET_DOC", "A",
        "CAM_DEM_HIST_TIP", "01"));
    assertTrue(errores(desconocida).contieneError("ERDEM0002"));
  }
  @Test
  public void laRecuperacionDeUnaBajaLaAnulaYDevuelveLaDemandaAlAlta() throws Exception {
    String fecBaja = dias(-5);
    List his = new ArrayList();
    // The history is alta A/706 at dias(-40), then baja B/100 from fecBaja, matching the demand's
    // current situation.
    his.add(dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "706", "CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-40), "CAM_DEM_HIS_SIT_ADM_NUM_SEC", "1"));
    his.add(dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "B", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "100", "CAM_DEM_HIS_SIT_ADM_FEC_INI", fecBaja, "CAM_DEM_HIS_SIT_ADM_NUM_SEC", "2"));
    String num = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100", "CAM_DEM_FEC_INI_SAD", fecBaja, "AGR_DEM_HIS_SIT_ADM", his);
    InfoDem dem = new InfoDem();
    dem.putAll(pfs(num));
    // The consultation lands on demhist and lists both local rows under "local".
    Map consulta = pide("Tareas", "RECUP_PERIODE_BAIXA", "CMD_CONSULTA_HISTORIAL", dato("infoPfs", pfs(num), "infoDem", dem));
    assertEquals("demhist", datos0(consulta).get("accionDest"));
    assertEquals(2, ((List) ((Map) datos0(consulta).get("historiales")).get("local")).size());

    // Choosing the alta row to recover is rejected with ERDEM0002; only the baja row can be
    // recovered.
    Map mal = pide("Tareas", "RECUP_PERIODE_BAIXA", "CMD_RECUPERAR_BAJA", dato("infoPfs", pfs(num), "infoDem", dem, "historiales", new ArrayList(),
        "registrorecuperar", dato("CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-40), "CAM_DEM_HIS_SIT_ADM_COD_SIT", "A")));
    assertTrue(errores(mal).contieneError("ERDEM0002"));
    // Recovering the baja row returns the demand to A with cause 704. The annulled row, with cause
    // 100, goes to AGR_DEM_HIS_SIT_ADM_ANU, and a new last history row with cause 704 is added.
    Map r = pide("Tareas", "RECUP_PERIODE_BAIXA", "CMD_RECUPERAR_BAJA", dato("infoPfs", pfs(num), "infoDem", dem, "historiales", new ArrayList(),
        "registrorecuperar", dato("CAM_DEM_HIS_SIT_ADM_FEC_INI", fecBaja, "CAM_DEM_HIS_SIT_ADM_COD_SIT", "B")));
    assertTrue(errores(r).isEmpty());
    InfoDem recuperada = leida(num);
    assertEquals("A", recuperada.get("CAM_DEM_COD_SIT_ACT"));
    assertEquals("704", recuperada.get("CAM_DEM_CAU_SIT_ACT"));
    assertEquals("100", ((Map) historial(num, "AGR_DEM_HIS_SIT_ADM_ANU").get(0)).get("CAM_DEM_HIS_SAD_CAU_SIT_ANU"));
    List nueva = historial(num, "AGR_DEM_HIS_SIT_ADM");
    assertEquals("704", ((Map) nueva.get(nueva.size() - 1)).get("CAM_DEM_HIS_SIT_ADM_CAU_SIT"));
  }

  @Test
  public void laRecuperacionDelCambioDeSituacionReactivaUnaDemandaDeBaja() throws Exception {
    String num = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100");
    Map consulta = pide("Tareas", "CAMBIO_SITUACION", "CONSULTA", dato("infoPfs", pfs(num)));
    InfoDem dem = (InfoDem) datos0(consulta).get("infoDem");
    InfoPfs persona = (InfoPfs) datos0(consulta).get("infoPfs");
    // RECUPERACION gets the new demand and the previous one (_ant). Here the new one carries A/706
    // in the plain fields rather than in _NUE fields. The previous person is a clone of the
    // current one, so the person itself shows no change.
    InfoDem nueva = net.util.DeepClone.clone(dem);
    nueva.putAll(dato("CAM_DEM_COD_SIT_ACT", "A", "CAM_DEM_CAU_SIT_ACT", "706"));
    Map r = pide("Tareas", "CAMBIO_SITUACION", "RECUPERACION", dato("infoPfs", persona, "infoPfs_ant", net.util.DeepClone.clone(persona),
        "infoDem", nueva, "infoDem_ant", dem, "contemplarAdv", "N"));
    assertTrue(errores(r).isEmpty());
    assertEquals("demcambsituinfo", datos0(r).get("accionDest"));
    assertEquals("A", leida(num).get("CAM_DEM_COD_SIT_ACT"));
    List his = historial(num, "AGR_DEM_HIS_SIT_ADM");
    assertEquals("A", ((Map) his.get(his.size() - 1)).get("CAM_DEM_HIS_SIT_ADM_COD_SIT"));
  }

  @Test
  public void laAgrupacionDeDosPersonasCombinaSusHistorialesEnElDeLaDemandaPrevalente() throws Exception {
    // The baja person is given as PFP and the alta person as PFS, and the returned principal
    // demand is the alta person's. Each person has one history row.
    String baja = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100", "CAM_DEM_FEC_INI_SAD", dias(-10),
        "AGR_DEM_HIS_SIT_ADM", new ArrayList(List.of(dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "B", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "100", "CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-10)))));
    String alta = demanda("AGR_DEM_HIS_SIT_ADM", new ArrayList(List.of(dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "706", "CAM_DEM_HIS_SIT_ADM_FEC_INI", dias(-40)))));
    Map consulta = pide("Tareas", "DEM_AGRU_MANUAL_HIST_PREVALENT", "CONSULTA", dato("CAM_TIPO_DOC_NIF_PFP_AGRU", "1", "CAM_NUM_DOC_NIF_PFP_AGRU", baja,
        "CAM_LET_DOC_NIF_PFP_AGRU", "A", "CAM_TIPO_DOC_NIF_PFS_AGRU", "1", "CAM_NUM_DOC_NIF_PFS_AGRU", alta, "CAM_LET_DOC_NIF_PFS_AGRU", "A"));
    assertTrue(errores(consulta).isEmpty());
    Map d = datos0(consulta);
    assertEquals(alta, ((InfoDem) d.get("AGR_PFS_DEMANDA_PRINCIPAL")).get("CAM_PFS_NUM_DOC"));
    // The combined list puts the secondary rows before the principal ones. Adaptation returns both
    // rows with the A row first.
    List resu = new ArrayList();
    resu.addAll((List) d.get("AGR_HIST_SITU_ADMI_SECU"));
    resu.addAll((List) d.get("AGR_HIST_SITU_ADMI_PRIN"));
    d.put("AGR_HIST_SITU_ADMI_RESU", resu);
    Map adecuada = pide("Tareas", "DEM_AGRU_MANUAL_HIST_PREVALENT", "CMD_ADEQUACIO_VALIDACIO", new HashMap(d));
    List filas = (List) datos0(adecuada).get("AGR_HIST_SITU_ADMI_RESU");
    assertEquals(2, filas.size());
    assertEquals("A", ((Map) filas.get(0)).get("CAM_DEM_HIS_SIT_ADM_COD_SIT"));

    // Confirmation stores the combination on the principal demand: it takes the baja situation B
    // and keeps two history rows.
    Map confirmada = pide("Tareas", "DEM_AGRU_MANUAL_HIST_PREVALENT", "CMD_CONFIRMACIO", new HashMap(d));
    assertTrue(errores(confirmada).isEmpty());
    assertEquals("B", leida(alta).get("CAM_DEM_COD_SIT_ACT"));
    assertEquals(2, historial(alta, "AGR_DEM_HIS_SIT_ADM").size());

    // resu is the same list object stored in d, and new HashMap(d) copies only the map, so this
    // extra row reaches the next request. A row with only a situation code fails with ERDEM0002,
    // and a consultation with only a document type fails with ERDEM0000.
    resu.add(dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "S"));
    assertTrue(errores(pide("Tareas", "DEM_AGRU_MANUAL_HIST_PREVALENT", "CMD_ADEQUACIO_VALIDACIO", new HashMap(d))).contieneError("ERDEM0002"));
    assertTrue(errores(pide("Tareas", "DEM_AGRU_MANUAL_HIST_PREVALENT", "CONSULTA", dato("CAM_TIPO_DOC_NIF_PFP_AGRU", "1"))).contieneError("ERDEM0000"));
  }

  @Test
  public void laAgrupacionConResultanteConsultaLosHistorialesDeSusTresPersonas() throws Exception {
    String pri = demanda(), sec = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100"), res = demanda();
    String[] cod = {(String) leida(pri).get("CAM_PFS_COD"), (String) leida(sec).get("CAM_PFS_COD"), (String) leida(res).get("CAM_PFS_COD")};
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    // Writes the grouping row directly inside begin and commit. The key is "A2-" plus pri's
    // number, so it is unique per run, followed by today, 'R', '1' and the three person codes in
    // principal, secondary, resultant order.
    local.datos.DatosTutores.ejecuta("INSERT INTO PFS_AGRUPACION VALUES (?, ?, 'R', '1', ?, ?, ?)", "A2-" + pri, dias(0), cod[0], cod[1], cod[2]);
    ut.commit();
    Map r = pide("Tareas", "DEM_AGRU_MANUAL_HIST_RESULTANT", "CONSULTA", dato("CAM_CLAV_AGRU", "A2-" + pri));
    assertTrue(errores(r).isEmpty());
    assertEquals(res, ((InfoPfs) datos0(r).get("AGR_PFS_RESULTANTE")).get("CAM_PFS_NUM_DOC"));
    assertTrue(errores(pide("Tareas", "DEM_AGRU_MANUAL_HIST_RESULTANT", "CONSULTA", dato("CAM_CLAV_AGRU", "NINGUNA"))).contieneError("ERDEM0000"));
  }

  @Test
  public void elPasoDeBajaAAltaDentroDelPeriodoDeRecuperacionLlevaARecuperarLaDemanda() throws Exception {
    // Baja to alta within the recovery period leads to screen demrecudema instead of
    // demcambsituinfo.
    String num = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100");
    InfoDem dem = (InfoDem) datos0(pide("Tareas", "CAMBIO_SITUACION", "CONSULTA", dato("infoPfs", pfs(num)))).get("infoDem");
    dem.putAll(dato("CAM_DEM_COD_SIT_ACT_NUE", "A", "CAM_DEM_CAU_SIT_ACT_NUE", "706", "CAM_DEM_FEC_INI_SAD_NUE", dias(0),
        "CAM_DEM_FEC_INI_CAU_SAD_NUE", dias(0), "CAM_DEM_FEC_REA_CAU_SAD_NUE", dias(0)));
    Map r = pide("Tareas", "CAMBIO_SITUACION", "CAMBIO_SIT_ADM", dato("infoPfs", pfs(num), "infoDem", dem));
    assertTrue(errores(r).isEmpty());
    assertEquals("demrecudema", datos0(r).get("accionDest"));

    // Through the multiple change, only the situation reported in the returned infoDem list is
    // checked, not the stored demand.
    InfoDem otra = leida(demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100"));
    otra.putAll(dato("cambios", "S", "CAM_DEM_COD_SIT_ACT_NUE", "A", "CAM_DEM_CAU_SIT_ACT_NUE", "706", "CAM_DEM_FEC_REA_CAU_SAD_NUE", dias(0)));
    InfoPfs p = pfs((String) otra.get("CAM_PFS_NUM_DOC"));
    p.putAll(dato("CAM_PFS_PAI_RES", "724", "CAM_PFS_MUN_RES", "08019", "CAM_PFS_CPS_RES", "08001"));
    Map multiple = pide("Tareas", "CAMBIO_SITUACION_MULTIPLE", "CAMBIO_SIT_ADM", dato("infoDem", new ArrayList(List.of(otra)), "infoPfs", new ArrayList(List.of(p))));
    assertEquals("A", ((Map) ((List) datos0(multiple).get("infoDem")).get(0)).get("CAM_DEM_COD_SIT_ACT"));
  }

  /** The secondary demand's current situation joins its history with its capturing entity's id and code each in its own field. */
  @Test
  public void laSituacionActualDeLaSecundariaEntraEnSuHistorialConElIdYElCodigoDeSuEntidad() throws Exception {
    // The secondary's last row in AGR_HIST_SITU_ADMI_SECU stands for its current situation. It
    // carries the default capturing entity id "1" and code "08001" in separate fields.
    String a = demanda(), b = demanda();
    Map d = datos0(pide("Tareas", "DEM_AGRU_MANUAL_HIST_PREVALENT", "CONSULTA", dato("CAM_TIPO_DOC_NIF_PFP_AGRU", "1", "CAM_NUM_DOC_NIF_PFP_AGRU", a,
        "CAM_LET_DOC_NIF_PFP_AGRU", "A", "CAM_TIPO_DOC_NIF_PFS_AGRU", "1", "CAM_NUM_DOC_NIF_PFS_AGRU", b, "CAM_LET_DOC_NIF_PFS_AGRU", "A")));
    List secu = (List) d.get("AGR_HIST_SITU_ADMI_SECU");
    Map actual = (Map) secu.get(secu.size() - 1);
    assertEquals("1", actual.get("CAM_DEM_HIS_SIT_ADM_ID_ENT_GES_CAP_SIT"));
    assertEquals("08001", actual.get("CAM_DEM_HIS_SIT_ADM_ENT_GES_CAP_SIT"));
  }

  @Test
  public void elBloqueoConDisponibilidadEspecificaGuardaSuFechaDeFinYSuTextoLibre() throws Exception {
    String a = demanda();
    // The specific-availability fields go with the block request, whose response is not checked.
    // The stored row in AGR_DEM_DIS_ESP must keep the end date and the free text.
    pide("Tareas", "BLOQUEIG_RENOVACIO_DEMANDA", "MODIFICACION", dato("AGR_DEM_IDE_DEM", new ArrayList(List.of(leida(a).get("CAM_PFS_COD"))),
        "CAM_DEM_FEC_PER_INI_BLO", dias(50), "CAM_DEM_FEC_PER_FIN_BLO", dias(70), "CAM_DEM_COD_DIS_ESP", "01", "CAM_DEM_FEC_INC_DIS_ESP", dias(0),
        "CAM_DEM_FEC_FIN_DISP_ESP", dias(90), "CAM_DEM_TEX_LIB_DISP_ESP", "NOMES MATINS"));
    Map disp = (Map) historial(a, "AGR_DEM_DIS_ESP").get(0);
    assertEquals(dias(90), disp.get("CAM_DEM_FEC_FIN_DISP_ESP"));
    assertEquals("NOMES MATINS", disp.get("CAM_DEM_TEX_LIB_DISP_ESP"));
  }

  /** In the list of deregistered benefit recipients sent to the entity, a person without a first name keeps a line of her own. */
  @Test
  public void enLaListaDeBajasPorNoRenovarElPermisoCadaPersonaTieneSuLinea() throws Exception {
    // Both demands match the BAIXA_COM_REN rule as in the process table: suspended S/300, benefit
    // indicator S, permit expiry dias(-9). One has a null first name.
    String sinNombre = demanda("CAM_PFS_NOM", null, "CAM_DEM_COD_SIT_ACT", "S", "CAM_DEM_CAU_SIT_ACT", "300", "CAM_DEM_IND_PRE", "S",
        "CAM_PFS_TIP_AUT_ADM", "01", "CAM_PFS_FEC_CAD_AUT_ADM", dias(-9));
    String conNombre = demanda("CAM_DEM_COD_SIT_ACT", "S", "CAM_DEM_CAU_SIT_ACT", "300", "CAM_DEM_IND_PRE", "S",
        "CAM_PFS_TIP_AUT_ADM", "01", "CAM_PFS_FEC_CAD_AUT_ADM", dias(-9));
    assertTrue(errores(pide("Tareas", "BAIXA_COM_REN_AUT_ADM_DEM_SUSP", "", null)).isEmpty());
    Map mensaje;
    // The newest outbox row with message id '1110' comes first through ORDER BY ID DESC, so
    // messages left by earlier tests are skipped. Its DATOS column holds a Java-serialized map.
    try (Connection c = FactoriaConexiones.getConnection(true);
         ResultSet rs = c.createStatement().executeQuery("SELECT DATOS FROM COM_BUZON_SALIDA WHERE ID_MENSAJE = '1110' ORDER BY ID DESC")) {
      assertTrue(rs.next());
      mensaje = (Map) new ObjectInputStream(rs.getBinaryStream(1)).readObject();
    }
    Map adjunto = (Map) ((List) mensaje.get("AGR_MEN_ADJ")).get(0);
    // The first attachment's bytes are read as UTF-8 and split on CRLF. A line is
    // type-number-letter and the surname, followed by ", NOM, 300" only when the person has a
    // first name.
    List lineas = List.of(new String((byte[]) adjunto.get("CONTENIDO"), StandardCharsets.UTF_8).split("\r\n"));
    assertTrue(lineas.toString(), lineas.contains("1-" + sinNombre + "-A COGNOM"));
    assertTrue(lineas.toString(), lineas.contains("1-" + conNombre + "-A COGNOM, NOM, 300"));
  }

  /** A change from baja to alta within the recovery period with no new cause also leads to recovering the demand. */
  @Test
  public void elPasoDeBajaAAltaSinCausaNuevaTambienLlevaARecuperarLaDemanda() throws Exception {
    String num = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100");
    InfoDem dem = (InfoDem) datos0(pide("Tareas", "CAMBIO_SITUACION", "CONSULTA", dato("infoPfs", pfs(num)))).get("infoDem");
    // The _NUE fields hold situation A and dates but no cause, and the result is still the
    // recovery screen.
    dem.putAll(dato("CAM_DEM_COD_SIT_ACT_NUE", "A", "CAM_DEM_FEC_INI_SAD_NUE", dias(0), "CAM_DEM_FEC_INI_CAU_SAD_NUE", dias(0),
        "CAM_DEM_FEC_REA_CAU_SAD_NUE", dias(0)));
    Map r = pide("Tareas", "CAMBIO_SITUACION", "CAMBIO_SIT_ADM", dato("infoPfs", pfs(num), "infoDem", dem));
    assertTrue(errores(r).isEmpty());
    assertEquals("demrecudema", datos0(r).get("accionDest"));
  }

  /** The national system holds the person's history; the recovered baja leaves it there too, so no equalisation brings it back. */
  @Test
  public void laBajaRecuperadaSaleDelHistorialDeSituacionYDelSistemaNacional() throws Exception {
    String num = demanda();
    // The national history holds baja B/100 on 01/06/2025, then A/707 on 01/07/2025.
    InfoDem dem = historialNacional(num, dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "B", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "100", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/06/2025"),
        dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "707", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/07/2025"));
    // The consultation response is not checked.
    pide("Tareas", "RECUP_PERIODE_BAIXA", "CMD_CONSULTA_HISTORIAL", dato("infoPfs", pfs(num), "infoDem", dem));
    // After recovering the 01/06/2025 baja, the response lists one history row. The local history
    // keeps only the 707 row, so a later equalisation has no baja to bring back.
    Map r = pide("Tareas", "RECUP_PERIODE_BAIXA", "CMD_RECUPERAR_BAJA", dato("infoPfs", pfs(num), "infoDem", dem, "historiales", new ArrayList(),
        "registrorecuperar", dato("CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/06/2025", "CAM_DEM_HIS_SIT_ADM_COD_SIT", "B")));
    assertTrue(errores(r).isEmpty());
    assertEquals(1, ((List) datos0(r).get("historiales")).size());
    List his = historial(num, "AGR_DEM_HIS_SIT_ADM");
    assertEquals(1, his.size());
    assertEquals("707", ((Map) his.get(0)).get("CAM_DEM_HIS_SIT_ADM_CAU_SIT"));
  }

  @Test
  public void igualarLosHistorialesDeLaRecuperacionDevuelveElHistorialIgualado() throws Exception {
    String num = demanda();
    InfoDem dem = historialNacional(num, dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "S", "CAM_DEM_HIS_SIT_ADM_CAU_SIT", "300", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/06/2025"));
    // Equalising within the recovery flow returns the local history with the national row S/300
    // under "local".
    Map r = pide("Tareas", "RECUP_PERIODE_BAIXA", "CMD_IGUALAR_HISTORIALES", dato("infoPfs", pfs(num), "infoDem", dem));
    assertTrue(errores(r).isEmpty());
    List local = (List) ((Map) datos0(r).get("historiales")).get("local");
    assertEquals("300", ((Map) local.get(0)).get("CAM_DEM_HIS_SIT_ADM_CAU_SIT"));
  }

  /** Without incorporating historics, every row up to the latest one the national system holds is deactivated. */
  @Test
  public void sinIncorporarHistoricosSeDesactivanTodasLasFilasDelHistoricoNacional() throws Exception {
    String a = demanda(), b = demanda();
    for (String n : new String[] {a, b}) {
      // Each of the two persons gets two national rows, A on 01/02/2024 and B on 01/03/2024.
      historialNacional(n, dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "A", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/02/2024", "CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", "01/02/2024"),
          dato("CAM_DEM_HIS_SIT_ADM_COD_SIT", "B", "CAM_DEM_HIS_SIT_ADM_FEC_INI", "01/03/2024", "CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", "01/03/2024"));
    }
    Map d = datos0(pide("Tareas", "DEM_AGRU_MANUAL_HIST_PREVALENT", "CONSULTA", dato("CAM_TIPO_DOC_NIF_PFP_AGRU", "1", "CAM_NUM_DOC_NIF_PFP_AGRU", a,
        "CAM_LET_DOC_NIF_PFP_AGRU", "A", "CAM_TIPO_DOC_NIF_PFS_AGRU", "1", "CAM_NUM_DOC_NIF_PFS_AGRU", b, "CAM_LET_DOC_NIF_PFS_AGRU", "A")));
    // With INCORPORA_HISTORICOS "N", confirmation marks rows with CAM_DESACTIVA_FILA "S". Counted
    // over the principal and secondary lists, the marks must total 4: two rows for each of the two
    // persons.
    d.put("INCORPORA_HISTORICOS", "N");
    Map r = pide("Tareas", "DEM_AGRU_MANUAL_HIST_PREVALENT", "CMD_CONFIRMAR_HISTORICOS", new HashMap(d));
    assertTrue(errores(r).isEmpty());
    int desactivadas = 0;
    for (String k : new String[] {"AGR_HIST_SITU_ADMI_PRIN", "AGR_HIST_SITU_ADMI_SECU"}) {
      for (Object o : (List) datos0(r).get(k)) desactivadas += "S".equals(((Map) o).get("CAM_DESACTIVA_FILA")) ? 1 : 0;
    }
    assertEquals(4, desactivadas);
  }

  @Test
  public void combinarLosHistorialesDeUnaAgrupacionConResultanteLosGuardaEnLaDemandaResultante() throws Exception {
    // Grouping with a resultant person as in the resultant consultation test. sec is in baja, so
    // the combination moves res to B.
    String pri = demanda(), sec = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100"), res = demanda();
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    local.datos.DatosTutores.ejecuta("INSERT INTO PFS_AGRUPACION VALUES (?, ?, 'R', '1', ?, ?, ?)", "A2-" + pri, dias(0),
        leida(pri).get("CAM_PFS_COD"), leida(sec).get("CAM_PFS_COD"), leida(res).get("CAM_PFS_COD"));
    ut.commit();
    Map d = datos0(pide("Tareas", "DEM_AGRU_MANUAL_HIST_RESULTANT", "CONSULTA", dato("CAM_CLAV_AGRU", "A2-" + pri)));
    // Secondary rows first, then principal ones, copied into a new list so the response's lists
    // are not modified.
    List resu = new ArrayList((List) d.get("AGR_HIST_SITU_ADMI_SECU"));
    resu.addAll((List) d.get("AGR_HIST_SITU_ADMI_PRIN"));
    d.put("AGR_HIST_SITU_ADMI_RESU", resu);
    Map adecuada = pide("Tareas", "DEM_AGRU_MANUAL_HIST_RESULTANT", "CMD_ADEQUACIO_VALIDACIO", new HashMap(d));
    assertEquals(res, ((InfoPfs) datos0(adecuada).get("AGR_PFS_RESULTANTE")).get("CAM_PFS_NUM_DOC"));
    assertTrue(errores(pide("Tareas", "DEM_AGRU_MANUAL_HIST_RESULTANT", "CMD_COMBINAR", new HashMap(d))).isEmpty());
    assertEquals("B", leida(res).get("CAM_DEM_COD_SIT_ACT"));
  }

  @Test
  public void laRepresaDePrestacionDaDeAltaSoloLasBajasDeCausaPermitida() throws Exception {
    // Both demands are in baja with benefit indicator S since dias(-5). Cause 001 is put back to
    // A. Cause 100 is refused with ERDEM0445 and stays B.
    String si = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "001", "CAM_DEM_FEC_INI_CAU_SAD", dias(-5), "CAM_DEM_IND_PRE", "S");
    String causa = demanda("CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100", "CAM_DEM_FEC_INI_CAU_SAD", dias(-5), "CAM_DEM_IND_PRE", "S");
    assertTrue(errores(pide("Tareas", "ALTA_REPRESA_PRESTACIO", "ALTA_AUTOMATICA_DESDE_PRESTACIONES", dato("infoPfs", pfs(si)))).isEmpty());
    assertEquals("A", leida(si).get("CAM_DEM_COD_SIT_ACT"));
    assertTrue(errores(pide("Tareas", "ALTA_REPRESA_PRESTACIO", "ALTA_AUTOMATICA_DESDE_PRESTACIONES", dato("infoPfs", pfs(causa)))).contieneError("ERDEM0445"));
    assertEquals("B", leida(causa).get("CAM_DEM_COD_SIT_ACT"));
  }

  @Test
  public void losHistorialesQueSoloGuardaLaDemandaSeDevuelvenDelPeriodoPedido() throws Exception {
    List blq = new ArrayList();
    // Block periods in 2023 and 2025, and one EURES consent row dated 10/10/2024.
    blq.add(dato("CAM_DEM_HIS_PER_BLQ_FEC_INC", "01/02/2023", "CAM_DEM_HIS_PER_BLQ_FEC_FIN", "01/03/2023"));
    blq.add(dato("CAM_DEM_HIS_PER_BLQ_FEC_INC", "01/02/2025", "CAM_DEM_HIS_PER_BLQ_FEC_FIN", "01/03/2025"));
    List eur = new ArrayList();
    eur.add(dato("CAM_HIS_CON_EUR_FEC", "10/10/2024", "CAM_HIS_CON_EUR_IND", "S"));
    String num = demanda("AGR_DEM_HIS_PER_BLQ", blq, "AGR_HIS_CON_EUR", eur);
    // From 01/01/2024 only the 2025 block comes back, with its start date under an AUX_ prefixed
    // key. The benefits list is present but empty, since none were stored, and no warnings are
    // raised.
    Map r = pide("Demanda", "CONSULTAR_HISTORIALES_DEMANDA", "CONSULTA", dato("infoPfs", pfs(num), "CAM_DEM_SEL_HIST_INI", "01/01/2024", "CAM_DEM_SEL_HIST_FIN", "",
        "CAM_DEM_HIST", dato("CAM_DEM_SEL_HIST_BLO", "S", "CAM_DEM_SEL_HIST_CONS_EURE", "S", "CAM_DEM_SEL_HIST_PRES", "S")));
    assertTrue(errores(r).isEmpty() && ((InfoError) r.get("advertencias")).isEmpty());
    Map his = (Map) datos0(r).get("historiales");
    assertEquals(1, ((List) his.get("AGR_DEM_HIS_PER_BLQ")).size());
    assertEquals("01/02/2025", ((Map) ((List) his.get("AGR_DEM_HIS_PER_BLQ")).get(0)).get("AUX_CAM_DEM_HIS_PER_BLQ_FEC_INC"));
    assertEquals("S", ((Map) ((List) his.get("AGR_HIS_CON_EUR")).get(0)).get("CAM_HIS_CON_EUR_IND"));
    assertTrue(((List) his.get("AGR_HIS_PRESTACIONS")).isEmpty());
  }

  @Test
  public void losHistorialesDeRentaGarantizadaSonLosDeLaDemandaEntreLasFechas() throws Exception {
    ArrayList rg = new ArrayList();
    // Guaranteed-income rows start in 2020 and March 2024, and the QS row in May 2024.
    rg.add(dato("CAM_DEM_HIS_RG_FEC_INI", "01/02/2020", "CAM_ESTADO", "0"));
    rg.add(dato("CAM_DEM_HIS_RG_FEC_INI", "01/03/2024", "CAM_ESTADO", "0"));
    ArrayList qs = new ArrayList();
    qs.add(dato("CAM_DEM_HIS_RG_QS_FEC_INI", "15/05/2024", "CAM_ESTADO", "0"));
    String num = demanda("AGR_DEM_HIS_RG", rg, "AGR_DEM_HIS_RG_QS", qs);
    // From 01/01/2024 only the March 2024 row is returned. The response files these rows under
    // AGR_RENDA_GARANTIDA and AGR_QS, not under the demand's own keys.
    Map r = pide("Demanda", "CONSULTAR_HISTORIALES_DEMANDA", "CONSULTA", dato("infoPfs", pfs(num),
        "CAM_DEM_HIST", dato("CAM_DEM_SEL_HIST_RG", "S", "CAM_DEM_SEL_HIST_RG_QS", "S"), "CAM_DEM_SEL_HIST_INI", "01/01/2024", "CAM_DEM_SEL_HIST_FIN", ""));
    assertTrue(errores(r).isEmpty());
    Map historiales = (Map) datos0(r).get("historiales");
    List renda = (List) historiales.get("AGR_RENDA_GARANTIDA");
    assertEquals(1, renda.size());
    assertEquals("01/03/2024", ((Map) renda.get(0)).get("CAM_DEM_HIS_RG_FEC_INI"));
    assertEquals(1, ((List) historiales.get("AGR_QS")).size());
  }
}

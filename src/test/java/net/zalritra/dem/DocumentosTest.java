/*
 * Runs the document requests end to end against an H2 in-memory database: people and demands are
 * stored through the same facades the application uses, then requests go through Peticiones.pide.
 * Each test checks the returned map and the rows left in COM_BUZON_SALIDA and DEM_CERTIFICADO. A
 * response is read in one way throughout: the first element of its "datos" list, plus the
 * InfoError kept under "errores". The static helpers build request maps, with a person under
 * "infoPfs" and identities under "listaIdDem", and read stored data back with plain SQL. All tests
 * of the class share one database, so rows from earlier tests remain and every outbox query
 * filters by the person's code.
 */
package net.zalritra.dem;

import static net.zalritra.dem.Peticiones.pide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dori.jasper.engine.JasperPrint;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.informes.obj.ExportadorServidor;
import local.util.FactoriaConexiones;
import net.intermediacion.demanda.local.DemandaConsultas;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.demanda.local.DemandaNacional;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import org.junit.BeforeClass;
import org.junit.Test;

/** Area A4: documents (DARDE, reports, certificates, CV), PIN and portal access, and the outbox. */
public class DocumentosTest {
  @BeforeClass
  public static void baseDeDatos() {
    // Under H2, DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection
    // closes. Each helper opens and closes its own connection, so data written through one
    // connection is still there for the next.
    System.setProperty("dem.db.url", "jdbc:h2:mem:documentos;DB_CLOSE_DELAY=-1");
  }

  // ---- test data: a person and the demand a complete inscription leaves (registered, unemployed) ----

  private static InfoPfs persona(String num, String let, String mail) {
    // Document type is always 1 and name, language and municipality are fixed; the first name is
    // "Nom" plus the first digit of the number, e.g. "Nom3" for 30000001.
    InfoPfs p = new InfoPfs();
    p.put("CAM_PFS_TIP_DOC", "1");
    p.put("CAM_PFS_NUM_DOC", num);
    p.put("CAM_PFS_LET_DOC", let);
    p.put("CAM_PFS_NOM", "Nom" + num.charAt(0));
    p.put("CAM_PFS_APE_1", "Cognom");
    p.put("CAM_PFS_IDI_COM", "1");
    p.put("CAM_PFS_MUN_RES", "08019");
    p.put("CAM_PFS_COR_ELE", mail);
    // The mail validation date goes in only when there is a mail, so a person built with null mail
    // has a null CAM_PFS_COR_ELE and no validation date; the mail-sending test relies on that
    // difference.
    if (mail != null) p.put("CAM_PFS_DAT_VAL_COR_ELE", "01-01-2026 00:00");
    return p;
  }

  /** Stores the person and its demand; returns the person's code. */
  private static String alta(String num, String let, String mail) throws Exception {
    return alta(num, let, mail, "A");
  }

  /** As alta, in the administrative situation given (A registered, S suspended until 01/09/2026, B removed). */
  private static String alta(String num, String let, String mail, String situacion) throws Exception {
    // Person and demand are written inside one user transaction. The person is stored first
    // because the demand needs the CAM_PFS_COD that grabaPersonaFisica puts on the returned
    // object; the four identity keys are copied from that object.
    FactoriaConexiones.getUserTransaction().begin();
    InfoPfs p = new EJBFachadaPersonaFisica().grabaPersonaFisica(persona(num, let, mail), null);
    InfoDem d = new InfoDem();
    for (String k : new String[] {"CAM_PFS_COD", "CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) d.put(k, p.get(k));
    // One instant serves as inscription date and as start, cause start and cause realization of
    // the situation, so later checks (01/02/2026 in certificates, 09:30 in the DARDE check) all
    // derive from it.
    String fins = "01/02/2026 09:30:00";
    d.put("CAM_DEM_EST_DEM", "I");
    d.put("CAM_DEM_COD_SIT_ACT", situacion);
    // Only a suspension gets an end date; situations A and B leave CAM_DEM_FEC_FIN_SUS unset.
    if ("S".equals(situacion)) d.put("CAM_DEM_FEC_FIN_SUS", "01/09/2026 00:00:00");
    d.put("CAM_DEM_CAU_SIT_ACT", "001");
    d.put("CAM_DEM_COD_SIT_LAB_ACT", "01");
    d.put("CAM_DEM_FEC_INS", fins);
    d.put("CAM_DEM_FEC_INI_SAD", fins);
    d.put("CAM_DEM_FEC_INI_CAU_SAD", fins);
    d.put("CAM_DEM_FEC_REA_CAU_SAD", fins);
    d.put("CAM_DEM_UAG_INS", "0801");
    d.put("CAM_DEM_UAG_CAP_SIT", "0801");
    d.put("CAM_DEM_ID_ENT_GES_IA", "1");
    d.put("CAM_DEM_ID_ENT_GES_CAP_SIT", "1");
    // A single next-renewal entry, 01/06/2026, which the DARDE check later hashes.
    Map ren = new HashMap();
    ren.put("CAM_DEM_FEC_PRO_REN_SIC", "01/06/2026 00:00:00");
    d.setProximaRenovacion(new ArrayList(Arrays.asList(ren)));
    DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
    FactoriaConexiones.getUserTransaction().commit();
    // The returned code is what the outbox and certificate queries filter by.
    return (String) p.get("CAM_PFS_COD");
  }

  private static InfoDem demanda(String num, String let) throws Exception {
    try (Connection con = FactoriaConexiones.getConnection(true)) {
      return DemandaConsultas.getInstancia().leeDemanda(con, "1", num, let);
    }
  }

  /** Rows of a query, each a list of its columns as text. */
  private static List<List<String>> filas(String sql, Object... valores) throws Exception {
    // Values bind by position, the first to the first ?; every column is read with getString, so
    // numbers come back as text. No rows gives an empty list, which tests use to assert that
    // nothing was written.
    List<List<String>> filas = new ArrayList<>();
    try (Connection con = FactoriaConexiones.getConnection(true); PreparedStatement ps = con.prepareStatement(sql)) {
      for (int i = 0; i < valores.length; i++) ps.setObject(i + 1, valores[i]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          List<String> fila = new ArrayList<>();
          for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) fila.add(rs.getString(c));
          filas.add(fila);
        }
      }
    }
    return filas;
  }

  private static Map dato(Map respuesta) {
    // A response with no "datos" list throws NullPointerException here, and an empty list throws
    // IndexOutOfBoundsException.
    return (Map) ((List) respuesta.get("datos")).get(0);
  }

  private static InfoError errores(Map respuesta) {
    return (InfoError) respuesta.get("errores");
  }

  private static Map conPfs(String num, String let, Object... extra) {
    InfoPfs p = new InfoPfs();
    p.put("CAM_PFS_TIP_DOC", "1");
    p.put("CAM_PFS_NUM_DOC", num);
    p.put("CAM_PFS_LET_DOC", let);
    // The extra arguments are key/value pairs; an odd count throws ArrayIndexOutOfBoundsException
    // on the missing value.
    for (int i = 0; i < extra.length; i += 2) p.put(extra[i], extra[i + 1]);
    Map m = new HashMap();
    m.put("infoPfs", p);
    return m;
  }

  private static InfoDem id(String num, String let) {
    // Only the document identity, with no person code, so the service has to find the person by
    // document.
    InfoDem d = new InfoDem();
    d.put("CAM_PFS_TIP_DOC", "1");
    d.put("CAM_PFS_NUM_DOC", num);
    d.put("CAM_PFS_LET_DOC", let);
    return d;
  }

  private static Map listaIdDem(InfoDem... ids) {
    Map m = new HashMap();
    // With no ids the list is empty, which the empty PIN list test uses.
    m.put("listaIdDem", new ArrayList(Arrays.asList(ids)));
    return m;
  }

  // ---- DARDE ----

  @Test
  public void elDardeDeDosDemandasSeGeneraConSuHuellaRegistrada() throws Exception {
    // Both people have a mail; ONE_STROKE gets the bare list of identities as its argument, not a
    // map.
    alta("30000001", "A", "a@exemple.cat");
    alta("30000002", "B", "b@exemple.cat");
    Map r = pide("Demanda", "EMITIR_DARDE", "ONE_STROKE", new ArrayList(Arrays.asList(id("30000001", "A"), id("30000002", "B"))));
    assertTrue(errores(r).isEmpty());
    Map d = dato(r);
    // One IRDEM0021 per demand in request order; report names end with number and letter, so index
    // 1 belongs to 30000002B.
    assertEquals(Arrays.asList("IRDEM0021", "IRDEM0021"), d.get("resultados"));
    List<JasperPrint> informes = (List) d.get("listaInformes");
    assertEquals("dardeInscripcion_30000002B", informes.get(1).getName());
    // the fingerprint printed on the report is the one kept with the demand
    String huella = (String) demanda("30000002", "B").get("CAM_DEM_HUE_DAR");
    assertEquals(huella, ((Map) informes.get(1).getFilas().get(0)).get("huellaDarde"));
    // The exported bytes are read as UTF-8 text and must name the emission date parameter and
    // carry the same fingerprint.
    String texto = new String(ExportadorServidor.exporta(informes.get(1), "pdf"), StandardCharsets.UTF_8);
    assertTrue(texto.contains("FECHA_EMISION") && texto.contains("huellaDarde=" + huella));
  }

  @Test
  public void elDardeSeEnviaPorCorreoSoloAQuienTieneCorreo() throws Exception {
    // One person with a mail and one without, to see the split per demand.
    String conCorreo = alta("31000001", "C", "c@exemple.cat");
    String sinCorreo = alta("31000002", "D", null);
    Map r = pide("Demanda", "EMITIR_DARDE", "ENVIAR_MAIL_LLISTA_DARDE", listaIdDem(id("31000001", "C"), id("31000002", "D")));
    // Results follow request order: IRDEM0021 for the person with a mail, ERPFS0271 for the one
    // without.
    assertEquals(Arrays.asList("IRDEM0021", "ERPFS0271"), dato(r).get("resultados"));
    // Ordered by ID, the person with a mail gets a MAIL row and then an ENVIO row, both with
    // medium 364 and that address.
    assertEquals(Arrays.asList(Arrays.asList("MAIL", "364", "c@exemple.cat"), Arrays.asList("ENVIO", "364", "c@exemple.cat")),
        filas("SELECT ORIGEN, MEDIO, DESTINATARIO FROM COM_BUZON_SALIDA WHERE CAM_PFS_COD = ? ORDER BY ID", conCorreo));
    // The ADJUNTOS column of the MAIL row must start with Dardo.pdf.
    assertTrue(filas("SELECT ASUNTO, ADJUNTOS FROM COM_BUZON_SALIDA WHERE CAM_PFS_COD = ? AND ORIGEN = 'MAIL'", conCorreo)
        .get(0).get(1).startsWith("Dardo.pdf"));
    // The person without a mail gets no outbox row at all.
    assertTrue(filas("SELECT ID FROM COM_BUZON_SALIDA WHERE CAM_PFS_COD = ?", sinCorreo).isEmpty());
  }

  @Test
  public void laListaDeDardesDaElModeloDeCadaDemandaYLaDesconocidaQuedaAparte() throws Exception {
    alta("32000001", "E", null);
    // 32999999Z is never stored, so only the first identity resolves.
    Map r = pide("Demanda", "EMITIR_DARDE", "EMITIR_LISTA_DARDE", listaIdDem(id("32000001", "E"), id("32999999", "Z")));
    Map d = dato(r);
    // Index 0 is the model of the known demand, which is registered (A) and so takes
    // dardeInscripcion.
    assertEquals("demanda/dardeInscripcion", ((List) d.get("listaModelosDarde")).get(0));
    // the unknown person is listed after the known ones with its own error
    List pfs = (List) d.get("listaInfoPfs");
    assertEquals(List.of("ERPFS0048"), ((Map) pfs.get(1)).get("ERRORES"));
    // accionDest names the screen the list is shown on.
    assertEquals("dememitdard", d.get("accionDest"));
  }

  @Test
  public void elModeloDeDardeSigueLaSituacionAdministrativa() throws Exception {
    // One suspended and one removed demand, to see the model change with the situation.
    alta("32500001", "E", null, "S");
    alta("32500002", "F", null, "B");
    Map r = pide("Demanda", "EMITIR_DARDE", "ONE_STROKE", new ArrayList(Arrays.asList(id("32500001", "E"), id("32500002", "F"))));
    Map d = dato(r);
    // S gives dardeSuspension and B gives null, with positions kept per identity.
    assertEquals(Arrays.asList("demanda/dardeSuspension", null), d.get("listaModelosDarde"));
    // a removed demand has no DARDE: no report for it and no fingerprint kept
    assertEquals("IRDEM0021", ((List) d.get("resultados")).get(0));
    assertFalse("IRDEM0021".equals(((List) d.get("resultados")).get(1)));
    assertEquals("dardeSuspension_32500001E", ((JasperPrint) ((List) d.get("listaInformes")).get(0)).getName());
    // A null entry keeps index 1 aligned with the second identity even though no report was made
    // for it.
    assertNull(((List) d.get("listaInformes")).get(1));
    assertNull(demanda("32500002", "F").get("CAM_DEM_HUE_DAR"));
  }

  @Test
  public void elDardeDeUnaDemandaGuardaSuHuellaYLaComprobacionLaCalculaDeLosDatosImpresos() throws Exception {
    alta("33000001", "F", null);
    // The single-demand key takes one identity under "infoDem" and answers with modeloDarde and
    // huellaDarde.
    Map r = pide("Demanda", "EMITIR_DARDE", "EMITIR_DARDE", new HashMap(Map.of("infoDem", id("33000001", "F"))));
    assertEquals("demanda/dardeInscripcion", dato(r).get("modeloDarde"));
    assertEquals(dato(r).get("huellaDarde"), demanda("33000001", "F").get("CAM_DEM_HUE_DAR"));
    // the check hashes document, unit, inscription date and hour, hour, renewal date and cause
    Map dardo = new HashMap(Map.of("CAM_DEM_TIP_DARDO", "1", "CAM_DEM_UAG_INS", "0801", "CAM_DEM_FEC_INS", "01/02/2026",
        "CAM_DEM_HOR_INS", "09:30", "CAM_DEM_FEC_PRE_REN", "01/06/2026", "CAM_DEM_CAU_SIT_ACT", "001"));
    // The identity is passed separately from the printed data; both go to COMPROVAR_DARDO as two
    // arguments.
    Map ident = new HashMap(Map.of("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "33000001", "CAM_PFS_LET_DOC", "F"));
    Map c = pide("Demanda", "COMPROVAR_DARDO", "CONSULTA", ident, dardo);
    // The expected input is the printed values laid end to end: document 1 33000001 F, unit 0801,
    // inscription 01/02/2026 09:30, hour 09:30, renewal 01/06/2026 00:00, cause 001.
    String esperada = new local.crypto.Darde().getDarde("133000001F080101/02/2026 09:3009:3001/06/2026 00:00001");
    assertEquals(esperada, dato(c).get("CAM_DEM_PETJADA_DARDO"));
    // Moving the renewal one day, to 02/06/2026, must change the fingerprint, so that date takes
    // part in it.
    dardo.put("CAM_DEM_FEC_PRE_REN", "02/06/2026");
    assertFalse(esperada.equals(dato(pide("Demanda", "COMPROVAR_DARDO", "CONSULTA", ident, dardo)).get("CAM_DEM_PETJADA_DARDO")));
    // A document that was never stored gives ERPFS0048 instead of a fingerprint.
    ident.put("CAM_PFS_NUM_DOC", "33999999");
    assertTrue(errores(pide("Demanda", "COMPROVAR_DARDO", "CONSULTA", ident, dardo)).contieneError("ERPFS0048"));
  }

  @Test
  public void laComprobacionReconoceElDardeQueSeEmiteTrasUnaInscripcion() throws Exception {
    InfoPfs p = persona("34000001", "G", null);
    // Adds birth date, country and postcode on top of what persona sets, then inscribes through
    // INSCRIPCION_COMPLETA rather than alta.
    p.putAll(Map.of("CAM_PFS_FEC_NAC", "15/03/1990", "CAM_PFS_PAI_RES", "724", "CAM_PFS_CPS_RES", "08001"));
    InfoDem alta = id("34000001", "G");
    alta.putAll(Map.of("CAM_DEM_FEC_INS", Peticiones.dias(0), "CAM_DEM_COD_SIT_LAB_ACT", "01"));
    pide("Tareas", "INSCRIPCION_COMPLETA", "ALTA", new HashMap(Map.of("contemplarAdv", "N", "infoPfs", p, "infoPfs_ant", new InfoPfs(), "infoDem", alta)));
    Map r = pide("Demanda", "EMITIR_DARDE", "EMITIR_DARDE", new HashMap(Map.of("infoDem", id("34000001", "G"))));
    // the DARDE prints the days of inscription and next renewal and the hour of inscription
    InfoDem d = (InfoDem) dato(r).get("infoDem");
    // Dates are read back from the emitted demand because the inscription request sets its own
    // dates and renewal, not the fixed ones alta uses.
    String proxima = (String) ((Map) d.getProximaRenovacion().get(0)).get("CAM_DEM_FEC_PRO_REN_SIC");
    // substring(0, 10) keeps only the date, e.g. "01/02/2026 09:30:00" becomes "01/02/2026", since
    // the hour travels in its own field.
    Map dardo = new HashMap(Map.of("CAM_DEM_TIP_DARDO", "1", "CAM_DEM_UAG_INS", "0801", "CAM_DEM_FEC_INS", ((String) d.get("CAM_DEM_FEC_INS")).substring(0, 10),
        "CAM_DEM_HOR_INS", d.get("CAM_DEM_HOR_INS"), "CAM_DEM_FEC_PRE_REN", proxima.substring(0, 10), "CAM_DEM_CAU_SIT_ACT", d.get("CAM_DEM_CAU_SIT_ACT")));
    Map c = pide("Demanda", "COMPROVAR_DARDO", "CONSULTA", new HashMap(Map.of("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "34000001", "CAM_PFS_LET_DOC", "G")), dardo);
    // A check computed from the printed values must equal the fingerprint issued with the DARDE.
    assertEquals(dato(r).get("huellaDarde"), dato(c).get("CAM_DEM_PETJADA_DARDO"));
  }

  @Test
  public void elDardeCuyaHuellaNoSePuedeRegistrarDaError() throws Exception {
    // The demand is stored through DemandaNacional.graba instead of DemandaModificaciones, so this
    // community holds no demand of its own to keep the fingerprint with.
    FactoriaConexiones.getUserTransaction().begin();
    new EJBFachadaPersonaFisica().grabaPersonaFisica(persona("33500001", "G", null), null);
    InfoDem d = id("33500001", "G");
    d.putAll(Map.of("CAM_DEM_COD_SIT_ACT", "S", "CAM_DEM_FEC_INI_SAD", "01/02/2026 09:30:00", "CAM_DEM_FEC_FIN_SUS", "01/09/2026 00:00:00"));
    DemandaNacional.graba(FactoriaConexiones.getConnection(false), d);
    FactoriaConexiones.getUserTransaction().commit();
    // the fingerprint cannot be kept with a demand this community does not hold
    Map r = pide("Demanda", "EMITIR_DARDE", "EMITIR_DARDE", new HashMap(Map.of("infoDem", id("33500001", "G"))));
    assertTrue(errores(r).contieneError("ERDEM0002"));
  }

  // ---- PIN and portal ----

  @Test
  public void seEmitenPinsParaDosDemandasYSeRegistraLaEmision() throws Exception {
    // 34000001G is also inscribed by the inscription test above, and both tests run on the same
    // database.
    String cod = alta("34000001", "G", null);
    alta("34000002", "H", null);
    Map r = pide("Demanda", "EMETRE_PIN", "EMITIR_LISTA_PIN", listaIdDem(id("34000001", "G"), id("34000002", "H")));
    List dems = (List) dato(r).get("listaInfoDem");
    String pin = (String) ((Map) dems.get(1)).get("CAM_CCAA_DEM_PIN");
    // A PIN is four characters, each a digit or an uppercase letter.
    assertTrue(pin.matches("[0-9A-Z]{4}"));
    // The PIN returned in the list is the one stored with the demand.
    assertEquals(pin, demanda("34000002", "H").get("CAM_CCAA_DEM_PIN"));
    assertNotNull(demanda("34000001", "G").get("CAM_CCAA_DEM_PIN"));
    InfoPfs p = new InfoPfs();
    p.put("CAM_PFS_COD", cod);
    // Registering the emission needs only the person code.
    pide("Demanda", "EMETRE_PIN", "REGISTRAR_EMISION_PIN", new HashMap(Map.of("infoPfs", p)));
    // That registration leaves exactly one ENVIO row with medium 317 for the person.
    assertEquals(Arrays.asList(Arrays.asList("ENVIO", "317")), filas("SELECT ORIGEN, MEDIO FROM COM_BUZON_SALIDA WHERE CAM_PFS_COD = ?", cod));
    Map mal = pide("Demanda", "EMETRE_PIN", "EMITIR_LISTA_PIN", listaIdDem(id("34999999", "Z")));
    assertTrue(errores(mal).contieneError("ERPFS0048"));
  }

  @Test
  public void laListaDePinsSinDemandasLlegaVaciaASuPantalla() throws Exception {
    // An empty identity list is not an error; it still leads to the dememitin screen with an empty
    // list.
    Map r = pide("Demanda", "EMETRE_PIN", "EMITIR_LISTA_PIN", listaIdDem());
    assertTrue(errores(r).isEmpty());
    assertEquals("dememitin", dato(r).get("accionDest"));
    assertEquals(new ArrayList(), dato(r).get("listaInfoPfs"));
  }

  @Test
  public void elPinSeCambiaYSeConsulta() throws Exception {
    alta("35000001", "J", null);
    InfoDem d = id("35000001", "J");
    d.put("CAM_CCAA_DEM_PIN", "K7P2");
    // MODIFICACION stores the PIN K7P2 given on the demand; CONSULTA then finds it by document
    // alone.
    pide("Demanda", "GESTIONAR_PIN", "MODIFICACION", new HashMap(Map.of("infoDem", d)));
    Map r = pide("Demanda", "GESTIONAR_PIN", "CONSULTA", conPfs("35000001", "J"));
    assertEquals("K7P2", ((Map) dato(r).get("infoDem")).get("CAM_CCAA_DEM_PIN"));
    assertTrue(errores(pide("Demanda", "GESTIONAR_PIN", "CONSULTA", conPfs("35999999", "Z"))).contieneError("ERPFS0048"));
  }

  @Test
  public void elAccesoAlPortalConsultaALaPersona() throws Exception {
    alta("36000001", "K", null);
    Map ok = pide("Demanda", "USER_PASSWORD_PORTAL", "ENVIAR_INFORMACIO",
        conPfs("36000001", "K", "CAM_USER_PORTAL", "usuari", "CAM_PASSWORD_PORTAL", "clau"));
    assertTrue(errores(ok).isEmpty());
    Map mal = pide("Demanda", "USER_PASSWORD_PORTAL", "ENVIAR_INFORMACIO", conPfs("36999999", "Z"));
    // Only the presence of an error is checked for the unknown person, not its code.
    assertFalse(errores(mal).isEmpty());
  }

  @Test
  public void laLlamadaAl012CompruebaElPin() throws Exception {
    String cod = alta("37000001", "L", null);
    InfoDem d = id("37000001", "L");
    d.put("CAM_CCAA_DEM_PIN", "AB12");
    // The PIN is set to AB12 before the right and the wrong attempt.
    pide("Demanda", "GESTIONAR_PIN", "MODIFICACION", new HashMap(Map.of("infoDem", d)));
    Map ok = pide("Demanda", "PROCESSOS_012", "CONSULTA", conPfs("37000001", "L", "CAM_PFS_PIN", "AB12"));
    assertEquals("demprocessos012", dato(ok).get("accionDest"));
    Map mal = pide("Demanda", "PROCESSOS_012", "CONSULTA", conPfs("37000001", "L", "CAM_PFS_PIN", "ZZ99"));
    // A wrong PIN gives ERDEM0431 and sends the user back to the identification screen.
    assertTrue(errores(mal).contieneError("ERDEM0431"));
    assertEquals("demprocessos012iden", dato(mal).get("accionDest"));
    // Both calls, right and wrong PIN alike, leave a RECEPCION row with medium 321.
    assertEquals(Arrays.asList(Arrays.asList("RECEPCION", "321"), Arrays.asList("RECEPCION", "321")),
        filas("SELECT ORIGEN, MEDIO FROM COM_BUZON_SALIDA WHERE CAM_PFS_COD = ? ORDER BY ID", cod));
  }

  // ---- reports and certificates ----

  @Test
  public void elInformeGeneralDeSituacionCuentaLosDiasInscritoYSeRegistra() throws Exception {
    String cod = alta("38000001", "M", null);
    Map r = pide("Demanda", "EMETRE_INF_GEN_SIT", "EMETRE_INFORME_GENERAL_SITUACIO", conPfs("38000001", "M"));
    assertTrue(errores(r).isEmpty());
    Map fechas = (Map) dato(r).get("datosFechas");
    // The first interval has tipo A, matching the registered situation alta stored.
    assertEquals("A", ((Map) ((List) fechas.get("intervalos")).get(0)).get("tipo"));
    // calculo holds the count of days as text; it must parse and be positive.
    assertTrue(Integer.parseInt((String) fechas.get("calculo")) > 0);
    assertEquals("Oficina Barcelona", ((Map) dato(r).get("infoEntidad")).get("CAM_SEG_ETG_NOM_COM"));
    // The registration request takes the consultation's data as it came back.
    pide("Demanda", "EMETRE_INF_GEN_SIT", "REGISTRAR_EMISSIO_INF_GEN_SIT", dato(r));
    assertEquals(Arrays.asList(Arrays.asList("ENVIO", "318")), filas("SELECT ORIGEN, MEDIO FROM COM_BUZON_SALIDA WHERE CAM_PFS_COD = ?", cod));
    assertTrue(errores(pide("Demanda", "EMETRE_INF_GEN_SIT", "EMETRE_INFORME_GENERAL_SITUACIO", conPfs("38999999", "Z")))
        .contieneError("ERPFS0048"));
  }

  @Test
  public void elInformeGeneralPorEl012SoloSeRegistraConElPinBueno() throws Exception {
    String cod = alta("39000001", "N", null);
    InfoDem d = id("39000001", "N");
    d.put("CAM_CCAA_DEM_PIN", "Q1W2");
    pide("Demanda", "GESTIONAR_PIN", "MODIFICACION", new HashMap(Map.of("infoDem", d)));
    // The wrong PIN XXXX gives ERDEM0431 and leaves no certificate; the single outbox row asserted
    // later shows it leaves no outbox row either.
    Map mal = pide("Demanda", "INF_GEN_SIT_012", "INFORME_GENERAL_SITUACIO_012", conPfs("39000001", "N", "CAM_PFS_PIN", "XXXX"));
    assertTrue(errores(mal).contieneError("ERDEM0431"));
    assertTrue(filas("SELECT ID FROM DEM_CERTIFICADO WHERE CAM_PFS_COD = ?", cod).isEmpty());
    pide("Demanda", "INF_GEN_SIT_012", "INFORME_GENERAL_SITUACIO_012", conPfs("39000001", "N", "CAM_PFS_PIN", "Q1W2"));
    // With the right PIN one certificate is kept, of type INF_GEN_SIT with GCC_ID 319.
    assertEquals(Arrays.asList(Arrays.asList("INF_GEN_SIT", "319")), filas("SELECT TIPO, GCC_ID FROM DEM_CERTIFICADO WHERE CAM_PFS_COD = ?", cod));
    // One RECEPCION row with medium 319, already marked S.
    assertEquals(Arrays.asList(Arrays.asList("RECEPCION", "319", "S")),
        filas("SELECT ORIGEN, MEDIO, PROCESADO FROM COM_BUZON_SALIDA WHERE CAM_PFS_COD = ?", cod));
  }

  /** The integrated 012 requests: the screen's person (with its code) and the person as it was. */
  private static Map peticion012(String cod, String num, String let, String correoNuevo, Object... extra) {
    // conPfs runs first so extras such as CAM_PFS_PIN stay on the person; persona's fields are
    // laid over them, and the person code is added so the request can save changes.
    Map m = conPfs(num, let, extra);
    InfoPfs nueva = (InfoPfs) m.get("infoPfs");
    nueva.putAll(persona(num, let, correoNuevo));
    nueva.put("CAM_PFS_COD", cod);
    // The previous person is built with no mail, so any mail given for the new one counts as a
    // change.
    InfoPfs anterior = persona(num, let, null);
    anterior.put("CAM_PFS_COD", cod);
    m.put("infoPfsAnterior", anterior);
    return m;
  }

  @Test
  public void elInformeGeneralIntegradoSeRegistraYGuardaElCorreoNuevo() throws Exception {
    String cod = alta("40000001", "P", null);
    Map r = pide("Tareas", "INF_GEN_SIT_INT_012", "INFORME_GENERAL_SITUACIO_012", peticion012(cod, "40000001", "P", "p@exemple.cat"));
    assertTrue(errores(r).isEmpty());
    assertEquals(Arrays.asList(Arrays.asList("INF_GEN_SIT", "319")), filas("SELECT TIPO, GCC_ID FROM DEM_CERTIFICADO WHERE CAM_PFS_COD = ?", cod));
    // The integrated request also saved the new mail on the person.
    assertEquals("p@exemple.cat", new EJBFachadaPersonaFisica().consultaPersonaFisicaCompleta(null, cod).get("CAM_PFS_COR_ELE"));
  }

  /** Inscribed and removed 45 times before the current inscription: both 012 certificates list the 40 latest periods, the current one first. */
  @Test
  public void losInformesGeneralesPorEl012DanLosCuarentaPeriodosMasRecientes() throws Exception {
    String[][] personas = {{"39000002", "S"}, {"40000002", "T"}};
    String[] cods = new String[2];
    for (int n = 0; n < 2; n++) {
      cods[n] = alta(personas[n][0], personas[n][1], null);
      List historial = new ArrayList();
      // Builds 90 history entries from 01/01/2000, alternating A and B, each ten days after the
      // one before; A falls on day 20k for k from 0 to 44.
      net.intermediacion.clases.fecha.Fecha f = new net.intermediacion.clases.fecha.Fecha("01/01/2000");
      for (int k = 0; k < 45; k++) {
        for (String sit : new String[] {"A", "B"}) {
          String dia = f.getFechaCorta();
          historial.add(new HashMap(Map.of("CAM_DEM_HIS_SIT_ADM_COD_SIT", sit, "CAM_DEM_HIS_SIT_ADM_FEC_INI", dia,
              "CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU", dia, "CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", dia)));
          f.sumaDias(10);
        }
      }
      InfoDem d = demanda(personas[n][0], personas[n][1]);
      // The history and the PIN Q1W2 are saved together with the rest of the demand.
      d.put("AGR_DEM_HIS_SIT_ADM", historial);
      d.put("CAM_CCAA_DEM_PIN", "Q1W2");
      FactoriaConexiones.getUserTransaction().begin();
      DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
      FactoriaConexiones.getUserTransaction().commit();
    }
    // The first person goes through the plain 012 request.
    assertTrue(errores(pide("Demanda", "INF_GEN_SIT_012", "INFORME_GENERAL_SITUACIO_012", conPfs("39000002", "S", "CAM_PFS_PIN", "Q1W2"))).isEmpty());
    // The second goes through the integrated one.
    assertTrue(errores(pide("Tareas", "INF_GEN_SIT_INT_012", "INFORME_GENERAL_SITUACIO_012", peticion012(cods[1], "40000002", "T", null))).isEmpty());
    for (String cod : cods) {
      try (Connection con = FactoriaConexiones.getConnection(true);
          PreparedStatement ps = con.prepareStatement("SELECT DATOS FROM DEM_CERTIFICADO WHERE CAM_PFS_COD = ?")) {
        ps.setString(1, cod);
        try (ResultSet rs = ps.executeQuery()) {
          assertTrue(rs.next());
          // DATOS holds a serialized map; its "fechas_inscripcion" list is the periods printed.
          List periodos = (List) ((Map) net.intermediacion.demanda.util.UtilidadesDatos.deserializa(rs.getBytes(1))).get("fechas_inscripcion");
          // 45 past A periods plus the current one make 46, and only the 40 most recent are kept,
          // so the six oldest (k from 0 to 5) drop out.
          assertEquals(40, periodos.size());
          assertEquals("01/02/2026", ((Map) periodos.get(0)).get("FEC_INI_INT_DESC"));
          // The last kept is k = 6, i.e. 120 days after 01/01/2000: 31 (Jan) + 29 (Feb, leap year)
          // + 31 (Mar) = 91 reaches 01/04, and 29 more gives 30/04/2000.
          assertEquals("30/04/2000", ((Map) periodos.get(39)).get("FEC_INI_INT_DESC"));
        }
      }
    }
  }

  @Test
  public void elCertificadoDonoDiceSiLaPersonaEstaParadaYSeRegistra() throws Exception {
    String cod = alta("41000001", "R", null);
    Map r = pide("Demanda", "EMETRE_CERTIFICAT_DONO", "EMETRE_CETIFICAT_DONO",
        new HashMap(Map.of("infoPfs", conPfs("41000001", "R").get("infoPfs"), "CAM_DATA_CONSULTA", "17-12-2026")));
    // 17-12-2026 is after the 01/02/2026 inscription, so ES_DONO is S.
    assertEquals("S", ((Map) dato(r).get("infoPfs")).get("ES_DONO"));
    // on a date before the inscription the person was not a registered unemployed
    Map antes = pide("Demanda", "EMETRE_CERTIFICAT_DONO", "EMETRE_CETIFICAT_DONO",
        new HashMap(Map.of("infoPfs", conPfs("41000001", "R").get("infoPfs"), "CAM_DATA_CONSULTA", "01-01-2026")));
    assertEquals("N", ((Map) dato(antes).get("infoPfs")).get("ES_DONO"));
    // Registering with the consultation data leaves one ENVIO row with medium 324.
    pide("Demanda", "EMETRE_CERTIFICAT_DONO", "REGISTRAR_EMISSIO_CETIFICAT_DONO", dato(r));
    assertEquals(Arrays.asList(Arrays.asList("ENVIO", "324")), filas("SELECT ORIGEN, MEDIO FROM COM_BUZON_SALIDA WHERE CAM_PFS_COD = ?", cod));
  }

  @Test
  public void elCertificadoDonoIntegradoSeRegistraConSuIndicador() throws Exception {
    String cod = alta("42000001", "S", null);
    pide("Tareas", "CERTIFICAT_DONO_INT_012", "CERTIFICAT_DONO_012",
        peticion012(cod, "42000001", "S", null, "CAM_DATA_CONSULTA", "17-12-2026"));
    // The integrated request keeps a DONO certificate with GCC_ID 325 and the indicator S.
    assertEquals(Arrays.asList(Arrays.asList("DONO", "325", "S")),
        filas("SELECT TIPO, GCC_ID, ES_DONO FROM DEM_CERTIFICADO WHERE CAM_PFS_COD = ?", cod));
    // An unknown person goes through the bare conPfs map, without the previous person peticion012
    // adds.
    Map mal = pide("Tareas", "CERTIFICAT_DONO_INT_012", "CERTIFICAT_DONO_012", conPfs("42999999", "Z", "CAM_DATA_CONSULTA", "17-12-2026"));
    assertTrue(errores(mal).contieneError("ERPFS0048"));
  }

  @Test
  public void elCompromisoDeBusquedaActivaSeConsultaYSeRegistra() throws Exception {
    String cod = alta("43000001", "T", null);
    Map r = pide("Demanda", "EMETRE_DOC_CRA", "EMETRE_DOCUMENT_COMPROMIS_RECERCA_ACTIVA",
        conPfs("43000001", "T", "CAM_DEM_FEC_INI_RAN", "01-01-2026", "CAM_DEM_FEC_FIN_RAN", "17-12-2026"));
    assertTrue(errores(r).isEmpty());
    // No services were registered for this person, so the list is empty.
    assertEquals(new ArrayList(), dato(r).get("aServeis"));
    assertEquals("Oficina Barcelona", ((Map) dato(r).get("infoEntidad")).get("CAM_SEG_ETG_NOM_COM"));
    pide("Demanda", "EMETRE_DOC_CRA", "REGISTRAR_EMISSIO_DOC_CRA", dato(r));
    // Registration leaves one ENVIO row with medium 323.
    assertEquals(Arrays.asList(Arrays.asList("ENVIO", "323")), filas("SELECT ORIGEN, MEDIO FROM COM_BUZON_SALIDA WHERE CAM_PFS_COD = ?", cod));
    assertTrue(errores(pide("Demanda", "EMETRE_DOC_CRA", "EMETRE_DOCUMENT_COMPROMIS_RECERCA_ACTIVA",
        conPfs("43999999", "Z", "CAM_DEM_FEC_INI_RAN", "01-01-2026", "CAM_DEM_FEC_FIN_RAN", "17-12-2026"))).contieneError("ERPFS0048"));
  }

  @Test
  public void elInformeDePersonaUsuariaDeUnaPersonaDesconocidaVuelveALaIdentificacion() throws Exception {
    Map r = pide("Demanda", "EMETRE_INFORME_PERSONA_USUARIA", "INFORME_PERSONA_USUARIA", conPfs("45999999", "Z"));
    assertTrue(errores(r).contieneError("ERPFS0048"));
    // The error sends the user back to the identification screen.
    assertEquals("dememetreinfperusuiden", dato(r).get("accionDest"));
  }

  @Test
  public void seEmitenLosCvDeDosPersonas() throws Exception {
    alta("44000001", "V", null);
    alta("44000002", "W", null);
    List ids = new ArrayList(Arrays.asList(id("44000001", "V"), id("44000002", "W")));
    // Several CVs take selection 04 and the identities under "alInfoPfs".
    Map r = pide("Demanda", "EMITIR_CV", "EMITIR_MULT_CV", new HashMap(Map.of("CAM_DEM_SEL_CV", "04", "alInfoPfs", ids)));
    assertTrue(errores(r).isEmpty());
    assertEquals("dememitcv", dato(r).get("accionDest"));
    // The demands come back in request order.
    assertEquals("44000002", ((Map) ((List) dato(r).get("aInfoDem")).get(1)).get("CAM_PFS_NUM_DOC"));
    Map uno = pide("Demanda", "EMITIR_CV", "EMITIR_CV", new HashMap(Map.of("CAM_DEM_SEL_CV", "04", "infoPfs", conPfs("44000001", "V").get("infoPfs"))));
    assertEquals("I", ((Map) dato(uno).get("oInfoDem")).get("CAM_DEM_EST_DEM"));
    Map mal = pide("Demanda", "EMITIR_CV", "EMITIR_CV", new HashMap(Map.of("CAM_DEM_SEL_CV", "04", "infoPfs", conPfs("44999999", "Z").get("infoPfs"))));
    assertTrue(errores(mal).contieneError("ERPFS0048"));
    // For an unknown person the error leads to demcritinfo rather than the CV screen.
    assertEquals("demcritinfo", dato(mal).get("accionDest"));
  }

  @Test
  public void elCvSinModeloElegidoSeEmiteConLosDatosActuales() throws Exception {
    alta("44200001", "X", null);
    // No CAM_DEM_SEL_CV is given, yet the CV is still issued.
    Map r = pide("Demanda", "EMITIR_CV", "EMITIR_CV", conPfs("44200001", "X"));
    assertTrue(errores(r).isEmpty());
    assertEquals("dememitcv", dato(r).get("accionDest"));
    assertEquals("44200001", ((Map) dato(r).get("oInfoDem")).get("CAM_PFS_NUM_DOC"));
  }

  @Test
  public void elCvHistoricoSoloSeEmiteDeUnaFechaEnQueLaDemandaYaEstabaInscrita() throws Exception {
    alta("44100001", "Q", null);
    // The historical CV (selection 05) takes its fields flat in the map rather than under
    // "infoPfs".
    Map cv = new HashMap(Map.of("CAM_DEM_SEL_CV", "05", "CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "44100001", "CAM_PFS_LET_DOC", "Q", "CAM_DEM_FEC_HIS", "01/03/2026"));
    Map r = pide("Demanda", "EMITIR_CV", "EMITIR_CV", cv);
    assertTrue(errores(r).isEmpty());
    // On 01/03/2026 the demand, inscribed 01/02/2026, was registered (A).
    assertEquals("A", ((Map) dato(r).get("oInfoDem")).get("CAM_DEM_COD_SIT_ACT"));
    cv.put("CAM_DEM_FEC_HIS", "01/01/2026");
    // 01/01/2026 comes before the inscription, so ERDEM0304 is returned.
    assertTrue(errores(pide("Demanda", "EMITIR_CV", "EMITIR_CV", cv)).contieneError("ERDEM0304"));
  }
}

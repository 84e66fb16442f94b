/*
 * Tests appointment routing, calendars of managing entities and interviewers, and the related
 * reports by sending request maps to LanzadorDem.ejecuta against an in-memory H2 database. The
 * class setup picks a Monday at least a week ahead with no holiday rows in the next twelve days,
 * creates nine persons with demands at entity 1, and regenerates the calendars of entities 1 and 2
 * from that Monday to Wednesday. Those slots are shared by every test, so each test books its own
 * person at its own date and time. `ejecuta` builds the request and `demanda(proceso, clave,
 * datos)` sends it as gestor1. Results are checked both in the response maps and directly in the
 * tables through `uno` and `slot`.
 */
package net.zalritra.dem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import local.util.FactoriaConexiones;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoUsuario;

import org.junit.BeforeClass;
import org.junit.Test;

/** A6: calendars of managing entities and interviewers, routing (appointments) and their management and reports. */
public class CitasTest {
  /**
   * Every date sent to the handlers and bound to PARSEDATETIME uses this day-first pattern.
   */
  private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
  /** A Monday at least a week ahead whose week and the next one have no holiday: L, L+1, L+2 hold entity 1's calendar. */
  private static LocalDate lunes;

  @BeforeClass
  public static void baseDeDatos() throws Exception {
    System.setProperty("dem.db.url", "jdbc:h2:mem:citas;DB_CLOSE_DELAY=-1");
    // Start eight days on, then move to that Monday or the next one; on a Monday, today+8 is a
    // Tuesday, so lunes lands 13 days ahead.
    lunes = LocalDate.now().plusDays(8).with(java.time.temporal.TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
    // The twelve placeholders take the dates from lunes to lunes+11; while any holiday row falls
    // on one of them, the search moves a week later.
    while (uno("SELECT COUNT(*) FROM SEG_FESTIVO WHERE FECHA IN (" + String.join(",", java.util.Collections.nCopies(12, "?")) + ")",
        semanas(lunes)).equals("0") == false) {
      lunes = lunes.plusWeeks(1);
    }
    for (String[] p : new String[][] {{"20000001", "A"}, {"20000002", "B"}, {"20000003", "C"}, {"20000004", "D"},
        {"20000005", "E"}, {"20000006", "F"}, {"20000007", "G"}, {"20000008", "H"}, {"20000009", "J"}}) {
      // Nine persons 20000001A to 20000009J; later tests book by these documents, and some create
      // more of their own.
      demanda(p[0], p[1]);
    }
    // Days 0 to 2 (Monday to Wednesday) of both entities must regenerate without errors, since the
    // booking tests rely on these slots.
    assertTrue(errores(regenera(entidad("1"), dia(0), dia(2))).isEmpty());
    assertTrue(errores(regenera(entidad("2"), dia(0), dia(2))).isEmpty());
  }

  private static String[] semanas(LocalDate l) {
    String[] d = new String[12];
    // Twelve consecutive dates starting on l, the same count as the placeholders in the holiday
    // query.
    for (int i = 0; i < 12; i++) d[i] = l.plusDays(i).format(DIA);
    return d;
  }

  private static String dia(int n) {
    return lunes.plusDays(n).format(DIA);
  }

  private static String uno(String consulta, Object... params) throws Exception {
    try (Connection con = FactoriaConexiones.getConnection(true); PreparedStatement ps = con.prepareStatement(consulta)) {
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      try (ResultSet rs = ps.executeQuery()) {
        // Only the first column of the first row is read; it is null when there is no row.
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  private static void sql(String sentencia, Object... params) throws Exception {
    try (Connection con = FactoriaConexiones.getConnection(true); PreparedStatement ps = con.prepareStatement(sentencia)) {
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      ps.executeUpdate();
    }
  }

  /** A slot's column of entity idEG at "dd/MM/yyyy HH:mm". */
  private static String slot(String columna, String idEG, String fechaHora) throws Exception {
    // The column name is concatenated into the SQL, and the slot is matched to the minute.
    return uno("SELECT " + columna + " FROM SEG_CAL_ENTIDAD WHERE CAM_SEG_ETG_ID = ? AND CAM_SEG_FEC_CAL = PARSEDATETIME(?, 'dd/MM/yyyy HH:mm')",
        idEG, fechaHora);
  }

  /** Test rows: a person living at 08001 and her demand in alta at entity 1, as an inscription leaves them. */
  private static void demanda(String numDoc, String letra) throws Exception {
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    InfoPfs p = new InfoPfs();
    p.put("CAM_PFS_TIP_DOC", "1");
    p.put("CAM_PFS_NUM_DOC", numDoc);
    p.put("CAM_PFS_LET_DOC", letra);
    p.put("CAM_PFS_NOM", "Nom" + numDoc);
    p.put("CAM_PFS_APE_1", "Cognom");
    p.put("CAM_PFS_PAI_RES", "724");
    p.put("CAM_PFS_CPS_RES", "08001");
    p.put("CAM_PFS_MUN_RES", "08019");
    p.put("CAM_PFS_PRO_RES", "08");
    // The saved person is taken from the returned map, and its code and identity are copied into
    // the demand.
    p = new EJBFachadaPersonaFisica().grabaPersonaFisica(p, null);
    InfoDem d = new InfoDem();
    for (String k : new String[] {"CAM_PFS_COD", "CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) d.put(k, p.get(k));
    d.put("CAM_DEM_EST_DEM", "A");
    d.put("CAM_DEM_COD_SIT_ACT", "A");
    d.put("CAM_DEM_ID_ENT_GES_IA", "1");
    // The demand is in alta at entity 1 and inscribed today.
    d.put("CAM_DEM_FEC_INS", LocalDate.now().format(DIA));
    DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
    ut.commit();
  }

  /** Runs a request through the start as login gestor1 (or the given login). */
  private static Map ejecuta(String login, String entrada, String proceso, String accion, String clave, Map... datos) throws Exception {
    // A linked map keeps the request keys in insertion order; the module is always DEM.
    Map peticion = new LinkedHashMap();
    peticion.put("entrada", entrada);
    peticion.put("login", login);
    peticion.put("modulo", "DEM");
    peticion.put("proceso", proceso);
    peticion.put("accion", accion);
    peticion.put("clave", clave);
    // The maps are wrapped in a mutable list, as the handlers receive them.
    peticion.put("datos", new ArrayList(Arrays.asList(datos)));
    return LanzadorDem.ejecuta(peticion);
  }

  /**
   * Same name as the data builder above, but with three arguments: it sends a Demanda request as
   * gestor1 with an empty action.
   */
  private static Map demanda(String proceso, String clave, Map datos) throws Exception {
    return ejecuta("gestor1", "Demanda", proceso, "", clave, datos);
  }

  private static InfoError errores(Map respuesta) {
    return (InfoError) respuesta.get("errores");
  }

  private static Map datos0(Map respuesta) {
    return (Map) ((List) respuesta.get("datos")).get(0);
  }

  private static Map mapa(Object... kv) {
    HashMap m = new HashMap();
    // Keys and values alternate; an odd number of arguments throws ArrayIndexOutOfBoundsException
    // on the last key.
    for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
    return m;
  }

  /** The entity as its calendar screen holds it (consulted, so it exists). */
  private static InfoEntidad entidad(String id) throws Exception {
    // The two AGR_ lists read with the entity are dropped so that only its own fields go into the
    // regeneration request.
    InfoEntidad e = new local.datos.Entidades().getInfoEntidad(id);
    e.remove("AGR_SEG_CAL_ENT_GES");
    e.remove("AGR_SEG_PRO_ENT_CAL_ENT_GES");
    return e;
  }

  private static Map regenera(InfoEntidad ent, String desde, String hasta) throws Exception {
    return demanda("MANTENER_CALENDARIO_EG", "REGENERA_CALENDARIO",
        mapa("infoEnt", ent, "CAM_SEG_ETG_FEC_INI", desde, "CAM_SEG_ETG_FEC_FIN", hasta));
  }

  private static InfoDir cita(String numDoc, String letra, String codEG, String fechaHora, String... kv) {
    InfoDir d = new InfoDir();
    d.put("CAM_PFS_TIP_DOC", "1");
    d.put("CAM_PFS_NUM_DOC", numDoc);
    d.put("CAM_PFS_LET_DOC", letra);
    d.put("CAM_DIR_NOM", "Nom" + numDoc);
    d.put("CAM_DIR_APE_1", "Cognom");
    d.put("CAM_DIR_ETG_CIT", codEG);
    // Seconds are appended, so "dd/MM/yyyy HH:mm" becomes a full timestamp; fields from kv are put
    // last and can override any default, including the entity code.
    d.put("CAM_DIR_FEC_CIT", fechaHora + ":00");
    d.put("CAM_DIR_ACC_ENT", "1");
    for (int i = 0; i < kv.length; i += 2) d.put(kv[i], kv[i + 1]);
    return d;
  }

  private static Map direccionar(InfoDir cita) throws Exception {
    return demanda("DIRECCIONAMIENTO_DIRECTO", "DIRECCIONAR", mapa("infoDir", cita));
  }

  private static InfoDir reservada(Map respuesta) {
    // The error set is used as the assertion message, so a failed booking shows why before infoDir
    // is read.
    assertTrue(String.valueOf(errores(respuesta)), errores(respuesta).isEmpty());
    return (InfoDir) datos0(respuesta).get("infoDir");
  }

  private static int entrevistadores(String idEG) throws Exception {
    return Integer.parseInt(uno("SELECT COUNT(*) FROM SEG_ENTREVISTADOR WHERE CAM_SEG_USR_ETG_ID = ?", idEG));
  }

  // ---- one test a handler, through the start ----

  @Test
  public void mantenerCalendarioEntidadRegeneraLosHuecosDeCadaDia() throws Exception {
    String desde = lunes.plusWeeks(1).format(DIA);
    String hasta = lunes.plusWeeks(1).plusDays(1).format(DIA);
    Map r = regenera(entidad("1"), desde, hasta);
    assertTrue(errores(r).isEmpty());
    assertEquals("demmantcaleenti", datos0(r).get("accionDest"));
    // 09:00-14:00 and 16:00-18:00 in 30 minutes: 10 + 4 slots a day, each open to every interviewer of the entity.
    assertEquals(28, ((InfoEntidad) datos0(r).get("infoEnt")).getCalendarioEntidadGestora().size());
    // The upper bound is two days after desde and exclusive, so it counts the same two days that
    // were regenerated.
    assertEquals("28", uno("SELECT COUNT(*) FROM SEG_CAL_ENTIDAD WHERE CAM_SEG_ETG_ID = '1' AND CAM_SEG_FEC_CAL >= PARSEDATETIME(?, 'dd/MM/yyyy')"
        + " AND CAM_SEG_FEC_CAL < PARSEDATETIME(?, 'dd/MM/yyyy')", desde, lunes.plusWeeks(1).plusDays(2).format(DIA)));
    // Each slot's maximum is the number of interviewers counted for entity 1.
    assertEquals(String.valueOf(entrevistadores("1")), slot("CAM_SEG_ENT_MAX", "1", hasta + " 16:30"));
  }

  @Test
  public void mantenerCalendarioEntrevistadorConsultaSusHuecos() throws Exception {
    InfoUsuario u = new InfoUsuario();
    u.put("CAM_SEG_USR_ETG_ID", "1");
    u.put("CAM_SEG_USR_TIP_DOC", "1");
    u.put("CAM_SEG_NUM_DOC", "11111111");
    u.put("CAM_SEG_LET_DOC", "H");
    Map r = demanda("MANTENER_CALENDARIO_ENTREVIST", "CONSULTA_ENTREVISTADOR", mapa("infoUsu", u, "infoEnt", new InfoEntidad("1"),
        "CAM_SEG_USR_FEC_INI", dia(1), "CAM_SEG_USR_FEC_FIN", dia(1)));
    assertTrue(errores(r).isEmpty());
    assertEquals("demmantcaleentr", datos0(r).get("accionDest"));
    InfoUsuario leido = (InfoUsuario) datos0(r).get("infoUsu");
    // Interviewer 11111111H resolves to user 11, who has the 14 slots of one day, the first at
    // 09:00.
    assertEquals("11", leido.getUsrID());
    assertEquals(14, leido.getCalendarioEntrevistador().size());
    assertEquals(dia(1) + " 09:00:00", ((Map) leido.getCalendarioEntrevistador().get(0)).get("CAM_SEG_USR_FEC_CAL"));
  }

  @Test
  public void elCalendarioDeUnEntrevistadorDeOtraEntidadDaError() throws Exception {
    InfoUsuario u = new InfoUsuario();
    u.put("CAM_SEG_USR_ETG_ID", "2"); // 11111111H interviews at entity 1, not at 2
    u.put("CAM_SEG_USR_TIP_DOC", "1");
    u.put("CAM_SEG_NUM_DOC", "11111111");
    u.put("CAM_SEG_LET_DOC", "H");
    Map r = demanda("MANTENER_CALENDARIO_ENTREVIST", "CONSULTA_CALENDARIO", mapa("infoUsu", u, "infoEnt", new InfoEntidad("2"),
        "CAM_SEG_USR_FEC_INI", dia(1), "CAM_SEG_USR_FEC_FIN", dia(1)));
    // Asking for this interviewer under entity 2 gives ERDEM0176 and no destination screen.
    assertTrue(errores(r).contieneError("ERDEM0176"));
    assertEquals("", datos0(r).get("accionDest"));
  }

  @Test
  public void direccionamientoDirectoReservaUnHuecoYLaConsultaLoMuestra() throws Exception {
    InfoDir d = reservada(direccionar(cita("20000001", "A", "08001", dia(0) + " 10:00")));
    assertEquals("1", d.get("CAM_DIR_EST_CIT"));
    assertEquals("1", d.get("CAM_DIR_ID_ETG_CIT"));
    // No other test books 10:00 on day 0, so the slot's assigned count goes from 0 to exactly 1.
    assertEquals("1", slot("CAM_SEG_ENT_ASI", "1", dia(0) + " 10:00"));
    assertEquals(uno("SELECT CAM_PFS_COD FROM PFS_PERSONA WHERE CAM_PFS_NUM_DOC = '20000001'"),
        uno("SELECT CAM_PFS_COD FROM DEM_DIRECCIONAMIENTO WHERE CAM_DIR_IDE = ?", Long.valueOf((String) d.get("CAM_DIR_IDE"))));
    Map c = demanda("MANTENER_CALENDARIO_EG", "CONSULTA_CALENDARIO",
        mapa("infoEnt", new InfoEntidad("1"), "CAM_SEG_ETG_FEC_INI", dia(0), "CAM_SEG_ETG_FEC_FIN", dia(0)));
    List citas = (List) datos0(c).get("aInfoDirFec");
    assertTrue(citas.stream().anyMatch(x -> d.get("CAM_DIR_IDE").equals(((Map) x).get("CAM_DIR_IDE"))));
  }

  @Test
  public void direccionamientoUrgenteAdmiteUnHuecoLleno() throws Exception {
    String hueco = dia(1) + " 11:00";
    // Setting assigned equal to the maximum makes the slot full without booking anyone.
    sql("UPDATE SEG_CAL_ENTIDAD SET CAM_SEG_ENT_ASI = CAM_SEG_ENT_MAX WHERE CAM_SEG_ETG_ID = '1' AND CAM_SEG_FEC_CAL = PARSEDATETIME(?, 'dd/MM/yyyy HH:mm')", hueco);
    // Direct routing refuses the full slot with ERDEM0170, while urgent routing below accepts it
    // and pushes the count to maximum + 1.
    assertTrue(errores(direccionar(cita("20000002", "B", "08001", hueco))).contieneError("ERDEM0170"));
    Map r = demanda("DIRECCIONAMIENTO_URGENTE", "DIRECCIONAR", mapa("infoDir", cita("20000002", "B", "08001", hueco)));
    assertEquals("demdireurginfo", datos0(r).get("accionDest"));
    reservada(r);
    assertEquals(String.valueOf(entrevistadores("1") + 1), slot("CAM_SEG_ENT_ASI", "1", hueco));
  }

  @Test
  public void direccionamientoParametrosProponeEntidadesPorProximidadYSector() throws Exception {
    // No entity code is given; the proposal must come from the postcode, the municipality and the
    // sector criteria.
    InfoDir d = cita("30000001", "Z", null, dia(1) + " 09:00", "CAM_DIR_COD_POS", "08001", "CAM_DIR_MUN", "08019", "CAM_DIR_CRI_PRO", "01",
        "CAM_DIR_SEC_PRO", "01", "CAM_DIR_PRS", "N", "CAM_DIR_PRI_EMP", "N");
    InfoPfs p = new InfoPfs();
    p.putAll(mapa("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "30000001", "CAM_PFS_LET_DOC", "Z"));
    Map r = demanda("DIRECCIONAMIENTO_PARAMETROS", "OBTENER_EG", mapa("infoPfs", p, "infoDem", new InfoDem(), "infoDir", d,
        "paramDir", mapa("todasEG", "N")));
    assertTrue(errores(r).isEmpty());
    assertEquals("demdireseleenti", datos0(r).get("accionDest"));
    List entidades = (List) datos0(r).get("aInfoEnt");
    // Entity 1 by its postcode, entity 2 by the sector; each with its first free slots (DMD_NUM_MAX_HOR_CIT).
    assertEquals(Arrays.asList("1", "2"), Arrays.asList(((Map) entidades.get(0)).get("CAM_SEG_ETG_ID"), ((Map) entidades.get(1)).get("CAM_SEG_ETG_ID")));
    assertEquals(5, ((InfoEntidad) entidades.get(1)).getCalendarioEntidadGestora().size());
  }

  @Test
  public void gestionarCitaAnulaLaCitaYLiberaElHueco() throws Exception {
    String hueco = dia(0) + " 12:00";
    InfoDir d = reservada(direccionar(cita("20000003", "C", "08001", hueco)));
    assertEquals("1", slot("CAM_SEG_ENT_ASI", "1", hueco));
    Map c = demanda("GESTIONAR_CITA", "CONSULTA", mapa("CAM_DEM_SEL_ENT", "N", "CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "20000003",
        "CAM_PFS_LET_DOC", "C", "CAM_SEG_ETG_FEC_INI", dia(0), "CAM_SEG_ETG_FEC_FIN", dia(2)));
    assertEquals(1, ((List) datos0(c).get("aInfoDir")).size());
    // State "3" is set before the cancel request; once it succeeds, the row holds 3 and the slot
    // count drops from 1 back to 0.
    d.put("CAM_DIR_EST_CIT", "3");
    Map r = demanda("GESTIONAR_CITA", "ANULAR_CITA", mapa("infoDir", d));
    assertTrue(errores(r).isEmpty());
    assertEquals("3", uno("SELECT CAM_DIR_EST_CIT FROM DEM_DIRECCIONAMIENTO WHERE CAM_DIR_IDE = ?", Long.valueOf((String) d.get("CAM_DIR_IDE"))));
    assertEquals("0", slot("CAM_SEG_ENT_ASI", "1", hueco));
  }

  @Test
  public void gestionarCitaConsultaPorPersonaSinIndicadorDeBusqueda() throws Exception {
    // A new person is created here, so the consultation finds exactly the one appointment booked
    // below at entity 2.
    demanda("20000011", "L");
    reservada(direccionar(cita("20000011", "L", "08002", dia(0) + " 09:30")));
    Map c = demanda("GESTIONAR_CITA", "CONSULTA", mapa("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "20000011", "CAM_PFS_LET_DOC", "L",
        "CAM_SEG_ETG_FEC_INI", dia(0), "CAM_SEG_ETG_FEC_FIN", dia(2)));
    assertTrue(errores(c).isEmpty());
    assertEquals("demgestcita", datos0(c).get("accionDest"));
    assertEquals(1, ((List) datos0(c).get("aInfoDir")).size());
  }

  @Test
  public void gestionarCitaTutorReservaConEntrevistador() throws Exception {
    InfoPfs p = new InfoPfs();
    p.putAll(mapa("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "20000004", "CAM_PFS_LET_DOC", "D"));
    Map r = demanda("GESTIONAR_CITA_TUT", "DIRECCIONAR", mapa("infoPfs", p,
        "infoDir", cita("20000004", "D", "08001", dia(2) + " 09:30", "CAM_DIR_ENT_CIT", "12")));
    InfoDir d = reservada(r);
    assertEquals("12", d.get("CAM_DIR_ENT_CIT"));
    // Booking for interviewer 12 raises his own slot counter at 09:30 on day 2 to 1.
    assertEquals("1", uno("SELECT CAM_SEG_USR_ENT_ASI FROM SEG_CAL_ENTREVISTADOR WHERE CAM_SEG_USR_ID = '12'"
        + " AND CAM_SEG_USR_FEC_CAL = PARSEDATETIME(?, 'dd/MM/yyyy HH:mm')", dia(2) + " 09:30"));
    // Filtering by interviewer document 22222222 must return only appointments of interviewer 12,
    // including the one just booked.
    Map c = demanda("GESTIONAR_CITA_TUT", "CONSULTA", mapa("infoPfs", new InfoPfs(), "CAM_SEG_ETG_COD", "08001",
        "CAM_PFS_NUM_DOC_ENT", "22222222", "CAM_SEG_ETG_FEC_INI", dia(0), "CAM_SEG_ETG_FEC_FIN", dia(2)));
    List citas = (List) datos0(c).get("aInfoDir");
    assertTrue(citas.stream().allMatch(x -> "12".equals(((Map) x).get("CAM_DIR_ENT_CIT"))));
    assertTrue(citas.stream().anyMatch(x -> d.get("CAM_DIR_IDE").equals(((Map) x).get("CAM_DIR_IDE"))));
  }

  @Test
  public void consultarDisponibilidadPorMunicipio() throws Exception {
    Map r = ejecuta("gestor1", "Demanda", "CONSULTAR_DISP_CALENDARIO_EG", "CONSULTA", "",
        mapa("paramCons", mapa("municipioDir", "08101", "fechaInicio", dia(0), "fechaFin", dia(2))));
    assertTrue(errores(r).isEmpty());
    List entidades = (List) datos0(r).get("aEntidadesGestoras");
    assertEquals(1, entidades.size());
    InfoEntidad e = (InfoEntidad) entidades.get(0);
    assertEquals("2", e.get("CAM_SEG_ETG_ID"));
    // The entity's listed slots must equal the free ones in its table (assigned below maximum)
    // from day 0 up to day 3, exclusive.
    assertEquals(uno("SELECT COUNT(*) FROM SEG_CAL_ENTIDAD WHERE CAM_SEG_ETG_ID = '2' AND CAM_SEG_ENT_ASI < CAM_SEG_ENT_MAX"
        + " AND CAM_SEG_FEC_CAL >= PARSEDATETIME(?, 'dd/MM/yyyy') AND CAM_SEG_FEC_CAL < PARSEDATETIME(?, 'dd/MM/yyyy')", dia(0), dia(3)),
        String.valueOf(e.getCalendarioEntidadGestora().size()));
  }

  @Test
  public void regeneracionAutomaticaAlargaLosCalendarios() throws Exception {
    Map r = ejecuta("gestor1", "Tareas", "REGENERACION_CALENDARIO_AUTO", "", "");
    assertTrue(((InfoError) r.get("informativos")).contieneError("INFO_BATCH_OK"));
    Map fin = datos0(r);
    // Every entity the batch handled must have ended OK.
    assertEquals(fin.get("TOTAL"), fin.get("OK"));
    // Up to DMD_NUM_DIA_REN_GEN days ahead, to the next Sunday: the last slot is at least 14 days away.
    String ultimo = uno("SELECT FORMATDATETIME(MAX(CAM_SEG_FEC_CAL), 'yyyy-MM-dd') FROM SEG_CAL_ENTIDAD WHERE CAM_SEG_ETG_ID = '2'");
    // After the run the last slot of entity 2 is at least twelve days ahead, and its regeneration
    // flag is reset to "N".
    assertFalse(LocalDate.parse(ultimo).isBefore(LocalDate.now().plusDays(12)));
    assertEquals("N", uno("SELECT CAM_SEG_IND_REG_CAL FROM SEG_ENTIDAD_CAL WHERE CAM_SEG_ETG_ID = '2'"));
  }

  @Test
  public void consultaCitasListaLasDeLaPersona() throws Exception {
    reservada(direccionar(cita("20000005", "E", "08001", dia(1) + " 13:00")));
    InfoPfs p = new InfoPfs();
    p.putAll(mapa("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "20000005", "CAM_PFS_LET_DOC", "E",
        "CAM_DEM_FEC_INI_RAN", dia(0), "CAM_DEM_FEC_FIN_RAN", dia(2)));
    Map r = ejecuta("gestor1", "Tareas", "CONSULTA_CITAS", "", "CONSULTA_CITA", mapa("infoPfs", p));
    assertTrue(errores(r).isEmpty());
    // The list of appointments comes at index 1 of the response data, not at index 0.
    List citas = (List) ((List) r.get("datos")).get(1);
    assertEquals(1, citas.size());
    assertEquals(dia(1) + " 13:00:00", ((Map) citas.get(0)).get("CAM_DIR_FEC_CIT"));
  }

  @Test
  public void informeCitacionDaLaCitaActivaDeEseDia() throws Exception {
    reservada(direccionar(cita("20000006", "F", "08002", dia(2) + " 10:00")));
    InfoPfs p = new InfoPfs();
    p.putAll(mapa("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "20000006", "CAM_PFS_LET_DOC", "F"));
    Map r = demanda("IMPRIMIR_CITACION", "CONSULTA", mapa("infoPfs", p, "CAM_DIR_FEC_CIT", dia(2) + " 10:00:00"));
    assertTrue(errores(r).isEmpty());
    assertEquals("demanda/CitacionPropuesta", datos0(r).get("accionDest"));
    InfoDir d = (InfoDir) datos0(r).get("infoDir");
    // The appointment timestamp comes back split into date and time.
    assertEquals(dia(2), d.get("CAM_DIR_FEC_CIT"));
    assertEquals("10:00", d.get("CAM_DIR_HOR_CIT"));
    assertEquals("2", ((Map) datos0(r).get("infoEG")).get("CAM_SEG_ETG_ID"));
    // The office's name, street and postcode: of the appointment's entity (2) and of the user's own (1).
    Map eg = (Map) datos0(r).get("infoEG");
    assertEquals(Arrays.asList("Oficina Hospitalet", "Rambla Just Oliveras 2", "08901"),
        Arrays.asList(eg.get("CAM_SEG_ETG_NOM_COM"), eg.get("CAM_SEG_ETG_DIR_NOM_VIA"), eg.get("CAM_SEG_ETG_CPS_COD")));
    assertEquals("08001", ((Map) datos0(r).get("infoEntidad")).get("CAM_SEG_ETG_CPS_COD"));
  }

  @Test
  public void informeEntidadesConCalendarioSumaLasEntrevistas() throws Exception {
    Map r = demanda("INFORME_EG_CON_CALENDARIO", "CONSULTA", mapa("infoEntidad", new InfoEntidad(),
        "listaAdmisibleEGS", new ArrayList(Arrays.asList("08001", "08002")),
        "hPantalla", mapa("CAM_DEM_SEL_CRI", "N", "CAM_SEG_ETG_FEC_INI", dia(0), "CAM_SEG_ETG_FEC_FIN", dia(2),
            "AGR_SEG_ETG", new ArrayList(Arrays.asList(mapa("CAM_SEG_ETG_COD", "08001"), mapa("CAM_SEG_ETG_COD", "08002"))))));
    assertTrue(errores(r).isEmpty());
    List entidades = (List) datos0(r).get("aInfoEntidad");
    assertEquals(2, entidades.size());
    Map e2 = (Map) entidades.get(1);
    assertEquals("2", e2.get("CAM_SEG_ETG_ID"));
    // The report's figure for entity 2 must equal the sum of slot maxima in its table over days 0
    // to 2.
    assertEquals(uno("SELECT SUM(CAM_SEG_ENT_MAX) FROM SEG_CAL_ENTIDAD WHERE CAM_SEG_ETG_ID = '2' AND CAM_SEG_FEC_CAL >= PARSEDATETIME(?, 'dd/MM/yyyy')"
        + " AND CAM_SEG_FEC_CAL < PARSEDATETIME(?, 'dd/MM/yyyy')", dia(0), dia(3)), e2.get("CAM_SEG_ENT_MAX"));
  }

  // ---- rules and error paths ----

  @Test
  public void reservaRechazaCitaDelMismoDiaYEntidadSinCalendario() throws Exception {
    reservada(direccionar(cita("20000007", "G", "08001", dia(2) + " 12:00")));
    // A pending appointment at the same date and time of the same person.
    assertTrue(errores(direccionar(cita("20000007", "G", "08001", dia(2) + " 12:00"))).contieneError("ERDEM0147"));
    // A day with no calendar (Sunday).
    Map r = direccionar(cita("20000008", "H", "08001", lunes.minusDays(1).format(DIA) + " 10:00"));
    assertTrue(errores(r).contieneError("ERDEM0168"));
    assertEquals("", datos0(r).get("accionDest"));
    // The rejected booking leaves no routing row for 20000008.
    assertEquals("0", uno("SELECT COUNT(*) FROM DEM_DIRECCIONAMIENTO WHERE CAM_PFS_NUM_DOC = '20000008'"));
  }

  @Test
  public void generacionSaltaFindesYFestivosYRechazaHorarioIncompleto() throws Exception {
    // The Friday of lunes' third week; the holiday below falls on the Tuesday after it for
    // municipality 08101, and the range runs Friday to Wednesday.
    LocalDate viernes = lunes.plusWeeks(2).plusDays(4);
    sql("INSERT INTO SEG_FESTIVO VALUES (?, '08101')", viernes.plusDays(4).format(DIA));
    Map r = regenera(entidad("2"), viernes.format(DIA), viernes.plusDays(5).format(DIA));
    assertTrue(errores(r).isEmpty());
    List cal = ((InfoEntidad) datos0(r).get("infoEnt")).getCalendarioEntidadGestora();
    // Friday, (Saturday, Sunday), Monday, (Tuesday, a holiday of entity 2's municipality), Wednesday: 4 hourly slots 09:00-13:00 a day.
    assertEquals(12, cal.size());
    // No slot may start on the inserted holiday.
    assertTrue(cal.stream().noneMatch(s -> ((String) ((Map) s).get("CAM_SEG_FEC_CAL")).startsWith(viernes.plusDays(4).format(DIA))));
    InfoEntidad incompleto = entidad("2");
    // Without the end of the morning hours, regeneration fails with ERDEM0149.
    incompleto.remove("CAM_SEG_HOR_FIN_MAN");
    assertTrue(errores(regenera(incompleto, lunes.plusWeeks(3).format(DIA), lunes.plusWeeks(3).format(DIA))).contieneError("ERDEM0149"));
  }

  @Test
  public void regenerarNoDejaSinHuecoUnaCitaAsignada() throws Exception {
    String hueco = dia(1) + " 16:00";
    reservada(direccionar(cita("20000009", "J", "08001", hueco)));
    // The entity as consulted for that day, with its calendar, now closed on that day.
    InfoEntidad cerrada = new local.datos.Entidades().consultaEntidadCalendario("1", dia(1), dia(1), null);
    HashMap cierre = new HashMap(mapa("CAM_SEG_ETG_ECC_FEC_INI", dia(1), "CAM_SEG_ETG_ECC_FEC_FIN", dia(1)));
    cerrada.put("AGR_SEG_CIE_ENT_GES", new ArrayList(Arrays.asList(cierre)));
    cerrada.put("CAM_SEG_IND_REG_CAL", "S");
    Map r = regenera(cerrada, dia(1), dia(1));
    // The 16:00 slot on day 1 is booked, so closing the day is refused with ERDEM0150 and the slot
    // keeps its one assignment.
    assertTrue(errores(r).contieneError("ERDEM0150"));
    assertEquals("", datos0(r).get("accionDest"));
    assertEquals("1", slot("CAM_SEG_ENT_ASI", "1", hueco));
  }

  @Test
  public void anularEInformarCompruebanEstadoYEntidad() throws Exception {
    // 20000001 was booked at 10:00 on day 0 in another test; this booking at 13:30 on day 2 is
    // separate from it.
    InfoDir d = reservada(direccionar(cita("20000001", "A", "08001", dia(2) + " 13:30")));
    // Attendance recorded by a user of entity 2, which is not above entity 1.
    InfoDir informe = new InfoDir();
    informe.putAll(d);
    informe.put("CAM_DIR_ASI_CIT", "S");
    informe.put("CAM_DIR_EST_CIT", "2");
    // entrev3 belongs to entity 2 and cannot record attendance for entity 1 (ERDEM0174); the same
    // request as gestor1 succeeds and stores state 2.
    assertTrue(errores(ejecuta("entrev3", "Demanda", "GESTIONAR_CITA", "", "INFORMAR_CITA", mapa("infoDir", informe))).contieneError("ERDEM0174"));
    assertTrue(errores(demanda("GESTIONAR_CITA", "INFORMAR_CITA", mapa("infoDir", informe))).isEmpty());
    assertEquals("2", uno("SELECT CAM_DIR_EST_CIT FROM DEM_DIRECCIONAMIENTO WHERE CAM_DIR_IDE = ?", Long.valueOf((String) d.get("CAM_DIR_IDE"))));
    // An appointment no longer pending cannot be cancelled.
    assertTrue(errores(demanda("GESTIONAR_CITA", "COMPROBAR_ANULAR_CITA", mapa("infoDir", informe))).contieneError("ERDEM0175"));
    // Cancelling an appointment that is not on file fails and undoes the counters.
    InfoDir fantasma = cita("20000001", "A", "08001", dia(2) + " 13:30", "CAM_DIR_IDE", "999999", "CAM_DIR_ID_ETG_CIT", "1", "CAM_DIR_EST_CIT", "3");
    String antes = slot("CAM_SEG_ENT_ASI", "1", dia(2) + " 13:30");
    Map r = demanda("GESTIONAR_CITA", "ANULAR_CITA", mapa("infoDir", fantasma));
    assertTrue(errores(r).contieneError("ERDEM0002"));
    assertEquals(antes, slot("CAM_SEG_ENT_ASI", "1", dia(2) + " 13:30"));
  }

  @Test
  public void anularCitaDeOtraEntidadLaAvisaPorSuAgenda() throws Exception {
    InfoDir d = reservada(direccionar(cita("20000002", "B", "08002", dia(1) + " 12:00")));
    // Messages already sent to entity 2 are counted first, because other tests may have added
    // some.
    String avisos = uno("SELECT COUNT(*) FROM COM_BUZON_SALIDA WHERE ORIGEN = 'AGENDA' AND DESTINATARIO = '2'");
    d.put("CAM_DIR_EST_CIT", "3");
    assertTrue(errores(demanda("GESTIONAR_CITA", "ANULAR_CITA", mapa("infoDir", d))).isEmpty());
    assertEquals(String.valueOf(Integer.parseInt(avisos) + 1), uno("SELECT COUNT(*) FROM COM_BUZON_SALIDA WHERE ORIGEN = 'AGENDA' AND DESTINATARIO = '2'"));
    // The message text carries the demand id built as type-number-letter.
    assertTrue(uno("SELECT MAX(TEXTO) FROM COM_BUZON_SALIDA WHERE DESTINATARIO = '2'").contains("CAM_DEM_IDE_DEM=1-20000002-B"));
  }

  @Test
  public void huecoNoDisponibleDelEntrevistadorRebajaElMaximoDeLaEntidad() throws Exception {
    String hueco = dia(2) + " 17:00";
    // Interviewer 11's 17:00 slot on day 2 changes from state 0 with nothing assigned to state 1,
    // and the entity's maximum is read first to compare.
    String max = slot("CAM_SEG_ENT_MAX", "1", hueco);
    InfoUsuario u = new InfoUsuario("11");
    u.setExiste(true);
    u.put("CAM_SEG_USR_ETG_ID", "1");
    HashMap nuevo = new HashMap(mapa("CAM_SEG_USR_FEC_CAL", hueco + ":00", "CAM_SEG_USR_ETG_ID", "1", "CAM_ESTADO", "1"));
    HashMap antiguo = new HashMap(mapa("CAM_SEG_USR_FEC_CAL", hueco + ":00", "CAM_SEG_USR_ENT_ASI", "0", "CAM_SEG_USR_ETG_ID", "1", "CAM_ESTADO", "0"));
    u.setCalendarioEntrevistador(new ArrayList(Arrays.asList(nuevo)));
    u.put("aCalendarioAnt", new ArrayList(Arrays.asList(antiguo)));
    InfoEntidad e = new InfoEntidad("1");
    e.put("CAM_SEG_IND_REG_CAL", "N");
    Map r = demanda("MANTENER_CALENDARIO_ENTREVIST", "MODIFICA_CALENDARIO_SEMANA", mapa("infoUsu", u, "infoEnt", e,
        "CAM_SEG_USR_FEC_INI", dia(2), "CAM_SEG_USR_FEC_FIN", dia(2)));
    assertTrue(errores(r).isEmpty());
    // uno gives null both when no row exists and when the column is null.
    assertNull(uno("SELECT CAM_SEG_USR_ENT_ASI FROM SEG_CAL_ENTREVISTADOR WHERE CAM_SEG_USR_ID = '11' AND CAM_SEG_USR_FEC_CAL = PARSEDATETIME(?, 'dd/MM/yyyy HH:mm')", hueco));
    // Taking the interviewer's slot out lowers the entity's maximum for that slot by one.
    assertEquals(String.valueOf(Integer.parseInt(max) - 1), slot("CAM_SEG_ENT_MAX", "1", hueco));
  }

  @Test
  public void consultarCalendarioSinHuecosDaError() throws Exception {
    String domingo = lunes.minusDays(1).format(DIA);
    Map r = demanda("MANTENER_CALENDARIO_EG", "CONSULTA_ENTIDAD",
        mapa("infoEnt", new InfoEntidad("1"), "CAM_SEG_ETG_FEC_INI", domingo, "CAM_SEG_ETG_FEC_FIN", domingo));
    assertTrue(errores(r).contieneError("ERDEM0168"));
    assertEquals("", datos0(r).get("accionDest"));
    // Even when it reports ERDEM0168, the response still returns the entity with its hours.
    assertNotNull(((InfoEntidad) datos0(r).get("infoEnt")).get("CAM_SEG_HOR_INI_MAN"));
  }

  @Test
  public void mantenerCalendarioConsultaLaEntidadPorSuCodigo() throws Exception {
    InfoEntidad e = new InfoEntidad();
    e.put("CAM_SEG_ETG_COD", "08002");
    Map r = demanda("MANTENER_CALENDARIO_EG", "CONSULTA_ENTIDAD", mapa("infoEnt", e, "CAM_SEG_ETG_FEC_INI", dia(0), "CAM_SEG_ETG_FEC_FIN", dia(0)));
    assertTrue(String.valueOf(errores(r)), errores(r).isEmpty());
    InfoEntidad leida = (InfoEntidad) datos0(r).get("infoEnt");
    assertEquals("2", leida.get("CAM_SEG_ETG_ID"));
    // Entity 2 is found by code 08002 alone and has four hourly slots on day 0.
    assertEquals(4, leida.getCalendarioEntidadGestora().size());
  }

  @Test
  public void direccionamientoTutorReservaAQuienNoTieneCitas() throws Exception {
    demanda("20000010", "K");
    InfoPfs p = new InfoPfs();
    p.putAll(mapa("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "20000010", "CAM_PFS_LET_DOC", "K"));
    Map r = demanda("DIRECCIONAMIENTO_DIRECTO", "DIRECCIONAR_TUTOR", mapa("infoPfs", p,
        "infoDir", cita("20000010", "K", "08001", dia(0) + " 16:30", "CAM_DIR_ENT_CIT", "11")));
    InfoDir d = reservada(r);
    assertEquals("demdiredirinfo", datos0(r).get("accionDest"));
    assertEquals("11", uno("SELECT CAM_DIR_ENT_CIT FROM DEM_DIRECCIONAMIENTO WHERE CAM_DIR_IDE = ?", Long.valueOf((String) d.get("CAM_DIR_IDE"))));
  }

  @Test
  public void consultaCitasEmiteElComunicadoDeLaFichaFSE() throws Exception {
    String per = uno("SELECT CAM_PFS_COD FROM PFS_PERSONA WHERE CAM_PFS_NUM_DOC = '20000003'");
    Map r = ejecuta("gestor1", "Tareas", "CONSULTA_CITAS", "", "EMETRE_COMUNICAT_FITXA_FSE", mapa("CAM_PFS_COD", per));
    assertTrue(errores(r).isEmpty());
    // The person code of 20000003 is looked up in PFS_PERSONA; the request must leave exactly one
    // message with origin ENVIO and medium 360 for that person.
    assertEquals("1", uno("SELECT COUNT(*) FROM COM_BUZON_SALIDA WHERE ORIGEN = 'ENVIO' AND MEDIO = '360' AND CAM_PFS_COD = ?", per));
  }
}

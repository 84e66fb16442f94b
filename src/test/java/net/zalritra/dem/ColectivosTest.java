/*
 * Drives the DEM request dispatcher, LanzadorDem.ejecuta, for protected-collective tutors,
 * demand–agreement relations, special and statistical collective queries, and several batch
 * deletions of special collectives. The helpers create a person and her demand through the person
 * facade and DemandaModificaciones inside a user transaction. They then build request maps
 * (entrada, proceso, accion, clave, datos) and read the answer's datos, errores and informativos.
 * Assertions check both the answer and the raw table rows, read back over plain JDBC. All tests
 * share one in-memory H2 database, so each test uses its own document numbers.
 */
package net.zalritra.dem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.local.DemandaConsultas;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;

import org.junit.BeforeClass;
import org.junit.Test;

/** A12: tutors of protected-collective demands, agreement relations, special and statistical collectives and their batch deletions. */
public class ColectivosTest {
  /**
   * Runs once before any test, so the property is already set when the first connection is
   * requested.
   */
  @BeforeClass
  public static void baseDeDatos() {
    // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive after its last connection
    // closes. Rows written by one test therefore stay visible to later tests.
    System.setProperty("dem.db.url", "jdbc:h2:mem:colectivos;DB_CLOSE_DELAY=-1");
  }

  /**
   * Runs each statement in the given order on a single connection. It is used for fixture rows and
   * cleanup that no service under test writes.
   */
  private static void sql(String... sentencias) throws Exception {
    try (Connection con = FactoriaConexiones.getConnection(true)) {
      for (String s : sentencias) con.createStatement().execute(s);
    }
  }

  /**
   * Returns one string per result row, with the row's columns joined by single spaces. For
   * example, the columns 21 and 1 become "21 1". Parameters are bound as strings in order, so the
   * query needs exactly as many '?' placeholders as values are passed.
   */
  private static List<String> filas(String consulta, String... params) throws Exception {
    List<String> res = new ArrayList<>();
    try (Connection con = FactoriaConexiones.getConnection(true); PreparedStatement ps = con.prepareStatement(consulta)) {
      for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          StringBuilder sb = new StringBuilder();
          // rs.getString on a SQL NULL yields null, which StringBuilder appends as the text
          // "null". Boolean expressions such as "DAT_FI IS NULL" come back as "TRUE" or "FALSE".
          for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(i > 1 ? " " : "").append(rs.getString(i));
          res.add(sb.toString());
        }
      }
    }
    return res;
  }

  /** A row another system owns, by a parameterised insert. */
  private static void inserta(String sentencia, String... params) throws Exception {
    // Unlike sql, the values are bound, so person codes returned by demanda need no quoting.
    try (Connection con = FactoriaConexiones.getConnection(true); PreparedStatement ps = con.prepareStatement(sentencia)) {
      for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
      ps.executeUpdate();
    }
  }

  /**
   * Test rows: a person and her demand (alta, unemployed, inscribed 01/01/2019). "k=v" pairs override;
   * COLPRO=cod@date adds a protected collective, COLESP=cod@date a special collective (its dates),
   * CAM_PFS_... / CAM_CCAA_... go to the person.
   */
  private static String demanda(String numDoc, String... campos) throws Exception {
    SesionUsuario s = new SesionUsuario();
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    // Saving the person and then the demand inside one user transaction lets the demand take the
    // person's generated code, and both commit together.
    ut.begin();
    InfoPfs p = new InfoPfs();
    p.put("CAM_PFS_TIP_DOC", "1");
    p.put("CAM_PFS_NUM_DOC", numDoc);
    p.put("CAM_PFS_LET_DOC", "A");
    p.put("CAM_PFS_NOM", "Nom" + numDoc);
    p.put("CAM_PFS_APE_1", "Cognom");
    p.put("CAM_CCAA_PFS_IND_CONF", "S");
    InfoDem d = new InfoDem();
    d.put("CAM_DEM_EST_DEM", "A");
    d.put("CAM_DEM_COD_SIT_ACT", "A");
    d.put("CAM_DEM_COD_SIT_LAB_ACT", "01");
    d.put("CAM_DEM_FEC_INS", "01/01/2019");
    d.put("CAM_DEM_ID_ENT_GES_IA", "1");
    for (String c : campos) {
      // The split limit of 2 keeps any further '=' inside the value.
      String[] kv = c.split("=", 2);
      // Only COLPRO and COLESP use cf. With "COLESP=17@01/03/2026@30/06/2026", cf is {17,
      // 01/03/2026, 30/06/2026}, so the third part becomes the end date.
      String[] cf = kv[1].split("@");
      if (kv[0].equals("COLPRO")) {
        // Map.of is immutable, so it is copied into a HashMap before it joins the person's list.
        HashMap m = new HashMap(Map.of("CAM_PFS_COD_COL_PRO", cf[0], "CAM_PFS_FEC_INI_COL_PRO", cf[1]));
        p.getCondicionesEspeciales().add(m);
      } else if (kv[0].equals("COLESP")) {
        HashMap m = new HashMap(Map.of("CAM_DEM_COD_COL_ESP", cf[0], "CAM_DEM_FEC_COL_ESP", cf[1], "CAM_DEM_FEC_REG_ESP", cf[1]));
        if (cf.length > 2) m.put("CAM_DEM_FEC_FIN_COL_ESP", cf[2]);
        d.getColectivosEspeciales().add(m);
      } else if (kv[0].startsWith("CAM_PFS") || kv[0].startsWith("CAM_CCAA")) p.put(kv[0], kv[1]);
      else d.put(kv[0], kv[1]);
    }
    // The returned person is the one that is used afterwards, because its CAM_PFS_COD is read from
    // it and copied onto the demand.
    p = new EJBFachadaPersonaFisica().grabaPersonaFisica(p, s);
    for (String k : new String[] {"CAM_PFS_COD", "CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) d.put(k, p.get(k));
    // A connection taken with false is used inside the open user transaction, so the commit on the
    // next line also covers the demand.
    DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
    ut.commit();
    return (String) p.get("CAM_PFS_COD");
  }

  /**
   * Reads the demand for document type 1, letter A and the given number. It returns the
   * special-collective codes in the order the demand lists them. The transaction is rolled back in
   * the finally block, so this read never leaves work open even when leeDemanda throws.
   */
  private static List colectivos(String numDoc) throws Exception {
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    try {
      List res = new ArrayList();
      InfoDem d = DemandaConsultas.getInstancia().leeDemanda(FactoriaConexiones.getConnection(false), "1", numDoc, "A");
      for (Object o : d.getColectivosEspeciales()) res.add(((Map) o).get("CAM_DEM_COD_COL_ESP"));
      return res;
    } finally {
      ut.rollback();
    }
  }

  /**
   * Moves today's date back by dias days. A negative value moves it forward: haceDias(-3) is three
   * days from now, and haceDias(0) is today.
   */
  private static String haceDias(int dias) throws Exception {
    Fecha f = new Fecha();
    f.sumaDias(-dias);
    return f.getFechaCorta();
  }

  /**
   * The login is always gestor1 and the module is always DEM. The datos varargs are copied into a
   * mutable ArrayList. List.of rejects null elements, so no datum may be null.
   */
  private static Map peticion(String entrada, String proceso, String accion, String clave, Object... datos) {
    Map p = new HashMap();
    p.put("entrada", entrada);
    p.put("login", "gestor1");
    p.put("modulo", "DEM");
    p.put("proceso", proceso);
    p.put("accion", accion);
    p.put("clave", clave);
    p.put("datos", new ArrayList(List.of(datos)));
    return p;
  }

  private static Map tutor(String clave, Object... datos) throws Exception {
    return LanzadorDem.ejecuta(peticion("Demanda", "ASIG_TUTOR_DEMA_COLE_PROT", "", clave, datos));
  }

  private static Map tarea(String proceso) throws Exception {
    return LanzadorDem.ejecuta(peticion("Tareas", proceso, "", ""));
  }

  /**
   * Takes the first element of the answer's datos and fails with an index error when datos is
   * empty.
   */
  private static Object unico(Map respuesta) {
    return ((List) respuesta.get("datos")).get(0);
  }

  private static boolean error(Map respuesta, String codigo) {
    return ((InfoError) respuesta.get("errores")).contieneError(codigo);
  }

  /**
   * Search criteria for the person with document type 1, the given number and letter A. This
   * matches the identity that demanda creates.
   */
  private static HashMap criterios(String numDoc) {
    return new HashMap(Map.of("CAM_DEM_TCP_CRI_TIP_DOC", "1", "CAM_DEM_TCP_CRI_NUM_DOC", numDoc, "CAM_DEM_TCP_CRI_LET_DOC", "A"));
  }

  /**
   * A grid row with defaults for collective 01, confidential S, entity 1 and an active, unemployed
   * demand. Each "k=v" replaces one default. The value is taken up to the next '=', so values must
   * not contain '='.
   */
  private static HashMap fila(String perCod, String... campos) {
    HashMap f = new HashMap(Map.of("CAM_PFS_COD", perCod, "CAM_PFS_COD_COL_PRO", "01", "CAM_CCAA_PFS_IND_CONF", "S", "CAM_SEG_ETG_ID", "1",
        "CAM_DEM_EST_DEM", "A", "CAM_DEM_COD_SIT_ACT", "A"));
    for (String c : campos) f.put(c.split("=")[0], c.split("=")[1]);
    return f;
  }

  // ---- SrvAsigTutorDemColProtegit ----

  @Test
  public void elAltaDaTutorALasDemandasYLaConsultaLoMuestra() throws Exception {
    // The second demand has situation S, and its grid row is given the same S, so both rows of the
    // joint assignment describe their own demand.
    String a = demanda("20000001", "COLPRO=01@01/01/2025");
    String b = demanda("20000002", "COLPRO=01@01/03/2025", "CAM_DEM_COD_SIT_ACT=S");
    // The datos are the selected rows, the chosen tutor and the criteria used for the reply. The
    // reply therefore lists only the 20000001 demand.
    Map r = tutor("ALTA", new ArrayList(List.of(fila(a), fila(b, "CAM_DEM_COD_SIT_ACT=S"))), new HashMap(Map.of("CAM_DEM_TCP_ID_TUT", "21")), criterios("20000001"));
    assertTrue(((InfoError) r.get("errores")).isEmpty());
    Map fila = (Map) ((List) ((Map) unico(r)).get("AGR_DEM_TCP")).get(0);
    assertEquals("21", fila.get("CAM_DEM_TCP_ID_TUT"));
    // The tutor's NID has the same type-number-letter form as CAM_DEM_IDE_DEM.
    assertEquals("1-44444444-A", fila.get("CAM_DEM_TCP_NID_TUT"));
    assertEquals("1-20000001-A", fila.get("CAM_DEM_IDE_DEM"));
    // For b, the test reads the open row (no DAT_FI) directly, because the reply only covers a.
    assertEquals(List.of("21 1"), filas("SELECT CAM_DEM_TCP_ID_TUT, CAM_DEM_TCP_ETG_ID_TUT FROM DEM_TUTOR_COL_PROT WHERE CAM_PFS_COD = ? AND CAM_DEM_TCP_DAT_FI IS NULL", b));
    assertEquals(List.of("38"), filas("SELECT TIPO_ACCION FROM DEM_TIPO_ACCION WHERE CAM_PFS_COD = ?", a));
  }

  @Test
  public void laModificacionGuardaElTutorAnteriorEnElHistorialYLaEliminacionLoCierra() throws Exception {
    String a = demanda("20000011", "COLPRO=01@01/01/2025");
    tutor("ALTA", new ArrayList(List.of(fila(a))), new HashMap(Map.of("CAM_DEM_TCP_ID_TUT", "21")), criterios("20000011"));
    tutor("MODIFICACION", new ArrayList(List.of(fila(a))), new HashMap(Map.of("CAM_DEM_TCP_ID_TUT", "22")), criterios("20000011"));
    // Ordered by ID, the first row (tutor 21) has been closed by the change and the second (tutor
    // 22) is open. A change therefore keeps the previous tutor as a closed row instead of
    // overwriting it.
    assertEquals(List.of("21 FALSE", "22 TRUE"), filas("SELECT CAM_DEM_TCP_ID_TUT, CAM_DEM_TCP_DAT_FI IS NULL FROM DEM_TUTOR_COL_PROT WHERE CAM_PFS_COD = ? ORDER BY ID", a));
    InfoPfs pfs = new InfoPfs();
    pfs.putAll(Map.of("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "20000011", "CAM_PFS_LET_DOC", "A"));
    // Asks only for the tutor history (CAM_DEM_SEL_HIST_TUTO = S), over a range wide enough to
    // include both assignments.
    Map h = LanzadorDem.ejecuta(peticion("Demanda", "CONSULTAR_HISTORIALES_DEMANDA", "", "CONSULTA", new HashMap(Map.of("CAM_DEM_HIST",
        new HashMap(Map.of("CAM_DEM_SEL_HIST_TUTO", "S")), "CAM_DEM_SEL_HIST_INI", "01/01/2000", "CAM_DEM_SEL_HIST_FIN", "31/12/2099", "infoPfs", pfs))));
    List tutores = new ArrayList();
    for (Object o : (List) ((Map) ((Map) unico(h)).get("historiales")).get("AGR_PFS_HCT")) tutores.add(((Map) o).get("CAM_PFS_HCT_USR_NOM_APE"));
    assertEquals(List.of("Roca Pi, Marta", "Serra Font, Joan"), tutores);
    Map r = tutor("ELIMINAR", new ArrayList(List.of(fila(a))), criterios("20000011"));
    // After ELIMINAR, the returned row carries no tutor id.
    assertNull(((Map) ((List) ((Map) unico(r)).get("AGR_DEM_TCP")).get(0)).get("CAM_DEM_TCP_ID_TUT"));
    assertEquals(List.of(), filas("SELECT 1 FROM DEM_TUTOR_COL_PROT WHERE CAM_PFS_COD = ? AND CAM_DEM_TCP_DAT_FI IS NULL", a));
    // One action row per call, in call order: alta, change, removal.
    assertEquals(List.of("38", "39", "40"), filas("SELECT TIPO_ACCION FROM DEM_TIPO_ACCION WHERE CAM_PFS_COD = ? ORDER BY ID", a));
  }

  @Test
  public void lasDemandasDeUnaAsignacionConjuntaDebenCoincidirYNoEstarDeBaja() throws Exception {
    String a = demanda("20000021", "COLPRO=01@01/01/2025");
    HashMap tut = new HashMap(Map.of("CAM_DEM_TCP_ID_TUT", "21"));
    // Each pair differs from the first row in one field only: the collective here, confidentiality
    // on the next line, the entity on the one after. The test expects a different error code for
    // each.
    assertTrue(error(tutor("ALTA", new ArrayList(List.of(fila(a), fila(a, "CAM_PFS_COD_COL_PRO=02"))), tut, criterios("20000021")), "ERDEM0605"));
    assertTrue(error(tutor("ALTA", new ArrayList(List.of(fila(a), fila(a, "CAM_CCAA_PFS_IND_CONF=N"))), tut, criterios("20000021")), "ERDEM0607"));
    assertTrue(error(tutor("ALTA", new ArrayList(List.of(fila(a), fila(a, "CAM_SEG_ETG_ID=2"))), tut, criterios("20000021")), "ERDEM0606"));
    // A row whose demand situation is B is refused both for ALTA and for ELIMINAR, with the same
    // code.
    assertTrue(error(tutor("ALTA", new ArrayList(List.of(fila(a, "CAM_DEM_COD_SIT_ACT=B"))), tut, criterios("20000021")), "ERDEM0122"));
    assertTrue(error(tutor("ELIMINAR", new ArrayList(List.of(fila(a, "CAM_DEM_COD_SIT_ACT=B"))), criterios("20000021")), "ERDEM0122"));
    // None of the refused calls left a tutor row behind.
    assertEquals(List.of(), filas("SELECT 1 FROM DEM_TUTOR_COL_PROT WHERE CAM_PFS_COD = ?", a));
  }

  @Test
  public void losTutoresDisponiblesDependenDelColectivoDeLaConfidencialidadYDeLaVigencia() throws Exception {
    // Interviewer 23 gets yesterday's date in its validity column and is linked to collective 01.
    // Tutor 22 is linked to collective 02 with a past date.
    sql("INSERT INTO SEG_ENTREVISTADOR VALUES ('23', '1', '1', '66666666', 'B', 'Eva', 'Gil', 'Ros', '01/01/2020', NULL, '" + haceDias(1) + "', 'S')",
        "INSERT INTO SEG_TUTOR_COL_PRO VALUES ('23', '01', NULL)", "INSERT INTO SEG_TUTOR_COL_PRO VALUES ('22', '02', '01/01/2021')");
    List conf = (List) unico(tutor("CMD_CONSULTAR_TUTORS", new ArrayList(List.of(fila("1")))));
    List noConf = (List) unico(tutor("CMD_CONSULTAR_TUTORS", new ArrayList(List.of(fila("1", "CAM_CCAA_PFS_IND_CONF=N")))));
    List ids = new ArrayList();
    for (Object o : conf) ids.add(((Map) o).get("CAM_DEM_TCP_SEL_ID_TUT"));
    // For a confidential person only tutor 21 is offered. Tutor 23 is missing despite its link to
    // collective 01.
    assertEquals(List.of("21"), ids);
    ids.clear();
    for (Object o : noConf) ids.add(((Map) o).get("CAM_DEM_TCP_SEL_ID_TUT"));
    // For a non-confidential person the list is 21 followed by 12. Neither 22 (other collective)
    // nor 23 appears.
    assertEquals(List.of("21", "12"), ids);
    // The fixture rows are removed before the last check. Collective 03 then has no tutor, and the
    // query fails with ERDEM0603.
    sql("DELETE FROM SEG_TUTOR_COL_PRO WHERE CAM_SEG_USR_ID IN ('22', '23')");
    assertTrue(error(tutor("CMD_CONSULTAR_TUTORS", new ArrayList(List.of(fila("1", "CAM_PFS_COD_COL_PRO=03")))), "ERDEM0603"));
  }

  @Test
  public void laConsultaSoloAdmitePersonasProtegidasConDemandaPropiaYVisibles() throws Exception {
    demanda("20000031");
    // demanda returns the person code, which is quoted straight into the DELETE. The person is
    // left with a protected collective but no demand.
    sql("DELETE FROM DEM_DEMANDA WHERE CAM_PFS_COD = '" + demanda("20000032", "COLPRO=01@01/01/2025") + "'");
    demanda("20000033", "COLPRO=01@01/01/2025", "CAM_CCAA_PFS_IND_CONF=N");
    // 20000039 was never created. The next three people each lack one condition: a protected
    // collective, a demand, or confidentiality.
    assertTrue(error(tutor("CONSULTA", criterios("20000039")), "ERPFS0048"));
    assertTrue(error(tutor("CONSULTA", criterios("20000031")), "ERPFS0136"));
    assertTrue(error(tutor("CONSULTA", criterios("20000032")), "ERDEM0077"));
    assertTrue(error(tutor("CONSULTA", criterios("20000033")), "ERPFS0268"));
    // The user (id 1) as tutor of the collective may see the non-confidential person.
    sql("INSERT INTO SEG_TUTOR_COL_PRO VALUES ('1', '01', NULL)");
    try {
      // The user also needs an interviewer row. The finally block removes both rows, so later
      // tests do not see user 1 as a tutor.
      sql("INSERT INTO SEG_ENTREVISTADOR VALUES ('1', '1', '1', '77777777', 'C', 'Gestor', 'U', 'U', '01/01/2020', NULL, NULL, 'S')");
      Map r = tutor("CONSULTA", criterios("20000033"));
      assertTrue(((InfoError) r.get("errores")).isEmpty());
    } finally {
      sql("DELETE FROM SEG_TUTOR_COL_PRO WHERE CAM_SEG_USR_ID = '1'", "DELETE FROM SEG_ENTREVISTADOR WHERE CAM_SEG_USR_ID = '1'");
    }
  }

  @Test
  public void unaPersonaInscritaConElColectivo01TieneDemandaPropiaEnLaConsulta() throws Exception {
    // The same full-inscription path is run for two document numbers. Each gets a protected
    // collective 01 and an inscription dated today.
    for (String num : new String[] {"20000136", "20000159"}) {
      InfoPfs p = new InfoPfs();
      p.putAll(Map.of("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", "A", "CAM_PFS_NOM", "LAIA", "CAM_PFS_APE_1", "COSTA",
          "CAM_PFS_FEC_NAC", "15/03/1990", "CAM_PFS_SEX", "2", "CAM_PFS_PAI_RES", "724", "CAM_PFS_CPS_RES", "08001", "CAM_PFS_MUN_RES", "08019"));
      p.put("AGR_PFS_COL_PRO", new ArrayList(List.of(new HashMap(Map.of("CAM_PFS_COD_COL_PRO", "01", "CAM_PFS_FEC_INI_COL_PRO", "01/01/2025")))));
      InfoDem d = new InfoDem();
      d.putAll(Map.of("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", "A", "CAM_DEM_FEC_INS", haceDias(0), "CAM_DEM_COD_SIT_LAB_ACT", "01"));
      // The person and the demand go in through INSCRIPCION_COMPLETA instead of the demanda
      // helper. The test then checks that the tutor query finds the resulting demand.
      Map alta = LanzadorDem.ejecuta(peticion("Tareas", "INSCRIPCION_COMPLETA", "", "ALTA", new HashMap(Map.of("contemplarAdv", "N", "infoPfs", p, "infoPfs_ant", new InfoPfs(), "infoDem", d))));
      assertTrue(((InfoError) alta.get("errores")).isEmpty());
      Map r = tutor("CONSULTA", criterios(num));
      assertTrue(((InfoError) r.get("errores")).isEmpty());
      assertEquals("1-" + num + "-A", ((Map) ((List) ((Map) unico(r)).get("AGR_DEM_TCP")).get(0)).get("CAM_DEM_IDE_DEM"));
    }
  }

  @Test
  public void laConsultaPorParametrosDaLasDemandasDelColectivoDentroDelAmbitoDelUsuario() throws Exception {
    demanda("20000161", "COLPRO=01@01/01/2025");
    demanda("20000162", "COLPRO=01@01/01/2025");
    // This demand belongs to managing entity 2. The other two use the default entity 1.
    demanda("20000163", "COLPRO=01@01/01/2025", "CAM_DEM_ID_ENT_GES_IA=2");
    List ids = new ArrayList();
    for (Object o : (List) ((Map) unico(tutor("CONSULTA", new HashMap(Map.of("CAM_DEM_TCP_CRI_COD_COL_PRO", "01"))))).get("AGR_DEM_TCP")) ids.add(((Map) o).get("CAM_DEM_IDE_DEM"));
    // containsAll is used instead of equality because demands with collective 01 from other tests
    // stay in the shared database.
    assertTrue(ids.toString(), ids.containsAll(List.of("1-20000161-A", "1-20000162-A")) && !ids.contains("1-20000163-A"));
  }

  @Test
  public void elDetalleDaLaFechaDelColectivoYLaSituacionDeLaDemanda() throws Exception {
    demanda("20000041", "COLPRO=01@15/02/2025", "CAM_DEM_COD_SIT_ACT=S");
    // Detail is asked for by person identity and collective code.
    Map r = tutor("CONSULTAR_DETALL", new HashMap(Map.of("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "20000041", "CAM_PFS_LET_DOC", "A", "CAM_PFS_COD_COL_PRO", "01")));
    Map d = (Map) unico(r);
    assertEquals("15/02/2025", d.get("CAM_PFS_FEC_INI_COL_PRO"));
    assertEquals("S", d.get("CAM_DEM_COD_SIT_ACT"));
    // 01/01/2019 is the default inscription date set by demanda.
    assertEquals("01/01/2019", d.get("CAM_DEM_FEC_INS"));
  }

  // ---- SrvVigenciaUsuariTutor ----

  @Test
  public void elControlDeVigenciaCierraLasTutoriasCaducadasYAvisaDeLasQueVanACaducar() throws Exception {
    String a = demanda("20000051", "COLPRO=01@01/01/2025");
    String b = demanda("20000052", "COLPRO=05@01/01/2025");
    // Interviewer 24's validity column holds yesterday's date. Interviewer 25 is valid until 2099,
    // but its link to collective 05 ends three days from now.
    sql("INSERT INTO SEG_ENTREVISTADOR VALUES ('24', '1', '1', '88888888', 'D', 'Nil', 'Vidal', 'Coll', '01/01/2020', NULL, '" + haceDias(1) + "', 'S')",
        "INSERT INTO SEG_ENTREVISTADOR VALUES ('25', '1', '1', '99999998', 'E', 'Ona', 'Prat', 'Bosch', '01/01/2020', NULL, '31/12/2099', 'S')",
        "INSERT INTO SEG_TUTOR_COL_PRO VALUES ('25', '05', '" + haceDias(-3) + "')",
        "INSERT INTO DEM_TUTOR_COL_PROT (CAM_PFS_COD, CAM_PFS_COD_COL_PRO, CAM_DEM_TCP_ID_TUT, CAM_DEM_TCP_DAT_INI) VALUES ('" + a + "', '01', '24', '01/01/2026')",
        "INSERT INTO DEM_TUTOR_COL_PROT (CAM_PFS_COD, CAM_PFS_COD_COL_PRO, CAM_DEM_TCP_ID_TUT, CAM_DEM_TCP_DAT_INI) VALUES ('" + b + "', '05', '25', '01/01/2026')");
    // TOTAL is 1: only a's tutorship is closed. b's row stays open.
    Map r = tarea("CONTROL_VIGENCIA_TUTORS");
    assertEquals("1", ((Map) unico(r)).get("TOTAL"));
    assertEquals(List.of("FALSE"), filas("SELECT CAM_DEM_TCP_DAT_FI IS NULL FROM DEM_TUTOR_COL_PROT WHERE CAM_PFS_COD = ?", a));
    assertEquals(List.of("TRUE"), filas("SELECT CAM_DEM_TCP_DAT_FI IS NULL FROM DEM_TUTOR_COL_PROT WHERE CAM_PFS_COD = ?", b));
    // The outbox rows from AGENDA are read in ID order, so the last two are the ones this run
    // wrote.
    List<String> avisos = filas("SELECT ID_MENSAJE || ':' || DESTINATARIO || ':' || TEXTO FROM COM_BUZON_SALIDA WHERE ORIGEN = 'AGENDA' ORDER BY ID");
    // The second-to-last message, with id 1261, names tutor 24's NID. The last, with id 1260,
    // warns about tutor 25 and says that it expires in 3 days, matching haceDias(-3).
    assertTrue(avisos.get(avisos.size() - 2).startsWith("1261:50:") && avisos.get(avisos.size() - 2).contains("1-88888888-D"));
    assertTrue(avisos.get(avisos.size() - 1).startsWith("1260:50:") && avisos.get(avisos.size() - 1).contains("1-99999998-E QUE DISPOSSA DE DEMANDES TUTORITZADES, CADUCARÀ EN 3 DIES"));
  }

  // ---- SrvGestioRelDemConveni ----

  private static Map conveni(String accion, Object dato) throws Exception {
    // The agreement command goes in accion. clave stays empty.
    return LanzadorDem.ejecuta(peticion("Demanda", "GESTIO_RELACIO_DEM_CONVENI", accion, "", dato));
  }

  /**
   * Every relation uses agreement CNV01 from 01/12/2026 with cause 01. Only the situation, its
   * date and the listed demands vary.
   */
  private static HashMap relacio(String sit, String fecSit, Map... demandes) {
    HashMap d = new HashMap(Map.of("CAM_CNV_COD", "CNV01", "CAM_CONV_ID", "CNV01", "CAM_CONV_FEC_INI", "01/12/2026", "CAM_CONV_SIT", sit,
        "CAM_CONV_CAU_SIT", "01", "CAM_CONV_FEC_SIT", fecSit));
    d.put("AGR_DEM_IDE_DEM", new ArrayList(List.of(demandes)));
    return d;
  }

  @Test
  public void lasRelacionesConUnConvenioSeDanDeAltaSeConsultanYSeModifican() throws Exception {
    String a = demanda("20000061");
    String b = demanda("20000062", "CAM_DEM_COD_SIT_ACT=S");
    Map r = conveni("CMD_ALTA_RELACIO_DEMANDA_CONVENI", relacio("A", "01/12/2026", new HashMap(Map.of("CAM_PFS_COD", a, "CAM_DEM_IDE_DEM", "1-20000061-A")),
        new HashMap(Map.of("CAM_PFS_COD", b, "CAM_DEM_IDE_DEM", "1-20000062-A"))));
    assertTrue(((InfoError) r.get("errores")).isEmpty());
    // After the alta both demands are related in situation A, and IND_NIV_01 is 0.
    assertEquals(List.of(a + " A 0", b + " A 0"), filas("SELECT CAM_PFS_COD || ' ' || CAM_CONV_SIT || ' ' || IND_NIV_01 FROM DEM_REL_CONVENI"
        + " WHERE CAM_PFS_COD IN (?, ?) ORDER BY CAM_PFS_COD", a, b));
    for (String[] c : new String[][] {{a, "S"}, {b, "N"}}) {
      // The dialog query returns CAM_ES_DONO as S for a, whose situation is the default A, and as
      // N for b, whose situation is S.
      InfoDem rel = (InfoDem) unico(conveni("CMD_CONSULTA_DIALEG_RELACIO_DEMANDA_CONVENI",
          new HashMap(Map.of("CAM_PFS_COD", c[0], "CAM_CONV_FEC_INI", "01/12/2026", "CAM_CONV_ID", "CNV01"))));
      assertEquals(c[1], rel.get("CAM_ES_DONO"));
    }
    r = conveni("CMD_ALTA_RELACIO_DEMANDA_CONVENI", relacio("A", "01/12/2026", new HashMap(Map.of("CAM_PFS_COD", a, "CAM_DEM_IDE_DEM", "1-20000061-A"))));
    // Relating a to the same agreement a second time is refused with ERDEM0080.
    assertTrue(error(r, "ERDEM0080"));
    List lista = (List) ((Map) unico(conveni("CMD_CONSULTA_RELACIO_DEMANDA_CONVENI", new HashMap(Map.of("CAM_CNV_COD", "CNV01"))))).get("AGR_DEM_GES_REL_DEM_CNV");
    List docs = new ArrayList();
    for (Object o : lista) docs.add(((Map) o).get("CAM_DEM_IDE_DEM"));
    assertTrue(docs.containsAll(List.of("1-20000061-A", "1-20000062-A")));
    conveni("CMD_MODIFICAR_RELACIO_DEMANDA_CONVENI", relacio("B", "10/12/2026", new HashMap(Map.of("CAM_PFS_COD", a))));
    assertEquals(List.of("B 10/12/2026 1"), filas("SELECT CAM_CONV_SIT || ' ' || CAM_CONV_FEC_SIT || ' ' || IND_NIV_01 FROM DEM_REL_CONVENI WHERE CAM_PFS_COD = ?", a));
    assertEquals(List.of("B 1"), filas("SELECT CAM_CONV_SIT || ' ' || IND_NIV_01 FROM SIS_REL_CONVENI WHERE CAM_PFS_COD = ?", a));
    // A change back to A dated 05/12/2026, before the stored 10/12/2026, is refused. The error is
    // returned per demand inside InfoDem, not in the answer's errores, and the row keeps B.
    r = conveni("CMD_MODIFICAR_RELACIO_DEMANDA_CONVENI", relacio("A", "05/12/2026", new HashMap(Map.of("CAM_PFS_COD", a))));
    assertEquals("ERDEM0550", ((Map) ((InfoDem) unico(r)).getErrores().get(0)).get("ERROR"));
    assertEquals(List.of("B"), filas("SELECT CAM_CONV_SIT FROM DEM_REL_CONVENI WHERE CAM_PFS_COD = ?", a));
  }

  @Test
  public void laConvocatoriaYElAccesoSeLeenDelConvenio() throws Exception {
    Map r = conveni("CMD_CONSULTA_CONVO_REL_DEM_CNV", "CNV01");
    // The call is in the convocatoria at the second element of datos, not the first.
    assertEquals("CVT2026", ((Map) ((List) ((List) r.get("datos")).get(1)).get(0)).get("CAM_CONVOCATORIA"));
    Map acces = (Map) unico(LanzadorDem.ejecuta(peticion("Demanda", "RELACIO_DEM_CONVENI_AGE", "CMD_CONSULTA_ACCES_RELACIO_DEMANDA_CONVENI", "",
        new HashMap(Map.of("CAM_CNV_COD", "CNV01")))));
    assertEquals("AG01", acces.get("CAM_AGN_COD"));
    // An unknown agreement code is refused with ERADM0002.
    assertTrue(error(conveni("CMD_CONSULTA_ACCES_RELACIO_DEMANDA_CONVENI", new HashMap(Map.of("CAM_CNV_COD", "CNV99"))), "ERADM0002"));
  }

  // ---- SrvConsultaDemCollectiuEspecialData / SrvConsultarColectivosEstadisticas ----

  private static Map colectivoEnFecha(String numDoc, String col, String fecha) throws Exception {
    InfoPfs pfs = new InfoPfs();
    pfs.put("CAM_PFS_TIP_DOC", "1");
    pfs.put("CAM_PFS_NUM_DOC", numDoc);
    pfs.put("CAM_PFS_LET_DOC", "A");
    // The collective code and the date to check travel beside the person's identity in one map.
    return LanzadorDem.ejecuta(peticion("Demanda", "CONS_COL_ESP_DATA", "", "CONSULTA_COLLECTIU_ESPECIAL_DATA",
        new HashMap(Map.of("infoPfs", pfs, "CAM_DEM_CONS_COL_ESP_DATA_COLLECTIU", col, "CAM_DEM_CONS_COL_ESP_DATA_DATA", fecha))));
  }

  @Test
  public void elColectivoEspecialEnUnaFechaEsElVigenteEntoncesONinguno() throws Exception {
    // Collective 17 runs from 01/03/2026 to 30/06/2026. Collective 24 has been open since 2020
    // with no end.
    demanda("20000071", "COLESP=17@01/03/2026@30/06/2026", "COLESP=24@01/01/2020");
    Map r = colectivoEnFecha("20000071", "17", "15/05/2026");
    assertEquals("S", ((Map) unico(r)).get("CAMPO_DEM_COLLECTIU_ESPECIAL_DATA_RESULTAT_INDICADOR_SI_NO"));
    assertEquals("01/03/2026", ((Map) ((Map) unico(r)).get("CAMPO_DEM_COLLECTIU_ESPECIAL_DATA_RESULTAT_DADES")).get("CAM_DEM_FEC_COL_ESP"));
    // 28/02/2026 is the day before the start and 01/07/2026 is the day after the end. Both give N,
    // together with the informative ARADM0001 rather than an error.
    for (String fecha : new String[] {"28/02/2026", "01/07/2026"}) {
      r = colectivoEnFecha("20000071", "17", fecha);
      assertEquals("N", ((Map) unico(r)).get("CAMPO_DEM_COLLECTIU_ESPECIAL_DATA_RESULTAT_INDICADOR_SI_NO"));
      assertTrue(((InfoError) r.get("informativos")).contieneError("ARADM0001"));
    }
    assertTrue(error(colectivoEnFecha("20000079", "17", "15/05/2026"), "ERPFS0048"));
  }

  private static Map estadistico(String numDoc, String fecha) throws Exception {
    InfoPfs pfs = new InfoPfs();
    pfs.put("CAM_PFS_TIP_DOC", "1");
    pfs.put("CAM_PFS_NUM_DOC", numDoc);
    pfs.put("CAM_PFS_LET_DOC", "A");
    // The date is carried on the person object, not on the demand.
    pfs.put("CAM_DEM_FEC_COL", fecha);
    return LanzadorDem.ejecuta(peticion("Demanda", "CONSULTA_COLECTIVO_SISPE", "", "CONSULTA", new HashMap(Map.of("infoPfs", pfs, "infoDem", new InfoDem()))));
  }

  @Test
  public void elColectivoEstadisticoDistingueAlDemandanteNoOcupado() throws Exception {
    demanda("20000081");
    demanda("20000082", "CAM_DEM_COD_SIT_ACT=S");
    demanda("20000083", "CAM_DEM_FEC_INS=01/11/2026");
    // With the same date, the unemployed default demand gives S and the demand in situation S
    // gives N.
    assertEquals("S", ((InfoDem) ((Map) unico(estadistico("20000081", "01/12/2026"))).get("infoDem")).get("CAM_DEM_DON_CAT"));
    assertEquals("N", ((InfoDem) ((Map) unico(estadistico("20000082", "01/12/2026"))).get("infoDem")).get("CAM_DEM_DON_CAT"));
    // 01/10/2026 is before the 01/11/2026 inscription. The answer then has no infoDem in its
    // second element, and unico cannot be used here.
    assertNull(((Map) ((List) estadistico("20000083", "01/10/2026").get("datos")).get(1)).get("infoDem"));
    // 01/01/2000 is before every demand's inscription and gives ERDEM0461 instead of an empty
    // answer.
    assertTrue(error(estadistico("20000081", "01/01/2000"), "ERDEM0461"));
  }

  /** A date that does not exist cannot be consulted, and the answer says so. */
  @Test
  public void elColectivoEstadisticoEnUnaFechaQueNoExisteDaError() throws Exception {
    demanda("20000084");
    assertTrue(error(estadistico("20000084", "31/02/2026"), "ERDEM0002"));
  }

  // ---- batch deletions of special collectives ----

  @Test
  public void laEliminacionDelSubsidioAgrarioQuitaElColectivo06() throws Exception {
    // Only 06 is removed from the active demand. Its 17 stays, and the demand in state N keeps its
    // 06.
    demanda("20000091", "COLESP=06@01/01/2024", "COLESP=17@01/01/2024");
    demanda("20000092", "COLESP=06@01/01/2024", "CAM_DEM_EST_DEM=N");
    Map r = tarea("ELIMINACION_COLESP_SUBS_AGR");
    assertTrue(((InfoError) r.get("informativos")).contieneError("INFO_BATCH_OK"));
    assertEquals(List.of("17"), colectivos("20000091"));
    assertEquals(List.of("06"), colectivos("20000092"));
  }

  @Test
  public void laEliminacionDelSubsidioAgrarioDeMasDeUnLoteLasCuentaTodas() throws Exception {
    // 1001 demands are created with numbers 21000000 to 21001000. The test name expects them to
    // span more than one lot.
    for (int i = 0; i < 1001; i++) demanda(String.valueOf(21000000 + i), "COLESP=06@01/01/2024");
    Map r = tarea("ELIMINACION_COLESP_SUBS_AGR");
    assertTrue(((InfoError) r.get("informativos")).contieneError("INFO_BATCH_OK"));
    // TOTAL counts every processed demand across lots, not just the last lot.
    assertEquals("1001", ((Map) unico(r)).get("TOTAL"));
    assertEquals(List.of(), colectivos("21001000"));
  }

  @Test
  public void laPreparacionDelBorradoQuitaLosColectivosMasAntiguosQueElPlazo() throws Exception {
    // Ages in days per demand: 101 has 24 and 29 at 400; 102 has 24 at 300 and 29 at 30; 103 has
    // 23 and 26 at 400; 104 has 23 at 400 and 43 at 200; 105 is in state H.
    demanda("20000101", "COLESP=24@" + haceDias(400), "COLESP=29@" + haceDias(400));
    demanda("20000102", "COLESP=24@" + haceDias(300), "COLESP=29@" + haceDias(30));
    demanda("20000103", "COLESP=23@" + haceDias(400), "COLESP=26@" + haceDias(400));
    demanda("20000104", "COLESP=23@" + haceDias(400), "COLESP=43@" + haceDias(200));
    demanda("20000105", "COLESP=43@" + haceDias(100), "COLESP=24@" + haceDias(400), "CAM_DEM_EST_DEM=H");
    for (String p : new String[] {"PREPARA_BORRADO_COLE_24_AUTO", "PREPARA_BORRADO_COLE_23_AUTO", "PREPARA_BORRADO_COLE_29_AUTO", "GJ_ESBORRAT_COLE_43_AUTO"}) {
      assertTrue(p, ((InfoError) tarea(p).get("informativos")).contieneError("INFO_BATCH_OK"));
    }
    assertEquals(List.of(), colectivos("20000101"));
    // 102 keeps both collectives, while 101, with both at 400 days, loses both.
    assertEquals(List.of("24", "29"), colectivos("20000102"));
    // 103 keeps 23 despite its age, whereas 104, which also holds 43, ends up with none.
    assertEquals(List.of("23", "26"), colectivos("20000103"));
    assertEquals(List.of(), colectivos("20000104"));
    // The demand in state H keeps its collectives in their original order, even 24 at 400 days.
    assertEquals(List.of("43", "24"), colectivos("20000105"));
  }

  @Test
  public void elBorradoDeLaHistorizacionQuitaLosColectivosPendientes() throws Exception {
    String a = demanda("20000111", "COLESP=23@01/01/2025", "COLESP=31@01/01/2025", "COLESP=17@01/01/2025");
    String b = demanda("20000112", "COLESP=31@01/01/2025");
    // The pending-deletion table names only a's 23 and 31.
    inserta("INSERT INTO DEM_COL_ESP_ESBORRAT VALUES (?, ?)", a, "23");
    inserta("INSERT INTO DEM_COL_ESP_ESBORRAT VALUES (?, ?)", a, "31");
    Map r = tarea("BORRADO_HISTORIZACION_COL_ESP");
    assertTrue(((InfoError) r.get("informativos")).contieneError("INFO_BATCH_OK"));
    assertEquals(List.of("17"), colectivos("20000111"));
    // b keeps its 31 because only the (person, code) pairs listed as pending are removed.
    assertEquals(List.of("31"), colectivos("20000112"));
    // The processed pending rows are gone afterwards.
    assertEquals(List.of(), filas("SELECT 1 FROM DEM_COL_ESP_ESBORRAT WHERE CAM_PFS_COD IN (?, ?)", a, b));
  }
}

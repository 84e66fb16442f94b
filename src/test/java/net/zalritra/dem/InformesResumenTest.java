/*
 * Runs the situation, services summary, no-candidates, FSE and EURES report requests end to end on
 * the H2 in-memory database "informesresumen". Test data is built the way the application builds
 * it: inscribe sends a complete inscription, servicio registers received services through their
 * own request, and cambia rewrites stored demand fields. Only offers, candidacies, contracts and
 * parameters go in by raw SQL. Each test then calls Peticiones.pide and checks the first "datos"
 * entry, the "errores" and "informativos" InfoError values, and the outbox rows that outbox
 * formats. Dates come from hoy, relative to the day the tests run, so the expected values move
 * with the calendar.
 */
package net.zalritra.dem;

import static net.zalritra.dem.Peticiones.pide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.local.DemandaConsultas;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.util.DeepClone;
import org.junit.BeforeClass;
import org.junit.Test;

/** Area A7, second half: situation, services summary, no-candidates, FSE and EURES reports. */
public class InformesResumenTest {
  @BeforeClass
  public static void baseDeDatos() {
    // Under H2, DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the connections each
    // helper opens and closes.
    System.setProperty("dem.db.url", "jdbc:h2:mem:informesresumen;DB_CLOSE_DELAY=-1");
  }

  // ---- requests ----

  private static Map mapa(Object... kv) {
    Map m = new HashMap();
    // Arguments are key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
    // missing value.
    for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
    return m;
  }

  private static InfoPfs pfs(String num, String let, Object... extra) {
    InfoPfs p = new InfoPfs();
    // The identity goes in first, so extra pairs may override it.
    p.putAll(mapa("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", let));
    p.putAll(mapa(extra));
    return p;
  }

  private static Map dato(Map r) {
    // A response with no "datos" list throws NullPointerException, and an empty one
    // IndexOutOfBoundsException.
    return (Map) ((List) r.get("datos")).get(0);
  }

  private static InfoError errores(Map r) {
    return (InfoError) r.get("errores");
  }

  private static String hoy(int dias) throws Exception {
    // Today shifted by the given days in short form, e.g. hoy(-7) is a week ago.
    Fecha f = new Fecha();
    f.sumaDias(dias);
    return f.getFechaCorta();
  }

  // ---- test data: demands inscribed through the complete inscription ----

  /** Inscribes the person through INSCRIPCION_COMPLETA (clave ALTA), with the demand fields given; its person code. */
  private static String inscribe(String num, String let, Object... dem) throws Exception {
    // The person has every field the inscription is sent with; the demand starts today with labour
    // situation 01.
    InfoPfs p = pfs(num, let, "CAM_PFS_NOM", "NOM" + num, "CAM_PFS_APE_1", "PUIG", "CAM_PFS_APE_2", "SOLER", "CAM_PFS_FEC_NAC", "15/03/1990",
        "CAM_PFS_SEX", "2", "CAM_PFS_PAI_RES", "724", "CAM_PFS_CPS_RES", "08001", "CAM_PFS_MUN_RES", "08019");
    InfoDem d = new InfoDem();
    d.putAll(mapa("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", let, "CAM_DEM_FEC_INS", hoy(0), "CAM_DEM_COD_SIT_LAB_ACT", "01"));
    // Caller pairs are applied last, so they override the defaults, e.g. CAM_DEM_FEC_INS hoy(-60).
    d.putAll(mapa(dem));
    Map r = pide("Tareas", "INSCRIPCION_COMPLETA", "ALTA", mapa("contemplarAdv", "N", "infoPfs", p, "infoPfs_ant", new InfoPfs(), "infoDem", d));
    // The errors' toString is the failure message, so a failed inscription shows why.
    assertTrue(errores(r).toString(), errores(r).isEmpty());
    // The code is read back from the stored demand, since the inscription response is not
    // inspected for it.
    return (String) demanda(num, let).get("CAM_PFS_COD");
  }

  private static InfoDem demanda(String num, String let) throws Exception {
    try (Connection con = FactoriaConexiones.getConnection(true)) {
      return DemandaConsultas.getInstancia().leeDemanda(con, "1", num, let);
    }
  }

  /** Changes fields of the stored demand (test data). */
  private static void cambia(String num, String let, Object... kv) throws Exception {
    // The demand is read, changed and written back inside one user transaction, so only the keys
    // given change.
    FactoriaConexiones.getUserTransaction().begin();
    InfoDem d = DemandaConsultas.getInstancia().leeDemanda(FactoriaConexiones.getConnection(false), "1", num, let);
    d.putAll(mapa(kv));
    DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
    FactoriaConexiones.getUserTransaction().commit();
  }

  private static void sql(String sql, Object... v) throws Exception {
    try (Connection con = FactoriaConexiones.getConnection(true); PreparedStatement ps = con.prepareStatement(sql)) {
      for (int i = 0; i < v.length; i++) ps.setObject(i + 1, v[i]);
      ps.executeUpdate();
    }
  }

  private static List<String> outbox(String perCod, String origen) throws Exception {
    List<String> res = new ArrayList<>();
    try (Connection con = FactoriaConexiones.getConnection(true);
        PreparedStatement ps = con.prepareStatement("SELECT COALESCE(MEDIO, ID_MENSAJE) || '/' || COALESCE(PROCESADO, '-') || '/' || COALESCE(DESTINATARIO, '-')"
            + " FROM COM_BUZON_SALIDA WHERE ORIGEN = ? AND (CAM_PFS_COD = ? OR TEXTO LIKE ?) ORDER BY ID")) {
      ps.setString(1, origen);
      ps.setString(2, perCod);
      // A row also matches when its TEXTO contains the key, so passing a name such as NOM77000001
      // finds agenda rows that carry no person code.
      ps.setString(3, "%" + perCod + "%");
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) res.add(rs.getString(1));
      }
    }
    return res;
  }

  /** Registers a service received today for the demand through REGISTRAR_SERVICIO_RECIBIDO. */
  private static void servicio(String codigo, String num, String let) throws Exception {
    InfoSerRec s = new InfoSerRec();
    // The service starts and ends today, from entity 08001, with the code given.
    s.putAll(mapa("CAM_DEM_ENT_GES_SER", "08001", "CAM_DEM_VIA_FIN_SER", "109", "CAM_DEM_COD_SER", codigo, "CAM_DEM_FEC_INI_SER", hoy(0), "CAM_DEM_FEC_FIN_SER", hoy(0)));
    // The demand is named by identity in "aInfoDemSal", a list of one.
    pide("Tareas", "REGISTRAR_SERVICIO_RECIBIDO", "PROCESAR_SERVICIO_RECIBIDO",
        mapa("infoSerRec", s, "aInfoDemSal", new ArrayList(Arrays.asList(mapa("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", let)))));
  }

  // ---- INFORME_SIT_ADM ----

  @Test
  public void situacionAdministrativaEmiteElInformeDeLaPersona() throws Exception {
    inscribe("71000001", "A");
    Map r = pide("Demanda", "INFORME_SIT_ADM", "ONE_STROKE", mapa("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "71000001", "CAM_PFS_LET_DOC", "A"));
    assertTrue(errores(r).isEmpty());
    JasperPrint jp = (JasperPrint) dato(r).get("informe");
    // The report name ends with number and letter; it has one row, for the demand.
    assertEquals("InformeSituacionAdministrativa_71000001A", jp.getName());
    assertEquals(1, jp.getFilas().size());
    assertEquals("A", ((Map) jp.getFilas().get(0)).get("CAM_DEM_COD_SIT_ACT"));
    assertEquals(hoy(0), jp.getParametros().get("FECHA_EMISION"));
    assertEquals("MARIA", jp.getParametros().get("CAM_SEG_EGR_NOM")); // the responsible of the user's entity
    // The exported bytes, read as UTF-8, must carry the document number.
    assertTrue(new String(ExportadorServidor.exporta(jp, "pdf"), StandardCharsets.UTF_8).contains("CAM_PFS_NUM_DOC=71000001"));
  }

  @Test
  public void situacionAdministrativaInformaDeAltaODeBajaYRechazaAQuienNoExiste() throws Exception {
    inscribe("71000002", "B");
    Map r = pide("Demanda", "INFORME_SIT_ADM", "CONSULTA", mapa("infoPfs", pfs("71000002", "B")));
    // A registered demand answers with the informative IRDEM0064, not an error.
    assertTrue(((InfoError) r.get("informativos")).contieneError("IRDEM0064"));
    assertEquals("deminfosituadmi", dato(r).get("accionDest"));
    cambia("71000002", "B", "CAM_DEM_COD_SIT_ACT", "B");
    r = pide("Demanda", "INFORME_SIT_ADM", "CONSULTA", mapa("infoPfs", pfs("71000002", "B")));
    // Once the situation is B, the informative is ERDEM0077.
    assertTrue(((InfoError) r.get("informativos")).contieneError("ERDEM0077"));
    r = pide("Demanda", "INFORME_SIT_ADM", "ONE_STROKE", mapa("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", "71999999", "CAM_PFS_LET_DOC", "X"));
    assertTrue(errores(r).contieneError("ERPFS0048"));
    // An unknown person gives ERPFS0048 and no report.
    assertNull(dato(r).get("informe"));
  }

  // ---- INFORME_RESUMIDO_SERVICIOS ----

  @Test
  public void resumidoServiciosDevuelveLaDemandaConSusServicios() throws Exception {
    inscribe("72000001", "A");
    servicio("200", "72000001", "A");
    servicio("300", "72000001", "A");
    // The AGE key takes an extra "hPantalla" map and answers with the same screen as the plain
    // key.
    Map r = pide("Demanda", "INFORME_RESUMIDO_SERVICIOS_AGE", "CONSULTA", mapa("infoPfs", pfs("72000001", "A"), "hPantalla", new HashMap()));
    assertTrue(errores(r).isEmpty());
    assertEquals("INFORME_RESUMIDO_SERVICIOS", dato(r).get("accionDest"));
    // Both services registered above come back on the demand.
    assertEquals(2, ((InfoDem) dato(r).get("oInfoDem")).getServiciosRecibidos().size());
    assertEquals("08019", ((Map) dato(r).get("infoEntidad")).get("CAM_SEG_ETG_MUN_COD"));
  }

  @Test
  public void resumidoServiciosRechazaDemandasDeBajaTrasladadasOInexistentes() throws Exception {
    inscribe("72000002", "B");
    cambia("72000002", "B", "CAM_DEM_EST_DEM", "N");
    Map r = pide("Demanda", "INFORME_RESUMIDO_SERVICIOS", "CONSULTA", mapa("infoPfs", pfs("72000002", "B")));
    // A demand in state N gives ERDEM0078 and an empty accionDest.
    assertTrue(errores(r).contieneError("ERDEM0078"));
    assertEquals("", dato(r).get("accionDest"));
    cambia("72000002", "B", "CAM_DEM_EST_DEM", "T");
    // State T gives ERDEM0316.
    assertTrue(errores(pide("Demanda", "INFORME_RESUMIDO_SERVICIOS", "CONSULTA", mapa("infoPfs", pfs("72000002", "B")))).contieneError("ERDEM0316"));
    FactoriaConexiones.getUserTransaction().begin();
    new EJBFachadaPersonaFisica().grabaPersonaFisica(pfs("72000003", "C", "CAM_PFS_NOM", "SENSE", "CAM_PFS_APE_1", "DEMANDA"), null);
    FactoriaConexiones.getUserTransaction().commit();
    // A person stored without any demand gives ERDEM0081.
    assertTrue(errores(pide("Demanda", "INFORME_RESUMIDO_SERVICIOS", "CONSULTA", mapa("infoPfs", pfs("72000003", "C")))).contieneError("ERDEM0081"));
  }

  // ---- INFORME_NO_CANDIDATOS ----

  private static Map filtroNoCandidatos(List ambitos, List entidades) throws Exception {
    // The range runs from ten days before to ten after today, so a demand inscribed today falls
    // inside; an ambit goes in only when given.
    Map f = mapa("CAM_DEM_FEC_INI_RAN", hoy(-10), "CAM_DEM_FEC_FIN_RAN", hoy(10), "AGR_LISTA_ENTIDADES", entidades);
    if (ambitos != null) f.put("AGR_DEM_AMB_RES", ambitos);
    return mapa("filtro", f);
  }

  private static List<String> docs(Map r) {
    List<String> res = new ArrayList<>();
    List l = (List) dato(r).get("listaInfoDem");
    // A response with no list gives an empty result instead of failing.
    for (Object o : l == null ? new ArrayList() : l) res.add((String) ((Map) o).get("CAM_PFS_NUM_DOC"));
    return res;
  }

  @Test
  public void noCandidatosDejaFueraALosCandidatosDelPeriodo() throws Exception {
    inscribe("73000001", "A");
    String cand = inscribe("73000002", "B");
    sql("INSERT INTO OFE_OFERTA (OFE_SEC, CAM_OFE_COD_AUT, CAM_OFE_ANO_REG, CAM_OFE_NUM_SEC, CAM_OFE_TIP_OFE) VALUES ('7301', '09', '2026', '1', '01')");
    // A candidacy dated today puts the second person among the candidates of the period.
    sql("INSERT INTO CAN_CANDIDATO (OFE_SEC, CAM_PFS_COD, CAM_SCC_CAN_TIP_SIT, CAM_SCC_CAN_RES_SIT, CAM_SCC_FEC_SIT, CAM_SCC_ETG_COD_REG, CAM_SCC_ETG_COD_TRAT) VALUES ('7301', ?, 'E', '', ?, '1', '1')", cand, hoy(0));
    Map r = pide("Demanda", "INFORME_NO_CANDIDATOS", "INFORME_DEMANDANTES_NO_CANDIDATOS", filtroNoCandidatos(null, new ArrayList()));
    assertTrue(errores(r).isEmpty());
    assertTrue(docs(r).contains("73000001"));
    assertFalse(docs(r).contains("73000002"));
    assertEquals("deminfodemnocand", dato(r).get("accionDest"));
    // the manager's community is written back into the filter as the ambit used
    assertEquals("09 - ", ((String) ((Map) ((List) ((Map) dato(r).get("filtro")).get("AGR_DEM_AMB_RES")).get(0)).get("CAM_DEM_COM_ABR")).substring(0, 5));
  }

  @Test
  public void noCandidatosFiltraPorAmbitoYEntidadYRespetaElLimite() throws Exception {
    inscribe("73000003", "C");
    // Province 08 holds the person's residence, municipality 08019, so the person is listed.
    List provincia = new ArrayList(Arrays.asList(mapa("CAM_DEM_PAI_ABR", "724", "CAM_DEM_PRO_ABR", "08")));
    assertTrue(docs(pide("Demanda", "INFORME_NO_CANDIDATOS", "INFORME_DEMANDANTES_NO_CANDIDATOS", filtroNoCandidatos(provincia, new ArrayList()))).contains("73000003"));
    List otra = new ArrayList(Arrays.asList(mapa("CAM_DEM_PAI_ABR", "724", "CAM_DEM_PRO_ABR", "43")));
    Map r = pide("Demanda", "INFORME_NO_CANDIDATOS", "INFORME_DEMANDANTES_NO_CANDIDATOS", filtroNoCandidatos(otra, new ArrayList()));
    // Province 43 holds no one and gives ERDEM0310 without ERDEM0002.
    assertTrue(errores(r).contieneError("ERDEM0310"));
    assertFalse(errores(r).contieneError("ERDEM0002"));
    List entidad2 = new ArrayList(Arrays.asList(mapa("CAM_DEM_ENT_GES_IA", "08002")));
    // Filtering by entity 08002 likewise finds no one.
    assertTrue(errores(pide("Demanda", "INFORME_NO_CANDIDATOS", "INFORME_DEMANDANTES_NO_CANDIDATOS", filtroNoCandidatos(null, entidad2))).contieneError("ERDEM0310"));
    // The limit is set to 0 and set back to 500 in finally, so a failing request cannot leave the
    // other tests on this database with the limit at 0.
    sql("UPDATE PARAMETRO SET VALOR = '0' WHERE NOMBRE = 'DMD_NUM_MAX_DEM_INF'");
    try {
      r = pide("Demanda", "INFORME_NO_CANDIDATOS", "INFORME_DEMANDANTES_NO_CANDIDATOS", filtroNoCandidatos(null, new ArrayList()));
    } finally {
      sql("UPDATE PARAMETRO SET VALOR = '500' WHERE NOMBRE = 'DMD_NUM_MAX_DEM_INF'");
    }
    // Over the limit, the result is the informative IRDEM0080, with no error and no list.
    assertTrue(((InfoError) r.get("informativos")).contieneError("IRDEM0080"));
    assertTrue(errores(r).isEmpty());
    assertNull(dato(r).get("listaInfoDem"));
  }

  // ---- INFORME_NO_CANDIDATOS CONSULTA_ENTIDAD, INFORME_DEM_COMPLETADAS_EG, INFORME_DEM_MODIFICADAS_CV ----

  @Test
  public void consultasDeEntidadesListanLasVinculadasYLaGestora() throws Exception {
    List eg = Arrays.asList("08002", "08001");
    // All three screens list the entities in the same order, 08002 then 08001.
    assertEquals(eg, dato(pide("Demanda", "INFORME_NO_CANDIDATOS", "CONSULTA_ENTIDAD", new HashMap())).get("listaEg"));
    assertEquals(eg, dato(pide("Demanda", "INFORME_DEM_COMPLETADAS_EG", "CONSULTA", new HashMap())).get("listaEg"));
    assertEquals(eg, dato(pide("Demanda", "INFORME_DEM_MODIFICADAS_CV", "CONSULTA", new HashMap())).get("listaEg"));
    Map filtro = mapa("CAM_DEM_ENT_GES", "08001");
    // Both report keys answer with the filter they were given.
    assertEquals(filtro, dato(pide("Demanda", "INFORME_DEM_COMPLETADAS_EG", "INFORME_DEMANDAS_COMPLETADAS_EG", filtro)));
    assertEquals(filtro, dato(pide("Demanda", "INFORME_DEM_MODIFICADAS_CV", "INFORME_DEMANDAS_MODIFICADAS_CV", filtro)));
    // An unknown key gives no "datos".
    assertNull(pide("Demanda", "INFORME_DEM_MODIFICADAS_CV", "OTRA", filtro).get("datos"));
  }

  // ---- INFORME_HISTORIAL_ARRANQUE ----

  @Test
  public void historialArranqueDeUnaDemandaYDeQuienNoTiene() throws Exception {
    inscribe("74000001", "A");
    Map r = pide("Demanda", "INFORME_HISTORIAL_ARRANQUE", "CONSULTA", mapa("infoPfs", pfs("74000001", "A")));
    assertTrue(errores(r).isEmpty());
    assertEquals("deminfohistarr", dato(r).get("accionDest"));
    assertEquals("NOM74000001", ((Map) dato(r).get("infoPfs")).get("CAM_PFS_NOM"));
    Map fila = (Map) ((List) dato(r).get("Datos")).get(0);
    // The first history row is the inscription and carries the person's name.
    assertEquals(Arrays.asList("INSCRIPCIO", "NOM74000001"), Arrays.asList(fila.get("CAM_DEM_HIS_ARR_TIP"), fila.get("CAM_PFS_NOM")));
    FactoriaConexiones.getUserTransaction().begin();
    new EJBFachadaPersonaFisica().grabaPersonaFisica(pfs("74000002", "B", "CAM_PFS_NOM", "SENSE", "CAM_PFS_APE_1", "DEMANDA"), null);
    FactoriaConexiones.getUserTransaction().commit();
    // A person with no demand gives ERADM0065; an unknown person gives ERPFS0048.
    assertTrue(errores(pide("Demanda", "INFORME_HISTORIAL_ARRANQUE", "CONSULTA", mapa("infoPfs", pfs("74000002", "B")))).contieneError("ERADM0065"));
    assertTrue(errores(pide("Demanda", "INFORME_HISTORIAL_ARRANQUE", "CONSULTA", mapa("infoPfs", pfs("74999999", "X")))).contieneError("ERPFS0048"));
  }

  // ---- INFORME_FITXA_FSE ----

  @Test
  public void fitxaFseConsultaLaDemandaYEmiteElComunicado() throws Exception {
    String cod = inscribe("75000001", "A");
    Map r = pide("Demanda", "INFORME_FITXA_FSE", "CONSULTA", mapa("infoPfs", pfs("75000001", "A")));
    assertEquals("A", ((InfoDem) dato(r).get("infoDem")).get("CAM_DEM_COD_SIT_ACT"));
    assertEquals("INFORME_FITXA_FSE", dato(r).get("accionDest"));
    // The communication leaves one ENVIO row with medium 360, PROCESADO N and no recipient.
    pide("Demanda", "INFORME_FITXA_FSE", "EMETRE_COMUNICAT_FITXA_FSE", mapa("CAM_PFS_COD", cod));
    assertEquals(Arrays.asList("360/N/-"), outbox(cod, "ENVIO"));
    assertTrue(errores(pide("Demanda", "INFORME_FITXA_FSE", "CONSULTA", mapa("infoPfs", pfs("75999999", "X")))).contieneError("ERPFS0048"));
  }

  // ---- CONS_INDI_RESUL_FSE_DCF_RANG ----

  private static Map indicadores(String num, String let, Object... kv) {
    return mapa("infoPfs", pfs(num, let, kv));
  }

  private static int filas(Map pfs, String tabla) {
    // Size of the list under the key; a missing key throws NullPointerException.
    return ((List) pfs.get(tabla)).size();
  }

  @Test
  public void indicadoresDeCuatroSemanasCuentanLoOcurridoTrasLaFecha() throws Exception {
    String cod = inscribe("76000001", "A");
    inscribe("76000002", "B");
    servicio("200", "76000001", "A");
    servicio("300", "76000001", "A");
    servicio("110", "76000001", "A");
    sql("INSERT INTO OFE_OFERTA (OFE_SEC, CAM_OFE_COD_AUT, CAM_OFE_ANO_REG, CAM_OFE_NUM_SEC, CAM_OFE_TIP_OFE) VALUES ('7601', '09', '2026', '2', '01')");
    // One candidacy today and one 30 days ago, with the cutoff a week ago.
    sql("INSERT INTO CAN_CANDIDATO (OFE_SEC, CAM_PFS_COD, CAM_SCC_CAN_TIP_SIT, CAM_SCC_CAN_RES_SIT, CAM_SCC_FEC_SIT, CAM_SCC_ETG_COD_REG, CAM_SCC_ETG_COD_TRAT) VALUES ('7601', ?, 'E', '', ?, '1', '1')", cod, hoy(0));
    sql("INSERT INTO CAN_CANDIDATO (OFE_SEC, CAM_PFS_COD, CAM_SCC_CAN_TIP_SIT, CAM_SCC_CAN_RES_SIT, CAM_SCC_FEC_SIT, CAM_SCC_ETG_COD_REG, CAM_SCC_ETG_COD_TRAT) VALUES ('7601', ?, 'E', '', ?, '1', '1')", cod, hoy(-30));
    // The contract starts tomorrow, after the cutoff.
    sql("INSERT INTO CTR_CONTRATO VALUES (?, 'C7601', PARSEDATETIME(?, 'dd/MM/yyyy'), NULL, '100', '5120', 'B1', 'BAR')", cod, hoy(1));
    Map r = pide("Demanda", "CONS_INDI_RESUL_FSE_DCF_RANG", "demindicfse", indicadores("76000001", "A", "CAM_IND_4_SETMANES", "S", "CAM_FEC_FIN_4", hoy(-7)));
    Map p = (Map) dato(r).get("infoPfs");
    // Only the candidacy from today counts; the one at hoy(-30) lies before hoy(-7).
    assertEquals(1, filas(p, "TAULA_LLISTA_OCUP_ENVIA_ENT"));
    // The contract from tomorrow counts as an incorporation.
    assertEquals(1, filas(p, "TAULA_LLISTA_OCUP_INCORP"));
    assertEquals(1, filas(p, "TAULA_LLISTA_PRACTICA_REBUDA"));
    assertEquals(1, filas(p, "TAULA_LLISTA_FORMACIO"));
    assertEquals(1, filas(p, "TAULA_ALTA_DONO"));
    // Six "datos" entries are expected.
    assertEquals(6, ((List) r.get("datos")).size());
    // Sent through Tareas without CAM_IND_4_SETMANES, for a person with no services, candidacies
    // or contracts.
    p = (Map) dato(pide("Tareas", "CONS_INDI_RESUL_FSE_DCF_RANG", "demindicfse", indicadores("76000002", "B", "CAM_FEC_FIN_4", hoy(-7)))).get("infoPfs");
    assertEquals(0, filas(p, "TAULA_LLISTA_OCUP_ENVIA_ENT") + filas(p, "TAULA_LLISTA_OCUP_INCORP") + filas(p, "TAULA_LLISTA_FORMACIO"));
    // Inscribed today, after the cutoff, so one ALTA_DONO row.
    assertEquals(1, filas(p, "TAULA_ALTA_DONO"));
  }

  @Test
  public void indicadoresDeSeisMesesSiguenLaMejoraYElContrato() throws Exception {
    String cod = inscribe("76000003", "C");
    // A contract starting today, with type 200.
    sql("INSERT INTO CTR_CONTRATO VALUES (?, 'C7603', PARSEDATETIME(?, 'dd/MM/yyyy'), NULL, '200', '5120', 'B1', 'BAR')", cod, hoy(0));
    Map r = pide("Demanda", "CONS_INDI_RESUL_FSE_DCF_RANG", "CONSULTA",
        indicadores("76000003", "C", "CAM_IND_6_MESOS", "S", "CAM_INICI_ACCIO", "6", "CAM_FEC_INI_6", hoy(-30), "CAM_FEC_FIN_6", hoy(-1)));
    assertTrue(errores(r).isEmpty());
    Map p = (Map) dato(r).get("infoPfs");
    // CAM_DATA_AUTONOM equals that contract's start date.
    assertEquals(hoy(0), p.get("CAM_DATA_AUTONOM"));
    assertEquals("A", p.get("CAM_SITUACIO_ADMIN_FI"));
    assertEquals("01", p.get("CAM_SITUACIO_LABORAL_FI"));
    // The window ends yesterday, but the values at its end still show today's situation and
    // contract.
    assertNull(p.get("CAM_SITUACIO_ADMIN")); // not yet inscribed the day before
    assertNull(p.get("CAM_CODI_CONTRACTE"));
    assertEquals("C7603", p.get("CAM_CODI_CONTRACTE_FI"));
    assertEquals("BAR", p.get("CAM_LLOC_TREBALL_FI"));
  }

  @Test
  public void indicadoresDeDoceMesesSeConsultanConLaSolaMarcaDeDoceMeses() throws Exception {
    String cod = inscribe("76000007", "G");
    sql("INSERT INTO CTR_CONTRATO VALUES (?, 'C7607', PARSEDATETIME(?, 'dd/MM/yyyy'), NULL, '200', '5120', 'B1', 'BAR')", cod, hoy(0));
    Map r = pide("Demanda", "CONS_INDI_RESUL_FSE_DCF_RANG", "demindicfse",
        indicadores("76000007", "G", "CAM_IND_12_MESOS", "S", "CAM_INICI_ACCIO", "12", "CAM_FEC_INI_6", hoy(-30), "CAM_FEC_FIN_6", hoy(-1)));
    assertTrue(errores(r).isEmpty());
    Map p = (Map) dato(r).get("infoPfs");
    assertEquals(hoy(0), p.get("CAM_DATA_AUTONOM"));
    assertEquals("C7607", p.get("CAM_CODI_CONTRACTE_FI"));
  }

  /** At the action's end the situations are those of the person's histories then, which begin with the inscription, not today's. */
  @Test
  public void indicadoresDeSeisMesesSiguenLosHistorialesDeLaPersonaDesdeLaInscripcion() throws Exception {
    // Inscribed 60 days ago with labour situation 02.
    String cod = inscribe("76000006", "F", "CAM_DEM_FEC_INS", hoy(-60), "CAM_DEM_COD_SIT_LAB_ACT", "02");
    Map c = dato(pide("Tareas", "MODIFICAR", "CONSULTA", mapa("infoPfs", pfs("76000006", "F"))));
    // The clone keeps infoDem_ant at the old values; changing the same object would change both.
    InfoDem nueva = DeepClone.clone((InfoDem) c.get("infoDem"));
    nueva.put("CAM_DEM_COD_SIT_LAB_ACT", "01");
    // infoPfs_ant is likewise a clone, so the two person maps are distinct objects.
    assertTrue(errores(pide("Tareas", "MODIFICAR", "MODIFICACION", mapa("infoPfs", c.get("infoPfs"), "infoPfs_ant", DeepClone.clone(c.get("infoPfs")),
        "infoDem", nueva, "infoDem_ant", c.get("infoDem"), "contemplarAdv", "N", "facturable", "S", "origenProceso", "MODIFICAR"))).isEmpty());
    InfoDem dem = (InfoDem) dato(pide("Tareas", "CAMBIO_SITUACION", "CONSULTA", mapa("infoPfs", pfs("76000006", "F")))).get("infoDem");
    // Removal (B) with cause 071, dated today.
    dem.putAll(mapa("CAM_DEM_COD_SIT_ACT_NUE", "B", "CAM_DEM_CAU_SIT_ACT_NUE", "071", "CAM_DEM_FEC_INI_SAD_NUE", hoy(0), "CAM_DEM_FEC_INI_CAU_SAD_NUE", hoy(0), "CAM_DEM_FEC_REA_CAU_SAD_NUE", hoy(0)));
    assertTrue(errores(pide("Tareas", "CAMBIO_SITUACION", "CAMBIO_SIT_ADM", mapa("infoPfs", pfs("76000006", "F"), "infoDem", dem))).isEmpty());
    sql("INSERT INTO CTR_CONTRATO VALUES (?, 'C7606', PARSEDATETIME(?, 'dd/MM/yyyy'), NULL, '100', '5120', 'B1', 'BAR')", cod, hoy(0));
    Map p = (Map) dato(pide("Demanda", "CONS_INDI_RESUL_FSE_DCF_RANG", "CONSULTA",
        indicadores("76000006", "F", "CAM_IND_6_MESOS", "S", "CAM_INICI_ACCIO", "6", "CAM_FEC_INI_6", hoy(-45), "CAM_FEC_FIN_6", hoy(-40)))).get("infoPfs");
    // At the start of the window the values are 02, A and C; at its end they are 01 and B, after
    // today's changes.
    assertEquals(Arrays.asList("02", "A", "C", "01", "B"), Arrays.asList(p.get("CAM_SITUACIO_LABORAL"), p.get("CAM_SITUACIO_ADMIN"),
        p.get("CAM_SITUACIO_DEMANDA"), p.get("CAM_SITUACIO_LABORAL_FI"), p.get("CAM_SITUACIO_ADMIN_FI")));
  }

  @Test
  public void indicadoresRechazanFaltaDeFechaYDemandasTrasladadas() throws Exception {
    inscribe("76000004", "D");
    // Without CAM_FEC_FIN_6 the six-month query gives ERDEM0081.
    Map r = pide("Demanda", "CONS_INDI_RESUL_FSE_DCF_RANG", "CONSULTA", indicadores("76000004", "D", "CAM_IND_6_MESOS", "S", "CAM_INICI_ACCIO", "6", "CAM_FEC_INI_6", hoy(-30)));
    assertTrue(errores(r).contieneError("ERDEM0081"));
    // An empty CAM_FEC_FIN_4 gives the same error.
    r = pide("Demanda", "CONS_INDI_RESUL_FSE_DCF_RANG", "demindicfse", indicadores("76000004", "D", "CAM_FEC_FIN_4", ""));
    assertTrue(errores(r).contieneError("ERDEM0081"));
    cambia("76000004", "D", "CAM_DEM_EST_DEM", "T");
    r = pide("Demanda", "CONS_INDI_RESUL_FSE_DCF_RANG", "demindicfse", indicadores("76000004", "D", "CAM_FEC_FIN_4", hoy(-7)));
    // A transferred demand gives ERDEM0316 and no table is filled.
    assertTrue(errores(r).contieneError("ERDEM0316"));
    assertNull(((Map) dato(r).get("infoPfs")).get("TAULA_LLISTA_FORMACIO"));
  }

  // ---- INFORME_CONSENTIMENT_EURES ----

  @Test
  public void consentimentEuresAvisaALaEntidadYRegistraElEnvio() throws Exception {
    String cod = inscribe("77000001", "A");
    // Both notices go to the same person.
    pide("Demanda", "INFORME_CONSENTIMENT_EURES", "ENVIAR_NOTIFICACIONS_INFORME_EURES", mapa("CAM_PFS_COD", cod, "CAM_PFS_NOM", "NOM77000001"));
    pide("Demanda", "INFORME_CONSENTIMENT_EURES", "ENVIAR_NOTIFICACIONS_INFORME_SINAT", mapa("CAM_PFS_COD", cod, "CAM_PFS_NOM", "NOM77000001"));
    // Both make ENVIO rows with medium 363; the SINAT one has no PROCESADO.
    assertEquals(Arrays.asList("363/N/-", "363/-/-"), outbox(cod, "ENVIO"));
    List<String> agenda = outbox("NOM77000001", "AGENDA");
    // The agenda rows are found by the name in TEXTO, 1252 and then 1253, each with recipient 1.
    assertEquals(Arrays.asList("1252/N/1", "1253/N/1"), agenda);
    // a confidential person's notice goes to the tutor instead of the entity
    pide("Demanda", "INFORME_CONSENTIMENT_EURES", "ENVIAR_NOTIFICACIONS_INFORME_EURES", mapa("CAM_PFS_COD", cod, "CAM_PFS_NOM", "CONF77000001", "CAM_PFS_IND_CONF", "S"));
    // With CAM_PFS_IND_CONF S the agenda notice goes to TUTOR plus the person code.
    assertEquals(Arrays.asList("1252/N/TUTOR:" + cod), outbox("CONF77000001", "AGENDA"));
    // An unknown key gives no "datos".
    assertNull(pide("Demanda", "INFORME_CONSENTIMENT_EURES", "OTRA", mapa("CAM_PFS_COD", cod)).get("datos"));
  }
}

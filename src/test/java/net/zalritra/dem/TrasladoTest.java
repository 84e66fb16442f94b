/*
 * Integration tests for demand transfers between and within regions, run against an in-memory H2
 * database through Peticiones.pide. Each test creates a fresh person with persona, which saves the
 * person and optionally a local and a national demand in one user transaction. It then chains
 * requests: CONSULTA, then TRASLADO, RECUPERACION or SELECCIONAR, then a zone step, each fed by
 * pantalla built from the previous answer. The checks cover the returned accionDest, the error
 * codes and the rows written, which are read back through leida, DemandaNacional.lee or direct
 * counts with cuenta.
 */
package net.zalritra.dem;

import static net.zalritra.dem.Peticiones.leida;
import static net.zalritra.dem.Peticiones.dato;
import static net.zalritra.dem.Peticiones.pide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;
import local.util.FactoriaConexiones;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.demanda.local.DemandaNacional;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import org.junit.BeforeClass;
import org.junit.Test;

/** Transfers between and within regions (area A10), through the start. */
public class TrasladoTest {
  /**
   * Each persona call takes the next value as the document number, so every person created in a
   * run is distinct in the shared database; the number 69999999, used for the unknown-person case,
   * lies far above the values handed out.
   */
  private static int siguiente = 61000000;

  @BeforeClass
  public static void baseDeDatos() {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its connections close, so rows
    // written in one request or helper are still there for later requests and tests.
    System.setProperty("dem.db.url", "jdbc:h2:mem:traslado;DB_CLOSE_DELAY=-1");
  }

  // ---- helpers ----

  private static Map d0(Map r) {
    // Answers carry a "datos" list whose first element is the screen data; this fails with an
    // exception if the list is missing or empty.
    return (Map) ((List) r.get("datos")).get(0);
  }

  private static InfoError errores(Map r) {
    return (InfoError) r.get("errores");
  }

  /**
   * Identity is document type 1, the given number and letter A; the campos pairs are added
   * afterwards through dato, so a repeated key there replaces the identity value.
   */
  private static InfoPfs pfs(String num, Object... campos) {
    InfoPfs p = new InfoPfs();
    p.putAll(dato("CAM_PFS_TIP_DOC", "1", "CAM_PFS_NUM_DOC", num, "CAM_PFS_LET_DOC", "A"));
    p.putAll(dato(campos));
    return p;
  }

  private static void sql(String sql, Object... params) throws Exception {
    // Parameters are bound in order to positions 1..n, one per question mark in the statement.
    try (java.sql.Connection c = FactoriaConexiones.getConnection(true); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      ps.execute();
    }
  }

  private static int cuenta(String sql, Object... params) throws Exception {
    try (java.sql.Connection c = FactoriaConexiones.getConnection(true); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
      try (ResultSet rs = ps.executeQuery()) {
        // The result of next() is not checked, so the query must return a row; a COUNT(*) query
        // does so even when no rows match.
        rs.next();
        return rs.getInt(1);
      }
    }
  }

  /**
   * Test data: a person living in Barcelona (entity 1's zone) with, when estadoLocal is given, a demand
   * kept here in that state, and, when nacional, the demand the national system holds (in alta, state C,
   * of another community's office, with one service received); the document.
   */
  private static String persona(String estadoLocal, boolean nacional, Object... camposDem) throws Exception {
    String num = String.valueOf(siguiente++);
    // The person and both demands are written inside this transaction and become visible together
    // at the commit below.
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    InfoPfs p = pfs(num, "CAM_PFS_NOM", "NOM" + num, "CAM_PFS_APE_1", "COGNOM", "CAM_PFS_FEC_NAC", "01/01/1980", "CAM_PFS_SEX", "1",
        "CAM_PFS_PAI_RES", "724", "CAM_PFS_CPS_RES", "08001", "CAM_PFS_MUN_RES", "08019");
    // The person is saved first so that its CAM_PFS_COD, filled in by the save, can be copied into
    // the demand.
    new EJBFachadaPersonaFisica().grabaPersonaFisica(p, null);
    InfoDem d = new InfoDem();
    d.putAll(pfs(num));
    // Base demand: state C, situation A with cause 706, entity 1, entity code 08001 and office
    // 0801; camposDem, applied next, can override any of these values.
    d.putAll(dato("CAM_PFS_COD", p.get("CAM_PFS_COD"), "CAM_DEM_EST_DEM", "C", "CAM_DEM_COD_SIT_ACT", "A", "CAM_DEM_CAU_SIT_ACT", "706",
        "CAM_DEM_FEC_INS", "01/01/2026", "CAM_DEM_FEC_INI_SAD", "01/01/2026", "CAM_DEM_COD_SIT_LAB_ACT", "01",
        "CAM_DEM_ID_ENT_GES_IA", "1", "CAM_DEM_ENT_GES_IA", "08001", "CAM_DEM_UAG_INS", "0801"));
    d.putAll(dato(camposDem));
    if (nacional) {
      // The national copy is cloned after camposDem is applied but before the local state is set.
      // With persona("T", true, "CAM_DEM_COD_SIT_ACT", "B"), the national demand therefore has
      // state C and situation B, entity 700, office 2801 and one service S01.
      InfoDem n = (InfoDem) d.clone();
      n.putAll(dato("CAM_DEM_ID_ENT_GES_IA", "700", "CAM_DEM_ENT_GES_IA", "2800100", "CAM_DEM_UAG_INS", "2801"));
      n.setServiciosRecibidos(new ArrayList(Arrays.asList(dato("CAM_DEM_COD_SER", "S01", "CAM_DEM_FEC_REG_SER", "01/02/2026"))));
      DemandaNacional.graba(FactoriaConexiones.getConnection(false), n);
    }
    // A local demand exists only when estadoLocal is given, and its state replaces the C of the
    // base demand.
    if (estadoLocal != null) {
      d.put("CAM_DEM_EST_DEM", estadoLocal);
      DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
    }
    ut.commit();
    return num;
  }

  /** The screen after a consultation: what it returned, the previous person and demand kept, and the changes given. */
  private static Map pantalla(Map consulta, Object... cambios) {
    // The copy is shallow, so changes to nested keys such as "infoDem.X" also change the infoDem
    // held in the consultation's answer, while top-level puts do not.
    Map d = new HashMap(d0(consulta));
    // The clones are taken before the changes are applied, so the _ant entries hold the values as
    // returned.
    d.put("infoPfs_ant", ((InfoPfs) d.get("infoPfs")).clone());
    d.put("infoDem_ant", ((InfoDem) d.get("infoDem")).clone());
    for (int i = 0; i < cambios.length; i += 2) {
      // "infoPfs.CAM_PFS_CPS_RES" splits into ["infoPfs", "CAM_PFS_CPS_RES"] and sets that key
      // inside the nested map; a key without a dot goes at the top level. cambios must alternate
      // key and value.
      String[] k = ((String) cambios[i]).split("\\.");
      if (k.length == 1) d.put(k[0], cambios[i + 1]);
      else ((Map) d.get(k[0])).put(k[1], cambios[i + 1]);
    }
    return d;
  }

  /** CONSULTA, TRASLADO and the zone step (clave) of a transfer between regions by the process; the last answer. */
  private static Map trasladaEntreCCAA(String proceso, String claveZona, String num) throws Exception {
    // The zone step is sent with an empty list of new residence areas and search area "1".
    Map c = pide("Demanda", proceso, "CONSULTA", dato("infoPfs", pfs(num)));
    assertTrue(errores(c).isEmpty());
    Map t = pide("Demanda", proceso, "TRASLADO", pantalla(c));
    assertEquals("demtrasentrccaaselezona", d0(t).get("accionDest"));
    return pide("Demanda", proceso, claveZona, pantalla(t, "infoDem.AGR_DEM_AMB_RES_NUE", new ArrayList(), "infoDem.CAM_DEM_AMB_BUS_EMP_NUE", "1"));
  }

  // ---- one test a handler ----

  @Test
  public void entreCCAA_laDemandaDeOtraComunidadPasaAquiConSusItinerariosYServicios() throws Exception {
    String num = persona(null, true);
    // Two itineraries for entity 1 and this document are seeded on the national side; after the
    // transfer, both must appear in DEM_ITINERARI under the local person code.
    sql("INSERT INTO SIS_ITINERARI VALUES ('1', ?, 'A', '01', '01/09/2026', NULL, NULL), ('1', ?, 'A', '02', '01/10/2026', '30/11/2026', NULL)", num, num);
    Map c = pide("Demanda", "TRASLADO_ENTRE_CA", "CONSULTA", dato("infoPfs", pfs(num)));
    // No local demand exists, so the screen shows the national one, still at office 2801.
    assertEquals("N", d0(c).get("existeInfoDem"));
    assertEquals("demtrasentrccaa", d0(c).get("accionDest"));
    assertEquals("2801", ((InfoDem) d0(c).get("infoDem")).get("CAM_DEM_UAG_INS"));

    Map r = trasladaEntreCCAA("TRASLADO_ENTRE_CA", "TRASLADO_ZONA", num);
    assertTrue(errores(r).toString(), errores(r).isEmpty());
    assertEquals("demconsdema", d0(r).get("accionDest"));
    InfoDem aqui = leida(num);
    assertTrue(aqui.getExiste());
    assertEquals("1", aqui.get("CAM_DEM_ID_ENT_GES_IA"));
    assertEquals("0801", aqui.get("CAM_DEM_UAG_INS"));
    assertEquals("S01", ((Map) aqui.getServiciosRecibidos().get(0)).get("CAM_DEM_COD_SER"));
    // The national record must also be rewritten to the local office 0801 once the transfer
    // completes.
    InfoDem nacional = DemandaNacional.lee(FactoriaConexiones.getConnection(true), "1", num, "A");
    assertEquals("0801", nacional.get("CAM_DEM_UAG_INS"));
    String perCod = (String) aqui.get("CAM_PFS_COD");
    assertEquals(2, cuenta("SELECT COUNT(*) FROM DEM_ITINERARI WHERE CAM_PFS_COD = ?", perCod));
  }

  @Test
  public void entreCCAAperAgrupacio_confirmaElAmbitoYTraslada() throws Exception {
    String num = persona(null, true);
    Map c = pide("Demanda", "TRASLLAT_ENTRE_CA_AGRUPACIO", "CONSULTA", dato("infoPfs", pfs(num)));
    assertEquals("demtrasentrccaaagrupacio", d0(c).get("accionDest"));
    Map r = trasladaEntreCCAA("TRASLLAT_ENTRE_CA_AGRUPACIO", "TRASLADO_ZONA_Y_CONFIRMACION", num);
    assertTrue(errores(r).toString(), errores(r).isEmpty());
    assertEquals("demconsdema", d0(r).get("accionDest"));
    assertEquals("0801", leida(num).get("CAM_DEM_UAG_INS"));
  }

  @Test
  public void confirmarMail_enviaLaConfirmacionSoloDeUnaDireccionNueva() throws Exception {
    String num = persona("C", false);
    InfoPfs ant = new EJBFachadaPersonaFisica().consultaPersonaFisicaCompleta(null, "1", num, "A");
    ant.put("CAM_PFS_COR_ELE", "antiga@exemple.cat");
    InfoPfs nueva = (InfoPfs) ant.clone();
    nueva.put("CAM_PFS_COR_ELE", "nova@exemple.cat");
    int antes = cuenta("SELECT COUNT(*) FROM COM_BUZON_SALIDA WHERE ORIGEN = 'MAIL'");
    // The previous and the new person data are passed as two screens; a changed address must queue
    // exactly one CONF_EMAIL message to the new address.
    assertTrue(errores(pide("Demanda", "TRASLADO_ENTRE_CA", "CONFIRMAR_MAIL", ant, nueva)).isEmpty());
    assertEquals(1, cuenta("SELECT COUNT(*) FROM COM_BUZON_SALIDA WHERE ORIGEN = 'MAIL' AND DESTINATARIO = 'nova@exemple.cat' AND ID_MENSAJE = 'CONF_EMAIL'"));
    // Previous and new addresses are the same here, so the MAIL total must rise by only the one
    // message above.
    pide("Demanda", "TRASLLAT_ENTRE_CA_AGRUPACIO", "CONFIRMAR_MAIL", nueva, nueva.clone());
    assertEquals(antes + 1, cuenta("SELECT COUNT(*) FROM COM_BUZON_SALIDA WHERE ORIGEN = 'MAIL'"));
    assertEquals("nova@exemple.cat", new EJBFachadaPersonaFisica().consultaPersonaFisicaCompleta(null, "1", num, "A").get("CAM_PFS_COR_ELE"));
  }

  @Test
  public void dentroCA_laDemandaCambiaDeOficinaYLaConsultaLaMuestra() throws Exception {
    String num = persona("C", false);
    // Postal code and managing entity of the transfer destination are sent with the identification
    // data.
    Map c = pide("Tareas", "TRASLADO_DENTRO_CA", "CONSULTA", dato("infoPfs", pfs(num), "codigoPostalTraslado", "08001", "egInscripcionTraslado", "08001"));
    assertEquals("demtrasdentca", d0(c).get("accionDest"));
    List centros = (List) d0(pide("Tareas", "TRASLADO_DENTRO_CA", "SELECCIONAR", pantalla(c))).get("aCentrosColaboradores");
    assertEquals("2", ((Map) centros.get(0)).get("CAM_SEG_ETG_ID"));

    // The residence is moved to 08901/08101 with indicator N; the next screen must propose entity
    // code 08002.
    Map t = pide("Tareas", "TRASLADO_DENTRO_CA", "TRASLADO", pantalla(c, "infoDem.CAM_DEM_IND_TRA_ISM", "N", "infoPfs.CAM_PFS_CPS_RES", "08901", "infoPfs.CAM_PFS_MUN_RES", "08101"));
    assertEquals("demtrasselezona", d0(t).get("accionDest"));
    assertEquals("08002", ((Map) d0(t).get("infoDem")).get("CAM_DEM_ENT_GES_IA"));
    Map z = pide("Tareas", "TRASLADO_DENTRO_CA", "TRASLADO_ZONA", pantalla(t, "infoDem.AGR_DEM_AMB_RES_NUE", new ArrayList(), "infoDem.CAM_DEM_AMB_BUS_EMP_NUE", "1"));
    assertTrue(errores(z).toString(), errores(z).isEmpty());
    assertEquals("demtrasinfo", d0(z).get("accionDest"));
    assertEquals(Boolean.TRUE, d0(z).get("emitirDarde"));

    // A fresh consultation must show the demand now at entity 2, office 0802, with the new postal
    // code.
    Map otra = d0(pide("Tareas", "TRASLADO_DENTRO_CA", "CONSULTA", dato("infoPfs", pfs(num))));
    assertEquals("2", ((Map) otra.get("infoDem")).get("CAM_DEM_ID_ENT_GES_IA"));
    assertEquals("0802", ((Map) otra.get("infoDem")).get("CAM_DEM_UAG_INS"));
    assertEquals("08901", ((Map) otra.get("infoPfs")).get("CAM_PFS_CPS_RES"));
    // The move must also queue one AGENDA message with id 204 whose text contains the document
    // number.
    assertEquals(1, cuenta("SELECT COUNT(*) FROM COM_BUZON_SALIDA WHERE ORIGEN = 'AGENDA' AND ID_MENSAJE = '204' AND TEXTO LIKE ?", "%" + num + "%"));
  }

  // ---- rules and error paths ----

  @Test
  public void entreCCAA_consultaSegunLaDemandaQueHayAqui() throws Exception {
    // An unknown document gives ERPFS0048; a local demand in force gives ERDEM0080; no demand on
    // either side gives ERDEM0225. The last two stay on the identification screen.
    assertTrue(errores(pide("Demanda", "TRASLADO_ENTRE_CA", "CONSULTA", dato("infoPfs", pfs("69999999")))).contieneError("ERPFS0048"));
    Map propia = pide("Demanda", "TRASLADO_ENTRE_CA", "CONSULTA", dato("infoPfs", pfs(persona("C", true))));
    assertTrue(errores(propia).contieneError("ERDEM0080"));
    assertEquals("demtrasentrccaaiden", d0(propia).get("accionDest"));
    Map sinNacional = pide("Demanda", "TRASLADO_ENTRE_CA", "CONSULTA", dato("infoPfs", pfs(persona(null, false))));
    assertTrue(errores(sinNacional).contieneError("ERDEM0225"));
    assertEquals("demtrasentrccaaiden", d0(sinNacional).get("accionDest"));
  }

  @Test
  public void entreCCAA_unaDemandaQueSeFueVuelveSobreLaDeAqui() throws Exception {
    // The local demand is in state T with situation B, so the consultation offers recovery.
    // RECUPERACION returns to the transfer screen carrying the local person code, and the
    // completed transfer leaves the demand in state C at office 0801.
    String num = persona("T", true, "CAM_DEM_COD_SIT_ACT", "B");
    Map c = pide("Demanda", "TRASLADO_ENTRE_CA", "CONSULTA", dato("infoPfs", pfs(num)));
    assertEquals("S", d0(c).get("existeInfoDem"));
    assertEquals("demtrasentrccaarecu", d0(c).get("accionDest"));
    Map recu = pide("Demanda", "TRASLADO_ENTRE_CA", "RECUPERACION", pantalla(c));
    assertEquals("demtrasentrccaa", d0(recu).get("accionDest"));
    assertEquals(leida(num).get("CAM_PFS_COD"), ((Map) d0(recu).get("infoDem")).get("CAM_PFS_COD"));
    Map r = trasladaEntreCCAA("TRASLADO_ENTRE_CA", "TRASLADO_ZONA", num);
    assertTrue(errores(r).toString(), errores(r).isEmpty());
    InfoDem aqui = leida(num);
    assertEquals("C", aqui.get("CAM_DEM_EST_DEM"));
    assertEquals("0801", aqui.get("CAM_DEM_UAG_INS"));
  }

  @Test
  public void trasladoFueraDelAmbitoDeLaOficina() throws Exception {
    String num = persona(null, true);
    // Setting DMD_VIN_INS_DOM_RES to 1 makes a residence outside the office's area (08901/08101)
    // fail with ERDEM0262. The finally block sets it to 0 again because the database is shared
    // with the other tests.
    sql("UPDATE PARAMETRO SET VALOR = '1' WHERE NOMBRE = 'DMD_VIN_INS_DOM_RES'");
    try {
      Map c = pide("Demanda", "TRASLADO_ENTRE_CA", "CONSULTA", dato("infoPfs", pfs(num)));
      Map t = pide("Demanda", "TRASLADO_ENTRE_CA", "TRASLADO", pantalla(c, "infoPfs.CAM_PFS_CPS_RES", "08901", "infoPfs.CAM_PFS_MUN_RES", "08101"));
      assertTrue(errores(t).contieneError("ERDEM0262"));
      assertEquals("demtrasentrccaa", d0(t).get("accionDest"));
    } finally {
      sql("UPDATE PARAMETRO SET VALOR = '0' WHERE NOMBRE = 'DMD_VIN_INS_DOM_RES'");
    }
  }

  @Test
  public void dentroCA_soloDemandasPropiasEnVigor() throws Exception {
    // Each local state maps to its expected error. In the null row, caso[0]==null also creates a
    // national demand, so that case has a national demand but no local one and must give
    // ERDEM0077.
    Object[][] casos = {{"N", "ERDEM0078"}, {"T", "ERDEM0316"}, {"H", "ERDEM0275"}, {null, "ERDEM0077"}};
    for (Object[] caso : casos) {
      Map r = pide("Tareas", "TRASLADO_DENTRO_CA", "CONSULTA", dato("infoPfs", pfs(persona((String) caso[0], caso[0] == null))));
      assertTrue(caso[1] + " " + errores(r), errores(r).contieneError((String) caso[1]));
      assertEquals("demtrasdentcaiden", d0(r).get("accionDest"));
    }
    String num = persona("C", false);
    Map c = pide("Tareas", "TRASLADO_DENTRO_CA", "CONSULTA", dato("infoPfs", pfs(num), "codigoPostalTraslado", "08001", "egInscripcionTraslado", "08001"));
    // Indicator N without a change of residence keeps the same office and must give ERDEM0123.
    Map mismo = pide("Tareas", "TRASLADO_DENTRO_CA", "TRASLADO", pantalla(c, "infoDem.CAM_DEM_IND_TRA_ISM", "N"));
    assertTrue(errores(mismo).contieneError("ERDEM0123"));
    assertEquals("demtrasdentca", d0(mismo).get("accionDest"));
  }

  @Test
  public void dentroCA_unaDemandaDeBajaSeRecuperaAlTrasladarla() throws Exception {
    // The demand is in baja (situation B, cause 100). Transferring it with indicator S to entity
    // code 08002 must leave it at situation A with cause 700 and request emitirDarde.
    String num = persona("C", false, "CAM_DEM_COD_SIT_ACT", "B", "CAM_DEM_CAU_SIT_ACT", "100");
    Map c = pide("Tareas", "TRASLADO_DENTRO_CA", "CONSULTA", dato("infoPfs", pfs(num), "codigoPostalTraslado", "08001", "egInscripcionTraslado", "08001"));
    Map t = pide("Tareas", "TRASLADO_DENTRO_CA", "TRASLADO", pantalla(c, "infoDem.CAM_DEM_IND_TRA_ISM", "S", "infoDem.CAM_DEM_ENT_GES_IA_NUE", "08002"));
    Map z = pide("Tareas", "TRASLADO_DENTRO_CA", "TRASLADO_ZONA", pantalla(t, "infoDem.AGR_DEM_AMB_RES_NUE", new ArrayList(), "infoDem.CAM_DEM_AMB_BUS_EMP_NUE", "1"));
    assertTrue(errores(z).toString(), errores(z).isEmpty());
    InfoDem aqui = leida(num);
    assertEquals("A", aqui.get("CAM_DEM_COD_SIT_ACT"));
    assertEquals("700", aqui.get("CAM_DEM_CAU_SIT_ACT"));
    assertEquals(Boolean.TRUE, d0(z).get("emitirDarde"));
  }
}

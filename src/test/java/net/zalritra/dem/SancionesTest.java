package net.zalritra.dem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.transaction.UserTransaction;

import local.seguridad.SesionUsuario;
import local.util.FactoriaConexiones;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sanctions: loading the sanctionable demands and sending them to the processing office (SFTP on loopback) or the WS. */
public class SancionesTest {
  /** Apache MINA SSHD's SFTP server (test dependency sshd-sftp), reached by reflection so the other test classes compile without it. */
  private static Object sftp;
  private static Path arrelSftp;
  private static java.util.Properties abans;

  @BeforeClass
  public static void entorn() throws Exception {
    abans = (java.util.Properties) System.getProperties().clone();
    System.setProperty("dem.db.url", "jdbc:h2:mem:sanciones;DB_CLOSE_DELAY=-1");
    Path modulos = Files.createTempDirectory("modulos");
    arrelSftp = Files.createTempDirectory("sftp");
    Files.createDirectories(arrelSftp.resolve("entrada"));
    sftp = Class.forName("org.apache.sshd.server.SshServer").getMethod("setUpDefaultServer").invoke(null);
    invoca(sftp, "setHost", "127.0.0.1");
    invoca(sftp, "setPort", 0);
    java.security.KeyPair clau = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
    invoca(sftp, "setKeyPairProvider", Class.forName("org.apache.sshd.common.keyprovider.KeyPairProvider").getMethod("wrap", java.security.KeyPair[].class).invoke(null, (Object) new java.security.KeyPair[] {clau}));
    Class<?> autenticador = Class.forName("org.apache.sshd.server.auth.password.PasswordAuthenticator");
    invoca(sftp, "setPasswordAuthenticator", Proxy.newProxyInstance(autenticador.getClassLoader(), new Class<?>[] {autenticador},
        (proxy, m, a) -> m.getName().equals("authenticate") ? "tram".equals(a[0]) && "clau".equals(a[1]) : null));
    invoca(sftp, "setSubsystemFactories", List.of(nou("org.apache.sshd.sftp.server.SftpSubsystemFactory")));
    invoca(sftp, "setFileSystemFactory", Class.forName("org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory").getConstructor(Path.class).newInstance(arrelSftp));
    invoca(sftp, "start");
    int port = (Integer) invoca(sftp, "getPort");
    String[][] props = {{"t3.modulos.dir", modulos.toString()}, {"sicas.tramitador.host", "127.0.0.1"},
        {"sicas.tramitador.port", String.valueOf(port)}, {"sicas.tramitador.user", "tram"}, {"sicas.tramitador.pass", "clau"},
        {"sicas.tramitador.localPath", "sancions"}, {"sicas.tramitador.remotePath", "/entrada"},
        {"sicas.tramitador.plantillaXML", "plantilles/plantillaSancio.xml"}, {"sicas.tramitador.correuNoInformat", "noinformat@exemple.cat"},
        {"sicas.tramitador.unitatGestora", "UG01"}, {"sicas.tramitador.codiTramit", "T123"}, {"sicas.tramitador.codiModalitat", "M1"}};
    for (String[] p : props) System.setProperty(p[0], p[1]);
    Path conegut = Files.createTempFile("known_hosts", "");
    Files.writeString(conegut, "127.0.0.1 " + Class.forName("org.apache.sshd.common.config.keys.PublicKeyEntry").getMethod("toString", java.security.PublicKey.class).invoke(null, clau.getPublic()) + "\n");
    System.setProperty("sicas.tramitador.knownHosts", conegut.toString());
  }

  @AfterClass
  public static void atura() throws Exception {
    invoca(sftp, "stop", true);
    System.setProperties(abans);
  }

  private static Object nou(String classe) throws Exception {
    return Class.forName(classe).getConstructor().newInstance();
  }

  /** Calls the public method of that name and number of arguments. */
  private static Object invoca(Object objecte, String metode, Object... args) throws Exception {
    for (Method m : objecte.getClass().getMethods()) {
      if (m.getName().equals(metode) && m.getParameterCount() == args.length) return m.invoke(objecte, args);
    }
    throw new NoSuchMethodException(metode);
  }

  @Before
  public void buida() throws Exception {
    try (Connection c = FactoriaConexiones.getConnection(true); Statement st = c.createStatement()) {
      for (String t : new String[] {"DEM_SANCIO", "DEM_DEMANDA", "PFS_PERSONA", "DEM_DIRECCIONAMIENTO", "COM_BUZON_SALIDA"}) st.execute("DELETE FROM " + t);
    }
  }

  /** A perceiver demand (benefit cause 01) with one past planned renewal and one refused service. */
  private static InfoDem demanda(String num, String let) {
    InfoDem d = new InfoDem();
    d.put("CAM_PFS_TIP_DOC", "1");
    d.put("CAM_PFS_NUM_DOC", num);
    d.put("CAM_PFS_LET_DOC", let);
    d.put("CAM_DEM_EST_DEM", "I");
    d.put("CAM_DEM_ID_ENT_GES_IA", "1");
    d.put("CAM_DEM_IND_PRE", "S");
    d.put("CAM_DEM_CAU_ALT_PRS", "01");
    d.setProximaRenovacion(new ArrayList(List.of(new HashMap(Map.of("CAM_DEM_FEC_PRO_REN_SIC", "10/01/2020 00:00:00", "CAM_ESTADO", "0")))));
    d.setServiciosRecibidos(new ArrayList(List.of(new HashMap(Map.of("CAM_DEM_COD_SER", "S" + let, "CAM_DEM_MOT_REC", "01",
        "CAM_DEM_FEC_REG_REC", "15/03/2020 00:00:00")))));
    return d;
  }

  /** Stores the persons and their demands as test rows. */
  private static void graba(InfoDem... demandes) throws Exception {
    SesionUsuario isu = LanzadorDem.login("gestor1");
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    for (InfoDem d : demandes) {
      InfoPfs p = new InfoPfs();
      for (String k : new String[] {"CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) p.put(k, d.get(k));
      p.put("CAM_PFS_NOM", "NOM" + d.get("CAM_PFS_LET_DOC"));
      p.put("CAM_PFS_APE_1", "COGNOM");
      p.put("CAM_PFS_SEX", "1");
      p.put("CAM_PFS_FEC_NAC", "01/02/1980 00:00:00");
      p.put("CAM_PFS_PAI_RES", "724");
      p.put("CAM_PFS_PRO_RES", "08");
      p.put("CAM_PFS_NOM_VIA_RES", "MAJOR");
      p.put("CAM_PFS_TLF_CON_1", "612345678");
      new EJBFachadaPersonaFisica().grabaPersonaFisica(p, isu);
      d.put("CAM_PFS_COD", p.get("CAM_PFS_COD"));
      DemandaModificaciones.getInstancia().grabaDemanda(FactoriaConexiones.getConnection(false), d);
    }
    ut.commit();
  }

  private static Map peticio(String entrada, String proces, String accion, String clau, Object... dades) throws Exception {
    Map p = new HashMap();
    p.put("entrada", entrada);
    p.put("login", "gestor1");
    p.put("modulo", "DEM");
    p.put("proceso", proces);
    p.put("accion", accion);
    p.put("clave", clau);
    p.put("datos", new ArrayList(Arrays.asList(dades)));
    return LanzadorDem.ejecuta(p);
  }

  private static List<String> files(String sql) throws Exception {
    List<String> res = new ArrayList<>();
    try (Connection c = FactoriaConexiones.getConnection(true); PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        StringBuilder f = new StringBuilder();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) f.append(i > 1 ? "|" : "").append(rs.getString(i));
        res.add(f.toString());
      }
    }
    return res;
  }

  private static Map resum(Map resposta) {
    return (Map) ((List) resposta.get("datos")).get(0);
  }

  @Test
  public void laCarregaPerNoRenovacioDonaUnaSancioPerDemandaAmbLaDataNoRenovada() throws Exception {
    graba(demanda("11111111", "A"), demanda("22222222", "B"));
    Map r = peticio("Tareas", "CARGA_SANCIONS_NO_RENO", "", null);
    assertTrue(((InfoError) r.get("informativos")).contieneError("INFO_BATCH_OK"));
    assertEquals(List.of("NRE|10/01/2020|N|S", "NRE|10/01/2020|N|S"), files("SELECT TIPUS_SANCIO, DATA_INFRACCIO, ENVIAT, PENDENT_WS FROM DEM_SANCIO"));
  }

  @Test
  public void laCarregaDeServeisCompteElsServeisRebutjats() throws Exception {
    graba(demanda("11111111", "A"), demanda("22222222", "B"));
    Map r = peticio("Tareas", "CARGA_SANCIONS_SERV", "", "MODIFICACION");
    assertEquals("2", resum(r).get("OK"));
    assertEquals(List.of("SA|15/03/2020", "SB|15/03/2020"), files("SELECT CODI_SERVEI, DATA_INFRACCIO FROM DEM_SANCIO ORDER BY CODI_SERVEI"));
  }

  @Test
  public void laCarregaDeCitesNomesPrenLesProgramadesJaPassades() throws Exception {
    InfoDem a = demanda("11111111", "A");
    InfoDem b = demanda("22222222", "B");
    graba(a, b);
    try (Connection c = FactoriaConexiones.getConnection(true); Statement st = c.createStatement()) {
      st.execute("INSERT INTO DEM_DIRECCIONAMIENTO (CAM_DIR_IDE, CAM_PFS_COD, CAM_DIR_FEC_CIT, CAM_DIR_EST_CIT) VALUES "
          + "(1, '" + a.get("CAM_PFS_COD") + "', TIMESTAMP '2020-05-04 09:00:00', '1'), "
          + "(2, '" + a.get("CAM_PFS_COD") + "', TIMESTAMP '2020-06-04 09:00:00', '3'), "
          + "(3, '" + b.get("CAM_PFS_COD") + "', TIMESTAMP '2099-01-04 09:00:00', '1'), "
          + "(4, '" + b.get("CAM_PFS_COD") + "', TIMESTAMP '2020-07-08 10:00:00', '1')");
    }
    Map r = peticio("Tareas", "CARGA_SANCIONS_NO_PRES_CITA", "", "MODIFICACION");
    assertEquals("2", resum(r).get("OK"));
    assertEquals(List.of("04/05/2020", "08/07/2020"), files("SELECT DATA_INFRACCIO FROM DEM_SANCIO WHERE TIPUS_SANCIO = 'CIT' ORDER BY ID_SANCIO"));
  }

  @Test
  public void nomesSonSancionablesElsPerceptorsAmbCausaParametritzadaSenseColectiuExclosINoEsRepeteix() throws Exception {
    InfoDem noPerceptor = demanda("11111111", "A");
    noPerceptor.put("CAM_DEM_IND_PRE", "N");
    InfoDem perceptorPerDates = demanda("66666666", "F");
    perceptorPerDates.remove("CAM_DEM_IND_PRE");
    perceptorPerDates.put("CAM_DEM_FEC_INI_PRS", "01/01/2019");
    InfoDem altraCausa = demanda("22222222", "B");
    altraCausa.put("CAM_DEM_CAU_ALT_PRS", "09");
    InfoDem exclos = demanda("33333333", "C");
    exclos.setColectivosEspeciales(new ArrayList(List.of(new HashMap(Map.of(InfoDem.CAM_COD_COL_ESP, "10")))));
    InfoDem renovada = demanda("44444444", "D");
    renovada.put("CAM_DEM_FEC_REA_REN", "12/01/2020 00:00:00");
    InfoDem sancionable = demanda("55555555", "E");
    graba(noPerceptor, altraCausa, exclos, renovada, sancionable, perceptorPerDates);
    peticio("Tareas", "CARGA_SANCIONS_NO_RENO", "", null);
    peticio("Demanda", "CARGA_SANCIONS_NO_RENO", "", null);
    assertEquals(List.of(sancionable.get("CAM_PFS_COD"), perceptorPerDates.get("CAM_PFS_COD")), files("SELECT CAM_PFS_COD FROM DEM_SANCIO ORDER BY ID_SANCIO"));
  }

  @Test
  public void unServeiRebutjatSenseDataVaAlFitxerDErrors() throws Exception {
    InfoDem d = demanda("11111111", "A");
    ((Map) d.getServiciosRecibidos().get(0)).remove("CAM_DEM_FEC_REG_REC");
    graba(d, demanda("22222222", "B"));
    Map r = peticio("Tareas", "CARGA_SANCIONS_SERV", "", "MODIFICACION");
    assertTrue(((InfoError) r.get("informativos")).contieneError("INFO_BATCH_REGISTRESKO"));
    assertEquals("1", resum(r).get("OK"));
    assertEquals("1", resum(r).get("KO"));
    // The error file is written in the user's own folder of the users' file store.
    assertTrue(((String) resum(r).get("PATH")).startsWith("gestor1/"));
  }

  @Test
  public void lEnviamentAlTramitadorDeixaElZipAlServidorIMarcaLesSancionsEnviades() throws Exception {
    graba(demanda("11111111", "A"), demanda("22222222", "B"));
    peticio("Tareas", "CARGA_SANCIONS_NO_RENO", "", null);
    Map r = peticio("Tareas", "ENVIA_SANC_TRAMITADOR", "", null);
    assertTrue(((InfoError) r.get("errores")).isEmpty());
    assertTrue(((InfoError) r.get("advertencias")).contieneError("IRDEM0552"));
    Path[] zips = Files.list(arrelSftp.resolve("entrada")).toArray(Path[]::new);
    assertEquals(1, zips.length);
    Map<String, String> entrades = new HashMap<>();
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zips[0]))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null;) entrades.put(e.getName(), new String(zin.readAllBytes(), "UTF-8"));
    }
    Files.delete(zips[0]);
    List<String> codis = files("SELECT CODI_UNIC FROM DEM_SANCIO ORDER BY ID_SANCIO");
    assertEquals(new TreeSet<>(List.of(".lot", "dades/" + codis.get(0) + ".xml", "dades/" + codis.get(1) + ".xml")), new TreeSet<>(entrades.keySet()));
    assertTrue(entrades.get(".lot").contains("NombreExpedients=2\n"));
    String xml = entrades.get("dades/" + codis.get(0) + ".xml");
    assertTrue(xml, xml.contains("<document>11111111A</document>") && xml.contains("<data>2020-01-10</data>")
        && xml.contains("<telefonMobil>612345678</telefonMobil>") && xml.contains("<correuElectronic>noinformat@exemple.cat</correuElectronic>"));
    assertEquals(List.of("S", "S"), files("SELECT ENVIAT FROM DEM_SANCIO"));
    assertEquals(List.of("AGENDA|1244|{TOTAL=2, KO=0, OK=2}"), files("SELECT ORIGEN, ID_MENSAJE, TEXTO FROM COM_BUZON_SALIDA"));
  }

  @Test
  public void siElServidorRebutjaLaConnexioNoEsMarcaResIElGestorRepLaLlista() throws Exception {
    graba(demanda("11111111", "A"), demanda("22222222", "B"));
    peticio("Tareas", "CARGA_SANCIONS_NO_RENO", "", null);
    System.setProperty("sicas.tramitador.pass", "dolenta");
    Map r;
    try {
      r = peticio("Demanda", "ENVIA_SANC_TRAMITADOR", "", null);
    } finally {
      System.setProperty("sicas.tramitador.pass", "clau");
    }
    assertTrue(((InfoError) r.get("errores")).contieneError("ERDEM0554"));
    assertEquals(List.of("N", "N"), files("SELECT ENVIAT FROM DEM_SANCIO"));
    assertEquals(List.of("1245|{TOTAL=2, KO=2, OK=0}"), files("SELECT ID_MENSAJE, TEXTO FROM COM_BUZON_SALIDA"));
  }

  @Test
  public void unaPersonaAmbDomiciliALesIllesNoSEnviaIQuedaPendent() throws Exception {
    graba(demanda("11111111", "A"), demanda("22222222", "B"));
    try (Connection c = FactoriaConexiones.getConnection(true); PreparedStatement ps = c.prepareStatement("SELECT CAM_PFS_COD, DATOS FROM PFS_PERSONA WHERE CAM_PFS_NUM_DOC = '22222222'");
         ResultSet rs = ps.executeQuery()) {
      rs.next();
      InfoPfs p = (InfoPfs) net.intermediacion.demanda.util.UtilidadesDatos.deserializa(rs.getBytes(2));
      p.put("CAM_PFS_PRO_RES", "07");
      UserTransaction ut = FactoriaConexiones.getUserTransaction();
      ut.begin();
      new EJBFachadaPersonaFisica().grabaPersonaFisica(p, LanzadorDem.login("gestor1"));
      ut.commit();
    }
    peticio("Tareas", "CARGA_SANCIONS_NO_RENO", "", null);
    Map r = peticio("Tareas", "ENVIA_SANC_TRAMITADOR", "", null);
    assertTrue(((InfoError) r.get("advertencias")).contieneError("IRDEM0553"));
    Path[] zips = Files.list(arrelSftp.resolve("entrada")).toArray(Path[]::new);
    List<String> noms = new ArrayList<>();
    try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(zips[0]))) {
      for (ZipEntry e; (e = zin.getNextEntry()) != null;) noms.add(e.getName());
    }
    Files.delete(zips[0]);
    assertEquals(2, noms.size());
    assertEquals(List.of("11111111|S", "22222222|N"), files("SELECT P.CAM_PFS_NUM_DOC, S.ENVIAT FROM DEM_SANCIO S JOIN PFS_PERSONA P ON P.CAM_PFS_COD = S.CAM_PFS_COD ORDER BY 1"));
    assertEquals(List.of("1245|{TOTAL=2, KO=1, OK=1}"), files("SELECT ID_MENSAJE, TEXTO FROM COM_BUZON_SALIDA"));
  }

  @Test
  public void elWsRetornaLesPendentsPerTipusIServeiILesTreuDePendents() throws Exception {
    graba(demanda("11111111", "A"), demanda("22222222", "B"));
    peticio("Tareas", "CARGA_SANCIONS_NO_RENO", "", null);
    peticio("Tareas", "CARGA_SANCIONS_SERV", "", "MODIFICACION");
    Map filtre = new HashMap(Map.of("infoDem", new HashMap(Map.of("TIPUS_SANCIONS", "NRE,SER", "SERVEIS", "SA"))));
    Map r = peticio("Demanda", "ENVIA_SANC_WS", "SANCIONS_CONSULTA_WS", null, filtre);
    List grups = (List) ((List) r.get("datos")).get(0);
    assertEquals(2, ((List) ((Map) grups.get(0)).get("NRE")).size());
    assertEquals("SA", ((Map) ((List) ((Map) grups.get(1)).get("SER")).get(0)).get("CODI_SERVEI"));
    assertEquals(List.of("NRE|N", "NRE|N", "SER|N", "SER|S"), files("SELECT TIPUS_SANCIO, PENDENT_WS FROM DEM_SANCIO ORDER BY TIPUS_SANCIO, CODI_SERVEI"));
    r = peticio("Demanda", "ENVIA_SANC_WS", "SANCIONS_CONSULTA_WS", null, new HashMap(filtre));
    assertEquals(List.of(List.of()), r.get("datos"));
  }
}

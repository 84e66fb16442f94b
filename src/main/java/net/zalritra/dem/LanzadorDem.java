package net.zalritra.dem;

import java.io.File;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionContext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import local.seguridad.SesionUsuario;
import local.util.FactoriaConexiones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoProceso;

/**
 * Does the container's part for one request read from a JSON file: logs the user in from the
 * database, builds the InfoProceso, runs SrvDemanda or SrvTareasDemanda in a transaction and prints
 * the returned data and messages as JSON. An object in "datos" that names its net.obj class under
 * the key "@clase" becomes that class; with "@existe": true it counts as a record read from the
 * database, as a screen sends back a consulted one.
 */
public class LanzadorDem {
  public static final String CLAVE_CLASE = "@clase";
  public static final String CLAVE_EXISTE = "@existe";

  /** The server's settings (sicas.properties) become system properties, unless already given. */
  static {
    try (java.io.InputStream in = LanzadorDem.class.getResourceAsStream("/sicas.properties")) {
      if (in != null) {
        java.util.Properties ajustes = new java.util.Properties();
        ajustes.load(in);
        for (String clave : ajustes.stringPropertyNames()) {
          if (System.getProperty(clave) == null) System.setProperty(clave, ajustes.getProperty(clave));
        }
      }
    } catch (java.io.IOException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public static void main(String[] args) throws Exception {
    ObjectMapper json = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
    Map peticion = json.readValue(new File(args[0]), Map.class);
    System.out.println(json.writerWithDefaultPrettyPrinter().writeValueAsString(ejecuta(peticion)));
  }

  /** Runs one request and returns its answer: datos, errores, advertencias, informativos. */
  public static Map ejecuta(Map peticion) throws Exception {
    SesionUsuario sesion = login((String) peticion.get("login"));
    InfoProceso ip = new InfoProceso((String) peticion.get("modulo"), (String) peticion.get("proceso"),
        (String) peticion.get("accion"), (String) peticion.get("clave"), sesion);
    List datos = (List) peticion.get("datos");
    if (datos != null) {
      for (Object dato : datos) ip.addDatos(convierte(dato));
    }
    boolean[] soloDeshacer = {false};
    SessionContext contexto = (SessionContext) Proxy.newProxyInstance(SessionContext.class.getClassLoader(),
        new Class[] {SessionContext.class}, (proxy, metodo, argumentos) -> {
          if (metodo.getName().equals("setRollbackOnly")) soloDeshacer[0] = true;
          if (metodo.getName().equals("getRollbackOnly")) return soloDeshacer[0];
          return null;
        });
    // Handlers may begin, commit and roll back transactions of their own inside this one; what they
    // leave begun ends with it.
    FactoriaConexiones.iniciaPeticion();
    InterfaceInfoProceso resultado;
    try {
      resultado = "Tareas".equals(peticion.get("entrada"))
          ? new SrvTareasDemanda(ip, sesion, contexto).realizaAccion()
          : new SrvDemanda(ip, sesion, contexto).realizaAccion();
    } catch (RuntimeException e) {
      FactoriaConexiones.terminaPeticion(false);
      throw e;
    }
    FactoriaConexiones.terminaPeticion(!soloDeshacer[0]);
    Map respuesta = new LinkedHashMap();
    if (resultado != null) {
      respuesta.put("datos", resultado.getDatos());
      respuesta.put("errores", resultado.getMapaMsgErrores());
      respuesta.put("advertencias", resultado.getMapaMsgAdvertencias());
      respuesta.put("informativos", resultado.getMapaMsgInformativos());
    }
    respuesta.put("deshecha", soloDeshacer[0]);
    return respuesta;
  }

  /** JSON objects become HashMaps (or the net.obj class they name), arrays ArrayLists, at any depth. */
  static Object convierte(Object valor) throws ReflectiveOperationException {
    if (valor instanceof LinkedHashMap) {
      Map origen = (Map) valor;
      Object clase = origen.get(CLAVE_CLASE);
      HashMap destino = clase == null ? new HashMap()
          : (HashMap) Class.forName("net.obj." + clase).getConstructor().newInstance();
      for (Object e : origen.entrySet()) {
        Map.Entry entrada = (Map.Entry) e;
        if (!CLAVE_CLASE.equals(entrada.getKey()) && !CLAVE_EXISTE.equals(entrada.getKey())) destino.put(entrada.getKey(), convierte(entrada.getValue()));
      }
      // A data object sent back as read (a stored record) says so under "@existe": true.
      if (destino instanceof net.obj.InfoBase && Boolean.TRUE.equals(origen.get(CLAVE_EXISTE))) ((net.obj.InfoBase) destino).setExiste(true);
      return destino;
    }
    if (valor instanceof List) {
      ArrayList destino = new ArrayList();
      for (Object o : (List) valor) destino.add(convierte(o));
      return destino;
    }
    return valor;
  }

  /** The session of a user of the seed data: the user's row, its managing entity, code tables and parameters. */
  static SesionUsuario login(String login) throws SQLException {
    SesionUsuario sesion = new SesionUsuario();
    try (Connection con = FactoriaConexiones.getConnection(true)) {
      List usuario = filas(con, "SELECT * FROM SEG_USUARIO WHERE CAM_SEG_USR_LOGIN = ?", login);
      if (usuario.isEmpty()) throw new IllegalArgumentException("Usuario desconocido: " + login);
      Map dades = (Map) usuario.get(0);
      List entidad = filas(con, "SELECT * FROM SEG_ENTIDAD WHERE CAM_SEG_ETG_ID = ?", dades.get("CAM_SEG_ETG_ID"));
      dades.put(SesionUsuario.ENTIDAD, entidad.isEmpty() ? new HashMap() : entidad.get(0));
      // The codes of the entities linked below the user's one (SEG_ENTIDAD_JERARQUIA).
      ArrayList vinculadas = new ArrayList();
      for (Object o : filas(con, "SELECT E.CAM_SEG_ETG_COD FROM SEG_ENTIDAD_JERARQUIA J JOIN SEG_ENTIDAD E ON E.CAM_SEG_ETG_ID = J.CAM_SEG_ETG_ID"
          + " WHERE J.CAM_SEG_ETG_ID_PADRE = ? ORDER BY E.CAM_SEG_ETG_COD", dades.get("CAM_SEG_ETG_ID"))) {
        vinculadas.add(((Map) o).get("CAM_SEG_ETG_COD"));
      }
      ((Map) dades.get(SesionUsuario.ENTIDAD)).put("JERARQUIA", vinculadas);
      HashMap acciones = new HashMap();
      for (Object o : filas(con, "SELECT MODULO, ACCION FROM SEG_ACCION WHERE CAM_SEG_USR_LOGIN = ?", login)) {
        Map fila = (Map) o;
        ((List) acciones.computeIfAbsent(fila.get("MODULO"), k -> new ArrayList())).add(fila.get("ACCION"));
      }
      dades.put(SesionUsuario.ACCIONES, acciones);
      HashMap ambitos = new HashMap();
      for (Object o : filas(con, "SELECT MODULO || '.' || PROCESO AS CLAVE, AMBITO FROM SEG_AMBITO WHERE CAM_SEG_USR_LOGIN = ?", login)) ambitos.put(((Map) o).get("CLAVE"), ((Map) o).get("AMBITO"));
      dades.put(SesionUsuario.AMBITOS, ambitos);
      sesion.loginUsuario(dades);
      for (Object o : filas(con, "SELECT * FROM TV_ELEMENTO", null)) {
        Map fila = (Map) o;
        ((List) sesion.getTablas().computeIfAbsent(fila.remove("TABLA"), k -> new ArrayList())).add(fila);
      }
      // The managing entities' responsible persons, a code table with columns of its own (ETG_ID, EGR_NOM, ...).
      sesion.getTablas().put("API_ENTI_GEST_RESP_INT", filas(con, "SELECT * FROM API_ENTI_GEST_RESP_INT", null));
      for (Object o : filas(con, "SELECT NOMBRE, VALOR FROM PARAMETRO", null)) {
        Map fila = (Map) o;
        sesion.getParametros().put(fila.get("NOMBRE"), fila.get("VALOR"));
      }
    }
    return sesion;
  }

  private static List filas(Connection con, String sql, Object parametro) throws SQLException {
    return UtilidadesDatos.filas(con, false, sql, parametro == null ? new Object[0] : new Object[] {parametro});
  }
}

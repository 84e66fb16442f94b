// Stand-in for the framework's user session: holds what loginUsuario was given and serves it, and
// answers the code-table and parameter lookups from in-memory tables that the start fills.
package local.seguridad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.interfaces.InterfaceAmbitoGeografico;

public class SesionUsuario implements InterfaceSesionUsuario, java.io.Serializable {
  /** Keys of loginUsuario's map besides the user fields CAM_SEG_USR_... */
  public static final String LOGIN = "CAM_SEG_USR_LOGIN";
  public static final String PASS = "PASS";
  public static final String LOGIN_EXTERN = "LOGIN_EXTERN";        // "S" for a login from outside
  public static final String ENTIDAD = "ENTIDAD_GESTORA";          // HashMap CAM_SEG_ETG_... and JERARQUIA
  public static final String ACCIONES = "ACCIONES";                // Map module -> List of actions
  public static final String AMBITOS = "AMBITOS";                  // Map "module.process" -> record scope
  public static final String GRUPOS = "GRUPOS";                    // Map "module.action" -> List of entity ids
  public static final String SERV_BLOQ = "SERVICIOS_BLOQUEADOS";   // Map process -> List of service codes
  public static final String ITIN_BLOQ = "ITINERARIOS_BLOQUEADOS"; // Map process -> List of itinerary codes

  /** Columns of a code-table row; DES_<language> holds a translated description. */
  public static final String COD = "COD";
  public static final String DES = "DES";
  public static final String PADRE = "PADRE";
  public static final String CADUCADO = "CADUCADO";                // "S" for an expired element

  private final HashMap datosUsuario = new HashMap();
  private final HashMap tablas = new HashMap();      // table -> List of rows (Map column -> value)
  private final HashMap parametros = new HashMap();  // parameter -> value
  private String proceso;

  public void loginUsuario(Map dades) {
    datosUsuario.putAll(dades);
  }

  public HashMap getTablas() {
    return tablas;
  }

  public HashMap getParametros() {
    return parametros;
  }

  // ---- user ----

  public Map getDatosUsuario() {
    return datosUsuario;
  }

  public String getLogin() {
    return (String) datosUsuario.get(LOGIN);
  }

  public String getPassword() {
    return (String) datosUsuario.get(PASS);
  }

  public boolean isLoginExtern() {
    return "S".equals(datosUsuario.get(LOGIN_EXTERN));
  }

  public String getIdUsuario() {
    return (String) datosUsuario.get("CAM_SEG_USR_ID");
  }

  public String getIdioma() {
    return (String) datosUsuario.get("CAM_SEG_USR_IDI");
  }

  public int getCodigoIdioma() {
    String codigo = (String) datosUsuario.get("CAM_SEG_USR_COD_IDI");
    return codigo == null ? 0 : Integer.parseInt(codigo);
  }

  public String getPath() {
    return (String) datosUsuario.get("CAM_SEG_USR_PATH");
  }

  public boolean esTutor() {
    return "S".equals(datosUsuario.get("CAM_SEG_USR_TUTOR"));
  }

  // ---- managing entity ----

  public HashMap getDatosEntidadGestoraUsuario() {
    HashMap entidad = (HashMap) datosUsuario.get(ENTIDAD);
    if (entidad == null) {
      entidad = new HashMap();
      datosUsuario.put(ENTIDAD, entidad);
    }
    return entidad;
  }

  public String getIdEntidadGestora() {
    return (String) getDatosEntidadGestoraUsuario().get("CAM_SEG_ETG_ID");
  }

  public String getIdEntidadGestoraGenerica() {
    return (String) getDatosEntidadGestoraUsuario().get("CAM_SEG_ETG_ID_GEN");
  }

  public String getCodigoEntidadGestora() {
    return (String) getDatosEntidadGestoraUsuario().get("CAM_SEG_ETG_COD");
  }

  public String getCodigoUAGEntidadGestora() {
    return (String) getDatosEntidadGestoraUsuario().get("CAM_SEG_ETG_UAG");
  }

  public String getCodigoMunicipioEntidad() {
    return (String) getDatosEntidadGestoraUsuario().get("CAM_SEG_ETG_MUN_COD");
  }

  public String getCodigoComunidadOrigen() {
    return (String) getDatosEntidadGestoraUsuario().get("CAM_SEG_ETG_CCAA_COD");
  }

  public String getTipoDeCentroEntidadGestora() {
    return (String) getDatosEntidadGestoraUsuario().get("CAM_SEG_ETG_TIP_CEN");
  }

  public List getEntidadesVinculadas() {
    return (List) getDatosEntidadGestoraUsuario().get("JERARQUIA");
  }

  // ---- actions, scopes and blocks ----

  public Map getAccionesVigentes() {
    return (Map) datosUsuario.get(ACCIONES);
  }

  public String getAmbitoTratamientoRegistros(String modulo, String proceso) {
    return (String) mapa(AMBITOS).get(modulo + "." + proceso);
  }

  public List getAmbitoTratamientoGrupos(String modulo, String accion) {
    return (List) mapa(GRUPOS).get(modulo + "." + accion);
  }

  /** The process the session is working for. */
  public void putProceso(String proceso) {
    this.proceso = proceso;
  }

  public boolean esServicioBloqueado(String proceso, String srvCod) {
    List codigos = (List) mapa(SERV_BLOQ).get(proceso);
    return codigos != null && codigos.contains(srvCod);
  }

  public boolean esItinerariBloquejat(String proceso, String itiRegSocCod) {
    List codigos = (List) mapa(ITIN_BLOQ).get(proceso);
    return codigos != null && codigos.contains(itiRegSocCod);
  }

  private Map mapa(String clave) {
    Map m = (Map) datosUsuario.get(clave);
    return m == null ? new HashMap() : m;
  }

  // ---- parameters and code tables ----

  public String getValor(String parametro) {
    return (String) parametros.get(parametro);
  }

  /** Holidays are the codes of table FESTIVOS, dates as dd/MM/yyyy. */
  public boolean esFestivo(String fecha) {
    return fecha != null && !filas("FESTIVOS", fecha.substring(0, Math.min(10, fecha.length())), null, true).isEmpty();
  }

  public String getElemento(String tabla, String codigo, String campo) {
    return codigo == null ? null : (String) primero(filas(tabla, codigo, null, false), DES);
  }

  public String getDesCod(String tabla, String codigo, Integer idioma) {
    if (codigo == null) return null;
    List l = filas(tabla, codigo, null, false);
    if (l.isEmpty()) return null;
    Map fila = (Map) l.get(0);
    Object des = idioma == null ? null : fila.get(DES + "_" + idioma);
    return (String) (des != null ? des : fila.get(DES));
  }

  /** Code of the element whose description is the given value. */
  public String getValorElemento(String tabla, String valor, String campo) {
    for (Iterator it = filas(tabla, null, null, false).iterator(); it.hasNext();) {
      Map fila = (Map) it.next();
      if (valor != null && valor.equals(fila.get(DES))) return (String) fila.get(COD);
    }
    return null;
  }

  public String getCodPadreElemento(String tabla, String codigo, String campo) {
    return codigo == null ? null : (String) primero(filas(tabla, codigo, null, false), PADRE);
  }

  public Map getElementos(String tabla, String campo) {
    return codigos(filas(tabla, null, null, false));
  }

  public Map getElementos(String tabla, String padre, String campo) {
    return codigos(filas(tabla, null, padre, false));
  }

  /** Map column colClave -> column colValor of the rows that meet filtro ("COLUMN=value", or null). */
  public Object getElementos(String tabla, String colClave, String colValor, String filtro, Object orden) {
    String col = null;
    String val = null;
    if (filtro != null && filtro.indexOf('=') > 0) {
      col = filtro.substring(0, filtro.indexOf('=')).trim();
      val = filtro.substring(filtro.indexOf('=') + 1).trim().replace("'", "");
    }
    HashMap res = new HashMap();
    for (Iterator it = filas(tabla, null, null, true).iterator(); it.hasNext();) {
      Map fila = (Map) it.next();
      if (col == null || val.equals(String.valueOf(fila.get(col)))) res.put(fila.get(colClave), fila.get(colValor));
    }
    return res;
  }

  public Map getElementosConCaducados(String tabla, Object codigo, String padre, String campo) {
    return codigos(filas(tabla, (String) codigo, padre, true));
  }

  /** Code of the first element, expired ones included, with the given code and/or parent. */
  public String getElementoConCaducados(String tabla, String codigo, String padre, String campo) {
    return (String) primero(filas(tabla, codigo, padre, true), COD);
  }

  public Map getDisponibilidadEspecifica(String codigo) {
    return codigo == null ? null : (Map) primero(filas("DISPESPE", codigo, null, true), null);
  }

  /**
   * Geographic scope of a municipality (nivel 3, code table MUNICIPIO: COD the INE code, DES its
   * name, PADRE its province) or of a postcode (nivel 7, table CODPOSTAL: PADRE its municipality);
   * the province's PADRE in table PROVINCIA is its community, its island that of table ISLA whose
   * PADRE is the municipality. Fields the tables do not give are null.
   */
  public InterfaceAmbitoGeografico getInfoAmbito(String codigo, int nivel) {
    final String municipio = nivel == 7 ? (String) primero(filas("CODPOSTAL", codigo, null, true), PADRE) : codigo;
    final Map fila = municipio == null ? null : (Map) primero(filas("MUNICIPIO", municipio, null, true), null);
    final String provincia = fila == null ? null : (String) fila.get(PADRE);
    final String ccaa = provincia == null ? null : (String) primero(filas("PROVINCIA", provincia, null, true), PADRE);
    final String isla = municipio == null ? null : (String) primero(filas("ISLA", null, municipio, true), COD);
    final List postales = new ArrayList(codigos(municipio == null ? new ArrayList() : filas("CODPOSTAL", null, municipio, true)).keySet());
    return new InterfaceAmbitoGeografico() {
      public String getCodCCAA() { return ccaa; }
      public String getCodProvincia() { return provincia; }
      public String getCodIsla() { return isla; }
      public String getCodMunicipio() { return fila == null ? null : municipio; }
      public String getCodESPMunicipal() { return fila == null ? null : municipio; }
      public List getCodPostales() { return postales; }
      public String getMunicipio() { return fila == null ? null : (String) fila.get(DES); }
    };
  }

  /** Rows of the table with the given code and parent (null matches any); expired ones if asked. */
  private List filas(String tabla, String codigo, String padre, boolean conCaducados) {
    List res = new ArrayList();
    List filas = (List) tablas.get(tabla);
    if (filas == null) return res;
    for (Iterator it = filas.iterator(); it.hasNext();) {
      Map fila = (Map) it.next();
      if ((codigo == null || codigo.equals(fila.get(COD))) && (padre == null || padre.equals(fila.get(PADRE)))
          && (conCaducados || !"S".equals(fila.get(CADUCADO)))) {
        res.add(fila);
      }
    }
    return res;
  }

  /** The column of the first row, or the row itself when columna is null. */
  private static Object primero(List filas, String columna) {
    if (filas.isEmpty()) return null;
    Map fila = (Map) filas.get(0);
    return columna == null ? fila : fila.get(columna);
  }

  private static HashMap codigos(List filas) {
    HashMap res = new HashMap();
    for (Iterator it = filas.iterator(); it.hasNext();) {
      Map fila = (Map) it.next();
      res.put(fila.get(COD), fila.get(DES));
    }
    return res;
  }
}

// Stand-in for the framework's data-object base: a map keyed CAM_... (fields) and AGR_... (child row lists), with its error list, existence flag, procedence and code-table source.
package net.obj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;

import org.apache.log4j.Logger;

public class InfoBase extends HashMap {
  protected static Logger myLog = Logger.getLogger(InfoBase.class);
  private static final long serialVersionUID = 5076911760568630542L;

  public static final String PROCEDENCIA_CCAA = "PROCEDENCIA_CCAA";
  public static final String PROCEDENCIA_SEPE = "PROCEDENCIA_SEPE";

  private ArrayList errores = new ArrayList();
  private boolean existe;
  private String procedencia = PROCEDENCIA_CCAA;
  private transient InterfaceTV interfaceTV;

  public InfoBase() {
  }

  public InfoBase(Map info) {
    if (info != null) putAll(info);
  }

  /** Error codes (or texts) the data tier left on this object. */
  public ArrayList getErrores() {
    return errores;
  }

  public void setErrores(Object lErrores) {
    errores = aLista((Collection) lErrores);
  }

  public void addError(String error) {
    errores.add(error);
  }

  /** The error list is also read as the field "ERRORES" (unless the map holds its own value there). */
  public Object get(Object clave) {
    Object valor = super.get(clave);
    return valor == null && "ERRORES".equals(clave) && !containsKey(clave) ? errores : valor;
  }

  /** Set by whoever loaded the object: true when the record was found. */
  public boolean getExiste() {
    return existe;
  }

  public void setExiste(boolean existe) {
    this.existe = existe;
  }

  /** Which system the data came from: PROCEDENCIA_CCAA (own, the default) or PROCEDENCIA_SEPE. */
  public String getProcedencia() {
    return procedencia;
  }

  public void setProcedencia(String procedencia) {
    this.procedencia = procedencia;
  }

  /** The code tables (and parameters) the object checks its values against. */
  public void setInterfaceTV(InterfaceTV iTV) {
    interfaceTV = iTV;
  }

  public InterfaceTV getInterfaceTV() {
    return interfaceTV;
  }

  /** A copy of the map (values shared, as HashMap does) with its own error list. */
  public Object clone() {
    InfoBase copia = (InfoBase) super.clone();
    copia.errores = new ArrayList(errores);
    return copia;
  }

  // ---- helpers for the subclasses' accessors ----

  protected String getString(String clave) {
    Object valor = get(clave);
    return valor == null ? null : valor.toString();
  }

  protected Long getLong(String clave) {
    Object valor = get(clave);
    if (valor == null || valor instanceof Long) return (Long) valor;
    if (valor instanceof Number) return Long.valueOf(((Number) valor).longValue());
    String s = valor.toString().trim();
    return s.length() == 0 ? null : Long.valueOf(s);
  }

  protected boolean esSi(String clave) {
    Object valor = get(clave);
    return valor != null && ("S".equalsIgnoreCase(valor.toString()) || Boolean.TRUE.equals(valor));
  }

  protected void putSiNo(String clave, boolean si) {
    put(clave, si ? "S" : "N");
  }

  /** The row list kept under the key; an empty one is created (and kept) when there is none. */
  protected ArrayList getLista(String clave) {
    Object valor = get(clave);
    if (valor instanceof ArrayList) return (ArrayList) valor;
    ArrayList lista = valor instanceof Collection ? new ArrayList((Collection) valor) : new ArrayList();
    put(clave, lista);
    return lista;
  }

  protected void putLista(String clave, Collection lista) {
    put(clave, lista == null ? null : aLista(lista));
  }

  /** Dates are kept as Fecha's own string form, as the screens and the data tier send them. */
  protected Fecha getFecha(String clave) throws FechaException {
    Object valor = get(clave);
    if (valor == null || valor instanceof Fecha) return (Fecha) valor;
    String s = valor.toString().trim();
    return s.length() == 0 ? null : new Fecha(s);
  }

  /** As getFecha, for accessors that do not report a bad date: it reads as no date. */
  protected Fecha getFechaONula(String clave) {
    try {
      return getFecha(clave);
    } catch (FechaException e) {
      myLog.warn("Fecha no valida en " + clave + ": " + get(clave));
      return null;
    }
  }

  protected void putFecha(String clave, Object fecha) {
    try {
      put(clave, fecha instanceof Fecha ? ((Fecha) fecha).fechaAString() : fecha);
    } catch (FechaException e) {
      myLog.warn("Fecha no valida para " + clave + ": " + fecha);
      put(clave, null);
    }
  }

  /** Copies the entries of the other map whose keys are listed. */
  protected void copiaClaves(Map origen, String[] claves) {
    for (int i = 0; i < claves.length; i++) {
      put(claves[i], origen.get(claves[i]));
    }
  }

  /** True when any of the listed keys holds a different value in the other map. */
  protected boolean difiereEn(Map otro, String[] claves) {
    for (int i = 0; i < claves.length; i++) {
      if (!UtilesInfo.areStringEquals(get(claves[i]), otro == null ? null : otro.get(claves[i]))) return true;
    }
    return false;
  }

  private static ArrayList aLista(Collection lista) {
    if (lista == null) return new ArrayList();
    return lista instanceof ArrayList ? (ArrayList) lista : new ArrayList(lista);
  }

  /** The entries with a non-null value, for copying one object's data over another. */
  protected static Map noNulos(Map origen) {
    Map m = new HashMap();
    for (Iterator it = origen.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      if (e.getValue() != null) m.put(e.getKey(), e.getValue());
    }
    return m;
  }
}

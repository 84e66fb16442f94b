// Stand-in for the framework's helpers over data objects and their child rows: row state CAM_ESTADO ("0" consulted, "1" modified, "2" deleted, "3" inserted), searches by key and value, null-safe comparisons.
package net.obj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;

import org.apache.log4j.Logger;

public class UtilesInfo {
  private static Logger myLog = Logger.getLogger(UtilesInfo.class);

  public static final String CAM_ESTADO = "CAM_ESTADO";
  public static final String CONSULTADO = "0";
  public static final String MODIFICADO = "1";
  public static final String BORRADO = "2";
  public static final String INSERTADO = "3";

  // ---- rows by state ----

  public static ArrayList obtenerConsultados(Object filas) {
    return porEstado(filas, CONSULTADO);
  }

  public static ArrayList obtenerModificados(Object filas) {
    return porEstado(filas, MODIFICADO);
  }

  public static ArrayList obtenerBorrados(Object filas) {
    return porEstado(filas, BORRADO);
  }

  public static ArrayList obtenerInsertados(Object filas) {
    return porEstado(filas, INSERTADO);
  }

  /** Every row but the deleted ones (a row without state counts). */
  public static ArrayList obtenerItemsNoBorrados(Object filas) {
    ArrayList resultado = new ArrayList();
    for (Iterator it = filas(filas).iterator(); it.hasNext();) {
      Object fila = it.next();
      if (!BORRADO.equals(estado(fila))) resultado.add(fila);
    }
    return resultado;
  }

  public static void cambiarEstadoFilaHija(Map fila, String estado) {
    if (fila != null) fila.put(CAM_ESTADO, estado);
  }

  public static void cambiarEstadoFilasHijas(Object filas, String estado) {
    for (Iterator it = filas(filas).iterator(); it.hasNext();) {
      cambiarEstadoFilaHija((Map) it.next(), estado);
    }
  }

  /** Sets the field to the value in every row. */
  public static void modificarCampoHija(Object filas, String campo, Object valor) {
    for (Iterator it = filas(filas).iterator(); it.hasNext();) {
      ((Map) it.next()).put(campo, valor);
    }
  }

  /** Some inserted row has the field informed. */
  public static boolean esCampoInsertado(Object filas, String campo) {
    return algunoInformado(obtenerInsertados(filas), campo);
  }

  /** Some deleted row has the field informed. */
  public static boolean esCampoBorrado(Object filas, String campo) {
    return algunoInformado(obtenerBorrados(filas), campo);
  }

  /**
   * The field changed between the two lists, rows matched by the key field: a row added or
   * deleted with the field informed, or a row whose value differs from the previous one.
   */
  public static boolean esCampoModificado(Object filasAnt, Object filas, String campoClave, String campo) {
    List anteriores = filas(filasAnt);
    for (Iterator it = filas(filas).iterator(); it.hasNext();) {
      Map fila = (Map) it.next();
      String estado = estado(fila);
      if (INSERTADO.equals(estado) || BORRADO.equals(estado)) {
        if (informado(fila.get(campo))) return true;
        continue;
      }
      Map anterior = buscaRegistro(anteriores, campoClave, fila.get(campoClave));
      if (anterior == null ? informado(fila.get(campo)) : !areStringEquals(anterior.get(campo), fila.get(campo))) return true;
    }
    for (Iterator it = anteriores.iterator(); it.hasNext();) {
      Map anterior = (Map) it.next();
      if (buscaRegistro(filas, campoClave, anterior.get(campoClave)) == null && informado(anterior.get(campo))) return true;
    }
    return false;
  }

  // ---- searches ----

  /** Some row (not deleted) has the value in the field. */
  public static boolean contieneValor(Object filas, String valor, String campo) {
    return contieneValor(filas, valor, campo, false);
  }

  /** As above; with incluirBorrados the deleted rows count too. */
  public static boolean contieneValor(Object filas, String valor, String campo, boolean incluirBorrados) {
    for (Iterator it = filas(filas).iterator(); it.hasNext();) {
      Map fila = (Map) it.next();
      if ((incluirBorrados || !BORRADO.equals(estado(fila))) && areStringEquals(fila.get(campo), valor)) return true;
    }
    return false;
  }

  /** Some row (not deleted) of the object's list under the group key has the value in the field. */
  public static boolean contieneValor(Map info, String valor, String campo, String grupo) {
    return info != null && contieneValor(info.get(grupo), valor, campo, false);
  }

  /** Some row (not deleted) has in the field one of the values. */
  public static boolean contieneAlgunValor(Object filas, Collection valores, String campo) {
    for (Iterator it = filas(filas).iterator(); it.hasNext();) {
      Map fila = (Map) it.next();
      if (!BORRADO.equals(estado(fila)) && valores != null && valores.contains(fila.get(campo))) return true;
    }
    return false;
  }

  /** The rows (not deleted) with the value in the field. */
  public static ArrayList contieneValorFilas(Object filas, String valor, String campo) {
    ArrayList resultado = new ArrayList();
    for (Iterator it = filas(filas).iterator(); it.hasNext();) {
      Map fila = (Map) it.next();
      if (!BORRADO.equals(estado(fila)) && areStringEquals(fila.get(campo), valor)) resultado.add(fila);
    }
    return resultado;
  }

  /** The rows (not deleted) of the object's list under the group key with the value in the field. */
  public static ArrayList contieneValorFilas(Map info, String valor, String campo, String grupo) {
    return info == null ? new ArrayList() : contieneValorFilas(info.get(grupo), valor, campo);
  }

  /** All rows hold the same value in each of the fields. */
  public static boolean contienenTodosLosValoresIguales(Object filas, List campos) {
    List lista = filas(filas);
    for (int i = 1; i < lista.size(); i++) {
      for (Iterator c = campos.iterator(); c.hasNext();) {
        Object campo = c.next();
        if (!areStringEquals(((Map) lista.get(0)).get(campo), ((Map) lista.get(i)).get(campo))) return false;
      }
    }
    return true;
  }

  /** First row with the value in the field, or null. */
  public static Map buscaRegistro(Object filas, String campo, Object valor) {
    for (Iterator it = filas(filas).iterator(); it.hasNext();) {
      Map fila = (Map) it.next();
      if (areStringEquals(fila.get(campo), valor)) return fila;
    }
    return null;
  }

  /** All rows with the value in the field. */
  public static ArrayList buscaRegistros(Object filas, String campo, Object valor) {
    ArrayList resultado = new ArrayList();
    for (Iterator it = filas(filas).iterator(); it.hasNext();) {
      Map fila = (Map) it.next();
      if (areStringEquals(fila.get(campo), valor)) resultado.add(fila);
    }
    return resultado;
  }

  /** Position of the first row holding every field -> value of the map, or -1. */
  public static int buscaRegistroPosicion_variosCampos(Object filas, Map camposValores) {
    List lista = filas(filas);
    for (int i = 0; i < lista.size(); i++) {
      Map fila = (Map) lista.get(i);
      boolean iguales = true;
      for (Iterator it = camposValores.entrySet().iterator(); iguales && it.hasNext();) {
        Map.Entry e = (Map.Entry) it.next();
        iguales = areStringEquals(fila.get(e.getKey()), e.getValue());
      }
      if (iguales) return i;
    }
    return -1;
  }

  // ---- comparisons ----

  /** Both null, or equal. */
  public static boolean areStringEquals(Object a, Object b) {
    return a == null ? b == null : b != null && a.toString().equals(b.toString());
  }

  public static boolean areLongEquals(Object a, Object b) {
    return areStringEquals(a == null ? null : Long.valueOf(a.toString().trim()), b == null ? null : Long.valueOf(b.toString().trim()));
  }

  /** Both null, or the same day (and time, when conHora). */
  public static boolean areDataEquals(Fecha a, Fecha b, boolean conHora) {
    if (a == null || b == null) return a == b;
    try {
      return a.comparaFechas(b, conHora) == 0;
    } catch (FechaException e) {
      return false;
    }
  }

  /** Writes the demand's fields to the log (debug). */
  public static void mostrar(InfoDem info) {
    if (myLog.isDebugEnabled()) {
      for (Iterator it = info.entrySet().iterator(); it.hasNext();) {
        myLog.debug(it.next());
      }
    }
  }

  // ---- internals ----

  private static ArrayList porEstado(Object filas, String estado) {
    ArrayList resultado = new ArrayList();
    for (Iterator it = filas(filas).iterator(); it.hasNext();) {
      Object fila = it.next();
      if (estado.equals(estado(fila))) resultado.add(fila);
    }
    return resultado;
  }

  private static List filas(Object filas) {
    return filas == null ? new ArrayList() : (List) filas;
  }

  private static String estado(Object fila) {
    Object estado = fila == null ? null : ((Map) fila).get(CAM_ESTADO);
    return estado == null ? null : estado.toString();
  }

  private static boolean algunoInformado(List filas, String campo) {
    for (Iterator it = filas.iterator(); it.hasNext();) {
      if (informado(((Map) it.next()).get(campo))) return true;
    }
    return false;
  }

  private static boolean informado(Object valor) {
    return valor != null && valor.toString().trim().length() != 0;
  }
}

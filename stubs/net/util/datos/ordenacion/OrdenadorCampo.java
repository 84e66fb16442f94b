// Stand-in for the framework's base of the field sorters: compares two row maps by one key, empty values first, ascending or descending.
package net.util.datos.ordenacion;

import java.util.Comparator;
import java.util.Map;

public abstract class OrdenadorCampo implements Comparator {
  protected final String campo;
  protected final boolean ascendente;

  protected OrdenadorCampo(String campo, boolean ascendente) {
    this.campo = campo;
    this.ascendente = ascendente;
  }

  public int compare(Object o1, Object o2) {
    Object v1 = valor((Map) o1), v2 = valor((Map) o2);
    int r;
    if (v1 == null || v2 == null) {
      r = (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
    } else {
      r = comparaValores(v1, v2);
    }
    return ascendente ? r : -r;
  }

  // The value under campo, with blank text taken as no value.
  private Object valor(Map fila) {
    Object v = fila.get(campo);
    return (v instanceof String && ((String) v).trim().length() == 0) ? null : v;
  }

  /** Compares two values, neither null. */
  protected abstract int comparaValores(Object v1, Object v2);
}

// Stand-in for the framework's sorter by several keys: the first sorter that tells two rows apart decides.
package net.util.datos.ordenacion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class OrdenadorMultiple implements Comparator {
  private final List ordenadores = new ArrayList();

  public void addOrdenacion(Comparator ordenador) {
    ordenadores.add(ordenador);
  }

  public int compare(Object o1, Object o2) {
    for (int i = 0; i < ordenadores.size(); i++) {
      int r = ((Comparator) ordenadores.get(i)).compare(o1, o2);
      if (r != 0) {
        return r;
      }
    }
    return 0;
  }
}

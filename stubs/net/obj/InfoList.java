// Stand-in for the framework's list result: the rows under AGR_LISTA, with the errors of the query.
package net.obj;

import java.util.ArrayList;
import java.util.Collection;

public class InfoList extends InfoBase {
  public static final String AGR_LISTA = "AGR_LISTA";

  public ArrayList getLista() {
    return getLista(AGR_LISTA);
  }

  public void setLista(Collection lista) {
    putLista(AGR_LISTA, lista);
  }
}

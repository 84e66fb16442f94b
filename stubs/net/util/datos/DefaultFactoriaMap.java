// Stand-in for the framework's row-map factory used by UtilesConsultas: each result row becomes a new HashMap.
package net.util.datos;

import java.util.HashMap;
import java.util.Map;

public class DefaultFactoriaMap {
  public Map creaMap() {
    return new HashMap();
  }
}

// Stand-in for the framework's report-data building shared by the report helpers: rows merged from data objects and the parameter map.
package net.util.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DatosInforme {
  /** One report row: the fields of every given map, later maps overriding earlier ones; null maps are skipped. */
  public static HashMap fila(Map... partes) {
    HashMap fila = new HashMap();
    for (int i = 0; i < partes.length; i++) {
      if (partes[i] != null) {
        fila.putAll(partes[i]);
      }
    }
    return fila;
  }

  /** The report parameters: the entity's fields and the issue date (FECHA_EMISION). */
  public static HashMap parametros(String fecha, Map entidad) {
    HashMap parametros = fila(entidad);
    parametros.put("FECHA_EMISION", fecha);
    return parametros;
  }

  /** The map the report helpers return: DATOS (the rows) and PARAMETROS (a list holding the parameter map). */
  public static HashMap resultado(ArrayList datos, HashMap parametros) {
    ArrayList listaParametros = new ArrayList();
    listaParametros.add(parametros);
    HashMap resultado = new HashMap();
    resultado.put("DATOS", datos);
    resultado.put("PARAMETROS", listaParametros);
    return resultado;
  }
}

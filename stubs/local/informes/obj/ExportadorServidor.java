// Stand-in for the report exporter: writes the report's name, parameters and rows as UTF-8 text,
// whatever the requested format ("pdf", ...).
package local.informes.obj;

import dori.jasper.engine.JasperPrint;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ExportadorServidor {
  public static byte[] exporta(JasperPrint informe, String formato) {
    StringBuilder sb = new StringBuilder();
    sb.append("INFORME ").append(informe.getName()).append(" (").append(formato).append(")\n");
    if (informe.getParametros() != null) {
      sb.append("PARAMETROS ").append(new TreeMap(informe.getParametros())).append('\n');
    }
    if (informe.getFilas() != null) {
      for (Iterator it = informe.getFilas().iterator(); it.hasNext();) {
        Object fila = it.next();
        sb.append("FILA ").append(fila instanceof Map ? new TreeMap((Map) fila) : fila).append('\n');
      }
    }
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }
}

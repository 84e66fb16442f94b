// Stand-in for a filled report: its name, its parameters and its data rows.
package dori.jasper.engine;

import java.util.List;
import java.util.Map;

public class JasperPrint {
  private String name;
  private Map parametros;
  private List filas;

  public JasperPrint(String name, Map parametros, List filas) {
    this.name = name;
    this.parametros = parametros;
    this.filas = filas;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Map getParametros() {
    return parametros;
  }

  public List getFilas() {
    return filas;
  }
}

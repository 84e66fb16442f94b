// Stand-in for the report store entry the generator returns: holds one filled report.
package local.informes.obj;

import dori.jasper.engine.JasperPrint;

public class AlmacenInforme {
  private JasperPrint informe;

  public AlmacenInforme(JasperPrint informe) {
    this.informe = informe;
  }

  public JasperPrint getInforme() {
    return informe;
  }
}

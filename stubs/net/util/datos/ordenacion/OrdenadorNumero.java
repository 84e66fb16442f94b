// Stand-in for the framework's sorter of row maps by a numeric field (numbers or numeric text).
package net.util.datos.ordenacion;

import java.math.BigDecimal;

public class OrdenadorNumero extends OrdenadorCampo {
  public OrdenadorNumero(String campo, boolean ascendente) {
    super(campo, ascendente);
  }

  protected int comparaValores(Object v1, Object v2) {
    return new BigDecimal(v1.toString().trim()).compareTo(new BigDecimal(v2.toString().trim()));
  }
}

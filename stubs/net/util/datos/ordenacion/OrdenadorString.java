// Stand-in for the framework's sorter of row maps by a text field.
package net.util.datos.ordenacion;

public class OrdenadorString extends OrdenadorCampo {
  public OrdenadorString(String campo, boolean ascendente) {
    super(campo, ascendente);
  }

  protected int comparaValores(Object v1, Object v2) {
    return v1.toString().compareTo(v2.toString());
  }
}

// Stand-in for the search configuration facade: company-level parameters of the parameterised search (database).
package net.intermediacion.configuracionBusqueda;

public class FachadaConfiguracionBusqueda {
  public String obtenerValorParmEmp(String codParametro) {
    throw new UnsupportedOperationException("FachadaConfiguracionBusqueda.obtenerValorParmEmp");
  }
}

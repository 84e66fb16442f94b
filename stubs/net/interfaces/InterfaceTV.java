// Stand-in for the framework's code-table and parameter source (the session implements it).
package net.interfaces;

import java.util.Map;

public interface InterfaceTV {
  /** Parameter value by name. */
  String getValor(String parametro);

  /** Description of a code in a table. */
  String getElemento(String tabla, String codigo, String idioma);

  /** Code -> description of a table. */
  Map getElementos(String tabla, String campo);

  Map getElementos(String tabla, String codigo, String campo);

  Object getElementos(String tabla, String campoClave, String campoValor, String filtro, Object orden);

  Map getElementosConCaducados(String tabla, Object filtro, String codigo, String campo);

  /** Value of a column of the row with that code. */
  String getValorElemento(String tabla, String codigo, String campo);

  /** Parent code of a code in a parent-child table. */
  String getCodPadreElemento(String tabla, String codigo, String campo);

  boolean esFestivo(String fecha);

  InterfaceAmbitoGeografico getInfoAmbito(String codigo, int tipo);
}

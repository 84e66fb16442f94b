// Stand-in for the framework's geographic scope of a code (postcode, municipality, province...), as the code-table source serves it.
package net.interfaces;

import java.util.List;
import net.intermediacion.clases.DatosException;

public interface InterfaceAmbitoGeografico {
  String getCodCCAA();

  String getCodProvincia();

  String getCodIsla();

  String getCodMunicipio();

  String getCodESPMunicipal();

  /** Postcodes of the municipality. */
  List getCodPostales();

  /** Name of the municipality. */
  String getMunicipio() throws DatosException;
}

// Stand-in for the framework's sorter of row maps by a date field (text Fecha can read); with conHora false only the day counts.
package net.util.datos.ordenacion;

import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;

public class OrdenadorFecha extends OrdenadorCampo {
  private final boolean conHora;

  public OrdenadorFecha(String campo, boolean ascendente) {
    this(campo, ascendente, true);
  }

  public OrdenadorFecha(String campo, boolean ascendente, boolean conHora) {
    super(campo, ascendente);
    this.conHora = conHora;
  }

  protected int comparaValores(Object v1, Object v2) {
    try {
      return new Fecha(v1.toString()).comparaFechas(new Fecha(v2.toString()), conHora);
    } catch (FechaException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }
}

// Stand-in for the specific availabilities DAO: specific availabilities and their expiry (database).
package net.intermediacion.disponi;

import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoDispEsp;

public class Disponibilidades {
  public InfoDispEsp altaDispEsp(InfoDispEsp dispEsp, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("Disponibilidades.altaDispEsp");
  }

  public InfoDispEsp borrarDispEsp(InfoDispEsp dispEsp, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("Disponibilidades.borrarDispEsp");
  }

  public InfoDispEsp consultaDispEsp(InfoDispEsp dispEsp, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("Disponibilidades.consultaDispEsp");
  }

  public List consultaListaDispEsp(Map mFiltro, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("Disponibilidades.consultaListaDispEsp");
  }

  public InfoDispEsp modificaDispEsp(InfoDispEsp dispEsp, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("Disponibilidades.modificaDispEsp");
  }

  public List modificaListaDispEsp(List lista, String fechaCaducidad, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("Disponibilidades.modificaListaDispEsp");
  }
}

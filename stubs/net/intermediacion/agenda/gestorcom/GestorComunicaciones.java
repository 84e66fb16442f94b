// Stand-in for the communications manager (a remote system): serves the communication types kept in its tables.
package net.intermediacion.agenda.gestorcom;

import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;

public class GestorComunicaciones {
  public List getTipoComunicaciones(Map filtro, int inicio, int numMaxRegistros, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("GestorComunicaciones.getTipoComunicaciones");
  }
}

// Stand-in for the agenda's message template filler: builds an InfoMensaje from a stored template and the data given.
package net.intermediacion.agenda.filltemplates.templates;

import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoMensaje;
import net.obj.InfoTipoComGestor;

public class MensajeGenerico {
  private final String idPlantilla;
  private final InterfaceSesionUsuario isu;

  public MensajeGenerico(String idPlantilla, InterfaceSesionUsuario isu) {
    this.idPlantilla = idPlantilla;
    this.isu = isu;
  }

  public InfoMensaje crearInfoMensajes(InfoTipoComGestor tipoCom, Map pfs, Map datos, Map datosAdicionales) {
    throw new UnsupportedOperationException("MensajeGenerico.crearInfoMensajes");
  }
}

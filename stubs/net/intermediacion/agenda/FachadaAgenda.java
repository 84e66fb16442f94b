// Stand-in for the users' agenda facade: delivers an InfoMensaje to the addressees' agendas (message tables).
package net.intermediacion.agenda;

import java.io.IOException;
import java.math.BigDecimal;
import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoMensaje;

public class FachadaAgenda {
  private final InterfaceSesionUsuario isu;
  private final InfoMensaje infoMensaje;

  public FachadaAgenda(InterfaceSesionUsuario isu, InfoMensaje infoMensaje) {
    this.isu = isu;
    this.infoMensaje = infoMensaje;
  }

  public BigDecimal enviarMensaje() throws IOException {
    throw new UnsupportedOperationException("FachadaAgenda.enviarMensaje");
  }

  public BigDecimal enviarMensaje(boolean enviarCorreo) {
    throw new UnsupportedOperationException("FachadaAgenda.enviarMensaje");
  }

  public BigDecimal enviarMensajeTutor(InfoMensaje infoMensaje, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("FachadaAgenda.enviarMensajeTutor");
  }
}

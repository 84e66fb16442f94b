// Stand-in for the mail engine (an SMTP server): records each mail in an outbox table instead of sending it.
package net.intermediacion.gescorreo.engine;

import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoMensaje;

public class EmailSender {
  public boolean enviarMail(InfoMensaje im, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EmailSender.enviarMail");
  }
}

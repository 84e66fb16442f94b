package net.zalritra.can;

import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.agenda.FachadaAgenda;
import net.obj.InfoMensaje;
import net.util.SicasException;
import org.apache.log4j.Logger;

/** Utilidades de intermediación compartidas por los módulos: envío de mensajes a la agenda. */
public class SrvUtilidadesIntermediacion {
  static Logger myLog = Logger.getLogger(SrvUtilidadesIntermediacion.class);

  /** Envía el mensaje a la agenda de sus destinatarios. */
  public void enviarMensajeAgenda(InfoMensaje infoMensaje, InterfaceSesionUsuario isu) throws SicasException {
    try {
      new FachadaAgenda(isu, infoMensaje).enviarMensaje();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      myLog.error("enviarMensajeAgenda(). Excepción.\n infoMensaje:" + infoMensaje, e);
      throw new SicasException("Error al enviar el mensaje a la agenda", e);
    }
  }
}

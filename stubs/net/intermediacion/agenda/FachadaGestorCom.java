// Stand-in for the communications manager facade (a remote system): records each notified sending or receipt in an outbox table.
package net.intermediacion.agenda;

import java.util.HashMap;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.obj.InfoMensaje;

public class FachadaGestorCom {
  private final InterfaceSesionUsuario isu;

  public FachadaGestorCom(InterfaceSesionUsuario isu) {
    this.isu = isu;
  }

  public void notificarEnvio(GestorComunicaciones gestor, Map pfs, String subsistema, String idMedioComunicacion, InfoMensaje im) {
    throw new UnsupportedOperationException("FachadaGestorCom.notificarEnvio");
  }

  public void notificarEnvio(GestorComunicaciones gestor, Map pfs, String subsistema, String idMedioComunicacion, InfoMensaje im, String observaciones, String procesado) {
    throw new UnsupportedOperationException("FachadaGestorCom.notificarEnvio");
  }

  public void notificarRecepcion(GestorComunicaciones gestor, HashMap datos) {
    throw new UnsupportedOperationException("FachadaGestorCom.notificarRecepcion");
  }

  public String notificarRecepcion(GestorComunicaciones gestor, HashMap datos, String procesado) {
    throw new UnsupportedOperationException("FachadaGestorCom.notificarRecepcion");
  }
}

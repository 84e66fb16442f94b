// Stand-in for the inbound EAI/Tuxedo rules of the national demand system: posts a message to the managing entities' agendas.
package net.intermediacion.comunicaciones.EJBInBound.demanda;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoComunicaciones;

public class ReglasDemandaInBound {
  public void enviarMensajeAgenda(InfoComunicaciones solucion, List listaEGs, BigDecimal idMensaje, BigDecimal idPK, Map hDatos, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("ReglasDemandaInBound.enviarMensajeAgenda");
  }
}

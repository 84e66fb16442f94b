// Stand-in for the inbound EAI/Tuxedo rules of the national demand system: posts a message to the managing entities' agendas.
package net.intermediacion.comunicaciones.EJBInBound.demanda;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoComunicaciones;

public class ReglasDemandaInBound {
  public void enviarMensajeAgenda(InfoComunicaciones solucion, List listaEGs, BigDecimal idMensaje, BigDecimal idPK, Map hDatos, InterfaceSesionUsuario isu) {
    // The message idMensaje about the person idPK, with its data, to the agendas of the managing entities (outbox, ORIGEN AGENDA).
    net.intermediacion.agenda.BuzonSalida.registra("AGENDA", idPK, null, null, idMensaje, net.intermediacion.agenda.BuzonSalida.une(listaEGs),
        null, hDatos == null ? null : hDatos.toString(), null, null, "N", isu == null ? null : isu.getLogin(), hDatos == null ? null : new java.util.HashMap(hDatos));
  }
}

// Stand-in for the users' agenda facade: delivers an InfoMensaje to the addressees' agendas (message tables).
package net.intermediacion.agenda;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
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
    return enviarMensaje(false);
  }

  /** Records the message (ORIGEN AGENDA) for its addressees; returns the outbox id. enviarCorreo: also by mail (PROCESADO S). */
  public BigDecimal enviarMensaje(boolean enviarCorreo) {
    return registra(infoMensaje, isu, enviarCorreo);
  }

  /** The message to the tutor of the person named in CAM_MEN_PFS_TUT. */
  public BigDecimal enviarMensajeTutor(InfoMensaje infoMensaje, InterfaceSesionUsuario isu) {
    return registra(infoMensaje, isu, false);
  }

  private static BigDecimal registra(InfoMensaje im, InterfaceSesionUsuario isu, boolean enviarCorreo) {
    String destinatario = BuzonSalida.une((List) im.get("AGR_MEN_DES"), "CAM_SEG_ETG_ID", "CAM_PFS_COD", "CAM_PFS_COR_ELE");
    if (destinatario == null && im.get("CAM_MEN_PFS_TUT") != null) destinatario = "TUTOR:" + im.get("CAM_MEN_PFS_TUT");
    Map asunto = (Map) im.get("CAM_MEN_PAR_ASU");
    Map texto = (Map) im.get("CAM_MEN_PAR_TEX");
    return BuzonSalida.registra("AGENDA", im.get("CAM_MEN_PFS_TUT"), null, null, im.get("CAM_MEN_ID_PRE"), destinatario,
        asunto == null ? null : asunto.toString(), texto == null ? null : texto.toString(), null,
        im.get("CAM_MEN_SUB_ID") == null ? null : "SUB_ID " + im.get("CAM_MEN_SUB_ID"), enviarCorreo ? "S" : "N",
        isu == null ? null : isu.getLogin(), im);
  }
}

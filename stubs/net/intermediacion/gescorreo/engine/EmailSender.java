// Stand-in for the mail engine (an SMTP server): records each mail in an outbox table instead of sending it.
package net.intermediacion.gescorreo.engine;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.agenda.BuzonSalida;
import net.obj.InfoMensaje;

public class EmailSender {
  /** Records the mail (ORIGEN MAIL) when it has an addressee with an e-mail address; false when it has none. */
  public boolean enviarMail(InfoMensaje im, InterfaceSesionUsuario isu) {
    List destinatarios = (List) im.get("AGR_MEN_DES");
    String correo = BuzonSalida.une(destinatarios, "CAM_PFS_COR_ELE");
    if (correo == null) return false;
    String perCod = im.get("CAM_PFS_COD") != null ? im.get("CAM_PFS_COD").toString()
        : BuzonSalida.une(destinatarios, "CAM_PFS_COD");
    BuzonSalida.registra("MAIL", perCod, (String) im.get("CAM_GCC_SUB"), (String) im.get("CAM_GCC_ID"),
        im.get("CAM_MEN_PLANTILLA") != null ? im.get("CAM_MEN_PLANTILLA") : im.get("CAM_MEN_ID_PRE"), correo,
        (String) im.get("CAM_MEN_ASU"), (String) im.get("CAM_MEN_TEX"), adjuntos((List) im.get("AGR_MEN_ADJ")),
        null, "S", isu == null ? null : isu.getLogin(), im);
    return true;
  }

  /** The attachment names with their size in bytes. */
  private static String adjuntos(List lista) {
    if (lista == null || lista.isEmpty()) return null;
    StringBuilder sb = new StringBuilder();
    for (Iterator it = lista.iterator(); it.hasNext();) {
      Map a = (Map) it.next();
      Object nombre = a.get("CAM_AGE_FIC_NOM") != null ? a.get("CAM_AGE_FIC_NOM") : a.get("NOMBRE");
      Object c = a.get("FICHERO") != null ? a.get("FICHERO") : a.get("CONTENIDO");
      if (sb.length() > 0) sb.append(',');
      sb.append(nombre).append(" (").append(c instanceof byte[] ? ((byte[]) c).length : 0).append(" bytes)");
    }
    return sb.toString();
  }
}

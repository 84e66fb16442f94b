// Stand-in for the framework's agenda/mail message: predefined message id, recipients, subject and text parameters and attachments, under CAM_MEN_... keys.
package net.obj;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InfoMensaje extends InfoBase {
  public void setIdMensajePredefinido(BigDecimal id) {
    put("CAM_MEN_ID_PRE", id);
  }

  public void setSubidentificadorMensaje(BigDecimal id) {
    put("CAM_MEN_SUB_ID", id);
  }

  /** Recipients: managing entities or persons. */
  public void setDestinatarios(List destinatarios) {
    putLista("AGR_MEN_DES", destinatarios);
  }

  /** Person (CAM_PFS_COD) whose tutor receives the message. */
  public void setPfsMsjTutor(String perCod) {
    put("CAM_MEN_PFS_TUT", perCod);
  }

  public void setParametrosAsunto(Map parametros) {
    put("CAM_MEN_PAR_ASU", parametros);
  }

  public void setParametrosTexto(Map parametros) {
    put("CAM_MEN_PAR_TEX", parametros);
  }

  public void addParametroTexto(String nombre, String valor) {
    Map parametros = (Map) get("CAM_MEN_PAR_TEX");
    if (parametros == null) {
      parametros = new HashMap();
      put("CAM_MEN_PAR_TEX", parametros);
    }
    parametros.put(nombre, valor);
  }

  /** Attachments: maps with NOMBRE (file name) and CONTENIDO (bytes). */
  public void setFicherosAdjuntos(List adjuntos) {
    putLista("AGR_MEN_ADJ", adjuntos);
  }

  public void addFicheroAdjunto(String nombre, byte[] contenido) {
    Map adjunto = new HashMap();
    adjunto.put("NOMBRE", nombre);
    adjunto.put("CONTENIDO", contenido);
    getLista("AGR_MEN_ADJ").add(adjunto);
  }
}

// Stand-in for the communications manager facade (a remote system): records each notified sending or receipt in an outbox table.
package net.intermediacion.agenda;

import java.util.HashMap;
import java.util.List;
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
    notificarEnvio(gestor, pfs, subsistema, idMedioComunicacion, im, null, "N");
  }

  /** Records the sending (ORIGEN ENVIO) of the medium to the person, with the message when there is one. */
  public void notificarEnvio(GestorComunicaciones gestor, Map pfs, String subsistema, String idMedioComunicacion, InfoMensaje im, String observaciones, String procesado) {
    Object perCod = pfs == null ? null : pfs.get("CAM_PFS_COD");
    String destinatario = im == null ? null : BuzonSalida.une((List) im.get("AGR_MEN_DES"), "CAM_PFS_COR_ELE", "CAM_PFS_COD");
    BuzonSalida.registra("ENVIO", perCod, subsistema, idMedioComunicacion,
        im == null ? null : (im.get("CAM_MEN_PLANTILLA") != null ? im.get("CAM_MEN_PLANTILLA") : im.get("CAM_MEN_ID_PRE")),
        destinatario, im == null ? null : (String) im.get("CAM_MEN_ASU"), im == null ? null : (String) im.get("CAM_MEN_TEX"),
        null, observaciones, procesado, isu == null ? null : isu.getLogin(), im);
  }

  public void notificarRecepcion(GestorComunicaciones gestor, HashMap datos) {
    notificarRecepcion(gestor, datos, "N");
  }

  /** Records the receipt (ORIGEN RECEPCION) of the medium GCC_TIP_MED_CON from the person; returns the record's id. */
  public String notificarRecepcion(GestorComunicaciones gestor, HashMap datos, String procesado) {
    Object medio = datos.get("GCC_TIP_MED_CON") != null ? datos.get("GCC_TIP_MED_CON") : datos.get("GCC_ID");
    Object entidad = datos.get("CAM_DEM_ID_ENT_GES_IA");
    return BuzonSalida.registra("RECEPCION", datos.get("CAM_PFS_COD"), "00", medio == null ? null : medio.toString(), null,
        entidad == null ? null : entidad.toString(), null, null, null, null, procesado,
        isu == null ? null : isu.getLogin(), datos).toString();
  }
}

package net.zalritra.batch;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import local.util.T3Util;
import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoMensaje;
import net.zalritra.can.SrvUtilidadesIntermediacion;
import org.apache.log4j.Logger;

/**
 * Mensaje de finalización de un proceso batch: lo envía a la agenda de la entidad gestora del
 * usuario con el resumen (MISS_FINALITZACIO, TOTAL, OK, KO...) que el proceso dejó en sus datos
 * y, si lo hay, el fichero de registros erróneos (ADJUNTO, PATH) como adjunto.
 */
public class SrvMissatgeFiBatch {
  static Logger myLog = Logger.getLogger(SrvMissatgeFiBatch.class);

  private final InterfaceInfoProceso iip;
  private final InterfaceSesionUsuario isu;

  public SrvMissatgeFiBatch(InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {
    this.iip = iip;
    this.isu = isu;
  }

  /**
   * Envía el mensaje si el proceso dejó su resumen de finalización. Un fallo en el envío sólo se
   * anota en el log: no cambia el resultado del proceso.
   * @param idMensaje mensaje predefinido a usar, o null para el mensaje genérico
   */
  public void evaluaFinalizacionBatch(BigDecimal idMensaje) {
    Map hmFi = null;
    for (int i = 0; iip.getDatos() != null && i < iip.getDatos().size(); i++) {
      Object dato = iip.getDatos(i);
      if (dato instanceof Map && ((Map) dato).containsKey("MISS_FINALITZACIO")) hmFi = (Map) dato;
    }
    if (hmFi == null) {
      if (myLog.isDebugEnabled()) myLog.debug("evaluaFinalizacionBatch(). El proceso no dejó resumen de finalización");
      return;
    }
    try {
      InfoMensaje infoMensaje = new InfoMensaje();
      ArrayList alEntidadGestora = new ArrayList();
      alEntidadGestora.add(isu.getIdEntidadGestora());
      infoMensaje.setDestinatarios(alEntidadGestora);
      if (idMensaje != null) infoMensaje.setIdMensajePredefinido(idMensaje);

      HashMap hsAsunto = new HashMap();
      hsAsunto.put("PROCESO", iip.getProceso());
      infoMensaje.setParametrosAsunto(hsAsunto);
      HashMap hsTexto = new HashMap(hmFi);
      hsTexto.put("PROCESO", iip.getProceso());
      infoMensaje.setParametrosTexto(hsTexto);

      String path = (String) hmFi.get("PATH");
      if (path != null) {
        InputStream fichero = T3Util.getInputStream("usuarios", path);
        try {
          infoMensaje.addFicheroAdjunto((String) hmFi.get("ADJUNTO"), T3Util.getTotalBytesFichero(fichero));
        } finally {
          if (fichero != null) fichero.close();
        }
      }
      new SrvUtilidadesIntermediacion().enviarMensajeAgenda(infoMensaje, isu);
    } catch (Exception e) {
      myLog.error("evaluaFinalizacionBatch(). Error al enviar el mensaje de finalización.\n hmFi:" + hmFi, e);
    }
  }
}

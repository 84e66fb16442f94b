package net.zalritra.util.eecc;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoPfs;
import net.util.SicasException;
import org.apache.log4j.Logger;

/**
 * Mantenimiento de la persona física (PFS) de las entidades comunes desde los procesos de
 * demanda: alta, modificación, activación, confirmación del correo electrónico y auditoría de
 * las consultas de personas confidenciales. Los errores de datos de la persona grabada se
 * traducen a errores de pantalla del proceso; un fallo de la grabación deja ERDEM0002.
 */
public class MantenPfs {
  static Logger myLog = Logger.getLogger(MantenPfs.class);

  /** Alta de una persona nueva por el módulo indicado. */
  public InfoPfs altaPfs(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs oInfoPfs, String modulo) {
    return mantiene("altaPfs", iip, isu, oInfoPfs, null);
  }

  /** Alta de una persona nueva con los datos reducidos de la inscripción abreviada. */
  public InfoPfs altaPfsInscAbre(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs oInfoPfs, String modulo) {
    return mantiene("altaPfsInscAbre", iip, isu, oInfoPfs, null);
  }

  /** Vuelve a activar una persona dada de baja; devuelve la persona activada, con su código. */
  public InfoPfs activaPfs(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs oInfoPfs) throws DatosException {
    return mantiene("activaPfs", iip, isu, oInfoPfs, null);
  }

  public InfoPfs modificaPfs(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs nueva, InfoPfs anterior) {
    return mantiene("modificaPfs", iip, isu, nueva, anterior);
  }

  public InfoPfs modificaPfsInscAbre(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs nueva, InfoPfs anterior) {
    return mantiene("modificaPfsInscAbre", iip, isu, nueva, anterior);
  }

  public InfoPfs modificaPfsTrasladoDem(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs nueva, InfoPfs anterior) throws DatosException {
    return mantiene("modificaPfsTrasladoDem", iip, isu, nueva, anterior);
  }

  /**
   * Modificación al recuperar una demanda. oInfo es el InfoProceso de la llamada cuando la hay;
   * si no, los errores sólo quedan en la persona devuelta.
   */
  public InfoPfs modificaPfsRecupDem(Object oInfo, boolean bOutBound, InterfaceSesionUsuario isu, InfoPfs nueva, InfoPfs anterior) {
    InterfaceInfoProceso iip = oInfo instanceof InterfaceInfoProceso ? (InterfaceInfoProceso) oInfo : null;
    return mantiene("modificaPfsRecupDem", iip, isu, nueva, anterior);
  }

  public void confirmarEmailPfs(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs anterior, InfoPfs nueva) {
    confirmaEmail(iip, isu, anterior, nueva, false);
  }

  /**
   * Pide la confirmación del correo electrónico (CAM_PFS_COR_ELE) de la persona cuando es nuevo o
   * ha cambiado respecto del anterior, o siempre que se fuerce.
   */
  public void confirmarEmailPfs(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs anterior, InfoPfs nueva, boolean bForzar) throws DatosException {
    confirmaEmail(iip, isu, anterior, nueva, bForzar);
  }

  /**
   * Anota en la auditoría la consulta, por el usuario, de cada persona confidencial de la lista
   * (InfoPfs, o mapas de demanda con CAM_PFS_IND_CONF = "S").
   */
  public void auditaConsultasInformesPfsConfidenciales(List alInfo, InterfaceSesionUsuario isu) throws DatosException {
    if (alInfo == null) return; // nothing was found or shown
    ArrayList confidenciales = new ArrayList();
    for (Iterator it = alInfo.iterator(); it.hasNext();) {
      Map info = (Map) it.next();
      if (info == null) continue; // a person the caller no longer shows
      try {
        if (info instanceof InfoPfs ? ((InfoPfs) info).getConfidencialidad() : "S".equals(info.get("CAM_PFS_IND_CONF"))) confidenciales.add(info);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new DatosException(e.getMessage());
      }
    }
    if (!confidenciales.isEmpty()) registraAuditoria(isu, confidenciales);
  }

  /** Marca como leída la búsqueda por nombre del SEPE de la transacción. */
  public void actualizarEstadoConsNomApe(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, String idTransaccion) {
    try {
      BusquedasNomApeSepe.marcaLeida(isu, idTransaccion);
    } catch (DatosException e) {
      iip.getMapaMsgErrores().addError("ERDEM0002");
    }
  }

  /** Borra la búsqueda por nombre del SEPE de la transacción y su fichero de resultados. */
  public void borrarConsNomApe(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, String ruta, String idTransaccion) {
    try {
      BusquedasNomApeSepe.borra(isu, idTransaccion, ruta);
    } catch (DatosException e) {
      iip.getMapaMsgErrores().addError("ERDEM0002");
    }
  }

  private void confirmaEmail(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs anterior, InfoPfs nueva, boolean bForzar) {
    String email = (String) nueva.get("CAM_PFS_COR_ELE");
    if (email == null || email.length() == 0) return;
    String emailAnterior = anterior == null ? null : (String) anterior.get("CAM_PFS_COR_ELE");
    if (bForzar || !email.equalsIgnoreCase(emailAnterior)) {
      InfoPfs grabada = mantiene("confirmarEmailPfs", iip, isu, nueva, anterior);
      if (grabada.getErrores().isEmpty()) enviaConfirmacionEmail(isu, grabada);
    }
  }

  /**
   * Envía a la persona, por el gestor de correo, el mensaje que pide confirmar su correo electrónico
   * (tipo de comunicación de la plantilla CONF_EMAIL del gestor de comunicaciones); nada si no lo hay.
   */
  private void enviaConfirmacionEmail(InterfaceSesionUsuario isu, InfoPfs pfs) {
    java.util.HashMap filtro = new java.util.HashMap();
    filtro.put("MPM_SMP_ID", "='CONF_EMAIL'");
    List tipos = new net.intermediacion.agenda.gestorcom.GestorComunicaciones().getTipoComunicaciones(filtro, 0, 1, isu);
    if (tipos.isEmpty()) return;
    net.obj.InfoTipoComGestor tipo = new net.obj.InfoTipoComGestor();
    tipo.putAll((Map) tipos.get(0));
    net.obj.InfoMensaje im = new net.intermediacion.agenda.filltemplates.templates.MensajeGenerico("CONF_EMAIL", isu).crearInfoMensajes(tipo, pfs, pfs, null);
    new net.intermediacion.gescorreo.engine.EmailSender().enviarMail(im, isu);
  }

  /** Graba y pasa al proceso (si lo hay) los errores de datos de la persona grabada. */
  private InfoPfs mantiene(String operacion, InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs nueva, InfoPfs anterior) {
    try {
      InfoPfs resultado = graba(operacion, isu, nueva, anterior);
      if (iip != null) {
        new FactoriaErrores(resultado, iip.getMapaMsgErrores(), iip.getModulo(), iip.getProceso(), iip.getClave()).getReglasErroresEECC().traduceAErroresPantalla();
      }
      return resultado;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      myLog.error(operacion + "(). Excepción.\n infoPfs:" + nueva, e);
      nueva.addError("ERDEM0002");
      if (iip != null) iip.getMapaMsgErrores().addError("ERDEM0002");
      return nueva;
    }
  }

  /** Grabación de la persona en la fachada de persona física. */
  private InfoPfs graba(String operacion, InterfaceSesionUsuario isu, InfoPfs nueva, InfoPfs anterior) throws DatosException, SicasException, RemoteException {
    if (nueva.get("CAM_PFS_COD") == null && anterior != null) nueva.put("CAM_PFS_COD", anterior.get("CAM_PFS_COD"));
    return FactoriaPersonaFisica.getFachadaPfs().grabaPersonaFisica(nueva, isu);
  }

  /** Grabación de las entradas de auditoría de consulta de personas confidenciales. */
  /** Records who consulted each confidential person and when (PFS_AUDITORIA_CONF). */
  private void registraAuditoria(InterfaceSesionUsuario isu, List confidenciales) throws DatosException {
    try (java.sql.PreparedStatement ps = local.util.FactoriaConexiones.getConnection(false).prepareStatement(
        "INSERT INTO PFS_AUDITORIA_CONF (CAM_PFS_COD, AUD_USR_ID, AUD_ETG_ID, FECHA) VALUES (?, ?, ?, ?)")) {
      for (Object o : confidenciales) {
        ps.setObject(1, ((Map) o).get("CAM_PFS_COD"));
        ps.setString(2, isu.getIdUsuario());
        ps.setString(3, isu.getIdEntidadGestora());
        ps.setString(4, new net.intermediacion.clases.fecha.Fecha().toString());
        ps.executeUpdate();
      }
    } catch (java.sql.SQLException e) {
      throw new DatosException(e.getMessage());
    }
  }
}

package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.RemoveException;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoError;
import net.zalritra.comunes.UtilesServidorReglas;
import net.util.SicasException;

import org.apache.log4j.Logger;

/**
 * Clase que gestiona el proceso automático de càrrega de sancions per no assistència a cites.
 * 
 * 
 */
public class SrvProcAutoSancionsNoAsistCites {

  /** model */
  protected InterfaceInfoProceso iip = null;

  /** info del usuario */
  protected InterfaceSesionUsuario isu = null;

  /** logger */
  private Logger myLog = Logger.getLogger(this.getClass());

  /**
   * Constructor
   * 
   * @param iip
   *          InterfaceInfoProceso
   * @param isu
   *          InterfaceSesionUsuario
   */
  public SrvProcAutoSancionsNoAsistCites(final InterfaceInfoProceso iip, final InterfaceSesionUsuario isu) {

    this.iip = iip;
    this.isu = isu;
  }

  /**
   * Este método implementa el procesamiento a realizar por este proceso. El modelo contiene el código administrativo que se asigna al proceso, así
   * como los parámetros introducidos por el usuario que los dispara en caso de ser uno manual.
   * 
   * @return InterfaceInfoProceso que contiene el resultado del procesamiento, con los errores que se hayan
   *         detectado y/o los datos informativos que se desean mostrar al usuario.
   */
  public InterfaceInfoProceso realizaAccion() {

    String clave = null;

    clave = iip.getClave();

    try {
      // Runs only when the key is null or "MODIFICACION". Any other key returns iip unchanged and
      // without an error.
      if (clave == null || "MODIFICACION".equals(clave)) {
        this.ejecutarCargaAutomaticaSancionsNoAsistCites();
      }
    } catch (Exception e) {
      // Exceptions are not rethrown. They end up as ERDEM0002 in the error map of the returned
      // iip.
      myLog.error(e.getMessage());
      myLog.error("realizaAccion() - Excepción en el proceso " + iip.getProceso(), e);
      InfoError infoError = iip.getMapaMsgErrores();
      infoError.addError("CAM_ERR", "ERDEM0002");
    }

    return iip;
  }

  /**
   * Método que ejecuta la càrregas automàtica de les demandes per sancions de no assistència a cites.
   * 
   * 
   * @return InterfaceInfoProceso que contiene el mapa con mensajes informativos del proceso.
   * @throws SicasException
   */
  private InterfaceInfoProceso ejecutarCargaAutomaticaSancionsNoAsistCites() throws SicasException {

    EJBFachadaDemanda fachadaDemanda = null;
    Integer sancionesProcesadas = new Integer(0);
    // The facade fills this list with one message per failed record. Its size becomes the error
    // count, and its contents become the error file.
    final List<String> errores = new ArrayList<>();

    try {
      fachadaDemanda = FactoriaDemanda.getFachadaDemanda();

      sancionesProcesadas = fachadaDemanda.cargarDemandasSancionablesNoAsistCites(isu, errores);
      final StringBuffer fileContent = this.getErrorFileContent(errores);
      // Example: 10 processed sanctions and 2 errors are reported together with a two-line error
      // file.
      UtilesServidorReglas.getResultMap(this.isu, this.iip, sancionesProcesadas, errores.size(), fileContent);

    } catch (DatosException | RemoteException e) {
      // Only the exception's text is carried into SicasException, and other runtime exceptions
      // pass to realizaAccion unwrapped.
      throw new SicasException(e.toString());
    } finally {
      // fachadaDemanda is null if the factory failed. A failure in remove is only logged, so it
      // never replaces the outcome.
      if (fachadaDemanda != null) {
        try {
          fachadaDemanda.remove();
        } catch (RemoteException | RemoveException e) {
          myLog.error("ejecutarCargaAutomaticaSancionsNoAsistCites() - Se ha capturado un error al cerrar la fachada de demanda", e);
        }
      }
    }

    return iip;
  }

  /**
   * Construye el contenido del fichero de errores, un error por línea.
   * 
   * @param errores
   * @return StringBuffer, fichero con los errores del proceso.
   */
  private StringBuffer getErrorFileContent(final List<String> errores) {

    // Each error is followed by "\n", so ["a", "b"] gives "a\nb\n". An empty list gives an empty
    // buffer.
    final StringBuffer fileContent = new StringBuffer();
    final Iterator erroresIterator = errores.iterator();

    while (erroresIterator.hasNext()) {
      final String error = (String) erroresIterator.next();
      fileContent.append(error);
      fileContent.append("\n");
    }
    return fileContent;
  }
}

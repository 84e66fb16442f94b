package net.zalritra.util.eecc;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.TraductorEAI;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.util.SicasException;
import org.apache.log4j.Logger;

/**
 * Da las reglas que pasan los errores de la capa de datos de las entidades comunes (EECC),
 * guardados en la lista de errores de un InfoPfs o InfoDem, a errores de pantalla del proceso.
 */
public class FactoriaErrores {
  static Logger myLog = Logger.getLogger(FactoriaErrores.class);

  private final Map info;
  private final InfoError infoError;
  private final String modulo;
  private final String proceso;
  private final String clave;

  /**
   * @param info      objeto de datos (InfoPfs o InfoDem) con sus errores de datos
   * @param infoError mapa de errores de pantalla que recibe los errores traducidos
   */
  public FactoriaErrores(Map info, InfoError infoError, String modulo, String proceso, String clave) {
    this.info = info;
    this.infoError = infoError;
    this.modulo = modulo;
    this.proceso = proceso;
    this.clave = clave;
  }

  public ReglasErroresEECC getReglasErroresEECC() {
    return new ReglasErroresEECC();
  }

  /** Reglas de traducción de los errores de datos de las entidades comunes. */
  public class ReglasErroresEECC {

    /**
     * Traduce los errores de datos del objeto a errores de pantalla, según módulo, proceso,
     * clave y procedencia del dato. Una lista que no se puede traducir da ERDEM0208.
     * @return true si el objeto no traía errores
     */
    public boolean traduceAErroresPantalla() throws SicasException, DatosException, RemoteException {
      List errores = null;
      String procedencia = null;
      if (info instanceof InfoPfs) {
        errores = ((InfoPfs) info).getErrores();
        procedencia = ((InfoPfs) info).getProcedencia();
      } else if (info instanceof InfoDem) {
        errores = ((InfoDem) info).getErrores();
        procedencia = ((InfoDem) info).getProcedencia();
      }
      if (errores == null || errores.isEmpty()) return true;

      List listErr = TraductorEAI.getInstancia().traduceListaErroresDatosAReglas(errores, modulo, proceso, clave, procedencia);
      if (listErr == null) {
        myLog.warn("Existen errores pero no se han podido traducir: " + errores);
        infoError.addError("ERDEM0208");
      } else {
        infoError.addError(listErr);
      }
      return false;
    }
  }
}

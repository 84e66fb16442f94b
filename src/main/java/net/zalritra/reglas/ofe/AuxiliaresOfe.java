package net.zalritra.reglas.ofe;

import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.oferta.EJBFachadaOferta;
import net.intermediacion.oferta.FactoriaOferta;
import net.zalritra.util.UtilsServidor;
import org.apache.log4j.Logger;

/** Reglas auxiliares de ofertas usadas desde otros módulos. */
public class AuxiliaresOfe {
  static Logger myLog = Logger.getLogger(AuxiliaresOfe.class);

  /**
   * Indica si existe la oferta con el identificador dado (comunidad autónoma, año de registro y
   * número secuencial). Un fallo de la consulta cuenta como oferta no encontrada.
   */
  public static boolean validaOferta(InterfaceSesionUsuario isu, InterfaceInfoProceso iip, String codAut, String anoReg, String numSec) {
    EJBFachadaOferta ejbOfe = null;
    try {
      ejbOfe = FactoriaOferta.getFachadaOferta();
      return ejbOfe.getIdentificador(isu, codAut, anoReg, numSec) != null;
    } catch (Exception e) {
      myLog.error("validaOferta(). Excepción.\n oferta:" + codAut + "-" + anoReg + "-" + numSec, e);
      return false;
    } finally {
      UtilsServidor.removeEJB(ejbOfe, myLog);
    }
  }
}

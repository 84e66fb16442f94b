package net.zalritra.reglas.dem.serveis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.serveis.validacions.ServeisValidator;

/**
 * Inbound registration writes through the inbound database calls, reduces error codes to two
 * generic messages and assigns the itinerary through the inbound variant.
 */
public class RegistreServeiInbound extends RegistreServeiAutomatica {

  @Override
  protected boolean actualitzaBD(final InfoSerRecServer serveiObtingut, final String tipoActualizacion, final String tipoAccionAud,
      final Map hHashRetorno) {
    if (myLog.isDebugEnabled()) {
      myLog.debug("actualitzaBD::" + serveiObtingut);
    }

    InfoSerRecServer serveiObtin = serveiObtingut;
    final List aRetornoError = new ArrayList();
    try {
      // Peticio proveida pel proces REGISTRAR_SERVEI_ISERSCOK
      if (UtilesInfo.areStringEquals(procOrigen, "REGISTRAR_SERVEI_ISERSCOK")) {
        // Any value other than MODIFICACION, compared case-insensitively, inserts. A null type
        // throws and ends in the ERDEM0002 path.
        if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")) {
          serveiObtin = (InfoSerRecServer) this.ejbDem.modificarServiciosRecibidos(serveiObtin, tipoAccionAud, this.isu);
        } else {
          serveiObtin = (InfoSerRecServer) this.ejbDem.insertarServiciosRecibidos(serveiObtin, this.isu);
        }
      }
      // en cualquier otro caso, registro inbound
      else {
        if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")) {
          serveiObtin = (InfoSerRecServer) this.ejbDem.modificarServiciosRecibidosInBound(serveiObtin, tipoAccionAud, this.isu);
        } else {
          serveiObtin = (InfoSerRecServer) this.ejbDem.insertarServiciosRecibidosInBound(serveiObtin, this.isu);
        }
      }

      if (myLog.isDebugEnabled()) {
        myLog.debug("servicioObtenido de BD" + serveiObtin);
      }

      // Errors carried by the returned service mean failure. Each one is reduced to a generic
      // message by incorporaError.
      if (!serveiObtin.getErrores().isEmpty()) // Obtenim els errors intermedis
      {
        for (int i = 0; i < serveiObtin.getErrores().size(); i++) {
          incorporaError(aRetornoError, (String) serveiObtin.getErrores().get(i));
        }

        this.creaMapSalida(hHashRetorno, aRetornoError);
        return false;
      } else {
        if (myLog.isDebugEnabled()) {
          myLog.debug("actualitzaBD::OK");
        }
        serveiObtingut.putAll(serveiObtin);
        return true;
      }
    } catch (final Exception e) {
      if (myLog.isDebugEnabled()) {
        myLog.debug("actualitzaBD::KO");
      }
      myLog.error("RegistreServei.actualitzaBD, Excepción.", e);
      // Every exception, including a null result from the facade, is reported as ERDEM0002, which
      // becomes ERROR GENERAL DATOS.
      this.incorporaError(aRetornoError, "ERDEM0002");
      this.creaMapSalida(hHashRetorno, aRetornoError);
      return false;
    }
  }

  /**
   * Acumula como error un mensaje de error
   *
   * @param errores
   *          la lista de errores
   * @param error
   *          el error a a&ntilde;adir.
   */
  @Override
  protected void incorporaError(final List errores, String error) {
    // The original code is not kept. ERDEM0002 becomes ERROR GENERAL DATOS, and any other code
    // becomes ERROR GENERAL VALIDACION.
    if (UtilesInfo.areStringEquals("ERDEM0002", error)) {
      error = "ERROR GENERAL DATOS";
    } else {
      error = "ERROR GENERAL VALIDACION";
    }
    errores.add(error);
  }

  /**
   * M&eacute;todo que valida las fechas del servicio en cuesti&oacute;n seg&uacute;n las reglas del registro inbound.
   *
   * @param servei
   *          El servicio cuyas fechas se validan.
   * @return un bool&eacute;ano indicando si las fechas son v&aacute;lidas.
   */
  @Override
  protected boolean isDatesValides(final InfoSerRecServer servei) throws DatosException {
    return servei.validaDatesServeiInbound();
  }

  /**
   * @param serveiCarrega
   *          el servicio cargado.
   * @return null si el servicio est&aacute; en fase 3, 4 o 5; en otro caso el mismo servicio.
   */
  @Override
  protected InfoSerRecServer validaServeiCarrega(final InfoSerRecServer serveiCarrega) throws DatosException {

    // Descartarem els serveis en fase 4, 3 o 5
    if (null != serveiCarrega && (UtilesInfo.areStringEquals(serveiCarrega.getFase(), "4") || UtilesInfo.areStringEquals(serveiCarrega.getFase(), "3") || UtilesInfo.areStringEquals(serveiCarrega.getFase(), "5"))) {
      // Phases 3, 4 and 5 are discarded, and a null input also yields null.
      return null;
    } else {
      return serveiCarrega;
    }
  }

  @Override
  protected boolean validacionsInicials(final List aRetornoError) throws DatosException {
    return ServeisValidator.validaIniciRegistre(this.servei, this.listaServeis, this.ejbDem, this.infoDem, this.isPeticioSPE, false, this.iip, this.isu, aRetornoError);
  }

  /**
   * Empty, so inbound registration sets no module or process in this step.
   */
  @Override
  protected void asignaModulProces() {

  }

  /**
   * Empty, so no received-registration date is filled for inbound.
   */
  @Override
  protected void omplirDataRegistreServeiRebut(final InfoSerRecServer serveiCarga, final Fecha fHoy) throws DatosException {

  }

  /**
   * The argument is not passed on to the inbound variant.
   */
  @Override
  protected void omplirCARegistreServei(final InfoSerRecServer servei) throws DatosException {
    omplirCARegistreServeiInbound();
  }

  @Override
  protected boolean asignarItinerari(final List<String> errores) throws DatosException {
    // Any exception, checked or not, is rethrown as a DatosException with the fixed message ERROR
    // GENERAL DATOS, keeping only the original stack trace.
    try {
      return asignarItinerariInbound(errores);
    } catch (final Exception e) {
      final DatosException de = new DatosException("ERROR GENERAL DATOS");
      de.setStackTrace(e.getStackTrace());
      throw de;
    }
  }
}

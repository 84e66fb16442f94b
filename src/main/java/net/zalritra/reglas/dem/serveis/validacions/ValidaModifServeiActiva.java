/*
 * Validates a modification of an active service, with rules that apply only to service code "175".
 * A tutor document (type, number and letter) from the previous state cannot be changed, and a
 * missing one is restored from the previous state. A start date requires a complete tutor
 * document. Setting a start date for the first time also requires the demand's collective "31"
 * check to pass. A failure adds one error code and returns false. Other service codes pass
 * unchanged.
 */
package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;

public class ValidaModifServeiActiva extends ValidacioServeisDem implements ValidacioServeisDemI {

  // Atributos
  private InfoSerRecServer serveiAnterior = null;
  private EJBFachadaDemanda ejbDem = null;
  private InterfaceInfoProceso iip = null;
  InterfaceSesionUsuario isu = null;

  public ValidaModifServeiActiva(InfoSerRecServer servei, InfoSerRecServer serveiAnterior, EJBFachadaDemanda ejbDem,
      InfoDem infoDem, InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {
    super(servei);
    this.serveiAnterior = serveiAnterior;
    this.ejbDem = ejbDem;
    this.iip = iip;
    this.isu = isu;
    // Sets the inherited demand data that isColectiu31AbansServei uses to locate the demand. It
    // must be non-empty, or that check throws.
    this.infoDem = infoDem;
  }

  @Override
  public boolean executaValidacio(List errores) throws DatosException {
    try {
      if (myLog.isDebugEnabled()) {
        myLog.debug("ValidaIniciRegistre::");
        myLog.debug("servei::" + servei);
      }

      String codServicio = servei.getCodiServei();
      if (UtilesInfo.areStringEquals(codServicio, "175")) {
        // Once recorded, the tutor document is fixed. If the new state omits it, the previous one
        // is copied into servei, so this validation changes the service it checks. If any of the
        // three parts differs, ERDEM0516 is added.
        if (isExisteixTutor(serveiAnterior)) {
          if (!isExisteixTutor(servei)) {
            servei.setTipusDocumentTutor(serveiAnterior.getTipusDocumentTutor());
            servei.setNombreDocumentTutor(serveiAnterior.getNombreDocumentTutor());
            servei.setLletraDocumentTutor(serveiAnterior.getLletraDocumentTutor());
          } else if (!UtilesInfo.areStringEquals(servei.getTipusDocumentTutor(), serveiAnterior.getTipusDocumentTutor())
              || !UtilesInfo.areStringEquals(servei.getNombreDocumentTutor(), serveiAnterior.getNombreDocumentTutor())
              || !UtilesInfo.areStringEquals(servei.getLletraDocumentTutor(), serveiAnterior.getLletraDocumentTutor())) {

            if (myLog.isDebugEnabled()) {
              myLog.debug("activa-no es pot modificar NIF tutor");
            }
            errores.add("ERDEM0516");
            return false;
          }
        } else if (servei.getDataInici() != null && !isExisteixTutor(servei)) {
          // With no tutor in the previous state, a service that has a start date must carry a
          // complete tutor document, otherwise ERDEM0515 is added.
          if (myLog.isDebugEnabled()) {
            myLog.debug("activa-iniciat amb NIFTutor nulo");
          }
          errores.add("ERDEM0515");
          return false;
        }

        // Data inici
        if (serveiAnterior.getDataInici() == null && servei.getDataInici() != null) {
          // Runs only when the start date goes from absent to present; a start date that already
          // existed is not rechecked.
          boolean ok = isColectiu31AbansServei(ejbDem, isu, iip);

          if (!ok) {
            if (myLog.isDebugEnabled()) {
              myLog.debug("activa-no tiene 31");
            }
            errores.add("ERDEM0513");
            return false;
          }
        }
      }

      if (myLog.isDebugEnabled()) {
        myLog.debug("validaModifServeiActiva codServicio::TRUE");
      }
    } catch (Exception e) {
      // Unlike the other validations, this one logs the exception at error level whether or not
      // debug is enabled.
      myLog.error("ValidaModifServeiActiva, Excepci\u00f3n.", e);

      DatosException de = new DatosException("ERROR GENERAL DATOS");
      de.setStackTrace(e.getStackTrace());
      throw de;
    }
    return true;
  }
}

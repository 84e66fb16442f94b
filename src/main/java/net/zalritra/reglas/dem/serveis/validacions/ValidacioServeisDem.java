/*
 * Base for demand service validations. It holds the service under check, the demand data that
 * subclasses assign, and helpers they call. The two lookup helpers query the EJBFachadaDemanda
 * facade using the document type, number and letter stored in infoDem, so infoDem must be filled
 * before either is called. isExisteixTutor only inspects the service passed to it. Each lookup
 * helper wraps any failure, including its own precondition failure, in a generic DatosException
 * that keeps the original stack trace.
 */
package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class ValidacioServeisDem {
  // Atributos
  // //////////////////////////////////////////////////////////////////////////////////////////////////////////////
  protected transient Logger myLog = org.apache.log4j.Logger.getLogger(this.getClass());

  protected InfoSerRecServer servei = null;
  /**
   * The constructor does not set this; subclasses assign it, and both lookup helpers throw if it
   * is null or empty.
   */
  protected InfoDem infoDem = null;

  // Constructores
  // //////////////////////////////////////////////////////////////////////////////////////////////////////////////
  public ValidacioServeisDem(InfoSerRecServer servei) {
    super();
    this.servei = servei;
  }

  // Validaciones
  // //////////////////////////////////////////////////////////////////////////////////////////////////////////////
  protected boolean isDemandaBaixa(List errores, EJBFachadaDemanda ejbDem, InterfaceSesionUsuario isu,
      InterfaceInfoProceso iip) throws DatosException {
    try {
      if (ejbDem == null || infoDem == null || infoDem.isEmpty()) { throw new DatosException("ERROR GENERAL DATOS"); }

      // The demand is located by the document type, number and letter stored in infoDem under the
      // CAM_PFS_ keys.
      InfoDem oInfoDemDatos = ejbDem.consultarSituacionAdministrativaLocal((String) infoDem.get("CAM_PFS_TIP_DOC"),
          (String) infoDem.get("CAM_PFS_NUM_DOC"), (String) infoDem.get("CAM_PFS_LET_DOC"), isu, iip.getModulo(),
          iip.getProceso());

      String codSitAct = (String) oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT");

      // Any current situation other than "B", including null, returns false and adds no error.
      if (!UtilesInfo.areStringEquals(codSitAct, "B")) { return false; }

      if (myLog.isDebugEnabled()) {
        myLog.debug("El c\u00f3digo de situaci\u00f3n actual de la demanda es 'Baja'");
      }
      // A true result means the demand is in situation "B"; that is reported through ERDEM0122.
      errores.add("ERDEM0122");
      return true;
    } catch (Exception e) {
      if (myLog.isDebugEnabled()) {
        myLog.error("isDemandaBaixa, Excepci\u00f3n.", e);
      }

      DatosException de = new DatosException("ERROR GENERAL DATOS");
      de.setStackTrace(e.getStackTrace());
      throw de;
    }
  }

  protected boolean isColectiu31AbansServei(EJBFachadaDemanda ejbDem, InterfaceSesionUsuario isu,
      InterfaceInfoProceso iip) throws DatosException {
    if (myLog.isDebugEnabled()) {
      myLog.debug("isColectiu31Demanda");
    }

    try {
      if (ejbDem == null || infoDem == null || infoDem.isEmpty()) { throw new DatosException("ERROR GENERAL DATOS"); }

      InfoDem oInfoDemDatos = ejbDem.existeDemLocalInscAbre((String) infoDem.get("CAM_PFS_TIP_DOC"),
          (String) infoDem.get("CAM_PFS_NUM_DOC"), (String) infoDem.get("CAM_PFS_LET_DOC"), isu, iip.getModulo(),
          iip.getProceso());

      if (myLog.isDebugEnabled()) {
        myLog.debug("isColectiu31Demanda oInfoDemDatos.getColectivosEspeciales(): " + oInfoDemDatos.getColectivosEspeciales());
      }

      List colectius = oInfoDemDatos.getColectivosEspeciales();
      boolean ok = false;
      if (colectius != null && !colectius.isEmpty()) {
        // The result is used as a list of row indexes into colectius, one for each row whose
        // CAM_DEM_COD_COL_ESP is "31".
        List lCol31 = UtilesInfo.contieneValorFilas(colectius, "31", "CAM_DEM_COD_COL_ESP");
        Fecha fecIni = new Fecha();
        // Stops at the first qualifying row. A null or empty collective list leaves ok false.
        for (int j = 0; lCol31 != null && j < lCol31.size() && !ok; j++) {
          int index = ((Integer) lCol31.get(j)).intValue();
          Map hCol = (Map) colectius.get(index);
          // A matching row with no date aborts the whole check; the catch below turns this into
          // the generic exception.
          if (hCol.get("CAM_DEM_FEC_COL_ESP") == null) { throw new DatosException("ERROR GENERAL DATOS"); }
          fecIni.parseString((String) hCol.get("CAM_DEM_FEC_COL_ESP"));
          // A row qualifies when comparaFechas, comparing its date with the service start date,
          // returns zero or less.
          if (fecIni.comparaFechas(servei.getDataInici(), false) <= 0) {
            ok = true;
          }
        }
      }

      if (myLog.isDebugEnabled()) {
        myLog.debug("isColectiu31Demanda::" + ok);
      }
      return ok;
    } catch (Exception e) {
      if (myLog.isDebugEnabled()) {
        myLog.error("isColectiu31Demanda, Excepci\u00f3n.", e);
      }

      DatosException de = new DatosException("ERROR GENERAL DATOS");
      de.setStackTrace(e.getStackTrace());
      throw de;
    }
  }

  /**
   * All three tutor document parts must be non-empty. For example, a type and number with an empty
   * letter count as no tutor.
   */
  protected boolean isExisteixTutor(InfoSerRecServer dato) {
    if (myLog.isDebugEnabled()) {
      myLog.debug("isExisteixTutor");
    }
    if (StringUtils.isNotEmpty(dato.getTipusDocumentTutor()) && StringUtils.isNotEmpty(dato.getNombreDocumentTutor())
        && StringUtils.isNotEmpty(dato.getLletraDocumentTutor())) { return true; }

    if (myLog.isDebugEnabled()) {
      myLog.debug("isExisteixTutor::false");
    }
    return false;
  }

}

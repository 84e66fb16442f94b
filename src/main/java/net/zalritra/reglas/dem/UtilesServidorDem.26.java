package net.zalritra.reglas.dem;
import java.util.HashMap;
import java.util.TreeMap;
import javax.ejb.SessionContext;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

/**
 * <p>Descripción: Utiles comunes a todas las operaciones sobre demandas </p>
 * <p>Nombre fichero: UtilesServidorDem</p>
 */
public class UtilesServidorDem {
  static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

  /**
   * Obtiene el historial completo de una demanda inscrita en el registro de demandas
   *
   * @return Un HashMap con:
   * "infoPfs" -> Contiene la información personal de la persona solicitada
   * "infoDem"-> Contiene la información de la demanda solicitada
   * "infoError" -> Contiene la información de los errores producidos durante el proceso de consultas
   * "historiales"-> TreeMap con los Historiales requeridos
   * @throws java.lang.Exception
   */
  public HashMap obtenerHistorialCompletoDemInscrita (InterfaceInfoProceso iip, InterfaceSesionUsuario isu,
                                                      SessionContext sc, String sTipDoc, String sNumDoc, String sLetDoc,
                                                      HashMap aTipoHist, Fecha oFecIni, Fecha oFecFin) throws
                                                      Exception {

    if (myLog.isDebugEnabled()) {
      myLog.debug("START obtenerHistorialCompletoDemInscrita()");
    }

    HashMap hmDatos = new HashMap();

    EJBFachadaDemanda ejbFachadaDem = null;
    // The InfoError created here is replaced on the next line, so errors go into the map returned
    // by iip.getMapaMsgErrores(). That same map is returned under "infoError".
    InfoError oInfoError = new InfoError(iip.getInterfaceTV());
    oInfoError = iip.getMapaMsgErrores();
    if (myLog.isDebugEnabled()) {
      myLog.debug("oInfoError" + oInfoError);
    }

    // Consulta Datos
    if (aTipoHist != null && !aTipoHist.isEmpty()) {
      if (myLog.isDebugEnabled()) {
        myLog.debug("aTipoHist" + aTipoHist);
      }
      try {

        if (myLog.isDebugEnabled()) {
          myLog.debug("Creacion InfoPfs");
        }
        InfoPfs oInfoPfs = new InfoPfs();
        oInfoPfs.put("CAM_PFS_TIP_DOC", sTipDoc);
        oInfoPfs.put("CAM_PFS_NUM_DOC", sNumDoc);
        oInfoPfs.put("CAM_PFS_LET_DOC", sLetDoc);

        if (myLog.isDebugEnabled()) {
          myLog.debug("InfoPfs" + oInfoPfs);
        }

        ConsultasPfs lconsultasPfs = new ConsultasPfs();
        if (myLog.isDebugEnabled()) {
          myLog.debug("Consultapfs creado");
        }

        // Se obtiene la información del PFS
        InfoPfs oInfoPfsDatos = lconsultasPfs.consultaDatosPersonalesPfs(iip, isu, oInfoPfs);
        if (myLog.isDebugEnabled()) {
          myLog.debug("PFS consultado" + oInfoPfsDatos);
        }

        // Se Crea el objeto  FachadaDemanda
        ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
        // These stay null unless the demand exists locally and no error is recorded. If the person
        // does not exist, nothing is added to the map, not even an error code.
        InfoDem oInfoDemDatos = null;
        TreeMap lHistoriales = null;
        HashMap hResult;
        InfoError oInfoErrorCons;

        // Si existe la persona
        if (oInfoPfsDatos.getExiste()) {

          // Si existe la demanda en local
          if (ejbFachadaDem.existeLocal( (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),
              (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
              (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"),
              isu, iip.getModulo(), iip.getProceso())) {
            if (myLog.isDebugEnabled()) {
              myLog.debug("Existe en Local");
            }

            // Se obtiene los historiales de la demanda existente
            hResult = consultarHistorialesDemIden(iip, isu, sc, sTipDoc, sNumDoc, sLetDoc,
                aTipoHist, oFecIni, oFecFin);

            if (myLog.isDebugEnabled()) {
              myLog.debug("Se ha realizado la consulta");
            }

            // Errors from the history query are merged into the errors already held. Any earlier
            // error, including one already in iip's map, also keeps the results out of hmDatos.
            oInfoErrorCons = (InfoError) hResult.get("infoError");
            oInfoError.putAll(oInfoErrorCons);

            // si no hay error
            if (oInfoError == null || oInfoError.isEmpty()) {
              // guardo los historiales de las demandas
              lHistoriales = (TreeMap) hResult.get("historiales");
              if (myLog.isDebugEnabled()) {
                myLog.debug("existe el historial");
              }

              // guardo los datos de la demanda
              oInfoDemDatos = (InfoDem) hResult.get("infoDem");
              if (myLog.isDebugEnabled()) {
                myLog.debug("Existe la demanda");
              }
              // "infoPfs", "infoDem" and "historiales" are set only on this error-free path. In
              // every other case the caller gets just "infoError".
              hmDatos.put("infoPfs", oInfoPfsDatos);
              hmDatos.put("infoDem", oInfoDemDatos);
              hmDatos.put("historiales", lHistoriales);
            } // fin if(oInfoError == null || oInfoError.isEmpty())

          } else { // La demanda no existe
            myLog.warn("La demanda no existe en local");
            oInfoError.addError("ERDEM0081"); // La Demanda no existe
          }

        }

      } catch (Exception e) {
        myLog.error(
            "obtenerHistorialCompletoDemInscrita(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc, String sTipDoc, String sNumDoc, String sLetDoc, HashMap aTipoHist, Fecha oFecIni, Fecha oFecFin). Excepción.\n sTipDoc:" +
            sTipDoc + "\n sNumDoc:" + sNumDoc + "\n sLetDoc:" + sLetDoc + "\n aTipoHist:" +
            aTipoHist + "\n oFecIni:" + oFecIni + "\n oFecFin:" + oFecFin, e);
        // Any exception inside the try is logged and becomes error ERDEM0002 under "CAM_ERR"
        // instead of being rethrown. Exceptions raised before the try, such as from iip, still
        // propagate.
        oInfoError.addError("CAM_ERR", "ERDEM0002");
      } finally {
        // The facade is removed whether or not the queries fail. The null check covers exceptions
        // thrown before the facade was obtained.
        if (ejbFachadaDem != null) {
          ejbFachadaDem.remove();
        }
      }
    }
    else { // No se han indicado tipos de historiales
      myLog.warn("No se ha indicado los tipos de historiales requeridos");
      // A null or empty aTipoHist skips every lookup, so only this error is returned.
      oInfoError.addError("ERDEM0190"); // No se han indicado tipos de historiales
    }

    // Se rellena el HashMap
    hmDatos.put("infoError", oInfoError);

    if (myLog.isDebugEnabled()) {
      myLog.debug("END obtenerHistorialCompletoDemInscrita()");
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("hmDatos" + hmDatos);
    }

    return hmDatos;
  }

}

// Stand-in for the demand module's public services server: inscription, modification and situation change on behalf of other systems.
package net.servicios.pub.servidor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.SessionContext;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.util.DeepClone;
import net.zalritra.dem.SrvInscripcionAbreviada;
import net.zalritra.dem.SrvModificar;

public class SrvServiciosDem {
  private final InterfaceInfoProceso iip;
  private final InterfaceSesionUsuario isu;
  private final SessionContext sc;

  public SrvServiciosDem(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc) {
    this.iip = iip;
    this.isu = isu;
    this.sc = sc;
  }

  /**
   * Change of administrative situation, as the situation change's CONSULTA and CAMBIO_SIT_ADM do,
   * of the demand of the document in data (CAM_PFS_TIP_DOC/NUM_DOC/LET_DOC) to the situation,
   * cause and dates of data (CAM_DEM_COD_SIT_ACT, CAM_DEM_CAU_SIT_ACT, CAM_DEM_FEC_REA_CAU_SAD,
   * CAM_DEM_FEC_FIN_SUS; the real date of the cause defaults to today). The answer as
   * consultaDemPerModificacio's.
   */
  public Map cambioSituacionAdministrativa(Map data) {
    InfoPfs filtro = new InfoPfs();
    for (String campo : new String[] {"CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) filtro.put(campo, data.get(campo));
    HashMap datos = new HashMap();
    datos.put("infoPfs", filtro);
    InterfaceInfoProceso consulta = ejecuta("CAMBIO_SITUACION", "CONSULTA", datos);
    if (!consulta.getMapaMsgErrores().isEmpty()) return respuesta(consulta);
    Map consultado = (Map) consulta.getDatos().get(0);
    InfoDem dem = (InfoDem) consultado.get("infoDem");
    String hoy = net.intermediacion.clases.fecha.Fecha.getFechaHoy();
    dem.put("CAM_DEM_COD_SIT_ACT_NUE", data.get("CAM_DEM_COD_SIT_ACT"));
    dem.put("CAM_DEM_CAU_SIT_ACT_NUE", data.get("CAM_DEM_CAU_SIT_ACT"));
    dem.put("CAM_DEM_FEC_INI_SAD_NUE", hoy);
    dem.put("CAM_DEM_FEC_INI_CAU_SAD_NUE", hoy);
    dem.put("CAM_DEM_FEC_REA_CAU_SAD_NUE", data.get("CAM_DEM_FEC_REA_CAU_SAD") == null ? hoy : data.get("CAM_DEM_FEC_REA_CAU_SAD"));
    dem.put("CAM_DEM_FEC_FIN_SUS_NUE", data.get("CAM_DEM_FEC_FIN_SUS"));
    HashMap cambio = new HashMap();
    cambio.put("infoPfs", consultado.get("infoPfs"));
    cambio.put("infoDem", dem);
    return respuesta(ejecuta("CAMBIO_SITUACION", "CAMBIO_SIT_ADM", cambio));
  }

  /**
   * The demand to modify, consulted as the modification's CONSULTA does (by document, or by person
   * code without one): its datos (infoPfs, infoDem...) and, when there are any, ERRORES
   * {ERRORES: codes} and INFORMATIUS {ERRORES: the informative messages}.
   */
  public Map consultaDemPerModificacio(String perCod, String tipoDoc, String numDoc, String letDoc) {
    InfoPfs filtro = new InfoPfs();
    filtro.put("CAM_PFS_COD", perCod);
    filtro.put("CAM_PFS_TIP_DOC", tipoDoc);
    filtro.put("CAM_PFS_NUM_DOC", numDoc);
    filtro.put("CAM_PFS_LET_DOC", letDoc);
    HashMap datos = new HashMap();
    datos.put("infoPfs", filtro);
    InterfaceInfoProceso resultado = ejecuta("MODIFICAR", "CONSULTA", datos);
    return respuesta(resultado);
  }

  /**
   * Abbreviated inscription, as the abbreviated inscription's ALTA does, of the person (CAM_PFS_...,
   * AGR_PFS_... of data) and demand (the rest, with the person's document) of data; a person on
   * file is kept and modified. The answer as consultaDemPerModificacio's.
   */
  public Map inscripcionDemABR(Map data) {
    InfoPfs pfs = new InfoPfs();
    InfoDem dem = new InfoDem();
    for (Object o : data.entrySet()) {
      Map.Entry e = (Map.Entry) o;
      String clave = String.valueOf(e.getKey());
      if (clave.startsWith("CAM_PFS_") || clave.startsWith("AGR_PFS_")) pfs.put(clave, e.getValue());
      else dem.put(clave, e.getValue());
    }
    for (String campo : new String[] {"CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC"}) dem.put(campo, pfs.get(campo));
    InfoPfs anterior;
    boolean cancelada;
    try {
      anterior = new EJBFachadaPersonaFisica().consultaPersonaFisicaCompleta(isu, (String) pfs.get("CAM_PFS_TIP_DOC"),
          (String) pfs.get("CAM_PFS_NUM_DOC"), (String) pfs.get("CAM_PFS_LET_DOC"));
      cancelada = "N".equals(new EJBFachadaDemanda().consultarLocal((String) pfs.get("CAM_PFS_TIP_DOC"), (String) pfs.get("CAM_PFS_NUM_DOC"),
          (String) pfs.get("CAM_PFS_LET_DOC"), isu, false, null, null).get("CAM_DEM_EST_DEM"));
    } catch (DatosException e) {
      HashMap errores = new HashMap();
      errores.put("ERRORES", new ArrayList(java.util.Collections.singletonList("ERDEM0002")));
      HashMap respuesta = new HashMap();
      respuesta.put("ERRORES", errores);
      return respuesta;
    }
    if (!anterior.getExiste()) anterior = new InfoPfs();
    else pfs.put("CAM_PFS_COD", anterior.get("CAM_PFS_COD"));
    HashMap datos = new HashMap();
    datos.put("infoPfs", pfs);
    datos.put("infoPfs_ant", anterior);
    datos.put("infoDem", dem);
    datos.put("contemplarAdv", "N");
    datos.put("esCancelada", Boolean.valueOf(cancelada));
    return respuesta(ejecuta("INSCRIPCION_ABREVIADA", "ALTA", datos));
  }

  /** Runs the process's step on a request of its own with the same session, in the running transaction. */
  private InterfaceInfoProceso ejecuta(String proceso, String clave, HashMap datos) {
    InfoProceso ip = new InfoProceso(iip.getModulo(), proceso, iip.getAccion(), clave, iip.getInterfaceTV());
    ip.addDatos(datos);
    if (proceso.equals("CAMBIO_SITUACION")) return new net.zalritra.dem.SrvCambioSituacion(ip, isu, sc).realizaAccion();
    return proceso.equals("MODIFICAR") ? new SrvModificar(ip, isu).realizaAccion() : new SrvInscripcionAbreviada(ip, isu).realizaAccion();
  }

  /** The step's datos, with ERRORES {ERRORES: codes} and INFORMATIUS {ERRORES: messages} when there are any. */
  private static Map respuesta(InterfaceInfoProceso resultado) {
    HashMap respuesta = new HashMap();
    if (!resultado.getDatos().isEmpty()) respuesta.putAll((Map) resultado.getDatos().get(0));
    if (!resultado.getMapaMsgErrores().isEmpty()) {
      HashMap errores = new HashMap();
      errores.put("ERRORES", new ArrayList(resultado.getMapaMsgErrores().getCodigosErrores()));
      respuesta.put("ERRORES", errores);
    }
    if (!resultado.getMapaMsgInformativos().isEmpty()) {
      HashMap informativos = new HashMap();
      informativos.put("ERRORES", resultado.getMapaMsgInformativos());
      respuesta.put("INFORMATIUS", informativos);
    }
    return respuesta;
  }

  /**
   * Modification, as the modification's MODIFICACION does, of the consulted demand (mConsDem) with
   * the demand fields and lists (CAM_DEM_..., AGR_DEM_...) of mapAltresCamps; the answer as
   * consultaDemPerModificacio's.
   */
  public Map modifDemAltresCamps(Map mapAltresCamps, Map mConsDem, Map mNiv) {
    InfoDem anterior = (InfoDem) mConsDem.get("infoDem");
    InfoDem nueva = DeepClone.clone(anterior);
    for (Object o : mapAltresCamps.entrySet()) {
      Map.Entry e = (Map.Entry) o;
      String clave = String.valueOf(e.getKey());
      if (clave.startsWith("CAM_DEM_") || clave.startsWith("AGR_DEM_")) nueva.put(clave, e.getValue());
    }
    HashMap datos = new HashMap();
    datos.put("infoPfs", mConsDem.get("infoPfs"));
    datos.put("infoPfs_ant", DeepClone.clone((InfoPfs) mConsDem.get("infoPfs")));
    datos.put("infoDem", nueva);
    datos.put("infoDem_ant", anterior);
    datos.put("contemplarAdv", "N");
    datos.put("origenProceso", "MODIFICAR");
    datos.put("facturable", "N");
    return respuesta(ejecuta("MODIFICAR", "MODIFICACION", datos));
  }
}

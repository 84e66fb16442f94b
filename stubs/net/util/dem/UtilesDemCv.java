// Stand-in for the framework's CV report helper: builds the CV report data from the people, their demands and services.
package net.util.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoError;

public class UtilesDemCv {
  /**
   * DATOS: one row per person (person and demand fields) with the received services under
   * SERVICIOS; PARAMETROS: the entity, the issuing entity id (CAM_ID_ENT_GES) and the date.
   */
  public static HashMap generarDatosCV(List aInfoPfs, List aInfoDem, List aListaInfoSerRec, InfoError oInfoError, InterfaceSesionUsuario m_isu, String idEntidadGestora, String fecha, HashMap m_oInfoEntidad) {
    ArrayList datos = new ArrayList();
    for (int i = 0; i < aInfoPfs.size(); i++) {
      HashMap fila = DatosInforme.fila((Map) aInfoPfs.get(i), i < aInfoDem.size() ? (Map) aInfoDem.get(i) : null);
      fila.put("SERVICIOS", aListaInfoSerRec);
      datos.add(fila);
    }
    HashMap parametros = DatosInforme.parametros(fecha, m_oInfoEntidad);
    parametros.put("CAM_ID_ENT_GES", idEntidadGestora);
    return DatosInforme.resultado(datos, parametros);
  }
}

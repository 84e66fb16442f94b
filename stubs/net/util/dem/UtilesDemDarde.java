// Stand-in for the framework's DARDE (demand registration document) report helper: builds the report data of each demand that has a DARDE model.
package net.util.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoDem;

public class UtilesDemDarde {
  /**
   * The three data lists and the model and fingerprint lists are aligned by position. A demand
   * with a model gets a DATOS row (entity, person and demand fields, modeloDarde, huellaDarde),
   * its model in PLANTILLAS and the result IRDEM0021 in lErr; one without gets its first own
   * error (ERDEM0002 when it has none) in lErr. PARAMETROS holds the date and the two
   * demand-service link settings.
   */
  public static Map generarDatosDARDE(ArrayList aListaInfoDem, ArrayList aListaInfoPfs, ArrayList aListaInfoEntGes, List aListaModelosDarde, List aListaHuellasDarde, String fecha, String vincNomDemSer, String vincDifDemSer, InterfaceSesionUsuario m_isu, List lErr) {
    ArrayList datos = new ArrayList();
    ArrayList plantillas = new ArrayList();
    for (int i = 0; i < aListaInfoDem.size(); i++) {
      InfoDem oInfoDem = (InfoDem) aListaInfoDem.get(i);
      Object modelo = i < aListaModelosDarde.size() ? aListaModelosDarde.get(i) : null;
      if (modelo == null) {
        lErr.add(oInfoDem.getErrores().isEmpty() ? "ERDEM0002" : oInfoDem.getErrores().get(0));
        continue;
      }
      HashMap fila = DatosInforme.fila((Map) aListaInfoEntGes.get(i), (Map) aListaInfoPfs.get(i), oInfoDem);
      fila.put("modeloDarde", modelo);
      fila.put("huellaDarde", aListaHuellasDarde.get(i));
      datos.add(fila);
      plantillas.add(modelo);
      lErr.add("IRDEM0021");
    }
    HashMap parametros = DatosInforme.parametros(fecha, null);
    parametros.put("vincNomDemSer", vincNomDemSer);
    parametros.put("vincDifDemSer", vincDifDemSer);
    HashMap resultado = DatosInforme.resultado(datos, parametros);
    resultado.put("PLANTILLAS", plantillas);
    return resultado;
  }
}

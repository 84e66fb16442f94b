// Stand-in for the framework's occupational-training data object: a map keyed CAM_DEM_... with its competence units under AGR_DEM_UNI_COM.
package net.obj;

import java.util.ArrayList;
import java.util.List;

public class InfoForOcu extends InfoBase {
  public ArrayList getUnidadesCompetencia() {
    return getLista("AGR_DEM_UNI_COM");
  }

  public void setUnidadesCompetencia(List unidades) {
    putLista("AGR_DEM_UNI_COM", unidades);
  }
}

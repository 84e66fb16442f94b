// Stand-in for the framework's managing-entity data object: a map keyed CAM_SEG_... with its calendar, validity, suspension and closing-day rows.
package net.obj;

import java.util.ArrayList;
import java.util.List;

public class InfoEntidad extends InfoBase {
  public InfoEntidad() {
  }

  public InfoEntidad(String idEntidad) {
    put("CAM_SEG_ETG_ID", idEntidad);
  }

  public ArrayList getCalendarioEntidadGestora() {
    return getLista("AGR_SEG_CAL_ENT_GES");
  }

  public void setCalendarioEntidadGestora(List calendario) {
    putLista("AGR_SEG_CAL_ENT_GES", calendario);
  }

  public ArrayList getDatosVigenciaEntidadesGestora() {
    return getLista("AGR_SEG_DAT_VIG_ENT_GES");
  }

  public ArrayList getDatosSuspensionEntidadesGestora() {
    return getLista("AGR_SEG_DAT_SUS_ENT_GES");
  }

  public ArrayList getCierreEntidadesGestoras() {
    return getLista("AGR_SEG_CIE_ENT_GES");
  }
}

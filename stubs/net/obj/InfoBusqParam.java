// Stand-in for the framework's parameterised search: its id and the result rows (each with PER_COD).
package net.obj;

import java.util.ArrayList;

public class InfoBusqParam extends InfoBase {
  public String getIdBusquedaParam() {
    return getString("CAM_BUS_PAR_ID");
  }

  public ArrayList getResultadosBusquedasParam() {
    return getLista("AGR_BUS_PAR_RES");
  }
}

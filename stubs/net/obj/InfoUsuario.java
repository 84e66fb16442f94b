// Stand-in for the framework's user (interviewer, tutor) data object: a map keyed CAM_SEG_USR_... with its calendar and position rows.
package net.obj;

import java.util.ArrayList;
import java.util.List;

public class InfoUsuario extends InfoBase {
  public InfoUsuario() {
  }

  public InfoUsuario(String idUsuario) {
    put("CAM_SEG_USR_ID", idUsuario);
  }

  public String getUsrID() {
    return getString("CAM_SEG_USR_ID");
  }

  public ArrayList getCalendarioEntrevistador() {
    return getLista("AGR_SEG_USUA_CALE_ENTR");
  }

  public void setCalendarioEntrevistador(List calendario) {
    putLista("AGR_SEG_USUA_CALE_ENTR", calendario);
  }

  /** Positions held (rows CAM_SEG_USU_CARG_COD). */
  public ArrayList getOcupacionesUsuarios() {
    return getLista("AGR_SEG_USU_CARG");
  }
}

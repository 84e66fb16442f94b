// Stand-in for the data tier's user record (one user, or none) and its tutor assignments.
package local.datos;

import java.math.BigDecimal;
import java.util.ArrayList;
import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoMensaje;
import net.obj.InfoUsuario;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;

public class SiUsuario {
  /** The user's row (tutor/interviewer data), or null when there is none or none was asked for. */
  private java.util.HashMap usuario;

  public SiUsuario() {
  }

  public SiUsuario(BigDecimal idUsuario) throws ItinerarisException {
    usuario = idUsuario == null ? null : DatosTutores.tutor(idUsuario.toPlainString());
  }

  /**
   * Ends today the current assignments of the list (CAM_PFS_COD, CAM_PFS_COD_COL_PRO) and, with a
   * message, notifies them (RELACIO) to its addressees' agenda. 1 when done.
   */
  public int borrarTutorsExpirats(ArrayList relacioTutors, InfoMensaje infoMensaje, InterfaceSesionUsuario isu) {
    StringBuilder relacio = new StringBuilder();
    for (Object o : relacioTutors) {
      java.util.Map t = (java.util.Map) o;
      DatosTutores.cierra((String) t.get("CAM_PFS_COD"), (String) t.get("CAM_PFS_COD_COL_PRO"), isu == null ? null : isu.getIdUsuario());
      relacio.append(t.get("CAM_SEG_USU_TIP_DOC")).append('-').append(t.get("CAM_SEG_USU_NUM_DOC")).append('-').append(t.get("CAM_SEG_USU_LET_DOC"))
          .append(" / ").append(t.get("CAM_PFS_COD")).append(' ').append(t.get("CAM_PFS_COD_COL_PRO")).append('\n');
    }
    if (infoMensaje != null) {
      infoMensaje.addParametroTexto("TOTAL", String.valueOf(relacioTutors.size()));
      infoMensaje.addParametroTexto("RELACIO", relacio.toString());
      new net.intermediacion.agenda.FachadaAgenda(isu, infoMensaje).enviarMensaje(false);
    }
    return 1;
  }

  /** The id of the user with that identity document, or null. */
  public Long consultaIdPerDni(String tipDoc, String numDoc, String letDoc) throws ItinerarisException {
    java.util.List<java.util.HashMap> f = DatosTutores.filas("SELECT CAM_SEG_USR_ID FROM SEG_ENTREVISTADOR WHERE CAM_SEG_USR_TIP_DOC = ? AND CAM_SEG_NUM_DOC = ? AND CAM_SEG_LET_DOC = ?", tipDoc, numDoc, letDoc);
    return f.isEmpty() ? null : Long.valueOf((String) f.get(0).get("CAM_SEG_USR_ID"));
  }

  /** The current assignments whose tutor's post or protected collective has already ended. */
  public ArrayList consultaTutorsExpirats() {
    return asignacionesQueVencen(Long.MIN_VALUE, -1);
  }

  /**
   * The current assignments whose tutor's post or protected collective ends within the next dies
   * days (today included), with the days left: CAM_SEG_USU_FEC_FIN (collective) and
   * CAM_SEG_USU_FEC_FIN_DES (post).
   */
  public ArrayList consultaTutorsQExpiren(int dies) {
    return asignacionesQueVencen(0, dies);
  }

  private static ArrayList asignacionesQueVencen(long desde, long hasta) {
    ArrayList res = new ArrayList();
    for (java.util.HashMap a : DatosTutores.filas("SELECT A.CAM_PFS_COD, A.CAM_PFS_COD_COL_PRO, A.CAM_DEM_TCP_ID_TUT, R.CAM_SEG_USR_TIP_DOC, R.CAM_SEG_NUM_DOC,"
        + " R.CAM_SEG_LET_DOC, R.CAM_SEG_USR_FEC_FIN_VIG_CAR, C.CAM_SEG_USU_FEC_FIN FROM DEM_TUTOR_COL_PROT A"
        + " JOIN SEG_ENTREVISTADOR R ON R.CAM_SEG_USR_ID = A.CAM_DEM_TCP_ID_TUT"
        + " LEFT JOIN SEG_TUTOR_COL_PRO C ON C.CAM_SEG_USR_ID = A.CAM_DEM_TCP_ID_TUT AND C.CAM_PFS_COD_COL_PRO = A.CAM_PFS_COD_COL_PRO"
        + " WHERE A.CAM_DEM_TCP_DAT_FI IS NULL ORDER BY A.CAM_DEM_TCP_ID_TUT, A.CAM_PFS_COD")) {
      String finCar = (String) a.get("CAM_SEG_USR_FEC_FIN_VIG_CAR");
      String finCol = (String) a.get("CAM_SEG_USU_FEC_FIN");
      Long diasCar = finCar == null ? null : Long.valueOf(DatosTutores.diasHasta(finCar));
      Long diasCol = finCol == null ? null : Long.valueOf(DatosTutores.diasHasta(finCol));
      boolean vence = (diasCar != null && diasCar.longValue() >= desde && diasCar.longValue() <= hasta)
          || (diasCol != null && diasCol.longValue() >= desde && diasCol.longValue() <= hasta);
      if (!vence) continue;
      java.util.HashMap t = new java.util.HashMap();
      t.put("CAM_SEG_USR_ID", a.get("CAM_DEM_TCP_ID_TUT"));
      t.put("CAM_SEG_USU_TIP_DOC", a.get("CAM_SEG_USR_TIP_DOC"));
      t.put("CAM_SEG_USU_NUM_DOC", a.get("CAM_SEG_NUM_DOC"));
      t.put("CAM_SEG_USU_LET_DOC", a.get("CAM_SEG_LET_DOC"));
      t.put("CAM_PFS_COD", a.get("CAM_PFS_COD"));
      t.put("CAM_PFS_COD_COL_PRO", a.get("CAM_PFS_COD_COL_PRO"));
      if (diasCol != null && diasCol.longValue() >= 0) t.put("CAM_SEG_USU_FEC_FIN", diasCol.toString());
      if (diasCar != null && diasCar.longValue() >= 0) t.put("CAM_SEG_USU_FEC_FIN_DES", diasCar.toString());
      res.add(t);
    }
    return res;
  }

  /** The user's data (CAM_SEG_USR_..., its entity in CAM_SEG_USR_ETG_ID); one that does not exist if there is none. */
  public InfoUsuario getInfoBase() throws ItinerarisException {
    InfoUsuario info = new InfoUsuario();
    if (usuario != null) {
      info.putAll(usuario);
      info.setExiste(true);
    }
    return info;
  }
}

// Stand-in for the data tier's users: interviewers' calendars and tutors.
package local.datos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.demanda.local.DireccionamientosBD;
import net.obj.InfoUsuario;

public class Usuarios {
  public void borrarEntrMantenimientoCalendario(InfoUsuario oInfoUsuAux, InterfaceSesionUsuario m_isu) {
    DatosCalendario.grabaSlotsEntrevistador(oInfoUsuAux, true, false);
  }

  /** Valid tutor users with no protected collective: they may tutor non-confidential persons of any. */
  public List<HashMap<String, String>> consultaTutorsNoProt(String coleProt, String filtro) {
    return DatosTutores.tutores(coleProt, false);
  }

  public ArrayList consultarCalendarioEntrevistadoresEntidadGestora(String sIdEntidad, String fechaInicio, String fechaFin, InterfaceSesionUsuario m_isu) {
    return DatosCalendario.entrevistadoresEG(sIdEntidad, fechaInicio, fechaFin, false);
  }

  public ArrayList consultarCalendarioEntrevistadoresTutores(String idEntidad, String fechaInicio, String fechaFin, InterfaceSesionUsuario m_isu) {
    return DatosCalendario.entrevistadoresEG(idEntidad, fechaInicio, fechaFin, true);
  }

  public InfoUsuario consultarEntrMantenimientoCalendario(String tipoDoc, String numDoc, String letraDoc, String idEntidad, String fechaInicio, String fechaFin, InterfaceSesionUsuario m_isu) {
    // The interviewer of the entity with this document, with its slots in the period; null if there is none.
    List<HashMap> f = DatosCalendario.filas(DatosCalendario.CAMPOS_USR + "WHERE R.CAM_SEG_USR_TIP_DOC = ? AND R.CAM_SEG_NUM_DOC = ?"
        + " AND COALESCE(R.CAM_SEG_LET_DOC, '') = COALESCE(?, '') AND R.CAM_SEG_USR_ETG_ID = ?", tipoDoc, numDoc, letraDoc, idEntidad);
    if (f.isEmpty()) return null;
    InfoUsuario u = DatosCalendario.entrevistador(f.get(0));
    u.setCalendarioEntrevistador(DatosCalendario.calendarioEntrevistador(u.getUsrID(), fechaInicio, fechaFin));
    return u;
  }

  public void decrementarNumEntrevistasEntrevistador(String entrev, String fechaCita, int i2, InterfaceSesionUsuario oSesionUsuario) {
    DatosCalendario.ejecuta("UPDATE SEG_CAL_ENTREVISTADOR SET CAM_SEG_USR_ENT_ASI = COALESCE(CAM_SEG_USR_ENT_ASI, 0) - ? WHERE CAM_SEG_USR_ID = ? AND CAM_SEG_USR_FEC_CAL = ?",
        i2, entrev, DireccionamientosBD.momento(fechaCita));
  }

  public InfoUsuario getInfoUsuario(BigDecimal bdIdUser) {
    // The interviewer with this id; an InfoUsuario with only the id when there is none.
    List<HashMap> f = DatosCalendario.filas(DatosCalendario.CAMPOS_USR + "WHERE R.CAM_SEG_USR_ID = ?", bdIdUser == null ? null : bdIdUser.toPlainString());
    if (f.isEmpty()) return new InfoUsuario(bdIdUser == null ? null : bdIdUser.toPlainString());
    return DatosCalendario.entrevistador(f.get(0));
  }

  /** Valid tutor users of the protected collective (of any when null). */
  public List<HashMap<String, String>> getTutoresColectivoProtegido(String coleProt) {
    return DatosTutores.tutores(coleProt, true);
  }

  public void insertarEntrMantenimientoCalendario(InfoUsuario oInfoUsuAux, InterfaceSesionUsuario m_isu) {
    DatosCalendario.grabaSlotsEntrevistador(oInfoUsuAux, false, true);
  }

  public void modificarEntrMantenimientoCalendario(InfoUsuario oInfoUsuAux, InterfaceSesionUsuario m_isu) {
    DatosCalendario.grabaSlotsEntrevistador(oInfoUsuAux, false, true);
  }
}

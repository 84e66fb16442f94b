// Stand-in for the data tier's users: interviewers' calendars and tutors.
package local.datos;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoUsuario;

public class Usuarios {
  public void borrarEntrMantenimientoCalendario(InfoUsuario oInfoUsuAux, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Usuarios.borrarEntrMantenimientoCalendario");
  }

  public List<HashMap<String, String>> consultaTutorsNoProt(String coleProt, String filtro) {
    throw new UnsupportedOperationException("Usuarios.consultaTutorsNoProt");
  }

  public ArrayList consultarCalendarioEntrevistadoresEntidadGestora(String sIdEntidad, String fechaInicio, String fechaFin, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Usuarios.consultarCalendarioEntrevistadoresEntidadGestora");
  }

  public ArrayList consultarCalendarioEntrevistadoresTutores(String idEntidad, String fechaInicio, String fechaFin, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Usuarios.consultarCalendarioEntrevistadoresTutores");
  }

  public InfoUsuario consultarEntrMantenimientoCalendario(String tipoDoc, String numDoc, String letraDoc, String idEntidad, String fechaInicio, String fechaFin, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Usuarios.consultarEntrMantenimientoCalendario");
  }

  public void decrementarNumEntrevistasEntrevistador(String entrev, String fechaCita, int i2, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("Usuarios.decrementarNumEntrevistasEntrevistador");
  }

  public InfoUsuario getInfoUsuario(BigDecimal bdIdUser) {
    throw new UnsupportedOperationException("Usuarios.getInfoUsuario");
  }

  public List<HashMap<String, String>> getTutoresColectivoProtegido(String coleProt) {
    throw new UnsupportedOperationException("Usuarios.getTutoresColectivoProtegido");
  }

  public void insertarEntrMantenimientoCalendario(InfoUsuario oInfoUsuAux, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Usuarios.insertarEntrMantenimientoCalendario");
  }

  public void modificarEntrMantenimientoCalendario(InfoUsuario oInfoUsuAux, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Usuarios.modificarEntrMantenimientoCalendario");
  }
}

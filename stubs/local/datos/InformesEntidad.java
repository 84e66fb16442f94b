// Stand-in for the data tier's managing-entity reports.
package local.datos;

import java.util.ArrayList;
import local.seguridad.InterfaceSesionUsuario;

public class InformesEntidad {
  public ArrayList consultarInformeCriterioAreaConocimineto(String areaCon, String fechaIni, String fechaFin, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("InformesEntidad.consultarInformeCriterioAreaConocimineto");
  }

  public ArrayList consultarInformeCriterioDemandaEspecial(boolean bIndDifIns, boolean bDisc, boolean bColEsp, boolean bOtro, String demEsp, String fechaIni, String fechaFin, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("InformesEntidad.consultarInformeCriterioDemandaEspecial");
  }

  public ArrayList consultarInformeCriterioSectorProfesional(String sectPro, String fechaIni, String fechaFin, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("InformesEntidad.consultarInformeCriterioSectorProfesional");
  }

  public ArrayList consultarInformeEntidadesConCalendario(ArrayList salida, String fInicio, String fFin, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("InformesEntidad.consultarInformeEntidadesConCalendario");
  }

  public ArrayList consultarInformeEntidadesCriterioProx(String modulo, ArrayList codPostales, boolean bOtro, String fechaIni, String fechaFin, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("InformesEntidad.consultarInformeEntidadesCriterioProx");
  }
}

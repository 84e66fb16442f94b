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
    // The entities of the list (ids) that have calendar slots between the dates: each with its data, those slots and
    // the totals of interviews (CAM_SEG_ENT_MAX, CAM_SEG_ENT_ASI) over them.
    ArrayList res = new ArrayList();
    for (Object id : salida) {
      if (id == null) continue;
      net.obj.InfoEntidad ent = DatosCalendario.entidad(id);
      java.util.ArrayList cal = DatosCalendario.calendarioEG(id.toString(), fInicio, fFin);
      if (!ent.getExiste() || cal.isEmpty()) continue;
      int max = 0;
      int asi = 0;
      for (Object o : cal) {
        java.util.Map s = (java.util.Map) o;
        Integer m = DatosCalendario.entero(s.get("CAM_SEG_ENT_MAX"));
        Integer a = DatosCalendario.entero(s.get("CAM_SEG_ENT_ASI"));
        max += m == null ? 0 : m;
        asi += a == null ? 0 : a;
      }
      ent.setCalendarioEntidadGestora(cal);
      ent.put("CAM_SEG_ENT_MAX", String.valueOf(max));
      ent.put("CAM_SEG_ENT_ASI", String.valueOf(asi));
      res.add(ent);
    }
    return res;
  }

  public ArrayList consultarInformeEntidadesCriterioProx(String modulo, ArrayList codPostales, boolean bOtro, String fechaIni, String fechaFin, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("InformesEntidad.consultarInformeEntidadesCriterioProx");
  }
}

// Stand-in for the data tier's managing-entity reports.
package local.datos;

import java.util.ArrayList;
import local.seguridad.InterfaceSesionUsuario;

public class InformesEntidad {
  public ArrayList consultarInformeCriterioAreaConocimineto(String areaCon, String fechaIni, String fechaFin, InterfaceSesionUsuario oSesionUsuario) {
    return DatosCalendario.conCalendario(DatosCalendario.entidadesDireccionamiento(DatosCalendario.POR_CRITERIO,
        java.util.Arrays.asList("CAM_DEM_COD_ARE", areaCon), Integer.MAX_VALUE, null, null), fechaIni, fechaFin);
  }

  public ArrayList consultarInformeCriterioDemandaEspecial(boolean bIndDifIns, boolean bDisc, boolean bColEsp, boolean bOtro, String demEsp, String fechaIni, String fechaFin, InterfaceSesionUsuario oSesionUsuario) {
    // Difficult insertion, disability (demEsp) or special collective (demEsp), whichever flags are set; bOtro: none of them.
    java.util.List cond = new ArrayList();
    java.util.List params = new ArrayList();
    if (bIndDifIns) { cond.add(DatosCalendario.POR_CRITERIO); params.add("DIF_INS"); params.add("S"); }
    if (bDisc) { cond.add(DatosCalendario.POR_CRITERIO); params.add("CAM_DEM_COD_DIS"); params.add(demEsp); }
    if (bColEsp) { cond.add(DatosCalendario.POR_CRITERIO); params.add("CAM_DEM_COD_COL_ESP"); params.add(demEsp); }
    if (cond.isEmpty()) return new ArrayList();
    return DatosCalendario.conCalendario(DatosCalendario.entidadesDireccionamiento("(" + String.join(" OR ", cond) + ")", params,
        Integer.MAX_VALUE, null, null), fechaIni, fechaFin);
  }

  public ArrayList consultarInformeCriterioSectorProfesional(String sectPro, String fechaIni, String fechaFin, InterfaceSesionUsuario oSesionUsuario) {
    return DatosCalendario.conCalendario(DatosCalendario.entidadesDireccionamiento(DatosCalendario.POR_CRITERIO,
        java.util.Arrays.asList("CAM_DEM_SEC_PRO", sectPro), Integer.MAX_VALUE, null, null), fechaIni, fechaFin);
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
    // The entities at one of the postal codes with calendar between the dates.
    if (codPostales == null || codPostales.isEmpty()) return new ArrayList();
    return DatosCalendario.conCalendario(DatosCalendario.entidadesDireccionamiento("C.CAM_SEG_ETG_COD_POS IN (" + DatosCalendario.marcas(codPostales.size()) + ")",
        codPostales, Integer.MAX_VALUE, null, null), fechaIni, fechaFin);
  }
}

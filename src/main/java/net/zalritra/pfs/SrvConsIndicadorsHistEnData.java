package net.zalritra.pfs;

import java.util.HashMap;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import org.apache.log4j.Logger;

/**
 * PFS / CONSULTA_INDI_HIST_EN_DATA: indicadores de una persona (nivel académico, residencia,
 * situación laboral, prestación, tiempo en desempleo...) tal como estaban en una fecha.
 * Entrada en datos(0): la persona (CAM_PFS_COD o CAM_PFS_TIP_DOC/NUM_DOC/LET_DOC) y la fecha
 * CAM_DATA_CONSULTA. Salida: el mapa de indicadores en datos(1); sin indicadores no se añade nada.
 */
public class SrvConsIndicadorsHistEnData implements InterfaceAcciones {
  static Logger myLog = Logger.getLogger(SrvConsIndicadorsHistEnData.class);

  private final InterfaceInfoProceso m_iip;
  private final InterfaceSesionUsuario m_isu;

  public SrvConsIndicadorsHistEnData(InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {
    this.m_iip = iip;
    this.m_isu = isu;
  }

  public InterfaceInfoProceso realizaAccion() {
    Map hDatos = (Map) m_iip.getDatos(0);
    String fecha = (String) hDatos.get("CAM_DATA_CONSULTA");
    if (fecha == null || (hDatos.get("CAM_PFS_COD") == null && hDatos.get("CAM_PFS_NUM_DOC") == null)) {
      m_iip.getMapaMsgErrores().addError("ERPFS0049");
      return m_iip;
    }
    HashMap indicadores = consultaIndicadores(hDatos, fecha);
    if (indicadores != null && !indicadores.isEmpty()) m_iip.addDatos(indicadores);
    return m_iip;
  }

  /** Lectura de los indicadores históricos de la persona en la fecha. */
  private HashMap consultaIndicadores(Map persona, String fecha) {
    // La persona y su demanda tal como constan: residencia, nivel académico, discapacidad,
    // nacimiento; situación laboral y administrativa, última inscripción, si era demandante no
    // ocupado en la fecha (CAM_ES_DONO), exclusión social, prestación y días en desempleo hasta
    // la fecha. null si la persona no existe.
    try {
      net.intermediacion.personaFisica.EJBFachadaPersonaFisica fpf = new net.intermediacion.personaFisica.EJBFachadaPersonaFisica();
      net.obj.InfoPfs pfs = persona.get("CAM_PFS_COD") != null ? fpf.consultaPersonaFisicaCompleta(m_isu, (String) persona.get("CAM_PFS_COD"))
          : fpf.consultaPersonaFisicaCompleta(m_isu, (String) persona.get("CAM_PFS_TIP_DOC"), (String) persona.get("CAM_PFS_NUM_DOC"), (String) persona.get("CAM_PFS_LET_DOC"));
      if (!pfs.getExiste()) return null;
      net.intermediacion.demanda.EJBFachadaDemanda fd = new net.intermediacion.demanda.EJBFachadaDemanda();
      net.obj.InfoDem dem = fd.consultarLocal((String) pfs.get("CAM_PFS_TIP_DOC"), (String) pfs.get("CAM_PFS_NUM_DOC"), (String) pfs.get("CAM_PFS_LET_DOC"), m_isu, false, null, null);
      HashMap ind = new HashMap();
      for (String k : new String[] {"CAM_PFS_NIV_ACA", "CAM_PFS_MUN_RES", "CAM_PFS_PRO_RES", "CAM_PFS_COM_COD", "CAM_PFS_DIS_REC", "CAM_PFS_GRA_MIN", "CAM_PFS_FEC_NAC"}) {
        ind.put(k, pfs.get(k));
      }
      ind.put("CAM_PFS_COD", pfs.get("CAM_PFS_COD"));
      if (dem.getExiste()) {
        ind.put("CAM_DEM_COD_SIT_LAB_ACT", dem.get("CAM_DEM_COD_SIT_LAB_ACT"));
        ind.put("CAM_DEM_COD_SIT_ADM_ACT", dem.get("CAM_DEM_COD_SIT_ACT"));
        ind.put("CAM_DEM_ULT_FEC_INS", dem.get("CAM_DEM_FEC_INS"));
        HashMap est = fd.consultarColectivoEstadisticoDemanda(m_isu, (String) pfs.get("CAM_PFS_TIP_DOC"), (String) pfs.get("CAM_PFS_NUM_DOC"),
            (String) pfs.get("CAM_PFS_LET_DOC"), null, fecha);
        ind.put("CAM_ES_DONO", est.get("CAM_DEM_DON_CAT") == null ? "N" : est.get("CAM_DEM_DON_CAT"));
        ind.put("CAM_ES_EXCLUSIO_SOCIAL", dem.get("CAM_DEM_IND_EXC_SOC") == null ? "N" : dem.get("CAM_DEM_IND_EXC_SOC"));
        ind.put("CAM_ES_PERCEPTOR", dem.get("CAM_DEM_IND_PRE") == null ? "N" : dem.get("CAM_DEM_IND_PRE"));
        ind.put("CAM_CAU_PRES", dem.get("CAM_DEM_CAU_ALT_PRS"));
        String ins = (String) dem.get("CAM_DEM_FEC_INS");
        if (ins != null && ins.length() >= 10 && fecha.length() >= 10) {
          java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy");
          long dias = java.time.temporal.ChronoUnit.DAYS.between(java.time.LocalDate.parse(ins.substring(0, 10), f), java.time.LocalDate.parse(fecha.substring(0, 10), f));
          ind.put("CAM_DEM_TIE_DES", String.valueOf(Math.max(0, dias)));
        }
      }
      return ind;
    } catch (net.intermediacion.clases.DatosException e) {
      myLog.error("consultaIndicadores(). Excepción.\n persona:" + persona, e);
      m_iip.getMapaMsgErrores().addError("ERPFS0049");
      return null;
    }
  }
}

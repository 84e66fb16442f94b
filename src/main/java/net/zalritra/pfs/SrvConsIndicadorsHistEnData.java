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
    throw new UnsupportedOperationException("SrvConsIndicadorsHistEnData.consultaIndicadores");
  }
}

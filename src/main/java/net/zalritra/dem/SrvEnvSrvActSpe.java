package net.zalritra.dem;

import java.util.HashMap;
import java.util.List;

import local.seguridad.InterfaceSesionUsuario;
import local.util.SicasWM.SicasWorkException;
import local.util.SicasWM.SicasWorkManager;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;

import org.apache.log4j.Logger;

/**
 * Clase para realitzar les peticions de comunicació de servei activitats
 * especifics
 * 
 */
public class SrvEnvSrvActSpe {
	/** instancia de la traza */
	Logger myLog = Logger.getLogger(getClass());
	/** contiene los datos pantalla necesarios para la operación */
	InterfaceInfoProceso m_iip;
	/** contiene los datos de sesión */
	InterfaceSesionUsuario m_isu;

	/** constructor normal */
	public SrvEnvSrvActSpe(InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {
		m_iip = iip;
		m_isu = isu;
	}

	/**
	 * 
	 * @return m_iip InfoProceso
	 */
	public InterfaceInfoProceso realizaAccion() {

		try {
			String accion = m_iip.getClave();
			// Only these two keys are handled. Any other key falls through and returns m_iip
			// unchanged, and a null key ends in the catch with ERDEM0002.
			if (accion.equals("CMD_ENV_SRV_ACT_CONS_HIST")) {
				/* Consulta inicial y despues de ejecución */
				return procesarConsulta();
			} else if (accion.equals("CMD_ENV_SRV_ACT_EXECUTAR")) {
				return procesarExecucio();
			}
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepción.\n"
					+ " m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}

		return m_iip;
	}

	/**
	 * 
	 * @return m_iip InfoProceso
	 */
	private InterfaceInfoProceso procesarConsulta() {
		EJBFachadaDemanda ejbDem = null;

		try {
			ejbDem = FactoriaDemanda.getFachadaDemanda();
			List lstHist = ejbDem.consultarHistorialServActiviEnviSpe(null,
					m_isu);
			// The screen data is emptied first, so after the query it holds only the history list.
			m_iip.getDatos().clear();
			m_iip.addDatos(lstHist);

		} catch (Exception e) {
			myLog.error("procesarConsulta(). Exception " + e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		} finally {
			// Once the facade is obtained it is always removed, whatever the outcome; a failure on
			// removal is only logged.
			if (null != ejbDem) {
				try {
					ejbDem.remove();
				} catch (Exception e) {
					myLog.error(e);
				}
			}
		}

		return m_iip;
	}

	/**
	 * 
	 * @return m_iip InfoProceso
	 */
	@SuppressWarnings("unchecked")
	public InterfaceInfoProceso procesarExecucio() {
		// This read is outside the try, so a failure here reaches realizaAccion, which reports
		// ERDEM0002 instead of refreshing the history.
		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
		try {
			String srvCod = (String) hDatosPantalla
					.get("CAM_DEM_SRV_ENV_SRV_ACT_SPE");
			String sFecIni = (String) hDatosPantalla
					.get("CAM_DEM_DAT_INI_ENV_SRV_ACT_SPE");
			String sFecFin = (String) hDatosPantalla
					.get("CAM_DEM_DAT_FI_ENV_SRV_ACT_SPE");

			/* Llama creando el srv WM */
			SrvEnvSrvActSpeWM srvWM = new SrvEnvSrvActSpeWM();
			srvWM.setIsu(m_isu);
			srvWM.setIip(m_iip);
			srvWM.setSrvCod(srvCod);
			srvWM.setDataInici(new Fecha(sFecIni));
			srvWM.setDataFi(new Fecha(sFecFin));
			srvWM.setNombre("ENVI_SERV_ACTIV_SPE");

			SicasWorkManager.getInstance().ejecutar(srvWM);
			
		} catch (SicasWorkException swe) {
			// A refusal from the work manager becomes ERDEM0544 when its message is
			// EN_EXECUCIO; any other message is logged and reported as ERDEM0002.
			if ("EN_EXECUCIO".equalsIgnoreCase(swe.getMensaje())) {
				m_iip.getMapaMsgErrores().addError("ERDEM0544");
			} else {
				myLog.error("procesarExecucio(). Exception (0)" + swe);
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
			}
		} catch (FechaException fe) {
			myLog.error("procesarExecucio(). Exception (1)" + fe);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		} catch (Exception e) {
			myLog.error("procesarExecucio(). Exception (2)" + e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}

		// The history is always queried again after the launch attempt, including after an error,
		// so the screen shows the current list.
		return procesarConsulta();
	}
}

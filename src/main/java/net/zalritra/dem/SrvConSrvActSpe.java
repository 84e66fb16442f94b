/*
 * For the key "CMD_ENV_SRV_ACT_CONS_HIST", passes the first data map and the user session to the
 * demand facade's history query, then makes the returned list the only data entry. Any failure
 * logs and adds ERDEM0002, and the screen data stays in place if the failure comes before the
 * clear. The facade is removed in finally, where a failure to remove is only logged.
 */
package net.zalritra.dem;

import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;

import org.apache.log4j.Logger;

public class SrvConSrvActSpe {

	Logger myLog = Logger.getLogger(this.getClass());
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;

	public SrvConSrvActSpe(InterfaceInfoProceso iip, InterfaceSesionUsuario isu,
			SessionContext sc) {
		m_iip = iip;
		m_isu = isu;
		m_sc = sc;
	}

	public InterfaceInfoProceso realizaAccion() {
		try {
			String accion = m_iip.getClave();
			if (accion.equals("CMD_ENV_SRV_ACT_CONS_HIST"))
				return this.procesarConsulta();
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():"
					+ m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}

	private InterfaceInfoProceso procesarConsulta() {
		EJBFachadaDemanda ejbDem = null;
		try {
			List lstHist = null;
			Map hDatosPantalla = (Map) m_iip.getDatos(0);
			ejbDem = FactoriaDemanda.getFachadaDemanda();
			lstHist = ejbDem.consultarHistorialServActiviEnviSpe(hDatosPantalla,
					m_isu);
			
			// After this line, getDatos(0) returns the history list, which may be null if the
			// facade returned null.
			m_iip.getDatos().clear();
			m_iip.addDatos(lstHist);
		} catch (Exception e) {
			myLog.error("procesarConsulta(). Exception " + e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		} finally {
			if (ejbDem != null)
				try {
					ejbDem.remove();
				} catch (Exception e) {
					myLog.error(e);
				}
		}
		return m_iip;
	}

}

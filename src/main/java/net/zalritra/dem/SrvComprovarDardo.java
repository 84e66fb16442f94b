/*
 * Handles only "CONSULTA": it checks that the person in the first data map exists, then delegates
 * the calculation to SrvEmitirDarde. The delegate runs on a new InfoProceso built with "DEM",
 * "EMITIR_DARDE" and "CALCULAR_PETJADA_DARDO". The first data map supplies person fields and the
 * second demand fields, including CAM_DEM_TIP_DARDO. Unless the person query adds errors, the
 * caller gets back the delegate's process rather than m_iip.
 */
package net.zalritra.dem;

import java.util.HashMap;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoDem;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

public class SrvComprovarDardo implements InterfaceAcciones {

	Logger myLog = Logger.getLogger(this.getClass());
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;

	public SrvComprovarDardo(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc) {
		m_iip = iip;
		m_isu = isu;
		m_sc = sc;
	}

	public InterfaceInfoProceso realizaAccion() {
		try {
			String accion = m_iip.getClave();
			if (accion.equals("CONSULTA")) return consultaPetjadaDardo();
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}

	private InterfaceInfoProceso consultaPetjadaDardo() throws Exception {
		HashMap dadesIdDem = (HashMap) m_iip.getDatos(0);
		HashMap dadesDardo = (HashMap) m_iip.getDatos(1);
		InfoPfs oInfoPfs = new InfoPfs();
		oInfoPfs.putAll(dadesIdDem);
		ConsultasPfs cons = new ConsultasPfs();
		// The queried person is used only to detect errors. The delegate receives fresh copies of
		// the raw input maps instead.
		oInfoPfs = cons.consultaPfs(m_iip, m_isu, oInfoPfs);
		if (!m_iip.getMapaMsgErrores().isEmpty()) return m_iip;
		InfoProceso ip = new InfoProceso("DEM", "EMITIR_DARDE", "", "CALCULAR_PETJADA_DARDO", m_iip.getInterfaceTV());
		String tipusDardo = (String) dadesDardo.get("CAM_DEM_TIP_DARDO");

		InfoPfs infoPfs = new InfoPfs();
		infoPfs.putAll(dadesIdDem);
		InfoDem infoDem = new InfoDem();
		infoDem.putAll(dadesDardo);
		HashMap dades = new HashMap();
		dades.put("infoPfs", infoPfs);
		dades.put("infoDem", infoDem);
		// The type is stored both inside infoDem and at the top level of the map given to the
		// delegate.
		dades.put("CAM_DEM_TIP_DARDO", tipusDardo);

		ip.addDatos(dades);
		SrvEmitirDarde srvDardo = new SrvEmitirDarde(ip, m_isu, m_sc);
		return srvDardo.realizaAccion();

	}

}

/*
 * Routes one request, picked by the key of the shared process object m_iip, to handlers that
 * consult a demand, move it between autonomous communities, or change its zone with or without a
 * confirmation step. Most business steps are delegated to SrvTrasladoEntreCCAA. After its step,
 * each local handler writes "moduloDest" and "accionDest" into the first data map to choose the
 * next screen. The choice depends on the error map that the earlier steps filled in m_iip.
 * Exceptions in the local handlers are logged and swallowed, so the caller reads the outcome from
 * m_iip's errors and data.
 */
package net.zalritra.dem;

import java.util.HashMap;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoDem;
import net.obj.InfoError;

import org.apache.log4j.Logger;

public class SrvTrasladoEntreCCAAperAgrupacio extends SrvTrasladoEntreCCAA implements InterfaceAcciones {

	/**
	 * The logger is created per instance from the runtime class, so log lines carry this
	 * subclass's name.
	 */
	Logger myLog = Logger.getLogger(this.getClass());

	public SrvTrasladoEntreCCAAperAgrupacio(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
		super(_iip, _isu, _sc);
	}

	/**
	 * Tansladar demanda entre CCAA
	 * 
	 */
	@Override
	public InterfaceInfoProceso realizaAccion() {

		try {
			// A null key makes equals throw; the catch below logs it and adds ERDEM0002. Keys not
			// listed here, and RECUPERACION, fall through and return m_iip unchanged.
			String accion = m_iip.getClave();

			if (accion.equals("CONSULTA")) {
				// consulta datos sobre la demanda o tansladar demanda entre CCAA
				return procesarConsulta();
			} else if (accion.equals("RECUPERACION")) {
				if (myLog.isDebugEnabled()) {
					myLog.debug("CMD_RECUPERACION" + " " + "SrvTrasladoEntreCCAAperAgrupacio");
				}
			} else if (accion.equals("TRASLADO")) {
				return procesarTraslado();
			} else if (accion.equals("TRASLADO_ZONA_Y_CONFIRMACION")) {
				return procesarTrasladoZonaYConfirmar();
			} else if (accion.equals("TRASLADO_ZONA")) {
				return procesarTrasladoZona();
			} else if (accion.equals("CONFIRMAR_MAIL")) {
				return confirmarEmailPfs();
			}
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave(), e);
			// The exception is not rethrown, so this generic code is the only sign of failure that
			// the caller gets.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}

	/**
	 * Procesar la consulta de una demandan (PFS y PJS)
	 */
	private InterfaceInfoProceso procesarConsulta() {

		if (myLog.isDebugEnabled()) {
			myLog.debug("Entrada en procesarConsulta");
		}

		try {
			// The parent consult must run first, because it fills the error map and the "infoDem"
			// entry that the screen choice reads.
			super.consultaTrasEntrCCAA();
			this.prepararTransferenciaConsulta();

			if (myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
			}
		} catch (Exception e) {
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos(), e);
		}
		return m_iip;
	}

	/**
	 * Preparar la siguiente pantalla: demtrasentrccaaagrupacio, demtrasentrccaaiden
	 */
	private boolean prepararTransferenciaConsulta() {

		if (myLog.isDebugEnabled()) {
			myLog.debug("prepararTransferenciaConsulta");
		}

		boolean bRetorno = true;
		try {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);

			if (myLog.isDebugEnabled()) {
				myLog.debug("MAPA DE ERRORES" + m_iip.getMapaMsgErrores());

			}

			InfoError infoError = m_iip.getMapaMsgErrores();
			// A single ERDEM0193 is tolerated as if there were no error. For example, errors
			// {ERDEM0193} lead to the grouping screen, while {ERDEM0193, ERDEM0081} has size 2 and
			// leads to the identification screen.
			if (infoError.isEmpty()
					|| (infoError.size() == 1 && infoError.contieneError("ERDEM0193"))) {
				// demtrasentrccaaagrupacio
				InfoDem oInfoDem = (InfoDem) hDatos.get("infoDem");
				// If "infoDem" is missing, the call on oInfoDem throws; the catch then routes to
				// the identification screen and returns false.
				String codigo = ((String) oInfoDem.get("CAM_DEM_COD_SIT_ACT"));

				if (codigo != null && codigo.equalsIgnoreCase("B")) {

					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", "demtrasentrccaaagrupacio");

				} else {

					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", "demtrasentrccaaagrupacio");

				}

			} else {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demtrasentrccaaiden");
			}
			if (myLog.isDebugEnabled()) {
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			}
			if (myLog.isDebugEnabled()) {
				myLog.debug("accionDest" + hDatos.get("accionDest"));
			}

		} catch (Exception e) {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error("prepararTransferenciaConsulta(). Excepción.\n hDatos:" + hDatos, e);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demtrasentrccaaiden");
			// Callers in this class ignore the boolean; only the destination keys in the map reach
			// the next screen.
			bRetorno = false;
		}
		return bRetorno;
	}

	/**
	 * Procesar el traslado entre comunidades autonomas
	 */
	private InterfaceInfoProceso procesarTraslado() {

		if (myLog.isDebugEnabled()) {
			myLog.debug("Entrada en procesarTraslado");
		}

		try {

			// The transfer runs only when completarTrasEntrCCAA returns true. The screen is
			// prepared either way, so a failed completion still routes the user through the error
			// map.
			if (this.completarTrasEntrCCAA()) {
				this.trasladoEntreCCAA();

			}

			this.prepararTransferenciaTraslado();

			if (myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarTraslado" + m_iip.getDatos());
			}
		} catch (Exception e) {
			myLog.error("procesarTraslado(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos(), e);
		}
		return m_iip;
	}

	@Override
	protected boolean completarTrasEntrCCAA() {
		return super.completarTrasEntrCCAA();
	}

	@Override
	protected boolean trasladoEntreCCAA() {

		if (myLog.isDebugEnabled()) {
			myLog.debug("trasladoEntreCCAA  - en baixa");
		}
		return super.trasladoEntreCCAA();
	}

	/**
	 * Preparar la pantalla demtrasentrccaaselezona, o demtrasentrccaaagrupacio en caso de error.
	 */
	private boolean prepararTransferenciaTraslado() {

		if (myLog.isDebugEnabled()) {
			myLog.debug("prepararTransferenciaTraslado");
		}

		boolean bRetorno = true;
		try {

			HashMap hDatos = (HashMap) m_iip.getDatos(0);

			InfoError infoError = m_iip.getMapaMsgErrores();

			if (myLog.isDebugEnabled()) {
				myLog.debug("MAPA DE ERRORES" + infoError);
			}

			// This uses the same acceptance rule as the consult: success goes to zone selection,
			// and any other error sends the user back to the grouping screen.
			if (infoError.isEmpty()
					|| (infoError.size() == 1 && infoError.contieneError("ERDEM0193"))) {

				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demtrasentrccaaselezona");

			} else {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demtrasentrccaaagrupacio");
			}
			if (myLog.isDebugEnabled()) {
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			}
			if (myLog.isDebugEnabled()) {
				myLog.debug("accionDest" + hDatos.get("accionDest"));
			}

		} catch (Exception e) {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error("prepararTransferenciaTraslado(). Excepción.\n hDatos:" + hDatos, e);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demtrasentrccaaagrupacio");
			bRetorno = false;
		}
		return bRetorno;
	}

	/**
	 * Procesar la confirmacion y el traslado de zona
	 */
	private InterfaceInfoProceso procesarTrasladoZonaYConfirmar() {

		if (myLog.isDebugEnabled()) {
			myLog.debug("Entrada en procesarTrasladoZonaYConfirmar");
		}

		try {

			// confirmacion y cambio de zona
			if (this.confirmacion()) {
				this.trasladoZona();
			}
			this.prepararTransferenciaTrasladoZonaConf();

			if (myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarTrasladoZonaYConfirmar" + m_iip.getDatos());
			}
		} catch (Exception e) {
			myLog.error("procesarTrasladoZonaYConfirmar(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos(), e);
		}
		return m_iip;
	}

	// confirmacion
	@Override
	protected boolean confirmacion() {
		return super.confirmacion();
	}

	// Preparar Transferencia
	@Override
	protected boolean prepararTransferenciaTrasladoZonaConf() {
		return super.prepararTransferenciaTrasladoZonaConf();
	}

	/**
	 * Procesar el traslado de zona
	 */
	private InterfaceInfoProceso procesarTrasladoZona() {

		if (myLog.isDebugEnabled()) {
			myLog.debug("Entrada en procesarTrasladoZona");
		}

		try {
			// Unlike the confirming variant, the zone change here is unconditional, and its
			// boolean result is ignored.
			this.trasladoZona();
			this.prepararTransferenciaTrasladoZona();

			if (myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarTrasladoZona" + m_iip.getDatos());
			}
		} catch (Exception e) {
			myLog.error("procesarTrasladoZona(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos(), e);
		}
		return m_iip;
	}

	// cambio zona
	@Override
	protected boolean trasladoZona() {
		return super.trasladoZona();
	}

	// preparar zona
	@Override
	protected boolean prepararTransferenciaTrasladoZona() {
		return super.prepararTransferenciaTrasladoZona();
	}

	@Override
	protected InterfaceInfoProceso confirmarEmailPfs() {
		// CONFIRMAR_MAIL returns whatever object the parent gives, not necessarily m_iip.
		return super.confirmarEmailPfs();
	}

}

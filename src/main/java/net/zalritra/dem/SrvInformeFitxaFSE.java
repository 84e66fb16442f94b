package net.zalritra.dem;

import java.util.HashMap;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FachadaGestorCom;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;

import org.apache.log4j.Logger;

/**
 * Serves the FSE form report screen. The process key selects either a DEM query or sending that
 * form's communication.
 */
public class SrvInformeFitxaFSE implements InterfaceAcciones {
	Logger myLog = Logger.getLogger(this.getClass());
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;
	
	public SrvInformeFitxaFSE(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
		this.m_iip = _iip;
		this.m_isu = _isu;
		this.m_sc = _sc;
	}
	
	/**
	 * M\u00e9todo que invoca al m\u00e9todo necesario para realizar una acci\u00f3n, detect\u00e1ndolo en funci\u00f3n
	 * de la clave de InterfaceInfoProceso. Devuelve null si la clave no es reconocida o hay un error.
	 */
	public InterfaceInfoProceso realizaAccion() {
		// A null key or any failure in the chosen action is only logged. The caller then gets
		// null, the same as for an unknown key.
		try {
			String accion = this.m_iip.getClave();
			if (accion.equals("CONSULTA"))
				return this.procesarConsulta();
			else if (accion.equals("EMETRE_COMUNICAT_FITXA_FSE"))
				return this.procesarEmetreComunicat();
		}
		catch (Exception e) {
			this.myLog.error("realizaAccion(). Excepci\u00f3n.\n m_iip.getClave():" + this.m_iip.getClave());
		}
		return null;
	}
	
	
	/**
	 * M\u00e9todo que permite procesar la consulta de una DEM.<br>
	 * Para ello:<br>
	 * - Recupera la InfoDem correspondiente a la DEM que se desea consultar.<br>
	 * - Devuelve InfoProceso con los datos de la DEM a consultar al m\u00f3dulo de acci\u00f3n y tipo solicitados.
	 * 
	 * @return InterfaceInfoProceso.
	 */
	private InterfaceInfoProceso procesarConsulta() {
		if (this.myLog.isDebugEnabled()) this.myLog.debug("Entrada en procesarConsulta");

		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();

		try {

			// The first data entry must be a HashMap holding the screen's InfoPfs under "infoPfs".
			HashMap hDatosPantalla = (HashMap) this.m_iip.getDatos(0);
			HashMap hConsDem = new HashMap();

			InfoPfs  oInfoPfsPantalla = (InfoPfs ) hDatosPantalla.get("infoPfs");
			InfoDem  oInfoDemDatos   = new InfoDem();
			InfoError oInfoError      = this.m_iip.getMapaMsgErrores();
			InfoPfs  oInfoPfsDatos   = new InfoPfs();

			// Se recupera la info en bd.
			hConsDem = oUtilesServidorDem.consultaDem(m_iip, m_isu, oInfoPfsPantalla);

			// These replace the objects created above. A key missing from the query result leaves
			// null in the response.
			oInfoDemDatos = (InfoDem) hConsDem.get("infoDem");
			oInfoError      = (InfoError)      hConsDem.get("infoError");
			oInfoPfsDatos = (InfoPfs)        hConsDem.get("infoPfs");

			// Se realiza limpieza en el proceso para evitar problemas.
			this.m_iip.getDatos().clear();

			// Se forma la salida de procesar consulta.
			HashMap hDatos = new HashMap();

			// Se pone la informaci\u00f3n  en el HashMap de datos.
			hDatos.put("infoPfs",   oInfoPfsDatos);
			hDatos.put("infoDem",   oInfoDemDatos);
			hDatos.put("infoError", oInfoError);
			// M\u00f3dulo y acci\u00f3n de destino de la respuesta.
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "INFORME_FITXA_FSE");

			// Se a\u00f1ade hDatos a los datos del InterfaceInfoProceso m_iip.
			this.m_iip.addDatos(hDatos);
			
			if (this.myLog.isDebugEnabled()) this.myLog.debug("Salida de procesarConsulta" + this.m_iip.getDatos());
		}
		catch (Exception e){
			this.myLog.error("procesarConsulta(). Excepci\u00f3n.\n m_iip.getDatos(0):" + this.m_iip.getDatos(0), e);
			this.m_iip.getMapaMsgErrores().addError("ERDEM0002");
			if (this.myLog.isDebugEnabled()) this.myLog.debug("INFO ERRORES" + this.m_iip.getMapaMsgErrores());
		}
		// Returned on failure too, so the caller must look at the error map rather than test for
		// null.
		return this.m_iip;
	}
	
	/**
	 * Passes the screen data map unchanged to the communications manager. A failure is logged
	 * and reported as ERDEM0002; the process otherwise comes back as received.
	 */
	private InterfaceInfoProceso procesarEmetreComunicat() {
		
		try {
			HashMap hDatos = (HashMap) this.m_iip.getDatos(0);
						
			new FachadaGestorCom(this.m_isu).notificarEnvio(new GestorComunicaciones(), hDatos, "00", "360", null);
		}
		catch (Exception e){
			this.myLog.error("procesarEmetreComunicat(). Excepci\u00f3n.", e);
			this.m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		
		return this.m_iip;
	}
	
}

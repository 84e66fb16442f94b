package net.zalritra.dem;

import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;

import org.apache.log4j.Logger;

/**
 * Serves the start-up history report. It checks the person first, then reads the history and
 * addresses the reply to deminfohistarr.
 */
public class SrvInformeHistorialArranque {
	
	Logger myLog = Logger.getLogger(this.getClass());
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;
	boolean m_emitirDarde = false;
	
	public SrvInformeHistorialArranque(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
		this.m_iip = _iip;
		this.m_isu = _isu;
		this.m_sc = _sc;
	}
	

	/**
	 * M\u00e9todo que invoca al m\u00e9todo necesario para realizar una acci\u00f3n, detect\u00e1ndolo en funci\u00f3n
	 * de la clave de InterfaceInfoProceso.
	 */
	public InterfaceInfoProceso realizaAccion() {
		// An unknown key returns the process untouched. A failure here also adds ERDEM0002 to the
		// error map.
		try {
			String accion = this.m_iip.getClave();
            if (myLog.isDebugEnabled())
            	myLog.debug("Entrada en realizaAccion con accion= "+accion);
			if (accion.equals("CONSULTA"))
				return this.procesarConsulta();

		}
		catch (Exception e) {
			this.myLog.error(e+"realizaAccion(). Excepci\u00f3n." + "\n m_iip.getClave():" + this.m_iip.getClave());
			this.m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return this.m_iip;
	}

	
	/**
	 * M\u00e9todo que consulta el hist\u00f3rico de arranque de la persona indicada en los datos de pantalla
	 * y prepara la transferencia de la respuesta.
	 * 
	 * @return InterfaceInfoProceso.
	 */
	private InterfaceInfoProceso procesarConsulta() {
		try {
			if (this.myLog.isDebugEnabled()) this.myLog.debug("Entrada en procesarConsulta");

			// Order matters: this call replaces the data with a new response map, which
			// prepararTransferenciaConsulta then reads back as entry 0.
			this.consultaHistArr();
		
			this.prepararTransferenciaConsulta();
			if (this.myLog.isDebugEnabled()) this.myLog.debug("Salida de procesarConsulta" + this.m_iip.getDatos());
		}
		catch (Exception e) {
			this.myLog.error(e+"procesarConsulta(). Excepci\u00f3n." + "\n m_iip.getDatos():" + this.m_iip.getDatos());
		}
		return this.m_iip;
	}


	/**
	 * Always returns true; the outcome is reported only through the error map. Exceptions from the
	 * lookups are caught here and turned into error codes.
	 */
	private boolean consultaHistArr() throws Exception {

		boolean bRetorno = true;

		EJBFachadaDemanda ejbFachadaDem = null;
		
		InfoPfs oInfoPfsDatos = new InfoPfs();
		List histArr = null;
		
		HashMap hDatosPantalla = (HashMap) this.m_iip.getDatos(0);
		
		InfoError oInfoError = this.m_iip.getMapaMsgErrores();

		try {

			// Recupera informaci\u00f3n de la persona fiscalmente sujeta que se pas\u00f3 como par\u00e1metro en la carga de la
			// pantalla.
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs"); 
			
			// Se consulta la persona; si la consulta deja errores no se consulta el hist\u00f3rico.
			InfoPfs infoPfs = new InfoPfs();
			// Only the three document fields are copied, so the person lookup sees no other screen
			// values.
			infoPfs.put("CAM_PFS_TIP_DOC", (String) oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"));
			infoPfs.put("CAM_PFS_NUM_DOC", (String) oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"));
			infoPfs.put("CAM_PFS_LET_DOC", (String) oInfoPfsPantalla.get("CAM_PFS_LET_DOC"));
			ConsultasPfs consultarPfs = new ConsultasPfs();
			infoPfs = consultarPfs.consultaPfs(this.m_iip, this.m_isu, infoPfs);
			oInfoPfsDatos = infoPfs;
			
			// Any error already in the map, not only one from this lookup, also skips the history
			// query.
			if (this.m_iip.getMapaMsgErrores().isEmpty()) {
			
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
				
				histArr = ejbFachadaDem.consultarHistorialArranque((String) oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"),
																	    (String) oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"),
																	    (String) oInfoPfsPantalla.get("CAM_PFS_LET_DOC"),
																	    this.m_isu,
																	    this.m_iip.getModulo(),
																	    this.m_iip.getProceso());
	
				if (this.myLog.isDebugEnabled()) this.myLog.debug("histArr" + histArr);
				
				// A null or empty history is reported as ERADM0065, but the audit below still runs
				// with that list.
				if (histArr == null || histArr.isEmpty())
					 oInfoError.addError("ERADM0065");

				// Se audita la consulta al hist\u00f3rico de arranque para sujetos confidenciales.
				MantenPfs pfsAmbConfidencial = new MantenPfs();
				pfsAmbConfidencial.auditaConsultasInformesPfsConfidenciales(histArr, m_isu);
								
			}			

		}
		catch (DatosException de){
			this.myLog.error(de+"consultaHistArr(). Excepci\u00f3n(1)." + "\n hDatosPantalla:" + hDatosPantalla);
			// A data-layer failure maps to ERSEG0004; any other exception maps to the generic
			// ERDEM0002.
			oInfoError.addError("CAM_ERR", "ERSEG0004");
		}
		catch (Exception e){
			this.myLog.error(e+"consultaHistArr(). Excepci\u00f3n(2)." + "\n hDatosPantalla:" + hDatosPantalla);
			oInfoError.addError("CAM_ERR", "ERDEM0002"); // Error por error de SW.
		}
		finally {
			
			// Se realiza limpieza en el proceso para evitar problemas.
			this.m_iip.getDatos().clear();
			// Se forma la salida de procesar consulta.
			HashMap hDatos = new HashMap();
			
			// Se pone la informaci\u00f3n en el HashMap de datos.
			hDatos.put("infoPfs", oInfoPfsDatos);
			hDatos.put("Datos", histArr);
			// oInfoError is the process's own error map, so the codes added above travel with the
			// response. This block runs on every path, so the response map always exists.
			hDatos.put("infoError", oInfoError);

			// Se a\u00f1ade hDatos a los datos del InterfaceInfoProceso m_iip.
			this.m_iip.addDatos(hDatos);
			
			try {
				// Null when the person lookup left errors or the factory call failed. A failure to
				// release is only logged, so it cannot replace the query result.
				if (ejbFachadaDem != null) ejbFachadaDem.remove();
			}
			catch (Exception e) {
				this.myLog.error(e + "consultaHistArr(). Excepci\u00f3n(3) al borrar la instancia del EJBFachadaDemanda");
			}
		}
		return bRetorno;
	}


	private boolean prepararTransferenciaConsulta() {
		
		boolean bRetorno = true;

		// Requires consultaHistArr to have already placed its response map at entry 0.
		HashMap hDatos = (HashMap) this.m_iip.getDatos(0);
		hDatos.put("moduloDest", "DEM");
		hDatos.put("accionDest", "deminfohistarr");
		
		if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
		if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));
		
		return bRetorno;
	}



}

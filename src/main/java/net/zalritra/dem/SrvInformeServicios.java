package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.SicasException;

import org.apache.log4j.Logger;

/**
 * Realiza la llamada a la capa de reglas para realizar la consulta
 * de los datos necesarios para poder generar el InformeServicios
 * 
 */
public class SrvInformeServicios implements InterfaceAcciones {

	/** Logger para escribir las trazas para depuracion */
	Logger myLog = Logger.getLogger(this.getClass());
	
	// OBJETO QUE CONTIENE LA INFORMACION NECESARIA PARA DEVOLVER UNA RESPUESTA AL CLIENTE
	InterfaceInfoProceso m_iip;

	// OBJETO QUE CONTIENE LA INFORMACION NECESARIA DE LA SESION DE USUARIO
	InterfaceSesionUsuario m_isu;

	// OBJETO QUE CONTIENE LA INFORMACION NECESARIA DEL SessionContext
	SessionContext m_sc;

	/**
	 * Constructor de la clase
	 * @param _iip
	 * 			InterfaceInfoProceso
	 * @param _isu
	 * 			InterfaceSesionUsuario
	 * @param _sc
	 * 			SessionContext
	 */
	public SrvInformeServicios(InterfaceInfoProceso _iip,
			InterfaceSesionUsuario _isu, SessionContext _sc) {
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
	}

	/*
	 *  (non-Javadoc)
	 * @see net.interfaces.InterfaceAcciones#realizaAccion()
	 */
	public InterfaceInfoProceso realizaAccion() {
		// Only "CONSULTA" is handled. Other keys return m_iip untouched, and an exception adds
		// ERDEM0002.
		try {
			// RECUPERAMOS LA ACCION QUE SE DESEA EJECUTAR
			String accion = m_iip.getClave();
			if ((myLog).isDebugEnabled())
				(myLog).debug("Llegar al servidor, llega...");
			
			// PREGUNTAMOS QUE ACCION SE DESEA HACER
			if (accion.equals("CONSULTA")) {
				// CONSULTAR INFORME DE SERVICIOS DE LOS SERVICIOS RECIBIDOS
				return this.procesarInformeServicios();
			} // FIN-IF
			
		} catch (Exception e) {
			// OBTENEMOS LA CADENA PARA EL ERROR
			(myLog).error(e.toString() + "realizaAccion(). Excepción."
							+ "\n m_iip.getClave():" + m_iip.getClave());
			
			// AÑADIR UN NUEVO ERROR AL MAPA DE ERRORES DEL OBJETO InfoProceso
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		} // FIN-TRY-CATCH
		return m_iip;
	} // Fin-realizaAccion()

	/******************************************************************************************/
	/*            METODOS AUXILIARES																*/
	/*****************************************************************************************/

	/**
	 * Consulta Informe de Servicios de los servicios recibidos
	 * 
	 * @return InterfaceInfoProceso objeto que contiene la informacion necesaria para devolver
	 * una respuesta al cliente
	 */
	private InterfaceInfoProceso procesarInformeServicios() {
		// The helpers' boolean results are ignored. The client sees only the messages and data
		// left in m_iip, and exceptions are logged and swallowed.
		try {
			if ((myLog).isDebugEnabled())
				(myLog).debug("Entrada en procesarInformeServicios");
			
			// 	CONSULTAR INFORME DE SERVICIOS DE LOS SERVICIOS RECIBIDOS
			consultaInformeServicios();
			
			// PREPARAR LA TRANSFERENCIA A LA JSP
			prepararTransferenciaInformeServicios();
			
			if ((myLog).isDebugEnabled())
				(myLog).debug("Salida de procesarInformeServicios" + m_iip.getDatos());
		} catch (Exception e) {
			(myLog).error(e.toString() + "procesarInformeServicios(). Excepción."
					+ "\n m_iip.getDatos():" + m_iip.getDatos());
		} // FIN-TRY-CATCH
		return m_iip;
	} // Fin-procesarInformeServicios()

	/**
	 * Funcion que realiza las llamadas a los EJBs que permitiran obtener la informacion para poder
	 * generar el Informe de Servicios de los servicios recibidos
	 * @throws Exception
	 * 			ex
	 * @return boolean 
	 * 			bRetorno 
	 */
	private boolean consultaInformeServicios() throws Exception {
		boolean bRetorno = true;
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
		InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
		ConsultasPfs consultaPfs = new ConsultasPfs();
		
		EJBFachadaDemanda ejbFachadaDem = null;
		InfoDem oInfoDemDatos = null;
		ArrayList aSerRec = null;
		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();

		try {
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			if ((myLog).isDebugEnabled())
				(myLog).debug("hDatosPantalla" + hDatosPantalla);
			// OBTENEMOS LA INFORMACIÓN DEL PFS
			InfoPfs oInfoPfs = (InfoPfs) hDatosPantalla.get("infoPfs");
			
			// OBJETO HASHMAP QUE CONTENDRA LA INFORMACION PARA PINTAR LA JSP INICIAL
			// 	DE LA CONSULTA DE INFORME DE SERVICIOS DE LOS SERVICIOS RECIBIDOS
			HashMap hPantalla = (HashMap) hDatosPantalla.get("hPantalla");
			if ((myLog).isDebugEnabled())
				(myLog).debug("hPantalla" + hPantalla);

			// OBTENER PFS
			try {
				// This replaces oInfoPfs with the personal data. Any message already in the error
				// map ends the query before getDatos() is cleared, so index 0 is still the request
				// map.
				oInfoPfs = consultaPfs.consultaDatosPersonalesPfs(
						m_iip, m_isu, oInfoPfs);
				
				if (m_iip.getMapaMsgErrores().isEmpty()) {
				} else {
					// devolvemos error
					bRetorno = false;
					return bRetorno;
				}
			} catch (Exception e) {
				(myLog).error(e.toString()
								+ "consultaInformeServicios(). Excepción(1)."
								+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
				// This failure is stored under the "CAM_ERR" key, unlike the single-argument
				// errors used below.
				m_iip.getMapaMsgErrores().addError("CAM_ERR",
						"ERDEM0002");
				return false;
			} // FIN-TRY-CATCH
			
			// This second query is used only to carry the communication language into oInfoPfs.
			InfoPfs auxPfs = consultaPfs
					.consultaDatosPropiosPfs(m_iip, m_isu,
							oInfoPfs);
			
			// RECUPERAMOS EL IDIOMA DE COMUNICACION Y LO METEMOS EN EL PFS.
			if(auxPfs.get("CAM_PFS_IDI_COM") != null) {
				(myLog).debug("PCA: DemInformesIdioma - PFS Idioma de Comunicació: " + auxPfs.get("CAM_PFS_IDI_COM"));
				oInfoPfs.put("CAM_PFS_IDI_COM",auxPfs.get("CAM_PFS_IDI_COM"));
			}			

			// EN ESTE PUNTO OBTENEMOS LA INFORMACIÓN DEL PFS Y SABEMOS SI EXISTE O NO
			if (oInfoPfs != null && oInfoPfs.getExiste()) {
				// CREAMOS UNA INSTANCIA DEL BEAN DE DEMANDA
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

				// CONSULTAR DATOS DE LA DEMANDA ASOCIADA AL PFS PARA COMPROBAR SI TIENE PRIVILEGIOS PARA SEGUIR
				oInfoDemDatos = ejbFachadaDem.consultarLocal(
						(String) oInfoPfs.get("CAM_PFS_TIP_DOC") ,
						(String) oInfoPfs.get("CAM_PFS_NUM_DOC") ,
						(String) oInfoPfs.get("CAM_PFS_LET_DOC") , 
						m_isu,
						m_iip.getModulo(),
						m_iip.getProceso());
				if ((myLog).isDebugEnabled())
					(myLog).debug("oInfoDemDatos" + oInfoDemDatos);

				if (oInfoDemDatos != null
						&& oInfoDemDatos.getExiste()) {

					// COMPROBAR ERRORES
					boolean bRetornoErrores = oUtilesServidorDem
							.comprobacionesErrores(oInfoDemDatos,
									oInfoError, oInfoAdvice, oInfoInfor,
									null, m_iip.getModulo(), m_iip.getProceso(),
									m_iip.getClave());

					boolean tienePrivilegios = true;
					
					// Privileges are denied only if comprobacionesErrores fails and the errors
					// include ERADM0291 or ERDEM0367.
					if (bRetornoErrores == false
							&& oInfoError != null
							&& (oInfoError.contieneError("ERADM0291") || oInfoError
									.contieneError("ERDEM0367"))) {
						// este usuario NO tiene acceso al tipo de
						// demanda que se desea consultar o es una demanda anulada
						tienePrivilegios = false;
					} // FIN-IF

					// The service list is queried only with privileges on an existing demand.
					// Otherwise aSerRec stays null, and "aServRecib" is returned as null.
					if (tienePrivilegios) {
						// EL USUARIO TIENE PRIVILEGIOS PARA ACCEDER A LA CONSULTA
						
						
						// Para el Informe se debe incluir el ultimo día
						Fecha oFechaFinal = new Fecha((String) hPantalla.get("CAM_DEM_FEC_FIN_RAN")); // La fecha fin solo contiene dia/mes/año
						// hPantalla must hold CAM_DEM_FEC_FIN_RAN as day/month/year. Setting 23:59
						// makes services recorded during the last day fall inside the range. For
						// example, an end date of 31/01 becomes 31/01 23:59.
						oFechaFinal.ponerHoraMinuto(23, 59);
						
						// 	INVOCAR AL EJB CORRESPONDIENTE PARA RECUPERAR LA LISTA DE SERVICIOS RECIBIDOS
						aSerRec = ejbFachadaDem.consultarServiciosGenerica(
										(String) oInfoPfs.get("CAM_PFS_TIP_DOC") ,
										(String) oInfoPfs.get("CAM_PFS_NUM_DOC") ,
										(String) oInfoPfs.get("CAM_PFS_LET_DOC") , 
										(String)hPantalla.get("CAM_DEM_FEC_INI_RAN") , 
										oFechaFinal.fechaAString() , 
										null, 
										Boolean.TRUE, 
										Boolean.TRUE, 
										Boolean.TRUE, 
										Boolean.TRUE, 
										m_isu, 
										m_iip.getModulo(), 
										m_iip.getProceso());

						// The list is edited in place, and the same reference is returned.
						aSerRec = llevarTutor(aSerRec);
						
					} else {
						// EL USUARIO CONECTADO NO DISPONE DE PRIVILEGIOS
						(myLog)
								.warn("El gestor no tiene privilegios para acceder a la demanda");
	
					} // FIN-IF
					// PRIVILEGIOS
				} // FIN-IF
				// These checks run only when the PFS exists. The order is N, T, O, H, then the
				// error list, and the first matching state is the only one that adds an error.
				if (oInfoDemDatos == null) {
					(myLog).warn("InfoDem a null. DEM No existe");
					oInfoError.addError("ERDEM0081"); // NO EXISTE NINGUNA DEMANDA PARA ESA PERSONA
				} else if (!oInfoDemDatos.getExiste()) {
					(myLog).warn("DEM No existe");
					oInfoError.addError("ERDEM0081"); // NO EXISTE NINGUNA DEMANDA PARA ESA PERSONA
				} // Fin si no existe DEM
				else
				if (oInfoDemDatos.get("CAM_DEM_EST_DEM") != null && oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")) {
					oInfoError.addError("ERDEM0078"); // Demanda dada de baja										
				} 
				else
				if (oInfoDemDatos.get("CAM_DEM_EST_DEM") != null && oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("T")) {
					oInfoError.addError("ERDEM0316"); // Demanda anulada
				} // FIN-IF								
				else if (oInfoDemDatos
						.get("CAM_DEM_EST_DEM") != null
						&& oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("O")) {
					oInfoError.addError("ERDEM0064");

				} // FIN-IF
				else if (oInfoDemDatos.get("CAM_DEM_EST_DEM") != null
						&& oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("H")) {
					oInfoError.addError("ERDEM0275"); // Fallecido
				} // FIN-IF								
				else if (!oInfoDemDatos.getErrores().isEmpty()) {
					// Each NO_EXISTE entry, compared ignoring case, adds ERDEM0081.
					List aErrores = oInfoDemDatos.getErrores();
					for (int i = 0; i < aErrores.size(); i++) {
						if (((String) aErrores.get(i))
								.equalsIgnoreCase("NO_EXISTE")) {
							oInfoError.addError("ERDEM0081"); // NO EXISTE NINGUNA DEMANDA PARA ESA PERSONA
						} // FIN-IF
					} // FIN-FOR
				} // FIN-ELSE
				else {
					// la demanda existe...
					if ((myLog).isDebugEnabled())
						(myLog).debug("DEM consultado" + oInfoDemDatos);
				} // FIN-ELSE
			}

			// Obtenemos los datos de la entidad gestora
			// a partir del idETG
			String idETG = m_isu.getIdEntidadGestora();
			Entidades entidad = new Entidades();
			HashMap infoEntidad = entidad.obtenerDireccionEG(idETG);

			// After clearing, index 0 is the response map built below.
			// prepararTransferenciaInformeServicios relies on that position.
			m_iip.getDatos().clear();
			// OBJETO HASHMAP QUE CONTENDRA LA INFORMACION NECESARIA PARA DEVOLVER LA RESPUESTA
			
			HashMap hDatos = new HashMap();
			hDatos.put("oInfoPfs", oInfoPfs);
			hDatos.put("oInfoDem", oInfoDemDatos);
			hDatos.put("aServRecib", aSerRec);
			hDatos.put("infoEntidad", infoEntidad);
			hDatos.put("moduloDest", "DEM");
			// Any error from earlier steps or from comprobacionesErrores leaves accionDest empty.
			// Only a run with no errors targets "demcritinfodema".
			if (oInfoError == null || oInfoError.isEmpty()) {
				// 	SE DEVUELVE DATOS PARA LA JSP DEL INFORME DE SERVICIOS
				hDatos.put("accionDest", "demcritinfodema"); // LA ACTUAL
			} else {
				hDatos.put("accionDest", "");
			} // FIN-IF			
			if ((myLog).isDebugEnabled())
				(myLog).debug("Datos consultados");

			// AÑADIMOS ESTA INFORMACION AL OBJETO InterfaceInfoProceso
			m_iip.addDatos(hDatos);
			
		} catch (Exception e) {
			(myLog).error(e.toString()
							+ "consultaInformeServicios(). Excepción."
							+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			// This exception adds ERDEM0002 to the error map and returns false.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
			
		} finally {
			// The facade exists only in the PFS-exists branch, so it is released only there,
			// including when the service query throws.
			if (ejbFachadaDem != null) {
				ejbFachadaDem.remove();
			}
		} // FIN-TRY-CATCH
		return bRetorno;
	} // Fin-consultaInformeServicios()

	/**
	 * Prepara la transferencia
	 * 
	 * @return boolean bRetorno
	 */
	private boolean prepararTransferenciaInformeServicios() {
		// The normal path only logs. The fallback sets the destination to "demcritinfodema", the
		// same screen as a run with no errors.
		boolean bRetorno = true;
		try {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			if ((myLog).isDebugEnabled())
				(myLog).debug("moduloDest" + hDatos.get("moduloDest"));
			if ((myLog).isDebugEnabled())
				(myLog).debug("accionDest" + hDatos.get("accionDest"));
		} catch (Exception e) {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			(myLog).error(e.toString()
							+ "prepararTransferenciaInformeServicios(). Excepción."
							+ "\n hDatos:" + hDatos);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demcritinfodema"); 
			bRetorno = false;
		} // FIN-TRY-CATCH
		return bRetorno;
	} // Fin-prepararTransferenciaInformeServicios()

	 /** 
	  * Quita la descripcion de los servicios con codigo 175
	  *
	  * @param aSerRec
	  * 		Array List 
	  * @return Array List 
	  * 		aSerRec
	  * @throws SicasException
	  * 		e
	  */
	private ArrayList llevarTutor(ArrayList aSerRec) throws SicasException {
		// A null or empty list is returned as is. Each element must be a Map whose CAM_DEM_COD_SER
		// is a String. For code "175" the description is set to null in place. Any exception is
		// rethrown as SicasException carrying only the message.
		int i = 0;
		try {
			if (aSerRec != null && aSerRec.size() > 0) {
				for (i = 0; i < aSerRec.size(); i++) {
					Map hSerRec = (Map)aSerRec.get(i);
					String codSer = (String)hSerRec.get("CAM_DEM_COD_SER");
					if (codSer != null && codSer.equals("175")) {
						hSerRec.put("CAM_DEM_TEX_DES_SER",null);
					} // fin-if
				} // fin-for
			} // fin-if
			return aSerRec;
		} catch (Exception e) {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			(myLog).error(e.toString()
							+ "llevarNIFTutor(). Excepción."
							+ "\n aSerRec:" + aSerRec);
			throw new SicasException(e.getMessage());
		} // FIN-TRY-CATCH
	}
	
	
} // Fin-class SrvInformeServicios

package net.zalritra.dem;

import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

/**
 * Realiza la llamada a la capa de reglas para realizar la consulta
 * de los datos necesarios para poder generar el Informe Resumido de Servicios
 */
public class SrvInformeResumidoServicios implements InterfaceAcciones {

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
	public SrvInformeResumidoServicios(InterfaceInfoProceso _iip,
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
		// Only the key "CONSULTA" is dispatched. Any other key returns m_iip unchanged and adds no
		// message. An exception raised while dispatching adds ERDEM0002 to the error map.
		try {
			// RECUPERAMOS LA ACCION QUE SE DESEA EJECUTAR
			String accion = m_iip.getClave();
			if ((myLog).isDebugEnabled())
				(myLog).debug("Llegar al servidor, llega...");
			
			// PREGUNTAMOS QUE ACCION SE DESEA HACER
			if (accion.equals("CONSULTA")) {
				// CONSULTAR INFORME RESUMIDO DE SERVICIOS DE LOS SERVICIOS RECIBIDOS
				return this.procesarInformeResumidoServicios();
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
	 * Consulta informe Resumido de Servicios de los servicios recibidos
	 * 
	 * @return InterfaceInfoProceso objeto que contiene la informacion necesaria para devolver
	 * una respuesta al cliente
	 */
	private InterfaceInfoProceso procesarInformeResumidoServicios() {
		// The boolean results of both helpers are not used. The outcome reaches the client only
		// through m_iip's message maps and data list. Exceptions here are logged and swallowed.
		try {
			if ((myLog).isDebugEnabled())
				(myLog).debug("Entrada en procesarInformeResumidoServicios");
			
			// 	CONSULTAR INFORME RESUMIDO DE SERVICIOS DE LOS SERVICIOS RECIBIDOS
			consultaInformeResumidoServicios();
			
			// PREPARAR LA TRANSFERENCIA A LA JSP
			prepararTransferenciaInformeResumidoServicios();
			
			if ((myLog).isDebugEnabled())
				(myLog).debug("Salida de procesarInformeResumidoServicios" + m_iip.getDatos());
		} catch (Exception e) {
			(myLog).error(e.toString() + "procesarInformeResumidoServicios(). Excepción."
					+ "\n m_iip.getDatos():" + m_iip.getDatos());
		} // FIN-TRY-CATCH
		return m_iip;
	} // Fin-procesarInformeResumidoServicios()

	/**
	 * Funcion que realiza las llamadas a los EJBs que permitiran obtener la informacion para poder
	 * generar el Informe Resumido de Servicios de los servicios recibidos
	 * @throws Exception
	 * 			ex
	 * @return boolean 
	 * 			bRetorno 
	 */
	private boolean consultaInformeResumidoServicios() throws Exception {
		boolean bRetorno = true;
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
		InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
		ConsultasPfs consultaPfs = new ConsultasPfs();
		
		EJBFachadaDemanda ejbFachadaDem = null;
		InfoDem oInfoDemDatos = null;
		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();

		try {
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			if ((myLog).isDebugEnabled())
				(myLog).debug("hDatosPantalla" + hDatosPantalla);
			// OBTENEMOS LA INFORMACIÓN DEL PFS
			InfoPfs oInfoPfs = (InfoPfs) hDatosPantalla.get("infoPfs");
			
			// OBJETO HASHMAP QUE CONTENDRA LA INFORMACION PARA PINTAR LA JSP INICIAL
			// 	DE LA CONSULTA DE INFORME RESUMIDO DE SERVICIO DE LOS SERVICIOS RECIBIDOS
			HashMap hPantalla = (HashMap) hDatosPantalla.get("hPantalla");
			if ((myLog).isDebugEnabled())
				(myLog).debug("hPantalla" + hPantalla);

			// OBTENER PFS
			try {
				// This call replaces oInfoPfs with the personal data. Any entry in the error map
				// stops the query, including one that was there before the call. That return
				// happens before getDatos() is cleared, so index 0 still holds the request map.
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
								+ "consultaInformeResumidoServicios(). Excepción(1)."
								+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
				// A failure of the personal-data query is recorded under the key "CAM_ERR" with
				// the two-argument addError, unlike the other errors in this method.
				m_iip.getMapaMsgErrores().addError("CAM_ERR",
						"ERDEM0002");
				return false;
			} // FIN-TRY-CATCH
			
			// The own-data query is used only to copy the communication language into the PFS
			// object built from personal data.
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
					// Privileges are denied only when comprobacionesErrores reports failure and
					// the error map holds ERADM0291 or ERDEM0367.
					if (bRetornoErrores == false
							&& oInfoError != null
							&& (oInfoError.contieneError("ERADM0291") || oInfoError
									.contieneError("ERDEM0367"))) {
						// este usuario NO tiene acceso al tipo de
						// demanda que se desea consultar o es una demanda anulada
						tienePrivilegios = false;
					} // FIN-IF

					// In this class tienePrivilegios only selects which warning is logged. Nothing
					// after it depends on the value.
					if (tienePrivilegios) {
						// EL USUARIO TIENE PRIVILEGIOS PARA ACCEDER A LA CONSULTA
						(myLog)
								.warn("El gestor tiene privilegios para acceder a la demanda");
						
					} else {
						// EL USUARIO CONECTADO NO DISPONE DE PRIVILEGIOS
						(myLog)
								.warn("El gestor no tiene privilegios para acceder a la demanda");
	
					} // FIN-IF
					// PRIVILEGIOS
				} // FIN-IF
				// The demand checks run only when the PFS exists. Otherwise oInfoDemDatos stays
				// null and no demand error is added. The states are tested in the order T, N, O,
				// H, then the error list, and only the first match adds its error.
				if (oInfoDemDatos == null) {
					(myLog).warn("InfoDem a null. DEM No existe");
					oInfoError.addError("ERDEM0081"); // NO EXISTE NINGUNA DEMANDA PARA ESA PERSONA
				} else if (!oInfoDemDatos.getExiste()) {
					(myLog).warn("DEM No existe");
					oInfoError.addError("ERDEM0081"); // NO EXISTE NINGUNA DEMANDA PARA ESA PERSONA
				} // Fin si no existe DEM
				else
				if (oInfoDemDatos.get("CAM_DEM_EST_DEM") != null && oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("T")) {
					oInfoError.addError("ERDEM0316"); // Demanda anulada
				} // FIN-IF
				else
				if (oInfoDemDatos.get("CAM_DEM_EST_DEM") != null && oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")) {
					oInfoError.addError("ERDEM0078"); // Demanda dada de baja										
				} else if (oInfoDemDatos
						.get("CAM_DEM_EST_DEM") != null
						&& oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("O")) {
					oInfoError.addError("ERDEM0064");

				} // FIN-IF
				else if (oInfoDemDatos.get("CAM_DEM_EST_DEM") != null
						&& oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("H")) {
					oInfoError.addError("ERDEM0275"); // Fallecido
				} // FIN-IF								
				else if (!oInfoDemDatos.getErrores().isEmpty()) {
					// ERDEM0081 is added once for each entry equal to NO_EXISTE, ignoring case.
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

			// Clearing the list makes the response map below the new index 0.
			// prepararTransferenciaInformeResumidoServicios reads that index and expects
			// moduloDest and accionDest there.
			m_iip.getDatos().clear();
			// OBJETO HASHMAP QUE CONTENDRA LA INFORMACION NECESARIA PARA DEVOLVER LA RESPUESTA
			
			HashMap hDatos = new HashMap();
			hDatos.put("oInfoPfs", oInfoPfs);
			hDatos.put("oInfoDem", oInfoDemDatos);
			hDatos.put("infoEntidad", infoEntidad);
			hDatos.put("moduloDest", "DEM");
			// Any message in the error map clears the destination action to "". That includes
			// messages left by comprobacionesErrores or by earlier steps.
			if (oInfoError == null || oInfoError.isEmpty()) {
				// 	SE DEVUELVE DATOS PARA LA JSP DEL INFORME RESUMIDO DE SERVICIOS
				hDatos.put("accionDest", "INFORME_RESUMIDO_SERVICIOS"); // LA ACTUAL
			} else {
				hDatos.put("accionDest", "");
			} // FIN-IF			
			if ((myLog).isDebugEnabled())
				(myLog).debug("Datos consultados");

			// AÑADIMOS ESTA INFORMACION AL OBJETO InterfaceInfoProceso
			m_iip.addDatos(hDatos);
			
		} catch (Exception e) {
			(myLog).error(e.toString()
							+ "consultaInformeResumidoServicios(). Excepción."
							+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			// The failure is recorded as ERDEM0002 in the error map and in the false return value.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		} finally {
			// The facade is created only when the PFS exists. The earlier returns leave it null,
			// so nothing is released on those paths.
			if (ejbFachadaDem != null) {
				ejbFachadaDem.remove();
			}
		} // FIN-TRY-CATCH
		return bRetorno;
	} // Fin-consultaInformeResumidoServicios()

	/**
	 * Prepara la transferencia
	 * 
	 * @return boolean bRetorno
	 */
	private boolean prepararTransferenciaInformeResumidoServicios() {
		// On the normal path this method only logs. If reading the map fails, the destination is
		// set to the criteria screen "demcritinforesserv".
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
							+ "prepararTransferenciaInformeResumidoServicios(). Excepción."
							+ "\n hDatos:" + hDatos);
			
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demcritinforesserv"); 

			bRetorno = false;
		} // FIN-TRY-CATCH
		return bRetorno;
	} // Fin-prepararTransferenciaInformeResumidoServicios()

} // Fin-class SrvInformeResumidoServicios

package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.candidato.FachadaCandidato;
import net.intermediacion.candidato.FactoriaCandidato;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

/**
 * Clase que recibe las solicitudes de Informe de Rechazos de Servicios y Ofertas.
 */
public class SrvInformeRechazos implements InterfaceAcciones{
	/**
	 * Logger para la traza de ejecución
	 */
	Logger myLog = Logger.getLogger(getClass());
	
	InterfaceInfoProceso m_iip = null;
	InterfaceSesionUsuario m_isu = null;
	SessionContext m_sc = null;
	
	/**
	 * Constructor de la clase.
	 * @param _iip InterfaceInfoProceso objeto 
	 * @param _isu InterfaceSesionUsuario objeto 
	 * @param _sc SessionContext objeto 
	 */
	public SrvInformeRechazos(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
	}
	
	/**
	 * Función principal que realiza la accion de la clase.
	 * @return InterfaceInfoProceso
	 */
	public InterfaceInfoProceso realizaAccion() {
		try{
			String accion = m_iip.getClave();
			
			if (myLog.isDebugEnabled())
				myLog.debug("Entra en Servidor");
			
			if (accion.equals("CONSULTA"))
				return procesarInforme();
			
		} catch (Exception e) {
			myLog.error(e + "realizaAccion(). Excepción." + "\n m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}
	
	/**
	 * Función que gestiona la consulta del Informe de Rechazos de Servicios y Ofertas.
	 * @return InterfaceInfoProceso
	 */
	private InterfaceInfoProceso procesarInforme() {
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("Entrada en procesarInforme");
			
			// Consultar el informe de rechazo de servicio y oferta
			// ----------------------------------------------------
			consultaInforme();
			
			// Preparar los datos para enviar a la nueva página
			// ------------------------------------------------
			prepararTransferenciaInforme();
			
			if (myLog.isDebugEnabled())
				myLog.debug("Salida de procesarInforme" + m_iip.getDatos());
		} catch (Exception e) {
			myLog.error(e + "procesarInforme(). Excepción." + "\n m_iip.getDatos():" + m_iip.getDatos());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
		
	}
	
	/**
	 * Función que realiza la consulta del Informe de Rechazos de Servicios y Ofertas.
	 * @return boolean
	 */
	private boolean consultaInforme() throws Exception {
		if (myLog.isDebugEnabled())
			myLog.debug("Inicio de consultaInforme");
		
		boolean bRetorno = true;
		UtilesServidorDem utilesServDem = new UtilesServidorDem();
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
		InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
		String fechaSistema = new Fecha().toString();
		EJBFachadaDemanda ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
		FachadaCandidato ejbFachadaCan = FactoriaCandidato.getFachadaCandidato();
		
		try {
			// Datos introducidos en la pantalla
			// ------------------------------
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			
			if (myLog.isDebugEnabled())
				myLog.debug("hDatosPantalla" + hDatosPantalla);	
			
			// Datos incluídos en el formulario
			InfoPfs oInfoPfs = (InfoPfs) hDatosPantalla.get("infoPfs");
			
			// Variables de pantalla
			HashMap hPantalla = (HashMap) hDatosPantalla.get("hPantalla");
			
			if (myLog.isDebugEnabled())
				myLog.debug("hPantalla" + hPantalla);	
			
			InfoPfs oInfoPfsDatos = null;
			InfoDem oInfoDemDatos = null;
			String munEG = null;
			HashMap infoEntidad = null;
			ArrayList aServicios = new ArrayList();
			String indRechazos = null;
			
			// Obtener los identificadores de la PFS.
			// --------------------------------------
			String tipDoc = (String) oInfoPfs.get("CAM_PFS_TIP_DOC");
			String numDoc = (String) oInfoPfs.get("CAM_PFS_NUM_DOC");
			String letDoc = (String) oInfoPfs.get("CAM_PFS_LET_DOC");
			
        	// Se realiza una consulta del estado actual de la PFS.
            ConsultasPfs lconsultasPfs = new ConsultasPfs();                
            oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfs);
			
			// Comprobamos si existe errores para continuar la ejecución
			if (oInfoError == null || oInfoError.isEmpty()) {
				
				// Obtenemos el mes del sistema en el idioma del usuario
				String cod_idi = (String) oInfoPfsDatos.get("CAM_PFS_IDI_COM");
				if ((cod_idi==null) || ("".equals(cod_idi.trim()))){
					cod_idi = System.getProperty("sicas.idioma.codigoOmision");
				}							
								
				String cod_mes = new Fecha().getMes() + ""; 				
				oInfoPfsDatos.put("MES_DATA_SIST", m_isu.getDesCod("MESESANY", cod_mes, new Integer(cod_idi)));
				
				// Consultamos la demanda.
				// ------------------------
				oInfoDemDatos = ejbFachadaDem.consultarLocal(tipDoc, numDoc, letDoc, m_isu, m_iip.getModulo(), m_iip.getProceso());
				
				if (oInfoDemDatos != null) {
					if (oInfoDemDatos.getExiste()){
						bRetorno = utilesServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
				
				// Control para verificar si el gestor tiene privilegios suficientes
				// para poder acceder a la demanda (consulta o validación)
						boolean tienePrivilegios = true;
						if (!bRetorno){
							if ((oInfoError != null) && ((oInfoError.contieneError("ERADM0291")) || (oInfoError.contieneError("ERDEM0367")))){
								tienePrivilegios = false;
							}
						}
						
						if (tienePrivilegios){
							myLog.warn("El gestor tiene privilegios para acceder a la demanda");
						}else{	
							myLog.warn("El gestor no tiene privilegios para acceder a la demanda");
						}
					}
				}	
					
				if ((oInfoDemDatos != null) && (oInfoDemDatos == null || oInfoDemDatos.getExiste())) {
					if ((oInfoDemDatos.get("CAM_DEM_EST_DEM") != null) && (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N"))) {
						myLog.warn("Demanda cancelada");
						oInfoError.addError("ERDEM0078");
					} else
					if ((oInfoDemDatos.get("CAM_DEM_EST_DEM") != null) && (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("O"))) {
						myLog.warn("Demanda candidata");
						oInfoError.addError("ERDEM0064");
					} else	
					if (!oInfoDemDatos.getErrores().isEmpty()){
						List aErrores = oInfoDemDatos.getErrores();
						for (int i=0; i<aErrores.size(); i++){
							if (((String)aErrores.get(i)).equalsIgnoreCase("NO_EXISTE")){
								oInfoError.addError("ERDEM0081"); // No existe la demanda.
							}
						}
					} else {
						
					if (myLog.isDebugEnabled())
						myLog.debug("DEM consultado" + oInfoDemDatos);
					}
				} else {
					myLog.warn("DEM No existe");
					oInfoError.addError("ERDEM0081"); // No existe la demanda.
				} // if (DEM existe)
				
				// Preparamos los datos para presentarlos en el informe
				// ----------------------------------------------------
				if (oInfoError == null || oInfoError.isEmpty()){
					
					// Obtener la dirección de la Entidad Gestora del usuario de la aplicación.
					String idETG = m_isu.getIdEntidadGestora();
					
					Entidades entidad = new Entidades();
					infoEntidad = entidad.obtenerDireccionEG(idETG);
					
					// Obtener el municipio de la Entidad Gestora
					// ------------------------------------------
					
					munEG = (String) infoEntidad.get("CAM_SEG_ETG_MUN_COD");
					
					
					// Obtener el nombre, primer y segundo apellido del responsable de la Entidad Gestora.
					InterfaceTV oIntTV = m_iip.getInterfaceTV();
					
					// Nombre del responsable
					HashMap nomRespEG = (HashMap) oIntTV.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_NOM", "ETG_ID" + "=" + idETG, null);
					if (myLog.isDebugEnabled())
						myLog.debug("Nombre del responsable de la EG" + nomRespEG);
					String sNomRespEG = (String) nomRespEG.get(idETG);
					
					// Primer apellido del responsable 
					HashMap ape1RespEG = (HashMap) oIntTV.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_APE_1", "ETG_ID" + "=" + idETG, null);
					if (myLog.isDebugEnabled())
						myLog.debug("Primer apellido del responsable de la EG" + ape1RespEG);
					String sApe1RespEG = (String) ape1RespEG.get(idETG);
					
					// Segundo apellido del responsable
					HashMap ape2RespEG = (HashMap) oIntTV.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_APE_2", "ETG_ID" + "=" + idETG, null);
					if (myLog.isDebugEnabled())
						myLog.debug("Segundo apellido del responsable de la EG" + ape2RespEG);
					String sApe2RespEG = (String) ape2RespEG.get(idETG);
					
					if (myLog.isDebugEnabled())
						myLog.debug("Nombre y apellidos del responsable de la EG:" + sNomRespEG + " " + sApe1RespEG + " " + sApe2RespEG);	
					
					infoEntidad.put("CAM_SEG_EGR_NOM", sNomRespEG);
					infoEntidad.put("CAM_SEG_EGR_APE_1", sApe1RespEG);
					infoEntidad.put("CAM_SEG_EGR_APE_2", sApe2RespEG);
				
					// Obtener la fecha actual menos un año.
					// -------------------------------------
					String fechaFin = new String(fechaSistema);
					Fecha fechaFinF = new Fecha(fechaFin);
					fechaFinF.ponerHoraMinutoSegundoMiliseg(23, 59, 59, 999);
					fechaFin = fechaFinF.toString();
					
					Fecha fechaInicioF = new Fecha(fechaFin);
					fechaInicioF.sumaAgnos(-1);
					fechaInicioF.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
					String fechaInicio = fechaInicioF.toString();
					
					boolean hayRechazos = false;
					
					// Obtenemos la lista de servicios ofrecidos.
					if (myLog.isDebugEnabled())
						myLog.debug("Obtenemos la lista de servicios ofrecidos en el ultimo año");					
					aServicios = ejbFachadaDem.consultarServiciosGenerica(tipDoc, numDoc, letDoc, fechaInicio, fechaFin, new Vector(), new Boolean(false), new Boolean(false), new Boolean(true), new Boolean(false), m_isu, m_iip.getModulo(), m_iip.getProceso());
					
					if (myLog.isDebugEnabled())
						myLog.debug("Servicios consultados" + aServicios);					
					
					String fechaOfrecimiento = null;
					Fecha fechaOfrecimientoF = null;
					String motivoRechazo = null;
					InfoSerRec hServicios = null;
					// Se busca un servicio rechazado ofrecido dentro del último año
					for (int i=0; i < aServicios.size() && !hayRechazos; i++){
						hServicios = (InfoSerRec) aServicios.get(i);
						fechaOfrecimiento = (String) hServicios.get("CAM_DEM_FEC_OFR");
						motivoRechazo = (String) hServicios.get("CAM_DEM_MOT_REC");
						if ((fechaOfrecimiento != null) && !(fechaOfrecimiento.equals("")) && (motivoRechazo != null) && (!motivoRechazo.equals(""))){
							fechaOfrecimientoF = new Fecha(fechaOfrecimiento);
							if (fechaOfrecimientoF.fechaEnIntervalo(fechaInicioF, fechaFinF)){
								hayRechazos = true;
							}
						}
					}
					
					if (myLog.isDebugEnabled())
						myLog.debug("Rechazos de servicios:" + hayRechazos);
					
					// También se comprueba si existen ofertas que hayan sido rechazadas
					if (! hayRechazos){
						if (myLog.isDebugEnabled())
							myLog.debug("Consultamos si hay rechazos de ofertas de la demanda que se pasa.");	
						
						hayRechazos = ejbFachadaCan.consultaCandidatosRechazo(m_isu, tipDoc, numDoc, letDoc);
						
						if (myLog.isDebugEnabled())
							myLog.debug("Rechazos de ofertas:" + hayRechazos);	
					}
					
					if (hayRechazos)
						indRechazos = "S";
					else
						indRechazos = "N";
				}
				
			} // if (oInfoError)
			
			m_iip.getDatos().clear();
			
			HashMap hDatos = new HashMap();
			hDatos.put("oInfoPfs", oInfoPfsDatos);
			hDatos.put("oInfoDem", oInfoDemDatos);
			hDatos.put("municipioEG", munEG);
			hDatos.put("indicadorRechazos", indRechazos);
			hDatos.put("oInfoError", oInfoError);
			hDatos.put("infoEntidad", infoEntidad);
			hDatos.put("moduloDest", "DEM");
			
			if (oInfoError != null && !oInfoError.isEmpty())
				hDatos.put("accionDest", "deminfoinscsinrech");
			else
				hDatos.put("accionDest", "deminfoinscsinrech");
			
			m_iip.addDatos(hDatos);
	
			if (myLog.isDebugEnabled())
				myLog.debug("Fin de consultaInforme");		
			
		} catch (Exception e) {
			myLog.error(e + "consultaInforme(). Excepción." + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			((HashMap) m_iip.getDatos(0)).put("oInfoError", m_iip.getMapaMsgErrores());
			bRetorno = false;
		} finally{
			if (ejbFachadaDem != null)
				ejbFachadaDem.remove();
			
			if (ejbFachadaCan != null)
				ejbFachadaCan.remove();
		}
		
		return bRetorno;
	}
	
	/**
	 * Función que prepara los datos del objeto para la transferencia
	 * entre éste y la página de resultados.
	 * @return boolean
	 */
	private boolean prepararTransferenciaInforme() {
		boolean bRetorno = true;
		
		try {
			// Datos obtenidos en la consulta del informe
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			
			InfoError oInfoError = (InfoError) hDatos.get("oInfoError");
			
			hDatos.put("moduloDest", "DEM");
			
			if (oInfoError != null && !oInfoError.isEmpty()){
				hDatos.put("accionDest", "");
				bRetorno = false;
			}else
				hDatos.put("accionDest", "deminfoinscsinrech");
			
			if (myLog.isDebugEnabled())
					myLog.debug("moduloDest" + hDatos.get("moduloDest"));	
			if (myLog.isDebugEnabled())
					myLog.debug("accionDest" + hDatos.get("accionDest"));	
			
		} catch (Exception e) {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error(e + "prepararTransferenciaInforme(). Excepción." + "\n hDatos:" + hDatos);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "deminfoinscsinrech");
			bRetorno = false;
		}
		return bRetorno;
	}	
}

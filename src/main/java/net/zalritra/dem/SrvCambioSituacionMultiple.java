/*
 * Runs the multiple change of administrative situation for a list of demands, choosing its path by
 * the key from m_iip.getClave(). The CONSULTA path checks each listed demand together with its
 * person record. It tags failing rows with a message and ID_ERROR, then writes the lists back into
 * the screen map with a destination action. The CAMBIO_SIT_ADM path first stamps every demand with
 * the user's gestor entity and the server date (completarCambSit). Only if that succeeds does it
 * change each flagged demand in its own user transaction (cambioSituacion). The CAMBIO_ORACLE path
 * hands the screen map to SrvServiciosDem, and every path exchanges its data through m_iip,
 * reading the map at getDatos(0) and leaving results and error codes there.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.servicios.pub.servidor.SrvServiciosDem;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Implements InterfaceAcciones so a controller or facade can build it with the process and session
 * objects and call realizaAccion once.
 */
public class SrvCambioSituacionMultiple implements InterfaceAcciones
{
	// Logger
	Logger 						myLog					= Logger.getLogger(getClass());

	// Interfaces
	InterfaceInfoProceso m_iip;
	/**
	 * Supplies the user's gestor entity id, code and UAG, and the message texts looked up by code
	 * in the ERRORES table.
	 */
	InterfaceSesionUsuario m_isu;
	/**
	 * Set only by the controller constructor; with the facade constructor it stays null and is
	 * passed as such to SrvServiciosDem on the CAMBIO_ORACLE path.
	 */
	SessionContext m_sc;
	boolean 					m_emitirDarde			= false;
	boolean 					m_emitirPin				= false;
	
	/**
	 * Constructor llamado desde el controlador.
	 * 
	 * @param	_iip	Interface InfoProceso 
	 * @param	_isu	Interface SesionUsuario  
	 * @param	_sc 	SessionContext 
	 */
 	public SrvCambioSituacionMultiple(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc)
	{
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
	}
		
	/**
	 * Constructor llamado desde la fachada.
	 * 
	 * @param	_iip	Interface InfoProceso 
	 * @param	_isu	Interface SesionUsuario  
	 */
	public SrvCambioSituacionMultiple(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu)
	{
		// The SessionContext is not set here, see m_sc.
		m_iip = _iip;
		m_isu = _isu;
	}
		
	/**
	 * Método que ejecuta la acción que llego como parametro y que se 
	 * ha llamado desde el constructor.
	 * 
	 * @return InterfaceInfoProceso con todos sus datos, errores, etc...
	 */
	public InterfaceInfoProceso realizaAccion()
	{
		try
		{
			// A null key makes equals throw; the catch below then records ERDEM0002.
			String accion = m_iip.getClave();
			if(myLog.isDebugEnabled()) myLog.debug("Entrada en realizaAccion con accion= " + accion);
			if (accion.equals("CAMBIO_ORACLE"))
			{
				return procesarCambioOracle();
			}
			else if (accion.equals("CONSULTA"))
			{
				return procesarConsulta();
			}
			else if (accion.equals("CAMBIO_SIT_ADM"))
			{
				return procesarCambio();
			}	
		}
		catch(Exception e)
		{
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave());
			// Only the generic ERDEM0002 is recorded, and the log shows just the key, not the
			// exception.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		
		// Keys other than the three compared above fall through and return m_iip with nothing
		// changed.
		return m_iip;
	}

	/**
	 * Método que procesa las consultas
	 * 
	 * @return InterfaceInfoProceso con todos sus datos, errores, etc...
	 */
	private InterfaceInfoProceso procesarConsulta()
	{

		try
		{
			if(myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");
			// The boolean from consultaDemandas is not used here: the next screen is already
			// chosen inside it through accionDest, and any exception is only logged.
			consultaDemandas();
			if(myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
		}
		catch(Exception e)
		{
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
		}
		
		return m_iip;
	}

	/**
	 * Método que llama al servicio de consulta de datos de  demanda e interviniente.
	 * 
	 * @return true si todas las demandas consultadas son válidas
	 * @throws Exception
	 * 
	 */
	private boolean consultaDemandas() throws Exception
	{

		// bRetorno starts true and turns false as soon as a demand or person fails most of the
		// checks below, so one bad row sends the whole list to the demcambsitumultiden action.
		boolean bRetorno = true;
		
		if (myLog.isDebugEnabled()) myLog.debug("Consulta Demandas" + m_iip);
		
		// oInfoError collects the codes of every demand and ends up in the screen map under
		// infoError, while warnings and informative messages go straight into the maps held by
		// m_iip.
		InfoError oInfoError = new InfoError(m_iip.getInterfaceTV());
		InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
		InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
		
		new UtilesDem();
		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
		EJBFachadaDemanda ejbFachadaDem = null;
		Entidades entidad = new Entidades();
		EJBFachadaPersonaFisica ejbFachadaPfs = null;
		
		try
		{
			if (myLog.isDebugEnabled()) myLog.debug("Antes" + m_iip);

			HashMap<String,Object> hDatosPantalla = (HashMap<String,Object>) m_iip.getDatos(0);
			if (myLog.isDebugEnabled()) myLog.debug("hDatosPantalla en servidor" + hDatosPantalla);
			
			ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
			
			// listaIdDem holds the demands picked on the screen; the same list feeds both the
			// person query and the multiple situation query.
			ArrayList<HashMap<String,Object>> aDemandas = (ArrayList<HashMap<String,Object>>)hDatosPantalla.get("listaIdDem");
			if (myLog.isDebugEnabled())myLog.debug("aDemandas" + aDemandas);
			
			//Lista para recoger todas las respuestas (objetos) del servicio de consulta de situacion administrativa
			InfoPfs oInfoPfsDatos = null;
			InfoDem oInfoDemDatos = null;
			ArrayList<Object> aInfoDemSal = new ArrayList();
			
			// Lista donde almacenaremos solo los datos de pfs
			// lista de objetos InfoPfs
			ConsultasPfs lConsultasPfs = new ConsultasPfs();
			// aInfoPfs is read by the same index f as aInfoDem, so both lists are expected in the
			// order of aDemandas; the loop is bounded by aInfoDem alone.
			ArrayList<InfoPfs> aInfoPfs = lConsultasPfs.emitirDarde(m_iip, m_isu, aDemandas);
			if (myLog.isDebugEnabled()) myLog.debug("aInfoPfs obtenido de emitirDarde"+aInfoPfs);
			
			//Se utiliza interfaz normal
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			//Se utiliza interfaz local
			ArrayList<HashMap<String,Object>> aInfoDem = (ArrayList<HashMap<String,Object>>)ejbFachadaDem.consultarSituacionAdministrativaMultipleLocal(aDemandas, m_isu, "DEM", "CAMBIO_SITUACION_MULTIPLE"); 
			if (myLog.isDebugEnabled())myLog.debug("aInfoDem obtenido de la consulta"+aInfoDem);
			
			String idEGCapSit = null;
			String egCapSit = null;

			List aErrores = null;
			
			boolean tienePrivilegios = true;
			
			String mensajeError = null;
			
			// Each pass checks one demand and writes its outcome into that row's map:
			// CAM_DEM_EXI_REG receives the message text and ID_ERROR the code, with a fixed
			// fallback text when the ERRORES lookup yields null.
			for (int f = 0; f < aInfoDem.size(); f++) 
			{
				oInfoPfsDatos = aInfoPfs.get(f);
				oInfoDemDatos = (InfoDem) aInfoDem.get(f);
				
				if (myLog.isDebugEnabled()) myLog.debug("oInfoPfsDatos" + oInfoPfsDatos);
				if (myLog.isDebugEnabled()) myLog.debug("oInfoDemDatos" + oInfoDemDatos);
								
				//Manejo de errores retornados por la llamada a la sesion de consulta de demanda
				InfoError oInfoErrorDem = new InfoError(m_iip.getInterfaceTV());
				// comprobacionesErrores fills oInfoErrorDem with this demand's codes and reports
				// whether they block it; its result feeds both bRetorno and the privilege test
				// below.
				boolean bDemOk = oUtilesServidorDem.comprobacionesErrores(oInfoDemDatos, 
																	oInfoErrorDem, 
																	oInfoAdvice, 
																	oInfoInfor,
																	null, 
																	m_iip.getModulo(), 
																	m_iip.getProceso(), 
																	m_iip.getClave());
				oInfoError.addError(oInfoErrorDem.getCodigosErrores());
				if (!bDemOk)
					bRetorno = false;
				
				
				// A demand counts as lacking privileges only when this call returned false and
				// left ERADM0291 or ERDEM0367 in oInfoErrorDem, the messages of this demand alone.
				// oInfoError gathers the messages of every demand.
				tienePrivilegios = true;
				
				//Sin privilegios si comprobacionesErrores devuelve false con ERADM0291 o ERDEM0367
				if( !bDemOk && (oInfoErrorDem.contieneError("ERADM0291") || oInfoErrorDem.contieneError("ERDEM0367") ) )
				{
					tienePrivilegios = false;
				}
				
				if( tienePrivilegios )
				{
					//Cogemos el EE_GE_CAPT_SIT (obligatorio). 
					//SI NO LO EXISTE (cuando el bRetorno es false pero no existe EE_GE_CAPT_SIT), lo cogemos
					egCapSit = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_CAP_SIT");
					// When the row carries only the entity id, the code is resolved through
					// Entidades and written back into the same InfoDem, so later steps find
					// CAM_DEM_ENT_GES_CAP_SIT filled.
					if (egCapSit == null || egCapSit.equals("") )
					{
						idEGCapSit = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_CAP_SIT");
						if (idEGCapSit != null && !idEGCapSit.equals("") )
						{
							egCapSit = entidad.obtenerCodigoEntidadGestora(idEGCapSit);
							oInfoDemDatos.put("CAM_DEM_ENT_GES_CAP_SIT", egCapSit);
							aInfoDem.set(f, oInfoDemDatos);
						}
					}
						
					// The checks run in a fixed order and the first failure decides the row's
					// message: person missing (ERPFS0048), then person not accessible (ERPFS0267),
					// then demand missing or with errors, not enrolled in the CA, and finally its
					// state.
					if( oInfoPfsDatos != null && oInfoPfsDatos.getExiste() ) 
					{
						if (!oInfoPfsDatos.getAccesible()) 
						{
							myLog.warn("PFS No Accesible");
							bRetorno = false;
							mensajeError = m_isu.getElemento("ERRORES", "ERPFS0267", "");
							((HashMap)(aInfoDem.get(f))).put("CAM_DEM_EXI_REG",mensajeError);
							((HashMap)(aInfoDem.get(f))).put("ID_ERROR", "ERPFS0267");
						}
						else //Accesible
						{
							if (myLog.isDebugEnabled()) myLog.debug("PFS consultado" + oInfoPfsDatos);

							
							if (oInfoDemDatos != null && oInfoDemDatos.getExiste()) 
							{
								if (myLog.isDebugEnabled()) myLog.debug("Comprobamos si la demanda es válida");
								
								// Any entry in getErrores sets bRetorno false, but only a
								// NO_EXISTE entry, compared ignoring case, tags the row with
								// ERDEM0081; other error strings leave the row untagged.
								if ( !oInfoDemDatos.getErrores().isEmpty() ) 
								{
									
									bRetorno = false;
									
									aErrores = (List) oInfoDemDatos.getErrores();
									
									for (int i = 0; i < aErrores.size(); i++) 
									{
										if (((String) aErrores.get(i)).equalsIgnoreCase("NO_EXISTE")) 
										{
											myLog.warn("Demanda no existe");
											mensajeError = m_isu.getElemento("ERRORES", "ERDEM0081", "");
											if(mensajeError == null)
												mensajeError = "DEM NO EXISTE";
											((HashMap)(aInfoDem.get(f))).put("CAM_DEM_EXI_REG", mensajeError);
											((HashMap)(aInfoDem.get(f))).put("ID_ERROR", "ERDEM0081");
										}
									}	
								}
								
								//Utilería para comprobar si la demanda está inscrita en la CA
								else if(!UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, m_isu))
								{
									myLog.warn("La demanda no está inscrita en la CA");
									bRetorno = false;
									
									mensajeError = m_isu.getElemento("ERRORES", "ERDEM0224", "");
									if(mensajeError == null)
										mensajeError = "DEM NO INSCRITA EN CA";
									((HashMap)aInfoDem.get(f)).put("CAM_DEM_EXI_REG",mensajeError);
									((HashMap)(aInfoDem.get(f))).put("ID_ERROR", "ERDEM0224");
									
									
								}
								// Demanda en estado cancelada: ERDEM0078
								else if(oInfoDemDatos.get("CAM_DEM_EST_DEM") != null && oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")){
									// Like the CA check, states N and O fail the whole list as
									// well as tagging the row.
									myLog.warn("Demanda en estado cancelada");
									bRetorno = false;
									
									
									
									mensajeError = m_isu.getElemento("ERRORES", "ERDEM0078", "");
									if(mensajeError == null)
										mensajeError = "DEM CANCELADA";
									((HashMap)aInfoDem.get(f)).put("CAM_DEM_EXI_REG",mensajeError);
									((HashMap)(aInfoDem.get(f))).put("ID_ERROR", "ERDEM0078");
								}
								// Demanda en estado candidata: ERDEM0064

								else if(oInfoDemDatos.get("CAM_DEM_EST_DEM") != null && oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("O")){
									myLog.warn("Demanda en estado candidata");
									bRetorno = false;

									mensajeError = m_isu.getElemento("ERRORES", "ERDEM0064", "");
									if(mensajeError == null)
										mensajeError = "DEM CANDIDATA";
									((HashMap)aInfoDem.get(f)).put("CAM_DEM_EXI_REG",mensajeError);
									((HashMap)(aInfoDem.get(f))).put("ID_ERROR", "ERDEM0064");
									
								}
								//Demanda en estado histórica: ERDEM0275
								else if(oInfoDemDatos.get("CAM_DEM_EST_DEM") != null && oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("H")){
									// States H and T only tag the row with ERDEM0275 or ERDEM0316
									// and leave bRetorno alone, so a list whose only findings are
									// these still goes to demcambsitumult.
									myLog.warn("Demanda en estado historizada");
									
									mensajeError = m_isu.getElemento("ERRORES", "ERDEM0275", "");
									if(mensajeError == null)
										mensajeError = "DEM HISTORIZADA";
									((HashMap)aInfoDem.get(f)).put("CAM_DEM_EXI_REG",mensajeError);
									((HashMap)(aInfoDem.get(f))).put("ID_ERROR", "ERDEM0275");
									
								}
								//Demanda en estado trasladada: ERDEM0316
								else if(oInfoDemDatos.get("CAM_DEM_EST_DEM") != null && oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("T")){
									myLog.warn("Demanda en estado trasladada");
									
									mensajeError = m_isu.getElemento("ERRORES", "ERDEM0316", "");
									if(mensajeError == null)
										mensajeError = "DEM TRASLADADA";
									((HashMap)aInfoDem.get(f)).put("CAM_DEM_EXI_REG",mensajeError);
									((HashMap)(aInfoDem.get(f))).put("ID_ERROR", "ERDEM0316");
									
								}
								else
								{
									// La demanda está inscrita en la CA, no candidata ni cancelada ni trasladada
									
									myLog.warn("La demanda está inscrita en la CA, no candidata ni cancelada ni historizada ni trasladada.");
									
									// A row reaching this branch gets no new message, so its
									// CAM_DEM_EXI_REG stays as the consultation returned it.
									if (myLog.isDebugEnabled()) myLog.debug("DEM consultado" + oInfoDemDatos);

								}
										
										
							}// if oInfoDemDatos.getExiste
							else
							{
								// The person exists and is accessible but the demand does not, so
								// the row is tagged ERDEM0081 just like the NO_EXISTE case.
								myLog.warn("DEM No existe");
								bRetorno = false;
								
								mensajeError = m_isu.getElemento("ERRORES", "ERDEM0081", "");
								if(mensajeError == null)
									mensajeError = "DEM NO EXISTE";
								((HashMap)aInfoDem.get(f)).put("CAM_DEM_EXI_REG",mensajeError);
								((HashMap)(aInfoDem.get(f))).put("ID_ERROR", "ERDEM0081");
							} 
							
						}
						
	
					}
					else{
						myLog.warn("PFS No existe");
						bRetorno = false;
						
						mensajeError = m_isu.getElemento("ERRORES", "ERPFS0048", "");
						if(mensajeError == null)
							mensajeError = "PFS NO EXISTE";
						((HashMap)aInfoDem.get(f)).put("CAM_DEM_EXI_REG",mensajeError);
						((HashMap)(aInfoDem.get(f))).put("ID_ERROR", "ERPFS0048");
					}
				}
				//Sin privilegios: se muestra el mensaje del error correspondiente
				else if( oInfoErrorDem.contieneError("ERADM0291") ) 
				{
					// Here bDemOk was already false, so bRetorno is false too; this branch sets
					// the message text but not ID_ERROR, unlike the ERDEM0367 branch below.
					mensajeError = m_isu.getElemento("ERRORES", "ERADM0291", "");
					if(mensajeError == null)
						mensajeError = "NO TIENE PRIVILEGIOS";
					((HashMap)aInfoDem.get(f)).put("CAM_DEM_EXI_REG",mensajeError);
					
				} 
				else if( oInfoErrorDem.contieneError("ERDEM0367") ) 
				{
					mensajeError = m_isu.getElemento("ERRORES", "ERDEM0367", "");
					if(mensajeError == null)
						mensajeError = "NO TIENE PRIVILEGIOS PARA UN VALOR";
					((HashMap)aInfoDem.get(f)).put("CAM_DEM_EXI_REG",mensajeError);
					((HashMap)(aInfoDem.get(f))).put("ID_ERROR", "ERDEM0367");
					
				} 
				
				// HashMap.put returns the previous value, so this stores the row's current
				// CAM_DEM_EXI_REG back unchanged and appends that same text to aInfoDemSal at
				// index f. A tagged row yields its message there; a row without the key yields
				// null and from then on holds the key mapped to null.
				aInfoDemSal.add(f,((HashMap)aInfoDem.get(f)).put("CAM_DEM_EXI_REG",((HashMap)aInfoDem.get(f)).get("CAM_DEM_EXI_REG")));
				
		}//for f		
			
		// The new map is dropped at once: results are written into the screen map held at
		// getDatos(0), so its listaIdDem and other inputs travel with them.
		HashMap hDatos = new HashMap();
					
		hDatos = (HashMap) m_iip.getDatos(0);
		if (myLog.isDebugEnabled()) myLog.debug("Datos anteriores a consulta" + hDatos);
		
		hDatos.put("infoPfs", aInfoPfs);
		if (myLog.isDebugEnabled()) myLog.debug("infoPfs en servidor" + hDatos.get("infoPfs"));
		
		hDatos.put("infoDem", aInfoDem);
		if (myLog.isDebugEnabled()) myLog.debug("infoDem en servidor" + hDatos.get("infoDem"));
		
		hDatos.put("aInfoDemSal", aInfoDemSal);
		if (myLog.isDebugEnabled()) myLog.debug("aInfoDemSal en servidor" + hDatos.get("aInfoDemSal"));
		
		hDatos.put("infoError", oInfoError);
		hDatos.put("moduloDest", "DEM");
		
		// En función de si fue todo correcto, enviamos el proceso del siguiente modo:
		// Si todo OK a -> demcambsitumult
		// Si hubo algún error a -> demcambsitumultiden
		
		if( bRetorno ) 
		{
			hDatos.put("accionDest", "demcambsitumult");
		} 
		else 
		{
			hDatos.put("accionDest", "demcambsitumultiden");
		}
		
		m_iip.addDatos(hDatos);

		if (myLog.isDebugEnabled()) myLog.debug("Datos consultados" + hDatos);
		if (myLog.isDebugEnabled())myLog.debug("Salida de Consulta de Demandas en Cambio de Situacion Multiple");
		}
		catch (Exception e) 
		{
			// On any failure the screen map is still returned, routed to demcambsitumultiden with
			// ERDEM0002 added to the codes gathered so far; the per-row lists are not written.
			HashMap<String,Object> hDatos = (HashMap)m_iip.getDatos(0); 
			
			myLog.error("consultaDemandas(). Excepción.\n hDatos:" + hDatos);
			
			oInfoError.addError("ERDEM0002");
			hDatos.put("infoError", oInfoError);
			
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demcambsitumultiden");
			m_iip.addDatos(hDatos);
			bRetorno = false;
			return bRetorno;
			
		}
		finally 
		{
			// Both facades are released in finally, after success and after the catch returns
			// alike; one that was never obtained is still null and is skipped.
			if(ejbFachadaPfs != null){
				ejbFachadaPfs.remove();
			}
			
			if(ejbFachadaDem != null){
				ejbFachadaDem.remove();
			}
		}

		return bRetorno;
	}
		
	
	
	/**
	 * Método que procesar la actualización de las demandas
	 * 
	 * @return InterfaceInfoProceso con todos sus datos, errores, etc...
	 */
	private InterfaceInfoProceso procesarCambio()
	{

		try
		{
			if(myLog.isDebugEnabled()) myLog.debug("Entrada en cambio situación");
			
			// cambioSituacion runs only when completarCambSit returned true, that is when stamping
			// the demands threw nothing; its own boolean is ignored and exceptions here are only
			// logged.
			if (completarCambSit())
			{
				cambioSituacion();
			}	

			if(myLog.isDebugEnabled())myLog.debug("Salida de procesarCambio" + m_iip.getDatos());
		}
		catch(Exception e)
		{
			myLog.error("procesarCambio(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
		}
		
		return m_iip;
	}
		
	private boolean completarCambSit() throws Exception
	{
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: completarCambSit");
		
		boolean bRetorno = true;
		 
		try
		{
			// Reads the infoDem and infoPfs lists left in the screen map by the consultation; a
			// missing infoDem list makes size() throw, and the catch then returns false with
			// ERDEM0002.
			HashMap<String,Object> hDatosPantalla = (HashMap)m_iip.getDatos(0); 
			if (myLog.isDebugEnabled()) myLog.debug("hDatosPantalla" + hDatosPantalla);
			
			ArrayList<Object> aInfoDem = (ArrayList<Object>)hDatosPantalla.get ("infoDem");
			ArrayList<Object> aInfoPfs = (ArrayList<Object>)hDatosPantalla.get ("infoPfs");

			String modReactivacio = "";
			
			// modReactivacio defaults to an empty string, so the map passed on never carries null
			// for it.
			if(hDatosPantalla.get("modReactivacio") != null ) {
				modReactivacio = (String)hDatosPantalla.get("modReactivacio");
			}

			Fecha oFechaSistema = new Fecha();
			// The server date is read once, so every stamped demand gets the same value.
			String fecServidor = oFechaSistema.fechaAString();
			if (myLog.isDebugEnabled()) myLog.debug("fecServidor:"+fecServidor);

			
			String idEGGestor = m_isu.getIdEntidadGestora(); 
			if (myLog.isDebugEnabled()) myLog.debug("idEGGestor:"+idEGGestor);

			String codigoEGGestor= m_isu.getCodigoEntidadGestora();
			if (myLog.isDebugEnabled()) myLog.debug("codigoEGGestor:"+codigoEGGestor);
			
			String uagGestor = m_isu.getCodigoUAGEntidadGestora();
			if (myLog.isDebugEnabled()) myLog.debug("uagGestor:"+uagGestor);

			// Every demand is stamped, not only those flagged with cambios: the user's entity id,
			// code and UAG become the new capturing entity, and the server date becomes both new
			// start dates.
			for (int i = 0; i < aInfoDem.size(); i++)
			{
				InfoDem oInfoDem = (InfoDem)aInfoDem.get(i); 
				
				// Entidad gestora del usuario como nueva captadora de la situación
				oInfoDem.put("CAM_DEM_ID_ENT_GES_CAP_SIT_NUE", idEGGestor);
				oInfoDem.put("CAM_DEM_ENT_GES_CAP_SIT_NUE", codigoEGGestor);
				oInfoDem.put("CAM_DEM_UAG_CAP_SIT_NUE", uagGestor);

				oInfoDem.put("CAM_DEM_FEC_INI_SAD_NUE",fecServidor);
				oInfoDem.put("CAM_DEM_FEC_INI_CAU_SAD_NUE",fecServidor);
				
				if (myLog.isDebugEnabled()) myLog.debug("oInfoDem"+ oInfoDem);

				// The InfoDem objects are changed in place inside the same list read from the
				// screen map, so cambioSituacion sees these _NUE values when it reads getDatos(0).
				aInfoDem.set(i, oInfoDem);
			}

			if (myLog.isDebugEnabled()) myLog.debug("aInfoDem"+ aInfoDem);
		
			// The stamped lists are also added to m_iip as a new map together with modReactivacio.
			HashMap<String,Object> hDatos = new HashMap<String,Object>();
			
			hDatos.put("infoDem", aInfoDem);			
			hDatos.put("infoPfs", aInfoPfs);
			hDatos.put("modReactivacio", modReactivacio);

		
			m_iip.addDatos(hDatos);

			if (myLog.isDebugEnabled()) myLog.debug("Datos" + m_iip.getDatos());
			

		}
		catch (Exception e) 
		{
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			myLog.error("completarCambSit(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			bRetorno = false;
			
		} 
		if (myLog.isDebugEnabled()) myLog.debug("Fin: completarCambSit");		
		
		return bRetorno;
	}
	
	/**
	 * Método que hace los cambios necesarios para actualizar las demandas a la situación seleccionada
	 * 
	 */
	private boolean cambioSituacion() throws Exception
	{
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: cambioSituacion");
		
		// bRetorno is overwritten for each processed demand, so the returned value reflects the
		// last demand that set it; procesarCambio does not read it.
		boolean bRetorno = true;
		
		UtilesServidorDemEtg oUtilesServidorDemEtg = new UtilesServidorDemEtg();
		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
		EJBFachadaDemanda ejbFachadaDem = null;
		UserTransaction ut = null;

		try
		{
			
			Fecha fechaSistema = new Fecha();

			HashMap<String,Object> hDatosPantalla = (HashMap)m_iip.getDatos(0);
			if (myLog.isDebugEnabled()) myLog.debug("Datos Pantalla" + hDatosPantalla);

			HashMap<String,Object> hDatos = new HashMap();
			HashMap<String,Object> camposPantalla = (HashMap<String,Object>)hDatosPantalla.get("camposPantalla");
			
			// oInfoError is the process error map itself; each demand's codes are turned into that
			// row's CAM_DEM_EST_REG and then cleared, so codes do not carry into the next demand.
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			
			hDatos.put("moduloDest", "DEM");
			// Routing to demcambsitumultinfo is fixed before the loop; only an exception that
			// escapes the per-demand handling changes the routing, and then on the screen map
			// instead of this one.
			hDatos.put("accionDest","demcambsitumultinfo");

			ArrayList<Object> aInfoPfsPantalla = (ArrayList<Object>)hDatosPantalla.get("infoPfs");
			ArrayList<Object> aInfoDemDatos = new ArrayList<Object> ();
			ArrayList<Object> aInfoDemAntiguoPant = (ArrayList<Object>)hDatosPantalla.get("infoDem"); 
		
			String modReactivacio = "";
			
			if(hDatosPantalla.get("modReactivacio") != null ) {
				modReactivacio = (String)hDatosPantalla.get("modReactivacio");
				if (myLog.isDebugEnabled()) myLog.debug("Inc 12575: El valor de modReactivacio en SrvCambioSituacionMultiple: " + modReactivacio);
			}
		
			// One demand facade serves the whole loop and is removed in finally whether the loop
			// finishes or aborts.
			ejbFachadaDem =  FactoriaDemanda.getFachadaDemanda();
			
			//Lista de demandas para las que se emite el DARDE
			ArrayList<HashMap<String,Object>> aListaIdDem = new ArrayList<HashMap<String,Object>>();
			InfoDem hListaIdDem = null;
			String tipDoc = null;
			String numDoc = null;
			String letDoc = null;
			String idDem = null;
			String estadoRegistro = null;
			String hay_cambios = null;
			

			String fecRealCaus = null;
			Fecha fFecRealCaus = null;

			InterfaceTV oTV = m_iip.getInterfaceTV();

			// Leemos si se deben enviar o no los emails y pins de los DAR de forma automática
			String parEmiDar = oTV.getValor("DMD_DAR_AUT_SUS_CAM_SIT");

			InitialContext context = new InitialContext();
			// This transaction is looked up once; each demand that reaches the update replaces ut
			// with the one from FactoriaConexiones.
			ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction");

			/** Comienzo del tratamiento de cada una de las demandas*/
			for (int i = 0; i < aInfoDemAntiguoPant.size(); i++)
			{

				if (myLog.isDebugEnabled()) myLog.debug("Transaccion nº "+i);

				//Recogemos el objeto de InfoDem de la respuesta de la consulta 
				//y va se actualiza con los cambios efectuados en la página MD
				InfoDem oInfoDemAntiguoPant = (InfoDem)aInfoDemAntiguoPant.get (i);
				if (myLog.isDebugEnabled()) myLog.debug("oInfoDemAntiguoPant"+ oInfoDemAntiguoPant);

				//Sacamos el estadoRegistro y lo añadimos a la estructura
				estadoRegistro = (String) oInfoDemAntiguoPant.get("CAM_DEM_EST_REG");

	 			hay_cambios = (String) oInfoDemAntiguoPant.get("cambios");
				// Only rows without a CAM_DEM_EST_REG and with cambios equal to S, ignoring case,
				// are updated; every other row is copied to the output as it came. Each row that
				// completes its pass adds one entry to aInfoDemDatos, which the catch blocks rely
				// on.
				if( estadoRegistro == null && hay_cambios != null && hay_cambios.equalsIgnoreCase("S") ) {

					//Recogemos la InfoPfs correspondiente
					InfoPfs oInfoPfsPantalla = (InfoPfs)aInfoPfsPantalla.get(i);
					if (myLog.isDebugEnabled()) myLog.debug("oInfoPfsPantalla"+ oInfoPfsPantalla);
					
					//Inicializamos un InfoDem vacio para actualizar
					InfoDem oInfoDemDatos = new InfoDem();

					// Objeto InfoDem para guardar los datos de la pantalla
					// (representan el nuevo estado de la demanda a actualizar).
					InfoDem oInfoDemPant = new InfoDem();
					
					//VALIDAR AUTORIZACIONES EXTRANJEROS
					if( !oUtilesServidorDem.validarReactivacionExtranjeros(m_isu, m_iip, oInfoDemAntiguoPant) ) {
						
						myLog.warn("Demanda con autorización caducada. No se reactiva.");						

						String NID = (String) oInfoDemAntiguoPant.get("CAM_PFS_TIP_DOC") + (String) oInfoDemAntiguoPant.get("CAM_PFS_NUM_DOC") + (String) oInfoDemAntiguoPant.get("CAM_PFS_LET_DOC"); 
						ArrayList<String> valores = new ArrayList<String>();
						valores.add(NID);
						
						oInfoError.addError("ERDEM0417", valores);		
						oInfoDemDatos.putAll(oInfoDemAntiguoPant);
						
						//Actualizamos el estadoRegistro.
						estadoRegistro = UtilesDem.actualizaEstadoRegistro(estadoRegistro, oInfoError, "CAM_ERR");
						oInfoDemDatos.put("CAM_DEM_EST_REG", estadoRegistro);
						oInfoError.clear();
						aInfoDemDatos.add(oInfoDemDatos);
						
						bRetorno = false;
						
					} else {
						
					// Inicializamos
					oInfoDemPant.putAll(oInfoDemAntiguoPant);

					//Copiamos los nuevos valores de la situación administrativa
					oInfoDemPant.remove("CAM_DEM_COD_SIT_ACT");
					// oInfoDemPant starts as a full copy of the old row and then has its
					// current-situation fields overwritten with the _NUE values, some stamped by
					// completarCambSit and the rest taken from the row.
					oInfoDemPant.put("CAM_DEM_COD_SIT_ACT",
							oInfoDemAntiguoPant.get("CAM_DEM_COD_SIT_ACT_NUE"));
					oInfoDemPant.put("CAM_DEM_COD_SIT_ACT",
							oInfoDemAntiguoPant.get("CAM_DEM_COD_SIT_ACT_NUE"));
					oInfoDemPant.put("CAM_DEM_CAU_SIT_ACT",
							oInfoDemAntiguoPant.get("CAM_DEM_CAU_SIT_ACT_NUE"));
					oInfoDemPant.put("CAM_DEM_FEC_INI_SAD",
							oInfoDemAntiguoPant.get("CAM_DEM_FEC_INI_SAD_NUE"));
					oInfoDemPant.put("CAM_DEM_FEC_INI_CAU_SAD",
							oInfoDemAntiguoPant.get("CAM_DEM_FEC_INI_CAU_SAD_NUE"));
					
					fecRealCaus = (String) oInfoDemAntiguoPant.get("CAM_DEM_FEC_REA_CAU_SAD_NUE");					
					// The cause date keeps its own day but takes the current hour, minute and
					// second; a row processed at 10:15:30 is stored with that time on its cause
					// date.
					fFecRealCaus = new Fecha(fecRealCaus);
					
					// Fecha real de la causa con la hora actual del sistema
					fFecRealCaus.ponerHoraMinutoSegundo(fechaSistema.getHora(), fechaSistema.getMinuto(), fechaSistema.getSegundo());
					oInfoDemPant.put("CAM_DEM_FEC_REA_CAU_SAD",fFecRealCaus.fechaAString());
					
					oInfoDemPant.put("CAM_DEM_FEC_FIN_SUS",
							oInfoDemAntiguoPant.get("CAM_DEM_FEC_FIN_SUS_NUE"));
					oInfoDemPant.put("CAM_DEM_UAG_CAP_SIT",
							oInfoDemAntiguoPant.get("CAM_DEM_UAG_CAP_SIT_NUE"));
					oInfoDemPant.put("CAM_DEM_ENT_GES_CAP_SIT",
							oInfoDemAntiguoPant.get("CAM_DEM_ENT_GES_CAP_SIT_NUE"));


					try
					{
						//Iniciamos la transacción
						if (myLog.isDebugEnabled()) myLog.debug("Comienzo de la transacción");
						
						// Each demand gets its own transaction, so a failure marks only that
						// demand's work for rollback while earlier commits stand; if the factory
						// yields null, begin is skipped.
						ut = FactoriaConexiones.getUserTransaction();
						
						if (ut != null) {
							ut.begin();
						}
						
						//Empezamos el cambio de situación administrativa para la demanda actual
						int resultado = oUtilesServidorDem.cambiarSituacionAdministrativa(m_iip, m_isu, ut, oInfoDemAntiguoPant, oInfoDemPant);
						
						//Comprobamos el resultado del cambio para cada demanda
						if (resultado == 0) {
							
							// Result 0 means the change was applied: commit if the transaction is
							// still active, then re-read the demand by the person's document so
							// the output row shows the stored situation.
							myLog.warn("Fin de la transacción sin error.");
							
							//Si no hubo error, commit de la transacción
							if (oUtilesServidorDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()) )
								ut.commit();
							
							//Update InfoDem
							oInfoDemDatos = ejbFachadaDem.consultarSituacionAdministrativaLocal(
												(String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"),
												(String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"),
												(String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC"),
												m_isu,
												m_iip.getModulo(),
												m_iip.getProceso());									
							bRetorno = true;
						}
						
						//ERROR DATOS NO VALIDADOS
						else if (resultado == -1) {
							
							// Result -1 keeps the old row and records ERDEM0007; -3 and -4 below
							// do the same with ERDEM0002 and ERDEM0098.
							myLog.warn("Fin de la transacción con error.");
							
							if (ut != null)
								oUtilesServidorDem.marcaParaRollback(ut, m_iip.getMapaMsgErrores()); 
							
							oInfoDemDatos.putAll(oInfoDemAntiguoPant);
							myLog.warn("Error de datos no validados");
							oInfoError.addError("ERDEM0007");
							//Actualizamos el estadoRegistro.
							estadoRegistro = UtilesDem.actualizaEstadoRegistro(estadoRegistro, oInfoError, "CAM_ERR");
							oInfoDemDatos.put("CAM_DEM_EST_REG", estadoRegistro);
							oInfoError.clear();
							
							bRetorno = false;
							
						} else if (resultado == -2) {
						//ERROR AMBITO NO VALIDO
							//obtenemos el codigo postal del dato de persona fisica
							String codPostal = (String)oInfoPfsPantalla.get("CAM_PFS_CPS_RES");
							String codMunicipio = (String)oInfoPfsPantalla.get("CAM_PFS_MUN_RES");
							
							if (myLog.isDebugEnabled()) myLog.debug("codPostal:" + codPostal);
						
							// Result -2 triggers a scope check on the person's residence postcode
							// and municipality for the user's entity; a document type of W,
							// ignoring case, passes dificilIns as true.
							boolean dificilIns = false; 
							String tipoDoc = (String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"); 
							
							if(tipoDoc != null && tipoDoc.equalsIgnoreCase("W")){
								dificilIns = true;
							}
									
							HashMap hRes = oUtilesServidorDemEtg.compruebaAmbitoInscEG(m_iip, m_isu, oInfoDemPant, m_isu.getIdEntidadGestora(), codPostal, codMunicipio, dificilIns);
							// ambitoOK is unboxed by the test below, so the map returned by
							// compruebaAmbitoInscEG must hold it.
							Boolean resAmb = (Boolean)hRes.get("ambitoOK");
							
							oInfoDemAntiguoPant.setEsAmbPIN(true);
							
							if (!resAmb) {

								// A failed scope check marks the transaction for rollback and
								// returns the old row with ERDEM0095; a passed one recovers the
								// demand in the same transaction instead.
								myLog.warn("Fin de la transacción con error.");
								
								if (ut != null)
									oUtilesServidorDem.marcaParaRollback(ut, m_iip.getMapaMsgErrores()); 
	
								oInfoDemDatos.putAll(oInfoDemAntiguoPant);
								oInfoError.addError("ERDEM0095");
								//Actualizamos el estadoRegistro.
								estadoRegistro = UtilesDem.actualizaEstadoRegistro(estadoRegistro, oInfoError, "CAM_ERR");
								oInfoDemDatos.put("CAM_DEM_EST_REG", estadoRegistro);
								oInfoError.clear();
								
								bRetorno = false;
							}
							else
							{
								// The recovery inscription date is the raw cause date string,
								// without the time set on CAM_DEM_FEC_REA_CAU_SAD.
								if (myLog.isDebugEnabled()) myLog.debug("Recuperación de demanda.");
								//Datos para recuperarDemanda.
								oInfoDemPant.put("CAM_DEM_FEC_INS", fecRealCaus);
								String causaSit= (String)oInfoDemPant.get("CAM_DEM_CAU_SIT_ACT");
								
								//Según la causa se incluye el colectivo especial correspondiente si no existe
								if(causaSit != null && causaSit.equalsIgnoreCase("709")){
									// For cause 709 collective 10 is appended, and for cause 710
									// collective 17, dated today with CAM_ESTADO 3, but only when
									// no non-deleted entry already holds that code; the entry goes
									// into the list returned by getColectivosEspeciales.
									List colEspNoBorr = UtilesInfo.obtenerItemsNoBorrados(oInfoDemPant.getColectivosEspeciales());
									if (!UtilesInfo.contieneValor(colEspNoBorr, "10", "CAM_DEM_COD_COL_ESP")) {
										Map hColEspOtroSer = new HashMap<String,String>();
										hColEspOtroSer.put("CAM_DEM_COD_COL_ESP", "10");
										Fecha fecServIns = new Fecha();
										hColEspOtroSer.put("CAM_DEM_FEC_COL_ESP",fecServIns.fechaAString());									
										hColEspOtroSer.put("CAM_ESTADO", "3");
										List colEsp = oInfoDemPant.getColectivosEspeciales();
										colEsp.add(hColEspOtroSer);							
									}
								}
								if(causaSit != null && causaSit.equalsIgnoreCase("710")){
									List colEspNoBorr = UtilesInfo.obtenerItemsNoBorrados(oInfoDemPant.getColectivosEspeciales());
									if (!UtilesInfo.contieneValor(colEspNoBorr, "17", "CAM_DEM_COD_COL_ESP")) {
										Map hColEspSerPrev = new HashMap<String,String>();
										hColEspSerPrev.put("CAM_DEM_COD_COL_ESP", "17");
										Fecha fecServIns = new Fecha();
										hColEspSerPrev.put("CAM_DEM_FEC_COL_ESP",fecServIns.fechaAString());									
										hColEspSerPrev.put("CAM_ESTADO", "3");
										List colEsp = oInfoDemPant.getColectivosEspeciales();
										colEsp.add(hColEspSerPrev);							
									}									
								}
								
								//Insertamos el modoReactivacio
								if(myLog.isDebugEnabled()) myLog.debug("Inc 12575: El valor de Datos.size(): " + m_iip.getDatos().size());
								// modReactivacio is appended to the data list that
								// recuperarDemanda receives through m_iip; it is appended once per
								// recovered demand and goes away when the list is cleared after
								// the loop.
								m_iip.getDatos().add(modReactivacio);
								
								// oInfoDemDatos holds the new values while recovering; it is
								// replaced by the re-read on success or overlaid with the old row
								// on failure.
								oInfoDemDatos.putAll(oInfoDemPant);
								
								HashMap hResRec = oUtilesServidorDem.recuperarDemanda(m_iip, 
																					  m_isu, 
																					  ut, 
																					  oInfoDemAntiguoPant, 
																					  oInfoDemPant, 
																					  oInfoPfsPantalla, 
																					  oInfoPfsPantalla, 
																					  true);
								
								// RESULTADO is unboxed; 1 is the only failure value, so 0, 2 or
								// any other number takes the success path.
								int sResRec = (Integer)hResRec.get("RESULTADO");
								
								if (sResRec!=1) {
									
									InfoDem actEconomica = (InfoDem)hResRec.get("InfoDem");
									
									// The InfoDem returned by the recovery is saved through
									// modificarDatosCrucesBasicos before the commit.
									ejbFachadaDem.modificarDatosCrucesBasicos(actEconomica, m_isu);
									
									myLog.warn("Fin de la transacción sin error.");

									if (oUtilesServidorDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()) )
										ut.commit();
									
									oInfoDemDatos = ejbFachadaDem.consultarSituacionAdministrativaLocal(
												(String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"),
												(String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"),
												(String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC"),
												m_isu,
												m_iip.getModulo(),
												m_iip.getProceso());									
									
									bRetorno = true;
									
									String periodo = m_iip.getInterfaceTV().getValor("DMD_PER_REC_DEM");
									String fecIniSitAnt = (String) oInfoDemAntiguoPant.get("CAM_DEM_FEC_INI_SAD");
									Fecha fecIni = new Fecha(fecIniSitAnt);
									String fecServidor = m_iip.getFechaServidor();
									Fecha fecServ = new Fecha(fecServidor);
									// DMD_PER_REC_DEM must be numeric. This runs after the commit,
									// so a parse failure here does not undo the recovery. The row is
									// then listed unchanged with an error state.
									int tmpPeriodo = Integer.parseInt(periodo);
				
									// Si no hubo errores y la situación anterior empezó dentro del período configurado,
									// confirmamos el email
									if (oInfoError.isEmpty() && (fecServ.diferenciaMeses(fecIni) <= tmpPeriodo) ) 
									{
										// Email confirmation needs an empty error map and a month
										// difference between the server date and the previous
										// situation's start no larger than DMD_PER_REC_DEM; with a
										// period of 6, a difference of 4 confirms and 7 does not.
										MantenPfs oMantenPfs = new MantenPfs();
										
										//Confirmar email
										oMantenPfs.confirmarEmailPfs(m_iip, m_isu, oInfoPfsPantalla, oInfoPfsPantalla, true);
	
									} 
								} else {
									
									// A failed recovery marks the transaction for rollback and
									// returns the old row with ERDEM0334.
									myLog.warn("Fin de la transacción con error.");
	
									if (ut != null)
										oUtilesServidorDem.marcaParaRollback(ut, m_iip.getMapaMsgErrores()); 
									
									//Error en la recuperación
									oInfoDemDatos.putAll(oInfoDemAntiguoPant);
									oInfoError.addError("ERDEM0334");
									//Actualizamos el estadoRegistro.
									estadoRegistro = UtilesDem.actualizaEstadoRegistro(estadoRegistro, oInfoError, "CAM_ERR");
									oInfoDemDatos.put("CAM_DEM_EST_REG", estadoRegistro);
									oInfoError.clear();
									
									bRetorno = false;
								}	
							}
						} else if (resultado == -3) {
							
							myLog.warn("Fin de la transacción con error.");

							if (ut != null)
								oUtilesServidorDem.marcaParaRollback(ut, m_iip.getMapaMsgErrores()); 
							
							oInfoDemDatos.putAll(oInfoDemAntiguoPant);
							oInfoError.addError("ERDEM0002");
							//Actualizamos el estadoRegistro.
							estadoRegistro = UtilesDem.actualizaEstadoRegistro(estadoRegistro, oInfoError, "CAM_ERR");
							oInfoDemDatos.put("CAM_DEM_EST_REG", estadoRegistro);
							oInfoError.clear();
							
							bRetorno = false;
							
						} else if (resultado == -4) {
												
							myLog.warn("Fin de la transacción con error.");

							if (ut != null)
								oUtilesServidorDem.marcaParaRollback(ut, m_iip.getMapaMsgErrores()); 
							
							oInfoDemDatos.putAll(oInfoDemAntiguoPant);
							oInfoError.addError("ERDEM0098");
							//Actualizamos el estadoRegistro.
							estadoRegistro = UtilesDem.actualizaEstadoRegistro(estadoRegistro, oInfoError, "CAM_ERR");
							oInfoDemDatos.put("CAM_DEM_EST_REG", estadoRegistro);
							oInfoError.clear();
							
							bRetorno = false;
							
						//Resto de resultados: commit
						} else {
							
							// Any other result commits when the transaction is active but does not
							// re-read the demand, so oInfoDemDatos is the empty InfoDem created
							// above.
							myLog.warn("Fin de la transacción sin error.");
							
							if (oUtilesServidorDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()) )
								ut.commit();
							
						}	
						
						if( bRetorno ) {
							// Only successful rows get esAmbPIN, computed by isNewPin from the old
							// row's current and new situation codes.
							oInfoDemDatos.setEsAmbPIN(isNewPin(oInfoDemAntiguoPant));
						}
						aInfoDemDatos.add (oInfoDemDatos);
						
						// Determinamos si hay que emitir el DARDE según la nueva situación
						boolean emitirDarde = false;
						
						if( bRetorno ) {
						
							// The DARDE is emitted for new situation A; for S it depends on the
							// CAUSITDE-RECDEFSU entry for the cause: N emits it, any other value
							// emits only when parEmiDar is S, and no entry emits nothing. Other
							// situation codes never emit.
							String codSitAdm = (String)oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT");
							
							if( codSitAdm.equalsIgnoreCase("S") ) 
							{
								String cauSitAct = (String)oInfoDemDatos.get("CAM_DEM_CAU_SIT_ACT");
								
								// Busqueda del indicador de reactivación por el valor de la causa de situación
								String reactFinSusp = oTV.getElemento("CAUSITDE-RECDEFSU", cauSitAct, null);
								
								if (reactFinSusp != null) {
									if (reactFinSusp.equalsIgnoreCase("N")) // No se reactiva automáticamente al finalizar la suspensión
										emitirDarde = true;
									else if (parEmiDar != null  && parEmiDar.equalsIgnoreCase("S")) // Emisión automática del DAR activada
										emitirDarde = true;
								}
							}
							else if(codSitAdm.equalsIgnoreCase("A")) 
							{
								emitirDarde = true;
							}

							if (emitirDarde) {
								hListaIdDem = new InfoDem();
								hListaIdDem.setInterfaceTV(m_isu);
								
								tipDoc = (String)(oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"));
								numDoc = (String)(oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"));
								letDoc = (String)(oInfoPfsPantalla.get("CAM_PFS_LET_DOC"));
								
								// The demand id joins the three document parts with hyphens;
								// tipDoc D, numDoc 123 and letDoc Z give D-123-Z.
								idDem = tipDoc + "-"+ numDoc + "-" + letDoc;
								hListaIdDem.put("CAM_DEM_IDE_DEM", idDem);
								
								hListaIdDem.put("CAM_PFS_TIP_DOC", tipDoc);
								hListaIdDem.put("CAM_PFS_NUM_DOC", numDoc);
								hListaIdDem.put("CAM_PFS_LET_DOC", letDoc);
								
								// On these success paths estadoRegistro is still the null read
								// from the row, since only error branches reassign it.
								hListaIdDem.put("CAM_DEM_EXI_REG", estadoRegistro);
								
								
								if (myLog.isDebugEnabled()) myLog.debug("hListaIdDem" + hListaIdDem);

								// aListaIdDem is returned under listaIdDem, the same key the
								// consultation reads its input list from.
								aListaIdDem.add(hListaIdDem);
								

							}
						}
					} catch(DatosException de) {
						
						// A DatosException whose message is INDICADORES DIFERENTES adds ERDEM0442
						// under CAM_ERR; other messages add nothing here.
						if( "INDICADORES DIFERENTES".equals(de.getMensaje()) )
		    			{
		    				m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0442");
		    			}
						
						if (ut != null)
							oUtilesServidorDem.marcaParaRollback(ut, m_iip.getMapaMsgErrores()); 
						// The error row is added only if this pass has not added one yet: with i =
						// 3, a size of 3 means nothing was added and the row is appended, while a
						// size of 4 means the failure came after the add.
						if (aInfoDemDatos.size() == i)
							anadirDemandaConError(aInfoDemDatos, oInfoDemAntiguoPant, estadoRegistro, oInfoError);
						bRetorno = false;
					} 
					catch (Exception e) 
					{
						myLog.error("cambioSituacion(). Excepción(1).\n oInfoDemAntiguoPant:"+ oInfoDemAntiguoPant + "\n oInfoDemPant:" + oInfoDemPant);
						// The error map is fetched again from m_iip before marking the rollback
						// and building the error row.
						oInfoError = m_iip.getMapaMsgErrores();
						
						if (ut != null)
							oUtilesServidorDem.marcaParaRollback(ut, oInfoError); 
						if (aInfoDemDatos.size() == i)
							anadirDemandaConError(aInfoDemDatos, oInfoDemAntiguoPant, estadoRegistro, oInfoError);
						bRetorno = false;
					}
				}
	            } else {
				//No tengo que actualizar esta demanda.
				//Hago copia de todos los campos tal cual.
					aInfoDemDatos.add(oInfoDemAntiguoPant);
				}
			}
				
			// The incoming data, including any modReactivacio entries, is cleared and replaced by
			// one result map holding the output rows, the unchanged person list, the error map,
			// the screen fields and the DARDE list.
			m_iip.getDatos().clear();
			hDatos.put("infoDem", aInfoDemDatos);			
			hDatos.put("infoPfs", aInfoPfsPantalla);
			hDatos.put("infoError", oInfoError);
			hDatos.put("camposPantalla",camposPantalla);
			hDatos.put("listaIdDem", aListaIdDem);
						
			m_iip.addDatos(hDatos);

			if (myLog.isDebugEnabled()) myLog.debug("Datos insertados en cambioSituacion" + m_iip.getDatos());
			
		}
		catch (Exception e) 
		{
			// If the loop aborts, its results are not added; the screen map gets moduloDest DEM
			// and an empty accionDest.
			HashMap<String,Object> hDatos = (HashMap)m_iip.getDatos(0); 
			
			myLog.error("cambioSituacion(). Excepción(2).\n hDatos:" + hDatos);

			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest","");
			bRetorno = false;
			
		}
		//Finally de todo
		finally {
			
			if(ejbFachadaDem != null) {
				ejbFachadaDem.remove();
			}
		}
		if (myLog.isDebugEnabled()) myLog.debug("Fin: cambioSituacion");
		
		return bRetorno;
	}
	
	/**
	 * Delega el cambio de situación administrativa en el servicio de demandas.
	 * 
	 * @return InterfaceInfoProceso con los datos de entrada y los errores
	 */
	private InterfaceInfoProceso procesarCambioOracle(){
		SrvServiciosDem srv = new SrvServiciosDem(m_iip, m_isu, m_sc);
		Map data = (Map)m_iip.getDatos(0);
		// The input is deep-cloned before the call so that, whatever the service does to data,
		// m_iip ends up holding the untouched copy plus any error codes.
		Map dataIn = DeepClone.clone(data);
		try {
			Map retorno = srv.cambioSituacionAdministrativa(data);
			// Errors are expected as a list under ERRORES inside a map that is itself under
			// ERRORES, e.g. {ERRORES={ERRORES=[...]}}, and that list is passed to addError; a null
			// or empty outer entry adds nothing.
			if (retorno.get("ERRORES") != null && !((Map)retorno.get("ERRORES")).isEmpty()){
				List lstErrores = (List)((Map)retorno.get("ERRORES")).get("ERRORES");
			// Añadimos errores al InfoProceso.
				m_iip.getMapaMsgErrores().addError(lstErrores);
			}
		} catch (Exception e) {
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		// The data list is replaced even when the service call failed, so callers get the original
		// input back at getDatos(0).
		m_iip.getDatos().clear();
		
		m_iip.addDatos(dataIn);
		
		return m_iip;
	}

	
	/**
	 * Añade a la salida la demanda sin cambios con su estado de error.
	 */
	private void anadirDemandaConError(ArrayList<Object> aInfoDemDatos, InfoDem oInfoDemAntiguoPant, String estadoRegistro, InfoError oInfoError) throws Exception
	{
		InfoDem oInfoDemErr = new InfoDem();
		oInfoDemErr.putAll(oInfoDemAntiguoPant);
		// ERDEM0002 is added when no code was collected, so the derived state reflects an error;
		// the map is cleared afterwards for the next demand.
		if (oInfoError.isEmpty())
			oInfoError.addError("ERDEM0002");
		oInfoDemErr.put("CAM_DEM_EST_REG", UtilesDem.actualizaEstadoRegistro(estadoRegistro, oInfoError, "CAM_ERR"));
		oInfoError.clear();
		aInfoDemDatos.add(oInfoDemErr);
	}

	/**
	 * isNewPin
	 * 
	 * @param oInfoDem
	 * @return boolean. Depende de codigos de situación y fecha de ultima modificacion.
	 */
	private boolean isNewPin (InfoDem oInfoDem){
		boolean isNewPin = false;
		//recuperamos los cod de situacion
		String m_codSitAnt = (String)((HashMap)oInfoDem).get("CAM_DEM_COD_SIT_ACT"); 
		// The old row still holds the current code under CAM_DEM_COD_SIT_ACT and the requested one
		// under the _NUE key, so the pair gives the transition.
		String m_codSitAct = (String)((HashMap)oInfoDem).get("CAM_DEM_COD_SIT_ACT_NUE"); 
		String estadoDem = (String)((HashMap)oInfoDem).get("CAM_DEM_EST_DEM"); 		
		String cauSitAct = (String)((HashMap)oInfoDem).get("CAM_DEM_CAU_SIT_ACT"); 
		String szFechaUltModDatCur = (String)((HashMap)oInfoDem).get("CAM_DEM_FEC_MOD_CUR");
		Fecha fechaUltModDatCur;
		try {
			fechaUltModDatCur = new Fecha(szFechaUltModDatCur);
			
			Fecha fHoy = new Fecha();
	
			// Months since the last modification of the data, as computed by Fecha.diferenciaMeses
			// against today.
			int iDiferenciaMeses = fHoy.diferenciaMeses(fechaUltModDatCur);
			
			// A new PIN is needed only for B to A, and then if any of these holds: a non-null
			// state other than C, cause 077 or 103, or a non-null last-modification date at least
			// 18 months old. B to A with state C, cause 050 and 20 months gives true; the same
			// with 10 months gives false.
			if(myLog.isDebugEnabled()) myLog.debug("Duty.. --> codSitAnt: "+m_codSitAnt);
			if(myLog.isDebugEnabled()) myLog.debug("Duty.. --> CodSitAct: "+m_codSitAct);
			
	    	// Si B --> A
	    	if (m_codSitAnt.equals("B") && m_codSitAct.equals("A") 
				    		&& 
    						((estadoDem != null && !estadoDem.equals("C"))  
    							|| (cauSitAct != null && (cauSitAct.equals("077") || cauSitAct.equals("103"))) 
    							|| (!fechaUltModDatCur.esNulo() && iDiferenciaMeses >= 18)
    						)
    					) 
    			isNewPin = true;

		} catch (FechaException e) {
		       // A FechaException from the date handling leaves the result false and is logged
		       // only at debug level.
		       Logger l = Logger.getLogger(getClass().getName());
		       if (l.isDebugEnabled()) 
		    	   l.debug(SrvCambioSituacionMultiple.class.getName() + "| " + e.getMessage());
		}

    	return isNewPin;
	}
	

}

package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.StringUtils;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Screen action for the retroactive inscription in collective 43, with a query step (CONSULTA) and
 * a save step (MODIFICACION_Y_CONFIRMACION).
 */
public class SrvPantallaInscRetroactiva implements InterfaceAcciones {

	Logger myLog = Logger.getLogger(this.getClass());
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;
	InterfaceTV interTV = null;
	boolean m_bAmbitoExcluyeCA=false;
	
	public SrvPantallaInscRetroactiva(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu) {
		m_iip = _iip;
		m_isu = _isu;
		interTV = m_iip.getInterfaceTV();
	}

	/**
	 * Any other key returns m_iip untouched. An exception, including one from a null key, adds
	 * ERDEM0002.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			String accion=m_iip.getClave();
			if (accion.equals("CONSULTA")){
				return procesarConsulta();				
			} else if (accion.equals("MODIFICACION_Y_CONFIRMACION")){
				return procesarModificarYConfirmar();
			}
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():"+ m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}
	//////////////////////////////////////////////////////////CONSULTA///////////////////////////////////////////////////////////////////
	/**
	 * 	Realiza los metodos necesarios para que se obtegan todos los datos
	 * necesarios en la consulta
	 * @return InterfaceInfoProceso 
	 */
	private InterfaceInfoProceso procesarConsulta() {
		try {
			if (myLog.isDebugEnabled()){
				myLog.debug("Entrada en SrvPantallaInscRetroactiva.procesarConsulta");
			}						
			
			// The boolean result is ignored; the destination screen depends only on whether the
			// error map is empty.
			consultaConsEstaDema();
			
			prepararTransferenciaConsulta();
			if (myLog.isDebugEnabled()){
				myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
			}
			
		} catch (Exception e) {
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos():"+ m_iip.getDatos());
		}		
		return m_iip;		
	}	
	
	/**
	 * consultaDem realiza la consulta en la clase eejb EJBFachadaDemanda
	 * Esta consulta no modifica nada de la BBDD 
	 * 
	 * Cargaremos el infoDem por medio del metodo consultarEstado.
	 * Si hay errores los añadimos al mapa de errores, para que salga la lista de errores.
	 * @return  boolean -> Si ha saltado algún error retornaremos false, sino true
	 * @throws Exception
	 */
	private boolean consultaConsEstaDema() throws Exception{
		if (myLog.isDebugEnabled()){
			myLog.debug("Inicio consultaConsEstaDema");
		}
			
		boolean bRetorno = true;
		InfoDem oInfoDemDatos = null;		
		EJBFachadaDemanda ejbFachadaDem = null;		
		UtilesDem oUtilesDem = new UtilesDem();
		
		try {
			//Conseguimos los datos pantalla.
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			// Expects data entry 0 to be a map holding the screen's InfoPfs under "infoPfs".
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
											
			//Consulta datos de la persona
			ConsultasPfs lConsultasPfs = new ConsultasPfs();
			InfoPfs oInfoPfsDatos = lConsultasPfs.consultaDatosPersonalesPfs(m_iip, m_isu, oInfoPfsPantalla);
			
			if (myLog.isDebugEnabled()){
				myLog.debug("INFOPROCES CONSULTA ESTAT PFS: "+m_iip);
			}			
			
			// Consultamos la persona y hubo error en la consulta se acaba.
			if (!m_iip.getMapaMsgErrores().isEmpty()){
				return bRetorno;			
			}
			
			//Consultamos la persona y la persona no existe en local -> se acaba
			if (! oInfoPfsDatos.getExisteLocal() ) {
				myLog.warn("La Persona Física no existe en local");
				m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERPFS0048");
				return bRetorno;							
			}
			
			if (myLog.isDebugEnabled()){
				myLog.debug("PFS consultado" + oInfoPfsDatos);
			}
											
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			
			oInfoDemDatos = null;
			
			//Leo datos merge de demanda si existe en Local.
			if (oInfoPfsDatos.getExiste()) {
				// Si el tipo de documento es U, W, G o H, damos un error
					if(oInfoPfsDatos != null){
					// Document types U, W, G and H are rejected with ERDEM0609 before any demand
					// query is made.
					if(StringUtils.areStringsEqual((String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),"U")||
							StringUtils.areStringsEqual((String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),"W")||
							StringUtils.areStringsEqual((String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),"G")||
							StringUtils.areStringsEqual((String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),"H")){
						m_iip.getMapaMsgErrores().addError("ERDEM0609");
						return bRetorno;
					}
				}				
				if (myLog.isDebugEnabled()){
					myLog.debug("Voy a local");
				}					
				
				// Se hace la consulta a Local					
				try{
					oInfoDemDatos = ejbFachadaDem.consultarEstado((String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),
							(String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),(String)oInfoPfsDatos.get("CAM_PFS_LET_DOC"),
							m_isu,m_iip.getModulo(),m_iip.getProceso());
					if (myLog.isDebugEnabled()){
						myLog.debug("DESPUES DE LA CONSULTA DE ESTADO!!!! --------> "+ oInfoDemDatos);
					}
					
					// When the status query reports errors, nothing more is loaded, and the
					// InfoDem is passed to comprobacionesErrores as it was returned.
					if (oInfoDemDatos.getErrores().isEmpty()) {
						
						//Comprobación que se pueda inscribir el cliente
						if (UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos,interTV)) {
						
							//Carga del estado de la Demanda Anterior
							ArrayList aEstados = (ArrayList)ejbFachadaDem.consultarHistorialEstado(
									(String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),(String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
									(String)oInfoPfsDatos.get("CAM_PFS_LET_DOC"),m_isu,m_iip.getModulo(),m_iip.getProceso());
		
							if (myLog.isDebugEnabled()){
								myLog.debug("aEstados --> " + aEstados);
							}
							
							if (myLog.isDebugEnabled()){
								myLog.debug("aEstados --> " + aEstados.size());								
							}								
							
							ArrayList aAlternativo=new ArrayList();
							
							if (aEstados.size()>0) {
								Entidades entidad=new Entidades();
								for (int i=0;i<aEstados.size();i++) {
									HashMap hEstado=(HashMap)aEstados.get(i);
									// Each history entry gets the entity code added next to its
									// id. The same maps are changed in place and collected into
									// aAlternativo.
									String etgCOD=entidad.obtenerCodigoEntidadGestora((String)hEstado.get("CAM_DEM_HIS_EST_ETG_ID"));
									hEstado.put("CAM_DEM_HIS_EST_ETG_COD",etgCOD);

									aAlternativo.add(hEstado);
									if (myLog.isDebugEnabled()){
										myLog.debug("HMAP estado numero " + i + " --> "+hEstado.toString());
									}									
								}
							}
							String per_cod = null;
							if(oInfoPfsDatos != null && oInfoPfsDatos.containsKey("CAM_PFS_COD")){
								per_cod = (String)oInfoPfsDatos.get("CAM_PFS_COD");
							}
							String dataRenovacio = ejbFachadaDem.getDataRenovacio(per_cod, m_isu);
							
							// En esta consulta cargamos la situación administrativa
							oInfoDemDatos=ejbFachadaDem.consultarSituacionAdministrativaLocal(
									(String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),(String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
									(String)oInfoPfsDatos.get("CAM_PFS_LET_DOC"),m_isu,m_iip.getModulo(),m_iip.getProceso());
							oInfoDemDatos.put("CAM_DEM_FEC_REA_REN", dataRenovacio);
							oInfoDemDatos.put("EST_ANT_DEM", aAlternativo);
							// Puts the collective code 43 on the loaded demand, since that is the
							// collective this screen inscribes.
							oInfoDemDatos.put("CAM_DEM_COD_COL_ESP","43");
							//Miramos si el parámetro permite inscribir retroactivamente el colectivo 43
							InterfaceTV oTV = m_iip.getInterfaceTV();
							// Only the exact value "N" blocks the inscription (ERDEM0601,
							// DATA_ANTERIOR "N"). Null, empty or any other value gives "S".
							String indeltra = oTV.getElemento("COLESSIC-DATAINI","43","");
							if (indeltra!=null && indeltra.equals("N")){
								oInfoDemDatos.put("DATA_ANTERIOR","N");
								//error que indica que el parametre esta a NO
								myLog.warn("El paràmetre per poder inscriure retroactivament el col·lectiu 43 està a NO !!!!!");
								m_iip.getMapaMsgErrores().addError("ERDEM0601");	
							}else {
								oInfoDemDatos.put("DATA_ANTERIOR","S");
							}
							
							//Comprobación de que no forme parte ya del colectivo 43
							//En la lista de colectivos especiales buscaremos que cod_col_esp=43
							List colectius = oInfoDemDatos.getColectivosEspeciales();
							// Every existing collective 43 entry requests ERDEM0590, matched
							// case-insensitively. An entry with a null code throws, and the catch
							// below turns that into ERDEM0002.
							for(int i=0;i<colectius.size();i++){
								HashMap hDatos = (HashMap)colectius.get(i);
								String campColectiu =(String) hDatos.get("CAM_DEM_COD_COL_ESP");
								if(campColectiu.equalsIgnoreCase("43")){				
									//Ya existe un colectivo 43 para el solicitante ya esta inscrito en 43
									myLog.warn("Aquesta persona ja forma part del col·lectiu 43 !!!!! ");
									m_iip.getMapaMsgErrores().addError("ERDEM0590");	
									
								}
							}
						}else {
							myLog.warn("No es demanda Inscrita en CA");
							m_iip.getMapaMsgErrores().addError("ERDEM0077");
						}
					}																			
				}catch(Exception e){
					myLog.error("consultaConsEstaDema(). Excepción(1).\n oInfoPfsDatos:"+ oInfoPfsDatos +
							"\n oInfoDemDatos:"+ oInfoDemDatos);
					m_iip.getMapaMsgErrores().addError("ERDEM0002");
				}							
			}
			
			InfoError oInfoError = m_iip.getMapaMsgErrores();
	        InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
	        InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
	        UtilesServidorDem utilServDem = new UtilesServidorDem();
	        
			// No transaction is passed, because this path writes nothing. This result replaces the
			// true returned by the early exits.
			bRetorno = utilServDem.comprobacionesErrores(oInfoDemDatos,oInfoError,oInfoAdvice,oInfoInfor,null,
					m_iip.getModulo(),m_iip.getProceso(),m_iip.getClave());
			
			// Ensures the screen always receives an infoDem, even when no demand was loaded.
			if (oInfoDemDatos==null){
				oInfoDemDatos = oUtilesDem.getInfoDemInexistente();
			}
			if (myLog.isDebugEnabled()){
				myLog.debug("DEM consultado" + oInfoDemDatos);
			}
			//Preparamos el mapa resultado.
			m_iip.getDatos().clear();
			HashMap hDatos = new HashMap();
	        hDatos.put("infoPfs",oInfoPfsDatos);
	        hDatos.put("infoDem",oInfoDemDatos);
	        if (myLog.isDebugEnabled()){
	        	myLog.debug("Datos consultados");
	        }
	        m_iip.addDatos(hDatos);
		} catch (Exception e) {
			myLog.error("consultaConsEstaDema(). Excepción(2).\n m_iip.getDatos(0):"+ m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		} finally {
			// Liberamos la fachada de demanda
			if (ejbFachadaDem!=null){
				// Runs on every path, including the early returns, so the facade is always
				// released.
				ejbFachadaDem.remove();
			}		
		}
		return bRetorno;		
	}
	/**
	 * prepararTransferenciaConsulta
	 * @return boolean 
	 * Establece los datos necesarios para que el controlador sepa a donde
	 * tiene que redirigir la transferencia
	 */
	private boolean prepararTransferenciaConsulta()
	{
		boolean bRetorno = true;
		try
		{
			HashMap hDatos = (HashMap) m_iip.getDatos(0);			
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			
			// With any error the user goes back to the identification screen
			// (deminscripretroiden); otherwise the user goes on to deminscripretro.
			if( oInfoError != null && !oInfoError.isEmpty()){
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "deminscripretroiden");
			}else{
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "deminscripretro");
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("moduloDest"+ hDatos.get("moduloDest"));
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("accionDest"+ hDatos.get("accionDest"));
			}
		}
		catch (Exception e)
		{
			// On failure the route always falls back to the identification screen.
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			
			myLog.error("prepararTransferenciaConsulta(). Excepción.\n hDatos:"+ hDatos);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "deminscripretroiden");

			bRetorno = false;
		}
		return bRetorno;
	}
	
	/////////////////////////////////////////////////CONSULTA y MODIFICACION///////////////////////////////////////////////////////////////////
	/**
	 * 	Realiza los metodos necesarios para que se obtegan todos los datos
	 * necesarios en la inscripción
	 * @return InterfaceInfoProceso 
	 */
	private InterfaceInfoProceso procesarModificarYConfirmar() {
		try {
			if (myLog.isDebugEnabled()){
				myLog.debug("Entrada en Procesar Modificar Inserción retroactiva colectivo 43");
			}
			
			modificar();
			
			if (myLog.isDebugEnabled()){
				myLog.debug("...insertado" + m_iip.getDatos());
			}
			
		} catch (Exception e) {
			if (myLog.isDebugEnabled()){
				myLog.debug(e + "procesarModificarYConfirmar(). Excepción." +
						"\n m_iip.getDatos():" + m_iip.getDatos());
			}
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}		
		return m_iip;		
	}	
	/**
	 * Modifica la demanda dentro de una transacción, que se confirma solo si no hay errores.
	 * @return true si la modificación se ha confirmado
	 * @throws Exception
	 */
	private boolean modificar() throws Exception {
		// The edited InfoDem is read from data entry 2, not entry 0.
		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(2);
		InfoDem oInfoDem = (InfoDem) hDatosPantalla.get("infoDem");
		InfoError oInfoError = m_iip.getMapaMsgErrores();
        InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
        InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
        InfoDem oInfoDemDatos = new InfoDem();
        UtilesServidorDem utilesServDem = new UtilesServidorDem();
		
		UserTransaction ut = null;
		boolean ret = false;
		
		EJBFachadaDemanda ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
		
		try {									
			ut = FactoriaConexiones.getUserTransaction();
			ut.begin();
			
			oInfoDemDatos = ejbFachadaDem.modificar(oInfoDem,new Boolean(false),m_isu);
			
			// The transaction is committed only when comprobacionesErrores returns true.
			ret = utilesServDem.comprobacionesErrores(oInfoDemDatos,oInfoError,oInfoAdvice,oInfoInfor,ut,
					m_iip.getModulo(),m_iip.getProceso(),m_iip.getClave());
			
			if (ret){
				ut.commit();
			}
		} catch (Exception E) {
			// The exception is not rethrown. ret stays false and ERDEM0002 is added.
			myLog.error("modificar(). Excepción(2).\n m_iip.getDatos(0):"+ m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			
		} finally {
			try {
				if (ut != null) {
					// Rollback happens only while transaccionActiva reports the transaction
					// active, which covers both failed checks and exceptions.
					if (FactoriaConexiones.transaccionActiva(ut)) {
						ut.rollback();
					}
				}
			} catch (Exception e) {
				myLog.error("modificar(). Excepción(2).\n m_iip.getDatos(0):"+ m_iip.getDatos(0));
			}			
		}
		// Liberamos la fachada de demanda
		if (ejbFachadaDem!=null){
			ejbFachadaDem.remove();
		}
		return ret;
	}	
}

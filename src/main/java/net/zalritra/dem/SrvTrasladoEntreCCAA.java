/*
 * Moves a demand record (InfoDem) and its person record (InfoPfs) from a remote source into local
 * management, driven screen by screen. realizaAccion picks a step from the action key: consult,
 * recover, check eligibility, confirm the search area, or perform the zone transfer. Each step
 * reads and rewrites the HashMap in data slot 0 of the shared InterfaceInfoProceso. A matching
 * prepararTransferencia method then writes moduloDest and accionDest into that same map to pick
 * the next screen. Every routing method counts a step as successful when the error map is empty or
 * holds only ERDEM0193. The confirmation step also hands its result to its routing method through
 * m_bAmbitoExcluyeCA.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.reglas.dem.itineraris.ItinerarisI;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisDemFactory;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.StringUtils;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * One instance serves one request object: every step works on m_iip, so the slot 0 map and the
 * error, warning and informational maps it changes are the ones the caller sees afterwards.
 * Protected steps can be overridden, and the routing methods only read state left behind by the
 * step before them.
 */
public class SrvTrasladoEntreCCAA implements InterfaceAcciones {

	/**
	 * Keyed on the runtime class, so a subclass logs under its own name rather than this one.
	 */
	Logger myLog =  Logger.getLogger(this.getClass());
	
	/**
	 * Carries the action key, the data list whose slot 0 holds the screen map, the three message
	 * maps, the module, the process and the lookup-table interface.
	 */
	InterfaceInfoProceso m_iip;
    /**
     * Session of the operator; its managing-entity id, entity code and UAG code are written into
     * the demand during recovery and transfer.
     */
    InterfaceSesionUsuario m_isu;
    /**
     * Used to mark the container transaction rollback-only when a write step fails.
     */
    SessionContext m_sc;
    
	/**
	 * Set to true only by confirmacion, when the search area needs the user's confirmation, and
	 * read only by prepararTransferenciaTrasladoZonaConf. Once set, it stays true for the life of
	 * the instance.
	 */
	boolean m_bAmbitoExcluyeCA = false;
    
	/**
	 * Only stores the three references; no service is called until realizaAccion runs.
	 */
	public SrvTrasladoEntreCCAA(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
		
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
        
	}

	/**
	 * Dispatches on the exact, case-sensitive action key. An unrecognised key returns m_iip
	 * untouched, with no message added. The process methods catch their own exceptions, so the
	 * catch here mainly sees failures from confirmarEmailPfs or from a null key. For example, a
	 * null key makes accion.equals throw, which adds ERDEM0002.
	 */
	public InterfaceInfoProceso realizaAccion() {
		
		try {
			String accion = m_iip.getClave();
			
			if (accion.equals("CONSULTA")) {
				return procesarConsulta();
			
			} else if (accion.equals("RECUPERACION")) {
				return procesarRecuperarDemanda();
			
			} else if (accion.equals("TRASLADO")) {
				return procesarTraslado();
			
			} else if (accion.equals("TRASLADO_ZONA_Y_CONFIRMACION")) {
				return procesarTrasladoZonaYConfirmar();
			
			} else if (accion.equals("TRASLADO_ZONA")) {
				return procesarTrasladoZona();
			
			} else if (accion.equals("CONFIRMAR_MAIL")) {
				return confirmarEmailPfs();
			}
			
		} catch(Exception e) {
			// getClave is called again for the log; it only returns the key, so logging still
			// works when the key itself was null.
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave(), e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		
		return m_iip;
	
	}	
	
	/**
	 * The routing step runs even when the consultation reported errors, because it is the error
	 * map that sends the user back to the identification screen. An exception here is only logged;
	 * no message is added.
	 */
	private InterfaceInfoProceso procesarConsulta() {
		
		try{
			if (myLog.isDebugEnabled()) {
				myLog.debug ("Entrada en procesarConsulta");	
			}

			consultaTrasEntrCCAA();

			prepararTransferenciaConsulta();

			if (myLog.isDebugEnabled()) {
				myLog.debug ("Salida de procesarConsulta" + m_iip.getDatos());	
			}

		} catch(Exception e) {
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos(), e);
		}
	
		return m_iip;
	}

	/**
	 * Looks up the person from the screen, then the demand in three tiers: local registration,
	 * local state, then remote. It replaces slot 0 with infoPfs, infoDem and existeInfoDem. It
	 * returns false when the remote result fails its checks or an exception occurs. The ERDEM0080
	 * path still returns true, so the caller must read the error map. The demand facade is always
	 * released in finally.
	 */
	protected boolean consultaTrasEntrCCAA() throws Exception{

		if (myLog.isDebugEnabled()) {
			myLog.debug( "consultaTrasEntrCCAA");	
		}
		
		boolean bRetorno = true;
		UtilesServidorDem utilesServDem = new UtilesServidorDem();
		
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
		InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
		
		EJBFachadaDemanda ejbFachadaDem = null;
		
		String indBloAgr = null; 
		
		try {
			// The incoming slot 0 must be the screen HashMap with an infoPfs entry; any other
			// shape throws and ends in ERDEM0002.
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0); 
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
						
			ConsultasPfs lConsultasPfs = new ConsultasPfs();
			InfoPfs oInfoPfsDatos = lConsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);	
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("PFS consultado" + oInfoPfsDatos);
			}						
			String proceso = m_iip.getProceso();
			if (myLog.isDebugEnabled()) {
				myLog.debug("Proces en trasllat entre CCAA: " + proceso);
			}			
			
			// consultaPfs reports problems through the error map, so any error skips the demand
			// lookup and leaves the incoming screen map in slot 0 for routing to use.
			if ( m_iip.getMapaMsgErrores().isEmpty()) {
								
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();	
				InfoDem oInfoDemDatos = null;
				
				String existeInfoDemLocal = null;
				if( oInfoPfsDatos.getExiste() ) {
					if (myLog.isDebugEnabled()) {
						myLog.debug( "Voy a local");
					}
					// estaInscritaCA is read as three states. Null means no local registration and
					// gives existeInfoDem "N". TRUE or FALSE both give "S", so a later transfer
					// modifies rather than creates the record.
					Boolean existeDemLocal = ejbFachadaDem.estaInscritaCA( (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC"), m_isu, m_iip.getModulo(), m_iip.getProceso());
					
					existeInfoDemLocal = "S";
					if (existeDemLocal==null){
						existeInfoDemLocal = "N";
					}
					
					// A local demand in state T or O (case-insensitive, so "t" also counts) is
					// consulted with consultarLocal and then treated as absent, which forces the
					// remote consultation below. Any other state adds ERDEM0080 and keeps the
					// local state record as the result.
					if( existeDemLocal!=null && existeDemLocal.equals( Boolean.TRUE ) ) {
						oInfoDemDatos = ejbFachadaDem.consultarEstado( (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC"), m_isu, m_iip.getModulo(), m_iip.getProceso());
						String sEstado = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
						if( sEstado != null && ( sEstado.equalsIgnoreCase("T") || sEstado.equalsIgnoreCase("O") ) ) {
							ejbFachadaDem.consultarLocal( (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC"), m_isu, m_iip.getModulo(), m_iip.getProceso());
							existeDemLocal = Boolean.FALSE;
						} else {
							m_iip.getMapaMsgErrores().addError("ERDEM0080");
						}
					}
					
					// The remote path is reached when there is no local registration, a FALSE
					// answer, or the T/O case above. comprobacionesErrores decides bRetorno and
					// fills the three message maps from the remote result.
					if( existeDemLocal==null || existeDemLocal.equals( Boolean.FALSE ) ) {
						if (myLog.isDebugEnabled()) {
							myLog.debug( "No existe en local");
						}						
					
						if (myLog.isDebugEnabled()) {
							myLog.debug("Consulta en remoto");
						}
						oInfoDemDatos = ejbFachadaDem.consultarDemandaTrasladoRemoto( (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC"), m_isu, m_iip.getModulo(), m_iip.getProceso());				
						bRetorno = utilesServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
					}
					
					// On the ERDEM0080 path bRetorno is still true, so the economic-activity
					// lookup also runs on the local state record.
					if(bRetorno) {
						new UtilesServidorDem().consultarActividadEconomicaRemoto(m_iip, m_isu, oInfoDemDatos);	
					}
				} else {
					// The person was not found; no demand is looked up, and infoDem and
					// existeInfoDem are stored as null below.
					m_iip.getMapaMsgErrores().addError( "ERPFS0048" );
				}
								
				if (myLog.isDebugEnabled()) {
					myLog.debug("DEM consultado" + oInfoDemDatos);	
				}
				
				// The list is cleared before the new map is added, so getDatos(0) returns this
				// step's map to the routing method rather than the screen input.
				m_iip.getDatos().clear();
				
				// Professional certificates and competence units are attached only when some
				// demand record was obtained; they are looked up by the person's document, not
				// taken from the demand.
				if (oInfoDemDatos != null) {
					List certificats = ejbFachadaDem.obtenirCertificatsProfessionalsGIAByNif(m_isu, m_iip, (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC"));
					oInfoDemDatos.put("AGR_DEM_CER_PRO", certificats);
					List unitats  =  ejbFachadaDem.obtenirUnitatsCompetenciaGIAByNif(m_isu, m_iip, (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC"));
					oInfoDemDatos.put("AGR_DEM_UNI_COM", unitats);
				}
				
				HashMap hDatos= new HashMap();
				hDatos.put("infoPfs", oInfoPfsDatos);
				hDatos.put("infoDem", oInfoDemDatos);
				// Holds "S", "N" or null. trasladoZona later reads this key to choose between
				// modifying and creating the demand.
				hDatos.put("existeInfoDem", existeInfoDemLocal);
				
				if (myLog.isDebugEnabled()) {
					myLog.debug( "Datos consultados");
				}
				
				m_iip.addDatos(hDatos);
			}
		} catch (Exception e) {
			// The list may already be cleared when the failure happens, so the ternary avoids a
			// second exception while logging.
			Object datos = (m_iip.getDatos()==null || m_iip.getDatos().isEmpty()? "" : m_iip.getDatos(0));
			myLog.error("consultaTrasEntrCCAA(). Excepción.\n m_iip.getDatos(0):" + datos, e);
			
			oInfoError.addError("ERDEM0002");
			bRetorno = false;
		}	finally {
			 // Null when the person lookup reported errors or the factory call failed; otherwise
			 // the bean is removed on every path.
			 if (ejbFachadaDem != null) {
				 ejbFachadaDem.remove();
			 }
		}
		
		return bRetorno;
	}
	
	/**
	 * Chooses the screen that follows a consultation. On success, a demand whose
	 * CAM_DEM_COD_SIT_ACT is B (any case) goes to demtrasentrccaarecu, the recovery screen; any
	 * other demand goes to demtrasentrccaa. Any error goes to demtrasentrccaaiden, the
	 * identification screen.
	 */
	private boolean prepararTransferenciaConsulta() {
		
		if (myLog.isDebugEnabled()) {
			myLog.debug("prepararTransferenciaConsulta");	
		}
		boolean bRetorno = true;
		
		try {
			HashMap hDatos= (HashMap)m_iip.getDatos(0);
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("MAPA DE ERRORES"+ m_iip.getMapaMsgErrores());
			}
			InfoError infoError = m_iip.getMapaMsgErrores();
			if ( (infoError.isEmpty() || (infoError.size()==1 && infoError.contieneError("ERDEM0193"))) ) {
				// On the success path infoDem must be present; if it is missing, the lookup below
				// throws and the catch sends the user to the identification screen.
				InfoDem oInfoDem = (InfoDem)hDatos.get("infoDem");
				String codigo = (String)oInfoDem.get("CAM_DEM_COD_SIT_ACT");
				if(codigo != null && codigo.equalsIgnoreCase("B") ){
					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", "demtrasentrccaarecu");
				} else {
					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", "demtrasentrccaa");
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
			
		} catch(Exception e) {
			// getDatos(0) is read again because the map from the try block is out of scope; if the
			// list is empty this throws too, and procesarConsulta only logs it.
			HashMap hDatos= (HashMap)m_iip.getDatos(0);
			myLog.error("prepararTransferenciaConsulta(). Excepción.\n hDatos:" +hDatos , e);
			
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demtrasentrccaaiden");
			bRetorno = false;
		}			
			
		return bRetorno;
	}	
	
	/**
	 * Rewrites the demand for recovery and then routes. The boolean from completarRecuperarDemanda
	 * is not read, so routing depends only on the error map.
	 */
	private InterfaceInfoProceso procesarRecuperarDemanda(){
		
		try{
			if (myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarRecuperarDemanda");	
			}

			completarRecuperarDemanda();

			prepararTransferenciaRecuperarDemanda();

			if (myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarRecuperarDemanda" + m_iip.getDatos());	
			}
			
		} catch(Exception e) {
			myLog.error("procesarRecuperarDemanda(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos(), e);
		}
	
		return m_iip;
	}

	
	/**
	 * Calls no remote service. It only edits the screen demand in memory before the transfer.
	 * Start, cause and registration dates are set to today, and the capturing entity is taken from
	 * the session. Suspension, availability, benefit and ERE fields are cleared, and occupations
	 * and collectives are marked for transfer. Slot 0 is then rebuilt with exactly four keys.
	 */
	private boolean completarRecuperarDemanda() {
		if (myLog.isDebugEnabled()) {
			myLog.debug( "completarRecuperarDemanda");	
		}
		boolean bRetorno = true;
		
		try {
			Fecha oFechaSistema = new Fecha() ;
			String fechaSistema = oFechaSistema.fechaAString();
			
			// The screen map must carry infoPfs, infoPfs_ant, infoDem and infoDem_ant; infoDem
			// must not be null or the first put throws and the method returns false.
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0); 			
			
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
			InfoPfs oInfoPfsAntPantalla = (InfoPfs) hDatosPantalla.get("infoPfs_ant");
			InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
			InfoDem oInfoDemAntPantalla = (InfoDem) hDatosPantalla.get("infoDem_ant");
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("DEM previo a recuperar" + oInfoDemPantalla);	
			}
			
			oInfoDemPantalla.put("CAM_DEM_FEC_INI_SAD", fechaSistema);
			oInfoDemPantalla.put("CAM_DEM_FEC_INI_CAU_SAD", fechaSistema);
			oInfoDemPantalla.put("CAM_DEM_FEC_REA_CAU_SAD", fechaSistema);
			oInfoDemPantalla.put("CAM_DEM_FEC_FIN_SUS", null);
			oInfoDemPantalla.put("CAM_DEM_UAG_CAP_SIT", m_isu.getCodigoUAGEntidadGestora());
			oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_CAP_SIT", m_isu.getIdEntidadGestora());
			oInfoDemPantalla.put("CAM_DEM_FEC_INS", fechaSistema);
			
			// Each requested occupation gets today's request date, blank CA source and
			// denomination fields, and ESTADO_TRASLADO true. A null or empty list is written back
			// unchanged.
			ArrayList aOcupacionesSolicitadas = (ArrayList)oInfoDemPantalla.getOcupacionesSolicitadas();
			if ((aOcupacionesSolicitadas!=null) && (!aOcupacionesSolicitadas.isEmpty())){
				for(int i=0;i<aOcupacionesSolicitadas.size();i++){
					HashMap registroOcupacionesSolicitadas=(HashMap) aOcupacionesSolicitadas.get(i);
					registroOcupacionesSolicitadas.put("CAM_DEM_FEC_SOL_OCU", fechaSistema);
					registroOcupacionesSolicitadas.put("CAM_DEM_OCU_MOD_FUE_CA", "");
					registroOcupacionesSolicitadas.put("CAM_DEM_OCU_MOD_DEN_CA", "");
					registroOcupacionesSolicitadas.put("ESTADO_TRASLADO", new Boolean(true) );
				}
			}
			oInfoDemPantalla.setOcupacionesSolicitadas(aOcupacionesSolicitadas);
			
			oInfoDemPantalla.put("CAM_DEM_FEC_INI_DIS", null);
			oInfoDemPantalla.put("CAM_DEM_FEC_FIN_DIS", null);
			
			ArrayList aColectivos = (ArrayList)oInfoDemPantalla.getColectivosEspeciales();
			if ((aColectivos!=null) && (!aColectivos.isEmpty())){
				for (int i=0;i<aColectivos.size();i++){
					HashMap registroColectivos=(HashMap) aColectivos.get(i);
					// Only collectives whose CAM_ESTADO is "0" are touched. Every collective must
					// carry CAM_ESTADO; a missing one makes this equals throw, and the method ends
					// through the catch without rebuilding slot 0.
					if (registroColectivos.get("CAM_ESTADO").equals("0") ){ 
						InterfaceTV oTV = m_iip.getInterfaceTV();
						String codCol= (String)registroColectivos.get("CAM_DEM_COD_COL_ESP");
						if (codCol != null) {
							// The COLESSIC-INDATTRA lookup decides per collective code whether
							// CAM_DEM_FEC_COL_ESP is also reset to today. Only the value "S" does
							// it; a missing entry leaves the date as it was.
							String indeltra = oTV.getElemento("COLESSIC-INDATTRA", codCol, null);
							if(indeltra!=null && indeltra.equals("S")){
								registroColectivos.put("CAM_DEM_FEC_COL_ESP", fechaSistema);
							}
						}
						registroColectivos.put("CAM_DEM_FEC_REG_ESP", fechaSistema);
						registroColectivos.put("ESTADO_TRASLADO", new Boolean(true) );
					}
				}
			}
			oInfoDemPantalla.setColectivosEspeciales(aColectivos);				
			
			oInfoDemPantalla.put("CAM_DEM_CAU_ALT_PRS", null);
			oInfoDemPantalla.put("CAM_DEM_FEC_INI_PRS", null);
			oInfoDemPantalla.put("CAM_DEM_CAU_BAJ_PRS", null);
			oInfoDemPantalla.put("CAM_DEM_FEC_FIN_PRS", null);
			oInfoDemPantalla.put("CAM_DEM_BAS_REG", null);
			
			oInfoDemPantalla.put("CAM_DEM_TIP_ERE", null);
			oInfoDemPantalla.put("CAM_DEM_FEC_INI_ERE", null);
			oInfoDemPantalla.put("CAM_DEM_FEC_FIN_ERE", null);
			
			// The rebuilt map drops every other key of the incoming map, such as existeInfoDem or
			// recuperaDemanda, unless a later screen sends them again.
			m_iip.getDatos().clear();
			HashMap hDatos= new HashMap();
			hDatos.put("infoPfs", oInfoPfsPantalla);
			hDatos.put("infoDem", oInfoDemPantalla);
			hDatos.put("infoPfs_ant", oInfoPfsAntPantalla);
			hDatos.put("infoDem_ant", oInfoDemAntPantalla);
			
			if (myLog.isDebugEnabled()) {
				myLog.debug( "Datos consultados");
			}
			
			m_iip.addDatos(hDatos);
			
		} catch(Exception e) {
			myLog.error("completarRecuperarDemanda(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0), e);
			bRetorno = false;
		}
		
		return bRetorno;
	}
	
	/**
	 * Routes after recovery. On success it moves on to demtrasentrccaa; on any error it returns to
	 * demtrasentrccaarecu. If the map cannot be read, the fallback is demtrasentrccaa.
	 */
	private boolean prepararTransferenciaRecuperarDemanda() {
		
		if (myLog.isDebugEnabled()) {
			myLog.debug("prepararTransferenciaRecuperarDemanda");	
		}
		
		boolean bRetorno = true;
		
		try {
			HashMap hDatos= (HashMap)m_iip.getDatos(0);
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("MAPA DE ERRORES"+ m_iip.getMapaMsgErrores());
			}
			InfoError infoError = m_iip.getMapaMsgErrores();
			if ( (infoError.isEmpty() || (infoError.size()==1 && infoError.contieneError("ERDEM0193"))) ) {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demtrasentrccaa");
			} else {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demtrasentrccaarecu");
			}

			if (myLog.isDebugEnabled()) {
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			}
			if (myLog.isDebugEnabled()) {
				myLog.debug("accionDest" + hDatos.get("accionDest"));
			}
			
		} catch(Exception e) {
			HashMap hDatos= (HashMap)m_iip.getDatos(0);
			myLog.error("prepararTransferenciaRecuperarDemanda(). Excepción.\n hDatos:" +hDatos , e);
			
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demtrasentrccaa");
			bRetorno = false;
		}			
			
		return bRetorno;
	}
	
	/**
	 * The eligibility check gates trasladoEntreCCAA. Routing runs in every case and reads the
	 * error map that completarTrasEntrCCAA may have filled, for example with ERDEM0262.
	 */
	private InterfaceInfoProceso procesarTraslado(){
		
		try{
			if (myLog.isDebugEnabled()) {
				myLog.debug ("Entrada en procesarTraslado");	
			}

			if ( completarTrasEntrCCAA() ) {
				
				trasladoEntreCCAA();
			}

			prepararTransferenciaTraslado();

			if (myLog.isDebugEnabled()) {
				myLog.debug ("Salida de procesarTraslado" + m_iip.getDatos());	
			}
		} catch(Exception e) {
			myLog.error("procesarTraslado(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos(), e);
		}
		
		return m_iip;
	}
	
	
	/**
	 * Prepares the screen demand for a transfer and checks that this session's managing entity may
	 * take it. It returns false and adds ERDEM0262 when compruebaAmbitoInscEG resolves a different
	 * entity code. An exception returns false without a message. The demand facade obtained here
	 * is handed to UtilsServidor.removeEJB in finally.
	 */
	protected boolean completarTrasEntrCCAA() {

		if (myLog.isDebugEnabled()) {
			myLog.debug("completarTrasEntrCCAA");	
		}
		boolean bRetorno = true;
		UtilesServidorDemEtg utilesServidorDemEtg = new UtilesServidorDemEtg();
		EJBFachadaDemanda ejbFachadaDem = null;
		
		try{
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);						
			
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
	
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
			InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");			
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("DEM previo a inscripción" + oInfoDemPantalla);	
			}
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("(O.P.)Revisamos si el campo obligatorio de -Tipo De Relacion Contractual- no esta vacio\n");	
			}
			// A missing CAM_DEM_REL_CON_DEN_CA defaults to "0" unless a collective with code 10 or
			// 17 is present. For example, collectives [05, 17] stop the loop at 17 and leave the
			// field null. Collectives [05] let it default to "0".
			boolean completar = oInfoDemPantalla.get("CAM_DEM_REL_CON_DEN_CA")==null;
			if (myLog.isDebugEnabled()) {
				myLog.debug("(O.P.) Campo obligatorio -tipo de relacion contractual- CAM_DEM_REL_CON_DEN_CA tiene volor: " + completar +"\n");	
			}
			if(completar) {
				
				if(oInfoDemPantalla.get("AGR_DEM_COL_ESP")!=null){
					ArrayList colectivos = (ArrayList)oInfoDemPantalla.get("AGR_DEM_COL_ESP");
					if (myLog.isDebugEnabled()) {
						myLog.debug("(O.P.) Tiene " + colectivos.size() + " Colectivos Especiales\n");	
					}
					for(int i=0; i<colectivos.size(); i++){
						HashMap registroCol=(HashMap) colectivos.get(i);
						String codigo = (String) registroCol.get("CAM_DEM_COD_COL_ESP");
						if (myLog.isDebugEnabled()) {
							myLog.debug("(O.P.) Codigo de Colectivo: "+codigo+"\n");	
						}
						// Each collective in AGR_DEM_COL_ESP must have a non-null
						// CAM_DEM_COD_COL_ESP; a null code throws here and the check returns
						// false.
						if(codigo.equals("10")) {
							if (myLog.isDebugEnabled()) {
								myLog.debug("(O.P.) Codigo "+codigo+ " - DEMANDANTE DE OTROS SERVICIOS, el campo - tipo de relacion contractual no es obligatirio\n");	
							}
							completar = false;
							break;
						} else if (codigo.equals("17")) {
							if (myLog.isDebugEnabled()) {
								myLog.debug("(O.P.) Codigo "+codigo+ " - DEMANDA DE SERVICIOS PREVIOS AL EMPLEO, el campo - tipo de relacion contractual no es obligatirio\n");	
							}
							completar = false;
							break;
						}
					}
				}
				if(completar) {
					if (myLog.isDebugEnabled()) {
						myLog.debug("Asignamos al campo de -Tipo De Relacion Contractual- valor: 0 - LABORAL INDIFERENTE\n");	
					}
					oInfoDemPantalla.put("CAM_DEM_REL_CON_DEN_CA", "0");
				}
			}
			
			String codigoPostalActual = (String)(oInfoPfsPantalla.get("CAM_PFS_CPS_RES"));
			String codigoMunicipioActual = (String)(oInfoPfsPantalla.get("CAM_PFS_MUN_RES"));
			
			boolean dificilIns = false;
			String tipoDoc = (String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC");
			String numDoc = (String)oInfoDemPantalla.get("CAM_PFS_NUM_DOC");
			String letDoc = (String)oInfoDemPantalla.get("CAM_PFS_LET_DOC");
					
			// Document type W, in any case, sets the dificilIns argument passed to the eligibility
			// check.
			if(tipoDoc!=null && tipoDoc.equalsIgnoreCase("W")){
				dificilIns = true;
			}
			
			// The suspension end date survives only for situation S. The situation code must be
			// present, because a null cast and call throws into the catch.
			if(!((String)oInfoDemPantalla.get("CAM_DEM_COD_SIT_ACT")).equalsIgnoreCase("S")){
				oInfoDemPantalla.put("CAM_DEM_FEC_FIN_SUS", null);
			}
			HashMap hRes = utilesServidorDemEtg.compruebaAmbitoInscEG(m_iip, m_isu, oInfoDemPantalla, m_isu.getIdEntidadGestora(), codigoPostalActual, codigoMunicipioActual, dificilIns);
			// hRes must contain codigoEG. It is compared with the session's entity code, not its
			// id; a mismatch blocks the transfer.
			if(!hRes.get("codigoEG").equals(m_isu.getCodigoEntidadGestora())){
				myLog.warn("no puedeTrasladar");
				
				m_iip.getMapaMsgErrores().addError("ERDEM0262");
				
				bRetorno = false;
			}
	  } catch(Exception e) {
			myLog.error("completarTrasEntrCCAA(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0), e);
			bRetorno = false;
		} finally {
			UtilsServidor.removeEJB(ejbFachadaDem, myLog);
		}
		return bRetorno;
		
	}
	
	
	/**
	 * Reads the person, the previous person and the demand from slot 0 for debug logging and
	 * returns true. Only a failure while reading marks the transaction rollback-only and adds
	 * ERDEM0002.
	 */
	protected boolean trasladoEntreCCAA() {
		if (myLog.isDebugEnabled()) {
			myLog.debug("trasladoEntreCCAA");	
		}
		boolean bRetorno = true;
		
		try {
						
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			
			InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
			InfoPfs oInfoPfsAntPantalla = (InfoPfs) hDatosPantalla.get("infoPfs_ant");
			if (myLog.isDebugEnabled()) {
				myLog.debug("PFS consultado" + oInfoPfsPantalla);	
				myLog.debug("PFS-ant consultado" + oInfoPfsAntPantalla);
			}
			
			InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
			if (myLog.isDebugEnabled()) {
				myLog.debug("DEM consultado" + oInfoDemPantalla);
			}
			
		} catch(Exception e){
			myLog.error("trasladoEntreCCAA(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0), e);

			m_sc.setRollbackOnly();
			m_iip.getMapaMsgErrores().addError( "ERDEM0002" ); 
			bRetorno = false;
		} 
		
		return bRetorno;
	}
	
	
	/**
	 * Routes after the eligibility check. Success goes to demtrasentrccaaselezona, the zone
	 * selection screen. Failure, including ERDEM0262, returns to demtrasentrccaa.
	 */
	private boolean prepararTransferenciaTraslado() {
		
		if (myLog.isDebugEnabled()) {
			myLog.debug("prepararTransferenciaTraslado");	
		}
		
		boolean bRetorno = true;
		
		try {
			HashMap hDatos= (HashMap)m_iip.getDatos(0);
			
			InfoError infoError = m_iip.getMapaMsgErrores();
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("MAPA DE ERRORES" + infoError);	
			}
			
			if ( (infoError.isEmpty()||(infoError.size()==1 && infoError.contieneError("ERDEM0193"))) ) {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demtrasentrccaaselezona");
			} else {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demtrasentrccaa");
			}

			if (myLog.isDebugEnabled()) {
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			}
			if (myLog.isDebugEnabled()) {
				myLog.debug("accionDest" + hDatos.get("accionDest"));
			}
			
		} catch(Exception e) {
			HashMap hDatos= (HashMap)m_iip.getDatos(0);
			myLog.error("prepararTransferenciaTraslado(). Excepción.\n hDatos:" + hDatos, e);
						
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demtrasentrccaa");
			bRetorno = false;
		}			
		
		return bRetorno;
	}	
	
	/**
	 * The transfer runs only when confirmacion returns true. Routing always runs, and it uses
	 * m_bAmbitoExcluyeCA to tell a confirmation request apart from a real success.
	 */
	private InterfaceInfoProceso procesarTrasladoZonaYConfirmar(){
		
		try{
			if (myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarTrasladoZonaYConfirmar");	
			}

			if ( confirmacion() ) {
				trasladoZona();
			}
			
			prepararTransferenciaTrasladoZonaConf();

			if (myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarTrasladoZonaYConfirmar" + m_iip.getDatos());	
			}
			
		} catch(Exception e) {
			myLog.error("procesarTrasladoZonaYConfirmar(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos(), e);
		}
	
		return m_iip;
	}
	
	
	/**
	 * Runs both area checks, even when the first one fails. avisarAmbitoExcluyeCA adds error
	 * ERDEM0024. confirmarAmbitoExcluyeCA adds warning ARDEM0000 and sets m_bAmbitoExcluyeCA. For
	 * example, with the first check false and the second true, no error is added and the method
	 * returns false, so no transfer happens. Routing then sees an empty error map and sends the
	 * user to demconfval.
	 */
	protected boolean confirmacion() {
		if (myLog.isDebugEnabled()) {
			myLog.debug( "Inicio: confirmacion");	
		}
		boolean bRetorno = true;
		UtilesServidorDem utilesServDem = new UtilesServidorDem();
		try {
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
			if(utilesServDem.avisarAmbitoExcluyeCA(m_isu, oInfoDemPantalla, true)) {
				myLog.warn("El ámbito excluye la CA");
				m_iip.getMapaMsgErrores().addError("ERDEM0024");
				bRetorno = false;
			}
			
			if(utilesServDem.confirmarAmbitoExcluyeCA(m_isu, oInfoDemPantalla, true)) {
				myLog.warn("Se ha de pedir confirmación de los valores introducidos");
				// The message goes into the warnings map, not the errors map, so it does not count
				// as a failure when the next screen is chosen.
				m_iip.getMapaMsgAdvertencias().addError("ARDEM0000");
				bRetorno = false;
				m_bAmbitoExcluyeCA = true;
			}						
		} catch(Exception e) {
			myLog.error("confirmacion(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0), e);
			bRetorno = false;
		}
		return bRetorno;		
	}
	
	
	/**
	 * Picks the next screen after a confirm-and-transfer request. Success with the flag set goes
	 * to demconfval, for confirming values. Success without the flag goes to demconsdema. Any
	 * error returns to the zone selection screen, which is also the fallback when the map cannot
	 * be read.
	 */
	protected boolean prepararTransferenciaTrasladoZonaConf() {
		
		if (myLog.isDebugEnabled()) {
			myLog.debug("prepararTransferenciaTrasladoZonaConf");	
		}
		
		boolean bRetorno = true;
		
		try {
			HashMap hDatos= (HashMap)m_iip.getDatos(0);

			InfoError infoError = m_iip.getMapaMsgErrores();
			if (myLog.isDebugEnabled()) {
				myLog.debug("MAPA DE ERRORES" + infoError);
			}
								
			if ( (infoError.isEmpty() || (infoError.size()==1 && infoError.contieneError("ERDEM0193"))) ) {
				if (m_bAmbitoExcluyeCA ) {
					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", "demconfval");
				} else {
					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", "demconsdema");
				}
			}else {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demtrasentrccaaselezona");
			}
						
			if (myLog.isDebugEnabled()) {
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			}
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("accionDest" + hDatos.get("accionDest"));
			}			
			
		} catch (Exception e) {
			HashMap hDatos= (HashMap)m_iip.getDatos(0);
			myLog.error("prepararTransferenciaTrasladoZonaConf(). Excepción.\n hDatos:" + hDatos, e);
			
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demtrasentrccaaselezona");
			bRetorno = false;
		}			
			
		return bRetorno;
	}	

	/**
	 * Unlike the confirming variant, this runs the transfer with no area checks and never sets
	 * m_bAmbitoExcluyeCA.
	 */
	private InterfaceInfoProceso procesarTrasladoZona(){
		
		try{
			if (myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarTrasladoZona");	
			}

			trasladoZona();

			prepararTransferenciaTrasladoZona();

			if (myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarTrasladoZona" + m_iip.getDatos());	
			}
		} catch(Exception e) {
			myLog.error("procesarTrasladoZona(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos(), e);
		}
	
		return m_iip;
	}
	
	
	/**
	 * Performs the transfer. It reactivates the person if needed and assigns the inscription
	 * entity, the search area and the collectives. It takes renewal history, copies the demand and
	 * records which fields changed in datosG1Modif. It then modifies or creates the remote demand
	 * and updates the person. It runs itineraries, services, and optionally benefits and automatic
	 * renewal. Any failure after the demand write marks rollback. finally always replaces slot 0
	 * with the result.
	 */
	protected boolean trasladoZona() {
		if (myLog.isDebugEnabled()) {
			myLog.debug("trasladoZona");	
		}
		boolean bRetorno = true;
		
		
		// These start as empty records so that finally can publish something even when the method
		// fails before they are filled.
		InfoPfs oInfoPfsDatos= new InfoPfs();
		InfoPfs oInfoPfsAntPantalla = new InfoPfs();
		InfoDem oInfoDemDatos = new InfoDem();
		Set datosG1Modif = new HashSet();
		EJBFachadaPersonaFisica ejbFachadaPfs = null;
		EJBFachadaDemanda ejbFachadaDem = null;
		UtilesDem utilesDem = new UtilesDem();
		UtilesServidorDem utilServDem = new UtilesServidorDem();
		UtilesServidorDemEtg utilesServidorDemEtg = new UtilesServidorDemEtg();
		InterfaceTV oTV = m_iip.getInterfaceTV();
		// Stays true unless the create path below generates a PIN; finally publishes it as
		// generarPin.
		boolean bGenerarPin = true;
		
		try {
			
			Fecha oFechaSistema = new Fecha() ;
			String fechaSistema = oFechaSistema.fechaAString();
			
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
					
			InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
			oInfoPfsAntPantalla = (InfoPfs)hDatosPantalla.get("infoPfs_ant");
			
			String tipoID = (String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC");
			String numeroID = (String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC");
			String letraID = (String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC");
			
			MantenPfs lmantenPfs = new MantenPfs();
			
			InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
			InfoDem oInfoDemPantallaAnt = (InfoDem)hDatosPantalla.get("infoDem_ant");
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("DEM previo a traslado" + oInfoDemPantalla);	
			}
			
			ejbFachadaPfs =  FactoriaPersonaFisica.getFachadaPfs();
			// estaActiva is only asked when the person exists. A missing or inactive person is
			// reactivated from the previous screen record, and activaPfs's result replaces
			// infoPfs_ant.
			if( !ejbFachadaPfs.existePersonaFisica(tipoID, numeroID, letraID, m_isu) ||
			    !ejbFachadaPfs.estaActiva(tipoID, numeroID, letraID, m_isu)) {
				myLog.warn("PFS no existe o desactiva en SEPE-a");	
				oInfoPfsAntPantalla = lmantenPfs.activaPfs(m_iip, m_isu, oInfoPfsAntPantalla);
			}
			
			// Errors from the reactivation, or any left by earlier steps, stop the transfer here.
			// Nothing is written by this method on this path, and the rollback block further down
			// belongs to the else branch.
			if ( !m_iip.getMapaMsgErrores().isEmpty() ) {
				myLog.warn("Error en traslado demanda con PFS");	
				bRetorno = false;
				
			} else {
			
				// The previous record's person code is copied in so the later person update
				// targets the existing record; the deactivation date is cleared.
				oInfoPfsPantalla.put("CAM_PFS_COD", oInfoPfsAntPantalla.get("CAM_PFS_COD"));
				oInfoPfsPantalla.put("CAM_PFS_FEC_DES", null);

				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();				
				// Services are read remotely before the demand is written, and are passed to
				// reemplazarServicios once the demand and itineraries succeed.
				InfoList serviciosRecibidos = ejbFachadaDem.consultarServiciosRemoto(tipoID, numeroID, letraID, m_isu, null, null);

				// The inscription UAG is kept before it is reassigned below, because
				// modificarTraslado and altaTraslado both receive the previous value.
				String uagInscripcionAnt = (String)oInfoDemPantalla.get("CAM_DEM_UAG_INS");
			
				// CAM_PFS_PAI_RES must be present. For residence code 724 the inscription entity
				// is the session's own when its centre type is 05, and otherwise comes from
				// obtenerEGZona by postal code and municipality. Any other residence code uses the
				// session's entity. Both fields are always marked as modified.
				if(oInfoPfsPantalla.get("CAM_PFS_PAI_RES").equals("724")) {
					Entidades entidades = new Entidades();
					if( entidades.obtenerTipoCentroEG(m_isu.getIdEntidadGestora() ).equals("05") ) {
						oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_IA", m_isu.getIdEntidadGestora());
						oInfoDemPantalla.put("CAM_DEM_UAG_INS", m_isu.getCodigoUAGEntidadGestora());
					} else {
						InfoEntidad infoEntidad = utilesServidorDemEtg.obtenerEGZona(m_iip, m_isu, (String)oInfoPfsPantalla.get("CAM_PFS_CPS_RES"), (String)oInfoPfsPantalla.get("CAM_PFS_MUN_RES"), false);
						oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_IA", infoEntidad.get("CAM_SEG_ETG_ID"));
						oInfoDemPantalla.put("CAM_DEM_UAG_INS", infoEntidad.get("CAM_SEG_UAG_COD"));
					}
					
				} else {
					oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_IA", m_isu.getIdEntidadGestora());
					oInfoDemPantalla.put("CAM_DEM_UAG_INS", m_isu.getCodigoUAGEntidadGestora());
				}					
				
				datosG1Modif.add("CAM_DEM_ID_ENT_GES_IA");
				datosG1Modif.add("CAM_DEM_UAG_INS");

				String ambBusEmp = (String)oInfoDemPantalla.get("CAM_DEM_AMB_BUS_EMP");
				String ambBusEmpNue = (String)oInfoDemPantalla.get("CAM_DEM_AMB_BUS_EMP_NUE");
				
				// The new search area always replaces the current one. It is flagged as modified
				// only when both values are non-null and differ ignoring case, so a change from or
				// to null is not flagged.
				oInfoDemPantalla.put("CAM_DEM_AMB_BUS_EMP", oInfoDemPantalla.get("CAM_DEM_AMB_BUS_EMP_NUE"));

				if( ambBusEmp != null && ambBusEmpNue != null && !ambBusEmp.equalsIgnoreCase(ambBusEmpNue) ) {
					datosG1Modif.add("CAM_DEM_AMB_BUS_EMP");				
				}
				
				// AGR_DEM_AMB_RES_NUE must be present. Each new row is copied from its _NUE keys
				// to the plain keys, and rows in state 2 or 3 get ESTADO_TRASLADO, so the
				// restricted area sent onward is the one chosen on screen.
				ArrayList ambitoRestringidoNuevo = (ArrayList)oInfoDemPantalla.get("AGR_DEM_AMB_RES_NUE");
				ArrayList ambitoRestringido = new ArrayList();
				
				for(int i = 0; i < ambitoRestringidoNuevo.size(); i++){
					HashMap registroNuevo = (HashMap)ambitoRestringidoNuevo.get(i);
					HashMap registro = new HashMap();
					
					String estado = (String)registroNuevo.get("CAM_ESTADO");
					
					registro.put("CAM_ESTADO", estado);
					registro.put("CAM_PK_AGR_DEM_AMB_RES", registroNuevo.get("CAM_PK_AGR_DEM_AMB_RES_NUE"));
					registro.put("CAM_DEM_PAI_ABR", registroNuevo.get("CAM_DEM_PAI_ABR_NUE"));
					registro.put("CAM_DEM_COM_ABR", registroNuevo.get("CAM_DEM_COM_ABR_NUE"));
					registro.put("CAM_DEM_PRO_ABR", registroNuevo.get("CAM_DEM_PRO_ABR_NUE"));
					registro.put("CAM_DEM_ISL_ABR", registroNuevo.get("CAM_DEM_ISL_ABR_NUE"));
					registro.put("CAM_DEM_ENT_SUP_ABR", registroNuevo.get("CAM_DEM_ENT_SUP_ABR_NUE"));
					registro.put("CAM_DEM_MUN_ABR", registroNuevo.get("CAM_DEM_MUN_ABR_NUE"));
					registro.put("CAM_DEM_LOC_ABR", registroNuevo.get("CAM_DEM_LOC_ABR_NUE"));
					registro.put("CAM_DEM_CPS_ABR", registroNuevo.get("CAM_DEM_CPS_ABR_NUE"));

					if( estado != null && (estado.equalsIgnoreCase("2") || estado.equalsIgnoreCase("3")) ) {
						registro.put("ESTADO_TRASLADO", new Boolean(true) );
					}
					
					ambitoRestringido.add(registro);
				}
				
				oInfoDemPantalla.setAmbitoRestringido(ambitoRestringido);

			    // Both update helpers return the demand to use from then on, so the local
			    // reference is replaced each time.
			    oInfoDemPantalla = utilServDem.actualizarUltimaModificacionCurricular( m_iip, m_isu, oInfoDemPantallaAnt, oInfoDemPantalla);
			    			    
			    oInfoDemPantalla = utilServDem.actualizarUltimaModificacionCalculoQ( m_iip, m_isu, oInfoDemPantallaAnt, oInfoDemPantalla);			    			    
				
				oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_MEC", m_isu.getIdEntidadGestora());
				datosG1Modif.add("CAM_DEM_ID_ENT_GES_MEC");
				
				UtilesDem.completarDatosRemoto(oInfoDemPantalla);
			
				// The state entity and date are set to the session and today but, unlike the
				// management entity just above, are not added to datosG1Modif.
				oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_EST", m_isu.getIdEntidadGestora());
				oInfoDemPantalla.put("CAM_DEM_FEC_EST", fechaSistema);
				String comunidad = m_isu.getCodigoComunidadOrigen();
				// When the session's origin community is known and is not 01, collectives 06 and
				// 15, if present, have their row state changed to 2 through UtilesInfo.
				if (comunidad!=null  && !comunidad.equalsIgnoreCase("01")){
					if ( UtilesInfo.contieneValor(oInfoDemPantalla.getColectivosEspeciales(), "06", "CAM_DEM_COD_COL_ESP") ) {
						UtilesInfo.cambiarEstadoFilaHija( 
							UtilesInfo.buscaRegistro(oInfoDemPantalla.getColectivosEspeciales(), "CAM_DEM_COD_COL_ESP","06"),"2");							
					}
					if( UtilesInfo.contieneValor(oInfoDemPantalla.getColectivosEspeciales(), "15", "CAM_DEM_COD_COL_ESP") ) {
						UtilesInfo.cambiarEstadoFilaHija( 
							UtilesInfo.buscaRegistro(oInfoDemPantalla.getColectivosEspeciales(), "CAM_DEM_COD_COL_ESP","15"),"2");							
					}															
				}
				
				
				// Every collective, whatever its state, gets today's registration date and
				// ESTADO_TRASLADO; the COLESSIC-INDATTRA lookup decides whether the collective
				// date is reset too.
				ArrayList alColectivos = (ArrayList)oInfoDemPantalla.getColectivosEspeciales();
				if (alColectivos!=null && !alColectivos.isEmpty()){
					for (int i=0; i<alColectivos.size(); i++){
						HashMap registroColectivos=(HashMap) alColectivos.get(i);
						
						String codCol= (String)registroColectivos.get("CAM_DEM_COD_COL_ESP");
						String estado= (String)registroColectivos.get("CAM_ESTADO");
						
							if (codCol != null) {
								String indeltra = oTV.getElemento("COLESSIC-INDATTRA", codCol, null);
								if(indeltra!=null && indeltra.equals("S")){
									registroColectivos.put("CAM_DEM_FEC_COL_ESP", fechaSistema);
								}
							}
							
							registroColectivos.put("CAM_DEM_FEC_REG_ESP", fechaSistema); 
							registroColectivos.put("ESTADO_TRASLADO", new Boolean(true) );
					}
					oInfoDemPantalla.setColectivosEspeciales(alColectivos);
				}
				
				// The person's special conditions must be a list. The scan stops at the first
				// entry with CAM_PFS_COD_COL_PRO "03" and takes the demand's
				// CAM_DEM_FEC_INI_CAU_SAD as the date for a collective 41.
				List cond = oInfoPfsPantalla.getCondicionesEspeciales();
				boolean isPGJ = false;
				String fecha = null;
				for(int i=0; i<cond.size() && !isPGJ; i++) {
					HashMap condicio = (HashMap)cond.get(i);
					if( "03".equals(condicio.get("CAM_PFS_COD_COL_PRO")) ) {
						isPGJ = true;
						fecha = (String)oInfoDemPantalla.get("CAM_DEM_FEC_INI_CAU_SAD");
					}
				}
				// Collective 41 is added in state 3 only if absent. An existing collective 43 is
				// then removed when its state is "3", or set to "2" otherwise.
				if( isPGJ && !UtilesInfo.contieneValor(oInfoDemPantalla.getColectivosEspeciales(), "41", "CAM_DEM_COD_COL_ESP") ) {
					HashMap col = new HashMap();
					col.put("CAM_DEM_COD_COL_ESP", "41");
					col.put("CAM_DEM_FEC_COL_ESP", fecha);
					col.put("CAM_DEM_FEC_REG_ESP", fechaSistema);
					col.put("CAM_ESTADO", "3");
					oInfoDemPantalla.getColectivosEspeciales().add(col);
				}
				if(isPGJ) {
					HashMap camposValores = new HashMap();
					camposValores.put("CAM_DEM_COD_COL_ESP", "43");
					int index= UtilesInfo.buscaRegistroPosicion_variosCampos(oInfoDemPantalla.getColectivosEspeciales(), camposValores);
					if (index>=0){
						Map hmcolPropPGJ = (Map)oInfoDemPantalla.getColectivosEspeciales().get(index);
						if( StringUtils.areStringsEqual(((String)hmcolPropPGJ.get("CAM_ESTADO")),"3") ){
							oInfoDemPantalla.getColectivosEspeciales().remove(index);	
						} else {
							hmcolPropPGJ.put("CAM_ESTADO", "2");
						}
					}
				}
				
			    // Baseline for the history query. Only the first renewal entry is checked, and it
			    // replaces the baseline when comparaFechas returns a negative value. With no
			    // history the baseline stays 01-01-1901.
			    Fecha fUltimoHistorial = new Fecha("01-01-1901");
			    String fechaReno;

			    List histReno = ejbFachadaDem.consultarHistorialRenovaciones( tipoID, numeroID, letraID, null, fechaSistema, m_isu, null, null );				
				if ( (histReno != null) && (!histReno.isEmpty()) ) {
					fechaReno = (String)((HashMap)histReno.get(0)).get("CAM_DEM_HIS_REN_FEC_REA");
					Fecha fechaAux = new Fecha( fechaReno );
					if (( fUltimoHistorial!=null) && ( fUltimoHistorial.comparaFechas(fechaAux, false)<0))
						fUltimoHistorial = fechaAux;				    
				}

				// Flags by history type handed to consultarHistorialesDemIden; only type 02 is
				// flagged S here.
				HashMap aTipoHist= new HashMap();
				aTipoHist.put("01", "N");
				aTipoHist.put("11", "N");
				aTipoHist.put("03", "N");
				aTipoHist.put("02", "S");
				aTipoHist.put("04", "N");
				aTipoHist.put("10", "N");
				aTipoHist.put("05", "N");
				aTipoHist.put("07", "N");
				aTipoHist.put("08", "N");
				aTipoHist.put("09", "N");
				
				HashMap consultaHistoriales = utilServDem.consultarHistorialesDemIden(m_iip, m_isu, m_sc, tipoID, numeroID, letraID, aTipoHist, fUltimoHistorial, oFechaSistema);
				
				InfoError infoInfo = m_iip.getMapaMsgInformativos();
				// Any informational ERDEM0330 present at this point is dropped, so it does not
				// reach the next screen.
				if(infoInfo.contieneError("ERDEM0330")){
					infoInfo.eliminaError("ERDEM0330");
				}
				
				// Of the histories returned, only the renewal history AGR_DEM_HIS_REN is copied
				// into the demand.
				if (consultaHistoriales!=null){
					TreeMap historiales =(TreeMap)consultaHistoriales.get("historiales");
					if (historiales!=null){
													
						oInfoDemPantalla.put("AGR_DEM_HIS_REN", historiales.get("AGR_DEM_HIS_REN"));
					}
				}						
				
				// oInfoDemDatos becomes a separate top-level map, so the edits after this, and the
				// create or modify call, do not change oInfoDemPantalla's own entries.
				InfoDem oInfoDemPantallaClone = (InfoDem)oInfoDemPantalla.clone();
				oInfoDemDatos.putAll(oInfoDemPantallaClone);
				
				// Carries the value stored by the consultation; it must be present, because a null
				// here makes the equals below throw into the generic catch.
				String existeInfoDem = (String)hDatosPantalla.get("existeInfoDem");
				
				utilServDem.tratarDatosTraslado(m_iip, oInfoDemDatos);
				
				// An "N" in the copy is blanked and marked as changed. The later comparison of
				// this field still reads the uncopied screen demand.
				String indFijoDisc = (String)oInfoDemDatos.get("CAM_DEM_OCU_PER_INA");
				if( indFijoDisc != null && indFijoDisc.equalsIgnoreCase("N") ) {
					oInfoDemDatos.put("CAM_DEM_OCU_PER_INA", null);
					datosG1Modif.add("CAM_DEM_OCU_PER_INA");
				}
				
				// A recovered demand has its situation, cause and situation-start fields marked as
				// changed, and later also goes through the benefits step.
				String recuperarDemanda = (String)hDatosPantalla.get("recuperaDemanda");
				if( recuperarDemanda!=null && recuperarDemanda.equals("S") ) {
					datosG1Modif.add("CAM_DEM_COD_SIT_ACT");
					datosG1Modif.add("CAM_DEM_CAU_SIT_ACT");
					datosG1Modif.add("CAM_DEM_FEC_INI_CAU_SAD");
					datosG1Modif.add("CAM_DEM_FEC_INI_SAD");
					datosG1Modif.add("CAM_DEM_FEC_REA_CAU_SAD");
					datosG1Modif.add("CAM_DEM_UAG_CAP_SIT");
					datosG1Modif.add("CAM_DEM_COD_SIT_LAB_ACT");
					datosG1Modif.add("CAM_DEM_FEC_INI_SIT_LAB");
				}
	
				// Se marcan como modificados los campos que difieren de la demanda anterior
				String jorFueCAAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_JOR_FUE_CA");
				String relacionFueCAAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_REL_CON_FUE_CA");
				String salarioFueCAAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_SAL_FUE_CA");
				
				String jorFueCA = (String)oInfoDemDatos.get("CAM_DEM_JOR_FUE_CA");
				String relacionFueCA = (String)oInfoDemDatos.get("CAM_DEM_REL_CON_FUE_CA");
				String salarioFueCA = (String)oInfoDemDatos.get("CAM_DEM_SAL_FUE_CA");
							
				// Same null-safe, case-insensitive test as the blocks below. For example, "A"
				// against "a" is not flagged, while null against "" is. These first three fields
				// are read from the treated copy; the fields after them are read from the screen
				// demand.
				if( (jorFueCAAnt != null && jorFueCA == null) || (jorFueCAAnt == null && jorFueCA != null)||
					(jorFueCAAnt != null && jorFueCA != null && !jorFueCAAnt.equalsIgnoreCase(jorFueCA))) {
					datosG1Modif.add("CAM_DEM_JOR_FUE_CA");
				}		
				
				if( (relacionFueCAAnt != null && relacionFueCA == null )|| (relacionFueCAAnt == null && relacionFueCA != null)||
					(relacionFueCAAnt != null && relacionFueCA != null && !relacionFueCAAnt.equalsIgnoreCase(relacionFueCA))) {
					datosG1Modif.add("CAM_DEM_REL_CON_FUE_CA");
				}
				
				if((salarioFueCAAnt != null && salarioFueCA == null)|| (salarioFueCAAnt == null && salarioFueCA != null)||
					(salarioFueCAAnt != null && salarioFueCA != null && !salarioFueCAAnt.equalsIgnoreCase(salarioFueCA))) {
					datosG1Modif.add("CAM_DEM_SAL_FUE_CA");
				}
				
				// From here each field of the screen demand is compared with the previous demand,
				// and any difference adds that field name to the modified set.
				String sNivFormInterm = (String)oInfoDemPantalla.get("CAM_DEM_NIV_FOR_INT");
				String sNivFormIntermAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_NIV_FOR_INT");
			
				if( (sNivFormIntermAnt != null && sNivFormInterm == null)|| (sNivFormIntermAnt == null && sNivFormInterm != null)||
					(sNivFormIntermAnt != null && sNivFormInterm != null && !sNivFormIntermAnt.equalsIgnoreCase(sNivFormInterm))) {
					datosG1Modif.add("CAM_DEM_NIV_FOR_INT");
				}
			
				String sActEcoAct = (String)oInfoDemPantalla.get("CAM_DEM_ACT_ECO_ANT");
				String sActEcoActAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_ACT_ECO_ANT");
			
				if( (sActEcoActAnt != null && sActEcoAct == null)|| (sActEcoActAnt == null && sActEcoAct != null)||
			    	(sActEcoActAnt != null && sActEcoAct != null && !sActEcoActAnt.equalsIgnoreCase(sActEcoAct))){
					datosG1Modif.add("CAM_DEM_ACT_ECO_ANT");
				}
			
				String sOcuPerInact = (String)oInfoDemPantalla.get("CAM_DEM_OCU_PER_INA");
				String sOcuPerInactAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_OCU_PER_INA");
			
				if( (sOcuPerInactAnt != null && sOcuPerInact == null)|| (sOcuPerInactAnt == null && sOcuPerInact != null)||
			    	(sOcuPerInactAnt != null && sOcuPerInact != null && !sOcuPerInactAnt.equalsIgnoreCase(sOcuPerInact))){
					datosG1Modif.add("CAM_DEM_OCU_PER_INA");
				}
			
				String sSitLabCA = (String)oInfoDemPantalla.get("CAM_DEM_COD_SIT_LAB_ACT");
				String sSitLabAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_COD_SIT_LAB_ACT");
			
				if( (sSitLabAnt != null && sSitLabCA == null)|| (sSitLabAnt == null && sSitLabCA != null)||
			    	(sSitLabAnt != null && sSitLabCA != null && !sSitLabAnt.equalsIgnoreCase(sSitLabCA))){
					datosG1Modif.add("CAM_DEM_COD_SIT_LAB_ACT");
				}
			
				String sFecSitLabCA = (String)oInfoDemPantalla.get("CAM_DEM_FEC_INI_SIT_LAB");
				String sFecSitLabCAAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_FEC_INI_SIT_LAB");
				
				if( (sFecSitLabCAAnt != null && sFecSitLabCA == null)|| (sFecSitLabCAAnt == null && sFecSitLabCA != null)||
			    	(sFecSitLabCAAnt != null && sFecSitLabCA != null && !sFecSitLabCAAnt.equalsIgnoreCase(sFecSitLabCA))){
					datosG1Modif.add("CAM_DEM_FEC_INI_SIT_LAB");
				}
			
				String sTurnoNocturno = (String)oInfoDemPantalla.get("CAM_DEM_TES_NOC");
				String sTurnoNocturnoAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_TES_NOC");
			
				if( (sTurnoNocturnoAnt != null && sTurnoNocturno == null)|| (sTurnoNocturnoAnt == null && sTurnoNocturno != null)||
			    	(sTurnoNocturnoAnt != null && sTurnoNocturno != null && !sTurnoNocturnoAnt.equalsIgnoreCase(sTurnoNocturno))){
					datosG1Modif.add("CAM_DEM_TES_NOC");
				}
			
				String sTurnoFestivo = (String)oInfoDemPantalla.get("CAM_DEM_TES_SDF");
				String sTurnoFestivoAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_TES_SDF");
			
				if( (sTurnoFestivoAnt != null && sTurnoFestivo == null)|| (sTurnoFestivoAnt == null && sTurnoFestivo != null)||
			    	(sTurnoFestivoAnt != null && sTurnoFestivo != null && !sTurnoFestivoAnt.equalsIgnoreCase(sTurnoFestivo))){
					datosG1Modif.add("CAM_DEM_TES_SDF");
				}
			
				String sDispViajar = (String)oInfoDemPantalla.get("CAM_DEM_DIS_VIA");
				String sDispViajarAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_DIS_VIA");
			
				if( (sDispViajarAnt != null && sDispViajar == null)|| (sDispViajarAnt == null && sDispViajar != null)||
			    	(sDispViajarAnt != null && sDispViajar != null && !sDispViajarAnt.equalsIgnoreCase(sDispViajar))){
					datosG1Modif.add("CAM_DEM_DIS_VIA");
				}
			
			
				String sTrabDomic = (String)oInfoDemPantalla.get("CAM_DEM_TRA_DOM");
				String sTrabDomicAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_TRA_DOM");
			
				if( (sTrabDomicAnt != null && sTrabDomic == null)|| (sTrabDomicAnt == null && sTrabDomic != null)||
			    	(sTrabDomicAnt != null && sTrabDomic != null && !sTrabDomicAnt.equalsIgnoreCase(sTrabDomic))){
					datosG1Modif.add("CAM_DEM_TRA_DOM");
				}
			
				String sIndAutoemp = (String)oInfoDemPantalla.get("CAM_DEM_IND_AUT");
				String sIndAutoempAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_IND_AUT");
			
				if( (sIndAutoempAnt != null && sIndAutoemp == null)|| (sIndAutoempAnt == null && sIndAutoemp != null)||
			    	(sIndAutoempAnt != null && sIndAutoemp != null && !sIndAutoempAnt.equalsIgnoreCase(sIndAutoemp))){
					datosG1Modif.add("CAM_DEM_IND_AUT");
				}
			
				String sIndTeletrab = (String)oInfoDemPantalla.get("CAM_DEM_IND_TTB");
				String sIndTeletrabAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_IND_TTB");
			
				if( (sIndTeletrabAnt != null && sIndTeletrab == null)|| (sIndTeletrabAnt == null && sIndTeletrab != null)||
			    	(sIndTeletrabAnt != null && sIndTeletrab != null && !sIndTeletrabAnt.equalsIgnoreCase(sIndTeletrab))){
					datosG1Modif.add("CAM_DEM_IND_TTB");
				}		
			
				String sIndETT = (String)oInfoDemPantalla.get("CAM_DEM_IND_ETT");
				String sIndETTAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_IND_ETT");
			
				if( (sIndETTAnt != null && sIndETT == null)|| (sIndETTAnt == null && sIndETT != null)||
			    	(sIndETTAnt != null && sIndETT != null && !sIndETTAnt.equalsIgnoreCase(sIndETT))){
					datosG1Modif.add("CAM_DEM_IND_ETT");
				}	
			   
				// The availability dates were set to null by completarRecuperarDemanda, so after a
				// recovery they are flagged whenever the previous demand had one.
				String sFecDispIni = (String)oInfoDemPantalla.get("CAM_DEM_FEC_INI_DIS");
				String sFecDispIniAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_FEC_INI_DIS");
			
				if( (sFecDispIniAnt != null && sFecDispIni == null)|| (sFecDispIniAnt == null && sFecDispIni != null)||
			    	(sFecDispIniAnt != null && sFecDispIni != null && !sFecDispIniAnt.equalsIgnoreCase(sFecDispIni))){
					datosG1Modif.add("CAM_DEM_FEC_INI_DIS");
				}
				
				String sFecDispFin = (String)oInfoDemPantalla.get("CAM_DEM_FEC_FIN_DIS");
				String sFecDispFinAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_FEC_FIN_DIS");
			
				if( (sFecDispFinAnt != null && sFecDispFin == null)|| (sFecDispFinAnt == null && sFecDispFin != null)||
					(sFecDispFinAnt != null && sFecDispFin != null && !sFecDispFinAnt.equalsIgnoreCase(sFecDispFin))){
					datosG1Modif.add("CAM_DEM_FEC_FIN_DIS");
				}
				
				String sJorSolCA = (String)oInfoDemPantalla.get("CAM_DEM_JOR_SOL");
				String sJorSolCAAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_JOR_SOL");
			
				if( (sJorSolCAAnt != null && sJorSolCA == null)|| (sJorSolCAAnt == null && sJorSolCA != null)||
			    	(sJorSolCAAnt != null && sJorSolCA != null && !sJorSolCAAnt.equalsIgnoreCase(sJorSolCA))){
					datosG1Modif.add("CAM_DEM_JOR_SOL");
				}
				
				String sPerTiempoTPCA = (String)oInfoDemPantalla.get("CAM_DEM_PER_TIE_TP");
				String sPerTiempoTPCAAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_PER_TIE_TP");
			
				if( (sPerTiempoTPCAAnt != null && sPerTiempoTPCA == null)|| (sPerTiempoTPCAAnt == null && sPerTiempoTPCA != null)||
			    	(sPerTiempoTPCAAnt != null && sPerTiempoTPCA != null && !sPerTiempoTPCAAnt.equalsIgnoreCase(sPerTiempoTPCA))){
					datosG1Modif.add("CAM_DEM_PER_TIE_TP");
				}
				
				String sNumHorasTPCA = (String)oInfoDemPantalla.get("CAM_DEM_NUM_HOR_TP");
				String sNumHorasTPCAAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_NUM_HOR_TP");
			
				if( (sNumHorasTPCAAnt != null && sNumHorasTPCA == null)|| (sNumHorasTPCAAnt == null && sNumHorasTPCA != null)||
			    	(sNumHorasTPCAAnt != null && sNumHorasTPCA != null && !sNumHorasTPCAAnt.equalsIgnoreCase(sNumHorasTPCA))){
					datosG1Modif.add("CAM_DEM_NUM_HOR_TP");
				}
				
				String sSalReqCA = (String)oInfoDemPantalla.get("CAM_DEM_SAL_REQ_DEN_CA");
				String sSalReqCAAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_SAL_REQ_DEN_CA");
			
				if( (sSalReqCAAnt != null && sSalReqCA == null)|| (sSalReqCAAnt == null && sSalReqCA != null)||
			    	(sSalReqCAAnt != null && sSalReqCA != null && !sSalReqCAAnt.equalsIgnoreCase(sSalReqCA))){
					datosG1Modif.add("CAM_DEM_SAL_REQ_DEN_CA");
				}
				
				String sRelContCA = (String)oInfoDemPantalla.get("CAM_DEM_REL_CON_DEN_CA");
				String sRelContCAAnt = (String)oInfoDemPantallaAnt.get("CAM_DEM_REL_CON_DEN_CA");
			
				if( (sRelContCAAnt != null && sRelContCA == null)|| (sRelContCAAnt == null && sRelContCA != null)||
			    	(sRelContCAAnt != null && sRelContCA != null && !sRelContCAAnt.equalsIgnoreCase(sRelContCA))){
					datosG1Modif.add("CAM_DEM_REL_CON_DEN_CA");
				}
												
				if(myLog.isDebugEnabled()) {
					if (myLog.isDebugEnabled()) {
						myLog.debug("infoDemDatosTraslado" + oInfoDemDatos);
					}
					if (myLog.isDebugEnabled()) {
						myLog.debug("datosModif" + datosG1Modif);
					}
				}
				
				// "S" modifies the existing demand. Any other value generates a PIN, stores it in
				// CAM_CCAA_DEM_PIN and creates the demand, and generarPin is then published as
				// false.
				if (existeInfoDem.equals("S")){
					oInfoDemDatos = ejbFachadaDem.modificarTraslado( oInfoDemDatos, uagInscripcionAnt, datosG1Modif, m_isu);
				} else {
					String szPIN = UtilesServidorDem.generarPIN();
					oInfoDemDatos.put("CAM_CCAA_DEM_PIN", szPIN);
					oInfoDemDatos = ejbFachadaDem.altaTraslado( oInfoDemDatos, uagInscripcionAnt, datosG1Modif, m_isu);
					bGenerarPin = false;
				}
				
				InfoError oInfoError = m_iip.getMapaMsgErrores();
				InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
				InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
				// Unlike the consultation, m_sc is passed here; the result of this check is the
				// first gate for everything that follows.
				bRetorno = utilServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, m_sc, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
				
				if ((!bRetorno)){
					myLog.warn("Error en traslado demanda con DEM");
					bRetorno = false;
					
				} else {
					if (myLog.isDebugEnabled()) {
						myLog.debug("no hay error");
					}
					
					// PROCEDENCIA is set before the person update, and errors from either the
					// shared map or the returned record fail the transfer.
					oInfoPfsPantalla.put("PROCEDENCIA", "PROCEDENCIA_CCAA");
					if (myLog.isDebugEnabled()) {
						myLog.debug("PFS pantalla:" + oInfoPfsPantalla);
						myLog.debug("PFS pantallaAnt:" + oInfoPfsAntPantalla);
					}					
					oInfoPfsDatos = lmantenPfs.modificaPfsTrasladoDem(m_iip, m_isu, oInfoPfsPantalla, oInfoPfsAntPantalla);
					
					if ( !m_iip.getMapaMsgErrores().isEmpty() || !oInfoPfsDatos.getErrores().isEmpty()) {
						bRetorno = false;
					}
					
					if( bRetorno ) {
						if(myLog.isDebugEnabled()){
							myLog.debug("*************oInfoDemDatos**********************"+oInfoDemDatos);
						}
						ItinerarisI bo = ItinerarisDemFactory.getAltaItinerarisTrasllat(oInfoDemDatos, ejbFachadaDem, m_isu, m_iip.getModulo(), m_iip.getProceso(), m_iip.getMapaMsgErrores(), m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos());
						// &= keeps an earlier failure even if the itineraries step reports
						// success.
						bRetorno &= bo.realizaAccion();
						
						if(bRetorno) {
							// An absent service list becomes an empty one, so reemplazarServicios
							// always receives a list.
							if (serviciosRecibidos.get("LISTA")==null){
								serviciosRecibidos.put("LISTA", new ArrayList());
							}
							List serviciosReemplazados = ejbFachadaDem.reemplazarServicios(tipoID,numeroID,letraID,(List)serviciosRecibidos.get("LISTA"),m_isu);
							if (myLog.isDebugEnabled()) {
								myLog.debug("serviciosReemplazados"+serviciosReemplazados);
							}
							
							// Only for a recovered demand: benefits are consulted, checked, and
							// their six benefit and three ERE fields are recorded through
							// realizarAnotacionPrestacion. A result of "Error", in any case, fails
							// the transfer. Otherwise a returned infoDem replaces the stored
							// demand.
							if ( (recuperarDemanda!= null) && (recuperarDemanda.equals("S")) ) {
								HashMap resultPrestaciones= utilServDem.consultarDatosPrestaciones(m_iip, m_isu, oInfoDemDatos, tipoID, numeroID, letraID, m_iip.getModulo(), m_iip.getProceso());
								
								InfoDem infoDemPres= (InfoDem)resultPrestaciones.get("infoDem");
								infoDemPres.setProcedencia(oInfoDemDatos.getProcedencia());
									
								if ( utilServDem.comprobacionesErrores(infoDemPres, m_iip.getMapaMsgErrores(), m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos(), m_sc, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave()) ) {

									HashMap hDatosPrestacion = new HashMap();
									HashMap hDatosERE = new HashMap();
									hDatosPrestacion.put("CAM_DEM_CAU_ALT_PRS", infoDemPres.get("CAM_DEM_CAU_ALT_PRS"));
									hDatosPrestacion.put("CAM_DEM_CAU_BAJ_PRS", infoDemPres.get("CAM_DEM_CAU_BAJ_PRS"));
									hDatosPrestacion.put("CAM_DEM_FEC_INI_PRS", infoDemPres.get("CAM_DEM_FEC_INI_PRS"));
									hDatosPrestacion.put("CAM_DEM_FEC_FIN_PRS", infoDemPres.get("CAM_DEM_FEC_FIN_PRS"));
									hDatosPrestacion.put("CAM_DEM_BAS_REG", infoDemPres.get("CAM_DEM_BAS_REG"));
									hDatosPrestacion.put("CAM_DEM_IND_PRE", infoDemPres.get("CAM_DEM_IND_PRE"));
	
									hDatosERE.put("CAM_DEM_TIP_ERE", infoDemPres.get("CAM_DEM_TIP_ERE"));
									hDatosERE.put("CAM_DEM_FEC_INI_ERE", infoDemPres.get("CAM_DEM_FEC_INI_ERE"));
									hDatosERE.put("CAM_DEM_FEC_FIN_ERE", infoDemPres.get("CAM_DEM_FEC_FIN_ERE"));
	
									String sActividadEconomicaPres = (String)infoDemPres.get("CAM_DEM_ACT_ECO_PRE");
									
									String sUAG = (String)oInfoDemDatos.get("CAM_DEM_UAG_CAP_SIT");
									String sEG = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_CAP_SIT");
									
									HashMap resultadoAnotPres = utilServDem.realizarAnotacionPrestacion(m_iip, m_isu, m_sc, oInfoDemDatos, oInfoPfsPantalla, null, hDatosPrestacion, hDatosERE, sActividadEconomicaPres, sUAG, sEG);
									String sResultado = (String)resultadoAnotPres.get("RESULTADO");

									if ( sResultado.equalsIgnoreCase("Error") ) {
										bRetorno = false;
									} else if ( resultadoAnotPres.get("infoDem")!=null  ) {
										oInfoDemDatos = (InfoDem)resultadoAnotPres.get("infoDem");
									}	
								} else {
									myLog.warn("Error en traslado demanda con DEM");
									bRetorno = false;
								}
							}
							
							// Automatic renewal runs only when the stored demand's situation is A.
							// It uses the previous demand's first planned renewal date when one
							// exists. Any non-zero result fails the transfer.
							int errorRenovacion=0;
							String codSit = (String)oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT");
							if( (codSit!=null) && (codSit.equalsIgnoreCase("A")) ) {
								
								String lsfechaPrevista = null;
								
								List proximaRenovacion = oInfoDemPantallaAnt.getProximaRenovacion();
								if( (proximaRenovacion!=null) && (!proximaRenovacion.isEmpty())) {
									lsfechaPrevista = (String)((Map)oInfoDemPantallaAnt.getProximaRenovacion().get(0)).get("CAM_DEM_FEC_PRO_REN_SIC");  								
								}
								if (myLog.isDebugEnabled()) {
									myLog.debug("lsfechaPrevista: "+lsfechaPrevista);	
								}
								
								errorRenovacion = utilServDem.renovacionAutomatica(m_iip, m_isu, m_sc, oInfoDemPantallaAnt, oInfoDemDatos, "04", lsfechaPrevista, oInfoPfsDatos);
							}
							
							if (errorRenovacion!=0) {
								myLog.warn("Error en Renovación Automática (RESULTADO!=0)");	
								bRetorno = false;
							}
						}
					}														
				}
				
				// Any failure after the demand was written marks the transaction rollback-only,
				// when a context exists, and makes sure at least ERDEM0002 is present so routing
				// sees a failure.
				if (!bRetorno) {
					if (m_sc != null) {
						m_sc.setRollbackOnly();
					}
					
					if ( m_iip.getMapaMsgErrores().isEmpty()) {
						m_iip.getMapaMsgErrores().addError( "ERDEM0002" );		 
					}
				}
				else{
					// On success a SrvIgualarHistorialesThread is constructed for the stored
					// person's document, with this request's module, process and session.
					String tipoDoc = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
					String numDoc = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
					String letDoc = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
					SrvIgualarHistorialesThread hilo = new SrvIgualarHistorialesThread(tipoDoc, numDoc, letDoc, null, false, m_iip.getModulo(), m_iip.getProceso() ,m_isu);
				}
			}				
		} catch(DatosException de) {
			// The message text decides the code. "INDICADORES DIFERENTES" adds ERDEM0442 under the
			// key CAM_ERR, and any other data error adds ERDEM0002. Both mark rollback.
			if ( "INDICADORES DIFERENTES".equals(de.getMensaje()) ) {
				m_iip.getMapaMsgErrores().addError( "CAM_ERR", "ERDEM0442" );
			} else {
				 m_iip.getMapaMsgErrores().addError( "ERDEM0002" ); 
			}
			m_sc.setRollbackOnly();
			bRetorno = false;
		} catch(Exception e) {
			myLog.error("trasladoZona(). Excepción(1). m_iip.getDatos(0):" + m_iip.getDatos(0), e);

			m_sc.setRollbackOnly();
			m_iip.getMapaMsgErrores().addError( "ERDEM0002" ); 
			bRetorno = false;
		} finally{
			// Runs on every path, so slot 0 always ends up holding infoPfs, infoDem, infoPfs_ant
			// and generarPin. infoDem_ant and the screen keys are dropped. On an early failure the
			// published records are the empty placeholders.
			m_iip.getDatos().clear();			
			HashMap hDatos= new HashMap();
			hDatos.put("infoPfs", oInfoPfsDatos);
			hDatos.put("infoDem", oInfoDemDatos);
			hDatos.put("infoPfs_ant", oInfoPfsAntPantalla);
			hDatos.put("generarPin", new Boolean(bGenerarPin));
			
			m_iip.addDatos(hDatos);
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("Datos insertados" + m_iip.getDatos());
			}
			
			// A failure while removing either bean is only logged and does not change the returned
			// result.
			try {
				if (ejbFachadaPfs != null){ejbFachadaPfs.remove();}
				if (ejbFachadaDem != null){ejbFachadaDem.remove();}				
				
			} catch (Exception e) {
				myLog.error("trasladoZona(). Excepción(2) al borrar la instancia del EJBFachadaPersonaFisica", e);
			}				
		}
		
		return bRetorno;
	}
	
	
	/**
	 * Routes after a direct transfer. Success goes to demconsdema; any error, or an unreadable
	 * map, returns to the zone selection screen.
	 */
	protected boolean prepararTransferenciaTrasladoZona() {
		
		if (myLog.isDebugEnabled()) {
			myLog.debug("prepararTransferenciaTrasladoZona");	
		}
		
		boolean bRetorno = true;
		
		try {
			HashMap hDatos= (HashMap)m_iip.getDatos(0);
			if (myLog.isDebugEnabled()) {
				myLog.debug("MAPA DE ERRORES" + m_iip.getMapaMsgErrores());
			}
			
			InfoError infoError = m_iip.getMapaMsgErrores();
			
			if ( (infoError.isEmpty() || (infoError.size()==1 && infoError.contieneError("ERDEM0193"))) ) {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demconsdema");
			} else {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demtrasentrccaaselezona");
			}

			if (myLog.isDebugEnabled()) {
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			}
			if (myLog.isDebugEnabled()) {
				myLog.debug("accionDest" + hDatos.get("accionDest"));
			}
			
		} catch(Exception e) {
			HashMap hDatos= (HashMap)m_iip.getDatos(0);
			myLog.error("prepararTransferenciaTrasladoZona(). Excepción.\n hDatos:" + hDatos, e);
			
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demtrasentrccaaselezona");
			bRetorno = false;
		}			
		
		return bRetorno;
	}	
	
	

	/**
	 * Expects slot 0 to hold the previous person and slot 1 the screen person, both as InfoPfs
	 * rather than the usual HashMap. MantenPfs reports through m_iip. There is no catch here, so a
	 * failure lands in realizaAccion and adds ERDEM0002.
	 */
	protected InterfaceInfoProceso confirmarEmailPfs() {
		
		InfoPfs infoPfs_ant = (InfoPfs)m_iip.getDatos(0);
		InfoPfs oInfoPfsPantalla = (InfoPfs)m_iip.getDatos(1);
		
		MantenPfs lMantenPfs = new MantenPfs();  
		lMantenPfs.confirmarEmailPfs(m_iip, m_isu, infoPfs_ant, oInfoPfsPantalla);

		return m_iip;
	}

}

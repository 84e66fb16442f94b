/*
 * Runs the previous-services registration screen for a person (PFS) and their demand (DEM),
 * choosing among consultation, duplicate check plus registration, registration, and modification
 * lookup by the process key. Every path reads screen data from the first HashMap in m_iip's data
 * list and usually replaces that list with a fresh result map. A prepararTransferencia step then
 * writes "moduloDest" and "accionDest" into the current first map to pick the next page. Problems
 * are recorded as codes in m_iip's error, warning and informative maps, and later steps branch on
 * those maps. Registration commits the person and the demand in two separate UserTransactions,
 * person first.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoMantRegFact;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.obj.UtilesInfo;
import net.zalritra.adm.accesoDatos.mantRegFact.SiRegFact;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.DeepClone;
import net.util.SicasException;
import net.util.StringUtils;
import net.util.UtilUsuarios;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;
import net.util.eecc.UtilesPfs;

import org.apache.log4j.Logger;

/**
 * Implements InterfaceAcciones over the process info and user session passed at construction;
 * every action reads and rewrites the same m_iip, which realizaAccion then hands back to the
 * caller.
 */
public class SrvInscripcionServPrev implements InterfaceAcciones {

	Logger myLog = Logger.getLogger(this.getClass());

	/**
	 * Holds the key, screen data list, message maps and TV lookup for the current action; several
	 * steps clear its data list and add a new map, so the object at index 0 changes during one
	 * action.
	 */
	InterfaceInfoProceso m_iip;
	
	/**
	 * Session used for the user's entity gestora id, its UAG code, the current actions for access
	 * checks and the CAUSITDE description lookup.
	 */
	InterfaceSesionUsuario m_isu;
	
	
	/**
	 * Keeps both references as given; nothing is checked or built until realizaAccion runs.
	 */
	public SrvInscripcionServPrev(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu) {
		m_iip = _iip;
		m_isu = _isu;
	}

	/**
	 * Compares the key exactly and case-sensitively against four values; any other key falls
	 * through and returns m_iip unchanged, with no message and no destination set.
	 */
	public InterfaceInfoProceso realizaAccion(){
		try {
			String accion = m_iip.getClave();
			
			if (accion.equals("CONSULTA")) {
				return this.procesarConsulta();
			}else if (accion.equals("ALTA_Y_DUPLICIDADES")) {
				// ALTA_Y_DUPLICIDADES either stops at a duplicate list or continues into the same
				// alta flow that ALTA uses.
				return this.procesarAltaYDuplicidades();
			}else if (accion.equals("ALTA")) {
				return this.procesarAlta();
			} else if (accion.equals("MODIFICACION")) {
				return this.procesarModificar();
			} 
		} catch (Exception e) {
			myLog.error(e + "realizaAccion(). Excepción."+ "\n m_iip.getClave():" + m_iip.getClave());
			
			// Most handlers catch their own exceptions, so this ERDEM0002 is added mainly for
			// failures that escape a handler; it is added without a field name.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}			

	/**
	 * Realiza las acciones necesarias para procesar la accion de consulta de DEM.<br>
	 * - Valida el identificador de la PFS<br>
	 * - Consulta PFS y DEM<br>
	 * - Prepara la transferencia a la página siguiente<br>
	 * En los datos.get(0) recibe un HashMap con "infoPfs", e inserta un HashMap con los siguientes datos: infoPfs, infoDem.<br>
	 * @return La InterfaceInfoProceso con los datos obtenidos 
	 */
	private InterfaceInfoProceso procesarConsulta() {
		// The boolean from consultaInscServPrev is not used; prepararTransferenciaConsulta decides
		// the page from the error map and the data map instead.
		try {
			if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			if(myLog.isDebugEnabled()) myLog.debug("***Entrada en procesarConsulta*****************************************");
			if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			
			// When the identifier fails validation, ERDEM0060 is already in the error map and
			// neither the lookup nor the routing runs, so no "moduloDest" or "accionDest" is
			// written.
			if (validaIdPfs()) {
				// On every path except the early PFS-error return, this replaces data index 0 with
				// a map holding "infoPfs" and "infoDem", which the routing step reads next.
				consultaInscServPrev();
	
				// guardar en iip los datos de transferencia necesarios
				prepararTransferenciaConsulta();
			}
			
			if(myLog.isDebugEnabled()) myLog.debug("Datos"+m_iip.getDatos());
			if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			if(myLog.isDebugEnabled()) myLog.debug("***Salida de procesarConsulta*****************************************");
			if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");

		} catch(Exception e) {
			// Exceptions here are only logged, without adding an error code.
			myLog.error(e + "procesarConsulta(). Excepción."+ "\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}
	
	/**
	 * Lleva a cabo la consulta de PFS y DEM<br>
	 * En caso de error, se rellena el campo errores de la clase InfoError de m_iip.<br>
	 * En los datos.get(0) recibe el HashMap con "infoPfs" (e inserta HashMap con "infoPfs", "infoDem").<br>
	 * @return true si la consulta es correcta.<br> false en otro caso
	 */
	private boolean consultaInscServPrev() throws Exception{
	// Works in two phases: first the PFS lookup from the screen identifier, then the demand lookup
	// (local first, remote only when needed). A finally block publishes the outcome as the new
	// data map.
	if(myLog.isDebugEnabled()) myLog.debug("Inicio consultaServPrev");
		
		// Starts true and becomes false only through comprobacionesErroresConsultaParaAlta or the
		// outer catch of the second phase; the early return after a PFS error returns false
		// directly.
		boolean bRetorno = true;
		
		EJBFachadaDemanda ejbFachadaDem = null;
		// Non-null defaults mean the finally block always has objects to publish, even when a
		// lookup throws before assigning them.
		InfoPfs oInfoPfsDatos = new InfoPfs();
		InfoDem oInfoDemDatos = new InfoDem();
		// This is the live error map of m_iip, so every code added here is visible to the routing
		// step and the caller.
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		String indBloAgr = null;
		
		// These start with the screen values and are overwritten with the stored PFS values once
		// the PFS is found; otherwise the screen values end up on the placeholder demand.
		String tipoDocumento = null, numeroDocumento = null, letraDocumento = null;
		
		try {
	    	
	    	// Recuperar la informacion del hashmap
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
			
			tipoDocumento = (String) oInfoPfsPantalla.get("CAM_PFS_TIP_DOC");
			numeroDocumento = (String) oInfoPfsPantalla.get("CAM_PFS_NUM_DOC");
			letraDocumento = (String) oInfoPfsPantalla.get("CAM_PFS_LET_DOC");
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			// consultaPfs writes its problems into m_iip's error map, which is why that map is
			// tested right after the call.
			oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);
			if(!m_iip.getMapaMsgErrores().isEmpty()) {
				// Returning here bypasses the second phase and its finally, so m_iip keeps the
				// original screen map; the routing step then sees the errors and sends the user to
				// deminsservpreviden.
				return false;
			}
			// Document type "G" records ERDEM0352 but does not return; the non-empty error map
			// then sends the second phase to the placeholder branch. A null type throws here and
			// ends as ERDEM0002.
			if (oInfoPfsPantalla.get("CAM_PFS_TIP_DOC").equals("G")) {
				oInfoError.addError("CAM_ERR","ERDEM0352");
			}
				
				if(myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);
					
		} catch (Exception e) {
				myLog.error(e + "consultaInscServPrev(). Excepción(1)."
						+"\n m_iip.getDatos(0):"+ m_iip.getDatos(0));
				
				// After any failure in the first phase processing continues, but the added code
				// sends the second phase to the placeholder branch.
				oInfoError.addError("CAM_ERR","ERDEM0002");
		}
		try {
				// The demand is looked up only when no error is recorded and the PFS exists; in
				// every other case getInfoDemInexistente supplies a placeholder and bRetorno stays
				// true.
				if( oInfoError.isEmpty() && oInfoPfsDatos.getExiste() ) {
					
					// Si todo va bien habrá que consultar los datos de la demanda
					
			    	// Inicializar el EJB
					ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
					tipoDocumento 	   = (String) oInfoPfsDatos	.get("CAM_PFS_TIP_DOC");
					numeroDocumento    = (String) oInfoPfsDatos	.get("CAM_PFS_NUM_DOC");
					letraDocumento     = (String) oInfoPfsDatos	.get("CAM_PFS_LET_DOC");
					
					// True means the remote query is skipped: the demand was found locally,
					// UtilesReglas.conexionTuxedo() is false, or the local query threw.
					boolean lbExisteLocal = false;
					
					try {
						// Consultar la demanda en local
						if(myLog.isDebugEnabled()) myLog.debug("Consulta local");
		    			  
						// The local query returns the demand together with its state; the state
						// checks below add messages but do not stop the flow.
						oInfoDemDatos = ejbFachadaDem.existeDemLocalInscAbre(  tipoDocumento,numeroDocumento,letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());
		    			
		    			// State "N" records ERDEM0354 and state "H" records ERDEM0383; a null
		    			// state adds nothing. Either code makes the error map non-empty, which
		    			// later sends the routing to deminsservpreviden.
		    			String sEstado = (String) oInfoDemDatos.get("CAM_DEM_EST_DEM");
		    			if (sEstado != null) {
		    				if (sEstado.equals("N")) {
		    					oInfoError.addError("CAM_ERR","ERDEM0354");
		    				}else if (sEstado.equals("H")) {
		    					oInfoError.addError("CAM_ERR","ERDEM0383");
		    				}
		    			}
		    			
		    					// Sin conexión remota solo se usa la consulta local
		    					if( oInfoDemDatos.getExiste() || !UtilesReglas.conexionTuxedo() ) {
		    						// La demanda está dada de alta en el sistema
		    						lbExisteLocal = true;
		    					}
		    		} catch(Exception e) {
		       			// A failed local query is treated as found so that no remote call follows;
		       			// the "ERROR GENERAL DATOS" marker on the InfoDem is left for the error
		       			// check below to evaluate.
		       			lbExisteLocal = true;
		    			myLog.error(e + "consultaInscPrevServ(). Excepción(2)."
		    					+"\n oInfoPfsDatos:"+ oInfoPfsDatos
		    					+"\n oInfoDemDatos:" + oInfoDemDatos );

		    			oInfoDemDatos.addError("ERROR GENERAL DATOS");
		    		}
		    		
		    		if( !lbExisteLocal ) {
		    			// Consultar la demanda en remoto
		    			try	{
		    				
		    				// The errors on the local result are cleared first, so if the remote
		    				// call throws, that cleared object carries only the "ERROR GENERAL
		    				// REMOTO" marker.
		    				oInfoDemDatos.getErrores().clear();
		    				if(myLog.isDebugEnabled()) myLog.debug("Consulta remota");
		    				
		    				// The remote query is given fixed module and process literals instead
		    				// of m_iip's own values.
		    				oInfoDemDatos = ejbFachadaDem.consultarRemoto(tipoDocumento, numeroDocumento, letraDocumento, m_isu, "DEM", "INSCRIPCION_SERVICIOS_PREVIOS");
		    				// Only remote results go through completarDatosRemoto; local results
		    				// are used as returned.
		    				UtilesDem.completarDatosRemoto(oInfoDemDatos);
		        			
		        		} catch(Exception e) {
		        			myLog.error(e + "consultaInscServPrev(). Excepción(3)."
		        					+"\n oInfoPfsDatos:"+ oInfoPfsDatos
		        					+"\n oInfoDemDatos:" + oInfoDemDatos );
		        			
		        			oInfoDemDatos.addError("ERROR GENERAL REMOTO");					
		        		}
		    		}
		    		
		        	UtilesServidorDem utilesServDem = new UtilesServidorDem();
		        	
		        	// Gets the InfoDem, the live error map and the module, process and key; its
		        	// boolean becomes the return value and decides whether the identifier and
		        	// activity data are added below.
		        	bRetorno = utilesServDem.comprobacionesErroresConsultaParaAlta( oInfoDemDatos, oInfoError, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave() );
					
		    	} else {
		    		// PFS Inexistente
					UtilesDem utilDem = new UtilesDem();
					// Reached when the PFS does not exist or the first phase left errors; the
					// placeholder keeps the routing step supplied with an "infoDem".
					oInfoDemDatos  = utilDem.getInfoDemInexistente();
					
	    		}
				
			// The identifier is written onto the demand even for the placeholder, so the next page
			// always has it; the economic-activity lookup then works on the same InfoDem with
			// m_iip and the session.
			if(bRetorno){
				oInfoDemDatos.put("CAM_PFS_TIP_DOC", tipoDocumento);
				oInfoDemDatos.put("CAM_PFS_NUM_DOC", numeroDocumento);
				oInfoDemDatos.put("CAM_PFS_LET_DOC", letraDocumento);
				// Consulta actividad económica
				UtilesServidorDem utilSrv = new UtilesServidorDem();
				utilSrv.consultarActividadEconomicaRemoto(m_iip, m_isu, oInfoDemDatos);
				
			}
			
		} catch (Exception e) {
			// Any failure in the second phase, including in the activity lookup, returns false and
			// records ERDEM0002.
			bRetorno = false;
			myLog.error(e + "consultaInscServPrev(). Excepción(4)."
					+"\n oInfoPfsDatos:"+ oInfoPfsDatos
					+"\n oInfoDemDatos:" + oInfoDemDatos );
			
			oInfoError.addError("CAM_ERR","ERDEM0002");
			
		}
		finally {
			
			// Runs after success or failure of the second phase and drops the screen map: from
			// here on data index 0 holds only "infoPfs" and "infoDem".
			m_iip .getDatos().clear();
			
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs",oInfoPfsDatos);
			hDatos.put("infoDem",oInfoDemDatos);
			
			m_iip.addDatos(hDatos);
			
			try	{
				if ( ejbFachadaDem != null ) {
					// Releases the demand facade; a failure to release is only logged and does not
					// change the result.
					ejbFachadaDem.remove();
				}
			} catch( Exception e2 ) {
				myLog.error(e2 + "consultaInscServPrev(). Excepción(4) al borrar la instancia del EJBFachadaDemanda" );								
			}
		}
		
		return bRetorno;	
	} // consultaServPrev
	
	/**
	 * Obtiene los datos de PFS y DEM haciendo uso de m_iip.getMapaMsgErrores y guarda en el campo hDatos.get(0) el resultado de la transferencia.<br>
	 * En caso de error, se lo indica en el HashMap hDatos.get(0) con "moduloDest" y "accionDest".<br>
	 * @return true si todo es correcto.<br> false en otro caso
	 */
	private boolean prepararTransferenciaConsulta() {
				
		boolean bRetorno = true;
		// Reads the map that consultaInscServPrev published, or the screen map itself when that
		// method returned early after a PFS error.
		HashMap hDatos = (HashMap)m_iip.getDatos(0);
		
		try {
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			
			// Routing: errors present → deminsservpreviden; demand exists with state "N" or "H" →
			// deminsservprev; demand exists with any other state, including null →
			// deminfoalteinsc; no demand → deminsservprev. "moduloDest" is always "DEM".
			if (oInfoError.isEmpty()) {
				InfoDem oInfoDem = (InfoDem)hDatos.get("infoDem");
				
				if ( oInfoDem.getExiste() ) {
					hDatos.put("moduloDest","DEM");
					
					// A missing state counts as "other" and falls through to deminfoalteinsc.
					String sEstado = (String) oInfoDem.get("CAM_DEM_EST_DEM");
					
					if(myLog.isDebugEnabled()) myLog.debug("Estado : " + sEstado);
					
					if (sEstado != null && (sEstado.equals("N") || sEstado.equals("H"))) {
						hDatos.put("accionDest","deminsservprev");
					}
					else {
						hDatos.put("accionDest","deminfoalteinsc");
					}
				}
				else {
					hDatos.put("moduloDest","DEM");
					hDatos.put("accionDest","deminsservprev");
				}
			}
			else {
				hDatos.put("moduloDest","DEM");
				hDatos.put("accionDest","deminsservpreviden");
			}
			
			if(myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if(myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));
		} catch (Exception e) {
			// Any exception sends the user to the identification page and returns false, the same
			// route as when errors are present.
			myLog.error(e + "prepararTransferenciaConsulta(). Excepción."+ "\n hDatos:" + hDatos);
			
			hDatos.put("moduloDest","DEM");
			hDatos.put("accionDest","deminsservpreviden");
			
			bRetorno = false;
		}
		
		return bRetorno;	
	} //prepararTransferenciaConsulta
	
	/**
	 * Decides whether to show possible duplicate persons or to go straight to registration; when
	 * duplicates are listed nothing is saved in this call.
	 */
	private InterfaceInfoProceso procesarAltaYDuplicidades() {
		  		
		  try {
			  if(myLog.isDebugEnabled()) myLog.debug("Entrada en procesarAltaYDuplicidades");;	
			  
			  // True means the person is new and existenDuplicadosPfs found candidates; false
			  // (person existed, or no candidates) goes straight to procesarAlta with the screen
			  // map still in place.
			  if (altaYDuplicidades()) {
				  // Its boolean is ignored; an exception from it reaches the catch below and
				  // records ERDEM0002.
				  realizaDuplicidadesPfs();
				  
				  // sin errores ni advertencias se continúa con la transferencia
				  if (m_iip.getMapaMsgErrores().isEmpty() && m_iip.getMapaMsgAdvertencias().isEmpty()) {
					  // Data index 0 is the new map built by realizaDuplicidadesPfs; the
					  // destination keys are written only when both the error and warning maps are
					  // empty, otherwise no destination is set here.
					  Map m = (Map) m_iip.getDatos(0);
						m.put("moduloDest","DEM");
						m.put("accionDest","deminsservprevinfo");
				  	}
				  
				  // When the session lacks the DEM/MODIFICAR action, warning ERADM0356 is added
				  // with the parameters "" and "MODIFICAR"; it comes after the destination
				  // decision, so it does not change the page chosen in this call.
				  if (! (UtilUsuarios.tieneAcceso("DEM","MODIFICAR",m_isu.getAccionesVigentes())) ) {
						
					  List<String> parametros = new ArrayList<String>();
						parametros.add("");
						parametros.add("MODIFICAR");
						m_iip.getMapaMsgAdvertencias().addError("ERADM0356",parametros);
					
					  }
				  
				  }
			  else{
				// realizar el resto de datos necesarios y hacer el alta
			    procesarAlta();
			    }
			
		if(myLog.isDebugEnabled()) myLog.debug("Salida de procesarAltaYDupliciades"+m_iip.getDatos());
		  }catch ( Exception e )	{
		  
			  myLog.error(e + "procesarAltaYDuplicidades(). Excepción."+ "\n m_iip.getDatos():" + m_iip.getDatos());

			  m_iip.getMapaMsgErrores().addError("ERDEM0002");
		  }
		  
		  return m_iip;
	  }
	  
	  /**
	   * Comprueba si hay duplicados.
	   * @return true si existen duplicados.<br> false en otro caso
	   */
	  private boolean altaYDuplicidades() throws Exception{

	    	// Requires both "infoPfs" and "infoPfs_ant" in the screen map; a missing "infoPfs_ant"
	    	// throws, which is logged and rethrown.
	    	if(myLog.isDebugEnabled()) myLog.debug("Inicio altaYDuplicidades ");
	   
	    	boolean bRetorno = true;
			try {
				
		    	HashMap hDatos = (HashMap)m_iip.getDatos(0);
		    	// Recuperar la informacion del hashmap
		    	InfoPfs oInfoPfs = (InfoPfs)hDatos.get("infoPfs");
		    	InfoPfs oInfoPfsAnt = (InfoPfs)hDatos.get("infoPfs_ant");
		    	
		    	// A person already on record never goes through the duplicate search, so the
		    	// caller proceeds to registration.
		    	if (oInfoPfsAnt.getExiste() ) {
		    		// El PFS ya existe, no se realizan las duplicidades.
		    		 bRetorno=false;
		    	} else 
		    	{	
		    		// obtener lista de duplicados
		    		ConsultasPfs lConsultasPfs = new ConsultasPfs();
		    		// The result of existenDuplicadosPfs becomes the return value directly.
		    		bRetorno = lConsultasPfs.existenDuplicadosPfs(oInfoPfs, m_isu);
		    	}	    
		    	
			} catch ( Exception e ) {
				myLog.error(e + "altaYDuplicidades(). Excepción."
				+"\n m_iip.getDatos(0):"+ m_iip.getDatos(0));
				
				// The original exception is rethrown unchanged so that procesarAltaYDuplicidades
				// records ERDEM0002.
				throw e;
			} 
			
			if(myLog.isDebugEnabled()) myLog.debug("Fin altaYDuplicidades: "+bRetorno);
	   
	    	return bRetorno;	
		}	
	  
	  /**
	   * Returns true whenever it does not throw; its real output is the rebuilt data map holding
	   * the duplicate list.
	   */
	  private boolean realizaDuplicidadesPfs() throws SicasException {
		    if(myLog.isDebugEnabled()) myLog.debug("Inicio realizaDuplicidadesPfs");
			boolean bRetorno = true;		

			try {
				HashMap hDatos = (HashMap)m_iip.getDatos(0);
				
		    	// Recuperar la informacion del hashmap
				InfoPfs oInfoPfs 		= (InfoPfs)hDatos.get("infoPfs");
		    	InfoPfs oInfoPfsAnt 	= (InfoPfs)hDatos.get("infoPfs_ant");
		    	InfoDem oInfoDem 		= (InfoDem)hDatos.get("infoDem");
		    	
				// obtener lista de duplicados
		    	ConsultasPfs lConsultasPfs = new ConsultasPfs();
		    	// consultaDuplicadosPfs is given m_iip, so it can add messages to its maps as well
		    	// as return the list.
		    	List listaDuplicados	   = lConsultasPfs.consultaDuplicadosPfs(m_iip,m_isu,oInfoPfs);
					
				if(myLog.isDebugEnabled()) myLog.debug("listaDuplicados" +listaDuplicados);
			
				// meter en iip la lista de duplicados
				hDatos = new HashMap();
				
				// The new map keeps only these four keys, so other screen keys such as
				// "contemplarAdv" and "esCancelada" are not carried forward.
				hDatos.put("infoDuplicidades",listaDuplicados);
				hDatos.put("infoPfs",oInfoPfs);
				hDatos.put("infoPfs_ant",oInfoPfsAnt);
				hDatos.put("infoDem",oInfoDem);
					
				m_iip.getDatos().clear();
				m_iip.addDatos(hDatos);
				
			} catch ( Exception e ) {
			    myLog.error(e + "realizaDuplicidadesPfs(). Excepción."+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			    
				// Only the message of the original exception is passed into the SicasException.
				throw new SicasException(e.getMessage());
			} 

			return bRetorno;				
		}
	
	/**
	 * Realiza las acciones necesarias para procesar la accion de alta de DEM.<br>
	 * - Valida los datos de pantalla<br>
	 * - Completa el registro con formato demanda<br>
	 * - Realiza el alta<br>
	 * - Prepara la transferencia a la página siguiente<br>
	 * @return La InterfaceInfoProceso con los datos obtenidos 
	 */
	private InterfaceInfoProceso procesarAlta() {
	  
	  try {
		  if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
		  if(myLog.isDebugEnabled()) myLog.debug("***Entrada en procesarAlta******************************************");
		  if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
		// Order matters: failed validation stops everything and sets no destination; when
		// completarInscServPrev fails, registration is skipped but the routing still runs against
		// the current messages.
		if (validaPantalla()) {		
			
			// inscripcionServPrev's boolean is ignored; success or failure reaches the routing
			// only through the message maps and the data map.
			if (completarInscServPrev()) {
				
				inscripcionServPrev();	
				
			}
		  	// When registration was skipped, data index 0 is still the screen map, so the routing
		  	// reads "contemplarAdv" from the screen.
		  	prepararTransferenciaAlta();
		  } 
		if(myLog.isDebugEnabled()) myLog.debug("Datos"+m_iip.getDatos());
		  if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
		  if(myLog.isDebugEnabled()) myLog.debug("***Salida de procesarAlta*******************************************");
		  if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
		  }catch ( Exception e )	{
		  
			  // Exceptions are logged only, with no error code and possibly no destination.
			  myLog.error(e + "procesarAlta(). Excepción."+ "\n m_iip.getDatos():" + m_iip.getDatos());
		  }
		
		  return m_iip;
	  }
	
	/**
	 * Completa la forma InscServPrev con formato demanda.
	 * @return true si se completa correctamente.<br> false en otro caso
	 */
	  private boolean completarInscServPrev() {		  
		    	
		    	// Fills in the screen InfoDem for a new inscription: it checks the territorial
		    	// scope, picks the registering entity gestora, computes renewal dates and sets
		    	// situation and state fields. On false either IRDEM0003 or ERDEM0002 has been
		    	// added.
		    	boolean bRetorno = true;
		    	
		    	if(myLog.isDebugEnabled()) myLog.debug("***completarInscServPrev*************************************");				
				UtilesServidorDemEtg utilServDemEtg = new UtilesServidorDemEtg();
				UtilesServidorDem utilServDem = new UtilesServidorDem();
				
				try {
					
					//Obtener la fecha del sistema en String
					Fecha oFechaSistema = new Fecha();
					// One system timestamp is taken and reused for every date set below, so all of
					// them match.
					String fechaSistema = oFechaSistema.fechaAString();
					
					
					// Recuperar la informacion del hashmap de pantalla
			    	HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
					InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
					
					// Se vuelven a asignar los campos TE para que pasen por el put del InfoPfs
					ArrayList<String> camposTE = new ArrayList<String>();
					// The get and put lists are merged; a key in both is read and written twice,
					// each time with its own current value.
					camposTE.addAll(InfoPfs.getCamposTEget());
					camposTE.addAll(InfoPfs.getCamposTEput());
					for (String itCamposTE:camposTE){
						oInfoPfsPantalla.put(itCamposTE,oInfoPfsPantalla.get(itCamposTE));
					}
					
					// Obtener formato demanda
					InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
					// el colectivo 17 se añade con estado 3 (borrado logico)
					ArrayList aColEsp = (ArrayList)oInfoDemPantalla.getColectivosEspeciales();
					// The new entry is appended to the list from getColectivosEspeciales, which
					// must be an ArrayList for the cast, and is dated with fechaSistema.
					HashMap hColEsp = new HashMap();
					hColEsp.put("CAM_DEM_COD_COL_ESP","17");
					hColEsp.put("CAM_DEM_FEC_COL_ESP",fechaSistema);
					hColEsp.put("CAM_ESTADO","3");
					aColEsp.add(hColEsp);
					oInfoDemPantalla.setColectivosEspeciales(aColEsp);
					if(myLog.isDebugEnabled()) myLog.debug("Colectivos Especiales HM"+hColEsp);
					if(myLog.isDebugEnabled()) myLog.debug("Colectivos Especiales AL"+oInfoDemPantalla.getColectivosEspeciales());
		            
					// Comprobar el ambito de inscripcion
					String territorial = null;
					String codigoMunicipio = null;
					
					// CAM_PFS_PAI_RES must be present; a null value throws and ends as ERDEM0002.
					// For other countries territorial and codigoMunicipio stay null when passed to
					// the scope check.
					if (((String)oInfoPfsPantalla.get("CAM_PFS_PAI_RES")).equalsIgnoreCase("724")){
						territorial=(String)oInfoPfsPantalla.get("CAM_PFS_CPS_RES");
						codigoMunicipio = (String)oInfoPfsPantalla.get("CAM_PFS_MUN_RES");
					}
					
					boolean dificilIns = false;
					// Document type "W", in any letter case, sets the dificilIns flag passed to
					// the scope check.
					if (((String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC")).equalsIgnoreCase("W")){
						dificilIns = true;
					}
					
					HashMap hAmbito = utilServDemEtg.compruebaAmbitoInscEG(m_iip, m_isu, oInfoDemPantalla, 
							m_isu.getIdEntidadGestora(), territorial, codigoMunicipio, dificilIns);
					
					// When the scope is rejected, IRDEM0003 is added as an informative message
					// with the entity's trade name, code and short address, in that order, and the
					// method returns false without an error code.
					if (!((Boolean) hAmbito.get("ambitoOK")).booleanValue()){
						ArrayList aCamposError = new ArrayList();
						aCamposError.add(0, hAmbito.get("nombreComercialEG"));
						aCamposError.add(1, hAmbito.get("codigoEG"));
						aCamposError.add(2, hAmbito.get("direccionAbreviadaEG"));
						m_iip.getMapaMsgInformativos().addError("IRDEM0003", aCamposError);
						return false;
					}
										
					//Bloque de codigo que obtiene la EG a la que inscribir la demanda (valor para el campo TV CAM_DEM_ID_ENT_GES_IA).
					String codEntGestInsc = null;
					boolean demInscrita = false;
					// The TV lookup from m_iip is what esDemandaInscritaEnCA uses to decide
					// whether the residence municipality is inside the region.
					InterfaceTV oTV = m_iip.getInterfaceTV();
					
					// solo con residencia en España se comprueba si la demanda está inscrita en la CA
					if (((String)oInfoPfsPantalla.get("CAM_PFS_PAI_RES")).equalsIgnoreCase("724")){
						demInscrita = UtilesDem.esDemandaInscritaEnCA((String)oInfoPfsPantalla.get("CAM_PFS_MUN_RES"), oTV);
					}
					// Three outcomes: inside the region with a session entity of centre type "05"
					// → the session entity; inside the region otherwise → the zone entity from
					// obtenerEGZona; outside the region → the entity whose code is in the system
					// property sicas.otgadscripcio.
					if (demInscrita){
						Entidades entidad = new Entidades();
						//si la EG es de tipo centro "05" se inscribe en esa EG, si no, en la EG de la zona
						if (entidad.obtenerTipoCentroEG(m_isu.getIdEntidadGestora()).equalsIgnoreCase("05")){
							codEntGestInsc=m_isu.getIdEntidadGestora();
						}else{
							// The zone lookup uses the residence postal code and municipality,
							// with false as the last flag.
							InfoEntidad infoEntidad = utilServDemEtg.obtenerEGZona(m_iip, m_isu, ((String)oInfoPfsPantalla.get("CAM_PFS_CPS_RES")), ((String)oInfoPfsPantalla.get("CAM_PFS_MUN_RES")), false);
							if(myLog.isDebugEnabled()) myLog.debug("Id. EG insc/ads. ---> " + infoEntidad.get("CAM_SEG_ETG_ID"));
							codEntGestInsc = (String)infoEntidad.get("CAM_SEG_ETG_ID");
							// Any IRDEM0039 informative message is removed after the zone lookup,
							// and only on this branch.
							m_iip.getMapaMsgInformativos().eliminaError("IRDEM0039");
						}
						
						
					}else{
						// la demanda no esta inscrita en la CA: se inscribe en la OTG de adscripcion configurada
						String idOtgAdscripcio = new String();
						// The property holds an entity code, which obtenerIdEntidadGestora turns
						// into the id stored as the registering entity.
						String codOtgAdscripcio = System.getProperty("sicas.otgadscripcio");
						Entidades entidad = new Entidades();
						idOtgAdscripcio = entidad.obtenerIdEntidadGestora(codOtgAdscripcio);
						codEntGestInsc = idOtgAdscripcio;
					}		
							
					if(myLog.isDebugEnabled()) myLog.debug("Id. EG insc/ads. ---> " + codEntGestInsc);
					// The registering entity chosen above is stored as an id; later steps convert
					// ids to codes where needed.
					oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_IA", codEntGestInsc);
                    
					if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
					if(myLog.isDebugEnabled()) myLog.debug("***Calcular fechas de próxima renovación****************************");
					if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
					// Calcular próxima renovación
					HashMap hProxRenovacion = utilServDem.calcularProximaRenovacion(m_iip,m_isu,oInfoDemPantalla,false,fechaSistema,oInfoPfsPantalla);
					// The map returned by calcularProximaRenovacion supplies "GRP_PROX_RENOV" and
					// "PER_RENOV", which are used further down.
					if(myLog.isDebugEnabled()) myLog.debug("hProxRenovacion ------> " + hProxRenovacion);
					if(myLog.isDebugEnabled()) myLog.debug("Periodo Renovacion ---> " + hProxRenovacion.get("PER_RENOV"));
					
					if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
					if(myLog.isDebugEnabled()) myLog.debug("***FIN Calcular fechas de próxima renovación************************");
					if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
					
					if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
					if(myLog.isDebugEnabled()) myLog.debug("***Grupo datos Situacion Laboral************************************");
					if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
					// The full timestamp is stored first, so if the short-date conversion below
					// throws, that value stays; the failure is logged only at debug level.
					oInfoDemPantalla.put("CAM_DEM_FEC_INI_SIT_LAB", fechaSistema);
					
					try {
						oInfoDemPantalla.put("CAM_DEM_FEC_INI_SIT_LAB", new Fecha(fechaSistema).getFechaCorta());
					}catch(Exception e) {
						Logger l = Logger.getLogger(this.getClass().getName());
						if (l.isDebugEnabled()) l.debug(SrvInscripcionServPrev.class.getName() + "| " + e.getMessage());
					}
					
					if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
					if(myLog.isDebugEnabled()) myLog.debug("***Grupo datos Inscripcion******************************************");
					if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");					
					// The inscription UAG comes from the registering entity chosen above, while
					// the MEC entity is always the session's own entity.
					Entidades entidad = new Entidades();
					InfoEntidad infoEnt = entidad.getInfoEntidad(codEntGestInsc);
					oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_MEC", m_isu.getIdEntidadGestora());
					oInfoDemPantalla.put("CAM_DEM_UAG_INS", infoEnt.get("CAM_SEG_UAG_COD"));
					
					//Se añade la hora y los minutos del sistema a la fecha de Alta.
					String fechaInscripcion = (String)oInfoDemPantalla.get("CAM_DEM_FEC_INS");
					// Keeps the date entered on screen and adds the current hour and minute; for a
					// system time of 10:42 the stored inscription date carries 10:42.
					Fecha oFechaInscripcion = new Fecha(fechaInscripcion);
					oFechaInscripcion.ponerHoraMinuto(oFechaSistema.getHora(), oFechaSistema.getMinuto());
					oInfoDemPantalla.put("CAM_DEM_FEC_INS", oFechaInscripcion.fechaAString());
					
					if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
					if(myLog.isDebugEnabled()) myLog.debug("***Situacion Administrativa*****************************************");
					if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
					// The situation start dates use fechaSistema, while the realization date
					// copies the inscription date that now carries hour and minute, so this block
					// must follow that adjustment.
					oInfoDemPantalla.put("CAM_DEM_COD_SIT_ACT", "A");
					oInfoDemPantalla.put("CAM_DEM_CAU_SIT_ACT", "710");
					oInfoDemPantalla.put("CAM_DEM_FEC_INI_SAD", fechaSistema);
					oInfoDemPantalla.put("CAM_DEM_FEC_INI_CAU_SAD", fechaSistema);
					oInfoDemPantalla.put("CAM_DEM_FEC_REA_CAU_SAD", oInfoDemPantalla.get("CAM_DEM_FEC_INS"));
					oInfoDemPantalla.put("CAM_DEM_FEC_FIN_SUS", null);
					
					oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_CAP_SIT", m_isu.getIdEntidadGestora());
					oInfoDemPantalla.put("CAM_DEM_UAG_CAP_SIT", m_isu.getCodigoUAGEntidadGestora());
		    		
					if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
					if(myLog.isDebugEnabled()) myLog.debug("***FIN Situacion Administrativa*************************************");
					if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			    	// The value read from getProximaRenovacion is discarded; the InfoDem receives
			    	// a deep clone of the generated list, so it does not share that list with
			    	// hProxRenovacion.
			    	ArrayList aProxRenGenerado =(ArrayList)hProxRenovacion.get("GRP_PROX_RENOV");
			        ArrayList aProxRen = (ArrayList)oInfoDemPantalla.getProximaRenovacion();
			        aProxRen=(ArrayList)DeepClone.clone(aProxRenGenerado);
			        oInfoDemPantalla.setProximaRenovacion(aProxRen);
			        oInfoDemPantalla.put("CAM_DEM_ULT_PER_REN_CAL", hProxRenovacion.get("PER_RENOV"));
					
					// estado I para que el alta de demanda la deje inscrita
					oInfoDemPantalla.put("CAM_DEM_EST_DEM", "I");
					// State entity and state date are set together with the "I" state, using the
					// session entity and fechaSistema.
					oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_EST",m_isu.getIdEntidadGestora());
					oInfoDemPantalla.put("CAM_DEM_FEC_EST",fechaSistema);
					
					if(myLog.isDebugEnabled()) myLog.debug("DEM previo a inscripción" + oInfoDemPantalla);
				
				}catch ( Exception e )	{
		    		
					myLog.error(e + "completarInscOtros(). Excepción."+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
					// Any failure returns false and records ERDEM0002; values already written to
					// the screen InfoDem stay in place.
					bRetorno = false;
					m_iip.getMapaMsgErrores().addError("ERDEM0002");
				}
		    	
				return bRetorno;	
			}     

	  /**
	   * Realiza las acciones necesarias para dar de alta la informacion relativa a la PFS y la DEM.<br>
	   * - Da de alta o actualiza la PFS<br>
	   * - Realiza la altaServPrev<br>
	   * - Comprueba y anota los errores que se producen<br>
	   * En los datos.get(0) recibe un HashMap con "infoPfs", "infoPfs_ant", "infoDem", "contemplarAdv" y "esCancelada",
	   * e inserta un HashMap con los siguientes datos: infoPfs, infoDem, contemplarAdv, esCancelada.<br>
	   * @return true si ha realizado el alta con éxito.<br> false en otro caso
	   */
	  private boolean inscripcionServPrev() throws Exception{
			if(myLog.isDebugEnabled()) myLog.debug("Inicio inscripcionServPrev");
				    		
		    		boolean bRetorno = true;
					
			    	// The UserTransaction is looked up outside every try block, so a lookup
			    	// failure propagates to procesarAlta, which only logs it.
			    	InitialContext context = new InitialContext();
					UserTransaction ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction");
					
			    		    	
			    	EJBFachadaPersonaFisica ejbFachadaPfs = null;
			    	EJBFachadaDemanda ejbFachadaDem = null;
			    	
			    	UtilesServidorDem oUtilServDem = new UtilesServidorDem();
			    	
			    	// Recuperar la informacion del hashmap
			    	HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			    	
			    	InfoPfs oInfoPfsDatos = new InfoPfs();
			    	InfoDem oInfoDemDatos = new InfoDem();
			    	
					// All three are live maps of m_iip; oInfoAdvice and oInfoErrorAdv both come
					// from getMapaMsgAdvertencias.
					InfoError oInfoError = (InfoError)m_iip.getMapaMsgErrores();
					InfoError oInfoAdvice = (InfoError)m_iip.getMapaMsgAdvertencias();
					InfoError oInfoErrorAdv = (InfoError)m_iip.getMapaMsgAdvertencias(); 
					
					// Read only when the warning map is not empty, so it must be non-null in that
					// case.
					String contemplarAdv = (String) hDatosPantalla.get("contemplarAdv");
					
			    	// "esCancelada" must be present in the screen map: its unboxing runs outside
			    	// any try and a null value propagates as an exception.
			    	Boolean BesCancelada = (Boolean)hDatosPantalla.get("esCancelada");
			    	boolean esCancelada = BesCancelada.booleanValue();				
			    	
			    	// The labels only group the person and demand parts; no break statement refers
			    	// to them.
			    	bloquePfs: {
			    		try {
			    			
			    			InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");		
							
			    			// Starts as a deep clone of the screen person, so it is the value
			    			// published if no maintenance call below replaces it.
			    			oInfoPfsDatos = (InfoPfs)DeepClone.clone(oInfoPfsPantalla);
							
			    			InfoPfs oInfoPfsAntPantalla = (InfoPfs)hDatosPantalla.get("infoPfs_ant");				
							
			    			
							// The comparison copy is what decides whether a modify call is needed:
							// it is compared with "infoPfs_ant" or with the activated record, and
							// any difference triggers the update.
							InfoPfs oInfoPfsComparacio =(InfoPfs) DeepClone.clone(oInfoPfsPantalla); 
							if (myLog.isDebugEnabled()) {
								myLog.debug("PFS consultado"+oInfoPfsPantalla);
								myLog.debug("PFS-ant consultado"+oInfoPfsAntPantalla);
							}
							
							// La copia de comparacion no lleva los campos de demanda
							Iterator i = oInfoPfsPantalla.keySet().iterator();
							// Iterates the screen map's keys while removing from the clone only,
							// so the iteration is not disturbed.
							while (i.hasNext()){
								String clau = (String)i.next();
								if (clau.startsWith("CAM_DEM") || clau.startsWith("AGR_DEM")){
									oInfoPfsComparacio.remove(clau);
								}

							}
							// The disability indicator and any null previous-document fields are
							// dropped so they do not create a difference in the equality checks
							// below.
							oInfoPfsComparacio.remove("CAM_PFS_IND_MIN");
							if (oInfoPfsComparacio.get("CAM_PFS_NUM_DOC_ANT")==null) oInfoPfsComparacio.remove("CAM_PFS_NUM_DOC_ANT");
							if (oInfoPfsComparacio.get("CAM_PFS_LET_DOC_ANT")==null) oInfoPfsComparacio.remove("CAM_PFS_LET_DOC_ANT");
							if (oInfoPfsComparacio.get("CAM_PFS_TIP_DOC_ANT")==null) oInfoPfsComparacio.remove("CAM_PFS_TIP_DOC_ANT");

							if (myLog.isDebugEnabled()) {
								myLog.debug("PFS comparacio"+oInfoPfsComparacio);
							}
							
							MantenPfs lmantenPfs = new MantenPfs();
							
					    	// The person facade is obtained before the warning gate, so it is
					    	// released in the finally block even when nothing is written.
					    	ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
					    	// Si hay advertencias solo se continua cuando 'contemplarAdv' viene a 'N'
			    			if (oInfoErrorAdv.isEmpty() || (!oInfoErrorAdv.isEmpty() && contemplarAdv.equalsIgnoreCase("N"))) {
				    			// Reached only with no warnings, or with warnings and
				    			// contemplarAdv "N" in any letter case; with warnings and "S"
				    			// nothing is written, no transaction starts and the method still
				    			// returns true.
				    			ut.begin();
				    			// Lógica de creación o ampliación del PFS
				    			
				    			if (oInfoPfsAntPantalla.getExiste()) {
				    				// Si tiene antecedentes hay que consultar para ver si está activa
									InfoPfs oInfoPfsConsulta = new  InfoPfs();
									// A person already on record is looked up again locally by
									// document type, number and letter to get its current
									// procedencia.
									oInfoPfsConsulta.put("CAM_PFS_NUM_DOC",oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"));
									oInfoPfsConsulta.put("CAM_PFS_LET_DOC",oInfoPfsPantalla.get("CAM_PFS_LET_DOC"));
									oInfoPfsConsulta.put("CAM_PFS_TIP_DOC",oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"));
									InfoPfs oInfoPfsExiste = new ConsultasPfs().consultaLocalPfs(m_iip, m_isu, oInfoPfsConsulta);
									
									// ERPFS0067 left by the local lookup is removed so that it
									// does not make the error check below roll back the person
									// transaction.
									if (oInfoError.contieneError("ERPFS0067")){
										oInfoError.eliminaError("ERPFS0067");
									}
									

									// A stored person from PROCEDENCIA_CCAA is reactivated if
									// inactive and modified only if it changed; any other
									// procedencia is activated from the screen clone and then
									// modified if the activated record differs.
									if (oInfoPfsExiste.getProcedencia().equalsIgnoreCase("PROCEDENCIA_CCAA")){
										
										if (!ejbFachadaPfs.estaActiva((String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC")
												,(String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC")
												,(String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC")
												, m_isu)){
											if (myLog.isDebugEnabled()) {
												myLog.debug("PFS desactiva + SEPE-a");
											}
											// The activated record becomes the base passed to
											// modificaPfsTrasladoDem.
											oInfoPfsExiste = lmantenPfs.activaPfs(m_iip,m_isu,oInfoPfsExiste);// Se activa
											
											// When the previous record equals the comparison copy,
											// no modify call is made and oInfoPfsDatos stays the
											// screen clone.
											if (!oInfoPfsAntPantalla.equals( oInfoPfsComparacio)){
												// The procedencia is set and the deactivation date
												// cleared on the screen person before it is sent for
												// modification.
												oInfoPfsPantalla.setProcedencia("PROCEDENCIA_CCAA");
												oInfoPfsPantalla.put("CAM_PFS_FEC_DES", null);
												oInfoPfsDatos = lmantenPfs.modificaPfsTrasladoDem(m_iip,m_isu,oInfoPfsPantalla, oInfoPfsExiste);
											}
										} else {
											if (myLog.isDebugEnabled()) {
												myLog.debug("PFS activa + SEPE-a: "+oInfoPfsAntPantalla.equals( oInfoPfsComparacio));
											}
											if (!oInfoPfsAntPantalla.equals( oInfoPfsComparacio)){
												oInfoPfsDatos = lmantenPfs.modificaPfsInscAbre(m_iip,m_isu,oInfoPfsPantalla,oInfoPfsAntPantalla);
											}
										}
										
									} else {
										if (myLog.isDebugEnabled()) {
											myLog.debug("SEPE-e");
										}
										// Activates the clone of the screen data, not the record
										// returned by the local lookup.
										oInfoPfsDatos = lmantenPfs.activaPfs(m_iip,m_isu,oInfoPfsDatos);
										
										// el codigo PFS es necesario para la busqueda de PFS en la fachada
										oInfoPfsPantalla.put("CAM_PFS_COD",oInfoPfsDatos.get("CAM_PFS_COD"));
										
										if (myLog.isDebugEnabled()) {
											myLog.debug("oInfoPfsDatos"+oInfoPfsDatos);
										}
										// The activated record is compared with the comparison
										// copy, not with "infoPfs_ant".
										if (!oInfoPfsDatos.equals( oInfoPfsComparacio)){
											if (myLog.isDebugEnabled()) {
												myLog.debug("Entramos en modificar");
											}
											// Here the procedencia goes in through put under the
											// "PROCEDENCIA" key, unlike the setProcedencia call in
											// the other branch.
											oInfoPfsPantalla.put("PROCEDENCIA","PROCEDENCIA_CCAA");
											oInfoPfsDatos = lmantenPfs.modificaPfsTrasladoDem(m_iip,m_isu,oInfoPfsPantalla, oInfoPfsDatos);
										}
									}
				    			} else {
									if (myLog.isDebugEnabled()) {
										myLog.debug("PFS nueva");
									}
									// A person with no previous record is created with "DEM" as
									// the last argument.
									oInfoPfsDatos = lmantenPfs.altaPfsInscAbre(m_iip,m_isu,oInfoPfsPantalla, "DEM");
				    			}// end ampliacio/creacio
	
									if (myLog.isDebugEnabled()) {
										myLog.debug("InfoERROR"+oInfoError);
									}
									if (myLog.isDebugEnabled()) {
										myLog.debug("oInfoPfsDatos"+oInfoPfsDatos);
									}
									
									// Any error recorded during the person steps marks the
									// transaction for rollback and returns false; the non-empty
									// error map then makes the demand block skip.
									if ( !oInfoError.isEmpty() ) {
										if (myLog.isDebugEnabled()) {
											myLog.debug("Marcamos la transaccion para rollback en persona fisica");
										}
										oUtilServDem.marcaParaRollback(ut,oInfoError);
										
										bRetorno = false;
									}
									else {
										if (myLog.isDebugEnabled()) {
											myLog.debug("Intentamos hacer el commit de persona fisica");
										}
										// Solo se hace el commit si la transaccion sigue activa
										if( oUtilServDem.transaccionActiva(ut,oInfoError) ) {
											// The commit runs only if transaccionActiva says the
											// transaction is still active; otherwise the marked
											// transaction is left uncommitted.
											ut.commit();
										}
										else {
											if (myLog.isDebugEnabled()) {
												myLog.debug("No se puede realizar el commit de persona fisica, la transaccion estaba marcada para rollback");
											}
										}
									}
			    			}// end advertencias
			    	} catch ( Throwable t) {
			    		
						// Catches Throwable, so Errors as well as exceptions mark the transaction
						// for rollback.
						myLog.error(t + "inscripcionOtros(). Excepción(1)."
								+"\n hDatosPantalla:"+ hDatosPantalla);
					
						if ( ut != null ) {
							if (myLog.isDebugEnabled()) {
								myLog.debug("Marcamos la transaccion para rollback en persona fisica");
							}
							oUtilServDem.marcaParaRollback(ut,oInfoError);
							// ERDEM0002 makes the error map non-empty, so the demand block is
							// skipped and m_iip keeps the screen map; the routing then sends the
							// user to deminsservprev.
							oInfoError.addError("CAM_ERR","ERDEM0002");
						}
						
						
						bRetorno = false;
							
			    	} finally {
			    		
						try	{
							if ( ejbFachadaPfs != null ) {
								// Releases the person facade whether the block succeeded, threw or
								// skipped; a release failure is only logged.
								ejbFachadaPfs.remove();
							}
						} catch( Exception e2 ) {
							myLog.error(e2 + "inscripcionOtros(). Excepción(2) al borrar la instancia del EJBFachadaPersonaFisica" );
						}
			    	}
			    			    	
			    	}
			    	
			    	// Runs only when the person part left the error map empty; if not, the method
			    	// returns without replacing m_iip's data.
			    	bloqueDem: {
			    		
			    		// Si PFS es correcto, grabar los datos de la demanda
			    	    		
			    		if( oInfoError.isEmpty() ) {
			    			try {
				    			// The same warning gate as for the person, so warnings with
				    			// contemplarAdv other than "N" skip the demand save too, although
				    			// the finally block below still republishes the data map.
				    			if ( oInfoError.isEmpty() && (oInfoErrorAdv.isEmpty() || (!oInfoErrorAdv.isEmpty() && contemplarAdv.equalsIgnoreCase("N")))) {
										// A second, separate transaction: a demand failure here
										// cannot undo the person already committed above.
										ut.begin();
										ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
										
										// Recuperar la informacion del hashmap
								    	InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
								    	// Errors carried on the screen InfoDem from earlier steps
								    	// are cleared before the save so they do not affect the
								    	// result.
								    	oInfoDemPantalla.getErrores().clear();
										
								    	// Se comprueba si la PFS tiene la condicion especial "03" (PGJ)
								    	List cond = oInfoPfsDatos.getCondicionesEspeciales();
										// Scans the person's special conditions and stops at the
										// first one whose CAM_PFS_COD_COL_PRO is "03", taking the
										// date from CAM_DEM_FEC_INI_CAU_SAD, which
										// completarInscServPrev set to fechaSistema.
										boolean isPGJ = false;
										String fecha = null;
										for (int i=0; i<cond.size() && !isPGJ; i++){
											HashMap condicio = (HashMap)cond.get(i);
											if ("03".equals(condicio.get("CAM_PFS_COD_COL_PRO"))){
												isPGJ = true;
												fecha = (String)oInfoDemPantalla.get("CAM_DEM_FEC_INI_CAU_SAD");
											}
										}
										//Con PGJ hemos de añadir el colectivo especial 41 si no lo tiene
										if(isPGJ && !UtilesInfo.contieneValor(oInfoDemPantalla.getColectivosEspeciales(), "41", "CAM_DEM_COD_COL_ESP")){
											HashMap col = new HashMap();
											col.put("CAM_DEM_COD_COL_ESP","41");
											col.put("CAM_DEM_FEC_COL_ESP",fecha);
											col.put("CAM_ESTADO","3");
											oInfoDemPantalla.getColectivosEspeciales().add(col);
										}
										//Con PGJ el colectivo especial 43 se elimina si es nuevo (estado 3)
										//o se marca con estado 2 si ya estaba guardado.
										if(isPGJ){
											HashMap camposValores = new HashMap();
											camposValores.put("CAM_DEM_COD_COL_ESP", "43");
											int index = UtilesInfo.buscaRegistroPosicion_variosCampos(oInfoDemPantalla.getColectivosEspeciales(), camposValores);
											if (index >= 0){
												Map hmcolPropPGJ = (Map)oInfoDemPantalla.getColectivosEspeciales().get(index);
												if (StringUtils.areStringsEqual((String)hmcolPropPGJ.get("CAM_ESTADO"),"3")){
													oInfoDemPantalla.getColectivosEspeciales().remove(index);
												}else{
													hmcolPropPGJ.put("CAM_ESTADO","2");
												}
											}
										}

										if (myLog.isDebugEnabled()) {
											myLog.debug("DEM consultado"+oInfoDemPantalla);
										}
										
										// True only when CAM_PFS_UBI_HIS_DEM is non-empty and ends
										// with "1": "01" gives true, "10" gives false, and null or
										// "" gives false.
										boolean tieneHistorico = false;
										String ubicacionHistorico = (String)oInfoPfsDatos.get("CAM_PFS_UBI_HIS_DEM");
										
										if( ubicacionHistorico!=null && !"".equals(ubicacionHistorico) ) {
											if( ubicacionHistorico.endsWith("1") ) {
												tieneHistorico = true;
											}
										}
										
										// Generar PIN
										String szPIN = UtilesServidorDem.generarPIN();							
										// A new PIN is generated and placed on the demand before
										// every save attempt.
										oInfoDemPantalla.put("CAM_CCAA_DEM_PIN",szPIN);
										
										// The identifier is read from the demand map, not the
										// person map, and the same three values are passed to the
										// history thread below.
										String tipoDoc = (String) oInfoDemPantalla.get("CAM_PFS_TIP_DOC");
										String numDoc  = (String) oInfoDemPantalla.get("CAM_PFS_NUM_DOC");
										String letDoc  = (String) oInfoDemPantalla.get("CAM_PFS_LET_DOC");
										
										
										// Certificates and competence units are fetched by
										// document and stored under the AGR_DEM keys before
										// altaServPrev, so the save receives them.
										List certProf = ejbFachadaDem.obtenirCertificatsProfessionalsGIAByNif(m_isu, m_iip, tipoDoc, numDoc, letDoc);
										oInfoDemPantalla.put("AGR_DEM_CER_PRO", certProf);
										
										List uniComp = ejbFachadaDem.obtenirUnitatsCompetenciaGIAByNif(m_isu, m_iip, tipoDoc, numDoc, letDoc);
										oInfoDemPantalla.put("AGR_DEM_UNI_COM", uniComp);
										
										// The saved demand returned by altaServPrev replaces the
										// placeholder and is what gets published.
										oInfoDemDatos = ejbFachadaDem.altaServPrev( oInfoDemPantalla, esCancelada, tieneHistorico, m_isu );
										
										UtilesServidorDem utilesServDem =new UtilesServidorDem();
										InfoError oInfoInfor = (InfoError)m_iip.getMapaMsgInformativos();
										
										// Se descartan los errores de historial no encontrado
										if (oInfoDemDatos.getErrores()!=null){
											if (myLog.isDebugEnabled()) {
												myLog.debug("Abans d'esborrar errors"+oInfoDemDatos.getErrores());
											}
											// Drops the two history-not-found markers and keeps
											// the others in order: [A, NO_EXISTE_HISTORIAL_REMOTO,
											// B] becomes [A, B]. Each entry is cast to String.
											ArrayList aErrorsAux = new ArrayList();
											for (int i=0;i<oInfoDemDatos.getErrores().size();i++){
												String error = (String)oInfoDemDatos.getErrores().get(i);
												if(!error.equals("NO_EXISTE_HISTORIAL_REMOTO") 
														&& !error.equals("DEMANDA_NO_EXISTE_EN_HISTORICO")){
													
													aErrorsAux.add(error);
												}
											}
											oInfoDemDatos.getErrores().clear();
											oInfoDemDatos.getErrores().addAll(aErrorsAux);
											if (myLog.isDebugEnabled()) {
												myLog.debug("Despres d'esborrar errors"+oInfoDemDatos.getErrores());
											}
										}
										// Receives the error, warning and informative maps plus
										// the transaction; its boolean becomes the return value
										// and gates the code lookup below.
										bRetorno = utilesServDem.comprobacionesErrores( oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, ut, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave() );
										// Forced to "N" after the save attempt, so the routing
										// step ignores warnings raised by the save: with an empty
										// error map it goes to deminsservprevinfo.
										contemplarAdv="N";
										// se completan los codigos de etg mec y etg ins/ads si no vienen informados
										if( bRetorno ) {
											// When the returned demand lacks the IA or MEC entity
											// code, the code is looked up from the matching id
											// field through Entidades.
											String egInsAds = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_IA");
											String egMec = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_MEC");
											if(egInsAds==null || egMec==null) {
												Entidades entidad = new Entidades();
												if(egInsAds==null) {
													String idEGInsAds = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA");
													egInsAds = entidad.obtenerCodigoEntidadGestora(idEGInsAds);
													oInfoDemDatos.put("CAM_DEM_ENT_GES_IA",egInsAds);
												}
												if(egMec==null) {
													String idEGMec = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MEC");
													egMec = entidad.obtenerCodigoEntidadGestora(idEGMec);
													oInfoDemDatos.put("CAM_DEM_ENT_GES_MEC",egMec);
												}
											}
										}
										
										// Commits only when the transaction is still active; a
										// transaction marked by the error checks is left
										// uncommitted.
										if( oUtilServDem.transaccionActiva(ut,oInfoError) ) {
											if (myLog.isDebugEnabled()) {
												myLog.debug("Hacemos el commit de demanda");
											}
											ut.commit();
										}
										else {
											if (myLog.isDebugEnabled()) {
												myLog.debug("La transacción esta marcada para rollback");
											}
										}
										
										//si no hay error en la grabacion de la Demanda se confirma el email de la PFS
										if (oInfoError.isEmpty()){
											// Email confirmation and the COVID-19 benefits step
											// run only when the error map is still empty after the
											// commit step; the COVID-19 call receives ut.
											MantenPfs mantenPFS = new MantenPfs();
											mantenPFS.confirmarEmailPfs(m_iip, m_isu, (InfoPfs) hDatosPantalla.get("infoPfs_ant"), oInfoPfsDatos);
											
											UtilesServidorDem.consultarAnotarPrestacionesCOVID19(m_isu, oInfoPfsDatos, oInfoDemDatos, ut);
										}
										//igualacion de historiales
										if (oInfoError.isEmpty()){
											// The history matching object is constructed only when
											// no error is recorded, with a null fourth argument
											// and false as fifth.
											new SrvIgualarHistorialesThread(tipoDoc, numDoc, letDoc, null, false, m_iip.getModulo(), m_iip.getProceso(), m_isu);
										}
										
										
				    	}// end advertencias
			    			} catch ( Throwable t) {
			    		
								// Any Throwable in the demand part marks the transaction for
								// rollback, records ERDEM0002 and returns false.
								myLog.error(t + "inscripcionServPrev(). Excepción(3)."
										+"\n oInfoPfsDatos:"+ oInfoPfsDatos
										+"\n oInfoDemDatos:" + oInfoDemDatos );
							
								if ( ut != null ) {
									if (myLog.isDebugEnabled()) {
										myLog.debug("Marcamos la transaccion para rollback en demanda");
									}
									oUtilServDem.marcaParaRollback(ut,oInfoError);
									oInfoError.addError("CAM_ERR","ERDEM0002");  
								}
								
								bRetorno = false;
				    			
				    			} finally {
					    		
									// Whenever the demand block was entered, the data list is
									// replaced by "infoPfs", "infoDem", "contemplarAdv" and the
									// original "esCancelada" Boolean; "infoPfs_ant" is not carried
									// forward.
									m_iip .getDatos().clear();
									
									HashMap hDatos = new HashMap();
									hDatos.put("infoPfs",oInfoPfsDatos);
									hDatos.put("infoDem",oInfoDemDatos);
									hDatos.put("contemplarAdv",contemplarAdv);
									hDatos.put("esCancelada",BesCancelada);
									
									m_iip.addDatos(hDatos);
									
									if (myLog.isDebugEnabled()) {
										myLog.debug("Datos insertados"+m_iip.getDatos());
									}									
									
									try	{
										if ( ejbFachadaDem != null ) {
											// Releases the demand facade after the data map is
											// published; a release failure is only logged.
											ejbFachadaDem.remove();
										}
									} catch( Exception e2 ) {
										myLog.error(e2 + "inscripcionServPrev(). Excepción(4) al borrar la instancia del EJBFachadaDemanda" );	
									}
									
						    	}
			    		}
			    		
			    	}

					if(myLog.isDebugEnabled()) myLog.debug("Fin inscripcionServPrev");				
					
					return bRetorno;
			    }
	  /**
	   * Prepara la transferencia a la página siguiente e informa del resultado.<br>
	   * En caso de error, se lo indica en el HashMap hDatos.get(0) con "moduloDest" y "accionDest".<br>
	   * @return true si todo es correcto.<br> false en otro caso
	   */
		private boolean prepararTransferenciaAlta() {
			
			if(myLog.isDebugEnabled()) myLog.debug("Inicio prepararTransferenciaAlta");				
			
			boolean bRetorno = true;
			// Data index 0 is either the map published by inscripcionServPrev or the untouched
			// screen map; both carry "contemplarAdv".
			HashMap hDatos = (HashMap)m_iip.getDatos(0);
			String contemplarAdv = (String) hDatos.get("contemplarAdv");
			
			try {
				InfoError oInfoError = m_iip.getMapaMsgErrores();
				InfoError oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();

				// No errors and no warnings, or warnings with contemplarAdv "N", go to
				// deminsservprevinfo; any error, or warnings with another value, go back to
				// deminsservprev. A null value with warnings throws and takes the catch route.
				if (oInfoError.isEmpty() && (oInfoErrorAdv.isEmpty() || (!oInfoErrorAdv.isEmpty() && contemplarAdv.equalsIgnoreCase("N")))) {
					hDatos.put("moduloDest","DEM");
					hDatos.put("accionDest","deminsservprevinfo");
				} else {
					hDatos.put("moduloDest","DEM"); //error
					hDatos.put("accionDest","deminsservprev"); //error
				}
				
				if(myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
				if(myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));
			} catch (Exception e) {
				myLog.error(e + "prepararTransferenciaAlta(). Excepción."+ "\n hDatos:" + hDatos);
				
				hDatos.put("moduloDest","DEM");
				hDatos.put("accionDest","deminsservprev");
				
				bRetorno = false;
			}
			
			if(myLog.isDebugEnabled()) myLog.debug("Fin prepararTransferenciaAlta");				
			
			return bRetorno;	
		}
		
		
		/**
		 * Neither result is checked; the page comes from the error map and the data map that
		 * consultaModificar publishes.
		 */
		private InterfaceInfoProceso procesarModificar() {
			  
		try {
			  if(myLog.isDebugEnabled()) myLog.debug("Entrada en procesarModificar");;	
			  consultaModificar();			
			
			  prepararTransferenciaModificar();
			  if(myLog.isDebugEnabled()) myLog.debug("Salida de procesarModificar"+m_iip.getDatos());
			  }catch ( Exception e )	{
			  
				  myLog.error(e + "procesarModificar(). Excepción."+ "\n m_iip.getDatos():" + m_iip.getDatos());
			  }
			  
			  return m_iip;
		  }
		
		
		/**
		 * Lleva a cabo la consulta de PFS y DEM<br>
		 * En caso de error, se rellena el campo errores de la clase InfoError de m_iip.<br>
		 * Recoge los datos de m_iip y en los datos.get(0) recibe el HashMap con "infoPfs", e inserta un nuevo HashMap con "infoPfs", "infoDem" y "sPregFacturable".<br>
		 * @return true si la consulta es correcta.<br> false en otro caso
		 */
		private boolean consultaModificar() throws Exception{
		// Follows the same two-phase pattern as consultaInscServPrev but uses consultaPfsCompDema
		// and consultarLocal, fetches the complete demand remotely, and also computes
		// "sPregFacturable".
		if(myLog.isDebugEnabled()) myLog.debug("Inicio consultaModificar");
			
			boolean bRetorno = true;
			
			EJBFachadaDemanda ejbFachadaDem = null;
			InfoPfs oInfoPfsDatos = new InfoPfs();
			InfoDem oInfoDemDatos = new InfoDem();
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			
			// Stays "N" unless both TV flags and the enabling query agree further down.
			String sPregFacturable = new String("N");
			
			try {
		    	
		    	// Recuperar la informacion del hashmap
				HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
				InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
				
				ConsultasPfs lconsultasPfs = new ConsultasPfs();
				// Unlike consultation, there is no early return: an error recorded here only sends
				// the second phase to the placeholder branch.
				oInfoPfsDatos = lconsultasPfs.consultaPfsCompDema(m_iip, m_isu, oInfoPfsPantalla);
				if(myLog.isDebugEnabled()) myLog.debug("InfoERROR"+oInfoError);
					
			} catch (Exception e) {
					myLog.error(e + "consultaModificar(). Excepción(1)."
							+"\n m_iip.getDatos(0):"+ m_iip.getDatos(0));
					
					oInfoError.addError("CAM_ERR","ERDEM0002");
			}
				try {
					if( oInfoError.isEmpty() && oInfoPfsDatos.getExiste() ) {
						
						// Si todo va bien habrá que consultar los datos de la demanda
						
				    	// Inicializar el EJB
						ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			    			
						String tipoDocumento 	  = (String) oInfoPfsDatos	.get("CAM_PFS_TIP_DOC");
						String numeroDocumento    = (String) oInfoPfsDatos	.get("CAM_PFS_NUM_DOC");
						String letraDocumento     = (String) oInfoPfsDatos	.get("CAM_PFS_LET_DOC");
						
			    		boolean lbExisteLocal = false;
			    		
			    		try {
							// The same skip rule as consultation: the remote query runs only when
							// the demand is not found locally and UtilesReglas.conexionTuxedo() is
							// true.
							if(myLog.isDebugEnabled()) myLog.debug("Consulta local");
			    			  
							//consulta local
							oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento,letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());
			    			
			    					// Sin conexión remota solo se usa la consulta local
			    					if( oInfoDemDatos.getExiste() || !UtilesReglas.conexionTuxedo() ) {
			    						// La demanda está dada de alta en el sistema
			    						lbExisteLocal = true;
			    					}
			    					else {
			    						lbExisteLocal = false;
			    					}
			    		} catch(Exception e) {
			       			// A failed local query counts as found, which skips the remote call
			       			// and leaves the "ERROR GENERAL DATOS" marker for the error check.
			       			lbExisteLocal = true;
			    			myLog.error(e + "consultaModificar(). Excepción(2)."
			    					+"\n oInfoPfsDatos:"+ oInfoPfsDatos
			    					+"\n oInfoDemDatos:" + oInfoDemDatos );

			    			oInfoDemDatos.addError("ERROR GENERAL DATOS");
			    		}
			    		
			    		if( !lbExisteLocal ) {
			    			try	{
			    				// Desde Modificar se consulta la demanda completa en remoto
			    				if(myLog.isDebugEnabled()) myLog.debug("Consulta remota");	
			    				// The complete remote demand is fetched with fixed module and
			    				// process literals, then completed by completarDatosRemoto.
			    				oInfoDemDatos = ejbFachadaDem.consultarDemandaCompletaRemoto(tipoDocumento, numeroDocumento,letraDocumento, m_isu,"DEM",
			    																	"INSCRIPCION_SERVICIOS_PREVIOS");
			    				UtilesDem.completarDatosRemoto(oInfoDemDatos);
			    				// A remote result with no errors adds ERDEM0077 to the error map,
			    				// so a demand found only remotely routes to deminsservpreviden.
			    				if (oInfoDemDatos.getErrores().size() == 0) {
			    					oInfoError.addError("CAM_ERR","ERDEM0077");
			    				}
			        			
			    			} catch(Exception e) {
			    				myLog.error(e + "consultaModificar(). Excepción(3)."
			    				+"\n oInfoPfsDatos:"+ oInfoPfsDatos
			        			+"\n oInfoDemDatos:" + oInfoDemDatos );
			    				
			    				
			    				oInfoDemDatos.addError("ERROR GENERAL REMOTO");	
			    			}
			    		}
			    		
			        	UtilesServidorDem utilesServDem =new UtilesServidorDem();
			        	// The same check as in consultation; its result is the return value but
			        	// does not gate the billing block below.
			        	bRetorno = utilesServDem.comprobacionesErroresConsultaParaAlta( oInfoDemDatos, oInfoError, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave() );
			        	
			        	// facturabilidad
			        	InfoMantRegFact oInfoMantRegFact =new InfoMantRegFact();
			        	// Billing is asked only when the TV values DMD_FAC_PAN_MOD and FAC_DEM are
			        	// both "S" in any letter case and accHabModCV returns a non-null record
			        	// for the session entity.
			        	SiRegFact siRegFact = new SiRegFact();
			    		InterfaceTV oIntTV = m_iip.getInterfaceTV();
			    		// A missing TV value throws on the comparison below and ends as ERDEM0002
			    		// with false.
			    		String sParFact  = oIntTV.getValor("DMD_FAC_PAN_MOD");
			    		String sFacDem   = oIntTV.getValor("FAC_DEM");
			    		oInfoMantRegFact.put("ADM_AF_COD_ETG",m_isu.getIdEntidadGestora());
			    		
			    		oInfoMantRegFact = siRegFact.accHabModCV(oInfoMantRegFact);
			        	if( sParFact.equalsIgnoreCase("S") && sFacDem.equalsIgnoreCase("S") && oInfoMantRegFact!=null ) {
			        		sPregFacturable = "S";
			        	}
			        	
			    	} else {
			    		// PFS Inexistente
						UtilesDem utilDem = new UtilesDem();
						oInfoDemDatos  = utilDem.getInfoDemInexistente();
						
		    		}
					
					
				} catch (Exception e) {
					bRetorno = false;
					
					oInfoError.addError("CAM_ERR","ERDEM0002");
					myLog.error(e + "consultaModificar(). Excepción(4)."
							+"\n oInfoPfsDatos:"+ oInfoPfsDatos
							+"\n oInfoDemDatos:" + oInfoDemDatos );
					
				}
				finally {
					
					// Always republishes the data map, now with "sPregFacturable" as well as the
					// person and demand.
					m_iip .getDatos().clear();
					
					HashMap hDatos = new HashMap();
					hDatos.put("infoPfs",oInfoPfsDatos);
					hDatos.put("infoDem",oInfoDemDatos);
					hDatos.put("sPregFacturable", sPregFacturable);
					
					m_iip.addDatos(hDatos);
					
					try	{
						if ( ejbFachadaDem != null ) {
							ejbFachadaDem.remove();
						}
					} catch( Exception e2 ) {
						myLog.error(e2 + "consultaModificar(). Excepción(5) al borrar la instancia del EJBFachadaDemanda" );								
					}
				}
			
			return bRetorno;	
		} // consultaModificar

		/**
		 * Prepara la transferencia a la página siguiente e informa del resultado.<br>
		 * En caso de error, se lo indica en el HashMap hDatos.get(0) con "moduloDest" y "accionDest".<br>
		 * @return true si todo es correcto.<br> false en otro caso
		 */
		private boolean prepararTransferenciaModificar() {
			
			boolean bRetorno = true;
			// Reads the map published by consultaModificar.
			HashMap hDatos = (HashMap)m_iip.getDatos(0);
			
			try {
				InfoError oInfoError = m_iip.getMapaMsgErrores();
				
				// Routing: errors → deminsservpreviden; demand with situation "B" → demconsdema
				// with IRDEM0004; any other demand → demmodi; no demand → deminsccomp.
				if (oInfoError.isEmpty()) {
					InfoDem oInfoDem = (InfoDem)hDatos.get("infoDem");
					
					if ( oInfoDem.getExiste() ) {
					
						
						//si la demanda esta de baja, no se puede modificar
						if (bRetorno && ((String)oInfoDem.get("CAM_DEM_COD_SIT_ACT")).equalsIgnoreCase("B")){							
							ArrayList aCamposError = new ArrayList();
							String sCausa =m_isu.getElemento("CAUSITDE", (String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT"), "");
							aCamposError.add(0, sCausa );
							aCamposError.add(1, oInfoDem.get("CAM_DEM_FEC_INI_SAD") );
							aCamposError.add(2, oInfoDem.get("CAM_DEM_ENT_GES_IA") );
							oInfoError.addError("IRDEM0004",aCamposError);
							
							
							hDatos.put("moduloDest","DEM");
							hDatos.put("accionDest","demconsdema");
							
						}
						else {
							hDatos.put("moduloDest","DEM");
							hDatos.put("accionDest","demmodi");
						}
					}
					else {
						hDatos.put("moduloDest","DEM");
						hDatos.put("accionDest","deminsccomp");
					}
				}
				else {
					hDatos.put("moduloDest","DEM"); //error
					hDatos.put("accionDest","deminsservpreviden"); //error
				}
				
				if(myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
				if(myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));
			} catch (Exception e) {
				myLog.error(e + "prepararTransferenciaModificar(). Excepción."+ "\n hDatos:" + hDatos);
				
				hDatos.put("moduloDest","DEM"); //error
				hDatos.put("accionDest","deminsservpreviden"); //error

				bRetorno = false;
			}
			
			return bRetorno;
		} //prepararTransferenciaModificar

		/**
		 * Comprueba que todos los datos de la pantalla sean correctos.
		 * @return true si la validación es correcta.<br> false en otro caso
		 */
		private boolean validaPantalla() {	
			
			// Runs every validator even after one fails, because each partial result is computed
			// before being combined; all messages therefore accumulate for the screen in one pass.
			boolean bValido = true;	
			boolean bValidaParcial;

			InfoPfs _infoPfs = new InfoPfs();
			InfoDem _infoDem = new InfoDem();
			
			try {
		    	// recuperar la información del hashmap
				HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
				_infoPfs = (InfoPfs) hDatosPantalla.get("infoPfs");
				_infoDem = (InfoDem) hDatosPantalla.get("infoDem");
				
				Fecha oFechaSistema = new Fecha();
				String fechaSistema = oFechaSistema.fechaAString();
				
				// The TV lookup must be set on the person before esCEE is called, which is why
				// setInterfaceTV precedes it.
				InterfaceTV oTV = (InterfaceTV)m_iip.getInterfaceTV();
														
				// obtenemos los campos de pantalla a comprobar
				//datos_personales
				String sProvinciaSS			= (String) _infoPfs.get("CAM_PFS_SSO_PRO");
				String sNumeroSS			= (String) _infoPfs.get("CAM_PFS_SSO_NUM");
				String sDigitoSS			= (String) _infoPfs.get("CAM_PFS_SSO_DIG");
				String sApellido2			= (String) _infoPfs.get("CAM_PFS_APE_2");
				String sNacionalidad		= (String) _infoPfs.get("CAM_PFS_NAC");
				String sFechaNacimiento		= (String) _infoPfs.get("CAM_PFS_FEC_NAC");
				String sTipoDoc				= (String) _infoPfs.get("CAM_PFS_TIP_DOC");
				String sNivelAcademicoPfs   = (String) _infoPfs.get("CAM_PFS_NIV_ACA");
				_infoPfs.setInterfaceTV(oTV);
				boolean esCEE = _infoPfs.esCEE();
				//datos_contacto
				String sTel1				= (String) _infoPfs.get("CAM_PFS_TLF_CON_1");
				String sTel2				= (String) _infoPfs.get("CAM_PFS_TLF_CON_2");
				String sTel3				= (String) _infoPfs.get("CAM_PFS_TLF_CON_3");
				String sIndMsj1				= (String) _infoPfs.get("CAM_PFS_IND_MEN_TLF_1");
				String sIndMsj2				= (String) _infoPfs.get("CAM_PFS_IND_MEN_TLF_2");
				String sIndMsj3				= (String) _infoPfs.get("CAM_PFS_IND_MEN_TLF_3");
				String sTel4 				= (String) _infoPfs.get("CAM_PFS_TLF_CON_4");
				String sIndMsj4				= (String) _infoPfs.get("CAM_PFS_IND_MEN_TLF_4");
				String sIdMinusvaliaPantalla= (String) _infoPfs.get("CAM_PFS_IND_MIN");
				String sGradoMinusvalia		= (String) _infoPfs.get("CAM_PFS_GRA_MIN");
				String sFechaFinDiscapacidad= (String) _infoPfs.get("CAM_PFS_FEC_FIN_DIS");
				String sEmail				= (String) _infoPfs.get("CAM_PFS_COR_ELE");
				String sSMS = (String) _infoPfs.get("CAM_PFS_SMS");
				
				String sNoEmail				= (String) _infoPfs.get("CAM_PFS_COR_ELE_NO_INF");
				//permiso trabajo
				String sFechaCadAut 		= (String) _infoPfs.get("CAM_PFS_FEC_CAD_AUT_ADM");
				String sFechaPrevRenoAut	= (String) _infoPfs.get("CAM_PFS_FEC_PRE_REN_AUT_ADM");

				// "infoPfs_ant" must be present: its disability end date is passed to the
				// disability check, and a null map throws and gives false.
				InfoPfs oInfoPfsAnt = (InfoPfs)hDatosPantalla.get("infoPfs_ant");				
				String sFechaFinDiscapacidadAnt= (String)oInfoPfsAnt.get("CAM_PFS_FEC_FIN_DIS");
				

				// Its return value is ignored; this check contributes only through the messages it
				// records.
				UtilesPfs.validaSegundoApellidoPfs( m_iip, sApellido2, sNacionalidad );
				
				// Several validators also get the demand map, the others only m_iip; all report
				// through m_iip's message maps.
				bValidaParcial = UtilesPfs.validaNumeroSSPfs( m_iip, sProvinciaSS, sNumeroSS, sDigitoSS, _infoDem );
				bValido = bValido && bValidaParcial;
				
				bValidaParcial = UtilesPfs.validaFechaNacimientoPfs( m_iip, fechaSistema, sFechaNacimiento, sTipoDoc, _infoDem );
				bValido = bValido && bValidaParcial;
				
				bValidaParcial = UtilesPfs.validaNacionalidadPfs( m_iip, sNacionalidad, sTipoDoc, esCEE, _infoDem );
				bValido = bValido && bValidaParcial;
				
				bValidaParcial = UtilesPfs.validaDomicilioResidenciaPfs( m_iip, _infoPfs, _infoDem );
				bValido = bValido && bValidaParcial;
				
				bValidaParcial = UtilesPfs.validaTelefonosPfs(m_iip,sTel1,sTel2,sTel3,sTel4,sIndMsj1,sIndMsj2,sIndMsj3,sIndMsj4 );
				bValido = bValido && bValidaParcial;

				bValidaParcial = UtilesPfs.validaMinusvaliaPfs(m_iip,sIdMinusvaliaPantalla,sGradoMinusvalia,sFechaFinDiscapacidad,sFechaFinDiscapacidadAnt,fechaSistema);
				bValido = bValido && bValidaParcial;

				bValidaParcial = UtilesPfs.validaPermisoTrabajoPfs(m_iip, _infoPfs);
				bValido = bValido && bValidaParcial;

				bValidaParcial = UtilesPfs.validaEMailPfs(m_iip,sEmail);
				bValido = bValido && bValidaParcial;

				// The SMS check clears the flag directly instead of combining a partial result.
				if (!UtilesPfs.validaSMS(m_iip,sSMS)){
					bValido = false;
				}
				
				bValidaParcial = UtilesPfs.validaCorreuElectronicPfs(m_iip,sEmail,sNoEmail);
				bValido = bValido && bValidaParcial;
				
				String fechaInscripcion = (String) _infoDem.get("CAM_DEM_FEC_INS");
				
				// These three checks need m_iip cast to InfoProceso, so a different implementation
				// would throw and make validation fail.
				bValidaParcial = UtilesDem.validaMenorEdad((InfoProceso)m_iip, sFechaNacimiento);
				bValido = bValido && bValidaParcial;
				
				bValidaParcial = UtilesDem.validaFechaInscripcion( (InfoProceso)m_iip, fechaInscripcion );
				bValido = bValido && bValidaParcial;
				
				bValidaParcial = UtilesDem.validaFechaRenoAutAdm((InfoProceso)m_iip, _infoPfs, sFechaCadAut, sFechaPrevRenoAut, fechaSistema);
				bValido = bValido && bValidaParcial; 
				
				// validacion formación pfs
				bValidaParcial = UtilesDem.validaNivelFormativoPfs( m_iip, "CAM_PFS_NIV_ACA", sNivelAcademicoPfs, null );
				bValido = bValido && bValidaParcial;				
				
				// medio de comunicacion preferente
				String szMitjaComunicacioPreferent = (String)_infoPfs.get("CAM_PFS_MIT_COM_PRF");
				// Only when a preferred medium is given, the current flag goes into
				// validaMitjaComunicaciPreferent and its result replaces it, so that call decides
				// whether an earlier failure stands.
				if (szMitjaComunicacioPreferent != null){
					String szCorreuElectronic = (String)_infoPfs.get("CAM_PFS_COR_ELE");
					bValido = UtilesPfs.validaMitjaComunicaciPreferent(m_iip, bValido, szMitjaComunicacioPreferent,szCorreuElectronic, sSMS);
				}
				
				// Its result is ignored; only its recorded messages count.
				UtilesPfs.validaInscripcionConfidencialesDem(m_iip, _infoPfs, oInfoPfsAnt);

				//Colectivos especiales
				List alCondicionesEspeciales = _infoPfs.getCondicionesEspeciales();
				
				// The confidentiality indicator and the sex are checked against the same list of
				// special conditions; either failure clears the flag.
				String sIndConfidencialidad = (String) _infoPfs.get("CAM_PFS_IND_CONF");
				if (!UtilesPfs.validaIndConfidencialidad(m_iip, alCondicionesEspeciales, sIndConfidencialidad)){
					bValido= false;
				}
				
				String sSexo = (String) _infoPfs.get("CAM_PFS_SEX");
				if (!UtilesPfs.validaColectivosEspeciales(m_iip, alCondicionesEspeciales, sSexo)) {
					bValido=false;
				}
				
			} catch ( Exception e ) {
				myLog.error(e + "validaPantalla(). Excepción."
						+"\n _ip:"+ m_iip
						+"\n _infoDem:" + _infoDem
						+"\n _infoPfs:" + _infoPfs);
				
				// An exception makes validation fail without adding a message here, so
				// procesarAlta stops with whatever messages were recorded up to that point.
				bValido = false;
			}
				
			return bValido;	
		}

		/**
		 * Comprueba que el ID del PFS sea correcto.
		 * @return true si la validación es correcta.<br> false en otro caso
		 */
		private boolean validaIdPfs (){

			InfoPfs infoPfs = new InfoPfs();

			try {
				HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
				infoPfs = (InfoPfs) hDatosPantalla.get("infoPfs");
				
				String sTipoDoc		= (String) infoPfs.get("CAM_PFS_TIP_DOC");
				String sNumeroDoc	= (String) infoPfs.get("CAM_PFS_NUM_DOC");
				String sLetraDoc	= (String) infoPfs.get("CAM_PFS_LET_DOC");
				
				InfoError infoError = m_iip.getMapaMsgErrores();
				
			   	InterfaceTV oTV = (InterfaceTV)m_iip.getInterfaceTV();
			   				   				   	
			   	// An invalid identifier records ERDEM0060 without a field name and returns false,
			   	// so procesarConsulta skips both the lookup and the routing.
			   	if (!UtilesPfs.validaIdPfs(oTV, sTipoDoc, sNumeroDoc, sLetraDoc)){
			   		infoError.addError("ERDEM0060");
			   		return false;
			   	}
			} catch ( Exception e ) {
				myLog.error(e + "validaIdPfs(). Excepción."
						+"\n infoPfs:"+ infoPfs);
				
				// An exception, for example a missing "infoPfs", returns false without adding any
				// message.
				return false;
			}			
				
			return true;	
		}

}

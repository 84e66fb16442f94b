/*
 * Serves the appointment (cita) management actions. realizaAccion reads the action key from the
 * shared InterfaceInfoProceso and routes it to one procesar* wrapper, which calls a worker method
 * and, for some actions, a prepararTransferencia* step that sets the moduloDest and accionDest
 * navigation keys. Workers read the screen map at getDatos(0) and call either a demand facade from
 * FactoriaDemanda, removed again in a finally block, or UtilesServidorDem. They report problems by
 * adding codes to the error map instead of throwing. Several workers clear the data list and
 * re-add one rebuilt map, so later steps read that new map at index 0.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceAmbitoGeografico;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoEntidad;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;

import org.apache.log4j.Logger;

/**
 * Clase Servidor para el submódulo de Gestionar Cita
 * 
 */
public class SrvGestionarCita implements InterfaceAcciones {
	
	/**
	 * Logger bound to the runtime class; most debug calls below are guarded by isDebugEnabled so
	 * the data maps are not concatenated into strings when debug is off.
	 */
	Logger myLog = Logger.getLogger(this.getClass());

	
	/** Objeto InfoProceso que viene de presentacion */
	InterfaceInfoProceso m_iip = null;
	
	/** Objeto InterfaceSesionUsuario que viene de presentacion */
	InterfaceSesionUsuario m_isu = null;
	
	/** Objeto SessionContext para manejo de transacciones */
	SessionContext m_sc = null;

  
	/**
	 * Constructor
	 * @param _iip
	 * @param _isu
	 * @param _sc
	 */
	public SrvGestionarCita(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc){
		// Stores the three collaborators without checks. The actions dereference m_iip and m_isu,
		// and several catch blocks call m_sc.setRollbackOnly, so a null here only shows up inside
		// an action.
		this.m_iip = _iip;
		this.m_isu = _isu;    
		this.m_sc = _sc;
	}
	 

	 /**
     * Selecciona el método apropiado según la acción a realizar
     */
    public InterfaceInfoProceso realizaAccion() {
        
    	//Dependiendo del valor de la propiedad accion especificamos distintos metodos    	
    	try {
    			    		
    		if(myLog.isDebugEnabled())
    			myLog.debug("Dentro de realizaAccion");

    		// The action key selects the worker. A key matching none of the seven branches falls
    		// through and m_iip is returned untouched, with no error added. A null key makes
    		// equals throw, and the catch below turns that into ERDEM0002.
    		String accion = m_iip.getClave();
    		
    		if (accion.equals("CONSULTA")){
    			return procesarConsulta();
    		} else if (accion.equals("INFORMAR_CITA")){
    			return procesarInformarCita();
    		}else if (accion.equals("COMPROBAR_ANULAR_CITA")){
    			// Se invoca con parámetro true
    			return procesarComprobarAnularCita(true);            
    		}else if (accion.equals("ANULAR_CITA")){
    			return procesarAnularCita();            
    		}else if (accion.equals("CONSULTA_CITA")){
    			return procesarConsultaDireccionamiento();            
    		}else if (accion.equals("MODIFICAR_CITA")){
    			return procesarModificar();      
    		}else if (accion.equals("COMPROBAR_Y_ANULAR_CITA")) {
    			return procesarComprobarYAnularCita();
    		}  
    		
    		
    		} catch(Exception e)  {
    			// The wrappers catch their own exceptions, so this block mainly covers reading and
    			// comparing the key itself.
    			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" +m_iip.getClave() );
    			m_iip.getMapaMsgErrores().addError("ERDEM0002");
    		}

    		return m_iip;

    }


    ////////////////////////////////////////////////////////////
    //Métodos privados de la clase que contienen la lógica/////
    ///        de negocio en la capa servidor/////////////
    ////////////////////////////////////////////////////////////
    
    
    	/**
     * Método para la Acción de Consulta
     * En el para se encuentran los datos del cuadro de consulta
     * Se devuelve un arrayList con todas las DIRRECIONAMIENTOS para ese demandante
     * y esa EG
     * @return
     */
     private InterfaceInfoProceso procesarConsulta() {
    	 
    	 try {

    	 if (myLog.isDebugEnabled())
    		    myLog.debug("Entrada en procesarConsulta");
    	 
    	 // When the PFS check fails, the method returns before consulting and before
    	 // prepararTransferenciaConsulta, so moduloDest and accionDest are not set on this path;
    	 // the errors left by isPfsAcces are what the caller sees.
    	 if (!isPfsAcces())
    		 return m_iip;
				        	
    	 // The boolean result is ignored; prepararTransferenciaConsulta inspects the error map
    	 // instead, so an empty result (ERDEM0399) still ends with an empty accionDest.
    	 consultaCita(false);
    	
    	 // Must run after consultaCita, because it writes into the map that consultaCita rebuilt
    	 // at getDatos(0).
    	 prepararTransferenciaConsulta();  	
         
         if (myLog.isDebugEnabled()) {
	        myLog.debug("Salida de procesarConsulta"+ m_iip.getDatos());
	      }
    	 
    	 } catch(Exception e)  {
    			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos():" +m_iip.getDatos() );
    		}

    	return m_iip;
    }


    /**
     * Comprueba si se ha pulsado la consulta de la búsqueda para consulta, es decir
     * se ha pulsados uno de los botones varios, con lo que no habrá ningún error.
     * Si no es el caso verifica si el PFS es accesible.
     * @return 
     * @throws Exception 
     */
    private boolean isPfsAcces() throws Exception {
    	
    	HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
    	String indBuscarEG = (String)hDatosPantalla.get("CAM_DEM_SEL_ENT");
    	// CAM_DEM_SEL_ENT equal to S selects the search by entidad gestora instead of by person,
    	// so no PFS lookup is done and the check passes.
    	if (indBuscarEG != null && indBuscarEG.equals("S")) {
    		return true;
    	}
    	
    	InfoPfs infoPfs = new InfoPfs();    	
    	
    	// Only the three document fields are copied into the lookup object passed to ConsultasPfs.
    	infoPfs.put("CAM_PFS_TIP_DOC", hDatosPantalla.get("CAM_PFS_TIP_DOC"));
    	infoPfs.put("CAM_PFS_NUM_DOC", hDatosPantalla.get("CAM_PFS_NUM_DOC"));
    	infoPfs.put("CAM_PFS_LET_DOC", hDatosPantalla.get("CAM_PFS_LET_DOC"));
    	
    	ConsultasPfs cons = new ConsultasPfs();
    	infoPfs = cons.consultaPfs(m_iip,m_isu,infoPfs);
    	
    	
        // Any error present in the map stops the check here, including errors added earlier in the
        // request, not only those raised by consultaPfs.
        if (!m_iip.getMapaMsgErrores().isEmpty())
            return false;
                   	
    	infoPfs.setInterfaceTV(m_isu);    	
    	                 	
        // A PFS flagged as confidential is rejected with the message resolved for
        // PFS_VVG_NO_VISIBLE, and the consult does not run.
        if (infoPfs.getConfidencialidad()) {
        	m_iip.getMapaMsgErrores().addError(UtilsServidor.getErrorPantalla("PFS_VVG_NO_VISIBLE", m_iip, null));
        	return false;
        }
      
        
        return true;
	}


	/**
     * Método para la consulta de Direccionamientos para un determinado 
     * demandante o para una entidad, dependiendo del criterio elegido por el usuario
     * @param isTutor true si es tutor
     * @return
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
	private boolean consultaCita(boolean isTutor) throws Exception {    
    	
    	if(myLog.isDebugEnabled())
    		myLog.debug("Inicio consultaCita");
    	
    	// Starts true and becomes false on an empty result or on any exception. The only caller in
    	// this class passes isTutor false and ignores the result, so the tutor branches and
    	// coleEspe are not reached from here.
    	boolean bRetorno = true;  
    	EJBFachadaDemanda ejbFachadaDem = null;
    	try {
    		
    		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
    		if(myLog.isDebugEnabled())
    			myLog.debug("hDatosPantalla"+hDatosPantalla);
    		
    		// One facade instance serves the whole query and is released in the finally block
    		// below.
    		ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
    		List aInfoDir = null;
    		
    		String fechaInicio = (String)hDatosPantalla.get("CAM_SEG_ETG_FEC_INI");
    		String fechaFin = (String)hDatosPantalla.get("CAM_SEG_ETG_FEC_FIN");		
    		String indBuscarEG = (String)hDatosPantalla.get("CAM_DEM_SEL_ENT");
    		String coleEspe = null;
    		// coleEspe is read only for the tutor variants, which pass it to the facade as an
    		// extra argument.
    		if (isTutor)
    			coleEspe = (String)hDatosPantalla.get("CAM_CITES_TUTOR_IND_COL_ESPE");
    		// The constant-first comparison is null-safe: a missing CAM_DEM_SEL_ENT falls through
    		// to the person search.
    		if("S".equals(indBuscarEG)){
    			
    			//La entidad Gestora selecciona la entidad gestora  para buscar direccionamientos
    			// Indicador de Asistencia
    			String indAsistencia= (String)hDatosPantalla.get("CAM_DIR_ASI_CIT");
    			Boolean bAsistencia=null;
    			// Maps S to true and N to false. Any other value, including null, leaves
    			// bAsistencia null, and that null is passed to the facade as it is.
    			if(indAsistencia!= null && indAsistencia.equals("S")){
    				bAsistencia=new Boolean(true);
    			}else if(indAsistencia!= null && indAsistencia.equals("N")){
    				bAsistencia=new Boolean(false);
    			}
    			
    			Entidades entidades = new Entidades();
    			if (!isTutor) {
	    			// The screen carries the gestora code, which obtenerIdEntidadGestora converts
	    			// before it is passed with the date range and attendance flag.
	    			aInfoDir = ejbFachadaDem.consultarDireccionamientosEG(entidades.obtenerIdEntidadGestora((String)hDatosPantalla.get("CAM_SEG_ETG_COD"))
	    					,fechaInicio,fechaFin,bAsistencia,m_isu);
    			} else {
    				aInfoDir = ejbFachadaDem.consultarDireccionamientosEG(entidades.obtenerIdEntidadGestora((String)hDatosPantalla.get("CAM_SEG_ETG_COD"))
	    					,fechaInicio,fechaFin,bAsistencia,coleEspe,m_isu);
    			}
    		
    		}else{
    			//Consulta por datos de la persona fisica
    			if (!isTutor) {
    				// The person search uses the three document fields together with the same
    				// start and end dates.
    				aInfoDir = ejbFachadaDem.consultarDireccionamientos((String)hDatosPantalla.get("CAM_PFS_TIP_DOC")
	    				,(String)hDatosPantalla.get("CAM_PFS_NUM_DOC"),(String)hDatosPantalla.get("CAM_PFS_LET_DOC")
	    				,fechaInicio,fechaFin,m_isu);
    			} else{ // Tutores
    				aInfoDir = ejbFachadaDem.consultarDireccionamientos((String)hDatosPantalla.get("CAM_PFS_TIP_DOC")
	    				,(String)hDatosPantalla.get("CAM_PFS_NUM_DOC"),(String)hDatosPantalla.get("CAM_PFS_LET_DOC")
	    				,fechaInicio,fechaFin,coleEspe,m_isu);
    			}
    		}
    		
    		Entidades entidad = new Entidades();
			// The type of the logged-in user's own gestora, not the searched one, decides whether
			// the result is filtered.
			String idEG = m_isu.getIdEntidadGestora();
			String tipoEG = entidad.obtenerTipoCentroEG(idEG);
			
			// For a user whose type is none of 02, 05, 01, 00 or 04, only rows whose
			// CAM_DIR_ID_ETG_CIT equals the user's gestora id (ignoring case) are kept. Example: a
			// type 03 user with id X gets three rows, one for X and two for other ids, and ends
			// with one row.
			if (aInfoDir!=null && !aInfoDir.isEmpty()
					&& (!tipoEG.equalsIgnoreCase("02") && !tipoEG.equalsIgnoreCase("05") && !tipoEG.equalsIgnoreCase("01") &&
			        !tipoEG.equalsIgnoreCase("00") && !tipoEG.equalsIgnoreCase("04" )) ) {
				// Iterates over a deep copy so that removing from aInfoDir does not shift the loop
				// index. remove matches by equals, since the copied maps are different objects.
				ArrayList aInfoDirNew = (ArrayList)DeepClone.clone(aInfoDir);
				for (int i=0;i<aInfoDirNew.size();i++) {
					Map hInfoDir=(Map)aInfoDirNew.get(i);
					String idEGCita = (String)hInfoDir.get("CAM_DIR_ID_ETG_CIT");
					if (!idEGCita.equalsIgnoreCase(idEG)) {						
						aInfoDir.remove(hInfoDir);
					}	
				}
			}
			
    		// An empty list after filtering gets the same ERDEM0399 as an empty query, yet the
    		// empty list is still stored below.
    		if(aInfoDir == null || aInfoDir.isEmpty()){
    			m_iip.getMapaMsgErrores().addError("ERDEM0399");
    			bRetorno = false;
    		}    		
			
    		/*Se reponen los datos que nos interesa mover a pantalla*/
    		m_iip.getDatos().clear();  
    		// hDatosPantalla was fetched before the clear, so its entries survive. The screen
    		// fields plus the aInfoDir list become the only entry in the data list.
    		HashMap hDatos = new HashMap();
    		hDatos.putAll(hDatosPantalla);
    		hDatos.put("aInfoDir",aInfoDir); 				
    		if(myLog.isDebugEnabled())
    			myLog.debug("Datos consultados");    		
    		m_iip.addDatos(hDatos);  
    		
    	} catch (Exception e) {
    		myLog.error("consultaCita(). Excepción.\n m_iip.getDatos(0):"+m_iip.getDatos(0));
    		// The exception is not rethrown; the error code and a false result take its place.
    		m_iip.getMapaMsgErrores().addError("ERDEM0002");
    		bRetorno = false;
    	}  finally{
    		// Released in finally so the facade is removed on both success and failure. It is
    		// still null if getFachadaDemanda itself failed.
    		if(ejbFachadaDem!=null)
    			ejbFachadaDem.remove();
    	}
    	return bRetorno;
    }
    
	
    /**
     * Prepara la transferencia a DEM, tanto en el caso de haya 
     * errores como en el caso contrario
     * @return
     */
    private boolean prepararTransferenciaConsulta() {
    	HashMap hDatos = new HashMap();
    	boolean bRetorno = true;    	
    	try {
    		
    		if(myLog.isDebugEnabled())
    			myLog.debug("Dentro de prepararTransferenciaConsulta");
			
			// Writes into the map already held in the data list rather than a new one, so the
			// navigation keys travel with the consult results.
			hDatos = (HashMap)m_iip.getDatos(0);
			hDatos.put("moduloDest", "DEM");
			// accionDest starts empty and becomes demgestcita only when no error of any kind was
			// recorded during the request.
			hDatos.put("accionDest", "");
			if (m_iip.getMapaMsgErrores().isEmpty())    			
				hDatos.put("accionDest", "demgestcita");
    	} catch (Exception e) {
    		// On failure, moduloDest is still set to DEM with an empty accionDest, the same state
    		// as the error path above.
    		hDatos=(HashMap)m_iip.getDatos(0);
    		myLog.error("prepararTransferenciaConsulta(). Excepción.\n hDatos:"+hDatos);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			bRetorno = false;
    	}    	
    	return bRetorno;
    }


	    /**
	     * Método para la Acción de Informar de una cita
	     * @return
	     */
	     private InterfaceInfoProceso procesarInformarCita() {
	    	 
	    	 try {

	    	 if (myLog.isDebugEnabled())
	    		    myLog.debug("Entrada en procesarInformarCita");
	    	 
	    	 // The result of informarCita is ignored; success or failure shows only through the
	    	 // error map.
	    	 informarCita();	    	
	        
	         if (myLog.isDebugEnabled()) {
		        myLog.debug("Salida de procesarInformarCita"+ m_iip.getDatos());
		      }
	    	 
	    	 } catch(Exception e)  {
	    			myLog.error("procesarInformarCita(). Excepción.\n m_iip.getDatos():" +m_iip.getDatos() );
	    		}

	    	return m_iip;
	    }
	
    /**
     * Método es llamado desde procesarInformar para realizar la operación 
     * sobre la entidad citada al demandante
     * @return
     * @throws Exception 
     */
    private boolean informarCita() throws Exception {    	
    	
    	boolean bRetorno = true;
    	EJBFachadaDemanda ejbFachadaDem = null;
    	try {
    		
    		if (myLog.isDebugEnabled()) 
    			myLog.debug("Estamos en informarCita");
    		
    		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
    		// The appointment to confirm arrives already built under the infoDir key of the screen
    		// map.
    		InfoDir oInfoDirPantalla = (InfoDir) hDatosPantalla.get("infoDir");
    		if (myLog.isDebugEnabled()) 
    			myLog.debug("DIR previo a informar"+oInfoDirPantalla);
    		InfoDir oInfoDir = null;

    		String idEGUsuario = m_isu.getIdEntidadGestora();
    		String idEGCita = (String)oInfoDirPantalla.get("CAM_DIR_ID_ETG_CIT");
    		// A user from another gestora may confirm only if Entidades reports the user's gestora
    		// as a linked superior of the appointment's gestora. Otherwise ERDEM0174 is added and
    		// the facade is not called.
    		if(!idEGUsuario.equals(idEGCita)){
    			Entidades entidades = new Entidades();
    			if (!entidades.esEntVinculadaSuperior(idEGUsuario,idEGCita)) { 
    				m_iip.getMapaMsgErrores().addError("ERDEM0174");
    				bRetorno = false;
    			}
    		}
    		
    		if(bRetorno){
    			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
    			// The facade result is only logged; the data list is left as it came from the
    			// screen.
    			oInfoDir = ejbFachadaDem.modificarDireccionamientoConfirmarEntrevista(oInfoDirPantalla,m_isu);   
    			if (myLog.isDebugEnabled()) 
        			myLog.debug("oInfoDir"+oInfoDir);
    		}
    		
    		if (myLog.isDebugEnabled()) 
    			myLog.debug("Salida de informarCita"+m_iip.getDatos());
    	} catch (Exception e) {
    		myLog.error("informarCita(). Excepción.\n m_iip.getDatos(0):"+m_iip.getDatos(0));
    		// Marks the container transaction for rollback, so changes already made through the
    		// facade in this transaction are not committed.
    		m_sc.setRollbackOnly();
    		m_iip.getMapaMsgErrores().addError("ERDEM0002");
    		bRetorno = false;
    	}finally{
    		if(ejbFachadaDem!=null)
    			ejbFachadaDem.remove();
    	}
    	return bRetorno;
    }
	
	
    /**
	     * Método para la Acción de Comprobar Anular Cita
	     * @param anular true si hay que comprobar para anularla, false sino
	     * @return
	     */
	     private InterfaceInfoProceso procesarComprobarAnularCita(boolean anular) {
	    	 
	    	 try {

	    	 if (myLog.isDebugEnabled())
	    		    myLog.debug("Entrada en procesarComprobarAnularCita");
	    	 
	    	 // The boolean result is dropped; the caller reads the outcome from the error map.
	    	 comprobarAnularCita(anular);
	        
	         if (myLog.isDebugEnabled()) {
		        myLog.debug("Salida de procesarComprobarAnularCita"+ m_iip.getDatos());
		      }
	    	 
	    	 } catch(Exception e)  {
	    			myLog.error("procesarComprobarAnularCita(boolean anular). Excepción.\n m_iip.getDatos():" 
	    					+m_iip.getDatos() + "\n anular:"+anular);
	    		}

	    	return m_iip;
	    }
	
	
    /**
     * Método es llamado para comprobar si se puede anular una cita
     * @param anular true si hay que comprobar para anularla, false sino
     * @return
     */
    private boolean comprobarAnularCita(boolean anular) {    	
    	
    	boolean bRetorno = true;
    	try {
    		
    		if (myLog.isDebugEnabled()) 
    			myLog.debug("Estamos en comprobarAnularCita");
    		
    		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
    		InfoDir oInfoDirPantalla = (InfoDir) hDatosPantalla.get("infoDir");
    		    			
    		// Delegates with the flag received from realizaAccion, which passes true for
    		// COMPROBAR_ANULAR_CITA.
    		bRetorno = comprobacionAnularCita(oInfoDirPantalla,anular);   		
    		
    		
    		if (myLog.isDebugEnabled()) 
    			myLog.debug("Salida de comprobarAnularCita"+m_iip.getDatos());
    	} catch (Exception e) {
    		myLog.error("comprobarAnularCita(boolean anular). Excepción.\n m_iip.getDatos(0):"+m_iip.getDatos(0));
    		m_sc.setRollbackOnly();
    		m_iip.getMapaMsgErrores().addError("ERDEM0002");
    		bRetorno = false;
    	}
    	return bRetorno;
    }
	
    /**
     * Checks whether an appointment may be cancelled and adds every failing rule to the error map,
     * so all problems are reported in one pass. COMPROBAR_ANULAR_CITA and comprobarYAnularCita
     * pass anular true; modificarCita passes false for the previous appointment.
     */
    private boolean comprobacionAnularCita(InfoDir oInfoDirPantalla, boolean anular) {    	
    	
    	boolean bRetorno = true;
    	try {
    		
    		if (myLog.isDebugEnabled())
    			myLog.debug("Estamos en comprobacionAnularCita");
    		
    		if (myLog.isDebugEnabled())
    		myLog.debug("oInfoDirPantalla" + oInfoDirPantalla );    		
    		
    		String idEGUsuario = m_isu.getIdEntidadGestora();
    		
    		if (myLog.isDebugEnabled())
    			myLog.debug("idEGUsuario "+ idEGUsuario);
    		
    		String idEGCita = (String)oInfoDirPantalla.get("CAM_DIR_ID_ETG_CIT");
    		if (myLog.isDebugEnabled())
    			myLog.debug("idEGCita "+ idEGCita);
    		
    		// Ownership rule: when the user's gestora differs from the appointment's gestora,
    		// anular true lets users whose own type is 02, 05, 01, 00 or 04 through, while anular
    		// false rejects every foreign appointment with ERDEM0174.
    		if(!idEGUsuario.equals(idEGCita)){
    			if (anular) {
	    			Entidades entidades = new Entidades();

					String tipoEG = entidades.obtenerTipoCentroEG(idEGUsuario);	    		  		
				
					if (!tipoEG.equalsIgnoreCase("02") && !tipoEG.equalsIgnoreCase("05") && !tipoEG.equalsIgnoreCase("01") &&
			               !tipoEG.equalsIgnoreCase("00") && !tipoEG.equalsIgnoreCase("04" )) {
						m_iip.getMapaMsgErrores().addError("ERDEM0174");
		    			bRetorno = false;
					}
    			} else {
    				m_iip.getMapaMsgErrores().addError("ERDEM0174");
	    			bRetorno = false;
    			}
			}
    			
    		//Comprobamos el estado de la cita
    		String estadoCita = (String)oInfoDirPantalla.get("CAM_DIR_EST_CIT");
    		if (myLog.isDebugEnabled())
    			myLog.debug("estadoCita "+ estadoCita);
    		// Only state 1 can be cancelled; any other state adds ERDEM0175. Both errors can
    		// appear in one call: a foreign appointment in state 2 checked with anular false
    		// yields ERDEM0174 and ERDEM0175.
    		if(!estadoCita.equals("1")){
    			m_iip.getMapaMsgErrores().addError("ERDEM0175");
    			bRetorno = false;
    		}
    		if(myLog.isDebugEnabled())
    			myLog.debug("Salida de comprobacionAnularCita"+m_iip.getDatos());
    	} catch (Exception e) {
    		myLog.error("comprobacionAnularCita(InfoDir oInfoDirPantalla, boolean anular). Excepción.\n " +
    				"oInfoDirPantalla:"+oInfoDirPantalla + "\n anular:"+anular
    				+"\n m_isu.getIdEntidadGestora():"+m_isu.getIdEntidadGestora());
    		// Rollback is marked and ERDEM0002 added in addition to any rule errors already
    		// recorded.
    		m_sc.setRollbackOnly();
    		m_iip.getMapaMsgErrores().addError("ERDEM0002");
    		bRetorno = false;
    	}
    	return bRetorno;
    }

	    /**
	     * Método para la Acción de Anular Cita
	     * @return
	     */
	     private InterfaceInfoProceso procesarAnularCita() {
	    	 
	    	 try {

	    	 if (myLog.isDebugEnabled())
	    		    myLog.debug("Entrada en procesarAnularCita");
	    	 
	    	 // The result is ignored; the outcome is carried by the error map and by whatever
	    	 // anularCita changed.
	    	 anularCita();
	        
	         if (myLog.isDebugEnabled()) {
		        myLog.debug("Salida de procesarAnularCita"+ m_iip.getDatos());
		      }
	    	 
	    	 } catch(Exception e)  {
	    			myLog.error("procesarAnularCita(). Excepción.\n m_iip.getDatos():" +m_iip.getDatos() );
	    		}

	    	return m_iip;
	    }
	
	
    /**
     * Método es llamado para anular una cita
     * @return
     */
    private boolean anularCita() {    	
    	
    	boolean bRetorno = true;
    	try {
    		
    		if (myLog.isDebugEnabled()) 
    			myLog.debug("Estamos en anularCita");

    		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();

    		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
    		InfoDir oInfoDirPantalla = (InfoDir) hDatosPantalla.get("infoDir");
    		    			
    		// All cancellation work is done by UtilesServidorDem.anularCita, which also receives
    		// m_sc. This action does not call comprobacionAnularCita; the check-then-cancel
    		// pairing is done by COMPROBAR_Y_ANULAR_CITA.
    		bRetorno = oUtilesServidorDem.anularCita(m_iip,m_isu,m_sc,oInfoDirPantalla);    		
    		
    		if (myLog.isDebugEnabled()) 
    			myLog.debug("Salida de anularCita"+m_iip.getDatos());
    	} catch (Exception e) {
    		myLog.error("anularCita(). Excepción.\n m_iip.getDatos(0):"+m_iip.getDatos(0));
    		// Rollback is marked only for exceptions that reach this method; a false result from
    		// UtilesServidorDem passes through without it.
    		m_sc.setRollbackOnly();
    		m_iip.getMapaMsgErrores().addError("ERDEM0002");
    		bRetorno = false;
    	}
    	return bRetorno;
    }
	    
	
    
    /**
     * Método para la Acción de Consulta Direccionamiento
     * En el para se encuentran los datos del cuadro de consulta
     * Se devuelve un arrayList con todas las DIRRECIONAMIENTOS para ese demandante
     * y esa EG
     * @return
     */
     private InterfaceInfoProceso procesarConsultaDireccionamiento() {
    	 
    	 try {

    	 if (myLog.isDebugEnabled())
    		    myLog.debug("Entrada en procesarConsultaDireccionamiento");
    	 
    	 // consultaDireccionamiento rebuilds the data list, and the transfer step then reads the
    	 // new map at index 0.
    	 consultaDireccionamiento();
    	 
    	 prepararTransferenciaConsultaDireccionamiento();
        
         if (myLog.isDebugEnabled()) {
	        myLog.debug("Salida de procesarConsultaDireccionamiento"+ m_iip.getDatos());
	      }
    	 
    	 } catch(Exception e)  {
    			myLog.error("procesarConsultaDireccionamiento(). Excepción.\n m_iip.getDatos():" +m_iip.getDatos() );
    		}

    	return m_iip;
    }

	
    /**
     * Método para la consulta de Direccionamientos para un determinado 
     * demandante
     * @return
     * @throws Exception 
     */
    private boolean consultaDireccionamiento() throws Exception {   
	  
    	if(myLog.isDebugEnabled())
    		myLog.debug("Inicio consultaDireccionamiento");
    	
    	boolean bRetorno = true;  
    	EJBFachadaDemanda ejbFachadaDem = null;
    	try {
    		
    		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);

    		ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
    		    		
    		InfoDir oInfoDirDatos = (InfoDir)hDatosPantalla.get("infoDir");
    		
    		if (myLog.isDebugEnabled()) 
    			myLog.debug("oInfoDirDatos"+oInfoDirDatos);
    		
    		// The demandante is looked up from the document fields of the selected appointment,
    		// with the request's module and process passed along.
    		InfoDem oInfoDemDatos = ejbFachadaDem.consultarDemDireccionamientoParametros((String)oInfoDirDatos.get("CAM_PFS_TIP_DOC")
    				,(String)oInfoDirDatos.get("CAM_PFS_NUM_DOC"),(String)oInfoDirDatos.get("CAM_PFS_LET_DOC"),m_isu, 
    				m_iip.getModulo(), m_iip.getProceso());
    		
    		/*Se reponen los datos que nos interesa mover a pantalla*/
    		m_iip.getDatos().clear();  
    		
    				
    		// The data list was cleared just above, so only the map added at the end of this block
    		// is visible to the transfer step.
    		Entidades entidad = new Entidades();
    		String idEG = m_isu.getIdEntidadGestora();
    		String codEG = null;
    		HashMap hEGDir = new HashMap();

    		// The DMD_DIR_CEN_COL value from the TV tables, together with the user's gestora type,
    		// chooses between a fixed gestora and a selectable list.
    		String paramCC = m_iip.getInterfaceTV().getValor("DMD_DIR_CEN_COL");

    		String tipoEG = entidad.obtenerTipoCentroEG(idEG);    		
    		// A type 03 user with the parameter at S gets the user's own gestora code in EG and an
    		// empty hEGDir. Every other user gets EG null and the map built by obtenerEG.
    		if (tipoEG!=null && tipoEG.equalsIgnoreCase("03") && paramCC!=null && paramCC.equalsIgnoreCase("S")) {
    			InfoEntidad infoEG = entidad.getInfoEntidad(idEG);
    			codEG = (String)infoEG.get("CAM_SEG_ETG_COD");	    			
    		} else {
    			hEGDir = (HashMap)obtenerEG();
    		}
    		
    		
    		HashMap hDatos = new HashMap();
    		hDatos.put("infoDem", oInfoDemDatos);
    		hDatos.put("infoDir", oInfoDirDatos);
    		hDatos.put("EG", codEG);
    		hDatos.put("hEGDir", hEGDir);
    		if(myLog.isDebugEnabled())
    			myLog.debug("Datos consultados"+hDatos);    		
    		m_iip.addDatos(hDatos);  
		
     	} catch(Exception e)	{
			myLog.error("consultaDireccionamiento(). Excepción.\n m_iip.getDatos(0):" +m_iip.getDatos(0) );
			// Any failure here, including a failed demandante lookup, is reported as ERDEM0168
			// rather than the generic ERDEM0002.
			m_iip.getMapaMsgErrores().addError("ERDEM0168");
			bRetorno = false;
		} finally{
			if(ejbFachadaDem!=null)
				ejbFachadaDem.remove();
		}
     	return bRetorno;
     }


    
    /**
     * Prepara la transferencia a DEM, tanto en el caso de haya 
     * errores como en el caso contrario
     * @return
     */
    private boolean prepararTransferenciaConsultaDireccionamiento() {
    	HashMap hDatos = new HashMap();
    	boolean bRetorno = true;    	
    	try {
    		
    		hDatos = (HashMap)m_iip.getDatos(0);
    		hDatos.put("moduloDest", "DEM"); //así redireccionamos hacia la forward deseada
    		hDatos.put("accionDest", "demmodicita"); //así redireccionamos hacia la accion deseada
    		// Any recorded error, such as ERDEM0168 from consultaDireccionamiento, replaces
    		// demmodicita with an empty action and makes the result false.
    		if (m_iip.getMapaMsgErrores() != null && !m_iip.getMapaMsgErrores().isEmpty()) {    			
    			hDatos.put("moduloDest", "DEM"); //así redireccionamos hacia la forward deseada
        		hDatos.put("accionDest", ""); //así redireccionamos hacia la accion deseada
    			bRetorno = false;
    		}
    		
    		if(myLog.isDebugEnabled())
    			myLog.debug("moduloDest"+hDatos.get("moduloDest"));
    		if(myLog.isDebugEnabled())
    			myLog.debug("accionDest"+hDatos.get("accionDest"));
    		
    	} catch (Exception e) {
    		hDatos=(HashMap)m_iip.getDatos(0);
    		myLog.error("prepararTransferenciaConsultaDireccionamiento(). Excepción.\n hDatos:"+hDatos);
    		hDatos.put("moduloDest", "DEM"); //así redireccionamos hacia la forward deseada
    		hDatos.put("accionDest", ""); //así redireccionamos hacia la accion deseada
    		bRetorno = false;
    	}    	
    	return bRetorno;
    }
    

    /**
     * Devuelve un mapa de entidades gestoras para la cita. Si el parámetro
     * DMD_DIR_CEN_COL está activo se toman las entidades de clasificación "03"
     * (más la propia para los tipos "02", "05" y "04"); si no, las de la tabla
     * ENTIGEES
     * @return Map
     */
    private Map obtenerEG() {
    	// Starts as an empty map, so a failure before any lookup still returns a usable empty map.
    	HashMap hEG = new HashMap();
    	try {
    		
    		Entidades entidad = new Entidades(); 
    		String idEG = m_isu.getIdEntidadGestora();

    		InterfaceTV oTV =  m_iip.getInterfaceTV();   		
    		String paramCC = oTV.getValor("DMD_DIR_CEN_COL");
    		
    		if (paramCC!=null && paramCC.equalsIgnoreCase("S")) {

    			String tipoEG = entidad.obtenerTipoCentroEG(idEG);    		
    			hEG = (HashMap)entidad.getEntidadesPorClasificacion("03");    		
    			
    			// The user's own gestora is added, keyed by CAM_SEG_ETG_COD with
    			// CAM_SEG_ETG_NOM_COM as value, only for types 02, 05 and 04.
    			// consultaDireccionamiento calls this method only when the user is not a type 03
    			// user with the parameter at S.
    			if (tipoEG!=null && (tipoEG.equals("02") || tipoEG.equals("05") || 
        		    tipoEG.equals("04") )) {    				
    				InfoEntidad infoEG = entidad.getInfoEntidad(idEG);
    				String codEG = (String)infoEG.get("CAM_SEG_ETG_COD");
    				String nomCom = (String)infoEG.get("CAM_SEG_ETG_NOM_COM");
    				
        			HashMap hAux = new HashMap();
        			hAux.put(codEG, nomCom);
        			hEG.putAll(hAux); 
    			}
        		
    		} else {
    	    	// The TV elements are copied into hEG with putAll rather than returned directly.
    	    	Map hEGAux = oTV.getElementos("ENTIGEES", "CAM_DIR_ETG_CIT");
        		hEG.putAll(hEGAux); 
    		}
        	
    		
    	} catch (Exception e) {
    		myLog.error("obtenerEG(). Excepción.\n m_isu.getIdEntidadGestora():" +
    				m_isu.getIdEntidadGestora() +"\n hEG:"+hEG);
    		// A failure adds ERDEM0002 but still returns whatever entries were collected before
    		// it.
    		m_iip.getMapaMsgErrores().addError("ERDEM0002");
    	}
    	return hEG;
	}
    

	
	
    /**
     * Método para la acción de modificar Cita
     * @return
     */
     protected InterfaceInfoProceso procesarModificar() {
    	  
    	 try {

    		 if (myLog.isDebugEnabled()) {
    			 myLog.debug("Entrada en procesarModificar");
    		 }

    		 // modificarCita's result is ignored; prepararTransferenciaModificar decides the next
    		 // action from the error map alone.
    		 modificarCita();
    		 prepararTransferenciaModificar();
    		 
    		 if (myLog.isDebugEnabled()) {
    			 myLog.debug("Salida de procesarModificar"+ m_iip.getDatos());
    		 }

    	 } catch(Exception e)  {
    		 myLog.error("procesarModificar(). Excepción.\n m_iip.getDatos():" 
    				 +m_iip.getDatos() );
    	 }

    	 return m_iip;
    }

	
    /**
     * Método para la modificación de Citas para un determinado 
     * demandante - EntGes
     * @return
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
	private boolean modificarCita() throws Exception {   
	  
    	if(myLog.isDebugEnabled())
    		myLog.debug("Inicio modificarCita");
    	
    	boolean bRetorno = true;  
    	boolean anulacion = false;
    	EJBFachadaDemanda ejbFachadaDem = null;
    	try {
    		
    		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();

    		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);

    		InfoDir oInfoDirPantalla = (InfoDir) hDatosPantalla.get("infoDir");
    		// infoDir holds the edited appointment and infoDir_ant the appointment before editing.
    		// Both are dereferenced below, so both must be present.
    		InfoDir oInfoDirAnt = (InfoDir) hDatosPantalla.get("infoDir_ant");

    		InterfaceTV oIntTV = m_iip.getInterfaceTV();
    		// DMD_PLA_CAD_CIT is parsed as a day count. A missing or non-numeric value throws here
    		// and ends in ERDEM0002 with rollback.
    		String plazoCad = oIntTV.getValor("DMD_PLA_CAD_CIT");
    		int numDias = Integer.parseInt(plazoCad);

    		Fecha fechaSis = new Fecha();

    		// fechaIni is today minus the plazo. With a plazo of 10, the query below starts ten
    		// days back and has no end date.
    		Fecha fechaIni = new Fecha();
    		fechaIni.sumaDias(-numDias);
    		myLog.debug("FECHA INICIO !!!! " + fechaIni.fechaAString());    		

    		ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
    		// The facade result is cast to ArrayList, and its elements are cast to InfoDir in the
    		// loop.
    		ArrayList aInfoDir = (ArrayList) ejbFachadaDem.consultarDireccionamientos((String)oInfoDirPantalla.get("CAM_PFS_TIP_DOC")
    				,(String)oInfoDirPantalla.get("CAM_PFS_NUM_DOC"),(String)oInfoDirPantalla.get("CAM_PFS_LET_DOC")
    				,fechaIni.fechaAString(),null,m_isu);

    		String accion = (String)oInfoDirPantalla.get("CAM_DIR_ACC_ENT");
    		String fechaCitaDir = (String)oInfoDirAnt.get("CAM_DIR_FEC_CIT");
    		
    		// No se puede modificar si ya hay un direccionamiento vigente con la misma fecha de cita
    		if (aInfoDir!=null && !aInfoDir.isEmpty()){
    			for(int i=0;i<aInfoDir.size();i++){
    				InfoDir infoDir = (InfoDir)aInfoDir.get(i);
    				String estadoCita = (String)infoDir.get("CAM_DIR_EST_CIT");
    				String fechaCita = (String)infoDir.get("CAM_DIR_FEC_CIT");

    				Fecha fecCita = new Fecha(fechaCita);

    				/**Método para calcular la fecha de caducidad del parámetro*/
    				Fecha fecCitaCad = new Fecha(fechaCita);
    				// fecCitaCad is the stored appointment date plus the plazo days; it is the
    				// limit used for state 2 rows.
    				fecCitaCad.sumaDias(Integer.parseInt(plazoCad));

    				
    				// Rows lacking a state or date are skipped. A row counts as still in force
    				// when it is in state 1 and today's comparaFechas against its date is
    				// negative, or in state 2 and the same comparison against its date plus the
    				// plazo is negative.
    				if (estadoCita == null || fechaCita == null) {
    					continue;
    				}
    				
    				// Tiene un direccionamiento anterior
    				if ((estadoCita.equalsIgnoreCase("1") && fechaSis.comparaFechas(fecCita, true) < 0)
    						||(estadoCita.equalsIgnoreCase("2") && fechaSis.comparaFechas(fecCitaCad, true)<0)) {
    					String fechaCitaNew = (String)oInfoDirPantalla.get("CAM_DIR_FEC_CIT");
    					Fecha fecCitaNew = new Fecha(fechaCitaNew);
    					String accionAnt = (String)infoDir.get("CAM_DIR_ACC_ENT");
    					// Only an in-force row on exactly the new date blocks the change. It adds
    					// ERDEM0147 with five parameters: the row's date, the gestora fields
    					// CAM_SEG_ETG_NOM_COM and CAM_SEG_ETG_DIR_ABR, the municipality as code,
    					// dash and name, and CAM_SEG_ETG_TLF_COD_1. Each blocking row adds its own
    					// error.
    					if (fecCita.comparaFechas(fecCitaNew, true)==0) {

    						Entidades entidad = new Entidades();		    
    						String idEG = (String)infoDir.get("CAM_DIR_ID_ETG_CIT");
    						Map direccion = entidad.obtenerDireccionEG(idEG);
    						
    						InfoEntidad infoEnt = entidad.getInfoEntidad(idEG);	
   
    		    			ArrayList param = new ArrayList();
    		    			param.add(infoDir.get("CAM_DIR_FEC_CIT"));
    		    			param.add(infoEnt.get("CAM_SEG_ETG_NOM_COM"));
    		    			param.add(infoEnt.get("CAM_SEG_ETG_DIR_ABR"));
    		    			
    		    			String codMun = (String)direccion.get("CAM_SEG_ETG_MUN_COD"); 	
    		    			//Obtenemos el municipio de la entidad
    		    			InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(codMun,3);
    		    			String sMun = codMun + " - " + oAmbitoGeografico.getMunicipio();
    		    			param.add(sMun);
    		    			param.add(infoEnt.get("CAM_SEG_ETG_TLF_COD_1"));
    		    			
    						myLog.debug("SrvGestionarCita, estadoCita "+estadoCita+" fechaCita:"+fechaCita);
    						m_iip.getMapaMsgErrores().addError("ERDEM0147", param);
    						
    						bRetorno = false;
    						
    					}
    				}
    			}
    		}
    		
    		// Reached only when no row blocked. The edit is classified by comparing gestora, date
    		// and interviewer with infoDir_ant.
    		if (bRetorno) {		
    			
    		    String entidadGestora = (String)oInfoDirPantalla.get("CAM_DIR_ETG_CIT");
    		    String entidadGestoraAnt = (String)oInfoDirAnt.get("CAM_DIR_ETG_CIT");			
    		    String fechaCita = (String)oInfoDirPantalla.get("CAM_DIR_FEC_CIT");
    		    String fechaCitaAnt = (String)oInfoDirAnt.get("CAM_DIR_FEC_CIT");
    		    String entrevistadorCita = (String)oInfoDirPantalla.get("CAM_DIR_ENT_CIT");
    		    // The interviewer clauses in the next condition hold only when both values are
    		    // null or both are present and equal: new null with old X fails the third clause,
    		    // and new X with old null fails the second. So same gestora, same date and same
    		    // interviewer take the motive-only update.
    		    String entrevistadorCitaAnt = (String)oInfoDirAnt.get("CAM_DIR_ENT_CIT");	
    			
    			// Entidad Gestora, fecha de la cita y entrevistador sin cambios -> se modifica el motivo
    			if (entidadGestora.equals(entidadGestoraAnt) && fechaCita.equals(fechaCitaAnt) && 
    					(entrevistadorCita==null || entrevistadorCitaAnt==null || entrevistadorCita.equals(entrevistadorCitaAnt)) &&
    					(entrevistadorCita==null || entrevistadorCitaAnt!=null) &&
    					(entrevistadorCita!=null || entrevistadorCitaAnt==null)) {
    			
    				// The facade used for the query is removed and a fresh one obtained for the
    				// update. Setting the variable to null in between keeps the finally block from
    				// removing the same instance twice if getFachadaDemanda fails.
    				ejbFachadaDem.remove();
    				ejbFachadaDem = null;
    				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
    	    		// The returned InfoDir replaces the screen object and is what gets stored
    	    		// under infoDir below.
    	    		oInfoDirPantalla = ejbFachadaDem.modificarMotivoDireccionamiento(oInfoDirPantalla,m_isu);
    	    	
    			// Entidad Gestora y fecha de la cita -> Anular la Cita y generar una nueva.
    			} else {
    			
    				if(myLog.isDebugEnabled())
    					myLog.debug("son diferentes");
    				
    				// Any other change cancels the previous appointment and creates a new one. The
    				// old appointment is checked with anular false, so it must belong to the
    				// user's own gestora and be in state 1.
    				if (comprobacionAnularCita(oInfoDirAnt,false)) {
    					// State 3 is written into infoDir_ant before the cancel call, so the
    					// object later stored as infoDirAnulado carries that state.
    					oInfoDirAnt.put("CAM_DIR_EST_CIT","3");
    					if (oUtilesServidorDem.anularCita(m_iip,m_isu,m_sc,oInfoDirAnt)) {
    						anulacion = true;
    						// anulacion is set before the new routing runs, so infoDirAnulado is
    						// returned even when direccionamientoDem reports a failure.
    						bRetorno = direccionamientoDem(oInfoDirPantalla);
    					} else {
    						bRetorno = false;
    					}
    				} else
						bRetorno = false;
    			
    			}
    			
    		}
    		
    		// The data list is rebuilt even when a check or the update failed, so the screen gets
    		// its fields back with the current infoDir.
    		m_iip.getDatos().clear();  
    		HashMap hDatos = new HashMap();
    		hDatos.putAll(hDatosPantalla);
    		hDatos.put("infoDir", oInfoDirPantalla);
    		if (anulacion){ 
    			hDatos.put("infoDirAnulado",oInfoDirAnt);
    		}
    		
    		if(myLog.isDebugEnabled())
    			myLog.debug("Datos consultados");    		
    		m_iip.addDatos(hDatos);
    		
    		
		
     	} catch(Exception e)	{
			myLog.error("modificarCita(). Excepción.\n m_iip.getDatos(0):" +m_iip.getDatos(0) );
			// Rollback covers both the cancellation and the new routing, since both run inside
			// this try block.
			m_sc.setRollbackOnly();
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		} finally{
			if(ejbFachadaDem!=null)
				ejbFachadaDem.remove();
		}
     	return bRetorno;
     }


    /**
     * Método es llamado para hacer el proceso de alta de Direccionamiento
     * del Demandante para una Entidad Gestora
     * @return
     */
    private boolean direccionamientoDem(InfoDir oInfoDirPantalla) {    	
    	
    	boolean bRetorno = true;
    	UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
    	try {    		
    		//Obtenemos el idEntidadGestora
    		Entidades entidad = new Entidades();
    		String etgCod = (String)oInfoDirPantalla.get("CAM_DIR_ETG_CIT");
    		// The chosen gestora arrives as a code. Its id is written into CAM_DIR_ID_ETG_CIT, and
    		// the user's own gestora id into CAM_DIR_ETG_DIR, before the routing call.
    		String etgId = entidad.obtenerIdEntidadGestora(etgCod);
    		
    		oInfoDirPantalla.put("CAM_DIR_ID_ETG_CIT", etgId);
    		String entGesDir = m_isu.getIdEntidadGestora();
    		oInfoDirPantalla.setInterfaceTV(m_iip.getInterfaceTV());
    		oInfoDirPantalla.put("CAM_DIR_ETG_DIR", entGesDir);
    		
    		// The last argument is the literal N. The outcome is read from the Resultado entry of
    		// the returned map.
    		HashMap resultado = oUtilesServidorDem.realizarDireccionamiento(m_iip,
    				m_isu,m_sc,oInfoDirPantalla,"N");
    		
    		String res = (String)resultado.get("Resultado");
    		// Only the value error, in any letter case, counts as failure. A missing Resultado
    		// leaves res null, which throws and is also reported as ERDEM0002 by the catch.
    		if (res.equalsIgnoreCase("error")) {
    			m_iip.getMapaMsgErrores().addError("ERDEM0002");
    			bRetorno = false;
    		}
    		
    	} catch (Exception e) {
    		myLog.error("direccionamientoDem(InfoDir oInfoDirPantalla). Excepción.\n oInfoDirPantalla:"+oInfoDirPantalla);
    		m_iip.getMapaMsgErrores().addError("ERDEM0002");
    		bRetorno = false;
    	}
    	return bRetorno;
    }
	 
	 
    
    /**
     * Prepara la transferencia a DEM, tanto en el caso de haya 
     * errores como en el caso contrario
     * @return
     */
    private boolean prepararTransferenciaModificar() {
    	HashMap hDatos = new HashMap();
    	boolean bRetorno = true;    	
    	try {
    		if(myLog.isDebugEnabled())
    			myLog.debug("Dentro de prepararTransferenciaModificar");
			
			hDatos = (HashMap)m_iip.getDatos(0);
			hDatos.put("moduloDest", "DEM");
			// Same rule as the consult transfer: accionDest becomes demgestcita only with an empty
			// error map, so an ERDEM0147 from the conflict check keeps it empty.
			hDatos.put("accionDest", "");
			if (m_iip.getMapaMsgErrores().isEmpty())    			
				hDatos.put("accionDest", "demgestcita");
    	} catch (Exception e) {
    		hDatos=(HashMap)m_iip.getDatos(0);
    		myLog.error("prepararTransferenciaModificar(). Excepción.\n hDatos:"+hDatos);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			bRetorno = false;
    	}    	
    	return bRetorno;
    }
    
    
    /**
     * Método para la acción de comprobar y anular a la vez una cita
     * @return
     */
    private InterfaceInfoProceso procesarComprobarYAnularCita() {
	    	 
    	try {

    		if (myLog.isDebugEnabled())
    			myLog.debug("Entrada en procesarComprobarYAnularCita");

    		// The boolean result is ignored; the rebuilt data map and the error map carry the
    		// outcome.
    		comprobarYAnularCita();

    		if (myLog.isDebugEnabled()) {
    			myLog.debug("Salida de procesarComprobarYAnularCita"+ m_iip.getDatos());
    		}

    	} catch(Exception e)  {
    		myLog.error("procesarComprobarYAnularCita(). Excepción.\n m_iip.getDatos():" 
    				+m_iip.getDatos() );
    	}

    	return m_iip;
    }

	
    /**
     * Método es llamado para validar y anular a la vez una cita
     * @return
     */
    private boolean comprobarYAnularCita() {    	
    	
    	if(myLog.isDebugEnabled())
    		myLog.debug("Inicio comprobarYAnularCita");
    	
    	boolean bRetorno = true;
    	try {
    		
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			InfoDir oInfoDirPantalla = (InfoDir) hDatosPantalla.get("infoDir");
    		    			
			UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
			
			// Cancellation runs only if the check with anular true passes. State 3 is set on the
			// screen object first, and that same object is then passed to UtilesServidorDem.
			if (comprobacionAnularCita(oInfoDirPantalla,true)) {
				oInfoDirPantalla.put("CAM_DIR_EST_CIT","3");
				bRetorno = oUtilesServidorDem.anularCita(m_iip,m_isu,m_sc,oInfoDirPantalla);
			} else {
				bRetorno = false;
			}
    		
    		/*Se reponen los datos que nos interesa mover a pantalla*/
    		m_iip.getDatos().clear();  
    		// The data list is always rebuilt with the possibly updated infoDir and an empty
    		// action in DEM, whether or not the cancellation happened.
    		HashMap hDatos = new HashMap();
    		hDatos.putAll(hDatosPantalla);
    		hDatos.put("infoDir", oInfoDirPantalla);
    		hDatos.put("moduloDest", "DEM");
    		hDatos.put("accionDest", "");
    		if(myLog.isDebugEnabled())
    			myLog.debug("Datos consultados");    		
    		m_iip.addDatos(hDatos);
    	} catch (Exception e) {
    		myLog.error("comprobarYAnularCita(). Excepción.\n m_iip.getDatos(0):"+m_iip.getDatos(0));
    		// The exception is logged and turned into a false result; no error code is added here,
    		// so the error map holds only what was recorded before the failure.
    		bRetorno = false;
    	}
    	return bRetorno;
    }
	
    
}

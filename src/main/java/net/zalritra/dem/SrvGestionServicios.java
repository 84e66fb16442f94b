/*
 * Serves the service-management screens for job seekers: realizaAccion reads the action key from
 * the shared process object, hands it to one handler, and returns that same object. Each handler
 * reads its input from the first data map, calls the demand facade EJB or the parameterised-search
 * component, then clears the process data and adds one result map. Failures are reported as
 * message codes on the process object's error, warning and information maps instead of being
 * thrown, and most handlers catch their own exceptions. Facade instances obtained from
 * FactoriaDemanda are released with remove() in finally blocks.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoBusqParam;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoListServeisDem;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.obj.InfoSerRecServer;
import net.zalritra.buscparam.accesoDatos.BusquedasParametrizadas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemServ;
import net.zalritra.reglas.dem.serveis.ServeisDemFactory;
import net.zalritra.reglas.dem.serveis.validacions.ServeisValidator;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * <p>Clase SrvGestionServicios.java .
 * 				Implementación de los casos de uso relativos al proceso de Gestión de Servicios
 *              de la Demanda.</p>
 */
public class SrvGestionServicios implements InterfaceAcciones {
	Logger myLog = Logger.getLogger(this.getClass());
	/**
	 * Interface con las estructuras de datos y mensajes de la accion
	 */
	InterfaceInfoProceso m_iip;
	/**
	 * Interface con las estructuras de datos del usuario
	 */
	InterfaceSesionUsuario m_isu;
	/**
	 * Used by borrarServicio to mark the container transaction for rollback, and passed on to the
	 * error-check and cancellation helpers.
	 */
	SessionContext m_sc;
	
	/**
	 * Proceso con el que se realizan las consultas remotas
	 */
	protected String sProceso;

	
	/**
	 * Constructor
	 * @param _iip Interface con las estructuras de datos y mensajes de la accion
	 * @param _isu Interface con las estructuras de datos del usuario
	 * @param _sc SessionContext
	 */
	public SrvGestionServicios(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
		// Default process name passed to the remote lookups (consultarRemoto,
		// consultarServiciosRemoto), which do not use m_iip.getProceso().
		sProceso = "GESTION_SERVICIOS";
	}
	
	/**
	 * Constructor
	 * @param _iip
	 * @param _isu
	 * @param _sc
	 * @param sProceso
	 */
	public SrvGestionServicios(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc, String sProceso) {
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
		// Lets the caller choose the process name used by the remote lookups.
		this.sProceso = sProceso;
	}
	
	/**
	 * Método que desencadena el proceso acorde a la acción solicitada
	 *
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			String accion = m_iip.getClave();
			
			// Keys are compared case-sensitively, in order. A key that matches none of the
			// branches falls through and returns m_iip with no change to its data or messages. A
			// null key throws here and is caught below.
			if (myLog.isDebugEnabled()) {myLog.debug("Entrada en realizaAccion con accion= "+accion); }
			
			/**
			 * Consultar los servicios del demandante
			 */
			if (accion.equals("CONSULTA"))
	        {
	            return procesarConsulta();
	        }	        
			else if (accion.equals("CONSULTA_BP"))
	        {
	            return procesarConsultaBP();
	        }
			else if (accion.equals("CONSULTA_INFOBUSQPARAM"))
	        {
	            return procesarConsultaInfoBuscParam();
	        }
			else if (accion.equals("CONSULTA_BUSQPARAM"))
	        {
	            return procesarConsultaDemandantesBP();
	        }
			
			else if (accion.equals("ANULAR"))
	        {
	            return procesarAnulacion();
	        }
			
			else if (accion.equals("ELIMINAR"))
	        {
	            return procesarBorrado();
	        }
			else if (accion.equals("GET_USU"))
	        {
	            return getDadesUsuariConexio();
	        }
			
		} catch (Exception e) {
			// Most handlers catch their own exceptions, so this mainly catches a null key, a
			// failed cast of the first data entry, or a failed facade remove().
			myLog.error("realizaAccion(). Excepción."+"\n m_iip.getClave():"+m_iip.getClave());	
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		
		return m_iip;
	}
	
	
	/**
	 * Método que desencadena el proceso de realizar la consulta para obtener los servicios recibidos
	 * de un demandante
	 *
	 */
	private InterfaceInfoProceso procesarConsulta() {
	
		try {
			if (myLog.isDebugEnabled()) {myLog.debug("Entrada en procesarConsulta"); }
			
			// The boolean result is ignored; the outcome reaches the caller only through m_iip's
			// data and message maps.
			consultaGestionServicios();
			
			if (myLog.isDebugEnabled()) {myLog.debug("Salida de procesarConsulta"+m_iip.getDatos()); }
			
		} catch (Exception e) {
			// Only logs: no error code is added here. Reaching this point means the first data
			// entry could not be read before consultaGestionServicios built its result map.
			myLog.error("procesarConsulta(). Excepción."+"\n m_iip.getDatos():"+m_iip.getDatos());			
		}
		
		return m_iip;
	}
	
	/**
	 * Método que desencadena la anulación de los datos de una fase de servicio desde la
	 * pantalla de mantenimiento de fases de servicio.
	 *
	 */
	private InterfaceInfoProceso procesarAnulacion() {
	
		try {
			if (myLog.isDebugEnabled()) {myLog.debug("Entrada en procesarAnulacion"); }
			
			// The boolean result is ignored; anularFaseServicio records its own error codes.
			anularFaseServicio();
			
			if (myLog.isDebugEnabled()) {myLog.debug("Salida de procesarAnulacion"+m_iip.getDatos()); }
			
		} catch (Exception e) {
			myLog.error("procesarAnulacion(). Excepción."+"\n m_iip.getDatos():"+m_iip.getDatos());			
		}
		
		return m_iip;
	}
	
	/**
	 * Método que desencadena el borrado de un servicio recibido
	 *
	 */
	private InterfaceInfoProceso procesarBorrado() {
	
		try {
			if (myLog.isDebugEnabled()) {myLog.debug("Entrada en procesarBorrado"); }
			
			// The boolean result is ignored; on failure borrarServicio has already marked the
			// transaction for rollback.
			borrarServicio();
			
			if (myLog.isDebugEnabled()) {myLog.debug("Salida de procesarBorrado"+m_iip.getDatos()); }
			
		} catch (Exception e) {
			myLog.error("procesarBorrado(). Excepción."+"\n m_iip.getDatos():"+m_iip.getDatos());			
		}
		
		return m_iip;
	}	
	
	/**
	 * Método que obtiene los servicios recibidos de un demandante dado
	 * y muestra la pantalla de Gestión de Servicios.
	 * @return true si todo ok false si hay algún error
	 */
	private boolean consultaGestionServicios() throws Exception {
		if (myLog.isDebugEnabled()) {myLog.debug("consultaGestionServicios");}

		// Becomes false in the outer catch; otherwise it takes the result of
		// comprobacionesErrores.
		boolean bRetorno = true;
		// Set when the local demand exists in state "T", so the informative ERDEM0316 is still
		// added even if the displayed data came from the remote source.
		boolean flagTrasladada = false;
        UtilesServidorDem utilesServDem = new UtilesServidorDem();
		
	    
	    InfoPfs oInfoPfsDatos = new InfoPfs();
		
		InfoDem oInfoDemDatos = new InfoDem();
		
		HashMap paramCons = null;
		
	    InfoError oInfoError = m_iip.getMapaMsgErrores(); 
	    InfoError oInfoInformativo = m_iip.getMapaMsgInformativos();
	    EJBFachadaDemanda ejbFachadaDem = null;
	    
	    // Stays empty unless the regional branch fills it, but is always attached to infoDem in
	    // the finally block.
	    Map mItinCods = new HashMap();
	    
	    /**
	     * Obtenemos oInfoPfs
	     */
		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
		// Read outside any try, so a missing or non-map first entry propagates to
		// procesarConsulta, and the finally block that builds the result map never runs.
		InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
		try {
	    	
	    	
	    	/**
		     * Obtenemos oInfoPfsDatos	
		     */
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			// If this fails, CAM_ERR/ERDEM0002 is added, and the empty-error check below then
			// skips every demand lookup.
			oInfoPfsDatos = lconsultasPfs.consultaDatosPersonalesPfs(m_iip, m_isu, oInfoPfsPantalla);
	    
	    	// If the previous step threw first, paramCons stays null, the flag reads below throw,
	    	// and the outer catch adds ERDEM0002 again and sets the result to false.
	    	paramCons = (HashMap) hDatosPantalla.get("paramCons");
	    
	    	
			if (myLog.isDebugEnabled()) { myLog.debug("InfoERROR"+oInfoError); }
	    
		} catch (Exception e) {
			myLog.error("consultaGestionServicios(). Excepción(1)."+"\n m_iip.getDatos(0):"+m_iip.getDatos(0)); 
	    	oInfoError.addError("CAM_ERR", "ERDEM0002");
		}
		
		try {
		    	// The "S"/"N" flags choose the sources: sepee is the state (ES) checkbox and sepea
		    	// the regional (CA) checkbox, as the debug output labels them.
		    	String sepee = (String)paramCons.get("sepee");
		        String sepea = (String)paramCons.get("sepea");
		        
		        //Si los datos del demandante se obtienen correctamente
		        if (oInfoError.isEmpty())
			    {
			        // Runs only when the shared error map is empty, so errors already on m_iip
			        // before this call also block the lookup.
			        ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

			        // The document type, number and letter identify the person in both the local
			        // and the remote lookups.
			        String tipoDocumento = (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
			        String numeroDocumento = (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
			        String letraDocumento = (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC");
			        
			        //obtenemos la demanda en local
			        boolean lbExisteLocal = false;
			        try {
			            if (myLog.isDebugEnabled()) { myLog.debug("Consulta local"); }   
	
				        
		            	oInfoDemDatos = ejbFachadaDem.consultarDemandaGestionServiciosLocal(tipoDocumento,numeroDocumento,letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());
		            	lbExisteLocal = oInfoDemDatos.getExiste(); 
		            	String estado = (String) oInfoDemDatos.get("CAM_DEM_EST_DEM");
	
		            	if (myLog.isDebugEnabled()) { myLog.debug("Variables lbExisteLocal:  "+ lbExisteLocal + "Estado:  "+estado); }
		            	
		            	// A local demand in state "O" counts as absent, which lets the remote
		            	// lookup run.
		            	if(lbExisteLocal && estado != null && estado.equalsIgnoreCase("O"))				        
	                    		lbExisteLocal = false; 
	
	                 	if(lbExisteLocal && estado != null && estado.equalsIgnoreCase("T"))
	    		               	flagTrasladada=true; 
			        	}
			        	catch(Exception e) {
			        		// A failed local lookup is marked as existing and gets an error on
			        		// oInfoDemDatos. That error blocks the remote lookup and is later
			        		// turned into messages by comprobacionesErrores.
			        		lbExisteLocal = true;
			            myLog.error("consultaGestionServicios(). Excepción(2)."+"\n oInfoPfsDatos:"+oInfoPfsDatos+"\n oInfoDemDatos:"+oInfoDemDatos);
			            myLog.error("PCA",e);
			            oInfoDemDatos.addError("ERROR GENERAL DATOS");
			            }
			        
			        if (myLog.isDebugEnabled()) { myLog.debug("Variables checkBoxCA:  "+sepea + "checkBoxES:  " +sepee); }
			        if (myLog.isDebugEnabled()) { myLog.debug("hDatosPantalla:  "+hDatosPantalla); }
			        if (myLog.isDebugEnabled()) { myLog.debug("oInfoPantalla:  "+oInfoPfsPantalla); }
			        if (myLog.isDebugEnabled()) { myLog.debug("paramCons:  "+paramCons); }
			        
			        //ES y CA se mira el estado
					String caso = "";
					// Example: with sepea=S, sepee=S and local state "A", no branch matches, so
					// lbExisteLocal keeps its local value and an existing local demand is not
					// fetched remotely. With local state "T" or null, the remote lookup is forced.
					// A null flag throws here and reaches the outer catch.
					if (sepea.equalsIgnoreCase("S") && sepee.equalsIgnoreCase("S") && (oInfoDemDatos.get("CAM_DEM_EST_DEM") == null || ((String)oInfoDemDatos.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("T"))) {
			            caso = "CONSULTA_INEM";
						lbExisteLocal = false;
					}	   
						//Sólo CA
					else if (sepea.equalsIgnoreCase("S") && sepee.equalsIgnoreCase("N")) {
			            caso = "CONSULTA_CA";
					}	 
					//Sólo ES
					else if (sepea.equalsIgnoreCase("N") && sepee.equalsIgnoreCase("S")) {
			            caso = "CONSULTA_INEM";
						lbExisteLocal = false;
					}	 
		
					//Consultamos el demandante
			        if(oInfoDemDatos!=null && oInfoDemDatos.getErrores().isEmpty() && !lbExisteLocal && (sepee != null && sepee.equalsIgnoreCase("S"))){
			            // The remote lookup runs only when the demand carries no errors, is not
			            // kept as local, and the ES flag is "S". For example, sepea=N and sepee=S
			            // always forces it unless the local lookup failed.
			            try {
		                 	if (myLog.isDebugEnabled()) { myLog.debug("Consulta remota"); }
		                 							                 	
		                 	// Uses the fixed module "DEM" and sProceso rather than the module and
		                 	// process of m_iip.
		                 	oInfoDemDatos = ejbFachadaDem.consultarRemoto(tipoDocumento,numeroDocumento,letraDocumento,  m_isu, "DEM", sProceso);
			             	UtilesDem.completarDatosRemoto(oInfoDemDatos);
			            }
		  				catch(Exception e) {
		  					myLog.error("consultaGestionServicios(). Excepción(3)."+"\n oInfoPfsDatos:"+oInfoPfsDatos+"\n oInfoDemDatos:"+oInfoDemDatos);
		  					// If completarDatosRemoto throws, the error is added to the remote
		  					// result that was already assigned.
		  					oInfoDemDatos.addError("ERROR GENERAL REMOTO");
		  				}
			        }
		    		
		            
		            // comprobacionesErrores translates errors carried on oInfoDemDatos into the
		            // shared maps, and its result becomes the return value.
		            InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
		    	    InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
			        //Comprobamos errores
			        bRetorno = utilesServDem.comprobacionesErrores(oInfoDemDatos,oInfoError,oInfoAdvice,oInfoInfor, 
			    	    										   m_sc, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
			        
			        //comprobaciones específicas
			        if (oInfoDemDatos.get("CAM_DEM_EST_DEM")!= null){
			            // States "N" and "H" add blocking errors, which also stop the services
			            // from loading and empty accionDest. State "T" only adds an informative
			            // message.
			            if(oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N"))		            	
			            	oInfoError.addError("ERDEM0078");
			            
			            else if(oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("H"))
			                oInfoError.addError("ERDEM0275");		                    
				       
				        else if(oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("T"))
	                    	oInfoInformativo.addError("ERDEM0316");
			        }
			        
			        //Demanda local en estado trasladado
			        if (oInfoDemDatos!=null && flagTrasladada && oInfoError.isEmpty()){
		        		// Covers a locally transferred demand whose displayed data now comes from
		        		// the remote source with a different state.
		        		oInfoInformativo.addError("ERDEM0316");
			        }
			        
			        if(oInfoDemDatos!=null && oInfoError.isEmpty()){
			            // The management entity id is turned into its code through Entidades and
			            // stored as CAM_DEM_ENT_GES_MOD.
			            if (oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MOD") != null) {
			                Entidades entidad = new Entidades();
			                String idEntGes = (String) oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MOD");
			                String codEntGes = entidad.obtenerCodigoEntidadGestora(idEntGes);
			                oInfoDemDatos.put("CAM_DEM_ENT_GES_MOD",codEntGes);
			            }
			            
			            //Recuperamos los datos de servicios
			            String fechaInicio = null;
	                    String fechaFin = null;
	                    Vector codSer = new Vector();
	                    // Each phase filter defaults to true. The regional branch clears a filter
	                    // only when its screen flag is not "s"; the remote branch never applies
	                    // filters.
	                    Boolean bReq = new Boolean(true);
	                    Boolean bOfr = new Boolean(true); 
	                    Boolean bEnC = new Boolean(true); 
	                    Boolean bRec = new Boolean(true); 
	                    ArrayList aSerRec = new ArrayList();  
	                    String codiAccio = null;
	                    String indRepetit = null;
	                    
	                    
	                    // Regional branch: used when the demand is registered in CA and the CA
	                    // flag is "S". Otherwise the services come unfiltered from the remote
	                    // source.
	                    if(UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, m_iip.getInterfaceTV()) && sepea != null && sepea.equalsIgnoreCase("S")){ 
	                        //Recogemos el resto de campos informados y rellenamos la información del demandante para
	                        //consultar los servicios recibidos en función de los filtros
	                        String solicitud = (String) paramCons.get("solicitud");
	                        String ofrecimiento = (String) paramCons.get("ofrecimiento");
	                        String inicio = (String) paramCons.get("inicio");
							String recibido = (String) paramCons.get("recibido");
	                        // Example: solicitud="N" sets bReq to FALSE, while "s" or "S" keeps it
	                        // TRUE. A missing flag throws and reaches the outer catch.
	                        if(!solicitud.equalsIgnoreCase("s"))
	                            bReq=Boolean.FALSE;  //Sol
	                        if(!ofrecimiento.equalsIgnoreCase("s"))
	                            bOfr=Boolean.FALSE;  //Ofre
	                        if(!inicio.equalsIgnoreCase("s"))
	                            bEnC=Boolean.FALSE; //Init
	                        if(!recibido.equalsIgnoreCase("s"))
	                            bRec=Boolean.FALSE;  //Rec
	                        fechaInicio = (String) paramCons.get("fechaInicio");
	                        fechaFin = (String) paramCons.get("fechaFin");
	                        //Recuperamos el código actividad de la tabla
	                        List codSerTabla = (List) paramCons.get("codSerTabla");
	                        // Each row of codSerTabla is a map that contributes its
	                        // CAM_DEM_COD_SER. An empty table gives an empty codSer, and a null
	                        // table throws.
	                        for(int i=0; i<codSerTabla.size(); i++){
	                            HashMap registroSer = (HashMap) codSerTabla.get(i);
	                            String codigoSer = (String)registroSer.get("CAM_DEM_COD_SER");
	                            codSer.add(codigoSer);
	                        }
	                        
	                        codiAccio = (String) paramCons.get("codiAccio");
	                        indRepetit = (String) paramCons.get("indRepetit");
	                        
	                        
	                        // The flags are passed in the order bRec, bReq, bOfr, bEnC, which
	                        // differs from the order they are set above. Keep the argument
	                        // positions matched to the facade signature.
	                        aSerRec = ejbFachadaDem.consultarServiciosGenerica((String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC"), (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),(String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"),fechaInicio,fechaFin,codSer,bRec,bReq,bOfr,bEnC,codiAccio, indRepetit, m_isu, m_iip.getModulo(), m_iip.getProceso() );                        
	                        // Itinerary codes are looked up by person code, and only in this
	                        // branch.
	                        mItinCods = ejbFachadaDem.consultarItiCodsDem_sinCaducar(m_isu, (String) oInfoPfsDatos.get("CAM_PFS_COD"));
	                    }
		                else {
		                	InfoList infoListSerRec = ejbFachadaDem.consultarServiciosRemoto((String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC"), (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),(String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"), m_isu, "DEM", sProceso );		            
		                	aSerRec = (ArrayList) infoListSerRec.getLista();
		                	
		                	UtilesServidorDem utilSerDem = new UtilesServidorDem();
		            		// Errors from the remote list are merged into the shared maps with no
		            		// SessionContext. The result is ignored, so bRetorno is not affected.
		            		utilSerDem.comprobacionesErrores(infoListSerRec.getErrores(), oInfoError, oInfoAdvice,
		            										oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(),
		            										"");
		                }
		        	            
	                    // An empty list is only informative (IRDEM0012) and does not block
	                    // accionDest.
	                    if (aSerRec.isEmpty()) 
	                		oInfoInformativo.addError("IRDEM0012"); 	
	                    
	            		UtilesServidorDem utilSerDem = new UtilesServidorDem();
	            		// Runs on every path that reached the services lookup, whether or not the
	            		// list is empty.
	            		utilSerDem.validaCaducidadAutorizacionAdmin(m_iip,oInfoPfsDatos);
            		
		            
			            // The list travels to the screen inside infoDem, which the finally block
			            // puts in the result map.
			            oInfoDemDatos.setServiciosRecibidos(aSerRec);
		            
		            
			        }   	
			    }	
	    }
		catch(Exception e)
		{
			bRetorno = false;
			myLog.error("consultaGestionServicios(). Excepción(4)."+"\n m_iip.getDatos(0):"+m_iip.getDatos(0)+"\n oInfoPfsDatos:"+oInfoPfsDatos+"\n oInfoDemDatos:"+oInfoDemDatos, e);			
			oInfoError.addError("CAM_ERR", "ERDEM0002");
		} 
		finally {
		    // Always replaces the process data with one map, even after errors, so the caller
		    // always gets the same keys; paramCons and infoDem may be null.
		    m_iip.getDatos().clear();
		    
		    HashMap hDatos = new HashMap();
	    
		    hDatos.put("infoInformativo", oInfoInformativo);
		    hDatos.put("infoPfs", oInfoPfsDatos);
		    if(oInfoDemDatos!=null)
		    {
		        oInfoDemDatos.put("mItinCods",mItinCods);
		    }
		    hDatos.put("infoDem", oInfoDemDatos);
		    hDatos.put("paramCons", paramCons);
		    hDatos.put("infoError", oInfoError);
		    hDatos.put("moduloDest","DEM");       
		    
		    // The next action "demservgestca" is set only when the shared error map is empty;
		    // otherwise accionDest is "", which keeps the user on the current screen.
		    if (oInfoError == null || oInfoError.isEmpty())
            {
                hDatos.put("accionDest","demservgestca");
            }
		    else
            {
		    	hDatos.put("accionDest","");
            }

		    if (myLog.isDebugEnabled()) { myLog.debug("Datos consultados"); }
		    
		    m_iip.addDatos(hDatos);
		    
		    try {
		    	// A failure to release the facade is only logged, so it cannot override the result
		    	// already built.
		    	if (ejbFachadaDem != null) ejbFachadaDem.remove();		
		    	
		    	} catch (Exception e) {
		    		myLog.error("consultaGestionServicios(). Excepción(5) al borrar la instancia del EJBFachadaDemanda");		
		    	}
		}
		return bRetorno;
	    
		
	    
	}

	/**
	 * 
	 * Método que obtiene el error asociado con la anulación de una fase de servicio de un demandante dado
	 * @return true si todo ok false si hay algún error
	 */
	private boolean anularFaseServicio() {
		
		boolean bRetorno = true;
		
	    InfoError oInfoError = m_iip.getMapaMsgErrores();
	    
	    UtilesServidorDemServ oUtilesServidorDemServ = new UtilesServidorDemServ();
	    
	    try {
	        HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
	        InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
	        InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
	        String faseSer = (String) hDatosPantalla.get("faseSer");
	        InfoSerRec oInfoSerRec = (InfoSerRec) hDatosPantalla.get("infoSerRec");
	        
	        // Cancellation is done by UtilesServidorDemServ, which reports through the RESULTADO
	        // key of its map. A null RESULTADO throws in the check below and is caught as
	        // ERDEM0002.
	        HashMap hRes = oUtilesServidorDemServ.realizarAnulacionFaseServicio(m_iip,m_isu,m_sc,oInfoDemPantalla,oInfoSerRec,faseSer,null);
	        String res = (String) hRes.get("RESULTADO");
	        if(res.equalsIgnoreCase("error"))
	            oInfoError = m_iip.getMapaMsgErrores(); 

	                    
	        // The result map returns the screen objects unchanged, with an empty accionDest.
	        m_iip.getDatos().clear();
	        HashMap hDatos = new HashMap();
	        hDatos.put("infoPfs", oInfoPfsPantalla);
	        hDatos.put("infoDem", oInfoDemPantalla);
	        hDatos.put("infoError", oInfoError);
	        hDatos.put("infoSerRec", oInfoSerRec);
	        hDatos.put("moduloDest", "DEM");    
	        hDatos.put("accionDest","");
	        
		    if (myLog.isDebugEnabled()) { myLog.debug("Datos consultados"); }
		    
		    m_iip.addDatos(hDatos);

	    }catch(Exception e){
            // If the failure happens before the data is cleared, the screen input stays in m_iip
            // alongside the ERDEM0002 error.
            myLog.error("anularFaseServicio(). Excepción."+"\n m_iip.getDatos(0):"+m_iip.getDatos(0));
            oInfoError.addError("ERDEM0002");
            bRetorno = false;
	    }
	    return bRetorno;		
	}
	
	
	/**
	 * 
	 * Método que borra un servicio de un demandante dado
	 * @return true si todo ok false si hay algún error
	 */
	private boolean borrarServicio() throws Exception {
		
		boolean bRetorno = true;
		
	    InfoError oInfoError = m_iip.getMapaMsgErrores();
	    
	    
	    EJBFachadaDemanda ejbFachadaDem = null;
	    
	    InfoDem oInfoDemPantalla = null ;
	    InfoPfs oInfoPfsPantalla = null;
	    InfoSerRec oInfoSerRec = null;
	    
	    try {
	        HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
	        oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
	        oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
	        oInfoSerRec = (InfoSerRec) hDatosPantalla.get("infoSerRec");
	        
	        // The facade is obtained before validation so the finally block can release it on
	        // every path.
	        ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
	        
	        String faseSer = (String) hDatosPantalla.get("faseSer");
	        
	        UtilesServidorDemServ oUtilesServidorDemServ = new UtilesServidorDemServ();
	        
	        // The selected service and the demand's full service list are converted to server form
	        // for the validator.
	        InfoSerRecServer servei = ServeisDemFactory.creaInfoSerRecServer(oInfoSerRec, m_isu, null);
	        List totsServeis = ejbFachadaDem.consultarServiciosRecibidos(oInfoDemPantalla,m_isu, m_iip.getModulo(), m_iip.getProceso());
	        // Any loaded service that carries errors aborts the deletion through DatosException,
	        // which goes to the catch block and the rollback.
	        for (int i=0; i<totsServeis.size(); i++) {
	        	if (!((InfoSerRec)totsServeis.get(i)).getErrores().isEmpty()) {
	        		throw new DatosException("ERROR GENERAL DATOS");
	        		
	        	}
	        }
	        InfoListServeisDem serveis = new InfoListServeisDem(); 
	        serveis.setLista(ServeisDemFactory.adaptadorListaServeisServer(totsServeis, m_isu));
	        List errors = new ArrayList();
	        // When the validator refuses the deletion, ERDEM0547 is added and the method returns
	        // before anything is deleted; the finally block still builds the result map.
	        if (!ServeisValidator.validaBorratItineriAmbActivitats(servei, serveis, m_iip.getProceso(), errors)) {
				oInfoError.addError("ERDEM0547");
				bRetorno = false;
				return bRetorno;
			}
	        
	        if(myLog.isDebugEnabled()) { myLog.debug("oInfoSerRec"+oInfoSerRec); } //Se BORRA el servicio
	        
	        // The object returned by the deletion is cleared, so the result map carries an emptied
	        // infoSerRec.
	        oInfoSerRec=ejbFachadaDem.borrarServiciosRecibidos(oInfoSerRec, m_isu);
	        oInfoSerRec.clear();
	        
	    }
	    catch(Exception e){
            myLog.error("borrarServicio(). Excepción."+"\n m_iip.getDatos(0):"+m_iip.getDatos(0));
            // Marks the container transaction for rollback. This catch adds no error code to the
            // error map.
            m_sc.setRollbackOnly();
            bRetorno = false;
            return bRetorno;
  	    }
	    finally{
		    // Runs on every exit, including the validator's early return and the catch, so the
		    // screen always gets its objects back.
		    m_iip.getDatos().clear();
		    HashMap hDatos = new HashMap();
		    hDatos.put("infoPfs", oInfoPfsPantalla);
		    hDatos.put("infoDem", oInfoDemPantalla);
		    hDatos.put("infoError", oInfoError);
		    hDatos.put("infoSerRec", oInfoSerRec);
		    hDatos.put("moduloDest", "DEM");    
		    hDatos.put("accionDest","");
		    if (myLog.isDebugEnabled()) { myLog.debug("Datos consultados"); }
		    m_iip.addDatos(hDatos);
		    
		    // Not wrapped in a try, so a failing remove() propagates to procesarBorrado, which
		    // only logs it.
		    if (ejbFachadaDem != null) ejbFachadaDem.remove();

	    }
	    
	    return bRetorno;		
	}
	
	/**
	 * Consultar las busquedas parametrizadas (CONSULTA_BP)
	 * @return InfoProceso
	 */
	private InterfaceInfoProceso procesarConsultaBP() {
		
		// The cast is outside the try, so a bad first entry goes to realizaAccion's catch.
		Map hDatosPantalla = (HashMap) m_iip.getDatos(0);

		try {
			String tipoOperacion = (String)hDatosPantalla.get("tipoOperacion");
			
			BusquedasParametrizadas fachadaBusq = new BusquedasParametrizadas();
			
			HashMap filtro = (HashMap)hDatosPantalla.get("filtro");
			// A missing filter is replaced by an empty map before the search.
			if (filtro == null)
			    filtro = new HashMap();
			
			List lBusquedas = fachadaBusq.getBusquedasConsoVincu(tipoOperacion,false,filtro, m_isu);
			
			//Recuperar BP
		    m_iip.getDatos().clear();
		    
		    Map hDatos = new HashMap();
		    
		    hDatos.put("lBusquedasParam", lBusquedas);
	        
	        // The result map holds only lBusquedasParam; the screen inputs are dropped.
	        m_iip.addDatos(hDatos);
		    
		} catch (Exception e) {
			myLog.error("procesarConsultaBP(). Excepción."+"\n hDatosPantalla:"+hDatosPantalla);			
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		
		return m_iip;
	}
	
	

	
	/**
	 * Recuperar las BP (CONSULTA_INFOBUSQPARAM)
	 * @return InfoProceso
	 */
	private InterfaceInfoProceso procesarConsultaInfoBuscParam() {
		
		Map hDatosPantalla = (HashMap) m_iip.getDatos(0);

		try {
		    String idBP = (String)hDatosPantalla.get("idBP");
			
			BusquedasParametrizadas fachadaBusq = new BusquedasParametrizadas();
						
			// Loads a single parameterised search by its idBP; the result map holds only
			// oInfoBusqParam.
			InfoBusqParam oInfoBusqParam = fachadaBusq.getRecercaParam(idBP,m_isu);
			
			//Recuperar BP
		    m_iip.getDatos().clear();
		    
		    Map hDatos = new HashMap();
		    
		    hDatos.put("oInfoBusqParam", oInfoBusqParam);
	        
	        m_iip.addDatos(hDatos);
		    
		} catch (Exception e) {
			myLog.error("procesarConsultaInfoBuscParam(). Excepción."+"\n hDatosPantalla:"+hDatosPantalla);			
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		
		return m_iip;
	}
	
	/**
	 * Recuperar los demandantes de una BP (CONSULTA_BUSQPARAM)
	 * @return InterfaceInfoProceso
	 * @throws Exception
	 */
	private InterfaceInfoProceso procesarConsultaDemandantesBP() throws Exception {
		
		EJBFachadaDemanda ejbFachadaDem = null;
		try {
		
			Map hDatosPantalla = (HashMap) m_iip.getDatos(0);
		    
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
		    
		    // listaPercod must be an ArrayList of person codes; the matching demands come back as
		    // a list.
		    List lInfoDems = ejbFachadaDem.consultarDardes((ArrayList)hDatosPantalla.get("listaPercod"), m_isu, m_iip.getModulo(), m_iip.getProceso());
		    
		    // The input map is reused: it is cleared, given the result, and added back after the
		    // data list is cleared. This works because the map is held in a local variable.
		    hDatosPantalla.clear();
		    hDatosPantalla.put("listaInfoDems", lInfoDems);
		    
		    m_iip.getDatos().clear();
		    m_iip.addDatos(hDatosPantalla);
		    
			
		} catch (Exception e) {
			myLog.error("procesarConsultaDemandantesBP(). Excepción."+"\n m_iip.getDatos(0):"+m_iip.getDatos(0));			
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			
		}finally {
			// Not guarded, so a failing remove() propagates to realizaAccion and is recorded there
			// as ERDEM0002.
			if (ejbFachadaDem != null) ejbFachadaDem.remove();
		}
		
		return m_iip;
	}	
		
	private InterfaceInfoProceso getDadesUsuariConexio(){
		Map retorno = new HashMap();
		try {
			// Reports whether the connected user is a tutor as TUTOR "S" or "N".
			if(m_isu.esTutor()){
				retorno.put("TUTOR", "S");
			}else{
				retorno.put("TUTOR", "N");
			}
			m_iip.getDatos().clear();
			m_iip.addDatos(retorno);
	
		}catch (Exception e) {
			// On failure only a log entry is written; the process data is left as it was and no
			// error code is added.
			myLog.error(this,e);
		}
		return m_iip;
	}
}

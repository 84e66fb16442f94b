package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoMantRegFact;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.zalritra.buscparam.accesoDatos.BusquedasParametrizadas;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.reglas.dem.UtilesServidorDemServ;
import net.zalritra.reglas.ofe.AuxiliaresOfe;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.dem.UtilesDem;
import net.util.ofe.UtilesOfe;

import org.apache.log4j.Logger;

/**
 * Clase base de los servicios que se registran sobre una o varias demandas.
 * Cada clase hija indica la acción, las pantallas y las comprobaciones propias del servicio,
 * y esta clase realiza la consulta de las demandas y el registro del servicio sobre ellas.
 */
public abstract class SrvServicio  implements InterfaceAcciones {

	/**
	 * The logger is named after the concrete subclass, so each service logs under its own
	 * category.
	 */
	Logger        myLog = Logger.getLogger(getClass());
	
	/**
	 *  Guardamos las interfaces directa y de sesión del usuario
	 */
	protected InterfaceInfoProceso m_iip = null;
	
	protected InterfaceSesionUsuario m_isu = null;
	
		
	/**
	 * Variable que guarda la información de invocación de ejecución
	 */
	protected SessionContext m_sc = null;
	
	/**
	 * Esta variable va a ser usada para asignarle el valor de verdadero o falso a las respuestas de las
	 * diferentes acciones a realizar
	 */
	protected boolean bRetorno = false;

	/**
	 *  Método en el cual, cada uno de los hijos devolverá la acción que debe comprobarse
	 *  para procesar el servicio.
	 *  
	 *  @return String cadena con la acción comprobada en la deteccion de la acción a realizar
	 */
	protected abstract String getComandoProcesarServicio();
	
	/**
	 * Función que controla si se validará la CA prestadora del servicio.
	 */
	protected abstract boolean getValidaCAPrestadoServicio();
	
	/**
	 * Hook called once after the consultation and again for each row before registering, always on
	 * that row's own copy.
	 */
	protected InfoSerRec completarDatosServicio(InfoSerRec oInfoSerRec) {
		return oInfoSerRec;
	}
	
	/**
	 *  Método en el cual, cada uno de los hijos devolvera el identificador de la pantalla 
	 *  a la que se vuelve cuando no se puede registrar el servicio.
 	 *  
	 *  @return String identificador de pantalla
	 */
	protected abstract String getPantallaIdentificacion();

	/**
	 *  
	 *  Método en el cual, cada uno de los hijos devolvera el identificador de la pantalla 
	 *  que se muestra tras registrar el servicio.
	 *
	 *  @return String
	 */
	protected abstract String getPantallaInformacion();	
	
	/**
	 * Método que devuelve la CA de Origen. Por defecto devuelve nulo.
	 */
	protected String getCAOrigen() {
		// Passed to realizarRegistroServicio for every row.
		return null;
	}
	
	/**
	 *  Método que indica si viene de la petición SEPE. Por defecto devuelve falso.
	 */
	protected boolean getPeticionSEPEe() {
		return false;
	}
		
	/**
	 *  Indica si el servicio debe vincular las demandas con una búsqueda parametrizada
	 */
	protected abstract boolean getHacerBusquedaParametrizada();
	
	protected abstract boolean getHayQueRegistrarFacturacion(); 
	
	/**
	 * Called for each row after a successful registration with the demand's current situation, the
	 * service code and the situation cause.
	 */
	protected abstract boolean getHayQueCambiarSituacion(String codCausa, String codSer, String codCausaSit) throws Exception; 
	
	/**
	 * The returned value is not used. Failures must be reported through m_iip's error map.
	 */
	protected InfoMantRegFact registrarFacturacion(Map mInfoDem,Map oInfoDemSal,Map oInfoSerRec) {
		return null;
	}
	/**
	 * The returned value is not used. The UserTransaction of the current row is passed as
	 * oSessionContext, and failures must be reported through m_iip's error map.
	 */
	protected InfoDem cambiarSituacionAdmDem(InfoDem oInfoDem,Map oInfoDemSal,InfoSerRec oInfoSerRec,Object oSessionContext) {
		if (myLog.isDebugEnabled()){myLog.debug("cambiarSituacionAdmDem de SrvServicio");}
		return null;
	}
	
	/**
	 * Values compared in this class: "3" uses the offer date, "4" skips the date checks, and "1"
	 * or "2" report ERDEM0393 when the demand did not exist on the date.
	 */
	protected abstract String getFaseServicio();
	
	/*
	 * Constructor que sera llamado por cada uno de los hijos y que asignara
	 * los objetos que seran usados por el resto de las llamadas
	 */
	public SrvServicio(InterfaceInfoProceso iip,InterfaceSesionUsuario isu) {
		//Asignamos los datos WEB
		m_iip = iip;
		
		//Asignamos la interfaz de sesion del usuario
		m_isu = isu;
		}// fin de Constructor
	
		
	/**
	 *  Método que va a tener las acciones de detectar si en la acción a realizar es el procesamiento del servicio
	 *  o la obtención de la entidad gestora
	 *  
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {

			// Operamos en función del comando
			String accion = m_iip.getClave();
			// Any other key returns m_iip unchanged. A null key throws and is reported as
			// ERDEM0002.
			if (accion.equals(getComandoProcesarServicio())) {
				return procesarServicio();
			} else if (accion.equals("OBTENER_EG")) {
				return procesarObtenerEG();
			}
			
	
		}catch (Exception e) {
			myLog.error(e+"realizaAccion(). Excepción." +
                    "\n m_iip.getClave():"+m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			
		}
		
		return m_iip;
	} //fin de realizaAccion
	
	/**
	 *  Consulta las demandas y, si no hay errores o se confirma un duplicado, registra el servicio
	 *  
	 *  @return InterfaceInfoProceso
	 */
	
	private InterfaceInfoProceso procesarServicio() {

		bRetorno = true;
		try {
			if (myLog.isDebugEnabled()) {myLog.debug("Entrada en Procesar Servicio");}
			if (false == bRetorno) {
				prepararTransferenciaConsulta();
			}
			else {
			    Map mDatos = (Map)m_iip.getDatos(0);
			    String duplicar = (String) mDatos.get("duplicar");
			    if (myLog.isDebugEnabled()){myLog.debug("duplicar:" + duplicar);}
			    // A present "duplicar" means the user has answered a duplicate confirmation. The
			    // lists from the first pass are already in the data map, so the consultation is
			    // skipped.
			    if (null != duplicar){
			        return procesarAlta();
			    } else {
                    // A false result covers rows without privileges, errors of the person lookup
                    // and exceptions. In all of them the flow returns to the identification screen.
                    bRetorno = consultaDemandas();
                    if (bRetorno) {
                        return procesarAlta();
                    } else {
                        myLog.warn("ERRORES AL CONSULTAR LAS DEMANDAS");
                        prepararTransferenciaConsulta();
                    }
                }
			}
		}catch (Exception e) {
			myLog.error(e+"procesarServicio(). Excepción." +
                    "\n m_iip.getDatos(0):"+m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			//Establecemos el retorno como falso para que vuelva a la invocación anterior
			bRetorno=false;
			
		}
		
	return m_iip;
	} // fin de la función procesarServicio
	
	/**
	 *  Implementa los mecanismos necesarios para llevar a cabo la consulta de las demandas
	 *  y la comprobación de si se les puede registrar el servicio
	 * @throws Exception
	 * @return boolean
	 *  
	 */
	private boolean consultaDemandas() throws Exception {
		
		if (myLog.isDebugEnabled()){myLog.debug("Actualizado MHP \n\n\n");}
		
		bRetorno = true;
		//Obtenemos los errores
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		EJBFachadaPersonaFisica ejbFachadaPfs=null;
		EJBFachadaDemanda ejbFachadaDem=null;
		try{
			Map mDatos = (Map)m_iip.getDatos(0);
			
			ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			
			InfoSerRec oInfoSerRec = (InfoSerRec)mDatos.get("infoSerRec");
			
			if(oInfoSerRec==null)
				oInfoSerRec = new InfoSerRec();
			
			List aInfoDemSal = (List) mDatos.get("aInfoDemSal");
			
			if (myLog.isDebugEnabled()){myLog.debug("Lista de Demandas"+aInfoDemSal);}
			
            ConsultasPfs consultasPfs = new ConsultasPfs();
            List aInfoPfs = consultasPfs.consultaPfsDiverses(m_iip,m_isu,(ArrayList)aInfoDemSal);
            
            if (myLog.isDebugEnabled()){myLog.debug("Lista de PFs"+aInfoPfs);}
            
            List aInfoDem = new ArrayList();
            InfoPfs oInfoPfs = null;
            InfoDem oInfoDem = null;
            
            List aInfoDemErr = new ArrayList();
            Map mInfoDemErr = null;
            
            // If the person lookup already reported errors, the input rows are used as the demand
            // list without consulting the demands.
            if(!m_iip.getMapaMsgErrores().isEmpty()){
            	aInfoDem = aInfoDemSal;
            	bRetorno = false;
            }
            else{
            	ArrayList alCons0 = new ArrayList();
            	InfoDem oInfoDem0 = new InfoDem();
	              
                // aInfoPfs, aInfoDemSal and the aInfoDem built here are read by the same index
                // later. This only holds if each input row adds exactly one demand, either the
                // merged map or the single result of consultarDardes.
                for(int j=0;j<aInfoPfs.size();j++){
                
                	oInfoPfs = (InfoPfs) aInfoPfs.get(j);
                	if(oInfoPfs != null && oInfoPfs.getAccesible() != true ){
                		// The clone of an empty InfoDem gives a fresh instance for each row.
                		// Person data is added after the input row, so it wins on shared keys.
                		oInfoDem = (InfoDem) oInfoDem0.clone();
                		oInfoDem.putAll((Map)aInfoDemSal.get(j));
                		oInfoDem.putAll(oInfoPfs);
                		aInfoDem.add(oInfoDem);
                	}else {
                	     	// A new one-element list per row, so each call consults a single
                	     	// demand.
                	     	ArrayList alCons = (ArrayList) DeepClone.clone(alCons0);
                    		alCons.add(aInfoDemSal.get(j));
                    		aInfoDem.addAll(ejbFachadaDem.consultarDardes(alCons,m_isu,m_iip.getModulo(),m_iip.getProceso()));
                    	}
                    }
            	
            if (myLog.isDebugEnabled()){myLog.debug("Lista de Dems"+aInfoDem);}
            
            UtilesServidorDem utilServDem = new UtilesServidorDem();
            
            InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
            
            InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
            
            Map mInfoDemSal = null;
            aInfoDemSal = new ArrayList();
            String mensaje = null;
            
            // Index i reads aInfoPfs and aInfoDem together, and each row with privileges appends
            // one entry to aInfoDemSal and one to aInfoDemErr. actualizaServicio later reads all
            // four lists by the same index.
            for (int i = 0; i < aInfoDem.size(); i++) {
                oInfoPfs = (InfoPfs) aInfoPfs.get(i);
    			oInfoDem = (InfoDem) aInfoDem.get(i);
    			mInfoDemSal = new HashMap();		
    			
    			mInfoDemErr = new HashMap();
    			
    			utilServDem.comprobacionesErrores(oInfoDem, oInfoError,oInfoAdvice, oInfoInfor, null, 
						m_iip.getModulo(),m_iip.getProceso(), m_iip.getClave());
    			
    			boolean tienePrivilegios = true;
    			// oInfoError is shared by every row and is not cleared inside this loop. Once
    			// ERADM0291 or ERDEM0367 is present, every later row also takes the no-privileges
    			// branch.
    			if(oInfoError!=null && (oInfoError.contieneError("ERADM0291") || oInfoError.contieneError("ERDEM0367"))){
    				tienePrivilegios = false;
    			}
    			
    			if(tienePrivilegios){
    			
    				String fechaInicio = (String) oInfoSerRec.get("CAM_DEM_FEC_INI_SER");
    				Fecha fFechaInicio = null;
    				
                	// Phase "3" is the offer, so the reference date is the offer date and not the
                	// service start date.
                	if(getFaseServicio().equals("3"))//Si es ofrecimiento entonces el campo consultar es la fecha de ofrecimiento de demanda
                	 fechaInicio = (String) oInfoSerRec.get("CAM_DEM_FEC_OFR");
    				
                	if(oInfoPfs != null && oInfoPfs.getExiste()){
                  
                		 if(oInfoPfs.getAccesible() != true ){
                     		mensaje = m_isu.getElemento("ERRORES", "ERPFS0267", "");
                			if (mensaje == null) {
                				mensaje = "PFS NO ACCESIBLE";
                			}
                			// The message marks the row as not registrable and ERROR keeps its
                			// code for aInfoDemErr.
                			mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
                			mInfoDemErr.put("ERROR","PFS_VVG_NO_VISIBLE");
                			
                		}else if(oInfoDem != null && oInfoDem.getExiste()){
                			// Checks run in this order: consultation errors, cancelled state "N",
                			// candidate state "O", and only then the dates. The first that matches
                			// sets the message.
                			if(!oInfoDem.getErrores().isEmpty()){
		        				mensaje = m_isu.getElemento("ERRORES", "ERDEM0002", "");
		        				mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
		        				mInfoDemErr.put("ERROR","ERDEM0002");
	                		} else if (oInfoDem.get("CAM_DEM_EST_DEM") != null && oInfoDem.get("CAM_DEM_EST_DEM").equals("N")) {
		        				mensaje = m_isu.getElemento("ERRORES", "ERDEM0078", "");
		        				if (mensaje == null) {
		        					mensaje = "DEM CANCELADA";
		        				}
		        				mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
		        				mInfoDemErr.put("ERROR","ERDEM0078");
		                    } else if (oInfoDem.get("CAM_DEM_EST_DEM") != null && oInfoDem.get("CAM_DEM_EST_DEM").equals("O")) {
		                    	mensaje = m_isu.getElemento("ERRORES", "ERDEM0064", "");
		        				if (mensaje == null) {
		        					mensaje = "DEM CANDIDATA";
		        				}
		        				mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
		        				mInfoDemErr.put("ERROR","ERDEM0064");
		                    } else {       
		        				// Phase "4" skips the date checks entirely.
		        				if (!getFaseServicio().equals("4")) {//En la fase 4 no se comprueba la fecha de inicio
		        					fechaInicio = null;
		        					if(getFaseServicio().equals("3"))//Si es ofrecimiento entonces el campo consultar es la fecha de ofrecimiento de demanda
		        					   fechaInicio = (String) oInfoSerRec.get("CAM_DEM_FEC_OFR");
		        					else
		        					   fechaInicio = (String) oInfoSerRec.get("CAM_DEM_FEC_INI_SER");
		        					
		        					Fecha fechaInicioHoras = new Fecha(fechaInicio);
		        					Fecha fechaSistema = new Fecha();
		        					// Both dates are moved to 23:59 so the comparison ignores the
		        					// time of day. A situation starting on the same day as the
		        					// service therefore does not count as later.
		        					fechaInicioHoras.ponerHoraMinuto(23,59);
		        					fechaSistema.ponerHoraMinuto(23,59);
		        					
		        					//Igualamos el historial de situacion administrativa con los datos de la demanda
		        					String tipoDoc = (String) oInfoDem.get("CAM_PFS_TIP_DOC");
	    							String numDoc = (String) oInfoDem.get("CAM_PFS_NUM_DOC");
	    							String letraDoc = (String) oInfoDem.get("CAM_PFS_LET_DOC");
		        					//Igualamos historial
		        					try{
		        						// A failure to align the history is only logged. The check
		        						// continues with whatever history is stored.
		        						ejbFachadaDem.igualarHistorial(tipoDoc, numDoc, letraDoc, "01", m_iip.getModulo(),m_iip.getProceso(),m_isu);
		        					}catch(Exception e){
		        						myLog.error("Error al igualar el historia de situ adm ",e);
		        					}
		        					
		        					// The history is requested up to today's date at 23:59.
		        					List histSitAdm = ejbFachadaDem.consultarHistorialSitAdministrativa(tipoDoc, numDoc, letraDoc, null, fechaSistema.fechaAString(), m_isu, m_iip.getModulo(),m_iip.getProceso());
		        					if (myLog.isDebugEnabled()){myLog.warn("Demanda"+oInfoDem);
		        											 myLog.warn("historiales de sit Adm de la demanda"+histSitAdm);}
		        					
		        					// With no history records, the start date of the demand's own
		        					// administrative situation is used instead.
		        					if(histSitAdm==null||histSitAdm.isEmpty()){
		        						boolean bError = false;
		        						//Demanda sin datos en el historico de situacion administrativa
		        						if(fechaInicio!=null){
		        							String fechaInicioSitAdm = (String) oInfoDem.get("CAM_DEM_FEC_INI_SAD");
		        							if(fechaInicioSitAdm!=null){
				        						Fecha fFechaInicioSitAdm = new Fecha(fechaInicioSitAdm);
				        						// A positive result is treated as the situation
				        						// starting after the reference date, meaning the
				        						// demand did not exist on the day of the service or
				        						// offer.
				        						if(fFechaInicioSitAdm.comparaFechas(fechaInicioHoras)>0){
				        							if(getFaseServicio().equals("3")){//Demanda no existía el día de ofrecimiento
				        							   mensaje = m_isu.getElemento("ERRORES", "ERDEM0392", "");
				        							   mInfoDemErr.put("ERROR","ERDEM0392");
				        							}else if(getFaseServicio().equals("2")||getFaseServicio().equals("1")){//Demanda no existía el día de inicio prestacion u oferta
				        							   mensaje = m_isu.getElemento("ERRORES", "ERDEM0393", "");
				        							   mInfoDemErr.put("ERROR","ERDEM0393");
				        							}
				        						    if(mensaje == null) {
				        						       mensaje = "LA DEMANDA NO EXISTÍA EN LA FECHA INDICADA";
				        						    }
				    		                        mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
				    		                        bError = true;
				        						}
				        					}
		        						}
		        						
	    		                        if(!bError){
			                            	String sitAdm = (String) oInfoDem.get("CAM_DEM_COD_SIT_ACT");
	    		                        }
		        					}else{
		        						//Comprobamos que la demanda existía en la fecha indicada
		        						if(histSitAdm!=null&&histSitAdm.size()>0){
		        							// The last history entry is taken as the situation in
		        							// force on the reference date, because the history was
		        							// requested up to today's date.
		        							Map ultRegHist = (Map) histSitAdm.get(histSitAdm.size()-1);
	        		        			
		        							if(fechaInicio!=null){
		        								String fechaInicioSitAdm = (String) ultRegHist.get("CAM_DEM_HIS_SIT_ADM_FEC_INI");
		        								if(fechaInicioSitAdm!=null){
				        							Fecha fFechaInicioSitAdm = new Fecha(fechaInicioSitAdm);
				        							if(fFechaInicioSitAdm.comparaFechas(fechaInicioHoras)>0){
				        								if(getFaseServicio().equals("3")){//Demanda no existía el día de ofrecimiento
					        								mensaje = m_isu.getElemento("ERRORES", "ERDEM0392", "");
					        								mInfoDemErr.put("ERROR","ERDEM0392");
				        								}else if(getFaseServicio().equals("2")||getFaseServicio().equals("1")){//Demanda no existía el día de inicio prestacion u oferta
	    													mensaje = m_isu.getElemento("ERRORES", "ERDEM0393", "");
	    													mInfoDemErr.put("ERROR","ERDEM0393");
				        								}
				        								if(mensaje == null) {
				        								    mensaje = "LA DEMANDA NO EXISTÍA EN LA FECHA INDICADA";
				        								}
	        		                        			mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
	        		                        			// This branch records the row and skips the CA
	        		                        			// check. The other failures above fall through to
	        		                        			// the CA check, which can overwrite their message
	        		                        			// and error code.
	        		                        			aInfoDemSal.add(mInfoDemSal);
	    		                						aInfoDemErr.add(mInfoDemErr);
	    		                						continue;
				        							}
		        								}
		        							}
	                                    
	                                    	//COMPROBAMOS EL CAU DESDE EL INICIO SIT ADM
	                                    	String fechaInicioCau = (String) oInfoDem.get("CAM_DEM_FEC_INI_CAU_SAD");
	                                    	Fecha fFechaCau = new Fecha(fechaInicioCau);
	                                    	if(fFechaCau.comparaFechas(fechaInicioHoras)<1){//on/antes fecha inicio
	                                    		String sitAdm = (String) oInfoDem.get("CAM_DEM_COD_SIT_ACT");
	                                    		if(sitAdm.equalsIgnoreCase("B")){
	                                    		}
	                                    	}
		        						}
		        					}
		        				}
	                		
	                		//Comprobamos si tiene q estar inscrito en la CA del registro
	                		if(!UtilesDem.esDemandaInscritaEnCA(oInfoDem,m_isu))
	                		{
	                			if (getValidaCAPrestadoServicio()) {
	                				
		                			// The system property takes precedence over the user's origin
		                			// community. The CA that provided the service is taken from
		                			// the last two characters of CAM_DEM_VIA_FIN_SER; a value
		                			// ending in "07" gives "07". A value shorter than two
		                			// characters throws, and the whole consultation ends with
		                			// ERDEM0002.
		                			String sCAOrigen = System.getProperty("sicas.codigo.comunidad");
		                			String sCAGestor = m_isu.getCodigoComunidadOrigen();
		                			String sViaFin = (String)oInfoSerRec.get("CAM_DEM_VIA_FIN_SER");
		                			String sCAPrestaServicio = null;
		                			if (null != sViaFin) {
		                				sCAPrestaServicio = sViaFin.substring(sViaFin.length() - 2);
		                			}
		                			
		                			// No error is raised when both the property and the user's
		                			// community are null. A null via gives a null CA, which never
		                			// matches a known origin.
		                			if ((sCAOrigen != null && !sCAOrigen.equalsIgnoreCase(sCAPrestaServicio)) ||
		                				(sCAOrigen == null && sCAGestor != null && !sCAGestor.equalsIgnoreCase(sCAPrestaServicio))) {
		                				
		                				mensaje = m_isu.getElemento("ERRORES", "ERDEM0281", "");
		                				if (mensaje == null) {
		                					mensaje = "LA CA DE REGISTRO NO HA PRESTADO EL SERVICIO";
		                				}
		                				mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
		                				mInfoDemErr.put("ERROR","ERDEM0281");
		                				
		                			}
	                				
	                			} else {
	                				
		                			mensaje = m_isu.getElemento("ERRORES", "ERDEM0224", "");
		                			if (mensaje == null) {
		                				mensaje = "DEM NO INSCRITO EN LA CA";
		                			}
		                			mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
		                			mInfoDemErr.put("ERROR","ERDEM0224");
	                			}
	                		}
	                		
		        		}
	                }else{
	                         mensaje = m_isu.getElemento("ERRORES", "ERDEM0081", "");
	                         if (mensaje == null) {
	                          mensaje = "DEM NO EXISTE";
	                         }
	                         mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
	                         mInfoDemErr.put("ERROR","ERDEM0081");
	                }
                }else{
                		mensaje = m_isu.getElemento("ERRORES", "ERPFS0048", "");
		                if (mensaje == null) {
		                 mensaje = "PFS NO EXISTE";
		                }
		                mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
		                mInfoDemErr.put("ERROR","ERPFS0048");
        		}
                
                aInfoDemSal.add(mInfoDemSal);
                
                aInfoDemErr.add(mInfoDemErr);
               
    			}else{
    				// A row without privileges adds only its error map and no entry to
    				// aInfoDemSal. aInfoDemSal is then shorter than aInfoDem, and the false result
    				// sends the flow back to the identification screen instead of the
    				// registration.
    				bRetorno=false;
    				if(oInfoError!=null &&
    				  (oInfoError.contieneError("ERADM0291"))){
    					mensaje = m_isu.getElemento("ERRORES", "ERADM0291", "");
		                if (mensaje == null) {
		                 mensaje = "NO TIENE PRIVILEGIOS";
		                }
		                mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
		                mInfoDemErr.put("ERROR","ERADM0291");
    				}else if(oInfoError!=null && oInfoError.contieneError("ERDEM0367")){
    					mensaje = m_isu.getElemento("ERRORES", "ERDEM0367", "");
		                if (mensaje == null) {
		                 mensaje = "NO TIENE PRIVILEGIOS PARA UN VALOR";
		                }
		                mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
		                mInfoDemErr.put("ERROR","ERDEM0367");
    				}
    				aInfoDemErr.add(mInfoDemErr);
    				
    			}
			}
            }
            
			Map mRespuesta = (Map)m_iip.getDatos(0);
			
			oInfoSerRec = completarDatosServicio(oInfoSerRec);

			mRespuesta.put("aInfoPfs",aInfoPfs);
			mRespuesta.put("aInfoDem",aInfoDem);
			mRespuesta.put("infoSerRec",oInfoSerRec);
			mRespuesta.put("aInfoDemSal",aInfoDemSal);
			mRespuesta.put("aInfoDemErr",aInfoDemErr);
			myLog.warn("aInfoDemErr : " +mInfoDemErr );
			
			m_iip.addDatos(mRespuesta);
			
		}catch (Exception e) {
			myLog.error(e+"consultaDemandas(). Excepción." +
                    "\n m_iip.getDatos(0):"+m_iip.getDatos(0));
			oInfoError.addError("ERDEM0002");
			//Establecemos el retorno como falso para que vuelva a la invocación anterior
			bRetorno=false;
			
		}finally{
			// Both facades are removed whatever the outcome, including after an exception.
			if(ejbFachadaPfs!=null)
				ejbFachadaPfs.remove();
			if(ejbFachadaDem!=null)
				ejbFachadaDem.remove();
		}
		return bRetorno;
	}
	
	/**
     * Cuando detectamos que se produce un cambio en la sit administrativa, con cau de baja, comprobamos el servicio
     * para establecer el error adecuado.
     * @param mInfoDemSal
     * @return
     */
    private Map tratarErroresBajaDemandante(Map mInfoDemSal) {
       
        String mensaje = null;
        if(getFaseServicio().equals("2")){
        	myLog.warn("El demandante estaba en baja para la fecha de inicio del servicio");
            mensaje = m_isu.getElemento("ERRORES", "ERDEM0372", "");
            if (mensaje == null) {
             mensaje = "DEM EN BAJA EN FECHA INICIO";
            }
            mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
        }else if(getFaseServicio().equals("3")){
        	mensaje = m_isu.getElemento("ERRORES", "ERDEM0391", "");
            if (mensaje == null) {
                mensaje = "DEM EN BAJA EN FECHA OFRECIMIENTO";
               }
            mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
        }
        return mInfoDemSal;
    }
    
    /**
     * Cuando detectamos que se produce un cambio en la sit administrativa, con cau de baja, comprobamos el servicio
     * para establecer el error adecuado.
     * @param mInfoDemSal
     * @return
     */
    private Map tratarErroresBajaDemandante(Map mInfoDemSal,Map mInfoDemErr) {
       
        String mensaje = null;
        if(getFaseServicio().equals("2")){
        	myLog.warn("El demandante estaba en baja para la fecha de inicio del servicio");
            mensaje = m_isu.getElemento("ERRORES", "ERDEM0372", "");
            if (mensaje == null) {
             mensaje = "DEM EN BAJA EN FECHA INICIO";
            }
            mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
            mInfoDemErr.put("ERROR","ERDEM0372");
        }else if(getFaseServicio().equals("3")){
        	mensaje = m_isu.getElemento("ERRORES", "ERDEM0391", "");
            if (mensaje == null) {
                mensaje = "DEM EN BAJA EN FECHA OFRECIMIENTO";
               }
            mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
            mInfoDemErr.put("ERROR","ERDEM0391");
        }
        
        return mInfoDemSal;
    }
	
	/**
	 *  Metodo que implementa los mecanismos necesarios para preparar el posicionamiento despues de haber realizado 
	 *  la consulta, para que pueda ser reubicado en el momento que se desee
	 *  
	 * @return boolean 
	 */
	private boolean prepararTransferenciaConsulta(){
		
		
			//Recuperamos los datos que transferiremos
			Map mDatos = (Map)m_iip.getDatos(0);
			
			//Ubicamos el siguiente módulo hacia el que será transferido el control
			//de ejecución y también la siguiente pantalla hacia la que se redirige
			mDatos.put("moduloDest","DEM");
			// Always sends the flow back to the identification screen. bRetorno becomes false only
			// when errors were recorded.
			mDatos.put("accionDest",getPantallaIdentificacion());
            
			m_iip.addDatos(mDatos);

			//Si se detectaron errores, establecemos el valor del retorno a false
			
			if(!m_iip.getMapaMsgErrores().isEmpty()){
                bRetorno = false;
            }
		   
		return bRetorno;
	}  //prepararTransferenciaConsulta
	
	/**
     *  Registra el servicio sobre las demandas consultadas, o continúa el registro de un duplicado
     *  
     *  @return InterfaceInfoProceso
     */
    
    private InterfaceInfoProceso procesarAlta() {

        bRetorno = true;
        try {
            if (myLog.isDebugEnabled()) {myLog.debug("Entrada en Procesar Alta");}
            Map mDatos = (Map)m_iip.getDatos(0);
            String duplicar = (String) mDatos.get("duplicar");
            if (myLog.isDebugEnabled()){myLog.debug("duplicar:" + duplicar);}
            if (null != duplicar){
                bRetorno = actualizaServicioContDup(duplicar);
            }else{
                bRetorno = actualizaServicio();
            }
            if (!bRetorno) {
                myLog.warn("ERROR AL ACTUALIZAR SERVICIO");
            } 
            // Runs whatever the outcome, and bRetorno decides between the information screen and
            // the identification screen.
            prepararTransferenciaAlta();
        }catch (Exception e) {
            myLog.error(e+"procesarAlta(). Excepción." +
                    "\n m_iip.getDatos(0):"+m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            //Establecemos el retorno como falso para que vuelva a la invocación anterior
            bRetorno=false;
            
        }
        
    return m_iip;
    } // fin de la función procesarAlta
    
    /**
     *  Implementa los mecanismos necesarios para llevar a cabo la actualización de las demandas
     * @return boolean
     *  
     */
    private boolean actualizaServicio() {
        
        
        if (myLog.isDebugEnabled()) {
            myLog.debug("Inicio: actualizaServicio");
        }
        
        bRetorno = true;
        //Obtenemos de nuevo las clases de servicio de componentes de negocio
        UtilesServidorDemServ utilServDemSer = new UtilesServidorDemServ();
        
        UtilesServidorDem utilesServidorDem = new UtilesServidorDem();
        
        
        //Obtenemos los errores
        InfoError oInfoError = m_iip.getMapaMsgErrores();
        UserTransaction ut = null;
        
        try{
            InitialContext context = new InitialContext();
            ut = (UserTransaction)context.lookup("javax.transaction.UserTransaction");
            
            //Obtenemos los datos de la web, tanto los mapas como las listas (demanda (aInfoDem))
            Map mDatos = (Map)m_iip.getDatos(0);
            
            if (myLog.isDebugEnabled()) {
                myLog.debug("Datos" + mDatos);
            }            
            
            InfoSerRec oInfoSerRec = (InfoSerRec)mDatos.get("infoSerRec");
                        
            List aInfoDemSal = (List)mDatos.get("aInfoDemSal");
            List aInfoDem = (ArrayList)mDatos.get("aInfoDem");
            List aInfoPfs = (ArrayList)mDatos.get("aInfoPfs");
            List aInfoDemErr = (List)mDatos.get("aInfoDemErr");
            
            String origenProceso = (String)mDatos.get("origenProceso");
            
            String sCAOrigen = getCAOrigen();
            boolean peticionSEPEe = getPeticionSEPEe();
            
            boolean isBP = false; 
            StringBuffer idBP = new StringBuffer(); 
            BusquedasParametrizadas fachadaBusq = null;
            
            //Comprobamos que la especialidad, familia y área son correctos
            bRetorno =UtilesDem.validaEspeFamAreaServ(m_iip, (String)oInfoSerRec.get("CAM_DEM_ESP"),(String)oInfoSerRec.get("CAM_DEM_ARE_CON_SER"),
                                         				  (String)oInfoSerRec.get("CAM_DEM_FAM_PRO_SER"),(String)oInfoSerRec.get("CAM_DEM_COD_SER"));
            if(!bRetorno)
            	oInfoSerRec.addError("ERDEM0454");
            			
            // The transaction is opened before the parametrized-search link so that the link is
            // committed or marked for rollback together with the validations above.
            if(ut!=null)
                ut.begin();
            
            if(getHacerBusquedaParametrizada()){
                 //Capturamos los parámetros de la búsqueda parametrizada
            	 fachadaBusq = new BusquedasParametrizadas();
                 // Only the presence of the "isBP" key matters here, not its value.
                 isBP = mDatos.get("isBP")!=null;
                 if(isBP&&bRetorno){
                     // The link succeeds only when the error map is still empty afterwards.
                     bRetorno = procesarVinculacionBP(fachadaBusq, idBP).getMapaMsgErrores().isEmpty();
                 }
            }
            
            boolean existeEmp = false;
            boolean existeOfe = false;
            
            // An empty employer code is treated as absent and not validated.
            if(((String)oInfoSerRec.get("CAM_DEM_EMP_SER") != null) && !"".equals((String)oInfoSerRec.get("CAM_DEM_EMP_SER"))){
            	existeEmp = UtilesServidorReglas.validaEmpresario(m_iip,(String)oInfoSerRec.get("CAM_DEM_EMP_SER")); 
            	if(!existeEmp) {
                	oInfoError.addError("EREPR0015");
                	oInfoSerRec.addError("EREPR0015");
                	bRetorno = false;
                }
            }
            
            // If any of the three offer fields is filled, the three are validated together as one
            // offer identifier, and then the offer must exist.
            if((((String)oInfoSerRec.get("CAM_OFE_COD_AUT") != null) && !"".equals((String)oInfoSerRec.get("CAM_OFE_COD_AUT"))) ||
            	(((String)oInfoSerRec.get("CAM_OFE_ANO_REG") != null) && !"".equals((String)oInfoSerRec.get("CAM_OFE_ANO_REG"))) ||
            	(((String)oInfoSerRec.get("CAM_OFE_NUM_SEC") != null) && !"".equals((String)oInfoSerRec.get("CAM_OFE_NUM_SEC")))){
        
            	if(!UtilesOfe.validaIdenOfer(m_iip,(String)oInfoSerRec.get("CAM_OFE_ANO_REG"),(String)oInfoSerRec.get("CAM_OFE_COD_AUT"),(String)oInfoSerRec.get("CAM_OFE_NUM_SEC"))){
                	oInfoError.addError("EROFE0009");
                	oInfoSerRec.addError("EROFE0009");
                	bRetorno = false;
            	}else{         	
            		existeOfe = AuxiliaresOfe.validaOferta(m_isu,m_iip,(String)oInfoSerRec.get("CAM_OFE_COD_AUT"),(String)oInfoSerRec.get("CAM_OFE_ANO_REG"),(String)oInfoSerRec.get("CAM_OFE_NUM_SEC"));
                	if(!existeOfe) {
           				oInfoError.addError("EROFE0056");
           				oInfoSerRec.addError("EROFE0056");
           				bRetorno = false;
           			}
            	}
            	
            }
            
            String codSer = (String)oInfoSerRec.get("CAM_DEM_COD_SER");
			
            InfoDem oInfoDem = new InfoDem();            
            
            // Each row starts from a deep copy of the request's service record. Changes made by
            // completarDatosServicio or by the registration do not reach the next row.
            InfoSerRec oInfoSerRec_dem_i = (InfoSerRec)DeepClone.clone(oInfoSerRec);
            
            if(bRetorno){
        			
        		// The transaction holding the search link is committed before the per-row loop.
        		// From here each row opens, commits or rolls back its own transaction, so one
        		// failing row does not undo the others.
        		if(utilesServidorDem.transaccionActiva(ut,oInfoError)){
                    ut.commit();
                }
                
                String idSer = null;
                String mensaje = null;
                
                List listaErr = null;
                
                for(int i=0;i<aInfoDem.size();i++){   
                	
                	oInfoSerRec_dem_i = (InfoSerRec)DeepClone.clone(oInfoSerRec);
                	
                	if (myLog.isDebugEnabled()) {
                        myLog.debug("oInfoSerRec_dem_i == " + oInfoSerRec_dem_i);
                    }
                	
                	Map mapaServicio = null;
                	
                	if(ut!=null)
            			ut.begin();
                
                	Map mInfoDem = (Map)aInfoDem.get(i);
                	Map mInfoDemSal = (Map)aInfoDemSal.get(i);
                	Map mInfoDemErr = (Map)aInfoDemErr.get(i);
                	
                    oInfoDem.put("CAM_PFS_TIP_DOC",mInfoDem.get("CAM_PFS_TIP_DOC"));
                    oInfoDem.put("CAM_PFS_LET_DOC",mInfoDem.get("CAM_PFS_LET_DOC"));
                    oInfoDem.put("CAM_PFS_NUM_DOC",mInfoDem.get("CAM_PFS_NUM_DOC"));
                    idSer = (String)oInfoSerRec_dem_i.get("CAM_DEM_IDE_SER");
                    // An empty service ID is stored as null.
                    if(idSer==null || idSer.equals(""))
                        oInfoSerRec_dem_i.put("CAM_DEM_IDE_SER",null);
                    oInfoSerRec_dem_i.put("CAM_PFS_COD",mInfoDem.get("CAM_PFS_COD"));
                    oInfoSerRec_dem_i.put("CAM_PFS_TIP_DOC",mInfoDem.get("CAM_PFS_TIP_DOC"));
                    oInfoSerRec_dem_i.put("CAM_PFS_LET_DOC",mInfoDem.get("CAM_PFS_LET_DOC"));
                    oInfoSerRec_dem_i.put("CAM_PFS_NUM_DOC",mInfoDem.get("CAM_PFS_NUM_DOC"));
                    
                    oInfoSerRec_dem_i = completarDatosServicio(oInfoSerRec_dem_i);
                	
                    //Comprobamos el estado de la demanda es correcto
					String estado = (String)mInfoDemSal.get("CAM_DEM_EXI_REG");
					
					if (myLog.isDebugEnabled()) {
                        myLog.debug("Estado:" + estado);
                    }
					// A non-empty CAM_DEM_EXI_REG is the mark left by consultaDemandas for a row
					// that must not be registered. Such rows only roll back their own transaction
					// and clear the errors, so a message written at consultation always means that
					// row is skipped.
					if(estado!=null&&!estado.equals("")){
						//Si la demanda tiene error no se registra el servicio: deshacemos la transaccion
						//y limpiamos los errores
                        if (utilesServidorDem.transaccionActiva(ut,oInfoError))
                            ut.rollback();
                        oInfoError.clear();
					}    
					else {
                        //Si estamos operando con duplicados que pueden añadir
                        //errores al mapa oInfoError. Limpiamos por completo el mapa
                        oInfoError.clear();
                        
                        String origenPro = null;
						// Any value of origenProceso is passed on as GESTION_SERVICIOS; without
						// one, null is passed.
						if(origenProceso!= null){
							origenPro = "GESTION_SERVICIOS";						
						}
                        
                        mapaServicio = utilServDemSer.realizarRegistroServicio(m_iip, oInfoError, m_isu, ut, oInfoDem, oInfoSerRec_dem_i, sCAOrigen, peticionSEPEe, origenPro);
                        // RESULTADO may be the confirmation text, Integer 1 for a failed
                        // registration, or anything else for success. equals is used so that the
                        // different types can be compared.
                        Object resultado = mapaServicio.get("RESULTADO");
                        
                        if (myLog.isDebugEnabled()) {
                            myLog.debug("ERROR mInfoDemErr: " + this.m_iip);
                        }
                        
                        listaErr = (List)m_iip.getMapaMsgErrores().get("CAM_ERR");
                        if(listaErr!=null&&!listaErr.isEmpty()){
                            mensaje = (String)listaErr.get(0);
                            // The full error entry goes to ERROR. The first 11 characters are
                            // dropped to keep the short text shown to the user, and entries
                            // shorter than 11 characters are kept whole.
                            if(mensaje!=null&&mensaje.length()>=11)
                                mensaje = mensaje.substring(11);
                            mInfoDemErr.put("ERROR",(String)listaErr.get(0));

                            if (myLog.isDebugEnabled()) {
                                myLog.debug("ERROR mInfoDemErr: " + (String)listaErr.get(0));
                            }
                        }
                        
                        //Comprobamos el resultado del proceso de registro del servicio
                        
                        if(resultado.equals("Pedir confirmacion duplicado")){
                            //Rellenamos los datos del mapa respuesta con los datos
                            //necesarios para continuar tras la confirmación del duplicado.
                            Map mRespuestaDup = (Map)m_iip.getDatos(0);
                         
                            mRespuestaDup.put("confirmacionDuplicado","S");
                            HashMap datosServicioDuplicado = (HashMap) mapaServicio.get("CONTINUACION_DUPLICADO");
                            mRespuestaDup.put("datosServicioDuplicado", datosServicioDuplicado);
                            mRespuestaDup.put("aInfoPfs",aInfoPfs);
                            mRespuestaDup.put("aInfoDem",aInfoDem);
                            mRespuestaDup.put("infoSerRec",oInfoSerRec_dem_i);
                            mRespuestaDup.put("aInfoDemSal",aInfoDemSal);
                            mRespuestaDup.put("aInfoDemErr",aInfoDemErr);
                            mRespuestaDup.put("indiceDuplicado",new Integer(i));
                            // Both keys hold the same value. actualizaServicioContDup unboxes both
                            // without a null check, so both must be present.
                            mRespuestaDup.put("busquedaParametrizada",new Boolean(isBP));
                            mRespuestaDup.put("isBP",new Boolean(isBP));
                            mRespuestaDup.put("idBP",idBP);
                        
                            m_iip.addDatos(mRespuestaDup);
                            if(ut!=null)
                                ut.rollback();
                            
                            return bRetorno;
                        }else if(getHacerBusquedaParametrizada()&&isBP&&!resultado.equals(new Integer(1))){
                            //Vinculamos a la demanda con su busqueda parametrizada
							//Rescatamos el codigo de la persona
							String perCod = (String)mInfoDem.get("CAM_PFS_COD");
							List lPerCod = new ArrayList();
							lPerCod.add(perCod);
						    String nPer = fachadaBusq.vincularDemandantes(idBP.toString(),lPerCod,m_isu);
							
							// A negative count from the link marks the whole row transaction for
							// rollback. A non-numeric value throws and ends the method with
							// ERDEM0002.
							if(new Integer(nPer).intValue()<0){
                                //Caso de que se produzca un error en la vinculacion
								//invalidando toda la transaccion y reflejando el error en el resultado del servicio.
								
								if(ut!=null)
	                                utilesServidorDem.marcaParaRollback(ut,oInfoError);
								//Obtenemos el error en el formato corto para reflejar el mensaje
	                            listaErr = (List)oInfoError.get("CAM_ERR");
	                            mensaje = null;
	                            if(listaErr!=null&&!listaErr.isEmpty()){
	                                mensaje = (String)listaErr.get(0);
	                                if(mensaje!=null&&mensaje.length()>=11)
	                                    mensaje = mensaje.substring(11);
	                            }else{
	                                mensaje = m_isu.getElemento("ERRORES", "ERDEM0261", "");
	                            }
	                            if(mensaje == null) {
	                                mensaje = "NO SE PUDO VINCULAR DEM A BUSQUEDA PARAMETRIZADA";
	                            }
	                            mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
							}else{
							     mensaje = m_isu.getElemento("ERRORES", "IRDEM0066", "");
	                             if (mensaje == null) {
	                              mensaje = "EXITO EN REGISTRO DE SERVICIO";
	                             }
	                             mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
	                             mInfoDemSal.put("CAM_DEM_EST_REG","S");
	                             if(utilesServidorDem.transaccionActiva(ut,oInfoError)){
	                                 ut.commit();
	                             }
							}
                        }else if(resultado.equals(new Integer(1))){
							//Caso de que el registro del servicio haya dado un error avisamos
							//de esta situación
                             listaErr = (List)m_iip.getMapaMsgErrores().get("CAM_ERR");
                             mensaje = null;
                             if(listaErr!=null&&!listaErr.isEmpty()){
                                 mensaje = (String)listaErr.get(0);
                                 if(mensaje!=null&&mensaje.length()>=11)
                                     mensaje = mensaje.substring(11);
                             }else{
                                 mensaje = m_isu.getElemento("ERRORES", "ERDEM0261", "");
                             }
                             if(mensaje == null) {
                                 mensaje = "NO SE PUDO REGISTRAR SERVICIO A DEM";
                             }
                             mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
                             if(ut!=null)
                                 utilesServidorDem.marcaParaRollback(ut,oInfoError);
						}else{
						     if (myLog.isDebugEnabled()) {
						       myLog.debug("El caso de uso ya debe haber insertado el nuevo servicio o cargado sobre otro" + oInfoSerRec_dem_i);
						     }
						     mensaje = m_isu.getElemento("ERRORES", "IRDEM0066", "");
			                 if (mensaje == null) {
			                  mensaje = "EXITO EN REGISTRO DE SERVICIO";
			                 }
			                 mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
			                 mInfoDemSal.put("CAM_DEM_EST_REG","S");
			                 //Si el registro devuelve información adicional se informa por el informativo
			                 String info = (String)mapaServicio.get("INFO");
			                 if (null != info) {
			                     ArrayList valors = new ArrayList();
			                     valors.add(info);
			                     m_iip.getMapaMsgInformativos().addError("IRDEM0108", valors);
			                 }
			                 
			                 //Registramos el cambio de situacion administrativa si el servicio lo requiere
			                 String codCausa = (String) mInfoDem.get("CAM_DEM_COD_SIT_ACT");
			                 String codCausaSit = (String) mInfoDem.get("CAM_DEM_CAU_SIT_ACT");
			                 // The situation change runs before billing. Billing only runs when
			                 // the situation change left no errors, and the commit below happens
			                 // only when both steps are error-free.
			                 if (getHayQueCambiarSituacion(codCausa, codSer,codCausaSit)) {
			                     cambiarSituacionAdmDem((InfoDem)mInfoDem,mInfoDemSal,oInfoSerRec_dem_i,ut);
			                     oInfoError = m_iip.getMapaMsgErrores();
			                     if (myLog.isDebugEnabled()){myLog.debug("Errores despues de cambiarSituacionAdmDem"+oInfoError);}
			                     if(oInfoError!=null&&!oInfoError.isEmpty()){
			                         //Obtenemos el error en el formato corto para reflejar el mensaje
			                         listaErr = (List)oInfoError.get("CAM_ERR");
			                         mensaje = null;
			                         if(listaErr!=null&&!listaErr.isEmpty()){
			                             mensaje = (String)listaErr.get(0);
			                             if(mensaje!=null&&mensaje.length()>=11)
			                                 mensaje = mensaje.substring(11);
			                         }
			                         if(mensaje == null) {
			                             mensaje = "NO SE PUDO CAMBIAR LA SITUACIÓN ADMINISTRATIVA";
			                         }
			                         mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
			                         mInfoDemSal.put("CAM_DEM_EST_REG",null);
			                         if(ut!=null)
			                             utilesServidorDem.marcaParaRollback(ut,oInfoError);
			                     }
			                 }
			                 
			                 // The map is read again because the situation change and billing
			                 // report their failures only through m_iip's error map; their return
			                 // values are not used.
			                 oInfoError = m_iip.getMapaMsgErrores();
			                 
			                 if(oInfoError==null || oInfoError.isEmpty()){
			                     //Comprobamos si es necesario realizar acciones sobre la facturación
			                     if(getHayQueRegistrarFacturacion()){
			                         
			                         registrarFacturacion(mInfoDem,mInfoDemSal,oInfoSerRec_dem_i);
			                         oInfoError = m_iip.getMapaMsgErrores();
			                         if (myLog.isDebugEnabled()){myLog.debug("Errores despues de registrarFacturacion"+oInfoError);}
			                         if(oInfoError!=null&&!oInfoError.isEmpty()){
			                             //Obtenemos el error en el formato corto para reflejar el mensaje
			                             listaErr = (List)oInfoError.get("CAM_ERR");
			                             mensaje = null;
			                             if(listaErr!=null&&!listaErr.isEmpty()){
			                                 mensaje = (String)listaErr.get(0);
			                                 if(mensaje!=null&&mensaje.length()>=11)
			                                     mensaje = mensaje.substring(11);
			                             }
			                             if(mensaje == null) {
			                                 mensaje = "NO SE PUDO REGISTRAR LA FACTURACIÓN";
			                             }
			                             mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);       
			                             mInfoDemSal.put("CAM_DEM_EST_REG",null);
			                         }
			                     }
			                     
			                     if(utilesServidorDem.transaccionActiva(ut,oInfoError)){
			                         ut.commit();
			                     }
			                 }
						}
						//FIN de comprobacion del resultado del registro del servicio 
						
	                    //Se indica que se procesa una demanda para la siguiente
	                    //unicamente si el numero de demandas es mayor que uno
	                    if(aInfoDem.size()>1)
	                        oInfoSerRec_dem_i.put("CAM_DEM_IDE_SER",null);
	                    
	                    //Limpiamos los errores tras la inserción de la demanda
	                    oInfoError.clear();
	                    oInfoSerRec_dem_i.getErrores().clear();
					}
                }//For
            }else{
                // No row is registered when validation failed, and the transaction opened above is
                // marked for rollback.
                if(ut!=null)
                    utilesServidorDem.marcaParaRollback(ut,oInfoError);
            }
            
            String errores_iguales="N";
            // For service "175", errores_iguales is "S" only when every row has the same non-null
            // ERROR code. For example, three rows all with ERDEM0081 give "S", while one different
            // or missing code gives "N". The lists must have the same size for the check to run.
            if(codSer!=null && codSer.equals("175") && //Comprobación actualización
            		aInfoDemErr!=null && aInfoDem!=null && aInfoDemErr.size()==aInfoDem.size()){
            	boolean iguales = false;
            	Map mInfoDemErr_0 = (Map)aInfoDemErr.get(0);
            	String sComparo = (String)mInfoDemErr_0.get("ERROR");
            	if(sComparo!=null){            		
            		for(int i=0; i < aInfoDemErr.size(); i++){
            			 Map mInfoDemErr_i = (Map) aInfoDemErr.get(i);
            			 String error_i = (String) mInfoDemErr_i.get("ERROR");
            			 if(sComparo!=null && error_i!=null && error_i.equals(sComparo)){
            				 iguales=true;
            			 }else{
            				 iguales=false;
            				 break;
            			 }
            		}
            	}
            	if(iguales)
            		errores_iguales="S";
            }
			
            
            Map mRespuesta = (Map)m_iip.getDatos(0);
            mRespuesta.put("aInfoPfs",aInfoPfs);
            mRespuesta.put("aInfoDem",aInfoDem);
            mRespuesta.put("infoSerRec",oInfoSerRec_dem_i);
            mRespuesta.put("aInfoDemSal",aInfoDemSal);
            mRespuesta.put("aInfoDemErr",aInfoDemErr);
            mRespuesta.put("errores_iguales",errores_iguales);
            m_iip.addDatos(mRespuesta);
            
        }catch (Exception e) {
            myLog.error(e+"actualizaServicio(). Excepción." +
                    "\n m_iip.getDatos(0):"+m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            //Establecemos el retorno como falso para que vuelva a la invocación anterior
            bRetorno=false;
            // Any exception marks the current transaction for rollback, whether it is the one for
            // the search link or a row's.
            if(ut!=null)
                utilesServidorDem.marcaParaRollback(ut,oInfoError);
            e.printStackTrace();
        
        }
        
        if (myLog.isDebugEnabled()) {
            myLog.debug("Fin: actualizaServicio" + m_iip.getDatos(0));
        }
        
    return bRetorno;
    }
    
    /**
     *  Metodo que implementa los mecanismos necesarios para preparar el posicionamiento despues de haber realizado 
     *  el alta, para que pueda ser reubicado en el momento que se desee
     *  
     * @return boolean 
     */
    private boolean prepararTransferenciaAlta(){
        
        if (myLog.isDebugEnabled()) {
            myLog.debug("Preparar transferencia ALTA");
        }
        
        if (myLog.isDebugEnabled()) {
            myLog.debug("Retorno: " + bRetorno);
        }

        try {
	        //Recuperamos los datos que transferiremos
	        Map mDatos = (Map)m_iip.getDatos(0);
	        
	        //Ubicamos el siguiente módulo hacia el que será transferido el control
	        //de ejecución y también la siguiente pantalla hacia la que se redirige
	        if(bRetorno) {
	            mDatos.put("moduloDest","DEM");
	            mDatos.put("accionDest", getPantallaInformacion());
	        } else {			
	            mDatos.put("moduloDest","DEM");
	            mDatos.put("accionDest",getPantallaIdentificacion());
	            bRetorno=false;		
	        }
			
	        m_iip.addDatos(mDatos);
	        
        } catch (Exception e) {
        	Map mDatos = (HashMap)m_iip.getDatos(0);
            myLog.error(e+"prepararTransferenciaAlta(). Excepción." +
                    "\n mDatos:"+mDatos);
            mDatos.put("moduloDest","DEM");
            mDatos.put("accionDest",getPantallaIdentificacion());
            bRetorno=false;		
        }

    return bRetorno;
    }
    
    /**
     *  Continúa el registro del servicio sobre una demanda tras la confirmación de un duplicado
     * @return boolean
     *  
     */
    private boolean actualizaServicioContDup(String duplicar) {
        
        if (myLog.isDebugEnabled()) {
            myLog.debug("Inicio: actualizaServicioContDup");
        }
        
        bRetorno = true;
        //Obtenemos de nuevo las clases de servicio de componentes de negocio
        UtilesServidorDemServ utilServDemSer = new UtilesServidorDemServ();
        
        UtilesServidorDem utilesServidorDem = new UtilesServidorDem();
        
        
        //Obtenemos los errores
        InfoError oInfoError = m_iip.getMapaMsgErrores();
        UserTransaction ut = null;
        
        try{
            //Obtenemos los datos de la web, tanto los mapas como las listas (demanda (aInfoDem))
            Map mDatos = (Map)m_iip.getDatos(0);
            
            if (myLog.isDebugEnabled()) {
                myLog.debug("Datos" + mDatos);
            }            
            
            InfoSerRec oInfoSerRec = (InfoSerRec)mDatos.get("infoSerRec");
                        
            List aInfoDemSal = (List)mDatos.get("aInfoDemSal");
            List aInfoDem = (ArrayList)mDatos.get("aInfoDem");
            List aInfoPfs = (ArrayList)mDatos.get("aInfoPfs");
            List aInfoDemErr = (ArrayList)mDatos.get("aInfoDemErr");
            
            InitialContext context = new InitialContext();
            ut = (UserTransaction)context.lookup("javax.transaction.UserTransaction");
            if(ut!=null)
            	ut.begin();
            
			// These values come from the map saved when the confirmation was requested. A missing
			// key throws while unboxing and ends in the catch with ERDEM0002.
			boolean busquedaParametrizada = ((Boolean) mDatos.get("busquedaParametrizada")).booleanValue();
			boolean isBP = ((Boolean) mDatos.get("isBP")).booleanValue();
			StringBuffer idBP = (StringBuffer) mDatos.get("idBP");
			BusquedasParametrizadas fachadaBusq = null;
			
			InfoDem oInfoDem = new InfoDem();
			Map mapaServicio = null;
			
			// The continuation handles a single demand, the entry of the saved lists that asked
			// for the confirmation.
			int indiceDuplicado = ((Integer) mDatos.get("indiceDuplicado")).intValue();
			Map mInfoDem = (Map)aInfoDem.get(indiceDuplicado);
			Map mInfoDemSal = (Map)aInfoDemSal.get(indiceDuplicado);
			Map mInfoDemErr = (Map)aInfoDemErr.get(indiceDuplicado);
			if(mInfoDemErr == null)
				mInfoDemErr = new HashMap();
			
			String mensaje = null;
			List listaErr = null;
			
			
			// These are the values that realizarRegistroServicio returned under
			// CONTINUACION_DUPLICADO in the first pass. Without that map the method fails with
			// ERDEM0002.
			HashMap datosServicioDuplicado = (HashMap) mDatos.get("datosServicioDuplicado");
			String tipoActualizacion = (String) datosServicioDuplicado.get("tipoActualizacion");
            oInfoDem = (InfoDem) datosServicioDuplicado.get("infoDem");
            oInfoSerRec = (InfoSerRec) datosServicioDuplicado.get("infoSerRec");
            ArrayList serviciosConsultados = (ArrayList) datosServicioDuplicado.get("aServiciosConsultados");
            String fechaRegServRec = (String) datosServicioDuplicado.get("fechaFinServRec");
            String fechaActual = (String) datosServicioDuplicado.get("oFechaActualS");
            String faseServicio = (String) datosServicioDuplicado.get("faseServicio");
            Boolean cargadoNoIniciado = (Boolean) datosServicioDuplicado.get("cargadoNoIniciado");
            String indiceCargado = (String) datosServicioDuplicado.get("indiceCargado");
            InfoSerRec serveiCarrega = (InfoSerRec) datosServicioDuplicado.get("serveiCarga");
            
            mapaServicio = utilServDemSer.realizarRegistroServicioContDup(m_iip, oInfoError, m_isu, ut, oInfoDem, oInfoSerRec, tipoActualizacion, serviciosConsultados, fechaRegServRec, fechaActual, faseServicio, cargadoNoIniciado, indiceCargado, duplicar, serveiCarrega);
			
			// In this step RESULTADO is read as a String and failure is "Error" in any letter
			// case, unlike the Integer 1 used in the first pass. A non-String value throws, and
			// the method ends with ERDEM0002.
			String resultado = (String)mapaServicio.get("RESULTADO");
            
			//Vemos si hemos de vincular dicha demanda a su búsqueda parametrizada				
			if(busquedaParametrizada&&isBP && !resultado.equalsIgnoreCase("Error")){
			//Vinculamos a la demanda con su busqueda parametrizada										
				String perCod = (String)mInfoDem.get("CAM_PFS_COD");
				List lPerCod = new ArrayList();
				lPerCod.add(perCod);
				// The facade is created here only when a link is actually needed.
				if(fachadaBusq == null)
					fachadaBusq = new BusquedasParametrizadas();
				String nPer = fachadaBusq.vincularDemandantes(idBP.toString(),lPerCod,m_isu);
					
				if(new Integer(nPer).intValue()<0){
					//Caso de que se produzca un error en la vinculacion
					//invalidando toda la transaccion y reflejando el error en el resultado del servicio.					
					if(ut!=null)
						utilesServidorDem.marcaParaRollback(ut,oInfoError);
					//Obtenemos el error en el formato corto para reflejar el mensaje
	                listaErr = (List)oInfoError.get("CAM_ERR");
	                mensaje = null;
	                if(listaErr!=null&&!listaErr.isEmpty()){
	                    mensaje = (String)listaErr.get(0);
	                    if(mensaje!=null&&mensaje.length()>=11)
	                        mensaje = mensaje.substring(11);
	                }else{
	                    mensaje = m_isu.getElemento("ERRORES", "ERDEM0261", "");
	                    mInfoDemErr.put("ERROR","ERDEM0261");
	                }
	                if(mensaje == null) {
	                    mensaje = "NO SE PUDO VINCULAR DEM A BUSQUEDA PARAMETRIZADA";
	                }
	                mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
				}else{
					mensaje = m_isu.getElemento("ERRORES", "IRDEM0066", "");
	                if (mensaje == null) {
	                 mensaje = "EXITO EN REGISTRO DE SERVICIO";
	                }
	                mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
	                mInfoDemErr.put("ERROR","IRDEM0066");
	                mInfoDemSal.put("CAM_DEM_EST_REG","S");
	                if(utilesServidorDem.transaccionActiva(ut,oInfoError)){
	                    ut.commit();
	                }
				}
			}else if(resultado.equalsIgnoreCase("Error")){		
				listaErr = (List)m_iip.getMapaMsgErrores().get("CAM_ERR");
				mensaje = null;
				if(listaErr!=null&&!listaErr.isEmpty()){
					mensaje = (String)listaErr.get(0);
					if(mensaje!=null&&mensaje.length()>=11)
						mensaje = mensaje.substring(11);
					mInfoDemErr.put("ERROR",(String)listaErr.get(0));
					if (myLog.isDebugEnabled()) {myLog.debug("Obtenemos ERRORES mInfoDemErr: "+mInfoDemErr.toString());}
				}else{
	                mensaje = m_isu.getElemento("ERRORES", "ERDEM0261", "");
	                mInfoDemErr.put("ERROR","ERDEM0261");
	            }
	            if(mensaje == null) {
	                mensaje = "NO SE PUDO REGISTRAR SERVICIO A DEM";
	            }
	            mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
	            if(ut!=null)
	            	utilesServidorDem.marcaParaRollback(ut,oInfoError);
			}else{										
	                     if (myLog.isDebugEnabled()) {
	                       myLog.debug("El caso de uso ya debe haber insertado el nuevo servicio o cargado sobre otro" + oInfoSerRec);
					 	 }											
	                     mensaje = m_isu.getElemento("ERRORES", "IRDEM0066", "");
	                     if (mensaje == null) {
	                      mensaje = "EXITO EN REGISTRO DE SERVICIO";
	                     }
	                     mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
	                     mInfoDemErr.put("ERROR","IRDEM0066");
	                     mInfoDemSal.put("CAM_DEM_EST_REG","S");
	                                                            
	                     String codSer = (String)oInfoSerRec.get("CAM_DEM_COD_SER");
	                     String codCausa = (String) mInfoDem.get("CAM_DEM_COD_SIT_ACT");
	                     String codCausaSit = (String) mInfoDem.get("CAM_DEM_CAU_SIT_ACT");
	                     if (getHayQueCambiarSituacion(codCausa, codSer,codCausaSit)) {
	                         cambiarSituacionAdmDem((InfoDem)mInfoDem,mInfoDemSal,oInfoSerRec,ut);
	                         oInfoError = m_iip.getMapaMsgErrores();
	                         if (myLog.isDebugEnabled()){myLog.debug("Errores despues de cambiarSituacionAdmDem"+oInfoError);}
	                         if(oInfoError!=null&&!oInfoError.isEmpty()){
                                 listaErr = (List)oInfoError.get("CAM_ERR");
                                 mensaje = null;
                                 if(listaErr!=null&&!listaErr.isEmpty()){
                                     mensaje = (String)listaErr.get(0);
                                     if(mensaje!=null&&mensaje.length()>=11)
                                         mensaje = mensaje.substring(11);
                                 }
                                 if(mensaje == null) {
                                     mensaje = "NO SE PUDO CAMBIAR LA SITUACIÓN ADMINISTRATIVA";
                                 }
                                 mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
                                 mInfoDemSal.put("CAM_DEM_EST_REG",null);
                                 if(ut!=null)
                                     utilesServidorDem.marcaParaRollback(ut,oInfoError);
	                    	}
	                     }
	                    		
	                    oInfoError = m_iip.getMapaMsgErrores();
	        							
	                    if(oInfoError==null || oInfoError.isEmpty()){
		                        //Comprobamos si es necesario realizar acciones sobre la facturación
		                        if(getHayQueRegistrarFacturacion()){
		                            
		                            registrarFacturacion(mInfoDem,mInfoDemSal,oInfoSerRec);
		                                    oInfoError = m_iip.getMapaMsgErrores();
		                                    if (myLog.isDebugEnabled()){myLog.debug("Errores despues de registrarFacturacion"+oInfoError);}
		                                    if(oInfoError!=null&&!oInfoError.isEmpty()){
		                                        //Obtenemos el error en el formato corto para reflejar el mensaje
		                                        listaErr = (List)oInfoError.get("CAM_ERR");
		                                        mensaje = null;
		                                        if(listaErr!=null&&!listaErr.isEmpty()){
		                                            mensaje = (String)listaErr.get(0);
		                                            if(mensaje!=null&&mensaje.length()>=11)
		                                                mensaje = mensaje.substring(11);
		                                        }
		                                        if(mensaje == null) {
		                                        	mensaje = "NO SE PUDO REGISTRAR LA FACTURACIÓN";
		                                        }
		                                        mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);      
		                                        mInfoDemSal.put("CAM_DEM_EST_REG",null);
		                                    }
		                            }
		                    	if(utilesServidorDem.transaccionActiva(ut,oInfoError)){
		                    		ut.commit();}
	                    	}
					}
            
            // Errors are cleared so the screen shows the result of this demand only through
            // aInfoDemSal and aInfoDemErr.
            oInfoError.clear();
            
            aInfoDemErr.set(indiceDuplicado, mInfoDemErr);
			
            Map mRespuesta = (Map)m_iip.getDatos(0);
            mRespuesta.put("aInfoPfs",aInfoPfs);
            mRespuesta.put("aInfoDem",aInfoDem);
            mRespuesta.put("infoSerRec",oInfoSerRec);
            mRespuesta.put("aInfoDemSal",aInfoDemSal);
            mRespuesta.put("mInfoDemErr",mInfoDemErr);
            mRespuesta.put("aInfoDemErr",aInfoDemErr);
            // procesarServicio only checks whether "duplicar" is null. "N" still counts as
            // present, so while it stays in the map a new request goes straight to registration
            // without consulting again.
            mRespuesta.put("duplicar","N");
            m_iip.addDatos(mRespuesta);
            
        }catch (Exception e) {
            myLog.error(e+"actualizaServicioContDup(String duplicar). Excepción." +
                    "\n m_iip.getDatos(0):"+m_iip.getDatos(0) +
                    "\n duplicar:" +duplicar );
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            //Establecemos el retorno como falso para que vuelva a la invocación anterior
            bRetorno=false;
            if(ut!=null)
                utilesServidorDem.marcaParaRollback(ut,oInfoError);
            e.printStackTrace();
        
        }
        
        if (myLog.isDebugEnabled()) {
            myLog.debug("Fin: actualizaServicioContDup" + m_iip.getDatos(0));
        }
        
    return bRetorno;
    }
	
	/**
	 *  Procesamos la acción especifica de hacer la vinculación con búsquedas parametrizadas.
	 *  El proceso se lleva a cabo a través de las buquedas parametrizadas.
	 *   
	 * @param fachadaBusq
	 * @param idBP
	 * @return
	 */
	private InterfaceInfoProceso procesarVinculacionBP(BusquedasParametrizadas fachadaBusq, StringBuffer idBP){
		
		Map mDatos = (Map)m_iip.getDatos(0);
		
		try{
					
			Map mDatosPantalla = (Map)mDatos.get("mInfo");
			
			String idCodOpe = (String)mDatosPantalla.get("codOpe");
			String tipOpe = (String)mDatosPantalla.get("tipOpe");
			// The identifier is appended to the caller's buffer, which is then used to link each
			// demand after registration. A buffer that is not empty would be concatenated with the
			// new value.
			idBP.append((String)mDatosPantalla.get("idBP"));
			
			//Intentamos insertar la relación con su identificador de búsqueda parametrizada;
			//si no se inserta se modifica la vinculación
			
			String res = fachadaBusq.vincularBusquedaParametrizada(idBP.toString(),tipOpe,idCodOpe,m_isu);
			
			// A null from the insert means the link already exists, so the link is modified
			// instead.
			if(res==null)
				res = fachadaBusq.modificarVinculacion(idBP.toString(),tipOpe,idCodOpe,m_isu);
			
			// A negative count is a failed link. A null or non-numeric result throws here and also
			// ends with ERDEM0260.
			if(new Integer(res).intValue()<0)
				m_iip.getMapaMsgErrores().addError("ERDEM0260");
			
		}catch(Exception e){
			myLog.error(e+"procesarVinculacionBP(BusquedasParametrizadas fachadaBusq, StringBuffer idBP). Excepción." +
                    "\n mDatos:" + mDatos+
                    "\n idBP:" + idBP);
			m_iip.getMapaMsgErrores().addError("ERDEM0260");
			//Establecemos el retorno como falso para que vuelva a la invocación anterior
			bRetorno=false;
		}
		
	return m_iip;
	} //procesarVinculacionBP
    
    /**
     *  Obtiene el código y la dirección de la entidad gestora del usuario
     *  y los devuelve en los datos del proceso.
     */
     private InterfaceInfoProceso procesarObtenerEG() {

        try {
            if (myLog.isDebugEnabled()) {myLog.debug("Entrada en Procesar Obtener EG");}
            
                Map mDatos = (HashMap)m_iip.getDatos(0);
                
                String idEG = m_isu.getIdEntidadGestora(); 
                Entidades entidades = new Entidades();
                String codigoEG =entidades.obtenerCodigoEntidadGestora(idEG);
                Map mDireccionEG = entidades.obtenerDireccionEG(idEG);
                // The manager code is added to the address map itself, which is returned under
                // "entidad".
                mDireccionEG.put("CAM_SEG_ETG_COD",codigoEG);
                
                mDatos.put("entidad",mDireccionEG);
                
                m_iip.addDatos(mDatos);
                    
                
        }catch (Exception e) {
            myLog.error(e+"procesarObtenerEG(). Excepción." +
                    "\n m_iip.getDatos(0):"+m_iip.getDatos(0)+
                    "\n m_isu.getIdEntidadGestora():"+m_isu.getIdEntidadGestora());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        
    return m_iip;
    } // procesarObtenerEG      
    
    /**
     *  Se encarga de realizar el envio de un mensaje a la agenda
     *  de la entidad gestora del usuario
     *  
     * @param oInfoDem infoDem de tipo Map con la información necesaria
     * para ejecutar el procedimiento
     */
    protected void enviarMensajeAgenda(InfoDem oInfoDem){
        //Ubicamos el identificador de la entidad gestora
        
		String idEG = m_isu.getIdEntidadGestora();
		
		//Creamos el array con la entidad destino a la que queremos enviar el mensaje
		ArrayList aEG = new ArrayList();
		aEG.add(idEG);
            
        //Creamos la instancia a la clase de utiles de la agenda de la demanda
		UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
        
        //Creamos el map con los datos del mensaje
		HashMap hDatosMensaje = new HashMap();
		
		//Identificador de la demanda a partir del documento de la persona
		String tipoDoc = (String) oInfoDem.get("CAM_PFS_TIP_DOC");
		String numDoc = (String) oInfoDem.get("CAM_PFS_NUM_DOC");
		String letraDoc = (String) oInfoDem.get("CAM_PFS_LET_DOC");
		
		// The demand identifier joins the three document parts with "-". For example, "D", "123"
		// and "X" give "D-123-X".
		String idDem = tipoDoc + "-" + numDoc + "-" + letraDoc;
		hDatosMensaje.put("CAM_DEM_IDE_DEM",idDem);
		
		//Acción que origina el mensaje
		hDatosMensaje.put("ADM_AF_ACC_FAC",m_iip.getClave());
		
		//El mensaje debe ser enviado con la fecha actual
		hDatosMensaje.put("ADM_AF_FEC_ACC",UtilesServidorReglas.getFechaSistemaAsString());
	    
	   String idDemPK = (String) oInfoDem.get("CAM_PFS_COD");
	    //Realizamos el envio del mensaje a la agenda para la demanda procesada
	    BigDecimal idPK = new BigDecimal(idDemPK);
	    BigDecimal idMensaje = new BigDecimal("203");
	    utilServDemAgenda.enviarMensajeAgenda(m_iip,aEG,idMensaje,idPK,hDatosMensaje,m_isu);
	}



}// fin de SrvServicio

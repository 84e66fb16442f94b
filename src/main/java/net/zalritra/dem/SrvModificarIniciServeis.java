package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemServ;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.SicasException;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Clase responsable de realizar las acciones con relación a la gestión de los datos y
 * servicios de una demanda
 * 
 */
public class SrvModificarIniciServeis implements InterfaceAcciones{
	Logger myLog = Logger.getLogger(this.getClass());
	InterfaceInfoProceso m_iip; 
	InterfaceSesionUsuario m_isu;
	
	public SrvModificarIniciServeis(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu){
		m_iip=_iip;
		m_isu=_isu;
	}
	
	/**
	 * Irá ejecutando la siguiente acción a realizar
	 * @return iip con la información necesaria para el siguiente envío al front, 
	 * en caso de error para este paso, deberá venir informado en el paquete de información
	 */
	public InterfaceInfoProceso realizaAccion() {
		try{
			String proceso = m_iip.getProceso();
			String accion = m_iip.getClave();
			if(myLog.isDebugEnabled()) myLog.debug("Entrada en realizaAccion con proceso y accion= " + proceso+accion);
			// SERV_MODI_MANU_CA and MODIFICACION run the same modification. An unknown action
			// returns m_iip unchanged.
			if (accion.equals("CONSULTA_SERVEI_EXT")){
				//Ejecutar demandas de serveis de consulta
				return procesarConsulta_SerExt();
			} else if (accion.equals("MODIFICACION_SERVEI_EXT")){
				//Ejecutar la modificación del servei extern
				return procesarModificacioIniciServei_SerExt();
			}else if (accion.equals("CONSULTA")){
				return  procesarConsulta();
			} else if (accion.equals("SERV_MODI_MANU_CA")){
				return  procesarModificacioIniciServei();
			} else if (accion.equals("MODIFICACION")){
				return procesarModificacioIniciServei();
			}
		}catch(Exception e){
			// Any exception not handled below ends with the general error ERDEM0002, and m_iip is
			// still returned.
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");  // Error General
		}
		return m_iip;
	}

	/**
	 *  Ejecuta la consulta
	 */
	private InterfaceInfoProceso procesarConsulta(){
		try {
	        if(myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");
	        /////	Acciones a realizar
	        consultaGestionServicios();
			if(myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());	
    	}catch (Exception e) {
			// The exception is only logged and no error is added, so the caller sees whatever the
			// consultation left in m_iip.
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());	
		}
		return m_iip;
	} 
	
	/**
	 * Consulta el servicio en SICAS o en la CA para el proceso de servicio Externo
	 */
	private InterfaceInfoProceso procesarConsulta_SerExt(){
		try {
            if(myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");
	        /////	Acciones a realizar
            consultaServicio_SerExt();
			if(myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());	
    	}catch (Exception e) {
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());	
		}
		return m_iip;
	}
	
	/**
	 * Procesa la modificación de la fecha de inicio de un servicio: anula la fase actual y lo vuelve a registrar
	 */
	private InterfaceInfoProceso procesarModificacioIniciServei(){
		try {
			if(myLog.isDebugEnabled()) myLog.debug("Entrada en procesarModificacioIniciServei");
			
			modificarIniciServei();
			
			if(myLog.isDebugEnabled()) myLog.debug("Salida de procesarModificacioIniciServei" + m_iip.getDatos());	
    	}catch (Exception e) {
			myLog.error("procesarModificacioIniciServei(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());	
		}
		return m_iip;
	}
	
	/**
	 * Modifica la fecha de inicio de un servicio externo
	 */
	private InterfaceInfoProceso procesarModificacioIniciServei_SerExt(){
		try {
			if(myLog.isDebugEnabled()) myLog.debug("Entrada en modificarIniciServei_SerExt");
			modificarIniciServei_SerExt();			
			if(myLog.isDebugEnabled()) myLog.debug("Salida de modificarIniciServei_SerExt" + m_iip.getDatos());	
    	}catch (Exception e) {
			myLog.error("modificarIniciServei_SerExt(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());	
		}
		return m_iip;
	}
	
	/**
	 *  Ejecuta la consulta
	 */
	private boolean consultaGestionServicios() throws Exception{
		
		if(myLog.isDebugEnabled()) myLog.debug("consultaGestionServicios");
   		 boolean bRetorno = true;
   		 boolean flagTrasladada = false;
   		 //Objetos para la consulta
   		 UtilesServidorDem utilesServDem = new UtilesServidorDem();
   		 InfoPfs oInfoPfsDatos = new InfoPfs();
   		 InfoDem oInfoDemDatos = new InfoDem();
   		 //Objetos de la InfoAccion
   		 InfoError oInfoError = m_iip.getMapaMsgErrores();
   		 InfoError oInfoInformativo = m_iip.getMapaMsgInformativos();
   		 //Inniciamos el objeto de las demandas a NULL
   		 EJBFachadaDemanda ejbFachadaDem = null;
   		 //Objeto transporte de los datos de la pantalla
   		 HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
   		 //Realizar consulta
   		 try{
   			 //TRATAMOS LOS DATOS DE ENTRA
   			 HashMap idDem = (HashMap)((ArrayList)hDatosPantalla.get("AGR_DEM_IDE_DEM")).get(0);
   			//Obtenemos el objeto del os datos de la persone fisica
   			 InfoPfs oInfoPfsPantalla = new InfoPfs();
   			 oInfoPfsPantalla.put("CAM_PFS_TIP_DOC", idDem.get("CAM_PFS_TIP_DOC"));
   			 oInfoPfsPantalla.put("CAM_PFS_NUM_DOC", idDem.get("CAM_PFS_NUM_DOC"));
   			 oInfoPfsPantalla.put("CAM_PFS_LET_DOC", idDem.get("CAM_PFS_LET_DOC"));	
   			ConsultasPfs lconsultasPfs = new ConsultasPfs();
   			oInfoPfsDatos = lconsultasPfs.consultaDatosPersonalesPfs(m_iip, m_isu, oInfoPfsPantalla);
		    if(myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);
			}catch(Exception e){
				myLog.error("consultaGestionServicios(). Excepción(1).\n m_iip.getDatos(0):" + m_iip.getDatos(0));	
				oInfoError.addError("CAM_ERR","ERDEM0002");  // Error General
		    }
		 	try{
			    String sepea = "S";
			    String sepee = "N"; 
			    //Si no existe error en la instrucción de arriba continuaremos con la ejecución del proceso
			    if (oInfoError.isEmpty()){
			    	//Obtenemnos el objeto
			    	ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			    	//Obtenemos los datos de la persona Física
					String tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
					String numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
					String letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
				    //DEFVARIABLES Valor del estado de la demanda
					boolean lbExisteLocal = false;
					try{
						//Consultamos la demanda en local
						if(myLog.isDebugEnabled()) myLog.debug("Consulta local");
						oInfoDemDatos = ejbFachadaDem.consultarDemandaGestionServiciosLocal(tipoDocumento,numeroDocumento,letraDocumento,
				        	  													m_isu,m_iip.getModulo(),m_iip.getProceso());	
						lbExisteLocal = oInfoDemDatos.getExiste(); 
						String estado =(String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
					    if(myLog.isDebugEnabled()) myLog.debug("Variables lbExisteLocal:  "  + lbExisteLocal + "Estado:  " + estado);
					    // A demand in state O is treated as not existing locally.
					    if ((lbExisteLocal) && (estado != null) && (estado.equalsIgnoreCase("O"))){
					    	lbExisteLocal = false;
					    }
					    // A transferred demand (state T) is flagged here so that ERDEM0316 can
					    // still be raised further down.
					    if ((lbExisteLocal) && (estado != null) && (estado.equalsIgnoreCase("T"))){
					    	flagTrasladada = true;
					    }
						}catch(Exception e){
							// If the local lookup fails, the failure is recorded on oInfoDemDatos
							// rather than on oInfoError, and the flow continues to the checks
							// below.
							lbExisteLocal = true; 
							//Existe un error general en los datos por la excepción
					    	myLog.error("consultaGestionServicios(). Excepción(2).\n oInfoPfsDatos:" + oInfoPfsDatos +
					    					"\n oInfoDemDatos:"  + oInfoDemDatos); 
					    	oInfoDemDatos.addError("ERROR GENERAL DATOS"); 
					    }  
					    if(myLog.isDebugEnabled()) myLog.debug("Variables checkBoxCA:  "  + sepea + "checkBoxES:  " + sepee);
					    if(myLog.isDebugEnabled()) myLog.debug("hDatosPantalla:  "  + hDatosPantalla);
					    if(myLog.isDebugEnabled()) myLog.debug("oInfoPantalla:  "  + oInfoPfsDatos);			    
					    //Comprobamos si hemde realiza consulta en la CA
					    String caso = "";
					    if (sepea.equalsIgnoreCase("S") && sepee.equalsIgnoreCase("S")){
					    	if(oInfoDemDatos.get("CAM_DEM_EST_DEM") == null || ((String)oInfoDemDatos.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("T")){
					    		//la demanda no existe o está traslada de territorial - consultar al inem y CA
						    	caso = "CONSULTA_INEM";
						    	lbExisteLocal = false;
					    	}					    	
						}else if (sepea.equalsIgnoreCase("S") && sepee.equalsIgnoreCase("N")){
							//existe solicitud en curso de la demanda consultar CA
							caso = "CONSULTA_CA";
						}else if (sepea.equalsIgnoreCase("N") && sepee.equalsIgnoreCase("S")){
							//no existe solicitud en curso de la demanda consultar al inem
							caso = "CONSULTA_INEM";
							lbExisteLocal = false;
						}					    			    
					    InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
					    InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
					    bRetorno = utilesServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, null, 
											    m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());		    
					    //Hacemos las comprobaciones necesarias sobre el estado de la demanda para comprobar que no hay errores
					    if (oInfoDemDatos.get("CAM_DEM_EST_DEM") != null){
					    	// States N, H and T each block the consultation with their own error.
					    	if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")){
					    		//La demanda está en estado Baixa
								oInfoError.addError("ERDEM0078");
							}else if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("H")){
								//La demanda está en estado de huérfano
								oInfoError.addError("ERDEM0275");						
							}else if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("T")){
								oInfoError.addError("ERDEM0316");
							}	
					    }
					    // This adds ERDEM0316 only when no error exists yet, so it is never added
					    // twice for the same demand.
					    if(oInfoDemDatos != null && flagTrasladada && oInfoError.isEmpty()){
					    	oInfoError.addError("ERDEM0316");
					    }
					    //SI ES UNA DEMANDA INSCRITA EN LA CA REALIZAMOS LA CONSULTA EN LA CA
						if(oInfoDemDatos != null && oInfoError.isEmpty()){
							//Cambiar el id_ent_tra_mod por el código para que lo pueda leer la CA
							if(oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MOD")!=null){
								Entidades entidad = new Entidades();
								String idEntGes = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MOD");
								String codEntGes = entidad.obtenerCodigoEntidadGestora(idEntGes);
								oInfoDemDatos.put("CAM_DEM_ENT_GES_MOD", codEntGes);
							}
							//Realizamos la consulta en local o CA
							String fechaInicio = null;
				        	String fechaFin = null;
				        	Vector codSer = new Vector();
				        	Boolean bReq = new Boolean(false);
				        	Boolean bOfr = new Boolean(false);
				        	Boolean bEnC = new Boolean(false);
				        	Boolean bRec = new Boolean(false);
				        	//Información sobre los servicios
				        	ArrayList aSerRec = new ArrayList();			        	
							if(UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, m_iip.getInterfaceTV()) &&
								sepea != null && (sepea.equalsIgnoreCase("S")) ){						
								//Datos para la llamada
								String inicio = (String)hDatosPantalla.get("inicio");
								String recibido = (String)hDatosPantalla.get("recibido");
								// Only the screen flags inicio and recibido can switch a filter
								// on. The request and offer filters are always passed as false.
								if ((inicio != null) && (inicio.equalsIgnoreCase("S"))){
									bEnC = Boolean.TRUE;
								}
								if ((recibido != null) && (recibido.equalsIgnoreCase("S"))){
									bRec = Boolean.TRUE;
								}
								fechaInicio = (String)hDatosPantalla.get("CAM_DEM_FEC_INI_SER_DES");
								fechaFin = (String)hDatosPantalla.get("CAM_DEM_FEC_INI_SER_HAS");
								String codigoSer = (String)hDatosPantalla.get("CAM_DEM_COD_SER_CONS");
								// A null service code leaves codSer empty.
								if(codigoSer!=null){
									 codSer.add(codigoSer);
								}
								//Obtenemos la información desde la DB
				    			aSerRec = ejbFachadaDem.consultarServiciosGenerica((String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),
	            															(String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
	            															(String)oInfoPfsDatos.get("CAM_PFS_LET_DOC"),
	            															fechaInicio,fechaFin,codSer,bRec,bReq,bOfr,bEnC,
	            															m_isu,m_iip.getModulo(),m_iip.getProceso());
								// An empty result is reported as informational only, and the
								// demand is still returned with an empty service list.
								if (aSerRec.isEmpty()){
									oInfoInformativo.addError("IRDEM0012"); 
								}
				    			//TRATAMIENTO DE LA CLONA CADUCADA Y FUECHA DE CADUCIDAD
				    			UtilesServidorDem utilSerDem = new UtilesServidorDem();
						    	utilSerDem.validaCaducidadAutorizacionAdmin(m_iip, oInfoPfsDatos);
						    	//Establecemos el servicio en local
								oInfoDemDatos.setServiciosRecibidos(aSerRec);	
							     // Si la demanda está en estado Suspendiente.
							    if ((oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT") == null) || (!oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT").equals("B"))){
								     if (oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT") != null){
								    	 if (oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT").equals("S")) {
								    		 oInfoInformativo.addError("IRDEM0009");
								    	 }
							      	 }
							     }
							}
							else{
								// A demand not registered in the CA cannot be consulted here.
								oInfoError.addError("ERDEM0224");
							}
						}
					}
					}catch(Exception e) {
						bRetorno  = false;
						myLog.error("consultaGestionServicios(). Excepción(4).\n m_iip.getDatos(0):" + m_iip.getDatos(0) + 
								"\n oInfoPfsDatos:"  + oInfoPfsDatos +
								"\n oInfoDemDatos:"  + oInfoDemDatos, e);
						oInfoError.addError("CAM_ERR","ERDEM0002");						
				    }finally{
				    	//Preparera el paquete de datos para si necesitan recuperara de algun lugar
				    	m_iip.getDatos().clear();
				    	HashMap hDatos = new HashMap();
						//Añadimos los objetos necessarios
						hDatos.put("infoInformativo",oInfoInformativo);
						hDatos.put("infoPfs",oInfoPfsDatos);
						hDatos.put("infoDem",oInfoDemDatos);
						hDatos.put("hDatosPantalla",hDatosPantalla);
						hDatos.put("infoError",oInfoError);
						hDatos.put("moduloDest", "DEM");
						
						if(oInfoError != null && !oInfoError.isEmpty()){
							hDatos.put("accionDest", "");
						}else{
							hDatos.put("accionDest","demservgestca");
						}
						
						if(myLog.isDebugEnabled()) myLog.debug("Datos consultados");
						//Establecemos toda la información en la accion (IIP), Para próximas utilizaciones
				    	m_iip.addDatos(hDatos);
				    	try{
				    		//Eliminamos la instacia del objeto de la demanda
					    	if(ejbFachadaDem != null) ejbFachadaDem.remove();
					    }catch(Exception e) {
					    	 myLog.error("consultaGestionServicios(). Excepción(5) al borrar la instancia del EJBFachadaDemanda");	
					    }
				    }
		 return bRetorno;
	}
	
	/**
	 *  Ejecuta la modificación de la hora de inici dun servei
	 */
	private boolean modificarIniciServei(){
		//Retorno boolean
		boolean bRetorno = true;
		//Obtenemos la InfoAccion 
		 InfoError oInfoError = m_iip.getMapaMsgErrores();
		 //Inniciamos la clase del UITIL
		 UtilesServidorDemServ oUtilesServidorDemServ = new UtilesServidorDemServ();
		 UtilesServidorDem utilesServidorDem = new UtilesServidorDem();
		 // TRANSACCION
		 UserTransaction ut = null;		 
		 //Iniciamos el Objeto - Establecemos la conexion con la entidad y la sesion
		 EJBFachadaPersonaFisica ejbFachadaPfs = null;
		 
		 //Veamos la parte de si está correcta o no la demanda
		 try{
			//DATOS OBTENIDOS DE INTERFACE
		     HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
		     InfoSerRec oInfoSerRec = (InfoSerRec)hDatosPantalla.get("infoSerRec");	
		     InfoSerRec oInfoSerRec_original = (InfoSerRec)hDatosPantalla.get("infoSerRec_original");
		     // The clone is taken before the annulment runs. Only the clone receives the edited
		     // values and is registered, while oInfoSerRec_original is what the annulment
		     // receives.
		     InfoSerRec oInfoSerRec_original_clon = (InfoSerRec)DeepClone.clone(oInfoSerRec_original);		     
		     List aInfoDemSal = (List)hDatosPantalla.get("aInfoDemSal");
		     InfoDem oInfoDem = (InfoDem)hDatosPantalla.get("m_oInfoDem");
		     if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei, oInfoSerRec_original=" + oInfoSerRec_original);
		     if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei, aInfoDemSal=" + aInfoDemSal);
		     if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei, oInfoDem=" + oInfoDem);
		     //obtenemos el estado del servicio huerfano
		     String fase_original = calculoFase(oInfoSerRec_original);
		     //rescatamos los datos de la persona fisica para aIP
		     Map mInfoDemSal = (Map)aInfoDemSal.get(0);
		     ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
		     InfoPfs iPfs = ejbFachadaPfs.getDatosPersonales(m_isu,(String)mInfoDemSal.get("CAM_PFS_TIP_DOC"),
		    		 										(String)mInfoDemSal.get("CAM_PFS_NUM_DOC"),(String)mInfoDemSal.get("CAM_PFS_LET_DOC"));
		     // The names are copied only when the person was found. Otherwise the output keeps
		     // whatever names it already had.
		     if((iPfs != null)&& !iPfs.isEmpty()){
		    	 mInfoDemSal.put("CAM_PFS_NOM",(String)iPfs.get("CAM_PFS_NOM"));
		    	 mInfoDemSal.put("CAM_PFS_APE_1",(String)iPfs.get("CAM_PFS_APE_1"));
		    	 mInfoDemSal.put("CAM_PFS_APE_2",(String)iPfs.get("CAM_PFS_APE_2"));
		     }
		     //Eliminar la instancia del PFS
		     if(ejbFachadaPfs != null) {
				try{ 
		    		ejbFachadaPfs.remove();
		      	}catch(Exception e) {
					Logger l = Logger.getLogger(this.getClass().getName());
					if(l.isDebugEnabled()) l.debug(SrvModificarIniciServeis.class.getName() + "| " + e.getMessage());
		      	}
		     }
		     //Inniciamos la transacción
		     InitialContext context = new InitialContext();
		     // The transaction starts before the annulment so that the annulment and the new
		     // registration commit or roll back together. Every outcome below ends it through
		     // transaccionActiva.
		     ut = (UserTransaction)context.lookup("javax.transaction.UserTransaction");
		     // INICIO transaccion				    
		     ut.begin();
		     //Realizamos la anulación que se haría en una baja para poder meter los nuevos datos
	    	 HashMap hRes = oUtilesServidorDemServ.realizarAnulacionFaseServicio(m_iip, m_isu, ut, oInfoDem, 
	    							oInfoSerRec_original, fase_original, null );
	    	 if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei,realizarAnulacionFaseServicio hRes=" + hRes);
	    	 if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei,realizarAnulacionFaseServicio oInfoSerRec_original=" + oInfoSerRec_original);
	    	 //Resultado
	    	 String res = (String)hRes.get("RESULTADO");
			 // A null RESULTADO throws here, which lands in the catch below and marks the
			 // transaction for rollback.
			 if (res.equalsIgnoreCase("Error")){					
				//FIN de transaccion - CERRAR la conexion si se ha cargado
		        if(utilesServidorDem.transaccionActiva(ut, oInfoError)){
		        	ut.rollback();
		        }
				//INICIO ERROR			
			    oInfoError = m_iip.getMapaMsgErrores();
			    if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei, oInfoError=" + oInfoError);
			    m_iip.getDatos().clear();
			    //Se preparan los datos para la próxima oportunidad
				HashMap hDatos = new HashMap();		 				
				List aInfoDem = new ArrayList();
				aInfoDem.add(oInfoDem);
				hDatos.put("aInfoPfs",aInfoDemSal);
				hDatos.put("aInfoDem",aInfoDem);
				hDatos.put("aInfoDemSal",aInfoDemSal);
				hDatos.put("infoError",oInfoError);
				hDatos.put("infoSerRec",oInfoSerRec);
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");					
				//Datos cargados en la InfoAccion
				m_iip.addDatos(hDatos);				
			 } else {
				 //Establecemos las fechas en el objeto
				 oInfoSerRec_original_clon.put("CAM_DEM_FEC_INI_SER", (String)oInfoSerRec.get("CAM_DEM_FEC_INI_SER"));
				 //Ahora incluimos los angos de los cambios de los IND y NIV  
				 oInfoSerRec_original_clon.put("CAM_DEM_IND_SEP_DS", (String)oInfoSerRec.get("CAM_DEM_IND_SEP_DS"));
				 oInfoSerRec_original_clon.put("IND_NIV_61", (String)oInfoSerRec.get("IND_NIV_61"));
				 Map m = new UtilesServidorDemServ().realizarRegistroServicio(
							 				m_iip, 
							 				m_iip.getMapaMsgErrores(), 
							 				m_isu, 
							 				ut, 
							 				oInfoDem, 
							 				oInfoSerRec_original_clon, 
							 				null,
							 				false,
							 				"GESTION_SERVICIOS"						 			
											 );
			    Object resultado = m.get("RESULTADO");
			    //PRIMERO COMPROBAMOS SI HAYA FALLADO EL REGISTRO del SERVICIO O NO
				if (resultado.equals(new Integer(1))){											
					//FIN de transaccion - CERRAR la conexion si se ha cargado
					if(utilesServidorDem.transaccionActiva(ut, oInfoError)){
						ut.rollback();
					}
					//Se prepara el MAPA de errores para la pantalla
					ArrayList aRetornoError = (ArrayList) m.get("ERROR");
					if (aRetornoError != null && !aRetornoError.isEmpty()){
						oInfoError.addError(aRetornoError);
					}
				}else if (resultado.equals("Pedir confirmacion duplicado")){							 
					//Informar al usuario mediante pantalla de la existencia de un servicio de características similares
					oInfoError.addError("ERDEM0366");
					//FIN de transaccion - CERRAR la conexion si se ha cargado
					if(utilesServidorDem.transaccionActiva(ut, oInfoError)){
						ut.rollback();
					}	
					// The text of ERDEM0366 is also stored in mInfoDemSal, so the screen can show
					// it beside the record.
					String mensaje = (String)m_isu.getElemento("ERRORES", "ERDEM0366","");
					//Colocamos el mensage en el HashMap de Errores
					mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);							
				} else {
					//FIN de transaccion - CERRAR la conexion si se ha cargado
		    		if(utilesServidorDem.transaccionActiva(ut, oInfoError)){
		    			ut.commit();
		    		} 
					//Se realiza la salve de que todo ha ido bien
					String mensaje = (String)m_isu.getElemento("ERRORES","IRDEM0066","");
					// If the message lookup returns null, a fixed success text is used instead.
					if(mensaje==null){
						mensaje = "ÈXIT EN REGISTRE DE SERVEI";
					}	
					//cargar en los datos devueltos el mensaje del mapa de informativos.
					mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje); 		
					mInfoDemSal.put("CAM_DEM_EST_REG", "S");	
				}
				 //Formammos el objeto de retorno
				 // Preparera el paquete de datos para si necesitan recuperara de algun lugar
				 m_iip.getDatos().clear();
				 HashMap hDatos = new HashMap();
				 //Rellenamos la InfoError
				 List aInfoDem = new ArrayList();
				 aInfoDem.add(oInfoDem);
				 hDatos.put("aInfoPfs",aInfoDemSal);
				 hDatos.put("aInfoDem",aInfoDem);
				 hDatos.put("aInfoDemSal",aInfoDemSal);
				 hDatos.put("infoError",oInfoError);
				 hDatos.put("infoSerRec",oInfoSerRec);
				 hDatos.put("moduloDest", "DEM");
				 hDatos.put("accionDest", "demmodifdatainiciservinfo");
				 if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei fin");
				 m_iip.addDatos(hDatos);
			  }
		 }catch(Exception e) {
		 		myLog.error("modificarIniciServei(). Excepción.", e);	
		 		myLog.error("modificarIniciServei(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0));	
		 		bRetorno = false;
				// A null ut means the failure happened before the transaction lookup, so there is
				// nothing to roll back.
				if(ut != null) {
					utilesServidorDem.marcaParaRollback(ut, oInfoError);
				}
		 }finally {
				// Cerrar la conexion si se ha cargado
		 		if(ejbFachadaPfs != null) {
					try{ 
			    		ejbFachadaPfs.remove();
			      	}catch(Exception e) {
						Logger l = Logger.getLogger(this.getClass().getName());
						if(l.isDebugEnabled()) l.debug(SrvModificarIniciServeis.class.getName() + "| " + e.getMessage());
			      	}
			     }
		 }
		 return bRetorno;
	}
		
	/**
	 *  Ejecuta la consulta
	 */
	private boolean consultaServicio_SerExt() throws Exception{
		
		if(myLog.isDebugEnabled()) myLog.debug("consultaServicio_SerExt");
   		 boolean bRetorno = true;
   		 //Objetos para la consulta
   		 UtilesServidorDem utilesServDem = new UtilesServidorDem();
   		 InfoPfs oInfoPfsDatos = new InfoPfs();
   		 InfoDem oInfoDemDatos = new InfoDem();
   		 //Objetos de la InfoAccion
   		 InfoError oInfoError = m_iip.getMapaMsgErrores();
   		 InfoError oInfoInformativo = m_iip.getMapaMsgInformativos();
   		 //Inniciamos el objeto de las demandas a NULL
   		 EJBFachadaDemanda ejbFachadaDem = null;
   		 //Objeto transporte de los datos de la pantalla
   		 HashMap hsDatos = (HashMap)m_iip.getDatos(0);
   		 //Realizar consulta
   		 String idServicio =  (String)hsDatos.get("CAM_DEM_IDE_SER");
		 String codiAccio =  (String)hsDatos.get("CAM_DEM_IDE_NUM_CUR");
		 String indRepetit =  (String)hsDatos.get("CAM_DEM_IDE_IND_DUP_SER");
   		 try{
   			 //TRATAMOS LOS DATOS DE ENTRA
   			 HashMap idDem = (HashMap)((ArrayList)hsDatos.get("AGR_DEM_IDE_DEM")).get(0);
   			 InfoPfs pfsConsulta = new InfoPfs();
			 pfsConsulta.put("CAM_PFS_TIP_DOC",idDem.get("CAM_PFS_TIP_DOC"));
			 pfsConsulta.put("CAM_PFS_NUM_DOC",idDem.get("CAM_PFS_NUM_DOC"));
			 pfsConsulta.put("CAM_PFS_LET_DOC",idDem.get("CAM_PFS_LET_DOC"));	
			 // Se comprueba en SICAS si existe la persona física
			 ConsultasPfs lconsultasPfs = new ConsultasPfs();
			 oInfoPfsDatos = lconsultasPfs.consultaDatosPersonalesPfs(m_iip, m_isu, pfsConsulta);
   			 if(myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);
   			 
   			 // A person who is not found stops the rest of the consultation, because every later
   			 // step requires an empty error map.
   			 if (!oInfoPfsDatos.getExiste()){
    			myLog.warn("La Persona Física no existe");
    			oInfoError.addError("CAM_ERR","ERPFS0048");
			 }						 
 			}catch(Exception e){
				myLog.error("consultaServicio_SerExt(). Excepción(1).\n m_iip.getDatos(0):" + m_iip.getDatos(0));	
				oInfoError.addError("CAM_ERR","ERDEM0002");  // Error General
		    }
		 	try{
			    String sepea = "S";
			    String sepee = "N"; 
			    
			    //Si no existe error en la instrucción de arriba continuaremos con la ejecución del proceso
			    if (oInfoError.isEmpty()){
			    	//Obtenemnos el objeto
			    	ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			    	//Obtenemos los datos de la persona Física
					String tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
					String numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
					String letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
				    //DEFVARIABLES Valor del estado de la demanda
					boolean lbExisteLocal = false;
					try{
						//Consultamos la demanda en local
						if(myLog.isDebugEnabled()) myLog.debug("Consulta local");
						oInfoDemDatos = ejbFachadaDem.consultarDemandaGestionServiciosLocal(tipoDocumento,numeroDocumento,letraDocumento,
				        	  													m_isu,m_iip.getModulo(),m_iip.getProceso());	
						lbExisteLocal = oInfoDemDatos.getExiste(); 
						String estado =(String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
					    if(myLog.isDebugEnabled()) myLog.debug("Variables lbExisteLocal:  "  + lbExisteLocal + "Estado:  " + estado);
					    if ((lbExisteLocal) && (estado != null) && (estado.equalsIgnoreCase("O"))){
					    	lbExisteLocal = false;
					    }
					}catch(Exception e){
						lbExisteLocal = true; 
						//Existe un error general en los datos por la excepción
				    	myLog.error("consultaServicio_SerExt(). Excepción(2).\n oInfoPfsDatos:" + oInfoPfsDatos +
				    					"\n oInfoDemDatos:"  + oInfoDemDatos); 
				    	oInfoDemDatos.addError("ERROR GENERAL DATOS"); 
				    }  
					if(myLog.isDebugEnabled()) myLog.debug("Variables checkBoxCA:  "  + sepea + "checkBoxES:  " + sepee);
					if(myLog.isDebugEnabled()) myLog.debug("hsDatos:  "  + hsDatos);
					if(myLog.isDebugEnabled()) myLog.debug("oInfoPantalla:  "  + oInfoPfsDatos);			    
					InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
					InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
					bRetorno = utilesServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, null, 
					m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
					//Hacemos las comprobaciones necesarias sobre el estado de la demanda para comprobar que no hay errores
					if (oInfoDemDatos.get("CAM_DEM_EST_DEM") != null){
						if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")){
							//La demanda está en estado Baixa
							oInfoError.addError("CAM_ERR","ERDEM0078");
						}else if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("H")){
							//La demanda está en estado de huérfano
							oInfoError.addError("CAM_ERR","ERDEM0275");						
						}else if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("T")){
							oInfoError.addError("CAM_ERR","ERDEM0316");
						}	
					}
					//SI ES UNA DEMANDA INSCRITA EN LA CA REALIZAMOS LA CONSULTA EN LA CA
					if(oInfoDemDatos != null && oInfoError.isEmpty()){
						//Cambiar el id_ent_tra_mod por el código para que lo pueda leer la CA
						if(oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MOD")!=null){
							Entidades entidad = new Entidades();
							String idEntGes = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MOD");
							String codEntGes = entidad.obtenerCodigoEntidadGestora(idEntGes);
							oInfoDemDatos.put("CAM_DEM_ENT_GES_MOD", codEntGes);
						}
						//Veamos si es una demanda inscrita en la CA
						if(UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, m_iip.getInterfaceTV()) &&
							sepea != null && (sepea.equalsIgnoreCase("S")) ){						
							//Nos creamos la infoComunicaciones
				    		InfoComunicaciones iComConsulta = new InfoComunicaciones();
				    		//Insertamos nuestros datos para la consulta
				    		iComConsulta.put("CAM_PFS_TIP_DOC", tipoDocumento);
				    		iComConsulta.put("CAM_PFS_NUM_DOC", numeroDocumento);
				    		iComConsulta.put("CAM_PFS_LET_DOC", letraDocumento);
				    		iComConsulta.put("CAM_DEM_IDE_SER", idServicio);
				    		iComConsulta.put("CAM_DEM_IDE_NUM_CUR", codiAccio);
				    		iComConsulta.put("CAM_DEM_IDE_IND_DUP_SER", indRepetit);
					    	// Obtenemos desde la CA un servicio
					    	InfoComunicaciones iComServei = ejbFachadaDem.consultarServeiRebut(iComConsulta, m_isu);
					    	if(myLog.isDebugEnabled()) myLog.debug("servicio consultados" + iComServei);
					    	// Comprobar que no existen excepciones
					    	List errores = iComServei.getErrores();
					    	// Only the first error returned by the CA is shown.
					    	if ((errores != null) && (errores.size() > 0) ){
					    		oInfoError.addError("CAM_ERR",(String)errores.get(0));
					    	}else{
					    			if( ((String)iComServei.get("CAM_DEM_COD_SER") == null)){
								    	//El servicio no existe
								    	oInfoError.addError("CAM_ERR","IRDEM0012");			    		
								    }else{
								    	InfoSerRec isr = new InfoSerRec();
								    	isr.putAll(iComServei);
								    	String faseO = calculoFase(isr);
								    	// A service whose computed phase is 3, 4 or 5 is reported
								    	// as not found, the same as a missing service.
								    	if(faseO!=null &&(faseO.equals("3")||faseO.equals("4")||faseO.equals("5"))){
								    		oInfoError.addError("CAM_ERR","IRDEM0012");
								    	}
								    	//Validación contraria a Calcular fase. Si la fecha de servicio es superior a la fecha actual error.
									    String fechaI = (String)isr.get("CAM_DEM_FEC_INI_SER");
									    if(fechaI!=null && !fechaI.equals("")){
									    	Fecha FfechaSistema = new Fecha();
									    	Fecha FfechaInicio = new Fecha(fechaI);
									    	if(FfechaSistema.comparaFechas(FfechaInicio)<0){
									    		oInfoError.addError("CAM_ERR","ERDEM0470");
									    	}
									    }
								    }
					    	}	    	
							
							//TRATAMIENTO DE LA CLONA CADUCADA Y FUECHA DE CADUCIDAD
							UtilesServidorDem utilSerDem = new UtilesServidorDem();
					    	utilSerDem.validaCaducidadAutorizacionAdmin(m_iip, oInfoPfsDatos);
					    	//Establecemos el servicio en local
					    	InfoSerRec isr = new InfoSerRec();
					    	isr.putAll(iComServei);
					    	ArrayList aSerRec = new ArrayList();
					    	aSerRec.add(isr);
							oInfoDemDatos.setServiciosRecibidos(aSerRec);	
						     // Si la demanda está en situación B se informa del error.
						    if ((oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT") != null) && (oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT").equals("B"))){
						    	oInfoError.addError("CAM_ERR","ERDEM0043");	
						    }						    
						}
						else{
							oInfoError.addError("CAM_ERR","ERDEM0224");
						}				
					}
				}
		   }catch(Exception e) {
				bRetorno  = false;
						myLog.error("consultaServicio_SerExt(). Excepción(4).\n m_iip.getDatos(0):" + m_iip.getDatos(0) + 
								"\n oInfoPfsDatos:"  + oInfoPfsDatos +
								"\n oInfoDemDatos:"  + oInfoDemDatos, e);
						oInfoError.addError("CAM_ERR","ERDEM0002");						
		    }finally {
				//Preparera el paquete de datos para si necesitan recuperara de algun lugar
				m_iip.getDatos().clear();
				HashMap hDatos = new HashMap();
				//Añadimos los objetos necessarios
				hDatos.put("infoInformativo",oInfoInformativo);
				hDatos.put("infoPfs",oInfoPfsDatos);
				hDatos.put("infoDem",oInfoDemDatos);
				hDatos.put("hsDatos",hsDatos);
				hDatos.put("infoError",oInfoError);
				hDatos.put("moduloDest", "DEM");
				if(myLog.isDebugEnabled()) myLog.debug("Datos consultados");
				//Establecemos toda la información en la accion (IIP), Para próximas utilizaciones
				m_iip.addDatos(hDatos);
				try{
					//Eliminamos la instacia del objeto de la demanda
					if(ejbFachadaDem != null) ejbFachadaDem.remove();
				}catch(Exception e) {
					 myLog.error("consultaServicio_SerExt(). Excepción(5) al borrar la instancia del EJBFachadaDemanda");	
				}
			}
		 return bRetorno;
	}
	
	/**
	 *  Ejecuta la modificación de la hora de inici dun servei de SerExt
	 */
	private boolean modificarIniciServei_SerExt(){
		//Retorno boolean
		boolean bRetorno = true;
		//Obtenemos la InfoAccion 
		 InfoError oInfoError = m_iip.getMapaMsgErrores();
		 //Inniciamos la clase del UITIL
		 UtilesServidorDemServ oUtilesServidorDemServ = new UtilesServidorDemServ();
		 UtilesServidorDem utilesServidorDem = new UtilesServidorDem();
		 // TRANSACCION
		 UserTransaction ut = null;		 
		 EJBFachadaDemanda ejbFachadaDem = null;
		 
		 //Veamos la parte de si está correcta o no la demanda
		 try{
			//DATOS OBTENIDOS DE INTERFACE
		     HashMap hDatosConsultados = (HashMap)m_iip.getDatos(0);
		     // This expects infoDem from an earlier external consultation, holding at least one
		     // received service. Only the first one is modified.
		     InfoDem oInfoDem = (InfoDem)hDatosConsultados.get("infoDem");
		     List listaInfoSerRec = oInfoDem.getServiciosRecibidos();
		     InfoSerRec oInfoSerRec_original = (InfoSerRec)listaInfoSerRec.get(0);
		     InfoSerRec oInfoSerRec_original_clon = (InfoSerRec)DeepClone.clone(oInfoSerRec_original);		     
		     String fecIniNova = (String)hDatosConsultados.get("CAM_DEM_FEC_INI_SER");
		     if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei_SerExt, oInfoSerRec_original=" + oInfoSerRec_original);
		     if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei_SerExt, oInfoDem=" + oInfoDem);
		     //Validamos que los datos son correctos
		     if (!validaModif_SerExt(m_iip, oInfoSerRec_original, fecIniNova)){
		    	 bRetorno = false;
		     }
		     else{
			     //obtenemos el estado del servicio huerfano
			     String fase_original = calculoFase(oInfoSerRec_original);			     
			     //Inniciamos la transacción
			     InitialContext context = new InitialContext();
			     ut = (UserTransaction)context.lookup("javax.transaction.UserTransaction");
			     // INICIO transaccion				    
			     ut.begin();
			     //Realizamos la anulación que se haría en una baja para poder meter los nuevos datos
		    	 HashMap hRes = oUtilesServidorDemServ.realizarAnulacionFaseServicio(m_iip, m_isu, ut, oInfoDem,
		    			 																oInfoSerRec_original, fase_original, null);
		    	 if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei_SerExt, hRes=" + hRes);
		    	 if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei_SerExt, oInfoSerRec_original=" + oInfoSerRec_original);
		    	 //Resultado
		    	 String res = (String)hRes.get("RESULTADO");
				 if (res.equalsIgnoreCase("Error")){					
					//FIN de transaccion - CERRAR la conexion si se ha cargado
			        if(utilesServidorDem.transaccionActiva(ut, oInfoError)){
			        	ut.rollback();
			        }
					//INICIO ERROR			
				    oInfoError = m_iip.getMapaMsgErrores();
				    if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei_SerExt, oInfoError=" + oInfoError);
				    //Se preparan los datos para la próxima oportunidad
					HashMap hDatos = new HashMap();		 				
					List aInfoDem = new ArrayList();
					aInfoDem.add(oInfoDem);
					hDatos.put("aInfoDem",aInfoDem);
					hDatos.put("infoError",oInfoError);					
					//Datos cargados en la InfoAccion
					m_iip.addDatos(hDatos);
					
				 } else {
					 //Establecemos las fechas en el objeto
					 oInfoSerRec_original_clon.put("CAM_DEM_FEC_INI_SER", fecIniNova);
					 Map m = new UtilesServidorDemServ().realizarRegistroServicio(
								 				m_iip, 
								 				m_iip.getMapaMsgErrores(), 
								 				m_isu, 
								 				ut, 
								 				oInfoDem, 
								 				oInfoSerRec_original_clon, 
								 				null,
								 				false,
								 				"GESTION_SERVICIOS"						 			
												 );
				    Object resultado = m.get("RESULTADO");
				    //PRIMERO COMPROBAMOS SI HAYA FALLADO EL REGISTRO del SERVICIO O NO
					if (resultado.equals(new Integer(1))){											
						//FIN de transaccion - CERRAR la conexion si se ha cargado
						if(utilesServidorDem.transaccionActiva(ut, oInfoError)){
							ut.rollback();
						}
						//Se prepara el MAPA de errores para la pantalla
						ArrayList aRetornoError = (ArrayList) m.get("ERROR");
						if (aRetornoError != null && !aRetornoError.isEmpty()){
							oInfoError.addError(aRetornoError);
						}
					}else if (resultado.equals("Pedir confirmacion duplicado")){							 
						//Informar al usuario mediante pantalla de la existencia de un servicio de características similares
						oInfoError.addError("CAM_ERR","ERDEM0366");
						//FIN de transaccion - CERRAR la conexion si se ha cargado
						if(utilesServidorDem.transaccionActiva(ut, oInfoError)){
							ut.rollback();
						}
					} else {
						//FIN de transaccion - CERRAR la conexion si se ha cargado
			    		if(utilesServidorDem.transaccionActiva(ut, oInfoError)){
			    			ut.commit();
			    		} 
			    		if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei_SerExt, retorno m=" + m );
					}
				}
		     }
			 //Formammos el objeto de retorno
			 // Preparera el paquete de datos para si necesitan recuperara de algun lugar
			 m_iip.getDatos().clear();
			 HashMap hDatos = new HashMap();
			 //Rellenamos la InfoError
			 List aInfoDem = new ArrayList();
			 aInfoDem.add(oInfoDem);
			 hDatos.put("aInfoDem",aInfoDem);
			 // The clone carries the new start date only when registration was attempted. On a
			 // validation failure or an annulment error it still holds the original values.
			 hDatos.put("infoSerRec", oInfoSerRec_original_clon);
			 hDatos.put("infoError",oInfoError);				 
			 if(myLog.isDebugEnabled()) myLog.debug("modificarIniciServei_SerExt fin");
			 m_iip.addDatos(hDatos);
		 }catch(Exception e) {
		 		myLog.error("modificarIniciServei_SerExt(). Excepción.", e);	
		 		myLog.error("modificarIniciServei_SerExt(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0));	
		 		bRetorno = false;
				// A null ut means the failure happened before the transaction existed.
				if(ut != null) {
					utilesServidorDem.marcaParaRollback(ut, oInfoError);
				}
		 }finally {
				// Cerrar la conexion si se ha cargado
		 		try{
			 		if(ejbFachadaDem != null) ejbFachadaDem.remove();
			 	}catch(Exception e) {
					 myLog.error("consultaServicio_SerExt(). Excepción(5) al borrar la instancia del EJBFachadaDemanda");	
			 	}
		 }
		 return bRetorno;
	}

	/**
	 * Valida los datos ens dunique des de Ca que es tracten
	 * @param ip información del proceso donde se registran los errores
	 * @param oInfoSerRec_original servicio original
	 * @param sFecIniNova nueva fecha de inicio del servicio
	 * @return true si la nueva fecha de inicio es válida
	 */
	boolean validaModif_SerExt(InterfaceInfoProceso ip, InfoSerRec oInfoSerRec_original, String sFecIniNova){

		boolean bRetorno=true;
		String sFechaSolicitud= (String)oInfoSerRec_original.get("CAM_DEM_FEC_REQ");
		String sFechaOfrecimiento= (String)oInfoSerRec_original.get("CAM_DEM_FEC_OFR");
		String sFechaFin=(String)oInfoSerRec_original.get("CAM_DEM_FEC_FIN_SER");
		String sFechaFinPrevista=(String)oInfoSerRec_original.get("CAM_DEM_FEC_FIN_PRE");
		
		try{ 	
			if( sFecIniNova != null){
				Fecha fechaProceso = new Fecha();
				Fecha fechaInicioNova = new Fecha(sFecIniNova);
				// comparaFechas returns a value greater than zero when the receiver is later, so a
				// new start date after today yields ERDEM0010.
				if(fechaInicioNova.comparaFechas(fechaProceso) > 0 ){
					ip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0010");
					bRetorno = false;
				}
			}
			// La fecha de inicio del servicio debe ser posterior o igual a la fecha de solicitud.
			if(sFechaSolicitud != null && sFecIniNova != null){
				Fecha fechaSolicitud = new Fecha(sFechaSolicitud);
				Fecha fechaInicio = new Fecha(sFecIniNova);
				if(fechaSolicitud.comparaFechas(fechaInicio) > 0 ) {
					ip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0291");
					bRetorno = false;
			    }		   
		  	}
			// La fecha de inicio del servicio debe ser posterior o igual a la fecha de ofrecimiento.
			if(sFechaOfrecimiento != null && sFecIniNova != null){
				Fecha fechaOfrecimiento = new Fecha(sFechaOfrecimiento);
				Fecha fechaInicio = new Fecha(sFecIniNova);
				if(fechaOfrecimiento.comparaFechas(fechaInicio) > 0 ) {
					ip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0286");
					bRetorno = false;
			    }		   
		  	}
			// La fecha de inicio del servicio debe ser anterior o igual a la fecha de fin del servicio.
			if( sFecIniNova != null && sFechaFin != null  ){
				Fecha fechaInicio = new Fecha(sFecIniNova);
				Fecha fechaFin = new Fecha(sFechaFin);
				if(fechaInicio.comparaFechas(fechaFin) > 0 ) {
					ip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0143");
					bRetorno = false;
			    }		   
		  	}
			//La fecha de inicio del servicio debe ser anterior o igual a la fecha estimada de finalización del servicio.
			if( sFecIniNova != null && sFechaFinPrevista != null  ){
				Fecha fechaInicio = new Fecha(sFecIniNova);
				Fecha fechaFinPrevista = new Fecha(sFechaFinPrevista);
				if(fechaInicio.comparaFechas(fechaFinPrevista) > 0 ) {
					ip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0014");
					bRetorno = false;
			    }		   
		  	}
		} catch (Exception e){
			ip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0002");	
			bRetorno = false;
		}
		return bRetorno;
	}
	
	/**
	 * The phase is computed against today's date, so the same record can give a different phase on
	 * another day. A null record or a bad date is rethrown as SicasException, and any other
	 * exception propagates unchanged.
	 */
	private String calculoFase(InfoSerRec oInfoSerRec_original) throws SicasException{
		try {
			String sFechaSolicitud= (String)oInfoSerRec_original.get("CAM_DEM_FEC_REQ");
			String sFechaOfrecimiento= (String)oInfoSerRec_original.get("CAM_DEM_FEC_OFR");
			String sFechaInicio=(String)oInfoSerRec_original.get("CAM_DEM_FEC_INI_SER");
			String sFechaFin=(String)oInfoSerRec_original.get("CAM_DEM_FEC_FIN_SER");
			Fecha fechaSis = new Fecha();
			String sFechaProceso = fechaSis.fechaAString();
			return InfoSerRec.obtenerFaseServicio(sFechaInicio, sFechaFin, sFechaOfrecimiento, sFechaSolicitud, sFechaProceso);
		}catch (java.lang.NullPointerException | FechaException e){
			myLog.error("calculoFase(). Excepción.");	
			throw new SicasException (e.getMessage());
		}
	}

	
}

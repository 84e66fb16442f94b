package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;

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
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemServ;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.SicasException;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Runs the control-action requests for a demand, chosen by the request key. Results, messages and
 * the next screen are all returned in m_iip. Any exception that reaches realizaAccion marks the
 * container transaction for rollback.
 */
public class SrvAccionesControl implements InterfaceAcciones {
	
	Logger myLog = Logger.getLogger(this.getClass()); //loggin de la clase

	InterfaceInfoProceso m_iip; //peticion cliente -> servidor
	InterfaceSesionUsuario m_isu; //interfaz con infoSUsuario
	SessionContext m_sc; //interfaz para el acceso a algunas informaciones de inicializacion del bean y el contexto del UserTransaction
	SrvAuxiliarAccionesControl m_utilesAcciCont=null; //objeto con acciones auxiliares para SrvAccionesControl
	
	/**Crea una nueva instancia de SrvAccionesControl
	 * 
	 * @param iip
	 * @param isu
	 * @param sc
	 */
	public SrvAccionesControl (InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc) {
		//Recojo los parametros para no reespecificarlos todo el rato
		m_iip = iip;
		m_isu = isu;
		m_sc = sc;
		
		//Creo la clase con los metodos auxiliares para las acciones de control de una demanda
		m_utilesAcciCont = new SrvAuxiliarAccionesControl();
	}
	
	//interface InterfaceAcciones
	/**
	 * Proceso de las acciones de control: Consultar, modificar, ...
	 * @return InterfaceInfoProceso datos devueltos por la accion realizada
	 */
	public InterfaceInfoProceso realizaAccion()  {
		try { 
		    String sAccion = m_iip.getClave();
		    if (myLog.isDebugEnabled()) myLog.debug("Accion:"+sAccion);
		    
		    // A key other than these two falls through and returns m_iip unchanged, with no error
		    // added.
		    if (sAccion.equals("CONSULTA")) return this.procesarConsultarAccionesControl(); 
		    else if (sAccion.equals("ACTUALIZAR_ACCIONES_CONTROL")) return this.procesarActualizarAccionesControl(); 
		}
		catch (Exception e) {
		    // When a helper has already added a message to the error map, the exception was
		    // reported there, so it is logged only at debug level. Otherwise it is logged with its
		    // stack trace.
		    if (m_iip.getMapaMsgErrores() == null || m_iip.getMapaMsgErrores().size() == 0) {
		        myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():"+m_iip.getClave(),e);
		    }
		    else {
		        if (myLog.isDebugEnabled()) myLog.debug("realizaAccion(). Excepción.\n m_iip.getClave():"+m_iip.getClave());
		    }
			// Rolls back everything done in this call, including services registered or annulled
			// before the failure. The exception is not rethrown, so the caller still gets m_iip
			// with its messages.
			m_sc.setRollbackOnly();
		}

		return m_iip;
	}

	/**
	 * Procesa la acción de consulta de las acciones de control
	 * @return 
	 * @throws Exception 
	 */
	private InterfaceInfoProceso procesarConsultarAccionesControl() throws Exception {
	    if (myLog.isDebugEnabled()) myLog.debug("Realizacion de la CONSULTA");
	    
	    //Variables
	    Map mDatosSolicitud = (Map) m_iip.getDatos(0); //Obtenemos los datos de la solicitud
	    Map mFiltro = (Map) mDatosSolicitud.get("filtroAcciCont"); //Obtenemos el filtro de la demanda (tipo,numDoc,letra,tipoInscripcion)
	    InfoPfs oInfoPfs = null; //Datos de la persona
	    InfoDem oInfoDem = null; //Datos de la demanda
	    List listaServicios = null; //Lista de servicios
	    
	    //Consultamos la persona asociada
	    oInfoPfs = this.consultarPersonaFisica(m_iip,m_isu,mFiltro);
	    
	    //Comprobamos que no haya habido ningún error en la consulta
		InfoError oInfoError = m_iip.getMapaMsgErrores(); //Obtenemos los mensajes de error
		
		// Lookup problems with the person are reported as messages, not exceptions. If any are
		// present, the demand is not queried and m_iip is returned with the request data still in
		// it.
		if (oInfoError.isEmpty()) { //Si la lista de errores es vacía, continuamos procesando
		    //Consultamos la demanda
			oInfoDem = this.consultarAccionesControl(m_iip,m_isu,mFiltro);
			
			//Comprobaciones de que la demanda se ha consultado con exito 
            UtilesServidorDem utilServDem = new UtilesServidorDem();
            InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
            InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
 
			// Services are loaded only when these checks pass and the demand exists. Otherwise
			// infoDem is returned without a service list.
			boolean bRetorno = utilServDem.comprobacionesErrores(oInfoDem,oInfoError,oInfoAdvice,oInfoInfor,null,m_iip.getModulo(),m_iip.getProceso(),m_iip.getClave());
			
			//Si tengo la demanda y no hay errores en ninguna de las consultas...
			if (bRetorno && oInfoDem.getExiste()){
		        //Consultamos los servicios ofrecidos, requeridos y realizados
				listaServicios = this.consultarServicios(m_iip,m_isu,mFiltro);	
				oInfoDem.setServiciosRecibidos(listaServicios);
			}
				
// Se recuperan los datos de la DireccionEG de la entidad asignada
				
			String idETG = m_isu.getIdEntidadGestora();
			Entidades entidad = new Entidades();
			InfoEntidad oInfoEntidad = entidad.getInfoEntidad(idETG);
// Datos de la entidad se devuelve
			HashMap infoEntidad = entidad.obtenerDireccionEG(idETG);	
			// Entity fields are copied over the address map, so a key present in both keeps the
			// value from oInfoEntidad.
			infoEntidad.putAll(oInfoEntidad);

//			 Vaciamos los datos y añadimos la informacion de la persona y los servicios ofrecidos, requeridos y realizados
			m_iip.getDatos().clear();
			Map mDatosRespuesta = new HashMap();
			mDatosRespuesta.put("infoDem", oInfoDem);
			mDatosRespuesta.put("infoPfs", oInfoPfs);
			mDatosRespuesta.put("infoEntidad", infoEntidad);

			// The destination is chosen only after the person and demand screen errors have been
			// added, because it depends on whether the error map is empty.
			mDatosRespuesta = this.determinarDestinoConsultarAccionesControl(m_iip,mDatosRespuesta);
			m_iip.addDatos(mDatosRespuesta);
		}
		return m_iip;
	}
	
	/**
	 * Procesa la accion de modificar de las acciones de control
	 * @return 
	 * @throws Exception 
	 */
	private InterfaceInfoProceso procesarActualizarAccionesControl() throws Exception  {
		// The demand sent by the screen is used only for its control-action list. The demand
		// itself is read again from the database.
		InfoDem oInfoDem = null;

//		 Datos de la peticion
        Map mDatosSolicitud = (Map) m_iip.getDatos(0);
        
        //Obtenemos la información de la DemandA que se nos envia desde la pantalla. No nos fiamos de esta información.  
        InfoDem oInfoDemAnt = (InfoDem)mDatosSolicitud.get("infoDem");
        
        //Recuperamos de BBDD la información de la demanda. 
	    InfoDem oInfoDemNue = this.consultarAccionesControl(m_iip, m_isu, oInfoDemAnt);
	    
//	 Validaciones de negocio
	    if (!m_utilesAcciCont.validaModificacionAccionesControl(m_iip,m_isu,oInfoDemNue,oInfoDemAnt)) {
	        
	    	 // Nothing is stored on this path. The database demand is returned with the control
	    	 // actions the user sent, so the screen shows the user's input again.
	    	 myLog.warn("No valido");
	        
	    	oInfoDemNue.setAccionesControl(oInfoDemAnt.getAccionesControl()); //los valores de cadena de la tabla de acciones de control se recuperan de la demanda anterior
	        oInfoDem = oInfoDemNue;

	    }else{
		    myLog.warn("Valido");
		    
		    //Utilizaremos la información de la demanda de la pantalla, pero solamente de la información de las acciones control.
	        
	        oInfoDemNue.setAccionesControl(oInfoDemAnt.getAccionesControl()); //los valores de cadena de la tabla de acciones de control se recuperan de la demanda anterior
	        //Cálculo de la próxima fecha de renovación accion seelados intensivo.
			oInfoDem = calcularProximasRenovacionesSelladoIntensivo(m_iip,m_isu,oInfoDemNue);

			// Services of deleted derived actions are annulled before those of inserted ones are
			// registered. After that the service list is read again so that the update and the
			// response carry the current services.
			this.realizarAnulacionesServicios(m_iip,m_isu,oInfoDem);
			
			//Insertamos los servicios que han sido derivados.
			oInfoDem = this.realizarRegistrosServicios(m_iip,m_isu,oInfoDem);
			
	        //  Recupero la nueva lista de servicios que tengo una vez que se han realizado los registros.
		    List listaServicios = this.consultarServicios(m_iip,m_isu,oInfoDem);
			oInfoDem.setServiciosRecibidos(listaServicios);

	        // The control actions are stored only after all service registrations and annulments
	        // have succeeded, because any of them throws on failure.
	        oInfoDem = this.actualizarAccionesControl(m_iip, m_isu, oInfoDem);
	        
	        // The update can report errors inside the returned demand without throwing. In that
	        // case the transaction is rolled back, but the response is still built.
	        if (oInfoDem.getErrores() != null && !oInfoDem.getErrores().isEmpty()) m_sc.setRollbackOnly();
	    }
        m_iip.getDatos().clear(); // vaciamos m_iip
        Map mDatosRespuesta = new HashMap();
        mDatosRespuesta.put("infoDem", oInfoDem);
        mDatosRespuesta = this.determinarDestinoActualizarAccionesControl(m_iip,mDatosRespuesta);
        m_iip.addDatos(mDatosRespuesta);
	    
        
        if (myLog.isDebugEnabled()) myLog.debug("InfoProceso devuelto"+m_iip);
	    
	    return m_iip;
	}
	
	/**Consulta las acciones de control con los datos de demanda que le llegan.
	 * @return InfoDem
	 */
	private InfoDem consultarAccionesControl(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, Map mFiltro) throws SicasException {
	    //Variables 
	    InfoDem oInfoDem = null; //Objeto para devolver los datos de la demanda
	    
	    //Fachada
	    EJBFachadaDemanda fachada = null;
		// mFiltro must hold the keys CAM_PFS_TIP_DOC, CAM_PFS_NUM_DOC and CAM_PFS_LET_DOC. On the
		// update path an InfoDem is passed here as the filter. Any failure adds ERDEM0238 and is
		// rethrown as a SicasException that carries only the message.
		try {
			//Creamos una factoria de la fachada en este servidor
			fachada = FactoriaDemanda.getFachadaDemanda();
			
			//Recuperamos el filtro de la persona
			String sTipoDoc = (String)mFiltro.get("CAM_PFS_TIP_DOC"); //Obtenemos el tipo de inscripcion
	        String sLetraDoc = (String)mFiltro.get("CAM_PFS_LET_DOC"); //Obtenemos la letra de inscripcion
	        String sNumeroDoc = (String)mFiltro.get("CAM_PFS_NUM_DOC"); //Obtenemos el número de inscripcion
	        String sTipoAccion = (String)mFiltro.get("CAM_DEM_TIP_ACCIO");
					        
	        //FACHADA
	        //Accedemos al caso de uso de consultar las acciones de control de un demanda
	        oInfoDem = fachada.consultarAccionesControl(sTipoDoc,sNumeroDoc,sLetraDoc,isu,sTipoAccion,"DEM","ACCIONES_CONTROL");
			if (myLog.isDebugEnabled()) myLog.debug("Demanda obtenida"+oInfoDem);
		}
		catch (Exception e) {
			myLog.error("consultarAccionesControl(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, Map mFiltro). Excepción.\n mFiltro:"+mFiltro+"\n oInfoDem:"+oInfoDem);
			iip.getMapaMsgErrores().addError("ERDEM0238");

			throw new SicasException(e.getMessage());
		}
		finally {
		    if (fachada != null) {
		        // Releases the facade bean. Removal failures are only logged, so they never
		        // replace the query result or the original exception.
		        try {fachada.remove();} 
		        catch (RemoteException e) {
		            myLog.error("consultarAccionesControl(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, Map mFiltro). Excepción "+e);}
		        catch (RemoveException e) {
		            myLog.error("consultarAccionesControl(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, Map mFiltro). Excepción "+e);}
		    }
		}	

		return oInfoDem;
	}

	/**Consulta la información de la persona asociada a esta demanda
	 * @return InfoPfs
	 */
	private InfoPfs consultarPersonaFisica(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, Map mFiltro) throws Exception {
	    InfoPfs oInfoPfs = null; //Objetio para los datos de la persona
	    EJBFachadaPersonaFisica fachada = null;
	    
	    //Se vuelve a consultar la persona y despues se obtienen todos sus datos a traves del EJB de personas.
	    try {
	        // This is a two-step lookup. ConsultasPfs first finds the person and reports problems
	        // in the error map. Only when that map stays empty is the full person loaded through
	        // the facade, and that result replaces the first one.
	        ConsultasPfs lconsultasPfs = new ConsultasPfs();
 
			InfoPfs oInfoPfsPantalla = new InfoPfs();
			oInfoPfsPantalla.put("CAM_PFS_TIP_DOC",(String)mFiltro.get("CAM_PFS_TIP_DOC"));
			oInfoPfsPantalla.put("CAM_PFS_LET_DOC",(String)mFiltro.get("CAM_PFS_LET_DOC"));
			oInfoPfsPantalla.put("CAM_PFS_NUM_DOC",(String)mFiltro.get("CAM_PFS_NUM_DOC"));
			
			oInfoPfs = lconsultasPfs.consultaPfs(m_iip,m_isu,oInfoPfsPantalla);
			
			if(m_iip.getMapaMsgErrores().isEmpty()){
		        //Creamos una factoria de la fachada en este servidor
		        fachada = FactoriaPersonaFisica.getFachadaPfs();
		        
		        //Recuperamos el filtro de la persona
		        String sTipoDoc = (String)mFiltro.get("CAM_PFS_TIP_DOC"); //Obtenemos el tipo de inscripcion
		        String sLetraDoc = (String)mFiltro.get("CAM_PFS_LET_DOC"); //Obtenemos la letra de inscripcion
		        String sNumeroDoc = (String)mFiltro.get("CAM_PFS_NUM_DOC"); //Obtenemos el número de inscripcion
                        
		        
				oInfoPfs = fachada.consultaPersonaFisicaCompleta(isu,sTipoDoc,sNumeroDoc,sLetraDoc);
			}
			if (myLog.isDebugEnabled()) myLog.debug("Persona obtenida"+oInfoPfs);
	    }
	    catch (Exception e) {
	        myLog.error("consultarPersonaFisica(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, Map mFiltro). Excepción.\n mFiltro:"+mFiltro+"\n oInfoPfs:"+oInfoPfs);
	        iip.getMapaMsgErrores().addError("ERDEM0238");
	        throw e;
        } finally{
    		// An exception from remove thrown here would replace any exception raised in the try
    		// block.
    		if (fachada != null) fachada.remove();
        }
	    
	    
		return oInfoPfs;
	}


	/**
	 * Consulta de la lista de servicios
	 * @return
	 * @throws Exception 
	 */
	private List consultarServicios(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, Map mFiltro) throws Exception {
	    List listaServicios = null;
	    
	    //Fachada
	    EJBFachadaDemanda fachada = null;
	    
        try {
            //Creamos una factoria de la fachada en este servidor
            fachada = FactoriaDemanda.getFachadaDemanda();
            
            //Recuperamos el filtro de la persona
            String sTipoDoc = (String)mFiltro.get("CAM_PFS_TIP_DOC"); //Obtenemos el tipo de inscripcion
            String sLetraDoc = (String)mFiltro.get("CAM_PFS_LET_DOC"); //Obtenemos la letra de inscripcion
            String sNumeroDoc = (String)mFiltro.get("CAM_PFS_NUM_DOC"); //Obtenemos el número de inscripcion
                        
//          FACHADA
            //Llamamos al caso de uso de consultar los servicios ofrecidos, requeridos y realizados de una persona
		    listaServicios = fachada.consultarServiciosGenerica(sTipoDoc,sNumeroDoc,sLetraDoc,null,null,null,Boolean.FALSE,Boolean.TRUE,Boolean.TRUE,Boolean.FALSE,isu,"DEM","ACCIONES_CONTROL");
		    if (myLog.isDebugEnabled()) myLog.debug("Servicios obtenidos"+listaServicios);
        }
        catch (Exception e) {
            myLog.error("consultarServicios(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, Map mFiltro). Excepción.\n mFiltro:"+mFiltro+"\n listaServicios:"+listaServicios);
            iip.getMapaMsgErrores().addError("ERDEM0238");
            throw e;
        }
        finally {
	        if (fachada != null) fachada.remove();
	    }
	    
		return listaServicios;
	}
	
	/**
	 * Accede a modificar la demanda con los datos de demanda que le llegan.
	 * @throws Exception 
	 */
	private InfoDem actualizarAccionesControl(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDem oInfoDem) throws Exception {
	    //Fachada
	    EJBFachadaDemanda fachada = null;
	    
	    try {
	        UtilesServidorDem utilesServDem = new UtilesServidorDem();
	        
//		    Creamos una factoria de la fachada en este servidor
		    fachada = FactoriaDemanda.getFachadaDemanda();
	        oInfoDem = fachada.modificarAccionesControl(oInfoDem, isu);
	        
			if (myLog.isDebugEnabled()) myLog.debug("Demanda obtenida"+oInfoDem);
			// The boolean result is not used. The checks only add their messages to the maps in
			// m_iip.
			utilesServDem.comprobacionesErrores(oInfoDem,m_iip.getMapaMsgErrores(),m_iip.getMapaMsgAdvertencias(),m_iip.getMapaMsgInformativos(),null,m_iip.getModulo(),m_iip.getProceso(),m_iip.getClave());		    
	    }
        catch (Exception e) {
            myLog.error("actualizarAccionesControl(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDem oInfoDem). Excepción.\n oInfoDem:"+oInfoDem);
            iip.getMapaMsgErrores().addError("ERDEM0239");
            throw e;
        }
        finally {
	        if (fachada != null) fachada.remove();
	    }
	    
		return oInfoDem;
	}
	
	/**Calcula las proximas fechas de renovacion de una demanda al modificar la accion de control sellado intensivo
	 * @return InfoDem
	 * @throws Exception 
	 */
	private InfoDem calcularProximasRenovacionesSelladoIntensivo(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDem oInfoDem) throws Exception {
	    // Sets the next renewal dates in one of two ways and returns at the first that applies. If
	    // an inserted sellado intensivo action is found, the sellado intensivo calculation is
	    // used. Otherwise, if the demand is not suspended, the first action with type "1" that is
	    // either in state "2", or in state "1" with a real end date, starts the ordinary
	    // calculation. If neither applies, proximaRenovacion is left as it was.
	    try {
    	    //Variables
    	    List listaAccionesControl = oInfoDem.getAccionesControl(); //Obtenemos las acciones de control de la demanda
    	    UtilesServidorDem utilesServ = new UtilesServidorDem(); //Creamos el util servidor
    	    
    	    //Buscamos la accion sellado intensivo dentro de la lista de acciones control
		    HashMap mAccion = UtilesDem.comprobarAccionSelladoIntensivo(m_iip.getInterfaceTV(),(ArrayList)UtilesInfo.obtenerInsertados(listaAccionesControl),null);
		    
		    //Comprobamos si se esta añadiendo una accion selladoIntensivo
		    if (mAccion != null) {
		        //Datos para llamar al calcular la proxima renovacion
		        boolean renovacion = false;
		        
		        //ACCESO AL CALCULO DE LA PROXIMA RENOVACION POR SELLADO INTENSIVO
                Map mFechas = utilesServ.calcularProximaRenovacionSelladoIntensivo(isu, oInfoDem, null, mAccion, renovacion, false);
                oInfoDem.setProximaRenovacion((List)mFechas.get("GRP_PROX_RENOV"));
                
                return oInfoDem;
		    }
		    //Comprobamos si la situacion de la demanda es suspensa/suspenso por accion de control
		    if (!m_utilesAcciCont.esDemandaSituacionSuspension(oInfoDem)) {
		    	myLog.warn("Proxima renovacion - La demanda NO esta suspendida");
		        
		        //Me recorro toda la lista de acciones de control
			    for (int i=0; i<listaAccionesControl.size(); i++) {
				    // Every action must carry CAM_DEM_TIP_ACCIO, because sTipo.equals is called on
				    // it without a null check.
				    mAccion = (HashMap)listaAccionesControl.get(i); //Obtenemos la accion de control
					Object sTipo = mAccion.get("CAM_DEM_TIP_ACCIO"); //... y su tipo
					Object estado = mAccion.get("CAM_ESTADO"); //... su estado
					Object fechaFinReal = mAccion.get("CAM_DEM_FEC_FIN_REA_ACC"); //... y su fecha fin real
				
					//Comprobamos que sea una Accion Sellado Intensivo borrada, o sin modificar y con su fecha fin real informada
					if ((sTipo.equals("1") && estado != null && estado.equals("2")) || (sTipo.equals("1") && estado != null && estado.equals("1")&& fechaFinReal != null)) {
					    myLog.warn("Proxima renovacion - Es una accion de sellado intensivo borrada");
					    
					    //Datos necesarios para calcular la proxima renovacion
					    boolean discapacidadEspecial = m_utilesAcciCont.getDiscapacidadEspecialDem(oInfoDem); //Obtenemos la discapacidad especial
					    // This can only be null in the state "2" case, because the state "1" case
					    // requires a real end date. In that case the calculation starts from
					    // today.
					    String sFechaInicioCalculo = (String)mAccion.get("CAM_DEM_FEC_FIN_REA_ACC"); //Obtenemos la fecha fin real de la accion
					    
					    //Si la fecha no esta informada se toma la fecha actual
					    if (sFechaInicioCalculo == null) sFechaInicioCalculo = new Fecha().fechaAString();
					    
						if (myLog.isDebugEnabled()) myLog.debug("Proxima renovacion - Llamada al caso de uso de proxima renovacion");
						
//					    ACCESO AL CASO DE USO DE PROXIMA RENOVACION
						Map mFechas = new UtilesServidorDem().calcularProximaRenovacion(iip,isu,oInfoDem,discapacidadEspecial,sFechaInicioCalculo,null);
						oInfoDem.setProximaRenovacion((List)mFechas.get("GRP_PROX_RENOV"));
						
						// Only the first matching action is used. Any later ones are ignored.
						return oInfoDem;
					}
				}
		    }

			if (myLog.isDebugEnabled()) myLog.debug("Fechas de proxima renovacion"+oInfoDem.getProximaRenovacion());
	    } 
	    catch (Exception e) {
	        myLog.error("calcularProximasRenovacionesSelladoIntensivo(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDem oInfoDem). Excepción.\n oInfoDem:"+oInfoDem);
		    e.printStackTrace();
		    iip.getMapaMsgErrores().addError("ERDEM0257");
	        throw e;
	    }
	    
		return oInfoDem;
	}
	
	/**
	 * Realiza el registro de los servicios de las acciones derivadas insertadas en las acciones de control de la demanda que le llega.
	 * @throws Exception 
	 */
	private InfoDem realizarRegistrosServicios(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDem oInfoDem) throws Exception{
		
		if (myLog.isDebugEnabled()) myLog.debug("Realizacion del registro de servicios");
		
		// Handles control actions of type "3" or "4". For each derived action in state "3" with
		// derived type "3" or "4", a service is registered and its identifier is written into
		// CAM_DEM_SER_DER on the derived action map, so the later update stores the link. The
		// first registration failure adds ERDEM0258 and stops the whole loop.
		try {
			//Variables
		    List listaAccionesControl = oInfoDem.getAccionesControl();
		    // RESULTADO is compared with equals, so a failure is detected only when the result is
		    // an Integer equal to 1. The value must not be a String.
		    Integer valor = new Integer("1");
		    // A single exception object with no message is thrown for every failure. The details
		    // are carried by the message added to the error map.
		    Exception err = new Exception();
		    
		    //Objeto util servidor de demanda
			UtilesServidorDemServ uSD = new UtilesServidorDemServ();
			
			Integer res_err = new Integer("1");
		    
		    //Recorro la lista de acciones de control
			for (int i=0; i<listaAccionesControl.size(); i++){
			    //Recoger la accion control
			    Map mAccionControl = (Map) listaAccionesControl.get(i);
				if (myLog.isDebugEnabled()) myLog.debug("Accion de control"+mAccionControl);
				
			    //Me quedo con las acciones de control de tipo 3 o 4
		        if (mAccionControl.get("CAM_DEM_TIP_ACCIO").equals("3") || this.validaTipusAccioControl(mAccionControl)) {
	
		        	// Runs before the derived actions of the same control action. It never throws,
		        	// so a failed automatic insertion does not stop the registrations.
		        	inserirAutomaticamentServeiRebut(mAccionControl,iip,isu,oInfoDem);
		        	
				    //Me quedo con la lista de acciones derivadas
				    List listaAccionesDerivadas = (List) mAccionControl.get("AGR_DEM_ACC_DER");
				    
				    if (listaAccionesDerivadas != null) {
					    //Me recorro la lista de acciones derivadas
					    for (int j=0; j<listaAccionesDerivadas.size(); j++){
						    //Obtengo cada una de las acciones derivadas
						    Map mAccionDerivada = (Map) listaAccionesDerivadas.get(j);
							if (myLog.isDebugEnabled()) myLog.debug("Accion derivada"+mAccionDerivada);
							
						    //Comprobamos que se haya insertado en esta modificacion
						    Object estado = mAccionDerivada.get("CAM_ESTADO"); //... y su estado
						    if (estado != null && estado.equals("3")) {
								if (myLog.isDebugEnabled()) myLog.debug("Accion derivada insertada");
								
								//Me quedo con el tipo de accion derivada
								Object sTipoAccionDerivada = mAccionDerivada.get("CAM_DEM_TIP_ACC_DER");
								
				                // Comprobamos si la accion derivada es del tipo de servicio ofrecido
				                if (sTipoAccionDerivada.equals("3")) {
				        			if (myLog.isDebugEnabled()) myLog.debug("Accion derivada de SERVICIO OFRECIDO");
									
				        			//Obtenemos la informacion del servicio a realizar
				        			InfoSerRec oInfoSerRec = m_utilesAcciCont.getServicioOfrecido(mAccionDerivada,oInfoDem,isu);
				        			
				                    //Realizamos el registro del servicio
				        			Map m = uSD.realizarRegistroServicio(iip, iip.getMapaMsgErrores(), isu, m_sc, oInfoDem, oInfoSerRec, null, false, "ACCIONES_CONTROL");
				        			if (myLog.isDebugEnabled()) myLog.debug("Resultado"+m);
				        			if (m.get("RESULTADO").equals(valor)){
				        				List lista = new ArrayList();
				        				
				        				lista.add(m_isu.getElemento("ACSREDDE","3","")); //Obtenemos la descripcion del tipo del servicio ofrecido
				        				lista.add(oInfoSerRec.get("CAM_DEM_COD_SER")); //Obtenemos el codigo del servicio
				        				lista.add(oInfoSerRec.get("CAM_DEM_FEC_OFR")); //Obtenemos la fecha del servicio
				        				
				        				iip.getMapaMsgErrores().addError("ERDEM0258",lista);
				        				throw err;
				        			}
				        			//Obtenemos el identificador del servicio ofrecido
				        			Object idServicio = m.get("IDENTIFICADOR_SERVICIO");

				        			//Guardamos el identificador del servicio en la accion derivada
				        			mAccionDerivada.put("CAM_DEM_SER_DER", idServicio);
				        		}
				                /** Comprobamos si la accion derivada es del tipo de servicio requerido */
				                else if (sTipoAccionDerivada.equals("4")){
								    if (myLog.isDebugEnabled()) myLog.debug("Accion derivada de SERVICIO REQUERIDO");
								    
				                    //Obtenemos la informacion de la demanda y de la persona asociada
				                	if (myLog.isDebugEnabled()) myLog.debug("Informacion de la demanda"+oInfoDem);
				                	
				                    //Obtenemos la informacion del servicio a realizar
				                	InfoSerRec oInfoSerRec = m_utilesAcciCont.getServicioRequerido(mAccionDerivada,oInfoDem,isu);
				        			
				                    //Realizamos el registro del servicio
				        			Map m = uSD.realizarRegistroServicio(iip,iip.getMapaMsgErrores(),isu,m_sc,oInfoDem,oInfoSerRec,null,false, "ACCIONES_CONTROL");
				        			if (myLog.isDebugEnabled()) myLog.debug("Resultado"+m);
				        			
				        			if (m.get("RESULTADO").equals(res_err)){
				        				List lista = new ArrayList();
				        				
				        				lista.add(m_isu.getElemento("ACSREDDE","4","")); //Obtenemos la descripcion del tipo del servicio requerido
				        				lista.add(oInfoSerRec.get("CAM_DEM_COD_SER")); //Obtenemos el codigo del servicio
				        				lista.add(oInfoSerRec.get("CAM_DEM_FEC_REQ")); //Obtenemos la fecha del servicio
				        				
				        				iip.getMapaMsgErrores().addError("ERDEM0258",lista);
				        				throw err;
				        			}
				        			
				        			//Obtenemos el identificador del servicio requerido
				        			Object idServicio = m.get("IDENTIFICADOR_SERVICIO");
				        			
				        			//Guardamos el identificador del servicio en la accion derivada
				        			mAccionDerivada.put("CAM_DEM_SER_DER", idServicio);
				                }
				            }
					    }
				    }
				}
			}
		}
		catch (Exception e) {
		    // The generic ERDEM0242 is added only when no more specific message, such as
		    // ERDEM0258, has been recorded yet.
		    if (iip.getMapaMsgErrores() == null || iip.getMapaMsgErrores().size() == 0) {
		        myLog.error("realizarRegistrosServicios(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDem oInfoDem). Excepción.\n oInfoDem:"+oInfoDem,e);
		        iip.getMapaMsgErrores().addError("ERDEM0242");
		    }
		    else {
		        if (myLog.isDebugEnabled()) myLog.debug("realizarRegistrosServicios(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDem oInfoDem). Excepción.\n oInfoDem:"+oInfoDem);
		    }
		    throw e;
		}
		
		return oInfoDem;
	}
	
	
	/***
	 * Añadir un servicio automaticamente al rebre una accio de control de Orientacion Laboral.
	 * @param accionControl
	 * @param iip
	 * @param isu
	 * @param infoDem
	 */
	private void inserirAutomaticamentServeiRebut(Map accionControl,InterfaceInfoProceso iip, InterfaceSesionUsuario isu,InfoDem infoDem){
	
		
		
		// Does nothing unless validaCondicionsInserirServei allows the insertion.
		if (!validaCondicionsInserirServei(accionControl,infoDem)){
			return;
		}
		
		
		// Es insereix a la taula el servei rebut per una Accio de Control d'Orientacio Laboral
		
		InfoSerRec dadesServei = new InfoSerRec();
		// The order of these calls matters. The demand fields and then the action fields are
		// copied over the two fixed values, so either map can override them if it has the same
		// key. CAM_DEM_RES is set last, so it is always null.
		dadesServei.put("CAM_DEM_COD_SER", "16A"); //Tipus del servei inserit. Sempre sera 16A.		
		dadesServei.put("CAM_DEM_VIA_FIN_SER", "109"); // 109 SERVEI REBUT PER UNA AC.
		dadesServei.putAll(infoDem); //Afegim la informaciio de la demanda.
		dadesServei.putAll(accionControl);  //Afegim la informacio de L'ACCIO DE CONTROL QUE ES INSERTA DE FORMA AUTOMATICA.
		dadesServei.put("CAM_DEM_RES", null);
		
		
		UtilesServidorDemServ ut = new UtilesServidorDemServ();
		try {
			
			// The result map is ignored and exceptions are swallowed, so this insertion never
			// affects the outcome of the update. The swallowed error is logged only when debug is
			// enabled.
			ut.realizarRegistroServicio(iip,iip.getMapaMsgErrores(),isu,m_sc,infoDem,dadesServei,null,false,"ACCIONES_CONTROL");
		} catch (Exception e) {
			if (myLog.isDebugEnabled()) myLog.error("Error inserint servei rebut per Accio de Control d'Orientació Laboral", e);
		}
	}
	
	/**
	 * Returns true only when CAM_DEM_TIP_ACCIO is "4", CAM_ESTADO is "3", the demand state is not
	 * N, T, H or O, and the current situation is not B. The letter checks ignore case.
	 */
	private boolean validaCondicionsInserirServei(Map accionControl, InfoDem infoDem) {

		if (!validaTipusAccioControl(accionControl)){
			return false;
		}
		if (validaEstatAccioControl(accionControl)){
			return false;
		}
		
		if (validaEstatDemanda(infoDem)){
			return false;
		}
		
		if (validaSituacioAdminsitrativa(infoDem)){
			return false;
		}
		
		
		return true;
	}

	private boolean validaSituacioAdminsitrativa(InfoDem infoDem) {
		// CAM_DEM_COD_SIT_ACT must be present, because equalsIgnoreCase is called on it directly.
		String sit_adm = (String) infoDem.get("CAM_DEM_COD_SIT_ACT");
		return sit_adm.equalsIgnoreCase("B");
		
	}

	private boolean validaEstatDemanda(InfoDem infoDem) {
		// CAM_DEM_EST_DEM must be present for the same reason.
		String estat_demanda = (String) infoDem.get("CAM_DEM_EST_DEM");		
		return (estat_demanda.equalsIgnoreCase("N") || estat_demanda.equalsIgnoreCase("T")|| estat_demanda.equalsIgnoreCase("H") || estat_demanda.equalsIgnoreCase("O")) ;
	}

	private boolean validaTipusAccioControl(Map accionControl) {
			Object sTipo = accionControl.get("CAM_DEM_TIP_ACCIO"); 
			return (sTipo.equals("4"));
	}

	private boolean validaEstatAccioControl(Map accionControl) {
        Object estado = accionControl.get("CAM_ESTADO"); //... y su estado
        return (estado == null || !estado.equals("3"));
	}


	/**
	 * Realiza la anulacion de las fases de servicio de las acciones derivadas borradas
	 * @throws Exception 
	 */
	private void realizarAnulacionesServicios(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDem oInfoDem) throws Exception {
		if (myLog.isDebugEnabled()) myLog.debug("Llamada a la anulación de servicios");
		
	    //Fachada
		EJBFachadaDemanda fachada = null;
		
		// For control actions of type "3" or "4", every derived action in state "2" has its
		// service phase annulled. The service is found by matching CAM_DEM_SER_DER against
		// CAM_DEM_IDE_SER in the services received by the person. If that list is null or empty,
		// the annulment is called with an empty InfoSerRec.
		try {
			//Variables
		    List listaAccionesControl = oInfoDem.getAccionesControl();
//	        Objeto util servidor de demanda
			UtilesServidorDemServ uSDS = new UtilesServidorDemServ();
		    
		    
		    //Recorro la lista de acciones de control
		    for (int i=0; i<listaAccionesControl.size(); i++){
			    //Obtener la accion control
		        Map mAccionControl = (Map) listaAccionesControl.get(i);
		        
				if (myLog.isDebugEnabled()) myLog.debug("Anulacion de servicios - Tipo de accion de control"+mAccionControl.get("CAM_DEM_TIP_ACCIO"));
				
			    //Comprobamos el tipo de accion de control que vamos a añadir
		        if (mAccionControl.get("CAM_DEM_TIP_ACCIO").equals("3") || this.validaTipusAccioControl(mAccionControl)) {
				    //Obtengo la lista de acciones derivadas
				    List listaAccionesDerivadas = (List) mAccionControl.get("AGR_DEM_ACC_DER");
				    if (listaAccionesDerivadas != null) {
				        //Me recorro la lista de acciones derivadas
				        for (int j=0; j<listaAccionesDerivadas.size(); j++){
					        //Recogo cada una de las acciones derivadas
						    Map mAccionDerivada = (Map) listaAccionesDerivadas.get(j);
		
						    //Comprobamos que se haya borrado en esta modificacion
						    Object estado = mAccionDerivada.get("CAM_ESTADO"); //... y su estado
							if (myLog.isDebugEnabled()) myLog.debug("Anulacion de servicios - Estado de accion derivada"+estado);

							if (estado != null && estado.equals("2")) {//El estado es borrado
						    	//Comprobamos el tipo de accion derivada
								Object sTipoAccionDerivada = mAccionDerivada.get("CAM_DEM_TIP_ACC_DER");
								if (myLog.isDebugEnabled()) myLog.debug("Anulacion de servicios - Tipo de accion derivada"+sTipoAccionDerivada);
								
								
								//Obtenemos la lista de servicios recibidos
								if (fachada == null) fachada = FactoriaDemanda.getFachadaDemanda();
								ArrayList serRec = fachada.consultarServiciosRecibidos((String)oInfoDem.get("CAM_PFS_TIP_DOC"),(String)oInfoDem.get("CAM_PFS_NUM_DOC"),(String)oInfoDem.get("CAM_PFS_LET_DOC"),m_isu,m_iip.getModulo(),m_iip.getProceso());

								//VARIABLES
								InfoSerRec oInfoSerRec = new InfoSerRec();
								
								if (serRec!=null && !serRec.isEmpty()){
								    //Recuperamos el identificador del servicio a tratar
								    String idSer = (String) mAccionDerivada.get("CAM_DEM_SER_DER");
									//Obtenemos el registro que tiene como identificador el pasado por parametro
									ArrayList fila = UtilesInfo.contieneValorFilas(serRec,idSer,"CAM_DEM_IDE_SER");
									// Uses only the first matching row.
									if (fila != null && !fila.isEmpty()) {
										Integer iNumFila = (Integer)fila.get(0);
										HashMap hInfoSerRec = (HashMap)serRec.get(iNumFila);
										oInfoSerRec.putAll(hInfoSerRec);
									}
								}
								
								//Comprobamos si se esta realizando la anulacion de una fase de un servicio ofrecido
								if (sTipoAccionDerivada.equals("3")) {
				                    //Anulamos la fase del servicio
	    							if (myLog.isDebugEnabled()) myLog.debug("Anulacion de servicios - Llamada a caso de uso de anulacion de servicio (servicio ofrecido)");
				        			Map m = uSDS.realizarAnulacionFaseServicio (iip, isu, m_sc, oInfoDem, oInfoSerRec, "3",null);
				        			// The annulment reports failure with the String "Error", not
				        			// with the Integer used by registration.
				        			if (m.get("RESULTADO").equals("Error")){
				        				List lista = new ArrayList();
				        				
				        				lista.add(m_isu.getElemento("ACSREDDE","3","")); //Obtenemos la descripcion del tipo del servicio ofrecido
				        				lista.add(oInfoSerRec.get("CAM_DEM_COD_SER")); //Obtenemos el codigo del servicio
				        				lista.add(oInfoSerRec.get("CAM_DEM_FEC_OFR")); //Obtenemos la fecha del servicio
				        				
				        				iip.getMapaMsgErrores().addError("ERDEM0259",lista);
				        				throw new Exception();
				        			}
				        		}
				                else if (sTipoAccionDerivada.equals("4")) {
				                    //Anulamos la fase del servicio
	    							if (myLog.isDebugEnabled()) myLog.debug("Anulacion de servicios - Llamada a caso de uso de anulacion de servicio (servicio requerido)");
				        			Map m = uSDS.realizarAnulacionFaseServicio (iip, isu, m_sc, oInfoDem, oInfoSerRec, "4",null);
				        			if (m.get("RESULTADO").equals("Error")){
				        				List lista = new ArrayList();
				        				
				        				lista.add(m_isu.getElemento("ACSREDDE","4","")); //Obtenemos la descripcion del tipo del servicio requerido
				        				lista.add(oInfoSerRec.get("CAM_DEM_COD_SER")); //Obtenemos el codigo del servicio
				        				lista.add(oInfoSerRec.get("CAM_DEM_FEC_REQ")); //Obtenemos la fecha del servicio
				        				
				        				iip.getMapaMsgErrores().addError("ERDEM0259",lista);
				        				throw new Exception();
				        			}
								
				                }
						    }
					    }
					}
				}			
			}
		}
        catch (Exception e) {
            // The generic ERDEM0243 is added only when no more specific message, such as
            // ERDEM0259, has been recorded yet.
            if (iip.getMapaMsgErrores() == null || iip.getMapaMsgErrores().size() == 0) {
                myLog.error("realizarAnulacionesServicios(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDem oInfoDem). Excepción.\n oInfoDem:"+oInfoDem,e);
                iip.getMapaMsgErrores().addError("ERDEM0243");
            }
            else {
                if (myLog.isDebugEnabled()) myLog.debug("realizarAnulacionesServicios(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDem oInfoDem). Excepción.\n oInfoDem:"+oInfoDem);
            }
            throw e;
        }
		finally {
		    if (fachada != null)  fachada.remove();
		}
	}

	/**Selecciona a donde debe ir el control segun los datos de persona y de demanda
	 * @param iip InterfaceInfoProceso
	 * @param mapa HashMap
	 * @return Map
	 */
	private Map determinarDestinoConsultarAccionesControl(InterfaceInfoProceso iip, Map mapa) {
	    InfoPfs oInfoPfs = (InfoPfs)mapa.get("infoPfs");
	    InfoDem oInfoDem = (InfoDem)mapa.get("infoDem");
	    
	    if (oInfoPfs != null) m_utilesAcciCont.addErroresPantallaPfs(oInfoPfs,iip);
	    if (oInfoDem != null) m_utilesAcciCont.addErroresPantallaDem(oInfoDem,iip);
	    
		// If there are any errors, control goes back to the identification screen. Otherwise it
		// goes on to the control-action screen.
		if (iip.getMapaMsgErrores().size()>0) {
			mapa.put("moduloDest","DEM");
			mapa.put("accionDest","demaccicontiden");
		}
		else {
			mapa.put("moduloDest","DEM");
			mapa.put("accionDest","demaccicont");
		}

		return mapa;
	}
	
	/**Selecciona a donde debe ir el control segun los datos de demanda
	 * @param iip InterfaceInfoProceso
	 * @param mapa HashMap
	 * @return Map
	 */
	private Map determinarDestinoActualizarAccionesControl(InterfaceInfoProceso iip, Map mapa) {
	    InfoDem oInfoDem = (InfoDem)mapa.get("infoDem");
	    
	    //NO SE LLAMA A COMPROBACIONES DE ERROR DE LA DEMANDA PARA NO DUPLICAR MENSAJES
	    m_utilesAcciCont.addErroresPantallaDem(oInfoDem,iip);
	            
	    // Both outcomes go to the same control-action screen, which shows any errors.
	    if (iip.getMapaMsgErrores().size()>0){
		    mapa.put("moduloDest","DEM");
			mapa.put("accionDest","demaccicont");
		}
		else {
		    mapa.put("moduloDest","DEM");
			mapa.put("accionDest","demaccicont");
		}

		return mapa;
	}
}

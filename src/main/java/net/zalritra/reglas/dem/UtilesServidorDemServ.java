/*
 * Applies business rules to a demand's service records (InfoSerRec maps keyed by CAM_ field
 * names): cancelling a phase, modifying, registering, continuing a registration after a duplicate
 * confirmation, self-requesting a service, and suspending or reactivating the demand around course
 * attendance. The main entry points read the system property sicas.serveis_dem.old. When it is "S"
 * they run the in-class *_old routines; otherwise a ServeisI action from ServeisDemFactory does
 * the work with an EJBFachadaDemanda that is removed in finally. The in-class routines derive a
 * phase code from the record's dates, search the stored services with the matching helpers,
 * validate, persist through the facade and report through a HashMap.
 */
package net.zalritra.reglas.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import javax.ejb.RemoveException;
import javax.ejb.SessionContext;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.serveis.ServeisDemFactory;
import net.zalritra.reglas.dem.serveis.ServeisI;
import net.util.SicasException;
import org.apache.log4j.Logger;
import java.util.List;
import local.datos.Entidades;
import net.obj.InfoComunicaciones;
import net.zalritra.util.UtilsServidor;
import net.util.dem.UtilesDem;
import java.util.Map;
import net.interfaces.InterfaceTV;
import net.obj.InfoProceso;
import net.zalritra.comunes.UtilesServidorReglas;
import net.util.DeepClone;
import java.util.Collections;
import net.util.datos.ordenacion.OrdenadorFecha;
import net.util.datos.ordenacion.OrdenadorInverso;
import net.util.datos.ordenacion.OrdenadorMultiple;
import java.util.Vector;





/**
 * The only instance field is the logger, so an instance keeps no state between calls. Each facade
 * is obtained inside the method that uses it. Everything else travels in the InfoDem, InfoSerRec,
 * process and session objects passed as arguments, and several methods change those objects in
 * place.
 */
public class UtilesServidorDemServ {
	
	
	/**
	 * Logger named after the runtime class. Most messages are guarded by isDebugEnabled, so the
	 * concatenation of large maps into strings only happens when debug output is on.
	 */
	Logger myLog = Logger.getLogger(this.getClass());

	

	
	/**
	 * Cancels one phase of a received service through the action-based path. The caller's
	 * infoSerRec is updated in place from the action's service map, so callers read the resulting
	 * record from their own object and the outcome from the returned map. Exceptions from the
	 * factory or the action reach the caller unchanged, after the facade has been removed.
	 */
	public HashMap realizarAnulacionFaseServicio(InterfaceInfoProceso oInfoProceso,
		  InterfaceSesionUsuario oSesionUsuario, Object oContext,
		  InfoDem infoDem, InfoSerRec infoSerRec, String faseSer, String CAOrigen) 
	throws Exception {
		
		// The property is read on every call, so the implementation can be switched while the
		// server runs. Only a value equal to "S", as judged by UtilesInfo.areStringEquals, selects
		// the old routine.
		String serveis_old = System.getProperty("sicas.serveis_dem.old");
		if (UtilesInfo.areStringEquals(serveis_old, "S"))
			return realizarAnulacionFaseServicio_old(oInfoProceso, oSesionUsuario, oContext,
					infoDem, infoSerRec, faseSer, CAOrigen);
		
		// These are declared outside the try so the finally block can reach them. ejbDem stays
		// null when FactoriaDemanda.getFachadaDemanda throws, and the null check before remove
		// covers that case.
		EJBFachadaDemanda ejbDem = null;
		ServeisI accio = null;
		HashMap retorno = null;
		try {
			ejbDem = FactoriaDemanda.getFachadaDemanda();
			// The factory receives the facade that the action must use, so the action and this
			// method share one EJB instance and this method is responsible for removing it.
			accio = ServeisDemFactory.anulacioFaseServei(oInfoProceso,
					  oSesionUsuario, oContext,
					  infoDem, infoSerRec, faseSer, CAOrigen, ejbDem);
			// realizaAccion returns an Object, and this entry point needs it to be a HashMap. Any
			// other type raises ClassCastException before the service map is copied back.
			retorno = (HashMap) accio.realizaAccion();
			// putAll overwrites the caller's fields with the action's version of the service. Keys
			// that the action did not return keep their old values.
			infoSerRec.putAll( accio.getServei() );
		}
		catch (Exception e) {
			// Rethrown as is; the catch only lets the finally block run before the same exception
			// reaches the caller.
			throw e;
		}
		finally {
			accio = null;
			// remove runs even when the action failed, so the facade does not outlive the call.
			if (ejbDem!=null)
				ejbDem.remove();
		}

		// Logging happens after the facade is released and after infoSerRec has been merged, so
		// the printed service is the one the caller will see.
		if (myLog.isDebugEnabled()) {
			myLog.debug("realizarAnulacionFaseServicio retorno::");
			myLog.debug("servei::"+infoSerRec);
			myLog.debug("retorno::"+retorno);	
		}
		return retorno;
		
	}
	

	/**
	 * Anula una fase de servicio (anular servicio ofrecido, oferta, anular servicio 
	 * requerido, peticion, anular servicio recibido)
	 * 
	 * @param infoDem Informacion del demandante: todos los campos del demandante
	 * @param infoSerRec Informacion del servicio recibido: todos los campos del servicio recibido
	 * @param faseSer indica a que fase del servicio se refiere anular(Recibido/Ofrecido). 
	 * Valores: 1 servicio recibido, 2 oferta, 3 servicio requerido, 4 peticion 
	 * @param oInfoProceso es el InfoProceso para usarlo para conseguir
	 * la conexión a la base de datos o para crear XML's
	 * @param oSesionUsuario SesionUsuario está compuesto por el código
	 * de la comunidad
	 * @param oContext Session Context de la llamada al servidor de negocio
	 * @param CAOrigen Comunidad que invoca a la función.
	 */
	public HashMap realizarAnulacionFaseServicio_old(InterfaceInfoProceso oInfoProceso,
			InterfaceSesionUsuario oSesionUsuario, Object oContext,
			InfoDem infoDem, InfoSerRec infoSerRec, String faseSer, String CAOrigen) 
	throws Exception{
		
		if (myLog.isDebugEnabled()) {
			myLog.debug("Inicio: realizarAnulacionFaseServicio(oInfoProceso,oSesionUsuario,oContext,infoDem,infoSerRec,faseSer,CAOrigen)");
		}
		// Validation failures in this routine go into the process's error map, not into a returned
		// list. The returned map carries only RESULTADO, with "Error" or "Fase anulada", so
		// callers must read the error codes from oInfoProceso.
		InfoError infoError = oInfoProceso.getMapaMsgErrores();
		// The facade is obtained before the validations so that the itinerary check and the update
		// inside the try can use it.
		EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
		
		String sitDem = (String)infoDem.get("CAM_DEM_COD_SIT_ACT");

		HashMap hHashRetorno = new HashMap(); 


		
		// The service code drives the lock check below. It is read before any field of the record
		// is cleared.
		String srvCod = (String)infoSerRec.get("CAM_DEM_COD_SER");
		
		// The lock check comes first. A blocked service code ends the cancellation with ERDEM0457
		// before any phase rule or database access. Under GESTION_SERVICIOS, faseSer chooses which
		// cancel process name is checked; see esCodigoBloqueoAnular.
		if ( esCodigoBloqueoAnular(oInfoProceso, faseSer, srvCod, oSesionUsuario) ) {

				hHashRetorno.put("RESULTADO", "Error");
				infoError.addError("ERDEM0457");
				return hHashRetorno;			
		}
		
		
		// A request can be cancelled only while nothing later exists. An offer date, or a start
		// date together with a funding route, gives ERDEM0117. A start date without a funding
		// route does not block it.
		if (faseSer.equals("4")) { // Anulando peticion
			//Cuando vamos a anular una peticion, si tiene oferta o ya se ha prestado
			//el servicio daremos un mensaje de error.
			if ((infoSerRec.get("CAM_DEM_FEC_OFR")!=null)||
				((infoSerRec.get("CAM_DEM_FEC_INI_SER")!=null) && 
				 (infoSerRec.get("CAM_DEM_VIA_FIN_SER")!=null))) {
				hHashRetorno.put("RESULTADO", "Error");
				infoError.addError("ERDEM0117");
				return hHashRetorno;
			}
			//También comprobaremos la fecha de caducidad de la petición.
			if (infoSerRec.get("CAM_DEM_FEC_CAD_SER") != null) {
				Fecha fechaSis = new Fecha();
				String fechaCad = (String)infoSerRec.get("CAM_DEM_FEC_CAD_SER");
				Fecha fechaC = new Fecha(fechaCad);
				if (fechaC.comparaFechas(fechaSis,false)<0) {
					infoError.addError("ERDEM0116");
					hHashRetorno.put("RESULTADO","Error");
					return hHashRetorno;
				}
			}
		}
		
		// A required service that already has both a funding route and a start date cannot be
		// cancelled (ERDEM0118). Either field on its own does not block the cancellation.
		if (faseSer.equals("3")) {//Anulando servicio requerido.
			//Si tiene fecha de inicio y fecha de fin de servicio no se puede anular.
			if ((infoSerRec.get("CAM_DEM_VIA_FIN_SER") != null)&&
				(infoSerRec.get("CAM_DEM_FEC_INI_SER") != null)) {
				hHashRetorno.put("RESULTADO", "Error");
				infoError.addError("ERDEM0118");
				return hHashRetorno;
			}
		} 
		
		try {
			// Itinerari amb activitats
			if ( esBorradoItinerariConActivitats(infoSerRec, faseSer, fachada, oInfoProceso,
					  oSesionUsuario, oContext, infoDem) ) {
				hHashRetorno.put("RESULTADO", "Error");
				infoError.addError("ERDEM0547");				
				return hHashRetorno;
			}
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("Actualizamos en base de datos el servicio anulado");
			}			  
			
			// tipoAcc is passed as the action type of the update. It stays empty for the two
			// start-date modification processes and the tutor modification process. Every other
			// process sends "13".
			String tipoAcc="";
			String proceso = oInfoProceso.getProceso();
			if (!proceso.equals("MODIF_DATA_INICI_SERVEI") &&
				!proceso.equals("MODIF_DATA_INICI_SERVEI_AGE") &&
				!proceso.equals("MODIF_TUTOR_SERVEI")) {
	
				tipoAcc = new String("13");
			}
			
			
			// Each phase clears only its own fields. The record is updated first and only deleted
			// further down if no earlier phase remains, so a cancellation that leaves other phases
			// filled keeps the record.
			if (faseSer.equals("4")) {//Anulando peticion
				infoSerRec.put("CAM_DEM_FEC_REQ",null);
				infoSerRec.put("CAM_DEM_FOR_REQ",null);
				infoSerRec.put("CAM_DEM_FEC_CAD_SER",null);
				infoSerRec.put("CAM_DEM_GES_SOL", null);
			}
			
			// Cancelling the required phase removes the offer data. Course number and name, hours,
			// start date, planned end and managing entity are cleared only when the record has no
			// funding route.
			if (faseSer.equals("3")){//Anulando servicio requerido.
				infoSerRec.put("CAM_DEM_FEC_OFR",null);
				infoSerRec.put("CAM_DEM_MOT_REC",null);
				infoSerRec.put("CAM_DEM_GES_OFR",null);
				if ((infoSerRec.get("CAM_DEM_VIA_FIN_SER") == null)) {
					infoSerRec.put("CAM_DEM_NUM_CUR_SER",null);
					infoSerRec.put("CAM_DEM_NOM_CUR_SER",null);
					infoSerRec.put("CAM_DEM_NUM_HOR_SER",null);
					infoSerRec.put("CAM_DEM_FEC_INI_SER",null);
					infoSerRec.put("CAM_DEM_FEC_FIN_PRE",null);
					infoSerRec.put("CAM_DEM_ENT_GES_SER",null);
				}
			}	

			// Cancelling the offer or the received phase removes the execution data: reception
			// registration, funding route, end, start, planned end and result. Course number,
			// hours and managing entity are cleared as well, but only when the record has no offer
			// date.
			if ((faseSer.equals("2")) || (faseSer.equals("1"))){//Anulando oferta o recibido.
				infoSerRec.put("CAM_DEM_FEC_REG_REC",null);
				infoSerRec.put("CAM_DEM_VIA_FIN_SER",null);
				infoSerRec.put("CAM_DEM_FEC_FIN_SER",null);
				infoSerRec.put("CAM_DEM_FEC_INI_SER",null);			
				infoSerRec.put("CAM_DEM_FEC_FIN_PRE",null);			
				infoSerRec.put("CAM_DEM_RES",null);			

				if (infoSerRec.get("CAM_DEM_FEC_OFR")==null) {
					infoSerRec.put("CAM_DEM_NUM_CUR_SER",null);
					infoSerRec.put("CAM_DEM_NUM_HOR_SER",null);					
					infoSerRec.put("CAM_DEM_ENT_GES_SER",null);
				}
			}		
			
			// The update returns an InfoSerRec whose error list holds the database-side
			// validation. From here on the local variable refers to that returned object, not
			// necessarily to the caller's map.
			infoSerRec = fachada.modificarServiciosRecibidos(infoSerRec, tipoAcc, oSesionUsuario);			
			
			InfoError oInfoAdvice = oInfoProceso.getMapaMsgAdvertencias();
			InfoError oInfoInfor = oInfoProceso.getMapaMsgInformativos();	
			
			// comprobacionesErrores spreads the update's errors over the error, advice and
			// informative maps of the process. Only the error map decides the result below.
			UtilesServidorDem utilSerDem = new UtilesServidorDem();
			
			utilSerDem.comprobacionesErrores(infoSerRec.getErrores(), infoError, 
										oInfoAdvice, oInfoInfor,
										oContext, oInfoProceso.getModulo(), 
										oInfoProceso.getProceso(), oInfoProceso.getClave(), "");					

			// Any entry in the process error map makes the cancellation fail, including one that
			// was already there before this call.
			if (!infoError.isEmpty()) {
				hHashRetorno.put("RESULTADO", "Error");
					return hHashRetorno;
			} 			

			if (myLog.isDebugEnabled()) myLog.debug("servicioObtenido de anularFaseServicio"+infoSerRec);
			
			// Decides whether the record has become empty enough to delete. For a request it needs
			// no offer date, then either not started (start or funding missing) or finished (end
			// date present), and not both an end date and a funding route. Example: offer, start
			// and end all null make every clause true, so the record is deleted.
			if ((faseSer.equals("4")) && (infoSerRec.get("CAM_DEM_FEC_OFR")==null) &&
				(((infoSerRec.get("CAM_DEM_FEC_INI_SER")==null) || 
				 (infoSerRec.get("CAM_DEM_VIA_FIN_SER")==null))||
				 (infoSerRec.get("CAM_DEM_FEC_FIN_SER")!=null)) &&
				((infoSerRec.get("CAM_DEM_FEC_FIN_SER")==null)||
			     (infoSerRec.get("CAM_DEM_VIA_FIN_SER")==null))) {
				//Si se anula le peticion. Si no tiene oferta y(no se le ha prestado
				//el servicio o no se le ha dado la baja), borramos el servicio recibido
				//de la base de datos.
				infoSerRec = fachada.borrarServiciosRecibidos(infoSerRec, oSesionUsuario);
				// The returned object is emptied once the record has been deleted from the
				// database.
				infoSerRec.clear();
			} else if ((faseSer.equals("3")) && (infoSerRec.get("CAM_DEM_FEC_REQ")==null) &&
				((((infoSerRec.get("CAM_DEM_FEC_INI_SER")==null) || 
				   (infoSerRec.get("CAM_DEM_VIA_FIN_SER")==null))||
				   (infoSerRec.get("CAM_DEM_FEC_FIN_SER")!=null))) &&
				((infoSerRec.get("CAM_DEM_FEC_FIN_SER")==null)||
			     (infoSerRec.get("CAM_DEM_VIA_FIN_SER")==null))) {
				//Si se anula el servicio requerido. Si no tiene servicio requerido y
				//(no se le ha prestado el servicio o no se le ha dado la baja), 
				//borramos el servicio recibido de la base de datos.				
				infoSerRec = fachada.borrarServiciosRecibidos(infoSerRec, oSesionUsuario);				
				infoSerRec.clear();
			} else if (((faseSer.equals("1")) || (faseSer.equals("2")))&&
				(infoSerRec.get("CAM_DEM_FEC_REQ")==null) && 
				   (infoSerRec.get("CAM_DEM_FEC_OFR")==null)) { 
				//Si se anula la oferta o el servicio recibido, si no hay peticion ni
				//servicio requerido. Borramos de la base de datos el servicio recibido.
				infoSerRec = fachada.borrarServiciosRecibidos(infoSerRec, oSesionUsuario);							
				infoSerRec.clear();
			} 
		}catch (Exception e) {
			// Unexpected failures are not rethrown. The inputs are logged, ERDEM0002 is recorded,
			// UtilesServidorDem marks the transaction for rollback and the caller gets RESULTADO
			// "Error".
			myLog.error("realizarAnulacionFaseServicio(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoDem infoDem, InfoSerRec infoSerRec, String faseSer, String CAOrigen). Excepci\u00f3n.\n infoDem:"+infoDem+"\n infoSerRec:"+infoSerRec+"\n faseSer:"+faseSer+"\n CAOrigen:"+CAOrigen,e);			
				hHashRetorno.put("RESULTADO", "Error");
				infoError.addError("ERDEM0002");
				UtilesServidorDem utilSerDem = new UtilesServidorDem();
				utilSerDem.marcaParaRollback(oContext, infoError);
				return hHashRetorno;
		} finally {
			// The facade is released on every path that enters the try, including the early
			// returns inside it.
			if (fachada!=null)
				fachada.remove();
		}
		
		// Reached only when the update reported no error and any deletion completed without an
		// exception.
		hHashRetorno.put("RESULTADO", "Fase anulada");		
		return hHashRetorno;
	
	} //Fin de realizarAnulacionFaseServicio_old

	
	
	/**
	 * Outbound convenience entry point. It forces bOutBound to true and then copies the returned
	 * ERROR list into the process error map, so screen callers see the codes both in oInfoProceso
	 * and in the returned map.
	 */
	public HashMap realizarModificacionServicio(InterfaceInfoProceso oInfoProceso,
		  InterfaceSesionUsuario oSesionUsuario, SessionContext oSessionContext,
		  InfoDem infoDem, InfoSerRec infoSerRec, InfoSerRec infoSerRecAnt, String CAOrigen) 
	throws RemoteException, DatosException, SicasException, RemoveException, FechaException{
	
		if (myLog.isDebugEnabled()) {
			myLog.debug("Inicio: realizarModificacionServicio(oInfoProceso,oSesionUsuario,oSessionContext,infoDem,infoSerRec,infoSerRecAnt,CAOrigen)"); 
		}
		
		HashMap hHashRetorno = realizarModificacionServicio(oInfoProceso, true,
				oSesionUsuario, oSessionContext, infoDem, 
				infoSerRec, infoSerRecAnt, CAOrigen);	
		
		/** Presencia de errores */
		ArrayList error = (ArrayList) hHashRetorno.get("ERROR");
		// The list is forwarded only when its first element is non-null. An empty list, or a list
		// whose first element is null, is left out of the error map.
		if (error!=null && !error.isEmpty() && error.get(0)!=null) {
			myLog.warn("Existen errores: "+error);
			oInfoProceso.getMapaMsgErrores().addError(error);
		}
		
		return hHashRetorno;
		
	} //Fin de realizarModificacionServicio

	
	/**
	 * Dispatcher for modification. For outbound calls oInfo must be an InterfaceInfoProceso
	 * because it is cast for the factory. Inbound calls use modificacioServeiInbound, which
	 * receives no process object. Only SicasException is caught explicitly, but every exception
	 * still passes through the finally block that removes the facade.
	 */
	public HashMap realizarModificacionServicio(Object oInfo, boolean bOutBound, InterfaceSesionUsuario oSesionUsuario,
			SessionContext oSessionContext,	InfoDem infoDem, InfoSerRec infoSerRec, 
			InfoSerRec infoSerRecAnt, String CAOrigen) 
	throws RemoteException, SicasException, RemoveException, DatosException, FechaException {
		String serveis_old = System.getProperty("sicas.serveis_dem.old");
		if (UtilesInfo.areStringEquals(serveis_old, "S"))
			return realizarModificacionServicio_old(oInfo, bOutBound, oSesionUsuario, oSessionContext,
					infoDem, infoSerRec, infoSerRecAnt, CAOrigen);
		
		
		
		EJBFachadaDemanda ejbDem = null;
		ServeisI accio = null;
		HashMap retorno = null;
		try {

			ejbDem = FactoriaDemanda.getFachadaDemanda();
			// bOutBound selects the action variant, and the same facade is handed to either one.
			if (bOutBound)
				accio = ServeisDemFactory.modificacioServei(infoSerRec, infoSerRecAnt, oSesionUsuario,
						(InterfaceInfoProceso)oInfo, oSessionContext, infoDem, CAOrigen, ejbDem);
			else
				accio = ServeisDemFactory.modificacioServeiInbound(infoSerRec, infoSerRecAnt, oSesionUsuario,
						oSessionContext, infoDem, CAOrigen, ejbDem);
			retorno = (HashMap)accio.realizaAccion();
			// The action's service overwrites the caller's record, as in the cancellation
			// dispatcher, so inbound and outbound callers both find the result in infoSerRec.
			infoSerRec.putAll(accio.getServei());
		}
		catch (SicasException ex) {
			throw ex;
		}
		finally {
			accio = null;
			if (ejbDem!=null)
				ejbDem.remove();
		}
		
		if (myLog.isDebugEnabled()) {
			myLog.debug("realizarModificacionServicio retorno::");
			myLog.debug("servei::"+infoSerRec);
			myLog.debug("retorno::"+retorno);	
		}
		return retorno;
		

	}
	
	


/**
 * Rutinas de modificacion y registro de servicios recibidos de la demanda.
 */

	
	
	
	/**
	 * Realiza la modificacion de un servicio recibido, validando fases, fechas, bloqueos y numero de curso,
	 * y suspendiendo la asistencia al curso o actualizando la suspension cuando corresponde
	 * @param oInfo InterfaceInfoProceso si es outbound, InfoComunicaciones en otro caso
	 * @param bOutBound boolean indica si la peticion es outbound
	 * @param oSesionUsuario InterfaceSesionUsuario referencia al objeto de sesion de usuario
	 * @param oSessionContext SessionContext contexto de session EJB
	 * @param infoDem InfoDem parametros de la demanda
	 * @param infoSerRec InfoSerRec del servicio recibido actual
	 * @param infoSerRecAnt InfoSerRec del servicio recibido anterior
	 * @param CAOrigen String comunidad de origen
	 * @return HashMap con 
	 * <UL>
	 * <LI>ERROR - ArrayList - lista de errores</LI>
	 * <LI>RESULTADO - Integer - 0 - correcte, 1 - ha hagut algun error</LI>
	 * </UL>
	 * @throws SicasException 
	 * @throws FechaException 
	 * @throws DatosException 
	 * @throws RemoteException 
	 * @throws RemoveException 
	 */
	
	public HashMap realizarModificacionServicio_old(Object oInfo, boolean bOutBound, 
			InterfaceSesionUsuario oSesionUsuario, 
			SessionContext oSessionContext,
			InfoDem infoDem,
			InfoSerRec infoSerRec,
			InfoSerRec infoSerRecAnt,
			String CAOrigen)
	throws SicasException,		  FechaException, DatosException, RemoteException, RemoveException{
		
		if(myLog.isDebugEnabled())myLog.debug("Inicio: realizarModificacionServicio(oInfoProceso,oSesionUsuario,oSessionContext,infoDem,infoSerRec,infoSerRecAnt,CAOrigen)");
		// RESULTADO is always an Integer: 0 on success, 1 on any failure. On failure, ERROR holds
		// a list that for outbound calls carries specific codes and for inbound calls mostly the
		// generic validation text.
		HashMap hHashRetorno = new HashMap();
		ArrayList aRetornoError = new ArrayList();
		InterfaceInfoProceso oInfoProceso = null;
		InfoComunicaciones oInfoCom = null;
		String modulo = null;;
		String proceso = null;
		// Outbound calls bring process information, from which the module and process names are
		// taken. Inbound calls bring InfoComunicaciones and leave modulo and proceso null, and the
		// lock and course-number checks below are limited to outbound calls.
		if (bOutBound){
			oInfoProceso = (InterfaceInfoProceso) oInfo;
			modulo = oInfoProceso.getModulo();
			proceso = oInfoProceso.getProceso();
		}else {
			oInfoCom = (InfoComunicaciones) oInfo;
		}
		if(myLog.isDebugEnabled())myLog.debug("oInfoCom"+oInfoCom);
		if(myLog.isDebugEnabled())myLog.debug("modulo"+modulo);
		if(myLog.isDebugEnabled())myLog.debug("proceso"+proceso);
		// One facade serves the itinerary queries, the situation update and the final update of
		// the record.
		EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();		
		// Current administrative situation of the demand. Further down it chooses between starting
		// a suspension ("A") and extending one ("S").
		String sitDem = (String) infoDem.get("CAM_DEM_COD_SIT_ACT");
		String fechaI   = (String) infoSerRec.get("CAM_DEM_FEC_INI_SER");
		String fechaF    = (String) infoSerRec.get("CAM_DEM_FEC_FIN_SER");
		String fechaOfr      = (String) infoSerRec.get("CAM_DEM_FEC_OFR");
		String fechaReq  = (String) infoSerRec.get("CAM_DEM_FEC_REQ");
		String indDuplicitatAct     = (String) infoSerRec.get("CAM_DEM_IND_DUP_SER");
		
		Fecha fechaSis = new Fecha();
		String oFechaActualS = fechaSis.fechaAString();
		
		// The phase is computed from the new record's dates and today's date, so it reflects the
		// state the modification would produce, not the stored one.
		String faseSer = InfoSerRec.obtenerFaseServicio(fechaI, 
				 												 	fechaF, 
																	fechaOfr, 
																	fechaReq, 
																	oFechaActualS
																	);
					
		// Outbound callers get ERDEM0133 and inbound callers the generic validation text.
		// RESULTADO is 1 and nothing has been read from the database yet.
		if(faseSer.equals("5")){
			// En la fase SERVICIO CONSOLIDAT no hem de permetre modificacions
			if(bOutBound){
				aRetornoError.add("ERDEM0133");//Servicio en  fase incorrecta para la  modificacion en los datos del servicio
			}else {
				aRetornoError.add("ERROR GENERAL VALIDACION");//Servicio en  fase incorrecta para la  modificacion en los datos del servicio
			}
			hHashRetorno.put("RESULTADO", new Integer(1));
			hHashRetorno.put("ERROR", aRetornoError);
			return hHashRetorno;
		}
		
		// Dates are validated before any lock or database check. fechasServicioValidas adds its
		// error code to the record itself, which is why outbound callers copy the record's errors
		// into the returned list.
		boolean fechasValidas = fechasServicioValidas(infoSerRec, bOutBound);
		if (!fechasValidas){
			myLog.warn("Las fechas en las diferentes fases del servicio resultante no son consecutivas en el tiempo");
			if(bOutBound){
				List erroresServ = infoSerRec.getErrores();
				for (int i=0; i< erroresServ.size(); i++){
					aRetornoError.add(erroresServ.get(i));
				}
			}else {
				aRetornoError.add("ERROR GENERAL VALIDACION");//Las fechas en las diferentes fases del servicio resultante no son consecutivas en el tiempo
			}
			hHashRetorno.put("RESULTADO", new Integer(1));
			hHashRetorno.put("ERROR", aRetornoError);
			return hHashRetorno;
		}
		
		// Comprueba si el servicio est bloquado
		if (bOutBound &&
			(this.esProcesModificacio(proceso) || proceso.equals("MODIFICAR_CURS")) && 
			oSesionUsuario.esServicioBloqueado(proceso, (String)infoSerRec.get("CAM_DEM_COD_SER")))
		{
			 // A lock found for an outbound modification process returns ERDEM0457.
			 // esServicioBloqueado is asked with the current process name and the service code.
			 hHashRetorno.put("RESULTADO", new Integer(1));
			 aRetornoError.add("ERDEM0457"); //Servicio bloqueado. Protegido de cambios.
			 hHashRetorno.put("ERROR", aRetornoError);
			 return hHashRetorno;
		}
		
		
		// The course-number rules apply only to outbound modification processes; MODIFICAR_CURS is
		// one of the names esProcesModificacio accepts.
		if (bOutBound && (this.esProcesModificacio(proceso) || proceso.equals("MODIFICAR_CURS"))){
			
			String numCursAnt = (String)infoSerRecAnt.get("CAM_DEM_NUM_CUR_SER");
			String numCurs    = (String)infoSerRec.get("CAM_DEM_NUM_CUR_SER");
			
			// The number counts as changed when one side is null and the other is not, or when
			// both are set and differ ignoring case. Example: "ab" against "AB" is not a change
			// here, so the itinerary and duplicated-activity checks are skipped.
			if(numCurs != null && numCursAnt == null ||
			   numCurs == null && numCursAnt != null ||
			   numCurs != null && numCursAnt != null && !numCurs.equalsIgnoreCase(numCursAnt))
			{
				// Valida canvi del numero del curs
				
				if(infoSerRec.isItinerari()){
					
					// An itinerary whose course number changes is rejected with ERDEM0548 when
					// activities are linked to the previous record. The demand's full service list
					// is loaded for that test.
					ArrayList totsServeis = fachada.consultarServiciosRecibidos(infoDem, 
																				oSesionUsuario, 
																				oInfoProceso.getModulo(), 
																				oInfoProceso.getProceso());
					
					if (UtilesDem.esItinerariConActivitats(infoSerRecAnt, totsServeis)){
						// MODIFICAR_CURS el camp CAM_DEM_NUM_CUR_SER del servicio de tipo ITINERARIO 
						// si ya habia asociado servicios de ACTIVIDAD
						aRetornoError.add("ERDEM0548"); 
						hHashRetorno.put("ERROR", aRetornoError);
						hHashRetorno.put("RESULTADO", new Integer(1));
						return hHashRetorno;
					}
				}
				
				// The course number of a duplicated activity cannot change; a change gives
				// ERDEM0549.
				if(infoSerRecAnt.isActivitat() && infoSerRecAnt.isActivitatDuplicada()){
					aRetornoError.add("ERDEM0549"); // MODIFICAR_CURS el número de curso de una actividad de un itinerario duplicado
					hHashRetorno.put("ERROR", aRetornoError);
					hHashRetorno.put("RESULTADO", new Integer(1));
					return hHashRetorno;
				}
			}
			
			// This comparison is case-sensitive, unlike the one above. "ab" becoming "AB" skips
			// the itinerary checks but still leads to the duplicate search, and the search is
			// skipped when CAM_DEM_IND_DUP_SER is "S".
			if(numCurs != null && !numCurs.equals(numCursAnt)){
				// Comprueba si el numero del curso viene informado y es nuevo
				if (isNumCursDuplicated(
							fachada, 
							oSesionUsuario, 
							modulo, 
							proceso, 
							numCurs, 
							infoDem, 
							indDuplicitatAct)
					){
					// Error bloque
					if(bOutBound){
						aRetornoError.add("ERDEM0459");//Error en  EVITAR_DUPLICIDAD
					}else {
						aRetornoError.add("ERROR GENERAL VALIDACION");//Error en  EVITAR_DUPLICIDAD
					}
					hHashRetorno.put("ERROR", aRetornoError);
					hHashRetorno.put("RESULTADO", new Integer(1));
					return hHashRetorno;
				}//endif
			}//endif
		}//endif
				
		
		
		
		
		
		
		// Validamos itinerarios y actividades
		if( !validaModiServei_ItinerariActivitat(infoSerRec, infoSerRecAnt, faseSer, null, infoDem, modulo, proceso, 
								  				 bOutBound, fachada, oInfoProceso, oSesionUsuario, oSessionContext)){
			
			// Itinerary and activity validation against the previous record failed. The validator
			// received null for the list and queries the facade itself only when the activity
			// fields changed. Outbound callers receive the codes that the validation added to the
			// record.
			if(bOutBound){
				List erroresServ = infoSerRec.getErrores();
				for (int i=0; i< erroresServ.size(); i++){
					aRetornoError.add(erroresServ.get(i));
				}
			}else {
				aRetornoError.add("ERROR GENERAL VALIDACION");
			}
			hHashRetorno.put("ERROR", aRetornoError);
			hHashRetorno.put("RESULTADO", new Integer(1));
			return hHashRetorno; 
		}
		


		
		// When the end date is set for the first time, the reception registration date becomes
		// today and the result defaults to "P" if the caller left it empty.
		if (infoSerRecAnt.get("CAM_DEM_FEC_FIN_SER") == null && infoSerRec.get("CAM_DEM_FEC_FIN_SER") != null){
		//Rellena campo FEC REGISTRO RECEPC si no existe antes y si se ha escrito la feha fin
			
			String fechaSisS = fechaSis.fechaAString();
			infoSerRec.put("CAM_DEM_FEC_REG_REC", fechaSisS);
			if (infoSerRec.get("CAM_DEM_RES") == null){
			//RES valor por defecto
				infoSerRec.put("CAM_DEM_RES", "P");
			}
		}
		
		// Previous and new planned-end and end dates. For the suspension logic below only a change
		// of these values as dates counts, so a change of format alone does not trigger it.
		String oldFecFinPrev = (String)infoSerRecAnt.get("CAM_DEM_FEC_FIN_PRE");
		String newFecFinPrev = (String)infoSerRec.get("CAM_DEM_FEC_FIN_PRE");
		
		String oldFecFin = (String)infoSerRecAnt.get("CAM_DEM_FEC_FIN_SER");
		String newFecFin = (String)infoSerRec.get("CAM_DEM_FEC_FIN_SER");
		String codiServei = (String)infoSerRec.get("CAM_DEM_COD_SER");
		String newFecIni = (String)infoSerRec.get("CAM_DEM_FEC_INI_SER");

		// The automatic suspension logic runs when all of these hold: the call is outbound or
		// comes from no community or from "99"; the planned end or the end changed as a date; the
		// service code is an automatic-suspension code; and the service has already started, with
		// a start date on or before today.
		if ((bOutBound || CAOrigen == null || CAOrigen.equals("99")) &&
			(hasBeenModified(oldFecFinPrev, newFecFinPrev) || hasBeenModified(oldFecFin, newFecFin)) &&
			UtilesDem.esServicioSuspAuto(codiServei, oSesionUsuario) &&
			new Fecha(newFecIni).comparaFechas(new Fecha()) <= 0){
			//Si se modifica la fecha prevista/fin o la fecha fin de la lgica de ServicioAutomatico
			//Se ejecuta SuspensionAsitenciaCurso
			if (sitDem.equals("A") && 
				newFecFin != null && 
				new Fecha(newFecFin).comparaFechas(new Fecha()) > 0){
				
				// A demand in "A" whose end date is still in the future is suspended for the
				// course. On inbound calls oInfoProceso is null here, and the suspension routine
				// then builds its own process object from the session.
				this.suspensionAutomaticaAsistenciaCurso(oInfoProceso, oSesionUsuario, oSessionContext, infoDem, infoSerRec);
				
			}else if (sitDem.equals("S")){
				// The demand's full service list is loaded to compare end dates with the other
				// services.
				ArrayList totsServeis = fachada.consultarServiciosRecibidos(infoDem, 
						oSesionUsuario, 
						modulo, 
						proceso);
				
				if(!existeixServeiAmbDataFiPosterior((String)infoSerRec.get("CAM_DEM_IDE_SER"),
													totsServeis,
													newFecFin,
													newFecFinPrev,
													oSesionUsuario)){
									
					
					// The suspension cause for the service code comes from the session's
					// SERVICIO-CAUSITDE table. Without a cause the demand is left as it is.
					String causa = oSesionUsuario.getElemento("SERVICIO-CAUSITDE", codiServei, null);
					if (causa != null){
						
						// The new suspension end follows from the cause and the service's planned
						// end and end dates.
						String sFechaFinSuspAct = UtilesDem.calculoFechaFinSuspension_Servicio(oSesionUsuario, 
																							   codiServei, 
																							   causa, 
																							   (String)infoSerRec.get("CAM_DEM_FEC_FIN_PRE"), 
																							   (String)infoSerRec.get("CAM_DEM_FEC_FIN_SER"));
						
						
						// The suspension end never moves backwards: the later of the stored and
						// the newly computed dates wins. Example: stored 10/06 and computed 01/06
						// give 10/06; computed 20/06 gives 20/06.
						String fechaFinSuspAnt = (String)infoDem.get("CAM_DEM_FEC_FIN_SUS");
						if(fechaFinSuspAnt != null){
							Fecha oFechaFinSuspAnt = new Fecha(fechaFinSuspAnt);
							Fecha oFechaFinSuspAct = new Fecha(sFechaFinSuspAct);
							if(oFechaFinSuspAnt.comparaFechas(oFechaFinSuspAct)>0){
								sFechaFinSuspAct = fechaFinSuspAnt;
							} 
						}
						
						infoDem.put("CAM_DEM_FEC_FIN_SUS", sFechaFinSuspAct);
						// The situation is persisted here, before the service record itself is
						// saved below.
						fachada.modificarSituacionAdministrativa(infoDem, oSesionUsuario);
						
					}
				}
				
				
			}
				
			
			
		}
		
		try {
			
			if(myLog.isDebugEnabled())myLog.debug("Actualizamos en base de datos el servicio obtenido");
			// Action type "14" is the default for the update. For outbound calls it becomes "27"
			// under MODIF_TUTOR_SERVEI and "29" under MODIF_DADES_ITIN_ACTIV_SERVEI.
			String tipoAcc = new String("14");
			String codEG = (String)infoSerRec.get("CAM_DEM_ENT_GES_SER");
			// When a managing-entity code is present, its internal id is looked up through
			// Entidades and stored alongside, so the record carries both values.
			if (codEG != null){
				Entidades entidad = new Entidades();
				String idEG = entidad.obtenerIdEntidadGestora(codEG);
				
				infoSerRec.put("CAM_DEM_ID_ENT_GES_SER", idEG);
			}
			
			if(bOutBound){
				
				if(oInfoProceso != null && "MODIF_TUTOR_SERVEI".equals(oInfoProceso.getProceso())){
					tipoAcc = "27";
				}
				
				if(oInfoProceso != null && "MODIF_DADES_ITIN_ACTIV_SERVEI".equals(oInfoProceso.getProceso())){
					tipoAcc = "29";
				}
				
				// The update result replaces the local record, and its errors are then spread over
				// the process maps.
				infoSerRec = fachada.modificarServiciosRecibidos(infoSerRec,tipoAcc, oSesionUsuario);
				
				//comprobaciones de errores con el procesamiento posterior de los advices e informativos
				InfoError oInfoAdvice = oInfoProceso.getMapaMsgAdvertencias();
				InfoError oInfoInfor = oInfoProceso.getMapaMsgInformativos();
				UtilesServidorDem utilSerDem = new UtilesServidorDem();
				utilSerDem.comprobacionesErrores(infoSerRec.getErrores(),
						 								oInfoProceso.getMapaMsgErrores(), 
														oInfoAdvice,
														oInfoInfor,
														oSessionContext,
														oInfoProceso.getModulo(),
														oInfoProceso.getProceso(),
														oInfoProceso.getClave(),
														"");
						//fin comprobaciones de errores		
				if (!oInfoProceso.getMapaMsgErrores().isEmpty()){
						// aRetornoError is still empty at this point. The codes are only in the
						// process error map, so the wrapper's forwarding check finds nothing more
						// to add.
						hHashRetorno.put("RESULTADO", new Integer(1));
						hHashRetorno.put("ERROR", aRetornoError);
						return hHashRetorno;
					}
			}else {
				
				// Inbound calls from community "99" use the regular update. Other inbound origins
				// use the inbound variant of the facade.
				if(CAOrigen != null && CAOrigen.equals("99")){
					infoSerRec = fachada.modificarServiciosRecibidos(infoSerRec,tipoAcc, oSesionUsuario);
				}else{
					infoSerRec = fachada.modificarServiciosRecibidosInBound(infoSerRec,tipoAcc, oSesionUsuario);
				}
				
				List errores = infoSerRec.getErrores();
				if (errores !=null && !errores.isEmpty()){
					 // The record's error list is added as a single element, so ERROR then holds
					 // one nested list rather than the codes themselves.
					 aRetornoError.add(errores);
					 hHashRetorno.put("ERROR", aRetornoError);
					 hHashRetorno.put("RESULTADO", new Integer(1));
					 return hHashRetorno;
				}
			}
			
		
			if(myLog.isDebugEnabled())myLog.debug("servicioObtenido de modificarServiciosRecibidos"+infoSerRec);
		}catch (Exception e){
			myLog.error("realizarModificacionServicio(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, SessionContext oSessionContext, InfoDem infoDem, InfoSerRec infoSerRec, InfoSerRec infoSerRecAnt, String CAOrigen). Excepción.\n" +
					" infoDem:"+infoDem+
					"\n infoSerRec:"+infoSerRec+
					"\n infoSerRecAnt:"+infoSerRecAnt+
					"\n CAOrigen:"+CAOrigen, e);
			// Outbound failures mark the EJB transaction rollback-only directly on the
			// SessionContext. Inbound failures only return the generic text.
			if(bOutBound){
				aRetornoError.add("ERDEM0002");
				oSessionContext.setRollbackOnly();
			} else
				aRetornoError.add("ERROR GENERAL VALIDACION");
			
			hHashRetorno.put("ERROR", aRetornoError);
			hHashRetorno.put("RESULTADO", new Integer(1));
			return hHashRetorno;
		} finally {
			// Released on every path that entered the try.
			if (fachada != null){
				fachada.remove();
			}
		}
		
		// Success is reported only after the update came back without errors.
		hHashRetorno.put("RESULTADO", new Integer(0));
		return hHashRetorno;		
		
	}

	/**
	 * Realiza el registro del servicio como outbound y anade al mapa de errores los errores obtenidos
	 * @param oInfoProceso InterfaceInfoProceso parametros proceso
	 * @param infoError InfoError mapa de errores
	 * @param oSesionUsuario InterfaceSesionUsuario referencia a sesion usuario
	 * @param oContexto Object contexto de sesion
	 * @param infoDem InfoDem informacion del demandante
	 * @param infoSerRec InfoSerRec informacion de servicios del demandante
	 * @return HashMap hashmap en el que encontramos parejas de elementos
	 * <UL>
	 * 		<LI>ERROR - ArrayList - lista de errores encontrados</LI>
	 * 		<LI>RESULTADO - Integer - 0 - correcto, resto error</LI>
	 * </UL>
	 * @throws Exception 
	 */
	public HashMap realizarRegistroServicio(InterfaceInfoProceso oInfoProceso, 
			InfoError infoError,
			InterfaceSesionUsuario oSesionUsuario, 
			Object oContexto,
			InfoDem infoDem,
			InfoSerRec infoSerRec,
			String CAOrigen,
			boolean peticionSEPEe,
			String origenProceso) throws Exception {
		
		if(myLog.isDebugEnabled())myLog.debug("Inicio: realizarRegistroServicio(oInfoProceso,true,infoError, oSesionUsuario, oContexto, infoDem, infoSerRec, CAOrigen, peticionSEPEe, origenProceso)");
		
		// Forces the outbound path. infoError is passed through to the registration and afterwards
		// also receives the returned ERROR list, when its first element is non-null.
		HashMap hHashRetorno = this.realizarRegistroServicio(oInfoProceso, true, infoError, oSesionUsuario, oContexto, 
																infoDem, infoSerRec, CAOrigen, peticionSEPEe, origenProceso);
		
		ArrayList error = (ArrayList)hHashRetorno.get("ERROR");
		// The same forwarding rule as in the modification wrapper: an empty list, or one whose
		// first element is null, adds nothing.
		if(error != null && !error.isEmpty() && error.get(0) != null){
			myLog.warn("Existen errores: "+error);
			infoError.addError(error);
		}

		return hHashRetorno;
		
	}
	
	/**
	 * Realizamos el registro
	 * @param oInfo InterfaceInfoProceso parametros proceso si es outbound
	 * @param bOutBound boolean indica si la peticion es outbound
	 * @param infoError InfoError informacion de errores
	 * @param oSesionUsuario InterfaceSesionUsuario referencia usuario
	 * @param oContexto contexto sesion de usuario
	 * @param infoDem informacion del demandante
	 * @param infoSerRec informacion de los servicios del demandante
	 * @return HashMap parejas de valores donde encontramos
	 * <UL>
	 * 	<LI>ERROR - ArrayList - lista de errores detectados en el proceso</LI>
	 * 	<LI>RESULTADO - int - 0 - proceso correcte, diferente error</LI>
	 * </UL>
	 * @throws Exception 
	 */
	
	public HashMap realizarRegistroServicio(Object oInfo,
			boolean bOutBound,
			InfoError infoError,
			InterfaceSesionUsuario oSesionUsuario, 
			Object oContexto,
			InfoDem infoDem,
			InfoSerRec infoSerRec,
			String CAOrigen,
			boolean peticionSEPEe,
			String origenProceso) 
		throws Exception {
		
		
		// Con la propiedad activa se usa la implementacion antigua del registro
		String serveis_old = System.getProperty("sicas.serveis_dem.old");
		// Same switch as the other entry points. The old routine receives every argument
		// unchanged, including infoError, which the action-based path below does not use.
		if(UtilesInfo.areStringEquals(serveis_old,"S") ){
			return this.realizarRegistroServicio_old(oInfo, bOutBound, infoError, 
					oSesionUsuario, oContexto, infoDem, 
					infoSerRec, CAOrigen, peticionSEPEe, origenProceso);
		}
		
		// These are declared outside the try so the finally block can reach them.
		EJBFachadaDemanda ejbDem = null;
		ServeisI accio = null;
		HashMap retorno = null;

		try {
			ejbDem = FactoriaDemanda.getFachadaDemanda();
			// Three actions are possible. Outbound calls with an internal login use the managed
			// registration, outbound calls with an external login use the automatic one, and
			// inbound calls use the inbound one. Only the outbound variants receive the process
			// object, cast from oInfo.
			if (bOutBound && 
				!oSesionUsuario.isLoginExtern()){// --> Outbound con login interno
			
				accio = ServeisDemFactory.registreServei(infoSerRec, 
														 oSesionUsuario, 
														 (InterfaceInfoProceso)oInfo, 
														 oContexto, 
														 infoDem, 
														 CAOrigen, 
														 peticionSEPEe, 
														 origenProceso,
														 ejbDem
														);
				
			} else if (bOutBound) { // --> Outbound con login externo
				
				accio = ServeisDemFactory.registreServeiAutomatica(infoSerRec, 
																	oSesionUsuario, 
																	(InterfaceInfoProceso)oInfo, 
																	oContexto, 
																	infoDem, 
																	CAOrigen, 
																	peticionSEPEe, 
																	origenProceso,
																	ejbDem
																	);
			} else{
				
				accio = ServeisDemFactory.registreServeiInbound(infoSerRec, oSesionUsuario, 
																 oContexto, infoDem, CAOrigen, 
																 peticionSEPEe, origenProceso, 
																 ejbDem
																);
			}
			
			// The action's map is returned to the caller unchanged, and the wrapper above then
			// reads its ERROR entry.
			retorno = (HashMap)accio.realizaAccion();
			
			// The registered service, including any identifier the action stored in it, is merged
			// into the caller's record.
			infoSerRec.putAll(accio.getServei());
			
		}catch (Exception e) {
			throw e;
		}finally{
			accio = null;
			// UtilsServidor.removeEJB receives the facade, which may still be null if the factory
			// failed, together with this logger.
			UtilsServidor.removeEJB(ejbDem, myLog);
		}
		if(myLog.isDebugEnabled())myLog.debug("realizarRegistroServicio retorno::");
		if(myLog.isDebugEnabled())myLog.debug("servei::"+infoSerRec);
		if(myLog.isDebugEnabled())myLog.debug("retorno::"+retorno);
		return retorno;
	}


	
	/**
	 * Registro del servicio sin la logica de gestor: automatica si es outbound, inbound en otro caso
	 */
	public HashMap realizarRegistroServicioNoGestor(Object oInfo,
			boolean bOutBound,
			InfoError infoError,
			InterfaceSesionUsuario oSesionUsuario, 
			Object oContexto,
			InfoDem infoDem,
			InfoSerRec infoSerRec,
			String CAOrigen,
			boolean peticionSEPEe,
			String origenProceso) 
		throws Exception {
		
		// Registration without the managed branch and without the old-implementation switch.
		// Outbound calls always use the automatic action and inbound calls the inbound one. In
		// this class it is used by repercutirInformacionET and solicitarAutoServDemanda.
		ServeisI accio = null;
		HashMap retorno = null;
		EJBFachadaDemanda ejbDem = null;

		try {
			ejbDem = FactoriaDemanda.getFachadaDemanda();
			// Here login type does not matter: every outbound call is registered as automatic.
			if (bOutBound){
			
				accio = ServeisDemFactory.registreServeiAutomatica(infoSerRec, 
																	oSesionUsuario, 
																	(InterfaceInfoProceso)oInfo, 
																	oContexto, 
																	infoDem, 
																	CAOrigen, 
																	peticionSEPEe, 
																	origenProceso,
																	ejbDem
																	);
				
			} else{
				
				accio = ServeisDemFactory.registreServeiInbound(infoSerRec, oSesionUsuario, 
																 oContexto, infoDem, CAOrigen, 
																 peticionSEPEe, origenProceso, 
																 ejbDem
																);
			}
			
			retorno = (HashMap)accio.realizaAccion();
			
			infoSerRec.putAll(accio.getServei());
			
		}catch (Exception e) {
			throw e;
		}finally{
			accio = null;
			UtilsServidor.removeEJB(ejbDem, myLog);
		}
		if(myLog.isDebugEnabled())myLog.debug("realizarRegistroServicio retorno::");
		if(myLog.isDebugEnabled())myLog.debug("servei::"+infoSerRec);
		if(myLog.isDebugEnabled())myLog.debug("retorno::"+retorno);
		return retorno;
	}

	





  /**
   * Old registration routine. It classifies the incoming record by phase, looks among the demand's
   * stored services for an earlier phase of the same service to upgrade (MODIFICACION) or
   * otherwise inserts a new one (ALTA), checks duplicates, asks for client confirmation through
   * CONTINUACION_DUPLICADO when needed, then inserts or updates through the facade. RESULTADO is
   * an Integer 0 or 1, or the text "Pedir confirmacion duplicado".
   */
  public HashMap realizarRegistroServicio_old(Object oInfo,
                                          boolean bOutBound,
                                          InfoError infoError,
                                          InterfaceSesionUsuario oSesionUsuario,
                                          Object oContexto,
                                          InfoDem infoDem,
                                          InfoSerRec infoSerRec,
                                          String CAOrigen,
                                          boolean peticionSEPEe,
                                          String origenProceso) throws Exception{
    if (myLog.isDebugEnabled()){
      myLog.debug("Inicio: realizarRegistroServicio(oInfoProceso,oSesionUsuario,oContexto,infoDem,infoSerRec,CAOrigen,peticionSEPEe)");
    }

    // Obtained first, because the stored-services query, the duplicate checks and the final insert
    // or update all use it.
    EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
    HashMap hHashRetorno = new HashMap();
    ArrayList aRetornoError = new ArrayList();


    InterfaceInfoProceso oInfoProceso = null;
    InfoComunicaciones oInfoCom = null;
    String modulo = null;
    String proceso = null;
    // modulo and proceso are taken from the process only while it is not yet validated. A
    // validated process leaves them null, and they are passed as null to the service query and to
    // the duplicate check.
    if (bOutBound){
      oInfoProceso = (InterfaceInfoProceso) oInfo;
      boolean validado = oInfoProceso.getValidado();
      if (myLog.isDebugEnabled()){
          myLog.debug("Validacion ambito:"+validado);
      }
      if (!validado){
        modulo = oInfoProceso.getModulo();
        proceso =oInfoProceso.getProceso();
      }
    }else{
      oInfoCom = (InfoComunicaciones) oInfo;
    }

    if (myLog.isDebugEnabled()){
      myLog.debug("oInfoCom"+oInfoCom);
    }
    if (myLog.isDebugEnabled()){
      myLog.debug("infoDem"+infoDem);
    }

    // A demand in "B" cannot receive requested or offered services; phases "4" and "3" check this
    // below.
    String codSitAct         = (String)infoDem.get("CAM_DEM_COD_SIT_ACT");
    if (myLog.isDebugEnabled()){
      myLog.debug("codSitAct:"+codSitAct);
    }

    if (myLog.isDebugEnabled()){
      myLog.debug("CAOrigen: "+CAOrigen+" peticionSEPEe:"+peticionSEPEe);
    }

    // Community of the session user. It is compared with the community that provided the service
    // to choose between the same-community and the other-community search rules.
    String CAGestor = oSesionUsuario.getCodigoComunidadOrigen();
    if (myLog.isDebugEnabled()){
      myLog.debug("CAGestor:"+CAGestor);
    }

    String idServicio        = (String)infoSerRec.get("CAM_DEM_IDE_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("idServicio:"+idServicio);
    }

    String codServicio       = (String)infoSerRec.get("CAM_DEM_COD_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("codServicio:"+codServicio);
    }

    String formaRequerimiento= (String)infoSerRec.get("CAM_DEM_FOR_REQ");
    if (myLog.isDebugEnabled()){
      myLog.debug("formaRequerimiento:"+formaRequerimiento);
    }

    String fechaRequerimiento= (String)infoSerRec.get("CAM_DEM_FEC_REQ");
    if (myLog.isDebugEnabled()){
      myLog.debug("fechaRequerimiento:"+fechaRequerimiento);
    }

    String fechaCaducidad    = (String)infoSerRec.get("CAM_DEM_FEC_CAD_SER");
    Fecha fechaCaducidadF = new Fecha(fechaCaducidad);
    if (myLog.isDebugEnabled()){
      myLog.debug("fechaCaducidad:"+fechaCaducidad);
    }

    String fechaOfrecimiento = (String)infoSerRec.get("CAM_DEM_FEC_OFR");
    if (myLog.isDebugEnabled()){
      myLog.debug("fechaOfrecimiento:"+fechaOfrecimiento);
    }

    String fechaInicio       = (String)infoSerRec.get("CAM_DEM_FEC_INI_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("fechaInicio:"+fechaInicio);
    }

    String fechaFinPrevista    = (String)infoSerRec.get("CAM_DEM_FEC_FIN_PRE");
    if (myLog.isDebugEnabled()){
      myLog.debug("fechaFinPrevista:"+fechaFinPrevista);
    }

    String fechaFin          = (String)infoSerRec.get("CAM_DEM_FEC_FIN_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("fechaFin:"+fechaFin);
    }

    String resultado         = (String)infoSerRec.get("CAM_DEM_RES");
    if (myLog.isDebugEnabled()){
      myLog.debug("resultado:"+resultado);
    }

    String motivoRechazo     = (String)infoSerRec.get("CAM_DEM_MOT_REC");
    if (myLog.isDebugEnabled()){
      myLog.debug("motivoRechazo:"+motivoRechazo);
    }

    String tipoAcreditacion  = (String)infoSerRec.get("CAM_DEM_TIP_ACR_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("tipoAcreditacion:"+tipoAcreditacion);
    }

    String especialidad      = (String)infoSerRec.get("CAM_DEM_ESP");
    if (myLog.isDebugEnabled()){
      myLog.debug("especialidad:"+especialidad);
    }

    String familiaProfesional= (String)infoSerRec.get("CAM_DEM_FAM_PRO_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("familiaProfesional:"+familiaProfesional);
    }

    String areaConocimientos = (String)infoSerRec.get("CAM_DEM_ARE_CON_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("areaConocimientos:"+areaConocimientos);
    }

    String codigoCurso       = (String)infoSerRec.get("CAM_DEM_NUM_CUR_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("codigoCurso:"+codigoCurso);
    }

    String nombreCurso       = (String)infoSerRec.get("CAM_DEM_NOM_CUR_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("nombreCurso:"+nombreCurso);
    }

    String numeroHoras       = (String)infoSerRec.get("CAM_DEM_NUM_HOR_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("numeroHoras:"+numeroHoras);
    }

    String viaFinanciacion   = (String) infoSerRec.get("CAM_DEM_VIA_FIN_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("viaFinanciacion:"+viaFinanciacion);
    }

    String codigoEG   = (String) infoSerRec.get("CAM_DEM_ENT_GES_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("codigoEG:"+codigoEG);
    }

    String idCodigoEG          = (String) infoSerRec.get("CAM_DEM_ID_ENT_GES_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("idCodigoEG:"+idCodigoEG);
    }

    String gestorResponsableSolicitud =(String) infoSerRec.get("CAM_DEM_GES_SOL");
    if (myLog.isDebugEnabled()){
      myLog.debug("gestorResponsableSolicitud:"+gestorResponsableSolicitud);
    }

    String gestorResponsableOfrecimiento =(String) infoSerRec.get("CAM_DEM_GES_OFR");
    if (myLog.isDebugEnabled()){
      myLog.debug("gestorResponsableOfrecimiento:"+gestorResponsableOfrecimiento);
    }

    String textoDescriptivo  = (String) infoSerRec.get("CAM_DEM_TEX_DES_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("textoDescriptivo:"+textoDescriptivo);
    }

    String motRechazo  = (String) infoSerRec.get("CAM_DEM_MOT_REC");
    if (myLog.isDebugEnabled()){
      myLog.debug("motRechazo:"+motRechazo);
    }

    String empresario  = (String) infoSerRec.get("CAM_DEM_EMP_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("empresario:"+empresario);
    }

     String codAutOfe = (String) infoSerRec.get("CAM_OFE_COD_AUT");
    if (myLog.isDebugEnabled()){
        myLog.debug("codAut:"+codAutOfe);
    }
    String anoRegistroOfe= (String) infoSerRec.get("CAM_OFE_ANO_REG");
    if (myLog.isDebugEnabled()){
        myLog.debug("anoRegistroOfe:"+anoRegistroOfe);
    }
    String numSecOfe= (String) infoSerRec.get("CAM_OFE_NUM_SEC");
    if (myLog.isDebugEnabled()){
          myLog.debug("numSecOfe:"+numSecOfe);
    }

    //Datos que se añaden al servicio requerido para recoger los del tutor.
    String tipDocTutor = (String) infoSerRec.get("CAM_DEM_TIP_DOC_TUT_SER");

    if (myLog.isDebugEnabled()){
      myLog.debug("tipDocTutor:"+tipDocTutor);
    }

    String numDocTutor = (String) infoSerRec.get("CAM_DEM_NUM_DOC_TUT_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("numDocTutor:"+numDocTutor);
    }

    String letDocTutor= (String) infoSerRec.get("CAM_DEM_LET_DOC_TUT_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("letDocTutor:"+letDocTutor);
    }

    String indItinerari= (String) infoSerRec.get("CAM_DEM_IND_ITI_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("indItinerari:"+indItinerari);
    }

    String indActivitat = (String) infoSerRec.get("CAM_DEM_IND_ACT_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("indActivitat:"+indActivitat);
    }

    String codiAccioRelacionat= (String) infoSerRec.get("CAM_DEM_COD_ACC_REL_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("codiAccioRelacionat:"+codiAccioRelacionat);
    }

    String indDuplicitat= (String) infoSerRec.get("CAM_DEM_IND_DUP_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("indDuplicitat:"+indDuplicitat);
    }

    String procedencia = (String) infoSerRec.get("CAM_SER_PROC");
    if (myLog.isDebugEnabled()){
      myLog.debug("procedencia:"+procedencia);
    }

    String CAPrestaServicio = null;
    String servFondosNoTrans = null;
    // The funding route ends with the providing community code and starts with a flag character.
    // Example: "X0109" gives CAPrestaServicio "09" and servFondosNoTrans "X". Without a funding
    // route both stay null.
    if (viaFinanciacion!=null){
      CAPrestaServicio = viaFinanciacion.substring(viaFinanciacion.length()-2);
      servFondosNoTrans = viaFinanciacion.substring(0,1);
    }

    if (myLog.isDebugEnabled()){
      myLog.debug("CAPrestaServicio:"+CAPrestaServicio);
    }
    if (myLog.isDebugEnabled()){
      myLog.debug("servFondosNoTrans:"+servFondosNoTrans);
    }

    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();
    if (myLog.isDebugEnabled()){
      myLog.debug("oFechaActualS:"+oFechaActualS);
    }

    // Set in phase "1" whenever no in-course record matched and no identifier was given. It later
    // makes the registration billable even when it ends up as a modification.
    boolean cargadoNoIniciado = false;

    if (myLog.isDebugEnabled()){
      myLog.debug("Determinamos de que fase del servicio se trata.");
    }
    // Phase codes as logged below: "4" requested, "3" offered, "2" in course, "1" received. Null
    // and "5" are rejected.
    String faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicio,fechaFin,fechaOfrecimiento,fechaRequerimiento,oFechaActualS);
    if (myLog.isDebugEnabled()){
      myLog.debug("faseServicio:"+faseServicio);
    }

    // Indices of the stored record that this registration would upgrade, one per target phase.
    // Only one phase branch runs, so at most one becomes non-negative; -1 means no candidate.
    int iServicioOfrecido = -1;
    int iServicioEnCurso  = -1;
    int iServicioRecibido = -1;

    // aServiciosConsultados is the list as returned. aServicios is a shallow copy used for
    // searching, in the same order, so an index found in one is valid in the other, and both hold
    // the same record objects.
    ArrayList aServiciosConsultados = null;
    ArrayList aServicios = null;
    HashMap continuacionDuplicado = null;

    if (myLog.isDebugEnabled()){
      myLog.debug("origenProceso:"+origenProceso);
    }

    // An unknown or consolidated phase is rejected before any database access.
    if (faseServicio==null||(faseServicio.equalsIgnoreCase("5"))){
    if (myLog.isDebugEnabled()){
      myLog.debug("Fase: Desconocida");
    }
      if (bOutBound){
        aRetornoError.add("ERDEM0133");
      }else{
        aRetornoError.add("ERROR GENERAL VALIDACION");
      }
      hHashRetorno.put("ERROR",aRetornoError);
      hHashRetorno.put("RESULTADO",new Integer(1));
      return hHashRetorno;
   }
    String tipoDocumento = (String) infoDem.get("CAM_PFS_TIP_DOC");
    String numeroDocumento = (String) infoDem.get("CAM_PFS_NUM_DOC");
    String letraDocumento = (String) infoDem.get("CAM_PFS_LET_DOC");
    if (myLog.isDebugEnabled()){
      myLog.debug("tipoDocumento:"+tipoDocumento+" numeroDocumento:"+numeroDocumento+" letraDocumento:"+letraDocumento);
    }

    try{
      //Obtenemos de base de datos la lista de todos los servicios ya anotados en la demanda
      if (myLog.isDebugEnabled()){
        myLog.debug("Obtenemos de base de datos la lista de todos los servicios ya anotados en la demanda");
      }
      // The query uses only the identity fields of the demand, not the whole InfoDem.
      Map idDem = new HashMap();
      idDem.put("CAM_PFS_COD",infoDem.get("CAM_PFS_COD"));
      idDem.put("CAM_PFS_TIP_DOC",infoDem.get("CAM_PFS_TIP_DOC"));
      idDem.put("CAM_PFS_NUM_DOC",infoDem.get("CAM_PFS_NUM_DOC"));
      idDem.put("CAM_PFS_LET_DOC",infoDem.get("CAM_PFS_LET_DOC"));
      aServiciosConsultados = fachada.consultarServiciosRecibidos(idDem,oSesionUsuario,modulo,proceso);
      List aErrores = null;
      // Any stored service that carries errors stops the registration with RESULTADO 1 and no
      // ERROR entry, so the outbound wrapper forwards nothing.
      for (int i=0;i<aServiciosConsultados.size();i++){
        aErrores = ((InfoSerRec)aServiciosConsultados.get(i)).getErrores();
        if (!aErrores.isEmpty()){
          myLog.warn("Error en consultarServiciosRecibidos");
          hHashRetorno.put("RESULTADO",Integer.valueOf("1"));
          return hHashRetorno;
        }
      }
    }catch(Exception e){
      myLog.error("realizarRegistroServicio(InterfaceInfoProceso oInfoProceso, InfoError infoError, "+
                  "InterfaceSesionUsuario oSesionUsuario, Object oContexto, InfoDem infoDem, InfoSerRec infoSerRec, "+
                  "String CAOrigen, boolean peticionSEPEe, String origenProceso). Excepción(1).\n"+
                  " infoDem:"+infoDem+
                  "\n infoSerRec:"+infoSerRec+
                  "\n CAOrigen:"+CAOrigen+
                  "\n peticionSEPEe:"+peticionSEPEe+
                  "\n origenProceso:"+origenProceso,
                  e);
      // A failure while reading the stored services returns ERDEM0002 for outbound calls and
      // "ERROR GENERAL DATOS" for inbound calls.
      if (bOutBound){
        aRetornoError.add("ERDEM0002");
        hHashRetorno.put("ERROR",aRetornoError);
        hHashRetorno.put("RESULTADO",new Integer(1));
      }else{
        aRetornoError.add("ERROR GENERAL DATOS");
        hHashRetorno.put("ERROR",aRetornoError);
        hHashRetorno.put("RESULTADO",new Integer(1));
      }
      return hHashRetorno;
    }

    if (aServiciosConsultados != null){
      // The copy keeps the stored list apart from the list used for searching; a null answer
      // becomes an empty list so the searches below can run.
      aServicios= new ArrayList(aServiciosConsultados);
    }else{
      aServicios = new ArrayList();
    }

    // The lock check is skipped for inbound calls and for calls flagged peticionSEPEe.
    // esCodigoBloqueoRegistro maps the phase to a process name when the process is
    // GESTION_SERVICIOS.
    if (bOutBound&&!peticionSEPEe&&esCodigoBloqueoRegistro(oInfoProceso,faseServicio,(String) infoSerRec.get("CAM_DEM_COD_SER"),oSesionUsuario)){
      aRetornoError.add("ERDEM0457");
      hHashRetorno.put("ERROR",aRetornoError);
      hHashRetorno.put("RESULTADO",new Integer(1));
      return hHashRetorno;
    }

    if (faseServicio.equalsIgnoreCase("4")){
      if (myLog.isDebugEnabled()){
        myLog.debug("Fase: Servicio requerido");
      }
      Fecha fechaRequerimientoF= new Fecha(fechaRequerimiento);
      // The expiry must be strictly after the request date, so the comparison must return 1.
      // Example: request and expiry both 01/03 give 0, which is ERDEM0130. A missing expiry skips
      // the check.
      if ((fechaCaducidad!=null)&&fechaCaducidadF.comparaFechas(fechaRequerimientoF,false)!=1){
        myLog.warn("La fecha de caducidad es menor o igual que la fecha de requerimiento");
        if (bOutBound){
        aRetornoError.add("ERDEM0130");
        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("ERROR",aRetornoError);
        hHashRetorno.put("RESULTADO",new Integer(1));
        return hHashRetorno;

      }else{
        // Reached only when the dates are valid. A demand in "B" then gets ERDEM0122.
        if (codSitAct!= null&&(codSitAct.equalsIgnoreCase("B"))){
          myLog.warn("El código de situación actual de la demanda es 'Baja'");
          if (bOutBound){
          aRetornoError.add("ERDEM0122");
          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;
        }
      }
    }else if (faseServicio.equalsIgnoreCase("3")){
      if (myLog.isDebugEnabled()){
        myLog.debug("Fase: Servicio ofrecido");
      }
      if (codSitAct!= null&&codSitAct.equalsIgnoreCase("B")){
        myLog.warn("El código de situación actual de la demanda es 'Baja'");
        if (bOutBound){
        aRetornoError.add("ERDEM0122");
        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("ERROR",aRetornoError);
        hHashRetorno.put("RESULTADO",new Integer(1));
        return hHashRetorno;
      }
      // With an identifier, the requested record to upgrade to offered must be found. Missing it
      // is ERDEM0317, except under MODIF_TUTOR_SERVEI, where the registration goes on and inserts
      // the service as new.
      if (idServicio != null && !idServicio.equals("")){

        if (myLog.isDebugEnabled()){
          myLog.debug("Se recibe el identificador de servicio. Obtenemos servicio anotado.");
        }
        iServicioOfrecido = servicioOfrecidoAnotado(aServicios,
                                                    codServicio,
                                                    especialidad,
                                                    familiaProfesional,
                                                    areaConocimientos,
                                                    idServicio);
        if (myLog.isDebugEnabled()){
          myLog.debug("Indice del servicio anotado obtenido:"+iServicioOfrecido);
        }
        //Validamos el servicio anotado
        if (myLog.isDebugEnabled()){
          myLog.debug("Validamos el servicio anotado");
        }
        // mi_proceso is null for inbound calls, which therefore never get the MODIF_TUTOR_SERVEI
        // exception.
        String mi_proceso= oInfoProceso != null ? oInfoProceso.getProceso() : null;
        if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso = "+mi_proceso);
        }
        if (iServicioOfrecido == -1&&(mi_proceso==null||(!mi_proceso.equals("MODIF_TUTOR_SERVEI")))){
          myLog.warn("El servicio Ofrecido que nos han pasado no cumple las condiciones");
          if (bOutBound){
            aRetornoError.add("ERDEM0317");
          } else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }

          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("Se ha encontrado un servicio Requerido que encaja con el servicio Ofrecido.");
          }
        }
      }else{

        if (myLog.isDebugEnabled()){
          myLog.debug("No se recibe el identificador de servicio. Obtenemos servicio anotado.");
        }

        // Without an identifier a missing candidate is not an error; the offer is then inserted as
        // a new service.
        iServicioOfrecido =  servicioOfrecidoAnotado(aServicios,
                                                     codServicio,
                                                     especialidad,
                                                     familiaProfesional,
                                                     areaConocimientos,
                                                     idServicio);
        if (myLog.isDebugEnabled()){
          myLog.debug("Indice del servicio anotado obtenido:"+iServicioOfrecido);
        }
      }
    }else if (faseServicio.equalsIgnoreCase("2")){
      if (myLog.isDebugEnabled()){
        myLog.debug("Fase: Servicio en curso");
      }

      if (peticionSEPEe){
        if (myLog.isDebugEnabled()){
          myLog.debug("La petición proviene del SEPE-e");
        }
        // For calls flagged peticionSEPEe, the acting community is CAOrigen, or CAGestor when
        // CAOrigen is null. If it differs from the providing community, the call is allowed only
        // when the acting community is "99". Example: CAOrigen "09" with provider "08" fails with
        // ERDEM0131 and ERDEM0141; CAOrigen "99" passes.
        if ((CAOrigen!=null && !CAOrigen.equalsIgnoreCase(CAPrestaServicio))||(CAOrigen==null && CAGestor!=null && !CAGestor.equalsIgnoreCase(CAPrestaServicio))){
          if (myLog.isDebugEnabled()){
            myLog.debug("La CA que registró el servicio no ha prestado el servicio");
          }
          if (((CAOrigen==null||!CAOrigen.equalsIgnoreCase("99"))&&(CAOrigen!=null||CAGestor==null||!CAGestor.equalsIgnoreCase("99")))){
            if (myLog.isDebugEnabled()){
              myLog.debug("El servicio no está realizado con fondos no transferidos o no es el SEPE-e quien anota el servicio");
            }
            if (bOutBound){
              aRetornoError.add("ERDEM0131");
              aRetornoError.add("ERDEM0141");
            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }
            hHashRetorno.put("ERROR",aRetornoError);
            hHashRetorno.put("RESULTADO",new Integer(1));
            return hHashRetorno;
          }else{
            if (myLog.isDebugEnabled()){
              myLog.debug("El servicio está realizado con fondos no transferidos y es el SEPE-e quien anota el servicio");
            }
          }
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("La CA que registró el servicio ha prestado el servicio");
          }
        }
      }
      // When the session's community did not provide the service, only a requested record can be
      // upgraded (other-community search). In the same community an offered record is preferred
      // over a requested one.
      if (!CAGestor.equalsIgnoreCase(CAPrestaServicio)){
        if (myLog.isDebugEnabled()){
          myLog.debug("Otra CA");
        }
        // With an identifier, a miss means the named requested record cannot be upgraded, which is
        // ERDEM0319 for outbound calls.
        if (idServicio != null && !idServicio.equals("")){
          if (myLog.isDebugEnabled()){
            myLog.debug("Se recibe el identificador de servicio. Obtenemos servicio anotado.");
          }

          iServicioEnCurso = servicioEnCursoAnotadoOtraCA(aServicios,
                                                          codServicio,
                                                          especialidad,
                                                          familiaProfesional,
                                                          areaConocimientos,
                                                          idServicio);
          if (myLog.isDebugEnabled()){
            myLog.debug("Indice del servicio anotado obtenido:"+iServicioEnCurso);
          }
          //Validamos el servicio anotado
          if (myLog.isDebugEnabled()){
            myLog.debug("Validamos el servicio anotado");
          }
          if (iServicioEnCurso == -1){
            if (myLog.isDebugEnabled()){
              myLog.debug("El servicio En Curso que nos han pasado no cumple las condiciones");
            }

            if (bOutBound){
            aRetornoError.add("ERDEM0319");
            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }
            myLog.warn("El servicio En Curso que nos han pasado no cumple las condiciones");
            hHashRetorno.put("ERROR",aRetornoError);
            hHashRetorno.put("RESULTADO",new Integer(1));
            return hHashRetorno;
          }else{
            if (myLog.isDebugEnabled()){
              myLog.debug("Se ha encontrado un servicio Requerido que encaja con el servicio En Curso.");
            }
          }
        }else{

          if (myLog.isDebugEnabled()){
            myLog.debug("No se recibe el identificador de servicio. Obtenemos servicio anotado.");
          }
          // Without an identifier only outbound calls search. Inbound calls keep -1 and register a
          // new service.
          if (bOutBound){
            iServicioEnCurso = servicioEnCursoAnotadoOtraCA(aServicios,
                                                            codServicio,
                                                            especialidad,
                                                            familiaProfesional,
                                                            areaConocimientos,
                                                            idServicio);
          }
          if (myLog.isDebugEnabled()){
            myLog.debug("Indice del servicio anotado obtenido:"+iServicioEnCurso);
          }

        }

      }else{

        if (myLog.isDebugEnabled()){
          myLog.debug("En la misma CA");
        }

        // Same-community search with an identifier: only the offered or requested record that
        // carries idServicio qualifies.
        if (idServicio != null && !idServicio.equals("")){
          if (myLog.isDebugEnabled()){
            myLog.debug("Se recibe el identificador de servicio. Obtenemos servicio anotado.");
          }

          iServicioEnCurso = servicioEnCursoAnotadoEnCA(aServicios,
                                                        codServicio,
                                                        fechaInicio,
                                                        especialidad,
                                                        familiaProfesional,
                                                        areaConocimientos,
                                                        codigoCurso,
                                                        idServicio,
                                                        procedencia,
                                                        peticionSEPEe);
          if (myLog.isDebugEnabled()){
            myLog.debug("Indice del servicio anotado obtenido:"+iServicioEnCurso);
          }
          //Validamos el servicio anotado
          if (myLog.isDebugEnabled()){
            myLog.debug("Validamos el servicio anotado");
          }
          String mi_proceso= oInfoProceso != null ? oInfoProceso.getProceso() : null;
          if (myLog.isDebugEnabled()){
              myLog.debug("mi_proceso = "+mi_proceso);
          }

          // A miss with an identifier is ERDEM0318, except for the two start-date modification
          // processes and the tutor modification process, which go on and insert.
          if (iServicioEnCurso == -1&&(mi_proceso==null||((!mi_proceso.equals("MODIF_DATA_INICI_SERVEI"))
                                        &&(!mi_proceso.equals("MODIF_DATA_INICI_SERVEI_AGE"))
                                        &&(!mi_proceso.equals("MODIF_TUTOR_SERVEI"))))){
            myLog.warn("El servicio En Curso que nos han pasado no cumple las condiciones");
            if (bOutBound){
            aRetornoError.add("ERDEM0318");
            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }


            hHashRetorno.put("ERROR",aRetornoError);
            hHashRetorno.put("RESULTADO",new Integer(1));
            return hHashRetorno;
          }else{
            if (myLog.isDebugEnabled()){
              myLog.debug("Se ha encontrado un servicio Ofrecido o Requerido que encaja con el servicio En Curso.");
            }
          }
        }else{

          if (myLog.isDebugEnabled()){
            myLog.debug("No se recibe el identificador de servicio. Obtenemos servicio anotado.");
          }

          if (bOutBound){

            iServicioEnCurso =  servicioEnCursoAnotadoEnCA(aServicios,
                                                           codServicio,
                                                           fechaInicio,
                                                           especialidad,
                                                           familiaProfesional,
                                                           areaConocimientos,
                                                           codigoCurso,
                                                           idServicio,
                                                           procedencia,
                                                           peticionSEPEe);

          }
          if (myLog.isDebugEnabled()){
            myLog.debug("Indice del servicio anotado obtenido:"+iServicioEnCurso);
          }
        }
      }
    }else if (faseServicio.equalsIgnoreCase("1")){
      if (myLog.isDebugEnabled()){
        myLog.debug("Fase: Servicio recibido");
      }

      // Same community rule as in phase "2", applied before the received-service search.
      if (peticionSEPEe){
        if (myLog.isDebugEnabled()){
          myLog.debug("La petición proviene del SEPE-e");
        }
        if ((CAOrigen!=null && !CAOrigen.equalsIgnoreCase(CAPrestaServicio))||(CAOrigen==null && CAGestor!=null && !CAGestor.equalsIgnoreCase(CAPrestaServicio))){
          if (myLog.isDebugEnabled()){
            myLog.debug("La CA que registró el servicio no ha prestado el servicio");
          }
          if (((CAOrigen==null||!CAOrigen.equalsIgnoreCase("99"))&&(CAOrigen!=null||CAGestor==null||!CAGestor.equalsIgnoreCase("99")))){
            if (myLog.isDebugEnabled()){
              myLog.debug("El servicio no está realizado con fondos no transferidos o no es el SEPE-e quien anota el servicio");
            }
            if (bOutBound){
              aRetornoError.add("ERDEM0131");
              aRetornoError.add("ERDEM0141");
            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }
            hHashRetorno.put("ERROR",aRetornoError);
            hHashRetorno.put("RESULTADO",new Integer(1));
            return hHashRetorno;
          }else{
            if (myLog.isDebugEnabled()){
              myLog.debug("El servicio está realizado con fondos no transferidos y es el SEPE-e quien anota el servicio");
            }
          }
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("La CA que registró el servicio ha prestado el servicio");
          }
        }
      }

      // A received registration first looks for an in-course record of the same service with
      // exactly the same start date. If there is none, the code below falls back to offered or
      // requested records.
      if (idServicio != null && !idServicio.equals("")){
        if (myLog.isDebugEnabled()){
          myLog.debug("Se recibe el identificador de servicio. Obtenemos servicio anotado.");
        }

        iServicioRecibido = servicioRecibidoAnotado(aServicios,
                                                    codServicio,
                                                    fechaInicio,
                                                    especialidad,
                                                    familiaProfesional,
                                                    areaConocimientos,
                                                    codigoCurso,
                                                    idServicio,
                                                    peticionSEPEe);
        if (myLog.isDebugEnabled()){
          myLog.debug("Indice del servicio anotado obtenido:"+iServicioRecibido);
        }
        //Validamos el servicio anotado
        if (myLog.isDebugEnabled()){
          myLog.debug("Validamos el servicio anotado");
        }
        if (iServicioRecibido == -1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio recibido no es válido. Buscamos servicios ofrecidos o requeridos.");
          }
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio recibido es válido");
          }
        }
      }else{

        if (myLog.isDebugEnabled()){
          myLog.debug("No se recibe el identificador de servicio. Obtenemos servicio anotado.");
        }

        iServicioRecibido =  servicioRecibidoAnotado(aServicios,
                                                     codServicio,
                                                     fechaInicio,
                                                     especialidad,
                                                     familiaProfesional,
                                                     areaConocimientos,
                                                     codigoCurso,
                                                     idServicio,
                                                     peticionSEPEe);
        if (myLog.isDebugEnabled()){
          myLog.debug("Indice del servicio anotado obtenido:"+iServicioRecibido);
        }
      }
      // Fallback search, split by community as in phase "2". With an identifier a miss is an error
      // (ERDEM0321 or ERDEM0322); without one it is not.
      if (iServicioRecibido==-1){
        if (myLog.isDebugEnabled()){
          myLog.debug("Se buscan servicios ofrecidos o requeridos.");
        }
        // CAGestor must be set here, since the comparison is called on it.
        if (!CAGestor.equalsIgnoreCase(CAPrestaServicio)){
          if (myLog.isDebugEnabled()){
            myLog.debug("Otra CA");
          }
          if (idServicio != null && !idServicio.equals("")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Se recibe el identificador de servicio. Obtenemos servicio anotado.");
            }

            iServicioRecibido = servicioEnCursoAnotadoOtraCA(aServicios,
                                                             codServicio,
                                                             especialidad,
                                                             familiaProfesional,
                                                             areaConocimientos,
                                                             idServicio);
            if (myLog.isDebugEnabled()){
              myLog.debug("Indice del servicio anotado obtenido:"+iServicioRecibido);
            }
            //Validamos el servicio anotado
            if (myLog.isDebugEnabled()){
              myLog.debug("Validamos el servicio anotado");
            }
            if (iServicioRecibido == -1){
              myLog.warn("El servicio Recibido que nos han pasado no cumple las condiciones");
              if (bOutBound){
              aRetornoError.add("ERDEM0321");
              }else{
                aRetornoError.add("ERROR GENERAL VALIDACION");
              }
              hHashRetorno.put("ERROR",aRetornoError);
              hHashRetorno.put("RESULTADO",new Integer(1));
              return hHashRetorno;
            }else{
              if (myLog.isDebugEnabled()){
                myLog.debug("El servicio recibido es válido");
              }
            }
          }else{

            if (myLog.isDebugEnabled()){
              myLog.debug("No se recibe el identificador de servicio. Obtenemos servicio anotado.");
            }
            // Without an identifier only outbound calls search. Either way the registration is
            // flagged as loading a service that had not started, which makes it billable later.
            if (bOutBound){
              iServicioRecibido = servicioEnCursoAnotadoOtraCA(aServicios,
                                                               codServicio,
                                                               especialidad,
                                                               familiaProfesional,
                                                               areaConocimientos,
                                                               idServicio);
            }
            if (myLog.isDebugEnabled()){
              myLog.debug("Indice del servicio anotado obtenido:"+iServicioRecibido);
            }
            //Se va a cargar de nuevo un servicio requerido o ofrecido.
            cargadoNoIniciado = true;


          }

        }else{

          if (myLog.isDebugEnabled()){
            myLog.debug("En la misma CA");
          }
          // Same-community fallback with an identifier: the offered or requested record that
          // carries idServicio.
          if (idServicio != null && !idServicio.equals("")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Se recibe el identificador de servicio. Obtenemos servicio anotado.");
            }

            iServicioRecibido  = servicioEnCursoAnotadoEnCA(aServicios,
                                                            codServicio,
                                                            fechaInicio,
                                                            especialidad,
                                                            familiaProfesional,
                                                            areaConocimientos,
                                                            codigoCurso,
                                                            idServicio,
                                                            procedencia,
                                                            peticionSEPEe);
            if (myLog.isDebugEnabled()){
              myLog.debug("Indice del servicio anotado obtenido:"+iServicioRecibido);
            }
            //Validamos el servicio anotado
            if (myLog.isDebugEnabled()){
              myLog.debug("Validamos el servicio anotado");
            }
            String mi_proceso= oInfoProceso != null ? oInfoProceso.getProceso() : null;
            if (myLog.isDebugEnabled()){
                myLog.debug("mi_proceso  = "+mi_proceso);
            }
            // Here only MODIF_DATA_INICI_SERVEI and MODIF_TUTOR_SERVEI excuse a miss; the _AGE
            // variant accepted in phase "2" is not listed.
            if (iServicioRecibido == -1&&(mi_proceso==null||(!mi_proceso.equals("MODIF_DATA_INICI_SERVEI")&&!mi_proceso.equals("MODIF_TUTOR_SERVEI")))){

              myLog.warn("El servicio Recibido que nos han pasado no cumple las condiciones");
              if (bOutBound){
              aRetornoError.add("ERDEM0322");
              }else{
                aRetornoError.add("ERROR GENERAL VALIDACION");
              }
              hHashRetorno.put("ERROR",aRetornoError);
              hHashRetorno.put("RESULTADO",new Integer(1));
              return hHashRetorno;

            }else{
              if (myLog.isDebugEnabled()){
                myLog.debug("El servicio recibido es válido");
              }
            }

          }else{

            if (myLog.isDebugEnabled()){
              myLog.debug("No se recibe el identificador de servicio. Obtenemos servicio anotado.");
            }

            // As in the other-community branch: only outbound calls search, and the load is marked
            // as not started in every case.
            if (bOutBound){
              iServicioRecibido  = servicioEnCursoAnotadoEnCA(aServicios,
                                                              codServicio,
                                                              fechaInicio,
                                                              especialidad,
                                                              familiaProfesional,
                                                              areaConocimientos,
                                                              codigoCurso,
                                                              idServicio,
                                                              procedencia,
                                                              peticionSEPEe);

            }
            if (myLog.isDebugEnabled()){
              myLog.debug("Indice del servicio anotado obtenido:"+iServicioRecibido);
            }

            //Se va a cargar de nuevo un servicio requerido o ofrecido.
            cargadoNoIniciado = true;
          }

        }
      }
    }else{
      myLog.warn("Fase: Desconocida");
      if (bOutBound){
        aRetornoError.add("ERDEM0133");
      }else{
        aRetornoError.add("ERROR GENERAL VALIDACION");
      }
      hHashRetorno.put("ERROR",aRetornoError);
      hHashRetorno.put("RESULTADO",new Integer(1));
      return hHashRetorno;
    }
    // Audit action type: "22" for start-date modification, "27" for tutor modification, "12" for
    // any valid phase otherwise.
    String tipoAccionAud = null;
    if ((oInfoProceso != null)&&("MODIF_DATA_INICI_SERVEI".equals(oInfoProceso.getProceso()))){
      tipoAccionAud = "22";
    }else if ((oInfoProceso != null)&&("MODIF_TUTOR_SERVEI".equals(oInfoProceso.getProceso()))){
      tipoAccionAud = "27";
    }else{
      if (faseServicio.equalsIgnoreCase("4")||faseServicio.equalsIgnoreCase("3")||faseServicio.equalsIgnoreCase("2")||faseServicio.equalsIgnoreCase("1")){
        tipoAccionAud = "12";
      }
    }

    String fechaFinServRec= null;
    // For a received service, the reception registration date is today when an end date is given
    // and null otherwise. The result defaults to "P".
    if (faseServicio.equalsIgnoreCase("1")){

      if (fechaFin!= null && !fechaFin.equals("")){
        fechaFinServRec=oFechaActualS;
      }
      if (myLog.isDebugEnabled()){
        myLog.debug("Se actualiza la fecha de registro recibido:"+fechaFinServRec);
      }

      infoSerRec.put("CAM_DEM_FEC_REG_REC",fechaFinServRec);
      if (myLog.isDebugEnabled()){
        myLog.debug("El Motiu de finalització (Resultat) és obligatòri:"+fechaFinServRec);
      }
      if (infoSerRec.get("CAM_DEM_RES")==null){
        infoSerRec.put("CAM_DEM_RES","P");
      }
    }

    // The audit type is stored in the demand so that realizarRegistroServicioContDup can read it
    // back after a confirmation round trip.
    infoDem.put("CAM_DEM_TIP_ACC", tipoAccionAud);

    String tipoActualizacion = null;
    // Starts empty. Each successful branch below points it either at infoSerRec, for an insert, or
    // at a stored record, for an upgrade.
    InfoSerRec servicioObtenido = new InfoSerRec();

    // Reused below for the results of the duplicate-existence searches; -1 means no identical
    // service is stored.
    int iAnotado = -1;
    if (myLog.isDebugEnabled()){
      myLog.debug("iServicioOfrecido = "+iServicioOfrecido+
                  "iServicioEnCurso =  "+iServicioEnCurso+
                  "iServicioRecibido =  "+iServicioRecibido+"\n\n");
    }
/**
 * Si el servicio cambia de fase se comprueba que las fechas resultantes sean válidas.
 */

    String perduaDades = null;
    InfoSerRec serveiOld = null;
    // Before an upgrade, the matched record with the new offer or start date overlaid must keep
    // the order request, then offer, then start. For outbound calls a stored request of 10/05 with
    // a new start of 01/05 breaks that order, so all indices are reset and the service is
    // registered as new (ALTA).
    if ((iServicioOfrecido != -1)||(iServicioEnCurso!=-1)||(iServicioRecibido!=-1)){
      serveiOld = new InfoSerRec();
      if (iServicioOfrecido != -1){
        serveiOld.putAll((InfoSerRec)aServiciosConsultados.get(iServicioOfrecido));
        serveiOld.put("CAM_DEM_FEC_OFR",fechaOfrecimiento);
      }else if(iServicioEnCurso!=-1){
        serveiOld.putAll((InfoSerRec)aServiciosConsultados.get(iServicioEnCurso));
        serveiOld.put("CAM_DEM_FEC_INI_SER",fechaInicio);
      }else{
        serveiOld.putAll((InfoSerRec)aServiciosConsultados.get(iServicioRecibido));
        serveiOld.put("CAM_DEM_FEC_INI_SER",fechaInicio);
      }


      if(!fechasServicioValidasCanviFase(serveiOld,bOutBound)){
        iServicioEnCurso = -1;
        iServicioOfrecido = -1;
        iServicioRecibido = -1;
      }
    }

    // ALTA path: there is no stored record to upgrade. The checks run in order: duplicate course
    // number, itinerary and activity rules, the rules for codes 175 and 176, then the date rules.
    // The first failure returns.
    if ((iServicioOfrecido==-1)&&(iServicioEnCurso==-1)&&(iServicioRecibido==-1)){

      tipoActualizacion = "ALTA";

      // The duplicate check is skipped when no course number is given or when CAM_DEM_IND_DUP_SER
      // is "S".
      if (codigoCurso != null && isNumCursDuplicated(fachada, oSesionUsuario, modulo, proceso, codigoCurso, infoDem, indDuplicitat)){
        if (bOutBound){
          aRetornoError.add("ERDEM0459");
        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("ERROR",aRetornoError);
        hHashRetorno.put("RESULTADO",new Integer(1));
        return hHashRetorno;
      }

      // Itinerary and activity insert rules run against the copied list; outbound callers receive
      // the codes added to the record.
      if (!validaAltaServei_ItinerariActivitat(infoSerRec,aServicios,faseServicio)){

        if (bOutBound){
          if (myLog.isDebugEnabled()){
            myLog.debug("validaAltaServei_ItinerariActivitat FALSE: "+codServicio+", infoSerRec"+infoSerRec);
          }
          List erroresServ= infoSerRec.getErrores();
          for (int i=0; i<erroresServ.size(); i++){
            aRetornoError.add(erroresServ.get(i));

          }

        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("RESULTADO",new Integer(1));
        hHashRetorno.put("ERROR",aRetornoError);
        return hHashRetorno;

      }

      // The rules for codes 175 and 176 are skipped when there is no process object (inbound) and
      // for tutor modification.
      if (oInfoProceso != null &&(oInfoProceso.getProceso() == null || !oInfoProceso.getProceso().equals("MODIF_TUTOR_SERVEI"))){

        if (!validaAltaServeiActiva(infoSerRec, infoDem,fechaInicio,fachada,oSesionUsuario,modulo,proceso)){

          if (bOutBound){
            if (myLog.isDebugEnabled()){
              myLog.debug("validaAltaServeiActiva FALSE: "+codServicio+", infoSerRec"+infoSerRec);
            }
            List erroresServ= infoSerRec.getErrores();
            for (int i=0; i<erroresServ.size(); i++){
              aRetornoError.add(erroresServ.get(i));

            }

          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("RESULTADO",new Integer(1));
          hHashRetorno.put("ERROR",aRetornoError);
          return hHashRetorno;

        }
      }
      // Date rules for the new record, with the outbound or inbound rule set according to
      // bOutBound.
      boolean fechasValidas = fechasServicioValidas(infoSerRec,bOutBound);
      if (!fechasValidas){

        if (bOutBound){
          List erroresServ= infoSerRec.getErrores();
          for (int i=0; i<erroresServ.size(); i++){
            aRetornoError.add(erroresServ.get(i));

          }

        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("RESULTADO",new Integer(1));
        hHashRetorno.put("ERROR",aRetornoError);
        return hHashRetorno;

      }



      // Even for an insert, an identical requested service may already be stored.
      // servicioRequeridoExiste matches on code, a valid expiry, the start date and the mandatory
      // training fields.
      if (faseServicio.equalsIgnoreCase("4")){

        iAnotado = servicioRequeridoExiste(aServiciosConsultados,
                                           codServicio,
                                           fechaRequerimiento,
                                           fechaInicio,
                                           especialidad,
                                           familiaProfesional,
                                           areaConocimientos);
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio requerido ya existe para esta demanda");
          }
          String mi_proceso= oInfoProceso != null ? oInfoProceso.getProceso() : null;
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso = "+mi_proceso);
          }
          // Under GESTION_SERVICIOS, outside the start-date and tutor processes, the duplicate is
          // not an error yet. The call returns everything the continuation needs and waits for the
          // user to confirm.
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            // This map is the handover to realizarRegistroServicioContDup; the client sends these
            // values back together with its answer. A null indiceCargado tells the continuation to
            // insert rather than update.
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            continuacionDuplicado.put("faseServicio", faseServicio);
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            continuacionDuplicado.put("indiceCargado",null);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }
          // Otherwise a duplicate request is ERDEM0108, except for the start-date and tutor
          // processes, which insert it anyway.
          if (mi_proceso == null || !(mi_proceso.equals("MODIF_DATA_INICI_SERVEI")||mi_proceso.equals("MODIF_TUTOR_SERVEI"))){

            if (bOutBound){
              aRetornoError.add("ERDEM0108");
            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }
            hHashRetorno.put("RESULTADO",new Integer(1));
            hHashRetorno.put("ERROR",aRetornoError);
            return hHashRetorno;
          }
          else{
            myLog.debug("DEM_MODIF_DATA_INI_SERVEI / DEM_MODIF_TUTOR_SERVEI : Se inserta el servicio igualmente");
            servicioObtenido = infoSerRec;
          }
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio requerido no existe para esta demanda. Servicio requerido nuevo");
          }
          if (myLog.isDebugEnabled()){
            myLog.debug("Se añade el servicio a la demanda");
          }
          servicioObtenido = infoSerRec;
        }
      }else if (faseServicio.equalsIgnoreCase("3")){
        // Duplicate check for an offered service: same code, same offer date and the same
        // mandatory training fields.
        iAnotado = servicioOfrecidoExiste(aServiciosConsultados,
                                          codServicio,
                                          fechaOfrecimiento,
                                          fechaInicio,
                                          especialidad,
                                          familiaProfesional,
                                          areaConocimientos,
                                          codigoCurso,
                                          peticionSEPEe);
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio ofrecido ya existe para esta demanda");
          }
          String mi_proceso= oInfoProceso != null ? oInfoProceso.getProceso() : null;
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso == "+mi_proceso);
          }
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            continuacionDuplicado.put("faseServicio", faseServicio);
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            continuacionDuplicado.put("indiceCargado",null);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }

          // Without confirmation, a duplicate offer is refused with ERDEM0109 unless the process
          // is already validated or is one of the two modification processes.
          if ((oInfoProceso == null || !oInfoProceso.getValidado()) &&(mi_proceso == null ||
              !(mi_proceso.equals("MODIF_DATA_INICI_SERVEI")||mi_proceso.equals("MODIF_TUTOR_SERVEI")))){


            if (bOutBound){
              aRetornoError.add("ERDEM0109");
            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }
            hHashRetorno.put("RESULTADO",new Integer(1));
            hHashRetorno.put("ERROR",aRetornoError);
            return hHashRetorno;
          }
          else{
          if (myLog.isDebugEnabled()){
              myLog.debug("Se carga el servicio sin confirmacion ni nada desde ALTA!!");
          }
          if (myLog.isDebugEnabled()){
            myLog.debug("aServiciosConsultados en ALTA!:   "+aServiciosConsultados);
          }
          // Those callers may still insert, but only if every stored offered service carries a
          // rejection reason. Example: two offered records with one rejected give numRechazos 1
          // and contador 2, so ERDEM0109; with both rejected, the new offer is inserted.
          InfoSerRec mapaServicios = new InfoSerRec();
          int numRechazos = 0;
          int contador = 0;
          //Obtenemos la hora actual
          String fechaActual = new Fecha().fechaAString();
            for (int i=0;i<aServiciosConsultados.size();i++){
              mapaServicios= (InfoSerRec)aServiciosConsultados.get(i);

              String rechazo = (String)mapaServicios.get("CAM_DEM_MOT_REC");

              String fechaCodigoOfreServicio= (String)mapaServicios.get("CAM_DEM_FEC_OFR");
              String fechaCodigoReqServicio= (String)mapaServicios.get("CAM_DEM_FEC_REQ");

              String fechaInicioLoc            = (String)mapaServicios.get("CAM_DEM_FEC_INI_SER");
              String fechaFinLoc              = (String)mapaServicios.get("CAM_DEM_FEC_FIN_SER");
              // Each listed service's phase is kept apart, so faseServicio stays the phase of the
              // incoming service for the checks that follow (FACTURABLE near the end).
              String faseServicioLoc = InfoSerRec.obtenerFaseServicio(fechaInicioLoc,
                fechaFinLoc,fechaCodigoOfreServicio,fechaCodigoReqServicio,fechaActual);
              // Only phase "3" records are counted. A rejection reason is any non-empty
              // CAM_DEM_MOT_REC value.
              if ("3".equals(faseServicioLoc)){
                contador++;
                if (rechazo != null && !rechazo.equalsIgnoreCase("")) {
                  numRechazos++;
                }
              }
            }
            // This refusal uses the specific code for inbound calls too, unlike the other refusals
            // here.
            if (numRechazos != contador) {
              aRetornoError.add("ERDEM0109");
              hHashRetorno.put("RESULTADO",new Integer(1));
              hHashRetorno.put("ERROR",aRetornoError);
              if (myLog.isDebugEnabled()){
                myLog.debug("NO CUMPLEN REQUISITOS (DEBEN ESTAR TODOS CON RECHAZO) --> Return");
              }
              return hHashRetorno;
            } else {
              if (myLog.isDebugEnabled()){
                myLog.debug("Procesamos nuevo servicio. Existente. Existen motivos de rechazo. ");
              }
              servicioObtenido = infoSerRec;
            }
          }
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio ofrecido no existe para esta demanda. Servicio ofrecido nuevo");
          }

          if (myLog.isDebugEnabled()){
            myLog.debug("Se añade el servicio a la demanda");
          }
          servicioObtenido = infoSerRec;
        }
      }else if (faseServicio.equalsIgnoreCase("2")){
        // Duplicate in-course service: same code, same start date and the same mandatory training
        // fields.
        iAnotado = servicioEnCursoExiste(aServiciosConsultados,
                                         codServicio,
                                         fechaInicio,
                                         especialidad,
                                         familiaProfesional,
                                         areaConocimientos,
                                         codigoCurso,
                                         peticionSEPEe);
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio en curso ya existe para esta demanda");
          }
          String mi_proceso= oInfoProceso != null ? oInfoProceso.getProceso() : null;
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso == "+mi_proceso);
          }
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            continuacionDuplicado.put("faseServicio", faseServicio);
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            continuacionDuplicado.put("indiceCargado",null);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }

          // Outside the confirmation case, a duplicate in-course service is refused for every
          // process.
          if (bOutBound){
            aRetornoError.add("ERDEM0106");
          }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("RESULTADO",new Integer(1));
          hHashRetorno.put("ERROR",aRetornoError);
          return hHashRetorno;
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio en curso no existe para esta demanda. Servicio en curso nuevo");
          }

          if (myLog.isDebugEnabled()){
            myLog.debug("Se añade el servicio a la demanda");
          }
          servicioObtenido = infoSerRec;
        }
      }else if (faseServicio.equalsIgnoreCase("1")){

        // Duplicate received service: same start date, end date and result. The confirmation
        // branch here also excludes MODIF_DATA_INICI_SERVEI_AGE.
        iAnotado = servicioRecibidoExiste(aServiciosConsultados,
                                          codServicio,
                                          fechaInicio,
                                          fechaFin,
                                          resultado,
                                          especialidad,
                                          familiaProfesional,
                                          areaConocimientos,
                                          codigoCurso,
                                          peticionSEPEe);
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio recibido ya existe para esta demanda");
          }


          String mi_proceso= oInfoProceso != null ? oInfoProceso.getProceso() : null;
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso == "+mi_proceso);
          }
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_DATA_INICI_SERVEI_AGE") &&
              !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            continuacionDuplicado.put("faseServicio", faseServicio);
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            continuacionDuplicado.put("indiceCargado",null);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }


          // Outside the confirmation case, a duplicate received service is refused for every
          // process.
          if (bOutBound){
            aRetornoError.add("ERDEM0105");
          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("RESULTADO",new Integer(1));
          hHashRetorno.put("ERROR",aRetornoError);
          return hHashRetorno;
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio recibido no existe para esta demanda. Servicio recibido nuevo");
          }

          if (myLog.isDebugEnabled()){
            myLog.debug("Se añade el servicio a la demanda");
          }
          servicioObtenido = infoSerRec;
        }
      }else{
        myLog.warn("Fase: Desconocida");
        if (bOutBound){
          aRetornoError.add("ERDEM0133");
        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("RESULTADO",new Integer(1));
        hHashRetorno.put("ERROR",aRetornoError);
        return hHashRetorno;
      }
    }else{
      // MODIFICACION path: an earlier phase of the same service is upgraded in place.
      tipoActualizacion = "MODIFICACION";


      // The consistency checks for the upgrade run only for calls not flagged peticionSEPEe.
      if (!peticionSEPEe){
        int index = -1;
        // The offered index is taken first, then the in-course one, then the received one.
        if (iServicioOfrecido != -1) {
          index = iServicioOfrecido;
        } else {
          if (iServicioEnCurso != -1) {
            index = iServicioEnCurso;
          } else {
            index = iServicioRecibido;
          }
        }
        // The stored record to upgrade. Its course data, course number and tutor fields are the
        // reference for the checks below.
        InfoSerRec serveiAnt = (InfoSerRec)aServiciosConsultados.get(index);

        //Comprovacio de Dades del curs.
        if (codigoCurso != null && !dadesCursosCorrectes(codigoCurso,nombreCurso,numeroHoras,textoDescriptivo,procedencia,faseServicio,serveiAnt)){
          // Course data may differ from the stored record only in the phase moves that
          // dadesCursosCorrectes allows; any other difference is ERDEM0460.
          if (bOutBound){
            aRetornoError.add("ERDEM0460");
          }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;
        }

        //Duplicitat
        String codiCursAnt = (String)serveiAnt.get("CAM_DEM_NUM_CUR_SER");

        // A new course number is checked for duplicates only when it differs, case-sensitively,
        // from the stored one.
        if (codigoCurso != null && !codigoCurso.equals(codiCursAnt) && isNumCursDuplicated(fachada, oSesionUsuario, modulo, proceso, codigoCurso, infoDem, indDuplicitat)){
          if (bOutBound){
            aRetornoError.add("ERDEM0459");
          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;
        }

        // Skipped when there is no process object and for tutor modification.
        if (oInfoProceso != null &&(oInfoProceso.getProceso() == null || !oInfoProceso.getProceso().equals("MODIF_TUTOR_SERVEI"))){

          // validaModifServeiActiva may copy the stored tutor fields into infoSerRec when the
          // incoming record carries none.
          if (!validaModifServeiActiva(infoDem, infoSerRec,serveiAnt,fachada,oSesionUsuario,modulo,proceso)){

            if (bOutBound){
              if (myLog.isDebugEnabled()){
                myLog.debug("validaModifServeiActiva FALSE: "+codServicio+", infoSerRec"+infoSerRec);
              }
              List erroresServ= infoSerRec.getErrores();
              for (int i=0; i<erroresServ.size(); i++){
                aRetornoError.add(erroresServ.get(i));

              }

            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }
            hHashRetorno.put("ERROR",aRetornoError);
            hHashRetorno.put("RESULTADO",new Integer(1));
            return hHashRetorno;

          }else{
            // When all three tutor document fields are blank, the stored ones are reloaded into
            // the incoming record and into the local variables. The update below copies those
            // variables, so the stored tutor is kept.
            if (((tipDocTutor == null) || tipDocTutor.equals("")) && ((numDocTutor == null) || numDocTutor.equals("")) && ((letDocTutor == null) || letDocTutor.equals(""))){
              tipDocTutor = (String)serveiAnt.get("CAM_DEM_TIP_DOC_TUT_SER");
              infoSerRec.put("CAM_DEM_TIP_DOC_TUT_SER",tipDocTutor);
              if (myLog.isDebugEnabled()){
                myLog.debug("tipDocTutor(recargado):"+tipDocTutor);
              }
              numDocTutor = (String)serveiAnt.get("CAM_DEM_NUM_DOC_TUT_SER");
              infoSerRec.put("CAM_DEM_NUM_DOC_TUT_SER",numDocTutor);
              if (myLog.isDebugEnabled()){
                myLog.debug("numDocTutor(recargado):"+numDocTutor);
              }
              letDocTutor = (String)serveiAnt.get("CAM_DEM_LET_DOC_TUT_SER");
              infoSerRec.put("CAM_DEM_LET_DOC_TUT_SER",letDocTutor);
              if (myLog.isDebugEnabled()){
                myLog.debug("letDocTutor(recargado):"+letDocTutor);
              }

              if (myLog.isDebugEnabled()){
                myLog.debug("tratamientotextolibre(recargado)");
              }

              UtilesDem utdem = new UtilesDem();
              // tratamientoTextoLibreActiva returns a map that replaces the local reference, and
              // the description is read again from it.
              infoSerRec = utdem.tratamientoTextoLibreActiva(infoSerRec);

              textoDescriptivo= (String)infoSerRec.get("CAM_DEM_TEX_DES_SER");
              if (myLog.isDebugEnabled()){
                myLog.debug("textoDescriptivo(recargado):"+textoDescriptivo);
              }
            }


          }
        }

        // Itinerary and activity rules for the upgrade, given the list already loaded so the
        // validator does not query again.
        if (!validaModiServei_ItinerariActivitat(infoSerRec,serveiAnt,faseServicio,aServicios,infoDem,modulo, proceso,bOutBound,fachada,oInfoProceso,oSesionUsuario,oContexto)){
          if (bOutBound){
            if (myLog.isDebugEnabled()){
              myLog.debug("validaModiServei_ItinerariActivitat FALSE: "+codServicio+", infoSerRec"+infoSerRec);
            }
            List erroresServ= infoSerRec.getErrores();
            for (int i=0; i<erroresServ.size(); i++){
              aRetornoError.add(erroresServ.get(i));

            }

          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("RESULTADO",new Integer(1));
          hHashRetorno.put("ERROR",aRetornoError);
          return hHashRetorno;

        }
      }

      if (iServicioOfrecido != -1){

        // Even during an upgrade, an identical offered service may already be stored. The
        // confirmation continuation then carries phase "3" and the index of the record to update.
        iAnotado = servicioOfrecidoExiste(aServiciosConsultados,
                                                codServicio,
                                                fechaOfrecimiento,
                                                fechaInicio,
                                                especialidad,
                                                familiaProfesional,
                                                areaConocimientos,
                                                codigoCurso,
                                                peticionSEPEe);
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio ofrecido ya existe para esta demanda");
          }
          String mi_proceso= oInfoProceso != null ? oInfoProceso.getProceso() : null;
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso = "+mi_proceso);
          }
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            continuacionDuplicado.put("faseServicio", "3");
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            // The index travels as a String, and the continuation parses it back with
            // Integer.parseInt.
            String sIServicioOfrecido = new Integer(iServicioOfrecido).toString();
            continuacionDuplicado.put("indiceCargado",sIServicioOfrecido);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }

          // Without confirmation the duplicate is accepted only for validated processes and for
          // the two modification processes.
          if ((oInfoProceso == null || !oInfoProceso.getValidado()) &&(mi_proceso == null ||
              !(mi_proceso.equals("MODIF_DATA_INICI_SERVEI")||mi_proceso.equals("MODIF_TUTOR_SERVEI")))){

          if (bOutBound){
            aRetornoError.add("ERDEM0109");
          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;
          }
          if (myLog.isDebugEnabled()){
              myLog.debug("Se carga el servicio sin confirmacion ni nada");
          }
          // servicioObtenido is the element of aServiciosConsultados itself, so the following puts
          // change the stored record object that is then sent to the update.
          servicioObtenido = (InfoSerRec)aServiciosConsultados.get(iServicioOfrecido);
          servicioObtenido.put("CAM_DEM_FEC_OFR",fechaOfrecimiento);
          servicioObtenido.put("CAM_DEM_FEC_INI_SER",fechaInicio);
          servicioObtenido.put("CAM_DEM_FEC_FIN_PRE",fechaFinPrevista);
          servicioObtenido.put("CAM_DEM_RES",resultado);
          servicioObtenido.put("CAM_DEM_MOT_REC",motivoRechazo);
          servicioObtenido.put("CAM_DEM_ESP",especialidad);
          servicioObtenido.put("CAM_DEM_FAM_PRO_SER",familiaProfesional);
          servicioObtenido.put("CAM_DEM_ARE_CON_SER",areaConocimientos);
          servicioObtenido.put("CAM_DEM_NUM_CUR_SER",codigoCurso);
          servicioObtenido.put("CAM_DEM_NOM_CUR_SER",nombreCurso);
          servicioObtenido.put("CAM_DEM_NUM_HOR_SER",numeroHoras);
          servicioObtenido.put("CAM_DEM_GES_OFR",gestorResponsableOfrecimiento);
          servicioObtenido.put("CAM_DEM_ENT_GES_SER",codigoEG);
          servicioObtenido.put("CAM_DEM_TEX_DES_SER",textoDescriptivo);
          servicioObtenido.put("CAM_DEM_EMP_SER",empresario);

          // The offer reference fields are copied exactly as received, null included, so they
          // replace whatever was stored.
          servicioObtenido.put("CAM_OFE_COD_AUT",codAutOfe);
          servicioObtenido.put("CAM_OFE_ANO_REG",anoRegistroOfe);
          servicioObtenido.put("CAM_OFE_NUM_SEC",numSecOfe);

          //Se cargan los datos del tutor si existieran
          servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER",tipDocTutor);
          servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER",numDocTutor);
          servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER",letDocTutor);
          //Se cargan los Indicadores de Itinerari y Acció

          servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);

          servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
          servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
          servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio ofrecido no existe para esta demanda. Se carga el Servicio Requerido en el Ofrecido");
          }
          // A requested record becomes offered. hiHaPerduaDeDades lists the fields whose stored
          // values differ from the incoming ones, and that list is returned under INFO.
          servicioObtenido = (InfoSerRec)aServiciosConsultados.get(iServicioOfrecido);
          if (!peticionSEPEe) {
            perduaDades = hiHaPerduaDeDades(infoSerRec,servicioObtenido);
            if (perduaDades != null)
              hHashRetorno.put("INFO",perduaDades);
          }

          servicioObtenido.put("CAM_DEM_FEC_OFR",fechaOfrecimiento);
          servicioObtenido.put("CAM_DEM_FEC_INI_SER",fechaInicio);
          servicioObtenido.put("CAM_DEM_FEC_FIN_PRE",fechaFinPrevista);
          servicioObtenido.put("CAM_DEM_RES",resultado);
          servicioObtenido.put("CAM_DEM_MOT_REC",motivoRechazo);
          servicioObtenido.put("CAM_DEM_ESP",especialidad);
          servicioObtenido.put("CAM_DEM_FAM_PRO_SER",familiaProfesional);
          servicioObtenido.put("CAM_DEM_ARE_CON_SER",areaConocimientos);
          servicioObtenido.put("CAM_DEM_NUM_CUR_SER",codigoCurso);
          servicioObtenido.put("CAM_DEM_NOM_CUR_SER",nombreCurso);
          servicioObtenido.put("CAM_DEM_NUM_HOR_SER",numeroHoras);
          servicioObtenido.put("CAM_DEM_GES_OFR",gestorResponsableOfrecimiento);
          servicioObtenido.put("CAM_DEM_ENT_GES_SER",codigoEG);
          servicioObtenido.put("CAM_DEM_TEX_DES_SER",textoDescriptivo);
          servicioObtenido.put("CAM_DEM_EMP_SER",empresario);

          servicioObtenido.put("CAM_OFE_COD_AUT",codAutOfe);
          servicioObtenido.put("CAM_OFE_ANO_REG",anoRegistroOfe);
          servicioObtenido.put("CAM_OFE_NUM_SEC",numSecOfe);

          //Se cargan los datos del tutor si existieran
          servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER",tipDocTutor);
          servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER",numDocTutor);
          servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER",letDocTutor);
          //Se cargan los Indicadores de Itinerari y Acció

          servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);

          servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
          servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
          servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);
        }
      }else if (iServicioEnCurso != -1){

        // Upgrade to in course. An identical in-course service with the same start date is handled
        // as a duplicate first.
        iAnotado = servicioEnCursoExiste(aServiciosConsultados,
                                               codServicio,
                                               fechaInicio,
                                               especialidad,
                                               familiaProfesional,
                                               areaConocimientos,
                                               codigoCurso,
                                               peticionSEPEe);
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio en curso ya existe para esta demanda");
          }
          String mi_proceso= oInfoProceso != null ? oInfoProceso.getProceso() : null;
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso = "+mi_proceso);
          }
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            continuacionDuplicado.put("faseServicio", "2");
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            String sIServicioEnCurso = new Integer(iServicioEnCurso).toString();
            continuacionDuplicado.put("indiceCargado",sIServicioEnCurso);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }

          // Without confirmation, a duplicate in-course service is refused with ERDEM0106.
          if (bOutBound){
            aRetornoError.add("ERDEM0106");
          }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;

        }
        if (myLog.isDebugEnabled()){
          myLog.debug("El servicio en curso no existe para esta demanda. Se carga el Servicio Ofrecido o Requerido en el servicio En Curso");
        }
        // Upgrade in place of the offered or requested record found earlier.
        servicioObtenido = (InfoSerRec)aServiciosConsultados.get(iServicioEnCurso);
        if (!peticionSEPEe) {
          perduaDades = hiHaPerduaDeDades(infoSerRec,servicioObtenido);
          if (perduaDades != null)
            hHashRetorno.put("INFO",perduaDades);
        }

        // Only the fields of the start phase are overwritten; the request and offer data of the
        // stored record are kept.
        servicioObtenido.put("CAM_DEM_FEC_INI_SER",fechaInicio);
        servicioObtenido.put("CAM_DEM_FEC_FIN_PRE",fechaFinPrevista);
        servicioObtenido.put("CAM_DEM_ESP",especialidad);
        servicioObtenido.put("CAM_DEM_FAM_PRO_SER",familiaProfesional);
        servicioObtenido.put("CAM_DEM_ARE_CON_SER",areaConocimientos);
        servicioObtenido.put("CAM_DEM_NUM_CUR_SER",codigoCurso);
        servicioObtenido.put("CAM_DEM_NOM_CUR_SER",nombreCurso);
        servicioObtenido.put("CAM_DEM_NUM_HOR_SER",numeroHoras);

        // The funding route is written from phase "2" onward; the offered upgrade above leaves it
        // untouched.
        servicioObtenido.put("CAM_DEM_VIA_FIN_SER",viaFinanciacion);
        servicioObtenido.put("CAM_DEM_ENT_GES_SER",codigoEG);
        // For records with procedencia "4", an empty incoming description keeps the stored one.
        String textoDesc_aCarregar = tractamentTextDesc_Galileu(servicioObtenido,textoDescriptivo,procedencia);
        servicioObtenido.put("CAM_DEM_TEX_DES_SER",textoDesc_aCarregar);

        servicioObtenido.put("CAM_DEM_EMP_SER",empresario);
        servicioObtenido.put("CAM_OFE_COD_AUT",codAutOfe);
        servicioObtenido.put("CAM_OFE_ANO_REG",anoRegistroOfe);
        servicioObtenido.put("CAM_OFE_NUM_SEC",numSecOfe);

        //Se cargan los datos del tutor si existieran
        servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER",tipDocTutor);
        servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER",numDocTutor);
        servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER",letDocTutor);
        //Se cargan los Indicadores de Itinerari y Acció

        servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);

        servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
        servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
        servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);

      }else if (iServicioRecibido != -1){
        // A duplicate search runs only when no identifier was given; a blank identifier counts as
        // none after trim.
        iAnotado = -1;
        if (idServicio == null || "".equals(idServicio.trim())){
          iAnotado = servicioRecibidoExiste(aServiciosConsultados,
                                            codServicio,
                                            fechaInicio,
                                            fechaFin,
                                            resultado,
                                            especialidad,
                                            familiaProfesional,
                                            areaConocimientos,
                                            codigoCurso,
                                            peticionSEPEe);
        }
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio recibido ya existe para esta demanda");
          }
          String mi_proceso= oInfoProceso != null ? oInfoProceso.getProceso() : null;
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso = "+mi_proceso);
          }
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            continuacionDuplicado.put("faseServicio", "1");
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            String sIServicioRecibido = new Integer(iServicioRecibido).toString();
            continuacionDuplicado.put("indiceCargado",sIServicioRecibido);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }

          if (bOutBound){
            aRetornoError.add("ERDEM0105");
          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("RESULTADO",new Integer(1));
          hHashRetorno.put("ERROR",aRetornoError);
          return hHashRetorno;
        }
        if (myLog.isDebugEnabled()){
          myLog.debug("El servicio recibido no existe para esta demanda. Se carga el Servicio En Curso u Ofrecido o Requerido en el servicio Recibido");
        }
        // Upgrade in place of the in-course, offered or requested record found earlier.
        servicioObtenido = (InfoSerRec)aServiciosConsultados.get(iServicioRecibido);
        if (!peticionSEPEe) {
          perduaDades = hiHaPerduaDeDades(infoSerRec,servicioObtenido);
          if (perduaDades != null)
            hHashRetorno.put("INFO",perduaDades);
        }

        // The execution and end fields are overwritten with the incoming values, null included.
        servicioObtenido.put("CAM_DEM_FEC_INI_SER",fechaInicio);
        servicioObtenido.put("CAM_DEM_FEC_FIN_SER",fechaFin);

        // fechaFinServRec was computed above: today when an end date is given, null otherwise.
        servicioObtenido.put("CAM_DEM_FEC_REG_REC",fechaFinServRec);
        servicioObtenido.put("CAM_DEM_RES",resultado);
        servicioObtenido.put("CAM_DEM_TIP_ACR_SER",tipoAcreditacion);
        servicioObtenido.put("CAM_DEM_ESP",especialidad);
        servicioObtenido.put("CAM_DEM_FAM_PRO_SER",familiaProfesional);
        servicioObtenido.put("CAM_DEM_ARE_CON_SER",areaConocimientos);
        servicioObtenido.put("CAM_DEM_NUM_CUR_SER",codigoCurso);
        servicioObtenido.put("CAM_DEM_NOM_CUR_SER",nombreCurso);
        servicioObtenido.put("CAM_DEM_NUM_HOR_SER",numeroHoras);
        servicioObtenido.put("CAM_DEM_VIA_FIN_SER",viaFinanciacion);
        servicioObtenido.put("CAM_DEM_ENT_GES_SER",codigoEG);
        servicioObtenido.put("CAM_DEM_TEX_DES_SER",textoDescriptivo);
        servicioObtenido.put("CAM_DEM_EMP_SER",empresario);
        servicioObtenido.put("CAM_OFE_COD_AUT",codAutOfe);
        servicioObtenido.put("CAM_OFE_ANO_REG",anoRegistroOfe);
        servicioObtenido.put("CAM_OFE_NUM_SEC",numSecOfe);
        //Se cargan los datos del tutor si existieran
        servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER",tipDocTutor);
        servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER",numDocTutor);
        servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER",letDocTutor);
        //Se cargan los Indicadores de Itinerari y Acció

        servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);

        servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
        servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
        servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);

      }

      // The upgraded record as a whole must still have ordered dates. The error codes come from
      // servicioObtenido, not from the incoming record.
      boolean fechasValidas = fechasServicioValidas(servicioObtenido,bOutBound);
      if (!fechasValidas){
        myLog.warn("Las fechas en las diferentes fases del servicio resultante no son consecutivas en el tiempo");
        if (bOutBound){
          List erroresServ= servicioObtenido.getErrores();
          for (int i=0; i<erroresServ.size(); i++){
            aRetornoError.add(erroresServ.get(i));

          }

        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("RESULTADO",new Integer(1));
        hHashRetorno.put("ERROR",aRetornoError);
        return hHashRetorno;

      }

    }
    // Billing flag: only received services are billable, and then only for a new insert or when
    // the upgrade loaded a service that had not started.
    hHashRetorno.put("FACTURABLE","N");
    if (faseServicio.equalsIgnoreCase("1")){

      // tipoActualizacion is set by now: ALTA or MODIFICACION.
      if (tipoActualizacion.equals("ALTA")){
          hHashRetorno.put("FACTURABLE","S");
      }else{
        hHashRetorno.put("FACTURABLE","N");
        if (cargadoNoIniciado){
          hHashRetorno.put("FACTURABLE","S");
        }
      }
    }
    try{
      if (myLog.isDebugEnabled()){
        myLog.debug("Actualizamos en base de datos el servicio obtenido");
      }
      if (myLog.isDebugEnabled()){
        myLog.debug("servicioObtenido"+servicioObtenido);
      }
      // Outbound persistence: update for MODIFICACION, insert for ALTA.
      if (bOutBound){
        if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")) {
          servicioObtenido= fachada.modificarServiciosRecibidos(servicioObtenido,tipoAccionAud,oSesionUsuario);
          if (myLog.isDebugEnabled()){
            myLog.debug("servicioObtenido de modificarServiciosRecibidos"+servicioObtenido);
          }
        }else {
          servicioObtenido = fachada.insertarServiciosRecibidos(servicioObtenido,oSesionUsuario);
          if (myLog.isDebugEnabled()){
            myLog.debug("servicioObtenido de insertarServiciosRecibidos"+servicioObtenido);
          }
        }

      InfoError oInfoAdvice = oInfoProceso.getMapaMsgAdvertencias();
      InfoError oInfoInfor = oInfoProceso.getMapaMsgInformativos();

      UtilesServidorDem utilSerDem = new UtilesServidorDem();

      // Errors returned by the facade are spread over the caller's infoError and the process
      // advice and informative maps. Any entry in infoError, including one present before this
      // call, fails the registration.
      utilSerDem.comprobacionesErrores(servicioObtenido.getErrores(),
                                         infoError,
                                         oInfoAdvice,
                                         oInfoInfor,
                                         oContexto,
                                         oInfoProceso.getModulo(),
                                         oInfoProceso.getProceso(),
                                         oInfoProceso.getClave(),
                                         "");

        if (!infoError.isEmpty()){
          if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")) {
            myLog.warn("Error en modificarServiciosRecibidos RN12 (E2)");
          }else{
            myLog.warn("Error en insertarServiciosRecibidos RN12 (E2)");
          }

          List errores=servicioObtenido.getErrores();
          if (errores!=null&&(!errores.isEmpty())){
            // The record's own error codes are also copied into the returned list.
            aRetornoError.addAll(errores);
          }
          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;
        }
      }else{
        // Inbound calls whose origin is REGISTRAR_SERVEI_ISERSCOK use the regular facade methods;
        // other inbound calls use the InBound variants.
        if (origenProceso != null && origenProceso.equals("REGISTRAR_SERVEI_ISERSCOK")) {
          if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")) {
            servicioObtenido= fachada.modificarServiciosRecibidos(servicioObtenido,tipoAccionAud,oSesionUsuario);
            if (myLog.isDebugEnabled()){
              myLog.debug("servicioObtenido de modificarServiciosRecibidos"+servicioObtenido);
            }
          }else {
            servicioObtenido = fachada.insertarServiciosRecibidos(servicioObtenido,oSesionUsuario);
            if (myLog.isDebugEnabled()){
              myLog.debug("servicioObtenido de insertarServiciosRecibidos"+servicioObtenido);
            }
          }
        }else {
          if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")) {
            servicioObtenido= fachada.modificarServiciosRecibidosInBound(servicioObtenido,tipoAccionAud,oSesionUsuario);
            if (myLog.isDebugEnabled()){
              myLog.debug("servicioObtenido de modificarServiciosRecibidos"+servicioObtenido);
            }
          }else {
            servicioObtenido = fachada.insertarServiciosRecibidosInBound(servicioObtenido,oSesionUsuario);
            if (myLog.isDebugEnabled()){
              myLog.debug("servicioObtenido de insertarServiciosRecibidos"+servicioObtenido);
            }
          }
        }
        // Inbound calls check the record's errors directly instead of the process maps.
        List errores=servicioObtenido.getErrores();
        if (errores!=null&&(!errores.isEmpty())){

          aRetornoError.addAll(errores);

          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;

        }
      }
    }catch(Exception e){
      myLog.debug("Excepción(2).\n tipoActualizacion:"+tipoActualizacion+
                  "\n servicioObtenido:"+servicioObtenido
                  ,e);
      // A failure while persisting returns ERDEM0002 (outbound) or the generic validation text
      // (inbound). No rollback is requested here.
      if (bOutBound){
        aRetornoError.add("ERDEM0002");
      }else{
        aRetornoError.add("ERROR GENERAL VALIDACION");
      }
      hHashRetorno.put("ERROR",aRetornoError);
      hHashRetorno.put("RESULTADO",new Integer(1));

      return hHashRetorno;
    }

    // Reached only after the insert or update reported no errors.
    hHashRetorno.put("RESULTADO",new Integer(0));


    // The identifier of the saved record is returned under IDENTIFICADOR_SERVICIO, and the saved
    // record is then merged into the caller's infoSerRec.
    hHashRetorno.put("IDENTIFICADOR_SERVICIO",servicioObtenido.get("CAM_DEM_IDE_SER"));


    // Actualizamos los errores/advertencias/info a vuelta a cliente en la hashtable infoSerRec
    infoSerRec.putAll(servicioObtenido);

    if (fachada != null){
      fachada.remove();
    }

      if (myLog.isDebugEnabled()){
        myLog.debug("RESULTADO"+hHashRetorno.get("RESULTADO"));
      }
      if (myLog.isDebugEnabled()){
        myLog.debug("IDENTIFICADOR_SERVICIO"+hHashRetorno.get("IDENTIFICADOR_SERVICIO"));
      }
      if (myLog.isDebugEnabled()){
        myLog.debug("Fin: realizarRegistroServicio(oInfoProceso,infoError,oSesionUsuario,oContexto,infoDem,infoSerRec,CAOrigen,peticionSEPEe,origenProceso)");
      }


    return hHashRetorno;
  }


	
	
	/**
	 * Continuation after the user answers a duplicate confirmation. With the old-implementation
	 * property it calls the in-class overload, which has no serveiCarrega parameter; otherwise
	 * registreServeiAmbDuplicat does the work. Any failure is wrapped in SicasException. Unlike
	 * the other dispatchers, this one does not copy the action's service back into infoSerRec.
	 */
	public HashMap realizarRegistroServicioContDup(InterfaceInfoProceso oInfoProceso, InfoError infoError, InterfaceSesionUsuario oSesionUsuario, Object oContexto, InfoDem infoDem, 
			InfoSerRec infoSerRec, String tipoActualizacion, ArrayList serviciosConsultados, String fechaRegServRec, String fechaActual, String faseServicio, 
			Boolean cargadoNoIniciado,String indiceCargado,String duplicar,InfoSerRec serveiCarrega) throws Exception 
			{
	
		String serveis_old = System.getProperty("sicas.serveis_dem.old");
		//si la propiedad vale "S" se utiliza la implementación antigua
		if (UtilesInfo.areStringEquals(serveis_old, "S")) {
			// Same name with one argument fewer, so this resolves to the overload below and not to
			// this method.
			return this.realizarRegistroServicioContDup(oInfoProceso,  infoError,  oSesionUsuario,  oContexto,  infoDem,  infoSerRec,  tipoActualizacion,  serviciosConsultados,  fechaRegServRec,  
					   fechaActual,  faseServicio,  cargadoNoIniciado, indiceCargado,  duplicar);
		}
		
		EJBFachadaDemanda ejbDem = null;
		ServeisI registre = null; 
		HashMap retorno = null;
		try {
			// The action receives the stored list, the record to load and the user's answer, so it
			// can repeat the decision the old routine takes below.
			ejbDem = FactoriaDemanda.getFachadaDemanda();
			// he de trobar la implementacio adhoc 
			registre = ServeisDemFactory.registreServeiAmbDuplicat(infoSerRec, oSesionUsuario, oInfoProceso, oContexto,infoDem, ejbDem, serviciosConsultados, serveiCarrega, tipoActualizacion, duplicar);
			retorno = (HashMap)registre.realizaAccion();
		}catch (Exception e) {
			throw new SicasException("Error en UtilesServidorDemServ.realizarRegistroServicioContDup", e);
		}finally{
			registre = null;	
			if(ejbDem!=null){
				ejbDem.remove();
			}
		}

		return retorno;
	}
	/* Uno de los prerequisitos para llamada a este metodo es que el infoSerRec tiene que ser una instancia de InfoSerRec */
	@SuppressWarnings({ "unchecked" })
    public HashMap realizarRegistroServicioContDup(InterfaceInfoProceso oInfoProceso, InfoError infoError, InterfaceSesionUsuario oSesionUsuario, Object oContexto, InfoDem infoDem, 
												   InfoSerRec infoSerRec, String tipoActualizacion, ArrayList serviciosConsultados, String fechaRegServRec, String fechaActual, String faseServicio, 
												   Boolean cargadoNoIniciado,String indiceCargado,String duplicar) throws Exception 
	{

	// Continuation of realizarRegistroServicio_old. The caller passes back the values from
	// CONTINUACION_DUPLICADO plus the user's answer in duplicar. Errors go to infoError, and
	// RESULTADO is "Error", Integer 1 for a duplicate course number, or "Registro de servicio
	// realizado".
	if (myLog.isDebugEnabled()) myLog.debug("Inicio: realizarRegistroServicioContDup");

	//Declaraciones
	EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
    HashMap hHashRetorno = new HashMap();
	boolean fechasValidas;
	List erroresServ;
	
	if (myLog.isDebugEnabled()) myLog.debug("infoDem"+infoDem);
	if (myLog.isDebugEnabled()) myLog.debug("infoSerRec"+infoSerRec);
	if (myLog.isDebugEnabled()) myLog.debug("duplicar:"+duplicar);
	
	// The registration proceeds when duplicar is set and is not "N". A null or "N" answer means
	// the user declined, and the phase's "already exists" error is returned.
	if((duplicar != null && (duplicar == null || !duplicar.equals("N")))){
		
			//Obtenemos los datos de las pantallas
			String fechaOfrecimiento = 			(String)infoSerRec.get("CAM_DEM_FEC_OFR");
			String fechaInicio = 				(String)infoSerRec.get("CAM_DEM_FEC_INI_SER");
			String	fechaFinPrevista = 			(String)infoSerRec.get("CAM_DEM_FEC_FIN_PRE");
			String fechaFin = 					(String)infoSerRec.get("CAM_DEM_FEC_FIN_SER");
			String resultado = 					(String)infoSerRec.get("CAM_DEM_RES"); 
			String	motivoRechazo = 			(String)infoSerRec.get("CAM_DEM_MOT_REC"); 
			String tipoAcreditacion = 			(String)infoSerRec.get("CAM_DEM_TIP_ACR_SER");
			String	especialidad = 				(String)infoSerRec.get("CAM_DEM_ESP");
			String familiaProfesional = 		(String)infoSerRec.get("CAM_DEM_FAM_PRO_SER");
			String areaConocimientos = 			(String)infoSerRec.get("CAM_DEM_ARE_CON_SER");
			String codigoCurso = 				(String)infoSerRec.get("CAM_DEM_NUM_CUR_SER");
			String nombreCurso = 				(String)infoSerRec.get("CAM_DEM_NOM_CUR_SER");
			String	numeroHoras = 				(String)infoSerRec.get("CAM_DEM_NUM_HOR_SER");	 		
			String viaFinanciacion = 			(String)infoSerRec.get("CAM_DEM_VIA_FIN_SER");
			String codigoEG = 					(String)infoSerRec.get("CAM_DEM_ENT_GES_SER");
			String gestorResponsableOfrecimiento =(String)infoSerRec.get("CAM_DEM_GES_OFR");
			String textoDescriptivo = 			(String)infoSerRec.get("CAM_DEM_TEX_DES_SER");
			String tipDocTutor = 				(String)infoSerRec.get("CAM_DEM_TIP_DOC_TUT_SER");
			String numDocTutor = 				(String)infoSerRec.get("CAM_DEM_NUM_DOC_TUT_SER");
			String letDocTutor = 				(String)infoSerRec.get("CAM_DEM_LET_DOC_TUT_SER");
			
			String indItinerari=(String)infoSerRec.get("CAM_DEM_IND_ITI_SER");
			String indActivitat=(String)infoSerRec.get("CAM_DEM_IND_ACT_SER");
			String codiAccioRelacionat=(String)infoSerRec.get("CAM_DEM_COD_ACC_REL_SER");
			
			String indDuplicitat=(String)infoSerRec.get("CAM_DEM_IND_DUP_SER");

	        //Se prepara un InfoSerRec para introducir las diferencias (pantallas) y ver si se puede completar el servicio (consecutivas fechas...)
	        InfoSerRec servicioObtenido = new InfoSerRec();

	        //SI SE HAN OBTENIDO SERVICIOS:
	        if(myLog.isDebugEnabled()) myLog.debug("indiceCargado:"+indiceCargado);
	        // When set, indiceCargado is the position in serviciosConsultados of the stored record
	        // to upgrade. In the old routine, only the upgrade continuations for phases "3", "2"
	        // and "1" set it; phase "4" and insert continuations send null.
	        if (indiceCargado!=null) {
				// parseInt throws for a non-numeric value, so the index must be the text produced
				// by the first pass.
				int iIndiceCargado=Integer.parseInt(indiceCargado);
                // The process is registered in the session before the lock check.
                oSesionUsuario.putProceso(oInfoProceso.getProceso());
                // Same lock rule as in the first pass: the process name, or under
                // GESTION_SERVICIOS the phase.
                if (esCodigoBloqueoRegistro(oInfoProceso, faseServicio, (String)infoSerRec.get("CAM_DEM_COD_SER"),oSesionUsuario)) {
                    //El servicio que se esta cargando es un servicio que se encuentra bloqueado.
                    infoError.addError("ERDEM0457");
                    hHashRetorno.put("RESULTADO","Error");
                    return hHashRetorno;
                }
				//Se comprueba que el código del curso no esté duplicado
				if (codigoCurso != null && isNumCursDuplicated(fachada, oSesionUsuario, oInfoProceso.getModulo(), oInfoProceso.getProceso(), codigoCurso, infoDem,indDuplicitat)) {
					// Duplicate course numbers are checked again here, using the process module
					// and name, unless CAM_DEM_IND_DUP_SER is "S".
					infoError.addError("ERDEM0459");
					hHashRetorno.put("RESULTADO", new Integer(1));
					return hHashRetorno;
				}
					
		        // Each phase copies onto the stored record only the fields entered for that phase;
		        // the data of the other phases stays as stored.
		        if (faseServicio.equalsIgnoreCase("3")){
		        	if(myLog.isDebugEnabled()) myLog.debug("Se carga el Servicio Requerido en el Ofrecido (Duplicado)");
		        	//Se carga el servicio consultado
		        	servicioObtenido = (InfoSerRec)serviciosConsultados.get(iIndiceCargado);
		        	//Sólo se sustituyen los campos de pantalla de esta fase
		        	servicioObtenido.put("CAM_DEM_FEC_OFR",fechaOfrecimiento);
			        servicioObtenido.put("CAM_DEM_FEC_INI_SER", fechaInicio);
			        servicioObtenido.put("CAM_DEM_FEC_FIN_PRE", fechaFinPrevista);
			        servicioObtenido.put("CAM_DEM_RES", resultado);
			        servicioObtenido.put("CAM_DEM_MOT_REC", motivoRechazo);
			        servicioObtenido.put("CAM_DEM_ESP",especialidad);
			        servicioObtenido.put("CAM_DEM_FAM_PRO_SER",familiaProfesional);
			        servicioObtenido.put("CAM_DEM_ARE_CON_SER",areaConocimientos);
			        servicioObtenido.put("CAM_DEM_NUM_CUR_SER",codigoCurso);
			        servicioObtenido.put("CAM_DEM_NOM_CUR_SER",nombreCurso);
			        servicioObtenido.put("CAM_DEM_NUM_HOR_SER",numeroHoras);
			        servicioObtenido.put("CAM_DEM_GES_OFR", gestorResponsableOfrecimiento);
			        servicioObtenido.put("CAM_DEM_ENT_GES_SER",codigoEG);
			        servicioObtenido.put("CAM_DEM_TEX_DES_SER",textoDescriptivo);
			        servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER",tipDocTutor);
			        servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER",numDocTutor);
			        servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER",letDocTutor);
			        
			        servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);
			        servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
			        servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
			        servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);
			    } else if (faseServicio.equalsIgnoreCase("2")){//Servicio OFRECIDO o REQUERIDO en CURSO
			    	if(myLog.isDebugEnabled()) myLog.debug("Se carga el Servicio Ofrecido o Requerido en el servicio En Curso (Duplicado)");
			    	
			    	//Se carga el servicio consultado
			    	servicioObtenido = (InfoSerRec)serviciosConsultados.get(iIndiceCargado);
			    	//Sólo se sustituyen los campos de pantalla de esta fase
			    	servicioObtenido.put("CAM_DEM_FEC_INI_SER", fechaInicio);
				    servicioObtenido.put("CAM_DEM_FEC_FIN_PRE", fechaFinPrevista);
				    servicioObtenido.put("CAM_DEM_ESP", 	especialidad);
				    servicioObtenido.put("CAM_DEM_FAM_PRO_SER", familiaProfesional);
				    servicioObtenido.put("CAM_DEM_ARE_CON_SER", areaConocimientos);
				    servicioObtenido.put("CAM_DEM_NUM_CUR_SER", codigoCurso);
				    servicioObtenido.put("CAM_DEM_NOM_CUR_SER", nombreCurso);
				    servicioObtenido.put("CAM_DEM_NUM_HOR_SER", numeroHoras);
				    servicioObtenido.put("CAM_DEM_VIA_FIN_SER", viaFinanciacion);
				    servicioObtenido.put("CAM_DEM_ENT_GES_SER", codigoEG);
				    servicioObtenido.put("CAM_DEM_TEX_DES_SER", textoDescriptivo);
				    servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER", tipDocTutor);
				    servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER", numDocTutor);
				    servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER", letDocTutor);
				    
				    servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);
			        servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
			        servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
			        servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);
			        
			    } else if (faseServicio.equalsIgnoreCase("1")){//Servicio RECIBIDO
			    	if(myLog.isDebugEnabled()) myLog.debug("Se carga el Servicio En Curso u Ofrecido o Requerido en el servicio Recibido (Duplicado)");
			    	
			    	//Se carga el servicio consultado
			    	servicioObtenido = (InfoSerRec)serviciosConsultados.get(iIndiceCargado);
			    	//Sólo se sustituyen los campos de pantalla de esta fase
			    	servicioObtenido.put("CAM_DEM_FEC_INI_SER", fechaInicio);
				    servicioObtenido.put("CAM_DEM_FEC_FIN_SER", fechaFin);
				    servicioObtenido.put("CAM_DEM_FEC_REG_REC", fechaRegServRec);
				    servicioObtenido.put("CAM_DEM_RES", 	resultado);
				    servicioObtenido.put("CAM_DEM_TIP_ACR_SER", tipoAcreditacion);
				    servicioObtenido.put("CAM_DEM_ESP", 	especialidad);
				    servicioObtenido.put("CAM_DEM_FAM_PRO_SER", familiaProfesional);
				    servicioObtenido.put("CAM_DEM_ARE_CON_SER", areaConocimientos);
				    servicioObtenido.put("CAM_DEM_NUM_CUR_SER", codigoCurso);
				    servicioObtenido.put("CAM_DEM_NOM_CUR_SER", nombreCurso);
				    servicioObtenido.put("CAM_DEM_NUM_HOR_SER", numeroHoras);
				    servicioObtenido.put("CAM_DEM_VIA_FIN_SER", viaFinanciacion);
				    servicioObtenido.put("CAM_DEM_ENT_GES_SER", codigoEG);
				    servicioObtenido.put("CAM_DEM_TEX_DES_SER", textoDescriptivo);
				    servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER", tipDocTutor);
				    servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER", numDocTutor);
				    servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER", letDocTutor);
				    
				    servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);
			        servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
			        servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
			        servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);
			    }
		        
		        //Se comprueba que el servicio es completable (conjunto de fases con fechas consecutivas correctas
				fechasValidas = this.fechasServicioValidas(servicioObtenido);
				if (fechasValidas) {//Si las fechas en las distintas fases son correctas, se actualiza el servicio y se crea la acción
		       
					// The insert rules are applied to the upgraded record too: the rules for codes
					// 175 and 176, and the itinerary and activity rules checked against the whole
					// stored list.
					if(!this.validaAltaServeiActiva(servicioObtenido,infoDem,fechaInicio,fachada,oSesionUsuario,oInfoProceso.getModulo(),oInfoProceso.getProceso())
							|| !this.validaAltaServei_ItinerariActivitat(servicioObtenido,serviciosConsultados, faseServicio))
					{
						if(myLog.isDebugEnabled()) myLog.debug("realizarRegistroServicioContDup, validaServeiActiva/validaAltaServei_ItinerariActivitat FALSE: servicioObtenido="+servicioObtenido);
						// The validators' codes are copied from the record into infoError.
						erroresServ = servicioObtenido.getErrores();
						for (int i = 0; i<erroresServ.size(); i++){
			    			infoError.addError((String)erroresServ.get(i));
			    		}//for
			    		hHashRetorno.put("RESULTADO","Error");
			    		return hHashRetorno;
					}
					
					
				} else {
					myLog.warn("Las fechas en las diferentes fases del servicio resultante no son consecutivas en el tiempo");
					//Notificación de errores
					erroresServ = servicioObtenido.getErrores();
			    	for (int i = 0; i<erroresServ.size(); i++){
			    		infoError.addError((String)erroresServ.get(i));
			    	}
			    	hHashRetorno.put("RESULTADO","Error");
					return hHashRetorno;		
				} //if(fechasValidas)...else...
	        } 
	        //Sin servicio cargado: se valida directamente el servicio recibido
			else {
	        	//comprobamos la validez de las fechas:
				servicioObtenido = infoSerRec;

				// For an insert only the dates are checked here. The other insert rules already
				// ran in the first pass, before the confirmation was requested.
				fechasValidas = this.fechasServicioValidas(servicioObtenido);
				if (fechasValidas) {//Si las fechas en las distintas fases son correctas, se actualiza el servicio y se crea la acción
				} else {
					myLog.warn("Las fechas en las diferentes fases del servicio resultante no son consecutivas en el tiempo");
					//Notificación de errores
					erroresServ = servicioObtenido.getErrores();
			    	for (int i = 0; i<erroresServ.size(); i++){
			    		infoError.addError((String)erroresServ.get(i));
			    	}
			    	hHashRetorno.put("RESULTADO","Error");
					return hHashRetorno;		
				} //if(fechasValidas)...else...
	        } // if(indiceCargado != null)
			        
	        // Same billing rule as in the first pass, with cargadoNoIniciado carried over from it.
	        hHashRetorno.put("FACTURABLE", "N");
	        if (faseServicio.equalsIgnoreCase("1")){//Si la accion se hace sobre un servicio en fase de Recibido
	        	
				if (tipoActualizacion.equals("ALTA")){
					hHashRetorno.put("FACTURABLE", "S");//Se indica que ha de ser facturable el servicio
				} else {
					hHashRetorno.put("FACTURABLE", "N");//Se indica que no ha de ser facturable el servicio (excepto para el caso "Registro en inicio de periodo").
					if (cargadoNoIniciado) {
						//Caso especial: servicio cargado en fase de recibido sin iniciar, es facturable
		        		hHashRetorno.put("FACTURABLE", "S");	
		        	}
				} //if(tipoActualizacion.equals("ALTA"))...else...
	        }//Fin "if(faseServicio.equalsIgnoreCase("1"))"
			
			// The audit action type is the one the first pass stored in the demand.
			String tipoAccionAud = (String)infoDem.get("CAM_DEM_TIP_ACC");
	        
	        //Actualizamos en base de datos el servicio obtenido
	        try{
	        	if(myLog.isDebugEnabled()) myLog.debug("Actualizamos en base de datos el servicio obtenido");
		    	
	        	// The user's answer is stored on the record under DUPLICADO before saving.
	        	servicioObtenido.put("DUPLICADO", duplicar); 
	        	if(myLog.isDebugEnabled()) myLog.debug("servicioObtenido" + servicioObtenido);
	        	
		    	// tipoActualizacion comes back from the first pass and chooses between update and
		    	// insert.
		    	if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")){
		    		servicioObtenido = fachada.modificarServiciosRecibidos(servicioObtenido,tipoAccionAud,oSesionUsuario);
		    		if (myLog.isDebugEnabled()) myLog.debug("servicioObtenido de modificarServiciosRecibidos"+servicioObtenido);

		    	} else {
		    		servicioObtenido = fachada.insertarServiciosRecibidos(servicioObtenido,oSesionUsuario);
		    		if (myLog.isDebugEnabled()) myLog.debug("servicioObtenido de insertarServiciosRecibidos"+servicioObtenido);
		    	}
		    	
		    	// Advice and informative messages go to the process maps, and errors to the
		    	// caller's infoError.
		    	InfoError oInfoAdvice = oInfoProceso.getMapaMsgAdvertencias();
				InfoError oInfoInfor = oInfoProceso.getMapaMsgInformativos();			
				UtilesServidorDem utilSerDem = new UtilesServidorDem();
				utilSerDem.comprobacionesErrores(servicioObtenido.getErrores() ,infoError, oInfoAdvice, oInfoInfor, oContexto, oInfoProceso.getModulo(), oInfoProceso.getProceso(), oInfoProceso.getClave(), "");				
				if (!infoError.isEmpty()){
					if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")) {
		            	myLog.warn("Error en modificarServiciosRecibidos RN12 (E2)");
		            }else{
		            	myLog.warn("Error en insertarServiciosRecibidos RN12 (E2)");	
		            }//if(tipoActualizacion.equalsIgnoreCase("MODIFICACION"))...else...
					hHashRetorno.put("RESULTADO","Error");
					return hHashRetorno;
				}
			} catch (Exception e) {
		    	myLog.error("realizarRegistroServicioContDup(InterfaceInfoProceso oInfoProceso, InfoError infoError, InterfaceSesionUsuario oSesionUsuario, Object oContexto, InfoDem infoDem, InfoSerRec infoSerRec, String tipoActualizacion, ArrayList serviciosConsultados, String fechaRegServRec, String fechaActual, String faseServicio, Boolean cargadoNoIniciado, String indiceCargado, String duplicar). Excepción.\n tipoActualizacion:"+tipoActualizacion+"\n servicioObtenido:"+servicioObtenido,e);
	        	// Persistence failures record ERDEM0002; no rollback is requested here.
	        	infoError.addError("ERDEM0002");
	        	hHashRetorno.put("RESULTADO","Error");
	        	return hHashRetorno;
			}//try...catch(Exception e)...
      
	        // The saved record is merged back into infoSerRec for the caller.
	        hHashRetorno.put("RESULTADO","Registro de servicio realizado");
	        hHashRetorno.put("IDENTIFICADOR_SERVICIO",servicioObtenido.get("CAM_DEM_IDE_SER"));
	        infoSerRec.putAll(servicioObtenido);
	        if (fachada != null) fachada.remove();
	        if(myLog.isDebugEnabled()) myLog.debug("RESULTADO"+hHashRetorno.get("RESULTADO"));
	        if(myLog.isDebugEnabled()) myLog.debug("IDENTIFICADOR_SERVICIO"+hHashRetorno.get("IDENTIFICADOR_SERVICIO"));
	        if (myLog.isDebugEnabled()) myLog.debug("Fin: realizarRegistroServicioContDup");
	        return hHashRetorno;
			
	}//FI condició (duplicar!=null && duplicar!=no)
	else{
		
    	// Declined duplicate: the same codes the first pass uses when no confirmation is possible.
    	if(faseServicio.equalsIgnoreCase("4")){//Servicio Requerido existente
    		myLog.warn("Servicio en fase requerido ya existente");
        	infoError.addError("ERDEM0108");
        	hHashRetorno.put("RESULTADO","Error");
            return hHashRetorno;
        } else if(faseServicio.equalsIgnoreCase("3")){//Servicio Ofrecido existente
        	myLog.warn("Servicio en fase ofrecido ya existente");
        	infoError.addError("ERDEM0109");
        	hHashRetorno.put("RESULTADO","Error");
            return hHashRetorno;
        } else if (faseServicio.equalsIgnoreCase("2")){//Servicio En Curso existente
        	myLog.warn("Servicio en fase en curso ya existente");
        	infoError.addError("ERDEM0106");
        	hHashRetorno.put("RESULTADO","Error");
            return hHashRetorno;
        } else if(faseServicio.equalsIgnoreCase("1")){//Servicio recibido existente 
        	myLog.warn("Servicio en fase recibido ya existente");
        	infoError.addError("ERDEM0105");
        	hHashRetorno.put("RESULTADO","Error");
            return hHashRetorno;
        } else{
        	myLog.warn("Fase: Desconocida");
        	infoError.addError("ERDEM0133");
        	hHashRetorno.put("RESULTADO","Error");
            return hHashRetorno;
		}
	
	}//FI condició (duplicar!=null && duplicar!=no) else
}



	
	/** Objeto para escribir mensajes en el log. */
    
    /**
	 * Obtiene el índice del servicio de un empleado que está anotado a un servicio ofrecido con las 
	 * características que recibimos como parámetro y que cumple con los requisitos indicados.
	 * @param aServicios
	 * @param codServicio
	 * @param especialidad
	 * @param familiaProfesional
	 * @param areaConocimientos
	 * @param idServicio
	 * @return
	 * @throws Exception
	 */
	public int servicioOfrecidoAnotado(ArrayList aServicios,String codServicio,
			 String especialidad,String familiaProfesional,String areaConocimientos,String idServicio)
	throws Exception{
		 
		if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: servicioOfrecidoAnotado");
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("codServicio:" + codServicio);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("especialidad:" + especialidad);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("familiaProfesional:" + familiaProfesional);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("areaConocimientos:" + areaConocimientos);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("idServicio:" + idServicio);
		}
		
		// Searches the stored services for a requested record (phase "4") that an incoming offer
		// can upgrade. Without idServicio the record with the latest request date wins. With
		// idServicio only the record carrying that identifier qualifies, and the search stops
		// there. Returns its index or -1.
		int iAnotado=-1;
		
		if(myLog.isDebugEnabled()){
			myLog.debug("aServicios" + aServicios);
		}
		
		// A null list means there is no candidate.
		if(aServicios==null)
			return iAnotado;
		String idServicioAct=null;
		String codServicioAct=null;
		String fechaInicioAct=null;
		String fechaFinAct=null;
		String fechaOfrecimientoAct=null;
		String fechaRequerimientoAct=null;
		Fecha fechaRequerimientoActF=null;
		String fechaRequerimientoAnt=null;
		Fecha fechaRequerimientoAntF=null;
		String fechaCaducidadAct=null;
		Fecha fechaCaducidadActF=null;
		
		String especialidadAct=null;
		String familiaProfesionalAct=null;
		String areaConocimientosAct=null;
		
		// Today's date, as a Fecha for the expiry comparison and as text for the phase
		// calculation.
		Fecha oFechaActual=new Fecha();
		String oFechaActualS=oFechaActual.fechaAString();
		
		String faseServicio=null;
		InfoSerRec infoSerRecAct;
		boolean encontrado=false;
		// The loop ends early only after an identifier match. Otherwise every record is examined
		// so that the latest request date can be kept.
		for(int i = 0; (i<aServicios.size())&&(encontrado==false);i++){
			
			if(myLog.isDebugEnabled()){
				myLog.debug("i:" + i);
			}
			
			infoSerRecAct=(InfoSerRec)aServicios.get(i);
			
			idServicioAct=(String)infoSerRecAct.get("CAM_DEM_IDE_SER");
			
			
			if(myLog.isDebugEnabled()){
				myLog.debug("idServicioAct:" + idServicioAct);
			}
			
			
			codServicioAct=(String)infoSerRecAct.get("CAM_DEM_COD_SER");
			
			
			if(myLog.isDebugEnabled()){
				myLog.debug("codServicioAct:" + codServicioAct);
			}
			
			fechaInicioAct=(String)infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaInicioAct:" + fechaInicioAct);
			}
			
			fechaFinAct=(String)infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaFinAct:" + fechaFinAct);
			}
			
			fechaOfrecimientoAct=(String)infoSerRecAct.get("CAM_DEM_FEC_OFR");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
			}
			
			fechaRequerimientoAct=(String)infoSerRecAct.get("CAM_DEM_FEC_REQ");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
			}
			
			fechaCaducidadAct=(String)infoSerRecAct.get("CAM_DEM_FEC_CAD_SER");
			fechaCaducidadActF=new Fecha(fechaCaducidadAct);
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaCaducidadAct:" + fechaCaducidadAct);
			}
			
			especialidadAct=(String)infoSerRecAct.get("CAM_DEM_ESP");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("especialidadAct:" + especialidadAct);
			}
			familiaProfesionalAct=(String)infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
			}
			
			areaConocimientosAct=(String)infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
			}
			
			//Determinamos de que fase del servicio se trata.
			if(myLog.isDebugEnabled()){
				myLog.debug("Determinamos de que fase del servicio se trata.");
			}
			faseServicio=InfoSerRec.obtenerFaseServicio(fechaInicioAct,fechaFinAct,fechaOfrecimientoAct,fechaRequerimientoAct,oFechaActualS);
			
			if(myLog.isDebugEnabled()){
				myLog.debug("faseServicio:" + faseServicio);
			}
			
			
			// A candidate is a requested-phase record with the same code (ignoring case), a
			// request date, and no offer, start or end date, whose expiry is absent or not before
			// today. The comparison must not return -1, so an expiry of today still counts.
			if((faseServicio.equalsIgnoreCase("4"))
				&&
				(
					(codServicio!=null)&&(codServicio.equalsIgnoreCase(codServicioAct))
					&&
					(fechaRequerimientoAct!=null)&&(!fechaRequerimientoAct.equals(""))
					&&
					((fechaOfrecimientoAct==null)||(fechaOfrecimientoAct.equals("")))
					&&
					(	
						(fechaCaducidadAct==null
									||
						 fechaCaducidadActF.comparaFechas(oFechaActual,false)!=-1)
					)
					&&
					((fechaInicioAct==null)||(fechaInicioAct.equals("")))
					&&
					((fechaFinAct==null)||(fechaFinAct.equals("")))
				)
			){
				if(myLog.isDebugEnabled()){
					myLog.debug("El servicio requerido cumple");
				}
				
				// Specialty, family and knowledge area each match when the stored value is empty,
				// or equals the incoming one ignoring case. An empty stored value accepts any
				// incoming value, null included.
				if(
					(	
					(especialidadAct==null)||
										(especialidadAct!=null&&especialidadAct.equals("")))
					||
					(especialidadAct!=null&&especialidadAct.equalsIgnoreCase(especialidad))
				)
				{
					if(
						(	
						(familiaProfesionalAct==null)||
											(familiaProfesionalAct!=null&&familiaProfesionalAct.equals("")))
						||
						(familiaProfesionalAct!=null&&familiaProfesionalAct.equalsIgnoreCase(familiaProfesional))
					)
					{
						if(
							(	
							(areaConocimientosAct==null)||
												(areaConocimientosAct!=null&&areaConocimientosAct.equals("")))
							||
							(areaConocimientosAct!=null&&areaConocimientosAct.equalsIgnoreCase(areaConocimientos))
						)
						{
							if(myLog.isDebugEnabled()){
								myLog.debug("Especialidad,Familia Profesional y Area Conocimientos cumple");
							}
							
							// Without an identifier, a later candidate replaces the current one
							// when its request date is equal or later, so ties go to the higher
							// index. Example: candidates at indices 0 and 2 with requests of 01/02
							// and 05/02 give 2.
							if((idServicio==null)||(idServicio.equals(""))){
								//Inicialmente no tiene que tomar en cuenta el valor de
								//menor  servicio encontrado
								if(iAnotado!=-1){
									// The request date of the current best candidate, read from
									// the list by its index.
									fechaRequerimientoAnt=(String)((InfoSerRec)aServicios.get(iAnotado)).get("CAM_DEM_FEC_REQ");
									
									if(myLog.isDebugEnabled()){
										myLog.debug("fechaRequerimientoAnt:" + fechaRequerimientoAnt);
									}
									
									fechaRequerimientoAntF=new Fecha(fechaRequerimientoAnt);
									fechaRequerimientoActF=new Fecha(fechaRequerimientoAct);
									if(fechaRequerimientoActF.comparaFechas(fechaRequerimientoAntF,false)!=-1)
										iAnotado=i;
								}else{
									iAnotado=i;
								}
								
							}else{
								/*Como ya recibimos un identificador para el servicio, entonces
								tenemos que cargarlo si el identificador del objeto actual 
								coincide con el recibido.*/
								if(idServicioAct!=null&&!idServicioAct.equals("")){
									// With an identifier the first exact match wins and the loop
									// stops. Stored records without an identifier are skipped.
									if(idServicio.equals(idServicioAct)){
										iAnotado=i;
										encontrado=true;
										
										//El identificador recibido tiene que ser valido para cargar en la posicion dada
										if(myLog.isDebugEnabled()){
											myLog.debug("Se ha recibido identificador y es válido");
										}
									}
								}
							}
						}
					}
				}
			}
			
			if(myLog.isDebugEnabled()){
				myLog.debug("iAnotado:" + iAnotado);
			}
		}

		if(myLog.isDebugEnabled()){
			myLog.debug("Fin: servicioOfrecidoAnotado --> Resultado:" + iAnotado);
		}
		
		return iAnotado;
	}
	
	
	
	
	/**
	 * Obtiene el índice del servicio de un empleado que está anotado a un servicio ofrecido con las 
	 * características que recibimos como parámetro y que cumple con los requisitos indicados.
	 * pero para otra CA diferentes a la organizadora
	 * @param aServicios
	 * @param codServicio
	 * @param especialidad
	 * @param familiaProfesional
	 * @param areaConocimientos
	 * @param idServicio
	 * @return
	 * @throws Exception
	 */
	public int servicioEnCursoAnotadoOtraCA(ArrayList aServicios, String codServicio,
			String especialidad,String familiaProfesional,String areaConocimientos,String idServicio)
	throws Exception
	{
		if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: servicioEnCursoAnotadoOtraCA");
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("codServicio:" + codServicio);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("especialidad:" + especialidad);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("familiaProfesional:" + familiaProfesional);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("areaConocimientos:" + areaConocimientos);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("idServicio:" + idServicio);
		}
		
		// Same selection as servicioOfrecidoAnotado: a valid requested record of the same code,
		// either the one with the latest request date or the one carrying idServicio. It is used
		// when another community provided the service, where only a requested record is
		// considered.
		int iAnotado=-1;
		
		if(myLog.isDebugEnabled()){
			myLog.debug("aServicios" + aServicios);
		}
		
		if(aServicios==null)
			return iAnotado;
		String idServicioAct=null;
		String codServicioAct=null;
		String fechaInicioAct=null;
		String fechaFinAct=null;
		String fechaOfrecimientoAct=null;
		String fechaRequerimientoAct=null;
		Fecha fechaRequerimientoActF=null;
		String fechaRequerimientoAnt=null;
		Fecha fechaRequerimientoAntF=null;
		String fechaCaducidadAct=null;
		Fecha fechaCaducidadActF=null;
		
		String especialidadAct=null;
		String familiaProfesionalAct=null;
		String areaConocimientosAct=null;
		
		Fecha oFechaActual=new Fecha();
		String oFechaActualS=oFechaActual.fechaAString();
		
		String faseServicio=null;
		boolean encontrado=false;
		InfoSerRec infoSerRecAct=new InfoSerRec();
		for(int i = 0; (i<aServicios.size())&&(encontrado==false);i++){
			
			if(myLog.isDebugEnabled()){
				myLog.debug("i:" + i);
			}
			
			infoSerRecAct=(InfoSerRec)aServicios.get(i);
			
			idServicioAct=(String)infoSerRecAct.get("CAM_DEM_IDE_SER");
			
			
			if(myLog.isDebugEnabled()){
				myLog.debug("idServicioAct:" + idServicioAct);
			}
			
			
			codServicioAct=(String)infoSerRecAct.get("CAM_DEM_COD_SER");
			
			
			if(myLog.isDebugEnabled()){
				myLog.debug("codServicioAct:" + codServicioAct);
			}
			
			fechaInicioAct=(String)infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaInicioAct:" + fechaInicioAct);
			}
			
			fechaFinAct=(String)infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaFinAct:" + fechaFinAct);
			}
			
			fechaOfrecimientoAct=(String)infoSerRecAct.get("CAM_DEM_FEC_OFR");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
			}
			
			fechaRequerimientoAct=(String)infoSerRecAct.get("CAM_DEM_FEC_REQ");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
			}
			
			fechaCaducidadAct=(String)infoSerRecAct.get("CAM_DEM_FEC_CAD_SER");
			fechaCaducidadActF=new Fecha(fechaCaducidadAct);
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaCaducidadAct:" + fechaCaducidadAct);
			}
			
			especialidadAct=(String)infoSerRecAct.get("CAM_DEM_ESP");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("especialidadAct:" + especialidadAct);
			}
			familiaProfesionalAct=(String)infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
			}
			
			areaConocimientosAct=(String)infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
			}
			
			//Determinamos de que fase del servicio se trata.
			if(myLog.isDebugEnabled()){
				myLog.debug("Determinamos de que fase del servicio se trata.");
			}
			faseServicio=InfoSerRec.obtenerFaseServicio(fechaInicioAct,fechaFinAct,fechaOfrecimientoAct,fechaRequerimientoAct,oFechaActualS);
			
			if(myLog.isDebugEnabled()){
				myLog.debug("faseServicio:" + faseServicio);
			}
			
			
			// The filter is identical to the one in servicioOfrecidoAnotado, including the
			// acceptance of an expiry equal to today.
			if((faseServicio.equalsIgnoreCase("4"))
				&&
				(
					(codServicio!=null)&&(codServicio.equalsIgnoreCase(codServicioAct))
					&&
					(fechaRequerimientoAct!=null)&&(!fechaRequerimientoAct.equals(""))
					&&
					((fechaOfrecimientoAct==null)||(fechaOfrecimientoAct.equals("")))
					&&
					(	
						(fechaCaducidadAct==null
									||
						 fechaCaducidadActF.comparaFechas(oFechaActual,false)!=-1)
					)
					&&
					((fechaInicioAct==null)||(fechaInicioAct.equals("")))
					&&
					((fechaFinAct==null)||(fechaFinAct.equals("")))
				)
			){
				if(myLog.isDebugEnabled()){
					myLog.debug("El servicio requerido cumple");
				}
				
				if(
					(	
					(especialidadAct==null)||
										(especialidadAct!=null&&especialidadAct.equals("")))
					||
					(especialidadAct!=null&&especialidadAct.equalsIgnoreCase(especialidad))
				)
				{
					if(
						(	
						(familiaProfesionalAct==null)||
											(familiaProfesionalAct!=null&&familiaProfesionalAct.equals("")))
						||
						(familiaProfesionalAct!=null&&familiaProfesionalAct.equalsIgnoreCase(familiaProfesional))
					)
					{
						if(
							(	
							(areaConocimientosAct==null)||
												(areaConocimientosAct!=null&&areaConocimientosAct.equals("")))
							||
							(areaConocimientosAct!=null&&areaConocimientosAct.equalsIgnoreCase(areaConocimientos))
						)
						{
							if(myLog.isDebugEnabled()){
								myLog.debug("Especialidad,Familia Profesional,Area Conocimientos y Codigo Curso cumple");
							}
							
							// Ties in request date go to the later index, as in
							// servicioOfrecidoAnotado.
							if((idServicio==null)||(idServicio.equals(""))){
								//Inicialmente no tiene que tomar en cuenta el valor de
								//menor  servicio encontrado
								if(iAnotado!=-1){
									fechaRequerimientoAnt=(String)((InfoSerRec)aServicios.get(iAnotado)).get("CAM_DEM_FEC_REQ");
									
									if(myLog.isDebugEnabled()){
										myLog.debug("fechaRequerimientoAnt:" + fechaRequerimientoAnt);
									}
									
									fechaRequerimientoAntF=new Fecha(fechaRequerimientoAnt);
									fechaRequerimientoActF=new Fecha(fechaRequerimientoAct);
									if(fechaRequerimientoActF.comparaFechas(fechaRequerimientoAntF,false)!=-1)
										iAnotado=i;
								}else{
									iAnotado=i;
								}
								
							}else{
								/*Como ya recibimos un identificador para el servicio, entonces
								tenemos que cargarlo si el identificador del objeto actual 
								coincide con el recibido.*/
								if(idServicioAct!=null&&!idServicioAct.equals("")){
									if(idServicio.equals(idServicioAct)){
										iAnotado=i;
										encontrado=true;
										
										//El identificador recibido tiene que ser valido para cargar en la posicion dada
										if(myLog.isDebugEnabled()){
											myLog.debug("Se ha recibido identificador y es válido");
										}
									}
								}
							}
						}
					}
				}
			}
			
			if(myLog.isDebugEnabled()){
				myLog.debug("iAnotado:" + iAnotado);
			}
		}

		if(myLog.isDebugEnabled()){
			myLog.debug("Fin: servicioEnCursoAnotadoOtraCA --> Resultado:" + iAnotado);
		}
		
		return iAnotado;
	}
	




  /**
   * Nos devuelve el índice del servicio (ofrecido o requerido), que hayamos anotado en la CA, de los recibidos,
   * para poder marcar aquellos para los que queremos responder. Un servicio ofrecido que cumpla los filtros tiene
   * preferencia sobre uno requerido.
   * <p/>
   * Devolvemos el último que se reciba que cumpla los filtros.
   *
   * @param aServicios
   * @param codServicio
   * @param fechaInicio
   * @param especialidad
   * @param familiaProfesional
   * @param areaConocimientos
   * @param numCurs
   * @param idServicio         identificador del servicio; si viene informado solo vale el servicio con ese identificador.
   * @return índice del servicio anotado o -1 si no hay ninguno.
   */
  public int servicioEnCursoAnotadoEnCA(ArrayList aServicios,
                                        String codServicio,
                                        String fechaInicio,
                                        String especialidad,
                                        String familiaProfesional,
                                        String areaConocimientos,
                                        String numCurs,
                                        String idServicio,
                                        String procedencia,
                                        boolean peticioSEPE /*Por si !=SEPE debe forzarse el que numCurs sea el mismo*/) throws Exception {

    if (myLog.isDebugEnabled()) {
      myLog.debug("Inicio: servicioEnCursoAnotadoEnCA");
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("codServicio:" + codServicio);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("fechaInicio:" + fechaInicio);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("especialidad:" + especialidad);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("familiaProfesional:" + familiaProfesional);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("areaConocimientos:" + areaConocimientos);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("numCurs:" + numCurs);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("procedencia:" + procedencia);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("idServicio:" + idServicio);
    }

    // Searches the stored services of the providing community for an offered record (phase "3"),
    // or failing that a requested one (phase "4"), that an in-course or received registration can
    // upgrade. Offered candidates are ranked by latest offer date and requested ones by latest
    // request date; an identifier restricts both to the record carrying it.
    int iAnotado = -1;

    // Dado que pueden oscilar vigentes y entrar y salir en la lista, es necesario recorrer la lista
    // de principio a fin.
    if (myLog.isDebugEnabled()) myLog.debug("aServicios" + aServicios);
    if (aServicios == null) return iAnotado;


    String idServicioAct = null;
    String codServicioAct = null;
    String fechaInicioAct = null;
    Fecha fechaInicioActF = null;
    String fechaFinAct = null;
    String fechaOfrecimientoAct = null;
    Fecha fechaOfrecimientoActF = null;
    String fechaOfrecimientoAnt = null;
    Fecha fechaOfrecimientoAntF = null;

    String fechaRequerimientoAct = null;
    Fecha fechaRequerimientoActF = null;
    String fechaRequerimientoAnt = null;
    Fecha fechaRequerimientoAntF = null;

    String fechaCaducidadAct = null;
    Fecha fechaCaducidadActF = null;

    String especialidadAct = null;
    String familiaProfesionalAct = null;
    String areaConocimientosAct = null;
    String numCursAct = null;

    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();
    Fecha fechaInicioF = new Fecha(fechaInicio);

    String faseServicio = null;
    // hayOfrecido becomes true as soon as an offered candidate is chosen, and from then on
    // requested records are ignored.
    boolean hayOfrecido = false;
    boolean encontrado = false;
    // The loop stops only after an identifier match. Otherwise all records are examined, because
    // an offered record later in the list can replace an earlier requested one.
    for (int i = 0; i < aServicios.size() && !encontrado; i++) {
      if (myLog.isDebugEnabled()) {
        myLog.debug("i:" + i);
      }
      InfoSerRec infoSerRecAct = (InfoSerRec) aServicios.get(i);
      idServicioAct = (String) infoSerRecAct.get("CAM_DEM_IDE_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("idServicioAct:" + idServicioAct);
      }
      codServicioAct = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("codServicioAct:" + codServicioAct);
      }
      fechaInicioAct = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
      fechaInicioActF = new Fecha(fechaInicioAct);
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaInicioAct:" + fechaInicioAct);
      }
      fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaFinAct:" + fechaFinAct);
      }
      fechaOfrecimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_OFR");
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
      }
      fechaRequerimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_REQ");
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
      }


      fechaCaducidadAct = (String) infoSerRecAct.get("CAM_DEM_FEC_CAD_SER");
      fechaCaducidadActF = new Fecha(fechaCaducidadAct);
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaCaducidadAct:" + fechaCaducidadAct);
      }
      especialidadAct = (String) infoSerRecAct.get("CAM_DEM_ESP");
      if (myLog.isDebugEnabled()) {
        myLog.debug("especialidadAct:" + especialidadAct);
      }
      familiaProfesionalAct = (String) infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
      }
      areaConocimientosAct = (String) infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
      }
      numCursAct = (String) infoSerRecAct.get("CAM_DEM_NUM_CUR_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("numCursAct:" + numCursAct);
      }


      String procedenciaAct = (String) infoSerRecAct.get("CAM_SER_PROC");
      if (myLog.isDebugEnabled()) {
        myLog.debug("procedenciaAct:" + procedenciaAct);
      }

      if (myLog.isDebugEnabled()) {
        myLog.debug("Determinamos de que fase del servicio se trata.");
      }
      // Each stored record's phase is recomputed with today's date, so a record's role depends on
      // the day of the call.
      faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicioAct,
          fechaFinAct,
          fechaOfrecimientoAct,
          fechaRequerimientoAct,
          oFechaActualS);
      if (myLog.isDebugEnabled()) {
        myLog.debug("faseServicio:" + faseServicio);
      }

      /*
       * 1) Que tenga anotada fecha de ofrecimiento.
       * 2) Dado que en mi propio centro puedo ofrecer más de una vez, para un servicio necesito que sea el
       *    servicio de ofrecimiento de fecha más reciente.
       * 3) Cumpla especialidad,familia y familia area de conocimientos, código curso o cod eg.
      */
      if (faseServicio.equalsIgnoreCase("3") &&
          codServicio != null &&
          codServicio.equalsIgnoreCase(codServicioAct) &&
          fechaOfrecimientoAct != null &&
          !fechaOfrecimientoAct.equals("") && (fechaFinAct == null || fechaFinAct.equals(""))
          ) {
        if (myLog.isDebugEnabled()) {
          myLog.debug("El servicio ofrecido cumple");
        }
        // Besides the training fields, the course number must match (null and empty count as
        // equal) unless the call is flagged peticioSEPE or the incoming procedencia is "4".
        if ((especialidadAct == null || especialidadAct.equals("") || (especialidadAct != null && especialidadAct.equalsIgnoreCase(especialidad))) &&
            (familiaProfesionalAct == null || familiaProfesionalAct.equals("") || (familiaProfesionalAct != null && familiaProfesionalAct.equalsIgnoreCase(familiaProfesional))) &&
            (areaConocimientosAct == null || areaConocimientosAct.equals("") || (areaConocimientosAct != null && areaConocimientosAct.equalsIgnoreCase(areaConocimientos))) &&
            (peticioSEPE || areFieldsEqual(numCurs, numCursAct)||(procedencia!=null && procedencia.equals("4")))) {
          if (myLog.isDebugEnabled()) {
            myLog.debug("Especialidad,Familia Profesional,Area Conocimientos,Código Curso y Código EG cumple");
          }

          if (idServicio != null && !idServicio.equals("")) {

            // Si no existe, identificador, nos quedamos con el último
            // servicio recibido (el servicio recibido más reciente).

            // Caso de que un MNT1 nos haya reenviado el servicio con un identificador (su interlocutor inicial), mandamos respuesta solo
            // para el que tenga este idservicio.
            if (idServicioAct != null && !idServicioAct.equals("") && idServicio.equals(idServicioAct)) {
              if (myLog.isDebugEnabled()) {
                myLog.debug("Se ha recibido identificador y es válido");
              }
              // An identifier match on an offered record also sets hayOfrecido, and the loop ends.
              iAnotado = i;
              hayOfrecido = true;
              encontrado = true;
            }
          } else {
            // Mandamos respuesta para el servicio recibido más reciente.
            if (iAnotado != -1) {
              fechaOfrecimientoAnt = (String) ((InfoSerRec) aServicios.get(iAnotado)).get("CAM_DEM_FEC_OFR");
              if (myLog.isDebugEnabled()) {
                myLog.debug("fechaOfrecimientoAnt:" + fechaOfrecimientoAnt);
              }
              fechaOfrecimientoAntF = new Fecha(fechaOfrecimientoAnt);
              fechaOfrecimientoActF = new Fecha(fechaOfrecimientoAct);
              // When the current pick is a requested record with a null offer date, an offered
              // record always replaces it. Example: requested at index 0 and offered at index 1
              // give 1. Between two offers, the later or equal offer date wins.
              if (fechaOfrecimientoAnt == null || (fechaOfrecimientoAnt != null && fechaOfrecimientoAct != null && fechaOfrecimientoActF.comparaFechas(fechaOfrecimientoAntF, false) != -1)) {
                iAnotado = i;
                hayOfrecido = true;
              }
            } else {
              iAnotado = i;
              hayOfrecido = true;
            }
          }
        }
      }
      /*
       * El servicio requerido se procederá a anotar en la CA, siempre que
       * no se haya anotado un servicio ofrecido.
       */
      if (!hayOfrecido && !encontrado && faseServicio.equalsIgnoreCase("4") &&
          codServicio != null &&
          codServicio.equalsIgnoreCase(codServicioAct) &&
          fechaRequerimientoAct != null &&
          !fechaRequerimientoAct.equals("") &&
          (fechaOfrecimientoAct == null || fechaOfrecimientoAct.equals("")) &&
          (fechaCaducidadAct == null || fechaCaducidadActF.comparaFechas(oFechaActual, false) != -1) &&
          (fechaInicioAct == null || fechaInicioAct.equals("")) && (fechaFinAct == null || fechaFinAct.equals(""))) {
        if (myLog.isDebugEnabled()) {
          myLog.debug("El servicio requerido cumple");
        }
        // Requested records are filtered as in servicioOfrecidoAnotado; the course number is not
        // compared for them.
        if ((especialidadAct == null || especialidadAct.equals("") || (especialidadAct != null && especialidadAct.equalsIgnoreCase(especialidad))) &&
            (familiaProfesionalAct == null || familiaProfesionalAct.equals("") || (familiaProfesionalAct != null && familiaProfesionalAct.equalsIgnoreCase(familiaProfesional))) &&
            (areaConocimientosAct == null || areaConocimientosAct.equals("") || (areaConocimientosAct != null && areaConocimientosAct.equalsIgnoreCase(areaConocimientos)))) {
          if (myLog.isDebugEnabled()) {
            myLog.debug("Especialidad,Familia Profesional y Area Conocimientos cumple");
          }

          if (idServicio != null && !idServicio.equals("")) {

            // Si no existe, identificador, nos quedamos con el último
            // servicio recibido (el servicio recibido más reciente).

            // Caso de que un MNT1 nos haya reenviado el servicio con un identificador (su interlocutor inicial), mandamos respuesta solo
            // para el que tenga este idservicio.
            if (idServicioAct != null && !idServicioAct.equals("") && idServicio.equals(idServicioAct)) {
              if (myLog.isDebugEnabled()) {
                myLog.debug("Se ha recibido identificador y es válido");
              }
              iAnotado = i;
              encontrado = true;
            }
          } else {
            // Mandamos respuesta para el servicio recibido más reciente.
            if (iAnotado != -1) {
              fechaRequerimientoAnt = (String) ((InfoSerRec) aServicios.get(iAnotado)).get("CAM_DEM_FEC_REQ");
              if (myLog.isDebugEnabled()) {
                myLog.debug("fechaRequerimientoAnt:" + fechaRequerimientoAnt);
              }
              fechaRequerimientoAntF = new Fecha(fechaRequerimientoAnt);
              fechaRequerimientoActF = new Fecha(fechaRequerimientoAct);
              // Ties in request date go to the later index.
              if (fechaRequerimientoActF.comparaFechas(fechaRequerimientoAntF, false) != -1)
                iAnotado = i;
            } else
              iAnotado = i;
          }
        }
      }

      if (myLog.isDebugEnabled()) {
        myLog.debug("iAnotado:" + iAnotado);
      }

    }


    if (myLog.isDebugEnabled()) {
      myLog.debug("Fin: servicioEnCursoAnotadoEnCA --> Resultado:" + iAnotado);
    }
    return iAnotado;
  }


  /**
   * Nos devuelve el índice del servicio en curso, que hayamos anotado de los recibidos,
   * para poder marcar aquellos para los que queremos responder.
   * <p/>
   * Devolvemos el último que se reciba que cumpla los filtros.
   *
   * @param aServicios
   * @param codServicio
   * @param fechaInicio
   * @param especialidad
   * @param familiaProfesional
   * @param areaConocimientos
   * @param numCurs
   * @param idServicio         identificador del servicio; si viene informado solo vale el servicio con ese identificador.
   * @return índice del servicio anotado o -1 si no hay ninguno.
   */
  public int servicioRecibidoAnotado(ArrayList aServicios,
                                     String codServicio,
                                     String fechaInicio,
                                     String especialidad,
                                     String familiaProfesional,
                                     String areaConocimientos,
                                     String numCurs,
                                     String idServicio,
                                     boolean peticioSEPE /*Por si !=SEPE debe forzarse el que numCurs sea el mismo*/) throws Exception {

    if (myLog.isDebugEnabled()) {
      myLog.debug("Inicio: servicioRecibidoAnotado");
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("codServicio:" + codServicio);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("fechaInicio:" + fechaInicio);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("especialidad:" + especialidad);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("familiaProfesional:" + familiaProfesional);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("areaConocimientos:" + areaConocimientos);
    }

    if (myLog.isDebugEnabled()) {
      myLog.debug("idServicio:" + idServicio);
    }

    // Looks for an in-course record (phase "2") of the same code with exactly the same start date
    // and no end date, which a received registration then completes. The course number must match
    // unless the call is flagged peticioSEPE, and an identifier restricts the match to the record
    // carrying it.
    int iAnotado = -1;

    // Dado que pueden oscilar vigentes y entrar y salir en la lista, es necesario recorrer la lista
    // de principio a fin.
    if (myLog.isDebugEnabled()) myLog.debug("aServicios" + aServicios);
    if (aServicios == null) return iAnotado;


    String idServicioAct = null;
    String codServicioAct = null;
    String fechaInicioAct = null;
    Fecha fechaInicioActF = null;
    String fechaInicioAnt = null;
    Fecha fechaInicioAntF = null;
    String fechaFinAct = null;
    String fechaOfrecimientoAct = null;
    String fechaRequerimientoAct = null;


    String especialidadAct = null;
    String familiaProfesionalAct = null;
    String areaConocimientosAct = null;
    String numCursAct = null;


    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();
    Fecha fechaInicioF = new Fecha(fechaInicio);

    String faseServicio = null;
    boolean encontrado = false;
    // The loop stops only after an identifier match; without one every record is examined.
    for (int i = 0; i < aServicios.size() && !encontrado; i++) {
      if (myLog.isDebugEnabled()) {
        myLog.debug("i:" + i);
      }
      InfoSerRec infoSerRecAct = (InfoSerRec) aServicios.get(i);
      idServicioAct = (String) infoSerRecAct.get("CAM_DEM_IDE_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("idServicioAct:" + idServicioAct);
      }
      codServicioAct = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("codServicioAct:" + codServicioAct);
      }
      fechaInicioAct = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
      fechaInicioActF = new Fecha(fechaInicioAct);
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaInicioAct:" + fechaInicioAct);
      }
      fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaFinAct:" + fechaFinAct);
      }
      fechaOfrecimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_OFR");
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
      }
      fechaRequerimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_REQ");
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
      }

      especialidadAct = (String) infoSerRecAct.get("CAM_DEM_ESP");
      if (myLog.isDebugEnabled()) {
        myLog.debug("especialidadAct:" + especialidadAct);
      }
      familiaProfesionalAct = (String) infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
      }
      areaConocimientosAct = (String) infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
      }
      numCursAct = (String) infoSerRecAct.get("CAM_DEM_NUM_CUR_SER");


      if (myLog.isDebugEnabled()) {
        myLog.debug("Determinamos de que fase del servicio se trata.");
      }
      faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicioAct,
          fechaFinAct,
          fechaOfrecimientoAct,
          fechaRequerimientoAct,
          oFechaActualS);
      if (myLog.isDebugEnabled()) {
        myLog.debug("faseServicio:" + faseServicio);
      }

      /*
       * 1) Servicio en curso con la misma fecha de inicio y sin fecha de finalización.
       * 2) Si hay varios, nos quedamos con el de fecha de inicio más reciente.
       * 3) Cumpla especialidad,familia y familia area de conocimientos, código curso o cod eg.
      */
      if (faseServicio.equalsIgnoreCase("2") &&
          codServicio != null &&
          codServicio.equalsIgnoreCase(codServicioAct) &&
          fechaInicioAct != null &&

          fechaInicioActF.comparaFechas(fechaInicioF, false) == 0 && (fechaFinAct == null || fechaFinAct.equals(""))
          ) {
        if (myLog.isDebugEnabled()) {
          myLog.debug("El servicio en curso cumple");
        }
        // Training fields match as in the other searches: an empty stored value accepts anything,
        // otherwise equality ignoring case.
        if ((especialidadAct == null || especialidadAct.equals("") || (especialidadAct != null && especialidadAct.equalsIgnoreCase(especialidad))) &&
            (familiaProfesionalAct == null || familiaProfesionalAct.equals("") || (familiaProfesionalAct != null && familiaProfesionalAct.equalsIgnoreCase(familiaProfesional))) &&
            (areaConocimientosAct == null || areaConocimientosAct.equals("") || (areaConocimientosAct != null && areaConocimientosAct.equalsIgnoreCase(areaConocimientos))) &&
            (peticioSEPE || (!peticioSEPE && areFieldsEqual(numCurs, numCursAct)))) {
          if (myLog.isDebugEnabled()) {
            myLog.debug("Especialidad,Familia Profesional,Area Conocimientos,Código Curso y Código EG cumple");
          }

          if (idServicio != null && !idServicio.equals("")) {

            // Si no existe, identificador, nos quedamos con el último
            // servicio recibido (el servicio recibido más reciente).

            // Caso de que un MNT1 nos haya reenviado el servicio con un identificador (su interlocutor inicial), mandamos respuesta solo
            // para el que tenga este idservicio.
            if (idServicioAct != null && !idServicioAct.equals("") && idServicio.equals(idServicioAct)) {
              if (myLog.isDebugEnabled()) {
                myLog.debug("Se ha recibido identificador y es válido");
              }
              iAnotado = i;
              encontrado = true;
            }
          } else {
            // Mandamos respuesta para el servicio recibido más reciente.
            if (iAnotado != -1) {
              fechaInicioAnt = (String) ((InfoSerRec) aServicios.get(iAnotado)).get("CAM_DEM_FEC_INI_SER");
              if (myLog.isDebugEnabled()) {
                myLog.debug("fechaInicioAnt:" + fechaInicioAnt);
              }
              fechaInicioAntF = new Fecha(fechaInicioAnt);

              // Every candidate has the same start date as the incoming one, so this comparison
              // always ties and the last matching index wins.
              if (fechaInicioActF.comparaFechas(fechaInicioAntF, false) != -1)
                iAnotado = i;
            } else
              iAnotado = i;
          }
        }
      }

      if (myLog.isDebugEnabled()) {
        myLog.debug("iAnotado:" + iAnotado);
      }

    }


    if (myLog.isDebugEnabled()) {
      myLog.debug("Fin: servicioRecibidoAnotado --> Resultado:" + iAnotado);
    }
    return iAnotado;
  }

  


  /**
   * Esta funcion indica si un servicio recibido existe. Para ello hay que escanear
   * un array de servicios obtenidos que ya existen en el servidor y comprobar si el
   * servicio que se pasa como parametro existe ya o no.
   *
   * @param aServicios ArrayList Array que contiene la lista de servicios relacionados
   *  con la demanda. Estos servicios se mapean en objetos de tipo InfoSerRec
   * @param codServicio String El servicio que se desea localizar
   * @param fechaInicio String Fecha de inicio del servicio
   * @param fechaFin String Fecha de fin del servicio
   * @param resultado String Resultado del servicio
   * @param especialidad String Especialidad del servicio
   * @param familiaProfesional String Familia Profesional
   * @param areaConocimientos String Area de Conocimientos
   * @param numCurs String Curso
   * @param peticioSEPE Boolean Indica se se trata de una petición del SEPE
   * @throws Exception
   * @return int Posicion del array donde se haya localizado el servicio o -1 si no existe
   */
  public int servicioRecibidoExiste(
    ArrayList aServicios,
    String codServicio,
    String fechaInicio,
    String fechaFin,
    String resultado,
    String especialidad,
    String familiaProfesional,
    String areaConocimientos,
    String numCurs,
    boolean peticioSEPE) throws Exception {
    if(myLog.isDebugEnabled())
      myLog.debug("Inicio: servicioRecibidoExiste");
    if(myLog.isDebugEnabled())
      myLog.debug("codServicio:" + codServicio);
    if(myLog.isDebugEnabled())
      myLog.debug("fechaInicio:" + fechaInicio);
    if(myLog.isDebugEnabled())
      myLog.debug("fechaFin:" + fechaFin);
    if(myLog.isDebugEnabled())
      myLog.debug("especialidad:" + especialidad);
    if(myLog.isDebugEnabled())
      myLog.debug("familiaProfesional:" + familiaProfesional);
    if(myLog.isDebugEnabled())
      myLog.debug("areaConocimientos:" + areaConocimientos);
    // Returns the first stored received record (phase "1") equal to the incoming one: same code,
    // same start and end dates, same result (two nulls count as equal) and the same mandatory
    // training data. The loop stops at the first hit.
    int iAnotado = -1;
    if(myLog.isDebugEnabled())
      myLog.debug("aServicios" + aServicios);
    if (aServicios == null)
      return iAnotado;
    // Servicio actual obtenido
    String codServicioAct = null;
    String fechaInicioAct = null;
    Fecha fechaInicioActF = null;
    String fechaFinAct = null;
    Fecha fechaFinActF = null;
    String fechaOfrecimientoAct = null;
    String fechaRequerimientoAct = null;
    String resultadoAct = null;
    String especialidadAct = null;
    String familiaProfesionalAct = null;
    String areaConocimientosAct = null;
    String numCursAct = null;
    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();
    Fecha fechaInicioF = new Fecha(fechaInicio);
    // The incoming start and end dates. A stored record matches only when both dates compare
    // equal, so a stored record without an end date never matches.
    Fecha fechaFinF = new Fecha(fechaFin);
    InfoSerRec infoSerRecAct = null;
    String faseServicio = null;
    // Iteramos sobre los servicios hasta que exista uno o se acabe el array
    for (int i = 0; (i < aServicios.size()) && (iAnotado == -1); i++) {
      if(myLog.isDebugEnabled())
        myLog.debug("i:" + i);
      infoSerRecAct = (InfoSerRec) aServicios.get(i);
      codServicioAct = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("codServicioAct:" + codServicioAct);
      fechaInicioAct = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
      fechaInicioActF = new Fecha(fechaInicioAct);
      if(myLog.isDebugEnabled())
        myLog.debug("fechaInicioAct:" + fechaInicioAct);
      fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
      fechaFinActF = new Fecha(fechaFinAct);
      if(myLog.isDebugEnabled())
        myLog.debug("fechaFinAct:" + fechaFinAct);
      fechaOfrecimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_OFR");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
      fechaRequerimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_REQ");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
      resultadoAct = (String) infoSerRecAct.get("CAM_DEM_RES");
      if(myLog.isDebugEnabled())
        myLog.debug("resultadoAct:" + resultadoAct);
      especialidadAct = (String) infoSerRecAct.get("CAM_DEM_ESP");
      if(myLog.isDebugEnabled())
        myLog.debug("especialidadAct:" + especialidadAct);
      familiaProfesionalAct = (String) infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
      areaConocimientosAct = (String) infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
      numCursAct = (String) infoSerRecAct.get("CAM_DEM_NUM_CUR_SER");
      // Determinamos de que fase se trata a partir de las fechas del servicio
        if(myLog.isDebugEnabled())
            myLog.debug("Determinamos de que fase del servicio se trata.");
        // The phase is recomputed for each record with today's date, so only records that are
        // received today are compared.
        faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicioAct, fechaFinAct, fechaOfrecimientoAct, fechaRequerimientoAct, oFechaActualS);
        if(myLog.isDebugEnabled())
            myLog.debug("faseServicio:" + faseServicio);
      // Identificamos que se trata de un servicio recibido
        if (faseServicio.equalsIgnoreCase("1")) {
          // Los servicios son iguales cuanto tienen las mismas fechas inicio y fin
          // y el mismo resultado, teniendo en cuenta que pueden ser nulos
            if ((codServicio != null) &&
                codServicio.equalsIgnoreCase(codServicioAct) &&
                (fechaInicioAct != null) &&
                fechaInicioActF.comparaFechas(fechaInicioF, false) == 0 &&
                (fechaFinAct != null) &&
                fechaFinActF.comparaFechas(fechaFinF, false) == 0 &&
                ( (resultado == null && resultadoAct == null) || (resultado != null && resultadoAct != null && resultado.equals(resultadoAct))) &&
                isServeiFormOcupMandatoryDataDuplicated(codServicio, areaConocimientos, familiaProfesional, especialidad, numCurs, areaConocimientosAct, familiaProfesionalAct, especialidadAct, numCursAct, peticioSEPE)) {
            if(myLog.isDebugEnabled())
              myLog.debug("El servicio existe");
            iAnotado = i;
          }
        }
    }
    if(myLog.isDebugEnabled())
      myLog.debug("Fin: servicioRecibidoExiste --> Resultado:" + iAnotado);
    return iAnotado;
  }

  /**
   * Esta funcion indica si un servicio en curso existe. Para ello hay que escanear
   * un array de servicios obtenidos que ya existen en el servidor y comprobar si el
   * servicio que se pasa como parametro existe ya o no.
   *
   * @param aServicios ArrayList Array que contiene la lista de servicios relacionados
   *  con la demanda. Estos servicios se mapean en objetos de tipo InfoSerRec
   * @param codServicio String El servicio que se desea localizar
   * @param fechaInicio String Fecha de inicio del servicio
   * @param especialidad String Especialidad del servicio
   * @param familiaProfesional String Familia Profesional
   * @param areaConocimientos String Area de Conocimientos
   * @param numCurs String Curso
   * @param peticioSEPE Boolean Indica se se trata de una petición del SEPE
   * @throws Exception
   * @return int Posicion del array donde se haya localizado el servicio o -1 si no existe
   */
  public int servicioEnCursoExiste(
    ArrayList aServicios,
    String codServicio,
    String fechaInicio,
    String especialidad,
    String familiaProfesional,
    String areaConocimientos,
    String numCurs,
    boolean peticioSEPE) throws Exception {
    if(myLog.isDebugEnabled())
      myLog.debug("Inicio: servicioEnCursoExiste");
    if(myLog.isDebugEnabled())
      myLog.debug("codServicio:" + codServicio);
    if(myLog.isDebugEnabled())
      myLog.debug("fechaInicio:" + fechaInicio);
    if(myLog.isDebugEnabled())
      myLog.debug("especialidad:" + especialidad);
    if(myLog.isDebugEnabled())
      myLog.debug("familiaProfesional:" + familiaProfesional);
    if(myLog.isDebugEnabled())
      myLog.debug("areaConocimientos:" + areaConocimientos);
    // Returns the first stored in-course record (phase "2") with the same code, the same start
    // date and the same mandatory training data, or -1 when there is none.
    int iAnotado = -1;
    if(myLog.isDebugEnabled())
      myLog.debug("aServicios" + aServicios);
    if (aServicios == null)
      return iAnotado;
    // Servicio actual obtenido
    String codServicioAct = null;
    String fechaInicioAct = null;
    Fecha fechaInicioActF = null;
    String fechaFinAct = null;
    String fechaOfrecimientoAct = null;
    String fechaRequerimientoAct = null;
    String especialidadAct = null;
    String familiaProfesionalAct = null;
    String areaConocimientosAct = null;
    String numCursAct = null;
    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();
    Fecha fechaInicioF = new Fecha(fechaInicio);
    InfoSerRec infoSerRecAct = null;
    String faseServicio = null;
    // Iteramos sobre los servicios hasta que exista uno o se acabe el array
    for (int i = 0; (i < aServicios.size()) && (iAnotado == -1); i++) {
      if(myLog.isDebugEnabled())
        myLog.debug("i:" + i);
      infoSerRecAct = (InfoSerRec) aServicios.get(i);
      codServicioAct = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("codServicioAct:" + codServicioAct);
      fechaInicioAct = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
      fechaInicioActF = new Fecha(fechaInicioAct);
      if(myLog.isDebugEnabled())
        myLog.debug("fechaInicioAct:" + fechaInicioAct);
      fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaFinAct:" + fechaFinAct);
      fechaOfrecimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_OFR");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
      fechaRequerimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_REQ");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
      fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaFinAct:" + fechaFinAct);
      especialidadAct = (String) infoSerRecAct.get("CAM_DEM_ESP");
      if(myLog.isDebugEnabled())
        myLog.debug("especialidadAct:" + especialidadAct);
      familiaProfesionalAct = (String) infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
      areaConocimientosAct = (String) infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
      numCursAct = (String) infoSerRecAct.get("CAM_DEM_NUM_CUR_SER");
      // Determinamos de que fase se trata a partir de las fechas del servicio
        if(myLog.isDebugEnabled())
            myLog.debug("Determinamos de que fase del servicio se trata.");
        // The phase comes from the record's dates and today, so a record whose end date has been
        // filled no longer counts as in course.
        faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicioAct, fechaFinAct, fechaOfrecimientoAct, fechaRequerimientoAct, oFechaActualS);
        if(myLog.isDebugEnabled())
            myLog.debug("faseServicio:" + faseServicio);
      // Identificamos que se trata de un servicio en curso
        if (faseServicio.equalsIgnoreCase("2")) {
          // Los servicios son iguales cuanto tienen la misma fecha de inicio
            if ((codServicio != null) &&
                codServicio.equalsIgnoreCase(codServicioAct) &&
                (fechaInicioAct != null) &&
                fechaInicioActF.comparaFechas(fechaInicioF, false) == 0 &&
                isServeiFormOcupMandatoryDataDuplicated(codServicio, areaConocimientos, familiaProfesional, especialidad, numCurs, areaConocimientosAct, familiaProfesionalAct, especialidadAct, numCursAct, peticioSEPE)) {
            if(myLog.isDebugEnabled())
              myLog.debug("El servicio existe");
            iAnotado = i;
          }
        }
    }
    if(myLog.isDebugEnabled())
      myLog.debug("Fin: servicioEnCursoExiste --> Resultado:" + iAnotado);
    return iAnotado;
  }

  /**
   * Esta funcion indica si un servicio ofrecido existe. Para ello hay que escanear
   * un array de servicios obtenidos que ya existen en el servidor y comprobar si el
   * servicio que se pasa como parametro existe ya o no.
   *
   * @param aServicios ArrayList Array que contiene la lista de servicios relacionados
   *  con la demanda. Estos servicios se mapean en objetos de tipo InfoSerRec
   * @param codServicio String El servicio que se desea localizar
   * @param fechaOfrecimiento String Fecha de ofrecimiento del servicio
   * @param fechaInicio String Fecha de inicio
   * @param especialidad String Especialidad del servicio
   * @param familiaProfesional String Familia Profesional
   * @param areaConocimientos String Area de Conocimientos
   * @param numCurs String Curso
   * @param peticioSEPE Boolean Indica se se trata de una petición del SEPE
   * @throws Exception
   * @return int Posicion del array donde se haya localizado el servicio o -1 si no existe
   */
  public int servicioOfrecidoExiste(
      ArrayList aServicios,
      String codServicio,
      String fechaOfrecimiento,
      String fechaInicio,
      String especialidad,
      String familiaProfesional,
      String areaConocimientos,
      String numCurs,
      boolean peticioSEPE) throws Exception {
    if(myLog.isDebugEnabled())
      myLog.debug("Inicio: servicioOfrecidoExiste");
    if(myLog.isDebugEnabled())
      myLog.debug("codServicio:" + codServicio);
    if(myLog.isDebugEnabled())
      myLog.debug("fechaOfrecimiento:" + fechaOfrecimiento);
    if(myLog.isDebugEnabled())
      myLog.debug("fechaInicio:" + fechaInicio);
    if(myLog.isDebugEnabled())
      myLog.debug("especialidad:" + especialidad);
    if(myLog.isDebugEnabled())
      myLog.debug("familiaProfesional:" + familiaProfesional);
    if(myLog.isDebugEnabled())
      myLog.debug("areaConocimientos:" + areaConocimientos);
    // Returns the first stored offered record (phase "3") with the same code, the same offer date
    // and the same mandatory training data, or -1 when there is none.
    int iAnotado = -1;
    if(myLog.isDebugEnabled())
      myLog.debug("aServicios" + aServicios);
    if (aServicios == null)
      return iAnotado;
    // Servicio actual obtenido
    String codServicioAct = null;
    String fechaInicioAct = null;
    Fecha fechaInicioActF = null;
    String fechaFinAct = null;
    String fechaOfrecimientoAct = null;
    String fechaRequerimientoAct = null;
    String especialidadAct = null;
      String familiaProfesionalAct = null;
      String areaConocimientosAct = null;
      String numCursAct = null;
    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();
    Fecha fechaInicioF = new Fecha(fechaInicio);
    InfoSerRec infoSerRecAct = null;
    String faseServicio = null;
    // Iteramos sobre los servicios hasta que exista uno o se acabe el array
    for (int i = 0; (i < aServicios.size()) && (iAnotado == -1); i++) {
      if(myLog.isDebugEnabled())
        myLog.debug("i:" + i);
      infoSerRecAct = (InfoSerRec) aServicios.get(i);
      codServicioAct = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("codServicioAct:" + codServicioAct);
      fechaInicioAct = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
      fechaInicioActF = new Fecha(fechaInicioAct);
      if(myLog.isDebugEnabled())
        myLog.debug("fechaInicioAct:" + fechaInicioAct);
      fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaFinAct:" + fechaFinAct);
      fechaOfrecimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_OFR");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
      fechaRequerimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_REQ");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
      especialidadAct = (String) infoSerRecAct.get("CAM_DEM_ESP");
      if(myLog.isDebugEnabled())
        myLog.debug("especialidadAct:" + especialidadAct);
        familiaProfesionalAct = (String) infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
        if(myLog.isDebugEnabled())
            myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
        areaConocimientosAct = (String) infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
        if(myLog.isDebugEnabled())
            myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
        numCursAct = (String) infoSerRecAct.get("CAM_DEM_NUM_CUR_SER");
      // Determinamos de que fase se trata a partir de las fechas del servicio
        if(myLog.isDebugEnabled())
            myLog.debug("Determinamos de que fase del servicio se trata.");
        faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicioAct, fechaFinAct, fechaOfrecimientoAct, fechaRequerimientoAct, oFechaActualS);
        if(myLog.isDebugEnabled())
            myLog.debug("faseServicio:" + faseServicio);
      // Identificamos que se trata de un servicio ofrecido
        if (faseServicio.equalsIgnoreCase("3")) {
          // The offer dates are compared with the one-argument comparaFechas, unlike the start and
          // end comparisons in the other searches.
          Fecha fechaOfrecimientoActF = new Fecha(fechaOfrecimientoAct);
          Fecha fechaOfrecimientoF = new Fecha(fechaOfrecimiento);
          // Los servicios son iguales cuanto tienen la misma fecha de ofrecimiento
              if ((codServicio != null) &&
                codServicio.equalsIgnoreCase(codServicioAct) &&
                (fechaOfrecimientoAct != null) &&
                (fechaOfrecimientoF != null) &&
                fechaOfrecimientoActF.comparaFechas(fechaOfrecimientoF) == 0 &&
                isServeiFormOcupMandatoryDataDuplicated(codServicio, areaConocimientos, familiaProfesional, especialidad, numCurs, areaConocimientosAct, familiaProfesionalAct, especialidadAct, numCursAct, peticioSEPE)) {
            if(myLog.isDebugEnabled())
              myLog.debug("El servicio existe");
            iAnotado = i;
          }
        }
    }
    if(myLog.isDebugEnabled())
      myLog.debug("Fin: servicioOfrecidoExiste --> Resultado:" + iAnotado);
    return iAnotado;
  }


	
	/**
	 * Dado el codigo de un servicio requerido, mira si existe dentro de todos los servicios
	 * requeridos.
	 * @param aServicios
	 * @param codServicio
	 * @param fechaRequerimiento
	 * @param fechaInicio
	 * @param especialidad
	 * @param familiaProfesional
	 * @param areaConocimientos
	 * @return int indicando la posicion en el array de servicios requeridos donde ha sido anotado,
	 * -1 si no ha sido anotado
	 * @throws Exception
	 */
	public int servicioRequeridoExiste(ArrayList aServicios,
			String codServicio,
			String fechaRequerimiento,
			String fechaInicio,
			String especialidad,
			String familiaProfesional,
			String areaConocimientos) throws Exception	{
		
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: servicioRequeridoExiste");
		
		if (myLog.isDebugEnabled()) myLog.debug("codServicio:" + codServicio);
		if (myLog.isDebugEnabled()) myLog.debug("fechaRequerimiento:" + fechaRequerimiento);
		if (myLog.isDebugEnabled()) myLog.debug("fechaInicio:" + fechaInicio);
		if (myLog.isDebugEnabled()) myLog.debug("especialidad:" + especialidad);
		if (myLog.isDebugEnabled()) myLog.debug("familiaProfesional:" + familiaProfesional);
		if (myLog.isDebugEnabled()) myLog.debug("areaConocimientos:" + areaConocimientos);
		
		// Returns the first stored requested record (phase "4") with the same code, a request
		// date, an expiry that is absent or strictly after today, the same start date (two absent
		// start dates count as equal) and the same specialty, family and area.
		int iAnotado = -1;
		if (myLog.isDebugEnabled()) myLog.debug("aServicios" + aServicios);
		if (aServicios == null)
			return iAnotado;
		String codServicioAct = null;
		String fechaInicioAct = null;
		Fecha fechaInicioActF = null;
		String fechaFinAct = null;
		String fechaOfrecimientoAct = null;
		String fechaRequerimientoAct = null;
		String fechaCaducidadAct = null;
		Fecha fechaCaducidadActF = null;
		
		String especialidadAct = null;
		String familiaProfesionalAct = null;
		String areaConocimientosAct = null;
		
		Fecha oFechaActual = new Fecha();
		String oFechaActualS = oFechaActual.fechaAString();
		Fecha fechaInicioF = new Fecha(fechaInicio);
		String faseServicio = null;
		
		for (int i=0; (i<aServicios.size()) && (iAnotado == -1); i++) {
			if (myLog.isDebugEnabled()) myLog.debug("i:" + i);
			InfoSerRec infoSerRecAct = (InfoSerRec)aServicios.get(i);
			
			codServicioAct = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
			if (myLog.isDebugEnabled()) myLog.debug("codServicioAct:" + codServicioAct);
			fechaInicioAct = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
			fechaInicioActF = new Fecha(fechaInicioAct);
			if (myLog.isDebugEnabled()) myLog.debug("fechaInicioAct:" + fechaInicioAct);
			fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
			if (myLog.isDebugEnabled()) myLog.debug("fechaFinAct:" + fechaFinAct);
			fechaOfrecimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_OFR");
			if (myLog.isDebugEnabled()) myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
			fechaRequerimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_REQ");
			if (myLog.isDebugEnabled()) myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
			fechaCaducidadAct = (String) infoSerRecAct.get("CAM_DEM_FEC_CAD_SER");
			fechaCaducidadActF = new Fecha(fechaCaducidadAct);
			if (myLog.isDebugEnabled()) myLog.debug("fechaCaducidadAct:" + fechaCaducidadAct);
			
			especialidadAct = (String) infoSerRecAct.get("CAM_DEM_ESP");
			if (myLog.isDebugEnabled()) myLog.debug("especialidadAct:" + especialidadAct);
			familiaProfesionalAct = (String) infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
			if (myLog.isDebugEnabled()) myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
			areaConocimientosAct = (String) infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
			if (myLog.isDebugEnabled()) myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
			
			if (myLog.isDebugEnabled()) myLog.debug ("Determinamos de que fase del servicio se trata.");
			faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicioAct, fechaFinAct, fechaOfrecimientoAct, fechaRequerimientoAct, oFechaActualS);
			if (myLog.isDebugEnabled()) myLog.debug("faseServicio:" + faseServicio);
			
			// Unlike the annotation searches, an expiry equal to today does not count here: the
			// comparison must return 1. The course number is ignored because null is passed for
			// both sides with the SEPE flag set.
			if ((faseServicio.equalsIgnoreCase("4")) &&
				(codServicio != null && codServicio.equalsIgnoreCase(codServicioAct)) && 
				fechaRequerimientoAct != null &&
				(fechaCaducidadAct == null || fechaCaducidadActF.comparaFechas(oFechaActual,false) == 1) &&
				((fechaInicio == null && fechaInicioAct == null) ||
					(fechaInicio != null && fechaInicioAct != null && (fechaInicioActF.comparaFechas(fechaInicioF,false) == 0))) &&
				isServeiFormOcupMandatoryDataDuplicated(
						codServicio,
						areaConocimientos,
						familiaProfesional,
						especialidad,
						null,
						areaConocimientosAct,
						familiaProfesionalAct,
						especialidadAct,
						null,
						true)) {
				if (myLog.isDebugEnabled()) myLog.debug("El servicio existe");
				iAnotado = i;
			}
	}
	
	if (myLog.isDebugEnabled()) myLog.debug("Fin: servicioRequeridoExiste --> Resultado:" + iAnotado);
	return iAnotado;
}
	
	/**
	 * Nos indica si un servicio esta correcto teniendo en cuenta las fechas asignadas.
	 * @param servObtenido
	 * @throws Exception
	 */
	public boolean fechasServicioValidas(InfoSerRec servObtenido) throws Exception
	{
		// Applies the outbound rule set.
		return this.fechasServicioValidas(servObtenido, true);
	}
	
	/**
	 * Nos indica si un servicio esta correcto teniendo en cuenta las fechas asignadas.
	 * @param servObtenido
	 * @param esOutbound indica si el servicio venia del outbound o no
	 * @return si las fechas del servicio son correctas. Si alguna fecha es erronea
	 * se anota un error.
	 * @throws FechaException
	 */
	public boolean fechasServicioValidas(InfoSerRec servObtenido, boolean esOutbound) throws FechaException
	{
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: Fechas Servicio Validas");
		
		if (myLog.isDebugEnabled()) myLog.debug("Servicio Obtenido" + servObtenido);
		if (myLog.isDebugEnabled()) myLog.debug("esOutbound "+ esOutbound);
		// The checks run in a fixed order and stop at the first failure, so a record receives at
		// most one error code. The first eight apply only to outbound calls; the last two apply to
		// every call. Example: an inbound call with start 10/05 and end 01/05 adds ERDEM0143.
		boolean fecValidas = true;
		
		String fechaRequerimiento = (String) servObtenido.get("CAM_DEM_FEC_REQ");
		Fecha fechaRequerimientoF = null;
		// Blank dates are treated as absent, and every comparison that involves them is skipped.
		if (fechaRequerimiento != null && !fechaRequerimiento.equals(""))
			fechaRequerimientoF = new Fecha(fechaRequerimiento);
		
		String fechaCaducidad = (String) servObtenido.get("CAM_DEM_FEC_CAD_SER");
		Fecha fechaCaducidadF = null;
		if (fechaCaducidad != null && !fechaCaducidad.equals(""))
			fechaCaducidadF = new Fecha(fechaCaducidad);
		
		String fechaOfrecimiento = (String) servObtenido.get("CAM_DEM_FEC_OFR");
		Fecha fechaOfrecimientoF = null;
		if (fechaOfrecimiento != null && !fechaOfrecimiento.equals(""))
			fechaOfrecimientoF = new Fecha(fechaOfrecimiento);
		
		String fechaInicio = (String) servObtenido.get("CAM_DEM_FEC_INI_SER");
		Fecha fechaInicioF = null;
		if (fechaInicio != null && !fechaInicio.equals(""))
			fechaInicioF = new Fecha(fechaInicio);

		String fechaFinPrevista = (String) servObtenido.get("CAM_DEM_FEC_FIN_PRE");
		Fecha fechaFinPrevistaF = null;
		if (fechaFinPrevista != null && !fechaFinPrevista.equals(""))
			fechaFinPrevistaF = new Fecha(fechaFinPrevista);
		
		String fechaFin = (String) servObtenido.get("CAM_DEM_FEC_FIN_SER");
		Fecha fechaFinF = null;
		if (fechaFin != null && !fechaFin.equals(""))
			fechaFinF = new Fecha(fechaFin);
		
		// Today's date for the future-date checks; the string form only feeds the log.
		Fecha fechaActualF = new Fecha();
		String fechaActual = fechaActualF.toString();
		if (myLog.isDebugEnabled()) myLog.debug("fechaActual:" + fechaActual);
			
		// No requested, offered, start or end date may lie in the future.
		if (esOutbound && fechaRequerimientoF != null && (fechaRequerimientoF.comparaFechas(fechaActualF,false)>0)) {
			myLog.warn("Fecha de requerimiento mayor que fecha actual");
			servObtenido.addError("ERDEM0287");
			fecValidas = false;
		}
		if (fecValidas && esOutbound && fechaOfrecimientoF != null && (fechaOfrecimientoF.comparaFechas(fechaActualF,false)>0)) {
			myLog.warn("Fecha de ofrecimiento mayor que fecha actual");
			servObtenido.addError("ERDEM0288");
			fecValidas = false;
		}
		if (fecValidas && esOutbound && fechaInicioF != null && (fechaInicioF.comparaFechas(fechaActualF,false)>0)) {
			myLog.warn("Fecha de inicio mayor que fecha actual");
			servObtenido.addError("ERDEM0389");
			fecValidas = false;
		}
		if (fecValidas && esOutbound && fechaFinF != null && (fechaFinF.comparaFechas(fechaActualF,false)>0)) {
			myLog.warn("Fecha de fin mayor que fecha actual");
			servObtenido.addError("ERDEM0189");
			fecValidas = false;
		}
		// Then the phase dates must be in order: the request not after the expiry, the offer or
		// the start; the offer not after the start.
		if (fecValidas && esOutbound && fechaRequerimientoF != null && fechaCaducidadF != null && (fechaRequerimientoF.comparaFechas(fechaCaducidadF,false)>0)) {
			myLog.warn("Fecha de requerimiento mayor que fecha de caducidad");
			servObtenido.addError("ERDEM0130");
			fecValidas = false;
		}
		if (fecValidas && esOutbound && fechaRequerimientoF != null && fechaOfrecimientoF != null && (fechaRequerimientoF.comparaFechas(fechaOfrecimientoF,false)>0)) {
			myLog.warn("Fecha de requerimiento mayor que fecha de ofrecimiento");
			servObtenido.addError("ERDEM0285");
			fecValidas = false;
		}
		if (fecValidas && esOutbound && fechaRequerimientoF != null && fechaInicioF != null && (fechaRequerimientoF.comparaFechas(fechaInicioF,false)>0)) {
			myLog.warn("Fecha de requerimiento mayor que fecha de inicio");
			servObtenido.addError("ERDEM0291");
			fecValidas = false;
		}
		if (fecValidas && esOutbound && fechaOfrecimientoF != null && fechaInicioF != null && (fechaOfrecimientoF.comparaFechas(fechaInicioF,false)>0)) { 
			myLog.warn("Fecha de ofrecimiento mayor que fecha de inicio");
			servObtenido.addError("ERDEM0286");
			fecValidas = false;
		}
		// These two apply to inbound calls as well: the start may not be after the planned end or
		// after the end.
		if (fecValidas && fechaInicioF != null && fechaFinPrevistaF != null && (fechaInicioF.comparaFechas(fechaFinPrevistaF,false)>0)) { 
			myLog.warn("Fecha de inicio mayor que fecha de fin prevista");
			servObtenido.addError("ERDEM0253");
			fecValidas = false;
		}
		if (fecValidas && fechaInicioF != null && fechaFinF != null && (fechaInicioF.comparaFechas(fechaFinF,false)>0)) { 
			myLog.warn("Fecha de inicio mayor que fecha de fin");
			servObtenido.addError("ERDEM0143");
			fecValidas = false;
		}
		
		if (myLog.isDebugEnabled()) myLog.debug("Fin: fechasServicioValidas:" + fecValidas);
		return fecValidas;
	}
	
	/**
	 * Comprobamos si una modificacion del estatus de un servicio es correcta.
	 * @param serveiOld
	 * @param esOutbound
	 * @throws Exception
	 */
	private boolean fechasServicioValidasCanviFase(InfoSerRec serveiOld,
			boolean esOutbound) throws Exception	{
		
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: Fechas Servicio Validas");
		
		if (myLog.isDebugEnabled()) myLog.debug("Servicio Obtenido" + serveiOld);
		// Order check used before upgrading a stored record: request, then offer, then start, with
		// blanks ignored. It adds no error code, and for inbound calls it always returns true.
		boolean fecValidas = true;
		
		String fechaRequerimiento = (String) serveiOld.get("CAM_DEM_FEC_REQ");
		Fecha fechaRequerimientoF = null;
		if (fechaRequerimiento != null && !fechaRequerimiento.equals(""))
			fechaRequerimientoF = new Fecha(fechaRequerimiento);
		
		String fechaOfrecimiento = (String) serveiOld.get("CAM_DEM_FEC_OFR");
		Fecha fechaOfrecimientoF = null;
		if (fechaOfrecimiento != null && !fechaOfrecimiento.equals(""))
			fechaOfrecimientoF = new Fecha(fechaOfrecimiento);
		
		String fechaInicio = (String) serveiOld.get("CAM_DEM_FEC_INI_SER");
		Fecha fechaInicioF = null;
		if (fechaInicio != null && !fechaInicio.equals(""))
			fechaInicioF = new Fecha(fechaInicio);
		
		// Each test runs only while the previous ones passed, the same gating as in
		// fechasServicioValidas.
		if (fecValidas && esOutbound && fechaRequerimientoF != null && fechaOfrecimientoF != null && (fechaRequerimientoF.comparaFechas(fechaOfrecimientoF,false)>0))
			fecValidas = false;
		if (fecValidas && esOutbound && fechaRequerimientoF != null && fechaInicioF != null && (fechaRequerimientoF.comparaFechas(fechaInicioF,false)>0))
			fecValidas = false;
		if (fecValidas && esOutbound && fechaOfrecimientoF != null && fechaInicioF != null && (fechaOfrecimientoF.comparaFechas(fechaInicioF,false)>0))
			fecValidas = false;
		
		return fecValidas;
	}
	


	
    /**
     *  Logger
     */
    
    /**
     *  Método que vuelve a realizar los servicios cuando la demanda pasa del estado Baja a Alta 
     * (seguir operando con la Demanda como si no hubiera entrado en situcion Baja), 
     * igualmente se repercute la información cuando la demanda se da de esas situaciones.
     * @param oInfoProceso
     * @param oSesionUsuario
     * @param oSessionContext
     * @param infoDemAnt
     * @param infoDem
     * @param oInfoSerRec
     * @param indicadorAltaBaja si queremos dar de Alta indicadorAltaBaja="A" y si queremos dar de Baja indicadorAltaBaja="B"
     * @return
     * @throws Exception
     */
    public HashMap repercutirInformacionET(InterfaceInfoProceso oInfoProceso,InterfaceSesionUsuario oSesionUsuario, SessionContext oSessionContext,InfoDem infoDemAnt, InfoDem infoDem, InfoSerRec oInfoSerRec, String indicadorAltaBaja) throws Exception{
    	if (myLog.isDebugEnabled()){
        	myLog.debug("Inicio: repercutirInformacionET");
    	}
    	// Reacts to the demand moving between "B" and "A", as given by indicadorAltaBaja. "A"
    	// registers the service through the non-managed path and adjusts the situation fields. "B"
    	// registers through the managed path, may reactivate and renew, and carries training data
    	// over to the previous demand.
    	InfoError infoError=oInfoProceso.getMapaMsgErrores();
		String codSitAdm=(String)infoDem.get("CAM_DEM_COD_SIT_ACT");
		String codUag=oSesionUsuario.getCodigoUAGEntidadGestora();
		String cauSitAdmAnt=(String)infoDemAnt.get("CAM_DEM_CAU_SIT_ACT");
		String cauSitAdm=(String)infoDem.get("CAM_DEM_CAU_SIT_ACT");
		
		String viaFinanc = (String)infoDem.get("CAM_DEM_VIA_FIN_SER"); 
	    // The community passed to the registrations is the last two characters of the demand's
	    // funding route; for example, a route ending in "09" gives "09".
	    String CAOrigen = viaFinanc.substring(viaFinanc.length() - 2);
	    
		HashMap hReaSer=new HashMap();
		HashMap hReper=new HashMap();
	    boolean peticionSEPEe=false;
        Fecha fechaSis = new Fecha();
		String fechaSisS = fechaSis.fechaAString();
		
		//Comprobación de si la demanda tiene identificador CA
		UtilesDem utilesDem = new UtilesDem();
		// Not being inscribed in this community adds ERDEM0224 but does not stop the processing.
		boolean insCA = UtilesDem.esDemandaInscritaEnCA(infoDem, oSesionUsuario);
		
		if(!insCA) {//no lo tiene
			infoError.addError("CAM_ERR", "ERDEM0224");
		} 
		
			if (indicadorAltaBaja.equalsIgnoreCase("A")){
				//Se da de Alta, hay que realizar los servicios
					hReaSer=realizarRegistroServicioNoGestor(oInfoProceso,true,infoError,oSesionUsuario,oSessionContext,infoDem,oInfoSerRec,CAOrigen,peticionSEPEe,null);
					if (myLog.isDebugEnabled()){
			        	myLog.debug("hReaSer"+hReaSer);
			    	}
                	// A demand in "A" moves to "S" with cause "124", today as the situation and
                	// cause dates, and the session's UAG as the capturing unit.
                	if ((codSitAdm!=null) && (codSitAdm.equalsIgnoreCase("A"))){
                	    // Si la demanda esta en alta y seguira estándolo entonces 
                	    //sera responsable la otra agencia para la que tampoco tendrá 
                	    //sentido mantener fecha-inicio-cau.
                	    infoDem.put("CAM_DEM_COD_SIT_ACT","S");
                	    infoDem.put("CAM_DEM_FEC_INI_SAD",fechaSisS);
                	    infoDem.put("CAM_DEM_CAU_SIT_ACT","124");
                	    infoDem.put("CAM_DEM_FEC_INI_CAU_SAD",fechaSisS);
                	    infoDem.put("CAM_DEM_UAG_CAP_SIT",codUag);
                	}
                	// A demand already in "S" gets cause "124", its managing entity is cleared,
                	// and its UAG is set.
                	if ((codSitAdm!=null) && (codSitAdm.equalsIgnoreCase("S"))){
                	    // Está de la segunda agencia y no ha pasado a ser
                	    // responsable de la demanda. Hay que dar de alta en responsabilidad de la oficina.
                	    infoDem.put("CAM_DEM_CAU_SIT_ACT","124");
                		// The cause date is reset only when the cause differed between the
                		// previous and the current demand.
                		if (!cauSitAdmAnt.equals(cauSitAdm)) {
                			infoDem.put("CAM_DEM_FEC_INI_CAU_SAD",fechaSisS);
                		}
                	    infoDem.put("CAM_DEM_UAG_CAP_SIT",codUag);
                	    infoDem.put("CAM_DEM_ENT_GES_CAP_SIT","");
                	}
			}
			
			// The "B" branch registers through realizarRegistroServicio, which also copies the
			// returned ERROR list into infoError.
			if (indicadorAltaBaja.equalsIgnoreCase("B")){
					 hReaSer=realizarRegistroServicio(oInfoProceso,infoError,oSesionUsuario,oSessionContext,infoDem,oInfoSerRec,CAOrigen,peticionSEPEe,null);
					 // A demand in "S" with cause "124" or "624" returns to "A" with today's
					 // dates, and then the automatic renewal is checked and applied.
					 if ((codSitAdm!=null) && (codSitAdm.equalsIgnoreCase("S")) && ((cauSitAdm.equalsIgnoreCase("124"))||(cauSitAdm.equalsIgnoreCase("624")))){
 	                    // Si estaba en nuestra responsabilidad es porque la otra agencia no es responsable,
                		// nos la pasamos con responsabilidad ahora que no estamos.
                		infoDem.put("CAM_DEM_COD_SIT_ACT","A");
                		infoDem.put("CAM_DEM_FEC_INI_SAD",fechaSisS);
                		infoDem.put("CAM_DEM_FEC_INI_CAU_SAD",fechaSisS);
                		infoDem.put("CAM_DEM_UAG_CAP_SIT",codUag);
                		infoDem.put("CAM_DEM_ENT_GES_CAP_SIT","");
                		// UtilesServidorDem compares the previous and the proposed demand to
                		// decide the renewal action and its planned date, and that answer is then
                		// applied.
                		UtilesServidorDem utilSerDem = new UtilesServidorDem();
	                    HashMap hCompRenAut=
	                    utilSerDem.comprobarRenovacionAutomatica(oInfoProceso,oSesionUsuario /* Usuario: */,
	                            infoDemAnt /* Anterior */,
	                            infoDem /* Propuesta */);
	                    String accionRenovacionP = (String)hCompRenAut.get("ACCION_RENOVACION");
	                    String fechaPrevistaRenovacionP = (String)hCompRenAut.get("FECHA_PREVISTA");
	                    int renAut=utilSerDem.renovacionAutomatica(oInfoProceso,oSesionUsuario,oSessionContext,
	                            infoDemAnt /* Anterior*/,infoDem /* Propuesta */,accionRenovacionP, fechaPrevistaRenovacionP,null);
	                    if (myLog.isDebugEnabled()){
				        	myLog.debug("renAut:"+renAut);
				    	}
				} 
				// Every current occupational-training entry is compared with every previous one.
				// Matching previous entries receive the end date and the larger of the two hour
				// counts. Example: 40 hours against a previous 30 give the previous entry 40.
				ArrayList aForOcu=((ArrayList)(infoDem.getFormacionOcupacional()));
	        	for (int i=0;i<aForOcu.size();i++){
	        		HashMap hForOcu=(HashMap)aForOcu.get(i);
	        		String indTipFor=(String)hForOcu.get("CAM_DEM_IND_TIP_FOR");
					String espFor=(String)hForOcu.get("CAM_DEM_ESP_FOR");
					String famPro=(String)hForOcu.get("CAM_DEM_FAM_PRO");
					String areCon=(String)hForOcu.get("CAM_DEM_ARE_CON");
					String fecFin=(String)hForOcu.get("CAM_DEM_FEC_FIN_FOR");
					String numHor=(String)hForOcu.get("CAM_DEM_HOR_FOR");
					ArrayList aForOcuAnt=((ArrayList)(infoDemAnt.getFormacionOcupacional()));
					for (int j=0;j<aForOcuAnt.size();j++){
						HashMap hForOcuAnt=(HashMap)aForOcuAnt.get(j);
						String indTipForAnt=(String)hForOcuAnt.get("CAM_DEM_IND_TIP_FOR");
						String espForAnt=(String)hForOcuAnt.get("CAM_DEM_ESP_FOR");
						String famProAnt=(String)hForOcuAnt.get("CAM_DEM_FAM_PRO");
						String areConAnt=(String)hForOcuAnt.get("CAM_DEM_ARE_CON");
						String numHorAnt=(String)hForOcuAnt.get("CAM_DEM_HOR_FOR");
						// Two nulls count as equal here, and non-null values are compared ignoring
						// case. The branch is taken only when all four fields count as equal, and only
						// that previous entry gets the end date and hours.
						if (!((((indTipForAnt==null) && (indTipFor!=null)) || ((indTipForAnt!=null) && (indTipFor==null)) || ((indTipForAnt!=null) && (indTipFor!=null) && (!indTipForAnt.equalsIgnoreCase(indTipFor)))) ||
							(((espForAnt==null) && (espFor!=null)) || ((espForAnt!=null) && (espFor==null)) || ((espForAnt!=null) && (espFor!=null) && (!espForAnt.equalsIgnoreCase(espFor)))) ||
							(((famProAnt==null) && (famPro!=null)) || ((famProAnt!=null) && (famPro==null)) || ((famProAnt!=null) && (famPro!=null) && (!famProAnt.equalsIgnoreCase(famPro)))) ||
							(((areConAnt==null) && (areCon!=null)) || ((areConAnt!=null) && (areCon==null)) || ((areConAnt!=null) && (areCon!=null) && (!areConAnt.equalsIgnoreCase(areCon)))))){
							hForOcuAnt.put("CAM_DEM_FEC_FIN_FOR",fecFin);
							
							// Both hour counts must parse as integers; a null or non-numeric value
							// throws out of the method.
							int iNumHor=Integer.parseInt(numHor);
							int iNumHorAnt=Integer.parseInt(numHorAnt);
							if (iNumHor>iNumHorAnt){
								hForOcuAnt.put("CAM_DEM_HOR_FOR",numHor);
							}
						}
					}
	        	}
		    }
		
		boolean comunicarSuspDmd = true; // Comunicacion de suspension
		boolean comunicarReac = true; // Comunicacion de reactivacion
		        
		if (myLog.isDebugEnabled()){
        	myLog.debug("Fin: repercutirInformacionET");
    	}
		return hReper;
	}
    
    /**
     * Este metodo carga el servicio en la demanda; delega en
     * solicitarAutoServDemanda(Object oInfo, boolean bOutBound, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem infoDem, InfoSerRec infoSerRec)
     * con bOutBound a true.
     * 
     * @param oInfoProceso información del proceso
     * @param oSesionUsuario beans de seguridad
     * @param oSessionContext contexto del bean
     * @param infoDem demanda deonde se carga el servicio
     * @param infoSerRec información del servicio pedido
     * @return HashMap
     * @throws Exception
     */
    public HashMap solicitarAutoServDemanda(InterfaceInfoProceso oInfoProceso,  
            InterfaceSesionUsuario oSesionUsuario, Object oSessionContext,
            InfoDem infoDem, InfoSerRec infoSerRec) throws Exception {
        return solicitarAutoServDemanda(oInfoProceso, true, oSesionUsuario, oSessionContext, infoDem, infoSerRec);
    }
    
   
    /**
     * Este metodo carga el servicio en la demanda, o actualiza el servicio ya existente
     * @param  oInfo objeto con información de proceso
     * @param  bOutBound flag para diferenciar si estamos en un batch o no
     * @param  oSesionUsuario beans de seguridad
     * @param  oSessionContext contexto del bean
     * @param  infoDem demanda deonde se carga el servicio
     * @param  infoSerRec información del servicio pedido
     * @return HashMap
     * @throws Exception
     */
    public HashMap solicitarAutoServDemanda(Object oInfo, boolean bOutBound,
                                            InterfaceSesionUsuario oSesionUsuario,
                                            Object oSessionContext, InfoDem infoDem,
                                            InfoSerRec infoSerRec) throws Exception {
        // Self-requests a service for the demand. An existing requested record of the same service
        // gets today's request date and a new expiry; otherwise a new requested record is
        // registered. RESULTADO is "Servicio cargado" or "Error", and outbound failures replace
        // the process errors with the informative message IRDEM0068.
        HashMap hHashRetorno = new HashMap();
        EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
        InfoError oInfoError = null;
        InterfaceInfoProceso oInfoProceso = null;
        InfoComunicaciones oInfoCom = null;
        String modulo = null;
        String proceso = null;
        InterfaceTV oTV = null;
        // Outbound calls read the module, process, error map and value table from the process.
        // Inbound calls use the session as the value table and report through InfoComunicaciones.
        if (bOutBound) {
            oInfoProceso = (InterfaceInfoProceso) oInfo;
            oInfoError = oInfoProceso.getMapaMsgErrores();
            modulo = oInfoProceso.getModulo();
            proceso = oInfoProceso.getProceso();
            oTV = oInfoProceso.getInterfaceTV();
        } else {
            oInfoCom = (InfoComunicaciones) oInfo;
            oTV = oSesionUsuario;
        }

        try {
            // The person identity fields are copied from the demand into the service record before
            // it is registered or used for lookups.
            infoSerRec.put("CAM_PFS_COD", infoDem.get("CAM_PFS_COD"));
            infoSerRec.put("CAM_PFS_TIP_DOC", infoDem.get("CAM_PFS_TIP_DOC"));
            infoSerRec.put("CAM_PFS_LET_DOC", infoDem.get("CAM_PFS_LET_DOC"));
            infoSerRec.put("CAM_PFS_NUM_DOC", infoDem.get("CAM_PFS_NUM_DOC"));
            // A demand in "B" only gets a notice: ERDEM0121 as an informative message, or
            // ERROR-DEMANDA-VALIDACION added once to the communication. The request still goes
            // ahead.
            if (infoDem.get("CAM_DEM_COD_SIT_ACT").toString().equalsIgnoreCase("B")) {
                if (bOutBound) {
                    oInfoProceso.getMapaMsgInformativos().addError("ERDEM0121");
                } else {
                if(!oInfoCom.getErrores().contains("ERROR-DEMANDA-VALIDACION"))
                    oInfoCom.addError("ERROR-DEMANDA-VALIDACION");
                }
            }
            //consultamos los servicios requeridos para ver si el servicio solicitado ya existe y si no es así añadirlo
            ArrayList aServiciosConsultados = new ArrayList();
            String tipoDocumento = (String)infoDem.get("CAM_PFS_TIP_DOC");
            String letraDocumento = (String)infoDem.get("CAM_PFS_LET_DOC");
            String numeroDocumento = (String)infoDem.get("CAM_PFS_NUM_DOC");
            // Stored services are queried by the document type, number and letter when all three
            // are present, and otherwise by the person code.
            if (tipoDocumento != null && letraDocumento != null && numeroDocumento != null)
            {
                aServiciosConsultados =
                    fachada.consultarServiciosRecibidos(tipoDocumento, numeroDocumento, 
                                                letraDocumento, oSesionUsuario, modulo, proceso);
            }else
            {
                HashMap param = new HashMap();
                param.put("CAM_PFS_COD",infoDem.get("CAM_PFS_COD"));
                aServiciosConsultados =
                    fachada.consultarServiciosRecibidos(param, oSesionUsuario, modulo, proceso);
            }

            //Se termina con error si algún servicio consultado trae errores
            List aErrores = null;
            // A stored service that carries errors stops the request.
            for (int i = 0; i < aServiciosConsultados.size(); i++) {
                aErrores =
                        ((InfoSerRec)aServiciosConsultados.get(i)).getErrores();
                if (!aErrores.isEmpty()) {
                    myLog.warn("Error en consultarServiciosRecibidos");
                    hHashRetorno.put("RESULTADO", "Error");
                    if (bOutBound) {
                        oInfoProceso.getMapaMsgErrores().clear();
                        oInfoProceso.getMapaMsgInformativos().addError("IRDEM0068");
                    }
                    return hHashRetorno;
                }
            }
            //FechaCaducidad
            String sFechaCaducidad = null;
            // The expiry is today plus DMD_CAD_SOL_SER days, at 23:59.
            String caducidadSolicitudServicios =
                oTV.getValor("DMD_CAD_SOL_SER");
            // Zero unless the parameter is set. A non-numeric value makes parseInt throw, which
            // ends in the catch below with RESULTADO "Error".
            int iCaducidadSolicitudServicios = 0;
            if (caducidadSolicitudServicios != null)
                iCaducidadSolicitudServicios =
                        Integer.parseInt(caducidadSolicitudServicios);
            if (iCaducidadSolicitudServicios > 0) {
                Fecha fechaCaducidad = new Fecha();
                fechaCaducidad.sumaDias(iCaducidadSolicitudServicios);
                fechaCaducidad.ponerHoraMinuto(23, 59);
                // The expiry moves forward one day at a time while the value table reports a
                // holiday or the day is not a working day. Example: 10 days from a Monday lands on
                // a Thursday; if that Thursday is a holiday, the expiry moves to Friday.
                while (oTV.esFestivo(fechaCaducidad.toString()) ||
                       !fechaCaducidad.esLaborable())
                    fechaCaducidad.sumaDias(1);
                sFechaCaducidad = fechaCaducidad.toString();
            }

            // Today's date as text. It becomes the request date and is also passed to the
            // existence check.
            Fecha fecReq = new Fecha();
            String sFecReq = fecReq.fechaAString();

            String codServicio =
                (String)infoSerRec.get("CAM_DEM_COD_SER");
            String fechaInicio =
                (String)infoSerRec.get("CAM_DEM_FEC_INI_SER");
            String viaFinanciacion =
                (String)infoSerRec.get("CAM_DEM_VIA_FIN_SER");
            String fechaFinPrevista =
                (String)infoSerRec.get("CAM_DEM_FEC_FIN_PRE");
            String codigoEG =
                (String)infoSerRec.get("CAM_DEM_ENT_GES_SER");
            String resultado = (String)infoSerRec.get("CAM_DEM_RES");
            String especialidad =
                (String)infoSerRec.get("CAM_DEM_ESP");
            String familiaProfesional =
                (String)infoSerRec.get("CAM_DEM_FAM_PRO_SER");
            String areaConocimientos =
                (String)infoSerRec.get("CAM_DEM_ARE_CON_SER");

            // servicioRequeridoExiste matches by code, a valid expiry, the start date and the
            // training fields.
            int posSer =
                servicioRequeridoExiste(aServiciosConsultados, codServicio,
                                        sFecReq, fechaInicio,
                                        especialidad,
                                        familiaProfesional,
                                        areaConocimientos);

            // New requested service: request date today, the computed expiry, then the non-managed
            // registration. RESULTADO 1 from that registration is a failure.
            if (posSer == -1) {
                //realizar la carga del servicio
                infoSerRec.put("CAM_DEM_FEC_REQ", sFecReq);
                infoSerRec.put("CAM_DEM_FEC_CAD_SER",
                               sFechaCaducidad);
                HashMap resRegSer =
                    this.realizarRegistroServicioNoGestor(oInfo, bOutBound, oInfoError, oSesionUsuario,
                                                           oSessionContext, infoDem, infoSerRec, null,false,null);

                // The registration result must hold an Integer under RESULTADO; any other type
                // fails the cast and ends in the catch.
                int res = ((Integer)resRegSer.get("RESULTADO")).intValue();
                if (res == 1) {
                    if (bOutBound) {
                        oInfoProceso.getMapaMsgErrores().clear();
                        oInfoProceso.getMapaMsgInformativos().addError("IRDEM0068");
                    }
                    hHashRetorno.put("RESULTADO", "Error");
                    return hHashRetorno;
                }
            } else {
                //modificar infoSerRec pasada y hacer la modificación
                InfoSerRec infoSerRecNew = (InfoSerRec)aServiciosConsultados.get(posSer);

                // Existing request: only the request date, the expiry and the requester are
                // refreshed, and the record is updated with action type "14".
                infoSerRecNew.put("CAM_DEM_FEC_REQ", sFecReq);
                infoSerRecNew.put("CAM_DEM_FEC_CAD_SER", sFechaCaducidad);
                infoSerRecNew.put("CAM_DEM_GES_SOL", infoSerRec.get("CAM_DEM_GES_SOL"));

                //TODO: hay que ver cual solicitaremos
                infoSerRecNew =
                        fachada.modificarServiciosRecibidos(infoSerRecNew,
                                                                        "14",
                                                                        oSesionUsuario);

                // Errors from the update end the request with RESULTADO "Error".
                if (!infoSerRecNew.getErrores().isEmpty()) {
                    hHashRetorno.put("RESULTADO", "Error");
                    if (bOutBound) {
                        oInfoProceso.getMapaMsgErrores().clear();
                        oInfoProceso.getMapaMsgInformativos().addError("IRDEM0068");
                    }
                    return hHashRetorno;
                }
            }
        } catch (Exception e) {
            myLog.error("solicitarAutoServDemanda(Object oInfo, boolean bOutBound, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem infoDem, InfoSerRec infoSerRec)."+
                        " Excepción."+
                        "\n infoDem:"+infoDem+
                        "\n infoSerRec:"+infoSerRec,e);
            // Any exception ends in RESULTADO "Error"; outbound callers see IRDEM0068 instead of
            // the original errors.
            if (bOutBound) {
                oInfoProceso.getMapaMsgErrores().clear();
                oInfoProceso.getMapaMsgInformativos().addError("IRDEM0068");
            }
            hHashRetorno.put("RESULTADO", "Error");
            return hHashRetorno;

        } finally {
            if (fachada != null) {
                fachada.remove();
            }
        }
        hHashRetorno.put("RESULTADO", "Servicio cargado");
        return hHashRetorno;
    }
    


	
	
	/**
	 * Puts the demand into suspension because of a course service. It works on a copy,
	 * oInfoDemNue, and passes both the original and the copy to cambiarSituacionAdministrativa. It
	 * returns the copy on success, the unchanged original when nothing applies or the demand is
	 * not eligible, and null when the change fails or an exception occurs.
	 */
	public InfoDem suspensionAutomaticaAsistenciaCurso(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, 
			Object oSessionContext, InfoDem oInfoDem, InfoSerRec oInfoSerRec) {
		
		if  (myLog.isDebugEnabled())  myLog.debug("Inicio: " +"suspensionAutomaticaAsistenciaCurso");
		
		InfoError oInfoError = null;
		InterfaceTV oTV = null;
		boolean isInfoProcesoNull = false;
		
		// Inbound callers pass no process, so one is built from the session to provide the error
		// map and the value tables; the finally block drops the local reference.
		if (oInfoProceso==null) {
			oInfoProceso =  new InfoProceso(oSesionUsuario);
			isInfoProcesoNull = true;
		}

		oInfoError = oInfoProceso.getMapaMsgErrores();
		oTV = oInfoProceso.getInterfaceTV();
		
		InfoDem oInfoDemNue = new InfoDem();
        // The stored suspension end is read before the copy is made, so it can be compared with
        // the new one.
        String fechaFinSuspAnt =  oInfoDem != null ? (String) oInfoDem.get("CAM_DEM_FEC_FIN_SUS") : null;

        if (oInfoDem != null) oInfoDemNue.putAll(oInfoDem);
        
        if (myLog.isDebugEnabled()) myLog.debug("InfoDem - suspensionAutomaticaAsistenciaCurso" +oInfoDemNue);
        if (myLog.isDebugEnabled()) myLog.debug("InfoSerRec - suspensionAutomaticaAsistenciaCurso" +oInfoSerRec);
		
		try {
            	if (oInfoDem==null || !oInfoDem.getExiste()) {
                myLog.warn("InfoDem vacio");
                oInfoError.addError("ERDEM0081");
                return oInfoDem;
            }

        	// La demanda debe estar en una Situacion Administrativa o bien de alta o bien de suspension
        	Object situacionAdm = oInfoDem.get("CAM_DEM_COD_SIT_ACT");
        	if  (myLog.isDebugEnabled()) myLog.debug("situacionAdm" +situacionAdm);
        	// Only demands in "S" or "A" can be suspended; others get ERDEM0379.
        	if (situacionAdm==null || (!(situacionAdm.equals("S")) && !(situacionAdm.equals("A")))) {
        		myLog.warn("Situacion administrativa no suspension ni alta"); 
        		oInfoError.addError("ERDEM0379");
            	return oInfoDem;
            }
        	
        	// System date from UtilesServidorReglas, used to keep the suspension end from lying in
        	// the past.
        	Fecha fechaActual =  UtilesServidorReglas.getFechaSistema ();

        	// Si la demanda no es del Ca no modificara ningun dato de la demanda	
        	UtilesDem oUtilesDem = new UtilesDem();
        	boolean insCA = oUtilesDem.esDemandaInscritaEnCA(oInfoDem, oSesionUsuario);
        	
        	// Demands not inscribed in this community are returned unchanged, without an error.
        	if (!insCA) return oInfoDem;
        	
        	oInfoDemNue.put("CAM_DEM_COD_SIT_ACT", "S"); //situacion admin.
        	
        	// Si la demanda no estaba ya en suspension, la fecha de entrada
        	// en la situacion administrativa es la fecha sistema
        	
        	if  (!situacionAdm.equals("S")) {
        		// The situation entry date is set only when the demand was not already suspended.
        		oInfoDemNue.put("CAM_DEM_FEC_INI_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha de entrada en situacion admin.
        	}

        	String sServicio = (String) oInfoSerRec.get("CAM_DEM_COD_SER");
        	// The cause comes from the session's SERVICIO-CAUSITDE table for the service code;
        	// without one the demand keeps its current cause.
        	String causa = oSesionUsuario.getElemento("SERVICIO-CAUSITDE", sServicio, null); //nueva causa de situacion

        	if (causa != null) oInfoDemNue.put("CAM_DEM_CAU_SIT_ACT", causa); //nueva causa de situacion

        	oInfoDemNue.put("CAM_DEM_FEC_INI_CAU_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha entrada en la causa de situacion admin.
        	// The cause's reference date is the service start date.
        	oInfoDemNue.put("CAM_DEM_FEC_REA_CAU_SAD", (String) oInfoSerRec.get("CAM_DEM_FEC_INI_SER"));

        	// The suspension end follows from the cause and the service's planned end and end
        	// dates. An end that already lies in the past leaves the demand unchanged.
        	String fechaFinSuspAct = UtilesDem.calculoFechaFinSuspension_Servicio(oSesionUsuario, sServicio, (String)oInfoDemNue.get("CAM_DEM_CAU_SIT_ACT"), (String)oInfoSerRec.get("CAM_DEM_FEC_FIN_PRE"), (String)oInfoSerRec.get("CAM_DEM_FEC_FIN_SER"));
        	if (fechaFinSuspAct!=null && new Fecha(fechaFinSuspAct).comparaFechas(new Fecha(), false)<0) {
        		return oInfoDem;
        	}
        	// CAUSITDE-VALMAXSU caps the suspension at that many days after the service start.
        	// Example: start 01/03 with a maximum of 30 caps a computed end of 15/04 at 31/03.
        	String periodoMax = oTV.getElemento("CAUSITDE-VALMAXSU" , causa , null);
			if (periodoMax!=null) {
				int tmpPeriodo = Integer.parseInt(periodoMax);
	        	Fecha fechaAux = new Fecha((String)oInfoDemNue.get("CAM_DEM_FEC_REA_CAU_SAD"));
	        	fechaAux.sumaDias(tmpPeriodo);
	        	if ((new Fecha(fechaFinSuspAct)).comparaFechas(fechaAux, false)>0) fechaFinSuspAct = fechaAux.fechaAString();
			}
        	Fecha fFechaFinSusp = new Fecha(fechaFinSuspAct);
        	// An end date earlier than today is moved to today.
        	if (fFechaFinSusp.comparaFechas(fechaActual, false) < 0) {
        		fechaFinSuspAct = fechaActual.fechaAString();
        	}
        	
        	boolean noEmetreDarde = false;
    		// For a demand that is already suspended, an earlier new end leaves everything
    		// unchanged. An equal end still updates the demand but suppresses a second DARDE.
    		if (situacionAdm.equals("S")) {
    			Fecha fechaSuspAnt = new Fecha(fechaFinSuspAnt);
    			Fecha fechaSuspAct = new Fecha(fechaFinSuspAct);
    			// Si la nueva fecha de fin de suspensión es anterior a al que el dem ya tiene, no haremos nada
    			// this = fecha antigua, f = fecha nueva
    			// Devuelve: 1 si this >  f | Devuelve: 0 si this == f | Devuelve: -1 si this < f
    			if (fechaSuspAnt.comparaFechas(fechaSuspAct) > 0) {
    				if  (myLog.isDebugEnabled()) myLog.debug("la nueva fecha de fin de suspensión es menor que la que tiene la demanda - no modificamos su sit.administrativa");
                	return oInfoDem;
    			}
    			//Si la demanda ya disponía de una suspensión hasta el mismo día que la nueva comprobaremos no se emite un darde duplicado.
    			noEmetreDarde= new Fecha(fechaFinSuspAnt).comparaFechas(new Fecha(fechaFinSuspAct)) == 0;
    		}
	        	
	        oInfoDemNue.put("CAM_DEM_FEC_FIN_SUS", fechaFinSuspAct);
	        
	        // The capturing UAG and entity id come from the session, and the origin community is
	        // cleared.
	        Object codUag = oSesionUsuario.getCodigoUAGEntidadGestora();
	        oInfoDemNue.put("CAM_DEM_UAG_CAP_SIT", codUag);
	        Object idEtg = oSesionUsuario.getIdEntidadGestora();
	        oInfoDemNue.put("CAM_DEM_ID_ENT_GES_CAP_SIT" , idEtg);	        
	        oInfoDemNue.put("CAM_DEM_CA_ORI", null);
	        
	        if  (myLog.isDebugEnabled()) myLog.debug("InfoDem - antes de cambiarSituacionAdministrativa" +oInfoDemNue);
	        // Result codes 1 to 4 are failures, reported as ERDEM0182 with null returned; any
	        // other value is success.
	        int resultado= new UtilesServidorDem().cambiarSituacionAdministrativa(oInfoProceso, oSesionUsuario, oSessionContext, oInfoDem, oInfoDemNue);
	    	switch (resultado) {
        	case 1:
        		myLog.warn("Cambiar Situacion Administrativa - Datos no validos");
                oInfoError.addError("ERDEM0182");
                return null;
    		case 2:
    			myLog.warn("Cambiar Situacion Administrativa - Error de recuperacion de demanda");
    			oInfoError.addError("ERDEM0182");
       			return null;
    		case 3:
    			myLog.warn("Cambiar Situacion Administrativa - Error de Sistema");
    			oInfoError.addError("ERDEM0182");
       			return null;
    		case 4:
    			myLog.warn("Cambiar Situacion Administrativa - Error de renovacion automatica");
    			oInfoError.addError("ERDEM0182");
       			return null;
        	default:
        		myLog.warn("Cambiar Situacion Administrativa - Exito");
        		// On success, emitirDardeInicioCurso queues the DARDE decision in the process
        		// data.
        		emitirDardeInicioCurso (oInfoProceso, (String)oInfoDemNue.get("CAM_PFS_COD"), (String)oInfoDemNue.get("CAM_DEM_CAU_SIT_ACT"), noEmetreDarde);

        		if  (myLog.isDebugEnabled()) myLog.debug("Fin: " +"suspensionAutomaticaAsistenciaCurso");	        		
        		return oInfoDemNue;
				
	    	}
	        
		}
		catch(Exception e) {
			myLog.error("suspensionAutomaticaAsistenciaCurso(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem oInfoDem, InfoSerRec oInfoSerRec). Excepción.\n oInfoDem:" +oInfoDem +"\n oInfoSerRec:" +oInfoSerRec, e);
			// Exceptions record ERDEM0002, mark the transaction for rollback when a context
			// exists, and return null.
			oInfoError.addError("ERDEM0002");
        	if (oSessionContext!=null) new UtilesServidorDem().marcaParaRollback(oSessionContext, oInfoError);
        	return null;
        } finally{
        	// Only the local reference is cleared; the process object built above is not handed
        	// back to the caller.
        	if (isInfoProcesoNull) oInfoProceso = null;
        }	
		
	}
	
	/**
	 * Emitir darde inicio curso
	 * @param perCod cod de la persona
	 * @param cauSitAct causa de la situación administrativa actual 
	 */
	private void emitirDardeInicioCurso(InterfaceInfoProceso oInfoProceso, String perCod, String cauSitAct, boolean noEmetreDarde) {
		if  (myLog.isDebugEnabled()) myLog.debug("emitirDardeInicioCurso");

		// darde stays false when emission is suppressed. Otherwise CAUSITDE-RECDEFSU for the cause
		// decides: "N" gives true, any other value defers to the parameter DMD_DAR_AUT_SUS_CAM_SIT
		// (where "S" gives true), and a missing entry gives false.
		boolean darde = false;
		if(!noEmetreDarde) {
			//Vemos si emitir DARDE o no
			//Hay que ver si la causa de la situación administrativa (causitde) tiene marcado el reactivar  al Finalizar suspensión (CAUSITDE-RECDEFSU)
			InterfaceTV iTV = oInfoProceso.getInterfaceTV();
			String reactFinSusp = iTV.getElemento("CAUSITDE-RECDEFSU", cauSitAct, null);
			if  (myLog.isDebugEnabled()) myLog.debug("reactFinSusp" +reactFinSusp);
			if (reactFinSusp != null) {
				if (reactFinSusp.equalsIgnoreCase("N")){
					//emitiré DARDE "de forma automática"
					darde = true;
				}else{
					//No emitiré DARDE "de forma automática"
					//Comprobaré el parámetro  DMD_DAR_AUT_SUS_CAM_SIT
					String parEmiDar = iTV.getValor("DMD_DAR_AUT_SUS_CAM_SIT");
					if  (myLog.isDebugEnabled()) myLog.debug("parEmiDar" +parEmiDar);
					if (parEmiDar != null && parEmiDar.equalsIgnoreCase("S")){
						darde = true;	
					}
				}
			}
		}
		
		//guardaré en el objeto InfoProceso para emitir el DARDE en el commit al salir del servicio	
		HashMap hEmitirDarde = new HashMap();
		// An entry is queued even when darde is false, so each call leaves one entry with the
		// person code and the decision.
		hEmitirDarde.put("CAM_PFS_COD", perCod);
		hEmitirDarde.put("darde", new Boolean(darde));

		// Process data slot 0 holds the queue under aEmitirDarde. A missing or empty queue is
		// replaced by a deep-cloned one-element list, and the map is stored back with addDatos.
		HashMap hDatos = (HashMap)oInfoProceso.getDatos(0);
		ArrayList aEmitirDarde = (ArrayList)hDatos.get("aEmitirDarde");
		if (aEmitirDarde!=null && !aEmitirDarde.isEmpty()) {
			aEmitirDarde.add(hEmitirDarde);
		}else{
			ArrayList aEmitirDardeAux = new ArrayList();
			aEmitirDardeAux.add(hEmitirDarde);
			aEmitirDarde = (ArrayList)DeepClone.clone(aEmitirDardeAux);		
		}
		
		hDatos.put("aEmitirDarde", aEmitirDarde);		
		oInfoProceso.addDatos(hDatos);
	}
	
	
	/**
	 * Tratando de automatizar el cambio de situacion administrativa a activa, necesito guardar
	 * la fecha de fin del servicio como Fecha del realizar el curso/ asisitir a la jornada
	 */
	public InfoDem cambioSitAdmAutomaticaFinCurso(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, 
			Object oSessionContext, InfoDem oInfoDem, InfoSerRec oInfoSerRec) {
		
		if  (myLog.isDebugEnabled()) myLog.debug("Inicio: " +"cambioSitAdmAutomaticaFinCurso");
		
		// Updates the demand's situation when a course service ends. The error map is taken before
		// any check, so oInfoProceso must not be null. On success, and whenever nothing needs
		// changing, the original oInfoDem is returned; failures return null.
		InfoError oInfoError = oInfoProceso.getMapaMsgErrores();
		InfoDem oInfoDemNue = new InfoDem();

		if (oInfoDem != null) oInfoDemNue.putAll(oInfoDem);
        
		// Becomes true only in the branches that prepared a new situation; otherwise the demand is
		// left untouched.
		boolean ejecutarCambioSituacion = false; 
			
		try {
            	if (oInfoDem==null || !oInfoDem.getExiste()) {
                myLog.warn("InfoDem vacio");
                oInfoError.addError("ERDEM0081");
                return oInfoDem;
            }

        	// La demanda debe estar en suspension
        	Object situacionAdm = oInfoDem.get("CAM_DEM_COD_SIT_ACT");
        	if  (myLog.isDebugEnabled()) myLog.debug("situacionAdm" +situacionAdm);
        	// Only a suspended demand is handled; other situations get ERDEM0298.
        	if (situacionAdm==null || !situacionAdm.equals("S")) {
        		myLog.warn("Situacion administrativa no suspension"); 
        		oInfoError.addError("ERDEM0298");
            	return oInfoDem;
            }
        	
        	//causa actual
        	Object causa = oInfoDem.get("CAM_DEM_CAU_SIT_ACT");
        	
        	// Si la demanda no es del Ca no modificara ningun dato de la demanda	
        	UtilesDem oUtilesDem = new UtilesDem();
        	boolean insCA = oUtilesDem.esDemandaInscritaEnCA(oInfoDem, oSesionUsuario);
        	
        	// Demands not inscribed in this community are returned unchanged.
        	if (!insCA) {
        		myLog.warn("No inscrita en CA");
        		return oInfoDem;
        	}
        	if  (myLog.isDebugEnabled()) myLog.debug("Inscrita en CA");
        	
        	InterfaceTV oTV = oInfoProceso.getInterfaceTV();

        	//Comprobamos si tiene algún otro servicio de suspensión automática pendiente de realizar
        	boolean hayMasServiciosSuspAuto = false;
        	InfoSerRec iSerNuevaSusp = null; 
        	// Another automatic-suspension service of the demand that is in course and has already
        	// started can keep the suspension in place.
        	if (existeixServeiSuspensioAutomVigent((String) oInfoSerRec.get("CAM_DEM_IDE_SER"), oInfoDem, oSesionUsuario, oInfoProceso)) {
            	if  (myLog.isDebugEnabled()) myLog.debug("Si que existe otro servicio vigente de suspension automatica. Veamos su fecha fin_susp.");

            	//buscamos el otro servicio que vamos a dejar la demanda en suspensión
    			myLog.debug("buscamos el otro servicio que dejará la demanda suspendida ");
    			// The other service is looked up here, and the branch further down reuses it.
    			iSerNuevaSusp = properServeiSuspensioAutomVigent((String) oInfoSerRec.get("CAM_DEM_IDE_SER"), oInfoDem, oSesionUsuario, oInfoProceso);
        		
    			if(iSerNuevaSusp != null){
    				myLog.debug("servicio encontrado: " +iSerNuevaSusp);
    				//solo cuenta si su fecha fin de suspension es posterior a la actual
    				Fecha fecAct = new Fecha();
    	            String sDataFiSuspensioProperServei = (String) iSerNuevaSusp.get("CAM_DEM_FEC_FIN_SUS");

    	            // Only a suspension end after today keeps the demand suspended.
    	            if  (new Fecha(sDataFiSuspensioProperServei).comparaFechas(fecAct, false) > 0) {
    	            	hayMasServiciosSuspAuto = true;
    	            }
    			}
			}

        	// With no other such service: if the current cause reactivates at the end of the
        	// suspension, the demand returns to "A" with cause "707"; otherwise it stays in "S"
        	// with the inverse cause. In both cases the service end date becomes the cause
        	// reference date.
        	if (!hayMasServiciosSuspAuto) {
				if  (myLog.isDebugEnabled()) myLog.debug("No existe otro servicio vigente de suspension automatica");
				// Viendo si la causa es una causa de una renovacion activa   
				if (oUtilesDem.esRenovacionFinSuspension(oTV, (String) causa)) {
					if  (myLog.isDebugEnabled()) myLog.debug("Si es Renovacion de Fin de Suspension");
					
					oInfoDemNue.put("CAM_DEM_COD_SIT_ACT", "A"); //situacion admin.
					
					oInfoDemNue.put("CAM_DEM_FEC_INI_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha de entrada en situacion admin.
					oInfoDemNue.put("CAM_DEM_CAU_SIT_ACT", "707"); //nueva causa de situacion for servicio automatico
					oInfoDemNue.put("CAM_DEM_FEC_INI_CAU_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha entrada en la causa de situacion admin.
					
					//La fecha a guardar debe ser la fecha fin
					String fechaFin = (String) oInfoSerRec.get("CAM_DEM_FEC_FIN_SER");
					oInfoDemNue.put("CAM_DEM_FEC_REA_CAU_SAD",  fechaFin);
					
		            Object codUag = oSesionUsuario.getCodigoUAGEntidadGestora();
			        oInfoDemNue.put("CAM_DEM_UAG_CAP_SIT", codUag);
			        
			        Object codEtg = oSesionUsuario.getCodigoEntidadGestora();
			        oInfoDemNue.put("CAM_DEM_ENT_GES_CAP_SIT" , codEtg);
				    oInfoDemNue.put("CAM_DEM_CA_ORI", null);
			        
			        ejecutarCambioSituacion = true;
				}
				else {
					if  (myLog.isDebugEnabled()) myLog.debug("No es Renovacion de Fin de Suspension");

					
					// Se deja en suspension por la inversa de la causa-servicio
					
					oInfoDemNue.put("CAM_DEM_COD_SIT_ACT", "S"); //situacion admin.
					// The situation entry date is kept, since the demand stays in "S".
					oInfoDemNue.put("CAM_DEM_FEC_INI_SAD", oInfoDem.get("CAM_DEM_FEC_INI_SAD")); //fecha de entrada en situacion admin.
					oInfoDemNue.put("CAM_DEM_FEC_INI_CAU_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha entrada en la causa de situacion admin.
					
					//La fecha a guardar debe ser la fecha fin
					String fechaFin = (String) oInfoSerRec.get("CAM_DEM_FEC_FIN_SER");
					oInfoDemNue.put("CAM_DEM_FEC_REA_CAU_SAD",  fechaFin);
					
					// UtilesDem.invierteCausa_Parametrizada derives the new cause from the current
					// one and the session.
					oInfoDemNue.put("CAM_DEM_CAU_SIT_ACT", UtilesDem.invierteCausa_Parametrizada((String) causa, oSesionUsuario));
		            Object codUag = oSesionUsuario.getCodigoUAGEntidadGestora();
			        oInfoDemNue.put("CAM_DEM_UAG_CAP_SIT", codUag);
			        Object idEtg = oSesionUsuario.getIdEntidadGestora();
			        oInfoDemNue.put("CAM_DEM_ID_ENT_GES_CAP_SIT" , idEtg);
				    oInfoDemNue.put("CAM_DEM_CA_ORI", null);
			        
			        ejecutarCambioSituacion = true;
				}
		            
			}else{
				// With another service still suspending: if the service code and the current cause
				// enable an update, the demand takes that service's cause, start date and
				// suspension end; otherwise nothing changes.
				if  (myLog.isDebugEnabled()) myLog.debug("Si que existe otro servicio vigente de suspension automatica");
            //encontramos primero si hay que cambiar la situacion administrativa o no
				//es decir si en causasitde tiene activado el check de actualzar la situacion administrotiva tras realizar el servicio
            if (oUtilesDem.esCausa_ServicioSuspAuto((String) oInfoSerRec.get("CAM_DEM_COD_SER"), (String) causa, oTV)) {
            	
    			myLog.debug("buscamos el otro servicio que dejará la demanda suspendida ");
            	
    			if(iSerNuevaSusp != null){
    				myLog.debug("servicio encontrado: " +iSerNuevaSusp);
    				//rellenar los datos que variarán con respecto a estos servicio nuevo
    				oInfoDemNue.put("CAM_DEM_COD_SIT_ACT", "S"); //situacion admin.
    				// CAM_SER_CAU_SIT and CAM_DEM_FEC_FIN_SUS were written into that record by
    				// properServeiSuspensioAutomVigent.
    				oInfoDemNue.put("CAM_DEM_CAU_SIT_ACT", iSerNuevaSusp.get("CAM_SER_CAU_SIT"));
    				
    				if(!situacionAdm.equals("S")){
    					oInfoDemNue.put("CAM_DEM_FEC_INI_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha de entrada en situacion admin.
    				}
    				
    				oInfoDemNue.put("CAM_DEM_FEC_INI_CAU_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha entrada en la causa de situacion admin.
    				oInfoDemNue.put("CAM_DEM_FEC_REA_CAU_SAD", (String) iSerNuevaSusp.get("CAM_DEM_FEC_INI_SER"));
    				oInfoDemNue.put("CAM_DEM_FEC_FIN_SUS", (String) iSerNuevaSusp.get("CAM_DEM_FEC_FIN_SUS"));
    				
    				Object codUag = oSesionUsuario.getCodigoUAGEntidadGestora();
    				oInfoDemNue.put("CAM_DEM_UAG_CAP_SIT", codUag);
    				Object idEtg = oSesionUsuario.getIdEntidadGestora();
    				oInfoDemNue.put("CAM_DEM_ID_ENT_GES_CAP_SIT" , idEtg);
    				oInfoDemNue.put("CAM_DEM_CA_ORI", null);
    				
    				ejecutarCambioSituacion = true;
    			}else{
					myLog.debug("ningun servicio encontrado: ");
					ejecutarCambioSituacion = false;
    			}	
    			
            }else{//Dejamos la demanda con los mismos datos que tenia
            	ejecutarCambioSituacion = false;
            }
        }	        
	        
            if (ejecutarCambioSituacion){
            	// Result codes 1 to 4 are failures, reported as ERDEM0182 with null returned; any
            	// other value continues.
            	int resultado = new UtilesServidorDem().cambiarSituacionAdministrativa(oInfoProceso, oSesionUsuario, oSessionContext, oInfoDem, oInfoDemNue);
            	if  (myLog.isDebugEnabled()) myLog.debug("Resultado de cambiarSituacionAdministrativa:" +resultado);
            	switch (resultado) {
            	case 1:
            		myLog.warn("Cambiar Situacion Administrativa - Datos no validos");
            		oInfoError.addError("ERDEM0182");
            		return null;
            	case 2:
            		myLog.warn("Cambiar Situacion Administrativa - Error de recuperacion de demanda");
            		oInfoError.addError("ERDEM0182");
            		return null;
            	case 3:
            		myLog.warn("Cambiar Situacion Administrativa - Error de Sistema");
            		oInfoError.addError("ERDEM0182");
            		return null;
            	case 4:
            		myLog.warn("Cambiar Situacion Administrativa - Error de renovacion automatica");
            		oInfoError.addError("ERDEM0182");
            		return null;
            	default:
            		myLog.warn("Cambiar Situacion Administrativa - Exito");	
            		break;
            	}
			}
            
            if  (myLog.isDebugEnabled()) myLog.debug("Emisión de DARDE desde servidor");
            
			if  (myLog.isDebugEnabled()) myLog.debug("Fin: " +"cambioSitAdmAutomaticaFinCurso");	        		
			return oInfoDem;
			
		}
		catch(Exception e) {
			myLog.error("cambioSitAdmAutomaticaFinCurso(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem oInfoDem, InfoSerRec oInfoSerRec). Excepción.\n oInfoDem:" +oInfoDem +"\n oInfoSerRec:" +oInfoSerRec, e);
			oInfoError.addError("ERDEM0002");
        	if (oSessionContext!=null) new UtilesServidorDem().marcaParaRollback(oSessionContext, oInfoError);
        	return null;
        }	
		
	}
	




/**
 * Cerca un servei de formació que estigui al estat vigent, és a dir, que tingui una data incicial
 * i data final però sense data ofrecida ni requerida
 */
private boolean existeixServeiDeFormacioVigent(String idServei, InfoDem infoDem, InterfaceSesionUsuario oSesionUsuario, InterfaceInfoProceso oInfoProceso) throws Exception {

    // Recuperar el modulo y proceso del InterfaceInfoProceso
    String modulo = oInfoProceso.getModulo();
    String proceso = oInfoProceso.getProceso();

    // Returns true when any other service of the demand with an automatic-suspension code is in
    // course (phase "2") today. The service identified by idServei is skipped.
    EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();

    // Cerca el servei en curs de formació en aquella demanda
    ArrayList totsServeis = fachada.consultarServiciosRecibidos(infoDem, oSesionUsuario, modulo, proceso);

    String dataAct = new Fecha().fechaAString();

    for (int i = 0; i < totsServeis.size(); i++) {
        InfoSerRec act = (InfoSerRec) totsServeis.get(i);
        // The service being processed is excluded by identifier, so it never counts as its own
        // rival.
        if (!idServei.equals(act.get("CAM_DEM_IDE_SER")) // no es comprova amb si mateix
                && (UtilesDem.esServicioSuspAuto((String) act.get("CAM_DEM_COD_SER"), oSesionUsuario))) {
            String dataIni = (String) act.get("CAM_DEM_FEC_INI_SER");
            String dataFi = (String) act.get("CAM_DEM_FEC_FIN_SER");
            String dataOfe = (String) act.get("CAM_DEM_FEC_FIN_SER");
            String dataReq = (String) act.get("CAM_DEM_FEC_FIN_SER");
            // Obtenim la fase del servei evaluat
            if (InfoSerRec.obtenerFaseServicio(dataIni, dataFi, dataOfe, dataReq, dataAct).equals("2"))
                return true; // Si troba un servei que estigui en estat vigent el retorna sense seguir recorrent el vector
        }
    }

    return false;
}

/**
 * Cerca un servei de formació que estigui al estat vigent, és a dir, que tingui una data incicial
 * i data final però sense data ofrecida ni requerida i que produeixi una suspensió de la prestació
 * que vingui indicada en l'iniDate
 */
private boolean existeixServeiSuspensioAutomVigent(String idServei, InfoDem infoDem,
                                 InterfaceSesionUsuario oSesionUsuario, InterfaceInfoProceso oInfoProceso) throws Exception {

    // Recuperar el modulo y proceso del InterfaceInfoProceso
    String modulo = oInfoProceso.getModulo();
    String proceso = oInfoProceso.getProceso();

    // Same scan, but the in-course service must also have started: today must be on or after its
    // start date. The first hit returns true.
    EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();

    // Cerca el servei en curs de formació en aquella demanda
    ArrayList totsServeis = fachada.consultarServiciosRecibidos(infoDem, oSesionUsuario, modulo, proceso);

    Fecha fecAct = new Fecha(); // data actual
    String dataAct = fecAct.fechaAString();

    for (int i = 0; i < totsServeis.size(); i++) {

        InfoSerRec act = (InfoSerRec) totsServeis.get(i);

        if (!idServei.equals(act.get("CAM_DEM_IDE_SER")) // no es comprova amb si mateix
                && (UtilesDem.esServicioSuspAuto((String) act.get("CAM_DEM_COD_SER"), oSesionUsuario))) {

            String dataIni = (String) act.get("CAM_DEM_FEC_INI_SER");
            String dataFi = (String) act.get("CAM_DEM_FEC_FIN_SER");
            String dataOfe = (String) act.get("CAM_DEM_FEC_FIN_SER");
            String dataReq = (String) act.get("CAM_DEM_FEC_FIN_SER");
            // Obtenim la fase del servei evaluat
            if (InfoSerRec.obtenerFaseServicio(dataIni, dataFi, dataOfe, dataReq, dataAct).equals("2")) {
                // The start date of the candidate, compared with today.
                Fecha fecIni = new Fecha(dataIni); // data d'inici del servei actual
                // si la data de hui és major o igual a la d'inici del servei
                if (fecAct != null && fecIni != null && fecAct.comparaFechas(fecIni, false) >= 0)
                    return true; // Si troba un servei que estigui en estat vigent el retorna sense seguir recorrent el vector
            }
        }
    }

    return false;
}

/**
 * Cerca un servei de formació que estigui al estat vigent, és a dir, que tingui una data d'inici
 * i final state però sense data ofrecida ni data requerida i que produeixi una suspensió de prestació
 * que vingui indicada en l'iniDate. Si n'hi ha mes d'un, escull el que tinga la data mes avançada
 * de final de suspensió.
 */
private InfoSerRec properServeiSuspensioAutomVigent(String idServei, InfoDem infoDem,
                                 InterfaceSesionUsuario oSesionUsuario, InterfaceInfoProceso oInfoProceso) throws Exception {

    try {

        if (this.myLog.isDebugEnabled())
            this.myLog.debug("Inicio: properServeiSuspensioAutomVigent");

        // Collects the other in-course, already started automatic-suspension services that have a
        // cause, computes each one's suspension end, and returns the first after sorting.
        // Exceptions are logged and give null, and so does an empty result.
        ArrayList alServicios = new ArrayList();

        // Recuperar el modulo y proceso del InterfaceInfoProceso
        String modulo = oInfoProceso.getModulo();
        String proceso = oInfoProceso.getProceso();

        EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();

        // Cerca el servei en curs de formació en aquella demanda
        ArrayList totsServeis = fachada.consultarServiciosRecibidos(infoDem, oSesionUsuario, modulo, proceso);

        Fecha fecAct = new Fecha(); // data actual
        String dataAct = fecAct.fechaAString();

        for (int i = 0; i < totsServeis.size(); i++) {

            InfoSerRec infoSer_i = (InfoSerRec) totsServeis.get(i);
            String codSer_i = (String) infoSer_i.get("CAM_DEM_COD_SER");

            if (this.myLog.isDebugEnabled())
                this.myLog.debug(" properServeiSuspensioAutomVigent, i="+i+"servicio="+codSer_i);

            if (!idServei.equals(infoSer_i.get("CAM_DEM_IDE_SER")) // no es comprova amb si mateix
                    && (UtilesDem.esServicioSuspAuto(codSer_i, oSesionUsuario))) {

                String dataIni = (String) infoSer_i.get("CAM_DEM_FEC_INI_SER");
                String dataFi = (String) infoSer_i.get("CAM_DEM_FEC_FIN_SER");
                String dataOfe = (String) infoSer_i.get("CAM_DEM_FEC_FIN_SER");
                String dataReq = (String) infoSer_i.get("CAM_DEM_FEC_FIN_SER");
                // Obtenim la fase del servei evaluat
                if (InfoSerRec.obtenerFaseServicio(dataIni, dataFi, dataOfe, dataReq, dataAct).equals("2")) {
                    Fecha fecIni = new Fecha(dataIni); // data d'inici del servei actual

                    // si la data de hui és major o igual a la d'inici del servei
                    if (fecAct != null && fecIni != null && fecAct.comparaFechas(fecIni, false) >= 0) {

                        // La causa de suspensión del servicio se obtiene de las tablas de valores
                        InterfaceTV oTV = oInfoProceso.getInterfaceTV();
                        // Each candidate's cause comes from the process value table under
                        // SERVICIO-CAUSITDE; candidates without a cause are ignored.
                        String causaSer_i = oTV.getElemento("SERVICIO-CAUSITDE", codSer_i, null);

                        if (causaSer_i!=null) {
                          // For each candidate, the computed end is raised to today if earlier,
                          // capped at the start plus CAUSITDE-VALMAXSU days, and raised to today
                          // again. Example: start 01/03, maximum 30 and computed 15/04 give 31/03,
                          // or today if 31/03 has passed.
                          String sFechaFinSusp = UtilesDem.calculoFechaFinSuspension_Servicio(oSesionUsuario, codSer_i,
                              causaSer_i, (String) infoSer_i.get("CAM_DEM_FEC_FIN_PRE"),
                              (String)infoSer_i.get("CAM_DEM_FEC_FIN_SER") );

                          if (sFechaFinSusp!=null) {
                            // Ahora compruebo si la fecha que ha salido es anterior a la actual, en cuyo caso
                            //   le voy a poner la fecha actual ==> El servicio ha finalizado hoy entonces.
                            if (new Fecha(sFechaFinSusp).comparaFechas(fecAct, false) < 0)
                                sFechaFinSusp = fecAct.fechaAString();

                            // En este punto también comprobamos que la fecha obtenida sea menor que si sumamos a la
                            // fecha de inicio de servicio el VALMAXSU de la causa (en el caso de que exista).
                            String periodoMax = oTV.getElemento("CAUSITDE-VALMAXSU", causaSer_i, null);
                            if (periodoMax!=null) {
                              int tmpPeriodo = Integer.parseInt(periodoMax);
                              // sumaDias changes fecIni itself, so from here on fecIni holds the
                              // cap date instead of the start.
                              fecIni.sumaDias(tmpPeriodo);

                              if (new Fecha(sFechaFinSusp).comparaFechas(fecIni, false)>0) {
                                  if (this.myLog.isDebugEnabled())
                                      this.myLog.debug(" properServeiSuspensioAutomVigent, la fecha supera CAUSITDE-VALMAXSU ");

                                // La fecha de fin de suspensión supera el valor máximo. Se ajusta al inicio+dias_máximo
                                sFechaFinSusp = fecIni.fechaAString();
                              } // Fin - if - si la fecha calculada es superior al inicio + máximo
                            } // Fin de - if - si existe un valor máximo para la causa de suspensión

                            // Ahora me falta comprobar si la nueva fecha a poner como fin de suspensión es
                            //  posterior a hoy
                            Fecha fFechaFinSusp = new Fecha(sFechaFinSusp);
                            if (fFechaFinSusp.comparaFechas(fecAct, false)<0) {
                              if (this.myLog.isDebugEnabled())
                                  this.myLog.debug(" properServeiSuspensioAutomVigent, la fecha es anterior a hoy ");
                              sFechaFinSusp = fecAct.fechaAString();
                            }

                            // The computed end and cause are written into the stored record
                            // object, which cambioSitAdmAutomaticaFinCurso then reads.
                            infoSer_i.put("CAM_DEM_FEC_FIN_SUS", sFechaFinSusp);
                            infoSer_i.put("CAM_SER_CAU_SIT", causaSer_i);

                            // Añadirlo al array list
                            alServicios.add(infoSer_i);

                          } // Fin de - if - si se ha podido calcular la fecha de fin de susp.

                        } // Fin de - if - si la causa de suspensión existe

                    } // Fin de - if - si la fecha evaluada (hoy) es superior al comienzo del servicio

                } // Fin de - if - si en la fase del servicio estamos, es de EN_CURSO.

            } // Fin de - if - si el servicio es suspensivo automáticamente

        } // Fin de - for - iteración recorriendo todos los servicios

        // Ahora se compruba si se ha encontrado algo y se ordena por fecha de fin de suspensión
        if (alServicios!=null && alServicios.size()>0) {
            // Sorted on suspension end, then planned end, then start date, each with its own
            // comparator; the first element is returned.
            OrdenadorMultiple ordenacion = new OrdenadorMultiple();
            ordenacion.addOrdenacion(new OrdenadorInverso(new OrdenadorFecha("CAM_DEM_FEC_FIN_SUS", true)));
            ordenacion.addOrdenacion(new OrdenadorInverso(new OrdenadorFecha("CAM_DEM_FEC_FIN_PRE", true)));
            ordenacion.addOrdenacion(new OrdenadorFecha("CAM_DEM_FEC_INI_SER", true));

            Collections.sort(alServicios, ordenacion);

            if (this.myLog.isDebugEnabled())
                this.myLog.debug("Inicio: properServeiSuspensioAutomVigent, array ordenado ");

            return (InfoSerRec)alServicios.get(0);
        }

    } // Fin de - try -
    catch(Exception e) {
      this.myLog.error("properServeiSuspensioAutomVigent, Excepción.", e);
    } // Fin del - catch -

    return null;
} // Fin de - properServeiSuspensioAutomVigent(String, InfoDem, InterfaceSesionUsuario, InterfaceInfoProceso) -

/**
 * Cerca un servei en un IniDate i retorna la posicio que es troba. en cas de no encontrar-lo
 * retorna -1
 */
public int existeixServeiEnCA(InterfaceSesionUsuario isu, InfoSerRec servei, ArrayList totsServeis) throws DatosException {
    // Returns the index of the first stored service with the same code and the same start date. It
    // returns -1 for a null or empty list and when the incoming start date is null. Date and other
    // failures become DatosException with "ERROR GENERAL DATOS".
    if (totsServeis != null && !totsServeis.isEmpty()) {
        try {
            String codiServ = (String) servei.get("CAM_DEM_COD_SER");
            String dataIni = (String) servei.get("CAM_DEM_FEC_INI_SER");
            for (int i = 0; i < totsServeis.size(); i++) {
                InfoSerRec infoSerRecAct = (InfoSerRec) totsServeis.get(i);
                String codiLocal = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
                // Stored records are compared by date, not by text, so different formats of the
                // same day still match.
                if (codiLocal.equals(codiServ) && dataIni != null) {
                    String dataIniLocal = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
                    Fecha fLocal = new Fecha(dataIniLocal);
                    Fecha fServ = new Fecha(dataIni);
                    if (fLocal.comparaFechas(fServ, false) == 0)
                        return i;
                }
            }
            return -1;
        } catch (FechaException e) {
            this.myLog.error("Error processant dates a existeixServeiEnCA", e);
            throw new DatosException("ERROR GENERAL DATOS");
        } catch (Exception e) {
            this.myLog.error("Error general a existeixServeiEnCA", e);
            throw new DatosException("ERROR GENERAL DATOS");
        }
    } else
        return -1;
} //  --- fin de método: existeixServeiEnCA

/**
 * Checks if "Area Conocimiento" "Familia" "Especialidad" "Numero curso" duplicated
 */
private boolean isServeiFormOcupMandatoryDataDuplicated(String codServei, String areaCon, String fam, String espe,
                                                        String numCurs, String areaConAct, String famAct,
                                                        String espeAct, String numCursAct, boolean peticioSEPE) {
    // Only service codes starting with "31" are compared field by field; any other code counts as
    // a match. For a "31" code, area, family and specialty must be equal by areFieldsEqual, and so
    // must the course number unless the call is flagged peticioSEPE. Example: code "3105" with
    // course "A1" against a stored "A2" fails for a non-SEPE call.
    if (!codServei.startsWith("31")) { //curs formacio ocupacional
        return true; //c'est bon
    }
    if (areFieldsEqual(areaCon, areaConAct) && areFieldsEqual(fam, famAct) &&
            areFieldsEqual(espe, espeAct) &&
            (peticioSEPE ||
             (!peticioSEPE && areFieldsEqual(numCurs, numCursAct)))) {
        return true;
    }
    return false;
}

/**
 * Dos Strings enviats desde el XML de dades poden ser nulls indistintament
 * no es igual nul.equals(s) que s.equals(nul)
 */
private boolean areFieldsEqual(String field1, String field2) {
    // Null and empty count as the same value; otherwise both must be present and equal,
    // case-sensitively. Examples: (null, "") gives true, ("A", null) false, ("A", "a") false.
    if ( (field1 != null && !field1.equals("")) ||
        (field2 != null && !field2.equals("")))
        if (field1 != null && field2 != null)
            return field1.equals(field2);
        else
            return false;
    return true;
}

/**
 * Dos String enviats desde el XML de dades poden ser nulls indistintament
 * no es igual nul.equals(s) que s.equals(nul)
 * i a més son en format Data i s'ha d'utilitzar sols les dades necessaries per decidir la igualtat
 */
private boolean hasBeenModified(String oldStr, String newStr) {
   // Compares two date strings as dates. Both null means no change, exactly one null is a change,
   // and two values differ when comparaFechas is not zero. A value that fails to parse counts as
   // unchanged.
   if ( (oldStr == null) && (newStr == null) )
        return false;
    if ( (oldStr != null) && (newStr != null) )
        try {
            Fecha oldFec = new Fecha(oldStr);
            Fecha newFec = new Fecha(newStr);
            if (oldFec.comparaFechas(newFec) != 0)
                return true;
        } catch (Exception e) {
        }
    else
        return true;

    return false;
}

/**
 * Anteriorment cal fer les comprovacions pertinents
 * Mira si existeix algun servei de la demanda que sea de una des clases SUSPENSIVAS automaticas amb
 * data fin, o si no, date preisto final, posterior a la data fi_ser, o data fin_pre si l'anterior es null,
 * del servei passat per parametre.
 */
private boolean existeixServeiAmbDataFiPosterior(String idServei, ArrayList totsServeis, String newFecFin,
                                                 String newFecFinPrev, InterfaceSesionUsuario oSesionUsuario) throws FechaException {
     // Retorna true si existeix algun servei amb data fi_ser i de la fase suspensiu automatic, major a newFecFin
     // o si no null, si existeix algun servei amb fin_pre major a newFecFin
    try {
        // The reference date is the new end date, or the new planned end when there is no end
        // date. Other automatic-suspension services are compared on the same kind of date, and any
        // strictly later one gives true. Example: a new end of 10/06 and another service ending
        // 15/06 give true.
        Fecha fServ = null;
        if (newFecFin != null)
            fServ = new Fecha(newFecFin);
        else
            fServ = new Fecha(newFecFinPrev);

        for (int i = 0; i < totsServeis.size(); i++) {
            InfoSerRec act = (InfoSerRec) totsServeis.get(i);
            if ( !idServei.equals(act.get("CAM_DEM_IDE_SER")) && (UtilesDem.esServicioSuspAuto( (String) act.get("CAM_DEM_COD_SER"), oSesionUsuario))) // Esta en una clase suspensiva automatica
             {
                Fecha fServAct = null;
                if (newFecFin != null)
                    fServAct = new Fecha( (String) act.get("CAM_DEM_FEC_FIN_SER"));
                else
                    fServAct = new Fecha( (String) act.get("CAM_DEM_FEC_FIN_PRE"));

                if (fServAct.comparaFechas(fServ) > 0)
                    return true;
            }
        }
        return false;
    } catch (FechaException e) {
        this.myLog.error("Error al mètode existeixServeiAmbDataFiPosterior()", e);
        throw e;
    }
} // Fin de - existeixServeiAmbDataFiPosterior -

/**
 * Comprueba si el servicio está bloqueado para el registro, según el proceso
 * o, en la gestión de servicios, según la fase del servicio.
 */
private boolean esCodigoBloqueoRegistro(InterfaceInfoProceso iip,
    String faseServicio, String srvCod, InterfaceSesionUsuario oSesionUsuario) throws Exception {
       if ( this.myLog.isDebugEnabled() )
           this.myLog.debug("INICIO:::esCodigoBloqueoRegistro");

    if ( this.myLog.isDebugEnabled() )
        this.myLog.debug(
            "INICIO:::esCodigoBloqueoRegistro Proceso: " + iip.getProceso());

    if ( this.myLog.isDebugEnabled() )
        this.myLog.debug(
            "INICIO:::esCodigoBloqueoRegistro Fase: " + faseServicio);

    if ( this.myLog.isDebugEnabled() )
        this.myLog.debug(
            "INICIO:::esCodigoBloqueoRegistro srvCod: " + srvCod);


    // Outside GESTION_SERVICIOS the lock is looked up under the current process name. Under
    // GESTION_SERVICIOS the phase chooses the name: "2" REGISTRAR_SERVICIO_CURSO, "1"
    // REGISTRAR_SERVICIO_RECIBIDO, "3" OFRECER_SERVICIO, "4" SOLICITAR_SERVICIO. Any other phase
    // is unlocked.
    boolean bRes=false;
    // A null process is reported by throwing an exception whose message is ERDEM0002.
    if (iip == null)
        throw new Exception("ERDEM0002");

    if (!iip.getProceso().equalsIgnoreCase(
            "GESTION_SERVICIOS"))
        {
        bRes=oSesionUsuario.esServicioBloqueado(iip.getProceso(), srvCod);
        if ( this.myLog.isDebugEnabled() )
            this.myLog.debug("SALIDA:::esCodigoBloqueoRegistro " + bRes);
        return bRes;
        }
    else
        {
            if ( this.myLog.isDebugEnabled() )
                this.myLog.debug("SALIDA:::esCodigoBloqueoRegistro " +
                 "Fase del servicio " +  faseServicio);

            if (faseServicio.equals("2"))
                {
                if (oSesionUsuario.esServicioBloqueado(
                    "REGISTRAR_SERVICIO_CURSO", srvCod))
                    {
                    bRes = true;
                    }
                }
            if (faseServicio.equals("1"))
                {
                if (oSesionUsuario.esServicioBloqueado(
                    "REGISTRAR_SERVICIO_RECIBIDO", srvCod))
                    {
                    bRes = true;
                    }
                }
            if (faseServicio.equals("3"))
                {
                if (oSesionUsuario.esServicioBloqueado(
                    "OFRECER_SERVICIO", srvCod))
                    {
                    bRes = true;
                    }
                }
            if (faseServicio.equals("4"))
                {
                if (oSesionUsuario.esServicioBloqueado(
                    "SOLICITAR_SERVICIO", srvCod))
                    {
                    bRes = true;
                    }
                }


        if ( this.myLog.isDebugEnabled() )
            this.myLog.debug("SALIDA:::esCodigoBloqueoRegistro " + bRes);
        }

    return bRes;
    } // Fin de - esCodigoBloqueoRegistro - InterfaceInfoProceso, String

/**
 * Comprueba si el servicio está bloqueado para la anulación, según el proceso
 * o, en la gestión de servicios, según la fase del servicio.
 */
private boolean esCodigoBloqueoAnular(InterfaceInfoProceso iip,
    String faseServicio, String srvCod, InterfaceSesionUsuario oSesionUsuario) throws Exception {
       if ( this.myLog.isDebugEnabled() )
           this.myLog.debug("INICIO:::esCodigoBloqueoAnular");

    if ( this.myLog.isDebugEnabled() )
        this.myLog.debug("INICIO:::esCodigoBloqueoAnular Proceso: " + iip.getProceso());

    if ( this.myLog.isDebugEnabled() )
        this.myLog.debug("INICIO:::esCodigoBloqueoAnular Fase: " + faseServicio);

    if ( this.myLog.isDebugEnabled() )
    this.myLog.debug("INICIO:::esCodigoBloqueoAnular srvCod: " + srvCod);


    // Under GESTION_SERVICIOS, "4" is checked as ANULAR_SOLICITUD_SERVICIO, "2" and "1" as
    // ANULAR_REALIZACION_SERVICIO, and "3" as ANULAR_OFRECIMIENTO_SERVICIO. Other processes are
    // checked under their own name.
    boolean bRes=false;
    if (iip == null)
        throw new Exception("ERDEM0002");

    if (!iip.getProceso().equalsIgnoreCase(
            "GESTION_SERVICIOS"))
        {
        bRes=oSesionUsuario.esServicioBloqueado(iip.getProceso(), srvCod);
        if ( this.myLog.isDebugEnabled() )
            this.myLog.debug("SALIDA:::esCodigoBloqueoAnular " + bRes);
        return bRes;
        }
    else
        {
            if (faseServicio.equals("4"))
            {
                if (oSesionUsuario.esServicioBloqueado(
                        "ANULAR_SOLICITUD_SERVICIO", srvCod))
                {
                    bRes = true;
                }
            }

            if (faseServicio.equals("2")||
                faseServicio.equals("1"))
            {
                if (oSesionUsuario.esServicioBloqueado(
                        "ANULAR_REALIZACION_SERVICIO", srvCod))
                {
                    bRes = true;
                }
            }


            if (faseServicio.equals("3"))
            {
                if (oSesionUsuario.esServicioBloqueado(
                        "ANULAR_OFRECIMIENTO_SERVICIO", srvCod))
                {
                    bRes = true;
                }
            }


        if ( this.myLog.isDebugEnabled() )
            this.myLog.debug("SALIDA:::esCodigoBloqueoAnular " + bRes);
        }

    return bRes;
    } // Fin de - esCodigoBloqueoAnular - InterfaceInfoProceso, String


/**
 * Decides whether the course fields of an upgrade may differ from the stored record. A stored
 * record still in the requested phase accepts anything. Otherwise the name must stay the same;
 * number and description may change only when the stored record is offered, the incoming
 * procedencia is "4" and the new phase is "2"; hours may change only while the stored record is
 * offered.
 */
private boolean dadesCursosCorrectes(String numCurs, String nomCurs, String numHores, String textDesc,
                                     String procedencia, String faseServicioNew,  InfoSerRec serveiAnt) throws Exception {
    //calculem fase servei actual
    String fechaInicio = (String) serveiAnt.get("CAM_DEM_FEC_INI_SER");
    String fechaFin = (String) serveiAnt.get("CAM_DEM_FEC_FIN_SER");
    String fechaOfrecimiento = (String) serveiAnt.get("CAM_DEM_FEC_OFR");
    String fechaRequerimiento = (String) serveiAnt.get("CAM_DEM_FEC_REQ");
    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();

    // The phase of the stored record is recomputed with today's date.
    String faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicio, fechaFin,
            fechaOfrecimiento,
            fechaRequerimiento,
            oFechaActualS);

    if (faseServicio.equals("4")) { //solicitat
        return true;
    }

    String numCursAct = (String) serveiAnt.get("CAM_DEM_NUM_CUR_SER");
    String nomCursAct = (String) serveiAnt.get("CAM_DEM_NOM_CUR_SER");
    String numHoresAct = (String) serveiAnt.get("CAM_DEM_NUM_HOR_SER");
    String textDescAct = (String) serveiAnt.get("CAM_DEM_TEX_DES_SER");

    // Example: stored offered, procedencia "4", new phase "2" allows a new course number; the same
    // change from an in-course record is refused.
    if ( !areFieldsEqual(numCurs,numCursAct) &&
        //nomes es pot modificar si es ofert amb procedencia 4 i passa a en curs
        !(faseServicio.equals("3") &&
         procedencia != null && procedencia.equals("4") &&
        faseServicioNew.equalsIgnoreCase("2")) ) {

        return false;
    }

    // The course name can never change once the stored record is past the requested phase.
    if ( !areFieldsEqual(nomCurs, nomCursAct) )
    {
        return false;
    }

    if ( //nomes es pot modificar quan es ofert
        !faseServicio.equals("3") &&
        !areFieldsEqual(numHores, numHoresAct) ) {

        return false;
    }

    if ( !areFieldsEqual(textDesc, textDescAct) &&
        //nomes es pot modificar si es ofert amb procedencia 4 i passa a en curs
        !(faseServicio.equals("3") &&
         procedencia != null && procedencia.equals("4") &&
         faseServicioNew.equalsIgnoreCase("2")) ) {

        return false;
    }

    return true;
}

/**
 * Checks if "Numero de curs / Identificador" is duplicated, unless the
 * "Duplicitat Curs" indicator is "S".
 */
private boolean isNumCursDuplicated(EJBFachadaDemanda fachada,
        InterfaceSesionUsuario oSesionUsuario, String modulo, String proceso, String numCurs, InfoDem infoDem,
        String indDuplicitatAct) throws DatosException {

    // An indicator of "S" (ignoring case) allows duplicates, so no query is made. Otherwise the
    // facade checks the course number against the person's identity, and any failure is rethrown
    // as DatosException with its message.
    if (indDuplicitatAct != null && "S".equalsIgnoreCase(indDuplicitatAct))
        return false;

    String perCod, tipDoc, numDoc, letDoc;
    perCod = (String) infoDem.get("CAM_PFS_COD");
    tipDoc = (String) infoDem.get("CAM_PFS_TIP_DOC");
    numDoc = (String) infoDem.get("CAM_PFS_NUM_DOC");
    letDoc = (String) infoDem.get("CAM_PFS_LET_DOC");

    try {
        return fachada.isNumCursDuplicat( numCurs, perCod, tipDoc, numDoc, letDoc, oSesionUsuario);
    }
    catch(Exception e) {
        throw new DatosException(e.getMessage());
    }

}


  // Fin de - UtilesServidorDemServ -


	
        private String hiHaPerduaDeDades(InfoSerRec nouServei, InfoSerRec oldServei) {
		// Builds a comma-separated list of labels for the fields whose incoming and stored values
		// differ by areFieldsEqual: the description (not for service code "175"), the managing
		// entity and the hours. Returns null when none differ. Example: differing entity and hours
		// give "ENTITAT GESTORA, NUMERO D'HORES".
		ArrayList keyList=new ArrayList();
		String keyRet=null;
		if(nouServei.get("CAM_DEM_COD_SER")!=null && !((String) nouServei.get("CAM_DEM_COD_SER")).equals("175"))
			keyList.add("CAM_DEM_TEX_DES_SER");
		keyList.add("CAM_DEM_ENT_GES_SER");
		keyList.add("CAM_DEM_NUM_HOR_SER");
		for (int i=0;i<keyList.size();i++)
		{
			String key = (String) keyList.get(i);
			if(!areFieldsEqual((String) nouServei.get(key),(String) oldServei.get(key)))
				if (keyRet==null)
					keyRet=getKeyDescription(key);
				else
					keyRet=keyRet+", "+getKeyDescription(key);
		}
		return keyRet;
	}
	/**
	 * Maps the three compared keys to display labels; any other key is returned unchanged.
	 */
	private String getKeyDescription(String key)
	{
		if (key.equals("CAM_DEM_TEX_DES_SER"))
			return "TEXT DESCRIPTIU";
		else if (key.equals("CAM_DEM_ENT_GES_SER"))
			return "ENTITAT GESTORA";
		else if (key.equals("CAM_DEM_NUM_HOR_SER"))
			return "NUMERO D'HORES";
		return key;
	}
	/**
	 * Informe segons el tipus de procés si aquest és o no de modificació de servei
	 * @param proceso
	 * @return
	 */
	private boolean esProcesModificacio(String proceso)
	{
		// True for exactly six process names, compared case-sensitively.
		if(proceso.equals("MODIFICAR_CURS")||
				proceso.equals("MODIFICAR_CURS_OFERT")||
				proceso.equals("MODIFICAR_CURS_REALITZAT")||
				proceso.equals("MODIFICAR_SERVEI_SOLICITAT")||
				proceso.equals("MODIFICAR_SERVEI_OFERT")||
				proceso.equals("MODIFICAR_SERVEI_REALITZAT"))
		{
			return true;
		}
		return false;
	}
    /**
     * Controla que, si el servicio es 175 y tiene fecha de inicio, tiene un NIFTutor.
     * Además, tiene el 31 con fecha anterior o igual al inicio del servicio.
     * Si el servicio es 176, controla que exista un servicio 175.
     * @param infoSer
     */
    public boolean validaAltaServeiActiva(InfoSerRec infoSer, InfoDem infoDem, String fechaInicio, EJBFachadaDemanda fachada
    		, InterfaceSesionUsuario oSesionUsuario, String modulo, String proceso)throws Exception {
    	// Insert-time rules by service code. For "175", a start date requires all three tutor
    	// document fields (ERDEM0515), and then the demand must have a special collective "31"
    	// dated on or before that start (ERDEM0513); without a start date it passes. For "176", a
    	// "175" service must exist for the demand (ERDEM0514). Other codes pass.
    	try{
    		String codServicio = (String)infoSer.get("CAM_DEM_COD_SER");
    		if(myLog.isDebugEnabled())myLog.debug("INICIO:::validaServeiActiva codServicio: "+codServicio);
    		if (codServicio!=null && codServicio.equals("175")){
    			String fecIniServicio = (String)infoSer.get("CAM_DEM_FEC_INI_SER");
				if(myLog.isDebugEnabled())myLog.debug("INICIO:::validaServeiActiva fecIniServicio: "+fecIniServicio);
    			if(fecIniServicio!=null	&& ( infoSer.get("CAM_DEM_NUM_DOC_TUT_SER")==null
    					|| infoSer.get("CAM_DEM_TIP_DOC_TUT_SER")==null
    					|| infoSer.get("CAM_DEM_LET_DOC_TUT_SER")==null) ){
					myLog.warn("activa-NIFTutor nulo");
    				infoSer.addError("ERDEM0515");
    				return false;
    			}
    			if(myLog.isDebugEnabled())myLog.debug("validaServeiActiva infoDem.getColectivosEspeciales(): "+infoDem.getColectivosEspeciales());
    			// The collectives are read from the demand as loaded by existeDemLocalInscAbre,
    			// not from the InfoDem passed in.
    			InfoDem oInfoDemDatos = fachada.existeDemLocalInscAbre((String)infoDem.get("CAM_PFS_TIP_DOC"), (String)infoDem.get("CAM_PFS_NUM_DOC")
    			    , (String)infoDem.get("CAM_PFS_LET_DOC"), oSesionUsuario, modulo, proceso );
    			if(myLog.isDebugEnabled())myLog.debug("validaServeiActiva infoDem.getColectivosEspeciales(): "+oInfoDemDatos.getColectivosEspeciales());
    			
    			
	    		ArrayList colectius = (ArrayList)oInfoDemDatos.getColectivosEspeciales();
	    		boolean ok = false;
	    		if(fecIniServicio==null){
	    			ok = true;
	    		}else{
	    			if(colectius == null || colectius.isEmpty() || fecIniServicio==null){
		    			ok = false;
		    		}else{
		        		// contieneValorFilas returns the positions of the collectives whose code
		        		// is "31", and each position indexes colectius.
		        		List lCol31 = UtilesInfo.contieneValorFilas(colectius, "31", "CAM_DEM_COD_COL_ESP");
		        		if(lCol31!=null && lCol31.size()>0){
				    		Fecha fFecIniServ = new Fecha(fecIniServicio);
				    		for(int j=0;lCol31 != null && j<lCol31.size();j++){
				    			int index = ((Integer)lCol31.get(j)).intValue();
				    			HashMap hCol = (HashMap)colectius.get(index);
					    		// The collective date is normalised through fechaAString before
					    		// the comparison. Example: a collective dated 01/02 and a start of
					    		// 15/02 compare to -1, so the rule is met.
					    		Fecha fecIni = new Fecha((String)hCol.get("CAM_DEM_FEC_COL_ESP")); //Fecha de inicio y dd-mmm-yyyy o dd/mm/yyyy
					    		Fecha fecIniParam = new Fecha(fecIni.fechaAString()); //Fecha de inicio dd/mm/yyyy
					    		//Comparo si la fecha del colectivo es menor o igual al inicio del servicio
					    		if(fecIniParam.comparaFechas(fFecIniServ, false)<=0){
					    			ok = true;
					    			break;
					    		}
				    		}
		        		}	
		    		}
	    		}
	    		if(!ok) {
    				myLog.warn("activa-no tiene 31");
	    			infoSer.addError("ERDEM0513");
					return false;
				}
	    		return ok;
	    	  //Controlar también que, si el serv. es 176, que exista un servicio 175
    		}else if (codServicio!=null && codServicio.equals("176")){
    			
    			Vector codSer = new Vector();
    			codSer.add("175");
    			// The "175" services of the person are queried with fechaInicio and the flags
    			// shown; a null or empty answer fails the rule.
    			ArrayList aSerRec = fachada.consultarServiciosGenerica((String)infoDem.get("CAM_PFS_TIP_DOC"), (String)infoDem.get("CAM_PFS_NUM_DOC")
    					, (String)infoDem.get("CAM_PFS_LET_DOC"), null, fechaInicio, codSer
    					, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, oSesionUsuario, modulo, proceso);
				
    			if (aSerRec==null || aSerRec.isEmpty()) {
    				myLog.warn("activa-no tiene servicio 175");
					infoSer.addError("ERDEM0514");
					return false;
				}
    			myLog.warn("activa - 176 y tiene servicio 175");
    			return true;
    		}
    		return true;
    	}catch (Exception e) {
			myLog.error("validaAltaServeiActiva, Excepción.", e);
			throw e;
		}
	}
	/**
	 * Controla que, si el servicio es 175, el NIFTutor no se modifica una vez informado
	 * y que, si tiene fecha de inicio, tiene un NIFTutor.
     * Además, al informar la fecha de inicio, tiene el 31 con fecha anterior o igual al inicio del servicio.
	 * @param infoSer
	 * @param serveiAnt
	 */
	private boolean validaModifServeiActiva(InfoDem infoDem, InfoSerRec infoSer, InfoSerRec serveiAnt
    		, EJBFachadaDemanda fachada, InterfaceSesionUsuario oSesionUsuario, String modulo, String proceso)throws Exception {
		// Modification rules for code "175". Once a complete tutor document is stored, any
		// non-blank incoming tutor field requires all three fields to be present and identical
		// (ERDEM0516); if all three are blank, the stored ones are copied in. Without a stored
		// tutor, a start date requires a complete tutor (ERDEM0515).
		try{
			String codServicio = (String)infoSer.get("CAM_DEM_COD_SER");
			if(myLog.isDebugEnabled())myLog.debug("INICIO:::validaModifServeiActiva codServicio: "+codServicio);
			if (codServicio!=null && codServicio.equals("175")){
				String fechaInicioAnt = (String)serveiAnt.get("CAM_DEM_FEC_INI_SER");
				String tipDocTutorAnt = (String)serveiAnt.get("CAM_DEM_TIP_DOC_TUT_SER");
				String numDocTutorAnt = (String)serveiAnt.get("CAM_DEM_NUM_DOC_TUT_SER");
				String letDocTutorAnt = (String)serveiAnt.get("CAM_DEM_LET_DOC_TUT_SER");
				
				
				String fechaInicioNew = (String)infoSer.get("CAM_DEM_FEC_INI_SER");
				String tipDocTutorNew = (String)infoSer.get("CAM_DEM_TIP_DOC_TUT_SER");
				String numDocTutorNew = (String)infoSer.get("CAM_DEM_NUM_DOC_TUT_SER");
				String letDocTutorNew = (String)infoSer.get("CAM_DEM_LET_DOC_TUT_SER");
				
				// A stored tutor counts only when all three parts are non-null.
				if(tipDocTutorAnt!=null && numDocTutorAnt!=null && letDocTutorAnt!=null)
				{	//Si el NIFTutor es bueno: ti_do != null && num_do != null && let_do != null
					// The non-short-circuit | evaluates all three tests; the result is the same as
					// with ||.
					if((tipDocTutorNew!=null && !tipDocTutorNew.equals(""))|
						(numDocTutorNew!=null && !numDocTutorNew.equals(""))|
						(letDocTutorNew!=null && !letDocTutorNew.equals("")))
					{	//Si alguno de los xxx_TUT_SER del HO está Relleno, se comprueba
						//que todos sean iguales
						if(tipDocTutorNew==null || numDocTutorNew==null || letDocTutorNew==null
								|| !tipDocTutorNew.equals(tipDocTutorAnt) || !numDocTutorNew.equals(numDocTutorAnt)
								|| !letDocTutorNew.equals(letDocTutorAnt) )
						{	//En una modificación de servicio si el HO viene con algún campo xx_TUT_SER nulo
							//o es diferente del existente en BBDD presenta el mensaje "No es posible modificar el NIF del tutor
							//una vez introducido y antes de la fecha de inicio de las prácticas"
							myLog.warn("activa-no es pot modificar NIF tutor");
							infoSer.addError("ERDEM0516");
							return false;
						}
						if (myLog.isDebugEnabled())myLog.debug("validaModifServeiActiva ok.");
						
					}else{
						// El servicio que me viene no trae los datos del tutor
						// Se modificará el servicio con los datos del servicio que ya estaba en bbdd
						infoSer.put("CAM_DEM_TIP_DOC_TUT_SER", tipDocTutorAnt);
						infoSer.put("CAM_DEM_NUM_DOC_TUT_SER", numDocTutorAnt);
						infoSer.put("CAM_DEM_LET_DOC_TUT_SER", letDocTutorAnt);
					}
				}
				//Si no había NIFTutor, con fecha de inicio el nuevo NIFTutor ha de venir informado
				else{
					// Blank strings pass this test; only null tutor parts fail it.
					if(fechaInicioNew!=null	&& ( tipDocTutorNew==null || numDocTutorNew==null || letDocTutorNew==null) ){
						
						myLog.warn("activa-iniciat amb NIFTutor nulo");
	    				infoSer.addError("ERDEM0515");
	    				return false;
					}
				}
				// El colectivo 31 solo se valida cuando se informa por primera vez la fecha de inicio
				if((fechaInicioAnt == null)|| fechaInicioAnt.equals("")){	
					// The start date is being set for the first time, so the demand needs a "31"
					// collective dated on or before it (ERDEM0513).
					if(fechaInicioNew!=null && !fechaInicioNew.equals("")){
						
						InfoDem oInfoDemDatos = fachada.existeDemLocalInscAbre((String)infoDem.get("CAM_PFS_TIP_DOC"), (String)infoDem.get("CAM_PFS_NUM_DOC")
	    				    , (String)infoDem.get("CAM_PFS_LET_DOC"), oSesionUsuario, modulo, proceso );
						if(myLog.isDebugEnabled())myLog.debug("validaModifServeiActiva oInfoDemDatos.getColectivosEspeciales(): "+oInfoDemDatos.getColectivosEspeciales());
						
						ArrayList colectius = (ArrayList)oInfoDemDatos.getColectivosEspeciales();
			    		boolean ok = false;
						
				    	if(colectius == null || colectius.isEmpty()){
				    		ok = false; 
				    	}else{
				    		List lCol31 = UtilesInfo.contieneValorFilas(colectius, "31","CAM_DEM_COD_COL_ESP");
			    			if(lCol31!=null && lCol31.size()>0){
					    		Fecha fFecIniServ = new Fecha(fechaInicioNew);
					    		for(int j=0;lCol31!=null && j<lCol31.size();j++){
					    			int index = ((Integer)lCol31.get(j)).intValue();
					    			HashMap hCol = (HashMap)colectius.get(index);
						    		Fecha fecIni = new Fecha((String)hCol.get("CAM_DEM_FEC_COL_ESP")); //Fecha de inicio y dd-mmm-yyyy o dd/mm/yyyy
						    		Fecha fecIniParam = new Fecha(fecIni.fechaAString()); //Fecha de inicio dd/mm/yyyy
						    		//Comparo si la fecha del colectivo es menor o igual al inicio del servicio
						    		if(fecIniParam.comparaFechas(fFecIniServ, false)<=0){
						    			ok = true;
						    			break;
						    		}
					    		}
			    			}
				    	}
				    	if(ok)
				    		return true;
				    	else {
		    				myLog.warn("activa-no tiene 31");
							infoSer.addError("ERDEM0513");
							return false;
						}
					}
				}
				return true;
			}
			return true;
		}catch (Exception e) {
			myLog.error("validaModifServeiActiva, Excepción.", e);
			throw e;
		}
	}
	/**
	 * Si el servicio procede de Galileu (procedencia 4) y llega sin texto descriptivo,
	 * se deja el texto descriptivo anterior.
	 * @param servicioOld
	 * @param textoDescNew
	 * @param procedenNew (si es 4 proviene de Galileu)
	 * @return
	 */
	private String tractamentTextDesc_Galileu(InfoSerRec servicioOld, String textoDescNew, String procedenNew)
	{
		// Example: procedencia "4" with an empty new description returns the stored one; any other
		// procedencia returns the new value, even when it is empty.
		String textDesc_final=textoDescNew;
		if(procedenNew!=null && procedenNew.equals("4") && (textoDescNew==null || textoDescNew.equals("")))
		{
			if(myLog.isDebugEnabled())myLog.debug("tractamentTextDesc_Galileu, deixa el text_descriptiu anterior = "
					+(String)servicioOld.get("CAM_DEM_TEX_DES_SER"));
			textDesc_final=(String)servicioOld.get("CAM_DEM_TEX_DES_SER");
		}
		return textDesc_final;
	}
	/**
	 * Runs UtilesDem.validaDadesServeiItinerari and then validaDadesServeiActivitat against the
	 * stored list; the first false stops. Exceptions are logged and rethrown.
	 */
	public boolean validaAltaServei_ItinerariActivitat(InfoSerRec infoSerRec,
			ArrayList aServicios, String faseSer) throws Exception {
		boolean bRetorno = true;
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("INICIO:::validaAltaServei_ItinerariActivitat");
			String indItin = (String) infoSerRec
					.get("CAM_DEM_IND_ITI_SER");
			String indActivitat = (String) infoSerRec
					.get("CAM_DEM_IND_ACT_SER");

			// /si itinerario = 'S' entonces validaciones
			if (!UtilesDem.validaDadesServeiItinerari(infoSerRec, faseSer))
				return false;
			
			//Es comprueba que si dins del servei hi ha una activitat duplicada
			//a la que s'està donant d'alta, s'estoqui alliberar aquesta segona 
			//activitat
			bRetorno = UtilesDem.validaDadesServeiActivitat(infoSerRec,
					aServicios, faseSer);
            return bRetorno;
		} catch (Exception e) {
			myLog.error("validaAltaServei_ItinerariActivitat, Excepción.", e);
			throw e;
		}
	}

	/**
	 * Validates a change of the itinerary and activity indicators against the stored record.
	 * Unchanged indicators pass at once. An itinerary flag that becomes "S" must pass
	 * validaDadesServeiItinerari; a flag that is removed fails with ERDEM0547 when the record,
	 * seen as an itinerary, still has activities. Changed activity fields then go through
	 * validaDadesServeiActivitat, and exceptions become SicasException.
	 */
	public boolean validaModiServei_ItinerariActivitat(InfoSerRec infoSerRec, InfoSerRec serveiAnt, String faseSer,ArrayList aServicios,
			InfoDem infoDem, String modulo, String proceso, boolean bOutBound, EJBFachadaDemanda fachada, InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext) throws SicasException {
		boolean bRetorno = true;
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("INICIO:::validaModiServei_ItinerariActivitat");

			String indItin = (String) infoSerRec
					.get("CAM_DEM_IND_ITI_SER");
			String indActivitat = (String) infoSerRec
					.get("CAM_DEM_IND_ACT_SER");
			String codiAcci_relacionat = (String) infoSerRec
			.get("CAM_DEM_COD_ACC_REL_SER");
			String indDuplicitat = (String) infoSerRec
			.get("CAM_DEM_IND_DUP_SER");
			//Si no hay cambios, no validar nada más
			if(areFieldsEqual(indItin,(String) serveiAnt.get("CAM_DEM_IND_ITI_SER")) 
					&& areFieldsEqual(indActivitat,(String) serveiAnt.get("CAM_DEM_IND_ACT_SER")) 
					&& areFieldsEqual(codiAcci_relacionat,(String) serveiAnt.get("CAM_DEM_COD_ACC_REL_SER")) 
					&& areFieldsEqual(indDuplicitat,(String) serveiAnt.get("CAM_DEM_IND_DUP_SER")) )
				return true;
			
			if(!areFieldsEqual(indItin,(String) serveiAnt.get("CAM_DEM_IND_ITI_SER"))){
				if(indItin!= null && indItin.equals("S")){
					
					if (!UtilesDem.validaDadesServeiItinerari(infoSerRec, faseSer))
						return false;
				}else{
					//si he fet un alta en servei de derivació 
					//i activar el indicador d'itinerari  a S
					//(no tenen d'estar linkats amb cap activitat 
					//directament o indirectament) 

					InfoSerRec infoSerRec_clonado = (InfoSerRec)DeepClone.clone(infoSerRec);
					// The check works on a deep clone marked as an itinerary, so the incoming
					// record keeps its new flag.
					infoSerRec_clonado.put("CAM_DEM_IND_ITI_SER","S");
					if(esBorradoItinerariConActivitats(infoSerRec_clonado, faseSer, fachada, oInfoProceso, oSesionUsuario, oContext,infoDem)){
						//no es pot executar l'acció per que estic borrant 
						//un itinerari que té activitats enganxades 
						infoSerRec.addError("ERDEM0547");
						return false;	
					}
				}
			}
			
			// When only the itinerary flag changed, the activity checks are skipped.
			if(areFieldsEqual(indActivitat,(String) serveiAnt.get("CAM_DEM_IND_ACT_SER")) 
					&& areFieldsEqual(codiAcci_relacionat,(String) serveiAnt.get("CAM_DEM_COD_ACC_REL_SER"))
					&& areFieldsEqual(indDuplicitat,(String) serveiAnt.get("CAM_DEM_IND_DUP_SER")))
				return true; 
				
			// The stored list is loaded only when the caller did not supply one.
			if(aServicios == null)
				aServicios = fachada.consultarServiciosRecibidos(
						infoDem, oSesionUsuario, modulo, proceso);
			
			//Es comprueba que si dins del servei hi ha una activitat duplicada
			//a la que s'està donant d'alta, s'estoqui alliberar aquesta segona 
			//activitat
			bRetorno = UtilesDem.validaDadesServeiActivitat(infoSerRec,
					aServicios, faseSer);
			
			if(!bRetorno)
				return false;
			
			//Si ha cambiado el indicador de activitat
			if(!areFieldsEqual(indActivitat,(String) serveiAnt.get("CAM_DEM_IND_ACT_SER"))){
				if(indActivitat != null && indActivitat.equals("S")) {
					//Si l'activitat es duplicada, la validació del borrat l'he de fer
					//contra el component que esta donat d'alta
					if("S".equals((String) serveiAnt.get("CAM_DEM_IND_DUP_SER"))
							&& "S".equals((String) serveiAnt.get(
								"CAM_DEM_IND_SEP_DS")) ){
						//HAY QUE COMPROBAR SI SE HA HECHO EL BORRADO DE LA
						//ACTIVIDAD EN REMOTO ANTES DE ALTA
						if (myLog.isDebugEnabled())	myLog.debug("validaModiServei_ItinerariActivitat: comprobar borrado en remoto!!!");

					}
						
					
				}
				else {
					//HAY QUE COMPROBAR SI SE HA HECHO LA INSERCION DE LA
					//ACTIVITAT A BORRAR EN REMOTO
					if (myLog.isDebugEnabled())	myLog.debug("validaModiServei_ItinerariActivitat: comprobar insercion en remoto!!!");

				}
			}
			
			//Si el indicador de activitat difiere del indicador de duplicidad anterior
			if(!areFieldsEqual(indActivitat,(String) serveiAnt.get("CAM_DEM_IND_DUP_SER"))){
				if(indActivitat != null && indActivitat.equals("S")) {
					if((String) serveiAnt.get("CAM_DEM_DATA_ENV_SEP_SER") != null){
						if (myLog.isDebugEnabled())	myLog.debug("validaModiServei_ItinerariActivitat: comprobar borrado en remoto!!!");

						//HAY QUE COMPROBAR SI SE HA HECHO EL BORRADO DE LA
						//ACTIVIDAD EN REMOTO
						if (myLog.isDebugEnabled())	myLog.debug("validaModiServei_ItinerariActivitat: comprobar que se ha hecho el borrado en remoto!!!");

					}
				
				}
				else {
					//HAY QUE COMPROBAR SI SE HA HECHO LA INSERCION DE LA
					//ACTIVITAT A BORRAR EN REMOTO
					if (myLog.isDebugEnabled())	myLog.debug("validaModiServei_ItinerariActivitat: comprobar que se ha hecho la insercion en remoto!!!");
				}
			}
			
			
			if (!areFieldsEqual(indActivitat,(String) serveiAnt.get("CAM_DEM_COD_ACC_REL_SER"))){
			}
			
			return bRetorno;
		} catch (Exception e) {
			myLog.error("validaModiServei_ItinerariActivitat, Excepción.", e);
			throw new SicasException("Error en UtilesServidorDemServ.validaModiServei_ItinerrariActivitat",e);
		}
	}
	/**
	 * Tells whether cancelling phase faseSer would delete the record of an itinerary that still
	 * has activities. The MODIF_DADES_ITIN_ACTIV_SERVEI process always leads to the check;
	 * otherwise the method returns false without querying unless the record would be deleted.
	 */
	public boolean esBorradoItinerariConActivitats(InfoSerRec infoSerRec, String faseSer, EJBFachadaDemanda fachada, InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoDem infoDem) throws Exception{
		try {
		  String indItin = (String) infoSerRec
			.get("CAM_DEM_IND_ITI_SER");
		  String indActivitat = (String) infoSerRec.get("CAM_DEM_IND_ACT_SER");
		  //comprobarItineraris_activitats
		  boolean comprobarItineraris_activitats = false;
			  
		  	  if (myLog.isDebugEnabled())myLog.debug("servici en esBorradoItinerariConActivitats" + infoSerRec);
			  // Deletion conditions, matching those of the cancellation. Phase "4": no offer,
			  // either not started or finished, and not both an end date and a funding route.
			  // Phase "3": the same, keyed on the request date. Phases "1" and "2": neither a
			  // request date nor an offer date.
			  if(
					    //demandaproposta a partir del camp 'Inici previst'
					    faseSer.equals("4") && (infoSerRec.get("CAM_DEM_FEC_OFR")==null && 
					    //i el servei no 'ha estat donat d'alta'
						(infoSerRec.get("CAM_DEM_FEC_INI_SER")==null || infoSerRec.get("CAM_DEM_VIA_FIN_SER")==null || infoSerRec.get("CAM_DEM_FEC_FIN_SER") !=null) &&
						//i el servei no 'ha estat donat de baixa'
						(infoSerRec.get("CAM_DEM_FEC_FIN_SER") == null || infoSerRec.get("CAM_DEM_VIA_FIN_SER") == null ))){
				  if (myLog.isDebugEnabled())myLog.debug("1");
				  comprobarItineraris_activitats = true;
			  }else if(
					    //demanda corresponent al camp 'Data de l'oferta'
					    faseSer.equals("3") && (infoSerRec.get("CAM_DEM_FEC_REQ")==null && 
					    //i el servei no 'ha estat donat d'alta'
						(infoSerRec.get("CAM_DEM_FEC_INI_SER")==null || infoSerRec.get("CAM_DEM_VIA_FIN_SER")==null  || infoSerRec.get("CAM_DEM_FEC_FIN_SER") !=null) &&
						//i el servei no 'ha estat donat de baixa'
						(infoSerRec.get("CAM_DEM_FEC_FIN_SER") == null || infoSerRec.get("CAM_DEM_VIA_FIN_SER") == null ))){
				  if (myLog.isDebugEnabled())myLog.debug("2");
				  comprobarItineraris_activitats = true;
			  }else if(//de demanda conjunta
					   (faseSer.equals("1") || faseSer.equals("2")) && (infoSerRec.get("CAM_DEM_FEC_REQ") == null && 
					   //i  (de la solicitud o de la oferta)
					   infoSerRec.get("CAM_DEM_FEC_OFR") == null)){
				  if (myLog.isDebugEnabled())myLog.debug("3");
				  comprobarItineraris_activitats = true;
			  	}
			
			  String proceso = oInfoProceso.getProceso();
			  //si no estic en cap de les fases anteriors
			  //ni amb el proces de modificar itinerari/activitat
			  if(
					  !comprobarItineraris_activitats && 
					  //o procés 'modificar itinerari' no es cumpleix
					  (proceso == null || !"MODIF_DADES_ITIN_ACTIV_SERVEI".equals(proceso))){
				  return false;
			  }
			  
			// Only at this point are the stored services loaded and UtilesDem asked whether
			// activities hang from this itinerary.
			ArrayList totsServeis = fachada.consultarServiciosRecibidos(infoDem,oSesionUsuario,oInfoProceso.getModulo(),oInfoProceso.getProceso());
			  if (!UtilesDem.esItinerariConActivitats(infoSerRec, totsServeis))
				  return false;
			  
			  return true;			  
			  
		} catch (Exception e) {
			myLog.error("esBorradoItinerariConActivitats, Excepción.", e);
			throw e;
		}
	}
	
}

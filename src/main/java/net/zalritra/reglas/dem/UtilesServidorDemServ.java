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

public class UtilesServidorDemServ {
	
	
	Logger myLog = Logger.getLogger(this.getClass());

	

	
	public HashMap realizarAnulacionFaseServicio(InterfaceInfoProceso oInfoProceso,
		  InterfaceSesionUsuario oSesionUsuario, Object oContext,
		  InfoDem infoDem, InfoSerRec infoSerRec, String faseSer, String CAOrigen) 
	throws Exception {
		
		// When this system property reads "S", the older in-method logic runs instead of the
		// ServeisDemFactory action.
		String serveis_old = System.getProperty("sicas.serveis_dem.old");
		if (UtilesInfo.areStringEquals(serveis_old, "S"))
			return realizarAnulacionFaseServicio_old(oInfoProceso, oSesionUsuario, oContext,
					infoDem, infoSerRec, faseSer, CAOrigen);
		
		EJBFachadaDemanda ejbDem = null;
		ServeisI accio = null;
		HashMap retorno = null;
		try {
			ejbDem = FactoriaDemanda.getFachadaDemanda();
			accio = ServeisDemFactory.anulacioFaseServei(oInfoProceso,
					  oSesionUsuario, oContext,
					  infoDem, infoSerRec, faseSer, CAOrigen, ejbDem);
			// realizaAccion must return a HashMap, or this cast throws ClassCastException.
			retorno = (HashMap) accio.realizaAccion();
			// This runs only after the action succeeds. It copies the resulting service fields
			// into the caller's map so the caller sees the new state.
			infoSerRec.putAll( accio.getServei() );
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			accio = null;
			if (ejbDem!=null)
				ejbDem.remove();
		}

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
		InfoError infoError = oInfoProceso.getMapaMsgErrores();
		EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
		
		String sitDem = (String)infoDem.get("CAM_DEM_COD_SIT_ACT");

		HashMap hHashRetorno = new HashMap(); 


		
		String srvCod = (String)infoSerRec.get("CAM_DEM_COD_SER");
		
		if ( esCodigoBloqueoAnular(oInfoProceso, faseSer, srvCod, oSesionUsuario) ) {

				hHashRetorno.put("RESULTADO", "Error");
				infoError.addError("ERDEM0457");
				return hHashRetorno;			
		}
		
		
		// faseSer must not be null. Valid values are "1" to "4", as in the method doc.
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
				// A negative comparison of the expiry date against the current date rejects the
				// cancellation with ERDEM0116.
				if (fechaC.comparaFechas(fechaSis,false)<0) {
					infoError.addError("ERDEM0116");
					hHashRetorno.put("RESULTADO","Error");
					return hHashRetorno;
				}
			}
		}
		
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
			
			// The three date or tutor modification processes pass an empty action type. Every
			// other process passes "13".
			String tipoAcc="";
			String proceso = oInfoProceso.getProceso();
			if (!proceso.equals("MODIF_DATA_INICI_SERVEI") &&
				!proceso.equals("MODIF_DATA_INICI_SERVEI_AGE") &&
				!proceso.equals("MODIF_TUTOR_SERVEI")) {
	
				tipoAcc = new String("13");
			}
			
			
			if (faseSer.equals("4")) {//Anulando peticion
				infoSerRec.put("CAM_DEM_FEC_REQ",null);
				infoSerRec.put("CAM_DEM_FOR_REQ",null);
				infoSerRec.put("CAM_DEM_FEC_CAD_SER",null);
				infoSerRec.put("CAM_DEM_GES_SOL", null);
			}
			
			if (faseSer.equals("3")){//Anulando servicio requerido.
				infoSerRec.put("CAM_DEM_FEC_OFR",null);
				infoSerRec.put("CAM_DEM_MOT_REC",null);
				infoSerRec.put("CAM_DEM_GES_OFR",null);
				// Course data is cleared only while the service has no CAM_DEM_VIA_FIN_SER.
				if ((infoSerRec.get("CAM_DEM_VIA_FIN_SER") == null)) {
					infoSerRec.put("CAM_DEM_NUM_CUR_SER",null);
					infoSerRec.put("CAM_DEM_NOM_CUR_SER",null);
					infoSerRec.put("CAM_DEM_NUM_HOR_SER",null);
					infoSerRec.put("CAM_DEM_FEC_INI_SER",null);
					infoSerRec.put("CAM_DEM_FEC_FIN_PRE",null);
					infoSerRec.put("CAM_DEM_ENT_GES_SER",null);
				}
			}	

			if ((faseSer.equals("2")) || (faseSer.equals("1"))){//Anulando oferta o recibido.
				infoSerRec.put("CAM_DEM_FEC_REG_REC",null);
				infoSerRec.put("CAM_DEM_VIA_FIN_SER",null);
				infoSerRec.put("CAM_DEM_FEC_FIN_SER",null);
				infoSerRec.put("CAM_DEM_FEC_INI_SER",null);			
				infoSerRec.put("CAM_DEM_FEC_FIN_PRE",null);			
				infoSerRec.put("CAM_DEM_RES",null);			

				// Course number, hours and managing entity survive while an offer date remains.
				if (infoSerRec.get("CAM_DEM_FEC_OFR")==null) {
					infoSerRec.put("CAM_DEM_NUM_CUR_SER",null);
					infoSerRec.put("CAM_DEM_NUM_HOR_SER",null);					
					infoSerRec.put("CAM_DEM_ENT_GES_SER",null);
				}
			}		
			
			// From here on, infoSerRec refers to the map returned by the facade. All later checks
			// read that map.
			infoSerRec = fachada.modificarServiciosRecibidos(infoSerRec, tipoAcc, oSesionUsuario);			
			
			InfoError oInfoAdvice = oInfoProceso.getMapaMsgAdvertencias();
			InfoError oInfoInfor = oInfoProceso.getMapaMsgInformativos();	
			
			UtilesServidorDem utilSerDem = new UtilesServidorDem();
			
			utilSerDem.comprobacionesErrores(infoSerRec.getErrores(), infoError, 
										oInfoAdvice, oInfoInfor,
										oContext, oInfoProceso.getModulo(), 
										oInfoProceso.getProceso(), oInfoProceso.getClave(), "");					

			// This checks the whole process error map. Errors added before this call also end here
			// with Error, and no deletion follows.
			if (!infoError.isEmpty()) {
				hHashRetorno.put("RESULTADO", "Error");
					return hHashRetorno;
			} 			

			if (myLog.isDebugEnabled()) myLog.debug("servicioObtenido de anularFaseServicio"+infoSerRec);
			
			// Reached only after a successful update, and it tests the record returned by the
			// facade. For a petition (4) the row is deleted when there is no offer and, if
			// CAM_DEM_VIA_FIN_SER is set, neither a start nor an end date is set. For example,
			// VIA_FIN_SER with FEC_INI_SER set keeps the row.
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
			myLog.error("realizarAnulacionFaseServicio(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoDem infoDem, InfoSerRec infoSerRec, String faseSer, String CAOrigen). Excepci\u00f3n.\n infoDem:"+infoDem+"\n infoSerRec:"+infoSerRec+"\n faseSer:"+faseSer+"\n CAOrigen:"+CAOrigen,e);			
				hHashRetorno.put("RESULTADO", "Error");
				infoError.addError("ERDEM0002");
				UtilesServidorDem utilSerDem = new UtilesServidorDem();
				utilSerDem.marcaParaRollback(oContext, infoError);
				return hHashRetorno;
		} finally {
			if (fachada!=null)
				fachada.remove();
		}
		
		// Reached only when no error path returned. A deleted record leaves infoSerRec empty.
		hHashRetorno.put("RESULTADO", "Fase anulada");		
		return hHashRetorno;
	
	} //Fin de realizarAnulacionFaseServicio_old

	
	
	public HashMap realizarModificacionServicio(InterfaceInfoProceso oInfoProceso,
		  InterfaceSesionUsuario oSesionUsuario, SessionContext oSessionContext,
		  InfoDem infoDem, InfoSerRec infoSerRec, InfoSerRec infoSerRecAnt, String CAOrigen) 
	throws RemoteException, DatosException, SicasException, RemoveException, FechaException{
	
		if (myLog.isDebugEnabled()) {
			myLog.debug("Inicio: realizarModificacionServicio(oInfoProceso,oSesionUsuario,oSessionContext,infoDem,infoSerRec,infoSerRecAnt,CAOrigen)"); 
		}
		
		// The outbound variant is always used here, so oInfoProceso is cast back from Object in
		// the overload.
		HashMap hHashRetorno = realizarModificacionServicio(oInfoProceso, true,
				oSesionUsuario, oSessionContext, infoDem, 
				infoSerRec, infoSerRecAnt, CAOrigen);	
		
		/** Presencia de errores */
		ArrayList error = (ArrayList) hHashRetorno.get("ERROR");
		// An ERROR list counts only when it is non-empty and its first entry is not null.
		if (error!=null && !error.isEmpty() && error.get(0)!=null) {
			myLog.warn("Existen errores: "+error);
			oInfoProceso.getMapaMsgErrores().addError(error);
		}
		
		return hHashRetorno;
		
	} //Fin de realizarModificacionServicio

	
	/**
	 * With bOutBound true, oInfo must be an InterfaceInfoProceso. The inbound action ignores
	 * oInfo.
	 */
	public HashMap realizarModificacionServicio(Object oInfo, boolean bOutBound, InterfaceSesionUsuario oSesionUsuario,
			SessionContext oSessionContext,	InfoDem infoDem, InfoSerRec infoSerRec, 
			InfoSerRec infoSerRecAnt, String CAOrigen) 
	throws RemoteException, SicasException, RemoveException, DatosException, FechaException {
		// Same switch to the older logic as in realizarAnulacionFaseServicio.
		String serveis_old = System.getProperty("sicas.serveis_dem.old");
		if (UtilesInfo.areStringEquals(serveis_old, "S"))
			return realizarModificacionServicio_old(oInfo, bOutBound, oSesionUsuario, oSessionContext,
					infoDem, infoSerRec, infoSerRecAnt, CAOrigen);
		
		
		
		EJBFachadaDemanda ejbDem = null;
		ServeisI accio = null;
		HashMap retorno = null;
		try {

			ejbDem = FactoriaDemanda.getFachadaDemanda();
			if (bOutBound)
				accio = ServeisDemFactory.modificacioServei(infoSerRec, infoSerRecAnt, oSesionUsuario,
						(InterfaceInfoProceso)oInfo, oSessionContext, infoDem, CAOrigen, ejbDem);
			else
				accio = ServeisDemFactory.modificacioServeiInbound(infoSerRec, infoSerRecAnt, oSesionUsuario,
						oSessionContext, infoDem, CAOrigen, ejbDem);
			retorno = (HashMap)accio.realizaAccion();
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
	
	

}

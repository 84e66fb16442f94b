package net.zalritra.reglas.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.serveis.ServeisDemFactory;
import net.zalritra.reglas.dem.serveis.ServeisI;
import net.zalritra.util.UtilsServidor;
import net.util.SicasException;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Rutinas de modificacion y registro de servicios recibidos de la demanda.
 */
public class UtilesServidorDemServ {
	
	/**
	 * The logger is keyed on the runtime class, so subclasses log under their own name.
	 */
	Logger myLog = Logger.getLogger(this.getClass());
	
	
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
		HashMap hHashRetorno = new HashMap();
		ArrayList aRetornoError = new ArrayList();
		InterfaceInfoProceso oInfoProceso = null;
		InfoComunicaciones oInfoCom = null;
		String modulo = null;;
		String proceso = null;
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
		EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();		
		String sitDem = (String) infoDem.get("CAM_DEM_COD_SIT_ACT");
		String fechaI   = (String) infoSerRec.get("CAM_DEM_FEC_INI_SER");
		String fechaF    = (String) infoSerRec.get("CAM_DEM_FEC_FIN_SER");
		String fechaOfr      = (String) infoSerRec.get("CAM_DEM_FEC_OFR");
		String fechaReq  = (String) infoSerRec.get("CAM_DEM_FEC_REQ");
		String indDuplicitatAct     = (String) infoSerRec.get("CAM_DEM_IND_DUP_SER");
		
		Fecha fechaSis = new Fecha();
		String oFechaActualS = fechaSis.fechaAString();
		
		String faseSer = InfoSerRec.obtenerFaseServicio(fechaI, 
				 												 	fechaF, 
																	fechaOfr, 
																	fechaReq, 
																	oFechaActualS
																	);
					
		// Phase "5" is rejected before any other check or write, so nothing is persisted. Outbound
		// callers get a specific error code; other callers only get the generic validation text.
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
		
		// When the dates are not consecutive, outbound callers receive every entry of the
		// service's own error list. Other callers receive only the generic text.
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
			 hHashRetorno.put("RESULTADO", new Integer(1));
			 aRetornoError.add("ERDEM0457"); //Servicio bloqueado. Protegido de cambios.
			 hHashRetorno.put("ERROR", aRetornoError);
			 return hHashRetorno;
		}
		
		
		// Outbound requests must carry a non-null proceso, because it is dereferenced here and in
		// the lock check above.
		if (bOutBound && (this.esProcesModificacio(proceso) || proceso.equals("MODIFICAR_CURS"))){
			
			String numCursAnt = (String)infoSerRecAnt.get("CAM_DEM_NUM_CUR_SER");
			String numCurs    = (String)infoSerRec.get("CAM_DEM_NUM_CUR_SER");
			
			// A change from null to a value, or from a value to null, counts as a change. Two
			// values that differ only in letter case do not count here.
			if(numCurs != null && numCursAnt == null ||
			   numCurs == null && numCursAnt != null ||
			   numCurs != null && numCursAnt != null && !numCurs.equalsIgnoreCase(numCursAnt))
			{
				// Valida canvi del numero del curs
				
				if(infoSerRec.isItinerari()){
					
					// This branch is only reached for outbound requests, so oInfoProceso is
					// non-null.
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
				
				// The check looks at the previous record, so the course number of a duplicated
				// activity cannot be changed whatever the new record says.
				if(infoSerRecAnt.isActivitat() && infoSerRecAnt.isActivitatDuplicada()){
					aRetornoError.add("ERDEM0549"); // MODIFICAR_CURS el número de curso de una actividad de un itinerario duplicado
					hHashRetorno.put("ERROR", aRetornoError);
					hHashRetorno.put("RESULTADO", new Integer(1));
					return hHashRetorno;
				}
			}
			
			// Unlike the check above, this comparison is case-sensitive. A case-only change, or a
			// value where there was none, still runs the duplicate course number check.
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
			
			// Failed itinerary or activity validation is reported like failed date validation.
			// Outbound callers get the service errors and other callers get the generic text.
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
		


		
		// The reception registration date is stamped only the first time an end date appears.
		// Later edits of an existing end date leave it unchanged. RES defaults to "P" only when it
		// is absent.
		if (infoSerRecAnt.get("CAM_DEM_FEC_FIN_SER") == null && infoSerRec.get("CAM_DEM_FEC_FIN_SER") != null){
		//Rellena campo FEC REGISTRO RECEPC si no existe antes y si se ha escrito la feha fin
			
			String fechaSisS = fechaSis.fechaAString();
			infoSerRec.put("CAM_DEM_FEC_REG_REC", fechaSisS);
			if (infoSerRec.get("CAM_DEM_RES") == null){
			//RES valor por defecto
				infoSerRec.put("CAM_DEM_RES", "P");
			}
		}
		
		String oldFecFinPrev = (String)infoSerRecAnt.get("CAM_DEM_FEC_FIN_PRE");
		String newFecFinPrev = (String)infoSerRec.get("CAM_DEM_FEC_FIN_PRE");
		
		String oldFecFin = (String)infoSerRecAnt.get("CAM_DEM_FEC_FIN_SER");
		String newFecFin = (String)infoSerRec.get("CAM_DEM_FEC_FIN_SER");
		String codiServei = (String)infoSerRec.get("CAM_DEM_COD_SER");
		String newFecIni = (String)infoSerRec.get("CAM_DEM_FEC_INI_SER");

		// Automatic suspension logic runs only for outbound requests, or inbound ones with no
		// origin or origin "99". The planned or real end date must have changed, the service type
		// must be marked for automatic suspension, and the service must have started today or
		// earlier.
		if ((bOutBound || CAOrigen == null || CAOrigen.equals("99")) &&
			(hasBeenModified(oldFecFinPrev, newFecFinPrev) || hasBeenModified(oldFecFin, newFecFin)) &&
			UtilesDem.esServicioSuspAuto(codiServei, oSesionUsuario) &&
			new Fecha(newFecIni).comparaFechas(new Fecha()) <= 0){
			//Si se modifica la fecha prevista/fin o la fecha fin de la lgica de ServicioAutomatico
			//Se ejecuta SuspensionAsitenciaCurso
			if (sitDem.equals("A") && 
				newFecFin != null && 
				new Fecha(newFecFin).comparaFechas(new Fecha()) > 0){
				
				// For inbound requests oInfoProceso is null at this point.
				this.suspensionAutomaticaAsistenciaCurso(oInfoProceso, oSesionUsuario, oSessionContext, infoDem, infoSerRec);
				
			}else if (sitDem.equals("S")){
				ArrayList totsServeis = fachada.consultarServiciosRecibidos(infoDem, 
						oSesionUsuario, 
						modulo, 
						proceso);
				
				// An already suspended demand gets a new suspension end only when no other service
				// of the demand ends later.
				if(!existeixServeiAmbDataFiPosterior((String)infoSerRec.get("CAM_DEM_IDE_SER"),
													totsServeis,
													newFecFin,
													newFecFinPrev,
													oSesionUsuario)){
									
					
					String causa = oSesionUsuario.getElemento("SERVICIO-CAUSITDE", codiServei, null);
					if (causa != null){
						
						String sFechaFinSuspAct = UtilesDem.calculoFechaFinSuspension_Servicio(oSesionUsuario, 
																							   codiServei, 
																							   causa, 
																							   (String)infoSerRec.get("CAM_DEM_FEC_FIN_PRE"), 
																							   (String)infoSerRec.get("CAM_DEM_FEC_FIN_SER"));
						
						
						// The later of the stored and the computed suspension end is kept, so the
						// suspension end never moves earlier. With no stored value, the computed
						// one is used as is.
						String fechaFinSuspAnt = (String)infoDem.get("CAM_DEM_FEC_FIN_SUS");
						if(fechaFinSuspAnt != null){
							Fecha oFechaFinSuspAnt = new Fecha(fechaFinSuspAnt);
							Fecha oFechaFinSuspAct = new Fecha(sFechaFinSuspAct);
							if(oFechaFinSuspAnt.comparaFechas(oFechaFinSuspAct)>0){
								sFechaFinSuspAct = fechaFinSuspAnt;
							} 
						}
						
						// The administrative situation is written before the service update below.
						// If that update throws, only outbound requests mark the transaction for
						// rollback.
						infoDem.put("CAM_DEM_FEC_FIN_SUS", sFechaFinSuspAct);
						fachada.modificarSituacionAdministrativa(infoDem, oSesionUsuario);
						
					}
				}
				
				
			}
				
			
			
		}
		
		try {
			
			if(myLog.isDebugEnabled())myLog.debug("Actualizamos en base de datos el servicio obtenido");
			// The action type defaults to "14". Outbound processes MODIF_TUTOR_SERVEI and
			// MODIF_DADES_ITIN_ACTIV_SERVEI change it to "27" and "29".
			String tipoAcc = new String("14");
			String codEG = (String)infoSerRec.get("CAM_DEM_ENT_GES_SER");
			if (codEG != null){
				Entidades entidad = new Entidades();
				// The managing entity id is derived from its code and stored alongside it. If the
				// code is absent, no id is set.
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
				
				infoSerRec = fachada.modificarServiciosRecibidos(infoSerRec,tipoAcc, oSesionUsuario);
				
				//comprobaciones de errores con el procesamiento posterior de los advices e informativos
				InfoError oInfoAdvice = oInfoProceso.getMapaMsgAdvertencias();
				InfoError oInfoInfor = oInfoProceso.getMapaMsgInformativos();
				UtilesServidorDem utilSerDem = new UtilesServidorDem();
				// Outbound errors are merged into the process message maps, and the result is
				// decided by those maps. In that case ERROR holds an empty list while RESULTADO is
				// 1.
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
						hHashRetorno.put("RESULTADO", new Integer(1));
						hHashRetorno.put("ERROR", aRetornoError);
						return hHashRetorno;
					}
			}else {
				
				// Origin "99" is updated through the same call as outbound requests. Any other
				// inbound origin uses the inbound variant.
				if(CAOrigen != null && CAOrigen.equals("99")){
					infoSerRec = fachada.modificarServiciosRecibidos(infoSerRec,tipoAcc, oSesionUsuario);
				}else{
					infoSerRec = fachada.modificarServiciosRecibidosInBound(infoSerRec,tipoAcc, oSesionUsuario);
				}
				
				List errores = infoSerRec.getErrores();
				if (errores !=null && !errores.isEmpty()){
					 // The whole error list is added as a single element, so ERROR holds one
					 // nested list.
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
			// Only outbound failures mark the EJB transaction for rollback. Inbound failures just
			// return the generic validation error.
			if(bOutBound){
				aRetornoError.add("ERDEM0002");
				oSessionContext.setRollbackOnly();
			} else
				aRetornoError.add("ERROR GENERAL VALIDACION");
			
			hHashRetorno.put("ERROR", aRetornoError);
			hHashRetorno.put("RESULTADO", new Integer(1));
			return hHashRetorno;
		} finally {
			// The facade is released however the try block exits, including the returns inside it.
			if (fachada != null){
				fachada.remove();
			}
		}
		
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
		
		// This overload always registers as outbound. Errors are copied into infoError only when
		// the list is non-empty and its first element is non-null.
		HashMap hHashRetorno = this.realizarRegistroServicio(oInfoProceso, true, infoError, oSesionUsuario, oContexto, 
																infoDem, infoSerRec, CAOrigen, peticionSEPEe, origenProceso);
		
		ArrayList error = (ArrayList)hHashRetorno.get("ERROR");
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
		// The system property is read on every call, so setting it to "S" at runtime switches to
		// the older registration path without a restart.
		if(UtilesInfo.areStringEquals(serveis_old,"S") ){
			return this.realizarRegistroServicio_old(oInfo, bOutBound, infoError, 
					oSesionUsuario, oContexto, infoDem, 
					infoSerRec, CAOrigen, peticionSEPEe, origenProceso);
		}
		
		EJBFachadaDemanda ejbDem = null;
		ServeisI accio = null;
		HashMap retorno = null;

		try {
			ejbDem = FactoriaDemanda.getFachadaDemanda();
			// There are three paths. Outbound with internal login uses the managed registration.
			// Outbound with external login uses the automatic one. Everything else is registered
			// as inbound.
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
			
			// The factory returns an action for every branch above, so accio is non-null here.
			retorno = (HashMap)accio.realizaAccion();
			
			// Fields the action set on its own copy of the service are merged back, so the
			// caller's infoSerRec reflects the registered state.
			infoSerRec.putAll(accio.getServei());
			
		}catch (Exception e) {
			// Exceptions propagate unchanged. The finally block still releases the facade EJB.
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
		
		ServeisI accio = null;
		HashMap retorno = null;
		EJBFachadaDemanda ejbDem = null;

		try {
			ejbDem = FactoriaDemanda.getFachadaDemanda();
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
			
			// As in the main registration, action changes are copied back into the caller's
			// service record.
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

	

}

package net.zalritra.reglas.dem.serveis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obj.InfoError;
import net.obj.InfoListServeisDem;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.serveis.validacions.ServeisValidator;

/**
 * Registers a service as a duplicate, either inserting or modifying it according to
 * tipoActualizacion. When duplication is not requested, it reports the phase the service already
 * exists in.
 */
public class RegistreServeiAmbDuplicat extends RegistreServei {
	private String  duplicar  = null;
	private InfoSerRecServer serveiObtingut = null;
	private String tipoActualizacion = null;
	private boolean isPeticioSPE = false;
	
	
	public void setDuplicar (String duplicar) {
		this.duplicar = duplicar;
	}
	public void setServeiObtingut(InfoSerRecServer serveiObtingut) {
		this.serveiObtingut = serveiObtingut;
	}
	
	/**
	 * Must be set before realizaAccion when duplicating, because it is dereferenced without a null
	 * check.
	 */
	public void setTipoActualizacion(String tipoActualizacion){
		this.tipoActualizacion = tipoActualizacion;
	} 
	public void setListaServeis(InfoListServeisDem listaServeis){
		this.listaServeis = listaServeis;
	}
	
	public void setIsPeticioSPE (boolean isPeticioSPE) {	
		this.isPeticioSPE = isPeticioSPE;
	}
	/**
	 * RegistreServei duplicat.
	 * 
	 * @return hHashRetorno Map
	 */
	@Override
	public Map realizaAccion() {
		if (myLog.isDebugEnabled()) {
			myLog.debug("Inici Registre Servei duplicat::");
			myLog.debug("servei::" + servei);
			myLog.debug("modulo::" + modulo);
			myLog.debug("proceso::" + proceso);
			myLog.debug("isPeticioSPE::" + isPeticioSPE);
			myLog.debug("procOrigen::" + procOrigen);
		}
		
		Map<String, Object> hHashRetorno = new HashMap<>();
		List<String> aRetornoError = new ArrayList<>();
		InfoError infoError = iip.getMapaMsgErrores();
		
		// si s'ha indicat duplicar i no és "N", es registra el servei.
		if (duplicar != null && (duplicar == null || !duplicar.equals("N"))) {
			try {
				// cas que no s'ha obtingut servei per duplicar.
				if (serveiObtingut == null || serveiObtingut.isEmpty()) {
					// omplirm l'objecte serveiObtingut amb les dades de l'objecte servei
					// les dades de servei tenen informació actualitzada (p.e RELABORAL)
					serveiObtingut = new InfoSerRecServer();
					// With no obtained service, a copy of servei is used instead, and its error
					// list is reset before validation.
					serveiObtingut.putAll(servei);	
					serveiObtingut.setErrores(new ArrayList());
					if (! validaDadesServei(serveiObtingut, hHashRetorno))
						// fi de l'execució davant el caso d'error de validació
						return hHashRetorno;
				} // fi caso servicio por duplicar
				else {
					// actualitzo com duplicat alser el servicio M
					serveiObtingut.setDadesCarregaServei(servei);
					
					// The process is set on isu before the blocking check runs.
					isu.putProceso(iip.getProceso());
					// Si el servicio anterior está bloqueado, llamamos al BLOQUEAR para q nos dé el error
					if (!ServeisValidator.validaBloqueigRegistreServei(serveiObtingut, isPeticioSPE, true, iip, isu, aRetornoError)) {
						incorporaError(aRetornoError, "ERDEM0457");
						creaMapSalida(hHashRetorno, aRetornoError);
						return hHashRetorno;
					} // fi !validaBloqueigRegistreServei
					
					// The course duplicate check is given no previous service. It writes its own
					// error into hHashRetorno.
					if (isNumCursDuplicated(null, listaServeis, hHashRetorno))
						return hHashRetorno;
					
					// Errors are reset after the data load so that validaDadesServei starts from
					// an empty list.
					serveiObtingut.setErrores(new ArrayList()); 
					
					if (! validaDadesServei(serveiObtingut, hHashRetorno))
						// fi de l'execució davant el caso d'error de validació
						return hHashRetorno;
					
					if (! ServeisValidator.validaAltaServeiItinerariActivitat(serveiObtingut, listaServeis, proceso, aRetornoError)) {			
						creaMapSalida(hHashRetorno, aRetornoError);
						return hHashRetorno;
					} // fi validaAltaServeiItinerariActivitat

	
					if (! ServeisValidator.validaAltaServeiActiva(serveiObtingut, listaServeis, ejbDem, infoDem, iip, isu, aRetornoError)) {			
						creaMapSalida(hHashRetorno, aRetornoError);
						return hHashRetorno;
					} // fi validaAltaServeiActiva
	
				} 
	
				// FACTURABLE is "S" only for phase "1" together with either ALTA or a service that
				// was loaded but not started. Every other case stays "N". ALTA is matched
				// case-sensitively, while MODIFICACION below ignores case.
				hHashRetorno.put("FACTURABLE", "N");
				if (UtilesInfo.areStringEquals(servei.getFase(), "1")) {
					if (tipoActualizacion.equals("ALTA")){
						hHashRetorno.put("FACTURABLE", "S");
					}else{	
						hHashRetorno.put("FACTURABLE", "N");
						if(isCargadoNoIniciado(serveiObtingut))
							hHashRetorno.put("FACTURABLE", "S");
					}
				}
				String tipoAccionAud = (String)infoDem.get("CAM_DEM_TIP_ACC");
			
				if (myLog.isDebugEnabled())
					myLog.debug("Actualizamos en base de datos el servicio obtenido");
				
				// nou camp: indicador duplicat servei. 
				serveiObtingut.put("DUPLICADO", duplicar);
				
				if (myLog.isDebugEnabled()) {
					myLog.debug("servicioObtenido"+ serveiObtingut);
				}
				// Any value other than MODIFICACION (ignoring case), including ALTA, inserts the
				// service.
				if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")){
					serveiObtingut = (InfoSerRecServer) ejbDem.modificarServiciosRecibidos(serveiObtingut, tipoAccionAud, isu);
	
					if (myLog.isDebugEnabled()) {
						myLog.debug("servicioObtenido de modificarServiciosRecibidos"+ serveiObtingut);
					}
				}else{
					serveiObtingut = (InfoSerRecServer) ejbDem.insertarServiciosRecibidos(serveiObtingut, isu);
	
					if (myLog.isDebugEnabled()) {
						myLog.debug("servicioObtenido de insertarServiciosRecibidos"+ serveiObtingut);
					}
				}
	
				// aRetornoErrores is the process's own error map, so errors left there by earlier
				// steps also make this registration fail.
				InfoError aRetornoErrores = infoError;
	
				// Obtencion de los mapas de adviertencias e informativos
				InfoError oInfoAdvice = iip.getMapaMsgAdvertencias();
				// Obtención del mapa de informativos.
				InfoError oInfoInfor = iip.getMapaMsgInformativos();
	
				//utilitzo l'objecte UtilesServidorDem
				UtilesServidorDem utilSerDem = new UtilesServidorDem();
				utilSerDem.comprobacionesErrores(serveiObtingut.getErrores(),
								  				aRetornoErrores,
								  				oInfoAdvice,
								  				oInfoInfor,
								  				oContexto,
								  				iip.getModulo(),
								  				iip.getProceso(),
								  				iip.getClave(),
								  				"");
				if(! aRetornoErrores.isEmpty()){
					if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")){
						if (myLog.isDebugEnabled()) 
							myLog.debug("Error en modificarServiciosRecibidos RN12 (E2)");
						
					} else {
						if (myLog.isDebugEnabled()) 
							myLog.debug("Error en insertarServiciosRecibidos RN12 (E2)");
					}
					
					// RESULTADO is a String here, unlike the Integer codes used in
					// ModificacioServei.
					hHashRetorno.put("RESULTADO", "Error");
	
					return hHashRetorno;
				}
			} // fi try
			catch (Exception e) {
				myLog.error("RegistreServeiAmbDuplicat.realizaAccio, Excepci\u00f3n.", e);
				// s'ha produït l'excepció
				infoError.addError("ERDEM0002");
				hHashRetorno.put("RESULTADO", "Error");
				return hHashRetorno;
			} // fi catch
			hHashRetorno.put("RESULTADO", "Registro de servicio realizado");
			// Uses the id of the stored service returned by the insert or the update.
			hHashRetorno.put("IDENTIFICADOR_SERVICIO", serveiObtingut.getSrvId().toString());
			
			// Copies the stored values back into servei so the caller sees the registered data.
			servei.putAll(serveiObtingut);
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("Fi RegistreServei duplicat Resultat::" +  hHashRetorno);
			}
			return hHashRetorno;
		} // fi if 
		
		// error porque existe el servicio en la fase indicada
		else {
			// Each existing phase has its own error: "4" gives ERDEM0108, "3" gives ERDEM0109, "2"
			// gives ERDEM0106, "1" gives ERDEM0105, and anything else gives ERDEM0133.
			if (UtilesInfo.areStringEquals(servei.getFase(), "4")) {
				if (myLog.isDebugEnabled()) 
					myLog.debug("Servicio en fase requerido ya existente");
				infoError.addError("ERDEM0108");
				hHashRetorno.put("RESULTADO", "Error");
				return hHashRetorno;
			} // fi if (UtilesInfo.areStringEquals(servei.getFase(),..
			else if (UtilesInfo.areStringEquals(servei.getFase(), "3")) {
				if (myLog.isDebugEnabled()) 
					myLog.debug("Servicio en fase ofrecido ya existente");
				infoError.addError("ERDEM0109");
				hHashRetorno.put("RESULTADO", "Error");
				return hHashRetorno;
			} // fi else if (UtilesInfo.areStringEquals(servei.getFase(), ..
			else if (UtilesInfo.areStringEquals(servei.getFase(), "2")) {
				if (myLog.isDebugEnabled()) 
					myLog.debug("Servicio en fase en curso ya existente");
				infoError.addError("ERDEM0106");
				hHashRetorno.put("RESULTADO", "Error");
				return hHashRetorno;
			} // fi else if (UtilesInfo.areStringEquals(servei.
			else if (UtilesInfo.areStringEquals(servei.getFase(), "1")) {
				if (myLog.isDebugEnabled()) 
					myLog.debug("Servicio en fase recibido ya existente");
				infoError.addError("ERDEM0105");
				hHashRetorno.put("RESULTADO", "Error");
				return hHashRetorno;
			} // fi else if (UtilesInfo.areStringEquals(
			else { // cas fase desconeguda
				if (myLog.isDebugEnabled()) 
					myLog.debug("Fase: Desconocida");
				infoError.addError("ERDEM0133");
				hHashRetorno.put("RESULTADO", "Error");
				return hHashRetorno;
			} // fi else fase desconeguda
		} // fi else servei en fase existent
	} // fi realizaAccion


} //fi RegistreServeiAmbDuplicat

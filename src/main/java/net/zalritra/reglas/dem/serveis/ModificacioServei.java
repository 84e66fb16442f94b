package net.zalritra.reglas.dem.serveis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoListServeisDem;
import net.obj.InfoSerRec;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemServ;
import net.zalritra.reglas.dem.serveis.validacions.ServeisValidator;
import net.util.dem.UtilesDem;

/**
 * Classe especialitzada en modificació de serveis.
 * 
 *
 */
public class ModificacioServei extends ServeisDemanda implements ServeisI {
	/**
	 * State of the service before the modification. realizaAccion and its checks read it without a
	 * null check, so it must be set before realizaAccion runs.
	 */
	protected InfoSerRecServer serveiAnterior = null;

	// context de l'EJB, per marcar rollback en cas d'error
	protected SessionContext oSessionContext = null;

	/**
	 * Built inside realizaAccion from the services read from the database. validaNombreCurs and
	 * modificaSituAdmiDema both use it, so they must run after it is set.
	 */
	protected InfoListServeisDem listaServeis = null;

	// especific del procés de modificació
	protected String modulo = null;
	/**
	 * Filled by asignaModulProces. It stays null when a subclass overrides that method to do
	 * nothing.
	 */
	protected String proceso = null;

	/**
	 * Fixa l'estat del servei abans de la modificacio.
	 * 
	 * @param serveiAnterior
	 */
	public void setServeiAnterior(InfoSerRecServer serveiAnterior) {
		this.serveiAnterior = serveiAnterior;
	}

	/**
	 * Setter per donar valor al paràmetre oSessionContext.
	 * @param oSessionContext SessionContext valor.
	 */
	public void setoSessionContext(SessionContext oSessionContext) {
		this.oSessionContext = oSessionContext;
	}
	
	
	/* modificació de servicis rebuts
	 */
	@Override
	public Map<String, Object> realizaAccion() {
		if (myLog.isDebugEnabled()) {
			myLog.debug("ModificacioServei::");
			myLog.debug("servei::" + servei);
			myLog.debug("serveiAnterior::" + serveiAnterior);
		}
		Map<String, Object> hHashRetorno = new HashMap<>();
		List<String> aRetornoError = new ArrayList<>();
		Fecha fHoy = new Fecha();
		
		try {

			// Phase "5" is rejected with ERDEM0133 before any validation or database access takes
			// place.
			if (UtilesInfo.areStringEquals("5", servei.getFase())) {
				if (myLog.isDebugEnabled()) {
					myLog.debug("Fase: Desconocida");
				}
				incorporaError(aRetornoError, "ERDEM0133");
				creaMapSalida(hHashRetorno, aRetornoError);
				return hHashRetorno;
			}

			if (! validaDadesServei(servei, hHashRetorno))
				return hHashRetorno;

			if (! validaBloqueigServei(hHashRetorno))
				return hHashRetorno;

			List<InfoSerRec> aServiciosConsultados;
			// A null list means the lookup has already written its error into hHashRetorno, so the
			// method just returns the map.
			aServiciosConsultados = getLlistaServeisBDLocal(hHashRetorno, modulo, proceso);
			if (aServiciosConsultados == null)
				return hHashRetorno;
			
			// configuro objecte llista de tipus InfoListServeisDem
			listaServeis = new InfoListServeisDem();
			listaServeis.setProcedenciaSOC();
			listaServeis.setLista(ServeisDemFactory.adaptadorListaServeisServer(aServiciosConsultados, isu));

			if (! validaNombreCurs(hHashRetorno))
				return hHashRetorno;

			if (! ServeisValidator.validaModiServeiItinerariActivitat(servei, serveiAnterior, listaServeis, proceso, aRetornoError)) {			
				creaMapSalida(hHashRetorno, aRetornoError);
				return hHashRetorno;
			}


			// cas de modificació d'itinerari demandat
			if (!UtilesInfo.areStringEquals((String)servei.get("CAM_DEM_ITI_COD"), (String)serveiAnterior.get("CAM_DEM_ITI_COD"))) {
				// The new itinerary is assigned first, and only then validated against
				// serveiAnterior. A failure in either step stops the modification.
				if (! asignarItinerari(aRetornoError)) {
					creaMapSalida(hHashRetorno, aRetornoError);
					return hHashRetorno;
				}
				if (! ServeisValidator.validaModiServeiItinDem(servei, serveiAnterior, proceso, aRetornoError)) {			
					creaMapSalida(hHashRetorno, aRetornoError);
					return hHashRetorno;
				}
			}

			// si s'informa ara la data de fi, es registra la data de recepció
			if (serveiAnterior.getDataFi() == null && servei.getDataFi() != null) {
				servei.setDataRegistreRebut(fHoy);
				if (servei.getResultat() == null)
					servei.setResultat("P");
			}

			// Informació de registre
			omplirCARegistreServei(null);

			// Runs after the end date and the registration data are filled in, so the suspension
			// logic sees the final dates. It also runs before the database update.
			if (! modificaSituAdmiDema(hHashRetorno))
				return hHashRetorno;

			String tipoAcc;
			tipoAcc = obtindreAccioAuditoria();
			
			if (! actualitzaBD(tipoAcc, hHashRetorno))
				return hHashRetorno;
		} // fi try
		catch(Exception e) {
			myLog.error("ModificacioServei.realizaAccio, Excepci\u00f3n.", e);
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			
			// Rollback is marked only when an EJB context was injected. Without one, the error map
			// is still returned, but the transaction is left as it is.
			if (oSessionContext != null)
				oSessionContext.setRollbackOnly();
			incorporaError(aRetornoError, "ERDEM0002");
			creaMapSalida(hHashRetorno, aRetornoError);
			return hHashRetorno;
		} // fi catch
		
		// Tot correcte, retornem resultat 0
		hHashRetorno.put("RESULTADO", new Integer(0));
		if (myLog.isDebugEnabled())
			myLog.debug("ModificacioServei Resultat::" + hHashRetorno);
		return hHashRetorno;
	} // fi realizaAccion

	
	/**
	 * A la modificació de serveis es verifica que el servei no estigui bloquejat
	 * per al procés, si el procés és de modificació o de modificació de curs.
	 * 
	 * @param hHashRetorno Map<String, Object>
	 * @return if ok
	 */
	protected boolean validaBloqueigServei(Map<String, Object> hHashRetorno) {
		if (myLog.isDebugEnabled())
			myLog.debug("validaBloqueigServei");

		List<String> aRetornoError = new ArrayList<>();
		
		// Blocking applies only to modification processes and MODIFICAR_CURS. Under any other
		// process the service passes whatever its blocked state.
		if ((isProcesModificacio(iip.getProceso())
			  || UtilesInfo.areStringEquals(iip.getProceso(), "MODIFICAR_CURS"))
		    && (isu.esServicioBloqueado(iip.getProceso(), servei.getCodiServei()))) {
			incorporaError(aRetornoError, "ERDEM0457");
			creaMapSalida(hHashRetorno, aRetornoError);
			return false;
		}

		return true;
	} // fi validaBloqueig

	protected boolean validaNombreCurs(Map<String, Object> hHashRetorno) {
		if (myLog.isDebugEnabled())
			myLog.debug("validaNombreCurs");

		List<String> aRetornoError = new ArrayList<>();
		try {
			if (isProcesModificacio(iip.getProceso())
					 || UtilesInfo.areStringEquals(iip.getProceso(), "MODIFICAR_CURS")) {
				//si es modificación y ha cambiado la acción
				if (! UtilesInfo.areStringEquals(servei.getCodiAccio(), serveiAnterior.getCodiAccio())) {
					
					// When the action code changes, an itinerary with related activities in
					// listaServeis fails with ERDEM0548. An activity whose previous state was
					// duplicated fails with ERDEM0549.
					if (servei.isItinerari() && (listaServeis.getActivitatsRelacionadesItinerari(servei).size() > 0)) {
						incorporaError(aRetornoError, "ERDEM0548");
						creaMapSalida(hHashRetorno, aRetornoError);
						return false;
					}
					else {
						//SI ES ACTIVIDAD Y DUPLICADA
						if (servei.isActivitat()) {
							if (serveiAnterior.isActivitatDuplicada()) {
								incorporaError(aRetornoError, "ERDEM0549");
								creaMapSalida(hHashRetorno, aRetornoError);
								return false;
							}
						} // fi if (servei.isActivitat))
					}
				} // fi if (!UtilesInfo.areStringEquals(servei.getCodiAccio(), serveiAnterior.getCodiAccio()))

				// The course number duplicate check runs for these processes even when the action
				// code is unchanged. It writes its own error into hHashRetorno.
				if (isNumCursDuplicated(serveiAnterior, listaServeis, hHashRetorno))
					return false;
			} // fi if ((isProcesModificacio..
		} // fi try
		catch(Exception e) {
			myLog.error("ModificacioServei.validaNombreCurs, Excepci\u00f3n.", e);
			incorporaError(aRetornoError, "ERDEM0002");
			creaMapSalida(hHashRetorno, aRetornoError);
			return false;
		} // fi catch

		return true;
	} // fi validaNombreCurs

	/**
	 * Actualitza el servei a la base de dades.
	 * 
	 * @param tipoAccionAud String
	 * @param hHashRetorno Map<String, Object>
	 * @return if ok
	 */
	protected boolean actualitzaBD(String tipoAccionAud, Map<String, Object> hHashRetorno) {
		if (myLog.isDebugEnabled())
			myLog.debug("actualitzaBD");

		List<String> aRetornoError = new ArrayList<>();
		try {
			// Calculo el IdOtg para guardarlo en el servicio
			if(servei.getCodOtg() != null){
				Entidades entidad = new Entidades();
				String idEG= entidad.obtenerIdEntidadGestora(servei.getCodOtg());
				servei.setIdOtg(idEG);
			}
			
			// servei is replaced by the returned object, so the errors read next are those
			// produced by the update.
			servei = (InfoSerRecServer) ejbDem.modificarServiciosRecibidos(servei, tipoAccionAud, isu);

			//utilitzo l'objecte UtilesServidorDem
			UtilesServidorDem utilSerDem = new UtilesServidorDem();
			utilSerDem.comprobacionesErrores(servei.getErrores(),
							iip.getMapaMsgErrores(),
							iip.getMapaMsgAdvertencias(),
							iip.getMapaMsgInformativos(),
							oSessionContext,
							iip.getModulo(),
							iip.getProceso(),
							iip.getClave(),
							"");

			// Success is decided by the process error map after comprobacionesErrores, not by
			// servei.getErrores() directly.
			if (iip.getMapaMsgErrores().isEmpty())
				return true;

			hHashRetorno.put("RESULTADO", new Integer(1));
			hHashRetorno.put("ERROR", aRetornoError);
			if (myLog.isDebugEnabled())
				myLog.debug("Error actualitzaci\u00f3 BD::" + hHashRetorno);
			return false;
		} // fi try
		catch(Exception e) {
			myLog.error("ModificacioServei.actualitzaBD, Excepci\u00f3n.", e);
			if (oSessionContext != null)
				oSessionContext.setRollbackOnly();
			incorporaError(aRetornoError, "ERDEM0002");
			creaMapSalida(hHashRetorno, aRetornoError);
			return false;
		} // fi catch	
	}  // fi actualitzaBD

	/**
	 * modificar situació administrativa d'un usuari.
	 * 
	 * @return boolean
	 * @param hHashRetorno Map<String, Object>
	 */
	protected boolean modificaSituAdmiDema(Map<String, Object> hHashRetorno) {
		if (myLog.isDebugEnabled())
			myLog.debug("modificaSituAdmiDema::" + infoDem);

		List<String> aRetornoError = new ArrayList<>();
		try {
			Fecha fHoy = new Fecha();
			String sitAdmDem = (String)infoDem.get("CAM_DEM_COD_SIT_ACT");

			// Suspension is reconsidered only when all of these hold: an end date exists, one of
			// the end dates changed, the service is of an automatic suspension type, and it starts
			// today or earlier.
			if (((servei.getDataFiPrevista() != null) || (servei.getDataFi() != null))
				&& ((! UtilesInfo.areDataEquals(serveiAnterior.getDataFiPrevista(), servei.getDataFiPrevista(), false))
					      || (! UtilesInfo.areDataEquals(serveiAnterior.getDataFi(), servei.getDataFi(), false)))
				&& UtilesDem.esServicioSuspAuto(servei.getCodiServei(), isu)
				&& (servei.getDataInici().comparaFechas(fHoy, false) <= 0)) {
				// se intenta realizar suspensión automáticas en la modificación de servicios
				// si el servicio es de fecha actual o anterior
				// y si las fechas previstas del servicio se han cambiado 

				if (UtilesInfo.areStringEquals(sitAdmDem, "A") && 
						(servei.getDataFi() != null) && (servei.getDataFi().comparaFechas(fHoy, false) > 0)) {
					// An active demand ("A") is suspended automatically only when the real end
					// date is after today.
					new UtilesServidorDemServ().suspensionAutomaticaAsistenciaCurso(iip, isu, oSessionContext, infoDem, servei);
				}
				// Si ya está suspendido se recalcula la fecha de fin de suspensión
				else if (UtilesInfo.areStringEquals(sitAdmDem, "S") &&
						! listaServeis.isServeiAmbSuspAutoAmbDataFiPosterior(servei, isu)) {
					// A suspended demand ("S") is recalculated only when no other service in
					// listaServeis keeps an automatic suspension with a later end date. A service
					// with no configured cause leaves the demand untouched.
					String causa = isu.getElemento("SERVICIO-CAUSITDE", servei.getCodiServei(), null);
					if (causa != null) {
						String sDataFi = (servei.getDataFi() != null) ? servei.getDataFi().fechaAString() : null;
						String sDataFiPre = (servei.getDataFiPrevista() != null) ? servei.getDataFiPrevista().fechaAString() : null;
						String sDataFiSuspAct = UtilesDem.calculoFechaFinSuspension_Servicio(isu, servei.getCodiServei(), causa,
								sDataFiPre, sDataFi);
						String sDataFiSuspAnt = (String)infoDem.get("CAM_DEM_FEC_FIN_SUS");
						if (sDataFiSuspAnt != null) {
							Fecha dataFiSuspAnt = new Fecha(sDataFiSuspAnt);
							Fecha dataFiSuspAct = new Fecha(sDataFiSuspAct);
							// The later of the stored and the newly computed suspension end wins,
							// so a modification here never shortens an existing suspension.
							if (dataFiSuspAnt.comparaFechas(dataFiSuspAct, false) > 0)//Se queda la mayor
								sDataFiSuspAct = sDataFiSuspAnt;
						}
						infoDem.put("CAM_DEM_FEC_FIN_SUS", sDataFiSuspAct);
						if (myLog.isDebugEnabled())
							myLog.debug("Modifica situaci\u00f3 administrativa::" + infoDem);

						/**
						 Si canviam la data de fi s'ha de tornar a calcular la data de fi de suspensió
						 si encara està suspès, No li hem de treure la suspensió automàtica.
						*/
						ejbDem.modificarSituacionAdministrativa(infoDem, isu);
					} // fi IF CAUSA
				} // fi else if
			} // fi if
				
		} // fi try
		catch (Exception e) {
			myLog.error("ModificacioServei.modificaSituAdmiDema, Excepci\u00f3n.", e);
			incorporaError(aRetornoError, "ERDEM0002");
			creaMapSalida(hHashRetorno, aRetornoError);
			return false;
		} // fi catch	Excepción

		return true;
	} // fi modificaSituAdmiDema


	/**
	 * Definim els valors del módul i procés
	 */
	protected void asignaModulProces() {
		modulo = iip.getModulo();
		proceso = iip.getProceso();
	} // fi asignaModulProces

	/**
	 * Obté el tipus d'acció d'auditoria segons el procés.
	 * 
	 * @return String
	 */
	private String obtindreAccioAuditoria(){
		// The audit action is "27" for MODIF_TUTOR_SERVEI, "29" for MODIF_DADES_ITIN_ACTIV_SERVEI,
		// and "14" otherwise. A null iip also yields "14".
		String retorno = new String("14");
		if (iip != null && UtilesInfo.areStringEquals("MODIF_TUTOR_SERVEI", iip.getProceso())){
			retorno = "27";
		} // fi if (iip != null )
		if (iip != null && UtilesInfo.areStringEquals("MODIF_DADES_ITIN_ACTIV_SERVEI", iip.getProceso())){
			retorno = "29";
		} // fi if (iip != null )
		return retorno;
	}
	
} // fi class ModificacioServei

package net.zalritra.reglas.dem.serveis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.intermediacion.clases.DatosException;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;

/**
 * Classe especialitzada en modificació de serveis del SCE provinents
 * d'un SCE diferent.
 * 
 *
 */
public class ModificacioServeiInbound extends ModificacioServei {

	/**
	 * La modificació de serveis InBound no bloqueja serveis.
	 * 
	 * @param hHashRetorno Map<String, Object>
	 * @return if ok
	 */
	@Override
	protected boolean validaBloqueigServei(Map<String, Object> hHashRetorno) {
		return true;
	} // fi validaBloqueigServei

	/**
	 * Inbound modifications skip the course number and action-change checks entirely.
	 */
	@Override
	protected boolean validaNombreCurs(Map<String, Object> hHashRetorno) {
		return true;
	} // fi validaNombreCurs
	
	/**
	 * Només es modifica la situació administrativa de la demanda si la 
	 * CA d'origen del servei és nul·la o és "99".
	 */
	@Override
	protected boolean modificaSituAdmiDema(Map<String, Object> hHashRetorno) {
		// A null origin is treated the same as "99" here, so it goes through the situation change.
		if ((servei.getCAOrigen() != null) && (! UtilesInfo.areStringEquals(servei.getCAOrigen(), "99"))) {
			return true;
		}
		// anem a canviar la situació
		else  return super.modificaSituAdmiDema(hHashRetorno);
	} // fi modificaSituAdmiDema
	
	/**
	 * Actualitza el servei a la base de dades.
	 * 
	 * @param tipoAccionAud String
	 * @param hHashRetorno Map<String, Object>
	 * @return if ok
	 */
	@Override
	protected boolean actualitzaBD(String tipoAccionAud, Map<String, Object> hHashRetorno) {
		if (myLog.isDebugEnabled())
			myLog.debug("actualitzaBD");

		List<String> aRetornoError = new ArrayList<>();
		try {
			// Only origin "99" uses the regular update. A null origin goes to the inbound update,
			// unlike in modificaSituAdmiDema, where null is treated as "99".
			if ((servei.getCAOrigen() != null) && (UtilesInfo.areStringEquals(servei.getCAOrigen(), "99")))
				servei = (InfoSerRecServer) ejbDem.modificarServiciosRecibidos(servei, tipoAccionAud, isu);
			else 
				servei = (InfoSerRecServer) ejbDem.modificarServiciosRecibidosInBound(servei, tipoAccionAud, isu);
			// Errors come straight from the returned service. Each one passes through
			// incorporaError, which replaces it with a generic text.
			if (servei.getErrores().isEmpty())
				return true;

			// incorporem els errors provinents d'altres moduls.
			for (int i = 0; i < servei.getErrores().size(); i++)
				incorporaError(aRetornoError, (String)servei.getErrores().get(i));
			creaMapSalida(hHashRetorno, aRetornoError);
			
			if (myLog.isDebugEnabled())
				myLog.debug("Error actualitzaci\u00f3 BD::" + hHashRetorno);
			return false;
		} // fi try
		catch(Exception e) {
			myLog.error("ModificacioServeiInbound.actualitzaBD, Excepci\u00f3n.", e);
			incorporaError(aRetornoError, "ERDEM0002");
			creaMapSalida(hHashRetorno, aRetornoError);
			return false;
		} // fi catch	
	}  // fi actualitzaBD

	/**
	 * modulo and proceso are left null, so the service lookup and the itinerary validations in
	 * realizaAccion receive null values.
	 */
	@Override
	protected void asignaModulProces() {
		// No fem res.
	} // fi asignaModulProces


	@Override
	protected boolean isDatesValides(InfoSerRecServer info) throws DatosException {
		return info.validaDatesServeiInbound();
	}

	@Override
	protected void incorporaError(List errores, String error) {
		// Every code collapses to one of two texts. ERDEM0002 becomes "ERROR GENERAL DATOS", and
		// any other code becomes "ERROR GENERAL VALIDACION".
		if (UtilesInfo.areStringEquals("ERDEM0002", error))
			error = "ERROR GENERAL DATOS";
		else 
			error = "ERROR GENERAL VALIDACION";
		errores.add(error);
	}
	
	@Override
	protected boolean asignarItinerari(List<String> errores) throws DatosException {
		try {
		// Any failure is rethrown as a DatosException carrying the original stack trace. The catch
		// in realizaAccion then reports it as ERDEM0002.
		return asignarItinerariInbound(errores);
		} // fi try
		catch(Exception e) {
			// L'error es propaga com a error general de dades.
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		} // fi catch Exception e
	}	// fi asignarItinerari

	/**
	 *  Omple els atributs relacionats amb el registre del servei. 
	 *  Estan definits en classe específica del registreServei.
	 */
	@Override
	protected void omplirCARegistreServei(InfoSerRecServer s) throws DatosException {
		omplirCARegistreServeiInbound();
	}
	
} // fi class ModificacioServeiInbound //

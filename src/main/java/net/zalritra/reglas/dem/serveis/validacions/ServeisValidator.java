/*
 * Each public method builds one validator object from the service data and context it is given,
 * then hands it to execucio, which runs executaValidacio against the caller's error list and
 * returns its boolean unchanged. The class keeps no state of its own, so these methods can be
 * called in any order and may nest. ValidaAltaServeiItinerariActivitat, for example, calls
 * validaDadesServeiItinerari and then validaDadesServeiActivitat on the same list. Error codes
 * reach the caller only through the errores list it passes in, and any DatosException from a
 * validator propagates as is.
 */
package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoListServeisDem;
import net.obj.InfoSerRecServer;

/**
 * Clase que deriva validaciones por peticiones
 */
public class ServeisValidator {
	/**
	 * Validacion inicial
	 */
	public static boolean validaIniciRegistre(InfoSerRecServer servei,InfoListServeisDem serveis, EJBFachadaDemanda ejbDem,
			InfoDem infoDem, boolean isPeticioSPE, boolean bOutbound, InterfaceInfoProceso iip, InterfaceSesionUsuario isu, List errores) throws DatosException{
		ValidacioServeisDemI validator = new ValidaIniciRegistre(servei,serveis, ejbDem, infoDem, isPeticioSPE, bOutbound, iip, isu);
		// Any codes the validator adds to errores are left in the caller's list, so the caller
		// reads both the boolean and the list after the call.
		return execucio(validator, errores);
	}

	/**
	 * Validacion de bloqueo del registro del servicio
	 */
	public static boolean validaBloqueigRegistreServei(InfoSerRecServer servei, boolean isPeticioSPE, boolean bOutbound, InterfaceInfoProceso iip, InterfaceSesionUsuario isu, List errores) throws DatosException{
		ValidacioServeisDemI validator = new ValidaBloqueigRegistreServei(servei, isPeticioSPE, bOutbound, iip, isu);
		return execucio(validator, errores);
	}	
	
	/** Validacion de bloqueo de la anulacion del servicio */
	public static boolean validaBloqueigAnulacioServei(InfoSerRecServer servei, InterfaceInfoProceso iip, InterfaceSesionUsuario isu, List errores) throws DatosException{
		ValidacioServeisDemI validator = new ValidaBloqueigAnulacioServei(servei, iip, isu);
		return execucio(validator, errores);
	}
	
	/** alta servicio con itinerario IT004 activo*/
	public static boolean validaAltaServeiActiva(InfoSerRecServer servei, InfoListServeisDem serveis, EJBFachadaDemanda ejbDem, InfoDem infoDem,InterfaceInfoProceso iip, 
		InterfaceSesionUsuario isu, List errores) throws DatosException {
		// The validator only checks services with code "176" that have a start date; all others
		// pass. It looks for an IT004 itinerary that matches that start date and has no end date.
		// If none is found it adds "ERDEM0576" and returns false, and it always calls
		// serveis.reset() on the way out.
		ValidacioServeisDemI validator = new ValidaAltaServeiActiva(servei, serveis, ejbDem, infoDem, iip, isu);
		return execucio(validator, errores);
	}
	
	/** modificacion servicio con itinerario IT004 activo*/
	public static boolean validaModifServeiActiva(InfoSerRecServer servei, InfoSerRecServer serveiAnterior, EJBFachadaDemanda ejbDem, InfoDem infoDem,InterfaceInfoProceso iip, 
		InterfaceSesionUsuario isu, List errores) throws DatosException {
		ValidacioServeisDemI validator = new ValidaModifServeiActiva(servei, serveiAnterior, ejbDem, infoDem, iip, isu);
		return execucio(validator, errores);
	}

	/**
	 * Valida datos de la actividad del servicio
	 */
	public static boolean validaDadesServeiActivitat(InfoSerRecServer servei, InfoListServeisDem serveis, List errores) throws DatosException {
		ValidacioServeisDemI validator = new ValidaDadesServeiActivitat(servei, serveis);
		return execucio(validator, errores);
	}
    
	/**
	 * Valida datos del itinerario del servicio
	 */
	public static boolean validaDadesServeiItinerari(InfoSerRecServer servei, List errores) throws DatosException{
		ValidacioServeisDemI validator = new ValidaDadesServeiItinerari(servei);
		return execucio(validator, errores);
	}

	public static boolean validaAltaServeiItinerariActivitat(InfoSerRecServer servei, InfoListServeisDem serveis, String proceso, List errores) throws DatosException {
		// Runs the itinerary check and then the activity check through this class, on the same
		// errores list. It stops at the first false, so on an itinerary failure the activity
		// errors are never collected.
		ValidacioServeisDemI validator = new ValidaAltaServeiItinerariActivitat(servei, serveis, proceso);
		return execucio(validator, errores);
	}
    
	public static boolean validaModiServeiItinerariActivitat(InfoSerRecServer servei, InfoSerRecServer serveiAnterior, InfoListServeisDem serveis, String proceso, List errores) throws DatosException {
		ValidacioServeisDemI validator = new ValidaModiServeiItinerariActivitat(servei, serveiAnterior, serveis, proceso);
		return execucio(validator, errores);
	}
    
	public static boolean validaBorratItineriAmbActivitats(InfoSerRecServer servei, InfoListServeisDem serveis, String proceso, List errores) throws DatosException {
		ValidacioServeisDemI validator = new ValidaBorratItineriAmbActivitats(servei, serveis, proceso);
		return execucio(validator, errores);
	}
    
	/**
	 * Common runner: the result is whatever executaValidacio returns for the supplied list. It
	 * adds no error handling, so a DatosException thrown by the validator reaches the public
	 * caller directly.
	 */
	private static boolean execucio(ValidacioServeisDemI validator, List errores) throws DatosException {
		//Realitzam validacio estatica
		boolean bRes = validator.executaValidacio(errores);
		validator = null;
		return bRes;
	}

	/**
	 * Validamos datos al modificar un itinerario
	 */
	public static boolean validaModiServeiItinDem(InfoSerRecServer servei, InfoSerRecServer serveiAnt, String proceso, List errores) throws DatosException{
		ValidacioServeisDemI validator = new ValidaModiServeiItinDem(servei, serveiAnt, proceso);
		return execucio(validator, errores);
	}	
}

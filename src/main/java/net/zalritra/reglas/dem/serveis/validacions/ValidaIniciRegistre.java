package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoListServeisDem;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;

/**
 * Esta clase <code>ValidaIniciRegistre</code> contiene las validaciones que deben cumplirse para 
 * poder iniciar el registro del servicio. 
 *
 */
public class ValidaIniciRegistre extends ValidacioServeisDem implements
		ValidacioServeisDemI {

	/** La sesion de usuario */
	private InterfaceSesionUsuario isu = null;
	/** El proceso de la acci&oacute;n */
	private InterfaceInfoProceso iip = null;
	/** Los servicios */
	private InfoListServeisDem serveis= null;
	/** indica si es outbound */
	private boolean bOutbound= true;
	/** ejb del demanda */
	private EJBFachadaDemanda ejbDem= null;
	/** indica si la peticion viene del SEPE-e */
	private boolean isPeticioSPE= false;
	
	
	/** Constructor. 
	 * @param serveis Todos los servicios.
	 * @param bOutbound if es outbound.
	 * @param infoDem la informacion de la nueva demanda padre.
	 * */
	public ValidaIniciRegistre(InfoSerRecServer servei, InfoListServeisDem serveis, EJBFachadaDemanda ejbDem, InfoDem infoDem, boolean isPeticioSpe, boolean bOutbound, InterfaceInfoProceso iip,
			InterfaceSesionUsuario isu) {
		super(servei);
		this.serveis = serveis;
		this.isPeticioSPE = isPeticioSpe;
		this.iip = iip;
		this.isu = isu;
		this.bOutbound = bOutbound;
		this.infoDem= infoDem;
		this.ejbDem= ejbDem;
	}

	/**
	 * Validaciones iniciar registro. Indica si se puede registrar el 
	 * servicio o no. 
	 */
	@Override
	public boolean executaValidacio(List errores) throws DatosException {
		
		if(myLog.isDebugEnabled()) myLog.debug("ValidaIniciRegistre::");
		if(myLog.isDebugEnabled()) myLog.debug("servei::" + servei);
		if(myLog.isDebugEnabled()) myLog.debug("serveis::" + serveis);
		if(myLog.isDebugEnabled()) myLog.debug("bOutbound::" + bOutbound);		
		if(myLog.isDebugEnabled()) myLog.debug("isPeticioSPE::" + isPeticioSPE);

        // The lock check runs first. On failure ERDEM0457 is added on top of whatever the lock
        // validation recorded, and the phase checks are skipped.
        if(!ServeisValidator.validaBloqueigRegistreServei(servei,isPeticioSPE, bOutbound ,iip, isu, errores) ){
        	errores.add("ERDEM0457");
        	if(myLog.isDebugEnabled()) myLog.debug("Error validació bloqueig serveis");
			return false;
        }

        //se deben de realizar todas las comprobaciones necesarias para cada tipo de fase 
        //aunque se hagan despues en el registro se debe asegurar que lo que se introduce es valido
		//para evitar hacer un update y tener un estado erroneo en la bd.
		if(!validacionsPerFase(errores))
			return false;
		
		//comporbaciones para el Itinerari
		if(!validacionsItinerari(errores))
			return false;

		
		if(myLog.isDebugEnabled()) myLog.debug("ValidaIniciRegistre::TRUE");
		return true;

	}

	/**
	 * Validacions per fase. Indica si se cumplen las validaciones 
	 * para la fase correspondiente. 
	 * 
	 * @param errores Los errores.
	 * 
	 * @return boolean
	 * 
	 * @throws DatosException si ocurre un error.
	 */
	private boolean validacionsPerFase(List errores) throws DatosException {
			// Stored copy of the service by id. It stays null when srvId is null or the id is not
			// among serveis.
			InfoSerRecServer infoId= null;
		try{
			// Phase is a single value, so at most one of the blocks below applies.
			if(myLog.isDebugEnabled()) myLog.debug("Validacions per fase " + servei.getFase());
			if(servei.getSrvId() != null) infoId= serveis.getServeiPerId(servei.getSrvId());

			
			//si la fase es Requerido
			if( UtilesInfo.areStringEquals(servei.getFase(), "4") ){
				// Equal dates are also rejected: a caducity date on the same day as the
				// requirement date gives ERDEM0130.
				if((servei.getDataCaducitat()!= null) && (servei.getDataCaducitat().comparaFechas(servei.getDataRequeriment(),false)<=0)){
					if(myLog.isDebugEnabled()) myLog.debug("La fecha de caducidad es menor o igual que la fecha de requerimiento");
					errores.add("ERDEM0130");
					return false;
		        }
				
				//en caso de ser requerido no se permite si la demanda esta en baixa
				if(isDemandaBaixa(errores,ejbDem,isu,iip)){
					if(myLog.isDebugEnabled()) myLog.debug("La demanda esta en baixa");
					return false;
				}
			}

			//si la fase es Ofrecido
			if( UtilesInfo.areStringEquals(servei.getFase(),"3") ){
				if(isDemandaBaixa(errores,ejbDem,isu,iip)){
					if(myLog.isDebugEnabled()) myLog.debug("La demanda esta en baixa");
					return false;
				}
				// An offered service whose id is not in serveis is only accepted from
				// MODIF_TUTOR_SERVEI; a null process, or none at all as on the inbound path, is rejected.
				if((servei.getSrvId() != null) && (infoId == null) &&  (iip == null || iip.getProceso() == null || !UtilesInfo.areStringEquals(iip.getProceso(),"MODIF_TUTOR_SERVEI"))){
					if(myLog.isDebugEnabled()) myLog.debug("El servei te informat srv_id " + servei.getSrvId() + " i el proces "+ (iip == null ? null : iip.getProceso()));
					errores.add("ERDEM0317");
					return false;
				}
				
			}
			
			//si la fase es en curso
			if(UtilesInfo.areStringEquals(servei.getFase(),"2")){
				// For phases 2 and 1, the SEPE-e community check runs before the id checks.
				if(!validaPeticioSpe(errores))
					return false;
				
				// The id is not in serveis: a service from another CA is rejected first with
				// ERDEM0319. Otherwise only MODIF_DATA_INICI_SERVEI, MODIF_DATA_INICI_SERVEI_AGE
				// and MODIF_TUTOR_SERVEI may go on.
				if(servei.getSrvId() != null && (infoId == null)){
					boolean isServeiOtraCA= isServeiOtraCA();
					
					if(isServeiOtraCA){
						if(myLog.isDebugEnabled()) myLog.debug("El servei es de altra CA i no cumpleix amb les condicions");
						errores.add("ERDEM0319");
						return false;
					}
					//comprobamos el proceso
		            if((iip == null) || (iip.getProceso() ==null) || !(
		                	(UtilesInfo.areStringEquals(iip.getProceso(),"MODIF_DATA_INICI_SERVEI"))
		                	|| (UtilesInfo.areStringEquals(iip.getProceso(),"MODIF_DATA_INICI_SERVEI_AGE"))
	                		|| (UtilesInfo.areStringEquals(iip.getProceso(),"MODIF_TUTOR_SERVEI")))){
		            	
		            	if(myLog.isDebugEnabled()) myLog.debug("Proces no valid");
		            	errores.add("ERDEM0318");
		            	return false;
		            }
				}
			}			
			
			//si la fase es recibido
			if( UtilesInfo.areStringEquals(servei.getFase(), "1") ){
				//en caso de que no sea el SEPE-e quien imputa el servicio
				if(!validaPeticioSpe(errores))
					return false;
				
				// Same rule as phase 2, with its own codes ERDEM0321 and ERDEM0322, and
				// MODIF_DATA_INICI_SERVEI_AGE is not accepted.
				if(servei.getSrvId() != null &&  (infoId == null)){
					boolean isServeiOtraCA= isServeiOtraCA();
					
					if(isServeiOtraCA){
						if(myLog.isDebugEnabled()) myLog.debug("El servei es de altra CA i no cumpleix amb les condicions");
						errores.add("ERDEM0321");
						return false;
					}
					//comprobamos el proceso
		            if((iip == null) || (iip.getProceso() ==null) || !(
		                	(UtilesInfo.areStringEquals(iip.getProceso(),"MODIF_DATA_INICI_SERVEI")) || (UtilesInfo.areStringEquals(iip.getProceso(),"MODIF_TUTOR_SERVEI")))){
		            	
		            	if(myLog.isDebugEnabled()) myLog.debug("Proces no valid");
		            	errores.add("ERDEM0322");
		            	return false;
		            }
				}
			}
			
		return true;
		}catch(Exception e){
			// Logged without a debug guard, then rethrown as the generic DatosException.
			myLog.error("validacionsPerFase, Excepción.", e);
			DatosException de= new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
	}

	/**
	 * Indica si el servicio lo presta una comunidad distinta 
	 * de la comunidad de origen de la sesion. 
	 * 
	 * @return boolean
	 * 
	 */
	private boolean isServeiOtraCA(){
		// Any mismatch between the session's origin community and the providing community counts
		// as another CA.
		if(!UtilesInfo.areStringEquals(isu.getCodigoComunidadOrigen(), servei.getCAPrestaServicio())){
			//es de otra CA
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Valida que, si la peticion viene del SEPE-e, la comunidad que 
	 * registra el servicio sea la que lo ha prestado. 
	 * 
	 * @param errores Los errores.
	 * 
	 * @return boolean
	 */
	private boolean validaPeticioSpe(List errores) {
		//si la peticion viene del SEPE-e
		if(isPeticioSPE){
			// Rejected when the service origin is set, differs from the providing CA and is not
			// "99". Also rejected when the origin is unset, the session community is set, differs
			// from the providing CA and is not "99".
			if(myLog.isDebugEnabled()) myLog.debug("La petición proviene del SEPE-e");
			//si el servicio no tiene comunidad de origen y *la comunidad de origen de la sesion no es igual esta comunidad
			//o
			//si tiene comunidad de origen y esta no es igual a la comunidad de prestacion del servicio
			//la comunidad de origen del servicio debe ser igual
			if( (( servei.getCAOrigen() != null)
					//se comprueba que no sea SEPE-e como CA Origen
					&& (!UtilesInfo.areStringEquals(servei.getCAOrigen(), servei.getCAPrestaServicio()))
					&& (!(UtilesInfo.areStringEquals(servei.getCAOrigen(), "99"))))
				|| ( (servei.getCAOrigen() == null)
					&& (isu.getCodigoComunidadOrigen() != null)
					&& (!UtilesInfo.areStringEquals(isu.getCodigoComunidadOrigen(), servei.getCAPrestaServicio()))
					&& (!(UtilesInfo.areStringEquals(isu.getCodigoComunidadOrigen(), "99")))))
					{		
				
				
				if(myLog.isDebugEnabled()) myLog.debug("La CA que registró el servicio no ha prestado el servicio y no es el SEPE-e quien anota el servicio");
				// Both codes are always added together.
				errores.add("ERDEM0131");
				errores.add("ERDEM0141");
				return false;
			}
		}
		
		// Requests not flagged isPeticioSPE always pass this check.
		return true;
	}
	
	/**
	 * Validacions per fase itinerari. 
	 * para la fase correspondiente. 
	 * 
	 * @param errores Los errores.
	 * 
	 * @return boolean
	 * 
	 * @throws DatosException si ocurre un error.
	 */
	private boolean validacionsItinerari(List errores) throws DatosException {
		try{
			if(myLog.isDebugEnabled()) myLog.debug("validacionsItinerari, fase del servei " + servei.getFase());
			
			return true;
		}catch(Exception e){
			myLog.error("validacionsItinerari, Excepción.", e);
			DatosException de= new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
	}
	
}

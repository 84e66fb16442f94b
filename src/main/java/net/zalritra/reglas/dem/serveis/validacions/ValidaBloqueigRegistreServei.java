package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.obj.InfoSerRecServer;

/**
 * Esta clase <code>ValidaBloqueigRegistreServei</code> contiene las validaciones que deben cumplirse para 
 * comprobar si el servicio se ha podido bloquear  para su registro. 
 *
 */
public class ValidaBloqueigRegistreServei extends ValidacioServeisDem implements
		ValidacioServeisDemI {

	/** La sesion de usuario */
	private InterfaceSesionUsuario isu = null;
	/** El proceso de la acci&oacute;n */
	private InterfaceInfoProceso iip = null;
	/** Indica si es un registro sobre el SG */
	private boolean bOutbound = true;
	
	/**
	 * When true, executaValidacio skips the lock check and returns true, whatever bOutbound is.
	 */
	private boolean isPeticioSPE = false;
	
	/** Constructor. 
	 * @param servei El servicio.
	 * @param iip El proceso que realizo la acci&oacute;n.
	 * @param isu La sesion del usuario.
	 * */
	public ValidaBloqueigRegistreServei(InfoSerRecServer servei, boolean isPeticioSPE, boolean bOutbound, InterfaceInfoProceso iip,
			InterfaceSesionUsuario isu) {
		super(servei);
		this.iip = iip;
		this.isu = isu;
		this.bOutbound = bOutbound;
		this.isPeticioSPE = isPeticioSPE;
	}

	/**
	 * Bloqueig registre servei. Indica si el servicio se ha podido bloquear 
	 * para su registro. 
	 */
	@Override
	public boolean executaValidacio(List errores) throws DatosException {

		/** Si es registro sobre el SG */
		if(!isPeticioSPE && bOutbound){
			// The lock check runs only when isPeticioSPE is false and bOutbound is true; every
			// other combination reaches the final return true.
			if (myLog.isDebugEnabled()) myLog.debug("INICIO:::" + "esCodigoBloqueoRegistro");
			if (myLog.isDebugEnabled()) myLog.debug("INICIO:::" + "esCodigoBloqueoRegistro Proceso: " + (iip == null ? null : iip.getProceso()));
			if (myLog.isDebugEnabled()) myLog.debug("INICIO:::" + "esCodigoBloqueoRegistro Fase: "+ servei.getFase());
			if (myLog.isDebugEnabled()) myLog.debug("INICIO:::" + "esCodigoBloqueoRegistro srvCod: "+ servei.getCodiServei());

			// Starts as allowed; each phase check below can only turn it to false.
			boolean bRes= true;

			// A missing process is reported as ERDEM0002 instead of a result.
			if (iip == null)
				throw new DatosException("ERDEM0002");

			if(!iip.getProceso().equalsIgnoreCase("GESTION_SERVICIOS"))
			{
				// Negated lock: true means the process holds no lock on this service code, so
				// registration may go on.
				bRes= !isu.esServicioBloqueado(iip.getProceso(),servei.getCodiServei());
				if (myLog.isDebugEnabled()) myLog.debug("SALIDA:::" + "esCodigoBloqueoRegistro " + bRes);
				return bRes;
			}
			else
			{	//el proceso es GESTION_SERVICIOS
				if (myLog.isDebugEnabled()) myLog.debug("SALIDA:::" + "esCodigoBloqueoRegistro Fase del servicio "+ servei.getFase());
				// For GESTION_SERVICIOS the lock is taken from the process that matches the
				// service phase: 2 uses REGISTRAR_SERVICIO_CURSO, 1 uses
				// REGISTRAR_SERVICIO_RECIBIDO, 3 uses OFRECER_SERVICIO and 4 uses
				// SOLICITAR_SERVICIO. Any other phase leaves bRes true.
				if (servei.getFase().equals("2") && isu.esServicioBloqueado("REGISTRAR_SERVICIO_CURSO",servei.getCodiServei()))
				{	//en caso de que este en curso y registre por REGISTRAR_SERVICIO_CURSO, bloqueando
					//el servicio no se permitira continuar
					bRes= false;
				}			
				if (servei.getFase().equals("1") && isu.esServicioBloqueado("REGISTRAR_SERVICIO_RECIBIDO",servei.getCodiServei()))
				{	//en caso de que este en recibido y registre por REGISTRAR_SERVICIO_RECIBIDO, bloqueando
					//el servicio no se permitira continuar
					bRes= false;
				}
				if (servei.getFase().equals("3") && isu.esServicioBloqueado("OFRECER_SERVICIO",servei.getCodiServei()))
				{	//en caso de que este en ofrecido y registre por OFRECER_SERVICIO, bloqueando
					//el servicio no se permitira continuar
					bRes= false;
				}
				if (servei.getFase().equals("4") && isu.esServicioBloqueado("SOLICITAR_SERVICIO",servei.getCodiServei()))
				{	//en caso de que este en requerido y registre por SOLICITAR_SERVICIO, bloqueando
					//el servicio no se permitira continuar
					bRes= false;
				}

				if (myLog.isDebugEnabled()) myLog.debug("SALIDA:::" + "esCodigoBloqueoRegistro " + bRes);
				return bRes;
			}
		}
		return true;

	}

}

package net.zalritra.dem;

import java.util.HashMap;
import java.util.List;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.zalritra.reglas.dem.UtilesServidorDem;

import org.apache.log4j.Logger;

/**
 * Deletes the GES_COMU_COLA_ENV rows that pass the day limit, each in its own transaction.
 */
public class SrvEsborraTaulaGesComuColaEnv implements InterfaceAcciones {

	/** Instancia de traza */
	Logger myLog = Logger.getLogger(this.getClass());

	/** Informacion de proceso */
	InterfaceInfoProceso iip;

	/** Informacion del usuario */
	InterfaceSesionUsuario isu;

	/**
	 * Constructor
	 * 
	 * @param iip
	 *            Informaci&oacute;n de proceso
	 * @param isu
	 *            Informaci&oacute;n de usuario
	 */
	public SrvEsborraTaulaGesComuColaEnv(InterfaceInfoProceso iip,
			InterfaceSesionUsuario isu) {
		this.iip = iip;
		this.isu = isu;
	}

	@Override
	public InterfaceInfoProceso realizaAccion() {
		try {
			if (myLog.isDebugEnabled()) {
				myLog
						.debug("Servidor per esborrar la taula GES_COMU_COLA_ENV.");
			}
			// procesarEsborraRegistresTaulaCuaEnv catches its own exceptions, so null is returned
			// only if one escapes it anyway.
			return procesarEsborraRegistresTaulaCuaEnv();
		} catch (Exception e) {
			myLog.error(" realizaAccion()", e);
			return null;
		}
	}

	/**
	 * M&eacute;tode que crea una instancia del EJB de DEM per borrar els
	 * registres que superen el per&iacute;ode l&iacute;mit per esborrar
	 * 
	 * @return <code>InterfaceInfoProceso</code> Informaci&oacute; de proceso
	 * @throws Exception
	 */
	private InterfaceInfoProceso procesarEsborraRegistresTaulaCuaEnv()
			throws Exception {
		EJBFachadaDemanda fachada = null;
		try {
			fachada = FactoriaDemanda.getFachadaDemanda();
			/* Recuperem els possibles registres que superin el límit de dies */
			List registresAEsborrar = fachada.getRegistresDataLimitCuaEnv(isu,
					iip);

			// A null or empty list means nothing is deleted, and iip is returned unchanged.
			if (null == registresAEsborrar || registresAEsborrar.isEmpty()) {
				if (myLog.isDebugEnabled()) {
					myLog.debug("No hi ha registres que superin el període límit.");
				}
			} else {
				/* Si la llista no está buida esborram els registres */
				if (myLog.isDebugEnabled()) {
					myLog
							.debug("El número de registres a esborrar és de: "
									+ registresAEsborrar.size());
				}
				esborraRegistresTaulCuaEnv(registresAEsborrar);
			}

		} catch (Exception e) {
			myLog.error(" procesarEsborraRegistresTaulaCuaEnv()", e);
			iip.getMapaMsgErrores().addError("ERROR AL BORRAR");
		}
		return iip;
	}

	/**
	 * 
	 * M&eacute;tode que esborra un registre de la taula Comu Cua Env
	 * 
	 * @param registresAEsborrar
	 */
	private void esborraRegistresTaulCuaEnv(List registresAEsborrar) {
		boolean resp = true;
		UtilesServidorDem dem;
		EJBFachadaDemanda fachada = null;
		UserTransaction ut;
		try {
			dem = new UtilesServidorDem();
			fachada = FactoriaDemanda.getFachadaDemanda();
			InitialContext contx = new InitialContext();
			ut = (UserTransaction) contx
					.lookup("javax.transaction.UserTransaction");
			// Each entry must be a HashMap. Any other type throws ClassCastException, which ends
			// the loop in the outer catch.
			for (HashMap itRegistre : (List<HashMap>) registresAEsborrar) {
				try {

					ut.begin();
					fachada.borrarRegistreCuaEnv(isu, itRegistre);
					// Commits only if the transaction is still active.
					if (dem.transaccionActiva(ut)) {
						ut.commit();
					}
				} catch (Exception e) {
					myLog
							.error(
									"Error durant el procés >> SrvEsborraTaulaGesComuColaEnv.esborraRegistresTaulCuaEnv",
									e);
					myLog
							.fatal(
									"Error borrant el registre amb perCod: "
											+ itRegistre.get("CAM_PFS_COD")
											+ " y solSec: "
											+ itRegistre.get("CAM_SOL_SEC"), e);
					iip.getMapaMsgErrores().addError("ERROR AL BORRAR");
					if (dem.transaccionActiva(ut)) {
						ut.rollback();
					}
				}
			}

		} catch (Exception e) {
			myLog
					.error(
							"Error durant el procés >> SrvEsborraTaulaGesComuColaEnv.esborraRegistresTaulCuaEnv",
							e);
		}
	}

}

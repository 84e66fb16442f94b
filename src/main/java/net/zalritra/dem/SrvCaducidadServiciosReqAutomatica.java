/*
 * Expires required services automatically with the demand facade and JTA UserTransactions from
 * JNDI. One short transaction reads all services to expire. The list is then cut into slices of
 * the configured size, and each slice is updated in its own transaction. A slice that throws is
 * rolled back and all of its services count as failed, while later slices still run. The failures
 * and totals are written as a summary into the shared process info. Exceptions that escape are
 * turned into an error code by the public entry method.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.naming.InitialContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;

import org.apache.log4j.Logger;

/**
* Acciones para el proceso de caducidad automatica de servicios requeridos
*/

public class SrvCaducidadServiciosReqAutomatica{

	/** Logger. */
	Logger myLog = Logger.getLogger(this.getClass());

	/* Aqui se recogen la informacion necesaria para realizar la accion*/
	protected InterfaceInfoProceso m_iip = null;
	/**
	 * User session passed to the facade calls and to the attachment builder.
	 */
	protected InterfaceSesionUsuario m_isu = null;

	/**
	 * Constructor
	 * @param _iip
	 */
	public SrvCaducidadServiciosReqAutomatica (InterfaceInfoProceso _iip,InterfaceSesionUsuario _isu) {
		this.m_iip = _iip;
		m_isu = _isu;
	}


	/**
	 * Metodo invocado cuando se quiere realizar la accion del server
	 * 
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {

			if(myLog.isDebugEnabled()) myLog.debug("llegamos al servidor de caducidad servicios requeridos");
			String sProceso = m_iip.getProceso();			
			if(myLog.isDebugEnabled()) myLog.debug("Servidor de Caducidad de servicios requeridos. Proceso: "+sProceso);

			return procesarCaducidadServiciosRequeridos();

		} catch (Exception e) {
			// Exceptions are recorded as CAM_ERR/ERDEM0002 and the process info is returned rather
			// than thrown.
			myLog.error ("realizaAccion(). Excepción.\n m_iip.getProceso():"+m_iip.getProceso());
			m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0002");
			if (myLog.isDebugEnabled()) myLog.debug("Informacion del proceso devuelto"+m_iip);
			return m_iip;
		}
	}

	/** procesarCaducidadServiciosRequeridos
	 * @throws Exception */
	private InterfaceInfoProceso procesarCaducidadServiciosRequeridos() throws Exception {

		UserTransaction ut = null;
		EJBFachadaDemanda fachada = null;

		boolean hayCaducidades = true;
		ArrayList caducadasKO_def = new ArrayList();

		int iTotal = 0;

		try {
			fachada = FactoriaDemanda.getFachadaDemanda();

			InitialContext context = new InitialContext() ; 
			ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction");

			try {
				// This first transaction covers only the read, so no update shares it.
				ut.begin();
				
				String numOpe = System.getProperty("sicas.opera.trans");
				// Falls back to 10 when the property is missing or not a number; the parse error
				// is only logged.
				int iNumOpe = 10;
				try {
					iNumOpe = Integer.parseInt(numOpe);
				} catch (Exception e) {
					Logger l = Logger.getLogger(this.getClass().getName());
					if (l.isDebugEnabled()) l.debug(SrvCaducidadServiciosReqAutomatica.class.getName() + "| " + e.getMessage());
				}
				
				List serviciosACaducar = fachada.consultarServiciosCaducados (-1, m_isu, "DEM", "CADUCIDAD_AUTO_SERV_REQUERIDOS");
				if (myLog.isDebugEnabled()) myLog.debug("Número de servicios requeridos consultados: " + serviciosACaducar.size());
				
				// The total is fixed by this single read and not recomputed per slice.
				iTotal = serviciosACaducar.size();
				
				ut.commit();

				// With 25 services and a slice size of 10, the slices are [0,10), [10,20) and
				// [20,25), each in its own transaction.
				for (int i = 0; i < iTotal; i += iNumOpe) {
					ut.begin();
					List servIni = new ArrayList ();
					try {
						// The end index is clamped to the total so the last slice may be shorter.
						servIni = serviciosACaducar.subList(i, (iTotal > i+iNumOpe ? i+iNumOpe : iTotal));
					} catch (Exception e) {
						myLog.error("ERROR", e);
					}
					
					// Prints the 1-based slice number, e.g. i = 20 with size 10 gives 3.
					if(myLog.isDebugEnabled()) myLog.debug("Servicios tratados en " + ((i+iNumOpe)/iNumOpe) + ": "+servIni);
					
					try {
						// The facade returns the services of the slice that could not be expired,
						// and they are added to the failures.
						caducadasKO_def.addAll (fachada.modificarServiciosCaducados
								(servIni, m_isu, "DEM", "CADUCIDAD_AUTO_SERV_REQUERIDOS"));
						
						ut.commit();
						
					} catch (Exception e) {
						// When a slice throws, all of its services count as failed and its
						// transaction is rolled back.
						caducadasKO_def.addAll(servIni);
						if (ut.getStatus() != Status.STATUS_NO_TRANSACTION) ut.rollback();
					}
				}
				
			} catch (Exception e) {
				// Reached when the read or a transaction begin fails; rollback errors are only
				// logged, so the original exception is rethrown.
				myLog.error("procesarCaducidadServiciosRequeridos(). Excepción(1).",e);
				if (ut!=null)
					try {
						ut.rollback();
					}catch (Exception ex) {
						Logger l = Logger.getLogger(this.getClass().getName());
						if (l.isDebugEnabled()) l.debug(SrvCaducidadServiciosReqAutomatica.class.getName() + "| " + ex.getMessage());
					}

				throw e;
			}

			//Si han quedado servicios por caducar preparamos el adjunto de los que han ido mal. 
			if (caducadasKO_def != null && !caducadasKO_def.isEmpty() && caducadasKO_def.size() != 0){
				// hay registros NO tratados correctamente
				if (myLog.isDebugEnabled()) myLog.debug("procesarCaducidadServiciosRequeridos(), NO han ido todas bien");
				// Failures may include whole slices that threw, so OK is total minus this count.
				int iDispNoOK = caducadasKO_def.size();
				if (myLog.isDebugEnabled()) myLog.debug("procesarCaducidadServiciosRequeridos() Prepara el adjunto para el msj de finalizacion");
				
				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");

				UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda ();
				hmFi = uServDemAge.crearAdjuntoMensajeDemandas (caducadasKO_def, "CAM_DEM_IDE_SER", m_iip, m_isu);				
				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
				
				hmFi.put("TOTAL", Integer.toString(iTotal));
				hmFi.put("OK", Integer.toString(iTotal-iDispNoOK));
				hmFi.put("KO", Integer.toString(iDispNoOK));
				hmFi.put("ATTACH", ".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");
				
				m_iip.addDatos(hmFi);
				
			}else {
				
				// Todo Van bien
				if (myLog.isDebugEnabled()) myLog.debug("procesarCaducidadServiciosRequeridos(), han ido todas bien");
				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
				
				hmFi.put("TOTAL", Integer.toString(iTotal));
				hmFi.put("OK", Integer.toString(iTotal));
				m_iip.addDatos(hmFi);
			}		

		} catch (Exception e) {
			// Marks any open transaction rollback-only and reports every service read as KO, even
			// slices already committed.
			myLog.error("procesarCaducidadServiciosRequeridos(). Excepción(2).");
			
			if (ut!=null)
				try {
					ut.setRollbackOnly();
				} catch (Exception ex) {
					Logger l = Logger.getLogger(this.getClass().getName());
					if (l.isDebugEnabled()) l.debug(SrvCaducidadServiciosReqAutomatica.class.getName() + "| " + ex.getMessage());
				}
			
			m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
			HashMap hmFi = new HashMap();
			hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");	
			
			hmFi.put("TOTAL", Integer.toString(iTotal));
			hmFi.put("KO", Integer.toString(iTotal));
			
			m_iip.addDatos(hmFi);
			throw e;
		} finally{
			// The facade is released whatever the outcome.
			if (fachada!=null){
				fachada.remove();
			}
		}

		return m_iip;
	}

} //-- CLASE

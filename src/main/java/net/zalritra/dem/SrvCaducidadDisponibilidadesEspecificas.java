/*
 * Expires specific availabilities in batches, each inside its own JTA UserTransaction taken from
 * JNDI. Each pass reads up to the configured batch size of expired rows through the demand facade,
 * deletes them, and gathers the ones that failed. After the loop it records a summary of totals
 * and failures in the shared process info. If a batch fails, the summary marks every row read as
 * failed. The exception is then turned into an error code instead of reaching the caller.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.util.DeepClone;

import org.apache.log4j.Logger;

/**
* Acciones para el proceso de caducidad de disponibilidades especificas
*/

public class SrvCaducidadDisponibilidadesEspecificas implements InterfaceAcciones{

	/** Logger. */
	Logger myLog = Logger.getLogger(this.getClass());

	/* Aqui se recogen la informacion necesaria para realizar la accion*/
	protected InterfaceInfoProceso m_iip = null;
	/**
	 * User session passed to every facade call and to the attachment builder.
	 */
	protected InterfaceSesionUsuario m_isu = null;

	/**
	 * Constructor
	 * @param _iip
	 */
	public SrvCaducidadDisponibilidadesEspecificas (InterfaceInfoProceso _iip,InterfaceSesionUsuario _isu) {
		this.m_iip = _iip;
		m_isu = _isu;
	}


	/** Metodo invocado cuando se quiere realizar la accion del server */
	public InterfaceInfoProceso realizaAccion() {
		try {

			if(myLog.isDebugEnabled()) myLog.debug("llegamos al servidor de caducidad disponibilidades especificas");
			String sProceso = m_iip.getProceso();			
			if(myLog.isDebugEnabled()) myLog.debug("Servidor de Caducidad de disponibilidades especificas. Proceso: "+sProceso);

			return procesarCaducidadDisponibilidadesEspecificas();

		} catch (Exception e) {
			// Any exception is recorded as CAM_ERR/ERDEM0002 and the process info is still
			// returned, so callers never see it thrown; the inner method has already added its own
			// summary by then.
			myLog.error ("realizaAccion(). Excepción.\n m_iip.getProceso():"+m_iip.getProceso());
			m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0002");
			if (myLog.isDebugEnabled()) myLog.debug("Informacion del proceso devuelto"+m_iip);
			return m_iip;
		}
	}

	/** procesarCaducidadDisponibilidadesEspecificas */
	private InterfaceInfoProceso procesarCaducidadDisponibilidadesEspecificas () throws Exception {

		UserTransaction ut = null;
		EJBFachadaDemanda fachada = null;
		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem ();
		
		boolean hayDisponibilidades = true;
		// Failed deletions from all batches, later passed to the attachment of the final message.
		ArrayList borradasKO_def = new ArrayList ();
		// Counts every expired row read across batches, committed or not.
		int iTotal = 0;
		
		try {
			fachada = FactoriaDemanda.getFachadaDemanda();
			InitialContext context = new InitialContext () ; 
			ut = (UserTransaction)context.lookup("javax.transaction.UserTransaction");

			int k =0;
			// Ends when a query returns nothing, a batch is shorter than the limit, a whole batch
			// fails, or a batch throws.
			while (hayDisponibilidades){
				k++;
				if(myLog.isDebugEnabled()) myLog.debug("Transaccion nº:"+k);
				try {
					ut.begin();
					
					// The sicas.opera.trans property both caps the query and decides whether more
					// rows may remain.
					String numOpe = System.getProperty("sicas.opera.trans");
					Integer iNumOpe = new Integer(numOpe);
					
					List disponibilidadesABorrar = fachada.consultarDispEspeCaducadas(m_isu,iNumOpe);
					
					if(myLog.isDebugEnabled()) myLog.debug("Disponibilidades especificas caducadas: "+disponibilidadesABorrar);
					// An empty or null result still commits the transaction opened at the top of
					// this pass.
					if (disponibilidadesABorrar==null || disponibilidadesABorrar.size()==0){
						hayDisponibilidades = false;
						if (oUtilesServidorDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())){
							ut.commit();
						}
						break;
					}
					
					int numDispBorrar = disponibilidadesABorrar.size();
					iTotal=iTotal + numDispBorrar;
					
					List dispIni = (List) DeepClone.clone(disponibilidadesABorrar);
					ArrayList borradasKO = fachada.borrarDispEspeCaducadas(m_isu, dispIni);
					borradasKO_def.addAll(borradasKO);
					
					// A short batch is the last one: with a limit of 50 and 120 expired rows,
					// batches of 50, 50 and 20 are read, and the 20 ends the loop.
					if(numDispBorrar < iNumOpe.intValue()){
						hayDisponibilidades = false;	
					}
					
					int fallas = borradasKO.size();
					// Stops when every row of a batch failed, because a pass with no deletions
					// would make no progress.
					if (numDispBorrar == fallas){
						hayDisponibilidades = false;	
					}
					
					if (oUtilesServidorDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))
						ut.commit();
			
				} catch (Exception e) {
					// Only this batch is rolled back; batches committed earlier keep their
					// deletions.
					myLog.error("procesarCaducidadDisponibilidadesEspecificas(). Excepción(1).\n Transaccion nº:"+k);
					hayDisponibilidades = false;
					if (oUtilesServidorDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))
						ut.rollback();
	
					throw e;
				}
			}	
			//Si han quedado disponibilidades por borrar preparamos el adjunto de las que han ido mal. 
			if (borradasKO_def != null && !borradasKO_def.isEmpty() && borradasKO_def.size() != 0){
				// hay registros NO tratados correctamente
				if (myLog.isDebugEnabled()) myLog.debug("procesarCaducidadDisponibilidadesEspecificas(), NO han ido todas bien");
				// OK is derived as total minus failures, e.g. 120 read with 3 failed gives OK 117,
				// KO 3.
				int iDispNoOK = borradasKO_def.size();
				if (myLog.isDebugEnabled()) myLog.debug("procesarCaducidadDisponibilidadesEspecificas() Prepara el adjunto para el msj de finalizacion");
				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
				
				UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda ();
				hmFi = uServDemAge.crearAdjuntoMensajeDemandas (borradasKO_def, "CAM_DEM_COD_DIS_ESP", m_iip, m_isu);				
				
				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
				
				hmFi.put("TOTAL", Integer.toString(iTotal));
				hmFi.put("OK", Integer.toString(iTotal-iDispNoOK));
				hmFi.put("KO", Integer.toString(iDispNoOK));
				hmFi.put("ATTACH", ".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");
				
				m_iip.addDatos(hmFi);
				
			}else {
				// Todo Van bien
				if (myLog.isDebugEnabled()) myLog.debug("procesarCaducidadDisponibilidadesEspecificas(), han ido todas bien");

				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
				
				hmFi.put("TOTAL", Integer.toString(iTotal));
				hmFi.put("OK", Integer.toString(iTotal));
				m_iip.addDatos(hmFi);
			}		
			
		} catch (Exception e) {
			// Reports every row read as KO, even those in batches already committed.
			myLog.error("procesarCaducidadDisponibilidadesEspecificas(). Excepción(2).");
			if (oUtilesServidorDem.transaccionActiva (ut,m_iip.getMapaMsgErrores()))
				ut.rollback();
			m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
			HashMap hmFi = new HashMap();
			hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
			
			hmFi.put("TOTAL", Integer.toString(iTotal));
			hmFi.put("KO", Integer.toString(iTotal));
			
			m_iip.addDatos(hmFi);
			throw e;
		}finally{
			// The facade is released on every path, including after a rethrow.
			if (fachada!=null){
				fachada.remove();
			}		
		}

		return m_iip;

	}
	

} //-- CLASE

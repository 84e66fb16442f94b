/*
 * Batch job that sets every demand the facade returns as historizable to state "H", using one
 * UserTransaction per demand, and then summarises the run in m_iip. The main loop processes a
 * block of up to 1000, queries again, and stops when a block is no larger than the number of
 * failures collected so far. Failed demands are gathered for an attachment. Informative codes plus
 * a map with TOTAL/OK/KO figures go back to the caller, and the facade is removed in the finally
 * block.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;

import org.apache.log4j.Logger;

/**
 * Clase SrvCambioEstadoHistorizadaAutomatico.
 */
public class SrvCambioEstadoHistorizadaAutomatico implements InterfaceAcciones {

	protected InterfaceInfoProceso m_iip = null;
    
	protected InterfaceSesionUsuario m_isu = null;

	Logger myLog = Logger.getLogger(this.getClass());

	/**
	 * Constructor de la clase.
	 * 
	 * @param _iip
	 *            InterfaceInfoProceso.
	 * @param _isu
	 *            InterfaceSesionUsuario.
	 */
	public SrvCambioEstadoHistorizadaAutomatico(InterfaceInfoProceso _iip,
			InterfaceSesionUsuario _isu) {

		m_iip = _iip;

		m_isu = _isu;

	}

	/**
	 * Ejecuta el proceso de cambio de estado a historizada si es el
	 * proceso pedido.
	 * 
	 * @return Informacion del proceso resultante.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			if (myLog.isDebugEnabled()) {
				myLog.debug("llegamos al servidor de cambio estado");
			}

			String sProceso = m_iip.getProceso();
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("Servidor de Cambio Estado Historizada. Proceso: " +
						sProceso);
			}

			// Dispatch uses getProceso rather than a key. Any other process name returns m_iip
			// unchanged.
			if (sProceso.equals("CAMBIO_ESTADO_HISTORIZADA")) {
				return procesarCambioEstadoHistorizada();
			}
		} catch (Exception e) {
			// procesarCambioEstadoHistorizada writes its own summary and rethrows, so a batch
			// failure also adds CAM_ERR/ERDEM0002 here.
			myLog.error("realizaAccion(). Excepci\u00f3n.\n m_iip.getProceso():" +
					m_iip.getProceso());
			
			m_iip.getMapaMsgErrores().addError("CAM_ERR",
					"ERDEM0002");
		}

		if (myLog.isDebugEnabled()) {
			myLog.debug("Informacion del proceso devuelto" + m_iip);
		}

		return m_iip;

	}

	/**
	 * Realiza el cambio de estado a Historizada de las demandas
	 * historizables, consultandolas por bloques y con una transaccion por
	 * demanda.
	 * 
	 * @return m_iip InterfaceInfoProceso.
	 * @exception Exception
	 */
	private InterfaceInfoProceso procesarCambioEstadoHistorizada()
			throws Exception {


		UserTransaction ut = null;

		EJBFachadaDemanda fachada = null;

		InfoDem infoDem = null;
		
		String estadoHistorizada = "H";
		
		ArrayList aDemandasCambio = null;
		
		ArrayList listaDemandas = new ArrayList();
		// The same managing entity and today's date are stamped on every demand changed in this
		// run.
		String idEGUsuario = m_isu.getIdEntidadGestora();
		String fechaActualS = new Fecha().toString();

		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
		
		// Numero de demandas consultadas por bloque
		int numInvariable = 1000;
		ArrayList aDemandas = new ArrayList();
		ArrayList aDemandasError = new ArrayList();
		int iDemNoOK = 0;
		int iDemOK = 0;	
		int i;

		int iTotal = 0;
		String sTotal = "0";
		try {
			
			InitialContext context = new InitialContext();

			// One transaction object from JNDI is reused for each begin/commit pair in the loop.
			ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction");

			fachada = FactoriaDemanda.getFachadaDemanda();	
			//Obtenim les demandes susceptibles de ser historizades
			aDemandas =(ArrayList)fachada.consultarDemandasHistorizables(m_isu,numInvariable);
			if (myLog.isDebugEnabled()) {
				myLog.debug("Lista de demandas consultada" + aDemandas);
			}
			
			if( aDemandas!=null){
				// iTotal starts with the first block, at most numInvariable (1000), and is
				// recomputed from the OK and failed counts once all blocks are processed.
				iTotal = aDemandas.size();
				sTotal = iTotal+"";
			}
			
			if (aDemandas!=null && aDemandas.size()>0){
				int k = 0;
				// Loop condition example: with 12 failures recorded, a new block of 12 ends the
				// loop and a block of 13 runs another pass. Failures accumulate across passes, so
				// a demand that fails in two passes is counted twice.
				do{
					if (aDemandas!=null && aDemandas.size()>0){
						k++;
						if (myLog.isDebugEnabled()) {
							myLog.debug("Transaccion nº:"+k);
						}
						if (myLog.isDebugEnabled()) {
							myLog.debug("Ejecucion del Cambio de Estado a Historizada");
						}
						
						for ( i =0; i < aDemandas.size();i++)
						{					
							try{
								aDemandasCambio = new ArrayList();	
								// Each demand gets its own transaction, so a failure rolls back
								// only that demand and records it in aDemandasError while the loop
								// continues.
								ut.begin();		
								infoDem = (InfoDem)aDemandas.get(i);
								infoDem.put("CAM_DEM_EST_DEM", estadoHistorizada); 	
								infoDem.put("CAM_DEM_ID_ENT_GES_EST", idEGUsuario);
								infoDem.put("CAM_DEM_FEC_EST", fechaActualS);			
								aDemandasCambio.add(infoDem);		
								listaDemandas = (ArrayList) fachada.historizar(aDemandasCambio, m_isu);
								if (myLog.isDebugEnabled()) {
									myLog.debug("listaDemandas" + listaDemandas);
								}
								// Commits only if the helper still reports the transaction as
								// active.
								if(oUtilesServidorDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())) {
									ut.commit();
								}
								
								iDemOK++;
							}catch (Exception e) {
								myLog.error("procesarCambioEstadoHistorizada(). Excepción(1).\n infoDem:"+infoDem);
								if(oUtilesServidorDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())) {
									ut.rollback();
								} 
								aDemandasError.add(infoDem);
							}				
						}
						aDemandas = (ArrayList)fachada.consultarDemandasHistorizables(m_isu,numInvariable);
					}
					
				}while (aDemandas!=null && aDemandas.size() > aDemandasError.size());
				iTotal = iDemOK + aDemandasError.size();
				sTotal = iTotal+"";
			}
			
			// When no demands were found, 0 equals 0 and the run reports INFO_BATCH_OK with TOTAL
			// and OK both "0".
			if (iTotal == iDemOK){
				if (myLog.isDebugEnabled()) {
					myLog.debug("procesarCambioEstadoHistorizada(), han ido todas bien");
				}
				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
				hmFi.put("TOTAL", sTotal);
				hmFi.put("OK", sTotal);	
				m_iip.addDatos(hmFi);
			}
			else if (iTotal > iDemOK)
			{
				if (myLog.isDebugEnabled()) {
					myLog.debug("procesarCambioEstadoHistorizada(), NO han ido todas bien");
				}
				if (!aDemandasError.isEmpty()){
					if (myLog.isDebugEnabled()) {
						myLog.debug("procesarCambioEstadoHistorizada() Prepara el adjunto para el msj de finalizacion");
					}
					HashMap hmFi = new HashMap();
					hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
					UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
					// hmFi is replaced by the map the agenda helper builds from the failed demands
					// using CAM_DEM_CAU_SIT_ACT, and the counts are added to it. Example: 1000
					// successes and 3 failures give TOTAL 1003, OK 1000, KO 3.
					hmFi = uServDemAge.crearAdjuntoMensajeDemandas(aDemandasError,"CAM_DEM_CAU_SIT_ACT",m_iip,m_isu);					
					m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
					hmFi.put("TOTAL", sTotal);
					iDemNoOK = aDemandasError.size();
					hmFi.put("OK", Integer.toString(iTotal - iDemNoOK));
					hmFi.put("KO", Integer.toString(iDemNoOK));
					hmFi.put("ATTACH", ".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");
					m_iip.addDatos(hmFi);
				}
			}
		} catch (Exception e) {

			// An outer failure reports sTotal as entirely KO. That value is the first block's size
			// or "0" if no blocks finished, and the exception is rethrown to realizaAccion.
			myLog.error("procesarCambioEstadoHistorizada(). Excepción(2).");
			
			m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
			HashMap hmFi = new HashMap();
			hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
			hmFi.put("TOTAL", sTotal);
			hmFi.put("KO", sTotal);
			m_iip.addDatos(hmFi);
			throw e; 
		}finally{ 
			// The facade bean is released even when the exception is rethrown.
			if (fachada != null) 
				fachada.remove(); 
		}

		return m_iip;

	}

}

package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.comunicaciones.SicasWatchDog;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.util.comunes.UtilesReglas;

import org.apache.log4j.Logger;

/**
 * 
 * Servidor que procesa las demandas en modo batch.
 * 
 * Se seleccionan mediante el metodo en la fachada demanda las demandas cuyo
 * solicitante tiene marcado el colectivo especial 06, y se marca ese
 * colectivo especial con el estado 2.
 */
public class SrvEliminacionColespSubsAgrAutomatica {
	/**
	 * Se instancia la clase log
	 */
	Logger myLog = Logger.getLogger(this.getClass());
	/**
	 * Contexto del usuario
	 */
	protected InterfaceInfoProceso m_iip = null;
	/**
	 * Objeto SL tratamiento sesiones usuario
	 * */
	protected InterfaceSesionUsuario m_isu = null;
	/**
	 * Constructor
	 * 
	 * @param _iip InterfaceInfoProceso
	 * @param _isu InterfaceSesionUsuario
	 * 
	 */
	public SrvEliminacionColespSubsAgrAutomatica (InterfaceInfoProceso _iip,
			InterfaceSesionUsuario _isu) {
		this.m_iip = _iip;
		this.m_isu = _isu;
	}

	/**
	 * Punto de entrada al servidor, se encarga de derivar al método que
	 * procesará la información recibida.
	 * 
	 * @return Objeto con información del proceso
	 */
	public InterfaceInfoProceso realizaAccion() {
		
		try {
			if (myLog.isDebugEnabled()) 
				myLog.debug("Servidor de Eliminación de colectivo especial subsidio agrario.");

			return procesarEliminacionColespSubsAgr();
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepción.");
			m_iip.getMapaMsgErrores().addError("CAM_ERR",	// CAMPO ERROR
					"ERDEM0002");	// "Error general."
			
			if (myLog.isDebugEnabled())
				 myLog.debug("Informacion del proceso devuelto" + m_iip);
			
			return m_iip;
		}
	}
	/**
	 * Metodo principal del servidor
	 * 
	 * Obtiene listas de hasta 1000 demandas representadas como
	 * InfoDem y da de baja en cada una el colectivo especial 06.
	 * @return Objeto con información del proceso
	 * @throws Exception
	 * 
	 */
	private InterfaceInfoProceso procesarEliminacionColespSubsAgr() throws Exception{
		
		UserTransaction ut = null;
		EJBFachadaDemanda fachada = null;
		UtilesServidorDem utilServDem = new UtilesServidorDem();
		ArrayList aDemandas = new ArrayList();
	
		int k;
		
		int iTotal = 0;
		String sTotal= "0";
		
		List aDemandasError = new ArrayList();
		int iDemOK = 0, iDemNoOK = 0;		
				
		try{
			// When a Tuxedo connection is configured but the watchdog reports it down, the batch
			// stops before any query.
			if (UtilesReglas.conexionTuxedo() && !SicasWatchDog.getTuxedo()) {
	    		m_iip.getMapaMsgErrores().addError(
						"ERR_BATCH_SENSE_COMUNIC");
				return m_iip;
	    	}

		    //iniciar la transaccion
			InitialContext context = new InitialContext();
		    //Buscar el UserTransaction SessionBean
			ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction"); 
			
			fachada = FactoriaDemanda.getFachadaDemanda();
			
			// Demands are fetched in batches of at most 1000.
			aDemandas = (ArrayList)fachada.consultarDemEliminarSolicitanteSubAgrario(m_isu,1000);
			if (myLog.isDebugEnabled()) myLog.debug("Lista de demandas" + aDemandas);
			//Esta hash es para no tener que recorrer el array para saber si
			//una demanda ha tenido un error
			HashMap hDemandasError = new HashMap();
			if(aDemandas != null && aDemandas.size()>0){
				k=0;

				if(aDemandas != null){
					// TOTAL starts from the first batch and is recomputed once all batches end.
					iTotal = aDemandas.size();
					sTotal = iTotal + "";
				}
				// Each pass re-queries the demands. Processed demands no longer qualify, so later
				// batches hold the remaining ones plus earlier failures. The loop stops when a
				// batch is no larger than the number of distinct failures; for example, 3 failures
				// and a batch of 3 ends it. An empty or null batch breaks out at once.
				do{
					if (aDemandas != null && aDemandas.size()>0){

						k++;
						if (myLog.isDebugEnabled()) myLog.debug("Transaccion nº:" + k);
						for(int i= 0; i < aDemandas.size();i++) {
							// Ponemos el colectivo especial de la demanda en estado 2	
							InfoDem oInfoDem = (InfoDem) aDemandas.get(i);

							 // Each demand has its own transaction, so a failure rolls back only
							 // that demand.
							 try {
								
								// 0. Abrir la transaccion
								ut.begin();
							
								// tratamiento del detalle de colectivos especiales (Baja)
								UtilesInfo.cambiarEstadoFilaHija(UtilesInfo.buscaRegistro(oInfoDem.getColectivosEspeciales(), "CAM_DEM_COD_COL_ESP", "06"),	"2");

									oInfoDem = fachada.modificarColectivosEspeciales(oInfoDem, m_isu);
									if ((oInfoDem.getErrores() != null) && (!oInfoDem.getErrores().isEmpty())){
										if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())){
											ut.rollback();
										}
										String per_cod = (String) oInfoDem.get("CAM_PFS_COD");
										// Failures are keyed by CAM_PFS_COD. A person whose demand
										// fails again in a later batch is counted once.
										if (!hDemandasError.containsKey(per_cod)){
											hDemandasError.put(per_cod,oInfoDem);
											aDemandasError.add(oInfoDem);
										}
									}
									else{
										if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())){
											ut.commit();
										}
										iDemOK++;
									}
									
								} catch (Exception e){
									myLog.error("procesarEliminacionColespSubsAgr(). Excepción(1).\n" + " oInfoDem:" + oInfoDem);
									if(utilServDem.transaccionActiva(ut,m_iip.getMapaMsgErrores())){
										ut.rollback();
									}
									String per_cod = (String) oInfoDem.get("CAM_PFS_COD");
									if (!hDemandasError.containsKey(per_cod)){
										hDemandasError.put(per_cod,oInfoDem);
										aDemandasError.add(oInfoDem);
									}
								}
							}
						aDemandas = (ArrayList)fachada.consultarDemEliminarSolicitanteSubAgrario(m_isu,1000 + hDemandasError.size());
					}else{
						break;
					}
				// se termina cuando solo quedan pendientes demandas que ya han dado error
				}
				while(aDemandas == null || (aDemandas.size() > hDemandasError.size()));

				iTotal = iDemOK + aDemandasError.size();
				sTotal = iTotal + "";
			}
			// With an empty first batch, both counts are 0 and the run is reported as fully OK
			// with TOTAL 0.
			if (iTotal == iDemOK){
				if (myLog.isDebugEnabled()) 
            			myLog.debug("procesarEliminacionColespSubsAgr(), han ido todas bien");
            		
            		m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
            		HashMap hmFi = new HashMap();
            		
            		hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO"); 
            		hmFi.put("TOTAL", sTotal);
            		hmFi.put("OK", sTotal);
            		
            		m_iip.addDatos(hmFi);
			}
			else if (iTotal > iDemOK){
				if (myLog.isDebugEnabled()) 
            			myLog.debug("procesarEliminacionColespSubsAgr(), NO han ido todas bien");
            		if (!aDemandasError.isEmpty()){
            			if (myLog.isDebugEnabled()) 
            	    			myLog.debug("procesarEliminacionColespSubsAgr() Prepara el adjunto para el msj de finalizacion");
			        	HashMap hmFi = new HashMap();							        	
			      		hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
							        	
						UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();							 
						hmFi = uServDemAge.crearAdjuntoMensajeDemandas(aDemandasError, "CAM_DEM_CAU_SIT_ACT", m_iip, m_isu);
						m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");		
							        	
						hmFi.put("TOTAL", sTotal);
						iDemNoOK = aDemandasError.size();
						// OK is TOTAL minus distinct failures; for example, 10 total with 3
						// failures gives OK 7 and KO 3.
						hmFi.put("OK", Integer.toString(iTotal-iDemNoOK));
						hmFi.put("KO", Integer.toString(iDemNoOK));						
						hmFi.put("ATTACH", ".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");
							        				    
						m_iip.addDatos(hmFi);
					}
				}
			
		}catch (Exception e) {
			myLog.error("procesarEliminacionColespSubsAgr(). Excepción(2).");
			// On an unexpected error, every demand is reported as KO and the exception is
			// rethrown; realizaAccion then adds ERDEM0002.
			m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
			
			HashMap hmFi = new HashMap();
      		hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
			hmFi.put("TOTAL", sTotal);
			hmFi.put("KO", sTotal);
      		
      		m_iip.addDatos(hmFi);
			
			throw e;
		}finally {
			// The facade is released whether the run ends normally, returns early or throws.
			if (fachada != null) {
				fachada.remove();
			}
		}
		
		return m_iip;
	}

}

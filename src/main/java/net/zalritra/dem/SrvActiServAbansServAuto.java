/*
 * Runs a batch job that records the parameterised services which must come before another service
 * received by each demand. realizaAccion dispatches on the process name to
 * procesarGravarServeiAbansServei. That method works only when the functional parameter
 * DMD_ACT_GRA_SRV_ABA_SRV is "S". It collects the distinct starting service codes, queries the
 * demands holding each code and randomly trims that list. It then loads each demand's received
 * services and calls GravarServeiAbansServei for every matching service that ends today. Each
 * demand runs in its own user transaction. Outcomes are sorted into OK and KO lists, which become
 * the summary data added to m_iip.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.dao.ParametrosFuncionales;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoList;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Clase del servidor de procesos autom&aacute;ticos que graba los servicios parametrizados
 * antes de otro servicio recibido por las demandas.
 * 
*/

public class SrvActiServAbansServAuto {

	Logger myLog = Logger.getLogger(getClass());

	/**
	 * Interface del proceso
	 */
	protected InterfaceInfoProceso m_iip = null;

	/**
	 * Sesion Usuario
	 */
	protected InterfaceSesionUsuario m_isu = null;

	/**
	 * Constructor 
	 */
	public SrvActiServAbansServAuto(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu){
		// Both references are used throughout the job. m_iip is dereferenced without any null
		// check, even inside realizaAccion's catch block.
		m_iip = _iip;
		m_isu = _isu;
	}
	
	/**
	 * Llama a la funcionalidad de tod el proceso
	 */ 
	 public InterfaceInfoProceso realizaAccion(){
	 		
	 	try{
			String sProceso = m_iip.getProceso();	

			if (myLog.isDebugEnabled())
				myLog.debug("Servidor de Proceso autom\u00e1tico Activa Grabaci\u00f3n servicio antes de otro servicio: " + sProceso);

			// Any other process name falls through and m_iip is returned without any work or
			// summary data.
			if (sProceso.equals("GRAVAR_SERVEI_ABANS_SERVEI")) {
				return procesarGravarServeiAbansServei();
				
			}
		}catch (Exception e){
			// This catch also receives the DatosException thrown by
			// procesarGravarServeiAbansServei after it has already recorded ERR_BATCH_GENERAL, so
			// both error codes end up in m_iip.
			myLog.error(e + "realizaAccion(). Excepci\u00f3n." +
			              "\n m_iip.getProceso():"+m_iip.getProceso()
			          );
			m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
		}

		if (myLog.isDebugEnabled())
			myLog.debug("Informacion del proceso devuelto" + m_iip);
		
		return m_iip;
	 }
	

	/**
	 * Graba los servicios parametrizados para las demandas con alguno de los servicios iniciales
	 * @throws DatosException 
	 * 
	 */ 
	public InterfaceInfoProceso procesarGravarServeiAbansServei() throws DatosException{
		if (myLog.isDebugEnabled()){
			myLog.debug("procesarGravarServeiAbansServei ");
		}
		UserTransaction  ut 		  = null;
		EJBFachadaDemanda fachada     = null;
		List lstOK = new ArrayList();
		List lstKO = new ArrayList();
		try{			
			String paramActivacio = ParametrosFuncionales.getInstancia().getValor("DMD_ACT_GRA_SRV_ABA_SRV");
			// Any other value, including null, skips the whole job, so no summary map is added.
			if ("S".equalsIgnoreCase(paramActivacio)){
				fachada = FactoriaDemanda.getFachadaDemanda();				
				ut = FactoriaConexiones.getUserTransaction();			
				//0. Obtengo la parametrizacion.
				List paramServeis = fachada.getParamServeiAbansServei(m_isu, null);
				if (myLog.isDebugEnabled())
					myLog.debug("Servicios parametrizados " + paramServeis);		
				// A Set removes duplicates, so a starting code shared by several parameter rows is
				// queried only once. A null parameter list leaves the set empty.
				Set lstServiciosIniciales = new HashSet();
				for(int i = 0; paramServeis != null && i < paramServeis.size(); i++){
					Map registro = (Map) paramServeis.get(i);
					lstServiciosIniciales.add(registro.get("CAM_SER_ANO_ABA"));
				}			
			
				//A. Ejecutar la consulta para cada uno de los servicios parametrizados.
				Iterator it = lstServiciosIniciales.iterator();
				while(it.hasNext()){
					String srvIni = (String) it.next();
					List demandas = fachada.consultarDemServeiAbansServei(m_isu, srvIni);
					//borrado aleatorio.
					UtilesDem utiles = new UtilesDem();
					// The count is parsed with new Integer. A missing or non-numeric parameter
					// throws NumberFormatException, which reaches the outer catch and aborts the
					// whole batch, not just this code.
					utiles.borradoAleatorio(demandas, new Integer(ParametrosFuncionales.getInstancia().getValor("DMD_NUM_SRV_ALE_SRV_ABA_SRV")));					
					if (myLog.isDebugEnabled())
						myLog.debug("Demandas a tratar " + demandas);
					
					//B. Si encuentro alguna demanda para tratar, la trato
					for(int i = 0; demandas != null && i < demandas.size(); i++){
				
						InfoDem 	  infoDem	= new InfoDem();
						infoDem.setInterfaceTV(m_isu);
						infoDem.putAll((Map) demandas.get(i));
						
						try {
							//1. Consultar y cargar los servicios recibidos por la demanda
							String perCod = (String) ((Map) demandas.get(i)).get("CAM_PFS_COD");
							String tipDoc = (String) ((Map) demandas.get(i)).get("CAM_PFS_TIP_DOC");
							String numDoc = (String) ((Map) demandas.get(i)).get("CAM_PFS_NUM_DOC");
							String letDoc = (String) ((Map) demandas.get(i)).get("CAM_PFS_LET_DOC");
							
							// A missing identity field throws a general DatosException, so the
							// demand is counted as KO.
							if (perCod == null || tipDoc == null || numDoc == null || letDoc == null)
								throw new DatosException("ERROR GENERAL DATOS");						
														
							List lstServicios = fachada.consultarServiciosRecibidos(infoDem, m_isu, m_iip.getModulo(), m_iip.getProceso());
							if (myLog.isDebugEnabled())
								myLog.debug("Servicios de la demanda " + lstServicios);
							infoDem.setServiciosRecibidos(lstServicios);
							
							//2. Tratar la demanda con los servicios obtenidos.								
							ut.begin();
							List lstSrvObjetivo  		= UtilesInfo.buscaRegistros(lstServicios, "CAM_DEM_COD_SER", srvIni);
							Fecha fecIni 		 		= null;
							for(int j = 0; lstSrvObjetivo != null && j < lstSrvObjetivo.size(); j++){
								InfoSerRec servicio = (InfoSerRec) lstSrvObjetivo.get(j);
								if (myLog.isDebugEnabled()){
									myLog.debug("Procesando demanda " + infoDem);
								}
								if (myLog.isDebugEnabled()){
									myLog.debug("Servicio " + servicio);
								}
											
								Fecha fecFin = servicio.get("CAM_DEM_FEC_FIN_SER") != null ? new Fecha((String) servicio.get("CAM_DEM_FEC_FIN_SER")) : null;
								Fecha fecIniAct = servicio.get("CAM_DEM_FEC_INI_SER") != null ? new Fecha((String) servicio.get("CAM_DEM_FEC_INI_SER")) : null;
								if (fecIniAct == null)
									throw new DatosException("ERROR GENERAL DATOS");

								//añado si hay cambio de fecha inicio y si ya ha finalizado el servicio.
								if ((fecIni == null || fecIni.comparaFechas(fecIniAct, false) != 0) && fecFin != null && fecFin.comparaFechas(new Fecha(), false) == 0){
									fecIni = new Fecha(fecIniAct.fechaAString());
									
									//Realizo la inserción.
									GravarServeiAbansServei gravar = new GravarServeiAbansServei();
									gravar.setFachada(fachada);
									gravar.setIsu(m_isu);
									gravar.setInfoDem(infoDem);
									gravar.setServicioOrigen(servicio);
									InfoList srvgravats = (InfoList) gravar.ejecutar();
									
									// ejecutar adds an error when any recorded service comes back
									// with errors. Throwing here makes the finally block roll back
									// everything recorded for this demand.
									if (!srvgravats.getErrores().isEmpty())
										throw new DatosException("ERROR GENERAL DATOS");											
								}				
							}
							// After commit the transaction is no longer active, so the finally
							// rollback does nothing for successful demands.
							ut.commit();
							lstOK.add(infoDem);
						} catch(DatosException de) {
							// A demand failing with ERROR-DEMANDA-VALIDACION lands in neither
							// list, so it is left out of the totals, while its transaction is
							// still rolled back in finally.
							if (!"ERROR-DEMANDA-VALIDACION".equalsIgnoreCase(de.getMensaje()))
								lstKO.add(infoDem);								
						}catch(Exception e){
							// The error is logged only when debug logging is enabled, but the
							// demand is always counted as KO.
							if (myLog.isDebugEnabled()) {
								myLog.error("Error al ejecutar la demanda " + infoDem);
								myLog.error("\n" + e);
							}
							lstKO.add(infoDem);
						} finally {
							if (ut != null && FactoriaConexiones.transaccionActiva(ut))
								ut.rollback();
						}
					}
				}
				//No ha habido ninguna demanda problematica o el log estaba vacio
				String total = String.valueOf(lstOK.size() + lstKO.size());
				// This branch also covers a run where no demand was processed, and it then reports
				// a TOTAL of "0".
				if(lstKO.size() == 0){
					if (myLog.isDebugEnabled()) {
						myLog.debug("procesarGravarServeiAbansServei(), han ido todas bien");
					}
					m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
					HashMap hmFi = new HashMap();
					hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
					hmFi.put("TOTAL", total);
					hmFi.put("OK", total);
					m_iip.addDatos(hmFi); 
				}else{
					if(lstKO.size()>0){
						if (myLog.isDebugEnabled()) {
							myLog.debug("procesarGravarServeiAbansServei(), NO han ido todas bien");
						}
						if (myLog.isDebugEnabled()) {
							myLog.debug("procesarGravarServeiAbansServei() Prepara el adjunto para el msj de finalizacion");
						}
						HashMap hmFi = new HashMap();   
						hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
						UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
						// The attachment map is built from the KO demands and their
						// CAM_DEM_CAU_SIT_ACT value. The counts are then added to the map it
						// returns.
						hmFi = uServDemAge.crearAdjuntoMensajeDemandas(lstKO, "CAM_DEM_CAU_SIT_ACT", m_iip, m_isu);
						m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
						hmFi.put("TOTAL", total);
						hmFi.put("OK", String.valueOf(lstOK.size()));
						hmFi.put("KO", String.valueOf(lstKO.size()));
						hmFi.put("ATTACH", ".El llistat d'aquests registres est\u00e0 disponible en el fitxer adjunt a aquest missatge");
						m_iip.addDatos(hmFi);
					}
				}				
			}
		}catch(Exception e){
			// Demands committed before the failure stay committed, yet the summary reports zero
			// totals. The rethrow makes realizaAccion add ERDEM0002 as well.
			myLog.error(e + "procesarGravarServeiAbansServei(). Excepci\u00f3n(2).");
			m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
			HashMap hmFi = new HashMap();
			hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
			hmFi.put("TOTAL", "0");
			hmFi.put("KO", "0");
			m_iip.addDatos(hmFi);
			throw new DatosException("ERROR GENERAL DATOS");			
		} finally {
			// Runs on success or failure alike: the facade is released and any transaction still
			// open is rolled back, with errors only logged.
			if (fachada != null)
				try { fachada.remove(); } catch(Exception e){ myLog.error(e);}
			if (ut != null && FactoriaConexiones.transaccionActiva(ut))
				try { ut.rollback();	} catch(Exception e){ myLog.error(e);}			
		}
		return m_iip;
	}
}

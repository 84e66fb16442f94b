/*
 * Runs a batch that writes ERE history records for demands returned by the facade's ERE query. A
 * record is written only when both ERE dates are set and comparaFechas of the end date against the
 * current date returns zero or less. realizaAccion delegates to historizacioAutERE, which handles
 * each demand in its own UserTransaction and re-runs the query after every pass until it returns
 * null or no more rows than the demands already counted as failed. Failures are tracked by
 * CAM_PFS_COD and filtered against the facade's list of demands in baja. The outcome is left in
 * the shared InterfaceInfoProceso as TOTAL/OK/KO data plus info or error codes.
 */
package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.comunicaciones.SicasWatchDog;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.util.DeepClone;
import net.util.comunes.UtilesReglas;

import org.apache.log4j.Logger;

public class SrvHistoritzacioAutERE {

	/** objeto para realizar trazas */
	Logger myLog=Logger.getLogger(this.getClass());
	
	/** referencia objeto interface info. proceso */
	InterfaceInfoProceso m_iip;
	
	/** referencia objeto interface usuario */
	InterfaceSesionUsuario m_isu;
	
	/** Constructor a partir de dos objetos interface */
	public SrvHistoritzacioAutERE(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu)
	{
		this.m_iip = _iip;
		this.m_isu = _isu;
	}

	/**
	 * Exceptions from historizacioAutERE are only logged here and its boolean result is dropped,
	 * so callers learn the outcome solely through the messages and data it left in m_iip.
	 */
	public InterfaceInfoProceso  realizaAccion() 
	{
	 
		try
		{
			if (myLog.isDebugEnabled()) myLog.debug("Entrada en SrvHistoritzacioAutERE.realizaAccion");

			historizacioAutERE();

			if (myLog.isDebugEnabled()) myLog.debug("Salida de SrvHistoritzacioAutERE.realizaAccion"+m_iip.getDatos());
			
			
		} catch (Exception e)
		{
			myLog.error("SrvHistoritzacioAutERE.realizaAccion(). Excepción.\n m_iip.getDatos():"+m_iip.getDatos());
		}

		return (m_iip);
	}
	
	private boolean historizacioAutERE() throws NamingException, Exception, RemoteException{
		boolean bRetorno = true;
    	// oInfoError is the process's own error map, and whether it is empty after a demand
    	// decides commit or rollback. It is cleared after every failure so one demand's errors do
    	// not fail the next one.
    	InfoError oInfoError = m_iip.getMapaMsgErrores();
    	InitialContext context = new InitialContext();
    	// Transactions are handled by hand: each demand gets its own begin and commit or rollback,
    	// so one failing demand does not undo the others.
    	UserTransaction ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction");
    	UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
        EJBFachadaDemanda fachada = null;
        ArrayList aDemandas = new ArrayList();
        int iTotal = 0;
        // sTotal stays "0" until the first query returns a list, so a failure before that reports
        // TOTAL and KO as "0" from the outer catch.
        String sTotal = "0";
        List listaDemandasError = new ArrayList();
        
        try{
        	// When a Tuxedo connection is configured but the watchdog reports it down, the batch
        	// stops before any query. fachada is still null then, so the finally block has nothing
        	// to remove.
        	if(UtilesReglas.conexionTuxedo() && ! SicasWatchDog.getTuxedo()) {
	        	m_iip.getMapaMsgErrores().addError("ERR_BATCH_SENSE_COMUNIC");
	        	return false;
        	}  
            
            fachada = FactoriaDemanda.getFachadaDemanda();
            
            aDemandas = (ArrayList) fachada.consultaDemandasEREParaHistorizar(1000, m_isu, m_iip.getModulo(), m_iip.getProceso());
            
            if (myLog.isDebugEnabled()) myLog.debug("Demandas con periodo ERE finalizado "+aDemandas);         
            
            UtilidadesDatos utiles = UtilidadesDatos.getInstancia();
            HashMap hDemandasError = new HashMap();
            int iExceptionDemandas = 0;
            int iDemNoOK = 0;
            int iDemOK = 0;
            
            // iTotal is set from the first batch only; a null first result leaves it at 0, which
            // later counts as all OK with TOTAL "0".
            if (aDemandas != null){
            	iTotal = aDemandas.size();
            	sTotal = iTotal+"";
            	if (myLog.isDebugEnabled()) myLog.debug("Numero de Demandas con periodo ERE finalizado "+sTotal);
            }
            
            while (aDemandas != null){
    			if (myLog.isDebugEnabled()) myLog.debug("Inicio while: ");
	            for (int i =0; i < aDemandas.size(); i++) {
	            	try{
	            	
	                    ut.begin();
	                    if (myLog.isDebugEnabled()) myLog.debug("Inicio iteraciones for:");
	                    InfoDem oInfoDemDatos = (InfoDem) aDemandas.get(i);
	                    if (myLog.isDebugEnabled()) myLog.debug("oInfoDemDatos"+oInfoDemDatos);
	                    m_isu.getCodigoUAGEntidadGestora();
	                    m_isu.getIdEntidadGestora();
	                    
	                    Map auditoria = utiles.rellenarAuditoria(m_isu);
	                    InfoDem oInfoDemPant = (InfoDem) DeepClone.clone(oInfoDemDatos);
	                    
	                    String fecFinEre = (String)oInfoDemDatos.get("CAM_DEM_FEC_FIN_ERE");
	                    String fecIniEre = (String)oInfoDemDatos.get("CAM_DEM_FEC_INI_ERE");
		                Fecha fechaActual = new Fecha();
		                
	                    // When either date is missing or the comparison is positive, nothing is
	                    // inserted, yet the demand still commits and counts as OK.
	                    if((fecIniEre != null) && (fecFinEre != null) && ((new Fecha(fecFinEre).comparaFechas(fechaActual)) <= 0 )){
		                    String clave = (String)oInfoDemDatos.get("CAM_PFS_COD");
		                    fachada.insertarHistorialERE(m_isu, clave, oInfoDemDatos, auditoria);
		                }
	                    
	                    if (oInfoError.isEmpty()){
	                    	//Se ha ejecutado correctamente --> Se commitea la transacción
		        	        if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)){
		        	        	ut.commit();
		        	        }
		        	        iDemOK = iDemOK + 1;
	                    }else{
//	                    	Se ha producido un error en el procesado de la demanda --> Se hace rollback de la transacción
	                    	//y se hace un registro de dicha demanda para posteriormente poder enviar un correo electronico
	                    	if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)){
		        	        	ut.rollback();
		        	        }
	                    	String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
	                    	// A failed demand is recorded once per CAM_PFS_COD even if later
	                    	// passes return it again, so hDemandasError.size() counts distinct
	                    	// failed codes.
	                    	if(!hDemandasError.containsKey(per_cod)){
	                    		hDemandasError.put(per_cod, oInfoDemDatos);
	                    		listaDemandasError.add(oInfoDemDatos);
	                    	}
	                    	oInfoError.clear();
	                    }
	                    
	                }catch (Throwable e2){
	                	myLog.error("historizacioAutERE(). Excepción(1): "+e2.toString());
	                	//Se ha producido un error en el procesado de la demanda --> Se hace rollback de la transacción
	                	//y se hace un registro de dicha demanda para posteriormente poder enviar un correo electronico
	                	if(ut != null){
	                		myLog.warn("Hacemos rollback");
	        				if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }
	        			}
	                	// Re-reading the failed demand can itself throw. Such a demand cannot be
	                	// keyed by code and is counted only in iExceptionDemandas.
	                	try{
	                		InfoDem oInfoDemDatos = (InfoDem) aDemandas.get(i);
	                		String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
	                    	if(!hDemandasError.containsKey(per_cod)){
	                    		hDemandasError.put(per_cod, oInfoDemDatos);
	                    		listaDemandasError.add(oInfoDemDatos);
	                    	}
	                	}catch(Throwable e3){
	                		myLog.error("historizacioAutERE(). Excepción(2): "+e3.toString());
	                		iExceptionDemandas = iExceptionDemandas + 1;
	                	}
	                	oInfoError.clear();
	                	
	                	
	                }
	            }
	
	            aDemandas = (ArrayList) fachada.consultaDemandasEREParaHistorizar(1000, m_isu, m_iip.getModulo(), m_iip.getProceso());
	            iDemNoOK = (iExceptionDemandas + hDemandasError.size());
	            // The loop ends when the re-query returns null or no more rows than the demands
	            // already counted as failed. For example, with 3 failures a re-query of 3 rows
	            // stops, while 5 rows starts another pass. An empty list always stops here, since
	            // size 0 never exceeds iDemNoOK.
	            if(aDemandas != null && (aDemandas.size() <= iDemNoOK)){
	            	break;
	            }
	            myLog.warn("La transaccion ha finalizado correctamente");
            }
        // iTotal starts as the size of the first batch, while iDemOK counts commits across every
        // pass of the loop; the total is widened when later passes handled more demands.
        if (iDemOK + iDemNoOK > iTotal) { iTotal = iDemOK + iDemNoOK; sTotal = iTotal+""; }
        // After the widening above, iTotal is never below iDemOK, so the else branch only ever
        // sees iTotal greater than iDemOK.
        if (iTotal == iDemOK){
        	if (myLog.isDebugEnabled()) myLog.debug("historizacioAutERE(), han ido todas bien");
        	m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
        	HashMap hmFi = new HashMap();
         	hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
         	hmFi.put("TOTAL", sTotal);
         	hmFi.put("OK", sTotal);      
	        m_iip.addDatos(hmFi);            
        }else{
        	if (iTotal > iDemOK){
        		if (myLog.isDebugEnabled()) myLog.debug("historizacioAutERE(), NO han ido todas bien");
        		if(!listaDemandasError.isEmpty()){
        			String perCod = null;
        			// Codes go through Integer.parseInt, so a non-numeric CAM_PFS_COD throws and
        			// ends in the outer catch with ERR_BATCH_GENERAL.
        			int[] per_cods = new int[listaDemandasError.size()];
        			for (int i =0; i < listaDemandasError.size(); i++) {
	        			InfoDem info = (InfoDem)listaDemandasError.get(i);
	        			perCod = (String) info.get("CAM_PFS_COD");
	        			per_cods[i] = Integer.parseInt(perCod);
        			}
        			
        			//Se comprueba un por uno si todas las demandas de la lista listaDemandasError
                    //estan en baja --> en este caso no se envia el correo de erroneos
        			ArrayList demandasEnBaja = fachada.revisarDemandasBaja(per_cods, m_isu);
                    //Las demandas que estan en baja se quitan de la lista de erroneas
                    if(!demandasEnBaja.isEmpty()){
	        			for (int i =0; i < listaDemandasError.size(); i++) {
		        			InfoDem info = (InfoDem)listaDemandasError.get(i);
		        			perCod = (String) info.get("CAM_PFS_COD");
		        			if(demandasEnBaja.contains(perCod)){
		        				// After remove, the next element shifts into slot i, so i is
		        				// stepped back to examine it. Each removal also lowers iDemNoOK so
		        				// the KO count leaves out demands in baja.
		        				listaDemandasError.remove(i);
		        				i = i - 1;
		        				iDemNoOK = iDemNoOK - 1; 
		        			}
	        			}
                    }
        		}
    			//Si aun hay demandas en "listaDemandasError" despues del filtro anterior --> se notifica
    			if(!listaDemandasError.isEmpty()){
		        	if (myLog.isDebugEnabled()) myLog.debug("Prepara el adjunto para el msj de finalizacion");
		        	HashMap hmFi = new HashMap();
		         	hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
		         	UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
		    		hmFi = uServDemAge.crearAdjuntoMensajeDemandas(listaDemandasError, "CAM_DEM_CAU_SIT_ACT", m_iip, m_isu);
		    		m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
		         	hmFi.put("TOTAL", sTotal);
		         	// OK is derived as iTotal minus iDemNoOK; for example TOTAL 10 with 3 failures
		         	// left after the baja filter gives OK "7" and KO "3".
		         	hmFi.put("OK", Integer.toString(iTotal - iDemNoOK));
		         	hmFi.put("KO", Integer.toString(iDemNoOK));
		         	hmFi.put("ATTACH", ".El llistat d\'aquests registres està disponible en el fitxer adjunt a aquest missatge");
		         	
			        m_iip.addDatos(hmFi);
    			}else{
    				if (myLog.isDebugEnabled()) myLog.debug("historizacioAutERE(), todas las demandas de la lista listaDemandasError estan en baja --> todo ok");
    				// When every failed demand turned out to be in baja, the run is reported
    				// exactly as a full success.
    				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
    	        	HashMap hmFi = new HashMap();
    	         	hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
    	         	hmFi.put("TOTAL", sTotal);
    	         	hmFi.put("OK", sTotal);      
    		        m_iip.addDatos(hmFi);
    			}
        	}
        }
        }catch (Throwable e){
        	// Any Throwable reaching here, from the queries or from building the summary, reports
        	// the whole run as failed with KO equal to sTotal, and the method returns false.
        	myLog.error("historizacioAutERE(). Excepción: "+e.toString());
        	m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
        	HashMap hmFi = new HashMap();
         	hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
         	hmFi.put("TOTAL", sTotal);
         	hmFi.put("KO", sTotal);
         	m_iip.addDatos(hmFi);
        	
        	bRetorno = false;
        }finally{
        	// Once the facade was obtained it is removed on every path, including after the outer
        	// catch.
        	if(fachada != null){
        		fachada.remove();
        	}
         }
        return bRetorno;
	} 
}

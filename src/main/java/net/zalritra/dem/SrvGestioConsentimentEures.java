/*
 * Serves the EURES consent screen for two request keys, with realizaAccion dispatching on
 * iip.getClave(). "CONSULTA" looks up the person, then the local demand, and checks the demand's
 * state. "GESTIO_CONSENTIMENT_EURES" sends the screen's demand to the facade's
 * gestioConsentimentEURES inside a user transaction. Both paths report problems by adding codes to
 * iip's message maps instead of throwing. In their finally blocks both replace iip's data with one
 * map holding "infoPfs" and "infoDem", then remove the facade instance. Any other key returns iip
 * untouched.
 */
package net.zalritra.dem;

import java.util.HashMap;

import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

public class SrvGestioConsentimentEures implements InterfaceAcciones
{
	
	Logger myLog = Logger.getLogger(this.getClass());
	/**
	 * Shared in/out request object: every method reads its input from iip and writes results and
	 * messages back into it.
	 */
	InterfaceInfoProceso iip;
	InterfaceSesionUsuario isu;
	
	
    public SrvGestioConsentimentEures(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu)
    {
        iip = _iip;
        isu = _isu; 
    }
    
    /**
     * An exception from dispatch, such as a null key failing on equals, is only logged, and iip is
     * returned as it stood.
     */
    public InterfaceInfoProceso realizaAccion()
    {
        try
        {
            String accion = iip.getClave();
			
            if (accion.equals("CONSULTA"))
                return procesarConsulta();
			else if (accion.equals("GESTIO_CONSENTIMENT_EURES"))
                return procesarGestioConsentiment();          

       }
       catch (Exception e)
       {
           myLog.error(e + "realizaAccion(). Excepci\u00f3n.\n iip.getClave():" + iip.getClave());
       }
       return iip;
    }

    
    /**
     * Runs the person lookup, then the demand lookup, and stops early if either one reports
     * errors. The finally block runs on those early returns too, so the caller always gets the
     * data map. "infoDem" is null there when the facade could not be obtained.
     */
    private InterfaceInfoProceso procesarConsulta() throws Exception {
		
		if(myLog.isDebugEnabled()) myLog.debug("Inicio consultaConsEures");
		InfoPfs oInfoPfsDatos = null;
		EJBFachadaDemanda ejbFachadaDem = null;
		InfoDem oInfoDemDatos = null;
		HashMap hDatos = new HashMap();
	
		try {
			//Consulta de datos de Identificación:		
			oInfoPfsDatos = this.consultaPfs();
			// consultaPfs signals failure through iip's error map rather than by returning null,
			// so that map is what is checked here.
			if (!iip.getMapaMsgErrores().isEmpty()){
				return iip;
			}		
			//Consulta de datos de Demanda:
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			// The facade is passed in so that this method's finally block can remove it whatever
			// consultaDem does.
			oInfoDemDatos = this.consultaDem(oInfoPfsDatos, ejbFachadaDem);
			if (!oInfoDemDatos.getErrores().isEmpty()){
				return iip;
			}
		} catch (Exception e) {
			myLog.error(e +  "consultaConsEures(). Excepción()."+
					"\n oInfoPfsDatos:"+ oInfoPfsDatos +
					"\n oInfoDemDatos:"+ oInfoDemDatos);
			iip.getMapaMsgErrores().addError("ERROR GENERAL DATOS");
				
		} finally{
			// Clearing first leaves the response as a single map at index 0, which replaces the
			// screen input read by consultaPfs.
			iip.getDatos().clear();
            hDatos.put("infoPfs", oInfoPfsDatos);  
            hDatos.put("infoDem", oInfoDemDatos);
            iip.addDatos(hDatos); 

            try{
            	// A failed remove is only logged, so it cannot hide the result already placed in
            	// iip.
            	if(ejbFachadaDem!=null) ejbFachadaDem.remove();
			}catch(Exception e){
				myLog.error(e +  "consultaConsEures(). Excepción() al borrar la instancia del EJBFachadaDemanda");	
			}
		}
		return iip;
	}
     
	/**
	 * Reads the screen's "infoPfs" search criteria from the first data entry and delegates the
	 * lookup to ConsultasPfs. On any exception it returns an empty InfoPfs and adds "ERROR GENERAL
	 * DATOS", so callers never receive null.
	 */
	private InfoPfs consultaPfs(){
		
		InfoPfs oInfoPfsDatos = new InfoPfs();
		
		try {
			HashMap hDatosPantalla = (HashMap) iip.getDatos(0);
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			oInfoPfsDatos = lconsultasPfs.consultaPfs(iip, isu, oInfoPfsPantalla);
			if (Debug.isMensajeEnabled()) Debug.mensaje("proceso: "+iip.getProceso());
						
		} catch (Exception e) {
			myLog.error(e + "consultaPfs(). Excepción()." + "\n iip.getDatos(0):" + iip.getDatos(0));
			iip.getMapaMsgErrores().addError("ERROR GENERAL DATOS");
		}
		return oInfoPfsDatos;
	}
	
	private InfoDem consultaDem(InfoPfs oInfoPfsDatos, EJBFachadaDemanda ejbFachadaDem){
		
		InfoDem oInfoDemDatos = new InfoDem();
		UtilesServidorDem utilesServDem = null;
		String estado = null;
		try {	
			String tipoDocumento = (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
			String numeroDocumento = (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
			String letraDocumento = (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC");
			oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento,numeroDocumento,letraDocumento, isu, iip.getModulo(), iip.getProceso());
			utilesServDem = new UtilesServidorDem();
			
			// Errors carried by the demand itself go through comprobacionesErrores and end the
			// check before the state is read.
			if (!oInfoDemDatos.getErrores().isEmpty()){
				utilesServDem.comprobacionesErrores(oInfoDemDatos, 
						iip.getMapaMsgErrores(), 
						iip.getMapaMsgAdvertencias(), 
						iip.getMapaMsgInformativos(), 
						null, 
						iip.getModulo(), 
						iip.getProceso(), 
						iip.getClave());
				return oInfoDemDatos;
			}
			estado = (String) oInfoDemDatos.get("CAM_DEM_EST_DEM");
			
			//Comprobar que el estado de la demanda es C, I o G
			if(!oInfoDemDatos.getExiste() || !(estado.equals("C") ||
					estado.equals("I") ||
					estado.equals("G"))){
				iip.getMapaMsgErrores().addError("ERDEM0081");
			}
			else{
				if (!oInfoDemDatos.getErrores().isEmpty())
					iip.getMapaMsgErrores().addError("ERDEM0002");
			}	
		} catch (Exception e) {
			myLog.error(e + "consultaDem(). Excepción()."+ "\n iip.getDatos(0):" + iip.getDatos(0));
			iip.getMapaMsgErrores().addError("ERROR GENERAL DATOS");
		}
		return oInfoDemDatos;	
	}
     
	/**
	 * Commits only when the demand returned by gestioConsentimentEURES carries no errors. The
	 * screen's "infoPfs" is returned as received, not re-queried.
	 */
	private InterfaceInfoProceso procesarGestioConsentiment(){
		EJBFachadaDemanda ejbFachadaDem = null;
		UserTransaction ut = null;
		HashMap hDatos = new HashMap();	
		InfoPfs oInfoPfsDatos = null;
		InfoDem oInfoDemDatos = null;
		UtilesServidorDem utilesServDem = null;
		try {
	        if(myLog.isDebugEnabled()) myLog.debug("Entrada en procesarGestioConsentiment");
	        
	 		// The transaction begins before the facade is obtained, so a failure while getting or
	 		// calling the facade falls into the catch and is rolled back there.
	 		ut = FactoriaConexiones.getUserTransaction();
	 		ut.begin();
	 		
	        HashMap hDatosPantalla = (HashMap) iip.getDatos(0);
	        oInfoPfsDatos  = (InfoPfs) hDatosPantalla.get("infoPfs");
	        InfoDem oInfoDemPant = (InfoDem) hDatosPantalla.get("infoDem");
	        ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
	        oInfoDemDatos = ejbFachadaDem.gestioConsentimentEURES(isu, oInfoDemPant);
	        
	        utilesServDem = new UtilesServidorDem();
		    if (!oInfoDemDatos.getErrores().isEmpty()){
		        utilesServDem.comprobacionesErrores(oInfoDemDatos, 
		        									iip.getMapaMsgErrores(), 
		        									iip.getMapaMsgAdvertencias(), 
		        									iip.getMapaMsgInformativos(), 
		        									null, 
		        									iip.getModulo(), 
		        									iip.getProceso(), 
		        									iip.getClave());
		    	// Rolls back before returning. The finally block still rebuilds the data map and
		    	// removes the facade.
		    	ut.rollback();
		    	return iip;
		    }
		    // Commits only if FactoriaConexiones still reports the transaction as active.
		    if (FactoriaConexiones.transaccionActiva(ut)) {
				ut.commit();
			}
		    
	        if(myLog.isDebugEnabled()) myLog.debug("Salida de procesarGestioConsentiment" + iip.getDatos());
        
	    } catch (Exception e) {
	        myLog.error(e + "procesarGestioConsentiment(). Excepción." + "\n iip.getDatos():" + iip.getDatos());
	        iip.getMapaMsgErrores().addError("ERROR GENERAL DATOS");
	        // Rolls back only an active transaction. A rollback failure is only logged, so "ERROR
	        // GENERAL DATOS" stays the error the caller sees.
	        if (FactoriaConexiones.transaccionActiva(ut)) {
				try {
					ut.rollback();
				} catch (Exception ute) {
					myLog.error(ute+"procesarGestioConsentiment()");
				}
			}
		}finally{
			iip.getDatos().clear();
	        hDatos.put("infoPfs", oInfoPfsDatos);
	        hDatos.put("infoDem", oInfoDemDatos);
            iip.addDatos(hDatos); 

            try{
            	if(ejbFachadaDem!=null) ejbFachadaDem.remove();
            }catch(Exception e){
            	myLog.error(e + "procesarGestioConsentiment(). Excepcion() al borrar la instancia del EJBFachadaDemanda");
            }
		}
		return iip;
	}
	
}

/*
 * Gathers the person, demand and Q calculation needed for the technical Q results report and
 * routes the request to the matching screen. The key INFORME_TECNIC_RESULTATS_Q triggers a query
 * step followed by a transfer step. The query step replaces all process data with one map holding
 * what it found, and the transfer step adds the destination module and action to that map. Lookup
 * failures become entries in the shared error map, whose emptiness decides between the report
 * action and its error variant.
 */
package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

public class SrvEmetreInformeTecnicResultatsQ implements InterfaceAcciones{
	
	Logger myLog = Logger.getLogger(this.getClass());
	/**
	 * Process object shared by all methods: it supplies the key and screen data and receives the
	 * result map and errors.
	 */
	InterfaceInfoProceso   m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext         m_sc;
	
	public SrvEmetreInformeTecnicResultatsQ (InterfaceInfoProceso iip, 
								       		InterfaceSesionUsuario isu, 
								       		SessionContext sc){
    	
    	m_iip = iip;
    	m_isu = isu;
    	m_sc =  sc;
    	
    }
	
	/**
	 * Unknown keys return the process object unchanged. An exception, such as a null key failing
	 * equals, is logged and adds ERDEM0002 instead of propagating.
	 */
	public InterfaceInfoProceso realizaAccion () { 
		
		try {
			String accion = m_iip.getClave (); 

	        if (accion.equals ("INFORME_TECNIC_RESULTATS_Q"))
	        {   
	        	procesarEmetreInformeTecnicResultatsQ();
	        }
	        
		} catch (Exception e) {			
			myLog.error ("realizaAccion(). Excepción.\n" +
					"m_iip.getClave():"		+ m_iip.getClave ());
			
			m_iip.getMapaMsgErrores ().addError ("ERDEM0002");
			
		}		
		return m_iip;
		
    }
	
	
	private void procesarEmetreInformeTecnicResultatsQ() {
            
    	if (myLog.isDebugEnabled()) {
			myLog.debug ("Entrant al metode procesarEmetreInformeTecnicResultatsQ");
		}
    	
    	// The transfer step reads slot 0, so it has to follow the query step that rebuilds that
    	// slot.
    	consultaDadesEmetreInformeTecnicResultatsQ (m_iip, m_isu);
    	prepararTransferenciaEmetreInformeTecnicResultatsQ();
    	
    	if (myLog.isDebugEnabled()) {
			myLog.debug ("Sortint del metode procesarEmetreInformeTecnicResultatsQ");
		}
	}
       
    
    
    /**
	 * Metodo:consultaDadesEmetreInformeTecnicResultatsQ()
	 * Descripcion: Consulta todos los datos necesarios para emitir el informe tecnico de resultado de calculo Q,
	 *              consultando los datos de la persona que son los que se reciben de pantalla y consultando
	 *              los datos de la demanda y el calculo Q de la persona.    	
	*/
    
    public void consultaDadesEmetreInformeTecnicResultatsQ (InterfaceInfoProceso iip,
  				                                 	  InterfaceSesionUsuario isu) {
    	
    	if (myLog.isDebugEnabled()) {
			myLog.debug ("Entrant al metode consultaDadesEmetreInformeTecnicResultatsQ");
		}
    	    
    	HashMap hDadesPantalla = (HashMap)m_iip.getDatos(0);    	
    	InfoPfs                oInfoPfsPantalla = (InfoPfs)hDadesPantalla.get("infoPfs");
    	
    	EJBFachadaDemanda   ejbFachadaDem = null;		
		InfoDem             infoDem = new InfoDem ();
		InfoPfs             infoPfs = new InfoPfs ();
		// Despite its key, the screen's "infoDem" entry is used as the calculation map. If the Q
		// lookup below does not run or fails, this map is what ends up under "oCalculQ".
		HashMap             oCalculQ = (HashMap)hDadesPantalla.get("infoDem"); 
		
		InfoError oInfoError = m_iip.getMapaMsgErrores ();
		
    	try {
			
			ConsultasPfs lconsultasPfs = new ConsultasPfs ();
			
			infoPfs = lconsultasPfs.consultaPfs (m_iip, m_isu, oInfoPfsPantalla);
			
		} catch (Exception e){
			
			if (myLog.isDebugEnabled ()){
				myLog.error (e + "consultaDadesEmetreInformeTecnicResultatsQ(). Errors durant la consulta de les dades de la persona física." +
				        "\nm_iip.getDatos(0):"		+ m_iip.getDatos (0));
			}				
			// Once this error is present the demand block is skipped, and the finally block stores
			// the empty InfoPfs and InfoDem created above.
			oInfoError.addError ("ERDEM0002");
		}
		
		try {						
			if (oInfoError.isEmpty()){
				
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda ();
				
				String szTipoDocumento    = (String)infoPfs.get ("CAM_PFS_TIP_DOC");
				String szNumeroDocumento  = (String)infoPfs.get ("CAM_PFS_NUM_DOC");
				String szLetraDocumento   = (String)infoPfs.get ("CAM_PFS_LET_DOC");
								
						try {
							// Consultamos los datos de la demanda:
							infoDem = ejbFachadaDem.consultarLocal (szTipoDocumento, 
									  					   	szNumeroDocumento,
															szLetraDocumento,  
															m_isu, 
															m_iip.getModulo (), 
															m_iip.getProceso ());
							
							// A demand that does not exist adds no error, so the report action is
							// still chosen with only the person data and the screen's map.
							if (infoDem.getExiste()){
								// Se recupera el ID del calculo:		

								String idCalcHist = null;
								if (oCalculQ != null) {
									idCalcHist = (String) oCalculQ.get("CAM_DEM_Q_SEC_HIST");
								}
								
								int idCalc;
								// A blank or absent CAM_DEM_Q_SEC_HIST means the facade finds the
								// id from CAM_PFS_COD and the "fecha" date; otherwise the text is
								// parsed, so "7" gives 7 and "abc" throws into the catch below.
								if (idCalcHist == null || "".equals(idCalcHist)) {
									idCalc = ejbFachadaDem.getCalculQId (m_isu,
																		 (String)infoPfs.get ("CAM_PFS_COD"),
																		 ((Fecha)infoPfs.get ("fecha")));
								} else {
									idCalc = Integer.parseInt(idCalcHist);
								}
								// Un id = -1 indica que la demanda no tiene calculo Q
								if (idCalc == -1) {
									myLog.info ("La demanda no té dades del càlcul Q");
									// The -1 case keeps the screen's map in oCalculQ and, through
									// this error, routes to dememetreinftecresqiden.
									oInfoError.addError ("CAM_ERR", "ERDEM0497");	
								} else {	
									// Recoger los datos del calculo de la demanda para mostrarlos
									oCalculQ = ejbFachadaDem.getCalculQConsulta((String)infoPfs.get ("CAM_PFS_TIP_DOC"), 
											  									(String)infoPfs.get ("CAM_PFS_NUM_DOC"),
											  									(String)infoPfs.get ("CAM_PFS_LET_DOC"),
		                            											idCalc, 
		                            											m_isu);
								}																				
							}
														
						} catch (Exception e) {
							
							if (myLog.isDebugEnabled ()) {
			    				
			    				myLog.error (e + "consultaDadesEmetreInformeTecnicResultatsQ(). " +
			    				 "Errors durant la consulta de les dades de la demanda i calcul q" +
			    				    "\nm_iip.getDatos(0):"		+ m_iip.getDatos (0));
			    			}
							// Any failure of consultarLocal, the id lookup, the parse or
							// getCalculQConsulta ends here without reaching the outer catch.
							oInfoError.addError ("ERROR GENERAL DATOS");				
			    		}			
			}		
		} catch (Exception e) {
			if (myLog.isDebugEnabled ()) {
				myLog.error (e + "consultaDadesEmetreInformeTecnicResultatsQ(). " +
								 "Errors durant la consulta de les dades de la demanda." +
								       "\nm_iip.getDatos(0):"	+ m_iip.getDatos(0));
			}
			// Reached only for failures outside the inner try, such as getting the facade or
			// casting the person's document fields.
			oInfoError.addError ("CAM_ERR","ERDEM0002");
		}finally{
			
			// The finally block always replaces every data slot with one map, so callers
			// afterwards find the results in slot 0 under "infoPfs", "infoDem" and "oCalculQ".
			m_iip.getDatos ().clear ();
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs",       infoPfs);
			hDatos.put("infoDem",       infoDem);
			hDatos.put("oCalculQ",      oCalculQ);		
			m_iip.addDatos(hDatos);			
			
			// Removal is attempted only if a facade was obtained; its exceptions are logged at
			// debug level only and add no error.
			if (ejbFachadaDem != null){
				try {
					ejbFachadaDem.remove ();
	    		} catch (RemoteException e) {
	    			if (myLog.isDebugEnabled ()) {
	    				myLog.debug (this.getClass ().getName ()+"| "+e.getMessage ());  
					}
				} catch (RemoveException e) {
					if (myLog.isDebugEnabled ()) {
						myLog.debug (this.getClass ().getName ()+"| "+e.getMessage ());
					}					
				} 
			}
		}	
	}
    
    

    
    /**
     * Depends on slot 0 being the map built by the query step. An empty error map gives
     * dememetreinftecresq, and any error gives dememetreinftecresqiden, both in module DEM.
     */
    private void prepararTransferenciaEmetreInformeTecnicResultatsQ () {
		
		HashMap hDatos = (HashMap)m_iip.getDatos (0);
		InfoError oInfoError = m_iip.getMapaMsgErrores ();
		if (!oInfoError.isEmpty ()){
			
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "dememetreinftecresqiden");
		}else{
			
			hDatos.put("moduloDest", "DEM");		
			hDatos.put("accionDest", "dememetreinftecresq");
		}
		
		if (myLog.isDebugEnabled ()) {
			
			myLog.debug ("moduloDest"+hDatos.get ("moduloDest"));
		}
		if (myLog.isDebugEnabled ()) {
			
			myLog.debug ("accionDest"+hDatos.get ("accionDest"));
		}
	}

}

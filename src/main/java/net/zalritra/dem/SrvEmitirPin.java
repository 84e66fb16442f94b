package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FachadaGestorCom;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.util.SicasException;

import org.apache.log4j.Logger;

/**
 * Acciones de emision de PIN: consulta de la lista de PINs y registro
 * de la notificacion del envio de un PIN.
 */
public class SrvEmitirPin implements InterfaceAcciones {

	Logger                  myLog = Logger.getLogger (this.getClass ());
    InterfaceInfoProceso   m_iip; 
    InterfaceSesionUsuario m_isu; 
    SessionContext         m_sc; 
    
        
    public SrvEmitirPin (InterfaceInfoProceso iip, 
		  						InterfaceSesionUsuario isu, 
		  						SessionContext sc) {
    	m_iip = iip;
    	m_isu = isu;
    	m_sc =  sc;
    }

	/**
	 * Only the two keys below are handled, and any other key returns m_iip unchanged. Exceptions
	 * add the generic error ERDEM0002.
	 */
	public InterfaceInfoProceso realizaAccion() {
        
        try
        {
            String accion = m_iip.getClave ();

            // Consulta de la lista de PINs
            if (accion.equals ("EMITIR_LISTA_PIN")) {
                return procesarEmitirListaPin (); 

            // Registro de la emision de un PIN
            }else if (accion.equals ("REGISTRAR_EMISION_PIN")) { 
                return registrarEmisionPin (); 
            }
        }
        catch (Exception e)
        {
        	myLog.error ( "realizaAccion(). Excepción.\n" 
                       + " m_iip.getClave():" + m_iip.getClave ());
            
            // se añade el error genérico:
            m_iip.getMapaMsgErrores ().addError ("ERDEM0002");
        }
        return m_iip;
	}
	
   	/*
	 * Consulta la lista de PINs y prepara la transferencia a la pantalla.
	 */
	private InterfaceInfoProceso procesarEmitirListaPin(){
	    // Exceptions here are logged and add the generic error ERDEM0002 to InfoError; m_iip is
	    // returned as is.
	    try{
	        if (myLog.isDebugEnabled ()) {
	            myLog.debug ("Entrada en Procesar Lista PIN");
	        }
	        
	        // Consulta de la lista de PINs
	        consultaListaPin();
	        // Preparar los resultados a objetos apropiados para ir a la pantalla
	        prepararTransferenciaListaPin();    
	    }
	    catch (Exception e){
	        myLog.error ("procesarEmitirListaPin(). Excepción.", e);
	        m_iip.getMapaMsgErrores ().addError ("ERDEM0002");
	    } 
	    return m_iip;     
	}

	/** Se conectan con el UtilesServidorDem para la consulta de datos.
     *  Los errores de la primera persona de la lista se pasan al InfoError.
     * @return false si la consulta ha devuelto errores
 	 */
    private boolean consultaListaPin()
    throws Exception{
        UtilesServidorDem utilServDem = new UtilesServidorDem(); 
        utilServDem.consultaListaPin(m_iip, m_isu);
        // Only the first person's errors are copied. An empty "listaInfoPfs" has no first person,
        // so nothing is copied and the transfer step still sets the destination.
        List aListaInfoPfs = (List)((Map)m_iip.getDatos(0)).get("listaInfoPfs");
        InfoPfs infoPfs = aListaInfoPfs.isEmpty() ? null : (InfoPfs)aListaInfoPfs.get(0); 
         
        // Si hay algún error se pone en el InfoError:    
	    if (infoPfs != null && !infoPfs.getErrores().isEmpty()){
	    	m_iip.getMapaMsgErrores().addError (infoPfs.getErrores());
	        return false;
	    }else{
	    	return true;
	    }
    }
    
	/**Se prepara la transferencia de la información a la pantalla
	 * @return false si falta alguna de las listas
	*/
    private boolean prepararTransferenciaListaPin()
	throws SicasException{
		boolean bRetorno = true;
		try{
	        HashMap hDatos = (HashMap)m_iip.getDatos(0);
	        ArrayList aListaInfoPfs = (ArrayList)hDatos.get("listaInfoPfs");
	        ArrayList aListaInfoDem = (ArrayList)hDatos.get("listaInfoDem");
	        
	        // informacion para el Servidor
	        hDatos.put ("moduloDest", "DEM"); 
	        hDatos.put ("accionDest", "dememitin");
	        // Si hay algun error se notificarà en el log:
	        if (aListaInfoPfs == null || aListaInfoDem == null){
	            myLog.warn("Error en consulta de lista de Pins");
	            bRetorno = false;
	        }   
	        
	        // Si se ha producido algun error en la consulta se cambia la accion destino
			if (!bRetorno){
			    hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "dememitpiniden");
			}
	        
			if (myLog.isDebugEnabled ()) {
			
		    	myLog.debug ("moduloDest"+hDatos.get ("moduloDest"));	        
			}
	        
			if (myLog.isDebugEnabled ()) {
			
		    	myLog.debug ("accionDest"+hDatos.get ("accionDest"));
			}
	        return bRetorno;
	    }
	    catch (Exception e){
	        // On any exception, the destination is switched to the error screen before rethrowing.
	        // Only the message is kept in the SicasException, and the caller's catch logs it and adds ERDEM0002.
	        HashMap hDatos = (HashMap)m_iip.getDatos (0);
	        myLog.error (  "prepararTransferenciaListaPin(). Excepción.\n" 
	                       + " hDatos:" +hDatos);

	        // En caso de error se cambia la accion destino
			hDatos.put ("moduloDest", "DEM");
			hDatos.put ("accionDest", "dememitpiniden");
	        bRetorno = false;
	        throw new SicasException(e.getMessage());
	    }
	}
    
  	/**
	 * Registra la notificacion del envio del PIN de la persona recibida.
	 */
	private InterfaceInfoProceso registrarEmisionPin(){
	    // The person comes from "infoPfs" in data slot 0. Any failure while notifying is logged
	    // and adds the generic error ERDEM0002 to InfoError.
	    try{
	        if (myLog.isDebugEnabled ()) {
	            myLog.debug ("Entrada en Procesar Lista PIN");
	        }
	        
	        HashMap hDatos = (HashMap)m_iip.getDatos (0);
	        InfoPfs infoPfs = (InfoPfs) hDatos.get("infoPfs"); 
	        
			FachadaGestorCom fachadaGestorCom = new FachadaGestorCom(m_isu);
			GestorComunicaciones gestorComunicaciones = new GestorComunicaciones();
			
			fachadaGestorCom.notificarEnvio(gestorComunicaciones,     
					 						infoPfs, 
											"00",
											"317",
											null);
	    }
	    catch (Exception e){
	        myLog.error ("procesarEmitirListaPin(). Excepción.", e);
	        m_iip.getMapaMsgErrores ().addError ("ERDEM0002");
	    } 
	    return m_iip;     
	}
}

/*
 * Serves the completed-demands report for managing entities. realizaAccion reads the process key
 * from the InterfaceInfoProceso given to the constructor and routes CONSULTA to procesarConsulta
 * and INFORME_DEMANDAS_COMPLETADAS_EG to generaInformeDemCompEG. The query step replaces the
 * process data with one map whose listaEg entry holds the session's linked entities followed by
 * the managing entity's code. The report step hands the process object back unchanged.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;

import org.apache.log4j.Logger;

public class SrvInformeDemCompEg implements InterfaceAcciones	{
	// Loggeador
    Logger myLog = Logger.getLogger(this.getClass());
	// Interfaces.
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	InterfaceTV interTV= null;
	SessionContext m_sc;
	
	public SrvInformeDemCompEg(InterfaceInfoProceso _iip,
			 							 	  InterfaceSesionUsuario _isu,
			 							 	  SessionContext _sc)	{
		this.m_iip = _iip;
		this.m_isu = _isu;
		this.m_sc = _sc;
		this.interTV= m_iip.getInterfaceTV();
	}
	
	public  InterfaceInfoProceso realizaAccion() {
	
    	try	{
    	    String accion= m_iip.getClave();
    	    // Any other key falls through to return null with no error recorded; only an exception
    	    // adds ERDEM0002.
    	    if (accion.equals("CONSULTA"))	{
    	        // Se cargan las dependencias para la consulta.
    	    	return this.procesarConsulta();
    	    }
    	    else if (accion.equals("INFORME_DEMANDAS_COMPLETADAS_EG")) {   	    	    		
    			return this.generaInformeDemCompEG();
    		}	
    	} catch	(Exception e) {
    		myLog.error(e+"realizaAccion(). Excepción.\n m_iip.getClave():"+m_iip.getClave());   		
    		m_iip.getMapaMsgErrores().addError("ERDEM0002"); 
    	}
		return null;
	}

	/**
	 * Generación del informe; devuelve la iip sin modificarla.
	 * @return desc
	 */
	private InterfaceInfoProceso generaInformeDemCompEG() {		
		return m_iip;	
	}
	
	/**
     * Etapa de consulta.
     * @return InterfaceInfoProceso
     */
    private InterfaceInfoProceso procesarConsulta() {
    	if 	(myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta de Informe Demandas Completas de EG");
    	try	{
    		if(myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta de Informe Demandas Completas de EG");
    		List entidades= new ArrayList();
    		entidades= m_isu.getEntidadesVinculadas();
			if(myLog.isDebugEnabled()) myLog.debug("getEntidadesVinculadas()-->"+entidades);
			// Añadimos la entidad gestora.
			entidades.add(m_isu.getCodigoEntidadGestora());
            // Borra los datos existentes en la interfaz.
    		m_iip.getDatos().clear();  
    		// Declaraciones.
    		HashMap hDatos= new HashMap();
    		// Callers read the entity list under listaEg; for example, linked entities [A, B] and
    		// managing code C give [A, B, C].
    		hDatos.put("listaEg", entidades);
    		if(myLog.isDebugEnabled()) myLog.debug("hDatos-->"+hDatos);
    		if(myLog.isDebugEnabled()) myLog.debug("Datos consultados");
    		m_iip.addDatos(hDatos);
    	} catch	(Exception e) {
    		myLog.error(e+"procesarConsulta(). Excepción.\n m_isu.getEntidadesVinculadas():"+m_isu.getEntidadesVinculadas());   		
			// On failure an empty map is appended so callers still find a data entry. If the
			// failure came before the clear, this map sits after the earlier data.
			m_iip.addDatos(new HashMap());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
    	}
        return m_iip;
    }    

}

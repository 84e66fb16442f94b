/*
 * Shared base for itinerary validations: it keeps the itinerary given to the constructor and a
 * demand record for subclasses to use. isDemandaBaixa asks the demand facade for the demand's
 * current administrative situation and records an error code when that situation is "B".
 * isExisteixTutor tells whether a service record carries a complete tutor document.
 */
package net.zalritra.reglas.dem.itineraris.validacions;

import java.util.List;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoItinServer;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Classe pare de les validacions d'itineraris
 *
 */
public abstract class ValidacioItinerarisDem {
	
	/**
	 * Logger named after the runtime subclass, so each subclass logs under its own class name.
	 */
	protected transient Logger myLog  = Logger.getLogger(getClass());
	
	protected InfoItinServer itinerari = null;
	/**
	 * Not set in this class; isDemandaBaixa needs it to hold the document type, number and letter
	 * fields before it is called.
	 */
	protected InfoDem infoDem = null;
	
	public ValidacioItinerarisDem(InfoItinServer itinerari) {
		this.itinerari = itinerari;
	}
	
	/**
	 * Comprova si la demanda es en baixa
	 * @param errores
	 * @param ejbDem
	 * @param isu
	 * @param iip
	 * @return
	 * @throws DatosException
	 *
	 */
	protected boolean isDemandaBaixa(List errores, EJBFachadaDemanda ejbDem, InterfaceSesionUsuario isu, InterfaceInfoProceso iip) throws DatosException {
		
		try{
			// A missing facade or an empty demand is treated like any other failure: the catch
			// below rethrows it as a new exception with the same message.
			if(ejbDem == null || infoDem == null || infoDem.isEmpty())
				 throw new DatosException("ERROR GENERAL DATOS");
			
		   InfoDem oInfoDemDatos = ejbDem.consultarSituacionAdministrativaLocal((String)infoDem.get("CAM_PFS_TIP_DOC"), (String)infoDem.get("CAM_PFS_NUM_DOC"), 
				   (String)infoDem.get("CAM_PFS_LET_DOC"),isu , iip.getModulo(), iip.getProceso());
		   String codSitAct = (String) oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT");
		   
		   // Only code "B" adds ERDEM0122 to errores and returns true; any other code, including
		   // null, returns false and leaves errores unchanged.
		   if (!UtilesInfo.areStringEquals(codSitAct, "B"))
			   return false;
		   else {
			   if(myLog.isDebugEnabled())
				   myLog.debug("El código de situación actual de la demanda es 'Baja'");;
			   errores.add("ERDEM0122");
			   return true;
			   }
		   	
		}catch(Exception e){
			if(myLog.isDebugEnabled())
				myLog.error("isDemandaBaixa, Excepción.",e);
			// Every failure, lookup errors included, becomes a DatosException with a fixed message
			// that keeps the original stack trace.
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
	}
	
	
	/**
	 * Obtenir si existeix el tutor
	 * @param dato
	 * @return true si existeixen el tipus, el nombre i la lletra del document del tutor
	 */
	protected boolean isExisteixTutor(InfoSerRecServer dato){
		if(myLog.isDebugEnabled())
			myLog.debug("isExisteixTutor");
		
		// All three document parts must be non-empty; a null or empty type, number or letter gives
		// false.
		if(StringUtils.isNotEmpty(dato.getTipusDocumentTutor()) && StringUtils.isNotEmpty(dato.getNombreDocumentTutor()) 
				&& StringUtils.isNotEmpty(dato.getLletraDocumentTutor()))
				return true;
		
		if(myLog.isDebugEnabled())
			myLog.debug("isExisteixTutor::false");
		return false;
	}
}

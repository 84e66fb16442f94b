/*
 * For itineraries with register code IT004 only, requires the demand to hold special collective 31
 * dated on or before the itinerary start. ItinerarisValidator.validaAltaItinerariActiva builds it
 * and calls executaValidacio, which reloads the demand through the facade, scans its collectives
 * and records ERDEM0580 under CAM_ERR when none qualifies; every failure becomes a DatosException.
 */
package net.zalritra.reglas.dem.itineraris.validacions;

import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoItinServer;
import net.obj.UtilesInfo;

public class ValidaAltaItinerariActiva extends ValidacioItinerarisDem implements ValidacioItinerarisDemI  {
	
	private InterfaceSesionUsuario isu;
	private EJBFachadaDemanda ejbDem;
	
	
	public ValidaAltaItinerariActiva(InfoItinServer itinerari,InfoDem infoDem,EJBFachadaDemanda ejbdem, InterfaceSesionUsuario isu){
		super(itinerari);
		this.isu = isu;
		this.infoDem = infoDem;
		this.ejbDem = ejbdem;
	}
	@Override
	public boolean executaValidacio(InfoError infoError) throws DatosException {
		boolean validez = true;
		
		// Other register codes pass with no facade call and no error added.
		if (!"IT004".equals(itinerari.getItiRegSocCod()))
			return validez;
	     
        validez = validez & validaColectiu31Demanda(infoError);
        
		
		return validez;
	} 

    // Comprova que la demanda tingui el col.lectiu 31 amb data anterior o igual a l'inici de l'itinerari
    private boolean validaColectiu31Demanda(InfoError infoError)  throws DatosException{
    	
    	boolean ok = false;
    	try{
    		// The reloaded demand replaces the infoDem field, so the collectives read below come
    		// from it.
    		infoDem = ejbDem.existeDemLocalInscAbre((String) infoDem.get("CAM_PFS_TIP_DOC"),(String) infoDem.get("CAM_PFS_NUM_DOC"),(String) infoDem.get("CAM_PFS_LET_DOC"),isu,null,null);
    		List colectius = infoDem.getColectivosEspeciales();
    	    if (colectius!=null && !colectius.isEmpty()){
    	    	// lCol31 holds Integer row indexes into colectius for rows with collective code
    	    	// 31.
    	    	List lCol31 = UtilesInfo.contieneValorFilas(colectius, "31", "CAM_DEM_COD_COL_ESP");
    	    	Fecha fecIniCol = new Fecha();
    	    	Fecha fecIniItin = itinerari.getDataInici(); 
    	    	for (int j=0;lCol31!=null && j < lCol31.size() && !ok;j++){
    	    		int index = ((Integer)lCol31.get(j)).intValue();
    	    		Map hCol = (Map)colectius.get(index);
    	    		if (hCol.get("CAM_DEM_FEC_COL_ESP")!=null){
    	    			fecIniCol.parseString((String)hCol.get("CAM_DEM_FEC_COL_ESP"));
    	    		}else{
    	    			// A collective 31 row without a date is a data error; the catch below
    	    			// rewraps it.
    	    			throw new DatosException("ERROR GENERAL DATOS");
    	    		}	    	    		
    	    		// Zero or negative means the collective started on or before the itinerary
    	    		// start, e.g. one day earlier; the first such row stops the loop.
    	    		if (fecIniCol.comparaFechas(fecIniItin,false)<=0)
    	    			ok = true;
    	    	}
    	    	
    	    }
    	    if(myLog.isDebugEnabled())myLog.debug("validaColectiu31Demanda::"+ok);
    	    if(!ok)
    	    	infoError.addError("CAM_ERR","ERDEM0580");
    	    return ok;    		
    	}catch(Exception e){
    		if(myLog.isDebugEnabled())myLog.error("validaColectiu31Demanda, Excepci\u00f3n.",e);
    		DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw(de);
    	}
    }
}

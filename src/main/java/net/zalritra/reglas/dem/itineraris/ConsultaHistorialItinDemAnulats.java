/*
 * Lists the cancelled itineraries of one demand, selected by criteria in hmCriteris: document
 * type, number and letter, plus start and end values passed straight to the remote history query.
 * It checks the document fields, reads the basic demand and requires the demand to pass the
 * inscription check. It then queries the history with a filter holding the person code and
 * document, completes each returned item and appends it to the list exposed by
 * getItinerarisDemandaAnulats. Errors from any step are gathered and handed to
 * comprobacionesErrores; RemoteException becomes DatosException.
 */
package net.zalritra.reglas.dem.itineraris;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.intermediacion.clases.DatosException;
import net.obj.InfoItinAnulat;
import net.obj.InfoList;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisDemFactory;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisUtiles;
import net.zalritra.reglas.dem.itineraris.validacions.ItinerarisValidacions;
import net.util.StringUtils;

public class ConsultaHistorialItinDemAnulats extends ItinerarisDemanda {
	
 private String tipDoc=null;
 private String numDoc=null;
 private String letDoc=null;
 private Long perCod=null;
 /**
  * Must be set before realizaAccion, which reads it without a null check; the keys read are
  * CAM_PFS_TIP_DOC, CAM_PFS_NUM_DOC, CAM_PFS_LET_DOC, CAM_DEM_ITD_ANU_CRI_INI and
  * CAM_DEM_ITD_ANU_CRI_FIN.
  */
 private HashMap hmCriteris=null;
 
 /**
  * Holds the query filter first, then the last completed result after the loop; it stays the
  * filter when the history is empty.
  */
 private InfoItinAnulat itinerariAnul=null;

 
 protected List<InfoItinAnulat> itinerarisDemandaAnul=null;
 
 public void setHmCriteris(HashMap hmCriteris) {
	this.hmCriteris = hmCriteris;
}

public String getTipDoc() {
	return tipDoc;
 }
 public String getNumDoc() {
	return numDoc;
 }
 public String getLetDoc() {
	return letDoc;
 }
 public Long getPerCod() {
	return perCod;
 }
 
 public InfoItinAnulat getItinerariDemandaAnulat() {
	return itinerariAnul;
 }
 public void setTipDoc(String tipDoc) {
	this.tipDoc = tipDoc;
 }
 public void setNumDoc(String numDoc) {
	this.numDoc = numDoc;
 }
 public void setLetDoc(String letDoc) {
	this.letDoc = letDoc;
 }
 public void setPerCod(Long perCod) {
	this.perCod = perCod;	
 }
 public void setItinerariDemandaAnulat(InfoItinAnulat itinerariAnulat) {
	itinerariAnul = itinerariAnulat;
 }
 /**
  * Created on first use; realizaAccion appends to it without clearing, so a second run on the same
  * instance adds to the earlier results.
  */
 public List<InfoItinAnulat> getItinerarisDemandaAnulats() {
	  if(itinerarisDemandaAnul==null)
	  {
		  itinerarisDemandaAnul=new ArrayList<InfoItinAnulat>();
	  }
	  return this.itinerarisDemandaAnul;
 }
 public void setItinerarisDemandaAnulats(List<InfoItinAnulat> itinerarisDemandaAnul) {
	  // A null argument is swapped for a new empty list, so the getter never returns null.
	  if(itinerarisDemandaAnul==null)
	  {
		  itinerarisDemandaAnul=new ArrayList<InfoItinAnulat>();
	  }
	  this.itinerarisDemandaAnul=itinerarisDemandaAnul;
 }
 

 public boolean realizaAccion() throws DatosException {
	boolean retorno=true;
	InfoList infoList=null;
	List<String> errores = new ArrayList<String>();
	Map info = new HashMap();
	try{
		setTipDoc((String)hmCriteris.get("CAM_PFS_TIP_DOC"));
		setNumDoc((String)hmCriteris.get("CAM_PFS_NUM_DOC"));
		setLetDoc((String)hmCriteris.get("CAM_PFS_LET_DOC"));
		//validamos que se haya informado bien el tipo, num y letra de doc
		if(StringUtils.isEmpty(tipDoc) || StringUtils.isEmpty(numDoc) || StringUtils.isEmpty(letDoc)){
			// Thrown as DatosException, so the ItinerarisException handler below does not catch it
			// and the method exits before any remote call.
			throw new DatosException("ERROR GENERAL DATOS");
		}
		//se saca la demanda basica
		infoDem= ejbDem.consultarDemBasica(tipDoc, numDoc, letDoc, isu, modulo, proceso);
		
		if(infoDem.getErrores()!=null && !infoDem.getErrores().isEmpty()){
			errores.addAll(infoDem.getErrores());
			throw new ItinerarisException("ERROR GENERAL DATOS");// cuando no existe tiro un error general
		}
		//se controla si la demanda esta inscrita
		retorno=validacionsPre();
		if(!retorno){
			throw new ItinerarisException("ERROR GENERAL DATOS");		
		}
		// The person code is parsed from the demand's string; a missing or non-numeric value
		// throws NumberFormatException, which propagates.
		perCod= new Long((String)infoDem.get("CAM_PFS_COD"));
		
		itinerariAnul= new InfoItinAnulat();
		itinerariAnul.setPerCod(perCod);
		itinerariAnul.setTipDoc(tipDoc);
		itinerariAnul.setNumDoc(numDoc);
		itinerariAnul.setLetDoc(letDoc);
		infoList= ejbDem.consultarHistorialItinDemAnulats(isu,itinerariAnul, (String)hmCriteris.get("CAM_DEM_ITD_ANU_CRI_INI"),(String)hmCriteris.get("CAM_DEM_ITD_ANU_CRI_FIN"));
		//si hay error en la consulta sacamos la lista con los errores.
		if(!infoList.getErrores().isEmpty()){
			errores.addAll(infoList.getErrores());
			throw new ItinerarisException("ERROR GENERAL DATOS");
		}
		//se completa cada itinerario anulado de la lista
		for (int i = 0; i < infoList.getLista().size(); i++) {
				
			itinerariAnul= ItinerarisDemFactory.crearInfoItinAnul(isu, info);
			
			itinerariAnul =(InfoItinAnulat) infoList.getLista().get(i);
			
			itinerariAnul=(InfoItinAnulat)ItinerarisUtiles.completarInfoItinAnulat(isu,itinerariAnul);
			
			// An item with errors stops the loop; items completed before it stay in the result
			// list.
			if(itinerariAnul.getErrores() != null && !itinerariAnul.getErrores().isEmpty()){
				errores.addAll(itinerariAnul.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
			this.getItinerarisDemandaAnulats().add(itinerariAnul);
			
		}
		retorno=validacionsPost();
		if(!retorno){
			throw new ItinerarisException("ERROR GENERAL DATOS");
		}
	}
	catch(ItinerarisException it){
		if (myLog.isDebugEnabled()) {
			myLog.debug("Errors de validació");
		}
		// With no collected messages retorno keeps its last value: false when validacionsPre or
		// validacionsPost failed.
		if(!errores.isEmpty()){
			retorno = new UtilesServidorDem().comprobacionesErrores(errores, infoError, infoAdver, infoInfor, null, modulo, proceso, null, null);
		}
	}
	catch(RemoteException re)
	{
		myLog.error("Error ConsultaHistorialItinDemAnulats.realizaAccion:"+re);
		throw new DatosException("ERROR GENERAL DATOS");
	}
	return retorno;
 }

 /**
  * Messages from the inscription check go to infoError, so in that case realizaAccion has nothing
  * to pass to comprobacionesErrores.
  */
 protected boolean validacionsPre() throws DatosException{
	boolean validez=true;
	validez&=ItinerarisValidacions.validaDemandaInscritaCA(infoDem, infoError);
	return validez;
 }
 
 protected boolean validacionsPost(){return true;}
 protected boolean accionsPre(){return true;}
 protected boolean accionsPost(){return true;}
}

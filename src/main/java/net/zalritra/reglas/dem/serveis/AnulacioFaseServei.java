/*
 * Cancels one phase of a received service, chosen by faseSer, and deletes the service when no
 * phase keeps data. realizaAccion rejects the request if the itinerary is locked, if later phases
 * already hold data, or, for an itinerary service, if the service validator refuses. Only then
 * does it clear the phase's fields, write the service through ejbDem and pass the returned errors
 * to UtilesServidorDem. faseSer must be set before realizaAccion runs, because no phase branch
 * matches a null value. oContexto is used to mark a rollback when an exception occurs.
 */
package net.zalritra.reglas.dem.serveis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoError;
import net.obj.InfoListServeisDem;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.serveis.validacions.ServeisValidator;

/**
 * 
 * Classe encarregada de realitzar la anulació d'una fase del servei
 * 
 *
 */
public class AnulacioFaseServei extends ServeisDemanda implements ServeisI{
		
	/**
	 * Filled only for itinerary services, with the demand's services reloaded for the activities
	 * check.
	 */
	protected InfoListServeisDem listaServeis = null;
	protected Object oContexto = null;
	/**
	 * Phase code compared as a string: "4" is the request phase, "3" the offer phase, and "1" and
	 * "2" share one branch. Any other value clears nothing and never deletes.
	 */
	protected String faseSer = null;
	
	
	/**
	 * @param oContexto the oContexto to set
	 */
	public void setoContexto(Object oContexto) {
		this.oContexto = oContexto;
	}
	
	/**
	 * @param faseSer the faseSer to set
	 */
	public void setFaseSer(String faseSer) {
		this.faseSer = faseSer;
	}
	
	
	/**
	 * anul·lacio fase del servei
	 * 
	 * @return retorna resultat de l'operació 
	 */
	@Override
	public Map realizaAccion() {		
		
		if(myLog.isDebugEnabled()){
			myLog.debug("AnulacioFaseServei::");
			myLog.debug("servei::"+ servei);
			myLog.debug("modulo::" + iip.getModulo());
			myLog.debug("proceso::" + iip.getProceso());
		}
		
		Map<String, Object> hHashRetorno = new HashMap<String, Object>();
		List<String> aRetornoError = new ArrayList<String>();
		// Errors go into the process's shared error map, while the returned map carries only
		// RESULTADO ("Error" or "Fase anulada").
		InfoError infoError = iip.getMapaMsgErrores();
		Fecha fHoy = new Fecha();
		
		try {
			//Comprovació d'itinerari bloquejat
			if (!ServeisValidator.validaBloqueigAnulacioServei(servei, iip,isu , aRetornoError)) {
				hHashRetorno.put("RESULTADO", "Error");
				infoError.addError("ERDEM0457");
				return hHashRetorno;
			}
		
		// Fase sol·licitud
		if(UtilesInfo.areStringEquals(faseSer,"4") ){
			// A request phase cannot be cancelled once an offer date exists, or once both a start
			// date and a funding route are set (ERDEM0117). An expiry date that compares below
			// today gives ERDEM0116.
			if (servei.getDataOferiment()!=null ||
			   (servei.getDataInici()!=null && servei.getViaFinancament()!=null)) {
				hHashRetorno.put("RESULTADO", "Error");
				infoError.addError("ERDEM0117");
				return hHashRetorno;
			   
			}else if(servei.getDataCaducitat() != null && (servei.getDataCaducitat().comparaFechas(fHoy, false) < 0)){
				 infoError.addError("ERDEM0116");
				 hHashRetorno.put("RESULTADO","Error");
				 return hHashRetorno;
			}	
		}
		//Fase oferiment
		if(UtilesInfo.areStringEquals(faseSer,"3")) {
			 // An offer phase cannot be cancelled once both a funding route and a start date are
			 // set (ERDEM0118).
			 if(servei.getViaFinancament() != null && 
				servei.getDataInici() != null){					
					hHashRetorno.put("RESULTADO", "Error");
					infoError.addError("ERDEM0118");
					return hHashRetorno;	
			 }
		}
		
		if(UtilesInfo.areStringEquals(servei.getIndicadorItinerari(), "S")){

			listaServeis = new InfoListServeisDem();
			listaServeis.setLista(ServeisDemFactory.adaptadorListaServeisServer((getLlistaServeisBDLocal(hHashRetorno, iip.getModulo(), iip.getProceso())),isu));
			
			// A false result from the validator, given the reloaded list and the process, blocks
			// the cancellation with ERDEM0547.
			if(!ServeisValidator.validaBorratItineriAmbActivitats(servei,listaServeis,iip.getProceso(),aRetornoError)){
				hHashRetorno.put("RESULTADO", "Error");
				infoError.addError("ERDEM0547");
				return hHashRetorno;
			}
		}
		
		
		if(myLog.isDebugEnabled())
			myLog.debug("Actualizamos en base de datos el servicio anulado");
		
		String tipoAcc = "";
		String proceso = iip.getProceso();
		
		// Se comprueba la acción realizada para grabar acción en la auditoría
		if (proceso.equals("MODIF_DATA_INICI_SERVEI") || proceso.equals("MODIF_DATA_INICI_SERVEI_AGE") ||
			proceso.equals("MODIF_TUTOR_SERVEI"))
			tipoAcc = "";
		else
			tipoAcc = new String("13");
		
			// Fields are cleared only after every check has passed, because those checks read the
			// same dates that are removed here.
			if(UtilesInfo.areStringEquals(faseSer,"4")) {					
					servei.setDataRequeriment(null);
					servei.setFormaRequeriment(null);
					servei.setDataCaducitat(null);
					servei.setGestorResponsableSolicitut(null);		
			}
			
			if(UtilesInfo.areStringEquals(faseSer,"3")) {	
					servei.setDataOferiment(null);
					servei.setMotiuRebuig(null);
					servei.setGestorResponsableOferiment(null);
					
					// Els camps de l'acció s'esborren si no hi ha via de financiament
					if(servei.getViaFinancament() == null){
							servei.setCodiAccio(null);
							servei.setNomCurs(null);
							servei.setNombreHores(null);
							servei.setDataInici(null);
							servei.setDataFiPrevista(null);
							servei.setCodOtg(null);	
					}
			}
			
			// Phases "1" and "2" clear the same fields. Action code, hours and OTG are cleared as
			// well only when no offer date remains.
			if(UtilesInfo.areStringEquals(faseSer,"2") || 
			     (UtilesInfo.areStringEquals(faseSer,"1"))) {				   												
					servei.setDataRegistreRebut(null);					
					servei.setViaFinancament(null);
					servei.setDataInici(null);
					servei.setDataFiPrevista(null);
					servei.setDataFi(null);
					servei.setResultat(null);
					
					// S'esborra codi acció, nombre d'hores i OTG si no hi ha data d'oferiment		
					if(servei.getDataOferiment() == null){
						servei.setCodiAccio(null);
						servei.setNombreHores(null);
						servei.setCodOtg(null);						
					}					
			}        
			
			// The cleared service is then written with tipoAcc, and the object the facade returns
			// replaces servei, so later checks read the stored state.
			if(myLog.isDebugEnabled())
				myLog.debug("Servei anulat a modificar::" + servei);
			
			//Actualitzem el servei
	        servei = (InfoSerRecServer) ejbDem.modificarServiciosRecibidos(servei,tipoAcc,isu);
	        
	        InfoError oInfoAdvice = iip.getMapaMsgAdvertencias();
	        InfoError oInfoInfor = iip.getMapaMsgInformativos();
	    
			UtilesServidorDem utilSerDem = new UtilesServidorDem();
			// Errors carried by the returned service are sorted into the error, warning and
			// informative maps. Any error ends the call with RESULTADO "Error" before the delete
			// step.
			utilSerDem.comprobacionesErrores(servei.getErrores(), infoError, oInfoAdvice, oInfoInfor, oContexto, iip.getModulo(), iip.getProceso(), iip.getClave(), "");
			
			if (!infoError.isEmpty()){
				hHashRetorno.put("RESULTADO", "Error");
				if(myLog.isDebugEnabled())
					myLog.debug("Error al modificar BD::" + hHashRetorno);
				return hHashRetorno;
			}				
			
			if(myLog.isDebugEnabled())
				myLog.debug("servicioObtenido de anularFaseServicio" + servei);	
			
			//Borrem el servei si totes les seves fases estan anul·lades
	        if(isBorratServeiAnulat()){
	        	// Deletion works on the updated service, and the object it returns is then
	        	// cleared, so servei is left empty.
	        	if(myLog.isDebugEnabled())
	        		myLog.debug("Borra servei anulat::"); 
	        	servei = (InfoSerRecServer) ejbDem.borrarServiciosRecibidos(servei, isu);
	        	servei.clear();
	        	
	        }		
			
		}catch(Exception e){					
			// Any exception, including one from the update or the delete, is logged with its
			// context and adds ERDEM0002. When a context was set, it is also marked for rollback.
			myLog.error("AnulacioServei. Excepción.\n infoDem:" + infoDem + "\n infoSerRec:" + servei
					+ "\n faseSer:" + faseSer + "\n CAOrigen:" + servei.getCAOrigen(),e);
			hHashRetorno.put("RESULTADO", "Error");
			infoError.addError("ERDEM0002");
			
			UtilesServidorDem utilSerDem = new UtilesServidorDem();
			if (oContexto!=null)
				utilSerDem.marcaParaRollback(oContexto, infoError);
			
			return hHashRetorno;
		}
		
		hHashRetorno.put("RESULTADO","Fase anulada");
		
		if(myLog.isDebugEnabled())
			myLog.debug("AnulacioFaseServei Resultat::"+ hHashRetorno);
		
		return hHashRetorno;
	}	
	
	
	/**
	 * Esbrom el servei si totes les seves fases estan anul·lades
	 * 
	 * @return Retorna esbrom o no el servi anul·lat
	 * @throws DatosException
	 * 
	 */
	private boolean isBorratServeiAnulat() throws DatosException {
		
		  // Checks the already-cleared service to see whether any other phase still holds data.
		  // Example: faseSer "3", no request date, funding route and start date set, and end date
		  // null. The first group is (false or false or false), so the service is kept. With an
		  // end date set instead, the first group is true but the second becomes (false or false),
		  // so the service is still kept.
		  try{
		  // Segons la fase anul·lada, es comprova que la resta de fases del servei no tinguin dades
		  if(UtilesInfo.areStringEquals(faseSer,"4") && servei.getDataOferiment() == null &&
		    (servei.getDataInici() == null || servei.getViaFinancament() == null ||
		     servei.getDataFi() != null) && (servei.getDataFi() == null || servei.getViaFinancament() == null))
		     return true;
		  else if(UtilesInfo.areStringEquals(faseSer,"3") && servei.getDataRequeriment() == null &&
		    (servei.getDataInici() == null || servei.getViaFinancament() == null ||
		     servei.getDataFi() != null) && (servei.getDataFi() == null || servei.getViaFinancament() == null))
		     return true;
		  else if((UtilesInfo.areStringEquals(faseSer,"1") || UtilesInfo.areStringEquals(faseSer,"2")) &&
		      servei.getDataRequeriment() == null && servei.getDataOferiment() == null)
		    return true;
		  else
		   return false;

		  }catch(Exception e){
		   // Failures are rethrown as a DatosException with a fixed message that keeps the
		   // original stack trace.
		   DatosException de = new DatosException("ERROR GENERAL DATOS");
		   de.setStackTrace(e.getStackTrace());
		   throw de;
		  }
		 }	
}

package net.zalritra.reglas.dem.serveis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoItinServer;
import net.obj.InfoListServeisDem;
import net.obj.InfoSerRec;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;
import net.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * Clase base para las acciones sobre servicios de la demanda
 */
public abstract class ServeisDemanda {
	/**
	 * getClass() makes each subclass log under its own class name, not under ServeisDemanda.
	 */
	protected Logger myLog = Logger.getLogger(getClass());

	/** Objeto que contiene servicio */
	protected InfoSerRecServer servei = null;
	/** EJB con la fachada de demanda*/
	protected EJBFachadaDemanda ejbDem = null;
	/** objeto isu */
	protected InterfaceSesionUsuario isu = null;
	/** informacion de proceso */
	protected InterfaceInfoProceso iip = null;
	/** objeto infoDem */
	protected InfoDem infoDem = null;

	/**
	 * Asignamos  servicio
	 */
	public void setServei(InfoSerRecServer servei) {
		this.servei = servei;		
	}
	
	/**
	 * Obtenemos el servicio
	 */
	public InfoSerRecServer getServei() {
		return servei;
	}

	/** Asignamos el EJB de demanda */
	public void setEjbDem(EJBFachadaDemanda ejbDem) {
		this.ejbDem = ejbDem;
	}
	
	/** Asignamos parametro isu */
	public void setIsu(InterfaceSesionUsuario isu) {
		this.isu = isu;		
	}
	
	/** Asignamos infoProceso */
	public void setIip(InterfaceInfoProceso iip) {
		this.iip = iip;		
	}
	
	/**
	 * Asigna la infoDem precargada
	 */
	public void setInfoDem(InfoDem infoDem) {
		this.infoDem = infoDem;		
	}
	
	
	/**
	 * Incorora el valor de error si hay algun error al retorno y crea la salida
	 */
	protected void creaMapSalida (Map<String, Object> hHashRetorno, List<String> aRetornoError) {
        // This replaces any ERROR list already in the map and always sets RESULTADO to 1, even for
        // an empty list, so call it only on a failure path.
        hHashRetorno.put("ERROR",aRetornoError);
		hHashRetorno.put("RESULTADO",new Integer(1));		
	}
	
	/**
	 * Incorora el valor que devuelve el error
	 */
	protected void incorporaError(List<String> errores, String error){
		errores.add(error);
	}
	
	/**
	 * Realiza las validaciones genericas
	 */
	protected boolean validaDadesServei(InfoSerRecServer info, Map<String, Object> hHashRetorno) throws DatosException {
		if (myLog.isDebugEnabled()) {
			myLog.debug("validaDadesServei");
		}
		
		List<String> aRetornoError = new ArrayList<String>();
		
		// Inicializamos array de errores
		List<String> errores = null;
		// The service's error list is reset first, so messages from an earlier validation cannot
		// show up in this result.
		info.setErrores(new ArrayList<String>());
		boolean fechasValidas = true;

		// 1. Validar fechas del servicio
		fechasValidas = isDatesValides(info);
		if (!fechasValidas) {
			// Devuelve mensaje
			if (myLog.isDebugEnabled()) {
				myLog.debug("Las fechas en las diferentes fases del servicio resultante no son consecutivas en el tiempo");
			}
			// validaDatesServei leaves its messages in info's own error list; they are copied here
			// so the caller gets them in the ERROR entry.
			errores = info.getErrores();
			// recojo los errores en la lista... en este caso es el mismo objeto info
			for (int i=0; errores!=null && i<errores.size() ; i++){
				incorporaError(aRetornoError, errores.get(i));
			}
			// hago un put
			creaMapSalida(hHashRetorno, aRetornoError);
		}
		
		if (myLog.isDebugEnabled()) {
			myLog.debug("validaDadesServei::" +fechasValidas);
		}
		return fechasValidas;
	}
	
	/**
	 * Control de fechas
	 */
	protected boolean isDatesValides(InfoSerRecServer info) throws DatosException {
			// Delegates to the service. Failure messages are expected in info.getErrores(), which
			// validaDadesServei reads afterwards.
			return info.validaDatesServei();
	}
	
	/** 
	 * Validate process modification
	 */
	protected boolean isProcesModificacio(String proceso) {
		
		// Only these six process names count as a modification; the match is exact and
		// case-sensitive. A null proceso throws NullPointerException.
		if (!(proceso.equals("MODIFICAR_CURS") || proceso.equals("MODIFICAR_CURS_OFERT") || 
			proceso.equals("MODIFICAR_CURS_REALITZAT") ||
			proceso.equals("MODIFICAR_SERVEI_SOLICITAT")||
			proceso.equals("MODIFICAR_SERVEI_OFERT")||
			proceso.equals("MODIFICAR_SERVEI_REALITZAT")))
			return false;
		return true;
	}	
	
	  /**
	   * Returns the services already stored for the demand, or null on any failure with RESULTADO
	   * 1 in hHashRetorno. infoDem, ejbDem and isu must be set beforehand.
	   */
	  protected List<InfoSerRec> getLlistaServeisBDLocal (Map<String, Object> hHashRetorno, String modulo, String proceso) {
		  
		  
		  	if(myLog.isDebugEnabled()){
		  		myLog.debug("getLlistaServeisBDLocal");
		  	}

	    	// Creo la lista a devolver.
	    	List<InfoSerRec> lstServiciosConsultados = null;
	        List<String> aRetornoError = new ArrayList<String>();
	        
	        
	        // These three values are used here only for the debug line below.
	        String tipoDocumento = (String) infoDem.get("CAM_PFS_TIP_DOC");
	        String numeroDocumento = (String) infoDem.get("CAM_PFS_NUM_DOC");
	        String letraDocumento = (String) infoDem.get("CAM_PFS_LET_DOC");
	        
	        if(myLog.isDebugEnabled()){
	            myLog.debug("tipoDocumento:" + tipoDocumento + " numeroDocumento:" + numeroDocumento 
            		+ " letraDocumento:"+letraDocumento);
	        }
	        
	        
	    	try{

	    		  if(myLog.isDebugEnabled()){
	    			  myLog.debug("Obtenemos de base de datos la lista de todos los servicios ya anotados en la demanda");
	    		  }
	    		//obtenemos servicios de la demanda creada (cnv_serv_rec de bbdd)
	    		// Formam la clau primaria sobre BBDD de la demanda
	    		Map<String, Object> idDem = new HashMap<String, Object>() ;
	    		// The key is the demand code plus the document type, number and letter taken from
	    		// infoDem.
	    		idDem.put("CAM_PFS_COD", infoDem.get("CAM_PFS_COD"));
	    		idDem.put("CAM_PFS_TIP_DOC", infoDem.get("CAM_PFS_TIP_DOC"));
	    		idDem.put("CAM_PFS_NUM_DOC", infoDem.get("CAM_PFS_NUM_DOC"));
	    		idDem.put("CAM_PFS_LET_DOC", infoDem.get("CAM_PFS_LET_DOC"));
	    		// Consultam els ensenyaments rebuts de BBDD
	    		lstServiciosConsultados = ejbDem.consultarServiciosRecibidos(idDem, isu, modulo, proceso);
	    		
	    		List<String> aErrores = null;
	    		// The first stored service that carries errors aborts the read. Only RESULTADO is
	    		// set here, with no ERROR list, unlike the exception path below.
	    		for (int i = 0; i < lstServiciosConsultados.size(); i++) {
					aErrores = lstServiciosConsultados.get(i).getErrores();
					if (!aErrores.isEmpty()) {
						myLog.warn("Error en consultarServiciosRecibidos");
						// Incorporamos Resultado en Map de salida
						hHashRetorno.put("RESULTADO", Integer.valueOf("1"));
						return null;
					}
				}	    	
	    	} catch (Exception e) {
	            myLog.error("getLlistaServeisBDLocal(InterfaceInfoProceso oInfoProceso, InfoError infoError, " +
	            		"InterfaceSesionUsuario oSesionUsuario, Object oContexto, InfoDem infoDem, " +
	            		"InfoSerRec infoSerRec, String CAOrigen, boolean peticionSEPEe, String origenProceso)" +
	            		". Excepción(1).\n" +
	            		" infoDem:" + infoDem + "\n infoSerRec:" + servei + "\n CAOrigen:" + (servei != null ? servei.getCAOrigen() : null), e);

	            // Any exception, including a null list or a service with a null error list, ends
	            // as the single code ERDEM0002.
	            incorporaError(aRetornoError, "ERDEM0002");	    	
	            
	            //añadimos errores y resultado 1
		        creaMapSalida(hHashRetorno, aRetornoError);
		        
		        return null;
	        }    	
	    	return lstServiciosConsultados;
	    }    
	
	    /** validacio de la existencia de curso */
	    protected boolean isNumCursDuplicated(InfoSerRecServer serveiAnt, InfoListServeisDem listaServeis, Map<String, Object> hHashRetorno) throws DatosException {
	    	if (myLog.isDebugEnabled()) {
				myLog.debug("isNumCursDuplicated");
		    }
	    	
	    	
	    	List<String> aRetornoError = new ArrayList<String>();
	    	// Returns true only when the course code is duplicated. It is accepted when it matches
	    	// the previous service, when both are absent, or when listaServeis reports no
	    	// duplicate. Requires servei to be set.
	    	String nombreCursAnt = (serveiAnt != null ? serveiAnt.getCodiAccio() : null);
	    	if (((serveiAnt != null) && (nombreCursAnt != null) && (servei.getCodiAccio() != null)) &&
	    			(UtilesInfo.areStringEquals(servei.getCodiAccio(), nombreCursAnt))) {
	    		//coincide el nombre con el curso anterior -> OK
	    		return false;
	    	}
	    	else if ((serveiAnt == null) && (servei.getCodiAccio() == null)) {
	    		//el curso ampliar no tiene nombre y el curso modificado tampoco -> OK
	    		return false;	    	
	    	}
	    	else if (((nombreCursAnt != null) && (UtilesInfo.areStringEquals(servei.getCodiAccio(), nombreCursAnt))) ||
	    			 (!listaServeis.isNumCursDuplicat(servei))) {
	    		//el nombre del curso es el mismo del anterior -> OK
	    		//no esta duplicado el nombre del curso -> OK
	    		return false;
	    	}
	    	else {
	    		//en otro caso el nombre del curso esta duplicado -> error
				incorporaError(aRetornoError, "ERDEM0459");	    		
		        creaMapSalida(hHashRetorno, aRetornoError);
		        return true;
	    	}    	
	    }    
	    
	    
		protected boolean asignarItinerari(List<String> aRetornoError) throws DatosException {
			try {
				String codiItinerari = (String) servei.get("CAM_DEM_ITI_COD");
				if (codiItinerari != null) {					
					//debo comprobar si el itinerario corresponde en el servicio activo
					//se descarta el codigo SEPE del itinerario antes de buscarlo
					servei.put("CAM_DEM_COD_ITD_SPE_SER", null);
					InfoItinServer infoItinerari = ejbDem.consultaItinerariPerServei(isu,servei);
					if (myLog.isDebugEnabled()) {
						myLog.debug("asignarItinerari,"+"infoItinerari " + infoItinerari);
					}
					// A missing itinerary and several matching itineraries both become ERDEM0559;
					// any other error code is passed through unchanged.
					if (infoItinerari != null && !infoItinerari.getErrores().isEmpty()) {
						if (infoItinerari.getErrores().contains("IIT_DEM_NO_EXISTE") || infoItinerari.getErrores().contains("IIT_DEM_MULTIPLES")) {
							aRetornoError.add("ERDEM0559");
							return false;
						}
						//se producen errores
						aRetornoError.addAll(infoItinerari.getErrores());
						return false;
					}
					else if (infoItinerari != null) {
						servei.setIdSepeItin(infoItinerari.getCodigoSpe());
						servei.setIdItinerariDem(infoItinerari.getItiId());
						servei.setItinDem(infoItinerari);
						if (myLog.isDebugEnabled()) {
							myLog.debug("asignarItinerari,"+"servei " + servei);
						}
					}
				}
				else {
					// Without an itinerary code, both ids are cleared and an empty InfoItinServer
					// is set rather than null.
					servei.setIdSepeItin(null);
					servei.setIdItinerariDem(null);
					servei.setItinDem(new InfoItinServer());
				}			
				return true;
			}
			catch(Exception e){
				// Only the stack trace is carried over; the original message and cause are not.
				DatosException de =  new DatosException("ERROR GENERAL DATOS");
				de.setStackTrace(e.getStackTrace());
				throw de;
			}
		}
	    
		/**
		 * Inbound variant: the lookup starts from the SEPE code and fills CAM_DEM_ITI_COD from the
		 * result. With no SEPE code the ids are left as they are.
		 */
		protected boolean asignarItinerariInbound(List<String> aRetornoError) throws DatosException {
			try {
				String codiSEPEItinerari = (String) servei.get("CAM_DEM_COD_ITD_SPE_SER");
				if (codiSEPEItinerari != null) {
					InfoItinServer infoItinerari = ejbDem.consultaItinerariPerServei(isu,servei);
					if (myLog.isDebugEnabled()) {
						myLog.debug("asignarItinerari,"+"infoItinerari " + infoItinerari);
					}
					if (infoItinerari != null && !infoItinerari.getErrores().isEmpty()) {
						//se producen errores
						aRetornoError.addAll(infoItinerari.getErrores());
						return false;
					}
					else if (infoItinerari != null) {
						servei.put("CAM_DEM_ITI_COD", infoItinerari.getItiRegSocCod());
						servei.setIdItinerariDem(infoItinerari.getItiId());
						servei.setItinDem(infoItinerari);
						if (myLog.isDebugEnabled()) {
							myLog.debug("asignarItinerari,"+"servei " + servei);
						}
					}
				}
				else
					servei.setItinDem(new InfoItinServer());
				return true;
			}
			catch(Exception e){
				DatosException de =  new DatosException("ERROR GENERAL DATOS");
				de.setStackTrace(e.getStackTrace());
				throw de;
			}
		}
		
		protected void omplirCARegistreServei(InfoSerRecServer serveiCarga) throws DatosException {
			try {
				// The service's own funding route takes priority; serveiCarga is used only while
				// CAservei is still null. Example: "A07" gives "07".
				if(StringUtils.isNotEmpty(servei.getViaFinancament())){
					servei.setCAservei(servei.getViaFinancament().substring(1)); // Quitamos el primer caracter
				}
				if ((servei.getCAservei() == null) && (serveiCarga != null) && (serveiCarga.getViaFinancament() != null)) {
					// This fallback has no emptiness check, so an empty value makes substring(1)
					// throw, which surfaces as DatosException.
					servei.setCAservei(serveiCarga.getViaFinancament().substring(1)); // Quitamos el primer caracter
				}
				// Applied after derivation and also to a preset value: "A20" gives "20", then
				// "99".
				if (StringUtils.areStringsEqual(servei.getCAservei(), "20"))
					servei.setCAservei("99");
			}
			catch(Exception e){
				DatosException de =  new DatosException("ERROR GENERAL DATOS");
				de.setStackTrace(e.getStackTrace());
				throw de;
			}
		}
		
		/**
		 * Does nothing in this class.
		 */
		protected void omplirCARegistreServeiInbound() throws DatosException {
		}					
}

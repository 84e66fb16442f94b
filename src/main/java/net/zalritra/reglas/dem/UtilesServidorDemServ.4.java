package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.serveis.ServeisDemFactory;
import net.zalritra.reglas.dem.serveis.ServeisI;
import net.util.SicasException;

import org.apache.log4j.Logger;

public class UtilesServidorDemServ {
	
	Logger myLog = Logger.getLogger(getClass());
	
	/**
	 * Registers a service that may duplicate an existing one. Unless the legacy property says
	 * otherwise, a ServeisI built by ServeisDemFactory does the work, and its result map is
	 * returned.
	 */
	public HashMap realizarRegistroServicioContDup(InterfaceInfoProceso oInfoProceso, InfoError infoError, InterfaceSesionUsuario oSesionUsuario, Object oContexto, InfoDem infoDem, 
			InfoSerRec infoSerRec, String tipoActualizacion, ArrayList serviciosConsultados, String fechaRegServRec, String fechaActual, String faseServicio, 
			Boolean cargadoNoIniciado,String indiceCargado,String duplicar,InfoSerRec serveiCarrega) throws Exception 
			{
	
		// The property is read on every call, so the implementation in use can be switched without
		// restarting.
		String serveis_old = System.getProperty("sicas.serveis_dem.old");
		//si la propiedad vale "S" se utiliza la implementación antigua
		if (UtilesInfo.areStringEquals(serveis_old, "S")) {
			// Legacy path: the 14-parameter overload ignores serveiCarrega.
			return this.realizarRegistroServicioContDup(oInfoProceso,  infoError,  oSesionUsuario,  oContexto,  infoDem,  infoSerRec,  tipoActualizacion,  serviciosConsultados,  fechaRegServRec,  
					   fechaActual,  faseServicio,  cargadoNoIniciado, indiceCargado,  duplicar);
		}
		
		EJBFachadaDemanda ejbDem = null;
		ServeisI registre = null; 
		HashMap retorno = null;
		try {
			ejbDem = FactoriaDemanda.getFachadaDemanda();
			// he de trobar la implementacio adhoc 
			registre = ServeisDemFactory.registreServeiAmbDuplicat(infoSerRec, oSesionUsuario, oInfoProceso, oContexto,infoDem, ejbDem, serviciosConsultados, serveiCarrega, tipoActualizacion, duplicar);
			// realizaAccion must return a HashMap. A ClassCastException here is wrapped like any
			// other failure.
			retorno = (HashMap)registre.realizaAccion();
		}catch (Exception e) {
			// Every failure reaches the caller as a SicasException, with the original as its
			// cause.
			throw new SicasException("Error en UtilesServidorDemServ.realizarRegistroServicioContDup", e);
		}finally{
			registre = null;	
			// Runs on success and failure alike. ejbDem is null only if getFachadaDemanda itself
			// threw.
			if(ejbDem!=null){
				ejbDem.remove();
			}
		}

		return retorno;
	}
	/* Uno de los prerequisitos para llamada a este metodo es que el infoSerRec tiene que ser una instancia de InfoSerRec */
	@SuppressWarnings({ "unchecked" })
    public HashMap realizarRegistroServicioContDup(InterfaceInfoProceso oInfoProceso, InfoError infoError, InterfaceSesionUsuario oSesionUsuario, Object oContexto, InfoDem infoDem, 
												   InfoSerRec infoSerRec, String tipoActualizacion, ArrayList serviciosConsultados, String fechaRegServRec, String fechaActual, String faseServicio, 
												   Boolean cargadoNoIniciado,String indiceCargado,String duplicar) throws Exception 
	{

	if (myLog.isDebugEnabled()) myLog.debug("Inicio: realizarRegistroServicioContDup");

	//Declaraciones
	EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
    // Every exit returns this map with RESULTADO set. On success it also holds FACTURABLE and
    // IDENTIFICADOR_SERVICIO.
    HashMap hHashRetorno = new HashMap();
	boolean fechasValidas;
	List erroresServ;
	
	if (myLog.isDebugEnabled()) myLog.debug("infoDem"+infoDem);
	if (myLog.isDebugEnabled()) myLog.debug("infoSerRec"+infoSerRec);
	if (myLog.isDebugEnabled()) myLog.debug("duplicar:"+duplicar);
	
	// The duplicate branch runs only when duplicar is non-null and not exactly "N"; null, "N" or
	// any other case of it falls through to the phase error codes below.
	if((duplicar != null && (duplicar == null || !duplicar.equals("N")))){
		
			//Obtenemos los datos de las pantallas
			String fechaOfrecimiento = 			(String)infoSerRec.get("CAM_DEM_FEC_OFR");
			String fechaInicio = 				(String)infoSerRec.get("CAM_DEM_FEC_INI_SER");
			String	fechaFinPrevista = 			(String)infoSerRec.get("CAM_DEM_FEC_FIN_PRE");
			String fechaFin = 					(String)infoSerRec.get("CAM_DEM_FEC_FIN_SER");
			String resultado = 					(String)infoSerRec.get("CAM_DEM_RES"); 
			String	motivoRechazo = 			(String)infoSerRec.get("CAM_DEM_MOT_REC"); 
			String tipoAcreditacion = 			(String)infoSerRec.get("CAM_DEM_TIP_ACR_SER");
			String	especialidad = 				(String)infoSerRec.get("CAM_DEM_ESP");
			String familiaProfesional = 		(String)infoSerRec.get("CAM_DEM_FAM_PRO_SER");
			String areaConocimientos = 			(String)infoSerRec.get("CAM_DEM_ARE_CON_SER");
			String codigoCurso = 				(String)infoSerRec.get("CAM_DEM_NUM_CUR_SER");
			String nombreCurso = 				(String)infoSerRec.get("CAM_DEM_NOM_CUR_SER");
			String	numeroHoras = 				(String)infoSerRec.get("CAM_DEM_NUM_HOR_SER");	 		
			String viaFinanciacion = 			(String)infoSerRec.get("CAM_DEM_VIA_FIN_SER");
			String codigoEG = 					(String)infoSerRec.get("CAM_DEM_ENT_GES_SER");
			String gestorResponsableOfrecimiento =(String)infoSerRec.get("CAM_DEM_GES_OFR");
			String textoDescriptivo = 			(String)infoSerRec.get("CAM_DEM_TEX_DES_SER");
			String tipDocTutor = 				(String)infoSerRec.get("CAM_DEM_TIP_DOC_TUT_SER");
			String numDocTutor = 				(String)infoSerRec.get("CAM_DEM_NUM_DOC_TUT_SER");
			String letDocTutor = 				(String)infoSerRec.get("CAM_DEM_LET_DOC_TUT_SER");
			
			String indItinerari=(String)infoSerRec.get("CAM_DEM_IND_ITI_SER");
			String indActivitat=(String)infoSerRec.get("CAM_DEM_IND_ACT_SER");
			String codiAccioRelacionat=(String)infoSerRec.get("CAM_DEM_COD_ACC_REL_SER");
			
			String indDuplicitat=(String)infoSerRec.get("CAM_DEM_IND_DUP_SER");

	        //Se prepara un InfoSerRec para introducir las diferencias (pantallas) y ver si se puede completar el servicio (consecutivas fechas...)
	        InfoSerRec servicioObtenido = new InfoSerRec();

	        //SI SE HAN OBTENIDO SERVICIOS:
	        if(myLog.isDebugEnabled()) myLog.debug("indiceCargado:"+indiceCargado);
	        if (indiceCargado!=null) {
				// The index is parsed before the block check, so a non-numeric indiceCargado
				// throws even for a blocked service. It must also be a valid position in
				// serviciosConsultados.
				int iIndiceCargado=Integer.parseInt(indiceCargado);
                // The session's process is set before the block check, which receives the session.
                oSesionUsuario.putProceso(oInfoProceso.getProceso());
                if (esCodigoBloqueoRegistro(oInfoProceso, faseServicio, (String)infoSerRec.get("CAM_DEM_COD_SER"),oSesionUsuario)) {
                    //El servicio que se esta cargando es un servicio que se encuentra bloqueado.
                    infoError.addError("ERDEM0457");
                    hHashRetorno.put("RESULTADO","Error");
                    return hHashRetorno;
                }
				//Se comprueba que el código del curso no esté duplicado
				if (codigoCurso != null && isNumCursDuplicated(fachada, oSesionUsuario, oInfoProceso.getModulo(), oInfoProceso.getProceso(), codigoCurso, infoDem,indDuplicitat)) {
					infoError.addError("ERDEM0459");
					// Unlike the other failures, RESULTADO here is the Integer 1 rather than the
					// string "Error", so callers must not assume a String.
					hHashRetorno.put("RESULTADO", new Integer(1));
					return hHashRetorno;
				}
					
		        // Each phase overwrites its own set of fields: phase 3 takes offer date, result,
		        // rejection reason and offer manager but not funding path, while phase 2 takes
		        // funding path but not offer date. A phase other than 1, 2 or 3 leaves
		        // servicioObtenido as the empty InfoSerRec created above, and that still goes to
		        // date validation.
		        if (faseServicio.equalsIgnoreCase("3")){
		        	if(myLog.isDebugEnabled()) myLog.debug("Se carga el Servicio Requerido en el Ofrecido (Duplicado)");
		        	//Se carga el servicio consultado
		        	servicioObtenido = (InfoSerRec)serviciosConsultados.get(iIndiceCargado);
		        	//Sólo se sustituyen los campos de pantalla de esta fase
		        	servicioObtenido.put("CAM_DEM_FEC_OFR",fechaOfrecimiento);
			        servicioObtenido.put("CAM_DEM_FEC_INI_SER", fechaInicio);
			        servicioObtenido.put("CAM_DEM_FEC_FIN_PRE", fechaFinPrevista);
			        servicioObtenido.put("CAM_DEM_RES", resultado);
			        servicioObtenido.put("CAM_DEM_MOT_REC", motivoRechazo);
			        servicioObtenido.put("CAM_DEM_ESP",especialidad);
			        servicioObtenido.put("CAM_DEM_FAM_PRO_SER",familiaProfesional);
			        servicioObtenido.put("CAM_DEM_ARE_CON_SER",areaConocimientos);
			        servicioObtenido.put("CAM_DEM_NUM_CUR_SER",codigoCurso);
			        servicioObtenido.put("CAM_DEM_NOM_CUR_SER",nombreCurso);
			        servicioObtenido.put("CAM_DEM_NUM_HOR_SER",numeroHoras);
			        servicioObtenido.put("CAM_DEM_GES_OFR", gestorResponsableOfrecimiento);
			        servicioObtenido.put("CAM_DEM_ENT_GES_SER",codigoEG);
			        servicioObtenido.put("CAM_DEM_TEX_DES_SER",textoDescriptivo);
			        servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER",tipDocTutor);
			        servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER",numDocTutor);
			        servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER",letDocTutor);
			        
			        servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);
			        servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
			        servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
			        servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);
			    } else if (faseServicio.equalsIgnoreCase("2")){//Servicio OFRECIDO o REQUERIDO en CURSO
			    	if(myLog.isDebugEnabled()) myLog.debug("Se carga el Servicio Ofrecido o Requerido en el servicio En Curso (Duplicado)");
			    	
			    	//Se carga el servicio consultado
			    	servicioObtenido = (InfoSerRec)serviciosConsultados.get(iIndiceCargado);
			    	//Sólo se sustituyen los campos de pantalla de esta fase
			    	servicioObtenido.put("CAM_DEM_FEC_INI_SER", fechaInicio);
				    servicioObtenido.put("CAM_DEM_FEC_FIN_PRE", fechaFinPrevista);
				    servicioObtenido.put("CAM_DEM_ESP", 	especialidad);
				    servicioObtenido.put("CAM_DEM_FAM_PRO_SER", familiaProfesional);
				    servicioObtenido.put("CAM_DEM_ARE_CON_SER", areaConocimientos);
				    servicioObtenido.put("CAM_DEM_NUM_CUR_SER", codigoCurso);
				    servicioObtenido.put("CAM_DEM_NOM_CUR_SER", nombreCurso);
				    servicioObtenido.put("CAM_DEM_NUM_HOR_SER", numeroHoras);
				    servicioObtenido.put("CAM_DEM_VIA_FIN_SER", viaFinanciacion);
				    servicioObtenido.put("CAM_DEM_ENT_GES_SER", codigoEG);
				    servicioObtenido.put("CAM_DEM_TEX_DES_SER", textoDescriptivo);
				    servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER", tipDocTutor);
				    servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER", numDocTutor);
				    servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER", letDocTutor);
				    
				    servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);
			        servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
			        servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
			        servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);
			        
			    } else if (faseServicio.equalsIgnoreCase("1")){//Servicio RECIBIDO
			    	if(myLog.isDebugEnabled()) myLog.debug("Se carga el Servicio En Curso u Ofrecido o Requerido en el servicio Recibido (Duplicado)");
			    	
			    	//Se carga el servicio consultado
			    	servicioObtenido = (InfoSerRec)serviciosConsultados.get(iIndiceCargado);
			    	//Sólo se sustituyen los campos de pantalla de esta fase
			    	servicioObtenido.put("CAM_DEM_FEC_INI_SER", fechaInicio);
				    servicioObtenido.put("CAM_DEM_FEC_FIN_SER", fechaFin);
				    servicioObtenido.put("CAM_DEM_FEC_REG_REC", fechaRegServRec);
				    servicioObtenido.put("CAM_DEM_RES", 	resultado);
				    servicioObtenido.put("CAM_DEM_TIP_ACR_SER", tipoAcreditacion);
				    servicioObtenido.put("CAM_DEM_ESP", 	especialidad);
				    servicioObtenido.put("CAM_DEM_FAM_PRO_SER", familiaProfesional);
				    servicioObtenido.put("CAM_DEM_ARE_CON_SER", areaConocimientos);
				    servicioObtenido.put("CAM_DEM_NUM_CUR_SER", codigoCurso);
				    servicioObtenido.put("CAM_DEM_NOM_CUR_SER", nombreCurso);
				    servicioObtenido.put("CAM_DEM_NUM_HOR_SER", numeroHoras);
				    servicioObtenido.put("CAM_DEM_VIA_FIN_SER", viaFinanciacion);
				    servicioObtenido.put("CAM_DEM_ENT_GES_SER", codigoEG);
				    servicioObtenido.put("CAM_DEM_TEX_DES_SER", textoDescriptivo);
				    servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER", tipDocTutor);
				    servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER", numDocTutor);
				    servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER", letDocTutor);
				    
				    servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);
			        servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
			        servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
			        servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);
			    }
		        
		        //Se comprueba que el servicio es completable (conjunto de fases con fechas consecutivas correctas
				fechasValidas = this.fechasServicioValidas(servicioObtenido);
				if (fechasValidas) {//Si las fechas en las distintas fases son correctas, se actualiza el servicio y se crea la acción
		       
					// Errors from either validation are copied into infoError. The second check is
					// skipped when the first fails.
					if(!this.validaAltaServeiActiva(servicioObtenido,infoDem,fechaInicio,fachada,oSesionUsuario,oInfoProceso.getModulo(),oInfoProceso.getProceso())
							|| !this.validaAltaServei_ItinerariActivitat(servicioObtenido,serviciosConsultados, faseServicio))
					{
						if(myLog.isDebugEnabled()) myLog.debug("realizarRegistroServicioContDup, validaServeiActiva/validaAltaServei_ItinerariActivitat FALSE: servicioObtenido="+servicioObtenido);
						erroresServ = servicioObtenido.getErrores();
						for (int i = 0; i<erroresServ.size(); i++){
			    			infoError.addError((String)erroresServ.get(i));
			    		}//for
			    		hHashRetorno.put("RESULTADO","Error");
			    		return hHashRetorno;
					}
					
					
				} else {
					myLog.warn("Las fechas en las diferentes fases del servicio resultante no son consecutivas en el tiempo");
					//Notificación de errores
					erroresServ = servicioObtenido.getErrores();
			    	for (int i = 0; i<erroresServ.size(); i++){
			    		infoError.addError((String)erroresServ.get(i));
			    	}
			    	hHashRetorno.put("RESULTADO","Error");
					return hHashRetorno;		
				} //if(fechasValidas)...else...
	        } 
	        //Sin servicio cargado: se valida directamente el servicio recibido
			else {
	        	//comprobamos la validez de las fechas:
				servicioObtenido = infoSerRec;

				fechasValidas = this.fechasServicioValidas(servicioObtenido);
				if (fechasValidas) {//Si las fechas en las distintas fases son correctas, se actualiza el servicio y se crea la acción
				} else {
					myLog.warn("Las fechas en las diferentes fases del servicio resultante no son consecutivas en el tiempo");
					//Notificación de errores
					erroresServ = servicioObtenido.getErrores();
			    	for (int i = 0; i<erroresServ.size(); i++){
			    		infoError.addError((String)erroresServ.get(i));
			    	}
			    	hHashRetorno.put("RESULTADO","Error");
					return hHashRetorno;		
				} //if(fechasValidas)...else...
	        } // if(indiceCargado != null)
			        
	        // FACTURABLE defaults to "N". It becomes "S" only in phase 1, for ALTA or for a loaded
	        // service that had not started.
	        hHashRetorno.put("FACTURABLE", "N");
	        if (faseServicio.equalsIgnoreCase("1")){//Si la accion se hace sobre un servicio en fase de Recibido
	        	
				// This comparison is case-sensitive, while the MODIFICACION check below ignores
				// case.
				if (tipoActualizacion.equals("ALTA")){
					hHashRetorno.put("FACTURABLE", "S");//Se indica que ha de ser facturable el servicio
				} else {
					hHashRetorno.put("FACTURABLE", "N");//Se indica que no ha de ser facturable el servicio (excepto para el caso "Registro en inicio de periodo").
					// Unboxed here, so cargadoNoIniciado must be non-null when phase is 1 and
					// tipoActualizacion is not "ALTA".
					if (cargadoNoIniciado) {
						//Caso especial: servicio cargado en fase de recibido sin iniciar, es facturable
		        		hHashRetorno.put("FACTURABLE", "S");	
		        	}
				} //if(tipoActualizacion.equals("ALTA"))...else...
	        }//Fin "if(faseServicio.equalsIgnoreCase("1"))"
			
			String tipoAccionAud = (String)infoDem.get("CAM_DEM_TIP_ACC");
	        
	        //Actualizamos en base de datos el servicio obtenido
	        try{
	        	if(myLog.isDebugEnabled()) myLog.debug("Actualizamos en base de datos el servicio obtenido");
		    	
	        	// DUPLICADO carries the caller's flag into the facade call.
	        	servicioObtenido.put("DUPLICADO", duplicar); 
	        	if(myLog.isDebugEnabled()) myLog.debug("servicioObtenido" + servicioObtenido);
	        	
		    	// Only MODIFICACION updates. Every other value, ALTA included, inserts a new
		    	// record.
		    	if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")){
		    		// The facade returns the stored service, and its errors, not those of the
		    		// object sent, are checked below.
		    		servicioObtenido = fachada.modificarServiciosRecibidos(servicioObtenido,tipoAccionAud,oSesionUsuario);
		    		if (myLog.isDebugEnabled()) myLog.debug("servicioObtenido de modificarServiciosRecibidos"+servicioObtenido);

		    	} else {
		    		servicioObtenido = fachada.insertarServiciosRecibidos(servicioObtenido,oSesionUsuario);
		    		if (myLog.isDebugEnabled()) myLog.debug("servicioObtenido de insertarServiciosRecibidos"+servicioObtenido);
		    	}
		    	
		    	InfoError oInfoAdvice = oInfoProceso.getMapaMsgAdvertencias();
				InfoError oInfoInfor = oInfoProceso.getMapaMsgInformativos();			
				UtilesServidorDem utilSerDem = new UtilesServidorDem();
				// Facade errors are routed together with the process's warning and informative
				// maps. Only a non-empty infoError stops the registration, and that includes
				// errors the caller had already put in it.
				utilSerDem.comprobacionesErrores(servicioObtenido.getErrores() ,infoError, oInfoAdvice, oInfoInfor, oContexto, oInfoProceso.getModulo(), oInfoProceso.getProceso(), oInfoProceso.getClave(), "");				
				if (!infoError.isEmpty()){
					if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")) {
		            	myLog.warn("Error en modificarServiciosRecibidos RN12 (E2)");
		            }else{
		            	myLog.warn("Error en insertarServiciosRecibidos RN12 (E2)");	
		            }//if(tipoActualizacion.equalsIgnoreCase("MODIFICACION"))...else...
					hHashRetorno.put("RESULTADO","Error");
					return hHashRetorno;
				}
			} catch (Exception e) {
		    	myLog.error("realizarRegistroServicioContDup(InterfaceInfoProceso oInfoProceso, InfoError infoError, InterfaceSesionUsuario oSesionUsuario, Object oContexto, InfoDem infoDem, InfoSerRec infoSerRec, String tipoActualizacion, ArrayList serviciosConsultados, String fechaRegServRec, String fechaActual, String faseServicio, Boolean cargadoNoIniciado, String indiceCargado, String duplicar). Excepción.\n tipoActualizacion:"+tipoActualizacion+"\n servicioObtenido:"+servicioObtenido,e);
	        	infoError.addError("ERDEM0002");
	        	hHashRetorno.put("RESULTADO","Error");
	        	return hHashRetorno;
			}//try...catch(Exception e)...
      
	        hHashRetorno.put("RESULTADO","Registro de servicio realizado");
	        // The identifier is taken from the object the facade returned, not from the input.
	        hHashRetorno.put("IDENTIFICADOR_SERVICIO",servicioObtenido.get("CAM_DEM_IDE_SER"));
	        // Copies the stored values, such as the generated identifier, back into the caller's
	        // infoSerRec.
	        infoSerRec.putAll(servicioObtenido);
	        if (fachada != null) fachada.remove();
	        if(myLog.isDebugEnabled()) myLog.debug("RESULTADO"+hHashRetorno.get("RESULTADO"));
	        if(myLog.isDebugEnabled()) myLog.debug("IDENTIFICADOR_SERVICIO"+hHashRetorno.get("IDENTIFICADOR_SERVICIO"));
	        if (myLog.isDebugEnabled()) myLog.debug("Fin: realizarRegistroServicioContDup");
	        return hHashRetorno;
			
	}//FI condició (duplicar!=null && duplicar!=no)
	else{
		
    	// Reaching here always fails, with an error code per phase: "4" gives ERDEM0108, "3"
    	// ERDEM0109, "2" ERDEM0106, "1" ERDEM0105, and any other phase ERDEM0133.
    	if(faseServicio.equalsIgnoreCase("4")){//Servicio Requerido existente
    		myLog.warn("Servicio en fase requerido ya existente");
        	infoError.addError("ERDEM0108");
        	hHashRetorno.put("RESULTADO","Error");
            return hHashRetorno;
        } else if(faseServicio.equalsIgnoreCase("3")){//Servicio Ofrecido existente
        	myLog.warn("Servicio en fase ofrecido ya existente");
        	infoError.addError("ERDEM0109");
        	hHashRetorno.put("RESULTADO","Error");
            return hHashRetorno;
        } else if (faseServicio.equalsIgnoreCase("2")){//Servicio En Curso existente
        	myLog.warn("Servicio en fase en curso ya existente");
        	infoError.addError("ERDEM0106");
        	hHashRetorno.put("RESULTADO","Error");
            return hHashRetorno;
        } else if(faseServicio.equalsIgnoreCase("1")){//Servicio recibido existente 
        	myLog.warn("Servicio en fase recibido ya existente");
        	infoError.addError("ERDEM0105");
        	hHashRetorno.put("RESULTADO","Error");
            return hHashRetorno;
        } else{
        	myLog.warn("Fase: Desconocida");
        	infoError.addError("ERDEM0133");
        	hHashRetorno.put("RESULTADO","Error");
            return hHashRetorno;
		}
	
	}//FI condició (duplicar!=null && duplicar!=no) else
}

}

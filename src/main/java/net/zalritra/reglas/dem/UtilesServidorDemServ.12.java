package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;
import net.util.DeepClone;
import net.util.SicasException;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

public class UtilesServidorDemServ {

        Logger myLog = Logger.getLogger(getClass());
	
        /**
         * Returns null when none of the compared fields differ, otherwise their descriptions
         * joined with ", " in list order. For example, a different ENT_GES and NUM_HOR gives
         * "ENTITAT GESTORA, NUMERO D'HORES". The descriptive text is compared only when the new
         * service code is present and is not 175.
         */
        private String hiHaPerduaDeDades(InfoSerRec nouServei, InfoSerRec oldServei) {
		ArrayList keyList=new ArrayList();
		String keyRet=null;
		if(nouServei.get("CAM_DEM_COD_SER")!=null && !((String) nouServei.get("CAM_DEM_COD_SER")).equals("175"))
			keyList.add("CAM_DEM_TEX_DES_SER");
		keyList.add("CAM_DEM_ENT_GES_SER");
		keyList.add("CAM_DEM_NUM_HOR_SER");
		for (int i=0;i<keyList.size();i++)
		{
			String key = (String) keyList.get(i);
			if(!areFieldsEqual((String) nouServei.get(key),(String) oldServei.get(key)))
				if (keyRet==null)
					keyRet=getKeyDescription(key);
				else
					keyRet=keyRet+", "+getKeyDescription(key);
		}
		return keyRet;
	}
	private String getKeyDescription(String key)
	{
		if (key.equals("CAM_DEM_TEX_DES_SER"))
			return "TEXT DESCRIPTIU";
		else if (key.equals("CAM_DEM_ENT_GES_SER"))
			return "ENTITAT GESTORA";
		else if (key.equals("CAM_DEM_NUM_HOR_SER"))
			return "NUMERO D'HORES";
		// Keys without a description are returned as they are, so the result is never null for a
		// non-null key.
		return key;
	}
	/**
	 * Informe segons el tipus de procés si aquest és o no de modificació de servei
	 * @param proceso
	 * @return
	 */
	private boolean esProcesModificacio(String proceso)
	{
		// proceso must not be null, because equals is called on it. The match is exact and
		// case-sensitive.
		if(proceso.equals("MODIFICAR_CURS")||
				proceso.equals("MODIFICAR_CURS_OFERT")||
				proceso.equals("MODIFICAR_CURS_REALITZAT")||
				proceso.equals("MODIFICAR_SERVEI_SOLICITAT")||
				proceso.equals("MODIFICAR_SERVEI_OFERT")||
				proceso.equals("MODIFICAR_SERVEI_REALITZAT"))
		{
			return true;
		}
		return false;
	}
    /**
     * Controla que, si el servicio es 175 y tiene fecha de inicio, tiene un NIFTutor.
     * Además, tiene el 31 con fecha anterior o igual al inicio del servicio.
     * Si el servicio es 176, controla que exista un servicio 175.
     * @param infoSer
     */
    public boolean validaAltaServeiActiva(InfoSerRec infoSer, InfoDem infoDem, String fechaInicio, EJBFachadaDemanda fachada
    		, InterfaceSesionUsuario oSesionUsuario, String modulo, String proceso)throws Exception {
    	try{
    		String codServicio = (String)infoSer.get("CAM_DEM_COD_SER");
    		if(myLog.isDebugEnabled())myLog.debug("INICIO:::validaServeiActiva codServicio: "+codServicio);
    		// Only codes 175 and 176 are validated. Any other code, or a null code, passes with no
    		// error added.
    		if (codServicio!=null && codServicio.equals("175")){
    			String fecIniServicio = (String)infoSer.get("CAM_DEM_FEC_INI_SER");
				if(myLog.isDebugEnabled())myLog.debug("INICIO:::validaServeiActiva fecIniServicio: "+fecIniServicio);
    			// With a start date, all three tutor document parts must be present. Only null is
    			// rejected here; empty strings pass.
    			if(fecIniServicio!=null	&& ( infoSer.get("CAM_DEM_NUM_DOC_TUT_SER")==null
    					|| infoSer.get("CAM_DEM_TIP_DOC_TUT_SER")==null
    					|| infoSer.get("CAM_DEM_LET_DOC_TUT_SER")==null) ){
					myLog.warn("activa-NIFTutor nulo");
    				infoSer.addError("ERDEM0515");
    				return false;
    			}
    			if(myLog.isDebugEnabled())myLog.debug("validaServeiActiva infoDem.getColectivosEspeciales(): "+infoDem.getColectivosEspeciales());
    			// The special collectives are read from the demand returned by the facade. The
    			// infoDem argument only supplies the person's document keys.
    			InfoDem oInfoDemDatos = fachada.existeDemLocalInscAbre((String)infoDem.get("CAM_PFS_TIP_DOC"), (String)infoDem.get("CAM_PFS_NUM_DOC")
    			    , (String)infoDem.get("CAM_PFS_LET_DOC"), oSesionUsuario, modulo, proceso );
    			if(myLog.isDebugEnabled())myLog.debug("validaServeiActiva infoDem.getColectivosEspeciales(): "+oInfoDemDatos.getColectivosEspeciales());
    			
    			
	    		ArrayList colectius = (ArrayList)oInfoDemDatos.getColectivosEspeciales();
	    		boolean ok = false;
	    		// Without a start date the 31 check is skipped, but the demand lookup above has
	    		// still run.
	    		if(fecIniServicio==null){
	    			ok = true;
	    		}else{
	    			if(colectius == null || colectius.isEmpty() || fecIniServicio==null){
		    			ok = false;
		    		}else{
		        		// The result holds Integer row positions into colectius, which are used as
		        		// indexes below.
		        		List lCol31 = UtilesInfo.contieneValorFilas(colectius, "31", "CAM_DEM_COD_COL_ESP");
		        		if(lCol31!=null && lCol31.size()>0){
				    		Fecha fFecIniServ = new Fecha(fecIniServicio);
				    		for(int j=0;lCol31 != null && j<lCol31.size();j++){
				    			int index = ((Integer)lCol31.get(j)).intValue();
				    			HashMap hCol = (HashMap)colectius.get(index);
					    		Fecha fecIni = new Fecha((String)hCol.get("CAM_DEM_FEC_COL_ESP")); //Fecha de inicio y dd-mmm-yyyy o dd/mm/yyyy
					    		Fecha fecIniParam = new Fecha(fecIni.fechaAString()); //Fecha de inicio dd/mm/yyyy
					    		//Comparo si la fecha del colectivo es menor o igual al inicio del servicio
					    		if(fecIniParam.comparaFechas(fFecIniServ, false)<=0){
					    			ok = true;
					    			break;
					    		}
				    		}
		        		}	
		    		}
	    		}
	    		// Every failure path records its error code on infoSer before returning false, so
	    		// callers read the reason from there.
	    		if(!ok) {
    				myLog.warn("activa-no tiene 31");
	    			infoSer.addError("ERDEM0513");
					return false;
				}
	    		return ok;
	    	  //Controlar también que, si el serv. es 176, que exista un servicio 175
    		}else if (codServicio!=null && codServicio.equals("176")){
    			
    			Vector codSer = new Vector();
    			codSer.add("175");
    			// A 176 needs at least one 175 service for the same person, searched from
    			// fechaInicio. The vector holds the single code to look for.
    			ArrayList aSerRec = fachada.consultarServiciosGenerica((String)infoDem.get("CAM_PFS_TIP_DOC"), (String)infoDem.get("CAM_PFS_NUM_DOC")
    					, (String)infoDem.get("CAM_PFS_LET_DOC"), null, fechaInicio, codSer
    					, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, oSesionUsuario, modulo, proceso);
				
    			if (aSerRec==null || aSerRec.isEmpty()) {
    				myLog.warn("activa-no tiene servicio 175");
					infoSer.addError("ERDEM0514");
					return false;
				}
    			myLog.warn("activa - 176 y tiene servicio 175");
    			return true;
    		}
    		return true;
    	}catch (Exception e) {
			myLog.error("validaAltaServeiActiva, Excepción.", e);
			throw e;
		}
	}
	/**
	 * Controla que, si el servicio es 175, el NIFTutor no se modifica una vez informado
	 * y que, si tiene fecha de inicio, tiene un NIFTutor.
     * Además, al informar la fecha de inicio, tiene el 31 con fecha anterior o igual al inicio del servicio.
	 * @param infoSer
	 * @param serveiAnt
	 */
	private boolean validaModifServeiActiva(InfoDem infoDem, InfoSerRec infoSer, InfoSerRec serveiAnt
    		, EJBFachadaDemanda fachada, InterfaceSesionUsuario oSesionUsuario, String modulo, String proceso)throws Exception {
		try{
			String codServicio = (String)infoSer.get("CAM_DEM_COD_SER");
			if(myLog.isDebugEnabled())myLog.debug("INICIO:::validaModifServeiActiva codServicio: "+codServicio);
			if (codServicio!=null && codServicio.equals("175")){
				String fechaInicioAnt = (String)serveiAnt.get("CAM_DEM_FEC_INI_SER");
				String tipDocTutorAnt = (String)serveiAnt.get("CAM_DEM_TIP_DOC_TUT_SER");
				String numDocTutorAnt = (String)serveiAnt.get("CAM_DEM_NUM_DOC_TUT_SER");
				String letDocTutorAnt = (String)serveiAnt.get("CAM_DEM_LET_DOC_TUT_SER");
				
				
				String fechaInicioNew = (String)infoSer.get("CAM_DEM_FEC_INI_SER");
				String tipDocTutorNew = (String)infoSer.get("CAM_DEM_TIP_DOC_TUT_SER");
				String numDocTutorNew = (String)infoSer.get("CAM_DEM_NUM_DOC_TUT_SER");
				String letDocTutorNew = (String)infoSer.get("CAM_DEM_LET_DOC_TUT_SER");
				
				// When the stored tutor is complete, the request must either omit all three parts
				// (null or empty) or repeat all three exactly. One filled part is enough to
				// require the full match, so an empty part next to filled ones is rejected.
				if(tipDocTutorAnt!=null && numDocTutorAnt!=null && letDocTutorAnt!=null)
				{	//Si el NIFTutor es bueno: ti_do != null && num_do != null && let_do != null
					if((tipDocTutorNew!=null && !tipDocTutorNew.equals(""))|
						(numDocTutorNew!=null && !numDocTutorNew.equals(""))|
						(letDocTutorNew!=null && !letDocTutorNew.equals("")))
					{	//Si alguno de los xxx_TUT_SER del HO está Relleno, se comprueba
						//que todos sean iguales
						if(tipDocTutorNew==null || numDocTutorNew==null || letDocTutorNew==null
								|| !tipDocTutorNew.equals(tipDocTutorAnt) || !numDocTutorNew.equals(numDocTutorAnt)
								|| !letDocTutorNew.equals(letDocTutorAnt) )
						{	//En una modificación de servicio si el HO viene con algún campo xx_TUT_SER nulo
							//o es diferente del existente en BBDD presenta el mensaje "No es posible modificar el NIF del tutor
							//una vez introducido y antes de la fecha de inicio de las prácticas"
							myLog.warn("activa-no es pot modificar NIF tutor");
							infoSer.addError("ERDEM0516");
							return false;
						}
						if (myLog.isDebugEnabled())myLog.debug("validaModifServeiActiva ok.");
						
					}else{
						// El servicio que me viene no trae los datos del tutor
						// Se modificará el servicio con los datos del servicio que ya estaba en bbdd
						infoSer.put("CAM_DEM_TIP_DOC_TUT_SER", tipDocTutorAnt);
						infoSer.put("CAM_DEM_NUM_DOC_TUT_SER", numDocTutorAnt);
						infoSer.put("CAM_DEM_LET_DOC_TUT_SER", letDocTutorAnt);
					}
				}
				//Si no había NIFTutor, con fecha de inicio el nuevo NIFTutor ha de venir informado
				else{
					// With no complete stored tutor, a non-null new start date requires all three
					// new tutor parts to be non-null.
					if(fechaInicioNew!=null	&& ( tipDocTutorNew==null || numDocTutorNew==null || letDocTutorNew==null) ){
						
						myLog.warn("activa-iniciat amb NIFTutor nulo");
	    				infoSer.addError("ERDEM0515");
	    				return false;
					}
				}
				// El colectivo 31 solo se valida cuando se informa por primera vez la fecha de inicio
				if((fechaInicioAnt == null)|| fechaInicioAnt.equals("")){	
					if(fechaInicioNew!=null && !fechaInicioNew.equals("")){
						
						InfoDem oInfoDemDatos = fachada.existeDemLocalInscAbre((String)infoDem.get("CAM_PFS_TIP_DOC"), (String)infoDem.get("CAM_PFS_NUM_DOC")
	    				    , (String)infoDem.get("CAM_PFS_LET_DOC"), oSesionUsuario, modulo, proceso );
						if(myLog.isDebugEnabled())myLog.debug("validaModifServeiActiva oInfoDemDatos.getColectivosEspeciales(): "+oInfoDemDatos.getColectivosEspeciales());
						
						ArrayList colectius = (ArrayList)oInfoDemDatos.getColectivosEspeciales();
			    		boolean ok = false;
						
				    	if(colectius == null || colectius.isEmpty()){
				    		ok = false; 
				    	}else{
				    		List lCol31 = UtilesInfo.contieneValorFilas(colectius, "31","CAM_DEM_COD_COL_ESP");
			    			if(lCol31!=null && lCol31.size()>0){
					    		Fecha fFecIniServ = new Fecha(fechaInicioNew);
					    		for(int j=0;lCol31!=null && j<lCol31.size();j++){
					    			int index = ((Integer)lCol31.get(j)).intValue();
					    			HashMap hCol = (HashMap)colectius.get(index);
						    		Fecha fecIni = new Fecha((String)hCol.get("CAM_DEM_FEC_COL_ESP")); //Fecha de inicio y dd-mmm-yyyy o dd/mm/yyyy
						    		Fecha fecIniParam = new Fecha(fecIni.fechaAString()); //Fecha de inicio dd/mm/yyyy
						    		//Comparo si la fecha del colectivo es menor o igual al inicio del servicio
						    		if(fecIniParam.comparaFechas(fFecIniServ, false)<=0){
						    			ok = true;
						    			break;
						    		}
					    		}
			    			}
				    	}
				    	if(ok)
				    		return true;
				    	else {
		    				myLog.warn("activa-no tiene 31");
							infoSer.addError("ERDEM0513");
							return false;
						}
					}
				}
				return true;
			}
			return true;
		}catch (Exception e) {
			myLog.error("validaModifServeiActiva, Excepción.", e);
			throw e;
		}
	}
	/**
	 * Si el servicio procede de Galileu (procedencia 4) y llega sin texto descriptivo,
	 * se deja el texto descriptivo anterior.
	 * @param servicioOld
	 * @param textoDescNew
	 * @param procedenNew (si es 4 proviene de Galileu)
	 * @return
	 */
	private String tractamentTextDesc_Galileu(InfoSerRec servicioOld, String textoDescNew, String procedenNew)
	{
		// Only origin "4" with a null or empty new text falls back to the previous text. That
		// previous text may itself be null.
		String textDesc_final=textoDescNew;
		if(procedenNew!=null && procedenNew.equals("4") && (textoDescNew==null || textoDescNew.equals("")))
		{
			if(myLog.isDebugEnabled())myLog.debug("tractamentTextDesc_Galileu, deixa el text_descriptiu anterior = "
					+(String)servicioOld.get("CAM_DEM_TEX_DES_SER"));
			textDesc_final=(String)servicioOld.get("CAM_DEM_TEX_DES_SER");
		}
		return textDesc_final;
	}
	/**
	 * The itinerary validation runs first. If it fails, the activity duplicate check is never
	 * reached.
	 */
	public boolean validaAltaServei_ItinerariActivitat(InfoSerRec infoSerRec,
			ArrayList aServicios, String faseSer) throws Exception {
		boolean bRetorno = true;
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("INICIO:::validaAltaServei_ItinerariActivitat");
			String indItin = (String) infoSerRec
					.get("CAM_DEM_IND_ITI_SER");
			String indActivitat = (String) infoSerRec
					.get("CAM_DEM_IND_ACT_SER");

			// /si itinerario = 'S' entonces validaciones
			if (!UtilesDem.validaDadesServeiItinerari(infoSerRec, faseSer))
				return false;
			
			//Es comprueba que si dins del servei hi ha una activitat duplicada
			//a la que s'està donant d'alta, s'estoqui alliberar aquesta segona 
			//activitat
			bRetorno = UtilesDem.validaDadesServeiActivitat(infoSerRec,
					aServicios, faseSer);
            return bRetorno;
		} catch (Exception e) {
			myLog.error("validaAltaServei_ItinerariActivitat, Excepción.", e);
			throw e;
		}
	}

	public boolean validaModiServei_ItinerariActivitat(InfoSerRec infoSerRec, InfoSerRec serveiAnt, String faseSer,ArrayList aServicios,
			InfoDem infoDem, String modulo, String proceso, boolean bOutBound, EJBFachadaDemanda fachada, InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext) throws SicasException {
		boolean bRetorno = true;
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("INICIO:::validaModiServei_ItinerariActivitat");

			String indItin = (String) infoSerRec
					.get("CAM_DEM_IND_ITI_SER");
			String indActivitat = (String) infoSerRec
					.get("CAM_DEM_IND_ACT_SER");
			String codiAcci_relacionat = (String) infoSerRec
			.get("CAM_DEM_COD_ACC_REL_SER");
			String indDuplicitat = (String) infoSerRec
			.get("CAM_DEM_IND_DUP_SER");
			//Si no hay cambios, no validar nada más
			if(areFieldsEqual(indItin,(String) serveiAnt.get("CAM_DEM_IND_ITI_SER")) 
					&& areFieldsEqual(indActivitat,(String) serveiAnt.get("CAM_DEM_IND_ACT_SER")) 
					&& areFieldsEqual(codiAcci_relacionat,(String) serveiAnt.get("CAM_DEM_COD_ACC_REL_SER")) 
					&& areFieldsEqual(indDuplicitat,(String) serveiAnt.get("CAM_DEM_IND_DUP_SER")) )
				return true;
			
			// Itinerary rules apply only when the indicator changed. Setting it to S validates the
			// itinerary data. Any other new value is treated as removing the itinerary, which is
			// refused while activities hang from it.
			if(!areFieldsEqual(indItin,(String) serveiAnt.get("CAM_DEM_IND_ITI_SER"))){
				if(indItin!= null && indItin.equals("S")){
					
					if (!UtilesDem.validaDadesServeiItinerari(infoSerRec, faseSer))
						return false;
				}else{
					//si he fet un alta en servei de derivació 
					//i activar el indicador d'itinerari  a S
					//(no tenen d'estar linkats amb cap activitat 
					//directament o indirectament) 

					InfoSerRec infoSerRec_clonado = (InfoSerRec)DeepClone.clone(infoSerRec);
					// The indicator is forced to S on the value returned by DeepClone.clone, not
					// on infoSerRec, so the check sees the service as the itinerary being removed.
					infoSerRec_clonado.put("CAM_DEM_IND_ITI_SER","S");
					if(esBorradoItinerariConActivitats(infoSerRec_clonado, faseSer, fachada, oInfoProceso, oSesionUsuario, oContext,infoDem)){
						//no es pot executar l'acció per que estic borrant 
						//un itinerari que té activitats enganxades 
						infoSerRec.addError("ERDEM0547");
						return false;	
					}
				}
			}
			
			// If only the itinerary indicator changed, stop here and avoid the service lookup
			// below.
			if(areFieldsEqual(indActivitat,(String) serveiAnt.get("CAM_DEM_IND_ACT_SER")) 
					&& areFieldsEqual(codiAcci_relacionat,(String) serveiAnt.get("CAM_DEM_COD_ACC_REL_SER"))
					&& areFieldsEqual(indDuplicitat,(String) serveiAnt.get("CAM_DEM_IND_DUP_SER")))
				return true; 
				
			// The received services are fetched only when the caller passed none.
			if(aServicios == null)
				aServicios = fachada.consultarServiciosRecibidos(
						infoDem, oSesionUsuario, modulo, proceso);
			
			//Es comprueba que si dins del servei hi ha una activitat duplicada
			//a la que s'està donant d'alta, s'estoqui alliberar aquesta segona 
			//activitat
			bRetorno = UtilesDem.validaDadesServeiActivitat(infoSerRec,
					aServicios, faseSer);
			
			if(!bRetorno)
				return false;
			
			//Si ha cambiado el indicador de activitat
			if(!areFieldsEqual(indActivitat,(String) serveiAnt.get("CAM_DEM_IND_ACT_SER"))){
				if(indActivitat != null && indActivitat.equals("S")) {
					//Si l'activitat es duplicada, la validació del borrat l'he de fer
					//contra el component que esta donat d'alta
					if("S".equals((String) serveiAnt.get("CAM_DEM_IND_DUP_SER"))
							&& "S".equals((String) serveiAnt.get(
								"CAM_DEM_IND_SEP_DS")) ){
						//HAY QUE COMPROBAR SI SE HA HECHO EL BORRADO DE LA
						//ACTIVIDAD EN REMOTO ANTES DE ALTA
						if (myLog.isDebugEnabled())	myLog.debug("validaModiServei_ItinerariActivitat: comprobar borrado en remoto!!!");

					}
						
					
				}
				else {
					//HAY QUE COMPROBAR SI SE HA HECHO LA INSERCION DE LA
					//ACTIVITAT A BORRAR EN REMOTO
					if (myLog.isDebugEnabled())	myLog.debug("validaModiServei_ItinerariActivitat: comprobar insercion en remoto!!!");

				}
			}
			
			//Si el indicador de activitat difiere del indicador de duplicidad anterior
			if(!areFieldsEqual(indActivitat,(String) serveiAnt.get("CAM_DEM_IND_DUP_SER"))){
				// These branches only log. They add no error and do not change bRetorno.
				if(indActivitat != null && indActivitat.equals("S")) {
					if((String) serveiAnt.get("CAM_DEM_DATA_ENV_SEP_SER") != null){
						if (myLog.isDebugEnabled())	myLog.debug("validaModiServei_ItinerariActivitat: comprobar borrado en remoto!!!");

						//HAY QUE COMPROBAR SI SE HA HECHO EL BORRADO DE LA
						//ACTIVIDAD EN REMOTO
						if (myLog.isDebugEnabled())	myLog.debug("validaModiServei_ItinerariActivitat: comprobar que se ha hecho el borrado en remoto!!!");

					}
				
				}
				else {
					//HAY QUE COMPROBAR SI SE HA HECHO LA INSERCION DE LA
					//ACTIVITAT A BORRAR EN REMOTO
					if (myLog.isDebugEnabled())	myLog.debug("validaModiServei_ItinerariActivitat: comprobar que se ha hecho la insercion en remoto!!!");
				}
			}
			
			
			if (!areFieldsEqual(indActivitat,(String) serveiAnt.get("CAM_DEM_COD_ACC_REL_SER"))){
			}
			
			return bRetorno;
		} catch (Exception e) {
			myLog.error("validaModiServei_ItinerariActivitat, Excepción.", e);
			// Any exception, checked or not, is wrapped in SicasException with the original as
			// cause.
			throw new SicasException("Error en UtilesServidorDemServ.validaModiServei_ItinerrariActivitat",e);
		}
	}
	/**
	 * Returns true only when the service is in a state where removing the itinerary must be
	 * checked and UtilesDem reports activities attached to it.
	 */
	public boolean esBorradoItinerariConActivitats(InfoSerRec infoSerRec, String faseSer, EJBFachadaDemanda fachada, InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoDem infoDem) throws Exception{
		try {
		  String indItin = (String) infoSerRec
			.get("CAM_DEM_IND_ITI_SER");
		  String indActivitat = (String) infoSerRec.get("CAM_DEM_IND_ACT_SER");
		  //comprobarItineraris_activitats
		  boolean comprobarItineraris_activitats = false;
			  
		  	  if (myLog.isDebugEnabled())myLog.debug("servici en esBorradoItinerariConActivitats" + infoSerRec);
			  // faseSer must not be null. Phase 4 needs no offer date and a service that is
			  // neither started nor ended. Phase 3 needs the same with no request date. Phases 1
			  // and 2 need both dates null. Any other phase leaves the flag false.
			  if(
					    //demandaproposta a partir del camp 'Inici previst'
					    faseSer.equals("4") && (infoSerRec.get("CAM_DEM_FEC_OFR")==null && 
					    //i el servei no 'ha estat donat d'alta'
						(infoSerRec.get("CAM_DEM_FEC_INI_SER")==null || infoSerRec.get("CAM_DEM_VIA_FIN_SER")==null || infoSerRec.get("CAM_DEM_FEC_FIN_SER") !=null) &&
						//i el servei no 'ha estat donat de baixa'
						(infoSerRec.get("CAM_DEM_FEC_FIN_SER") == null || infoSerRec.get("CAM_DEM_VIA_FIN_SER") == null ))){
				  if (myLog.isDebugEnabled())myLog.debug("1");
				  comprobarItineraris_activitats = true;
			  }else if(
					    //demanda corresponent al camp 'Data de l'oferta'
					    faseSer.equals("3") && (infoSerRec.get("CAM_DEM_FEC_REQ")==null && 
					    //i el servei no 'ha estat donat d'alta'
						(infoSerRec.get("CAM_DEM_FEC_INI_SER")==null || infoSerRec.get("CAM_DEM_VIA_FIN_SER")==null  || infoSerRec.get("CAM_DEM_FEC_FIN_SER") !=null) &&
						//i el servei no 'ha estat donat de baixa'
						(infoSerRec.get("CAM_DEM_FEC_FIN_SER") == null || infoSerRec.get("CAM_DEM_VIA_FIN_SER") == null ))){
				  if (myLog.isDebugEnabled())myLog.debug("2");
				  comprobarItineraris_activitats = true;
			  }else if(//de demanda conjunta
					   (faseSer.equals("1") || faseSer.equals("2")) && (infoSerRec.get("CAM_DEM_FEC_REQ") == null && 
					   //i  (de la solicitud o de la oferta)
					   infoSerRec.get("CAM_DEM_FEC_OFR") == null)){
				  if (myLog.isDebugEnabled())myLog.debug("3");
				  comprobarItineraris_activitats = true;
			  	}
			
			  // The process MODIF_DADES_ITIN_ACTIV_SERVEI forces the check even when no phase
			  // condition matched.
			  String proceso = oInfoProceso.getProceso();
			  //si no estic en cap de les fases anteriors
			  //ni amb el proces de modificar itinerari/activitat
			  if(
					  !comprobarItineraris_activitats && 
					  //o procés 'modificar itinerari' no es cumpleix
					  (proceso == null || !"MODIF_DADES_ITIN_ACTIV_SERVEI".equals(proceso))){
				  // When the check does not apply, the result is false without querying the
				  // services.
				  return false;
			  }
			  
			// All received services of the demand are loaded so the helper can look for activities
			// linked to this itinerary.
			ArrayList totsServeis = fachada.consultarServiciosRecibidos(infoDem,oSesionUsuario,oInfoProceso.getModulo(),oInfoProceso.getProceso());
			  if (!UtilesDem.esItinerariConActivitats(infoSerRec, totsServeis))
				  return false;
			  
			  return true;			  
			  
		} catch (Exception e) {
			myLog.error("esBorradoItinerariConActivitats, Excepción.", e);
			throw e;
		}
	}
	
}

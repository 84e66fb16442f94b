package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAmbitoGeografico;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.util.eecc.MantenPfs;
import net.util.DeepClone;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Server-side rules for a demand. recuperarDemandaIDEARCPX updates the person data first and the
 * demand second. Expected failures come back in the returned HashMap rather than as exceptions.
 */
public class UtilesServidorDem {
  static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

  
  /**
   * Recupera una anotacion de baja por errores
   *
   * @param oInfo         		 El objeto que proporciona la información necesaria para relacionar cada proceso Sicas con sus módulos y proceso.
   * @param oSesionUsuario         El objeto Sesión, conteniendo datos necesarios para el proceso en ejecución.
   * @param oSesionContext         El objeto Sesión del servidor de aplicaciones que nos permite
   *                               marcar para roolback en caso de error.
   * @param infoDemAnt             Información que contiene la demanda con los datos antes de la recuperación
   * @param infoDem                Información que contiene la demanda actualizada con los datos de la recuperación
   * @param infoPfs                Información personal del demandante
   * @param infoPfsAnt             Información personal del demandante antes de la recuperación
   *
   * @return    un HashMap que contiene RESULTADO, ERROR en caso de error, e InfoDem
   *
   */
  public HashMap recuperarDemandaIDEARCPX(
      Object oInfo,
      InterfaceSesionUsuario oSesionUsuario,
      Object oSesionContext,
      InfoDem infoDemAnt,
      InfoDem infoDem,
      InfoPfs infoPfs,
      InfoPfs infoPfsAnt) throws Exception {

    if (myLog.isDebugEnabled()) myLog.debug("Inicio función recuperarDemanda");



    // -- CREACION DE LA FACHADA
    EJBFachadaDemanda fachada      = FactoriaDemanda.getFachadaDemanda();

    // --title: oInfoProceso
    // --type: InterfaceInfoProceso
    // --description: Objeto que proporciona la información necesaria para relacionar cada
    //  proceso Sicas con sus módulos y proceso.
    InterfaceInfoProceso oInfoProceso = null;

    // --title: oInfoCom
    // --type: InfoComunicaciones
    // --description: Objeto al que asignar las comunicaciones resultantes del proceso
    //  realizado por el modulo Dem.
    InfoComunicaciones oInfoCom = null;

    // --title: infoError
    // --type: InfoError
    // --description: Objeto información de error
    InfoError infoError = null;

    // Creamos el objeto de entidades.
	Entidades entidad = new Entidades();

    // --title: sModulo
    // --type: String
    // --description: Identificador del modulo de donde se llama a la recuperación de la demanda.
    String sModulo = null;

    // --title: sProceso
    // --type: String
    // --description: Identificador del proceso que se está realizando de recuperación demanda.
    String sProceso = null;

    //--title: aErrores
    // --type: ArrayList
    // --description: Array con el listado de errores
    ArrayList aErrores = new ArrayList();

    //----------------Obtencion de los datos de entrada-----------------------------/


    // -- Obtenemos el objeto InfoProceso de la llamada (oInfo).
    oInfoProceso = (InterfaceInfoProceso)oInfo;

    // -- Obtenemos el objeto errores del módulo.
    infoError = oInfoProceso.getMapaMsgErrores();

    // -- Obtenemos el identificador del módulo.
    sModulo = oInfoProceso.getModulo();

    // -- Obtenemos el identificador del proceso.
    sProceso = oInfoProceso.getProceso();


    String sCausaSitAct = (String) infoDem.get("CAM_DEM_CAU_SIT_ACT");
    String sFecIns = (String) infoDem.get("CAM_DEM_FEC_INS");
    String sEntGes = oSesionUsuario.getIdEntidadGestora();
       
    InfoDem infoDemRen = (InfoDem) DeepClone.clone(infoDem);

    // The inscription date keeps its day and takes the current hour, minute and second, so two
    // recoveries on the same day store different times.
    Fecha fFecIns = new Fecha(sFecIns);
    Fecha fecSis = new Fecha();
    fFecIns.ponerHoraMinutoSegundo(fecSis.getHora(), fecSis.getMinuto(), fecSis.getSegundo());
    infoDem.put("CAM_DEM_FEC_INS", fFecIns.fechaAString());

    
    
    UtilesDem oUtilesDem = new UtilesDem();
    HashMap hHashRetorno = new HashMap();
    HashMap hAmbZona = new HashMap();
    
    
    boolean bIndPerceptor = false;
    
    // Si la demanda no está inscrita en la CA, la entidad gestora que la tramita es el OA
    boolean insCA  = true;
    insCA = UtilesDem.esDemandaInscritaEnCA(infoDem, oSesionUsuario);
    String idEG = oSesionUsuario.getIdEntidadGestora();
    InfoEntidad infoEntidad = new InfoEntidad(idEG);
    infoEntidad.put("CAM_SEG_UAG_COD",oSesionUsuario.getCodigoUAGEntidadGestora());
    String ccaaOri = oSesionUsuario.getIdEntidadGestora();
    UtilesServidorDemEtg oUtilesServidorDemEtg = new UtilesServidorDemEtg();
    Fecha fechaSistema = new Fecha();
    
    //Obtenemos la entidad gestora habitual del OA
    String idOtgADscripcio = null;
	Entidades entidad_oa = new Entidades();
	// The OA's entity comes from the system property sicas.otgadscripcio. It is used whenever
	// there is no residence or the demand is not inscribed in the CA.
	String codOtgAdscripcio = System.getProperty("sicas.otgadscripcio");
	idOtgADscripcio=entidad_oa.obtenerIdEntidadGestora(codOtgAdscripcio);
	InfoEntidad infoEntidad_oa = new InfoEntidad(idOtgADscripcio);
	
    //Obtenemos el domicilio de residencia de la persona sobre la que se va a inscribir la demanda
    String domRes = (String)infoPfs.get("CAM_PFS_CPS_RES");
    
    String codMunicipio = (String)infoPfs.get("CAM_PFS_MUN_RES");
    
    // Without a residence postal code no zone can be looked up. The OA's entity becomes
    // responsible and also supplies the UAG written to CAM_DEM_UAG_INS.
    if(domRes==null){
			// No tiene domicilio de residencia, se responsabiliza el OA
			infoDem.put("CAM_DEM_ID_ENT_GES_IA", idOtgADscripcio);
			infoEntidad=infoEntidad_oa;
    }
    else{
		if(insCA==false){
			// Demanda no inscrita en la CA, se responsabiliza el OA
			infoDem.put("CAM_DEM_ID_ENT_GES_IA", idOtgADscripcio);
			infoEntidad=infoEntidad_oa;
		}
		// Obtenemos el ambito geográfico para obtener la CA
		InterfaceAmbitoGeografico oCodPos = oSesionUsuario.getInfoAmbito(domRes,7);
	
		if (myLog.isDebugEnabled()) myLog.debug("Domicilio Residencia CA: "+domRes);
		String ccaa = oCodPos.getCodCCAA();
	
		if (myLog.isDebugEnabled()) myLog.debug("ccaa: "+ccaa+"ccaaOri: "+ccaaOri);
		if (insCA){
			
			// A managing entity whose centre type is "05" keeps the demand itself, and infoEntidad
			// stays the session's entity, so its UAG is used below. Any other type gets the entity
			// of the residence zone.
			if(entidad.obtenerTipoCentroEG(idEG).equalsIgnoreCase("05")){				
				infoDem.put("CAM_DEM_ID_ENT_GES_IA", sEntGes);
			}else{
			
				// obtenerEGZona returns the entity under RESULTADO. Any ERROR list replaces
				// aErrores, which is the list returned if a later step fails.
				HashMap hRes = oUtilesServidorDemEtg.obtenerEGZona(oInfo, true, oSesionUsuario, domRes, codMunicipio, false);
				infoEntidad = (InfoEntidad)hRes.get("RESULTADO");
				if(hRes.get("ERROR")!=null){ aErrores = (ArrayList)hRes.get("ERROR");}
				infoDem.put("CAM_DEM_ID_ENT_GES_IA", infoEntidad.get("CAM_SEG_ETG_ID"));
			}
		}
		else{
			// Se responsabiliza el OA
			infoDem.put("CAM_DEM_ID_ENT_GES_IA", idOtgADscripcio);
			infoEntidad=infoEntidad_oa;
		}
    }
	
	// Calculamos la zona de búsqueda de empleo
	hAmbZona = validaAmbZonaBusEmpleo(oInfo,true,oSesionUsuario,oSesionContext,infoDem,infoPfs,infoPfsAnt);
	//Controlamos si hay error
    if((String)hAmbZona.get("INDICADOR_ZBE")==null){
		myLog.warn("Error en la actualizacion del ambito busqueda empleo");
	}	
	else if(hAmbZona.get("INDICADOR_ZBE").equals("SI")){
		if (myLog.isDebugEnabled()) myLog.debug("I");
	}	
	else if(hAmbZona.get("INDICADOR_ZBE").equals("NO")){
		if (myLog.isDebugEnabled()) myLog.debug("");
	}
	
    infoDem.put("CAM_DEM_FEC_INI_SAD", fechaSistema.fechaAString());
    infoDem.put("CAM_DEM_FEC_INI_CAU_SAD", fechaSistema.fechaAString());
    infoDem.put("CAM_DEM_FEC_REA_CAU_SAD", new Fecha().toString() );


    ArrayList longOcupaciones = (ArrayList)infoDem.getOcupacionesSolicitadas();
    UtilesInfo.modificarCampoHija(longOcupaciones,"CAM_DEM_FEC_SOL_OCU", fechaSistema.fechaAString());

    ArrayList longBolEmp = (ArrayList)infoDem.getDatosBolsaEmpleo();
    UtilesInfo.modificarCampoHija(longBolEmp,"CAM_DEM_FEC_INC_BOL_EMP", fechaSistema.fechaAString());


    ArrayList longTit = (ArrayList)infoDem.getTitulacion();
    // Study records that are unfinished (indicator missing or "NO") or still in course lose their
    // employment-pool group.
    for(int i=0;i<longTit.size();i++){
      HashMap hTit = (HashMap)infoDem.getTitulacion().get(i);
      String indFinPro = (String)hTit.get("CAM_DEM_IND_FIN_PRO");
      String forCur = (String)hTit.get("CAM_DEM_FOR_CUR");
      if((indFinPro==null)|| indFinPro.equalsIgnoreCase("NO") ||(forCur !=null && forCur.equalsIgnoreCase("SI")))
        hTit.remove("AGR_DEM_BOL_EMP");

    }

   ArrayList  longColectivos = (ArrayList ) infoDem.getColectivosEspeciales();
   if (myLog.isDebugEnabled()) myLog.debug("MODIFICACIÓN COLECTIVOS :"+longColectivos);
    
   if((longColectivos != null)&&(!longColectivos.isEmpty())){
   for(int i=0;i<longColectivos.size() ;i++){
     Map colectivo = (Map)longColectivos.get(i);
     String codCol = (String)colectivo.get("CAM_DEM_COD_COL_ESP");
     String estCol = (String)colectivo.get("CAM_ESTADO");
     if (myLog.isDebugEnabled()) myLog.debug("COLECTIVO ACT :"+codCol);
     String indidata =  oSesionUsuario.getElemento("COLESSIC-INDIDATA",codCol, null);
     // A group gets today's date and state "1" only when its COLESSIC-INDIDATA element is missing
     // or "S" and its state is set and is neither "3" nor "2".
     if((indidata == null ||indidata.equals("S"))&&(estCol != null &&!estCol.equals("3") &&!estCol.equals("2"))){
      if (myLog.isDebugEnabled()) myLog.debug("ENTRO MODIFICACIÓN COLECTIVOS :"+codCol);
      colectivo.put("CAM_DEM_FEC_COL_ESP",fechaSistema.fechaAString());
      colectivo.put("CAM_ESTADO", "1");
     }
   }
   }
   
	// When this recovery removes the previous-services mark, the current situation cause is set to
	// "708".
	if(   (infoDemAnt.esDemandanteServiciosPrevios())
	&& (!infoDem.esDemandanteServiciosPrevios())
	){
		infoDem.put("CAM_DEM_CAU_SIT_ACT","708");
	}
   	
   if (myLog.isDebugEnabled()) myLog.debug("GRUPO COLECTIVO ESPECIALES"+longColectivos);
   if (myLog.isDebugEnabled()) myLog.debug("AGR_COL_ESP"+infoDem.get("AGR_DEM_COL_ESP"));
   
    infoDem.put("CAM_DEM_FEC_INI_SIT_LAB", fechaSistema.fechaAString());
    infoDem.put("CAM_DEM_UAG_INS",infoEntidad.get("CAM_SEG_UAG_COD"));

    Fecha oFecAct = new Fecha();
    // The time is built without zero padding, so 9:05:07 is stored as "9:5:7".
    String oHoraAct  = new Integer(oFecAct.getHora()).toString() + ":" + new Integer(oFecAct.getMinuto()).toString() + ":"+ new Integer (oFecAct.getSegundo()).toString();
    infoDem.put("CAM_DEM_HOR_INS",oHoraAct);

    // The real cause date of the situation is the inscription day at the current time. It
    // overwrites the plain value set earlier from new Fecha().toString().
    if(sFecIns!=null){
    	Fecha fFecRealCaus = new Fecha(sFecIns);
    	fFecRealCaus.ponerHoraMinutoSegundo(oFecAct.getHora(), oFecAct.getMinuto(), oFecAct.getSegundo());
    	infoDem.put("CAM_DEM_FEC_REA_CAU_SAD",fFecRealCaus.fechaAString());
    }
    else{
    	// With no inscription date, the field is set to the system date, replacing the value
    	// written above.
    	infoDem.put("CAM_DEM_FEC_INS",fechaSistema.fechaAString());
    }

    ArrayList longDisEsp = (ArrayList)infoDem.getDisponibilidadesEspecificas();
    for(int i=0;i<longDisEsp.size();i++){
      HashMap hDisEsp = (HashMap)infoDem.getDisponibilidadesEspecificas().get(i);
      String fecCad = (String) hDisEsp.get("CAM_DEM_FEC_INC_DIS_ESP");
      Fecha oFecCad = new Fecha(fecCad);
      if(oFecCad.comparaFechas(fechaSistema)==-1){
        hDisEsp.put("CAM_DEM_FEC_INC_DIS_ESP",fechaSistema.fechaAString());
      }
    }

    // Offer and contact counters restart at "0" as strings, and the last cancellation date is
    // cleared.
    infoDem.put("CAM_DEM_NUM_ENV_OCA","0");
    infoDem.put("CAM_DEM_NUM_ADM_OCA","0");
    infoDem.put("CAM_DEM_NUM_ENV_CON","0");
    infoDem.put("CAM_DEM_NUM_ADM_CON","0");

    infoDem.put("CAM_DEM_FEC_ULT_CAN",null);

    // Each requested occupation restarts its counters and clears its CA modified name and source.
    for (int i=0;i<longOcupaciones.size();i++){
      HashMap hOcuSol = (HashMap)longOcupaciones.get(i);
      hOcuSol.put("CAM_DEM_NUM_ENV_OCU","0");
      hOcuSol.put("CAM_DEM_NUM_ADM_OCU","0");
      hOcuSol.put("CAM_DEM_OCU_MOD_DEN_CA","");
      hOcuSol.put("CAM_DEM_OCU_MOD_FUE_CA","");

    }
    if (myLog.isDebugEnabled()) myLog.debug("etv inc 12564 !recupBajaErr longOcupaciones  "+longOcupaciones);

   infoDem.setOcupacionesSolicitadas(longOcupaciones);

    for(int i=0;i<longBolEmp.size();i++){
      HashMap hBolEmp = (HashMap)infoDem.getDatosBolsaEmpleo().get(i);
      hBolEmp.put("CAM_DEM_FEC_INC_BOL_EMP",fechaSistema.fechaAString());
    }

    for(int i=0;i<longDisEsp.size();i++){
      HashMap hDisEsp = (HashMap)infoDem.getDisponibilidadesEspecificas().get(i);
      String fecCad = (String) hDisEsp.get("CAM_DEM_FEC_INC_DIS_ESP");
      Fecha oFecCad = new Fecha(fecCad);
      if(oFecCad.comparaFechas(fechaSistema)==-1){
        hDisEsp.remove("AGR_DEM_DIS_ESP");
      }
    }
    // DMD_TRA_DIS_ESP must be set in the session, because equalsIgnoreCase is called on it
    // directly.
    String traDisEsp = oSesionUsuario.getValor("DMD_TRA_DIS_ESP");

    if(traDisEsp.equalsIgnoreCase("S")){
      oUtilesDem.discapacidadEspecial(infoDem);
    }  

    boolean bIndDiscapacidad = false;

    // bIndDiscapacidad is true only when the flag is anything but "N" (in any case) and
    // discapacidadEspecial reports true. It feeds the next-renewal calculation.
    if((!(traDisEsp.equalsIgnoreCase("N")))&&(oUtilesDem.discapacidadEspecial(infoDem))){
      bIndDiscapacidad = true;
    }

    HashMap hProxRen = new HashMap();
    //Calculamos la proxima renovacion
    ArrayList aFecProxRen = new ArrayList();

    hProxRen = this.calcularProximaRenovacion(true,oSesionUsuario,infoDem,bIndDiscapacidad,fechaSistema.fechaAString(), false, infoPfs);

    ArrayList error = (ArrayList)hProxRen.get("ERROR");
    // An ERROR list counts only if it is non-empty and its first element is non-null.
    if ( error != null && !error.isEmpty() && error.get(0)!=null ) {
	    
	    hHashRetorno.put("RESULTADO", new Integer(1));
  		hHashRetorno.put("ERROR", (ArrayList)hProxRen.get("ERROR"));
        // Rollback is marked only when a server session context is given. Without one, nothing
        // here marks the transaction.
        if (oSesionContext != null) {
          marcaParaRollback(oSesionContext, infoError);
        }

    	return hHashRetorno;
    }
	  		
    aFecProxRen = (ArrayList)hProxRen.get("GRP_PROX_RENOV");
    if (myLog.isDebugEnabled()) myLog.debug("Datos Proxima Renovacion "+ hProxRen.get("GRP_PROX_RENOV"));
    ArrayList longProxRenAux = new ArrayList();
    // A deep copy is stored so that infoDem shares no rows with the map returned by
    // calcularProximaRenovacion.
    longProxRenAux = (ArrayList)DeepClone.clone(aFecProxRen);
    infoDem.setProximaRenovacion(longProxRenAux);

	if (myLog.isDebugEnabled()) myLog.debug("infoDem actualizado"+infoDem.getProximaRenovacion());


    //Actualizamos en local o remoto la recuperación.

    if (myLog.isDebugEnabled()) myLog.debug("Actualizar local/remoto modificarRecuperacion()");
    // -1 lasts only until the person update ends. Every return from this method carries 1 on
    // failure or 0 on success.
    hHashRetorno.put("RESULTADO", new Integer(-1));

    try {

	  MantenPfs lmantenPfs = new MantenPfs();
      // Failure here is judged from the shared infoError map of the process, not from aErrores.
      // ERROR may therefore come back empty while infoError holds the messages.
      infoPfs = lmantenPfs.modificaPfsRecupDem(oInfo,true,oSesionUsuario,infoPfs,infoPfsAnt);
       if (myLog.isDebugEnabled()) myLog.debug("InfoERROR"+infoError);
       if (myLog.isDebugEnabled()) myLog.debug("InfoPfs" + infoPfs);


      if (!infoError.isEmpty())   {

        hHashRetorno.put("RESULTADO", new Integer(1));
        hHashRetorno.put("ERROR", aErrores);
        if (oSesionContext != null)
          marcaParaRollback(oSesionContext, infoError);

        return hHashRetorno;
      }
      else {
        hHashRetorno.put("RESULTADO", new Integer(0));
      }
    } catch (Exception e) {
		myLog.error("recuperarDemanda(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSesionContext," +
	         "InfoDem infoDemAnt, InfoDem infoDem, InfoPfs infoPfs, InfoPfs infoPfsAnt, boolean bIndCargaPrest). Excepción(3).\n infoPfs:"+infoPfs+"\n infoPfsAnt:"+infoPfsAnt,e);
      aErrores.add("ERDEM0002");
      if (oSesionContext != null)
        marcaParaRollback(oSesionContext, infoError);

      hHashRetorno.put("RESULTADO", new Integer(1));
      hHashRetorno.put("ERROR", aErrores);

      return hHashRetorno;
    }


    // inicio prestaciones

    boolean renovar = true;

    // Without a Tuxedo connection, the benefit annotation is skipped and only the informative
    // message IRDEM0069 is added. The demand is still saved.
    if (!UtilesReglas.conexionTuxedo()){
      oInfoProceso.getMapaMsgInformativos().addError("IRDEM0069");
    } else {
		HashMap hDatosPrestacion = new HashMap();
		HashMap hDatosERE = new HashMap();
		
		hDatosPrestacion.put("CAM_DEM_CAU_ALT_PRS", infoDem.get("CAM_DEM_CAU_ALT_PRS")); 		
		hDatosPrestacion.put("CAM_DEM_CAU_BAJ_PRS", infoDem.get("CAM_DEM_CAU_BAJ_PRS"));
		hDatosPrestacion.put("CAM_DEM_FEC_INI_PRS", infoDem.get("CAM_DEM_FEC_INI_PRS"));
		hDatosPrestacion.put("CAM_DEM_FEC_FIN_PRS", infoDem.get("CAM_DEM_FEC_FIN_PRS"));
		hDatosPrestacion.put("CAM_DEM_BAS_REG", infoDem.get("CAM_DEM_BAS_REG"));
		hDatosPrestacion.put("CAM_DEM_IND_PRE", infoDem.get("CAM_DEM_IND_PRE"));
		
		hDatosERE.put("CAM_DEM_TIP_ERE", infoDem.get("CAM_DEM_TIP_ERE")); 	
		hDatosERE.put("CAM_DEM_FEC_INI_ERE", infoDem.get("CAM_DEM_FEC_INI_ERE"));
		hDatosERE.put("CAM_DEM_FEC_FIN_ERE", infoDem.get("CAM_DEM_FEC_FIN_ERE"));
		String sActividadEconomicaPres = (String) infoDem.get("CAM_DEM_ACT_ECO_PRE");
		String sUAG = (String) infoDem.get("CAM_DEM_UAG_CAP_SIT");
		String sEG = (String) infoDem.get("CAM_DEM_ID_ENT_GES_CAP_SIT");
		infoDem.put("IDEARCPX", "TRUE");
		HashMap resultadoAnotPres = realizarAnotacionPrestacion(oInfo,true,oSesionUsuario,oSesionContext,
		                                                        infoDem,infoPfs,null,hDatosPrestacion,hDatosERE, sActividadEconomicaPres, sUAG, sEG);
		// Here RESULTADO is a String compared with "Error", unlike the Integer codes this method
		// returns.
		String sResultado = (String)resultadoAnotPres.get("RESULTADO");

          
			if(sResultado.equalsIgnoreCase("Error")){
				myLog.warn("Error al realizarAnotacionPrestacion");
				if (oSesionContext != null){
				  marcaParaRollback(oSesionContext, oInfoProceso.getMapaMsgErrores());
				}		
				hHashRetorno.put("RESULTADO", new Integer(1));
				if(resultadoAnotPres.get("ERROR")!=null){ aErrores = (ArrayList)resultadoAnotPres.get("ERROR");}
				hHashRetorno.put("ERROR", aErrores);
				return hHashRetorno;				
			}

			String haRenovado = (String)resultadoAnotPres.get("RENOVACION");
			if(haRenovado!=null && haRenovado.equalsIgnoreCase("S")){
				renovar = false;
			}
		  
			// The demand returned by the annotation replaces infoDem, so that is the one saved
			// below.
			infoDem =  (InfoDem)resultadoAnotPres.get("infoDem");
	}
    // fin prestaciones


    //Actualizamos en local o remoto la recuperación.
    try {
      if (myLog.isDebugEnabled()) myLog.debug("infoDem para modificarRecuperacion"+ infoDem);
      // The demand is saved after the person data. Errors found by comprobacionesErrores land in
      // infoError, and the failure result then carries aErrores.
      infoDem = fachada.modificarRecuperacion(infoDem,oSesionUsuario);

      InfoError infoAdvice = oInfoProceso.getMapaMsgAdvertencias();
      InfoError oInfoInfor = oInfoProceso.getMapaMsgInformativos();

      comprobacionesErrores(infoDem, infoError, infoAdvice, oInfoInfor,
          oSesionContext, oInfoProceso.getModulo(),oInfoProceso.getProceso(),oInfoProceso.getClave());


      if (!infoError.isEmpty())   {
        hHashRetorno.put("RESULTADO", new Integer(1));
        hHashRetorno.put("ERROR", aErrores);
        return hHashRetorno;
      }

    } catch (DatosException de) {
      // "INDICADORES DIFERENTES" from the data layer maps to ERDEM0442, and every other data error
      // maps to ERDEM0002.
      if ("INDICADORES DIFERENTES".equals(de.getMensaje()))
        // Si hay problemas con los indicadores demandante servicios previos y demandante servicios adicionales
        aErrores.add("ERDEM0442");
      else
        // Cualquier otro error de datos
        aErrores.add("ERDEM0002");
      if (oSesionContext != null)
        marcaParaRollback(oSesionContext, infoError);

      hHashRetorno.put("RESULTADO", new Integer(1));
      hHashRetorno.put("ERROR", aErrores);

      return hHashRetorno;
    } catch (Exception e) {
		myLog.error("recuperarDemanda(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSesionContext," +
                "InfoDem infoDemAnt, InfoDem infoDem, InfoPfs infoPfs, InfoPfs infoPfsAnt, boolean bIndCargaPrest). Excepción(2).\n infoDem:"+infoDem,e);
      aErrores.add("ERDEM0002");
      if (oSesionContext != null)
        marcaParaRollback(oSesionContext, infoError);

      hHashRetorno.put("RESULTADO", new Integer(1));
      hHashRetorno.put("ERROR", aErrores);

      return hHashRetorno;
    }

    // On success the result holds RESULTADO 0 and the saved InfoDem. Failure returns never include
    // InfoDem.
    hHashRetorno.put("InfoDem", infoDem);

    if (fachada != null)
      fachada.remove();

    if (myLog.isDebugEnabled()) myLog.debug("Fin función recuperarDemanda" + hHashRetorno);
    return hHashRetorno;
  }

}

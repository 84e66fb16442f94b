package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
 * Clase con métodos útiles para proceso dentro del servidor de demandas.
 *
 */
public class UtilesServidorDem {
    
    static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName()); 

/**
 * Proceso de Recuperar demanda. Para anotaciones y modificaciones de demandas.
 * @param Object oInfo: InterfaceInfoProceso oInfoProceso si outbound o
 *               InfoComunicaciones  si inbound
 * @param boolean bOutBound: true si viene por outbound o false si inbound
 * @param InterfaceSesionUsuario oSesionUsuario
 * @param Object oSesionContext, contexto para marcar rollback; puede ser nulo
 * @param InfoDem infoDemAnt 
 * @param InfoDem infoDem, datos de demanda
 * @param InfoPfs infoPfs, datos de persona física
 * @param InfoPfs  infoPfsAnt, datos de persona física anteriores
 * @param boolean bIndCargaPrest, Indicador de carga de prestaciones
 * @return mapa con RESULTADO, ERROR, INDICADOR_PERCEPTOR e InfoDem
 * @throws Exception
 */
public HashMap recuperarDemanda(Object oInfo, boolean bOutBound, 
                                     InterfaceSesionUsuario oSesionUsuario,
                                     Object oSesionContext,
                                     InfoDem infoDemAnt,
                                     InfoDem infoDem,
                                     InfoPfs infoPfs,
                                     InfoPfs infoPfsAnt,
                                     boolean bIndCargaPrest )
                                     throws Exception {
  // RESULTADO ends as 1 with an ERROR list on failure, 0 when the recovery and the person update
  // succeed, or -2 when the automatic renewal after a 703 recovery also succeeds. Every failure
  // path returns at once, so later steps never run after an error.
  if (myLog.isDebugEnabled()) myLog.debug("Inicio función recuperarDemanda");
  
  // Fachada de Local/remoto
  EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();

  // Información de errores, advertencias y ayudas
  InterfaceInfoProceso oInfoProceso = null;
  InfoComunicaciones oInfoCom = null;  
  InfoError infoError = null;
  // Para consultar el tipo de centro de la entidad gestora
  Entidades entidad = new Entidades();
  
  String modulo = null;
  String proceso = null;
  ArrayList aErrores = new ArrayList();
  
  // oInfo must be an InterfaceInfoProceso when bOutBound is true and an InfoComunicaciones
  // otherwise, or the cast throws ClassCastException. Inbound leaves oInfoProceso and infoError
  // null.
  if (bOutBound) {
    oInfoProceso = (InterfaceInfoProceso) oInfo;
    
    infoError = oInfoProceso.getMapaMsgErrores();
    modulo = oInfoProceso.getModulo();
    proceso = oInfoProceso.getProceso();
  } else {
    oInfoCom = (InfoComunicaciones) oInfo;
  }

  // CAM_DEM_CAU_SIT_ACT must be present, because equalsIgnoreCase is called on it below and a null
  // value would throw NullPointerException.
  String causaSitAct = (String) infoDem.get("CAM_DEM_CAU_SIT_ACT");
  String fecIns = (String)infoDem.get("CAM_DEM_FEC_INS");
  String entGes = oSesionUsuario.getIdEntidadGestora();
  // Las demandas con situación administrativa de baja por errónea no se activan con 
  //la inscripción/actualización 
  boolean recupBajaErr = false;
  // The deep copy is taken before CAM_DEM_FEC_INS is rewritten. comprobarRenovacionAutomatica
  // later receives this copy, so it sees the caller's original data rather than the adjusted
  // dates.
  InfoDem infoDemRen = (InfoDem) DeepClone.clone(infoDem);
  if (causaSitAct.equalsIgnoreCase("703")){
    // Viene de baja por errónea
    recupBajaErr = true;
  }
  
  // Cause 703 marks a demand coming from a baja por errónea. On that path the inscription date is
  // the previous demand's date with the current hour and minute; seconds are not reset.
  if (recupBajaErr) {
    // si recupera de 703, pongo la hora y minuto del sistema en CAM_DEM_FEC_INS
    Fecha fechaSis = new Fecha();
    String fechaInsAnt = (String)infoDemAnt.get("CAM_DEM_FEC_INS");
    
    if (fechaInsAnt != null) {
      Fecha fFechaInsAnt = new Fecha(fechaInsAnt);
      fFechaInsAnt.ponerHoraMinuto(fechaSis.getHora(),fechaSis.getMinuto());
      infoDem.put("CAM_DEM_FEC_INS", fFechaInsAnt.fechaAString()); 
    }
    else {
      // When the previous demand has no inscription date, the field is copied as that null value.
      infoDem.put("CAM_DEM_FEC_INS", infoDemAnt.get("CAM_DEM_FEC_INS"));  
    }    
  }
  else{
    // Si no pongo la hora, minuto y segundo del sistema al campo fecha de inscripción
    Fecha fFecIns = new Fecha(fecIns);
    Fecha fecSis = new Fecha();
    fFecIns.ponerHoraMinutoSegundo(fecSis.getHora(),fecSis.getMinuto(), fecSis.getSegundo());
    infoDem.put("CAM_DEM_FEC_INS",fFecIns.fechaAString());
  }

  UtilesDem oUtilesDem = new UtilesDem();
  HashMap hHashRetorno = new HashMap();
  HashMap hAmbZona = new HashMap();
  boolean bIndPerceptor = false;
  //Calculamos el valor de la entidad gestora de la demanda
  boolean insCA = true;
  // Only outbound requests check inscription in the community; inbound ones are always treated as
  // inscribed (insCA stays true).
  if (bOutBound) {
	  insCA = UtilesDem.esDemandaInscritaEnCA(infoDem, oSesionUsuario);
  }
  String idEG = oSesionUsuario.getIdEntidadGestora();
  // This starts as the session's gestora entity with the session UAG code. It is later replaced by
  // the default or zone entity, and its CAM_SEG_UAG_COD becomes CAM_DEM_UAG_INS.
  InfoEntidad infoEntidad = new InfoEntidad(idEG);
  infoEntidad.put("CAM_SEG_UAG_COD",oSesionUsuario.getCodigoUAGEntidadGestora());
  String ccaaOri = oSesionUsuario.getIdEntidadGestora();
  UtilesServidorDemEtg oUtilesServidorDemEtg = new UtilesServidorDemEtg();
  Fecha fechaSistema = new Fecha();
  String idOtgADscripcio = null;
  Entidades entidad_oa = new Entidades();
  //Entidad gestora por defecto del sistema, obtenida de la propiedad sicas.otgadscripcio
  String codOtgAdscripcio = System.getProperty("sicas.otgadscripcio");
  idOtgADscripcio = entidad_oa.obtenerIdEntidadGestora(codOtgAdscripcio);
  InfoEntidad infoEntidad_oa = entidad_oa.getInfoEntidad(idOtgADscripcio);
  //Obtenemos el domicilio y municipio
  String domRes = (String)infoPfs.get("CAM_PFS_CPS_RES");
  String codMunicipio = (String)infoPfs.get("CAM_PFS_MUN_RES");
  if (domRes == null) {
	  //Sin domicilio de residencia se usa la entidad por defecto.
	  infoDem.put("CAM_DEM_ID_ENT_GES_IA", idOtgADscripcio);
	  infoEntidad = infoEntidad_oa;
	  
  }
  else {
	  //Si no está inscrita en la comunidad, ponemos como entidad gestora a la de por defecto del sistema.
	  if (!insCA) {
		  infoDem.put("CAM_DEM_ID_ENT_GES_IA", idOtgADscripcio);
		  infoEntidad = infoEntidad_oa;
	  }
	  InterfaceAmbitoGeografico oCodPos = oSesionUsuario.getInfoAmbito(domRes, 7);
	  if(myLog.isDebugEnabled()) {
		  myLog.debug("Domicilio Residencia CA: "+domRes);
	  }
	  String ccaa = oCodPos.getCodCCAA();
	  if(myLog.isDebugEnabled()) {
		  myLog.debug("ccaa: " + ccaa + "ccaaOri: " + ccaaOri);
	  }
	  //Inscrita en la comunidad: calculamos su EG correspondiente.
	  if (insCA) {
		  //Si la entidad es de tipo centro se usa la EG de la sesión.
		  if (entidad.obtenerTipoCentroEG(idEG).equalsIgnoreCase("05")) {
			  //Ponemos la misma EG.
			  infoDem.put("CAM_DEM_ID_ENT_GES_IA", entGes);
		  }
		  //En otro caso calculamos con la zona.
		  else {
			  // The zone lookup replaces infoEntidad, so the inscription UAG written further down
			  // comes from the zone's entity, not from the session.
			  HashMap hRes = oUtilesServidorDemEtg.obtenerEGZona(oInfo, bOutBound, oSesionUsuario,domRes,codMunicipio,false);
			  infoEntidad = (InfoEntidad)hRes.get("RESULTADO");
			  if (hRes.get("ERROR") != null) {
				  // Zone errors replace the error list rather than merging into it, and any later
				  // error codes are appended to this same list.
				  aErrores = (ArrayList)hRes.get("ERROR");
			  }
			  infoDem.put("CAM_DEM_ID_ENT_GES_IA", infoEntidad.get("CAM_SEG_ETG_ID"));
		  }
	  }
	  else {
		  infoDem.put("CAM_DEM_ID_ENT_GES_IA", idOtgADscripcio);
		  infoEntidad = infoEntidad_oa;
	  }
  }			   
  
  
  //Comprobar si ha cambiado el ambito zona busqueda empleo
  hAmbZona = validaAmbZonaBusEmpleo(oInfo, bOutBound, oSesionUsuario,oSesionContext, infoDem,infoPfs,infoPfsAnt);
  // A null INDICADOR_ZBE only logs a warning and processing continues. "SI" and "NO" also
  // continue. Only an empty string aborts, with ERDEM0002 and a rollback mark.
  if ((String)hAmbZona.get("INDICADOR_ZBE") == null) {
	    myLog.warn("Error en la actualizacion del ambito busqueda empleo");
  }
  else if (hAmbZona.get("INDICADOR_ZBE").equals("SI")) {
	  if(myLog.isDebugEnabled()){
		  myLog.debug("I");
	  }
  }
  else if (hAmbZona.get("INDICADOR_ZBE").equals("NO")) {
	  if(myLog.isDebugEnabled()){
		  myLog.debug("");
	  }
  }
  else if (hAmbZona.get("INDICADOR_ZBE").equals("")) {
		if(myLog.isDebugEnabled()){
			myLog.debug("error en validaAmbZonaBusEmpleo");
		}
		hHashRetorno.put("RESULTADO", new Integer(1));
		aErrores.add("ERDEM0002");
		
		hHashRetorno.put("ERROR", aErrores);
		if (oSesionContext != null) {            
          this.marcaParaRollback(oSesionContext, infoError);
        }
        return hHashRetorno;
  }
  
  // Inbound calls always query the economic activity, because oInfoProceso is null there. Outbound
  // calls skip it only for the CAMBIO_SITUACION process.
  if (oInfoProceso == null
		  || oInfoProceso.getProceso() == null
		  || !oInfoProceso.getProceso().equalsIgnoreCase("CAMBIO_SITUACION")) {
	  UtilesServidorDem servidorDem = new UtilesServidorDem();
	  servidorDem.consultarActividadEconomicaRemoto(oInfoProceso, oSesionUsuario, infoDem);   
  }

  // Datos para la actualización de datos con situación administrativa 
  //Las demandas con situación administrativa de baja por errónea no se activan 
  //con la inscripción/actualización
  if( !recupBajaErr){
  // This branch handles every cause except 703 and stamps the administrative situation dates with
  // the system date.
  infoDem.put("CAM_DEM_FEC_INI_SAD", fechaSistema.fechaAString());
  infoDem.put("CAM_DEM_FEC_INI_CAU_SAD", fechaSistema.fechaAString());
  infoDem.put("CAM_DEM_FEC_REA_CAU_SAD", new Fecha().toString());
  
  // Datos demanda para actualizacion vuelta a alta
  
  // Actualización fecha de solicitud de ocupaciones 
  ArrayList longOcupaciones = (ArrayList) infoDem.getOcupacionesSolicitadas();
  UtilesInfo.modificarCampoHija(longOcupaciones, "CAM_DEM_FEC_SOL_OCU", fechaSistema.fechaAString());
  
  ArrayList longBolEmp = (ArrayList) infoDem.getDatosBolsaEmpleo();
  UtilesInfo.modificarCampoHija(longBolEmp, "CAM_DEM_FEC_INC_BOL_EMP", fechaSistema.fechaAString());
 
	// Se quita la bolsa de empleo de las titulaciones sin trabajo acabado
	// o de formación en curso
	ArrayList longTit = (ArrayList) infoDem.getTitulacion();
	// A qualification loses its AGR_DEM_BOL_EMP group when CAM_DEM_IND_FIN_PRO is null or "NO", or
	// when CAM_DEM_FOR_CUR is "SI".
	for (int i=0; i<longTit.size(); i++) {
	 	HashMap hTit = (HashMap) (HashMap) infoDem.getTitulacion().get(i);
	 	// Trabajo acabado
	 	String indFinPro = (String) (String) hTit.get("CAM_DEM_IND_FIN_PRO");
	 	// Tipo formación curso
		String forCur = (String) (String) hTit.get("CAM_DEM_FOR_CUR");
	 	if (indFinPro == null || indFinPro.equalsIgnoreCase("NO") ||
	 		(forCur != null && forCur.equalsIgnoreCase("SI"))) {
	 			hTit.remove("AGR_DEM_BOL_EMP");
		}
	 }

  ArrayList longColectivos =(ArrayList)infoDem.getColectivosEspeciales();
  if(myLog.isDebugEnabled()) {
	  myLog.debug("MODIFICACIÓN COLECTIVOS :"+ longColectivos);
  }
  if(longColectivos!=null && !longColectivos.isEmpty()){
      	for (int i=0; i<longColectivos.size(); i++){
      	  Map colectivo= (Map)longColectivos.get(i);
      	  String codCol = (String)colectivo.get("CAM_DEM_COD_COL_ESP");
      	  String estCol = (String)colectivo.get("CAM_ESTADO");
      	  if(myLog.isDebugEnabled()) {
      		  myLog.debug("COLECTIVO ACT :"+ codCol);
      		  }
      	  // Indicador del colectivo en la configuración
          String indidata = oSesionUsuario.getElemento("COLESSIC-INDIDATA", codCol, null);
          // A special group is reactivated (today's date, state "1") only when the configuration
          // indicator is missing or "S" and its CAM_ESTADO is present and is neither "2" nor "3".
          if((indidata==null || indidata.equals("S")) && estCol != null && !estCol.equals("3")  && !estCol.equals("2")){
          	  if(myLog.isDebugEnabled()){
          		  myLog.debug("ENTRO MODIFICACIÓN COLECTIVOS :"+ codCol);
          		  }
	          // Si no hay indicador o el indicador= S
	          colectivo.put( "CAM_DEM_FEC_COL_ESP" ,fechaSistema.fechaAString());
	          colectivo.put( "CAM_ESTADO", "1");
          }
      	}
  }
  
  
  if (infoDemAnt.esDemandanteServiciosPrevios() && !infoDem.esDemandanteServiciosPrevios()){
  	 infoDem.put("CAM_DEM_CAU_SIT_ACT", "708");
  } 
  if(myLog.isDebugEnabled()) {
	  myLog.debug("GRUPO COLECTIVO ESPECIALES"+longColectivos);
  }
  if(myLog.isDebugEnabled()) {
	  myLog.debug("AGR_COL_ESP"+infoDem.get("AGR_DEM_COL_ESP"));
  }
  // Actualización fecha situación laboral
  infoDem.put("CAM_DEM_FEC_INI_SIT_LAB", fechaSistema.fechaAString());
      
  
  // Datos para la inscripción
  infoDem.put("CAM_DEM_UAG_INS", infoEntidad.get("CAM_SEG_UAG_COD"));
  Fecha oFecAct = new Fecha();
  // The time parts are not zero-padded. For example, 9 h 5 min 7 s gives "9:5:7".
  String oHoraAct = new Integer(oFecAct.getHora()).toString() +":"+
                    new Integer(oFecAct.getMinuto()).toString() +":"+
                    new Integer(oFecAct.getSegundo()).toString();
  infoDem.put("CAM_DEM_HOR_INS", oHoraAct);
  // With no caller inscription date, the realization date is left as set above and the inscription
  // date becomes the system date.
  if(fecIns!=null) {
      Fecha fFecRealCaus = new Fecha(fecIns);
      fFecRealCaus.ponerHoraMinutoSegundo(oFecAct.getHora(),oFecAct.getMinuto(), oFecAct.getSegundo());
      infoDem.put("CAM_DEM_FEC_REA_CAU_SAD", fFecRealCaus.fechaAString());
  }
  else{
  	 infoDem.put("CAM_DEM_FEC_INS", fechaSistema.fechaAString());  	 
  }
  // Disponibilidades específicas
  ArrayList longDisEsp = (ArrayList) infoDem.getDisponibilidadesEspecificas();
  // Comprobación disponibilidades específicas caducadas
  for(int i=0;i<longDisEsp.size();i++){
  	 HashMap hDisEsp = (HashMap) (HashMap) infoDem.getDisponibilidadesEspecificas().get(i);
  	 String fecCad = (String) (String) hDisEsp.get("CAM_DEM_FEC_DISP_ESP_CAD");
  	 String fecFin = (String) (String) hDisEsp.get("CAM_DEM_FEC_FIN_DISP_ESP");
  	 Map dispEspeReg = oSesionUsuario.getDisponibilidadEspecifica((String)hDisEsp.get("CAM_DEM_COD_DIS_ESP"));
  	 
  	 String fecCadReg = null;
  	 // Availabilities with no registry entry are left untouched.
  	 if(dispEspeReg!=null ){
  		fecCadReg = (String)dispEspeReg.get("CAM_DIS_ESP_DATA_FI");	 	
  	 	Fecha fFecad = fecCad!=null ? new Fecha(fecCad) : null; 	 
  	 	Fecha fFefin = fecFin!=null ? new Fecha(fecFin) : null;  
  	 	Fecha fFecCadReg = fecCadReg != null ? new Fecha (fecCadReg) : null;	 		
	  	 	// Each of the three dates must be null or later than the system date (isMayorQue) for
	  	 	// the availability to be marked active with today's inclusion date.
	  	 	if ((fFecad == null || (fFecad.isMayorQue(fechaSistema)))
			&& (fFefin == null || (fFefin.isMayorQue(fechaSistema)))
	  		&& (fFecCadReg == null || 
				(fFecCadReg.isMayorQue(fechaSistema)))){
	  		  		 	 		
	     		 	// Si las fechas de caducidad y fin son posteriores a la actual o nulas
	        hDisEsp.put("CAM_DEM_FEC_INC_DIS_ESP",fechaSistema.fechaAString());
	        hDisEsp.put("CAM_ESTADO", "1");
	     }
  	 }
	}
	
	// Borrado datos Prestaciones que no se sabe si van a venir
  infoDem.put("CAM_DEM_CAU_ALT_PRS", null);
  infoDem.put("CAM_DEM_FEC_INI_PRS", null);
  infoDem.put("CAM_DEM_CAU_BAJ_PRS", null);
  infoDem.put("CAM_DEM_FEC_FIN_PRS", null);
  infoDem.put("CAM_DEM_BAS_REG", null);
  infoDem.put("CAM_DEM_TIP_ERE", null);
  infoDem.put("CAM_DEM_FEC_INI_ERE", null);
  infoDem.put("CAM_DEM_FEC_FIN_ERE", null);
  
  // Acumulación de ofertas de empleo y conversaciones
  infoDem.put("CAM_DEM_NUM_ENV_OCA", "0");
  infoDem.put("CAM_DEM_NUM_ADM_OCA", "0");
  infoDem.put("CAM_DEM_NUM_ENV_CON", "0");
  infoDem.put("CAM_DEM_NUM_ADM_CON", "0"); 
  infoDem.put("CAM_DEM_FEC_ULT_CAN",null);
  // The counters of every requested occupation are reset to "0", and its CA denomination and
  // source fields are set to empty.
  for(int i=0;i<longOcupaciones.size();i++){
  	 HashMap hOcuSol =(HashMap)(HashMap)longOcupaciones.get(i);
  	 hOcuSol.put("CAM_DEM_NUM_ENV_OCU", "0");
	  	hOcuSol.put("CAM_DEM_NUM_ADM_OCU", "0");
	    hOcuSol.put("CAM_DEM_OCU_MOD_DEN_CA", "");
	  	hOcuSol.put("CAM_DEM_OCU_MOD_FUE_CA", "");
  }
  if(myLog.isDebugEnabled()) {
	  myLog.debug("etv inc 12564 !recupBajaErr longOcupaciones  " +longOcupaciones);
	  } 
  infoDem.setOcupacionesSolicitadas(longOcupaciones);
  
  for (int i=0; i<longBolEmp.size(); i++) {
        HashMap hBolEmp =(HashMap)(HashMap) infoDem.getDatosBolsaEmpleo().get(i);
        hBolEmp.put("CAM_DEM_FEC_INC_BOL_EMP", fechaSistema.fechaAString());
  }
  for(int i=0;i<longDisEsp.size();i++){
      	HashMap hDisEsp = (HashMap) (HashMap) infoDem.getDisponibilidadesEspecificas().get(i);    	 
      	String fecCad = (String)(String) hDisEsp.get("CAM_DEM_FEC_INC_DIS_ESP");
      	Fecha oFecCad = new Fecha(fecCad);
      	// An availability whose inclusion date compares as -1 with the system date loses its
      	// AGR_DEM_DIS_ESP group.
      	if(oFecCad.comparaFechas(fechaSistema)==-1){
      	   hDisEsp.remove("AGR_DEM_DIS_ESP");
      	}
  }
  // Pongo los indicadores
  String traDisEsp = oSesionUsuario.getValor("DMD_TRA_DIS_ESP");
  if (traDisEsp.equalsIgnoreCase("S")) {
    oUtilesDem.discapacidadEspecial(infoDem);
  }
  boolean siDiscapacidadEspecial = false;
  if (!traDisEsp.equalsIgnoreCase("N")) {
      // Establecer el indicador de discapacidad especial
      if (oUtilesDem.discapacidadEspecial(infoDem)) siDiscapacidadEspecial = true;
  }
  // Calcular proxima renovacion
  HashMap hProxRen = new HashMap();
  ArrayList aFecProxRen = new ArrayList();
  
  hProxRen = this.calcularProximaRenovacion(bOutBound, oSesionUsuario, infoDem, siDiscapacidadEspecial,fechaSistema.fechaAString(),false, infoPfs);
  ArrayList error = (ArrayList)hProxRen.get("ERROR");
  // Only an error list whose first element is non-null aborts. An empty list or a leading null
  // counts as success.
  if (error != null && !error.isEmpty() && error.get(0) != null){
    hHashRetorno.put("RESULTADO", new Integer(1));
    hHashRetorno.put("ERROR", (ArrayList)hProxRen.get("ERROR")); 

    if (oSesionContext != null) {            
      this.marcaParaRollback(oSesionContext, infoError);
    }
    return hHashRetorno;
  } else  {    
    aFecProxRen = (ArrayList)hProxRen.get("GRP_PROX_RENOV");
    if(myLog.isDebugEnabled()) {
    	myLog.debug("Datos Proxima Renovacion " +hProxRen.get("GRP_PROX_RENOV") );
    }

  }  
  // Actualizar el grupo PROXIMARENOVACION con los nuevos datos 
  
  ArrayList longProxRenAux = new ArrayList();
  // The renewal list is deep-cloned so that infoDem does not share it with the map returned by
  // calcularProximaRenovacion.
  longProxRenAux = (ArrayList) DeepClone.clone(aFecProxRen);
  infoDem.setProximaRenovacion(longProxRenAux);
  if(myLog.isDebugEnabled()) {
	  myLog.debug("infoDem actualizado"+infoDem.getProximaRenovacion());
  }
  } else {
		// Recuperación de una baja por errónea: la demanda pasa a alta
		infoDem.put("CAM_DEM_COD_SIT_ACT", "A");
		infoDem.put("CAM_DEM_CAU_SIT_ACT", "703");
		infoDem.put("CAM_DEM_FEC_INI_SAD", fechaSistema.fechaAString());
		infoDem.put("CAM_DEM_FEC_INI_CAU_SAD", fechaSistema.fechaAString());
		String fecIniCauAnt = (String)infoDemAnt.get("CAM_DEM_FEC_INI_CAU_SAD"); 
        infoDem.put("CAM_DEM_FEC_REA_CAU_SAD", fecIniCauAnt);
		
		
		infoDem.put("CAM_DEM_ID_ENT_GES_CAP_SIT", idEG); 
		infoDem.put("CAM_DEM_UAG_CAP_SIT", oSesionUsuario.getCodigoUAGEntidadGestora());
  		 
		try {   
            // Actualizar situación administrativa local/remoto
            infoDem = fachada.modificarSituacionAdministrativa(infoDem, oSesionUsuario);
                // Comprobación de errores
            if (bOutBound) {
            	InfoError oInfoError = oInfoProceso.getMapaMsgErrores();
            	InfoError oInfoAdvice = oInfoProceso.getMapaMsgAdvertencias();
                InfoError oInfoInfor = oInfoProceso.getMapaMsgInformativos();
                // comprobacionesErrores receives a null context here, so the rollback is marked
                // explicitly below when errors appear.
                this.comprobacionesErrores(infoDem, oInfoError, oInfoAdvice, oInfoInfor, null, oInfoProceso.getModulo(), oInfoProceso.getProceso(), oInfoProceso.getClave());
                if(!oInfoError.isEmpty()) {
                    hHashRetorno.put("RESULTADO", new Integer(1));
                    aErrores.add("ERDEM0002");
                    hHashRetorno.put("ERROR", aErrores);
                    if (oSesionContext != null) {            
                      this.marcaParaRollback(oSesionContext, infoError);
                    }
                    return hHashRetorno;
                }

            } else {
            	// Inbound errors returned by the facade are passed back as they are, with no
            	// rollback mark.
            	List errores = infoDem.getErrores();
            	if(errores!=null && !errores.isEmpty()){
            		hHashRetorno.put("RESULTADO", new Integer(1));
                    hHashRetorno.put("ERROR", errores);
                    return hHashRetorno;
            	}
            }
             
     } catch (Exception e) {            
            myLog.error("recuperarDemanda(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSesionContext," +
                        "InfoDem infoDemAnt, InfoDem infoDem, InfoPfs infoPfs, InfoPfs infoPfsAnt, boolean bIndCargaPrest). Excepción(1).\n" +
                        " infoDem:"+infoDem, e);
            if (bOutBound) {
                 hHashRetorno.put("RESULTADO", new Integer(1));
                 aErrores.add("ERDEM0002");
                 if (oSesionContext != null) {            
                   this.marcaParaRollback(oSesionContext, infoError);
                 }
            } else {
                 // On inbound, the generic error goes both into the communications object and into
                 // the returned list.
                 oInfoCom.addError("ERROR GENERAL DATOS"); 
                 hHashRetorno.put("RESULTADO", new Integer(1));
                 aErrores.add("ERROR GENERAL DATOS");
            }
            hHashRetorno.put("ERROR", aErrores);
            return hHashRetorno;
     }
     
  List lHistSitAdm =  fachada.consultarHistorialSitAdministrativa((String) infoDem.get("CAM_PFS_TIP_DOC"), (String) infoDem.get("CAM_PFS_NUM_DOC"),
  															(String) infoDem.get("CAM_PFS_LET_DOC"), null, null, oSesionUsuario, modulo, proceso); 
  
  if ((lHistSitAdm != null) && (!lHistSitAdm.isEmpty())) {
  	// Only the first history entry is read. If its situation is "A", its start date is kept;
  	// otherwise the previous demand's start date is restored.
  	Map hSitAdm = (Map) lHistSitAdm.get(0);	
  	String sitAdm = (String) hSitAdm.get("CAM_DEM_HIS_SIT_ADM_COD_SIT");
  	if (sitAdm.equalsIgnoreCase("A")){
  		infoDem.put("CAM_DEM_FEC_INI_SAD", hSitAdm.get("CAM_DEM_HIS_SIT_ADM_FEC_INI")); 
  	}else{
  		String fecIniAnt = (String)infoDemAnt.get("CAM_DEM_FEC_INI_SAD"); 
  		infoDem.put("CAM_DEM_FEC_INI_SAD", fecIniAnt);
  	}
  }
  
   if (infoDemAnt.esDemandanteServiciosPrevios() && !infoDem.esDemandanteServiciosPrevios()){
    	 infoDem.put("CAM_DEM_CAU_SIT_ACT", "708");
  }
  	// This chain always overwrites the cause. It is 709 when the person is not an employment
  	// applicant, 710 for previous-services applicants, 702 when the previous demand had an ERE
  	// type and start date but no end date, and 700 otherwise.
  	if (!infoDem.esDemandanteEmpleo()) {
		  infoDem.put("CAM_DEM_CAU_SIT_ACT", "709");
		}else if (infoDem.esDemandanteServiciosPrevios()) {
			infoDem.put("CAM_DEM_CAU_SIT_ACT", "710");
	  } else {
		  //Con tipo ERE y fecha de inicio ERE pero sin fecha fin ERE se pone la causa 702
		  String tipoERE = (String)infoDemAnt.get("CAM_DEM_TIP_ERE");
		  String fecIniERE = (String)infoDemAnt.get("CAM_DEM_FEC_INI_ERE");
		  String fecFinERE = (String)infoDemAnt.get("CAM_DEM_FEC_FIN_ERE");
		  if (tipoERE != null && fecIniERE != null && fecFinERE == null){
			  infoDem.put("CAM_DEM_CAU_SIT_ACT", "702"); 
		  }
		  else {
			  infoDem.put("CAM_DEM_CAU_SIT_ACT", "700");	
		  }	  
	  }

  // Datos para la actualización de datos con situación administrativa de BAJA
  infoDem.put("CAM_DEM_FEC_INI_DIS",null);
  infoDem.put("CAM_DEM_FEC_FIN_DIS",null);  
  
  // Borrado datos Prestaciones que no se sabe si van a venir
  infoDem.put("CAM_DEM_CAU_ALT_PRS", null);
  infoDem.put("CAM_DEM_FEC_INI_PRS", null);
  infoDem.put("CAM_DEM_CAU_BAJ_PRS", null);
  infoDem.put("CAM_DEM_FEC_FIN_PRS", null);
  infoDem.put("CAM_DEM_BAS_REG", null);

  infoDem.put("CAM_DEM_TIP_ERE", null);
  infoDem.put("CAM_DEM_FEC_INI_ERE", null);
  infoDem.put("CAM_DEM_FEC_FIN_ERE", null);
  
  // Acumulación de ofertas de empleo y conversaciones
  infoDem.put("CAM_DEM_NUM_ENV_OCA", "0");
  infoDem.put("CAM_DEM_NUM_ADM_OCA", "0");
  infoDem.put("CAM_DEM_NUM_ENV_CON", "0");
  infoDem.put("CAM_DEM_NUM_ADM_CON", "0"); 
  infoDem.put("CAM_DEM_FEC_ULT_CAN",null);
  ArrayList longOcupaciones = (ArrayList) infoDem.getOcupacionesSolicitadas();
  if(myLog.isDebugEnabled()) {
	  myLog.debug("ponemos los registros que tienen el estado consultado a modificado "+longOcupaciones);
  }
  UtilesInfo.modificarCampoHija(longOcupaciones, "CAM_DEM_NUM_ENV_OCU", "0");
  UtilesInfo.modificarCampoHija(longOcupaciones, "CAM_DEM_NUM_ADM_OCU", "0");
  infoDem.setOcupacionesSolicitadas(longOcupaciones);
  if(myLog.isDebugEnabled()) {
	  myLog.debug("etv inc 12564 recupBajaErr longOcupaciones  " +longOcupaciones );
  }
  
  // Actualizar el grupo AGR_DEM_COL_ESP
  ArrayList longColectivos =(ArrayList)infoDem.getColectivosEspeciales();
  if(longColectivos!=null && longColectivos.isEmpty()){
      	for (int i=0; i<longColectivos.size(); i++){
      	  Map colectivo= (Map)longColectivos.get(i);
      	  String codCol = (String)colectivo.get("CAM_DEM_COD_COL_ESP");
      	  if(!(codCol.equals("03")||codCol.equals("11")||codCol.equals("06"))){
            	  colectivo.put( "CAM_DEM_FEC_COL_ESP" ,fechaSistema);
            	  colectivo.put( "CAM_ESTADO", "1");        		  
      	  }
      	}
  }
  
  // Actualizar el grupo AGR_DEM_BOL_EMP
  ArrayList longBolEmp = (ArrayList) infoDem.getDatosBolsaEmpleo();
  for (int i=0; i<longBolEmp.size(); i++) {
        HashMap hBolEmp =(HashMap)(HashMap) infoDem.getDatosBolsaEmpleo().get(i);
        hBolEmp.put("CAM_DEM_FEC_INC_BOL_EMP", fechaSistema.fechaAString());
  }
  // Actualizar el grupo AGR_DEM_DIS_ESP
  ArrayList longDisEsp = (ArrayList) infoDem.getDisponibilidadesEspecificas();
  for(int i=0;i<longDisEsp.size();i++){
  	HashMap hDisEsp = (HashMap) (HashMap) infoDem.getDisponibilidadesEspecificas().get(i);    	 
  	String fecCad = (String)(String) hDisEsp.get("CAM_DEM_FEC_INC_DIS_ESP");
  	Fecha oFecCad = new Fecha(fecCad);
  	if(oFecCad.comparaFechas(fechaSistema)==-1){
  	 hDisEsp.remove("AGR_DEM_DIS_ESP");
  	}
  }    
  }
 
  // Actualización de datos básicos 
  // Si hubo actualización de situación administrativa habrá modificación vuelta  a alta con situación ACTIVA
  // y se actualizará las fechas y estados de ocupaciones, prestaciones y disponibilidades
  if (myLog.isDebugEnabled()) myLog.debug("Actualizar local/remoto modificarRecuperacion()");
  // -1 is a placeholder and is only replaced by 0 after the person-data update succeeds.
  hHashRetorno.put("RESULTADO", new Integer(-1));
  try {  
	  if(myLog.isDebugEnabled()) {
		  myLog.debug("infoDem para modificarRecuperacion"+infoDem);
	  }
    if (bOutBound) {
        infoDem = fachada.modificarRecuperacion(infoDem,oSesionUsuario); 

        InfoError infoAdvice = oInfoProceso.getMapaMsgAdvertencias();
        InfoError oInfoInfor = oInfoProceso.getMapaMsgInformativos();
        
        // Relleno del mapa de errores
        this.comprobacionesErrores(infoDem, infoError, infoAdvice, oInfoInfor, oSesionContext, oInfoProceso.getModulo(), oInfoProceso.getProceso(), oInfoProceso.getClave());
        // No explicit rollback follows here; the session context was passed to
        // comprobacionesErrores instead. The returned ERROR list can be empty, and the messages
        // stay in infoError.
        if(!infoError.isEmpty()) {
            hHashRetorno.put("RESULTADO", new Integer(1));
            hHashRetorno.put("ERROR", aErrores);
            return hHashRetorno;
        }
    } else {
        infoDem = fachada.modificarRecuperacionInBound(infoDem, oSesionUsuario);
        // Errores inbound de concurrencia de datos en las demandas
    	List errores = infoDem.getErrores();
		 if(errores!=null && !errores.isEmpty()){
			 hHashRetorno.put("RESULTADO", new Integer(1));
          	 hHashRetorno.put("ERROR", errores);
			 return hHashRetorno;  
		 }
    }
	
  }catch(DatosException de) {
	if (bOutBound) {
		// Errores de concurrencia de datos en las demandas
        if("INDICADORES DIFERENTES".equals(de.getMensaje())) {
        	aErrores.add("ERDEM0442");
        }else {
        	aErrores.add("ERDEM0002");
        }        
        if (oSesionContext != null) {            
          this.marcaParaRollback(oSesionContext, infoError);
        }
    } else {
        if("INDICADORES DIFERENTES".equals(de.getMensaje())) {
        	aErrores.add("INDICADORES DIFERENTES");
        } else {
        	aErrores.add("ERROR GENERAL DATOS");
        }
    }
	hHashRetorno.put("RESULTADO", new Integer(1));
	hHashRetorno.put("ERROR", aErrores);
	return hHashRetorno;
  }catch(Exception e) {
      myLog.error("recuperarDemanda(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSesionContext," +
                  "InfoDem infoDemAnt, InfoDem infoDem, InfoPfs infoPfs, InfoPfs infoPfsAnt, boolean bIndCargaPrest). Excepción(2).\n" +
                  " infoDem:"+infoDem, e);
      if (bOutBound) {            
          aErrores.add("ERDEM0002");  
          if (oSesionContext != null) {            
            this.marcaParaRollback(oSesionContext, infoError);
          }
      }else{
          aErrores.add("ERROR GENERAL DATOS");        
      }
      
      hHashRetorno.put("RESULTADO", new Integer(1));
      hHashRetorno.put("ERROR", aErrores);
      return hHashRetorno;
  }
  
  // Actualizar los datos de persona física
  
  try{
    // Instancia el objeto de mantenimiento de PFS.
    MantenPfs lmantenPfs = new MantenPfs();
    
    // Actualiza los datos de la persona física.
    infoPfs =  lmantenPfs.modificaPfsRecupDem( oInfo, bOutBound, oSesionUsuario, infoPfs, infoPfsAnt);
    if(myLog.isDebugEnabled()) {
    	myLog.debug("InfoERROR"+infoError);
    }
	if(myLog.isDebugEnabled()) {
		myLog.debug("InfoPfs"+infoPfs);
	}
    if (bOutBound){
    	if (!infoError.isEmpty()){
    	   hHashRetorno.put("RESULTADO", new Integer(1));
    	   hHashRetorno.put("ERROR", aErrores);        
			
		   if (oSesionContext != null) {
	   		  this.marcaParaRollback(oSesionContext, infoError);
	   	   }        
		   return hHashRetorno;
    	}else 
    		hHashRetorno.put("RESULTADO", new Integer(0));
    }else{
        if (!oInfoCom.getErrores().isEmpty()){
		 	// The whole inbound error list is added as a single element of aErrores.
		 	aErrores.add(oInfoCom.getErrores());
		 	hHashRetorno.put("RESULTADO", new Integer(1));
         	hHashRetorno.put("ERROR", aErrores);  
         	return hHashRetorno;      
	 	} else
	 		hHashRetorno.put("RESULTADO", new Integer(0));
    }
    
    } catch (Exception e) {            
      myLog.error( "recuperarDemanda(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSesionContext," +
                  "InfoDem infoDemAnt, InfoDem infoDem, InfoPfs infoPfs, InfoPfs infoPfsAnt, boolean bIndCargaPrest). Excepción(3).\n" +
                  " infoPfs:"+infoPfs+"\n infoPfsAnt:"+infoPfsAnt, e);
      if (bOutBound) {            
          aErrores.add("ERDEM0002");
          if (oSesionContext != null) {            
            this.marcaParaRollback(oSesionContext, infoError);
          }
      }else{
        aErrores.add("ERROR GENERAL REMOTO");
      }      
      hHashRetorno.put("RESULTADO", new Integer(1));
      hHashRetorno.put("ERROR", aErrores);
      return hHashRetorno;
    }
  	//CARGAR PRESTACIONES
  boolean renovar = true;
    // Benefits are reloaded only for outbound calls with bIndCargaPrest set. Without a Tuxedo
    // connection, only the informative message IRDEM0069 is added, and the demand is saved without
    // benefit data.
    if( bIndCargaPrest && bOutBound ){
 
    	 if ( !UtilesReglas.conexionTuxedo()){
    	 	oInfoProceso.getMapaMsgInformativos().addError("IRDEM0069");
    	 }else{
    	 	HashMap resultPrestaciones = consultarDatosPrestaciones(  oInfo, bOutBound, oSesionUsuario, infoDem, 
    	 	 													(String)infoPfs.get("CAM_PFS_TIP_DOC"),
    	 	 													(String)infoPfs.get("CAM_PFS_NUM_DOC"),
    	 	 													(String)infoPfs.get("CAM_PFS_LET_DOC"), modulo, proceso );
			myLog.debug("resultPrestaciones "+resultPrestaciones+"***");
    				
    	 	// si no hay errores 
    	 	InfoDem infoDemPres = (InfoDem) resultPrestaciones.get("infoDem");
    	 	// When no infoDem comes back, its errors are wrapped in an empty InfoDem so
    	 	// comprobacionesErrores can report them.
    	 	if(infoDemPres!=null){
    	 	  infoDemPres.setProcedencia(infoDem.getProcedencia());
    	 	} else { //se han producido errores
				infoDemPres = new InfoDem();
    	 		infoDemPres.setErrores((List)resultPrestaciones.get("ERROR"));
    	 	}
    	 	boolean noError = true;
    	 	if(bOutBound){
    	 		 noError = this.comprobacionesErrores(infoDemPres, infoError, oInfoProceso.getMapaMsgAdvertencias(), oInfoProceso.getMapaMsgInformativos(), oSesionContext, modulo ,proceso ,oInfoProceso.getClave());
			  }else{
			  	if(oInfoCom.getErrores()!= null && !oInfoCom.getErrores().isEmpty()){
    	 		 	noError= false;
			  	}
			  } 
			  if (!noError){
			  	myLog.warn("Error al consultarDatosPrestaciones");
    	 			if ( bOutBound && oSesionContext != null) {     
					 this.marcaParaRollback(oSesionContext, oInfoProceso.getMapaMsgErrores());
			  	}
				hHashRetorno.put("RESULTADO", new Integer(1));
				return hHashRetorno;
			  }else{
			  
			  	HashMap hDatosPrestacion = new HashMap();
			  	HashMap hDatosERE = new HashMap();
			  
			  	hDatosPrestacion.put("CAM_DEM_CAU_ALT_PRS", infoDemPres.get("CAM_DEM_CAU_ALT_PRS"));
			  	hDatosPrestacion.put("CAM_DEM_CAU_BAJ_PRS", infoDemPres.get("CAM_DEM_CAU_BAJ_PRS"));
			  	hDatosPrestacion.put("CAM_DEM_FEC_INI_PRS", infoDemPres.get("CAM_DEM_FEC_INI_PRS"));
			  	hDatosPrestacion.put("CAM_DEM_FEC_FIN_PRS", infoDemPres.get("CAM_DEM_FEC_FIN_PRS"));
			  	hDatosPrestacion.put("CAM_DEM_BAS_REG", infoDemPres.get("CAM_DEM_BAS_REG"));
			  	hDatosPrestacion.put("CAM_DEM_IND_PRE", infoDemPres.get("CAM_DEM_IND_PRE"));
			  
			  	hDatosERE.put("CAM_DEM_TIP_ERE", infoDemPres.get("CAM_DEM_TIP_ERE"));
			  	hDatosERE.put("CAM_DEM_FEC_INI_ERE", infoDemPres.get("CAM_DEM_FEC_INI_ERE"));
			  	hDatosERE.put("CAM_DEM_FEC_FIN_ERE", infoDemPres.get("CAM_DEM_FEC_FIN_ERE"));
			  
			  	String sActividadEconomicaPres = (String)infoDemPres.get("CAM_DEM_ACT_ECO_PRE");
			  	String sUAG = (String)infoDem.get("CAM_DEM_UAG_CAP_SIT");
	   		  	String sEG = (String)infoDem.get("CAM_DEM_ID_ENT_GES_CAP_SIT");
			  
			  	HashMap resultadoAnotPres = realizarAnotacionPrestacion( oInfo, bOutBound, oSesionUsuario, oSesionContext, 
			  															infoDem, infoPfs, null, hDatosPrestacion,hDatosERE, sActividadEconomicaPres , sUAG, sEG);
			
			  	String sResultado = (String)resultadoAnotPres.get("RESULTADO");
			  
			  	// The annotation signals failure with the string "Error", not a number. A null
			  	// RESULTADO here would throw NullPointerException.
			  	if(sResultado.equalsIgnoreCase("Error")){
			  		myLog.warn("Error al realizarAnotacionPrestacion");
					if ( bOutBound && oSesionContext != null) { this.marcaParaRollback(oSesionContext, oInfoProceso.getMapaMsgErrores());}
					hHashRetorno.put("RESULTADO", new Integer(1));
					if(resultadoAnotPres.get("ERROR") != null){	aErrores = (ArrayList)resultadoAnotPres.get("ERROR");	}
					hHashRetorno.put("ERROR", aErrores);
					return hHashRetorno;
			  	}
				// A RENOVACION value of "S" means the annotation already renewed the demand, so
				// the automatic renewal below is skipped.
				String haRenovado = (String)resultadoAnotPres.get("RENOVACION");
				if(haRenovado!= null && haRenovado.equalsIgnoreCase("S")){ 
					renovar = false;
				}
				// From here on, infoDem is the demand returned by the annotation.
				infoDem = (InfoDem)resultadoAnotPres.get("infoDem");
			  }
    	 }
    	// Ver si es perceptor
		if (infoDem.esPerceptorPrestaciones())
			bIndPerceptor = true;
    } 
    
  // Renovación automática tras recuperar una baja por errónea
	if (recupBajaErr && renovar && (!bOutBound || (oInfoProceso.getProceso() != null && !oInfoProceso.getProceso().equalsIgnoreCase("MODIFICAR")))) {
    // Operación renovar 
    HashMap hCompRenAut = comprobarRenovacionAutomatica(oInfo, bOutBound, oSesionUsuario, infoDemAnt, infoDemRen);
    // This block runs only on the 703 path when no renewal has happened yet. It applies to inbound
    // calls, or to outbound calls whose process is set and is not MODIFICAR.
    String accionRenovacion = (String) hCompRenAut.get("ACCION_RENOVACION");
    String fechaPrevista = (String) hCompRenAut.get("FECHA_PREVISTA");
    HashMap hResRenAut = renovacionAutomatica(oInfo,bOutBound,oSesionUsuario,oSesionContext,infoDemAnt, infoDem, accionRenovacion, fechaPrevista, infoPfs, null);
    int resRenAut = ((Integer)hResRenAut.get("RESULTADO")).intValue();
    // A renewal result of 0 becomes -2 in the returned map. Any other value marks rollback
    // (outbound) and reports 1, using the renewal errors when there are any.
    if (resRenAut != 0){
        if(bOutBound && oSesionContext != null) {this.marcaParaRollback(oSesionContext, oInfoProceso.getMapaMsgErrores()); }
        hHashRetorno.put("RESULTADO", new Integer(1));
        if (hResRenAut.get("ERROR")!=null){
            aErrores = (ArrayList) hResRenAut.get("ERROR");  
        }
        hHashRetorno.put("ERROR", aErrores);
    } else {
    	hHashRetorno.put("RESULTADO", new Integer(-2));
    }
  }
  
  // Indicar si es perceptor
  hHashRetorno.put("INDICADOR_PERCEPTOR", String.valueOf(bIndPerceptor));
  
  // Devolver el objeto informacion demanda modificado cuando proceda
  hHashRetorno.put("InfoDem", infoDem);
  
  // Cerrar la fachada
  if ( fachada != null ) fachada.remove();
  if(myLog.isDebugEnabled()) {
	  myLog.debug("Fin función recuperarDemanda" + hHashRetorno);
	  }
  return hHashRetorno;
}


}

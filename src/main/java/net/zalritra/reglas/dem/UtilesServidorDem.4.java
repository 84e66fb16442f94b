package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoSerRec;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Clase que contiene las fachadas necesarias de acceso
 *
 */
public class UtilesServidorDem {


 
  // Logger
  static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

  /**
   *
   *  CU: SI11 GESTIONAR CAMBIO SITUACI&Oacute;N ADMINISTRATIVA AUTOM&Aacute;TICA DEMANDA
   *
   *
   * Este m&eacute;todo realiza el caso de uso:
   *
   * Cambiar situaci&oacute;n administrativa autom&aacute;tica (C94.1)
   *
   *  Determina el tipo de acci&oacute;n a partir de la situaci&oacute;n y causa anterior y actual de la demanda,
   *   recalcula las fechas de inicio de situaci&oacute;n y de causa y la pr&oacute;xima renovaci&oacute;n tras la
   *   suspensi&oacute;n, y modifica la situaci&oacute;n administrativa. Para demandas de procedencia auton&oacute;mica
   *   que se reactivan puede renovar la demanda autom&aacute;ticamente.
   *
   *  Devuelve un mapa con el c&oacute;digo "RESULTADO" y, si hay errores, la lista "ERROR".
   *
   */
	public HashMap cambiarSituacionAdministrativa(Object oInfo, boolean bOutBound,
			InterfaceSesionUsuario oSesionUsuario,Object oSessionContext,InfoDem infoDemAnt, InfoDem infoDem) throws Exception  {

		// Result codes: -1 when cause 703 meets a 'B' in the history, -2 for a change from 'B' to
		// 'A', -3 when the modification reports errors or throws, -4 when the automatic renewal
		// fails, and 0 otherwise. ERROR is only filled on the non-zero paths.
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: cambiarSituacionAdministrativa(oInfo, bOutBound,oSesionUsuario,oSessionContext,infoDemAnt,infoDem)");

		Entidades entidad = new Entidades();
		// The managing entity's municipality sets which local holidays the renewal-date search
		// skips.
		String idEntidad = (String)infoDem.get("CAM_DEM_ID_ENT_GES_IA");
		HashMap direccion = entidad.obtenerDireccionEG(idEntidad);
		String municipio = (String)direccion.get("CAM_SEG_ETG_MUN_COD");
		
		EJBFachadaDemanda fachada    = FactoriaDemanda.getFachadaDemanda();
		InterfaceInfoProceso oInfoProceso = null;
		InfoError oInfoError     =  null;
		InfoComunicaciones oInfoCom = null;
		InterfaceTV oTV = null;
		
		
		ArrayList aErrores       = new ArrayList();
    String proceso = null;
    String modulo = null;
    
    if (bOutBound){
      oInfoProceso = (InterfaceInfoProceso) oInfo;
      oInfoError = oInfoProceso.getMapaMsgErrores();
      proceso = oInfoProceso.getProceso();
      modulo = oInfoProceso.getModulo();
      oTV = oInfoProceso.getInterfaceTV();
    }else{
      oInfoCom = (InfoComunicaciones) oInfo;
      // Inbound, the session object must also implement InterfaceTV, because table lookups go
      // through it.
      oTV = (InterfaceTV)oSesionUsuario;
    }		
		if (myLog.isDebugEnabled()) myLog.debug("oInfoCom"+oInfoCom);
		if (myLog.isDebugEnabled()) myLog.debug("infoDem"+infoDem);
		
		Fecha fechaSistema  = new Fecha();
		String oFechaActualS = fechaSistema.fechaAString();
		
		String usuario = oSesionUsuario.getIdUsuario();
		
		
    String codSitAnt = (String)infoDemAnt.get("CAM_DEM_COD_SIT_ACT");
    String codSitAct = (String)infoDem.get("CAM_DEM_COD_SIT_ACT");
    
    if (myLog.isDebugEnabled()) myLog.debug("idDem:"+infoDem.get("CAM_PFS_COD"));
    
    if (myLog.isDebugEnabled()) myLog.debug("codSitAnt:"+codSitAnt+ " codSitAct:"+codSitAct);
    
    String cauSitAnt = (String)infoDemAnt.get("CAM_DEM_CAU_SIT_ACT");
    String cauSitAct = (String)infoDem.get("CAM_DEM_CAU_SIT_ACT");
    
    
    if (myLog.isDebugEnabled()) myLog.debug("cauSitAnt:"+cauSitAnt+ " cauSitAct:"+cauSitAct);
    
    
    String fecIniSitAnt = (String)infoDemAnt.get("CAM_DEM_FEC_INI_SAD");
    String fecIniSitAct = (String)infoDem.get("CAM_DEM_FEC_INI_SAD");
    
    if (myLog.isDebugEnabled()) myLog.debug("fecIniSitAnt:"+fecIniSitAnt+ " fecIniSitAct:"+fecIniSitAct);
    
    
    String fecIniCauSitAnt = (String)infoDemAnt.get("CAM_DEM_FEC_INI_CAU_SAD");
    String fecIniCauSitAct = (String)infoDem.get("CAM_DEM_FEC_INI_CAU_SAD");
    
    if (myLog.isDebugEnabled()) myLog.debug("fecIniCauSitAnt:"+fecIniCauSitAnt+ " fecIniCauSitAct:"+fecIniCauSitAct);
    
    
    String fecRealCauSitAnt = (String)infoDemAnt.get("CAM_DEM_FEC_REA_CAU_SAD");
    String fecRealCauSitAct = (String)infoDem.get("CAM_DEM_FEC_REA_CAU_SAD");
    
    if (myLog.isDebugEnabled()) myLog.debug("fecRealCauSitAnt:"+fecRealCauSitAnt+ " fecRealCauSitAct:"+fecRealCauSitAct);
    
    
    String fecFinSuspAnt = (String)infoDemAnt.get("CAM_DEM_FEC_FIN_SUS");
    String fecFinSuspAct = (String)infoDem.get("CAM_DEM_FEC_FIN_SUS");
    
    if (myLog.isDebugEnabled()) myLog.debug("fecFinSuspAnt:"+fecFinSuspAnt+ " fecFinSuspAct:"+fecFinSuspAct);
    
    String UAGCapSitAnt = (String)infoDemAnt.get("CAM_DEM_UAG_CAP_SIT");
    
    if (myLog.isDebugEnabled()) myLog.debug("UAGCapSitAnt:"+UAGCapSitAnt+ " UAGCapSitAct:"+UAGCapSitAnt);
    
    String EGCapSitAnt = (String)infoDemAnt.get("CAM_DEM_ENT_GES_CAP_SIT");
    String EGCapSitAct = (String)infoDem.get("CAM_DEM_ENT_GES_CAP_SIT");
    
    if (myLog.isDebugEnabled()) myLog.debug("EGCapSitAnt:"+EGCapSitAnt+ " EGCapSitAct:"+EGCapSitAct);
        
    HashMap retorno = new HashMap();   
    
    String procedencia = infoDem.getProcedencia();
    if (myLog.isDebugEnabled()) myLog.debug("Procedencia:"+procedencia);  
    
	//si cauSitAct='703' obtenemos el último MovimientoSitAdm, y en él tendremos el último cod_sit
	//si este código es 'B',devolveremos en error ERDEM0007
    if (cauSitAct != null && cauSitAct.equalsIgnoreCase("703")){
    		List hisSitAdm = (List)fachada.consultarHistorialSitAdministrativa((String)infoDem.get("CAM_PFS_TIP_DOC"),(String)infoDem.get("CAM_PFS_NUM_DOC"),(String)infoDem.get("CAM_PFS_LET_DOC"),null,null,oSesionUsuario,modulo,proceso);
    		// The history is examined only when it has two or more entries. With a single entry
    		// the 'B' check is skipped and the change goes ahead.
    		if (hisSitAdm!=null && !hisSitAdm.isEmpty() && hisSitAdm.size()>1){
    			if (myLog.isDebugEnabled()) myLog.debug("Historiales SAdm"+hisSitAdm);  		   
    			Map mHisSitAdm = (Map)hisSitAdm.get(0);
    			if (myLog.isDebugEnabled()) myLog.debug("Historiales SAdm(0)"+mHisSitAdm);
    			String codSitHis = (String)mHisSitAdm.get("CAM_DEM_HIS_SIT_ADM_COD_SIT");
    			// The history entry must carry a situation code, or this call throws
    			// NullPointerException.
    			if (codSitHis.equalsIgnoreCase("B")){
    				if(!bOutBound)
    					aErrores.add("ERROR GENERAL VALIDACION");
    				else
    					aErrores.add("ERDEM0007");
    				retorno.put("RESULTADO",new Integer(-1));
    				retorno.put("ERROR",aErrores);
    			    return retorno;
    			}
    			
    			
    		}
    }
    
    //RN5. Si la situacion actual distinto de 'S' -> fecFinSuspAct a null
    if (codSitAct!=null && !codSitAct.equalsIgnoreCase("S")){
    	// Only the map entry is cleared. The local fecFinSuspAct keeps the value read above, and
    	// both the RN2 3 test and the renewal-date block below still see it.
    	infoDem.put("CAM_DEM_FEC_FIN_SUS",null);
    }    
    
    //Si situacion anterior era 'B' y situacion actual nueva es 'A', se retorna con código -2
    if (codSitAnt!=null && codSitAnt.equalsIgnoreCase("B") && 
    		codSitAct!=null && codSitAct.equalsIgnoreCase("A")){
    	if (myLog.isDebugEnabled())myLog.debug("Paso de baja a alta. Se solicita la recuperación de una demanda (DEM062.2)");
    	if(!bOutBound)    		
    		aErrores.add("ERROR GENERAL VALIDACION");
    	retorno.put("RESULTADO",new Integer(-2));
		retorno.put("ERROR",aErrores);
		return retorno;
    }
    
    //Determinar el Tipo de acción que se realiza en función de la situación anterior y actual:
    String tipoAccion= null;
    // The branches are tested in order and the first match wins. A to S gives 06 before any cause
    // check, and A or S to B gives 05 before the cause-change test for 'B'. RN2 3 is reached only
    // when no situation or cause rule applies. With no change at all, tipoAccion stays null.
    if( codSitAnt!=null  && codSitAnt.equalsIgnoreCase("A") && 
    		codSitAct!=null && codSitAct.equalsIgnoreCase("S") ){
    	
    	if (myLog.isDebugEnabled())myLog.debug("RN2 1");
    	tipoAccion = "06";
    }else if (	codSitAct!=null  && codSitAct.equalsIgnoreCase("S") &&
    		( (cauSitAnt==null && cauSitAct!=null) ||
              (cauSitAnt!=null && cauSitAct==null) ||	
              ( cauSitAnt!=null && cauSitAct!=null && !cauSitAnt.equalsIgnoreCase(cauSitAct) )	)	){
    	
    	if (myLog.isDebugEnabled())myLog.debug("RN2 2");
    	tipoAccion = "06";
    	
    }else if (  codSitAnt!=null && codSitAnt.equalsIgnoreCase("S") &&
    		codSitAct!=null && codSitAct.equalsIgnoreCase("A") ){
    		
    		if (myLog.isDebugEnabled())myLog.debug("RN2 4");
    		tipoAccion = "07";
    		
    }else if ( codSitAnt!=null && (codSitAnt.equalsIgnoreCase("A") || codSitAnt.equalsIgnoreCase("S")) &&
    		codSitAct!=null && codSitAct.equalsIgnoreCase("B")){
    		if (myLog.isDebugEnabled())myLog.debug("RN2 5");
    		tipoAccion = "05";
    		
    }else if ( codSitAct!=null && codSitAct.equalsIgnoreCase("B") &&
                       ( (cauSitAnt==null && cauSitAct!=null) ||
                         (cauSitAnt!=null && cauSitAct==null) ||
                         ( cauSitAnt!=null && cauSitAct!=null && !cauSitAnt.equalsIgnoreCase(cauSitAct) )   )   ){
    		if (myLog.isDebugEnabled())myLog.debug("RN2 6");
    		tipoAccion ="05";
    } else if (     codSitAct!=null && codSitAct.equalsIgnoreCase("A") &&
    		            ( (cauSitAnt==null && cauSitAct!=null) ||
    		              (cauSitAnt!=null && cauSitAct==null) ||
    		              ( cauSitAnt!=null && cauSitAct!=null && !cauSitAnt.equalsIgnoreCase(cauSitAct) )	)	){
    	if (myLog.isDebugEnabled())myLog.debug("RN2 7");
    	tipoAccion ="11";
    	
    }else if ((fecFinSuspAnt==null && fecFinSuspAct!=null) ||
              (fecFinSuspAnt!=null && fecFinSuspAct==null) ||
              ( fecFinSuspAnt!=null && fecFinSuspAct!=null && !fecFinSuspAnt.equalsIgnoreCase(fecFinSuspAct) ) ){
    	
    	if (myLog.isDebugEnabled())myLog.debug("RN2 3");
    	// A null action is treated like 06 further down: it also recalculates the next renewal
    	// date and enters the regional block.
    	tipoAccion=null;
    }
    
    
    
if (myLog.isDebugEnabled())myLog.debug("tipoAccion:"+tipoAccion);    
    
    String fecIni="";
    // Outbound always writes the start date. Inbound only restores the previous date when the
    // situation is unchanged; otherwise the value sent by the caller is kept.
    if(bOutBound){ 
    //Si cambia la situación, la fecha de inicio es la actual; si no, se conserva la anterior
    if ((codSitAnt== null && codSitAct!=null) ||
        (codSitAnt!=null && codSitAct==null) ||
        (codSitAnt!=null && codSitAct!=null && !codSitAnt.equalsIgnoreCase(codSitAct))){
    	fecIni =oFechaActualS;    	
    }    else {
    	fecIni = fecIniSitAnt;
    }
     infoDem.put("CAM_DEM_FEC_INI_SAD",fecIni);
    }else{
    	if(codSitAnt!=null && codSitAct!=null && codSitAnt.equalsIgnoreCase(codSitAct)){
    		fecIni = fecIniSitAnt;
    		infoDem.put("CAM_DEM_FEC_INI_SAD",fecIni);
    	}
    }
    if (myLog.isDebugEnabled())myLog.debug("fecIni:"+fecIni);
    
    String fecIniCau = "";
    //Si la situación es 'S' o cambia la causa, la fecha de inicio de causa es la actual
  if(bOutBound){
  // There is no null check on codSitAct here, so the current situation must be set by this point
  // or the call throws.
  if (codSitAct.equalsIgnoreCase("S") || 
    	  (cauSitAnt==null && cauSitAct!=null)||
    	  (cauSitAnt!=null && cauSitAct==null) ||
    	  (cauSitAnt!=null && cauSitAct!=null && !cauSitAnt.equalsIgnoreCase(cauSitAct) ) ){

      	  fecIniCau = oFechaActualS;   
    }else{
      fecIniCau = fecIniCauSitAnt;
    }
   infoDem.put("CAM_DEM_FEC_INI_CAU_SAD",fecIniCau); 
	  }else{
	  	// Inbound mirrors the outbound rule the other way round. The previous cause date is
	  	// restored only when the situation is not 'S' and the cause is unchanged and non-null.
	  	if (!codSitAct.equalsIgnoreCase("S") && 
	  	     ( cauSitAnt!=null && cauSitAct!=null && cauSitAnt.equalsIgnoreCase(cauSitAct))){
    		fecIniCau = fecIniCauSitAnt;
    		infoDem.put("CAM_DEM_FEC_INI_CAU_SAD",fecIniCau);
    	}
	  }
    
    if (myLog.isDebugEnabled())myLog.debug("fecIniCau:"+fecIniCau);
    
             
    // These are written after the dates and before the facade call, so the modification receives
    // the action, the date and the user together.
    infoDem.put("CAM_DEM_TIP_ACC",tipoAccion);
    infoDem.put("CAM_DEM_FEC_ACC",oFechaActualS);
    infoDem.put("CAM_DEM_USU",usuario);

    
    try {
    	if(myLog.isDebugEnabled()) myLog.debug ("tipoAccion:"+tipoAccion);
    	
      // The renewal date is only recalculated for action 06 or null, and never for causes 626 or
      // 627. Outbound also needs a non-null process other than CAMBIO_AUTO_SUSP_FIN_DISPONIB, so a
      // null process skips this block.
      if ((tipoAccion == null || tipoAccion.equals("06")) && 
          (!bOutBound || (proceso!=null && !proceso.equalsIgnoreCase("CAMBIO_AUTO_SUSP_FIN_DISPONIB"))) && 
          !"626".equalsIgnoreCase(cauSitAct) &&  
    	  !"627".equalsIgnoreCase(cauSitAct)){
    	
    	ArrayList aFecRen = (ArrayList)infoDem.getProximaRenovacion();
    	
    	//Miramos RECDEFSU para saber si reactivar
    	String reactFinSusp = oTV.getElemento("CAUSITDE-RECDEFSU", cauSitAct, null);
    	// With 'S' the search starts on the suspension end date itself; with 'N' it starts on the
    	// next day. For an end date D, 'S' tries D, D+1, … and 'N' tries D+1, D+2, …, stopping at
    	// the first date that is neither a holiday in the municipality nor a non-working day. Any
    	// other value, or no end date, leaves the renewal list as it is.
    	if("S".equals(reactFinSusp) && 	fecFinSuspAct!=null){
    		// Pending renewal dates are removed first, so the list ends up with exactly one new
    		// entry in state "3".
    		aFecRen = UtilesDem.eliminarFechasProximaRenovacion(aFecRen, null, null);
    		
    			String fechaFinSus = fecFinSuspAct;    
	    		HashMap hFechas = new HashMap();
	    		Fecha oFechaRenovacion = new Fecha(fechaFinSus);
	    		if(myLog.isDebugEnabled()) myLog.debug("Fecha renovación inicial"+ oFechaRenovacion);
	    		//Si fecha Festiva o no es laborable se avanza al siguiente día 	
	    		if(myLog.isDebugEnabled()) myLog.debug("municipio:"+municipio);
	    		// The loop moves forward one day at a time and queries holidays once per day
	    		// tried.
	    		while(entidad.esFestivo(oFechaRenovacion.toString(),municipio)|| !oFechaRenovacion.esLaborable()){
	    			oFechaRenovacion.sumaDias(1);
	    			if(myLog.isDebugEnabled()) myLog.debug("Fecha renovacion al aplicar esFestivo y esLaborable"+oFechaRenovacion);	    			
		    	}  
	    		fechaFinSus = oFechaRenovacion.fechaAString();    
    		
    		if(myLog.isDebugEnabled()) myLog.debug(" reactFinSusp= S :FechaFinSus a insertar en demanda: "+fechaFinSus);
    		hFechas.put("CAM_DEM_FEC_PRO_REN_SIC",fechaFinSus);
    		hFechas.put("CAM_ESTADO","3");
    		aFecRen.add(hFechas);      
    		infoDem.setProximaRenovacion(aFecRen);
    	}else if("N".equals(reactFinSusp) && 	fecFinSuspAct!=null){ 
    		aFecRen = UtilesDem.eliminarFechasProximaRenovacion(aFecRen, null, null);
    		String fechaFinSus = fecFinSuspAct;
    		HashMap hFechas = new HashMap();
    		Fecha oFecha = new Fecha(fechaFinSus);
    		
    		//Sumamos un día a la fecha de fin de suspensión     		
    		oFecha.sumaDias(1);
    		fechaFinSus = oFecha.fechaAString();
    		
    		//Si es festivo o no es laborable se avanza al siguiente día 
			Fecha oFechaRenovacion = new Fecha(fechaFinSus);
			if(myLog.isDebugEnabled()) myLog.debug("Fecha renovación inicial"+ oFechaRenovacion);
    		if(myLog.isDebugEnabled()) myLog.debug("municipio:"+municipio);
			while(entidad.esFestivo(oFechaRenovacion.toString(),municipio)||
					!oFechaRenovacion.esLaborable()){
				oFechaRenovacion.sumaDias(1);
				if(myLog.isDebugEnabled()) myLog.debug("Fecha renovacion al aplicar esFestivo y esLaborable"+oFechaRenovacion);
			}  
			fechaFinSus = oFechaRenovacion.fechaAString();
    		
    		if(myLog.isDebugEnabled()) myLog.debug(" reactFinSus = N :FechaFinSus a insertar en la demanda: "+fechaFinSus);
    		hFechas.put("CAM_DEM_FEC_PRO_REN_SIC",fechaFinSus);
    		hFechas.put("CAM_ESTADO","3");
    		aFecRen.add(hFechas);    		
    		infoDem.setProximaRenovacion(aFecRen);
    		
    	} 
   }
    	
    	if (myLog.isDebugEnabled())myLog.debug("infoDem para modificarSituacionAdministrativaAutomatica"+infoDem);
    	
    	if(bOutBound)
    	{
			infoDem = fachada.modificarSituacionAdministrativaAutomatica(infoDem,tipoAccion,oSesionUsuario);
    		
			//RN3. RN4.
    		if (myLog.isDebugEnabled())myLog.debug("Error en RN3. RN4. (E3)");
    		InfoError oInfoAdvice  = oInfoProceso.getMapaMsgAdvertencias();
      	    InfoError oInfoInfor   = oInfoProceso.getMapaMsgInformativos();
      	    
      	  this.comprobacionesErrores(infoDem,oInfoError,oInfoAdvice,oInfoInfor, null, oInfoProceso.getModulo(), oInfoProceso.getProceso(), oInfoProceso.getClave());
      	  if(!infoDem.getErrores().isEmpty()){      		  
				
      		  retorno.put("RESULTADO",new Integer(-3));
      		  
      		  ArrayList aErroresAux = (ArrayList)oInfoError.get("CAM_ERR");
               for (int i=0; i<aErroresAux.size();i++){
              	 // Each error entry is cut to its first nine characters, the length of a code such
              	 // as ERDEM0007. Any entry shorter than nine characters makes substring throw.
              	 String errorAux = aErroresAux.get(i).toString().substring(0,9);
              	 aErrores.add(errorAux);
               }
				
				retorno.put("ERROR",aErrores);

				// Rollback is only marked when a session context was passed in.
				if (oSessionContext != null)marcaParaRollback(oSessionContext,oInfoError);

				return retorno;
      	  }
			
    		
    	}//fin bOutBound
    	else
    	{    	
    		InfoDem aux = fachada.modificarSituacionAdministrativaAutomaticaInBound(infoDem,tipoAccion,oSesionUsuario);
    		//se sustituyen todos los elementos que se incluyen en la respuesta
    		infoDem.putAll(aux);
    		if (myLog.isDebugEnabled())myLog.debug("infoDem de modificarRenovacion:"+infoDem);
    		//si se ha producido un error se devuelven los errores de la demanda en el vector ERROR y se retornará con código -3
    		
    		if(!infoDem.getErrores().isEmpty()){
    			aErrores.addAll(infoDem.getErrores());
    			retorno.put("RESULTADO",new Integer(-3));
    			retorno.put("ERROR",aErrores);
    			return retorno;    			
    		}
    		
    	}
   
    }
    catch (Exception e)
    {    	
      if (bOutBound){
        // Only this exact message text, ignoring case, maps to ERCOM0018. Every other exception in
        // outbound becomes ERDEM0002.
        if (e!=null && e.getMessage()!=null && e.getMessage().equalsIgnoreCase("NO HAY CONEXION CON TUXEDO")){
        	aErrores.add("ERCOM0018");
        }else{
            aErrores.add("ERDEM0002");    
        }
        myLog.error("cambiarSituacionAdministrativa(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem infoDemAnt, InfoDem infoDem). Excepción(1).\n infoDemAnt:"+infoDemAnt+"\n infoDem:"+infoDem,e);      
        // This path is outbound only, so oInfoProceso was set from oInfo.
        if (oSessionContext != null)marcaParaRollback(oSessionContext,oInfoProceso.getMapaMsgErrores());
      }else{
          aErrores.add("ERROR GENERAL DATOS");
      }
      retorno.put("RESULTADO",new Integer(-3));
      retorno.put("ERROR",aErrores);
      return retorno;
    }    
    finally
    {
      // This runs on every exit from the try, including the -3 returns.
      if (fachada != null)fachada.remove();
    }
    
    
    // This block is reached only after the modification succeeded.
    if(procedencia != null && procedencia.equalsIgnoreCase("PROCEDENCIA_CCAA")){
    	if (myLog.isDebugEnabled()) myLog.debug("La procedencia es autonómica");
      	
      	if(tipoAccion==null || (tipoAccion!=null &&( tipoAccion.equals("07") || tipoAccion.equals("06"))) ){
      		//Reactivación
      		if(tipoAccion!=null && tipoAccion.equals("07")){
      		
      		//Miramos RECDEFSU para saber si renovar
	    	String reactFinSusp = oTV.getElemento("CAUSITDE-RECDEFSU", cauSitAnt, null);
      	
      
	    	if (myLog.isDebugEnabled())myLog.debug("Se trata de una Reactivación");	    	
	    	if (myLog.isDebugEnabled())myLog.debug("reactFinSusp:"+reactFinSusp);
		    // CAMBIO_SITUACION and CAMBIO_SITUACION_MULTIPLE always renew, whatever the table
		    // value.
		    if ( (proceso!=null && (proceso.equalsIgnoreCase("CAMBIO_SITUACION") || proceso.equalsIgnoreCase("CAMBIO_SITUACION_MULTIPLE"))) ||
		      	 (reactFinSusp!=null && reactFinSusp.equals("S"))){	                            
	      	      //Renovar demanda
		    	 if (myLog.isDebugEnabled())myLog.debug("La causa de situación anterior de la demanda tiene 'Reactivación en fin de suspensión'='SI'. Por tanto se renueva la demanda.");
	      	      try{
	        	    	  if (myLog.isDebugEnabled())myLog.debug("Se procede a la renovación automática.");
	        	    	  
	        	    	  //tipoAccion 09, con la fecha de fin de suspensión previa
		        	      int resRenAut=0;
	        	    	  // The renewal uses action 09 and the suspension end date as it was
	        	    	  // before this change.
	        	    	  HashMap hResRenAut = this.renovacionAutomatica(oInfo, bOutBound,oSesionUsuario, oSessionContext,infoDemAnt, infoDem,"09",fecFinSuspAnt,null,proceso);
	           	    	  resRenAut =((Integer)hResRenAut.get("RESULTADO")).intValue();
	        	    	  if (myLog.isDebugEnabled())myLog.debug("resRenAut: "+resRenAut);   	    	  
       	    	  
	                 	  if(bOutBound){
	    	                 	// Outbound, any non-zero renewal result is a failure.
	    	                 	if (resRenAut!=0){
		       	    	   		myLog.warn("Error en Renovación Automática (RESULTADO!=0,E4)");
		       	    	   		
		       	    	   		if (oSessionContext != null)marcaParaRollback(oSessionContext,oInfoProceso.getMapaMsgErrores());
		       	    	   		
		       	    	   		retorno.put("RESULTADO",new Integer(-4));  
		                  		if (hResRenAut.get("ERROR")!=null) {
		                  			// The renewal's error list replaces the local one.
		                  			aErrores = (ArrayList)hResRenAut.get("ERROR");	                   	                  		  
		                  		}
		       	    	   		retorno.put("ERROR",aErrores);		       	    	   		
		       	    	   		return retorno;
		       	    	   	}
	                  	  }else{
	                  		// Inbound, a result of 1 is accepted and its messages are returned in
	                  		// ERROR as warnings.
	                  		if (resRenAut!=0 && resRenAut!=1){
		       	    	   		myLog.warn("Error en Renovación Automática (RESULTADO!=0,E4)");
		       	    	   		
		       	    	   		retorno.put("RESULTADO",new Integer(-4));  
		                  		if (hResRenAut.get("ERROR")!=null) {
		                  			aErrores = (ArrayList)hResRenAut.get("ERROR");	                   	                  		  
		                  		}
		       	    	   		retorno.put("ERROR",aErrores);		       	    	   		
		       	    	   		return retorno;
		       	    	   	}else{
		       	    	   		retorno.put("RESULTADO",new Integer(resRenAut));
		       	    	   		
		       	    	   		//Retornar mensaje de advertencia
		                 		if (hResRenAut.get("ERROR")!=null) {
		                 			aErrores = (ArrayList)hResRenAut.get("ERROR");	                   	                  		  
		                 		}        	    	   		
		      	    	   		
		       	    	   		retorno.put("ERROR",aErrores);
		       	    	   	}
	       	    	   	}       	    	   
	              }catch(Exception e){
		          		myLog.error("cambiarSituacionAdministrativa(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem infoDemAnt, InfoDem infoDem). Excepción(2).\n infoDemAnt:"+infoDemAnt+"\n infoDem:"+infoDem,e);      
		        	    retorno.put("RESULTADO",new Integer(-4));        	    	
		          		if (bOutBound){
		          			if (oSessionContext != null)marcaParaRollback(oSessionContext,oInfoProceso.getMapaMsgErrores());
		          		}else{
		          			aErrores.add("ERROR GENERAL DATOS");
		          		}
		        	    retorno.put("ERROR",aErrores);
		        		return retorno;
	              }
             	  
             
              //Si está configurado el servicio tras suspensión, se genera una solicitud automática de servicio
              //para demandantes cuya fecha de inicio de situación anterior supere los doce meses.
                Fecha fechaIniSit = new Fecha(fecIniSitAnt);
                
                String serTrasSusp = oTV.getValor("DMD_SER_SUS_DOC_MES");
                 // The months since the previous situation start must be strictly greater than 12,
                 // so a difference of exactly 12 does not trigger the request. fecIniSitAnt must
                 // hold a date that Fecha can parse.
                 if(fechaSistema.diferenciaMeses(fechaIniSit) > 12 &&
                      serTrasSusp!=null && serTrasSusp.equalsIgnoreCase("S") ){
                   InfoSerRec infoSerRec = new InfoSerRec();
                   // The request is built with service 10A and form 10, and the session user is
                   // recorded as the requesting manager.
                   infoSerRec.put("CAM_DEM_COD_SER","10A");
                   infoSerRec.put("CAM_DEM_FOR_REQ","10");
                   infoSerRec.put("CAM_DEM_ESP", null);
                   infoSerRec.put("CAM_DEM_FAM_PRO_SER", null);//código de la familia profesional del puesto
                   infoSerRec.put("CAM_DEM_ARE_CON_SER", null);//código del área de conocimiento del puesto
                   
                   infoSerRec.put("CAM_DEM_GES_SOL",oSesionUsuario.getIdUsuario());
                   infoSerRec.put("CAM_DEM_TEX_DES_SER", null);//descripción del servicio del puesto de trabajo
                   
                   UtilesServidorDemServ oUtilesServ = new UtilesServidorDemServ();
                   oUtilesServ.solicitarAutoServDemanda(oInfo, bOutBound, oSesionUsuario, oSessionContext, infoDem, infoSerRec);
                 }
              
             }//fin reactivacion RECDEFSU
	    	}
  		
      	}
      	
      	
    }
    
    
    if (myLog.isDebugEnabled()) myLog.debug("Fin: cambiarSituacionAdministrativa(oInfoProceso,oSesionUsuario,oSessionContext,infoDemAnt,infoDem)");  
    retorno.put("RESULTADO",new Integer(0));
    return retorno;
  }
}

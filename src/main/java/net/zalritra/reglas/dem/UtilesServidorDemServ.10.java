package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoProceso;
import net.obj.InfoSerRec;
import net.zalritra.comunes.UtilesServidorReglas;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Server-side rules that put a demand into automatic suspension while the person attends a course,
 * and change its administrative situation again when the course ends.
 */
public class UtilesServidorDemServ {
	
	Logger myLog = Logger.getLogger(this.getClass());
	
	/**
	 * Returns the updated copy on success. Returns the original demand unchanged when nothing
	 * applies: it is missing or not in A or S (an error is added), not inscribed in the CA, or the
	 * computed end date has passed. Returns null when the situation change fails or an exception
	 * occurs.
	 */
	public InfoDem suspensionAutomaticaAsistenciaCurso(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, 
			Object oSessionContext, InfoDem oInfoDem, InfoSerRec oInfoSerRec) {
		
		if  (myLog.isDebugEnabled())  myLog.debug("Inicio: " +"suspensionAutomaticaAsistenciaCurso");
		
		InfoError oInfoError = null;
		InterfaceTV oTV = null;
		boolean isInfoProcesoNull = false;
		
		// Builds an InfoProceso from the session so the error map and value tables below always
		// exist; the finally block only clears this local reference.
		if (oInfoProceso==null) {
			oInfoProceso =  new InfoProceso(oSesionUsuario);
			isInfoProcesoNull = true;
		}

		oInfoError = oInfoProceso.getMapaMsgErrores();
		oTV = oInfoProceso.getInterfaceTV();
		
		InfoDem oInfoDemNue = new InfoDem();
        // Read before the copy so the previous end of suspension survives the overwrite of
        // CAM_DEM_FEC_FIN_SUS further down; it is needed for the comparison when the demand is
        // already suspended.
        String fechaFinSuspAnt =  oInfoDem != null ? (String) oInfoDem.get("CAM_DEM_FEC_FIN_SUS") : null;

        // All changes go to this copy; the original stays untouched so both the before and after
        // states can be passed to cambiarSituacionAdministrativa.
        if (oInfoDem != null) oInfoDemNue.putAll(oInfoDem);
        
        if (myLog.isDebugEnabled()) myLog.debug("InfoDem - suspensionAutomaticaAsistenciaCurso" +oInfoDemNue);
        if (myLog.isDebugEnabled()) myLog.debug("InfoSerRec - suspensionAutomaticaAsistenciaCurso" +oInfoSerRec);
		
		try {
            	if (oInfoDem==null || !oInfoDem.getExiste()) {
                myLog.warn("InfoDem vacio");
                oInfoError.addError("ERDEM0081");
                return oInfoDem;
            }

        	// La demanda debe estar en una Situacion Administrativa o bien de alta o bien de suspension
        	Object situacionAdm = oInfoDem.get("CAM_DEM_COD_SIT_ACT");
        	if  (myLog.isDebugEnabled()) myLog.debug("situacionAdm" +situacionAdm);
        	if (situacionAdm==null || (!(situacionAdm.equals("S")) && !(situacionAdm.equals("A")))) {
        		myLog.warn("Situacion administrativa no suspension ni alta"); 
        		oInfoError.addError("ERDEM0379");
            	return oInfoDem;
            }
        	
        	Fecha fechaActual =  UtilesServidorReglas.getFechaSistema ();

        	// Si la demanda no es del Ca no modificara ningun dato de la demanda	
        	UtilesDem oUtilesDem = new UtilesDem();
        	boolean insCA = oUtilesDem.esDemandaInscritaEnCA(oInfoDem, oSesionUsuario);
        	
        	// A demand not inscribed in the CA is returned unchanged, without adding any error.
        	if (!insCA) return oInfoDem;
        	
        	oInfoDemNue.put("CAM_DEM_COD_SIT_ACT", "S"); //situacion admin.
        	
        	// Si la demanda no estaba ya en suspension, la fecha de entrada
        	// en la situacion administrativa es la fecha sistema
        	
        	if  (!situacionAdm.equals("S")) {
        		// Only a demand coming from A gets a new entry date; one already in S keeps its
        		// original entry date.
        		oInfoDemNue.put("CAM_DEM_FEC_INI_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha de entrada en situacion admin.
        	}

        	String sServicio = (String) oInfoSerRec.get("CAM_DEM_COD_SER");
        	// When the table has no cause for this service, the copy keeps the cause the demand
        	// already had. The maximum-period lookup below still uses this local value.
        	String causa = oSesionUsuario.getElemento("SERVICIO-CAUSITDE", sServicio, null); //nueva causa de situacion

        	if (causa != null) oInfoDemNue.put("CAM_DEM_CAU_SIT_ACT", causa); //nueva causa de situacion

        	oInfoDemNue.put("CAM_DEM_FEC_INI_CAU_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha entrada en la causa de situacion admin.
        	oInfoDemNue.put("CAM_DEM_FEC_REA_CAU_SAD", (String) oInfoSerRec.get("CAM_DEM_FEC_INI_SER"));

        	String fechaFinSuspAct = UtilesDem.calculoFechaFinSuspension_Servicio(oSesionUsuario, sServicio, (String)oInfoDemNue.get("CAM_DEM_CAU_SIT_ACT"), (String)oInfoSerRec.get("CAM_DEM_FEC_FIN_PRE"), (String)oInfoSerRec.get("CAM_DEM_FEC_FIN_SER"));
        	// A computed end date already earlier than today leaves the demand as it was.
        	if (fechaFinSuspAct!=null && new Fecha(fechaFinSuspAct).comparaFechas(new Fecha(), false)<0) {
        		return oInfoDem;
        	}
        	// Caps the end of suspension at the realization date plus the maximum days for the
        	// cause. For example, a start on March 1 with a maximum of 30 gives a cap of March 31,
        	// so a computed end of April 15 becomes March 31. A non-numeric value makes parseInt
        	// throw, which ends in ERDEM0002.
        	String periodoMax = oTV.getElemento("CAUSITDE-VALMAXSU" , causa , null);
			if (periodoMax!=null) {
				int tmpPeriodo = Integer.parseInt(periodoMax);
	        	Fecha fechaAux = new Fecha((String)oInfoDemNue.get("CAM_DEM_FEC_REA_CAU_SAD"));
	        	fechaAux.sumaDias(tmpPeriodo);
	        	if ((new Fecha(fechaFinSuspAct)).comparaFechas(fechaAux, false)>0) fechaFinSuspAct = fechaAux.fechaAString();
			}
        	Fecha fFechaFinSusp = new Fecha(fechaFinSuspAct);
        	// The end date is never left before the system date.
        	if (fFechaFinSusp.comparaFechas(fechaActual, false) < 0) {
        		fechaFinSuspAct = fechaActual.fechaAString();
        	}
        	
        	boolean noEmetreDarde = false;
    		// For a demand already suspended, a new end date earlier than the current one changes
    		// nothing. An equal date still updates the demand but suppresses the DARDE, so it is
    		// not emitted twice.
    		if (situacionAdm.equals("S")) {
    			Fecha fechaSuspAnt = new Fecha(fechaFinSuspAnt);
    			Fecha fechaSuspAct = new Fecha(fechaFinSuspAct);
    			// Si la nueva fecha de fin de suspensión es anterior a al que el dem ya tiene, no haremos nada
    			// this = fecha antigua, f = fecha nueva
    			// Devuelve: 1 si this >  f | Devuelve: 0 si this == f | Devuelve: -1 si this < f
    			if (fechaSuspAnt.comparaFechas(fechaSuspAct) > 0) {
    				if  (myLog.isDebugEnabled()) myLog.debug("la nueva fecha de fin de suspensión es menor que la que tiene la demanda - no modificamos su sit.administrativa");
                	return oInfoDem;
    			}
    			//Si la demanda ya disponía de una suspensión hasta el mismo día que la nueva comprobaremos no se emite un darde duplicado.
    			noEmetreDarde= new Fecha(fechaFinSuspAnt).comparaFechas(new Fecha(fechaFinSuspAct)) == 0;
    		}
	        	
	        oInfoDemNue.put("CAM_DEM_FEC_FIN_SUS", fechaFinSuspAct);
	        
	        Object codUag = oSesionUsuario.getCodigoUAGEntidadGestora();
	        oInfoDemNue.put("CAM_DEM_UAG_CAP_SIT", codUag);
	        Object idEtg = oSesionUsuario.getIdEntidadGestora();
	        oInfoDemNue.put("CAM_DEM_ID_ENT_GES_CAP_SIT" , idEtg);	        
	        oInfoDemNue.put("CAM_DEM_CA_ORI", null);
	        
	        if  (myLog.isDebugEnabled()) myLog.debug("InfoDem - antes de cambiarSituacionAdministrativa" +oInfoDemNue);
	        // Codes 1 to 4 are failures reported as ERDEM0182 with a null result; any other value
	        // counts as success.
	        int resultado= new UtilesServidorDem().cambiarSituacionAdministrativa(oInfoProceso, oSesionUsuario, oSessionContext, oInfoDem, oInfoDemNue);
	    	switch (resultado) {
        	case 1:
        		myLog.warn("Cambiar Situacion Administrativa - Datos no validos");
                oInfoError.addError("ERDEM0182");
                return null;
    		case 2:
    			myLog.warn("Cambiar Situacion Administrativa - Error de recuperacion de demanda");
    			oInfoError.addError("ERDEM0182");
       			return null;
    		case 3:
    			myLog.warn("Cambiar Situacion Administrativa - Error de Sistema");
    			oInfoError.addError("ERDEM0182");
       			return null;
    		case 4:
    			myLog.warn("Cambiar Situacion Administrativa - Error de renovacion automatica");
    			oInfoError.addError("ERDEM0182");
       			return null;
        	default:
        		myLog.warn("Cambiar Situacion Administrativa - Exito");
        		// The DARDE entry is queued only after a successful change.
        		emitirDardeInicioCurso (oInfoProceso, (String)oInfoDemNue.get("CAM_PFS_COD"), (String)oInfoDemNue.get("CAM_DEM_CAU_SIT_ACT"), noEmetreDarde);

        		if  (myLog.isDebugEnabled()) myLog.debug("Fin: " +"suspensionAutomaticaAsistenciaCurso");	        		
        		return oInfoDemNue;
				
	    	}
	        
		}
		catch(Exception e) {
			myLog.error("suspensionAutomaticaAsistenciaCurso(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem oInfoDem, InfoSerRec oInfoSerRec). Excepción.\n oInfoDem:" +oInfoDem +"\n oInfoSerRec:" +oInfoSerRec, e);
			oInfoError.addError("ERDEM0002");
        	// A rollback is marked only when a session context was given.
        	if (oSessionContext!=null) new UtilesServidorDem().marcaParaRollback(oSessionContext, oInfoError);
        	return null;
        } finally{
        	if (isInfoProcesoNull) oInfoProceso = null;
        }	
		
	}
	
	/**
	 * Emitir darde inicio curso
	 * @param perCod cod de la persona
	 * @param cauSitAct causa de la situación administrativa actual 
	 */
	private void emitirDardeInicioCurso(InterfaceInfoProceso oInfoProceso, String perCod, String cauSitAct, boolean noEmetreDarde) {
		if  (myLog.isDebugEnabled()) myLog.debug("emitirDardeInicioCurso");

		boolean darde = false;
		if(!noEmetreDarde) {
			//Vemos si emitir DARDE o no
			//Hay que ver si la causa de la situación administrativa (causitde) tiene marcado el reactivar  al Finalizar suspensión (CAUSITDE-RECDEFSU)
			InterfaceTV iTV = oInfoProceso.getInterfaceTV();
			String reactFinSusp = iTV.getElemento("CAUSITDE-RECDEFSU", cauSitAct, null);
			if  (myLog.isDebugEnabled()) myLog.debug("reactFinSusp" +reactFinSusp);
			if (reactFinSusp != null) {
				if (reactFinSusp.equalsIgnoreCase("N")){
					//emitiré DARDE "de forma automática"
					darde = true;
				}else{
					//No emitiré DARDE "de forma automática"
					//Comprobaré el parámetro  DMD_DAR_AUT_SUS_CAM_SIT
					String parEmiDar = iTV.getValor("DMD_DAR_AUT_SUS_CAM_SIT");
					if  (myLog.isDebugEnabled()) myLog.debug("parEmiDar" +parEmiDar);
					if (parEmiDar != null && parEmiDar.equalsIgnoreCase("S")){
						darde = true;	
					}
				}
			}
		}
		
		//guardaré en el objeto InfoProceso para emitir el DARDE en el commit al salir del servicio	
		HashMap hEmitirDarde = new HashMap();
		hEmitirDarde.put("CAM_PFS_COD", perCod);
		hEmitirDarde.put("darde", new Boolean(darde));

		HashMap hDatos = (HashMap)oInfoProceso.getDatos(0);
		ArrayList aEmitirDarde = (ArrayList)hDatos.get("aEmitirDarde");
		// Entries accumulate across calls in the same process; a missing or empty list is replaced
		// by a new one holding only this entry.
		if (aEmitirDarde!=null && !aEmitirDarde.isEmpty()) {
			aEmitirDarde.add(hEmitirDarde);
		}else{
			ArrayList aEmitirDardeAux = new ArrayList();
			aEmitirDardeAux.add(hEmitirDarde);
			aEmitirDarde = (ArrayList)DeepClone.clone(aEmitirDardeAux);		
		}
		
		hDatos.put("aEmitirDarde", aEmitirDarde);		
		// The map is stored back so the updated list is kept in the process data.
		oInfoProceso.addDatos(hDatos);
	}
	
	
	/**
	 * Tratando de automatizar el cambio de situacion administrativa a activa, necesito guardar
	 * la fecha de fin del servicio como Fecha del realizar el curso/ asisitir a la jornada
	 */
	public InfoDem cambioSitAdmAutomaticaFinCurso(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, 
			Object oSessionContext, InfoDem oInfoDem, InfoSerRec oInfoSerRec) {
		
		if  (myLog.isDebugEnabled()) myLog.debug("Inicio: " +"cambioSitAdmAutomaticaFinCurso");
		
		InfoError oInfoError = oInfoProceso.getMapaMsgErrores();
		InfoDem oInfoDemNue = new InfoDem();

		if (oInfoDem != null) oInfoDemNue.putAll(oInfoDem);
        
		boolean ejecutarCambioSituacion = false; 
			
		try {
            	if (oInfoDem==null || !oInfoDem.getExiste()) {
                myLog.warn("InfoDem vacio");
                oInfoError.addError("ERDEM0081");
                return oInfoDem;
            }

        	// La demanda debe estar en suspension
        	Object situacionAdm = oInfoDem.get("CAM_DEM_COD_SIT_ACT");
        	if  (myLog.isDebugEnabled()) myLog.debug("situacionAdm" +situacionAdm);
        	// Only a suspended demand can leave suspension at the end of a course; any other
        	// situation adds ERDEM0298.
        	if (situacionAdm==null || !situacionAdm.equals("S")) {
        		myLog.warn("Situacion administrativa no suspension"); 
        		oInfoError.addError("ERDEM0298");
            	return oInfoDem;
            }
        	
        	//causa actual
        	Object causa = oInfoDem.get("CAM_DEM_CAU_SIT_ACT");
        	
        	// Si la demanda no es del Ca no modificara ningun dato de la demanda	
        	UtilesDem oUtilesDem = new UtilesDem();
        	boolean insCA = oUtilesDem.esDemandaInscritaEnCA(oInfoDem, oSesionUsuario);
        	
        	if (!insCA) {
        		myLog.warn("No inscrita en CA");
        		return oInfoDem;
        	}
        	if  (myLog.isDebugEnabled()) myLog.debug("Inscrita en CA");
        	
        	InterfaceTV oTV = oInfoProceso.getInterfaceTV();

        	//Comprobamos si tiene algún otro servicio de suspensión automática pendiente de realizar
        	boolean hayMasServiciosSuspAuto = false;
        	InfoSerRec iSerNuevaSusp = null; 
        	// Looks for another pending automatic-suspension service, excluding this one by
        	// CAM_DEM_IDE_SER. It counts only if its suspension end is strictly after today.
        	if (existeixServeiSuspensioAutomVigent((String) oInfoSerRec.get("CAM_DEM_IDE_SER"), oInfoDem, oSesionUsuario, oInfoProceso)) {
            	if  (myLog.isDebugEnabled()) myLog.debug("Si que existe otro servicio vigente de suspension automatica. Veamos su fecha fin_susp.");

            	//buscamos el otro servicio que vamos a dejar la demanda en suspensión
    			myLog.debug("buscamos el otro servicio que dejará la demanda suspendida ");
    			iSerNuevaSusp = properServeiSuspensioAutomVigent((String) oInfoSerRec.get("CAM_DEM_IDE_SER"), oInfoDem, oSesionUsuario, oInfoProceso);
        		
    			if(iSerNuevaSusp != null){
    				myLog.debug("servicio encontrado: " +iSerNuevaSusp);
    				//solo cuenta si su fecha fin de suspension es posterior a la actual
    				Fecha fecAct = new Fecha();
    	            String sDataFiSuspensioProperServei = (String) iSerNuevaSusp.get("CAM_DEM_FEC_FIN_SUS");

    	            if  (new Fecha(sDataFiSuspensioProperServei).comparaFechas(fecAct, false) > 0) {
    	            	hayMasServiciosSuspAuto = true;
    	            }
    			}
			}

        	// With no other suspension pending, a renewal-at-end cause reactivates the demand (A,
        	// cause 707). Otherwise the demand stays in S under the inverse of the current cause.
        	if (!hayMasServiciosSuspAuto) {
				if  (myLog.isDebugEnabled()) myLog.debug("No existe otro servicio vigente de suspension automatica");
				// Viendo si la causa es una causa de una renovacion activa   
				if (oUtilesDem.esRenovacionFinSuspension(oTV, (String) causa)) {
					if  (myLog.isDebugEnabled()) myLog.debug("Si es Renovacion de Fin de Suspension");
					
					oInfoDemNue.put("CAM_DEM_COD_SIT_ACT", "A"); //situacion admin.
					
					oInfoDemNue.put("CAM_DEM_FEC_INI_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha de entrada en situacion admin.
					oInfoDemNue.put("CAM_DEM_CAU_SIT_ACT", "707"); //nueva causa de situacion for servicio automatico
					oInfoDemNue.put("CAM_DEM_FEC_INI_CAU_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha entrada en la causa de situacion admin.
					
					//La fecha a guardar debe ser la fecha fin
					String fechaFin = (String) oInfoSerRec.get("CAM_DEM_FEC_FIN_SER");
					oInfoDemNue.put("CAM_DEM_FEC_REA_CAU_SAD",  fechaFin);
					
		            Object codUag = oSesionUsuario.getCodigoUAGEntidadGestora();
			        oInfoDemNue.put("CAM_DEM_UAG_CAP_SIT", codUag);
			        
			        Object codEtg = oSesionUsuario.getCodigoEntidadGestora();
			        // This branch stores the entity code under CAM_DEM_ENT_GES_CAP_SIT; the other
			        // branches store the entity id under CAM_DEM_ID_ENT_GES_CAP_SIT.
			        oInfoDemNue.put("CAM_DEM_ENT_GES_CAP_SIT" , codEtg);
				    oInfoDemNue.put("CAM_DEM_CA_ORI", null);
			        
			        ejecutarCambioSituacion = true;
				}
				else {
					if  (myLog.isDebugEnabled()) myLog.debug("No es Renovacion de Fin de Suspension");

					
					// Se deja en suspension por la inversa de la causa-servicio
					
					oInfoDemNue.put("CAM_DEM_COD_SIT_ACT", "S"); //situacion admin.
					// The situation stays S, so the original entry date is carried over.
					oInfoDemNue.put("CAM_DEM_FEC_INI_SAD", oInfoDem.get("CAM_DEM_FEC_INI_SAD")); //fecha de entrada en situacion admin.
					oInfoDemNue.put("CAM_DEM_FEC_INI_CAU_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha entrada en la causa de situacion admin.
					
					//La fecha a guardar debe ser la fecha fin
					String fechaFin = (String) oInfoSerRec.get("CAM_DEM_FEC_FIN_SER");
					oInfoDemNue.put("CAM_DEM_FEC_REA_CAU_SAD",  fechaFin);
					
					oInfoDemNue.put("CAM_DEM_CAU_SIT_ACT", UtilesDem.invierteCausa_Parametrizada((String) causa, oSesionUsuario));
		            Object codUag = oSesionUsuario.getCodigoUAGEntidadGestora();
			        oInfoDemNue.put("CAM_DEM_UAG_CAP_SIT", codUag);
			        Object idEtg = oSesionUsuario.getIdEntidadGestora();
			        oInfoDemNue.put("CAM_DEM_ID_ENT_GES_CAP_SIT" , idEtg);
				    oInfoDemNue.put("CAM_DEM_CA_ORI", null);
			        
			        ejecutarCambioSituacion = true;
				}
		            
			}else{
				if  (myLog.isDebugEnabled()) myLog.debug("Si que existe otro servicio vigente de suspension automatica");
            //encontramos primero si hay que cambiar la situacion administrativa o no
				//es decir si en causasitde tiene activado el check de actualzar la situacion administrotiva tras realizar el servicio
            if (oUtilesDem.esCausa_ServicioSuspAuto((String) oInfoSerRec.get("CAM_DEM_COD_SER"), (String) causa, oTV)) {
            	
    			myLog.debug("buscamos el otro servicio que dejará la demanda suspendida ");
            	
    			if(iSerNuevaSusp != null){
    				myLog.debug("servicio encontrado: " +iSerNuevaSusp);
    				//rellenar los datos que variarán con respecto a estos servicio nuevo
    				oInfoDemNue.put("CAM_DEM_COD_SIT_ACT", "S"); //situacion admin.
    				oInfoDemNue.put("CAM_DEM_CAU_SIT_ACT", iSerNuevaSusp.get("CAM_SER_CAU_SIT"));
    				
    				if(!situacionAdm.equals("S")){
    					oInfoDemNue.put("CAM_DEM_FEC_INI_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha de entrada en situacion admin.
    				}
    				
    				oInfoDemNue.put("CAM_DEM_FEC_INI_CAU_SAD", UtilesServidorReglas.getFechaSistemaAsString()); //fecha entrada en la causa de situacion admin.
    				oInfoDemNue.put("CAM_DEM_FEC_REA_CAU_SAD", (String) iSerNuevaSusp.get("CAM_DEM_FEC_INI_SER"));
    				oInfoDemNue.put("CAM_DEM_FEC_FIN_SUS", (String) iSerNuevaSusp.get("CAM_DEM_FEC_FIN_SUS"));
    				
    				Object codUag = oSesionUsuario.getCodigoUAGEntidadGestora();
    				oInfoDemNue.put("CAM_DEM_UAG_CAP_SIT", codUag);
    				Object idEtg = oSesionUsuario.getIdEntidadGestora();
    				oInfoDemNue.put("CAM_DEM_ID_ENT_GES_CAP_SIT" , idEtg);
    				oInfoDemNue.put("CAM_DEM_CA_ORI", null);
    				
    				ejecutarCambioSituacion = true;
    			}else{
					myLog.debug("ningun servicio encontrado: ");
					ejecutarCambioSituacion = false;
    			}	
    			
            }else{//Dejamos la demanda con los mismos datos que tenia
            	ejecutarCambioSituacion = false;
            }
        }	        
	        
            // When no change is needed, the demand is left as it was and no error is added.
            if (ejecutarCambioSituacion){
            	int resultado = new UtilesServidorDem().cambiarSituacionAdministrativa(oInfoProceso, oSesionUsuario, oSessionContext, oInfoDem, oInfoDemNue);
            	if  (myLog.isDebugEnabled()) myLog.debug("Resultado de cambiarSituacionAdministrativa:" +resultado);
            	switch (resultado) {
            	case 1:
            		myLog.warn("Cambiar Situacion Administrativa - Datos no validos");
            		oInfoError.addError("ERDEM0182");
            		return null;
            	case 2:
            		myLog.warn("Cambiar Situacion Administrativa - Error de recuperacion de demanda");
            		oInfoError.addError("ERDEM0182");
            		return null;
            	case 3:
            		myLog.warn("Cambiar Situacion Administrativa - Error de Sistema");
            		oInfoError.addError("ERDEM0182");
            		return null;
            	case 4:
            		myLog.warn("Cambiar Situacion Administrativa - Error de renovacion automatica");
            		oInfoError.addError("ERDEM0182");
            		return null;
            	default:
            		myLog.warn("Cambiar Situacion Administrativa - Exito");	
            		break;
            	}
			}
            
            if  (myLog.isDebugEnabled()) myLog.debug("Emisión de DARDE desde servidor");
            
			if  (myLog.isDebugEnabled()) myLog.debug("Fin: " +"cambioSitAdmAutomaticaFinCurso");	        		
			return oInfoDem;
			
		}
		catch(Exception e) {
			myLog.error("cambioSitAdmAutomaticaFinCurso(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem oInfoDem, InfoSerRec oInfoSerRec). Excepción.\n oInfoDem:" +oInfoDem +"\n oInfoSerRec:" +oInfoSerRec, e);
			oInfoError.addError("ERDEM0002");
        	// As in the suspension method, a rollback is marked only when a session context
        	// exists.
        	if (oSessionContext!=null) new UtilesServidorDem().marcaParaRollback(oSessionContext, oInfoError);
        	return null;
        }	
		
	}
	
}

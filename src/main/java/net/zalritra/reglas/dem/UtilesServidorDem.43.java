package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;
import local.util.T3Util;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.TraductorEAI;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.dem.SrvConsultarAnotarPrestaciones;
import net.util.DeepClone;
import net.util.comunes.UtilesReglas;

import org.apache.log4j.Logger;

public class UtilesServidorDem {

	static Logger myLog=Logger.getLogger(UtilesServidorDem.class.getName());
	
	/**
	 * Este método crea un fichero adjunto a un mensaje en el path del usuario
	 * y devuelve un mapa con la información del fichero (path, nombreFichero y mensaje a enviar).
	 * 
	 * @param isu
	 * @param listaPersonasFisicas
	 * @return Map hmRetorno
	 */
	public static HashMap crearAdjuntoMensajePersonaFisica(InterfaceSesionUsuario isu, List listaPersonasFisicas){
		
		HashMap hmRetorno = new HashMap();
		try{		
			String pathUsuario= isu.getPath();
			String codEGIns= isu.getCodigoEntidadGestora();
			String formatoFic="yyyyMMddHHmmss";
			UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
			String fechaActual = UtilesServidorReglas.getFechaSistemaAsString();
			String fechaActualFic = utilServDemAgenda.obtenerFechaFormato(fechaActual,formatoFic);
			// The name holds the entity code and a timestamp to the second, so two calls within
			// the same second produce the same path.
			String nombreFichero= codEGIns +"_"+fechaActualFic+".txt";
			String pathFichero = pathUsuario + "/" + nombreFichero;
			// The map is filled before the file is written. A failure while writing is only
			// logged, so callers still receive these entries.
			hmRetorno.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
			hmRetorno.put("ADJUNTO", nombreFichero);
			hmRetorno.put("PATH", pathFichero);
			hmRetorno.put("ATTACH", ".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");
			InfoPfs oInfoPfs = null;
			StringBuffer contenidoFichero = new StringBuffer();
			for (int i=0;i<listaPersonasFisicas.size();i++){
				oInfoPfs = (InfoPfs) listaPersonasFisicas.get(i);
				// Each person is written as type-number-letter of the document, one per
				// CRLF-terminated line. An empty list writes an empty file.
				contenidoFichero.append("Persona Física:").append((Object)oInfoPfs.get("CAM_PFS_TIP_DOC")).append("-").append((Object)oInfoPfs.get("CAM_PFS_NUM_DOC")).append("-").append((Object)oInfoPfs.get("CAM_PFS_LET_DOC")).append('\r').append('\n');
			}
			if (myLog.isDebugEnabled()) myLog.debug("crearAdjuntoMensajePersonaFisica, numeroPersonasFisicas:" + listaPersonasFisicas.size());			
			T3Util.escribeFichero("usuarios",pathFichero,contenidoFichero.toString());
		}catch (Exception e){
			myLog.error("numeroPersonasFisicas(List numeroPersonasFisicas). Excepción.\n numeroPersonasFisicas:" + listaPersonasFisicas);
		}
		return hmRetorno;
	}
	
	/** 
	 * Este método devuelve false si la consulta de actividad económica trae errores
	 */
	public boolean comprobacionesErroresConsultaActiEconRemoto(InfoDem oInfoDem, InfoError oInfoError, InfoError oInfoAdvice, 
			InfoError oInfoInfor, String psModulo, String psProceso, String psClave) throws Exception 
	{
		boolean lbreturn = true;
		String error = null;
		
		TraductorEAI ltradEAI = TraductorEAI.getInstancia();
		
		// The result stays true only when the remote reply has no errors. Only the first
		// translated code is examined.
		if (!oInfoDem.getErrores().isEmpty()) {
			myLog.warn("Error en consulta de actividad economica remota" + oInfoDem);
			List listErr= ltradEAI.traduceListaErroresDatosAReglas(oInfoDem.getErrores(), psModulo, psProceso, psClave,oInfoDem.getProcedencia());
			if (listErr!=null && !listErr.isEmpty()) {
				error = (String)listErr.get(0);
				lbreturn = false;
				// ERDEM0468 on a process other than the four named here returns false without
				// adding any message.
				if (error.equals("ERDEM0468")) {
					if (psProceso.equalsIgnoreCase("CONS_ANOT_ACTI_ECON"))
						oInfoError.addError(error);
					else if (psProceso.equalsIgnoreCase("MODIFICAR") ||
							 psProceso.equalsIgnoreCase("MODIFICAR_ALUMNO") ||
							 psProceso.equalsIgnoreCase("COMPLETAR_DEMANDA") )
						oInfoInfor.addError("IRDEM0109");
				}
				else {
					// For process CONS_ANOT_ACTI_ECON the failure is reported as an error. For
					// other processes it is only a warning.
					if (psProceso.equalsIgnoreCase("CONS_ANOT_ACTI_ECON"))
						oInfoError.addError("ERDEM0469");						
					else
						oInfoAdvice.addError("ARDEM0036");
				}
			}
			else {
				myLog.warn("Existen errores pero no se han podido traducir");
				if (psProceso.equalsIgnoreCase("CONS_ANOT_ACTI_ECON"))
					oInfoError.addError("ERDEM0469");
				else
					oInfoAdvice.addError("ARDEM0036");
				lbreturn = false;
			}
		}

		return lbreturn;
	}	
	
	/**
	 * Se encarga de llamar a EJB de consulta de actividad económica
	 * Devuelve false si se produce algún error en la petición. 
	 */	 
	public boolean consultarActividadEconomicaRemoto(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDem datos){
		boolean bReturn = true;
		EJBFachadaDemanda ejbFachadaDem=null;
		InfoError oInfoError = iip.getMapaMsgErrores();
		boolean bPruebaLocal = false;
		// The remote query runs only over Tuxedo, or with sicas.prueba_local=S. Otherwise the
		// method returns true and datos is not changed.
		if (System.getProperty("sicas.prueba_local")!=null && System.getProperty("sicas.prueba_local").equalsIgnoreCase("S")) 
			bPruebaLocal = true;
		try{
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			if (UtilesReglas.conexionTuxedo() ||
				(!UtilesReglas.conexionTuxedo() && bPruebaLocal)) {
				InfoDem oInfoDemActEco = new InfoDem();
				oInfoDemActEco= ejbFachadaDem.consultarActividadEconomicaRemoto(isu, datos, iip.getModulo(), iip.getProceso());
				// The two activity fields are copied into datos only when the reply has no errors.
				if (oInfoDemActEco.getErrores().isEmpty()) {
					datos.put("CAM_DEM_ACT_ECO_TRA",oInfoDemActEco.get("CAM_DEM_ACT_ECO_TRA"));
					datos.put("CAM_DEM_CUE_COT_ACT_ECO",oInfoDemActEco.get("CAM_DEM_CUE_COT_ACT_ECO"));
				}
				else {
					InfoError oInfoInfo = iip.getMapaMsgInformativos();
					InfoError oInfoAdve = iip.getMapaMsgAdvertencias();
					bReturn = comprobacionesErroresConsultaActiEconRemoto(oInfoDemActEco, oInfoError, oInfoAdve, oInfoInfo,
							iip.getModulo(), iip.getProceso(), iip.getClave());
				}
			}					
		}catch (Exception e){
			myLog.error("consultarActividadEconomicaRemoto(InterfaceSesionUsuario isu, InfoDem datos "+e);
			// Any exception during the call becomes the generic ERDEM0002 and returns false.
			oInfoError.addError("CAM_ERR","ERDEM0002");
			bReturn = false;
		}finally {
			// The facade is always released, including on error. A failure to remove it is only
			// logged.
			if (ejbFachadaDem != null) {
				try{
					ejbFachadaDem.remove();
				}catch(Exception e){
					myLog.error("consultarActividadEconomicaRemoto:: "+e);
				}
			}
		}	
		return bReturn;
	}	
	
	/**
	 * Consulta la demanda convenio del usuario y comprueba que haya una en situación activa
	 * cuyo intervalo de fechas incluya la fecha actual.
	 *
	 * @param ip, proceso con los datos de la consulta
	 * @param isu, con el usuario logado
	 * @return InfoProceso, contiene en el mapa de errores, los errores generados
	 */
	static public InfoProceso validaAccesoDemandaConvenioUsuario(InfoProceso ip, InterfaceSesionUsuario isu) {
	
		
		EJBFachadaDemanda fDem=null;
		try{
			fDem = FactoriaDemanda.getFachadaDemanda();
			
			ip = fDem.consultaDemandaConvenioPorUsuario(ip,isu);
			List erroresConsulta= ip.getMapaMsgErrores().getCodigosErrores();
			if (!erroresConsulta.isEmpty()){
				return ip;		
			}
			
			// Expects the query to leave its list of agreements at index 1 of the process data.
			List res=(List)ip.getDatos().get(1);
			Map result = new HashMap();
			if(res !=null && !res.isEmpty()){
				// Each entry that is not active ("A") is cleared in place. That makes result empty
				// when no entry is active, and the check below relies on this. The first active
				// entry wins.
				for(int i=0; i< res.size(); i ++){
					 result = (Map)res.get(i);
					 if("A".equals(result.get("CAM_CONV_SIT"))){
						 break;
					 }else{
						 result.clear();
					 }
				}
				if(result.isEmpty()){
					//si ningún elemento está en situación activa solo añadir el error siguiente
					ip.getMapaMsgErrores().addCodigoError("ERDEM0506");
					return ip;
				}
				Fecha fechaInicio = new Fecha((String)result.get("CAM_CNV_FEC_INI"));
				Fecha fechaFin = new Fecha((String)result.get("CAM_CNV_FEC_FIN"));
				Fecha hoy = new Fecha();
					// Today must fall inside the active agreement's start and end dates.
					if (!hoy.fechaEnIntervalo(fechaInicio, fechaFin)){
					ip.getMapaMsgErrores().addCodigoError("ERADM0355");
					return ip;	
				}
				// On success, the process data is replaced by the single active agreement map.
				ip.getDatos().clear();
				ip.addDatos(result);
			}else{
				ip.getMapaMsgErrores().addCodigoError("ERSEG0004");
				return ip;	
			}
		}catch (Exception e){
			if(myLog.isDebugEnabled()) myLog.debug(e+"consultaDemandaConvenioPorUsuario(). Excepción."+"\n ip.getDatos():"+ip.getDatos());
			ip.getMapaMsgErrores().addCodigoError("ERDEM0002");
		}
		
		return ip;				
	}
	
	public static String invierteCausaAConIntermediacion_Parametrizada(String codCausa, InterfaceSesionUsuario isu){
		try{
			if(codCausa==null) return codCausa;
			
			// Adds the numeric offset from parameter DMD_INV_CAU_SIT to the cause. For example,
			// cause "5" with offset 100 gives "105". If the parameter is missing, or the shifted
			// code is not in table CAUSITDE, the original code is returned. A non-numeric cause or
			// parameter returns null.
			Integer i = new Integer(codCausa);
			int iCodCausa = i.intValue();	//Codigo Causa demanda
			String sParamInversio = isu.getValor("DMD_INV_CAU_SIT");
			if(sParamInversio==null) return codCausa;	//Se devuelve el código de causa original
			int paramInversio = Integer.parseInt(sParamInversio);
			int iNuevoCodCausa = iCodCausa + paramInversio;
			Integer c = new Integer(iNuevoCodCausa); 
			String sNuevoCodCausa = c.toString();
			if(isu.getElemento("CAUSITDE",sNuevoCodCausa,null)==null) return codCausa;	//Se devuelve el código de causa original
			return sNuevoCodCausa;			
		}
		catch(Exception e ){
			myLog.error("Excepción, invierteCausaAConIntermediacion_Parametrizada. \n codCausa:"+codCausa,e);
			return null;
		}		
	}
	
	public static void consultarAnotarPrestacionesCOVID19(InterfaceSesionUsuario m_isu, InfoPfs infoPfs, InfoDem infoDem, UserTransaction ut){
		myLog.debug("consulta anotació prestacions COVID 19");
		InterfaceInfoProceso iip=null;
		boolean actiTran=false;
		try{
			// If no transaction is passed in, one is obtained here. When one is already active,
			// this method joins it and never begins, commits or rolls it back.
			if (ut==null) ut=FactoriaConexiones.getUserTransaction();
			if (FactoriaConexiones.transaccionActiva(ut)) actiTran=true;
			iip = new InfoProceso("DEM","CONS_ANOT_PRESTACIONS",null,"CONSULTA",m_isu);
			Map datos = new HashMap();
			datos.put("infoPfs", infoPfs);
			datos.put("infoDem", infoDem);
			datos.put("COVID_19", "S");
			
			iip.addDatos(datos);

			// The method begins, commits and rolls back only a transaction it owns. It commits
			// only when the service returned no error messages.
			if(!actiTran) ut.begin();
			SrvConsultarAnotarPrestaciones srvConAnotPres = new SrvConsultarAnotarPrestaciones(iip, m_isu, null);			
			iip = srvConAnotPres.realizaAccion();
			
			if(!actiTran && (iip.getMapaMsgErrores()==null || iip.getMapaMsgErrores().isEmpty())){
				ut.commit();
				InfoDem infoDemNew  = (InfoDem)((Map)iip.getDatos().get(0)).get("infoDem");
				if(infoDemNew!=null && !infoDemNew.isEmpty()){
				}
			}
			
			myLog.debug("consulta anotació prestacions COVID 19-->"+iip);
		}catch (Exception e) {
			myLog.error("Error consulta anotació prestacions COVID 19"+e +"\n"+iip);
			// Rollback happens only on an exception and only for a transaction begun here.
			if(!actiTran) try {
				ut.rollback();
			} catch (IllegalStateException | SecurityException | SystemException e1) {
				myLog.error("Error consulta anotació prestacions COVID 19 rollback"+e1);
			}
		}
		
	}
	
	public static void susp122Covid19(InterfaceSesionUsuario isu, InfoDem infoDemAnt, InfoDem infoDem, boolean inBound){
		
		myLog.debug("susp122Covid19");
		myLog.debug("\ninfoDem->"+infoDem);
		myLog.debug("\ninfoDemAnt->"+infoDemAnt);
		// The clone is taken before the switch check, so the working copy exists even when the
		// feature is off. Only the value "N" disables the feature; an absent property leaves it
		// enabled.
		InfoDem infoDemNew = (InfoDem)DeepClone.clone(infoDem);
		
		//Si està deshabilitat no entrem (NO default)
		if(System.getProperty("sicas.covid19.suspension122")!=null && "N".equalsIgnoreCase(System.getProperty("sicas.covid19.suspension122"))) return;
		
		//Paso 0
		try {
			
			String situAdmi = (String)infoDem.get("CAM_DEM_COD_SIT_ACT");
			String causSitu = (String)infoDem.get("CAM_DEM_CAU_SIT_ACT");
			String causAltaPres = (String)infoDem.get("CAM_DEM_CAU_ALT_PRS");
			String causAltaPresAnte = (String)infoDemAnt.get("CAM_DEM_CAU_ALT_PRS");			
			String sFechInicPres = (String)infoDem.get("CAM_DEM_FEC_INI_PRS");
			String sFechFinPres = (String)infoDem.get("CAM_DEM_FEC_FIN_PRS");
			String sFechInicSituAdmi = (String)infoDem.get("CAM_DEM_FEC_INI_SAD"); 
			
			myLog.debug("susp122Covid19::situAdmi->"+situAdmi);
			myLog.debug("susp122Covid19::causSitu->"+causSitu);
			myLog.debug("susp122Covid19::sFechInicSituAdmi->"+sFechInicSituAdmi);
			myLog.debug("susp122Covid19::causAltaPres->"+causAltaPres);
			myLog.debug("susp122Covid19::causAltaPresAnte->"+causAltaPresAnte);
			myLog.debug("susp122Covid19::sFechInicPres->"+sFechInicPres);
			myLog.debug("susp122Covid19::sFechFinPres->"+sFechFinPres);
			
			// Inbound calls wait two seconds before the checks run.
			if (inBound) Thread.sleep(2000);
	//			Paso 1
				if(("B".equalsIgnoreCase(situAdmi)) || ("S".equalsIgnoreCase(situAdmi) && "122".equalsIgnoreCase(causSitu))){
					myLog.debug("susp122Covid19::Demanda en B o S 122-> Salimos sin hacer nada");
					return;
				}
	//			Paso 2
	//			La causa COVID-19 (99) viene en CAM_DEM_CAU_ALT_PRS
				if(!"99".equalsIgnoreCase(causAltaPres)){ //Cambio de COvid false
					return;
				}
				if(causAltaPresAnte!=null && causAltaPresAnte.equalsIgnoreCase(causAltaPres)){
						return;
						}
					
				// Both start dates are required. The exception is caught at the end of this
				// method, logged, and the demand is left untouched.
				if(sFechInicPres==null || sFechInicSituAdmi==null){
						throw new DatosException("ERROR GENERAL DATOS");	
					}
					
				Fecha fechInicPres = new Fecha(sFechInicPres);
				Fecha fechFinPres = sFechFinPres!=null ? new Fecha(sFechFinPres) : null;
				Fecha fechInicSituAdmi = new Fecha(sFechInicSituAdmi);
				Fecha fechRealSitu =null;
				Fecha fechFinSusp =null;
					
	//			Paso 3
				if(fechInicPres.isMenorQue(new Fecha("14-03-2020") )){
					//			Finalizar aquí sin hacer nada
					return;
				}else if(fechInicPres.isMayorQue(new Fecha()) || (fechFinPres!=null && fechFinPres.isMenorQue(new Fecha()))){
				return;
				}
					
				// Without an end date, the suspension ends 120 days (sumaDias) after the benefit
				// start.
				if(sFechFinPres!=null)
					fechFinSusp = new Fecha(sFechFinPres);
				else{
					fechFinSusp = new Fecha(sFechInicPres);
					fechFinSusp.sumaDias(120);
				}
								
				// The effective date is the later of the benefit start and the current situation
				// start.
				if(fechInicPres.isMayorIgualQue(fechInicSituAdmi))
					fechRealSitu = new Fecha(sFechInicPres); 
				else
					fechRealSitu = new Fecha(sFechInicSituAdmi);
					
				infoDemNew.put("CAM_DEM_COD_SIT_ACT", "S");
				infoDemNew.put("CAM_DEM_CAU_SIT_ACT", "122");
				infoDemNew.put("CAM_DEM_FEC_INI_SAD", new Fecha().fechaAString());
				infoDemNew.put("CAM_DEM_FEC_INI_CAU_SAD", new Fecha().fechaAString());
				infoDemNew.put("CAM_DEM_FEC_FIN_SUS", fechFinSusp.fechaAString());
				infoDemNew.put("CAM_DEM_FEC_REA_CAU_SAD", fechRealSitu.fechaAString());
				infoDemNew.put("CAM_DEM_UAG_CAP_SIT", isu.getCodigoUAGEntidadGestora());
				infoDemNew.put("CAM_DEM_ID_ENT_GES_CAP_SIT", isu.getIdEntidadGestora());
					
				UtilesServidorDem utilServDem = new UtilesServidorDem();
				InterfaceInfoProceso ip = new InfoProceso(null, null, null,null, isu);

				myLog.debug("susp122Covid19::demanda a modificar->"+infoDemNew);
				
				// The new values are copied into infoDem only if the result has no "ERROR" list or
				// an empty one. Otherwise the caller's demand keeps its old values.
				Map hHashRetorno = utilServDem.cambiarSituacionAdministrativa(ip, true, isu, null, infoDem, infoDemNew);
				myLog.debug("susp122Covid19::Resultado->"+hHashRetorno);
				ArrayList error = (ArrayList) hHashRetorno.get("ERROR");
				if(error == null || error.isEmpty()){
				 infoDem.putAll(infoDemNew);
				}
		} catch (Exception e) {
			myLog.error("susp122Covid19::error"+e);
		}
	}
	
	
	
}

package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.util.comunes.UtilesReglas;

import org.apache.log4j.Logger;

public class UtilesServidorDem {

	static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());
	
	/**
	 * Returns a map with keys "historiales", "infoError" and "infoInfor". The two InfoError values
	 * are the process's own message maps, so messages pile up on whatever the caller already
	 * holds. With no Tuxedo connection the list is empty and no message is added.
	 */
	public HashMap recuperarHistorialesRemoto(InterfaceInfoProceso m_iip,
			InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem,
			InfoPfs pInfoPfs, String pHist, String pfini, String pffin){
		if(myLog.isDebugEnabled()){
			myLog.debug("recuperarHistorialesRemoto hashmap");			
		}
		// pInfoPfs is read outside the try, so a null pInfoPfs throws to the caller instead of
		// becoming a message.
		String lsTipDoc = (String)pInfoPfs.get("CAM_PFS_TIP_DOC");
		String lsLetDoc = (String)pInfoPfs.get("CAM_PFS_LET_DOC");
		String lsNumDoc = (String)pInfoPfs.get("CAM_PFS_NUM_DOC");
		HashMap aHistoriales = new HashMap();
		ArrayList lHistoriales = new ArrayList();
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
		
		if(myLog.isDebugEnabled()){
			myLog.debug("Fecha ini:"+pfini);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("Fecha fin:"+pffin);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("ISU"+m_isu);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("Modulo:"+m_iip.getModulo());
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("Proceso:"+m_iip.getProceso());
		}
		
		InfoList infoListRes = null;
		ArrayList infoErrorTmp = null;
		
		//recuperamos el mapa de datos para el titulo del la tabla
		HashMap tiposHistorial = new HashMap();
		String idioma = m_isu.getIdioma().toUpperCase();
		if(idioma.equalsIgnoreCase("CA")){
			tiposHistorial.put("01","SITUACI\u00d3 ADMINISTRATIVA");
			tiposHistorial.put("02","RENOVACI\u00d3");
			tiposHistorial.put("03","SITUACI\u00d3 LABORAL");
			tiposHistorial.put("04","PER\u00cdODES ERO");
			tiposHistorial.put("05","TRASLLAT");
			tiposHistorial.put("07","SITUACI\u00d3 ADMINISTRATIVA ANUL\u00b7LADA");
			tiposHistorial.put("08","COL\u00b7LECTIUS ESPECIALS");
			tiposHistorial.put("09","PRESTACIONS");
		}else{
			tiposHistorial.put("01","SITUACI\u00d3N ADMINISTRATIVA");
			tiposHistorial.put("02","RENOVACI\u00d3N");
			tiposHistorial.put("03","SITUACI\u00d3N LABORAL");
			tiposHistorial.put("04","PER\u00cdODOS ERE");
			tiposHistorial.put("05","TRASLADO");
			tiposHistorial.put("07","SITUACI\u00d3N ADMINISTRATIVA ANULADA");
			tiposHistorial.put("08","COLECTIVOS ESPECIALES");
			tiposHistorial.put("09","PRESTACIONS");
		}
		
		try {
			if(UtilesReglas.conexionTuxedo()){
				if(myLog.isDebugEnabled()){
					myLog.debug("Hay conexi\u00f3n Tuxedo");
				}
				// A validated process sends null module and process. Otherwise the caller's module
				// and process go to the remote query.
				if(m_iip.getValidado()){
					infoListRes=ejbFachadaDem.consultarHistorialRemoto(lsTipDoc, lsNumDoc, lsLetDoc, pHist, pfini, pffin, m_isu,null,null);	
				}else{
					infoListRes=ejbFachadaDem.consultarHistorialRemoto(lsTipDoc, lsNumDoc, lsLetDoc, pHist, pfini, pffin, m_isu,m_iip.getModulo(),m_iip.getProceso());
				}				
				
				infoErrorTmp = (ArrayList)infoListRes.getErrores();									
				// Any error at all means getLista is never read, so "historiales" stays an empty
				// list even if the result also carried rows.
				if(infoErrorTmp != null && !infoErrorTmp.isEmpty()){
					for(int i=0;i<infoErrorTmp.size();i++){
						String error = (String)infoErrorTmp.get(i);
						
						if(error.equals("NO_EXISTE_HISTORIAL_REMOTO")){  //No existe historial remoto
							ArrayList aErrors = new ArrayList();
							// Message parameters are positional: index 0 is the history-type
							// label, index 1 the text. A code with no label, such as "06", puts
							// null at index 0.
							aErrors.add(0,tiposHistorial.get(pHist));
							if(idioma.equalsIgnoreCase("CA")){
								aErrors.add(1,"NO EXISTEIX HISTORIAL REMOT");
							}else{
								aErrors.add(1,"NO EXISTE HISTORIAL REMOTO");
							}
							//se informa como mensaje informativo
							oInfoInfor.addError("ERDEM0330",aErrors);							
						}else if(error.equals("IDENTIFICADOR_DE_HISTORIAL_ERRONEO")){//identificador
							ArrayList aErrors = new ArrayList();
							aErrors.add(0,tiposHistorial.get(pHist));
							if(idioma.equalsIgnoreCase("CA")){
								aErrors.add(1,"IDENTIFICADOR D'HISTORIAL ERRONI");
							}else{
								aErrors.add(1,"IDENTIFICADOR DE HISTORIAL ERRÓNEO");
							}
							oInfoError.addError("IRDEM0072",aErrors);							
						}else if(error.equals("INDICADOR_DE_HISTORIAL_ERRONEO")){//indicador
							ArrayList aErrors = new ArrayList();
							aErrors.add(0,tiposHistorial.get(pHist));
							if(idioma.equalsIgnoreCase("CA")){
								aErrors.add(1,"INDICADOR D'HISTORIAL ERRONI");
							}else{
								aErrors.add(1,"INDICADOR DE HISTORIAL ERRÓNEO");
							}
							oInfoError.addError("IRDEM0072",aErrors);							
						}else if(error.equals("PARAMETROS_DE_FECHAS_ERRONEOS")){//fechas
							ArrayList aErrors = new ArrayList();
							aErrors.add(0,tiposHistorial.get(pHist));
							if(idioma.equalsIgnoreCase("CA")){
								aErrors.add(1,"PAR\u00c0METRES DE DATES ERR\u00d2NIES");
							}else{
								aErrors.add(1,"PAR\u00c1METROS DE FECHAS ERR\u00d3NEOS");
							}
							oInfoError.addError("IRDEM0072",aErrors);							
						}else if(!error.equals("NO_EXISTE_HISTORIAL_REMOTO")){//problemas generals de comunicacion
							ArrayList aErrors = new ArrayList();
							aErrors.add(0,tiposHistorial.get(pHist));
							if(idioma.equalsIgnoreCase("CA")){
								aErrors.add(1,"ERROR GENERAL DE COMUNICACIONS");
							}else{
								aErrors.add(1,"ERROR GENERAL DE COMUNICACIONES");
							}
							oInfoError.addError("IRDEM0072",aErrors);							
						}else if(!error.equals("DEM_NO_EXISTE_REMOTO")){
							ArrayList aErrors = new ArrayList();
							aErrors.add(0,tiposHistorial.get(pHist));
							if(idioma.equalsIgnoreCase("CA")){
								aErrors.add(1,"ERROR GENERAL DE COMUNICACIONS");
							}else{
								aErrors.add(1,"ERROR GENERAL DE COMUNICACIONES");
							}
							oInfoError.addError("ERDEM0081",aErrors);				
						}
					}
				}else{
					//se ha obtenido el historial remoto, lo añadimos a la lista
					lHistoriales = (ArrayList)infoListRes.getLista();
				}									
			}else{
				if(myLog.isDebugEnabled()){
					myLog.debug("No hay conexi\u00f3n Tuxedo");
				}
			}
				
		} catch (Exception e) {
			// A null result from the remote query also lands here, through the cast of getErrores,
			// and ends as the general data error.
			myLog.error("recuperarHistorialesRemoto(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, String pHist, String pfini, String pffin). Excepci\u00f3n.\n"+
					" pInfoPfs:"+pInfoPfs+"\n pHist:"+pHist+"\n pfini:"+pfini+"\n pffin:"+pffin,e);
			ArrayList aErrors = new ArrayList();
			aErrors.add(0,tiposHistorial.get(pHist));
			// This text is the same for both languages.
			aErrors.add(1,"ERROR GENERAL DE DATOS");
			oInfoError.addError("IRDEM0072",aErrors);
		}
		
		//a\u00f1adimos los datos obtenidos al objeto HashMap
		aHistoriales.put("historiales",lHistoriales);
		aHistoriales.put("infoError",oInfoError);	
		aHistoriales.put("infoInfor",oInfoInfor);
		
		if(myLog.isDebugEnabled()){
			myLog.debug("Resultado get historial"+aHistoriales);
		}
		
		//devolvemos los datos recuperados
		return aHistoriales;		
	}
	

	/**
	 * Turns the four recognised remote error codes into messages and returns a copy of
	 * olistErrores without them. Unrecognised codes are returned untouched for the caller to
	 * handle. olistErrores must not be null, because the copy below is built from it before the
	 * loop's null check.
	 */
	public List comprobacionErroresHistoriales(List olistErrores, String pHist,InfoError oInfoError,InfoError oInfoAdvice,
												InfoError oInfoInfor,Object oContexto, String psModulo,String psProceso, String psClave,
												String psProcedencia,InterfaceSesionUsuario m_isu){
		//el resultado parte de una copia de los errores recibidos
		List retorno = new ArrayList(olistErrores);
		List oListError = new ArrayList();
		//recuperamos el mapa de datos para el titulo del la tabla
		HashMap tiposHistorial = new HashMap();
		String idioma = m_isu.getIdioma().toUpperCase();
		if(idioma.equalsIgnoreCase("CA")){
			tiposHistorial.put("01","SITUACI\u00d3 ADMINISTRATIVA");
			tiposHistorial.put("02","RENOVACI\u00d3");
			tiposHistorial.put("03","SITUACI\u00d3 LABORAL");
			tiposHistorial.put("04","PER\u00cdODES ERO");
			tiposHistorial.put("05","TRASLLAT");
			tiposHistorial.put("07","SITUACI\u00d3 ADMINISTRATIVA ANUL\u00b7LADA");
			tiposHistorial.put("08","COL\u00b7LECTIUS ESPECIALS");
			tiposHistorial.put("09","PRESTACIONS");
		}else{
			tiposHistorial.put("01","SITUACI\u00d3N ADMINISTRATIVA");
			tiposHistorial.put("02","RENOVACI\u00d3N");
			tiposHistorial.put("03","SITUACI\u00d3N LABORAL");
			tiposHistorial.put("04","PER\u00cdODOS ERE");
			tiposHistorial.put("05","TRASLADO");
			tiposHistorial.put("07","SITUACI\u00d3N ADMINISTRATIVA ANULADA");
			tiposHistorial.put("08","COLECTIVOS ESPECIALES");
			tiposHistorial.put("09","PRESTACIONS");
		}		
		
		//recorremos la lista de erroes
		for(int i=0;olistErrores!=null && i<olistErrores.size();i++){
			String error = (String)olistErrores.get(i);			
			if(error.equals("NO_EXISTE_HISTORIAL_REMOTO")){//no existe historial
				ArrayList aErrors = new ArrayList();
				aErrors.add(0,tiposHistorial.get(pHist)); //el tipo de historial
				if(idioma.equalsIgnoreCase("CA")){
					aErrors.add(1,"NO EXISTEIX HISTORIAL REMOT");
				}else{
					aErrors.add(1,"NO EXISTE HISTORIAL REMOTO");
				}
				oInfoInfor.addError("ERDEM0330",aErrors);									
				// Each occurrence of a recognised code adds its own message, even if the code is
				// repeated.
				oListError.add(error);//se quita el error de la lista devuelta
			}else if(error.equals("IDENTIFICADOR_DE_HISTORIAL_ERRONEO")){//identificador
				ArrayList aErrors = new ArrayList();
				aErrors.add(0,tiposHistorial.get(pHist));
				if(idioma.equalsIgnoreCase("CA")){
					aErrors.add(1,"IDENTIFICADOR D'HISTORIAL ERRONI");
				}else{
					aErrors.add(1,"IDENTIFICADOR DE HISTORIAL ERRÓNEO");
				}
				oInfoError.addError("IRDEM0072",aErrors);							
				oListError.add(error);//se quita el error de la lista devuelta
			}else if(error.equals("INDICADOR_DE_HISTORIAL_ERRONEO")){//indicador
				ArrayList aErrors = new ArrayList();
				aErrors.add(0,tiposHistorial.get(pHist));
				if(idioma.equalsIgnoreCase("CA")){
					aErrors.add(1,"INDICADOR D'HISTORIAL ERRONI");
				}else{
					aErrors.add(1,"INDICADOR DE HISTORIAL ERRÓNEO");
				}
				oInfoError.addError("IRDEM0072",aErrors);												
				oListError.add(error);//se quita el error de la lista devuelta
			}else if(error.equals("PARAMETROS_DE_FECHAS_ERRONEOS")){//fechas
				ArrayList aErrors = new ArrayList();
				aErrors.add(0,tiposHistorial.get(pHist));
				if(idioma.equalsIgnoreCase("CA")){
					aErrors.add(1,"PAR\u00c0METRES DE DATES ERR\u00d2NIES");
				}else{
					aErrors.add(1,"PAR\u00c1METROS DE FECHAS ERR\u00d3NEOS");
				}
				oInfoError.addError("IRDEM0072",aErrors);							
				oListError.add(error);//se quita el error de la lista devuelta
			}
		}		
		
		//quitamos los errores ya tratados
		retorno.removeAll(oListError);
		
		return retorno;
	}
	
	/**
	 * Same contract and result keys as recuperarHistorialesRemoto, but messages use IRDEM0073.
	 * Module and process are always sent, whether or not the process is validated.
	 * psUbiHistorialDem is only logged.
	 */
	public HashMap recuperarHistorialesHistorico(InterfaceInfoProceso m_iip,
			InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem,
			InfoPfs pInfoPfs, String pHist, String pfini, String pffin, String psUbiHistorialDem){
		//resultado
		HashMap aHistoriales = new HashMap();
		ArrayList lHistoriales = new ArrayList();
		//objetos error
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
		
		if(myLog.isDebugEnabled()){
			myLog.debug("Recuperando historiales hist\u00f3rico ...");
		}
		
		//recuperamos el mapa de datos para el titulo del la tabla
		HashMap tiposHistorial = new HashMap();
		String idioma = m_isu.getIdioma().toUpperCase();
		if(idioma.equalsIgnoreCase("CA")){
			tiposHistorial.put("01","SITUACI\u00d3 ADMINISTRATIVA");
			tiposHistorial.put("02","RENOVACI\u00d3");
			tiposHistorial.put("03","SITUACI\u00d3 LABORAL");
			tiposHistorial.put("04","PER\u00cdODES ERO");
			tiposHistorial.put("05","TRASLLAT");
			tiposHistorial.put("07","SITUACI\u00d3 ADMINISTRATIVA ANUL\u00b7LADA");
			tiposHistorial.put("08","COL\u00b7LECTIUS ESPECIALS");
			tiposHistorial.put("09","PRESTACIONS");
		}else{
			tiposHistorial.put("01","SITUACI\u00d3N ADMINISTRATIVA");
			tiposHistorial.put("02","RENOVACI\u00d3N");
			tiposHistorial.put("03","SITUACI\u00d3N LABORAL");
			tiposHistorial.put("04","PER\u00cdODOS ERE");
			tiposHistorial.put("05","TRASLADO");
			tiposHistorial.put("07","SITUACI\u00d3N LABORAL ANULADA");
			tiposHistorial.put("08","COLECTIVOS ESPECIALES");
			tiposHistorial.put("09","PRESTACIONS");
		}
		
		try {
			if(myLog.isDebugEnabled()){
				myLog.debug("UBI HISTORIAL DEM: "+psUbiHistorialDem);
			}			
			
			
			if(UtilesReglas.conexionTuxedo()){
				// Read inside the try here, so a null pInfoPfs yields the general data error
				// rather than an exception.
				String lsTipDoc = (String)pInfoPfs.get("CAM_PFS_TIP_DOC");
				String lsLetDoc = (String)pInfoPfs.get("CAM_PFS_LET_DOC");
				String lsNumDoc = (String)pInfoPfs.get("CAM_PFS_NUM_DOC");
				
				if(myLog.isDebugEnabled()){
					myLog.debug("Hay conexi\u00f3n Tuxedo");
				}	
				
				InfoList infoListRes=ejbFachadaDem.consultarHistorialHistoricoRemoto(lsTipDoc, lsNumDoc, lsLetDoc, 
														pHist, pfini, pffin, m_isu,m_iip.getModulo(),m_iip.getProceso());
				
				
				ArrayList infoErrorTmp = (ArrayList)infoListRes.getErrores();									
				if(infoErrorTmp != null && !infoErrorTmp.isEmpty()){
					for(int i=0;i<infoErrorTmp.size();i++){
						String error = (String)infoErrorTmp.get(i);
						
						if(error.equals("NO_EXISTE_HISTORIAL_REMOTO")){  //No existe historial remoto
							ArrayList aErrors = new ArrayList();
							aErrors.add(0,tiposHistorial.get(pHist));
							if(idioma.equalsIgnoreCase("CA")){
								aErrors.add(1,"NO EXISTEIX HISTORIAL REMOT");
							}else{
								aErrors.add(1,"NO EXISTE HISTORIAL REMOTO");
							}
							//se informa como mensaje informativo
							oInfoInfor.addError("ERDEM0330",aErrors);							
						}else if(error.equals("IDENTIFICADOR_DE_HISTORIAL_ERRONEO")){//identificador
							ArrayList aErrors = new ArrayList();
							aErrors.add(0,tiposHistorial.get(pHist));
							if(idioma.equalsIgnoreCase("CA")){
								aErrors.add(1,"IDENTIFICADOR D'HISTORIAL ERRONI");
							}else{
								aErrors.add(1,"IDENTIFICADOR DE HISTORIAL ERRÓNEO");
							}
							oInfoError.addError("IRDEM0073",aErrors);							
						}else if(error.equals("INDICADOR_DE_HISTORIAL_ERRONEO")){//indicador
							ArrayList aErrors = new ArrayList();
							aErrors.add(0,tiposHistorial.get(pHist));
							if(idioma.equalsIgnoreCase("CA")){
								aErrors.add(1,"INDICADOR D'HISTORIAL ERRONI");
							}else{
								aErrors.add(1,"INDICADOR DE HISTORIAL ERRÓNEO");
							}
							oInfoError.addError("IRDEM0073",aErrors);							
						}else if(error.equals("PARAMETROS_DE_FECHAS_ERRONEOS")){//fechas
							ArrayList aErrors = new ArrayList();
							aErrors.add(0,tiposHistorial.get(pHist));
							if(idioma.equalsIgnoreCase("CA")){
								aErrors.add(1,"PAR\u00c0METRES DE DATES ERR\u00d2NIES");
							}else{
								aErrors.add(1,"PAR\u00c1METROS DE FECHAS ERR\u00d3NEOS");
							}
							oInfoError.addError("IRDEM0073",aErrors);							
						}else if(error.equals("DEMANDA_NO_EXISTE_EN_HISTORICO") ||
								 error.equals("NO_EXISTE_HISTORIAL_REMOTO")){ 
							//no se informa ningun error
						}else{//problemas generals de comunicacion
							ArrayList aErrors = new ArrayList();
							aErrors.add(0,tiposHistorial.get(pHist));
							if(idioma.equalsIgnoreCase("CA")){
								aErrors.add(1,"ERROR GENERAL DE COMUNICACIONS");
							}else{
								aErrors.add(1,"ERROR GENERAL DE COMUNICACIONES");
							}
							oInfoError.addError("IRDEM0073",aErrors);							
						}
					}
				}else{
					//se ha obtenido el historial remoto, lo a\u00f1adimos a la lista
					lHistoriales = (ArrayList)infoListRes.getLista();
				}						
			}else{
				if(myLog.isDebugEnabled()){
					myLog.debug("No hay conexi\u00f3n Tuxedo");
				}
			}
				
		} catch (Exception e) {
			myLog.error("recuperarHistorialesHistorico(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, String pHist, String pfini, String pffin, String psUbiHistorialDem). Excepci\u00f3n.\n"+
					" pInfoPfs:"+pInfoPfs+"\n pHist:"+pHist+"\n pfini:"+pfini+"\n pffin:"+pffin+"\n psUbiHistorialDem:"+psUbiHistorialDem,e);
			ArrayList aErrors = new ArrayList();
			aErrors.add(0,tiposHistorial.get(pHist));
			aErrors.add(1,"ERROR GENERAL DE DATOS");
			oInfoError.addError("IRDEM0073",aErrors);
		}
		
		//a\u00f1adimos los datos obtenidos al objeto HashMap
		aHistoriales.put("historiales",lHistoriales);
		aHistoriales.put("infoError",oInfoError);	
		aHistoriales.put("infoInfor",oInfoInfor);
		
		if(myLog.isDebugEnabled()){
			myLog.debug("infoError de historico de historial"+oInfoError);
		}	
		
		//devolvemos los datos recuperados
		return aHistoriales;	
	}
	
	/**
	 * Returns the earliest date found under pcampoFecha, starting from today. The result is
	 * therefore never later than today. A null or empty list, or one with only null dates, gives
	 * today. For example, entries from a year ago and from next month give the one from a year
	 * ago; only future entries give today. Every element must be a HashMap whose pcampoFecha value
	 * is a String, or the casts throw.
	 */
	private Fecha recuperarFechaMenor(ArrayList pHistoriales,String pcampoFecha)  throws FechaException{
		
		Fecha lreturn = null;
		Fecha lfechaMenor = new Fecha(Fecha.getFechaHoy());
		
		if(pHistoriales!=null){
			//recorremos todos los historiales para obtener la fecha menor
			for ( int i =0 ; i < pHistoriales.size() ; i++){
				HashMap hm = (HashMap)pHistoriales.get(i);
				Fecha lfechaInicio = new Fecha((String)hm.get(pcampoFecha));
				//Si la fecha de inicio es menor guardamos ese valor
				if(!lfechaInicio.esNulo()){
					// The candidate replaces the current minimum whenever comparaFechas against it
					// is positive.
					if(lfechaMenor.comparaFechas(lfechaInicio)>0){
						lfechaMenor=lfechaInicio;
					}				
				}
			}
		}
		
		lreturn=lfechaMenor;
		if(myLog.isDebugEnabled()){
			myLog.debug("Fecha menor historial"+lreturn);
		}
		return lreturn;
	}
	
	/**
	 * Returns the latest non-null date under pcampoFecha. Today is only the fallback when no
	 * non-null date exists. Unlike recuperarFechaMenor, the result can be earlier than today: a
	 * single entry from last year gives last year.
	 */
	private Fecha recuperarFechaMayor(ArrayList pHistoriales,String pcampoFecha)  throws FechaException{
		
		Fecha lreturn = null;
		Fecha lfechaMayor = new Fecha(Fecha.getFechaHoy());
		
		if(pHistoriales!=null){
			ArrayList aFechas = new ArrayList();
			//recorremos todos los historiales para obtener la fecha maxima
			for ( int i =0 ; i < pHistoriales.size() ; i++){
				HashMap hm = (HashMap)pHistoriales.get(i);
				Fecha lfecha = new Fecha((String)hm.get(pcampoFecha));
				//Si la fecha no es nula la guardamos
				if(!lfecha.esNulo()){
					aFechas.add(lfecha);
				}				
			}
			
			if(myLog.isDebugEnabled()){
				myLog.debug("aFechas: "+aFechas.toString());
			}
			
			// The first stored date is the starting point, so today never takes part in the
			// comparison once any date exists.
			if(!aFechas.isEmpty()){
				Iterator iteraFecha = aFechas.iterator();
				//partimos de la primera fecha
				lfechaMayor = (Fecha)iteraFecha.next();
				
				while(iteraFecha.hasNext()){
					Fecha lfechaBucle = (Fecha)iteraFecha.next();
					
					if(lfechaMayor.comparaFechas(lfechaBucle)<0){
						lfechaMayor=lfechaBucle;
					}
				}
			}
		}
		
		lreturn=lfechaMayor;
		if(myLog.isDebugEnabled()){
			myLog.debug("Fecha mayor historial"+lreturn);
		}
		return lreturn;
	}
}

package net.zalritra.dem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import local.datos.Entidades;

import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Clase para las llamadas del procesos DEM de Consulta Relación Oferta-Demanda
 * 
 * 
 */

public class SrvAuxiliarConsultaRelOfertaDemanda{
	Logger myLog = Logger.getLogger(this.getClass());
	/**
	 * Devuelve true si el campo sistema de la consulta es local o no está
	 * informado.
	 * @param mFiltro  Map , mapa con los campos del filtro
	 * @return boolean , true si es local
	 **/
	public boolean esConsultaLocal(Map mFiltro){
		// A missing filter counts as a local query.
		if (mFiltro == null) {
			return true;
		} else {
			Object sistemaConsulta = mFiltro.get("CAM_DEM_SIS_CON");
			// Only the exact value "EST" makes the query non-local. The literal-first equals also
			// treats an absent field as local.
			if("EST".equals(sistemaConsulta)){
				return false;
			}
			return true;
		}
	}

	/** 
	 * Devuelve si una demanda está inscrita en C.A.
	 * @param oInfoDem  InfoDem , objeto con informacion de la demanda
	 * @param oTV  InterfaceTV , objeto remoto
	 * @return boolean , true si esta inscrita en C.A.
	 **/
	public boolean esDemandaInscritaEnCA(InfoDem oInfoDem,InterfaceTV oTV) throws Exception {
		Object uag = oInfoDem.get("CAM_DEM_UAG_INS");	
		// Without an inscription UAG, the demand is taken as inscribed and no remote check is
		// made.
		if(uag==null)return true;
		else return UtilesDem.esDemandaInscritaEnCA(oInfoDem,oTV);
	}
  
	/**
	 * Devuelve si una demanda está cancelada.
	 * @param oInfoDem  InfoDem , objeto con informacion de la demanda
	 * @return boolean , true si esta cancelada
	 **/
	public boolean esDemandaCancelada(InfoDem oInfoDem){
	  String estadoDem = (String)oInfoDem.get("CAM_DEM_EST_DEM");
	  // Only the case-sensitive value "N" means cancelled. A null state gives false.
	  if(estadoDem != null && estadoDem.equals("N")){
	    return true;
	  }
	  return false;
	}

	/**
	 * Devuelve los mensajes de error devueltos por el servidor para la demanda.
	 * @param oInfoDem  InfoDem , objeto con informacion de la demanda
	 * @param ip InterfaceInfoProceso, interface donde se recogen los errores
	 **/
	public void addErroresPantallaDem(InfoDem oInfoDem,	InterfaceInfoProceso ip) {
		// A non-null demand must return a non-null error list. In this class NO_EXISTE maps to
		// ERDEM0081.
		if(oInfoDem==null || oInfoDem.getErrores().size()==0)return;
		Map mapaErrores = new HashMap();
		InfoError oInfoError = ip.getMapaMsgErrores();

		mapaErrores.put("NO_EXISTE","ERDEM0081");
		mapaErrores.put("EXISTE","ERDEM0080");
    
		// All three connection failures map to the same message code.
		mapaErrores.put("TUXEDO DESACTIVADO","ERDEM0208"); 
		mapaErrores.put("NO HAY CONEXION CON TUXEDO","ERDEM0208");
		mapaErrores.put("ERROR GENERAL REMOTO","ERDEM0208");
		mapaErrores.put("ERROR GENERAL DATOS","ERDEM0002");
		Iterator iterador = mapaErrores.keySet().iterator();
	
		while(iterador.hasNext()){
			Object clave=iterador.next();
			if(oInfoDem.getErrores().contains(clave)){
				oInfoError.addError((String) mapaErrores.get(clave));
			}					
		}
		
		// This fallback is skipped if InfoError already holds any error, including errors added by
		// earlier calls.
		if(oInfoDem.getErrores().size()>0 && oInfoError.size()==0) oInfoError.addError("ERDEM0002");
	}

	/**
	 * Devuelve los mensajes de error devueltos por el servidor para la persona física.
	 * @param oInfoPfs  InfoPfs , objeto con informacion de la persona física
	 * @param ip InterfaceInfoProceso, interface donde se recogen los errores
	 **/
	public void addErroresPantallaPfs(InfoPfs oInfoPfs, InterfaceInfoProceso ip){
	  if (oInfoPfs!=null && oInfoPfs.getErrores().size()!=0){
	    Map mapaErrores = new HashMap();
		InfoError oInfoError = ip.getMapaMsgErrores();

		mapaErrores.put("NO_EXISTE_PFS", "ERPFS0048");
		mapaErrores.put("EXISTE_PFS", "ERDEM0080");
        
		mapaErrores.put("TUXEDO DESACTIVADO", "ERDEM0208");
		mapaErrores.put("NO HAY CONEXION CON TUXEDO", "ERDEM0208");
		mapaErrores.put("ERROR GENERAL REMOTO", "ERDEM0208");
		// A general data error gives the same code as the fallback below.
		mapaErrores.put("ERROR GENERAL DATOS", "ERPFS0049");
		Iterator iterador = mapaErrores.keySet().iterator();

		while(iterador.hasNext()){
		  Object clave=iterador.next();
		  if(oInfoPfs.getErrores().contains(clave)){
			oInfoError.addError((String) mapaErrores.get(clave));
		  }					
		}
		if(oInfoPfs.getErrores().size()>0 && oInfoError.size()==0){
		  oInfoError.addError("ERPFS0049");
		}
	  }        
	}
  
	/**
	 * Devuelve el mensaje de error devueltos por el servidor para las relaciones.
	 * @param oInfoList  InfoList , objeto con informacion de las relaciones
	 * @param ip InterfaceInfoProceso, interface donde se recogen los errores
	 **/
	public void addErroresPantallaRel(InfoList oInfoList, InterfaceInfoProceso ip){
	  if (oInfoList!=null && oInfoList.getErrores()!=null){
		InfoError oInfoError = ip.getMapaMsgErrores();
		// The generic relations error is added only when nothing else is registered yet. Calling
		// this after the demand and person checks means their errors take precedence.
		if(oInfoList.getErrores().size()>0 && oInfoError.size()==0){
		  oInfoError.addError("ERDEM0270");
		}
	  }
	}

	/**
	 * Devuelve el mensaje de error devueltos por el servidor para las ofertas.
	 * @param oInfoList  InfoList , objeto con informacion de las ofertas
	 * @param ip InterfaceInfoProceso, interface donde se recogen los errores
	 **/
	public void addErroresPantallaOfe(InfoList oInfoList, InterfaceInfoProceso ip){
	  if (oInfoList!=null && oInfoList.getErrores()!=null){
	    InfoError oInfoError = ip.getMapaMsgErrores();
		// As with relations, the offers error is added only while InfoError is empty.
		if(oInfoList.getErrores().size()>0 && oInfoError.size()==0){
		  oInfoError.addError("ERDEM0271");
		}
	  }
	}
	
	
	/**
	 * Devuelve el identificador de la Entidad Gestora de un codigo de ETG
	 * @param codigo String, código de ETG
	 * @return String, Identificador de ETG	 
	 **/
	public String getIdEntidadGestora(String codigo) throws Exception {
		// A null code returns null without querying Entidades.
		if (codigo == null)
			return null;
		return (new Entidades()).obtenerIdEntidadGestora(codigo);
	}
	
	/**
	 * Devuelve el codigo de la Entidad Gestora de un identificador de ETG
	 * @param id String, identificador de ETG
	 * @return String, Código de ETG 
	 **/
	public String getCodigoEntidadGestora(String id) throws Exception {
		if (id == null)
			return null;
		return (new Entidades()).obtenerCodigoEntidadGestora(id);
	}

	/**
	 * Cambia el valor de IdETG por CodigoETG.
	 * @param lista List, Lista con los datos de una tabla .
	 * @param campos Object[], campos a traducir en cada fila.
	 * @return List, Lista con los identificadores traducidos a codigos.
	 **/
	public List cambiarIdPorCodigoETG(List lista, Object[] campos)
		throws Exception {
		// The maps are changed in place, and the same list is returned. Each field is translated
		// on its own. If a lookup or cast throws, that field keeps its old value and the error is
		// only logged. A field absent from a row ends up present with a null value.
		for (int i = 0; i < lista.size(); i++) {
			Map mapa = (Map) lista.get(i);
			for (int j = 0; j < campos.length; j++) {
			  try {
		    if(myLog.isDebugEnabled()) myLog.debug("Campo"+campos[j]);
		    if(myLog.isDebugEnabled()) myLog.debug("Valor antiguo"+mapa.get(campos[j]));
				mapa.put(campos[j],getCodigoEntidadGestora((String) mapa.get(campos[j])));
				if(myLog.isDebugEnabled()) myLog.debug("Valor antiguo"+mapa.get(campos[j]));
			  }
			  catch (Exception e) {
			  	myLog.error("cambiarIdPorCodigoETG(List lista, Object[] campos). Excepción."
						+ "\n mapa:" + mapa 
						+ "\n campos[j]:"+ campos[j], e
				);
			  }
			}			
		}
 		return lista;
	}

}

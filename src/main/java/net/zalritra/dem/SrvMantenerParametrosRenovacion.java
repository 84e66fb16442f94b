/*
 * Handles five actions on renewal parameters, chosen by the request key: list query, list update,
 * single update, insert and delete. Each handler reads the first data map of the process info,
 * picks the ambit or collective variant from tipoParametro, and calls a new ParametrosRenovacion.
 * It then replaces the request data with a response map holding the result and the routing keys
 * DEM / demmantparareno. The three single-record actions also turn error codes in the result into
 * screen messages. An exception that reaches realizaAccion is logged, adds ERDEM0002 and marks the
 * container transaction rollback-only.
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.paramRenov.ParametrosRenovacion;
import net.obj.InfoParRenAsoAmbRes;
import net.obj.InfoParRenCol;

import org.apache.log4j.Logger;

public class SrvMantenerParametrosRenovacion implements InterfaceAcciones{
	Logger myLog = Logger.getLogger(this.getClass());
	
	/**
	 * Carries the action key, the request data and the error map in, and is reused and returned as
	 * the response.
	 */
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	/**
	 * Used only to mark the transaction rollback-only when an action fails.
	 */
	SessionContext m_sc;
	/**
	 * Created once per instance and shared by the three single-record destination methods.
	 */
	SrvMantenerParametrosRenovacionAux m_utilesParaReno = null;
	
	public SrvMantenerParametrosRenovacion(InterfaceInfoProceso iip,InterfaceSesionUsuario isu,SessionContext sc){
		m_iip = iip;
		m_isu = isu;
		m_sc = sc;
		m_utilesParaReno = new SrvMantenerParametrosRenovacionAux();
	}
	
	public InterfaceInfoProceso realizaAccion(){
		try{
			// An unrecognised key matches no branch and returns m_iip unchanged; a null key throws
			// here and ends in the catch block.
			String sAccion = m_iip.getClave();
			
			if (sAccion.equals("CONSULTA_LISTA_PARA_RENO")){
				return procesarConsultaListaParaReno();
			}else if (sAccion.equals("MODIFICA_LISTA_PARA_RENO")){
				return procesarModificaListaParaReno();
			}else if (sAccion.equals("MODIFICA_PARA_RENO")){
				return procesarModificaParaReno();
			}else if (sAccion.equals("ALTA_PARA_RENO")){
				return procesarAltaParaReno();
			}else if (sAccion.equals("BORRADO_PARA_RENO")){
				return procesarBorradoParaReno();
			}						
		}catch(Exception e){
			myLog.error(e + "realizaAccion(). Excepción." 
					+ "\n m_iip.getClave():" + m_iip.getClave());
			if (m_iip != null){
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
			}
			// The ERDEM0002 message is added, and the transaction is also kept from committing any
			// writes made before the failure.
			m_sc.setRollbackOnly();
		}
		return m_iip;
	}
	
	private InterfaceInfoProceso procesarConsultaListaParaReno() throws Exception{
		// The request map is expected at index 0 with keys filtroParaReno and tipoParametro; a
		// missing tipoParametro is null and selects the ambit variant.
		Map  mDatosSolicitud = (Map)m_iip.getDatos(0);
		java.util.Map filtroParaReno = (java.util.Map)mDatosSolicitud.get("filtroParaReno");
		java.lang.String tipoParametro = (java.lang.String)mDatosSolicitud.get("tipoParametro");
				
		List listaParaReno = consultaListaParaReno(m_isu,filtroParaReno,tipoParametro);
		// Clearing first means the response map replaces the request data instead of being added
		// after it.
		m_iip.getDatos().clear();
		Map mDatosRespuesta = new HashMap();
		mDatosRespuesta.put("listaParaReno", listaParaReno);
		mDatosRespuesta = determinarDestinoConsultaListaParaReno(mDatosRespuesta);		
		m_iip.addDatos(mDatosRespuesta);
		return m_iip;
	}
	
	private InterfaceInfoProceso procesarModificaListaParaReno() throws Exception{
		Map  mDatosSolicitud = (Map)m_iip.getDatos(0);
		// The list returned by the update replaces the submitted one in the response.
		java.util.List listaParaReno = (java.util.List)mDatosSolicitud.get("listaParaReno");
		java.lang.String tipoParametro = (java.lang.String)mDatosSolicitud.get("tipoParametro");
		
		listaParaReno = modificaListaParaReno(m_isu,listaParaReno,tipoParametro);
		m_iip.getDatos().clear();
		Map mDatosRespuesta = new HashMap();
		mDatosRespuesta.put("listaParaReno", listaParaReno);
		mDatosRespuesta = determinarDestinoModificaListaParaReno(mDatosRespuesta);	
		m_iip.addDatos(mDatosRespuesta);
		return m_iip;
	}
	
	/* 
	 *  Procesa la modificación de datos de parámetros de renovación.
	 */
	private InterfaceInfoProceso procesarModificaParaReno() throws Exception{
		Map  mDatosSolicitud = (Map)m_iip.getDatos(0);
		// The value must be a HashMap; any other Map type throws ClassCastException, which
		// realizaAccion turns into ERDEM0002 and a rollback.
		HashMap infoParaReno = (HashMap)mDatosSolicitud.get("infoParaReno");
		java.lang.String tipoParametro = (java.lang.String)mDatosSolicitud.get("tipoParametro");
		 
		infoParaReno = modificaParaReno(m_isu,infoParaReno,tipoParametro);
		m_iip.getDatos().clear();
		Map mDatosRespuesta = new HashMap();
		mDatosRespuesta.put("infoParaReno", infoParaReno);
		// m_iip is passed so that error codes found in the updated record are added to its error
		// map.
		mDatosRespuesta = determinarDestinoModificaParaReno(m_iip,mDatosRespuesta);
		m_iip.addDatos(mDatosRespuesta);
		return m_iip;
	}
	
	/* 
	 *  Procesa el alta de datos de parámetros de renovación.
	 */
	private InterfaceInfoProceso procesarAltaParaReno() throws Exception{
		Map  mDatosSolicitud = (Map)m_iip.getDatos(0);
		HashMap infoParaReno = (HashMap)mDatosSolicitud.get("infoParaReno");
		java.lang.String tipoParametro = (java.lang.String)mDatosSolicitud.get("tipoParametro");
		 
		// altaParaReno catches its own failures, so this can return null with ERDEM0019 added, and
		// no rollback is requested.
		infoParaReno = altaParaReno(m_isu,infoParaReno,tipoParametro);
		m_iip.getDatos().clear();
		Map mDatosRespuesta = new HashMap();
		mDatosRespuesta.put("infoParaReno", infoParaReno);
		mDatosRespuesta = determinarDestinoAltaParaReno(m_iip,mDatosRespuesta);
		m_iip.addDatos(mDatosRespuesta);
		return m_iip;
	}
	
	/* 
	 *  Procesa el borrado de datos de parámetros de renovación.
	 */
	private InterfaceInfoProceso procesarBorradoParaReno() throws Exception{
		Map  mDatosSolicitud = (Map)m_iip.getDatos(0);
		HashMap infoParaReno = (HashMap)mDatosSolicitud.get("infoParaReno");
		java.lang.String tipoParametro = (java.lang.String)mDatosSolicitud.get("tipoParametro");
		 
		infoParaReno = borradoParaReno(m_isu,infoParaReno,tipoParametro);
		m_iip.getDatos().clear();
		Map mDatosRespuesta = new HashMap();
		mDatosRespuesta.put("infoParaReno", infoParaReno);
		mDatosRespuesta = determinarDestinoBorradoParaReno(m_iip,mDatosRespuesta);
		m_iip.addDatos(mDatosRespuesta);
		return m_iip;
	}
	
	private List consultaListaParaReno(InterfaceSesionUsuario isu,java.util.Map mFiltro,java.lang.String tipoParametro) throws Exception{
		List listaParaReno = null;
		ParametrosRenovacion parametroRenovacion = new ParametrosRenovacion();
		// Only null or "A" selects the ambit query; any other value, for example "C" or an empty
		// string, selects the collective one.
		if (tipoParametro == null || tipoParametro.equals("A")){
			listaParaReno = parametroRenovacion.consultaListaParRenoAmbi(mFiltro,isu);
		}else{
			listaParaReno = parametroRenovacion.consultaListaParRenoCole(mFiltro,isu);
		}
		return listaParaReno;
	}
	
	private List modificaListaParaReno(InterfaceSesionUsuario isu,List lista,java.lang.String tipoParametro) throws Exception{
		List listaParaReno = null;
		ParametrosRenovacion parametroRenovacion = new ParametrosRenovacion();
		// Same variant rule as the query: null or "A" for ambit, anything else for collective.
		if (tipoParametro == null || tipoParametro.equals("A")){			
			listaParaReno = parametroRenovacion.modificaListaParaRenoAmb(lista,null,isu);
		}else{
			listaParaReno = parametroRenovacion.modificaListaParaRenoCol(lista,null,isu);		
		}
		return listaParaReno;
	}
	
	private HashMap modificaParaReno(InterfaceSesionUsuario isu,HashMap mapaNue,java.lang.String tipoParametro) throws Exception{
		HashMap infoParaReno = null;
		ParametrosRenovacion parametroRenovacion = new ParametrosRenovacion();
		if (tipoParametro == null || tipoParametro.equals("A")){
			// The untyped request map is copied into the typed parameter object by putAll, and the
			// result is cast back to HashMap.
			InfoParRenAsoAmbRes oInfoParRenAsoAmbRes = new InfoParRenAsoAmbRes();
			oInfoParRenAsoAmbRes.putAll(mapaNue);
			infoParaReno = (HashMap)parametroRenovacion.modificaParaRenoAmb(oInfoParRenAsoAmbRes,isu);
		}else{
			InfoParRenCol oInfoParRenCol = new InfoParRenCol();
			oInfoParRenCol.putAll(mapaNue);
			infoParaReno = (HashMap)parametroRenovacion.modificaParaRenoCol(oInfoParRenCol,isu);
		}
		return infoParaReno;
	}
	
	private HashMap altaParaReno(InterfaceSesionUsuario isu,HashMap mapa,java.lang.String tipoParametro) throws Exception{
		HashMap infoParaReno = null;
		ParametrosRenovacion parametroRenovacion = new ParametrosRenovacion();
		try{
			if (tipoParametro == null || tipoParametro.equals("A")){
				InfoParRenAsoAmbRes oInfoParRenAsoAmbRes = new InfoParRenAsoAmbRes();
				oInfoParRenAsoAmbRes.putAll(mapa);
				infoParaReno = (HashMap)parametroRenovacion.altaParaRenoAmb(oInfoParRenAsoAmbRes,isu);
			}else{
				InfoParRenCol oInfoParRenCol = new InfoParRenCol();
				oInfoParRenCol.putAll(mapa);
				infoParaReno = (HashMap)parametroRenovacion.altaParaRenoCol(oInfoParRenCol,isu);
			}		
		}catch (Exception e) {			
			myLog.error(e + "altaParaReno(InterfaceSesionUsuario isu, HashMap mapa, String tipoParametro). Excepción."
						+ "\n mapa:" + mapa
						+ "\n tipoParametro:" + tipoParametro);
			m_iip.getMapaMsgErrores().addError("ERDEM0019");		
		}		
		return infoParaReno;
	}
	
	private HashMap borradoParaReno(InterfaceSesionUsuario isu,HashMap mapa,java.lang.String tipoParametro) throws Exception{
		HashMap infoParaReno = mapa;
		ParametrosRenovacion parametroRenovacion = new ParametrosRenovacion();
		// The ambit/collective choice follows the same rule as the other actions, and both
		// branches replace the initial value with the delete result.
		if (tipoParametro == null || tipoParametro.equals("A")){
			InfoParRenAsoAmbRes oInfoParRenAsoAmbRes = new InfoParRenAsoAmbRes();
			oInfoParRenAsoAmbRes.putAll(mapa);
			infoParaReno = (HashMap)parametroRenovacion.borrarParaRenoAmb(oInfoParRenAsoAmbRes,isu);
		}else{
			InfoParRenCol oInfoParRenCol = new InfoParRenCol();
			oInfoParRenCol.putAll(mapa);
			infoParaReno = (HashMap)parametroRenovacion.borrarParaRenoCol(oInfoParRenCol,isu);
		}
		return infoParaReno;
	}
	
	/**
	 * All five destination methods send the response to module DEM, action demmantparareno; only
	 * the single-record ones add screen errors first.
	 */
	private Map determinarDestinoConsultaListaParaReno(Map mapa){
		mapa.put("moduloDest","DEM");
		mapa.put("accionDest","demmantparareno");
		return mapa;
	}
	private Map determinarDestinoModificaListaParaReno(Map mapa){
		mapa.put("moduloDest","DEM");
		mapa.put("accionDest","demmantparareno");
		return mapa;
	}
	private Map determinarDestinoModificaParaReno(InterfaceInfoProceso iip,Map mapa){
		HashMap infoParaReno = (HashMap)mapa.get("infoParaReno");
		// Screen errors are added before the routing keys, and a null record adds none.
		m_utilesParaReno.addErroresPantalla(infoParaReno,iip);
		mapa.put("moduloDest","DEM");
		mapa.put("accionDest","demmantparareno");
		return mapa;
	}
	private Map determinarDestinoAltaParaReno(InterfaceInfoProceso iip,Map mapa){
		HashMap infoParaReno = (HashMap)mapa.get("infoParaReno");
		m_utilesParaReno.addErroresPantalla(infoParaReno,iip);		
		mapa.put("moduloDest","DEM");
		mapa.put("accionDest","demmantparareno");
		return mapa;
	}
	private Map determinarDestinoBorradoParaReno(InterfaceInfoProceso iip,Map mapa){
		HashMap infoParaReno = (HashMap)mapa.get("infoParaReno");
		m_utilesParaReno.addErroresPantalla(infoParaReno,iip);
		mapa.put("moduloDest","DEM");
		mapa.put("accionDest","demmantparareno");
		return mapa;
	}
}

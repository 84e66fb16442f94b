/*
 * Serves the screen of a job seeker's cancelled itineraries. realizaAccion sends only the
 * "CONSULTA" key to procesarConsulta, which reads the document fields from the first data map,
 * loads personal data through ConsultasPfs, then runs the rule object that ItinerarisDemFactory
 * builds around a demand facade EJB. On success the process object's data is replaced by the
 * applicant map, with a composed full name, and a map holding the cancelled itinerary maps under
 * "AGR_ITD_ANU". Failures become message codes in m_iip's maps instead of exceptions, and the
 * facade is handed to UtilsServidor.removeEJB in a finally block.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoItinAnulat;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.itineraris.ConsultaHistorialItinDemAnulats;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisDemFactory;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.SicasException;

import org.apache.log4j.Logger;

/**
 * Servidor para la pantalla de histórico de Itinerarios de demanda anulados
 */

public class SrvHistorialItinDemAnulats {
	Logger myLog = Logger.getLogger(this.getClass());
	
	protected InterfaceInfoProceso m_iip;
	protected InterfaceSesionUsuario m_isu;
	protected SessionContext m_sc;
	
	public SrvHistorialItinDemAnulats(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc){
		m_iip=_iip;
		m_isu=_isu;
		m_sc=_sc;
	}
	
	public Logger getMyLog() {
		return myLog;
	}
	public void setMyLog(Logger myLog) {
		this.myLog = myLog;
	}
	public InterfaceInfoProceso getM_iip() {
		return m_iip;
	}
	public void setM_iip(InterfaceInfoProceso m_iip) {
		this.m_iip = m_iip;
	}
	public InterfaceSesionUsuario getM_isu() {
		return m_isu;
	}
	public void setM_isu(InterfaceSesionUsuario m_isu) {
		this.m_isu = m_isu;
	}
	public SessionContext getM_sc() {
		return m_sc;
	}
	public void setM_sc(SessionContext m_sc) {
		this.m_sc = m_sc;
	}
	
	/**
	 * Realiza acciones Enruta las diferentes acciones realizadas por la
	 * aplicación. Actualmente solo se atiende la consulta.
	 * 
	 * @return InterfaceInfoProceso.
	 */
	
	public InterfaceInfoProceso realizaAccion() {
		try {
			String proceso=m_iip.getProceso();
//			Accion que nos llega del cliente
			String accion = m_iip.getClave();
			
			if (myLog.isDebugEnabled())
				myLog.debug("SrvItinerarisDemanda Entrada en realizaAccion con proceso y accion= " + proceso + accion);
			
			// Si la acción es una consulta
			if (accion.equals("CONSULTA")) { 
				return procesarConsulta();
			} 
	
		} catch (Exception e) {
			// A null key throws at accion.equals and lands here, as does any failure in
			// procesarConsulta; a key other than "CONSULTA" skips both and returns m_iip
			// unchanged.
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():"+ m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}
	
	/**
	 * Procesa la consulta
	 * 
	 * @return InterfaceInfoProceso.
	 *
	 * @throws DatosException
	 * @throws SicasException
	 */
	protected InterfaceInfoProceso procesarConsulta() throws DatosException, SicasException {
		
		if (myLog.isDebugEnabled()) myLog.debug("procesarConsulta");
		
		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);		
		
		List<InfoItinAnulat> lstItinDema = null;
		InfoDem infoDem = null;
		Map<String, Object> info = new HashMap<String, Object>();		
		Map<String, Object> clone = new HashMap<String, Object>();			
		ConsultaHistorialItinDemAnulats bo = null;
		EJBFachadaDemanda ejbFachadaDem = null;
		
		try {

			
			/* DOCUMENTO DEL DEMANDANTE */
			String tipDoc = (String) hDatosPantalla.get("CAM_PFS_TIP_DOC");
			String numDoc = (String) hDatosPantalla.get("CAM_PFS_NUM_DOC");
			String letDoc = (String) hDatosPantalla.get("CAM_PFS_LET_DOC");		
			InfoPfs infoPfs = new InfoPfs();
			infoPfs.put("CAM_PFS_TIP_DOC", tipDoc);
			infoPfs.put("CAM_PFS_NUM_DOC", numDoc);
			infoPfs.put("CAM_PFS_LET_DOC", letDoc);

			/* VARIABLES PARA INICIALIZAR LA PFS */
			
			ConsultasPfs consPfs = new ConsultasPfs();
			try {
				//.../ Consulta a los datos personales de la pfs
                					
				infoPfs = consPfs.consultaDatosPersonalesPfs(m_iip, m_isu, infoPfs); 

				// Any entry in the shared error map, including one already present before this
				// call, stops the query before the facade EJB is obtained; the finally block still
				// runs with a null facade.
				if(!m_iip.getMapaMsgErrores().isEmpty()){
					return m_iip; 
				} 
			} catch (Exception e) {
				// The wrapped DatosException keeps the original stack trace and is caught by the
				// outer catch, which turns it into the CAM_ERR / ERDEM0002 message.
				DatosException de= new DatosException("ERROR GENERAL DATOS");
	    		de.setStackTrace(e.getStackTrace());
	    		throw de;			
			}
			
			// Obtenemos un stateless para ejecutar las consultas
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			
			// Ejecutamos la consulta
			bo = ItinerarisDemFactory.getConsultaHistorialItinDemAnulats(
																		hDatosPantalla, 
																		ejbFachadaDem, 
																		m_isu,
																		m_iip.getModulo(), 
																		m_iip.getProceso(),					
																		m_iip.getMapaMsgErrores(), 
																		m_iip.getMapaMsgAdvertencias(), 
																		m_iip.getMapaMsgInformativos());
			
			
			// The error, warning and informative maps were handed to the factory, so the rule
			// object works on the same maps that m_iip returns; when it returns false, m_iip keeps
			// the screen data it arrived with.
			boolean salida = bo.realizaAccion();			
			
			// Si no se ha generado ningún error durante el proceso, ponemos los datos de la pantalla
			// en el resultado
			if (salida) {
				
				// Clearing first makes the two maps added below the whole response: the applicant
				// map first, then the list map.
				m_iip.getDatos().clear();
				
				infoDem = bo.getInfoDem();				
				
				//datos personales de la pfs tools 
				infoDem.putAll(infoPfs);
				
				//.../ pongo el nombre completo de la persona, lo saco del infoPfs
				String nombre = (String)infoDem.get("CAM_PFS_NOM")+" "+(String)infoDem.get("CAM_PFS_APE_1");
				// The second surname is optional; with NOM "A", APE_1 "B" and APE_2 "C" the name
				// is "A B C", without APE_2 it is "A B".
				if(infoDem.get("CAM_PFS_APE_2") != null){
					nombre+=" "+(String)infoDem.get("CAM_PFS_APE_2");
				}
				infoDem.put("CAM_NOM_COMPLETO", nombre);
				
				m_iip.addDatos(infoDem);
					
				lstItinDema = bo.getItinerarisDemandaAnulats();
				
				List<Map<String, Object>> lista = new ArrayList<Map<String, Object>>();
				// A null itinerary list gives an empty group; otherwise each element contributes
				// its own info map, in list order.
				for (int i = 0; (lstItinDema != null) && (i < lstItinDema.size()); i++) {
					info = DeepClone.clone(clone);
					info =  (Map<String, Object>) lstItinDema.get(i).getInfo();
					lista.add(info);
				}
				// A fresh map replaces the screen input, so the second response map carries only
				// the AGR_ITD_ANU group.
				hDatosPantalla = new HashMap<>();
			    hDatosPantalla.put("AGR_ITD_ANU", lista);
				
				// lista is never null here, so only an empty result adds ARADM0001 under CAM_ERR,
				// and the empty group is still returned.
				if ((lista != null) && (lista.size() == 0))
					m_iip.getMapaMsgErrores().addError("CAM_ERR", "ARADM0001");

				m_iip.addDatos(hDatosPantalla);
			}
		} catch (Exception e) {
			// Unlike realizaAccion, errors here are added with the CAM_ERR key.
			myLog.error("procesarConsulta(). Excepción(1).\n m_iip.getDatos(0):"+ m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
		} finally {
			bo = null;
			// The facade is null when the failure or early return happened before FactoriaDemanda
			// was called.
			UtilsServidor.removeEJB(ejbFachadaDem, myLog);
		}
		
		return m_iip;
	}

}

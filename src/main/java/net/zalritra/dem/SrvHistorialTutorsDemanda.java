/*
 * Serves the screen listing the tutors assigned to an applicant's demand. realizaAccion passes
 * "CONSULTA" to procesarConsulta, which reads the document and date range from the first data map,
 * clears the data, loads personal data, asks UtilesServidorDem for the history of type "17"
 * between those dates, then loads the basic demand record through the facade EJB. The response is
 * the applicant map with a composed full name followed by a map holding the "AGR_HIS_TUT" list.
 * Failures become message codes in m_iip's maps, and the facade is released in a finally block.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.SicasException;

import org.apache.log4j.Logger;

/**
 * Servidor para la pantalla de histórico de Tutores asignados a las Demandas
 */
public class SrvHistorialTutorsDemanda{
	Logger myLog = Logger.getLogger(this.getClass());
	
	protected InterfaceInfoProceso m_iip;
	protected InterfaceSesionUsuario m_isu;
	protected SessionContext m_sc;
	
	public SrvHistorialTutorsDemanda(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc){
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
				myLog.debug("SrvHistorialTutorsDemanda Entrada en realizaAccion con proceso y accion= " + proceso + accion);
			
			// Si la acción es una consulta
			if (accion.equals("CONSULTA")) { 
				return procesarConsulta();
			} 
	
		} catch (Exception e) {
			// A null key throws at accion.equals and lands here; a key other than "CONSULTA"
			// returns m_iip unchanged.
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
	private InterfaceInfoProceso procesarConsulta() throws DatosException, SicasException {
		
		if (myLog.isDebugEnabled()) myLog.debug("procesarConsulta");
		
		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);		
		
		InfoDem infoDem = null;
		EJBFachadaDemanda ejbFachadaDem = null;

		try {
			// Obtained before anything else, so the finally block releases it even on the early
			// return after the personal-data lookup.
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

			String sTipDoc = (String) hDatosPantalla.get("CAM_PFS_TIP_DOC");
			String sNumDoc = (String) hDatosPantalla.get("CAM_PFS_NUM_DOC");
			String sLetDoc = (String) hDatosPantalla.get("CAM_PFS_LET_DOC");
			Fecha lfini = new Fecha((String)hDatosPantalla.get("CAM_DEM_HIS_TUT_CRI_INI"));
			Fecha lffin = new Fecha((String)hDatosPantalla.get("CAM_DEM_HIS_TUT_CRI_FIN"));
			// Selects which histories consultarHistorialesDemIden builds; only key "17" is flagged
			// "S".
			HashMap aTipoHist= new HashMap();

			aTipoHist.put("17","S");


			// Cleared before any lookup, so an early return or later failure sends back messages
			// but no screen data.
			m_iip.getDatos().clear();

			InfoPfs infoPfs = new InfoPfs();
			infoPfs.put("CAM_PFS_TIP_DOC", sTipDoc);
			infoPfs.put("CAM_PFS_NUM_DOC", sNumDoc);
			infoPfs.put("CAM_PFS_LET_DOC", sLetDoc);
			ConsultasPfs consPfs = new ConsultasPfs();

			/* CONSULTA LOS DATOS PERSONALES */
			InfoError oInfoError=m_iip.getMapaMsgErrores();
			try {

				//.../ consulta a los datos personales
				infoPfs = consPfs.consultaDatosPersonalesPfs(m_iip, m_isu, infoPfs);
				// Any error in the shared map, including one present before this call, ends the
				// query here with the data already cleared.
				if(!oInfoError.isEmpty()){
					return m_iip;
				}
			} catch (Exception e) {
				DatosException de= new DatosException("ERROR GENERAL DATOS");
				de.setStackTrace(e.getStackTrace());
				// Caught by the outer catch, which adds ERDEM0002 under CAM_ERR.
				throw de;			
			}

			UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();

			//.../ obtenemos el historial solicitado
			HashMap hResult = oUtilesServidorDem.consultarHistorialesDemIden(m_iip, m_isu, m_sc,
					sTipDoc, sNumDoc, sLetDoc, aTipoHist, lfini, lffin);

			// The history query reports its errors in its own map, merged here into the process
			// errors without stopping the flow.
			InfoError oInfoErrorCons=(InfoError)hResult.get("infoError");						
			oInfoError.putAll(oInfoErrorCons);

			//historiales
			TreeMap lHistoriales=null;
			// The result maps each history group name to its list; this screen reads only
			// AGR_HIS_TUT.
			lHistoriales=(TreeMap)hResult.get("historiales");	


			/*  CONSULTAMOS LOS DATOS DEL DEMANDANTE */
			infoDem = ejbFachadaDem.consultarDemBasica(sTipDoc, sNumDoc, sLetDoc, m_isu, m_iip.getModulo() , m_iip.getProceso());			


			// The demand record's errors are copied to the messages, then the exception sends
			// control to the outer catch, which adds ERDEM0002 as well.
			if (infoDem.getErrores() != null && !infoDem.getErrores().isEmpty()){
				m_iip.getMapaMsgErrores().addError(infoDem.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}

			/*AÑADIMOS EL FINAL EL RESTO DE DATOS DEL DEMANDANTE  */

			//datos personales de la pfs tools 
			infoDem.putAll(infoPfs);

			//.../ pongo el nombre completo de la persona, lo saco del infoPfs
			String nombre = (String)infoDem.get("CAM_PFS_NOM")+" "+(String)infoDem.get("CAM_PFS_APE_1");
			// With NOM "A", APE_1 "B" and APE_2 "C" the name is "A B C"; without APE_2 it is "A
			// B".
			if(infoDem.get("CAM_PFS_APE_2") != null){
				nombre+=" "+(String)infoDem.get("CAM_PFS_APE_2");
			}
			infoDem.put("CAM_NOM_COMPLETO", nombre);

			m_iip.addDatos(infoDem);			


			ArrayList lista = (ArrayList) lHistoriales.get("AGR_HIS_TUT");

			hDatosPantalla = new HashMap<>();
			hDatosPantalla.put("AGR_HIS_TUT", lista);

			// Only an empty list adds ARADM0001 under CAM_ERR; a null list is returned without
			// that message.
			if ((lista != null) && (lista.size() == 0))
				m_iip.getMapaMsgErrores().addError("CAM_ERR", "ARADM0001");

			m_iip.addDatos(hDatosPantalla);

		} catch (Exception e) {
			myLog.error("procesarConsulta(). Excepción(1).\n m_iip.getDatos(0):"+ m_iip.getDatos(0));
			// Exceptions end the query with whatever data was added before them, plus this
			// message.
			m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
		} finally {

			// The facade may be null if FactoriaDemanda failed.
			UtilsServidor.removeEJB(ejbFachadaDem, myLog);
		}

		return m_iip;
	}

}

/*
 * Serves two request keys: CONSULTA_CITA looks up a person, checks their demand and lists
 * appointments in a date range, while EMETRE_COMUNICAT_FITXA_FSE is handed to SrvInformeFitxaFSE
 * with the same process and session objects. The consultation reads the screen map at index 0 of
 * m_iip's data, writes its results back into it, and reports failures as error codes in m_iip.
 * Both façade EJBs are obtained at the start and released in a finally block.
 */
package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoAgrupacionPFS;
import net.obj.InfoDem;
import net.obj.InfoPfs;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.SicasException;

import org.apache.log4j.Logger;

/**
 * Servidor de consulta de las citas de la demanda de una persona física.
 */

public class SrvConsultaCitas implements InterfaceAcciones {
	Logger myLog = Logger.getLogger(this.getClass());
	
	InterfaceInfoProceso				m_iip = null;
	InterfaceSesionUsuario				m_isu = null;
	SessionContext                      m_sc  = null;      

	
	public SrvConsultaCitas(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu) {
		m_iip = _iip;
		m_isu = _isu;
	}
	
	/**
	 * Unknown keys and exceptions both return null, unlike the consultation itself, which always
	 * returns m_iip.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			String accion = m_iip.getClave();
			if (accion.equals("CONSULTA_CITA")) {
				return procesarConsulta();
				
			} else if (accion.equals("EMETRE_COMUNICAT_FITXA_FSE")) {
				return procesarEmetreComunicat();
				
			} else {
				return null;
			}
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepci\u00f3n.\n m_iip.getClave():" + m_iip.getClave());
		}
		return null;
	}
	
	
	private InterfaceInfoProceso procesarEmetreComunicat() {
		return new SrvInformeFitxaFSE(m_iip, m_isu, m_sc).realizaAccion();
	}
	
	/**
	 * Consulta la persona física indicada en el InfoPfs de pantalla, comprueba que su demanda
	 * exista y no esté trasladada ni historizada, y obtiene el listado de citas en el rango
	 * de fechas indicado.
	 * @return InterfaceInfoProceso con los datos de la consulta o los errores producidos.
	 */
	private InterfaceInfoProceso procesarConsulta() {
		
		boolean hayError = false;
		
		InfoDem iDem = null;
		InfoPfs oInfoPfsDatos = new InfoPfs();
		
		InfoAgrupacionPFS infoAgr = null;
		EJBFachadaPersonaFisica ejbFachadaPfs = null;
		EJBFachadaDemanda ejbFachadaDem = null;
		
		try {
			ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			List llistatCites = null;
			
			// hDatos is the map already held by m_iip, so the later puts into it change the
			// returned data directly.
			HashMap hDatos = (HashMap) m_iip.getDatos().get(0);
			InfoPfs infoPfs = (InfoPfs) hDatos.get("infoPfs");
			
			//Recuperamos los parametros y hacemos la consulta en personas.
			ConsultasPfs cons = new ConsultasPfs();
			
			oInfoPfsDatos = cons.consultaPfs(m_iip, m_isu, infoPfs);
			
			// Returns early if the person lookup recorded any error; the finally block still
			// releases both EJBs.
			if (!m_iip.getMapaMsgErrores().isEmpty()) {
				return m_iip;
			}
			
			// A confidential person stops the query with a screen error that UtilsServidor builds
			// from the person's getProcedencia value.
			if (oInfoPfsDatos.getConfidencialidad()) {
				myLog.warn("S'ha detectat una consulta de PF protegida a Gestió Cites de Gestor");
				m_iip.getMapaMsgErrores().addError(UtilsServidor.getErrorPantalla("PFS_VVG_NO_VISIBLE", m_iip, oInfoPfsDatos.getProcedencia()));
				
				return m_iip;
			}
			
			String per_cod = null;
			if ((oInfoPfsDatos != null) && (oInfoPfsDatos.containsKey("CAM_PFS_COD"))) {
				per_cod = (String) oInfoPfsDatos.get("CAM_PFS_COD");
				iDem = ejbFachadaDem.consultarDemBasica(per_cod, m_isu, true, null, null);
			} else {
				if (!hayError) {
					myLog.warn("oInfoPFS a null. DEM No existe");
					m_iip.getMapaMsgErrores().addError("ERDEM0081");
					hayError = true;
				}
			}
			
			// Worked case: when the person has no CAM_PFS_COD, iDem stays null and hayError is
			// already true, so the else-if below does not add ERDEM0081 a second time. States T
			// and H are compared ignoring case, and a null state throws and ends in the generic
			// catch as ERDEM0002.
			if ((iDem != null) && iDem.getExiste()) {
				if (((String) iDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("T")){
					myLog.warn("Demanda trasladada");
					m_iip.getMapaMsgErrores().addError("ERDEM0316");
					hayError = true;
				
				} else if (((String) iDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("H")){
					myLog.warn("Demanda historizada");
					m_iip.getMapaMsgErrores().addError("ERDEM0275");
					hayError = true;
				}
			} 
			else if (!hayError) {
				myLog.warn("iDem a null. DEM No existe");
				m_iip.getMapaMsgErrores().addError("ERDEM0081");
				hayError = true;
			}
			
			// On success the list is stored in the screen InfoPfs under TAULA_LLISTA_CITES and is
			// also appended to m_iip's data as its own entry; per_cod is non-null here because a
			// missing code sets hayError.
			if (!hayError) {
				String fIniRang = (String) infoPfs.get("CAM_DEM_FEC_INI_RAN");
				String fFiRang = (String) infoPfs.get("CAM_DEM_FEC_FIN_RAN");
				String accioAFer = (String) infoPfs.get("CAM_DIR_ACC_ENT");
				llistatCites = ejbFachadaDem.getConsultaCites(per_cod, fIniRang, fFiRang, accioAFer, m_isu);
				
				infoPfs.put("TAULA_LLISTA_CITES", llistatCites);
				m_iip.addDatos(llistatCites);
				hDatos.put("infoDem", iDem);
			}
			else {
				// On error the demand, which may be null, is stored and hDatos is added to m_iip's
				// data again.
				hDatos.put("infoDem", iDem);
				m_iip.addDatos(hDatos);
			}
		} catch (SicasException se) {
			myLog.error(se + "SrvIndocFSE.procesarConsulta(). Excepci\u00f3n(1)."
					+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
		} catch (DatosException de) {
			myLog.error(de + "SrvIndocFSE.procesarConsulta(). Excepci\u00f3n(1)."
					+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
		} catch (RemoteException re) {
			myLog.error(re + "SrvIndocFSE.procesarConsulta(). Excepci\u00f3n(1)."
					+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
		} catch (Exception re) {
			myLog.error(re + "SrvIndocFSE.procesarConsulta(). Excepci\u00f3n(1)."
					+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
		} finally {
			// Called for both references whatever the outcome, including when they are still null
			// because acquisition failed.
			UtilsServidor.removeEJB(ejbFachadaPfs, myLog);
			UtilsServidor.removeEJB(ejbFachadaDem, myLog);
		}
		
		return m_iip;
	}
	
}

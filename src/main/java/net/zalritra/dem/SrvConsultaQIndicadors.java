package net.zalritra.dem;

import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfacePersonaFisica;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Acciones sobre la solicitud del proceso de cobol de PFS
 *  1) Hacer la consulta de Q-indicadors.    
 *
 */
public class SrvConsultaQIndicadors  implements InterfaceAcciones,
		InterfacePersonaFisica {
	Logger myLog = Logger.getLogger(this.getClass());

	/** Datos del proceso. */
	InterfaceInfoProceso m_iip;
	/** Datos del usuario. */
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;

	public SrvConsultaQIndicadors(InterfaceInfoProceso _iip,
			InterfaceSesionUsuario _isu, SessionContext _sc) {
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
	}

	public InterfaceInfoProceso realizaAccion() {
		try {
			if (myLog.isDebugEnabled()) {
				myLog
						.debug("Llego a servidor de Consulta Q Indicadors");
			}

			String proceso = m_iip.getProceso();
			String accion = m_iip.getClave();
			if (myLog.isDebugEnabled()) {
				myLog.debug("Proceso actual: " + proceso);
			}
			// Only the "CONSULTA" key is handled; any other key returns m_iip unchanged.
			if (accion.equals("CONSULTA")) {
				return procesarConsulta();
			}
		} catch (Exception e) {
			// Exceptions are only logged here and no error code is added.
			myLog.error(e.getMessage());
			myLog
					.error("realizaAccion(). Excepción.\n m_iip.getProceso():"
							+ m_iip.getProceso());
		}

		return m_iip;
	}

	/**
	 * invocará a la consulta de si tiene qIndicadors y rellenará los datos del
	 * formulario.
	 * 
	 * @return InterfaceInfoProceso
	 */
	private InterfaceInfoProceso procesarConsulta() {
		if (myLog.isDebugEnabled()) {
			myLog.debug("ENTRA EN PROCESAR CONSULTA");
		}
		InfoList resultado = null;
		InfoDem infoDem = new InfoDem();
		try {
			// Obtenemos una instancia del bean EJB de negocio
			EJBFachadaDemanda ejb = FactoriaDemanda.getFachadaDemanda();

			// Unchecked cast: the first data entry must be a map with String values.
			Map<String, String> datos = (Map<String, String>) m_iip.getDatos(0);
			String perCod = datos.get("CAM_PFS_COD");
			String tipDoc = datos.get("CAM_PFS_TIP_DOC");
			String numDoc = datos.get("CAM_PFS_NUM_DOC");
			String letDoc = datos.get("CAM_PFS_LET_DOC");
			InfoPfs oInfoPfsDatos = new InfoPfs();
			oInfoPfsDatos.put("CAM_PFS_COD", perCod);
			oInfoPfsDatos.put("CAM_PFS_TIP_DOC", tipDoc);
			oInfoPfsDatos.put("CAM_PFS_NUM_DOC", numDoc);
			oInfoPfsDatos.put("CAM_PFS_LET_DOC", letDoc);
			// Consultamos la Persona en las tablas host de Cobol
			try {
				ConsultasPfs lconsultasPfs = new ConsultasPfs();
				// A failure in this call becomes ERDEM0002 under the key CAM_ERR, as in the
				// outer catch.
				oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu,
						oInfoPfsDatos);
				// Comprobamos si se han producido errores
				if (!m_iip.getMapaMsgErrores().isEmpty()) {
					return m_iip;
				}
			} catch (Exception e) {
				myLog
						.error(e
								+ "procesarConsulta(). Excepción(1)."
								+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
				m_iip.getMapaMsgErrores().addError("CAM_ERR",
						"ERDEM0002");
				return m_iip;
			}

			// Consulta el modulo de demanda y obtiene el cod de persona si lo
			// pasamo tipDoc, numDoc /letDoc
			if (null == perCod || "".equals(perCod))
				infoDem = ejb.consultarDemBasica(tipDoc, numDoc, letDoc,
						m_isu, null, null);
			else
				infoDem = ejb.consultarDemBasica(perCod, m_isu, false,
						null, null);

			// The lookup above is by person code when one is present and non-empty, and otherwise
			// by document type, number and letter. Either way, a missing demandant stops
			// processing with ERDEM0081.
			if (!infoDem.getExiste()) {
				m_iip.getMapaMsgErrores().addError(
						"ERDEM0081");
				return m_iip;
			}

			// Validaciones del estado de demanda
			if (!UtilesDem.validaEstadoDemanda(m_iip
					.getMapaMsgErrores(), infoDem, m_isu, false, false)) {

				// When the state check fails, processing stops here without adding a message in
				// this method.
				return m_iip;
			}

			// declaramos la salida del objeto
			resultado = ejb.getConsultaQIndicadors((String) infoDem
					.get("CAM_PFS_COD"), m_isu);

			// Comrpueba q no haya errores
			if (!resultado.getErrores().isEmpty()) {
				// Query errors are copied to the process error map, and the input data is left in
				// place.
				m_iip.getMapaMsgErrores().addError(resultado.getErrores());
				return m_iip;
			}

			// Vaciamos los datos del objeto pasados por el formulario y
			// añadimos los datos con los valores obtenidos del modulo
			m_iip.getDatos().clear();
			m_iip.addDatos(resultado);

			return m_iip;
		} catch (Exception e) {
			// This catch logs and adds ERDEM0002 under the key CAM_ERR.
			myLog.error(e.getMessage());
			myLog
					.error("procesarConsulta(). Excepción.\n m_iip.getDatos(0):"
							+ m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("CAM_ERR",
					"ERDEM0002");
			if (myLog.isDebugEnabled()) {
				myLog.debug("INFO ERRORES"+m_iip
						.getMapaMsgErrores());
			}
		}
		return m_iip;
	}

}

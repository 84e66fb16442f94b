/*
 * Looks up a person and the state of their demanda, including its state history, and chooses the
 * screen that shows the result. realizaAccion sends the CONSULTA key to procesarConsulta, which
 * calls consultaConsEstaDema and then prepararTransferenciaConsulta, in that order. The first call
 * replaces m_iip's data with a single map holding infoPfs and infoDem. The second writes the
 * destination module and action into the map at index 0. Errors gathered on m_iip's error map
 * during the first step decide the route in the second; the booleans both steps return are not
 * read.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Procesamiento de la acci&oacute;n de consultar el estado de una demanda.
 */
public class SrvConsultarEstadoDemanda implements InterfaceAcciones {
	Logger myLog = Logger.getLogger(this.getClass());

	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;
	/**
	 * Table-values interface, taken from m_iip in the constructor and passed to
	 * UtilesDem.esDemandaInscritaEnCA.
	 */
	InterfaceTV interTV = null;

	/**
	 * Constructor de SrvConsultarEstadoDemanda
	 * 
	 * @param _iip
	 * @param _isu
	 * @param _sc
	 */
	public SrvConsultarEstadoDemanda(InterfaceInfoProceso _iip,
			InterfaceSesionUsuario _isu, SessionContext _sc) {
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
		interTV = m_iip.getInterfaceTV();
	}

	/**
	 * Se selecciona el procesamiento que se ha de realizar segun la petici?n
	 * realizada.
	 * 
	 * @return m_iip. Estructura con el resultado o con el error obtenido.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			// Dispatch uses getClave. Any other key returns m_iip unchanged, and an exception here
			// also records ERDEM0002.
			String accion = m_iip.getClave();
			if (accion.equals("CONSULTA"))
				return procesarConsulta();
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepci\u00f3n.\n"
					+ " m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError(
					"ERDEM0002");
		}
		return m_iip;
	}

	/**
	 * Se procede a realizar la consulta del estado la demanda a partir de los
	 * parametros de consulta
	 * 
	 * @return
	 */
	private InterfaceInfoProceso procesarConsulta() {
		try {
			if (myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarConsulta");
			}
			
			// Must run before the transfer step, because it replaces the data list whose index 0
			// that step reads.
			consultaConsEstaDema();

			prepararTransferenciaConsulta();

			if (myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
			}
		} catch (Exception e) {
			myLog.error("procesarConsulta(). Excepci\u00f3n.\n"
					+ " m_iip.getDatos():" + m_iip.getDatos());
		}

		return m_iip;
	}
	
	
	
	/**
	 * M?todo que realiza comprobaciones de datos y la consulta de la demanda
	 * a partir de los par?metros de consulta recibidos.
	 * 
	 * @return
	 * @throws Exception
	 */
	 
	private boolean consultaConsEstaDema() throws Exception {
		if (myLog.isDebugEnabled()) {
			myLog.debug("Inicio consultaConsEstaDema");

		}
		boolean bRetorno = true;
		UtilesDem oUtilesDem = new UtilesDem();
		EJBFachadaDemanda ejbFachadaDem = null;
		
		try {
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");

			ConsultasPfs lConsultasPfs = new ConsultasPfs();
			// If m_iip's error map is not empty after this call, the method returns true at once.
			// It then neither queries the demanda nor replaces the screen data, and the non-empty
			// map still routes to demconsestaiden.
			InfoPfs oInfoPfsDatos = lConsultasPfs.consultaDatosPersonalesPfs(m_iip,
					m_isu, oInfoPfsPantalla);
			if (myLog.isDebugEnabled()) {
				myLog.debug("INFOPROCES CONSULTA ESTAT DEMANDA: " + m_iip);
			}
			if (!m_iip.getMapaMsgErrores().isEmpty()) {
				return bRetorno;
			}
			// Each error string on the person result adds one error under CAM_ERR: NO_EXISTE_PFS
			// adds ERPFS0048, and any other string adds ERPFS0062, once per entry. Processing
			// continues afterwards.
			if (!oInfoPfsDatos.getErrores().isEmpty()) {
				myLog.warn("Error en la Consulta a Persona F\u00edsica" + oInfoPfsDatos);
				List aErrores = oInfoPfsDatos.getErrores();
				for (int i = 0; i < aErrores.size(); i++) {
					if (((String) aErrores.get(i))
							.equalsIgnoreCase("NO_EXISTE_PFS")) {
						myLog.warn("La Persona F\u00edsica no existe");
						m_iip.getMapaMsgErrores().addError("CAM_ERR",
								"ERPFS0048");
					} else {
						myLog.warn("Error general comunicaciones:"
								+ aErrores.get(i));
						m_iip.getMapaMsgErrores().addError("CAM_ERR",
								"ERPFS0062");
					}
				}

			}
			if (myLog.isDebugEnabled()) {
				myLog.debug("PFS consultado" + oInfoPfsDatos);
			}

			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			InfoDem oInfoDemDatos = null;
			
			// The demanda is queried only when the person exists. Otherwise oInfoDemDatos stays
			// null and is later replaced by the placeholder from getInfoDemInexistente.
			if(oInfoPfsDatos.getExiste()){

				if (myLog.isDebugEnabled()) {
					myLog.debug("Voy a local");
				}
				
				try {
					// The person is identified by document type, number and letter, passed
					// together with the session and the request's module and process.
					oInfoDemDatos =ejbFachadaDem.consultarEstado((String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),
							(String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
							(String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"), m_isu, m_iip.getModulo(), m_iip.getProceso());
					
					if (myLog.isDebugEnabled()) {
						myLog.debug("DESPUES DE LA CONSULTA DE ESTADO!!!! --------> "+ oInfoDemDatos);
					}
					
					// History is loaded only when the state query returned no errors and the
					// demanda counts as registered. In every other case EST_ANT_DEM is not set,
					// and a demanda that is not registered adds ERDEM0077.
					if(oInfoDemDatos.getErrores().isEmpty())	
					{												
						if(UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos,interTV))
						{
							ArrayList aEstados =(ArrayList)ejbFachadaDem.consultarHistorialEstado((String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),
									(String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
									(String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"), m_isu, m_iip.getModulo(), m_iip.getProceso());
								
							if (myLog.isDebugEnabled()) {
								myLog.debug("aEstados --> "+ aEstados);
							}
							if (myLog.isDebugEnabled()) {
								myLog.debug("aEstados --> "+ aEstados.size());
							}
							ArrayList aAlternativo = new ArrayList();
							if(aEstados.size()>0){
								Entidades entidad = new Entidades();
								// Each history entry gets the code of its managing entity, looked
								// up from CAM_DEM_HIS_EST_ETG_ID, and is copied to aAlternativo,
								// which is stored even when empty.
								for (int i = 0; i < aEstados.size(); i++) {
									HashMap hEstado = (HashMap)aEstados.get(i);
									String etgCOD = entidad.obtenerCodigoEntidadGestora( (String) hEstado.get("CAM_DEM_HIS_EST_ETG_ID"));
									hEstado.put("CAM_DEM_HIS_EST_ETG_COD", etgCOD);
									aAlternativo.add(hEstado);
									if (myLog.isDebugEnabled()) {
									myLog.debug("HMAP estado numero " +i +" --> "+ hEstado.toString());
									}
								}
							}
							oInfoDemDatos.put("EST_ANT_DEM",aAlternativo);
						} else {
							myLog.warn("No es demanda Inscrita en CA");
							m_iip.getMapaMsgErrores().addError("ERDEM0077");
						}
					} 
				} catch (Exception e) {
					// A failure in the facade calls adds ERDEM0002 but does not stop the method,
					// so the person data and any demanda data already obtained are still stored
					// below.
					myLog.error("consultaConsEstaDema(). Excepci\u00f3n(1).\n"
							+ " oInfoPfsDatos:" + oInfoPfsDatos
							+ "\n oInfoDemDatos:" + oInfoDemDatos);
					m_iip.getMapaMsgErrores().addError(
							"ERDEM0002");
				}
			}
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
			InfoError oInfoInfor = m_iip.getMapaMsgInformativos();

			UtilesServidorDem utilServDem = new UtilesServidorDem();
			// The method's result comes from comprobacionesErrores, which gets the demanda data,
			// all three message maps, and the module, process and key. It runs before a null
			// demanda is replaced, so it may receive null.
			bRetorno = utilServDem.comprobacionesErrores(oInfoDemDatos,
					oInfoError, oInfoAdvice, oInfoInfor, null,
					m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());

			if (oInfoDemDatos == null)
				oInfoDemDatos = oUtilesDem.getInfoDemInexistente();

			if (myLog.isDebugEnabled()) {
				myLog.debug("DEM consultado" + oInfoDemDatos);
			}

			// The screen data is discarded and replaced by one map, so afterwards index 0 holds
			// only infoPfs and infoDem for the transfer step.
			m_iip.getDatos().clear();
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs", oInfoPfsDatos);
			hDatos.put("infoDem", oInfoDemDatos);

			if (myLog.isDebugEnabled()) {
				myLog.debug("Datos consultados");
			}

			m_iip.addDatos(hDatos);
		} catch (Exception e) {
			m_iip.getMapaMsgErrores().addError(
					"ERDEM0002");
			myLog.error("consultaConsEstaDema(). Excepci\u00f3n(2).\n"
					+ " m_iip.getDatos(0):" + m_iip.getDatos(0));
			bRetorno = false;
			
		}finally{
			// The facade is released on every path that obtained it, including failures.
			if (ejbFachadaDem!=null)
			{
				ejbFachadaDem.remove();
			}
		}
			
				
		return bRetorno;
	}

	/**
	 * Identificamos el modulo y la clase destino seg?n el procesamiento que se
	 * haya realizado en este servidor.
	 * 
	 * @return bRetorno: Booleano con el resultado del procesamiento
	 */
	private boolean prepararTransferenciaConsulta() {
		boolean bRetorno = true;
		try {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			// A null or empty error map sends the request to demconsestadema; any error from
			// either step sends it to demconsestaiden.
			if (oInfoError == null || oInfoError.isEmpty()) {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demconsestadema");
			} else {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest",
						"demconsestaiden");
			}

			if (myLog.isDebugEnabled()) {
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			}
			if (myLog.isDebugEnabled()) {
				myLog.debug("accionDest" + hDatos.get("accionDest"));
			}
		} catch (Exception e) {
			// On an exception the error destination is still written, so the request keeps a
			// route.
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error("prepararTransferenciaConsulta(). Excepci\u00f3n.\n"
					+ " hDatos:" + hDatos);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest",
					"demconsestaiden");
			bRetorno = false;
		}

		return bRetorno;
	}

}

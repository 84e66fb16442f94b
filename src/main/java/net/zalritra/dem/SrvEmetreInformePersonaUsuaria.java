package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

/**
 * Proceso de demanda de emisión del informe de la persona usuaria. Esta clase
 * principalmente se encarga de procesar la acción que se solicita.
 */
public class SrvEmetreInformePersonaUsuaria implements InterfaceAcciones {
	// Inicialización.
	Logger myLog = Logger.getLogger(this.getClass());
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;

	/**
	 * 
	 * Constructor.
	 * 
	 */
	public SrvEmetreInformePersonaUsuaria(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc) {
		this.m_iip = iip;
		this.m_isu = isu;
		this.m_sc = sc;
	}

	/**
	 * 
	 * Método para la selección de la acción del usuario.
	 * 
	 */
	public InterfaceInfoProceso realizaAccion() {

		// Para cada una de las acciones posibles, se invoca al método
		// correspondiente que la realiza.
		try {
			String accion = (String) m_iip.getClave();

			if (accion.equals("INFORME_PERSONA_USUARIA"))
				this.procesarEmetreInformePersonaUsuaria();
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepción.\n" + "m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}

		return m_iip;
	}

	// Proceso INFORME_PERSONA_USUARIA
	private void procesarEmetreInformePersonaUsuaria() {
		if (myLog.isDebugEnabled())
			myLog.debug("Entrant al metode procesarEmetreInformePersonaUsuaria");
		this.consultaDadesEmetreInformePersonaUsuaria(m_iip, m_isu); // Consulta
																		// dades
																		// emissió
																		// de
																		// l'informe
																		// de
																		// la
																		// persona
																		// usuaria.
		this.prepararTransferenciaEmetrePersonaUsuaria();
		if (myLog.isDebugEnabled())
			myLog.debug("Sortint del metode procesarEmetreInformePersonaUsuaria");
	}

	/**
	 * Same flow as the general situation report, but it also resolves a Q calculation for the
	 * demand instead of collecting entity and date data.
	 */
	public void consultaDadesEmetreInformePersonaUsuaria(InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {
		if (myLog.isDebugEnabled())
			myLog.debug("Entrant al metode consultaDadesEmetrePersonaUsuaria");

		HashMap hDadesPantalla = (HashMap) m_iip.getDatos(0); // DAT_ENT:
																// HashMap,
																// HashMap (0)
		InfoPfs oInfoPfsPantalla;
		oInfoPfsPantalla = (InfoPfs) hDadesPantalla.get("infoPfs"); // DAT_ENT:
																	// InfoPfs,
																	// InfoPfs
																	// (0),
																	// HashMap
																// HashMap(0)

		EJBFachadaDemanda ejbFachadaDem = null;

		InfoDem infoDem = new InfoDem(); // DATO_SALIDA - infoDem, InfoDem
		InfoPfs infoPfs = new InfoPfs(); // DATO_SALIDA - infoPfs, InfoPfs

		// Starts out as the screen's infoDem map, which may carry the history id. It is replaced
		// by the query result only when that query runs. Otherwise the screen map, or null, is
		// returned under "oCalculQ".
		HashMap oCalculQ = (HashMap) hDadesPantalla.get("infoDem");
		InfoError oInfoError = m_iip.getMapaMsgErrores();

		try {

			// Consulta dades de la persona física.
			ConsultasPfs lconsultasPfs = new ConsultasPfs();

			infoPfs = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);

		} catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.error(e + "consultaDadesEmetreInformePersonaUsuaria(). Errors durant la consulta de les dades de la persona física."
						+ "\nm_iip.getDatos(0):" + m_iip.getDatos(0));
			}
			// Añadimos el error al infoError.
			oInfoError.addError("ERDEM0002");
		}

		try {
			// Si no se han generado errores en la consulta de la persona, se
			// obtienen los datos relativos al estado actual de la persona
			// demandante.
			if (oInfoError.isEmpty()) {

				// Se obtiene un dem y se hace el caso de uso para obtener los
				// datos de la demanda.
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

				String szTipoDocumento = (String) infoPfs.get("CAM_PFS_TIP_DOC");
				String szNumeroDocumento = (String) infoPfs.get("CAM_PFS_NUM_DOC");
				String szLetraDocumento = (String) infoPfs.get("CAM_PFS_LET_DOC");

				// Consulta los datos de la demanda desde el módulo local.
				try {
					infoDem = ejbFachadaDem.consultarLocal(szTipoDocumento, szNumeroDocumento, szLetraDocumento, m_isu, m_iip.getModulo(),
							m_iip.getProceso());

					// When no demand exists, no error is added here, so the report page is chosen.
					if (infoDem.getExiste()) {
						int idCalc = -1;
						// A history id from the screen takes priority. When it is absent or empty,
						// the current calculation is fetched. A non-numeric value makes parseInt
						// throw, and that is recorded as "ERROR GENERAL DATOS".
						String idCalHist = oCalculQ != null ? (String) oCalculQ.get("CAM_DEM_Q_SEC_HIST") : null;

						// Obtenemos el identificador del calculo
						if (idCalHist != null && !"".equals(idCalHist)) {
							idCalc = Integer.parseInt(idCalHist);
						} else {

							// Si no viene el id del calculo, se obtiene el
							// actual
							idCalc = ejbFachadaDem.getCalculQId(m_isu, (String) infoPfs.get("CAM_PFS_COD"), (Fecha) infoPfs.get("fecha"));
						}

						// -1 means no Q calculation was found. It is both the initial value and a
						// possible result of getCalculQId.
						if (idCalc == -1) {
							myLog.info("La demanda no té dades del càlcul Q");
							oInfoError.addError("CAM_ERR", "ERDEM0497");
						} else {
							String idiDem = (String) infoPfs.get("CAM_PFS_IDI_COM");

							if (myLog.isDebugEnabled())
								myLog.debug("Idioma comunicació pfs: " + idiDem);

							// Si no tenemos establecido el idioma de
							// comunicacion con la persona demandante,
							// utilizaremos el idioma del usuario.
							int idioma = (idiDem != null && !"".equals(idiDem)) ? Integer.parseInt(idiDem) : m_isu.getCodigoIdioma();

							if (myLog.isDebugEnabled())
								myLog.debug("Idioma missatge drivació: " + idioma);

							// The query uses the resolved calculation id and language, for example
							// id 7 with language 1 when the screen sends "7" and the person has
							// "1".
							oCalculQ = ejbFachadaDem.getCalculQConsulta((String) infoPfs.get("CAM_PFS_TIP_DOC"), idioma,
									(String) infoPfs.get("CAM_PFS_NUM_DOC"), (String) infoPfs.get("CAM_PFS_LET_DOC"), idCalc, m_isu);
						}
					}
				} catch (Exception e) {
					if (myLog.isDebugEnabled()) {
						myLog.error(e
								+ "consultaDadesEmetreInformePersonaUsuaria(). Errors durant la consulta de les dades de la demanda."
								+ "\nm_iip.getDatos(0):" + m_iip.getDatos(0));
					}
					// Añadimos el error al infoError.
					oInfoError.addError("ERROR GENERAL DATOS");
				}

			}
		} //
		catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.error(e
						+ "consultaDadesEmetreInformePersonaUsuaria(). Errors durant la consulta de les dades de la demanda."
						+ "\nm_iip.getDatos(0):" + m_iip.getDatos(0));
			}
			// Añadimos el error al infoError.
			oInfoError.addError("CAM_ERR", "ERDEM0002");
		} //
		finally {
			// Se genera el mapa de retorno con los datos obtenidos.
			m_iip.getDatos().clear();
			// Runs on every path, so getDatos(0) always holds this map when the navigation target
			// is chosen.
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs", infoPfs);
			hDatos.put("infoDem", infoDem);
			hDatos.put("oCalculQ", oCalculQ);
			m_iip.addDatos(hDatos);

			// Se elimina el dem creado.
			if (ejbFachadaDem != null) {
				try {
					ejbFachadaDem.remove();
				} catch (RemoteException e) {
					if (myLog.isDebugEnabled())
						myLog.debug(this.getClass().getName() + "| " + e.getMessage());
				} catch (RemoveException e) {
					if (myLog.isDebugEnabled())
						myLog.debug(this.getClass().getName() + "| " + e.getMessage());
				}
			}
		}
	}

	private void prepararTransferenciaEmetrePersonaUsuaria() {
		HashMap hDatos = (HashMap) m_iip.getDatos(0);

		// Hay que volver a la página de entrada de datos.
		InfoError oInfoError = (InfoError) m_iip.getMapaMsgErrores();
		// Any error in the shared map, even one present before this action, sends the user back to
		// the identification page.
		if (!oInfoError.isEmpty()) {
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "dememetreinfperusuiden");
		}

		// En otro caso, a la página del informe.
		else {
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "dememetreinfperusu");
		}
		if (myLog.isDebugEnabled())
			myLog.debug("moduloDest" + hDatos.get("moduloDest"));
		if (myLog.isDebugEnabled())
			myLog.debug("accionDest" + hDatos.get("accionDest"));
	}

}

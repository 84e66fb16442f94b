package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.agenda.FachadaGestorCom;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.intermediacion.clases.fecha.Fecha;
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
 * Handles two actions, chosen by the key of m_iip. Results, navigation targets and errors are
 * written back into m_iip, which is also the object returned.
 */
public class SrvEmetreInformeGeneralSituacio implements InterfaceAcciones {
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
	public SrvEmetreInformeGeneralSituacio(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc) {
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

			// Both checks always run, but a key can match at most one. An unknown key does
			// nothing. Any exception adds ERDEM0002, and m_iip is still returned.
			if (accion.equals("EMETRE_INFORME_GENERAL_SITUACIO"))
				this.procesarEmetreInformeGeneralSituacio();

			if (accion.equals("REGISTRAR_EMISSIO_INF_GEN_SIT"))
				this.registrarEmissioInformeGeneralSituacio();
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepción.\n" + "m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}

		return m_iip;
	}

	// Proceso EMETRE_INFORME_GENERAL_SITUACIO
	private void procesarEmetreInformeGeneralSituacio() {
		if (myLog.isDebugEnabled())
			myLog.debug("Entrant al metode procesarEmetreInformeGeneralSituacio");
		this.consultaDadesEmetreInformeGeneralSituacio(m_iip, m_isu); // Consulta
																		// dades
																		// emissió
																		// de
																		// l'informe
																		// general
																		// de
																		// situació.
		this.prepararTransferenciaEmetreInformeGeneralSituacio();
		if (myLog.isDebugEnabled())
			myLog.debug("Sortint del metode procesarEmetreInformeGeneralSituacio");
	}

	public void consultaDadesEmetreInformeGeneralSituacio(InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {
		if (myLog.isDebugEnabled())
			myLog.debug("Entrant al metode consultaDadesEmetreInformeGeneralSituacio");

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
		UtilesServidorDem utilesServidorDem = new UtilesServidorDem();
		InfoDem infoDem = new InfoDem(); // DATO_SALIDA - infoDem, InfoDem
		InfoPfs infoPfs = new InfoPfs(); // DATO_SALIDA - infoPfs, InfoPfs

		HashMap oInfoEntidad = new HashMap();
		HashMap oFechas = new HashMap();

		InfoError oInfoError = m_iip.getMapaMsgErrores();
		m_iip.getMapaMsgInformativos();

		try {

			// Consulta dades de la persona física.
			ConsultasPfs lconsultasPfs = new ConsultasPfs();

			infoPfs = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);
			m_iip.getProceso();

		} catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.error(e + "consultaDadesEmetreInformeGeneralSituacio(). Errors durant la consulta de les dades de la persona física."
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

					if (infoDem.getExiste()) {
						String estadoDemandaLocal = (String) infoDem.get("CAM_DEM_EST_DEM");
						// States T, O and H give ERDEM0081, the same code used when no demand
						// exists. State N gives ERDEM0078. Any other state continues.
						if (estadoDemandaLocal.equals("T")
								|| estadoDemandaLocal.equals("O")
								|| estadoDemandaLocal.equals("H")) {
							// ** Demanda no válida para realizar operaciones **
							oInfoError.addError("ERDEM0081");
						} else if (estadoDemandaLocal.equals("N")) {
							// ** Demanda no válida para realizar operaciones **
							oInfoError.addError("ERDEM0078");
						} else {
							// Obtenemos el código de situación administrativa.
							String codSitAdmLocal = (String) infoDem.get("CAM_DEM_COD_SIT_ACT");

							// When the demand is not registered in the CA, no error is added and
							// oInfoEntidad and oFechas stay empty. The report page is still chosen
							// in that case.
							boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(infoDem, m_isu);
							// Sólo se continúa si la demanda está inscrita en
							// la CA.
							if (esDemInscCA) {
								// SI LA SITUACIÓN ADMINISTRATIVA DE LA DEMANDA
								// ES UNA BAJA
								if (codSitAdmLocal.equals("B")) {
									// Añadimos el error al infoError.
									oInfoError.addError("ERDEM0435");

								} else {
									// Se obtiene la entidad gestora de la
									// inscripción
									String szIdEntidadGestoraInscripcion = (String) infoDem.get("CAM_DEM_ID_ENT_GES_IA");

									// Se obtiene el nombre de la entidad
									Entidades entidades = new Entidades();
									String szNombreEG = (String) entidades.getInfoEntidad(szIdEntidadGestoraInscripcion).get("CAM_SEG_ETG_NOM_COM");

									// Se obtiene la dirección de la entidad
									oInfoEntidad = entidades.obtenerDireccionEG(szIdEntidadGestoraInscripcion);

									// Se obtiene el nombre, apellido1 y apellido2 del responsable de la
									// entidad
									InterfaceTV oIntTV = m_iip.getInterfaceTV();
									// Each lookup returns a map keyed by the entity id. A missing
									// key yields null, which is stored in oInfoEntidad as it is.
									HashMap nomRespEG = (HashMap) oIntTV.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_NOM",
											"ETG_ID=" + szIdEntidadGestoraInscripcion, null);
									String sNomRespEG = (String) nomRespEG.get(szIdEntidadGestoraInscripcion);
									HashMap ape1RespEG = (HashMap) oIntTV.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_APE_1",
											"ETG_ID=" + szIdEntidadGestoraInscripcion, null);
									String sApe1RespEG = (String) ape1RespEG.get(szIdEntidadGestoraInscripcion);
									HashMap ape2RespEG = (HashMap) oIntTV.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_APE_2",
											"ETG_ID=" + szIdEntidadGestoraInscripcion, null);
									String sApe2RespEG = (String) ape2RespEG.get(szIdEntidadGestoraInscripcion);

									oInfoEntidad.put("CAM_SEG_ETG_NOM_COM", szNombreEG);
									oInfoEntidad.put("CAM_SEG_EGR_NOM", sNomRespEG);
									oInfoEntidad.put("CAM_SEG_EGR_APE_1", sApe1RespEG);
									oInfoEntidad.put("CAM_SEG_EGR_APE_2", sApe2RespEG);

									// The end date is rebuilt from today's date string before the
									// time is set to 23:59.
									String szFechaFinal = new Fecha().fechaAString();
									Fecha oFechaFinal = new Fecha(szFechaFinal);
									oFechaFinal.ponerHoraMinuto(23, 59);

									// The fixed start date makes the period span the whole
									// registration history. The end date is today at 23:59, so
									// records from the current day are included.
									Fecha fechaInicioCons = new Fecha("01-01-1901 00:00");
									
									HashMap hResult = utilesServidorDem.obtenerPeriodoInscripcionDem(m_iip, m_isu, m_sc, szTipoDocumento, szNumeroDocumento,
											szLetraDocumento, fechaInicioCons, oFechaFinal);
									
									// Errors from the period calculation are merged into the
									// shared map. Any of them sends the user back to the
									// identification page.
									InfoError oInfoErrorCons = (InfoError) hResult.get("infoError");
									oInfoError.putAll(oInfoErrorCons);
									
									// The three results are passed to the page under
									// "datosFechas".
									String sTotDia = (String) hResult.get("calculo");
									ArrayList aInterval = (ArrayList) hResult.get("intervalos");
									HashMap ultimaSitAdm = (HashMap) hResult.get("ultimaSitAdm");
									
									oFechas.put("calculo",sTotDia);
									oFechas.put("intervalos",aInterval);
									oFechas.put("ultimaSitAdm",ultimaSitAdm);
								}

							}
						}
					} else {
						oInfoError.addError("ERDEM0081");
					}
				} catch (Exception e) {
					if (myLog.isDebugEnabled()) {
						myLog.error(e + "consultaDadesEmetreInformeGeneralSituacio(). Errors durant la consulta de les dades de la demanda."
								+ "\nm_iip.getDatos(0):" + m_iip.getDatos(0));
					}
					// Añadimos el error al infoError.
					oInfoError.addError("ERROR GENERAL DATOS");
				}

				ArrayList aDatos = new ArrayList();

			}
		} //
		catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.error(e + "consultaDadesEmetreInformeGeneralSituacio(). Errors durant la consulta de les dades de la demanda."
						+ "\nm_iip.getDatos(0):" + m_iip.getDatos(0));
			}
			// Añadimos el error al infoError.
			oInfoError.addError("CAM_ERR", "ERDEM0002");
		} //
		finally {
			// Se genera el mapa de retorno con los datos obtenidos.
			m_iip.getDatos().clear();
			// This runs on every path, so the data list always ends up with exactly this one map,
			// which prepararTransferencia reads as getDatos(0). After a failed lookup, infoPfs and
			// infoDem are the empty instances created at the top.
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs", infoPfs);
			hDatos.put("infoDem", infoDem);
			hDatos.put("infoEntidad", oInfoEntidad);
			hDatos.put("datosFechas", oFechas);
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

	/**
	 * The target depends on the whole error map, including errors that were present before this
	 * action.
	 */
	private void prepararTransferenciaEmetreInformeGeneralSituacio() {
		HashMap hDatos = (HashMap) m_iip.getDatos(0);

		// Hay que volver a la página de entrada de datos.
		InfoError oInfoError = (InfoError) m_iip.getMapaMsgErrores();
		if (!oInfoError.isEmpty()) {
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "dememetreinfgensitiden");
		}

		// En otro caso, a la página del informe.
		else {
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "dememetreinfgensit");
		}
		if (myLog.isDebugEnabled())
			myLog.debug("moduloDest" + hDatos.get("moduloDest"));
		if (myLog.isDebugEnabled())
			myLog.debug("accionDest" + hDatos.get("accionDest"));
	}

	/**
	 * Reads infoPfs from the first data map and records that a communication was sent. An
	 * exception is logged and adds ERDEM0002, so the caller sees the failure.
	 */
	private void registrarEmissioInformeGeneralSituacio() {
		if (myLog.isDebugEnabled())
			myLog.debug("Entrant al procés registrarEmissioInformeGeneralSituacio");
		try {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);

			InfoPfs infoPfs = (InfoPfs) hDatos.get("infoPfs");
			FachadaGestorCom fachadaGestorCom = new FachadaGestorCom(m_isu);
			GestorComunicaciones gestorComunicaciones = new GestorComunicaciones();

			fachadaGestorCom.notificarEnvio(gestorComunicaciones, infoPfs, "00",
					"318", null);
		} catch (Exception e) {
			myLog.error("registrarEmissioInformeGeneralSituacio(). Excepción.", e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		if (myLog.isDebugEnabled())
			myLog.debug("Sortint del procés registrarEmissioInformeGeneralSituacio");
	}

}

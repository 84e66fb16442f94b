/*
 * Serves portal user and password requests for a natural person. It also builds the data behind a
 * general registration-situation report. realizaAccion acts only on ENVIAR_INFORMACIO, which looks
 * up the person from the "infoPfs" entry of the first data map. The public report method consults
 * the person, then the local demand through the demand EJB facade. It rejects unsuitable demand
 * states. For a demand registered in the community, it gathers the managing entity's name,
 * address, responsible person and registration periods. Both methods share the process object,
 * session and context given to the constructor. Errors pile up in m_iip's error map, and each
 * later step runs only while that map is empty.
 */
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
 * Acciones sobre el usuario y la contraseña del portal
 */
public class SrvUserPasswordPortal implements InterfaceAcciones {
	Logger myLog = Logger.getLogger(this.getClass());

	/**
	 * These fields are set once by the constructor and read by both methods; results and errors
	 * travel back through m_iip.
	 */
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;

	public SrvUserPasswordPortal(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
	}

	/**
	 * Realiza la acción correspondiente en función del valor del campo clave de ip.
	 * 
	 * @return Objeto InterfaceInfoProceso con los valores retornados por el servidor
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			String accion = m_iip.getClave();
			// A null key throws here and is turned into ERDEM0002. Any other key leaves m_iip
			// untouched.
			if (accion.equals("ENVIAR_INFORMACIO")) {
				enviarInformacio();
			}
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepción.\n" + "m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}

	/**
	 * Consulta la persona física y lee el usuario y la contraseña del portal
	 */
	private void enviarInformacio() {

		if (myLog.isDebugEnabled()) {
			myLog.debug("Entrant al metode enviarInformacio");
		}

		// The first data entry must be a map holding an InfoPfs under "infoPfs". A wrong type
		// throws outside the try below and ends up in realizaAccion's catch.
		HashMap hDadesPantalla = (HashMap) m_iip.getDatos(0);
		InfoPfs infoPfsPantalla = (InfoPfs) hDadesPantalla.get("infoPfs");

		InfoPfs infoPfs = new InfoPfs();
		InfoError infoErrorMsgError = m_iip.getMapaMsgErrores();

		try {

			ConsultasPfs lconsultasPfs = new ConsultasPfs();

			infoPfs = lconsultasPfs.consultaPfs(m_iip, m_isu, infoPfsPantalla);

		} catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.error(e + "consultaDadesEmetreInformeGeneralSituacio(). "
						+ "Errors durant la consulta de les dades de la persona física." + "\nm_iip.getDatos(0):"
						+ m_iip.getDatos(0));
			}
			// Adding ERDEM0002 makes the map non-empty, so the block below is skipped. Errors
			// already present before this method also skip it.
			infoErrorMsgError.addError("ERDEM0002");
		}

		if (infoErrorMsgError.isEmpty()) {
			String szNomUsuari = (String) infoPfsPantalla
					.get("CAM_USER_PORTAL");
			String szParaulaPas = (String) infoPfsPantalla
					.get("CAM_PASSWORD_PORTAL");
			String szPerCod = (String) infoPfs.get("CAM_PFS_COD");
		}

		if (myLog.isDebugEnabled()) {
			myLog.debug("Sortint del metode enviarInformacio");
		}

	}

	/**
	 * Consulta los datos del solicitante
	 * 
	 */
	public void consultaDadesEmetreInformeGeneralSituacio(InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {

		if (myLog.isDebugEnabled()) {
			myLog.debug("Entrant al metode consultaDadesEmetreInformeGeneralSituacio");
		}

		HashMap hDadesPantalla = (HashMap) m_iip.getDatos(0);
		InfoPfs oInfoPfsPantalla = (InfoPfs) hDadesPantalla.get("infoPfs");
		EJBFachadaDemanda ejbFachadaDem = null;
		UtilesServidorDem utilesServidorDem = new UtilesServidorDem();

		InfoDem infoDem = new InfoDem();
		InfoPfs infoPfs = new InfoPfs();
		HashMap oInfoEntidad = new HashMap();
		HashMap oFechas = new HashMap();

		InfoError oInfoError = m_iip.getMapaMsgErrores();
		m_iip.getMapaMsgInformativos();

		try {

			ConsultasPfs lconsultasPfs = new ConsultasPfs();

			infoPfs = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);

			m_iip.getProceso();

		} catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.error(e + "consultaDadesEmetreInformeGeneralSituacio(). "
						+ "Errors durant la consulta de les dades de la persona física." + "\nm_iip.getDatos(0):"
						+ m_iip.getDatos(0));
			}
			oInfoError.addError("ERDEM0002");
		}

		try {
			// The demand is consulted only when the person lookup, and anything before it, left no
			// errors.
			if (oInfoError.isEmpty()) {
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

				String szTipoDocumento = (String) infoPfs
						.get("CAM_PFS_TIP_DOC");
				String szNumeroDocumento = (String) infoPfs
						.get("CAM_PFS_NUM_DOC");
				String szLetraDocumento = (String) infoPfs
						.get("CAM_PFS_LET_DOC");

				try {
					infoDem = ejbFachadaDem.consultarLocal(szTipoDocumento, szNumeroDocumento, szLetraDocumento, m_isu,
							m_iip.getModulo(), m_iip.getProceso());
					if (infoDem.getExiste()) {
						String estadoDemandaLocal = (String) infoDem
								.get("CAM_DEM_EST_DEM");
						if (estadoDemandaLocal.equals("T")
								|| estadoDemandaLocal.equals("O")
								|| estadoDemandaLocal.equals("H")) {

							oInfoError.addError("ERDEM0081");

						} else if (estadoDemandaLocal.equals("N")) {

							oInfoError.addError("ERDEM0078");
						} else {
							String codSitAdmLocal = (String) infoDem
									.get("CAM_DEM_COD_SIT_ACT");
							boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(infoDem, m_isu);
							// Only demands that UtilesDem counts as registered in the community
							// are examined further. Others get no error and no entity or period
							// data.
							if (esDemInscCA) {

								// A registered demand whose current situation is B is rejected
								// with ERDEM0435, and no entity data is gathered.
								if (codSitAdmLocal.equals("B")) {

									oInfoError.addError("ERDEM0435");

								} else {
									String szIdEntidadGestoraInscripcion = (String) infoDem
											.get("CAM_DEM_ID_ENT_GES_IA");

									Entidades entidades = new Entidades();

									String szNombreEG = (String) entidades
											.getInfoEntidad(szIdEntidadGestoraInscripcion)
											.get("CAM_SEG_ETG_NOM_COM");

									oInfoEntidad = entidades.obtenerDireccionEG(szIdEntidadGestoraInscripcion);

									InterfaceTV oIntTV = m_iip.getInterfaceTV();

									// Each of the three lookups filters the responsible-person
									// table by ETG_ID and returns a map from ETG_ID to one column.
									// The value is then read back with the same entity id.
									HashMap nomRespEG = (HashMap) oIntTV.getElementos(
											"API_ENTI_GEST_RESP_INT",
											"ETG_ID", "EGR_NOM",
											"ETG_ID=" + szIdEntidadGestoraInscripcion,
											null);

									String sNomRespEG = (String) nomRespEG.get(szIdEntidadGestoraInscripcion);

									HashMap ape1RespEG = (HashMap) oIntTV.getElementos(
											"API_ENTI_GEST_RESP_INT", "ETG_ID",
											"EGR_APE_1",
											"ETG_ID=" + szIdEntidadGestoraInscripcion,
											null);

									String sApe1RespEG = (String) ape1RespEG.get(szIdEntidadGestoraInscripcion);

									HashMap ape2RespEG = (HashMap) oIntTV.getElementos(
											"API_ENTI_GEST_RESP_INT", "ETG_ID",
											"EGR_APE_2",
											"ETG_ID=" + szIdEntidadGestoraInscripcion,
											null);

									String sApe2RespEG = (String) ape2RespEG.get(szIdEntidadGestoraInscripcion);

									oInfoEntidad.put("CAM_SEG_ETG_NOM_COM", szNombreEG);
									oInfoEntidad.put("CAM_SEG_EGR_NOM", sNomRespEG);
									oInfoEntidad.put("CAM_SEG_EGR_APE_1", sApe1RespEG);
									oInfoEntidad.put("CAM_SEG_EGR_APE_2", sApe2RespEG);

									// The period ends today at 23:59, so today's events are
									// included. The fixed early start covers the whole history.
									String szFechaFinal = new Fecha().fechaAString();
									Fecha oFechaFinal = new Fecha(szFechaFinal);
									oFechaFinal.ponerHoraMinuto(23, 59);

									Fecha fechaInicioCons = new Fecha("01-01-1901 00:00");

									HashMap hResult = utilesServidorDem.obtenerPeriodoInscripcionDem(m_iip, m_isu,
											m_sc, szTipoDocumento, szNumeroDocumento, szLetraDocumento, fechaInicioCons,
											oFechaFinal);

									InfoError oInfoErrorCons = (InfoError) hResult.get("infoError");
									// Errors from the period calculation are merged into the main
									// map, so the caller sees them even though the data below is
									// still stored.
									oInfoError.putAll(oInfoErrorCons);
									String sTotDia = (String) hResult.get("calculo");
									ArrayList aInterval = (ArrayList) hResult.get("intervalos");
									HashMap ultimaSitAdm = (HashMap) hResult.get("ultimaSitAdm");

									oFechas.put("calculo", sTotDia);
									oFechas.put("intervalos", aInterval);
									oFechas.put("ultimaSitAdm", ultimaSitAdm);
								}
							}

						}

					} else {

						oInfoError.addError("ERDEM0081");

					}

				} catch (Exception e) {
					if (myLog.isDebugEnabled()) {
						myLog.error(e + "consultaDadesEmetreInformeGeneralSituacio(). "
								+ "Errors durant la consulta de les dades de la demanda." + "\nm_iip.getDatos(0):"
								+ m_iip.getDatos(0));
					}
					oInfoError.addError("ERROR GENERAL DATOS");

				}

			}

		} catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.error(e + "consultaDadesEmetreInformeGeneralSituacio(). "
						+ "Errors durant la consulta de les dades de la demanda." + "\nm_iip.getDatos(0):"
						+ m_iip.getDatos(0));
			}
			oInfoError.addError("CAM_ERR", "ERDEM0002");
		} finally {
			// This runs on every path and replaces all incoming data with one map of four fixed
			// keys. Parts that were never reached stay as the empty objects created at the start.
			m_iip.getDatos().clear();

			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs", infoPfs);
			hDatos.put("infoDem", infoDem);
			hDatos.put("infoEntidad", oInfoEntidad);
			hDatos.put("datosFechas", oFechas);
			m_iip.addDatos(hDatos);
			// The facade is removed after use. Only RemoteException and RemoveException from
			// remove are caught and logged at debug level.
			if (ejbFachadaDem != null) {
				try {
					ejbFachadaDem.remove();
				} catch (RemoteException e) {
					if (myLog.isDebugEnabled()) {
						myLog.debug(this.getClass().getName() + "| " + e.getMessage());
					}
				} catch (RemoveException e) {
					if (myLog.isDebugEnabled()) {
						myLog.debug(this.getClass().getName() + "| " + e.getMessage());
					}
				}
			}
		}

	}

}

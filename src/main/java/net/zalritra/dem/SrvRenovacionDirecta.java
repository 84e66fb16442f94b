package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoMantRegFact;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.adm.accesoDatos.mantRegFact.SiRegFact;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Direct renewal of a demand. CONSULTA loads and recalculates the renewal data for the screen;
 * MODIFICACION applies the renewal. Results and messages go back through m_iip.
 */
public class SrvRenovacionDirecta implements InterfaceAcciones {
	Logger myLog = Logger.getLogger(this.getClass());

	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;

	InfoDem oInfoDemDatos = null;
	InfoPfs oInfoPfsDatos = null;

	InterfaceTV interTV = null;

	Fecha fFechaSistema = null;
	ArrayList aFechasProxRenoAux;
	String fechaRenovacion = "";
	String fechaPrevProxRen = "";
	HashMap hProxRenovacion = new HashMap();

	boolean lbExisteLocal = false;
	boolean m_emitirDarde = false;
	
	InfoPfs oInfoPfsCompleta = null;

	/**
	 * Constructor
	 * 
	 * @param _iip
	 * @param _isu
	 * @param _sc
	 */
	public SrvRenovacionDirecta(InterfaceInfoProceso _iip,
			InterfaceSesionUsuario _isu, SessionContext _sc) {
		this.m_iip = _iip;
		this.m_isu = _isu;
		this.m_sc = _sc;
		this.interTV = m_iip.getInterfaceTV();
		try {
			this.fFechaSistema = new Fecha();
			// Set to midnight so comparisons with stored dates work on whole days.
			this.fFechaSistema.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
		} catch (Exception e) {
			myLog
					.error(
							"SrvRenovacionDirecta(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc). Excepción.",
							e);
			// The error is recorded, but construction completes with fFechaSistema left null.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}

	}

	/**
	 * Método que nos indica la acción a realizar
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("en renovacion ");
			String accion = m_iip.getClave();
			if (myLog.isDebugEnabled())
				myLog.debug("en renovacion " + accion);
			if (accion.equals("CONSULTA")) {
				// Consulta de alta
				if (myLog.isDebugEnabled())
					myLog.debug("ACCION EN SRV: procesarConsulta");
				return procesarConsulta();

			} else if (accion.equals("MODIFICACION")) {
				return procesarModificacion();
			}
		} catch (Exception e) {
			myLog.error(
					"realizaAccion(). Excepción."
							+ "\n m_iip.getClave():" + m_iip.getClave(), e);
		}
		// Any other key, or an exception, returns m_iip as received; the exception is only logged.
		return m_iip;
	}

	/**
	 * Procesa la accion de consulta
	 */
	private InterfaceInfoProceso procesarConsulta() {
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("Entrada en procesarConsulta");

			consultaReno();
			prepararTransferenciaConsulta();

			if (myLog.isDebugEnabled())
				myLog.debug("+++++++++++IIP Resultante ---> "
						+ m_iip.getDatos());
			if (myLog.isDebugEnabled())
				myLog.debug("Salida de procesarConsulta");

		} catch (Exception e) {
			myLog.error(
					"procesarConsulta(). Excepción."
							+ "\n m_iip.getDatos():" + m_iip.getDatos(), e);
		}
		return m_iip;
	}

	/**
	 * Consulta la información de la demanda indicada en línea central.
	 * 
	 * @return bRetorno boolean
	 * @throws Exception
	 */
	private boolean consultaReno() throws Exception {
		if (myLog.isDebugEnabled()) {
			myLog.debug("consultaReno");
		}
		boolean bRetorno = true;
		EJBFachadaDemanda ejbFachadaDem = null;
		UtilesServidorDem utilServDem = new UtilesServidorDem();
		oInfoDemDatos = new InfoDem();
		oInfoPfsDatos = new InfoPfs();
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		String indBloAgr = null;
		try {
			// The screen sends a map at index 0 with the person under infoPfs.
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			oInfoPfsDatos = lconsultasPfs.consultaPfsRenovacion(m_iip, m_isu,
					oInfoPfsPantalla);

			if (myLog.isDebugEnabled()) {
				myLog.debug("InfoERROR" + oInfoError);
			}
			
			// LOG 10 (Entrada de la operacion)
			String proceso = m_iip.getProceso();
			if (Debug.isMensajeEnabled())
				Debug.mensaje("proceso: " + proceso);
			
			// LOG 10 (persona recuperada)
			if (Debug.isMensajeEnabled())
				Debug.mensaje("OINFOPFSDATOS: " + oInfoPfsDatos);

			// Integracion de DAO
			if (Debug.isMensajeEnabled())
				Debug.mensaje(
						"***********************  Proces renovacio directa ******************: "
								+ proceso);
		} catch (Exception e) {
			myLog.error(
					"consultaReno(). Excepción(1)."
							+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0), e);
			oInfoError.addError("CAM_ERR", "ERDEM0002");
			bRetorno = false;
		}
		try {
			// 1. Si no hay errores...
			if (oInfoError.isEmpty()) {
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

				String tipoDocumento = (String) oInfoPfsDatos
						.get("CAM_PFS_TIP_DOC");

				String numeroDocumento = (String) oInfoPfsDatos
						.get("CAM_PFS_NUM_DOC");

				String letraDocumento = (String) oInfoPfsDatos
						.get("CAM_PFS_LET_DOC");

				// Reset because the field survives between calls on the same instance, and
				// prepararTransferenciaConsulta relies on it.
				lbExisteLocal = false;

				// Obtenemos datos de Demanda
				try {
					// 2. Consultamos de local
					if (myLog.isDebugEnabled())
						myLog.debug("Consulta en Local");

					oInfoDemDatos = ejbFachadaDem.consultarLocal(
							tipoDocumento, numeroDocumento, letraDocumento,
							m_isu, m_iip.getModulo(), m_iip.getProceso());

					// La demanda existe.
					lbExisteLocal = oInfoDemDatos.getExiste();
					// States T, O and H count as not found locally, so the remote lookup is tried
					// instead.
					if (lbExisteLocal) {
						String estadoDemandaLocal = (String) oInfoDemDatos
								.get("CAM_DEM_EST_DEM");
						// Demanda NO VALIDA en GEL
						if (estadoDemandaLocal.equals("T")
								|| estadoDemandaLocal.equals("O")
								|| estadoDemandaLocal.equals("H"))
							lbExisteLocal = false;
					}

				} catch (Exception e) {
					myLog.error(
							"consultaReno(). Excepción(2)."
									+ "\n oInfoPfsDatos:" + oInfoPfsDatos, e);
					oInfoError.addError("ERROR GENERAL DATOS");
				}
				// 3. Si existe Local...
				if (lbExisteLocal) {
					String estadoDemandaLocal = (String) oInfoDemDatos
							.get("CAM_DEM_EST_DEM");

					// Demanda NO VALIDA en GEL
					if (estadoDemandaLocal.equals("N")) {
						myLog.warn("ERROR E2"); // ERDEM0078 - La demanda no es
												// valida en GEL.
						oInfoError.addError("ERDEM0078");
						bRetorno = false;
					}

					// Demanda VALIDA en GEL
					else {
						String codSitAdmLocal = (String) oInfoDemDatos
								.get("CAM_DEM_COD_SIT_ACT");
						// Obtenemos si la demanda está INSCRITA en la CA.
						boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(
								oInfoDemDatos, m_isu);

						// Demanda INSCRITA en la CA && Situación
						// administrativa != 'A'
						if (bRetorno && esDemInscCA
								&& !codSitAdmLocal.equals("A")) {
							myLog.warn("ERROR E5"); // ERDEM0323 - Situación
													// Administrativa;
													// inscripcions futures
							String descSitAdmLocal = interTV.getElemento(
									"TCOSITDE", codSitAdmLocal, "");
							String cauSitAdmLocal = (String) oInfoDemDatos
									.get("CAM_DEM_CAU_SIT_ACT");
							String descCauSitAdmLocal = interTV.getElemento(
									"CAUSITDE", cauSitAdmLocal, "");
							String fecIniSitAdmLocal = (String) oInfoDemDatos
									.get("CAM_DEM_FEC_INI_SAD");
							String egInsAdsLocal = (String) oInfoDemDatos
									.get("CAM_DEM_ENT_GES_IA");
							String idEGInsAdsLocal = (String) oInfoDemDatos
									.get("CAM_DEM_ID_ENT_GES_IA");
							String descEGInsAdsLocal = interTV.getElemento(
									"IDENTIGEST", idEGInsAdsLocal, "");
							String descEGLocal = egInsAdsLocal + " - "
									+ descEGInsAdsLocal;
							// Message arguments in order: situation description, cause
							// description, start date, and "entity code - description". Only a
							// demand registered in this CA must be in situation A.
							ArrayList valores = new ArrayList();
							valores.add(0, descSitAdmLocal);
							valores.add(1, descCauSitAdmLocal);
							valores.add(2, fecIniSitAdmLocal);
							valores.add(3, descEGLocal);
							oInfoError.addError("ERDEM0323", valores);
							bRetorno = false;
						}
					}
				} // 4. Si no existe Local...
				else {
					// Keep the local state before the remote call replaces oInfoDemDatos. If the
					// remote has no demand, H reports ERDEM0275 and T reports ERDEM0316.
					// oInfoDemDatos is null here only when the local call returned null.
					String estadoDemanda = null;

					if (oInfoDemDatos != null) {
						estadoDemanda = (String) oInfoDemDatos
								.get("CAM_DEM_EST_DEM");
					}
					// Obtenemos datos de Demanda
					try {
						// 5. Consultamos en Remoto
						if (myLog.isDebugEnabled())
							myLog.debug("Consulta Remota");

						oInfoDemDatos = ejbFachadaDem
								.consultarDemandaSolicitudRemoto(
										tipoDocumento, numeroDocumento,
										letraDocumento, m_isu, "DEM",
										"RENOVACION_DIRECTA");

						// 6. Si la demanda ha sido obtenida desde el remoto...
						if ((oInfoDemDatos != null)
								&& oInfoDemDatos.getExiste()) {
							UtilesDem.completarDatosRemoto(oInfoDemDatos);
							String codSitAdmRemoto = (String) oInfoDemDatos
									.get("CAM_DEM_COD_SIT_ACT");

							// 7. Si situación administrativa != 'Activa'
							if ((codSitAdmRemoto != null)
									&& (!"A".equals(codSitAdmRemoto))) {
								myLog.warn("ERROR E6"); // ERDEM0324 - Total
														// regularización
														// administrativa

								String descSitAdmRemoto = interTV
										.getElemento("TCOSITDE",
												codSitAdmRemoto, "");
								String cauSitAdmRemoto = (String) oInfoDemDatos
										.get("CAM_DEM_CAU_SIT_ACT");
								String descCauSitAdmRemoto = interTV
										.getElemento("CAUSITDE",
												cauSitAdmRemoto, "");
								String fecIniSitAdmRemoto = (String) oInfoDemDatos
										.get("CAM_DEM_FEC_INI_SAD");
								String uagInsRemoto = (String) oInfoDemDatos
										.get("CAM_DEM_UAG_INS");
								String caInsRemoto = UtilesDem
										.obtenerComunidadDemanda(m_isu,
												uagInsRemoto);
								String descCAInsRemoto = interTV
										.getElemento("TAUCOMAU", caInsRemoto,
												"");

								ArrayList valores = new ArrayList();
								valores.add(0, descCAInsRemoto);
								valores.add(1, descSitAdmRemoto);
								valores.add(2, descCauSitAdmRemoto);
								valores.add(3, fecIniSitAdmRemoto);
								oInfoError.addError("ERDEM0324", valores);
								bRetorno = false;
							}

						} // 8. Si la demanda no ha sido obtenida desde el
							// remoto...
						else {

							if (estadoDemanda != null) {

								if (estadoDemanda.equals("H")) {
									myLog.warn("ERROR E3"); // ERDEM0275 - La
															// demanda no
															// existe
															// (histórico
															// local/remoto)
									oInfoError.addError("ERDEM0275");
								} else if (estadoDemanda.equals("T")) {
									oInfoError.addError("ERDEM0316");
								}
							}
							bRetorno = false;
						}
					} catch (Exception e) {
						// Error de base de datos
						myLog.error(
								"consultaReno(). Excepción(4)."
										+ "\n oInfoPfsDatos:" + oInfoPfsDatos
										+ "\n oInfoDemDatos:" + oInfoDemDatos,
								e);
						oInfoError.addError("ERROR GENERAL REMOTO");
					}
				}

				// The common checks below overwrite bRetorno, so earlier false results survive
				// only as entries in the error map. prepararTransferenciaConsulta decides from
				// that map, not from this method's return value.
				InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
				InfoError oInfoInfor = m_iip.getMapaMsgInformativos();

				// 3. Comprobacion Errores + Advertencias + Informativos
				bRetorno = utilServDem.comprobacionesErrores(oInfoDemDatos,
						oInfoError, oInfoAdvice, oInfoInfor, null, m_iip
								.getModulo(), m_iip.getProceso(), m_iip
								.getClave());

				// For a historical or terminated demand, any ERDEM0081 is dropped so only the
				// state error is shown.
				if (oInfoError.contieneError("ERDEM0275")
						|| oInfoError.contieneError("ERDEM0316")) {
					// Limpiar errores ERDEM0081 (Comprobaciones de renovación)
					oInfoError.eliminaError("ERDEM0081");
				}
			}// sino no hay que procesar
		} catch (Exception e) {
			bRetorno = false;
			myLog.error(
					"consultaReno(). Excepción(5)."
							+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0)
							+ "\n oInfoPfsDatos:" + oInfoPfsDatos, e);
			oInfoError.addError("CAM_ERR", "ERDEM0002");
		} finally {

			// 9. Eliminar la consulta de Persona Física del m_iip pero
			// MANTENER el resto...
			m_iip.getDatos().clear();

			// All incoming data is dropped. Index 0 becomes this map holding only the person and
			// the demand found, which may be local, remote or null. prepararTransferenciaConsulta
			// reads it from there.
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs", oInfoPfsDatos);
			hDatos.put("infoDem", oInfoDemDatos);
			if (myLog.isDebugEnabled()) {
				myLog.debug("oInfoPfsDatos consultado" + oInfoPfsDatos);
				myLog.debug("oInfoDemDatos consultado" + oInfoDemDatos);
			}

			m_iip.addDatos(hDatos);
			// The façade is released whether or not the lookups succeeded.
			if (ejbFachadaDem != null) {
				ejbFachadaDem.remove();
			}
		}
		return bRetorno;
	}

	// Funcion que sirve para calcular nueva Proxima Renovacion
	/**
	 * Muestra los datos de consulta
	 * 
	 * @return bRetorno boolean
	 */
	private boolean prepararTransferenciaConsulta() {
		if (myLog.isDebugEnabled()) {
			myLog.debug("prepararTransferenciaConsulta");
		}

		boolean bRetorno = true;
		boolean recalculaPeriodos = false;
		UtilesServidorDem utilServDem = new UtilesServidorDem();

		// Obtenemos datos
		HashMap hDatos = (HashMap) m_iip.getDatos(0);

		boolean discapacidadEspecial = false;
		boolean caducado = false;

		try {
			// 1. Verificar si existen errores en el método consulta
			InfoError oInfoError = m_iip.getMapaMsgErrores();

			// Si ya hay errores se vuelve sin más proceso
			if (!oInfoError.isEmpty()) {
				myLog.warn("Errores ya introducidos" + oInfoError);
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");
				return false;
			}
				// Periods and dates are recalculated only for a demand found locally. A
				// remote-only demand passes through to the default destination.
				if (lbExisteLocal) { // La información mostrada serán los datos
										// de LOCAL.

					/* MODIFICACIO */

					// 2.1. Obtenermos si la discapacidad es especial
					if (myLog.isDebugEnabled())
						myLog.debug("DMD_TRA_DIS_ESP "
								+ interTV.getValor("DMD_TRA_DIS_ESP"));
					if (myLog.isDebugEnabled())
						myLog.debug("oInfoDemDatos" + oInfoDemDatos);
					if (interTV.getValor("DMD_TRA_DIS_ESP")
							.equalsIgnoreCase("S")) {
						discapacidadEspecial = UtilesDem
								.esDemandaConDiscapacidadEspecial(oInfoDemDatos);
					}
					if (myLog.isDebugEnabled())
						myLog.debug("discapacidadEspecial "
								+ discapacidadEspecial);

					// Obtenemos si la demanda está INSCRITA en la CA.
					boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(
							oInfoDemDatos, m_isu);

					// Si está inscrita en la CA
					if (esDemInscCA) {
						// 2. Fechas de proxima Renovacion
						// 2.1. Cogemos Proximas Fechas de Renovacion de Local
						// con la que se va a trabajar
						ArrayList aFechasProxRenoTablaAux = (ArrayList) oInfoDemDatos
								.getProximaRenovacion();
						// A deep copy, so marking an entry below does not alter the list held by
						// oInfoDemDatos until it is set back.
						ArrayList aFechasProxRenoTabla = (ArrayList) DeepClone
								.clone(aFechasProxRenoTablaAux);

						if (myLog.isDebugEnabled())
							myLog
									.debug("Fechas Proxima Renovacion de InfoDem"
											+ aFechasProxRenoTabla);

						// 2.2. Método que nos devuelve el resultado de calcular
						// la proxima renovacion.
						hProxRenovacion = utilServDem.calcularProximaRenovacion(
								m_iip, m_isu, oInfoDemDatos,
								discapacidadEspecial,
								fFechaSistema.fechaAString(), null);

						// 2.3. Si hubo errores que devolvemos los errores
						if (!(m_iip.getMapaMsgErrores().isEmpty()))
							return false;

						if (myLog.isDebugEnabled())
							myLog
									.debug("++++++++++++++++++++++++++hProxRenovacion --------> "
											+ hProxRenovacion);

						// PER_RENOV is a numeric string. A missing or non-numeric value throws and
						// ends in ERDEM0002 through the catch below.
						int periodoRenoCalculado = Integer
								.parseInt((String) hProxRenovacion
										.get("PER_RENOV"));
						if (myLog.isDebugEnabled())
							myLog
									.debug("++++++++++++++++++++++++++periodoRenoCalculado ---> "
											+ periodoRenoCalculado);
						// 2.4. Comprobamos con local y obtenemos ultimo
						// CAM_DEM_ULT_PER_REN_CAL
						String ultPerRenCal = (String) oInfoDemDatos
								.get("CAM_DEM_ULT_PER_REN_CAL");
						if (myLog.isDebugEnabled())
							myLog.debug("\n\nultPerRenCal: (original)   "
									+ ultPerRenCal);
						if (myLog.isDebugEnabled())
							myLog.debug("periodoCalculado (calcularProximaRenovacion):   "
									+ periodoRenoCalculado + "\n\n");
						// With no stored period the calculated one is used, so the two compare
						// equal and the stored dates may be kept.
						int periodoRenoTabla;
						if (ultPerRenCal == null)
							periodoRenoTabla = periodoRenoCalculado;
						else
							periodoRenoTabla = Integer.parseInt(ultPerRenCal);
						if (myLog.isDebugEnabled())
							myLog.debug("\n\nperiodoRenoTabla ---> "
									+ periodoRenoTabla);

						ArrayList aFechasProxRenoPantalla = new ArrayList();
						
						/* INSERCION */

						if (myLog.isDebugEnabled())
							myLog
									.debug("hProxRenovacion GRP_PROX_RENOV---> "
											+ hProxRenovacion
													.get("GRP_PROX_RENOV"));

						// 2.5. Coger la última fecha de reno de la últ per y
						// al final del array
						ArrayList aAccionesControl = (ArrayList) oInfoDemDatos
								.getAccionesControl();

						HashMap accionSelladoIntensivo = UtilesDem
								.comprobarAccionSelladoIntensivo(m_iip
										.getInterfaceTV(), aAccionesControl,
										fFechaSistema.fechaAString());

						if (myLog.isDebugEnabled())
							myLog
									.debug("\n\naFechasProxRenoTabla (Original) ---> "
											+ aFechasProxRenoTabla);
						if (myLog.isDebugEnabled())
							myLog
									.debug("\n\naFechasProxRenoTabla (Tamanyo) ---> "
											+ aFechasProxRenoTabla.size());
						String codSitLab = (String) oInfoDemDatos
								.get("CAM_DEM_COD_SIT_LAB_ACT");

						if (myLog.isDebugEnabled())
							myLog
									.debug("DiscapacidadEspecial:  "
											+ discapacidadEspecial);
						if (myLog.isDebugEnabled())
							myLog.debug("Situacion Laboral" + codSitLab);

						// Situation 01 or a special disability always forces the freshly
						// calculated dates.
						if ((codSitLab.equals("01"))
								|| discapacidadEspecial) {
							if (myLog.isDebugEnabled())
								myLog.debug("Es ocupado o discapacitado"
										+ codSitLab);
							recalculaPeriodos = true;
						}
						// The stored dates are kept only when all three hold: there are at least
						// two, no recalculation is forced, and either an intensive stamping action
						// exists or the period has not changed. Otherwise the calculated group
						// replaces them.
						boolean cambioFechas = false;
						ArrayList aFechasProxReno;
						// Comprobamos si hay dos fechas en el array de
						// fechasProxReno y si se ha cambiado de
						// situacion laboral en la demanda
						if ((aFechasProxRenoTabla.size() > 1)
								&& ((accionSelladoIntensivo != null) || (periodoRenoCalculado == periodoRenoTabla))
								&& (!recalculaPeriodos)) {
							// Regla 5 de bloqueo: si hay acciones de sellado
							// intensivo mantenemos las fechas
							// CAM_DEM_FEC_PRO_REN_SIC

							aFechasProxReno = (ArrayList) DeepClone
									.clone(aFechasProxRenoTabla);
							if (myLog.isDebugEnabled())
								myLog.debug("aFechasProxReno" + aFechasProxReno);
							aFechasProxRenoAux = (ArrayList) aFechasProxReno
									.clone();
							HashMap hFechas = new HashMap();

							if (aFechasProxReno.size() > 0)
								hFechas = (HashMap) aFechasProxReno.get(0);
							String fechaX = (String) hFechas
									.get("CAM_DEM_FEC_PRO_REN_SIC");
							HashMap hFechaRenovacionAux = new HashMap();
							String fechaAux = new String();
							int indicador = 0;
							// Finds the earliest stored date and marks that entry with CAM_ESTADO
							// 2; on ties the first one wins. Example: entries on the 10th, 2nd and
							// 20th of one month give indicador 1.
							for (int i = 1; i < aFechasProxReno.size(); i++) {
								hFechaRenovacionAux = (HashMap) aFechasProxReno
										.get(i);
								fechaAux = (String) hFechaRenovacionAux
										.get("CAM_DEM_FEC_PRO_REN_SIC");
								Fecha fX = new Fecha(fechaX);
								Fecha fAux = new Fecha(fechaAux);
								if (fX.comparaFechas(fAux) > 0) {
									hFechas = hFechaRenovacionAux;
									fechaX = fechaAux;
									indicador = i;
								}

							}
							hFechas.put("CAM_ESTADO", "2");
							if (myLog.isDebugEnabled())
								myLog.debug("indicador:" + indicador);
							if (myLog.isDebugEnabled())
								myLog.debug("hFechas" + hFechas);
							aFechasProxReno.set(indicador, hFechas);
						} else {
							if (myLog.isDebugEnabled())
								myLog.debug("Entro en cambio Fechas");
							// The calculated group replaces the stored dates, and cambioFechas
							// makes the new period be saved below.
							aFechasProxReno = (ArrayList) hProxRenovacion
									.get("GRP_PROX_RENOV");
							aFechasProxRenoAux = (ArrayList) aFechasProxReno.clone();
							aFechasProxRenoPantalla = (ArrayList) DeepClone
									.clone(aFechasProxReno);
							oInfoDemDatos
									.setProximaRenovacion(aFechasProxRenoPantalla);
							cambioFechas = true;

						}
						if (myLog.isDebugEnabled())
							myLog.debug("CambioFechas  ---> " + cambioFechas);
						if (myLog.isDebugEnabled())
							myLog.debug("++++++++aFechasProxReno ---> "
									+ aFechasProxReno);

						/* FIN INSERCION */

						// 2.6. Se toma la segunda fecha de proxima renovacion

						HashMap infoRenovacion = new HashMap();
						Fecha fFechaRenovacion = null;
						// The second entry is taken as the expected next renewal. With fewer than
						// two entries fFechaRenovacion stays null, which can trigger the
						// disability and permit warnings below.
						if (aFechasProxReno.size() > 1) {
							infoRenovacion = (HashMap) aFechasProxReno.get(1);
							fFechaRenovacion = new Fecha(
									(String) infoRenovacion
											.get("CAM_DEM_FEC_PRO_REN_SIC"));

							// Para poner la hora a 0:00 y no tener problemas al comparar fechas
							fFechaRenovacion.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
							
							fechaPrevProxRen = fFechaRenovacion.fechaAString();
						}

						// Whichever branch ran, the demand ends with aFechasProxReno. In the
						// change branch this replaces the deep copy set just before.
						oInfoDemDatos.setProximaRenovacion(aFechasProxReno);

						// The calculated period is saved only when the dates changed. Otherwise
						// the stored value, possibly null, is written back.
						if (cambioFechas) {
							oInfoDemDatos.put("CAM_DEM_ULT_PER_REN_CAL",
									hProxRenovacion.get("PER_RENOV").toString());
						} else {
							oInfoDemDatos.put("CAM_DEM_ULT_PER_REN_CAL",
									ultPerRenCal);
						}

						oInfoDemDatos.put("numFecRenov", hProxRenovacion
								.get("NUM_FEC_RENOV"));

						oInfoDemDatos.put("perRenov", hProxRenovacion
								.get("PER_RENOV"));
						// hDatos already holds this same oInfoDemDatos under infoDem, so the date
						// and period changes above are visible there. hProxRenovacion is stored so
						// renovacionDirecta can read PER_RENOV and the date group back from the
						// screen data. The demand appended next is a further element; index 0
						// stays hDatos.
						hDatos.put("hProxRenovacion", hProxRenovacion);

						// 4.1 Tratamiento de fechas
						m_iip.addDatos(oInfoDemDatos);
						if (fFechaRenovacion != null) {
							// 4.1.1 Debe existir una fecha prevista de
							// renovación después de almacenar en base de datos
							// la demanda.
							if (myLog.isDebugEnabled())
								myLog
										.debug("++++++++Primera Fecha Proxima Renovación ---> "
												+ fFechaRenovacion);
							else if (myLog.isDebugEnabled())
								myLog
										.debug("++++++++No hay primera Fecha Proxima Renovación");
						}

						// 5 Verificar si seran mostrados los mensajes
						// siguientes...

						// 5.0. Que la fecha de expiración del trabajador
						// discapacitado no sea menor o igual que la fecha de
						// proxima renovación.

						if (oInfoPfsDatos.get("CAM_PFS_FEC_FIN_DIS") != null) {
							Fecha fFechaFinDisc = new Fecha((String) oInfoPfsDatos
									.get("CAM_PFS_FEC_FIN_DIS"));
							fFechaFinDisc.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
							// Comprobar que la fecha prevista de renovación sea menor que la fecha de fin de discapacidad
							if ( // Que no exista fecha de renovacion
								fFechaRenovacion == null
								// Encontrada la fecha de expiración
								|| fFechaFinDisc.comparaFechas(fFechaRenovacion) <= 0) {

								if (myLog.isDebugEnabled()) {
									myLog.debug("++++++++MSG1++++++++");
								}

								if (fFechaRenovacion != null   && myLog.isDebugEnabled()) {
									myLog.debug("Resultado comparacion Fechas : " + (	fFechaFinDisc.comparaFechas(fFechaRenovacion) <= 0));
								}
								if (myLog.isDebugEnabled()) {
									myLog.debug("Fecha de fin de discapacidad"   +     fFechaFinDisc);
								}
								if (myLog.isDebugEnabled()) {
									myLog.debug("Fecha de proxima renovacion"  +         fFechaRenovacion);
								}
								
								ArrayList valores = new ArrayList();
								valores.add(oInfoPfsDatos.get("CAM_PFS_FEC_FIN_DIS"));
								m_iip.getMapaMsgAdvertencias().addError("CAM_DEM_IND_INT","ARDEM0002", valores);			
							}   // if fFechaRenovacion
						}
							

						// 5.1. Que existan discapacidades y no exista el flag de
						// "Mantenimiento de la demanda en el Proceso de
						// Renovación Desfavorable Puntual"
						ArrayList aDiscapacidades = (ArrayList) oInfoDemDatos
								.getDiscapacidad();
						if (myLog.isDebugEnabled())
							myLog.debug("aDiscapacidades" + aDiscapacidades);
						// ARDEM0003 needs at least one disability and no CAM_DEM_DES_MAN value.
						if ((!aDiscapacidades.isEmpty())
								&& (oInfoDemDatos.get("CAM_DEM_DES_MAN") == null)) {
							if (myLog.isDebugEnabled()) {
								myLog.debug("++++++++MSG2++++++++");
							}
							m_iip.getMapaMsgAdvertencias().addError(
									"ARDEM0003");
						}

						// 5.2. Que la demanda es de discapacidad especial.
						if (myLog.isDebugEnabled()) {
							myLog.debug("discapacidadEspecial ");
						}
						if (interTV.getValor("DMD_TRA_DIS_ESP").equalsIgnoreCase(
								"S")
								&& UtilesDem
										.esDemandaConDiscapacidadEspecial(oInfoDemDatos)) {
							if (myLog.isDebugEnabled()) {
								myLog.debug("++++++++MSG3++++++++");
							}
							ArrayList valores = new ArrayList();
							valores
									.add(interTV
											.getValor("DMD_NUM_MAX_REN_AUT_DIS"));
							m_iip.getMapaMsgAdvertencias().addError(
									"ARDEM0004", valores);

						}

						// 5.3 Fecha de Caducidad de Autorización para Trabajar
						// No es NULL
						if (oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM") != null) {
							Fecha fFechaCadPermiso = new Fecha((String) oInfoPfsDatos
									.get("CAM_PFS_FEC_CAD_AUT_ADM"));
							fFechaCadPermiso.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
							
							// Comprobar que la fecha de caducidad no es una
							// fecha anterior a la actual.
							if (fFechaCadPermiso.comparaFechas(fFechaSistema) <= 0) {
								if (myLog.isDebugEnabled()) {
									myLog.debug("++++++++MSG5++++++++");
								}
								caducado = true;
								ArrayList valores = new ArrayList();
								valores.add(oInfoPfsDatos
										.get("CAM_PFS_FEC_CAD_AUT_ADM"));
								m_iip.getMapaMsgAdvertencias().addError(
										"CAM_DEM_IND_INT", "ARDEM0006", valores);
							}
							// Comprobar que si la fecha prevista de renovación
							// es diferente de NULL la fecha de caducidad es
							// posterior a la prevista de renovación.
							if (// Si la fecha de caducidad es posterior a la prevista de renovacion && ningun error
								(caducado == false)
								&& (fFechaRenovacion == null
								|| fFechaCadPermiso.comparaFechas(fFechaRenovacion) <= 0)) { // Comprobar
																// que no sea
																// caducado ??

								if (myLog.isDebugEnabled()) {
									myLog.debug("++++++++MSG4++++++++");
								}
								// 5.3.2 Mostrar mensaje informativo warning 5
								// ( ArrayValues[CAM_PFS_FEC_CAD_AUT_ADM])
								ArrayList valores = new ArrayList();
								valores.add(oInfoPfsDatos
										.get("CAM_PFS_FEC_CAD_AUT_ADM"));

								m_iip.getMapaMsgAdvertencias().addError(
										"CAM_DEM_IND_INT", "ARDEM0005", valores);
							}
						}

					}

				}

			// Reaching here without an exception routes to demreno; the catch below routes to an
			// empty action.
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");

			if (bRetorno) {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demreno");
			} else {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");
			}

			if (myLog.isDebugEnabled()) {
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
				myLog.debug("accionDest" + hDatos.get("accionDest"));
			}
		} catch (Exception e) {
			myLog.error(
					"prepararTransferenciaConsulta(). Excepción."
							+ "\n oInfoDemDatos:" + oInfoDemDatos, e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			bRetorno = false;
		}
		return bRetorno;
	}

	// ALTA

	/**
	 * Procesa la acción de modificación
	 */
	private InterfaceInfoProceso procesarModificacion() {
		try {
			// renovacionDirecta runs only when completarReno succeeded. Its result is not used;
			// prepararTransferenciaAlta picks the destination from the error map alone.
			if (completarReno()) {
				renovacionDirecta();
			}
			prepararTransferenciaAlta();

			if (myLog.isDebugEnabled())
				myLog.debug("Datos" + m_iip.getDatos());
			if (myLog.isDebugEnabled())
				myLog
						.debug("********************************************************************");
			if (myLog.isDebugEnabled())
				myLog
						.debug("***Salida de procesarModificacion*******************************************");
			if (myLog.isDebugEnabled())
				myLog
						.debug("********************************************************************");
		} catch (Exception e) {
			myLog.error(
					"procesarModificacion(). Excepción."
							+ "\n m_iip.getDatos():" + m_iip.getDatos(), e);
		}
		return m_iip;
	}

	/**
	 * Obtiene la información de renovación de demanda introducida por el
	 * usuario y la muestra en el log.
	 * 
	 * @return boolean
	 */
	private boolean completarReno() {
		boolean bRetorno = true;
		if (myLog.isDebugEnabled())
			myLog
					.debug("***************COMPLETAR RENOVACION***********************************");
		// Only reads the screen demand for logging. It fails only if the screen data cannot be
		// read as a map holding an InfoDem.
		try {
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			// 1. Obtener información de la demanda introducida por el usuario
			// desde la pantalla de alta.
			InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
			if (myLog.isDebugEnabled())
				myLog
						.debug("***************Guardar Fechas Proxima Renovacion*********************************");
			
			if (myLog.isDebugEnabled())
				myLog
						.debug("***************Guardar periodo de renovacion*********************************");
			if (myLog.isDebugEnabled())
				myLog
						.debug("***************Guardado************************");

			if (myLog.isDebugEnabled())
				myLog.debug("DEM previo a inscripción" + oInfoDemPantalla);
		} catch (Exception e) {
			myLog
					.debug(
							e
									+ "completarReno(). Excepción."
									+ "\n m_iip.getDatos(0):"
									+ m_iip.getDatos(0), e);
			bRetorno = false;
		}
		return bRetorno;
	}

	/**
	 * Realiza la inserción en el modelo de datos de la información de demanda
	 * proporcionada por el usuario.
	 * 
	 * @return bRetorno boolean
	 */
	private boolean renovacionDirecta() {

		if (myLog.isDebugEnabled()) {
			myLog.debug("renovacionDirecta");
		}

		// 0. Inicializaciones
		boolean bRetorno = true;
		UtilesServidorDem utilServDem = new UtilesServidorDem();
		EJBFachadaDemanda ejbFachadaDem = null;
		InfoDem oInfoDemPantalla = null;
		InfoPfs oInfoPfsPantalla = null;
		// Cleared so the finally block falls back to the screen demand if anything below fails
		// before a new value is set.
		oInfoDemDatos = null;
		try {
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);

			// 1. Obtener información de la demanda introducida por el usuario
			// desde la pantalla de alta.
			oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
			// Two separate deep copies are made. oInfoDem feeds the checks, the DARDE flag and
			// billing below. oInfoDemDatos must be set before validaRequisitosRenovacion runs,
			// because that method reads the next-renewal dates and CAM_DEM_FEC_PRE_REN_NUE from
			// this field, not from a parameter.
			InfoDem oInfoDem = (InfoDem) DeepClone.clone(oInfoDemPantalla);

			// Se clona para que oInfoDemDatos no comparta referencias con
			// oInfoDem
			oInfoDemDatos = (InfoDem) DeepClone.clone(oInfoDemPantalla);

			oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");

			if (myLog.isDebugEnabled()) {
				myLog.debug("oInfoDemPantalla" + oInfoDemPantalla);
			}

			// 2. Obtenemos la fecha de sistema
			fFechaSistema = new Fecha();
			if (myLog.isDebugEnabled()) {
				myLog.debug("Fecha sistema" + fFechaSistema);
			}

			// Local variable; the field of the same name is not changed in this method.
			String fechaPrevProxRen = null;
			String codSitAdm = (String) oInfoDem.get("CAM_DEM_COD_SIT_ACT");
			// 3. Obtener CAM_DEM_FEC_REA_REN (FECHA REAL)
			String fechaRealRenovacion = (String) oInfoDem.get("CAM_DEM_FEC_REA_REN");
			// Obtenemos si la demanda está INSCRITA en la CA.
			boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(
					oInfoDemPantalla, m_isu);

			// 4. Fecha real anterior o igual a fecha de sistema
			Fecha fechaReal = new Fecha(fechaRealRenovacion);
			//Representa la fecha de la ultima renovacion en la lista de previstas
			String ultPerRenCal = (String) oInfoDem.get("CAM_DEM_FEC_PRE_REN_NUE");
			boolean bandera=true;
			if (myLog.isDebugEnabled()) {
				myLog.debug("fechaRealRenovacion:     " + fechaRealRenovacion
						+ "\n\n");
			}
			if (myLog.isDebugEnabled()) {
				myLog.debug("Ultima fecha renovacion: " + ultPerRenCal + "\n\n");
			}

			EJBFachadaPersonaFisica fachada =  FactoriaPersonaFisica.getFachadaPfs();
			oInfoPfsCompleta  = fachada.consultaPersonaFisicaCompleta(m_isu, (String)oInfoDem.get("CAM_PFS_TIP_DOC"), (String)oInfoDem.get("CAM_PFS_NUM_DOC"), (String)oInfoDem.get("CAM_PFS_LET_DOC"));
			
			// Si está inscrita en la comunidad autónoma
			if (esDemInscCA) {
				// Checks run only for situation A; any other situation goes straight to the
				// renewal. validaRenoAutAdm runs only if validaRequisitosRenovacion passed.
				if (codSitAdm.equals("A")
						&& (!validaRequisitosRenovacion(true, fechaRealRenovacion,
								codSitAdm)
						// MARCAJE DE BLOQUEOS Y DEMANDA AL MISMO TIEMPO
						|| !utilServDem.validaRenoAutAdm(m_iip, oInfoDem, oInfoPfsCompleta, fechaRealRenovacion, new Fecha()
							.fechaAString()))) {
					bRetorno = false;
				} else {
					if (myLog.isDebugEnabled())
						myLog.debug("Actualización DEMANDA inscrita en CA");

					// 5. Rellenar con informacion de Proximas Renovaciones
					ArrayList fechasProxRenovacion = (ArrayList) oInfoDemPantalla
							.getProximaRenovacion();

					if (myLog.isDebugEnabled())
						myLog.debug("fechasProxRenovacion"
								+ fechasProxRenovacion);
					// Dates come from the screen. Period, count and last date come from what the
					// consultation stored, or are null when it stored nothing.
					HashMap hProxRen = new HashMap();
					hProxRen.put("GRP_PROX_RENOV", fechasProxRenovacion);

					// 6. Obtener informacion de Buzon Salida
					hProxRenovacion = (HashMap) hDatosPantalla
							.get("hProxRenovacion");
					if (myLog.isDebugEnabled())
						myLog.debug("hProxRenovacion" + hProxRenovacion);
					if (hProxRenovacion != null) {

						hProxRen.put("PER_RENOV", hProxRenovacion
								.get("PER_RENOV"));
						hProxRen.put("NUM_FEC_RENOV", hProxRenovacion
								.get("NUM_FEC_RENOV"));
						hProxRen.put("FEC_ULT_RENOV", hProxRenovacion
								.get("FEC_ULT_RENOV"));
					} else {
						hProxRen.put("PER_RENOV", null);
						hProxRen.put("NUM_FEC_RENOV", null);
						hProxRen.put("FEC_ULT_RENOV", null);
					}
					if (myLog.isDebugEnabled())
						myLog.debug("hProxRen" + hProxRen);
					// 7. Obtener informacion de la demanda
					// CAM_DEM_HORAREN, CAM_DEM_MEDRENGRF, CAM_DEM_PREFAIDREN
					// , CAM_DEM_FECPREREN
					fechaPrevProxRen = (String) oInfoDemPantalla
							.get("CAM_DEM_FEC_PRE_REN_NUE");

					// 8. Obtenemos CAM_DEM_ACCREN
					String accion = (String) oInfoDemPantalla
							.get("CAM_DEM_ACC_REN");
					if (myLog.isDebugEnabled())
						myLog.debug("Accion realizada:" + accion);

					// incluirMejoraEmpleo returns the object it receives. From here oInfoDemDatos
					// is the screen demand itself, not the copy made above, and any collective it
					// adds is also on oInfoDemPantalla.
					oInfoDemDatos = incluirMejoraEmpleo(oInfoDemPantalla,
							interTV, fFechaSistema.toString());

					// 9. Llamamos al caso de uso DEM052 - Realizar Renovación.
					HashMap hResult = new HashMap();
					if (myLog.isDebugEnabled())
						myLog
								.debug("Llamamos al caso de uso DEM052 - 'Realizar Renovacion'");

					// infoDem_ant is taken from the screen data. RESULTADO must be an Integer, and
					// 0 means success.
					hResult = utilServDem.realizarRenovacion(m_iip, m_isu, m_sc,
							(InfoDem) hDatosPantalla.get("infoDem_ant"),
							oInfoDemDatos, hProxRen, accion, fechaPrevProxRen,
							false, fechaReal.fechaAString());

					if (myLog.isDebugEnabled())
						myLog.debug("hResult" + hResult);
					int result = ((Integer) hResult.get("RESULTADO"))
							.intValue();

					// 9.1 Comprobar resultado llamada al caso uso DEM052
					// Se han producido errores
					if (result != 0) {
						myLog.warn("Error en realizarRenovacion:" + result);
						bRetorno = false;
					}
					// Se han realizado validaciones correctamente
					else {

						// 10. Completar mensajes informativos de renovacion
						// directa
						if (myLog.isDebugEnabled())
							myLog.debug("hProxRenovacion" + hProxRenovacion);

						// Uses the second date in GRP_PROX_RENOV; with fewer than two dates
						// the check is skipped.
						if (((ArrayList) hProxRenovacion.get("GRP_PROX_RENOV")).size() > 1)
						utilServDem
								.compruebaMensajesInformativos(
										m_iip,
										oInfoDem,
										oInfoPfsCompleta,
										(String) ((HashMap) ((ArrayList) hProxRenovacion
												.get("GRP_PROX_RENOV")).get(1))
												.get("CAM_DEM_FEC_PRO_REN_SIC"),
										new Fecha().fechaAString());

						// 10.1. ¿La demanda presenta un bloqueo de renovación
						// no
						// presencial?
						//RENOVACION: COLECTIVOS NON IMJ
						if (oInfoDem
								.estaRenovacionNoPresBloqueada(new Fecha()
										.fechaAString()))
							m_iip.getMapaMsgInformativos()
									.addError("IRDEM0111");

						// 10.2. ¿La demanda se encuentra en situación de
						// sellado
						// intensivo?

						ArrayList aAccionesControl = (ArrayList) oInfoDem
								.getAccionesControl();

						HashMap accionSelladoIntensivo = UtilesDem
								.comprobarAccionSelladoIntensivo(
										aAccionesControl, new Fecha()
												.fechaAString(),
										true);
						boolean bDemSegInt = accionSelladoIntensivo != null;

						if (bDemSegInt)
							m_iip.getMapaMsgInformativos()
									.addError("IRDEM0112");

					}

				}
			} else {
				// Controles Renovacion No Inscrita en CA
				if  ( codSitAdm.equals("A") && 
					(!validaRequisitosRenovacion(false, fechaRealRenovacion,
						codSitAdm) 
						|| (!utilServDem.validaRenoAutAdm(m_iip,
								oInfoDem, oInfoPfsPantalla,
								fechaRealRenovacion, new Fecha()
										.fechaAString()))
						||  !bandera)) {
					myLog.warn("ERROR E7 - REMOTO");
					bRetorno = false;
				} else {

					if (myLog.isDebugEnabled())
						myLog.debug("Actualización DEMANDA no inscrita en CA");
					// 2. Obtener informacion de la demanda
					// CAM_DEM_FEC_PRE_REN_NUE, CAM_DEM_HORAREN,
					// CAM_DEM_MEDRENGRF, CAM_DEM_PREFAIDREN , CAM_DEM_FECPREREN
					fechaPrevProxRen = (String) oInfoDemPantalla
							.get("CAM_DEM_FEC_PRE_REN_NUE");

					// 3. Obtenemos el CAM_DEM_HORAREN
					Fecha oFechaActual = new Fecha();

					if (myLog.isDebugEnabled())
						myLog.debug("fecha actual" + oFechaActual);
					// Builds HHMM with zero padding, so 9:05 gives 0905.
					String horaAct = new Integer(oFechaActual.getHora())
							.toString();

					if (horaAct.length() < 2) {
						String horaActAux = "0" + horaAct;
						horaAct = horaActAux;
					}

					String minutoAct = new Integer(oFechaActual.getMinuto())
							.toString();
					if (minutoAct.length() < 2) {
						String minutoActAux = "0" + minutoAct;
						minutoAct = minutoActAux;
					}

					String sHoraSistema = horaAct + minutoAct;
					if (myLog.isDebugEnabled())
						myLog.debug("sHoraSistema:" + sHoraSistema);

					// 4. Obtenemos el CAM_UAG_REN (UAG de la entidad gestora)
					String uagRen = m_isu.getCodigoUAGEntidadGestora();

					// 5. Inicializamos el CAM_DEM_ACCREN y
					// CAM_DEM_PREFAIDREN
					// Valor inicializacion si no está inscrita en la CA=10

					oInfoDemPantalla.put("CAM_DEM_ACC_REN", "10");
					oInfoDemPantalla.put("CAM_DEM_FEC_PRE_REN",
							fechaPrevProxRen);
					oInfoDemPantalla.put("CAM_DEM_HOR_DAR", sHoraSistema);
					oInfoDemPantalla.put("CAM_DEM_UAG_REN", uagRen);
					//RENOVACION: CAPTURA, METODO DE RENOVACION CAM_DEM_MED_REN
					oInfoDemPantalla.put("CAM_DEM_MED_REN", "1");

					try {
						if (myLog.isDebugEnabled()) {
							myLog.debug("Demanda a renovar" + oInfoDemPantalla);
						}
						ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

						if (myLog.isDebugEnabled())
							myLog.debug("Llamamos a renovarRemoto");
						oInfoDemDatos = ejbFachadaDem.renovarRemoto(
								oInfoDemPantalla, m_isu);

						if (myLog.isDebugEnabled())
							myLog
									.debug("Demanda obtenida al renovar en remoto"
											+ oInfoDemDatos);

						if ((oInfoDemDatos == null)
								|| (!oInfoDemDatos.getErrores().isEmpty())) {
							myLog.warn("Hay errores al renovar en remoto.");
							bRetorno = false;
							if (oInfoDemDatos == null)
								m_iip.getMapaMsgErrores().addError(
										"CAM_ERR", "ERDEM0208");

							if (oInfoDemDatos != null) {
								List aErrores = oInfoDemDatos.getErrores();
								if (myLog.isDebugEnabled()) {
									myLog.debug("Errores" + aErrores);
								}
								String errorRemoto = null;

								// Each remote error code maps to one message. DEM_NO_EXISTE_REMOTO
								// gives ERDEM0295 and DEMANDA_EN_PLA_RENOVACIO_PRESENCIAL gives
								// ERDEM0472. SRV_NO_EXISTE and any other code give ERDEM0208.
								for (int i = 0; i < aErrores.size(); i++) {
									errorRemoto = (String) aErrores.get(i);
									if (errorRemoto
											.equalsIgnoreCase("DEM_NO_EXISTE_REMOTO")) {
										myLog
												.warn("La demanda no existe en remoto");
										m_iip.getMapaMsgErrores().addError(
												"CAM_ERR", "ERDEM0295");

									}
									// Se recoge el error de SRV no
									// existe para pantallas de TE
									else if (errorRemoto
											.equalsIgnoreCase("SRV_NO_EXISTE")) {
										myLog
												.warn("El servicio solicitado no existe en remoto");
										m_iip.getMapaMsgErrores().addError(
												"CAM_ERR", "ERDEM0208");

									}
									else if (errorRemoto
											.equalsIgnoreCase("DEMANDA_EN_PLA_RENOVACIO_PRESENCIAL")) {

										myLog
												.warn("La Dmd té actiu un bloqueig renovació no presencial a remot");
										m_iip.getMapaMsgErrores().addError(
												"CAM_ERR", "ERDEM0472");
										
									}
									else {
										myLog
												.warn("Error general de comunicaciones:"
														+ errorRemoto);
										m_iip.getMapaMsgErrores().addError(
												"CAM_ERR", "ERDEM0208");

									}
								}

							}

						}

					} catch (Exception e) {
						myLog
								.error(
										"renovacionDirecta(). Excepción(1)."
												+ "\n oInfoDemPantalla:"
												+ oInfoDemPantalla, e);
						// m_sc can be null; when present, the container transaction is marked for
						// rollback.
						if (m_sc != null)
							m_sc.setRollbackOnly();
						m_iip.getMapaMsgErrores().addError("ERDEM0002");
						bRetorno = false;
					}

				}

			}

			// 5. Marcar emision DARDE y registrar la facturación.
			if (bRetorno) {

				// DARDE is flagged only for a demand registered in this CA with at least one
				// inserted next-renewal date.
				List aFecProxRenIns = UtilesInfo
						.obtenerInsertados(oInfoDem.getProximaRenovacion());

				if (esDemInscCA) {
					if (!aFecProxRenIns.isEmpty())
						m_emitirDarde = true;
				}

				// Billing is skipped only for renewal medium 4; a missing medium still bills.
				if (!"4".equalsIgnoreCase((String) oInfoDem
						.get("CAM_DEM_MED_REN"))) {
					registrarFacturacion(oInfoDem, oInfoPfsPantalla);
				}
			}

		} catch (DatosException de) {
			// DatosException is not logged. INDICADORES DIFERENTES maps to ERDEM0442 and anything
			// else to ERDEM0002; both roll back.
			if ("INDICADORES DIFERENTES".equals(de.getMensaje()))
				m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0442");

			else
				m_iip.getMapaMsgErrores().addError("ERDEM0002");

			if (m_sc != null)
				m_sc.setRollbackOnly();
			bRetorno = false;
		} catch (Exception e) {

			myLog.error(
					"renovacionDirecta(). Excepción(2)."
							+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0), e);
			if (m_sc != null)
				m_sc.setRollbackOnly();
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		} finally {

			// 6. Eliminar los datos del m_iip excepto la información de la
			// Persona.
			m_iip.getDatos().clear();

			// Index 0 becomes a fresh map with the screen person and the renewed demand, or the
			// screen demand when none was returned. prepararTransferenciaAlta reads it from there.
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs", oInfoPfsPantalla);

			if (oInfoDemDatos != null)
				hDatos.put("infoDem", oInfoDemDatos);

			else
				hDatos.put("infoDem", oInfoDemPantalla);

			m_iip.addDatos(hDatos);
			UtilsServidor.removeEJB(ejbFachadaDem, myLog);
		}

		if (myLog.isDebugEnabled()) {
			myLog.debug("Datos insertados" + m_iip.getDatos());
			myLog.debug("Errores" + m_iip.getMapaMsgErrores());
			myLog.debug("Salida de procesar alta");
		}
		return bRetorno;
	}

	private InfoDem incluirMejoraEmpleo(InfoDem oInfoDem, InterfaceTV oTV,
			String fechaSistema) {
		if (myLog.isDebugEnabled())
			myLog.debug("incluirMejoraEmpleo");

		InfoDem infoDem = oInfoDem;
		String codSitLab = (String) infoDem.get("CAM_DEM_COD_SIT_LAB_ACT");

		// Collective 20 is added only to a situation 01 demand without benefits, and only when the
		// demand lacks it and table COLESSIC has a non-empty entry for 20. The collectives list is
		// changed in place.
		if ((codSitLab.equals("01"))
				&& (!infoDem.esPerceptorPrestaciones())) {
			if (myLog.isDebugEnabled())
				myLog.debug("Es Ocupado y no es Perceptor.");
			ArrayList aColectivosEspeciales = (ArrayList) infoDem
					.getColectivosEspeciales();
			if (myLog.isDebugEnabled())
				myLog.debug("aColectivosEspeciales" + aColectivosEspeciales);
			if (!UtilesInfo.contieneValor(aColectivosEspeciales,
					"20", "CAM_DEM_COD_COL_ESP")) {
				if (myLog.isDebugEnabled())
					myLog.debug("No contiene el colectivo de Mejora de empleo");
				String colEspMejoraEmpleo = oTV.getElemento("COLESSIC",
						"20", "");

				if ((colEspMejoraEmpleo != null)
						&& (!colEspMejoraEmpleo.equals(""))) {
					if (myLog.isDebugEnabled()) {
						myLog
								.debug("El colectivo de Mejora de empleo esta vigente para esta CA. Se añade a la demanda.");
					}
					HashMap hColEsp = new HashMap();
					hColEsp.put("CAM_DEM_COD_COL_ESP", "20");
					hColEsp.put("CAM_DEM_FEC_COL_ESP", fechaSistema);
					hColEsp.put("CAM_ESTADO", "3");
					aColectivosEspeciales.add(hColEsp);
					infoDem.setColectivosEspeciales(aColectivosEspeciales);
				}

			}

		}

		return infoDem;
	}

	private boolean prepararTransferenciaAlta() {
		boolean bRetorno = true;

		HashMap hDatos = (HashMap) m_iip.getDatos(0);
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("MAPA DE ERRORES" + m_iip.getMapaMsgErrores());
			// The info screen is reached when there are no errors or when ERDEM0193 is among them.
			// Only this route passes emitirDarde on.
			if (m_iip.getMapaMsgErrores().isEmpty()
					|| m_iip.getMapaMsgErrores().contieneError("ERDEM0193")) {
				hDatos.put("emitirDarde", Boolean.valueOf(this.m_emitirDarde));
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demrenoinfo");
			} else {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demreno");
			}

			if (myLog.isDebugEnabled()) {
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
				myLog.debug("accionDest" + hDatos.get("accionDest"));
			}
		} catch (Exception e) {
			myLog.error(
					"prepararTransferenciaAlta(). Excepción.\n hDatos:"
							+ hDatos, e);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demreno");
			bRetorno = false;
		}

		return bRetorno;
	}

	private InfoMantRegFact registrarFacturacion(InfoDem oInfoDem,
			InfoPfs oInfoPfs) throws Exception {
		UtilesDem utilesDem = new UtilesDem();
		InfoMantRegFact oInfoMantRegFact = null;
		SiRegFact siRegFact = null;
		Fecha fFechaSis = null;
		String sFacDem = null;

		try {
			// Atributo de sesión insertado cuando en consola de administración
			// está
			// definido el parámetro correspondiente a la facturación y a la CA
			// seleccionada.
			// VALORES POSIBLES: S
			// N
			sFacDem = (String) m_isu.getValor("FAC_DEM");
			if (myLog.isDebugEnabled())
				myLog
						.debug("(RENOVACION DIRECTA) Tratamiento de Facturacion - sFacDem:"
								+ sFacDem);

			if (myLog.isDebugEnabled())
				myLog.debug("Objeto de Intercambio actual" + oInfoDem);

			// Si está facturación activada
			if (sFacDem != null) {

				// Billing applies only when session value FAC_DEM is S and the person's origin is
				// PROCEDENCIA_CCAA. A null FAC_DEM skips it.
				if ((sFacDem.equalsIgnoreCase("S"))
						&& (oInfoPfs.getProcedencia().equalsIgnoreCase(
								"PROCEDENCIA_CCAA"))) {

					oInfoMantRegFact = new InfoMantRegFact();
					siRegFact = new SiRegFact();
					fFechaSis = new Fecha();

					// 1. Rellenar datos de factura
					// 1.1 Fechas de accion
					oInfoMantRegFact.put("ADM_AF_ACC_FAC", "300");
					oInfoMantRegFact.put("ADM_AF_FEC_ACC", fFechaSis
							.fechaAString());

					// 1.2 Informacion de acceso
					oInfoMantRegFact.put("ADM_AF_COD_ETG", m_isu
							.getIdEntidadGestora());
					oInfoMantRegFact.put("ADM_AF_COD_USU", m_isu.getIdUsuario());

					// 2. Rellenar datos de registro de factura
					oInfoMantRegFact.put("ADM_AFD_IDE_DEM", oInfoPfs
							.get("CAM_PFS_COD"));
					

					// Se añade info del estado inicial / final
					oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
					// Initial and final state are written with the same value.
					oInfoMantRegFact.put("ADM_AFD_EST_FIN_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
					
					
					boolean insCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem,
							this.m_isu);
					if (myLog.isDebugEnabled())
						myLog.debug("Inscripcion CA: " + insCA);

					if (insCA) {
						// CA NO facturable
						oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "N");
					} else {
						// CA facturable
						oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "S");
					}

					// 3. Dar de alta el registro de facturacion
					oInfoMantRegFact = siRegFact
							.altaRegDemFact(oInfoMantRegFact);
					if (myLog.isDebugEnabled())
						myLog
								.debug("Informacion de Mantenimiento de Registro de Facturacion"
										+ oInfoMantRegFact);

					// 4. Si se ha producido error
					if (oInfoMantRegFact == null) {
						// Mensaje Error Informar a usuario.
						List list = new ArrayList();
						// A null result, or any exception in the catch below, only adds IRDEM0050
						// with date, action key and login, and sends agenda message 203. Null is
						// returned without rollback, so the renewal stands.
						list.add(UtilesServidorReglas.getFechaSistemaAsString());
						list.add(m_iip.getClave());
						list.add(m_isu.getLogin());

						m_iip.getMapaMsgInformativos().addError("IRDEM0050",
								list);

						// Enviar Mensaje ( 203 XXX - Realizacion accion sobre
						// Demanda en fecha a Usuario: XXX )
						this.enviarMensajeAgenda(oInfoPfs);

						// No realizar Rollback
						return null;
					}

				}
			}
		} catch (Exception e) {
			myLog
					.error(
							"registrarFacturacion(InfoDem oInfoDem, InfoPfs oInfoPfs). Excepción."
									+ "\n oInfoDem:" + oInfoDem
									+ "\n oInfoPfs:" + oInfoPfs, e);
			List list = new ArrayList();
			list.add(UtilesServidorReglas.getFechaSistemaAsString());
			list.add(m_iip.getClave());
			list.add(m_isu.getLogin());

			m_iip.getMapaMsgInformativos()
					.addError("IRDEM0050", list);

			this.enviarMensajeAgenda(oInfoPfs);
			return null;
		}
		return oInfoMantRegFact;

	}

	private boolean validaRequisitosRenovacion(boolean inscCA,
			String fechaRealRen, String codSitAdm) {
		// Inicializaciones
		boolean _correcto = false;
		Entidades entRenovacion = new Entidades();
		UtilesServidorDem utilServDem = new UtilesServidorDem();
		InfoError oInfoError = m_iip.getMapaMsgErrores();

		try {

			// 1. Obtener la fecha de sistema.
			fFechaSistema.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);

			if (myLog.isDebugEnabled())
				myLog
						.debug("++++++++++++++++++++++++ FECHA SISTEMA ++++++++"
								+ fFechaSistema);
			if (myLog.isDebugEnabled())
				myLog.debug("Fecha REAL de Renovacion:" + fechaRealRen);

			// Obtener fecha real renovacion.
			Fecha fFechaRealRen = null;
			if (fechaRealRen != null)
				fFechaRealRen = new Fecha(fechaRealRen);
			HashMap hFechaRenovacion;

			// 2. Obtener fecha prevista menor.
			ArrayList aFechasProxReno = (ArrayList) oInfoDemDatos
					.getProximaRenovacion();
			if (myLog.isDebugEnabled())
				myLog
						.debug("************************aFechasProxReno"
								+ aFechasProxReno);

			// fechaRenovacion is a field, so with an empty list it keeps the value from an earlier
			// call.
			if (aFechasProxReno.size() > 0) {
				hFechaRenovacion = (HashMap) aFechasProxReno.get(0);
				fechaRenovacion = (String) hFechaRenovacion
						.get("CAM_DEM_FEC_PRO_REN_SIC");
			}

			if (myLog.isDebugEnabled())
				myLog
						.debug("Primera fecha de proxima renovacion:"
								+ fechaRenovacion);

			Fecha fRenovacion = null;
			if (fechaRenovacion != null)
				fRenovacion = new Fecha(fechaRenovacion);

			HashMap hFechaRenovacionAux = new HashMap();
			String fechaAux = new String();
			// Keeps the earliest date. Example: the 10th, 2nd and 20th give the 2nd.
			for (int i = 1; i < aFechasProxReno.size(); i++) {
				hFechaRenovacionAux = (HashMap) aFechasProxReno.get(i);
				fechaAux = (String) hFechaRenovacionAux
						.get("CAM_DEM_FEC_PRO_REN_SIC");
				fRenovacion = new Fecha(fechaRenovacion);
				Fecha fAux = new Fecha(fechaAux);
				if (fRenovacion.comparaFechas(fAux,false) > 0) {
					fechaRenovacion = fechaAux;
				}

			}

			if (myLog.isDebugEnabled())
				myLog
						.debug("++++++++++++++++++++++++ FECHA PREVISTA PROXIMA RENOVACION  ++++++"
								+ fechaRenovacion);

			Fecha fFechaRenovacion = null;

			if ((fechaRenovacion != null) && (!fechaRenovacion.equals(""))) {
				fFechaRenovacion = new Fecha(fechaRenovacion);
				fFechaRenovacion.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
			}
			if (myLog.isDebugEnabled())
				myLog
						.debug("++++++++++++++++++++++++ FECHA PREVISTA PROXIMA RENOVACION 2 ++++++"
								+ fFechaRenovacion);

			// 3.1. Que la fecha real de renovación no sea mayor a la fecha del
			// sistema
			if ((fFechaRealRen != null)
					&& (fFechaRealRen.comparaFechas(fFechaSistema,false) > 0)) {
				// A real date later than the system date fails with ERDEM0103. A null real date
				// skips this check.
				myLog.warn("La fecha real no puede ser mayor que la fecha de sistema");
				_correcto = false;
				oInfoError.addError("ERDEM0103");
			} else {

				if (myLog.isDebugEnabled()) {
					myLog
							.debug("++++++++++++++++++++++++ COD.MUNICIPIO ENTIDAD+"
									+ m_isu.getCodigoMunicipioEntidad());
				}

				// 3.2. Si fecha prevista renovación != NULL
				if (fFechaRenovacion != null) {
					// 3.2.1 Fecha real menor o mayor de la fecha de limite
					// permitido...
					// Obtenemos las acciones de control.
					ArrayList aAccionesControl = (ArrayList) oInfoDemDatos
							.getAccionesControl();

					// The date actually validated is CAM_DEM_FEC_PRE_REN_NUE. The earliest list
					// date found above only decides whether this validation runs at all.
					String fechaInicioCalculo = fFechaSistema.fechaAString();

					// Se valida contra la fecha prevista de renovacion nueva
					fFechaRenovacion = new Fecha( (String) oInfoDemDatos.get("CAM_DEM_FEC_PRE_REN_NUE")  );
					
					
					// La fecha real admite osea que no va mas alla del limite
					_correcto = utilServDem.validaFechaRealLimite(
							fFechaRenovacion, fFechaRealRen, entRenovacion,
							codSitAdm, inscCA, fechaInicioCalculo,
							aAccionesControl, m_isu, m_iip);

				}
			} // fin if
		} catch (Exception e) {
			myLog
					.error(
							"validaRequisitosRenovacion(boolean inscCA,String fechaRealRen, String codSitAdm). Excepción."
									+ "\n inscCA:" + inscCA
									+ "\n fechaRealRen:" + fechaRealRen
									+ "\n codSitAdm:" + codSitAdm
									+ "\n oInfoDemDatos:" + oInfoDemDatos, e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		// True only when an expected renewal date exists and validaFechaRealLimite accepts the
		// real date. With no expected date it stays false and no error is added here, and
		// renovacionDirecta then stops an active demand.
		return _correcto;
	}

	private void enviarMensajeAgenda(InfoPfs oInfoPfs) {
		// Obtener IdEG solicitante y creamos lista
		String idEG = m_isu.getIdEntidadGestora();
		ArrayList aEG = new ArrayList();
		aEG.add(idEG);

		UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
		HashMap hDatosMensaje = new HashMap();

		String tipoDoc = (String) oInfoPfs.get("CAM_PFS_TIP_DOC");
		String numDoc = (String) oInfoPfs.get("CAM_PFS_NUM_DOC");
		String letraDoc = (String) oInfoPfs.get("CAM_PFS_LET_DOC");

		// Type, number and letter joined by dashes; for example D, 123 and X give D-123-X.
		String idDem = tipoDoc + "-" + numDoc + "-" + letraDoc;
		hDatosMensaje.put("CAM_DEM_IDE_DEM", idDem);
		hDatosMensaje.put("ADM_AF_ACC_FAC", m_iip.getClave());
		hDatosMensaje.put("ADM_AF_FEC_ACC", UtilesServidorReglas
				.getFechaSistemaAsString());

		String idDemPK = (String) oInfoPfs.get("CAM_PFS_COD");
		// CAM_PFS_COD must be a numeric string; null or non-numeric input throws here.
		BigDecimal idPK = new BigDecimal(idDemPK);
		BigDecimal idMensaje = new BigDecimal("203");
		utilServDemAgenda.enviarMensajeAgenda(m_iip, aEG, idMensaje, idPK,
				hDatosMensaje, m_isu);
	}
}// SrvRenovacionDirecta

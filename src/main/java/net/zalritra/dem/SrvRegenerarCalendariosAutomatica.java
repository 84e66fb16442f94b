/*
 * Regenerates the calendars of a capped selection of entities as a batch action, splitting each
 * entity's date window into blocks of days that each run in their own JTA UserTransaction.
 * realizaAccion dispatches on the process name to procesarRegenerarCalendariosAutomatica. That
 * method reads its limits from m_iip's TV values and processes each entity. It records good and
 * bad ids, marks the regeneration indicator, sends one agenda message, possibly restores pending
 * indicators, and finally writes a summary map into m_iip. m_iip is the shared state: it is
 * mutated throughout and returned as the result, with a deep clone used as the scratch process
 * info during regeneration.
 */
package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FachadaAgenda;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoMensaje;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.reglas.dem.UtilesServidorDemCal;
import net.util.DeepClone;

import org.apache.log4j.Logger;

/**
 * Exposes a single entry point, realizaAccion, which needs both references given at construction.
 */
public class SrvRegenerarCalendariosAutomatica implements InterfaceAcciones {

	Logger myLog = Logger.getLogger(this.getClass());

	/** Información de entrada del proceso */
	protected InterfaceInfoProceso m_iip = null;

	/** Información de sesión del usuario */
	protected InterfaceSesionUsuario m_isu = null;

	/** Constructor con parámetros. */
	public SrvRegenerarCalendariosAutomatica(InterfaceInfoProceso _iip,
			InterfaceSesionUsuario _isu) {
		// Only the references are kept, so errors and data added later are visible to whoever
		// built the InterfaceInfoProceso.
		m_iip = _iip;
		m_isu = _isu;
	}

	/**
	 * Realiza la operación indicada en el InterfaceInfoProceso.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			String sProceso = m_iip.getProceso();
			if (myLog.isDebugEnabled())
				myLog.debug("Servidor de Regeneracion de calendarios de EG y entrevistadores. Proceso: "
						+ sProceso);

			// Any other process name falls through and returns m_iip untouched; a null name throws
			// here and ends in the catch below.
			if (sProceso.equals("REGENERACION_CALENDARIO_AUTO"))
				return procesarRegenerarCalendariosAutomatica();

		} catch (Exception e) {
			// Exceptions rethrown by the processing method land here after it has already added
			// its KO summary, so the caller always gets m_iip back with CAM_ERR/ERDEM0002 added
			// instead of an exception.
			myLog
					.error(e + "realizaAccion(). Excepción."
							+ "\n m_iip.getProceso():" + m_iip.getProceso());
			m_iip.getMapaMsgErrores().addError(
					"CAM_ERR",
					"ERDEM0002");
		}
		if (myLog.isDebugEnabled()) {
			myLog.debug("Informacion del proceso devuelto" + m_iip);
		}
		return m_iip;
	}

	private InterfaceInfoProceso procesarRegenerarCalendariosAutomatica()
			throws Exception {
		UserTransaction ut = null;
		UtilesServidorDemCal utilServDemCal = new UtilesServidorDemCal();
		UtilesServidorDem utilServDem = new UtilesServidorDem();
		Entidades entidad = new Entidades();
		List aIdEGPendientes = null;
		int iTotal = 0;
		String sTotal = "0";

		List listaDemandasErrorRenoDisc = new ArrayList();
		ArrayList alBuenas = new ArrayList();
		ArrayList alMalas = new ArrayList();
		HashMap hmErrores = new HashMap();

		try {
			InitialContext context = new InitialContext();
			ut = (UserTransaction) context
					.lookup("javax.transaction.UserTransaction");

			String numDiasRes = m_iip.getInterfaceTV().getValor(
					"DMD_NUM_DIA_RES_CAL");
			String numEG = m_iip.getInterfaceTV().getValor(
					"DMD_MAX_ETG_REG_CAL_DIA");
			// A configured "-1" means no day limit and is passed on as null to the entity query.
			if (numDiasRes != null && numDiasRes.equalsIgnoreCase("-1"))
				numDiasRes = null;

			// Block size in days for one transaction; it defaults to 1, and a non-numeric value
			// throws to the outer catch.
			int iNumDiasTras = 1;

			String numDiasTras = m_iip.getInterfaceTV().getValor(
					"DMD_NUM_DIA_TRA_REG_CAL");
			if (myLog.isDebugEnabled())
				myLog.debug("Número de dias dentro de la tansacción "
						+ numDiasTras);
			if (numDiasTras != null)
				iNumDiasTras = new Integer(numDiasTras);

			int numETGSeleccionables = 0;
			ArrayList aIdEGSeleccionables = new ArrayList();
			aIdEGSeleccionables = (ArrayList) entidad
					.getEntidadesCalendarioRegenerar(numDiasRes);
			if (aIdEGSeleccionables != null)
				numETGSeleccionables = aIdEGSeleccionables.size();

			// A missing cap leaves 0 entities to process, and -1 means "all selectable".
			// devolverInd is true only when the cap covers every selectable entity. For example,
			// 10 selectable with a cap of 4 gives indexFin 4 and devolverInd false, while a cap of
			// 15 gives indexFin 10 and devolverInd true.
			int maxNumETG = 0;
			if (numEG != null)
				maxNumETG = Integer.parseInt(numEG);

			if (maxNumETG == -1)
				maxNumETG = numETGSeleccionables;

			boolean devolverInd = false;
			if (maxNumETG >= numETGSeleccionables)
				devolverInd = true;

			int indexFin = maxNumETG > aIdEGSeleccionables.size()
					? aIdEGSeleccionables.size()
					: maxNumETG;

			// subList is a view of the clone, so clearing the original list afterwards does not
			// empty the pending list.
			aIdEGPendientes = (List) aIdEGSeleccionables.clone();
			aIdEGPendientes = aIdEGPendientes.subList(0, indexFin);

			aIdEGSeleccionables.clear();

			if (myLog.isDebugEnabled())
				myLog.debug("lista de ETG que vamos a tratar:"
						+ aIdEGPendientes);

			if (aIdEGPendientes != null && !aIdEGPendientes.isEmpty()) {
				// Hay ETG que procesar
				iTotal = aIdEGPendientes.size();
				sTotal = iTotal + "";
				// Regeneration works on a deep copy so that per-block data and error maps never
				// mix into m_iip, which only receives the final summary.
				InterfaceInfoProceso ip = (InterfaceInfoProceso) DeepClone
						.clone(m_iip);

				HashMap hDatos = null;
				HashMap hDatosNou = null;
				InfoEntidad oInfoEntidad = null;
				InfoEntidad oInfoEntNou = null;

				Fecha fechaServidorF = new Fecha();

				// The window runs from today at midnight to today plus DMD_NUM_DIA_REN_GEN days
				// (default 30), extended to the next Sunday. For example, if today+30 is a
				// Wednesday, four more days are added.
				fechaServidorF.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
				String fechaServidor = fechaServidorF.toString();
				Fecha fechaFinF = new Fecha(fechaServidor);
				String numDias = m_iip.getInterfaceTV().getValor(
						"DMD_NUM_DIA_REN_GEN");
				if (numDias == null)
					numDias = "30";

				fechaFinF.sumaDias(Integer.parseInt(numDias));

				// Avanzamos la fecha fin hasta el domingo
				while (!(fechaFinF.esDomingo()))
					fechaFinF.sumaDias(1);

				String fechaFin = fechaFinF.toString();
				if (myLog.isDebugEnabled())
					myLog.debug("fechaFin:" + fechaFin);

				// Iteramos en ETG pendientes de regenerar
				String idEG = null;

				// One failing entity does not stop the loop, because each iteration has its own
				// catch. The dates are rebuilt per entity so every entity starts again at today.
				for (int i = 0; i < aIdEGPendientes.size(); i++) {
					boolean errorEG = false;
					oInfoEntidad = null;
					oInfoEntNou = null;
					Fecha fechaFinAuxF = new Fecha(fechaServidor);

					Fecha fechaInicioF = new Fecha(fechaServidor);

					try {

						idEG = (String) aIdEGPendientes.get(i);
						if (myLog.isDebugEnabled())
							myLog.debug("Procesando EG:" + idEG);

						if (idEG != null) {
							// The first block ends iNumDiasTras days after today and is clamped to
							// fechaFin. With 7, the blocks are today..today+7, then
							// today+8..today+15, so both ends are inclusive and consecutive blocks
							// do not overlap.
							fechaFinAuxF.sumaDias(iNumDiasTras);
							// Regeneramos el calendario por bloques de
							// iNumDiasTras dias, cada uno en su transaccion
							while (fechaInicioF.comparaFechas(fechaFinF) <= 0) {
								if (fechaFinAuxF.comparaFechas(fechaFinF) > 0) {
									fechaFinAuxF = (Fecha) fechaFinF.clone();
								}
								oInfoEntidad = entidad
										.consultaEntidadCalendario(idEG,
												fechaInicioF.toString(),
												fechaFinAuxF.toString(), m_isu);
								if (myLog.isDebugEnabled())
									myLog.debug("oInfoEntidad" + oInfoEntidad);
								// With no calendar data for this block, nothing is written and no
								// transaction is opened; the loop only advances to the next block.
								if (oInfoEntidad == null) {
									fechaInicioF = (Fecha) fechaFinAuxF.clone();
									fechaInicioF.sumaDias(1);
									fechaFinAuxF.sumaDias(iNumDiasTras);
								} else {
									InterfaceInfoProceso ipNou = null;
									// Each block gets its own transaction, so blocks committed
									// before a later failure stay committed.
									ut.begin();
									hDatos = new HashMap();

									hDatos.put("infoEnt", oInfoEntidad);

									ip.addDatos(hDatos);

									ipNou = utilServDemCal.regenerarCalendario(
											ip, m_isu, ut, oInfoEntidad, null,
											fechaInicioF.toString(),
											fechaFinAuxF.toString());

									if (myLog.isDebugEnabled())
										myLog.debug("ipNou" + ipNou);

									InfoError infoError = ipNou
											.getMapaMsgErrores();
									if (infoError == null
											|| infoError.isEmpty()) {
										hDatosNou = (HashMap) ipNou.getDatos(0);
										oInfoEntNou = (InfoEntidad) hDatosNou
												.get("infoEnt");
										myLog
												.debug("Se esta haciendo commit de la transacción");
										// The commit is attempted only when transaccionActiva
										// accepts the transaction; in both cases the window then
										// advances to the next block.
										if (utilServDem.transaccionActiva(ut,
												infoError))
											ut.commit();
										fechaInicioF = (Fecha) fechaFinAuxF
												.clone();
										fechaInicioF.sumaDias(1);
										fechaFinAuxF.sumaDias(iNumDiasTras);

									} else {
										// On errors, the block is marked for rollback and a deep
										// copy of its errors is stored under the entity id. Both
										// error maps are cleared so the next entity starts clean,
										// and break skips the entity's remaining blocks.
										errorEG = true;
										myLog
												.warn("Se han producido errores en la regeneración del calendario"
														+ infoError);
										// Marcar Rollback de la transaccion
										// del bloque con errores
										if (ut != null) {
											utilServDem.marcaParaRollback(ut,
													infoError);
										}
										InfoError iErrorNou = (InfoError) DeepClone
												.clone(infoError);

										hmErrores.put(idEG, iErrorNou);
										ipNou.getMapaMsgErrores().clear();
										ip.getMapaMsgErrores().clear();

										if (!(listaDemandasErrorRenoDisc
												.contains(new Integer(i)))) {

											listaDemandasErrorRenoDisc
													.add(new Integer(i));

										}
										break;
									}
								}
							}
							// Miramos si la ETG ha terminado bien o mal
							if (errorEG || oInfoEntNou == null) {
								alMalas.add(idEG);
								// hay que dejar el indicador como pendiente
								if (!devolverInd) {
									String indicador = (String) oInfoEntidad
											.get("CAM_SEG_IND_REG_CAL");
									if (indicador.equalsIgnoreCase("S")) {
										// estaba 'S', queda 'P'
										oInfoEntidad.put(
												"CAM_SEG_IND_REG_CAL", "P");
									} else if (indicador
											.equalsIgnoreCase("N")) {
										// estaba 'N', queda 'Q'
										oInfoEntidad.put(
												"CAM_SEG_IND_REG_CAL", "Q");
									}
									oInfoEntidad = entidad
											.modificarIndicadorCalendarioRegenerado(
													oInfoEntidad, m_isu);
								}
							} else {
								// ahora ponemos el indicador como
								// 'Regenerado' ('N')
								oInfoEntNou.put("CAM_SEG_IND_REG_CAL", "N");
								oInfoEntNou = entidad
										.modificarIndicadorCalendarioRegenerado(
												oInfoEntNou, m_isu);
								alBuenas.add(idEG);
							}
						}
					} catch (Exception e) {
						// The same pending marking as above, loading the entity by id if the
						// failure happened before it was read.
						if (!devolverInd) {
							if (oInfoEntidad == null && idEG != null) {
								oInfoEntidad = entidad.getInfoEntidad(idEG);
							}
							if (oInfoEntidad != null) {
								String indicador = (String) oInfoEntidad
										.get("CAM_SEG_IND_REG_CAL");
								if (indicador.equalsIgnoreCase("S")) {
									// estaba 'S', queda 'P'
									oInfoEntidad.put("CAM_SEG_IND_REG_CAL",
											"P");
								} else if (indicador.equalsIgnoreCase("N")) {
									// estaba 'N', queda 'Q'
									oInfoEntidad.put("CAM_SEG_IND_REG_CAL",
											"Q");
								}

								oInfoEntidad = entidad
										.modificarIndicadorCalendarioRegenerado(
												oInfoEntidad, m_isu);
							}
						}

						myLog
								.error("procesarRegenerarCalendariosAutomatica(). Excepción(1).\n aIdEG.get(i):"
										+ aIdEGPendientes.get(i), e);
						if (!alMalas.contains(idEG))
							alMalas.add(idEG);
						// The map is cleared before cloning, so the stored entry for this entity
						// holds only ERDEM0002 and not the errors that were in progress.
						ip.getMapaMsgErrores().clear();
						InfoError oInfoError = (InfoError) DeepClone
								.clone(ip.getMapaMsgErrores());
						oInfoError
								.addError("ERDEM0002");
						hmErrores.put(idEG, oInfoError);
						if (ut != null) {
							utilServDem.marcaParaRollback(ut, ip
									.getMapaMsgErrores());
						}

						if (!(listaDemandasErrorRenoDisc.contains(new Integer(
								i)))) {
							listaDemandasErrorRenoDisc.add(new Integer(i));
						}
					}

				}
				if (myLog.isDebugEnabled()) {
					if (!(alMalas == null || alMalas.isEmpty())) {
						myLog.debug(" CREAR MENSAJE A LA AGENDA CON ERROR PARA LAS ETGs "
								+ alMalas);
						myLog.debug(" LOS ERRORES PARA LAS ETGs SON"
								+ hmErrores);
					}
					if (!(alBuenas == null || alBuenas.isEmpty())) {
						myLog
								.debug(" CREAR MENSAJE A LA AGENDA DE ÉXITO PARA LAS ETGs "
										+ alBuenas);
					}
				}
			}// Fin si había ETG.
			// The message is sent even when no entity was pending. A send failure propagates to
			// the outer catch, which skips the indicator restore and reports the whole run as KO.
			enviarMensajeAgendaGestor(alBuenas, alMalas, hmErrores);

			/**
			 * Finalmente se tienen que devolver todos aquellos que tienen
			 * indicador Q o P y por tanto se tienen que pasar a N o S
			 */

			if (devolverInd) {
				ArrayList aIdEGaDevolver = (ArrayList) entidad
						.getEntidadesCalendarioPendienteRegenerar();
				if (aIdEGaDevolver == null)
					aIdEGaDevolver = new ArrayList();

				if (myLog.isDebugEnabled())
					myLog
							.debug("lista de los id de ETG que son a P o Q:"
									+ aIdEGaDevolver);

				String idEG = null;
				InfoEntidad oInfoEntidad = null;

				for (int i = 0; i < aIdEGaDevolver.size(); i++) {
					idEG = (String) aIdEGaDevolver.get(i);
					oInfoEntidad = entidad.getInfoEntidad(idEG);
					String indicador = (String) oInfoEntidad
							.get("CAM_SEG_IND_REG_CAL");
					if (indicador.equalsIgnoreCase("P")) {
						// estaba 'P', vuelve a 'S'
						oInfoEntidad.put("CAM_SEG_IND_REG_CAL", "S");

					} else if (indicador.equalsIgnoreCase("Q")) {
						// estaba 'Q', vuelve a 'N'
						oInfoEntidad.put("CAM_SEG_IND_REG_CAL", "N");

					}

					oInfoEntidad = entidad
							.modificarIndicadorCalendarioRegenerado(
									oInfoEntidad, m_isu);

				}// fin devuelta a estado anterior.
			}// Fin si hay que devolver indicadores 'P' o 'Q'
			
			// When there are no pending entities, iTotal and iDemOK are both 0, so this reports
			// INFO_BATCH_OK with TOTAL "0".
			int iDemOK = 0;
			if (alBuenas.size() > 0)
				iDemOK = alBuenas.size();
			// Primer caso: todas bien
			if (iTotal == iDemOK) {
				if (myLog.isDebugEnabled())
					myLog
							.debug("procesarRegenerarCalendariosAutomatica(), han ido todas bien");
				m_iip.getMapaMsgInformativos().addError(
						"INFO_BATCH_OK");
				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO",
						"MISS_FINALITZACIO");
				hmFi.put("TOTAL", sTotal);
				hmFi.put("OK", sTotal);
				m_iip.addDatos(hmFi);
			} else { // segundo caso, hay algún error
				if (iTotal > iDemOK) {
					if (myLog.isDebugEnabled())
						myLog
								.debug("procesarRegenerarCalendariosAutomatica(), NO han ido todas bien");
					// si el listado de los KO no es vacío se construirá un
					// adjunto
					if (!alMalas.isEmpty()) {
						if (myLog.isDebugEnabled())
							myLog
									.debug("procesarRegenerarCalendariosAutomatica() Prepara el adjunto para el msj de finalizacion");
						HashMap hmFi = new HashMap();
						hmFi.put("MISS_FINALITZACIO",
								"MISS_FINALITZACIO");
						UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
						List lGestorasKO = crearArrayETGCod(alMalas);
						// If no codes could be built, hmFi stays the plain map without the
						// attachment data.
						if (lGestorasKO != null && lGestorasKO.size() > 0)
							hmFi = uServDemAge.crearAdjuntoMensajeGestoras(
									lGestorasKO,
									"CAM_SEG_ETG_COD", m_iip, m_isu);
						/* iDemNoOK es el numero de etg KO */
						int iDemNoOK = 0;
						iDemNoOK = alMalas.size();
						m_iip.getMapaMsgInformativos().addError(
								"INFO_BATCH_REGISTRESKO");
						hmFi.put("TOTAL", sTotal);
						// OK is derived from the failed count. For example, 10 processed with 3 in
						// alMalas gives OK "7" and KO "3".
						hmFi.put("OK", Integer.toString(iTotal
								- iDemNoOK));
						hmFi.put("KO", Integer.toString(iDemNoOK));
						hmFi
								.put(
										"ATTACH",
										".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");
						m_iip.addDatos(hmFi);

					}

				}
			}

		} catch (Exception e) {
			// Any failure outside the per-entity handling marks the transaction for rollback and
			// reports every pending entity as KO. It then rethrows to realizaAccion.
			myLog
					.error(e
							+ "procesarRegenerarCalendariosAutomatica(). Excepción(2).");
			if (ut != null) {
				utilServDem
						.marcaParaRollback(ut, m_iip.getMapaMsgErrores());
			}

			m_iip.getMapaMsgErrores().addError(
					"ERDEM0002");
			m_iip.getMapaMsgErrores().addError(
					"ERR_BATCH_GENERAL");
			HashMap hmFi = new HashMap();
			hmFi.put("MISS_FINALITZACIO",
					"MISS_FINALITZACIO");
			hmFi.put("TOTAL", sTotal);
			hmFi.put("KO", sTotal);
			m_iip.addDatos(hmFi);
			throw e;
		}

		return m_iip;
	}

	/**
	 * Builds a single predefined message for the session's entity gestora. Its text parameters are
	 * LISTA_OK, one successful id per line, and LISTA_ERR, one line per failed id as "id :
	 * messages". Both strings are built line by line with a leading newline.
	 */
	private void enviarMensajeAgendaGestor(ArrayList alBuenas,
			ArrayList alMalas, HashMap hmErrores) throws Exception {
		InfoMensaje infoMensaje = new InfoMensaje();
		ArrayList alEntGest = new ArrayList();
		HashMap hsAsunto = new HashMap();
		HashMap hsTexto = new HashMap();
		try {
			alEntGest.add(m_isu.getIdEntidadGestora());
			String slistaBien = "";
			for (int i = 0; i < alBuenas.size(); i++) {
				slistaBien = slistaBien + "\n" + (String) alBuenas.get(i);
			}
			if (myLog.isDebugEnabled())
				myLog.debug(" - slistaBien - " + slistaBien);
			String slistaMal = "";
			String sEtgmal_j = "";
			for (int j = 0; j < alMalas.size(); j++) {
				String etgMala_j = (String) alMalas.get(j);
				sEtgmal_j = "";
				// Each stored InfoError is read as a Map whose values are lists of strings; values
				// within one key's list are joined with ", ". An id with no stored errors still
				// gets a line with an empty message part.
				Map hsErrores_j = (Map) hmErrores.get(etgMala_j);
				myLog.debug("hsErrores_j-->" + hsErrores_j);
				if (hsErrores_j != null) {
					Iterator iterador = hsErrores_j.keySet().iterator();
					sEtgmal_j = "";
					while (iterador.hasNext()) {
						String cam_id = (String) iterador.next();
						ArrayList des = (ArrayList) hsErrores_j.get(cam_id);

						for (int i = 0; i < des.size(); i++) {
							if (i > 0) {
								sEtgmal_j = sEtgmal_j + ", "
										+ (String) des.get(i);
							} else {
								sEtgmal_j = sEtgmal_j + (String) des.get(i);
							}
						}

					}
				}

				slistaMal = slistaMal + "\n" + etgMala_j + " : " + sEtgmal_j;
				myLog.debug(" - slistaMal - " + slistaMal);
			}

			hsTexto.put("LISTA_OK", slistaBien);
			hsTexto.put("LISTA_ERR", slistaMal);
			// The subject parameter map is sent empty; only the text carries the two lists.
			infoMensaje.setIdMensajePredefinido(new BigDecimal("1107"));
			infoMensaje.setDestinatarios(alEntGest);
			infoMensaje.setParametrosAsunto(hsAsunto);
			infoMensaje.setParametrosTexto(hsTexto);

			try {
				FachadaAgenda agenda = new FachadaAgenda(m_isu, infoMensaje);
				agenda.enviarMensaje();
			} catch (Exception e) {
				myLog
						.error("Excepción en enviarMensajeAgenda (InfoMensaje infoMensaje,InterfaceSesionUsuario isu)",
								e);
				throw e;
			}
		} catch (Exception e) {
			myLog.error("Salida error de enviarMensajeError (Exception)");
			throw e;
		}
	}

	/**
	 * Turns entity ids into maps holding their CAM_SEG_ETG_COD code, the row shape passed to
	 * crearAdjuntoMensajeGestoras. Any exception is only logged, so the returned list may be
	 * partial or empty.
	 */
	private List crearArrayETGCod(List alMalas) {
		List lGestorasKO = new ArrayList();
		Entidades entidad = new Entidades();
		HashMap hmEG = new HashMap();
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("alMalas" + alMalas);
			for (int i = 0; i < alMalas.size(); i++) {
				String codEG = entidad
						.obtenerCodigoEntidadGestora((String) alMalas.get(i));
				hmEG = new HashMap();
				hmEG.put("CAM_SEG_ETG_COD", codEG);
				if (myLog.isDebugEnabled())
					myLog.debug("hmEG" + hmEG);
				lGestorasKO.add(hmEG);
			}
			if (myLog.isDebugEnabled())
				myLog.debug("lGestorasKO" + lGestorasKO);
		} catch (Exception e) {
			myLog.error("crearArrayETGCod(List alMalas). Excepción. \n " + e);
		}
		return lGestorasKO;
	}
}

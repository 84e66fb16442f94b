package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.disponi.Disponibilidades;
import net.obj.InfoDem;
import net.obj.InfoDispEsp;
import net.obj.InfoError;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;
import net.zalritra.buscparam.accesoDatos.BusquedasParametrizadas;
import net.zalritra.comunes.UtilesServidorReglas;

import org.apache.log4j.Logger;

/**
 * Server-side helpers for demands: linking a specific availability to a demand and querying a
 * person's benefit data. Every method that obtains a demand facade releases it in a finally block.
 */
public class UtilesServidorDem {

	static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

	/**
	 * Vincula una disponibilidad específica a una demanda.
	 * @param iip
	 * @param isu
	 * @param oContext
	 * @param infoDispEsp
	 * @param infoDem
	 * @param desdeMantenimiento true si se llama desde mantenimiento o false si se llama desde la consulta de la demanda
	 * @return Map = mapaRegServ | null si se ha producido algún error. Nota: incluye los siguientes elementos:
	 * 		+ mapaDisponibilidad: "CAM_DEM_COD_DIS_ESP", indica el código de la disponibilidad específica
	 * 			"CAM_DEM_FEC_INC_DIS_ESP", indica la fecha de inclusión de la disponibilidad específica
	 * 			"CAM_DEM_COD_OCU_DIS_ESP",indica la ocupación asociada a la disponibilidad específica
	 * 			"CAM_DEM_NIV_PRO_DIS_ESP", indica el nivel profesional asociado a la disponibilidad específica
	 * 			"CAM_DEM_COD_SER_DIS_ESP", indica el servicio asociado a la disponibilidad específica
	 * 		+ mapaServicio: Nota: el mapa lo devuelve el registro de servicios.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public Map vincularDisponibilidadEspecificaDem(
			InterfaceInfoProceso iip,
			InterfaceSesionUsuario isu,
			Object oContext,
			InfoDispEsp infoDispEsp,
			InfoDem infoDem,
			boolean desdeMantenimiento
	) throws Exception {
		// Declared outside the try so that the finally block can release the facade on every exit,
		// including the early returns.
		EJBFachadaDemanda fachada = null;

		Map mapa = null;

		InfoError oInfoError = iip.getMapaMsgErrores();

		try {
			fachada = FactoriaDemanda.getFachadaDemanda();

			Map mapaDisponibilidad = new HashMap();
			Map mapaServicio = null;

			String sFechaActual = UtilesServidorReglas.getFechaSistemaAsString();

			UtilesServidorDemServ oUtilesServidorDemServ = new UtilesServidorDemServ();

			boolean datosValidos = true;

			// Only the availability code is required. The occupation, professional level and
			// service are validated against each other below.
			String codigoDisponibilidad = (String)infoDispEsp.get("CAM_DIS_ESP_COD_DIS_ESP");
			Object codigoOcupacion = infoDispEsp.get("CAM_DIS_ESP_COD_OCU_ASO");
			Object nivelProfesional = infoDispEsp.get("CAM_DIS_ESP_NIV_PRO_ASO");
			Object codigoServicio = infoDispEsp.get("CAM_DIS_ESP_COD_SER_ASO");

			if (codigoDisponibilidad == null) {
				datosValidos = false;
			} else if (codigoOcupacion != null && (nivelProfesional == null || codigoServicio != null)) {
				datosValidos = false;
			} else if (nivelProfesional != null && codigoOcupacion == null) {
				datosValidos = false;
			} else if (codigoServicio != null && codigoOcupacion != null) {
				datosValidos = false;
			}

			if (!datosValidos) {
				// This structural error goes to the error map. The later checks write to the
				// informative map instead.
				oInfoError.addError("ERDEM0206");

				if (!desdeMantenimiento) {
					infoDem = fachada.desvincularDisponibilidadEspecifica(
							infoDem,
							codigoDisponibilidad,
							isu
					);
				}
				return null;
			}

			///////
			//Validación 1: Oferta activa
			///////
			String sFechaCaducidad = (String)infoDispEsp.get("CAM_DIS_ESP_FEC_CAD_VAL");

			// A missing expiry date skips this check, so the offer counts as active.
			if (sFechaCaducidad != null) {
				Fecha fechaActual = new Fecha(sFechaActual);
				Fecha fechaCaducidad = new Fecha(sFechaCaducidad);

				// A negative comparison is taken to mean the offer has already expired.
				if (fechaCaducidad.comparaFechas(fechaActual) < 0) {
					if (!desdeMantenimiento) {
						infoDem = fachada.desvincularDisponibilidadEspecifica(
								infoDem,
								codigoDisponibilidad,
								isu
						);
					}

					datosValidos = false;
				}
			}

			if (!datosValidos) {
				iip.getMapaMsgInformativos().addError("IRDEM0043");

				if (!desdeMantenimiento) {
					infoDem = fachada.desvincularDisponibilidadEspecifica(
							infoDem,
							codigoDisponibilidad,
							isu
					);
				}
				return null;
			}

			///////
			//Validación 2: Situación administrativa
			///////
			Object situacionAdministrativa = infoDem.get("CAM_DEM_COD_SIT_ACT");

			// Only situation codes "A" and "S" pass. A null situation is rejected.
			if (situacionAdministrativa == null ||
				!(situacionAdministrativa.equals("A") || situacionAdministrativa.equals("S"))) {
				if (!desdeMantenimiento) {
					infoDem = fachada.desvincularDisponibilidadEspecifica(
							infoDem,
							codigoDisponibilidad,
							isu
					);
				}
				datosValidos = false;
			}

			if (!datosValidos) {
				iip.getMapaMsgInformativos().addError("IRDEM0042");

				if (!desdeMantenimiento) {
					infoDem = fachada.desvincularDisponibilidadEspecifica(
							infoDem,
							codigoDisponibilidad,
							isu
					);
				}
				return null;
			}

			///////
			//Validación 3: Colectivo especial
			///////
			List listaColectivos = infoDem.getColectivosEspeciales();

			// Special groups "10" and "17" block the link only when the availability carries a
			// service. Occupation-based availabilities are not affected.
			if (codigoServicio != null &&
					(UtilesInfo.contieneValor(
							listaColectivos,
							"10",
							"CAM_DEM_COD_COL_ESP"
					) || UtilesInfo.contieneValor(
							listaColectivos,
							"17",
							"CAM_DEM_COD_COL_ESP"
					)
					)
			) {
				datosValidos = false;
			}

			if (!datosValidos) {
				// Both messages are added when the demand belongs to both groups.
				if (codigoServicio != null &&
					UtilesInfo.contieneValor(listaColectivos, "10", "CAM_DEM_COD_COL_ESP")) {
					iip.getMapaMsgInformativos().addError("IRDEM0040");

					if (!desdeMantenimiento) {
						infoDem = fachada.desvincularDisponibilidadEspecifica(
								infoDem,
								codigoDisponibilidad,
								isu
						);
					}
				}
				if (codigoServicio != null &&
						UtilesInfo.contieneValor(listaColectivos, "17", "CAM_DEM_COD_COL_ESP")) {
						iip.getMapaMsgInformativos().addError("IRDEM0102");

						if (!desdeMantenimiento) {
							infoDem = fachada.desvincularDisponibilidadEspecifica(
									infoDem,
									codigoDisponibilidad,
									isu
							);
						}
				}

				return null;
			}

			///////
			//Validación 4: Estado de la demanda
			///////
			Object estadoDemanda = infoDem.get("CAM_DEM_EST_DEM");

			// Only state "O" is rejected. A null state passes.
			if (estadoDemanda != null && estadoDemanda.equals("O")) {
				datosValidos = false;
			}

			if (!datosValidos) {
				iip.getMapaMsgInformativos().addError("IRDEM0041");

				if (!desdeMantenimiento) {
					infoDem = fachada.desvincularDisponibilidadEspecifica(
							infoDem,
							codigoDisponibilidad,
							isu
					);
				}
				return null;
			}

			// The inclusion date recorded for the link is today's system date.
			mapaDisponibilidad.put(
					"CAM_DEM_COD_DIS_ESP",
					codigoDisponibilidad
			);
			mapaDisponibilidad.put(
					"CAM_DEM_FEC_INC_DIS_ESP",
					sFechaActual
			);
			mapaDisponibilidad.put(
					"CAM_DEM_COD_OCU_DIS_ESP",
					codigoOcupacion
			);
			mapaDisponibilidad.put(
					"CAM_DEM_NIV_PRO_DIS_ESP",
					nivelProfesional
			);
			mapaDisponibilidad.put(
					"CAM_DEM_COD_SER_DIS_ESP",
					codigoServicio
			);

			if (myLog.isDebugEnabled()) myLog.debug("********** infoDem:" + infoDem);
			if (myLog.isDebugEnabled()) myLog.debug("********** infoDispEsp:" + infoDispEsp);

			// Only the maintenance path creates the link here, and it skips creation when the
			// demand already has this availability. On the query path the link already exists, and
			// failures remove it instead.
			if (desdeMantenimiento) {
				if (!UtilesInfo.contieneValor(
						infoDem.getDisponibilidadesEspecificas(),
						codigoDisponibilidad,
						"CAM_DEM_COD_DIS_ESP"
				)) {
					infoDem = fachada.vincularDisponibilidadEspecifica(
							infoDem,
							infoDispEsp,
							isu
					);
				} else {
					if (myLog.isDebugEnabled()) myLog.debug(
							"La demanda ya estaba vinculada a esta disponibilidad"
					);
				}
			}

			InfoSerRec infoSerRec = null;

			// A service is registered only when the availability has one. The action "1" registers
			// a request and "2" registers an offer. Any other action registers nothing and leaves
			// the service map null.
			if (codigoServicio != null) {
				infoSerRec = new InfoSerRec();

				infoSerRec.put("CAM_PFS_COD", infoDem.get("CAM_PFS_COD"));

				Object accionServicio = infoDispEsp.get("CAM_DIS_ESP_ACC_SER");

				// A null action throws here and ends in the outer catch, which marks rollback and
				// reports ERDEM0204.
				if (accionServicio.equals("1")) {
					infoSerRec.put("CAM_DEM_COD_SER", codigoServicio);
					infoSerRec.put("CAM_DEM_FOR_REQ", "3");

					infoSerRec.put("CAM_DEM_FEC_REQ", sFechaActual);

					// The service expiry is the offer expiry plus the session's DMD_CAD_SOL_SER
					// days. For example, an offer expiring on the 10th with a setting of 5 gives a
					// service expiry on the 15th.
					if (sFechaCaducidad != null) {
						Fecha fechaCaducidad = new Fecha(sFechaCaducidad);

						String sDias = isu.getValor("DMD_CAD_SOL_SER");

						if (sDias != null) {
							// A non-numeric setting is only logged. The request is still
							// registered, just without a service expiry.
							try {
								int dias = Integer.parseInt(sDias);
								fechaCaducidad.sumaDias(dias);
								
								infoSerRec.put(
										"CAM_DEM_FEC_CAD_SER",
										fechaCaducidad.fechaAString()
								);
							} catch (Exception e) {
								myLog.error(
										"vincularDisponibilidadEspecificaDem(" +
												"InterfaceInfoProceso iip, " +
												"InterfaceSesionUsuario isu, " +
												"Object oContext, " +
												"InfoDispEsp infoDispEsp, " +
												"InfoDem infoDem, " +
												"boolean desdeMantenimiento). " +
												"Excepción(1).\n" +
												" fechaCaducidad:" + fechaCaducidad + "\n" +
												" sDias:" + sDias,
												e
								);
								
							}
						}
					}

					Object especialidad = infoDispEsp.get("CAM_DIS_ESP_ESP");
					infoSerRec.put("CAM_DEM_ESP", especialidad);

					Object familiaProfesional = infoDispEsp.get("CAM_DIS_FAM_PRO");
					infoSerRec.put("CAM_DEM_FAM_PRO_SER", familiaProfesional);

					Object areaConocimientos = infoDispEsp.get("CAM_DIS_ESP_ARE_CON");
					infoSerRec.put("CAM_DEM_ARE_CON_SER", areaConocimientos);

					String usuario = isu.getIdUsuario();
					infoSerRec.put("CAM_DEM_GES_SOL", usuario);

					String CAOrigen = null;
					boolean peticionSEPEe = false;

					mapaServicio = oUtilesServidorDemServ.realizarRegistroServicioNoGestor(
							iip,
							true,
							oInfoError,
							isu,
							oContext,
							infoDem,
							infoSerRec,
							CAOrigen,
							peticionSEPEe,
							null
					);

					int resultado = ((Integer)mapaServicio.get("RESULTADO")).intValue();

					// A RESULTADO of 1 means registration failed. ERDEM0108 and ERDEM0109 are
					// tolerated: errors are cleared and linking goes on. Any other failure unlinks
					// the availability, even from maintenance, and returns null.
					if (resultado == 1) {
						if (!oInfoError.contieneError("ERDEM0108") &&
								!oInfoError.contieneError("ERDEM0109")) {
							//Error genérico
							oInfoError.clear();
							iip.getMapaMsgInformativos().addError("ERDEM0205");

							infoDem = fachada.desvincularDisponibilidadEspecifica(
									infoDem,
									codigoDisponibilidad,
									isu
							);
							datosValidos = false;

							return null;
						} else {
							oInfoError.clear();
						}
					}
				} else if(accionServicio.equals("2")) {
					infoSerRec.put("CAM_DEM_COD_SER", codigoServicio);
					infoSerRec.put("CAM_DEM_FEC_OFR", sFechaActual);

					Object especialidad = infoDispEsp.get("CAM_DIS_ESP_ESP");
					infoSerRec.put("CAM_DEM_ESP", especialidad);

					Object familiaProfesional = infoDispEsp.get("CAM_DIS_FAM_PRO");
					infoSerRec.put("CAM_DEM_FAM_PRO_SER", familiaProfesional);

					Object areaConocimientos = infoDispEsp.get("CAM_DIS_ESP_ARE_CON");
					infoSerRec.put("CAM_DEM_ARE_CON_SER", areaConocimientos);

					String usuario = isu.getIdUsuario();
					infoSerRec.put("CAM_DEM_GES_OFR", usuario);

					String CAOrigen = null;
					boolean peticionSEPEe = false;

					if (myLog.isDebugEnabled()) myLog.debug(
							"servicio a registrar" + mapaServicio
					);

					mapaServicio = oUtilesServidorDemServ.realizarRegistroServicio(
							iip,
							oInfoError,
							isu,
							oContext,
							infoDem,
							infoSerRec,
							CAOrigen,
							peticionSEPEe,
							null
					);

					int resultado = ((Integer)mapaServicio.get("RESULTADO")).intValue();

					if (resultado == 1) {
						if (!oInfoError.contieneError("ERDEM0108") &&
								!oInfoError.contieneError("ERDEM0109")) {
							//Error genérico
							oInfoError.clear();
							iip.getMapaMsgInformativos().addError("ERDEM0205");

							infoDem = fachada.desvincularDisponibilidadEspecifica(
									infoDem,
									codigoDisponibilidad,
									isu
							);
							datosValidos = false;

							return null;
						} else {
							oInfoError.clear();
						}
					}
				}
			}

			if (datosValidos) {

				// Runs after the service registration, so a failure here must also undo that
				// registration below.
				BusquedasParametrizadas fachadaBusq = new BusquedasParametrizadas();

				String perCod = (String)infoDem.get("CAM_PFS_COD");
				List lPerCod = new ArrayList();
				lPerCod.add(perCod);

				String nPer = fachadaBusq.vincularDemandantes(
						(String)infoDispEsp.get("CAM_DIS_ESP_BUS_PAR_ASO"),
						lPerCod,
						isu
				);

				if (myLog.isDebugEnabled()) myLog.debug("vincularDemandantes --> " + nPer);

				// The returned count must be numeric. A negative count is a failure, and a null or
				// non-numeric value throws into the outer catch.
				if (new Integer(nPer).intValue() < 0) {
					oInfoError.clear();
					iip.getMapaMsgInformativos().addError("ERDEM0289");

					infoDem = fachada.desvincularDisponibilidadEspecifica(
							infoDem,
							codigoDisponibilidad,
							isu
					);

					// Compensates for the service registered above. Phase "3" is used when an
					// offer date was set (action "2") and phase "4" when a request was registered
					// (action "1"). The annulment result is only logged.
					if (infoSerRec != null) {
						String faseServicio = "4";

						if (infoSerRec.get("CAM_DEM_FEC_OFR") != null) {
							faseServicio = "3";
						}
						HashMap hRes = oUtilesServidorDemServ.realizarAnulacionFaseServicio(
								iip,
								isu,
								oContext,
								infoDem,
								infoSerRec,
								faseServicio,
								null
						);
						if (myLog.isDebugEnabled()) myLog.debug("hRes" + hRes);

						// No se chequea ningún error devuelto en el resultado.
					}

					datosValidos = false;
					return null;
				}

			}

			if (!datosValidos) {
				iip.getMapaMsgInformativos().addError("ERDEM0204");

				infoDem = fachada.desvincularDisponibilidadEspecifica(
						infoDem,
						codigoDisponibilidad,
						isu
				);
				return null;
			}

			// SERVICIO is null when the availability has no service or its action is neither "1"
			// nor "2".
			mapa = new HashMap();

			mapa.put("DISPONIBILIDAD", mapaDisponibilidad);
			mapa.put("SERVICIO", mapaServicio);
		} catch (Exception e) {
			// The catch does not unlink the availability. It relies on the rollback mark when a
			// context is given; without a context, changes already made by the facade stay in
			// place.
			myLog.error(
				"vincularDisponibilidadEspecificaDem(" +
					"InterfaceInfoProceso iip, " +
					"InterfaceSesionUsuario isu, " +
					"Object oContext, " +
					"InfoDispEsp infoDispEsp, " +
					"InfoDem infoDem, " +
					"boolean desdeMantenimiento). " +
				"Excepción(2).\n" +
				" infoDispEsp:" + infoDispEsp + "\n" +
				" infoDem:" + infoDem + "\n" +
				" desdeMantenimiento:" + desdeMantenimiento,
				e
			);

			//Marca para rollback:
			if (oContext != null) {
				marcaParaRollback(
						oContext,
						oInfoError
				);
			}

			iip.getMapaMsgInformativos().addError("ERDEM0204");
			return null;
		} finally {
			if (fachada != null) {
				fachada.remove();
			}
		}

		return mapa;
	}

	/**
	 * <p>
	 * Método que recibe un código de disponibilidad específica, la consulta y, si existe, la vincula a la demanda.
	 * </p>
	 * @param iip
	 * @param isu
	 * @param oContext
	 * @param codigoDispEsp
	 * @param infoDem
	 * @param desdeMantenimiento
	 * @return <p>
	 * {@link Map} = mapaRegServ | null si se ha producido algún error. Nota: incluye
	 * los siguientes elementos:
	 * </p>
	 * <ul>
	 * 		<li>
	 * 			mapaDisponibilidad:
	 *			<ul>
	 * 				<li>"CAM_DEM_COD_DIS_ESP", indica el código de la disponibilidad específica.</li>
	 * 				<li>"CAM_DEM_FEC_INC_DIS_ESP", indica la fecha de inclusión de la disponibilidad
	 * 					específica.</li>
	 * 				<li>"CAM_DEM_COD_OCU_DIS_ESP", indica la ocupación asociada a la disponibilidad
	 * 					específica.</li>
	 * 				<li>"CAM_DEM_NIV_PRO_DIS_ESP", indica el nivel profesional asociado a la disponibilidad
	 * 					específica.</li>
	 * 				<li>"CAM_DEM_COD_SER_DIS_ESP", indica el servicio asociado a la disponibilidad
	 * 					específica.</li>
	 * 			</ul>
	 * 		</li>
	 * 		<li>mapaServicio: <b>Nota:</b> el mapa lo devuelve el registro de servicios.</li>
	 * </ul>
	 */
	public Map vincularDisponibilidadEspecificaDem(
			InterfaceInfoProceso iip,
			InterfaceSesionUsuario isu,
			Object oContext,
			String codigoDispEsp,
			InfoDem infoDem,
			boolean desdeMantenimiento
	) {
		try {
			// A null code returns null without adding any message.
			if (codigoDispEsp == null) {
				return null;
			}

			InfoDispEsp infoDispEsp = new InfoDispEsp();

			infoDispEsp.put("CAM_DIS_ESP_COD_DIS_ESP", codigoDispEsp);

			Disponibilidades disponibilidad = new Disponibilidades();
			// The query result replaces the input object. Only its existence flag decides whether
			// linking is attempted.
			infoDispEsp = disponibilidad.consultaDispEsp(
					infoDispEsp,
					isu
			);

			if (!infoDispEsp.getExiste()) {
				// An unknown availability code is reported as ERDEM0201 in the error map, and the
				// demand is left untouched.
				iip.getMapaMsgErrores().addError("ERDEM0201");
				return null;
			}

			// All validation, linking and service registration happen in the overload; its null
			// return also means failure.
			return vincularDisponibilidadEspecificaDem(
					iip,
					isu,
					oContext,
					infoDispEsp,
					infoDem,
					desdeMantenimiento
			);
		} catch (Exception e) {
			myLog.error(
					"vincularDisponibilidadEspecificaDem(" +
							"InterfaceInfoProceso iip, " +
							"InterfaceSesionUsuario isu, " +
							"Object oContext, " +
							"String codigoDispEsp, " +
							"InfoDem infoDem, " +
							"boolean desdeMantenimiento). " +
					"Excepción.\n" +
					" codigoDispEsp:" + codigoDispEsp + "\n" +
					" infoDem:" + infoDem + "\n" +
					" desdeMantenimiento:" + desdeMantenimiento,
					e
				);
			return null;
		}
	}

	/**
	 * Método que permite realizar una llamada al fachada remoto de demanda para consultar
	 * los datos de las prestaciones de una persona inscrita en CA.
	 * @param iip
	 * @param isu
	 * @param sTipDoc --> Tipo de documento de una persona
	 * @param sNumDoc --> Núm documento de una persona
	 * @param sLetDoc --> Letra del documento
	 * @param modulo
	 * @param proceso
	 * @return hmDatos --> Map que contiene "infoDem" con los datos de una InfoDem e "infoError"
	 * @throws Exception
	 */
	public HashMap consultarDatosPrestaciones(
			InterfaceInfoProceso iip,
			InterfaceSesionUsuario isu,
			String sTipDoc,
			String sNumDoc,
			String sLetDoc,
			String modulo,
			String proceso
		) throws Exception {
			if (myLog.isDebugEnabled()) myLog.debug("Inicio: consultarDatosPrestaciones" );

		HashMap hmDatos = new HashMap();

		EJBFachadaDemanda ejbFachadaDem = null;

		InfoError oInfoError = new InfoError(iip.getInterfaceTV());

		// The fresh InfoError is discarded. Errors are written to the process's own error map,
		// which is also returned under "infoError".
		oInfoError = iip.getMapaMsgErrores();

		try {
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

			// The key is always present, so callers get null rather than a missing entry when the
			// person is not registered or the call fails.
			hmDatos.put("infoDem", null);

			//Comprobación de si la persona está o no inscrita en la comunidad Autónoma.
			Boolean inscritaEnCA = ejbFachadaDem.estaInscritaCA(
					sTipDoc,
					sNumDoc,
					sLetDoc,
					isu,
					modulo,
					proceso
			);
			// A null answer is treated the same as not registered in the autonomous community.
			if (inscritaEnCA != null && inscritaEnCA.equals(Boolean.TRUE)) {
				InfoDem oInfoDem = null;

				// For transfer processes the remote query is made with no module and no process,
				// so the remote side does not apply those process-specific rules.
				if (
						modulo != null &&
						modulo.equalsIgnoreCase("DEM") &&
						proceso != null &&
						(
								proceso.equalsIgnoreCase("TRASLADO_ENTRE_CA") ||
								proceso.equalsIgnoreCase("TRASLADO_DENTRO_CA") ||
								proceso.equalsIgnoreCase("TRASLLAT_ENTRE_CA_AGRUPACIO")
						)
				) {
					//Se fuerza el modulo y el proceso a nulo.
					oInfoDem = ejbFachadaDem.consultarPrestacionesRemota(
							sTipDoc,
							sNumDoc,
							sLetDoc,
							isu,
							null,
							null
					);
				} else {
					oInfoDem = ejbFachadaDem.consultarPrestacionesRemota(
							sTipDoc,
							sNumDoc,
							sLetDoc,
							isu,
							modulo,
							proceso
					);
				}

				// A null InfoDem would throw here and be reported as ERDEM0002.
				ArrayList aErr = (ArrayList)oInfoDem.getErrores();

				// Remote errors do not block the result. The InfoDem is returned either way and
				// the errors are only logged.
				if (aErr == null || aErr.isEmpty()) {
					if (myLog.isDebugEnabled()) myLog.debug("Datos de prestaciones" + oInfoDem);
					hmDatos.put("infoDem", oInfoDem);
				} else {
					myLog.warn("Errores en consultarPrestacionesRemota" + aErr);
					hmDatos.put("infoDem", oInfoDem);
				}
			} else {
				//Error: La persona no está inscrita en la CA
				oInfoError.addError("CAM_ERR", "ERDEM0077");
				myLog.warn("Error en consultarDatosPrestacions" + oInfoError);
			}

		} catch (Exception e) {
			myLog.error(
				"consultarDatosPrestaciones(" +
					"InterfaceInfoProceso iip, " +
					"InterfaceSesionUsuario isu, " +
					"String sTipDoc, " +
					"String sNumDoc, " +
					"String sLetDoc, " +
					"String modulo, " +
					"String proceso). " +
				"Excepción.\n" +
				" sTipDoc:" + sTipDoc + "\n" +
				" sNumDoc:" + sNumDoc + "\n" +
				" sLetDoc:" + sLetDoc + "\n" +
				" modulo:" + modulo + "\n" +
				" proceso:" + proceso,
				e
			);
			oInfoError.addError("CAM_ERR", "ERDEM0002");
			hmDatos.put("infoDem", null);
		} finally {
			if (ejbFachadaDem != null){
				ejbFachadaDem.remove();
			}
		}
		hmDatos.put("infoError", oInfoError);

		return hmDatos;
	}


	/**
	 * Delegates to the variant that takes a flag and the demand. Any "ERROR" list it returns is
	 * appended to the process error map, but only when its first element is not null.
	 */
	public HashMap consultarDatosPrestaciones(
		InterfaceInfoProceso _iip,
		InterfaceSesionUsuario _isu,
		InfoDem _oInfoDem,
		String _sTipDoc,
		String _sNumDoc,
		String _sLetDoc,
		String _modulo,
		String _proceso
	) throws Exception {

		HashMap resultado = consultarDatosPrestaciones(
			_iip,
			true,
			_isu,
			_oInfoDem,
			_sTipDoc,
			_sNumDoc,
			_sLetDoc,
			_modulo,
			_proceso
		);

		ArrayList error = (ArrayList) resultado.get("ERROR");

		// Los errores devueltos se añaden al mapa de errores del proceso.
		if (error != null && !error.isEmpty() && error.get(0) != null) {
			if (myLog.isDebugEnabled()) myLog.debug("Existen errores: " + error);

			InfoError infoError = _iip.getMapaMsgErrores();
			infoError.addError(error);
		}

		return resultado;
	}

}

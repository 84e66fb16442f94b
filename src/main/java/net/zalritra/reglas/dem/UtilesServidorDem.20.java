package net.zalritra.reglas.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import javax.ejb.SessionContext;
import local.datos.Entidades;
import local.datos.Usuarios;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoUsuario;
import net.obj.UtilesInfo;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

public class UtilesServidorDem {


	static Logger myLog =
			Logger.getLogger( UtilesServidorDem.class.getName());

	// ----------------------------------------
	public HashMap anularCita(Object oInfo, boolean bOutBound,
			InterfaceSesionUsuario oSesionUsuario,
			Object oSessionContext,
			InfoDir oInfoDirPantalla
	) throws Exception {

		HashMap hResultado = new HashMap();
		boolean bRetorno = true;
		ArrayList aErrores = new ArrayList();
		InterfaceInfoProceso oInfoProceso = null;
		//	Varible Info comunicaciones
		InfoComunicaciones oInfoCom = null;
		// Exactly one of oInfoProceso and oInfoCom is set, chosen by bOutBound; the other stays
		// null.
		if (bOutBound) {
			oInfoProceso = (InterfaceInfoProceso) oInfo;
		} else {
			oInfoCom = (InfoComunicaciones) oInfo;
		}
		if (myLog.isDebugEnabled())
			myLog.debug("oInfoCom" + oInfoCom);
		UtilesServidorDemAgenda oUtilesServidorDemAgenda =
				new UtilesServidorDemAgenda();
		//	Declaracion variables de conexión
		EJBFachadaDemanda ejbFachadaDem = null;

		try {
			if (myLog.isDebugEnabled())
				myLog.debug("Estamos en anularCita");
			if (myLog.isDebugEnabled())
				myLog.debug("DIR previo a anular" + oInfoDirPantalla);

			//	Establecemos conexion con el EJB
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

			//  Se modifica el direccionamiento
			InfoDir oInfoDir = ejbFachadaDem.modificarEstadoDireccionamiento(
					oInfoDirPantalla, oSesionUsuario
			);

			if (myLog.isDebugEnabled())
				myLog.debug("oInfoDir" + oInfoDir);
			//	Se decrementa el numero de Entrevistas de la Entidad Gestora(EG)
			Entidades entidades = new Entidades();
			// The amount 1 mirrors the -1 passed to the same method by realizarDireccionamiento
			// for the same EG and date.
			entidades.decrementarNumEntrevistasEG(
					(String) oInfoDirPantalla.get("CAM_DIR_ID_ETG_CIT"),
					(String) oInfoDirPantalla.get("CAM_DIR_FEC_CIT"), 1,
					oSesionUsuario);
			Usuarios usuarios = new Usuarios();
			String sEntrevistador = (String) oInfoDirPantalla.get("CAM_DIR_ENT_CIT");
			if (sEntrevistador != null && !sEntrevistador.equals(""))
				usuarios.decrementarNumEntrevistasEntrevistador(
						(String) oInfoDirPantalla.get("CAM_DIR_ENT_CIT"),
						(String) oInfoDirPantalla.get("CAM_DIR_FEC_CIT"), 1,
						oSesionUsuario);

			// Returns before the cross-EG agenda message. Both counters have already been
			// decremented, and the finally block still removes the facade.
			if (oInfoDirPantalla.containsKey("Mensaje_gestor")) {
				hResultado.put("RESULTADO", new Boolean(bRetorno));
				return hResultado;
			}

			String idEGUsuario = oSesionUsuario.getIdEntidadGestora();

			Entidades entidad = new Entidades();
			String codEGCita = (String) oInfoDirPantalla.get("CAM_DIR_ETG_CIT");
			String idEGCita = entidad.obtenerIdEntidadGestora(codEGCita);

			// The agenda message is sent only when the appointment's EG is not the user's own EG.
			if (!idEGCita.equalsIgnoreCase(idEGUsuario)) {
				ArrayList aEG = new ArrayList();
				aEG.add(idEGCita);

				HashMap hDatosMensaje = new HashMap();

				String tipoDoc = (String) oInfoDirPantalla.get("CAM_PFS_TIP_DOC");
				String numDoc = (String) oInfoDirPantalla.get("CAM_PFS_NUM_DOC");
				String letraDoc = (String) oInfoDirPantalla.get("CAM_PFS_LET_DOC");
				// Example: parts "1", "123" and "A" give "1-123-A".
				String idDem = tipoDoc + "-" + numDoc + "-" + letraDoc;
				String nombreDir = (String) oInfoDirPantalla.get("CAM_DIR_NOM");
				String priApeDir = (String) oInfoDirPantalla.get("CAM_DIR_APE_1");
				String segApeDir = (String) oInfoDirPantalla.get("CAM_DIR_APE_2");
				// A space always follows the first surname, even when there is no second one.
				String nomApe = nombreDir + " " + priApeDir + " ";
				if (segApeDir != null)
					nomApe = nomApe + segApeDir;

				hDatosMensaje.put("CAM_DEM_IDE_DEM", idDem);
				hDatosMensaje.put("CAM_DIR_FEC_CIT", oInfoDirPantalla
								.get("CAM_DIR_FEC_CIT"));
				hDatosMensaje.put("CAM_DIR_NOM_APE", nomApe);

				String idDirPK = (String) oInfoDirPantalla.get("CAM_DIR_IDE_PER");
				// CAM_DIR_IDE_PER must be a numeric string. Anything else throws, and the outer
				// catch turns that into an error result.
				BigDecimal idPK = new BigDecimal(idDirPK);
				BigDecimal idMensaje = new BigDecimal("205");

				HashMap retorno = oUtilesServidorDemAgenda.enviarMensajeAgenda(
						oInfo,
						bOutBound, aEG, idMensaje, idPK,
						hDatosMensaje, oSesionUsuario
				);
				// Agenda errors replace the list, yet RESULTADO stays true, so callers must also
				// inspect ERROR.
				if (retorno.get("ERROR") != null) {
					aErrores = (ArrayList) retorno.get("ERROR");
				}

				hResultado.put("ERROR", aErrores);
			}

			if (myLog.isDebugEnabled()) myLog.debug( "Salida de anularCita" +
	                  oInfoProceso.getDatos());

		} catch (Exception e) {

			myLog.error("anularCita(InterfaceInfoProceso oInfoProceso, " +
					"InterfaceSesionUsuario oSesionUsuario, " +
					"Object oSessionContext, InfoDir oInfoDirPantalla)." +
					" Excepción.\n oInfoDirPantalla:" + oInfoDirPantalla, e);

			//Si es una llamada outbound se marca el rollback y se añade el error genérico
			if (bOutBound) {
				// Only outbound calls get the coded error and the rollback mark. Other calls get a
				// plain text error and no rollback.
				aErrores.add("ERDEM0002"); //	Error en acceso al servicio
				if (oSessionContext != null)
					this.marcaParaRollback(oSessionContext, oInfoProceso
							.getMapaMsgErrores());
			} else
				aErrores.add("ERROR GENERAL DATOS");
			hResultado.put("ERROR", aErrores);
			bRetorno = false;
		} finally {
			// Runs on every exit, including the early return above.
			if (ejbFachadaDem != null) {
				//Cierra conexion con motor
				ejbFachadaDem.remove();
			}
		}
		// RESULTADO is false only when an exception was caught.
		hResultado.put("RESULTADO", new Boolean(bRetorno));

		return hResultado;
	}
	
	
	
		// -----------------------------------------------------
		/**
		 * Método encargado de crear un direccionamiento en el calendario de la
		 * entidad gestora de la cita, teniendo en cuenta las condiciones necesarias
		 * para crearlo y de insertarlo como direccionamiento de la demanda
		 *
		 * @param oInfoProceso parametro que contiene toda la información relativa al envio de
		 *                     información a través de la capa seguridad
		 * @param oSesionUsuario la sesión de usuario del usuario logeado.
		 * @param oSessionContext variable que se necesita para realizar rollback's.
		 * @param oInfoDir información del direccionamiento que se va a insertar
		 * @param dirUrg "S" si el direccionamiento es urgente, "N" si no lo es
		 * @return resultado HashMap con la clave "Resultado", que vale "Error" en caso
		 * de que ocurra algún error.
		 * @throws Exception
		 *             excepción
		 */
		public HashMap realizarDireccionamiento(InterfaceInfoProceso oInfoProceso,
		                                        InterfaceSesionUsuario oSesionUsuario, SessionContext oSessionContext,
		                                        InfoDir oInfoDir, String dirUrg) throws Exception {
			HashMap resultado = new HashMap();
			Entidades entidad = new Entidades();
			Usuarios usuario = new Usuarios();
			// Errors are recorded in the process error map. The returned map only carries "Error"
			// under "Resultado".
			InfoError infoError = oInfoProceso.getMapaMsgErrores();
			Fecha fechaSistema = new Fecha();
			UtilesServidorDemCal oUtilesServidorDemCal = new UtilesServidorDemCal();
			String idEnt = (String) oInfoDir.get("CAM_DIR_ID_ETG_CIT");
			String fechaCita = (String) oInfoDir.get("CAM_DIR_FEC_CIT");
			Fecha fecCita = new Fecha(fechaCita);
			// obtener calendario EG
			Fecha fecInicio = new Fecha(fechaCita);
			Fecha fecFin = new Fecha(fechaCita);
			// The calendar query covers the whole day of the appointment, from 00:00 to 23:59.
			fecInicio.ponerHoraMinuto(0, 0);
			fecFin.ponerHoraMinuto(23, 59);
			InfoEntidad infoEntCal = entidad.consultaEntidadSoloCalendario(idEnt, fecInicio
					.toString(), fecFin.toString(), oSesionUsuario);
			ArrayList calendarioEG = (ArrayList) infoEntCal.getCalendarioEntidadGestora();
			// comprobar si hay calendario
			if ((calendarioEG == null) || (calendarioEG.isEmpty())) {

				// There is no early return here. The else branch is skipped and the map is
				// returned at the end.
				infoError.addError("ERDEM0168");
				resultado.put("Resultado", "Error");
			} else {

				String entrev = (String) oInfoDir.get("CAM_DIR_ENT_CIT");
				// The interviewer is optional. When present, it must be a numeric id with a
				// calendar.
				if (entrev != null) {

					InfoUsuario infoUsu = usuario.getInfoUsuario(new BigDecimal(entrev));
				
					// consultar entrevistador		
					infoUsu = usuario.consultarEntrMantenimientoCalendario(
							(String) infoUsu.get("CAM_SEG_USR_TIP_DOC"),
							(String) infoUsu.get("CAM_SEG_NUM_DOC"), (String) infoUsu
									.get("CAM_SEG_LET_DOC"), idEnt, fechaCita, fechaCita,
							oSesionUsuario);
					// comprobar calendario entrevistador
					if ((infoUsu == null) || (infoUsu.getCalendarioEntrevistador() == null)
							|| ((infoUsu.getCalendarioEntrevistador() != null) && (infoUsu
							.getCalendarioEntrevistador().isEmpty()))) {

						infoError.addError("ERDEM0169");
						resultado.put("Resultado", "Error");
						return resultado;
					} else {

						  /* 
						   * Si el entrevistador ya tiene entrevistas asignadas y el direccionamiento
						   * no es urgente (dirUrg "N"), se añade un error.
						   */
						String entrevAsig = oUtilesServidorDemCal.obtenerNumEntAsiSemanaEntrevistador(
								(ArrayList) infoUsu.getCalendarioEntrevistador(), fechaCita);
						// Only dirUrg "N" makes an interviewer with weekly interviews fail. A null
						// count fails whatever dirUrg is. The EG capacity check below works the
						// other way, enforcing for every value except "S".
						if ((entrevAsig == null)
								|| ((Integer.parseInt(entrevAsig) > 0) && dirUrg
										.equalsIgnoreCase("N"))) {

							infoError.addError("ERDEM0170");
							resultado.put("Resultado", "Error");
							return resultado;
						}
					}
				}

				// obtener primera fecha libre
				String fechaEncontrada = oUtilesServidorDemCal
						.obtenerFechaHoraCalendarioProxima(calendarioEG, fechaCita, "CAL_ENTGES");
				if (myLog.isDebugEnabled()) myLog.debug("fechaEncontrada:" + fechaEncontrada);
				Fecha fecEncontrada = new Fecha(fechaEncontrada);
				// comprobar si quedan entrevistas libres en la franja
				String numEntrMax = oUtilesServidorDemCal.obtenerNumEntMax(calendarioEG, fechaEncontrada);
				String numEntrAsig = oUtilesServidorDemCal.obtenerNumEntAsig(calendarioEG, fechaEncontrada);
				// Example: max "10" and assigned "10" is rejected unless dirUrg is "S". An urgent
				// booking may take the slot past its maximum. Both values must parse as ints.
				if ((Integer.parseInt(numEntrAsig) >= Integer.parseInt(numEntrMax))
						&& (!dirUrg.equalsIgnoreCase("S"))) {
					infoError.addError("ERDEM0170");
					resultado.put("Resultado", "Error");
					return resultado;
				} else {
					// poner los campos del direccionamiento
					oInfoDir.put("CAM_DIR_EST_CIT", "1");
					oInfoDir.put("CAM_DIR_FEC_DIR", fechaSistema.fechaAString());
					oInfoDir.put("CAM_DIR_ASI_CIT", null);
					oInfoDir.put("CAM_DIR_MOT_NAS", null);
					// When the free slot matches the requested date, only HOR_CAL is filled.
					// Otherwise HOR_CIT keeps the requested date and HOR_CAL the slot actually
					// given.
					if (fecCita.comparaFechas(fecEncontrada, true) == 0) {
						// si coincide no poner la fecha asignada
						oInfoDir.put("CAM_DIR_HOR_CIT", null);
						oInfoDir.put("CAM_DIR_HOR_CAL", fechaCita);
					} else {
						// si no coincide poner fechas
						oInfoDir.put("CAM_DIR_HOR_CIT", fechaCita);
						oInfoDir.put("CAM_DIR_HOR_CAL", fechaEncontrada);
					}
					// insertar el direccionamiento
					EJBFachadaDemanda fachada = null;
					try {
						fachada = FactoriaDemanda.getFachadaDemanda();
						// The person code must be in oInfoDir before it is inserted. The method
						// changes oInfoDir in place.
						this.updateDirecToIncludePerCod(oInfoDir, oSesionUsuario);
						oInfoDir = fachada.insertarDireccionamiento(oInfoDir, oSesionUsuario);
					} catch (Exception e) {
						myLog.error("realizarDireccionamiento(InterfaceInfoProceso " +
								"oInfoProceso, InterfaceSesionUsuario oSesionUsuario, " +
								"SessionContext oSessionContext, InfoDir oInfoDir, String dirUrg)" +
								". Excepción(1).\n oInfoDir:" + oInfoDir, e);
						// Error general datos
						infoError.addError("ERDEM0002");
						// Unlike anularCita, there is no null check, so oSessionContext must be
						// non-null here.
						oSessionContext.setRollbackOnly();
						resultado.put("Resultado", "Error");
						return resultado;
					} finally {
						if (fachada != null) {
							fachada.remove();
						}
					}
					// actualizar el número de entrevistas asignadas
					try {
						// The -1 raises the same counter that anularCita lowers with 1, so the two
						// amounts must stay opposite. The EG counter is keyed by the slot found
						// and the interviewer counter by the requested date.
						entidad.decrementarNumEntrevistasEG(idEnt, fechaEncontrada, -1,
								oSesionUsuario);
						// Se comprueba que el entrevistador no es nulo
						if (entrev != null)
							usuario.decrementarNumEntrevistasEntrevistador(entrev, fechaCita,
									-1, oSesionUsuario);
					} catch (Exception e) {
						myLog.error("realizarDireccionamiento(InterfaceInfoProceso " +
								"oInfoProceso, InterfaceSesionUsuario oSesionUsuario, " +
								"SessionContext oSessionContext, InfoDir oInfoDir, String dirUrg)" +
								". Excepción(2).\n idEnt:" + idEnt + "\n fechaEncontrada:" +
								fechaEncontrada + "\n entrev:" + entrev + "\n fechaCita:" + fechaCita, e);
						// Error general datos
						infoError.addError("ERDEM0002");
						// Rolling back undoes the insertion above as well, because the counters
						// could not be updated.
						oSessionContext.setRollbackOnly();
						resultado.put("Resultado", "Error");
						return resultado;
					}
				}
				resultado.put("Resultado", "direccionamiento realizado");
			}
			return resultado;
		}

		/**
		 * Consulta el código de persona y lo añade en el InfoDir.
		 *
		 * @param  direc         El InfoDir cuyo código de persona se desea
		 *                       generar/actualizar
		 * @param  iiu           Incluye la identificación del usuario en la sesión en curso.
		 * @return               El InfoDir actualizado con el código de la persona.
		 * @throws  Exception    Si ha ocurrido alguna excepción inesperada.
		 */
		private InfoDir updateDirecToIncludePerCod(InfoDir direc, InterfaceSesionUsuario iiu)
			throws Exception {

		    EJBFachadaPersonaFisica fachada = FactoriaPersonaFisica.getFachadaPfs();
		   
		    
		    String tip_doc = (String) direc.get("CAM_PFS_TIP_DOC");
		    String num_doc = (String) direc.get("CAM_PFS_NUM_DOC");
		    String let_doc = (String) direc.get("CAM_PFS_LET_DOC");
		    
		    // The code is looked up from the three document parts and stored under CAM_PFS_COD.
		    String per_cod = fachada.recuperaPerCod(tip_doc, num_doc, let_doc, iiu);
		    direc.put("CAM_PFS_COD",per_cod);
		    
		    return direc;
		}

		/**
		 * Comprueba si el ámbito restringido de la demanda excluye la Comunidad Autónoma
		 * de inscripción.
		 *
		 * @param oSesionUsuario InterfaceSesionUsuario sesión del usuario
		 * @param infoDem InfoDem demanda a insertar o actualizar
		 * @param nuevo indica si se debe validar el ámbito de inscripción o los cambios realizados
		 * @return boolean true si el ámbito excluye la Comunidad Autónoma
		 * @throws Exception
		 */
		public boolean avisarAmbitoExcluyeCA(InterfaceSesionUsuario oSesionUsuario, InfoDem infoDem, boolean nuevo)
				throws Exception {
			if (myLog.isDebugEnabled()) myLog.debug("Inicio: avisarAmbitoExcluyeCA");
			// Every path that does not reach the loop returns false.
			boolean ambitoExcluyeCA = false;

			// Instanciar la lógica
			UtilesDem oUtilesDem = new UtilesDem();
			Entidades entidades = new Entidades();

			// Obtener el identificador de la entidad gestora de la sesión de usuario
			String idEG = oSesionUsuario.getIdEntidadGestora();
			if (myLog.isDebugEnabled()) myLog.debug("idEG:" + idEG);
			
			// Obtener los países CEE
			Map paisesCEE = oSesionUsuario.getElementos("TBXCPAIS-PARACEE", null);
			if (myLog.isDebugEnabled()) myLog.debug("paisesCEE" + paisesCEE);			
			Set paisesCEEConEsp = paisesCEE.keySet();
			if (myLog.isDebugEnabled()) myLog.debug("paisesCEEConEsp" + paisesCEEConEsp);

			// Obtener el tipo de centro de la entidad gestora
			String tipoEG = entidades.obtenerTipoCentroEG(idEG);
			if (myLog.isDebugEnabled()) myLog.debug("tipoEG:" + tipoEG);

			// campos según el ámbito a validar
			ArrayList aAmbRes;
			String ambBusEmp;
			String campoPais;
			String campoComunidad;
			String campoProvincia;
			String campoIsla;
			String campoEntidadSupramunicipal;
			String campoMunicipio;
			String campoLocalidad;
			String campoCodigoPostal;

			// Si se refiere al ámbito de inscripción de la demanda
			if (nuevo) {

				aAmbRes = (ArrayList) infoDem.get("AGR_DEM_AMB_RES_NUE");
				ambBusEmp = (String) infoDem.get("CAM_DEM_AMB_BUS_EMP_NUE");
				campoPais = "CAM_DEM_PAI_ABR_NUE";
				campoComunidad = "CAM_DEM_COM_ABR_NUE";
				campoProvincia = "CAM_DEM_PRO_ABR_NUE";
				campoIsla = "CAM_DEM_ISL_ABR_NUE";
				campoEntidadSupramunicipal = "CAM_DEM_ENT_SUP_ABR_NUE";
				campoMunicipio = "CAM_DEM_MUN_ABR_NUE";
				campoLocalidad = "CAM_DEM_LOC_ABR_NUE";
				campoCodigoPostal = "CAM_DEM_CPS_ABR_NUE";

				// Si no se refiere al ámbito de inscripción de la demanda
			} else {

				// Rows marked as deleted are left out of the check.
				aAmbRes = (ArrayList) UtilesInfo.obtenerItemsNoBorrados(infoDem.getAmbitoRestringido());
				ambBusEmp = (String) infoDem.get("CAM_DEM_AMB_BUS_EMP");
				campoPais = "CAM_DEM_PAI_ABR";
				campoComunidad = "CAM_DEM_COM_ABR";
				campoProvincia = "CAM_DEM_PRO_ABR";
				campoIsla = "CAM_DEM_ISL_ABR";
				campoEntidadSupramunicipal = "CAM_DEM_ENT_SUP_ABR";
				campoMunicipio = "CAM_DEM_MUN_ABR";
				campoLocalidad = "CAM_DEM_LOC_ABR";
				campoCodigoPostal = "CAM_DEM_CPS_ABR";
			}
			if (myLog.isDebugEnabled()) myLog.debug("aAmbRes" + aAmbRes);
			if (myLog.isDebugEnabled()) myLog.debug("ambBusEmp:" + ambBusEmp);

			// En estos ámbitos de búsqueda no se avisa
			if (ambBusEmp != null && ambBusEmp.equals("09") ||
					ambBusEmp != null && ambBusEmp.equals("12")
					&& !UtilesInfo.contieneAlgunValor(aAmbRes, paisesCEEConEsp, campoPais) ||
					ambBusEmp != null && ambBusEmp.equals("10") ||
					ambBusEmp != null && ambBusEmp.equals("12") && !UtilesInfo.contieneValor(aAmbRes, "724", campoPais)) {
				ambitoExcluyeCA = false;
			} else {
				// Comprobar si es una demanda inscrita en la Comunidad Autónoma
                if (UtilesDem.esDemandaInscritaEnCA(infoDem, oSesionUsuario) &&
                    (tipoEG == null || !(tipoEG.equalsIgnoreCase("00")))){
                    String incAmbCas = oSesionUsuario.getValor("DMD_INC_AMB_CAS");
                    if (myLog.isDebugEnabled()) myLog.debug("incAmbCas:" + incAmbCas);
                    // The check runs only when the session value DMD_INC_AMB_CAS is "S".
                    if (incAmbCas != null && incAmbCas.equalsIgnoreCase("S")) {
                        String uagIns = (String) infoDem.get("CAM_DEM_UAG_INS");
                        String caIns = UtilesDem.obtenerComunidadDemanda(oSesionUsuario, uagIns);
                        if (myLog.isDebugEnabled()) myLog.debug("uagIns:" + uagIns + " caIns:" + caIns);

                        // Con el ámbito de búsqueda "11" no se aplica la comprobación
                        if (ambBusEmp != null && ambBusEmp.equalsIgnoreCase("11")) {
                            ambitoExcluyeCA = false;
                        } else {
                        	
                           	// All fields below community level are null, so the reference row
                           	// stands for the whole community.
                           	String paisIns = "724";
                           	if (myLog.isDebugEnabled()) myLog.debug("paisIns:" + paisIns);
                        	
                            HashMap filaCAIns = new HashMap();
                            filaCAIns.put(campoPais, paisIns);
                            filaCAIns.put(campoComunidad, caIns);
                            filaCAIns.put(campoProvincia, null);
                            filaCAIns.put(campoIsla, null);
                            filaCAIns.put(campoEntidadSupramunicipal, null);
                            filaCAIns.put(campoMunicipio, null);
                            filaCAIns.put(campoLocalidad, null);
                            filaCAIns.put(campoCodigoPostal, null);
                            if (myLog.isDebugEnabled()) myLog.debug("filaCAIns" + filaCAIns);

                            HashMap filaAmbRes = new HashMap();
                            int codRetorno;
                            boolean ambitoIncluyeCA = false;
                            // Stops at the first row that is not -1. The result is true only if
                            // every row returns -1: rows [-1, 0] give false, [-1, -1] give true,
                            // and an empty list gives false.
                            for (int i = 0; i < aAmbRes.size() && !ambitoIncluyeCA; i++) {
                                filaAmbRes = (HashMap) aAmbRes.get(i);
                                codRetorno = oUtilesDem.validaFilaAmbitoRestringidoIncluido(filaAmbRes, filaCAIns, nuevo);

                                // Si el ámbito introducido no está incluido en el ámbito de la Comunidad Autónoma
                                if (codRetorno == -1) {
                                    ambitoExcluyeCA = true;
                                } else {
                                    // Si el ámbito introducido está incluido en el ámbito de la Comunidad Autónoma
                                    ambitoIncluyeCA = true;
                                    ambitoExcluyeCA = false;
                                }
                            }
                        }
					} else {
						ambitoExcluyeCA = false;
					}
				}
			}

			if (myLog.isDebugEnabled()) myLog.debug("Fin: avisarAmbitoExcluyeCA: " + ambitoExcluyeCA);
			return ambitoExcluyeCA;
		}
}

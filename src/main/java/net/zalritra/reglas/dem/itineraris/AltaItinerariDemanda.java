/*
 * Registers a new itinerary for a job seeker. realizaAccion stamps the managing entity and
 * registration date, completes tutor and server-side data, and reads the person's basic demand
 * data. It then loads their existing itineraries and runs validacionsPre, accionsPre,
 * persistencia, validacionsPost and accionsPost in that order, before refreshing the itinerary
 * once more. Each failing stage adds its codes to errores or infoError and throws
 * ItinerarisException, which the single catch turns into a boolean result through
 * comprobacionesErrores. After insertion, accionsPost records an action type, and relacionaServeis
 * may auto-register configured services whose date window covers the itinerary start; subclasses
 * filter those through isCreaServei.
 */
package net.zalritra.reglas.dem.itineraris;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoProceso;
import net.obj.InfoSerRecServer;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisUtiles;
import net.zalritra.reglas.dem.itineraris.validacions.ItinerarisValidacions;
import net.zalritra.reglas.dem.itineraris.validacions.ItinerarisValidator;
import net.zalritra.reglas.dem.serveis.RegistreServei;
import net.zalritra.reglas.dem.serveis.ServeisDemFactory;
import net.util.StringUtils;

/**
 * Solo validaciones particulares de alta mas el m&eacute;todo que realiza.
 */
public class AltaItinerariDemanda extends ItinerarisDemanda implements
		ItinerarisI {
	/**
	 * Error codes gathered from each stage of realizaAccion and handed to comprobacionesErrores
	 * when a stage fails; relacionaServeis may replace this list outright with the error list
	 * returned by a service registration.
	 */
	@SuppressWarnings("unchecked")
	private List<String> errores = new ArrayList<String>();

	@Override
	@SuppressWarnings("unchecked")
	public boolean realizaAccion() throws DatosException {
		boolean retorno = true;
		try {
			// Both the itinerary and the demand facade must be set before the call, since every
			// later step reads the itinerary or calls the facade.
			if (this.itinerari == null || this.ejbDem == null)
				throw new DatosException("ERROR GENERAL DATOS");		

			this.itinerari.setCodEtgReg(isu
					.getCodigoEntidadGestora());
			// A registration date supplied by the caller is kept; the current date is used only
			// when none is set.
			if (this.itinerari.getDataRegistre() == null)
				this.itinerari.setDataRegistre(new Fecha());
			this.itinerari = ItinerarisUtiles
					.completarTutorInfoItin(this.isu,
							this.itinerari);
			if (!this.itinerari.getErrores().isEmpty()) {
				// A NO_EXISTE code from the tutor lookup is reported as NO_EXISTE_USU; remove
				// returns true only if that code was present, so other codes pass through
				// unchanged.
				if (this.itinerari.getErrores()
						.remove("NO_EXISTE"))
					this.errores.add("NO_EXISTE_USU");
				this.errores.addAll(this.itinerari.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
			// Completamos informacion previa
			this.itinerari = ItinerarisUtiles
					.completarInfoItinServer(this.isu,
							this.itinerari);
			if (this.itinerari.getErrores() != null
					&& !this.itinerari.getErrores().isEmpty()) {
				this.errores.addAll(this.itinerari.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
			// Obtenemos datos persona demanda necesarios
			this.infoDem = this.ejbDem.consultarDemBasica(
					this.itinerari.getTipDoc(),
					this.itinerari.getNumDoc(),
					this.itinerari.getLetDoc(), this.isu, this.modulo,
					this.proceso);
			if (this.infoDem.getErrores() != null
					&& !this.infoDem.getErrores().isEmpty()) {
				this.errores.addAll(this.infoDem.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
			// Fills itinerarisDemanda with the person's existing itineraries, which the same-type
			// and overlap checks in validacionsPre compare against, so it has to run before
			// validation.
			cargaItinerarisDemanda();

			// Efectuamos las validaciones
			if (!validacionsPre())
				throw new ItinerarisException("ERROR GENERAL DATOS");
			// Acciones Pre-Persistencia
			if (!accionsPre())
				throw new ItinerarisException("ERROR GENERAL DATOS");
			// Persistencia
			persistencia();
			// persistencia replaces the itinerary with the object returned by the insert, so
			// errors reported by the insert appear on this object.
			if (this.itinerari.getErrores() != null
					&& !this.itinerari.getErrores().isEmpty()) {
				this.errores.addAll(this.itinerari.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
			if (!validacionsPost())
				throw new ItinerarisException("ERROR GENERAL DATOS");
			// Acciones Post-Persistencia
			if (!accionsPost())
				throw new ItinerarisException("ERROR GENERAL DATOS");
			// Volvemos a actualizar la informacion del itinerario
			this.itinerari = ItinerarisUtiles.completarInfoItinServer(
					this.isu, this.itinerari);
			if (this.itinerari.getErrores() != null
					&& !this.itinerari.getErrores().isEmpty()) {
				this.errores.addAll(this.itinerari.getErrores());
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}
		} // fin try
		catch (ItinerarisException it) {
			if (myLog.isDebugEnabled())
				myLog.debug("Errors");
			// Any stage failure lands here and the result starts as false; when errores holds
			// codes, comprobacionesErrores decides the result from them and fills the error,
			// warning and info containers.
			retorno = false;
			
				if (!this.errores.isEmpty())
					retorno = new UtilesServidorDem()
							.comprobacionesErrores(this.errores,
									this.infoError, this.infoAdver,
									this.infoInfor, null, this.modulo,
									this.proceso, null, null);
			

		} // fin catch ItinerarisException
		catch (RemoteException re) {
			// Remote failures from the facade are logged and rethrown as a generic DatosException
			// rather than turned into a false result.
			myLog.error("Error AltaItinerari.realizaAccion " + re);
			throw new DatosException("ERROR GENERAL DATOS");
		}

		return retorno;
	}

	/**
	 * Only the lock check returns early. Every other check is combined with &=, which evaluates
	 * its right side even once the flag is false, so all failing rules add their messages to
	 * infoError in a single pass.
	 */
	protected boolean validacionsPre() throws DatosException {
		boolean retornoValidador = true;

		if (!ItinerarisValidator.validaBloqueigItinerari(
				this.itinerari, this.isu, "GESTIO_ITIN_DEMA_ALTA",
				this.infoError))
			return false;

		retornoValidador &= ItinerarisValidacions
				.validaDemandaInscritaCA(this.infoDem, this.infoError);

		retornoValidador &= ItinerarisValidacions
				.validaDemandaInscritaAltaEnDataInici(
						this.ejbDem, this.isu, this.itinerari,
						this.infoDem, this.infoError);

		retornoValidador &= ItinerarisValidacions.validaDataInici(
				this.itinerari, this.infoError);

		retornoValidador &= ItinerarisValidacions.validaDataFi(
				this.itinerari, this.infoError);

		retornoValidador &= ItinerarisValidacions
				.validaDataIniciFiPrevista(this.itinerari,
						this.infoError);

		retornoValidador &= ItinerarisValidacions
				.validaDataIniciFi(this.itinerari, this.infoError);

		retornoValidador &= ItinerarisValidacions.validaTutorObligatori(
				this.itinerari, this.infoError);

		retornoValidador &= ItinerarisValidacions.validaExisteMismoTipo(
				this.itinerarisDemanda, this.itinerari,
				this.infoError);

		retornoValidador &= ItinerarisValidacions
				.validaSolapamientoPorTipo(this.itinerarisDemanda,
						this.itinerari, this.infoError);

		retornoValidador &= ItinerarisValidacions
				.validaSolapamientoPorAmbito(this.itinerarisDemanda,
						this.itinerari, this.infoError);
		// Whether the itinerary's user is not current or is not a valid tutor for it, the single
		// code ERDEM0573 covers both cases.
		if (!ItinerarisValidacions.validaUsuariVigent(this.itinerari)
				|| !ItinerarisValidacions
						.validaUsuariTutorItin(this.itinerari)) {

			this.infoError.addError("ERDEM0573");
			retornoValidador &= false;

		}

		retornoValidador &= ItinerarisValidator
				.validaAltaItinerariActiva(this.itinerari,
						this.infoDem, this.ejbDem, this.isu,
						this.infoError);

		return (retornoValidador);
	}

	protected boolean validacionsPost() {
		return true;
	}

	/**
	 * When a tutor is given, either by id or by DNI, the assignment date becomes the itinerary
	 * start date and the assigning user becomes the logged-in user; this step always returns true.
	 */
	protected boolean accionsPre() {
		if (StringUtils
				.isNotEmpty(this.itinerari.getIdTutor() != null ? this.itinerari
						.getIdTutor().toString() : null)
				|| StringUtils.isNotEmpty(this.itinerari.getDNITutorSpe())) {
			this.itinerari.setDataAsignacioTutor(this.itinerari
					.getDataInici());
			this.itinerari.setUsuariAsignacioTutor(new Long(this.isu
					.getIdUsuario()));
		}
		return true;
	}

	/**
	 * Inserts action type 32 for the person code taken from infoDem, then relates services. Both
	 * calls run even if the first returns false, and the result is the AND of the two.
	 */
	protected boolean accionsPost() throws DatosException, RemoteException {
		boolean ret = true;
		// Inserci&oacute;n en tabla tipo accion.
		ret &= this.ejbDem.insertarTipoAccion(
				(String) this.infoDem.get("CAM_PFS_COD"), "32",
				this.isu);
		ret &= relacionaServeis();
		return ret;
	}

	/**
	 * The itinerary is replaced by the facade's result, so the post-persistence steps work on what
	 * the insert returned.
	 */
	protected void persistencia() throws DatosException, RemoteException {
		this.itinerari = this.ejbDem.insertarItinerari(
				this.isu, this.itinerari);
	}

	/**
	 * Creates the services listed in the itinerary configuration for automatic loading. A missing
	 * configuration is a data error. The method returns true without doing anything when the user
	 * logged in externally and the config does not allow automatic inclusion, or when automatic
	 * relation is off. Each configured service is filtered by isCreaServei and by which phase
	 * window contains the itinerary start date, then registered through one shared RegistreServei.
	 */
	@SuppressWarnings("unchecked")
	protected boolean relacionaServeis() throws DatosException {
		boolean retorno = true;

		if (this.itinerari.getConfigItin() == null)
			throw new DatosException("ERROR GENERAL DATOS");

		if (this.isu.isLoginExtern()
				&& !this.itinerari.getConfigItin().isIncItiAuto())
			return retorno;

		if (!this.itinerari.getConfigItin().isRelacioAutoServeis())
			return retorno;// No automático salir

		List<Map<String, Object>> serveis = this.itinerari.getConfigItin()
				.getServCarregaAuto();
		InfoSerRecServer servei = new InfoSerRecServer();
		InfoProceso iip = new InfoProceso(this.modulo, this.proceso, "", "",
				this.isu);

		Map salida = null;
		RegistreServei registreServei = ServeisDemFactory
				.registreServei(servei, this.isu, iip, null, this.infoDem,
						"", false, null, this.ejbDem);
		try {
			for (Map serveiConfig : serveis) {
				String codiServei = (String) serveiConfig
						.get("CAM_ITS_SER_CAR_AUT");

				// Si no es creaServei no lo ejecutamos
				if (!isCreaServei(codiServei))
					continue;

				// Each phase has its own date window in the config; a service whose four windows
				// all miss the itinerary start date is skipped by the check below.
				boolean isReq = comparaDatesFase(serveiConfig,
						"CAM_ITS_REQ_CAR_AUT_DAT_INI",
						"CAM_ITS_REQ_CAR_AUT_DAT_FI");
				boolean isOfe = comparaDatesFase(serveiConfig,
						"CAM_ITS_OFE_CAR_AUT_DAT_INI",
						"CAM_ITS_OFE_CAR_AUT_DAT_FI");
				boolean isIni = comparaDatesFase(serveiConfig,
						"CAM_ITS_INI_CAR_AUT_DAT_INI",
						"CAM_ITS_INI_CAR_AUT_DAT_FI");
				boolean isReb = comparaDatesFase(serveiConfig,
						"CAM_ITS_REB_CAR_AUT_DAT_INI",
						"CAM_ITS_REB_CAR_AUT_DAT_FI");

				if (!isReq && !isOfe && !isIni && !isReb)
					continue;

				servei = creaInfoServei(codiServei, serveiConfig);

				// Only one phase is applied even if several windows match: requirement wins over
				// offer, and offer wins over start or receipt.
				if (isReq) {
					servei.setDataRequeriment(this.itinerari.getDataInici());
				} else if (isOfe) {
					servei.setDataOferiment(this.itinerari.getDataInici());
					servei.setCodiAccio(((String) serveiConfig
							.get("CAM_ITS_CAR_AUT_COD_ACC")));
				} else if (isIni || isReb) {
					servei.setDataInici(this.itinerari.getDataInici());
					servei.setViaFinancament("109");
					servei.setCodiAccio(((String) serveiConfig
							.get("CAM_ITS_CAR_AUT_COD_ACC")));
					// The receipt phase additionally stamps the current date as the receipt date.
					if (isReb == true) {
						servei.put("CAM_DEM_FEC_REG_REC", new Fecha()
								.fechaAString());
					}
				}
				registreServei.setServei(servei);
				salida = registreServei.realizaAccion();
				// A non-zero RESULTADO means the registration failed. The four codes listed are
				// dropped, and only the codes that remain stop the loop, so a failure reporting
				// just those codes lets the next service proceed.
				if (((Integer) salida.get("RESULTADO")).intValue() != 0) {
					this.errores = (List<String>) salida.get("ERROR");
					// Eliminamos aquellos errores que no queremos mostrar
					this.errores.remove("ERDEM0105");
					this.errores.remove("ERDEM0106");
					this.errores.remove("ERDEM0108");
					this.errores.remove("ERDEM0109");
					if (!this.errores.isEmpty())
						throw new ItinerarisException("ERROR GENERAL DATOS");
				}

			}

		} catch (FechaException fe) {
			// An unparseable config date becomes a DatosException that keeps the original stack
			// trace.
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(fe.getStackTrace());
			throw de;
		} finally {
			registreServei = null;
		}

		return retorno;
	}

	/**
	 * Hook that lets subclasses exclude services; here every configured service is eligible.
	 */
	protected boolean isCreaServei(String codiServei) {
		return true;
	}

	/**
	 * Returns true when the window start is present and the itinerary start date is on or after it
	 * and, if an end is present, on or before it. For example, a window from day 1 to day 30
	 * accepts a start on day 30 but not one on day 31; a window with no start never matches, even
	 * if it has an end.
	 */
	@SuppressWarnings("unchecked")
	private boolean comparaDatesFase(Map servei, String campDataInici,
			String campDataFi) throws FechaException {
		boolean retorno = false;

		Fecha fFecIni = null;
		Fecha fFecFin = null;

		if (servei.get(campDataInici) != null)
			fFecIni = new Fecha((String) servei.get(campDataInici));
		if (servei.get(campDataFi) != null)
			fFecFin = new Fecha((String) servei.get(campDataFi));

		if (fFecIni == null)
			return retorno;

		if (this.itinerari.getDataInici().isMayorIgualQue(fFecIni)
				&& (fFecFin == null || this.itinerari.getDataInici()
						.isMenorIgualQue(fFecFin)))
			retorno = true;

		return retorno;
	}

	/**
	 * Builds a fresh service record with the person's document identity, the service code, and the
	 * classification fields and evaluation text from the config. It links the record to the
	 * itinerary through its id, regional code and SPE code, read after persistencia has replaced
	 * the itinerary.
	 */
	private InfoSerRecServer creaInfoServei(String codiServei, Map serveiConfig) {
		InfoSerRecServer servei = new InfoSerRecServer();

		servei.setInterfaceTV(this.isu);
		servei.put("CAM_PFS_COD", this.itinerari.getPerCod().toString());
		servei.put("CAM_PFS_TIP_DOC", this.itinerari.getTipDoc());
		servei.put("CAM_PFS_NUM_DOC", this.itinerari.getNumDoc());
		servei.put("CAM_PFS_LET_DOC", this.itinerari.getLetDoc());
		servei.put("CAM_DEM_COD_SER", codiServei);
		servei.setFamiliaProfesional(((String) serveiConfig
				.get("CAM_ITS_CAR_AUT_FAM_PRO")));
		servei.setAreaConeximents(((String) serveiConfig
				.get("CAM_ITS_CAR_AUT_AREA_CON")));
		servei.setEspecialitat(((String) serveiConfig.get("CAM_ITS_CAR_AUT_ESP")));
		servei.setCodiServei(codiServei);
		servei.setTextAvaluacio(((String) serveiConfig
				.get("CAM_TEXT_AVALUACIO")));
		servei.setItinDem(this.itinerari);
		servei.setIdItinerariDem(this.itinerari.getItiId());
		servei.setCodiItinerariRegSOC(this.itinerari.getItiRegSocCod());
		servei.setIdSepeItin(this.itinerari.getCodigoSpe());
		servei.setEstado("3");
		servei.setCAservei("09");

		return servei;
	}
}

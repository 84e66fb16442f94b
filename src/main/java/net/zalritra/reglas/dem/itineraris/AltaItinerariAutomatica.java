/*
 * Links a service to one of its demand's itineraries, either by reusing an existing itinerary or
 * by creating one from the registry entry (regSoc) that the service names. realizaAccion drives
 * the flow. It loads the demand's itineraries and drops those whose dates don't cover the
 * service's phase start date. It sorts the rest, then tries an exact registry-code match, then a
 * registry-based creation, and finally the first itinerary that passes isItinerariDemandaValid.
 * The result lands on servei for an exact match, or otherwise in the inherited itinerari field.
 * servei must be set before realizaAccion, and modificaServei expects itinerari to be non-null.
 */
package net.zalritra.reglas.dem.itineraris;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoError;
import net.obj.InfoItinRegSocServer;
import net.obj.InfoItinServer;
import net.obj.InfoProceso;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisDemFactory;
import net.zalritra.reglas.dem.serveis.ModificacioServei;
import net.zalritra.reglas.dem.serveis.ServeisDemFactory;
import net.util.DeepClone;

public class AltaItinerariAutomatica extends ItinerarisDemanda implements
ItinerarisI {

	/**
	 * The service being linked. Its CAM_PFS_COD entry must hold a numeric string because it is
	 * parsed into a Long, and its phase start date drives both filtering and creation.
	 */
	private InfoSerRecServer servei;
	/**
	 * Held as Object; modificaServei passes it on only when it is a SessionContext, and passes
	 * null otherwise.
	 */
	private Object m_sc;

/*****************************************************************************
 * FUNCIONS ACCEDEIX
 ****************************************************************************/
	/**
	 * @return Returns the servei.
	 */
	public InfoSerRecServer getServei() {
		return servei;
	}

	/**
	 * @param servei
	 *            The servei to set.
	 */
	public void setServei(InfoSerRecServer servei) {
		this.servei = servei;
	}

	/**
	 * @return Returns the m_sc.
	 */
	public Object getM_sc() {
		return m_sc;
	}

	/**
	 * @param msc
	 *            The m_sc to set.
	 */
	public void setM_sc(Object msc) {
		this.m_sc = msc;
	}
/*****************************************************************************
 * FUNCIONS PÚBLIQUES
 ****************************************************************************/
	/**************************************************************************
	 * AltaItinerariAutomatica.
	 **************************************************************************/
	public AltaItinerariAutomatica() {
		super();
	}
	public boolean realizaAccion() throws DatosException {

		boolean retorno = true;
		boolean modiServei = true;
		try {
			String veramactivades = System
					.getProperty("sicas.itineraris.altaautomatica");

			// Only an explicit "N" disables the process; when the property is absent or holds any
			// other value, the process runs. The disabled path still returns true.
			if (veramactivades != null
					&& UtilesInfo.areStringEquals(veramactivades,
							"N")) {
				return retorno;
			} else {
				// Builds a fresh itinerary carrying the person code; it stays in itinerari when no
				// later step replaces it.
				itinerari = ItinerarisDemFactory.crearInfoItinServer(isu);
				itinerari.setPerCod(new Long((String) servei.get("CAM_PFS_COD")));

				//Consulta els itineraris de la demanda
				cargaItinerarisDemanda();

				// clon de la consulta amb tots els itineraris.
				List<InfoItinServer> itinerarisDemandaTots = (List<InfoItinServer>) DeepClone 
						.clone(this.getItinerarisDemanda());

				//Filtrem els itineraris segons la data d'inici del servei
				this.filtraItinPerServei();

				if (this.getItinerarisDemanda().size() > 1) {
					// Ordering works as follows. With the same classification and actor type,
					// lower priority comes first. With the same classification, actor "1" comes
					// before actor "2". With different classifications, "2" comes before "1". E.g.
					// (class 2, actor 1, prio 5), (2, 2, 1) and (1, 1, 1) keep that order, so
					// classification 2 is tried first.
					Collections.sort(this.getItinerarisDemanda(), new Comparator<InfoItinServer>() {
						public int compare(InfoItinServer it1,
								InfoItinServer it2) {
							// An itinerary without configuration aborts the sort with
							// ClassCastException, which the outer catch turns into DatosException.
							if (it1.getConfigItin() == null) {
								throw new ClassCastException();
							}
							if (it2.getConfigItin() == null) {
								throw new ClassCastException();
							}

							if (UtilesInfo.areStringEquals(it1.getConfigItin()
									.getClasificacioSoc(), it2.getConfigItin()
									.getClasificacioSoc())) {
								if (UtilesInfo.areStringEquals(it1.getConfigItin().getTipusActor(), it2.getConfigItin().getTipusActor())) {
									return it1.getConfigItin().getPrioritat()
											.intValue()
											- it2.getConfigItin().getPrioritat()
													.intValue();
								} else {
									if (UtilesInfo.areStringEquals(it1.getConfigItin().getTipusActor(),
											"1")
											&&
											UtilesInfo.areStringEquals(it2.getConfigItin().getTipusActor(),
											"2")
											) {
										return -1;
									} else {
										return 1;
									}
								}
							} else {
								if (UtilesInfo.areStringEquals(it1.getConfigItin().getClasificacioSoc(),
										"2")
										&& UtilesInfo.areStringEquals(it2.getConfigItin().getClasificacioSoc(),
										"1")) {
									return -1;
								} else {
									return 1;
								}
							}
						}
					});
				}

				InfoItinServer itinDema = null;

				// The match is looked for only in the filtered list, so an itinerary outside the
				// service's date window is never matched here.
				if (servei.getCodiItinerariRegSOC() != null) {
					itinDema = getItinDem(this.servei.getCodiItinerariRegSOC());
				}

				// On a match only servei is updated; the itinerari field keeps the freshly built
				// object.
				if (itinDema != null) {
					this.servei.setItinDem(itinDema);
					this.servei.setIdItinerariDem(itinDema.getItiId());
				} else {
					boolean buscarEnDem = true;
					InfoItinRegSocServer itinRegSoc = null;
					if (servei.getCodiItinerariRegSOC() != null) {
						itinRegSoc = this.consultaItinRegSoc(servei
								.getCodiItinerariRegSOC());
						
						// Creation is attempted only for an existing, current registry entry. If
						// creation fails with reported errors, itinerari becomes null and the
						// demand search still runs.
						if (this.isCreaItinerariRegSoc(itinRegSoc)) {
							this.creaItinerari();

							if (itinerari != null) {
								buscarEnDem = false;
							}
						}
					}
					
					// This fallback also covers services that carry no registry code at all.
					if (buscarEnDem) {
						this.buscaItinEnDema();
					}
				}

			}
			return retorno;
		} catch (Exception e) {
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
	}

	
	
	
/*****************************************************************************
 * FUNCIONS PROTECTED
 ****************************************************************************/
	/**************************************************************************
	 * buscaItinEnDema
	 * @throws FechaException
	 * mira el llistat d'itineraris filtrats anteriorment per trobar l'itinerari,
	 * el filtratge es fa per comprovar si el servei esta relacionat amb alguna data de l'itinerari:
	 *	ini_rel_dat_ini i ini_rel_dat_fi
	 *	ofe_rel_dat_ini i ofe_rel_dat_fi
	 *	req_rel_dat_ini i req_rel_dat_fi
	 **************************************************************************/
	protected void buscaItinEnDema()
			throws FechaException {
		if (this.getItinerarisDemanda() != null
				&& !this.getItinerarisDemanda().isEmpty()) {
			boolean encontrado = false;
			// The list is already sorted, so the first valid entry wins; when none passes,
			// itinerari keeps its previous value.
			for (int i = 0; i < this.getItinerarisDemanda().size()
					&& !encontrado; i++) {
				InfoItinServer itin = this
						.getItinerarisDemanda().get(i);
				if (this.isItinerariDemandaValid(itin)) {
					encontrado = true;
					this.itinerari = itin;
				}
			}
		}
	}
	
	
	/**************************************************************************
	 * isItinerariDemandaValid
	 * @param itin
	 * @return
	 * @throws FechaException
	 * Comprova si l'itinerari es viable (true), 
	 * 		es condicionant:
	 * 			isVincAutoServItin == true
	 * 			1. l'itinerari es de tipus (2,1)
	 * 			2. l'itinerari es de tipus (2,2), no esta bloquejat i el servei
	 * 			   esta relacionat amb l'itinerari dins de les dates de la relació
	 * 			3. l'itinerari es de classificació 1 (1,x)
	 **************************************************************************/
	protected boolean isItinerariDemandaValid(InfoItinServer itin) throws FechaException {
		// Checked first: without automatic service linking, no classification rule below can
		// accept the itinerary.
		if (!itin.getConfigItin().isVincAutoServItin()) {
			return false;
		}
						
		// (2,1) passes outright. (2,2) also needs automatic loading unblocked and a dated relation
		// to the service; that relation check runs last, so its side effect of assigning itinerari
		// happens only when the other conditions hold. Classification "1" passes whatever the
		// actor type.
		if (UtilesInfo.areStringEquals(itin.getConfigItin()
				.getClasificacioSoc(),
				"2")
				&& UtilesInfo.areStringEquals(itin.getConfigItin()
						.getTipusActor(),
						"1")) {
			return true;
		} else if (UtilesInfo.areStringEquals(itin.getConfigItin().getClasificacioSoc(), "2")
					&& UtilesInfo.areStringEquals(itin.getConfigItin().getTipusActor(), "2")
					&& !itin.getConfigItin().isBloqueigCarregaAutoServeis()
					&& isServeiRelacioAutomatica(itin)) {
			//Itinerari no bloquejat amb el servei relacionat.
			return true;
		} else if (UtilesInfo.areStringEquals(itin.getConfigItin().getClasificacioSoc(), "1")) { 
			return true;
		} 
		
		return false;
	}

	
	
	/**************************************************************************
	 * creaItinerari
	 * @throws Exception
	 * AltaItinerariFromServei
	 **************************************************************************/
	protected void creaItinerari() throws Exception {
		ItinerarisI altaItin = null;
		
		try {
			itinerari.setPerCod(new Long((String) servei.get("CAM_PFS_COD")));
			itinerari.setItiRegSocCod(servei.getCodiItinerariRegSOC());

			// The start is the service's phase start date and the planned end is 360 days later.
			// sumaDias runs on the clone, not on the Fecha returned by getDataIniciPerFase.
			itinerari.setDataInici(servei.getDataIniciPerFase());

			Fecha fecFinPrev = (Fecha) servei.getDataIniciPerFase().clone();
			fecFinPrev.sumaDias(360);
			itinerari.setDataFiPrevista(fecFinPrev);

			itinerari.setIdEtgReg(new Long(isu.getIdEntidadGestora()));

			itinerari.setEstado("3");

			// Each call gets three new InfoError objects built from the session info.
			altaItin = ItinerarisDemFactory.getAltaItinerariFromServei(
					itinerari, 
					servei.getCodiServei(), 
					this.ejbDem, 
					isu, 
					modulo, 
					proceso, 
					new InfoError(isu), 
					new InfoError(isu), 
					new InfoError(isu));

			// On success, a clone of the created itinerary is kept. A failure with no reported
			// errors is a general data error. Reported errors set itinerari to null, so
			// realizaAccion falls back to searching the demand.
			if (altaItin.realizaAccion()) {
				itinerari = altaItin.getItinerari().clone();
			} else {
				//se han producido errores
				if (altaItin.getInfoError().isEmpty()) {
					throw new DatosException("ERROR GENERAL DATOS");
				} else {
					itinerari = null;

					if (myLog.isDebugEnabled()) {
						myLog.debug("\n\nL'itinerari no s'ha pogut crear::"
								+ altaItin.getInfoError() + "\n\n");
						myLog.debug("Itinerari::" + itinerari + "\n\n");
					}
				}
			}
		} finally {
			altaItin = null;
		}
	}
	
	
	/**************************************************************************
	 * modificaServei
	 * @throws DatosException
	 **************************************************************************/
	protected void modificaServei() throws DatosException {
		
		ModificacioServei modiServei = null;

		try {
			// The pre-change deep copy is passed as the previous state, so it must be taken before
			// the itinerary id and object are set on servei.
			InfoSerRecServer serveiAnt = (InfoSerRecServer) DeepClone.clone(servei);
			// itinerari must already be chosen; a null value fails here.
			servei.setIdItinerariDem(itinerari.getItiId());
			servei.setItinDem(itinerari);

			SessionContext sc = null;
			if (m_sc instanceof SessionContext) {
				sc = (SessionContext) m_sc;
			}
			InfoProceso iip = new InfoProceso(modulo, proceso, "", "", isu);

			modiServei = ServeisDemFactory.modificacioServei(
					servei, 
					serveiAnt, 
					this.isu, 
					iip, 
					sc, 
					infoDem, 
					null, 
					ejbDem);

			Map<String, Object> res = modiServei.realizaAccion();
			// Success requires a RESULTADO entry equal to Integer 0. A null or empty map, or any
			// other value, throws; a non-Integer RESULTADO fails the cast.
			if (res == null || res.isEmpty() || res.get("RESULTADO") == null
					|| ((Integer) res.get("RESULTADO")).intValue() != 0) {
				throw new DatosException("ERROR GENERAL DATOS");
			}
			// Copies the stored service back into servei, so keys returned by the modification
			// overwrite local ones.
			servei.putAll(modiServei.getServei());
		} finally {
			modiServei = null;
		}
	}
	
	/**************************************************************************
	 * isCreaItinerariRegSoc
	 * @param itinRegSoc
	 * @return
	 * @throws FechaException
	 * Comprova si s'ha de crear l'itinerari(true):
	 * 		1. l'itinerari existeix a la regSoc
	 * 		2. l'itinerari està vigent
	 * 		3. la condició bloqueigIncItiAuto = false
	 * 		4. la condició tutorObligatori = false
	 **************************************************************************/
    protected boolean isCreaItinerariRegSoc(InfoItinRegSocServer itinRegSoc)
            throws FechaException {
        boolean retorno = false;
		// A null entry, meaning the registry code was not found, yields false; all three flags
		// must allow creation.
		if (itinRegSoc != null
				&& itinRegSoc.isVigent()
				&& !itinRegSoc.isTutorObligatori()
				&& !itinRegSoc.isBloqueigIncItiAuto()) {
			retorno = true;
		}

        return retorno;
    }

	/**************************************************************************
	 * isServeiRelacioAutomatica
	 * @param itin
	 * @return
	 * @throws FechaException
	 * Comprova si el servei està associat a l'itinerari en la relació per a la creació
	 * de l'itinerari automàtic
	 **************************************************************************/
    private boolean isServeiRelacioAutomatica(InfoItinServer itin) throws FechaException {
    	boolean encontrado = false;

    	if ((itin.getConfigItin().getServRelacioItin() != null && !itin.getConfigItin().getServRelacioItin().isEmpty())) {
    		// Finds the relation row whose CAM_ITR_SER_REL equals this service's code; no row
    		// means false.
    		Map<String, Object> reg = UtilesInfo.buscaRegistro(itin.getConfigItin().getServRelacioItin(), "CAM_ITR_SER_REL", servei.getCodiServei());
    		
    		if (reg != null && !reg.isEmpty()) {
    			
    			// The phase picks the date pair. "4" uses the REQ dates, "3" the OFE dates, and
    			// "1" and "2" both the INI dates. Any other phase leaves sFecIni null, so the
    			// result is false.
    			String sFecIni = null;
    			String sFecFin = null;
    			// dates de la relació segons la fase del servei
    			switch (servei.getFase()) {
	    			case "4":
						sFecIni = (String) reg.get("CAM_ITR_REQ_REL_DAT_INI");
						sFecFin = (String) reg.get("CAM_ITR_REQ_REL_DAT_FI");
						break;
					
					case "3":
						sFecIni = (String) reg.get("CAM_ITR_OFE_REL_DAT_INI");
						sFecFin = (String) reg.get("CAM_ITR_OFE_REL_DAT_FI");
						break;
					
					case "2":
						sFecIni = (String) reg.get("CAM_ITR_INI_REL_DAT_INI");
						sFecFin = (String) reg.get("CAM_ITR_INI_REL_DAT_FI");
						break;
					
					case "1":
						sFecIni = (String) reg.get("CAM_ITR_INI_REL_DAT_INI");
						sFecFin = (String) reg.get("CAM_ITR_INI_REL_DAT_FI");
						break;
    				 
    				 default:
						break;
				}
    			
    			// Today must fall within the pair, both ends inclusive, and a missing end date
    			// leaves the window open. E.g. a start of today with no end matches. On a match,
    			// the itinerari field is assigned as a side effect.
    			if (sFecIni != null) {
    				Fecha fFecIni = new Fecha(sFecIni);
    				Fecha fFecFin = (sFecFin != null) ? new Fecha(sFecFin) : null;
    				Fecha fHoy = new Fecha();
    				if (fFecIni.isMenorIgualQue(fHoy) && (fFecFin == null || fFecFin.isMayorIgualQue(fHoy))) {
    					encontrado = true;
    					itinerari = itin;
    				}
    			}
    		}
    		
    	} else {
    		return false; //No hay servicios en la relación.
    	}
    	
    	return encontrado;
	}
    
	/**
	 * Asks the remote bean for the registry itinerary with this code. A RemoteException becomes
	 * DatosException.
	 */
	private InfoItinRegSocServer consultaItinRegSoc (String codi) throws DatosException {
		InfoItinRegSocServer infoItinRegSocServer = new InfoItinRegSocServer();

		infoItinRegSocServer.setCodigoSoc(codi);

		try {
			infoItinRegSocServer = ejbDem.consultarItinerariRegistratSoc(isu,
					infoItinRegSocServer);
		} catch (RemoteException re) {
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(re.getStackTrace());
			throw de;
		}

		// IIT_REG_SOC_NO_EXISTE returns null, which isCreaItinerariRegSoc treats as not creatable;
		// any other error aborts.
		if (!infoItinRegSocServer.getErrores().isEmpty()) {
			if (infoItinRegSocServer.getErrores().contains(
					"IIT_REG_SOC_NO_EXISTE")) {
				infoItinRegSocServer = null;
			} else {
				throw new DatosException("ERROR GENERAL DATOS");
			}
		}
	
		return infoItinRegSocServer;
	}

	/**
	 * Narrows the loaded list in place, so later matching, sorting and searching see only
	 * itineraries whose dates cover the service's phase start date.
	 */
	private void filtraItinPerServei() throws Exception {
		if (this.getItinerarisDemanda() != null
				&& !this.getItinerarisDemanda().isEmpty()) {
			Iterator<InfoItinServer> it = this.getItinerarisDemanda().iterator();

			while (it.hasNext()) {
				// Both bounds are inclusive. For an itinerary running 1 to 31 March, a service
				// starting 31 March stays, while one starting 1 April or 28 February is removed. A
				// null end date never removes by the end. Removal goes through the iterator so the
				// list can change during traversal.
				InfoItinServer itin = it.next();
				//eliminem l'itinerari si la data d'ini del servei es menor que la data d'inici de l'itinerari
				if (servei.getDataIniciPerFase().isMenorQue(itin.getDataInici())
						//eliminem l'itinerari si la data d'ini del servei es major que la data fi de l'itinerari
						|| (itin.getDataFi() != null) && servei.getDataIniciPerFase().isMayorQue(itin.getDataFi())) {
					it.remove();
				}
			}
		}
	}

	/**
	 * Returns the first itinerary, in filtered and sorted order, whose registry code matches, or
	 * null if none does.
	 */
	private InfoItinServer getItinDem(String itiCodRegSoc) {
		InfoItinServer retorno = null;

		InfoItinServer itin = null;
		for (Iterator<InfoItinServer> it = this.getItinerarisDemanda()
				.iterator(); it.hasNext();) {
			itin = it.next();
			if (UtilesInfo.areStringEquals(itin.getItiRegSocCod(), itiCodRegSoc)) {
				retorno = itin;
				break;
			}
		}
		
		return retorno;
	}

}

/*
 * Synchronises a person's itineraries with those of the origin region. It reads the remote
 * itineraries through consultaRemota and matches each one against the local itineraries loaded by
 * cargaItinerarisDemanda, sorting them into modify, insert and annul lists. Locals matched by a
 * remote entry are marked estado 2, and unmatched locals already sent to SPE are annulled.
 * Annulments run first; the local list is then cleared and refilled with the modified and inserted
 * results, each marked estado 0. Facade errors are collected and thrown as ItinerarisException so
 * that comprobacionesErrores decides the result, while remote call failures become DatosException.
 */
package net.zalritra.reglas.dem.itineraris;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import net.intermediacion.clases.DatosException;
import net.obj.InfoItinServer;
import net.obj.InfoList;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisDemFactory;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisUtiles;

/**
 * Realiza carga itinerarios del SICAS de CA de Origen y hace el tratamiento necesario en
 * el Fianet
 */

public class AltaItinerarisTrasllat extends ItinerarisDemanda implements
		ItinerarisI {

	public AltaItinerarisTrasllat() {
		super();
	}

	/*
	 * @see net.zalritra.reglas.dem.itineraris.ItinerarisI#realizaAccion()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean realizaAccion() throws DatosException {
		if (myLog.isDebugEnabled())
			myLog.debug("AltaItinerarisTrasllat");
		
		List errores = new ArrayList();
		boolean retorno = true;

		List<InfoItinServer> itinRemoto = null;
		List<InfoItinServer> itinInsert = new ArrayList<InfoItinServer>();
		List<InfoItinServer> itinModi = new ArrayList<InfoItinServer>();
		List<InfoItinServer> itinBorrado = new ArrayList<InfoItinServer>();

		try {
			String perCod = (String) infoDem.get("CAM_PFS_COD");
			String tipDoc = (String) infoDem.get("CAM_PFS_TIP_DOC");
			String numDoc = (String) infoDem.get("CAM_PFS_NUM_DOC");
			String letDoc = (String) infoDem.get("CAM_PFS_LET_DOC");

			// The person's identity from infoDem is set on a fresh itinerary before consultaRemota
			// and cargaItinerarisDemanda run.
			setItinerari(ItinerarisDemFactory.crearInfoItinServer(isu));
			getItinerari().setPerCod(new Long(perCod));
			getItinerari().setLetDoc(letDoc);
			getItinerari().setNumDoc(numDoc);
			getItinerari().setTipDoc(tipDoc);

			InfoList infoLst = consultaRemota();
			if (infoLst.getErrores() != null && !infoLst.getErrores().isEmpty()) {
				errores.addAll(infoLst.getErrores());
				if (myLog.isDebugEnabled())
					myLog.debug("Error consulta remota");
				// Se genera excepción para la creación del stack de
				// despliegue de errores
				throw new ItinerarisException("ERROR GENERAL DATOS");
			}

			itinRemoto = infoLst.getLista();
			if (myLog.isDebugEnabled())
				myLog.debug("Itineraris en remot::" + itinRemoto);
			// With no remote itineraries there is nothing to transfer, so the method succeeds
			// without loading or changing the local ones.
			if (itinRemoto == null || itinRemoto.isEmpty())
				return retorno;

			cargaItinerarisDemanda();

			if (myLog.isDebugEnabled())
				myLog.debug("Itineraris en local::" + getItinerarisDemanda());
			InfoItinServer infoRemoto = null;
			InfoItinServer infoLocal = null;
			InfoItinServer infoClone = null;

			// Each remote itinerary either updates its local counterpart or becomes a new insert;
			// the label lets the matched case jump straight to the next remote entry.
			JARE: for (int i = 0; i < itinRemoto.size(); i++) {
				infoRemoto = itinRemoto.get(i);

				// comprobamos si existe en FIANET
				infoLocal = getItineariFromItinDem(infoRemoto);

				if (infoLocal != null) {
					// The update copy starts from all local fields and overlays the remote common
					// data, so local-only fields survive while shared fields follow the remote
					// record; the local entry itself only gets its state changed.
					infoClone = ItinerarisDemFactory.crearInfoItinServer(isu);
					infoClone.putAll(infoLocal);
					infoClone.putAllDatosComunes(infoRemoto);

					infoClone = ItinerarisUtiles.completarItiRegSocInfoItin(
							isu, infoClone);

					if (infoClone.getTutorSpe() != null)
						infoClone = tratarTutorSpe(infoClone);

					itinModi.add(infoClone);
					infoLocal.setEstado("2");// Sera actualizado
					if (myLog.isDebugEnabled())
						myLog.debug("El itinerari ja existeix en local"
								+ infoClone);
					continue JARE;
				}

				if (myLog.isDebugEnabled())
					myLog.debug("El itinerari es nou");

				// A new itinerary needs the local type that the equivalence table maps to its
				// remote SPE type; if there is none, the transfer stops with DatosException after
				// logging the person code and the remote type.
				String itiCod = this.isu.getElementoConCaducados(
						"TVYTIPIT-EQUTRATPSOC", null, infoRemoto
								.getTipusItiSpe(), null);
				if (itiCod == null) {
					myLog
							.error("Trasllat entre CA::\nPercod->"
									+ perCod
									+ "\nSense equivalencia per tipus itinerari sispe->"
									+ infoRemoto.getTipusItiSpe());
					throw new DatosException("ERROR GENERAL DATOS");
				}
				infoRemoto.setItiRegSocCod(itiCod);
				infoRemoto = completarInfoRemoto(infoRemoto);
				itinInsert.add(infoRemoto);
				if (myLog.isDebugEnabled())
					myLog.debug("El itinerari ja existeix en local"
							+ infoRemoto);
			}

			// Locals not marked 2 had no remote match. Only those already sent to SPE are
			// annulled; unsent ones are neither annulled nor kept in the rebuilt list.
			for (int i = 0; i < getItinerarisDemanda().size(); i++) {
				if (!UtilesInfo.areStringEquals(getItinerarisDemanda().get(i)
						.getEstado(), "2")
						&& getItinerarisDemanda().get(i).isEnviatSpe()) {
					// Tenemos la certeza que en local y no en remoto el lo
					// borramos
					itinBorrado.add(getItinerarisDemanda().get(i));
					if (myLog.isDebugEnabled())
						myLog.debug("El itinerari ja existeix en local pero no en remot, borrat"
								+ getItinerarisDemanda().get(i));
				}
			}

			// Borrar itineraris

			InfoItinServer info = null;

			for (int i = 0; (itinBorrado != null) && i < itinBorrado.size(); i++) {
				info = this.ejbDem.anularItinerari(this.isu, itinBorrado.get(i),false);
				if (info.getErrores() != null && !info.getErrores().isEmpty()) {
					errores.addAll(info.getErrores());
					if (myLog.isDebugEnabled())
						myLog.debug("Error en borrat");
					// Se genera excepción para la creación del stack de
					// despliegue de errores
					throw new ItinerarisException("ERROR GENERAL DATOS");
				}
			}
			if (myLog.isDebugEnabled())
				myLog.debug("Itineraris borrats");
			// Clearing after annulment leaves the list to hold only what the facade returns below;
			// annulled entries stay referenced by itinBorrado but drop out of the list.
			getItinerarisDemanda().clear();

			// Modificar itineraris
			for (int i = 0; (itinModi != null) && i < itinModi.size(); i++) {
				info = this.ejbDem.modificarItinerari(this.isu,
						itinModi.get(i),false);
				if (info.getErrores() != null && !info.getErrores().isEmpty()) {
					errores.addAll(info.getErrores());
					if (myLog.isDebugEnabled())
						myLog.debug("Error en modificación");
					// Se genera excepción para la creación del stack de
					// despliegue de errores
					throw new ItinerarisException("ERROR GENERAL DATOS");
				}
				info.setEstado("0");
				
				getItinerarisDemanda().add(info);
			}
			if (myLog.isDebugEnabled())
				myLog.debug("Itineraris modificats");

			// Insertar itineraris
			for (int i = 0; i < itinInsert.size(); i++) {
				info = itinInsert.get(i);
				info = this.ejbDem.insertarItinerari(this.isu, info,false);
				if (info.getErrores() != null && !info.getErrores().isEmpty()) {
					errores.addAll(info.getErrores());
					if (myLog.isDebugEnabled())
						myLog.debug("Error en inserción");
					// Se genera excepción para la creación del stack de
					// despliegue de errores
					throw new ItinerarisException("ERROR GENERAL DATOS");
				}
				info.setEstado("0");
				getItinerarisDemanda().add(info);
			}

			if (myLog.isDebugEnabled())
				myLog.debug("Itineraris insertas");

		} catch (ItinerarisException it) {
			// Any failed facade step ends here: with collected codes, comprobacionesErrores
			// decides the result; otherwise it stays false.
			retorno = false;
			
				if (!errores.isEmpty())
					retorno = new UtilesServidorDem()
							.comprobacionesErrores(errores, this.infoError,
									this.infoAdver, this.infoInfor, null,
									this.modulo, this.proceso, null, null);

			if (myLog.isDebugEnabled())
				myLog.debug("Error en AltaItinerarisTrasllat" + this.infoError);

		} catch (RemoteException re) {
			myLog.error("Error AltaItinerari.realizaAccion " + re);
			throw new DatosException("ERROR GENERAL DATOS");
		}

		if (myLog.isDebugEnabled())
			myLog.debug("Retorn::" + retorno);

		return retorno;
	}

}

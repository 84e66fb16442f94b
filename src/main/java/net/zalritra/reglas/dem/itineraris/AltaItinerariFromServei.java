/*
 * Keeps the registration flow, except that isCreaServei excludes the configured service whose code
 * equals codiServeiOrigen, so automatic service creation never creates that service again.
 */
package net.zalritra.reglas.dem.itineraris;

import net.obj.UtilesInfo;

public class AltaItinerariFromServei extends AltaItinerariDemanda {
	private String codiServeiOrigen;

	public String getCodiServeiOrigen() {
		return this.codiServeiOrigen;
	}

	public void setCodiServeiOrigen(String codiServeiOrigen) {
		this.codiServeiOrigen = codiServeiOrigen;
	}

	@Override
	protected boolean isCreaServei(String codiServei) {
		return !UtilesInfo.areStringEquals(this.codiServeiOrigen, codiServei);
	}
}

/*
 * Contract for one itinerary validation, run with an InfoError argument; it returns a boolean
 * result and may throw DatosException.
 */
package net.zalritra.reglas.dem.itineraris.validacions;

import net.intermediacion.clases.DatosException;
import net.obj.InfoError;

/**
 * Validacions d'itineraris d'insercio en alta
 *
 */
public interface ValidacioItinerarisDemI {

	public boolean executaValidacio(InfoError infoError) throws DatosException;

}

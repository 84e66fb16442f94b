/*
 * Business-rule failure that realizaAccion catches apart from other DatosException.
 */
package net.zalritra.reglas.dem.itineraris.utiles;

import net.intermediacion.clases.DatosException;

public class ItinerarisException extends DatosException {

    public ItinerarisException(String s) {
        super(s);
    }
}

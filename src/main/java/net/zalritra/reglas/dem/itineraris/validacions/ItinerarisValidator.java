package net.zalritra.reglas.dem.itineraris.validacions;

import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoItinServer;

/**
 * Entry points that build one validator per call and run it.
 */
public class ItinerarisValidator {

    /**
     * executa la validacio de bloqueig per un itinerari en un proces
     * @param itinerari
     * @param isu
     * @param proces
     * @param infoError
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaBloqueigItinerari(
        InfoItinServer itinerari,
        InterfaceSesionUsuario isu,
        String proces,
        InfoError infoError)
        throws DatosException {

        ValidacioItinerarisDemI validator =
            new ValidaBloqueigsItinerari(itinerari, proces, isu);

        return execucio(validator, infoError);
    }

    /**
     * Validates changes to the start and end dates against the related services of the itinerary.
     */
    public static boolean validaModiItinerariAmbServeis(
        InfoItinServer itinerari,
        InfoItinServer itinerariAnterior,
        InterfaceSesionUsuario isu,
        InfoError infoError)
        throws DatosException {

        ValidacioItinerarisDemI validator =
            new ValidaModiItinerariAmbServeis(
                itinerari,
                itinerariAnterior,
                isu);
        return execucio(validator, infoError);
    }

    /**
     * executa la validacio de anyadir un itinerari
     * actiu
     * @param itinerari
     * @param infoDem
     * @param ejbDem
     * @param isu
     * @param infoError
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaAltaItinerariActiva(
        InfoItinServer itinerari,
        InfoDem infoDem,
        EJBFachadaDemanda ejbDem,
        InterfaceSesionUsuario isu,
        InfoError infoError)
        throws DatosException {
        ValidacioItinerarisDemI validator =
            new ValidaAltaItinerariActiva(
                itinerari,
                infoDem,
                ejbDem,
                isu);
        return execucio(validator, infoError);
    }

    /**
     * Shared runner. The validator adds its own errors to infoError, and its result is returned
     * unchanged.
     */
    private static boolean execucio(
        ValidacioItinerarisDemI validator,
        InfoError infoError)
        throws DatosException {

        boolean bRes = validator.executaValidacio(infoError);

        validator = null;

        return bRes;

    }

}

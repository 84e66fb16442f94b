package net.zalritra.reglas.dem.itineraris.validacions;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoItinServer;
import net.obj.InfoListServeisDem;
import net.obj.InfoSerRecServer;
import net.obj.InfoUsuario;
import net.obj.UtilesInfo;
import net.util.StringUtils;

/**
 * Conté les validacions per els itineraris
 *
 */
public class ItinerarisValidacions {

    /**
     * valida si una demanda es inscrita
     * @param infoDemanda
     * @param infoErrorDem
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaDemandaInscritaCA(
        InfoDem infoDemanda,
        InfoError infoErrorDem)
        throws DatosException {
        boolean validez = true;
        
        String estado = (String) infoDemanda.get("CAM_DEM_EST_DEM");
        
        // A missing state is a data error and is thrown, not reported as a validation failure.
        if (StringUtils.isEmpty(estado)){
            throw new DatosException("ERROR GENERAL DATOS");
        }
        
        validez =
            UtilesInfo.areStringEquals(estado,
                "C")
                || UtilesInfo.areStringEquals(
                    estado,
                    "I")
                || UtilesInfo.areStringEquals(estado,"G");

        if (!validez) {
            infoErrorDem.addError("ERDEM0224");
        }

        return validez;
    }

    /**
     * valida que la dataInici no sigui superior a la data actual
     * @param itinerari
     * @param infoError
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaDataInici(
        InfoItinServer itinerari,
        InfoError infoError)
        throws DatosException {

        boolean retorno = true;

        try {
            // The comparison is against the current date, so a start date later than today adds
            // ERDEM0572.
            if (itinerari.getDataInici().isMayorQue(new Fecha())) {
                retorno = false;
                infoError.addError(
                    "CAM_DEM_ITD_DAT_INI",
                    "ERDEM0572");
            }

        } catch (FechaException fe) {
            DatosException de =
                new DatosException("ERROR GENERAL DATOS");
            de.setStackTrace(fe.getStackTrace());
            throw (de);

        }

        return retorno;
    }

    /**
     * valida el canvi de data d'inici d'un itinerari: dates,
     * situacio de la demanda en la nova data i alta activa
     * @param ejbDem
     * @param isu
     * @param itinerari
     * @param itinerariAnterior
     * @param infoDem
     * @param infoError
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaCanviDataInici(
        EJBFachadaDemanda ejbDem,
        InterfaceSesionUsuario isu,
        InfoItinServer itinerari,
        InfoItinServer itinerariAnterior,
        InfoDem infoDem,
        InfoError infoError)
        throws DatosException {
        boolean retorno = true;
        try {
            // An unchanged start date skips every check below, including the end-date check, so
            // existing itineraries are not revalidated.
            if (itinerari
                .getDataInici()
                .isIgualQue(itinerariAnterior.getDataInici())) {

                return retorno;
            }

            // A past end date adds ERDEM0581. The start-date check still runs so that both errors
            // are collected before returning.
            if (itinerari.getDataFi() != null
                && itinerari.getDataFi().isMenorQue(new Fecha())) {

                retorno = false;
                infoError.addError(
                    "ERDEM0581");
            }

            if (!validaDataInici(itinerari, infoError)) {
                retorno = false;
            }
            // Stop before the remote lookups below when the dates are already invalid.
            if (!retorno) {
                return retorno;
            }
            // The active-registration validation runs only when the demand was registered on the
            // new start date. Otherwise ERDEM0560 has already been added, and false is returned.
            if (validaDemandaInscritaAltaEnDataInici(
                ejbDem,
                isu,
                itinerari,
                infoDem,
                infoError)) {
                retorno =
                    ItinerarisValidator.validaAltaItinerariActiva(
                        itinerari,
                        infoDem,
                        ejbDem,
                        isu,
                        infoError);
                return retorno;
            }

            return false;

        } catch (FechaException fe) {
            DatosException de =
                new DatosException("ERROR GENERAL DATOS");
            de.setStackTrace(fe.getStackTrace());
            throw (de);

        }
    }

    /**
     * valida que la data fi no es superior a la darta actual
     * @param itinerari
     * @param infoError
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaDataFi(
        InfoItinServer itinerari,
        InfoError infoError)
        throws DatosException {

        boolean retorno = true;

        try {
            // A null end date means an open itinerary and always passes.
            if (itinerari.getDataFi() != null
                && itinerari.getDataFi().isMayorQue(new Fecha())) {
                retorno = false;
                infoError.addError(
                    "CAM_DEM_ITD_DAT_FI",
                    "ERDEM0189");
            }

        } catch (FechaException fe) {
            DatosException de =
                new DatosException("ERROR GENERAL DATOS");
            de.setStackTrace(fe.getStackTrace());
            throw (de);

        }

        return retorno;
    }

    /**
     * valida que la dataFi no sea superior a la data actual
     * @param itinerari
     * @param itinerariAnterior
     * @param infoError
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaCanviDataFi(
        InfoItinServer itinerari,
        InfoItinServer itinerariAnterior,
        InfoError infoError)
        throws DatosException {

        boolean retorno = true;
        
        try {

            // The end date is validated only when it differs from the previous one, so an
            // unchanged end date passes even if it is later than today.
            if (!UtilesInfo.areDataEquals(itinerari.getDataFi(),itinerariAnterior.getDataFi(),false)) {
                retorno = validaDataFi(itinerari, infoError);               
            }
            
        } catch (DatosException e) {
            // A DatosException from validaDataFi is rethrown as a new generic one that keeps the
            // original stack trace.
            DatosException de = new DatosException("ERROR GENERAL DATOS");
            de.setStackTrace(e.getStackTrace());
            throw(de);
        }
        return retorno;
    }

    /**
     * valida que la dataIni no sigui major a la dataFi
     * @param itinerari
     * @param infoError
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaDataIniciFi(
        InfoItinServer itinerari,
        InfoError infoError)
        throws DatosException {

        boolean retorno = true;

        try {
            // Without an end date there is nothing to compare against, so the check passes.
            if (itinerari.getDataFi() != null
                && itinerari
                    .getDataInici()
                    .isMayorQue(itinerari.getDataFi())) {

                retorno = false;
                infoError.addError(
                    "CAM_DEM_ITD_DAT_FI",
                    "ERDEM0571");
            }

        } catch (FechaException fe) {
            DatosException de =
                new DatosException("ERROR GENERAL DATOS");
            de.setStackTrace(fe.getStackTrace());
            throw (de);

        }

        return retorno;
    }

    /**
     * valida que la dataIni no sigui major a la data 
     * final prevista
     * @param itinerari
     * @param infoError
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaDataIniciFiPrevista(InfoItinServer itinerari, InfoError infoError) throws DatosException{
        boolean retorno = true;

        try {
            if (itinerari.getDataInici().isMayorQue(itinerari.getDataFiPrevista())) {
                retorno = false;
                infoError.addError("CAM_DEM_ITD_DAT_FI_PREV","ERDEM0570");
            }

        } catch (FechaException fe) {
            DatosException de =
                new DatosException("ERROR GENERAL DATOS");
            de.setStackTrace(fe.getStackTrace());
            throw (de);

        }
        return retorno;
    }

    /**
     * valida que si el tutor es obligatori per la configuracio
     * de l'itinerari, l'itinerari en tingui
     * @param itinerari
     * @param infoError
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaTutorObligatori(
        InfoItinServer itinerari,
        InfoError infoError)
        throws DatosException {

        boolean retorno = true;
        // The configuration decides whether a tutor is mandatory, so without it the rule cannot be
        // evaluated and a data error is thrown.
        if (itinerari == null
            || itinerari.getConfigItin() == null) {
            throw new DatosException("ERROR GENERAL DATOS");
        }

        if (itinerari.getConfigItin().isTutorObligatori()
            && itinerari.getIdTutor() == null) {

            retorno = false;
            infoError.addError("ERDEM0565");
        }
        return retorno;
    }

    /**
     * valida si lademanda esta inscrita el dia donde es dona d'alta
     * l'itinerari
     * @param ejbDem
     * @param isu
     * @param itinerari
     * @param infoDem
     * @param infoError
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaDemandaInscritaAltaEnDataInici(
        EJBFachadaDemanda ejbDem,
        InterfaceSesionUsuario isu,
        InfoItinServer itinerari,
        InfoDem infoDem,
        InfoError infoError)
        throws DatosException {
        boolean retorno = false;

        String sitAdm = null;

        String sFecIniSituAdmi =
            (String) infoDem.get("CAM_DEM_FEC_INI_SAD");
        // The start date of the current administrative situation is required to know whether that
        // situation applies on the itinerary start date.
        if (StringUtils.isEmpty(sFecIniSituAdmi)) {
            throw new DatosException("ERROR GENERAL DATOS");
        }

        try {
            Fecha fFecIniSituAdmi = new Fecha(sFecIniSituAdmi);

            InfoDem info = new InfoDem();
            info.put("CAM_PFS_COD",itinerari.getPerCod().toString());
            // If the itinerary starts before the current situation began, the current situation
            // does not apply on that date. The situation on the start date is then asked from the
            // demand service. Otherwise the current situation is used.
            if (itinerari
                .getDataInici()
                .isMenorQue(fFecIniSituAdmi)) {

                sitAdm =
                    ejbDem.consultaSituAdmiEnData(
                        isu,
                        info,
                        itinerari.getDataInici().fechaAString());

            } else {

                sitAdm = (String) infoDem.get("CAM_DEM_COD_SIT_ACT");
            }
            // Only situations A and S accept the itinerary. An empty situation, including an empty
            // result from the service, adds ERDEM0560.
            if (StringUtils.isNotEmpty(sitAdm)
                && (UtilesInfo.areStringEquals(
                    sitAdm,
                    "A")
                    || UtilesInfo.areStringEquals(
                        sitAdm,
                        "S"))) {

                retorno = true;

            } else {

                infoError.addError("ERDEM0560");
            }

        } catch (FechaException fe) {
            DatosException de =
                new DatosException("ERROR GENERAL DATOS");
            de.setStackTrace(fe.getStackTrace());
            throw (de);

        } catch (RemoteException re) {
            DatosException de =
                new DatosException("ERROR GENERAL DATOS");
            de.setStackTrace(re.getStackTrace());
            throw (de);
        }

        return retorno;
    }

    /**
     * valida que un tipus donat no es doni d'alta si ja existeix
     * una altre d'aquell tipus per el mateix interval de dates
     * @param lstItinDema
     * @param itinerari
     * @param infoError
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaSolapamientoPorTipo(
        List<InfoItinServer> lstItinDema,
        InfoItinServer itinerari,
        InfoError infoError)
        throws DatosException {
        boolean retorno = true;

        if (itinerari.getConfigItin() == null) {

            throw new DatosException("ERROR GENERAL DATOS");
        }

        // The overlap rule applies only when the configuration has isEnviamentSpe set. Otherwise
        // the check passes.
        if (!itinerari.getConfigItin().isEnviamentSpe()) {

            return retorno;
        }

        // A null list passes. The loop stops at the first clash, so entries after it are not
        // checked, not even for a missing configuration.
        for (int i = 0;
            ((lstItinDema != null)
                && (i < lstItinDema.size())
                && retorno);
            i++) {

            if (lstItinDema.get(i).getConfigItin() == null) {
                throw new DatosException("ERROR GENERAL DATOS");
            }

            // A clash needs an overlapping interval, an existing itinerary already marked as sent,
            // and the same tipusSpe.
            if (itinerari.isEnInterval(lstItinDema.get(i))
                && lstItinDema.get(i).isEnviatSpe()
                && UtilesInfo.areStringEquals(
                    itinerari.getConfigItin().getTipusSpe(),
                    lstItinDema.get(i).getConfigItin().getTipusSpe())) {

                retorno = false;
            }
        }

        // ERDEM0561 is added once, however many itineraries clash.
        if (!retorno) {

            infoError.addError("ERDEM0561");
        }

        return retorno;

    }

    /**
     * valida que un tipus donat de itinerari no es doni d'alta si ja existeix
     * una altre d'aquell ambit per el mateix interval de dates
     * @param lstItinDema
     * @param itinerari
     * @param infoError
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaSolapamientoPorAmbito(
        List<InfoItinServer> lstItinDema,
        InfoItinServer itinerari,
        InfoError infoError)
        throws DatosException {
        boolean retorno = true;

        if (itinerari.getConfigItin() == null) {

            throw new DatosException("ERROR GENERAL DATOS");
        }

        // Only classification "1" is checked. Because the comparison below uses equality, only
        // other itineraries with classification "1" can clash.
        if (!UtilesInfo.areStringEquals(
            itinerari.getConfigItin().getClasificacioSoc(),
            "1")) {

            return true;
        }

        // A null list passes. The loop stops at the first overlapping itinerary, and ERDEM0567 is
        // added once.
        for (int i = 0;
            ((lstItinDema != null)
                && (i < lstItinDema.size())
                && retorno);
            i++) {

            if (lstItinDema.get(i).getConfigItin() == null) {

                throw new DatosException("ERROR GENERAL DATOS");
            }

            if (itinerari.isEnInterval(lstItinDema.get(i))
                && UtilesInfo.areStringEquals(
                    itinerari.getConfigItin().getClasificacioSoc(),
                    lstItinDema
                        .get(i)
                        .getConfigItin()
                        .getClasificacioSoc())) {

                retorno = false;
            }
        }

        if (!retorno) {

            infoError.addError(
                "ERDEM0567");
        }

        return retorno;

    }

    /**
     * valida que no tingui serveis relacionats
     * @param itinerari
     * @param infoError
     * @return boolean true si es correcte
     */
    public static boolean validaServeisRelacionats(
        InfoItinServer itinerari,
        InfoError infoError) {

        // A null list of related services counts the same as an empty one and passes.
        if (itinerari.getServeisRelacionats() != null
            && !itinerari.getServeisRelacionats().getLista().isEmpty()) {

            infoError.addError("ERDEM0563");
            return false;

        }
        return true;
    }

    /**
     * valida que el tutor del itinerari estigui vigent
     * @param info
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaUsuariVigent(InfoItinServer info)
        throws DatosException {

        boolean retorno = true;

        // An itinerary without a tutor has nothing to validate.
        if (info.getIdTutor() == null) {

            return true;
        }

        InfoUsuario infoUsu = info.getTutor();
        // A tutor id without the loaded tutor data is a data error.
        if (infoUsu == null) {
            throw new DatosException("ERROR GENERAL DATOS");
        }

        String sFecIni =
            (String) infoUsu.get("CAM_SEG_USR_FEC_INI");
        String sFecFin =
            (String) infoUsu.get("CAM_SEG_USR_FEC_FIN");
        Fecha fFecIni = null;
        Fecha fFecFin = null;
        Fecha fHoy = new Fecha();

        try {
            // A missing start or end date of the user is taken as today. With both missing, the
            // interval is today to today.
            if (StringUtils.isNotEmpty(sFecIni)) {
                fFecIni = new Fecha(sFecIni);

            } else {
                fFecIni = new Fecha();
            }

            if (StringUtils.isNotEmpty(sFecFin)) {
                fFecFin = new Fecha(sFecFin);
            } else {
                fFecFin = new Fecha();
            }

            if (!fHoy.isEnIntervalo(fFecIni, fFecFin)) {
                retorno = false;
            }

        } catch (FechaException fe) {
            throw new DatosException("ERROR GENERAL DATOS");
        }

        return retorno;
    }

    /**
     * valida que un tutor figuri com tutor en el  cap de l'usuari
     * @param info
     * @return boolean si es correcte
     * @throws DatosException
     */
    public static boolean validaUsuariTutorItin(InfoItinServer info)
        throws DatosException {

        boolean retorno = true;

        // An itinerary without a tutor passes.
        if (info.getIdTutor() == null) {

            return true;
        }
        InfoUsuario infoUsu = info.getTutor();
        if (infoUsu == null) {
            throw new DatosException("ERROR GENERAL DATOS");
        }

        List cargos = infoUsu.getOcupacionesUsuarios();

        Map reg =
            UtilesInfo.buscaRegistro(
                cargos,
                "CAM_SEG_USU_CARG_COD",
                "8");

        if (reg == null) {
            retorno = false;
        }

        return retorno;
    }

    /**
     * valida que no exiteixi un itinerari d'un tipus
     * donat que gui vigent
     * @param lstItinDema
     * @param itinerari
     * @param infoError
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaExisteMismoTipo(
        List<InfoItinServer> lstItinDema,
        InfoItinServer itinerari,
        InfoError infoError)
        throws DatosException {
        boolean retorno = true;

        for (int i = 0;
            ((lstItinDema != null)
                && (i < lstItinDema.size())
                && retorno);
            i++) {

            // Only current (vigent) itineraries with the same itinerary code block the new one. A
            // null list passes.
            if (lstItinDema.get(i).isVigent()
                && UtilesInfo.areStringEquals(
                    lstItinDema.get(i).getItiRegSocCod(),
                    itinerari.getItiRegSocCod())) {

                retorno = false;
            }
        }

        if (!retorno) {

            infoError.addError("ERDEM0574");
        }

        return retorno;
    }

    /**
     * valida que la data d'inici de cada servei relacionat estigui
     * dins l'interval de dates de l'itinerari.
     * @param ilServeis
     * @param itinerari
     * @return boolean true si es correcte
     * @throws DatosException
     */
    public static boolean validaDatesServeisRelacionats(InfoListServeisDem ilServeis,InfoItinServer itinerari) throws DatosException{
            
        try {
            Fecha dataIniciItinerari = itinerari.getDataInici();
            Fecha dataFiItinerari = itinerari.getDataFi();
            Fecha fFechaServei;
            
            for (int i=0;i<ilServeis.sizeList();i++){
                InfoSerRecServer servei_i = (InfoSerRecServer)ilServeis.getLista().get(i);
                fFechaServei = servei_i.getDataIniciPerFase();
                // A service starting on the itinerary start date passes, and so does one starting
                // on the end date.
                if (dataIniciItinerari != null && fFechaServei.comparaFechas(dataIniciItinerari,false)<0){
                    return false;                     
                }
    
                if (dataFiItinerari != null && fFechaServei.comparaFechas(dataFiItinerari,false)>0){                        
                    return false;
                }                                              
            }
            return true;                               
        }catch(FechaException fe)
        {
            DatosException de = new DatosException("ERROR GENERAL DATOS");
            throw (de);        
        }catch(Exception e)
        {
            DatosException de = new DatosException("ERROR GENERAL DATOS");
            throw (de);        
        }
    }         
}

/*
 * Builds itinerary data objects and the operation objects behind ItinerarisI. Each get method
 * creates one concrete operation, injects the EJB facade, user session, module, process code and
 * the three message collectors through setters, and returns it without running it. The caller then
 * invokes realizaAccion and reads the outcome from the same collectors it passed in. The crear
 * methods wrap a field map in an info object and, except the social-register one, attach the
 * InterfaceTV.
 */
package net.zalritra.reglas.dem.itineraris.utiles;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.local.ServiciosRecibidosConsultas;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoItinAnulat;
import net.obj.InfoItinRegSocServer;
import net.obj.InfoItinServer;
import net.obj.InfoSerRecServer;
import net.zalritra.reglas.dem.itineraris.AltaItinerariAutomatica;
import net.zalritra.reglas.dem.itineraris.AltaItinerariDemanda;
import net.zalritra.reglas.dem.itineraris.AltaItinerariFromServei;
import net.zalritra.reglas.dem.itineraris.AltaItinerarisAgrupacio;
import net.zalritra.reglas.dem.itineraris.AltaItinerarisTrasllat;
import net.zalritra.reglas.dem.itineraris.AnulacioItinerariDemanda;
import net.zalritra.reglas.dem.itineraris.ConsultaHistorialItinDemAnulats;
import net.zalritra.reglas.dem.itineraris.ConsultaItinerarisDemanda;
import net.zalritra.reglas.dem.itineraris.ItinerarisI;
import net.zalritra.reglas.dem.itineraris.ModificacioItinerariDemanda;

import org.apache.log4j.Logger;

public class ItinerarisDemFactory {
    
	static Logger myLog = Logger.getLogger(ServiciosRecibidosConsultas.class.getName());
    
    /**
     * Only wraps the map; the isu argument is not attached to the result.
     */
    public static InfoItinRegSocServer crearInfoItinRegSocServer(InterfaceTV isu, Map<String, Object> info) throws DatosException {
        return new InfoItinRegSocServer(info);
    }
    
    /**
     * Empty itinerary carrying only the session interface, for callers that fill the fields
     * themselves.
     */
    public static InfoItinServer crearInfoItinServer(InterfaceTV isu) {
        InfoItinServer infoItinServer = new InfoItinServer();
        infoItinServer.setInterfaceTV(isu);
		return infoItinServer;
	}
    
    public static InfoItinServer crearInfoItinServer(InterfaceTV isu, Map<String, Object> info) throws DatosException {
        InfoItinServer infoItinServer = new InfoItinServer(info);
        infoItinServer.setInterfaceTV(isu);
        return infoItinServer;
    }
    
    public static ItinerarisI getConsultaItinerarisDemanda(InfoItinServer itinerari, EJBFachadaDemanda ejbDem, InterfaceSesionUsuario isu, String modulo, String proceso, InfoError infoError, InfoError infoAdver, InfoError infoInfor) {
            ConsultaItinerarisDemanda bo = new ConsultaItinerarisDemanda();
            bo.setItinerari(itinerari);
            bo.setEjbDem(ejbDem);
            bo.setIsu(isu);
            bo.setModulo(modulo);
            bo.setProceso(proceso);
            bo.setInfoError(infoError);
            bo.setInfoAdver(infoAdver);
            bo.setInfoInfor(infoInfor);
            return bo;
    }
    
    public static ItinerarisI getAltaItinerariDemanda(InfoItinServer itinerari, EJBFachadaDemanda ejbDem, InterfaceSesionUsuario isu, String modulo, String proceso, InfoError infoError, InfoError infoAdver, InfoError infoInfor) {
            AltaItinerariDemanda bo = new AltaItinerariDemanda();
            bo.setItinerari(itinerari);
            bo.setEjbDem(ejbDem);
            bo.setIsu(isu);
            bo.setModulo(modulo);
            bo.setProceso(proceso);
            bo.setInfoError(infoError);
            bo.setInfoAdver(infoAdver);
            bo.setInfoInfor(infoInfor);
            return bo;
    }
    
    /**
     * Same wiring as the plain creation, plus the code of the service the itinerary originates
     * from.
     */
    public static ItinerarisI getAltaItinerariFromServei(InfoItinServer itinerari, String codiServeiOrigen, EJBFachadaDemanda ejbDem, InterfaceSesionUsuario isu, String modulo, String proceso, InfoError infoError, InfoError infoAdver, InfoError infoInfor) {
            AltaItinerariFromServei bo = new AltaItinerariFromServei();           
            bo.setItinerari(itinerari);
            bo.setEjbDem(ejbDem);
            bo.setIsu(isu);
            bo.setModulo(modulo);
            bo.setProceso(proceso);
            bo.setInfoError(infoError);
            bo.setInfoAdver(infoAdver);
            bo.setInfoInfor(infoInfor);
            bo.setCodiServeiOrigen(codiServeiOrigen);
            return bo;
    }
    
    /**
     * The itinerary is set to null because this operation starts from a received service (servei)
     * and a context object instead of a submitted itinerary.
     */
    public static ItinerarisI getAltaItinerariAutomatica(InfoSerRecServer servei, EJBFachadaDemanda ejbDem, InterfaceSesionUsuario isu, Object sContext, String modulo, String proceso, InfoError infoError, InfoError infoAdver, InfoError infoInfor) {
            AltaItinerariAutomatica bo = new AltaItinerariAutomatica(); 
            bo.setItinerari(null);
            bo.setEjbDem(ejbDem);
            bo.setIsu(isu);
            bo.setModulo(modulo);
            bo.setProceso(proceso);
            bo.setInfoError(infoError);
            bo.setInfoAdver(infoAdver);
            bo.setInfoInfor(infoInfor);
            bo.setM_sc(sContext);
            bo.setServei(servei);
            return bo;
    }
    
    /**
     * Starts from the demand rather than from an itinerary.
     */
    public static ItinerarisI getAltaItinerarisTrasllat(InfoDem infoDem,EJBFachadaDemanda ejbDem, InterfaceSesionUsuario isu, String modulo, String proceso, InfoError infoError, InfoError infoAdver, InfoError infoInfor) {
            AltaItinerarisTrasllat bo = new AltaItinerarisTrasllat();
            bo.setInfoDem(infoDem);
            bo.setEjbDem(ejbDem);
            bo.setIsu(isu);
            bo.setModulo(modulo);
            bo.setProceso(proceso);
            bo.setInfoError(infoError);
            bo.setInfoAdver(infoAdver);
            bo.setInfoInfor(infoInfor);
            return bo;
    }
    
    /**
     * Sets only the demand and its itineraries; the EJB, session, process code and collectors are
     * not set here, unlike the other operations.
     */
    public static ItinerarisI getAltaItinerarisAgrupacio(InfoDem infoDem, List<InfoItinServer> itineraris) {
    	AltaItinerarisAgrupacio retorno = new AltaItinerarisAgrupacio();
        retorno.setInfoDem(infoDem);
        retorno.setItinerarisDemanda(itineraris);
        return retorno;
    }
    
    /**
     * The itinerary passed in only needs identifying data and the changed fields;
     * ModificacioItinerariDemanda loads and merges the stored values.
     */
    public static ItinerarisI getModificacioItinerariDemanda(InfoItinServer itinerari, EJBFachadaDemanda ejbDem, InterfaceSesionUsuario isu, String modulo, String proceso, InfoError infoError, InfoError infoAdver, InfoError infoInfor) {
            ModificacioItinerariDemanda bo = new ModificacioItinerariDemanda();
            bo.setItinerari(itinerari);
            bo.setEjbDem(ejbDem);
            bo.setIsu(isu);
            bo.setModulo(modulo);
            bo.setProceso(proceso);
            bo.setInfoError(infoError);
            bo.setInfoAdver(infoAdver);
            bo.setInfoInfor(infoInfor);
            return bo;
    }
    
    public static ItinerarisI getAnulacioItinerariDemanda(InfoItinServer itinerari, EJBFachadaDemanda ejbDem, InterfaceSesionUsuario isu, String modulo, String proceso, InfoError infoError, InfoError infoAdver, InfoError infoInfor) {
                AnulacioItinerariDemanda bo = new AnulacioItinerariDemanda();
                bo.setItinerari(itinerari);
                bo.setEjbDem(ejbDem);
                bo.setIsu(isu);
                bo.setModulo(modulo);
                bo.setProceso(proceso);
                bo.setInfoError(infoError);
                bo.setInfoAdver(infoAdver);
                bo.setInfoInfor(infoInfor);
                return bo;
    }
    
    /**
     * Same pattern as crearInfoItinServer, for a cancelled-itinerary record.
     */
    public static InfoItinAnulat crearInfoItinAnul(InterfaceTV isu, Map<String, Object> info) throws DatosException {
        InfoItinAnulat infoItinAnul = new InfoItinAnulat(info);
        infoItinAnul.setInterfaceTV(isu);
        return infoItinAnul;
    }
    
    /*Consulta Historial Itinerarios anulados*/
    public static ConsultaHistorialItinDemAnulats getConsultaHistorialItinDemAnulats(HashMap hmCriteris, EJBFachadaDemanda ejbDem, InterfaceSesionUsuario isu, String modulo, String proceso, InfoError infoError, InfoError infoAdver, InfoError infoInfor) {
        // Returns the concrete type and takes a criteria map instead of an itinerary.
        ConsultaHistorialItinDemAnulats bo = new ConsultaHistorialItinDemAnulats();
        bo.setHmCriteris(hmCriteris);
        bo.setEjbDem(ejbDem);
        bo.setIsu(isu);
        bo.setModulo(modulo);
        bo.setProceso(proceso);
        bo.setInfoError(infoError);
        bo.setInfoAdver(infoAdver);
        bo.setInfoInfor(infoInfor);
        return bo;
    }
}

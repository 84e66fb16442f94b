/*
 * Builds the command objects for registering, modifying, cancelling a phase of, and annotating or
 * de-annotating services, and converts between client and server service records. Each builder
 * first turns the incoming record into a server record through creaInfoSerRecServer. It then
 * creates the command and hands it its collaborators through setters, which the command reads
 * later when it runs. The inbound builders set the process info to null instead of taking one.
 * Only registreServeiAutomatica and anulacioFaseServei store the context object. The two list
 * adapters map every element with a single conversion, returning null for null input and a new
 * empty list for empty input.
 */
package net.zalritra.reglas.dem.serveis;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoItinRegSocServer;
import net.obj.InfoListServeisDem;
import net.obj.InfoSerRec;
import net.obj.InfoSerRecServer;

/**
 * Clase utilitaria que agrupa los m&eacute;todos de creaci&oacute;n (factoria) de comandos para el modulo de demanda.
 */
public class ServeisDemFactory {
  // METODOS CREACION

  /**
   * Crea el comando de registro de un servicio.
   *
   * @return RegistreServei
   */
  public static RegistreServei registreServei(final InfoSerRec servei, final InterfaceSesionUsuario isu, final InterfaceInfoProceso iip, final Object oContexto,
      final InfoDem infoDem, final String CAOrigen, final boolean peticioSPE, final String procOrigen, final EJBFachadaDemanda ejbDem) {

    // CAOrigen travels inside the server record. A null servei yields a null record, which is
    // still set on the command.
    final InfoSerRecServer info = creaInfoSerRecServer(servei, isu, CAOrigen);
    final RegistreServei registre = new RegistreServei();
    registre.setServei(info);
    registre.setIip(iip);
    registre.setInfoDem(infoDem);
    registre.setPeticioSPE(peticioSPE);
    registre.setProcOrigen(procOrigen);
    registre.setEjbDem(ejbDem);
    registre.setIsu(isu);
    return registre;
  }

  /**
   * Crea el comando de registro de un servicio con asignaci&oacute;n autom&aacute;tica del itinerario.
   *
   * @return RegistreServeiAutomatica
   */
  public static RegistreServeiAutomatica registreServeiAutomatica(final InfoSerRec servei, final InterfaceSesionUsuario isu, final InterfaceInfoProceso iip,
      final Object oContexto, final InfoDem infoDem, final String CAOrigen, final boolean peticioSPE, final String procOrigen, final EJBFachadaDemanda ejbDem) {

    final InfoSerRecServer info = creaInfoSerRecServer(servei, isu, CAOrigen);
    final RegistreServeiAutomatica registre = new RegistreServeiAutomatica();
    registre.setServei(info);
    registre.setIip(iip);
    registre.setInfoDem(infoDem);
    registre.setPeticioSPE(peticioSPE);
    registre.setProcOrigen(procOrigen);
    registre.setEjbDem(ejbDem);
    registre.setIsu(isu);
    // Unlike the plain registration builder, this one also keeps the context object on the
    // command.
    registre.setoContexto(oContexto);
    return registre;
  }

  /**
   * Crea el comando de registro inbound de un servicio.
   *
   * @return RegistreServeiInbound
   */
  public static RegistreServeiInbound registreServeiInbound(final InfoSerRec servei, final InterfaceSesionUsuario isu, final Object oContexto, final InfoDem infoDem,
      final String CAOrigen, final boolean peticioSPE, final String procOrigen, final EJBFachadaDemanda ejbDem) {

    final InfoSerRecServer info = creaInfoSerRecServer(servei, isu, CAOrigen);
    final RegistreServeiInbound registre = new RegistreServeiInbound();
    registre.setServei(info);
    registre.setInfoDem(infoDem);
    // Inbound registration carries no process info; the field is explicitly set to null rather
    // than left unset.
    registre.setIip(null);
    registre.setPeticioSPE(peticioSPE);
    registre.setProcOrigen(procOrigen);
    registre.setEjbDem(ejbDem);
    registre.setIsu(isu);
    return registre;
  }

  /**
   * Builds a registration command that also holds the existing services, the previously obtained
   * service, the update type and the duplicate flag.
   */
  public static RegistreServeiAmbDuplicat registreServeiAmbDuplicat(final InfoSerRec servei, final InterfaceSesionUsuario isu, final InterfaceInfoProceso iip,
      final Object oContexto, final InfoDem infoDem, final EJBFachadaDemanda ejbDem, final List serveis, final InfoSerRec serveiObtingut,
      final String tipusActualitzacio, final String duplicar) {

    // Both records are converted with a null CA origin.
    final InfoSerRecServer info = creaInfoSerRecServer(servei, isu, null);
    final InfoSerRecServer infoObtin = creaInfoSerRecServer(serveiObtingut, isu, null);
    final RegistreServeiAmbDuplicat registre = new RegistreServeiAmbDuplicat();
    registre.setServei(info);
    registre.setIip(iip);
    registre.setInfoDem(infoDem);
    registre.setEjbDem(ejbDem);
    registre.setIsu(isu);

    // The raw list is wrapped as it is, without converting its elements to server records.
    final InfoListServeisDem lstServeis = new InfoListServeisDem();
    lstServeis.setLista(serveis);
    registre.setListaServeis(lstServeis);
    registre.setTipoActualizacion(tipusActualitzacio);
    registre.setServeiObtingut(infoObtin);
    registre.setDuplicar(duplicar);
    return registre;
  }

  /**
   * Crea el comando de modificaci&oacute;n de un servicio.
   *
   * @return ModificacioServei
   */
  public static ModificacioServei modificacioServei(final InfoSerRec servei, final InfoSerRec serveiAnterior, final InterfaceSesionUsuario isu,
      final InterfaceInfoProceso iip, final SessionContext oContexto, final InfoDem infoDem, final String CAOrigen, final EJBFachadaDemanda ejbDem) {

    final InfoSerRecServer info = creaInfoSerRecServer(servei, isu, CAOrigen);
    // Only the new state carries CAOrigen; the previous state is converted with a null CA origin.
    final InfoSerRecServer infoAnterior = creaInfoSerRecServer(serveiAnterior, isu, null);
    final ModificacioServei modificacio = new ModificacioServei();
    modificacio.setServei(info);
    modificacio.setServeiAnterior(infoAnterior);
    modificacio.setIip(iip);
    modificacio.setInfoDem(infoDem);
    modificacio.setEjbDem(ejbDem);
    modificacio.setIsu(isu);
    return modificacio;
  }

  /**
   * Crea el comando de modificaci&oacute;n inbound de un servicio.
   *
   * @return ModificacioServeiInbound
   */
  public static ModificacioServeiInbound modificacioServeiInbound(final InfoSerRec servei, final InfoSerRec serveiAnterior, final InterfaceSesionUsuario isu,
      final SessionContext oContexto, final InfoDem infoDem, final String CAOrigen, final EJBFachadaDemanda ejbDem) {

    final InfoSerRecServer info = creaInfoSerRecServer(servei, isu, CAOrigen);
    final InfoSerRecServer infoAnterior = creaInfoSerRecServer(serveiAnterior, isu, null);
    final ModificacioServeiInbound modificacio = new ModificacioServeiInbound();
    modificacio.setServei(info);
    modificacio.setServeiAnterior(infoAnterior);
    // Same wiring as modificacioServei except that the process info is set to null.
    modificacio.setIip(null);
    modificacio.setInfoDem(infoDem);
    modificacio.setEjbDem(ejbDem);
    modificacio.setIsu(isu);
    return modificacio;
  }

  /**
   * Builds a phase-cancellation command; faseSer is stored unchanged and, unlike most builders
   * here, the context object is kept.
   */
  public static AnulacioFaseServei anulacioFaseServei(final InterfaceInfoProceso iip, final InterfaceSesionUsuario isu, final Object oContext, final InfoDem infoDem,
      final InfoSerRec servei, final String faseSer, final String CAOrigen, final EJBFachadaDemanda ejbDem) {

    final InfoSerRecServer info = creaInfoSerRecServer(servei, isu, CAOrigen);

    final AnulacioFaseServei anulacio = new AnulacioFaseServei();
    anulacio.setServei(info);
    anulacio.setIip(iip);
    anulacio.setInfoDem(infoDem);
    anulacio.setEjbDem(ejbDem);
    anulacio.setIsu(isu);
    anulacio.setFaseSer(faseSer);
    anulacio.setoContexto(oContext);

    return anulacio;
  }

  /**
   * Builds the command that annotates a service onto an itinerary from the current and previous
   * records, wired like modificacioServei; oContexto is not stored.
   */
  public static AnotacioServeiAItinerari anotacioServeiAItinerari(final InfoSerRec servei, final InfoSerRec serveiAnterior, final InterfaceSesionUsuario isu,
      final InterfaceInfoProceso iip, final SessionContext oContexto, final InfoDem infoDem, final String CAOrigen, final EJBFachadaDemanda ejbDem) {

    final InfoSerRecServer info = creaInfoSerRecServer(servei, isu, CAOrigen);
    final InfoSerRecServer infoAnterior = creaInfoSerRecServer(serveiAnterior, isu, null);
    final AnotacioServeiAItinerari anotacio = new AnotacioServeiAItinerari();
    anotacio.setServei(info);
    anotacio.setServeiAnterior(infoAnterior);
    anotacio.setIip(iip);
    anotacio.setInfoDem(infoDem);
    anotacio.setEjbDem(ejbDem);
    anotacio.setIsu(isu);
    return anotacio;
  }

  /**
   * Counterpart of anotacioServeiAItinerari for removing a service from an itinerary, with
   * identical wiring.
   */
  public static DesanotacioServeiDeItinerari desanotacioServeiDeItinerari(final InfoSerRec servei, final InfoSerRec serveiAnterior,
      final InterfaceSesionUsuario isu, final InterfaceInfoProceso iip, final SessionContext oContexto, final InfoDem infoDem, final String CAOrigen,
      final EJBFachadaDemanda ejbDem) {

    final InfoSerRecServer info = creaInfoSerRecServer(servei, isu, CAOrigen);
    final InfoSerRecServer infoAnterior = creaInfoSerRecServer(serveiAnterior, isu, null);
    final DesanotacioServeiDeItinerari desanotacio = new DesanotacioServeiDeItinerari();
    desanotacio.setServei(info);
    desanotacio.setServeiAnterior(infoAnterior);
    desanotacio.setIip(iip);
    desanotacio.setInfoDem(infoDem);
    desanotacio.setEjbDem(ejbDem);
    desanotacio.setIsu(isu);
    return desanotacio;
  }

  // METODOS DE ADAPTACION
  /**
   * @return un InfoSerRecServer transformado desde el InfoSerRec, o null si este es null
   */
  public static InfoSerRecServer creaInfoSerRecServer(final InfoSerRec servei, final InterfaceTV iTV, final String CAOrigen) {

    InfoSerRecServer info;
    info = new InfoSerRecServer();
    try {
      // A null servei returns null before CAOrigen or iTV are used, so every builder and adapter
      // may receive null records.
      if (null == servei) {
        return null;
      }
      // Copies every entry of the client record into the server record, then sets the CA origin
      // and the TV interface on it.
      info.putAll(servei); // Campos de objeto a info
      info.setCAOrigen(CAOrigen);
      info.setInterfaceTV(iTV);

      // The nested itinerary is given the raw client record. Its config object is then refilled
      // from the server record's info view and set back, so the config reflects the values just
      // copied. getItinDem and getConfigItin must return non-null objects here.
      info.getItinDem().setInfo(servei);
      final InfoItinRegSocServer configItin = info.getItinDem().getConfigItin();
      configItin.infoToObject(info.ObjectToInfo()); // Campos de info a objeto
      info.getItinDem().setConfigItin(configItin);
    } catch (final DatosException e) {
      // DatosException is wrapped in the unchecked IllegalStateException, so the builders declare
      // no checked exception for the conversion.
      throw new IllegalStateException(e);
    }

    return info;
  }

  /**
   * @return obtiene la lista de InfoSerRecServer a partir de la lista InfoSerRec
   */
  public static List<InfoSerRecServer> adaptadorListaServeisServer(final List<InfoSerRec> lista, final InterfaceTV iTV) {
    // Null input gives null, while empty input gives a new empty list rather than the input
    // itself.
    if (null == lista) {
      return null;
    }
    final List<InfoSerRecServer> lstSalida = new ArrayList<InfoSerRecServer>();
    if (lista.isEmpty()) {
      return lstSalida;
    }
    for (int i = 0; i < lista.size(); i++) {
      // Elements are converted with a null CA origin, and a null element becomes a null entry.
      lstSalida.add(creaInfoSerRecServer(lista.get(i), iTV, null));
    }
    return lstSalida;
  }

  /**
   * @return obtiene la lista de InfoSerRec a partir de la lista InfoSerRecServer
   */
  public static List<InfoSerRec> adaptadorListaServeis(final List<InfoSerRecServer> lista) {
    // Reverse of adaptadorListaServeisServer, with the same handling of null and empty lists.
    if (null == lista) {
      return null;
    }
    final List<InfoSerRec> lstSalida = new ArrayList<InfoSerRec>();
    if (lista.isEmpty()) {
      return lstSalida;
    }

    InfoSerRec info = null;
    for (int i = 0; i < lista.size(); i++) {
      // A new InfoSerRec is made for each element, so no two output entries share an instance.
      info = new InfoSerRec();
      info.putAll(lista.get(i));
      lstSalida.add(info);
    }
    return lstSalida;
  }

}

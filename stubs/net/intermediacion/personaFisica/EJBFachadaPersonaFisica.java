// Stand-in for the natural person data tier's session facade: persons, their tutors and audit copies (database).
package net.intermediacion.personaFisica;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.RemoveException;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;
import net.obj.InfoPfs;
import net.util.SicasException;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;

public class EJBFachadaPersonaFisica {
  public void assignarTutorDemColProtegit(InterfaceSesionUsuario isu, List listInfo) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.assignarTutorDemColProtegit");
  }

  public ArrayList consultaHistorialsTutorColProt(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.consultaHistorialsTutorColProt");
  }

  public Map consultaNIFporID(InterfaceSesionUsuario isu, String perCod) throws ItinerarisException, SicasException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.consultaNIFporID");
  }

  public ArrayList consultaPFSParaProcesosBatch(InterfaceSesionUsuario isu, ArrayList aPerCods) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.consultaPFSParaProcesosBatch");
  }

  public InfoPfs consultaPersonaFisicaCompleta(InterfaceSesionUsuario isu, String perCod) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.consultaPersonaFisicaCompleta");
  }

  public InfoPfs consultaPersonaFisicaCompleta(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.consultaPersonaFisicaCompleta");
  }

  public InfoPfs consultaPfsAuditoria(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, String fechaHistorico) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.consultaPfsAuditoria");
  }

  public List consultarTutorsPFColProtegit(InterfaceSesionUsuario isu, HashMap hmConsulta) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.consultarTutorsPFColProtegit");
  }

  public List consultarTutorsPFColProtegitParam(InterfaceSesionUsuario isu, Map hDatosPantalla, List entidadesSegunAmbito) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.consultarTutorsPFColProtegitParam");
  }

  public void dessasignarTutorDemColProtegit(InterfaceSesionUsuario isu, List listInfo) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.dessasignarTutorDemColProtegit");
  }

  public boolean estaActiva(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.estaActiva");
  }

  public boolean existePersonaFisica(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.existePersonaFisica");
  }

  public InfoPfs getDatosPersonales(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.getDatosPersonales");
  }

  public boolean isPfsNOConfidencialAccesibleGestor(InfoPfs infoPfs, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.isPfsNOConfidencialAccesibleGestor");
  }

  public void modificarTutorDemColProtegit(InterfaceSesionUsuario isu, List listInfo) {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.modificarTutorDemColProtegit");
  }

  public String recuperaPerCod(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu) throws ItinerarisException, SicasException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaPersonaFisica.recuperaPerCod");
  }

  /** Releases the facade; the stand-in holds no resources. */
  public void remove() throws RemoveException, RemoteException {
  }
}

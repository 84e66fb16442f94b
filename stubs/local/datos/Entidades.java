// Stand-in for the data tier's managing entities (entidades gestoras): data, zones, calendars, criteria.
package local.datos;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;
import net.obj.InfoEntidad;
import net.util.SicasException;

public class Entidades {
  public boolean admiteDificilInsercion(String idEG) {
    throw new UnsupportedOperationException("Entidades.admiteDificilInsercion");
  }

  public void borrarRegistrosCalendario(ArrayList aCalendarioBor, String sIdEntidad, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Entidades.borrarRegistrosCalendario");
  }

  public List consultaEntJurBolsa(String codBC, HashMap hashMap, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Entidades.consultaEntJurBolsa");
  }

  public InfoEntidad consultaEntidadCalendario(String idEntidad, String fechaInicio, String fechaFin, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Entidades.consultaEntidadCalendario");
  }

  public InfoEntidad consultaEntidadSoloCalendario(String idEntidad, Object fechaInicio, Object fechaFin, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Entidades.consultaEntidadSoloCalendario");
  }

  public void decrementarNumEntrevistasEG(String idEnt, String fechaEncontrada, int i2, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("Entidades.decrementarNumEntrevistasEG");
  }

  public boolean esEntVinculadaSuperior(String entidadGestora, String codEGAnterior) {
    throw new UnsupportedOperationException("Entidades.esEntVinculadaSuperior");
  }

  public boolean esFestivo(Object fechaCalCorta, Object municipio) {
    throw new UnsupportedOperationException("Entidades.esFestivo");
  }

  public boolean esGeneralista(String idEG) {
    throw new UnsupportedOperationException("Entidades.esGeneralista");
  }

  public boolean esVigenteEG(Object idEntidad) {
    throw new UnsupportedOperationException("Entidades.esVigenteEG");
  }

  public boolean esVigenteEG(String identEG, Connection conn) {
    throw new UnsupportedOperationException("Entidades.esVigenteEG");
  }

  public boolean estaCerradaEG(String idEntidad, String fechaInicio) {
    throw new UnsupportedOperationException("Entidades.estaCerradaEG");
  }

  public boolean estaEnZonaInfluencia(String territorial, String idEG, String valor, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("Entidades.estaEnZonaInfluencia");
  }

  public boolean estaMunicipioEnZonaInfluencia(String codigoMunicipio, String idEG, String valor, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("Entidades.estaMunicipioEnZonaInfluencia");
  }

  public Map getBCentroJerarquia(String idEGUsuario, String valor, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Entidades.getBCentroJerarquia");
  }

  public List getEntidadJerarquia(String idEGUsu, String valor, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Entidades.getEntidadJerarquia");
  }

  public ArrayList getEntidadPorDireccionamiento(String tipo, boolean difIns, ArrayList aDiscap, ArrayList aColEsp, ArrayList aCodSecPro, String codPost, String codMunicipio, String modulo, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("Entidades.getEntidadPorDireccionamiento");
  }

  public List getEntidadesCalendarioDisponible(List listaMunicipios, String provDir, String fechaInicio, String fechaFin, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Entidades.getEntidadesCalendarioDisponible");
  }

  public ArrayList getEntidadesCalendarioPendienteRegenerar() {
    throw new UnsupportedOperationException("Entidades.getEntidadesCalendarioPendienteRegenerar");
  }

  public ArrayList getEntidadesCalendarioRegenerar(String numDiasRes) {
    throw new UnsupportedOperationException("Entidades.getEntidadesCalendarioRegenerar");
  }

  public HashMap getEntidadesGestProtegidas(String clasificacion) {
    throw new UnsupportedOperationException("Entidades.getEntidadesGestProtegidas");
  }

  public HashMap getEntidadesPorClasificacion(String clasificacion) {
    throw new UnsupportedOperationException("Entidades.getEntidadesPorClasificacion");
  }

  public InfoEntidad getInfoEntidad(Object idEG) throws DatosException {
    throw new UnsupportedOperationException("Entidades.getInfoEntidad");
  }

  public void incrementarNumEntrevistasMaxEG(String idEG, String fechaHora, int i2, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Entidades.incrementarNumEntrevistasMaxEG");
  }

  public void insertarRegistrosCalendario(ArrayList aCalendarioIns, String sIdEntidad, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Entidades.insertarRegistrosCalendario");
  }

  public InfoEntidad modificarIndicadorCalendarioRegenerado(InfoEntidad oInfoEnt, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Entidades.modificarIndicadorCalendarioRegenerado");
  }

  public void modificarRegistrosCalendario(ArrayList aCalendarioMod, String sIdEntidad, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Entidades.modificarRegistrosCalendario");
  }

  public boolean noSuspendidaEG(Object idEntidad) {
    throw new UnsupportedOperationException("Entidades.noSuspendidaEG");
  }

  public ArrayList obtenerCentrosColaboradores(String uag, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("Entidades.obtenerCentrosColaboradores");
  }

  public String obtenerCodigoEntidadGestora(Object idEntGes) throws DatosException, SicasException {
    throw new UnsupportedOperationException("Entidades.obtenerCodigoEntidadGestora");
  }

  public HashMap obtenerDireccionEG(String idETG) throws DatosException {
    throw new UnsupportedOperationException("Entidades.obtenerDireccionEG");
  }

  public ArrayList obtenerEEGGCriterioAreaConocimiento(int numCentros, String tipo, ArrayList aTipoEnt, String espTitulacion, InterfaceSesionUsuario m_isu) {
    throw new UnsupportedOperationException("Entidades.obtenerEEGGCriterioAreaConocimiento");
  }

  public ArrayList obtenerEEGGCriterioDemandaEspecial(int numCentros, boolean bIndDifIns, boolean bDisc, boolean bColEsp, ArrayList aTipoEnt, String demEsp, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("Entidades.obtenerEEGGCriterioDemandaEspecial");
  }

  public ArrayList obtenerEEGGCriterioProximidad(int numCentros, ArrayList codPostales, ArrayList aCodMun, ArrayList aTipoEnt, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("Entidades.obtenerEEGGCriterioProximidad");
  }

  public ArrayList obtenerEEGGCriterioSectorProfesional(int numCentros, ArrayList aTipoEnt, String sectPro, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("Entidades.obtenerEEGGCriterioSectorProfesional");
  }

  public ArrayList obtenerEEGGGeneralistasDireccionamientoParametros(int numCentros, ArrayList aIds, ArrayList aTipoEnt, InterfaceSesionUsuario oSesionUsuario) {
    throw new UnsupportedOperationException("Entidades.obtenerEEGGGeneralistasDireccionamientoParametros");
  }

  public List obtenerEGZona(String codigoPostal, String valor, boolean admiteCentroCol, InterfaceSesionUsuario oSesionUsuario) throws SicasException {
    throw new UnsupportedOperationException("Entidades.obtenerEGZona");
  }

  public List obtenerEGZonaMunicipio(String municipio, String valor, boolean admiteCentroCol, InterfaceSesionUsuario oSesionUsuario) throws SicasException {
    throw new UnsupportedOperationException("Entidades.obtenerEGZonaMunicipio");
  }

  public String obtenerIdEntidadGestora(Object codEG) throws DatosException, SicasException {
    throw new UnsupportedOperationException("Entidades.obtenerIdEntidadGestora");
  }

  public String obtenerTipoCentroEG(Object idEGUsuario) throws SicasException, DatosException {
    throw new UnsupportedOperationException("Entidades.obtenerTipoCentroEG");
  }

  public ArrayList obtenerValoresPertenenciaEG(String tipo, String idEG, String campo) {
    throw new UnsupportedOperationException("Entidades.obtenerValoresPertenenciaEG");
  }
}

// Stand-in for the demand data tier's session facade: reads and writes the demand tables (H2).
package net.intermediacion.demanda;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import javax.ejb.RemoveException;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.local.DemandaConsultas;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoAgrupacionPFS;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoDispEsp;
import net.obj.InfoItinAnulat;
import net.obj.InfoItinRegSocServer;
import net.obj.InfoItinServer;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.obj.InfoSerRec;
import net.obj.InfoSerRecServer;
import net.util.SicasException;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;

public class EJBFachadaDemanda {
  public void actualitzacioPin(InterfaceSesionUsuario isu, Map idDem, String szPIN) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.actualitzacioPin");
  }

  public InfoList adequacioLogicaSituAdmi(InfoDem mDemAAct, List lstHistResu, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.adequacioLogicaSituAdmi");
  }

  public InfoAgrupacionPFS agrupacionObtenerDemandaPrevalenciaLocal(InterfaceSesionUsuario isu, InfoAgrupacionPFS infoAgru) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.agrupacionObtenerDemandaPrevalenciaLocal");
  }

  public InfoDem altaCandidata(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.altaCandidata");
  }

  public boolean altaCertificadoIntegrado(HashMap datos, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.altaCertificadoIntegrado");
  }

  public InfoDem altaCompleta(InfoDem oInfoDemPantalla, boolean esCancelada, boolean tieneHistorico, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.altaCompleta");
  }

  public HashMap altaDARDO012(HashMap hsDardo, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.altaDARDO012");
  }

  public InfoDem altaHistDemaRemoto(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu, String sTipoHistorial, ArrayList alHistorial) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.altaHistDemaRemoto");
  }

  public InfoDem altaOtrosServ(InfoDem oInfoDemPantalla, boolean esCancelada, boolean tieneHistorico, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.altaOtrosServ");
  }

  public InfoDem altaRapida(InfoDem oInfoDemPantalla, boolean esCancelada, boolean tieneHistorico, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.altaRapida");
  }

  public InfoDem altaRelacionsDemandaConveni(InfoDem iDemAltas, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.altaRelacionsDemandaConveni");
  }

  public InfoDem altaServPrev(InfoDem oInfoDemPantalla, boolean esCancelada, boolean tieneHistorico, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.altaServPrev");
  }

  public InfoDem altaTraslado(InfoDem oInfoDemDatos, String uagInscripcionAnt, Set datosG1Modif, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.altaTraslado");
  }

  public InfoDem anotarActividadEconomica(InterfaceSesionUsuario isu, InfoDem oInfoDemDatos) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.anotarActividadEconomica");
  }

  public InfoItinServer anularItinerari(InterfaceSesionUsuario isu, InfoItinServer itinerari) throws ItinerarisException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.anularItinerari");
  }

  public InfoItinServer anularItinerari(InterfaceSesionUsuario isu, InfoItinServer infoItinServer, boolean bOutBound) throws ItinerarisException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.anularItinerari");
  }

  public InfoDem bloqueoRenovacion(InfoDem oInfoDem, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.bloqueoRenovacion");
  }

  public void borraDemandasSancionablesNoEnviadasWS(InterfaceSesionUsuario isu, List ids) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.borraDemandasSancionablesNoEnviadasWS");
  }

  public void borradoTotalHistSitAdm(InfoDem dema, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.borradoTotalHistSitAdm");
  }

  public void borradoTotalHistSitAdmAnul(InfoDem dema, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.borradoTotalHistSitAdmAnul");
  }

  public ArrayList borrarDispEspeCaducadas(InterfaceSesionUsuario isu, List dispIni) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.borrarDispEspeCaducadas");
  }

  public void borrarRegistreCuaEnv(InterfaceSesionUsuario isu, HashMap itRegistre) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.borrarRegistreCuaEnv");
  }

  public InfoSerRec borrarServiciosRecibidos(InfoSerRec servicio, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.borrarServiciosRecibidos");
  }

  public Integer cargarDemandasSancionablesNoAsistCites(InterfaceSesionUsuario isu, List errores) throws DatosException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.cargarDemandasSancionablesNoAsistCites");
  }

  public void cargarDemandasSancionablesNoRenovacio(InterfaceSesionUsuario isu, List errores) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.cargarDemandasSancionablesNoRenovacio");
  }

  public Integer cargarDemandasSancionablesServicios(InterfaceSesionUsuario isu, List errores) throws DatosException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.cargarDemandasSancionablesServicios");
  }

  public InfoList confirmarAgrupacionManualHistorial(InfoDem mDemAAct, List lstHistResu, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.confirmarAgrupacionManualHistorial");
  }

  public InfoProceso consultaDemandaConvenioPorUsuario(InfoProceso ip, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandaConvenioPorUsuario");
  }

  public HashMap consultaDemandantesBolsaCentro(String idBC, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandantesBolsaCentro");
  }

  public ArrayList consultaDemandasBajaAutoPorDemandaIncompleta(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandasBajaAutoPorDemandaIncompleta");
  }

  public ArrayList consultaDemandasBajaAutoPorFinDisponibilidad(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandasBajaAutoPorFinDisponibilidad");
  }

  public ArrayList consultaDemandasBajaAutoPorFinPeriodoERE(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandasBajaAutoPorFinPeriodoERE");
  }

  public ArrayList consultaDemandasBajaAutoPorNoRenovacion(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso, int diasRenovacion) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandasBajaAutoPorNoRenovacion");
  }

  public ArrayList consultaDemandasBajaAutoPorNoRenovarPermTrabajo(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandasBajaAutoPorNoRenovarPermTrabajo");
  }

  public ArrayList consultaDemandasCambioCausaSuspPorFinDisponibilidad(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandasCambioCausaSuspPorFinDisponibilidad");
  }

  public ArrayList consultaDemandasEREParaHistorizar(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandasEREParaHistorizar");
  }

  public ArrayList consultaDemandasEntidadGestora(String idEntidadOrigen, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandasEntidadGestora");
  }

  public ArrayList consultaDemandasReactivaAutoPorFinSuspension(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandasReactivaAutoPorFinSuspension");
  }

  public List consultaDemandasSancionablesNoEnviadasWS(InterfaceSesionUsuario isu, String perCod, List tipusSanc, List serveis) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandasSancionablesNoEnviadasWS");
  }

  public List consultaDemandasSancionalesNoEnviadas(InterfaceSesionUsuario isu, String clave, HashMap dades) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandasSancionalesNoEnviadas");
  }

  public List consultaDemandasSituacioAdministrativaSuspencio(int diasFiVigencia, int numMaxRegistros, InterfaceSesionUsuario isu) throws DatosException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDemandasSituacioAdministrativaSuspencio");
  }

  public List consultaDireccionamientosDem(String tipoDoc, String numDoc, String letDoc, String entidadGestora, String fechaCita, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaDireccionamientosDem");
  }

  public InfoItinServer consultaItinerariPerServei(InterfaceSesionUsuario isu, InfoSerRecServer servei) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaItinerariPerServei");
  }

  public HashMap consultaPerfilAccesRelDemCnv(String conveniCod, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaPerfilAccesRelDemCnv");
  }

  public List consultaServeisActivitat(Map param, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaServeisActivitat");
  }

  public String consultaSituAdmiEnData(InterfaceSesionUsuario isu, InfoDem info, String fecha) throws FechaException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultaSituAdmiEnData");
  }

  public InfoDem consultarAccionesControl(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String tipoAccion, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarAccionesControl");
  }

  public InfoDem consultarActividadEconomicaRemoto(InterfaceSesionUsuario isu, InfoDem datos, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarActividadEconomicaRemoto");
  }

  public HashMap consultarColectivoEstadisticoDemanda(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, String codAutonoma, String fecha) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarColectivoEstadisticoDemanda");
  }

  public HashMap consultarCollectiuEspecialData(InterfaceSesionUsuario isu, InfoDem infoDem, InfoPfs infoPfs, String codigoColectivoEntrada, String fechaEntrada) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarCollectiuEspecialData");
  }

  public Map consultarContadores(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarContadores");
  }

  public ArrayList consultarDardes(ArrayList aListaIdDem, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDardes");
  }

  public InfoDem consultarDemAuditoria(String tipoDoc, String numDoc, String letDoc, String fechaHistorico, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemAuditoria");
  }

  public List consultarDemBaixaColocacio(InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemBaixaColocacio");
  }

  public InfoDem consultarDemBasica(String perCod, InterfaceSesionUsuario isu, boolean validar, String modulo, String proceso) throws SicasException, DatosException, RemoteException, FechaException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemBasica");
  }

  public InfoDem consultarDemBasica(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException, ItinerarisException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemBasica");
  }

  public List consultarDemColectivos(InterfaceSesionUsuario isu, List criteriosInc, List criteriosExc) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemColectivos");
  }

  public InfoDem consultarDemDireccionamientoParametros(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemDireccionamientoParametros");
  }

  public ArrayList consultarDemEliminarSolicitanteSubAgrario(InterfaceSesionUsuario isu, int numMaxRegistros) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemEliminarSolicitanteSubAgrario");
  }

  public List consultarDemInformePerceptoresBajaNoRenovacion(String fechaIni, String fechaFin, ArrayList entidades, String tipoAmbito, ArrayList valoresAmbito, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemInformePerceptoresBajaNoRenovacion");
  }

  public List consultarDemPorCodigoBusquedaParametrizada(InterfaceSesionUsuario isu, InfoDispEsp mapa, String codBusPar, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemPorCodigoBusquedaParametrizada");
  }

  public InfoDem consultarDemReasignacionLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemReasignacionLocal");
  }

  public ArrayList consultarDemRenovacionAutomaticaDemandantesConfidencialidad(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemRenovacionAutomaticaDemandantesConfidencialidad");
  }

  public ArrayList consultarDemRenovacionAutomaticaDemandantesDiscapacitados(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemRenovacionAutomaticaDemandantesDiscapacitados");
  }

  public ArrayList consultarDemRenovacionAutomaticaDemandantesOcupados(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemRenovacionAutomaticaDemandantesOcupados");
  }

  public List consultarDemServeiAbansServei(InterfaceSesionUsuario isu, String srvIni) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemServeiAbansServei");
  }

  public List consultarDemSinCumplimentarG2(int numDias, boolean bServCentr, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemSinCumplimentarG2");
  }

  public InfoDem consultarDemTraslado(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemTraslado");
  }

  public InfoDem consultarDemVariacionAdministrativa(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemVariacionAdministrativa");
  }

  public InfoDem consultarDemandaCompletaRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemandaCompletaRemoto");
  }

  public InfoDem consultarDemandaGestionServiciosLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemandaGestionServiciosLocal");
  }

  public InfoDem consultarDemandaSolicitudRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemandaSolicitudRemoto");
  }

  public InfoDem consultarDemandaTrasladoRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemandaTrasladoRemoto");
  }

  public ArrayList consultarDemandantesNoCandidatos(InterfaceSesionUsuario isu, String fechaIni, String fechaFin, ArrayList ambitosConsulta, ArrayList entidadesConsulta, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemandantesNoCandidatos");
  }

  public ArrayList consultarDemandas(InterfaceSesionUsuario isu, List liListaInicial, String modulo, String proceso) throws DatosException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemandas");
  }

  public ArrayList consultarDemandasAsignadasABolsaCentro(String idBC, boolean soloAS, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemandasAsignadasABolsaCentro");
  }

  public ArrayList consultarDemandasHistorizables(InterfaceSesionUsuario isu, int numInvariable) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemandasHistorizables");
  }

  public ArrayList consultarDemandasRenovacion(List liListaInicial, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDemandasRenovacion");
  }

  public ArrayList consultarDirMantenimientoCalendarioEG(String idEntidad, ArrayList aFechasCalendario, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDirMantenimientoCalendarioEG");
  }

  public ArrayList consultarDirMantenimientoCalendarioEntr(String idUsuario, String idEG, ArrayList aFechasCalendario, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDirMantenimientoCalendarioEntr");
  }

  public ArrayList consultarDirRegeneracionCalendarioEG(String idEG, String fechaIni, String fechaFin, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDirRegeneracionCalendarioEG");
  }

  public List consultarDireccionamientos(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDireccionamientos");
  }

  public List consultarDireccionamientos(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, boolean bAsistencia) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDireccionamientos");
  }

  public List consultarDireccionamientos(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, String coleEspe, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDireccionamientos");
  }

  public ArrayList consultarDireccionamientosCompletarDemanda(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDireccionamientosCompletarDemanda");
  }

  public List consultarDireccionamientosEG(String idEntidadGestora, String fechaIni, String fechaFin, Boolean bAsistencia, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDireccionamientosEG");
  }

  public List consultarDireccionamientosEG(String idEntidadGestora, String fechaIni, String fechaFin, Boolean bAsistencia, String coleEspe, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDireccionamientosEG");
  }

  public List consultarDireccionamientosTutor(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDireccionamientosTutor");
  }

  public List consultarDireccionamientosxFechasEG(String idEntidadGestora, String fechaIni, String fechaFin, Boolean bAsistencia, String coleEspe, String esPersProtegida, String idEntrevistador, String lesMeuesTut, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDireccionamientosxFechasEG");
  }

  public List consultarDispEspeCaducadas(InterfaceSesionUsuario isu, Integer numOpe) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarDispEspeCaducadas");
  }

  public InfoList consultarEIgualarHist(InfoDem oInfoDemDatos, String tipoHist, String fechaIni, String fechaFin, String modulo, String proceso, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarEIgualarHist");
  }

  public InfoList consultarEIgualarHist(String tipoDoc, String numDoc, String letDoc, String tipoHist, String fechaIni, String fechaFin, String modulo, String proceso, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarEIgualarHist");
  }

  public InfoDem consultarEstado(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarEstado");
  }

  public ArrayList consultarEtgsCondEspe(String tipoDoc, String numDoc, String letDoc, String idEtgIns, List lCondEspe, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarEtgsCondEspe");
  }

  public List consultarHistorialArranque(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialArranque");
  }

  public ArrayList consultarHistorialBloqueoRenovacion(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialBloqueoRenovacion");
  }

  public InfoList consultarHistorialConsentimentEURES(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, String modulo, String proceso, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialConsentimentEURES");
  }

  public ArrayList consultarHistorialDisponibilidadesEspecificas(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialDisponibilidadesEspecificas");
  }

  public ArrayList consultarHistorialEstado(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialEstado");
  }

  public InfoList consultarHistorialHistoricoRemoto(String tipoDoc, String numDoc, String letDoc, String tipoHist, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialHistoricoRemoto");
  }

  public ArrayList consultarHistorialIndicadorsDCF(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialIndicadorsDCF");
  }

  public InfoList consultarHistorialItinDemAnulats(InterfaceSesionUsuario isu, InfoItinAnulat itinerariAnul, String fechaIni, String fechaFin) throws ItinerarisException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialItinDemAnulats");
  }

  public ArrayList consultarHistorialPeriodosBloqueo(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialPeriodosBloqueo");
  }

  public ArrayList consultarHistorialPrestaciones(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialPrestaciones");
  }

  public ArrayList consultarHistorialRDC(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialRDC");
  }

  public InfoList consultarHistorialRemoto(String tipoDoc, String numDoc, String letDoc, String tipoHist, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialRemoto");
  }

  public InfoList consultarHistorialRemoto(String tipoDoc, String numDoc, String letDoc, String tipoHist, String fechaIni, String fechaFin, String modulo, String proceso, InterfaceSesionUsuario isu, String ubicacionHistorico) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialRemoto");
  }

  public List consultarHistorialRenovaciones(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialRenovaciones");
  }

  public List consultarHistorialServActiviEnviSpe(Map hDatosPantalla, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialServActiviEnviSpe");
  }

  public List consultarHistorialSitAdministrativa(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialSitAdministrativa");
  }

  public ArrayList consultarHistorialSitAdministrativaAnulada(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialSitAdministrativaAnulada");
  }

  public ArrayList consultarHistorialTraslado(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialTraslado");
  }

  public ArrayList consultarHistorialTutors(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarHistorialTutors");
  }

  public Map consultarItiCodsDem_sinCaducar(InterfaceSesionUsuario isu, String perCod) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarItiCodsDem_sinCaducar");
  }

  public InfoItinRegSocServer consultarItinerariRegistratSoc(InterfaceSesionUsuario isu, InfoItinRegSocServer infoItinRegSoc) throws ItinerarisException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarItinerariRegistratSoc");
  }

  public InfoList consultarItineraris(InterfaceSesionUsuario isu, InfoItinServer itinerari) throws ItinerarisException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarItineraris");
  }

  public InfoList consultarItineraris(InterfaceSesionUsuario isu, boolean remota, InfoItinServer info) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarItineraris");
  }

  public InfoDem consultarLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException, FechaException, RemoteException {
    return consultarLocal(tipoDoc, numDoc, letDoc, isu, true, modulo, proceso);
  }

  /** The demand kept here for the document; an empty one that does not exist when there is none. */
  public InfoDem consultarLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, boolean validar, String modulo, String proceso) throws DatosException {
    InfoDem dem = DemandaConsultas.getInstancia().leeDemanda(UtilidadesDatos.getInstancia().getConnection(isu), tipoDoc, numDoc, letDoc);
    dem.setInterfaceTV(isu);
    return dem;
  }

  public ArrayList consultarParRenAmbVigentes(InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarParRenAmbVigentes");
  }

  public ArrayList consultarParRenColVigentes(InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarParRenColVigentes");
  }

  public InfoList consultarPeriodosInscripcionRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarPeriodosInscripcionRemoto");
  }

  public ArrayList consultarPin(ArrayList aListaIdDem, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarPin");
  }

  public InfoList consultarPrestacionesMultipleRemota(ArrayList aInfoDem, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarPrestacionesMultipleRemota");
  }

  public InfoDem consultarPrestacionesRemota(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarPrestacionesRemota");
  }

  public Map consultarProSiPers(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarProSiPers");
  }

  public InfoDem consultarRelacioDemandaConveni(boolean remoto, String perCod, String fecIniRel, String conveniCod, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarRelacioDemandaConveni");
  }

  public List consultarRelacionsDemandaConveni(int tipoConsulta, String conveniCod, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarRelacionsDemandaConveni");
  }

  public InfoDem consultarRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException, RemoteException, SicasException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarRemoto");
  }

  public ArrayList consultarRendaGarantida(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarRendaGarantida");
  }

  public ArrayList consultarRendaGarantidaQS(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarRendaGarantidaQS");
  }

  public ArrayList consultarSerRenovacionAccion(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarSerRenovacionAccion");
  }

  public InfoComunicaciones consultarServeiRebut(InfoComunicaciones iComConsulta, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarServeiRebut");
  }

  public InfoList consultarServeisItinerari(InterfaceSesionUsuario isu, InfoItinServer info) throws SicasException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarServeisItinerari");
  }

  public List consultarServeisSenseItinerari(InterfaceSesionUsuario isu, Map d) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarServeisSenseItinerari");
  }

  public List consultarServiciosAuditoria(String tipoDoc, String numDoc, String letDoc, String fechaHistorico, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarServiciosAuditoria");
  }

  public List consultarServiciosCaducados(int numMaxRegistros, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarServiciosCaducados");
  }

  public ArrayList consultarServiciosGenerica(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, Vector codSer, Boolean bRec, Boolean bReq, Boolean bOfr, Boolean bEnC, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarServiciosGenerica");
  }

  public ArrayList consultarServiciosGenerica(String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, Vector codSer, Boolean bRec, Boolean bReq, Boolean bOfr, Boolean bEnC, String codiAccio, String indRepetit, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarServiciosGenerica");
  }

  public ArrayList consultarServiciosRecibidos(Map infoDem, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarServiciosRecibidos");
  }

  public ArrayList consultarServiciosRecibidos(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarServiciosRecibidos");
  }

  public InfoList consultarServiciosRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarServiciosRemoto");
  }

  public InfoDem consultarSituacionAdministrativaLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarSituacionAdministrativaLocal");
  }

  public InfoDem consultarSituacionAdministrativaLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, boolean validar, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarSituacionAdministrativaLocal");
  }

  public ArrayList consultarSituacionAdministrativaMultipleLocal(ArrayList aDemandas, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarSituacionAdministrativaMultipleLocal");
  }

  public InfoDem consultarTiempoDesempleadoRemoto(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarTiempoDesempleadoRemoto");
  }

  public int consultarTotalDemSinCumplimentarG2(int numDias, boolean bServCentr, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarTotalDemSinCumplimentarG2");
  }

  public int consultarTotalDemandantesNoCandidatos(InterfaceSesionUsuario isu, String fechaIni, String fechaFin, ArrayList ambitosConsulta, ArrayList entidadesConsulta, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarTotalDemandantesNoCandidatos");
  }

  public int consultarTotalInformePerceptoresBajaNoRenovacion(String fechaIni, String fechaFin, ArrayList entidades, String tipoAmbito, ArrayList valoresAmbito, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.consultarTotalInformePerceptoresBajaNoRenovacion");
  }

  public InfoDem desBloqueoRenovacion(InfoDem oInfoDem, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.desBloqueoRenovacion");
  }

  public InfoDem desvincularDisponibilidadEspecifica(InfoDem infoDem, String codigoDisponibilidad, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.desvincularDisponibilidadEspecifica");
  }

  public InfoDem eliminaHistDemaRemoto(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu, String sTipoHistorial, ArrayList alHistorial) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.eliminaHistDemaRemoto");
  }

  public boolean envioDARDORenoAutoConf(String perCod, int numMaxRenoAuto, String tipoRenovacion, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.envioDARDORenoAutoConf");
  }

  public Boolean estaInscritaCA(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.estaInscritaCA");
  }

  public boolean existeDemConDisponibilidadEspecifica(InterfaceSesionUsuario isu, String codDispEsp) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.existeDemConDisponibilidadEspecifica");
  }

  public InfoDem existeDemLocalInscAbre(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.existeDemLocalInscAbre");
  }

  public boolean existeLocal(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.existeLocal");
  }

  public Map finalitzacioAuto11Q(InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.finalitzacioAuto11Q");
  }

  public InfoDem gestioConsentimentEURES(InterfaceSesionUsuario isu, InfoDem oInfoDemPant) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.gestioConsentimentEURES");
  }

  public HashMap getCalculQConsulta(String tipoDoc, String numDoc, String letDoc, int idCalc, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getCalculQConsulta");
  }

  public HashMap getCalculQConsulta(String tipoDoc, int idioma, String numDoc, String letDoc, int idCalc, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getCalculQConsulta");
  }

  public HashMap getCalculQHistoriales(InterfaceSesionUsuario isu, String perCod, String fecIni, String fecFin) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getCalculQHistoriales");
  }

  public HashMap getCalculQHistorialesDemanda(String perCod, int idCalc, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getCalculQHistorialesDemanda");
  }

  public int getCalculQId(InterfaceSesionUsuario isu, String perCod, Fecha fecha) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getCalculQId");
  }

  public List getConsultaCites(String perCod, String fIniRang, String fFiRang, String accioAFer, InterfaceSesionUsuario isu) throws SicasException, DatosException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getConsultaCites");
  }

  public String getConsultaIndicadors6M(String perCod, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String indicador, String mesos) throws FechaException, SicasException, DatosException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getConsultaIndicadors6M");
  }

  public List getConsultaIndicadorsContracte(String perCod, Fecha fecha, InterfaceSesionUsuario isu, String indicador) throws FechaException, SicasException, DatosException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getConsultaIndicadorsContracte");
  }

  public List getConsultaIndicadorsFSE(String perCod, Fecha fechaIni, Fecha fechaFin, InterfaceSesionUsuario isu, String indicador) throws FechaException, SicasException, DatosException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getConsultaIndicadorsFSE");
  }

  public InfoList getConsultaQIndicadors(String perCod, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getConsultaQIndicadors");
  }

  public String getDataRenovacio(String perCod, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getDataRenovacio");
  }

  public Fecha getFechaInicioServicioBalanceada(InterfaceSesionUsuario isu, String idETG, String srvCod, Fecha retorno, Fecha fecha) throws FechaException, DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getFechaInicioServicioBalanceada");
  }

  public String getMilloraSit(String perCod, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String mesos) throws FechaException, SicasException, DatosException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getMilloraSit");
  }

  public long getNumDemAReno(InterfaceSesionUsuario isu, int idEntidadIns, Date fechaRenovacion) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getNumDemAReno");
  }

  public List getParamServeiAbansServei(InterfaceSesionUsuario isu, Map datos) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getParamServeiAbansServei");
  }

  public Map getPeriodeIninAtur(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, Fecha fecha) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getPeriodeIninAtur");
  }

  public Map getPeriodeIninInscripcio(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, Fecha fechaFin) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getPeriodeIninInscripcio");
  }

  public Map getPeriodesAtur(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, Fecha fechaIni, Fecha fechaFin) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getPeriodesAtur");
  }

  public Map getPeriodesInscripcio(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, Fecha fechaIni, Fecha fechaFin) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getPeriodesInscripcio");
  }

  public List getRegistresColEspEsborrat(InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getRegistresColEspEsborrat");
  }

  public List getRegistresDataLimitCuaEnv(InterfaceSesionUsuario isu, InterfaceInfoProceso iip) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getRegistresDataLimitCuaEnv");
  }

  public List getServeisFormacio(String perCod, String fechaIni, String fechaFin, InterfaceSesionUsuario isu, String indicador, String mesos) throws FechaException, SicasException, DatosException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.getServeisFormacio");
  }

  public ArrayList historizar(ArrayList aDemandasCambio, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.historizar");
  }

  public InfoList igualarHistorial(String tipoDoc, String numDoc, String letDoc, String tipoHist, String modulo, String proceso, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.igualarHistorial");
  }

  public InfoList igualarHistorial(String tipoDoc, String numDoc, String letDoc, String tipoHist, String modulo, String proceso, boolean compFecIgua, boolean soloDmd, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.igualarHistorial");
  }

  public InfoList igualarHistorial(String tipoDoc, String numDoc, String letDoc, String tipoHist, String modulo, String proceso, boolean compFecIgua, boolean soloDmd, boolean incorporaHistoricos, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.igualarHistorial");
  }

  public boolean inserirCertificatDONO(HashMap datos, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.inserirCertificatDONO");
  }

  public InfoDir insertarDireccionamiento(InfoDir oInfoDir, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.insertarDireccionamiento");
  }

  public void insertarHistorialERE(InterfaceSesionUsuario isu, String clave, InfoDem oInfoDemDatos, Map auditoria) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.insertarHistorialERE");
  }

  public void insertarHistorialServActiviEnviSpe(Map param, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.insertarHistorialServActiviEnviSpe");
  }

  public Map insertarHistorialSituAdmiBajaAnul(String perCod, Map hsHistorial, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.insertarHistorialSituAdmiBajaAnul");
  }

  public HashMap insertarHistorialSituacionAdministrativa(String perCod, Map hsHistorial, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.insertarHistorialSituacionAdministrativa");
  }

  public InfoItinServer insertarItinerari(InterfaceSesionUsuario isu, InfoItinServer itinerari) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.insertarItinerari");
  }

  public InfoItinServer insertarItinerari(InterfaceSesionUsuario isu, InfoItinServer info, boolean bOutBound) throws ItinerarisException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.insertarItinerari");
  }

  public InfoSerRec insertarServiciosRecibidos(InfoSerRec servicio, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.insertarServiciosRecibidos");
  }

  public InfoSerRec insertarServiciosRecibidosInBound(InfoSerRec servicio, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.insertarServiciosRecibidosInBound");
  }

  public boolean insertarTipoAccion(String perCod, String tipoAccion, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.insertarTipoAccion");
  }

  public void insertarTipoAccion(Connection conexion, String perCod, String tipoAccion, Map auditoria) throws DatosException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.insertarTipoAccion");
  }

  public boolean isNumCursDuplicat(String numCurs, String perCod, String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.isNumCursDuplicat");
  }

  public ArrayList modificaEnviamentSancions(InterfaceSesionUsuario isu, ArrayList dadesBonesAEnviar) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificaEnviamentSancions");
  }

  public InfoDem modificaHistDemaRemoto(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu, String sTipoHistorial, ArrayList alHistorial) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificaHistDemaRemoto");
  }

  public InfoDem modificar(InfoDem oInfoDemPantalla, Boolean desdeServicio, InterfaceSesionUsuario isu) throws DatosException, FechaException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificar");
  }

  public InfoDem modificarAccionesControl(InfoDem oInfoDem, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarAccionesControl");
  }

  public InfoDem modificarAmbitoRestringido(InfoDem infoDem, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarAmbitoRestringido");
  }

  public ArrayList modificarBolsasCentro(ArrayList aListaInfoDem, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarBolsasCentro");
  }

  public InfoDem modificarCandidata(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarCandidata");
  }

  public InfoDem modificarColectivosEspeciales(InfoDem infoDem, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarColectivosEspeciales");
  }

  public void modificarDatosCrucesBasicos(InfoDem actEconomica, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarDatosCrucesBasicos");
  }

  public InfoDem modificarDemTraslado(InfoDem infoDemCambSit, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarDemTraslado");
  }

  public ArrayList modificarDirRegeneracionCalendarioEG(ArrayList aInfoDirNuevo, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarDirRegeneracionCalendarioEG");
  }

  public InfoDir modificarDireccionamientoConfirmarEntrevista(InfoDir oInfoDirPantalla, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarDireccionamientoConfirmarEntrevista");
  }

  public InfoDem modificarEGGestion(InfoDem oInfoDem, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarEGGestion");
  }

  public InfoDem modificarEstado(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarEstado");
  }

  public InfoDir modificarEstadoDireccionamiento(InfoDir oInfoDirPantalla, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarEstadoDireccionamiento");
  }

  public void modificarEstatHistorialServActiviEnviSpe(Map param, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarEstatHistorialServActiviEnviSpe");
  }

  public void modificarHistorialSituAdmiBajaAnul(String perCod, HashMap hsHistorial, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarHistorialSituAdmiBajaAnul");
  }

  public void modificarItinRelaPerAgrupacio(InterfaceSesionUsuario isu, Long itiId, ArrayList itiIdAgrupats) throws RemoteException, SicasException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarItinRelaPerAgrupacio");
  }

  public InfoItinServer modificarItinerari(InterfaceSesionUsuario isu, InfoItinServer infoItinServer, boolean bOutBound) throws ItinerarisException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarItinerari");
  }

  public InfoDir modificarMotivoDireccionamiento(InfoDir oInfoDirPantalla, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarMotivoDireccionamiento");
  }

  public InfoDem modificarReasignacion(InfoDem oInfoDemPantalla, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarReasignacion");
  }

  public Integer modificarReasignacionMultiple(String idEntidadOrigen, String idEntidadDestino, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarReasignacionMultiple");
  }

  public InfoDem modificarRecuperacion(InfoDem infoDem, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarRecuperacion");
  }

  public InfoDem modificarRecuperacionInBound(InfoDem infoDem, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarRecuperacionInBound");
  }

  public InfoDem modificarRelacioDemandaConveni(InfoDem info, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarRelacioDemandaConveni");
  }

  public void modificarRelacioDemandaConveniRemoto(InfoDem info, InfoComunicaciones infoCom, Map solucion, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarRelacioDemandaConveniRemoto");
  }

  public InfoDem modificarRemoto(InfoDem oInfoDemPantalla, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarRemoto");
  }

  public InfoDem modificarRenovacion(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarRenovacion");
  }

  public InfoDem modificarRenovacionInBound(InfoDem oInfoDemDatos, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarRenovacionInBound");
  }

  public List modificarServiciosCaducados(List servIni, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarServiciosCaducados");
  }

  public InfoSerRec modificarServiciosRecibidos(InfoSerRec servicio, String tipoAccionAud, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarServiciosRecibidos");
  }

  public InfoSerRec modificarServiciosRecibidosInBound(InfoSerRec servicio, String tipoAccionAud, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarServiciosRecibidosInBound");
  }

  public InfoDem modificarSituacionAdministrativa(InfoDem infoDem, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarSituacionAdministrativa");
  }

  public InfoDem modificarSituacionAdministrativaAutomatica(InfoDem infoDem, String tipoAccion, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarSituacionAdministrativaAutomatica");
  }

  public InfoDem modificarSituacionAdministrativaAutomaticaInBound(InfoDem infoDem, String tipoAccion, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarSituacionAdministrativaAutomaticaInBound");
  }

  public InfoDem modificarTraslado(InfoDem oInfoDemDatos, String uagInscripcionAnt, Set datosG1Modif, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.modificarTraslado");
  }

  public List obtenirCertificatsProfessionalsGIAByNif(InterfaceSesionUsuario isu, InterfaceInfoProceso iip, String tipoDoc, String numDoc, String letDoc) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.obtenirCertificatsProfessionalsGIAByNif");
  }

  public List obtenirUnitatsCompetenciaGIAByNif(InterfaceSesionUsuario isu, InterfaceInfoProceso iip, String tipoDoc, String numDoc, String letDoc) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.obtenirUnitatsCompetenciaGIAByNif");
  }

  public boolean perteneceBolsaCentro(String tipoDoc, String numDoc, String letDoc, String entidadGestoraBolsa, InterfaceSesionUsuario isu, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.perteneceBolsaCentro");
  }

  public void procAutoCalculsValorsDemanda(InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.procAutoCalculsValorsDemanda");
  }

  public void realizarCalculoQ(InterfaceSesionUsuario isu, String perCod, String motivoCalculo) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.realizarCalculoQ");
  }

  public InfoDem recuperarBaja704(InfoDem oInfoDemDatos, ArrayList lHistoriales, HashMap hsRecuperar, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.recuperarBaja704");
  }

  public List reemplazarServicios(String tipoDoc, String numDoc, String letDoc, List aInfoSerRec, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.reemplazarServicios");
  }

  public void registroHuellaDarde(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, String huellaDarde) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.registroHuellaDarde");
  }

  public List relacionsDemandaConveni(String tipoDoc, String numDoc, String letDoc, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.relacionsDemandaConveni");
  }

  public List rellenarDatosDemandasBajaAutomatica(InterfaceSesionUsuario isu, List aDemandas, boolean completo) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.rellenarDatosDemandasBajaAutomatica");
  }

  /** Releases the facade; the stand-in holds no resources. */
  public void remove() throws RemoteException, RemoveException {
  }

  public InfoDem renovarRemoto(InfoDem oInfoDemPantalla, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("EJBFachadaDemanda.renovarRemoto");
  }

  public ArrayList revisarDemandasBaja(int[] perCods, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.revisarDemandasBaja");
  }

  public InfoDem vincularDisponibilidadEspecifica(InfoDem infoDem, InfoDispEsp infoDispEsp, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("EJBFachadaDemanda.vincularDisponibilidadEspecifica");
  }
}

// Stand-in for the framework's demand data object: a map keyed CAM_DEM_... with its row lists under AGR_DEM_... keys and its errors.
package net.obj;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;

public class InfoDem extends InfoBase {
  public static final String AGR_COL_ESP = "AGR_DEM_COL_ESP";
  public static final String CAM_COD_COL_ESP = "CAM_DEM_COD_COL_ESP";

  public ArrayList getColectivosEspeciales() {
    return getLista(AGR_COL_ESP);
  }

  public void setColectivosEspeciales(List lista) {
    putLista(AGR_COL_ESP, lista);
  }

  public ArrayList getOcupacionesSolicitadas() {
    return getLista("AGR_DEM_OCU_SOL");
  }

  public void setOcupacionesSolicitadas(List lista) {
    putLista("AGR_DEM_OCU_SOL", lista);
  }

  /** Next renewal dates (rows CAM_DEM_FEC_PRO_REN_SIC, CAM_ESTADO). */
  public ArrayList getProximaRenovacion() {
    return getLista("AGR_DEM_PRO_REN_SIC");
  }

  public void setProximaRenovacion(List lista) {
    putLista("AGR_DEM_PRO_REN_SIC", lista);
  }

  public ArrayList getAccionesControl() {
    return getLista("AGR_DEM_ACC_CON");
  }

  public void setAccionesControl(List lista) {
    putLista("AGR_DEM_ACC_CON", lista);
  }

  public ArrayList getAmbitoRestringido() {
    return getLista("AGR_DEM_AMB_RES");
  }

  public void setAmbitoRestringido(List lista) {
    putLista("AGR_DEM_AMB_RES", lista);
  }

  public ArrayList getDisponibilidadesEspecificas() {
    return getLista("AGR_DEM_DIS_ESP");
  }

  public void setDisponibilidadesEspecificas(List lista) {
    putLista("AGR_DEM_DIS_ESP", lista);
  }

  public ArrayList getEntidadBolsaCentro() {
    return getLista("AGR_DEM_EBC");
  }

  public void setEntidadBolsaCentro(List lista) {
    putLista("AGR_DEM_EBC", lista);
  }

  public ArrayList getFormacionOcupacional() {
    return getLista("AGR_DEM_FOR_OCU");
  }

  public void setFormacionOcupacional(List lista) {
    putLista("AGR_DEM_FOR_OCU", lista);
  }

  public ArrayList getIdiomas() {
    return getLista("AGR_DEM_IDI");
  }

  public void setIdiomas(List lista) {
    putLista("AGR_DEM_IDI", lista);
  }

  public ArrayList getServiciosRecibidos() {
    return getLista("SERVICIOS_RECIBIDOS");
  }

  public void setServiciosRecibidos(List lista) {
    putLista("SERVICIOS_RECIBIDOS", lista);
  }

  public ArrayList getCarnetsProfesionales() {
    return getLista("AGR_DEM_CAR_PRO");
  }

  public ArrayList getCertificadosProfesionales() {
    return getLista("AGR_DEM_CER_PRO");
  }

  public ArrayList getConocimientosEspecificos() {
    return getLista("AGR_DEM_CON_ESP");
  }

  public ArrayList getConocimientosInformaticos() {
    return getLista("AGR_DEM_CON_INF");
  }

  public ArrayList getDatosBolsaEmpleo() {
    return getLista("AGR_DEM_BOL_EMP");
  }

  public ArrayList getDiscapacidad() {
    return getLista("AGR_DEM_DIS");
  }

  public ArrayList getExperienciaProfesional() {
    return getLista("AGR_DEM_EXP_PRO");
  }

  public ArrayList getFormacionComplementaria() {
    return getLista("AGR_DEM_FOR_COM");
  }

  public ArrayList getPermisosConducir() {
    return getLista("AGR_DEM_PER_CON");
  }

  public ArrayList getRiesgos() {
    return getLista("AGR_DEM_RIE");
  }

  public ArrayList getTitulacion() {
    return getLista("AGR_DEM_TIT");
  }

  /** The last contract, kept as a map under AGR_ULTIMO_CONTRATO. */
  public void setUltimoContrato(InfoContrato contrato) {
    put("AGR_ULTIMO_CONTRATO", contrato);
  }

  /** Values computed elsewhere (e.g. the statistical collective) become fields of the demand. */
  public void setValorsCalculats(HashMap valores) {
    if (valores != null) putAll(valores);
  }

  public boolean isEsAmbPIN() {
    return esSi("CAM_DEM_IND_PIN");
  }

  public void setEsAmbPIN(boolean ambPin) {
    putSiNo("CAM_DEM_IND_PIN", ambPin);
  }

  /** A job seeker: not in collective 10 (other services). */
  public boolean esDemandanteEmpleo() {
    return !UtilesInfo.contieneValor(getColectivosEspeciales(), "10", CAM_COD_COL_ESP);
  }

  /** Holds collective 17 (previous services). */
  public boolean esDemandanteServiciosPrevios() {
    return UtilesInfo.contieneValor(getColectivosEspeciales(), "17", CAM_COD_COL_ESP);
  }

  /** Marked a perceiver (CAM_DEM_IND_PRE "S"), or holds an annotated benefit in force today (CAM_DEM_FEC_INI_PRS..CAM_DEM_FEC_FIN_PRS). */
  public boolean esPerceptorPrestaciones() {
    if (esSi("CAM_DEM_IND_PRE")) return true;
    try {
      return net.util.dem.UtilesDem.esPerceptorPrestaciones((String) get("CAM_DEM_FEC_INI_PRS"), (String) get("CAM_DEM_FEC_FIN_PRS"));
    } catch (DatosException e) {
      return false;
    }
  }

  /** The date falls in the block period CAM_DEM_FEC_PER_INI_BLO..CAM_DEM_FEC_PER_FIN_BLO (open when no end). */
  public boolean estaRenovacionNoPresBloqueada(String fecha) throws DatosException {
    try {
      Fecha inicio = getFecha("CAM_DEM_FEC_PER_INI_BLO");
      if (inicio == null || fecha == null) return false;
      Fecha fin = getFecha("CAM_DEM_FEC_PER_FIN_BLO");
      Fecha dia = new Fecha(fecha);
      return dia.comparaFechas(inicio, false) >= 0 && (fin == null || dia.comparaFechas(fin, false) <= 0);
    } catch (FechaException e) {
      throw new DatosException("ERROR GENERAL DATOS");
    }
  }
}

// Stand-in for the framework's demand rule helpers: checks and small calculations on demand, service and history data; members marked "data tier" need code tables or stored data and are not written yet.
package net.util.dem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoBase;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;

public class UtilesDem {

  // Type of the "sellado intensivo" control action (CAM_DEM_TIP_ACCIO).
  private static final String ACCION_SELLADO_INTENSIVO = "1";

  // ---- state of the demand ----

  /**
   * Own demand (found, or the data of one a screen sends back with its state, and from this
   * community rather than from the national system).
   */
  public static boolean esDemandaInscritaEnCA(InfoDem oInfoDem, InterfaceTV oTV) {
    return oInfoDem != null && (oInfoDem.getExiste() || oInfoDem.get("CAM_DEM_EST_DEM") != null)
        && InfoBase.PROCEDENCIA_CCAA.equals(oInfoDem.getProcedencia());
  }

  /** Whether the municipality (INE code) lies in this community (setting sicas.codigo.comunidad). */
  public static boolean esDemandaInscritaEnCA(String codMunicipio, InterfaceTV oTV) {
    if (codMunicipio == null || codMunicipio.trim().length() == 0) {
      return false;
    }
    String comunidad = oTV.getInfoAmbito(codMunicipio, 3).getCodCCAA();
    return comunidad != null && comunidad.equals(System.getProperty("sicas.codigo.comunidad"));
  }

  /** validaEstadoDemanda with every check on. */
  public static boolean validaEstadoDemanda(InfoError oInfoError, InfoDem oInfoDem, InterfaceTV oTV) {
    return validaEstadoDemanda(oInfoError, oInfoDem, oTV, true, true);
  }

  /**
   * The first failing check adds its error: not own (ERDEM0077), cancelled N (ERDEM0078),
   * historised H (ERDEM0275), transferred T (ERDEM0316), and when validarBaja, situation B
   * (ERDEM0122). validarFlagQ adds no check of its own.
   */
  public static boolean validaEstadoDemanda(InfoError oInfoError, InfoDem oInfoDem, InterfaceTV oTV, boolean validarFlagQ, boolean validarBaja) {
    String estado = (String) oInfoDem.get("CAM_DEM_EST_DEM");
    String error = null;
    if (!esDemandaInscritaEnCA(oInfoDem, oTV)) {
      error = "ERDEM0077";
    } else if ("N".equals(estado)) {
      error = "ERDEM0078";
    } else if ("H".equals(estado)) {
      error = "ERDEM0275";
    } else if ("T".equals(estado)) {
      error = "ERDEM0316";
    } else if (validarBaja && "B".equals(oInfoDem.get("CAM_DEM_COD_SIT_ACT"))) {
      error = "ERDEM0122";
    }
    if (error != null) {
      oInfoError.addError(error);
    }
    return error == null;
  }

  /**
   * The record's state with the messages of the field campoError (all codes when that field has
   * none) appended; a record without messages keeps its state (callers start from "" or null and
   * commit a record whose state stays empty).
   */
  public static String actualizaEstadoRegistro(String sEstadoActReg, InfoError oInfoError, String campoError) {
    if (oInfoError.isEmpty()) return sEstadoActReg;
    List mensajes = (List) oInfoError.get(campoError);
    String texto = mensajes != null ? String.join(", ", mensajes) : parsejaErrorComunicacions(oInfoError);
    return (sEstadoActReg == null || sEstadoActReg.length() == 0) ? texto : sEstadoActReg + ", " + texto;
  }

  /** The error codes of the map, comma separated. */
  public static String parsejaErrorComunicacions(InfoError infoError) {
    StringBuffer texto = new StringBuffer();
    for (Iterator it = infoError.getCodigosErrores().iterator(); it.hasNext();) {
      texto.append(texto.length() > 0 ? ", " : "").append(it.next());
    }
    return texto.toString();
  }

  public InfoDem getInfoDemInexistente() {
    InfoDem oInfoDem = new InfoDem();
    oInfoDem.setExiste(false);
    return oInfoDem;
  }

  /** Whether two document identifiers differ (case and surrounding blanks ignored). */
  public static boolean cambioIdentificador(String id, String idNuevo) {
    return id == null || idNuevo == null || !id.trim().equalsIgnoreCase(idNuevo.trim());
  }

  /** Benefits are received today when fechaIniPres is on or before today and fechaFinPres is empty or on or after today. */
  public static boolean esPerceptorPrestaciones(String fechaIniPres, String fechaFinPres) throws DatosException {
    try {
      Fecha hoy = new Fecha();
      Fecha inicio = new Fecha(fechaIniPres);
      Fecha fin = new Fecha(fechaFinPres);
      return !inicio.esNulo() && inicio.isMenorIgualQue(hoy) && (fin.esNulo() || fin.isMayorIgualQue(hoy));
    } catch (FechaException e) {
      throw new DatosException("ERROR GENERAL DATOS");
    }
  }

  // ---- renewals and control actions ----

  public static HashMap comprobarAccionSelladoIntensivo(ArrayList aAccionesControl, String fecha) {
    return comprobarAccionSelladoIntensivo(aAccionesControl, fecha, false);
  }

  public static HashMap comprobarAccionSelladoIntensivo(InterfaceTV oTV, ArrayList aAccionesControl, String fecha) {
    return comprobarAccionSelladoIntensivo(aAccionesControl, fecha, false);
  }

  public static HashMap comprobarAccionSelladoIntensivo(InterfaceTV oTV, ArrayList aAccionesControl, String fecha, boolean conFinPrevisto) {
    return comprobarAccionSelladoIntensivo(aAccionesControl, fecha, conFinPrevisto);
  }

  /**
   * The first "sellado intensivo" control action (type 1, not deleted) in force on fecha: started
   * on or before it and not really ended before it; with conFinPrevisto its planned end must not
   * be before it either. A null fecha takes any such action. Null when there is none.
   */
  public static HashMap comprobarAccionSelladoIntensivo(ArrayList aAccionesControl, String fecha, boolean conFinPrevisto) {
    if (aAccionesControl == null) {
      return null;
    }
    try {
      Fecha dia = new Fecha(fecha);
      for (int i = 0; i < aAccionesControl.size(); i++) {
        HashMap accion = (HashMap) aAccionesControl.get(i);
        if (!ACCION_SELLADO_INTENSIVO.equals(accion.get("CAM_DEM_TIP_ACCIO")) || UtilesInfo.BORRADO.equals(accion.get("CAM_ESTADO"))) {
          continue;
        }
        if (dia.esNulo()) {
          return accion;
        }
        Fecha inicio = new Fecha((String) accion.get("CAM_DEM_FEC_INI_ACC"));
        Fecha finReal = new Fecha((String) accion.get("CAM_DEM_FEC_FIN_REA_ACC"));
        Fecha finPrevisto = new Fecha((String) accion.get("CAM_DEM_FEC_FIN_PREV_ACC"));
        if ((inicio.esNulo() || inicio.isMenorIgualQue(dia))
            && (finReal.esNulo() || finReal.isMayorIgualQue(dia))
            && (!conFinPrevisto || finPrevisto.esNulo() || finPrevisto.isMayorIgualQue(dia))) {
          return accion;
        }
      }
      return null;
    } catch (FechaException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /** The renewal calculation under sellado intensivo starts on the later of the two dates. */
  public static String fechaCalculoSelladoIntensivo(String fechaInicioCalculo, String fechaInicioAccion) {
    try {
      Fecha calculo = new Fecha(fechaInicioCalculo);
      Fecha accion = new Fecha(fechaInicioAccion);
      if (calculo.esNulo()) {
        return fechaInicioAccion;
      }
      return (!accion.esNulo() && accion.comparaFechas(calculo, false) > 0) ? fechaInicioAccion : fechaInicioCalculo;
    } catch (FechaException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  /**
   * Drops the planned renewal dates (CAM_DEM_FEC_PRO_REN_SIC) between desde and hasta (null: no
   * bound): stored rows are kept marked deleted (CAM_ESTADO "2"), rows not yet stored (state "3")
   * are left out. Returns the new list.
   */
  public static ArrayList eliminarFechasProximaRenovacion(ArrayList aFechasProxReno, String desde, String hasta) {
    ArrayList resultado = new ArrayList();
    if (aFechasProxReno == null) {
      return resultado;
    }
    try {
      Fecha fDesde = new Fecha(desde);
      Fecha fHasta = new Fecha(hasta);
      for (int i = 0; i < aFechasProxReno.size(); i++) {
        HashMap fila = (HashMap) aFechasProxReno.get(i);
        Fecha fecha = new Fecha((String) fila.get("CAM_DEM_FEC_PRO_REN_SIC"));
        boolean enRango = fecha.esNulo()
            || ((fDesde.esNulo() || fecha.isMayorIgualQue(fDesde)) && (fHasta.esNulo() || fecha.isMenorIgualQue(fHasta)));
        if (!enRango || UtilesInfo.BORRADO.equals(fila.get("CAM_ESTADO"))) {
          resultado.add(fila);
        } else if (!UtilesInfo.INSERTADO.equals(fila.get("CAM_ESTADO"))) {
          HashMap borrada = new HashMap(fila);
          borrada.put("CAM_ESTADO", UtilesInfo.BORRADO);
          resultado.add(borrada);
        }
      }
      return resultado;
    } catch (FechaException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  // ---- histories ----

  /** Index in alRemoto of the first row that every comparator in ident finds equal to historial, or -1. */
  public static int buscarRegistro(List alRemoto, Map historial, List ident) {
    for (int i = 0; i < alRemoto.size(); i++) {
      boolean igual = true;
      for (int j = 0; j < ident.size() && igual; j++) {
        igual = ((Comparator) ident.get(j)).compare(historial, alRemoto.get(i)) == 0;
      }
      if (igual) {
        return i;
      }
    }
    return -1;
  }

  /** Whether every row of a history of the given type carries its registration date. */
  public static boolean esHistorialConFechaReg(String tipoHistorial, ArrayList historial) {
    String campo = (String) CAMPO_FECHA_REGISTRO.get(tipoHistorial);
    if (campo == null || historial == null || historial.isEmpty()) {
      return false;
    }
    for (int i = 0; i < historial.size(); i++) {
      Object valor = ((Map) historial.get(i)).get(campo);
      if (valor == null || valor.toString().trim().length() == 0) {
        return false;
      }
    }
    return true;
  }

  private static final Map CAMPO_FECHA_REGISTRO = new HashMap();
  static {
    CAMPO_FECHA_REGISTRO.put("01", "CAM_DEM_HIS_SIT_ADM_FEC_INI_REG");
    CAMPO_FECHA_REGISTRO.put("02", "CAM_DEM_HIS_REN_FEC_INI_REG");
    CAMPO_FECHA_REGISTRO.put("03", "CAM_DEM_HIS_SIT_LAB_FEC_INI_REG");
    CAMPO_FECHA_REGISTRO.put("04", "CAM_DEM_HIS_PER_ERE_FEC_INI_REG");
    CAMPO_FECHA_REGISTRO.put("05", "CAM_DEM_HIS_TRA_FEC_INI_REG");
    CAMPO_FECHA_REGISTRO.put("07", "CAM_DEM_HIS_SAD_FEC_REG");
    CAMPO_FECHA_REGISTRO.put("08", "CAM_DEM_HIS_COL_ESP_FEC_REG_SPE");
  }

  /**
   * Whether the child table is at its limit: true once it holds max rows (the callers pass the
   * allowed count plus one).
   */
  public static boolean validaMaximoOcurrencias(List taula, int max) {
    return taula != null && taula.size() >= max;
  }

  /**
   * Whether the row of the restricted search area takes in the reference row (a community):
   * level by level (country, community, province, island, supramunicipal entity, municipality,
   * locality, postal code) an empty level of filaAmbRes takes in everything below it (1), equal
   * rows give 0, and anything else -1. nuevo picks the ..._NUE fields.
   */
  public int validaFilaAmbitoRestringidoIncluido(HashMap filaAmbRes, HashMap filaCAIns, boolean nuevo) {
    for (int i = 0; i < NIVELES_AMBITO.length; i++) {
      String campo = nuevo ? NIVELES_AMBITO[i] + "_NUE" : NIVELES_AMBITO[i];
      Object ambito = vacioANulo(filaAmbRes.get(campo));
      Object referencia = vacioANulo(filaCAIns.get(campo));
      if (ambito == null) {
        return referencia == null ? 0 : 1;
      }
      if (referencia == null || !ambito.toString().trim().equals(referencia.toString().trim())) {
        return -1;
      }
    }
    return 0;
  }

  private static final String[] NIVELES_AMBITO = {"CAM_DEM_PAI_ABR", "CAM_DEM_COM_ABR", "CAM_DEM_PRO_ABR",
      "CAM_DEM_ISL_ABR", "CAM_DEM_ENT_SUP_ABR", "CAM_DEM_MUN_ABR", "CAM_DEM_LOC_ABR", "CAM_DEM_CPS_ABR"};

  private static Object vacioANulo(Object valor) {
    return (valor == null || valor.toString().trim().length() == 0) ? null : valor;
  }

  // ---- services ----

  /** A service suspends the demand automatically when the code tables give it a cause (SERVICIO-CAUSITDE). */
  public static boolean esServicioSuspAuto(String codSer, InterfaceSesionUsuario m_isu) {
    return m_isu.getElemento("SERVICIO-CAUSITDE", codSer, null) != null;
  }

  /** Whether causa is the automatic-suspension cause the code tables give the service. */
  public static boolean esCausa_ServicioSuspAuto(String codSer, String causa, InterfaceTV oTV) {
    return causa != null && causa.equals(oTV.getElemento("SERVICIO-CAUSITDE", codSer, null));
  }

  /** Whether the cause renews the demand when the suspension ends (CAUSITDE-RECDEFSU "S" or "N"). */
  public boolean esRenovacionFinSuspension(InterfaceTV oTV, String causa) {
    String valor = oTV.getElemento("CAUSITDE-RECDEFSU", causa, null);
    return "S".equals(valor) || "N".equals(valor);
  }

  /** The suspension by a service ends on the service's real end date, else on its planned end. */
  public static String calculoFechaFinSuspension_Servicio(InterfaceSesionUsuario isu, String codiServei, String causa, String sDataFiPre, String sDataFi) {
    return (sDataFi != null && sDataFi.trim().length() > 0) ? sDataFi : sDataFiPre;
  }

  /** Whether some activity (CAM_DEM_IND_ACT_SER "S") of the list hangs on the itinerary's action (CAM_DEM_IDE_NUM_CUR). */
  public static boolean esItinerariConActivitats(InfoSerRec itinerari, ArrayList serveis) {
    return !activitatsDe(serveis, (String) itinerari.get("CAM_DEM_IDE_NUM_CUR")).isEmpty();
  }

  // The activities of the list related to the given action code.
  private static List activitatsDe(List serveis, String codiAccio) {
    List activitats = new ArrayList();
    for (int i = 0; codiAccio != null && serveis != null && i < serveis.size(); i++) {
      Map servei = (Map) serveis.get(i);
      if ("S".equals(servei.get("CAM_DEM_IND_ACT_SER")) && codiAccio.equals(servei.get("CAM_DEM_COD_ACC_REL_SER"))) {
        activitats.add(servei);
      }
    }
    return activitats;
  }

  /**
   * An itinerary (CAM_DEM_IND_ITI_SER "S") cannot be an activity too (ERDEM0546), only exists in
   * phases 1 and 2 (ERDEM0540) and needs its action code (ERDEM0538). Errors go on infoSerRec.
   */
  public static boolean validaDadesServeiItinerari(InfoSerRec infoSerRec, String faseSer) {
    if (!"S".equals(infoSerRec.get("CAM_DEM_IND_ITI_SER"))) {
      return true;
    }
    String error = null;
    if ("S".equals(infoSerRec.get("CAM_DEM_IND_ACT_SER"))) {
      error = "ERDEM0546";
    } else if (faseSer != null && !faseSer.equals("1") && !faseSer.equals("2")) {
      error = "ERDEM0540";
    } else if (infoSerRec.get("CAM_DEM_IDE_NUM_CUR") == null) {
      error = "ERDEM0538";
    }
    if (error != null) {
      infoSerRec.addError(error);
    }
    return error == null;
  }

  /**
   * A service that is not an activity cannot name a related action nor be a duplicate
   * (ERDEM0545). An activity cannot be an itinerary (ERDEM0546), needs the related action
   * (ERDEM0539) of an itinerary in aServicios (ERDEM0541), whose id it takes, and as a duplicate
   * needs no other activity of the same service on that action (ERDEM0542). Errors go on infoSerRec.
   */
  public static boolean validaDadesServeiActivitat(InfoSerRec infoSerRec, ArrayList aServicios, String faseSer) {
    String indActivitat = (String) infoSerRec.get("CAM_DEM_IND_ACT_SER");
    String codiAccioRel = (String) infoSerRec.get("CAM_DEM_COD_ACC_REL_SER");
    boolean duplicitat = "S".equals(infoSerRec.get("CAM_DEM_IND_DUP_SER"));
    int errores = infoSerRec.getErrores().size();
    if (indActivitat == null || indActivitat.equals("N")) {
      if (codiAccioRel != null || duplicitat) {
        infoSerRec.addError("ERDEM0545");
      }
      infoSerRec.put("CAM_DEM_SRV_ID_ITI_REL_ACT", null);
    } else if (indActivitat.equals("S")) {
      if ("S".equals(infoSerRec.get("CAM_DEM_IND_ITI_SER"))) {
        infoSerRec.addError("ERDEM0546");
        return false;
      }
      if (codiAccioRel == null) {
        infoSerRec.addError("ERDEM0539");
      }
      Map itinerari = null;
      for (int i = 0; codiAccioRel != null && aServicios != null && i < aServicios.size() && itinerari == null; i++) {
        Map servei = (Map) aServicios.get(i);
        if ("S".equals(servei.get("CAM_DEM_IND_ITI_SER")) && codiAccioRel.equals(servei.get("CAM_DEM_IDE_NUM_CUR"))) {
          itinerari = servei;
        }
      }
      if (itinerari == null) {
        infoSerRec.addError("ERDEM0541");
      } else {
        infoSerRec.put("CAM_DEM_SRV_ID_ITI_REL_ACT", String.valueOf(itinerari.get("CAM_DEM_IDE_SER")));
      }
      if (duplicitat) {
        List activitats = activitatsDe(aServicios, codiAccioRel);
        for (int i = 0; i < activitats.size(); i++) {
          Map altra = (Map) activitats.get(i);
          if (altra != infoSerRec && !String.valueOf(altra.get("CAM_DEM_IDE_SER")).equals(String.valueOf(infoSerRec.get("CAM_DEM_IDE_SER")))
              && String.valueOf(altra.get("CAM_DEM_COD_SER")).equals(String.valueOf(infoSerRec.get("CAM_DEM_COD_SER")))) {
            infoSerRec.addError("ERDEM0542");
            break;
          }
        }
      }
    }
    return infoSerRec.getErrores().size() == errores;
  }

  /** Keeps numero demands of the list, chosen at random; the others are removed from it. */
  public void borradoAleatorio(List demandas, Integer numero) {
    Collections.shuffle(demandas);
    while (demandas.size() > numero.intValue()) {
      demandas.remove(demandas.size() - 1);
    }
  }

  // ---- reports ----

  /** DATOS: one row per person (person, demand and entity fields); PARAMETROS: the date and the entity. */
  public static HashMap generarDatosSitAdm(List aListaInfoPfs, List aListaInfoDem, String fecha, HashMap entidad) {
    ArrayList datos = new ArrayList();
    for (int i = 0; i < aListaInfoPfs.size(); i++) {
      datos.add(DatosInforme.fila(entidad, (Map) aListaInfoPfs.get(i), (Map) aListaInfoDem.get(i)));
    }
    return DatosInforme.resultado(datos, DatosInforme.parametros(fecha, entidad));
  }

  // ---- data tier: these need code tables or stored data and are written with the data tier ----

  /** Whether the benefit ended by its payment in a single sum (capitalisation): the cause is in code table CAUBAJPRS-CAPITA. */
  public boolean bajaCapitalizacion(String causaBaja) {
    return causaBajaEnTabla("CAUBAJPRS-CAPITA", causaBaja);
  }

  /** Whether the benefit ended by a placement (a job taken): the cause is in code table CAUBAJPRS-COLOCA. */
  public boolean bajaColocacion(String causaBaja) {
    return causaBajaEnTabla("CAUBAJPRS-COLOCA", causaBaja);
  }

  /** Whether the benefit ended for its export to another EU state: the cause is in code table CAUBAJPRS-EXPUE. */
  public boolean bajaExportacionPrestacionUE(String causaBaja) {
    return causaBajaEnTabla("CAUBAJPRS-EXPUE", causaBaja);
  }

  /** Whether the benefit ended by a sanction: the cause is in code table CAUBAJPRS-SANCIO. */
  public boolean bajaSancion(String causaBaja) {
    return causaBajaEnTabla("CAUBAJPRS-SANCIO", causaBaja);
  }

  private static boolean causaBajaEnTabla(String tabla, String causaBaja) {
    if (causaBaja == null) return false;
    try (java.sql.Connection con = local.util.FactoriaConexiones.getConnection(true);
         java.sql.PreparedStatement ps = con.prepareStatement("SELECT 1 FROM TV_ELEMENTO WHERE TABLA = ? AND COD = ?")) {
      ps.setString(1, tabla);
      ps.setString(2, causaBaja);
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        return rs.next();
      }
    } catch (java.sql.SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * End date of the suspension the demand goes into (sitNueva "S"; any other gives null): the end of
   * the service that causes it when given, else the end of the benefit, else the date the cause
   * takes effect; a demand already suspended (sitDem "S") keeps its earlier end when that is later.
   */
  public static String calculoFechaSuspension(InterfaceSesionUsuario oSesionUsuario, String sitDem, String causaSitDem, String fechaFinSusAnt, String sitNueva, String causaNueva, String fechaReaCausa, String fechaFinPrestacion, String fechaFinServicio) {
    if (!"S".equals(sitNueva)) return null;
    String fin = vacioANulo(fechaFinServicio) != null ? fechaFinServicio : vacioANulo(fechaFinPrestacion) != null ? fechaFinPrestacion : fechaReaCausa;
    try {
      if ("S".equals(sitDem) && vacioANulo(fechaFinSusAnt) != null
          && (vacioANulo(fin) == null || new Fecha(fechaFinSusAnt).comparaFechas(new Fecha(fin), false) > 0)) {
        fin = fechaFinSusAnt;
      }
      return vacioANulo(fin) == null ? null : new Fecha(fin).fechaAString();
    } catch (FechaException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public HashMap completarAmbitoBusquedaAutomaticamente(InfoDem infoDem, InterfaceTV oTV, InfoPfs infoPfs, InfoPfs infoPfsAnt, String sIdUagIns) {
    // The restricted search area follows the residence: when the residence municipality changes,
    // the rows of the old municipality become the new one (new rows, state 3) with the demand's
    // area kept; nothing (an empty map) when it does not change or no row names it.
    HashMap res = new HashMap();
    Object ant = infoPfsAnt == null ? null : infoPfsAnt.get("CAM_PFS_MUN_RES");
    Object nue = infoPfs == null ? null : infoPfs.get("CAM_PFS_MUN_RES");
    if (ant == null || nue == null || ant.equals(nue)) return res;
    java.util.ArrayList filas = new java.util.ArrayList();
    for (Object o : infoDem.getAmbitoRestringido()) {
      java.util.Map fila = (java.util.Map) o;
      if (!ant.equals(fila.get("CAM_DEM_MUN_AMB_TER"))) continue;
      java.util.HashMap nueva = new java.util.HashMap(fila);
      nueva.put("CAM_DEM_MUN_AMB_TER", nue);
      nueva.put("CAM_ESTADO", UtilesInfo.INSERTADO);
      filas.add(nueva);
    }
    if (filas.isEmpty()) return res;
    res.put("AGR_DEM_AMB_RES", filas);
    res.put("CAM_DEM_AMB_BUS_EMP", infoDem.get("CAM_DEM_AMB_BUS_EMP"));
    return res;
  }

  /**
   * Completes a demand read from the national system: one it holds without a state of this
   * community's is in another community ("O").
   */
  public static void completarDatosRemoto(InfoDem oInfoDemDatos) throws DatosException {
    if (oInfoDemDatos.getExiste() && oInfoDemDatos.get("CAM_DEM_EST_DEM") == null) oInfoDemDatos.put("CAM_DEM_EST_DEM", "O");
  }

  /**
   * Special disability: a disability in force (not deleted, no end date CAM_DEM_FEC_FIN_DIS or one
   * not passed) together with mobility difficulty (CAM_DEM_DIF_MOV "S") while not employed
   * (CAM_DEM_COD_SIT_LAB_ACT other than "01"). Sets the indicator CAM_DEM_IND_DIS_ESP ("S"/"N").
   */
  public boolean discapacidadEspecial(InfoDem oInfoDem) {
    boolean vigente = false;
    Fecha hoy = new Fecha();
    for (Object o : net.obj.UtilesInfo.obtenerItemsNoBorrados(oInfoDem.getDiscapacidad())) {
      String fin = (String) ((Map) o).get("CAM_DEM_FEC_FIN_DIS");
      try {
        if (fin == null || fin.equals("") || new Fecha(fin).comparaFechas(hoy, false) >= 0) vigente = true;
      } catch (FechaException e) {
        vigente = true;
      }
    }
    boolean especial = vigente && "S".equals(oInfoDem.get("CAM_DEM_DIF_MOV")) && !"01".equals(oInfoDem.get("CAM_DEM_COD_SIT_LAB_ACT"));
    oInfoDem.put("CAM_DEM_IND_DIS_ESP", especial ? "S" : "N");
    return especial;
  }

  public static boolean esDemandaConDiscapacidadEspecial(InfoDem oInfoDem) throws DatosException {
    return new UtilesDem().discapacidadEspecial(oInfoDem);
  }

  /** Whether the service is occupational training or a workshop school: it is in code table SERVICIO-FORMACIO. */
  public boolean esServicioFormacion(String codSer) {
    return causaBajaEnTabla("SERVICIO-FORMACIO", codSer);
  }

  public static String invierteCausaIntermediacion(String causa) {
    // A suspension cause of intermediation (100..699) goes in pairs of hundreds, with (1xx, 3xx,
    // 5xx) and without (2xx, 4xx, 6xx) intermediation: each one becomes the other of its pair.
    int c = Integer.parseInt(causa.trim());
    if (c < 100 || c >= 700) return causa;
    return String.format("%03d", (c / 100) % 2 == 1 ? c + 100 : c - 100);
  }

  /**
   * The other cause of the pair with and without intermediation, the pairs set by parameter
   * DMD_INV_CAU_SIT (the distance n between them): a cause c with c / n odd gives c + n, with c / n
   * even c - n (n 100: 1xx <-> 2xx, 3xx <-> 4xx). The cause itself when the parameter is missing or
   * the other is not in code table CAUSITDE.
   */
  public static String invierteCausa_Parametrizada(String causa, InterfaceSesionUsuario oSesionUsuario) {
    if (causa == null) return null;
    String param = oSesionUsuario.getValor("DMD_INV_CAU_SIT");
    if (vacioANulo(param) == null) return causa;
    int n = Integer.parseInt(param.trim());
    int c = Integer.parseInt(causa.trim());
    if (n <= 0) return causa;
    int otra = (c / n) % 2 == 1 ? c + n : c - n;
    String codigo = String.format("%0" + causa.trim().length() + "d", otra);
    return oSesionUsuario.getElemento("CAUSITDE", codigo, null) == null ? causa : codigo;
  }

  /**
   * The community of the office (UAG) a demand belongs to: that of this community's managing entity
   * with the UAG (SEG_ENTIDAD), else that of the UAG's province (its first two digits, code table
   * PROVINCIA, whose PADRE is the community); null when neither gives one.
   */
  public static String obtenerComunidadDemanda(InterfaceSesionUsuario oSesionUsuario, String codUag) {
    if (vacioANulo(codUag) == null) return null;
    try (java.sql.Connection con = local.util.FactoriaConexiones.getConnection(true);
         java.sql.PreparedStatement ps = con.prepareStatement("SELECT CAM_SEG_ETG_CCAA_COD FROM SEG_ENTIDAD WHERE CAM_SEG_ETG_UAG = ? AND CAM_SEG_ETG_CCAA_COD IS NOT NULL")) {
      ps.setString(1, codUag.trim());
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        if (rs.next()) return rs.getString(1);
      }
    } catch (java.sql.SQLException e) {
      throw new IllegalStateException(e);
    }
    String uag = codUag.trim();
    return uag.length() < 2 ? null : oSesionUsuario.getCodPadreElemento("PROVINCIA", uag.substring(0, 2), null);
  }

  /**
   * The free text of an activity (CAM_DEM_IND_ACT_SER "S"), its descriptive text CAM_DEM_TEX_DES_SER,
   * is kept without surrounding blanks, and none when blank; other services are left as they are.
   */
  public InfoSerRec tratamientoTextoLibreActiva(InfoSerRec infoSerRec) {
    if ("S".equals(infoSerRec.get("CAM_DEM_IND_ACT_SER")) && infoSerRec.get("CAM_DEM_TEX_DES_SER") instanceof String) {
      infoSerRec.put("CAM_DEM_TEX_DES_SER", vacioANulo(((String) infoSerRec.get("CAM_DEM_TEX_DES_SER")).trim()));
    }
    return infoSerRec;
  }

  /**
   * Functional-diversity indicator (CAM_DEM_IND_DIV) against the disabilities not deleted
   * (AGR_DEM_DIS): 0 consistent or not given, 1 "S" without disability, 3 "N" with disability,
   * 2 any other value.
   */
  public static int validaDiversitatVSDiscapacitat(InfoDem oInfoDemPantalla, InterfaceSesionUsuario m_isu, InterfaceInfoProceso m_iip) {
    String indicador = (String) oInfoDemPantalla.get("CAM_DEM_IND_DIV");
    if (indicador == null || indicador.trim().length() == 0) return 0;
    boolean conDiscapacidad = !net.obj.UtilesInfo.obtenerItemsNoBorrados(oInfoDemPantalla.getDiscapacidad()).isEmpty();
    if ("S".equals(indicador)) return conDiscapacidad ? 0 : 1;
    if ("N".equals(indicador)) return conDiscapacidad ? 3 : 0;
    return 2;
  }

  /**
   * The service's training data agree: a specialty given belongs to the professional family given
   * (code table ESPECIALIDAD, parent = family) and that family to the knowledge area given (table
   * FAMILIA_PROFESIONAL, parent = area). Nothing given, or only some, checks what is given.
   */
  public static boolean validaEspeFamAreaServ(InterfaceInfoProceso m_iip, String especialidad, String area, String familia, String codSer) {
    InterfaceTV tv = m_iip.getInterfaceTV();
    if (!vacio(especialidad) && !vacio(familia) && !familia.equals(tv.getCodPadreElemento("ESPECIALIDAD", especialidad, null))) return false;
    if (!vacio(familia) && !vacio(area) && !area.equals(tv.getCodPadreElemento("FAMILIA_PROFESIONAL", familia, null))) return false;
    return true;
  }

  private static boolean vacio(String s) {
    return s == null || s.trim().length() == 0;
  }

  /** The inscription date is given, a date, and not in the future (ERDEM0025). */
  public static boolean validaFechaInscripcion(InfoProceso infoProceso, String fechaInscripcion) {
    try {
      if (fechaInscripcion != null && !new Fecha(fechaInscripcion).isMayorQue(new Fecha())) return true;
    } catch (FechaException e) {
      // not a date
    }
    infoProceso.getMapaMsgErrores().addError("CAM_DEM_FEC_INS", "ERDEM0025");
    return false;
  }

  /** The planned renewal of the work authorisation, when given with its expiry, is a date not after it (ERDEM0026). */
  public static boolean validaFechaRenoAutAdm(InfoProceso infoProceso, InfoPfs _infoPfs, String sFechaCadAut, String sFechaPrevRenoAut, String fechaSistema) {
    if (sFechaCadAut == null || sFechaPrevRenoAut == null || sFechaCadAut.trim().length() == 0 || sFechaPrevRenoAut.trim().length() == 0) return true;
    try {
      if (!new Fecha(sFechaPrevRenoAut).isMayorQue(new Fecha(sFechaCadAut))) return true;
    } catch (FechaException e) {
      // not a date
    }
    infoProceso.getMapaMsgErrores().addError("CAM_PFS_FEC_PRE_REN_AUT_ADM", "ERDEM0026");
    return false;
  }

  /** A person under the working age (16) cannot be inscribed (ERPFS0011 on the birth date). */
  public static boolean validaMenorEdad(InfoProceso infoProceso, String sFechaNacimiento) {
    try {
      Fecha nacimiento = new Fecha(sFechaNacimiento);
      java.util.Calendar limite = java.util.Calendar.getInstance();
      limite.add(java.util.Calendar.YEAR, -16);
      if (nacimiento.isMayorQue(new Fecha(new java.text.SimpleDateFormat(Fecha.FORMATO_CORTO).format(limite.getTime())))) {
        infoProceso.getMapaMsgErrores().addError("CAM_PFS_FEC_NAC", "ERPFS0011");
        return false;
      }
      return true;
    } catch (FechaException e) {
      return true;
    }
  }

  /** The academic level, when given, is one of table NIVACADE (ERDEM0027 on the field). */
  public static boolean validaNivelFormativoPfs(InterfaceInfoProceso m_iip, String campo, String sNivelAcademicoPfs, String sNivelAnterior) {
    if (sNivelAcademicoPfs == null || sNivelAcademicoPfs.trim().length() == 0 || m_iip.getInterfaceTV().getElemento("NIVACADE", sNivelAcademicoPfs, "") != null) return true;
    m_iip.getMapaMsgErrores().addError(campo, "ERDEM0027");
    return false;
  }
}

package net.zalritra.reglas.dem;
import java.util.HashMap;
import java.util.Map;

import local.crypto.Darde;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoDem;
import net.obj.InfoPfs;

import org.apache.log4j.Logger;

/**
 * Helpers for the DEM rules: darde input and fingerprint, an identity text for logs, generic error
 * wrapping, and detection of address and birth date changes.
 */
public class UtilesServidorDem {

  // Instancia de Log para pintar trazas.
  static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

  /**
   * Builds the input string for the given darde model from the person and demand data, and returns
   * what getDarde makes of it. It returns null when modeloDarde is null or when any step throws.
   * Model names are matched ignoring case.
   */
  public String calcularHuellaDarde(InfoPfs oInfoPfs, InfoDem oInfoDem, String modeloDarde) {

    String datosEntrada = null;
    String huellaDarde = null;

    // Every step, including date parsing and getDarde, runs inside this try, so failures are
    // logged and the method returns null instead of throwing.
    try {

      // Si el modeloDarde es nulo devolvemos nulo.
      if (modeloDarde == null)
        return null;

      // Each model builds its own input layout; the two renewal models share one.
      if (modeloDarde.equalsIgnoreCase("demanda/dardeInscripcion")) {

        // Primero calculamos la hora de inscripción a partir de la fecha.
        Fecha oFechaInscripcion = new Fecha((String) oInfoDem.get("CAM_DEM_FEC_INS"));
        // This writes CAM_DEM_HOR_INS back into the caller's InfoDem. It must come before the
        // concatenation, which reads that key from the same map.
        oInfoDem.put("CAM_DEM_HOR_INS", oFechaInscripcion.getSoloHora());

        // Recuperamos la fecha prevista de la próxima renovación.
        String fechaPrevistaProximaRenovacion = null;
        // With no renewal entries the date stays null, and string concatenation then writes the
        // text "null" into the input. Any missing field cast below behaves the same way.
        if (oInfoDem.getProximaRenovacion().size() > 0) {
          fechaPrevistaProximaRenovacion = (String) ((HashMap) oInfoDem.getProximaRenovacion().get(0)).get("CAM_DEM_FEC_PRO_REN_SIC");
        }

        // Si es inscripción los datos de entrada serán:
        datosEntrada =
          (String) oInfoPfs.get("CAM_PFS_TIP_DOC") + (String) oInfoPfs.get("CAM_PFS_NUM_DOC") + (String) oInfoPfs.get("CAM_PFS_LET_DOC") + (String) oInfoDem.get("CAM_DEM_UAG_INS") + (String) oInfoDem.get("CAM_DEM_FEC_INS") + (String) oInfoDem.get("CAM_DEM_HOR_INS") + fechaPrevistaProximaRenovacion +
          (String) oInfoDem.get("CAM_DEM_CAU_SIT_ACT");

      } else if (modeloDarde.equalsIgnoreCase("demanda/dardeRenovacion") || modeloDarde.equalsIgnoreCase("demanda/dardeRenovacionReass")) {

        // Tomamos la primera fecha prevista de renovación del objeto InfoDem, si la hay;
        // si no, se usa la fecha actual.
        Fecha fechaPrevistaProximaRenovacion = new Fecha();
        // Only the first entry of the list is used, and the hour is zeroed only when the date
        // comes from that list.
        if (oInfoDem.getProximaRenovacion().size() > 0) {
          fechaPrevistaProximaRenovacion =
            new Fecha((String) ((HashMap) oInfoDem.getProximaRenovacion().get(0)).get("CAM_DEM_FEC_PRO_REN_SIC"));
          // Ponemos a cero la hora porque la hora de la fecha prevista
          // no se tendrá en cuenta para el cálculo del darde.
          fechaPrevistaProximaRenovacion.ponerHoraMinuto(0, 0);
        }

        // Recuperamos la fecha real de la renovación.
        Fecha fechaRealRenovacion = new Fecha((String) oInfoDem.get("CAM_DEM_FEC_REA_REN"));

        // Incluimos en la fecha de renovación la hora del darde informada en InfoDem.
        String horaDarde = (String) oInfoDem.get("CAM_DEM_HOR_DAR");
        // CAM_DEM_HOR_DAR is read as HHMM. The first two characters are the hour and the rest are
        // the minutes, so "0930" gives 9 and 30. A null, shorter or non-numeric value throws here,
        // and the catch below turns that into a null result.
        fechaRealRenovacion.ponerHoraMinuto(Integer.parseInt(horaDarde.substring(0, 2)), Integer.parseInt(horaDarde.substring(2)));

        // Si es una renovación los datos de entrada serán:
        datosEntrada =
          (String) oInfoPfs.get("CAM_PFS_TIP_DOC") + (String) oInfoPfs.get("CAM_PFS_NUM_DOC") + (String) oInfoPfs.get("CAM_PFS_LET_DOC") + (String) oInfoDem.get("CAM_DEM_UAG_REN")
          + fechaRealRenovacion.fechaAString() + horaDarde +
          // Si hay anteriores se tendrá en cuenta la primera de la lista.
          fechaPrevistaProximaRenovacion.fechaAString() + (String) oInfoDem.get("CAM_DEM_ACC_REN");

      } else if (modeloDarde.equalsIgnoreCase("demanda/dardeSuspension")) {

        // Primero calculamos la hora de inscripción a partir de la fecha de inscripción.
        Fecha oFechaInscripcion = new Fecha((String) oInfoDem.get("CAM_DEM_FEC_INS"));
        // As in the inscription branch, CAM_DEM_HOR_INS is overwritten in the caller's map before
        // it is read back into the input.
        oInfoDem.put("CAM_DEM_HOR_INS", oFechaInscripcion.getSoloHora());

        // Fecha inicio situación administrativa. La llevamos a cero para el cálculo.
        Fecha oFechaSituacionAdministrativa = new Fecha((String) oInfoDem.get("CAM_DEM_FEC_INI_SAD"));
        // Zeroing hour and minute keeps only the day of CAM_DEM_FEC_INI_SAD in the input, so two
        // starts on the same day give the same text.
        oFechaSituacionAdministrativa.ponerHoraMinuto(0, 0);

        // Si es suspensión los datos de entrada serán:
        datosEntrada =
          (String) oInfoPfs.get("CAM_PFS_TIP_DOC") + (String) oInfoPfs.get("CAM_PFS_NUM_DOC") + (String) oInfoPfs.get("CAM_PFS_LET_DOC") + (String) oInfoDem.get("CAM_DEM_UAG_CAP_SIT") + oFechaSituacionAdministrativa.fechaAString() + (String) oInfoDem.get("CAM_DEM_HOR_INS") + (String) oInfoDem.get("CAM_DEM_FEC_FIN_SUS") + (String) oInfoDem.get("CAM_DEM_CAU_SIT_ACT");
      }

      // The guard avoids building the log text when debug is off.
      if (myLog.isDebugEnabled())
        myLog.debug("Darde datos entrada: " + datosEntrada);

      // Pasamos los datos concatenados al algoritmo de la huella.
      Darde oAlgoritmoHuella = new Darde();
      if (myLog.isDebugEnabled())
        myLog.debug("Darde inicializado");

      // The concatenated string is passed as it is, so the field order and formatting of each
      // branch are part of what getDarde receives. Reordering fields or changing a date format
      // changes that input.
      huellaDarde = oAlgoritmoHuella.getDarde(datosEntrada);
      if (myLog.isDebugEnabled())
        myLog.debug("Darde huella: " + huellaDarde);

    } catch (Exception e) {
      // The log carries both maps in full together with the exception. After this, huellaDarde is
      // returned, and it is still null unless getDarde had already returned.
      myLog.error("calcularHuellaDarde(InfoPfs oInfoPfs, InfoDem oInfoDem, String modeloDarde). Excepci\u00f3n.\n oInfoPfs:" + oInfoPfs + "\n oInfoDem:" + oInfoDem +
        "\n modeloDarde:" + modeloDarde, e);
    }

    return huellaDarde;
  }

  /**
   * Returns "" for a null map. The document part is added only when CAM_PFS_TIP_DOC is present,
   * and a missing number or letter then shows as "null". The code part is added on its own, so A,
   * 100, B and code 7 give "A100B -> 7", and code 7 alone gives " -> 7".
   */
  public String obtDescripcionIdPfs(Map datos) {
    String descripcion = "";

    if (datos != null) {
      if (datos.get("CAM_PFS_TIP_DOC") != null)
        descripcion = (String) datos.get("CAM_PFS_TIP_DOC") + (String) datos.get("CAM_PFS_NUM_DOC") + (String) datos.get("CAM_PFS_LET_DOC");
      if (datos.get("CAM_PFS_COD") != null)
        descripcion += " -> " + (String) datos.get("CAM_PFS_COD");
    }

    return descripcion;
  }

  /**
   * Logs the identity and the whole map, then returns a DatosException with a fixed message rather
   * than throwing it.
   */
  public DatosException tratarException(Map datos, Exception e) {
    myLog.error("Error en DEM:" + obtDescripcionIdPfs(datos) + ":" + datos);
    return new DatosException("ERROR GENERAL DATOS");
  }

  /**
   * Works like tratarException, but the FechaException is passed to the log so its trace is kept.
   */
  public DatosException tratarFechaException(Map datos, FechaException e) {
    myLog.error("Error en fechas en DEM:" + obtDescripcionIdPfs(datos) + ":" + datos, e);
    return new DatosException("ERROR GENERAL DATOS");
  }

  /**
   * Returns true when the birth date or any notification or residence address field differs
   * between the two maps. Comparison ignores case, a null against a value counts as a change, and
   * two nulls count as equal, so an empty string against null is a change. Both arguments must be
   * non-null.
   */
  public boolean cambiosPfs(InfoPfs oInfoPfsDatos, InfoPfs oInfoPfsAntPantalla) {
    //DATOS DE NOTIFICACION
    String fecNacNotAct = (String) oInfoPfsDatos.get("CAM_PFS_FEC_NAC");
    String fecNacNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_FEC_NAC");
    // The birth dates are reduced to their short form so that differences in time of day are not
    // reported as changes. A failed conversion is only logged at debug level, and the comparison
    // goes on with whatever the variables hold at that point.
    try {
      /*si se puede convertir en formato de fecha corta tendremos un fijo dia mes año y no informacion como hora,minuto...*/
      fecNacNotAct = new Fecha(fecNacNotAct).getFechaCorta();
      fecNacNotAnt = new Fecha(fecNacNotAnt).getFechaCorta();

    } catch (Exception e) {
      //ignorar la excepcion.
      if (myLog.isDebugEnabled())
        myLog.debug(getClass().getName() + "| " + e.getMessage());
    }
    
    // Adding a field to the check needs a pair of reads here and the three matching clauses in the
    // condition below.
    String tipViaNotAct = (String) oInfoPfsDatos.get("CAM_PFS_TIP_VIA_NOT");
    String tipViaNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_TIP_VIA_NOT");
    String nomViaNotAct = (String) oInfoPfsDatos.get("CAM_PFS_NOM_VIA_NOT");
    String nomViaNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_NOM_VIA_NOT");
    String numViaNotAct = (String) oInfoPfsDatos.get("CAM_PFS_NUM_VIA_NOT");
    String numViaNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_NUM_VIA_NOT");
    String pisNotAct = (String) oInfoPfsDatos.get("CAM_PFS_PIS_NOT");
    String pisNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_PIS_NOT");
    String letNotAct = (String) oInfoPfsDatos.get("CAM_PFS_LET_NUM_PUE_NOT");
    String letNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_LET_NUM_PUE_NOT");
    String bisNotAct = (String) oInfoPfsDatos.get("CAM_PFS_BIS_DUP_NOT");
    String bisNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_BIS_DUP_NOT");
    String escNotAct = (String) oInfoPfsDatos.get("CAM_PFS_ESC_NOT");
    String escNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_ESC_NOT");
    String entSngNotAct = (String) oInfoPfsDatos.get("CAM_PFS_ENT_SNG_NOT");
    String entSngNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_ENT_SNG_NOT");
    String locNotAct = (String) oInfoPfsDatos.get("CAM_PFS_LOC_NOT");
    String locNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_LOC_NOT");
    String codPosNotAct = (String) oInfoPfsDatos.get("CAM_PFS_CPS_NOT");
    String codPosNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_CPS_NOT");
    String munNotAct = (String) oInfoPfsDatos.get("CAM_PFS_MUN_NOT");
    String munNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_MUN_NOT");
    String proNotAct = (String) oInfoPfsDatos.get("CAM_PFS_PRO_NOT");
    String proNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_PRO_NOT");
    String islNotAct = (String) oInfoPfsDatos.get("CAM_PFS_ISL_NOT");
    String islNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_ISL_NOT");
    String paiNotAct = (String) oInfoPfsDatos.get("CAM_PFS_PAI_NOT");
    String paiNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_PAI_NOT");
    String domExt1NotAct = (String) oInfoPfsDatos.get("CAM_PFS_DOM_NOT_EXT_1");
    String domExt1NotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_DOM_NOT_EXT_1");
    String domExt2NotAct = (String) oInfoPfsDatos.get("CAM_PFS_DOM_NOT_EXT_2");
    String domExt2NotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_DOM_NOT_EXT_2");
    String codPosExtNotAct = (String) oInfoPfsDatos.get("CAM_PFS_CPS_NOT_EXT");
    String codPosExtNotAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_CPS_NOT_EXT");
    
    //DATOS DE RESIDENCIA
    String tipViaResAct = (String) oInfoPfsDatos.get("CAM_PFS_TIP_VIA_RES");
    String tipViaResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_TIP_VIA_RES");
    String nomViaResAct = (String) oInfoPfsDatos.get("CAM_PFS_NOM_VIA_RES");
    String nomViaResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_NOM_VIA_RES");
    String numViaResAct = (String) oInfoPfsDatos.get("CAM_PFS_NUM_VIA_RES");
    String numViaResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_NUM_VIA_RES");
    String pisResAct = (String) oInfoPfsDatos.get("CAM_PFS_PIS_RES");
    String pisResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_PIS_RES");
    String letResAct = (String) oInfoPfsDatos.get("CAM_PFS_LET_NUM_PUE_RES");
    String letResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_LET_NUM_PUE_RES");
    String bisResAct = (String) oInfoPfsDatos.get("CAM_PFS_BIS_DUP_RES");
    String bisResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_BIS_DUP_RES");
    String escResAct = (String) oInfoPfsDatos.get("CAM_PFS_ESC_RES");
    String escResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_ESC_RES");
    String entSngResAct = (String) oInfoPfsDatos.get("CAM_PFS_ENT_SNG_RES");
    String entSngResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_ENT_SNG_RES");
    String locResAct = (String) oInfoPfsDatos.get("CAM_PFS_LOC_RES");
    String locResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_LOC_RES");
    String codPosResAct = (String) oInfoPfsDatos.get("CAM_PFS_CPS_RES");
    String codPosResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_CPS_RES");
    String munResAct = (String) oInfoPfsDatos.get("CAM_PFS_MUN_RES");
    String munResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_MUN_RES");
    String proResAct = (String) oInfoPfsDatos.get("CAM_PFS_PRO_RES");
    String proResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_PRO_RES");
    String islResAct = (String) oInfoPfsDatos.get("CAM_PFS_ISL_RES");
    String islResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_ISL_RES");
    String paiResAct = (String) oInfoPfsDatos.get("CAM_PFS_PAI_RES");
    String paiResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_PAI_RES");
    String domExt1ResAct = (String) oInfoPfsDatos.get("CAM_PFS_DOM_RES_EXT_1");
    String domExt1ResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_DOM_RES_EXT_1");
    String domExt2ResAct = (String) oInfoPfsDatos.get("CAM_PFS_DOM_RES_EXT_2");
    String domExt2ResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_DOM_RES_EXT_2");
    String codPosExtResAct = (String) oInfoPfsDatos.get("CAM_PFS_CPS_RES_EXT");
    String codPosExtResAnt = (String) oInfoPfsAntPantalla.get("CAM_PFS_CPS_RES_EXT");
      
    // Datos de notificación
    if(fecNacNotAct != null && fecNacNotAnt == null ||
    fecNacNotAct == null && fecNacNotAnt != null ||
    (fecNacNotAct != null && fecNacNotAnt != null && !fecNacNotAct.equalsIgnoreCase(fecNacNotAnt)) ||
    tipViaNotAct != null && tipViaNotAnt == null ||
    tipViaNotAct == null && tipViaNotAnt != null ||
    (tipViaNotAct != null && tipViaNotAnt != null && !tipViaNotAct.equalsIgnoreCase(tipViaNotAnt)) ||
    nomViaNotAct != null && nomViaNotAnt == null ||
    nomViaNotAct == null && nomViaNotAnt != null ||
    (nomViaNotAct != null && nomViaNotAnt != null && !nomViaNotAct.equalsIgnoreCase(nomViaNotAnt)) ||
    numViaNotAct != null && numViaNotAnt == null ||
    numViaNotAct == null && numViaNotAnt != null ||
    (numViaNotAct != null && numViaNotAnt != null && !numViaNotAct.equalsIgnoreCase(numViaNotAnt)) ||
    pisNotAct != null && pisNotAnt == null ||
    pisNotAct == null && pisNotAnt != null ||
    (pisNotAct != null && pisNotAnt != null && !pisNotAct.equalsIgnoreCase(pisNotAnt)) ||
    letNotAct != null && letNotAnt == null ||
    letNotAct == null && letNotAnt != null ||
    (letNotAct != null && letNotAnt != null && !letNotAct.equalsIgnoreCase(letNotAnt)) ||
    bisNotAct != null && bisNotAnt == null ||
    bisNotAct == null && bisNotAnt != null ||
    (bisNotAct != null && bisNotAnt != null && !bisNotAct.equalsIgnoreCase(bisNotAnt)) ||
    escNotAct != null && escNotAnt == null ||
    escNotAct == null && escNotAnt != null ||
    (escNotAct != null && escNotAnt != null && !escNotAct.equalsIgnoreCase(escNotAnt)) ||
    entSngNotAct != null && entSngNotAnt == null ||
    entSngNotAct == null && entSngNotAnt != null ||
    (entSngNotAct != null && entSngNotAnt != null && !entSngNotAct.equalsIgnoreCase(entSngNotAnt)) ||
    locNotAct != null && locNotAnt == null ||
    locNotAct == null && locNotAnt != null ||
    (locNotAct != null && locNotAnt != null && !locNotAct.equalsIgnoreCase(locNotAnt)) ||
    codPosNotAct != null && codPosNotAnt == null ||
    codPosNotAct == null && codPosNotAnt != null ||
    (codPosNotAct != null && codPosNotAnt != null && !codPosNotAct.equalsIgnoreCase(codPosNotAnt)) ||
    munNotAct != null && munNotAnt == null ||
    munNotAct == null && munNotAnt != null ||
    (munNotAct != null && munNotAnt != null && !munNotAct.equalsIgnoreCase(munNotAnt)) ||
    proNotAct != null && proNotAnt == null ||
    proNotAct == null && proNotAnt != null ||
    (proNotAct != null && proNotAnt != null && !proNotAct.equalsIgnoreCase(proNotAnt)) ||
    islNotAct != null && islNotAnt == null ||
    islNotAct == null && islNotAnt != null ||
    (islNotAct != null && islNotAnt != null && !islNotAct.equalsIgnoreCase(islNotAnt)) ||
    paiNotAct != null && paiNotAnt == null ||
    paiNotAct == null && paiNotAnt != null ||
    (paiNotAct != null && paiNotAnt != null && !paiNotAct.equalsIgnoreCase(paiNotAnt)) ||
    domExt1NotAct != null && domExt1NotAnt == null ||
    domExt1NotAct == null && domExt1NotAnt != null ||
    (domExt1NotAct != null && domExt1NotAnt != null && !domExt1NotAct.equalsIgnoreCase(domExt1NotAnt)) ||
    domExt2NotAct != null && domExt2NotAnt == null ||
    domExt2NotAct == null && domExt2NotAnt != null ||
    (domExt2NotAct != null && domExt2NotAnt != null && !domExt2NotAct.equalsIgnoreCase(domExt2NotAnt)) ||
    codPosExtNotAct != null && codPosExtNotAnt == null ||
    codPosExtNotAct == null && codPosExtNotAnt != null ||
    (codPosExtNotAct != null && codPosExtNotAnt != null && !codPosExtNotAct.equalsIgnoreCase(codPosExtNotAnt)) ||
    
    // Datos de residencia
    tipViaResAct != null && tipViaResAnt == null ||
    tipViaResAct == null && tipViaResAnt != null ||
    (tipViaResAct != null && tipViaResAnt != null && !tipViaResAct.equalsIgnoreCase(tipViaResAnt)) ||
    nomViaResAct != null && nomViaResAnt == null ||
    nomViaResAct == null && nomViaResAnt != null ||
    (nomViaResAct != null && nomViaResAnt != null && !nomViaResAct.equalsIgnoreCase(nomViaResAnt)) ||
    numViaResAct != null && numViaResAnt == null ||
    numViaResAct == null && numViaResAnt != null ||
    (numViaResAct != null && numViaResAnt != null && !numViaResAct.equalsIgnoreCase(numViaResAnt)) ||
    pisResAct != null && pisResAnt == null ||
    pisResAct == null && pisResAnt != null ||
    (pisResAct != null && pisResAnt != null && !pisResAct.equalsIgnoreCase(pisResAnt)) ||
    letResAct != null && letResAnt == null ||
    letResAct == null && letResAnt != null ||
    (letResAct != null && letResAnt != null && !letResAct.equalsIgnoreCase(letResAnt)) ||
    bisResAct != null && bisResAnt == null ||
    bisResAct == null && bisResAnt != null ||
    (bisResAct != null && bisResAnt != null && !bisResAct.equalsIgnoreCase(bisResAnt)) ||
    escResAct != null && escResAnt == null ||
    escResAct == null && escResAnt != null ||
    (escResAct != null && escResAnt != null && !escResAct.equalsIgnoreCase(escResAnt)) ||
    entSngResAct != null && entSngResAnt == null ||
    entSngResAct == null && entSngResAnt != null ||
    (entSngResAct != null && entSngResAnt != null && !entSngResAct.equalsIgnoreCase(entSngResAnt)) ||
    locResAct != null && locResAnt == null ||
    locResAct == null && locResAnt != null ||
    (locResAct != null && locResAnt != null && !locResAct.equalsIgnoreCase(locResAnt)) ||
    codPosResAct != null && codPosResAnt == null ||
    codPosResAct == null && codPosResAnt != null ||
    (codPosResAct != null && codPosResAnt != null && !codPosResAct.equalsIgnoreCase(codPosResAnt)) ||
    munResAct != null && munResAnt == null ||
    munResAct == null && munResAnt != null ||
    (munResAct != null && munResAnt != null && !munResAct.equalsIgnoreCase(munResAnt)) ||
    proResAct != null && proResAnt == null ||
    proResAct == null && proResAnt != null ||
    (proResAct != null && proResAnt != null && !proResAct.equalsIgnoreCase(proResAnt)) ||
    islResAct != null && islResAnt == null ||
    islResAct == null && islResAnt != null ||
    (islResAct != null && islResAnt != null && !islResAct.equalsIgnoreCase(islResAnt)) ||
    paiResAct != null && paiResAnt == null ||
    paiResAct == null && paiResAnt != null ||
    (paiResAct != null && paiResAnt != null && !paiResAct.equalsIgnoreCase(paiResAnt)) ||
    domExt1ResAct != null && domExt1ResAnt == null ||
    domExt1ResAct == null && domExt1ResAnt != null ||
    (domExt1ResAct != null && domExt1ResAnt != null && !domExt1ResAct.equalsIgnoreCase(domExt1ResAnt)) ||
    domExt2ResAct != null && domExt2ResAnt == null ||
    domExt2ResAct == null && domExt2ResAnt != null ||
    (domExt2ResAct != null && domExt2ResAnt != null && !domExt2ResAct.equalsIgnoreCase(domExt2ResAnt)) ||
    codPosExtResAct != null && codPosExtResAnt == null ||
    codPosExtResAct == null && codPosExtResAnt != null ||
    (codPosExtResAct != null && codPosExtResAnt != null && !codPosExtResAct.equalsIgnoreCase(codPosExtResAnt))
    ) {
      return true;
    }
          
    return false;
  }
}

package net.zalritra.reglas.dem;
import java.util.ArrayList;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoSerRec;

import org.apache.log4j.Logger;

/**
 * Lookups over the services already stored for a demand. Each method returns the index of the
 * first element in a given phase whose key fields match the incoming service, or -1 when none
 * matches.
 */
public class UtilesServidorDemServ {
  /**
   * The logger is per instance and named after the runtime class, so subclasses log under their
   * own name.
   */
  Logger myLog = Logger.getLogger(this.getClass());

  /**
   * Esta funcion indica si un servicio recibido existe. Para ello hay que escanear
   * un array de servicios obtenidos que ya existen en el servidor y comprobar si el
   * servicio que se pasa como parametro existe ya o no.
   *
   * @param aServicios ArrayList Array que contiene la lista de servicios relacionados
   *  con la demanda. Estos servicios se mapean en objetos de tipo InfoSerRec
   * @param codServicio String El servicio que se desea localizar
   * @param fechaInicio String Fecha de inicio del servicio
   * @param fechaFin String Fecha de fin del servicio
   * @param resultado String Resultado del servicio
   * @param especialidad String Especialidad del servicio
   * @param familiaProfesional String Familia Profesional
   * @param areaConocimientos String Area de Conocimientos
   * @param numCurs String Curso
   * @param peticioSEPE Boolean Indica se se trata de una petición del SEPE
   * @throws Exception
   * @return int Posicion del array donde se haya localizado el servicio o -1 si no existe
   */
  public int servicioRecibidoExiste(
    ArrayList aServicios,
    String codServicio,
    String fechaInicio,
    String fechaFin,
    String resultado,
    String especialidad,
    String familiaProfesional,
    String areaConocimientos,
    String numCurs,
    boolean peticioSEPE) throws Exception {
    // Each debug call is guarded so the string concatenation is skipped when debug logging is off.
    if(myLog.isDebugEnabled())
      myLog.debug("Inicio: servicioRecibidoExiste");
    if(myLog.isDebugEnabled())
      myLog.debug("codServicio:" + codServicio);
    if(myLog.isDebugEnabled())
      myLog.debug("fechaInicio:" + fechaInicio);
    if(myLog.isDebugEnabled())
      myLog.debug("fechaFin:" + fechaFin);
    if(myLog.isDebugEnabled())
      myLog.debug("especialidad:" + especialidad);
    if(myLog.isDebugEnabled())
      myLog.debug("familiaProfesional:" + familiaProfesional);
    if(myLog.isDebugEnabled())
      myLog.debug("areaConocimientos:" + areaConocimientos);
    // -1 is both the "not found" result and the loop's continue condition. Assigning an index ends
    // the scan, so when several elements match, the lowest matching index is returned.
    int iAnotado = -1;
    if(myLog.isDebugEnabled())
      myLog.debug("aServicios" + aServicios);
    // A null list returns -1 at once, before any Fecha is built. An empty list also returns -1,
    // because the loop body never runs.
    if (aServicios == null)
      return iAnotado;
    // Servicio actual obtenido
    String codServicioAct = null;
    String fechaInicioAct = null;
    Fecha fechaInicioActF = null;
    String fechaFinAct = null;
    Fecha fechaFinActF = null;
    String fechaOfrecimientoAct = null;
    String fechaRequerimientoAct = null;
    String resultadoAct = null;
    String especialidadAct = null;
    String familiaProfesionalAct = null;
    String areaConocimientosAct = null;
    String numCursAct = null;
    // Today's date is taken once before the loop, so every element's phase is judged against the
    // same moment even if the scan runs across midnight.
    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();
    // The caller's dates are converted once here and reused for every element comparison.
    Fecha fechaInicioF = new Fecha(fechaInicio);
    Fecha fechaFinF = new Fecha(fechaFin);
    InfoSerRec infoSerRecAct = null;
    String faseServicio = null;
    // Iteramos sobre los servicios hasta que exista uno o se acabe el array
    for (int i = 0; (i < aServicios.size()) && (iAnotado == -1); i++) {
      if(myLog.isDebugEnabled())
        myLog.debug("i:" + i);
      // Every element must be an InfoSerRec and every field read below must be a String; otherwise
      // the cast throws ClassCastException out of this method.
      infoSerRecAct = (InfoSerRec) aServicios.get(i);
      codServicioAct = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("codServicioAct:" + codServicioAct);
      fechaInicioAct = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
      fechaInicioActF = new Fecha(fechaInicioAct);
      if(myLog.isDebugEnabled())
        myLog.debug("fechaInicioAct:" + fechaInicioAct);
      fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
      fechaFinActF = new Fecha(fechaFinAct);
      if(myLog.isDebugEnabled())
        myLog.debug("fechaFinAct:" + fechaFinAct);
      fechaOfrecimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_OFR");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
      fechaRequerimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_REQ");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
      resultadoAct = (String) infoSerRecAct.get("CAM_DEM_RES");
      if(myLog.isDebugEnabled())
        myLog.debug("resultadoAct:" + resultadoAct);
      especialidadAct = (String) infoSerRecAct.get("CAM_DEM_ESP");
      if(myLog.isDebugEnabled())
        myLog.debug("especialidadAct:" + especialidadAct);
      familiaProfesionalAct = (String) infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
      areaConocimientosAct = (String) infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
      numCursAct = (String) infoSerRecAct.get("CAM_DEM_NUM_CUR_SER");
      // Determinamos de que fase se trata a partir de las fechas del servicio
        if(myLog.isDebugEnabled())
            myLog.debug("Determinamos de que fase del servicio se trata.");
        // The phase comes from the stored element's own dates compared with today, not from the
        // parameters. Only phase "1" elements are compared, so an element with the same code in
        // another phase is skipped. A match needs a non-null codServicio equal to codServicioAct
        // ignoring case, equal start and end dates, and results that are both null or equal with
        // case respected. isServeiFormOcupMandatoryDataDuplicated is checked last, and
        // short-circuiting means it runs only when every earlier check has passed.
        faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicioAct, fechaFinAct, fechaOfrecimientoAct, fechaRequerimientoAct, oFechaActualS);
        if(myLog.isDebugEnabled())
            myLog.debug("faseServicio:" + faseServicio);
      // Identificamos que se trata de un servicio recibido
        if (faseServicio.equalsIgnoreCase("1")) {
          // Los servicios son iguales cuanto tienen las mismas fechas inicio y fin
          // y el mismo resultado, teniendo en cuenta que pueden ser nulos
            if ((codServicio != null) &&
                codServicio.equalsIgnoreCase(codServicioAct) &&
                (fechaInicioAct != null) &&
                fechaInicioActF.comparaFechas(fechaInicioF, false) == 0 &&
                (fechaFinAct != null) &&
                fechaFinActF.comparaFechas(fechaFinF, false) == 0 &&
                ( (resultado == null && resultadoAct == null) || (resultado != null && resultadoAct != null && resultado.equals(resultadoAct))) &&
                isServeiFormOcupMandatoryDataDuplicated(codServicio, areaConocimientos, familiaProfesional, especialidad, numCurs, areaConocimientosAct, familiaProfesionalAct, especialidadAct, numCursAct, peticioSEPE)) {
            if(myLog.isDebugEnabled())
              myLog.debug("El servicio existe");
            // Setting the index stops the loop at its next test, so later elements are not
            // examined.
            iAnotado = i;
          }
        }
    }
    if(myLog.isDebugEnabled())
      myLog.debug("Fin: servicioRecibidoExiste --> Resultado:" + iAnotado);
    return iAnotado;
  }

  /**
   * Esta funcion indica si un servicio en curso existe. Para ello hay que escanear
   * un array de servicios obtenidos que ya existen en el servidor y comprobar si el
   * servicio que se pasa como parametro existe ya o no.
   *
   * @param aServicios ArrayList Array que contiene la lista de servicios relacionados
   *  con la demanda. Estos servicios se mapean en objetos de tipo InfoSerRec
   * @param codServicio String El servicio que se desea localizar
   * @param fechaInicio String Fecha de inicio del servicio
   * @param especialidad String Especialidad del servicio
   * @param familiaProfesional String Familia Profesional
   * @param areaConocimientos String Area de Conocimientos
   * @param numCurs String Curso
   * @param peticioSEPE Boolean Indica se se trata de una petición del SEPE
   * @throws Exception
   * @return int Posicion del array donde se haya localizado el servicio o -1 si no existe
   */
  public int servicioEnCursoExiste(
    ArrayList aServicios,
    String codServicio,
    String fechaInicio,
    String especialidad,
    String familiaProfesional,
    String areaConocimientos,
    String numCurs,
    boolean peticioSEPE) throws Exception {
    // Same scan as servicioRecibidoExiste, but the stored element must be in phase "2" and fewer
    // fields are compared.
    if(myLog.isDebugEnabled())
      myLog.debug("Inicio: servicioEnCursoExiste");
    if(myLog.isDebugEnabled())
      myLog.debug("codServicio:" + codServicio);
    if(myLog.isDebugEnabled())
      myLog.debug("fechaInicio:" + fechaInicio);
    if(myLog.isDebugEnabled())
      myLog.debug("especialidad:" + especialidad);
    if(myLog.isDebugEnabled())
      myLog.debug("familiaProfesional:" + familiaProfesional);
    if(myLog.isDebugEnabled())
      myLog.debug("areaConocimientos:" + areaConocimientos);
    int iAnotado = -1;
    if(myLog.isDebugEnabled())
      myLog.debug("aServicios" + aServicios);
    if (aServicios == null)
      return iAnotado;
    // Servicio actual obtenido
    String codServicioAct = null;
    String fechaInicioAct = null;
    Fecha fechaInicioActF = null;
    String fechaFinAct = null;
    String fechaOfrecimientoAct = null;
    String fechaRequerimientoAct = null;
    String especialidadAct = null;
    String familiaProfesionalAct = null;
    String areaConocimientosAct = null;
    String numCursAct = null;
    // As in servicioRecibidoExiste, today's date is fixed once so all phases in this scan use the
    // same reference.
    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();
    Fecha fechaInicioF = new Fecha(fechaInicio);
    InfoSerRec infoSerRecAct = null;
    String faseServicio = null;
    // Iteramos sobre los servicios hasta que exista uno o se acabe el array
    for (int i = 0; (i < aServicios.size()) && (iAnotado == -1); i++) {
      if(myLog.isDebugEnabled())
        myLog.debug("i:" + i);
      // Same cast rule as in servicioRecibidoExiste: a non-InfoSerRec element or a non-String
      // field ends the scan with ClassCastException.
      infoSerRecAct = (InfoSerRec) aServicios.get(i);
      codServicioAct = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("codServicioAct:" + codServicioAct);
      fechaInicioAct = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
      fechaInicioActF = new Fecha(fechaInicioAct);
      if(myLog.isDebugEnabled())
        myLog.debug("fechaInicioAct:" + fechaInicioAct);
      fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaFinAct:" + fechaFinAct);
      fechaOfrecimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_OFR");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
      fechaRequerimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_REQ");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
      fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaFinAct:" + fechaFinAct);
      especialidadAct = (String) infoSerRecAct.get("CAM_DEM_ESP");
      if(myLog.isDebugEnabled())
        myLog.debug("especialidadAct:" + especialidadAct);
      familiaProfesionalAct = (String) infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
      areaConocimientosAct = (String) infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
      numCursAct = (String) infoSerRecAct.get("CAM_DEM_NUM_CUR_SER");
      // Determinamos de que fase se trata a partir de las fechas del servicio
        if(myLog.isDebugEnabled())
            myLog.debug("Determinamos de que fase del servicio se trata.");
        // Only phase "2" elements are compared. Here only the code, the start date and the
        // mandatory-data check decide the match. The end date and the result play no part in the
        // match, though the end date still feeds the phase.
        faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicioAct, fechaFinAct, fechaOfrecimientoAct, fechaRequerimientoAct, oFechaActualS);
        if(myLog.isDebugEnabled())
            myLog.debug("faseServicio:" + faseServicio);
      // Identificamos que se trata de un servicio en curso
        if (faseServicio.equalsIgnoreCase("2")) {
          // Los servicios son iguales cuanto tienen la misma fecha de inicio
            if ((codServicio != null) &&
                codServicio.equalsIgnoreCase(codServicioAct) &&
                (fechaInicioAct != null) &&
                fechaInicioActF.comparaFechas(fechaInicioF, false) == 0 &&
                isServeiFormOcupMandatoryDataDuplicated(codServicio, areaConocimientos, familiaProfesional, especialidad, numCurs, areaConocimientosAct, familiaProfesionalAct, especialidadAct, numCursAct, peticioSEPE)) {
            if(myLog.isDebugEnabled())
              myLog.debug("El servicio existe");
            iAnotado = i;
          }
        }
    }
    if(myLog.isDebugEnabled())
      myLog.debug("Fin: servicioEnCursoExiste --> Resultado:" + iAnotado);
    return iAnotado;
  }

  /**
   * Esta funcion indica si un servicio ofrecido existe. Para ello hay que escanear
   * un array de servicios obtenidos que ya existen en el servidor y comprobar si el
   * servicio que se pasa como parametro existe ya o no.
   *
   * @param aServicios ArrayList Array que contiene la lista de servicios relacionados
   *  con la demanda. Estos servicios se mapean en objetos de tipo InfoSerRec
   * @param codServicio String El servicio que se desea localizar
   * @param fechaOfrecimiento String Fecha de ofrecimiento del servicio
   * @param fechaInicio String Fecha de inicio
   * @param especialidad String Especialidad del servicio
   * @param familiaProfesional String Familia Profesional
   * @param areaConocimientos String Area de Conocimientos
   * @param numCurs String Curso
   * @param peticioSEPE Boolean Indica se se trata de una petición del SEPE
   * @throws Exception
   * @return int Posicion del array donde se haya localizado el servicio o -1 si no existe
   */
  public int servicioOfrecidoExiste(
      ArrayList aServicios,
      String codServicio,
      String fechaOfrecimiento,
      String fechaInicio,
      String especialidad,
      String familiaProfesional,
      String areaConocimientos,
      String numCurs,
      boolean peticioSEPE) throws Exception {
    // Same scan again, for phase "3" elements matched by offer date.
    if(myLog.isDebugEnabled())
      myLog.debug("Inicio: servicioOfrecidoExiste");
    if(myLog.isDebugEnabled())
      myLog.debug("codServicio:" + codServicio);
    if(myLog.isDebugEnabled())
      myLog.debug("fechaOfrecimiento:" + fechaOfrecimiento);
    if(myLog.isDebugEnabled())
      myLog.debug("fechaInicio:" + fechaInicio);
    if(myLog.isDebugEnabled())
      myLog.debug("especialidad:" + especialidad);
    if(myLog.isDebugEnabled())
      myLog.debug("familiaProfesional:" + familiaProfesional);
    if(myLog.isDebugEnabled())
      myLog.debug("areaConocimientos:" + areaConocimientos);
    int iAnotado = -1;
    if(myLog.isDebugEnabled())
      myLog.debug("aServicios" + aServicios);
    if (aServicios == null)
      return iAnotado;
    // Servicio actual obtenido
    String codServicioAct = null;
    String fechaInicioAct = null;
    Fecha fechaInicioActF = null;
    String fechaFinAct = null;
    String fechaOfrecimientoAct = null;
    String fechaRequerimientoAct = null;
    String especialidadAct = null;
      String familiaProfesionalAct = null;
      String areaConocimientosAct = null;
      String numCursAct = null;
    // Today's date is fixed once here too, so every element's phase in this scan is judged against
    // the same moment.
    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();
    Fecha fechaInicioF = new Fecha(fechaInicio);
    InfoSerRec infoSerRecAct = null;
    String faseServicio = null;
    // Iteramos sobre los servicios hasta que exista uno o se acabe el array
    for (int i = 0; (i < aServicios.size()) && (iAnotado == -1); i++) {
      if(myLog.isDebugEnabled())
        myLog.debug("i:" + i);
      infoSerRecAct = (InfoSerRec) aServicios.get(i);
      codServicioAct = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("codServicioAct:" + codServicioAct);
      fechaInicioAct = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
      fechaInicioActF = new Fecha(fechaInicioAct);
      if(myLog.isDebugEnabled())
        myLog.debug("fechaInicioAct:" + fechaInicioAct);
      fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaFinAct:" + fechaFinAct);
      fechaOfrecimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_OFR");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
      fechaRequerimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_REQ");
      if(myLog.isDebugEnabled())
        myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
      especialidadAct = (String) infoSerRecAct.get("CAM_DEM_ESP");
      if(myLog.isDebugEnabled())
        myLog.debug("especialidadAct:" + especialidadAct);
        familiaProfesionalAct = (String) infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
        if(myLog.isDebugEnabled())
            myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
        areaConocimientosAct = (String) infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
        if(myLog.isDebugEnabled())
            myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
        numCursAct = (String) infoSerRecAct.get("CAM_DEM_NUM_CUR_SER");
      // Determinamos de que fase se trata a partir de las fechas del servicio
        if(myLog.isDebugEnabled())
            myLog.debug("Determinamos de que fase del servicio se trata.");
        // Only phase "3" elements are compared, matched on code, offer date and the mandatory-data
        // check; the start date takes no part. Unlike the other two lookups, comparaFechas is
        // called here without the second argument.
        faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicioAct, fechaFinAct, fechaOfrecimientoAct, fechaRequerimientoAct, oFechaActualS);
        if(myLog.isDebugEnabled())
            myLog.debug("faseServicio:" + faseServicio);
      // Identificamos que se trata de un servicio ofrecido
        if (faseServicio.equalsIgnoreCase("3")) {
          // These dates are built per element and only inside the phase "3" branch, so elements in
          // other phases never have their offer date converted.
          Fecha fechaOfrecimientoActF = new Fecha(fechaOfrecimientoAct);
          Fecha fechaOfrecimientoF = new Fecha(fechaOfrecimiento);
          // Los servicios son iguales cuanto tienen la misma fecha de ofrecimiento
              if ((codServicio != null) &&
                codServicio.equalsIgnoreCase(codServicioAct) &&
                (fechaOfrecimientoAct != null) &&
                (fechaOfrecimientoF != null) &&
                fechaOfrecimientoActF.comparaFechas(fechaOfrecimientoF) == 0 &&
                isServeiFormOcupMandatoryDataDuplicated(codServicio, areaConocimientos, familiaProfesional, especialidad, numCurs, areaConocimientosAct, familiaProfesionalAct, especialidadAct, numCursAct, peticioSEPE)) {
            if(myLog.isDebugEnabled())
              myLog.debug("El servicio existe");
            iAnotado = i;
          }
        }
    }
    if(myLog.isDebugEnabled())
      myLog.debug("Fin: servicioOfrecidoExiste --> Resultado:" + iAnotado);
    return iAnotado;
  }
}

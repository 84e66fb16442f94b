package net.zalritra.reglas.dem;

import java.util.ArrayList;

import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoSerRec;

import org.apache.log4j.Logger;

/**
 * Holds no state apart from the logger. Each method scans a list of received service records and
 * returns the index of the one to answer, or -1 when none qualifies.
 */
public class UtilesServidorDemServ
  {

  /**
   * Built from getClass(), so an instance of a subclass logs under the subclass's category.
   */
  Logger myLog = Logger.getLogger(this.getClass());

  /**
   * Nos devuelve el índice del servicio (ofrecido o requerido), que hayamos anotado en la CA, de los recibidos,
   * para poder marcar aquellos para los que queremos responder. Un servicio ofrecido que cumpla los filtros tiene
   * preferencia sobre uno requerido.
   * <p/>
   * Devolvemos el último que se reciba que cumpla los filtros.
   *
   * @param aServicios
   * @param codServicio
   * @param fechaInicio
   * @param especialidad
   * @param familiaProfesional
   * @param areaConocimientos
   * @param numCurs
   * @param idServicio         identificador del servicio; si viene informado solo vale el servicio con ese identificador.
   * @return índice del servicio anotado o -1 si no hay ninguno.
   */
  public int servicioEnCursoAnotadoEnCA(ArrayList aServicios,
                                        String codServicio,
                                        String fechaInicio,
                                        String especialidad,
                                        String familiaProfesional,
                                        String areaConocimientos,
                                        String numCurs,
                                        String idServicio,
                                        String procedencia,
                                        boolean peticioSEPE /*Por si !=SEPE debe forzarse el que numCurs sea el mismo*/) throws Exception {

    // Each debug call is guarded so the string concatenation is skipped when debug logging is off.
    if (myLog.isDebugEnabled()) {
      myLog.debug("Inicio: servicioEnCursoAnotadoEnCA");
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("codServicio:" + codServicio);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("fechaInicio:" + fechaInicio);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("especialidad:" + especialidad);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("familiaProfesional:" + familiaProfesional);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("areaConocimientos:" + areaConocimientos);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("numCurs:" + numCurs);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("procedencia:" + procedencia);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("idServicio:" + idServicio);
    }

    int iAnotado = -1;

    // Dado que pueden oscilar vigentes y entrar y salir en la lista, es necesario recorrer la lista
    // de principio a fin.
    if (myLog.isDebugEnabled()) myLog.debug("aServicios" + aServicios);
    // A null list returns -1, as does an empty one, since the loop never runs.
    if (aServicios == null) return iAnotado;


    String idServicioAct = null;
    String codServicioAct = null;
    String fechaInicioAct = null;
    Fecha fechaInicioActF = null;
    String fechaFinAct = null;
    String fechaOfrecimientoAct = null;
    Fecha fechaOfrecimientoActF = null;
    String fechaOfrecimientoAnt = null;
    Fecha fechaOfrecimientoAntF = null;

    String fechaRequerimientoAct = null;
    Fecha fechaRequerimientoActF = null;
    String fechaRequerimientoAnt = null;
    Fecha fechaRequerimientoAntF = null;

    String fechaCaducidadAct = null;
    Fecha fechaCaducidadActF = null;

    String especialidadAct = null;
    String familiaProfesionalAct = null;
    String areaConocimientosAct = null;
    String numCursAct = null;

    // Today's date is taken once, so every record's phase and expiry are judged against the same
    // instant.
    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();
    Fecha fechaInicioF = new Fecha(fechaInicio);

    String faseServicio = null;
    boolean hayOfrecido = false;
    boolean encontrado = false;
    // The loop only ends early when an identifier match sets encontrado. Otherwise every record is
    // visited so that a later qualifying one can replace earlier picks.
    for (int i = 0; i < aServicios.size() && !encontrado; i++) {
      if (myLog.isDebugEnabled()) {
        myLog.debug("i:" + i);
      }
      // Every element must be an InfoSerRec, or the cast throws ClassCastException.
      InfoSerRec infoSerRecAct = (InfoSerRec) aServicios.get(i);
      idServicioAct = (String) infoSerRecAct.get("CAM_DEM_IDE_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("idServicioAct:" + idServicioAct);
      }
      codServicioAct = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("codServicioAct:" + codServicioAct);
      }
      fechaInicioAct = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
      fechaInicioActF = new Fecha(fechaInicioAct);
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaInicioAct:" + fechaInicioAct);
      }
      fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaFinAct:" + fechaFinAct);
      }
      fechaOfrecimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_OFR");
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
      }
      fechaRequerimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_REQ");
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
      }


      fechaCaducidadAct = (String) infoSerRecAct.get("CAM_DEM_FEC_CAD_SER");
      fechaCaducidadActF = new Fecha(fechaCaducidadAct);
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaCaducidadAct:" + fechaCaducidadAct);
      }
      especialidadAct = (String) infoSerRecAct.get("CAM_DEM_ESP");
      if (myLog.isDebugEnabled()) {
        myLog.debug("especialidadAct:" + especialidadAct);
      }
      familiaProfesionalAct = (String) infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
      }
      areaConocimientosAct = (String) infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
      }
      numCursAct = (String) infoSerRecAct.get("CAM_DEM_NUM_CUR_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("numCursAct:" + numCursAct);
      }


      String procedenciaAct = (String) infoSerRecAct.get("CAM_SER_PROC");
      if (myLog.isDebugEnabled()) {
        myLog.debug("procedenciaAct:" + procedenciaAct);
      }

      if (myLog.isDebugEnabled()) {
        myLog.debug("Determinamos de que fase del servicio se trata.");
      }
      // The phase depends only on the record's four dates and today's date. The branches below
      // accept "3" for offered records and "4" for requested ones; any other phase is skipped.
      faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicioAct,
          fechaFinAct,
          fechaOfrecimientoAct,
          fechaRequerimientoAct,
          oFechaActualS);
      if (myLog.isDebugEnabled()) {
        myLog.debug("faseServicio:" + faseServicio);
      }

      /*
       * 1) Que tenga anotada fecha de ofrecimiento.
       * 2) Dado que en mi propio centro puedo ofrecer más de una vez, para un servicio necesito que sea el
       *    servicio de ofrecimiento de fecha más reciente.
       * 3) Cumpla especialidad,familia y familia area de conocimientos, código curso o cod eg.
      */
      if (faseServicio.equalsIgnoreCase("3") &&
          codServicio != null &&
          codServicio.equalsIgnoreCase(codServicioAct) &&
          fechaOfrecimientoAct != null &&
          !fechaOfrecimientoAct.equals("") && (fechaFinAct == null || fechaFinAct.equals(""))
          ) {
        if (myLog.isDebugEnabled()) {
          myLog.debug("El servicio ofrecido cumple");
        }
        // A blank field on the record acts as a wildcard. A filled one must equal the argument
        // ignoring case, so a null argument only matches records whose field is blank. The course
        // number is enforced only when peticioSEPE is false and procedencia is not "4"; either of
        // those lets the record through whatever numCursAct holds.
        if ((especialidadAct == null || especialidadAct.equals("") || (especialidadAct != null && especialidadAct.equalsIgnoreCase(especialidad))) &&
            (familiaProfesionalAct == null || familiaProfesionalAct.equals("") || (familiaProfesionalAct != null && familiaProfesionalAct.equalsIgnoreCase(familiaProfesional))) &&
            (areaConocimientosAct == null || areaConocimientosAct.equals("") || (areaConocimientosAct != null && areaConocimientosAct.equalsIgnoreCase(areaConocimientos))) &&
            (peticioSEPE || areFieldsEqual(numCurs, numCursAct)||(procedencia!=null && procedencia.equals("4")))) {
          if (myLog.isDebugEnabled()) {
            myLog.debug("Especialidad,Familia Profesional,Area Conocimientos,Código Curso y Código EG cumple");
          }

          // With an identifier given, only a record whose CAM_DEM_IDE_SER equals it exactly can be
          // chosen, and the loop stops at the first one. This match is case-sensitive, unlike the
          // service code. Records that pass every other filter but carry another identifier are
          // never picked, so the result is -1 when no identifier matches.
          if (idServicio != null && !idServicio.equals("")) {

            // Si no existe, identificador, nos quedamos con el último
            // servicio recibido (el servicio recibido más reciente).

            // Caso de que un MNT1 nos haya reenviado el servicio con un identificador (su interlocutor inicial), mandamos respuesta solo
            // para el que tenga este idservicio.
            if (idServicioAct != null && !idServicioAct.equals("") && idServicio.equals(idServicioAct)) {
              if (myLog.isDebugEnabled()) {
                myLog.debug("Se ha recibido identificador y es válido");
              }
              iAnotado = i;
              hayOfrecido = true;
              encontrado = true;
            }
          } else {
            // Mandamos respuesta para el servicio recibido más reciente.
            if (iAnotado != -1) {
              fechaOfrecimientoAnt = (String) ((InfoSerRec) aServicios.get(iAnotado)).get("CAM_DEM_FEC_OFR");
              if (myLog.isDebugEnabled()) {
                myLog.debug("fechaOfrecimientoAnt:" + fechaOfrecimientoAnt);
              }
              fechaOfrecimientoAntF = new Fecha(fechaOfrecimientoAnt);
              fechaOfrecimientoActF = new Fecha(fechaOfrecimientoAct);
              // An earlier pick with no offer date is always replaced here. That is how a
              // requested service chosen before any offered one gives way to it. Otherwise the
              // current record wins unless comparaFechas returns -1, so on equal offer dates the
              // later index in the list is kept.
              if (fechaOfrecimientoAnt == null || (fechaOfrecimientoAnt != null && fechaOfrecimientoAct != null && fechaOfrecimientoActF.comparaFechas(fechaOfrecimientoAntF, false) != -1)) {
                iAnotado = i;
                hayOfrecido = true;
              }
            } else {
              iAnotado = i;
              hayOfrecido = true;
            }
          }
        }
      }
      /*
       * El servicio requerido se procederá a anotar en la CA, siempre que
       * no se haya anotado un servicio ofrecido.
       */
      if (!hayOfrecido && !encontrado && faseServicio.equalsIgnoreCase("4") &&
          codServicio != null &&
          codServicio.equalsIgnoreCase(codServicioAct) &&
          fechaRequerimientoAct != null &&
          !fechaRequerimientoAct.equals("") &&
          (fechaOfrecimientoAct == null || fechaOfrecimientoAct.equals("")) &&
          (fechaCaducidadAct == null || fechaCaducidadActF.comparaFechas(oFechaActual, false) != -1) &&
          (fechaInicioAct == null || fechaInicioAct.equals("")) && (fechaFinAct == null || fechaFinAct.equals(""))) {
        if (myLog.isDebugEnabled()) {
          myLog.debug("El servicio requerido cumple");
        }
        // Unlike the offered branch, requested records are not checked against numCurs.
        if ((especialidadAct == null || especialidadAct.equals("") || (especialidadAct != null && especialidadAct.equalsIgnoreCase(especialidad))) &&
            (familiaProfesionalAct == null || familiaProfesionalAct.equals("") || (familiaProfesionalAct != null && familiaProfesionalAct.equalsIgnoreCase(familiaProfesional))) &&
            (areaConocimientosAct == null || areaConocimientosAct.equals("") || (areaConocimientosAct != null && areaConocimientosAct.equalsIgnoreCase(areaConocimientos)))) {
          if (myLog.isDebugEnabled()) {
            myLog.debug("Especialidad,Familia Profesional y Area Conocimientos cumple");
          }

          // Same identifier rule as for offered records. A match here sets encontrado but not
          // hayOfrecido, and the loop ends anyway.
          if (idServicio != null && !idServicio.equals("")) {

            // Si no existe, identificador, nos quedamos con el último
            // servicio recibido (el servicio recibido más reciente).

            // Caso de que un MNT1 nos haya reenviado el servicio con un identificador (su interlocutor inicial), mandamos respuesta solo
            // para el que tenga este idservicio.
            if (idServicioAct != null && !idServicioAct.equals("") && idServicio.equals(idServicioAct)) {
              if (myLog.isDebugEnabled()) {
                myLog.debug("Se ha recibido identificador y es válido");
              }
              iAnotado = i;
              encontrado = true;
            }
          } else {
            // Mandamos respuesta para el servicio recibido más reciente.
            if (iAnotado != -1) {
              fechaRequerimientoAnt = (String) ((InfoSerRec) aServicios.get(iAnotado)).get("CAM_DEM_FEC_REQ");
              if (myLog.isDebugEnabled()) {
                myLog.debug("fechaRequerimientoAnt:" + fechaRequerimientoAnt);
              }
              fechaRequerimientoAntF = new Fecha(fechaRequerimientoAnt);
              fechaRequerimientoActF = new Fecha(fechaRequerimientoAct);
              // Any result other than -1 moves the pick to the current record, so among equal
              // request dates the later index wins.
              if (fechaRequerimientoActF.comparaFechas(fechaRequerimientoAntF, false) != -1)
                iAnotado = i;
            } else
              iAnotado = i;
          }
        }
      }

      if (myLog.isDebugEnabled()) {
        myLog.debug("iAnotado:" + iAnotado);
      }

    }


    if (myLog.isDebugEnabled()) {
      myLog.debug("Fin: servicioEnCursoAnotadoEnCA --> Resultado:" + iAnotado);
    }
    return iAnotado;
  }


  /**
   * Nos devuelve el índice del servicio en curso, que hayamos anotado de los recibidos,
   * para poder marcar aquellos para los que queremos responder.
   * <p/>
   * Devolvemos el último que se reciba que cumpla los filtros.
   *
   * @param aServicios
   * @param codServicio
   * @param fechaInicio
   * @param especialidad
   * @param familiaProfesional
   * @param areaConocimientos
   * @param numCurs
   * @param idServicio         identificador del servicio; si viene informado solo vale el servicio con ese identificador.
   * @return índice del servicio anotado o -1 si no hay ninguno.
   */
  public int servicioRecibidoAnotado(ArrayList aServicios,
                                     String codServicio,
                                     String fechaInicio,
                                     String especialidad,
                                     String familiaProfesional,
                                     String areaConocimientos,
                                     String numCurs,
                                     String idServicio,
                                     boolean peticioSEPE /*Por si !=SEPE debe forzarse el que numCurs sea el mismo*/) throws Exception {

    if (myLog.isDebugEnabled()) {
      myLog.debug("Inicio: servicioRecibidoAnotado");
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("codServicio:" + codServicio);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("fechaInicio:" + fechaInicio);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("especialidad:" + especialidad);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("familiaProfesional:" + familiaProfesional);
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("areaConocimientos:" + areaConocimientos);
    }

    if (myLog.isDebugEnabled()) {
      myLog.debug("idServicio:" + idServicio);
    }

    int iAnotado = -1;

    // Dado que pueden oscilar vigentes y entrar y salir en la lista, es necesario recorrer la lista
    // de principio a fin.
    if (myLog.isDebugEnabled()) myLog.debug("aServicios" + aServicios);
    // A null or empty list yields -1.
    if (aServicios == null) return iAnotado;


    String idServicioAct = null;
    String codServicioAct = null;
    String fechaInicioAct = null;
    Fecha fechaInicioActF = null;
    String fechaInicioAnt = null;
    Fecha fechaInicioAntF = null;
    String fechaFinAct = null;
    String fechaOfrecimientoAct = null;
    String fechaRequerimientoAct = null;


    String especialidadAct = null;
    String familiaProfesionalAct = null;
    String areaConocimientosAct = null;
    String numCursAct = null;


    // Today's date is fixed before the loop so all phases are computed against the same moment.
    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();
    Fecha fechaInicioF = new Fecha(fechaInicio);

    String faseServicio = null;
    boolean encontrado = false;
    // Stops early only on an identifier match. Otherwise the whole list is scanned so later
    // matches can replace earlier ones.
    for (int i = 0; i < aServicios.size() && !encontrado; i++) {
      if (myLog.isDebugEnabled()) {
        myLog.debug("i:" + i);
      }
      // Elements must be InfoSerRec, or the cast throws ClassCastException.
      InfoSerRec infoSerRecAct = (InfoSerRec) aServicios.get(i);
      idServicioAct = (String) infoSerRecAct.get("CAM_DEM_IDE_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("idServicioAct:" + idServicioAct);
      }
      codServicioAct = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("codServicioAct:" + codServicioAct);
      }
      fechaInicioAct = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
      fechaInicioActF = new Fecha(fechaInicioAct);
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaInicioAct:" + fechaInicioAct);
      }
      fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaFinAct:" + fechaFinAct);
      }
      fechaOfrecimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_OFR");
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
      }
      fechaRequerimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_REQ");
      if (myLog.isDebugEnabled()) {
        myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
      }

      especialidadAct = (String) infoSerRecAct.get("CAM_DEM_ESP");
      if (myLog.isDebugEnabled()) {
        myLog.debug("especialidadAct:" + especialidadAct);
      }
      familiaProfesionalAct = (String) infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
      }
      areaConocimientosAct = (String) infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
      if (myLog.isDebugEnabled()) {
        myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
      }
      numCursAct = (String) infoSerRecAct.get("CAM_DEM_NUM_CUR_SER");


      if (myLog.isDebugEnabled()) {
        myLog.debug("Determinamos de que fase del servicio se trata.");
      }
      // Only phase "2" is accepted below; other phases never change the result.
      faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicioAct,
          fechaFinAct,
          fechaOfrecimientoAct,
          fechaRequerimientoAct,
          oFechaActualS);
      if (myLog.isDebugEnabled()) {
        myLog.debug("faseServicio:" + faseServicio);
      }

      /*
       * 1) Servicio en curso con la misma fecha de inicio y sin fecha de finalización.
       * 2) Si hay varios, nos quedamos con el de fecha de inicio más reciente.
       * 3) Cumpla especialidad,familia y familia area de conocimientos, código curso o cod eg.
      */
      if (faseServicio.equalsIgnoreCase("2") &&
          codServicio != null &&
          codServicio.equalsIgnoreCase(codServicioAct) &&
          fechaInicioAct != null &&

          fechaInicioActF.comparaFechas(fechaInicioF, false) == 0 && (fechaFinAct == null || fechaFinAct.equals(""))
          ) {
        if (myLog.isDebugEnabled()) {
          myLog.debug("El servicio en curso cumple");
        }
        if ((especialidadAct == null || especialidadAct.equals("") || (especialidadAct != null && especialidadAct.equalsIgnoreCase(especialidad))) &&
            (familiaProfesionalAct == null || familiaProfesionalAct.equals("") || (familiaProfesionalAct != null && familiaProfesionalAct.equalsIgnoreCase(familiaProfesional))) &&
            (areaConocimientosAct == null || areaConocimientosAct.equals("") || (areaConocimientosAct != null && areaConocimientosAct.equalsIgnoreCase(areaConocimientos))) &&
            (peticioSEPE || (!peticioSEPE && areFieldsEqual(numCurs, numCursAct)))) {
          if (myLog.isDebugEnabled()) {
            myLog.debug("Especialidad,Familia Profesional,Area Conocimientos,Código Curso y Código EG cumple");
          }

          // With an identifier given, only the first record whose CAM_DEM_IDE_SER equals it
          // exactly is returned. Other qualifying records are ignored, giving -1 if none carries
          // that identifier.
          if (idServicio != null && !idServicio.equals("")) {

            // Si no existe, identificador, nos quedamos con el último
            // servicio recibido (el servicio recibido más reciente).

            // Caso de que un MNT1 nos haya reenviado el servicio con un identificador (su interlocutor inicial), mandamos respuesta solo
            // para el que tenga este idservicio.
            if (idServicioAct != null && !idServicioAct.equals("") && idServicio.equals(idServicioAct)) {
              if (myLog.isDebugEnabled()) {
                myLog.debug("Se ha recibido identificador y es válido");
              }
              iAnotado = i;
              encontrado = true;
            }
          } else {
            // Mandamos respuesta para el servicio recibido más reciente.
            if (iAnotado != -1) {
              fechaInicioAnt = (String) ((InfoSerRec) aServicios.get(iAnotado)).get("CAM_DEM_FEC_INI_SER");
              if (myLog.isDebugEnabled()) {
                myLog.debug("fechaInicioAnt:" + fechaInicioAnt);
              }
              fechaInicioAntF = new Fecha(fechaInicioAnt);

              // Every candidate already compares equal to fechaInicio, so this comparison normally
              // returns 0 and the later record wins. In practice the last matching record in list
              // order is kept.
              if (fechaInicioActF.comparaFechas(fechaInicioAntF, false) != -1)
                iAnotado = i;
            } else
              iAnotado = i;
          }
        }
      }

      if (myLog.isDebugEnabled()) {
        myLog.debug("iAnotado:" + iAnotado);
      }

    }


    if (myLog.isDebugEnabled()) {
      myLog.debug("Fin: servicioRecibidoAnotado --> Resultado:" + iAnotado);
    }
    return iAnotado;
  }

  }

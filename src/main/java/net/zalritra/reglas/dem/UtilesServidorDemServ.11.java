package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.Collections;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoSerRec;
import net.util.datos.ordenacion.OrdenadorFecha;
import net.util.datos.ordenacion.OrdenadorInverso;
import net.util.datos.ordenacion.OrdenadorMultiple;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Server-side checks on the services received within a demand: phases, suspensions, blocks and
 * course data.
 */
public class UtilesServidorDemServ {

Logger myLog = Logger.getLogger(this.getClass());

/**
 * Cerca un servei de formació que estigui al estat vigent, és a dir, que tingui una data incicial
 * i data final però sense data ofrecida ni requerida
 */
private boolean existeixServeiDeFormacioVigent(String idServei, InfoDem infoDem, InterfaceSesionUsuario oSesionUsuario, InterfaceInfoProceso oInfoProceso) throws Exception {

    // Recuperar el modulo y proceso del InterfaceInfoProceso
    String modulo = oInfoProceso.getModulo();
    String proceso = oInfoProceso.getProceso();

    EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();

    // Cerca el servei en curs de formació en aquella demanda
    ArrayList totsServeis = fachada.consultarServiciosRecibidos(infoDem, oSesionUsuario, modulo, proceso);

    // Phase "2" is the in-progress phase; the first match ends the search.
    String dataAct = new Fecha().fechaAString();

    for (int i = 0; i < totsServeis.size(); i++) {
        InfoSerRec act = (InfoSerRec) totsServeis.get(i);
        // The service with the same id is skipped, so a service being edited is not compared with
        // itself. idServei must not be null. Only automatically suspensive service codes are
        // considered.
        if (!idServei.equals(act.get("CAM_DEM_IDE_SER")) // no es comprova amb si mateix
                && (UtilesDem.esServicioSuspAuto((String) act.get("CAM_DEM_COD_SER"), oSesionUsuario))) {
            String dataIni = (String) act.get("CAM_DEM_FEC_INI_SER");
            String dataFi = (String) act.get("CAM_DEM_FEC_FIN_SER");
            String dataOfe = (String) act.get("CAM_DEM_FEC_FIN_SER");
            String dataReq = (String) act.get("CAM_DEM_FEC_FIN_SER");
            // Obtenim la fase del servei evaluat
            if (InfoSerRec.obtenerFaseServicio(dataIni, dataFi, dataOfe, dataReq, dataAct).equals("2"))
                return true; // Si troba un servei que estigui en estat vigent el retorna sense seguir recorrent el vector
        }
    }

    return false;
}

/**
 * Cerca un servei de formació que estigui al estat vigent, és a dir, que tingui una data incicial
 * i data final però sense data ofrecida ni requerida i que produeixi una suspensió de la prestació
 * que vingui indicada en l'iniDate
 */
private boolean existeixServeiSuspensioAutomVigent(String idServei, InfoDem infoDem,
                                 InterfaceSesionUsuario oSesionUsuario, InterfaceInfoProceso oInfoProceso) throws Exception {

    // Recuperar el modulo y proceso del InterfaceInfoProceso
    String modulo = oInfoProceso.getModulo();
    String proceso = oInfoProceso.getProceso();

    EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();

    // Cerca el servei en curs de formació en aquella demanda
    ArrayList totsServeis = fachada.consultarServiciosRecibidos(infoDem, oSesionUsuario, modulo, proceso);

    Fecha fecAct = new Fecha(); // data actual
    String dataAct = fecAct.fechaAString();

    for (int i = 0; i < totsServeis.size(); i++) {

        InfoSerRec act = (InfoSerRec) totsServeis.get(i);

        if (!idServei.equals(act.get("CAM_DEM_IDE_SER")) // no es comprova amb si mateix
                && (UtilesDem.esServicioSuspAuto((String) act.get("CAM_DEM_COD_SER"), oSesionUsuario))) {

            String dataIni = (String) act.get("CAM_DEM_FEC_INI_SER");
            String dataFi = (String) act.get("CAM_DEM_FEC_FIN_SER");
            String dataOfe = (String) act.get("CAM_DEM_FEC_FIN_SER");
            String dataReq = (String) act.get("CAM_DEM_FEC_FIN_SER");
            // Obtenim la fase del servei evaluat
            if (InfoSerRec.obtenerFaseServicio(dataIni, dataFi, dataOfe, dataReq, dataAct).equals("2")) {
                Fecha fecIni = new Fecha(dataIni); // data d'inici del servei actual
                // si la data de hui és major o igual a la d'inici del servei
                if (fecAct != null && fecIni != null && fecAct.comparaFechas(fecIni, false) >= 0)
                    return true; // Si troba un servei que estigui en estat vigent el retorna sense seguir recorrent el vector
            }
        }
    }

    return false;
}

/**
 * Cerca un servei de formació que estigui al estat vigent, és a dir, que tingui una data d'inici
 * i final state però sense data ofrecida ni data requerida i que produeixi una suspensió de prestació
 * que vingui indicada en l'iniDate. Si n'hi ha mes d'un, escull el que tinga la data mes avançada
 * de final de suspensió.
 */
private InfoSerRec properServeiSuspensioAutomVigent(String idServei, InfoDem infoDem,
                                 InterfaceSesionUsuario oSesionUsuario, InterfaceInfoProceso oInfoProceso) throws Exception {

    // Every failure inside, including a facade error or a bad date, is logged and ends in null.
    // Callers get the same null for "none found" and "error".
    try {

        if (this.myLog.isDebugEnabled())
            this.myLog.debug("Inicio: properServeiSuspensioAutomVigent");

        ArrayList alServicios = new ArrayList();

        // Recuperar el modulo y proceso del InterfaceInfoProceso
        String modulo = oInfoProceso.getModulo();
        String proceso = oInfoProceso.getProceso();

        EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();

        // Cerca el servei en curs de formació en aquella demanda
        ArrayList totsServeis = fachada.consultarServiciosRecibidos(infoDem, oSesionUsuario, modulo, proceso);

        Fecha fecAct = new Fecha(); // data actual
        String dataAct = fecAct.fechaAString();

        for (int i = 0; i < totsServeis.size(); i++) {

            InfoSerRec infoSer_i = (InfoSerRec) totsServeis.get(i);
            String codSer_i = (String) infoSer_i.get("CAM_DEM_COD_SER");

            if (this.myLog.isDebugEnabled())
                this.myLog.debug(" properServeiSuspensioAutomVigent, i="+i+"servicio="+codSer_i);

            if (!idServei.equals(infoSer_i.get("CAM_DEM_IDE_SER")) // no es comprova amb si mateix
                    && (UtilesDem.esServicioSuspAuto(codSer_i, oSesionUsuario))) {

                String dataIni = (String) infoSer_i.get("CAM_DEM_FEC_INI_SER");
                String dataFi = (String) infoSer_i.get("CAM_DEM_FEC_FIN_SER");
                String dataOfe = (String) infoSer_i.get("CAM_DEM_FEC_FIN_SER");
                String dataReq = (String) infoSer_i.get("CAM_DEM_FEC_FIN_SER");
                // Obtenim la fase del servei evaluat
                if (InfoSerRec.obtenerFaseServicio(dataIni, dataFi, dataOfe, dataReq, dataAct).equals("2")) {
                    Fecha fecIni = new Fecha(dataIni); // data d'inici del servei actual

                    // si la data de hui és major o igual a la d'inici del servei
                    if (fecAct != null && fecIni != null && fecAct.comparaFechas(fecIni, false) >= 0) {

                        // La causa de suspensión del servicio se obtiene de las tablas de valores
                        InterfaceTV oTV = oInfoProceso.getInterfaceTV();
                        // The suspension cause comes from the value tables keyed by service code.
                        String causaSer_i = oTV.getElemento("SERVICIO-CAUSITDE", codSer_i, null);

                        if (causaSer_i!=null) {
                          // A service is skipped when the value tables give it no cause or the end
                          // date cannot be calculated.
                          String sFechaFinSusp = UtilesDem.calculoFechaFinSuspension_Servicio(oSesionUsuario, codSer_i,
                              causaSer_i, (String) infoSer_i.get("CAM_DEM_FEC_FIN_PRE"),
                              (String)infoSer_i.get("CAM_DEM_FEC_FIN_SER") );

                          if (sFechaFinSusp!=null) {
                            // Ahora compruebo si la fecha que ha salido es anterior a la actual, en cuyo caso
                            //   le voy a poner la fecha actual ==> El servicio ha finalizado hoy entonces.
                            if (new Fecha(sFechaFinSusp).comparaFechas(fecAct, false) < 0)
                                sFechaFinSusp = fecAct.fechaAString();

                            // En este punto también comprobamos que la fecha obtenida sea menor que si sumamos a la
                            // fecha de inicio de servicio el VALMAXSU de la causa (en el caso de que exista).
                            String periodoMax = oTV.getElemento("CAUSITDE-VALMAXSU", causaSer_i, null);
                            if (periodoMax!=null) {
                              // VALMAXSU caps the suspension at the service start plus that many
                              // days. For example, start 01/03 with VALMAXSU 30 gives a cap of
                              // 31/03, so a computed end of 15/04 becomes 31/03. A non-numeric
                              // value throws here; the outer catch then makes the method return
                              // null. fecIni is local to this iteration, so moving it forward
                              // affects no other service.
                              int tmpPeriodo = Integer.parseInt(periodoMax);
                              fecIni.sumaDias(tmpPeriodo);

                              if (new Fecha(sFechaFinSusp).comparaFechas(fecIni, false)>0) {
                                  if (this.myLog.isDebugEnabled())
                                      this.myLog.debug(" properServeiSuspensioAutomVigent, la fecha supera CAUSITDE-VALMAXSU ");

                                // La fecha de fin de suspensión supera el valor máximo. Se ajusta al inicio+dias_máximo
                                sFechaFinSusp = fecIni.fechaAString();
                              } // Fin - if - si la fecha calculada es superior al inicio + máximo
                            } // Fin de - if - si existe un valor máximo para la causa de suspensión

                            // Ahora me falta comprobar si la nueva fecha a poner como fin de suspensión es
                            //  posterior a hoy
                            Fecha fFechaFinSusp = new Fecha(sFechaFinSusp);
                            // This second clamp has to come after the VALMAXSU cap, because the
                            // cap can land in the past. For example, start 01/01 with a 30-day
                            // maximum gives 31/01, and if today is 10/03 the end becomes 10/03.
                            // The stored end is therefore never earlier than today.
                            if (fFechaFinSusp.comparaFechas(fecAct, false)<0) {
                              if (this.myLog.isDebugEnabled())
                                  this.myLog.debug(" properServeiSuspensioAutomVigent, la fecha es anterior a hoy ");
                              sFechaFinSusp = fecAct.fechaAString();
                            }

                            // These values are written into the InfoSerRec taken from the facade
                            // list. The returned object carries the computed end and cause, which
                            // the stored record does not.
                            infoSer_i.put("CAM_DEM_FEC_FIN_SUS", sFechaFinSusp);
                            infoSer_i.put("CAM_SER_CAU_SIT", causaSer_i);

                            // Añadirlo al array list
                            alServicios.add(infoSer_i);

                          } // Fin de - if - si se ha podido calcular la fecha de fin de susp.

                        } // Fin de - if - si la causa de suspensión existe

                    } // Fin de - if - si la fecha evaluada (hoy) es superior al comienzo del servicio

                } // Fin de - if - si en la fase del servicio estamos, es de EN_CURSO.

            } // Fin de - if - si el servicio es suspensivo automáticamente

        } // Fin de - for - iteración recorriendo todos los servicios

        // Ahora se compruba si se ha encontrado algo y se ordena por fecha de fin de suspensión
        if (alServicios!=null && alServicios.size()>0) {
            // The doc asks for the latest suspension end, so the first two keys are wrapped in
            // OrdenadorInverso. Ties on suspension end fall back to the later CAM_DEM_FEC_FIN_PRE,
            // then to the earlier start date. Element 0 is the chosen service.
            OrdenadorMultiple ordenacion = new OrdenadorMultiple();
            ordenacion.addOrdenacion(new OrdenadorInverso(new OrdenadorFecha("CAM_DEM_FEC_FIN_SUS", true)));
            ordenacion.addOrdenacion(new OrdenadorInverso(new OrdenadorFecha("CAM_DEM_FEC_FIN_PRE", true)));
            ordenacion.addOrdenacion(new OrdenadorFecha("CAM_DEM_FEC_INI_SER", true));

            Collections.sort(alServicios, ordenacion);

            if (this.myLog.isDebugEnabled())
                this.myLog.debug("Inicio: properServeiSuspensioAutomVigent, array ordenado ");

            return (InfoSerRec)alServicios.get(0);
        }

    } // Fin de - try -
    catch(Exception e) {
      this.myLog.error("properServeiSuspensioAutomVigent, Excepción.", e);
    } // Fin del - catch -

    return null;
} // Fin de - properServeiSuspensioAutomVigent(String, InfoDem, InterfaceSesionUsuario, InterfaceInfoProceso) -

/**
 * Cerca un servei en un IniDate i retorna la posicio que es troba. en cas de no encontrar-lo
 * retorna -1
 */
public int existeixServeiEnCA(InterfaceSesionUsuario isu, InfoSerRec servei, ArrayList totsServeis) throws DatosException {
    // A null or empty list returns -1 without reading servei.
    if (totsServeis != null && !totsServeis.isEmpty()) {
        try {
            String codiServ = (String) servei.get("CAM_DEM_COD_SER");
            String dataIni = (String) servei.get("CAM_DEM_FEC_INI_SER");
            for (int i = 0; i < totsServeis.size(); i++) {
                InfoSerRec infoSerRecAct = (InfoSerRec) totsServeis.get(i);
                String codiLocal = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
                // A match needs the same service code and a start date on the same day. A null
                // start date on servei never matches.
                if (codiLocal.equals(codiServ) && dataIni != null) {
                    String dataIniLocal = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
                    Fecha fLocal = new Fecha(dataIniLocal);
                    Fecha fServ = new Fecha(dataIni);
                    if (fLocal.comparaFechas(fServ, false) == 0)
                        return i;
                }
            }
            return -1;
        } catch (FechaException e) {
            this.myLog.error("Error processant dates a existeixServeiEnCA", e);
            throw new DatosException("ERROR GENERAL DATOS");
        } catch (Exception e) {
            this.myLog.error("Error general a existeixServeiEnCA", e);
            throw new DatosException("ERROR GENERAL DATOS");
        }
    } else
        return -1;
} //  --- fin de método: existeixServeiEnCA

/**
 * Checks if "Area Conocimiento" "Familia" "Especialidad" "Numero curso" duplicated
 */
private boolean isServeiFormOcupMandatoryDataDuplicated(String codServei, String areaCon, String fam, String espe,
                                                        String numCurs, String areaConAct, String famAct,
                                                        String espeAct, String numCursAct, boolean peticioSEPE) {
    // Any code not starting with "31" is reported as duplicated without comparing fields.
    // codServei must not be null.
    if (!codServei.startsWith("31")) { //curs formacio ocupacional
        return true; //c'est bon
    }
    // For a SEPE request the course number is ignored, and only area, family and specialty must
    // match.
    if (areFieldsEqual(areaCon, areaConAct) && areFieldsEqual(fam, famAct) &&
            areFieldsEqual(espe, espeAct) &&
            (peticioSEPE ||
             (!peticioSEPE && areFieldsEqual(numCurs, numCursAct)))) {
        return true;
    }
    return false;
}

/**
 * Dos Strings enviats desde el XML de dades poden ser nulls indistintament
 * no es igual nul.equals(s) que s.equals(nul)
 */
private boolean areFieldsEqual(String field1, String field2) {
    // A null and an empty string count as equal. For example, (null, "") is true, ("A", null) is
    // false and ("", "A") is false.
    if ( (field1 != null && !field1.equals("")) ||
        (field2 != null && !field2.equals("")))
        if (field1 != null && field2 != null)
            return field1.equals(field2);
        else
            return false;
    return true;
}

/**
 * Dos String enviats desde el XML de dades poden ser nulls indistintament
 * no es igual nul.equals(s) que s.equals(nul)
 * i a més son en format Data i s'ha d'utilitzar sols les dades necessaries per decidir la igualtat
 */
private boolean hasBeenModified(String oldStr, String newStr) {
   // Both null means unchanged and exactly one null means changed. Two values are compared as
   // dates, so different spellings of the same day count as unchanged. A parse error is swallowed
   // and reported as unchanged.
   if ( (oldStr == null) && (newStr == null) )
        return false;
    if ( (oldStr != null) && (newStr != null) )
        try {
            Fecha oldFec = new Fecha(oldStr);
            Fecha newFec = new Fecha(newStr);
            if (oldFec.comparaFechas(newFec) != 0)
                return true;
        } catch (Exception e) {
        }
    else
        return true;

    return false;
}

/**
 * Anteriorment cal fer les comprovacions pertinents
 * Mira si existeix algun servei de la demanda que sea de una des clases SUSPENSIVAS automaticas amb
 * data fin, o si no, date preisto final, posterior a la data fi_ser, o data fin_pre si l'anterior es null,
 * del servei passat per parametre.
 */
private boolean existeixServeiAmbDataFiPosterior(String idServei, ArrayList totsServeis, String newFecFin,
                                                 String newFecFinPrev, InterfaceSesionUsuario oSesionUsuario) throws FechaException {
     // Retorna true si existeix algun servei amb data fi_ser i de la fase suspensiu automatic, major a newFecFin
     // o si no null, si existeix algun servei amb fin_pre major a newFecFin
    try {
        // newFecFin takes precedence over newFecFinPrev. The field read from the other services
        // follows the same choice: CAM_DEM_FEC_FIN_SER when newFecFin is given,
        // CAM_DEM_FEC_FIN_PRE otherwise.
        Fecha fServ = null;
        if (newFecFin != null)
            fServ = new Fecha(newFecFin);
        else
            fServ = new Fecha(newFecFinPrev);

        for (int i = 0; i < totsServeis.size(); i++) {
            InfoSerRec act = (InfoSerRec) totsServeis.get(i);
            if ( !idServei.equals(act.get("CAM_DEM_IDE_SER")) && (UtilesDem.esServicioSuspAuto( (String) act.get("CAM_DEM_COD_SER"), oSesionUsuario))) // Esta en una clase suspensiva automatica
             {
                Fecha fServAct = null;
                if (newFecFin != null)
                    fServAct = new Fecha( (String) act.get("CAM_DEM_FEC_FIN_SER"));
                else
                    fServAct = new Fecha( (String) act.get("CAM_DEM_FEC_FIN_PRE"));

                // Only a strictly later date counts; an equal end date does not.
                if (fServAct.comparaFechas(fServ) > 0)
                    return true;
            }
        }
        return false;
    } catch (FechaException e) {
        // The exception is logged and rethrown unchanged. Other exceptions, such as a null
        // totsServeis, are not caught here.
        this.myLog.error("Error al mètode existeixServeiAmbDataFiPosterior()", e);
        throw e;
    }
} // Fin de - existeixServeiAmbDataFiPosterior -

/**
 * Comprueba si el servicio está bloqueado para el registro, según el proceso
 * o, en la gestión de servicios, según la fase del servicio.
 */
private boolean esCodigoBloqueoRegistro(InterfaceInfoProceso iip,
    String faseServicio, String srvCod, InterfaceSesionUsuario oSesionUsuario) throws Exception {
       if ( this.myLog.isDebugEnabled() )
           this.myLog.debug("INICIO:::esCodigoBloqueoRegistro");

    if ( this.myLog.isDebugEnabled() )
        this.myLog.debug(
            "INICIO:::esCodigoBloqueoRegistro Proceso: " + iip.getProceso());

    if ( this.myLog.isDebugEnabled() )
        this.myLog.debug(
            "INICIO:::esCodigoBloqueoRegistro Fase: " + faseServicio);

    if ( this.myLog.isDebugEnabled() )
        this.myLog.debug(
            "INICIO:::esCodigoBloqueoRegistro srvCod: " + srvCod);


    boolean bRes=false;
    if (iip == null)
        throw new Exception("ERDEM0002");

    // Outside GESTION_SERVICIOS the block is looked up by the caller's own process name. Inside
    // it, the service phase picks the process: 2 maps to REGISTRAR_SERVICIO_CURSO, 1 to
    // REGISTRAR_SERVICIO_RECIBIDO, 3 to OFRECER_SERVICIO and 4 to SOLICITAR_SERVICIO. Any other
    // phase gives false, and a null phase throws in that branch.
    if (!iip.getProceso().equalsIgnoreCase(
            "GESTION_SERVICIOS"))
        {
        bRes=oSesionUsuario.esServicioBloqueado(iip.getProceso(), srvCod);
        if ( this.myLog.isDebugEnabled() )
            this.myLog.debug("SALIDA:::esCodigoBloqueoRegistro " + bRes);
        return bRes;
        }
    else
        {
            if ( this.myLog.isDebugEnabled() )
                this.myLog.debug("SALIDA:::esCodigoBloqueoRegistro " +
                 "Fase del servicio " +  faseServicio);

            if (faseServicio.equals("2"))
                {
                if (oSesionUsuario.esServicioBloqueado(
                    "REGISTRAR_SERVICIO_CURSO", srvCod))
                    {
                    bRes = true;
                    }
                }
            if (faseServicio.equals("1"))
                {
                if (oSesionUsuario.esServicioBloqueado(
                    "REGISTRAR_SERVICIO_RECIBIDO", srvCod))
                    {
                    bRes = true;
                    }
                }
            if (faseServicio.equals("3"))
                {
                if (oSesionUsuario.esServicioBloqueado(
                    "OFRECER_SERVICIO", srvCod))
                    {
                    bRes = true;
                    }
                }
            if (faseServicio.equals("4"))
                {
                if (oSesionUsuario.esServicioBloqueado(
                    "SOLICITAR_SERVICIO", srvCod))
                    {
                    bRes = true;
                    }
                }


        if ( this.myLog.isDebugEnabled() )
            this.myLog.debug("SALIDA:::esCodigoBloqueoRegistro " + bRes);
        }

    return bRes;
    } // Fin de - esCodigoBloqueoRegistro - InterfaceInfoProceso, String

/**
 * Comprueba si el servicio está bloqueado para la anulación, según el proceso
 * o, en la gestión de servicios, según la fase del servicio.
 */
private boolean esCodigoBloqueoAnular(InterfaceInfoProceso iip,
    String faseServicio, String srvCod, InterfaceSesionUsuario oSesionUsuario) throws Exception {
       if ( this.myLog.isDebugEnabled() )
           this.myLog.debug("INICIO:::esCodigoBloqueoAnular");

    if ( this.myLog.isDebugEnabled() )
        this.myLog.debug("INICIO:::esCodigoBloqueoAnular Proceso: " + iip.getProceso());

    if ( this.myLog.isDebugEnabled() )
        this.myLog.debug("INICIO:::esCodigoBloqueoAnular Fase: " + faseServicio);

    if ( this.myLog.isDebugEnabled() )
    this.myLog.debug("INICIO:::esCodigoBloqueoAnular srvCod: " + srvCod);


    boolean bRes=false;
    if (iip == null)
        throw new Exception("ERDEM0002");

    if (!iip.getProceso().equalsIgnoreCase(
            "GESTION_SERVICIOS"))
        {
        bRes=oSesionUsuario.esServicioBloqueado(iip.getProceso(), srvCod);
        if ( this.myLog.isDebugEnabled() )
            this.myLog.debug("SALIDA:::esCodigoBloqueoAnular " + bRes);
        return bRes;
        }
    else
        {
            // The phase maps to an annulment process here: 4 maps to ANULAR_SOLICITUD_SERVICIO, 1
            // and 2 to ANULAR_REALIZACION_SERVICIO, and 3 to ANULAR_OFRECIMIENTO_SERVICIO. Other
            // phases give false.
            if (faseServicio.equals("4"))
            {
                if (oSesionUsuario.esServicioBloqueado(
                        "ANULAR_SOLICITUD_SERVICIO", srvCod))
                {
                    bRes = true;
                }
            }

            if (faseServicio.equals("2")||
                faseServicio.equals("1"))
            {
                if (oSesionUsuario.esServicioBloqueado(
                        "ANULAR_REALIZACION_SERVICIO", srvCod))
                {
                    bRes = true;
                }
            }


            if (faseServicio.equals("3"))
            {
                if (oSesionUsuario.esServicioBloqueado(
                        "ANULAR_OFRECIMIENTO_SERVICIO", srvCod))
                {
                    bRes = true;
                }
            }


        if ( this.myLog.isDebugEnabled() )
            this.myLog.debug("SALIDA:::esCodigoBloqueoAnular " + bRes);
        }

    return bRes;
    } // Fin de - esCodigoBloqueoAnular - InterfaceInfoProceso, String


/**
 * Checks that course fields on an existing service were only changed where its current phase
 * allows it. The phase is recomputed from the stored dates and today.
 */
private boolean dadesCursosCorrectes(String numCurs, String nomCurs, String numHores, String textDesc,
                                     String procedencia, String faseServicioNew,  InfoSerRec serveiAnt) throws Exception {
    //calculem fase servei actual
    String fechaInicio = (String) serveiAnt.get("CAM_DEM_FEC_INI_SER");
    String fechaFin = (String) serveiAnt.get("CAM_DEM_FEC_FIN_SER");
    String fechaOfrecimiento = (String) serveiAnt.get("CAM_DEM_FEC_OFR");
    String fechaRequerimiento = (String) serveiAnt.get("CAM_DEM_FEC_REQ");
    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();

    String faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicio, fechaFin,
            fechaOfrecimiento,
            fechaRequerimiento,
            oFechaActualS);

    // While the service is still requested, every course field may change.
    if (faseServicio.equals("4")) { //solicitat
        return true;
    }

    String numCursAct = (String) serveiAnt.get("CAM_DEM_NUM_CUR_SER");
    String nomCursAct = (String) serveiAnt.get("CAM_DEM_NOM_CUR_SER");
    String numHoresAct = (String) serveiAnt.get("CAM_DEM_NUM_HOR_SER");
    String textDescAct = (String) serveiAnt.get("CAM_DEM_TEX_DES_SER");

    // The course number may differ only when the stored service is offered (3), comes from
    // procedencia "4" and moves to phase "2". The same rule applies to the description below.
    if ( !areFieldsEqual(numCurs,numCursAct) &&
        //nomes es pot modificar si es ofert amb procedencia 4 i passa a en curs
        !(faseServicio.equals("3") &&
         procedencia != null && procedencia.equals("4") &&
        faseServicioNew.equalsIgnoreCase("2")) ) {

        return false;
    }

    // The course name can never be changed once the service is past phase 4.
    if ( !areFieldsEqual(nomCurs, nomCursAct) )
    {
        return false;
    }

    // The number of hours can be changed only while the stored service is in phase 3.
    if ( //nomes es pot modificar quan es ofert
        !faseServicio.equals("3") &&
        !areFieldsEqual(numHores, numHoresAct) ) {

        return false;
    }

    if ( !areFieldsEqual(textDesc, textDescAct) &&
        //nomes es pot modificar si es ofert amb procedencia 4 i passa a en curs
        !(faseServicio.equals("3") &&
         procedencia != null && procedencia.equals("4") &&
         faseServicioNew.equalsIgnoreCase("2")) ) {

        return false;
    }

    return true;
}

/**
 * Checks if "Numero de curs / Identificador" is duplicated, unless the
 * "Duplicitat Curs" indicator is "S".
 */
private boolean isNumCursDuplicated(EJBFachadaDemanda fachada,
        InterfaceSesionUsuario oSesionUsuario, String modulo, String proceso, String numCurs, InfoDem infoDem,
        String indDuplicitatAct) throws DatosException {

    // The duplicate check is off when the indicator is "S", in any case.
    if (indDuplicitatAct != null && "S".equalsIgnoreCase(indDuplicitatAct))
        return false;

    String perCod, tipDoc, numDoc, letDoc;
    // The person is identified by code and document type, number and letter taken from the demand.
    perCod = (String) infoDem.get("CAM_PFS_COD");
    tipDoc = (String) infoDem.get("CAM_PFS_TIP_DOC");
    numDoc = (String) infoDem.get("CAM_PFS_NUM_DOC");
    letDoc = (String) infoDem.get("CAM_PFS_LET_DOC");

    try {
        return fachada.isNumCursDuplicat( numCurs, perCod, tipDoc, numDoc, letDoc, oSesionUsuario);
    }
    catch(Exception e) {
        // Any facade failure becomes a DatosException carrying only its message.
        throw new DatosException(e.getMessage());
    }

}

} // Fin de - UtilesServidorDemServ -

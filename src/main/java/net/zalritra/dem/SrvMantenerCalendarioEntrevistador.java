package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.datos.Usuarios;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoEntidad;
import net.obj.InfoUsuario;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDemCal;

import org.apache.log4j.Logger;

/**
 * Permite: consultar el calendario del entrevistador, mantenerlo y
 * regenerarlo.
 *
 **/
public class SrvMantenerCalendarioEntrevistador implements InterfaceAcciones {

    /**
     * InterfaceInfoProceso a la espera de ser cargado con los datos de la
     * acción
     **/
    InterfaceInfoProceso m_iip;

    /**
     * InterfaceSesionUsuario que porta la información de seguridad del
     * usuario asociado a la acción
     **/
    InterfaceSesionUsuario m_isu;

    /**
     * Used to mark the container transaction for rollback, and also handed to the regeneration
     * utility.
     */
    SessionContext m_sc;

    Logger myLog = Logger.getLogger(getClass());

    boolean m_bAmbitoExcluyeCA = false;
    boolean m_emitirDarde = false;

    public SrvMantenerCalendarioEntrevistador(InterfaceInfoProceso _iip,
                                              InterfaceSesionUsuario _isu, SessionContext _sc) {

        m_iip = _iip;
        m_isu = _isu;
        m_sc = _sc;

    }

    /**
     * Según la clave del InterfaceInfoProceso realiza la acción que
     * corresponde.
     * <p>
     * Se devuelve el objeto con los resultados de la acción (el mismo objeto
     * con el que se hizo la llamada).
     * <p>
     * Las incidencias se dejan en el MapaMsgErrores contenido en el
     * InterfaceInfoProceso, además del log correspondiente.
     *
     * @return InterfaceInfoProceso
     */
    public InterfaceInfoProceso realizaAccion() {

        // The action key selects the handler. An unknown key returns m_iip unchanged with no error
        // added, while a null key throws and is reported as ERDEM0002.
        try {
            if (myLog.isDebugEnabled()) {
                myLog.debug("Dentro de realizaAccion");
            }

            // El campo clave de m_iip tiene el valor de la acción
            // asociada que se quiere realizar para enlazar con el método
            // específico para resolverla

            String accion = m_iip.getClave();

            // Consultar la información relativa al calendario del entrevistador
            if (accion.equals("CONSULTA_ENTREVISTADOR")) {
                return procesarConsultaMantCaleEntrevistador();
                // Consultar el calendario del entrevistador
            } else if (accion.equals("CONSULTA_CALENDARIO")) {
                return procesarConsultaCaleEntrevistador();
                // Mantener el calendario modificado para una semana
            } else if (accion.equals("MODIFICA_CALENDARIO_SEMANA")) {
                return procesarModificacionCalSemana();
                // Mantener el calendario modificado para una fecha
            } else if (accion.equals("MODIFICA_CALENDARIO_FECHA")) {
                return procesarModificacionCalFecha();
                // Regenerar el calendario
            } else if (accion.equals("REGENERA_CALENDARIO")) {
                return procesarRegeneracionCale();
                // Obtener las entidades gestoras para mostrarlas en el combo de
                // la página de mantenimiento del calendario
            } else if (accion.equals("OBTENER_EG")) {
                return obtenerEGMantener();
            }

        } catch (Exception e) {

            // Each handler catches its own exceptions, so only failures in the dispatch itself
            // reach this point.
            myLog.error(e
                    + "realizaAccion(). Excepción." + "\n m_iip.getClave():"
                    + m_iip.getClave());

            m_iip.getMapaMsgErrores().addError(
                    "ERDEM0002");
        } //fin try-catch

        return m_iip;
    }// fin realizaAccion

    /**
     * Este método Consulta la información de un Usuario de tipo entrevistador
     * necesaria para la página de Mantenimiento del Calendario. Concretamente
     * asigna en m_iip el objeto InfoUsuario solicitado.
     *
     * @return InterfaceInfoProceso
     */
    private InterfaceInfoProceso procesarConsultaMantCaleEntrevistador() {

        if (myLog.isDebugEnabled()) {
            myLog.debug("Entrada en procesarConsultaMantCaleEntrevistador");
        }

        try {

            // Se consulta la información del calendario del Entrevistador
            consultaMantCaleEntrevistador();

            // Completamos la información
            boolean result;
            // The result of the query step is not checked. Completion and transfer run regardless,
            // and only the error map decides the destination.
            result = completarMantCaleEntrevistador(null);

            if (myLog.isDebugEnabled()) {
                myLog.debug("result:" + result);
            }

            // Se prepara la transferencia para pasar a la página de
            // Mantenimiento del Calendario
            prepararTransferenciaConsulta();

            if (myLog.isDebugEnabled()) {
                myLog.debug("Salida de procesarConsultaMantCaleEntrevistador"
                        + m_iip.getDatos());
            }

        } catch (Exception e) {
            myLog.error(e
                    + "procesarConsultaMantCaleEntrevistador(). Excepción."
                    + "\n m_iip.getDatos():" + m_iip.getDatos());

        }// fin try-catch

        return m_iip;
    }//fin procesarConsultaMantCaleEntrevistador

    /**
     * Este método Consulta la información de un Usuario de tipo entrevistador
     * necesaria para la página de Mantenimiento del Calendario. Concretamente
     * asigna en m_iip el objeto InfoUsuario solicitado.
     *
     * @return InterfaceInfoProceso
     */
    private InterfaceInfoProceso procesarConsultaCaleEntrevistador() {

        try {

            if (myLog.isDebugEnabled()) {
                myLog.debug("Entrada en procesarConsultaCaleEntrevistador");
            }

            // Se consulta la información del calendario del Entrevistador
            consultaCaleEntrevistador();

            // Completamos la información
            boolean result;
            // Unlike the maintenance view, this completion never generates entries. It only flags
            // obsolescence and loads the addresses.
            result = completarCaleEntrevistador(null);

            if (myLog.isDebugEnabled()) {
                myLog.debug("result:" + result);
            }

            // Se prepara la transferencia para pasar a la página de
            // Mantenimiento del Calendario
            prepararTransferenciaConsulta();

            if (myLog.isDebugEnabled()) {
                myLog.debug("Salida de procesarConsultaCaleEntrevistador"
                        + m_iip.getDatos());
            }

        } catch (Exception e) {
            myLog.error(e + "procesarConsultaCaleEntrevistador(). Excepción."
                    + "\n m_iip.getDatos():" + m_iip.getDatos());

        }// fin try-catch

        return m_iip;
    }//fin procesarConsultaCaleEntrevistador

    /**
     * Se consulta la información necesaria del response enviado por cliente en
     * el objeto InfoUsuario y pasado en m_iip para poder obtener información de
     * la base de datos con la finalidad de poder rellenar posteriormente el
     * objeto InfoUsuario que necesita la página de Mantenimiento del
     * Calendario.
     *
     * @return boolean indicando si ha ido bien o no.
     */
    private boolean consultaMantCaleEntrevistador() {

        if (myLog.isDebugEnabled()) {
            myLog.debug("Entrada en consultaMantCaleEntrevistador");
        }

        boolean bRetorno = true;
        Usuarios usuarios = new Usuarios();

        try {

            HashMap hDatosAux;
            InfoUsuario oInfoUsu;
            InfoEntidad oInfoEnt;
            String fechaInicio, fechaFin, idEntidad, tipoDoc, numDoc, letraDoc;

            hDatosAux = (HashMap) m_iip.getDatos(0);

            if (myLog.isDebugEnabled()) {
                myLog.debug("hDatosAux(1)" + hDatosAux);
            }

            // Obtenemos al m_iip todos los campos que necesitamos para la
            // obtención del calendario y entidad gestora
            oInfoUsu = (InfoUsuario) hDatosAux.get("infoUsu");
            oInfoEnt = (InfoEntidad) hDatosAux.get("infoEnt");
            fechaInicio = (String) hDatosAux.get("CAM_SEG_USR_FEC_INI");
            fechaFin = (String) hDatosAux.get("CAM_SEG_USR_FEC_FIN");
            // infoUsu must be present in the request. Its entity and document fields identify the
            // interviewer to look up.
            idEntidad = (String) oInfoUsu.get("CAM_SEG_USR_ETG_ID");
            tipoDoc = (String) oInfoUsu.get("CAM_SEG_USR_TIP_DOC");
            numDoc = (String) oInfoUsu.get("CAM_SEG_NUM_DOC");
            letraDoc = (String) oInfoUsu.get("CAM_SEG_LET_DOC");

            // Obtenemos el calendario del entrevistador
            oInfoUsu = usuarios.consultarEntrMantenimientoCalendario(tipoDoc,
                    numDoc, letraDoc, idEntidad, fechaInicio, fechaFin, m_isu);

            // From here on oInfoUsu holds the record read from the database, not the one from the
            // request. When it is null, that null is what gets stored as infoUsu, and the
            // completion step then does nothing.
            ArrayList aCalendario;
            // Si existe el entrevistador comprobamos si tiene calendario
            if (oInfoUsu != null) {
                aCalendario = (ArrayList) oInfoUsu.getCalendarioEntrevistador();

                // Si no hay calendario no hay que hacer nada salvo usar el del
                // request
                if (aCalendario == null || aCalendario.isEmpty()) {
                    // With no stored calendar the method returns at once and the request's infoUsu
                    // and infoEnt stay unchanged. The added ERDEM0169 then leaves accionDest empty
                    // in the transfer.
                    m_iip.getMapaMsgErrores()
                            .addError("ERDEM0169");

                    return true;

                    // Si tenemos fechas asignadas metemos el objeto en el devuelto
                } else {
                    oInfoUsu.setCalendarioEntrevistador(aCalendario);
                }
                // Obtener las fechas vigentes de la Entidad gestora para esas
                // fechas
                Entidades entidades = new Entidades();
                // Here the whole InfoEntidad from the request is replaced by the one read for the
                // date range. consultaCaleEntrevistador, by contrast, copies only the entity
                // calendar into the request's object.
                oInfoEnt = entidades.consultaEntidadCalendario(idEntidad,
                        fechaInicio, fechaFin, m_isu);

            } else {
                myLog
                        .warn("No existe el entrevistador para la entidad gestora indicada");

                m_iip.getMapaMsgErrores().addError(
                        "ERDEM0176");
            }

            hDatosAux.put("infoUsu", oInfoUsu);
            hDatosAux.put("infoEnt", oInfoEnt);

            if (myLog.isDebugEnabled()) {
                myLog.debug("hDatosAux(2)" + hDatosAux);
            }

            // The process data is reduced to this single map so that getDatos(0) in the following
            // steps reads the updated values.
            m_iip.getDatos().clear();
            m_iip.addDatos(hDatosAux);

            if (myLog.isDebugEnabled()) {
                myLog.debug("Salida de consultaMantCaleEntrevistador");
            }

        } catch (Exception e) {

            bRetorno = false;

            // Se muestra traza
            myLog.error(e + "consultaMantCaleEntrevistador(). Excepción."
                    + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError(
                    "ERDEM0002");

        } finally {
            // ///////////////////////////////////////////
            // Limpieza de Variables

            if (usuarios != null) {
                usuarios = null;
            } // fin if
        }//fin finally

        return bRetorno;
    }//fin consultaMantCaleEntrevistador

    /**
     * Se consulta la información necesaria del response enviado por cliente en
     * el objeto InfoUsuario y pasado en m_iip para poder obtener información de
     * la base de datos con la finalidad de poder rellenar posteriormente el
     * objeto InfoUsuario que necesita la página de Mantenimiento del
     * Calendario.
     *
     * @return boolean indicando si ha ido bien o no.
     */
    private boolean consultaCaleEntrevistador() {

        if (myLog.isDebugEnabled()) {
            myLog.debug("Entrada en consultaCaleEntrevistador");
        }

        boolean bRetorno = true;
        Usuarios usuarios = new Usuarios();

        try {

            HashMap hDatosAux;
            InfoUsuario oInfoUsu, oInfoUsuCal;
            InfoEntidad oInfoEnt;
            String fechaInicio, fechaFin, idEntidad, tipoDoc, numDoc, letraDoc;

            hDatosAux = (HashMap) m_iip.getDatos(0);

            if (myLog.isDebugEnabled()) {
                myLog.debug("hDatosAux(1)" + hDatosAux);
            }

            // Obtenemos al m_iip todos los campos que necesitamos para la
            // obtención del calendario y entidad gestora
            oInfoUsu = (InfoUsuario) hDatosAux.get("infoUsu");
            oInfoEnt = (InfoEntidad) hDatosAux.get("infoEnt");
            fechaInicio = (String) hDatosAux.get("CAM_SEG_USR_FEC_INI");
            fechaFin = (String) hDatosAux.get("CAM_SEG_USR_FEC_FIN");
            idEntidad = (String) oInfoUsu.get("CAM_SEG_USR_ETG_ID");
            tipoDoc = (String) oInfoUsu.get("CAM_SEG_USR_TIP_DOC");
            numDoc = (String) oInfoUsu.get("CAM_SEG_NUM_DOC");
            letraDoc = (String) oInfoUsu.get("CAM_SEG_LET_DOC");
            // Obtenemos el calendario del entrevistador
            oInfoUsuCal = usuarios.consultarEntrMantenimientoCalendario(
                    tipoDoc, numDoc, letraDoc, idEntidad, fechaInicio, fechaFin,
                    m_isu);

            if(myLog.isDebugEnabled()){
                myLog.debug("oInfoUsuCal"+oInfoUsuCal);
            }


            // Si tiene calendario obtenemos su valor y almacenamos el antiguo
            HashMap hCalendario;
            ArrayList aCalAnt;
            if (oInfoUsuCal != null) {
                // The request's InfoUsuario keeps its own fields, and only its calendar is
                // replaced by the stored one. This happens before the empty check, so an early
                // return still leaves the request calendar replaced.
                oInfoUsu.setCalendarioEntrevistador(oInfoUsuCal
                        .getCalendarioEntrevistador());
                aCalAnt = (ArrayList) oInfoUsuCal.getCalendarioEntrevistador();

                // Si no hay calendario no hay que hacer nada salvo usar el del
                // request
                if (oInfoUsuCal.getCalendarioEntrevistador() == null || oInfoUsuCal.getCalendarioEntrevistador().isEmpty())
                {
                    m_iip.getMapaMsgErrores().addError(
                            "ERDEM0169");

                    return true;
                    // Si tenemos fechas asignadas
                } else {
                    // Every stored entry is marked state "0", and the list is kept as
                    // aCalendarioAnt. This is the baseline that mantenerCaleEG later compares
                    // against, position by position.
                    for (int i = 0; i < aCalAnt.size(); i++) {
                        hCalendario = (HashMap) aCalAnt.get(i);
                        hCalendario.put("CAM_ESTADO","0");
                        aCalAnt.set(i, hCalendario);
                    }
                    oInfoUsu.put("aCalendarioAnt", aCalAnt);
                    if(myLog.isDebugEnabled())
                           {
                                myLog.debug("aCalendarioAnt"+aCalAnt);
                           }
                }

            }
            // Obtener las fechas vigentes de la Entidad gestora para esas
            // fechas
            if (oInfoUsuCal != null) {
                Entidades entidades = new Entidades();
                InfoEntidad oInfoEntCal = entidades
                        .consultaEntidadSoloCalendario(idEntidad, fechaInicio,
                                fechaFin, m_isu);
                if (oInfoEntCal != null) {
                    // Only the entity calendar is copied. If no entity data is found for the
                    // range, the request's InfoEntidad keeps whatever calendar it already had.
                    oInfoEnt.setCalendarioEntidadGestora(oInfoEntCal
                            .getCalendarioEntidadGestora());
                }
            } else {
                myLog
                        .warn("No existe el entrevistador para la entidad gestora indicada");

                m_iip.getMapaMsgErrores().addError(
                        "ERDEM0176");
            }

            hDatosAux.put("infoUsu", oInfoUsu);
            hDatosAux.put("infoEnt", oInfoEnt);

            if (myLog.isDebugEnabled()) {
                myLog.debug("hDatosAux(2)" + hDatosAux);
            }

            m_iip.getDatos().clear();
            m_iip.addDatos(hDatosAux);

            if (myLog.isDebugEnabled()) {
                myLog.debug("Salida de consultaCaleEntrevistador");
            }

        } catch (Exception e) {

            bRetorno = false;

            // Se muestra traza
            myLog.error(e + "consultaCaleEntrevistador(). Excepción."
                    + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError(
                    "ERDEM0002");

        } finally {
            // ///////////////////////////////////////////
            // Limpieza de Variables

            if (usuarios != null) {
                usuarios = null;
            } // fin if
        }//fin finally

        return bRetorno;
    }//fin consultaCaleEntrevistador

    /**
     * En función de los datos del objeto InfoUsuario que se le pasa en el m_iip
     * y que hay que recuperar del response, prepara la transferencia.
     *
     * @return boolean indicando si ha ido bien o no.
     */
    private boolean prepararTransferenciaConsulta() {

        if (myLog.isDebugEnabled()) {
            myLog.debug("Entrada en prepararTransferenciaConsulta");
        }

        boolean bRetorno = true;

        try {

            HashMap hDatos = (HashMap) m_iip.getDatos(0);

            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "");

            // The destination is set to the calendar page only when no error at all has been
            // recorded. This includes ERDEM0169 and ERDEM0176 added during the query.
            if (m_iip.getMapaMsgErrores().isEmpty()) {
                hDatos.put("accionDest", "demmantcaleentr");
            }

            if (myLog.isDebugEnabled()) {
                myLog.debug("Salida de prepararTransferenciaConsulta");
            }

        } catch (Exception e) {

            bRetorno = false;

            // On failure the transfer is still reset to module DEM with an empty action.
            HashMap hDatos = (HashMap) m_iip.getDatos(0);

            myLog
                    .error(e + "prepararTransferenciaConsulta(). Excepción."
                            + "\n hDatos:" + hDatos);

            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "");

        }// fin try-catch

        return bRetorno;
    }//fin prepararTransferenciaConsulta

    /**
     * Este método actualiza el calendario del Usuario de tipo entrevistador
     * según la información necesaria del request del InterfaceInfoProceso m_iip
     * que contiene información anterior de partida y para que una vez realizada
     * la operación se prepara la transferencia para rellenar la página de
     * Mantenimiento del Calendario con la información necesaria desde el
     * servidor.
     *
     * @return objeto InterfaceInfoProceso
     */
    private InterfaceInfoProceso procesarModificacionCalSemana() {

        try {

            if (myLog.isDebugEnabled()) {
                myLog
                        .debug("Entrada en procesarModificacionCalSemana");
            }

            // Se almacena el calendario
            mantenerCaleEntrevistador();

            // Se prepara la transferencia para pasar a la página de
            // Mantenimiento del Calendario
            prepararTransferenciaMantCaleEntrevistador();

            if (myLog.isDebugEnabled()) {
                myLog
                        .debug("Salida de procesarModificacionCalSemana"
                                + m_iip.getDatos());
            }

        } catch (Exception e) {
            myLog
                    .error(e
                            + "procesarModificacionCalSemana(). Excepción."
                            + "\n m_iip.getDatos():" + m_iip.getDatos());

        }// fin try-catch

        return m_iip;
    }//fin procesarModificacionCalSemana

    /**
     * Este método actualiza el calendario del Usuario de tipo entrevistador
     * según la información necesaria del request del InterfaceInfoProceso m_iip
     * que contiene información anterior de partida sólo para una fecha (en
     * realidad modifica la semana completa pero el resto de los días permanecen
     * iguales) y para que una vez realizada la operación se prepara la
     * transferencia para rellenar la página de Mantenimiento del Calendario con
     * la información necesaria desde el servidor.
     *
     * @return objeto InterfaceInfoProceso
     */
    private InterfaceInfoProceso procesarModificacionCalFecha() {
        try {
            if (myLog.isDebugEnabled()) {
                myLog
                        .debug("Entrada en procesarModificacionCalFecha");
            }
            HashMap hDatosAux = (HashMap) m_iip.getDatos(0);
            // The modified weeks must be taken from the request before consultaCaleEntrevistador
            // runs. That call replaces the calendar on this same InfoUsuario with the stored one,
            // or with nothing when none is stored.
            InfoUsuario oInfoUsu = (InfoUsuario) hDatosAux.get("infoUsu");
            // Almacenamos los calendarios semanales modificados
            ArrayList calSemana = (ArrayList) oInfoUsu
                    .getCalendarioEntrevistador();
            // Se consulta la información del calendario del Entrevistador para
            // incorporar el calendario anterior hasta el final
            consultaCaleEntrevistador();
            // Completamos la información incorporando el calendario antiguo que
            // no fue modificado y que por tanto se almacenó en la consulta.
            boolean result;
            // The stored calendar now on infoUsu is merged with calSemana during completion. The
            // save runs only if completion reported success, so a failed merge writes nothing.
            result = completarMantCaleEntrevistador(calSemana);
            if (result) {
                mantenerCaleEntrevistador();
            }
            // Ponemos marca de estado en cada calendario y volvemos a
            // actualizar el m_iip. Será necesario para que sólo actualice la
            // gestión de cada calendario la primera vez
            HashMap hCalendario;
            // After the save, the list placed back on infoUsu is calSemana, not the generated
            // calendar. Every entry is reset to state "0" so that a later submit does not apply
            // the same changes again.
            for (int i = 0; i < calSemana.size(); i++) {
                hCalendario = (HashMap) calSemana.get(i);
                hCalendario.put("CAM_ESTADO","0");
                calSemana.set(i, hCalendario);
            }
            oInfoUsu.setCalendarioEntrevistador(calSemana);
            hDatosAux.put("infoUsu", oInfoUsu);
            m_iip.getDatos().clear();
            m_iip.addDatos(hDatosAux);
            // Se prepara la transferencia para pasar a la página de
            // Mantenimiento del Calendario
            prepararTransferenciaMantCaleEntrevistador();
            if (myLog.isDebugEnabled()) {
                myLog
                        .debug("Salida de procesarModificacionCalFecha"
                                + m_iip.getDatos());
            }
        } catch (Exception e) {
            myLog.error(e
                    + "procesarModificacionCalFecha(). Excepción."
                    + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));

        }// fin try-catch
        return m_iip;
    }//fin procesarModificacionCalFecha

    /**
     * Se consulta la información necesaria del response enviado por cliente en
     * el objeto InfoUsuario y pasado en m_iip para poder obtener información de
     * la base de datos con la finalidad de poder rellenar posteriormente el
     * objeto InfoUsuario que necesita la página de Mantenimiento del
     * Calendario.
     *
     * @param calSemana con el calendario semanal modificado (o se rellena antes) está en
     *                  m_iip
     * @return boolean indicando si ha ido bien o no.
     */
    private boolean completarCaleEntrevistador(ArrayList calSemana)
            throws Exception {
        if (myLog.isDebugEnabled()) {
            myLog
                    .debug("Entrada en completarCaleEntrevistador");
        }
        boolean bRetorno = true;
        UtilesServidorDemCal utilServDemCal = new UtilesServidorDemCal();
        EJBFachadaDemanda ejbFachadaDem = FactoriaDemanda
                .getFachadaDemanda();
        try {
            HashMap hDatosAux = (HashMap) m_iip.getDatos(0);
            if (myLog.isDebugEnabled()) {
                myLog.debug("hDatosAux" + hDatosAux);
            }
            InfoUsuario oInfoUsu = (InfoUsuario) hDatosAux.get("infoUsu");
            InfoEntidad oInfoEnt = (InfoEntidad) hDatosAux.get("infoEnt");
            ArrayList aCalendario, aCalEG, aCalReg, aInfoDirFec;
            Fecha fFechaFin;
            HashMap hCaleAux;
            ArrayList aFechasCalendario;
            // Completamos la información del calendario sólo si tenemos el
            // usuario y la entidad
            if (oInfoUsu != null && oInfoEnt != null) {
                aCalendario = (ArrayList) oInfoUsu
                        .getCalendarioEntrevistador();
                // Obtenemos el calendario vigente de la entidad
                aCalEG = (ArrayList) oInfoEnt.getCalendarioEntidadGestora();
                // Obtenemos el calendario vigente con la última regeneración de
                // la entidad
                aCalReg = (ArrayList) oInfoEnt
                        .get("AGR_SEG_PRO_ENT_CAL_ENT_GES");

                fFechaFin = new Fecha();
                fFechaFin = new Fecha((String) hDatosAux.get("CAM_SEG_USR_FEC_FIN"));
                // Obtenemos la duración de las entrevistas
                String tiempoEntrevista = (String) oInfoEnt.get("CAM_SEG_TIE_ENT");
                // A missing or empty entity interview duration falls back to the session parameter
                // DMD_DUR_ENT.
                if ((tiempoEntrevista == null) || tiempoEntrevista.equals("")) {
                    // si no existe el tiempo de entrevista cogemos el parámetro
                    tiempoEntrevista = m_isu
                            .getValor("DMD_DUR_ENT");
                    if (myLog.isDebugEnabled()) {
                        myLog.debug("Parámetro DURACION DE UNA ENTREVISTA:"
                                + tiempoEntrevista);
                    }
                }
                if (myLog.isDebugEnabled()) {
                    myLog.debug("tiempoEntrevista:" + tiempoEntrevista);
                }
                hDatosAux.put("calendarioObsoleto","N");
                String idUsuario = (String) oInfoUsu
                        .get("CAM_SEG_USR_ID");
                String regenerar = (String) oInfoEnt
                        .get("CAM_SEG_IND_REG_CAL");
                String horaInicioManana = (String) oInfoEnt
                        .get("CAM_SEG_HOR_INI_MAN");
                String horaFinManana = (String) oInfoEnt
                        .get("CAM_SEG_HOR_FIN_MAN");
                String horaInicioTarde = (String) oInfoEnt
                        .get("CAM_SEG_HOR_INI_TAR");
                String horaFinTarde = (String) oInfoEnt
                        .get("CAM_SEG_HOR_FIN_TAR");
                if (utilServDemCal.debemosRegenerar(aCalReg, tiempoEntrevista,
                        regenerar, horaInicioManana, horaFinManana,
                        horaInicioTarde, horaFinTarde)) {
                    if (myLog.isDebugEnabled()) {
                        myLog.debug("Marcamos para regenerar");
                    }
                    hDatosAux.put("calendarioObsoleto","S");
                }

                // Obtenemos las direcciones donde puede ir el usuario
                // Preparamos para consultar las direcciones de mantenimiento
                // del calendario del entrevistador llamando al EJB de demanda
                // Obtengo todas las fechas del calendario
                aFechasCalendario = new ArrayList();
                // The calendar must not be null here. A null list throws, and the method then
                // returns false.
                for (int i = 0; i < aCalendario.size(); i++) {
                    hCaleAux = (HashMap) aCalendario.get(i);
                    aFechasCalendario.add(hCaleAux.get("CAM_SEG_USR_FEC_CAL"));
                }
                // Si el motivo devuelto es que sobreasignó las entrevistas es
                // que el calendario fue modificado sin control. Lo ponemos de
                // todas
                // formas en la hash
                if (m_iip.getMapaMsgErrores().contieneError(
                        "ERDEM0150")) {
                    hDatosAux.put("anularCitas","S");
                }

                String idEG = (String) oInfoUsu.get("CAM_SEG_USR_ETG_ID");
                // Addresses are requested for every calendar date, in list order.
                aInfoDirFec = (ArrayList) ejbFachadaDem.consultarDirMantenimientoCalendarioEntr(
                    idUsuario, idEG, aFechasCalendario, m_isu);
                if(myLog.isDebugEnabled()){
                        myLog.debug("aInfoDirFec" + aInfoDirFec);
                }
                hDatosAux.put("aInfoDirFec", aInfoDirFec);
            }

            if (myLog.isDebugEnabled()) {
                myLog
                        .debug("Salida de completarCaleEntrevistador");
            }

        } catch (Exception e) {
            bRetorno = false;
            // Se muestra traza
            myLog.error(e
                            + "completarCaleEntrevistador(ArrayList calSemana). Excepción."
                            + "\n calSemana:"
                            + calSemana + "\n m_iip.getDatos(0):"
                            + m_iip.getDatos(0));
        } finally {
            // ///////////////////////////////////////////
            // Limpieza de Variables
            if (ejbFachadaDem != null) {
                ejbFachadaDem.remove();
            }
        }//fin finally
        return bRetorno;
    }//fin completarCaleEntrevistador

    /**
     * Se consulta la información necesaria del response enviado por cliente en
     * el objeto InfoUsuario y pasado en m_iip para poder obtener información de
     * la base de datos con la finalidad de poder rellenar posteriormente el
     * objeto InfoUsuario que necesita la página de Mantenimiento del
     * Calendario.
     *
     * @param calSemana con el calendario semanal modificado (o se rellena antes) está en
     *                  m_iip
     * @return boolean indicando si ha ido bien o no.
     */
    private boolean completarMantCaleEntrevistador(ArrayList calSemana)
            throws Exception {

        if (myLog.isDebugEnabled()) {
            myLog
                    .debug("Entrada en completarMantCaleEntrevistador");
        }

        boolean bRetorno = true;
        UtilesServidorDemCal utilServDemCal = new UtilesServidorDemCal();
        EJBFachadaDemanda ejbFachadaDem = FactoriaDemanda
                .getFachadaDemanda();

        try {
            HashMap hDatosAux = (HashMap) m_iip.getDatos(0);

            if (myLog.isDebugEnabled()) {
                myLog.debug("hDatosAux" + hDatosAux);
            }

            InfoUsuario oInfoUsu = (InfoUsuario) hDatosAux.get("infoUsu");
            InfoEntidad oInfoEnt = (InfoEntidad) hDatosAux.get("infoEnt");
            ArrayList aCalendario, aCalEG, aCalReg, aInfoDirFec;
            Fecha fFechaSistema, fFechaFin, fFechaFinCal;
            Map ultimaFecha;
            String fechaI, fechaF;
            HashMap hCaleAux;
            ArrayList aFechasCalendario;
            // Completamos la información del calendario sólo si tenemos el
            // usuario y la entidad
            if (oInfoUsu != null && oInfoEnt != null) {
                aCalendario = (ArrayList) oInfoUsu
                        .getCalendarioEntrevistador();
                // Obtenemos el calendario vigente de la entidad
                aCalEG = (ArrayList) oInfoEnt.getCalendarioEntidadGestora();
                // Obtenemos el calendario vigente con la última regeneración de
                // la entidad
                aCalReg = (ArrayList) oInfoEnt
                        .get("AGR_SEG_PRO_ENT_CAL_ENT_GES");
                // Obtenemos la duración de las entrevistas
                String tiempoEntrevista = (String) oInfoEnt.get("CAM_SEG_TIE_ENT");

                if ((tiempoEntrevista == null) || tiempoEntrevista.equals("")) {
                    // si no existe el tiempo de entrevista cogemos el parámetro
                    tiempoEntrevista = m_isu
                            .getValor("DMD_DUR_ENT");
                    if (myLog.isDebugEnabled()) {
                        myLog.debug("Parámetro DURACION DE UNA ENTREVISTA:"
                                        + tiempoEntrevista);
                    }
                }
                if (myLog.isDebugEnabled()) {
                    myLog.debug("tiempoEntrevista:" + tiempoEntrevista);
                }

                // calendarioObsoleto is reset to "N" on every pass so that a flag left in the
                // shared map by an earlier step does not survive. Only debemosRegenerar sets it
                // back to "S".
                hDatosAux.put("calendarioObsoleto","N");
                String regenerar = (String) oInfoEnt
                        .get("CAM_SEG_IND_REG_CAL");
                String idUsuario = (String) oInfoUsu
                        .get("CAM_SEG_USR_ID");
                String idEG = (String) oInfoUsu.get("CAM_SEG_USR_ETG_ID");
                // Obtenemos la fecha de sistema
                fFechaSistema = new Fecha();
                // Obtenemos la fecha final de vigencia
                fFechaFin = new Fecha((String) hDatosAux.get("CAM_SEG_USR_FEC_FIN"));
                // Si la última fecha del calendario es anterior al final de
                // vigencia usamos esa como fecha final
                if (!aCalendario.isEmpty()) {
                    // The last entry is taken as the latest date, so the calendar is expected to
                    // be in date order. For example, a requested end on the 31st and a last entry
                    // on the 15th of the same month give an end of the 15th. A last entry after
                    // the 31st keeps the 31st, and an empty calendar keeps the requested end.
                    ultimaFecha = (Map) aCalendario.get((aCalendario.size() - 1));
                    fFechaFinCal = new Fecha((String) ultimaFecha
                            .get("CAM_SEG_USR_FEC_CAL"));
                    if (fFechaFinCal.comparaFechas(fFechaFin, false) < 0) {
                        fFechaFin = fFechaFinCal;
                    }
                }
                hDatosAux.put("calendarioObsoleto","N");
                // Si el motivo devuelto es que sobreasignó las entrevistas es
                // que el calendario fue modificado sin control. Lo ponemos de
                // todas
                // formas en la hash
                if (m_iip.getMapaMsgErrores().contieneError(
                        "ERDEM0150")) {
                    // anularCitas is only ever set to "S" here and never cleared. It depends on an
                    // error already recorded in the map by an earlier step.
                    hDatosAux.put("anularCitas","S");
                }
                    String horaInicioManana = (String) oInfoEnt
                                        .get("CAM_SEG_HOR_INI_MAN");
                    String horaFinManana = (String) oInfoEnt
                                        .get("CAM_SEG_HOR_FIN_MAN");
                    String horaInicioTarde = (String) oInfoEnt
                                        .get("CAM_SEG_HOR_INI_TAR");
                    String horaFinTarde = (String) oInfoEnt
                                        .get("CAM_SEG_HOR_FIN_TAR");
                    // Comprobamos si debemos regenerar
                    if (utilServDemCal.debemosRegenerar(aCalReg, tiempoEntrevista,
                            regenerar, horaInicioManana, horaFinManana,
                            horaInicioTarde, horaFinTarde)) {

                        if (myLog.isDebugEnabled()) {
                            myLog.debug("marcamos para regenerar");
                        }
                        hDatosAux.put("calendarioObsoleto","S");
                    } else {
                        if (myLog.isDebugEnabled()) {
                            myLog.debug("NO marcamos para regenerar");
                        }
                        // Comprobamos si se puede llamar al generar
                        if (fFechaFin.comparaFechas(fFechaSistema, false) > 0) {
                            if(myLog.isDebugEnabled()){
                                   myLog.debug("Llamamos a generar");
                                }
                            fechaI = (String) hDatosAux
                                        .get("CAM_SEG_USR_FEC_INI");
                            fechaF = (String) hDatosAux
                                        .get("CAM_SEG_USR_FEC_FIN");
                                    fechaF = utilServDemCal
                                        .compruebaFechaVigenciaEntrevistador(
                                                oInfoUsu, fechaF);
                            aCalendario = utilServDemCal
                                            .generarCalendarioEntrevistador(
                                                    m_iip, m_isu, idUsuario,
                                                    fechaI, fechaF, aCalendario,
                                                                                                calSemana, aCalEG);

                            // Añadimos al InfoUsuario el aCalendarioEntrevistador
                            // actualizado.
                            oInfoUsu.setCalendarioEntrevistador(aCalendario);

                            }
                } // fin else fin comprobar regenerar

                // Obtenemos las direcciones donde puede ir el usuario
                // Preparamos para consultar las direcciones de mantenimiento
                // del calendario del entrevistador llamando al EJB de demanda
                // Obtengo todas las fechas del calendario
                aFechasCalendario = new ArrayList();
                for (int i = 0; i < aCalendario.size(); i++) {
                    hCaleAux = (HashMap) aCalendario.get(i);
                    aFechasCalendario.add(hCaleAux.get("CAM_SEG_USR_FEC_CAL"));
                }

                aInfoDirFec = (ArrayList) ejbFachadaDem.consultarDirMantenimientoCalendarioEntr(
                    idUsuario, idEG, aFechasCalendario, m_isu);
                hDatosAux.put("aInfoDirFec", aInfoDirFec);
            }

            if (myLog.isDebugEnabled()) {
                myLog
                        .debug("Salida de completarMantCaleEntrevistador");
            }

        } catch (Exception e) {

            bRetorno = false;

            // Se muestra traza
            myLog
                    .error(e
                            + "completarMantCaleEntrevistador(ArrayList calSemana). Excepción."
                            + "\n calSemana:"
                            + calSemana + "\n m_iip.getDatos(0):"
                            + m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError(
                    "ERDEM0002");

        } finally {
            // ///////////////////////////////////////////
            // Limpieza de Variables

            if (ejbFachadaDem != null) {
                // The demand facade is released in this finally block, so every call on it must
                // happen inside the try. Exceptions are signalled through the false return and
                // an error added to the map.
                ejbFachadaDem.remove();
            }

        }//fin finally

        return bRetorno;
    }//fin completarMantCaleEntrevistador

    /**
     * Este método regenera el calendario del Usuario de tipo entrevistador
     * según la información necesaria del request del InterfaceInfoProceso m_iip
     * que contiene información anterior de partida y para que una vez realizada
     * la operación se prepara la transferencia para rellenar la página de
     * Mantenimiento del Calendario con la información necesaria desde el
     * servidor.
     *
     * @return objeto InterfaceInfoProceso
     */
    private InterfaceInfoProceso procesarRegeneracionCale() {

        try {

            if (myLog.isDebugEnabled()) {
                myLog
                        .debug("Entrada en procesarRegeneracionCale");
            }

            // Se regenera el calendario
            regenerarCaleEntrevistador();

            // Se prepara la transferencia para pasar a la página de
            // Mantenimiento del Calendario
            prepararTransferenciaMantCaleEntrevistador();

            if (myLog.isDebugEnabled()) {
                myLog
                        .debug("Salida de procesarRegeneracionCale"
                                + m_iip.getDatos());
            }

        } catch (Exception e) {
            myLog
                    .error(e + "procesarRegeneracionCale(). Excepción."
                            + "\n m_iip.getDatos():" + m_iip.getDatos());

        }// fin try-catch

        return m_iip;
    }//fin procesarRegeneracionCale

    /**
     * Se consulta la información necesaria del response enviado por cliente en
     * el objeto InfoUsuario y pasado en m_iip para poder obtener información de
     * la base de datos con la finalidad de poder modificar posteriormente el
     * calendario del entrevistador.
     * <p>
     * Si hay incidencias se marca la transacción para rollback y se añade el
     * error ERDEM0002.
     *
     * @return boolean indicando si ha ido bien o no.
     */
    private boolean mantenerCaleEntrevistador() throws Exception {

        if (myLog.isDebugEnabled()) {
            myLog.debug("Entrada en mantenerCaleEntrevistador");
        }

        boolean bRetorno = true;
        Usuarios usuarios = new Usuarios();
        Entidades entidades = new Entidades();

        try {

            HashMap hDatosAux = (HashMap) m_iip.getDatos(0);
            InfoUsuario oInfoUsu, oInfoUsuAux;
            InfoEntidad oInfoEnt;
            ArrayList aCalendario, aCalendarioBor, aCalendarioIns, aCalendarioMod;
            String idEG;
            boolean actualizarCaleEG;
            String indRegeneracion;
            ArrayList aCalendarioAnt;

            // Obtenemos el infoUsuario con el calendario
            oInfoUsu = (InfoUsuario) hDatosAux.get("infoUsu");
            oInfoEnt = (InfoEntidad) hDatosAux.get("infoEnt");

            if (myLog.isDebugEnabled()) {
                myLog.debug("Datos" + m_iip.getDatos());
            }

            aCalendario = (ArrayList) oInfoUsu.getCalendarioEntrevistador();

            // Tengo que enviar por un lado los borrados
            aCalendarioBor = (ArrayList) UtilesInfo
                    .obtenerBorrados(aCalendario);
            // los insertados
            aCalendarioIns = (ArrayList) UtilesInfo
                    .obtenerInsertados(aCalendario);
            // por otro lado los modificados
            aCalendarioMod = (ArrayList) UtilesInfo
                    .obtenerModificados(aCalendario);
            // Creamos un InfoUsuario para borrar, insertar y modificar
            oInfoUsuAux = new InfoUsuario();
            // Clonamos el InfoUsuario
            oInfoUsuAux = (InfoUsuario) (oInfoUsu
                    .clone());

            // The three batches share one clone of the InfoUsuario, and its calendar is swapped
            // before each call. This keeps the full list on oInfoUsu itself for the steps below.
            // The order is deletions, then modifications, then insertions.
            if (aCalendarioBor != null && !aCalendarioBor.isEmpty()) {
                // Mandamos borrar las fechas del calendario
                oInfoUsuAux.setCalendarioEntrevistador(aCalendarioBor);
                usuarios.borrarEntrMantenimientoCalendario(oInfoUsuAux, m_isu);
            }

            // Actualizo los calendarios en la EG siempre que haya algún
            // movimiento
            actualizarCaleEG = false;
            // Enviamos los modificados

            if (aCalendarioMod != null && !aCalendarioMod.isEmpty()) {
                // Mandamos modificar las fechas modificadas
                oInfoUsuAux.setCalendarioEntrevistador(aCalendarioMod);
                usuarios.modificarEntrMantenimientoCalendario(oInfoUsuAux,
                        m_isu);
                // Marcamos para modificar el calendario de la
                // entidad gestora
                actualizarCaleEG = true;
            }

            // Enviamos los insertados
            if (aCalendarioIns != null && !aCalendarioIns.isEmpty()) {
                // Mandamos insertar las fechas nuevas
                oInfoUsuAux.setCalendarioEntrevistador(aCalendarioIns);
                usuarios.insertarEntrMantenimientoCalendario(oInfoUsuAux, m_isu);
                actualizarCaleEG = true;
            }

            // Entity counters are adjusted only when something was modified or inserted, so a save
            // that only deletes never calls mantenerCaleEG. aCalendarioAnt must have been stored
            // on infoUsu by consultaCaleEntrevistador. Without it the comparison throws and the
            // whole save is rolled back.
            if (actualizarCaleEG) {
                idEG = (String) oInfoUsu.get("CAM_SEG_USR_ETG_ID");
                // Obtenemos el calendario que teníamos inicialmente para saber si
                // modificamos el calendario de la entidad
                aCalendarioAnt = (ArrayList) oInfoUsu
                                .get("aCalendarioAnt");

                this.mantenerCaleEG(aCalendario, aCalendarioAnt, idEG);
            }

            // Cambiamos el estado de la regeneración a N
            indRegeneracion = (String) oInfoEnt
                    .get("CAM_SEG_IND_REG_CAL");
            // A null indicator is treated like "S": both are written back as "N" and persisted.
            // Any other value is left as it is.
            if (indRegeneracion == null || indRegeneracion.equalsIgnoreCase("S")) {
                if (myLog.isDebugEnabled()) {
                    myLog
                            .debug("Ponemos el indicador de calendario regenerado a N");
                }
                oInfoEnt.put("CAM_SEG_IND_REG_CAL", "N");
                oInfoEnt = entidades.modificarIndicadorCalendarioRegenerado(
                                oInfoEnt, m_isu);
            }
            // Ponemos marca de estado en cada calendario. Será necesario para que
            // solo actualice la gestión de cada calendario la primera vez
            HashMap hCalendario;
            // Every entry is reset to state "0" after the save, so the deleted, inserted and
            // modified lists come out empty if the same calendar is submitted again.
            for (int i = 0; i < aCalendario.size(); i++) {
                hCalendario = (HashMap) aCalendario.get(i);
                hCalendario.put("CAM_ESTADO","0");
                aCalendario.set(i, hCalendario);
            }
            oInfoUsu.setCalendarioEntrevistador(aCalendario);
            // After a successful save, the calendar is no longer reported as obsolete.
            hDatosAux.put("calendarioObsoleto","N");

            hDatosAux.put("infoUsu", oInfoUsu);
            m_iip.getDatos().clear();
            m_iip.addDatos(hDatosAux);

            if (myLog.isDebugEnabled()) {
                myLog.debug("Salida de mantenerCaleEntrevistador");
            }

        } catch (Exception e) {

            // Any failure in the deletes, updates, inserts or entity counters marks the container
            // transaction for rollback, so none of the partial writes persist. ERDEM0002 then
            // keeps the transfer from setting the calendar page as destination.
            bRetorno = false;

            // Se muestra traza
            myLog.error(e + "mantenerCaleEntrevistador(). Excepción."
                    + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));

            // Se marca el rollback y se añade el mensaje de incidencia
            m_sc.setRollbackOnly();
            m_iip.getMapaMsgErrores().addError(
                    "ERDEM0002");

        } finally {
            // ///////////////////////////////////////////
            // Limpieza de Variables

            if (usuarios != null) {
                usuarios = null;
            }

            if (entidades != null) {
                entidades = null;
            }
        }//fin finally

        return bRetorno;
    }//fin mantenerCaleEntrevistador

    /**
     * Se consulta la información necesaria de la entidad para regenerar su
     * calendario de vigencia
     * <p>
     * Si la regeneración devuelve errores se marca la transacción para
     * rollback.
     *
     * @return boolean indicando si ha ido bien o no.
     */
    private boolean regenerarCaleEntrevistador() throws Exception {

        if (myLog.isDebugEnabled()) {
            myLog
                    .debug("Entrada en regenerarCaleEntrevistador");
        }

        boolean bRetorno = true;
        UtilesServidorDemCal utilServDemCal = new UtilesServidorDemCal();
        EJBFachadaDemanda ejbFachadaDem = FactoriaDemanda
                .getFachadaDemanda();

        try {
            HashMap hDatosAux = (HashMap) m_iip.getDatos(0);
            InfoUsuario oInfoUsu = (InfoUsuario) hDatosAux.get("infoUsu");
            InfoEntidad oInfoEnt = (InfoEntidad) hDatosAux.get("infoEnt");
            ArrayList aCalendario, aInfoDirFec;
            String fechaI, fechaF, idUsuario;
            HashMap hCaleAux;
            ArrayList aFechasCalendario;
            String idEG;

            aCalendario = (ArrayList) oInfoUsu
                    .getCalendarioEntrevistador();
            if (myLog.isDebugEnabled()) {
                myLog.debug("Llamamos a regenerar" + oInfoUsu);
            }
            fechaI = (String) hDatosAux.get("CAM_SEG_USR_FEC_INI");
            fechaF = (String) hDatosAux.get("CAM_SEG_USR_FEC_FIN");
            if (myLog.isDebugEnabled()) {
                myLog.debug("oInfoUsu antes regenerar" + oInfoUsu);
            }
            // regenerarCalendario returns the process object that replaces m_iip. The data map and
            // its objects are read again from it only when it carries no errors.
            m_iip = utilServDemCal.regenerarCalendario(m_iip, m_isu, m_sc,
                    oInfoEnt, oInfoUsu, fechaI, fechaF);
            if (myLog.isDebugEnabled()) {
                myLog.debug("m_iip" + m_iip);
            }
            // Si no hay errores recogemos el InfoUsu actualizado
            if (m_iip.getMapaMsgErrores().isEmpty()) {
                if (myLog.isDebugEnabled()) {
                    myLog.debug("No hay errores. Se ha regenerado.");
                }
                hDatosAux = (HashMap) m_iip.getDatos(0);
                oInfoUsu = (InfoUsuario) hDatosAux.get("infoUsu");
                oInfoEnt = (InfoEntidad) hDatosAux.get("infoEnt");
                // calendarioObsoleto is cleared only after a successful regeneration. On errors it
                // keeps its earlier value.
                hDatosAux.put("calendarioObsoleto","N");
            } else {
                // On errors the transaction is marked for rollback, but the address lookup below
                // still runs with the InfoUsuario from before regeneration.
                m_sc.setRollbackOnly();
            }

            aCalendario = (ArrayList) oInfoUsu
                    .getCalendarioEntrevistador();

            // Si el motivo devuelto es que sobreasignó las entrevistas es
            // que el calendario fue modificado sin control. Lo ponemos de
            // todas
            // formas en la hash
            if (m_iip.getMapaMsgErrores().contieneError(
                    "ERDEM0150")) {
                hDatosAux.put("anularCitas","S");
            }

            // Tenemos el calendario regenerado. Obtenemos los aInfoDirFec
            // Preparamos para consultar las direcciones de mantenimiento del
            // calendario del entrevistador
            // Obtengo todas las fechas del calendario
            aFechasCalendario = new ArrayList();
            // Here a null calendar is tolerated and gives an empty date list.
            if (aCalendario != null) {
                for (int i = 0; i < aCalendario.size(); i++) {
                    hCaleAux = (HashMap) aCalendario.get(i);
                    aFechasCalendario.add(hCaleAux
                            .get("CAM_SEG_USR_FEC_CAL"));
                }
            }
            idUsuario = (String) oInfoUsu
                    .get("CAM_SEG_USR_ID");
            idEG = (String) oInfoUsu.get("CAM_SEG_USR_ETG_ID");
            aInfoDirFec = (ArrayList) ejbFachadaDem
                    .consultarDirMantenimientoCalendarioEntr(idUsuario, idEG,
                            aFechasCalendario, m_isu);
            hDatosAux.put("aInfoDirFec", aInfoDirFec);

            m_iip.getDatos().clear();
            m_iip.addDatos(hDatosAux);

            if (myLog.isDebugEnabled()) {
                myLog
                        .debug("Salida de regenerarCaleEntrevistador"
                                + m_iip.getDatos());
            }

        } catch (Exception e) {

            bRetorno = false;

            // Se muestra traza
            myLog
                    .error(e
                            + "regenerarCaleEntrevistador(). Excepción."
                            + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_sc.setRollbackOnly();
            m_iip.getMapaMsgErrores().addError(
                    "ERDEM0002");

        } finally {
            // ///////////////////////////////////////////
            // Limpieza de Variables

            if (ejbFachadaDem != null) {
                ejbFachadaDem.remove();
            }
        }//fin finally

        return bRetorno;
    }//fin regenerarCaleEntrevistador

    /**
     * En función de los datos del objeto InfoUsuario que se le pasa en el m_iip
     * y que hay que recuperar del response, prepara la transferencia.
     *
     * @return boolean indicando si ha ido bien o no.
     */
    private boolean prepararTransferenciaMantCaleEntrevistador() {

        if (myLog.isDebugEnabled()) {
            myLog.debug("Entrada en prepararTransferenciaMantCaleEntrevistador");
        }

        boolean bRetorno = true;

        try {

            HashMap hDatos = (HashMap) m_iip.getDatos(0);

            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "");

            if (m_iip.getMapaMsgErrores().isEmpty()) {
                hDatos.put("accionDest", "demmantcaleentr");
            }

            if (myLog.isDebugEnabled()) {
                myLog
                        .debug("Salida de prepararTransferenciaMantCaleEntrevistador");
            }

        } catch (Exception e) {

            bRetorno = false;

            HashMap hDatos = (HashMap) m_iip.getDatos(0);

            myLog
                    .error(e
                            + "prepararTransferenciaMantCaleEntrevistador(). Excepción."
                            + "\n hDatos:" + hDatos);

            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "");

        }// fin try-catch

        return bRetorno;
    }//fin prepararTransferenciaMantCaleEntrevistador

    /**
     * Ajusta el número de entrevistas máximas de la entidad gestora según los
     * cambios de las entrevistas asignadas en el calendario
     *
     * @param aCalendario el calendario actual del entrevistador
     * @param aCalendarioAnt el calendario que se tenía inicialmente
     * @param idEG identificador de la entidad gestora
     * @return boolean siempre cierta
     */
    private boolean mantenerCaleEG(ArrayList aCalendario,
                                   ArrayList aCalendarioAnt, String idEG)
            throws Exception {

        if (myLog.isDebugEnabled()) {
            myLog.debug("Entrada en mantenerCaleEG");
        }

        // This method always returns true. Failures in the entity updates propagate as exceptions
        // to mantenerCaleEntrevistador, which rolls the whole save back.
        boolean result = true;
        Entidades entidad = new Entidades();

        // Previous and current calendars are matched by position, not by date. Entry i of
        // aCalendario is compared with entry i of aCalendarioAnt, so both lists must keep the same
        // order for a comparison to refer to the same slot. Entries past the end of the previous
        // list are treated as new, and only the state "3" rule applies to them. Every entry must
        // carry CAM_ESTADO, because its value is compared with equals.
        for (int i = 0; i < aCalendario.size(); i++) {
            if (i < aCalendarioAnt.size()) { // comparamos los numero de
                // entrevistas
                HashMap hCalendario = (HashMap) aCalendario.get(i);
                HashMap hCalendarioAnt = (HashMap) aCalendarioAnt.get(i);
                String campoEstado = (String) hCalendario.get("CAM_ESTADO");
                if (campoEstado.equals("3")) {
                    String fechaHora = (String) hCalendario
                            .get("CAM_SEG_USR_FEC_CAL");

                    String entrevistasAsg = (String) hCalendario
                            .get("CAM_SEG_USR_ENT_ASI");
                    // Only the presence of CAM_SEG_USR_ENT_ASI matters, not its value. Any
                    // non-null value adds exactly 1 to the entity's maximum for that date.
                    if (entrevistasAsg != null)
                       entidad.incrementarNumEntrevistasMaxEG(idEG,
                                fechaHora, 1, m_isu);
                } else if (campoEstado.equals("1")) {
                    String fechaHora = (String) hCalendario
                            .get("CAM_SEG_USR_FEC_CAL");
                    String entrevistasAsg = (String) hCalendario
                            .get("CAM_SEG_USR_ENT_ASI");
                    String entrevistasAsgAnt = (String) hCalendarioAnt
                            .get("CAM_SEG_USR_ENT_ASI");
                    // For a state "1" entry the counter moves only when the assignment appeared or
                    // disappeared compared with the previous list. For example, "2" before and
                    // null now gives -1. Null before and "1" now gives +1. "2" before and "5" now
                    // leaves the count as it was.
                    if (entrevistasAsg == null && entrevistasAsgAnt != null) {
                       entidad.incrementarNumEntrevistasMaxEG(idEG,
                                fechaHora, -1, m_isu);
                    } else if (entrevistasAsg != null
                            && entrevistasAsgAnt == null) {
                       entidad.incrementarNumEntrevistasMaxEG(idEG,
                                fechaHora, 1, m_isu);
                    }

                }
            } // fin comparamos si hay numero de entrevistas
            else {
                HashMap hCalendario = (HashMap) aCalendario.get(i);
                String campoEstado = (String) hCalendario.get("CAM_ESTADO");
                if (campoEstado.equals("3")) {
                    String fechaHora = (String) hCalendario
                            .get("CAM_SEG_USR_FEC_CAL");

                    String entrevistasAsg = (String) hCalendario
                            .get("CAM_SEG_USR_ENT_ASI");
                    if (entrevistasAsg != null)
                       entidad.incrementarNumEntrevistasMaxEG(idEG,
                                fechaHora, 1, m_isu);
                }

            }
        }

        if (entidad != null) {
            entidad = null;
        } // fin if

        if (myLog.isDebugEnabled()) {
            myLog.debug("Salida de mantenerCaleEG");
        }

        return result;

    } // fin mantenerCaleEG

    /**
     * Obtiene las entidades gestoras que tiene el usuario conectado autenticado.
     *
     * @return objeto InterfaceInfoProceso
     */
    private InterfaceInfoProceso obtenerEGMantener() {

        // Entities are keyed by code, so a repeated code keeps the last name written. The user's
        // own entity is added last and takes precedence over a linked entity with the same code.
        HashMap hEG = new HashMap();
        try {
            Entidades entidad = new Entidades();
            String idEGUsu = m_isu.getIdEntidadGestora();
            List lIdEGVinc = entidad.getEntidadJerarquia(idEGUsu,
                    "2",
                    m_isu);
            // A null list from the hierarchy query still yields a map containing the user's own
            // entity.
            if (lIdEGVinc != null) {
                for (int i = 0; i < lIdEGVinc.size(); i++) {
                    String idEG = (String) lIdEGVinc.get(i);
                    InfoEntidad infoEG = entidad
                            .getInfoEntidad(idEG);
                    String codEG = (String) infoEG
                            .get("CAM_SEG_ETG_COD");
                    String nomCom = (String) infoEG
                            .get("CAM_SEG_ETG_NOM_COM");
                    HashMap hAux = new HashMap();
                    hAux.put(codEG, nomCom);
                    hEG.putAll(hAux);
                }
            }
            // Ahora incluimos la del usuario conectado
            InfoEntidad infoEG = entidad
                    .getInfoEntidad(idEGUsu);
            String codEG = (String) infoEG.get("CAM_SEG_ETG_COD");
            String nomCom = (String) infoEG.get("CAM_SEG_ETG_NOM_COM");
            hEG.put(codEG, nomCom);
            // Cargamos el m_iip
            HashMap hDatos = new HashMap();
            hDatos.put("hEG", hEG);
            // Unlike the other actions, the result is appended to the process data without
            // clearing it first.
            m_iip.addDatos(hDatos);
        } catch (Exception e) {
            myLog.error(e + "obtenerEGMantener(). Excepción."
                    + "\n m_isu.getIdEntidadGestora():"
                    + m_isu.getIdEntidadGestora() + "\n hEG:" + hEG);
            // On failure the map collected so far is still returned, and it may be partial or
            // empty.
            HashMap hDatos = new HashMap();
            hDatos.put("hEG", hEG);
            m_iip.addDatos(hDatos);
        }
        return m_iip;
    }
}// fin class

/*
 * Handles the action that registers a request for a DONO certificate for a physical person and
 * then saves that person's screen edits, in two separate transactions on one UserTransaction.
 * realizaAccion dispatches on the process key to procesarCertificatDONO012. That method looks up
 * the person and the local demand and checks the demand's state and its registration in this CA.
 * It then fills one flat map with person, address, managing-entity and DONO data, inserts the
 * certificate record and notifies its reception; montarDireccion supplies the person's address
 * part of that map. Errors become codes in the shared process info's error map instead of
 * exceptions, and its data list is replaced with the resulting person and demand objects.
 */
package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.RemoveException;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceAmbitoGeografico;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FachadaGestorCom;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Action object built per request: it keeps the process info and session it was constructed with,
 * and realizaAccion mutates that same process info and hands it back.
 */
public class SrvCertificatDONOInt012 implements InterfaceAcciones {

    //Logger
    private static Logger logger = Logger.getLogger(SrvCertificatDONOInt012.class.getName());

    /**
     * Process info shared with the caller: supplies the action key and screen data, receives
     * error, warning and info messages, and has its data list replaced by the results.
     */
    InterfaceInfoProceso m_iip;
    /**
     * User session used for code-to-description lookups, geographic info, the user id and the
     * managing entity's responsible person.
     */
    InterfaceSesionUsuario m_isu;


    //Constructor
    public SrvCertificatDONOInt012(InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {
        // Only stores references; no lookup or transaction happens until realizaAccion runs.
        this.m_iip = iip;
        m_isu = isu;
    }

    /**
     * Invoca al método que procesa la acción
     */
    public InterfaceInfoProceso realizaAccion() {

        String accion = m_iip.getClave();
        // Any key other than CERTIFICAT_DONO_012 leaves the process info untouched.
        if (accion.equals("CERTIFICAT_DONO_012")) {
            procesarCertificatDONO012(m_iip, m_isu);
        }

        // Returns the constructor's object, so callers read the outcome from the messages and data
        // it now holds.
        return m_iip;
    }

    /**
     * Este metodo gestiona todo el proceso de Solicitud del
     * Certificado DONO
     *
     * @param iip InfoProceso
     * @param isu Sesion de usuario
     */
    public void procesarCertificatDONO012(InterfaceInfoProceso iip,
                                          InterfaceSesionUsuario isu) {

        UserTransaction ut = null;
        // Precondition: data slot 0 must be a HashMap with an InfoPfs under "infoPfs"; these reads
        // sit outside every try, so a missing or wrong entry throws straight out to the caller
        // before any transaction starts.
        HashMap hDadesPantalla = (HashMap) m_iip.getDatos(0);
        InfoPfs oInfoPfsPantalla = (InfoPfs) hDadesPantalla.get("infoPfs");
        // Optional consultation date from the screen; it is passed unchanged to the DONO statistic
        // lookup and, when present, becomes FEC_CONS.
        String szDataConsulta = (String) oInfoPfsPantalla.get("CAM_DATA_CONSULTA");

        // Recuperamos los datos de la pantalla
        InfoPfs infoPfsNueva = (InfoPfs) hDadesPantalla.get("infoPfs");
        // infoPfsNueva is the same object as the screen InfoPfs read above; it and infoPfsAnterior
        // feed the person update in the second transaction, and infoPfsNueva is put back into the
        // returned data at the very end.
        InfoPfs infoPfsAnterior = (InfoPfs) hDadesPantalla.get("infoPfsAnterior");

        EJBFachadaDemanda ejbFachadaDemanda = null;

        // Both start empty so the finally block always has objects to publish, even when the
        // person or demand lookup fails.
        InfoDem infoDem = new InfoDem();
        InfoPfs infoPfs = new InfoPfs();

        // Codes go into the process info's own error map, so each later isEmpty check sees errors
        // from every earlier step.
        InfoError oInfoError = m_iip.getMapaMsgErrores();
        m_iip.getMapaMsgInformativos();


        try {
            // First transaction covers the certificate insert and its notification; whatever is
            // not committed here is rolled back in the finally block.
            ut = FactoriaConexiones.getUserTransaction();
            ut.begin();

            try {
                //Obtener datos PERSONA
                ConsultasPfs lconsultasPfs = new ConsultasPfs();
                // Replaces the empty InfoPfs with the stored person matching the screen data.
                infoPfs = lconsultasPfs.consultaPfs(this.m_iip, this.m_isu, oInfoPfsPantalla);

                this.m_iip.getProceso();

            } catch (Exception e) {

                if (logger.isEnabledFor(Level.ERROR)) {
                    logger.error(e +
                                 "procesarCertificatDONO012(). Errors durant la consulta de les dades de la persona física." +
                                 "\nm_iip.getDatos(0):" + m_iip.getDatos(0));
                }
                // A failed person lookup leaves infoPfs empty, and this error makes the isEmpty
                // check below skip all demand work.
                oInfoError.addError("ERDEM0002");

            }

            // Demand work runs only while the transaction is still active and no error has been
            // recorded yet.
            if (UtilesServidorDem.transaccionActiva(ut)) {
                try {
                    if (oInfoError.isEmpty()) {

                        //Se busca el demandante en local
                        ejbFachadaDemanda = FactoriaDemanda.getFachadaDemanda();
                        // Document type, number and letter of the consulted person are the key for
                        // both the local demand lookup and the DONO statistic lookup.
                        String szPerTipDoc = (String) infoPfs.get("CAM_PFS_TIP_DOC");
                        String szPerNumDoc = (String) infoPfs.get("CAM_PFS_NUM_DOC");
                        String szPerLetDoc = (String) infoPfs.get("CAM_PFS_LET_DOC");

                        try {
                            //Consulta Local
                            infoDem = ejbFachadaDemanda.consultarLocal(szPerTipDoc, szPerNumDoc, szPerLetDoc, m_isu, m_iip.getModulo(), m_iip.getProceso());

                            // A demand not found locally gets ERDEM0081, the same code as a demand
                            // in state T, O or H.
                            if (infoDem.getExiste()) {

                                //Comprovacions de Demanda
                                String estadoDemandaLocal = (String) infoDem.get("CAM_DEM_EST_DEM");

                                // States T, O and H reject with ERDEM0081 and state N with
                                // ERDEM0078; any other value goes on to the CA check. A null state
                                // throws here and ends in the "ERROR GENERAL DATOS" catch below.
                                if (estadoDemandaLocal.equals("T") ||
                                    estadoDemandaLocal.equals("O") ||
                                    estadoDemandaLocal.equals("H")) {

                                    oInfoError.addError("ERDEM0081"); //Esta demanda no está en alta

                                } else {

                                    if (estadoDemandaLocal.equals("N")) {

                                        oInfoError.addError("ERDEM0078");
                                    } else {

                                        //Comprovar si Demanda es registrada en esta CA
                                        boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(infoDem, m_isu);
                                        // When the demand is not inscribed in this CA the branch
                                        // ends with no record, no notification and no message, and
                                        // the finally block rolls the transaction back.
                                        if (esDemInscCA) {

                                            try {
                                          
                                                // The notification facade is only used after the
                                                // certificate insert succeeds.
                                                FachadaGestorCom fachadaGestorCom = new FachadaGestorCom(m_isu);
                                                GestorComunicaciones gestorComunicaciones = new GestorComunicaciones();

                                                // datos is the single flat map given to both the
                                                // insert and the reception notice, holding person,
                                                // address, managing entity, its responsible person,
                                                // dates and the DONO flag.
                                                HashMap datos = new HashMap();
                                                datos.put("CAM_DEM_ID_ENT_GES_IA", infoDem.get("CAM_DEM_ID_ENT_GES_IA"));
                                                datos.put("CAM_PFS_COD", infoPfs.get("CAM_PFS_COD"));
                                                // The contact medium type and the GCC id are both
                                                // fixed to "325".
                                                datos.put("GCC_TIP_MED_CON", "325");
                                                datos.put("GCC_ID", "325");
                                                datos.put("AUD_USR_ID", m_isu.getIdUsuario());
                                                // PER_COD repeats CAM_PFS_COD; the document fields
                                                // below are likewise stored under both PER_ and
                                                // CAM_PFS_ keys.
                                                datos.put("PER_COD", infoPfs.get("CAM_PFS_COD"));

                                                String idi_com = (String) infoPfs.get("CAM_PFS_IDI_COM");
                                                // Language falls back to the system property
                                                // sicas.idioma.codigoOmision. Every description
                                                // lookup wraps it in new Integer, so a null or
                                                // non-numeric value throws NumberFormatException and
                                                // ends in ERDEM0002 from the catch below.
                                                if (idi_com == null) {
                                                    idi_com = System.getProperty("sicas.idioma.codigoOmision");
                                                }
                                                // FEC_SOLI is always today's short date, unlike
                                                // FEC_CONS further down.
                                                datos.put("FEC_SOLI", new Fecha().getFechaCorta());
                                                datos.put("PER_NOM", infoPfs.get("CAM_PFS_NOM"));
                                                datos.put("PER_APE_1", infoPfs.get("CAM_PFS_APE_1"));
                                                datos.put("PER_APE_2", infoPfs.get("CAM_PFS_APE_2"));
                                                datos.put("CCAA_PER_IDI_COM", idi_com);

                                                //Dirección PERSONA
                                                montarDireccion(datos, infoPfs, idi_com);

                                                datos.put("PER_TIP_DOC", infoPfs.get("CAM_PFS_TIP_DOC"));
                                                datos.put("CAM_PFS_TIP_DOC", infoPfs.get("CAM_PFS_TIP_DOC"));
                                                datos.put("PER_NUM_DOC", infoPfs.get("CAM_PFS_NUM_DOC"));
                                                datos.put("CAM_PFS_NUM_DOC", infoPfs.get("CAM_PFS_NUM_DOC"));
                                                datos.put("PER_LET_DOC", infoPfs.get("CAM_PFS_LET_DOC"));
                                                datos.put("CAM_PFS_LET_DOC", infoPfs.get("CAM_PFS_LET_DOC"));

                                                // Obtener la dirección de entidad Gestora de la demanda inscrita
                                                String szIdEntidadGestoraInscripcion = (String)infoDem.get("CAM_DEM_ID_ENT_GES_IA");

                                                // Address of the managing entity where the demand is
                                                // inscribed; it fills the unprefixed address keys,
                                                // while the person's address uses DIR_ keys, so the
                                                // two never overwrite each other.
                                                HashMap hDirEntGest = new Entidades().obtenerDireccionEG(szIdEntidadGestoraInscripcion);
                                                String sMunEnt = (String)hDirEntGest.get("CAM_SEG_ETG_MUN_COD");
                                                // MUN_COD_ENTI_GEST_DESC and MUN_COD_DESC receive
                                                // the same municipality description.
                                                datos.put("MUN_COD_ENTI_GEST_DESC", m_isu.getDesCod("TDPMUNIC", sMunEnt, new Integer(idi_com)));

                                                datos.put("MUN_COD", hDirEntGest.get("CAM_SEG_ETG_MUN_COD"));
                                                datos.put("MUN_COD_DESC", m_isu.getDesCod("TDPMUNIC", sMunEnt, new Integer(idi_com)));
                                                datos.put("CPS_COD", hDirEntGest.get("CAM_SEG_ETG_CPS_COD"));
                                                datos.put("VIA_COD", hDirEntGest.get("CAM_SEG_ETG_VIA_COD"));
                                                datos.put("VIA_COD_DESC",
                                                          m_isu.getDesCod("TDGTPVIA", (String)hDirEntGest.get("CAM_SEG_ETG_VIA_COD"), new Integer(idi_com)));
                                                datos.put("DIR_NOM_VIA", hDirEntGest.get("CAM_SEG_ETG_DIR_NOM_VIA"));
                                                datos.put("DIR_NUM_VIA", hDirEntGest.get("CAM_SEG_ETG_DIR_NUM_VIA"));

                                                datos.put("BIS_DUP_COD", hDirEntGest.get("CAM_SEG_ETG_BIS_DUP_COD"));
                                                datos.put("BIS_DUP_COD_DESC",
                                                          m_isu.getDesCod("TAGBISDU", (String)hDirEntGest.get("CAM_SEG_ETG_BIS_DUP_COD"),
                                                                        new Integer(idi_com)));
                                                datos.put("DIR_ESC", hDirEntGest.get("CAM_SEG_ETG_DIR_ESC"));
                                                datos.put("DIR_PIS", hDirEntGest.get("CAM_SEG_ETG_DIR_PIS"));
                                                datos.put("DIR_LET_NUM_PUE", hDirEntGest.get("CAM_SEG_ETG_DIR_LET_NUM_PUE"));
                                                datos.put("LOC_COD", hDirEntGest.get("CAM_SEG_ETG_LOC_COD"));
                                                datos.put("LOC_COD_DESC", m_isu.getDesCod("SLOCALTC", (String)hDirEntGest.get("CAM_SEG_ETG_LOC_COD"),
                                                            new Integer(idi_com)));

                                                // The entity's commercial name comes from a second
                                                // Entidades lookup, separate from the address one.
                                                datos.put("ETG_NOM_COM", new Entidades().getInfoEntidad(szIdEntidadGestoraInscripcion).get("CAM_SEG_ETG_NOM_COM") ); //---> Muestra nomCom en los datos de la entidad gestora.
                                                datos.put("PRO_COD", hDirEntGest.get("CAM_SEG_ETG_PRO_COD"));
                                                datos.put("PRO_COD_DESC", m_isu.getDesCod("TCGPROVI", (String) hDirEntGest.get("CAM_SEG_ETG_PRO_COD"), new Integer(idi_com) ));


                                                // Obtener el responsable interno de la entidad gestora de la demanda inscrita
                                                HashMap respEG = (HashMap) m_isu.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_NOM",
                                                "ETG_ID="+szIdEntidadGestoraInscripcion, null) ;
                                                // Each getElementos call asks API_ENTI_GEST_RESP_INT
                                                // for one column filtered by the entity id and is
                                                // read back under that id, so three calls give the
                                                // name and the two surnames.
                                                datos.put("EGR_NOM", respEG.get(szIdEntidadGestoraInscripcion));
                                                respEG = (HashMap) m_isu.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_APE_1",
                                                "ETG_ID="+szIdEntidadGestoraInscripcion, null) ;
                                                datos.put("EGR_APE_1", respEG.get(szIdEntidadGestoraInscripcion));
                                                respEG = (HashMap) m_isu.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_APE_2",
                                                "ETG_ID="+szIdEntidadGestoraInscripcion, null) ;
                                                datos.put("EGR_APE_2", respEG.get(szIdEntidadGestoraInscripcion));

                                                // FEC_CONS is the screen's consultation date when
                                                // given, otherwise today.
                                                if (szDataConsulta != null) {
                                                    datos.put("FEC_CONS", new Fecha(szDataConsulta).getFechaCorta());
                                                } else {
                                                    datos.put("FEC_CONS", new Fecha().getFechaCorta());
                                                }


                                                HashMap isDeno = new HashMap();
                                                // Looks up the demand's statistical group as of the
                                                // consultation date, passing the session's home
                                                // community code.
                                                isDeno = ejbFachadaDemanda.consultarColectivoEstadisticoDemanda(
                                                    isu,szPerTipDoc, szPerNumDoc, szPerLetDoc, isu.getCodigoComunidadOrigen(),
                                                    szDataConsulta);

                                                         // ES_DONO takes CAM_DEM_DON_CAT as returned, or "N"
                                                         // when that entry is absent or null.
                                                         String szEsDONO;
                                                         // Miramos si es DONO o no
                                                        if(isDeno.get("CAM_DEM_DON_CAT")==null){
                                                            szEsDONO = "N";// no es DONO
                                                        }else{
                                                           szEsDONO = (String)isDeno.get("CAM_DEM_DON_CAT");
                                                        }
                                                        datos.put("ES_DONO",szEsDONO);


                                                //Reg_cert_dono
                                                if (ejbFachadaDemanda.inserirCertificatDONO(datos, isu)) {

                                                        // Reception is notified only after the insert
                                                        // returns true, with the flag "S"; the returned
                                                        // string decides whether the work is committed.
                                                        String szResultat = fachadaGestorCom.notificarRecepcion(gestorComunicaciones, datos, "S");

                                                        // Si se ha notificado la recepción del certificado DONO
                                                        // Entonces hacer el commit
                                                        if (UtilesServidorDem.transaccionActiva(ut) && szResultat != null && !szResultat.equals("")) {
                                                            // Commit needs an active transaction and a non-null,
                                                            // non-empty notification result; otherwise ERDEM0002
                                                            // is added and the finally block rolls back the
                                                            // insert.
                                                            ut.commit();
                                                        } else {
                                                            oInfoError.addError("ERDEM0002");
                                                        }

                                                } else {
                                                    // An insert that returns false is reported as
                                                    // ERDEM0002 and nothing is notified.
                                                    oInfoError.addError("ERDEM0002");
                                                }


                                            } catch (Exception e) {

                                                if (logger.isEnabledFor(Level.ERROR)) {
                                                    logger.error(e +
                                                                 "procesarCertificatDONO012(). Errors durant el registre de la sol·licitud d'emisió de l'informe general de situació de la demanda." +
                                                                 "\nm_iip.getDatos(0):" + m_iip.getDatos(0));
                                                }
                                                // Any exception while building the map, inserting or
                                                // notifying is logged and reported as ERDEM0002; the
                                                // uncommitted insert is undone in finally.
                                                oInfoError.addError("ERDEM0002");

                                            }
                                        }
                                    }
                                }

                            } else { // NO existe
                                oInfoError.addError("ERDEM0081");
                            }

                        } catch (Exception e) {

                            if (logger.isDebugEnabled()) {
                                logger.error(e +
                                             "procesarCertificatDONO012(). Errors durant la consulta de les dades de la demanda." +
                                             "\nm_iip.getDatos(0):" + m_iip.getDatos(0));
                            }
                            // Failures in the demand lookup or state checks report the literal
                            // code "ERROR GENERAL DATOS" rather than an ERDEM code.
                            oInfoError.addError("ERROR GENERAL DATOS");

                        }
                    }
                } catch (Exception e) {

                    if (logger.isDebugEnabled()) {
                        logger.error(e +
                                     "procesarCertificatDONO012(). Errors durant la consulta de les dades de la demanda." +
                                     "\nm_iip.getDatos(0):" + m_iip.getDatos(0));
                    }
                    // This outer catch uses the two-argument addError with the key CAM_ERR.
                    oInfoError.addError("CAM_ERR", "ERDEM0002");
                }
            }



        } catch (Exception error) {

            // Exceptions reaching here, for example from obtaining or beginning the transaction,
            // are only logged and add no error code.
            logger.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave(), error);


        } finally {

            //Envio de infoPfs e infoDem
            m_iip.getDatos().clear();
            // The data list was just emptied and now gets one new map with the consulted person
            // and the demand, whatever happened above; after a failed lookup these are the empty
            // objects created at the start.
            HashMap hDatos = new HashMap();
            hDatos.put("infoPfs", infoPfs);
            hDatos.put("infoDem", infoDem);
            m_iip.addDatos(hDatos);

            if (ejbFachadaDemanda != null) {
                try {
                    // The demand facade EJB is removed whenever it was obtained; remove failures
                    // are only logged at debug level.
                    ejbFachadaDemanda.remove();
                } catch (RemoteException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(this.getClass().getName() + "| " +
                                     e.getMessage());
                    }
                } catch (RemoveException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(this.getClass().getName() + "| " +
                                     e.getMessage());
                    }
                }
            }

            if (UtilesServidorDem.transaccionActiva(ut)) {
                try {
                    // A transaction still active here was never committed, so the certificate
                    // insert is undone.
                    ut.rollback();
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(this.getClass().getName() + "| " +
                                     e.getMessage());
                    }
                }
            }


        }


        //Modificacion PFS. Se hace en una transaccion aparte para poder hacer el rollback de las modificaciones en caso de error
        try {
            // Second transaction on the same UserTransaction; it runs even when the certificate
            // part reported errors, so the person's edits are saved or rolled back on their own.
            ut.begin();

            try {

                // The person update gathers its messages in this separate process info, apart from
                // the certificate errors.
                InfoProceso infoProceso = new InfoProceso("PFS", "MODIFICACION", "",
                        "MODIFICACION", this.m_isu);

                // Actualizar los datos de la persona física
                new MantenPfs().modificaPfs(infoProceso, m_isu, infoPfsNueva, infoPfsAnterior);


                // Confirmar email
                MantenPfs mantenPfs = new MantenPfs();
                // Arguments go previous-then-new here, the reverse order of modificaPfs.
                mantenPfs.confirmarEmailPfs(infoProceso, m_isu, infoPfsAnterior, infoPfsNueva);
                

                if (UtilesServidorDem.transaccionActiva(ut)) {
                    // Commit depends only on errors from the person update; certificate errors
                    // already in m_iip do not block it.
                    if (infoProceso != null && (infoProceso.getMapaMsgErrores() ==
                                                null ||
                                                infoProceso.getMapaMsgErrores().
                                                isEmpty())) {
                        ut.commit();
                    }
                }
                // The update's errors, warnings and info messages are merged into the caller's
                // maps after the commit decision, so a rejected update appears next to any
                // certificate errors.
                m_iip.getMapaMsgErrores().putAll(infoProceso.getMapaMsgErrores());
                m_iip.getMapaMsgAdvertencias().putAll(infoProceso.getMapaMsgAdvertencias());
                m_iip.getMapaMsgInformativos().putAll(infoProceso.getMapaMsgInformativos());


            } catch (Exception error) {

                logger.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave(), error);

            }

        } catch (Exception error) {

            // A failure to begin the second transaction is only logged, and no message reaches the
            // caller.
            logger.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave(), error);

        } finally {

            //Nos aseguramos de dejar la infoPfsNueva inicial a los valores
            //recogidos de la pantalla de modificación
            HashMap hDatos = (HashMap) m_iip.getDatos().get(0);
            // Replaces the consulted person in the returned map with infoPfsNueva, so the caller
            // gets back the values entered on screen while infoDem stays as looked up.
            hDatos.put("infoPfs", infoPfsNueva);

            if (UtilesServidorDem.transaccionActiva(ut)) {
                try {
                    // A person update that was not committed, through errors or an exception, is
                    // rolled back here.
                    ut.rollback();
                } catch (Exception e) {
                    Logger l = Logger.getLogger(this.getClass().getName());
                    if (l.isDebugEnabled()) {
                        l.debug(SrvCertificatDONOInt012.class.getName() +
                                "| " + e.getMessage());
                    }
                }
            }
        }


    }




    //****Private Methods******************************************************

    /**
     * Establece la dirección.
     *
     * @param datos - HashMap
     * @param infoPfs - InfoPfs
     * @param idi_com - String
     * @throws Exception excepción producida.
     */
    private void montarDireccion(HashMap datos,
                                 InfoPfs infoPfs,
                                 String idi_com) throws Exception {

        // Writes the person's postal address into datos under DIR_ keys, from either the
        // notification or the residence address; descriptions come from the session in language
        // idi_com, which must parse as an integer.
        String not_pais = (String) infoPfs.get("CAM_PFS_PAI_NOT");
        String res_pais = (String) infoPfs.get("CAM_PFS_PAI_RES");


        // Notification address is used when its country is set and it either has no expiry date or
        // comparing that date with today does not give -1; otherwise residence is used. Example:
        // country set and no CAM_PFS_FEC_CAD_DOM_NOT gives DIR_TIP "N".
        if ((not_pais != null) &&
            (infoPfs.get("CAM_PFS_FEC_CAD_DOM_NOT") == null ||
             (new Fecha((String) infoPfs.get("CAM_PFS_FEC_CAD_DOM_NOT"))).comparaFechas(new Fecha()) !=
             -1)) {
            datos.put("DIR_TIP", "N");

            datos.put("DIR_PAI_COD", not_pais);
            datos.put("DIR_PAI_COD_DESC",
                      m_isu.getDesCod("TBXCPAIS", not_pais, new Integer(idi_com)));
            // Country code "724" takes the structured road-address branch; any other notification
            // country only copies the two free address lines and the foreign postal code.
            if ("724".equals(not_pais)) {
                // Without a PO box the road, number, stair, floor and door fields are copied with
                // their descriptions.
                if (infoPfs.get("CAM_PFS_AP_CORREOS") == null) {

                    datos.put("DIR_VIA_COD",
                              infoPfs.get("CAM_PFS_TIP_VIA_NOT"));
                    datos.put("DIR_VIA_COD_DESC",
                              m_isu.getDesCod("TDGTPVIA",
                                              (String) infoPfs.get("CAM_PFS_TIP_VIA_NOT"),
                                              new Integer(idi_com)));
                    datos.put("DIR_PER_NOM_VIA",
                              infoPfs.get("CAM_PFS_NOM_VIA_NOT"));
                    datos.put("DIR_PER_NUM_VIA",
                              infoPfs.get("CAM_PFS_NUM_VIA_NOT"));

                    datos.put("DIR_BIS_DUP_COD",
                              infoPfs.get("CAM_PFS_BIS_DUP_NOT"));
                    datos.put("DIR_BIS_DUP_COD_DESC",
                              m_isu.getDesCod("TAGBISDU",
                                              (String) infoPfs.get("CAM_PFS_BIS_DUP_NOT"),
                                              new Integer(idi_com)));

                    datos.put("DIR_PER_ESC", infoPfs.get("CAM_PFS_ESC_NOT"));
                    datos.put("DIR_PER_PIS", infoPfs.get("CAM_PFS_PIS_NOT"));
                    datos.put("DIR_PER_LET_NUM_PUE",
                              infoPfs.get("CAM_PFS_LET_NUM_PUE_NOT"));

                    String codMunNot = (String) infoPfs.get("CAM_PFS_MUN_NOT");
                    datos.put("DIR_MUN_COD", codMunNot);
                    datos.put("DIR_MUN_COD_DESC",
                              m_isu.getDesCod("TDPMUNIC", codMunNot, new Integer(idi_com)));
                    // Province and island are derived from the municipality through getInfoAmbito
                    // at level 3 and stay unset when the municipality is null, although its
                    // description lookup above still runs with the null code.
                    if (codMunNot != null) {
                        InterfaceAmbitoGeografico oAmbGeog = m_isu.getInfoAmbito(codMunNot,
                                3);
                        String codProNot = oAmbGeog.getCodProvincia();
                        datos.put("DIR_PRO_COD", codProNot);
                        datos.put("DIR_PRO_COD_DESC",
                                  m_isu.getDesCod("TCGPROVI", codProNot,
                                                  new Integer(idi_com)));
                        String codIslNot = oAmbGeog.getCodIsla();
                        datos.put("DIR_ISL_COD", codIslNot);
                        datos.put("DIR_ISL_COD_DESC",
                                  m_isu.getDesCod("TBLISLAS", codIslNot,
                                                  new Integer(idi_com)));
                    }

                    datos.put("DIR_CPS_COD", infoPfs.get("CAM_PFS_CPS_NOT"));
                    datos.put("DIR_CCAA_PER_LOC_COD",
                              infoPfs.get("CAM_PFS_LOC_NOT"));
                    datos.put("DIR_CCAA_PER_LOC_COD_DESC",
                              m_isu.getDesCod("SLOCALTC",
                                              (String) infoPfs.get("CAM_PFS_LOC_NOT"),
                                              new Integer(idi_com)));
                } else {//Si tiene apartado de correos
                    // With a PO box the road description becomes a fixed label and the street name
                    // is PO box, postal code and municipality joined with no separator; a null
                    // part turns into the text "null". Example: "12", "08001", "019" gives
                    // "1208001019".
                    datos.put("DIR_VIA_COD_DESC", "Apartat de correus nº");
                    String apdNot = infoPfs.get("CAM_PFS_AP_CORREOS") + "" +
                                    infoPfs.get("CAM_PFS_CP_APD_NOT") + "" +
                                    infoPfs.get("CAM_PFS_MUN_APD_NOT");
                    datos.put("DIR_PER_NOM_VIA", apdNot);
                }
            } else {
                datos.put("DIR_DOM_EXT_1",
                          infoPfs.get("CAM_PFS_DOM_NOT_EXT_1"));
                datos.put("DIR_DOM_EXT_2",
                          infoPfs.get("CAM_PFS_DOM_NOT_EXT_2"));
                datos.put("DIR_CPS_EXT_COD",
                          infoPfs.get("CAM_PFS_CPS_NOT_EXT"));
            }

        } else {

            // Residence branch mirrors the notification one, without a PO box case, and marks
            // DIR_TIP "R".
            datos.put("DIR_TIP", "R");

            datos.put("DIR_PAI_COD", res_pais);
            datos.put("DIR_PAI_COD_DESC",
                      m_isu.getDesCod("TBXCPAIS", res_pais, new Integer(idi_com)));
            // Same "724" rule: structured road address here, free foreign address lines otherwise.
            if ("724".equals(res_pais)) {

                datos.put("DIR_VIA_COD", infoPfs.get("CAM_PFS_TIP_VIA_RES"));
                datos.put("DIR_VIA_COD_DESC",
                          m_isu.getDesCod("TDGTPVIA",
                                          (String) infoPfs.get("CAM_PFS_TIP_VIA_RES"),
                                          new Integer(idi_com)));
                datos.put("DIR_PER_NOM_VIA", infoPfs.get("CAM_PFS_NOM_VIA_RES"));
                datos.put("DIR_PER_NUM_VIA", infoPfs.get("CAM_PFS_NUM_VIA_RES"));

                datos.put("DIR_BIS_DUP_COD",
                          infoPfs.get("CAM_PFS_BIS_DUP_RES"));
                datos.put("DIR_BIS_DUP_COD_DESC",
                          m_isu.getDesCod("TAGBISDU",
                                          (String) infoPfs.get("CAM_PFS_BIS_DUP_RES"),
                                          new Integer(idi_com)));

                datos.put("DIR_PER_ESC", infoPfs.get("CAM_PFS_ESC_RES"));
                datos.put("DIR_PER_PIS", infoPfs.get("CAM_PFS_PIS_RES"));
                datos.put("DIR_PER_LET_NUM_PUE",
                          infoPfs.get("CAM_PFS_LET_NUM_PUE_RES"));

                String codMunRes = (String) infoPfs.get("CAM_PFS_MUN_RES");
                datos.put("DIR_MUN_COD", codMunRes);
                datos.put("DIR_MUN_COD_DESC",
                          m_isu.getDesCod("TDPMUNIC", codMunRes, new Integer(idi_com)));
                // As with the notification address, province and island need a non-null
                // municipality.
                if (codMunRes != null) {
                    InterfaceAmbitoGeografico oAmbGeog = m_isu.getInfoAmbito(codMunRes,
                            3);
                    String codProRes = oAmbGeog.getCodProvincia();
                    datos.put("DIR_PRO_COD", codProRes);
                    datos.put("DIR_PRO_COD_DESC",
                              m_isu.getDesCod("TCGPROVI", codProRes, new Integer(idi_com)));
                    String codIslRes = oAmbGeog.getCodIsla();
                    datos.put("DIR_ISL_COD", codIslRes);
                    datos.put("DIR_ISL_COD_DESC",
                              m_isu.getDesCod("TBLISLAS", codIslRes, new Integer(idi_com)));
                }

                datos.put("DIR_CPS_COD", infoPfs.get("CAM_PFS_CPS_RES"));
                datos.put("DIR_CCAA_PER_LOC_COD",
                          infoPfs.get("CAM_PFS_LOC_RES"));
                datos.put("DIR_CCAA_PER_LOC_COD_DESC",
                          m_isu.getDesCod("SLOCALTC",
                                          (String) infoPfs.get("CAM_PFS_LOC_RES"),
                                          new Integer(idi_com)));
            } else {
                // Foreign residence keeps only the two free lines and the foreign postal code; no
                // road or municipality keys are set.
                datos.put("DIR_DOM_EXT_1",
                          infoPfs.get("CAM_PFS_DOM_RES_EXT_1"));
                datos.put("DIR_DOM_EXT_2",
                          infoPfs.get("CAM_PFS_DOM_RES_EXT_2"));
                datos.put("DIR_CPS_EXT_COD",
                          infoPfs.get("CAM_PFS_CPS_RES_EXT"));
            }
        }
    }



}//fin clase

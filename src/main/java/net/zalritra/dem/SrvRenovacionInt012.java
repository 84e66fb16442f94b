package net.zalritra.dem;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.agenda.FachadaAgenda;
import net.intermediacion.agenda.FachadaGestorCom;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoMantRegFact;
import net.obj.InfoMensaje;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.obj.UtilesInfo;
import net.zalritra.adm.accesoDatos.mantRegFact.SiRegFact;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Direct renewal of a demand. The CONSULTA action reads and checks the person and the local
 * demand, computes the next renewal dates, renews locally or remotely in one transaction, and then
 * updates the person's data and email in a second one.
 */
public class SrvRenovacionInt012 implements InterfaceAcciones{

    Logger myLog = Logger.getLogger(this.getClass());

    InterfaceInfoProceso m_iip;
    InterfaceSesionUsuario m_isu;
    SessionContext m_sc;

    InfoDem oInfoDemDatos = null;
    InfoPfs oInfoPfsDatos = null;
    InterfaceTV interTV = null;

    /**
     * Holds today at midnight after the constructor. renovacionDirecta replaces it with the
     * current time, and validaRequisitosRenovacion truncates it again.
     */
    Fecha fFechaSistema = null;
    ArrayList aFechasProxRenoAux;

    String fechaRenovacion = "";
    String fechaPrevProxRen = "";
    HashMap hProxRenovacion = new HashMap();
    /**
     * Set by consultaReno; prepararTransferenciaConsulta calculates dates only when it is true.
     */
    boolean lbExisteLocal = false;
    boolean m_emitirDarde = false;

    InfoPfs oInfoPfsCompleta = null;


    /**
     * Constructor General
     * @param _iip InterfaceInfoProceso
     * @param _isu InterfaceSesionUsuario
     * @param _sc SessionContext
     */
    public SrvRenovacionInt012(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc){
        // A failure building today's date is reported as ERDEM0002 rather than thrown, and
        // fFechaSistema then stays null.
        m_iip = _iip;
        m_isu = _isu;
        m_sc = _sc;
        interTV = m_iip.getInterfaceTV();
        // Realizamos operaciones generales
        try {
            fFechaSistema = new Fecha();
            fFechaSistema.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
        }
        catch (Exception e) {
            myLog.error("SrvRenovacionDirecta(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc). Excepci\u00F3n.", e);
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
    }




    /***************************************************************************
     Renovacion Directa
     ***************************************************************************/

    /**
     * Realiza llamadas diferentes segun la clave del metodo a utilizar
     * @return InterfaceInfoProceso
     */
    public InterfaceInfoProceso realizaAccion() {
    	UserTransaction ut = null;
        // Objetos obtenidos de la pantalla
        HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
        InfoPfs infoPfsNueva = (InfoPfs)hDatosPantalla.get("infoPfs");
        InfoPfs infoPfsAnterior = (InfoPfs)hDatosPantalla.get("infoPfsAnterior");


        try {
        	if (myLog.isDebugEnabled()){
        		myLog.debug("en renovacion " );
            }
        	ut =  FactoriaConexiones.getUserTransaction();
        	ut.begin();
        	String accion = m_iip.getClave();
        	if (myLog.isDebugEnabled()){
        		myLog.debug("en renovacion "+ accion);
            }
            if (accion.equals("CONSULTA")) {
                m_iip = procesarConsulta();
                // The clave becomes MODIFICACION only when the query left no errors.
                if ((m_iip.getMapaMsgErrores() == null)||(m_iip.getMapaMsgErrores().isEmpty())) {
                    // el cambiar la accion es por si pulsa aceptar en la
                    // BD local si hay mensaje de advertencia.
                    m_iip.setClave("MODIFICACION");

                    Map mConsRenDem = (Map) m_iip.getDatos(0);
                    InfoDem oInfoDem = (InfoDem) mConsRenDem.get("infoDem");
                    // This is a snapshot of the demand before the renewal fields below are set. It
                    // travels as infoDem_ant and reaches realizarRenovacion as the previous state.
                    InfoDem mConsRenDemAnt = new InfoDem();
                    mConsRenDemAnt.putAll(oInfoDem);
                    Map mInfoPfs = (Map) mConsRenDem.get("infoPfs");
                    List lErrInfoPfs = (List)mInfoPfs.get("ERRORES");
                    List lErrInfoDem = (List)oInfoDem.get("ERRORES");

                    // The renewal runs only when neither the person nor the demand carries
                    // anything in its ERRORES list.
                    if (lErrInfoPfs.isEmpty() && lErrInfoDem.isEmpty()) {
                        Fecha fFechaSistema = new Fecha();
                        oInfoDem.put("CAM_DEM_FEC_REA_REN",fFechaSistema.toString());
                        // completarReno sets the same action 10 and medium 6 again on this same
                        // object.
                        oInfoDem.put("CAM_DEM_ACC_REN", "10");
                        oInfoDem.put("CAM_DEM_MED_REN", "6");
                        //En caso de renovación directa, la fecha de próxima renovación no es editable y se debe mostrar su valor más favorable para el solicitante.
                        List lProxRen = (List)oInfoDem.get("AGR_DEM_PRO_REN_SIC");
                        // The list needs at least one entry. With a null or empty list, get(0)
                        // throws, the outer catch logs it and adds ERDEM0002, and the finally
                        // block rolls the transaction back.
                        if (lProxRen == null)
                            lProxRen = new ArrayList();
                        String strFec = (String)((Map)lProxRen.get(0)).get("CAM_DEM_FEC_PRO_REN_SIC");
                        Fecha fec = new Fecha(strFec);
                        Fecha fecProRenNue = new Fecha(strFec);
                        if (myLog.isInfoEnabled()) {
                            myLog.info("\nfecha: " + fec);
                            myLog.info("\nfecha ren nue: " + fecProRenNue);
                        }

                        // Keeps the earliest date; on equal dates the first one seen stays.
                        // Example: entries on day 10, day 3 and day 7 give day 3.
                        for (int j = 1; j < lProxRen.size(); j ++) {
                            strFec = (String)((Map)lProxRen.get(j)).get("CAM_DEM_FEC_PRO_REN_SIC");
                            fec = new Fecha(strFec);
                            if (fec.comparaFechas(fecProRenNue) < 0)
                                fecProRenNue = fec;
                            if (myLog.isInfoEnabled()) {
                                myLog.info("\nfecha: " + fec);
                                myLog.info("\nfecha ren nue: " + fecProRenNue);
                            }
                        }
                        // fecPrevProRen en el infodem
                        oInfoDem.put("CAM_DEM_FEC_PRE_REN_NUE", fecProRenNue.getFechaCorta());
                        mConsRenDem.put("infoDem", oInfoDem);
                        mConsRenDem.put("infoDem_ant", mConsRenDemAnt);
                        m_iip.addDatos(mConsRenDem);
                        // Runs inside the first transaction, so everything it writes is committed
                        // or rolled back together by the check at the end of this block.
                        procesarModificacion();
                    }
                }
                // Only error messages block the commit; warnings and informational messages do
                // not. When the commit is skipped the transaction stays active and the finally
                // block rolls it back.
                if (transaccionActiva(ut)&& m_iip != null) {
                	if(m_iip.getMapaMsgErrores() == null || m_iip.getMapaMsgErrores().isEmpty()){
                		ut.commit();
                	}
        		}
            }

        }
        catch (Exception e) {
        	myLog.error("realizaAccion(). Excepci\u00F3n.\n m_iip.getClave():" + m_iip.getClave(), e);
        	m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        finally {
        	// This is also reached when the action is not CONSULTA. The transaction was begun but
        	// nothing committed it, so it is rolled back here.
        	if (transaccionActiva(ut)) {
                try {
                    ut.rollback();
                } catch (Exception ute) {
                    Logger l = Logger.getLogger(this.getClass().getName());
                    if (l.isDebugEnabled()) {
                        l.debug(SrvRenovacionInt012.class.getName() + "| " + ute.getMessage());
                    }
                }
            }
        }

        //Ahora gestionamos el sw de mk y la E-MAIL
        try {
        	// This second transaction reuses the same UserTransaction after the first has ended.
        	// The person and email changes therefore commit or roll back independently of the
        	// renewal outcome.
        	ut.begin();
        	try {
        		InfoProceso infoProceso = new InfoProceso("PFS", "MODIFICACION", "", "MODIFICACION", m_isu);
        		// modificaPfs takes the new object before the previous one; confirmarEmailPfs, on
        		// the next line, takes them the other way round.
        		new MantenPfs().modificaPfs(infoProceso, m_isu, infoPfsNueva, infoPfsAnterior);
        		new MantenPfs().confirmarEmailPfs(infoProceso,  m_isu, infoPfsAnterior, infoPfsNueva);
        		if (transaccionActiva(ut)&& infoProceso != null) {
        			if (infoProceso.getMapaMsgErrores() == null || infoProceso.getMapaMsgErrores().isEmpty())
        				ut.commit();
        		}

        		//Se traspasan los mensajes de esta transacción al proceso principal
        		m_iip.getMapaMsgErrores().putAll(infoProceso.getMapaMsgErrores());
        		m_iip.getMapaMsgAdvertencias().putAll(infoProceso.getMapaMsgAdvertencias());
        		m_iip.getMapaMsgInformativos().putAll(infoProceso.getMapaMsgInformativos());

        	} catch (Exception e) {
        		myLog.error("realizaAccion(). Excepci\u00F3n.\n m_iip.getClave():" + m_iip.getClave(), e);
        	}
        } catch (Exception e) {
        	myLog.error("realizaAccion(). Excepci\u00F3n.\n m_iip.getClave():" + m_iip.getClave(), e);
        } finally {
        	//Ahora vamos a volver a guardar los datos en la PF pues estos han cambiado al actualizar la MK y la Email
        	//Y la pantalla espera la version actualizada para posteriores consultas
        	HashMap hDatos = (HashMap)m_iip.getDatos().get(0);
        	// infoPfsNueva is the object captured at entry, the one modificaPfs and
        	// confirmarEmailPfs worked on. It replaces whatever infoPfs the renewal left in the
        	// map at index 0.
        	hDatos.put("infoPfs", infoPfsNueva);
        	if (transaccionActiva(ut)) {
                try {
                    ut.rollback();
                } catch (Exception e) {
                    Logger l = Logger.getLogger(this.getClass().getName());
                    if (l.isDebugEnabled()) {
                        l.debug(SrvRenovacionInt012.class.getName() + "| " + e.getMessage());
                    }
                }
            }
        }
        return m_iip;
    }


    /**
     * Realiza la consultaReno al seleccionar persona en la version Local
     * @return InterfaceInfoProceso
     */
    private InterfaceInfoProceso procesarConsulta() {
        // The return values of the two steps are not checked; prepararTransferenciaConsulta reads
        // the error map itself.
        try {
            if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");

            consultaReno();
            prepararTransferenciaConsulta();
            if (myLog.isDebugEnabled()) myLog.debug("+++++++++++IIP Resultante ---> " + m_iip.getDatos());
            if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta");
        }
        catch (Exception e) {
            myLog.error("procesarConsulta(). Excepci\u00F3n.\n m_iip.getDatos():" + m_iip.getDatos(), e);
        }
        return m_iip;
    }


    /**
     * Rescatar datos de pantalla, realiza una consulta en Local
     * @return boolean
     */
    private boolean consultaReno() throws Exception {

        // Reads the person and the local demand, checks the demand state and situation, and
        // registers the received communication.
        if (myLog.isDebugEnabled()) myLog.debug("consultaReno");

        boolean bRetorno = true;
        EJBFachadaDemanda ejbFachadaDem = null;

        // InfoDem
        oInfoDemDatos = new InfoDem();

        // InfoPfs de ejbFachadaPFS
        oInfoPfsDatos = new InfoPfs();

        // This is the process's own error map, so every error added here is seen by the isEmpty
        // checks in this method and in its callers.
        InfoError oInfoError = m_iip.getMapaMsgErrores();
        String indBloAgr = null;


        try {

            HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
            InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
            oInfoPfsDatos = new ConsultasPfs().consultaPfs(m_iip, m_isu, oInfoPfsPantalla);



            if (myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);

            String proceso = m_iip.getProceso();
            if (Debug.isMensajeEnabled()) Debug.mensaje("proceso: " + proceso);
            if (Debug.isMensajeEnabled()) Debug.mensaje("OINFOPFSDATOS: " + oInfoPfsDatos);
            if (Debug.isMensajeEnabled()) Debug.mensaje("***********************  Proces renovacio directa ******************: " + proceso);
        }
        catch (Exception e) {
            myLog.error("consultaReno(). Excepci\u00F3n(1).\n m_iip.getDatos(0):" + m_iip.getDatos(0), e);
            oInfoError.addError("CAM_ERR", "ERDEM0002");
            bRetorno = false;
        }

        try {

            // Si no hay errores en pantalla entramos consultarLocal en EJBFachadaDem
            if (oInfoError.isEmpty()) {

                // The local query only runs when no error was recorded. Otherwise oInfoDemDatos
                // stays the empty InfoDem created above and lbExisteLocal keeps its previous
                // value.
                ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
                String tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
                String numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
                String letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");

                // ESTRUCTURA EXITO
                lbExisteLocal = false;
                try {
                    if (myLog.isDebugEnabled()) myLog.debug("Consulta en Local");
                    //Efectuamos la consulta en Local
                    oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento, letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());

                    lbExisteLocal = oInfoDemDatos.getExiste();

                    if (lbExisteLocal){
                        String estadoDemandaLocal = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
                        // Demands in state T, O or H are treated as not found locally and end in
                        // ERDEM0081 below.
                        if (estadoDemandaLocal.equals("T") || estadoDemandaLocal.equals("O")  || estadoDemandaLocal.equals("H") ) {
                            lbExisteLocal = false;
                        }
                    }
                }

                catch (Exception e) {
                    myLog.error("consultaReno(). Excepci\u00F3n(2).\n oInfoPfsDatos:" + oInfoPfsDatos, e);
                    oInfoError.addError("ERROR GENERAL DATOS");
                }

                if (lbExisteLocal) {
                    String estadoDemandaLocal = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
                    // State N is rejected with ERDEM0078 before the situation check.
                    if (estadoDemandaLocal.equals("N")) {
                        myLog.warn("ERROR E2");
                        oInfoError.addError("ERDEM0078");
                        bRetorno = false;
                    }
                    else{
                        String codSitAdmLocal = (String)oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT");

                        // The situation check applies only to demands registered in this C.A.; any
                        // situation code other than A is rejected with ERDEM0323.
                        boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, m_isu);
                        // E5 - Error de Situación Administrativa en Local - SOLO DEMANDAS INSCRITAS EN C.A.
                        if (bRetorno && esDemInscCA && !codSitAdmLocal.equals("A")) {
                            // Se ha producido el error E5, situación administrativa de la
                            // demanda local no válida.
                            myLog.warn("ERROR E5");
                            String descSitAdmLocal = interTV.getElemento("TCOSITDE", codSitAdmLocal, "");
                            String cauSitAdmLocal = (String)oInfoDemDatos.get("CAM_DEM_CAU_SIT_ACT");
                            String descCauSitAdmLocal = interTV.getElemento("CAUSITDE", cauSitAdmLocal, "");
                            String fecIniSitAdmLocal = (String)oInfoDemDatos.get("CAM_DEM_FEC_INI_SAD");
                            String egInsAdsLocal = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_IA");
                            String idEGInsAdsLocal = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA");
                            String descEGInsAdsLocal = interTV.getElemento("IDENTIGEST", idEGInsAdsLocal, "");
                            String descEGLocal = egInsAdsLocal + " - " + descEGInsAdsLocal;
                            // The four values go to ERDEM0323 in this fixed order: situation,
                            // cause, start date, then entity code and description.
                            ArrayList valores = new ArrayList();
                            valores.add(0, descSitAdmLocal);
                            valores.add(1, descCauSitAdmLocal);
                            valores.add(2, fecIniSitAdmLocal);
                            valores.add(3, descEGLocal);
                            oInfoError.addError("ERDEM0323", valores);
                            bRetorno = false;
                        }
                    }
                }
                else {
                    oInfoError.addError("ERDEM0081");
                    bRetorno = false;
                }
            }



            // Realizamos otras comprobaciones de errores
            InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
            InfoError oInfoInfor = m_iip.getMapaMsgInformativos();

            UtilesServidorDem utilServDem = new UtilesServidorDem();
            // From here bRetorno holds only the result of comprobacionesErrores; failures found
            // above stay recorded in oInfoError, which is what later steps check. This call also
            // runs when the local query was skipped, receiving the empty InfoDem created at the
            // start.
            bRetorno = utilServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());

            // The sealing check and the blocked non-presential check only run when every earlier
            // check passed, so at most one of ERDEM0432 and ERDEM0466 is added.
            if (bRetorno && oInfoError.isEmpty()){
                // Comprobacion de demanda con sellado intensivo
                if (oInfoDemDatos != null && oInfoDemDatos.getExiste()){
                    ArrayList aAccionesControl = (ArrayList) oInfoDemDatos.getAccionesControl();
                    HashMap accionSelladoIntensivo = UtilesDem.comprobarAccionSelladoIntensivo(aAccionesControl, new Fecha().fechaAString());

                    boolean bDemSegInt = (accionSelladoIntensivo != null);
                    if (bDemSegInt) {
                        // Se ha producido el error ERDEM0432 por demanda con sellado intensivo
                        oInfoError.addError("ERDEM0432");
                    }
                }
            }
            
            if (bRetorno && oInfoError.isEmpty()){
                // Comprobacion ERDEM0466 - renovacion no presencial bloqueada
                if (oInfoDemDatos != null && oInfoDemDatos.getExiste()){
                   if (oInfoDemDatos.estaRenovacionNoPresBloqueada(new Fecha().fechaAString())) {
                        // Se ha producido el error ERDEM0466 por renovación no presencial bloqueada
                        oInfoError.addError("ERDEM0466");
                    }
                }
            }
            
            // Marcamos la solicitud de comunicaciones como recibida
            if (oInfoError.isEmpty() || !oInfoError.contieneError("ERPFS0048")) {
                // The condition reduces to "ERPFS0048 not present". The received communication is
                // registered even when other errors were added above; only that one error
                // suppresses it.
                FachadaGestorCom gestorcom = new FachadaGestorCom(m_isu);
                HashMap datos = new HashMap();
                if (oInfoDemDatos != null && oInfoDemDatos.getExiste()) {
                    datos.put("CAM_DEM_ID_ENT_GES_IA", oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA"));
                } else {
                    datos.put("CAM_DEM_ID_ENT_GES_IA", m_isu.getIdEntidadGestoraGenerica());
                }
                datos.put("CAM_PFS_COD", oInfoPfsDatos.get("CAM_PFS_COD"));
                datos.put("GCC_TIP_MED_CON", "316");
                myLog.debug("SrvRenovacion012: Se registra la comunicaci\u00F3n recibida " + datos);
                GestorComunicaciones gc = new GestorComunicaciones();
                gestorcom.notificarRecepcion(gc,datos);
            }

        }
        catch (Exception e) {
            bRetorno = false;
            myLog.error("consultaReno(). Excepci\u00F3n(5).\n m_iip.getDatos(0):" + m_iip.getDatos(0) + "\n oInfoPfsDatos:" + oInfoPfsDatos, e);
            oInfoError.addError("CAM_ERR", "ERDEM0002");
            return bRetorno;
        }
        finally {
            // This finally block runs on every path, including the early return in the catch
            // above. Callers therefore always find exactly one map at index 0 with infoPfs and
            // infoDem, and any map held from before is no longer in the list.
            m_iip.getDatos().clear();
            HashMap hDatos = new HashMap();

            hDatos.put("infoPfs", oInfoPfsDatos);
            hDatos.put("infoDem", oInfoDemDatos);

            if (myLog.isDebugEnabled()) myLog.debug("oInfoPfsDatos consultado" + oInfoPfsDatos);
            if (myLog.isDebugEnabled()) myLog.debug("oInfoDemDatos consultado" + oInfoDemDatos);
            m_iip.addDatos(hDatos);

            if(ejbFachadaDem != null)
                ejbFachadaDem.remove();
        }
        return bRetorno;
    }


    /**
     * Prepara los datos de transferencia de la consulta
     * @return boolean
     */
    private boolean prepararTransferenciaConsulta() {

        if (myLog.isDebugEnabled()) myLog.debug("prepararTransferenciaConsulta");

        boolean bRetorno = true;
        boolean recalculaPeriodos=false;


        UtilesServidorDem utilServDem = new UtilesServidorDem();

        HashMap hDatos = (HashMap)m_iip.getDatos(0);
        boolean discapacidadEspecial = false;
        boolean caducado = false;
        try {
            InfoError oInfoError = m_iip.getMapaMsgErrores();

            // With errors already recorded the method stops here, pointing back to module DEM with
            // an empty action, and returns false.
            if (!oInfoError.isEmpty()) {
                myLog.warn("Errores ya introducidos" + oInfoError);
                hDatos.put("moduloDest", "DEM");
                hDatos.put("accionDest", "");
                return false;
            }

            // Si no se ha efectuado la consulta local continuamos
            if (!lbExisteLocal) {
                // With no local demand, or one treated as absent, there is nothing to calculate.
                return bRetorno;
            }

            // Si el colectivo de discapacitados especiales está dado de baja
            // en la comunidad autónoma, no se realizan los cálculos con las especificidades de este colectivo.

            if (myLog.isDebugEnabled()) myLog.debug("DMD_TRA_DIS_ESP " + interTV.getValor("DMD_TRA_DIS_ESP"));
            if (myLog.isDebugEnabled()) myLog.debug("oInfoDemDatos" + oInfoDemDatos);

            if(interTV.getValor("DMD_TRA_DIS_ESP").equalsIgnoreCase("S")) {
                discapacidadEspecial = UtilesDem.esDemandaConDiscapacidadEspecial(oInfoDemDatos);
            }
            if (myLog.isDebugEnabled()) myLog.debug("discapacidadEspecial " + discapacidadEspecial);

            // Solo se continua si la demanda esta inscrita en C.A.
            boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, m_isu);

            // Demands not registered in this C.A. skip the date calculation, and hProxRenovacion
            // is then not stored in the screen data.
            if (!esDemInscCA) return bRetorno;

            // Obtenemos las fechas de la proxima renovacion existentes en InfoDem
            ArrayList aFechasProxRenoTablaAux = (ArrayList) oInfoDemDatos.getProximaRenovacion();

            // Works on a deep copy, so marking the earliest entry does not touch the list InfoDem
            // returned until setProximaRenovacion installs the result.
            ArrayList aFechasProxRenoTabla = (ArrayList) DeepClone.clone(aFechasProxRenoTablaAux);
            if (myLog.isDebugEnabled()) myLog.debug("Fechas Proxima Renovacion de InfoDem" + aFechasProxRenoTabla);

            // Nos quedamos con la primera de las fechas de la proxima renovacion
            // que sera la fecha de la proxima renovacion.
            HashMap proximaFechaRenovacion = aFechasProxRenoTabla.isEmpty() ? null : (HashMap)aFechasProxRenoTabla.get(0);

            // calculamos las fechas de la proxima renovacion
            hProxRenovacion = utilServDem.calcularProximaRenovacion(m_iip, m_isu, oInfoDemDatos, discapacidadEspecial, fFechaSistema.fechaAString(), null);

            // The error map was empty on entry, so any error seen here comes from
            // calcularProximaRenovacion.
            if(m_iip.getMapaMsgErrores().isEmpty()) {
                // Si se calcularon correctamente continuamos...
                if (myLog.isDebugEnabled()) myLog.debug("++++++++++++++++++++++++++hProxRenovacion --------> " + hProxRenovacion);

                // PER_RENOV must be a numeric string; a parse failure ends in the catch below with
                // ERDEM0002.
                int periodoRenoCalculado = Integer.parseInt((String)hProxRenovacion.get("PER_RENOV"));
                if (myLog.isDebugEnabled()) myLog.debug("++++++++++++++++++++++++++periodoRenoCalculado ---> " + periodoRenoCalculado);


                int periodoRenoTabla = 0;

                // Obtenemos el ultimo periodo de renovacion de la tabla de la demanda.
                // Si la fecha de ultima renovacion de la tabla es diferente de periodoRenoCalculado -> la fecha de proxima renovacion se
                // calcula con respecto al periodoRenoTabla!!
                // Si es la persona es una persona con discapacidad especial -> no se comprueba ya que el periodo de renovacion es unico.
                String ultPerRenCal = (String)oInfoDemDatos.get("CAM_DEM_ULT_PER_REN_CAL");

                if (myLog.isDebugEnabled()) myLog.debug("\n\nultPerRenCal: (original)   " + ultPerRenCal);

                if (myLog.isDebugEnabled()) myLog.debug("periodoCalculado (calcularProximaRenovacion):   " + periodoRenoCalculado + "\n\n");

                // Without a stored period the calculated one is used, so the two compare equal and
                // only the other conditions decide whether the stored dates are kept.
                if (ultPerRenCal == null){
                    periodoRenoTabla = periodoRenoCalculado;
                }

                else {
                    periodoRenoTabla = Integer.parseInt(ultPerRenCal);
                }

                if (myLog.isDebugEnabled()) myLog.debug("\n\nperiodoRenoTabla ---> " + periodoRenoTabla);

                /*
                 *  Si la demanda es de colectivo especial:
                 *
                 *      Si periodoRenoCalculado == periodoRenoTabla => la fecha prevista de proxima
                 *      renovacion es la primera fecha de las existentes en InfoDem.
                 *
                 *      Si periodoRenoCalculado != periodoRenoTabla => la fecha prevista de proxima
                 *      renovacion debe ser calculada en base a la ultima fecha (periodoRenoTabla)
                 *
                 * Si la demanda es con discapacidad especial:
                 *
                 *      .    Si es un colectivo especial, sera la primera fecha existente en InfoDem
                 *
                 *      .    Si no es un colectivo especial, el cálculo de la fecha de próxima
                 *        renovación se debe realizar en base a la fecha almacenada
                 *        en la tabla de renovaciones, para discapacidad especial solo hay un periodo de
                 *        renovacion
                 *
                 * periodoRenoCalculado = aquel que viene en el hashmap de grupo proxima renovacion.
                 */

                ArrayList aFechasProxRenoPantalla = new ArrayList();

                if (myLog.isDebugEnabled()) myLog.debug("hProxRenovacion GRP_PROX_RENOV---> " + hProxRenovacion.get("GRP_PROX_RENOV"));
                ArrayList aAccionesControl = (ArrayList)oInfoDemDatos.getAccionesControl();
                HashMap accionSelladoIntensivo = UtilesDem.comprobarAccionSelladoIntensivo(m_iip.getInterfaceTV(), aAccionesControl, fFechaSistema.fechaAString());
                // aFechasProxRenovacion
                if (myLog.isDebugEnabled()) myLog.debug("\n\naFechasProxRenoTabla (Original) ---> " + aFechasProxRenoTabla);

                // Tamanno de la lista de la proxima renovacion dentro de oInfoDem
                if (myLog.isDebugEnabled()) myLog.debug("\n\naFechasProxRenoTabla (Tamanyo) ---> " + aFechasProxRenoTabla.size());

                // Situacion laboral de la demanda
                String codSitLab = (String)oInfoDemDatos.get("CAM_DEM_COD_SIT_LAB_ACT");
                if (myLog.isDebugEnabled()) myLog.debug("DiscapacidadEspecial:  " + discapacidadEspecial);
                if (myLog.isDebugEnabled()) myLog.debug("Situacion Laboral" + codSitLab);

                // Si es ocupado o discapacitado especial se recalculan los periodos
                if (codSitLab.equals("01") || discapacidadEspecial) {

                     if (myLog.isDebugEnabled()) myLog.debug("Es ocupado o discapacitado" + codSitLab);
                    recalculaPeriodos =  true;
                }

                boolean cambioFechas = false;
                ArrayList aFechasProxReno;
                // The stored dates are kept only when all of these hold: there are at least two of
                // them; the period has not changed or an intensive sealing action exists; and the
                // demand is neither occupied (01) nor special disability. Example: three stored
                // dates, period 3 both calculated and stored, unemployed, so the dates are kept.
                // The same case with code 01 is replaced by the calculated group.
                if (aFechasProxRenoTabla.size() > 1 && (accionSelladoIntensivo != null || periodoRenoCalculado == periodoRenoTabla)
                    && !recalculaPeriodos) {

                    // Realizamos una copia de la lista de las fechas de InfoDem
                    aFechasProxReno = (ArrayList) DeepClone.clone(aFechasProxRenoTabla);
                    if (myLog.isDebugEnabled()) myLog.debug("aFechasProxReno" + aFechasProxReno);
                     aFechasProxRenoAux = (ArrayList)aFechasProxReno.clone();
                    HashMap hFechas = new HashMap();
                    if (aFechasProxReno.size() > 0)
                        hFechas = (HashMap)aFechasProxReno.get(0);


                    String fechaX = (String)hFechas.get("CAM_DEM_FEC_PRO_REN_SIC");

                    // Buscamos la fecha mas antigua de la lista
                    // Almacenamos esta fecha y su posicion en la lista de aFechasProxReno
                    HashMap hFechaRenovacionAux = new HashMap();
                    String fechaAux = new String();
                    int indicador = 0;
                    // Finds the earliest date and its index; on equal dates the lower index wins.
                    for (int i = 1; i < aFechasProxReno.size(); i++) {

                        hFechaRenovacionAux = (HashMap) aFechasProxReno.get(i);
                        fechaAux = (String) hFechaRenovacionAux.get("CAM_DEM_FEC_PRO_REN_SIC");
                        Fecha fX = new Fecha(fechaX);
                        Fecha fAux = new Fecha(fechaAux);

                        if (fX.comparaFechas(fAux) > 0) {
                            hFechas = hFechaRenovacionAux;
                            fechaX = fechaAux;
                            indicador = i;
                        }
                    }

                    // hFechas is the list element itself, so this mark is already in
                    // aFechasProxReno.
                    hFechas.put("CAM_ESTADO", "2");


                    if (myLog.isDebugEnabled()) myLog.debug("indicador:" + indicador);
                    if (myLog.isDebugEnabled()) myLog.debug("hFechas" + hFechas);

                    aFechasProxReno.set(indicador, hFechas);
                } else {

                    // Recalculamos las fechas de proxima renovacion para guardar el nuevo periodo de renovacion
                    // Actualizamos la pantalla con las nuevas fechas
                    if (myLog.isDebugEnabled()) myLog.debug("Entro en cambio Fechas");
                    aFechasProxReno = (ArrayList)hProxRenovacion.get("GRP_PROX_RENOV");
                    aFechasProxRenoAux = (ArrayList)aFechasProxReno.clone();
                    aFechasProxRenoPantalla = (ArrayList) DeepClone.clone(aFechasProxReno);

                    oInfoDemDatos.setProximaRenovacion(aFechasProxRenoPantalla);

                    cambioFechas = true;
                }

                if (myLog.isDebugEnabled()) myLog.debug("CambioFechas  ---> " + cambioFechas);
                if (myLog.isDebugEnabled()) myLog.debug("++++++++aFechasProxReno ---> " + aFechasProxReno);

                HashMap infoRenovacion = new HashMap();
                Fecha fFechaRenovacion = null;
                // The entry at index 1, not index 0, is taken as the next renewal date. With fewer
                // than two entries fFechaRenovacion stays null, and the disability and permit
                // warnings below treat that as no date.
                if(aFechasProxReno.size() > 1){
                    // Obtenemos la fecha de la proxima renovacion
                    infoRenovacion = (HashMap)aFechasProxReno.get(1);
                    fFechaRenovacion = new Fecha((String)infoRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC"));
                    fFechaRenovacion.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
                    fechaPrevProxRen = fFechaRenovacion.fechaAString();
                }


                // Guardamos en oInfoDem las fechas previstas de proxima renovacion.
                oInfoDemDatos.setProximaRenovacion(aFechasProxReno);

                // Cambiamos el ID del periodo de renovacion en la tabla  que no es el resultante del
                // calculo efectuado en la capa
                if (cambioFechas)
                    oInfoDemDatos.put("CAM_DEM_ULT_PER_REN_CAL", hProxRenovacion.get("PER_RENOV").toString());
                else
                    oInfoDemDatos.put("CAM_DEM_ULT_PER_REN_CAL",ultPerRenCal);


                //Guardamos el periodo de renovacion en la tabla y guardamos los datos
                //de fechas previstas de renovacion en el infoDem
                oInfoDemDatos.put("numFecRenov", hProxRenovacion.get("NUM_FEC_RENOV"));
                oInfoDemDatos.put("perRenov", hProxRenovacion.get("PER_RENOV"));
                // La hProxRenovacion debe ir como dato en la IIP
                hDatos.put("hProxRenovacion",hProxRenovacion);

                // oInfoDemDatos is the same object stored under infoDem in hDatos, so it is now
                // referenced twice in the data list; the map at index 0 stays first.
                m_iip.addDatos(oInfoDemDatos);

                if (fFechaRenovacion!=null){
                    if (myLog.isDebugEnabled()) myLog.debug("++++++++Primera Fecha Proxima Renovaci\u00F3n ---> " + fFechaRenovacion);
                    else if (myLog.isDebugEnabled()) myLog.debug("++++++++No hay primera Fecha Proxima Renovaci\u00F3n");
                }

                if (oInfoPfsDatos.get("CAM_PFS_FEC_FIN_DIS") != null) {
                    Fecha fFechaFinDisc = new Fecha((String)oInfoPfsDatos.get("CAM_PFS_FEC_FIN_DIS"));
                    fFechaFinDisc.ponerHoraMinutoSegundoMiliseg(0,0,0,0);

                    // Warning ARDEM0002 is given when there is no next renewal date or the
                    // disability end date is on or before it. Example: an end date equal to the
                    // renewal date warns; one day later does not.
                    if (fFechaRenovacion == null || !(fFechaFinDisc.comparaFechas(fFechaRenovacion) > 0)) {
                        if (myLog.isDebugEnabled()) myLog.debug("++++++++MSG1++++++++");

                        if (fFechaRenovacion != null)
                            if (myLog.isDebugEnabled()) myLog.debug("Resultado comparacion Fechas : " + !(fFechaFinDisc.comparaFechas(fFechaRenovacion) > 0));
                        if (myLog.isDebugEnabled()) myLog.debug("Fecha de fin de discapacidad" + fFechaFinDisc);
                        if (myLog.isDebugEnabled()) myLog.debug("Fecha de proxima renovacion" + fFechaRenovacion);

                        ArrayList valores = new ArrayList();
                        valores.add(oInfoPfsDatos.get("CAM_PFS_FEC_FIN_DIS"));
                        // La fecha de fin de discapacidad es anterior o igual que la fecha de proxima renovacion.
                        m_iip.getMapaMsgAdvertencias().addError("CAM_DEM_IND_INT", "ARDEM0002", valores);
                    }
                }

                // Comprobamos si la demanda tiene una discapacidad.
                ArrayList aDiscapacidades = (ArrayList)oInfoDemDatos.getDiscapacidad();
                if (myLog.isDebugEnabled()) myLog.debug("aDiscapacidades" + aDiscapacidades);

                if (!aDiscapacidades.isEmpty() && oInfoDemDatos.get("CAM_DEM_DES_MAN") == null) {
                    if (myLog.isDebugEnabled()) myLog.debug("++++++++MSG2++++++++");
                    m_iip.getMapaMsgAdvertencias().addError("ARDEM0003");
                }

                // Comprobamos si la demanda es de discapacidad especial.
                if (myLog.isDebugEnabled()) myLog.debug("discapacidadEspecial " );
                if (interTV.getValor("DMD_TRA_DIS_ESP").equalsIgnoreCase("S")){
                    if (UtilesDem.esDemandaConDiscapacidadEspecial(oInfoDemDatos)) {
                        if (myLog.isDebugEnabled()) myLog.debug("++++++++MSG3++++++++");
                        ArrayList valores = new ArrayList();
                        valores.add(interTV.getValor("DMD_NUM_MAX_REN_AUT_DIS"));
                        m_iip.getMapaMsgAdvertencias().addError("ARDEM0004", valores);
                    }
                }

                //Se genera como advertencia la alerta de la fecha de caducidad
                // (si ya ha caducado, o si la fecha de caducidad es anterior o igual
                // a la siguiente renovacion y aun no ha caducado)
                if (oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM") != null)  {
                    Fecha fFechaCadPermiso = new Fecha((String)oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM"));
                    fFechaCadPermiso.ponerHoraMinutoSegundoMiliseg(0,0,0,0);

                    // A permit that expires today or earlier counts as expired and gives
                    // ARDEM0006.
                    if (fFechaCadPermiso.comparaFechas(fFechaSistema) <= 0) {
                        if (myLog.isDebugEnabled()) myLog.debug("++++++++MSG5++++++++");
                        caducado = true;
                        ArrayList valores = new ArrayList();
                        valores.add(oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM"));
                        m_iip.getMapaMsgAdvertencias().addError("CAM_DEM_IND_INT","ARDEM0006",valores);
                    }

                    // ARDEM0005 is given only when the permit is still valid and either there is
                    // no next renewal date or the permit expires on or before it, so an expired
                    // permit gets only ARDEM0006.
                    if (caducado || (fFechaRenovacion != null && fFechaCadPermiso.comparaFechas(fFechaRenovacion) > 0))
                        return bRetorno;

                    if (myLog.isDebugEnabled()) myLog.debug("++++++++MSG4++++++++");

                    ArrayList valores = new ArrayList();
                    valores.add(oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM"));
                    m_iip.getMapaMsgAdvertencias().addError("CAM_DEM_IND_INT","ARDEM0005",valores);
                }
            }
            else {
                // Error al calcular las fechas de la proxima renovacion
                if (myLog.isDebugEnabled()) myLog.debug("Error al calcular las fechas de la proxima renovacion");
                // A failed calculation returns false without setting a destination.
                return false;
            }
        }
        catch (Exception e) {
            myLog.error("prepararTransferenciaConsulta(). Excepci\u00F3n.\n oInfoDemDatos:" + oInfoDemDatos, e);
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
        }

        return bRetorno;
    }



    /***************************************************************************
     Renovacion
     ***************************************************************************/


    /**
     * Procesa la peticion de renovacion de la demanda en local
     * @return InterfaceInfoProceso
     */
    private InterfaceInfoProceso procesarModificacion() {
        // prepararTransferenciaAlta runs whether or not the renewal succeeded, so the destination
        // demprocessos012 is always set. Exceptions are only logged.
        try {

            // Comprobar la informacion de InfoDem y rellenar datos que falten
            if (completarReno()) {
                // Llamar al EJB para actualizar la informacion en local
                renovacionDirecta();
            }

            // Preparar la transferencia de los datos a la siguiente capa
            prepararTransferenciaAlta();


            if (myLog.isDebugEnabled()) myLog.debug("Datos" + m_iip.getDatos());
            if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
            if (myLog.isDebugEnabled()) myLog.debug("***Salida de procesarModificacion*******************************************");
            if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");

        }
        catch (Exception e) {
            myLog.error("procesarModificacion(). Excepci\u00F3n.\n m_iip.getDatos():" + m_iip.getDatos(), e);
        }
        return m_iip;
    }



    /**
     * Se completan los datos antes de la renovacion de la demanda
     * @return boolean
     */
    private boolean completarReno() {

        // Sets the renewal date, action and medium on the screen InfoDem, which realizaAccion
        // already filled on the same object; the date is refreshed here. Returns false only when
        // an exception occurs.
        boolean bRetorno = true;
        if (myLog.isDebugEnabled()) myLog.debug("***************COMPLETAR RENOVACION***********************************");
        try {

            //Objetos obtenidos de la pantalla
            HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
            InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
            // Actualizamos la fecha
            Fecha fFechaSistema = new Fecha();
            // The local fFechaSistema shadows the field, so the field keeps its midnight value.
            oInfoDemPantalla.put("CAM_DEM_FEC_REA_REN",fFechaSistema.toString());
            oInfoDemPantalla.put("CAM_DEM_ACC_REN", "10");

            oInfoDemPantalla.put("CAM_DEM_MED_REN", "6");

            if (myLog.isDebugEnabled()) myLog.debug("***************Guardar Fechas Proxima Renovacion*********************************");

            if (myLog.isDebugEnabled()) myLog.debug("***************Guardar periodo de renovacion*********************************");

            if (myLog.isDebugEnabled()) myLog.debug("***************Guardado************************");
            if (myLog.isDebugEnabled()) myLog.debug("DEM previo a inscripci\u00F3n" + oInfoDemPantalla);


        }
        catch (Exception e) {
            myLog.debug(e + "completarReno(). Excepci\u00F3n." + "\n m_iip.getDatos(0):" + m_iip.getDatos(0),e);
            bRetorno = false;
        }

        return bRetorno;
    }


    /**
     * Renovacion directa
     * @return boolean
     */
    private boolean renovacionDirecta() {
        // Renews locally through realizarRenovacion for demands registered in this C.A., or
        // remotely through renovarRemoto otherwise. It then records billing and creates the DARDO,
        // and it always leaves one map in the data list.
        if (myLog.isDebugEnabled()) myLog.debug("renovacionDirecta");

        boolean bRetorno = true;
        UtilesServidorDem utilServDem = new UtilesServidorDem();

        EJBFachadaDemanda ejbFachadaDem = null;
        EJBFachadaPersonaFisica fachada = null;
        InfoDem oInfoDemPantalla = null;
        InfoPfs oInfoPfsPantalla = null;
        // Cleared so that, if nothing is obtained, the finally block returns the screen InfoDem.
        oInfoDemDatos = null;

        try {
            //Entramos en EJBFachadaDem
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

            //Objetos obtenidos de la pantalla
            HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
            oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");

            // Two separate deep copies: oInfoDem keeps the screen state for validation and
            // billing, and oInfoDemDatos is the working result.
            InfoDem oInfoDem = (InfoDem)DeepClone.clone(oInfoDemPantalla);

            oInfoDemDatos = (InfoDem)DeepClone.clone(oInfoDemPantalla);

            oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
            if (myLog.isDebugEnabled()) myLog.debug("oInfoDemPantalla" + oInfoDemPantalla);




            // Unlike the constructor value, this keeps the time of day. validaRequisitosRenovacion
            // truncates the field to midnight before using it.
            fFechaSistema = new Fecha();
            if (myLog.isDebugEnabled()) myLog.debug("Fecha sistema" + fFechaSistema);
            // Fecha prevista de la proxima renovacion
            String fechaPrevProxRen = null;
            // Obtenemos del infoDem el codigo situacion administrativa
            String codSitAdm = (String)oInfoDem.get("CAM_DEM_COD_SIT_ACT");

            // Obtenemos la fecha real de renovacion de la demanda
            String fechaRealRenovacion = (String)oInfoDem.get("CAM_DEM_FEC_REA_REN");

            // Boolean que indica si existe demanda por CA
            boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(oInfoDemPantalla, m_isu);
            //metemos el string en una fecha;
            Fecha fechaReal = new Fecha(fechaRealRenovacion);
            // Holds CAM_DEM_FEC_PRE_REN_NUE, the expected date stored by realizaAccion; here it is
            // only logged.
            String ultPerRenCal = (String)oInfoDem.get("CAM_DEM_FEC_PRE_REN_NUE");

            boolean bandera = true;
            if (myLog.isDebugEnabled()){
                myLog.debug("fechaRealRenovacion:     " + fechaRealRenovacion + "\n\n");
            }
            if (myLog.isDebugEnabled()){
                myLog.debug("Ultima fecha renovacion: " + ultPerRenCal + "\n\n");
            }

            // Se recoge la informacion completa de la PERSONA
            fachada = FactoriaPersonaFisica.getFachadaPfs();
            // The full person is looked up by the document fields of the InfoDem and used by the
            // C.A. validations and by the DARDO.
            oInfoPfsCompleta = fachada.consultaPersonaFisicaCompleta(m_isu, (String)oInfoDem.get("CAM_PFS_TIP_DOC"),
                              (String)oInfoDem.get("CAM_PFS_NUM_DOC"), (String)oInfoDem.get("CAM_PFS_LET_DOC"));

            if (esDemInscCA) {
                // Renewal is refused only when the situation is A and a validation fails; other
                // situation codes skip both validations. validaRenoAutAdm is not called when the
                // first validation has already failed.
                if (codSitAdm.equals("A") && (!validaRequisitosRenovacion(true, fechaRealRenovacion, codSitAdm) 
                        || !utilServDem.validaRenoAutAdm(m_iip, oInfoDem, oInfoPfsCompleta, fechaRealRenovacion, new Fecha().fechaAString()) || bandera != true)) {
                    //Error de requisitos de renovacion
                    bRetorno = false;
                }
                else {
                    // Caso Renovacion Demanda Inscrita CA
                    if (myLog.isDebugEnabled()) myLog.debug("Actualizaci\u00F3n DEMANDA inscrita en CA");
                    // Obtenemos las fechas de la proxima renovacion
                    // del infoDem, que pueden ser las actuales o la modificacion hecha por
                    // el gestor en la pantalla
                    ArrayList fechasProxRenovacion = (ArrayList) oInfoDemPantalla.getProximaRenovacion();
                    if (myLog.isDebugEnabled()) myLog.debug("fechasProxRenovacion" + fechasProxRenovacion);

                    // Creamos hashmap hProxRen
                    HashMap hProxRen = new HashMap();
                    // The dates come from the screen InfoDem. Period, count and last renewal come
                    // from hProxRenovacion, which prepararTransferenciaConsulta stored in the
                    // screen map; without it, the three keys are present with null values.
                    hProxRen.put("GRP_PROX_RENOV", fechasProxRenovacion);
                    // La hProxRenovacion debe ir como dato en la IIP
                    hProxRenovacion = (HashMap)hDatosPantalla.get("hProxRenovacion");
                    if (myLog.isDebugEnabled()) myLog.debug("hProxRenovacion" + hProxRenovacion);

                    if(hProxRenovacion != null){
                        hProxRen.put("PER_RENOV", hProxRenovacion.get("PER_RENOV"));
                        hProxRen.put("NUM_FEC_RENOV", hProxRenovacion.get("NUM_FEC_RENOV"));
                        hProxRen.put("FEC_ULT_RENOV", hProxRenovacion.get("FEC_ULT_RENOV"));
                    }
                    else{
                        hProxRen.put("PER_RENOV",null);
                        hProxRen.put("NUM_FEC_RENOV",null);
                        hProxRen.put("FEC_ULT_RENOV",null);
                    }
                    if (myLog.isDebugEnabled()) myLog.debug("hProxRen" + hProxRen);
                    // Fecha prevista de la proxima renovacion de la pantalla
                    fechaPrevProxRen = (String)oInfoDemPantalla.get("CAM_DEM_FEC_PRE_REN_NUE");
                    // Obtenemos la accion
                    String accion = (String)oInfoDemPantalla.get("CAM_DEM_ACC_REN");
                    if (myLog.isDebugEnabled()) myLog.debug("Accion realizada:" + accion);

                    // comprobar mejora de empleo
                    oInfoDemDatos = incluirMejoraEmpleo(oInfoDemPantalla, interTV, fFechaSistema.toString());
                    HashMap hResult = new HashMap();
                    if (myLog.isDebugEnabled()) myLog.debug("Llamamos al caso de uso DEM052 - 'Realizar Renovacion'");
                    hResult = utilServDem.realizarRenovacion(m_iip, m_isu, m_sc, (InfoDem)hDatosPantalla.get("infoDem_ant"), oInfoDemDatos, hProxRen, accion, fechaPrevProxRen, false, fechaReal.fechaAString());
                        if (myLog.isDebugEnabled()) myLog.debug("hResult" + hResult);
                        // RESULTADO 0 means success; any other value fails the renewal.
                        int result = ((Integer)hResult.get("RESULTADO")).intValue();
                        if (result != 0) {
                            // Error en realizarRenovacion
                            myLog.warn("Error en realizarRenovacion:" + result);
                            bRetorno = false;
                        }
                        else {
                            // Comprobamos Mensaje Informativo
                            if (myLog.isDebugEnabled()) myLog.debug("hProxRenovacion" + hProxRenovacion);
                            // Index 1 of GRP_PROX_RENOV is the next renewal date used for the
                            // informative messages; with fewer than two entries the check is
                            // skipped.
                            if (((ArrayList)hProxRenovacion.get("GRP_PROX_RENOV")).size() > 1)
                                utilServDem.compruebaMensajesInformativos(m_iip, oInfoDem, oInfoPfsCompleta, (String)((HashMap)((ArrayList)hProxRenovacion.get("GRP_PROX_RENOV")).get(1)).get("CAM_DEM_FEC_PRO_REN_SIC"), new Fecha().fechaAString());
                        }
                    
                }
            }
            else {
                // Caso Renovacion Demanda No Inscrita CA

                // Error E7
                if (codSitAdm.equals("A") && (!validaRequisitosRenovacion(false, fechaRealRenovacion, codSitAdm)
                        || !utilServDem.validaRenoAutAdm(m_iip, oInfoDem, oInfoPfsPantalla, fechaRealRenovacion, new Fecha().fechaAString()) || bandera != true)) {
                    //Error de requisitos de renovacion
                    myLog.warn("ERROR E7 - REMOTO");
                    bRetorno = false;
                }
                else {
                    // Caso Demanda No Inscrita CA
                    if (myLog.isDebugEnabled()) myLog.debug("Actualizaci\u00F3n DEMANDA no inscrita en CA");
                    fechaPrevProxRen = (String)oInfoDemPantalla.get("CAM_DEM_FEC_PRE_REN_NUE");

                    Fecha oFechaActual = new Fecha();
                    if (myLog.isDebugEnabled()) myLog.debug("fecha actual" + oFechaActual);

                    //Hora y minutos de la fecha actual
                    String horaAct = new Integer(oFechaActual.getHora()).toString();
                    // Hours and minutes are padded to two digits so the time reads HHmm; for
                    // example, 9 and 5 give 0905.
                    if (horaAct.length() < 2) {
                        String horaActAux = "0" + horaAct;
                        horaAct = horaActAux;
                    }

                    String minutoAct = new Integer(oFechaActual.getMinuto()).toString();
                    if (minutoAct.length() < 2) {
                        String minutoActAux = "0" + minutoAct;
                        minutoAct = minutoActAux;
                    }

                    String sHoraSistema = horaAct + minutoAct;
                    if (myLog.isDebugEnabled()) myLog.debug("sHoraSistema:" + sHoraSistema);

                    String uagRen = m_isu.getCodigoUAGEntidadGestora();

                    // The remote renewal uses medium 1 instead of the 6 set earlier, together with
                    // the expected date from the screen.
                    oInfoDemPantalla.put("CAM_DEM_ACC_REN", "10");
                    oInfoDemPantalla.put("CAM_DEM_FEC_PRE_REN", fechaPrevProxRen);
                    oInfoDemPantalla.put("CAM_DEM_HOR_DAR", sHoraSistema);
                    oInfoDemPantalla.put("CAM_DEM_UAG_REN", uagRen);
                    oInfoDemPantalla.put("CAM_DEM_MED_REN", "1");

                    try {
                        if (myLog.isDebugEnabled()) myLog.debug("Demanda a renovar" + oInfoDemPantalla);

                        if (myLog.isDebugEnabled()) myLog.debug("Llamamos a renovarRemoto");
                        oInfoDemDatos = ejbFachadaDem.renovarRemoto(oInfoDemPantalla, m_isu);
                        if (myLog.isDebugEnabled()) myLog.debug("Demanda obtenida al renovar en remoto" + oInfoDemDatos);

                        // Comprobar los datos obtenidos
                        if (oInfoDemDatos == null || !oInfoDemDatos.getErrores().isEmpty()) {
                            myLog.warn("Hay errores al renovar en remoto.");

                            if (oInfoDemDatos != null) {
                                List aErrores = oInfoDemDatos.getErrores();
                                if (myLog.isDebugEnabled()) myLog.debug("Errores" + aErrores);

                                String errorRemoto = null;
                                // Each remote error adds one message under CAM_ERR. bRetorno stays
                                // true, so billing below still runs, while the DARDO step and the
                                // commit are skipped because the error map is no longer empty.
                                for (int i = 0; i < aErrores.size(); i++) {
                                    errorRemoto = (String)aErrores.get(i);
                                    if (errorRemoto.equalsIgnoreCase("DEM_NO_EXISTE_REMOTO")) {
                                        myLog.warn("La demanda no existe en remoto");
                                        m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0295");
                                    }
                                    else if (errorRemoto.equalsIgnoreCase("SRV_NO_EXISTE")) {
                                        myLog.warn("El servicio solicitado no existe en remoto");
                                        m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0208");
                                    }
                                    else {
                                        myLog.warn("Error general de comunicaciones:" + errorRemoto);
                                        m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0208");
                                    }
                                }
                            }
                        }

                    }
                    catch (Exception e) {

                        myLog.error("renovacionDirecta(). Excepci\u00F3n(1).\n oInfoDemPantalla:" + oInfoDemPantalla, e);

                        // Only the session context is marked here; the error added next is what
                        // stops the commit in realizaAccion.
                        if (m_sc != null)
                            m_sc.setRollbackOnly();

                        m_iip.getMapaMsgErrores().addError("ERDEM0002");
                        bRetorno = false;

                    }
                }
            }

            if (bRetorno) {
                // Billing and the DARDO flag read oInfoDem, the copy taken before the renewal
                // changes.
                List aFecProxRenIns =
                   UtilesInfo.obtenerInsertados(oInfoDem.getProximaRenovacion());

                // m_emitirDarde is set only for C.A. demands whose next-renewal list has inserted
                // entries.
                if ( esDemInscCA && !aFecProxRenIns.isEmpty() )
                    m_emitirDarde = true;

                if (!"4".equalsIgnoreCase((String)oInfoDem.get("CAM_DEM_MED_REN")))
                    registrarFacturacion(oInfoDem, oInfoPfsPantalla);
            }

            // Generamos el DARDO
            if ((m_iip.getMapaMsgErrores() == null || m_iip.getMapaMsgErrores().isEmpty()) && oInfoDemDatos.getExiste() && bRetorno) {

                // No model means no DARDO. A null fingerprint only skips storing it; the DARDO is
                // still created.
                String modeloDarde = utilServDem.obtenerModeloDarde(oInfoDemDatos);
                
                if (modeloDarde != null) {
                    // Obtenemos la huella DARDE
                    String huellaDarde = utilServDem.calcularHuellaDarde(oInfoPfsPantalla, oInfoDemDatos, modeloDarde);

                    if (huellaDarde != null) {
                        // Guardamos la huella DARDE en demanda
                        ejbFachadaDem.registroHuellaDarde(m_isu, (String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"),
                                                      (String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"), (String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC"), huellaDarde);
                        oInfoDemDatos.put("CAM_DEM_COD_DARDE", huellaDarde);
                    }

                    HashMap hsDardo = new HashMap();
                    // Realizamos el alta del DARDO
                    try {
                        // Incluyo las fechas de proxima renovacion
                        oInfoDemDatos.put("AGR_DEM_PRO_REN_SIC",(ArrayList)(hProxRenovacion.get("GRP_PROX_RENOV")));
                        UtilesServidorDem utilDem = new UtilesServidorDem();

                        boolean txtInt = utilDem.DARDOtxtIntermediacion(oInfoDemDatos, oInfoPfsCompleta, esDemInscCA, m_iip.getFechaServidor());

                        hsDardo = utilDem.guardarDARDO(oInfoPfsCompleta, oInfoDemDatos, txtInt == true? "S" : "N", m_isu);

                        hsDardo = ejbFachadaDem.altaDARDO012(hsDardo, m_isu);
                    }
                    catch (Exception e) {
                        // A DARDO failure marks rollback and adds ERDEM0448, so the whole first
                        // transaction is undone.
                        myLog.error("renovacionDirecta(). Se ha producido un error al insertar el DARDO", e);
                        if (m_sc != null)
                            m_sc.setRollbackOnly();
                        m_iip.getMapaMsgErrores().addError("ERDEM0448");
                        bRetorno = false;

                    }
                }
            }

        }
        catch (DatosException de) {
            // A DatosException with the message INDICADORES DIFERENTES maps to ERDEM0442 under
            // CAM_ERR; any other message maps to ERDEM0002.
            if ("INDICADORES DIFERENTES".equals(de.getMensaje()))
                m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0442");
            else
                m_iip.getMapaMsgErrores().addError("ERDEM0002");
            if (m_sc != null)
                m_sc.setRollbackOnly();
            bRetorno = false;
        }
        catch (Exception e) {
            myLog.error("renovacionDirecta(). Excepci\u00F3n(2).\n m_iip.getDatos(0):" + m_iip.getDatos(0), e);
            if (m_sc != null)
                m_sc.setRollbackOnly();
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
        }
        finally {
            // The data list is rebuilt with one map holding only infoPfs and infoDem, so keys such
            // as hProxRenovacion and infoDem_ant are dropped. prepararTransferenciaAlta runs after
            // this and writes its destination keys into this new map.
            m_iip.getDatos().clear();
            HashMap hDatos = new HashMap();

            hDatos.put("infoPfs", oInfoPfsPantalla);
            if (oInfoDemDatos != null) {
                // Si ya se obtuvo la demanda resultante se devuelve esta
                hDatos.put("infoDem", oInfoDemDatos);
            }
            else {
                hDatos.put("infoDem", oInfoDemPantalla);
            }

            m_iip.addDatos(hDatos);

            UtilsServidor.removeEJB(ejbFachadaDem, myLog);
            UtilsServidor.removeEJB(fachada, myLog);
        }

        if (myLog.isDebugEnabled()) myLog.debug("Datos insertados" + m_iip.getDatos());
        if (myLog.isDebugEnabled()) myLog.debug("Errores" + m_iip.getMapaMsgErrores());
        if (myLog.isDebugEnabled()) myLog.debug("Salida de procesar alta");

        return bRetorno;
    }


     /**
      * Incluye el colectivo de mejora de empleo si procede
      * @param oInfoDem InfoDem
      * @param oTV InterfaceTV
      * @param fechaSistema String
      * @return InfoDem
      */
     private InfoDem incluirMejoraEmpleo(InfoDem oInfoDem, InterfaceTV oTV, String fechaSistema) {

         // Adds collective 20 with CAM_ESTADO 3 when the demand is occupied (01), is not a benefit
         // recipient, lacks that collective, and COLESSIC has a non-empty entry for 20. It never
         // adds a duplicate and modifies the given object.
         if (myLog.isDebugEnabled()) myLog.debug("incluirMejoraEmpleo");
         InfoDem infoDem = oInfoDem;
         String codSitLab = (String)infoDem.get("CAM_DEM_COD_SIT_LAB_ACT");


         if (codSitLab.equals("01") && !infoDem.esPerceptorPrestaciones()) {

             if (myLog.isDebugEnabled()) myLog.debug("Es Ocupado y no es Perceptor.");

             // Comprobamos si ya existe el colectivo especial
             ArrayList aColectivosEspeciales = (ArrayList)infoDem.getColectivosEspeciales();
             if (myLog.isDebugEnabled()) myLog.debug("aColectivosEspeciales" + aColectivosEspeciales);
             if (!UtilesInfo.contieneValor(aColectivosEspeciales, "20", "CAM_DEM_COD_COL_ESP")) {
                 if (myLog.isDebugEnabled()) myLog.debug("No contiene el colectivo de Mejora de empleo");

                 // Comprobamos que este vigente en la C.A.
                 String colEspMejoraEmpleo = oTV.getElemento("COLESSIC", "20", "");
                 if (colEspMejoraEmpleo != null && !colEspMejoraEmpleo.equals("")) {
                     // Esta activo
                     if (myLog.isDebugEnabled()) myLog.debug("El colectivo de Mejora de empleo esta vigente para esta CA. Se a\u00F1ade a la demanda.");
                     HashMap hColEsp = new HashMap();
                     hColEsp.put("CAM_DEM_COD_COL_ESP", "20");
                     hColEsp.put("CAM_DEM_FEC_COL_ESP", fechaSistema);
                     // Estado - En insercion
                     hColEsp.put("CAM_ESTADO", "3");
                     aColectivosEspeciales.add(hColEsp);

                     infoDem.setColectivosEspeciales(aColectivosEspeciales);
                 }
             }

         }
         return infoDem;
     }


     /**
     * Prepara la transferencia a la capa siguiente
     * @return boolean
     */
    private boolean prepararTransferenciaAlta() {

        // Always returns true. It writes into whatever map is at index 0, which after
        // renovacionDirecta is the rebuilt map.
        boolean bRetorno = true;
        HashMap hDatos = (HashMap)m_iip.getDatos(0);
        hDatos.put("moduloDest", "DEM");
        hDatos.put("accionDest", "demprocessos012");
        return bRetorno;
    }



    //  DEM141 - Registrar Facturacion
    private InfoMantRegFact registrarFacturacion(InfoDem oInfoDem, InfoPfs oInfoPfs)
    throws Exception {

        // A billing record is written only when FAC_DEM is S and the person's procedencia is
        // PROCEDENCIA_CCAA; otherwise this returns null and does nothing. A null result or an
        // exception is reported as informational IRDEM0050 plus an agenda message, not as an
        // error.
        new UtilesDem();

        try {
            // Consultamos la variable de entorno
            String sFacDem = m_isu.getValor("FAC_DEM");
            if (myLog.isDebugEnabled()) myLog.debug("(RENOVACION DIRECTA) Tratamiento de Facturacion - sFacDem:" + sFacDem);

            if (myLog.isDebugEnabled()) myLog.debug("Objeto de Intercambio actual" + oInfoDem);

            if ((sFacDem != null && sFacDem.equalsIgnoreCase("S")) && (oInfoPfs.getProcedencia().equalsIgnoreCase("PROCEDENCIA_CCAA"))) {

                InfoMantRegFact oInfoMantRegFact = new InfoMantRegFact();

                SiRegFact siRegFact = new SiRegFact();

                //Obtenemos la fecha del sistema
                Fecha fFechaSis = new Fecha();

                // Fijamos el Objeto en Intercambio - InfoMantRegFact
                oInfoMantRegFact.put("ADM_AF_ACC_FAC", "300");     // Accion de Facturacion realizada
                oInfoMantRegFact.put("ADM_AF_FEC_ACC", fFechaSis.fechaAString());
                oInfoMantRegFact.put("ADM_AF_COD_ETG", m_isu.getIdEntidadGestora()); //EG
                oInfoMantRegFact.put("ADM_AF_COD_USU", m_isu.getIdUsuario()); //CODIGO USUARIO
                oInfoMantRegFact.put("ADM_AFD_IDE_DEM", oInfoPfs.get("CAM_PFS_COD"));
                // Start and end state are the same value, since this record does not change the
                // demand state.
                oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
                oInfoMantRegFact.put("ADM_AFD_EST_FIN_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));

                //Obtenemos si la persona está inscrita en CA
                boolean insCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu);
                if (myLog.isDebugEnabled()) myLog.debug("Inscripcion CA: " + insCA);

                //Renovación Directa
                if (insCA) {
                    // The indicator is N for demands registered in this C.A. and S otherwise.
                    oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "N");
                } else {
                    oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "S");
                }

                // Llamamos a SiRegFact
                oInfoMantRegFact = siRegFact.altaRegDemFact(oInfoMantRegFact);

                if (myLog.isDebugEnabled()) myLog.debug("Informacion de Mantenimiento de Registro de Facturacion" + oInfoMantRegFact);

                if (oInfoMantRegFact == null) {
                    // Error al dar de alta el registro
                    List list = new ArrayList();
                    list.add(UtilesServidorReglas.getFechaSistemaAsString());
                    list.add(m_iip.getClave());
                    list.add(m_isu.getLogin());
                    m_iip.getMapaMsgInformativos().addError("IRDEM0050", list);
                    //Enviamos mensaje BRG0020_IRDEM0050 - '<Fecha hora> - <Acción> - <Usuario> Modificación demanda'
                    enviarMensajeAgenda(oInfoPfs);
                }

                return oInfoMantRegFact;
            }

        } catch (Exception e) {

            myLog.error("registrarFacturacion(InfoDem oInfoDem, InfoPfs oInfoPfs). Excepci\u00F3n.\n oInfoDem:" + oInfoDem + "\n oInfoPfs:" + oInfoPfs , e);

            //Generamos como Mensaje Informativo
            List list = new ArrayList();
            list.add(UtilesServidorReglas.getFechaSistemaAsString());
            list.add(m_iip.getClave());
            list.add(m_isu.getLogin());
            m_iip.getMapaMsgInformativos().addError("IRDEM0050", list);
            //Enviamos mensaje BRG0020_IRDEM0050 - '<Fecha hora> - <Acción> - <Usuario> Modificación demanda'
            enviarMensajeAgenda(oInfoPfs);
            return null;
        }
        return null;
    }


     /**
      * Comprobacion de requisitos de renovacion
      * @param inscCA boolean
      * @param fechaRealRen String
      * @param codSitAdm String
      * @return boolean
      */
     private boolean validaRequisitosRenovacion(boolean inscCA, String fechaRealRen, String codSitAdm) {

         // Returns true only when validaFechaRealLimite accepts. It starts false, so a real date
         // after today, a missing next renewal date or an exception all give false. It reads the
         // working oInfoDemDatos.
         boolean _correcto = false;
         Entidades entRenovacion = new Entidades();
         UtilesServidorDem utilServDem = new UtilesServidorDem();

         // Comprobacion errores
         InfoError oInfoError = m_iip.getMapaMsgErrores();

         try {

             // renovacionDirecta replaced this field with the current time, so it is truncated to
             // midnight again before being compared with the real renewal date.
             fFechaSistema.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
             if (myLog.isDebugEnabled()) myLog.debug("++++++++++++++++++++++++ FECHA SISTEMA ++++++++" + fFechaSistema);
             if (myLog.isDebugEnabled()) myLog.debug("Fecha REAL de Renovacion:" + fechaRealRen);

             // Obtenemos el Objeto de la Fecha Real
             Fecha fFechaRealRen = null;
             // With no real date the future-date check is skipped, and validaFechaRealLimite
             // receives null.
             if (!(fechaRealRen == null)) {
                 fFechaRealRen = new Fecha(fechaRealRen);
             }

             // Obtenemos la primera fecha de la lista
             ArrayList aFechasProxReno = (ArrayList)oInfoDemDatos.getProximaRenovacion();
             if (myLog.isDebugEnabled()) myLog.debug("************************aFechasProxReno" + aFechasProxReno);
             // With an empty list the field fechaRenovacion keeps whatever value it had before.
             if (aFechasProxReno.size() > 0) {
                 HashMap hFechaRenovacion = (HashMap)aFechasProxReno.get(0);
                 fechaRenovacion = (String)hFechaRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC");
             }
             if (myLog.isDebugEnabled()) myLog.debug("Primera fecha de proxima renovacion:" + fechaRenovacion);

             // Buscamos cual entre todas es la fecha mas antigua
             Fecha fRenovacion = null;
             if (!(fechaRenovacion == null)) {
                 fRenovacion = new Fecha(fechaRenovacion);
             }
             HashMap hFechaRenovacionAux = new HashMap();
             String fechaAux = new String();
             for (int i = 1; i < aFechasProxReno.size(); i++) {

                 hFechaRenovacionAux = (HashMap)aFechasProxReno.get(i);
                 fechaAux = (String)hFechaRenovacionAux.get("CAM_DEM_FEC_PRO_REN_SIC");
                 fRenovacion = new Fecha(fechaRenovacion);
                 Fecha fAux = new Fecha(fechaAux);

                 if (fRenovacion.comparaFechas(fAux,false) > 0) {
                     // En esta otra fecha es anterior
                     fechaRenovacion = fechaAux;
                 }
             }

             if (myLog.isDebugEnabled()) myLog.debug("++++++++++++++++++++++++ FECHA PREVISTA PROXIMA RENOVACION  ++++++" + fechaRenovacion);
             // Pasamos a Fecha la fecha de la primera renovacion
             Fecha fFechaRenovacion = null;
             if (!(fechaRenovacion == null) && !fechaRenovacion.equals("")) {
                 fFechaRenovacion = new Fecha(fechaRenovacion);
                 fFechaRenovacion.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
             }
             if (myLog.isDebugEnabled()) myLog.debug("++++++++++++++++++++++++ FECHA PREVISTA PROXIMA RENOVACION 2 ++++++" + fFechaRenovacion);

             // Si la fecha real de renovacion es posterior a la fecha del sistema
             if (fFechaRealRen != null && fFechaRealRen.comparaFechas(fFechaSistema,false) > 0) {
                 myLog.warn("La fecha real no puede ser mayor que la fecha de sistema");
                 // Mensaje de error:
                 // La fecha real no puede ser mayor que la fecha de sistema
                 _correcto = false;
                 oInfoError.addError("ERDEM0103");
             } else {

                 // Comprobamos las validaciones de la fecha de renovacion
                 if (myLog.isDebugEnabled()) myLog.debug("++++++++++++++++++++++++ COD.MUNICIPIO ENTIDAD+" + m_isu.getCodigoMunicipioEntidad());

                 if (fFechaRenovacion != null) {
                     ArrayList aAccionesControl = (ArrayList)oInfoDemDatos.getAccionesControl();
                     String fechaInicioCalculo = fFechaSistema.fechaAString();
                     // The earliest-date search above only decides whether this validation runs.
                     // The date actually validated is CAM_DEM_FEC_PRE_REN_NUE, the earliest date
                     // stored by realizaAccion.
                     fFechaRenovacion = new Fecha((String)oInfoDemDatos.get("CAM_DEM_FEC_PRE_REN_NUE"));
                     
                     _correcto = utilServDem.validaFechaRealLimite(fFechaRenovacion, fFechaRealRen, entRenovacion, codSitAdm, inscCA, fechaInicioCalculo,aAccionesControl, m_isu, m_iip);

                 }
             }

         } catch (Exception e) {
             myLog.error("validaRequisitosRenovacion(boolean inscCA,String fechaRealRen, String codSitAdm). Excepci\u00F3n.\n inscCA:" + inscCA + "\n fechaRealRen:" + fechaRealRen + "\n codSitAdm:" + codSitAdm + "\n oInfoDemDatos:" + oInfoDemDatos, e);
             m_iip.getMapaMsgErrores().addError("ERDEM0002");
         }

         return _correcto;
     }


     /**
      * The message goes to the user's own managing entity, with the identifier built as document
      * type, number and letter joined by hyphens. CAM_PFS_COD must be numeric, or new BigDecimal
      * throws NumberFormatException.
      */
     private void enviarMensajeAgenda(InfoPfs oInfoPfs) {
         String idEG = m_isu.getIdEntidadGestora();
         ArrayList aEG = new ArrayList();
         aEG.add(idEG);

         UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
         HashMap hDatosMensaje = new HashMap();

         String tipoDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
         String numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
         String letraDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
         String idDem = tipoDoc + "-" + numDoc + "-" + letraDoc;

         hDatosMensaje.put("CAM_DEM_IDE_DEM", idDem);
         hDatosMensaje.put("ADM_AF_ACC_FAC", m_iip.getClave());
         hDatosMensaje.put("ADM_AF_FEC_ACC", UtilesServidorReglas.getFechaSistemaAsString());

         String idDemPK = (String)oInfoPfs.get("CAM_PFS_COD");
         BigDecimal idPK = new BigDecimal(idDemPK);

         BigDecimal idMensaje = new BigDecimal("203"); //Mensaje predefinido

         utilServDemAgenda.enviarMensajeAgenda(m_iip, aEG, idMensaje, idPK, hDatosMensaje, m_isu);
     }


     /**
     * Enviar un mensaje de agenda predefinido (1175) al notificar la renovacion
     * de una demanda a la correspondiente entidad gestora que tiene dicha demanda inscrita.
     * @param infoDem
     */
    private void enviarMensajeAgendaRenovacion012 (InfoDem infoDem) {
        // Failures are only logged; nothing is thrown to the caller.
        try {
            if (myLog.isDebugEnabled()) {
                myLog.debug("--> Entrem a enviarMensajeAgendaRenovacion012()");
            }
            InfoMensaje infoMensaje = new InfoMensaje();
            infoMensaje.setIdMensajePredefinido(new BigDecimal("1175"));

            ArrayList alEntGestDest = new ArrayList();
            alEntGestDest.add(infoDem.get("CAM_DEM_ID_ENT_GES_IA"));

            infoMensaje.setDestinatarios(alEntGestDest);

            HashMap parametrosAsunto = new HashMap();
            parametrosAsunto.put("CAM_DEM_IDE_DEM", infoDem.get("CAM_DEM_IDE_DEM"));
            infoMensaje.setParametrosTexto(parametrosAsunto);

            FachadaAgenda agenda = new FachadaAgenda(m_isu, infoMensaje);
            agenda.enviarMensaje();

        } catch (IOException ie) {
            myLog.error(ie);

        } catch (Exception e) {
            myLog.error(e);
        }
}

    /**
     * Every status other than the five listed counts as active, including STATUS_MARKED_ROLLBACK,
     * so a transaction marked for rollback is rolled back by the callers' finally blocks. If
     * reading the status fails, this returns false and no rollback is attempted.
     */
    private boolean transaccionActiva(UserTransaction ut) {
        try {
            if (ut == null) {
                return false;
            }

            int status = ut.getStatus();

            if (status == Status.STATUS_NO_TRANSACTION ||
                status == Status.STATUS_ROLLEDBACK ||
                status == Status.STATUS_ROLLING_BACK ||
                status == Status.STATUS_COMMITTED ||
                status == Status.STATUS_COMMITTING) {
                return false;
            }

            return true;

        } catch (Exception e) {
            Logger l = Logger.getLogger(this.getClass().getName());

            if (l.isDebugEnabled()) {
                l.debug(SrvRenovacionInt012.class.getName() + "| " +
                        e.getMessage());
            }

            return false;

        }
    }


}

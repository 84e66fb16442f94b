package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.comunicaciones.EJBInBound.demanda.ReglasDemandaInBound;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;

import org.apache.log4j.Logger;

/**
 * <p>Título: SrvAltaAutomaticaPrestacions</p>
 * <p>Descripción: Alta automaticamente (situación A) una demanda que viene desde prestaciones</p>
 */

public class SrvAltaRepresaPrestacio implements InterfaceAcciones {
    //Log
    Logger myLog = Logger.getLogger(getClass());

    InterfaceInfoProceso m_iip;
    InterfaceSesionUsuario m_isu;

    /**
     * Both fields are overwritten on every call to permetAltaAutomatica and are then read by
     * altaAutomatica and enviarMensaje. An instance therefore serves one request at a time.
     */
    InfoDem oInfoDemDatos = null;
    InfoPfs oInfoPfsDatos = null;

    /**
     * Carga las interfaces iip y isu en las variables locales
     * @param _iip interfaz infoproceso.
     * @param _isu sesion del usuario.
     */
    public SrvAltaRepresaPrestacio(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu) {
        m_iip = _iip;
        m_isu = _isu;
    }

    /**
     * Método de entrada a las acciones del servicio y método que
     * centraliza las llamadas a métodos.
     * Dependiendo de los datos que llegen por el iip se llamará a un método o a otro
     * de los que se definen mas adelante.
     * @return el InterfaceInfoProceso que recibimos con todos los resultados que sean necesarios,
     *                  es decir, con los menejadores para poder recuperarlos. Si fuera necesario.
     */
    public InterfaceInfoProceso realizaAccion() {
        if (myLog.isDebugEnabled()) {
            myLog.debug("realizaAccion");
        }
        try{
			// ALTA_AUTOMÁTICA
            String accion = m_iip.getClave();
            // Only this key is handled. Any other key returns m_iip unchanged, and a null key
            // throws and ends in ERDEM0002.
            if(accion.equals("ALTA_AUTOMATICA_DESDE_PRESTACIONES")) {
                return procesarAltaAutomaticaPrestacions();

            }
        } catch (Exception e) {
            myLog.error(e + "realizaAccion(). Excepción." +
                        "\n m_iip.getClave():" + m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");

        }
		return m_iip;
    }

    //**************************************************************************
    //**    PROCESO PRINCIPAL DE ALTA AUTOMATICA DESDE PRESTACIONES           **
    //**************************************************************************
    /**
     * Método que verifica si se permite dar de alta automáticamente a una persona
     * y, si se permite, realiza el alta. Se informan las variables de infoDem y infoPfs externas a la clase.
     * @return el InterfaceInfoProceso con los resultados.
     */
    private InterfaceInfoProceso procesarAltaAutomaticaPrestacions() {
        try {
            if (myLog.isDebugEnabled()) {myLog.debug("Entrada en procesarAltaAutomaticaPrestacions");}

            // permetAltaAutomatica has already replaced m_iip's data by the time it returns. When
            // the alta runs, altaAutomatica replaces that data again.
            if(permetAltaAutomatica()) {
                altaAutomatica();
            }
            if(myLog.isDebugEnabled()) {myLog.debug("Salida de procesarAltaAutomaticaPrestacions" + m_iip.getDatos());}
        } catch (Exception e) {
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            myLog.error(e + "procesarAltaAutomaticaPrestacions(). Excepción." +
                        "\n m_iip.getDatos():" + m_iip.getDatos());
        }
        return m_iip;
    }

    //**************************************************************************
    //**    PROCESO QUE VERIFICA SI SE DA DE ALTA INDIVIDUAL AUTOMATICA       **
    //**************************************************************************
    /**
     * Método que da como permitida (o no) la alta automática en función de diferentes características.
     * La persona tiene que venir de una comunidad autónoma y la demanda tiene que existir (si no muestra error).
     * El estado de la demanda puede ser cualquiera menos T, O, H y N.
     * La situación tiene que ser B, con fecha de causa no superior a los 30 días, causa 001, 003, 004, 019 o 107
     * y ser perceptor de prestaciones.
     * @throws java.lang.Exception
     * @return boolean.
     */
    private boolean permetAltaAutomatica() throws Exception{
        if(myLog.isDebugEnabled()) {myLog.debug("permetAltaAutomatica()");}

        boolean bRetorno = true;
        EJBFachadaDemanda ejbFachadaDem = null;
        // The fresh objects mean the finally block always publishes non-null values, even when the
        // queries below throw.
        this.oInfoDemDatos = new InfoDem();
        this.oInfoPfsDatos = new InfoPfs();
        InfoError oInfoError = m_iip.getMapaMsgErrores();

        String indBloAgr = null;
        try {

            // This expects the first data entry to be a HashMap that holds an InfoPfs under
            // "infoPfs".
            HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
            InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");

            //Para recuperar el infoPfs Externo (viene desde Prestaciones)
            oInfoPfsDatos = new ConsultasPfs().consultaPfs(this.m_iip, this.m_isu, oInfoPfsPantalla);

            if(myLog.isDebugEnabled()) {myLog.debug("InfoERROR" + oInfoError);}
            m_iip.getProceso();
            if(myLog.isDebugEnabled()) {myLog.debug("OINFOPFSDATOS: " + this.oInfoPfsDatos);}

            // The procedencia check runs only while no error has been recorded. A non-CCAA origin
            // adds ERPFS0048, which also makes the next block skip.
            if(oInfoError.isEmpty() && !oInfoPfsDatos.getProcedencia().equals("PROCEDENCIA_CCAA")) {
                oInfoError.addError("ERPFS0048");
                bRetorno = false;
            }

        } catch (Exception e) {
        	myLog.error("permetAltaAutomatica()." +
                        " " + "Excepción(1).\n m_iip.getDatos(0):" + m_iip.getDatos(0), e);

            // This error is recorded against the "CAM_ERR" field rather than as a general message.
            oInfoError.addError("CAM_ERR", "ERDEM0002");
            bRetorno = false;

        }

        try{
            // Any error recorded so far skips the demanda lookup and forces a false result.
            if(oInfoError.isEmpty()) {
                ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
                String tipoDocumento = (String) this.oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
                String numeroDocumento = (String) this.oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
                String letraDocumento = (String) this.oInfoPfsDatos.get("CAM_PFS_LET_DOC");

                try{
                    if(myLog.isDebugEnabled()) {myLog.debug("Consulta en Local");}
                    oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento, letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());

                    if (oInfoDemDatos.getExiste()) {
                        String estadoDemandaLocal = (String) oInfoDemDatos.get("CAM_DEM_EST_DEM");

                        // States T, O, H and N share ERDEM0081 with the case where the demanda
                        // does not exist.
                        if(estadoDemandaLocal.equals("T") || estadoDemandaLocal.equals("O") || estadoDemandaLocal.equals("H") || estadoDemandaLocal.equals("N")) {
                            oInfoError.addError("ERDEM0081");
                            bRetorno = false;
                        } else {
                            //Situacion demanda
                            String codSitAdm = (String) oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT");

                            //Fecha causa situacion
                            Fecha fechaCausaSituacion = new Fecha((String) oInfoDemDatos.get("CAM_DEM_FEC_INI_CAU_SAD"));
                            // The window is inclusive: a difference of 30 days passes, while 31
                            // days fails with ERDEM0444.
                            Fecha fechaProceso = new Fecha();

                            //Causa Situación admisnitrativa
                            String causaSitAdm = (String) oInfoDemDatos.get("CAM_DEM_CAU_SIT_ACT");


                            // Control sobre la situación de la demanda
                            if ("B".equals(codSitAdm)) {
                                // Demanda en Situacion de Baja
                                // La causa de situación no puede tener más de 30 días
                                if (fechaProceso.diferenciaDias(fechaCausaSituacion) <= 30) {
                                    // Only causes 001, 003, 004, 019 and 107 qualify, and only if
                                    // the person also receives prestaciones.
                                    if ("001".equals(causaSitAdm) || "003".equals(causaSitAdm) || "004".equals(causaSitAdm) || "019".equals(causaSitAdm) || "107".equals(causaSitAdm)) {
                                        if (!oInfoDemDatos.esPerceptorPrestaciones()) {
                                            oInfoError.addError("ERDEM0446");
                                            bRetorno = false;
                                        }
                                    } else {
                                        // Demanda con causa de situacion administrativa en baja no permitida
                                        if(myLog.isDebugEnabled()) {myLog.debug("ERROR (CAUSA_SITUACION_DEMANDA): " + causaSitAdm);}
                                        // The description is looked up in table CAUSITDE and fills
                                        // placeholder 0 of ERDEM0445.
                                        String descCauSitAdm = m_iip.getInterfaceTV().getElemento("CAUSITDE", causaSitAdm, "");

                                        ArrayList valores = new ArrayList();
                                        valores.add(0,descCauSitAdm);
                                        oInfoError.addError("ERDEM0445", valores);
                                        bRetorno = false;
                                    }
                                } else {
                                    // Demanda en Situacion de BAJA con más de 30 dias para automatica
                                    if(myLog.isDebugEnabled()) {myLog.debug("ERROR (FECHA_SITUACION_DEMANDA): " + fechaCausaSituacion.toString());}
                                    // The message shows the raw stored date string, not the parsed
                                    // Fecha.
                                    String sFechaCausaSituacion = (String) oInfoDemDatos.get("CAM_DEM_FEC_INI_CAU_SAD");

                                    ArrayList valores = new ArrayList();
                                    valores.add(0,sFechaCausaSituacion);
                                    oInfoError.addError("ERDEM0444", valores);
                                    bRetorno = false;
                                }

                            } else {
                                // SIT_ADM_DEMANDA a une valor distinto del permitido
                                if(myLog.isDebugEnabled()) {myLog.debug("ERROR (SITUACION_DEMANDA): " + codSitAdm);}
                                // The description comes from table TCOSITDE and fills placeholder
                                // 0 of ERDEM0443.
                                String descSitAdm= m_iip.getInterfaceTV().getElemento("TCOSITDE", codSitAdm, "");

                                ArrayList valores = new ArrayList();
                                valores.add(0,descSitAdm);
                                oInfoError.addError("ERDEM0443", valores);
                                bRetorno = false;
                            }
                        }
                    } else {
                        //Error Demandante no existe
                        oInfoError.addError("ERDEM0081");
                        bRetorno = false;
                    }
                } catch (Exception e) {
                    myLog.error("consultaReno()." + " " + "Excepción(2).\n oInfoPfsDatos:" + oInfoPfsDatos, e);
                    oInfoError.addError("ERROR GENERAL DATOS");
                    bRetorno = false;
                }
            } else {
                bRetorno = false;
            }
        } catch (Exception e) {
            bRetorno = false;
            myLog.error("consultaReno()." +" " + "Excepción(5).\n m_iip.getDatos(0):" + m_iip.getDatos(0) + "\n oInfoPfsDatos:" + oInfoPfsDatos, e);
            oInfoError.addError("CAM_ERR", "ERDEM0002");

        } finally {
            // This runs on every path, so the input data is always replaced by the consulted
            // objects and the destination "demcambsituinfo".
            m_iip.getDatos().clear();

            HashMap hDatos = new HashMap();
            hDatos.put("infoPfs", this.oInfoPfsDatos);
            hDatos.put("infoDem", this.oInfoDemDatos);
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "demcambsituinfo");

            if (myLog.isDebugEnabled()) {myLog.debug("oInfoPfsDatos consultado" + this.oInfoPfsDatos);}
            if (myLog.isDebugEnabled()) {myLog.debug("oInfoDemDatos consultado" + this.oInfoDemDatos);}

            m_iip.addDatos(hDatos);
            // The facade is removed only if it was obtained.
            if (ejbFachadaDem!=null) ejbFachadaDem.remove();
        }
        return bRetorno;
    }

    //*******************************************************************************
    //**    PROCESO PRINCIPAL QUE PROCESA EL ALTA AUTOMATICA DE UNA DEMANDA        **
    //*******************************************************************************
    /**
     * Proceso ppal. de alta automatica
     */
    private void altaAutomatica() {

        UserTransaction   ut = null;
        UtilesServidorDem utilesServDem = null ;

        try {
            //Cargo las partes necesarias de las dos variables
            if (myLog.isDebugEnabled()){myLog.debug("entrem a altaAutomatica()");}
            utilesServDem = new UtilesServidorDem();
            InitialContext context  = new InitialContext();
            // The demanda update and its commit run inside one container-managed UserTransaction.
            ut  = (UserTransaction)context.lookup("javax.transaction.UserTransaction");
            ut.begin();

            // The deep copy keeps the state from before the changes, so recuperarDemanda receives
            // both the old and the new version. Without it both arguments would be the same
            // object.
            InfoDem  oInfoDemAnterior= (InfoDem)DeepClone.clone(oInfoDemDatos);

            // Carga campo situacion de la demanda a A
            oInfoDemDatos.put("CAM_DEM_COD_SIT_ACT","A");

            /* Causa de la situacion */
            oInfoDemDatos.put("CAM_DEM_CAU_SIT_ACT","711");

            // One date is used for the situation start, the cause start and the cause realization.
            Fecha fecha = new Fecha();
            String strFecha = fecha.fechaAString();
            oInfoDemDatos.put("CAM_DEM_FEC_INI_SAD", strFecha);
            oInfoDemDatos.put("CAM_DEM_FEC_INI_CAU_SAD", strFecha);
            oInfoDemDatos.put("CAM_DEM_FEC_REA_CAU_SAD", strFecha);

            oInfoDemDatos.put("CAM_DEM_TIP_ACC", "21");

            //Marcamos la demanda con el indicador IDEARCPX
            oInfoDemDatos.put("IDEARCPX", "TRUE");
            // The same InfoPfs is passed as both the previous and the new persona data.
            Map hResult = utilesServDem.recuperarDemanda( this.m_iip, this.m_isu, ut, oInfoDemAnterior, oInfoDemDatos, this.oInfoPfsDatos, this.oInfoPfsDatos, true);
            // A RESULTADO of 1 means failure and marks the transaction for rollback. Any other
            // value commits. A missing RESULTADO throws on unboxing and reaches the catch.
            int sResRecup = ((Integer)hResult.get("RESULTADO")).intValue();

    		if(sResRecup == 1) {
                myLog.debug("Error al Recuperar la DMD con ip: "+this.m_iip);
                utilesServDem.marcaParaRollback(ut, new InfoError(m_isu));
            } else {
                // The commit comes first, so message 1181 is sent only for a committed alta.
                ut.commit();
                this.enviarMensaje(new BigDecimal("1181"), new InfoComunicaciones());
            }
    	} catch (Exception e) {
    		myLog.error("error Exception: " + e);
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            utilesServDem.marcaParaRollback(ut, new InfoError(m_isu));
    		return;
        } finally {
            // This runs even after the return in the catch. It overwrites the output of
            // permetAltaAutomatica and points to "demaltareprpresinfo".
            m_iip.getDatos().clear();
            HashMap hDatos = new HashMap();
            hDatos.put("infoPfs",this.oInfoPfsDatos);
            hDatos.put("infoDem",this.oInfoDemDatos);
            hDatos.put("moduloDest","DEM");
            hDatos.put("accionDest","demaltareprpresinfo");
            if(myLog.isDebugEnabled()){myLog.debug("oInfoPfsDatos altaAutomatica(): " + oInfoPfsDatos);}
            if(myLog.isDebugEnabled()){myLog.debug("oInfoDemDatos altaAutomatica(): " + oInfoDemDatos);}
            m_iip.addDatos(hDatos);
        }
    }

    //*******************************************************************************
    //**    PROCESO PRINCIPAL QUE ENVÍA EL MENSAJE DE MODIFICACIÓN DE LA DEMANDA   **
    //*******************************************************************************
    private void enviarMensaje(BigDecimal idMensaje, InfoComunicaciones solucion) {
        // The list holds at most the single management entity of the demanda.
        List listaEGs = new ArrayList(1);
        String idEG = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA");
        if ((idEG!=null)&&(!listaEGs.contains(idEG))) listaEGs.add(idEG);

        // With no entity ID, the message is skipped and only logged.
        if (listaEGs.size()==0) myLog.error("no hay entidades gestoras para el mensaje.");
        else {
    		// CAM_PFS_COD must be a numeric string. Otherwise BigDecimal throws, and the exception
    		// propagates to altaAutomatica's catch after the commit has already happened.
    		BigDecimal idPK = new BigDecimal((String)oInfoDemDatos.get("CAM_PFS_COD"));
            // Initial capacity 1 with load factor 1 holds the single entry without resizing.
            Map hDatos = new HashMap(1, 1) ;
            // The ID has the form tipo-número-letra, for example "1", "123", "A" giving "1-123-A".
            // A null part appears as the text "null".
            String strIdDemanda =
                oInfoDemDatos.get("CAM_PFS_TIP_DOC")+"-"+
                oInfoDemDatos.get("CAM_PFS_NUM_DOC")+"-"+
                oInfoDemDatos.get("CAM_PFS_LET_DOC") ;
            hDatos.put("CAM_DEM_IDE_DEM",strIdDemanda) ;
    		new ReglasDemandaInBound().enviarMensajeAgenda(solucion, listaEGs, idMensaje, idPK, hDatos, m_isu);
    	}
    }
}

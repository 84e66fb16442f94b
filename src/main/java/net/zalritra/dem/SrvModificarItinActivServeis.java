/*
 * Runs one of three operations on a demand's received services, picked by the key held in the
 * InterfaceInfoProceso: a query of those services, a modification of a service, or a modification
 * of an external service. Each path reads its input from the first data entry of m_iip and records
 * problems in m_iip's message maps. On a normal finish it clears m_iip's data and adds a single
 * result map for the next step. The three fields are set once in the constructor and shared by
 * every method. Each EJB facade obtained along the way is removed in a finally block, and
 * exceptions are logged rather than passed to the caller.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemServ;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 *
 *este servidor realizará las tareas de consulta y modificacion de servicios del itinerario de activacion
 *
 */

public class SrvModificarItinActivServeis implements InterfaceAcciones {
    /**
     * Logger for the runtime class; the isDebugEnabled guards avoid building the long debug
     * strings when debug is off.
     */
    Logger myLog = Logger.getLogger(this.getClass());

    /**
     * Request carrier, both read and rewritten. Its key picks the operation, entry 0 of its data
     * is the input, and its error, warning and informative maps collect the messages. The methods
     * replace its data with their result.
     */
    InterfaceInfoProceso m_iip;
    /**
     * User session passed to every facade call and used to look up message text by key.
     */
    InterfaceSesionUsuario m_isu;
	/**
	 * Session context, forwarded only to realizarModificacionServicio.
	 */
	SessionContext m_sc;

    /**
     * Only stores the three collaborators; no work happens until realizaAccion is called.
     */
    public SrvModificarItinActivServeis(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu,SessionContext _sc) {
        this.m_iip = _iip;
        this.m_isu = _isu;
        this.m_sc = _sc;
	}

    /**
     * Compares the key with three literals; any other key returns m_iip untouched. A null key
     * throws NullPointerException at equals, which the catch below turns into the ERDEM0002 error.
     */
    public InterfaceInfoProceso realizaAccion() {
        try {
            String proceso = m_iip.getProceso();
            String accion = m_iip.getClave();
            if (myLog.isDebugEnabled()) myLog.debug("SrvModificarItinActivServeis Entrada en realizaAccion con proceso y accion= " + proceso + accion);
            // Accion para modificar servicios externos
            if (accion.equals("MODIFICACION_SERVEI_EXT")) {
                return procesarModificacioIAServei_SerExt();
            }
            else if (accion.equals("CONSULTA")) {
                return procesarConsulta();
            }
            else if(accion.equals("MODIFICACION")){
            	return procesarModificacioIAServei();
            }
        } catch (Exception e) {
            // Logs only the key, and adds the error without a field name, unlike the CAM_ERR
            // entries added in the inner methods.
            myLog.error("realizaAccion(). Excepci\u00f3n.\n m_iip.getClave():" + m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        return m_iip;
    }

    /**
     * Wraps consultaServiciosIA and ignores its boolean result. An exception reaching here is only
     * logged, so the caller sees just the messages and data the query already placed in m_iip.
     */
    private InterfaceInfoProceso procesarConsulta() {

        try {
            if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");

            consultaServiciosIA();

            if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());

        } catch (Exception e) {
            myLog.error("procesarConsulta(). Excepci\u00f3n.\n m_iip.getDatos():" + m_iip.getDatos());
        }
        return m_iip;
    }


    /**
     * Same wrapper shape for a normal service modification; the boolean from modificarIAServei is
     * ignored.
     */
    private InterfaceInfoProceso procesarModificacioIAServei() {

        try {
            if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarModificacioIniciServei");

            modificarIAServei();

            if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarModificacioIniciServei" + m_iip.getDatos());

        } catch (Exception e) {
            myLog.error("procesarModificacioIniciServei(). Excepci\u00f3n.\n m_iip.getDatos():" + m_iip.getDatos());
        }
        return m_iip;
    }

    // Modifica servicios externos
    private InterfaceInfoProceso procesarModificacioIAServei_SerExt() {

        // Exceptions escaping modificarIAServei_SerExt are only logged here, with no message added
        // to m_iip.
        try {
            if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarModificacioIAServei_SerExt");

            modificarIAServei_SerExt();

            if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarModificacioIAServei_SerExt" + m_iip.getDatos());

        } catch (Exception e) {
            myLog.error("procesarModificacioIAServei_SerExt(). Excepci\u00f3n.\n m_iip.getDatos():" + m_iip.getDatos());
        }
        return m_iip;
    }

    /**
     * Works in two guarded phases. It first reads the person's data from the document on the
     * screen, then queries the demand and its services if no error is recorded yet. A finally
     * block always rebuilds m_iip's data. Returns false only when the second phase throws,
     * otherwise the result of comprobacionesErrores.
     */
    private boolean consultaServiciosIA() throws Exception {
        if (myLog.isDebugEnabled()) myLog.debug("consultaServiciosIA");
        boolean bRetorno = true;

    	boolean flagTrasladada = false;
    	UtilesServidorDem utilesServDem = new UtilesServidorDem();
        InfoPfs oInfoPfsDatos = new InfoPfs();//Datos consultados sobre la demanda
        InfoDem oInfoDemDatos = new InfoDem();
        InfoError oInfoError=m_iip.getMapaMsgErrores();
        InfoError oInfoInformativo = m_iip.getMapaMsgInformativos();
        EJBFachadaDemanda ejbFachadaDem = null;
        // Screen input. It must hold AGR_DEM_IDE_DEM as a list whose first element is a map with
        // document type, number and letter, and may hold the filter flags, dates and service code
        // read further down.
        HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0); // ENTRADA de datos de la peticion

        try {
            // A missing key or an empty list throws here. The catch records ERDEM0002 under
            // CAM_ERR, which also stops the second phase, because that phase needs an empty error
            // map.
            HashMap idDem = (HashMap) ((ArrayList) hDatosPantalla.get("AGR_DEM_IDE_DEM")).get(0);
            InfoPfs oInfoPfsPantalla = new InfoPfs();//Datos de la pantalla para poder hacer la consulta del mantenimiento
            oInfoPfsPantalla.put("CAM_PFS_TIP_DOC", idDem.get("CAM_PFS_TIP_DOC"));
            oInfoPfsPantalla.put("CAM_PFS_NUM_DOC", idDem.get("CAM_PFS_NUM_DOC"));
            oInfoPfsPantalla.put("CAM_PFS_LET_DOC", idDem.get("CAM_PFS_LET_DOC"));
            ConsultasPfs lconsultasPfs = new ConsultasPfs();
            // The document fields used from here on come from this result, not from the screen
            // map.
            oInfoPfsDatos = lconsultasPfs.consultaDatosPersonalesPfs(m_iip,m_isu, oInfoPfsPantalla);
            if (myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);
        } catch (Exception e) {
            myLog.error("consultaServiciosIA(). Excepci\u00f3n(1).\n m_iip.getDatos(0):" + m_iip.getDatos(0) );
            oInfoError.addError("CAM_ERR", "ERDEM0002");
        }

        try {
            // Both flags are fixed literals, so every condition below that tests them resolves the
            // same way on each call.
            String sepea = "S";
            String sepee = "N";
            if (oInfoError.isEmpty()) {
                ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
                String tipoDocumento = (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
                String numeroDocumento = (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
                String letraDocumento = (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC");
                boolean lbExisteLocal = false;
                try {
                	if (myLog.isDebugEnabled())myLog.debug("Consulta local");
                    // Local demand query; its existence flag and state decide the local handling
                    // below.
                    oInfoDemDatos = ejbFachadaDem.consultarDemandaGestionServiciosLocal(tipoDocumento, numeroDocumento, letraDocumento, m_isu,m_iip.getModulo(), m_iip.getProceso());
                    lbExisteLocal = oInfoDemDatos.getExiste();
                    String estado = (String) oInfoDemDatos.get("CAM_DEM_EST_DEM");
                    if (myLog.isDebugEnabled())myLog.debug("Variables lbExisteLocal:  " + lbExisteLocal + "Estado:  " + estado  );

                    if (lbExisteLocal && estado != null && (estado.equalsIgnoreCase("O"))) {
                        lbExisteLocal = false;
                        // Con estado O la demanda no se trata como existente en local
                    }

                    // Set only for a demand that exists locally in state T; an O state has already
                    // cleared lbExisteLocal, so it cannot reach here.
                    if (lbExisteLocal && estado != null && ( estado.equalsIgnoreCase("T"))){
                        flagTrasladada = true;
                    }

                } catch (Exception e) {
                    // On failure the error text goes into the demand object, not into oInfoError,
                    // so the flow continues with lbExisteLocal set to true.
                    lbExisteLocal = true;
                    myLog.error("consultaServiciosIA(). Excepci\u00f3n(2).\n oInfoPfsDatos:" + oInfoPfsDatos + "\n oInfoDemDatos:" + oInfoDemDatos);
                    oInfoDemDatos.addError("ERROR GENERAL DATOS");
                }
                if (myLog.isDebugEnabled()) myLog.debug("Variables checkBoxCA:  " + sepea + "checkBoxES:  " + sepee);
                if (myLog.isDebugEnabled()) myLog.debug("hDatosPantalla:  " + hDatosPantalla);
                if (myLog.isDebugEnabled()) myLog.debug("oInfoPantalla:  " + oInfoPfsDatos);

                String caso = "";
                if (sepea.equalsIgnoreCase("S") && sepee.equalsIgnoreCase("S")) {
                    if (oInfoDemDatos.get("CAM_DEM_EST_DEM") == null || ((String) oInfoDemDatos.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("T")) {
                        caso = "CONSULTA_INEM";
                        lbExisteLocal = false;
                    }
                } else if (sepea.equalsIgnoreCase("S") && sepee.equalsIgnoreCase("N")) {
                    caso = "CONSULTA_CA";
                } else if (sepea.equalsIgnoreCase("N") && sepee.equalsIgnoreCase("S")) {
                    caso = "CONSULTA_INEM";
                    lbExisteLocal = false;
                }

                InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
                InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
                // Receives the demand, all three message maps, and the module, process and key.
                // Its boolean becomes the method's result unless a later exception sets it to
                // false.
                bRetorno = utilesServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
                // Each of the states N, H and T adds its own error key, which then blocks the
                // service query below.
                if (oInfoDemDatos.get("CAM_DEM_EST_DEM") != null) {
                    if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")) {
                        oInfoError.addError("ERDEM0078");
                    } else if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("H")) {
                        oInfoError.addError("ERDEM0275");
                    } else if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("T")) {
                        oInfoError.addError("ERDEM0316"); // Demanda T(rasladada) sin veriticar
                    }
                }
                if (oInfoDemDatos != null && flagTrasladada && oInfoError.isEmpty()) {
                        oInfoError.addError("ERDEM0316"); // Demanda T(rasladada) sin veriticar
                }


                // Services are queried only while no error has been recorded by any earlier step.
                if (oInfoDemDatos != null && oInfoError.isEmpty()) {
	                  // Converts the managing entity id into its code through Entidades and stores
	                  // it under a separate key, leaving the id as it was.
	                  if(oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MOD") != null){
	  	            	Entidades entidad=new Entidades();
	  	            	String idEntGes = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MOD");
	  	            	String codEntGes = entidad.obtenerCodigoEntidadGestora(idEntGes);
	  	            	oInfoDemDatos.put("CAM_DEM_ENT_GES_MOD", codEntGes);
	                  }
                	String fechaInicio = null;
                    String fechaFin = null;
                    Vector codSer = new Vector();//codigo de servicio a consultar
                    // The four filters default to false. A screen value of "S", in either case,
                    // turns a filter on; any other value or an absent one leaves it off. For
                    // example, solicitud="s" and recibido=null give bReq true and bRec false.
                    Boolean bReq=new Boolean(false);
                    Boolean bOfr=new Boolean(false);
                    Boolean bEnC=new Boolean(false);
                    Boolean bRec=new Boolean(false);
                    ArrayList aSerRec = new ArrayList();

                    // Requires the demand to be inscribed according to UtilesDem; otherwise
                    // ERDEM0224 is added and no services are queried.
                    if(UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, m_iip.getInterfaceTV()) && (sepea != null) && (sepea.equalsIgnoreCase("S"))){



	                    	String solicitud = (String) hDatosPantalla.get("solicitud");
	                        String ofrecimiento = (String) hDatosPantalla.get("ofrecimiento");
	                        String inicio = (String) hDatosPantalla.get("inicio");
	                        String recibido = (String) hDatosPantalla.get("recibido");

	                        if ((solicitud != null) && solicitud.equalsIgnoreCase("S")){
	                          	bReq = Boolean.TRUE;
	                        } if ((ofrecimiento != null) && (ofrecimiento.equalsIgnoreCase("S"))){
	                        	bOfr = Boolean.TRUE;
	                        } if ((inicio != null) && (inicio.equalsIgnoreCase("S"))){
	                        	bEnC = Boolean.TRUE;
	                        } if ((recibido != null) && (recibido.equalsIgnoreCase("S"))){
	                        	bRec = Boolean.TRUE;
	                        }



	                        // The date range and the optional service code come straight from the
	                        // screen. A null code leaves the vector empty.
	                        fechaInicio = (String) hDatosPantalla.get("CAM_DEM_FEC_INI_SER_DES");
	                        fechaFin = (String) hDatosPantalla.get("CAM_DEM_FEC_INI_SER_HAS");

	                        String codigoSer = (String) hDatosPantalla.get("CAM_DEM_COD_SER_CONS");
	                        if (codigoSer != null) {
	                            codSer.add(codigoSer);
	                        }

		                    // The argument order is received, requested, offered, started, which
		                    // differs from the order the flags were read in.
		                    aSerRec = ejbFachadaDem.consultarServiciosGenerica((String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),
		                                (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
		                                (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"),
		                                fechaInicio,
		                                fechaFin,
		                                codSer,
		                                bRec,
		                                bReq,
		                                bOfr,
		                                bEnC,
		                                m_isu,m_iip.getModulo(),m_iip.getProceso());
		                    // An empty result only adds an informative message, not an error, so
		                    // the next action is still demservgestca.
		                    if (aSerRec.isEmpty()) {
		                        oInfoInformativo.addError("IRDEM0012");
		                    }
		                    UtilesServidorDem utilSerDem = new UtilesServidorDem();
		                    // Runs with m_iip, so any messages it produces land in the same maps.
		                    utilSerDem.validaCaducidadAutorizacionAdmin(m_iip, oInfoPfsDatos);
		                    oInfoDemDatos.setServiciosRecibidos(aSerRec);

		                    // Si no esta bloqueada devolvemos un mensaje informativo
		                    if ((oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT") == null ||  !oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT").equals("B"))  &&
		                            (oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT") != null && oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT").equals("S"))) {
		                        // Reached only when CAM_DEM_COD_SIT_ACT equals S; a B or null
		                        // situation adds nothing.
		                        oInfoInformativo.addError("IRDEM0009");
		                    }
            	}else{
            		oInfoError.addError("ERDEM0224");
            	}

            }
            }
        } catch (Exception e) {
            // Any exception in the second phase makes the method return false and adds ERDEM0002
            // under CAM_ERR.
            bRetorno = false;
            myLog.error("consultaServiciosIA(). Excepci\u00f3n(4).\n m_iip.getDatos(0):" + m_iip.getDatos(0) + "\n oInfoPfsDatos:" + oInfoPfsDatos + "\n oInfoDemDatos:" + oInfoDemDatos, e);
            oInfoError.addError("CAM_ERR", "ERDEM0002");
        }
        finally {
            // Runs even after errors. It replaces every data entry with one map holding the
            // messages, personal data, demand and the original screen map.
            m_iip.getDatos().clear();
            HashMap hDatos = new HashMap();
            hDatos.put("infoInformativo", oInfoInformativo);
            hDatos.put("infoPfs", oInfoPfsDatos);
            hDatos.put("infoDem", oInfoDemDatos);
            hDatos.put("hDatosPantalla", hDatosPantalla);
            hDatos.put("infoError", oInfoError);
            hDatos.put("moduloDest", "DEM");
            // Any recorded error leaves the next action empty; otherwise it points to
            // demservgestca.
            if (oInfoError != null && !oInfoError.isEmpty()) {
                hDatos.put("accionDest", "");
            } else {
                hDatos.put("accionDest","demservgestca");
            }
            if (myLog.isDebugEnabled()) myLog.debug("Datos consultados");
            m_iip.addDatos(hDatos);
            try {
                // Only a facade that was actually obtained is removed; a removal failure is logged
                // and does not change the result.
                if (ejbFachadaDem != null) {
                    ejbFachadaDem.remove();
                }
            } catch (Exception e) {
                myLog.error("consultaServiciosIA(). Excepci\u00f3n(5) al borrar la instancia del EJBFachadaDemanda");
            }
        }
        return bRetorno;
    }

    /**
     * Expects entry 0 to hold infoSerRec, infoSerRec_original, m_oInfoDem and aInfoDemSal, a list
     * whose first element is a map. The data is reused from the earlier query, not fetched again.
     */
    private boolean modificarIAServei() {
        boolean bRetorno = true;
        InfoError oInfoError = m_iip.getMapaMsgErrores();
        UtilesServidorDemServ utilServDemSer = new UtilesServidorDemServ();

        EJBFachadaPersonaFisica ejbFachadaPfs = null;


        try {
            HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);

            InfoSerRec oInfoSerRec = (InfoSerRec)hDatosPantalla.get("infoSerRec");
            InfoSerRec oInfoSerRec_original = (InfoSerRec)hDatosPantalla.get("infoSerRec_original");
            List aInfoDemSal = (List)hDatosPantalla.get("aInfoDemSal");
            InfoDem oInfoDem =(InfoDem)hDatosPantalla.get("m_oInfoDem");

            if (myLog.isDebugEnabled()) myLog.debug("modificarIAServei, oInfoSerRec_original=" + oInfoSerRec_original);
            if (myLog.isDebugEnabled()) myLog.debug("modificarIAServei, aInfoDemSal=" + aInfoDemSal);
            if (myLog.isDebugEnabled()) myLog.debug("modificarIAServei, oInfoDem=" + oInfoDem);


            // En este punto no recuperamos los datos, se supone que como ya se obtubieron para la JSP sólo modificaremos los datos y uniremos la información.

            HashMap hHashResultado = utilServDemSer.realizarModificacionServicio(this.m_iip, m_isu,this.m_sc, oInfoDem,oInfoSerRec,oInfoSerRec_original,null);
            // RESULTADO must be an Integer; 1 means the modification failed. A missing key throws
            // NullPointerException and ends in ERDEM0002.
            int resultado = ((Integer)hHashResultado.get("RESULTADO")).intValue();
            // The first map of aInfoDemSal is the row updated with the outcome and the person's
            // names.
            Map mInfoDemSal = (Map)aInfoDemSal.get(0);

            if (resultado==1) { // Se ha producido algún error
                // On failure the messages are the ones realizarModificacionServicio recorded in
                // m_iip.
                oInfoError = m_iip.getMapaMsgErrores();
            }else{
                // Looks up the success text in the session under ERRORES and IRDEM0066, with a
                // literal fallback when it returns null. CAM_DEM_EST_REG is set to S only on
                // success.
                String mensaje = m_isu.getElemento("ERRORES", "IRDEM0066", "");
                if (mensaje==null)
                    mensaje = "ÈXIT EN REGISTRE DE SERVEI";
                mInfoDemSal.put("CAM_DEM_EXI_REG",mensaje);
                mInfoDemSal.put("CAM_DEM_EST_REG","S");
            }
            // Runs on both outcomes. It fetches the names again by the document fields of that
            // row; a null or empty result leaves the row's names as they were.
            ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
            InfoPfs iPfs = ejbFachadaPfs.getDatosPersonales(this.m_isu,(String)mInfoDemSal.get("CAM_PFS_TIP_DOC"),(String)mInfoDemSal.get("CAM_PFS_NUM_DOC"),(String)mInfoDemSal.get("CAM_PFS_LET_DOC"));
            if (iPfs != null && !iPfs.isEmpty()) {
            	mInfoDemSal.put("CAM_PFS_NOM", (String)iPfs.get("CAM_PFS_NOM"));
	            mInfoDemSal.put("CAM_PFS_APE_1", (String)iPfs.get("CAM_PFS_APE_1"));
	            mInfoDemSal.put("CAM_PFS_APE_2", (String)iPfs.get("CAM_PFS_APE_2"));
            }
            // The result map exposes the same aInfoDemSal list under two keys, and the next action
            // is fixed whatever the outcome.
            m_iip.getDatos().clear();
            HashMap hDatos = new HashMap();
            List aInfoDem = new ArrayList();
            aInfoDem.add(oInfoDem);
            hDatos.put("aInfoPfs", aInfoDemSal);
            hDatos.put("aInfoDem", aInfoDem);
            hDatos.put("aInfoDemSal", aInfoDemSal);
            hDatos.put("infoError", oInfoError);
            hDatos.put("infoSerRec",oInfoSerRec);
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "demModifItinActivServInfo");

            if (myLog.isDebugEnabled()) myLog.debug("modificarIAServei fin");
            m_iip.addDatos(hDatos);
        } catch (Exception e) {
            myLog.error("modificarIAServei(). Excepci\u00f3n.", e);
            myLog.error("modificarIAServei(). Excepci\u00f3n.\n m_iip.getDatos(0):" + m_iip.getDatos(0));
            // If the exception comes before the data is cleared, m_iip still holds the input map
            // in place of a result.
            oInfoError.addError("CAM_ERR", "ERDEM0002");
            bRetorno = false;
        }
        finally {

            // A failure to remove the facade is only logged at debug level, through a separate
            // logger.
            if (ejbFachadaPfs != null) {
                    try {
                        ejbFachadaPfs.remove();
                    } catch (Exception e) {
                        Logger l = Logger.getLogger(this.getClass().getName());
                        if (l.isDebugEnabled()) l.debug(SrvModificarItinActivServeis.class.getName() + "| " + e.getMessage());
                    }
                }
            }
        return bRetorno;
    }

    // Modifica los servicios externos
    private boolean modificarIAServei_SerExt() {
        // Returns false only when an exception is caught; a failed modification still returns true
        // with errors in m_iip.
        boolean bRetorno = true;
        InfoError oInfoError = m_iip.getMapaMsgErrores();
        UtilesServidorDemServ oUtilesServidorDemServ = new UtilesServidorDemServ();

        EJBFachadaDemanda ejbFachadaDem = null;

        try {
            // Uses different keys from modificarIAServei: the original service sits under
            // infoSerRecAnt and the demand under infoDem.
            HashMap hDatosConsultados = (HashMap) m_iip.getDatos(0);

            InfoDem oInfoDem =(InfoDem)hDatosConsultados.get("infoDem");
            InfoSerRec oInfoSerRec_original = (InfoSerRec)hDatosConsultados.get("infoSerRecAnt");

            InfoSerRec infoSerRec = (InfoSerRec)hDatosConsultados.get("infoSerRec");
            // Starts as a copy of the edited service, so the edited values are still returned if
            // the re-query below fails or is skipped.
            InfoSerRec isRetorno = new InfoSerRec();
            isRetorno.putAll(infoSerRec);

            if (myLog.isDebugEnabled()) myLog.debug("modificarIAServei_SerExt, oInfoSerRec_original=" + oInfoSerRec_original);
            if (myLog.isDebugEnabled()) myLog.debug("modificarIAServei_SerExt, oInfoDem=" + oInfoDem);


            // Key for re-reading the service after the update: the demand's document plus the
            // service id, read before the modification runs.
            InfoComunicaciones icDadesServRetornat = new InfoComunicaciones();
            icDadesServRetornat.put("CAM_PFS_TIP_DOC",(String)oInfoDem.get("CAM_PFS_TIP_DOC"));
            icDadesServRetornat.put("CAM_PFS_NUM_DOC",(String)oInfoDem.get("CAM_PFS_NUM_DOC"));
            icDadesServRetornat.put("CAM_PFS_LET_DOC",(String)oInfoDem.get("CAM_PFS_LET_DOC"));
            icDadesServRetornat.put("CAM_DEM_IDE_SER",(String)infoSerRec.get("CAM_DEM_IDE_SER"));


            // En este punto no recuperamos los datos, se supone que como ya se obtubieron para la JSP sólo modificaremos los datos y uniremos la información.

            HashMap hHashResultado = oUtilesServidorDemServ.realizarModificacionServicio(this.m_iip, this.m_isu,this.m_sc, oInfoDem,infoSerRec,oInfoSerRec_original,null);
            // Same RESULTADO convention as modificarIAServei, where 1 means failure.
            int resultado = ((Integer)hHashResultado.get("RESULTADO")).intValue();

            if (resultado==1) { // Se ha producido algún error
                oInfoError = m_iip.getMapaMsgErrores();
            }else{
                // Rellenamos el mapa isRetorno con el servicio retornado.
                ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
                InfoComunicaciones iComServei = ejbFachadaDem.consultarServeiRebut(icDadesServRetornat,m_isu);
                if (myLog.isDebugEnabled()) myLog.debug("servicio consultados" + iComServei);

                // Only the first returned error is reported. A result with no service code adds
                // IRDEM0012 as an error; otherwise the queried fields overwrite the copied values.
                List errores = iComServei.getErrores();
                if(errores!=null && errores.size()>0){
                    oInfoError.addError("CAM_ERR", (String)errores.get(0));
                }else if( (String)iComServei.get("CAM_DEM_COD_SER") == null){
                    oInfoError.addError("CAM_ERR","IRDEM0012");
                }else{
                    isRetorno.putAll(iComServei);
                }
            }

            // Unlike the other two operations, the result map names no module or next action.
            m_iip.getDatos().clear();
            HashMap hDatos = new HashMap();

            List aInfoDem = new ArrayList();
            aInfoDem.add(oInfoDem);

            hDatos.put("aInfoDem", aInfoDem);
            hDatos.put("infoSerRec",isRetorno);
            hDatos.put("infoError", oInfoError);

            if (myLog.isDebugEnabled()) myLog.debug("modificarIAServei_SerExt fin");
            m_iip.addDatos(hDatos);
        } catch (Exception e) {
            myLog.error("modificarIAServei_SerExt(). Excepci\u00f3n.", e);
            myLog.error("modificarIAServei_SerExt(). Excepci\u00f3n.\n m_iip.getDatos(0):" + m_iip.getDatos(0));
            oInfoError.addError("CAM_ERR", "ERDEM0002");
            bRetorno = false;
        }
        finally {
            // Removes the demand facade if one was obtained; a failure is only logged.
            try {
                if (ejbFachadaDem != null) {
                    ejbFachadaDem.remove();
                }
            } catch (Exception e) {
                myLog.error("modificarIAServei_SerExt(). Excepci\u00f3n(5) al borrar la instancia del EJBFachadaDemanda");
            }
        }
		return bRetorno;
	}
}

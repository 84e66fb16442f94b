/*
 * Runs a history query for one person and sets where the response goes next. realizaAccion handles
 * only the "CONSULTA" key and calls procesarConsulta, which runs consultaHistoriales and then
 * prepararTransferenciaConsulta in that order. The two steps share m_iip: its data slot 0 carries
 * the screen input in and the result map out, and its error map carries each step's failures
 * forward. consultaHistoriales looks up the person and checks whether the user's entity type may
 * query them. When the check passes, it fetches the selected history types for the given date
 * range, and prepararTransferenciaConsulta then routes on whatever errors were recorded.
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

/**
 * Carries no state of its own beyond the three objects given to the constructor, so each instance
 * serves the single request whose m_iip it was built with.
 */
public class SrvHistoriales implements InterfaceAcciones {

	Logger myLog = Logger.getLogger(this.getClass());	

	/**
	 * Objeto encargado de notificar y gestionar los posibles errores ocurridos durante una ejecución
	 * también puede contener los datos que se transmiten entre los diferentes eventos de las demandas.
	 */
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;

    /**
     * @param iip Objeto encargado de notificar y gestionar los posibles errores ocurridos durante una ejecución
     * @param isu objeto que almacena la información asociada al usuario que ha realizado la petición al sistema.
     */
    public SrvHistoriales(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc)
    {
        this.m_iip = iip;
        this.m_isu = isu;
        this.m_sc = sc;
    }

	/**
	 * Any key other than "CONSULTA" returns m_iip untouched. A null key throws a
	 * NullPointerException, which the catch turns into error ERDEM0002.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try{
			String lsaccion = m_iip.getClave();
			if (lsaccion.equals("CONSULTA")) return procesarConsulta();
		} catch(Exception e) {
			myLog.error("realizaAccion(). Excepci\u00f3n.\n"+
				" m_iip.getClave():"+m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}
	
	/**
	 * @return InterfaceInfoProceso
	 */
	private InterfaceInfoProceso procesarConsulta() {
		if (myLog.isDebugEnabled()) { myLog.debug("START InterfaceInfoProceso procesarConsulta()"); }	
		// The HashMap copy made below is read only by the debug log. A slot 0 that is not a Map
		// throws a ClassCastException here, which ends in ERDEM0002.
		try{
			/* Recuperar de m_iip los datos necesarios para realizar la operación*/
			HashMap hmDatos = new HashMap((Map)m_iip.getDatos(0));
			if (myLog.isDebugEnabled()){ myLog.debug("Datos recibidos del cliente"+hmDatos);}	
			
			// CONSULTA PERSONA
			consultaHistoriales();
			// Runs even when consultaHistoriales failed, and its boolean result is ignored.
			// Routing depends only on the error map, which holds the failure either way.
			prepararTransferenciaConsulta();
		} catch(Exception e) {
			myLog.error("procesarConsulta(). Excepci\u00f3n.\n"+
				" m_iip.getDatos(0):"+m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		if (myLog.isDebugEnabled()) { myLog.debug("END InterfaceInfoProceso procesarConsulta()"); }
		return m_iip;
	}

	/**
	 * @return true si todo va bien, false en caso de error
	 */
	private boolean consultaHistoriales() throws Exception
    {
		// Reads the screen map from slot 0, checks the person and the user's permission, and
		// queries the selected histories. On a completed run it replaces slot 0 with a map holding
		// infoPfs, infoDem and historiales. It returns false on an early stop or an exception.
		if (myLog.isDebugEnabled()){ myLog.debug("START consultaHistoriales()");}
		boolean lbreturn = true;
        EJBFachadaDemanda ejbFachadaDem = null;
		try {
			/* Recuperar de m_iip los datos necesarios para realizar la operación*/
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
            
			// Map of checkbox flags for the history types. It is only read in the permitted
			// branch, so a missing map matters only there.
			HashMap lhist = (HashMap) hDatosPantalla.get("CAM_DEM_HIST"); // history selected
			Fecha lfini = new Fecha((String) hDatosPantalla.get("CAM_DEM_SEL_HIST_INI"));
			Fecha lffin = new Fecha((String) hDatosPantalla.get("CAM_DEM_SEL_HIST_FIN"));
			
            /* 
             * Consultar Usuario en la base de datos de Usuarios
             * En función del tipo de centro podemos hacer la consulta remota o no.
             */

			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
            ConsultasPfs lconsultasPfs = new ConsultasPfs();
            // Replaces the InfoPfs sent from the screen with the result of the person lookup. That
            // result feeds the personal-data lookup below.
            oInfoPfsPantalla = new ConsultasPfs().consultaPfs(this.m_iip,this.m_isu,oInfoPfsPantalla);
            if (Debug.isMensajeEnabled()){
                Debug.mensaje("oInfoPfs en SrvConsultaPersonaFisica: "+oInfoPfsPantalla);
            }

            // Stops on any error recorded so far, before slot 0 is replaced, so slot 0 still holds
            // the screen data. The facade has not been obtained yet, so the finally block has
            // nothing to release.
            if (!this.m_iip.getMapaMsgErrores().isEmpty()){return false;}
            
            InfoPfs oInfoPfsDatos = lconsultasPfs.consultaDatosPersonalesPfs(this.m_iip,this.m_isu,oInfoPfsPantalla);
            if (myLog.isDebugEnabled()){myLog.debug("PFS consultado"+oInfoPfsDatos);}
            
            // Set when the permission check fails. It becomes error ERDEM0350 only after the
            // results map is built, so a map with null history data still goes back.
            boolean consultaNoPermitidaRemoto = false;

            // Obtained here and released in the finally block, whatever the outcome.
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            InfoDem oInfoDemDatos = null;
            TreeMap lHistoriales = null;
            // Histories are queried only for a person who exists and whose lookup carried no
            // errors. Otherwise infoDem and historiales are returned as null.
            if (oInfoPfsDatos != null && oInfoPfsDatos.getErrores().size()==0 &&
                oInfoPfsDatos.getExiste()){
                /* Comprobar el tipo de Centro para ver si cumple todas las condiciones para realizar la consulta */
                Entidades entidades = new Entidades();
                String idEG = this.m_isu.getIdEntidadGestora();
                if (myLog.isDebugEnabled()) {
                    myLog.debug("idEG:" + idEG);
                }
                String tipoEG = entidades.obtenerTipoCentroEG(idEG);
                if (myLog.isDebugEnabled()) {
                    myLog.debug("tipoEG:" + tipoEG);
                }
                /* Si la persona no procede de CC.AA., el tipo de EG tiene que ser 00, 01, 02 o 05 para poder consultar */
                if (!oInfoPfsDatos.getProcedencia().equalsIgnoreCase("PROCEDENCIA_CCAA")
                        && !tipoEG.equalsIgnoreCase("02") && !tipoEG.equalsIgnoreCase("05")
                        && !tipoEG.equalsIgnoreCase("01") && !tipoEG.equalsIgnoreCase("00")
                    ) {
                        
                        // People with procedencia PROCEDENCIA_CCAA may be queried by any entity
                        // type; everyone else needs type 00, 01, 02 or 05. Example: procedencia
                        // "X" with tipoEG "03" sets the flag and skips the query. A null tipoEG is
                        // only dereferenced in the non-CCAA case, because of short-circuiting.
                        consultaNoPermitidaRemoto = true;
                } else {
                    
                    String sTipDoc = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
                    String sNumDoc = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
                    String sLetDoc = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");

                    // Maps each selected history code to "S". A flag adds its code only when its
                    // value equals "S". The containsKey guards keep equals from being called on a
                    // missing, null value.
                    HashMap aTipoHist = new HashMap();

                    if (lhist.containsKey("CAM_DEM_SEL_HIST_ADM") && lhist.get("CAM_DEM_SEL_HIST_ADM").equals("S")) aTipoHist.put("01","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_REN") && lhist.get("CAM_DEM_SEL_HIST_REN").equals("S")) aTipoHist.put("02","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_LAB") && lhist.get("CAM_DEM_SEL_HIST_LAB").equals("S")) aTipoHist.put("03","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_ERE") && lhist.get("CAM_DEM_SEL_HIST_ERE").equals("S")) aTipoHist.put("04","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_BLO") && lhist.get("CAM_DEM_SEL_HIST_BLO").equals("S")) aTipoHist.put("10","S");
                    // This one flag adds two codes. Example: ADM=S, TRA=S, SAN=N gives codes 01,
                    // 05 and 06.
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_TRA") && lhist.get("CAM_DEM_SEL_HIST_TRA").equals("S")) {
                        aTipoHist.put("05","S"); aTipoHist.put("06","S");
                    }
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_CON") && lhist.get("CAM_DEM_SEL_HIST_CON").equals("S")) aTipoHist.put("07","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_DIS") && lhist.get("CAM_DEM_SEL_HIST_DIS").equals("S")) aTipoHist.put("08","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_SAN") && lhist.get("CAM_DEM_SEL_HIST_SAN").equals("S")) aTipoHist.put("09","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_ADM_ANU") && lhist.get("CAM_DEM_SEL_HIST_ADM_ANU").equals("S")) aTipoHist.put("11","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_BLQ_REN") && lhist.get("CAM_DEM_SEL_HIST_BLQ_REN").equals("S")) aTipoHist.put("12","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_COLE_ESPE") && lhist.get("CAM_DEM_SEL_HIST_COLE_ESPE").equals("S")) aTipoHist.put("13","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_PRES") && lhist.get("CAM_DEM_SEL_HIST_PRES").equals("S")) aTipoHist.put("14","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_IND_DCF") && lhist.get("CAM_DEM_SEL_HIST_IND_DCF").equals("S")) aTipoHist.put("15","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_IND_RDC") && lhist.get("CAM_DEM_SEL_HIST_IND_RDC").equals("S")) aTipoHist.put("16","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_CONS_EURE") && lhist.get("CAM_DEM_SEL_HIST_CONS_EURE").equals("S")) aTipoHist.put("18","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_RG_QS") && lhist.get("CAM_DEM_SEL_HIST_RG_QS").equals("S")) aTipoHist.put("19","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_RG") && lhist.get("CAM_DEM_SEL_HIST_RG").equals("S")) aTipoHist.put("20","S");
                    if (lhist.containsKey("CAM_DEM_SEL_HIST_TUTO") && lhist.get("CAM_DEM_SEL_HIST_TUTO").equals("S")) aTipoHist.put("21","S");

                    UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
                    // Returns a map whose "infoError", "historiales" and "infoDem" entries are
                    // read just below.
                    HashMap hResult = oUtilesServidorDem.consultarHistorialesDemIden(this.m_iip, this.m_isu,this.m_sc,
                            sTipDoc, sNumDoc, sLetDoc, aTipoHist,lfini,lffin);
                    
                    // Recuperar los datos del HashMap hResult
                    InfoError oInfoErrorCons = (InfoError) hResult.get("infoError");
                    InfoError oInfoError = this.m_iip.getMapaMsgErrores();
                    // Merges the query's errors into the process error map, so
                    // prepararTransferenciaConsulta routes on them.
                    oInfoError.putAll(oInfoErrorCons);
                    lHistoriales = (TreeMap)hResult.get("historiales");
                    oInfoDemDatos = (InfoDem) hResult.get("infoDem");

                    List rel = null;
                    try {
                        // A failure here is logged, then rethrown to the outer catch.
                        rel = ejbFachadaDem.relacionsDemandaConveni(sTipDoc, sNumDoc, sLetDoc, m_isu);
                    } catch (Exception ex) {
                        myLog.error("Error al consultar relacionsDemandaConveni");
                        // Rethrowing hands the exception to the outer catch, which logs it,
                        // records ERDEM0002 and returns false.
                        throw ex;
                    }
                    // Only the first relation is merged into infoDem. If the helper returned no
                    // infoDem while relations exist, putAll throws and the outer catch records
                    // ERDEM0002.
                    if (rel != null && rel.size() > 0){
                        oInfoDemDatos.putAll((HashMap) rel.get(0));
                    }
                }
            }
            if (myLog.isDebugEnabled()){myLog.debug("DEM consultado"+oInfoDemDatos);}

            // Clearing the data first leaves the new results map as the only entry, at slot 0,
            // which is where prepararTransferenciaConsulta reads it.
            this.m_iip.getDatos().clear();
            HashMap hmDatos = new HashMap();
            hmDatos.put("infoPfs", oInfoPfsDatos);
            hmDatos.put("infoDem",oInfoDemDatos);
            hmDatos.put("historiales",lHistoriales);

            if(consultaNoPermitidaRemoto){
                this.m_iip.getMapaMsgErrores().addError("ERDEM0350");
            }
            
            this.m_iip.addDatos(hmDatos);

		} catch(Exception e) {
			myLog.error("consultaHistoriales(). Excepci\u00f3n.\n"+
				" m_iip.getDatos(0):"+m_iip.getDatos(0));
			// ERDEM0002 is the general failure code used in every catch of this class.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			lbreturn = false;
		} finally {
            if (ejbFachadaDem != null) {
                // Releases the facade after both success and failure.
                ejbFachadaDem.remove();
            }
        }
		if (myLog.isDebugEnabled()) { myLog.debug("END consultaHistoriales()"); }
		return lbreturn;
	}

	/**
	 * Puts moduloDest and accionDest into the map at slot 0 and returns whether the query
	 * succeeded.
	 */
	private boolean prepararTransferenciaConsulta() {
		boolean lbreturn = true;
		if (myLog.isDebugEnabled()) { myLog.debug("START boolean prepararTransferenciaConsulta()"); }
		// This cast sits outside the try, so a non-HashMap slot throws up to the catch in
		// procesarConsulta.
		HashMap hmDatos = (HashMap)(m_iip.getDatos(0));
		try{
            InfoDem oInfoDem = (InfoDem) hmDatos.get("infoDem");
            // These two checks only choose which warning is logged. Error ERDEM0081 counts as a
            // missing demand unless ERPFS0048 is also present.
            if (this.m_iip.getMapaMsgErrores()!=null && this.m_iip.getMapaMsgErrores().
                    contieneError("ERDEM0350")){
                myLog.warn("El tipo de EG del gestor no le permite consultar el historial en remoto");
                lbreturn = false;
            } else if (this.m_iip.getMapaMsgErrores().contieneError("ERDEM0081") &&
                    !this.m_iip.getMapaMsgErrores().contieneError("ERPFS0048")){
                myLog.warn("La demanda no existe");
                lbreturn = false;
            }
			// Any error at all forces false, so the checks above never change the routing on their
			// own.
			if (this.m_iip.getMapaMsgErrores().size()>0) lbreturn = false;
            
			// Success routes to "demhist"; any error routes to "demhistiden".
			if (lbreturn) {
				hmDatos.put("moduloDest", "DEM");
				hmDatos.put("accionDest", "demhist");
			} else {
				hmDatos.put("moduloDest", "DEM");
				hmDatos.put("accionDest", "demhistiden");
			}
		} catch(Exception e) {
			myLog.error("prepararTransferenciaConsulta(). Excepci\u00f3n.\n"+
				" hmDatos:"+hmDatos);
			// Routes an unexpected exception the same way as any other failure.
			hmDatos.put("moduloDest", "DEM");
			hmDatos.put("accionDest", "demhistiden");
			lbreturn = false;
		}
		if (myLog.isDebugEnabled()) { myLog.debug("END boolean prepararTransferenciaConsulta()"); }
		return lbreturn;
	}
	
}

/*
 * Builds and registers a request for a general demand-situation report, then puts the person and
 * demand records back into the process object. The flow has five steps. It resolves the person
 * from the screen data and looks up their local demand by identity document. It checks the demand
 * state, the region of registration, the situation code and a PIN. It gathers the person's
 * address, registration intervals and managing entity into one map. It submits that map through
 * the demand facade and notifies reception if the submission succeeds. Every failure becomes an
 * error code in the process error map, and a final block always rewrites the output data and
 * releases the facade.
 */
package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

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

import org.apache.log4j.Logger;

/**
 * Action handler that works only on the process object, user session and session context handed to
 * its constructor; realizaAccion is the single entry point.
 */
public class SrvInformeGeneralSituacio012 implements
		InterfaceAcciones {
	Logger myLog = Logger.getLogger(getClass());  // Logger para la clase
	/**
	 * Process object that carries the action key, the screen input at data index 0 and the error
	 * map; it also receives the output data when processing ends.
	 */
	InterfaceInfoProceso m_iip;
	/**
	 * User session used for code descriptions, geographic lookups, table queries and the user id
	 * written to the audit field.
	 */
	InterfaceSesionUsuario m_isu;
	/**
	 * Session context whose only use here is being passed on to the registration-period
	 * calculation.
	 */
	SessionContext m_sc;
	
	/**
	 * Only stores the three references; no lookup or validation happens until realizaAccion is
	 * called.
	 */
	public SrvInformeGeneralSituacio012(InterfaceInfoProceso iip,
			InterfaceSesionUsuario isu, SessionContext sc) {

		m_iip=iip;
		m_isu=isu;
		m_sc=sc;
		
	}

	@Override
	public InterfaceInfoProceso realizaAccion() {

	    // Only the key INFORME_GENERAL_SITUACIO_012 triggers processing; any other key returns
	    // m_iip untouched, and a null key throws NullPointerException.
	    String accion= m_iip.getClave();

        if (accion.equals("INFORME_GENERAL_SITUACIO_012"))
            procesarInformeGeneralSituacio012(m_iip, m_isu);		
        return m_iip;
	}
	
   /******************************************************************************************************************
     * Procesa la accion de emitir el informe general de situacion de la demanda.
     * @param iip InfoProceso que encapsula todos los datos necesarios.
     * @param isu <b>InterfaceSesionUsuario</b> que encapsula todos los datos necesarios de la sesion de usuario
     ******************************************************************************************************************/
	@SuppressWarnings("unchecked")
	public void procesarInformeGeneralSituacio012(InterfaceInfoProceso iip, InterfaceSesionUsuario isu)
    {
        // The method has two stages: a person lookup, then a demand stage that runs only if the
        // error map is still empty.
        if (myLog.isDebugEnabled())
            myLog.debug("Entrant al metode procesarInformeGeneralSituacio012");
        
        // Screen input is a HashMap at data index 0; its "infoPfs" entry is the on-screen person
        // record, and its PIN is compared with the stored one later.
        HashMap hDadesPantalla=(HashMap) m_iip.getDatos(0);
        InfoPfs oInfoPfsPantalla=(InfoPfs) hDadesPantalla.get("infoPfs");
        EJBFachadaDemanda ejbFachadaDem=null;
        // Both records start empty so that the finally block always has objects to store, even
        // when a lookup fails.
        InfoDem infoDem=new InfoDem();
        InfoPfs infoPfs=new InfoPfs();
        // Shared error map; each rejection below adds a code to it, and the caller sees the result
        // through m_iip.
        InfoError oInfoError=m_iip.getMapaMsgErrores();
        m_iip.getMapaMsgInformativos();
        try {
            ConsultasPfs lconsultasPfs= new ConsultasPfs();
            // consultaPfs resolves the full person record from the screen record; the document
            // fields and address used below all come from this result.
            infoPfs = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);
            m_iip.getProceso();
            
        }catch (Exception e) {    
            if (myLog.isDebugEnabled())
                myLog.error(e+"procesarInformeGeneralSituacio012(). Errors durant la consulta de les dades de la persona física."+
                        "\nm_iip.getDatos(0):"+m_iip.getDatos(0));
            // A failure here adds ERDEM0002 and leaves infoPfs empty, and the isEmpty check below
            // then skips the whole demand stage.
            oInfoError.addError("ERDEM0002");  
        }

        try {
            // The demand stage is skipped if any entry is already in the error map, not only one
            // added by the person lookup.
            if (oInfoError.isEmpty()) {
              
                // Assigned to the outer variable so that the finally block can call remove on it
                // whatever happens next.
                ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

                String szTipoDocumento=(String) infoPfs.get("CAM_PFS_TIP_DOC");
                String szNumeroDocumento=(String) infoPfs.get("CAM_PFS_NUM_DOC");
                String szLetraDocumento=(String) infoPfs.get("CAM_PFS_LET_DOC");
                try {
                    // The local demand is found by the person's document type, number and letter,
                    // together with the module and process taken from m_iip.
                    infoDem=ejbFachadaDem.consultarLocal(szTipoDocumento, szNumeroDocumento, szLetraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());

                    // A missing demand adds ERDEM0081, the same code as states T, O and H below.
                    if (infoDem.getExiste())
                    {
                        // States T, O or H add ERDEM0081 and state N adds ERDEM0078; any other
                        // state continues, and a null state throws NullPointerException, which the
                        // catch below reports as ERROR GENERAL DATOS.
                        String estadoDemandaLocal = (String) infoDem.get("CAM_DEM_EST_DEM");
                        if (estadoDemandaLocal.equals("T") || estadoDemandaLocal.equals("O") || estadoDemandaLocal.equals("H"))
                            oInfoError.addError("ERDEM0081");
                        else if (estadoDemandaLocal.equals("N"))
                            oInfoError.addError("ERDEM0078");
                        else {
                            String codSitAdmLocal = (String) infoDem.get("CAM_DEM_COD_SIT_ACT");
                            // When the demand is not registered in this region, no branch runs:
                            // nothing is submitted and no error code is added.
                            boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(infoDem, m_isu);
                            if (esDemInscCA) {
                                // Situation code B is rejected with ERDEM0436.
                                if (codSitAdmLocal.equals("B"))
                                    oInfoError.addError("ERDEM0436");
                                else {
                                    // A missing stored PIN and a PIN that differs from the screen
                                    // PIN both add ERDEM0431; a null screen PIN also counts as a
                                    // mismatch, because equals returns false.
                                    if(infoDem.get("CAM_CCAA_DEM_PIN")!=null)
                                    {
                                        String szPIN = (String) infoDem.get("CAM_CCAA_DEM_PIN");
                                        if (szPIN.equals(oInfoPfsPantalla.get("CAM_PFS_PIN"))) {
                                            // Any exception while building or registering the
                                            // certificate is logged and is reported to the caller
                                            // as a general data error.
                                            try {
                                                // These communication objects are used only at the
                                                // end, to notify reception after a successful
                                                // submission.
                                                FachadaGestorCom fachadaGestorCom = new FachadaGestorCom(m_isu);
                                                GestorComunicaciones gestorComunicaciones = new GestorComunicaciones();
                                                // datos is the single map handed to
                                                // altaCertificadoIntegrado; every key from here on,
                                                // including those filled by montarDireccion, becomes
                                                // part of the submitted request.
                                                HashMap datos = new HashMap();
                                                
                                                datos.put("CAM_DEM_ID_ENT_GES_IA", infoDem.get("CAM_DEM_ID_ENT_GES_IA"));
                                                datos.put("CAM_PFS_COD", infoPfs.get("CAM_PFS_COD"));
                                                
                                                // Both the contact medium and the communication id
                                                // are set to the fixed value "319".
                                                datos.put("GCC_TIP_MED_CON", "319");
                                                datos.put("GCC_ID", "319");
                                                datos.put("AUD_USR_ID", m_isu.getIdUsuario());
                                                
                                                datos.put("PER_COD", infoPfs.get("CAM_PFS_COD"));
                                                String idi_com=(String) infoPfs.get("CAM_PFS_IDI_COM");
                                                // Falls back to the system default language. idi_com
                                                // is later turned into an Integer for every
                                                // description lookup, so a non-numeric value throws
                                                // NumberFormatException, which the catch below
                                                // reports.
                                                if (idi_com==null)
                                                    idi_com=System.getProperty("sicas.idioma.codigoOmision");
                                                // A fresh process object for module DEM with the
                                                // current session, used only for the
                                                // registration-period calculation.
                                                InfoProceso ip=new InfoProceso("DEM", null, "", null, m_isu);
                                                
                                                UtilesServidorDem oUtilesServidorDem=new UtilesServidorDem();
                                                // Computes the registration periods for the person's
                                                // document from 01011901 to today; the result holds
                                                // the "intervalos" list and the "calculo" value
                                                // later stored as DIAS_INS.
                                                HashMap hResult=oUtilesServidorDem.obtenerPeriodoInscripcionDem(ip, m_isu, m_sc, (String) infoPfs.get("CAM_PFS_TIP_DOC"), (String) infoPfs.get("CAM_PFS_NUM_DOC"), (String) infoPfs.get("CAM_PFS_LET_DOC"), new Fecha("01011901"), new Fecha());
                                                ArrayList intervalos=(ArrayList) hResult.get("intervalos");
                                                
                                                // The request date is today's date in short format.
                                                datos.put("FEC_SOLI", new Fecha().getFechaCorta());
                                                
                                                datos.put("PER_NOM", infoPfs.get("CAM_PFS_NOM"));
                                                datos.put("PER_APE_1", infoPfs.get("CAM_PFS_APE_1"));
                                                datos.put("PER_APE_2", infoPfs.get("CAM_PFS_APE_2"));
                                                datos.put("CCAA_PER_IDI_COM", idi_com);
                                                // Adds the DIR_* address keys from either the
                                                // notification address or the residence address; it
                                                // needs idi_com to fetch the descriptions.
                                                montarDireccion(datos, infoPfs, idi_com);

                                                // Each document field is stored under both a PER_
                                                // key and a CAM_PFS_ key, so either key name finds
                                                // it in datos.
                                                datos.put("PER_TIP_DOC", infoPfs.get("CAM_PFS_TIP_DOC"));
                                                datos.put("CAM_PFS_TIP_DOC", infoPfs.get("CAM_PFS_TIP_DOC"));
                                                datos.put("PER_NUM_DOC", infoPfs.get("CAM_PFS_NUM_DOC"));
                                                datos.put("CAM_PFS_NUM_DOC", infoPfs.get("CAM_PFS_NUM_DOC"));
                                                datos.put("PER_LET_DOC", infoPfs.get("CAM_PFS_LET_DOC"));
                                                datos.put("CAM_PFS_LET_DOC", infoPfs.get("CAM_PFS_LET_DOC"));
                                                
                                                datos.put("SIT_ADM_COD", infoDem.get("CAM_DEM_COD_SIT_ACT"));
                                                // Each description is fetched with getDesCod,
                                                // passing the code table name, the code and the
                                                // language as an Integer; the same pattern repeats
                                                // for every _DESC key below.
                                                datos.put("SIT_ADM_COD_DESC", m_isu.getDesCod("TCOSITDE", (String) infoDem.get("CAM_DEM_COD_SIT_ACT"), new Integer(idi_com)));
                                                datos.put("CAU_COD", infoDem.get("CAM_DEM_CAU_SIT_ACT"));
                                                datos.put("CAU_COD_DESC", m_isu.getDesCod("CAUSITDE", (String) infoDem.get("CAM_DEM_CAU_SIT_ACT"), new Integer(idi_com)));
                                                // The start date of the current situation cause is
                                                // read as a Fecha string and stored in short format.
                                                datos.put("DEM_FEC_CAU_SIT_ADM_DESC", new Fecha((String)infoDem.get("CAM_DEM_FEC_INI_CAU_SAD")).getFechaCorta());
                                                // Stores S when the demand's holder receives
                                                // benefits, otherwise N.
                                                datos.put("IND_PRE", (infoDem.esPerceptorPrestaciones())?"S":"N");
                                                datos.put("DIAS_INS", hResult.get("calculo"));
                                                // The summary range is the start of the first
                                                // interval and the end of the last one. An empty
                                                // list throws IndexOutOfBoundsException here, which
                                                // the catch below reports.
                                                datos.put("FEC_INI_INT_DESC", new Fecha((String) ((HashMap)intervalos.get(0)).get("TXT_FEC_INI_INT")).getFechaCorta());
                                                datos.put("FEC_FIN_INT_DESC", new Fecha((String) ((HashMap)intervalos.get(intervalos.size()-1)).get("TXT_FEC_FIN_INT")).getFechaCorta());
                                                
                                                //entidad gestora inscripcion
                                                String szIdEntidadGestoraInscripcion = (String) infoDem.get("CAM_DEM_ID_ENT_GES_IA");
                                                // The managing entity's address map supplies every
                                                // CAM_SEG_ETG_* value read below.
                                                HashMap hDirEntGest =  new Entidades().obtenerDireccionEG(szIdEntidadGestoraInscripcion);
                                                String sMunEnt = (String) hDirEntGest.get("CAM_SEG_ETG_MUN_COD");
                                                // The same municipality description is stored twice,
                                                // under MUN_COD_ENTI_GEST_DESC and under
                                                // MUN_COD_DESC.
                                                datos.put("MUN_COD_ENTI_GEST_DESC", m_isu.getDesCod("TDPMUNIC", sMunEnt, new Integer(idi_com)) );

                                                datos.put("MUN_COD",hDirEntGest.get("CAM_SEG_ETG_MUN_COD"));
                                                datos.put("MUN_COD_DESC", m_isu.getDesCod("TDPMUNIC", sMunEnt, new Integer(idi_com)));
                                                datos.put("CPS_COD",hDirEntGest.get("CAM_SEG_ETG_CPS_COD"));

                                                datos.put("VIA_COD",hDirEntGest.get("CAM_SEG_ETG_VIA_COD"));
                                                datos.put("VIA_COD_DESC",m_isu.getDesCod("TDGTPVIA",(String) hDirEntGest.get("CAM_SEG_ETG_VIA_COD"), new Integer(idi_com)));
                                                datos.put("DIR_NOM_VIA",hDirEntGest.get("CAM_SEG_ETG_DIR_NOM_VIA"));

                                                datos.put("DIR_NUM_VIA",hDirEntGest.get("CAM_SEG_ETG_DIR_NUM_VIA"));
                                                datos.put("BIS_DUP_COD",hDirEntGest.get("CAM_SEG_ETG_BIS_DUP_COD"));
                                                datos.put("BIS_DUP_COD_DESC",m_isu.getDesCod("TAGBISDU",(String) hDirEntGest.get("CAM_SEG_ETG_BIS_DUP_COD"), new Integer(idi_com)));
                                                datos.put("DIR_ESC",hDirEntGest.get("CAM_SEG_ETG_DIR_ESC"));
                                                datos.put("DIR_PIS",hDirEntGest.get("CAM_SEG_ETG_DIR_PIS"));
                                                datos.put("DIR_LET_NUM_PUE",hDirEntGest.get("CAM_SEG_ETG_DIR_LET_NUM_PUE"));

                                                datos.put("LOC_COD",hDirEntGest.get("CAM_SEG_ETG_LOC_COD"));
                                                datos.put("LOC_COD_DESC",m_isu.getDesCod("SLOCALTC",(String) hDirEntGest.get("CAM_SEG_ETG_LOC_COD"), new Integer(idi_com)));
                                                // The commercial name comes from a separate
                                                // entity-info query on a new Entidades instance.
                                                datos.put("ETG_NOM_COM", new Entidades().getInfoEntidad(szIdEntidadGestoraInscripcion).get("CAM_SEG_ETG_NOM_COM"));
                                                datos.put("PRO_COD",hDirEntGest.get("CAM_SEG_ETG_PRO_COD"));
                                                datos.put("PRO_COD_DESC",m_isu.getDesCod("TCGPROVI",(String) hDirEntGest.get("CAM_SEG_ETG_PRO_COD"), new Integer(idi_com)));

                                                // The responsible person's name and surnames need
                                                // three getElementos queries, one per column; each
                                                // query filters on the entity id and returns a map
                                                // keyed by that id.
                                                HashMap respEG=(HashMap) m_isu.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_NOM", "ETG_ID="+szIdEntidadGestoraInscripcion, null);
                                                datos.put("EGR_NOM", respEG.get(szIdEntidadGestoraInscripcion));
                                                respEG=(HashMap) m_isu.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_APE_1", "ETG_ID="+szIdEntidadGestoraInscripcion, null);
                                                datos.put("EGR_APE_1", respEG.get(szIdEntidadGestoraInscripcion));
                                                respEG=(HashMap) m_isu.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_APE_2", "ETG_ID="+szIdEntidadGestoraInscripcion, null);
                                                datos.put("EGR_APE_2", respEG.get(szIdEntidadGestoraInscripcion));

                                                // Each element of aInsc is a map holding the start
                                                // and end date of one interval in short format.
                                                ArrayList aInsc=new ArrayList();
                                                // Takes at most 40 intervals, walking from index
                                                // size - 1 down to max(size - 40, 0), so
                                                // fechas_inscripcion lists the last 40 intervals in
                                                // reverse order. With 50 intervals, indices 49 down
                                                // to 10 are added, 40 entries in all.
                                                for (int j=intervalos.size();j>(intervalos.size()>40?intervalos.size()-40:0);j--) {
                                                    HashMap hInsc=new HashMap();
                                                    hInsc.put("FEC_INI_INT_DESC", new Fecha((String) ((HashMap)intervalos.get(j-1)).get("TXT_FEC_INI_INT")).getFechaCorta());
                                                    hInsc.put("FEC_FIN_INT_DESC", new Fecha((String) ((HashMap)intervalos.get(j-1)).get("TXT_FEC_FIN_INT")).getFechaCorta());
                                                    aInsc.add(hInsc);
                                                }
                                                datos.put("fechas_inscripcion", aInsc);
                                                
                                                // Reception is notified with flag "S" only when the
                                                // submission returns true; a false result adds no
                                                // error.
                                                if (ejbFachadaDem.altaCertificadoIntegrado(datos, m_isu))
                                                    fachadaGestorCom.notificarRecepcion(gestorComunicaciones, datos, "S");
                                            }    
                                            catch (Exception e) {
                                                // This catch logs at error level whatever the debug
                                                // setting, adds ERROR GENERAL DATOS and lets the
                                                // audit below still run.
                                                myLog.error(e+"procesarInformeGeneralSituacio012(). Errors durant el registre de la sol·licitud d'emisió de l'informe general de situació de la demanda."+"\nm_iip.getDatos(0):"+m_iip.getDatos(0));
                                                oInfoError.addError("ERROR GENERAL DATOS");
                                            }
                                        }
                                        else
                                            oInfoError.addError("ERDEM0431");  
                                    }
                                    else
                                        oInfoError.addError("ERDEM0431");                                     
                                }
                            }
                        }
                    } //Fi if (infoDem.getExiste())
                    else
                        oInfoError.addError("ERDEM0081");

                    // Auditamos, los datos de la persona fisica que se han accedido a traves de la demanda.
                    ArrayList alInfo=new ArrayList();
                    // The audit runs after the state checks whatever code they produced, but it is
                    // skipped when the lookup or the checks throw.
                    alInfo.add(infoPfs);
                    MantenPfs oMantenPfs = new MantenPfs();
                    oMantenPfs.auditaConsultasInformesPfsConfidenciales(alInfo, m_isu);               
                } catch (Exception e) {
                    if (myLog.isDebugEnabled())
                        myLog.error(e+"procesarInformeGeneralSituacio012(). Errors durant la consulta de les dades de la demanda."+
                                "\nm_iip.getDatos(0):"+m_iip.getDatos(0));
                    // Any exception from the demand lookup, the state checks or the audit adds
                    // ERROR GENERAL DATOS.
                    oInfoError.addError("ERROR GENERAL DATOS");
                }

            }
        }
        catch (Exception e) {
            if (myLog.isDebugEnabled())
                myLog.error(e+"procesarInformeGeneralSituacio012(). Errors durant la consulta de les dades de la demanda."+
                        "\nm_iip.getDatos(0):"+m_iip.getDatos(0));
            // Covers failures in getting the facade or reading the document fields; unlike the
            // other handlers, this one adds its code under the key CAM_ERR.
            oInfoError.addError("CAM_ERR","ERDEM0002");        
        }
        finally {
            // All data in m_iip is cleared, screen input included, and replaced by one map holding
            // infoPfs and infoDem; these may be the empty defaults or partial results.
            m_iip.getDatos().clear();
            HashMap hDatos=new HashMap();
            hDatos.put("infoPfs", infoPfs);
            hDatos.put("infoDem",infoDem);
            m_iip.addDatos(hDatos);
            // The facade exists only when the demand stage began; removal failures are only logged
            // at debug level and never reach the error map.
            if (ejbFachadaDem!=null)
            {
                try
                {
                    ejbFachadaDem.remove();
                }
                catch (RemoteException re)
                {
                    if (myLog.isDebugEnabled()) myLog.debug(this.getClass().getName() + "| " + re.getMessage());         
                }
                catch (RemoveException e)
                {
                    if (myLog.isDebugEnabled()) myLog.debug(this.getClass().getName() + "| " + e.getMessage());          
                }
            }
        }
    }

	/**
	 * Fills the DIR_* keys of datos and sets DIR_TIP to N for the notification address or R for
	 * the residence address; description lookups use idi_com, so a non-numeric value throws
	 * NumberFormatException.
	 */
	private void montarDireccion(HashMap datos, InfoPfs infoPfs, String idi_com) throws Exception {
		
		String not_pais=(String) infoPfs.get("CAM_PFS_PAI_NOT");
		String res_pais=(String) infoPfs.get("CAM_PFS_PAI_RES");
        // The notification address is used when its country is set and either it has no expiry
        // date or comparing that date with today does not return -1; in every other case the
        // residence address is used.
        if (not_pais!=null && (infoPfs.get("CAM_PFS_FEC_CAD_DOM_NOT")==null || new Fecha((String) infoPfs.get("CAM_PFS_FEC_CAD_DOM_NOT")).comparaFechas(new Fecha())!=-1)) {
    		datos.put("DIR_TIP", "N");
    		
    		datos.put("DIR_PAI_COD", not_pais);
    		datos.put("DIR_PAI_COD_DESC", m_isu.getDesCod("TBXCPAIS", not_pais, new Integer(idi_com)));
    		// Country code "724" gets structured street fields; any other country gets the two
    		// free-text lines and the foreign postcode.
    		if ("724".equals(not_pais)) {
    		    
    		    // With no PO box, the notification street fields are used; with a PO box, only the
    		    // via description and the via name are set.
    		    if (infoPfs.get("CAM_PFS_AP_CORREOS")==null) {
    		        datos.put("DIR_VIA_COD", infoPfs.get("CAM_PFS_TIP_VIA_NOT"));
    		        datos.put("DIR_VIA_COD_DESC", m_isu.getDesCod("TDGTPVIA", (String) infoPfs.get("CAM_PFS_TIP_VIA_NOT"), new Integer(idi_com)));
    		        datos.put("DIR_PER_NOM_VIA", infoPfs.get("CAM_PFS_NOM_VIA_NOT"));
    		        datos.put("DIR_PER_NUM_VIA", infoPfs.get("CAM_PFS_NUM_VIA_NOT"));
    		        
    		        datos.put("DIR_BIS_DUP_COD", infoPfs.get("CAM_PFS_BIS_DUP_NOT"));
    		        datos.put("DIR_BIS_DUP_COD_DESC", m_isu.getDesCod("TAGBISDU", (String) infoPfs.get("CAM_PFS_BIS_DUP_NOT"), new Integer(idi_com)));
    		        datos.put("DIR_PER_ESC", infoPfs.get("CAM_PFS_ESC_NOT"));
    		        datos.put("DIR_PER_PIS", infoPfs.get("CAM_PFS_PIS_NOT"));
    		        datos.put("DIR_PER_LET_NUM_PUE", infoPfs.get("CAM_PFS_LET_NUM_PUE_NOT"));
    		        String codMunNot=(String) infoPfs.get("CAM_PFS_MUN_NOT");
    		        datos.put("DIR_MUN_COD", codMunNot);
    		        // The municipality description is requested even when the code is null, but
    		        // the province and island lookups run only for a non-null municipality.
    		        datos.put("DIR_MUN_COD_DESC", m_isu.getDesCod("TDPMUNIC", codMunNot, new Integer(idi_com)));
    		        if (codMunNot!=null) {
    		            // getInfoAmbito is called with level 3 to resolve the province and island
    		            // from the municipality code.
    		            InterfaceAmbitoGeografico oAmbGeog=m_isu.getInfoAmbito(codMunNot, 3);
    		            String codProNot=oAmbGeog.getCodProvincia();
    		            datos.put("DIR_PRO_COD", codProNot);
    		            datos.put("DIR_PRO_COD_DESC", m_isu.getDesCod("TCGPROVI", codProNot, new Integer(idi_com)));
    		            String codIslNot=oAmbGeog.getCodIsla();
    		            datos.put("DIR_ISL_COD", codIslNot);
    		            datos.put("DIR_ISL_COD_DESC", m_isu.getDesCod("TBLISLAS", codIslNot, new Integer(idi_com)));
    		        }
    		        datos.put("DIR_CPS_COD", infoPfs.get("CAM_PFS_CPS_NOT"));
    		        datos.put("DIR_CCAA_PER_LOC_COD", infoPfs.get("CAM_PFS_LOC_NOT"));
    		        datos.put("DIR_CCAA_PER_LOC_COD_DESC", m_isu.getDesCod("SLOCALTC", (String) infoPfs.get("CAM_PFS_LOC_NOT"), new Integer(idi_com)));
    		        datos.put("DIR_CCAA_PER_ENT_COD", infoPfs.get("CAM_PFS_ENT_SNG_NOT"));
    		        datos.put("DIR_CCAA_PER_ENT_COD_DESC", m_isu.getDesCod("SENTISTC", (String) infoPfs.get("CAM_PFS_ENT_SNG_NOT"), new Integer(idi_com)));
    		    } else {
    		        datos.put("DIR_VIA_COD_DESC", "Apartat de correus nº");
    		        // The PO box, its postcode and its municipality are joined with no separator,
    		        // and a null part appears as the text "null".
    		        String apdNot=infoPfs.get("CAM_PFS_AP_CORREOS")+""+infoPfs.get("CAM_PFS_CP_APD_NOT")+""+infoPfs.get("CAM_PFS_MUN_APD_NOT");
    		        datos.put("DIR_PER_NOM_VIA", apdNot);
    		    }
    		} else {
    		    datos.put("DIR_DOM_EXT_1", infoPfs.get("CAM_PFS_DOM_NOT_EXT_1"));
    		    datos.put("DIR_DOM_EXT_2", infoPfs.get("CAM_PFS_DOM_NOT_EXT_2"));
    		    datos.put("DIR_CPS_EXT_COD", infoPfs.get("CAM_PFS_CPS_NOT_EXT"));
    		}
        } else {
            // In the residence branch there is no PO box case, and a null res_pais is not equal to
            // "724", so it falls into the foreign-address branch.
            datos.put("DIR_TIP", "R");
            
            datos.put("DIR_PAI_COD", res_pais);
            datos.put("DIR_PAI_COD_DESC", m_isu.getDesCod("TBXCPAIS", res_pais, new Integer(idi_com)));
            // The residence branch fills the same DIR_* keys as the notification branch, but from
            // the _RES fields.
            if ("724".equals(res_pais)) {
                datos.put("DIR_VIA_COD", infoPfs.get("CAM_PFS_TIP_VIA_RES"));
                datos.put("DIR_VIA_COD_DESC", m_isu.getDesCod("TDGTPVIA", (String) infoPfs.get("CAM_PFS_TIP_VIA_RES"), new Integer(idi_com)));
                datos.put("DIR_PER_NOM_VIA", infoPfs.get("CAM_PFS_NOM_VIA_RES"));
                datos.put("DIR_PER_NUM_VIA", infoPfs.get("CAM_PFS_NUM_VIA_RES"));
                
                datos.put("DIR_BIS_DUP_COD", infoPfs.get("CAM_PFS_BIS_DUP_RES"));
                datos.put("DIR_BIS_DUP_COD_DESC", m_isu.getDesCod("TAGBISDU", (String) infoPfs.get("CAM_PFS_BIS_DUP_RES"), new Integer(idi_com)));
                datos.put("DIR_PER_ESC", infoPfs.get("CAM_PFS_ESC_RES"));
                datos.put("DIR_PER_PIS", infoPfs.get("CAM_PFS_PIS_RES"));
                datos.put("DIR_PER_LET_NUM_PUE", infoPfs.get("CAM_PFS_LET_NUM_PUE_RES"));
                String codMunRes=(String) infoPfs.get("CAM_PFS_MUN_RES");
                datos.put("DIR_MUN_COD", codMunRes);
                datos.put("DIR_MUN_COD_DESC", m_isu.getDesCod("TDPMUNIC", codMunRes, new Integer(idi_com)));
                if (codMunRes!=null) {
                    InterfaceAmbitoGeografico oAmbGeog=m_isu.getInfoAmbito(codMunRes, 3);
                    String codProRes=oAmbGeog.getCodProvincia();
                    datos.put("DIR_PRO_COD", codProRes);
                    datos.put("DIR_PRO_COD_DESC", m_isu.getDesCod("TCGPROVI", codProRes, new Integer(idi_com)));
                    String codIslRes=oAmbGeog.getCodIsla();
                    datos.put("DIR_ISL_COD", codIslRes);
                    datos.put("DIR_ISL_COD_DESC", m_isu.getDesCod("TBLISLAS", codIslRes, new Integer(idi_com)));
                }
                datos.put("DIR_CPS_COD", infoPfs.get("CAM_PFS_CPS_RES"));
                datos.put("DIR_CCAA_PER_LOC_COD", infoPfs.get("CAM_PFS_LOC_RES"));
                datos.put("DIR_CCAA_PER_LOC_COD_DESC", m_isu.getDesCod("SLOCALTC", (String) infoPfs.get("CAM_PFS_LOC_RES"), new Integer(idi_com)));
                datos.put("DIR_CCAA_PER_ENT_COD", infoPfs.get("CAM_PFS_ENT_SNG_RES"));
                datos.put("DIR_CCAA_PER_ENT_COD_DESC", m_isu.getDesCod("SENTISTC", (String) infoPfs.get("CAM_PFS_ENT_SNG_RES"), new Integer(idi_com)));
            } else {
                datos.put("DIR_DOM_EXT_1", infoPfs.get("CAM_PFS_DOM_RES_EXT_1"));
                datos.put("DIR_DOM_EXT_2", infoPfs.get("CAM_PFS_DOM_RES_EXT_2"));
                datos.put("DIR_CPS_EXT_COD", infoPfs.get("CAM_PFS_CPS_RES_EXT"));
            }
        }
    }
}

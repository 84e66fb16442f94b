/*
 * Serves an urgent-referral screen in the demand module: realizaAccion reads the process key and
 * runs either a lookup ("CONSULTA") or the referral itself ("DIRECCIONAR"). The lookup fetches the
 * person, their demand and the candidate managing entities, replaces the process data with one
 * result map, and then sets the destination module and action for the next step. The referral
 * checks earlier appointments for the same document against the requested date and may check the
 * demand. It then hands the record to UtilesServidorDem and may reassign the managing entity. Both
 * paths share the process info, user session and session context given to the constructor, and
 * they report problems through the process's error, warning and info maps rather than by throwing.
 */
package net.zalritra.dem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceAmbitoGeografico;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoEntidad;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Keeps its three collaborators in fields that every private step reads, so one instance works on
 * the single process-info object it was built with.
 */
public class SrvDireccionamientoUrgente implements InterfaceAcciones{
    Logger myLog = Logger.getLogger(this.getClass());

    /**
     * Carries the action key, the screen data at index 0, the translation-table interface and the
     * error, warning and info maps; each step reads from it and writes results back into it, and
     * it is what the public entry point returns.
     */
    InterfaceInfoProceso m_iip;

    /**
     * User session; supplies the current managing entity id used for entity-type decisions and is
     * passed to the facade calls.
     */
    InterfaceSesionUsuario m_isu;

    /**
     * EJB session context, only forwarded to realizarDireccionamiento.
     */
    SessionContext m_sc;

    boolean m_bAmbitoExcluyeCA = false;

    /**
     * Stores references only; no lookups happen until realizaAccion is called.
     */
    public SrvDireccionamientoUrgente (InterfaceInfoProceso _iip,
                                       InterfaceSesionUsuario _isu,
                                       SessionContext _sc){
        m_iip = _iip;
        m_isu = _isu;
        m_sc = _sc;
    }


    /**
     * A key other than the two known ones falls through and returns the process info untouched. A
     * failure while dispatching is logged with the key and recorded as ERDEM0002, and the same
     * object is still returned.
     */
    public InterfaceInfoProceso realizaAccion(){
        try{
            String accion = m_iip.getClave();
            if (accion.equals("CONSULTA")){
                return procesarConsulta();
            }else if (accion.equals("DIRECCIONAR")){
                return procesarDireccionamiento();
            }
        }catch(Exception e){
            myLog.error("realizaAccion(). Excepci\u00f3n.\n m_iip.getClave():" +
                    m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        return m_iip;
    }

    /**
     * Runs the lookup before the destination setup because prepararTransferenciaConsulta reads the
     * map that consultaDireUrg stores at index 0. When the lookup stops early, index 0 still holds
     * the screen's own map, and that map then receives the destination keys. The boolean results
     * are ignored; outcomes travel through the message maps and the destination keys.
     */
    private InterfaceInfoProceso procesarConsulta(){
        try{
            if (myLog.isDebugEnabled()){
                myLog.debug("Entrada en procesarConsulta");
            }

            consultaDireUrg();

            prepararTransferenciaConsulta();

            if (myLog.isDebugEnabled()){
                myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
            }
        }catch(Exception e){
            myLog.error("procesarConsulta(). Excepci\u00f3n.\n m_iip.getDatos():" +
                    m_iip.getDatos());
        }
        return m_iip;
    }


    /**
     * Builds the lookup result from the screen's person data, which is under key "infoPfs" at
     * index 0. It returns false without touching the data list when the person query leaves errors
     * or the person is confidential. Otherwise it clears the data list and stores one map holding
     * infoPfs, infoDem, infoDir, EG, hEGDir and aInfoEntIA. Any exception is logged, adds
     * ERDEM0002 and returns false, and the demand facade is removed in the finally block.
     */
    private boolean consultaDireUrg() throws Exception {
        InfoDem oInfoDemDatos = null;
        InfoPfs oInfoPfsDatos = null;
        InfoDir oInfoDirDatos = null;
        HashMap hDatos = null;
        boolean bRetorno = true;
        UtilesDem oUtilesDem = new UtilesDem();
        EJBFachadaDemanda ejbFachadaDem = null;

        try{

            // Index 0 must be a HashMap; otherwise the cast throws and control goes to the catch
            // below.
            hDatos = (HashMap)m_iip.getDatos(0);


            InfoPfs oInfoPfsPantalla = (InfoPfs)hDatos.get("infoPfs");

            ConsultasPfs lConsultasPfs = new ConsultasPfs();

            // The person query may add its own errors to the process, so the error map is checked
            // right after it. Errors recorded before this call also make the method return false
            // here.
            oInfoPfsDatos = lConsultasPfs.consultaPfsDireccionamiento(m_iip, m_isu, oInfoPfsPantalla);
            if (!m_iip.getMapaMsgErrores().isEmpty()){
                return false;
            }
            // A confidential person stops the lookup with a screen error built from the person's
            // origin, and no demand or address data is gathered.
            if (oInfoPfsDatos.getConfidencialidad()){
                m_iip.getMapaMsgErrores().addError(UtilsServidor.getErrorPantalla("PFS_VVG_NO_VISIBLE", m_iip, oInfoPfsDatos.getProcedencia()));
                return false;
            }
            if (myLog.isDebugEnabled()){
                myLog.debug("Datos de Persona F\u00edsica" + oInfoPfsDatos);
            }

            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            String sFecha = null;


            // Defaults for a person not found locally: an address record carrying the NO_EXISTE
            // error and no demand. The address list starts empty, and the selection block further
            // down runs only when it holds entries.
            oInfoDemDatos = null;
            oInfoDirDatos = new InfoDir();
            oInfoDirDatos.setInterfaceTV(m_iip.getInterfaceTV());
            oInfoDirDatos.addError("NO_EXISTE");
            List<InfoDir> aInfoDir = new ArrayList<InfoDir>();
            InterfaceTV oIntTV = m_iip.getInterfaceTV();

            // Found locally: a fresh address record replaces the default, which drops the
            // NO_EXISTE marker. Document and name fields are then copied from the stored person
            // under the address field names.
            if (oInfoPfsDatos.getExiste()){
                if (myLog.isDebugEnabled()){
                myLog.debug("Existe a local");
            }
                oInfoDirDatos = new InfoDir();
                oInfoDirDatos.put("CAM_PFS_TIP_DOC", oInfoPfsDatos.get("CAM_PFS_TIP_DOC"));
                oInfoDirDatos.put("CAM_PFS_LET_DOC", oInfoPfsDatos.get("CAM_PFS_LET_DOC"));
                oInfoDirDatos.put("CAM_PFS_NUM_DOC", oInfoPfsDatos.get("CAM_PFS_NUM_DOC"));
                oInfoDirDatos.put("CAM_DIR_NOM", oInfoPfsDatos.get("CAM_PFS_NOM"));
                oInfoDirDatos.put("CAM_DIR_APE_1", oInfoPfsDatos.get("CAM_PFS_APE_1"));
                oInfoDirDatos.put("CAM_DIR_APE_2", oInfoPfsDatos.get("CAM_PFS_APE_2"));
                // Residence fields are copied only when the person's origin is PROCEDENCIA_CCAA;
                // for any other origin the address record holds just the document and name data.
                if (oInfoPfsDatos.get("PROCEDENCIA") != null &&
                        oInfoPfsDatos.get("PROCEDENCIA").equals("PROCEDENCIA_CCAA")){
                oInfoDirDatos.put("CAM_DIR_VIA", oInfoPfsDatos.get("CAM_PFS_TIP_VIA_RES"));
                    oInfoDirDatos.put("CAM_DIR_NOM_VIA", oInfoPfsDatos.get("CAM_PFS_NOM_VIA_RES"));
                    oInfoDirDatos.put("CAM_DIR_NUM_VIA", oInfoPfsDatos.get("CAM_PFS_NUM_VIA_RES"));
                    oInfoDirDatos.put("CAM_DIR_BIS_DUP", oInfoPfsDatos.get("CAM_PFS_BIS_DUP_RES"));
                    oInfoDirDatos.put("CAM_DIR_ESC", oInfoPfsDatos.get("CAM_PFS_ESC_RES"));
                    oInfoDirDatos.put("CAM_DIR_PIS", oInfoPfsDatos.get("CAM_PFS_PIS_RES"));
                    oInfoDirDatos.put("CAM_DIR_LET", oInfoPfsDatos.get("CAM_PFS_LET_NUM_PUE_RES"));
                    oInfoDirDatos.put("CAM_DIR_PRO", oInfoPfsDatos.get("CAM_PFS_PRO_RES"));
                    oInfoDirDatos.put("CAM_DIR_MUN", oInfoPfsDatos.get("CAM_PFS_MUN_RES"));
                    oInfoDirDatos.put("CAM_DIR_LOC", oInfoPfsDatos.get("CAM_PFS_LOC_RES"));
                    oInfoDirDatos.put("CAM_DIR_ENT_SIN", oInfoPfsDatos.get("CAM_PFS_ENT_SNG_RES"));
                    oInfoDirDatos.put("CAM_DIR_COD_POS", oInfoPfsDatos.get("CAM_PFS_CPS_RES"));
                    oInfoDirDatos.put("CAM_DIR_TLF", oInfoPfsDatos.get("CAM_PFS_TLF_CON_1"));
                }

                // The demand is looked up with the document typed on screen, not the stored one.
                oInfoDemDatos = ejbFachadaDem.consultarDemDireccionamientoParametros((String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"),
                                                               (String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"),
                                                               (String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC"),
                                                               m_isu,
                                                               m_iip.getModulo(),
                                                               m_iip.getProceso());

                // A missing demand, or one whose errors contain "NO HAY PRIVILEGIOS", is replaced
                // by the placeholder from getInfoDemInexistente instead of being left null.
                if (oInfoDemDatos == null ||
                        oInfoDemDatos.getErrores().contains("NO HAY PRIVILEGIOS")){
                    oInfoDemDatos = oUtilesDem.getInfoDemInexistente();
                }

                if (myLog.isDebugEnabled()){
                    myLog.debug("++++InfoDem" + oInfoDemDatos);
                }

           }else{
               // Not found locally: the default record keeps NO_EXISTE and takes its document from
               // the person query. Name and first surname come from what was typed on screen, and
               // only when those fields were filled in.
               oInfoDirDatos.put("CAM_PFS_TIP_DOC", oInfoPfsDatos.get("CAM_PFS_TIP_DOC"));
            oInfoDirDatos.put("CAM_PFS_LET_DOC", oInfoPfsDatos.get("CAM_PFS_LET_DOC"));
            oInfoDirDatos.put("CAM_PFS_NUM_DOC", oInfoPfsDatos.get("CAM_PFS_NUM_DOC"));
            if (oInfoPfsPantalla.get("CAM_PFS_NOM") != null){
                oInfoDirDatos.put("CAM_DIR_NOM", oInfoPfsPantalla.get("CAM_PFS_NOM"));
            }
            if (oInfoPfsPantalla.get("CAM_PFS_APE_1") != null){
                oInfoDirDatos.put("CAM_DIR_APE_1", oInfoPfsPantalla.get("CAM_PFS_APE_1"));
            }
            }

            // Takes an address from the list only when all of these hold: the person is missing or
            // came from PROCEDENCIA_SEPE, no existing demand was found, and the list holds
            // entries.
            if ( bRetorno &&
                    (oInfoPfsDatos == null ||
                            !oInfoPfsDatos.getExiste() ||
                            (oInfoPfsDatos.get("PROCEDENCIA") != null &&
                                    oInfoPfsDatos.get("PROCEDENCIA").equals("PROCEDENCIA_SEPE"))) &&
                    (oInfoDemDatos == null ||
                    !oInfoDemDatos.getExiste()
                    ) &&
                            aInfoDir != null &&
                            !aInfoDir.isEmpty()){

                // Starts from the first entry and walks the rest. A candidate replaces the current
                // pick when comparing the current date with the candidate's date gives a positive
                // value, and candidates without a date are skipped. For example, with dates d0,
                // d1, d2 where only d0 compared with d2 is positive, the entry with d2 is kept.
                oInfoDirDatos = (InfoDir)aInfoDir.get(0);
                sFecha = (String)oInfoDirDatos.get("CAM_DIR_FEC_DIR");
                if (myLog.isDebugEnabled()){
                    myLog.debug("Fecha 1:" + sFecha);
                }
                Fecha fAux = new Fecha(sFecha);

                for(int i=1; i<aInfoDir.size(); i++) {
                    InfoDir infoDirAux = aInfoDir.get(i);
                    sFecha = (String)infoDirAux.get("CAM_DIR_FEC_DIR");
                    if (myLog.isDebugEnabled()){
                        myLog.debug("Fecha 2:" + sFecha);
                    }
                    if (sFecha != null){
                        Fecha fAux2 = new Fecha(sFecha);
                        if (fAux.comparaFechas(fAux2,true)>0){
                            fAux = fAux2;
                            oInfoDirDatos = infoDirAux;
                            if (myLog.isDebugEnabled()){
                                myLog.debug("InfoDir Elegido" + oInfoDirDatos);
                            }
                        }
                    }
                }

                if (myLog.isDebugEnabled()){
                    myLog.debug("InfoDir Elegido" + oInfoDirDatos);
                }
                // The chosen entry's postal code is resolved through the translation tables with
                // the argument 7. When a geographic scope comes back, the province and island
                // codes on the record are overwritten from it.
                String codPos = (String)oInfoDirDatos.get("CAM_DIR_COD_POS");
                InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(codPos, 7);
                if (oAmbitoGeografico != null){
                    String provincia = oAmbitoGeografico.getCodProvincia();
                    oInfoDirDatos.put("CAM_DIR_PRO", provincia);
                    String isla = oAmbitoGeografico.getCodIsla();
                    oInfoDirDatos.put("CAM_DIR_ISL", isla);
                }
            }

            // Works out which managing entities the screen offers. If the user's entity is of type
            // "03" and DMD_DIR_CEN_COL is "S", only that entity's code goes into EG and hEGDir
            // stays empty. Otherwise hEGDir receives the obtenerEG entries whose entity is
            // current, and EG stays null.
            Entidades entidad = new Entidades();
            String idEG = m_isu.getIdEntidadGestora();
            String codEG = null;
            HashMap hEGDir = new HashMap();
            HashMap hEGAux = new HashMap();

            String tipoEG = entidad.obtenerTipoCentroEG(idEG);
            String paramCC = oIntTV.getValor("DMD_DIR_CEN_COL");
            if (tipoEG != null && tipoEG.equalsIgnoreCase("03") &&
                    paramCC != null &&
                    paramCC.equalsIgnoreCase("S")){
                InfoEntidad infoEG = entidad.getInfoEntidad(idEG);
                codEG = (String)infoEG.get("CAM_SEG_ETG_COD");
            }else{
                Map hEGAuxI = new HashMap();
                hEGAuxI = (HashMap)obtenerEG();
                Iterator it = hEGAuxI.keySet().iterator();
                // One connection serves all validity checks and is closed in the finally block; an
                // exception on close is swallowed.
                Connection conn = FactoriaConexiones.getConnection(false);
                try {
                // Each key of obtenerEG's map is treated as an entity code, turned into an id, and
                // kept with its value only when esVigenteEG accepts that id on the shared
                // connection.
                while (it.hasNext()) {
                    String codiEG = (String) it.next();
                    String identEG = entidad.obtenerIdEntidadGestora(codiEG);
                    if (entidad.esVigenteEG(identEG, conn)){
                        hEGAux.put(codiEG, hEGAuxI.get(codiEG));

                    }
                }
                hEGDir.putAll(hEGAux);
                } finally {
                try {conn.close();}
                catch (Exception ee) {};
                }
            }

            // Collects the entity shown as registering the demand. For an existing demand that has
            // CAM_DEM_ID_ENT_GES_IA, that entity is used; otherwise the entity is derived from the
            // address postal code. Either way the list ends with at most one map.
            List<Map> aInfoEntIA = new ArrayList<Map>();
            if (oInfoDemDatos != null &&
                    oInfoDemDatos.getExiste() &&
                    oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA") != null){

                // Address fields and entity info are merged into one map; entity-info entries
                // overwrite address keys with the same name.
                String idEGIns = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA");
                Map infoEG = entidad.obtenerDireccionEG(idEGIns);
                InfoEntidad infoEnt = entidad.getInfoEntidad(idEGIns);
                infoEG.putAll((Map)infoEnt);
                aInfoEntIA.add(infoEG);

            }else if(oInfoDirDatos != null &&
                     oInfoDirDatos.get("CAM_DIR_COD_POS") != null){
                 String idEntGestInsc = null;
                 // A user whose entity is of type "05" uses their own entity. For any other type,
                 // UtilesServidorDemEtg picks the entity covering the postal code and
                 // municipality, and then any ARDEM0001 warning is removed from the warnings.
                 if ("05".equalsIgnoreCase(entidad.obtenerTipoCentroEG(m_isu.getIdEntidadGestora()))){
                    idEntGestInsc = m_isu.getIdEntidadGestora();
                 }else{
                     UtilesServidorDemEtg utilServDemEtg = new UtilesServidorDemEtg();
                     InfoEntidad infoEntidad = utilServDemEtg.obtenerEGZonaParaDirecc(m_iip, m_isu,
                                                                          (String)oInfoDirDatos.get("CAM_DIR_COD_POS"),
                                                                          (String)oInfoDirDatos.get("CAM_DIR_MUN"),
                                                                          false);
                     if (myLog.isDebugEnabled()){
                         myLog.debug("Id. EG insc/ads. ---> " + infoEntidad.get("CAM_SEG_ETG_ID"));
                     }
                     idEntGestInsc = (String)infoEntidad.get("CAM_SEG_ETG_ID");
                     m_iip.getMapaMsgAdvertencias().eliminaError("ARDEM0001");
                 }

                 if (idEntGestInsc != null){
                     // Here the merge runs the other way: address fields overwrite entity-info
                     // fields with the same name.
                     Map dirEG = entidad.obtenerDireccionEG(idEntGestInsc);
                     InfoEntidad infoEntIA = entidad.getInfoEntidad(idEntGestInsc);
                     infoEntIA.putAll(dirEG);
                     aInfoEntIA.add(infoEntIA);
                 }
            }

            // The screen input is discarded here: the data list is cleared, and the single result
            // map becomes index 0 for prepararTransferenciaConsulta to read.
            m_iip.getDatos().clear();
            hDatos = new HashMap();
            hDatos.put("infoPfs", oInfoPfsDatos);
            hDatos.put("infoDem", oInfoDemDatos);
            hDatos.put("infoDir", oInfoDirDatos);
            hDatos.put("EG", codEG);
            hDatos.put("hEGDir", hEGDir);
            hDatos.put("aInfoEntIA", aInfoEntIA);
            if (myLog.isDebugEnabled()){
                myLog.debug("Datos consultados" + hDatos);
            }

            m_iip.addDatos(hDatos);


        }catch(Exception e){
            myLog.error("consultaDireUrg(). Excepci\u00f3n.\n m_iip.getDatos(0):" +
                    m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
        } finally {
            if (ejbFachadaDem != null) {
                ejbFachadaDem.remove();
            }
        }

        return bRetorno;

    }

    /**
     * Sets the next destination in the map at index 0. It writes moduloDest DEM and accionDest
     * demdireurg, then empties accionDest whenever the result ends false. The result starts false
     * if any error is already recorded. ERDEM0077 is added when DMD_DIR_DMD_INS is "S" and the
     * demand is missing or not of CCAA origin. An exception also empties accionDest and returns
     * false.
     */
    private boolean prepararTransferenciaConsulta(){

        boolean bRetorno = true;
        InfoDem oInfoDem = null;

        try{
            HashMap hDatos = (HashMap)m_iip.getDatos(0);
            oInfoDem = (InfoDem)hDatos.get("infoDem");


            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "demdireurg");

            // An earlier error, for instance one from consultaDireUrg, already makes the result
            // false. That later empties accionDest and skips the state checks below.
            if (m_iip.getMapaMsgErrores() == null ||
                m_iip.getMapaMsgErrores().isEmpty()){
                bRetorno = true;
            }else{
                bRetorno = false;
            }
                InterfaceTV oIntTV = m_iip.getInterfaceTV();
                String paramDire = oIntTV.getValor("DMD_DIR_DMD_INS");
                if (oInfoDem != null &&
                        oInfoDem.getExiste()){
                    if (oInfoDem != null &&
                            paramDire.equalsIgnoreCase("S") &&
                            !oInfoDem.getProcedencia().equalsIgnoreCase("PROCEDENCIA_CCAA")){
                        myLog.warn("Es demanda no inscrita en CA");
                        m_iip.getMapaMsgErrores().addError("ERDEM0077");
                        bRetorno = false;
                    }

                    // State checks run only while the result is still true. Example: no earlier
                    // errors, DMD_DIR_DMD_INS "S", and an existing PROCEDENCIA_CCAA demand in
                    // state "N". No ERDEM0077 is added, IRDEM0022 goes to the info messages,
                    // infoDem is stored as null, and accionDest stays demdireurg. State "O" nulls
                    // the demand without any message.
                    if (bRetorno &&
                        ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("N")){
                        myLog.warn("Demanda cancelada");
                        m_iip.getMapaMsgInformativos().addError("IRDEM0022");
                        oInfoDem = null;
                    }else if (bRetorno &&
                              ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("O")){
                        myLog.warn("Demanda candidata");
                        oInfoDem = null;
                    }
                }else{
                    // Without an existing demand, the parameter alone decides: "S" blocks with
                    // ERDEM0077, and any other value lets a person with no demand continue.
                    if (paramDire.equalsIgnoreCase("S")){
                        m_iip.getMapaMsgErrores().addError("ERDEM0077");
                        bRetorno = false;
                    }
                }

            // Writes back the possibly nulled demand, so the map no longer holds a cancelled or
            // candidate demand.
            hDatos.put("infoDem", oInfoDem);

            if (bRetorno == false){
                hDatos.put("moduloDest", "DEM");
                hDatos.put("accionDest", "");
            }

            if (myLog.isDebugEnabled()){
                myLog.debug("moduloDest" + hDatos.get("moduloDest"));
            }
            if (myLog.isDebugEnabled()){
                myLog.debug("accionDest" + hDatos.get("accionDest"));
            }

        }catch(Exception e){
            // On failure the destination is still written, so the caller gets module DEM with an
            // empty action.
            HashMap hDatos = (HashMap)m_iip.getDatos(0);
            myLog.error("prepararTransferenciaConsulta(). Excepci\u00f3n.\n hDatos:" + hDatos);
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "");
            bRetorno = false;
        }

        return bRetorno;
    }


    /**
     * Builds the entity choice map, whose keys consultaDireUrg reads as entity codes. With
     * DMD_DIR_CEN_COL "S" it takes the entities classified "03", and adds the user's own entity by
     * code and commercial name when that entity is of type "02", "04" or "05". Otherwise it copies
     * the ENTIGEES translation elements for CAM_DIR_ETG_CIT. Errors are logged and add ERDEM0002,
     * and the map built so far is returned.
     */
    private Map obtenerEG(){
        HashMap hEG = new HashMap();
        try{
            Entidades entidad = new Entidades();
            String idEG = m_isu.getIdEntidadGestora();

            InterfaceTV oTV = m_iip.getInterfaceTV();
            String paramCC = oTV.getValor("DMD_DIR_CEN_COL");

            if (paramCC != null &&
                    paramCC.equalsIgnoreCase("S")){
                String tipoEG = entidad.obtenerTipoCentroEG(idEG);
                hEG = (HashMap)entidad.getEntidadesPorClasificacion("03");
                // A null classification result becomes an empty map, so the put below and the
                // callers' iteration still work.
                if (hEG == null){
                    hEG = new HashMap();
                }

                if (myLog.isDebugEnabled()){
                    myLog.debug("tipEG " + tipoEG);
                }
                if (tipoEG != null && (tipoEG.equals("02")||
                                       tipoEG.equals("05")||
                                       tipoEG.equals("04") )){
                    InfoEntidad infoEG = entidad.getInfoEntidad(idEG);
                    String codEG = (String)infoEG.get("CAM_SEG_ETG_COD");
                    String nomCom = (String)infoEG.get("CAM_SEG_ETG_NOM_COM");
                    hEG.put(codEG, nomCom);
                }

            }else{
                Map hEGAux = oTV.getElementos("ENTIGEES", "CAM_DIR_ETG_CIT");
                hEG.putAll(hEGAux);
            }
        }catch(Exception e){
            myLog.error("obtenerEG(). Excepci\u00f3n.\n m_isu.getIdEntidadGestora():" +
                    m_isu.getIdEntidadGestora());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        return hEG;
    }


/**
 * Runs the referral and returns the process info. The boolean from direccionamientoDem is not
 * used, and any exception that escapes it is only logged, without adding a message.
 */
private InterfaceInfoProceso procesarDireccionamiento(){
    try{
        if (myLog.isDebugEnabled()){
            myLog.debug("Entrada en procesarDireccionamiento");
        }
            direccionamientoDem();


        if (myLog.isDebugEnabled()){
            myLog.debug("Salida de procesarDireccionamiento" + m_iip.getDatos());
        }
    }catch(Exception e){
        myLog.error("procesarDireccionamiento(). Excepci\u00f3n.\n m_iip.getDatos():" +
                m_iip.getDatos());
    }

    return m_iip;
}



    /**
     * Performs the referral for the address record under key infoDir at index 0. It rejects with
     * ERDEM0147 when a still-open earlier appointment for the same document falls on the requested
     * date. With action "5" it rejects with ERDEM0173 when a demand exists locally or the remote
     * query reports errors. Otherwise it fills the entity fields, calls realizarDireccionamiento
     * and may move the demand's managing entity. accionDest starts as demdireurginfo and is
     * emptied on every rejection or failure.
     */
    private boolean direccionamientoDem() throws Exception {
        boolean bRetorno = true;
        UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
        EJBFachadaDemanda ejbFachadaDem = null;
        HashMap resultado = null;
        HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);

        try{
            InfoDir oInfoDirPantalla = (InfoDir)hDatosPantalla.get("infoDir");

                Entidades entidad = new Entidades();

                hDatosPantalla.put("moduloDest", "DEM");
                hDatosPantalla.put("accionDest", "demdireurginfo");

                InterfaceTV oIntTV = m_iip.getInterfaceTV();
                // DMD_PLA_CAD_CIT is read as a day count, and a non-numeric value throws into the
                // catch with ERDEM0002. Today minus that many days is the start date passed to
                // consultarDireccionamientos; a value of "30" gives a date 30 days before the
                // system date.
                String plazoCad = oIntTV.getValor("DMD_PLA_CAD_CIT");
                int numDias = Integer.parseInt(plazoCad);
                Fecha fechaSis = new Fecha();
                Fecha fechaIni = new Fecha();


                fechaIni.sumaDias(-numDias);
                myLog.debug("FECHA INICIO !!!! " + fechaIni.fechaAString());

                ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
                List<InfoDir> aInfoDir = (List)ejbFachadaDem.consultarDireccionamientos((String)oInfoDirPantalla.get("CAM_PFS_TIP_DOC"),
                        (String)oInfoDirPantalla.get("CAM_PFS_NUM_DOC"),
                        (String)oInfoDirPantalla.get("CAM_PFS_LET_DOC"),
                        fechaIni.fechaAString(),null,
                        m_isu);

                String accion = (String)oInfoDirPantalla.get("CAM_DIR_ACC_ENT");
                if (aInfoDir != null && !aInfoDir.isEmpty()){
                    if (myLog.isDebugEnabled()){
                        myLog.debug("ArrayList de InfoDir" + aInfoDir);
                    }

                    // An earlier appointment counts as open in two cases. Either its state is "1"
                    // and comparing today with its date is negative, or its state is "2" and
                    // comparing today with its date plus the period is negative. With a period of
                    // 10, a state "2" appointment counts while today compared with its date plus
                    // 10 days stays negative.
                    for(int i=0; i<aInfoDir.size(); i++) {
                            InfoDir infoDir = (InfoDir)aInfoDir.get(i);
                            String estadoCita = (String)infoDir.get("CAM_DIR_EST_CIT");
                            String fechaCita = (String)infoDir.get("CAM_DIR_FEC_CIT");
                            Fecha fecCita = new Fecha(fechaCita);
                            Fecha fecCitaCad = new Fecha(fechaCita);
                            fecCitaCad.sumaDias(Integer.parseInt(plazoCad));
                            if (estadoCita != null && fechaCita != null &&
                                    ((estadoCita.equalsIgnoreCase("1") &&
                                     fechaSis.comparaFechas(fecCita,true)<0)||

                                     (estadoCita.equalsIgnoreCase("2") &&
                                      fechaSis.comparaFechas(fecCitaCad,true)<0))){
                                String fechaCitaNew = (String)oInfoDirPantalla.get("CAM_DIR_FEC_CIT");
                                Fecha fecCitaNew = new Fecha(fechaCitaNew);
                                String accionAnt = (String)infoDir.get("CAM_DIR_ACC_ENT");

                                // Only an open appointment whose date compares equal to the
                                // requested CAM_DIR_FEC_CIT blocks. Its message carries the date,
                                // the entity's commercial name and short address, the municipality
                                // and the entity's phone.
                                if ((fecCita.comparaFechas(fecCitaNew,true) ==0)){
                                    String idEG = (String)infoDir.get("CAM_DIR_ID_ETG_CIT");
                                    Map direccion = entidad.obtenerDireccionEG(idEG);
                                    InfoEntidad infoEnt = entidad.getInfoEntidad(idEG);
                                    ArrayList param = new ArrayList();
                                    param.add(infoDir.get("CAM_DIR_FEC_CIT"));
                                    param.add(infoEnt.get("CAM_SEG_ETG_NOM_COM"));
                                    param.add(infoEnt.get("CAM_SEG_ETG_DIR_ABR"));
                                    String codMun =            (String)direccion.get("CAM_SEG_ETG_MUN_COD");
                                    // The municipality code is resolved with the argument 3 to
                                    // build the "code - name" text shown in the message.
                                    InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(codMun, 3);
                                    String sMun = codMun +  " - " + oAmbitoGeografico.getMunicipio();
                                    param.add(sMun);
                                    param.add(infoEnt.get("CAM_SEG_ETG_TLF_COD_1"));
                                    m_iip.getMapaMsgErrores().addError("ERDEM0147",param);
                                    // The loop does not stop here, so every clashing appointment
                                    // adds its own ERDEM0147.
                                    bRetorno = false;
                                }

                            }

                    }
                }
                if (bRetorno){
                    // Action "5" needs a screen demand that is absent or not existing, and a
                    // remote query that returns no errors; either failure adds ERDEM0173 against
                    // field CAM_DIR_ACC_ENT.
                    if (accion != null && accion.equalsIgnoreCase("5")){
                        InfoDem oInfoDem = (InfoDem)hDatosPantalla.get("infoDem");
                        if (oInfoDem != null &&
                            oInfoDem.getExiste()){
                            m_iip.getMapaMsgErrores().addError("CAM_DIR_ACC_ENT", "ERDEM0173");
                            bRetorno = false;
                        }else{
                            InfoDem infoDemRemoto = ejbFachadaDem.consultarRemoto((String)oInfoDirPantalla.get("CAM_PFS_TIP_DOC"),
                                                                       (String)oInfoDirPantalla.get("CAM_PFS_NUM_DOC"),
                                                                       (String)oInfoDirPantalla.get("CAM_PFS_LET_DOC"),
                                                                       m_isu,
                                                                       m_iip.getModulo(),
                                                                       m_iip.getProceso());

                            List errores = infoDemRemoto.getErrores();
                            if (errores != null &&
                                !errores.isEmpty()){
                                m_iip.getMapaMsgErrores().addError("CAM_DIR_ACC_ENT", "ERDEM0173");
                                bRetorno = false;
                            }

                        }

                    }

                    if (bRetorno){

                        // The screen holds the cited entity by code. Its id goes into
                        // CAM_DIR_ID_ETG_CIT and the user's entity into CAM_DIR_ETG_DIR before the
                        // record is handed over. The same id is reused for the reassignment below.
                        String etgCod = (String)oInfoDirPantalla.get("CAM_DIR_ETG_CIT");
                        String etgId = entidad.obtenerIdEntidadGestora(etgCod);
                        oInfoDirPantalla.put("CAM_DIR_ID_ETG_CIT", etgId);


                        String entGesDir = m_isu.getIdEntidadGestora();
                        oInfoDirPantalla.setInterfaceTV(m_iip.getInterfaceTV());
                        oInfoDirPantalla.put("CAM_DIR_ETG_DIR", entGesDir);

                        // Called with "S"; the outcome comes back under key Resultado, where
                        // "error" empties accionDest and any other value counts as success.
                        resultado = oUtilesServidorDem.realizarDireccionamiento(m_iip,
                                m_isu,
                                m_sc,
                                oInfoDirPantalla,
                                "S");

                        String res = (String)resultado.get("Resultado");
                        if (res.equalsIgnoreCase("error")){
                            hDatosPantalla.put("accionDest", "");
                        }else{
                            String modificarEG = (String)hDatosPantalla.get("modificarEG");
                            String asigCT = m_iip.getInterfaceTV().getValor("DMD_ASI_CEN_TUT");
                            // Reassignment needs both the screen flag modificarEG and
                            // DMD_ASI_CEN_TUT to be "S". The local demand is then reread, and its
                            // CAM_DEM_ID_ENT_GES_GES is set to the cited entity id.
                            if (modificarEG != null &&
                                modificarEG.equalsIgnoreCase("S") &&
                                asigCT != null &&
                                asigCT.equalsIgnoreCase("S")){


                            if (ejbFachadaDem == null){
                                ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
                            }
                                try{
                                    InfoDem oInfoDem = ejbFachadaDem.consultarDemReasignacionLocal((String)oInfoDirPantalla.get("CAM_PFS_TIP_DOC"),
                                            (String)oInfoDirPantalla.get("CAM_PFS_NUM_DOC"),
                                            (String)oInfoDirPantalla.get("CAM_PFS_LET_DOC"), m_isu,
                                            m_iip.getModulo(), m_iip.getProceso());
                                    oInfoDem.put("CAM_DEM_ID_ENT_GES_GES", etgId);
                                    oInfoDem = ejbFachadaDem.modificarEGGestion(oInfoDem, m_isu);

                                }catch (Exception e){
                                    myLog.error("direccionamientoDem(). Excepci\u00f3n(1).\n oInfoDirPantalla:" + oInfoDirPantalla);
                                    m_iip.getMapaMsgAdvertencias().addError("ARDEM0028");
                                }finally {
                                    if (ejbFachadaDem != null){
                                      ejbFachadaDem.remove();
                                    }
                                }
                            }
                        }
                    }else{
                        hDatosPantalla.put("accionDest", "");
                    }
                }else{
                    hDatosPantalla.put("accionDest", "");
                }
            }catch(Exception e){
            // Any failure in the steps above empties accionDest and adds ERDEM0002. The facade is
            // then removed in the finally block.
            myLog.error("direccionamientoDem(). Excepci\u00f3n(2).\n hDatosPantalla:" + hDatosPantalla, e);
            hDatosPantalla.put("accionDest", "");
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
        } finally {
            if (ejbFachadaDem != null){
                ejbFachadaDem.remove();
            }
        }

        return bRetorno;
    }





}

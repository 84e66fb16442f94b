/*
 * Looks up a person's administrative situation and can turn it into a report. The entry point
 * dispatches on m_iip's key. "CONSULTA" runs the person lookup, the audit, a local-then-remote
 * demand lookup, message selection and the managing-entity data, then adds destination keys.
 * "ONE_STROKE" rebuilds m_iip from the requested document fields, runs that same lookup, and
 * passes its results to the report generator, which returns a Jasper print. All steps share the
 * m_iip object: they read their input from its first data map, append message codes to its error,
 * warning and informative maps, and replace its data list with their output.
 */
package net.zalritra.dem;

import dori.jasper.engine.JasperPrint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.informes.generador.FactoriaInformes;
import local.informes.generador.GeneradorInformes;
import local.informes.obj.AlmacenInforme;
import local.seguridad.InterfaceSesionUsuario;
import local.seguridad.SesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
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
 * Acción que consulta la situación administrativa de una persona
 * y genera el informe correspondiente
 */

public class SrvInformeSitAdministrativa implements InterfaceAcciones {

    /**
     * Logger for this class; most messages are guarded by isDebugEnabled, but privilege and
     * demand-state messages are logged at warn level unconditionally.
     */
    Logger myLog = Logger.getLogger(this.getClass());

    /**
     * Carries both input and output; procesarInformeOS replaces it with a new InfoProceso, so
     * callers must use the object returned by realizaAccion rather than the one passed to the
     * constructor.
     */
    InterfaceInfoProceso m_iip;

    /**
     * User session, used by the lookups, the audit, the managing-entity id and, cast to
     * SesionUsuario, the report generator.
     */
    InterfaceSesionUsuario m_isu;

    SessionContext m_sc;
    
    boolean m_emitirDarde = false;
    
    /**
     * Constructor
     * @param _iip InterfaceInfoProceso con los datos de entrada necesarios
     * @param _isu Sesión del usuario
     * @param _sc SessionContext de la operación que está en curso
     */
     public SrvInformeSitAdministrativa (InterfaceInfoProceso _iip,
            InterfaceSesionUsuario        _isu,
            SessionContext                _sc) {

        // References are stored as given, without checks.
        m_iip = _iip;
        m_isu = _isu;
        m_sc  = _sc;

    } // SrvInformeSitAdministrativa


    /**
     * Metodo que identifica qué accion debe procesar:
     * <UL>
     *  <li>CONSULTA.</li>
     *  <li>ONE_STROKE.</li>
     * </UL>
     * @return <B>InterfaceInfoProceso comprendido de:</B>
     * <UL>
     *     <LI>
     *      <B> InfoError.</B> Lista de errores encontrados
     *     </LI>
     *     <LI>
     *      <B> InfoError.</B> Lista de advertencias
     *     </LI>
     *     <LI>
     *      <B> HashMap.</B> Map con los datos a mostrar a la ventana
     *     </LI>
     * </UL>
     */
    public InterfaceInfoProceso realizaAccion() {

        // A null key makes accion.equals throw, which lands in the catch below and is reported as
        // ERDEM0002.
        try {

            String accion = m_iip.getClave();

            if (myLog.isDebugEnabled()) myLog.debug("Entrada en realizaAccion con accion= " + accion);

            // The key comparison is case-sensitive; any other value falls through and m_iip is
            // returned untouched.
            if (accion.equals("CONSULTA")) {
                return procesarConsulta();
            }

            else if(accion.equals("ONE_STROKE")) {
                return procesarInformeOS();
            }

        } catch (Exception e) {
            myLog.error(e + "realizaAccion(). Excepción."
                + "\n m_iip.getClave():" + m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        
        // Reached for unrecognised keys and after a caught exception; the two handled keys return
        // their own result above.
        return m_iip;
    } // realizaAccion




/**
 * Runs the lookup and then the transfer step, ignoring both boolean results; the outcome reaches
 * the caller only through m_iip's data and message maps. An exception here is logged but adds no
 * error code.
 */
private InterfaceInfoProceso procesarConsulta() {

    try {

        if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");

        // Normally this ends by replacing m_iip's data with a single results map, which is what
        // prepararTransferenciaConsulta then reads at index 0.
        consultaSitAdm();
        
        prepararTransferenciaConsulta();

        if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());

    } catch (Exception e) {
        myLog.error(e + "procesarConsulta(). Excepción."
            + "\n m_iip.getDatos():" + m_iip.getDatos());
    }

    return m_iip;

} // procesarConsulta



/**
 * Works in three guarded stages (person lookup and audit, demand lookup and messages,
 * managing-entity data), each with its own catch so a failure in one stage still lets the next
 * run. The final finally block publishes the results. Returns false when stage two or three
 * throws, or when comprobacionesErrores returns false.
 */
private boolean consultaSitAdm() throws Exception{
	
	boolean bRetorno = true;
	UtilesServidorDem utilesServDem = new UtilesServidorDem();
	EJBFachadaDemanda ejbFachadaDem = null;
	InfoPfs oInfoPfsDatos = new InfoPfs();
	InfoDem oInfoDemDatos = new InfoDem();
	
	// Stays empty unless stage three fills it; it is published under "entidad" in either case.
	HashMap m_direccionEG = new HashMap();
	
	// Obtenemos los datos que interesan del InterfaceInfoProceso m_iip
	HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
	// These are references to m_iip's own message maps, so every addition below is visible to the
	// caller.
	InfoError oInfoError   = m_iip.getMapaMsgErrores();
	InfoError oInfoAdvice  = m_iip.getMapaMsgAdvertencias();
	InfoError oInfoInfor   = m_iip.getMapaMsgInformativos();
	
	try {

	// Recogemos los datos que vienen por pantalla
	InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");

	// Obtiene los datos de la persona
        ConsultasPfs lconsultasPfs = new ConsultasPfs();
        // consultaPfs receives m_iip, and the check below reads m_iip's error map right after this
        // call.
        oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);

        if(myLog.isDebugEnabled())
            myLog.debug("MODULO EN QUE ESTAMOS:   "+ m_iip.getModulo());
        
        if(myLog.isDebugEnabled())
            myLog.debug("MENSAJE!!!!  ---- > oInfoPfsDatos" + oInfoPfsDatos);

        // Si se han producido errores en ConsultaPfs, se termina sin
        // continuar con la ejecucion
        if (!m_iip.getMapaMsgErrores().isEmpty()){
            // This return skips stage three and its finally block, so m_iip's data is not rebuilt
            // and the screen map stays at index 0; prepararTransferenciaConsulta then adds its
            // keys to that map.
            return false;
        }

        if(myLog.isDebugEnabled())
            myLog.debug("InfoERROR" + oInfoError);

        if(myLog.isDebugEnabled())
            myLog.debug("oInfoPfsDatos despues Control de NO EXISTENCIA " + oInfoPfsDatos);

        // Auditar informes
        ArrayList alInfo = new ArrayList();
        // The audit receives a one-element list holding the person record just found.
        alInfo.add(oInfoPfsDatos);
        MantenPfs mantenPfs = new MantenPfs();
        mantenPfs.auditaConsultasInformesPfsConfidenciales(alInfo, m_isu);
    } catch(Exception e) {
        myLog.error(e + "consultaSitAdm(). Excepción(1)."
                + "\n hDatosPantalla:" + hDatosPantalla);
        // Unlike most codes here, this one is filed under the CAM_ERR field key.
        oInfoError.addError("CAM_ERR","ERDEM0002");
    }  // catch
    try {
    
        // The demand is looked up only when there are no errors, the person exists and the person
        // record carries no errors of its own.
        if (oInfoError.isEmpty()
            && oInfoPfsDatos.getExiste() && oInfoPfsDatos.getErrores().isEmpty()) {        
        // The facade instance created here is released in the finally block at the end of this
        // method.
        ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
        //Comprobamos si la persona solicitada tiene demanda
        oInfoDemDatos = procConsultaSitAdm(oInfoPfsDatos, ejbFachadaDem);
        if(myLog.isDebugEnabled()) myLog.debug("MENSAJE!!!!  ---- > oInfoDemDatos" + oInfoDemDatos);
        }
	
        // Generar advertencias
        if ( oInfoDemDatos != null && oInfoDemDatos.getExiste()&& oInfoPfsDatos.getErrores().isEmpty()) {
		// comprobacionesErrores may add codes to all three message maps. A false result combined
		// with ERADM0291 or ERDEM0367 marks the user as lacking privileges, which is only logged.
		bRetorno =  utilesServDem.comprobacionesErrores ( oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, null
								, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
                boolean tienePrivilegios = true;
                String estadoDem = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");

                // Demand state "O" adds ERDEM0081; the now non-empty error map then skips the
                // message block below and changes the condition for stage three.
                if (estadoDem != null && estadoDem.trim().equalsIgnoreCase("O")){
                    oInfoError.addError("ERDEM0081");
                }
                if (!bRetorno && oInfoError !=null){
                    if (oInfoError.contieneError("ERADM0291") || oInfoError.contieneError("ERDEM0367")){
                        tienePrivilegios = false;
                    }
                }

                if (tienePrivilegios){
                    myLog.warn("El gestor tiene privilegios para acceder a la demanda");
                } else {
                    myLog.warn("El gestor no tiene privilegios para acceder a la demanda");
                }
        }
	
	// Mostrar mensajes en funcion del estado de la peticion
	if (oInfoError.isEmpty()
              && oInfoPfsDatos.getExiste() && oInfoPfsDatos.getErrores().isEmpty()){
	  // Picks the informative message from the current situation code: any code other than "B"
	  // (for example "A") gives IRDEM0064, and "B" or a missing demand gives ERDEM0077.
	  if(oInfoDemDatos.getExiste() && !oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT").equals("B"))
	  {
	      // Demanda existente en estado alta o suspensión
	      if(oInfoDemDatos.getExiste() && !oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT").equals("B"))
	      {
		  myLog.warn("Demanda en estado Alta o Suspension");
		  oInfoInfor.addError("IRDEM0064");
	      }
	      }
	      else
	      {
		  myLog.warn("Demanda no existe o en estado Baja");
		  oInfoInfor.addError("ERDEM0077");
	      }
        }

    } catch(Exception e) {
        myLog.error(e + "consultaSitAdm(). Excepción(2)."
            + "\n hDatosPantalla:" + hDatosPantalla
            + "\n oInfoPfsDatos:" + oInfoPfsDatos);
        // The messages already added stay in the maps; only the return value signals this failure.
        bRetorno = false;
    } // catch    

    try {
        // Starts true so that a person record without ERPFS0048 counts as existing.
        boolean b_pfs_existe = true;
        List error = oInfoPfsDatos.getErrores();
        myLog.warn("ERRORES PFS :" + error);
        // Comprobar si existe el pfs buscado
        if(oInfoPfsDatos.getErrores()!= null){
            for (int i = 0; i < error.size(); i++) {
                String cad = (String) error.get(i);

                // ERPFS0048 means the person was not found; the comparison trims and ignores case,
                // and the loop stops at the first match.
                if (cad.trim().equalsIgnoreCase("ERPFS0048")) {
                    if(myLog.isDebugEnabled()) myLog.debug( "PFS NO EXISTE");
                    b_pfs_existe = false;
                    break;
                }
            }

         
        }
        if(myLog.isDebugEnabled()) myLog.debug( "B_pfs_existe = " + b_pfs_existe);

        //--a partir de aqui se va a tratar de obtener los datos de la EG del usuario
        if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarObtenerEG");
        // Example: a missing person has ERPFS0048 in its errors, so b_pfs_existe is false and this
        // block still runs; the entity data is therefore returned even for a person who was not
        // found.
        if ((oInfoError.isEmpty() && oInfoPfsDatos.getErrores().isEmpty())  ||(!b_pfs_existe)){
            String idEG = m_isu.getIdEntidadGestora();
            if(myLog.isDebugEnabled()) myLog.debug("ID entidadGestora --> "+ idEG);
            Entidades entidades = new Entidades();
            // The entity code is stored in the address map under CAM_SEG_ETG_COD, next to the
            // address fields.
            String codigoEG = entidades.obtenerCodigoEntidadGestora(idEG);
            if(myLog.isDebugEnabled()) myLog.debug("MENSAJE!!!!  ---- > codigoEG " + codigoEG);
            
            //Obtenemos la Direccion de la entidad gestora:
            m_direccionEG= entidades.obtenerDireccionEG(idEG);
            m_direccionEG.put("CAM_SEG_ETG_COD",codigoEG);
            // Obtenemos el nombre y apellidos del responsable de la EG
            InterfaceTV oIntTV = m_iip.getInterfaceTV();
            //NOMBRE
            HashMap nomRespEG = (HashMap)oIntTV.getElementos("API_ENTI_GEST_RESP_INT",
                                                        "ETG_ID",
                                                        "EGR_NOM",
                                                        "ETG_ID"+"="+idEG,
                                                        null);
            if (myLog.isDebugEnabled()) myLog.debug("Nombre del responsable de la EG" + nomRespEG);
            String sNomRespEG = (String)nomRespEG.get(idEG);
            HashMap ape1RespEG = (HashMap)oIntTV.getElementos("API_ENTI_GEST_RESP_INT",
                                            "ETG_ID",
                                            "EGR_APE_1",
                                            "ETG_ID"+"="+idEG,
                                            null);
            if (myLog.isDebugEnabled()) myLog.debug("Primer apellido del responsable de la EG" + ape1RespEG);
            String sApe1RespEG = (String)ape1RespEG.get(idEG);
            HashMap ape2RespEG = (HashMap)oIntTV.getElementos("API_ENTI_GEST_RESP_INT",
                                            "ETG_ID",
                                            "EGR_APE_2",
                                            "ETG_ID"+"="+idEG,
                                            null);
            if (myLog.isDebugEnabled()) myLog.debug("Segundo apellido del responsable de la EG" + ape2RespEG);
            String sApe2RespEG = (String)ape2RespEG.get(idEG);

            if(myLog.isDebugEnabled()) myLog.debug("Nombre y apellidos del responsable de la EG:" + sNomRespEG +" "+ sApe1RespEG +" "+ sApe2RespEG);

            // Load it into the hashMap
            m_direccionEG.put("CAM_SEG_EGR_NOM",sNomRespEG);
            m_direccionEG.put("CAM_SEG_EGR_APE_1",sApe1RespEG);
            m_direccionEG.put("CAM_SEG_EGR_APE_2",sApe2RespEG);


        }
    } catch(Exception e) {
        myLog.error(e + "consultaSitAdm(). Excepción(3)."
            + "\n hDatosPantalla:" + hDatosPantalla
            + "\n oInfoPfsDatos:" + oInfoPfsDatos
            + "\n oInfoDemDatos:" + oInfoDemDatos
            + "\n m_isu.getIdEntidadGestora():" + m_isu.getIdEntidadGestora());
        bRetorno = false;
    } finally { 
        // Runs after stages two and three even if they throw, replacing every data entry with one
        // map of five keys. The screen map is lost, which is why prepararTransferenciaConsulta
        // finds this map at index 0.
        m_iip.getDatos().clear();
        HashMap hDatos = new HashMap();
        hDatos.put("infoPfs", oInfoPfsDatos);
        hDatos.put("infoDem", oInfoDemDatos);
        hDatos.put("entidad", m_direccionEG);
        hDatos.put("infoError", oInfoError);   
        hDatos.put("infoInformativo", oInfoInfor);
        if(myLog.isDebugEnabled()) myLog.debug("MENSAJE!!!!  ---- > Antes de volver de consulta! ");    
        if(myLog.isDebugEnabled()) myLog.debug("MENSAJE!!!!  ---- > hDatos" + hDatos);
        m_iip.addDatos(hDatos);
        try{
            // The facade is null when the demand lookup was skipped; a failure to remove it is
            // only logged and does not change the return value.
            if (ejbFachadaDem != null)
				ejbFachadaDem.remove();
        }
        catch(Exception e) {
            myLog.error(e + "consultaSitAdm(). Excepción(4) al borrar la instancia del EJBFachadaDemanda");
        }
    } // try-catch-finally
    return bRetorno;
}




/**
 * Adds the destination module "DEM" and action "deminfosituadmi" to whichever map sits at index 0
 * of m_iip's data; always returns true.
 */
private boolean prepararTransferenciaConsulta() {

    if(myLog.isDebugEnabled()) myLog.debug("MENSAJE!!!!  ---- > Prepara transferencia");

    boolean bRetorno = true;
    HashMap hDatos = (HashMap)m_iip.getDatos(0);

    //Establecer las siguientes variables:
    hDatos.put("moduloDest","DEM");
    hDatos.put("accionDest","deminfosituadmi");
    
    if(myLog.isDebugEnabled()) myLog.debug("moduloDest"+ hDatos.get("moduloDest"));
    if(myLog.isDebugEnabled()) myLog.debug("accionDest"+ hDatos.get("accionDest"));

    return bRetorno;
}

/**
 * Queries the demand locally first and falls back to the remote service when the local result says
 * the demand does not exist or is in state "T". Failures are recorded both on the returned InfoDem
 * and in m_iip's error map.
 */
private InfoDem procConsultaSitAdm(InfoPfs oInfoPfsDatos, EJBFachadaDemanda ejbFachadaDem){
		
		if (myLog.isDebugEnabled())	myLog.debug("MENSAJE!!!!  ---- > procConsultaSitAdm ");
		boolean lbExisteLocal = false;
		InfoDem oInfoDemDatos = new InfoDem();
    
    // ------------------------------------------------------
    // ------ Parametros de las Querys de Consulta
    String tipoDocumento  = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
    String numeroDocumento   = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
        String letraDocumento    = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
       	
				
				try {
                                    if(myLog.isDebugEnabled())
                                        myLog.debug("Consulta local");                                        
					oInfoDemDatos = ejbFachadaDem.consultarSituacionAdministrativaLocal(tipoDocumento, numeroDocumento, letraDocumento, m_isu,m_iip.getModulo(),m_iip.getProceso());
					if (myLog.isDebugEnabled())	myLog.debug("Demanda Obtenida :" + oInfoDemDatos);
					// Because this flag follows the local result, a demand that is not found
					// locally is then looked for remotely.
					lbExisteLocal = oInfoDemDatos.getExiste();
				}
				catch(Exception e) {
                                        // Setting the flag to true after a local failure prevents
                                        // the remote query; the exception case therefore returns
                                        // the empty InfoDem with an error text.
                                        lbExisteLocal = true;
					myLog.error(e + "procConsultaSitAdm(InfoPfs oInfoPfsDatos, EJBFachadaDemanda ejbFachadaDem). Excepción(1)."
						+ "\n oInfoPfsDatos:" + oInfoPfsDatos);
                                        oInfoDemDatos.addError ("ERROR GENERAL DATOS");
                                        m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0002");
				} // catch
				
				// si la demanda local está en estado T se consulta en remoto
				if(oInfoDemDatos.get("CAM_DEM_EST_DEM") != null && ((String)oInfoDemDatos.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("T") ){
					lbExisteLocal = false;
				}
				
				if (lbExisteLocal == false) {
					try {
                                            if(myLog.isDebugEnabled())
                                                myLog.debug("Consulta remota");
                                            // The remote call uses fixed module "DEM" and process
                                            // "INFORME_SIT_ADM" rather than the values held in
                                            // m_iip.
                                            oInfoDemDatos = ejbFachadaDem.consultarRemoto (tipoDocumento, numeroDocumento, letraDocumento, m_isu,"DEM","INFORME_SIT_ADM");
                                            // Completar el resto de datos de la demanda obtenida en remoto
                                            UtilesDem.completarDatosRemoto(oInfoDemDatos);
					}
					catch(Exception e){
						myLog.error(e + "procConsultaSitAdm(InfoPfs oInfoPfsDatos, EJBFachadaDemanda ejbFachadaDem). Excepción(2)."
							+ "\n oInfoPfsDatos:" + oInfoPfsDatos);
                                                // If the remote call throws, oInfoDemDatos still
                                                // holds the local result, with this error text added
                                                // to it.
                                                oInfoDemDatos.addError ("ERROR GENERAL REMOTO");
                                                m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0002");
					} // catch        				        				        				
				} // if
		
    return oInfoDemDatos;
}


    /**
     * Realiza la peticion de un informe
     *
     * @return InterfaceInfoProceso m_iip
     */
    private InterfaceInfoProceso procesarInformeOS() {
        try {

            // The incoming screen map supplies the document type, number and letter fields that
            // identify the requested person.
            Map datos = (HashMap) m_iip.getDatos(0);

            Map<String, Object> obj = new HashMap<String, Object>();

            InfoPfs oInfoPfs = new InfoPfs();
            
            // datos de la pantalla de datos generales
            
            oInfoPfs.put("CAM_PFS_TIP_DOC", datos.get("CAM_PFS_TIP_DOC"));
            oInfoPfs.put("CAM_PFS_NUM_DOC", datos.get("CAM_PFS_NUM_DOC"));
            oInfoPfs.put("CAM_PFS_LET_DOC", datos.get("CAM_PFS_LET_DOC"));
            obj.put("infoPfs", oInfoPfs);

            // The new InfoProceso keeps only module, process, action, key and session, so any
            // earlier data and messages are dropped before the lookup.
            m_iip = new InfoProceso(m_iip.getModulo(), m_iip.getProceso(), m_iip.getAccion(), m_iip.getClave(), m_isu);
        
            m_iip.addDatos(obj);
            
            // Concatenation turns null parts into "null"; for example, "A", "100" and "B" give
            // "A100B". This value is compared later with the identifier of the person actually
            // found.
            String id = (String)datos.get("CAM_PFS_TIP_DOC") + datos.get("CAM_PFS_NUM_DOC")
                + datos.get("CAM_PFS_LET_DOC");
            
            // Reuses the consultation path on the rebuilt m_iip; any error code it leaves stops
            // report generation.
            procesarConsulta();
            
            if ( m_iip.getMapaMsgErrores().size() > 0 )
                return m_iip;
            

            // Reads the results map that consultaSitAdm published, to which the transfer step has
            // added its destination keys.
            HashMap hDatos = (HashMap)m_iip.getDatos(0);
            
            InfoPfs infoPfs = (InfoPfs)hDatos.get("infoPfs");
            InfoDem infoDem = (InfoDem)hDatos.get("infoDem");
            HashMap entidad = (HashMap)hDatos.get("entidad");
            
            // Person-level errors, such as ERPFS0048, are copied into the error map and end the
            // request without a report.
            if ( infoPfs.getErrores() != null && !infoPfs.getErrores().isEmpty() ) {
                m_iip.getMapaMsgErrores().addError(infoPfs.getErrores());
                return m_iip;
            }

            // When cambioIdentificador returns true for the requested and found identifiers, the
            // request is rejected with ERPFS0048.
            if ( UtilesDem.cambioIdentificador(id, (String) infoPfs.get("CAM_PFS_TIP_DOC") + infoPfs.get("CAM_PFS_NUM_DOC")
                + infoPfs.get("CAM_PFS_LET_DOC")) ) {
                m_iip.getMapaMsgErrores().addError("ERPFS0048");
                return m_iip;
            }

            List aListaInfoPfs = new ArrayList();
            aListaInfoPfs.add(infoPfs);
            
            List aListaInfoDem = new ArrayList();
            aListaInfoDem.add(infoDem);
            
            // Builds the report input from one-element person and demand lists, the current short
            // date and the entity map; the result supplies the "DATOS" and "PARAMETROS" lists used
            // below.
            HashMap hInfo = UtilesDem.generarDatosSitAdm(aListaInfoPfs, aListaInfoDem, new Fecha().getFechaCorta(), entidad);
            
            ArrayList<String> listaErrores = new ArrayList<String>();

            ArrayList listaDatos = (ArrayList) hInfo.get("DATOS");
            ArrayList listaParametros = (ArrayList) hInfo.get("PARAMETROS");

            InfoProceso ip = new InfoProceso(null);
            // Entries are added at explicit indexes 0 to 10, fixing the order: parameters, data,
            // template path, then flags and the person's communication language from
            // CAM_PFS_IDI_COM.
            ArrayList objal = new ArrayList();
            objal.add(0,listaParametros);
            objal.add(1,listaDatos);
            objal.add(2,"demanda/InformeSituacionAdministrativa");
            objal.add(3,null);
            objal.add(4,Boolean.valueOf(false));
            objal.add(5,Boolean.valueOf(false));
            objal.add(6,new ArrayList());
            objal.add(7,(String) infoPfs.get("CAM_PFS_IDI_COM"));
            objal.add(8,Boolean.valueOf(false));
            objal.add(9,null);
            objal.add(10,null);            
            ip.addDatos(objal);

            GeneradorInformes geninf = FactoriaInformes.getGeneradorInformes();
            InfoProceso resultInforme;
            try {
                resultInforme = geninf.generaInformes(ip, (SesionUsuario) m_isu);
            } finally {
                // The generator is removed right after use, also when generaInformes throws.
                geninf.remove();
            }
            // Both a null result and a result carrying errors are reported with the same code,
            // ERADM0291.
            if ( resultInforme == null ) {
                listaErrores.add("ERADM0291");
            }
            else {

                if ( resultInforme.getMapaMsgErrores() != null && !resultInforme.getMapaMsgErrores().isEmpty() ) {
                    listaErrores.add("ERADM0291");
                }
                else {
                    
                    List resultInformeDatos = resultInforme.getDatos();
                    
                    // The printed report is found three levels deep: first data entry, its first
                    // list, and the first AlmacenInforme inside that.
                    List listaDatosRetorno = (List) resultInformeDatos.get(0);
                    List listaInformes = (List) listaDatosRetorno.get(0);
                    
                    JasperPrint jp = ((AlmacenInforme) listaInformes.get(0)).getInforme();
                    
                    // Example: a report named "Informe" for number "100" and letter "B" becomes
                    // "Informe_100B".
                    jp.setName(jp.getName() + "_" + datos.get("CAM_PFS_NUM_DOC") + datos.get("CAM_PFS_LET_DOC"));
        
                    hDatos.put("informe",jp);
                    
                }
                
            }
            
            // The caller receives a single data map: the lookup results plus the "informe" entry
            // when one was produced.
            m_iip.getDatos().clear();
            
            m_iip.addDatos(hDatos);
            
            if ( listaErrores != null && !listaErrores.isEmpty() ) {
                m_iip.getMapaMsgErrores().addError(listaErrores);
            }
            else{
               // On success only the error map is cleared; warnings and informative messages from
               // the lookup are kept.
               m_iip.getMapaMsgErrores().clear();
            }
                
        } catch (Exception e) {         
            // Exceptions are logged and reported with ERDEM0002; m_iip is returned as it stood
            // when the exception occurred.
            myLog.error(e + "procesarInformeOS(). Excepción."
                + "\n m_iip.getDatos():" + m_iip.getDatos());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }

        return m_iip;
        
    } // procesarInformeOS    


} // SrvInformeSitAdministrativa

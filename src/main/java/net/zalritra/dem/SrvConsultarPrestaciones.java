/*
 * Handles the "CONSULTA" action for a batch of demands picked on screen. For each entry of
 * "listaIdDem", it pairs the person (PFS) result fetched in bulk for the whole list with the
 * demand status from the demand facade. When a check fails, it writes a message into that entry's
 * "CAM_DEM_EXI_REG" key, and it audits every lookup. Only when every entry passes and the Tuxedo
 * connection check succeeds does one multiple remote benefits query replace the per-entry output
 * list. Results, errors and the next screen ("demconsdatoprest" on success, "demconsdatoprestiden"
 * otherwise) go back into the first data map of the shared process info, whose error, warning and
 * information maps are read and written throughout.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.TraductorEAI;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.DeepClone;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Built per request from the process info, user session and EJB session context; realizaAccion is
 * its only public entry point.
 */
public class SrvConsultarPrestaciones implements InterfaceAcciones {
    Logger myLog = Logger.getLogger(getClass());
    InterfaceInfoProceso    m_iip;
    InterfaceSesionUsuario  m_isu;
    SessionContext          m_sc;
    boolean m_emitirDarde = false;

    public SrvConsultarPrestaciones(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
        m_iip   = _iip;
        m_isu   = _isu;
        m_sc    = _sc;
    }

    /**
     * Dispatches on the process key; any key other than "CONSULTA" returns the process info
     * untouched, and an exception here adds ERDEM0002 to the error map.
     */
    public InterfaceInfoProceso realizaAccion() {
        try{
            String accion = m_iip.getClave();
            if(myLog.isDebugEnabled()) myLog.debug("Entrda en realizaAccion con accion= " + accion);
            if (accion.equals("CONSULTA")) {
                return procesarConsulta();
            }
        }catch(Exception e){
            myLog.error("realizaAccion(). Excepción.\n" +
                        " m_iip.getClave():"+ m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        return m_iip;
    }

    /**
     * The boolean from consultaDemandas is dropped; the outcome reaches the caller only through
     * the data map and message maps of m_iip, and an exception here is only logged.
     */
    private InterfaceInfoProceso procesarConsulta() {
        try{
            if(myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");
            consultaDemandas();
            if(myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
        }catch(Exception e){
            myLog.error("procesarConsulta(). Excepción.\n" +
                        " m_iip.getDatos():"+ m_iip.getDatos());
        }

        return m_iip;
    }

    /**
     * Metodo para realizar consulta's de Demandas
     * @throws Exception
     * @return boolean
     */
    private boolean consultaDemandas() throws Exception {
        // Starts true and is only ever lowered, so a single failing demand makes the whole batch
        // fail and blocks the multiple query further down.
        boolean bRetorno = true;
        InfoError oInfoError        = m_iip.getMapaMsgErrores();
        InfoError oInfoAdvice       = m_iip.getMapaMsgAdvertencias();
        InfoError oInfoInfor        = m_iip.getMapaMsgInformativos();
        UtilesDem oUtilesDem        = new UtilesDem();
        UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
        EJBFachadaDemanda ejbFachadaDem = null;
        EJBFachadaPersonaFisica ejbFachadaPfs = null;

        try {
            // Expects the first data entry to be a map whose "listaIdDem" holds one map per
            // demand, each with the CAM_PFS_TIP_DOC, CAM_PFS_NUM_DOC and CAM_PFS_LET_DOC document
            // fields; a missing list throws in the loop and ends in the catch below.
            HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
            if(myLog.isDebugEnabled())myLog.debug("hDatosPantalla en servidor"+hDatosPantalla);
            //Infodem
            ArrayList aDemandas = (ArrayList)hDatosPantalla.get("listaIdDem");
            if(myLog.isDebugEnabled())myLog.debug("aDemandas"+aDemandas);
            //InfoPfs
            ConsultasPfs lConsultasPfs  = new ConsultasPfs();
            // The PFS results are read by position inside the loop, so this list must hold one
            // element per demand in the same order as aDemandas; an element may be null.
            ArrayList aInfoPfs = lConsultasPfs.consultaPfsDiverses( m_iip, m_isu, aDemandas);
            if(myLog.isDebugEnabled())myLog.debug("aInfoPfs obtenido de consultaPfs_Diverses"+aInfoPfs);
            InfoPfs oInfoPfsDatos = null;

            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

            ArrayList aInfoDemSal = new ArrayList();
            ArrayList aInfoDem = new ArrayList();


            String mensajeError=null;
            InfoDem oInfoDem =null;
            HashMap hDem=null;
            boolean tienePrivilegios = true;
            // Each iteration writes any message straight into the entry map hDem, which is also
            // the element of the screen's own list, and then stores a deep copy of it for output.
            for (int i=0; i<aDemandas.size(); i++){
            	tienePrivilegios = true;
            	oInfoDem = new InfoDem();
            	hDem = (HashMap) aDemandas.get(i);
            	
            	//obtenemos las oInfoPfs
            	oInfoPfsDatos = (InfoPfs) aInfoPfs.get(i);
            	// Only a present PFS without errors leads to the demand lookup; every other case
            	// falls to the PFS message branch further down.
            	if (oInfoPfsDatos!=null && oInfoPfsDatos.getErrores().isEmpty()){

            		String sTipDoc = (String)hDem.get("CAM_PFS_TIP_DOC");
	            	String sNumDoc = (String)hDem.get("CAM_PFS_NUM_DOC");	
	            	String sLetDoc = (String)hDem.get("CAM_PFS_LET_DOC");
	            	
	            	oInfoDem = ejbFachadaDem.consultarEstado(sTipDoc,sNumDoc,sLetDoc,m_isu,"DEM","CONSULTAR_PRESTACIONES");
		            oInfoPfsDatos = (InfoPfs)aInfoPfs.get(i);
		            // comprobacionesErrores is called for every demand, even once bRetorno is false.
		            bRetorno =  oUtilesServidorDem.comprobacionesErrores(oInfoDem, oInfoError, oInfoAdvice, 
		            																		oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave()) && bRetorno;
		            // Control de privilegios sobre la demanda
		            tienePrivilegios = true;
		            // These two codes in the shared error map mean the user lacks privileges on
		            // this demand. Because the map is cleared at the end of every iteration, they
		            // can only come from this demand's own checks.
		            if (oInfoError != null && ( oInfoError.contieneError("ERADM0291") || oInfoError.contieneError("ERDEM0367") )) {
		            	tienePrivilegios = false;
		            	bRetorno =  false;
		            }
		            
		            if (tienePrivilegios) {     
		            	// The checks below run in a fixed order and the first one that fails sets
		            	// the message. For example, a demand outside the CA whose state is also
		            	// "N" gets the ERDEM0224 text, not the cancelled one.
		            	if(oInfoDem!=null && oInfoDem.getExiste()){		            
			            	if (myLog.isDebugEnabled()) myLog.debug("Comprobamos si la demanda es válida");
			            	// Any error on the demand lowers bRetorno, but only a "NO_EXISTE"
			            	// error writes a message into the entry; other error codes leave
			            	// CAM_DEM_EXI_REG unset.
			            	if (!oInfoDem.getErrores().isEmpty()){
			            	bRetorno = false;
			            	List aErrores =oInfoDem.getErrores();
			            	for (int j=0;j<aErrores.size();j++){
			            		if (((String)aErrores.get(j)).equalsIgnoreCase("NO_EXISTE")){
			            	  		myLog.warn("Demanda no existe");
			            	  		// When the session returns null for the code, a fixed literal
			            	  		// text is stored instead; the same fallback is used for every
			            	  		// message in this method.
			            	  		mensajeError = m_isu.getElemento("ERRORES", "ERDEM0077","");
			            	  		if (mensajeError==null) mensajeError = "DEM NO EXISTE";
			            	  		hDem.put("CAM_DEM_EXI_REG",mensajeError);
			            		}
			            	}
			            	}else if(!oUtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu)){
			            		myLog.warn("La demanda no está inscrita en la CA");
			            		bRetorno = false;
			            		mensajeError = m_isu.getElemento("ERRORES", "ERDEM0224","");
			            		if (mensajeError==null) mensajeError = "DEM NO INSCRITA EN CA";
			            		hDem.put("CAM_DEM_EXI_REG",mensajeError);
			            	}else if (oInfoDem.get("CAM_DEM_EST_DEM")!=null && oInfoDem.get("CAM_DEM_EST_DEM").equals("N")){
			            		myLog.warn("Demanda en estado cancelada");
			            		bRetorno = false;
			            		mensajeError = m_isu.getElemento("ERRORES", "ERDEM0078","");
			            		if (mensajeError==null) mensajeError = "DEM CANCELADA";
			            		hDem.put("CAM_DEM_EXI_REG",mensajeError);
			            	}else if (oInfoDem.get("CAM_DEM_EST_DEM")!=null && oInfoDem.get("CAM_DEM_EST_DEM").equals("T")){
			            		myLog.warn("Demanda en estado trasladada");
			            		bRetorno = false;
			            		mensajeError = m_isu.getElemento("ERRORES", "ERDEM0316","");
			            		if (mensajeError==null) mensajeError = "DEM TRASLADADA";
			            		hDem.put("CAM_DEM_EXI_REG",mensajeError);
			            	}else if (!oInfoDem.esPerceptorPrestaciones()){
			            		myLog.warn("El demandante no es perceptor de prestaciones");
			            		bRetorno = false;
			            		mensajeError = m_isu.getElemento("ERRORES", "ERDEM0380","");
			            		if (mensajeError==null) mensajeError = "DEM NO PERCEPTOR";
			            		hDem.put("CAM_DEM_EXI_REG",mensajeError);
			            	}else{                
			            		myLog.warn("La demanda está inscrita en la CA, no candidata ni cancelada.");
			            		if(myLog.isDebugEnabled()) myLog.debug("DEM consultado" + oInfoDem);
						    }
		            	}else{   
		            		myLog.warn("DEM No existe");
		            		mensajeError = m_isu.getElemento("ERRORES", "ERDEM0077","");
		            		if (mensajeError==null) mensajeError = "DEM NO EXISTE";  
		            		bRetorno = false;
				            hDem.put("CAM_DEM_EXI_REG",mensajeError);
				            
		            	}
		            } else {
		            	// Sin privilegios sobre la demanda
		            	
		            	if (oInfoError != null && oInfoError.contieneError("ERADM0291")) {
		            		mensajeError = m_isu.getElemento("ERRORES", "ERADM0291","");
		            		if (mensajeError==null) mensajeError = "NO TIENE PRIVILEGIOS";
		            		hDem.put("CAM_DEM_EXI_REG",mensajeError);
		            	}
		            	
		            	else if (oInfoError != null && oInfoError.contieneError("ERDEM0367")) {
		            		mensajeError = m_isu.getElemento("ERRORES", "ERDEM0367","");
		            		if (mensajeError==null) mensajeError = "NO TIENE PRIVILEGIOS PARA UN VALOR";
		            		hDem.put("CAM_DEM_EXI_REG",mensajeError);		                	
		                }
		                
		            }
		            
            	}else{
            		// Reached when the PFS entry is missing or has errors. Accessibility is tested
            		// before existence, and a missing entry is marked as not existing. An
            		// accessible, existing PFS with errors gets no message and leaves bRetorno as it was.
            		if (oInfoPfsDatos != null && !oInfoPfsDatos.getAccesible()){
        				bRetorno = false;
    					mensajeError = m_isu.getElemento("ERRORES", "ERPFS0267","");
    					if (mensajeError==null) mensajeError = "PFS NO ACCESIBLE"; 
    					hDem.put("CAM_DEM_EXI_REG",mensajeError);
        			}else if (oInfoPfsDatos == null || !oInfoPfsDatos.getExiste()){
        				bRetorno = false;
    					mensajeError = m_isu.getElemento("ERRORES", "ERPFS0048","");
    					if (mensajeError==null) mensajeError = "PFS NO EXISTE";
    					hDem.put("CAM_DEM_EXI_REG",mensajeError);
            		}
            	}
            	
            	//Auditam
            	//Creamos la arrayList por las Auditorias tambien la introducimos al aInfoDem para luego hacer consulta multiple 
            	ArrayList alInfo = new ArrayList();
    			alInfo.add(oInfoDem);
	            new MantenPfs().auditaConsultasInformesPfsConfidenciales(alInfo, m_isu) ;
	            // Deep copies are stored, so each list element is a snapshot taken after this
	            // entry's message was written.
	            aInfoDem.add(DeepClone.clone(oInfoDem));
	            
	            aInfoDemSal.add(DeepClone.clone(hDem));
	            // Clearing keeps one demand's errors, including the privilege codes, from
	            // affecting the next one; as a result, the infoError published below holds only
	            // errors added after the loop.
	            oInfoError.clear();
            }
            
            
            // The multiple remote query is attempted only when every entry passed; otherwise
            // aInfoDemSal keeps the per-entry maps with their messages.
            if(bRetorno){
            	// With no Tuxedo connection, an informative IRDEM0069 is added and the batch is
            	// routed back to the identification screen.
            	if(!UtilesReglas.conexionTuxedo()){
            		m_iip.getMapaMsgInformativos().addError("IRDEM0069");
            		bRetorno=false;
            	} else {    	            
	            
		            //Consultar Demandas
		            InfoList oInfoLista = ejbFachadaDem.consultarPrestacionesMultipleRemota(aInfoDem, m_isu,"DEM","CONSULTAR_PRESTACIONES");
		            
		            ArrayList aErr = (ArrayList) oInfoLista.getErrores();
		            if(myLog.isDebugEnabled()) myLog.debug("aErr"+aErr);
		
		            TraductorEAI ltradEAI = TraductorEAI.getInstancia();
		            if ((aErr != null) && (!aErr.isEmpty())){
		                // Remote errors are translated into rule-level messages for this module
		                // and process before being added to the shared error map.
		                List listErr = ltradEAI.traduceListaErroresDatosAReglas(aErr,m_iip.getModulo(),m_iip.getProceso(),null,null);
		                oInfoError.addError(listErr);
		                bRetorno = false;
		            }else{
		                if(myLog.isDebugEnabled()) myLog.debug("aInfoDemSal"+ aInfoDemSal);
		                // On success, the returned list replaces the per-entry maps as the output
		                // entirely.
		                aInfoDemSal = (ArrayList) oInfoLista.getLista();
		            } 
	            }
            }
            
            HashMap hDatos = new HashMap();
            
            // Results are written into the same first data map read at the start, so screen values
            // such as listaIdDem stay alongside them.
            hDatos = (HashMap) m_iip.getDatos(0);
            
            if(myLog.isDebugEnabled()) myLog.debug("Datos anteriores a consulta" + hDatos);

            hDatos.put("infoPfs", aInfoPfs);
            if(myLog.isDebugEnabled()) myLog.debug("infoPfs en servidor"+hDatos.get("infoPfs"));

            hDatos.put("infoDem", aInfoDem);
            if(myLog.isDebugEnabled()) myLog.debug("infoDem en servidor"+hDatos.get("infoDem"));

            hDatos.put("aInfoDemSal", aInfoDemSal);
            if(myLog.isDebugEnabled()) myLog.debug("aInfoDemSal en servidor"+hDatos.get("aInfoDemSal"));
            
            hDatos.put("infoError", oInfoError);

            hDatos.put("moduloDest", "DEM");

            // A batch with any failure, remote error or missing connection goes back to the
            // identification screen.
            if(bRetorno){
                hDatos.put("accionDest", "demconsdatoprest");
            }else{
                hDatos.put("accionDest", "demconsdatoprestiden");
            }

            m_iip.addDatos(hDatos);

            if(myLog.isDebugEnabled()) myLog.debug("Datos consultados" + hDatos);
            if(myLog.isDebugEnabled()) myLog.debug("Salida de Consulta de Demandas en Consultar Prestaciones multiples");

        }catch (Exception e) {
            // On any exception, only the error code and identification-screen routing are added;
            // infoPfs, infoDem and aInfoDemSal are not published.
            HashMap hDatos = (HashMap)m_iip.getDatos(0);
            myLog.error("consultaDemandas(). Excepción.\n" +
                        " hDatos:"+ hDatos);
            oInfoError.addError("ERDEM0002");
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "demconsdatoprestiden");
            m_iip.addDatos(hDatos);
            bRetorno = false;
            return bRetorno;
        }
        finally{
            // Runs on every exit path; ejbFachadaDem is still null if the failure came before the
            // facade was obtained.
            if(ejbFachadaPfs != null) ejbFachadaPfs.remove();
            if(ejbFachadaDem != null) ejbFachadaDem.remove();

        }
        return bRetorno;
    }
}

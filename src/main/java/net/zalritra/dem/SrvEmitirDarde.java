/*
 * Builds "Darde" documents for demand records and sends them by e-mail. realizaAccion dispatches
 * on the key of the shared m_iip object to one of five actions. Each action reads its input from
 * m_iip.getDatos(0) and leaves its result in m_iip, clearing the data list first or replacing
 * m_iip outright. The list actions are layered: procesarEnvioDarde calls procesarListaDardeOS,
 * which calls procesarListaDarde, which queries the list and then enriches it. That order matters
 * because each layer reads the keys the one below stored. The single-document path picks a model
 * from the demand's administrative situation, concatenates fields for that model and passes them
 * to Darde.getDarde to get the footprint.
 */
package net.zalritra.dem;

import dori.jasper.engine.JasperPrint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.crypto.Darde;
import local.datos.Entidades;
import local.informes.generador.FactoriaInformes;
import local.informes.generador.GeneradorInformes;
import local.informes.obj.AlmacenInforme;
import local.informes.obj.ExportadorServidor;
import local.seguridad.InterfaceSesionUsuario;
import local.seguridad.SesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FachadaGestorCom;
import net.intermediacion.agenda.filltemplates.templates.MensajeGenerico;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.configuracionBusqueda.FachadaConfiguracionBusqueda;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.gescorreo.engine.EmailSender;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoMensaje;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.obj.InfoTipoComGestor;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.SicasException;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDemDarde;
import net.util.eecc.UtilesPfs;

import org.apache.log4j.Logger;

/**
 * Stateless per call: the constructor only stores the process object, session and context, and
 * realizaAccion runs a single action on them.
 */
public class SrvEmitirDarde implements InterfaceAcciones {
    Logger myLog = Logger.getLogger(this.getClass());
    /**
     * Carries the request key and input data, and is also what every action returns.
     * procesarListaDardeOS and procesarEnvioDarde reassign it to a fresh InfoProceso, so later
     * code must read the field and not a copy taken earlier.
     */
    InterfaceInfoProceso m_iip;
    InterfaceSesionUsuario m_isu;
    SessionContext m_sc;
    
    public SrvEmitirDarde(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc)
    {
        m_iip = iip;
        m_isu = isu;
        m_sc = sc;
    }

    /**
     * Keys are compared in the order shown, and the first match returns. An unknown key returns
     * m_iip untouched, with no error added.
     */
    public InterfaceInfoProceso realizaAccion() {
        // Any exception from an action, including the SicasException from procesarListaDarde, ends
        // here as ERDEM0002. Because some actions reassign m_iip before they fail, the error lands
        // on whichever object m_iip holds at that moment. A null key also throws inside the try
        // and takes this path.
        try 
        {
           	String accion = m_iip.getClave();
        	if (accion.equals("EMITIR_LISTA_DARDE"))
    		{	// Obtención de la lista de demandantes con Darde
        		return procesarListaDarde();
    		}
        	if (accion.equals("EMITIR_DARDE"))
    		{	// Obtención del darde
        		return procesarDarde();
    		}
        	if (accion.equals("CALCULAR_PETJADA_DARDO"))
    		{	// Obtención del nucleo del PDF417
        		return calcularPetjada();
    		}
        	if (accion.equals("ONE_STROKE"))
    		{	// Obtención del darde
        		return procesarListaDardeOS();
    		}
        	if (accion.equals("ENVIAR_MAIL_LLISTA_DARDE"))
    		{	// Envio del darde
        		return procesarEnvioDarde();
    		}
        }
        catch (Exception e)
        {
            myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
    	return m_iip;
    }

    
    /**
     * The query must run before the preparation, because prepararTransferenciaListaDarde reads the
     * lists that consultaListaDarde left in getDatos(0). Any failure is rethrown as a
     * SicasException that carries only the message text.
     */
    private InterfaceInfoProceso procesarListaDarde() throws SicasException{
    	try{
	    	if (myLog.isDebugEnabled()) myLog.debug("Entrada en Procesar Lista Darde");
	    	this.consultaListaDarde();
	    	this.prepararTransferenciaListaDarde();
	    		
	    	return m_iip;
    	}catch(Exception e)
    	{
            myLog.error("procesarListaDarde(). Excepción.");
            throw new SicasException(e.getMessage());
    	}
    }

	/**
	 * Expects getDatos(0) to be a list of identifier maps. It wraps that list under "listaIdDem"
	 * and rebuilds m_iip with the same module, process, action, key and session, so the query
	 * starts with empty message maps.
	 */
	private InterfaceInfoProceso procesarListaDardeOS() throws Exception {
		try {
			Map<String, List<Map<String, String>>> obj = new HashMap<String, List<Map<String, String>>>();
			obj.put("listaIdDem", (List<Map<String, String>>) m_iip.getDatos(0));
			m_iip = new InfoProceso(m_iip.getModulo(), m_iip.getProceso(), m_iip.getAccion(), m_iip.getClave(), m_isu);
			m_iip.addDatos(obj);
			this.procesarListaDarde();
			// Any error, informative or warning message from the list query stops here, before
			// documents are built, and the list data is returned as is.
			if (m_iip.getMapaMsgErrores().size() > 0 || m_iip.getMapaMsgInformativos().size() > 0
					|| m_iip.getMapaMsgAdvertencias().size() > 0) {
				return m_iip;
			}
			HashMap hDatosConsulta = (HashMap) m_iip.getDatos(0);
			HashMap parFunInt = (HashMap) hDatosConsulta.get("parFunInt");

			ArrayList m_aErrores = new ArrayList();
			// generarDatosDARDE fills m_aErrores with result codes. The returned map supplies the
			// PARAMETROS, DATOS and PLANTILLAS lists used below.
			HashMap hDatosRetorno = (HashMap) UtilesDemDarde.generarDatosDARDE(
					(ArrayList) hDatosConsulta.get("listaInfoDem"), (ArrayList) hDatosConsulta.get("listaInfoPfs"),
					(ArrayList) hDatosConsulta.get("listaInfoEntGes"),
					(List<Map<String, String>>) hDatosConsulta.get("listaModelosDarde"),
					(List<Map<String, String>>) hDatosConsulta.get("listaHuellasDarde"), Fecha.getFechaHoy(),
					(String) parFunInt.get("vincNomDemSer"),
					(String) parFunInt.get("vincDifDemSer"), m_isu, m_aErrores);
			// "resultados" is stored even when no report is generated, and procesarEnvioDarde
			// relies on that key.
			hDatosConsulta.put("resultados", m_aErrores);
			// Reports are generated only if no code was produced or at least one entry is
			// IRDEM0021. With an empty list the loop below adds nothing, and listaInformes ends up
			// as an empty list.
			if (m_aErrores.isEmpty() || m_aErrores.contains("IRDEM0021")) {
				InfoProceso ip = new InfoProceso(null);

				// Positional argument list for generaInformes: parameters in slot 0, data rows in
				// slot 1, templates in slot 6, and fixed flags or nulls in the other slots.
				ArrayList objal = new ArrayList();
				objal.add(0, (List<Map<String, String>>) hDatosRetorno.get("PARAMETROS"));
				objal.add(1, (List<Map<String, String>>) hDatosRetorno.get("DATOS"));
				objal.add(2, null);
				objal.add(3, null);
				objal.add(4, new Boolean(false));
				objal.add(5, new Boolean(true));
				objal.add(6, (List<Map<String, String>>) hDatosRetorno.get("PLANTILLAS"));
				objal.add(7, "ÑÑ");
				objal.add(8, new Boolean(false));
				objal.add(9, null);
				objal.add(10, null);

				ip.addDatos(objal);

				GeneradorInformes geninf = FactoriaInformes.getGeneradorInformes();

				InfoProceso resultInforme;
				// The generator is released in the finally block, so it is removed even when
				// generaInformes throws.
				try {
					resultInforme = geninf.generaInformes(ip, (SesionUsuario) m_isu);
				} finally {
					geninf.remove();
				}
				// A null result and a result that carries errors are both reported to the caller
				// as ERADM0291.
				if (resultInforme == null) {
					m_iip.getMapaMsgErrores().addError("ERADM0291");
				} else if (resultInforme.getMapaMsgErrores() != null && !resultInforme.getMapaMsgErrores().isEmpty()) {
					m_iip.getMapaMsgErrores().addError("ERADM0291");
				} else {
					// The reports come from the first list inside the first data element, in
					// generation order. The loop consumes them one by one.
					Iterator<AlmacenInforme> it = ((List<List<AlmacenInforme>>) resultInforme.getDatos().get(0)).get(0).iterator();
					// result gets exactly one entry per m_aErrores entry. Entries other than
					// IRDEM0021 get null, and each IRDEM0021 entry takes the next report and the
					// next DATOS row. For codes [X, IRDEM0021, IRDEM0021], result is [null,
					// report0 with DATOS row 0, report1 with DATOS row 1].
					List<JasperPrint> result = new ArrayList(m_aErrores.size());
					int i = 0;
					for (Object error : m_aErrores) {
						if ("IRDEM0021".equals(error)) {
							Map datos = ((List<Map>) hDatosRetorno.get("DATOS")).get(i);
							JasperPrint jp = it.next().getInforme();
							// The report name gets the document number and letter appended after
							// an underscore. For example, a report named "D" with number "123" and
							// letter "Z" becomes "D_123Z".
							jp.setName(jp.getName() + "_"
									+ datos.get("CAM_PFS_NUM_DOC") + datos.get("CAM_PFS_LET_DOC"));
							result.add(jp);
							i++;
						} else {
							result.add(null);
						}
					}
					// The input list is replaced by the query map, now also holding "resultados"
					// and "listaInformes", which procesarEnvioDarde reads by those keys.
					m_iip.getDatos().clear();
					hDatosConsulta.put("listaInformes", result);
					m_iip.getDatos().add(hDatosConsulta);
				}
			}
		} catch (Exception e) {
			myLog.error("procesarListaDarde(). Excepción.");
			throw e;
		}
		return m_iip;
	}

   
    /**
     * Delegates to a new UtilesServidorDem, which reads the request from m_iip and stores the
     * query results back in it.
     */
    private boolean consultaListaDarde() throws Exception
    {
        UtilesServidorDem utilServDem = new UtilesServidorDem();
        	return utilServDem.consultaListaDarde( m_iip, m_isu);
    }

    /**
     * Sets the destination module and action to "DEM"/"dememitdard". It fills each entity map with
     * its municipality and postal code. It returns false and switches the action to
     * "dememitdardiden" when the entity list is null or empty, or when the person or demand list
     * is null.
     */
    private boolean prepararTransferenciaListaDarde() throws Exception
    {
	    boolean bRetorno = true;
	    Entidades ent = new Entidades();
	    
	    try   
	    {
	        HashMap hDatos = (HashMap)m_iip.getDatos(0);
	        ArrayList aListaInfoPfs = (ArrayList) hDatos.get("listaInfoPfs");
	        ArrayList aListaInfoDem = (ArrayList) hDatos.get("listaInfoDem");
	        ArrayList aListaInfoEntGes= (ArrayList) hDatos.get("listaInfoEntGes");
	        hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "dememitdard");
            if(myLog.isDebugEnabled()) myLog.debug("aListaInfoGest: "+aListaInfoEntGes);
            if(myLog.isDebugEnabled() && aListaInfoEntGes != null) myLog.debug("aListaInfoGest Tamanyo: "+aListaInfoEntGes.size());
 
	        // Needs at least one entity. A null or empty entity list skips enrichment and counts
	        // as a failure.
	        if(aListaInfoEntGes != null && aListaInfoEntGes.size() >= 1)
            {   
				if(myLog.isDebugEnabled()) myLog.debug("aListaInfoGest antes de entrar los campos de Municipio y Correo \n\n\n"+aListaInfoEntGes);
    //Para cada uno de los elementos del arraylist insertar los campos de municipio y cps de la entidad recurrente    
	    for (int i=0;i< aListaInfoEntGes.size();i++)
        {
	    	// Null entries are left as they are. Each non-null entry makes its own
	    	// obtenerDireccionEG lookup, so a repeated entity id is looked up again.
	    	HashMap mapa = (HashMap)aListaInfoEntGes.get(i);
	    	if(mapa!=null)
			{
	    		String idEnt= (String)mapa.get("CAM_SEG_ETG_ID");
		        HashMap iEnt=ent.obtenerDireccionEG(idEnt);
		        String municipio = (String)iEnt.get("CAM_SEG_ETG_MUN_COD");
		        String cPostal =(String)iEnt.get("CAM_SEG_ETG_CPS_COD");
		        mapa.put("CAM_SEG_ETG_MUN_COD", municipio);
		        mapa.put("CAM_SEG_ETG_CPS_COD", cPostal);
		        aListaInfoEntGes.set(i, mapa);
			}		        
        }
				if(myLog.isDebugEnabled()) myLog.debug("aListaInfoGest despues de bucle:    \n\n\n"+aListaInfoEntGes);
				hDatos.put("listaInfoEntGes", aListaInfoEntGes);
				if(myLog.isDebugEnabled()) myLog.debug("hDatos despues de aListaInfoGest  \n\n\n"+hDatos);
            }   
            else { bRetorno = false;}
                
	        // Si error en consulta no hay ninguna persona y public l'error, si succes public resultat
	        if(aListaInfoPfs == null || aListaInfoDem == null) 
	        {
				myLog.warn("Error en consulta de lista de Dardes");
				bRetorno = false;
	        }
	        // Si algun error tambe enviem un IDEn
			if (bRetorno == false) {
				hDatos.put("moduloDest", "DEM");
	            hDatos.put("accionDest", "dememitdardiden");
			}
    
	        if(myLog.isDebugEnabled()) myLog.debug("moduloDest"+hDatos.get("moduloDest"));
	        if(myLog.isDebugEnabled()) myLog.debug("accionDest"+hDatos.get("accionDest"));
	        return bRetorno;
	    }
        catch (Exception e)
        {
	        // On exception, the fallback route is written into the data map before rethrowing, so
	        // the map left in m_iip points to the "dememitdardiden" action.
	        HashMap hDatos = (HashMap)m_iip.getDatos(0);
            myLog.error("prepararTransferenciaListaDarde(). Excepción.\n hDatos:" + hDatos);
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "dememitdardiden");
	        bRetorno=false;
	        throw e;
        }
    }

	// Realizar las llamadas EJBService al EJBSP, al EJBDem y preparar el InforProceso para ejecuciones posteriores
    private InterfaceInfoProceso procesarDarde() throws Exception
    {
        // Order of work: look up the person, query the demand locally, fall back to the remote
        // query when the demand is not local or has state "T", then choose the model and
        // footprint, register the footprint (and a PIN when flagged), and finally replace the
        // input with a single result map.
        EJBFachadaDemanda ejbFachadaDem = null;
        FachadaConfiguracionBusqueda fcb = null;
        UtilesServidorDem utilServDem = new UtilesServidorDem();
        // These three maps belong to m_iip itself, so the checks below write into the messages the
        // caller will see.
        InfoError oInfoError = m_iip.getMapaMsgErrores();
    	InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
    	InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
        try
        {
            if(myLog.isDebugEnabled()) myLog.debug("Entrada en Procesar Darde");
	        
            // recordar datos m_iip para demanda
            HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);

            // Cogemos el InfoDem
            ArrayList aListaIdDem = new ArrayList();
            // The screen's InfoDem is used as the identifier for both the person query and the
            // demand query.
            aListaIdDem.add(0,hDatosPantalla.get("infoDem"));

            //-----CONSULTA LOCAL DE LA DEMANDA--------------
            // Por defecto se consulta en remoto, salvo que la demanda exista en local
            boolean bandera=true;
            // Primera lamada al EJBService con emitirDarde
            ConsultasPfs lConsultasPfs = new ConsultasPfs();
            ArrayList aListaInfoPfs = lConsultasPfs.emitirDarde(m_iip, m_isu, aListaIdDem);
            if(myLog.isDebugEnabled()) myLog.debug("Lista de Personas"+aListaInfoPfs);

            if(myLog.isDebugEnabled()) myLog.debug("Despres de emitirDarde: "+m_iip);

            // Returns before the facade is obtained, so the finally block has nothing to release
            // on this path.
            if(!(m_iip.getMapaMsgErrores().isEmpty()))  return m_iip;      
            ejbFachadaDem=FactoriaDemanda.getFachadaDemanda();


            // consulta en local
            ArrayList aListaInfoDem = ejbFachadaDem.consultarDardes(aListaIdDem, m_isu, m_iip.getModulo(), m_iip.getProceso());
            if(myLog.isDebugEnabled()) myLog.debug("Lista de Demandas"+aListaInfoDem);
             
            InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
            InfoEntidad oInfoEntidad = null;
        
            // Slot 0 of the local result is the demand for this request. getExiste tells whether
            // it was found locally.
            InfoDem iDemanda = (InfoDem) aListaInfoDem.get(0);
            // si existe esta a nuestra base de datos
            if(iDemanda.getExiste()){
            	bandera=false;
                if(myLog.isDebugEnabled()) myLog.debug("La demanda existe en local");
                if(myLog.isDebugEnabled()) myLog.debug("Valor de Bandera:   "+bandera);	
                // si es un demandante trasladado desde otro SEF
                if((((String) iDemanda.get("CAM_DEM_EST_DEM"))).equalsIgnoreCase("T") ){
                	bandera=true;
                	if(myLog.isDebugEnabled()) myLog.debug("LA DEMANDA ESTA TRASLADADA \n\n");
                	if(myLog.isDebugEnabled()) myLog.debug("Valor bandera:   "+bandera);
                }  
                // comprobación de donde esta la demanda (esta en otro SEF)
                utilServDem.comprobacionesErrores((InfoDem)aListaInfoDem.get(0), oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
                // Si NO hay errores en la comprobación (que no este en otro SEF) conseguimos la entidad de la lista de DEM (de la DEM no del demandante)
                if((oInfoError == null) || (oInfoError.isEmpty())){
                	Entidades entidad=new Entidades();
                	oInfoEntidad = entidad.getInfoEntidad((String)oInfoDemPantalla.get("CAM_DEM_ID_ENT_GES_IA"));
                }
            }    
            // Si no esta en la BBDD local o la demanda esta en otro SEF (bandera true) --> llamada de servicio remoto
            if(bandera){
                if(myLog.isDebugEnabled()) myLog.debug("La demanda no existe en local. REMOTO!");
                // If the remote connection is disabled, the local results are kept. oInfoEntidad
                // then stays null for a demand that does not exist locally.
                if(UtilesReglas.conexionTuxedo()) { //Si esta habilitado tuxedo probamos con llamadas remotas
                	// borrar posibles errores anteriores
	    			if(oInfoError != null) oInfoError.clear();
	    			oInfoDemPantalla = ejbFachadaDem.consultarRemoto((String)oInfoDemPantalla.get("CAM_PFS_TIP_DOC"), (String)oInfoDemPantalla.get("CAM_PFS_NUM_DOC"), (String)
	    					oInfoDemPantalla.get("CAM_PFS_LET_DOC"), m_isu, "DEM", "EMITIR_DARDE");
	    			utilServDem.comprobacionesErrores(oInfoDemPantalla, oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
                	// Conseguimos la entidad en la DEM que realiza la consulta
                	Entidades entidad=new Entidades();
                	// On the remote path, the entity comes from the session's managing entity
                	// instead of the demand's.
                	oInfoEntidad = entidad.getInfoEntidad((String)m_isu.getIdEntidadGestora());
                	// The remote result replaces slot 0, so the model, PIN and output below use
                	// the remote data.
                	aListaInfoDem.set(0, oInfoDemPantalla);
                }
            }

            // analizar los datos de la demanda, la situación administrativa actual, para determinar el modelo de darde que generaremos posteriormente
            String modeloDarde =null;
            String huellaDarde =null;
            // Model and footprint are computed only with no errors and an existing demand.
            // Otherwise both stay null and nothing is registered.
            if(oInfoError == null || oInfoError.isEmpty()){	
            	if(((InfoDem)aListaInfoDem.get(0)).getExiste()){
            		// Obtenemos el Modelo de Darde y la huella, si hay información que lo permita
            		modeloDarde = this.obtenerModeloDarde((InfoDem)aListaInfoDem.get(0));	
            		if(modeloDarde != null) huellaDarde = this.calcularHuellaDarde((InfoPfs)aListaInfoPfs.get(0),(InfoDem)  aListaInfoDem.get(0), modeloDarde );	
            	}
            }
            		
			// Guardamos datos en Datos por demanda
			InfoPfs mInfoPfs = (InfoPfs) aListaInfoPfs.get(0);
			// A PIN is generated only when a footprint was obtained and the identifier is flagged
			// isEsAmbPIN. It is stored on the screen demand, persisted by document type, number
			// and letter, and copied onto the demand returned to the caller.
			if (huellaDarde != null) {
				if (aListaIdDem != null && ((InfoDem) aListaIdDem.get(0)).isEsAmbPIN()) {
					String szPIN = UtilesServidorDem.generarPIN();
					oInfoDemPantalla.put("CAM_CCAA_DEM_PIN", szPIN);
					Map idDem = new HashMap();
					idDem.put("per_tip_doc", mInfoPfs.get("CAM_PFS_TIP_DOC"));
					idDem.put("per_num_doc", mInfoPfs.get("CAM_PFS_NUM_DOC"));
					idDem.put("per_let_doc", mInfoPfs.get("CAM_PFS_LET_DOC"));
					ejbFachadaDem.actualitzacioPin(m_isu, idDem, szPIN);
					((InfoDem) aListaInfoDem.get(0)).put("CAM_CCAA_DEM_PIN", szPIN);
				}
				ejbFachadaDem.registroHuellaDarde(m_isu, (String) mInfoPfs.get("CAM_PFS_TIP_DOC"),
						(String) mInfoPfs.get("CAM_PFS_NUM_DOC"), (String) mInfoPfs.get("CAM_PFS_LET_DOC"),
						huellaDarde);
			}
			
			// ERADM0291 takes precedence over ERDEM0367. Only one of them is copied into the
			// demand's own error list, so it travels inside the returned infoDem.
			if(oInfoError != null && oInfoError.contieneError("ERADM0291")){
				((InfoDem)aListaInfoDem.get(0)).getErrores().add("ERADM0291");
			}else if(oInfoError != null && oInfoError.contieneError("ERDEM0367")){
				((InfoDem)aListaInfoDem.get(0)).getErrores().add("ERDEM0367");
			}

			HashMap parFunInt = null;
			// parFunInt is created only after both parameters are read. If either lookup throws,
			// the failure is only logged and "parFunInt" is stored as null.
			try {
				fcb = new FachadaConfiguracionBusqueda();
				String vincNomDemSer = fcb.obtenerValorParmEmp("VINCDEMSER");
				String vincDifDemSer = fcb.obtenerValorParmEmp("VIDFDEMSER");
				parFunInt = new HashMap();
				parFunInt.put("vincNomDemSer", vincNomDemSer);
				parFunInt.put("vincDifDemSer", vincDifDemSer);
			} catch (Exception e) {
				myLog.error("procesarDarde(). Excepción(1).\n parFunInt:" + parFunInt);
			}

			// From here on, getDatos() holds a single map with infoDem, infoPfs, infoEntidad,
			// modeloDarde, huellaDarde, parFunInt and, when its lookup succeeds, mapaEntidades.
			m_iip.getDatos().clear();
			HashMap hDatos = new HashMap();
			hDatos.put("infoDem", aListaInfoDem.get(0));

			InfoPfs auxInfoPfs = (InfoPfs) aListaInfoPfs.get(0);
			// The two calls differ only in the boolean flag. Their results are stored on the
			// person under CAM_PFS_PRO_RES and CAM_PFS_PRO_NOT.
			String auxProvResi = UtilesPfs.extractProvinciaFromMunicipi(auxInfoPfs, true);
			String auxProvNotif = UtilesPfs.extractProvinciaFromMunicipi(auxInfoPfs, false);
			auxInfoPfs.put("CAM_PFS_PRO_RES", auxProvResi);
			auxInfoPfs.put("CAM_PFS_PRO_NOT", auxProvNotif);
			hDatos.put("infoPfs", auxInfoPfs);

			hDatos.put("infoEntidad", oInfoEntidad);
			hDatos.put("modeloDarde", modeloDarde);
			hDatos.put("huellaDarde", huellaDarde);
			hDatos.put("parFunInt", parFunInt);

			// Any exception in this lookup, including one caused by a null oInfoEntidad, is only
			// logged, and "mapaEntidades" is then not set.
			try {
				Entidades ent = new Entidades();
				// The municipality and postal code are put on the object returned by
				// DeepClone.clone, not on oInfoEntidad itself.
				HashMap mapa = (HashMap) DeepClone.clone(oInfoEntidad);
				String idEnt = (String) mapa.get("CAM_SEG_ETG_ID");
				HashMap iEnt = ent.obtenerDireccionEG(idEnt);
				String municipio = (String) iEnt.get("CAM_SEG_ETG_MUN_COD");
				String cPostal = (String) iEnt.get("CAM_SEG_ETG_CPS_COD");
				mapa.put("CAM_SEG_ETG_MUN_COD", municipio);
				mapa.put("CAM_SEG_ETG_CPS_COD", cPostal);
				hDatos.put("mapaEntidades", mapa);
			} catch (Exception e) {
				myLog.error("Error en la busqueda de CP y Municipio");
			}

			if (myLog.isDebugEnabled())
				myLog.debug("Datos consultados" + hDatos);
			m_iip.addDatos(hDatos);
            
        }
        catch (Exception e)
        {
            // Exceptions are logged and reported as ERDEM0002, not rethrown, so the caller gets
            // m_iip in whatever state it reached.
            myLog.error("procesarDarde(). Excepción(2).\n m_iip.getDatos(0):" + m_iip.getDatos(0), e);
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        finally
        {   //Eliminem el objecte remot i alliberem l'Stateless Session Bean
            // Runs on every path once the facade was obtained, including after an exception.
            if(ejbFachadaDem != null) ejbFachadaDem.remove();
        }

    	return m_iip;
    }
    /**
     * The rules run in sequence, and a later match overwrites an earlier one. For example,
     * situation A with no real renewal date, cause 703 and a planned date first matches rule 1 and
     * is then overwritten by rule 2 with dardeRenovacion. Situation S always ends as
     * dardeSuspension. A state that matches no rule returns null, such as A with a real renewal
     * after the start date and no planned date.
     */
    private String obtenerModeloDarde (InfoDem oInfoDem){
        String modeloDarde = null;
        // An exception before any rule matches returns null. One thrown after a rule matched
        // returns the model set so far. For example, a null cause throws in rule 2 after rule 1
        // has already set dardeInscripcion.
        try{
        	String codSitAdm = ((String)oInfoDem.get("CAM_DEM_COD_SIT_ACT"));
            String causaSitAdm = ((String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT"));
            Fecha oFechaInicioSitAdm = new Fecha(((String)oInfoDem.get("CAM_DEM_FEC_INI_SAD")));
            ArrayList aFechasProxRen = (ArrayList)oInfoDem.getProximaRenovacion();
            if(myLog.isDebugEnabled()) myLog.debug("Fechas de proxima renovacion"+aFechasProxRen);
            Fecha oFechaPrevistaRenovacion = null;
            // Only the first entry of the list is used as the planned renewal date. An empty list
            // leaves it null, which blocks rules 2 and 5.
            if(aFechasProxRen.size() > 0){
                HashMap ultimaRenovacion = (HashMap)aFechasProxRen.get(0);
            	oFechaPrevistaRenovacion = new Fecha(((String)ultimaRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC")));
            	if(myLog.isDebugEnabled()) myLog.debug("Fecha de proxima renovacion"+oFechaPrevistaRenovacion);
            }
            Fecha oFechaRealRenovacion = null;
            if(oInfoDem.get("CAM_DEM_FEC_REA_REN")!=null){
            	oFechaRealRenovacion = new Fecha(((String)oInfoDem.get("CAM_DEM_FEC_REA_REN")));
            	if(myLog.isDebugEnabled()) myLog.debug("Fecha de real renovacion"+oFechaRealRenovacion);
            }

            // 1. Situación actual Inscrito (A) y no existe fecha de renovación anterior,
            //    o la situación no es por traslado y es posterior a la última renovación real
            if(codSitAdm.equalsIgnoreCase("A")){
            	if(oFechaRealRenovacion == null //(no existe fecha
            			|| // o
            			( //  no esta inscrito por traslado (causa distinta de 703)
            				! causaSitAdm.equalsIgnoreCase("703")
            				&& // y
            				( //  Ha tenido alguna renovación
            					oInfoDem.get("CAM_DEM_FEC_REA_REN")!=null // existe la fecha real de renovación
            					&& // y
            					oFechaInicioSitAdm.comparaFechas( oFechaRealRenovacion, false) >= 0     // inicio de la situación no anterior a la renovación real
            				)
            			)
            		) modeloDarde = "demanda/dardeInscripcion"; 
            }
            // 2. Situación actual inscrito (A), con fecha prevista de renovación y no beneficiario del subsidio agrario
            boolean bEsBeneficiarioSubsidioAgrario = UtilesInfo.contieneValor(oInfoDem, "06", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP");
            if(codSitAdm.equalsIgnoreCase("A")
            		&&
        			! bEsBeneficiarioSubsidioAgrario
            		&&
            		oFechaPrevistaRenovacion != null // Hay fecha prevista de renovación
            		&&
            		(
            			( oInfoDem.get("CAM_DEM_FEC_REA_REN")!=null // (si se ha indicado la fecha real
            						&&
            					oFechaInicioSitAdm.comparaFechas(oFechaRealRenovacion, false) < 0  // y la situación es anterior a la renovación real)
            			)
            			||
            			// o la causa de la situación administrativa es traslado
	            		causaSitAdm.equalsIgnoreCase("703")
            	))
                modeloDarde = "demanda/dardeRenovacion";
            // 5. Como el 2, pero para beneficiarios del subsidio agrario (AGR_DEM_COL_ESP)
            if(codSitAdm.equalsIgnoreCase("A")
	            	&& 
	            	bEsBeneficiarioSubsidioAgrario
    	            	&&
                	oFechaPrevistaRenovacion != null // Hay fecha prevista de renovación
                	&&
                	(
	                		( oInfoDem.get("CAM_DEM_FEC_REA_REN")!=null // (si se ha indicado la fecha real
					    			&&
					    			oFechaInicioSitAdm.comparaFechas(oFechaRealRenovacion, false) < 0  // y la situación es anterior a la renovación real)
					    	)
	                		||
	                		// o la causa de la situación administrativa es traslado
		            		causaSitAdm.equalsIgnoreCase("703")
                	)
                )
                modeloDarde = "demanda/dardeRenovacionReass"; // Modelo específico para el subsidio agrario
            // 3. Situación actual es suspendido (S)
            if(codSitAdm.equalsIgnoreCase("S"))
                modeloDarde = "demanda/dardeSuspension";
            
            if(myLog.isDebugEnabled()) myLog.debug("Modelo de DARDE: "+modeloDarde);
        }catch(Exception e){
        	myLog.error("obtenerModeloDarde(InfoDem oInfoDem). Excepción.\n oInfoDem:" + oInfoDem);
        }
        return modeloDarde;
    }

    /**
     * Builds a single string from the person's document type, number and letter followed by
     * model-specific demand fields, and returns the getDarde result. A null model returns null.
     * Any exception is logged and yields null, so procesarDarde then registers no footprint and
     * generates no PIN.
     */
    private String calcularHuellaDarde (InfoPfs oInfoPfs, InfoDem oInfoDem, String modeloDarde){
        String datosEntrada = null;
        String huellaDarde = null;
        
        try{
        	if(modeloDarde == null){
        		return null;
        	}
        	else if(modeloDarde.equalsIgnoreCase("demanda/dardeInscripcion")){

        		// The inscription and suspension branches store the time of the inscription date
        		// in the caller's InfoDem under CAM_DEM_HOR_INS, so that value also reaches the
        		// returned infoDem.
        		Fecha oFechaInscripcion= new Fecha(((String)oInfoDem.get("CAM_DEM_FEC_INS")));
        		oInfoDem.put("CAM_DEM_HOR_INS", oFechaInscripcion.getSoloHora());
        		// With no planned renewal, Java string concatenation inserts the text "null" at
        		// this position of the input.
        		String fechaPrevistaProximaRenovacion = null;
        		if(oInfoDem.getProximaRenovacion().size() > 0){
        			fechaPrevistaProximaRenovacion = (String)((HashMap)oInfoDem.getProximaRenovacion().get(0)).get("CAM_DEM_FEC_PRO_REN_SIC");
        		}
        		datosEntrada = ((String)oInfoPfs.get("CAM_PFS_TIP_DOC")+
        				((String)oInfoPfs.get("CAM_PFS_NUM_DOC")+
        						((String)oInfoPfs.get("CAM_PFS_LET_DOC")+
        								((String)oInfoDem.get("CAM_DEM_UAG_INS")+
        										((String)oInfoDem.get("CAM_DEM_FEC_INS")+
        												(((String)oInfoDem.get("CAM_DEM_HOR_INS"))+
        														(fechaPrevistaProximaRenovacion+
        																(((String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT"))))))))));
        		
        	}
        	else if(modeloDarde.equalsIgnoreCase("demanda/dardeRenovacion")
        			|| modeloDarde.equalsIgnoreCase("demanda/dardeRenovacionReass")){
        		String fechaPrevistaProximaRenovacion = null;
        		if(oInfoDem.getProximaRenovacion().size() > 0){
        			fechaPrevistaProximaRenovacion = (String)((HashMap)oInfoDem.getProximaRenovacion().get(0)).get("CAM_DEM_FEC_PRO_REN_SIC");
        		}
        		// Renewal input, shared by the normal and the agrarian models: renewal unit, real
        		// renewal date, CAM_DEM_HOR_DAR, planned renewal date and CAM_DEM_ACC_REN.
        		datosEntrada = ((String)oInfoPfs.get("CAM_PFS_TIP_DOC")+
        				((String)oInfoPfs.get("CAM_PFS_NUM_DOC")+
        						((String)oInfoPfs.get("CAM_PFS_LET_DOC")+
        								((String)oInfoDem.get("CAM_DEM_UAG_REN")+
        										((String)oInfoDem.get("CAM_DEM_FEC_REA_REN")+
        												(((String)oInfoDem.get("CAM_DEM_HOR_DAR"))+
        														(fechaPrevistaProximaRenovacion+
        																(((String)oInfoDem.get("CAM_DEM_ACC_REN"))))))))));
        	}
        	else if(modeloDarde.equalsIgnoreCase("demanda/dardeSuspension")){

        		Fecha oFechaInscripcion= new Fecha(((String)oInfoDem.get("CAM_DEM_FEC_INS")));
        		oInfoDem.put("CAM_DEM_HOR_INS", oFechaInscripcion.getSoloHora());
        		// The suspension start and end dates are set to 00:00 before formatting, so the
        		// time part of both is fixed.
        		Fecha dataInici=new Fecha(((String)oInfoDem.get("CAM_DEM_FEC_INI_SAD")));
        		dataInici.ponerHoraMinuto(0,0);
        		Fecha dataFi=new Fecha(((String)oInfoDem.get("CAM_DEM_FEC_FIN_SUS")));
        		dataFi.ponerHoraMinuto(0,0);
        		
        		datosEntrada = ((String)oInfoPfs.get("CAM_PFS_TIP_DOC")+
        				((String)oInfoPfs.get("CAM_PFS_NUM_DOC")+
        						((String)oInfoPfs.get("CAM_PFS_LET_DOC")+
        								((String)oInfoDem.get("CAM_DEM_UAG_CAP_SIT")+
        										dataInici.fechaAString()+ 
        										(((String)oInfoDem.get("CAM_DEM_HOR_INS"))+
        												dataFi.fechaAString()+ 
        												((String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT")))))));
        		
        	}
        	if(myLog.isDebugEnabled()) myLog.debug("Darde datos entrada: "+datosEntrada);
            // Calculamos el Darde con esos datos
            Darde oAlgoritmoHuella = new Darde();
            if(myLog.isDebugEnabled()) myLog.debug("Darde inicializado");
            huellaDarde = oAlgoritmoHuella.getDarde(datosEntrada);
            if(myLog.isDebugEnabled()) myLog.debug("Darde huella: "+huellaDarde);
        }catch(Exception e){
        	myLog.error("calcularHuellaDarde(InfoPfs oInfoPfs, InfoDem oInfoDem, String modeloDarde). Excepción.\n oInfoPfs:" + oInfoPfs + "\n oInfoDem:" + oInfoDem+ "\n modeloDarde:" + modeloDarde);
        }
        return huellaDarde;
    }
    // Calcula la petjada del PDF417 del dardo a partir de los datos recibidos
    private InterfaceInfoProceso calcularPetjada() {
    	
    	// Unlike calcularHuellaDarde, this takes ready-made strings from the request map and
    	// builds the "Fecha_Hora" values itself by appending the time.
    	HashMap hDades = (HashMap)m_iip.getDatos(0);
        
        InfoPfs infoPfs = (InfoPfs)hDades.get("infoPfs");
        InfoDem infoDem = (InfoDem)hDades.get("infoDem");
        String tipusDardo = (String)hDades.get("CAM_DEM_TIP_DARDO");
        
        // 1 = Inscripción
        // 2 = Renovación
        // 3 = Suspensión
    	String dadesEntrada = "";

    	// A null type throws here, and realizaAccion turns it into ERDEM0002. A value other than
    	// "1", "2" or "3" leaves the input as the empty string.
    	if (tipusDardo.equals("1")){
            //--------Inscripción----------
            //    Tipo de Documento 
            // + Número de Documento 
            // + Letra del Documento 
            // + Unidad (UAGEM) donde se produce la inscripción
            // + Fecha Inscripción (Fecha_Hora)
            // + Hora de inscripción
            // + Fecha prevista próxima renovación (Fecha_Hora)
            // + Causa de la situación
    		
    		String dataInsc = (String)infoDem.get("CAM_DEM_FEC_INS") + " " + (String)infoDem.get("CAM_DEM_HOR_INS");
    		// The planned renewal always gets the time "00:00", so only the date part varies.
    		String dataReno = (String)infoDem.get("CAM_DEM_FEC_PRE_REN") + " 00:00";
    		
    		dadesEntrada = (String)infoPfs.get("CAM_PFS_TIP_DOC") +
    					   (String)infoPfs.get("CAM_PFS_NUM_DOC") +
    					   (String)infoPfs.get("CAM_PFS_LET_DOC") +
    					   (String)infoDem.get("CAM_DEM_UAG_INS") +
    					   dataInsc +
    					   (String)infoDem.get("CAM_DEM_HOR_INS") +
    					   dataReno +
    					   (String)infoDem.get("CAM_DEM_CAU_SIT_ACT");
    		    		
    	} else if (tipusDardo.equals("2")){
    		//--------Renovación-----------
    		//    Tipo de Documento 
    		// + Número de Documento 
    		// + Letra del Documento 
    		// + Unidad (UAGEM) donde se ha realizado la renovación
    		// + Fecha Renovación (Fecha_Hora)
    		// + Hora del dardo sin separador
    		// + Fecha prevista próxima renovación (Fecha_Hora)
    		// + Acción realizada durante la renovación
    				
    		String horaDardo = (String)infoDem.get("CAM_DEM_HOR_DAR");
    		// dataReal is built before the colon is removed, so it keeps "HH:MM", while the
    		// separate hour field loses the separator. For "09:30", dataReal ends in " 09:30" and
    		// horaDardo becomes "0930". The cut assumes the hour has at least three characters.
    		String dataReal = (String)infoDem.get("CAM_DEM_FEC_REA_REN") + " " + horaDardo;
    		String dataReno = (String)infoDem.get("CAM_DEM_FEC_PRE_REN") + " 00:00";
    		horaDardo = horaDardo.substring(0, 2) + horaDardo.substring(3);
    		
    		dadesEntrada = (String)infoPfs.get("CAM_PFS_TIP_DOC") +
    					   (String)infoPfs.get("CAM_PFS_NUM_DOC") +
    					   (String)infoPfs.get("CAM_PFS_LET_DOC") +
    					   (String)infoDem.get("CAM_DEM_UAG_REN") +
    					   dataReal + 
    					   horaDardo +
    					   dataReno +
    					   (String)infoDem.get("CAM_DEM_ACC_REN");
    		
    	}
    	
        if (tipusDardo.equals("3")){
		//--------Suspensión-----------
		//    Tipo de Documento 
		// + Número de Documento 
		// + Letra del Documento 
		// + Unidad (UAGEM) de captación de la situación
		// + Fecha Inicio suspensión (Fecha_Hora)
		// + Hora de inscripción
		// + Fecha Fin suspensión (Fecha_Hora)
		// + Causa de la suspensión
        	
        	String dataIni = (String)infoDem.get("CAM_DEM_FEC_INI_SAD") + " 00:00";
        	// Both suspension dates get "00:00", matching the midnight time set in
        	// calcularHuellaDarde.
        	String dataFi = (String)infoDem.get("CAM_DEM_FEC_FIN_SUS") + " 00:00";
        	
        	dadesEntrada = (String)infoPfs.get("CAM_PFS_TIP_DOC") +
    					   (String)infoPfs.get("CAM_PFS_NUM_DOC") +
    					   (String)infoPfs.get("CAM_PFS_LET_DOC") +
    					   (String)infoDem.get("CAM_DEM_UAG_CAP_SIT") +
    					   dataIni +
    					   (String)infoDem.get("CAM_DEM_HOR_INS") +
    					   dataFi +
    					   (String)infoDem.get("CAM_DEM_CAU_SIT_ACT");
        }
	
        Darde algoritmePetjada = new Darde();
    	String petjada = algoritmePetjada.getDarde(dadesEntrada);
    	
    	// The input map is discarded. The only output is a new map holding the footprint under
    	// CAM_DEM_PETJADA_DARDO.
    	m_iip.getDatos().clear();
    	
    	
    	hDades = new HashMap();
    	hDades.put("CAM_DEM_PETJADA_DARDO", petjada);
    	m_iip.addDatos(hDades);
    	
    	return m_iip;
    }
    /**
	 * Envío de los dardos
	 *
	 */
	private InterfaceInfoProceso procesarEnvioDarde() throws Exception {
		// Expects getDatos(0) to be a map whose "listaIdDem" entry is the identifier list. m_iip
		// is rebuilt with only that list, which procesarListaDardeOS then wraps again.
		Map datos = (Map) m_iip.getDatos(0);
		m_iip = new InfoProceso(m_iip.getModulo(), m_iip.getProceso(), m_iip.getAccion(), m_iip.getClave(), m_iip.getInterfaceTV());
		m_iip.addDatos(datos.get("listaIdDem"));
		m_iip = procesarListaDardeOS();
		// A message of any kind from the generation step ends the sending, and nothing is mailed.
		if (m_iip.getMapaMsgErrores().size() > 0 || m_iip.getMapaMsgInformativos().size() > 0
				|| m_iip.getMapaMsgAdvertencias().size() > 0) {
			return m_iip;
		}
		HashMap dades = (HashMap) m_iip.getDatos(0);
		List dardos = (List) dades.get("listaInformes");
		List lPfs = (List) dades.get("listaInfoPfs");
		List resultados = (List) dades.get("resultados");
		// EN caso de que no se hayan generado los Informes
		if (dardos == null) {
			dardos = new ArrayList(Collections.nCopies(lPfs.size(), null));
		}
		EmailSender es = new EmailSender();
		InfoMensaje im  = null;
		// Walks resultados by index and uses the same index in lPfs and dardos, so the three lists
		// are expected to be aligned. Changes to resultados land in the list stored in the
		// returned data map.
		for (int i = 0; i < resultados.size(); i++) {
			Map pfs = (Map) lPfs.get(i);			
			String ignorarMailNoValidado = (String) m_isu.getValor("DMD_IND_IGN_COR_VAL");
			// ERPFS0271 replaces the result when there is no e-mail address. It also does so when
			// the session flag is "N" and the address has no validation date. Any other flag value
			// checks only that an address is present.
			if (pfs.get("CAM_PFS_COR_ELE") == null || ("N".equals(ignorarMailNoValidado)
                    && pfs.get("CAM_PFS_DAT_VAL_COR_ELE") == null)) {
				resultados.set(i, "ERPFS0271");
				continue;
			}
			// Entries without a report are skipped and keep their original result code.
			if (dardos.get(i) == null) {
				continue;
			}
			byte[] pdf = ExportadorServidor.exporta((JasperPrint) dardos.get(i), "pdf");
			InfoTipoComGestor tipoCom = new InfoTipoComGestor();

			String idiCom = (String) pfs.get("CAM_PFS_IDI_COM");
			// Si el idioma es nulo le ponemos el del sistema.
			if (idiCom == null) {
				// A person with no communication language falls back to the value of the system
				// property sicas.idioma.codigoOmision.
				idiCom = System.getProperty("sicas.idioma.codigoOmision");
			}	
			if ("14".equals(idiCom)) {
				tipoCom.setIdMedioComunicacion("365"); // Envío por e-mail (idioma 14)
			} else{
				tipoCom.setIdMedioComunicacion("364"); // Envío por e-mail
			}
    
			Map filtro = new HashMap();
			// The filter value carries the comparison operator and the quoted medium id. The first
			// matching type row is then merged into tipoCom.
			filtro.put("GCC_ID", " ='" + tipoCom.getIdMedioComunicacion() + "'");
			GestorComunicaciones gescom = new GestorComunicaciones();
			List lista = gescom.getTipoComunicaciones(filtro, 0, 0, m_isu);
			tipoCom.putAll((Map) lista.get(0));
			// The message template is the one named by CAM_MPM_SMP_ID in that row, and the person
			// map is passed as both data arguments.
			MensajeGenerico mpred = new MensajeGenerico((String) tipoCom.get("CAM_MPM_SMP_ID"),
					m_isu);
			im = mpred.crearInfoMensajes(tipoCom, pfs, pfs, null);

			// El dardo se exporta a PDF y se adjunta como array de bytes

			String pathUsuario = m_isu.getPath();
			m_isu.getCodigoEntidadGestora();

			// Every recipient's attachment uses the same fixed file name, placed under the session
			// user's path.
			String nombreFichero = "Dardo.pdf";

			String pathFichero = pathUsuario + "/" + nombreFichero;

			// Registrar adjuntos en la agenda del usuario
			Map mFichAdjDarde = new HashMap();
			mFichAdjDarde.put("ADJUNTO", nombreFichero);
			mFichAdjDarde.put("PATH", pathFichero);

			mFichAdjDarde.put("CAM_AGE_FIC_NOM", nombreFichero);
			mFichAdjDarde.put("FICHERO", pdf);
			List lstFichAdjDarde = new ArrayList();
			lstFichAdjDarde.add(mFichAdjDarde);
			im.setFicherosAdjuntos(lstFichAdjDarde);

			// The send is recorded in the communications agenda only when enviarMail returns true.
			// A failed send leaves the person's result code unchanged.
			if (es.enviarMail(im, m_isu)) {
				FachadaGestorCom gestorcom = new FachadaGestorCom(m_isu);
				gestorcom.notificarEnvio(gescom, pfs, tipoCom.getSubsistemaComunicacion(), tipoCom
						.getIdMedioComunicacion(), im, null, "S");
			}
		}
		// Returns the m_iip produced by procesarListaDardeOS, whose "resultados" list now includes
		// any ERPFS0271 replacements.
		return m_iip;
	}
}

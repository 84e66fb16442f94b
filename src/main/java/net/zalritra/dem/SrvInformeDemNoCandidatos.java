package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceAmbitoGeografico;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.zalritra.util.eecc.MantenPfs;

import org.apache.log4j.Logger;

/**
 * Clase que contiene los métodos necesarios para obtener la información
 * oportuna y montar el objeto de resultados, incluyendo los errores
 * que hayan podido producirse
 * 
 */
public class SrvInformeDemNoCandidatos implements InterfaceAcciones{
	
	/**
	 * Objeto para traza de ficheros log 4j
	 */
	Logger myLog = Logger.getLogger(this.getClass());
	
	
	/**
	 * Objeto InfoProceso implementado por el correspondiente objeto de negocio
	 */
	InterfaceInfoProceso m_iip = null;
	
	/**
	 * Objeto InterfaceSesionUsuario con la sesión del usuario
	 */
	InterfaceSesionUsuario m_isu=null;
	
	
	/**
	 * Objeto SessionContext
	 */
	SessionContext m_sc;
	

	/**
	 * Constructor
	 */
	public SrvInformeDemNoCandidatos(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc){
		m_iip = iip;
		m_isu = isu;
		m_sc = sc;
		
	}
	
	
	/**
	 * Este método realiza la acción que corresponda en base al valor almacenado 
	 * en la variable clave del objeto InfoProceso (m_iip).
	 * 
	 * Si todo ocurre correctamente, nos devuelve este objeto con los resultados
	 * 
	 * @return Si no ha habido incidencias, la información obtenida
	 */
	public InterfaceInfoProceso realizaAccion(){
	
		try{
		
			// A null key throws and is reported as ERDEM0002. An unrecognised key returns m_iip
			// unchanged.
			String accion = m_iip.getClave();
			//------------------------------------------------------------------------
			if(accion.equals("INFORME_DEMANDANTES_NO_CANDIDATOS"))
				return procesarInformeDemandantesNoCand();
			//------------------------------------------------------------------------
			else if(accion.equals("CONSULTA_ENTIDAD"))
				return procesarConsultaEGVinculadas();
			//------------------------------------------------------------------------
		}
		catch(Exception e){
			// m_iip must be non-null here too, since the key is read again while logging.
			myLog.error(e +	"realizaAccion(). Excepción." + 
				"\n m_iip.getClave():" + m_iip.getClave());	
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		
		return m_iip;
		
	}
	
	
	/**
	 * Método que realiza las acciones necesariar para Procesar el informe de los demandantes no candidatos de demandas.
	 * 
	 */
	private InterfaceInfoProceso procesarInformeDemandantesNoCand(){
		
		// The order is required: the transfer step reads the response map that the query stores in
		// datos. Both boolean results are ignored. If the query failed, datos still hold the
		// request map with no listaInfoDem, so ERDEM0310 is added on top of ERDEM0002.
		try {
			consultaDemandantesNoCand();
			prepararTransferenciaDemandantesNoCand();
				
		} catch (Exception e) {
			myLog.error(e+"procesarInformeDemandantesNoCand(). Excepción.");
			// Insertar mensaje de error
			m_iip.getMapaMsgErrores().addError("ERDEM0002");			
		}
		
		return m_iip;
	}
	
	/**
	 * Método que realiza las acciones necesariar para consultar los demandantes no candidatos de demandas.
	 *
	 */
	private boolean consultaDemandantesNoCand()
	throws Exception{
		
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: consultaDemandantesNoCand");
		
		
		boolean retorno = true;
		
		InterfaceTV oTV = m_iip.getInterfaceTV();
		
		EJBFachadaDemanda fachadaDem = null;
		EJBFachadaPersonaFisica fachadaPfs = null;
		
		fachadaDem = FactoriaDemanda.getFachadaDemanda();
		fachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
	
		try{								
			if (myLog.isDebugEnabled()) myLog.debug("m_iip antes de consulta" +m_iip);
			
			HashMap m = ((HashMap)m_iip.getDatos(0));			
			HashMap mFiltro = ((HashMap) m.get("filtro"));
			
			String modulo = "DEM";
			if (myLog.isDebugEnabled()) myLog.debug("modulo:"+modulo);
			
			String proceso = "INFORME_NO_CANDIDATOS";
			if (myLog.isDebugEnabled()) myLog.debug("proceso:"+proceso);
			
			String accion = "deminfodemnocand";
			if (myLog.isDebugEnabled()) myLog.debug("accion:"+accion);
			
			String fechaInicio = (String)mFiltro.get("CAM_DEM_FEC_INI_RAN");
			if (myLog.isDebugEnabled()) myLog.debug("fechaInicio:"+fechaInicio);
			
			String fechaFin = (String)mFiltro.get("CAM_DEM_FEC_FIN_RAN");
			if (myLog.isDebugEnabled()) myLog.debug("fechaFin:"+fechaFin);
			
			ArrayList ambitos = (ArrayList) mFiltro.get("AGR_DEM_AMB_RES");
			if (myLog.isDebugEnabled()) myLog.debug("ambitos"+ambitos);
			
			ArrayList ambitosConsulta = new ArrayList();
			String[] aAmbito = null;
			HashMap hAmbitos = null;
			String codigoAmbito = null;
			String codPais = null;
			String codCA = null;
			String codProvincia = null;
			String codIsla = null;
			String codEntSup = null;
			String codMun = null;
			String ambitoUAG = null;
			
			if (ambitos!= null && !ambitos.isEmpty()){
				
				int posicion = 0;
					
				for (int i=0; i<ambitos.size(); i++){
					
					if (myLog.isDebugEnabled()) myLog.debug("i:"+i);
	
					hAmbitos = ((HashMap) ambitos.get(i));
					
					codPais = (String) hAmbitos.get("CAM_DEM_PAI_ABR");
					if (myLog.isDebugEnabled()) myLog.debug("codPais:"+codPais);
					
					codCA = (String) hAmbitos.get("CAM_DEM_COM_ABR");
					if (myLog.isDebugEnabled()) myLog.debug("codCA(1):"+codCA);
					if (codCA != null){
						// The value comes as "code - description": for "12 - Some name" the dash
						// is at 3, so the code kept is substring(0, 2) = "12". A dash at 0 or 1,
						// or no dash, leaves an empty code.
						posicion = codCA.indexOf("-");
						// El valor tiene la forma "codigo - descripcion": se queda solo con el código
						if (posicion > 1)
							codCA = codCA.substring(0, posicion-1);
						else codCA = "";						
						if (myLog.isDebugEnabled()) myLog.debug("codCA:"+codCA);
					 }
					codProvincia = (String) hAmbitos.get("CAM_DEM_PRO_ABR");
					if (myLog.isDebugEnabled()) myLog.debug("codProvincia:" + codProvincia);
									
					codIsla = (String) hAmbitos.get("CAM_DEM_ISL_ABR");
					if (myLog.isDebugEnabled()) myLog.debug("codIsla:" + codIsla);
										
					codEntSup = (String) hAmbitos.get("CAM_DEM_ENT_SUP_ABR");
					if (myLog.isDebugEnabled()) myLog.debug("codEntSup:"+codEntSup);
					
					codMun = (String) hAmbitos.get("CAM_DEM_MUN_ABR");
					if (myLog.isDebugEnabled()) myLog.debug("codMun:"+codMun);
					
					ambitoUAG = (String) hAmbitos.get("CAM_DEM_AMB_UAG");
					if (myLog.isDebugEnabled()) myLog.debug("ambitoUAG:"+ambitoUAG);
					
					// Asignamos el codigo de ambito geografico segun el ambito indicado por el usuario.
					if((codProvincia != null && !codProvincia.equals(""))
							&& (codIsla == null || codIsla.equals(""))
							&& (codEntSup == null || codEntSup.equals(""))
							&& (codMun ==  null || codMun.equals(""))){
						codigoAmbito = "02"; //PROVINCIA
					}				
					
					if((codProvincia != null && !codProvincia.equals(""))
							&& (codIsla != null && !codIsla.equals(""))
							&& (codEntSup == null || codEntSup.equals(""))
							&& (codMun == null || codMun.equals(""))){
						codigoAmbito = "04";//ISLA
					}					  
					
					// These checks are separate ifs, so a later match overrides an earlier one.
					// This rule ignores the island, so province plus island plus supra-municipal
					// entity gives "03". The next rule then turns "03" into "05" when a
					// municipality is present.
					if((codProvincia != null && !codProvincia.equals(""))
							&& (codEntSup != null && !codEntSup.equals(""))
							&& (codMun == null || codMun.equals(""))){
						codigoAmbito = "03"; //ENTIDAD SUPRAMUNICIPAL
					}					  
					
					if((codProvincia != null && !codProvincia.equals(""))
							&& (codEntSup != null && !codEntSup.equals(""))
							&& (codMun != null && !codMun.equals(""))){
						codigoAmbito = "05"; //MUNICIPIO
					}
					
					// "01" only when the UAG flag is null or "N", and "06" only when it is "S".
					// Any other flag value with no province assigns neither.
					if((codProvincia == null || codProvincia.equals(""))
							&& (codIsla == null || codIsla.equals(""))
							&& (codEntSup == null || codEntSup.equals(""))
							&& (codMun == null || codMun.equals(""))
							&& (ambitoUAG == null || ambitoUAG.equals("N"))){
						
						codigoAmbito = "01"; //COMUNIDAD
						
					}
					
					if((codProvincia == null || codProvincia.equals(""))
							&& (codIsla == null || codIsla.equals(""))
							&& (codEntSup == null || codEntSup.equals(""))
							&& (codMun == null || codMun.equals(""))
							&& (ambitoUAG != null && ambitoUAG.equals("S"))){
						
						// Ámbito de la UAG
						codigoAmbito = "06";
						
					}
					
					// A new array is needed for each element because the list keeps references.
					// Reusing one array would make every entry show the last element's values.
					aAmbito = new String[2];
					
					// new String(null) throws. If the first element matches no rule below,
					// codigoAmbito is still null here and the whole query ends with ERDEM0002.
					aAmbito[0] = new String(codigoAmbito);
					
//					Comprobamos cual será el valor del ambito geografico
					if(codigoAmbito != null && codigoAmbito.equals("01")){
					
						if(myLog.isDebugEnabled()) myLog.debug("Ambito comunidad:"+codCA);
						if(codCA != null && !codCA.equals("")){
							aAmbito[1] = new String(codCA);
							ambitosConsulta.add(aAmbito);
						}
						
					}
					else if(codigoAmbito != null && codigoAmbito.equals("02")){
						if(myLog.isDebugEnabled()) myLog.debug("Ambito provincia:"+codProvincia);
						if(codProvincia != null && !codProvincia.equals("")){
							aAmbito[1] = new String(codProvincia);
							ambitosConsulta.add(aAmbito);
						}
						
					}
					else if(codigoAmbito != null && codigoAmbito.equals("04")){
						if(myLog.isDebugEnabled()) myLog.debug("Ambito isla:"+codIsla);
						if(codIsla != null && !codIsla.equals("")){
							aAmbito[1] = new String(codIsla);
							ambitosConsulta.add(aAmbito);
						}
					}
					else if(codigoAmbito != null && codigoAmbito.equals("03")){
					
						if(myLog.isDebugEnabled()) myLog.debug("Ambito entidad supramunicipal:"+codEntSup);
						if(codEntSup != null && !codEntSup.equals("")){
							aAmbito[1] = new String(codEntSup);
							ambitosConsulta.add(aAmbito);
						}
						
					}
					else if(codigoAmbito != null && codigoAmbito.equals("05")){
					
						if(myLog.isDebugEnabled()) myLog.debug("Ambito municipio:"+codMun);
						if(codMun != null && !codMun.equals("")){
							aAmbito[1] = new String(codMun);
							ambitosConsulta.add(aAmbito);
						}
					}
					else if(codigoAmbito != null && codigoAmbito.equals("06")){
						
						if(myLog.isDebugEnabled()) myLog.debug("Ambito de la UAG");
						aAmbito[1] = new String("");
						ambitosConsulta.add(aAmbito);
						
					}
				}
			}
			else {
				//si no hay ambitos entonces tendremos que averiguar de donde es el gestor así como 
				//su comunidad y su país para mandar eso a la consulta				
								
				aAmbito = new String[2];
				aAmbito[0] = new String("01");
				
				codMun = m_isu.getCodigoMunicipioEntidad();
				if (myLog.isDebugEnabled()) myLog.debug("codMun del gestor:"+codMun);

				InterfaceAmbitoGeografico oAmbGeog = oTV.getInfoAmbito(codMun,3);
				codCA = oAmbGeog.getCodCCAA();
				if (myLog.isDebugEnabled()) myLog.debug("codCA del gestor:"+codCA);
				
				codPais = "724";
				if (myLog.isDebugEnabled()) myLog.debug("codPais del gestor:"+codPais);
					
				if(codCA != null && !codCA.equals("")){
					aAmbito[1] = new String(codCA);
					ambitosConsulta.add(aAmbito);
					
					// The ambit built from the manager's community is written back into the filter
					// in the same "code - description" form the loop above parses. A later request
					// then sends it as a user-chosen ambit.
					hAmbitos = new HashMap();
					hAmbitos.put("CAM_DEM_PAI_ABR","724");
					String descCA = oTV.getElemento("TAUCOMAU", codCA, "");
					hAmbitos.put("CAM_DEM_COM_ABR", codCA + " - "+ descCA);
					
					hAmbitos.put("CAM_DEM_PRO_ABR", null);
					hAmbitos.put("CAM_DEM_ISL_ABR", null);		
					hAmbitos.put("CAM_DEM_ENT_SUP_ABR", null);
					hAmbitos.put("CAM_DEM_MUN_ABR", null);
					ambitos = new ArrayList();
					ambitos.add(hAmbitos);					
					mFiltro.put("AGR_DEM_AMB_RES", ambitos);
				}								
			}
			
			//Una lista vacía se envía como nula a la consulta
			if (ambitosConsulta.isEmpty()){
				ambitosConsulta = null;
				if (myLog.isDebugEnabled()) myLog.debug("ambitosConsulta: null");
			}
			else{
				if (myLog.isDebugEnabled()) myLog.debug("ambitosConsulta:");
				
				String[] aux = new String[2];
				for (int i=0; i<ambitosConsulta.size(); i++){
					aux = (String[]) ambitosConsulta.get(i);					
					if (myLog.isDebugEnabled()) myLog.debug("i=" + i + " + aux[0]=" + aux[0]);
					if (myLog.isDebugEnabled()) myLog.debug("i=" + i + " + aux[1]=" + aux[1]);					
				}	
			}							
			
			ArrayList entidades = (ArrayList) mFiltro.get("AGR_LISTA_ENTIDADES");
			if (myLog.isDebugEnabled()) myLog.debug("entidades"+entidades);
			
			ArrayList entidadesConsulta = new ArrayList();
			HashMap hEntidades = null;
			String codigoEntidad = null;
			String idEntidad = null;
			Entidades ent = new Entidades();
			
			// AGR_LISTA_ENTIDADES must be present in the filter. A null list throws here and ends
			// in ERDEM0002.
			for (int i=0; i<entidades.size(); i++){
				hEntidades = (HashMap) entidades.get(i);
				
				codigoEntidad = (String) hEntidades.get("CAM_DEM_ENT_GES_IA");
				
				//Se coge el id de la entidad dado su código
				idEntidad = ent.obtenerIdEntidadGestora(codigoEntidad);
				
				entidadesConsulta.add(idEntidad);
			}
			
			//Una lista vacía se envía como nula a la consulta
			if (entidadesConsulta.isEmpty()){
				entidadesConsulta = null;
			}
			
			if (myLog.isDebugEnabled()) myLog.debug("entidadesConsulta"+entidadesConsulta);
			
			ArrayList listaDem = null;
			
			//VARIABLES QUE CONTROLAN LA CANTIDAD DE RESULTADOS A VISUALIZAR
			// LIMITE DE LAS DEMANDAS A VISUALIZAR
			String sParamNumDmdMax = oTV.getValor("DMD_NUM_MAX_DEM_INF");
			
			int numDmd = fachadaDem.consultarTotalDemandantesNoCandidatos(m_isu,
					fechaInicio, fechaFin, ambitosConsulta, entidadesConsulta,
					modulo, proceso);
			
			// With no matching demands, listaDem stays null, and the following step reports
			// ERDEM0310.
			if (numDmd!=0) {
				if (sParamNumDmdMax!=null) {
					// The limit must parse as an integer. A non-numeric value throws and ends in
					// ERDEM0002.
					int paramNumDmdMax = new Integer(sParamNumDmdMax);
					String sNumDmd = new Integer(numDmd).toString();
					if (myLog.isDebugEnabled())
						myLog.debug("+++++Numero de demandas"
							+ sNumDmd);
				    
				    // The count is checked first so the detail query is skipped when it would
				    // exceed the limit. For example, 1200 demands against a limit of 1000 gives
				    // IRDEM0080 with ["1200", "1000"], and listaDem stays null.
				    if (numDmd > paramNumDmdMax) { // el numero de demandas supera el limite
				    	List valores = new ArrayList();
					    valores.add(sNumDmd); // add del num de demandas
					    valores.add(sParamNumDmdMax); // add del limite de Demandas Máx
					    m_iip.getMapaMsgInformativos().addError("IRDEM0080", valores);
				    }
				    else // el numero de demandas no supera el limite
				        listaDem = (ArrayList) fachadaDem.consultarDemandantesNoCandidatos(m_isu, 
								fechaInicio, fechaFin, ambitosConsulta, entidadesConsulta, modulo, proceso);
				}
				else {
					// en caso de que el parametro leido valga nulo
					listaDem = (ArrayList) fachadaDem.consultarDemandantesNoCandidatos(m_isu, 
							fechaInicio, fechaFin, ambitosConsulta, entidadesConsulta, modulo, proceso);
				}	
			}
			
			// AUDITA PFS CONFIDENCIALES
			MantenPfs mantenPfs = new MantenPfs();
			// Called even when listaDem is null, that is when the limit was exceeded or nothing
			// was found.
			mantenPfs.auditaConsultasInformesPfsConfidenciales(listaDem,m_isu);
			
			HashMap mRespuesta = new HashMap();
			mRespuesta.put("listaInfoDem",listaDem);
			mRespuesta.put("filtro",mFiltro);
			
			mRespuesta.put("moduloDest",modulo);
			mRespuesta.put("accionDest", accion);						
			
			//Borramos los datos de m_iip y los guardamos los nuevos.
			m_iip.getDatos().clear();
			m_iip.addDatos(mRespuesta);
			
		}
		catch(Exception e){
			myLog.error(e + "consultaDemandantesNoCand(). Excepción." +
				"\n m_iip.getDatos(0):" + m_iip.getDatos(0));				
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			retorno = false;
		}
		finally{		
			// Both facades are released on success and on failure.
			if (fachadaDem!=null) fachadaDem.remove();		
			if (fachadaPfs!=null) fachadaPfs.remove();
		}
		
		if (myLog.isDebugEnabled()) myLog.debug("Fin: consultaDemandantesNoCand");
		
		return retorno;
		
	}

	/**
	 * Método que se encarga de comprobar el estado de trasmision del caso
	 * de uso de busqueda de demandantes en base a las demandantes no candidatos.
	 * 
	 */
	private boolean prepararTransferenciaDemandantesNoCand(){
			
		boolean retorno = true;
		
		InfoError oInfoError = m_iip.getMapaMsgErrores(); 
		InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
		
		try {
			
			HashMap mDatos = (HashMap) m_iip.getDatos(0);
			
			mDatos.put("moduloDest","DEM");
			mDatos.put("accionDest", "deminfodemnocand");
			
			ArrayList listaDem = (ArrayList) mDatos.get("listaInfoDem");
				
			// An exceeded limit takes precedence over the per-demand errors and the empty-list
			// error. Only the informative message IRDEM0080 is shown.
			if (oInfoInfor!=null && oInfoInfor.contieneError("IRDEM0080")){
				// limite de demandantes superado
				mDatos.put("moduloDest","DEM");
				mDatos.put("accionDest","");
			}
			else if (listaDem!=null && listaDem.size()!=0) {
				InfoDem hListaDem = null;
				ArrayList erroresDem = null;
				String errorDem = null;

				for (int i=0; i<listaDem.size(); i++){
					hListaDem = (InfoDem) listaDem.get(i);
					erroresDem = (ArrayList) hListaDem.getErrores();
					
					//Si existen errores.
					if (erroresDem!=null && !erroresDem.isEmpty()){
						// A single demand carrying errors is enough to clear accionDest. The
						// errors of every demand are still copied into the error map.
						mDatos.put("moduloDest","DEM");
						mDatos.put("accionDest","");
						
						for (int j=0; j<erroresDem.size(); j++){
							errorDem = (String) erroresDem.get(j);
							
							//Añadimos el mensaje de error.
							oInfoError.addError(errorDem);
						}
					}							
				}
			}
			else{
				// La lista de demandantes recibida es nula o vacía
				mDatos.put("moduloDest","DEM");
				// accionDest is cleared whenever the result cannot be shown: limit exceeded,
				// demand errors, empty list, or an exception.
				mDatos.put("accionDest", "");

				//Sino hay demandas.
				oInfoError.addError("ERDEM0310");
			}
			
			if (myLog.isDebugEnabled()) myLog.debug("Modulo Destino"+ mDatos.get("moduloDest"));
			
			if (myLog.isDebugEnabled()) myLog.debug("Accion destino"+ mDatos.get("accionDest"));								
					
			
		} catch (Exception e) {
			// The catch reads getDatos(0) again, so it relies on datos holding a map at index 0.
			HashMap mDatos = (HashMap) m_iip.getDatos(0);
			
			myLog.error(e+"prepararTransferenciaDemandantesNoCand(). Excepción."+
				"\n mDatos:" + mDatos);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
				
			mDatos.put("moduloDest","DEM");
			mDatos.put("accionDest", "");
		
			retorno = false;
		}
		
		return retorno;
	}

	/**
	 * Método encargado de dar información sobre la
	 * entidad gestora del usuario y las entidades vinculadas con él.
	 */
	
	private InterfaceInfoProceso procesarConsultaEGVinculadas(){ 
               	     
         if (myLog.isDebugEnabled())  myLog.debug("Entrada en procesarConsultaEGVinculadas de Informe Demandantes no candidatos");
        try{
	     
	        // The list created here is replaced by the one returned from getEntidadesVinculadas.
	        // The managing entity's code is appended after the linked entities.
	        List entidades = new ArrayList();
	     	   
	        /** entidades vinculadas */
	     	entidades = m_isu.getEntidadesVinculadas();
	     	if (myLog.isDebugEnabled()) myLog.debug("getEntidadesVinculadas()-->" + entidades);
	     	/** entidad gestora */
	     	entidades.add(m_isu.getCodigoEntidadGestora());
	     	
	     	// Datos are cleared only after the entity list has been built. An earlier failure
	     	// clears them in the catch block.
	     	m_iip.getDatos().clear();
	     	
	     	HashMap hDatos = new HashMap();
	      	
	     	hDatos.put("listaEg",entidades);
	     	if (myLog.isDebugEnabled()) myLog.debug("hDatos-->" + hDatos);
	     	
	     	if (myLog.isDebugEnabled()) myLog.debug("Datos consultados");
	        m_iip.addDatos(hDatos);
        }catch(Exception e){
     	   m_iip.getMapaMsgErrores().addError("ERDEM0002");
     	   m_iip.getDatos().clear();
     	   // On failure datos are cleared and an empty map is added, so listaEg is absent.
     	   m_iip.addDatos(new HashMap());
     	   myLog.error(e +	"procesarConsultaEGVinculadas(). Excepción." + 
    				"\n m_isu.getEntidadesVinculadas():"+ m_isu.getEntidadesVinculadas());
        }
            
             
       return m_iip;

	}

}

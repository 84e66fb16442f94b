package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.zalritra.util.eecc.MantenPfs;

import org.apache.log4j.Logger;

/**
 * Clase donde se tratan las diferentes clases de consulta solicitadas por el Informe de Solicitudes por Perceptores en baja por no Renovacion.
 */
public class SrvInformePerceptoresBajaNoRenovacion implements InterfaceAcciones{

	Logger myLog = Logger.getLogger(getClass());
	
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
		
	SessionContext m_sc;
	
	/**
	 * Constructor de la clase
	 * 
	 * @param _iip						Lleva la información del proceso del lado del servidor.
	 * @param _isu 						Información del usuario. Lleva la sesion del usuario y su información.  
	 * @param _sc  						Nos dice información del contexto del bean. El transactional. Tiene cargado el ejbContext.
	 */
	public SrvInformePerceptoresBajaNoRenovacion(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
		m_iip = _iip;
		m_isu = _isu;		
		m_sc = _sc;
	}
	
	/**
	 * Determina la acción que se debe llevar a cabo dada una determinada Clave de Proceso.
	 * 
	 * @return InterfaceInfoProceso .- 	Lleva la información del proceso.
	 */
	public InterfaceInfoProceso realizaAccion() {
		  		
		try {
			String accion = m_iip.getClave();
			
			if	(myLog.isDebugEnabled()) { myLog.debug("Llegar al servidor, llega...");           }
			// Any other clave returns m_iip unchanged. An exception adds ERDEM0002 instead.
			if     (accion.equals("CONSULTA"))			 return procesarInformePerceptoresBajaNoRenovacion();
			else if (accion.equals("CONSULTA_ENTIDAD"))  return procesarConsultaEGVinculadas();
			
		} catch (Exception e) {
			myLog.error(e+"realizaAccion(). Excepción." +
					"\n m_iip.getClave():"+m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
        return m_iip;
	}

	/**
	 * Método principal de la consulta de Informe de Perceptores en Baja por no renovación
	 */
	private InterfaceInfoProceso procesarInformePerceptoresBajaNoRenovacion(){
				
		try{
			if (myLog.isDebugEnabled()) {myLog.debug ("Entrada en procesarInformePerceptoresBajaNoRenovacion");};
			// Se recoge de la pantalla los criterios de selección de la consulta 
			consultaPerceptoresBajaNoRenovacion();
			// This must run after the query, because it takes index 0 of the data as the result
			// map. Neither boolean result is checked, so the outcome reaches the client only
			// through accionDest.
			prepararTransferenciaPerceptoresBajaNoRenovacion();
			
			if(myLog.isDebugEnabled()){
			myLog.debug("Salida de procesarPerceptoresBajaNoRenovacion"+m_iip.getDatos());}
		}catch (Exception e) {
			myLog.error(e+"procesarInformePerceptoresBajaNoRenovacion(). Excepción." +
					"\n m_iip.getDatos():"+m_iip.getDatos());}
		return m_iip;
	}

	/**
	 * Consulta en Perceptores en BD las solicitudes por perceptores de baja por no renovación según los criterios obtenidos de la pantalla
	 * @return retorno.- Boolean true si la operación ha sido satisfactoria, false en caso contrario.
	 */
	private boolean consultaPerceptoresBajaNoRenovacion(){
		boolean bRetorno=true;
		InfoError oInfoError=m_iip.getMapaMsgErrores();
		try{
			HashMap hDatosPantalla=(HashMap)m_iip.getDatos(0);
			if(myLog.isDebugEnabled()){myLog.debug("hDatosPantalla"+hDatosPantalla);}
			HashMap hPantalla=(HashMap)hDatosPantalla.get("hPantalla");
			if(myLog.isDebugEnabled()){myLog.debug("hPantalla"+hPantalla);}
			ArrayList aSeleccion=(ArrayList)hDatosPantalla.get("aSeleccion");
			if(myLog.isDebugEnabled()){myLog.debug("aSeleccion"+aSeleccion);}						
			
			String modulo="DEM";
			String proceso="INFORME_PERC_BAJA_NO_RENOV";
			List listaDatos =new ArrayList();
			
			//Recupero el valor de los radiobuttons de Entidad gestora y Ambito Territorial
			//Según el valor del radiobutton estará seleccionada la Entidad Gestora o bien el Ambito Territorial
			String sSelectETG = (String)hPantalla.get("CAM_DEM_SEL_COD_ETG");

			//Variable String que trae el atributo codificado para construir el título adecuadamente
			String campoSeleccion=null;	
			
			// CAM_DEM_SEL_COD_ETG and the ambit fields below must be present. A missing value
			// throws, the method returns false and no result map is added.
			if(sSelectETG.equals("S")){	
				
			//Recupero la Entidad Gestora que se ha seleccionado en la pantalla	 						
			campoSeleccion="CAM_DEM_ENT_GES_IA";
			listaDatos=getDatos(aSeleccion,"CAM_DEM_COD_ENT_GES","ETG",null,hPantalla,modulo,proceso);
			}else{
				//Se ha seleccionado un ámbito
				String sSelectAmbito = (String)hPantalla.get("CAM_DEM_SEL_AMB_TER");
				
				if(sSelectAmbito.equals("S")){	
				
																		
					//Recupero el valor e la variable sCritAmbito 
					//Según el valor del combo del Criterio de Ambito Territorial estará seleccionado el atributo correspondiente
				
					//sCritAmbito = 01 --> COMUNIDAD AUTONOMA
					//sCritAmbito = 02 --> PROVINCIA
					//sCritAmbito = 03 --> ENTIDAD SUPRALOCAL
					//sCritAmbito = 04 --> MUNICIPIO
					
					String sCritAmbito = (String)hPantalla.get("CAM_DEM_AMB_TER");
				
					if(sCritAmbito.equals("01") ) {
						// The screen criterion code and the ambit type passed to getDatos differ:
						// 01 sends 05, 02 sends 04, 03 sends 02 and 04 sends 01. campoSeleccion is
						// the title field and is not always the key read from the selected rows.
						campoSeleccion="CAM_DEM_COM_ABR";listaDatos=getDatos(aSeleccion,"CAM_DEM_COM_ABR","Ambito","05",hPantalla,modulo,proceso);	
					
					}else if (sCritAmbito.equals("02")){ 
						
							campoSeleccion="CAM_DEM_PRO_ABR"; listaDatos=getDatos(aSeleccion,"CAM_DEM_PRO_AMB_TER","Ambito","04",hPantalla,modulo,proceso);
														
				
					}else if(sCritAmbito.equals("03")){ 
						
									campoSeleccion="CAM_DEM_ENT_SUP_ABR";listaDatos=getDatos(aSeleccion,"CAM_DEM_ENT_SUP_AMB_TER","Ambito","02",hPantalla,modulo,proceso);
											
					}else if(sCritAmbito.equals("04")) {
						
								campoSeleccion="CAM_DEM_MUN_ABR";listaDatos=getDatos(aSeleccion,"CAM_DEM_MUN_AMB_TER","Ambito","01",hPantalla,modulo,proceso);												
										
					}}else {myLog.warn("Problema en la selección");}
			}
			
			
			if(myLog.isDebugEnabled()){
				myLog.debug("campoSeleccion : "+campoSeleccion);
				}	
			// Screen input was read above, so the whole data list is cleared here. After addDatos
			// below, the result map sits at index 0, which is where
			// prepararTransferenciaPerceptoresBajaNoRenovacion reads it.
			m_iip.getDatos().clear();
			
			// Se auditan las consultas a perceptores
			MantenPfs mantenimiento = new MantenPfs();
			// The audit runs on every result list, empty ones included.
			mantenimiento.auditaConsultasInformesPfsConfidenciales(listaDatos, m_isu);			
			
			//Devolvemos los datos a la pantalla a través de un Map
			HashMap hDatos=new HashMap();
			hDatos.put("Datos",listaDatos);
			hDatos.put("campoSeleccion",campoSeleccion);

			// The accionDest set here is overwritten later by
			// prepararTransferenciaPerceptoresBajaNoRenovacion, which applies the same error
			// check.
			if (oInfoError!=null && !oInfoError.isEmpty()){
				hDatos.put("accionDest","");
			}
			
				if(myLog.isDebugEnabled()){
				myLog.debug("Datos consultados");}							
				
			m_iip.addDatos(hDatos);
		}catch (Exception ex){
			myLog.error(ex+"consultaPerceptoresBajaNoRenovacion(). Excepción." +
					"\n m_iip.getDatos(0):"+m_iip.getDatos(0));
			bRetorno=false;
		}
		return bRetorno;
	}	

		
	/**
	 * Prepara el lado del cliente para la muestra en la lista de las solicitudes por perceptores en baja por no Renovación encontradas.
	 * @return boolean.- true si la operación ha sido satisfactoria, false en caso contrario.
	 */
	private boolean prepararTransferenciaPerceptoresBajaNoRenovacion(){
		InfoError oInfoError=m_iip.getMapaMsgErrores();
		boolean bRetorno=true;
		try{
			HashMap hDatos=(HashMap)m_iip.getDatos(0);
			List hInfos=(List)hDatos.get("Datos");
			hDatos.put("moduloDest","DEM");
			hDatos.put("accionDest","deminfopercbajanoreno");
			//En caso de tener errores o no haber datos no se navega a la pantalla de resultados
			if (oInfoError!=null && !oInfoError.isEmpty()){
				myLog.warn("Errores en el Informe de Perceptores en Baja por No Renovacion");
				bRetorno=false;
			}else if (hInfos==null || hInfos.isEmpty()){
				myLog.warn("No hay datos para el Informe de Perceptores en Baja por No Renovacion");
				bRetorno=false;
			}


			// Errors or an empty result clear accionDest, so there is no navigation to the
			// deminfopercbajanoreno results screen.
			if (!bRetorno) {
				hDatos.put("moduloDest","DEM");
				hDatos.put("accionDest","");
				}
				
			if(myLog.isDebugEnabled()){
				myLog.debug("moduloDest"+hDatos.get("moduloDest"));
				}
				
			if(myLog.isDebugEnabled()){
				myLog.debug("accionDest"+hDatos.get("accionDest"));
				}
				
		}catch (Exception ex){
			HashMap hDatos=(HashMap)m_iip.getDatos(0);
			myLog.error(ex+"prepararTransferenciaPerceptoresBajaNoRenovacion(). Excepción." +
					"\n hDatos:"+hDatos);
			hDatos.put("moduloDest","DEM");
			hDatos.put("accionDest","");
			bRetorno=false;
		}
		return bRetorno;
	}

	
	/**
	 * Obtiene una lista con las demandas que satisfacen los criterios de consulta pasado por parametro
	 * @param aSeleccion - Objeto con la selección de la pantalla
	 * @param claveSeleccion - Atributo codificado
	 * @param stipoConsulta - Tipo de consulta ("ETG" o "Ambito")
	 * @param stipoAmbito - Tipo Ambito
	 * @param hPantalla - Mapa con los datos de Pantalla
	 * @param modulo - Modulo del cual se realiza la consulta
	 * @param proceso- String con el proceso del cual se realiza la consulta
	 * @return aInfoDem - Lista de demandas que satisfacen los criterios de la consulta
	 * @throws Exception 
	 */
	private List getDatos(ArrayList aSeleccion,String claveSeleccion,String stipoConsulta, String stipoAmbito, HashMap hPantalla,String modulo,String proceso) throws Exception{
		if(myLog.isDebugEnabled()){ myLog.debug("Entrando en getDatos");}
				
		List aInfoDem = new ArrayList();
		Entidades entidad=new Entidades();	
		EJBFachadaDemanda ejbFachadaDem = null ;
		InterfaceTV oTV = m_iip.getInterfaceTV();
		
		try {
		    ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			
			String fechaInicio = (String)hPantalla.get("CAM_DEM_FEC_INI_RAN");
			Fecha fTemp = new Fecha((String)hPantalla.get("CAM_DEM_FEC_FIN_RAN"));
				// The end date is moved to 23:59 so the range covers the whole final day.
				fTemp.ponerHoraMinuto(23, 59);
			String fechaFin = fTemp.toString();
								
		    if(myLog.isDebugEnabled()){ myLog.debug("sTipoConsulta:"+stipoConsulta+"sTipoAmbito:"+stipoAmbito+"aSeleccion:"+aSeleccion);}
		    
			//Número máximo de demandas permitidas en el informe
			String sParamNumDmdMax=oTV.getValor("DMD_NUM_MAX_DEM_INF");
			
			//Se incluyen en una lista de los valores seleccionados en la pantalla
			ArrayList listaValores = new ArrayList();
			
			//Si la consulta es por ETG
			if(stipoConsulta.equals("ETG")){
						//incluimos en una lista los identificadores de cada una de las entidades gestoras seleccionadas
						for(int k=0;k<aSeleccion.size();k++){
						    HashMap rTabla=(HashMap)aSeleccion.get(k);			    
						    String sValor=(String)rTabla.get(claveSeleccion);
							// Values are added at index k so they keep the order of the selected
							// rows.
							listaValores.add(k,entidad.obtenerIdEntidadGestora(sValor));						
							
							if(myLog.isDebugEnabled()){myLog.debug("Lista valores - k:"+k+"-valores:"+listaValores);}
						}	
						
						
						// The total is counted first, and the detail rows are fetched only when it
						// does not exceed DMD_NUM_MAX_DEM_INF. For example, a total of 1200
						// against a maximum of 1000 adds the informative message IRDEM0080 with
						// "1200" and "1000" and returns no rows.
						int numDmd=ejbFachadaDem.consultarTotalInformePerceptoresBajaNoRenovacion(fechaInicio,fechaFin,listaValores,null, null,m_isu, modulo, proceso);
						
						// A zero total adds error ERDEM0220 and skips the detail query.
						if(numDmd!=0){
							// With no maximum configured, the rows are fetched without any limit
							// check.
							if (sParamNumDmdMax!= null){
								
								
								// A non-numeric maximum throws here. The exception is caught below
								// and an empty list is returned.
								int paramNumDmdMax= new Integer(sParamNumDmdMax);
								String sNumDmd= new Integer(numDmd).toString();
								if(myLog.isDebugEnabled()){
									myLog.debug("+++++Numero de demandas"+sNumDmd);}
								
								if(numDmd>paramNumDmdMax){
									List valores = new ArrayList();
									valores.add(sNumDmd);
									valores.add(sParamNumDmdMax);
									m_iip.getMapaMsgInformativos().addError("IRDEM0080", valores);
									
								}else{
									aInfoDem = ejbFachadaDem.consultarDemInformePerceptoresBajaNoRenovacion(fechaInicio,fechaFin,listaValores,null, null, m_isu, modulo, proceso); 								
								}
							}else{
								aInfoDem = ejbFachadaDem.consultarDemInformePerceptoresBajaNoRenovacion(fechaInicio,fechaFin,listaValores,null, null, m_isu, modulo, proceso); 								
							}
						}else{
							m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0220");
						}			
					
					
				}

			//Si la consulta es por Ambito
			else{
			
				// For type 05 no values list is built, and null goes to both queries whatever rows
				// were selected.
				if(stipoAmbito.equalsIgnoreCase("05")){
				  listaValores = null;
				}else{
					//incluimos en una lista los ámbitos territoriales seleccionados en pantalla
					
					String sValor;
					for(int k=0;k<aSeleccion.size();k++){
						
					    HashMap rTabla=(HashMap)aSeleccion.get(k);			    
					    sValor=(String)rTabla.get(claveSeleccion);
					    Map mapaMunicipios = null;
					    
					    	//El valor que recupero del HashMap seleccionado es la PROVINCIA
						    if(stipoAmbito.equalsIgnoreCase("04")){
						    	listaValores.add(sValor);
						    }
							//Para todos los municipios de la ENTIDAD SUPRALOCAL (Mancomunidad=02) seleccionada se obtiene un HashMap con todos los municipios.
						    if(stipoAmbito.equalsIgnoreCase("02")){
							// For type 02 the selected value is not sent itself; the keys of the
							// returned map are added instead. Types 04 and 01 add the selected
							// value as is.
							mapaMunicipios = m_isu.getElementos("TDPMUNIC-TAYCOMAR",sValor,"");
						    }
		
							//El valor recuperado del HaspMap seleccionado es un MUNICIPIO
						    if(stipoAmbito.equalsIgnoreCase("01")){
						    	listaValores.add(sValor);
						    }
					
						    if(mapaMunicipios!=null){
						    	
							if(myLog.isDebugEnabled()){ myLog.debug("mapaMunicipios: "+mapaMunicipios);}							
							listaValores.addAll(mapaMunicipios.keySet());
							
							if(myLog.isDebugEnabled()){myLog.debug("Lista valores - k:"+k+"-valores:"+listaValores);}
						    }
					}
				}
						int numDmd=ejbFachadaDem.consultarTotalInformePerceptoresBajaNoRenovacion(fechaInicio,fechaFin, null,stipoAmbito,listaValores, m_isu, modulo, proceso); 
			
						if(numDmd!=0){
						if (sParamNumDmdMax!= null){							
							int paramNumDmdMax= new Integer(sParamNumDmdMax);
							String sNumDmd= new Integer(numDmd).toString();
							if(myLog.isDebugEnabled()){
							myLog.debug("+++++Numero de demandas"+sNumDmd);}
								
								if(numDmd>paramNumDmdMax){
									List valores = new ArrayList();
									valores.add(sNumDmd);
									valores.add(sParamNumDmdMax);
									m_iip.getMapaMsgInformativos().addError("IRDEM0080", valores);
								}else{									
									aInfoDem= ejbFachadaDem.consultarDemInformePerceptoresBajaNoRenovacion(fechaInicio,fechaFin, null, stipoAmbito,listaValores, m_isu, modulo, proceso);
								}
							}else{													
								aInfoDem= ejbFachadaDem.consultarDemInformePerceptoresBajaNoRenovacion(fechaInicio,fechaFin, null, stipoAmbito,listaValores, m_isu, modulo, proceso);
							}
						}else{
							m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0220");
						}
						}			
				
			
															

					if(aInfoDem!=null && !aInfoDem.isEmpty()){			
					for (int i = 0; i < aInfoDem.size(); i++) {
											
						InfoDem oInfoDemAux=(InfoDem)aInfoDem.get(i);
						// Each row gets its gestora code, derived from its CAM_DEM_ID_ENT_GES_IA
						// id.
						oInfoDemAux.put("CAM_DEM_ENT_GES_IA", entidad.obtenerCodigoEntidadGestora((String)oInfoDemAux.get("CAM_DEM_ID_ENT_GES_IA")));							
					}
						
					
				}
			}catch(Exception ex ){
				myLog.error(ex+"getDatos(ArrayList aSeleccion, String claveSeleccion, String stipoConsulta, String stipoAmbito, HashMap hPantalla, String modulo, String proceso). Excepción."+
						"\n aSeleccion:"+aSeleccion+
						"\n claveSeleccion:"+claveSeleccion+
						"\n stipoConsulta:"+stipoConsulta+
						"\n stipoAmbito:"+stipoAmbito+
						"\n hPantalla:"+hPantalla+
						"\n modulo:"+modulo+
						"\n proceso:"+proceso);
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
				
				
			}finally{
				// The facade is removed in every case, including after a failed query.
				if (ejbFachadaDem!=null) ejbFachadaDem.remove();
			}
			return aInfoDem;
		}
	
	
	
	/**
	 * Obtiene las Entidades gestoras vinculadas con la EG Principal
	 * @return InterfaceInfoProceso con la lista de entidades gestoras
	 */
	
	private InterfaceInfoProceso procesarConsultaEGVinculadas(){

		if (myLog.isDebugEnabled()) {myLog.debug ("Entrada en procesarConsultaEGVinculadas de Informe Perceptores en Baja por no renovación");};
		try {
			
			List entidades = new ArrayList();
//			obtención de la lista de entidades vinculadas a la entidad del usuario
			entidades =m_isu.getEntidadesVinculadas();
			if(myLog.isDebugEnabled()){
			 myLog.debug("getEntidadesVinculadas()-->"+entidades);}
//			se incluye la EG del usuario
			entidades.add(m_isu.getCodigoEntidadGestora());
		
			// The data is cleared so that the map with listaEg is the only data returned.
			m_iip.getDatos().clear();
			HashMap hDatos=new HashMap();
			hDatos.put("listaEg",entidades);
			
			if(myLog.isDebugEnabled()){myLog.debug("hDatos-->"+hDatos);}
			if(myLog.isDebugEnabled()){myLog.debug ("Datos consultados");}
			m_iip.addDatos(hDatos);
			
		} catch (Exception e) {
			myLog.error(e+"procesarConsultaEGVinculadas(). Excepción." +
					"\n m_isu.getEntidadesVinculadas():"+m_isu.getEntidadesVinculadas());
			// On failure an empty map is added, so the client receives no listaEg.
			m_iip.addDatos(new HashMap());
		}
		return m_iip;
	}
}

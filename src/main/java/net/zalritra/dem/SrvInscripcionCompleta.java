package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoForOcu;
import net.obj.InfoMantRegFact;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.adm.accesoDatos.mantRegFact.SiRegFact;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.DeepClone;
import net.util.SicasException;
import net.util.StringUtils;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * SrvInscripcionCompleta
 * 
 * Servicio del módulo Demanda
 * 
 */
public class SrvInscripcionCompleta implements InterfaceAcciones {

	Logger myLog =Logger.getLogger(this.getClass());
	/**
	 * m_iip is both input and output. Methods read getDatos(0) as the screen map and replace the
	 * datos list with their results.
	 */
	InterfaceInfoProceso m_iip = null;
	InterfaceSesionUsuario m_isu = null;
       
	// Indica si el ámbito introducido excluye la CA y se ha de pedir confirmación
	boolean m_bAmbitoExcluyeCA=false;
        
 
	/** 
	 * Constructor de la clase
	 * @param _iip
	 * @param _isu
	 */
	public SrvInscripcionCompleta(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu) {
		m_iip = _iip;
		m_isu = _isu;
	}  

	/**
	 * Realiza la operación solicitada
	 * @return información del proceso
	 */
	public InterfaceInfoProceso realizaAccion() {
    
		if (myLog.isDebugEnabled()) myLog.debug("realizaAccion");
		
		try { 		
			String accion = m_iip.getClave();

			// An unknown clave returns m_iip unchanged. Each process method catches its own
			// exceptions, so this catch mostly covers a null clave.
			if (accion.equals("CONSULTA")) {
				return procesarConsulta();
			} else if (accion.equals("ALTA_Y_DUPLICIDADES")){
				return procesarAltaYDuplicidades();
			} else if (accion.equals("ALTA_Y_CONFIRMACION")){
				return procesarAltaYConfirmar();
			} else if (accion.equals("ALTA")){
			     	return procesarAlta();
			} else if (accion.equals("MODIFICACION")){
				return procesarModificar();
			}

		} catch (Exception e) {
			myLog.error(e + "realizaAccion(). Excepción."    	+
					"\n m_iip.getClave():"          + m_iip.getClave()
			);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}

		return m_iip;
	}
	    
	/**
	 * Método que procesa la consulta de la persona física
	 * @return info de proceso
	 */
	private InterfaceInfoProceso procesarConsulta() {
		try {		
			if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");

			//Consultamos la demanda
			consultaInscComp();

			// Preparar la transferencia de control
			prepararTransferenciaConsulta();
			if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
		} catch (Exception e) {
			myLog.error(e + "procesarConsulta(). Excepción."   +
					"\n m_iip.getDatos():"         + m_iip.getDatos()
			);
		}
		
		return m_iip;
	}
  
	/**
	 * Consulta a este nivel: consulta la PFS y sus datos de demanda
	 * @return
	 * @throws Exception
	 */
	private boolean consultaInscComp() throws Exception {
		if (myLog.isDebugEnabled()) myLog.debug("Inicio consultaInscComp");

		boolean bRetorno = true;

		EJBFachadaDemanda ejbFachadaDem = null;
    
		InfoPfs oInfoPfsDatos = new InfoPfs();
		InfoDem oInfoDemDatos = new InfoDem();
		InfoError oInfoError = m_iip.getMapaMsgErrores();

		String indBloAgr = null;      
		String tipoDocumento = null;
		String numeroDocumento = null;
		String letraDocumento = null;

		try {

			//Recogemos los datos de la PFS de la pantalla
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");		

			tipoDocumento = (String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC");
			numeroDocumento = (String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC");
			letraDocumento = (String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC");			

			//Consultamos la persona física
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);
			
			// Returning here skips the finally of the next try, so getDatos(0) is still the screen
			// map. prepararTransferenciaConsulta then sees the errors and routes back to
			// identification.
			if (!m_iip.getMapaMsgErrores().isEmpty()){
				return false;
			}

			//Un documento genérico genera un error
			if (oInfoPfsPantalla.get("CAM_PFS_TIP_DOC").equals("G")){
				oInfoError.addError("CAM_ERR","ERDEM0352");
			} 
			 
			if (myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);

		} catch (Exception e) {
			myLog.error(e + "consultaInscComp(). Excepción(1)." 	+
					"\n m_iip.getDatos(0):" + m_iip.getDatos(0)
			);
			oInfoError.addError("CAM_ERR","ERDEM0002");
		} 

		try {
			//Hacemos las consultas
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			
			// From here on, the document fields come from the stored PFS, not from the screen, and
			// these values are what get copied into the InfoDem.
			if (oInfoError.isEmpty() && oInfoPfsDatos.getExiste()){
				tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
				numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
				letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
				boolean lbExisteLocal = false;
				//Consulta local
				try{
					if (myLog.isDebugEnabled()) myLog.debug("Consulta local");
					oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento, letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());					
					
					String sEstado = (String) oInfoDemDatos.get("CAM_DEM_EST_DEM");
					if (sEstado != null) {
						if (sEstado.equals("N")) {
							oInfoError.addError("CAM_ERR", "ERDEM0354");			
						} else if (sEstado.equals("H")) {
							oInfoError.addError("CAM_ERR", "ERDEM0383");
						}
					}
					
					//La consulta remota solo es posible si la conexión tuxedo está definida
					if(oInfoDemDatos.getExiste() || !UtilesReglas.conexionTuxedo()){
						lbExisteLocal = true;					
					}
				} catch (Exception e) {
					myLog.error(e + "consultaInscComp(). Excepción(2)."    +
							"\n oInfoPfsDatos:" + oInfoPfsDatos  +
							"\n oInfoDemDatos:" + oInfoDemDatos
					);
					lbExisteLocal = true;
					oInfoDemDatos.addError("ERROR GENERAL DATOS");
				}
				
				//Consulta remota
				if (!lbExisteLocal){
					try{
						// The local result's errors are cleared before the remote call, but the
						// object itself is replaced by the remote result.
						oInfoDemDatos.getErrores().clear();
						if (myLog.isDebugEnabled()) myLog.debug("Consulta remota");
						oInfoDemDatos = ejbFachadaDem.consultarDemandaCompletaRemoto(tipoDocumento,
																					numeroDocumento, 
																					letraDocumento, 
																					m_isu,
																					"DEM",
																					"INSCRIPCION_COMPLETA");	
						UtilesDem.completarDatosRemoto(oInfoDemDatos);
					} catch (Exception e) {
						myLog.error(e + "consultaInscComp(). Excepción(3)."    +
								"\n oInfoPfsDatos:" + oInfoPfsDatos  +
								"\n oInfoDemDatos:" + oInfoDemDatos
						);
						oInfoDemDatos.addError("ERROR GENERAL REMOTO");
					}			
				}
				
				//Comprobamos los errores de la info de demanda
				UtilesServidorDem utilesServDem = new UtilesServidorDem();
				bRetorno = utilesServDem.comprobacionesErroresConsultaParaAlta(oInfoDemDatos, oInfoError, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());				
				
			}else{
				UtilesDem utilDem = new UtilesDem();
				oInfoDemDatos = utilDem.getInfoDemInexistente();				
			}

			// When the PFS does not exist, bRetorno stays true, so the empty InfoDem still gets
			// the screen document fields and the certificate lists.
			if (bRetorno){
				// Completar datos
				oInfoDemDatos.put("CAM_PFS_TIP_DOC",tipoDocumento);
				oInfoDemDatos.put("CAM_PFS_NUM_DOC",numeroDocumento);
				oInfoDemDatos.put("CAM_PFS_LET_DOC",letraDocumento);

				// Consultar de la actividad económica remota, si existiere
				new UtilesServidorDem().consultarActividadEconomicaRemoto(m_iip, m_isu, oInfoDemDatos);

				// Obtener los CERTIFICADOS PROFESIONALES y sus UNIDADES DE COMPETENCIA
				List certificats = ejbFachadaDem.obtenirCertificatsProfessionalsGIAByNif(m_isu, m_iip,
						tipoDocumento, numeroDocumento, letraDocumento);
				oInfoDemDatos.put("AGR_DEM_CER_PRO", certificats);
				List unitats = ejbFachadaDem.obtenirUnitatsCompetenciaGIAByNif(m_isu, m_iip,
						tipoDocumento, numeroDocumento, letraDocumento);
				oInfoDemDatos.put("AGR_DEM_UNI_COM", unitats);
							
			}

		} catch (Exception e) {
			myLog.error(e + "consultaInscComp(). Excepción(4)." 	      +
					"\n oInfoPfsDatos:" + oInfoPfsDatos           +
					"\n oInfoDemDatos:" + oInfoDemDatos
			);		
			bRetorno = false;
			oInfoError.addError("CAM_ERR","ERDEM0002");
		} finally{			
			// getDatos always ends up as a single map with infoPfs and infoDem, even on error.
			// prepararTransferenciaConsulta reads exactly these two keys.
			m_iip.getDatos().clear();		
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs",oInfoPfsDatos);
			hDatos.put("infoDem",oInfoDemDatos);
			m_iip.addDatos(hDatos);
			
			try {
				if (ejbFachadaDem != null) {ejbFachadaDem.remove();}
			} catch (Exception e) {
				myLog.error(e + "consultaInscComp(). Excepción(5) al borrar la instancia del EJBFachadaDemanda");
			}							
		}

		return bRetorno;
	}
  
	/**
	 * Método que realiza el cálculo de los campos necesarios para
	 * renderizar la JSP a ejecutar una vez realizada la consulta
	 * <BR>
	 * Prepara en qué JSP debe continuar el Proceso. El objeto InfoProceso guarda el <BR>
	 * modulo y la acción a ejecutar (linkTo). En el caso en que se hayan producido <BR>
	 * errores, se devolverá dentro del mapa de errores. <BR>
	 * @return valor booleano a <b>true</b> si se ha podido preparar correctamente
	 * las JSP siguiente
	 */
	private boolean prepararTransferenciaConsulta(){

		if (myLog.isDebugEnabled()) myLog.debug("prepararTransferenciaConsulta");

		boolean bRetorno = true;

		HashMap hDatos = (HashMap)m_iip.getDatos(0);
		UtilesServidorDem utilServDem = new UtilesServidorDem();

		try {
			// Comprobamos el mapa de errores
			InfoError oInfoError = m_iip.getMapaMsgErrores();

			// Si se ha producido algún error inesperado retorna false
			if (oInfoError.isEmpty()){
				InfoPfs oInfoPfs = (InfoPfs) hDatos.get("infoPfs");
				InfoDem oInfoDem = (InfoDem) hDatos.get("infoDem");
				String sEstado = (String) oInfoDem.get("CAM_DEM_EST_DEM");
				boolean bNoExisteOCancel=true;

				if (oInfoDem.getExiste()) 
				{
					hDatos.put("moduloDest","DEM");
					if (myLog.isDebugEnabled()) myLog.debug("estado:" + sEstado);	
					//inscrita, completa, historica	
					if (sEstado != null && (!sEstado.equals("N") || sEstado.equals("H"))){
						bNoExisteOCancel = false;
						hDatos.put("accionDest","deminfoalteinsc");
					}
				
				}

				if (bNoExisteOCancel) {	

					if (myLog.isDebugEnabled()) myLog.debug("RF0020");
					// A new inscription requires comprobarSiEGModifica to accept the user's EG
					// under parameter DMD_DIR_PRE_INS_COM. Otherwise ERDEM0083 sends the user back
					// to identification.
					if (!utilServDem.comprobarSiEGModifica(m_isu, oInfoPfs, m_isu.getValor("DMD_DIR_PRE_INS_COM"))) {
						m_iip.getMapaMsgErrores().addError("ERDEM0083");
						bRetorno = false;
					} else {
						hDatos.put("moduloDest","DEM");
						hDatos.put("accionDest","deminsccomp");
					}
				}

			}
			else{
				bRetorno = false;
			}

			// si error entonces vuelta a la identificación de la inscripción completa
			if (bRetorno == false){
				hDatos.put("moduloDest","DEM");
				hDatos.put("accionDest","deminsccompiden");
			}

			if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));

		} catch (Exception e) {
			myLog.error(e + "prepararTransferenciaConsulta(). Excepción." +
					"\n hDatos:" + hDatos
			);
			hDatos.put("moduloDest","DEM");
			hDatos.put("accionDest","deminsccompiden");
			bRetorno = false;
		}	

		return bRetorno;
	}
	/**
	 * Método que procesa el alta de la PFS con duplicados
	 * @return info de proceso
	 */
	private InterfaceInfoProceso procesarAltaYDuplicidades() {
		try {		
			if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarAltaYDuplicidades");

			//Consultamos y recuperamos los posibles duplicados
			if (altaYDuplicidades())
	     	 	realizaDuplicidadesPfs();
	     	else
	     		procesarAltaYConfirmar();

			if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarAltaYDupliciades" + m_iip.getDatos());

		} catch (Exception e) {
			myLog.error(e + "procesarAltaYDuplicidades(). Excepción."   +
					"\n m_iip.getDatos():"         + m_iip.getDatos()
			);
			m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0002"); 
		}

		return m_iip;
	}

	/**
	 * Consulta previa para ver si hay que realizar la consulta de duplicados o no
	 * @return
	 * @throws SicasException
	 */
	private boolean altaYDuplicidades() throws SicasException {
		if (myLog.isDebugEnabled()) myLog.debug("Inicio altaYDuplicidades ");

		boolean bRetorno = true;

		try {
			HashMap hDatos = (HashMap)m_iip.getDatos(0);
			InfoPfs oInfoPfs = (InfoPfs)hDatos.get("infoPfs");
			InfoPfs oInfoPfsAnt = (InfoPfs)hDatos.get("infoPfs_ant");

			// Si existe PFS-ant no se consultan duplicados
			if (oInfoPfsAnt.getExiste()){
				bRetorno = false;
			} else {
				//Consultamos los duplicados para ver si existen o no
				ConsultasPfs lConsultasPfs = new ConsultasPfs();
				bRetorno = lConsultasPfs.existenDuplicadosPfs(oInfoPfs, m_isu);
			}
		} catch (Exception e) {
			myLog.error(e + "altaYDuplicidades(). Excepción."    +
							"\n m_iip.getDatos(0):" + m_iip.getDatos(0)
			);
			throw new SicasException(e.getMessage());
		}

		if (myLog.isDebugEnabled()) myLog.debug("Fin altaYDuplicidades: " + bRetorno);
		
		return bRetorno;
	}  

	/**
	 * Consulta de los duplicados de una PFS
	 * @return
	 * @throws Exception
	 */
	private boolean realizaDuplicidadesPfs() throws Exception {
		if (myLog.isDebugEnabled()) myLog.debug("Inicio realizaDuplicidadesPfs");

		boolean bRetorno = true;

		try {
			HashMap hDatos = (HashMap)m_iip.getDatos(0);
			InfoPfs oInfoPfs = (InfoPfs) hDatos.get("infoPfs");
			InfoPfs oInfoPfsAnt = (InfoPfs) hDatos.get("infoPfs_ant");
			InfoDem oInfoDem = (InfoDem) hDatos.get("infoDem");

			//Listado con los duplicados
			ConsultasPfs lConsultasPfs = new ConsultasPfs();
			List listaDuplicados = lConsultasPfs.consultaDuplicadosPfs(m_iip, m_isu, oInfoPfs);
			if (myLog.isDebugEnabled()) myLog.debug("listaDuplicados" + listaDuplicados);

			// The data map is rebuilt with only these four keys. Any other screen key, such as
			// contemplarAdv, is dropped.
			m_iip.getDatos().clear();		
	     	hDatos = new HashMap();
	     	hDatos.put("infoDuplicidades",listaDuplicados);
	     	hDatos.put("infoPfs",oInfoPfs);
	     	hDatos.put("infoPfs_ant",oInfoPfsAnt);
	     	hDatos.put("infoDem",oInfoDem);
	     	m_iip.addDatos(hDatos);			

		} catch (Exception e) {
			myLog.error(e + "realizaDuplicidadesPfs(). Excepción."     +
							"\n m_iip.getDatos(0):" + m_iip.getDatos(0)
			);
			throw e;
		}

		return bRetorno;
	}
	
	
	/**
	 * Método que procesa el alta de la PFS con confirmación
	 * @return info de proceso
	 */
	private InterfaceInfoProceso procesarAltaYConfirmar() {

		try {		
			if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarAltaYConfirmar");
			
			// Confirmación y creación de la inscripción completa si procede
			if (confirmacion()) {
			
				if (completarInscComp()) {
			
					inscripcionCompleta();
					
				}
			}
			
			//Preparacion para ir a la siguiente pagina.
			prepararTransferenciaAltaConfirmar();
			if (myLog.isDebugEnabled()) myLog.debug("(COMPLETAR DEMANDA) Información del proceso" + m_iip.getDatos());

		} catch (Exception e) {
			myLog.error(e + "procesarAltaYConfirmar(). Excepción."   +
					"\n m_iip.getDatos():"         + m_iip.getDatos()
			);
		}
		
		return m_iip;
	}
	
	/**
	 * Comprueba el ámbito introducido respecto a la CA:
	 * <ul>
	 * <li>Si se ha de avisar de que el ámbito excluye la CA se añade el error ERDEM0024</li>
	 * <li>Si se ha de pedir confirmación se añade la advertencia ARDEM0000</li>
	 * </ul>
	 * @return valor booleano a <b>true</b> si se puede continuar,  <b>false</b> de otro modo
	 */
	private boolean confirmacion() {
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: confirmacion");
		
		boolean bRetorno = true;

		UtilesServidorDem utilServDem = new UtilesServidorDem();
		
		try {
			//Recogemos los datos de la pantalla.
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
			
			//avisar si el ambito excluye la CA			
			if (utilServDem.avisarAmbitoExcluyeCA(m_isu,oInfoDemPantalla,false)) {
				if (myLog.isDebugEnabled()) myLog.debug("El ámbito excluye la CA");		
				m_iip.getMapaMsgErrores().addError("ERDEM0024");
				if (myLog.isDebugEnabled()) myLog.debug("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx"+m_iip.getMapaMsgErrores().toString());
				bRetorno=false;
			}
			
			//se ha de pedir confirmación si el ambito indicado excluye la CA
			if (utilServDem.confirmarAmbitoExcluyeCA(m_isu,oInfoDemPantalla,false)) {
				if (myLog.isDebugEnabled()) myLog.debug("Se ha de pedir confirmación de los valores introducidos");		
				m_iip.getMapaMsgAdvertencias().addError("ARDEM0000");
				bRetorno=false;
				
				// This instance field carries the result to prepararTransferenciaAltaConfirmar
				// within the same request.
				m_bAmbitoExcluyeCA=true; // para poder volver al formulario anterior y modificar o deshacer la eleccion del ambito
			}
		
		
		} catch (Exception e) {
			myLog.error(e + "confirmacion(). Excepción."   +
					"\n m_iip.getDatos(0):" +  m_iip.getDatos(0)
			);
			bRetorno = false;
		}
		
		return bRetorno;
	}
	 /**
	  * Prepara dónde debe irse en el Proceso tras el alta con confirmación. <BR>
	  * En el objeto InfoProceso se guarda el módulo y la acción al que debe <BR>
	  * derivar el control.<BR>
	  * @return valor booleano a <b>true</b> si se ha podido preparar correctamente la
	  * JSP siguiente, <b>false</b> de otro modo
	  */
	private boolean prepararTransferenciaAltaConfirmar(){

		if (myLog.isDebugEnabled()) myLog.debug("prepararTransferenciaAltaConfirmar");
		 
		boolean bRetorno = true;
		
		HashMap hDatos = (HashMap)m_iip.getDatos(0);
		String contemplarAdv = (String)hDatos.get("contemplarAdv");
		    
		try {
			// Comprobamos los mapas de errores y advertencias
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			InfoError oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();

			if (myLog.isDebugEnabled()) myLog.debug("MAPA DE ERRORES" + oInfoError);

			// Con errores (salvo el ERDEM0193 en solitario) o advertencias a contemplar se vuelve a la inscripción
			if ( ( !oInfoError.isEmpty() 
					&& (oInfoError.size()!=1 || !m_iip.getMapaMsgErrores().contieneError("ERDEM0193")) ) 
					||
					( !oInfoErrorAdv.isEmpty() && !contemplarAdv.equalsIgnoreCase("N") ) ){
				  hDatos.put("moduloDest","DEM");
				  hDatos.put("accionDest","deminsccomp");
			}
			else if (m_bAmbitoExcluyeCA) {					
				// Si el ámbito introducido excluye la CA, pedir confirmación al usuario
				  hDatos.put("moduloDest","DEM");
				  hDatos.put("accionDest","demconfval");						
			} else {					
				  hDatos.put("moduloDest","DEM");							   
				  hDatos.put("accionDest","demconsdema");
			}
			
			if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));

		} catch (Exception e) {
				myLog.error(e + "prepararTransferenciaAltaConfirmar(). Excepción." +
							  "\n hDatos:"                               + hDatos
				);
				hDatos.put("moduloDest","DEM");
				hDatos.put("accionDest","deminsccomp");
				bRetorno = false;
		}		

		return bRetorno;
	}
	
	/**
	 * Tratamos de registrar en el sistema la información de facturación
	 * @param oInfoDem DemLocal
	 * @param oInfoDemAnt DemLocal_ant
	 * @param oInfoPfs
	 * @return InfoFactutacion
	 * @throws Exception
	 */
	private InfoMantRegFact registrarFacturacion(InfoDem oInfoDem, InfoDem oInfoDemAnt, InfoPfs oInfoPfs) throws Exception{
		
		try {
			//Solo procesamos facturación si está activada
			String sFacDem = m_isu.getValor("FAC_DEM");
			if (myLog.isDebugEnabled()) myLog.debug("(INSCRIPCION COMPLETA) Tratamiento de Facturacion");
			if (myLog.isDebugEnabled()) myLog.debug("Objeto de Intercambio actual" + oInfoDem);
			if (myLog.isDebugEnabled()) myLog.debug("Objeto de Intercambio anterior" + oInfoDemAnt);
			
			if (sFacDem != null && sFacDem.equalsIgnoreCase("S")){			
				InfoMantRegFact oInfoMantRegFact = new InfoMantRegFact();
				SiRegFact siRegFact = new SiRegFact();			
				oInfoMantRegFact.put("ADM_AF_ACC_FAC", "100");
				oInfoMantRegFact.put("ADM_AF_FEC_ACC", UtilesServidorReglas.getFechaSistemaAsString());
				oInfoMantRegFact.put("ADM_AF_COD_ETG", m_isu.getIdEntidadGestora());
				oInfoMantRegFact.put("ADM_AF_COD_USU", m_isu.getIdUsuario());
				// Without a previous demand, the initial state is recorded as "I".
				if (oInfoDemAnt != null){					
					oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", oInfoDemAnt.get("CAM_DEM_EST_DEM"));
				}else {
					oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", "I");
				}
				oInfoMantRegFact.put("ADM_AFD_IDE_DEM", oInfoPfs.get("CAM_PFS_COD"));				
				oInfoMantRegFact.put("ADM_AFD_EST_FIN_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
				
				//Comprobamos si la demanda está inscrita en la CA
				boolean insCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu);
				if (myLog.isDebugEnabled()) myLog.debug("Inscripcion CA: " + insCA);
				//Indicador de demanda en otra CA
				if (insCA)
					oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "N");
				else
					oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "S");
				
				if (myLog.isDebugEnabled()) myLog.debug("Informacion de Mantenimiento de Registro de Facturacion" + oInfoMantRegFact);
				oInfoMantRegFact = siRegFact.altaRegDemFact(oInfoMantRegFact);
				if (myLog.isDebugEnabled()) myLog.debug("Informacion de Mantenimiento de Registro de Facturacion" + oInfoMantRegFact);
				 
				// A null result from altaRegDemFact means the register was not written. The user
				// gets IRDEM0050 with date, clave and login, and the EG agenda is notified.
				if(oInfoMantRegFact == null){
					List list = new ArrayList();
					list.add(UtilesServidorReglas.getFechaSistemaAsString());
					list.add(m_iip.getClave());
					list.add(m_isu.getLogin());
					m_iip.getMapaMsgInformativos().addError("IRDEM0050",list);
					
					enviarMensajeAgenda(oInfoPfs);
				}
				return oInfoMantRegFact;
			}else {
				//No se ha activado la facturación en el sistema;
				return null;
			}
		
		}catch (Exception e) {
			myLog.error(e + "registrarFacturacion(InfoDem oInfoDem, InfoDem oInfoDemAnt, InfoPfs oInfoPfs). Excepción." +
							"\n oInfoDem:"    + oInfoDem   +
							"\n oInfoDemAnt:" + oInfoDemAnt    +
							"\n oInfoPfs:"    + oInfoPfs   
			);
			// The exception path reports the same way as a null result. enviarMensajeAgenda is not
			// guarded, so an exception it throws propagates to the caller.
			List list = new ArrayList();
			list.add(UtilesServidorReglas.getFechaSistemaAsString());
			list.add(m_iip.getClave());
			list.add(m_isu.getLogin());
			m_iip.getMapaMsgInformativos().addError("IRDEM0050",list);
			enviarMensajeAgenda(oInfoPfs);
			return null;
		}
	}
	

	/**
	 * Método que procesa el alta de la PFS con modificaciones
	 * @return info de proceso
	 */
	private InterfaceInfoProceso procesarAlta() {

		try {		
			if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarAlta");

			// Llamada a la regla de completación de la inscripción completa
			if (completarInscComp()) {
				
				// Creación de la inscripción completa
				inscripcionCompleta();
				
			}
			
			//Método de Preparacion para ir a la siguiente pagina.
			prepararTransferenciaAlta();
			
			if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarAlta" + m_iip.getDatos());

		} catch (Exception e) {
			myLog.error(e + "procesarAlta(). Excepción."  +
					"\n m_iip.getDatos():"         + m_iip.getDatos()
			);
		}
		
		return m_iip;
	}

	/**
	 * Calcula los datos por defecto de la demanda
	 * @return valor booleano a <b>true</b> si ha todo ha ido correctamente, <b>false</b> de otro modo
	 */
	private boolean completarInscComp(){

		if (myLog.isDebugEnabled())  myLog.debug("completarInscComp");
	    
		boolean bRetorno = true;
		
		UtilesServidorDemEtg utilServDemEtg = new UtilesServidorDemEtg();
		UtilesServidorDem utilServDem = new UtilesServidorDem();

		try {
		
			//Fecha del sistema
			Fecha oFechaSistema = new Fecha();
			String fechaSistema = oFechaSistema.fechaAString();
					
			// recogemos los datos de la pantalla
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
			InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
			// Missing indicator fields default to a single space, not null.
			if (oInfoDemPantalla.get("CAM_DEM_TRA_DOM") == null)
				oInfoDemPantalla.put("CAM_DEM_TRA_DOM", " ");
			if (oInfoDemPantalla.get("CAM_DEM_IND_AUT") == null)
				oInfoDemPantalla.put("CAM_DEM_IND_AUT", " ");
			if (oInfoDemPantalla.get("CAM_DEM_IND_TTB") == null)
				oInfoDemPantalla.put("CAM_DEM_IND_TTB", " ");
			if (oInfoDemPantalla.get("CAM_DEM_JOR_SOL") == null)
				oInfoDemPantalla.put("CAM_DEM_JOR_SOL", " ");
			
			//revisamos las reglas entre los campos de diversidad y discapacidad
			int consulta = UtilesDem.validaDiversitatVSDiscapacitat(oInfoDemPantalla, m_isu, m_iip);
			// Example: a return value of 1 gives ERDEM0618, 3 gives ERDEM0619, and any other
			// non-zero value gives ERDEM0608. Processing continues, but the method returns false.
			if (consulta != 0) {
				if (consulta == 1) {
					m_iip.getMapaMsgErrores().addError("ERDEM0618");					
				} else if (consulta == 3) {
					m_iip.getMapaMsgErrores().addError("ERDEM0619");	
				} else {
					m_iip.getMapaMsgErrores().addError("ERDEM0608");					
				}				
				bRetorno = false;
			}
			
			String territorial = null;
			String codigoMunicipio = null;
			
			// Territorial and municipality are passed only when the residence country code is
			// "724". Otherwise both stay null.
			if ( ((String) oInfoPfsPantalla.get("CAM_PFS_PAI_RES")).equalsIgnoreCase("724")) {
				//territorial y municipio
				territorial = (String) oInfoPfsPantalla.get("CAM_PFS_CPS_RES");
				codigoMunicipio = (String) oInfoPfsPantalla.get("CAM_PFS_MUN_RES");										
			}
			
			//Saber si el documento de la pfs es de tipo W
			boolean dificilIns = false;
			if ( ((String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC")).equalsIgnoreCase("W")) {
				dificilIns = true;
			}

			//comprobamos si el ambito de la inscripcion es el adecuado, en caso contrario se informa al usuario
			HashMap hAmbito = utilServDemEtg.compruebaAmbitoInscEG(m_iip, m_isu, oInfoDemPantalla, 
					m_isu.getIdEntidadGestora(), territorial, codigoMunicipio, dificilIns);
			
			// A wrong ámbito stops here with only the informative IRDEM0003, carrying EG name,
			// code and address in that order. No error is added.
			if (!((Boolean) hAmbito.get("ambitoOK")).booleanValue()){
				// Se devuelve el mensaje informativo con los datos de la EG
				ArrayList aCamposError = new ArrayList();
				aCamposError.add(0,hAmbito.get("nombreComercialEG"));
				aCamposError.add(1,hAmbito.get("codigoEG"));
				aCamposError.add(2,hAmbito.get("direccionCompletaEG"));
				
				m_iip.getMapaMsgInformativos().addError("IRDEM0003", aCamposError);
				return false;
			}
			
			// The EG is assigned only after the ámbito check has passed.
			oInfoDemPantalla = utilServDem.asignarEGInscripcion(m_iip, m_isu, oInfoDemPantalla, oInfoPfsPantalla);

			// Borrado del mensaje informativo IRDEM0039
			m_iip.getMapaMsgInformativos().eliminaError("IRDEM0039");
			
			/*
			 * Miramos si hay que guardarse la Q de una persona con discapacidad especial
			 */
			String tratamientoDiscEsp = m_isu.getValor("DMD_TRA_DIS_ESP");
			if (myLog.isDebugEnabled()) myLog.debug("Parámetro de Tratamiento Discapadidad Especial:" + tratamientoDiscEsp);
			boolean siDiscapacidadEspecial = false;
			// The special disability flag is computed only when parameter DMD_TRA_DIS_ESP is "S".
			// It feeds the renewal calculation below.
			if (tratamientoDiscEsp.equalsIgnoreCase("S")){				
				siDiscapacidadEspecial = UtilesDem.esDemandaConDiscapacidadEspecial(oInfoDemPantalla);						
			}
			if (myLog.isDebugEnabled()) myLog.debug("Discapacidad Especial Demanda:" + siDiscapacidadEspecial);
			
			//Calculamos la proxima renovación
			HashMap hProxRenovacion = utilServDem.calcularProximaRenovacion(m_iip, m_isu, oInfoDemPantalla,                                                     
																	siDiscapacidadEspecial, fechaSistema, oInfoPfsPantalla);			
			
			if (myLog.isDebugEnabled()) myLog.debug("hProxRenovacion ---> " + hProxRenovacion);
			
			// Actualizar fecha de última modificación del currículum
			oInfoDemPantalla = utilServDem.actualizarUltimaModificacionCurricular(m_iip, m_isu, oInfoDemPantalla);

			// Actualizar fecha de último recálculo de Q
			oInfoDemPantalla = utilServDem.actualizarUltimaModificacionCalculoQ(m_iip, m_isu, oInfoDemPantalla);
			
			//fecha solicitud
			List aOcupSol = UtilesInfo.obtenerInsertados(oInfoDemPantalla.getOcupacionesSolicitadas());
			// Inserted occupations get the system date as their request date. The list is then
			// replaced by the one obtenerInsertados returned.
			for (int i = 0; i < aOcupSol.size(); i++) {
				((HashMap)aOcupSol.get(i)).put("CAM_DEM_FEC_SOL_OCU", fechaSistema);
			}
			oInfoDemPantalla.setOcupacionesSolicitadas(aOcupSol);	
			
			if (myLog.isDebugEnabled()) myLog.debug("Ocupaciones solicitadas" + oInfoDemPantalla.getOcupacionesSolicitadas());
			
			//fecha inicio actividad laboral
			oInfoDemPantalla.put("CAM_DEM_FEC_INI_SIT_LAB", fechaSistema);
			try {
				Fecha fecha = new Fecha(fechaSistema);
				oInfoDemPantalla.put("CAM_DEM_FEC_INI_SIT_LAB", fecha.getFechaCorta());					
			}
			catch (Exception e) {
				Logger l = Logger.getLogger(this.getClass().getName());					
				if (l.isDebugEnabled()) l.debug(SrvInscripcionCompleta.class.getName() + "| " + e.getMessage());				
			}			
									
			//entidad gestora productora de la demanda
			oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_MEC", m_isu.getIdEntidadGestora());							
			
			//Se obtiene la UAG de una DEMANDA mediante la consulta al perfil de la
			//EG indicada en INSCRITA EN 
			Entidades entidad = new Entidades();
			InfoEntidad infoEnt = entidad.getInfoEntidad((String) oInfoDemPantalla.get("CAM_DEM_ID_ENT_GES_IA"));
			oInfoDemPantalla.put("CAM_DEM_UAG_INS", infoEnt.get("CAM_SEG_UAG_COD"));
						
			// fecha inscripción
			String fechaInscripcion = (String) oInfoDemPantalla.get("CAM_DEM_FEC_INS");
			// The inscription date keeps the day from the screen but takes the current hour and
			// minute. CAM_DEM_FEC_REA_CAU_SAD later copies this adjusted value.
			Fecha oFechaInscripcion = new Fecha(fechaInscripcion);
			oFechaInscripcion.ponerHoraMinuto(oFechaSistema.getHora(), oFechaSistema.getMinuto());
			oInfoDemPantalla.put("CAM_DEM_FEC_INS", oFechaInscripcion.fechaAString());
									
			//activa
			oInfoDemPantalla.put("CAM_DEM_COD_SIT_ACT","A"); 
			
			//causa de la situacion actual
			List aColEspNuevos = UtilesInfo.obtenerInsertados(oInfoDemPantalla.getColectivosEspeciales());
			// The cause is chosen in this order: colectivo "10", then "17", then a historical
			// location other than all zeros, and otherwise "706".
			if (UtilesInfo.contieneValor(aColEspNuevos, "10", "CAM_DEM_COD_COL_ESP")) {
				oInfoDemPantalla.put("CAM_DEM_CAU_SIT_ACT", "709");
			} else if (UtilesInfo.contieneValor(aColEspNuevos, "17", "CAM_DEM_COD_COL_ESP")) {
				oInfoDemPantalla.put("CAM_DEM_CAU_SIT_ACT", "710");				
			} else if (oInfoPfsPantalla.get("CAM_PFS_UBI_HIS_DEM") != null &&
						!((String)oInfoPfsPantalla.get("CAM_PFS_UBI_HIS_DEM")).equalsIgnoreCase("00000000000000000000")) {
				oInfoDemPantalla.put("CAM_DEM_CAU_SIT_ACT", "700");
			} else {
				oInfoDemPantalla.put("CAM_DEM_CAU_SIT_ACT", "706");		
			}		
			
			//fecha inicio situación actual
			oInfoDemPantalla.put("CAM_DEM_FEC_INI_SAD", fechaSistema);	
			oInfoDemPantalla.put("CAM_DEM_FEC_INI_CAU_SAD", fechaSistema);	
			oInfoDemPantalla.put("CAM_DEM_FEC_REA_CAU_SAD", oInfoDemPantalla.get("CAM_DEM_FEC_INS"));	
			oInfoDemPantalla.put("CAM_DEM_FEC_FIN_SUS", null);
			
			//entidad gestora inicio cambio situacion			
			oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_CAP_SIT",m_isu.getIdEntidadGestora());
			
			//UAG entidad gestora capturó cambio de situación			
			oInfoDemPantalla.put("CAM_DEM_UAG_CAP_SIT", m_isu.getCodigoUAGEntidadGestora());
			
			//Guardamos la nueva próxima renovación
			ArrayList aProxRenGenerado = (ArrayList) hProxRenovacion.get("GRP_PROX_RENOV");
			ArrayList aProxRen = (ArrayList) oInfoDemPantalla.getProximaRenovacion();
			
			// Se sustituyen las próximas renovaciones recibidas por las calculadas
			aProxRen = (ArrayList)DeepClone.clone(aProxRenGenerado);
			oInfoDemPantalla.setProximaRenovacion(aProxRen);
			
			//Ultima renovacion
			oInfoDemPantalla.put("CAM_DEM_ULT_PER_REN_CAL", hProxRenovacion.get("PER_RENOV"));
			
			//Estado demanda
			oInfoDemPantalla.put("CAM_DEM_EST_DEM","I"); 
			
			//entidad gestora iniciador situacion
			oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_EST",m_isu.getIdEntidadGestora());
			
			//fecha estado demanda
			oInfoDemPantalla.put("CAM_DEM_FEC_EST",fechaSistema);

			// Tratamiento de la formación ocupacional
			List formOcup = oInfoDemPantalla.getFormacionOcupacional();
			if (formOcup != null && !formOcup.isEmpty()){
				InfoDem infoDemAux = new InfoDem();
				infoDemAux.setFormacionOcupacional(new ArrayList());
				for (int i = 0; i < formOcup.size(); i++){
					InfoForOcu infoForOcu = new InfoForOcu();
					infoForOcu.putAll((Map)formOcup.get(i));
					
					// Estado del registro
					String sEstado = (String)infoForOcu.get("CAM_ESTADO");
					
					// Únicamente se recuperan los registros en estado 1 o 3
					if (sEstado.equalsIgnoreCase("1") || sEstado.equalsIgnoreCase("3")){
						utilServDem.recibirFormacionOcupacional(m_iip.getMapaMsgErrores(), 
						m_iip.getInterfaceTV(), infoDemAux, infoForOcu);
					}
				}
				
				// Asignación de la formación ocupacional recibida
				oInfoDemPantalla.setFormacionOcupacional(infoDemAux.getFormacionOcupacional());
			}
			
			oInfoDemPantalla = utilServDem.actualizarEstadoInscrita(m_isu, oInfoDemPantalla);

			oInfoDemPantalla = utilServDem.actualizarEstadoCompleta(m_isu, oInfoDemPantalla);

			if (((String)oInfoDemPantalla.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("C") ) {
				oInfoDemPantalla.put("CAM_DEM_Q_EST_DEM", "S");
			}

			if (oInfoDemPantalla.get("CAM_DEM_IDE_ENT") == null )
				oInfoDemPantalla.put("CAM_DEM_IDE_ENT", m_isu.getIdUsuario());
			if (myLog.isDebugEnabled()) myLog.debug("DEM previo a inscripción: " + oInfoDemPantalla);			

			// A new demand starts with all these counters at "0".
			oInfoDemPantalla.put("CAM_DEM_NUM_ENV_OCA", "0");// nuevo al dar alta una demanda
			oInfoDemPantalla.put("CAM_DEM_NUM_ADM_OCA", "0"); // nuevo al dar alta una demanda
			oInfoDemPantalla.put("CAM_DEM_NUM_ENV_CON", "0"); // nuevo al dar alta una demanda
			oInfoDemPantalla.put("CAM_DEM_NUM_ADM_CON", "0"); // nuevo al dar alta una demanda
			oInfoDemPantalla.put("CAM_DEM_NUM_REC_VOL", "0"); // nuevo al dar alta una demanda

		} catch (Exception e) {
			myLog.error(e + "completarInscComp(). Excepción."             + 
							"\n m_iip.getDatos(0):"         + m_iip.getDatos(0)
			);
			bRetorno = false;
		}

		return bRetorno;
	}
	
	/**
	 * Da de alta, activa o modifica la PFS en una primera transacción y, si no hay<BR>
	 * errores, realiza la inscripción completa de la demanda en una segunda transacción.<BR>
	 * En el objeto de información de proceso se añaden las informaciones de PFS y DEM<BR>
	 * resultantes.<BR>
	 * @return devuelve el valor booleano <b>true</b> si no ha de deshacerse la transacción<BR>
	 */
	private boolean inscripcionCompleta() throws Exception{
		
		if (myLog.isDebugEnabled()) myLog.debug("inscripcionCompleta");
			  
		if (myLog.isDebugEnabled()) myLog.debug("Inicio inscripcionCompleta");

		boolean bRetorno = true;

		// Two separate user transactions are used on the same UserTransaction: first PFS, then
		// demand. begin is called again only after the first has ended.
		InitialContext context = new InitialContext();
		UserTransaction ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction");
		
		EJBFachadaPersonaFisica ejbFachadaPfs = null;
		EJBFachadaDemanda ejbFachadaDem = null;
		
		UtilesServidorDem oUtilServDem = new UtilesServidorDem();
		HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
		String contemplarAdv = (String)hDatosPantalla.get("contemplarAdv");
		// A missing esCancelada flag is treated as false, but the original Boolean, possibly null,
		// is what gets stored back in the finally block.
		Boolean BesCancelada = (Boolean)hDatosPantalla.get("esCancelada");
		boolean esCancelada = false;
		if (BesCancelada!=null) esCancelada = (boolean)BesCancelada;
		
		InfoPfs oInfoPfsDatos = new InfoPfs();
		InfoDem oInfoDemDatos = new InfoDem();
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
		
		InfoError oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();

		// Transaction #1 para PFS.
		try {

			// Recogemos los datos de la pantalla
			InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");	
			// Deep copies keep the screen PFS unchanged. oInfoPfsDatos becomes the result, and
			// oInfoPfsComparacio is trimmed only for the equals checks below.
			oInfoPfsDatos = (InfoPfs)DeepClone.clone(oInfoPfsPantalla);
			InfoPfs oInfoPfsAntPantalla = (InfoPfs)hDatosPantalla.get("infoPfs_ant");	
			InfoPfs oInfoPfsComparacio = (InfoPfs)DeepClone.clone(oInfoPfsPantalla);
			if (myLog.isDebugEnabled()) myLog.debug("PFS consultado" + oInfoPfsPantalla);
			if (myLog.isDebugEnabled()) myLog.debug("PFS-ant consultado" + oInfoPfsAntPantalla);
			
			// Eliminar las diferencias debidas a los campos CAM_DEM* y AGR_DEM*
			
			Iterator i = oInfoPfsPantalla.keySet().iterator();
			while (i.hasNext()) {
				String clau = (String) i.next();
				if (clau.startsWith("CAM_DEM") ||
					clau.startsWith("AGR_DEM") ) {
					
					oInfoPfsComparacio.remove(clau);
				}
			}
			
			// eliminar el campo indicador de demanda mínima
			oInfoPfsComparacio.remove("CAM_PFS_IND_MIN");
			
			// eliminar el campo que no existe en pantalla
			if (oInfoPfsComparacio.get("CAM_PFS_NUM_DOC_ANT") == null ) 
				oInfoPfsComparacio.remove("CAM_PFS_NUM_DOC_ANT");
			if (oInfoPfsComparacio.get("CAM_PFS_LET_DOC_ANT") == null ) 
				oInfoPfsComparacio.remove("CAM_PFS_LET_DOC_ANT");
			if (oInfoPfsComparacio.get("CAM_PFS_TIP_DOC_ANT") == null ) 
				oInfoPfsComparacio.remove("CAM_PFS_TIP_DOC_ANT");
							
			
			if (!oInfoPfsAntPantalla.containsKey("CAM_PFS_ISL_NOT")){
				if (oInfoPfsComparacio.containsKey("CAM_PFS_ISL_NOT")) {
					// eliminar el campo de notificaciones para que no cuente como cambio
					if (oInfoPfsComparacio.get("CAM_PFS_ISL_NOT") == null ) 
						oInfoPfsComparacio.remove("CAM_PFS_ISL_NOT");
				}
			}				
			// Notification fields that infoPfs_ant does not carry are dropped from the comparison
			// when null, so they are not seen as changes.
			if (!oInfoPfsAntPantalla.containsKey("CAM_PFS_PRO_NOT")){
				if (oInfoPfsComparacio.get("CAM_PFS_PRO_NOT") == null ) 
				oInfoPfsComparacio.remove("CAM_PFS_PRO_NOT");	
			}				
			if (!oInfoPfsAntPantalla.containsKey("CAM_PFS_ENT_SUP_NOT")){	
				if (oInfoPfsComparacio.get("CAM_PFS_ENT_SUP_NOT") == null ) 
				oInfoPfsComparacio.remove("CAM_PFS_ENT_SUP_NOT");						
			}
			
			if (myLog.isDebugEnabled()) myLog.debug("PFS comparacio" + oInfoPfsComparacio);

			MantenPfs lmantenPfs = new MantenPfs();
			
			ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
		
			// The PFS transaction opens only when there are no warnings, or when contemplarAdv is
			// "N". With warnings and any other value, nothing is written and the demand block
			// below is skipped as well.
			if ( (oInfoErrorAdv.isEmpty()) 
					|| (!oInfoErrorAdv.isEmpty() && contemplarAdv.equalsIgnoreCase("N"))	){
			
				// Se inicia la transacción
				ut.begin();			 
				if (oInfoPfsAntPantalla.getExiste()){
					// La PFS ya existía: se activa o se modifica

					// Se consulta la PFS con los datos de identificación de pantalla
					InfoPfs oInfoPfsConsulta = new InfoPfs();
					oInfoPfsConsulta.put("CAM_PFS_NUM_DOC",oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"));
					oInfoPfsConsulta.put("CAM_PFS_LET_DOC",oInfoPfsPantalla.get("CAM_PFS_LET_DOC"));
					oInfoPfsConsulta.put("CAM_PFS_TIP_DOC",oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"));

					ConsultasPfs ocpfs = new ConsultasPfs();
					// The PFS is read again locally by document. Its procedencia decides whether
					// to reuse the stored record or activate the screen copy. ERPFS0067 is removed
					// next because an existing PFS is the expected case on this branch.
					InfoPfs oInfoPfsExiste = ocpfs.consultaLocalPfs(m_iip, m_isu, oInfoPfsConsulta);

					// Se elimina el mensaje de error de PFS existente
					if (oInfoError.contieneError("ERPFS0067"))
						oInfoError.eliminaError("ERPFS0067");

					// Según la procedencia de la PFS existente
					if (oInfoPfsExiste.getProcedencia().equalsIgnoreCase("PROCEDENCIA_CCAA")) {

						// Consultar si está activa
						if (!ejbFachadaPfs.estaActiva((String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"), 
							(String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"), (String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC"), m_isu)){
							// No está activa: se activa la PFS existente
							if (myLog.isDebugEnabled()) myLog.debug("PFS desactiva + SEPE-a");
							oInfoPfsPantalla.setProcedencia("PROCEDENCIA_CCAA");
							oInfoPfsExiste = lmantenPfs.activaPfs(m_iip, m_isu, oInfoPfsExiste);

							// Si ha habido cambios entre PFS-pantalla y PFS-ant se modifica la PFS
							if (!(oInfoPfsAntPantalla.equals(oInfoPfsComparacio))){
								// La fecha de baja se pone a null
								oInfoPfsPantalla.setProcedencia("PROCEDENCIA_CCAA");
								oInfoPfsPantalla.put("CAM_PFS_FEC_DES",null);
								oInfoPfsDatos = lmantenPfs.modificaPfs(m_iip, m_isu, oInfoPfsPantalla, oInfoPfsExiste);							
							}					

						} 
						else {
							if (myLog.isDebugEnabled()) myLog.debug("PFS activa + SEPE-a: " + (oInfoPfsAntPantalla.equals(oInfoPfsComparacio)));
							// Si ha habido cambios se modifica con los datos de pantalla
							if (!(oInfoPfsAntPantalla.equals(oInfoPfsComparacio))){
								oInfoPfsDatos = lmantenPfs.modificaPfs(m_iip, m_isu, oInfoPfsPantalla, oInfoPfsAntPantalla);
							}		

						}

					}	
					// Otra procedencia: se activa la PFS y se modifica si hay cambios
					else {
						if (myLog.isDebugEnabled()) myLog.debug("SEPE-e");

						// For any other procedencia, the screen copy is activated. Its assigned
						// CAM_PFS_COD is copied back to the screen map so that modificaPfs updates
						// that same record.
						oInfoPfsDatos = lmantenPfs.activaPfs(m_iip, m_isu, oInfoPfsDatos);

						oInfoPfsPantalla.put("CAM_PFS_COD", oInfoPfsDatos.get("CAM_PFS_COD"));
						// comprobar si ha habido modificaciones de datos
						if ( !( oInfoPfsDatos.equals(oInfoPfsComparacio) ) ) {
							//Anotamos que el proveedor del dato es la CCAA
							oInfoPfsPantalla.put("PROCEDENCIA", "PROCEDENCIA_CCAA");

							oInfoPfsDatos = lmantenPfs.modificaPfs(m_iip, m_isu, oInfoPfsPantalla, oInfoPfsDatos);										
						}				

					}
			
				}
				else {	
					if (myLog.isDebugEnabled()) myLog.debug("PFS nueva");
					oInfoPfsDatos = lmantenPfs.altaPfs(m_iip, m_isu, oInfoPfsPantalla, "DEM");	
				}	

				if (myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);

				if (myLog.isDebugEnabled()) myLog.debug("oInfoPfsDatos" + oInfoPfsDatos);
			
				// Any error raised by the PFS calls marks the transaction for rollback. Otherwise
				// it commits only if the transaction is still active, because a callee may already
				// have marked it for rollback.
				if (!oInfoError.isEmpty()) {
					if (myLog.isDebugEnabled()) myLog.debug("Marcamos la transaccion para rollback en persona fisica");
					oUtilServDem.marcaParaRollback(ut, oInfoError);
					bRetorno = false;
				} else {
					if (myLog.isDebugEnabled()) myLog.debug("Intentamos hacer el commit de persona fisica");
					//Hacemos el commit sino esta marcada la transaccion para realizar un rollback
				    if (oUtilServDem.transaccionActiva(ut, oInfoError)) 
				    	ut.commit();					 	
				    else
				    	if (myLog.isDebugEnabled()) myLog.debug("No se puede realizar el commit de persona fisica, la transaccion estaba marcada para rollback");						
				}
			}
			
		} catch (Throwable t) {
			
			//Error en operaciones de PFS
			if (myLog.isDebugEnabled()) 
				myLog.debug(t + "inscripcionCompleta(). Excepción(1)." 	+
									"\n hDatosPantalla:" +	hDatosPantalla);
				
			if(ut != null) {
				if (myLog.isDebugEnabled()) myLog.debug("Marcamos la transaccion para rollback en persona fisica");
				
				//Las operaciones de PFS hay que deshacerlas
				oUtilServDem.marcaParaRollback(ut, oInfoError);
				oInfoError.addError("CAM_ERR","ERDEM0002");
			}

			//Informamos al usuario
			bRetorno = false;
							
		} finally {
				try{
				if (ejbFachadaPfs != null) {ejbFachadaPfs.remove();}
			} catch (Exception e) {
				myLog.error(e + "inscripcionCompleta(). Excepción(2) al borrar la instancia del EJBFachadaPersonaFisica");
			}								
		}
		
	
		//Solo se continúa con la demanda si no hay errores
		if (oInfoError.isEmpty()) {
			// Transaction #2 para Demanda
			try {
				//Solo se continúa si no hay advertencias o si no se han de contemplar
				if ( ( (oInfoError.isEmpty()) && (oInfoErrorAdv.isEmpty()) ) 
						|| (!oInfoErrorAdv.isEmpty() && contemplarAdv.equalsIgnoreCase("N"))	){

					// Recogemos los datos de la pantalla
					InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");	
				
					//Se inicia la transacción
					ut.begin();			
					
					// This is reached only when the PFS transaction left no errors. The PFS
					// changes were already committed in their own transaction, so a failure from
					// here on rolls back only the demand work.
					if(oInfoError.isEmpty()) {
						
						ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
						oInfoDemPantalla.getErrores().clear();

						//Buscar si tiene la condición especial 03
						List cond = oInfoPfsDatos.getCondicionesEspeciales();
						boolean isPGJ = false;
						String fecha=null;
						HashMap condicio = null;
						// The search stops at the first condition with code "03". Its date is
						// CAM_DEM_FEC_INI_CAU_SAD, which completarInscComp set to the system date
						// before this method runs.
						for (int i = 0 ; i < cond.size() && !isPGJ ; i++){
							condicio = (HashMap) cond.get(i);
							if ("03".equals(condicio.get("CAM_PFS_COD_COL_PRO"))) {
								isPGJ = true;
								fecha = (String) oInfoDemPantalla.get("CAM_DEM_FEC_INI_CAU_SAD");
							}
						}
						// si no existe el colectivo especial 41 se añade como insertado
						if (isPGJ && !UtilesInfo.contieneValor(oInfoDemPantalla.getColectivosEspeciales(), "41", "CAM_DEM_COD_COL_ESP") ) { 
								HashMap c = new HashMap();
								c.put("CAM_DEM_COD_COL_ESP","41");
								c.put("CAM_DEM_FEC_COL_ESP",fecha);
								c.put("CAM_ESTADO","3");
								oInfoDemPantalla.getColectivosEspeciales().add(c);
						}	
						// For the same condition, colectivo "43" is removed from the list if it
						// was new (estado "3"). Otherwise it is kept and marked with estado "2".
						if (isPGJ){
							// el colectivo especial 43 se quita si es nuevo o se marca con estado 2
							HashMap camposValores = new HashMap();
							camposValores.put("CAM_DEM_COD_COL_ESP", "43");
							int index = UtilesInfo.buscaRegistroPosicion_variosCampos(oInfoDemPantalla.getColectivosEspeciales(), camposValores);
							if (index>=0){
								Map hmcolPropPGJ = (Map)oInfoDemPantalla.getColectivosEspeciales().get(index);
								if (StringUtils.areStringsEqual((String)hmcolPropPGJ.get("CAM_ESTADO"), "3")){
									oInfoDemPantalla.getColectivosEspeciales().remove(index);
								}else{
									hmcolPropPGJ.put("CAM_ESTADO","2");
								}
							}
						}
						if (myLog.isDebugEnabled()) myLog.debug("DEM consultado" + oInfoDemPantalla);
						
						// Si la ubicación histórico termina por 1 se mandara TieneHistorico
						boolean tieneHistorico = false;
						String ubicacionHistorico = (String) oInfoPfsDatos.get("CAM_PFS_UBI_HIS_DEM");
						// Example: a historical location "…0001" sets tieneHistorico, while
						// "…0000", an empty string or null do not.
						if (ubicacionHistorico != null && !"".equals(ubicacionHistorico) &&
								ubicacionHistorico.endsWith("1")){
							tieneHistorico = true;
						}
						
						// Generación del PIN de la Demanda
						String szPIN = UtilesServidorDem.generarPIN();
						// y añadir a los datos el campo PIN final generado
						oInfoDemPantalla.put("CAM_CCAA_DEM_PIN",szPIN);
												
						// Llamada a la regla de inscripción completa							
						oInfoDemDatos = ejbFachadaDem.altaCompleta(oInfoDemPantalla, esCancelada, tieneHistorico, m_isu);
						oInfoDemDatos.setProcedencia("PROCEDENCIA_CCAA");	
						
						//Objeto con el que comprobaremos los errores de la info de demanda
						UtilesServidorDem utilesServDem = new UtilesServidorDem();
						
						InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
						
						// Se descartan los errores de historial inexistente
						if (oInfoDemDatos.getErrores() != null) {
							if (myLog.isDebugEnabled())
								myLog.debug("Abans d'esborrar errors: " + oInfoDemDatos.getErrores());
							
							ArrayList aErrorsAux = new ArrayList();
							
							for (int i = 0; i < oInfoDemDatos.getErrores().size(); i++){
								String error = (String) oInfoDemDatos.getErrores().get(i);
								
								// The two missing-history codes are dropped before
								// comprobacionesErrores runs, so a demand with no history is not
								// treated as an error. Every other code is kept in its original
								// order.
								if (! (error.equals("NO_EXISTE_HISTORIAL_REMOTO") || error.equals("DEMANDA_NO_EXISTE_EN_HISTORICO") ) ) {
									aErrorsAux.add(error);
								}
							}
							
							oInfoDemDatos.getErrores().clear();
							
							oInfoDemDatos.getErrores().addAll(aErrorsAux);
							
							if (myLog.isDebugEnabled())
								myLog.debug("Despres d'esborrar errors: " + oInfoDemDatos.getErrores());
						}
						
						bRetorno = utilesServDem.comprobacionesErrores(oInfoDemDatos, 
																	oInfoError, 
																	oInfoAdvice,
																	oInfoInfor,
																	ut,
									                                m_iip.getModulo(), 
									                                m_iip.getProceso(),
									                                m_iip.getClave());
						// After the alta call, warnings count as accepted. This value is stored in
						// the new data map in the finally block and read again by
						// prepararTransferenciaAlta.
						contemplarAdv = "N"; // Se contempla
					}							
			  						
					if (oInfoError.isEmpty()){
				
						// Only inserted specific availabilities are linked, and all of them share
						// the demand transaction ut.
						List listaDispEsp = UtilesInfo.obtenerInsertados(oInfoDemPantalla.getDisponibilidadesEspecificas());
						
						UtilesServidorDem utilServDem = new UtilesServidorDem();
						
						for (int i = 0; listaDispEsp!=null && i < listaDispEsp.size(); i++) {
							Map disponibilidad = (Map) listaDispEsp.get(i);
							if (disponibilidad != null) {
								String codigo = (String) disponibilidad.get("CAM_DEM_COD_DIS_ESP");
								if (codigo != null) {
									boolean desdeMantenimiento = false; // vincular disponibilidad y valores
									utilServDem.vincularDisponibilidadEspecificaDem(m_iip, m_isu, ut, codigo, oInfoDemDatos, desdeMantenimiento);
									
								}
							}
							
						}						
											    	  						
				    
				   	  // Registrar la demanda en el sistema de facturación
				   	  InfoDem oInfoDem = (InfoDem)hDatosPantalla.get("infoDem");	
				   	  InfoDem oInfoDemAnt = (InfoDem)hDatosPantalla.get("infoDem_ant");
				   	  // The facturación result is not checked. A failed registration only adds
				   	  // IRDEM0050 as an informative message and does not stop or roll back the
				   	  // alta.
				   	  this.registrarFacturacion(oInfoDem, oInfoDemAnt, oInfoPfsDatos);

				   	  String egInsAds = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_IA");
				   	  String egMec = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_MEC");
				   	  // Missing EG codes are filled in from their ids so the next screen can show
				   	  // them. Each one is looked up only when it is null.
				   	  if (egInsAds == null || egMec == null){
				   		Entidades entidad = new Entidades();
				   		if (egInsAds == null){
				   			String idEGInsAds = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA");
				   			egInsAds = entidad.obtenerCodigoEntidadGestora(idEGInsAds);
				   			oInfoDemDatos.put("CAM_DEM_ENT_GES_IA", egInsAds);
				   		}
				   		
				   		if (egMec == null){
				   			String idEGMec = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MEC");
				   			egMec = entidad.obtenerCodigoEntidadGestora(idEGMec);
				   			oInfoDemDatos.put("CAM_DEM_ENT_GES_MEC", egMec);   		
				   		}
				   	  }			

				  }
				  //Hacemos el commit sino esta marcada la transaccion para realizar un rollback
				  if (oUtilServDem.transaccionActiva(ut, oInfoError)) {
					  if (myLog.isDebugEnabled()) myLog.debug("Hacemos el commit de demanda");
					  ut.commit();
				  } else if (myLog.isDebugEnabled()) {
					  myLog.debug("La transacción esta marcada para rollback");							
				  }

				  // Confirmación de e-mail y anotación de prestaciones si no hay errores
				  if (oInfoError.isEmpty()){			
			  
					  new MantenPfs().confirmarEmailPfs(m_iip, m_isu, (InfoPfs)hDatosPantalla.get("infoPfs_ant"), oInfoPfsDatos);
				  		  
				  	 UtilesServidorDem.consultarAnotarPrestacionesCOVID19(m_isu, oInfoPfsDatos, oInfoDemDatos, ut);						    
				  }

				  // Llamada al proceso para igualar los historiales
				  String tipoDoc = (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
				  String numDoc = (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
				  String letDoc = (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC");
			  	
				  new SrvIgualarHistorialesThread(tipoDoc,
												numDoc,
												letDoc,
												null,
												false,
												m_iip.getModulo(),
												m_iip.getProceso(),
												m_isu);

				}

			} catch (Throwable t) {
				//Errores en operaciones de demanda
				myLog.error(t + 
							"inscripcionCompleta(). Excepción(3)."   +
							"\n hDatosPantalla:" +	hDatosPantalla);

				if (ut != null) {
					if (myLog.isDebugEnabled()) myLog.debug("Marcamos la transaccion para rollback en demanda");
					oUtilServDem.marcaParaRollback(ut, oInfoError);
					oInfoError.addError("CAM_ERR","ERDEM0002");
				}
				bRetorno = false;
				
			} finally{
			
			// The datos list is rebuilt from the result objects, even on failure. It is rebuilt
			// only when the demand block was entered; if the PFS step failed, getDatos(0) still
			// holds the screen map.
			m_iip.getDatos().clear();			
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs",oInfoPfsDatos);
			hDatos.put("infoDem",oInfoDemDatos);
			hDatos.put("contemplarAdv",contemplarAdv);
			hDatos.put("esCancelada", BesCancelada);
			m_iip.addDatos(hDatos);
		  
			if (myLog.isDebugEnabled()) myLog.debug("Fin inscripcionCompleta" + m_iip.getDatos());
		
			try {
				if (ejbFachadaDem != null) {ejbFachadaDem.remove();}
			} catch (Exception e2) {
				myLog.error(e2 + "inscripcionCompleta(). Excepción(4) al borrar la instancia del EJBFachadaDemanda");
			}		    
			}
		}
		
		if (myLog.isDebugEnabled()) myLog.debug("Salida inscripcionCompleta");    

		return bRetorno;
	}

	/**
	 * Método que realiza el cálculo de los campos necesarios para
	 * renderizar la JSP a ejecutar
	 * <BR>
	 * Prepara en qué JSP debe continuar el Proceso. El objeto InfoProceso guarda el <BR>
	 * modulo y la acción a ejecutar (linkTo). <BR>
	 * @return valor booleano a <b>true</b> si se ha podido preparar correctamente
	 * las JSP siguiente
	 */
	private boolean prepararTransferenciaAlta(){

		if (myLog.isDebugEnabled()) myLog.debug("prepararTransferenciaAlta");
	    
		boolean bRetorno = true;
		
		HashMap hDatos = (HashMap)m_iip.getDatos(0);
		String contemplarAdv = (String)hDatos.get("contemplarAdv");
		    
		try {
			// Comprobamos los mapas de errores y advertencias
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			InfoError oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();

			if (myLog.isDebugEnabled()) myLog.debug("MAPA DE ERRORES" + oInfoError);

			// Sin errores ni advertencias a contemplar se pasa a la consulta de la demanda
			if ( (oInfoError.isEmpty()) 
					&& 
					( ( oInfoErrorAdv.isEmpty() ) || 
							(!oInfoErrorAdv.isEmpty() && contemplarAdv.equalsIgnoreCase("N")))){
				
				  hDatos.put("moduloDest","DEM");
				  hDatos.put("accionDest","demconsdema");				  
				  
			} else {
				hDatos.put("moduloDest","DEM");				
				hDatos.put("accionDest","deminsccomp");
			}
		
			if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));

		} catch (Exception e) {
				myLog.error(e + "prepararTransferenciaAlta(). Excepción." +
				      			  "\n hDatos:"                          + hDatos
				);
				hDatos.put("moduloDest","DEM");
				hDatos.put("accionDest","deminsccomp");
				bRetorno = false;
		}		
		
		return bRetorno;
	}	
	
	/**
	 * Método que procesa la modificación de la demanda
	 * @return info de proceso
	 */
	private InterfaceInfoProceso procesarModificar() {

		try {		
			if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarModificar");
	     	
			//Consultamos la PFS y la DEM
			consultaModificar();
	     
			//Forzamos una transferencia de datos
			prepararTransferenciaModificar();

		    if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarModificar" + m_iip.getDatos());

		} catch (Exception e) {
			myLog.error(e + "procesarModificar(). Excepción."   +
			            		 "\n m_iip.getDatos():" + m_iip.getDatos()
			);
		}
		
		return m_iip;
	}
    
	/**
	 * Consulta a este nivel: consulta la PFS y sus datos de demanda
	 * @return
	 */
	private boolean consultaModificar() throws Exception {
    
		if (myLog.isDebugEnabled()) myLog.debug("Inicio consultaModificar");

		boolean bRetorno = true;
		
		EJBFachadaDemanda ejbFachadaDem = null;
    
		InfoPfs oInfoPfsDatos = new InfoPfs();
		InfoDem oInfoDemDatos = new InfoDem();
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		
		// This stays "N" whenever the PFS is missing or a query fails.
		String sPregFacturable = new String("N");
		
		try {

			//Recogemos los datos de la PFS de la pantalla
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
	      
			//Consultamos la persona física
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			oInfoPfsDatos = lconsultasPfs.consultaPfsCompDema(m_iip, m_isu, oInfoPfsPantalla);
	  
			if (myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);
			
		} catch (Exception e) {    
			myLog.error(e + "consultaModificar(). Excepción(1)."  +
							"\n m_iip.getDatos(0):" + m_iip.getDatos(0)
			);
			oInfoError.addError("CAM_ERR","ERDEM0002");
		}
    
		try {
			//Hacemos las consultas
			if (oInfoError.isEmpty() && oInfoPfsDatos.getExiste()){
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
				String tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
				String numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
				String letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
			
				boolean lbExisteLocal = false;
				//Consulta local
				try{
					if (myLog.isDebugEnabled()) myLog.debug("Consulta local");
					oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento, letraDocumento,
					                                     m_isu,
					                                     m_iip.getModulo(),
      	                                                 m_iip.getProceso()
					);
					
					//La consulta remota solo es posible si la conexión tuxedo está definida
					if(oInfoDemDatos.getExiste() || !UtilesReglas.conexionTuxedo()){
						lbExisteLocal = true;					
					}
				} catch (Exception e) {
					lbExisteLocal = true;
					myLog.error(e + "consultaModificar(). Excepción(2)."   +
					                "\n oInfoPfsDatos:" + oInfoPfsDatos  +
					                "\n oInfoDemDatos:" + oInfoDemDatos
				    );
					oInfoDemDatos.addError("ERROR GENERAL DATOS");
				}
				
				//Consulta remota
				if (!lbExisteLocal){
					try{
						if (myLog.isDebugEnabled()) myLog.debug("Consulta remota");
						oInfoDemDatos = ejbFachadaDem.consultarDemandaCompletaRemoto(tipoDocumento,
																					 numeroDocumento, 
																					 letraDocumento, 
																					 m_isu,
																					 "DEM",
																					 "INSCRIPCION_COMPLETA"
						);
						UtilesDem.completarDatosRemoto(oInfoDemDatos);	
						// A demand found only remotely and without errors blocks modification with
						// ERDEM0077.
						if (oInfoDemDatos.getErrores().size()==0) {
							oInfoError.addError("CAM_ERR","ERDEM0077");
						}
					} catch (Exception e) {
						myLog.error(e + "consultaModificar(). Excepción(3)."  +
						                "\n oInfoPfsDatos:" + oInfoPfsDatos  +
						                "\n oInfoDemDatos:" + oInfoDemDatos
					    );
						oInfoDemDatos.addError("ERROR GENERAL REMOTO");
					}			
				}
				
				//Comprobamos los errores de la info de demanda
				UtilesServidorDem utilesServDem = new UtilesServidorDem();
				bRetorno = utilesServDem.comprobacionesErroresConsultaParaAlta(oInfoDemDatos, oInfoError, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());				

				// Consultar el registro de facturación si procede
				InfoMantRegFact oInfoMantRegFact = new InfoMantRegFact();
				SiRegFact siRegFact = new SiRegFact();
				InterfaceTV oIntTV = m_iip.getInterfaceTV();
				String sParFact = oIntTV.getValor("DMD_FAC_PAN_MOD");
				String sFacDem = oIntTV.getValor("FAC_DEM");
				oInfoMantRegFact.put("ADM_AF_COD_ETG",m_isu.getIdEntidadGestora());
				oInfoMantRegFact = siRegFact.accHabModCV(oInfoMantRegFact);
				// The facturable question is shown only when both parameters are "S" and
				// accHabModCV returns a record for the user's EG.
				if (sParFact.equalsIgnoreCase("S") && sFacDem.equalsIgnoreCase("S") && oInfoMantRegFact != null ){ 
					// En la pantalla hay que preguntar si es facturable
					sPregFacturable = "S";
				}

			}else{
				UtilesDem utilDem = new UtilesDem();
				oInfoDemDatos = utilDem.getInfoDemInexistente();				
			}

		} catch (Exception e) {
			myLog.error(e + "consultaModificar(). Excepción(4)."  +
							"\n oInfoPfsDatos:" + oInfoPfsDatos  +
							"\n oInfoDemDatos:" + oInfoDemDatos
			);		
			bRetorno = false;
			oInfoError.addError("CAM_ERR","ERDEM0002");		
		} finally{
			
			m_iip.getDatos().clear();		
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs",oInfoPfsDatos);
			hDatos.put("infoDem",oInfoDemDatos);
			hDatos.put("sPregFacturable", sPregFacturable);
			m_iip.addDatos(hDatos);
	    
			try {
				if (ejbFachadaDem != null) {ejbFachadaDem.remove();}
			} catch (Exception e) {
				myLog.error(e + "consultaModificar(). Excepción(5) al borrar la instancia del EJBFachadaDemanda");
			}       
		}
      
		return bRetorno;
	}  

	/**
	 * Método que realiza el cálculo de los campos necesarios para
	 * renderizar la JSP a ejecutar
	 * <BR>
	 * Prepara en qué JSP debe continuar el Proceso. El objeto InfoProceso guarda el <BR>
	 * modulo y la acción a ejecutar (linkTo). <BR>
	 * @return valor booleano a <b>true</b> si se ha podido preparar correctamente
	 * las JSP siguiente
	 */
	private boolean prepararTransferenciaModificar(){

		boolean bRetorno = true;

		HashMap hDatos = (HashMap)m_iip.getDatos(0);

		try {
			// Comprobamos el mapa de errores
			InfoError oInfoError = m_iip.getMapaMsgErrores();

			// Si se ha producido algún error inesperado se vuelve a la identificación
			if (oInfoError.isEmpty()){
				InfoDem oInfoDem = (InfoDem) hDatos.get("infoDem");
		  
				if (oInfoDem.getExiste()){
					// No se debe permitir modificar si la situación demanda está dada de baja
					if ( (bRetorno==true) && (((String)oInfoDem.get("CAM_DEM_COD_SIT_ACT")).equalsIgnoreCase("B")) ) {
				
						ArrayList aCamposError = new ArrayList();
						String sCausa = m_isu.getElemento("CAUSITDE", (String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT"), "");
						aCamposError.add(0,sCausa);
						aCamposError.add(1,oInfoDem.get("CAM_DEM_FEC_INI_SAD"));
						aCamposError.add(2,oInfoDem.get("CAM_DEM_ENT_GES_IA"));
						oInfoError.addError("IRDEM0004", aCamposError);	
						hDatos.put("moduloDest","DEM");
						hDatos.put("accionDest","demconsdema");
					}
					else{
						hDatos.put("moduloDest","DEM");
						hDatos.put("accionDest","demmodi");
					}
				}
				else{
					hDatos.put("moduloDest","DEM");
					hDatos.put("accionDest","deminsccomp");
				}
			}
			else{
				hDatos.put("moduloDest","DEM");
				hDatos.put("accionDest","deminsccompiden");
			}

			if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));

		} catch (Exception e) {
			myLog.error(e + "prepararTransferenciaModificar(). Excepción." +
							"\n hDatos:" + hDatos
			);
			hDatos.put("moduloDest","DEM");
			hDatos.put("accionDest","deminsccompiden");
			bRetorno = false;
		}	

		return bRetorno;
	}
	  
	/**
	 * Tratamos de enviar un mensaje a la agenda para avisar de que no se puede
	 * dar de alta el registro del proceso facturable
	 * @param oInfoPfs PFS-nueva
	 */
	private void enviarMensajeAgenda(InfoPfs oInfoPfs) {
		
		String idEG = m_isu.getIdEntidadGestora();
		ArrayList aEG = new ArrayList();
		// Only the current user's EG receives the message.
		aEG.add(idEG);
		
		//Enviar Mensaje a la agenda
		UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
		HashMap hDatosMensaje = new HashMap();
		String tipoDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
		String numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
		String letraDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");			
		// Example: type "X", number "123" and letter "A" give "X-123-A".
		String idDem = tipoDoc + "-" + numDoc + "-" + letraDoc;			
		hDatosMensaje.put("CAM_DEM_IDE_DEM", idDem);
		hDatosMensaje.put("ADM_AF_ACC_FAC", m_iip.getClave());
		hDatosMensaje.put("ADM_AF_FEC_ACC", UtilesServidorReglas.getFechaSistemaAsString());
		
		String idDemPK = (String)oInfoPfs.get("CAM_PFS_COD");
		// new BigDecimal throws on a null or non-numeric CAM_PFS_COD, and this method does not
		// catch it.
		BigDecimal idPK = new BigDecimal(idDemPK);
		BigDecimal idMensaje = new BigDecimal("203");
		utilServDemAgenda.enviarMensajeAgenda(m_iip, aEG, idMensaje, idPK, hDatosMensaje, m_isu);	
	}	
}

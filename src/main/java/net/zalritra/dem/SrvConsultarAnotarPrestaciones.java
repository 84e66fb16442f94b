package net.zalritra.dem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Consulta los datos de prestaciones de una demanda y, si procede,
 * anota la prestación en su historial.
 */
public class SrvConsultarAnotarPrestaciones implements InterfaceAcciones {
  Logger myLog = Logger.getLogger(this.getClass());
  InterfaceInfoProceso m_iip;
  InterfaceSesionUsuario m_isu;

  /**
   * May be null, and then no rollback is marked on failure.
   */
  SessionContext m_sc = null;
  
  /**
   * When true, the connection check and the remote query are skipped, and the remote result is an
   * empty map.
   */
  boolean pruebaLocal =false;

	/**
	 * Constructor. 
	 * 
	 * @param _iip InterfaceInfoProceso para pasar datos, errores,  etc
	 * @param _isu Información del usuario 
	 * @param _sc SessionContext para el tratamiento de errores
	 * 
	 */
  public SrvConsultarAnotarPrestaciones(InterfaceInfoProceso _iip, 
      InterfaceSesionUsuario _isu, SessionContext _sc) {
    m_iip = _iip;
    m_isu = _isu;
    m_sc = _sc;
	}

  /**
   * Se ejecuta la acción pedida en m_iip.getClave
   */
  public InterfaceInfoProceso realizaAccion() {
    try {
      String accion = m_iip.getClave();
      // An unknown key returns m_iip unchanged with no message. Any exception, including a null
      // key, adds ERDEM0002.
      if (accion.equals("CONSULTA")) {    
        return procesarConsulta();
      }
      if (accion.equals("CONSULTA_ORACLE")) {    
        return procesarConsultaOracle();
      }
    } catch (Exception e) {
      myLog.error(
        "realizaAccion(). Excepción. " + e.getMessage() + "\n m_iip.getClave():"
        + m_iip.getClave());
      // Error genérico
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
    }
    return m_iip;
	}
  
	/**
	 * Prepara los datos para una búsqueda en oracle.
	 * 
	 * @return InterfaceInfoProceso r
	 */
  private InterfaceInfoProceso procesarConsultaOracle() {
   
	Map hDatosPantalla = (Map) m_iip.getDatos(0);
	// The deep copy is taken before "infoPfs" is added, so the restore below gives the caller back
	// the screen map exactly as it arrived.
	Map datosEntrada = DeepClone.clone(hDatosPantalla);
	String perCod = (String)hDatosPantalla.get("CAM_PFS_COD");
	String perTipDoc = (String)hDatosPantalla.get("CAM_PFS_TIP_DOC");
	String perNumDoc = (String)hDatosPantalla.get("CAM_PFS_NUM_DOC");
	String perLetDoc = (String)hDatosPantalla.get("CAM_PFS_LET_DOC");
	InfoPfs infoPfs = new InfoPfs();
	infoPfs.put("CAM_PFS_COD", perCod);
	infoPfs.put("CAM_PFS_TIP_DOC", perTipDoc);
	infoPfs.put("CAM_PFS_NUM_DOC", perNumDoc);
	infoPfs.put("CAM_PFS_LET_DOC", perLetDoc);
	// Volveremos a rellenar el mapa para que llegue a la clase EE con la
    // información del infoPfs y luego vacío.
	hDatosPantalla.put("infoPfs", infoPfs);
	// procesarConsulta reads getDatos(0), so the enriched map must be the only entry in the list.
	m_iip.getDatos().clear();
	m_iip.addDatos(hDatosPantalla);
	m_iip = procesarConsulta();
	// The maps built by the query are dropped and the input copy is put back. Only the error,
	// warning and informative message maps carry the outcome back to the caller.
	m_iip.getDatos().clear();
	m_iip.addDatos(datosEntrada);
	 // Devolvemos los datos  
    	return m_iip;
  }

  /**
   * Con los datos introducidos en la pantalla premenor, obtiene
   * los mismos datos para un permanecenor en PFS realizando las 
   * validaciones para anotar en su historial una prestación
   * 
   * @return InterfaceInfoProceso
   */
  private InterfaceInfoProceso procesarConsulta() {
	  UtilesServidorDem utilesServDem = new UtilesServidorDem();
	 
	  // Se devuelve el iip.
	    try {

	      if (myLog.isDebugEnabled()) myLog.debug(
	        "Entrada en procesarConsulta " + m_iip.getDatos());
	      if (consultaDemanda()) {
	        return procesarConsultaAntonaPrestaciones();
	      }
	      // Mostrar la salida al depurar
	      if (myLog.isDebugEnabled()) myLog.debug(
	        "Salida de procesarConsulta" +m_iip.getDatos());
	    } catch (Exception e) {
	      // Only logged: no message is added here, so the caller relies on what the inner methods
	      // recorded.
	      myLog.error(
	        "procesarConsulta(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
	    }
	  return m_iip;
  }
    
    /**
     * Realiza las consultas al servicio remoto para obtener la situación
     * en organismo de referencia y nosotros.
     * Comprobamos si se puede hacer la anotación
     * Si se puede la realiza y vuelve al inicio presentando los datos previos 
     * @return InterfaceInfoProceso
     * @throws Exception
     */
private InterfaceInfoProceso procesarConsultaAntonaPrestaciones() throws Exception {
	if (myLog.isDebugEnabled()) myLog.debug(
      "Entrada en procesarConsultaAntonaPrestaciones() " + m_iip);
	boolean isNewPin = false;
	UtilesServidorDem utilesServDem = new UtilesServidorDem();
	EJBFachadaDemanda ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
	InfoDem infoDemPres = new InfoDem();
	InfoError oInfoError = m_iip.getMapaMsgErrores(); 

	HashMap hHashRetorno = new HashMap();
	ArrayList aErrores = new ArrayList();
	Connection conexion = null;
	UtilidadesDatos utiles = UtilidadesDatos.getInstancia();

    try {
      // Se cogen los datos obtenidos de pantalla
      HashMap hDatosConsulta = (HashMap) m_iip.getDatos(0);
      // Se vacía la lista de datos
      m_iip.getDatos().clear();

      InfoPfs oInfoPfsInicial = (InfoPfs) hDatosConsulta.get(
        "infoPfs");
      InfoDem oInfoDemInicial = (InfoDem) hDatosConsulta.get("infoDem");
      if (myLog.isDebugEnabled()) myLog.debug(
        "Llamada a consultarDatosPrestaciones con demanda " + oInfoDemInicial);
      if (myLog.isDebugEnabled()) myLog.debug(
        "Llamada a consultarDatosPrestaciones con iip " + m_iip);

      // Con los datos a nivel local se consultar los datos de prestaciones
      // en remoto.
      // Se realiza una consulta remota para ver:
      // *La situación del permanecenor en SRPS
      // *La situación del permanecenor en el otro organismo si fuese necesario
      //  para ver si procede anotar en nuestro historial la prestación.
      HashMap resultPrestaciones= new HashMap();
      if(!pruebaLocal){
      resultPrestaciones = utilesServDem.consultarDatosPrestaciones(m_iip, 
        m_isu, oInfoDemInicial, (String) oInfoPfsInicial.get(
          "CAM_PFS_TIP_DOC"), (String) oInfoPfsInicial.get("CAM_PFS_NUM_DOC"), 
        (String) oInfoPfsInicial.get("CAM_PFS_LET_DOC"), m_iip.getModulo(), 
        		m_iip.getProceso());
      }
      if (myLog.isDebugEnabled()) myLog.debug(
        "Vuelta de consultarDatosPrestaciones con " + resultPrestaciones + 
        "***");
      infoDemPres = (InfoDem) resultPrestaciones.get("infoDem");
      if(infoDemPres!=null){
        // The remote demand takes its procedencia from the local one.
        infoDemPres.setProcedencia(oInfoDemInicial.getProcedencia());
      }else{
        infoDemPres=new InfoDem();
        // With no remote demand, the remote "ERROR" list is put on an empty demand so
        // comprobacionesErrores can translate it.
        infoDemPres.setErrores((List) resultPrestaciones.get("ERROR"));
      }
      
      
      // Se realiza la traducción de los errores para que sean los de pantalla.
      boolean noError = true;
      
      if (myLog.isDebugEnabled()) myLog.debug(
        "Comprobación de errores de remoto " + infoDemPres + "\n " + oInfoError + 
        "***");
      noError = utilesServDem.comprobacionesErrores(infoDemPres, oInfoError, m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos(), m_sc, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
      
      if (myLog.isDebugEnabled()) myLog.debug(
      "Volvemos de la traducción con iip " + m_iip);
      if (myLog.isDebugEnabled()) myLog.debug(
      "Volvemos de la traducción con la demanda " + infoDemPres );
		
	  // Comprobamos si existe el aviso ARDEM0025.
	  if (m_iip.getMapaMsgAdvertencias().contieneError("ARDEM0025")) {
		oInfoDemInicial.put("CAM_DEM_CAU_ALT_PRS", null);
		oInfoDemInicial.put("CAM_DEM_FEC_INI_PRS", null);
		oInfoDemInicial.put("CAM_DEM_CAU_BAJ_PRS", null);
		oInfoDemInicial.put("CAM_DEM_FEC_FIN_PRS", null);
		oInfoDemInicial.put("CAM_DEM_BAS_REG", null);
		oInfoDemInicial.put("CAM_DEM_TIP_ERE", null);
		oInfoDemInicial.put("CAM_DEM_FEC_INI_ERE", null);
		oInfoDemInicial.put("CAM_DEM_FEC_FIN_ERE", null);
	  }
     
      
      // Si no ha ocurrido ningún error en la consulta remota
      // se procede a realizar el alta en el historial de la prestación.
      infoDemPres.getErrores().clear();
      if (myLog.isDebugEnabled()) myLog.debug(
        "El resultado de remoto es " + noError);
      if (noError) {
        // Se crea un HashMap con los datos de la prestación
        // que se enviarán para anotar en el historial.
        HashMap hDatosPrestacion = new HashMap();
        HashMap hDatosERE = new HashMap();
        hDatosPrestacion.put("CAM_DEM_CAU_ALT_PRS", infoDemPres.get(
          "CAM_DEM_CAU_ALT_PRS"));
        hDatosPrestacion.put("CAM_DEM_CAU_BAJ_PRS", infoDemPres.get(
          "CAM_DEM_CAU_BAJ_PRS"));
        hDatosPrestacion.put("CAM_DEM_FEC_INI_PRS", infoDemPres.get(
          "CAM_DEM_FEC_INI_PRS"));
        hDatosPrestacion.put("CAM_DEM_FEC_FIN_PRS", infoDemPres.get(
          "CAM_DEM_FEC_FIN_PRS"));
        hDatosPrestacion.put("CAM_DEM_BAS_REG", infoDemPres.get("CAM_DEM_BAS_REG"));
        hDatosPrestacion.put("CAM_DEM_IND_PRE", infoDemPres.get("CAM_DEM_IND_PRE"));

        hDatosERE.put("CAM_DEM_TIP_ERE", infoDemPres.get("CAM_DEM_TIP_ERE"));          
        hDatosERE.put("CAM_DEM_FEC_INI_ERE",
          infoDemPres.get("CAM_DEM_FEC_INI_ERE"));
        hDatosERE.put("CAM_DEM_FEC_FIN_ERE",
        infoDemPres.get("CAM_DEM_FEC_FIN_ERE"));


        String sActividadEconomicaPres = (String) infoDemPres.get(
          "CAM_DEM_ACT_ECO_PRE");
        String sUAG = (String) oInfoDemInicial.get("CAM_DEM_UAG_CAP_SIT");
        String sEG = (String) oInfoDemInicial.get("CAM_DEM_ID_ENT_GES_CAP_SIT");
        // Se anotan las modificaciones de la prestación (si existen)
        // en la tstatman.
        if (myLog.isDebugEnabled()) myLog.debug(
          "La demanda está en alta,suspensión o baja " +
              "anoto la prestación realizarAnotacionPrestacion " + 
              hDatosPrestacion + "\n" + hDatosERE);
         try {
	    	String tipoDoc = (String) oInfoDemInicial.get("CAM_PFS_TIP_DOC");
	    	String numDoc = (String) oInfoDemInicial.get("CAM_PFS_NUM_DOC");
	    	String letDoc = (String) oInfoDemInicial.get("CAM_PFS_LET_DOC");
	    	// This runs before the annotation, and a failure here is only logged so the annotation
	    	// still goes ahead.
	    	ejbFachadaDem.igualarHistorial(tipoDoc, numDoc, letDoc, "01", m_iip.getModulo(), m_iip.getProceso(), m_isu);  
    	 } catch (Exception e) {
  			myLog.error("Error al igualar el historial de sit adm ", e);
    	 }	    
        // Se llama al método que realiza la anotación de la prestación:
        // 1*Alta en histórico de datos prestación de la demanda
        // 2*Alta en tstatman del cambio en el tipo de prestacion
        // 3*Cambio en el último movimiento del permanecenor
        //   a) cancelado --> inscrito prestación

			HashMap resultadoAnotPres = utilesServDem.
                                        realizarAnotacionPrestacion(m_iip,
			                                                        m_isu,
			                                                        m_sc, 
			                                                        oInfoDemInicial,
			                                                        oInfoPfsInicial, 
			                                                        null, 
			                                                        hDatosPrestacion,
                                                                      hDatosERE, 
			                                                        sActividadEconomicaPres, 
			                                                        sUAG, sEG);
			// Procesar la salida obtenida
			if (myLog.isDebugEnabled()) myLog.debug(
		    "Vuelvo de anotar la prestación con " + resultadoAnotPres);
			// If "RESULTADO" is missing, this throws and the outer catch adds ERDEM0002.
			String sResultado = (String) resultadoAnotPres.get("RESULTADO");
			if (sResultado.equalsIgnoreCase("Error")) {          
				myLog.warn("Error al realizarAnotacionPrestacion");
				// En caso de que se produzca algún error y haya un SessionContext,
				// se marcará para el ROLLBACK
				if (m_sc != null) {
				  // Rollback is marked only when the constructor got a SessionContext.
				  utilesServDem.marcaParaRollback(m_sc, m_iip.getMapaMsgErrores());
				}
				// A "RESULTADO" of 1 tells the caller the annotation failed. "ERROR" holds an
				// empty list when the annotation gave no codes.
				hHashRetorno.put("RESULTADO", new Integer(1));
				if (resultadoAnotPres.get("ERROR") != null) {
					aErrores = (ArrayList) resultadoAnotPres.get("ERROR");
					// When the annotation returns its own errors, they replace every message
					// already in the error map, including those translated from the remote query.
					m_iip.getMapaMsgErrores().clear();
			 		for (int i = 0; i < aErrores.size(); i++) {
			 			m_iip.getMapaMsgErrores().addError((String) aErrores.get(i));
			 		}
				}
				hHashRetorno.put("ERROR", aErrores);
				m_iip.addDatos(hHashRetorno);              
			} else { // No hay error, vuelvo al jsp   
				// Si se trae la información informativa (INFO) se rellena el MapaMsgInformativos del iip
				if (resultadoAnotPres.get("INFO") != null) {
					aErrores = (ArrayList) resultadoAnotPres.get("INFO");
					m_iip.getMapaMsgInformativos().clear();
					for (int i = 0; i < aErrores.size(); i++) {
						m_iip.getMapaMsgInformativos().addError((String) aErrores.get(i));
					}
				} else {
					String haRenovado = (String) resultadoAnotPres.get("RENOVACION");
					// An empty "RENOVACION" counts as absent and gives "N".
					if (resultadoAnotPres.get("RENOVACION") != null && !((String) resultadoAnotPres.get("RENOVACION")).equalsIgnoreCase("")) {
						hHashRetorno.put("emitirDarde", (String) resultadoAnotPres.get("RENOVACION"));
					} else {
						hHashRetorno.put("emitirDarde", "N");
					}
					// The annotation result is merged into the local demand before isNewPin,
					// because isNewPin reads CAM_DEM_COD_SIT_ACT_NUE and the other fields from the
					// merged demand.
					oInfoDemInicial.putAll((InfoDem) resultadoAnotPres.get("infoDem"));
					isNewPin = isNewPin(oInfoDemInicial);
					hHashRetorno.put("emitirPIN", isNewPin ? "S" : "N");
				}
				// Se marca el EH como igualado satisfactoriamente para los cambios
				// en la situación en ERO
				try {
					String tipoDoc = (String) oInfoDemInicial.get("CAM_PFS_TIP_DOC");
					String numDoc = (String) oInfoDemInicial.get("CAM_PFS_NUM_DOC");
					String letDoc = (String) oInfoDemInicial.get("CAM_PFS_LET_DOC");
					// This runs only after a successful annotation, and, like the earlier call, a
					// failure is only logged.
					ejbFachadaDem.igualarHistorial(tipoDoc, numDoc, letDoc, "04", m_iip.getModulo(), m_iip.getProceso(), m_isu);    
				} catch (Exception e) {
					myLog.error("Error al igualar el historial de ero ", e);
				}
		 		//El vector de errores al final no informado
		 		if (!oInfoDemInicial.getErrores().isEmpty() && oInfoDemInicial.getErrores().size() > 0) {
		 			// Errors gathered on the local demand move to the error map and are then
		 			// cleared, so the returned "infoDem" carries none.
		 			oInfoError.addError( oInfoDemInicial.getErrores());
		 		}
		 		oInfoDemInicial.getErrores().clear();                       
		 		hHashRetorno.put("infoDem", oInfoDemInicial);
		 		hHashRetorno.put("infoPfs", oInfoPfsInicial);
		 		Map auditoria = utiles.rellenarAuditoria(m_isu);
				// The connection is opened only on the success path. It is closed in the finally
				// block below.
				conexion = utiles.getConnectionTX();
				ejbFachadaDem.insertarTipoAccion(conexion, (String) oInfoPfsInicial.get("CAM_PFS_COD"),
								"19", auditoria);
		        m_iip.addDatos(hHashRetorno);
			}
      } else {
        // The failure path adds no "RESULTADO" key. The caller gets the remote demand and the
        // local person data.
        myLog.warn("Error al consultarDatosPrestaciones");
        hHashRetorno.put("infoDem", infoDemPres);
        hHashRetorno.put("infoPfs", oInfoPfsInicial);
        m_iip.addDatos(hHashRetorno);
      }

    } catch (Exception e) {
      myLog.error("procesarConsultaAntonaPrestaciones()" + 
                  ". Excepción." + e.getMessage() + 
                  "\n m_iip.getDatos():" + m_iip.getDatos());
      oInfoError.addError("ERDEM0002");
    }

    finally {
    	try {
    		utiles.closeConnection(conexion);
    		// The finally block releases the facade on every path. A failure while releasing is
    		// only logged.
    		if (ejbFachadaDem != null) ejbFachadaDem.remove();
    	} catch (Exception e) {
    		myLog.error("procesarConsultaAntonaPrestaciones()" +". Excepción(3) al borrar la instancia del EJBFachadaDemanda");
    	}
    }

    if (myLog.isDebugEnabled()) myLog.debug(
      "Salimos de procesarConsultaAntonaPrestaciones " + m_iip);
    return m_iip;
  }



  /**
   * Consulta la demanda a nivel local
   * Se realizan una serie de comprobaciones para saber si se puede
   * realizar la consulta de prestaciones.
   * @return bRetorno - indicador de si se ha obtenido o no la demanda
   *          satisfactoriamente.
   */
  private boolean consultaDemanda() throws Exception {
	boolean bRetorno = true;
	UtilesServidorDem utilesServDem = new UtilesServidorDem();
	EJBFachadaDemanda ejbFachadaDem = null;

	InfoPfs oInfoPfsDatos = new InfoPfs();
	InfoDem oInfoDemDatos = new InfoDem();
	HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
	InfoError oInfoError = m_iip.getMapaMsgErrores();
	InfoError oInfoErrorAdver = m_iip.getMapaMsgAdvertencias();
	InfoError oInfoErrorCorrec = m_iip.getMapaMsgInformativos();   
	boolean  lbExisteLocal = true;
	String indBloAgr = null;
	// Sesión tuxedo
    if(!UtilesReglas.conexionTuxedo() && !pruebaLocal){
      oInfoError.addError("IRDEM0069");
      bRetorno = false;
    }
      // Se obtiene la PFS        
    if (oInfoError.isEmpty() && bRetorno) {
      try {
        InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");         
        ConsultasPfs lconsultasPfs = new ConsultasPfs();
        oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla); 
         if (myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);
      } catch (Exception e) {
        myLog.error("consultaCambSitAdm()" +
                    ". Excepción(1).\n hDatosPantalla:" + hDatosPantalla);
        // This uses the two-argument form, with field "CAM_ERR", unlike the other codes here.
        oInfoError.addError("CAM_ERR", "ERDEM0002");
        bRetorno = false;
      }
    }
    
   try { 
    // Se obtiene la demanda a nivel local SIN actualizar con ZG
	if (oInfoError.isEmpty() && bRetorno) {
		ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
		// Se comprueba que la persona es demandante de empleo
		// El procedimiento a seguir es comprobar a nivel
		// local si existe y es demandante en el organismo.
		String tipoDocumento = (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
		String numeroDocumento = (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
		String letraDocumento = (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC");	
		
		try {
			if (myLog.isDebugEnabled()) myLog.debug("Consulta local");
            oInfoDemDatos = ejbFachadaDem.consultarLocal(
	            	tipoDocumento,
					numeroDocumento, 
					letraDocumento, 
					m_isu, 
					m_iip.getModulo(), m_iip.getProceso());
			lbExisteLocal = oInfoDemDatos.getExiste();
		} catch (Exception e) {
          bRetorno = false;
          myLog.error("consultaDemanda()" +
                      ". Excepción(1).\n oInfoPfsDatos:" + oInfoPfsDatos);
          // When the local query throws, lbExisteLocal stays true, so ERDEM0077 is not added. The
          // failure is recorded on the demand only.
          oInfoDemDatos.addError("ERDEM0002");
		}

	    if (!lbExisteLocal) {
	    	oInfoError.addError("ERDEM0077");
	    	bRetorno = false;		
	    }
	}

    // Comprobamos el estado de la demanda a nivel local.
    // Si está cancelada, candidata, historizada o trasladada no se realiza la consulta.
    if (oInfoError.isEmpty() && bRetorno) {
		// Both this check and the state checks below run, so a demand can get ERDEM0224 plus a
		// state error.
		if (!UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, m_iip.getInterfaceTV())) {
			myLog.warn("Demanda no está inscrita en la CA");
			oInfoError.addError("ERDEM0224");
			bRetorno = false;
		}
		// Estado Cancelada.
		if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")) {
			myLog.warn("Demanda en estado cancelada");
			oInfoError.addError("ERDEM0078");
			bRetorno = false;
		}else
		// Estado Candidata.
		if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("O")) {
			myLog.warn("Demanda en estado candidata");
			oInfoError.addError("ERDEM0064");
			bRetorno = false;
		}else
		// Estado Historizada.
		if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("H")) {
			myLog.warn("Demanda en estado historizada");
			oInfoError.addError("ERDEM0275");
			bRetorno = false;
		}else
		if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("T")) {
			myLog.warn("Demanda en estado trasladada");
			oInfoError.addError("ERDEM0316");
			bRetorno = false;
		}
    } else {
    	// An earlier step has failed.
    	bRetorno = false;
    }
    }catch (Exception ex) {
		myLog.error("consultaDemanda()" +
					". Excepción(2).\n oInfoPfsDatos:" + oInfoPfsDatos );
		oInfoError.addError("ERDEM0002");
		bRetorno = false; 
    }
    finally {
    	// This runs on every path, even after a failure, so datos always ends as one map with
    	// "infoPfs", "infoDem" and "infoError". procesarConsultaAntonaPrestaciones reads that map
    	// through getDatos(0), so consultaDemanda must run first.
    	m_iip.getDatos().clear();
    	HashMap hDatos = new HashMap();
    	hDatos.put("infoPfs", oInfoPfsDatos);
    	hDatos.put("infoDem", oInfoDemDatos);
    	hDatos.put("infoError", oInfoError);
    	m_iip.addDatos(hDatos);
		try {
			if (ejbFachadaDem != null) ejbFachadaDem.remove(); 
		} catch (Exception e) {
			myLog.error("consultaDemanda()" +". Excepción(3) al borrar la instancia del EJBFachadaDemanda");    		
		}
    }
	
	return bRetorno;
  }

	/**
	 * Indica si hay que emitir un PIN o no
	 * 
	 * @param oInfoDem InfoDem
	 * @return indicador si hay que emitir PIN o no
	 */
	private boolean isNewPin(InfoDem oInfoDem) {
		boolean isNewPin= false;
		String m_codSitAnt = (String) oInfoDem.get("CAM_DEM_COD_SIT_ACT");
		String m_codSitAct = (String) oInfoDem.get("CAM_DEM_COD_SIT_ACT_NUE");
		String estadoDem = (String)oInfoDem.get("CAM_DEM_EST_DEM");
		String cauSitAct = (String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT");
		String szFechaUltModDatCur = (String)oInfoDem.get("CAM_DEM_FEC_MOD_CUR");
		try{
			Fecha fechaUltModDatCur = new Fecha(szFechaUltModDatCur);
			Fecha fHoy = new Fecha();
			int iDiferenciaMeses = fHoy.diferenciaMeses(fechaUltModDatCur);
			if (myLog.isDebugEnabled())
				myLog.debug("Duty.. --> codSitAnt: " + m_codSitAnt);
			if (myLog.isDebugEnabled())
				myLog.debug("Duty.. --> CodSitAct: " + m_codSitAct);
			// The situation must go from "B" to "A" and at least one extra condition must hold.
			// Example: state "C", cause "050" and curriculum data last changed 20 months ago gives
			// true. The same at 17 months gives false.
			if (m_codSitAnt.equals("B")
					&& m_codSitAct.equals("A")
					&&  
						(// Existe un estado diferente a "C"
							(estadoDem!=null && !estadoDem.equals("C"))
							//o la causa de la situación actual es 077 o 103
							|| (cauSitAct!=null &&(cauSitAct.equals("077") || cauSitAct.equals("103")))
							//o han pasado al menos 18 meses desde la última modificación de los datos curriculares
							||(!fechaUltModDatCur.esNulo() && iDiferenciaMeses >= 18) )){
				isNewPin=true;
			}
		}catch (FechaException e){
			myLog.error("Error en isNewPin "+ e);
			return false;			
		}
 	    return isNewPin;
	}
	
}

package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;

import org.apache.log4j.Logger;

/*----------------------------------------------------------------------------------------------------
                       Descripción 
------------------------------------------------------------------------------------------------------
El modulo SrvInformeDocComVariaAdminis implementa las acciones de la funcionalidad Informe documento de comprobación tras variación administrativa.
-----------------------------------------------------------------------------------------------------						
*/
/**
 * Peticiones servidor Informe Documento Comprobación tras variación administrativa.
 */
public class SrvInformeDocComVariaAdminis implements InterfaceAcciones {

	Logger myLog = Logger.getLogger(this.getClass());
  
  InterfaceInfoProceso m_iip;
  InterfaceSesionUsuario m_isu;
  SessionContext m_sc;
  
  /**
   * Constructor.
   * @param _iip Objeto InterfaceInfoProceso que contiene la acción pedida y la información necesaria (si la hay) para realizar la acción.
   * @param _isu Objeto InterfaceSesionUsuario donde están los datos necesarios de la sesión.
   * @param _sc Contexto de sesión.
   */
  public SrvInformeDocComVariaAdminis(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
    m_iip = _iip;
    m_isu = _isu;
    m_sc = _sc;
  }
  
  /**
   * Método que con la clave que tiene el objeto m_iip llama al caso de uso correspondiente y delega la transacción al método necesario.
   *@return Objeto InterfaceInfoProceso con los datos necesarios modificados
   * 
   */
  public InterfaceInfoProceso realizaAccion() {
    // Only CONSULTA is handled. Other keys return m_iip as received, and a null key ends in
    // ERDEM0002.
    String accion = "";
    try {
      accion = m_iip.getClave();
	  if (myLog.isDebugEnabled()) myLog.debug("Llegar al servidor, llega...");
      
      if (accion.equals("CONSULTA")) {
        return procesarInformeDocComVariaAdminis();
      }
     
    } catch (Exception e) {
      myLog.error(e + "realizaAccion(). Excepción." + "\n m_iip.getClave():" + m_iip.getClave());
      //Error en el proceso, se debe localizar el origen de la llamada.
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
    }
    return m_iip;
  }
  
  /**
  * Descripción: Consulta el Informe Documento Comprobación tras variación administrativa
  * @return m_iip
  */
  private InterfaceInfoProceso procesarInformeDocComVariaAdminis() {

    try {
		  if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarInformeDocComVariaAdminis");

      // The preparation step reads slot 0, which the query step replaces with the report map. If
      // the query fails before that, slot 0 still holds the screen data, the preparation finds no
      // "infoPfs", and the destination action is cleared.
      consultaDocComVariaAdminis();
      prepararTransferenciaDocComVariaAdminis();

	  if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarDocComVariaAdminis" + m_iip.getDatos());
    } catch (Exception e) {
      myLog.error(e + "procesarInformeDocComVariaAdminis(). Excepción." + "\n m_iip.getDatos():" + m_iip.getDatos());
      //Error en el proceso, se debe localizar el origen de la llamada.
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
    }

    return m_iip;
  }

  /**
  * Descripción: Accede al servicio para consultar la persona, la demanda y su historial de variación administrativa
  * @throws java.lang.Exception
  * @return resultado de las comprobaciones; false si se produce una excepción
  */
  private boolean consultaDocComVariaAdminis() throws Exception {

    boolean bRetorno = true;
    HashMap hDatosPantalla;
    HashMap hPantalla;
    HashMap hDatos = new HashMap();
    InfoPfs oInfoPfs;
    InfoDem oInfoDemDatos;
    UtilesServidorDem utilesServDem = new UtilesServidorDem();
    ConsultasPfs consultaPfs;
    Entidades entidad;
    MantenPfs manteninicio;
    
    InfoError oInfoError = m_iip.getMapaMsgErrores();
    InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
    InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
    
    EJBFachadaDemanda ejbFachadaDem = null;

    try {
		
      hDatosPantalla = (HashMap) m_iip.getDatos(0);
	  if (myLog.isDebugEnabled()) myLog.debug("hDatosPantalla" + hDatosPantalla);

      hPantalla = (HashMap) hDatosPantalla.get("hPantalla");
      
      // Screen fields seed the person lookup. The returned InfoPfs replaces it and supplies the
      // document type, number and letter used for both demand queries.
      oInfoPfs = new InfoPfs();
      oInfoPfs.putAll(hPantalla);
      consultaPfs = new ConsultasPfs();
      oInfoPfs = consultaPfs.consultaPfs(m_iip, m_isu, oInfoPfs);
      
      // These fixed values go to the demand facade, while the error checks below use the module
      // and process from m_iip.
      String modulo = "DEM";
      String proceso = "DOCUMENTO_VARIACION_ADMIN";
      
      //---- consultamos la demanda
      
      if (myLog.isDebugEnabled()) myLog.debug("Consultamos la demanda");
      
      ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
      oInfoDemDatos = ejbFachadaDem.consultarLocal(
    	  (String)oInfoPfs.get("CAM_PFS_TIP_DOC") ,
    	  (String)oInfoPfs.get("CAM_PFS_NUM_DOC"), 
    	  (String)oInfoPfs.get("CAM_PFS_LET_DOC"),                      
    	  m_isu, 
    	  modulo, proceso
      );
      
      // Checks run only when a demand was found. A missing demand skips them and still lets the
      // history query run if no error was recorded.
      if (myLog.isDebugEnabled()) myLog.debug("Demanda consultada" + oInfoDemDatos);
      
      //---- comprobaciones
      
      if(oInfoDemDatos!=null && oInfoDemDatos.getExiste()){
        
        // Comprobaciones Maestro Demandas
        bRetorno = utilesServDem.comprobacionesErrores(
          oInfoDemDatos, 
          oInfoError,
          oInfoAdvice, 
          oInfoInfor,
          null, 
          m_iip.getModulo(), 
          m_iip.getProceso(), 
          m_iip.getClave()
        );
        
        // tienePrivilegios only selects which warning is logged. It is false only when the checks
        // failed and ERADM0291 or ERDEM0367 is in the error map.
        boolean tienePrivilegios = true;
        
        // comprobación del estado de la demanda
        
        String estadoDem = 
          (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
		
        // The status is compared trimmed and case-insensitively. "T" adds ERDEM0316, "O" adds
        // ERDEM0081, and any other value adds nothing.
        if(estadoDem!=null && estadoDem.trim().equalsIgnoreCase("T")){
        	
        	oInfoError.addError("ERDEM0316"); 
        	
        }else if(estadoDem!=null && estadoDem.trim().equalsIgnoreCase("O")){
        	
        	oInfoError.addError("ERDEM0081");
        	
        }
        
        // errores que indican falta de privilegios sobre la demanda
        if(!bRetorno && oInfoError!=null && oInfoError.contieneError("ERADM0291")){
          tienePrivilegios = false;
        }        	
        
        if(!bRetorno && oInfoError!=null && oInfoError.contieneError("ERDEM0367")){
          
          tienePrivilegios = false;
          
        }          
        
        if(tienePrivilegios){
              
            myLog.warn("El gestor tiene privilegios para acceder a la demanda");
              
          }else{
              
            myLog.warn("El gestor no tiene privilegios para acceder a la demanda");
            
          }
        }
      
      
      // This stays null when any error is already recorded, so the history is never queried after
      // a failed demand check or a "T" or "O" status.
      InfoDem oInfoDemHis = null;
      
      if(oInfoError == null || oInfoError.isEmpty()){
        
        //---- consultamos el historial
        
        if (myLog.isDebugEnabled()) myLog.debug("Consultamos el historial");      
        
    	oInfoDemHis = ejbFachadaDem.consultarDemVariacionAdministrativa(
    	  (String)oInfoPfs.get("CAM_PFS_TIP_DOC"),
    	  (String)oInfoPfs.get("CAM_PFS_NUM_DOC"),
    	  (String)oInfoPfs.get("CAM_PFS_LET_DOC"),
    	  m_isu,
    	  modulo, proceso
        );         
        
        // The history check result overwrites bRetorno from the demand check.
        if (myLog.isDebugEnabled()) myLog.debug("Historial consultado" + oInfoDemHis);
        
        //---- comprobaciones historial
          
        bRetorno = utilesServDem.comprobacionesErrores(
          oInfoDemHis, 
          oInfoError,
          oInfoAdvice, 
          oInfoInfor,
          null, 
          m_iip.getModulo(), 
          m_iip.getProceso(), 
          m_iip.getClave()
        );
      }

      // Información de la Entidad Gestora del usuario
      
      String idETG = m_isu.getIdEntidadGestora();
      // The process data is cleared only after every query, so an exception above leaves the
      // screen map in slot 0.
      entidad = new Entidades();
      HashMap infoEntidad = entidad.obtenerDireccionEG(idETG);
      
      //---- montamos los datos
      
      m_iip.getDatos().clear();
      
      // Auditamos por si es una persona física confidencial
      ArrayList alInfo = new ArrayList();
      // The audit takes a list, so the single person is wrapped in one.
      alInfo.add(oInfoPfs);
      manteninicio = new MantenPfs();
      manteninicio.auditaConsultasInformesPfsConfidenciales(alInfo, m_isu);
      // infoDem and infoDemHis may be null here; the preparation step treats null as having no
      // errors.
      hDatos.put("infoPfs", oInfoPfs);
      hDatos.put("infoDem", oInfoDemDatos);
      hDatos.put("infoDemHis", oInfoDemHis);
      hDatos.put("infoEntidad", infoEntidad);
      
	  if (myLog.isDebugEnabled()) myLog.debug("infoPfs" + oInfoPfs);
	  if (myLog.isDebugEnabled()) myLog.debug("infoDem" + oInfoDemDatos);
	  if (myLog.isDebugEnabled()) myLog.debug("infoDemHis" + oInfoDemHis);
	  if (myLog.isDebugEnabled()) myLog.debug("infoEntidad" + infoEntidad);
      
      // This empty action is provisional, because prepararTransferenciaDocComVariaAdminis sets
      // accionDest again from scratch.
      if (oInfoError != null && !oInfoError.isEmpty()) {
        hDatos.put("accionDest", "");
      }
	  if (myLog.isDebugEnabled()) myLog.debug("Datos consultados" + hDatos);
      m_iip.addDatos(hDatos);
      
    } catch (Exception e) {
      myLog.error(e + "consultaDocComVariaAdminis(). Excepción." + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
      oInfoError.addError("ERDEM0002");
      bRetorno = false;
    } finally {
      // This runs on success and failure, so the facade is removed after both demand queries.
      if (ejbFachadaDem != null) ejbFachadaDem.remove();
    }

    return bRetorno;
  }

  /**
  * Descripción: Llamada desde el procesarInformeDocComVariaAdminis(), sirve para preparar los datos necesarios para el envío al controlador de capa de negocio.
  * @return false si hay errores, true en otro caso
  */
  private boolean prepararTransferenciaDocComVariaAdminis() {

    boolean bRetorno = true;
    HashMap hDatos;
    InfoPfs _hInfoPfs;
    InfoDem _hInfoDem;
    InfoDem _hInfoDemHis;
    InfoError oInfoError = m_iip.getMapaMsgErrores();
    
    try {

      hDatos = (HashMap) m_iip.getDatos(0); 
     
      _hInfoPfs = (InfoPfs)hDatos.get("infoPfs");
      _hInfoDem = (InfoDem)hDatos.get("infoDem");
      _hInfoDemHis = (InfoDem)hDatos.get("infoDemHis");
      
      hDatos.put("moduloDest", "DEM");
      // The report action is the default and is replaced by an empty action whenever any check
      // below sets bRetorno to false.
      hDatos.put("accionDest", "deminfovariadmi");
      
      // Comprobamos los posibles errores
      
      if (oInfoError != null && !oInfoError.isEmpty()) {
        myLog.warn("Errores en consulta Informe Documento Variación Administrativa. InfoError.");
        bRetorno = false;
      }
      
      if (_hInfoPfs == null) {
        myLog.warn("Error en consulta Informe Documento Variación Administrativa. InfoPfs vacio.");
        bRetorno = false;
      }
      
      // Each later check requires bRetorno to be still true, so only the first source with errors,
      // in the order person, demand, history, has its errors copied. None are copied if the error
      // map was already non-empty.
      if (bRetorno && _hInfoPfs != null && _hInfoPfs.getErrores() != null && !_hInfoPfs.getErrores().isEmpty()) {
        myLog.warn("Errores en consulta Informe Documento Variación Administrativa. InfoPfs.");
        
        // A person that does not exist gets the single code ERPFS0048 under CAM_ERR instead of its
        // own errors.
        if(!_hInfoPfs.getExiste()){
          myLog.warn("La Persona Física no existe");
          oInfoError.addError("CAM_ERR","ERPFS0048");
        }else{
          oInfoError.addError(_hInfoPfs.getErrores());
        }
        
        bRetorno = false;
      }
      
      if (bRetorno && _hInfoDem != null && _hInfoDem.getErrores() != null && !_hInfoDem.getErrores().isEmpty()) {
        myLog.warn("Errores en consulta Informe Documento Variación Administrativa. InfoDem.");
        
        // A missing demand and a missing history both report ERDEM0077 under CAM_ERR.
        if(!_hInfoDem.getExiste()){
          myLog.warn("La Demanda no existe");
          oInfoError.addError("CAM_ERR","ERDEM0077");
        }else{
          oInfoError.addError(_hInfoDem.getErrores());
        }
        
        bRetorno = false;
      }
	  
		if (bRetorno && _hInfoDemHis != null && _hInfoDemHis.getErrores() != null && !_hInfoDemHis.getErrores().isEmpty()) {
		  myLog.warn("Errores en consulta Informe Documento Variación Administrativa. InfoDemHis.");
		  
		  if(!_hInfoDemHis.getExiste()){
			myLog.warn("La Demanda no existe");
			oInfoError.addError("CAM_ERR","ERDEM0077");
		  }else{
			oInfoError.addError(_hInfoDemHis.getErrores());
		  }
		  
		  bRetorno = false;
		}
		
	  if (!bRetorno) {
		hDatos.put("moduloDest", "DEM");
		hDatos.put("accionDest", "");
	  }
		
      if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
      if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));
    } catch (Exception e) {
      hDatos = (HashMap) m_iip.getDatos(0);

      myLog.error(e + "prepararTransferenciaDocComVariaAdminis(). Excepción." + "\n hDatos:" + hDatos);

      hDatos.put("moduloDest", "DEM");
      hDatos.put("accionDest", "");

      bRetorno = false;
    }

    return bRetorno;
  }
 
}

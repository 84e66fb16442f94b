package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoAgrupacionPFS;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.util.comunes.UtilesReglas;

import org.apache.log4j.Logger;

/**
 * Servidor que realiza la mantenimiento manual de la historico de situaciones admnistrativas
 */
public class SrvAgruManuHistSituAdmi {

  Logger myLog = Logger.getLogger(this.getClass());

  //objeto con la informacion de la accion de negocio a realizar
  InterfaceInfoProceso m_iip;
  //Sesion de usuario con al informacion del usuario
  InterfaceSesionUsuario m_isu;

  public SrvAgruManuHistSituAdmi(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu){
    m_iip = _iip;
    m_isu = _isu;
  }

  /**
   * Realiza la accion de negocio en funcion de la clave de proceso
   * @return InterfaceInfoProceso - Objeto con la informacion de la accion a realizar, datos y errores
   */
  public InterfaceInfoProceso realizaAccion() {
    if(myLog.isDebugEnabled()) myLog.debug("realizaAccion");

    try{
      String accion = m_iip.getClave();

      if(accion.equals("CONSULTA")) {
        return procesarConsulta();
      }else if(accion.equals("CMD_ADEQUACIO_VALIDACIO")) {
        return procesarAdecuacionValidacion();
      }else if(accion.equals("CMD_CONFIRMACIO")) {
        return procesarConfirmacion();
      }else if(accion.equals("CMD_COMBINAR")) {
        return procesarCombinar();
      }else if(accion.equals("CMD_CONFIRMAR_HISTORICOS")) {
        return procesarIgualacion();
      }else{
        throw new DatosException("ERROR GENERAL DATOS");
      }
    }catch(Exception e){
      // An unknown key, a null key or any uncaught exception ends as the generic ERDEM0002 on the
      // same m_iip.
      myLog.error(e + "realizaAccion(). Excepción." + "\n m_iip.getClave():" + m_iip.getClave());
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
      return m_iip;
    }
  }//realizaAccion


  /**
   * Recupera una persona fisica
   * @param perCod Codigo de persona de la persona fisica
   * @param tipoDoc Tipo de docmento
   * @param numeDoc Numero del documento
   * @param letrDoc Letra del documento
   * @param infoPfs Contenedor de informacion que sera pasado al EJB con parte de la informacion y el que tendra el resultado
   * @param ejbPfs Fachada a mediador de PFS
   * @return InfoPfs - Objeto con la informacion recuperada y los errores saltados en la operacion
   */
  protected InfoPfs recuperarPfs(String perCod, String tipoDoc, String numeDoc, String letrDoc, InfoPfs infoPfs, EJBFachadaPersonaFisica ejbPfs) throws DatosException{

    try {
      // With no person code, the person is first resolved from the document. If no code is found,
      // NO_EXISTE_PFS is added to the container the caller passed in, and that container is then
      // used for the checks below.
      if(perCod == null) {
        perCod = ejbPfs.recuperaPerCod(tipoDoc, numeDoc, letrDoc, m_isu);
        if(perCod == null) {
          infoPfs.addError("NO_EXISTE_PFS");
        }else{
          infoPfs = ejbPfs.consultaPersonaFisicaCompleta(m_isu, tipoDoc, numeDoc, letrDoc);
        }
      }else {
        infoPfs = ejbPfs.consultaPersonaFisicaCompleta(m_isu, perCod);
      }

      tipoDoc = (String)infoPfs.get("CAM_PFS_TIP_DOC");
      numeDoc = (String)infoPfs.get("CAM_PFS_NUM_DOC");
      letrDoc = (String)infoPfs.get("CAM_PFS_LET_DOC");

      // The active check runs only when the person exists. An inactive person gets the same
      // NO_EXISTE_PFS error as a missing one. The document parts used here are re-read from the
      // result, not the arguments.
      if(infoPfs.getExiste() && !ejbPfs.estaActiva(tipoDoc, numeDoc, letrDoc, m_isu)) {
        infoPfs.addError("NO_EXISTE_PFS");
      }

      return infoPfs;

    }catch(Exception e){
      // Any failure is rethrown as a generic DatosException that keeps the original stack trace
      // but not its message.
      DatosException de = new DatosException("ERROR GENERAL DATOS");
      de.setStackTrace(e.getStackTrace());
      throw de;
    }
  }//recuperarPfs


  /**
   * Recupera una demada de un documento
   * @param tipoDoc Tipo de docmento
   * @param numeDoc Numero del documento
   * @param letrDoc Letra del documento
   * @param infoDem Contenedor de informacion que sera pasado al EJB con parte de la informacion y el que tendra el resultado
   * @param ejbDem Fachada a mediador de Demanda
   * @return InfoDem - Objeto con la informacion recuperada y los errores saltados en la operacion
   */
  protected InfoDem recuperarDem(String tipoDoc, String numeDoc, String letrDoc, InfoDem infoDem, EJBFachadaDemanda ejbDem) throws DatosException {

    try {
      infoDem = ejbDem.consultarLocal(tipoDoc, numeDoc, letrDoc, m_isu, m_iip.getModulo(), m_iip.getProceso());
      return infoDem;

    }catch(Exception e){
      DatosException de = new DatosException("ERROR GENERAL DATOS");
      de.setStackTrace(e.getStackTrace());
      throw de;
    }
  }//recuperarDem


  /**
   * Valida si el estado de la demanda es correcto para poder realizar gestiones sobre sus datos
   * @param infoDem Demanda de la que se validara el estado
   * @return boolean - Indicando si el estado de la demanda es correcto o no
   */
  protected boolean isDmdEstadoOk(InfoDem infoDem) throws Exception{
    String estado = (String)infoDem.get("CAM_DEM_EST_DEM");
    // The states T, N, O and H block management, compared ignoring case. Null or any other state
    // is accepted.
    if("T".equalsIgnoreCase(estado) || "N".equalsIgnoreCase(estado) || "O".equalsIgnoreCase(estado) || "H".equalsIgnoreCase(estado) ) {
      return false;
    }
    return true;
  }//isDmdEstadoOk


  /**
   * Valida si la demanda esta inscrita o sin inscribir
   * @param infoDem Demanda de la que se validara el estado
   * @return boolean - Indicando si la demanda esta inscrita o no
   */
  protected boolean isDmdInscrita(InfoDem infoDem, EJBFachadaDemanda ejbFachadaDem) throws Exception{
    Boolean inscritaEnCA = ejbFachadaDem.estaInscritaCA((String)infoDem.get("CAM_PFS_TIP_DOC"), (String)infoDem.get("CAM_PFS_NUM_DOC"), (String)infoDem.get("CAM_PFS_LET_DOC"), m_isu, m_iip.getModulo(), m_iip.getProceso());
    if (!inscritaEnCA){
      return false;
    }
    return true;
  }//isDmdInscrita


  /**
   * Realiza la consulta para determinar cual es la demanda prevalente y la situacion administrativa
   * @return InterfaceInfoProceso - Objeto con la informacion de retorno
   */
  protected InterfaceInfoProceso procesarConsulta() {

    EJBFachadaPersonaFisica ejbPfs = null;
    EJBFachadaDemanda ejbDem = null;

    try {
      //Instanciamos las fachadas
      ejbPfs = FactoriaPersonaFisica.getFachadaPfs();
      ejbDem = FactoriaDemanda.getFachadaDemanda();
      //Datos de entrada
      Map hDatos = (Map)m_iip.getDatos(0);
      //Documentos de las 2 PFS
      String tipoDocuPrin = (String)hDatos.get("CAM_TIPO_DOC_NIF_PFP_AGRU");
      String numeDocuPrin = (String)hDatos.get("CAM_NUM_DOC_NIF_PFP_AGRU");
      String letrDocuPrin = (String)hDatos.get("CAM_LET_DOC_NIF_PFP_AGRU");
      String tipoDocuSecu = (String)hDatos.get("CAM_TIPO_DOC_NIF_PFS_AGRU");
      String numeDocuSecu = (String)hDatos.get("CAM_NUM_DOC_NIF_PFS_AGRU");
      String letrDocuSecu = (String)hDatos.get("CAM_LET_DOC_NIF_PFS_AGRU");

      //Comprobamos que ambos documentos vengan informados
      if(tipoDocuPrin == null || numeDocuPrin == null || letrDocuPrin == null || tipoDocuSecu == null || numeDocuSecu == null ||letrDocuSecu == null) {
        // All six document parts must be present. Only null is rejected; empty strings pass.
        m_iip.getMapaMsgErrores().addError("ERDEM0000");
        return m_iip;
      }

      //Contenedor de PFS para la PFS prevalente
      InfoPfs infoPfsPrin = new InfoPfs();
      infoPfsPrin.setInterfaceTV(m_isu);
      //Contenedor de demanda para la PFS prevalente
      InfoDem infoDemPrin = new InfoDem();
      infoDemPrin.setInterfaceTV(m_isu);
      //Contenedor de PFS para la PFS secundaria
      InfoPfs infoPfsSecu = new InfoPfs();
      infoPfsSecu.setInterfaceTV(m_isu);
      //Contenedor de demanda para la PFS secundaria
      InfoDem infoDemSecu = new InfoDem();
      infoDemSecu.setInterfaceTV(m_isu);

      //Recuperamos la PFS principal
      infoPfsPrin = recuperarPfs(null, tipoDocuPrin, numeDocuPrin, letrDocuPrin, infoPfsPrin, ejbPfs);
      // ERDEM0529 receives the document as one concatenated string: type, then number, then
      // letter.
      if(!infoPfsPrin.getExiste()) {
        //Meter el error de no encontrada la PFS
        List param = new ArrayList();
        param.add(tipoDocuPrin+numeDocuPrin+letrDocuPrin);
        m_iip.getMapaMsgErrores().addError("ERDEM0529",param);
        return m_iip;
      }
      if(!infoPfsPrin.getErrores().isEmpty()){
        new UtilesServidorDem().comprobacionesErrores(infoPfsPrin.getErrores(), m_iip.getMapaMsgErrores(), m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), infoPfsPrin.getProcedencia());
        return m_iip;
      }
      if(myLog.isDebugEnabled()) myLog.debug("PFS prin Recuperada");

      //Recuperamos la demanda de la PFS principal
      infoDemPrin = recuperarDem(tipoDocuPrin, numeDocuPrin, letrDocuPrin, infoDemPrin, ejbDem);
      // Errors from a demand lookup are reported only when the demand exists. A missing demand
      // continues with an empty container.
      if(infoDemPrin.getExiste() && !infoDemPrin.getErrores().isEmpty()){
        //Si existe la demanda de la PFS principal gestionamos los errores devueltos
        new UtilesServidorDem().comprobacionesErrores(infoDemPrin.getErrores(), m_iip.getMapaMsgErrores(), m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), infoDemPrin.getProcedencia());
        return m_iip;
      }
      if(myLog.isDebugEnabled()) myLog.debug("DEM prin Recuperada");

      //Recuperamos la PFS secundaria
      infoPfsSecu = recuperarPfs(null, tipoDocuSecu, numeDocuSecu, letrDocuSecu, infoPfsSecu, ejbPfs);
      if(!infoPfsSecu.getExiste()) {
        //Meter el error de no encontrada la PFS
        List param = new ArrayList();
        param.add(tipoDocuSecu+numeDocuSecu+letrDocuSecu);
        m_iip.getMapaMsgErrores().addError("ERDEM0529",param);
        return m_iip;
      }
      if(!infoPfsSecu.getErrores().isEmpty()){
        new UtilesServidorDem().comprobacionesErrores(infoPfsSecu.getErrores(), m_iip.getMapaMsgErrores(), m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), infoPfsSecu.getProcedencia());
        return m_iip;
      }
      if(myLog.isDebugEnabled()) myLog.debug("PFS secu Recuperada");

      //Recuperamos la demanda de la PFS secundaria
      infoDemSecu = recuperarDem(tipoDocuSecu, numeDocuSecu, letrDocuSecu, infoDemSecu, ejbDem);
      if(infoDemSecu.getExiste() && !infoDemSecu.getErrores().isEmpty()){
        //Si existe la demanda de la PFS secundaria gestionamos los errores devueltos
        new UtilesServidorDem().comprobacionesErrores(infoDemSecu.getErrores(), m_iip.getMapaMsgErrores(), m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), infoDemSecu.getProcedencia());
        return m_iip;
      }
      if(myLog.isDebugEnabled()) myLog.debug("DEM secu Recuperada");


      //Comprobamos si al menos una de las demandas esta inscrita
      if(!(infoDemPrin.getExiste() && isDmdInscrita(infoDemPrin, ejbDem)) && !(infoDemSecu.getExiste() && isDmdInscrita(infoDemSecu, ejbDem))) {
        m_iip.getMapaMsgErrores().addError("ERDEM0520");
        return m_iip;
      }

      //Creamos el objeto InfoAgrupacionPFS para obtener la prevalencia
      InfoAgrupacionPFS infoAgru = new InfoAgrupacionPFS();
      infoAgru.put("CAM_PER_COD_PFS_PRI", infoPfsPrin.get("CAM_PFS_COD"));
      infoAgru.put("CAM_PER_COD_PFS_SEC", infoPfsSecu.get("CAM_PFS_COD"));
      infoAgru.setPfsPrincipal(infoPfsPrin);
      infoAgru.setDemandaPrincipal(infoDemPrin);
      infoAgru.setPfsSecundaria(infoPfsSecu);
      infoAgru.setDemandaSecundaria(infoDemSecu);

      //Obtenemos la demanda prevalente
      infoAgru = ejbDem.agrupacionObtenerDemandaPrevalenciaLocal(m_isu, infoAgru);
      if(!infoAgru.getErrores().isEmpty()){
        //Hubo algun error y se lo notificamos al usuario
        m_iip.getMapaMsgErrores().addError("ERDEM0002");
        return m_iip;
      }
      if(myLog.isDebugEnabled()) myLog.debug("Prevalente calculada");

      //Si hemos llegado aqui habremos calculado la prevalente
      infoDemPrin = new InfoDem();
      infoDemPrin = infoAgru.getDemandaPrincipal();

      infoDemSecu = new InfoDem();
      infoDemSecu = infoAgru.getDemandaSecundaria();

      String perCodPrev = (String)infoDemPrin.get("CAM_PFS_COD");
      // The prevalent demand must have a person code, be registered and be in a valid state.
      if(perCodPrev == null || !isDmdInscrita(infoDemPrin, ejbDem) || !isDmdEstadoOk(infoDemPrin)) {
        //La PFS prevalente no esta inscrita
        m_iip.getMapaMsgErrores().addError("ERDEM0520");
        return m_iip;
      }

      //Obtenemos los documentos de la PFS prevalente
      if(!perCodPrev.equalsIgnoreCase((String)infoPfsPrin.get("CAM_PFS_COD"))) {
        InfoPfs temp = new InfoPfs();
        temp.putAll(infoPfsPrin);
        infoPfsPrin.clear();
        infoPfsPrin.putAll(infoPfsSecu);

        infoPfsSecu.clear();
        infoPfsSecu.putAll(temp);

        tipoDocuPrin = (String)infoPfsPrin.get("CAM_PFS_TIP_DOC");
        numeDocuPrin = (String)infoPfsPrin.get("CAM_PFS_NUM_DOC");
        letrDocuPrin = (String)infoPfsPrin.get("CAM_PFS_LET_DOC");

        tipoDocuSecu = (String)infoPfsSecu.get("CAM_PFS_TIP_DOC");
        numeDocuSecu = (String)infoPfsSecu.get("CAM_PFS_NUM_DOC");
        letrDocuSecu = (String)infoPfsSecu.get("CAM_PFS_LET_DOC");
      }

      if(!isDmdEstadoOk(infoDemPrin)) {
        //La PFS prevalente no esta inscrita o no se puede realizar su gestion
        List param = new ArrayList();
        param.add(tipoDocuPrin+numeDocuPrin+letrDocuPrin);
        m_iip.getMapaMsgErrores().addError("ERDEM0531",param);
        return m_iip;
      }

      //Si en la local tenemos el fallo de no inscrita miramos si es de verdad en la remota
      if((!infoDemSecu.getExiste() || !isDmdInscrita(infoDemSecu, ejbDem)) && UtilesReglas.conexionTuxedo()) {

        InfoDem infoDemRemoto = ejbDem.consultarRemoto(tipoDocuSecu, numeDocuSecu, letrDocuSecu, m_isu, m_iip.getModulo(), m_iip.getProceso());
        //Comprobamos todos los errores favorables y desfavorables
        if(infoDemRemoto.getExiste() && !infoDemRemoto.getErrores().isEmpty()) {
          new UtilesServidorDem().comprobacionesErrores(infoDemRemoto.getErrores(), m_iip.getMapaMsgErrores(), m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), infoDemRemoto.getProcedencia());
          return m_iip;
        }else if(infoDemRemoto.getExiste()) {
          //Si llegamos aqui es porque esta inscrita en la remota y no en la local, por ello devolvemos el error
          List param = new ArrayList();
          param.add(tipoDocuSecu+numeDocuSecu+letrDocuSecu);
          m_iip.getMapaMsgErrores().addError("ERDEM0530",param);
          return m_iip;
        }
      }

      //Si la demanda secundaria existe pero no esta inscrita se vacia su situacion administrativa actual
      if(infoDemSecu.getExiste() && !isDmdInscrita(infoDemSecu, ejbDem)) {
        infoDemSecu.put("CAM_DEM_COD_SIT_ACT", null);
        infoDemSecu.put("CAM_DEM_CAU_SIT_ACT", null);
        infoDemSecu.put("CAM_DEM_FEC_INI_SAD", null);
        infoDemSecu.put("CAM_DEM_FEC_INI_CAU_SAD", null);
        infoDemSecu.put("CAM_DEM_FEC_REA_CAU_SAD", null);
        infoDemSecu.put("CAM_DEM_FEC_FIN_SUS", null);
        infoDemSecu.put("CAM_DEM_UAG_CAP_SIT", null);
        infoDemSecu.put("CAM_DEM_ENT_GES_CAP_SIT", null);
        infoDemSecu.put("CAM_DEM_ID_ENT_GES_CAP_SIT", null);
      }

      //Miramos si la PFS principal tiene algun dato migrado y por ello no hay que realizar la consulta
      boolean tieneHistorico = false;
      String ubicacionHistorico = null;
      ubicacionHistorico = (String)infoPfsPrin.get("CAM_PFS_UBI_HIS_DEM");
      // A historic location counts as migrated only when it is non-null, non-empty and ends in
      // "1". The secondary PFS is checked only when the principal one is not migrated. When either
      // is migrated, both history lists go back as null and CONSULTA_HISTORICOS is set to "S".
      tieneHistorico = (ubicacionHistorico != null && !"".equals(ubicacionHistorico) && ubicacionHistorico.endsWith("1"));

      if(!tieneHistorico) {
        //Miramos si la PFS secu tiene algun dato migrado y por ello no hay que realizar la consulta
        ubicacionHistorico = (String)infoPfsSecu.get("CAM_PFS_UBI_HIS_DEM");
        tieneHistorico = (ubicacionHistorico != null && !"".equals(ubicacionHistorico) && ubicacionHistorico.endsWith("1"));
      }

      InfoList histPrev = null;
      InfoList histSecu = null;

      //Si no hay ninguna ubicacion, es decir si no se ha migrado se consulta el historial (completo)
      if(!tieneHistorico) {
        //SI todo FUE BIEN procedemos a recuperar los historicos locales
        histPrev = ejbDem.igualarHistorial( tipoDocuPrin, numeDocuPrin, letrDocuPrin, "01", m_iip.getModulo(), m_iip.getProceso(), false, false, m_isu);
        if(!histPrev.getErrores().isEmpty()){
          m_iip.getMapaMsgErrores().addError("ERDEM0002");
          return m_iip;
        }
        if(myLog.isDebugEnabled()) myLog.debug("DMD prev igualada");

        //Realizamos a continuacion las mismas operaciones con la PFS secundaria
        histSecu = ejbDem.igualarHistorial( tipoDocuSecu, numeDocuSecu, letrDocuSecu, "01", m_iip.getModulo(), m_iip.getProceso(), false, false, m_isu);
        if(!histSecu.getErrores().isEmpty()){
          m_iip.getMapaMsgErrores().addError("ERDEM0002");
          return m_iip;
        }
        if(myLog.isDebugEnabled()) myLog.debug("DMD secu igualada");

        //Incorporamos la SAD actual de la secundaria al historico
        incorporarSituacionActual(histSecu, infoDemSecu);

        //Si el historico del principal es vacio y el del secundario no existe o tambien es vacio
        //No hay datos para agrupar/migrar
        if(histPrev.getLista().isEmpty() && (histSecu != null && histSecu.getLista().isEmpty())) {
          m_iip.getMapaMsgErrores().addError("ERDEM0526");
          return m_iip;
        }
      }

      //Finalmente guardamos el resultado en el mapa de retorno
      hDatos = new HashMap();
      hDatos.put("AGR_PFS_PRINCIPAL", infoPfsPrin);
      hDatos.put("AGR_PFS_DEMANDA_PRINCIPAL", infoDemPrin);
      hDatos.put("AGR_PFS_SECUNDARIA", infoPfsSecu);
      hDatos.put("AGR_PFS_DEMANDA_SECUNDARIA", infoDemSecu);
      // These are null when histories were not queried because the data is migrated.
      hDatos.put("AGR_HIST_SITU_ADMI_PRIN", (histPrev!=null?histPrev.getLista():null));
      hDatos.put("AGR_HIST_SITU_ADMI_SECU", (histSecu!=null?histSecu.getLista():null));

      if(tieneHistorico) {
        hDatos.put("CONSULTA_HISTORICOS","S");
      }

      // The input map is replaced by a single map holding the query result.
      m_iip.getDatos().clear();
      m_iip.addDatos(hDatos);

    }catch(Exception e){
      myLog.error("Error general procesarConsulta " + e);
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
    }finally {
      // Each facade is released in its own try block, so a failure releasing one does not skip the
      // other.
      if(ejbPfs != null) {
        try{
          ejbPfs.remove();
        }catch(Exception e) {
          myLog.error("Error al eliminar fachada " + e);
        }
      }
      if(ejbDem != null) {
        try{
          ejbDem.remove();
        }catch(Exception e) {
          myLog.error("Error al eliminar fachada " + e);
        }
      }
    }
    return m_iip;
  }//procesarConsulta


  /**
   * Realiza la igualacion del historial de ambas PFS
   * @return InterfaceInfoProceso - Objeto con la informacion de retorno
   */
  protected InterfaceInfoProceso procesarIgualacion() {

    EJBFachadaDemanda ejbDem = null;
    //PFS Principal
    InfoPfs infoPfsPrin = null;
    InfoDem infoDemPrin = null;
    //PFS secundaria
    InfoPfs infoPfsSecu = null;
    InfoDem infoDemSecu = null;

    //Datos
    List lstHistPrin = null;
    List lstHistSecu = null;
    List lstHistResu = null;

    Map hDatos = new HashMap();

    InfoList resultado = null;
    List lista = null;

    try {
      //Instanciamos las fachadas
      ejbDem = FactoriaDemanda.getFachadaDemanda();
      //Datos de entrada
      hDatos = (Map)m_iip.getDatos(0);
      // The input data is cleared straight after reading. Any early return therefore carries no
      // data, only messages.
      m_iip.getDatos().clear();

      infoPfsPrin = (InfoPfs) hDatos.get("AGR_PFS_PRINCIPAL");
      infoDemPrin = (InfoDem) hDatos.get("AGR_PFS_DEMANDA_PRINCIPAL");
      infoPfsSecu = (InfoPfs) hDatos.get("AGR_PFS_SECUNDARIA");
      infoDemSecu = (InfoDem) hDatos.get("AGR_PFS_DEMANDA_SECUNDARIA");
      String sIncorporaHistoricos = (String) hDatos.get("INCORPORA_HISTORICOS");
      // Only "N", in either case, disables incorporation of historics. Null or any other value
      // enables it.
      boolean bIncorporaHistoricos = (sIncorporaHistoricos == null || !"N".equalsIgnoreCase(sIncorporaHistoricos) ? true : false);

      String tipoDocuPrin = (String)infoPfsPrin.get("CAM_PFS_TIP_DOC");
      String numeDocuPrin = (String)infoPfsPrin.get("CAM_PFS_NUM_DOC");      
      String letrDocuPrin = (String)infoPfsPrin.get("CAM_PFS_LET_DOC");
      
      String tipoDocuSecu = (String)infoPfsSecu.get("CAM_PFS_TIP_DOC");
      String numeDocuSecu = (String)infoPfsSecu.get("CAM_PFS_NUM_DOC");
      String letrDocuSecu = (String)infoPfsSecu.get("CAM_PFS_LET_DOC");

      //Ahora realizamos la incorporacion de histoicos
      //SI todo FUE BIEN procedemos a recuperar los historicos locales
      InfoList histPrev = ejbDem.igualarHistorial( tipoDocuPrin, numeDocuPrin, letrDocuPrin, "01", m_iip.getModulo(), m_iip.getProceso(), false, false, bIncorporaHistoricos, m_isu);
      if(!histPrev.getErrores().isEmpty()){
        m_iip.getMapaMsgErrores().addError("ERDEM0002");
        return m_iip;
      }
      if(myLog.isDebugEnabled()) myLog.debug("DMD prev igualada");

      InfoList histSecu = ejbDem.igualarHistorial( tipoDocuSecu, numeDocuSecu, letrDocuSecu, "01", m_iip.getModulo(), m_iip.getProceso(), false, false, bIncorporaHistoricos, m_isu);
      if(!histSecu.getErrores().isEmpty()){
        m_iip.getMapaMsgErrores().addError("ERDEM0002");
        return m_iip;
      }
      if(myLog.isDebugEnabled()) myLog.debug("DMD secu igualada");

      //Incorporamos la SAD actual de la secundaria al historico
      incorporarSituacionActual(histSecu, infoDemSecu);
      // Without incorporation, both histories have every row up to the cutoff date marked with
      // CAM_DESACTIVA_FILA. Rows are marked, not removed, so list sizes stay the same.
      if(!bIncorporaHistoricos){
        histPrev = EliminaHistorico(infoPfsPrin, histPrev, ejbDem, m_isu, m_iip);
        histSecu = EliminaHistorico(infoPfsSecu, histSecu, ejbDem, m_isu, m_iip);
        //Si el historico del principal es vacio y el del secundario no existe o tambien es vacio
        //No hay datos para agrupar/migrar
        if(histPrev.getLista().isEmpty() && (histSecu != null && histSecu.getLista().isEmpty())) {
          m_iip.getMapaMsgErrores().addError("ERDEM0526");
          return m_iip;
        }
      }

      //Finalmente guardamos el resultado en el mapa de retorno
      hDatos = new HashMap();
      hDatos.put("AGR_PFS_PRINCIPAL", infoPfsPrin);
      hDatos.put("AGR_PFS_DEMANDA_PRINCIPAL", infoDemPrin);
      hDatos.put("AGR_PFS_SECUNDARIA", infoPfsSecu);
      hDatos.put("AGR_PFS_DEMANDA_SECUNDARIA", infoDemSecu);
      hDatos.put("AGR_HIST_SITU_ADMI_PRIN", (histPrev!=null?histPrev.getLista():null));
      hDatos.put("AGR_HIST_SITU_ADMI_SECU", (histSecu!=null?histSecu.getLista():null));

      m_iip.getDatos().clear();
      m_iip.addDatos(hDatos);

    }catch(Exception e){
      myLog.error("Error general procesarIgualacion " + e);
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
    }finally {
      if(ejbDem != null) {
        try{
          ejbDem.remove();
        }catch(Exception e) {
          myLog.error("Error al eliminar fachada " + e);
        }
      }
    }
    return m_iip;
  }//procesarIgualacion


  /**
   * Incorpora la situacion administrativa actual de la demanda al historico
   * @param infoList - infoList con el historico al que se incorpora la situacion
   * @param info - Demanda con la situacion administrativa actual
   * @throws FechaException
   */
  protected void incorporarSituacionActual(InfoList infoList, InfoDem info) throws FechaException{

    Map retorno = new HashMap();

    // A row is added only for a non-null, non-empty demand that exists. Both registration dates
    // come from new Fecha(), and both sequence numbers are fixed at "100".
    if(info != null && !info.isEmpty() && info.getExiste()) {
      if(infoList == null) {
        infoList = new InfoList();
      }
      retorno.put("CAM_PFS_COD", info.get("CAM_PFS_COD"));
      retorno.put("CAM_DEM_HIS_SIT_ADM_COD_SIT", info.get("CAM_DEM_COD_SIT_ACT"));
      retorno.put("CAM_DEM_HIS_SIT_ADM_CAU_SIT", info.get("CAM_DEM_CAU_SIT_ACT"));
      retorno.put("CAM_DEM_HIS_SIT_ADM_FEC_INI", info.get("CAM_DEM_FEC_INI_SAD"));
      retorno.put("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", info.get("CAM_DEM_FEC_REA_CAU_SAD"));
      retorno.put("CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU", info.get("CAM_DEM_FEC_INI_CAU_SAD"));
      retorno.put("CAM_DEM_HIS_SIT_FEC_REG_SPE", (new Fecha()).fechaAString());
      retorno.put("CAM_DEM_HIS_SIT_NUM_SEC_SPE", "100");
      retorno.put("CAM_DEM_HIS_SIT_ADM_FEC_INI_REG", (new Fecha()).fechaAString());
      retorno.put("CAM_DEM_HIS_SIT_ADM_NUM_SEC", "100");
      retorno.put("CAM_DEM_HIS_SIT_ADM_ID_ENT_GES_CAP_SIT", info.get("CAM_DEM_ID_ENT_GES_CAP_SIT"));
      retorno.put("CAM_DEM_HIS_SIT_ADM_ENT_GES_CAP_SIT", info.get("CAM_DEM_ENT_GES_CAP_SIT"));
      retorno.put("CAM_DEM_HIS_SIT_ADM_UAG_CAP_SIT", info.get("CAM_DEM_UAG_CAP_SIT"));
      retorno.put("CAM_COLOR_FILA", "DF7401");

      // The row is appended at the end of the history list.
      List lista = infoList.getLista();
      lista.add(retorno);
      infoList.setLista(lista);
    }

  }//incorporarSituacionActual


  /**
   * Realiza la adecuacion de la informacion para el historico
   * @return InterfaceInfoProceso - Objeto con la informacion de retorno
   */
  protected InterfaceInfoProceso procesarAdecuacionValidacion() {

    EJBFachadaDemanda ejbDem = null;
    //PFS Principal
    InfoPfs infoPfsPrin = null;
    InfoDem infoDemPrin = null;
    //PFS secundaria
    InfoPfs infoPfsSecu = null;
    InfoDem infoDemSecu = null;

    //Datos
    List lstHistPrin = null;
    List lstHistSecu = null;
    List lstHistResu = null;

    Map hDatos = new HashMap();

    InfoList resultado = null;
    List lista = null;

    try {
      //Instanciamos las fachadas
      ejbDem = FactoriaDemanda.getFachadaDemanda();
      //Datos de entrada
      hDatos = (Map)m_iip.getDatos(0);
      m_iip.getDatos().clear();

      infoPfsPrin = (InfoPfs) hDatos.get("AGR_PFS_PRINCIPAL");
      infoDemPrin = (InfoDem) hDatos.get("AGR_PFS_DEMANDA_PRINCIPAL");
      infoPfsSecu = (InfoPfs) hDatos.get("AGR_PFS_SECUNDARIA");
      infoDemSecu = (InfoDem) hDatos.get("AGR_PFS_DEMANDA_SECUNDARIA");

      lstHistPrin = (List)hDatos.get("AGR_HIST_SITU_ADMI_PRIN");
      lstHistSecu = (List)hDatos.get("AGR_HIST_SITU_ADMI_SECU");
      lstHistResu = (List)hDatos.get("AGR_HIST_SITU_ADMI_RESU");
      // Only items not marked as deleted are sent to the EJB.
      lstHistResu = UtilesInfo.obtenerItemsNoBorrados(lstHistResu);

      //La demanda a actualizar en el proceso
      InfoDem mDemAAct = ObtenerDemandaActualizar(hDatos);


       //Se llama al EJB que realiza la accion
       resultado = ejbDem.adequacioLogicaSituAdmi(mDemAAct, lstHistResu, m_isu);
       lista = resultado.getLista();

       if(resultado != null && !resultado.getErrores().isEmpty()){
         //Se gestionan los errores devueltos
         new UtilesServidorDem().comprobacionesErrores(resultado.getErrores(), m_iip.getMapaMsgErrores(), m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), infoDemPrin.getProcedencia());
         // Besides the global messages, each returned row gets its error set rewritten to plain
         // codes.
         setErroresLista(lista, infoDemPrin.getProcedencia());
       }

      //Finalmente guardamos el resultado en el mapa de retorno
      Map hEntrada = hDatos;
      hDatos = new HashMap();
      hDatos.put("AGR_PFS_PRINCIPAL", infoPfsPrin);
      hDatos.put("AGR_PFS_DEMANDA_PRINCIPAL", infoDemPrin);
      hDatos.put("AGR_PFS_SECUNDARIA", infoPfsSecu);
      hDatos.put("AGR_PFS_DEMANDA_SECUNDARIA", infoDemSecu);
      hDatos.put("AGR_HIST_SITU_ADMI_PRIN", lstHistPrin);
      hDatos.put("AGR_HIST_SITU_ADMI_SECU", lstHistSecu);
      hDatos.put("AGR_HIST_SITU_ADMI_RESU", lista);
      // A grouping with a resultant keeps its resultant person and demand (the demand to update).
      for (String clave : new String[] {"AGR_PFS_RESULTANTE", "AGR_PFS_DEMANDA_RESULTANTE"})
        if (hEntrada.containsKey(clave)) hDatos.put(clave, hEntrada.get(clave));

      m_iip.addDatos(hDatos);

    }catch(Exception e){
      myLog.error("Error general procesarAdecuacionValidacion " + e);
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
    }finally {
      if(ejbDem != null) {
        try{
          ejbDem.remove();
        }catch(Exception e) {
          myLog.error("Error al eliminar fachada " + e);
        }
      }
    }
    return m_iip;
  }//procesarAdecuacionValidacion


  /**
   * Parsea los codigos de error de una lista
   * @param errores - errores a parsear
   * @param errInfo - objeto que contendra y devolvera los errores parseados
   */
  private void extraerCodigoError(List errores, Set errInfo) {

      for(int j=0; j < errores.size(); j++) {
        String error = (String)errores.get(j);
        // Each message keeps its first nine characters as the code; for example "ERDEM0002" is
        // exactly nine. A message shorter than nine characters makes substring throw
        // StringIndexOutOfBoundsException.
        error = error.substring(0, 9);
        errInfo.add(error);
      }
  }//extraerCodigoError


  /**
   * Gestiona los errores asociados a cada registro de la lista
   * @param lista - lista con los errores a gestionar
   * @param procedencia - procedencia del error
   */
  protected void setErroresLista(List lista, String procedencia) {
    // Only rows with a non-null CAM_ERR set are touched. That set is run through the same error
    // classification as the global messages and replaced by the codes found among errors, warnings
    // and informative messages. Duplicates collapse because the result is a HashSet.
    for(int i=0;lista != null && i < lista.size();i++) {
      Map info = (Map) lista.get(i);
      if(info.containsKey("CAM_ERR") && info.get("CAM_ERR") != null) {
        Set errInfo = (Set) info.get("CAM_ERR");
        InfoError infoError = new InfoError(m_isu);
        InfoError infoAdver = new InfoError(m_isu);
        InfoError infoInfo = new InfoError(m_isu);
        List dummyList = new ArrayList();
        dummyList.addAll(errInfo);

        new UtilesServidorDem().comprobacionesErrores(dummyList, infoError, infoAdver, infoInfo, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), procedencia);
        Set errInfoNew = new HashSet();

        if(!infoError.isEmpty()) {
          List errores = (List)infoError.get("CAM_ERR");
          extraerCodigoError(errores, errInfoNew);
        }
        if(!infoAdver.isEmpty()) {
          List errores = (List)infoAdver.get("CAM_ERR");
          extraerCodigoError(errores, errInfoNew);
        }
        if(!infoInfo.isEmpty()) {
          List errores = (List)infoInfo.get("CAM_ERR");
          extraerCodigoError(errores, errInfoNew);
        }
        info.put("CAM_ERR", errInfoNew);
      }
    }
  }//setErroresLista

  /**
   * Confirma la situacion administrativa en el SAD posterior a la agrupacion
   * @return InterfaceInfoProceso - Objeto con la informacion de retorno
   */
  protected InterfaceInfoProceso procesarConfirmacion() {

    EJBFachadaDemanda ejbDem = null;
    //PFS Principal
    InfoPfs infoPfsPrin = null;
    InfoDem infoDemPrin = null;
    //PFS secundaria
    InfoPfs infoPfsSecu = null;
    InfoDem infoDemSecu = null;

    //Datos
    List lstHistPrin = null;
    List lstHistSecu = null;
    List lstHistResu = null;

    Map hDatos = new HashMap();

    InfoList resultado = new InfoList();

    UserTransaction ut = null;

    try {
      //Instanciamos las fachadas
      ejbDem = FactoriaDemanda.getFachadaDemanda();
      //Datos de entrada
      hDatos = (Map)m_iip.getDatos(0);
      m_iip.getDatos().clear();

      infoPfsPrin = (InfoPfs) hDatos.get("AGR_PFS_PRINCIPAL");
      infoDemPrin = (InfoDem) hDatos.get("AGR_PFS_DEMANDA_PRINCIPAL");
      infoPfsSecu = (InfoPfs) hDatos.get("AGR_PFS_SECUNDARIA");
      infoDemSecu = (InfoDem) hDatos.get("AGR_PFS_DEMANDA_SECUNDARIA");

      lstHistPrin = (List)hDatos.get("AGR_HIST_SITU_ADMI_PRIN");
      lstHistSecu = (List)hDatos.get("AGR_HIST_SITU_ADMI_SECU");

      lstHistResu = (List)hDatos.get("AGR_HIST_SITU_ADMI_RESU");
      lstHistResu = UtilesInfo.obtenerItemsNoBorrados(lstHistResu);

      //Iniciamos la transaccion
      ut = FactoriaConexiones.getUserTransaction();

      // The transaction is started before the EJB call and is committed only on the branch without
      // errors. On a null result, returned errors or an exception, commit is never reached, and
      // the finally block rolls back while the transaction is still active.
      ut.begin();

      //La demanda a actualizar en el proceso (CONFIRMACION)
      InfoDem mDemAAct = ObtenerDemandaActualizar(hDatos);

      mDemAAct = ObtenerDemandaActualizar(hDatos);
      //Se llama al EJB que realiza la accion
      resultado = ejbDem.confirmarAgrupacionManualHistorial(mDemAAct, lstHistResu, m_isu);
      if(resultado == null){
        m_iip.getMapaMsgErrores().addError("ERDEM0002");

      }else if(!resultado.getErrores().isEmpty()){
        //Se gestionan los errores devueltos
        new UtilesServidorDem().comprobacionesErrores(resultado.getErrores(), m_iip.getMapaMsgErrores(), m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), mDemAAct.getProcedencia());

      }else {

        //Todo fue bien: guardamos el resultado en el mapa de retorno y confirmamos

        hDatos = new HashMap();
        hDatos.put("AGR_HIST_SITU_ADMI_RESU", resultado.getLista());
        ut.commit();

      }

      // On the success branch, hDatos holds only the result list. On the error branches it is
      // still the input map, so the caller gets its own data back alongside the errors.
      m_iip.addDatos(hDatos);

    }catch(Exception e){
      //El rollback se hace en el finally si la transaccion sigue activa
      myLog.error("Error general procesarConfirmacion " + e);
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
    }finally {
      if(ejbDem != null) {
        try{
          ejbDem.remove();
        }catch(Exception e) {
          myLog.error("Error al eliminar fachada " + e);
        }
      }
      try {
        // Rollback runs only while the transaction is still active, which means after any path
        // that did not commit.
        if (ut != null && FactoriaConexiones.transaccionActiva(ut)){
          ut.rollback();
        }
      } catch (Exception e) {
        myLog.error("Error al hacer rollback " + e);
      }
    }
    return m_iip;
  }//procesarConfirmacion


  /**
   * Obtiene la demanda a actualizar
  */
  protected InfoDem ObtenerDemandaActualizar(Map hDatos){

    return (InfoDem) hDatos.get("AGR_PFS_DEMANDA_PRINCIPAL");

  }//ObtenerDemandaActualizar

   /**
   * Combina el historico
   * @return InterfaceInfoProceso - Objeto con la informacion de retorno
   */
  protected InterfaceInfoProceso procesarCombinar() {

    //Primero se realiza la adecuacion del historico
    m_iip = procesarAdecuacionValidacion();

    // Confirmation runs only when the adecuacion produced no errors. If either change warning is
    // present, every other warning is dropped and only those warnings are returned, without
    // confirming, so the user can cancel.
    if(m_iip.getMapaMsgErrores().isEmpty()) {

      //SI hay el aviso de que se cambiara la demanda con una NO INSCRITA lo retornamos para que asi
      //El usuario sea consciente de ello y pueda cancelar la operacion
      boolean avisoSituActu = m_iip.getMapaMsgAdvertencias().contieneError("AVIS_DEM_HIST_CANVI_SITU_ACTU");
      boolean avisoFechInsc = m_iip.getMapaMsgAdvertencias().contieneError("AVIS_DEM_HIST_CANVI_FECH_INSC");
      if(avisoSituActu || avisoFechInsc) {
        //Ahora borramos los mensajes que no nos interesan
        m_iip.getMapaMsgAdvertencias().clear();

        if(avisoSituActu) {
          m_iip.getMapaMsgAdvertencias().addError("AVIS_DEM_HIST_CANVI_SITU_ACTU");
        }
        if(avisoFechInsc) {
          m_iip.getMapaMsgAdvertencias().addError("AVIS_DEM_HIST_CANVI_FECH_INSC");
        }
        return m_iip;
      }

      m_iip.getMapaMsgAdvertencias().clear();
      m_iip.getMapaMsgInformativos().clear();

      Map hDatos = new HashMap();
      hDatos = (Map)m_iip.getDatos(0);
      List lstHistResu = (List)hDatos.get("AGR_HIST_SITU_ADMI_RESU");
      // Per-row error sets left by the adecuacion are blanked before confirmation.
      for(int i=0; lstHistResu != null && i < lstHistResu.size(); i++) {
        ((Map)lstHistResu.get(i)).put("CAM_ERR",null);
      }

      m_iip = procesarConfirmacion();

    }//if(m_iip.getMapaMsgErrores().isEmpty())

    return m_iip;
  }//procesarCombinar

  /**
   * Marca como desactivados los registros del historial anteriores a la fecha de corte
  */
  protected InfoList EliminaHistorico(InfoPfs infoPfs, InfoList infoList, EJBFachadaDemanda ejbDem, InterfaceSesionUsuario isu, InterfaceInfoProceso iip){

    if(myLog.isDebugEnabled()) myLog.debug("EliminaHistorico retorno");

    InfoList retorno = new InfoList();
    String campoRef = "CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU";

    try{

      // The cutoff defaults to 01-01-2005 and is replaced by the remote historic date when one is
      // found. If anything fails here, the original list is returned with no rows marked.
      Fecha fechaMaxHistorico = new Fecha("01-01-2005");
      String sFecPrev = obtenerFechaMaxHistorico(infoPfs, campoRef, ejbDem, isu, iip);

      if(sFecPrev != null){
        fechaMaxHistorico = new Fecha(sFecPrev);
      }
      if(myLog.isDebugEnabled()) myLog.debug("Fecha usada para el corte del historico > "+fechaMaxHistorico);

      List lista = infoList.getLista();
      desactivaHistorico(lista, campoRef, fechaMaxHistorico);
      retorno.setLista(lista);

    }catch (Exception e) {
      myLog.debug("Error EliminaHistorico " + e);
      retorno.setLista(infoList.getLista());
    }

    if(myLog.isDebugEnabled()) myLog.debug("EliminaHistorico retorno " + retorno);
    return retorno;
  }

  /**
   * Marca como desactivados los registros con fecha anterior o igual al corte
  */
  protected void desactivaHistorico(List lista, String campo, Fecha fecha) throws DatosException{
    try{
      Map reg = null;
      for(int i=0; lista != null && i < lista.size(); i++){
        reg = (Map) lista.get(i);
        Fecha fechaActu = new Fecha();
        try {
          fechaActu = new Fecha((String)reg.get(campo));
        } catch (FechaException fe) {
          fechaActu = new Fecha();
        }
        //Desactivamos los registros anteriores o iguales a la fecha de corte
        if(fechaActu.comparaFechas(fecha, false) <= 0) {
          reg.put("CAM_DESACTIVA_FILA", "S");
        }
      }
    }catch (Exception e) {
      myLog.debug("Error cortaLista " + e);
      DatosException de = new DatosException("ERROR GENERAL DATOS");
      de.setStackTrace(e.getStackTrace());
      throw de;
    }
  }

  /**
   * Devuelve la fecha al maximo del historico
  */
  protected String obtenerFechaMaxHistorico(InfoPfs infoPfs, String campoRef, EJBFachadaDemanda ejbDem, InterfaceSesionUsuario isu, InterfaceInfoProceso iip) throws DatosException{
    if(myLog.isDebugEnabled()) myLog.debug("obtenerFechaMaxHistorico");
    String retorno = null;
    try{
      String tipoDocu = (String)infoPfs.get("CAM_PFS_TIP_DOC");
      String numeDocu = (String)infoPfs.get("CAM_PFS_NUM_DOC");
      String letrDocu = (String)infoPfs.get("CAM_PFS_LET_DOC");

      InfoList infoList = ejbDem.consultarHistorialHistoricoRemoto(tipoDocu, numeDocu, letrDocu, "01", (new Fecha("01-01-1900")).fechaAString(), (new Fecha()).fechaAString(), isu, iip.getModulo(), iip.getProceso());
      if(!infoList.getErrores().isEmpty()) {
        if(myLog.isDebugEnabled()) myLog.debug("Error al consultar el historico " + infoList.getErrores());
        retorno = null;
      }else {
        List listHisto = infoList.getLista();
        if(!listHisto.isEmpty()) {
          // The cutoff is the campoRef value of the last row of the remote historic, queried from
          // 01-01-1900 up to new Fecha(). Errors, an empty list or an exception all give null,
          // which makes the caller use its default date.
          retorno = (String)((Map)listHisto.get(listHisto.size()-1)).get(campoRef);
        }
      }
    }catch(Exception e) {
      myLog.error("Error obtenerFechaMaxHistorico " + e);
      retorno = null;
    }

    if(myLog.isDebugEnabled()) myLog.debug("obtenerFechaMaxHistorico retorno " + retorno);
    return retorno;
  }

}//Fin SrvAgruManuHistSituAdmi

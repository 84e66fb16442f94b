package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.List;
import javax.ejb.SessionContext;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;
import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAmbitoGeografico;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.TraductorEAI;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Stateless helpers for demand rules. Each InfoDem method changes the map it receives and returns
 * that same instance.
 */
public class UtilesServidorDem {

  static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());


  /**
   * Actualiza la fecha de modificación del cálculo Q si la demanda está
   * inscrita en la CA y el cambio afecta al cálculo.
   * @param oInfoProceso InterfaceInfoProceso
   * @param oSesionUsuario InterfaceSesionUsuario
   * @param infoDemAnt InfoDem
   * @param infoDem InfoDem
   * @throws Exception
   * @return InfoDem
   */
  public InfoDem actualizarUltimaModificacionCalculoQ(InterfaceInfoProceso oInfoProceso,
                                                      InterfaceSesionUsuario oSesionUsuario,
                                                      InfoDem infoDemAnt,
                                                      InfoDem infoDem) throws
      Exception {
    if (myLog.isDebugEnabled()) {
      myLog.debug("Inicio: actualizarUltimaModificacionCalculoQ ");
    }

    Fecha fechaSistema = new Fecha();
    boolean insCA = UtilesDem.esDemandaInscritaEnCA(infoDem, oSesionUsuario);

    // Both conditions must hold. The CA check runs first, and the timestamp is the one taken when
    // the method starts.
    if (insCA && isActualitzablePerCalculQ(oInfoProceso, oSesionUsuario, infoDemAnt, infoDem)) {
      infoDem.put("CAM_DEM_FEC_MOD_CAL_Q", fechaSistema.toString());
    }

    if (myLog.isDebugEnabled()) {
      myLog.debug("Fin: actualizarUltimaModificacionCalculoQ ");
    }
    return infoDem;
  }

  /**
   * Actualiza siempre la fecha de modificación del cálculo Q.
   * @param oInfoProceso InterfaceInfoProceso
   * @param oSesionUsuario InterfaceSesionUsuario
   * @param infoDem InfoDem
   * @throws Exception
   * @return InfoDem
   */
  public InfoDem actualizarUltimaModificacionCalculoQ(InterfaceInfoProceso oInfoProceso,
                                                      InterfaceSesionUsuario oSesionUsuario,
                                                      InfoDem infoDem) throws
      Exception {
    if (myLog.isDebugEnabled()) {
      myLog.debug("Inicio: actualizarUltimaModificacionCalculoQ ");
    }

    Fecha fechaSistema = new Fecha();
    // Unlike the four-argument version, this one stamps the date without checking CA inscription
    // or what changed.
    infoDem.put("CAM_DEM_FEC_MOD_CAL_Q", fechaSistema.toString());

    if (myLog.isDebugEnabled()) {
      myLog.debug("Fin: actualizarUltimaModificacionCalculoQ ");
    }
    return infoDem;
  }

  /**
   * Actualiza la fecha de modificación curricular y la entidad gestora
   * modificadora si se ha insertado algún dato curricular.
   * @param oInfoProceso InterfaceInfoProceso
   * @param oSesionUsuario InterfaceSesionUsuario
   * @param infoDem InfoDem
   * @throws Exception
   * @return InfoDem
   */
  public InfoDem actualizarUltimaModificacionCurricular(InterfaceInfoProceso oInfoProceso,
                                                        InterfaceSesionUsuario oSesionUsuario,
                                                        InfoDem infoDem) throws
      Exception {

    if (myLog.isDebugEnabled()) {
      myLog.debug("Inicio: actualizarUltimaModificacionCurricular ");
    }

    Fecha fechaSistema = new Fecha();

    new UtilesDem();
    boolean insCA = UtilesDem.esDemandaInscritaEnCA(infoDem, oSesionUsuario);

    // Demands not inscribed in the CA are returned unchanged.
    if (insCA) {
      ArrayList aOcu = (ArrayList) infoDem.getOcupacionesSolicitadas();
      ArrayList aOcuIns = (ArrayList) UtilesInfo.obtenerInsertados(aOcu);

      String formador = (String) infoDem.get("CAM_DEM_FOR");
      boolean bFormadorIns = UtilesInfo.esCampoInsertado(aOcu, formador);

      ArrayList aTit = (ArrayList) infoDem.getTitulacion();
      ArrayList aTitIns = (ArrayList) UtilesInfo.obtenerInsertados(aTit);

      ArrayList aForCom = (ArrayList) infoDem.getFormacionComplementaria();
      ArrayList aForComIns = (ArrayList) UtilesInfo.obtenerInsertados(aForCom);

      ArrayList aExpPro = (ArrayList) infoDem.getExperienciaProfesional();
      ArrayList aExpProIns = (ArrayList) UtilesInfo.obtenerInsertados(aExpPro);

      ArrayList aConInf = (ArrayList) infoDem.getConocimientosInformaticos();
      ArrayList aConInfIns = (ArrayList) UtilesInfo.obtenerInsertados(aConInf);

      ArrayList aConEsp = (ArrayList) infoDem.getConocimientosEspecificos();
      ArrayList aConEspIns = (ArrayList) UtilesInfo.obtenerInsertados(aConEsp);

      ArrayList aAmbRes = (ArrayList) infoDem.getAmbitoRestringido();

      String pais = (String) infoDem.get("CAM_DEM_PAI_ABR");
      String ccaa = (String) infoDem.get("CAM_DEM_COM_ABR");
      String provi = (String) infoDem.get("CAM_DEM_PRO_ABR");
      String isla = (String) infoDem.get("CAM_DEM_ISL_ABR");
      String entSup = (String) infoDem.get("CAM_DEM_ENT_SUP_ABR");
      String muni = (String) infoDem.get("CAM_DEM_MUN_ABR");
      String localidad = (String) infoDem.get("CAM_DEM_LOC_ABR");
      String codPos = (String) infoDem.get("CAM_DEM_CPS_ABR");

      boolean bpaisIns = UtilesInfo.esCampoInsertado(aAmbRes, pais);
      boolean bCcaaIns = UtilesInfo.esCampoInsertado(aAmbRes, ccaa);
      boolean bProviIns = UtilesInfo.esCampoInsertado(aAmbRes, provi);
      boolean bIslaIns = UtilesInfo.esCampoInsertado(aAmbRes, isla);
      boolean bEntSupIns = UtilesInfo.esCampoInsertado(aAmbRes, entSup);
      boolean bMuniIns = UtilesInfo.esCampoInsertado(aAmbRes, muni);
      boolean bLocalIns = UtilesInfo.esCampoInsertado(aAmbRes, localidad);
      boolean bCodPosIns = UtilesInfo.esCampoInsertado(aAmbRes, codPos);
      // The territorial scope counts as changed if any one of the eight residence fields appears
      // as inserted in the restricted scope list.
      boolean bAmbRes = bpaisIns || bCcaaIns || bProviIns ||
          bIslaIns || bEntSupIns || bMuniIns || bLocalIns || bCodPosIns;

      ArrayList aDis = (ArrayList) infoDem.getDiscapacidad();
      ArrayList aDisIns = (ArrayList) UtilesInfo.obtenerInsertados(aDis);

      ArrayList aRie = (ArrayList) infoDem.getRiesgos();
      ArrayList aRieIns = (ArrayList) UtilesInfo.obtenerInsertados(aRie);

      // con cualquier inserción en los datos anteriores hay que actualizar
      // la fecha de modificación curricular y la entidad gestora modificadora
      String usua = oSesionUsuario.getIdEntidadGestora();

      // Any non-null result counts as an insertion, so this test depends on obtenerInsertados
      // returning null when a list has nothing inserted. An empty non-null list would still stamp
      // the curricular date and the modifying entity.
      if (aOcuIns != null || bFormadorIns ||
          aTitIns != null ||
          aForComIns != null ||
          aExpProIns != null ||
          aConInfIns != null || aConEspIns != null || bAmbRes
          || aDisIns != null || aRieIns != null) {
        // The curricular date uses fechaAString, while CAM_DEM_FEC_MOD_CAL_Q uses toString. Each
        // field keeps its own format.
        infoDem.put("CAM_DEM_FEC_MOD_CUR", fechaSistema.fechaAString());
        // The modifying entity is always the session's entity, taken once before the check.
        infoDem.put("CAM_DEM_ID_ENT_GES_MOD", usua);
      }
    }

    if (myLog.isDebugEnabled()) {
      myLog.debug("Fin: actualizarUltimaModificacionCurricular ");
    }
    return infoDem;
  }


  /**
   * Asigna la entidad gestora de la demanda en el momento de la inscripción.
   * @param oInfoProceso InterfaceInfoProceso
   * @param oSesionUsuario InterfaceSesionUsuario
   * @param infoDem InfoDem
   * @param infoPfs InfoPfs
   * @throws Exception
   * @return InfoDem
   */
  public InfoDem asignarEGInscripcion(InterfaceInfoProceso oInfoProceso,
                                      InterfaceSesionUsuario oSesionUsuario,
                                      InfoDem infoDem, InfoPfs infoPfs) throws
      Exception {
    if (myLog.isDebugEnabled()) {
      myLog.debug("Inicio: asignarEGInscripcion");
    }

    Entidades entidades = new Entidades();

    String entGes = oSesionUsuario.getIdEntidadGestora();

    String domRes = (String) infoPfs.get("CAM_PFS_CPS_RES");
    String municipioRes = (String) infoPfs.get("CAM_PFS_MUN_RES");

    // Para ver si es ISM:

    String idEG = oSesionUsuario.getIdEntidadGestora();
    if (myLog.isDebugEnabled()) { myLog.debug("idEG:" + idEG); }

    InfoEntidad infoEntidad = new InfoEntidad(idEG);

    UtilesServidorDemEtg oUtilesServidorDemEtg = new UtilesServidorDemEtg();

    // With no residence postal code, the session's entity is assigned without any community or
    // zone lookup.
    if (domRes == null) {
      infoDem.put("CAM_DEM_ID_ENT_GES_IA", entGes);
    } else {

      InterfaceAmbitoGeografico oCodPos = oSesionUsuario.getInfoAmbito(domRes,
          7);
      String ccaa = oCodPos.getCodCCAA();
      if (myLog.isDebugEnabled()) {
        myLog.debug("ccaa:" + ccaa);
      }

      String ccaaOri = oSesionUsuario.getCodigoComunidadOrigen();
      if (myLog.isDebugEnabled()) {
        myLog.debug("ccaaOri:" + ccaaOri);
      }

      // The comparison ignores case. A null origin community always falls to the branch for
      // residence outside the CA.
      if (ccaaOri != null && ccaaOri.equalsIgnoreCase(ccaa)) {

        String tipoEG = entidades.obtenerTipoCentroEG(idEG);
        if (myLog.isDebugEnabled()) {
          myLog.debug("tipoEG:" + tipoEG);
        }

        // Si la EG es ISM le asignamos al actor la EG como autoriza
        if (tipoEG != null && tipoEG.equalsIgnoreCase("05")){
          if (myLog.isDebugEnabled()) {
            myLog.debug("La EG es del tipo ISM");
          }
          infoDem.put("CAM_DEM_ID_ENT_GES_IA", idEG);
        } else {

          if (myLog.isDebugEnabled()) {
            myLog.debug("La EG no es del tipo ISM");
          }

          infoEntidad = oUtilesServidorDemEtg.obtenerEGZona(oInfoProceso,
              oSesionUsuario, domRes,
              municipioRes, false);

          // idEG is replaced by the zone entity. Later reads in this method see the zone id, not
          // the session id.
          idEG = (String) infoEntidad.get("CAM_SEG_ETG_ID");
          infoDem.put("CAM_DEM_ID_ENT_GES_IA", idEG);

        }

      } else {
        if (myLog.isDebugEnabled()) {
              myLog.debug("La demanda no tiene el domicilio de residencia en la CA");
        }
        // When the residence community differs from the session's origin community, or the origin
        // is null, the origin community code is stored in the entity field instead of an entity
        // id. It is null when the session has none.
        infoDem.put("CAM_DEM_ID_ENT_GES_IA", ccaaOri);
      }

    }

    if (myLog.isDebugEnabled()) {
      myLog.debug("Fin: asignarEGInscripcion");
    }

    return infoDem;

  } // fin asignarEGInscripcion


  private void separaErroresAvisosInfo(List listErr, List errores, List avisos,
                                       List infor) {
    if (myLog.isDebugEnabled()) {
      myLog.debug(
          "START separaErroresAvisosInfo(List listErr, List errores, List avisos, List infor)");
    }
    for (int i = 0; i < listErr.size(); i++) {

      String lsError = (String) listErr.get(i);
      // The length test is strict, so a bare two-character code is dropped. Codes with a prefix
      // other than IR, ER or AR are also dropped without a log at warn level. Example: "ERDEM0002"
      // has prefix "ER" and goes to errores.
      if (lsError.length() > 2) {
        String lsPrefijo = lsError.substring(0, 2);
        if (myLog.isDebugEnabled()) {
          myLog.debug("Prefijo del error: " + lsError + " " + lsPrefijo);
        }
        if (lsPrefijo.equals("IR")) {
          infor.add(lsError);
        } else if (lsPrefijo.equals("ER")) {
          errores.add(lsError);
        } else if (lsPrefijo.equals("AR")) {
          avisos.add(lsError);
        }
      }
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug(
          "END separaErroresAvisosInfo(List listErr, List errores, List avisos, List infor)");
    }
  }


  /**
   * Traduce los errores de la consulta previa al alta y comprueba si la
   * inscripción es posible
   * @param oInfoDem InfoDem
   * @param oInfoError InfoError
   * @param psModulo String
   * @param psProceso String
   * @param psClave String
   * @return boolean
   */

  public boolean comprobacionesErroresConsultaParaAlta(InfoDem oInfoDem,
                                                         InfoError oInfoError,
      String psModulo, String psProceso, String psClave)  {

    boolean lbreturn=true;
    String lsProcedencia=oInfoDem.getProcedencia();

    //Paso 2. Traduce el error obtenido de acceso a Datos
    TraductorEAI ltradEAI=TraductorEAI.getInstancia();

    if (!oInfoDem.getErrores().isEmpty()){
      myLog.warn("Error en consulta antes del alta de demanda" +oInfoDem);

      //En el caso de la inscripción lo que nos interesa es comprobar si ésta es posible o no. Esto
      //depende de si la demanda existe o no. Si no existe podemos dar de alta la demanda, por eso en esta comprobación
      //solo comprobamos sí existe o no y no si se deja o no dar de alta.

      List listErr=ltradEAI.traduceListaErroresDatosAReglas(oInfoDem.getErrores(),psModulo,psProceso,psClave,lsProcedencia);

      // A list that cannot be translated gives ERDEM0208 here, not the ERDEM0002 used by
      // comprobacionesErrores. No rollback is marked in this method.
      if (listErr==null) {
        myLog.warn("Existen errores pero no se han podido traducir");
        oInfoError.addError("ERDEM0208");
        lbreturn=false;
      }
      else if (listErr.size()==1 && (listErr.get(0).equals("ERDEM0225") || listErr.get(0).equals("ERDEM0081"))){
         if (myLog.isDebugEnabled()) {
           myLog.debug("La demanda no existe en remoto, se puede proceder a la inscripcion");
         }
      }
      else {
        //Si devuelve final false con todos los errores
        oInfoError.addError(listErr);
        lbreturn=false;
      }

    }



    return lbreturn;


  } //fin función comprobacionesErroresConsultaParaAlta


  /**
   * Traduce y separa los errores, los avisos y la info
   * @param oInfoDem InfoDem
   * @param oInfoError InfoError
   * @param oInfoAdvice InfoError
   * @param oInfoInfor InfoError
   * @param oContexto Object
   * @param psModulo String
   * @param psProceso String
   * @param psClave String
   * @return boolean
   */


  public boolean comprobacionesErrores(InfoDem oInfoDem,
                                         InfoError
                                         oInfoError,
                                         InfoError oInfoAdvice,
                                         InfoError oInfoInfor,
                                         Object oContexto,
      String psModulo, String psProceso, String psClave)  {

    boolean lbreturn=true;
    String lsProcedencia=oInfoDem.getProcedencia();

    // Delegates with the demand's procedencia, which the translator uses along with module,
    // process and key.
    lbreturn=comprobacionesErrores(oInfoDem.getErrores(),oInfoError,oInfoAdvice,oInfoInfor,oContexto,psModulo,psProceso,psClave,lsProcedencia);

    return lbreturn;


  } //fin función comprobacionesErrores

  /**
  * Traduce y separa los errores, los avisos y la info
  * @param olistErrores List
   * @param oInfoError InfoError
   * @param oInfoAdvice InfoError
   * @param oInfoInfor InfoError
   * @param oContexto Object
   * @param psModulo String
   * @param psProceso String
   * @param psClave String
   * @param psProcedencia String
   * @return boolean
   */

  public boolean comprobacionesErrores(List olistErrores,
                                       InfoError
                                       oInfoError,
                                       InfoError oInfoAdvice,
                                       InfoError oInfoInfor,
                                       Object oContexto,
                                       String psModulo, String psProceso, String psClave,
                                       String psProcedencia) {

      boolean lbreturn = true;

      //Paso 2. Traduce el error obtenido de acceso a Datos

      TraductorEAI ltradEAI = TraductorEAI.getInstancia();
      // An empty input list returns true without calling the translator. A null list would throw
      // here.
      if (!olistErrores.isEmpty()) {
          if (myLog.isDebugEnabled()) {
              myLog.debug("Se han producido errores" + olistErrores);
          }
          List listErr = ltradEAI.traduceListaErroresDatosAReglas(olistErrores,
                  psModulo, psProceso,
                  psClave,
                  psProcedencia);

          // An empty translation is handled like a failed one: ERDEM0002 is added and the
          // transaction is marked for rollback. A null context skips the rollback but still
          // returns false.
          if (listErr == null || listErr.isEmpty()) {
              // No se ha podido traducir ningún error
              oInfoError.addError("ERDEM0002");
              if (oContexto != null) {
                  // marcaParaRollback runs before the error list is filled. For a context that is
                  // neither type, it adds its own ERDEM0002, so that code can appear twice.
                  marcaParaRollback(oContexto, oInfoError);
              }
              lbreturn = false;
          } else {
              // Separo los errores en avisos, errores e info //

              ArrayList errores = new ArrayList();
              ArrayList avisos = new ArrayList();
              ArrayList infor = new ArrayList();

              separaErroresAvisosInfo(listErr, errores, avisos, infor);

              // Si existe algún error según el cod error se marca para
              // abortar y en cualquier caso se devuelven los errores
              if (!errores.isEmpty()) {
                  myLog.warn("Errores pantalla" + errores);
                  if (oContexto != null) {
                      marcaParaRollback(oContexto, oInfoError);
                  }
                  oInfoError.addError(errores);
                  lbreturn = false;
              }
              if (!avisos.isEmpty()) {
                  if (myLog.isDebugEnabled()) {
                          myLog.debug("Avisos pantalla" + avisos);
                  }
                  oInfoAdvice.addError(avisos);
              }
              if (!infor.isEmpty()) {
                  if (myLog.isDebugEnabled()) {
                      myLog.debug("Infor pantalla" + infor);
                  }
                  oInfoInfor.addError(infor);
              }
          }
      }
      return lbreturn;
  }

  /**
   * Nos indica si el SessionContext o el UserTransaction indican
   * transacción en curso.
   * @param oContexto Object
   * @param oInfoError InfoError
   * @return boolean
   */

  public boolean transaccionActiva(Object oContexto,InfoError oInfoError)
  {

    boolean retorno = true;

    if (myLog.isDebugEnabled()){
        myLog.debug("Inicio función transacción activa");
    }

    try {
      // A SessionContext counts as inactive only when it is marked rollback-only. Per the EJB API,
      // getRollbackOnly throws IllegalStateException outside a transaction, which is caught below
      // as inactive.
      if (oContexto instanceof SessionContext) { //SessionContext
        if (((SessionContext) oContexto).getRollbackOnly()) {
          retorno = false;
        }
      }
      else {
        //UserTransaction
        if (oContexto instanceof UserTransaction) { //UserTrans
          if (myLog.isDebugEnabled()) {
            myLog.debug(
                "transaccionActiva: se ha recibido un objeto UserTransaction");
          }
          int status = ( (UserTransaction) oContexto).getStatus();
          if (myLog.isDebugEnabled()) {
              myLog.debug("Status"+status);
          }
          // STATUS_ACTIVE, STATUS_MARKED_ROLLBACK, STATUS_PREPARING and the other states not
          // listed here count as active.
          if (status == javax.transaction.Status.STATUS_COMMITTED ||
              status == javax.transaction.Status.STATUS_COMMITTING ||
              status == javax.transaction.Status.STATUS_ROLLEDBACK ||
              status == javax.transaction.Status.STATUS_ROLLING_BACK ||
              status == javax.transaction.Status.STATUS_NO_TRANSACTION
          ) {
            retorno = false;
          }
        }
        else {
          // Any other context type, including null, is reported as ERDEM0002 and treated as
          // inactive.
          oInfoError.addError("ERDEM0002");
          retorno = false;
        }
      }
    }
    catch (SystemException e) {
      myLog.error("transaccionActiva(Object oContexto, InfoError oInfoError). Excepción.\n oInfoError:"+oInfoError,e);
      oInfoError.addError("ERDEM0002");
      retorno = false;
    }
    catch (IllegalStateException ise) {
      // Si no se puede consultar el estado, la transacción se considera no activa
      retorno = false;
    }

    if (myLog.isDebugEnabled()){
        myLog.debug("retorno"+retorno);
    }
    return retorno;
  }

  /**
   * Indica si el UserTransaction se encuentra en algún estado considerado no activo.
   *
   * @param userTransaction user transaction
   * @return boolean
   */
  public static boolean transaccionActiva(UserTransaction userTransaction) {
      try {
          // Unlike the instance version, this one records no error. A null transaction or any
          // exception while reading the status gives false, and the exception is logged only at
          // debug level.
          if (userTransaction == null) {
              return false;
          }
          int status = userTransaction.getStatus();
          if (status == javax.transaction.Status.STATUS_COMMITTED ||
                  status == javax.transaction.Status.STATUS_COMMITTING ||
                  status == javax.transaction.Status.STATUS_ROLLEDBACK ||
                  status == javax.transaction.Status.STATUS_ROLLING_BACK ||
                  status == javax.transaction.Status.STATUS_NO_TRANSACTION) {
              return false;
          }
      } catch (Exception e){
          if (myLog.isDebugEnabled()){
              myLog.debug(UtilesServidorDem.class.getName() + "| " + e.getMessage());
          }
            return false;
      }
      // El estado es otro.
      return true;
  }

  /**
   * Marca la transacción para rollback y los mensajes de error y si el contexto ya
   * está marcado no hace nada
   * @param oContexto Object
   * @param oInfoError InfoError
   */
  public void marcaParaRollback(Object oContexto, InfoError oInfoError)
  {

    // Only SystemException is caught and turned into ERDEM0002. Other exceptions thrown by
    // setRollbackOnly or rollback reach the caller.
    try {
      if (oContexto instanceof SessionContext)
      { //SessionContext
        if (myLog.isDebugEnabled()) myLog.debug("marcaParaRollback: se ha recibido un objeto SessionContext");

        // For a SessionContext, transaccionActiva returns false once getRollbackOnly is true, so
        // setRollbackOnly is not repeated on an already marked context.
        if (!transaccionActiva(oContexto,oInfoError)){
            if (myLog.isDebugEnabled()) myLog.debug("marcaParaRollback: el SessionContext ya esta marcado para rollback");
            return;
          }
        ((SessionContext) oContexto).setRollbackOnly();
        return;
      }
      else
      {
        if (oContexto instanceof UserTransaction)
        { //UserTransaction
          if (myLog.isDebugEnabled()){
           myLog.debug("marcaParaRollback: se ha recibido un objeto UserTransaction");
          }
          // Because transaccionActiva treats STATUS_MARKED_ROLLBACK as active, a transaction
          // already marked still reaches rollback() here. For a UserTransaction this ends the
          // transaction rather than just marking it.
          if (!transaccionActiva(oContexto,oInfoError)){
            if (myLog.isDebugEnabled()) myLog.debug("marcaParaRollback: la UserTransaction ya esta marcada para rollback");
            return;
          }
          if (myLog.isDebugEnabled()) myLog.debug("hacemos rollback");

          ((UserTransaction) oContexto).rollback();
          return;
        }
        else
        {
          myLog.warn("marcaParaRollback: ERROR - el objeto recibido no es ni SessionContext ni UserTransaction");

          oInfoError.addError("ERDEM0002");
          return;
        }
      }
    }
    catch (SystemException e) {
      myLog.error("marcaParaRollback(Object oContexto, InfoError oInfoError). Excepción.\n oInfoError:"+oInfoError,e);
      oInfoError.addError("ERDEM0002");
    }
  }

}

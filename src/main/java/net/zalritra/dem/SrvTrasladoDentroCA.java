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
import local.util.Debug;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.DeepClone;
import net.util.StringUtils;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * <p>Title: SrvTrasladoDentroCA</p>
 * <p>Description:
 * Descripci&oacute;n: Servidor que realiza las acciones relativas al traslado dentro de la comunidad
 * aut&oacute;noma
 */
public class SrvTrasladoDentroCA implements InterfaceAcciones {
    Logger myLog = Logger.getLogger(this.getClass());

    /**
     * Both input and output: every process method returns it, and data index 0 holds the screen
     * map on entry.
     */
    InterfaceInfoProceso m_iip;
    InterfaceSesionUsuario m_isu;
    /**
     * Read by prepararTransferenciaTrasladoZonaConf to send the user to the value-confirmation
     * screen.
     */
    boolean m_bAmbitoExcluyeCA = false;
    //Indica si hay que emitir el DARDE o no.
    boolean m_emitirDarde = false;
    //Indica si se ha generado un nuevo pin al rehabilitar una demanda
    boolean m_emitirPin = false;

  public SrvTrasladoDentroCA(InterfaceInfoProceso _iip , InterfaceSesionUsuario _isu) {
    m_iip = _iip;
    m_isu = _isu;
  }


  /**
   * Pre: m_iip es correctamente inicializado
   * Post: devuelve m_iip enviado como par&aacute;metro a la constructora de la clase
   * Par&aacute;metros: no tiene
   */
  public InterfaceInfoProceso realizaAccion(){

    if(myLog.isDebugEnabled()) myLog.debug("realizaAccion");


    try {
      // A null key throws into the catch and yields ERDEM0002. An unknown key returns m_iip
      // unchanged.
      String accion = m_iip.getClave();
      if(accion.equals("CONSULTA"))
        return procesarConsulta();
      else if(accion.equals("TRASLADO"))
        return procesarTraslado();
      else if(accion.equals("SELECCIONAR"))
            return procesarSeleccionCC();
      else if(accion.equals("TRASLADO_ZONA_Y_CONFIRMACION"))
            return procesarTrasladoZonaYConfirmar();
      else if(accion.equals("TRASLADO_ZONA"))
            return procesarTrasladoZona();

    }
    catch(Exception e) {
      myLog.error(e + "realizaAccion(). Excepci\u00f3n." + "\n m_iip.getClave():" + m_iip.getClave());
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
    }
    return m_iip;
  }//realizaAccion


    /*****************************EMPIEZA PROCESAR CONSULTA************************************/
    /***
    * Pre: m_iip es correctamente inicializado
    * Post: devuelve m_iip enviado como parametro a la constructora de la clase
    * Parametros: no tiene
    */
   private InterfaceInfoProceso procesarConsulta() {
     try {
       if (myLog.isDebugEnabled()) {
         myLog.debug("Entrada en procesarConsulta");
       }
       // The return value is not checked. The navigation step looks at the error map itself and
       // sends any failure to the identification screen.
       consultaTrasDentCA();
         prepararTransferenciaConsulta();
       if (myLog.isDebugEnabled()) {
         myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
       }
     }
     catch (Exception e) {
       myLog.error(e + "procesarConsulta(). Excepci\u00f3n." + "\n m_iip.getDatos():" + m_iip.getDatos());
       //Si se propaga una excepci&oacute;n se ha producido un error inesperado
     }
     return m_iip;
   }//procesarConsulta

   /**
    * Pre: m_iip es correctamente inicializado
    * Post: devuelve true si puede realizar la consulta
    */
   private boolean consultaTrasDentCA() throws Exception {
     if(myLog.isDebugEnabled()) myLog.debug("consultaTrasDentCA");


     boolean bRetorno = true;
     UtilesDem utilDem = new UtilesDem();
     EJBFachadaDemanda ejbFachadaDem = null;
     String indBloAgr = null;
     InfoDem oInfoDemDatos = null;

     try {
       //cargamos los datos consultados
       HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
       InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
       /***CONSULTA DE PFS***/
       //creamos una instancia a la clase de consultas de pfs
       ConsultasPfs lConsultasPfs = new ConsultasPfs();
       //consultamos el pfs y guardamos los datos de respuesta
       InfoPfs oInfoPfsDatos = lConsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);

       if (myLog.isDebugEnabled()) {
         myLog.debug("PFS consultado" + oInfoPfsDatos);
       }
       if(myLog.isDebugEnabled()) myLog.debug("Despres Trasllat Entre CCAA: "+m_iip);
       // With PFS errors, infoDem stays null, but the result map is still rebuilt below so the
       // screen keeps its postcode and entity.
       if (!(m_iip.getMapaMsgErrores().isEmpty())) {
         bRetorno = false;
       }
       else {
         /***CONSULTA DE DEM***/
         String proceso = (String) m_iip.getProceso();
         if (Debug.isMensajeEnabled())
           Debug.mensaje("Proces en trasllat dins CCAA: " + proceso);

         //creamos una instancia de la FactoriaDemanda
         ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();


         //Si existe pfs consultamos su DEM en local
         if (oInfoPfsDatos.getExiste()) {
           // Only an existing PFS is looked up. A missing PFS, or a demand not found, gets the
           // placeholder from getInfoDemInexistente.
           if (myLog.isDebugEnabled()) {
             myLog.debug("Voy a local");
           }

           String tipoDocumento = (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
           String numeroDocumento = (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
           String letraDocumento = (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC");

           if (myLog.isDebugEnabled()) {
             myLog.debug("Voy a local");
           }
           oInfoDemDatos = ejbFachadaDem.consultarDemTraslado(tipoDocumento, numeroDocumento, letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());
           if (myLog.isDebugEnabled()) {
             myLog.debug("salgo de local");
           }
         }

         //  Para a&ntilde;adir a la pantalla en el caso de que no exista
         if (oInfoDemDatos == null) {
           oInfoDemDatos = utilDem.getInfoDemInexistente();
         }

         if (myLog.isDebugEnabled()) {
           myLog.debug("DEM consultado" + oInfoDemDatos);
         }
       }

       //Limpiamos el interfaz del proceso
       m_iip.getDatos().clear();
       //Cargamos las estructuras para devolver los datos

       HashMap hDatos = new HashMap();
       // The screen map was cleared just above. codigoPostalTraslado and egInscripcionTraslado are
       // carried over because completarTrasDentCA and trasladoZona compare against them later.
       hDatos.put("infoPfs", oInfoPfsDatos);
       hDatos.put("infoDem", oInfoDemDatos);
       hDatos.put("codigoPostalTraslado", hDatosPantalla.get("codigoPostalTraslado"));
       hDatos.put("egInscripcionTraslado",hDatosPantalla.get("egInscripcionTraslado"));
       if (myLog.isDebugEnabled()) {
         myLog.debug("Datos consultados");
       }

       //guardamos los datos en el interfaz del proceso
       m_iip.addDatos(hDatos);

     }
     catch (Exception e) {
       myLog.error(e + "consultaTrasDentCA(). Excepci\u00f3n." + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
       // Si se propaga una excepci&oacute;n se ha producido un error inesperado
       m_iip.getMapaMsgErrores().addError("ERDEM0002");
       bRetorno = false;
     }
     finally {
       // The facade is removed on every path, including after a caught exception.
       if (ejbFachadaDem != null){
         ejbFachadaDem.remove();
       }
     }
     return bRetorno;
   }//consultaTrasDentCA

   /**
    * Pre: m_iip es correctamente inicializado
    * Post: devuelve true si puede preparar la transferencia de la consulta
    */
   private boolean prepararTransferenciaConsulta() {
     if(myLog.isDebugEnabled()) myLog.debug("prepararTransferenciaConsulta");

     boolean bRetorno = true;
     UtilesDem utilDem = new UtilesDem();
     UtilesServidorDem utilServDem = new UtilesServidorDem();

     try {
       //Cargamos los datos
       HashMap hDatos = (HashMap) m_iip.getDatos(0);
       InfoDem oInfoDem = (InfoDem) hDatos.get("infoDem");
       InfoPfs oInfoPfs = (InfoPfs) hDatos.get("infoPfs");

       //Si ya hay errores no seguimos comprobando
       if(!(m_iip.getMapaMsgErrores().isEmpty())) {
         bRetorno = false;
       }
       else {
         //Si existe el pfs
         if ((oInfoPfs != null) && (oInfoPfs.getExiste())) {
           //Si existe la DEM
           if ((oInfoDem != null) && (oInfoDem.getExiste())){
             //Realizamos las comprobaciones de errores de la DEM
             bRetorno = utilServDem.comprobacionesErrores(oInfoDem,
                                                          m_iip.getMapaMsgErrores(),
                                                          m_iip.getMapaMsgAdvertencias(),
                                                          m_iip.getMapaMsgInformativos(),
                                                          null,
                                                          m_iip.getModulo(),
                                                          m_iip.getProceso(),
                                                          m_iip.getClave());

           // Each check runs only while bRetorno is true, so just the first failing rule adds its
           // error. ERDEM0077 is shared with the nonexistent-demand case.
           if (bRetorno && !UtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu)) {
             myLog.warn("Demanda inscrita en otra CA");
             m_iip.getMapaMsgErrores().addError("ERDEM0077");
             bRetorno = false;
           }

           // A null CAM_DEM_EST_DEM throws here and ends in the catch with ERDEM0002 and the
           // identification screen.
           if (bRetorno && (((String) oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("N"))) {
             myLog.warn("Demanda cancelada");
             m_iip.getMapaMsgErrores().addError("ERDEM0078");
             bRetorno = false;
           }

           if (bRetorno &&
               (((String) oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("O"))) {
             myLog.warn("Demanda candidata");
               m_iip.getMapaMsgErrores().addError("ERDEM0064");
             bRetorno = false;
           }

           if (bRetorno &&
               (((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("H"))) {
             myLog.warn("Demanda historizada");
             m_iip.getMapaMsgErrores().addError("ERDEM0275");
             bRetorno = false;
           }
           if (bRetorno &&
               (((String) oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase(
               "T"))) {
             myLog.warn("Demanda trasladada");
             m_iip.getMapaMsgErrores().addError("ERDEM0316");
             bRetorno = false;
           }


        }
        else {
          myLog.warn("Demanda inexistente");
          m_iip.getMapaMsgErrores().addError("ERDEM0077");
          bRetorno = false;
        }
            } else {
              // Lanzamos un error informando que no existe
              m_iip.getMapaMsgErrores().addError("ERPFS0048");
              bRetorno = false;
            }
          }
          // bRetorno is true only when oInfoDem exists. IRDEM0015 is informational and does not
          // block the transfer.
          if (bRetorno) {

            if (oInfoDem.esPerceptorPrestaciones()) {
                m_iip.getMapaMsgInformativos().addError("IRDEM0015");
            }

            //cargamos los datos de navegaci&oacute;n
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "demtrasdentca");
          } else {
            //Preparar la navegaci&oacute;n hacia la vista. La tarea cliente de enrutamiento
            //transmitir&aacute; la informaci&oacute;n del bean hacia una request y realizar&aacute; el forward
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "demtrasdentcaiden");
          }


          if (myLog.isDebugEnabled()) {
            myLog.debug("moduloDest" + hDatos.get("moduloDest"));
          }
          if (myLog.isDebugEnabled()) {
            myLog.debug("accionDest" + hDatos.get("accionDest"));
          }


        }
        catch (Exception e) {
          //obtenemos el mapa de datos
          HashMap hDatos = (HashMap) m_iip.getDatos(0);

          //En caso de producirse una excepci&oacute;n
          myLog.error(e +
                     "prepararTransferenciaConsulta(). Excepci\u00f3n." +
                     "\n hDatos:" + hDatos);
          m_iip.getMapaMsgErrores().addError("ERDEM0002");
          //Preparar la navegacion hacia la vista. La tarea cliente de enrutamiento
          //transmitira la informacion del bean hacia una request y realizara el forward
          hDatos.put("moduloDest", "DEM");
          hDatos.put("accionDest", "demtrasdentcaiden");
          //hubo error
          bRetorno = false;
        }
        return bRetorno;
      }

  /**************************** TERMINA CONSULTA***************************************************/

  /*****************************EMPIEZA PROCESAR TRASLADO************************************/
  /***
  * Pre: m_iip es correctamente inicializado
  * Post: devuelve m_iip enviado como parametro a la constructora de la clase
  * Parametros: no tiene
  */
 private InterfaceInfoProceso procesarTraslado() {
   try {
     if (myLog.isDebugEnabled()) {
       myLog.debug("Entrada en procesarTraslado");
     }

     // Navigation is prepared even when completion fails, because it picks the screen from the
     // error map.
     if (completarTrasDentCA()) {
         trasladoDentroCA();
       }
       //lo hago aunque de error
       prepararTransferenciaTraslado();
     if (myLog.isDebugEnabled()) {
       myLog.debug("Salida de procesarTraslado" + m_iip.getDatos());
     }
   }
   catch (Exception e) {
     m_iip.getMapaMsgErrores().addError("ERDEM0002");
     myLog.error(e + "procesarTraslado(). Excepci\u00f3n." + "\n m_iip.getDatos():" + m_iip.getDatos());
     //Si se propaga una excepci&oacute;n se ha producido un error inesperado
   }
   return m_iip;
 }//procesarTraslado

  /**
  * Pre: m_iip es correctamente inicializado
  * Post: devuelve true si puede completar el traslado dentro de la CA
  */
 private boolean completarTrasDentCA() {
   if(myLog.isDebugEnabled()) myLog.debug("completarTrasDentCA");

   boolean bRetorno = true;
   UtilesServidorDemEtg utilesServidorDemEtg = new UtilesServidorDemEtg();
   try {

     Fecha oFechaSistema = new Fecha();

     //Cargamos los datos consultados
     HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
     InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
     InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
     InfoDem oInfoDemPantallaAnt = (InfoDem) hDatosPantalla.get("infoDem_ant");

     if (myLog.isDebugEnabled()) {
       myLog.debug("DEM previo a inscripci\u00f3n" + oInfoDemPantalla);
     }

     String codEGActual = new String();
     String idEGActual = new String();
     // A null CAM_DEM_IND_TRA_ISM throws here and ends in ERDEM0002. "N" derives the entity from
     // the PFS residence postcode and municipality. Any other value takes the code typed in
     // CAM_DEM_ENT_GES_IA_NUE.
     if (((String) oInfoDemPantalla.get("CAM_DEM_IND_TRA_ISM")).
         equalsIgnoreCase("N")) {
       //Obtenemos la unidad administrativa y entidad gestora de la zona
       InfoEntidad infoEntidad = utilesServidorDemEtg.obtenerEGZona(m_iip, m_isu,
         (String) oInfoPfsPantalla.get("CAM_PFS_CPS_RES"),
           (String) oInfoPfsPantalla.get("CAM_PFS_MUN_RES"), false);

       /*Cargamos en oInfoDemPantalla la entidad gestora de insc. y la unidad admin. de insc.*/
       if (myLog.isDebugEnabled()) {
         myLog.debug("Id. EG insc/ads. ---> " +
                     infoEntidad.get("CAM_SEG_ETG_ID"));
       }
       codEGActual = (String) infoEntidad.get("CAM_SEG_ETG_COD");
       idEGActual = (String) infoEntidad.get("CAM_SEG_ETG_ID");
       // Invariant: CAM_DEM_ID_ENT_GES_IA holds the entity id and CAM_DEM_ENT_GES_IA holds its
       // code. idEGActual and codEGActual keep the same split.
       oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_IA",
                            infoEntidad.get("CAM_SEG_ETG_ID"));
       oInfoDemPantalla.put("CAM_DEM_UAG_INS",
                            infoEntidad.get("CAM_SEG_UAG_COD"));
     }
     else {
       /* En este caso la entidad gestora y la uag de inscripci&oacute;n se toman
          del valor del campo CAM_DEM_ENT_GES_IA_NUE.
       */
       //Cargamos en oInfoDemPantalla la entidad gestora de insc. y la unidad admin. de insc.
       codEGActual = (String) oInfoDemPantalla.
           get("CAM_DEM_ENT_GES_IA_NUE");

           //obtenemos el identificador de la entidad gestora de inscripci&oacute;n
           Entidades entidades = new Entidades();
           String idEntidad = entidades.obtenerIdEntidadGestora(codEGActual);
           idEGActual = idEntidad;
           //modificamos el registro en el infoDem
           oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_IA", idEntidad);
           // obtenemos la entidad para poder sacar la uag de insc.
           InfoEntidad infoEntidad = entidades.getInfoEntidad(idEntidad);
           oInfoDemPantalla.put("CAM_DEM_UAG_INS",
                                infoEntidad.get("CAM_SEG_UAG_COD"));
     }
    // The entity fields above are written into the map's infoDem before the permission check, so
    // they stay there even when the move is rejected.
    if (bRetorno){
    //Dejamos en oInfoDemPantalla la entidad gestora actual
    oInfoDemPantalla.put("CAM_DEM_ENT_GES_IA", codEGActual);

    //Comprobamos que no existen problemas con los vinculos
    //ya que sino puede modificar otros Registros
    if (puedeRealizarTraslado((String)oInfoDemPantallaAnt.get("CAM_DEM_ID_ENT_GES_IA"),idEGActual)) {
        // puedeRealizarTraslado was called with the previous and new entity ids, not codes,
        // despite its parameter names.
        if(myLog.isDebugEnabled()) myLog.debug("puedeTrasladar");

        //hay que comprobar que es un traslado entre zonas y se guarde el dato de la fecha
        //o no es un traslado dentro de la ca
        String codEGAnterior = (String) hDatosPantalla.get("egInscripcionTraslado");
        if(myLog.isDebugEnabled()) myLog.debug("codEGAnterior: "+codEGAnterior);
        if(myLog.isDebugEnabled()) myLog.debug("codEGActual: "+codEGActual);

        String codigoPostalAnterior = (String) hDatosPantalla.get("codigoPostalTraslado");
        String codigoPostalActual = (String) oInfoPfsPantalla.get("CAM_PFS_CPS_RES");
        if(myLog.isDebugEnabled()) myLog.debug("codigoPostalAnterior: "+codigoPostalAnterior);
        if(myLog.isDebugEnabled()) myLog.debug("codigoPostalActual: "+codigoPostalActual);

        // A different entity code counts as a zone change and stamps today's date. With the same
        // entity, an identical postcode rejects the move (ERDEM0123) and drops ARDEM0001. A
        // different or missing postcode passes without a date, e.g. 08001 to 08002 in the same
        // entity.
        if ( (codEGAnterior != null ) && (codEGActual != null) && (!(codEGAnterior.equals(codEGActual))) ){
            // es un cambio de zona
            oInfoDemPantalla.put("CAM_DEM_FEC_TRA_DEN_CA", oFechaSistema.getFechaCorta());
        }else{
            // puede ser un cambio de datos postales pero sin cambio de zona
             if ( (codigoPostalAnterior!=null) && (codigoPostalActual!=null) &&(codigoPostalAnterior.equals(codigoPostalActual))) {
                 myLog.warn("no es un traslado");
                 m_iip.getMapaMsgErrores().addError("ERDEM0123");
                 m_iip.getMapaMsgAdvertencias().eliminaError("ARDEM0001");
                 bRetorno = false;
             }
        }



    } else {
        myLog.warn("no puedeTrasladar ");
        m_iip.getMapaMsgErrores().addError("ERDEM0129");
        // puedeRealizarTraslado may already have added ERDEM0002 on an exception, so both errors
        // can appear.
        bRetorno = false;
    }
  }

  }
   catch (Exception e) {
     myLog.error(e + "completarTrasDentCA(). Excepci\u00f3n." + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
     // Si se propaga una excepci&oacute;n se ha producido un error inesperado
     m_iip.getMapaMsgErrores().addError("ERDEM0002");
     bRetorno = false;
   }
  return bRetorno;
 } //completarTrasDentCA

 /**
  * Pre: m_iip es correctamente inicializado
  * Post: devuelve true si el gestor puede realizar el traslado entre las entidades gestoras indicadas
  */
 private boolean puedeRealizarTraslado(String codEGAnterior,String codEGActual) {
     try {
     if(myLog.isDebugEnabled()) myLog.debug("puedeRealizarTraslado");
     if(myLog.isDebugEnabled()) myLog.debug("codEGAnterior " + codEGAnterior);
     if(myLog.isDebugEnabled()) myLog.debug("codEGActual " + codEGActual);

      //Leemos la tabla de verdad
      InterfaceTV oTV = m_iip.getInterfaceTV();
      Entidades entidades = new Entidades();
      // Both arguments and the session entity are entity ids. A null session entity or a null
      // table value throws and yields false plus ERDEM0002.
      String entidadGestora = m_isu.getIdEntidadGestora();

      //comprobamos si la tabla de verdad est&aacute; desactivada
      if (((String)oTV.getValor("DMD_VIN_INS_DOM_RES")).equalsIgnoreCase("0"))
        return true;
      // Reached only when the table value DMD_VIN_INS_DOM_RES is not "0"; "0" allows any move.
      if (myLog.isDebugEnabled()) myLog.debug( "entidadGestora del gestor: "+ entidadGestora) ;
      //Primero miramos que coincida alguna de las entidades gestoras con
      //la del gestor
      if ( entidadGestora.equals(codEGAnterior) || entidadGestora.equals(codEGActual) )
        return true;
      else
        //Ahora miramos si la entidad del gestor es superior vinculada
        //de alguna de las dos entidades
        if (entidades.esEntVinculadaSuperior(entidadGestora,codEGAnterior)
          || entidades.esEntVinculadaSuperior(entidadGestora,codEGActual) )
          return true;
        else
          //No se encuentra ninguna relaci&oacute;n de precedencia
          return false;
  }
  catch (Exception e) {
    m_iip.getMapaMsgErrores().addError("ERDEM0002");
    myLog.error( "puedeRealizarTraslado(). Excepci\u00f3n." + "\n m_iip.getDatos(0):" + m_iip.getDatos(0),e);
  }
  return false;
 }//puedeRealizarTraslado

 /**
  * Pre: m_iip es correctamente inicializado
  * Post: devuelve true si puede realizar el traslado dentro de la CA
  */
 private boolean trasladoDentroCA() {
   // Only reads and logs the screen objects. It fails only if that read throws, which adds
   // ERDEM0002, and its result is not used by procesarTraslado.
   if(myLog.isDebugEnabled()) myLog.debug("trasladoDentroCA");
   boolean bRetorno = true;
   try {
     //Cargamos los datos consultados
     HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
     InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
     InfoPfs oInfoPfsAntPantalla = (InfoPfs) hDatosPantalla.get(
         "infoPfs_ant");
     if (myLog.isDebugEnabled()) {
       myLog.debug("PFS consultado" + oInfoPfsPantalla);
     }

     if (myLog.isDebugEnabled()) {
       myLog.debug("PFS-ant consultado" + oInfoPfsAntPantalla);
     }

     InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
     if (myLog.isDebugEnabled()) {
       myLog.debug("DEM consultado" + oInfoDemPantalla);
     }

   }
   catch (Exception e) {
       myLog.error(e +
                   "trasladoDentroCA(). Excepci\u00f3n." + "\n m_iip.getDatos(0):" +
                   m_iip.getDatos(0));
       //Si se propaga una excepci&oacute;n se ha producido un error inesperado
       m_iip.getMapaMsgErrores().addError("ERDEM0002");
       bRetorno = false;
   }
   return bRetorno;
 }//trasladoDentroCA

/**
* Pre: m_iip es correctamente inicializado
* Post: devuelve true si puede preparar la transferencia del traslado
*/
 private boolean prepararTransferenciaTraslado() {
    if(myLog.isDebugEnabled()) myLog.debug("prepararTransferenciaTraslado");
     boolean bRetorno = true;
     InfoError infoError;
     try {
       //obtenemos el mapa de datos
       // Este mapa deberia tener un unico contenido
       HashMap hDatos = (HashMap) m_iip.getDatos(0);
       if (myLog.isDebugEnabled()) {
         myLog.debug("MAPA DE ERRORES" + m_iip.getMapaMsgErrores());
       }
       //En caso de producirse algun error cargar error
       infoError = m_iip.getMapaMsgErrores();
       // A lone ERDEM0193 counts as success. {ERDEM0193} goes on to zone selection, while
       // {ERDEM0193, ERDEM0123} stays on the transfer screen.
       if (!(infoError.isEmpty()) && (infoError.size()!=1 || !infoError.contieneError("ERDEM0193"))) {
         //cargamos los datos de navegaci&oacute;n
         hDatos.put("moduloDest", "DEM");
         hDatos.put("accionDest", "demtrasdentca");
       }
       else {
         hDatos.put("moduloDest", "DEM");
         hDatos.put("accionDest", "demtrasselezona");
       }


       if (myLog.isDebugEnabled()) {
         myLog.debug("moduloDest" + hDatos.get("moduloDest"));
       }
       if (myLog.isDebugEnabled()) {
         myLog.debug("accionDest" + hDatos.get("accionDest"));
       }
      }
      catch (Exception e) {
        //obtenemos el mapa de datos
        HashMap hDatos = (HashMap) m_iip.getDatos(0);

        //En caso de producirse una excepci&oacute;n
        myLog.error(e +
                   "prepararTransferenciaTraslado(). Excepci\u00f3n." +
                   "\n hDatos:" + hDatos);
        m_iip.getMapaMsgErrores().addError("ERDEM0002");
        //cargamos los datos de navegaci&oacute;n
        hDatos.put("moduloDest", "DEM");
        hDatos.put("accionDest", "demtrasdentca");
        bRetorno = false;
      }
      return bRetorno;
    }

  /**************************** TERMINA TRASLADO***************************************************/

  /*****************************EMPIEZA PROCESAR SELECC CENTRO COLABORADOR***************************/
  private InterfaceInfoProceso procesarSeleccionCC() {
    try {
      if (myLog.isDebugEnabled()) {
        myLog.debug("Entrada en procesarSeleccionCC");
      }
      seleccionCentrosColaboradores();
      if (myLog.isDebugEnabled()) {
        myLog.debug("Salida de procesarSeleccionCC" + m_iip.getDatos());
      }
    }
    catch (Exception e) {
      // Exceptions from seleccionCentrosColaboradores reach this catch and are only logged; no
      // error code is added.
      myLog.error(e + "procesarSeleccionCC(). Excepci\u00f3n." +
                 "\n m_iip.getDatos():" + m_iip.getDatos());
      //Si se propaga una excepci&oacute;n se ha producido un error inesperado
    }
    return m_iip;
  }

  private boolean seleccionCentrosColaboradores() {
    if (myLog.isDebugEnabled()) {
      myLog.debug("Inicio seleccionCentrosColaboradores");
    }

    boolean bRetorno = true;

    UtilesServidorDemEtg utilesServidorDemEtg = new UtilesServidorDemEtg();

    // Obtenemos los datos necesarios
    HashMap hDatos = (HashMap) m_iip.getDatos(0);
    InfoDem infoDem = (InfoDem) hDatos.get("infoDem");
    // The entity id from the demand is the value passed as the UAG argument.
    String uag = (String)infoDem.get("CAM_DEM_ID_ENT_GES_IA");

    ArrayList aCentrosColaboradores = utilesServidorDemEtg.obtenerCentrosColaboradores(m_iip, m_isu, uag);

    // Completamos el mapa
    hDatos.put("aCentrosColaboradores", aCentrosColaboradores);

    if (myLog.isDebugEnabled()) {
      myLog.debug("Fin seleccionCentrosColaboradores: " + bRetorno);
    }

    return bRetorno;
  }

  /**************************** TERMINA SELECC CENTRO COLABORADOR***************************************************/

  /***********************************INICIO PROCESAR TRASLADO ZONA Y CONFIRMAR*******************************************/
  private InterfaceInfoProceso procesarTrasladoZonaYConfirmar() {
    try {
      if (myLog.isDebugEnabled()) {
        myLog.debug("Entrada en procesarTrasladoZonaYConfirmar");
      }

      // Short-circuits: when confirmacion fails, completarTrasZona is not run and nothing is
      // written. Navigation is still prepared.
      if (  confirmacion()
          &&  completarTrasZona() ) {
          trasladoZona();
      }
      prepararTransferenciaTrasladoZonaConf();

      if (myLog.isDebugEnabled()) {
        myLog.debug("Salida de procesarTrasladoZonaYConfirmar" +
                   m_iip.getDatos());
      }
    }
    catch (Exception e) {
      myLog.error(e +
                 "procesarTrasladoZonaYConfirmar(). Excepci\u00f3n." +
                 "\n m_iip.getDatos():" + m_iip.getDatos());
      //Si se propaga una excepci&oacute;n se ha producido un error inesperado
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
      prepararTransferenciaTrasladoZonaConf();
    }
    return m_iip;
  }//procesarTrasladoZonaYConfirmar

  /**
   * Metodo que indicara si hay que pedir una confirmacion o no
   * al usuario .
   */
  private boolean confirmacion() {
    if (myLog.isDebugEnabled()) {
      myLog.debug("Inicio: confirmacion");
    }

    boolean bRetorno = true;
    UtilesServidorDem utilesServDem = new UtilesServidorDem();

    // Both scope checks run independently, so ERDEM0024 and ARDEM0000 can be raised together.
    try {

      //Obtenemos el mapa de datos
      HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
      InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");

      //Comprobamos si el ambito excluye la comunidad autonoma
      if (utilesServDem.avisarAmbitoExcluyeCA(m_isu, oInfoDemPantalla, true)) {
        myLog.warn("El \u00e1mbito excluye la CA");
        m_iip.getMapaMsgErrores().addError("ERDEM0024");
        bRetorno = false;
      }

      //Comprobamos si hay que pedir confirmacion para ambito excluye y zona nula
      if (utilesServDem.confirmarAmbitoExcluyeCA(m_isu, oInfoDemPantalla, true)) {
        myLog.warn("Se ha de pedir confirmaci\u00f3n de los valores introducidos");
        m_iip.getMapaMsgAdvertencias().addError("ARDEM0000");
        bRetorno = false;
        // Set only here and never cleared in this class, so it stays true for later calls on the
        // same instance.
        m_bAmbitoExcluyeCA=true;
      }
    }
    catch (Exception e) {
      myLog.error(e + "confirmacion(). Excepci\u00f3n." +
                 "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
      // Si se propaga una excepci&oacute;n se ha producido un error inesperado
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
      bRetorno = false;
    }
    return bRetorno;
  }


  /**
   * Pre: m_iip es correctamente inicializado
   * Post: devuelve true si puede preparar la navegacion del traslado de zona con confirmacion
   */
  private boolean prepararTransferenciaTrasladoZonaConf() {
    if (myLog.isDebugEnabled()) {
      myLog.debug("prepararTransferenciaTrasladoZonaConf");
    }
    boolean bRetorno = true;
    InfoError infoError;
    try {
      //obtenemos el mapa de datos
      //Este mapa deberia tener un unico contenido
      HashMap hDatos = (HashMap) m_iip.getDatos(0);
      if (myLog.isDebugEnabled()) {
        myLog.debug("MAPA DE ERRORES" + m_iip.getMapaMsgErrores());
      }
      infoError = m_iip.getMapaMsgErrores();
      //En caso de producirse algun error cargar error
      if (!(infoError.isEmpty()) && (infoError.size()!=1 || !infoError.contieneError("ERDEM0193"))) {
        //cargamos los datos de navegacion
        hDatos.put("moduloDest", "DEM");
        hDatos.put("accionDest", "demtrasselezona");
      }
      else {
          // ARDEM0000 is a warning, so the error map can be empty here while the scope still needs
          // the user's confirmation.
          if (m_bAmbitoExcluyeCA){
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "demconfval");
          }else{
              hDatos.put("moduloDest", "DEM");
              hDatos.put("accionDest", "demtrasinfo");
          }

      }

      if (myLog.isDebugEnabled()) {
        myLog.debug("moduloDest" + hDatos.get("moduloDest"));
      }
      if (myLog.isDebugEnabled()) {
        myLog.debug("accionDest" + hDatos.get("accionDest"));
      }

    }
    catch (Exception e) {
      //obtenemos el mapa de datos
      HashMap hDatos = (HashMap) m_iip.getDatos(0);

      //En caso de producirse una excepcion
      myLog.error(e + "prepararTransferenciaTrasladoZonaConf(). Excepci\u00f3n." +
                 "\n hDatos:" + hDatos);
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
      // cargamos los datos de navegacion
      hDatos.put("moduloDest", "DEM");
      hDatos.put("accionDest", "demtrasselezona");
      bRetorno = false;
    }
    return bRetorno;
  }

  /*************************FIN PROCESAR TRASLADO ZONA Y CONFIRMAR***********************************/

/*******************************INICIO PROCESAR TRASLADO ZONA********************************************/
  private InterfaceInfoProceso procesarTrasladoZona() {
    try {
      if (myLog.isDebugEnabled()) {
        myLog.debug("Entrada en procesarTrasladoZona");
      }

      if ( completarTrasZona()) {
         trasladoZona();
      }
      prepararTransferenciaTrasladoZona();


      if (myLog.isDebugEnabled()) {
        myLog.debug("Salida de procesarTrasladoZona" + m_iip.getDatos());
      }
    }
    catch (Exception e) {
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
      myLog.error(e + "procesarTrasladoZona(). Excepci\u00f3n." +
                 "\n m_iip.getDatos():" + m_iip.getDatos());
      //Si se propaga una excepci&oacute;n se ha producido un error inesperado
    }
    return m_iip;
  }//procesarTrasladoZona

  /**
   * Pre: m_iip es correctamente inicializado
   * Post: devuelve true si puede completar los datos del traslado de zona
   */
  private boolean completarTrasZona() {
    if (myLog.isDebugEnabled()) {
      myLog.debug("completarTrasZona");
    }
    boolean bRetorno = true;
    UtilesServidorDem utilServDem = new UtilesServidorDem();
    try {
      Fecha oFechaSistema = new Fecha();
      String fechaSistema = oFechaSistema.fechaAString();

      //cargamos los datos consultados
      HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
      InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
      // Set before any field is written, so the demand has the table values for the session.
      oInfoDemPantalla.setInterfaceTV(m_isu);
      InfoDem oInfoDemPantallaAnt = (InfoDem) hDatosPantalla.get(
          "infoDem_ant");
      if (myLog.isDebugEnabled()) {
        myLog.debug("DEM previo a traslado" + oInfoDemPantalla);
      }


      /*****COMPLETAR DEMANDA*****/

      //Cargamos en oInfoDemPantalla la fecha de traslado dentro de CA.
      oInfoDemPantalla.put("CAM_DEM_FEC_TRA_DEN_CA", fechaSistema);

      //Actualizamos el &aacute;mbito de b&uacute;squeda con el nuevo
      oInfoDemPantalla.put("CAM_DEM_AMB_BUS_EMP",oInfoDemPantalla.get("CAM_DEM_AMB_BUS_EMP_NUE"));

      //Actualizamos el &aacute;mbito restringido
      ArrayList ambitoRestringidoNuevo = (ArrayList) oInfoDemPantalla.get("AGR_DEM_AMB_RES_NUE");
      ArrayList ambitoRestringido = new ArrayList();

      // Each row is rebuilt from its "_NUE" columns, keeping CAM_ESTADO. An empty list clears the
      // restricted scope; a missing list throws and gives ERDEM0002.
      for(int i = 0; i < ambitoRestringidoNuevo.size(); i++){
        HashMap registroNuevo = (HashMap)ambitoRestringidoNuevo.get(i);
        HashMap registro = new HashMap();

        registro.put("CAM_ESTADO", registroNuevo.get("CAM_ESTADO"));
        registro.put("CAM_PK_AGR_DEM_AMB_RES", registroNuevo.get("CAM_PK_AGR_DEM_AMB_RES_NUE"));
        registro.put("CAM_DEM_PAI_ABR", registroNuevo.get("CAM_DEM_PAI_ABR_NUE"));
        registro.put("CAM_DEM_COM_ABR", registroNuevo.get("CAM_DEM_COM_ABR_NUE"));
        registro.put("CAM_DEM_PRO_ABR", registroNuevo.get("CAM_DEM_PRO_ABR_NUE"));
        registro.put("CAM_DEM_ISL_ABR", registroNuevo.get("CAM_DEM_ISL_ABR_NUE"));
        registro.put("CAM_DEM_ENT_SUP_ABR", registroNuevo.get("CAM_DEM_ENT_SUP_ABR_NUE"));
        registro.put("CAM_DEM_MUN_ABR", registroNuevo.get("CAM_DEM_MUN_ABR_NUE"));
        registro.put("CAM_DEM_LOC_ABR", registroNuevo.get("CAM_DEM_LOC_ABR_NUE"));
        registro.put("CAM_DEM_CPS_ABR", registroNuevo.get("CAM_DEM_CPS_ABR_NUE"));

        ambitoRestringido.add(registro);
      }

      oInfoDemPantalla.setAmbitoRestringido(ambitoRestringido);

      //Actualizamos el id de gestor en la tabla DEM
      oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_GES",oInfoDemPantalla.get("CAM_SEG_ETG_ID"));

      //Actualizamos la fecha de ultima modificacion curricular
      oInfoDemPantalla = utilServDem.actualizarUltimaModificacionCurricular(m_iip, m_isu, oInfoDemPantallaAnt, oInfoDemPantalla);
      //Actualizamos la ultima modificacion del calculo Q
      oInfoDemPantalla = utilServDem.actualizarUltimaModificacionCalculoQ(m_iip, m_isu, oInfoDemPantallaAnt, oInfoDemPantalla);
    }
    catch (Exception e) {
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
        myLog.error(e + "completarTrasZona(). Excepci\u00f3n." +
                    "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
      bRetorno = false;
    }
    return bRetorno;
  }

  /**
   * Pre: m_iip es correctamente inicializado
   * Post: devuelve true si puede realizar el traslado de zona
   */
  private boolean trasladoZona() throws Exception{
    if (myLog.isDebugEnabled()) {
          myLog.debug("trasladoZona");
    }
    boolean bRetorno = true;
    EJBFachadaDemanda ejbFachadaDem = null;
    UtilesServidorDem oUtilServDem = new UtilesServidorDem();
    InitialContext context = new InitialContext();
    // The lookup happens before the try, so a JNDI failure escapes this method.
    // procesarTrasladoZona and procesarTrasladoZonaYConfirmar then add ERDEM0002.
    // Everything from ut.begin() to the commit or rollback below is one transaction.
    UserTransaction ut = (UserTransaction)context.lookup("javax.transaction.UserTransaction");



    try {
            //cargamos los datos consultados
            HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);


            //inicializamos la transaccion
            ut.begin();


            InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
            InfoPfs oInfoPfsAntPantalla = (InfoPfs) hDatosPantalla.get("infoPfs_ant");
            InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");

            //Creamos un objeto infoPfs para guardar los datos de vuelta
            InfoPfs oInfoPfsDatos = new InfoPfs();

            //Creamos un objeto infoDem para guardar los datos de vuelta
            InfoDem oInfoDemDatos = new InfoDem();

            //*********** LLAMADA AL MANTENIMIENTO DE DEMANDA *************
            //Creamos una instancia de la FactoriaDemanda
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();


          // SI LA SITUACI&Oacute;N ANTERIOR ERA DE BAJA,
          // LLAMAMOS A LA RECUPERACI&Oacute;N DE DEMANDA

          /*Recuperamos la demanda antigua (como si viniera de consultas)*/
          boolean continuar = true;
          // Reads the stored demand again instead of using infoDem_ant from the screen.
          // recuperarDemanda compares against this copy, and isNewPin is judged on it.
          InfoDem infoDemAnt = ejbFachadaDem.consultarSituacionAdministrativaLocal((String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"),
             (String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"),(String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC"),m_isu, null, null);

          if(myLog.isDebugEnabled()) myLog.debug("infoDemAnt" + infoDemAnt);
          /* Hemos de rellenar la demanda vieja con los campos que vienen de la
             demanda de pantalla*/

          InfoDem infoDemCambSit = (InfoDem)DeepClone.clone(infoDemAnt);
          // The deep clone keeps infoDemAnt untouched. putAll lets every screen value override the
          // stored one, while fields the screen lacks keep their stored values.
          infoDemCambSit.putAll(oInfoDemPantalla);
          String codSit = (String)infoDemCambSit.get("CAM_DEM_COD_SIT_ACT");
          // Only a demand whose current situation is "B" is reactivated to "A". Any other code
          // skips recuperarDemanda, so continuar stays true and the merged demand is still
          // modified below.
          if (codSit != null && codSit.equalsIgnoreCase("B")){
            infoDemCambSit.put("CAM_DEM_COD_SIT_ACT", "A");

            List colEsp = (List)infoDemAnt.get("AGR_DEM_COL_ESP");
            // Collectives are read from the stored demand and tested in order. A demand holding
            // both "10" and "17" gets cause "709", one holding only "17" gets "710", and any other
            // gets "700".
            if(UtilesInfo.contieneValor(colEsp,"10","CAM_DEM_COD_COL_ESP")){
              infoDemCambSit.put("CAM_DEM_CAU_SIT_ACT","709");
            }else if(UtilesInfo.contieneValor(colEsp,"17","CAM_DEM_COD_COL_ESP")){
              infoDemCambSit.put("CAM_DEM_CAU_SIT_ACT","710");
            }else{
              infoDemCambSit.put("CAM_DEM_CAU_SIT_ACT","700");
            }

            // All reactivation dates, including the inscription date, are set to today. The
            // capture entity and UAG come from the session user, not from the demand.
            infoDemCambSit.put("CAM_DEM_FEC_INI_SAD",new Fecha().fechaAString());
            infoDemCambSit.put("CAM_DEM_FEC_INI_CAU_SAD",new Fecha().fechaAString());
            infoDemCambSit.put("CAM_DEM_FEC_REA_CAU_SAD",new Fecha().fechaAString());
            infoDemCambSit.put("CAM_DEM_ID_ENT_GES_CAP_SIT", m_isu.getIdEntidadGestora());
            infoDemCambSit.put("CAM_DEM_UAG_CAP_SIT", m_isu.getCodigoUAGEntidadGestora());
            infoDemCambSit.put("CAM_DEM_FEC_INS", new Fecha().fechaAString());

            if(myLog.isDebugEnabled()) myLog.debug("infoDemCambSit" + infoDemCambSit);

            //nivel profesional
            List expPro = infoDemCambSit.getExperienciaProfesional();
            if(expPro!= null && !expPro.isEmpty()){
              for(int i = 0; i < expPro.size(); i++){
                Map mExpPro = (Map)expPro.get(i);
                String codOcu = (String)mExpPro.get("CAM_DEM_COD_OCU_DES");
                String nivPro = (String)mExpPro.get("CAM_DEM_NIV_PRO_OCU");
                // A level that is null or starts with a blank is filled with
                // obtenerNivelProfesionalMinimo and its row marked "1". That lookup can return
                // null, and the row is still marked "1" with a null level.
                if(nivPro == null || nivPro.startsWith(" ")){
                  String nivProMin = obtenerNivelProfesionalMinimo(codOcu);
                  mExpPro.put("CAM_DEM_NIV_PRO_OCU",nivProMin);
                  mExpPro.put("CAM_ESTADO","1");
                }
              }
            }

            //Borramos la fecha inicio discapacidad y fecha fin
            infoDemCambSit.put("CAM_DEM_FEC_INI_DIS",null);
            infoDemCambSit.put("CAM_DEM_FEC_FIN_DIS",null);
            // Disability dates are blanked. A collective "16" row, if present, is marked "2"
            // rather than removed.
            if(UtilesInfo.contieneValor(infoDemCambSit.getColectivosEspeciales(),"16","CAM_DEM_COD_COL_ESP")){
                UtilesInfo.cambiarEstadoFilaHija(UtilesInfo.buscaRegistro(infoDemCambSit.getColectivosEspeciales(),
                                                                          "CAM_DEM_COD_COL_ESP","16"), "2");
            }
            /*Llamada a recuperar demanda*/
            UtilesServidorDem utilServDem = new UtilesServidorDem();
            HashMap hResRec = utilServDem.recuperarDemanda(m_iip, m_isu, ut, infoDemAnt, infoDemCambSit, oInfoPfsPantalla, oInfoPfsAntPantalla, true);
            int sResRec = ((Integer)hResRec.get("RESULTADO")).intValue();
            // RESULTADO 1 skips the PFS update and the demand update. The commit step and the
            // response map still run, and the response then carries empty InfoPfs and InfoDem
            // objects.
            if (sResRec == 1) continuar = false;
           else{
            //Actualizamos el cruce con la demanda devuelta por la recuperacion
            InfoDem actEconomica = (InfoDem)hResRec.get("InfoDem");
            if(actEconomica!=null)
                ejbFachadaDem.modificarDatosCrucesBasicos(actEconomica,m_isu);
            /*Se ha recuperado la demanda*/
            m_emitirDarde = true;
            // Decided on the stored demand before reactivation, so the "B" to "A" change made
            // above does not affect it.
            m_emitirPin = isNewPin(infoDemAnt);
          }
          }
            // Runs whether or not the demand was reactivated. A null CAM_DEM_EST_DEM throws here,
            // which lands in the catch: rollback and ERDEM0002.
            if(oInfoDemPantalla.get("CAM_DEM_EST_DEM").equals("G")){
            	m_iip.getMapaMsgAdvertencias().addError("ARDEM0027");
            }
            if (continuar){

            if (myLog.isDebugEnabled()) {
              myLog.debug("PFS consultado" + oInfoPfsPantalla);
            }

            if (myLog.isDebugEnabled()) {
              myLog.debug("PFS-ant consultado" + oInfoPfsAntPantalla);
            }

            //*********** LLAMADA AL MANTENIMIENTO DE PFS *************
            //Creamos una instancia de la clase de mantenimiento del servicio de pfs
            MantenPfs lMantenimientoPfs = new MantenPfs();

            oInfoPfsDatos=lMantenimientoPfs.modificaPfsTrasladoDem(m_iip, m_isu, oInfoPfsPantalla, oInfoPfsAntPantalla);

            if(myLog.isDebugEnabled())
              myLog.debug("MAPA DE ERRORES oInfoPfsDatos" + oInfoPfsDatos.getErrores());
               // Only bRetorno is cleared and processing goes on to modify the demand. The commit
               // below looks at m_iip's error map, not at this return value.
               if (!(oInfoPfsDatos.getErrores().isEmpty())) {
              myLog.warn("Error en traslado demanda con PFS");
              bRetorno = false;
          }
          else{
            if(myLog.isDebugEnabled()) myLog.debug("PFS actualizado" + oInfoPfsDatos);
          }


          /*****ACTUALIZAR DEMANDA*****/

          //Recalcular las proximas renovaciones en caso de haberse cambiado el PFS
          boolean recalcular=oUtilServDem.recalcularFecProRenovAutAdm(oInfoPfsAntPantalla, oInfoPfsPantalla);
          // m_emitirDarde is set whenever the renewal dates are recalculated, in addition to after
          // a reactivation.
          if (recalcular) {
              // Calcular pr&oacute;xima renovaci&oacute;n, autom&aacute;tica y administrativa
              boolean discapacidadEspecial = UtilesDem.esDemandaConDiscapacidadEspecial(infoDemCambSit);
              HashMap hProxRenovacion = oUtilServDem.calcularProximaRenovacion(m_iip, m_isu, infoDemCambSit, discapacidadEspecial,UtilesServidorReglas.getFechaSistemaAsString(), oInfoPfsPantalla);

              if (myLog.isDebugEnabled()) myLog.debug("DEM Fechas recalculadas de renovacion "+hProxRenovacion);
              infoDemCambSit.put("CAM_DEM_ULT_PER_REN_CAL", hProxRenovacion.get("PER_RENOV"));
              infoDemCambSit.setProximaRenovacion((ArrayList) hProxRenovacion.get("GRP_PROX_RENOV"));
              m_emitirDarde = true;
          }

          //Si el pfs tiene la condicion especial 03
          //se marca la demanda con el colectivo 41

          List cond=oInfoPfsPantalla.getCondicionesEspeciales();
          boolean isPGJ=false;
          String fecha=null;
          // The loop stops at the first "03" condition. The collective date is taken from
          // CAM_DEM_FEC_INI_CAU_SAD, which is only set above on reactivation and can be null
          // otherwise.
          for (int i=0;i<cond.size()&&!isPGJ;i++){
              HashMap condicio=(HashMap) cond.get(i);
              if ("03".equals(condicio.get("CAM_PFS_COD_COL_PRO"))){
                  isPGJ=true;
                  fecha=(String)infoDemCambSit.get("CAM_DEM_FEC_INI_CAU_SAD");
              }
          }
          // Collective "41" is added with state "3" only when it is not already present, so a
          // repeated transfer does not duplicate it.
          if (isPGJ && !UtilesInfo.contieneValor(infoDemCambSit.getColectivosEspeciales(),
                                          "41", "CAM_DEM_COD_COL_ESP")){
              HashMap col=new HashMap();
              col.put("CAM_DEM_COD_COL_ESP","41");
              col.put("CAM_DEM_FEC_COL_ESP",fecha);
              col.put("CAM_ESTADO","3");
              infoDemCambSit.getColectivosEspeciales().add(col);
          }

          //En ese caso se quita el colectivo 43
          if (isPGJ){
          	// A "43" row in state "3" is dropped from the list outright; any other "43" row is
          	// marked "2" and kept.
          	HashMap camposValores = new HashMap();
			camposValores.put("CAM_DEM_COD_COL_ESP", "43");
			int index = UtilesInfo.buscaRegistroPosicion_variosCampos(infoDemCambSit.getColectivosEspeciales(),camposValores);
			if (index>=0){
				Map hmcolPropPGJ=(Map)infoDemCambSit.getColectivosEspeciales().get(index);
				if (StringUtils.areStringsEqual((String)hmcolPropPGJ.get("CAM_ESTADO"),"3")){
					infoDemCambSit.getColectivosEspeciales().remove(index);
				}else{
					hmcolPropPGJ.put("CAM_ESTADO","2");
				}
			}
          }
          if (myLog.isDebugEnabled())
                myLog.debug("DEM consultado" + infoDemCambSit);

          //Llamamos al metodo que modificara la demanda
          oInfoDemDatos=ejbFachadaDem.modificarDemTraslado(infoDemCambSit,m_isu);

          // The renewals are copied onto the object returned by modificarDemTraslado and written
          // in a separate call, because that object is the one sent back to the screen.
          if(recalcular){
            oInfoDemDatos.setProximaRenovacion(infoDemCambSit.getProximaRenovacion());
            oInfoDemDatos = ejbFachadaDem.modificarRenovacion(oInfoDemDatos,m_isu);
          }

          // The "_NUE" restricted-scope rows have already been applied by completarTrasZona. They
          // are emptied so the response does not carry them back.
          List agrAmbResNue = (List)oInfoDemDatos.get("AGR_DEM_AMB_RES_NUE");
          if(agrAmbResNue!=null)
              agrAmbResNue.clear();

            //*********** FIN DE LLAMADA AL MANTENIMIENTO DE DEMANDA *************
            //si ha cambiado la entidad gestora de inscripcion se emite el DARDE
            String idEGAnt=(String)hDatosPantalla.get("egInscripcionTraslado");
            String idEGAct=(String)oInfoDemDatos.get("CAM_DEM_ENT_GES_IA");

            // egInscripcionTraslado is the entity code copied at consultation time, and
            // CAM_DEM_ENT_GES_IA holds a code too. If that value is null this line throws, ending
            // in rollback and ERDEM0002.
            if (!idEGAnt.equalsIgnoreCase(idEGAct)) m_emitirDarde = true;

            if(myLog.isDebugEnabled()) myLog.debug("salgo de local");

            InfoError oInfoError = m_iip.getMapaMsgErrores();
            InfoError oInfoAdv = m_iip.getMapaMsgAdvertencias();
            InfoError oInfoInf = m_iip.getMapaMsgInformativos();

            // The same checks as in consultation, this time given the transaction so the helper
            // can act on it.
            if (!oUtilServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdv, oInfoInf, ut, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave())){
                  bRetorno = false;
            }
            else {

              //Si la entidad gestora del traslado no es la del gestor
              //mandamos un mensaje de agenda a la entidad del traslado
              UtilesServidorDemAgenda utilesServAgenda = new UtilesServidorDemAgenda();
              String idEGGestor = m_isu.getIdEntidadGestora();
              String idEGTraslado = (String) oInfoDemPantalla.get("CAM_DEM_ID_ENT_GES_IA");
              if(myLog.isDebugEnabled()) myLog.debug("EG Gestor:"+idEGGestor);
              if(myLog.isDebugEnabled()) myLog.debug("EG Traslado:"+idEGTraslado);
              // Compares entity ids. Message 204 goes only to the transfer entity, and only when
              // it differs from the session user's entity.
              if(idEGTraslado != null && !idEGGestor.equalsIgnoreCase(idEGTraslado)){
                  ArrayList aEG = new ArrayList();
                  BigDecimal idMensaje = new BigDecimal("204");
                  //entidad gestora del traslado
                  aEG.add(idEGTraslado);
                  //creamos el identificador de la demanda
                  String tipoDoc=(String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
                  String numDoc=(String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
                  String letraDoc=(String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
                  // The identifier is built from the PFS returned by maintenance, e.g. "A", "123",
                  // "B" gives "A-123-B".
                  String idDem=tipoDoc+"-"+numDoc+"-"+letraDoc;
                  //el identificador de la demanda lo devuelve el mantenimiento de PFS
                  String idDemPK=(String)oInfoPfsDatos.get("CAM_PFS_COD");
                  // CAM_PFS_COD must be numeric. A null or non-numeric value throws, which rolls
                  // the whole transfer back.
                  BigDecimal idPK = new BigDecimal(idDemPK);
                  HashMap hDatosMensaje = new HashMap();
                  hDatosMensaje.put("CAM_DEM_IDE_DEM", idDem);

                  utilesServAgenda.enviarMensajeAgenda(m_iip, aEG, idMensaje, idPK, hDatosMensaje,m_isu);
              }
            }
        }


        //Comprobamos errores y realizamos el commit o el rollback en caso de existencia
        //de errores
        if(m_iip.getMapaMsgErrores().isEmpty()) {
          // Commit happens only when no errors were recorded and the transaction is still active;
          // an inactive transaction is marked for rollback instead. When the error map already
          // holds errors, the transaction is marked for rollback.
          if (oUtilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())) ut.commit();
          else oUtilServDem.marcaParaRollback(ut, m_iip.getMapaMsgErrores());
        } else {
          oUtilServDem.marcaParaRollback(ut, m_iip.getMapaMsgErrores());
        }

        // E-mail confirmation runs after the commit, outside the transaction, and only while the
        // error map is still empty.
        if(m_iip.getMapaMsgErrores().isEmpty()) {
         MantenPfs lMantPfs = new MantenPfs();
         //si hay confirmacion de email efectuarla
         lMantPfs.confirmarEmailPfs(m_iip, m_isu, (InfoPfs) hDatosPantalla.get("infoPfs_ant"), oInfoPfsPantalla, true);
        }

        /*Cargamos en el bean los datos de la respuesta*/
        //borramos los datos que teniamos dentro
        m_iip.getDatos().clear();
        // The screen map is replaced by the response map. egInscripcionTraslado is copied forward
        // so a later request can still compare against the original entity.
        HashMap hDatos = new HashMap();
        hDatos.put("emitirDarde",new Boolean(m_emitirDarde));
        hDatos.put("emitirPin",new Boolean(m_emitirPin));
        hDatos.put("infoPfs", oInfoPfsDatos);
        hDatos.put("infoDem", oInfoDemDatos);
        hDatos.put("egInscripcionTraslado",hDatosPantalla.get("egInscripcionTraslado"));
        m_iip.addDatos(hDatos);

        if (myLog.isDebugEnabled()) {
           myLog.debug("Datos insertados" + m_iip.getDatos());
        }

        if (myLog.isDebugEnabled()) {
          myLog.debug("Salida de procesar traslado");
        }

    }catch (DatosException de) {
        // Only the exact message "INDICADORES DIFERENTES" maps to ERDEM0442, stored under key
        // CAM_ERR. Every other DatosException becomes ERDEM0002.
        if("INDICADORES DIFERENTES".equals(de.getMensaje())){
        	m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0442");
        }else {
        	m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        if(ut!=null) oUtilServDem.marcaParaRollback(ut, m_iip.getMapaMsgErrores());
        bRetorno = false;
    }
    catch (Exception e) {
      myLog.error(e + "trasladoZona(). Excepci\u00f3n." +
                 "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
           //Si se propaga una excepcion se marca para hacer el rollback
           oUtilServDem.marcaParaRollback(ut, m_iip.getMapaMsgErrores());
        m_iip.getMapaMsgErrores().addError("ERDEM0002");
        bRetorno = false;
    }
    finally {
   // The facade is released on every exit path, including the exceptions above.
   if(ejbFachadaDem!=null)
        ejbFachadaDem.remove();
     }
    return bRetorno;
  }//trasladoZona

  /**
   * Pre: m_iip es correctamente inicializado
   * Post: devuelve true si puede preparar la navegacion del traslado de zona
   */
  private boolean prepararTransferenciaTrasladoZona() {
  if(myLog.isDebugEnabled()) myLog.debug("prepararTransferenciaTrasladoZona");
  boolean bRetorno = true;
  InfoError infoError;
  try {
      //obtenemos el mapa de datos
      //Este mapa deberia tener un unico contenido
      HashMap hDatos = (HashMap) m_iip.getDatos(0);
      if (myLog.isDebugEnabled()) {
        myLog.debug("MAPA DE ERRORES" + m_iip.getMapaMsgErrores());
      }
      // Same rule as the other transfer steps: any errors other than a lone ERDEM0193 return to
      // zone selection, otherwise go to the information screen.
      infoError = m_iip.getMapaMsgErrores();
      //En caso de producirse algun error cargar error
      if (!(infoError.isEmpty()) && (infoError.size()!=1 || !infoError.contieneError("ERDEM0193"))) {
        //cargamos los datos de navegacion
        hDatos.put("moduloDest", "DEM");
        hDatos.put("accionDest", "demtrasselezona");
      }
      else {
          hDatos.put("moduloDest", "DEM");
          hDatos.put("accionDest", "demtrasinfo");
      }


      if (myLog.isDebugEnabled()) {
        myLog.debug("moduloDest" + hDatos.get("moduloDest"));
      }
      if (myLog.isDebugEnabled()) {
        myLog.debug("accionDest" + hDatos.get("accionDest"));
      }

  }
  catch (Exception e) {
      //obtenemos el mapa de datos
      HashMap hDatos = (HashMap) m_iip.getDatos(0);

      //En caso de producirse una excepcion
      myLog.error(e + "prepararTransferenciaTrasladoZona(). Excepci\u00f3n." +
                 "\n hDatos:" + hDatos);
      // cargamos los datos de navegacion
      hDatos.put("moduloDest", "DEM");
      hDatos.put("accionDest", "demtrasselezona");
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
      bRetorno = false;
  }
  return bRetorno;
  }

  /**************************** TERMINA TRASLADO ZONA***************************************************/


  /**
   * Pre: codOcupacion introducido
   * Post: Obtiene el nivel profesional para una determinada
   * ocupaci&oacute;n.
   * Parametros: codOcupacion de tbo
   */
  private String obtenerNivelProfesionalMinimo(String codOcupacion) {
    String resultado = new String();
    int nivProMin = 0;
    if (codOcupacion == null) return null;
    InterfaceTV oTV = m_iip.getInterfaceTV();
    // Expired entries are included. Keys are level codes parsed as integers, so a non-numeric key
    // throws NumberFormatException into trasladoZona's catch.
    Map elementos = oTV.getElementosConCaducados("TBTNVPRO-TAICLAOC", null, codOcupacion, "CAM_DEM_NIV_PRO_OCU");
    if (elementos == null || elementos.size() == 0) return null;
    Iterator iterador = elementos.keySet().iterator();

    //obtenemos el mayor de los niveles configurados
    while (iterador.hasNext()) {
      // Despite the method name, the highest configured level is kept. For keys "10" and "30" the
      // result is 30.
      String valor = (String) iterador.next();
      int iValor = (new Integer(valor)).intValue();
      if (iValor >= nivProMin) {
        nivProMin = iValor;
      }
    }
    // A level computed as a number loses its leading zero: key "05" alone gives "5". Only a
    // maximum of 0 yields "00".
    if (nivProMin == 0) resultado = "00";
    else resultado = (new Integer(nivProMin)).toString();

    //Si aparece el nivel 00 y el nivel obtenido no supera el 20, el resultado es 00
    if (elementos.containsKey("00")) {
      // When "00" is configured, any maximum of 20 or below becomes "00". Keys "00" and "20" give
      // "00"; keys "00" and "30" give "30".
      String nivInterm = "20";
      int iNivInterm = (new Integer(nivInterm)).intValue();
      if (nivProMin <= iNivInterm)
        resultado = "00";
    }
    return resultado;
  }

  /**
   * isNewPin
   * M&eacute;todo que indicara si hay que generar un nuevo pin o no a la demanda.
   *
   * Para determinar esto se comprueba el estado de la demanda, la causa de la
   * situaci&oacute;n administrativa y el tiempo transcurrido desde la &uacute;ltima
   * modificaci&oacute;n de datos curriculares
   * @param oInfoDem : El objeto con los datos obtenidos de consulta demanda.
   * @return boolean <br>
   *  TRUE: Se debe generar un nuevo PIN<br>
   *  FALSE: No se debe generar
   */
  private boolean isNewPin (InfoDem oInfoDem) {
    boolean isNewPin = false;

    String estadoDem = (String) oInfoDem.get("CAM_DEM_EST_DEM");
    String cauSitAct = (String) oInfoDem.get("CAM_DEM_CAU_SIT_ACT");

    // Extraemos la fecha de &uacute;ltima modificaci&oacute;n datos curriculares
    String szFechaUltModDatCur = (String) oInfoDem.get("CAM_DEM_FEC_MOD_CUR");

    try
    {
      // Convertimos la fecha a formato fecha
      Fecha fechaUltModDatCur = new Fecha(szFechaUltModDatCur);

      // Sacamos el tiempo transcurrido desde la &uacute;ltima modificaci&oacute;n datos curriculares.
      Fecha fHoy = new Fecha();
      // The months are computed before any condition is tested. The result is true if the state is
      // non-null and not "C", or the cause is "077" or "103", or a non-null last change is 18 or
      // more months old; 17 months alone is not enough.
      int iDiferenciaMeses = fHoy.diferenciaMeses(fechaUltModDatCur);

      // Condiciones para comprobar si es necesario tener un nuevo PIN
      if((estadoDem != null && !estadoDem.equals("C")) ||
         (cauSitAct != null && (cauSitAct.equals("077") || cauSitAct.equals("103")))
         || (!fechaUltModDatCur.esNulo()) && (iDiferenciaMeses >= 18))
        isNewPin = true;

    } catch(FechaException e)
    {
      // Any FechaException, for example from an unreadable CAM_DEM_FEC_MOD_CUR, returns false even
      // when the state or cause alone would have given true. It is logged only at debug level.
      Logger l =  Logger.getLogger(this.getClass().getName());

      if(l.isDebugEnabled())
        l.debug(SrvTrasladoDentroCA.class.getName() + "| " + e.getMessage());
   }

   return isNewPin;
 }

}

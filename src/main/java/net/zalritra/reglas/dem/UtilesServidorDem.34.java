package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Server-side demand helpers. They cover a multi-record CV query and the adjustment of demand data
 * before a transfer between C.A.
 */
public class UtilesServidorDem
{
  
  static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());
  
 
   /**
   * Consulta las demandas asociadas a un conjunto de pfs
   * @param iip  InterfaceInfoProceso  información del proceso
   * @param isu  InterfaceSesionUsuario
   * @return boolean
   * @throws Exception
   *
   * 1.- Consultamos los datos de cada pfs
   * 2.- Consultamos la demanda y los servicios recibidos asociados a cada pfs,
   *     primero en local y, si no existe, en remoto
   *   NOTA: Un error en un documento no provoca la pérdida de los datos
   *         de las consultas anteriores.
   */
  public boolean consultaMultipleCV(InterfaceInfoProceso iip, InterfaceSesionUsuario isu)
    throws Exception
  {
 
    if (myLog.isDebugEnabled())
      myLog.debug("consultaMultipleCV");

    // Never changes. The method returns false only when the facade cannot be obtained.
    boolean retorno = true;

      // Informacion de detalle de las demandas
    ArrayList aInfoDem    = new ArrayList();
      // informacion de detalle de los pfs
    ArrayList aInfoPfs    = new ArrayList();
      // informacion de detalle de los servicioss recibidos
    ArrayList aListaInfoSerRec = new ArrayList();
 
      // Accedemos al HashMap de los datos que se tienen que mostrar por pantalla
    HashMap  hDatosPantalla = (HashMap)iip.getDatos(0);
      // Obtenemos el array de los datos que se muestran por pantalla
    ArrayList alDatosPantalla = (ArrayList)hDatosPantalla.get("alInfoPfs");
    if (myLog.isDebugEnabled())
      myLog.debug("alDatosPantalla"+alDatosPantalla);

    InfoPfs  oInfoPfsDatos = null;
    InfoDem oInfoDemDatos = null;
    List aSerRecDatos = null;

    ConsultasPfs lconsultasPfs = new ConsultasPfs();
    EJBFachadaDemanda ejbFachadaDem = null;
    
    try
    {
      //Obtenemos la fachada
      ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
    }
    catch (Exception e)
    {
      myLog.error("consultaMultipleCV(InterfaceInfoProceso iip, InterfaceSesionUsuario isu). Excepción(1).", e);
      iip.getMapaMsgErrores().addError("ERDEM0002");
      // Returns before the input data is cleared, so iip still holds the screen data.
      return false;
    }
    
    // Hay que realizar las consultas de todos los documentos de los registro
    for (int i = 0; i < alDatosPantalla.size(); i++)
    {
      // Reset per record so a failure never carries the previous record's pfs, demand or services
      // into this slot.
      oInfoPfsDatos = null;
      oInfoDemDatos = null;
      aSerRecDatos = null;
    
      String numeroDocumento = (String)((Map)alDatosPantalla.get(i)).get("CAM_PFS_NUM_DOC");
      String tipoDocumento = (String)((Map)alDatosPantalla.get(i)).get("CAM_PFS_TIP_DOC");
      String letraDocumento = (String)((Map)alDatosPantalla.get(i)).get("CAM_PFS_LET_DOC");   
      
      try
      {
        // generamos una instancia de InfoPfs para realizar la consulta
        InfoPfs oInfoPfs = new InfoPfs();
        oInfoPfs.setInterfaceTV(isu);
        oInfoPfs.putAll((Map)alDatosPantalla.get(i));
        // Realizamos la consulta de los datos del pfs
        
        oInfoPfsDatos = lconsultasPfs.consultaPfs(iip, isu, oInfoPfs);
        if (myLog.isDebugEnabled())
          myLog.debug("PFS consultado"+oInfoPfsDatos);
          
        // Inicializamos los datos de tipo documento, y número y letra de documento
        if(oInfoPfsDatos.getExiste())
        {
          // From here on, the document identifiers come from the pfs query, not from the screen
          // row.
          numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
          tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
          letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
          
          boolean lbExisteLocal = false;
          if (myLog.isDebugEnabled())
            myLog.debug("Consulta en Local");
          
          boolean validado = iip.getValidado();
          if (myLog.isDebugEnabled())
            myLog.debug("validado-1:"+validado);
          // Validated requests use the plain local query, except for the three CAN send-CV
          // processes. Those, and all non-validated requests, pass module and process.
          if (validado && !esProcEnviamentCVCan(iip.getModulo(), iip.getProceso()))
          {
            oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento,
                                     numeroDocumento, letraDocumento,
                                     isu, false, null, null);
          }
          else
          oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento,
                                     numeroDocumento, letraDocumento,
                                     isu, iip.getModulo(), iip.getProceso());
                              
          lbExisteLocal = oInfoDemDatos.getExiste();
          // Una demanda en estado O se considera como no existente en local.
          if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("O"))
          {
            // Skips the local services query and forces the remote lookup below, which replaces
            // both demand and services.
            lbExisteLocal = false;
          }
          else
          {
            validado = iip.getValidado();
            if (myLog.isDebugEnabled())
              myLog.debug("validado-2:"+validado);
            if (validado)
              aSerRecDatos = ejbFachadaDem.consultarServiciosRecibidos(tipoDocumento,
                                     numeroDocumento, letraDocumento,
                                     isu, null, null);
            else
              aSerRecDatos = ejbFachadaDem.consultarServiciosRecibidos(tipoDocumento,
                                     numeroDocumento, letraDocumento,
                                     isu, iip.getModulo(), iip.getProceso());
          }
          
          // Reached when the demand is missing locally or is in state O.
          if (!lbExisteLocal)
          {
            if (myLog.isDebugEnabled())
              myLog.debug("Consulta Remota");
            validado = iip.getValidado();
            if (myLog.isDebugEnabled())
              myLog.debug("validado-3:"+validado);
            if (validado)
              oInfoDemDatos = ejbFachadaDem.consultarDemandaCompletaRemoto(tipoDocumento,
                                     numeroDocumento, letraDocumento,
                                     isu, null, null);
            else 
              oInfoDemDatos = ejbFachadaDem.consultarDemandaCompletaRemoto(tipoDocumento,
                                     numeroDocumento, letraDocumento,
                                     isu, iip.getModulo(), iip.getProceso());
                                 
            // Completamos el resto de los datos de la demanda remota
              UtilesDem.completarDatosRemoto(oInfoDemDatos);

              //Consultamos los datos de los servicios recibidos
              InfoList servicios = null;
              validado = iip.getValidado();
            if (myLog.isDebugEnabled())
              myLog.debug("validado-4:"+validado);
            if (validado)
                  servicios = ejbFachadaDem.consultarServiciosRemoto(tipoDocumento,
                                     numeroDocumento, letraDocumento,
                                     isu, null, null);
              else
                  servicios = ejbFachadaDem.consultarServiciosRemoto(tipoDocumento,
                                     numeroDocumento, letraDocumento,
                                     isu, iip.getModulo(), iip.getProceso());

              //Validamos los datos
              if(!servicios.getErrores().isEmpty())
              {
                // This jumps to the catch below. The remote demand already in oInfoDemDatos stays
                // in the result and gets the generic error.
                throw(new DatosException("ERROR GENERAL REMOTO"));
              }
              aSerRecDatos = servicios.getLista();           
          }
        }
        else
        {
          // El pfs no existe: se devuelven los datos de pantalla con el error
          oInfoDemDatos = new InfoDem();
          oInfoDemDatos.setInterfaceTV(isu);
          oInfoDemDatos.putAll((Map)alDatosPantalla.get(i));

          // A missing pfs throws nothing, so ERDEM0081 is the only error for this row. Its pfs
          // entry is the query result, not null.
          oInfoDemDatos.getErrores().add("ERDEM0081");
        }
      }
      catch (Exception e)
      {
        myLog.error("consultaMultipleCV(InterfaceInfoProceso iip, InterfaceSesionUsuario isu). Excepción(2).\n alDatosPantalla.get(i):"+alDatosPantalla.get(i)+"\n i:"+i, e);
        // The failure came before any demand was loaded. Build one from the screen row so the
        // result still carries that row's document data.
        if(oInfoDemDatos==null)
        {
          oInfoDemDatos = new InfoDem();
          oInfoDemDatos.setInterfaceTV(isu);
          oInfoDemDatos.putAll((Map)alDatosPantalla.get(i));
        }
        // An error already recorded on the demand is kept. The generic error is added only when
        // there is none.
        if (oInfoDemDatos.getErrores().isEmpty())
          oInfoDemDatos.getErrores().add("ERDEM0002");
      }
      finally
      {
        //forma del retorno
        aInfoPfs.add(oInfoPfsDatos);
        // Runs even after an exception, so each input row adds exactly one entry to each of the
        // three lists. Index i in aInfoPfs, aInfoDem and aListaInfoSerRec refers to the same
        // screen row, and entries may be null.
        aInfoDem.add(oInfoDemDatos);
        aListaInfoSerRec.add(aSerRecDatos);
      }
    }
 
      // Buscamos los datos de la entidad gestora
    String idETG = isu.getIdEntidadGestora();
 
    Entidades entidad = new Entidades();
    HashMap  infoEntidad = entidad.obtenerDireccionEG(idETG);
 
      //HashMap que tiene el resultado de la consulta
    iip.getDatos().clear();
    
    HashMap hDatosCons = new HashMap();
    hDatosCons.put("aInfoDem", aInfoDem);
    hDatosCons.put("aInfoPfs", aInfoPfs);
    hDatosCons.put("aListaInfoSerRec", aListaInfoSerRec);
    hDatosCons.put("infoEntidad", infoEntidad);
    
    iip.addDatos(hDatosCons);
 
    if (myLog.isDebugEnabled())
      myLog.debug("fin consultaMultipleCV");
  
    return retorno;
  }
  
  
  /**
   * True only for module CAN with one of these three processes, compared ignoring case. modulo and
   * proceso must not be null.
   */
  private boolean esProcEnviamentCVCan(String modulo, String proceso)
  {
       return (modulo.equalsIgnoreCase("CAN") &&
              (proceso.equalsIgnoreCase("ENVIAR_CV_BLOQUE") ||
               proceso.equalsIgnoreCase("ENVIAR_CV_GESGENCAN") ||
               proceso.equalsIgnoreCase("ENVIAR_CV_MODDATCAN")));
  }
 
 
/**
   * Tratamos los datos de la demanda para el traslado entre C.A.
   * @param oInfoProceso Datos necesarios para identificar el proceso
   * @param oInfoDem Datos de la demanda
   * @throws Exception
   */
  public void tratarDatosTraslado(InterfaceInfoProceso oInfoProceso, InfoDem oInfoDem)
                                                                         throws Exception
  {
    // Every list may be null and is then skipped. Records are modified in place inside the lists
    // of oInfoDem.
    List ocuSol = oInfoDem.getOcupacionesSolicitadas();
    if (ocuSol != null)
    {
      for (int i=0; i < ocuSol.size(); i++)
      {
        Map regOcu = (Map) ocuSol.get(i);
 
        String nivProf = (String) regOcu.get("CAM_DEM_NIV_PRO");
        if (nivProf == null)
        {
          //El nivel prof es opcional pero necesitamos un espacio en blanco
          regOcu.put("CAM_DEM_NIV_PRO", " ");
        }
 
        String expMes = (String) regOcu.get("CAM_DEM_EXP_OCU");
        if (expMes == null)
          //La experiencia en la ocupación no informada se pone a 0.
          regOcu.put("CAM_DEM_EXP_OCU", "0");
        }
    }
    List expProf = oInfoDem.getExperienciaProfesional();
    if (expProf != null)
    {
      for (int i=0; i<expProf.size(); i++)
      {
        Map regExp = (Map) expProf.get(i);
 
        String nivProf = (String) regExp.get("CAM_DEM_NIV_PRO_OCU");
        if (nivProf == null)
        {
          //El nivel prof es opcional pero necesitamos un espacio en blanco
          regExp.put("CAM_DEM_NIV_PRO_OCU", " ");
        }
      }
    }
 
    List titu = oInfoDem.getTitulacion();
    if (titu != null)
    {
      String fechaObt = null;
      // Placeholder date for titles with no obtention date. It is built once and shared by every
      // record that needs it.
      fechaObt = (new Fecha("01-01-2200")).fechaAString();
      for (int i=0; i < titu.size(); i++)
      {
        Map regTitu = (Map) titu.get(i);
        //Si no hay fecha de obtención se informa una fecha ficticia.
        String fecObt = (String) regTitu.get("CAM_DEM_FEC_TIT");
        if (fecObt == null)
        {
          regTitu.put("CAM_DEM_FEC_TIT", fechaObt);
          //Marcamos el registro para saber que la fecha viene del traslado.
          regTitu.put("ESTADO_TRASLADO", new Boolean(true));
        }
 
        //Tipo de acreditación de la titulación.
        regTitu.put("CAM_DEM_TIP_ACR_TIT", "1");
      }
    }
 
    List idiomas = oInfoDem.getIdiomas();
    if (idiomas != null)
    {
      for (int i=0; i < idiomas.size(); i++)
      {
        Map regIdi = (Map) idiomas.get(i);
 
        String indMat = (String) regIdi.get("CAM_DEM_IND_IDI_MAT");
        if (indMat == null)
        {
          //Si no se indica la lengua materna se informa un espacio.
          regIdi.put("CAM_DEM_IND_IDI_MAT", " ");
        }
      }
    }
 
    List formCom = oInfoDem.getFormacionComplementaria();
    if (formCom != null)
    {
      String fechaFin = null;
      // The same placeholder and ESTADO_TRASLADO marker are used for training with no end date.
      fechaFin = (new Fecha("01-01-2200")).fechaAString();
      for (int i=0; i<formCom.size(); i++)
      {
        Map regFormCom = (Map) formCom.get(i);
 
        String fecFin = (String)regFormCom.get("CAM_DEM_FEC_FIN_FOR_COM");
        if (fecFin == null)
        {
          regFormCom.put("CAM_DEM_FEC_FIN_FOR_COM", fechaFin);
          // Marks the end date as set by this method, not entered by the user.
          regFormCom.put("ESTADO_TRASLADO", new Boolean(true));
        }
      }
    }
 
    // Outside-CA values are copied only for DEM processes other than the two transfer processes. A
    // null module or process skips the copy.
    if (oInfoProceso.getModulo() != null &&
        oInfoProceso.getModulo().equalsIgnoreCase("DEM") &&
        oInfoProceso.getProceso() != null &&
        !(oInfoProceso.getProceso().equals("TRASLADO_ENTRE_CA")) &&
        !(oInfoProceso.getProceso().equals("TRASLLAT_ENTRE_CA_AGRUPACIO")))
    {
      String jornTrabSolFueCA = (String) oInfoDem.get("CAM_DEM_JOR_FUE_CA");
      if (jornTrabSolFueCA != null)
      {
        oInfoDem.put("CAM_DEM_JOR_SOL", jornTrabSolFueCA);
        // Jornada "0" clears the part-time period and hours.
        if (jornTrabSolFueCA.equalsIgnoreCase("0"))
        {
          oInfoDem.put("CAM_DEM_PER_TIE_TP", null);
          oInfoDem.put("CAM_DEM_NUM_HOR_TP", null);
        }
      }
 
      String salFueCA = (String) oInfoDem.get("CAM_DEM_SAL_FUE_CA");
      if (salFueCA != null)
        oInfoDem.put("CAM_DEM_SAL_REQ_DEN_CA", salFueCA);
 
      String tipoRelConFueCA = (String) oInfoDem.get("CAM_DEM_REL_CON_FUE_CA");
      if (tipoRelConFueCA != null)
        oInfoDem.put("CAM_DEM_REL_CON_DEN_CA", tipoRelConFueCA);
    }
 
    // Los siguientes campos se informan a null.
    oInfoDem.put("CAM_DEM_DIS_ESF_FIS", null);
    oInfoDem.put("CAM_DEM_DIS_ATE_PUB", null);
    oInfoDem.put("CAM_DEM_NIF_EMP_ACT", null);
 
    // Runs after the copy above, so a copied jornada is kept. Only a value that is still null
    // becomes a space.
    if (oInfoDem.get("CAM_DEM_JOR_SOL") == null)
    {
      //Si no está informado se pone un espacio
      oInfoDem.put("CAM_DEM_JOR_SOL", " ");
    }
    if (oInfoDem.get("CAM_DEM_TRA_DOM") == null)
      oInfoDem.put("CAM_DEM_TRA_DOM", " ");
 
    if (oInfoDem.get("CAM_DEM_IND_AUT") == null)
      oInfoDem.put("CAM_DEM_IND_AUT", " ");
 
    if (oInfoDem.get("CAM_DEM_IND_TTB") == null)
      oInfoDem.put("CAM_DEM_IND_TTB", " ");
  }
}

package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Server-side helpers for demand validation. Each method creates its own UtilesDem or Entidades;
 * the only shared state is the static logger.
 */
public class UtilesServidorDem {

    // Logger.
    static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

    
    /**
     * Este método se utiliza para comprobar si el ámbito de busqueda de empleo 
     * de la demanda excluye la comunidad autónoma de inscripción.<br>
     * <br>
     * Se dará un resultado falso en los siguientes casos:<br>
     * - Ámbito de búsqueda de empleo 09.<br>
     * - Ámbito de búsqueda de empleo 12 sin ningún país de la lista TBXCPAIS-PARACEE
     *   en el ámbito restringido.<br>
     * - Ámbito de búsqueda de empleo 10.<br>
     * - Ámbito de búsqueda de empleo 12 sin el país 724 en el ámbito restringido.<br>
     * <br>
     * En los demás casos el resultado solo será verdadero si:<br>
     * - La demanda está inscrita en la comunidad autónoma.<br>
     * - El tipo de entidad gestora del usuario no es 00.<br>
     * - El valor DMD_INC_AMB_CAS del usuario es N.<br>
     * - El ámbito de búsqueda de empleo no es 11.<br>
     * - El ámbito restringido tiene filas y ninguna incluye la comunidad de 
     *   inscripción de la demanda.<br>
     * <br>
     * @param oSesionUsuario Datos del usuario que realiza la operación.
     * @param infoDem Datos de la demanda.
     * @param nuevo Indica si se usan los datos nuevos de la demanda o los datos
     *  guardados en la estructura de información de la demanda.
     * @return Indica si el ámbito excluye la comunidad de inscripción.
     * @throws Exception Si ocurre algún error durante el proceso.
     */
    public boolean confirmarAmbitoExcluyeCA(InterfaceSesionUsuario oSesionUsuario,
            InfoDem infoDem, boolean nuevo) throws Exception {
        if (myLog.isDebugEnabled()) myLog.debug("Inicio: confirmarAmbitoExcluyeCA");
        boolean ambitoExcluyeCA = false; 

        UtilesDem utilesDem = new UtilesDem();
        Entidades entidades = new Entidades();
        
        // Obtención de los datos necesarios de sesión del usuario.
        String idEG = oSesionUsuario.getIdEntidadGestora();
        if (myLog.isDebugEnabled()) myLog.debug("idEG:"+idEG);
        Map paisesCEE = oSesionUsuario.getElementos("TBXCPAIS-PARACEE", null);
        if (myLog.isDebugEnabled()) myLog.debug("paisesCEE"+paisesCEE);
        // Only the country codes used as keys are compared against the country field of the ámbito
        // rows.
        Set paisesCEEConEsp = paisesCEE.keySet();
        if (myLog.isDebugEnabled()) myLog.debug("paisesCEEConEsp"+paisesCEEConEsp);

        // Obtención de los datos necesarios sobre la entidad gestora del usuario.
        String tipoEG = entidades.obtenerTipoCentroEG(idEG);
        if (myLog.isDebugEnabled()) myLog.debug("tipoEG:"+tipoEG);

        // Ámbitos de búsqueda de empleo de la demanda.
        ArrayList aAmbRes;
        String ambBusEmp;
        // Campos de las filas del ámbito restringido.
        String campoPais;
        String campoComunidad;
        String campoProvincia;
        String campoIsla;
        String campoEntidadSupramunicipal;
        String campoMunicipio;
        String campoLocalidad;
        String campoCodigoPostal;
        // nuevo selects both the list and the field names. The NUE keys go with
        // AGR_DEM_AMB_RES_NUE; the plain keys go with the saved ámbito restringido.
        if (nuevo) {
          // Datos nuevos de la demanda.
          
          aAmbRes = (ArrayList)infoDem.get("AGR_DEM_AMB_RES_NUE"); //ArrayList de HashMaps
          ambBusEmp = (String)infoDem.get("CAM_DEM_AMB_BUS_EMP_NUE");  
          campoPais = "CAM_DEM_PAI_ABR_NUE";
          campoComunidad = "CAM_DEM_COM_ABR_NUE";
          campoProvincia = "CAM_DEM_PRO_ABR_NUE";
          campoIsla = "CAM_DEM_ISL_ABR_NUE";
          campoEntidadSupramunicipal = "CAM_DEM_ENT_SUP_ABR_NUE";
          campoMunicipio = "CAM_DEM_MUN_ABR_NUE";
          campoLocalidad = "CAM_DEM_LOC_ABR_NUE";
          campoCodigoPostal = "CAM_DEM_CPS_ABR_NUE";
          
        } else {
          // Los últimos datos que se guardaron, sin las filas borradas.
          
          aAmbRes = (ArrayList)UtilesInfo.obtenerItemsNoBorrados(infoDem.getAmbitoRestringido()); //ArrayList de HashMaps
          ambBusEmp = (String)infoDem.get("CAM_DEM_AMB_BUS_EMP");
          campoPais = "CAM_DEM_PAI_ABR";
          campoComunidad = "CAM_DEM_COM_ABR";
          campoProvincia = "CAM_DEM_PRO_ABR";
          campoIsla = "CAM_DEM_ISL_ABR";
          campoEntidadSupramunicipal = "CAM_DEM_ENT_SUP_ABR";
          campoMunicipio = "CAM_DEM_MUN_ABR";
          campoLocalidad = "CAM_DEM_LOC_ABR";
          campoCodigoPostal = "CAM_DEM_CPS_ABR";
          
        }
        if (myLog.isDebugEnabled()) myLog.debug("aAmbRes"+aAmbRes);
        if (myLog.isDebugEnabled()) myLog.debug("ambBusEmp:"+ambBusEmp);

        // Realizar la comprobación acorde con los ámbitos de búsqueda y cierto 
        // perfil del usuario.
        if (   ( (ambBusEmp!=null)
                  && (ambBusEmp.equals("09")) 
              )
              || ( (ambBusEmp!=null)
                   && (ambBusEmp.equals("12"))
                   && (!UtilesInfo.contieneAlgunValor(
                          aAmbRes, paisesCEEConEsp, campoPais))
                 )
              || ( (ambBusEmp!=null)
                   && (ambBusEmp.equals("10"))
                 )
              || ( (ambBusEmp!=null)
                   && (ambBusEmp.equals("12"))
                   &&  !UtilesInfo.contieneValor(aAmbRes, "724", campoPais) 
                 ) 
              
           ) {
          // Ámbitos 09 and 10 never exclude the CA. Ámbito 12 also gives false unless its rows
          // hold country 724 and also some key of TBXCPAIS-PARACEE. A null ámbito skips all four
          // tests and goes on to the inscription check.
          ambitoExcluyeCA = false;
          
        } else  if (    (UtilesDem.esDemandaInscritaEnCA(infoDem, oSesionUsuario)) 
                     && ((tipoEG==null) || (!tipoEG.equalsIgnoreCase("00"))) ) { 
          
          // Obtención del indicador DMD_INC_AMB_CAS del usuario.
          String incAmbCas = oSesionUsuario.getValor("DMD_INC_AMB_CAS");
          if (myLog.isDebugEnabled()) myLog.debug("incAmbCas:"+incAmbCas);

          // Solo se comprueba el ámbito si el indicador vale N.
          if ( (incAmbCas!=null) && (incAmbCas.equalsIgnoreCase("N")) ) {

            // Obtención de los datos de la comunidad autónoma de inscripción.
            String uagIns = (String)infoDem.get("CAM_DEM_UAG_INS"); 
            String caIns = UtilesDem.obtenerComunidadDemanda(oSesionUsuario, uagIns);
            if (myLog.isDebugEnabled()) myLog.debug("uagIns:"+uagIns+" caIns:"+caIns);

            // Realizar la comprobación.
            if ( (ambBusEmp!=null) 
                 && (ambBusEmp.equalsIgnoreCase("11")) ) {

              // Ámbito 11 never excludes the CA of inscription.
              ambitoExcluyeCA = false;

            } else {
              
              // Se asume que la CA de inscripción es española.
              String paisIns = "724";
              if (myLog.isDebugEnabled()) myLog.debug("paisIns:"+paisIns);

              // Formar una fila con la CA de inscripción.
              HashMap filaCAIns = new HashMap();
              // The row uses the same key names as the rows of the chosen data set (new or saved),
              // because validaFilaAmbitoRestringidoIncluido is called with the same nuevo flag.
              // Only country and community are set, so the comparison is at community level.
              filaCAIns.put(campoPais, paisIns);
              filaCAIns.put(campoComunidad, caIns);
              filaCAIns.put(campoProvincia, null);
              filaCAIns.put(campoIsla, null);
              filaCAIns.put(campoEntidadSupramunicipal, null);
              filaCAIns.put(campoMunicipio, null);
              filaCAIns.put(campoLocalidad, null);
              filaCAIns.put(campoCodigoPostal, null);
              if (myLog.isDebugEnabled()) myLog.debug("filaCAIns"+filaCAIns);

              // Comprobar si dicha CA esta incluida en el ámbito restringido.
              HashMap filaAmbRes = new HashMap();
              boolean ambitoIncluyeCA = false;
              // The loop stops at the first row that includes the CA of inscription, and the
              // result is then false. It is true only when the list has rows and every one returns
              // -1. With no rows the loop does not run and the result keeps its initial false.
              for (int i=0; (i<aAmbRes.size()) && (!ambitoIncluyeCA); i++) {
                filaAmbRes = (HashMap)aAmbRes.get(i);
                // Any result other than -1 counts as the row including the CA.
                int res = utilesDem.validaFilaAmbitoRestringidoIncluido(
                                                  filaAmbRes, filaCAIns, nuevo);
                // -1: la fila no incluye la CA de inscripción.
                if (res==-1) ambitoExcluyeCA = true;
                else {
                  ambitoIncluyeCA = true;
                  ambitoExcluyeCA = false;
                } // if
              } // for
            } // if
          } // if
        } // if
        
        if (myLog.isDebugEnabled()) myLog.debug("Fin: confirmarAmbitoExcluyeCA: " + ambitoExcluyeCA);
        return ambitoExcluyeCA;
    } //confirmarAmbitoExcluyeCA

    
    /**
     * Este método valida el ámbito de búsqueda de empleo de la demanda llamando a
     * la versión con bOutBound a true.<p>
     * Los errores devueltos en la clave ERROR se añaden al mapa de errores del proceso.
     * 
     * @param oInfoProceso la información del proceso
     * @param oSesionUsuario los datos del usuario en sesión
     * @param oSesionContext contexto de sesión para marcar el rollback
     * @param infoDem infoDem un infoDem con los datos necesarios
     * @param infoPfs infoPfs un infoPfs para consultar perfil de usuario
     * @param infoPfsAnt infoPfs anterior
     * @return HashMap (INDICADOR_ZBE), con indicador ZBE en la dem que se ha tratado aqui.
     * @throws Exception
     */
    public HashMap validaAmbZonaBusEmpleo (InterfaceInfoProceso oInfoProceso,
                                     InterfaceSesionUsuario oSesionUsuario, Object oSesionContext, 
                                     InfoDem infoDem, InfoPfs infoPfs, InfoPfs infoPfsAnt)
    throws Exception
    {
      if (myLog.isDebugEnabled()) myLog.debug("Inicio: validaAmbZonaBusEmpleo(oInfoProceso, true, " +
          "oSesionUsuario, oSesionContext, infoDem, infoPfs, infoPfsAnt)");
      // With true, the overload treats oInfoProceso as process info and may update the demand
      // through the facade.
      HashMap hHashRetorno = validaAmbZonaBusEmpleo(oInfoProceso, true, oSesionUsuario, oSesionContext, 
          infoDem, infoPfs, infoPfsAnt);
      
      ArrayList error = (ArrayList) hHashRetorno.get("ERROR");
      // Only a non-empty list whose first element is non-null is copied into the process error
      // map.
      if (error != null && !error.isEmpty() &&error.get(0) != null) 
      {
        if (myLog.isDebugEnabled()) myLog.debug("Existen errores: "+error);                
        InfoError infoError = oInfoProceso.getMapaMsgErrores();                
        infoError.addError(error);
      } //if (error != null && !error.isEmpty())
      return hHashRetorno;
    }
    
    /**
     * Este método valida el ámbito de búsqueda de empleo de la demanda.<p>
     * Llama a completarAmbitoBusquedaAutomaticamente y, si devuelve un ámbito,
     * lo guarda en la demanda junto con las filas anteriores marcadas como borradas.<p>
     * Si bOutBound es true y el módulo del proceso no es DEM, actualiza el ámbito
     * restringido de la demanda.
     * 
     * @param oInfo información del proceso si bOutBound es true, o de comunicaciones si no
     * @param bOutBound indica si oInfo es la información del proceso
     * @param oSesionUsuario oSesionUsuario
     * @param oSesionContext oSesionContext
     * @param infoDem infoDem un infoDem con los datos necesarios
     * @param infoPfs infoPfs un infoPfs para consultar perfil de usuario
     * @param infoPfsAnt infoPfs anterior
     * @return HashMap (INDICADOR_ZBE), con indicador ZBE en la dem que se ha tratado aqui.
     * @throws Exception
     */
    public HashMap validaAmbZonaBusEmpleo (Object oInfo, boolean bOutBound,
                                     InterfaceSesionUsuario oSesionUsuario, Object oSesionContext, 
                                     InfoDem infoDem, InfoPfs infoPfs, InfoPfs infoPfsAnt)
    throws Exception
    {
      if (myLog.isDebugEnabled()) myLog.debug("Inicio funcion validaAmbZonaBusEmpleo");
      EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
      InterfaceInfoProceso oInfoProceso=null;
      InfoComunicaciones oInfoCom=null;
      InfoError infoError=null;      
      InterfaceTV oTV=null;
      
      UtilesDem utilesDem = new UtilesDem();
      HashMap hRetorno = new HashMap();
      
      // bOutBound decides how oInfo is cast; passing the other type throws ClassCastException.
      // Without process info, the session user acts as the InterfaceTV and infoError stays null.
      // infoError is only used inside the bOutBound branch.
      if (bOutBound) {
        oInfoProceso = (InterfaceInfoProceso)oInfo;
        infoError = oInfoProceso.getMapaMsgErrores();
        oTV = oInfoProceso.getInterfaceTV();
      } else {
        oInfoCom = (InfoComunicaciones) oInfo;
        oTV = oSesionUsuario;
      }
      if (myLog.isDebugEnabled()) myLog.debug("oInfoCom"+oInfoCom); 
      
      String sIdUagIns = (String)infoDem.get("CAM_DEM_UAG_INS");

      HashMap hAmbitoBusqueda = utilesDem.completarAmbitoBusquedaAutomaticamente(infoDem, 
                                                                                 oTV, 
                                                                                 infoPfs, 
                                                                                 infoPfsAnt,
                                                                                 sIdUagIns);
      // A null or empty result leaves the demand's ámbito and CAM_DEM_AMB_BUS_EMP unchanged.
      if(hAmbitoBusqueda != null && !hAmbitoBusqueda.isEmpty())
      {
        // Las filas anteriores del ámbito restringido se marcan como borradas
        // y se añaden a las nuevas.
        ArrayList aAmbitoRestringidoBorr = (ArrayList)infoDem.getAmbitoRestringido();
        // The old rows get state 2 and are appended after the new ones, so the stored list holds
        // both. The read of saved data in confirmarAmbitoExcluyeCA goes through
        // obtenerItemsNoBorrados for this reason. addAll changes the list held in hAmbitoBusqueda
        // in place.
        UtilesInfo.cambiarEstadoFilasHijas(aAmbitoRestringidoBorr, "2");
        ArrayList aAmbitoRestringido = (ArrayList)hAmbitoBusqueda.get("AGR_DEM_AMB_RES");
        aAmbitoRestringido.addAll(aAmbitoRestringidoBorr);
        infoDem.setAmbitoRestringido(aAmbitoRestringido);
        if (myLog.isDebugEnabled()) myLog.debug("se ha modificado ambito");
        // Se copia el ámbito de búsqueda de empleo calculado.
        infoDem.put("CAM_DEM_AMB_BUS_EMP",hAmbitoBusqueda.get("CAM_DEM_AMB_BUS_EMP"));
        if (myLog.isDebugEnabled()) myLog.debug("infoDem"+infoDem);
      }
      
      /* Indicador ZBE en la dem */
      if (bOutBound) 
      {
        boolean esModuloDemanda = false;
        
        // esModuloDemanda ends up false only for a non-null module other than DEM. DEM with any
        // process gives true, since both branches yield true for it, and a null module also gives
        // true. Only the false case updates the demand through the facade.
        if(oInfoProceso.getModulo() != null && 
            ((!oInfoProceso.getModulo().equalsIgnoreCase("DEM") ||
             !oInfoProceso.getProceso().equalsIgnoreCase("ALTA_REPRESA_PRESTACIO"))))
          esModuloDemanda = oInfoProceso.getModulo().equalsIgnoreCase("DEM");
        else {
          esModuloDemanda = true;
        }
        
        
        if (!esModuloDemanda)
        {
          // SI is set before the update. An error list from the facade replaces it with an empty
          // string. An exception leaves SI in place and adds RESULTADO=Error instead.
          hRetorno.put("INDICADOR_ZBE", "SI");
          try
          {
            // Actualiza el ámbito restringido de la demanda.
            infoDem = fachada.modificarAmbitoRestringido(infoDem, oSesionUsuario);
            if (!infoDem.getErrores().isEmpty())
            {
              List aErrores = infoDem.getErrores();
              myLog.warn("Error en modificarAmbitoRestringido"+aErrores);
              // Both branches return, so only the first error is examined. NO_EXISTE and any other
              // value lead to the same result: an empty INDICADOR_ZBE and a rollback when a
              // context is given.
              for (int i=0; i<aErrores.size(); i++) 
              {
                // Dos condiciones a considerar: demanda no existe o error.
                if (((String)aErrores.get(i)).equalsIgnoreCase("NO_EXISTE"))
                {
                  // Demanda no existe
                  myLog.warn("Demanda no existe");
                  hRetorno.put("INDICADOR_ZBE", "");
                  // Forzar rollback.
                  if (oSesionContext != null) marcaParaRollback(oSesionContext, oInfoProceso.getMapaMsgErrores());
                  return hRetorno;
                }
                else
                {
                  // Error de sistema
                  myLog.warn("Error de sistema");
                  hRetorno.put("INDICADOR_ZBE", "");
                  // Forzar rollback.
                  if (oSesionContext != null) marcaParaRollback(oSesionContext, oInfoProceso.getMapaMsgErrores());
                  return hRetorno;
                }
              }//for
            }//if (!infoDem.getErrores().isEmpty())
          } 
          catch (Exception e)
          {
            myLog.error("validaAmbZonaBusEmpleo(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, " +
            		"Object oSesionContext, InfoDem infoDem," +
            		"InfoPfs infoPfs, InfoPfs infoPfsAnt). Excepción.\n infoDem:"+infoDem, e);
            // infoError is non-null here because this branch runs only when bOutBound is true.
            infoError.addError("CAM_ERR", "ERDEM0002");
            hRetorno.put("RESULTADO", "Error");
            // Forzar rollback.
            if (oSesionContext != null) marcaParaRollback(oSesionContext, infoError);
            return hRetorno;
          }//try
          finally
          {
            // The finally block also runs on the early returns above, so the facade is removed on
            // every path through this branch.
            if (fachada != null) fachada.remove();
          }//try
        }//if (!esModuloDemanda)
        else{
          // No se actualiza la demanda.
          hRetorno.put("INDICADOR_ZBE", "NO");
        }//if (!esModuloDemanda)
      }//if (bOutBound) 
      else
        hRetorno.put("INDICADOR_ZBE", "NO"); 
          
      if (myLog.isDebugEnabled()) myLog.debug("Fin funcion validaAmbZonaBusEmpleo");
      return hRetorno;
    }//validaAmbZonaBusEmpleo
    
    
    /**
     * actualiza las fechas dejando las mismas y el periodo igual al ultimo
     * 
     * @param m_iip interfaz del proceso
     * @param m_isu interfaz de usuario
     * @param oInfoDem info demanda
     * @param discapacidadEspecial indicador de discapacidad especial para el c&aacute;lculo
     * @return HashMap ( MAP NUM_FEC_RENOV PER_RENOV GRP_PROX_RENOV(fila1) )
     * @throws Exception 
     */
    public HashMap actualizaFechasReno(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu,
                                    InfoDem oInfoDem, boolean discapacidadEspecial) 
      throws Exception {
      
      
      HashMap hProxRenovacion = new HashMap();
      HashMap hProxRenoRet = new HashMap();
      int indicador = 0;
      
      if (myLog.isDebugEnabled()) myLog.debug("Infodem antes de actualizar fechas..."+oInfoDem);
      int iPerRenoAnt;
      int iPerRenoNuevo;
      
      //Recupero las fechas antiguas
      ArrayList aFechasRenoAnt = (ArrayList) oInfoDem.getProximaRenovacion();
      if (myLog.isDebugEnabled()) myLog.debug("Fechas proxima renovacion"+aFechasRenoAnt);
      
      // Si no hay periodo de renovacion se pone "0".
      String sPerReno = (String) oInfoDem.get("CAM_DEM_ULT_PER_REN_CAL");
      // The default is written back into the demand before parsing, so a missing period parses as
      // 0. PER_RENOV in the result is taken from sPerReno, the value read before this default.
      if (sPerReno == null) oInfoDem.put("CAM_DEM_ULT_PER_REN_CAL" , "0");
      // A non-numeric period throws NumberFormatException outside the try, so no error message is
      // added.
      iPerRenoAnt = Integer.parseInt ((String) oInfoDem.get("CAM_DEM_ULT_PER_REN_CAL")); //periodoRenoTabla
      
      if (myLog.isDebugEnabled()) myLog.debug("++++++++periodoRenoTabla ---> "+iPerRenoAnt);
      
      //Cargo la fecha de proxima renovacion
      HashMap hFechaRenovacion = new HashMap ((HashMap)aFechasRenoAnt.get(0));
      String fechaRenovacion = (String) hFechaRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC");
      
      String sFechaPrev = fechaRenovacion;
      if (myLog.isDebugEnabled()) myLog.debug("Fecha prevista... : " + fechaRenovacion);
      
      try {
          // se realiza el calculo de la nueva fecha y del periodo
          hProxRenovacion = calcularProximaRenovacion (m_iip,  m_isu, oInfoDem,
              discapacidadEspecial, sFechaPrev, null);
          if (myLog.isDebugEnabled()) myLog.debug("Fechas calculadas..."+hProxRenovacion);
            
          // me guardo el nuevo periodo para compararlo con el antiguo
          iPerRenoNuevo = Integer.parseInt ((String) hProxRenovacion.get("PER_RENOV"));
          if (myLog.isDebugEnabled()) myLog.debug("periodoRenoCalculado... : " + iPerRenoNuevo);
          
          new ArrayList();
          
          if ((aFechasRenoAnt.size() != 1) && (iPerRenoAnt != iPerRenoNuevo)) {
          }
          
          if (myLog.isDebugEnabled()) myLog.debug("No se modifican las fechas de proxima renovacion");
          
          oInfoDem.put("numFecRenov", String.valueOf(iPerRenoAnt - 1));
          
          // nueva lista de fechas de proxima renovacion
          ArrayList aFechas = new ArrayList();
            
          if (myLog.isDebugEnabled()) myLog.debug("Fechas de renovacion anteriores..."+aFechasRenoAnt);
          for (int i = 0; i < aFechasRenoAnt.size(); i++) {
            // Each row is deep-cloned, so setting CAM_ESTADO does not alter the rows of
            // aFechasRenoAnt. indicador is 0, so with three dates the states are 2, 0, 0 and
            // NUM_FEC_RENOV is "3".
            HashMap hFecha = new HashMap (DeepClone.clone((HashMap)aFechasRenoAnt.get(i)));
            // La fecha de la posicion indicador se marca con estado "2" y el resto con "0".
            if ((i == indicador)) hFecha.put("CAM_ESTADO", "2");
            else hFecha.put("CAM_ESTADO", "0");
            aFechas.add(hFecha);
          }//for
          hProxRenoRet.put("GRP_PROX_RENOV", aFechas);
          hProxRenoRet.put("NUM_FEC_RENOV", String.valueOf(aFechasRenoAnt.size()));
          hProxRenoRet.put("PER_RENOV", sPerReno);
          if (myLog.isDebugEnabled()) myLog.debug("FechasProxReno..."+aFechas);
          oInfoDem.setProximaRenovacion(aFechas);
      
      }//try
      catch (Exception e)
      {
        myLog.error("actualizaFechasReno(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, " +
                        "InfoDem oInfoDem, boolean discapacidadEspecial). Excepción.\n oInfoDem:"+oInfoDem+
                        "\n discapacidadEspecial:"+discapacidadEspecial, e);
        // Unlike the other methods here, the error is recorded and the exception is rethrown to
        // the caller.
        m_iip.getMapaMsgErrores().addError("ERDEM0002");
        throw e;
      }
      
      
      return hProxRenoRet;
      
    }//actualizaFechasReno

    /**
     * 
     * @param interTV
     * @param m_iip
     * @param oInfoDem
     * @param fFechaSistema
     * @return boolean true si desde la última modificación curricular han pasado
     * más días que los indicados en DMD_TIE_TRA_ULT_MOD_AVI; en ese caso se añade
     * el mensaje informativo IRDEM0017.
     */
     public boolean actualizarDatosCurriculares(InterfaceTV interTV, InterfaceInfoProceso m_iip,
                                                InfoDem oInfoDem, Fecha fFechaSistema)
     {
       boolean bRevisar = false;
       try{
         
         // Obtenemos la fecha de ultima modificacion curricular
         String sfecModCur= (String) oInfoDem.get("CAM_DEM_FEC_MOD_CUR");
         // Si no hay fecha de modificacion curricular se usa CAM_DEM_FEC_INI_SAD.
         if (sfecModCur == null) sfecModCur= (String) oInfoDem.get("CAM_DEM_FEC_INI_SAD");
        
         // Fallback order for the curricular date: CAM_DEM_FEC_MOD_CUR, then CAM_DEM_FEC_INI_SAD,
         // then CAM_DEM_FEC_INS if the Fecha built is null.
         Fecha fFecModCur = new Fecha(sfecModCur);
         // A non-numeric setting throws here. The catch then adds ERDEM0002 and the method returns
         // false.
         int iper = Integer.valueOf(interTV.getValor("DMD_TIE_TRA_ULT_MOD_AVI")).intValue();
         if (myLog.isDebugEnabled()) myLog.debug("Intervalo sin aviso (en dias) : "+iper);
         
         // Si la fecha sigue siendo nula se usa la fecha de inscripción.
         if (fFecModCur.esNulo())
          fFecModCur = new Fecha((String) oInfoDem.get("CAM_DEM_FEC_INS"));
         
         // The comparison is strict. With DMD_TIE_TRA_ULT_MOD_AVI at 180, a difference of exactly
         // 180 days adds no message, while 181 does.
         if (fFechaSistema.diferenciaDias(fFecModCur)>iper)
         {
           if (myLog.isDebugEnabled()) myLog.debug("diferencia en dias : "+fFechaSistema.diferenciaDias(fFecModCur));
           bRevisar = true;
           ArrayList aCamposError = new ArrayList();
           // The message receives the configured text as read, not the parsed integer.
           aCamposError.add(0,interTV.getValor("DMD_TIE_TRA_ULT_MOD_AVI"));
           m_iip.getMapaMsgInformativos().addError("IRDEM0017",aCamposError);
         }
         if (myLog.isDebugEnabled()) myLog.debug("Fecha de ultima modificacion curricular"+fFecModCur);
         if (myLog.isDebugEnabled()) myLog.debug("Fecha de proceso"+fFechaSistema);
         
       }//try
       catch (Exception e)
       {
         myLog.error("actualizarDatosCurriculares(InterfaceTV interTV, InterfaceInfoProceso m_iip, " +
              "InfoDem oInfoDem, Fecha fFechaSistema). Excepción.\n oInfoDem:"+oInfoDem+
               "\n fFechaSistema:"+fFechaSistema, e);
         // Failures are reported in the error map and not propagated. The method then returns
         // false.
         m_iip.getMapaMsgErrores().addError("ERDEM0002");
         
       }//try
       return bRevisar;
     }//actualizarDatosCurriculares
     
       
     /**
      * valida datos de renovaci&oacute;n rn2
      * @param m_iip
      * @param m_isu
      * @param oInfoDem
      * @param fFechaSistema
      * @return boolean true si la fecha real de renovaci&oacute;n no es posterior a la del
      * sistema y est&aacute; entre dos d&iacute;as antes y dos d&iacute;as despu&eacute;s de la
      * prevista, ajustados a d&iacute;as laborables.
      * Si no, se a&ntilde;ade el error ERDEM0097.
      */
     public boolean validaDatosRenovacion(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, 
                                          InfoDem oInfoDem, Fecha fFechaSistema)
     {
       boolean correcto = true;
       Entidades entRenovacion = new Entidades();
       try {
         String sFechaReal = (String) oInfoDem.get("CAM_DEM_FEC_REA_REN");
         String sFechaPrev = (String) oInfoDem.get("CAM_DEM_FEC_PRE_REN");
         
         if (myLog.isDebugEnabled()) myLog.debug("Fecha sistema"+fFechaSistema);
         if (myLog.isDebugEnabled()) myLog.debug("Fecha real : "+sFechaReal);
         if (myLog.isDebugEnabled()) myLog.debug("Fecha prevista : "+sFechaPrev);
         
         // If either date is missing, ERDEM0097 is raised without any date comparison.
         if ((sFechaReal != null) && (sFechaPrev != null)) {
           Fecha fFechaReal = new Fecha (sFechaReal);
           Fecha fFechaPrev = new Fecha (sFechaPrev);
           
           // A real renewal date after the system date is rejected; the same day passes.
           if (fFechaReal.comparaFechas(fFechaSistema) > 0){
             m_iip.getMapaMsgErrores().addError("ERDEM0097");
             correcto = false;
             return correcto;
           }//if (fFechaReal.comparaFechas(fFechaSistema) > 0)
           
           // Two separate copies are built from the string, so shifting one limit does not move
           // the other.
           Fecha fFechaLimiteMin = new Fecha (fFechaPrev.fechaAString());
           if (myLog.isDebugEnabled()) myLog.debug("Fecha minima"+fFechaLimiteMin);
           Fecha fFechaLimiteMax = new Fecha (fFechaPrev.fechaAString());
           
           // If the day two days before is a holiday or a non-working day, the limit moves back
           // one day at a time. The window therefore only grows. The maximum below widens forward
           // the same way.
           fFechaLimiteMin.sumaDias(-2);
           //se saltan festivos y dias no laborables
           while(entRenovacion.esFestivo(fFechaLimiteMin.fechaAString(),
                                m_isu.getCodigoMunicipioEntidad()) || (!fFechaLimiteMin.esLaborable()))
           {
             fFechaLimiteMin.sumaDias(-1);
           }
           
           fFechaLimiteMax.sumaDias(2);
           //se saltan festivos y dias no laborables
           while(entRenovacion.esFestivo(fFechaLimiteMax.fechaAString(),
                                m_isu.getCodigoMunicipioEntidad()) || (!fFechaLimiteMax.esLaborable()))
           {
            fFechaLimiteMax.sumaDias(1);
           } //while(entRenovacion.esFestivo(fFechaLimit...
           
           if (myLog.isDebugEnabled()) myLog.debug("Fecha minima para RN2"+fFechaLimiteMin);
           if (myLog.isDebugEnabled()) myLog.debug("Fecha maxima para RN2"+fFechaLimiteMax);
           
           // Both limits are inclusive. A real date on the shifted minimum or maximum is accepted.
           if ((fFechaReal.comparaFechas(fFechaLimiteMin) >= 0) && 
               (fFechaReal.comparaFechas(fFechaLimiteMax) <= 0))
           {
             return correcto;
           }
           
           else
           {
             m_iip.getMapaMsgErrores().addError("ERDEM0097");
             correcto = false;
             return correcto;
           }
         } //if ((sFechaReal != null) && (sFechaPrev != null))
         else 
         {
           m_iip.getMapaMsgErrores().addError("ERDEM0097");
           correcto = false;
           return correcto;
         }
       }//try
       catch (Exception e)
       {
         myLog.error("validaDatosRenovacion(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, " +
              "InfoDem oInfoDem, Fecha fFechaSistema). Excepción.\n oInfoDem:"+oInfoDem+
               "\n fFechaSistema:"+fFechaSistema, e);
         m_iip.getMapaMsgErrores().addError("ERDEM0002");
         
       }
       return correcto;
     }    
       
    
} //UtilesServidorDem

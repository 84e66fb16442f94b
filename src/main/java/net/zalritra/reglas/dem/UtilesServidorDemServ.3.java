package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoSerRec;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Server-side rules for registering a service on a demand. Errors are collected into the returned
 * map rather than thrown, except for what the method declares.
 */
public class UtilesServidorDemServ{

  Logger myLog = Logger.getLogger(getClass());

  /**
   * Validates one service against the services already stored for the demand, then inserts it
   * (ALTA) or updates the matching stored one (MODIFICACION). oInfo must be an
   * InterfaceInfoProceso when bOutBound is true and an InfoComunicaciones otherwise. The returned
   * map has RESULTADO Integer 1 with an ERROR list on failure. It has Integer 0 with
   * IDENTIFICADOR_SERVICIO on success. It has the String "Pedir confirmacion duplicado" with
   * CONTINUACION_DUPLICADO when a duplicate needs client confirmation, so callers must check the
   * type of RESULTADO. infoSerRec and infoDem are modified in place.
   */
  public HashMap realizarRegistroServicio_old(Object oInfo,
                                          boolean bOutBound,
                                          InfoError infoError,
                                          InterfaceSesionUsuario oSesionUsuario,
                                          Object oContexto,
                                          InfoDem infoDem,
                                          InfoSerRec infoSerRec,
                                          String CAOrigen,
                                          boolean peticionSEPEe,
                                          String origenProceso) throws Exception{
    if (myLog.isDebugEnabled()){
      myLog.debug("Inicio: realizarRegistroServicio(oInfoProceso,oSesionUsuario,oContexto,infoDem,infoSerRec,CAOrigen,peticionSEPEe)");
    }

    EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
    HashMap hHashRetorno = new HashMap();
    ArrayList aRetornoError = new ArrayList();


    InterfaceInfoProceso oInfoProceso = null;
    InfoComunicaciones oInfoCom = null;
    String modulo = null;
    String proceso = null;
    // modulo and proceso are filled only for outbound calls whose process is not yet validated.
    // Otherwise they stay null for every facade query below.
    if (bOutBound){
      oInfoProceso = (InterfaceInfoProceso) oInfo;
      boolean validado = oInfoProceso.getValidado();
      if (myLog.isDebugEnabled()){
          myLog.debug("Validacion ambito:"+validado);
      }
      if (!validado){
        modulo = oInfoProceso.getModulo();
        proceso =oInfoProceso.getProceso();
      }
    }else{
      oInfoCom = (InfoComunicaciones) oInfo;
    }

    if (myLog.isDebugEnabled()){
      myLog.debug("oInfoCom"+oInfoCom);
    }
    if (myLog.isDebugEnabled()){
      myLog.debug("infoDem"+infoDem);
    }

    String codSitAct         = (String)infoDem.get("CAM_DEM_COD_SIT_ACT");
    if (myLog.isDebugEnabled()){
      myLog.debug("codSitAct:"+codSitAct);
    }

    if (myLog.isDebugEnabled()){
      myLog.debug("CAOrigen: "+CAOrigen+" peticionSEPEe:"+peticionSEPEe);
    }

    String CAGestor = oSesionUsuario.getCodigoComunidadOrigen();
    if (myLog.isDebugEnabled()){
      myLog.debug("CAGestor:"+CAGestor);
    }

    String idServicio        = (String)infoSerRec.get("CAM_DEM_IDE_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("idServicio:"+idServicio);
    }

    String codServicio       = (String)infoSerRec.get("CAM_DEM_COD_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("codServicio:"+codServicio);
    }

    String formaRequerimiento= (String)infoSerRec.get("CAM_DEM_FOR_REQ");
    if (myLog.isDebugEnabled()){
      myLog.debug("formaRequerimiento:"+formaRequerimiento);
    }

    String fechaRequerimiento= (String)infoSerRec.get("CAM_DEM_FEC_REQ");
    if (myLog.isDebugEnabled()){
      myLog.debug("fechaRequerimiento:"+fechaRequerimiento);
    }

    String fechaCaducidad    = (String)infoSerRec.get("CAM_DEM_FEC_CAD_SER");
    Fecha fechaCaducidadF = new Fecha(fechaCaducidad);
    if (myLog.isDebugEnabled()){
      myLog.debug("fechaCaducidad:"+fechaCaducidad);
    }

    String fechaOfrecimiento = (String)infoSerRec.get("CAM_DEM_FEC_OFR");
    if (myLog.isDebugEnabled()){
      myLog.debug("fechaOfrecimiento:"+fechaOfrecimiento);
    }

    String fechaInicio       = (String)infoSerRec.get("CAM_DEM_FEC_INI_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("fechaInicio:"+fechaInicio);
    }

    String fechaFinPrevista    = (String)infoSerRec.get("CAM_DEM_FEC_FIN_PRE");
    if (myLog.isDebugEnabled()){
      myLog.debug("fechaFinPrevista:"+fechaFinPrevista);
    }

    String fechaFin          = (String)infoSerRec.get("CAM_DEM_FEC_FIN_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("fechaFin:"+fechaFin);
    }

    String resultado         = (String)infoSerRec.get("CAM_DEM_RES");
    if (myLog.isDebugEnabled()){
      myLog.debug("resultado:"+resultado);
    }

    String motivoRechazo     = (String)infoSerRec.get("CAM_DEM_MOT_REC");
    if (myLog.isDebugEnabled()){
      myLog.debug("motivoRechazo:"+motivoRechazo);
    }

    String tipoAcreditacion  = (String)infoSerRec.get("CAM_DEM_TIP_ACR_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("tipoAcreditacion:"+tipoAcreditacion);
    }

    String especialidad      = (String)infoSerRec.get("CAM_DEM_ESP");
    if (myLog.isDebugEnabled()){
      myLog.debug("especialidad:"+especialidad);
    }

    String familiaProfesional= (String)infoSerRec.get("CAM_DEM_FAM_PRO_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("familiaProfesional:"+familiaProfesional);
    }

    String areaConocimientos = (String)infoSerRec.get("CAM_DEM_ARE_CON_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("areaConocimientos:"+areaConocimientos);
    }

    String codigoCurso       = (String)infoSerRec.get("CAM_DEM_NUM_CUR_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("codigoCurso:"+codigoCurso);
    }

    String nombreCurso       = (String)infoSerRec.get("CAM_DEM_NOM_CUR_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("nombreCurso:"+nombreCurso);
    }

    String numeroHoras       = (String)infoSerRec.get("CAM_DEM_NUM_HOR_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("numeroHoras:"+numeroHoras);
    }

    String viaFinanciacion   = (String) infoSerRec.get("CAM_DEM_VIA_FIN_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("viaFinanciacion:"+viaFinanciacion);
    }

    String codigoEG   = (String) infoSerRec.get("CAM_DEM_ENT_GES_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("codigoEG:"+codigoEG);
    }

    String idCodigoEG          = (String) infoSerRec.get("CAM_DEM_ID_ENT_GES_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("idCodigoEG:"+idCodigoEG);
    }

    String gestorResponsableSolicitud =(String) infoSerRec.get("CAM_DEM_GES_SOL");
    if (myLog.isDebugEnabled()){
      myLog.debug("gestorResponsableSolicitud:"+gestorResponsableSolicitud);
    }

    String gestorResponsableOfrecimiento =(String) infoSerRec.get("CAM_DEM_GES_OFR");
    if (myLog.isDebugEnabled()){
      myLog.debug("gestorResponsableOfrecimiento:"+gestorResponsableOfrecimiento);
    }

    String textoDescriptivo  = (String) infoSerRec.get("CAM_DEM_TEX_DES_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("textoDescriptivo:"+textoDescriptivo);
    }

    String motRechazo  = (String) infoSerRec.get("CAM_DEM_MOT_REC");
    if (myLog.isDebugEnabled()){
      myLog.debug("motRechazo:"+motRechazo);
    }

    String empresario  = (String) infoSerRec.get("CAM_DEM_EMP_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("empresario:"+empresario);
    }

     String codAutOfe = (String) infoSerRec.get("CAM_OFE_COD_AUT");
    if (myLog.isDebugEnabled()){
        myLog.debug("codAut:"+codAutOfe);
    }
    String anoRegistroOfe= (String) infoSerRec.get("CAM_OFE_ANO_REG");
    if (myLog.isDebugEnabled()){
        myLog.debug("anoRegistroOfe:"+anoRegistroOfe);
    }
    String numSecOfe= (String) infoSerRec.get("CAM_OFE_NUM_SEC");
    if (myLog.isDebugEnabled()){
          myLog.debug("numSecOfe:"+numSecOfe);
    }

    //Datos que se añaden al servicio requerido para recoger los del tutor.
    String tipDocTutor = (String) infoSerRec.get("CAM_DEM_TIP_DOC_TUT_SER");

    if (myLog.isDebugEnabled()){
      myLog.debug("tipDocTutor:"+tipDocTutor);
    }

    String numDocTutor = (String) infoSerRec.get("CAM_DEM_NUM_DOC_TUT_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("numDocTutor:"+numDocTutor);
    }

    String letDocTutor= (String) infoSerRec.get("CAM_DEM_LET_DOC_TUT_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("letDocTutor:"+letDocTutor);
    }

    String indItinerari= (String) infoSerRec.get("CAM_DEM_IND_ITI_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("indItinerari:"+indItinerari);
    }

    String indActivitat = (String) infoSerRec.get("CAM_DEM_IND_ACT_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("indActivitat:"+indActivitat);
    }

    String codiAccioRelacionat= (String) infoSerRec.get("CAM_DEM_COD_ACC_REL_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("codiAccioRelacionat:"+codiAccioRelacionat);
    }

    String indDuplicitat= (String) infoSerRec.get("CAM_DEM_IND_DUP_SER");
    if (myLog.isDebugEnabled()){
      myLog.debug("indDuplicitat:"+indDuplicitat);
    }

    String procedencia = (String) infoSerRec.get("CAM_SER_PROC");
    if (myLog.isDebugEnabled()){
      myLog.debug("procedencia:"+procedencia);
    }

    String CAPrestaServicio = null;
    String servFondosNoTrans = null;
    if (viaFinanciacion!=null){
      // The CA that delivered the service is the last two characters of CAM_DEM_VIA_FIN_SER, and
      // servFondosNoTrans is its first character. For example, "ABC12" gives "12" and "A". A
      // non-null value must be at least two characters long, or substring throws.
      CAPrestaServicio = viaFinanciacion.substring(viaFinanciacion.length()-2);
      servFondosNoTrans = viaFinanciacion.substring(0,1);
    }

    if (myLog.isDebugEnabled()){
      myLog.debug("CAPrestaServicio:"+CAPrestaServicio);
    }
    if (myLog.isDebugEnabled()){
      myLog.debug("servFondosNoTrans:"+servFondosNoTrans);
    }

    Fecha oFechaActual = new Fecha();
    String oFechaActualS = oFechaActual.fechaAString();
    if (myLog.isDebugEnabled()){
      myLog.debug("oFechaActualS:"+oFechaActualS);
    }

    boolean cargadoNoIniciado = false;

    if (myLog.isDebugEnabled()){
      myLog.debug("Determinamos de que fase del servicio se trata.");
    }
    // The phase is derived from the service dates compared with today. The branches below treat
    // "4" as required, "3" as offered, "2" as in progress and "1" as received. Null or "5" is
    // rejected as unknown.
    String faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicio,fechaFin,fechaOfrecimiento,fechaRequerimiento,oFechaActualS);
    if (myLog.isDebugEnabled()){
      myLog.debug("faseServicio:"+faseServicio);
    }

    int iServicioOfrecido = -1;
    int iServicioEnCurso  = -1;
    int iServicioRecibido = -1;

    ArrayList aServiciosConsultados = null;
    ArrayList aServicios = null;
    HashMap continuacionDuplicado = null;

    if (myLog.isDebugEnabled()){
      myLog.debug("origenProceso:"+origenProceso);
    }

    // An unknown phase is rejected before any database access, so no facade query is made for it.
    if (faseServicio==null||(faseServicio.equalsIgnoreCase("5"))){
    if (myLog.isDebugEnabled()){
      myLog.debug("Fase: Desconocida");
    }
      if (bOutBound){
        aRetornoError.add("ERDEM0133");
      }else{
        aRetornoError.add("ERROR GENERAL VALIDACION");
      }
      hHashRetorno.put("ERROR",aRetornoError);
      hHashRetorno.put("RESULTADO",new Integer(1));
      return hHashRetorno;
   }
    String tipoDocumento = (String) infoDem.get("CAM_PFS_TIP_DOC");
    String numeroDocumento = (String) infoDem.get("CAM_PFS_NUM_DOC");
    String letraDocumento = (String) infoDem.get("CAM_PFS_LET_DOC");
    if (myLog.isDebugEnabled()){
      myLog.debug("tipoDocumento:"+tipoDocumento+" numeroDocumento:"+numeroDocumento+" letraDocumento:"+letraDocumento);
    }

    try{
      //Obtenemos de base de datos la lista de todos los servicios ya anotados en la demanda
      if (myLog.isDebugEnabled()){
        myLog.debug("Obtenemos de base de datos la lista de todos los servicios ya anotados en la demanda");
      }
      Map idDem = new HashMap();
      idDem.put("CAM_PFS_COD",infoDem.get("CAM_PFS_COD"));
      idDem.put("CAM_PFS_TIP_DOC",infoDem.get("CAM_PFS_TIP_DOC"));
      idDem.put("CAM_PFS_NUM_DOC",infoDem.get("CAM_PFS_NUM_DOC"));
      idDem.put("CAM_PFS_LET_DOC",infoDem.get("CAM_PFS_LET_DOC"));
      aServiciosConsultados = fachada.consultarServiciosRecibidos(idDem,oSesionUsuario,modulo,proceso);
      List aErrores = null;
      // A consulted service that carries errors aborts the whole registration. This return sets
      // RESULTADO to 1 but puts no ERROR key, so callers cannot assume ERROR exists whenever
      // RESULTADO is 1.
      for (int i=0;i<aServiciosConsultados.size();i++){
        aErrores = ((InfoSerRec)aServiciosConsultados.get(i)).getErrores();
        if (!aErrores.isEmpty()){
          myLog.warn("Error en consultarServiciosRecibidos");
          hHashRetorno.put("RESULTADO",Integer.valueOf("1"));
          return hHashRetorno;
        }
      }
    }catch(Exception e){
      myLog.error("realizarRegistroServicio(InterfaceInfoProceso oInfoProceso, InfoError infoError, "+
                  "InterfaceSesionUsuario oSesionUsuario, Object oContexto, InfoDem infoDem, InfoSerRec infoSerRec, "+
                  "String CAOrigen, boolean peticionSEPEe, String origenProceso). Excepción(1).\n"+
                  " infoDem:"+infoDem+
                  "\n infoSerRec:"+infoSerRec+
                  "\n CAOrigen:"+CAOrigen+
                  "\n peticionSEPEe:"+peticionSEPEe+
                  "\n origenProceso:"+origenProceso,
                  e);
      if (bOutBound){
        aRetornoError.add("ERDEM0002");
        hHashRetorno.put("ERROR",aRetornoError);
        hHashRetorno.put("RESULTADO",new Integer(1));
      }else{
        aRetornoError.add("ERROR GENERAL DATOS");
        hHashRetorno.put("ERROR",aRetornoError);
        hHashRetorno.put("RESULTADO",new Integer(1));
      }
      return hHashRetorno;
    }

    if (aServiciosConsultados != null){
      // The helper lookups search aServicios, but the indices they return are read back from
      // aServiciosConsultados. This relies on the copy keeping the same order, so one index points
      // at the same service in both lists.
      aServicios= new ArrayList(aServiciosConsultados);
    }else{
      aServicios = new ArrayList();
    }

    // The block check runs only for outbound calls that do not come from SEPE-e, and only after
    // the stored services have been read.
    if (bOutBound&&!peticionSEPEe&&esCodigoBloqueoRegistro(oInfoProceso,faseServicio,(String) infoSerRec.get("CAM_DEM_COD_SER"),oSesionUsuario)){
      aRetornoError.add("ERDEM0457");
      hHashRetorno.put("ERROR",aRetornoError);
      hHashRetorno.put("RESULTADO",new Integer(1));
      return hHashRetorno;
    }

    // Outbound failures return a specific ERDEM code. Inbound failures return a generic text, so
    // the two paths must be kept paired when a check is added.
    if (faseServicio.equalsIgnoreCase("4")){
      if (myLog.isDebugEnabled()){
        myLog.debug("Fase: Servicio requerido");
      }
      Fecha fechaRequerimientoF= new Fecha(fechaRequerimiento);
      // The expiry date must be strictly later than the requirement date. An equal date is
      // rejected too. A null expiry skips the check even though fechaCaducidadF was built from it
      // above.
      if ((fechaCaducidad!=null)&&fechaCaducidadF.comparaFechas(fechaRequerimientoF,false)!=1){
        myLog.warn("La fecha de caducidad es menor o igual que la fecha de requerimiento");
        if (bOutBound){
        aRetornoError.add("ERDEM0130");
        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("ERROR",aRetornoError);
        hHashRetorno.put("RESULTADO",new Integer(1));
        return hHashRetorno;

      }else{
        // A demand in situation "B" may not take new required or offered services. The in-progress
        // and received phases do not check this.
        if (codSitAct!= null&&(codSitAct.equalsIgnoreCase("B"))){
          myLog.warn("El código de situación actual de la demanda es 'Baja'");
          if (bOutBound){
          aRetornoError.add("ERDEM0122");
          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;
        }
      }
    }else if (faseServicio.equalsIgnoreCase("3")){
      if (myLog.isDebugEnabled()){
        myLog.debug("Fase: Servicio ofrecido");
      }
      if (codSitAct!= null&&codSitAct.equalsIgnoreCase("B")){
        myLog.warn("El código de situación actual de la demanda es 'Baja'");
        if (bOutBound){
        aRetornoError.add("ERDEM0122");
        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("ERROR",aRetornoError);
        hHashRetorno.put("RESULTADO",new Integer(1));
        return hHashRetorno;
      }
      // With an identifier supplied, an unmatched offer is an error except for MODIF_TUTOR_SERVEI.
      // Without one, an unmatched lookup is not an error and the request goes on as a new service.
      if (idServicio != null && !idServicio.equals("")){

        if (myLog.isDebugEnabled()){
          myLog.debug("Se recibe el identificador de servicio. Obtenemos servicio anotado.");
        }
        iServicioOfrecido = servicioOfrecidoAnotado(aServicios,
                                                    codServicio,
                                                    especialidad,
                                                    familiaProfesional,
                                                    areaConocimientos,
                                                    idServicio);
        if (myLog.isDebugEnabled()){
          myLog.debug("Indice del servicio anotado obtenido:"+iServicioOfrecido);
        }
        //Validamos el servicio anotado
        if (myLog.isDebugEnabled()){
          myLog.debug("Validamos el servicio anotado");
        }
        String mi_proceso= oInfoProceso.getProceso();
        if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso = "+mi_proceso);
        }
        // MODIF_TUTOR_SERVEI is exempt. A missing match then leaves iServicioOfrecido at -1 and
        // falls through to the ALTA path.
        if (iServicioOfrecido == -1&&(mi_proceso==null||(!mi_proceso.equals("MODIF_TUTOR_SERVEI")))){
          myLog.warn("El servicio Ofrecido que nos han pasado no cumple las condiciones");
          if (bOutBound){
            aRetornoError.add("ERDEM0317");
          } else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }

          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("Se ha encontrado un servicio Requerido que encaja con el servicio Ofrecido.");
          }
        }
      }else{

        if (myLog.isDebugEnabled()){
          myLog.debug("No se recibe el identificador de servicio. Obtenemos servicio anotado.");
        }

        iServicioOfrecido =  servicioOfrecidoAnotado(aServicios,
                                                     codServicio,
                                                     especialidad,
                                                     familiaProfesional,
                                                     areaConocimientos,
                                                     idServicio);
        if (myLog.isDebugEnabled()){
          myLog.debug("Indice del servicio anotado obtenido:"+iServicioOfrecido);
        }
      }
    }else if (faseServicio.equalsIgnoreCase("2")){
      if (myLog.isDebugEnabled()){
        myLog.debug("Fase: Servicio en curso");
      }

      if (peticionSEPEe){
        if (myLog.isDebugEnabled()){
          myLog.debug("La petición proviene del SEPE-e");
        }
        // The registering CA is CAOrigen, or the session's community when CAOrigen is null. The
        // request is rejected when that CA differs from the delivering CA taken from
        // viaFinanciacion.
        if ((CAOrigen!=null && !CAOrigen.equalsIgnoreCase(CAPrestaServicio))||(CAOrigen==null && CAGestor!=null && !CAGestor.equalsIgnoreCase(CAPrestaServicio))){
          if (myLog.isDebugEnabled()){
            myLog.debug("La CA que registró el servicio no ha prestado el servicio");
          }
          // A mismatch is tolerated only when the registering CA, chosen the same way as above, is
          // "99". Every other mismatch returns both ERDEM0131 and ERDEM0141 outbound.
          if (((CAOrigen==null||!CAOrigen.equalsIgnoreCase("99"))&&(CAOrigen!=null||CAGestor==null||!CAGestor.equalsIgnoreCase("99")))){
            if (myLog.isDebugEnabled()){
              myLog.debug("El servicio no está realizado con fondos no transferidos o no es el SEPE-e quien anota el servicio");
            }
            if (bOutBound){
              aRetornoError.add("ERDEM0131");
              aRetornoError.add("ERDEM0141");
            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }
            hHashRetorno.put("ERROR",aRetornoError);
            hHashRetorno.put("RESULTADO",new Integer(1));
            return hHashRetorno;
          }else{
            if (myLog.isDebugEnabled()){
              myLog.debug("El servicio está realizado con fondos no transferidos y es el SEPE-e quien anota el servicio");
            }
          }
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("La CA que registró el servicio ha prestado el servicio");
          }
        }
      }
      // The session's community, not CAOrigen, decides which matcher is used. If it differs from
      // the delivering CA, the other-CA lookup is used, which ignores dates, course and
      // procedencia.
      if (!CAGestor.equalsIgnoreCase(CAPrestaServicio)){
        if (myLog.isDebugEnabled()){
          myLog.debug("Otra CA");
        }
        if (idServicio != null && !idServicio.equals("")){
          if (myLog.isDebugEnabled()){
            myLog.debug("Se recibe el identificador de servicio. Obtenemos servicio anotado.");
          }

          iServicioEnCurso = servicioEnCursoAnotadoOtraCA(aServicios,
                                                          codServicio,
                                                          especialidad,
                                                          familiaProfesional,
                                                          areaConocimientos,
                                                          idServicio);
          if (myLog.isDebugEnabled()){
            myLog.debug("Indice del servicio anotado obtenido:"+iServicioEnCurso);
          }
          //Validamos el servicio anotado
          if (myLog.isDebugEnabled()){
            myLog.debug("Validamos el servicio anotado");
          }
          if (iServicioEnCurso == -1){
            if (myLog.isDebugEnabled()){
              myLog.debug("El servicio En Curso que nos han pasado no cumple las condiciones");
            }

            if (bOutBound){
            aRetornoError.add("ERDEM0319");
            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }
            myLog.warn("El servicio En Curso que nos han pasado no cumple las condiciones");
            hHashRetorno.put("ERROR",aRetornoError);
            hHashRetorno.put("RESULTADO",new Integer(1));
            return hHashRetorno;
          }else{
            if (myLog.isDebugEnabled()){
              myLog.debug("Se ha encontrado un servicio Requerido que encaja con el servicio En Curso.");
            }
          }
        }else{

          if (myLog.isDebugEnabled()){
            myLog.debug("No se recibe el identificador de servicio. Obtenemos servicio anotado.");
          }
          // Without an identifier, only outbound calls look for a stored match. Inbound calls keep
          // the index at -1 and always become new services.
          if (bOutBound){
            iServicioEnCurso = servicioEnCursoAnotadoOtraCA(aServicios,
                                                            codServicio,
                                                            especialidad,
                                                            familiaProfesional,
                                                            areaConocimientos,
                                                            idServicio);
          }
          if (myLog.isDebugEnabled()){
            myLog.debug("Indice del servicio anotado obtenido:"+iServicioEnCurso);
          }

        }

      }else{

        if (myLog.isDebugEnabled()){
          myLog.debug("En la misma CA");
        }

        if (idServicio != null && !idServicio.equals("")){
          if (myLog.isDebugEnabled()){
            myLog.debug("Se recibe el identificador de servicio. Obtenemos servicio anotado.");
          }

          iServicioEnCurso = servicioEnCursoAnotadoEnCA(aServicios,
                                                        codServicio,
                                                        fechaInicio,
                                                        especialidad,
                                                        familiaProfesional,
                                                        areaConocimientos,
                                                        codigoCurso,
                                                        idServicio,
                                                        procedencia,
                                                        peticionSEPEe);
          if (myLog.isDebugEnabled()){
            myLog.debug("Indice del servicio anotado obtenido:"+iServicioEnCurso);
          }
          //Validamos el servicio anotado
          if (myLog.isDebugEnabled()){
            myLog.debug("Validamos el servicio anotado");
          }
          String mi_proceso= oInfoProceso.getProceso();
          if (myLog.isDebugEnabled()){
              myLog.debug("mi_proceso = "+mi_proceso);
          }

          // Both start-date modification processes and the tutor modification are exempt. For them
          // a missing match continues as a new service instead of returning ERDEM0318.
          if (iServicioEnCurso == -1&&(mi_proceso==null||((!mi_proceso.equals("MODIF_DATA_INICI_SERVEI"))
                                        &&(!mi_proceso.equals("MODIF_DATA_INICI_SERVEI_AGE"))
                                        &&(!mi_proceso.equals("MODIF_TUTOR_SERVEI"))))){
            myLog.warn("El servicio En Curso que nos han pasado no cumple las condiciones");
            if (bOutBound){
            aRetornoError.add("ERDEM0318");
            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }


            hHashRetorno.put("ERROR",aRetornoError);
            hHashRetorno.put("RESULTADO",new Integer(1));
            return hHashRetorno;
          }else{
            if (myLog.isDebugEnabled()){
              myLog.debug("Se ha encontrado un servicio Ofrecido o Requerido que encaja con el servicio En Curso.");
            }
          }
        }else{

          if (myLog.isDebugEnabled()){
            myLog.debug("No se recibe el identificador de servicio. Obtenemos servicio anotado.");
          }

          // As in the other-CA branch, inbound calls without an identifier never match and fall
          // through to ALTA.
          if (bOutBound){

            iServicioEnCurso =  servicioEnCursoAnotadoEnCA(aServicios,
                                                           codServicio,
                                                           fechaInicio,
                                                           especialidad,
                                                           familiaProfesional,
                                                           areaConocimientos,
                                                           codigoCurso,
                                                           idServicio,
                                                           procedencia,
                                                           peticionSEPEe);

          }
          if (myLog.isDebugEnabled()){
            myLog.debug("Indice del servicio anotado obtenido:"+iServicioEnCurso);
          }
        }
      }
    }else if (faseServicio.equalsIgnoreCase("1")){
      if (myLog.isDebugEnabled()){
        myLog.debug("Fase: Servicio recibido");
      }

      if (peticionSEPEe){
        if (myLog.isDebugEnabled()){
          myLog.debug("La petición proviene del SEPE-e");
        }
        if ((CAOrigen!=null && !CAOrigen.equalsIgnoreCase(CAPrestaServicio))||(CAOrigen==null && CAGestor!=null && !CAGestor.equalsIgnoreCase(CAPrestaServicio))){
          if (myLog.isDebugEnabled()){
            myLog.debug("La CA que registró el servicio no ha prestado el servicio");
          }
          if (((CAOrigen==null||!CAOrigen.equalsIgnoreCase("99"))&&(CAOrigen!=null||CAGestor==null||!CAGestor.equalsIgnoreCase("99")))){
            if (myLog.isDebugEnabled()){
              myLog.debug("El servicio no está realizado con fondos no transferidos o no es el SEPE-e quien anota el servicio");
            }
            if (bOutBound){
              aRetornoError.add("ERDEM0131");
              aRetornoError.add("ERDEM0141");
            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }
            hHashRetorno.put("ERROR",aRetornoError);
            hHashRetorno.put("RESULTADO",new Integer(1));
            return hHashRetorno;
          }else{
            if (myLog.isDebugEnabled()){
              myLog.debug("El servicio está realizado con fondos no transferidos y es el SEPE-e quien anota el servicio");
            }
          }
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("La CA que registró el servicio ha prestado el servicio");
          }
        }
      }

      if (idServicio != null && !idServicio.equals("")){
        if (myLog.isDebugEnabled()){
          myLog.debug("Se recibe el identificador de servicio. Obtenemos servicio anotado.");
        }

        // A received service first looks for a stored received record. Only if none matches does
        // it search for an earlier-phase record to promote, below.
        iServicioRecibido = servicioRecibidoAnotado(aServicios,
                                                    codServicio,
                                                    fechaInicio,
                                                    especialidad,
                                                    familiaProfesional,
                                                    areaConocimientos,
                                                    codigoCurso,
                                                    idServicio,
                                                    peticionSEPEe);
        if (myLog.isDebugEnabled()){
          myLog.debug("Indice del servicio anotado obtenido:"+iServicioRecibido);
        }
        //Validamos el servicio anotado
        if (myLog.isDebugEnabled()){
          myLog.debug("Validamos el servicio anotado");
        }
        if (iServicioRecibido == -1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio recibido no es válido. Buscamos servicios ofrecidos o requeridos.");
          }
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio recibido es válido");
          }
        }
      }else{

        if (myLog.isDebugEnabled()){
          myLog.debug("No se recibe el identificador de servicio. Obtenemos servicio anotado.");
        }

        iServicioRecibido =  servicioRecibidoAnotado(aServicios,
                                                     codServicio,
                                                     fechaInicio,
                                                     especialidad,
                                                     familiaProfesional,
                                                     areaConocimientos,
                                                     codigoCurso,
                                                     idServicio,
                                                     peticionSEPEe);
        if (myLog.isDebugEnabled()){
          myLog.debug("Indice del servicio anotado obtenido:"+iServicioRecibido);
        }
      }
      // The fallback reuses the in-progress matchers, so an offered, required or in-progress
      // record can be turned into a received one.
      if (iServicioRecibido==-1){
        if (myLog.isDebugEnabled()){
          myLog.debug("Se buscan servicios ofrecidos o requeridos.");
        }
        if (!CAGestor.equalsIgnoreCase(CAPrestaServicio)){
          if (myLog.isDebugEnabled()){
            myLog.debug("Otra CA");
          }
          if (idServicio != null && !idServicio.equals("")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Se recibe el identificador de servicio. Obtenemos servicio anotado.");
            }

            iServicioRecibido = servicioEnCursoAnotadoOtraCA(aServicios,
                                                             codServicio,
                                                             especialidad,
                                                             familiaProfesional,
                                                             areaConocimientos,
                                                             idServicio);
            if (myLog.isDebugEnabled()){
              myLog.debug("Indice del servicio anotado obtenido:"+iServicioRecibido);
            }
            //Validamos el servicio anotado
            if (myLog.isDebugEnabled()){
              myLog.debug("Validamos el servicio anotado");
            }
            if (iServicioRecibido == -1){
              myLog.warn("El servicio Recibido que nos han pasado no cumple las condiciones");
              if (bOutBound){
              aRetornoError.add("ERDEM0321");
              }else{
                aRetornoError.add("ERROR GENERAL VALIDACION");
              }
              hHashRetorno.put("ERROR",aRetornoError);
              hHashRetorno.put("RESULTADO",new Integer(1));
              return hHashRetorno;
            }else{
              if (myLog.isDebugEnabled()){
                myLog.debug("El servicio recibido es válido");
              }
            }
          }else{

            if (myLog.isDebugEnabled()){
              myLog.debug("No se recibe el identificador de servicio. Obtenemos servicio anotado.");
            }
            // Inbound calls without an identifier skip the lookup here but still set
            // cargadoNoIniciado. That flag later makes the service billable.
            if (bOutBound){
              iServicioRecibido = servicioEnCursoAnotadoOtraCA(aServicios,
                                                               codServicio,
                                                               especialidad,
                                                               familiaProfesional,
                                                               areaConocimientos,
                                                               idServicio);
            }
            if (myLog.isDebugEnabled()){
              myLog.debug("Indice del servicio anotado obtenido:"+iServicioRecibido);
            }
            //Se va a cargar de nuevo un servicio requerido o ofrecido.
            cargadoNoIniciado = true;


          }

        }else{

          if (myLog.isDebugEnabled()){
            myLog.debug("En la misma CA");
          }
          if (idServicio != null && !idServicio.equals("")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Se recibe el identificador de servicio. Obtenemos servicio anotado.");
            }

            iServicioRecibido  = servicioEnCursoAnotadoEnCA(aServicios,
                                                            codServicio,
                                                            fechaInicio,
                                                            especialidad,
                                                            familiaProfesional,
                                                            areaConocimientos,
                                                            codigoCurso,
                                                            idServicio,
                                                            procedencia,
                                                            peticionSEPEe);
            if (myLog.isDebugEnabled()){
              myLog.debug("Indice del servicio anotado obtenido:"+iServicioRecibido);
            }
            //Validamos el servicio anotado
            if (myLog.isDebugEnabled()){
              myLog.debug("Validamos el servicio anotado");
            }
            String mi_proceso= oInfoProceso.getProceso();
            if (myLog.isDebugEnabled()){
                myLog.debug("mi_proceso  = "+mi_proceso);
            }
            // Here only MODIF_DATA_INICI_SERVEI and MODIF_TUTOR_SERVEI are exempt.
            // MODIF_DATA_INICI_SERVEI_AGE is not, unlike the in-progress branch.
            if (iServicioRecibido == -1&&(mi_proceso==null||(!mi_proceso.equals("MODIF_DATA_INICI_SERVEI")&&!mi_proceso.equals("MODIF_TUTOR_SERVEI")))){

              myLog.warn("El servicio Recibido que nos han pasado no cumple las condiciones");
              if (bOutBound){
              aRetornoError.add("ERDEM0322");
              }else{
                aRetornoError.add("ERROR GENERAL VALIDACION");
              }
              hHashRetorno.put("ERROR",aRetornoError);
              hHashRetorno.put("RESULTADO",new Integer(1));
              return hHashRetorno;

            }else{
              if (myLog.isDebugEnabled()){
                myLog.debug("El servicio recibido es válido");
              }
            }

          }else{

            if (myLog.isDebugEnabled()){
              myLog.debug("No se recibe el identificador de servicio. Obtenemos servicio anotado.");
            }

            if (bOutBound){
              iServicioRecibido  = servicioEnCursoAnotadoEnCA(aServicios,
                                                              codServicio,
                                                              fechaInicio,
                                                              especialidad,
                                                              familiaProfesional,
                                                              areaConocimientos,
                                                              codigoCurso,
                                                              idServicio,
                                                              procedencia,
                                                              peticionSEPEe);

            }
            if (myLog.isDebugEnabled()){
              myLog.debug("Indice del servicio anotado obtenido:"+iServicioRecibido);
            }

            //Se va a cargar de nuevo un servicio requerido o ofrecido.
            cargadoNoIniciado = true;
          }

        }
      }
    }else{
      myLog.warn("Fase: Desconocida");
      if (bOutBound){
        aRetornoError.add("ERDEM0133");
      }else{
        aRetornoError.add("ERROR GENERAL VALIDACION");
      }
      hHashRetorno.put("ERROR",aRetornoError);
      hHashRetorno.put("RESULTADO",new Integer(1));
      return hHashRetorno;
    }
    String tipoAccionAud = null;
    // The audit action type is taken from the process first and from the phase second. It is
    // written to infoDem and passed on to the modification calls. Outside the listed phases it
    // stays null.
    if ((oInfoProceso != null)&&("MODIF_DATA_INICI_SERVEI".equals(oInfoProceso.getProceso()))){
      tipoAccionAud = "22";
    }else if ((oInfoProceso != null)&&("MODIF_TUTOR_SERVEI".equals(oInfoProceso.getProceso()))){
      tipoAccionAud = "27";
    }else{
      if (faseServicio.equalsIgnoreCase("4")||faseServicio.equalsIgnoreCase("3")||faseServicio.equalsIgnoreCase("2")||faseServicio.equalsIgnoreCase("1")){
        tipoAccionAud = "12";
      }
    }

    String fechaFinServRec= null;
    // For received services the registration date is set to today only when an end date is
    // present; otherwise it is stored as null.
    if (faseServicio.equalsIgnoreCase("1")){

      if (fechaFin!= null && !fechaFin.equals("")){
        fechaFinServRec=oFechaActualS;
      }
      if (myLog.isDebugEnabled()){
        myLog.debug("Se actualiza la fecha de registro recibido:"+fechaFinServRec);
      }

      infoSerRec.put("CAM_DEM_FEC_REG_REC",fechaFinServRec);
      if (myLog.isDebugEnabled()){
        myLog.debug("El Motiu de finalització (Resultat) és obligatòri:"+fechaFinServRec);
      }
      // The default "P" goes into infoSerRec only. The local resultado was read earlier, so a
      // MODIFICACION writes the original value, possibly null, into the stored record.
      if (infoSerRec.get("CAM_DEM_RES")==null){
        infoSerRec.put("CAM_DEM_RES","P");
      }
    }

    infoDem.put("CAM_DEM_TIP_ACC", tipoAccionAud);

    String tipoActualizacion = null;
    InfoSerRec servicioObtenido = new InfoSerRec();

    int iAnotado = -1;
    if (myLog.isDebugEnabled()){
      myLog.debug("iServicioOfrecido = "+iServicioOfrecido+
                  "iServicioEnCurso =  "+iServicioEnCurso+
                  "iServicioRecibido =  "+iServicioRecibido+"\n\n");
    }
/**
 * Si el servicio cambia de fase se comprueba que las fechas resultantes sean válidas.
 */

    String perduaDades = null;
    InfoSerRec serveiOld = null;
    if ((iServicioOfrecido != -1)||(iServicioEnCurso!=-1)||(iServicioRecibido!=-1)){
      serveiOld = new InfoSerRec();
      if (iServicioOfrecido != -1){
        serveiOld.putAll((InfoSerRec)aServiciosConsultados.get(iServicioOfrecido));
        serveiOld.put("CAM_DEM_FEC_OFR",fechaOfrecimiento);
      }else if(iServicioEnCurso!=-1){
        serveiOld.putAll((InfoSerRec)aServiciosConsultados.get(iServicioEnCurso));
        serveiOld.put("CAM_DEM_FEC_INI_SER",fechaInicio);
      }else{
        serveiOld.putAll((InfoSerRec)aServiciosConsultados.get(iServicioRecibido));
        serveiOld.put("CAM_DEM_FEC_INI_SER",fechaInicio);
      }


      // serveiOld is a copy of the stored record with only the incoming phase date merged in. If
      // that combination fails the date checks, all three indices drop to -1. The request is then
      // handled as a new service (ALTA) rather than as a change to the stored one.
      if(!fechasServicioValidasCanviFase(serveiOld,bOutBound)){
        iServicioEnCurso = -1;
        iServicioOfrecido = -1;
        iServicioRecibido = -1;
      }
    }

    // No stored record matched, or the date check above discarded the match, so the incoming
    // service is inserted as new.
    if ((iServicioOfrecido==-1)&&(iServicioEnCurso==-1)&&(iServicioRecibido==-1)){

      tipoActualizacion = "ALTA";

      // A course code may not already be registered for this demand, subject to the duplicity
      // indicator. The check runs only when a course code is supplied.
      if (codigoCurso != null && isNumCursDuplicated(fachada, oSesionUsuario, modulo, proceso, codigoCurso, infoDem, indDuplicitat)){
        if (bOutBound){
          aRetornoError.add("ERDEM0459");
        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("ERROR",aRetornoError);
        hHashRetorno.put("RESULTADO",new Integer(1));
        return hHashRetorno;
      }

      if (!validaAltaServei_ItinerariActivitat(infoSerRec,aServicios,faseServicio)){

        if (bOutBound){
          if (myLog.isDebugEnabled()){
            myLog.debug("validaAltaServei_ItinerariActivitat FALSE: "+codServicio+", infoSerRec"+infoSerRec);
          }
          List erroresServ= infoSerRec.getErrores();
          for (int i=0; i<erroresServ.size(); i++){
            aRetornoError.add(erroresServ.get(i));

          }

        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("RESULTADO",new Integer(1));
        hHashRetorno.put("ERROR",aRetornoError);
        return hHashRetorno;

      }

      // The active-service check is skipped for MODIF_TUTOR_SERVEI and whenever oInfoProceso is
      // null, as on the inbound path.
      if (oInfoProceso != null &&(oInfoProceso.getProceso() == null || !oInfoProceso.getProceso().equals("MODIF_TUTOR_SERVEI"))){

        if (!validaAltaServeiActiva(infoSerRec, infoDem,fechaInicio,fachada,oSesionUsuario,modulo,proceso)){

          if (bOutBound){
            if (myLog.isDebugEnabled()){
              myLog.debug("validaAltaServeiActiva FALSE: "+codServicio+", infoSerRec"+infoSerRec);
            }
            List erroresServ= infoSerRec.getErrores();
            for (int i=0; i<erroresServ.size(); i++){
              aRetornoError.add(erroresServ.get(i));

            }

          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("RESULTADO",new Integer(1));
          hHashRetorno.put("ERROR",aRetornoError);
          return hHashRetorno;

        }
      }
      // On the ALTA path the incoming record itself is checked. On the MODIFICACION path the
      // merged record is checked at 1796.
      boolean fechasValidas = fechasServicioValidas(infoSerRec,bOutBound);
      if (!fechasValidas){

        if (bOutBound){
          List erroresServ= infoSerRec.getErrores();
          for (int i=0; i<erroresServ.size(); i++){
            aRetornoError.add(erroresServ.get(i));

          }

        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("RESULTADO",new Integer(1));
        hHashRetorno.put("ERROR",aRetornoError);
        return hHashRetorno;

      }



      // The ALTA branches re-check for an identical stored service with each phase's own matching
      // fields. The phase is not recomputed; the value from above is used.
      if (faseServicio.equalsIgnoreCase("4")){

        iAnotado = servicioRequeridoExiste(aServiciosConsultados,
                                           codServicio,
                                           fechaRequerimiento,
                                           fechaInicio,
                                           especialidad,
                                           familiaProfesional,
                                           areaConocimientos);
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio requerido ya existe para esta demanda");
          }
          String mi_proceso= oInfoProceso.getProceso();
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso = "+mi_proceso);
          }
          // Requests from GESTION_SERVICIOS are not rejected here. They return a continuation map
          // so the client can confirm and resume. indiceCargado is null because nothing stored is
          // being reused.
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            // The continuation must hold everything the resumed step needs: the update type, both
            // maps, the consulted list, the computed dates, the phase and cargadoNoIniciado.
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            continuacionDuplicado.put("faseServicio", faseServicio);
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            continuacionDuplicado.put("indiceCargado",null);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }
          // A duplicate required service is still inserted for the two modification processes and
          // rejected with ERDEM0108 otherwise.
          if (mi_proceso == null || !(mi_proceso.equals("MODIF_DATA_INICI_SERVEI")||mi_proceso.equals("MODIF_TUTOR_SERVEI"))){

            if (bOutBound){
              aRetornoError.add("ERDEM0108");
            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }
            hHashRetorno.put("RESULTADO",new Integer(1));
            hHashRetorno.put("ERROR",aRetornoError);
            return hHashRetorno;
          }
          else{
            myLog.debug("DEM_MODIF_DATA_INI_SERVEI / DEM_MODIF_TUTOR_SERVEI : Se inserta el servicio igualmente");
            // For the modification processes the duplicate requirement is inserted anyway as a new
            // record.
            servicioObtenido = infoSerRec;
          }
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio requerido no existe para esta demanda. Servicio requerido nuevo");
          }
          if (myLog.isDebugEnabled()){
            myLog.debug("Se añade el servicio a la demanda");
          }
          servicioObtenido = infoSerRec;
        }
      }else if (faseServicio.equalsIgnoreCase("3")){
        iAnotado = servicioOfrecidoExiste(aServiciosConsultados,
                                          codServicio,
                                          fechaOfrecimiento,
                                          fechaInicio,
                                          especialidad,
                                          familiaProfesional,
                                          areaConocimientos,
                                          codigoCurso,
                                          peticionSEPEe);
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio ofrecido ya existe para esta demanda");
          }
          String mi_proceso= oInfoProceso.getProceso();
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso == "+mi_proceso);
          }
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            continuacionDuplicado.put("faseServicio", faseServicio);
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            continuacionDuplicado.put("indiceCargado",null);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }

          // A duplicate offer is allowed when the process is already validated or is one of the
          // modification processes. It is then accepted only if all existing offers were rejected.
          if (!oInfoProceso.getValidado() &&(mi_proceso == null ||
              !(mi_proceso.equals("MODIF_DATA_INICI_SERVEI")||mi_proceso.equals("MODIF_TUTOR_SERVEI")))){


            if (bOutBound){
              aRetornoError.add("ERDEM0109");
            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }
            hHashRetorno.put("RESULTADO",new Integer(1));
            hHashRetorno.put("ERROR",aRetornoError);
            return hHashRetorno;
          }
          else{
          if (myLog.isDebugEnabled()){
              myLog.debug("Se carga el servicio sin confirmacion ni nada desde ALTA!!");
          }
          if (myLog.isDebugEnabled()){
            myLog.debug("aServiciosConsultados en ALTA!:   "+aServiciosConsultados);
          }
          // The date used below is taken again here and may differ from oFechaActualS if the day
          // has changed.
          InfoSerRec mapaServicios = new InfoSerRec();
          int numRechazos = 0;
          int contador = 0;
          //Obtenemos la hora actual
          String fechaActual = new Fecha().fechaAString();
            for (int i=0;i<aServiciosConsultados.size();i++){
              mapaServicios= (InfoSerRec)aServiciosConsultados.get(i);

              String rechazo = (String)mapaServicios.get("CAM_DEM_MOT_REC");

              String fechaCodigoOfreServicio= (String)mapaServicios.get("CAM_DEM_COD_SER");
              String fechaCodigoReqServicio= (String)mapaServicios.get("CAM_DEM_VIA_FIN_SER");

              String fechaInicioLoc            = (String)mapaServicios.get("CAM_DEM_FEC_INI_SER");
              String fechaFinLoc              = (String)mapaServicios.get("CAM_DEM_FEC_FIN_SER");
              // This loop reassigns faseServicio for every listed service. Afterwards it holds the
              // phase computed for the last element, and that is the value the FACTURABLE check
              // near the end reads. An empty list leaves it unchanged.
              faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicioLoc,
                fechaFinLoc,fechaCodigoOfreServicio,fechaCodigoReqServicio,fechaActual);
              if ("3".equals(faseServicio)){
                contador++;
                if (rechazo != null && !rechazo.equalsIgnoreCase("")) {
                  numRechazos++;
                }
              }
            }
            // contador counts the listed services whose computed phase is "3", and numRechazos
            // counts those among them with a non-blank CAM_DEM_MOT_REC. The new offer goes ahead
            // only if every one of them carries a rejection. For example, 3 offers with 2 rejected
            // gives 2 != 3, so the offer is refused. An empty list gives 0 == 0 and passes.
            if (numRechazos != contador) {
              aRetornoError.add("ERDEM0109");
              hHashRetorno.put("RESULTADO",new Integer(1));
              hHashRetorno.put("ERROR",aRetornoError);
              if (myLog.isDebugEnabled()){
                myLog.debug("NO CUMPLEN REQUISITOS (DEBEN ESTAR TODOS CON RECHAZO) --> Return");
              }
              return hHashRetorno;
            } else {
              if (myLog.isDebugEnabled()){
                myLog.debug("Procesamos nuevo servicio. Existente. Existen motivos de rechazo. ");
              }
              servicioObtenido = infoSerRec;
            }
          }
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio ofrecido no existe para esta demanda. Servicio ofrecido nuevo");
          }

          if (myLog.isDebugEnabled()){
            myLog.debug("Se añade el servicio a la demanda");
          }
          servicioObtenido = infoSerRec;
        }
      }else if (faseServicio.equalsIgnoreCase("2")){
        iAnotado = servicioEnCursoExiste(aServiciosConsultados,
                                         codServicio,
                                         fechaInicio,
                                         especialidad,
                                         familiaProfesional,
                                         areaConocimientos,
                                         codigoCurso,
                                         peticionSEPEe);
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio en curso ya existe para esta demanda");
          }
          String mi_proceso= oInfoProceso.getProceso();
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso == "+mi_proceso);
          }
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            continuacionDuplicado.put("faseServicio", faseServicio);
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            continuacionDuplicado.put("indiceCargado",null);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }

          // Reached when the origin is not GESTION_SERVICIOS or the process is exempt. In both
          // cases the duplicate is rejected.
          if (bOutBound){
            aRetornoError.add("ERDEM0106");
          }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("RESULTADO",new Integer(1));
          hHashRetorno.put("ERROR",aRetornoError);
          return hHashRetorno;
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio en curso no existe para esta demanda. Servicio en curso nuevo");
          }

          if (myLog.isDebugEnabled()){
            myLog.debug("Se añade el servicio a la demanda");
          }
          servicioObtenido = infoSerRec;
        }
      }else if (faseServicio.equalsIgnoreCase("1")){

        iAnotado = servicioRecibidoExiste(aServiciosConsultados,
                                          codServicio,
                                          fechaInicio,
                                          fechaFin,
                                          resultado,
                                          especialidad,
                                          familiaProfesional,
                                          areaConocimientos,
                                          codigoCurso,
                                          peticionSEPEe);
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio recibido ya existe para esta demanda");
          }


          String mi_proceso= oInfoProceso.getProceso();
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso == "+mi_proceso);
          }
          // For received services the AGE start-date process is also excluded from the
          // confirmation round trip. It then falls to the ERDEM0105 rejection below.
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_DATA_INICI_SERVEI_AGE") &&
              !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            continuacionDuplicado.put("faseServicio", faseServicio);
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            continuacionDuplicado.put("indiceCargado",null);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }


          if (bOutBound){
            aRetornoError.add("ERDEM0105");
          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("RESULTADO",new Integer(1));
          hHashRetorno.put("ERROR",aRetornoError);
          return hHashRetorno;
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio recibido no existe para esta demanda. Servicio recibido nuevo");
          }

          if (myLog.isDebugEnabled()){
            myLog.debug("Se añade el servicio a la demanda");
          }
          servicioObtenido = infoSerRec;
        }
      }else{
        myLog.warn("Fase: Desconocida");
        if (bOutBound){
          aRetornoError.add("ERDEM0133");
        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("RESULTADO",new Integer(1));
        hHashRetorno.put("ERROR",aRetornoError);
        return hHashRetorno;
      }
    }else{
      // A stored record matched. It is updated in place with the incoming values instead of a new
      // record being inserted.
      tipoActualizacion = "MODIFICACION";


      // These checks apply only when the request does not come from SEPE-e. The reference record
      // is taken by priority: offered, then in progress, then received.
      if (!peticionSEPEe){
        int index = -1;
        if (iServicioOfrecido != -1) {
          index = iServicioOfrecido;
        } else {
          if (iServicioEnCurso != -1) {
            index = iServicioEnCurso;
          } else {
            index = iServicioRecibido;
          }
        }
        InfoSerRec serveiAnt = (InfoSerRec)aServiciosConsultados.get(index);

        //Comprovacio de Dades del curs.
        if (codigoCurso != null && !dadesCursosCorrectes(codigoCurso,nombreCurso,numeroHoras,textoDescriptivo,procedencia,faseServicio,serveiAnt)){
          if (bOutBound){
            aRetornoError.add("ERDEM0460");
          }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;
        }

        //Duplicitat
        String codiCursAnt = (String)serveiAnt.get("CAM_DEM_NUM_CUR_SER");

        // The duplicate check runs only when the course code differs from the stored one. Keeping
        // the same code never counts as a duplicate of itself.
        if (codigoCurso != null && !codigoCurso.equals(codiCursAnt) && isNumCursDuplicated(fachada, oSesionUsuario, modulo, proceso, codigoCurso, infoDem, indDuplicitat)){
          if (bOutBound){
            aRetornoError.add("ERDEM0459");
          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;
        }

        if (oInfoProceso != null &&(oInfoProceso.getProceso() == null || !oInfoProceso.getProceso().equals("MODIF_TUTOR_SERVEI"))){

          if (!validaModifServeiActiva(infoDem, infoSerRec,serveiAnt,fachada,oSesionUsuario,modulo,proceso)){

            if (bOutBound){
              if (myLog.isDebugEnabled()){
                myLog.debug("validaModifServeiActiva FALSE: "+codServicio+", infoSerRec"+infoSerRec);
              }
              List erroresServ= infoSerRec.getErrores();
              for (int i=0; i<erroresServ.size(); i++){
                aRetornoError.add(erroresServ.get(i));

              }

            }else{
              aRetornoError.add("ERROR GENERAL VALIDACION");
            }
            hHashRetorno.put("ERROR",aRetornoError);
            hHashRetorno.put("RESULTADO",new Integer(1));
            return hHashRetorno;

          }else{
            // When all three tutor fields arrive blank, the stored tutor is kept and copied into
            // infoSerRec. The free-text treatment is then rerun on the result.
            if (((tipDocTutor == null) || tipDocTutor.equals("")) && ((numDocTutor == null) || numDocTutor.equals("")) && ((letDocTutor == null) || letDocTutor.equals(""))){
              tipDocTutor = (String)serveiAnt.get("CAM_DEM_TIP_DOC_TUT_SER");
              infoSerRec.put("CAM_DEM_TIP_DOC_TUT_SER",tipDocTutor);
              if (myLog.isDebugEnabled()){
                myLog.debug("tipDocTutor(recargado):"+tipDocTutor);
              }
              numDocTutor = (String)serveiAnt.get("CAM_DEM_NUM_DOC_TUT_SER");
              infoSerRec.put("CAM_DEM_NUM_DOC_TUT_SER",numDocTutor);
              if (myLog.isDebugEnabled()){
                myLog.debug("numDocTutor(recargado):"+numDocTutor);
              }
              letDocTutor = (String)serveiAnt.get("CAM_DEM_LET_DOC_TUT_SER");
              infoSerRec.put("CAM_DEM_LET_DOC_TUT_SER",letDocTutor);
              if (myLog.isDebugEnabled()){
                myLog.debug("letDocTutor(recargado):"+letDocTutor);
              }

              if (myLog.isDebugEnabled()){
                myLog.debug("tratamientotextolibre(recargado)");
              }

              UtilesDem utdem = new UtilesDem();
              // infoSerRec now refers to the object returned here. All later reads and the final
              // putAll use that reference.
              infoSerRec = utdem.tratamientoTextoLibreActiva(infoSerRec);

              textoDescriptivo= (String)infoSerRec.get("CAM_DEM_TEX_DES_SER");
              if (myLog.isDebugEnabled()){
                myLog.debug("textoDescriptivo(recargado):"+textoDescriptivo);
              }
            }


          }
        }

        // The itinerary and activity check sees infoSerRec after any tutor reload above.
        if (!validaModiServei_ItinerariActivitat(infoSerRec,serveiAnt,faseServicio,aServicios,infoDem,modulo, proceso,bOutBound,fachada,oInfoProceso,oSesionUsuario,oContexto)){
          if (bOutBound){
            if (myLog.isDebugEnabled()){
              myLog.debug("validaModiServei_ItinerariActivitat FALSE: "+codServicio+", infoSerRec"+infoSerRec);
            }
            List erroresServ= infoSerRec.getErrores();
            for (int i=0; i<erroresServ.size(); i++){
              aRetornoError.add(erroresServ.get(i));

            }

          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("RESULTADO",new Integer(1));
          hHashRetorno.put("ERROR",aRetornoError);
          return hHashRetorno;

        }
      }

      if (iServicioOfrecido != -1){

        // The duplicate search covers all stored services, so it can also find the record chosen
        // as iServicioOfrecido.
        iAnotado = servicioOfrecidoExiste(aServiciosConsultados,
                                                codServicio,
                                                fechaOfrecimiento,
                                                fechaInicio,
                                                especialidad,
                                                familiaProfesional,
                                                areaConocimientos,
                                                codigoCurso,
                                                peticionSEPEe);
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio ofrecido ya existe para esta demanda");
          }
          String mi_proceso= oInfoProceso.getProceso();
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso = "+mi_proceso);
          }
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            // The continuation carries the phase of the matched index, not the computed phase.
            // indiceCargado lets the resumed step reload that stored record.
            continuacionDuplicado.put("faseServicio", "3");
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            String sIServicioOfrecido = new Integer(iServicioOfrecido).toString();
            continuacionDuplicado.put("indiceCargado",sIServicioOfrecido);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }

          // Without validation and outside the modification processes, the offer is rejected.
          // Otherwise the stored record is overwritten without confirmation.
          if (!oInfoProceso.getValidado() &&(mi_proceso == null ||
              !(mi_proceso.equals("MODIF_DATA_INICI_SERVEI")||mi_proceso.equals("MODIF_TUTOR_SERVEI")))){

          if (bOutBound){
            aRetornoError.add("ERDEM0109");
          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;
          }
          if (myLog.isDebugEnabled()){
              myLog.debug("Se carga el servicio sin confirmacion ni nada");
          }
          // servicioObtenido is the list element itself, not a copy. Every put below changes the
          // entry inside aServiciosConsultados, the same list handed back in any continuation map.
          // serveiOld above was a separate copy, so the check at 958 left the stored values
          // untouched.
          servicioObtenido = (InfoSerRec)aServiciosConsultados.get(iServicioOfrecido);
          servicioObtenido.put("CAM_DEM_FEC_OFR",fechaOfrecimiento);
          servicioObtenido.put("CAM_DEM_FEC_INI_SER",fechaInicio);
          servicioObtenido.put("CAM_DEM_FEC_FIN_PRE",fechaFinPrevista);
          servicioObtenido.put("CAM_DEM_RES",resultado);
          servicioObtenido.put("CAM_DEM_MOT_REC",motivoRechazo);
          servicioObtenido.put("CAM_DEM_ESP",especialidad);
          servicioObtenido.put("CAM_DEM_FAM_PRO_SER",familiaProfesional);
          servicioObtenido.put("CAM_DEM_ARE_CON_SER",areaConocimientos);
          servicioObtenido.put("CAM_DEM_NUM_CUR_SER",codigoCurso);
          servicioObtenido.put("CAM_DEM_NOM_CUR_SER",nombreCurso);
          servicioObtenido.put("CAM_DEM_NUM_HOR_SER",numeroHoras);
          servicioObtenido.put("CAM_DEM_GES_OFR",gestorResponsableOfrecimiento);
          servicioObtenido.put("CAM_DEM_ENT_GES_SER",codigoEG);
          servicioObtenido.put("CAM_DEM_TEX_DES_SER",textoDescriptivo);
          servicioObtenido.put("CAM_DEM_EMP_SER",empresario);

          servicioObtenido.put("CAM_OFE_COD_AUT",codAutOfe);
          servicioObtenido.put("CAM_OFE_ANO_REG",anoRegistroOfe);
          servicioObtenido.put("CAM_OFE_NUM_SEC",numSecOfe);

          //Se cargan los datos del tutor si existieran
          servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER",tipDocTutor);
          servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER",numDocTutor);
          servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER",letDocTutor);
          //Se cargan los Indicadores de Itinerari y Acció

          servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);

          servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
          servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
          servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);
        }else{
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio ofrecido no existe para esta demanda. Se carga el Servicio Requerido en el Ofrecido");
          }
          // No duplicate was found, so the stored earlier-phase record is promoted to offered with
          // the incoming values.
          servicioObtenido = (InfoSerRec)aServiciosConsultados.get(iServicioOfrecido);
          if (!peticionSEPEe) {
            // Compared before the overwrite below, so the stored values are still available. Any
            // message is returned under INFO and does not stop the update.
            perduaDades = hiHaPerduaDeDades(infoSerRec,servicioObtenido);
            if (perduaDades != null)
              hHashRetorno.put("INFO",perduaDades);
          }

          servicioObtenido.put("CAM_DEM_FEC_OFR",fechaOfrecimiento);
          servicioObtenido.put("CAM_DEM_FEC_INI_SER",fechaInicio);
          servicioObtenido.put("CAM_DEM_FEC_FIN_PRE",fechaFinPrevista);
          servicioObtenido.put("CAM_DEM_RES",resultado);
          servicioObtenido.put("CAM_DEM_MOT_REC",motivoRechazo);
          servicioObtenido.put("CAM_DEM_ESP",especialidad);
          servicioObtenido.put("CAM_DEM_FAM_PRO_SER",familiaProfesional);
          servicioObtenido.put("CAM_DEM_ARE_CON_SER",areaConocimientos);
          servicioObtenido.put("CAM_DEM_NUM_CUR_SER",codigoCurso);
          servicioObtenido.put("CAM_DEM_NOM_CUR_SER",nombreCurso);
          servicioObtenido.put("CAM_DEM_NUM_HOR_SER",numeroHoras);
          servicioObtenido.put("CAM_DEM_GES_OFR",gestorResponsableOfrecimiento);
          servicioObtenido.put("CAM_DEM_ENT_GES_SER",codigoEG);
          servicioObtenido.put("CAM_DEM_TEX_DES_SER",textoDescriptivo);
          servicioObtenido.put("CAM_DEM_EMP_SER",empresario);

          servicioObtenido.put("CAM_OFE_COD_AUT",codAutOfe);
          servicioObtenido.put("CAM_OFE_ANO_REG",anoRegistroOfe);
          servicioObtenido.put("CAM_OFE_NUM_SEC",numSecOfe);

          //Se cargan los datos del tutor si existieran
          servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER",tipDocTutor);
          servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER",numDocTutor);
          servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER",letDocTutor);
          //Se cargan los Indicadores de Itinerari y Acció

          servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);

          servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
          servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
          servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);
        }
      }else if (iServicioEnCurso != -1){

        // A stored in-progress duplicate either asks for confirmation or is rejected with
        // ERDEM0106; there is no exemption path.
        iAnotado = servicioEnCursoExiste(aServiciosConsultados,
                                               codServicio,
                                               fechaInicio,
                                               especialidad,
                                               familiaProfesional,
                                               areaConocimientos,
                                               codigoCurso,
                                               peticionSEPEe);
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio en curso ya existe para esta demanda");
          }
          String mi_proceso= oInfoProceso.getProceso();
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso = "+mi_proceso);
          }
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            continuacionDuplicado.put("faseServicio", "2");
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            String sIServicioEnCurso = new Integer(iServicioEnCurso).toString();
            continuacionDuplicado.put("indiceCargado",sIServicioEnCurso);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }

          if (bOutBound){
            aRetornoError.add("ERDEM0106");
          }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;

        }
        if (myLog.isDebugEnabled()){
          myLog.debug("El servicio en curso no existe para esta demanda. Se carga el Servicio Ofrecido o Requerido en el servicio En Curso");
        }
        servicioObtenido = (InfoSerRec)aServiciosConsultados.get(iServicioEnCurso);
        if (!peticionSEPEe) {
          perduaDades = hiHaPerduaDeDades(infoSerRec,servicioObtenido);
          if (perduaDades != null)
            hHashRetorno.put("INFO",perduaDades);
        }

        // The in-progress update keeps the stored offer date, result and rejection reason, but
        // replaces the funding route.
        servicioObtenido.put("CAM_DEM_FEC_INI_SER",fechaInicio);
        servicioObtenido.put("CAM_DEM_FEC_FIN_PRE",fechaFinPrevista);
        servicioObtenido.put("CAM_DEM_ESP",especialidad);
        servicioObtenido.put("CAM_DEM_FAM_PRO_SER",familiaProfesional);
        servicioObtenido.put("CAM_DEM_ARE_CON_SER",areaConocimientos);
        servicioObtenido.put("CAM_DEM_NUM_CUR_SER",codigoCurso);
        servicioObtenido.put("CAM_DEM_NOM_CUR_SER",nombreCurso);
        servicioObtenido.put("CAM_DEM_NUM_HOR_SER",numeroHoras);

        servicioObtenido.put("CAM_DEM_VIA_FIN_SER",viaFinanciacion);
        servicioObtenido.put("CAM_DEM_ENT_GES_SER",codigoEG);
        // Runs after the course fields are merged, so the helper sees the updated record together
        // with the incoming text and procedencia.
        String textoDesc_aCarregar = tractamentTextDesc_Galileu(servicioObtenido,textoDescriptivo,procedencia);
        servicioObtenido.put("CAM_DEM_TEX_DES_SER",textoDesc_aCarregar);

        servicioObtenido.put("CAM_DEM_EMP_SER",empresario);
        servicioObtenido.put("CAM_OFE_COD_AUT",codAutOfe);
        servicioObtenido.put("CAM_OFE_ANO_REG",anoRegistroOfe);
        servicioObtenido.put("CAM_OFE_NUM_SEC",numSecOfe);

        //Se cargan los datos del tutor si existieran
        servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER",tipDocTutor);
        servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER",numDocTutor);
        servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER",letDocTutor);
        //Se cargan los Indicadores de Itinerari y Acció

        servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);

        servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
        servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
        servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);

      }else if (iServicioRecibido != -1){
        iAnotado = -1;
        // When a service identifier is supplied, the duplicate search is skipped and the matched
        // record is always updated.
        if (idServicio == null || "".equals(idServicio.trim())){
          iAnotado = servicioRecibidoExiste(aServiciosConsultados,
                                            codServicio,
                                            fechaInicio,
                                            fechaFin,
                                            resultado,
                                            especialidad,
                                            familiaProfesional,
                                            areaConocimientos,
                                            codigoCurso,
                                            peticionSEPEe);
        }
        if (iAnotado!=-1){
          if (myLog.isDebugEnabled()){
            myLog.debug("El servicio recibido ya existe para esta demanda");
          }
          String mi_proceso= oInfoProceso.getProceso();
          if (myLog.isDebugEnabled()){
            myLog.debug("mi_proceso = "+mi_proceso);
          }
          if (origenProceso!=null && origenProceso.equals("GESTION_SERVICIOS") && mi_proceso != null &&
              !mi_proceso.equals("MODIF_DATA_INICI_SERVEI") && !mi_proceso.equals("MODIF_TUTOR_SERVEI")){
            if (myLog.isDebugEnabled()){
              myLog.debug("Gestion de Servicios. Volvemos a cliente para pedir confirmacion");
            }
            continuacionDuplicado = new HashMap();
            continuacionDuplicado.put("tipoActualizacion", tipoActualizacion);
            continuacionDuplicado.put("infoSerRec", infoSerRec);
            continuacionDuplicado.put("infoDem", infoDem);
            continuacionDuplicado.put("aServiciosConsultados", aServiciosConsultados);
            continuacionDuplicado.put("fechaFinServRec", fechaFinServRec);
            continuacionDuplicado.put("oFechaActualS", oFechaActualS);
            continuacionDuplicado.put("faseServicio", "1");
            continuacionDuplicado.put("cargadoNoIniciado", new Boolean(cargadoNoIniciado));
            String sIServicioRecibido = new Integer(iServicioRecibido).toString();
            continuacionDuplicado.put("indiceCargado",sIServicioRecibido);
            if (myLog.isDebugEnabled()){
              myLog.debug("continuacionDuplicado"+continuacionDuplicado);
            }
            hHashRetorno.put("CONTINUACION_DUPLICADO",continuacionDuplicado);
            hHashRetorno.put("RESULTADO","Pedir confirmacion duplicado");
            return hHashRetorno;
          }

          if (bOutBound){
            aRetornoError.add("ERDEM0105");
          }else{
            aRetornoError.add("ERROR GENERAL VALIDACION");
          }
          hHashRetorno.put("RESULTADO",new Integer(1));
          hHashRetorno.put("ERROR",aRetornoError);
          return hHashRetorno;
        }
        if (myLog.isDebugEnabled()){
          myLog.debug("El servicio recibido no existe para esta demanda. Se carga el Servicio En Curso u Ofrecido o Requerido en el servicio Recibido");
        }
        servicioObtenido = (InfoSerRec)aServiciosConsultados.get(iServicioRecibido);
        if (!peticionSEPEe) {
          perduaDades = hiHaPerduaDeDades(infoSerRec,servicioObtenido);
          if (perduaDades != null)
            hHashRetorno.put("INFO",perduaDades);
        }

        // Only the received update writes the end date, the registration date from above and the
        // accreditation type.
        servicioObtenido.put("CAM_DEM_FEC_INI_SER",fechaInicio);
        servicioObtenido.put("CAM_DEM_FEC_FIN_SER",fechaFin);

        servicioObtenido.put("CAM_DEM_FEC_REG_REC",fechaFinServRec);
        servicioObtenido.put("CAM_DEM_RES",resultado);
        servicioObtenido.put("CAM_DEM_TIP_ACR_SER",tipoAcreditacion);
        servicioObtenido.put("CAM_DEM_ESP",especialidad);
        servicioObtenido.put("CAM_DEM_FAM_PRO_SER",familiaProfesional);
        servicioObtenido.put("CAM_DEM_ARE_CON_SER",areaConocimientos);
        servicioObtenido.put("CAM_DEM_NUM_CUR_SER",codigoCurso);
        servicioObtenido.put("CAM_DEM_NOM_CUR_SER",nombreCurso);
        servicioObtenido.put("CAM_DEM_NUM_HOR_SER",numeroHoras);
        servicioObtenido.put("CAM_DEM_VIA_FIN_SER",viaFinanciacion);
        // The received update keeps the stored rejection reason and offer fields that are not
        // listed here.
        servicioObtenido.put("CAM_DEM_ENT_GES_SER",codigoEG);
        servicioObtenido.put("CAM_DEM_TEX_DES_SER",textoDescriptivo);
        servicioObtenido.put("CAM_DEM_EMP_SER",empresario);
        servicioObtenido.put("CAM_OFE_COD_AUT",codAutOfe);
        servicioObtenido.put("CAM_OFE_ANO_REG",anoRegistroOfe);
        servicioObtenido.put("CAM_OFE_NUM_SEC",numSecOfe);
        //Se cargan los datos del tutor si existieran
        servicioObtenido.put("CAM_DEM_TIP_DOC_TUT_SER",tipDocTutor);
        servicioObtenido.put("CAM_DEM_NUM_DOC_TUT_SER",numDocTutor);
        servicioObtenido.put("CAM_DEM_LET_DOC_TUT_SER",letDocTutor);
        //Se cargan los Indicadores de Itinerari y Acció

        servicioObtenido.put("CAM_DEM_IND_ITI_SER",indItinerari);

        servicioObtenido.put("CAM_DEM_IND_ACT_SER",indActivitat);
        servicioObtenido.put("CAM_DEM_COD_ACC_REL_SER",codiAccioRelacionat);
        servicioObtenido.put("CAM_DEM_IND_DUP_SER",indDuplicitat);

      }

      // The merged record is checked, not the incoming one, because fields kept from the stored
      // record take part in the date order.
      boolean fechasValidas = fechasServicioValidas(servicioObtenido,bOutBound);
      if (!fechasValidas){
        myLog.warn("Las fechas en las diferentes fases del servicio resultante no son consecutivas en el tiempo");
        if (bOutBound){
          List erroresServ= servicioObtenido.getErrores();
          for (int i=0; i<erroresServ.size(); i++){
            aRetornoError.add(erroresServ.get(i));

          }

        }else{
          aRetornoError.add("ERROR GENERAL VALIDACION");
        }
        hHashRetorno.put("RESULTADO",new Integer(1));
        hHashRetorno.put("ERROR",aRetornoError);
        return hHashRetorno;

      }

    }
    // Only received services can be billable. A new insert always is. An update is billable only
    // when it promoted a record without a supplied identifier (cargadoNoIniciado).
    hHashRetorno.put("FACTURABLE","N");
    if (faseServicio.equalsIgnoreCase("1")){

      if (tipoActualizacion.equals("ALTA")){
          hHashRetorno.put("FACTURABLE","S");
      }else{
        hHashRetorno.put("FACTURABLE","N");
        if (cargadoNoIniciado){
          hHashRetorno.put("FACTURABLE","S");
        }
      }
    }
    try{
      if (myLog.isDebugEnabled()){
        myLog.debug("Actualizamos en base de datos el servicio obtenido");
      }
      if (myLog.isDebugEnabled()){
        myLog.debug("servicioObtenido"+servicioObtenido);
      }
      // Outbound calls judge failure by infoError after comprobacionesErrores has sorted the
      // returned errors. Inbound calls judge it directly by the returned error list.
      if (bOutBound){
        if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")) {
          servicioObtenido= fachada.modificarServiciosRecibidos(servicioObtenido,tipoAccionAud,oSesionUsuario);
          if (myLog.isDebugEnabled()){
            myLog.debug("servicioObtenido de modificarServiciosRecibidos"+servicioObtenido);
          }
        }else {
          servicioObtenido = fachada.insertarServiciosRecibidos(servicioObtenido,oSesionUsuario);
          if (myLog.isDebugEnabled()){
            myLog.debug("servicioObtenido de insertarServiciosRecibidos"+servicioObtenido);
          }
        }

      // This dereferences oInfoProceso, so this outbound path needs it non-null.
      InfoError oInfoAdvice = oInfoProceso.getMapaMsgAdvertencias();
      InfoError oInfoInfor = oInfoProceso.getMapaMsgInformativos();

      UtilesServidorDem utilSerDem = new UtilesServidorDem();

      utilSerDem.comprobacionesErrores(servicioObtenido.getErrores(),
                                         infoError,
                                         oInfoAdvice,
                                         oInfoInfor,
                                         oContexto,
                                         oInfoProceso.getModulo(),
                                         oInfoProceso.getProceso(),
                                         oInfoProceso.getClave(),
                                         "");

        if (!infoError.isEmpty()){
          if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")) {
            myLog.warn("Error en modificarServiciosRecibidos RN12 (E2)");
          }else{
            myLog.warn("Error en insertarServiciosRecibidos RN12 (E2)");
          }

          List errores=servicioObtenido.getErrores();
          if (errores!=null&&(!errores.isEmpty())){
            aRetornoError.addAll(errores);
          }
          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;
        }
      }else{
        // The REGISTRAR_SERVEI_ISERSCOK origin uses the outbound persistence calls even though the
        // call is inbound. Other inbound origins use the InBound variants.
        if (origenProceso != null && origenProceso.equals("REGISTRAR_SERVEI_ISERSCOK")) {
          if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")) {
            servicioObtenido= fachada.modificarServiciosRecibidos(servicioObtenido,tipoAccionAud,oSesionUsuario);
            if (myLog.isDebugEnabled()){
              myLog.debug("servicioObtenido de modificarServiciosRecibidos"+servicioObtenido);
            }
          }else {
            servicioObtenido = fachada.insertarServiciosRecibidos(servicioObtenido,oSesionUsuario);
            if (myLog.isDebugEnabled()){
              myLog.debug("servicioObtenido de insertarServiciosRecibidos"+servicioObtenido);
            }
          }
        }else {
          if (tipoActualizacion.equalsIgnoreCase("MODIFICACION")) {
            servicioObtenido= fachada.modificarServiciosRecibidosInBound(servicioObtenido,tipoAccionAud,oSesionUsuario);
            if (myLog.isDebugEnabled()){
              myLog.debug("servicioObtenido de modificarServiciosRecibidos"+servicioObtenido);
            }
          }else {
            servicioObtenido = fachada.insertarServiciosRecibidosInBound(servicioObtenido,oSesionUsuario);
            if (myLog.isDebugEnabled()){
              myLog.debug("servicioObtenido de insertarServiciosRecibidos"+servicioObtenido);
            }
          }
        }
        List errores=servicioObtenido.getErrores();
        if (errores!=null&&(!errores.isEmpty())){

          aRetornoError.addAll(errores);

          hHashRetorno.put("ERROR",aRetornoError);
          hHashRetorno.put("RESULTADO",new Integer(1));
          return hHashRetorno;

        }
      }
    }catch(Exception e){
      // A persistence exception returns ERDEM0002 outbound, the same code as a failed initial
      // query.
      myLog.debug("Excepción(2).\n tipoActualizacion:"+tipoActualizacion+
                  "\n servicioObtenido:"+servicioObtenido
                  ,e);
      if (bOutBound){
        aRetornoError.add("ERDEM0002");
      }else{
        aRetornoError.add("ERROR GENERAL VALIDACION");
      }
      hHashRetorno.put("ERROR",aRetornoError);
      hHashRetorno.put("RESULTADO",new Integer(1));

      return hHashRetorno;
    }

    hHashRetorno.put("RESULTADO",new Integer(0));


    // The identifier is read from the record returned by the facade, so a new insert reports the
    // identifier assigned there.
    hHashRetorno.put("IDENTIFICADOR_SERVICIO",servicioObtenido.get("CAM_DEM_IDE_SER"));


    // Actualizamos los errores/advertencias/info a vuelta a cliente en la hashtable infoSerRec
    infoSerRec.putAll(servicioObtenido);

    // Only the success path reaches this call. Every earlier return leaves the facade without it.
    if (fachada != null){
      fachada.remove();
    }

      if (myLog.isDebugEnabled()){
        myLog.debug("RESULTADO"+hHashRetorno.get("RESULTADO"));
      }
      if (myLog.isDebugEnabled()){
        myLog.debug("IDENTIFICADOR_SERVICIO"+hHashRetorno.get("IDENTIFICADOR_SERVICIO"));
      }
      if (myLog.isDebugEnabled()){
        myLog.debug("Fin: realizarRegistroServicio(oInfoProceso,infoError,oSesionUsuario,oContexto,infoDem,infoSerRec,CAOrigen,peticionSEPEe,origenProceso)");
      }


    return hHashRetorno;
  }
}

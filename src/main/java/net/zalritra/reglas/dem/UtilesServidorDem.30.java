package net.zalritra.reglas.dem;

import java.math.BigDecimal;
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
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.util.DeepClone;

import org.apache.log4j.Logger;

/**
 * Server-side rules applied to a demand when a prestacion is registered for it.
 */
public class UtilesServidorDem
{
    static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

    /**
     * Alta de una prestacion para una demanda.
     * Pasa a infoDemNew los datos de la prestacion y del ERE, ajusta los colectivos
     * y la situacion administrativa y envia los mensajes de agenda que procedan.
     * <P>
     * @param oInfo InterfaceInfoProceso si bOutBound, InfoComunicaciones en otro caso
     * @param bOutBound Indica el tipo de oInfo
     * @param oSesionUsuario Informacion de la sesion del usuario
     * @param oSessionContext Contexto de la sesion
     * @param oInfoDem  Informacion sobre la demanda que se desea modificar
     * @param infoDemNew  Informacion sobre la demanda a la que hay que dar de alta la prestacion
     * @param oInfoPfs Informacion de la persona
     * @return mapa con la clave RESULTADO: "Alta Prestacion" o "Error"
     */
    private HashMap altaPrestacion(Object oInfo,
            boolean                                bOutBound,
            InterfaceSesionUsuario oSesionUsuario,
                                             Object oSessionContext,
                                             InfoDem oInfoDem,
                                             InfoDem infoDemNew,
                                             InfoPfs oInfoPfs,
                                                 Map mDatosPrestacion,
                                                 Map mDatosERE,
                                              String sActEconomica,
                                              String sUAG,
                                              String sEntiGest,
                                            Integer iTipoActERE) throws Exception
    {

      // Only the key RESULTADO is ever put. It holds "Alta Prestacion" on success or "Error" on
      // any handled failure.
      HashMap hHashRetorno = new HashMap(); // Lista de resultados o errores

      InterfaceInfoProceso oInfoProceso = null;

      InfoComunicaciones oInfoCom = null;

      //Cast del objeto
      if (bOutBound) oInfoProceso = (InterfaceInfoProceso) oInfo;
      else           oInfoCom = (InfoComunicaciones) oInfo;

      if (myLog.isDebugEnabled()) myLog.debug( "oInfoProceso"+oInfoProceso );
      if (myLog.isDebugEnabled()) myLog.debug( "oInfoCom"+oInfoCom );

      try
      {
        String causaAlta       = (String)mDatosPrestacion.get("CAM_DEM_CAU_ALT_PRS");
        String causaBaja       = (String)mDatosPrestacion.get("CAM_DEM_CAU_BAJ_PRS");
        String fechaIniPres    = (String)mDatosPrestacion.get("CAM_DEM_FEC_INI_PRS");
        String fechaFinPres    = (String)mDatosPrestacion.get("CAM_DEM_FEC_FIN_PRS");
        String baseReg         = (String)mDatosPrestacion.get("CAM_DEM_BAS_REG");

        String tipoERE         = (String)mDatosERE.get("CAM_DEM_TIP_ERE");
        String fechaIniERE     = (String)mDatosERE.get("CAM_DEM_FEC_INI_ERE");
        String fechaFinERE     = (String)mDatosERE.get("CAM_DEM_FEC_FIN_ERE");

        String causaBajaDem    = (String)oInfoDem.get("CAM_DEM_CAU_BAJ_PRS");
        causaBajaDem           = causaBajaDem==null?"":causaBajaDem;
        String sitDem          = (String)oInfoDem.get("CAM_DEM_COD_SIT_ACT");
        String causaSitDem     = (String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT");

        //Obtenemos de los indicadores si esta prejubilado, si solicita REASS y si es perceptor a tiempo parcial.
        String indPrestaciones = (String)mDatosPrestacion.get("CAM_DEM_IND_PRE");
        Boolean prejubilado = null;
        Boolean soliREASS = null;
        Boolean soliPTP = null;
        // The indicator is positional. Character 0 is prejubilado, 1 is part-time perceptor and 2
        // is REASS, and "0" or "1" map to false or true. With fewer than three characters only
        // prejubilado is read, so soliPTP and soliREASS stay null. Any other character also leaves
        // the flag null, and the warning is added only when bOutBound.
        if(indPrestaciones != null && indPrestaciones.length() != 0){
          String prej = indPrestaciones.substring(0,1);
          if(prej.equals("0"))
            prejubilado = new Boolean(false);
          else if(prej.equals("1"))
            prejubilado = new Boolean(true);
          else
            if(bOutBound) oInfoProceso.getMapaMsgAdvertencias().addError("ARDEM0029");
          if(indPrestaciones.length() >= 3){
            String sREASS = indPrestaciones.substring(2,3);
            if(sREASS.equals("0"))
              soliREASS = new Boolean(false);
            else if(sREASS.equals("1"))
              soliREASS = new Boolean(true);
            else
              if(bOutBound) oInfoProceso.getMapaMsgAdvertencias().addError("ARDEM0030");
            String sPTP = indPrestaciones.substring(1,2);
            if(sPTP.equals("0"))
              soliPTP = new Boolean(false);
            else if(sPTP.equals("1"))
              soliPTP = new Boolean(true);
            else
            if(bOutBound) oInfoProceso.getMapaMsgAdvertencias().addError("ARDEM0030");
            if (myLog.isDebugEnabled()) myLog.debug("UtilesServidorDem:altaPrestacion Es colectivo trabajador perceptor a tiempo parcial? "+soliPTP );
          }
        }else{
          if(bOutBound) oInfoProceso.getMapaMsgAdvertencias().addError("ARDEM0029");
        }

        // Unboxing a null iTipoActERE throws here, and the generic catch turns that into "Error".
        // The same applies to a null sitDem or causaSitDem where they are compared, and to a
        // non-numeric CAM_PFS_COD when building the BigDecimal.
        int              tipoActERE        = iTipoActERE;

        // Auxiliar
        UtilesServidorDemAgenda oUtilesServidorDemAgenda= new UtilesServidorDemAgenda();

        // Obtenemos lo que necesitamos para el identificador de la demanda.
        String tipoDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
        String numDoc  = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
        String letraDoc= (String)oInfoPfs.get("CAM_PFS_LET_DOC");
        // Built by plain concatenation, so a missing part appears as the text "null". For example,
        // tipo "X", number "123" and letra "Z" give "X-123-Z".
        String idDem = tipoDoc+"-"+numDoc+"-"+letraDoc;

        // Prestacion and ERE values are copied as received, including nulls, so they overwrite
        // whatever infoDemNew held.
        infoDemNew.put("CAM_DEM_CAU_ALT_PRS", causaAlta);
        infoDemNew.put("CAM_DEM_CAU_BAJ_PRS", causaBaja);
        infoDemNew.put("CAM_DEM_FEC_INI_PRS", fechaIniPres);
        infoDemNew.put("CAM_DEM_FEC_FIN_PRS", fechaFinPres);
        infoDemNew.put("CAM_DEM_BAS_REG",     baseReg);
        infoDemNew.put("CAM_DEM_TIP_ERE",     tipoERE);
        infoDemNew.put("CAM_DEM_FEC_INI_ERE",fechaIniERE);
        infoDemNew.put("CAM_DEM_FEC_FIN_ERE",fechaFinERE);
        // The historic indicator is set to "S" on every alta.
        infoDemNew.put("CAM_IND_HIS_ERO",     "S");

        // Si incluye discapacidad, se marca el indicador de discapacidad
        List discapacidad = infoDemNew.getDiscapacidad();
        // The disability flag is only ever set to "S" here, never cleared. The disability dates
        // below are emptied in every case.
        if (discapacidad != null && !discapacidad.isEmpty()) 
          infoDemNew.put("CAM_DEM_INT_DIS",     "S");

        // Se vacian las fechas de discapacidad
        infoDemNew.put("CAM_DEM_FEC_INI_DIS", null);
        infoDemNew.put("CAM_DEM_FEC_FIN_DIS", null);

        // Sin colectivo 08 y con ambito de busqueda 01, el ambito restringido toma el ente superior de residencia
        if(!UtilesInfo.contieneValor(infoDemNew,"08","CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP")){
          String ambitoBusq = (String) infoDemNew.get("CAM_DEM_AMB_BUS_EMP");
          if (ambitoBusq != null && ambitoBusq.equalsIgnoreCase("01")){
            ArrayList aAmbRes = (ArrayList) infoDemNew.getAmbitoRestringido();
            // This relies on the restricted search area list holding at least one entry. Only the
            // first entry receives the upper residence entity.
            Map hAmbRes = (Map) aAmbRes.get(0);
            hAmbRes.put("CAM_DEM_ENT_SUP_ABR",oInfoPfs.get("CAM_PFS_ENT_SUP_RES"));
            aAmbRes.set(0,hAmbRes);
            infoDemNew.setAmbitoRestringido(aAmbRes);
          }
        }


        // The net effect is that the field always ends as "4". The put is skipped only when the
        // value already equals "4", ignoring case. The next two checks do the same with "4" and
        // "3".
        if( (infoDemNew.get("CAM_DEM_TRA_DOM")==null) || infoDemNew.get("CAM_DEM_TRA_DOM").equals(" ")  || !infoDemNew.get("CAM_DEM_TRA_DOM").toString().equalsIgnoreCase("4") )
          infoDemNew.put("CAM_DEM_TRA_DOM", "4");
        if( (infoDemNew.get("CAM_DEM_IND_TTB")==null) || infoDemNew.get("CAM_DEM_IND_TTB").equals(" ")  || !infoDemNew.get("CAM_DEM_IND_TTB").toString().equalsIgnoreCase("4") )
          infoDemNew.put("CAM_DEM_IND_TTB", "4");

        if( (infoDemNew.get("CAM_DEM_IND_AUT")==null) || infoDemNew.get("CAM_DEM_IND_AUT").equals(" ")  || !infoDemNew.get("CAM_DEM_IND_AUT").toString().equalsIgnoreCase("3") )
          infoDemNew.put("CAM_DEM_IND_AUT", "3");

        // Si no es perceptor a tiempo parcial, la jornada solicitada pasa a 0
        if(soliPTP == null || !soliPTP) {

          // The part-time period and hours are cleared only together with a change of the
          // requested jornada. If it is already "0", those two fields are left as they are.
          if( (infoDemNew.get("CAM_DEM_JOR_SOL")==null) || infoDemNew.get("CAM_DEM_JOR_SOL").equals(" ")  || !infoDemNew.get("CAM_DEM_JOR_SOL").toString().equalsIgnoreCase("0") ){
            infoDemNew.put("CAM_DEM_JOR_SOL", "0");
            infoDemNew.put("CAM_DEM_PER_TIE_TP", null);
            infoDemNew.put("CAM_DEM_NUM_HOR_TP", null);
          }

          if( (infoDemNew.get("CAM_DEM_JOR_FUE_CA")!=null) && !infoDemNew.get("CAM_DEM_JOR_FUE_CA").toString().equalsIgnoreCase("0")  ){
            infoDemNew.put("CAM_DEM_JOR_FUE_CA", "0");
          }
        }

        if( (infoDemNew.get("CAM_DEM_IND_ETT")==null) || infoDemNew.get("CAM_DEM_IND_ETT").equals(" ")  || !infoDemNew.get("CAM_DEM_IND_ETT").toString().equalsIgnoreCase("S") )
          infoDemNew.put("CAM_DEM_IND_ETT", "S");

        // Unlike the checks above, this one replaces only null, a single blank or "N" with "S".
        // Any other existing value is kept.
        if( (infoDemNew.get("CAM_DEM_DIS_ESF_FIS")==null) || infoDemNew.get("CAM_DEM_DIS_ESF_FIS").equals(" ")  || infoDemNew.get("CAM_DEM_DIS_ESF_FIS").toString().equalsIgnoreCase("N") )
          infoDemNew.put("CAM_DEM_DIS_ESF_FIS", "S");
        if( (infoDemNew.get("CAM_DEM_DIS_ATE_PUB")==null) || infoDemNew.get("CAM_DEM_DIS_ATE_PUB").equals(" ")  || infoDemNew.get("CAM_DEM_DIS_ATE_PUB").toString().equalsIgnoreCase("N") )
          infoDemNew.put("CAM_DEM_DIS_ATE_PUB", "S");

        // Traza de la actividad economica
        myLog.debug("\n\n\n\n\nAntes: \n-"+infoDemNew.get("CAM_DEM_ACT_ECO_TRA")
            +"-\n-"+oInfoDem.get("CAM_DEM_ACT_ECO_ULT_CON")+"-");


        // Si consta el colectivo 10, se marca como borrado
        if(UtilesInfo.contieneValor(infoDemNew,"10","CAM_DEM_COD_COL_ESP","AGR_DEM_COL_ESP")
            )
          UtilesInfo.cambiarEstadoFilaHija(
              UtilesInfo.buscaRegistro( infoDemNew.getColectivosEspeciales(), "CAM_DEM_COD_COL_ESP", "10")
            ,"2");

        // Si consta el colectivo 17, se marca como borrado
        if(UtilesInfo.contieneValor(infoDemNew,"17","CAM_DEM_COD_COL_ESP","AGR_DEM_COL_ESP")) {
          UtilesInfo.cambiarEstadoFilaHija(
            UtilesInfo.buscaRegistro( infoDemNew.getColectivosEspeciales(), "CAM_DEM_COD_COL_ESP", "17")
          ,"2");
        }

        // Si el tipo de actividad es laboral y la situacion laboral es 02
        // -> pasa a 01 con fecha de inicio de situacion laboral la del sistema
        if (tipoActERE == 2
            && (infoDemNew.get("CAM_DEM_COD_SIT_LAB_ACT")!=null
              &&infoDemNew.get("CAM_DEM_COD_SIT_LAB_ACT").toString().equalsIgnoreCase("02"))
           )
        {
          infoDemNew.put("CAM_DEM_COD_SIT_LAB_ACT", "01");
          infoDemNew.put("CAM_DEM_FEC_INI_SIT_LAB", new Fecha().fechaAString());
        }

        // Si no es laboral y la demanda esta en situacion B, se recupera la demanda
        // cuando la fecha de inicio de la causa coincide con la de inicio de la prestacion.
        if (  tipoActERE != 2
            && sitDem.equalsIgnoreCase("B")
            )
        {
          Fecha fFecCausa = new Fecha((String)oInfoDem.get("CAM_DEM_FEC_INI_CAU_SAD"));
          Fecha fFecIniPres = new Fecha(fechaIniPres);
          // Recovery happens only when the cause start date equals the prestacion start date.
          // Otherwise a B demand stays in B.
          if (fFecCausa.comparaFechas(fFecIniPres, false)==0)
          {
            InfoPfs infoPfsNew=(InfoPfs)DeepClone.clone(oInfoPfs);
            // The new situation, cause and capture data are set before recuperarDemanda so that
            // the call sees them in infoDemNew.
            infoDemNew.put("CAM_DEM_COD_SIT_ACT", "A");
            infoDemNew.put("CAM_DEM_CAU_SIT_ACT", "703");
            infoDemNew.put("CAM_DEM_FEC_FIN_SUS", null);

            infoDemNew.put("CAM_DEM_UAG_CAP_SIT", sUAG);
            infoDemNew.put("CAM_DEM_ID_ENT_GES_CAP_SIT", sEntiGest);

            HashMap hResRecup = recuperarDemanda( oInfo,  bOutBound, oSesionUsuario, oSessionContext, oInfoDem,
                infoDemNew, oInfoPfs, infoPfsNew, false);
            int sResRecup = ((Integer)hResRecup.get( "RESULTADO")).intValue();
            // Only RESULTADO 1 from recuperarDemanda counts as failure. For
            // cambiarSituacionAdministrativa, any non-zero value does. RESULTADO must be an
            // Integer, or the cast fails and the method returns "Error".
            if (sResRecup == 1) {
              myLog.warn("Error 13");
              hHashRetorno.put("RESULTADO", "Error");
              return hHashRetorno;
            }

          }
        }

        // Demanda en estado I con permiso de modificacion: mensaje de agenda y anulacion de citas

        String modifPerc = oSesionUsuario.getValor("DMD_MOD_DMD_PER_UAG_INS_ADS");
        String sEstado = (String)infoDemNew.get("CAM_DEM_EST_DEM");
        // Message 216 goes only to the entity in CAM_DEM_ID_ENT_GES_IA. Messages 213, 214, 226 and
        // 215 also go to CAM_DEM_ID_ENT_GES_GES when it is present and differs, ignoring case.
        if(sEstado != null && (infoDemNew.get("CAM_DEM_EST_DEM").toString().equalsIgnoreCase("I")) && (modifPerc.equalsIgnoreCase("S"))){
          EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
          String idEG = (String) oInfoDem.get("CAM_DEM_ID_ENT_GES_IA");
          ArrayList aEG = new ArrayList();
          aEG.add(idEG);
          HashMap hDatosMensaje = new HashMap();
          hDatosMensaje.put("CAM_DEM_IDE_DEM",idDem);
          String idDemPK = (String)oInfoPfs.get("CAM_PFS_COD");
          BigDecimal idPK = new BigDecimal(idDemPK);

          BigDecimal idMensaje = new BigDecimal("216");
          oUtilesServidorDemAgenda.enviarMensajeAgenda(
              oInfo, bOutBound, aEG,
              idMensaje, idPK, hDatosMensaje, oSesionUsuario);

          //Obtener las citas desde hoy hasta dentro de un anio.
          Fecha fFechaIni = new Fecha();
          Fecha fFechaFin = new Fecha();
          // The appointment window runs from today to the same date one year later.
          fFechaFin.sumaAgnos(1);
          List lInfoDir = fachada.consultarDireccionamientos((String) oInfoDem.get("CAM_PFS_TIP_DOC"), (String) oInfoDem.get("CAM_PFS_NUM_DOC"), (String) oInfoDem.get("CAM_PFS_LET_DOC"), fFechaIni.fechaAString(), fFechaFin.fechaAString(), oSesionUsuario);
          if((lInfoDir != null && !lInfoDir.isEmpty())){
            Fecha fechaSis = new Fecha();
            Entidades entidad = new Entidades();
            //Se anulan las citas en estado 1 segun su fecha respecto a la del sistema.
            for(int i=0; i<lInfoDir.size();i++){
              InfoDir infoDir = (InfoDir)lInfoDir.get(i);
              String estadoCita = (String)infoDir.get("CAM_DIR_EST_CIT");
              String fechaCita = (String)infoDir.get("CAM_DIR_FEC_CIT");
              Fecha fecCita = new Fecha(fechaCita);
              // Only appointments in state "1" with a date and a negative comparison against the
              // system date are cancelled. Others are left untouched.
              if(estadoCita != null && fechaCita != null && estadoCita.equalsIgnoreCase("1") && fechaSis.comparaFechas(fecCita, true) < 0){
                // The managing entity code is resolved from its id and the state set to "3" before
                // anularCita receives the row.
                infoDir.put("CAM_DIR_ETG_CIT", entidad.obtenerCodigoEntidadGestora((String)infoDir.get("CAM_DIR_ID_ETG_CIT")));
                infoDir.put("CAM_DIR_EST_CIT","3");
                HashMap hRetornoCita = anularCita(oInfo, bOutBound, oSesionUsuario, oSessionContext,infoDir);
                List errores = (List) hRetornoCita.get("ERROR");
                // The first appointment that fails to cancel ends the method with "Error".
                // Appointments cancelled earlier in the loop stay cancelled.
                if(errores == null || errores.isEmpty()) {
                  //Ha ido bien.
                }else {
                  myLog.warn("Error 14");
                  hHashRetorno.put("RESULTADO", "Error");
                  return hHashRetorno;
                }
              }

            }
          }
          if(fachada != null)
            fachada.remove();
        }
        // Mensaje de agenda 213 si no consta el valor S en CAM_DEM_OCU_MOD_FUE_CA
        if(!UtilesInfo.contieneValor(infoDemNew,"S","CAM_DEM_OCU_MOD_FUE_CA","AGR_DEM_OCU_SOL_CAM")){
          String idEG = (String) oInfoDem.get("CAM_DEM_ID_ENT_GES_IA");
          String idEGGes = (String) oInfoDem.get("CAM_DEM_ID_ENT_GES_GES");
          ArrayList aEG = new ArrayList();
          aEG.add(idEG);
          if((idEGGes != null) && !idEGGes.equalsIgnoreCase(idEG) )
            aEG.add(idEGGes);
          HashMap hDatosMensaje = new HashMap();
          hDatosMensaje.put("CAM_DEM_IDE_DEM",idDem);
          String idDemPK = (String)oInfoPfs.get("CAM_PFS_COD");
          BigDecimal idPK = new BigDecimal(idDemPK);
          BigDecimal idMensaje = new BigDecimal("213");
          oUtilesServidorDemAgenda.enviarMensajeAgenda(
              oInfo, bOutBound, aEG,
               idMensaje, idPK, hDatosMensaje,oSesionUsuario);
        }

        // Si consta el colectivo 07, se marca como borrado
        if(UtilesInfo.contieneValor(infoDemNew,"07","CAM_DEM_COD_COL_ESP","AGR_DEM_COL_ESP")) {
          UtilesInfo.cambiarEstadoFilaHija(
            UtilesInfo.buscaRegistro( infoDemNew.getColectivosEspeciales(), "CAM_DEM_COD_COL_ESP", "07")
          ,"2");
        }

        // Prejubilado: se incorpora el colectivo 03 salvo que ya conste el 11 o el 03
        if(prejubilado != null && prejubilado) {

          ArrayList agrColectivos = new ArrayList();
          agrColectivos = (ArrayList)(infoDemNew.getColectivosEspeciales());

          HashMap hColEsp = new HashMap();
          // A non-deleted 11 takes precedence. If one exists, it is the 11 row, not a 03, that is
          // set to state "0". A new 03 gets state "3" and today's date.
          Map registro = UtilesInfo.buscaRegistro( UtilesInfo.obtenerItemsNoBorrados(agrColectivos), "CAM_DEM_COD_COL_ESP", "11");
          if(registro == null)
            registro = UtilesInfo.buscaRegistro( UtilesInfo.obtenerItemsNoBorrados(agrColectivos), "CAM_DEM_COD_COL_ESP", "03");
          if (registro == null){
            hColEsp.put("CAM_DEM_COD_COL_ESP","03");
            hColEsp.put("CAM_DEM_FEC_COL_ESP", new Fecha().fechaAString());
            hColEsp.put("CAM_ESTADO","3");
            agrColectivos.add(hColEsp);
            infoDemNew.setColectivosEspeciales(agrColectivos);
          }
          else{
            registro.put("CAM_ESTADO","0");
          }


        }
        // No prejubilado: se borran los colectivos 03 y 11
        else if(prejubilado != null && !prejubilado) {

          ArrayList agrColectivos = new ArrayList();
          agrColectivos = (ArrayList)(infoDemNew.getColectivosEspeciales());
          Map registro = null;
          registro = UtilesInfo.buscaRegistro( UtilesInfo.obtenerItemsNoBorrados(agrColectivos), "CAM_DEM_COD_COL_ESP", "03");
          if(registro != null){
            // borrado
            UtilesInfo.cambiarEstadoFilaHija(registro, "2");
          }
          registro = UtilesInfo.buscaRegistro( UtilesInfo.obtenerItemsNoBorrados(agrColectivos), "CAM_DEM_COD_COL_ESP", "11");
          if(registro != null){
            // borrado
            UtilesInfo.cambiarEstadoFilaHija(registro, "2");
          }

        }

        // Solicitud REASS: se incorpora el colectivo 06 si la comunidad de origen es 01
        if(soliREASS != null && soliREASS) {

          String comunidad = oSesionUsuario.getCodigoComunidadOrigen();

          // REASS adds colectivo 06 only when the session's origin community is "01". Otherwise
          // the flag has no effect.
          if(comunidad != null && comunidad.equalsIgnoreCase("01")) {
            // fecha de asignacion del colectivo la pongo a la fecha de inicio de la prestacion
            ArrayList agrColectivos = new ArrayList();
            agrColectivos = (ArrayList)(infoDemNew.getColectivosEspeciales());

            HashMap hColEsp = new HashMap();
            Map registro = UtilesInfo.buscaRegistro( UtilesInfo.obtenerItemsNoBorrados(agrColectivos), "CAM_DEM_COD_COL_ESP", "06");
            if (registro == null){
              hColEsp.put("CAM_DEM_COD_COL_ESP","06");
              // Colectivo 06 is dated from the prestacion start, while 03 and 16 are dated today.
              hColEsp.put("CAM_DEM_FEC_COL_ESP", fechaIniPres);
              hColEsp.put("CAM_ESTADO","3");
              agrColectivos.add(hColEsp);
              infoDemNew.setColectivosEspeciales(agrColectivos);
            }
            else{
              registro.put("CAM_ESTADO","0");
            }
          }

        }

        // Perceptor a tiempo parcial: se incorpora el colectivo 16
        if(soliPTP != null && soliPTP) {

          ArrayList agrColectivos = new ArrayList();
          agrColectivos = (ArrayList)(infoDemNew.getColectivosEspeciales());

          HashMap hColEsp = new HashMap();


          Map registro = UtilesInfo.buscaRegistro( UtilesInfo.obtenerItemsNoBorrados(agrColectivos), "CAM_DEM_COD_COL_ESP", "16");
          if(registro == null)
            registro = UtilesInfo.buscaRegistro( UtilesInfo.obtenerItemsNoBorrados(agrColectivos), "CAM_DEM_COD_COL_ESP", "16");
          if (registro == null){
            hColEsp.put("CAM_DEM_COD_COL_ESP","16");
            hColEsp.put("CAM_DEM_FEC_COL_ESP", new Fecha().fechaAString());
            hColEsp.put("CAM_ESTADO","3");
            agrColectivos.add(hColEsp);
            infoDemNew.setColectivosEspeciales(agrColectivos);
          }
          else{
            registro.put("CAM_ESTADO","0");
          }


        }
        // No perceptor a tiempo parcial: se borra el colectivo 16
        else if(soliPTP != null && !soliPTP) {

          ArrayList agrColectivos = new ArrayList();
          agrColectivos = (ArrayList)(infoDemNew.getColectivosEspeciales());
          Map registro = null;
          registro = UtilesInfo.buscaRegistro( UtilesInfo.obtenerItemsNoBorrados(agrColectivos), "CAM_DEM_COD_COL_ESP", "16");
          if(registro != null){
            // borrado
            UtilesInfo.cambiarEstadoFilaHija(registro, "2");
          }
          registro = UtilesInfo.buscaRegistro( UtilesInfo.obtenerItemsNoBorrados(agrColectivos), "CAM_DEM_COD_COL_ESP", "16");
          if(registro != null){
            // borrado
            UtilesInfo.cambiarEstadoFilaHija(registro, "2");
          }

        }

        // Colectivo 10 borrado: mensaje de agenda y cambio de situacion a alta
        ArrayList aColEspBorrados =(ArrayList)  UtilesInfo.obtenerBorrados( infoDemNew.getColectivosEspeciales());
        if( (aColEspBorrados !=null)&&(!aColEspBorrados.isEmpty())){
          if( UtilesInfo.contieneValor(aColEspBorrados,"10","CAM_DEM_COD_COL_ESP",true)) {
            String idEG = (String) oInfoDem.get("CAM_DEM_ID_ENT_GES_IA");
            String idEGGes = (String) oInfoDem.get("CAM_DEM_ID_ENT_GES_GES");
            ArrayList aEG = new ArrayList();
            aEG.add(idEG);
            if((idEGGes != null) && !idEGGes.equalsIgnoreCase(idEG) )
              aEG.add(idEGGes);
            HashMap hDatosMensaje = new HashMap();
            hDatosMensaje.put("CAM_DEM_IDE_DEM",idDem);
            String idDemPK = (String)oInfoPfs.get("CAM_PFS_COD");
            BigDecimal idPK = new BigDecimal(idDemPK);
            BigDecimal idMensaje = new BigDecimal("214");
            oUtilesServidorDemAgenda.enviarMensajeAgenda(                oInfo,                bOutBound,
                                                                     aEG,
                                                            idMensaje,
                                                                 idPK,
                                                        hDatosMensaje,
                                                          oSesionUsuario);
            // cambiar situacion a alta

            infoDemNew.put("CAM_DEM_COD_SIT_ACT", "A");
            infoDemNew.put("CAM_DEM_CAU_SIT_ACT", "708");
            infoDemNew.put("CAM_DEM_FEC_INI_SAD", new Fecha().fechaAString());
            infoDemNew.put("CAM_DEM_FEC_INI_CAU_SAD", new Fecha().fechaAString());
            infoDemNew.put("CAM_DEM_FEC_REA_CAU_SAD", new Fecha().fechaAString());
            infoDemNew.put("CAM_DEM_FEC_FIN_SUS", null);

            infoDemNew.put("CAM_DEM_UAG_CAP_SIT", sUAG);
            infoDemNew.put("CAM_DEM_ID_ENT_GES_CAP_SIT", sEntiGest);
            Map hResultado =
                cambiarSituacionAdministrativa(
                                                    oInfo,
                                                    bOutBound,
                                                    oSesionUsuario,
                                                    oSessionContext,
                                                    oInfoDem,
                                                    infoDemNew
                          );

            int resultado = ((Integer)hResultado.get( "RESULTADO")).intValue();

            if (resultado != 0) {
              myLog.warn("Error 15");
              hHashRetorno.put("RESULTADO", "Error");
              return hHashRetorno;
            }
          }
        }

        // Colectivo 17 borrado: mensaje de agenda y cambio de situacion a alta
        if( (aColEspBorrados !=null)&&(!aColEspBorrados.isEmpty())){
          // If both 10 and 17 were deleted, both blocks run. Messages 214 and 226 are both sent,
          // and cambiarSituacionAdministrativa is called twice with the same A/708 values.
          if( UtilesInfo.contieneValor(aColEspBorrados,"17","CAM_DEM_COD_COL_ESP",true))
          {
            String idEG = (String) oInfoDem.get("CAM_DEM_ID_ENT_GES_IA");
            String idEGGes = (String) oInfoDem.get("CAM_DEM_ID_ENT_GES_GES");
            ArrayList aEG = new ArrayList();
            aEG.add(idEG);
            if((idEGGes != null) && !idEGGes.equalsIgnoreCase(idEG) )
              aEG.add(idEGGes);
            HashMap hDatosMensaje = new HashMap();
            hDatosMensaje.put("CAM_DEM_IDE_DEM",idDem);
            String idDemPK = (String)oInfoPfs.get("CAM_PFS_COD");
            BigDecimal idPK = new BigDecimal(idDemPK);
            BigDecimal idMensaje = new BigDecimal("226");
            oUtilesServidorDemAgenda.enviarMensajeAgenda(                oInfo,                bOutBound,
                                                                     aEG,
                                                            idMensaje,
                                                                 idPK,
                                                        hDatosMensaje,
                                                                              oSesionUsuario);
            // cambiar situacion a alta

            infoDemNew.put("CAM_DEM_COD_SIT_ACT", "A");
            infoDemNew.put("CAM_DEM_CAU_SIT_ACT", "708");
            infoDemNew.put("CAM_DEM_FEC_INI_SAD", new Fecha().fechaAString());
            infoDemNew.put("CAM_DEM_FEC_INI_CAU_SAD", new Fecha().fechaAString());
            infoDemNew.put("CAM_DEM_FEC_REA_CAU_SAD", new Fecha().fechaAString());
            infoDemNew.put("CAM_DEM_FEC_FIN_SUS", null);

            infoDemNew.put("CAM_DEM_UAG_CAP_SIT", sUAG);
            infoDemNew.put("CAM_DEM_ID_ENT_GES_CAP_SIT", sEntiGest);

            Map hResultado =
                cambiarSituacionAdministrativa(
                                                    oInfo,
                                                    bOutBound,
                                                    oSesionUsuario,
                                                    oSessionContext,
                                                    oInfoDem,
                                                    infoDemNew
                          );

            int resultado = ((Integer)hResultado.get( "RESULTADO")).intValue();

            if (resultado != 0) {
              myLog.warn("Error 15b");
              hHashRetorno.put("RESULTADO", "Error");
              return hHashRetorno;
            }
          }
        }

        // Colectivo 08: mensaje de agenda
        if( UtilesInfo.contieneValor(infoDemNew,"08","CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP")){
          String idEG = (String) oInfoDem.get("CAM_DEM_ID_ENT_GES_IA");
          String idEGGes = (String) oInfoDem.get("CAM_DEM_ID_ENT_GES_GES");
          ArrayList aEG = new ArrayList();
          aEG.add(idEG);
          if((idEGGes != null) && !idEGGes.equalsIgnoreCase(idEG) )
            aEG.add(idEGGes);
          HashMap hDatosMensaje = new HashMap();
          hDatosMensaje.put("CAM_DEM_IDE_DEM",idDem);
          String idDemPK = (String)oInfoPfs.get("CAM_PFS_COD");
          BigDecimal idPK = new BigDecimal(idDemPK);
          BigDecimal idMensaje = new BigDecimal("215");
          oUtilesServidorDemAgenda.enviarMensajeAgenda(
                                 oInfo,            bOutBound,
                                 aEG,
                                 idMensaje,
                                 idPK,
                                 hDatosMensaje,
                                 oSesionUsuario);
        }
        // Tratamiento de la situacion S segun su causa y la causa de baja de la prestacion

        if((sitDem.equalsIgnoreCase("S"))&&((causaSitDem.equalsIgnoreCase("530")||causaSitDem.equalsIgnoreCase("030"))&& ((causaBaja!=null)&&(causaBaja.equalsIgnoreCase("009")))||
(causaSitDem.equalsIgnoreCase("531")||causaSitDem.equalsIgnoreCase("031")) && ((causaBaja!=null)&&(causaBaja.equalsIgnoreCase("110"))) || causaSitDem.equalsIgnoreCase("114") ))
        {
          // Cause 114 keeps situation S with cause 614 and takes the realization date from the
          // prestacion start. The other cases move to A/707 dated today and clear the end of
          // suspension.
          if (causaSitDem.equalsIgnoreCase("114"))
          {
            infoDemNew.put("CAM_DEM_COD_SIT_ACT", "S");
            infoDemNew.put("CAM_DEM_CAU_SIT_ACT", "614");
            infoDemNew.put("CAM_DEM_FEC_REA_CAU_SAD", fechaIniPres);
          }
          else
          {
            infoDemNew.put("CAM_DEM_COD_SIT_ACT", "A");
            infoDemNew.put("CAM_DEM_CAU_SIT_ACT", "707");
            infoDemNew.put("CAM_DEM_FEC_INI_SAD", new Fecha().fechaAString());
            infoDemNew.put("CAM_DEM_FEC_REA_CAU_SAD", new Fecha().fechaAString());
            infoDemNew.put("CAM_DEM_FEC_FIN_SUS", null);
          }
          // The cause start date becomes today in both branches.
          infoDemNew.put("CAM_DEM_FEC_INI_CAU_SAD", new Fecha().fechaAString());
          infoDemNew.put("CAM_DEM_UAG_CAP_SIT", sUAG);
          infoDemNew.put("CAM_DEM_ID_ENT_GES_CAP_SIT", sEntiGest);

          Map hResultado=
            cambiarSituacionAdministrativa(
                                               oInfo,
                                               bOutBound,
                                               oSesionUsuario,
                                               oSessionContext,
                                               oInfoDem,
                                               infoDemNew
                                          );
          int resultado = ((Integer)hResultado.get( "RESULTADO")).intValue();
          if (resultado != 0) {
            myLog.warn("Error 16");
            hHashRetorno.put("RESULTADO", "Error");
            return hHashRetorno;
          }
        }
      }
      catch(DatosException de) {
        if("INDICADORES DIFERENTES".equals(de.getMensaje())){
          throw de;
        }
      }
      catch (Exception e)
      {
        // Every input is logged with the exception so the failing demand can be traced.
        myLog.error("altaPrestacion(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem oInfoDem,InfoDem infoDemNew, InfoPfs oInfoPfs, Map mDatosPrestacion, Map mDatosERE, String sActEconomica, String sUAG, String sEntiGest, Integer iTipoActERE). Excepci\u00f3n.\n oInfoDem:"+oInfoDem
            +"\n infoDemNew:"+infoDemNew
            +"\n oInfoPfs:"+oInfoPfs
            +"\n mDatosPrestacion:"+mDatosPrestacion
            +"\n mDatosERE:"+mDatosERE
            +"\n sActEconomica:"+sActEconomica
            +"\n sUAG:"+sUAG
            +"\n sEntiGest:"+sEntiGest
            +"\n iTipoActERE:"+iTipoActERE,e);
        hHashRetorno.put("RESULTADO", "Error");
        return hHashRetorno;
      }

      hHashRetorno.put("RESULTADO", "Alta Prestacion");
      return hHashRetorno;
    }  //del metodo altaPrestacion

}

package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAmbitoGeografico;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.configuracionBusqueda.FachadaConfiguracionBusqueda;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.util.SicasException;

import org.apache.log4j.Logger;

/**
 * Builds the DARDO data map for a demand and decides the intermediation flag. It holds no instance
 * state, so guardarDARDO works on a fresh instance.
 */
public class UtilesServidorDem {
  static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

  /**
   * Fills datos with the notification address (type "N") or the residence address (type "R") of
   * infoPfs, with code descriptions in language idi_com.
   */
  public void montarDireccion(InterfaceSesionUsuario m_isu, HashMap datos, InfoPfs infoPfs, String idi_com) throws Exception{
    try {
      String not_pais = (String)infoPfs.get("CAM_PFS_PAI_NOT");
      String res_pais = (String)infoPfs.get("CAM_PFS_PAI_RES");
      // The notification address is used only when its country is set and either it has no expiry
      // date or comparaFechas against today does not return -1. Otherwise the residence address is
      // used, even if its country is null.
      if (not_pais != null && 
          (infoPfs.get("CAM_PFS_FEC_CAD_DOM_NOT") == null || new Fecha((String)infoPfs.get("CAM_PFS_FEC_CAD_DOM_NOT")).comparaFechas(new Fecha()) != -1)){
        datos.put("CAM_DARDO_TIP_DIR", "N");
        datos.put("CAM_DARDO_PAI_COD", not_pais);
        // new Integer(idi_com) throws NumberFormatException if the language code is null or not
        // numeric.
        datos.put("CAM_DARDO_PAI_DESC", m_isu.getDesCod("TBXCPAIS", not_pais, new Integer(idi_com)));
        // Only country "724" gets the structured street fields. Any other country, including a
        // null one, copies the free-text foreign lines, whose keys keep the CAM_PFS_ prefix
        // instead of CAM_DARDO_.
        if ("724".equals(not_pais)){
          if (infoPfs.get("CAM_PFS_AP_CORREOS") == null){
            datos.put("CAM_DARDO_VIA_COD", infoPfs.get("CAM_PFS_TIP_VIA_NOT"));
            datos.put("CAM_DARDO_VIA_DESC", m_isu.getDesCod("TDGTPVIA", (String)infoPfs.get("CAM_PFS_TIP_VIA_NOT"), new Integer(idi_com)));
            datos.put("CAM_DARDO_NOM_VIA", infoPfs.get("CAM_PFS_NOM_VIA_NOT"));
            datos.put("CAM_DARDO_NUM_VIA", infoPfs.get("CAM_PFS_NUM_VIA_NOT"));
            datos.put("CAM_DARDO_BIS_DUP_COD", infoPfs.get("CAM_PFS_BIS_DUP_NOT"));
            datos.put("CAM_DARDO_BIS_DUP_DESC", m_isu.getDesCod("TAGBISDU", (String)infoPfs.get("CAM_PFS_BIS_DUP_NOT"), new Integer(idi_com)));
            datos.put("CAM_DARDO_PER_ESC", infoPfs.get("CAM_PFS_ESC_NOT"));
            datos.put("CAM_DARDO_PER_PIS", infoPfs.get("CAM_PFS_PIS_NOT"));
            datos.put("CAM_DARDO_PER_LET_NUM_PUE", infoPfs.get("CAM_PFS_LET_NUM_PUE_NOT"));
            String codMunNot = (String)infoPfs.get("CAM_PFS_MUN_NOT");
            datos.put("CAM_DARDO_MUN_COD", codMunNot);
            datos.put("CAM_DARDO_MUN_DESC", m_isu.getDesCod("TDPMUNIC", codMunNot, new Integer(idi_com)));
            if (codMunNot != null){
              // The scope lookup runs only when there is a municipality code. Without one,
              // province and island keys stay absent.
              InterfaceAmbitoGeografico oAmbGeog = m_isu.getInfoAmbito(codMunNot, 3);
              String codProNot = oAmbGeog.getCodProvincia();
              datos.put("CAM_DARDO_PRO_COD", codProNot);
              datos.put("CAM_DARDO_PRO_DESC", m_isu.getDesCod("TCGPROVI", codProNot, new Integer(idi_com)));
              String codIslNot = oAmbGeog.getCodIsla();
              datos.put("CAM_DARDO_ISL_COD", codIslNot);
              datos.put("CAM_DARDO_ISL_DESC", m_isu.getDesCod("TBLISLAS", codIslNot, new Integer(idi_com)));
            }
            datos.put("CAM_DARDO_CPS_COD", infoPfs.get("CAM_PFS_CPS_NOT"));
            datos.put("CAM_DARDO_LOC_COD", infoPfs.get("CAM_PFS_LOC_NOT"));
            datos.put("CAM_DARDO_LOC_DESC", m_isu.getDesCod("SLOCALTC", (String)infoPfs.get("CAM_PFS_LOC_NOT"), new Integer(idi_com)));
            datos.put("CAM_DARDO_ENT_COD", infoPfs.get("CAM_PFS_ENT_SNG_NOT"));
            datos.put("CAM_DARDO_ENT_COD_DESC", m_isu.getDesCod("SENTISTC", (String)infoPfs.get("CAM_PFS_ENT_SNG_NOT"), new Integer(idi_com)));
          }
          else {
            //Es un apartado de correos
            datos.put("CAM_DARDO_VIA_DESC", "Apartat de correus nº");
            // Concatenation writes "null" for any missing part and puts no separator between post
            // box, postal code and municipality. No street, municipality, province or island keys
            // are filled in this case.
            String apdNot = infoPfs.get("CAM_PFS_AP_CORREOS")+""+infoPfs.get("CAM_PFS_CP_APD_NOT")+""+infoPfs.get("CAM_PFS_MUN_APD_NOT");
            datos.put("CAM_DARDO_NOM_VIA", apdNot);
          }
        }else{
          datos.put("CAM_PFS_DOM_NOT_EXT_1", infoPfs.get("CAM_PFS_DOM_NOT_EXT_1"));
          datos.put("CAM_PFS_DOM_NOT_EXT_2", infoPfs.get("CAM_PFS_DOM_NOT_EXT_2"));
          datos.put("CAM_PFS_CPS_NOT_EXT", infoPfs.get("CAM_PFS_CPS_NOT_EXT"));
        }
      }else{
        //Es una direccion de residencia
        datos.put("CAM_DARDO_TIP_DIR", "R");
        datos.put("CAM_DARDO_PAI_COD", res_pais);
        datos.put("CAM_DARDO_PAI_DESC", m_isu.getDesCod("TBXCPAIS", res_pais, new Integer(idi_com)));
        if ("724".equals(res_pais)){
          datos.put("CAM_DARDO_VIA_COD", infoPfs.get("CAM_PFS_TIP_VIA_RES"));
          datos.put("CAM_DARDO_VIA_DESC", m_isu.getDesCod("TDGTPVIA", (String)infoPfs.get("CAM_PFS_TIP_VIA_RES"), new Integer(idi_com)));
          datos.put("CAM_DARDO_NOM_VIA", infoPfs.get("CAM_PFS_NOM_VIA_RES"));
          datos.put("CAM_DARDO_NUM_VIA", infoPfs.get("CAM_PFS_NUM_VIA_RES"));
          datos.put("CAM_DARDO_BIS_DUP_COD", infoPfs.get("CAM_PFS_BIS_DUP_RES"));
          datos.put("CAM_DARDO_BIS_DUP_DESC", m_isu.getDesCod("TAGBISDU", (String)infoPfs.get("CAM_PFS_BIS_DUP_RES"), new Integer(idi_com)));
          datos.put("CAM_DARDO_PER_ESC", infoPfs.get("CAM_PFS_ESC_RES"));
          datos.put("CAM_DARDO_PER_PIS", infoPfs.get("CAM_PFS_PIS_RES"));
          datos.put("CAM_DARDO_PER_LET_NUM_PUE", infoPfs.get("CAM_PFS_LET_NUM_PUE_RES"));
          String codMunRes = (String)infoPfs.get("CAM_PFS_MUN_RES");
          datos.put("CAM_DARDO_MUN_COD", codMunRes);
          datos.put("CAM_DARDO_MUN_DESC", m_isu.getDesCod("TDPMUNIC", codMunRes, new Integer(idi_com)));
          if (codMunRes != null){
            InterfaceAmbitoGeografico oAmbGeog = m_isu.getInfoAmbito(codMunRes, 3);
            String codProRes = oAmbGeog.getCodProvincia();
            datos.put("CAM_DARDO_PRO_COD", codProRes);
            datos.put("CAM_DARDO_PRO_DESC", m_isu.getDesCod("TCGPROVI", codProRes, new Integer(idi_com)));
            String codIslRes = oAmbGeog.getCodIsla();
            datos.put("CAM_DARDO_ISL_COD", codIslRes);
            datos.put("CAM_DARDO_ISL_DESC", m_isu.getDesCod("TBLISLAS", codIslRes, new Integer(idi_com)));
          }
          datos.put("CAM_DARDO_CPS_COD", infoPfs.get("CAM_PFS_CPS_RES"));
          datos.put("CAM_DARDO_LOC_COD", infoPfs.get("CAM_PFS_LOC_RES"));
          datos.put("CAM_DARDO_LOC_DESC", m_isu.getDesCod("SLOCALTC", (String)infoPfs.get("CAM_PFS_LOC_RES"), new Integer(idi_com)));
          datos.put("CAM_DARDO_ENT_COD", infoPfs.get("CAM_PFS_ENT_SNG_RES"));
          datos.put("CAM_DARDO_ENT_COD_DESC", m_isu.getDesCod("SENTISTC", (String)infoPfs.get("CAM_PFS_ENT_SNG_RES"), new Integer(idi_com)));
        }
        else{
          datos.put("CAM_PFS_DOM_RES_EXT_1", infoPfs.get("CAM_PFS_DOM_RES_EXT_1"));
          datos.put("CAM_PFS_DOM_RES_EXT_2", infoPfs.get("CAM_PFS_DOM_RES_EXT_2"));
          datos.put("CAM_PFS_CPS_RES_EXT", infoPfs.get("CAM_PFS_CPS_RES_EXT"));
        }//fin else direccion extranjera
      }//fin si es direccion de residencia
    } catch(Exception e){
      myLog.error("montarDireccion: Error al calcular la dirección de la demanda ", e);
      // The same exception object is rethrown after logging, so the caller sees the original type.
      throw e;
    }
  }//fin montarDireccion

  /**
   * Decides the intermediation flag from the special collectives, two company parameters, the
   * situation cause and the work permit expiry.
   */
  public boolean DARDOtxtIntermediacion(InfoDem oInfoDem, InfoPfs oInfoPfs, boolean bDemInscritaCA, String fechaSistema) throws Exception, DatosException,
      FechaException {
    boolean res = false;
    FachadaConfiguracionBusqueda fcb = null;

    // These parameter reads sit outside the try, so their failures propagate without the error log
    // below.
    fcb = new FachadaConfiguracionBusqueda();
    String vincNomDemSer = fcb.obtenerValorParmEmp("VINCDEMSER");
    String vincDifDemSer = fcb.obtenerValorParmEmp("VIDFDEMSER");

    try {
      Fecha oFechaSistema = new Fecha(fechaSistema);
      ArrayList aColectivos = (ArrayList)oInfoDem.getColectivosEspeciales();
      // This first pass reads the collectives list directly. The checks from 160 onwards use the
      // "AGR_DEM_COL_ESP" group of the demand instead.
      if (aColectivos != null && !aColectivos.isEmpty() &&
          UtilesInfo.contieneValor(aColectivos, "10", "CAM_DEM_COD_COL_ESP") &&
          (vincNomDemSer == null || vincNomDemSer.equals("0")) &&
          (vincDifDemSer == null || vincDifDemSer.equals("0"))) {
        res = false;
      }
      else if (aColectivos != null && !aColectivos.isEmpty() &&
               UtilesInfo.contieneValor(aColectivos, "17", "CAM_DEM_COD_COL_ESP") &&
               (vincNomDemSer == null || vincNomDemSer.equals("0")) &&
               (vincDifDemSer == null || vincDifDemSer.equals("0"))) {
        res = false;
      }
      else {
        res = true;
      }
      // A null situation or cause field throws here, and a cause that is not an integer raises
      // NumberFormatException. Both are logged and rethrown.
      if (((String)oInfoDem.get("CAM_DEM_COD_SIT_ACT")).equalsIgnoreCase("S")) {
        int causa = Integer.valueOf((String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT")).intValue();
        boolean bPermisoTrabajoCaducado = false;
        if (bDemInscritaCA) {
          if (oInfoPfs.get("CAM_PFS_TIP_AUT_ADM") != null && oInfoPfs.get("CAM_PFS_FEC_CAD_AUT_ADM") != null) {
            Fecha oFechaCaducidadPermiso = new Fecha( (String)oInfoPfs.get("CAM_PFS_FEC_CAD_AUT_ADM"));
            // The permit counts as expired when its expiry date is on or before the fechaSistema
            // passed in, not the clock. This is checked only for demands registered in the region
            // that have both a permit type and an expiry date.
            if (oFechaCaducidadPermiso.comparaFechas(oFechaSistema) <= 0) {
              bPermisoTrabajoCaducado = true;
            }
          }
        }
        // A cause code of 500 or more sets res back to true, even when the collective checks above
        // set it false, unless the permit expired.
        if (causa >= 500 && bPermisoTrabajoCaducado == false) {
          res = true;
        }

        // This check and the one at 165 pass when the demand lacks collective "10" (then "17") and
        // has no expired permit. They also pass when either company parameter holds anything but
        // "0". If either check fails, res is set to false.
        if( (!UtilesInfo.contieneValor(oInfoDem, "10", "CAM_DEM_COD_COL_ESP","AGR_DEM_COL_ESP") &&
                 bPermisoTrabajoCaducado == false) ||
                 (vincNomDemSer!=null && !vincNomDemSer.equals("0")) ||
                (vincDifDemSer!=null && !vincDifDemSer.equals("0"))) {

          if( (!UtilesInfo.contieneValor(oInfoDem, "17", "CAM_DEM_COD_COL_ESP","AGR_DEM_COL_ESP") &&
              bPermisoTrabajoCaducado == false) ||
                  (vincNomDemSer!=null && !vincNomDemSer.equals("0")) ||
                  (vincDifDemSer!=null && !vincDifDemSer.equals("0"))) {
              if(UtilesInfo.contieneValor(oInfoDem, "10", "CAM_DEM_COD_COL_ESP","AGR_DEM_COL_ESP") ||
                  bPermisoTrabajoCaducado == true) {
                if (myLog.isDebugEnabled())
                  myLog.debug("Se asigna el valor a null");
                else {
                if(UtilesInfo.contieneValor(oInfoDem, "17", "CAM_DEM_COD_COL_ESP","AGR_DEM_COL_ESP") ||
                    bPermisoTrabajoCaducado == true) {
                  if (myLog.isDebugEnabled())
                    myLog.debug("Se asigna el valor a null");
                  else {
                    if (causa >= 500) {
                      res = true;
                    }
                else{
                  res = false;
                }
                }
              }
            }
          }
          }
          else {
            res = false;
          }
        }else {
          res = false;
        }
      }
    }
    catch (Exception e) {
      myLog.error(
          "DARDOtxtIntermediacion: Error al calcular el texto de intermediación del DARDO ",
          e);
      throw e;
    }
    // The result is inverted on return. Callers get true exactly when res ended false. For
    // example, a demand in collective "10" whose two company parameters are both null or "0"
    // yields true.
    return ! (res);
  }

  /**
   * Returns a new map with person, address, renewal and managing-entity data. Any failure is
   * logged and rethrown as SicasException.
   */
  public HashMap guardarDARDO(InfoPfs infoPfs, InfoDem infoDem,String TextoIntermediacion,InterfaceSesionUsuario m_isu)  throws Exception {
	if(myLog.isDebugEnabled()){
	    myLog.debug("****************guardarDARDO(InfoPfs infoPfs, InfoDem infoDem,"+
                    "String TextoIntermediacion,InterfaceSesionUsuario m_isu) ");
	}

	if(myLog.isDebugEnabled()){
		myLog.debug("****************La pfs lleva " + infoPfs);
	}

	if(myLog.isDebugEnabled()){
			myLog.debug("****************La demanda lleva " + infoDem);
	}
    HashMap datos = new HashMap();
    try {
      datos.put("AUD_USR_ID", m_isu.getIdUsuario());
      datos.put("CAM_PFS_COD", infoPfs.get("CAM_PFS_COD"));
      String idi_com = (String)infoPfs.get("CAM_PFS_IDI_COM");
      // The language falls back to the system property. If that is also unset, the first
      // description lookup fails with NumberFormatException.
      if (idi_com == null) idi_com = System.getProperty("sicas.idioma.codigoOmision");
      UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();

      datos.put("CAM_PFS_NOM", infoPfs.get("CAM_PFS_NOM"));

      datos.put("CAM_PFS_APE_1", infoPfs.get("CAM_PFS_APE_1"));
      datos.put("CAM_PFS_APE_2", infoPfs.get("CAM_PFS_APE_2"));


      datos.put("CAM_DARDO_PIN_DEM",infoDem.get("CAM_CCAA_DEM_PIN"));
      datos.put("CAM_DARDO_IDI_COMU", idi_com);//idioma de comunicacion


        oUtilesServidorDem.montarDireccion(m_isu,datos, infoPfs,idi_com);


      datos.put("CAM_PFS_TIP_DOC", infoPfs.get("CAM_PFS_TIP_DOC"));
      datos.put("CAM_PFS_NUM_DOC", infoPfs.get("CAM_PFS_NUM_DOC"));
      datos.put("CAM_PFS_LET_DOC", infoPfs.get("CAM_PFS_LET_DOC"));
      datos.put("CAM_DARDO_PET_DARD", (String)infoDem.get("CAM_DEM_COD_DARDE"));
      datos.put("CAM_DARDO_IND_TXT_INT", TextoIntermediacion);


      // Only the first two inserted renewal entries are copied. With a single entry, the second
      // date key is left absent.
      ArrayList alreno = (ArrayList)UtilesInfo.obtenerInsertados((ArrayList)infoDem.getProximaRenovacion());
      if(!alreno.isEmpty()){
       if(myLog.isDebugEnabled()){
           myLog.debug(" ******** Fechas de renovacion "+alreno.size());
       }

        if(alreno.size()<2){
          datos.put("CAM_DARDO_DAT_PROP_RENO_1", (String)((HashMap)alreno.get(0)).get("CAM_DEM_FEC_PRO_REN_SIC"));
        }   //fin si size es menor que 2
        else {
          datos.put("CAM_DARDO_DAT_PROP_RENO_1", (String)((HashMap)alreno.get(0)).get("CAM_DEM_FEC_PRO_REN_SIC"));
          datos.put("CAM_DARDO_DAT_PROP_RENO_2", (String)((HashMap)alreno.get(1)).get("CAM_DEM_FEC_PRO_REN_SIC"));
        }//fin else
      }//fin si las fechas de renovacion no estan vacias

      if(myLog.isDebugEnabled()){
          myLog.debug(" ******** guardarDARDO:Fechas de renovación "+alreno);
      }




      datos.put("CAM_DARDO_DAT_REAL_RENO", (String)infoDem.get("CAM_DEM_FEC_REA_REN"));
      datos.put("CAM_DARDO_ACC_RENO", (String)infoDem.get("CAM_DEM_ACC_REN"));
      datos.put("CAM_DARDO_HOR_RENO", (String)infoDem.get("CAM_DEM_HOR_DAR"));


      /*Obtenemos la entidad gestora de la inscripcion de la demanda*/
       String szIdEntidadGestoraInscripcion = (String)infoDem.get("CAM_DEM_ID_ENT_GES_IA");
       Entidades ent = new Entidades();
     /*Obtenemos los datos y la direccion de la entidad gestora*/
        
       InfoEntidad oEnt = ent.getInfoEntidad(szIdEntidadGestoraInscripcion);
       // The province comes straight from the entity's own address, without the scope lookup used
       // for the demand address.
       HashMap hDirEntGest = new Entidades().obtenerDireccionEG(szIdEntidadGestoraInscripcion);
       String sMunEnt = (String)hDirEntGest.get("CAM_SEG_ETG_MUN_COD");
       if(myLog.isDebugEnabled()){
           myLog.debug("***************El infoEntidad es "+oEnt);
       }

       datos.put("CAM_DARDO_ETG_MUN_COD", hDirEntGest.get("CAM_SEG_ETG_MUN_COD"));
       datos.put("CAM_DARDO_ETG_MUN_COD_DESC", m_isu.getDesCod("TDPMUNIC", sMunEnt, new Integer(idi_com)));
       datos.put("CAM_DARDO_ETG_CPS_COD", hDirEntGest.get("CAM_SEG_ETG_CPS_COD"));
       datos.put("CAM_DARDO_ETG_VIA_COD", hDirEntGest.get("CAM_SEG_ETG_VIA_COD"));
       datos.put("CAM_DARDO_ETG_VIA_DESC", m_isu.getDesCod("TDGTPVIA", (String)hDirEntGest.get("CAM_SEG_ETG_VIA_COD"), new Integer(idi_com)));
       datos.put("CAM_DARDO_ETG_NOM_VIA", hDirEntGest.get("CAM_SEG_ETG_DIR_NOM_VIA"));
       datos.put("CAM_DARDO_ETG_NUM_VIA", hDirEntGest.get("CAM_SEG_ETG_DIR_NUM_VIA"));
       datos.put("CAM_DARDO_ETG_BIS_DUP_COD", hDirEntGest.get("CAM_SEG_ETG_BIS_DUP_COD"));
       datos.put("CAM_DARDO_ETG_BIS_DUP_DESC", m_isu.getDesCod("TAGBISDU", (String)hDirEntGest.get("CAM_SEG_ETG_BIS_DUP_COD"), new Integer(idi_com)));
       datos.put("CAM_DARDO_ETG_PER_ESC", hDirEntGest.get("CAM_SEG_ETG_DIR_ESC"));
       datos.put("CAM_DARDO_ETG_PER_PIS", hDirEntGest.get("CAM_SEG_ETG_DIR_PIS"));
       datos.put("CAM_DARDO_ETG_PER_LET_NUM_PUE", hDirEntGest.get("CAM_SEG_ETG_DIR_LET_NUM_PUE"));
       datos.put("CAM_DARDO_ETG_LOC_COD", hDirEntGest.get("CAM_SEG_ETG_LOC_COD"));
       datos.put("CAM_DARDO_ETG_LOC_DESC", m_isu.getDesCod("SLOCALTC", (String)hDirEntGest.get("CAM_SEG_ETG_LOC_COD"), new Integer(idi_com)));
       datos.put("CAM_DARDO_ETG_NOM_COM", new Entidades().getInfoEntidad(szIdEntidadGestoraInscripcion).get("CAM_SEG_ETG_NOM_COM"));

       if(myLog.isDebugEnabled()){
           myLog.debug("****************El codigo de la provincia es "+ hDirEntGest.get(
               "CAM_SEG_ETG_PRO_COD"));
       }


       datos.put("CAM_DARDO_ETG_PRO_COD", hDirEntGest.get("CAM_SEG_ETG_PRO_COD"));
       datos.put("CAM_DARDO_ETG_PRO_COD_DESC",
                 m_isu.getDesCod("TCGPROVI",
                                 (String)hDirEntGest.get(
           "CAM_SEG_ETG_PRO_COD"), new Integer(idi_com))
                 );

      if(myLog.isDebugEnabled()){
          myLog.debug("****************El codigo de la provincia es asignado es "+ datos.get("CAM_DARDO_ETG_PRO_COD"));
      }
      datos.put("CAM_DARDO_ETG_TEL_CON", oEnt.get("CAM_SEG_ETG_TLF_COD_1"));
      datos.put("CAM_DARDO_ETG_FAX_CON", oEnt.get("CAM_SEG_ETG_NUM_FAX"));

    }
    catch (Exception e) {
    	myLog.error("guardarDARDO: Error al guardar el DARDO ", e);
      // Only the message is carried into the SicasException. The full stack trace is logged on the
      // line above.
      throw new SicasException(e.getMessage());
    }
    return datos;
  }

}

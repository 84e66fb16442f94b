package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoDem;
import net.obj.UtilesInfo;

/**
 * Server-side helpers for DEM records. The method shown compares two versions of the same record
 * field by field and returns true when any tracked field differs.
 */
public class UtilesServidorDem {

    /**
     * Decides whether a DEM record has changed between its previous and current versions,
     * comparing occupation data, transversal competences, economic data, preferences,
     * training data and work experience.
     */
    private boolean isActualitzablePerCalculQ(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario,
                                              InfoDem infoDemAnt, InfoDem infoDem) {
        //Obtencion de datos
        ArrayList aOcuAnt = (ArrayList) infoDemAnt.getOcupacionesSolicitadas(); //Ocupaciones anteriores
        // Both versions must return their list getters as ArrayList; the casts here and below
        // throw ClassCastException for any other List type. A null infoDem or infoDemAnt throws
        // NullPointerException on its first getter.
        ArrayList aOcu = (ArrayList) infoDem.getOcupacionesSolicitadas(); //Ocupaciones ahora

        //Ocupaciones
        String expOcu = "CAM_DEM_EXP_OCU"; //Exp. Ocupa
        String nivPro = "CAM_DEM_NIV_PRO"; //Niv. Prof
        String formador = "CAM_DEM_FOR"; //Formador
        String codOcuPk = "CAM_DEM_COD_OCU"; //Cod. Ocupacion
        // Occupation rows are paired by CAM_DEM_COD_OCU, and only experience and professional
        // level are compared per row. A change in any other occupation column does not by itself
        // make the record updatable.
        boolean bExpOcuMod = UtilesInfo.esCampoModificado(aOcuAnt, aOcu, codOcuPk, expOcu); //Exp. Ocup
        boolean bNivProMod = UtilesInfo.esCampoModificado(aOcuAnt, aOcu, codOcuPk, nivPro); //Niv. Prof
        boolean bFormadorIns = UtilesInfo.esCampoInsertado(aOcuAnt, formador); //Formador
        boolean bFormadorBor = UtilesInfo.esCampoBorrado(aOcuAnt, formador); //Formador
        boolean isModifiedOcuSol = bExpOcuMod || bNivProMod || bFormadorIns || bFormadorBor;

        //Competencias Transversales
        String cvPers = (null != infoDem.get("CAM_DEM_Q_TCER_FEI_CV_FET")) ? (String) infoDem.get("CAM_DEM_Q_TCER_FEI_CV_FET") : ""; //Curriculum Personal y entrevista
        String cvPersAnt = (null != infoDemAnt.get("CAM_DEM_Q_TCER_FEI_CV_FET")) ? (String) infoDemAnt.get("CAM_DEM_Q_TCER_FEI_CV_FET") : ""; //Curriculum Personal y entrevista
        // Every scalar field below follows the same rule. A missing value reads as "", and values
        // are compared ignoring case, so null versus "" is no change and "S" versus "s" is no
        // change. Each stored value must be a String; any other type under these keys throws
        // ClassCastException.
        boolean bCompFeiCvPers = !(cvPers).equalsIgnoreCase(cvPersAnt);
        String orgTemps = (null != infoDem.get("CAM_DEM_Q_TCER_FEI_AMB_GRAE")) ? (String) infoDem.get("CAM_DEM_Q_TCER_FEI_AMB_GRAE") : "";
        String orgTempsAnt = (null != infoDemAnt.get("CAM_DEM_Q_TCER_FEI_AMB_GRAE")) ? (String) infoDemAnt.get("CAM_DEM_Q_TCER_FEI_AMB_GRAE") : ""; //Organización del tiempo
        boolean bCompFeiOrg = !(orgTemps).equalsIgnoreCase(orgTempsAnt);
        String prepEntrev = (null != infoDem.get("CAM_DEM_Q_TCER_FEI_PREP_ENTR")) ? (String) infoDem.get("CAM_DEM_Q_TCER_FEI_PREP_ENTR") : "";
        String prepEntrevAnt = (null != infoDemAnt.get("CAM_DEM_Q_TCER_FEI_PREP_ENTR")) ? (String) infoDemAnt.get("CAM_DEM_Q_TCER_FEI_PREP_ENTR") : ""; //Preparación a la entrevista
        boolean bCompFeiEntr = !(prepEntrev).equalsIgnoreCase(prepEntrevAnt);
        String formacioDiaria = (null != infoDem.get("CAM_DEM_Q_TCER_TRA_FORM_CONT")) ? (String) infoDem.get("CAM_DEM_Q_TCER_TRA_FORM_CONT") : "";
        String formacioDiariaAnt = (null != infoDemAnt.get("CAM_DEM_Q_TCER_TRA_FORM_CONT")) ? (String) infoDemAnt.get("CAM_DEM_Q_TCER_TRA_FORM_CONT") : ""; //Formación diaria
        boolean bCompTransForm = !(formacioDiaria).equalsIgnoreCase(formacioDiariaAnt);
        String formRelacionada = (null != infoDem.get("CAM_DEM_Q_TCER_TRA_FORM_RELA")) ? (String) infoDem.get("CAM_DEM_Q_TCER_TRA_FORM_RELA") : "";
        String formRelacionadaAnt = (null != infoDemAnt.get("CAM_DEM_Q_TCER_TRA_FORM_RELA")) ? (String) infoDemAnt.get("CAM_DEM_Q_TCER_TRA_FORM_RELA") : ""; //Formación relacionada
        boolean bCompTransRela = !(formRelacionada).equalsIgnoreCase(formRelacionadaAnt);
        String comAdeq = (null != infoDem.get("CAM_DEM_Q_TCER_TRA_COMU_ADEQ")) ? (String) infoDem.get("CAM_DEM_Q_TCER_TRA_COMU_ADEQ") : "";
        String comAdeqAnt = (null != infoDemAnt.get("CAM_DEM_Q_TCER_TRA_COMU_ADEQ")) ? (String) infoDemAnt.get("CAM_DEM_Q_TCER_TRA_COMU_ADEQ") : ""; //COmunicación Adecuada
        boolean bCompTransComAdeq = !(comAdeq).equalsIgnoreCase(comAdeqAnt);
        String relInterp = (null != infoDem.get("CAM_DEM_Q_TCER_TRA_RELA_ADEQ")) ? (String) infoDem.get("CAM_DEM_Q_TCER_TRA_RELA_ADEQ") : "";
        String relInterpAnt = (null != infoDemAnt.get("CAM_DEM_Q_TCER_TRA_RELA_ADEQ")) ? (String) infoDemAnt.get("CAM_DEM_Q_TCER_TRA_RELA_ADEQ") : ""; //Relación interpersonal
        boolean bCompTransRelAdeq = !(relInterp).equalsIgnoreCase(relInterpAnt);
        String procesadorText = (null != infoDem.get("CAM_DEM_Q_TCER_TIC_TXTS")) ? (String) infoDem.get("CAM_DEM_Q_TCER_TIC_TXTS") : "";
        String procesadorTextAnt = (null != infoDemAnt.get("CAM_DEM_Q_TCER_TIC_TXTS")) ? (String) infoDemAnt.get("CAM_DEM_Q_TCER_TIC_TXTS") : ""; //Procesador textos
        boolean bCompTicText = !(procesadorText).equalsIgnoreCase(procesadorTextAnt);
        String cercaInternet = (null != infoDem.get("CAM_DEM_Q_TCER_TIC_INTER")) ? (String) infoDem.get("CAM_DEM_Q_TCER_TIC_INTER") : "";
        String cercaInternetAnt = (null != infoDemAnt.get("CAM_DEM_Q_TCER_TIC_INTER")) ? (String) infoDemAnt.get("CAM_DEM_Q_TCER_TIC_INTER") : ""; //Cercador de internet
        boolean bCompTicInte = !(cercaInternet).equalsIgnoreCase(cercaInternetAnt);
        String email = (null != infoDem.get("CAM_DEM_Q_TCER_TIC_CORREU")) ? (String) infoDem.get("CAM_DEM_Q_TCER_TIC_CORREU") : "";
        String emailAnt = (null != infoDemAnt.get("CAM_DEM_Q_TCER_TIC_CORREU")) ? (String) infoDemAnt.get("CAM_DEM_Q_TCER_TIC_CORREU") : ""; //Correo eléctronico
        boolean bCompTicEmail = !(email).equalsIgnoreCase(emailAnt);
        // Each group flag is an OR of its fields, so one differing field marks the whole group.
        // Every comparison is still evaluated before the final return, whatever the earlier
        // results.
        boolean isModifiedCompCerca = bCompFeiCvPers || bCompFeiOrg || bCompFeiEntr || bCompTransForm || bCompTransRela
                || bCompTransComAdeq || bCompTransRelAdeq || bCompTicText || bCompTicInte || bCompTicEmail;

        //Dispo Economicas
        String carrEcon = (null != infoDem.get("CAM_DEM_Q_DEP_CARR_ECON")) ? (String) infoDem.get("CAM_DEM_Q_DEP_CARR_ECON") : "";
        String carrEconAnt = (null != infoDemAnt.get("CAM_DEM_Q_DEP_CARR_ECON")) ? (String) infoDemAnt.get("CAM_DEM_Q_DEP_CARR_ECON") : ""; //Recibis alguna carrec cupo
        boolean bDepEcoCarrEcon = !(carrEcon).equalsIgnoreCase(carrEconAnt);
        String desCarrEcon = (null != infoDem.get("CAM_DEM_Q_DEP_DESC_CARR_ECON")) ? (String) infoDem.get("CAM_DEM_Q_DEP_DESC_CARR_ECON") : "";
        String desCarrEconAnt = (null != infoDemAnt.get("CAM_DEM_Q_DEP_DESC_CARR_ECON")) ? (String) infoDemAnt.get("CAM_DEM_Q_DEP_DESC_CARR_ECON") : ""; //Descripción de carrec cupo
        boolean bDepEcoDesCarrEcon = !(desCarrEcon).equalsIgnoreCase(desCarrEconAnt);
        String altresIng = (null != infoDem.get("CAM_DEM_Q_DEP_IND_ALTR_INGR")) ? (String) infoDem.get("CAM_DEM_Q_DEP_IND_ALTR_INGR") : "";
        String altresIngAnt = (null != infoDemAnt.get("CAM_DEM_Q_DEP_IND_ALTR_INGR")) ? (String) infoDemAnt.get("CAM_DEM_Q_DEP_IND_ALTR_INGR") : ""; //Altres Ingresos
        boolean bDepEcoAltresIng = !(altresIng).equalsIgnoreCase(altresIngAnt);
        String desAltresIng = (null != infoDem.get("CAM_DEM_Q_DEP_DESC_ALTR_INGR")) ? (String) infoDem.get("CAM_DEM_Q_DEP_DESC_ALTR_INGR") : "";
        String desAltresIngAnt = (null != infoDemAnt.get("CAM_DEM_Q_DEP_DESC_ALTR_INGR")) ? (String) infoDemAnt.get("CAM_DEM_Q_DEP_DESC_ALTR_INGR") : ""; //Descripcion altres ingresos
        boolean bDepEcoDesAltresIng = !(desAltresIng).equalsIgnoreCase(desAltresIngAnt);
        boolean isModifiedDepEco = bDepEcoCarrEcon || bDepEcoDesCarrEcon || bDepEcoAltresIng || bDepEcoDesAltresIng;

        //Preferencias Laborales
        String tornMati = (null != infoDem.get("CAM_DEM_Q_PREF_TREB_MATI")) ? (String) infoDem.get("CAM_DEM_Q_PREF_TREB_MATI") : "";
        String tornMatiAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_TREB_MATI")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_TREB_MATI") : ""; //Torno Mañana
        boolean bPrefsTornMati = !(tornMati).equalsIgnoreCase(tornMatiAnt);
        String tornTarda = (null != infoDem.get("CAM_DEM_Q_PREF_TREB_TARDA")) ? (String) infoDem.get("CAM_DEM_Q_PREF_TREB_TARDA") : "";
        String tornTardaAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_TREB_TARDA")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_TREB_TARDA") : ""; //Torno Tarde
        boolean bPrefsTornTarda = !(tornTarda).equalsIgnoreCase(tornTardaAnt);
        String tornNit = (null != infoDem.get("CAM_DEM_Q_PREF_TREB_NIT")) ? (String) infoDem.get("CAM_DEM_Q_PREF_TREB_NIT") : "";
        String tornNitAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_TREB_NIT")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_TREB_NIT") : ""; //Torno Noche
        boolean bPrefsTornNit = !(tornNit).equalsIgnoreCase(tornNitAnt);
        String tornCapSmn = (null != infoDem.get("CAM_DEM_Q_PREF_TREB_CAPDSMN")) ? (String) infoDem.get("CAM_DEM_Q_PREF_TREB_CAPDSMN") : "";
        String tornCapSmnAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_TREB_CAPDSMN")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_TREB_CAPDSMN") : ""; //Torno capd semana
        boolean bPrefsTornCapSmn = !(tornCapSmn).equalsIgnoreCase(tornCapSmnAnt);
        String noDisp = (null != infoDem.get("CAM_DEM_Q_PREF_TREB_NO_DISP")) ? (String) infoDem.get("CAM_DEM_Q_PREF_TREB_NO_DISP") : "";
        String noDispAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_TREB_NO_DISP")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_TREB_NO_DISP") : ""; //torn no disp
        boolean bPrefsNoDisp = !(noDisp).equalsIgnoreCase(noDispAnt);
        String descon = (null != infoDem.get("CAM_DEM_Q_PREF_TREB_DESCON")) ? (String) infoDem.get("CAM_DEM_Q_PREF_TREB_DESCON") : "";
        String desconAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_TREB_DESCON")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_TREB_DESCON") : ""; //Torno descon
        boolean bPrefsDescon = !(descon).equalsIgnoreCase(desconAnt);
        String horari = (null != infoDem.get("CAM_DEM_Q_PREF_TREB_HOR")) ? (String) infoDem.get("CAM_DEM_Q_PREF_TREB_HOR") : "";
        String horariAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_TREB_HOR")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_TREB_HOR") : ""; //Torno horario
        boolean bPrefsHorari = !(horari).equalsIgnoreCase(horariAnt);
        String mobGeo = (null != infoDem.get("CAM_DEM_Q_PREF_MOB_GEO")) ? (String) infoDem.get("CAM_DEM_Q_PREF_MOB_GEO") : "";
        String mobGeoAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_MOB_GEO")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_MOB_GEO") : ""; //Torno mov geo
        boolean bPrefsMobGeo = !(mobGeo).equalsIgnoreCase(mobGeoAnt);
        String dispPao = (null != infoDem.get("CAM_DEM_Q_PREF_PAO_DISP")) ? (String) infoDem.get("CAM_DEM_Q_PREF_PAO_DISP") : "";
        String dispPaoAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_PAO_DISP")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_PAO_DISP") : ""; //Distp pao
        boolean bPrefsDispPao = !(dispPao).equalsIgnoreCase(dispPaoAnt);
        String motiuNoDis = (null != infoDem.get("CAM_DEM_Q_PREF_MOT_NODIS_MOTIU")) ? (String) infoDem.get("CAM_DEM_Q_PREF_MOT_NODIS_MOTIU") : "";
        String motiuNoDisAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_MOT_NODIS_MOTIU")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_MOT_NODIS_MOTIU") : "";
        boolean bPrefsMotiuNoDis = !(motiuNoDis).equalsIgnoreCase(motiuNoDisAnt);
        String motiuNoDisDes = (null != infoDem.get("CAM_DEM_Q_PREF_MOT_NODIS_DESCR")) ? (String) infoDem.get("CAM_DEM_Q_PREF_MOT_NODIS_DESCR") : "";
        String motiuNoDisDesAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_MOT_NODIS_DESCR")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_MOT_NODIS_DESCR") : "";
        boolean bPrefsMotiuNoDisDes = !(motiuNoDisDes).equalsIgnoreCase(motiuNoDisDesAnt);
        String motiuNoDisPAO = (null != infoDem.get("CAM_DEM_Q_PREF_MOT_NODIS_PAO")) ? (String) infoDem.get("CAM_DEM_Q_PREF_MOT_NODIS_PAO") : "";
        String motiuNoDisPAOAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_MOT_NODIS_PAO")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_MOT_NODIS_PAO") : "";
        boolean bPrefsMotiuNoDisPAO = !(motiuNoDisPAO).equalsIgnoreCase(motiuNoDisPAOAnt);
        String motiuNoDisPAODes = (null != infoDem.get("CAM_DEM_Q_PREF_MOT_NODIS_PAODS")) ? (String) infoDem.get("CAM_DEM_Q_PREF_MOT_NODIS_PAODS") : "";
        String motiuNoDisPAODesAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_MOT_NODIS_PAODS")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_MOT_NODIS_PAODS") : "";
        boolean bPrefsMotiuNoDisPAODes = !(motiuNoDisPAODes).equalsIgnoreCase(motiuNoDisPAODesAnt);
        String motiuNoDisData = (null != infoDem.get("CAM_DEM_Q_PREF_MOT_NODIS_DATA")) ? (String) infoDem.get("CAM_DEM_Q_PREF_MOT_NODIS_DATA") : "";
        String motiuNoDisDataAnt = (null != infoDemAnt.get("CAM_DEM_Q_PREF_MOT_NODIS_DATA")) ? (String) infoDemAnt.get("CAM_DEM_Q_PREF_MOT_NODIS_DATA") : "";
        boolean bPrefsMotiuNoDisData = !(motiuNoDisData).equalsIgnoreCase(motiuNoDisDataAnt);
        boolean isModifiedPrefs = bPrefsTornMati || bPrefsTornTarda || bPrefsTornNit || bPrefsTornCapSmn
                || bPrefsNoDisp || bPrefsDescon || bPrefsHorari || bPrefsMobGeo || bPrefsDispPao
                || bPrefsMotiuNoDis || bPrefsMotiuNoDisDes || bPrefsMotiuNoDisPAO || bPrefsMotiuNoDisPAODes
                || bPrefsMotiuNoDisData;

        //Formacion
        String formInterm = (null != infoDem.get("CAM_DEM_NIV_FOR_INT")) ? (String) infoDem.get("CAM_DEM_NIV_FOR_INT") : "";
        String formIntermAnt = (null != infoDemAnt.get("CAM_DEM_NIV_FOR_INT")) ? (String) infoDemAnt.get("CAM_DEM_NIV_FOR_INT") : ""; //Nivel Formacion
        boolean bFormInterm = !(formInterm).equalsIgnoreCase(formIntermAnt);
        //Formacion Complementaria
        ArrayList formComp = (ArrayList) infoDem.getFormacionComplementaria();
        ArrayList formCompAnt = (ArrayList) infoDemAnt.getFormacionComplementaria();
        //Informacion Adicional
        ArrayList titulacio = (ArrayList) infoDem.getTitulacion();
        ArrayList titulacioAnt = (ArrayList) infoDemAnt.getTitulacion();
        ArrayList idiomes = (ArrayList) infoDem.getIdiomas();
        ArrayList idiomesAnt = (ArrayList) infoDemAnt.getIdiomas();
        ArrayList permisos = (ArrayList) infoDem.getPermisosConducir();
        ArrayList permisosAnt = (ArrayList) infoDemAnt.getPermisosConducir();
        ArrayList carnets = (ArrayList) infoDem.getCarnetsProfesionales();
        ArrayList carnetsAnt = (ArrayList) infoDemAnt.getCarnetsProfesionales();
        ArrayList certif = (ArrayList) infoDem.getCertificadosProfesionales();
        ArrayList certifAnt = (ArrayList) infoDemAnt.getCertificadosProfesionales();

        //Claves de las listas de formacion
        String formComPK = "CAM_PK_AGR_DEM_FOR_COM"; //PK Formacion complementaria
        String tituPK = "CAM_PK_AGR_DEM_TIT"; //PK Titulacion
        String idiomesPK = "CAM_DEM_COD_IDI"; //Idiomas
        String certProPK = "CAM_DEM_CP_ID"; //PK CertProf
        String carnetsPK = "CAM_PK_AGR_DEM_CAR_PRO"; //PK Agr Carnets
        // For these five lists the key is passed as both the match key and the compared field. No
        // other column of their rows takes part in the check.
        boolean bFormFormComp = UtilesInfo.esCampoModificado(formCompAnt, formComp, formComPK, formComPK);
        boolean bFormTitulacio = UtilesInfo.esCampoModificado(titulacioAnt, titulacio, tituPK, tituPK);
        boolean bFormIdiomes = UtilesInfo.esCampoModificado(idiomesAnt, idiomes, idiomesPK, idiomesPK);
        boolean bFormCertifPro = UtilesInfo.esCampoModificado(certifAnt, certif, certProPK, certProPK);
        boolean bFormCarnets = UtilesInfo.esCampoModificado(carnetsAnt, carnets, carnetsPK, carnetsPK);
        //Especialmente para el PermCond ya que siempre existe la opción de que no haya de este tipo.
        //Permisos de conducir
        boolean araTeB = false;
        boolean abansTeniaB = false;
        // Driving permits are not compared row by row. Only whether a row with code "06" is
        // present matters, so a permit with any other code can be added, removed or edited without
        // effect. In the current list a row whose CAM_ESTADO is "2" does not count. In the
        // previous list every "06" row counts whatever its state. A row missing
        // CAM_DEM_COD_PER_CON throws NullPointerException, and so does a current "06" row missing
        // CAM_ESTADO.
        for (int i = 0; i < permisos.size(); i++) {
            if ((((String) ((HashMap) permisos.get(i)).get("CAM_DEM_COD_PER_CON")).equalsIgnoreCase("06")) && (!((String) ((HashMap) permisos.get(i)).get("CAM_ESTADO")).equalsIgnoreCase("2"))) {
                araTeB = true;
            }
        }
        for (int j = 0; j < permisosAnt.size(); j++) {
            if (((String) ((HashMap) permisosAnt.get(j)).get("CAM_DEM_COD_PER_CON")).equalsIgnoreCase("06")) {
                abansTeniaB = true;
            }
        }
        // True only when presence flips. A previous list with one "06" row and a current list with
        // none, or with only state "2" rows, gives true. A "06" row in both lists gives false even
        // if other permits changed.
        boolean bFormPermisos = !(araTeB == abansTeniaB);
        // bFormInterm compares only the training level field. The complementary training list and
        // the additional information lists enter only through their key checks above.
        boolean isModifiedForm = bFormInterm || bFormFormComp || bFormTitulacio || bFormIdiomes || bFormPermisos || bFormCertifPro || bFormCarnets;

        //Experiencia Laboral
        ArrayList expLaboral = (ArrayList) infoDem.getExperienciaProfesional();
        ArrayList expLaboralAnt = (ArrayList) infoDemAnt.getExperienciaProfesional();
        String expPK = "CAM_PK_AGR_DEM_EXP_PRO_CAM"; //PK Experiencia profesional
        String perm = "CAM_DEM_TIE_PER_OCU"; //Tiempo en la ocupacion
        // Experience rows are paired by their key, and only the time in the occupation is
        // compared. Edits to other experience columns do not count.
        boolean bExpLaboral = UtilesInfo.esCampoModificado(expLaboralAnt, expLaboral, expPK, perm);
        boolean isModifiedExpLaboral = bExpLaboral;

        // The order of the OR does not change the result. Every group was already computed above,
        // so adding a new group means computing its flag before this line and adding it here.
        return isModifiedOcuSol || isModifiedCompCerca || isModifiedDepEco || isModifiedPrefs || isModifiedExpLaboral || isModifiedForm;
    }

}

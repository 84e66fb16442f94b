package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.interfaces.InterfaceTV;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoForOcu;
import net.obj.UtilesInfo;

public class UtilesServidorDem {

    /**
     * Merges an incoming occupational training entry into the demand. It recomputes the entry's
     * hours from the specialty catalog, shares units with sibling entries, then either merges the
     * entry into its match or appends it. It always returns true.
     */
    public boolean recibirFormacionOcupacional(InfoError oInfoError,InterfaceTV oIntTV,InfoDem oInfoDem,InfoForOcu oInfoForOcu){
        boolean bRetorno = true;
        boolean bCompleta = true;
        boolean bModificado = false;

        List aInfoForOcuDem = oInfoDem.getFormacionOcupacional();
        ArrayList aUnidCompDem = new ArrayList();

        Map infoForOcuDem = null;

        String sEspecInfoForOcu = (String)oInfoForOcu.get("CAM_DEM_ESP_FOR");
        HashMap hEspecDem = new HashMap();


        for(int i=0; i<aInfoForOcuDem.size(); i++) {

            Map hInfoForOcu = (Map)aInfoForOcuDem.get(i);
            String sEspecInfoForOcuDem = (String)hInfoForOcu.get("CAM_DEM_ESP_FOR");

            // A match needs equal type, area and family, and a specialty that is equal or null on
            // both sides. The incoming entry must also have a non-null CAM_PK_AGR_DEM_FOR_OCU;
            // without that key it is always appended as new, even if an identical entry exists.
            if(hInfoForOcu.get("CAM_DEM_IND_TIP_FOR").equals(oInfoForOcu.get("CAM_DEM_IND_TIP_FOR")) &&
                    hInfoForOcu.get("CAM_DEM_ARE_CON").equals(oInfoForOcu.get("CAM_DEM_ARE_CON")) &&
                    hInfoForOcu.get("CAM_DEM_FAM_PRO").equals(oInfoForOcu.get("CAM_DEM_FAM_PRO")) &&
                    ((sEspecInfoForOcu == null && sEspecInfoForOcuDem == null) || (sEspecInfoForOcu != null && sEspecInfoForOcuDem != null && sEspecInfoForOcu.equals(sEspecInfoForOcuDem))) &&
                    oInfoForOcu.get("CAM_PK_AGR_DEM_FOR_OCU") != null) {

                bModificado = true;
                infoForOcuDem = hInfoForOcu;
                break;
            }
        }

        if(sEspecInfoForOcu != null) {

            String sHorasEsp = oIntTV.getElemento("ESPEFORM-HORAESPE",sEspecInfoForOcu,"CAM_DEM_ESP_FOR");
            // With no hour limit for the specialty, 100000 is the cap, so totals below it are kept
            // as computed.
            if(sHorasEsp == null) {
                sHorasEsp = "100000";
            }

            int numHorasEsp = (new Integer(sHorasEsp)).intValue();      


            InfoForOcu infoForOcuDemAux = new InfoForOcu();
            for(int i =0; i<aInfoForOcuDem.size(); i++){

                // The holder is cleared and refilled for each entry, so getUnidadesCompetencia
                // reads that entry's units.
                infoForOcuDemAux.clear();
                infoForOcuDemAux.putAll((Map)aInfoForOcuDem.get(i));

                if(infoForOcuDemAux.get("CAM_ESTADO") == null || !infoForOcuDemAux.get("CAM_ESTADO").equals("2")){

                    String sEspecAux = (String)infoForOcuDemAux.get("CAM_DEM_ESP_FOR");
                    List aUnidCompDemAux = infoForOcuDemAux.getUnidadesCompetencia();

                    // Only the first entry not in state "2" seen for each specialty decides its
                    // flag: "S" if it has no competence units, "N" otherwise. Later entries of
                    // that specialty never change it.
                    if(!hEspecDem.containsKey(sEspecAux)){
                        if(aUnidCompDemAux.isEmpty()){
                            hEspecDem.put(sEspecAux, "S");
                        }
                        else {
                            hEspecDem.put(sEspecAux, "N");
                        }
                    }

                    if(aUnidCompDemAux != null && !aUnidCompDemAux.isEmpty()){
                        for(int j=0; j<aUnidCompDemAux.size(); j++){

                            Map unidComp = (Map)aUnidCompDemAux.get(j);
                            String codUnidComp = (String) unidComp.get("CAM_DEM_UNI_COM");
                            String sEstadoUnid = (String)unidComp.get("CAM_ESTADO");

                            // Collects each unit code once, and only from units in state "0" of
                            // entries not in state "2".
                            if(!aUnidCompDem.contains(codUnidComp) && sEstadoUnid.equals("0")) {
                                aUnidCompDem.add(codUnidComp);                                   
                            }
                        }
                    }
                }
            }

            List unidComp = oInfoForOcu.getUnidadesCompetencia();
            // bCompleta stays true only when obtenerItemsNoBorrados returns no units for the
            // incoming entry. Any unit it returns sends the entry down the insertion path below.
            if(UtilesInfo.obtenerItemsNoBorrados(unidComp).size() > 0){
                bCompleta = false;
            }

            if(bCompleta) {


                if (hEspecDem.containsKey(sEspecInfoForOcu)) {
                    // With "S", only the end date is copied to every entry of the same specialty.
                    if (hEspecDem.get(sEspecInfoForOcu).equals("S")) {

                        String sFechaFin = (String)oInfoForOcu.get("CAM_DEM_FEC_FIN_FOR");

                        for(int i =0; i<aInfoForOcuDem.size(); i++){

                            Map hInfoForOcu = (Map)aInfoForOcuDem.get(i);

                            if(hInfoForOcu.get("CAM_DEM_ESP_FOR").equals(oInfoForOcu.get("CAM_DEM_ESP_FOR"))) {
                                hInfoForOcu.put("CAM_DEM_FEC_FIN_FOR",sFechaFin);
                            }
                        }
                    }

                    else {
                        // With "N", each same-specialty entry gets its hours recomputed on a copy
                        // with the catalog units it lacks, then capped. Its units are reduced to
                        // consulted ones and marked "2".
                        String sFechaFin = (String)oInfoForOcu.get("CAM_DEM_FEC_FIN_FOR");
                        Map mUC = oIntTV.getElementos("UNIDCOMP-ESPEFORM",sEspecInfoForOcu,"CAM_DEM_UNI_COM");

                        for(int i =0; i<aInfoForOcuDem.size(); i++){

                            Map hInfoForOcu = (Map)aInfoForOcuDem.get(i);

                            if(hInfoForOcu.get("CAM_DEM_ESP_FOR").equals(oInfoForOcu.get("CAM_DEM_ESP_FOR"))) {

                                InfoForOcu infoForOcuAux = new InfoForOcu();
                                infoForOcuAux.putAll((Map)aInfoForOcuDem.get(i));

                                List uniCompDemAux = infoForOcuAux.getUnidadesCompetencia();

                                Iterator unidades = mUC.keySet().iterator();
                                int numHorasTotal = java.lang.Integer.parseInt((String) infoForOcuAux.get("CAM_DEM_HOR_FOR"));

                                while (unidades.hasNext()) {

                                    String unidCompAux = (String) unidades.next();

                                    if(!UtilesInfo.contieneValor(uniCompDemAux,unidCompAux,"CAM_DEM_UNI_COM")) {

                                        String sUnidCompHor = (String)oIntTV.getElemento("UNIDCOMP-HORASUCO",unidCompAux,"CAM_DEM_UNI_COM");
                                        // Code "0000" is checked before parsing, so it never adds
                                        // hours and needs no UNIDCOMP-HORASUCO value. Any other
                                        // code must have a numeric value or parseInt throws.
                                        if(!unidCompAux.equalsIgnoreCase("0000")){
                                            numHorasTotal += java.lang.Integer.parseInt(sUnidCompHor);
                                        }
                                    }
                                }

                                infoForOcuAux.put("CAM_DEM_FEC_FIN_FOR",sFechaFin);

                                if(numHorasTotal < numHorasEsp) {
                                    infoForOcuAux.put("CAM_DEM_HOR_FOR",java.lang.Integer.toString(numHorasTotal));
                                }
                                else {
                                    infoForOcuAux.put("CAM_DEM_HOR_FOR",java.lang.Integer.toString(numHorasEsp));
                                }

                                List cons = UtilesInfo.obtenerConsultados (infoForOcuAux.getUnidadesCompetencia());
                                infoForOcuAux.setUnidadesCompetencia(cons);

                                UtilesInfo.modificarCampoHija(cons,"CAM_ESTADO","2");

                            }
                        }
                    }
                }


                // Adds the hours of every catalog unit of the specialty that the incoming list
                // lacks. Example: 200 hours and catalog units of 50 and 80 hours plus "0000", none
                // held, gives 200 + 50 + 80 = 330. With a cap of 300 the stored value is 300.
                Map mUC = oIntTV.getElementos("UNIDCOMP-ESPEFORM",sEspecInfoForOcu,"CAM_DEM_UNI_COM");

                Iterator unidades = mUC.keySet().iterator();
                // CAM_DEM_HOR_FOR must hold a numeric string, or the Integer constructor throws
                // NumberFormatException.
                int numHorasTotal = (new Integer((String) oInfoForOcu.get("CAM_DEM_HOR_FOR"))).intValue();


                while (unidades.hasNext()) {
                    String unidCompAux = (String) unidades.next();

                    if(!UtilesInfo.contieneValor(unidComp,unidCompAux,"CAM_DEM_UNI_COM")) {

                        String sUnidCompHor = (String)oIntTV.getElemento("UNIDCOMP-HORASUCO",unidCompAux,"CAM_DEM_UNI_COM");
                        if(!unidCompAux.equalsIgnoreCase("0000")){
                            numHorasTotal += java.lang.Integer.parseInt(sUnidCompHor);
                        }
                    }
                }

                // Stored hours are the smaller of the total and numHorasEsp.
                if(numHorasTotal < numHorasEsp) {
                    oInfoForOcu.put("CAM_DEM_HOR_FOR", (new Integer(numHorasTotal)).toString());
                }
                else {
                    oInfoForOcu.put("CAM_DEM_HOR_FOR", (new Integer(numHorasEsp)).toString());
                }
                
            }

            if(!bCompleta) {

                List unidCompIns = UtilesInfo.obtenerInsertados(unidComp);

                String sNumHoras = (String) oInfoForOcu.get("CAM_DEM_HOR_FOR");
                // Same numeric requirement for CAM_DEM_HOR_FOR as above.
                int numHorasTotal = (new Integer(sNumHoras)).intValue();

                for(int i = 0; i<unidCompIns.size() ; i ++){

                    Map hUnidComp = (Map)unidCompIns.get(i);

                    String codUnidComp = (String)hUnidComp.get("CAM_DEM_UNI_COM");

                    // Inserted units already held by the demand are skipped here. Held catalog
                    // units missing from the incoming list are added below, so no unit is counted
                    // twice.
                    if(!aUnidCompDem.contains(codUnidComp)) {

                        String sUnidCompHor = (String)oIntTV.getElemento("UNIDCOMP-HORASUCO",codUnidComp,"CAM_DEM_UNI_COM");
                        if(!codUnidComp.equalsIgnoreCase("0000")){
                            numHorasTotal += java.lang.Integer.parseInt(sUnidCompHor);

                        }
                    }
                }


                Map mUC = oIntTV.getElementos("UNIDCOMP-ESPEFORM",(String)oInfoForOcu.get("CAM_DEM_ESP_FOR"),"CAM_DEM_UNI_COM");

                Iterator unidades = mUC.keySet().iterator();


                while (unidades.hasNext()) {
                    String unidCompAux = (String) unidades.next();

                    // Catalog units held in state "0" elsewhere in the demand but missing here are
                    // appended with state "3", and their hours are added.
                    if(aUnidCompDem.contains(unidCompAux)) {

                        if(!UtilesInfo.contieneValor(unidComp,unidCompAux,"CAM_DEM_UNI_COM")) {

                            String sUnidCompHor = (String)oIntTV.getElemento("UNIDCOMP-HORASUCO",unidCompAux,"CAM_DEM_UNI_COM");
                            if(!unidCompAux.equalsIgnoreCase("0000")){
                                numHorasTotal +=  java.lang.Integer.parseInt(sUnidCompHor);
                            }

                            HashMap hUnidCompAux = new HashMap();
                            hUnidCompAux.put("CAM_DEM_UNI_COM",unidCompAux);
                            hUnidCompAux.put("CAM_ESTADO","3");
                            unidComp.add(hUnidCompAux);
                        }
                    }
                }


                if(numHorasTotal < numHorasEsp) {
                    oInfoForOcu.put("CAM_DEM_HOR_FOR", (new Integer(numHorasTotal)).toString());
                }
                else {
                    oInfoForOcu.put("CAM_DEM_HOR_FOR", (new Integer(numHorasEsp)).toString());
                }

                // Order matters. actualizarEspecialidad first pulls in the units of sibling
                // entries with the same specialty. Then actualizarEspecialidades pushes this
                // entry's inserted units out to those siblings. Only then is completeness checked,
                // on the merged list.
                actualizarEspecialidad(oIntTV,oInfoDem,oInfoForOcu);

                actualizarEspecialidades(oIntTV,oInfoDem,oInfoForOcu);

                boolean bEspecCompleta = especialidadCompleta(oIntTV,oInfoForOcu);

                // Once every catalog unit is present, only consulted units are kept, and all of
                // them are marked "2".
                if(bEspecCompleta) {

                    List cons = UtilesInfo.obtenerConsultados(oInfoForOcu.getUnidadesCompetencia());

                    oInfoForOcu.setUnidadesCompetencia(cons);

                    UtilesInfo.modificarCampoHija(cons,"CAM_ESTADO","2");                        
                }


            }

        }


        // The incoming state is overwritten here, whatever the helpers set: "1" when merged into
        // the matched entry, "3" when appended.
        if(bModificado) {
            oInfoForOcu.put("CAM_ESTADO", "1");
            infoForOcuDem.putAll(oInfoForOcu);
        }
        else {
            oInfoForOcu.put("CAM_ESTADO", "3");
            aInfoForOcuDem.add(oInfoForOcu);
        }


        return bRetorno;
    }


    /**
     * True when every catalog unit of the specialty appears in AGR_DEM_UNI_COM. With a null or
     * empty list, true only if the catalog is null or empty.
     */
    private boolean especialidadCompleta (InterfaceTV oIntTV,Map oInfoForOcu) {

        boolean completa = true;

        String sEspec = (String) oInfoForOcu.get("CAM_DEM_ESP_FOR"); 
        List aUC = (List)oInfoForOcu.get("AGR_DEM_UNI_COM");
        Map mUC = oIntTV.getElementos("UNIDCOMP-ESPEFORM",sEspec,"CAM_DEM_UNI_COM");

        if(aUC != null && !aUC.isEmpty()){
            Iterator unidades = mUC.keySet().iterator();

            while(unidades.hasNext()) {

                String unidCompAux = (String) unidades.next();

                if(!UtilesInfo.contieneValor(aUC,unidCompAux,"CAM_DEM_UNI_COM")) {
                    completa = false;
                    break;
                }
            }
        }
        else {
            if(mUC != null && !mUC.isEmpty()) {
                completa = false;
            }
        }

        return completa;
    }

    /**
     * Works on every other entry of the same specialty that differs in type, area or family.
     * Catalog units found among this entry's inserted units but missing there are appended with
     * state "3". Each such unit adds its hours, copies the end date and raises state "0" to "1".
     * The hours are then capped, and a complete entry keeps only consulted units, marked "2".
     */
    private void actualizarEspecialidades (InterfaceTV oIntTV,InfoDem oInfoDem,InfoForOcu oInfoForOcu) {

        List forOcupDem = oInfoDem.getFormacionOcupacional();

        String sEspec = (String)oInfoForOcu.get("CAM_DEM_ESP_FOR");
        List unidComp = UtilesInfo.obtenerInsertados(oInfoForOcu.getUnidadesCompetencia());
        String sFechaFin = (String)oInfoForOcu.get("CAM_DEM_FEC_FIN_FOR");

        for(int i = 0;i<forOcupDem.size();i++) {

            Map infoForOcuDem = (Map)forOcupDem.get(i);
            List unidCompDem = (List)infoForOcuDem.get("AGR_DEM_UNI_COM");

            if(infoForOcuDem.get("CAM_DEM_ESP_FOR") != null &&
                infoForOcuDem.get("CAM_DEM_ESP_FOR").equals(sEspec) &&
                (!infoForOcuDem.get("CAM_DEM_IND_TIP_FOR").equals(oInfoForOcu.get("CAM_DEM_IND_TIP_FOR")) ||
                !infoForOcuDem.get("CAM_DEM_ARE_CON").equals(oInfoForOcu.get("CAM_DEM_ARE_CON")) ||
                !infoForOcuDem.get("CAM_DEM_FAM_PRO").equals(oInfoForOcu.get("CAM_DEM_FAM_PRO")))) {

                Map mUC = oIntTV.getElementos("UNIDCOMP-ESPEFORM",(String)infoForOcuDem.get("CAM_DEM_ESP_FOR"),"CAM_DEM_UNI_COM");
                Iterator unidades = mUC.keySet().iterator();
                int numHorasTotal = Integer.parseInt((String)infoForOcuDem.get("CAM_DEM_HOR_FOR"));

                while (unidades.hasNext()) {
                    String unidCompAux = (String) unidades.next();

                    if(UtilesInfo.contieneValor(unidComp,unidCompAux,"CAM_DEM_UNI_COM") &&
                        !UtilesInfo.contieneValor(unidCompDem,unidCompAux,"CAM_DEM_UNI_COM")) {

                        infoForOcuDem.put("CAM_DEM_FEC_FIN_FOR",sFechaFin);

                        String sUnidCompHor = (String)oIntTV.getElemento("UNIDCOMP-HORASUCO",unidCompAux,"CAM_DEM_UNI_COM");
                        if(!unidCompAux.equalsIgnoreCase("0000")){
                            numHorasTotal += java.lang.Integer.parseInt(sUnidCompHor);
                        }


                        HashMap hUnidCompAux = new HashMap();
                        hUnidCompAux.put("CAM_DEM_UNI_COM",unidCompAux);
                        hUnidCompAux.put("CAM_ESTADO","3");
                        unidCompDem.add(hUnidCompAux);
                        if(infoForOcuDem.get("CAM_ESTADO").toString().equalsIgnoreCase("0")) {
                            infoForOcuDem.put("CAM_ESTADO","1");
                        }
                    }
                }

                infoForOcuDem.put("AGR_DEM_UNI_COM",unidCompDem);

                // The cap is looked up for each sibling, with the same 100000 default.
                String sHorasEsp = oIntTV.getElemento("ESPEFORM-HORAESPE",(String)infoForOcuDem.get("CAM_DEM_ESP_FOR"),"CAM_DEM_ESP_FOR");
                if(sHorasEsp == null) {
                    sHorasEsp = "100000";
                }

                int numHorasEsp = Integer.parseInt(sHorasEsp);

                if(numHorasTotal < numHorasEsp) {

                    infoForOcuDem.put("CAM_DEM_HOR_FOR",Integer.toString(numHorasTotal));
                }
                else {

                    infoForOcuDem.put("CAM_DEM_HOR_FOR",Integer.toString(numHorasEsp));
                }            

                boolean bEspecCompleta = especialidadCompleta(oIntTV,infoForOcuDem);

                if(bEspecCompleta) {

                    List cons = UtilesInfo.obtenerConsultados((List)infoForOcuDem.get("AGR_DEM_UNI_COM"));

                    infoForOcuDem.put("AGR_DEM_UNI_COM",cons);

                    UtilesInfo.modificarCampoHija((List)infoForOcuDem.get("AGR_DEM_UNI_COM"),"CAM_ESTADO","2");                        
                }

            }
        }
    }

    /**
     * Pulls into this entry the units of same-specialty siblings that it lacks, with state "3".
     * Their hours are added and state "0" is raised to "1"; the hours are then capped.
     */
    private void actualizarEspecialidad (InterfaceTV oIntTV,InfoDem oInfoDem,InfoForOcu oInfoForOcu){

        String sEsp = (String)oInfoForOcu.get("CAM_DEM_ESP_FOR"); 
        String sHorasEsp = oIntTV.getElemento("ESPEFORM-HORAESPE",sEsp,"CAM_DEM_ESP_FOR");

        if(sHorasEsp == null) {
            sHorasEsp = "100000";
        }

        int numHorasEsp = (new Integer(sHorasEsp)).intValue();

        List aInfoForOcuDem = oInfoDem.getFormacionOcupacional(); 
        List unidComp = UtilesInfo.obtenerItemsNoBorrados(oInfoForOcu.getUnidadesCompetencia());
        int numHorasTotal = (new Integer((String) oInfoForOcu.get("CAM_DEM_HOR_FOR"))).intValue();

        for(int i = 0 ; i< aInfoForOcuDem.size() ;i++) {

            Map infoForOcuAux = (Map)aInfoForOcuDem.get(i);                     
            List unidCompAux = (List)infoForOcuAux.get("AGR_DEM_UNI_COM");

            if(infoForOcuAux.get("CAM_DEM_ESP_FOR") != null &&
                infoForOcuAux.get("CAM_DEM_ESP_FOR").equals(oInfoForOcu.get("CAM_DEM_ESP_FOR")) &&
                (!infoForOcuAux.get("CAM_DEM_IND_TIP_FOR").equals(oInfoForOcu.get("CAM_DEM_IND_TIP_FOR")) ||
                !infoForOcuAux.get("CAM_DEM_ARE_CON").equals(oInfoForOcu.get("CAM_DEM_ARE_CON")) ||
                !infoForOcuAux.get("CAM_DEM_FAM_PRO").equals(oInfoForOcu.get("CAM_DEM_FAM_PRO")))) {

                for(int j = 0; j< unidCompAux.size();j++){

                    Map hUnidComp = (Map)unidCompAux.get(j);

                    String sCodUni = (String)hUnidComp.get("CAM_DEM_UNI_COM");
                    // unidComp grows inside this loop, so a unit held by several matching entries
                    // is added, and its hours counted, only once.
                    if(!UtilesInfo.contieneValor(unidComp,sCodUni,"CAM_DEM_UNI_COM")) {

                        String sUnidCompHor = (String)oIntTV.getElemento("UNIDCOMP-HORASUCO",sCodUni,"CAM_DEM_UNI_COM");
                        if(!sCodUni.equalsIgnoreCase("0000")){
                            numHorasTotal += java.lang.Integer.parseInt(sUnidCompHor); 
                        }

                        HashMap hUnidCompAux = new HashMap();
                        hUnidCompAux.put("CAM_DEM_UNI_COM",sCodUni);
                        hUnidCompAux.put("CAM_ESTADO","3");
                        unidComp.add(hUnidCompAux);
                        if(oInfoForOcu.get("CAM_ESTADO").toString().equalsIgnoreCase("0")) {
                            oInfoForOcu.put("CAM_ESTADO","1");
                        }
                    }
                }
            }
        }

        // The list set here is what obtenerItemsNoBorrados returned plus the units added above. It
        // replaces the entry's previous unit list.
        oInfoForOcu.setUnidadesCompetencia(unidComp);

        if(numHorasTotal < numHorasEsp) {

            oInfoForOcu.put("CAM_DEM_HOR_FOR",(new Integer(numHorasTotal)).toString());
        }
        else {

            oInfoForOcu.put("CAM_DEM_HOR_FOR",(new Integer(numHorasEsp)).toString());
        }
    }


}

package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoPfs;
import net.util.DeepClone;
import net.util.datos.ordenacion.OrdenadorFecha;

import org.apache.log4j.Logger;

/**
 * Helpers for demand histories and renovation dates. Records are maps keyed by CAM_* field names,
 * and several methods change the list or Fecha passed in rather than a copy.
 */
public class UtilesServidorDem {
    static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

    /**
     * Elimina del historial las bajas seguidas de una situacion con causa 703 cuya fecha de inicio es anterior
     * al 04-05-2005. Recorre el historial en orden cronologico tanto si viene ordenado ascendente como descendente.
     */
    private ArrayList eliminarBajasAltaRecBajaErronea(ArrayList historial) throws Exception {
        try {
            if (historial != null && !historial.isEmpty()) {
                ArrayList histAux = (ArrayList)DeepClone.clone(historial);
                // The order is judged from the first and last start dates only, and equal dates
                // take the ascending branch.
                Map mPosIni = (Map)historial.get(0);
                String fechaIni = (String)mPosIni.get("CAM_DEM_HIS_SIT_ADM_FEC_INI");
                Fecha fFechaIni = new Fecha(fechaIni);
                Map mPosFin = (Map)historial.get(historial.size() - 1);
                String fechaFin = (String)mPosFin.get("CAM_DEM_HIS_SIT_ADM_FEC_INI");
                Fecha fFechaFin = new Fecha(fechaFin);

                //Historial en orden descendente: la situacion siguiente esta en la posicion anterior
                if (fFechaIni != null && fFechaFin != null && fFechaIni.comparaFechas(fFechaFin,false) > 0) {
                    Fecha fechaMayo = new Fecha("04-05-2005");
                    // Runs down to 1 because each entry is compared with the next situation at i -
                    // 1. The first entry is never tested for code "B".
                    for (int i = histAux.size() - 1; i > 0; i--){
                        Map mHistAux = (Map)histAux.get(i);
                        String codigo = (String)mHistAux.get("CAM_DEM_HIS_SIT_ADM_COD_SIT");
                        if (codigo != null && codigo.equalsIgnoreCase("B")) {
                            Map mHistSig = (Map)histAux.get(i - 1);
                            String causa = (String)mHistSig.get("CAM_DEM_HIS_SIT_ADM_CAU_SIT");
                            if (causa != null && causa.equalsIgnoreCase("703")) {
                                String fechaInicio = (String)mHistSig.get("CAM_DEM_HIS_SIT_ADM_FEC_INI");
                                fFechaIni = new Fecha(fechaInicio);
                                if (fFechaIni != null && fFechaIni.comparaFechas(fechaMayo,false) < 0) {
                                    // The loop reads the clone, so removing from historial never
                                    // shifts the indexes being read. indexOf finds the original
                                    // entry by map content, because the clone holds different map
                                    // objects with equal contents.
                                    historial.remove(historial.indexOf(mHistAux));
                                }
                            }
                        }
                    }
                } else {
                    //Historial en orden ascendente: la situacion siguiente esta en la posicion posterior
                    Fecha fechaMayo = new Fecha("04-05-2005");
                    // Stops one before the end because the next situation is at i + 1. The last
                    // entry is never tested for code "B".
                    for (int i = 0; i < histAux.size() - 1; i++){
                        Map mHistAux = (Map)histAux.get(i);
                        String codigo = (String)mHistAux.get("CAM_DEM_HIS_SIT_ADM_COD_SIT");
                        if (codigo != null && codigo.equalsIgnoreCase("B")) {
                            Map mHistSig = (Map)histAux.get(i + 1);
                            String causa = (String)mHistSig.get("CAM_DEM_HIS_SIT_ADM_CAU_SIT");
                            if (causa != null && causa.equalsIgnoreCase("703")) {
                                String fechaInicio = (String)mHistSig.get("CAM_DEM_HIS_SIT_ADM_FEC_INI");
                                fFechaIni = new Fecha(fechaInicio);
                                if (fFechaIni != null && fFechaIni.comparaFechas(fechaMayo,false) < 0) {
                                    historial.remove(historial.indexOf(mHistAux));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            myLog.error("Error al eliminar las bajas del historial",e);
            throw e;
        }
        if (myLog.isDebugEnabled()) {
            myLog.debug("Historiales Borrados" + historial);
        }
        return historial;
    }


    /**
     * Ordena el historial de forma ascendente por el campo de fecha indicado si la primera fecha es posterior a la ultima.
     */
    private ArrayList ordenaAsc(ArrayList historial, String criterio) throws Exception {
        // The list must be non-empty. It is sorted in place, and only when the first date is later
        // than the last, so a list whose ends are already in ascending order is returned
        // untouched.
        Map mPosIni = (Map)historial.get(0);
        String fechaIni = (String)mPosIni.get(criterio);
        Fecha fFechaIni = new Fecha(fechaIni);
        Map mPosFin = (Map)historial.get(historial.size() - 1);
        String fechaFin = (String)mPosFin.get(criterio);
        Fecha fFechaFin = new Fecha(fechaFin);
        if (fFechaIni != null && fFechaFin != null && fFechaIni.comparaFechas(fFechaFin,false) > 0) {
            Collections.sort(historial, new OrdenadorFecha(criterio, true));
        }
        return historial;
    }


    /**
     * Removes periods whose end date is earlier than their start date. Entries missing either
     * date, and those ending on their start date, stay. Modifies and returns the same list, and
     * null or empty is returned as given.
     */
    private ArrayList eliminarPeriodosERE(ArrayList historial) throws Exception {
        try {
            if (historial == null || historial.isEmpty()) return historial;
            ArrayList histAux = (ArrayList)DeepClone.clone(historial);

            // posicion is the index of the current entry in historial, which shrinks as entries
            // are removed, so it advances only when an entry is kept. Example: for entries A
            // (valid), B (end before start) and C, posicion is 1 after A, remove(1) drops B, and
            // C, now at index 1, moves posicion to 2.
            int posicion = 0;
            for (int i = 0; i < histAux.size(); i++){
                Map mHistAux = (Map)histAux.get(i);
                String fechaInicio = (String)mHistAux.get("CAM_DEM_HIS_PER_ERE_FEC_INI");
                String fechaFin = (String)mHistAux.get("CAM_DEM_HIS_PER_ERE_FEC_FIN");

                if (fechaInicio == null || fechaFin == null) {
                    posicion++;
                    continue;
                }
                Fecha fFechaInicio = new Fecha(fechaInicio);
                Fecha fFechaFin = new Fecha(fechaFin);
                if (fFechaFin.comparaFechas(fFechaInicio,false)<0) {
                    historial.remove(posicion);
                } else{
                    posicion++;
                }

            }

        } catch (Exception e) {
            myLog.error("Error al eliminar las bajas del historial",e);
            throw e;
        }
        if (myLog.isDebugEnabled()) {
            myLog.debug("Historiales eliminados ERE" + historial);

        }
        return historial;
    }


    /**
     * Metodo que calcula la fecha de renovacion de los extranjeros no comunitarios. Se hacen dos comprobaciones:
     * 1.-Teniendo en cuenta la fecha de fin de vigencia de la autorizacion + PARAM:dias, comprobamos si la fecha prevista de
     * renovacion es mayor o igual; si lo es, se establece como referencia, en otro caso la referencia es la fecha de fin de
     * vigencia de la autorizacion de residencia + PARAM:dias.
     * 2.-Si la fecha de renovacion propuesta es posterior a la fecha de referencia, se sustituye por esta.
     * @param oInfoPfs: La informacion de la persona
     * @param oSesionUsuario: La informacion de la sesion para obtener valores de parametrizaciones, conexion con la BBDD,....
     * @param oFechaRenovacion: La fecha de renovacion propuesta por otros calculos del sistema
     * @param siDiscapacidadEspecial: Una variable boolean para saber si la persona tiene discapacidad especial
     * @param codSituacionLaboral: El codigo de situacion laboral de la persona
     * @param bProcAut: Nos indica si existe un proceso autorizacion en curso
     * @param numFechasRenovacion: El numero de fechas de renovacion
     * @return Un mapa con la fecha de renovacion y el numero de fechas de renovacion
     */
    public HashMap calculoFecRenExtranjerosNoCom(InfoPfs oInfoPfs,InterfaceSesionUsuario oSesionUsuario,Fecha oFechaRenovacion, boolean siDiscapacidadEspecial, String codSituacionLaboral, boolean bProcAut, int numFechasRenovacion, Entidades entidad, String municipio) throws Exception {
        HashMap hmRetorno=new HashMap();
        if (myLog.isDebugEnabled())
        myLog.debug ("+++++++++++++++++ La persona fisica lleva " + oInfoPfs);
        try{
        try{
        // Only people with a non-empty authorization type and a document type other than "U" are
        // recalculated. Everyone else gets back the received date and count unchanged. A null
        // document type throws here and ends in the Throwable catch with an empty map.
        if (oInfoPfs.get("CAM_PFS_TIP_AUT_ADM") != null && !((String)oInfoPfs.get("CAM_PFS_TIP_AUT_ADM")).equals("") && !((String)oInfoPfs.get("CAM_PFS_TIP_DOC")).equals("U")) {
        //Calculamos la fecha de referencia, su puede ser la prevista de renovacion o la de cadicidad de autorizacion
        String sFechaCadAutAdm = (String)oInfoPfs.get("CAM_PFS_FEC_CAD_AUT_ADM");
        Fecha fFechaCadAutAdm = new Fecha(sFechaCadAutAdm);
        String sFechaSolRenoAutAdm = (String)oInfoPfs.get("CAM_PFS_FEC_SOL_REN_AUT_ADM");
        String sFechaPrevRenoAutAdm = (String)oInfoPfs.get("CAM_PFS_FEC_PRE_REN_AUT_ADM");
        Fecha fNuevaFecha = null;
        Fecha fFechaPrevRenoAutAdm = null;
        String sDiasFinVige = oSesionUsuario.getValor("DIES_FI_VIGE_AUT");
        // Without the session parameter, 7 days are added to the expiry date.
        sDiasFinVige = (sDiasFinVige != null) ? sDiasFinVige : "7";
        if (myLog.isDebugEnabled())
        myLog.debug ("+++++++++++++++++ Fecha fin vigencia " +sFechaCadAutAdm);
        if (myLog.isDebugEnabled())
        myLog.debug ("+++++++++++++++++ Fecha solicitud renovación " +sFechaSolRenoAutAdm);
        if (myLog.isDebugEnabled())
        myLog.debug ("+++++++++++++++++ Fecha prevista renovación " +sFechaPrevRenoAutAdm);
        if (myLog.isDebugEnabled())
        myLog.debug ("+++++++++++++++++ Parametro dias fin vigencia " +sDiasFinVige);
        //Si tenemos fecha de renovacion
        if (sFechaPrevRenoAutAdm != null && ! sFechaPrevRenoAutAdm.equals("")) {
            fFechaPrevRenoAutAdm = new Fecha(sFechaPrevRenoAutAdm);
            // sumaDias changes fFechaCadAutAdm in place, so from here on it holds expiry plus the
            // days parameter. Example: expiry on day 10 with 7 days gives day 17. A planned
            // renewal on day 20 is kept as the reference, while one on day 15 gives day 17. A
            // non-numeric parameter throws and ends in the Throwable catch.
            fFechaCadAutAdm.sumaDias(Integer.parseInt(sDiasFinVige));
            //Si la fecha de renovacion es mayor o igual que la de caducidad mas dias
            if (fFechaPrevRenoAutAdm.comparaFechas(fFechaCadAutAdm) >= 0) {
                if (myLog.isDebugEnabled())
                myLog.debug("+++++++++++++++++ 1 ");
                fNuevaFecha = (Fecha)DeepClone.clone(fFechaPrevRenoAutAdm);
            } else {
                if (myLog.isDebugEnabled())
                myLog.debug ("+++++++++++++++++ 2 ");
                fNuevaFecha = (Fecha)DeepClone.clone(fFechaCadAutAdm);
            }
        } else {
            if (myLog.isDebugEnabled())
            myLog.debug ("+++++++++++++++++ 3 ");
            fFechaCadAutAdm.sumaDias(Integer.parseInt(sDiasFinVige));
            fNuevaFecha = (Fecha)DeepClone.clone(fFechaCadAutAdm);
        }
        //Comprobamos si la fecha de renovacion obtenida, anteriormente, es anterior a la fecha inicial de renovacion
        if (oFechaRenovacion.comparaFechas(fNuevaFecha) > 0) {
            if (myLog.isDebugEnabled())
            myLog.debug ("+++++++++++++++++ La fecha de renovación nueva es anterior a la calculada ");
            // The proposed date is replaced only when it is later than the reference. An earlier
            // or equal proposal is kept, and the count is then left as received.
            oFechaRenovacion = (Fecha)DeepClone.clone(fNuevaFecha);
            numFechasRenovacion = 1;
            //En el caso de que se trate de una persona con discapacidad especial, ocupada o con tramitacion automatica en curso se
            //genera sólo un registro de citación en la fecha prevista de renovación
            if (( siDiscapacidadEspecial || (codSituacionLaboral != null && codSituacionLaboral.equalsIgnoreCase("01"))) || bProcAut ) {
                if (myLog.isDebugEnabled())
                myLog.debug("+++++++++++++++++Es discapacitado especial o ocupado sólo calculamos una fecha de renovación");
                numFechasRenovacion = 1;
            }
        }
        //Si la fecha Calculada es festivo en el municipio Para volver a sacar la fecha a nivel de municipio
        while(entidad.esFestivo(oFechaRenovacion.toString(),municipio) || !oFechaRenovacion.esLaborable()) {
           // Moves the date forward one day at a time until it is neither a holiday in the
           // municipality nor a non-working day. Unless it was replaced above, this Fecha is the
           // caller's own object, so the caller sees the change.
           oFechaRenovacion.sumaDias(1);
           if (myLog.isDebugEnabled()) myLog.debug("Fecha renovacion al aplicar esFestivo y esLaborable" + oFechaRenovacion);
        }
        if (myLog.isDebugEnabled())
            myLog.debug ("+++++++++++++++++ La fecha nueva calculada es " + oFechaRenovacion);
        }
        // The count is returned as a string, under the same key that
        // balanceoRenovacionesHaciaDelante reads and writes.
        hmRetorno.put("numFechasRenovacion",numFechasRenovacion+"");
        hmRetorno.put("oFechaRenovacion",oFechaRenovacion);
        return hmRetorno;
        }catch(Exception e){
          myLog.error("Error en calculoFecRenExtranjerosNoCom",e);
          throw e;
        }
        }catch(Throwable t){
          // Every failure ends here, including the exception logged and rethrown by the inner
          // catch, so this method never propagates an error. The caller gets the map as filled so
          // far, which is empty unless the puts above already ran.
          return hmRetorno;
        }
    }


    /**
     * Metodo donde se realiza el balanceo de citaciones hacia delante.
     * El balanceo se basa en estudiar el numero de citaciones que ocupa la entidad al dia propuesto, si es mayor o igual
     * al maximo establecido se incrementa el dia hasta el siguiente dia laborable y no festivo.
     * Dentro de este metodo se llama al metodo en el que se comprueba si la fecha propuesta para extranjeros noc comunitarios es
     * correcta.
     * @param oInfoPfs: La informacion de la persona
     * @param oSesionUsuario: La informacion de la sesion para obtener valores de parametrizaciones, conexion con la BBDD,....
     * @param infoDem: La informacion de la demanda de la persona
     * @param siDiscapacidadEspecial: Una variable boolean para saber si la persona tiene discapacidad especial
     * @param codSituacionLaboral: El codigo de situacion laboral de la persona
     * @param bProcAut: Nos indica si existe un proceso autorizacion en curso
     * @param numFechasRenovacion: El numero de fechas de renovacion
     * @return Un mapa con la fecha de renovacion, el numero de fechas de renovacion y, en su caso, los datos de balanceo
     * @throws Exception Se producen cuando hay errores al obtener los datos de la entidad o al calcular las fechas
     */
    public HashMap balanceoRenovacionesHaciaDelante(InfoPfs oInfoPfs,InterfaceSesionUsuario oSesionUsuario,InfoDem infoDem, boolean siDiscapacidadEspecial, String codSituacionLaboral, boolean bProcAut, int numFechasRenovacion, Entidades entidad, String municipio) throws Exception{
       HashMap hmBalanceat = new HashMap();
       try{
           //Comprobamos si el solicitante es extranjero no comunitario.
           boolean bExtrajeroNoCom = false;
           if (!(oInfoPfs.get("CAM_PFS_TIP_AUT_ADM") == null || ((String)oInfoPfs.get("CAM_PFS_TIP_AUT_ADM")).equals("") || ((String)oInfoPfs.get("CAM_PFS_TIP_DOC")).equals("U")))
               bExtrajeroNoCom = true;


           String idEntidadIns = (String)infoDem.get("CAM_DEM_ID_ENT_GES_IA");
           if (myLog.isDebugEnabled())
               myLog.debug ("Valor de la entidad gestora de inscripción: " + idEntidadIns);

           InfoEntidad infoETG = entidad.getInfoEntidad(idEntidadIns);
           String sDataPropRenovOTG = (String)infoETG.get("CAM_SEG_ETG_DAT_PRO_REN");
           Fecha oDataPropRenovOTG = new Fecha(sDataPropRenovOTG);
           // Two separate objects are built from the same string. oFechaRenovacion is moved
           // forward while oDataPropRenovOTG keeps the proposed date for the comparisons and
           // results below.
           Fecha oFechaRenovacion = new Fecha(sDataPropRenovOTG);
           String sCargaMax = (String)infoETG.get("CAM_SEG_ETG_NUM_MAX_CAR");

           if (myLog.isDebugEnabled())
            myLog.debug ("Valor de CARGA_MAXIMA:" + sCargaMax + " para idEntidad: " + idEntidadIns);

           // A missing or "0" maximum load means no balancing. The proposed date is returned
           // without holiday checks, or the foreign-national calculation decides it, and no
           // balanceigOTG entry is added.
           if (sCargaMax==null || (sCargaMax!=null && sCargaMax.equalsIgnoreCase("0"))) {
              if (bExtrajeroNoCom){
                //Llamamos al metodo donde calculamos las renovaciones para los extranjeros no comunitarios
                HashMap hmRenovacionExtr = calculoFecRenExtranjerosNoCom(oInfoPfs,oSesionUsuario,oFechaRenovacion, siDiscapacidadEspecial, codSituacionLaboral, bProcAut, numFechasRenovacion, entidad, municipio);
                return hmRenovacionExtr;
              }else{
                hmBalanceat.put("oFechaRenovacion",oDataPropRenovOTG);
                hmBalanceat.put("numFechasRenovacion",numFechasRenovacion+"");
                return hmBalanceat;
              }
           } else {
              int iCargaMax = new Integer(sCargaMax).intValue();
              String sNumRenovDataPropRenovOTG = (String)infoETG.get("CAM_SEG_ETG_NUM_REN");
              int numRenovDataPropRenovOTG = new Integer(sNumRenovDataPropRenovOTG).intValue();
              int numRenovLibres=0;

              // Example: a maximum of 20 with 20 renovations already on the proposed date leaves 0
              // free, so the date is moved forward. With 12 booked, 8 are free and the date is
              // kept. A missing or non-numeric count throws before this and is rethrown.
              numRenovLibres = iCargaMax - numRenovDataPropRenovOTG;

              //No hay renovaciones libres
              if (numRenovLibres <= 0) {
                    //------------------------------
                    // Balanceo hacia adelante
                    //------------------------------
                    oFechaRenovacion.sumaDias(1);

                    if (myLog.isDebugEnabled())
                        myLog.debug ("Fecha renovación OTG incrementada" + oFechaRenovacion);

                    if (myLog.isDebugEnabled())
                        myLog.debug ("municipio:" + municipio);

                    //Comprobamos si la fecha es festiva y/o laboral
                    while(entidad.esFestivo(oFechaRenovacion.toString(), municipio) || !oFechaRenovacion.esLaborable()) {
                       oFechaRenovacion.sumaDias(1);
                       if (myLog.isDebugEnabled()) myLog.debug("Fecha renovacion OTG al aplicar esFestivo y esLaborable" + oFechaRenovacion);
                    }

                    // Copied before the call because calculoFecRenExtranjerosNoCom may move this
                    // same Fecha object forward in place. The copy keeps the date balanced here
                    // for the equality check below.
                    Fecha oFechaIncrementada = (Fecha)DeepClone.clone(oFechaRenovacion);
                    //Comprobamos la fecha incrementada frente a la fecha de renovación de un extranjero no comunitario
                    if (bExtrajeroNoCom){
                        //Llamamos al metodo donde calculamos las renovaciones para los extranjeros no comunitarios
                        HashMap hmRenovacionExtr = calculoFecRenExtranjerosNoCom(oInfoPfs,oSesionUsuario,oFechaRenovacion, siDiscapacidadEspecial, codSituacionLaboral, bProcAut, numFechasRenovacion, entidad, municipio);
                        hmBalanceat.putAll(hmRenovacionExtr);
                    } else {
                        // Outside the foreign-national path the moved date is returned, and the
                        // count passes through unchanged.
                        hmBalanceat.put("oFechaRenovacion",oFechaIncrementada);
                        hmBalanceat.put("numFechasRenovacion",numFechasRenovacion+"");

                    }

                    //Si la fecha de renovación es igual a la fecha incrementada se programa el balanceo con una renovación
                    //para dicha fecha.
                    if (((Fecha)hmBalanceat.get("oFechaRenovacion")).equals(oFechaIncrementada)) {

                        String sGapOTG = (String)infoETG.get("CAM_SEG_ETG_GAP");
                        int iGapOTG = new Integer(sGapOTG).intValue();

                        // Recorded only when the foreign-national calculation left the moved date
                        // in place. The count stored is the fixed "1" and is not read from the
                        // entity for the new date.
                        HashMap balanceigOTG = new HashMap();
                        balanceigOTG.put("idEntidadIns", idEntidadIns);
                        balanceigOTG.put("numRenovDataPropRenovOTG", "1");
                        balanceigOTG.put("oFechaRenovacion",(Fecha)hmBalanceat.get("oFechaRenovacion"));
                        hmBalanceat.put("balanceigOTG",balanceigOTG);
                    }
                } else {

                    //Tenemos renovaciones libres para esa fecha
                    oFechaRenovacion = oDataPropRenovOTG;

                    //Comprobamos la fecha propuesta frente a la fecha de renovación de un extranjero no comunitario
                    if (bExtrajeroNoCom){
                        //Llamamos al metodo donde calculamos las renovaciones para los extranjeros no comunitarios
                        HashMap hmRenovacionExtr = calculoFecRenExtranjerosNoCom(oInfoPfs,oSesionUsuario,oFechaRenovacion, siDiscapacidadEspecial, codSituacionLaboral, bProcAut, numFechasRenovacion, entidad, municipio);
                        hmBalanceat.putAll(hmRenovacionExtr);
                    }else{
                        hmBalanceat.put("oFechaRenovacion",oDataPropRenovOTG);
                        hmBalanceat.put("numFechasRenovacion",numFechasRenovacion+"");

                    }

                    //Si las fecha de renovación es igual a la fecha propuesta original el ETG propuesto sí que encuentra plazas libres para poder
                    //realizar la cita de renovación.
                    if (((Fecha)hmBalanceat.get("oFechaRenovacion")).equals(oDataPropRenovOTG)){

                        //Hay que programar el balanceo sumando una unidad al número de renovaciones para dicha fecha
                        HashMap balanceigOTG = new HashMap();
                        // Recorded only when the proposed date survived the foreign-national
                        // calculation. The stored count is the current count plus one, so 12
                        // booked gives "13".
                        balanceigOTG.put("idEntidadIns", idEntidadIns);
                        balanceigOTG.put("numRenovDataPropRenovOTG", (numRenovDataPropRenovOTG+1)+"");
                        balanceigOTG.put("oFechaRenovacion",(Fecha)hmBalanceat.get("oFechaRenovacion"));
                        hmBalanceat.put("balanceigOTG",balanceigOTG);
                    }
                }
           }

        }catch(Exception e){
          myLog.error("Error en balanceoRenovacionesHaciaDelante",e);
          throw e;
        }
        return hmBalanceat;
    }




    /**
     * Método que realiza un balanceo retroactivo en función de las renovaciones por oficina que ya están programadas para una fecha dada.
     * Se retrocede hasta encontrar una fecha en la que no se alcancen las renovaciones máximas del ETG gestor. En el peor de los casos
     * se alcanza la fecha del sistema y ya no se balancea nada más.
     */
    public Fecha balanceCargaRenovaciones (InterfaceSesionUsuario oSesionUsuario, InfoDem infoDem, Fecha oFechaRenovacion, Entidades entidad, EJBFachadaDemanda fachada, String idEntidad, String municipio) throws Exception {

        //Recuperamos el valor del parámetro que activa el balanceo de renovaciones en función de la capacidad de atención de las oficinas.
        String sParamBalanceoCarga = oSesionUsuario.getValor("DMD_BAL_CAR_REN");
        if (myLog.isDebugEnabled())
            myLog.debug ("Valor de Param BALANCEO:" + sParamBalanceoCarga);

        if (sParamBalanceoCarga!=null && sParamBalanceoCarga.equalsIgnoreCase("S")) {

            String idEntidadIns = (String)infoDem.get("CAM_DEM_ID_ENT_GES_IA");
            if (myLog.isDebugEnabled())
                myLog.debug ("Valor de la entidad gestora de inscripción: " + idEntidadIns);

            InfoEntidad infoETG = entidad.getInfoEntidad(idEntidadIns);
            String sCargaMax = (String)infoETG.get("CAM_SEG_ETG_NUM_MAX_CAR");

            if (myLog.isDebugEnabled())
                myLog.debug ("Valor de CARGA_MAXIMA:" + sCargaMax + " para idEntidad: " + idEntidad);
            //Se comprueba si el balanceo de renovaciones está activo para la oficina en la que se inscribe la
            //demandante y si el número de renovaciones con previsión en la fecha alcanza el número de renovaciones máximas
            if (sCargaMax!=null && !sCargaMax.equalsIgnoreCase("0")) {
                    // Example: with a maximum of 30 and 30 renovations on day D, the date moves to
                    // D-1, or earlier if that day is a holiday or non-working day, and the count
                    // is read again.
                    long lCargaMax = Long.parseLong(sCargaMax);
                    // idEntidadIns must be numeric, otherwise parseInt throws.
                    long lNumDemReno = fachada.getNumDemAReno(oSesionUsuario,Integer.parseInt(idEntidadIns),oFechaRenovacion.fecha2Date());
                    Fecha fechaSistema = new Fecha();
                    // Steps back while the day is at its maximum and still later than the system
                    // date. The holiday skip below can reach or pass the system date, and the loop
                    // then stops at whatever date it reached.
                    while ((lNumDemReno >= lCargaMax) && (oFechaRenovacion.comparaFechas(fechaSistema,false) > 0)) {
                        //------------------------------
                        // Balanceo hacia atras
                        //------------------------------
                        if (myLog.isDebugEnabled())
                            myLog.debug ("Renovaciones a realizar:" + lNumDemReno + " en la fecha:" + oFechaRenovacion);

                        //Renovaciones máximas al día alcanzadas, se debe dar hacia atras
                        oFechaRenovacion.sumaDias(-1);

                        //Comprobamos si la fecha es festiva y/o laboral
                        while(entidad.esFestivo(oFechaRenovacion.toString(),municipio) || !oFechaRenovacion.esLaborable()) {
                           oFechaRenovacion.sumaDias(-1);
                           if (myLog.isDebugEnabled()) myLog.debug("Fecha renovacion al aplicar esFestivo y esLaborable" + oFechaRenovacion);
                        }

                        if (myLog.isDebugEnabled())
                            myLog.debug ("Nueva fecha de renovación" + oFechaRenovacion);

                        lNumDemReno = fachada.getNumDemAReno(oSesionUsuario,Integer.parseInt(idEntidadIns),oFechaRenovacion.fecha2Date());
                    }
                }
            
          }
        // Returns the same object it received. It is moved back in place when balancing applied,
        // and unchanged when the parameter is not "S" or the maximum is missing or "0".
        return oFechaRenovacion;
    }





}

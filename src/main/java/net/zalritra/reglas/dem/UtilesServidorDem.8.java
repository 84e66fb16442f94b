package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.SessionContext;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;

import org.apache.log4j.Logger;

/**
 * Server-side helpers for demand rules. Here it computes the unemployment periods and total days
 * of a person from the demand histories, or from the remote service when the demand is not
 * registered locally in the CA.
 */
public class UtilesServidorDem {

    /**
    * log del componente
    */
    static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());


    /**
    *En funci&oacute;n de las fechas iniciales y finales que se pasen por par&aacute;metro se determina si se ha
    *estado en situaci&oacute;n de desempleo y el tiempo que ha durado.
    *Se tendr&aacute; en cuenta los periodos de ERE.
    *Par&aacute;metros
    *@param InterfaceInfoProceso iip. Controlador.
    *@param InterfaceSesionUsuario isu. Sesi&oacute;n de usuario
    *@param sTipDoc. Tipo documento.
    *@param sNumDoc. N&uacute;mero de documento.
    *@param sLetDoc. Letra del documento.
    *@param oFecIni. Fecha inicial.
    *@param oFecFin. Fecha final.
    *@param ultimoPeriodo. Si ultimoPeriodo es cierto se devuelve s&oacute;lo el &uacute;ltimo periodo. En caso de ser falso se devuelven todos los periodos
    *de desempleo.
    *@return HashMap hmDatos. Contiene el infoPfs con los datos de la persona f&iacute;sica y el infoDem con los datos de la demanda.
    *P.Except. Se produce un error en la conexi&oacute;n o consulta con PFS o con Demanda.
    **/
    public HashMap obtenerPeriodoDesempleo(InterfaceInfoProceso iip,
            InterfaceSesionUsuario isu, SessionContext sc, String sTipDoc,
            String sNumDoc, String sLetDoc, Fecha oFecIni, Fecha oFecFin,
            boolean ultimoPeriodo) throws Exception {

        final String METODO = "obtenerPeriodoDesempleo";

        if (myLog.isDebugEnabled())
            myLog.debug("Inicio: " + METODO);

        InterfaceTV oTV = iip.getInterfaceTV();

        HashMap hmDatos = new HashMap();
        EJBFachadaDemanda ejbFachadaDem = null;
        InfoError oInfoError = new InfoError(iip.getInterfaceTV());

        oInfoError = iip.getMapaMsgErrores();
        // A null end date means up to the server date.
        if (oFecFin == null)
            oFecFin = new Fecha(iip.getFechaServidor());

        // These defaults are what gets returned when no branch computes intervals: an empty list
        // and a total of "0".
        ArrayList aIntervalos = new ArrayList();
        int suma = 0;
        if (myLog.isDebugEnabled())
            myLog.debug("ultimoPeriodo:" + ultimoPeriodo);

        try {
            if (myLog.isDebugEnabled())
                myLog.debug("Creacion InfoPfs");
            InfoPfs oInfoPfs = new InfoPfs();
            oInfoPfs.put("CAM_PFS_TIP_DOC", sTipDoc);
            oInfoPfs.put("CAM_PFS_NUM_DOC", sNumDoc);
            oInfoPfs.put("CAM_PFS_LET_DOC", sLetDoc);

            ConsultasPfs lconsultasPfs = new ConsultasPfs();
            InfoPfs oInfoPfsDatos = lconsultasPfs.consultaPfs(iip, isu,
                    oInfoPfs);

            if (myLog.isDebugEnabled())
                myLog.debug("Datos PFS consultados" + oInfoPfsDatos);

            if (myLog.isDebugEnabled())
                myLog.debug("Solucio ERDEM0002 COD_RETORNO_4: " + oInfoPfsDatos);

            // Returns an empty map, without "infoError", as soon as the PFS query has left
            // messages in the error map. The caller must read those errors from iip.
            if (!iip.getMapaMsgErrores().isEmpty())
                return hmDatos;

            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            InfoDem oInfoDemDatos = null;

            java.util.TreeMap lHistoriales = null;
            HashMap hTipoHist = new HashMap();
            // Filter of history types passed to the history query. Only the keys "01", "03" and
            // "04" are requested.
            hTipoHist.put("01", "S");
            hTipoHist.put("03", "S");
            hTipoHist.put("04", "S");

            if ((oInfoPfsDatos != null) && oInfoPfsDatos.getExiste()) {

                Boolean inscritaEnCA = ejbFachadaDem.estaInscritaCA((String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),
                        (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
                        (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"),
                        isu, iip.getModulo(), iip.getProceso());

                if (myLog.isDebugEnabled()) {
                    myLog.debug("Esta Inscrita CA" + inscritaEnCA);
                }

                // A null answer is handled like "not registered" and falls through to the remote
                // lookup.
                if ((inscritaEnCA != null) && inscritaEnCA) {
                    if (myLog.isDebugEnabled())
                        myLog.debug("Existe en Local y está inscrita en la CA");
                    // Obtenemos el historial completo de la persona física en
                    // la demanda
                    HashMap hResult = obtenerHistorialCompletoDemInscrita(iip,
                            isu, sc,
                            (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),
                            (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
                            (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"),
                            hTipoHist, new Fecha("01-01-1900"), new Fecha());
                    if (myLog.isDebugEnabled())
                        myLog.debug("Se ha recuperado el historial");
                    // Comprobamos la existencia de errores en el resultado
                    InfoError oInfoErrorCons = (InfoError) hResult.get("infoError");
                    oInfoError.putAll(oInfoErrorCons);

                    if (oInfoError.isEmpty()) {

                        if (myLog.isDebugEnabled())
                            myLog.debug("No hay errores");
                        if (myLog.isDebugEnabled())
                            myLog.debug("Recuperamos historiales y dem");
                        lHistoriales = (java.util.TreeMap) hResult.get("historiales");
                        oInfoDemDatos = (InfoDem) hResult.get("infoDem");

                        // recuperamos los datos de la demanda mediante la
                        // consulta basica
                        sTipDoc = (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
                        sNumDoc = (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
                        sLetDoc = (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC");

                        InfoDem oInfoDemDatosT = ejbFachadaDem.consultarDemBasica(
                                sTipDoc, sNumDoc, sLetDoc, isu, iip.getModulo(),
                                iip.getProceso());

                        // A missing basic demand, or one carrying errors, is raised as
                        // DatosException. The catch below turns it into ERDEM0002 and no intervals
                        // or total are returned.
                        if ((oInfoDemDatosT == null)
                                || ((oInfoDemDatosT != null) && !oInfoDemDatosT.getErrores().isEmpty())) {
                            if (myLog.isDebugEnabled())
                                myLog.debug("Errores al consultar en Local " + oInfoDemDatosT);
                            throw new DatosException("ERROR GENERAL DATOS");
                        }

                        // The basic demand query replaces the demand data that came with the
                        // history. Its current state is what gets appended below.
                        oInfoDemDatos = oInfoDemDatosT;

                        if (myLog.isDebugEnabled()) {
                            myLog.debug("Datos DEM consultados en local"
                                    + oInfoDemDatos);
                        }

                        // AÑADIMOS TAMBIEN LOS DATOS DE LA DEMANDA AL HISTORIAL
                        // AÑADIMOS EL HISTORIAL DE SITUACION ADMINISTRATIVA
                        Map hHistTemp = new HashMap();
                        // The current state of the demand is appended as the last entry of each
                        // history list, so these lists end with the present situation. The casts
                        // on lHistoriales.get assume the history map holds these list keys. If a
                        // key is missing, the resulting exception ends up as ERDEM0002.
                        String codSitAdm = (String) oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT");
                        String fecIniSitAdm = (String) oInfoDemDatos.get("CAM_DEM_FEC_INI_SAD");
                        String fecReaCauSitAdm = (String) oInfoDemDatos.get("CAM_DEM_FEC_REA_CAU_SAD");
                        String cauSitAdm = (String) oInfoDemDatos.get("CAM_DEM_CAU_SIT_ACT");
                        String fecIniCauSitAdm = (String) oInfoDemDatos.get("CAM_DEM_FEC_INI_CAU_SAD");
                        String fecFinSus = (String) oInfoDemDatos.get("CAM_DEM_FEC_FIN_SUS");
                        String uagCapSit = (String) oInfoDemDatos.get("CAM_DEM_UAG_CAP_SIT");
                        String entGesCapSit = (String) oInfoDemDatos.get("CAM_DEM_ENT_GES_CAP_SIT");
                        String idEntGesCapSit = (String) oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_CAP_SIT");
                        hHistTemp = new HashMap();

                        hHistTemp.put("CAM_DEM_HIS_SIT_ADM_COD_SIT", codSitAdm);
                        hHistTemp.put("CAM_DEM_HIS_SIT_ADM_CAU_SIT", cauSitAdm);
                        hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_INI", fecIniSitAdm);
                        hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU", fecIniCauSitAdm);
                        hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", fecReaCauSitAdm);
                        hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_FIN_SUS", fecFinSus);
                        hHistTemp.put("CAM_DEM_HIS_SIT_ADM_UAG_CAP_SIT", uagCapSit);
                        hHistTemp.put("CAM_DEM_HIS_SIT_ADM_ENT_GES_CAP_SIT", entGesCapSit);
                        hHistTemp.put("CAM_DEM_HIS_SIT_ADM_ID_ENT_GES_CAP_SIT", idEntGesCapSit);
                        ((ArrayList) lHistoriales.get("AGR_DEM_HIS_SIT_ADM")).add(hHistTemp);

                        // AÑADIMOS EL HISTORIAL DE SITUACION LABORAL
                        hHistTemp = new HashMap();
                        String codSitLab = (String) oInfoDemDatos.get("CAM_DEM_COD_SIT_LAB_ACT");
                        String fecIniSitLab = (String) oInfoDemDatos.get("CAM_DEM_FEC_INI_SIT_LAB");
                        hHistTemp = new HashMap();
                        hHistTemp.put("CAM_DEM_HIS_SIT_LAB_COD", codSitLab);
                        hHistTemp.put("CAM_DEM_HIS_SIT_LAB_FEC_INI", fecIniSitLab);
                        ((ArrayList) lHistoriales.get("AGR_DEM_HIS_SIT_LAB")).add(hHistTemp);

                        // AÑADIMOS LOS DATOS DE ERE
                        String fecIniEre = (String) oInfoDemDatos.get("CAM_DEM_FEC_INI_ERE");
                        String fecFinEre = (String) oInfoDemDatos.get("CAM_DEM_FEC_FIN_ERE");
                        // An ERE is added only when it has a start date, and that start is on or
                        // before its end date or there is no end date. A period with its start
                        // after its end is left out of the history.
                        if ((fecIniEre != null) && ((fecFinEre == null)
                                || (new Fecha(fecIniEre).comparaFechas(new Fecha(fecFinEre)) <= 0))) {
                            hHistTemp = new HashMap();
                            hHistTemp.put("CAM_DEM_HIS_PER_ERE_TIP", null);
                            hHistTemp.put("CAM_DEM_HIS_PER_ERE_FEC_INI", fecIniEre);
                            // An ERE with no end date is treated as lasting until today.
                            if (fecFinEre == null)
                                fecFinEre = (new Fecha()).fechaAString();
                            hHistTemp.put("CAM_DEM_HIS_PER_ERE_FEC_FIN", fecFinEre);
                            ((ArrayList) lHistoriales.get("AGR_DEM_HIS_PER_ERE")).add(hHistTemp);
                        }

                        // Se obtiene la primera fecha de los historiales con situación administrativa
                        // A o S y con situación laboral 02 o 03
                        ArrayList aHistSitAdm = (ArrayList) lHistoriales.get("AGR_DEM_HIS_SIT_ADM");
                        ArrayList aHistSitLab = (ArrayList) lHistoriales.get("AGR_DEM_HIS_SIT_LAB");
                        fecIniSitAdm = null;
                        fecIniSitLab = null;
                        boolean salir = false;
                        //Bucle para obtener fecha correspondiente a cambio de situación administrativa
                        for (int i = 0; (aHistSitAdm != null) && (i < aHistSitAdm.size()) && !salir; i++) {
                            Map reg = (Map) aHistSitAdm.get(i);
                            String sitAdm = (String) reg.get("CAM_DEM_HIS_SIT_ADM_COD_SIT");
                            if ("A".equalsIgnoreCase(
                                    sitAdm)
                                    || "S".equalsIgnoreCase(
                                        sitAdm)) {
                                fecIniSitAdm = (String) reg.get("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU");
                                salir = true;
                            }
                        }
                        salir = false;
                        //Bucle para obtener fecha correspondiente a cambio de situación laboral
                        for (int i = 0; (aHistSitLab != null) && (i < aHistSitLab.size()) && !salir; i++) {
                            Map reg = (Map) aHistSitLab.get(i);
                            String sitLab = (String) reg.get("CAM_DEM_HIS_SIT_LAB_COD");
                            if ("02".equalsIgnoreCase(sitLab)
                                    || "03".equalsIgnoreCase(
                                        sitLab)) {
                                fecIniSitLab = (String) reg.get("CAM_DEM_HIS_SIT_LAB_FEC_INI");
                                salir = true;
                            }
                        }

                        Fecha fecInicial = null;
                        //Se selecciona la fecha más pequeña entre ambas (si están ambas a null, se toma fecha del sistema)
                        Fecha fFecIniSitAdm = null;
                        Fecha fFecIniSitLab = null;
                        if ((fecIniSitAdm != null) && (fecIniSitLab != null)) {
                            // Las dos existen
                            fFecIniSitAdm = new Fecha(fecIniSitAdm);
                            fFecIniSitLab = new Fecha(fecIniSitLab);
                            // The earlier of the two dates wins. When they are equal, the labour
                            // date is taken, which is the same day.
                            if (fFecIniSitAdm.comparaFechas(fFecIniSitLab,
                                        false) < 0) {
                                fecInicial = fFecIniSitAdm;
                            } else {
                                fecInicial = fFecIniSitLab;
                            }
                        } else if (fecIniSitAdm != null) {
                            // Sólo existe la fecha en la situación
                            // administrativa
                            fFecIniSitAdm = new Fecha(fecIniSitAdm);
                            fecInicial = fFecIniSitAdm;
                        } else if (fecIniSitLab != null) {
                            // Sólo existe la fecha en la situación laboral
                            fFecIniSitLab = new Fecha(fecIniSitLab);
                            fecInicial = fFecIniSitLab;
                        } else {
                            //Se toma la fecha del sistema
                            fecInicial = new Fecha();
                        }

                        //Se toma la mayor entre la fecha inicial recibida y la calculada
                        if ((oFecIni == null)
                                || (oFecIni.comparaFechas(fecInicial,
                                        false) < 0)) {
                            oFecIni = fecInicial;
                        }

                        java.util.TreeMap trIntervalos = new java.util.TreeMap();
                        if ((lHistoriales != null) && !lHistoriales.isEmpty()) {

                            if (myLog.isDebugEnabled())
                                myLog.debug("Empieza el calculo de los intervalos del historial");

                            // Recuperamos HISTORIAL DE SITUACION ADMINISTRATIVA
                            if (myLog.isDebugEnabled())
                                myLog.debug("Recuperamos el historial de situacion administrativa");
                            aHistSitAdm = (ArrayList) lHistoriales.get("AGR_DEM_HIS_SIT_ADM");
                            if (myLog.isDebugEnabled())
                                myLog.debug("Historial de situacion administrativa" + aHistSitAdm);
                            // Se filtran las bajas y altas erróneas del historial
                            aHistSitAdm = eliminarBajasAltaRecBajaErronea(aHistSitAdm);

                            hHistTemp = new HashMap();
                            HashMap hHistRes = new HashMap();
                            if (aHistSitAdm != null) {

                                for (int i = 0; i < aHistSitAdm.size(); i++) {
                                    hHistTemp = (HashMap) aHistSitAdm.get(i);
                                    // hHistRes is one map reused for every event of all three
                                    // histories and overwritten on each pass, so every value
                                    // stored in the TreeMap must be a deep clone. Storing hHistRes
                                    // itself would leave all entries pointing at the same map,
                                    // holding only the last event written.
                                    hHistRes.put("historial",
                                            DeepClone.clone(hHistTemp));

                                    String sEstDem = (String) hHistTemp.get("CAM_DEM_HIS_SIT_ADM_COD_SIT");
                                    hHistRes.put("tipo",
                                            sEstDem);
                                    String sFecTemp = (String) hHistTemp.get("CAM_DEM_HIS_SIT_ADM_FEC_INI");
                                    // For state "A" the event date is the cause realization date
                                    // (FEC_REA_CAU), not the start date. This matches the date
                                    // used for A/S in the loop that finds the first admin date.
                                    if (sEstDem.equals("A")) {
                                        sFecTemp = (String) hHistTemp.get("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU");
                                    }
                                    hHistRes.put("fecha",
                                            new Fecha(sFecTemp));
                                    // Admin, labour and ERE events share one TreeMap, so they come
                                    // out in the order of the keys built from date and tag. If two
                                    // events produce an equal key, TreeMap.put keeps only the
                                    // later one.
                                    trIntervalos.put(montaClaveTreeMapFecha(
                                            new Fecha(sFecTemp),
                                            "SITADM"),
                                            DeepClone.clone(hHistRes));
                                }
                            }

                            if (myLog.isDebugEnabled())
                                myLog.debug("Se ha creado el treemap de situacion administrativa");

                            // Añadimos el HISTORIAL DE SITUACION LABORAL
                            if (myLog.isDebugEnabled())
                                myLog.debug("Recuperamos el historial de situacion laboral");
                            aHistSitLab = (ArrayList) lHistoriales.get("AGR_DEM_HIS_SIT_LAB");
                            if (myLog.isDebugEnabled())
                                myLog.debug("Historial de situacion laboral" + aHistSitLab);

                            if (aHistSitLab != null) {
                                for (int i = 0; i < aHistSitLab.size(); i++) {
                                    hHistTemp = (HashMap) aHistSitLab.get(i);
                                    hHistRes.put("historial",
                                            DeepClone.clone(hHistTemp));

                                    String sEstDem = (String) hHistTemp.get("CAM_DEM_HIS_SIT_LAB_COD");
                                    hHistRes.put("tipo",
                                            sEstDem);
                                    String sFecTemp = (String) hHistTemp.get("CAM_DEM_HIS_SIT_LAB_FEC_INI");
                                    hHistRes.put("fecha",
                                            new Fecha(sFecTemp));
                                    trIntervalos.put(montaClaveTreeMapFecha(
                                            new Fecha(sFecTemp),
                                            "SITLAB"),
                                            DeepClone.clone(hHistRes));
                                }
                            }

                            if (myLog.isDebugEnabled())
                                myLog.debug("Se ha creado el treemap de situacion laboral");

                            // Añadimos el HISTORIAL DE ERE
                            if (myLog.isDebugEnabled())
                                myLog.debug("Recuperamos el historial de ERE");
                            ArrayList aHistPerERE = (ArrayList) lHistoriales.get("AGR_DEM_HIS_PER_ERE");

                            // Se filtran los periodos de ERE del historial
                            aHistPerERE = eliminarPeriodosERE(aHistPerERE);
                            if (myLog.isDebugEnabled())
                                myLog.debug("Historial de ERE" + aHistPerERE);

                            if (aHistPerERE != null) {

                                for (int i = 0; i < aHistPerERE.size(); i++) {

                                    hHistTemp = (HashMap) aHistPerERE.get(i);
                                    hHistRes.put("historial",
                                            DeepClone.clone(hHistTemp));

                                    String sFecIni = (String) hHistTemp.get("CAM_DEM_HIS_PER_ERE_FEC_INI");
                                    hHistRes.put("tipo",
                                            "ERE_INI");
                                    hHistRes.put("fecha",
                                            new Fecha(sFecIni));
                                    // Each ERE period becomes two events, ERE_INI at its start and
                                    // ERE_FIN at its end. Both carry the "ERE" tag and the same
                                    // "historial" copy of the period.
                                    trIntervalos.put(montaClaveTreeMapFecha(
                                            new Fecha(sFecIni),
                                            "ERE"),
                                            DeepClone.clone(hHistRes));
                                    String sFecFin = (String) hHistTemp.get("CAM_DEM_HIS_PER_ERE_FEC_FIN");
                                    new Fecha(sFecFin);
                                    hHistRes.put("tipo",
                                            "ERE_FIN");
                                    hHistRes.put("fecha",
                                            new Fecha(sFecFin));
                                    trIntervalos.put(montaClaveTreeMapFecha(
                                            new Fecha(sFecFin),
                                            "ERE"),
                                            DeepClone.clone(hHistRes));
                                }
                            }

                            if (myLog.isDebugEnabled())
                                myLog.debug("Se ha creado el treemap de ERE");

                            if (myLog.isDebugEnabled())
                                myLog.debug("TreeMap de fechas" + trIntervalos);

                            if (myLog.isDebugEnabled())
                                myLog.debug("Obtenemos los periodos de desempleo a partir del treemap de fechas");

                            // Se obtienen del treemap los intervalos en los
                            // que estuvo en desempleo
                            aIntervalos = obtenerIntervalosDesempleo(oTV,
                                    trIntervalos, oFecIni, oFecFin);

                            if (myLog.isDebugEnabled())
                                myLog.debug("aIntervalos obtenido" + aIntervalos);

                            // Si se ha pedido el último periodo
                            if (ultimoPeriodo) {
                                if (myLog.isDebugEnabled())
                                    myLog.debug("Obtenemos de la lista actual el ultimo periodo de desempleo");

                                aIntervalos = obtenerUltimoPeriodo(aIntervalos);

                                if (myLog.isDebugEnabled())
                                    myLog.debug("Ultimo periodo" + aIntervalos);
                            }

                            if (myLog.isDebugEnabled())
                                myLog.debug("Se calcula el tiempo total de desempleo en dias");
                            // Obtenemos el tiempo total de desempleo a partir
                            // del ArrayList de intervalos
                            suma = obtenerTiempoDesempleo(aIntervalos, oFecFin);

                            if (myLog.isDebugEnabled())
                                myLog.debug("El tiempo total de desempleo es:"
                                    + suma);

                            if (myLog.isDebugEnabled())
                                myLog.debug(
                                    "Quitamos de la lista los periodos ERE y ponemos a null la columna de tipo de periodo");
                            // Se eliminan de la lista de intervalos aquellos
                            // intervalos que se correspondan con una estancia
                            // en ERE
                            aIntervalos = obtenerIntervalosDesempleoInforme(aIntervalos,
                                    oFecFin);

                            if (myLog.isDebugEnabled())
                                myLog.debug("aIntervalos limpio" + aIntervalos);

                        } else if ((oInfoDemDatos != null)
                                && !oInfoDemDatos.isEmpty()) {

                            if (myLog.isDebugEnabled())
                                myLog.debug(
                                    "Incorporamos en el treemap de fechas los datos correspondientes a la situación actual de la demanda");

                            // Used only when there is no history at all: the current demand
                            // situation is turned into events in the TreeMap instead.
                            trIntervalos = incluirDemandaActualPerDes(iip,
                                    isu, oInfoDemDatos, trIntervalos, oFecIni,
                                    oFecFin);

                            if (myLog.isDebugEnabled())
                                myLog.debug("TreeMap de fechas" + trIntervalos);

                            if (myLog.isDebugEnabled())
                                myLog.debug("Obtenemos los periodos de desempleo a partir del treemap de fechas");

                            // Se obtienen del treemap los intervalos en los
                            // que estuvo en desempleo
                            aIntervalos = obtenerIntervalosDesempleo(oTV,
                                    trIntervalos, oFecIni, oFecFin);

                            if (myLog.isDebugEnabled())
                                myLog.debug("aIntervalos obtenido" + aIntervalos);

                            // Si se ha pedido el último periodo
                            if (ultimoPeriodo) {
                                if (myLog.isDebugEnabled())
                                    myLog.debug("Obtenemos de la lista actual el ultimo periodo de desempleo");

                                aIntervalos = obtenerUltimoPeriodo(aIntervalos);

                                if (myLog.isDebugEnabled())
                                    myLog.debug("Ultimo periodo" + aIntervalos);
                            }

                            if (myLog.isDebugEnabled())
                                myLog.debug("Se calcula el tiempo total de desempleo en dias");
                            // Obtenemos el tiempo total de desempleo a partir
                            // del ArrayList de intervalos
                            suma = obtenerTiempoDesempleo(aIntervalos, oFecFin);

                            if (myLog.isDebugEnabled())
                                myLog.debug("El tiempo total de desempleo es:"
                                    + suma);

                            if (myLog.isDebugEnabled())
                                myLog.debug(
                                    "Quitamos de la lista los periodos ERE y ponemos a null la columna de tipo de periodo");
                            // Se eliminan de la lista de intervalos aquellos
                            // intervalos que se correspondan con una estancia
                            // en ERE
                            aIntervalos = obtenerIntervalosDesempleoInforme(aIntervalos,
                                    oFecFin);

                            if (myLog.isDebugEnabled())
                                myLog.debug("aIntervalos limpio" + aIntervalos);

                        }
                    }
                } else {
                    if (myLog.isDebugEnabled())
                        myLog.debug(
                            "La demanda no existe en Local o no está inscrita en la CA");
                    // Si el tiempo de desempleo no se ha calculado en local,
                    // se busca en remoto: primero se consulta la demanda y,
                    // si no está de baja, se consulta el tiempo de desempleo.
                    if (myLog.isDebugEnabled())
                        myLog.debug("Buscamos el tiempo de desempleo en remoto...");
                    oInfoDemDatos = ejbFachadaDem.consultarRemoto(
                            (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),
                            (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
                            (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"),
                            isu, iip.getModulo(), iip.getProceso());
                    // The remote day count is requested only when comprobacionesErrores accepts
                    // the remote demand data.
                    if (comprobacionesErrores(oInfoDemDatos, oInfoError,
                            iip.getMapaMsgAdvertencias(),
                            iip.getMapaMsgInformativos(), sc, iip.getModulo(),
                            iip.getProceso(), iip.getClave())) {
                        String sitAdm = (String) oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT");

                        // A missing or "B" administrative state stops the remote path with
                        // ERDEM0390. The day count is not requested, so "calculo" stays "0".
                        if ((sitAdm == null)
                                || sitAdm.equalsIgnoreCase("B")) {
                            oInfoError.addError("ERDEM0390");

                        } else {
                            oInfoDemDatos = ejbFachadaDem.consultarTiempoDesempleadoRemoto(
                                    (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC"),
                                    (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),
                                    (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"),
                                    isu, iip.getModulo(), iip.getProceso());
                            if (myLog.isDebugEnabled()) {
                                myLog.debug("Datos DEM consultados en remoto"
                                        + oInfoDemDatos);
                            }
                            if (comprobacionesErrores(oInfoDemDatos, oInfoError,
                                    iip.getMapaMsgAdvertencias(),
                                    iip.getMapaMsgInformativos(), sc,
                                    iip.getModulo(), iip.getProceso(),
                                    iip.getClave())) {
                                String tDes = (String) oInfoDemDatos.get("CAM_DEM_NUM_DIA_DES");
                                aIntervalos = null;
                                // The remote path yields only a day count, with no interval
                                // detail, so "intervalos" is null. A null or non-numeric
                                // CAM_DEM_NUM_DIA_DES throws here and ends as ERDEM0002.
                                suma = Integer.parseInt(tDes);
                            } else {
                                myLog.warn("Error al consultar el tiempo de desempleo en remoto");
                            }
                        }
                    }
                }
            } else {
                myLog.warn(
                    "La persona fisica no existe en local ni en remoto");
                // The person was not found. The result entries are still filled in below with a
                // null infoPfs, empty intervals and "0".
                oInfoError.addError("ERPFS0048");
            }
            // Result keys: infoPfs, infoDem, intervalos (a list, or null after the remote path),
            // calculo (days as a String) and FechaIni (the effective start date).
            hmDatos.put("infoPfs", oInfoPfsDatos);
            hmDatos.put("infoDem", oInfoDemDatos);
            hmDatos.put("intervalos", aIntervalos);
            hmDatos.put("calculo", (new Integer(suma)).toString());
            hmDatos.put("FechaIni", oFecIni.fechaAString());
        } catch (Exception e) {
            myLog.error(METODO + "(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc, String sTipDoc, String sNumDoc, String sLetDoc, Fecha oFecIni, Fecha oFecFin, boolean ultimoPeriodo). Excepci\u00f3n.\n sTipDoc:" + sTipDoc + "\n sNumDoc:" + sNumDoc + "\n sLetDoc:" + sLetDoc + "\n oFecIni:" + oFecIni + "\n oFecFin:" + oFecFin + "\n ultimoPeriodo:" + ultimoPeriodo, e);
            // Any failure inside the try is reported only as ERDEM0002 under CAM_ERR. The map then
            // holds just the entries already put before the failure, plus infoError.
            oInfoError.addError("CAM_ERR", "ERDEM0002");
        } finally {
            // The demand facade is removed on every path once it has been created, including when
            // an exception was thrown.
            if (ejbFachadaDem != null) {
                ejbFachadaDem.remove();
            }
        }

        // Guardamos el infoError
        hmDatos.put("infoError", oInfoError);
        if (myLog.isDebugEnabled())
            myLog.debug("hmDatos" + hmDatos);
        if (myLog.isDebugEnabled())
            myLog.debug("Fin: " + METODO);

        return hmDatos;
    }

}

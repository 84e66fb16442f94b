package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Utilidades del núcleo de demanda del servidor.
 **/

public class UtilesServidorDem {

    // Para acceso a Log
    static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());


    
    public  String montaClaveTreeMapFecha(Fecha oFecha) {
        
                /*Recuperamos de la fecha el valor*/
                int anyo = oFecha.getAgno();
                int mes = oFecha.getMes();
                int dia = oFecha.getDia();
                int hora = oFecha.getHora();
                int minuto = oFecha.getMinuto();
                
                /*Montamos la clave de números que ordene perfectamente en un TreeMap*/
                String clave = "" + anyo;
                if (mes<10)
                    clave += "0"+mes;
                else
                    clave += ""+mes;
                //día
                if (dia<10)
                    clave += "0"+dia;
                else
                    clave += ""+dia;
                //hora
                if (hora<10) 
                    clave += "0"+hora;
                else
                    clave += ""+hora;
                //minuto
                if (minuto<10)
                    clave += "0"+minuto;
                else 
                    clave += ""+minuto;
                
                return clave;
    } 
        
    public  String montaClaveTreeMapFecha(Fecha oFecha,String tipoHist) {
        
            /*Recuperamos de la fecha el valor*/
            int anyo = oFecha.getAgno();
            int mes = oFecha.getMes();
            int dia = oFecha.getDia();
            int hora = oFecha.getHora();
            int minuto = oFecha.getMinuto();

            /*Montamos la clave de números que ordene perfectamente en un TreeMap*/
            String clave = "" + anyo;
            //mes
            if (mes<10)
                clave += "0"+mes;
            else
                clave += ""+mes;
            //día
            if (dia<10)
                clave += "0"+dia;
            else
                clave += ""+dia;
            //hora
            if (hora<10) 
                clave += "0"+hora;
            else
                clave += ""+hora;
            //minuto
            if (minuto<10)
                clave += "0"+minuto;
            else 
                clave += ""+minuto;

            //Tipo de histórico si viene informado
            if (tipoHist!= null)
                    clave += tipoHist;

            return clave;
    }
    
     /**
     * Método que realiza las consultas multiples de Demanda
     *
     * @param List aInfoPfs información de las peticiones
     * @param InterfaceInfoProceso oInfoProceso Información del Proceso. Necesario para Auditoría y para poder
     * tratar los posibles errores y advertencias devueltos por el EJB.
     * @return List información de las multiples consultas
     */
    public List consultarMultipleDem(List aInfoPfs, InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario) {
        // Inicializamos el array
        ArrayList lreturn = new ArrayList();
        // Obtenemos accesso al EJB de demanda
        EJBFachadaDemanda ejbFachadaDem = null;
        // Declaramos una variable donde recuperaremos los datos si no existen ya
        InfoDem oInfoDemDatos = null;
        // Clase de creación
        UtilesDem oUtilesDem = new UtilesDem();
        
        // Recorremos la lista de información sobre la demanda
        for (int i = 0; i < aInfoPfs.size(); i++) {
            // Obtenemos uno de los datos de consulta en la interación
            InfoPfs oInfoPfs = (InfoPfs) aInfoPfs.get(i);
            // Entries that already carry errors are skipped and not queried.
            if (oInfoPfs.getErrores().isEmpty()) {
                boolean lbExisteLocal = false;
                // Recuperamos los datos principales
                String tipoDocumento = (String) oInfoPfs.get("CAM_PFS_TIP_DOC");
                String numeroDocumento = (String) oInfoPfs.get("CAM_PFS_NUM_DOC");
                String letraDocumento = (String) oInfoPfs.get("CAM_PFS_LET_DOC");
                
                try {
                    // The facade is fetched again for every entry.
                    ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
                    // Intentamos acceder a los datos
                    if (myLog.isDebugEnabled()) {
                        myLog.debug("Consulta en Local");
                    }
                    oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento, letraDocumento,
                            oSesionUsuario, oInfoProceso.getModulo(), oInfoProceso.getProceso());
                    lbExisteLocal = oInfoDemDatos.getExiste();
// Se fuerza a considerar que existe en local
lbExisteLocal = true;

                } catch (Exception e) {
                    lbExisteLocal = true;
                    myLog.error("consultarMultipleDem(List aInfoPfs, InterfaceInfoProceso oInfoProceso, "
                            + "InterfaceSesionUsuario oSesionUsuario). Excepción(1).\n"
                            + " oInfoPfs:" + oInfoPfs, e);
                    // Indicamos que ha habido algún error durante la ejecución
                    oInfoDemDatos.addError("ERROR GENERAL DATOS");
                }
                // No existe en local  vamos a ver el remoto
                if (!lbExisteLocal) {
                        try {
                            if (myLog.isDebugEnabled()) { myLog.debug("Consulta en Remoto");  }

                            oInfoDemDatos = ejbFachadaDem.consultarDemandaCompletaRemoto(tipoDocumento, numeroDocumento, 
                                    letraDocumento,oSesionUsuario, 
                                    oInfoProceso.getModulo(), oInfoProceso.getProceso());
                            oUtilesDem.completarDatosRemoto(oInfoDemDatos);
                    } catch (Exception e) {
                            myLog.error("consultarMultipleDem(List aInfoPfs, InterfaceInfoProceso oInfoProceso, "
                                    + "InterfaceSesionUsuario oSesionUsuario). Excepción(2).\n"
                                    + " oInfoPfs:" + oInfoPfs + "\n oInfoDemDatos:" + oInfoDemDatos, e);
                            // Indicamos que ha habido algún error durante la ejecución
                            oInfoDemDatos.addError("ERROR GENERAL REMOTO");
                    }
                }
            }
        }
        return lreturn;
    }  
    
    /**
     * This delegates as an outbound call and then copies any returned ERROR list into the process
     * error map.
     */
    public HashMap realizarAnotacionPrestacion(InterfaceInfoProceso oInfoProceso, 
                                                           InterfaceSesionUsuario oSesionUsuario,
                                                           Object oSessionContext,
                                                           InfoDem oInfoDem,
                                                           InfoPfs oInfoPfs,
                                                           String operacion,
                                                           Map mDatosPrestacion,
                                                           Map mDatosERE,
                                                           String sActEconomica,
                                                           String sUAG,
                                                           String sEntiGest) throws Exception {
        
        if (myLog.isDebugEnabled()) myLog.debug("Inicio: realizarAnotacionPrestacion(oInfoProceso, true, "+
                                     "oSesionUsuario, " +
                                     "oSessionContext, " +
                                     "oInfoDem, " +
                                     "oInfoPfs, " +
                                     "operacion, " +
                                     "mDatosPrestacion, " +
                                     "mDatosERE, " +
                                     "sActEconomica, " +
                                     "sUAG, " +
                                     "sEntiGest)");
        
        HashMap hHashRetorno = realizarAnotacionPrestacion(oInfoProceso, true, 
                                     oSesionUsuario,
                                     oSessionContext, 
                                     oInfoDem,
                                     oInfoPfs,
                                     operacion,
                                     mDatosPrestacion,
                                     mDatosERE,
                                     sActEconomica,
                                     sUAG,
                                     sEntiGest);
        
        ArrayList error = (ArrayList)hHashRetorno.get("ERROR");
        // The first element is checked as well, so a list holding a leading null is not passed to
        // the error map.
        if (error!=null && !error.isEmpty() && error.get(0)!=null) {
            if (myLog.isDebugEnabled()) myLog.debug("Existen errores: "+error);
            InfoError infoError = oInfoProceso.getMapaMsgErrores();
            infoError.addError(error);        
        }
        
        return hHashRetorno;
    }
    
    /**
     * Realiza la anotación de prestación.
     * @param oInfo objeto InfoComunicaciones o InterfaceInfoProceso 
     *    (depende del valor del siguiente parámetro) con la informacion de la llamada a la operacion.
     * @param bOutBound si es true, el parámetro anterior contendrá un objeto InterfaceInfoProceso
     * y los errores se devuelven como códigos; si es false, contendrá un objeto InfoComunicaciones.
     * @param oInfoDem datos de la Demanda
     * @param oInfoPfs datos de la persona
     * @param mDatosPrestacion Map con datos de la prestación
     * @param mDatosERE Map con datos del ERE
     * @param sActEconomica Actividad Economica
     * @return HashMap con el resultado y la información
     */
    public HashMap realizarAnotacionPrestacion(Object oInfo, boolean bOutBound, 
                                               InterfaceSesionUsuario oSesionUsuario,
                                               Object oSessionContext,
                                               InfoDem oInfoDem,
                                               InfoPfs oInfoPfs,
                                               String operacion,
                                               Map mDatosPrestacion,
                                               Map mDatosERE,
                                               String sActEconomica,
                                               String sUAG,
                                               String sEntiGest) throws Exception {

        HashMap hResultado = new HashMap();
        EJBFachadaDemanda fachada = null;

        // The deep copy takes all the changes, while oInfoDem keeps the incoming values. Every
        // comparison below reads oInfoDem, so writing to it instead would make later checks
        // compare against already modified data.
        InfoDem infoDemNew = (InfoDem)DeepClone.clone(oInfoDem);

        InterfaceInfoProceso oInfoProceso = null;
        InfoComunicaciones oInfoCom = null;
        String modulo = null;
        String proceso = null;
        // When bOutBound is true, oInfo must be an InterfaceInfoProceso, otherwise the cast throws
        // ClassCastException. When it is false, oInfoProceso, modulo and proceso stay null, and
        // only branches guarded by bOutBound dereference oInfoProceso in this method.
        if (bOutBound) {
            oInfoProceso = (InterfaceInfoProceso)oInfo;
            modulo = oInfoProceso.getModulo();
            proceso = oInfoProceso.getProceso();                
        } else {
            oInfoCom = (InfoComunicaciones)oInfo;
        }

        if (myLog.isDebugEnabled()) { myLog.debug("oInfoCom"+oInfoCom); }     


        // Error codes are collected here and returned under ERROR together with RESULTADO "Error".
        ArrayList aErrores = new ArrayList();
        // datos de prestación
        String causaAlta = (String) mDatosPrestacion.get("CAM_DEM_CAU_ALT_PRS");
        String causaBaja = (String) mDatosPrestacion.get("CAM_DEM_CAU_BAJ_PRS");
        String fechaIniPres = (String) mDatosPrestacion.get("CAM_DEM_FEC_INI_PRS");
        String fechaFinPres = (String) mDatosPrestacion.get("CAM_DEM_FEC_FIN_PRS");

        // datos ERE
        String tipoERE = (String) mDatosERE.get("CAM_DEM_TIP_ERE");        
        String fechaIniERE = (String) mDatosERE.get("CAM_DEM_FEC_INI_ERE");
        String fechaFinERE = (String) mDatosERE.get("CAM_DEM_FEC_FIN_ERE");         

        // datos demanda
        String causaAltaDem = (String) oInfoDem.get("CAM_DEM_CAU_ALT_PRS");
        String causaBajaDem = (String) oInfoDem.get("CAM_DEM_CAU_BAJ_PRS");        
        String fechaIniPresDem = (String) oInfoDem.get("CAM_DEM_FEC_INI_PRS");
        String fechaFinPresDem = (String) oInfoDem.get("CAM_DEM_FEC_FIN_PRS");

        // datos ERE demanda
        String tipoEREDem = (String) oInfoDem.get("CAM_DEM_TIP_ERE");        
        String fechaIniEREDem = (String) oInfoDem.get("CAM_DEM_FEC_INI_ERE");
        String fechaFinEREDem = (String) oInfoDem.get("CAM_DEM_FEC_FIN_ERE");

        //Datos actuales
        String sitDem = (String) oInfoDem.get("CAM_DEM_COD_SIT_ACT");

        if (myLog.isDebugEnabled()) { myLog.debug("causaAlta"+causaAlta); }
        if (myLog.isDebugEnabled()) { myLog.debug("causaBaja"+causaBaja); }
        if (myLog.isDebugEnabled()) { myLog.debug("fechaIniPres"+fechaIniPres); }
        if (myLog.isDebugEnabled()) { myLog.debug("fechaFinPres"+fechaFinPres); }
        if (myLog.isDebugEnabled()) { myLog.debug("tipoERE"+tipoERE); }
        if (myLog.isDebugEnabled()) { myLog.debug("fechaIniERE"+fechaIniERE); }
        if (myLog.isDebugEnabled()) { myLog.debug("fechaFinERE"+fechaFinERE); }
        if (myLog.isDebugEnabled()) { myLog.debug("causaAltaDem"+causaAltaDem); }
        if (myLog.isDebugEnabled()) { myLog.debug("causaBajaDem"+causaBajaDem); }
        if (myLog.isDebugEnabled()) { myLog.debug("fechaIniPresDem"+fechaIniPresDem); }
        if (myLog.isDebugEnabled()) { myLog.debug("fechaFinPresDem"+fechaFinPresDem); }
        if (myLog.isDebugEnabled()) { myLog.debug("tipoEREDem"+tipoEREDem); }
        if (myLog.isDebugEnabled()) { myLog.debug("fechaIniEREDem"+fechaIniEREDem); }
        if (myLog.isDebugEnabled()) { myLog.debug("fechaFinEREDem"+fechaFinEREDem); }
        if (myLog.isDebugEnabled()) { myLog.debug("sitDem"+sitDem); }

        try {
            fachada = FactoriaDemanda.getFachadaDemanda();

            // tipo de actuación sobre la prestación
            int tipoActPres = 0;

            // tipo de actuación sobre el ERE
            int tipoActERE = 0;

            // parseo de la fecha de la prestación
            Fecha fFechaFinPres = null;
            Fecha fFechaSis = new Fecha();

            // en la prestación: viene la fecha final
            if (fechaFinPres!=null) {
               // fFechaFinPres is built only when an end date comes in, so any later use must be
               // guarded by the same check.
               fFechaFinPres = new Fecha(fechaFinPres);
            }

            //ALTA en las prestaciones
            if (UtilesDem.esPerceptorPrestaciones(fechaIniPres, fechaFinPres)) {
                // If the stored benefit data already match the incoming data, the method returns
                // RESULTADO "0" before anything is modified. Dates and causes are compared as
                // text, ignoring case, and both baja causes may be null.
                tipoActPres = 1;

                // información de tipo de prestación coincidente
                if (causaAltaDem!=null && causaAlta!=null &&
                      causaAltaDem.equalsIgnoreCase(causaAlta) && 
                      (((causaBajaDem==null && causaBaja==null) ||
                        (causaBajaDem!=null && causaBaja!=null && causaBajaDem.equalsIgnoreCase(causaBaja))) &&
                      fechaIniPresDem!=null && fechaIniPres!=null && fechaIniPresDem.equalsIgnoreCase(fechaIniPres) &&
                      fechaFinPresDem!=null && fechaFinPres!=null && fechaFinPresDem.equalsIgnoreCase(fechaFinPres))) {
                    // Los datos de la demanda son los mismos que los de la persona, no anotamos
                    // set resultado, sin tratamiento especial
                    hResultado.put("RESULTADO","0");
                    // Outbound calls get an informative code with RESULTADO "0", while other calls
                    // get an empty list.
                    ArrayList aInfo = new ArrayList();
                    if (bOutBound) {
                        aInfo.add("IRDEM0110");
                    }
                    hResultado.put("INFO",aInfo);
                    return hResultado;                    
                } 
            } 

            // la prestación tiene final 
            if (fechaFinPres!=null && fFechaFinPres.comparaFechas(fFechaSis)<1) {
                tipoActPres = 2;

                // información de baja coincidente
                if (((causaBajaDem==null && causaBaja==null) ||
                        (causaBajaDem!=null && causaBaja!=null && causaBajaDem.equalsIgnoreCase(causaBaja))) &&
                        fechaFinPresDem!=null && fechaFinPres!=null && fechaFinPresDem.equalsIgnoreCase(fechaFinPres)) {
                    // Los datos de la demanda son los mismos que los de la persona, no anotamos
                    // set resultado, sin tratamiento especial
                    hResultado.put("RESULTADO","0");
                    ArrayList aInfo = new ArrayList();
                    if (bOutBound) {
                        aInfo.add("IRDEM0110");
                    }
                    hResultado.put("INFO",aInfo);
                    return hResultado;                    
                }                
            }   

            ////////////////////////////////////////////////////////////////////////////
            //ERE

if (tipoERE!=null && fechaIniERE!=null && fechaFinERE==null)    {
 myLog.warn("Error, data fi nul·la");                                    
 hResultado.put("RESULTADO","0");
 ArrayList aInfo = new ArrayList();
 if (bOutBound) {
     aInfo.add("IRDEM0110");
 }
 hResultado.put("INFO",aInfo);
 return hResultado;
}    else if (fechaFinERE!=null) {
                    Fecha fechaActual = new Fecha();
                    Fecha fFecFinERE = new Fecha(fechaFinERE);

                    // el ERE finalizo                
                    if (!fFecFinERE.esNulo() && fFecFinERE.comparaFechas(fechaActual)<=0) {
                        tipoActERE = 3;
                    }

                    // el ERE viene informado y continúa activo
                    if (tipoERE!=null && fechaIniERE!=null && !fFecFinERE.esNulo() && fFecFinERE.comparaFechas(fechaActual)>0) {
                        tipoActERE = 2;
                    }                
            }
            ////////////////////////////////////////////////////////////////////////////

            if (tipoActERE==0 && tipoActPres==1) {

                // la fecha de inicio de la causa de la demanda no coincide con la de inicio de la prestación
                String causaDem = (String) oInfoDem.get("CAM_DEM_CAU_SIT_ACT");
                Fecha fFecCausa = new Fecha((String) oInfoDem.get("CAM_DEM_FEC_INI_CAU_SAD"));              
                Fecha fFecIniPres = new Fecha(fechaIniPres);
                // A null situation or cause throws NullPointerException here, which ends in the
                // generic catch and returns Error. Dates are compared with the false flag of
                // comparaFechas.
                if (sitDem.equalsIgnoreCase("B") && 
                     !causaDem.equalsIgnoreCase("062") &&
                    fFecCausa.comparaFechas(fFecIniPres, false)!=0) {  //no son iguales
                     myLog.warn("Error7");

                        // set resultado, sin tratamiento especial
                        hResultado.put("RESULTADO","0");
                        ArrayList aInfo = new ArrayList();
                        if (bOutBound) {
                            aInfo.add("IRDEM0110");
                        }
                        hResultado.put("INFO",aInfo);
                        return hResultado;
 }
}
// la prestación ha finalizado y no vienen causa ni fecha de alta
else if (tipoActERE==0 && tipoActPres==2
    && (causaAlta==null && fechaIniPres==null 
&& (causaAltaDem==null || fechaIniPres==null)
)) {
 myLog.warn("Error8");
 
        // set resultado, sin tratamiento especial
        hResultado.put("RESULTADO","0");
        ArrayList aInfo = new ArrayList();
        if (bOutBound) {
            aInfo.add("IRDEM0110");
        }
        hResultado.put("INFO",aInfo);
        return hResultado;                        
    
} 

            String resultado;

            //Flujos de alta y baja
            HashMap resultadoAlta = new HashMap();
            HashMap resultadoBaja = new HashMap();

            // Alta o baja de la prestación, con Resultado informado
             resultado = new String();
            // Only one flow runs, and alta wins. With tipoActPres 1 and tipoActERE 3 the alta flow
            // runs, not the baja flow. Both flows receive the original and the cloned demand.
            if (tipoActPres==1 || tipoActERE==1 || tipoActERE==2) {
                resultadoAlta = altaPrestacion(oInfo, bOutBound, oSesionUsuario, oSessionContext, oInfoDem, infoDemNew, oInfoPfs,
                                               mDatosPrestacion, mDatosERE, sActEconomica, sUAG, sEntiGest, new Integer(tipoActERE));
                resultado = (String)resultadoAlta.get("RESULTADO");

            } else if (tipoActPres==2 || tipoActERE==1 || tipoActERE==3) {

                 // Se pasa también la actividad económica
                 resultadoBaja = bajaPrestacion(oInfo, bOutBound, oSesionUsuario, oSessionContext, oInfoDem, infoDemNew,
                                                mDatosPrestacion, mDatosERE,  
                                                sUAG, sEntiGest, new Integer(tipoActERE), new Integer(tipoActPres), sActEconomica);
                resultado = (String)resultadoBaja.get("RESULTADO");
            }

            // Consultamos la actividad económica remota
            consultarActividadEconomicaRemoto(oInfoProceso, oSesionUsuario, infoDemNew);

            // The activity is replaced only for a current benefit recipient whose stored activity
            // is null, a single space or "00", and only when sActEconomica is not blank. The
            // contribution account is cleared with it so that the two fields stay consistent.
            if (UtilesDem.esPerceptorPrestaciones(fechaIniPres, fechaFinPres) 
                    && (infoDemNew.get("CAM_DEM_ACT_ECO_TRA")==null 
                    ||  infoDemNew.get("CAM_DEM_ACT_ECO_TRA").equals(" ")
                    || infoDemNew.get("CAM_DEM_ACT_ECO_TRA").toString()
                        .equalsIgnoreCase("00"))  && (sActEconomica != null && !"".equals(sActEconomica.trim()))) {
                
                //Se actualiza el código de actividad económica
                infoDemNew.put("CAM_DEM_ACT_ECO_TRA",sActEconomica);
                infoDemNew.put("CAM_DEM_CUE_COT_ACT_ECO", null);                        
            }

            //Control de errores del alta o baja
            if (resultado.equalsIgnoreCase("Error")){
                myLog.warn("Error12");                            

            // Outbound calls get an error code, and the rest get a generic message.
            if (bOutBound) {
                aErrores.add("ERDEM0303");
            } else {
                // error genérico
                aErrores.add("ERROR GENERAL DATOS");
            }
            hResultado.put("ERROR",aErrores);
            hResultado.put("RESULTADO","Error");
            return hResultado;        

            }

            // se comprueba si procede la renovación automática
            HashMap hCompRenAut = comprobarRenovacionAutomatica(oInfo, bOutBound, oSesionUsuario, oInfoDem, infoDemNew, true);

            InfoDem infoDemModif = null;
            // Only a demand without IDEARCPX is saved through the facade here. Otherwise the clone
            // is used as is and nothing is persisted in this method.
            if (oInfoDem.get("IDEARCPX") == null) {

             infoDemModif = fachada.modificar(infoDemNew, null, oSesionUsuario);
             if (bOutBound) {
             comprobacionesErrores(infoDemModif, oInfoProceso.getMapaMsgErrores(), 
                                                   oInfoProceso.getMapaMsgAdvertencias(), 
                                                   oInfoProceso.getMapaMsgInformativos(), 
                                                   null, 
                                                   oInfoProceso.getModulo(), 
                                                   oInfoProceso.getProceso(), 
                                                   oInfoProceso.getClave());
             // si hay errores fatales salimos
             if (oInfoProceso.getMapaMsgErrores() != null && !oInfoProceso.getMapaMsgErrores().isEmpty()) {
                myLog.warn("Error10");                       
                 aErrores.add("ERDEM0303");
                 hResultado.put("ERROR",aErrores);
                 hResultado.put("RESULTADO","Error");
                 return hResultado;         
             }   
             } else {
                // On the non-outbound path, the errors are read from the returned demand instead
                // of the process maps.
                List errores = infoDemModif.getErrores();
                if (errores!=null && !errores.isEmpty()) {
                    // NO_DATOS_G3 alone does not stop the process. Any other error left in the
                    // list returns Error with ERDEM0303.
                    if (errores.contains("NO_DATOS_G3"))  {
                        errores.remove("NO_DATOS_G3");
                    }
                    if (errores!=null && !errores.isEmpty()) {
                        aErrores.add("ERDEM0303");
                        hResultado.put("ERROR",aErrores);
                        hResultado.put("RESULTADO","Error");
                        return hResultado;         
                    }
                }                
             }     
            } else {
             infoDemModif = infoDemNew;
            }
            ///////////////////////////////////


            Boolean bRenovacion = (Boolean)hCompRenAut.get("RENOVACION");

// sin renovación en los traslados entre CA
            if (bOutBound 
                    && (proceso!=null &&
                    (proceso.equalsIgnoreCase("TRASLADO_ENTRE_CA") 
                    ||
                    proceso.equalsIgnoreCase("TRASLLAT_ENTRE_CA_AGRUPACIO"
                    )))) {
                // Setting this to false skips the whole renewal block below.
                bRenovacion = new Boolean(false);
            }	



            // comprobarRenovacionAutomatica must put RENOVACION in its map, because a null Boolean
            // throws NullPointerException when unboxed here. That exception is turned into Error
            // by the generic catch.
            if (bRenovacion) {
                // realizar renovación automática
                String accionRenovacion = (String)hCompRenAut.get("ACCION_RENOVACION");
                String fechaPrevista = (String)hCompRenAut.get("FECHA_PREVISTA");
                // invocar renovación
                HashMap hResRenAut = renovacionAutomatica(oInfo, bOutBound, oSesionUsuario, oSessionContext, oInfoDem, infoDemModif, 
                                                 accionRenovacion, fechaPrevista,
                                                 oInfoPfs, null);


                // recuperar datos de la operación
                int resRenAut = ((Integer)hResRenAut.get("RESULTADO")).intValue();
                if (resRenAut!=0)  {
                    myLog.warn("Error11");

                    if (hResRenAut.get("ERROR")!=null) {
                        aErrores = (ArrayList)hResRenAut.get("ERROR");
                    }
                    aErrores.add("ERDEM0303");
                    hResultado.put("ERROR",aErrores);
                    hResultado.put("RESULTADO","Error");
                    return hResultado;        
                }else{
                    // RENOVACION "S" is set only when the renewal succeeds.
                    hResultado.put("RENOVACION","S");
                }
            }
            // The step runs when the property is unset or holds anything but "N" in any case. Only
            // "N" turns it off.
            String susp122 = System.getProperty("sicas.covid19.suspension122.anotapresta");   
            boolean bSusp122 = susp122==null || !"N".equalsIgnoreCase(susp122);
            if (bSusp122) {
                susp122Covid19(oSesionUsuario, oInfoDem, infoDemModif, false);
            }

            
            // The resulting demand is returned only on this path. Early returns with RESULTADO "0"
            // or Error carry no infoDem.
            hResultado.put("infoDem",infoDemModif);
        } catch (DatosException de) {
            // error de datos gestionado
            if (bOutBound) {
                // Outbound calls get error codes, and the rest get message texts. Only the message
                // "INDICADORES DIFERENTES" gets a code of its own.
                if ("INDICADORES DIFERENTES".equals(de.getMensaje())) {
                    aErrores.add("ERDEM0442");
                } else {
                    aErrores.add("ERDEM0303");
                }
            } else {
                if ("INDICADORES DIFERENTES".equals(de.getMensaje())) {
                    aErrores.add("INDICADORES DIFERENTES");
                } else {
                    aErrores.add("ERROR GENERAL DATOS");
                }
            }
            hResultado.put("ERROR",aErrores);
            hResultado.put("RESULTADO","Error");
            return hResultado;          
        } catch (Exception e) {
            myLog.error("realizarAnotacionPrestacion(InterfaceInfoProceso oInfoProceso, " +
                        "InterfaceSesionUsuario oSesionUsuario, " +
                        "Object oSessionContext, " +
                        "InfoDem oInfoDem, " +
                        "InfoPfs oInfoPfs, " +
                        "String operacion, " +
                        "Map mDatosPrestacion, " +
                        "Map mDatosERE, " +
                        "String sActEconomica, " +
                        "String sUAG, " +
                        "String sEntiGest). Excepción.\n" +
                        " oInfoDem:" + oInfoDem +
                        "\n oInfoPfs:"  + oInfoPfs + 
                        "\n operacion:" + operacion +
                        "\n mDatosPrestacion:" + mDatosPrestacion +
                        "\n mDatosERE:" + mDatosERE +
                        "\n sActEconomica:" + sActEconomica +
                        "\n sUAG:" +  sUAG +
                        "\n sEntiGest:" + sEntiGest, e);
            if (bOutBound) {
                aErrores.add("ERDEM0303");
            } else {
                // error genérico
                aErrores.add("ERROR GENERAL DATOS");
            }            
            hResultado.put("ERROR",aErrores);
            hResultado.put("RESULTADO","Error");
            return hResultado;                     
        } finally {
            // The facade is released on every exit, including the early returns, and it is still
            // null if the factory call failed.
            if (fachada!=null) {
                fachada.remove();
            }
        }

        // This is set only after the whole try block succeeds, and a RENOVACION "S" put earlier
        // stays in the map.
        hResultado.put("RESULTADO","Prestación Anotada");

        return hResultado;
    }
    
}

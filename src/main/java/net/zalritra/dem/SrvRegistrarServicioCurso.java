package net.zalritra.dem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoMantRegFact;
import net.obj.InfoSerRec;
import net.zalritra.adm.accesoDatos.mantRegFact.SiRegFact;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDemServ;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Registers a service that is still in progress (course). Billing is written only for service
 * codes starting with "31" when the session value FAC_DEM is "S". The administrative situation
 * changes only for automatic-suspension services.
 */
public class SrvRegistrarServicioCurso extends SrvServicio
{
    // Traza
    Logger myLog = Logger.getLogger(this.getClass());  
  
    /**
     * Devuelve el codigo de comando a procesar para realizar la peticion del servicio demanda para registro
     * @return
     */
    @Override
    protected String getComandoProcesarServicio(){
        return "PROCESAR_SERVICIO_CURSO";
    }
    
    /**
     * Indica si hay que validar la CA en la que se ha prestado el servicio
     * @return
     */
    @Override
    protected boolean getValidaCAPrestadoServicio(){
        return true;
    }
    /**
     * Este metodo se encarga de completar el objeto de informacion de servicios 
     * recibidos con algunos datos que necesita el proceso.
     * @param oInfoSerRec
     * @return oInfoSerRec
     */
    @Override
    protected InfoSerRec completarDatosServicio(InfoSerRec oInfoSerRec){
        //OBTENER IDENTIFICADOR DE LA ENTIDAD GESTORA DEL SERVICIO 
        String codEG=(String)oInfoSerRec.get("CAM_DEM_ENT_GES_SER");
        // An empty or missing code still stores the id key, with null as its value. If the lookup
        // throws, the error is logged and rethrown.
        if (codEG!=null && !codEG.equals("")){
            Entidades entidad=new Entidades();
            try{
                oInfoSerRec.put("CAM_DEM_ID_ENT_GES_SER", entidad.obtenerIdEntidadGestora(codEG));
            }catch(Exception e){
                myLog.error(e+"completarDatosServicio(InfoSerRec oInfoSerRec). Excepción."+
                        "\n oInfoSerRec:"     +oInfoSerRec
                        );                
                throw new RuntimeException(e);
            }
        }else{
            oInfoSerRec.put("CAM_DEM_ID_ENT_GES_SER", null);
        }
        
        //FEC_INI_SER
        //si viene informado debe tener el formato desado
        if (oInfoSerRec.get("CAM_DEM_FEC_INI_SER")!=null){
            try{
                // Rewrites the date into the short form of Fecha. If it does not parse, the
                // original string stays in the map and the failure is logged only at debug level,
                // so an unexpected format passes on unchanged.
                Fecha fechaInicio=new Fecha((String)oInfoSerRec.get("CAM_DEM_FEC_INI_SER"));
                oInfoSerRec.put("CAM_DEM_FEC_INI_SER",fechaInicio.getFechaCorta());
            }catch(Exception e){
                if (myLog.isDebugEnabled()) myLog.debug(e+"completarDatosServicio(InfoSerRec oInfoSerRec). Excepción."+
                    "\n oInfoSerRec:"     +oInfoSerRec
                    );                            
            }
        }
        
        
        //FEC_FIN_PRE
        //si viene informado debe tener el formato desado
        if (oInfoSerRec.get("CAM_DEM_FEC_FIN_PRE")!=null){
            try{
                Fecha fechaFinPrevista=new Fecha((String)oInfoSerRec.get("CAM_DEM_FEC_FIN_PRE"));
                oInfoSerRec.put("CAM_DEM_FEC_FIN_PRE",fechaFinPrevista.getFechaCorta());
            }catch(Exception e){
                if (myLog.isDebugEnabled()) myLog.debug(e+"completarDatosServicio(InfoSerRec oInfoSerRec). Excepción."+
                    "\n oInfoSerRec:"     +oInfoSerRec
                    );                            
            }
        }        
        return oInfoSerRec;
    }


    /**
     * Indica la pagina que se muestra como entrada
     */
    @Override
    protected String getPantallaIdentificacion(){
        return "demregiservcursiden";
    }

    /**
     * Indica la pagina de informacion
     */
    @Override
    protected String getPantallaInformacion(){
        return "demregiservcursinfo";
    }
    
    /**
     * Indica el CODA origen donde se debe registrar el servicio que se esta procesando
     * @return
     */
    @Override
    protected String getCAOrigen(){
        //se indica que se debe registrar los datos en el caso capturado en el servicio
        return null;        
    }
    
    /**
     * Indica si hay que hacer peticion SEPE  
     * @return
     */
    @Override
    protected boolean getPeticionSEPEe(){
        return false;
    }    

    /**
     * Para saber si hay que hacer una busqueda parametrizada del demandante o no
     * @return
     */
    @Override
    protected boolean getHacerBusquedaParametrizada(){
        return false;
    }
    
    /**
     * Indica si se necesita hacer el registro en facturacion
     * @return
     */
    @Override
    protected boolean getHayQueRegistrarFacturacion(){
        return true;
    }
    
    /**
     * Indica si la situacion del servicio prestado hay que cambiarla o no
     * @return
     */
    @Override
    protected boolean getHayQueCambiarSituacion(String codSit, String codSer, String codCausaSit) 
               throws Exception{
        // The cause code is not used here. The situation code goes in as the first argument of the
        // two-argument overload.
        return getHayQueCambiarSituacion(codSit, codSer);
    }
    
    protected boolean getHayQueCambiarSituacion(String codCausa, String codSer) 
               throws Exception{
        if(myLog.isDebugEnabled()) myLog.debug("Codigo Servicio:    "+codSer);
        // A null codSer or codCausa throws NullPointerException to the caller. The debug trace
        // above shows the value before trimming.
        codSer   = codSer.trim();
        // "B" in any case blocks the change whatever the service. Otherwise the result depends
        // only on whether the service is of automatic suspension.
        if (codCausa.equalsIgnoreCase("B")) {            
            return false;
        }
        return UtilesDem.esServicioSuspAuto(codSer,m_isu);
    }
    
    /**
     * Registra la facturacion en caso que sea necesario
     * @param mInfoDem
     * @param mInfoDemSal
     * @param oInfoSerRec
     * @return
     */
    @Override
    protected InfoMantRegFact registrarFacturacion(Map mInfoDem, Map mInfoDemSal, Map oInfoSerRec) {
        
        // Inicializar objetos
        InfoDem oInfoDem = new InfoDem();

        try
        {
            // Billing is written only when FAC_DEM is "S" in any case. A missing value counts as
            // no.
            String sFacDem = m_isu.getValor("FAC_DEM");
            
            if(myLog.isDebugEnabled()) myLog.debug("(REGISTRAR SERVICIO EN CURSO) Tratamiento de Facturacion");
            if(myLog.isDebugEnabled()) myLog.debug("Informacion de la demanda"+mInfoDem);
            if(myLog.isDebugEnabled()) myLog.debug("Informacion del estado"+mInfoDemSal);
            if(myLog.isDebugEnabled()) myLog.debug("Objeto de Intercambio de servicios recibidos"+oInfoSerRec);
            
            oInfoDem.putAll(mInfoDem);
            
            String sCodigoServicio = (String) oInfoSerRec.get("CAM_DEM_COD_SER");
            
            // Si no hay que insertar, se retorna
            if(sFacDem == null || !sFacDem.equalsIgnoreCase("S")){
                // Returning null here leaves mInfoDemSal untouched. A failed insert also returns
                // null but additionally sets CAM_DEM_EXI_REG.
                return null;
                
            }else if(sCodigoServicio == null || !sCodigoServicio.startsWith("31")){
                //No es servicio Perceptor
                return null;
            }
            
            //SE TRATA DE PERCEPTOR EN CURSO
            
            //inicializar parametros para regFact
            InfoMantRegFact oInfoMantRegFact = new InfoMantRegFact();
            SiRegFact siRegFact = new SiRegFact();
            
            oInfoMantRegFact.put("ADM_AF_ACC_FAC", "200");
            oInfoMantRegFact.put("ADM_AF_FEC_ACC", UtilesServidorReglas.getFechaSistemaAsString());
            oInfoMantRegFact.put("ADM_AF_COD_ETG", m_isu.getIdEntidadGestora());
            oInfoMantRegFact.put("ADM_AF_COD_USU", m_isu.getIdUsuario());
            
            // Start and end state both take the current state of the demand, so this row records
            // no transition.
            oInfoMantRegFact.put("ADM_AFD_EST_FIN_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
            oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));            
            // The demand's own CAM_PFS_COD wins. Otherwise the service's value is used and also
            // copied into oInfoDem, so the inscription check and the agenda message below see it.
            if (oInfoDem.get("CAM_PFS_COD")!=null){
                oInfoMantRegFact.put("ADM_AFD_IDE_DEM",oInfoDem.get("CAM_PFS_COD"));                
            }else{                
                oInfoMantRegFact.put("ADM_AFD_IDE_DEM",oInfoSerRec.get("CAM_PFS_COD"));
                oInfoDem.put("CAM_PFS_COD",oInfoSerRec.get("CAM_PFS_COD"));
            }
                    
            // DEM_INSCRITO_EN_CA --> Si los datos de la demanda coinciden con los de
            //                        intermediacion.
            boolean insCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu);  
            if (myLog.isDebugEnabled()){
                myLog.debug("Inscripcion en CA: "+insCA);
            }
            
            // The flag is inverted: a demand inscribed in the CA gets "N", any other gets "S".
            if(insCA){                             
                //si SI, entonces NO inclusion
                oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "N");
                
            } else {               
                //sino, incluir
                oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "S");
            }
                   
            // Set without checking the code, because past the "31" filter the code always starts
            // with "3". For example, "3105" gives "S" and phase "3", the same values the
            // received-service process derives from the first digit.
            oInfoMantRegFact.put("ADM_AFD_INC_ALF", "S");  
            oInfoMantRegFact.put("ADM_AFD_IDE_SER_REC_FOR", "3");            
            
            // A null return means the insert failed and leads to the message below.
            oInfoMantRegFact = siRegFact.altaRegDemFact(oInfoMantRegFact);
            
            if(myLog.isDebugEnabled()) myLog.debug("Información de Mantenimiento de Registro de Facturacion"+oInfoMantRegFact);
            
            // ERROR -> Montar mensaje de error.
            if(oInfoMantRegFact == null){
                // Message parameters go in this order: system date, process key, user login. If
                // the IRDEM0050 text cannot be built, a fixed text is used instead.
                List list=new ArrayList();
                list.add(UtilesServidorReglas.getFechaSistemaAsString());
                list.add(m_iip.getClave());              
                list.add(m_isu.getLogin());              
                String mensaje=InfoError.filtraMensaje(m_isu.getElemento("ERRORES","IRDEM0050",""),list);
                if (mensaje==null){
                   mensaje ="ERROR AL REALIZAR LA FACTURACI\u00d3N";
                }
                mInfoDemSal.put("CAM_DEM_EXI_REG",mensaje);
                // The agenda message is sent on both failure paths. It receives oInfoDem, which
                // may now carry the service's CAM_PFS_COD.
                enviarMensajeAgenda(oInfoDem);
            }
            return oInfoMantRegFact;
        } 
        catch(Exception e){            
            myLog.error(e+"registrarFacturacion(Map mInfoDem, Map mInfoDemSal, Map oInfoSerRec). Excepción."+
                        "\n mInfoDem:"     +mInfoDem+
                        "\n mInfoDemSal:" +mInfoDemSal+
                        "\n oInfoSerRec:" +oInfoSerRec                        
                         );      
            
            List list=new ArrayList();
            list.add(UtilesServidorReglas.getFechaSistemaAsString());
            list.add(m_iip.getClave());              
            list.add(m_isu.getLogin());  
            // On exception the error goes to the informative messages map instead of
            // CAM_DEM_EXI_REG, and null is returned as on the other failure.
            m_iip.getMapaMsgInformativos().addError("IRDEM0050",list);            
            enviarMensajeAgenda(oInfoDem);
            return null;
        }
    }
    
    /**
     * Cambia la situacion administrativa de la demanda adecuadamente
     * @param oInfoDem
     * @param mInfoDemSal
     * @param oInfoSerRec
     * @param oSessionContext
     * @return
     */
    @Override
    protected InfoDem cambiarSituacionAdmDem(InfoDem oInfoDem, Map mInfoDemSal, InfoSerRec oInfoSerRec, Object oSessionContext){
        
        // There are three outcomes. A service without automatic suspension returns oInfoDem
        // unchanged. A null from the suspension sets the ERDEM0182 text and CAM_DEM_EST_REG "N"
        // and returns null. An exception is logged, adds ERDEM0002 to the error map, which the
        // caller reports and rolls back, and returns null.
        try{    
            //cambio de situacion administrativa a SUSPENDIDO por Asistencia a Curso
            //solo para los servicios de suspension automatica
            if (!UtilesDem.esServicioSuspAuto((String)oInfoSerRec.get("CAM_DEM_COD_SER"), m_isu)){            
                return oInfoDem;
            }
            //ahora llamar al proceso de suspension automatica
            
            InfoDem oInfo = new UtilesServidorDemServ().suspensionAutomaticaAsistenciaCurso(m_iip, m_isu, oSessionContext, 
                                                                             oInfoDem, oInfoSerRec);
            
            if(myLog.isDebugEnabled()) myLog.debug("oInfo - post-suspensionAutomaticaAsistenciaCurso"+oInfo);
            if(myLog.isDebugEnabled()) myLog.debug("InfoDem - post-suspensionAutomaticaAsistenciaCurso"+oInfoDem);
            if(myLog.isDebugEnabled()) myLog.debug("InfoSerRec - post-suspensionAutomaticaAsistenciaCurso"+oInfoSerRec);
            if(myLog.isDebugEnabled()) myLog.debug("InfoError - post-suspensionAutomaticaAsistenciaCurso"+m_iip.getMapaMsgErrores());      
            if (oInfo==null){                
                String msg=m_isu.getElemento("ERRORES","ERDEM0182", "");                
                mInfoDemSal.put("CAM_DEM_EXI_REG",msg);                
                mInfoDemSal.put("CAM_DEM_EST_REG","N");
            }
            return oInfo;
                            
        }catch(Exception e){             
                            
            myLog.error(e+"cambiarSituacionAdmDem(InfoDem oInfoDem, Map mInfoDemSal, InfoSerRec oInfoSerRec). Excepción."+
                    "\n oInfoDem:"     +oInfoDem+
                    "\n mInfoDemSal:" +mInfoDemSal+
                    "\n oInfoSerRec:" +oInfoSerRec
                    );    
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            return null;
        }
    }
    
    /**
     * Devuelve el valor de la fase del servicio
     * @return
     */
    @Override
    protected String getFaseServicio(){
        // This process reports phase "2"; the received-service process reports "1".
        return "2";
    }    
    
    /**
     * Constructor
     * @param iip
     * @param isu
     */
    public SrvRegistrarServicioCurso(InterfaceInfoProceso iip, InterfaceSesionUsuario isu){
        super(iip, isu);
    } 
}

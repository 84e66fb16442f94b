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
 * Proceso de registro de un servicio recibido para la demanda.
 */
public class SrvRegistrarServicioRecibido extends SrvServicio
{
    // Traza
    Logger myLog = Logger.getLogger(this.getClass());  
    
    /**
     * Devuelve el codigo de comando a procesar para realizar la peticion del servicio demanda para registro
     * @return
     */
    @Override
    protected String getComandoProcesarServicio(){
        return "PROCESAR_SERVICIO_RECIBIDO";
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
        // An empty or missing code still stores the id key, with null as its value. A failed
        // lookup is logged and rethrown. Unlike the course process, dates are not reformatted
        // here.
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
        return oInfoSerRec;
    }


    /**
     * Indica la pagina que se muestra como entrada
     */
    @Override
    protected String getPantallaIdentificacion(){
        return "demregiservreciiden";
    }

    /**
     * Indica la pagina de informacion
     */
    @Override
    protected String getPantallaInformacion(){
        return "demregiservreciinfo";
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
     * Indica si hay que hacer peticion SEPE de alta/modif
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
     */
    @Override
    protected boolean getHayQueCambiarSituacion(String codSit, String codSer, String codCausaSit) 
                throws Exception{
        //si no es S no habra que hacer la actualizacion de situacion 
        if (!codSit.equalsIgnoreCase("S")){
            return false;
        }        
        // Only situation "S" goes on; a null codSit throws NullPointerException. Trimming happens
        // after the "S" check, so a null codSer or codCausaSit throws only for situation "S".
        codSer   = codSer.trim();
        codCausaSit=codCausaSit.trim();
        //ahora compruebo si debo cambiar situacion o no
        if (UtilesDem.esServicioSuspAuto(codSer,m_isu)&&
            UtilesDem.esCausa_ServicioSuspAuto(codSer,codCausaSit,m_isu))
            return true;
        // True requires both an automatic-suspension service and a cause registered as
        // automatic-suspension for that same service.
        return false;        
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
        
        try{
            // Billing is written only when FAC_DEM is "S" in any case. A missing value counts as
            // no.
            String sFacDem = m_isu.getValor("FAC_DEM");

            //***DESCRIPCION DE LA DEMANDA PARA FORMAR REGISTRO DE FACTURACION***
            
            if(myLog.isDebugEnabled()) myLog.debug("(REGISTRAR SERVICIO RECIBIDO) Tratamiento de Facturacion");
            if(myLog.isDebugEnabled()) myLog.debug("Objeto de Intercambio actual"+mInfoDem);
            if(myLog.isDebugEnabled()) myLog.debug("Estado de la demanda"+mInfoDemSal);
            if(myLog.isDebugEnabled()) myLog.debug("Objeto de los Servicios Recibidos"+oInfoSerRec);
            
            //al que tenemos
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
            
            //SE TRATA DE PERCEPTOR RECIBIDO
            
            //inicializar parametros para regFact
            InfoMantRegFact oInfoMantRegFact = new InfoMantRegFact();
            SiRegFact siRegFact = new SiRegFact();
            Fecha fFechaSis = new Fecha();
            //a)	ADM_AF_ACC_FAC = 200	Hard de tabla padre          
            //b)	ADM_AF_FEC_ACC  Fecha en la que se realiza la accion.

            oInfoMantRegFact.put("ADM_AF_ACC_FAC", "200");
            // The action date comes from Fecha here, while the error parameters below use
            // UtilesServidorReglas.
            oInfoMantRegFact.put("ADM_AF_FEC_ACC", fFechaSis.fechaAString());
            
            //d)	ADM_AF_COD_ETG    Entidad Gestora que hace la accion
            oInfoMantRegFact.put("ADM_AF_COD_ETG", m_isu.getIdEntidadGestora());
            
            //e)	ADM_AF_COD_USU    Usuario que hace la accion
            oInfoMantRegFact.put("ADM_AF_COD_USU", m_isu.getIdUsuario());
             
            //f)	ADM_AF_EST_FIN_DEM Estado final de la demanda	
            //h)	campos ADM_AF_EST_INI_DEM y ADM_AF_EST_FIN_DEM los mismos que la demanda obtenida inicialmente del proceso. 
            oInfoMantRegFact.put("ADM_AFD_EST_FIN_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
            oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
            
            //g)	ADM_AFD_IDE_DEM  Identificador, NIF o NIE, de la demanda
            //si se trata del registro de un perceptor, puede venir el campo CAM_PFS_COD relleno por lo que el NIF será ese.          
            if (oInfoDem.get("CAM_PFS_COD")!=null){            
                oInfoMantRegFact.put("ADM_AFD_IDE_DEM",oInfoDem.get("CAM_PFS_COD"));                
            }else{
                //si no viene rellenado ese campo se coge el
                //cam_pfs_cod del propio servicio enviado.                
                oInfoMantRegFact.put("ADM_AFD_IDE_DEM",oInfoSerRec.get("CAM_PFS_COD"));
                // This copy must happen before esDemandaInscritaEnCA, which reads oInfoDem. The
                // copied value also reaches the agenda message on failure.
                oInfoDem.put("CAM_PFS_COD",oInfoSerRec.get("CAM_PFS_COD"));
            }
                    
            // DEM_INSCRITO_EN_CA --> Si los datos de la demanda coinciden con los de
            //                        intermediacion.
            boolean insCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu);  
            
            // The flag is inverted: a demand inscribed in the CA gets "N", any other gets "S".
            if(insCA){                             
                //si SI, entonces NO inclusion
                oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "N");
                
            } else {               
                //sino, incluir
                oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "S");
            }
           
            if(myLog.isDebugEnabled()) myLog.debug("Inscripcion en CA: "+insCA);
            //i)	ADM_AFD_INC_ALF             'S', solo si el servicio pertenece a la fase 3, es decir, empieza por "3"
            
            if ((sCodigoServicio!=null)&&(!sCodigoServicio.equals(""))){
                // After the "31" filter the code is non-null and at least two characters long. So
                // substring(0,1) cannot fail and always yields "3" (for example, "3105" gives
                // "3"). ADM_AFD_INC_ALF is therefore always "S" on this path.
                String sTipoServicio = sCodigoServicio.substring(0,1);
                
                if(myLog.isDebugEnabled()) myLog.debug("Tipo Servicio: "+sTipoServicio);
                if (sTipoServicio.equalsIgnoreCase("3")){
                    //significa que lo va a indicar
                    oInfoMantRegFact.put("ADM_AFD_INC_ALF", "S");
                }
            }  
            
            //j)	ADM_AFD_IDE_SER_REC_FOR     fase del servicio, solo si el servicio pertenece a la fase "3"
            if (sCodigoServicio!=null){
                // Same first digit, so ADM_AFD_IDE_SER_REC_FOR is always "3" here, the value the
                // course process sets as a literal.
                String sTipoServicio = sCodigoServicio.substring(0,1);
                if(myLog.isDebugEnabled()) myLog.debug("Tipo Servicio:"+sTipoServicio);
                if (sTipoServicio.equalsIgnoreCase("3")){
                    //significa que lo va a indicar
                    oInfoMantRegFact.put("ADM_AFD_IDE_SER_REC_FOR", sTipoServicio);
                }
            }


            //***a partir de aqui pongo ya el registro en BD***    
            oInfoMantRegFact = siRegFact.altaRegDemFact(oInfoMantRegFact);
            
            // A null result means the insert failed and leads to the message below.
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
            // CAM_DEM_EXI_REG, and null is returned.
            m_iip.getMapaMsgInformativos().addError("IRDEM0050",list);            
            enviarMensajeAgenda(oInfoDem);
            return null;
        }
    }

    /**
     * Cambia la situacion administrativa de la demanda adecuadamente segun 
     * se ha solicitado.
     * @param oInfoDem
     * @param mInfoDemSal
     * @param oInfoSerRec
     * @param oSessionContext 
     * @return
     */
    @Override
    protected InfoDem cambiarSituacionAdmDem(InfoDem oInfoDem, Map mInfoDemSal, InfoSerRec oInfoSerRec, Object oSessionContext){  
        // Unlike the course process there is no catch here: a runtime exception from the automatic
        // change reaches the caller. The oSessionContext argument is not used; the inherited m_sc
        // is passed instead.
        if(myLog.isDebugEnabled()) myLog.debug("cambiarSituacionAdmDem de SrvRegistrarServicioRecibido");      
        
        //ahora llamar al proceso de cambio automatico de situacion para fin de curso perceptor
        InfoDem oInfo = new UtilesServidorDemServ().cambioSitAdmAutomaticaFinCurso(m_iip, m_isu, m_sc, oInfoDem, oInfoSerRec);
                        
        // A null result sets the ERDEM0182 text and CAM_DEM_EST_REG "N", and null is returned.
        if (oInfo==null){                
            String msg=m_isu.getElemento("ERRORES","ERDEM0182", "");                
            mInfoDemSal.put("CAM_DEM_EXI_REG",msg);                
            mInfoDemSal.put("CAM_DEM_EST_REG","N");
        }
        return oInfo;        
    }
    
    /**
     * Devuelve el valor de la fase del servicio
     * @return
     */
    @Override
    protected String getFaseServicio(){
        // This process reports phase "1"; the course process reports "2".
        return "1";
    }
    
    /**
     * Constructor
     * @param iip
     * @param isu
     */
    public SrvRegistrarServicioRecibido(InterfaceInfoProceso iip, InterfaceSesionUsuario isu){
        super(iip, isu);
    }

 
}

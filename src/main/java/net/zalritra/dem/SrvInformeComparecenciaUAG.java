package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Implementación de la interfaz InterfaceAcciones que será reconocida por el
 * controlador del tipo Servidor.
 **/
public class SrvInformeComparecenciaUAG implements InterfaceAcciones
{
    /** Es la referencia con la que se mostrará información en ficheros log mediante el
     * uso de la biblioteca log4j  */
    Logger myLog = Logger.getLogger (getClass ());
   
    /** Contiene un objeto del tipo InterfaceInfoProceso */
    InterfaceInfoProceso m_iip;
    
    /** Contiene un objeto del tipo InterfaceSesionUsuario */
    InterfaceSesionUsuario m_isu;
    
    /** Contiene un objeto del tipo SessionContext */
    SessionContext m_sc;
    
    /**
     *  SrvInformeComparecenciaUAG.
     *  Es el constructor de la clase.
     * 
     *  @param _iip Es un objeto del tipo InterfaceInfoProceso.
     *  @param _isu Es un objeto del tipo InterfaceSesionUsuario.
     *  @param _sc Es un objeto del tipo SessionContext.
     */ 
    public SrvInformeComparecenciaUAG (InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc)
    {
        m_iip = _iip;
        m_isu = _isu;
        m_sc = _sc;
    }

    /**
     * realizaAccion
     * Es el único método llamado por el controlador para la ejecución de las
     * acciones correspondientes a este servidor. Dentro de la variable m_iip se 
     * incluirá el tipo de acción a ejecutar. 
     *
     * @return Un objeto InterfaceInfoProceso, que tras pasar por el controlador
     * se derivará a la página siguiente del flujo.
     */
    public InterfaceInfoProceso realizaAccion()
    {
        try
        {
            // A null key throws here and is handled by the catch below, which adds ERDEM0002.
            String accion = m_iip.getClave();
            if (myLog.isDebugEnabled()) myLog.debug("Llegar al servidor, llega...");
            // Only "CONSULTA" is processed; any other key returns m_iip unchanged.
            if (accion.equals("CONSULTA"))
                return procesarInformeComparecenciaUAG();                     
        }
        catch (Exception e)
        {
            myLog.error (e+"realizaAccion(). Excepción."
            +"\n m_iip.getClave():"+ m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }        
        return m_iip;               
    }
    
    /**
     * procesarInformeComparecenciaUAG
     * Este método es llamado desde el método "realizaAccion" cuando se ha solicitado
     * una acción de Consultar en el Servidor por parte del cliente. En el ámbito de este 
     * método se invocan a los métodos que completaran el proceso de la acción dentro del
     * Servidor. En este caso los métodos llamados desde aquí serán "consultaDocComVariaAdminis" y
     * "prepararTransferenciaInformeComparecenciaUAG". 
     *
     * @return Un objeto InterfaceInfoProceso con el resultado de ejecutar la acción.
     */    
    private InterfaceInfoProceso procesarInformeComparecenciaUAG()
    {
        // Exceptions are only logged; the caller always receives m_iip in whatever state it was
        // left.
        try
        {
            // consultaDocComVariaAdminis handles its own exceptions, so the transfer step below
            // always runs. It reads the result map that the query stores at index 0.
            if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarInformeComparecenciaUAG");
            
            //Datos al servidor
            consultaDocComVariaAdminis();
            
            //Datos de vuelta del servidor al cliente
            prepararTransferenciaInformeComparecenciaUAG();
            
            if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarInformeComparecenciaUAG"+m_iip.getDatos());
        }
        catch (Exception e)
        {
            myLog.error (e+"procesarInformeComparecenciaUAG(). Excepción."
            +"\n m_iip.getDatos():"+ m_iip.getDatos());
        }
        return m_iip;     
    } 
    
    /**
     * consultaDocComVariaAdminis
     * Este método es llamado desde el método "procesarInformeComparecenciaUAG" para realizar el acceso
     * a la parte de la entidad que contiene la información de la demanda. Este acceso se hace al servidor de
     * demandas y en concreto al método "consultarEstado" de dicho Servidor.
     *
     * @return Un boolean con el resultado de ejecutar dicho método. Devolverá true si el resultado ha sido 
     * positivo y false en caso contrario.
     */
    private boolean consultaDocComVariaAdminis() throws Exception    
    {
        boolean bRetorno = true;
        
        InfoError oInfoError = m_iip.getMapaMsgErrores();

        EJBFachadaDemanda ejbFachadaDem = null;
        UtilesDem oUtilesDem = new UtilesDem();        
        try
        {
            //Datos recibidos del cliente ( HashMap )
            HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
            if (myLog.isDebugEnabled()) myLog.debug("hDatosPantalla"+hDatosPantalla); 
            
            HashMap hPantalla = (HashMap)hDatosPantalla.get("hPantalla");
            
            InfoPfs oInfoPfs = new InfoPfs();
            // The screen fields are copied into a new InfoPfs for the lookup; the object returned
            // by consultaPfs then replaces it.
            oInfoPfs.putAll(hPantalla);
            
            //Consultamos el Nombre y 1º y 2º apellido del pfs en el servicio de Personas.
            ConsultasPfs consultaPfs = new ConsultasPfs();
            
            oInfoPfs = consultaPfs.consultaPfs(m_iip, m_isu,oInfoPfs);
        //Comprobamos que no se han producido errores (en la consulta del nif en el servicio de personas).	        
            HashMap infoEntidad = null;
            InfoDem oInfoDemDatos = null;
            // The demand and entity lookups run only while the error map is empty. Otherwise
            // "infoDem" and "infoEntidad" are stored as null.
            if (m_iip.getMapaMsgErrores().isEmpty())
            {
                ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
                
                //Comprobación del estado de situación administrativa de la DEM del pfs
                oInfoDemDatos = ejbFachadaDem.consultarEstado((String)oInfoPfs.get("CAM_PFS_TIP_DOC"),
                        (String)oInfoPfs.get("CAM_PFS_NUM_DOC"),
                        (String)oInfoPfs.get("CAM_PFS_LET_DOC"),
                        m_isu,m_iip.getModulo(),m_iip.getProceso()); 
                         
                // A missing demand is replaced by the placeholder from UtilesDem, so the checks
                // and the state read below always receive a map.
                if (oInfoDemDatos == null)
                {
                    oInfoDemDatos = oUtilesDem.getInfoDemInexistente();                       
                }                    
                
                InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
                InfoError oInfoInfor = m_iip.getMapaMsgInformativos();                    
                UtilesServidorDem utilServDem = new UtilesServidorDem();
                bRetorno = utilServDem.comprobacionesErrores(oInfoDemDatos,
                        oInfoError,
                        oInfoAdvice,
                        oInfoInfor,
                        null,
                        m_iip.getModulo(),
                        m_iip.getProceso(),
                        m_iip.getClave());
                       
                // The comparison is trimmed and case-insensitive, so " t " counts as "T". These
                // errors are added after the shared checks and do not change bRetorno.
                String estadoDem = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
                if ( estadoDem != null && estadoDem.trim().equalsIgnoreCase("T"))
                    oInfoError.addError("ERDEM0316"); //DEM trasladada
                else if (estadoDem != null && estadoDem.trim().equalsIgnoreCase("O"))
                    oInfoError.addError("ERDEM0081"); // DEM suspendida
                    

                if (myLog.isDebugEnabled()) myLog.debug("DEM consultado" + oInfoDemDatos);               
                
                 //Consultamos datos de la entidad gestora que va a realizar la citación
                 String idETG = m_isu.getIdEntidadGestora();
                 Entidades entidad = new Entidades();
                 infoEntidad = entidad.obtenerDireccionEG(idETG);                    
                 
                 // Obtención del nombre y apellidos del Responsable de la EG a la que se dirige el
                 // informe (Entidad Gestora que realiza la citación previa).
                 InterfaceTV oIntTV = m_iip.getInterfaceTV();
                 
                 // Nombre Responsable EG
                 HashMap nomRespEG = (HashMap)oIntTV.getElementos(
                         "API_ENTI_GEST_RESP_INT",
                         "ETG_ID",
                         "EGR_NOM",
                         "ETG_ID=" + idETG,
                         null);
                 if (myLog.isDebugEnabled()) myLog.debug("Nombre del responsable de la EG" + nomRespEG);
                 String sNomRespEG = (String)nomRespEG.get(idETG);
                 
                 // Primer Apellido del Responsable de la EG
                 HashMap ape1RespEG = (HashMap)oIntTV.getElementos(
                         "API_ENTI_GEST_RESP_INT",
                         "ETG_ID",
                         "EGR_APE_1", 
                         "ETG_ID=" + idETG,
                         null);
                 if (myLog.isDebugEnabled()) myLog.debug("Primer apellido del responsable de la EG" + ape1RespEG);
                 String sApe1RespEG =(String)ape1RespEG.get(idETG);
                 
                 // Segundo Apellido del Responsable de la EG
                 HashMap ape2RespEG = (HashMap)oIntTV.getElementos(
                         "API_ENTI_GEST_RESP_INT",
                         "ETG_ID", 
                         "EGR_APE_2",
                         "ETG_ID=" + idETG,
                         null);  
                 if (myLog.isDebugEnabled()) myLog.debug("Segundo apellido del responsable de la EG" + ape2RespEG);
                 String sApe2RespEG =(String)ape2RespEG.get(idETG);
                 
                 
                if (myLog.isDebugEnabled()) 
                    myLog.debug("Nombre y apellidos del responsable de la EG:"+sNomRespEG + " "+ sApe1RespEG + " " + sApe2RespEG);
                
                infoEntidad.put("CAM_SEG_EGR_NOM", sNomRespEG);                     
                infoEntidad.put("CAM_SEG_EGR_APE_1", sApe1RespEG);
                infoEntidad.put("CAM_SEG_EGR_APE_2", sApe2RespEG);                     
            }
            // Se limpian los datos recibidos del cliente
            m_iip.getDatos().clear();

            //Se registra la traza de la consulta de informes confidenciales del pfs
            ArrayList alInfo = new ArrayList();
            alInfo.add(oInfoPfs);
            new MantenPfs().auditaConsultasInformesPfsConfidenciales(alInfo,m_isu);
            HashMap hDatos = new HashMap();
            hDatos.put("infoPfs",oInfoPfs);
            hDatos.put("infoDem",oInfoDemDatos);
            hDatos.put("infoEntidad",infoEntidad);
            if ((oInfoError!=null && !oInfoError.isEmpty()))
            {
                hDatos.put("accionDest","");
            }
            if (myLog.isDebugEnabled()) myLog.debug("Datos consultados");    
            m_iip.addDatos(hDatos);
        }
        catch (Exception e)
        {
            oInfoError.addError("ERDEM0002");
            bRetorno = false;
            myLog.error (e+"consultaDocComVariaAdminis(). Excepción."
            +"\n m_iip.getDatos():"+ m_iip.getDatos());
        }
        finally
        {
            if (ejbFachadaDem != null)
                ejbFachadaDem.remove();
        }    
        return bRetorno;
    }
    
    /**
     * prepararTransferenciaInformeComparecenciaUAG
     * Este método es llamado desde el método "procesarInformeComparecenciaUAG"
     * cuando finaliza la consulta de los datos.
     * En él se preparan los datos que irán de vuelta desde el servidor de vuelta al cliente.
     *
     * @return Un boolean con el resultado del procesado de datos interno. 
     */    
    private boolean prepararTransferenciaInformeComparecenciaUAG()
    {
        boolean bRetorno = true;    
        try
        {
            // Routing depends on "infoPfs" and the error map. When infoPfs is present and no
            // errors were recorded, accionDest becomes "deminfocomparecenciauag". Otherwise
            // accionDest is "".
            HashMap hDatos = (HashMap) m_iip.getDatos(0);
            InfoPfs _hInfoPfs = (InfoPfs)hDatos.get("infoPfs");
        
            //Preparar datos de vuelta al modulo de DEM
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "deminfocomparecenciauag");  
            InfoError oInfoError = m_iip.getMapaMsgErrores();
            if (_hInfoPfs == null || (oInfoError != null && !oInfoError.isEmpty()))
            {
                myLog.warn("Error en consulta Informe Comparecencia de UAG");
                bRetorno = false;
            }
            if (!bRetorno)
            {
                hDatos.put("moduloDest", "DEM");
                hDatos.put("accionDest", "");  
            }
            if (myLog.isDebugEnabled()) myLog.debug(
                    "moduloDest"+ hDatos.get("moduloDest")); 
            if (myLog.isDebugEnabled()) myLog.debug(
                    "accionDest" + hDatos.get("accionDest"));  
        }
        catch (Exception e)
        {
            // The map is read again because the one from the try block is out of scope.
            HashMap hDatos;
            try
            {
                hDatos = (HashMap) m_iip.getDatos(0);
            }
            catch (Exception ex)
            {
                hDatos = new HashMap();
                m_iip.addDatos(hDatos);
            }
            myLog.error (e+"prepararTransferenciaInformeComparecenciaUAG(). Excepción."
            +"\n hDatos:"+ hDatos); 
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "");  
            
            bRetorno = false;
        }
        return bRetorno;           
    }
}

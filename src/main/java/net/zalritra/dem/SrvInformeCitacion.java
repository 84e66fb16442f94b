/*
 * Answers a "CONSULTA" request for a citation report. It looks up the person through ConsultasPfs,
 * then the demand situation and the list of direction entries from the demand facade, and picks
 * the active entry whose citation date matches the requested one. It enriches that entry and the
 * managing entity's data, then replaces the request data with one result map. realizaAccion
 * dispatches to procesarConsulta, which runs consultaInformeCitacion and then
 * prepararTransferenciaConsulta; all of them share m_iip, whose data list and error map carry both
 * input and output. Success routes to "demanda/CitacionPropuesta", and errors route back to
 * "demcitacioniden".
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoEntidad;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

public class SrvInformeCitacion implements InterfaceAcciones
{
    Logger myLog = Logger.getLogger (getClass ());

    /**
     * Holds the request key, the data list (input map at index 0, later the result map) and the
     * error map that decides routing.
     */
    InterfaceInfoProceso m_iip;

    /**
     * Session user used for facade calls, the managing-entity id and the lookups of entity names.
     */
    InterfaceSesionUsuario m_isu;

    SessionContext m_sc;

    public SrvInformeCitacion (InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc)
    {
        m_iip = iip;
        m_isu = isu;
        m_sc = sc;
    }


    /**
     * Only the key "CONSULTA" does work; any other key returns m_iip untouched and with no error.
     * An exception here, such as a null key failing on equals, adds ERDEM0002.
     */
    public InterfaceInfoProceso realizaAccion()
    {
        try
        {
            String lsaccion = m_iip.getClave();
            if (lsaccion.equals("CONSULTA"))
                return procesarConsulta();     
        }
        catch (Exception e)
        {
            myLog.error (e+"realizaAccion(). Excepci\u00f3n."
            +"\n m_iip.getClave():"+ m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }        
        return m_iip;                
    }

    private InterfaceInfoProceso procesarConsulta()
    {
        if (myLog.isDebugEnabled()) myLog.debug("START InterfaceInfoProceso procesarConsulta()");
        try
        {
            // The copy is only logged; the steps that follow read m_iip.getDatos(0) directly.
            HashMap hmDatos = new HashMap((Map) m_iip.getDatos(0));
            if (myLog.isDebugEnabled()) myLog.debug("Datos recibidos del cliente" + hmDatos);
            
            // Order matters: consultaInformeCitacion replaces the data list with a single result
            // map, and prepararTransferenciaConsulta reads that map at index 0. A failure in
            // the first call skips the second, records ERDEM0002 and routes back.
            if (consultaInformeCitacion())
                prepararTransferenciaConsulta();
            else
                marcarErrorConsulta();
        }
        catch (Exception e)
        {
            myLog.error (e+"procesarConsulta(). Excepci\u00f3n."
            +"\n m_iip.getDatos(0):"+ m_iip.getDatos(0));
            marcarErrorConsulta();
        }
        if (myLog.isDebugEnabled()) myLog.debug("END InterfaceInfoProceso procesarConsulta()");
        return m_iip;
    }

    /**
     * Writes the route into whatever map sits at index 0, which is the result map once
     * consultaInformeCitacion has replaced the data list.
     */
    private void marcarErrorConsulta()
    {
        m_iip.getMapaMsgErrores().addError("ERDEM0002");
        Map hmDest = (Map) m_iip.getDatos(0);
        hmDest.put("moduloDest", "DEM");
        hmDest.put("accionDest", "demcitacioniden");
    }

    /**
     * Returns false only when the facade block throws. A person lookup that throws leaves infoPfs
     * null but may still return true. Errors already in the map skip the facade block and also
     * return true, with null entries in the result.
     */
    private boolean consultaInformeCitacion() throws Exception
    {
        if (myLog.isDebugEnabled()) myLog.debug("START consultaInformeCitacion()");
        boolean lbreturn = true;          
        EJBFachadaDemanda ejbFachadaDem = null;
        InfoDir oInfoDir = null;
        InfoEntidad oInfoEG = null;
        InfoDem oInfoDem = null;       
        Entidades InfoEntidad = null;
        

        HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
        // The screen's person map supplies the document type, number and letter read below; if it
        // is missing, the facade block throws and the method returns false.
        InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
        //En primer lugar consultamos los datos del pfs al servicio de personas.
        InfoPfs oInfoPfs = null;
        try
        {
            ConsultasPfs lconsultasPfs = new ConsultasPfs();
            oInfoPfs = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);
            if (myLog.isDebugEnabled()) myLog.debug("PFS consultado" + oInfoPfs);
        }
        catch (Exception e)
        {
            myLog.error (e+"consultaInformeCitacion(). Excepci\u00f3n(1)."
            +"\n hDatosPantalla:"+ hDatosPantalla);
            oInfoPfs = null;
        }           
        
        // The facade calls run only while the error map is empty, including any errors
        // ConsultasPfs added; otherwise infoDem, infoDir and infoEG stay null.
        if (m_iip.getMapaMsgErrores().isEmpty())
        {
            try
            {
                ejbFachadaDem = FactoriaDemanda.getFachadaDemanda ();
                String lsTipoDoc = (String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC");
                String lsNumeroDoc = (String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC");
                String lsLetraDoc = (String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC");
                // The requested citation date is used both as the query date, in string form, and
                // to match each returned entry.
                Fecha lfCitacion = new Fecha((String)hDatosPantalla.get("CAM_DIR_FEC_CIT"));
                
                List aInfoDir = null;
                
                oInfoDem = ejbFachadaDem.consultarSituacionAdministrativaLocal(lsTipoDoc, 
                        lsNumeroDoc, 
                        lsLetraDoc, 
                        m_isu, 
                        m_iip.getModulo(), 
                        m_iip.getProceso());
                
                if (myLog.isDebugEnabled()) 
                    myLog.debug("InfoDem Recuperado" + oInfoDem);
                
                aInfoDir = ejbFachadaDem.consultarDireccionamientos(lsTipoDoc, 
                        lsNumeroDoc, 
                        lsLetraDoc, 
                        lfCitacion.toString(), 
                        null, 
                        m_isu, 
                        false);
                
                if (myLog.isDebugEnabled()) 
                    myLog.debug("InfoDir Recuperado" + aInfoDir);
                
                // The loop stops at the first matching entry, so later entries with the same date
                // are ignored.
                boolean lbfound = false;  
                if (aInfoDir != null)
                {
                    Iterator lIter = aInfoDir.iterator();
                    InfoDir oInfoDirAux = null;
                    while(lIter.hasNext() && !lbfound)
                    {
                        oInfoDirAux = ((InfoDir)lIter.next());
                        if (myLog.isDebugEnabled()) 
                            myLog.debug("Lista de Entidades Direccionamiento" + oInfoDirAux);
        
                        String lsEstado = (String)oInfoDirAux.get("CAM_DIR_EST_CIT");
                        Fecha lfFechaCita = new Fecha((String)oInfoDirAux.get("CAM_DIR_FEC_CIT"));
                        // An entry matches when its state is "1" and comparaFechas with the true
                        // flag returns 0. A null state throws, which makes the whole query fail.
                        if (lsEstado.equals("1") 
                         && lfCitacion.comparaFechas(lfFechaCita, true)==0)
                        { // <- Cuenta con una citación activa devolvemos la información devuelta
                            oInfoDir = oInfoDirAux;
                            if (myLog.isDebugEnabled()) 
                                myLog.debug("Datos devueltos Entidad Direccionamiento" + oInfoDir);
            
                            // Replaces the stored date-time with the short date and keeps the time
                            // separately in CAM_DIR_HOR_CIT, which changes the entry in place.
                            Fecha lfecha = new Fecha((String)oInfoDir.get("CAM_DIR_FEC_CIT"));
                            oInfoDir.put("CAM_DIR_HOR_CIT", lfecha.getSoloHora());
                            oInfoDir.put("CAM_DIR_FEC_CIT", lfecha.getFechaCorta());
                            
                            String lsMunicipio = (String)oInfoDir.get("CAM_DIR_MUN");
                            if (lsMunicipio!=null)
                            {
                                // The province is the first two characters of the municipality
                                // code, so "28079" gives "28". A code shorter than two characters
                                // throws and the query fails.
                                String lsProvincia = lsMunicipio.substring(0, 2);
                                oInfoDir.put("CAM_DIR_PRO", lsProvincia);
                            }
                            else
                            {
                                oInfoDir.put("CAM_DIR_PRO", null);
                            }
                            String lsEntGest = null;
                            if (oInfoDir.get("CAM_DIR_ID_ETG_CIT")!=null)                          
                            {
                               // Resolves the citing entity's name through the "ENTIGESTIN" value
                               // table; when there is no id, the name is stored as null.
                               lsEntGest = m_isu.getValorElemento("ENTIGESTIN", (String)oInfoDir.get("CAM_DIR_ID_ETG_CIT"), "CAM_DIR_ETG_CIT");
                            }   
                            oInfoDir.put("CAM_DIR_ETG_CIT", lsEntGest);
                            // The reset stops the citing entity's name from being stored as the
                            // directing entity's name when the directing id is null.
                            lsEntGest = null;
                            if (oInfoDir.get("CAM_DIR_ID_ETG_DIR")!=null)                          
                            {
                               lsEntGest = m_isu.getValorElemento("ENTIGESTIN", (String)oInfoDir.get("CAM_DIR_ID_ETG_DIR"), "CAM_DIR_ETG_DIR");
                            }   
                            oInfoDir.put("CAM_DIR_ETG_DIR", lsEntGest);
                            lbfound = true;
                        }          
                    }                    
                }
                // Managing-entity data is built only for a matched entry and is keyed by its
                // citing entity id. The address map is merged in first, and then only the phone
                // code is copied from getInfoEntidad.
                if (oInfoDir != null)
                {
                    String lsIdEG = (String) oInfoDir.get("CAM_DIR_ID_ETG_CIT");
                    InfoEntidad = new Entidades();              
                    oInfoEG = new InfoEntidad (lsIdEG);
                    oInfoEG.putAll(InfoEntidad.obtenerDireccionEG(lsIdEG));
                    HashMap hm = InfoEntidad.getInfoEntidad(lsIdEG);
                    oInfoEG.put("CAM_SEG_ETG_TLF_COD_1", hm.get("CAM_SEG_ETG_TLF_COD_1"));
                    String lsMunicipio = (String)oInfoEG.get("CAM_SEG_ETG_MUN_COD");
                    if (lsMunicipio!=null)
                    {
                        // Same two-character province rule as for the direction entry, applied to
                        // the entity's municipality.
                        String lsProvincia = lsMunicipio.substring(0, 2);
                        oInfoEG.put("CAM_SEG_ETG_PRO_COD", lsProvincia);
                    }
                    else
                    {
                        oInfoEG.put("CAM_SEG_ETG_PRO_COD", null);
                    }   
                    if (myLog.isDebugEnabled()) 
                        myLog.debug("Datos devueltos Entidad Gestora" + oInfoEG);
                }              
            }
            catch (Exception e)
            {          
                myLog.error (e+"consultaInformeCitacion(). Excepci\u00f3n(2)."
                +"\n hDatosPantalla:"+ hDatosPantalla
                +"\n oInfoPfs:"+ oInfoPfs
                +"\n oInfoDem:"+ oInfoDem);
                // Any failure drops a direction that was already found, and the caller reports it
                // as a query error.
                oInfoDir = null;
                lbreturn = false;
            }
            finally 
            {
                // Removing the facade in finally releases it whether the block succeeded or threw.
                if (ejbFachadaDem != null)
                    ejbFachadaDem.remove();
            }  
        } 
        
        // Dirección de la entidad gestora del usuario de la sesión
        String idETG = m_isu.getIdEntidadGestora();
        // The session user's entity address is loaded outside the guard, so it runs even after
        // earlier failures. An exception here propagates to procesarConsulta, which records
        // ERDEM0002.
        Entidades entidad = new Entidades();
        HashMap infoEntidad = entidad.obtenerDireccionEG(idETG);


        // Clearing the list and adding one map makes index 0 the result map, so later readers of
        // index 0 see output rather than the screen input.
        m_iip.getDatos().clear();
        HashMap hmDatos = new HashMap();
        hmDatos.put("infoEG", oInfoEG);
        hmDatos.put("infoDir", oInfoDir);
        hmDatos.put("infoDem", oInfoDem);
        hmDatos.put("infoPfs", oInfoPfs);
        hmDatos.put("infoEntidad",infoEntidad);

        if (myLog.isDebugEnabled()) myLog.debug("Datos consultados" + hmDatos);
        m_iip.addDatos(hmDatos);
        if (myLog.isDebugEnabled()) myLog.debug("END consultaInformeCitacion()");       
        return lbreturn;
    }


    /**
     * Decides the route from the result map; procesarConsulta ignores the boolean and relies only
     * on the route and the errors left in m_iip.
     */
    private boolean prepararTransferenciaConsulta()
    {
        boolean lbreturn = true;
        if (myLog.isDebugEnabled()) myLog.debug("START boolean prepararTransferenciaConsulta()");
        HashMap hmDatos = (HashMap) m_iip.getDatos(0);
        InfoDir oInfoDir = null;
        try
        {
            oInfoDir = (InfoDir)hmDatos.get("infoDir");  
            //Compruebo errores de No existe entidad de direccionamiento
            if (oInfoDir == null || oInfoDir.isEmpty())
            {
                if (myLog.isDebugEnabled()) myLog.debug("No Existe Entidad Direccionamiento");
                m_iip.getMapaMsgErrores().addError("ERDEM0191");
                lbreturn = false;  
            }
            if (lbreturn)
            {
                hmDatos.put("moduloDest", "DEM");
                hmDatos.put("accionDest", "demanda/CitacionPropuesta");  
            }
            else
            {
                hmDatos.put("moduloDest", "DEM");
                hmDatos.put("accionDest", "demcitacioniden");  
            }  
        }
        catch (Exception e)
        {
           // The exception path routes back to identification but adds no error code of its own.
           myLog.error (e+"prepararTransferenciaConsulta(). Excepci\u00f3n."
           +"\n hmDatos:"+ hmDatos); 
            hmDatos.put("moduloDest", "DEM");
            hmDatos.put("accionDest", "demcitacioniden");   
            lbreturn = false;
        }             
        if (myLog.isDebugEnabled()) myLog.debug("END boolean prepararTransferenciaConsulta()");  
        return lbreturn;
    }

}

/*
 * Handles "CONSULTA" for one person under reinforced confidentiality. It looks the person up from
 * the screen's "infoPfs", rejects a person without confidentiality, reads their demand from the
 * local store and, for a demand inscribed in the CA, attaches the managing entities for any
 * special conditions under "AGR_ENT_GES_CON_ESP". The process data is then replaced by one map
 * holding "infoPfs" and "infoDem". prepararTransferenciaConsulta then chooses the next screen from
 * whether the shared error map is empty, so it must run after the query step, whose data and
 * errors it reads.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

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
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

public class SrvConsultarProtegida implements InterfaceAcciones {
    Logger myLog = Logger.getLogger(getClass());
    InterfaceInfoProceso    m_iip;
    InterfaceSesionUsuario  m_isu;
    SessionContext          m_sc;
    /**
     * Taken from the process info at construction and used only for the CA inscription check.
     */
    InterfaceTV interTV = null;

    public SrvConsultarProtegida(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
        m_iip   = _iip;
        m_isu   = _isu;
        m_sc    = _sc;
        interTV = m_iip.getInterfaceTV();
    }

    /**
     * Only the "CONSULTA" key does any work; an exception here adds ERDEM0002.
     */
    public InterfaceInfoProceso realizaAccion() {
        try{
            String accion = m_iip.getClave();
            if (accion.equals("CONSULTA")) {
                return procesarConsulta();
            }
        }catch(Exception e){
            myLog.error("realizaAccion(). Excepción.\n" +
                        " m_iip.getClave():"+ m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
        return m_iip;
    }

    private InterfaceInfoProceso procesarConsulta() {
        try{
            if(myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");
            // Its boolean is ignored; routing depends only on the error map it leaves behind.
            consultaConsProtegida();
            prepararTransferenciaConsulta();
            if(myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
        }catch(Exception e){
            myLog.error("procesarConsulta(). Excepción.\n" +
                        " m_iip.getDatos():"+ m_iip.getDatos());
        }

        return m_iip;
    }

    /**
    * Metodo para realizar consulta de Demandantes Protegidas.
    * Primero comprobamos la existencia de una persona física a partir de sus datos personales introducidos.
    * En el caso de existir comprobamos si la persona física tiene confidencialidad reforzada.
    * Si tiene dicha confidencialidad, se procede a realizar una consulta en la demanda para poder
    * saber si la demanda existe o no. Y devolver los valores para poder mostrarlos en pantalla.
    * @return boolean
    */
    private boolean consultaConsProtegida() throws Exception {
        if(myLog.isDebugEnabled()) myLog.debug("Inicio consultaConsProtegida");
        // Lowered only by the outer catch or by comprobacionesErrores; both early exits return
        // false directly.
        boolean bRetorno = true;
        UtilesDem oUtilesDem        = new UtilesDem();
        EJBFachadaDemanda ejbFachadaDem = null;
        try {
            // Expects an InfoPfs under "infoPfs" in the first data map, holding the personal
            // details entered on screen.
            HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
            InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
            ConsultasPfs lConsultasPfs = new ConsultasPfs();
            InfoPfs oInfoPfsDatos = lConsultasPfs.consultaDatosPersonalesPfs( m_iip, m_isu,oInfoPfsPantalla);
            if (myLog.isDebugEnabled()) myLog.debug("INFOPROCES CONSULTA DMD PROTEGIDA: " + m_iip);
            // Any error from the person lookup ends here with the process data unchanged, so
            // routing uses the original screen map.
            if (!m_iip.getMapaMsgErrores().isEmpty()) return false;
            // A person without confidentiality gets PFS_NO_PROTEGIDA, resolved into a screen error
            // for the person's procedencia.
            if(!oInfoPfsDatos.getConfidencialidad()){
                m_iip.getMapaMsgErrores().addError(UtilsServidor.getErrorPantalla("PFS_NO_PROTEGIDA", m_iip,oInfoPfsDatos.getProcedencia()));
                return false;
            }
            if(myLog.isDebugEnabled()) myLog.debug("PFS consultado" + oInfoPfsDatos);
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            InfoDem oInfoDemDatos = null;
            // When the person does not exist, no demand is read and oInfoDemDatos stays null until
            // the placeholder is set after the error checks.
            if(oInfoPfsDatos.getExiste()){
                if (myLog.isDebugEnabled()) myLog.debug("Voy a local"); 

                try{
                    //La demanda de la persona protegida siempre se consulta en LOCAL
                    if(myLog.isDebugEnabled()) myLog.debug("Consulta en Local");
                    String tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
                    String numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
                    String letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
                    
                    //Consultar datos de la demanda de la Persona Protegida
                    oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento,numeroDocumento,letraDocumento,m_isu,m_iip.getModulo(),m_iip.getProceso());
                    if (myLog.isDebugEnabled()) myLog.debug("DESPUES DE LA CONSULTA EN LOCAL!!!! --------> " + oInfoDemDatos);

                    // Only an error-free local result gets the CA and special-condition work;
                    // demand errors are left to comprobacionesErrores below.
                    if (oInfoDemDatos.getErrores().isEmpty()){
                        if (UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, interTV)){
                            // Si la demanda es inscrita en la CA continuamos. Tomamos las condiciones espciales
                            List lCondEspe = lConsultasPfs.consultaPfsCondEspe(m_isu,oInfoPfsDatos);
                            ArrayList aEtgsCondicionEspecial = null;
                            // The managing entity for the special-condition query is the demand's
                            // CAM_DEM_ID_ENT_GES_IA value.
                            if (lCondEspe.size()>0){
                                // Si la PFS té Condició Especial, llamamos al metodo consultarEtgsCondEspe
                                String idEtgIns = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA");
                                aEtgsCondicionEspecial = (ArrayList) ejbFachadaDem.consultarEtgsCondEspe(tipoDocumento,numeroDocumento,letraDocumento,idEtgIns,lCondEspe,m_isu,m_iip.getModulo(),m_iip.getProceso());
                                if(myLog.isDebugEnabled()) myLog.debug("aEtgsCondicionEspecial --> " + aEtgsCondicionEspecial);
                                if(myLog.isDebugEnabled()) myLog.debug("aEtgsCondicionEspecial --> " + aEtgsCondicionEspecial.size());
                            }else{
                                // Si la PFS NO té Condició Especial, inicializamos el ArrayList
                                aEtgsCondicionEspecial = new ArrayList();
                                if(myLog.isDebugEnabled()) myLog.debug("aEtgsCondicionEspecial --> La PFS NO té Condicions Especials");
                            }
                            oInfoDemDatos.put("AGR_ENT_GES_CON_ESP",aEtgsCondicionEspecial);
                        }else{
                            // Si la Demanda NO es inscrita en CA mostramos el error ERDEM0077
                            myLog.warn("No es demanda Inscrita en CA");
                            m_iip.getMapaMsgErrores().addError("ERDEM0077");
                        }
                    }
                }
                catch (Exception e) {
                    // This inner catch lets the method continue, so the person and demand are
                    // still published along with ERDEM0002.
                    myLog.error("consultaConsProtegida(). Excepción(1).\n" +
                                " oInfoPfsDatos:"+ oInfoPfsDatos + "\n" +
                                " oInfoDemDatos:"+ oInfoDemDatos);
                    m_iip.getMapaMsgErrores().addError("ERDEM0002");
                }
            }
            InfoError oInfoError        = m_iip.getMapaMsgErrores();
            InfoError oInfoAdvice       = m_iip.getMapaMsgAdvertencias();
            InfoError oInfoInfor        = m_iip.getMapaMsgInformativos();
            UtilesServidorDem utilServDem = new UtilesServidorDem();
            // May receive a null demand when the person does not exist; the placeholder demand is
            // only substituted on the next line.
            bRetorno =  utilServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
            if(oInfoDemDatos == null) oInfoDemDatos = oUtilesDem.getInfoDemInexistente();
            if(myLog.isDebugEnabled()) myLog.debug("DEM consultado" + oInfoDemDatos);
            // Clearing all process data leaves the new map as the only entry, at index 0, which
            // prepararTransferenciaConsulta reads.
            m_iip.getDatos().clear();
            HashMap hDatos = new HashMap();
            hDatos.put("infoPfs", oInfoPfsDatos);
            hDatos.put("infoDem", oInfoDemDatos);
            if(myLog.isDebugEnabled()) myLog.debug("Datos consultados. FIN consultaConsProtegida()");
            m_iip.addDatos(hDatos);
        } catch (Exception e) {
            // Errors outside the inner block end the method with ERDEM0002; the process data may
            // still be the screen map or may already be cleared.
            myLog.error("consultaConsProtegida(). Excepción(2).\n" +
                        " m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
            return bRetorno;
        }
        finally{
            if(ejbFachadaDem != null) ejbFachadaDem.remove();
        }
        return bRetorno;
    }


    /**
     * prepararTransferenciaConsulta
     *
     * @return boolean
     */
    private boolean prepararTransferenciaConsulta() {
        // Only the error map decides the route: a non-empty map sends the user to
        // "demconsprotiden" and an empty one to "demconsprot"; warnings and informative messages
        // are ignored.
        boolean bRetorno = true;

        try {
            HashMap hDatos = (HashMap)m_iip.getDatos(0);

            //Obtenemos los errores.
            InfoError oInfoError = m_iip.getMapaMsgErrores();

            //Si existen errores.
            if((oInfoError != null) && (!oInfoError.isEmpty())){
                hDatos.put("moduloDest", "DEM");
                hDatos.put("accionDest", "demconsprotiden");
            }else{
                hDatos.put("moduloDest", "DEM");
                hDatos.put("accionDest", "demconsprot");
            }

            if(myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
            if(myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));

        } catch (Exception e) {
            // Any exception also routes to the identification screen, using the same first data
            // map.
            HashMap hDatos = (HashMap)m_iip.getDatos(0);
            myLog.error("prepararTransferenciaConsulta(). Excepción.\n" +
                        " hDatos:"+ hDatos);
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "demconsprotiden");
            bRetorno = false;
        }
        return bRetorno;
    }
}

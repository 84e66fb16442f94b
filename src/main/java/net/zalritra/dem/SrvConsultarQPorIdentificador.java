package net.zalritra.dem;

import java.util.HashMap;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

/**
 * Runs the Q-calculation query for one worker. Results, routing and errors go back through m_iip.
 */
public class SrvConsultarQPorIdentificador implements InterfaceAcciones {
    Logger myLog = Logger.getLogger(this.getClass());
    InterfaceInfoProceso m_iip;
    InterfaceSesionUsuario m_isu;
    SessionContext m_sc;

    public SrvConsultarQPorIdentificador(InterfaceInfoProceso _iip,
                                        InterfaceSesionUsuario _isu,
                                        SessionContext _sc) {
        m_iip = _iip;
        m_isu = _isu;
        m_sc = _sc;

    }

    /**
     *
     * @return InterfaceInfoProceso
     */
    public InterfaceInfoProceso realizaAccion() {
        // consultaCalculoQ turns errors inside its own try into ERDEM0002. Only failures before or
        // inside its catch block reach here, such as an empty getDatos() list or a first element
        // that is not a HashMap. In that case the caller gets null instead of m_iip.
        try{
            return consultaCalculoQ();
        } catch (Exception e) {
            myLog.error("realizaAccion(). Excepción.\n "+"m_iip.getClave():"+m_iip.getClave());
            return null;
        }
    }

    /**
     * - consultaCalculoQ:
     *   Consulta los datos personales del trabajador y el cálculo Q de su
     *   demanda. Con la clave CONS_HIST_Q el identificador del cálculo se
     *   toma del campo Q_CALCUL_ID de infoDem; en otro caso se obtiene a
     *   partir del código de la persona física y la fecha recibida.
     *   entrada: m_iip.getDatos().get(0) = hDatos{infoDem,infoPfs,fecha}
     *   salida: m_iip.addDatos(hDatos) donde:
     *      hDatos{infoPfs,infoDem,infoError,moduloDest,accionDest}
     *
     * @return InterfaceInfoProceso
     */
    public InterfaceInfoProceso consultaCalculoQ(){
        // - obtener el identificador del cálculo Q y sus datos
        EJBFachadaDemanda fDem = null;
        // If earlier steps already left errors in this map, both queries are skipped and the
        // request is routed back to DEM with an empty action.
        InfoError oInfoError = m_iip.getMapaMsgErrores();;
        HashMap hDatos = (HashMap) m_iip.getDatos().get(0);
        InfoPfs oInfoPfsDatos = new InfoPfs();
        try{
            if(!oInfoError.isEmpty()){
                myLog.warn("Errores ya introducidos"+oInfoError);
                hDatos.put("moduloDest","DEM");
                hDatos.put("accionDest","");
            } else {
                fDem = FactoriaDemanda.getFachadaDemanda();

                // Obtengo datos del hash para generar varible de entrada
                // para los datos personales(iip) del trabajador
                InfoPfs infoPfs = (InfoPfs) hDatos.get("infoPfs");
                InfoDem oInfoDem = (InfoDem) hDatos.get("infoDem");

                // - Consultar los datos personales del trabajador
                ConsultasPfs consultarPfs = new ConsultasPfs();
                oInfoPfsDatos = consultarPfs.consultaPfs(m_iip, m_isu, infoPfs);

                // This is checked again after the person query, so an error recorded in the shared
                // map meanwhile stops the Q lookup.
                if(!oInfoError.isEmpty()){
                    myLog.warn("error en la consulta de la PersonaFisica");
                    hDatos.put("moduloDest","DEM");
                    hDatos.put("accionDest","");
                } else {
                    // - Consultar el cálculo Q correspondiente
                    HashMap resultado = new HashMap();

                    String accion = m_iip.getClave();
                    int idCalc;
                    if (accion.equals("CONS_HIST_Q")){
                        // With CONS_HIST_Q the id must be a numeric String in infoDem. A missing
                        // infoDem, a null value or non-numeric text throws, which ends in
                        // ERDEM0002.
                        idCalc = Integer.parseInt((String)oInfoDem.get("Q_CALCUL_ID"));
                    }
                    else {
                        idCalc = fDem.getCalculQId(m_isu,(String)oInfoPfsDatos.get("CAM_PFS_COD"),(Fecha)hDatos.get("fecha"));
                    }

                    // -1 means no Q calculation exists yet for the demand. The code below still
                    // runs, but infoDem and infoError are left as received.
                    if (idCalc == -1){
                        myLog.info("Encara no s'ha realitzat el càlcul Q per la demanda");
                        oInfoError.addError("CAM_ERR", "ERDEM0497");
                        hDatos.put("moduloDest","DEM");
                        hDatos.put("accionDest","");
                    }else{
                        // The document fields come from the incoming infoPfs, not from the
                        // re-queried oInfoPfsDatos.
                        resultado = fDem.getCalculQConsulta((String)infoPfs.get("CAM_PFS_TIP_DOC"),
                                (String)infoPfs.get("CAM_PFS_NUM_DOC"),
                                (String)infoPfs.get("CAM_PFS_LET_DOC"),idCalc,m_isu);

                        // The history selection range is copied into the result because infoDem is
                        // replaced by it below.
                        if (accion.equals("CONS_HIST_Q")){
                            resultado.put("CAM_DEM_SEL_HIST_INI",(String)oInfoDem.get("CAM_DEM_SEL_HIST_INI"));
                            resultado.put("CAM_DEM_SEL_HIST_FIN",(String)oInfoDem.get("CAM_DEM_SEL_HIST_FIN"));
                        }

                        hDatos.put("moduloDest","DEM");
                        hDatos.put("accionDest","CONSULTA_Q");
                    }

                    hDatos.put("infoPfs",oInfoPfsDatos);
                    if (idCalc != -1){
                        hDatos.put("infoDem",resultado);

                        // Introduzco en Hash de datos el InfoError
                        hDatos.put("infoError",(InfoError)resultado.get("infoError"));
                    }

                    // Only this branch calls addDatos. The error branches above only change hDatos
                    // in place.
                    m_iip.addDatos(hDatos);
                }
            }
        } catch (Exception e) {
            myLog.error(e+"consultaCalculoQ(). Excepción."
                    + "\n m_iip.getDatos(0):"+m_iip.getDatos(0));
            // The error is recorded and m_iip is still returned, so realizaAccion never sees an
            // exception from inside this try.
            oInfoError.addError("CAM_ERR", "ERDEM0002");
            if(myLog.isDebugEnabled()) myLog.debug("INFO ERRORES" +m_iip.getMapaMsgErrores());
        }
        return m_iip;
    }
}

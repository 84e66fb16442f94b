/*
 * Handles the request for an unemployment-period certificate report. realizaAccion dispatches on
 * the process key and, for "CONSULTA", runs a query step and then a routing step. The query step
 * reads the person's document and an optional date range from entry 0 of the shared process
 * object, and checks the person's demand record and state. It then fetches unemployment intervals
 * from the demand facade and replaces the process data with one result map. The routing step reads
 * that map back from entry 0 and sets the destination from the error map. Failures are reported as
 * error codes in m_iip rather than as exceptions, so the two steps must run in this order.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

public class SrvInformePeriodoDesempleo implements InterfaceAcciones {
    Logger myLog = Logger.getLogger(this.getClass());  // Logger
    
    /**
     * Process object carrying the action key, the data list, the error map and the table lookup
     * interface; it is both the input and the returned output.
     */
    InterfaceInfoProceso m_iip;
    /**
     * User session: supplies the managing entity id and code descriptions, and is passed to every
     * facade call.
     */
    InterfaceSesionUsuario m_isu;
    SessionContext m_sc;    
    
    public SrvInformePeriodoDesempleo(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc)
    {
        /*Constructor de la clase*/
        m_iip = _iip;
        m_isu = _isu;
        m_sc = _sc;        
    }
    
    /**
    * Funcion de entrada del proceso de informe de periodos de desempleo.
    * @return InterfaceInfoProceso
    */
    public InterfaceInfoProceso realizaAccion(){
        // Any key other than "CONSULTA" falls through and returns m_iip unchanged; a null key
        // throws and ends in the catch, which adds ERDEM0002.
        try{
            String accion = m_iip.getClave();
            if (myLog.isDebugEnabled()) myLog.debug("Entra en Servidor");
            if(accion.equals("CONSULTA"))
            {
                return procesarInformeCertificado();
            }
       } catch(Exception e){
           myLog.error(e+"realizaAccion(). Excepción." + "\n m_iip.getClave():" + m_iip.getClave());
           m_iip.getMapaMsgErrores().addError("ERDEM0002");
       }
       return m_iip;
    }
    
    
    
    /**
     * Procesar Informe Certificado
     */
    private InterfaceInfoProceso procesarInformeCertificado(){

        // Exceptions here are only logged; no error code is added, and the caller still gets m_iip
        // in whatever state was reached.
        try {

        	if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarInformeCertificado");
            
            // The boolean result is ignored: the next step decides from the error map, so it also
            // runs after a failed query.
            consultaInformeCertificado();
            prepararTransferenciaInformeCertificado();
            
            if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarInformeCertificado" + m_iip.getDatos());

        } catch (Exception e) {
        	myLog.error(e+"procesarInformeCertificado(). Excepción." + "\n m_iip.getDatos():" + m_iip.getDatos());
        }

        return m_iip;
    }


    
    /**
     * Consultar los periodos de desempleo para el informe certificado
     * @return boolean Con el resultado de la consulta.
     * @throws java.lang.Exception
     */
    private boolean consultaInformeCertificado() throws Exception{
        if (myLog.isDebugEnabled()) myLog.debug("Inicio de consultaInformeCertificado");
        boolean bRetorno = true;
        EJBFachadaDemanda ejbFachadaDem = null;
        boolean ultimoPeriodo = false;
                
        
    	try{
            // Entry 0 must be a HashMap holding "infoPfs" (the person) and "hPantalla" (screen
            // fields); if either is missing, a NullPointerException follows and is caught below as
            // ERDEM0002.
            HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
            if (myLog.isDebugEnabled()) myLog.debug("hDatosPantalla" + hDatosPantalla);
            InfoPfs  oInfoPfs = (InfoPfs)hDatosPantalla.get("infoPfs");
            HashMap hPantalla = (HashMap)hDatosPantalla.get("hPantalla");
            if (myLog.isDebugEnabled()) myLog.debug("hPantalla" + hPantalla);

            // Document type, number and letter identify the person in every later facade call.
            String tipDoc = (String) oInfoPfs.get("CAM_PFS_TIP_DOC");
            String numDoc = (String) oInfoPfs.get("CAM_PFS_NUM_DOC");
            String letDoc = (String) oInfoPfs.get("CAM_PFS_LET_DOC");

            String sFechaIni = (String) hPantalla.get("CAM_DEM_FEC_INI_RAN");
            String sFechaFin = (String) hPantalla.get("CAM_DEM_FEC_FIN_RAN");

            // A date stays null only when the screen field is absent.
            Fecha fechaIni = 	sFechaIni != null ? new Fecha(sFechaIni) : null;
            Fecha fechaFin = 	sFechaFin != null ? new Fecha(sFechaFin) : null;

            ConsultasPfs lconsultasPfs = new ConsultasPfs();
            // consultaPfs may replace oInfoPfs and record errors; any entry in the error map stops
            // the query here.
            oInfoPfs = lconsultasPfs.consultaPfs (m_iip,m_isu,oInfoPfs);
            if (!m_iip.getMapaMsgErrores().isEmpty())
            {
            	return false;
            }
            // The facade is obtained only after the person check, so the early return above never
            // reaches remove() in the finally block.
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            InfoDem oInfoDemDatos = ejbFachadaDem.consultarDemBasica(tipDoc, numDoc, letDoc, m_isu, m_iip.getModulo(), m_iip.getProceso());

            
            // No demand record gives ERDEM0081; errors carried on the returned record give
            // ERDEM0002.
            if(oInfoDemDatos == null || oInfoDemDatos.isEmpty() || !oInfoDemDatos.getExiste()){
                m_iip.getMapaMsgErrores().addError("ERDEM0081");
                return false;
            }
            if(oInfoDemDatos.getErrores() != null && !oInfoDemDatos.getErrores().isEmpty()){
    	        m_iip.getMapaMsgErrores().addError("ERDEM0002");
    	        return false;
    	    }
            String estado = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
            // States N or H give ERDEM0078, O or T give ERDEM0064; any other value goes on.
            if ((UtilesInfo.areStringEquals(estado, "N"))||(UtilesInfo.areStringEquals(estado, "H")))
            {
            	m_iip.getMapaMsgErrores().addError("ERDEM0078");
            	return false;
            }
            if ((UtilesInfo.areStringEquals(estado, "O"))||(UtilesInfo.areStringEquals(estado, "T")))
            {
            	m_iip.getMapaMsgErrores().addError("ERDEM0064");
            	return false;
            }
            
			// With both dates empty, the current period is queried from today's date instead of a
			// range.
			if (fechaFin==null && fechaIni==null){
				/* Calcul últim periode */
				ultimoPeriodo = true;
			}
			
			// Marks the case of an end date without a start date; together with ultimoPeriodo it
			// decides below where the calculated start date comes from.
			boolean fechaInicioVaciaFinLlena = false;			
			if (fechaFin!=null && fechaIni==null){
				fechaInicioVaciaFinLlena = true;		
			}
			
			
			/*
			 * Correccion fecha fin cuando es futura
			 * */
            if (fechaFin!= null){            	
                // An end date later than today is dropped, so the range query runs with a null end
                // and fechaFinCalc becomes ""; the raw sFechaFin is still returned as fechaFin.
                if(fechaFin.comparaFechas(new Fecha(),false) > 0){
                	fechaFin = null;
                }
            }
            
            
            
			/* Consulta de los periodos de desempleo */
			 
            
            Map resultado = null;

            if (!ultimoPeriodo) {
            	resultado = ejbFachadaDem.getPeriodesAtur(m_isu, tipDoc, numDoc, letDoc, fechaIni,fechaFin);
            }else{
            	resultado = ejbFachadaDem.getPeriodeIninAtur(m_isu, tipDoc, numDoc, letDoc,new Fecha());
            }
            // The result map must not be null; a missing "intervalos" yields a null list, which
            // the loop and the start-date choice below both allow.
            List aIntervalos = (ArrayList)resultado.get("intervalos");

            /* Añadimos campos a cada intervalo del vector de intervalos
             */  
            
            for (int i=0;aIntervalos!=null && i<aIntervalos.size();i++){
                // Each interval copies its text start and end into the report fields and gets
                // defaults: history flag "0", blank period type and zero time.
                Map intervalo = (Map)aIntervalos.get(i);
                intervalo.put("CAM_DEM_FEC_INI_PER_DES", intervalo.get("TXT_FEC_INI_INT"));
                intervalo.put("CAM_DEM_FEC_FIN_PER_DES", intervalo.get("TXT_FEC_FIN_INT"));
                intervalo.put("TXT_INS_HIS", "0");
                intervalo.put("CAM_DEM_TIP_PER", "");
                intervalo.put("CAM_DEM_TIE_DES", "0");
            }
            
            // "calculo" holds the total unemployment time as computed by the facade and is passed
            // on unchanged.
            String tiempoDesempleo = (String)resultado.get("calculo");

            
            // Capturar datos correctos de Entidad Gestora
            String idETG = m_isu.getIdEntidadGestora();
            Entidades entidad = new Entidades();
            // The managing entity's address map also receives the responsible person's names below
            // and goes into the result.
            Map infoEntidad = entidad.obtenerDireccionEG(idETG);

            String munEG = (String)infoEntidad.get("CAM_SEG_ETG_MUN_COD");
            
            // Recuperar el nombre y los apellidos del responsable de la EG
            InterfaceTV oIntTV = m_iip.getInterfaceTV();
            // Three lookups on the same table, keyed by ETG_ID, each return one column; the value
            // for idETG is then read from each map.
            HashMap nomRespEG = (HashMap)oIntTV.getElementos("API_ENTI_GEST_RESP_INT","ETG_ID","EGR_NOM","ETG_ID=" + idETG,null);
            if (myLog.isDebugEnabled()){myLog.debug("Nombre del responsable de la EG"+nomRespEG);}
            String sNomRespEG = (String)nomRespEG.get(idETG);
            HashMap ape1RespEG = (HashMap)oIntTV.getElementos("API_ENTI_GEST_RESP_INT","ETG_ID","EGR_APE_1","ETG_ID=" + idETG,null);
            if (myLog.isDebugEnabled()){myLog.debug("Primer apellido del responsable de la EG"+ape1RespEG);}
            String sApe1RespEG = (String)ape1RespEG.get(idETG);
            HashMap ape2RespEG = (HashMap)oIntTV.getElementos("API_ENTI_GEST_RESP_INT","ETG_ID","EGR_APE_2","ETG_ID=" + idETG,null);
            if (myLog.isDebugEnabled()){myLog.debug("Segundo apellido del responsable de la EG"+ape2RespEG);}
            String sApe2RespEG = (String)ape2RespEG.get(idETG);
            if (myLog.isDebugEnabled()){myLog.debug("Nombre y apellidos del responsable de la EG:" + sNomRespEG + " " + sApe1RespEG + " " + sApe2RespEG);}
            infoEntidad.put("CAM_SEG_EGR_NOM",sNomRespEG);
            infoEntidad.put("CAM_SEG_EGR_APE_1",sApe1RespEG);
            infoEntidad.put("CAM_SEG_EGR_APE_2",sApe2RespEG);

            // Traducir el mes de hoy al idioma de comunicación. El mes en cuestión se mete en el campo MES_DATA_SIST para poner la fecha de hoy.
            m_iip.getDatos().clear();
            String cod_idi = (String)oInfoPfs.get("CAM_PFS_IDI_COM");
            // A missing or blank communication language falls back to a system property; if that
            // is unset too, new Integer(null) throws and the query ends as ERDEM0002.
            if(cod_idi == null || "".equals(cod_idi.trim()))
                cod_idi = System.getProperty("sicas.idioma.codigoOmision");            
            // Today's month number is translated through the MESESANY code table into that
            // language and stored as MES_DATA_SIST.
            String cod_mes=new Fecha().getMes()+"";
            oInfoPfs.put("MES_DATA_SIST", m_isu.getDesCod("MESESANY", cod_mes, new Integer(cod_idi)));
            if (myLog.isDebugEnabled()){
                myLog.debug("PCA: codi idioma: " + cod_idi + " mes traduit: " + m_isu.getDesCod("MESESANY", cod_mes, new Integer(cod_idi)));                        
            }
            HashMap hDatos = new HashMap();
            hDatos.put("oInfoPfs",oInfoPfs);
            hDatos.put("oInfoDem",oInfoDemDatos);
            hDatos.put("aIntervalos",aIntervalos);
            hDatos.put("tiempoDesempleo",tiempoDesempleo);
            hDatos.put("municipioEG",munEG);
            hDatos.put("oInfoError",m_iip.getMapaMsgErrores());
            hDatos.put("fechaInicio",sFechaIni);
            hDatos.put("fechaFin",sFechaFin);

            // The user's start date (or "") is used when a full range was given or no intervals
            // came back; otherwise the first interval's start is used. Example: only an end date
            // and two intervals returned gives the first interval's CAM_DEM_FEC_INI_PER_DES; a
            // given start date always gives fechaIni.toString().
            if ((!ultimoPeriodo && !fechaInicioVaciaFinLlena) || aIntervalos==null || aIntervalos.isEmpty()){
            	if (fechaIni!=null){
            		hDatos.put("fechaInicioCalc",fechaIni.toString());
            	}else{
            		hDatos.put("fechaInicioCalc","");
            	}
            }else{
            	// Requires the interval maps to be HashMap instances.
            	HashMap hIntTmp = (HashMap)aIntervalos.get(0);
            	hDatos.put("fechaInicioCalc",hIntTmp.get("CAM_DEM_FEC_INI_PER_DES"));
            }
            // Uses the end date after the future-date correction, so a future end gives "".
            if (fechaFin!=null){
            	hDatos.put("fechaFinCalc",fechaFin.toString());
            }else{
            	hDatos.put("fechaFinCalc","");
            }
            
            hDatos.put("infoEntidad",infoEntidad);
            hDatos.put("moduloDest","DEM");
            m_iip.addDatos(hDatos);
            if (myLog.isDebugEnabled()) myLog.debug("Fin de consultaInformeCertificado");
    	}catch(Exception e){
            // Any exception adds ERDEM0002 and returns false; error codes recorded earlier remain
            // in the map.
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
	        bRetorno = false;
    	}finally{
    		// Releases the facade bean on every path after it was obtained, including the early
    		// returns.
    		if (ejbFachadaDem != null) ejbFachadaDem.remove();
        }
        return bRetorno;
    }

    /**
     * Reads entry 0 and always sets moduloDest to DEM; the action is demcritcertperidese when the
     * error map is empty and "" otherwise, and the result is false in the error case.
     */
    private boolean prepararTransferenciaInformeCertificado(){
        boolean bRetorno = true;           
        try{
            HashMap hDatos = (HashMap)m_iip.getDatos(0);
            InfoError oInfoError  = m_iip.getMapaMsgErrores();
            hDatos.put("moduloDest","DEM");
            if ((oInfoError != null) && (!oInfoError.isEmpty()))
            {                
                hDatos.put("accionDest","");
                bRetorno = false;
            }
            else
            {                
                hDatos.put("accionDest","demcritcertperidese");
            }
            if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
            if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));
        } catch (Exception e) {
            HashMap hDatos = (HashMap)m_iip.getDatos(0);
            myLog.error(e+"prepararTransferenciaInformeCertificado(). Excepción." + "\n hDatos:" + hDatos);
            // On an exception the report action is still set, but false is returned.
            hDatos.put("moduloDest","DEM");
            hDatos.put("accionDest","demcritcertperidese");
            bRetorno = false;
        }
        return bRetorno;
    }   
}

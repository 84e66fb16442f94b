/*
 * Manages the PIN field of a demand for two request keys, dispatched by realizaAccion. "CONSULTA"
 * looks up the person, then the local demand, and checks that the demand is in a usable state.
 * "MODIFICACION" sends the screen's PIN value to the demand facade's actualitzacioPin. The
 * consultation keeps its results in the instance fields oInfoPfsDatos, oInfoDemDatos and
 * lbExisteLocal, so each instance carries the state of one request. Both paths report problems
 * only through m_iip's message maps, and only the consultation replaces m_iip's data with the
 * "infoPfs"/"infoDem" map.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionContext;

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
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

public class SrvGestionarPin implements InterfaceAcciones
   {
			
	Logger myLog = Logger.getLogger(this.getClass());
	
	InterfaceInfoProceso m_iip;
    InterfaceSesionUsuario m_isu;
    SessionContext m_sc;

    /**
     * Filled by consultaPin and copied into m_iip's data in its finally block.
     */
    InfoDem oInfoDemDatos = null;
    InfoPfs oInfoPfsDatos = null;
    
    InterfaceTV interTV = null;
    Fecha fFechaSistema = null;
    ArrayList aFechasProxRenoAux;
    
    String fechaRenovacion = "";
	String fechaPrevProxRen = "";
	
    HashMap hProxRenovacion = new HashMap();
    /**
     * True only for a local demand that exists and whose state is not T, O or H.
     */
    boolean lbExisteLocal = false;
    boolean m_emitirDarde=false;
    
    InfoPfs oInfoPfsCompleta = null;
		    
	public SrvGestionarPin(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc)
    {
        super();
        m_iip = _iip;
        m_isu = _isu;
        m_sc = _sc;
        interTV = m_iip.getInterfaceTV();
       
       	// The system date is truncated to midnight. If that fails, ERDEM0002 is already in m_iip's
       	// errors before any action runs, which later makes consultaPin skip the demand step.
       	try{
			fFechaSistema = new Fecha();
			fFechaSistema.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
		}catch(Exception e){
			myLog.error("SrvGestionarPin(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc). Excepción.", e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}    

    }

	/**
	 * A key other than "CONSULTA" or "MODIFICACION" leaves m_iip as received. Exceptions are
	 * logged without adding an error code.
	 */
	public InterfaceInfoProceso realizaAccion()
    {
		try
        {
            if (myLog.isDebugEnabled()) myLog.debug("en Gestión del campo PIN ");
            String accion = m_iip.getClave();
            if (myLog.isDebugEnabled()) myLog.debug("en Gestión del campo PIN - acción: "+accion);
            if (accion.equals("CONSULTA"))
				m_iip = procesarConsulta();
			else   if (accion.equals("MODIFICACION"))
                    m_iip = procesarModificarPin();
       }
       catch (Exception e)
       {
           myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave(),e);
       }
       return m_iip;
    }	
	
	/**
	 * procesarModificarPin: Procesa la modificación del campo PIN de la demanda del demandante.
	 * @return iip
	 */
	private InterfaceInfoProceso procesarModificarPin() {
		
		// The document fields come from the screen's demand, not from a person lookup. They are
		// passed to actualitzacioPin under per_* keys along with CAM_CCAA_DEM_PIN as the new
		// value. m_iip's data is not replaced, so the caller gets its own screen data back.
		Map oDatos = (Map) m_iip.getDatos(0);
		InfoDem oInfoDem = (InfoDem) oDatos.get("infoDem");
		String tipDoc=(String)oInfoDem.get("CAM_PFS_TIP_DOC");
		String numDoc=(String)oInfoDem.get("CAM_PFS_NUM_DOC");
		String letDoc=(String)oInfoDem.get("CAM_PFS_LET_DOC");
		Map mDatos = new HashMap();
		mDatos.put("per_tip_doc", tipDoc);
		mDatos.put("per_num_doc", numDoc);
		mDatos.put("per_let_doc", letDoc);
		
		EJBFachadaDemanda ejbFachDem = null;
		// A failure here is logged and adds ERDEM0002 to m_iip.
		try {
			ejbFachDem = FactoriaDemanda.getFachadaDemanda();
			myLog.debug(this + " Actualizando el valor de pin");
			ejbFachDem.actualitzacioPin(m_isu, mDatos, (String) oInfoDem.get("CAM_CCAA_DEM_PIN"));
		} catch (Exception e) {
			myLog.error("procesarModificacionPin(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos(),e);
			m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0002");
		} finally {
			try{
            	// A failed remove is only logged and adds no error code.
            	if(ejbFachDem!=null) ejbFachDem.remove();
            }catch(Exception e){
            	myLog.error("procesarModificarPin(). Excepción(2) al borrar la instancia del EJBFachadaDemanda");
            }
		}
		return m_iip;
	}

	/**
	 * Proceso Consulta para obtener los datos de Pfs y
	 * Demanda a partir de unos parámetros de búsqueda de Pfs
	 *
	 * @return iip
	 */
	private InterfaceInfoProceso procesarConsulta()
    {
		try{
			if(myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");
			
			// The boolean from consultaPin is ignored; the outcome reaches the caller only through
			// m_iip's message maps. An exception from removing the facade in consultaPin's finally
			// block ends up here and is logged with no error code.
			consultaPin();
			
			if(myLog.isDebugEnabled()) myLog.debug("+++++++++++IIP Resultante ---> "+m_iip.getDatos());
			
			if(myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta");
			
		}catch(Exception e){
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos(), e);
		}
        
        return m_iip;
    }
    
	/**
	 * consultaPin: Método que realiza la consulta de demanda a partir de la consulta de Pfs.
	 * Una vez obtenida la demanda se realizan las comprobaciones necesarias
	 *
	 * @return boolean
	 * @throws Exception
	 */
    private boolean consultaPin() throws Exception
    {
    	    	
		if(myLog.isDebugEnabled()) myLog.debug("procesarConsultaPin");
		// Starts true and is set false on each failure. When the demand step runs, the result of
		// comprobacionesErrores overwrites it, so a false set for ERDEM0078 or ERDEM0081 can turn
		// back to true.
		boolean bRetorno=true;  
		EJBFachadaDemanda ejbFachadaDem = null;
		
		UtilesServidorDem utilServDem = new UtilesServidorDem();
		oInfoDemDatos = new InfoDem();
		oInfoPfsDatos = new InfoPfs();
		// This is m_iip's own error map, so additions here reach the caller and also gate the
		// demand step below.
		InfoError oInfoError = m_iip.getMapaMsgErrores();
					
		// Obtener los datos de persona a partir de unos parámetros de búsqueda de persona    	
		try {
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);						
		
			if(myLog.isDebugEnabled()) myLog.debug("InfoERROR"+oInfoError);
			
		} catch (Exception e) {
			myLog.error("procesarConsultaPin(). Excepción(1).\n m_iip.getDatos(0):" + m_iip.getDatos(0),e);
			oInfoError.addError("CAM_ERR","ERDEM0002");
			bRetorno=false;
		}
		try{
			// Any error already present skips the demand lookup, including errors from the person
			// lookup or from the constructor. The finally block then returns an empty InfoDem.
			if(oInfoError.isEmpty()){
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();   
				String tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
				String numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");			
				String letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");			
					
				lbExisteLocal=false;
				
				//Buscar en el sistema local
				try{
					if(myLog.isDebugEnabled())myLog.debug("Consulta en Local");
					oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento,numeroDocumento,letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());
				
					// Comprobamos si existe en Local. Puede ser que exista pero que no intermedie.
					lbExisteLocal=oInfoDemDatos.getExiste();
					//Si consta en LOCAL, pero el estado de la demanda es T, H u O
					if(lbExisteLocal){
						String estadoDemandaLocal = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
						// Example: an existing demand in state "O" is treated as not existing and
						// ends in ERDEM0081 below.
						if(estadoDemandaLocal.equals("T") ||
								estadoDemandaLocal.equals("O") ||
								estadoDemandaLocal.equals("H")){
							lbExisteLocal = false;
						}
					}
				}catch(Exception e){
					myLog.error("consultaReno(). Excepción(2).\n oInfoPfsDatos:" + oInfoPfsDatos,e);
					oInfoError.addError("ERROR GENERAL DATOS");
				}
						
				//Si existe en LOCAL con estado de demanda N ---> ERROR E2
				if(lbExisteLocal){
					String estadoDemandaLocal = (String) oInfoDemDatos.get("CAM_DEM_EST_DEM");
					// State "N" gives ERDEM0078. Any other accepted state, such as "C", passes
					// with no error here.
					if (estadoDemandaLocal.equals("N"))     {         
					    myLog.warn("ERROR E2");
					    oInfoError.addError("ERDEM0078");
					    bRetorno=false;
					}
                }
				else{
           		   // Covers both a missing demand and one in state T, O or H.
           		   oInfoError.addError("ERDEM0081");
           		   bRetorno = false;
           		}
						
				//Comprobaciones de errores
				InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
				InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
				bRetorno = utilServDem.comprobacionesErrores(
						oInfoDemDatos, 
						oInfoError, 
						oInfoAdvice, 
						oInfoInfor, 
						null, 
						m_iip.getModulo(), 
						m_iip.getProceso(), 
						m_iip.getClave());
				
				//Si hay ERDEM0275 o ERDEM0316 se elimina el ERDEM0081
				if(oInfoError.contieneError("ERDEM0275") || oInfoError.contieneError("ERDEM0316")){
					oInfoError.eliminaError("ERDEM0081");
				}	
			}
		}catch (Exception e){
			bRetorno = false;
			myLog.error("consultaReno(). Excepción(5)."+
					"\n m_iip.getDatos(0):" + m_iip.getDatos(0)+
					"\n oInfoPfsDatos:" + oInfoPfsDatos,e);
			oInfoError.addError("CAM_ERR","ERDEM0002");
		}
		finally{
			// Runs on every path, so m_iip's data always becomes the single person/demand map,
			// even if one of them is still empty.
			m_iip.getDatos().clear();
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs", oInfoPfsDatos);   
			hDatos.put("infoDem", oInfoDemDatos);
			if(myLog.isDebugEnabled()) myLog.debug("oInfoPfsDatos consultado" + oInfoPfsDatos);
			if(myLog.isDebugEnabled()) myLog.debug("oInfoDemDatos consultado" + oInfoDemDatos);
			m_iip.addDatos(hDatos); 
			
			// This remove is outside any try. If it fails, the exception leaves consultaPin after
			// the data has already been stored.
			if(ejbFachadaDem!=null) ejbFachadaDem.remove();   		
		}
		return bRetorno;
	}
	
}

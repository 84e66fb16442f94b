/*
 * Handles one request key, the economic-activity annotation query, on the shared process object
 * m_iip. consultaDemanda first looks up and validates the demand, and its finally block replaces
 * the process data with a map of infoPfs, infoDem and infoError. Only if it returns true does
 * procesarAnotaActiEcon read that map back from index 0, run a remote activity check, and record
 * the annotation inside a user transaction. Failures are reported as codes in the message maps of
 * m_iip rather than thrown, and every path returns m_iip itself.
 */
package net.zalritra.dem;

import java.util.HashMap;

import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

public class SrvConsAnotActiEcon  {
	Logger			myLog = Logger.getLogger(getClass());
	/**
	 * Request carrier shared by every method: it supplies the key, module, process and screen
	 * data, collects error, warning and info messages, and is returned as the result.
	 */
	InterfaceInfoProceso				m_iip = null;
	InterfaceSesionUsuario				m_isu = null;

	public SrvConsAnotActiEcon(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu) {
		m_iip = _iip;
		m_isu = _isu;
	}

	/**
	 * Any key other than the one below falls through and returns m_iip unchanged; an exception
	 * from the whole chain is logged and recorded as ERDEM0002 instead of propagating.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			if (myLog.isDebugEnabled())
				myLog.debug(FactoriaConexiones.getTransactionStatusString());
			
			String accion = m_iip.getClave();
			if (accion.equals("CMD_CONSULTA_ANOTA_ACTI_ECON"))
				return procesarConsultaAnotaActiEcon();
		} catch (Exception e) {
			myLog.error(e +"realizaAccion(). Excepción."
			+ "\n m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}

	private InterfaceInfoProceso procesarConsultaAnotaActiEcon() {
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("Entrada en procesarConsulta " + m_iip.getDatos());
			// Order matters: consultaDemanda must run first because its finally block rewrites
			// m_iip's data, and procesarAnotaActiEcon reads the map it leaves at index 0.
			// Exceptions caught here are only logged, so no message is added for them.
			if (consultaDemanda()) {
				return procesarAnotaActiEcon();
			}
			if (myLog.isDebugEnabled())
				myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
		} catch (Exception e) {
			myLog.error("procesarConsulta(). Excepción."
			+ "\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}
	
	private InterfaceInfoProceso procesarAnotaActiEcon() throws Exception {
		EJBFachadaDemanda ejbFachadaDem	= null;
		UtilesServidorDem	utilServDem = new UtilesServidorDem();
		InfoError		oInfoError = m_iip.getMapaMsgErrores();
		InfoError		oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();
		InfoError		oInfoInfor = m_iip.getMapaMsgInformativos();
		HashMap			hDatosPantalla = null;
		HashMap			hHashRetorno = null;
		InfoPfs			oInfoPfsDatos = null;
		InfoDem			oInfoDemDatos = null;
		UserTransaction	ut = null;
		boolean			bRetorno = false;
	
		try {
			hDatosPantalla	= (HashMap) m_iip.getDatos(0);
			oInfoPfsDatos = (InfoPfs) hDatosPantalla.get("infoPfs");
			oInfoDemDatos = (InfoDem) hDatosPantalla.get("infoDem");
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			
			// The remote check runs before any transaction is opened, so a false result returns
			// early with nothing to roll back; bRetorno is then reset so that it only reflects the
			// later error check.
			bRetorno = utilServDem.consultarActividadEconomicaRemoto(m_iip, m_isu, oInfoDemDatos);
			if (!bRetorno) {
				return m_iip;
			} else {
				bRetorno = false;
			}
			
			ut = FactoriaConexiones.getUserTransaction();
			ut.begin();
			
			// The façade returns a new InfoDem, which replaces the screen copy and is what the
			// error check and the returned map use.
			oInfoDemDatos = ejbFachadaDem.anotarActividadEconomica(m_isu, oInfoDemDatos);
	
			// True only when the annotated demand passes the checks; any messages found are added
			// to the error, warning and info maps of m_iip.
			bRetorno = utilServDem.comprobacionesErrores( oInfoDemDatos,
													oInfoError,
													oInfoErrorAdv,
													oInfoInfor,
													null,
													m_iip.getModulo(),
													m_iip.getProceso(),
													m_iip.getClave());
	
			if (bRetorno)	// TODO OK
			{
				// Commit happens only while the transaction is still active; a failed check marks
				// it for rollback instead of rolling back directly.
				if(utilServDem.transaccionActiva(ut,oInfoError))	// Basta con el commit
					ut.commit();
			}
			else if (ut != null && utilServDem.transaccionActiva(ut,oInfoError))
					utilServDem.marcaParaRollback(ut,oInfoError);
			
			// The result map is appended after the map consultaDemanda left, so m_iip then holds
			// both entries.
			hHashRetorno = new HashMap();
			hHashRetorno.put("infoDem",oInfoDemDatos);
			hHashRetorno.put("infoPfs",oInfoPfsDatos);
			m_iip.addDatos(hHashRetorno);
			
		} catch (DatosException de){
			// A DatosException whose message is exactly this text maps to ERDEM0442 and any other
			// maps to ERDEM0002; the transaction is marked for rollback only if it was already
			// obtained.
			if ("INDICADORES DIFERENTES".equals(de.getMensaje())) {
				oInfoError.addError("CAM_ERR", "ERDEM0442");
			} else {
				oInfoError.addError("CAM_ERR", "ERDEM0002");
			}
			if (ut != null)
				utilServDem.marcaParaRollback(ut,oInfoError);
			bRetorno = false;
		} catch (Throwable t) {
			myLog.error(t + "procesarConsultaAnotaActiEcon(). Excepción(1)."
						+ "\n hDatosPantalla:" + hDatosPantalla);
			if (ut != null)
			{
				if (myLog.isDebugEnabled())
					myLog.debug("Marcamos la transaccion para rollback en recuperacion de demanda desde modificacion");
				utilServDem.marcaParaRollback(ut,oInfoError);
				oInfoError.addError("CAM_ERR", "ERDEM0002");
			}
			myLog.error(t + "procesarConsultaAnotaActiEcon(). Excepción(1)."
					+ "\n hDatosPantalla:" + hDatosPantalla);
			oInfoError.addError("CAM_ERR", "ERDEM0002");
		} finally {
			// The façade instance is removed on every path, including the early return, and a
			// failure to remove it is only logged.
			try {
				if (ejbFachadaDem != null)
					ejbFachadaDem.remove();
			} catch (Exception e) {
				myLog.error(e +"procesarConsultaAnotaActiEcon()."
							+ " Excepcion(2) al borrar la instancia del EJBFachadaDemanda");
			}
		}
		return m_iip;
	}
	
	/**
	 * Validates that the person and demand allow annotation and returns true only when no check
	 * failed. Steps run in order and each is skipped once an error is recorded: the connection
	 * check (bypassed when system property sicas.prueba_local is S, in any case), the person
	 * lookup, the local demand lookup, then the registration and state checks.
	 */
	private boolean consultaDemanda() throws Exception {
		boolean			bRetorno = true;
	 	EJBFachadaDemanda	ejbFachadaDem = null;
		InfoPfs			oInfoPfsDatos = new InfoPfs();
		InfoDem			oInfoDemDatos= new InfoDem();	 	
	 	HashMap			hDatosPantalla = (HashMap)m_iip.getDatos(0);
	 	InfoError		oInfoError = m_iip.getMapaMsgErrores();
		String			indBloAgr = null;
		boolean bPruebaLocal = false;
		//Si es prueba local. El resto de comprobaciones se van a saltar ya que no lo necesitamos para las pruebas locales.
		if ((System.getProperty("sicas.prueba_local")!=null) && (System.getProperty("sicas.prueba_local").equalsIgnoreCase("S")))
			bPruebaLocal = true;

			/*
			Es necesario que exista la conexión porque si no, todas las comprobaciones que tenemos que hacer sobre las Demandas estarán mal ya que no va a ser capaz
			de saber si la DEM está inscrita o no, y asi otros..
			 */
		if (!UtilesReglas.conexionTuxedo()&&!bPruebaLocal) {			
			oInfoError.addError("IRDEM0069");	// conexion caida
			bRetorno = false;
		}
				
		// Both conditions guard each step, so an error already present in m_iip's error map also
		// skips the lookup.
		if (oInfoError.isEmpty() && bRetorno) {
			try{
				//Recuperamos los parametros y hacemos la consulta en personas.
				InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");

				ConsultasPfs lconsultasPfs = new ConsultasPfs();

				oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);
					
				if (myLog.isDebugEnabled()) 
					myLog.debug("InfoERROR" + oInfoError);
				
			} catch (Exception e) {
				myLog.error("consultaCambSitAdm(). Excepción(1).\n hDatosPantalla:" + hDatosPantalla);
				oInfoError.addError("CAM_ERR", "ERDEM0002");
				bRetorno = false;
			}
		}
		
		try {
			if (oInfoError.isEmpty() && bRetorno) {
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
				boolean lbExisteLocal = true;
				String tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
				String numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
				String letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");

				// If consultarLocal throws, lbExisteLocal keeps its initial true, so ERDEM0077 is
				// not added; bRetorno becomes false, the state checks are skipped through the else
				// branch, and the code is added to the InfoDem, not to the error map.
				try{
					if (myLog.isDebugEnabled()) 
						myLog.debug("Consulta local");
					oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento,
																  numeroDocumento, 
																  letraDocumento,
																  m_isu,
																  m_iip.getModulo(),
																  m_iip.getProceso()
																  );
					lbExisteLocal = oInfoDemDatos.getExiste();
				}
				catch(Exception e){
					bRetorno = false;
					myLog.error("consultaDemanda(). Excepción(1).\n oInfoPfsDatos:" + oInfoPfsDatos);
					oInfoDemDatos.addError("ERDEM0002");
				}			
				/* Para actualizacion solamente consultamos locales.*/
				if(!lbExisteLocal)
				{
					oInfoError.addError("ERDEM0077");
					bRetorno=false;
				}	
			}															
				
			if (oInfoError.isEmpty() && bRetorno) {				
				// A demand not registered in the CA adds ERDEM0224 but still falls through to the
				// state checks, so one more code may be added.
				if(!UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos,m_iip.getInterfaceTV())){
						myLog.warn("Demanda no está inscrita en la CA");
						oInfoError.addError("ERDEM0224");
						bRetorno = false;								
				}	
					
				// Only the first matching state adds a code because these form an else-if chain;
				// situation B is checked only when none of the states N, O, H or T matched. A
				// missing value throws and reaches the catch below, which returns false without
				// adding a message.
				if(oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")){
					myLog.warn("Demanda en estado cancelada");
					oInfoError.addError("ERDEM0078");
					bRetorno = false;								
				}
				else if(oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("O")){
					myLog.warn("Demanda en estado candidata");
					oInfoError.addError("ERDEM0064");	
					bRetorno = false;	
				}
				else if(oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("H")){
					myLog.warn("Demanda en estado historizada");
					oInfoError.addError("ERDEM0275");	
					bRetorno = false;	
				}
				// Si la demanda está en estado trasladada la consulta no se hará.
				else if((oInfoDemDatos.get("CAM_DEM_EST_DEM")).equals("T")){
					myLog.warn("Demanda en estado trasladada");
					oInfoError.addError("ERDEM0316");
					bRetorno = false;
				}
				else if(oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT").equals("B")){
					myLog.warn("Demanda en situación de baja");
					oInfoError.addError("ERDEM0122");	
					bRetorno = false;	
				}
			}else{
				bRetorno = false;
			}
		}catch (Exception e) {
			myLog.error("consultaDemanda(). Excepción(2).\n oInfoPfsDatos:" + oInfoPfsDatos);
			bRetorno = false;
		} finally {
			// Clearing and then adding makes this map the only entry, which procesarAnotaActiEcon
			// later reads at index 0; the person and demand are the looked-up ones when those
			// steps ran, otherwise the empty objects created at the start.
			m_iip.getDatos().clear();
		
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs",oInfoPfsDatos);
			hDatos.put("infoDem",oInfoDemDatos);
			hDatos.put("infoError",oInfoError);
			m_iip.addDatos(hDatos);
			
		try {
				if (ejbFachadaDem != null)
					ejbFachadaDem.remove();
			} catch (Exception e) {
				myLog.error("consultaDemanda(). Excepción(3) al borrar la instancia del EJBFachadaDemanda");
			}

		}

		return bRetorno;
	}


}

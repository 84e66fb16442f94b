/*
 * Runs one of four history actions for a job seeker's record, chosen by the process-info key, and
 * carries them out through the demand facade EJB inside a UserTransaction. Each handler reads an
 * input map from the first data slot of m_iip, calls the facade, commits, then clears the data
 * list and adds a single result map; on failure it rolls back if the transaction is still active
 * and adds error code ERDEM0002. m_iip is shared by all handlers: they read input from it and
 * write results and errors into it. The private helpers compare local and remote annulled
 * histories and equalize them by matching records or by deleting and reinserting local rows.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceDemanda;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.util.DeepClone;
import net.util.datos.ordenacion.OrdenadorFecha;
import net.util.datos.ordenacion.OrdenadorMultiple;
import net.util.datos.ordenacion.OrdenadorNumero;
import net.util.datos.ordenacion.OrdenadorString;
import net.util.dem.UtilesDem;
import net.zalritra.util.UtilsServidor;

import org.apache.log4j.Logger;

/**
 * Instances are built per request with the caller's process info, user session and EJB context,
 * and hold no other state besides the pruebaLocal flag.
 */
public class SrvRecuperarBaja implements InterfaceAcciones, InterfaceDemanda
{
	Logger myLog = Logger.getLogger(this.getClass());
	
	/**
	 * Holds the request key, the input and output data list and the error and informational
	 * message maps; procesarConsulta swaps it for the object its delegate returns.
	 */
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;
	
	/**
	 * When true, tratamientoHistSituAdmiAnul fetches remote history even if bOutbound is false,
	 * and then replaces the remote list with a dated copy of the local one.
	 */
	boolean pruebaLocal = false;	// En las pruebas Local deberá estar a true
	
	/**
	 * Constructor de la clase
	 * @param _iip InterfaceInfoProceso
	 * @param _isu InterfaceSesionUsuario
	 * @param _sc SessionContext
	 */
	public SrvRecuperarBaja(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc)
	{
		// Only stores the references; nothing is read from them until realizaAccion runs.
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;		
	}

	/**
	 * Matches the key with exact, case-sensitive equals; an unknown key returns m_iip untouched
	 * and adds no error. A null key raises an exception inside the try, which ends in ERDEM0002.
	 */
	public InterfaceInfoProceso realizaAccion() 
	{		
		try
		{
			String accion = m_iip.getClave();
			if (myLog.isDebugEnabled()) myLog.debug("Entrada en realizaAccion con accion= "+accion);
			
			if (accion.equals("CONSULTA"))
				return procesarConsulta();
			else if (accion.equals("CMD_CONSULTA_HISTORIAL"))
				return procesarConsultaHistorial();
			else if (accion.equals("CMD_RECUPERAR_BAJA"))
				return procesarRecuperarBaja();
			else if (accion.equals("CMD_IGUALAR_HISTORIALES"))
				return procesarIgualaHistorial();				
		}
		catch (Exception e)
		{
			// Catches anything the handlers let through, including checked exceptions declared by
			// procesarRecuperarBaja, so the caller always gets m_iip back rather than an
			// exception.
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():"+m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		
		return m_iip;
	}
	
	//m_iip clave = CONSULTA
	private InterfaceInfoProceso procesarConsulta()
	{
		try 
		{
			if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");
			
			// Se delega esta opción en SrvCambioSituacion para que la realice y sea modificada 
			SrvCambioSituacion srvC = new SrvCambioSituacion(m_iip,m_isu,m_sc);
			// The delegate gets the same key, CONSULTA, so it runs its own query branch, and its
			// returned object becomes m_iip for the rest of this request.
			m_iip = srvC.realizaAccion();
			
			if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta"+ m_iip.getDatos());			
		}
		catch (Exception e)
		{
			// Errors here are only logged; unlike the other handlers no ERDEM0002 is added, so the
			// caller sees whatever the delegate left in the error map.
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos():"+m_iip.getDatos());
		}
		return m_iip;
	}
	
	//m_iip clave = CMD_CONSULTA_HISTORIAL
	private InterfaceInfoProceso procesarConsultaHistorial()
	{
		if (myLog.isDebugEnabled()) myLog.debug("START InterfaceInfoProceso procesarConsultaHistorial()");
		
		// The boolean from consultaHistoriales is ignored; its failure reaches
		// prepararTransferenciaConsultaHistorial only through the error map, which decides the
		// destination screen.
		try
		{
			//consulta los historiales local y remoto
			consultaHistoriales();		
			
			//rellena el iip para ir al IU
			prepararTransferenciaConsultaHistorial();
		}				
		catch (Exception e)
		{
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos(0):"+m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		
		if (myLog.isDebugEnabled()) myLog.debug("END InterfaceInfoProceso procesarConsultaHistorial()");
		if (myLog.isDebugEnabled()) myLog.debug("procesarConsultaHistorial() el iip de retorno:::"+m_iip );
		return m_iip;
	}		
	
	//Metodo usado por procesarConsultaHistorial
	private boolean consultaHistoriales() throws Exception
	{
		EJBFachadaDemanda ejbFachadaDem = null;
		boolean lbreturn=true;
		// The error map is cleared first so that errors left from an earlier step do not send a
		// successful query to the failure screen.
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		oInfoError.clear();
		Map hmDatos   = new HashMap();
		InfoPfs oInfoPfsDatos = null;
		InfoDem oInfoDemDatos = null;
		// Never changes in this method, so the result map always carries "S" under sonIguales.
		String sSonIguales="S";
		Map hsHistoriales = new HashMap();
		UserTransaction ut = null;
		InfoList histSituAdmi = null;
		InfoList histSituAdmiAnul = null;
		
		try
		{				
			//Saco los datos del struts
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			if (myLog.isDebugEnabled()) myLog.debug("START consultaHistoriales()::hDatosPantalla::"+hDatosPantalla);
			oInfoPfsDatos = (InfoPfs)hDatosPantalla.get("infoPfs");
			oInfoDemDatos = (InfoDem)hDatosPantalla.get("infoDem");
				
			
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda(); // obtenemos la fachada Demanda
			
			// Both facade calls run in one transaction, so the equalization of the active and the
			// annulled history commits or rolls back together.
			ut = FactoriaConexiones.getUserTransaction();
			
			ut.begin();			
											
			//Consulto de servicio remoto y comparo los historiales
	
			histSituAdmi = ejbFachadaDem.consultarEIgualarHist(oInfoDemDatos,"01",new Fecha("01-01-1900").fechaAString(),new Fecha().fechaAString(),m_iip.getModulo(),m_iip.getProceso(),m_isu);
			
			// Errors reported inside the result list become an exception so that the catch block
			// rolls the transaction back.
			if (histSituAdmi.getErrores() !=null && !histSituAdmi.getErrores().isEmpty())
				throw new Exception("ERROR GENERAL DATOS");
		
			// Only the first call's list is stored, under "local"; the second call's result is
			// checked for errors but its list is not put in the map.
			hsHistoriales.put("local",histSituAdmi.getLista());
			
			//historiales anuladas
			String tipDoc = (String)oInfoDemDatos.get("CAM_PFS_TIP_DOC");
			String numDoc = (String)oInfoDemDatos.get("CAM_PFS_NUM_DOC");
			String letDoc = (String)oInfoDemDatos.get("CAM_PFS_LET_DOC");
			
			histSituAdmiAnul = ejbFachadaDem.igualarHistorial(tipDoc, numDoc, letDoc, "11", m_iip.getModulo(), m_iip.getProceso(), m_isu);
			
			if (histSituAdmiAnul.getErrores() !=null && !histSituAdmiAnul.getErrores().isEmpty())
				throw new Exception("ERROR GENERAL DATOS");
			
			
			
			ut.commit();
			
					
			// Clearing first makes hmDatos the new first element, which
			// prepararTransferenciaConsultaHistorial then reads back. On failure this point is
			// never reached, so the first slot still holds the original input map.
			m_iip.getDatos().clear();
			hmDatos.put("infoPfs",oInfoPfsDatos);
			hmDatos.put("infoDem",oInfoDemDatos);
			hmDatos.put("historiales",hsHistoriales);
			hmDatos.put("sonIguales",sSonIguales);
			m_iip.addDatos(hmDatos);
								
		}
		catch (Exception e)
		{
			// Rollback is attempted only when a transaction was obtained and is still active; a
			// failure during rollback is logged and does not hide the original error.
			if (ut!=null)
			{
				if(UtilesServidorDem.transaccionActiva(ut))
				{
					try
					{
						ut.rollback();
					}
					catch (Exception ex)
					{
						myLog.error(ex);									
					}
				}				
			}								
			myLog.error("consultaHistoriales()", e);								
			// The two-argument form ties the code to the CAM_ERR field, unlike the one-argument
			// calls in the other handlers.
			oInfoError.addError("CAM_ERR", "ERDEM0002"); 						
			lbreturn=false;
		}
		finally {
			// The facade is released on every path; an exception from remove escapes to
			// procesarConsultaHistorial, which adds ERDEM0002.
			if (ejbFachadaDem!= null) ejbFachadaDem.remove();
		}	
		hmDatos.put("infoError", oInfoError);

		if (myLog.isDebugEnabled()) myLog.debug("END consultaHistoriales()");
		return lbreturn;
	}
	
	/**
	 * Repeats the equalization done by consultaHistoriales, but does not clear the error map
	 * first, adds no sonIguales flag and sets no destination screen. The facade is obtained before
	 * the input is read, so the finally block releases it even when the input map is malformed.
	 */
	private InterfaceInfoProceso procesarIgualaHistorial()
	{
		if (myLog.isDebugEnabled()) myLog.debug("START InterfaceInfoProceso procesarIgualaHistorial()");
		EJBFachadaDemanda ejbFachadaDem = null;
		Map hsHistoriales = new HashMap();
		Map hsDatos = new HashMap();
		InfoPfs oInfoPfsDatos = null;
		InfoDem oInfoDemDatos = null;
		UserTransaction ut =null;
		try
		{
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda(); // obtenemos la fachada Demanda
			
			HashMap hsDatosEntrada = (HashMap)m_iip.getDatos(0);
			oInfoPfsDatos = (InfoPfs)hsDatosEntrada.get("infoPfs");
			oInfoDemDatos = (InfoDem)hsDatosEntrada.get("infoDem");
			
			ut =  FactoriaConexiones.getUserTransaction();						
			ut.begin();						
														
			//Consulto de servicio remoto y comparo los historiales				
			InfoList histSituAdmi = ejbFachadaDem.consultarEIgualarHist(oInfoDemDatos,"01",new Fecha("01-01-1900").fechaAString(),new Fecha().fechaAString(),m_iip.getModulo(),m_iip.getProceso(),m_isu);						
			if (histSituAdmi.getErrores() !=null && !histSituAdmi.getErrores().isEmpty())
				throw new Exception("ERROR GENERAL DATOS");			
			hsHistoriales.put("local",histSituAdmi.getLista());
			
			//historiales anuladas
			String tipDoc = (String)oInfoDemDatos.get("CAM_PFS_TIP_DOC");
			String numDoc = (String)oInfoDemDatos.get("CAM_PFS_NUM_DOC");
			String letDoc = (String)oInfoDemDatos.get("CAM_PFS_LET_DOC");
			
			InfoList histSituAdmiAnul = ejbFachadaDem.igualarHistorial(tipDoc, numDoc, letDoc, "11", m_iip.getModulo(), m_iip.getProceso(), m_isu);
			
			if (histSituAdmiAnul.getErrores() !=null && !histSituAdmiAnul.getErrores().isEmpty())
				throw new Exception("ERROR GENERAL DATOS");
			
			
					
			ut.commit();
			
			// The input map is replaced only after the commit, so a failure leaves the original
			// input in the first data slot for the error log below.
			m_iip.getDatos().clear();
			
			hsDatos.put("infoDem",oInfoDemDatos);
			hsDatos.put("infoPfs",oInfoPfsDatos);
			hsDatos.put("historiales",hsHistoriales);
			m_iip.addDatos(hsDatos);
		}
		catch (Exception e)
		{			
			if (ut!=null)
			{				
				if(UtilesServidorDem.transaccionActiva(ut))
				{
					try
					{
						ut.rollback();
					}
					catch (Exception ex)
					{
						myLog.error(ex);									
					}
				}				
			}	
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos(0):"+m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("ERDEM0002");			
		}			
		
		finally
		{
			// Releases the facade through the shared helper, which receives the logger and so can
			// report release failures itself.
			UtilsServidor.removeEJB(ejbFachadaDem, myLog);
		}
		
		if (myLog.isDebugEnabled()) myLog.debug("END InterfaceInfoProceso procesarIgualaHistorial()");
		
		if (myLog.isDebugEnabled()) myLog.debug("procesarConsultaHistorial() el iip de retorno:::"+m_iip);
		return m_iip;
	}	
	
	//m_iip clave = CMD_RECUPERAR_BAJA	
	private InterfaceInfoProceso procesarRecuperarBaja() throws Exception
	{
		if (myLog.isDebugEnabled()) myLog.debug("START InterfaceInfoProceso procesarRecuperarBaja()");
		EJBFachadaDemanda ejbFachadaDem		= null;	// Fachada demanda
		// Uses the instance methods of UtilesServidorDem, which also receive the error map,
		// instead of the static transaccionActiva check used by the other handlers.
		UtilesServidorDem oUtilesServidorDem= new UtilesServidorDem();
		UserTransaction ut = null;
		
		InfoPfs oInfoPfsDatos				=null;
		InfoDem oInfoDemFinal				=null;		
		List alHistLocalNuevo 				= null;
		
		try
		{
			//Saco los datos del struts
			HashMap     hDatosPantalla	= null;
			ArrayList 	lHistoriales	= null;
			InfoDem 	oInfoDemDatos	= null;	
			
			// Errors from earlier steps are cleared so that the check after recuperarBaja704
			// reflects only this recovery.
			m_iip.getMapaMsgErrores().clear();
			 
			hDatosPantalla = (HashMap)m_iip.getDatos(0);			
			// The input must carry the on-screen history list under historiales and the record to
			// recover under registrorecuperar, in addition to infoDem and infoPfs.
			lHistoriales   = (ArrayList)hDatosPantalla.get("historiales");
			oInfoDemDatos  = (InfoDem)hDatosPantalla.get("infoDem");
			oInfoPfsDatos  = (InfoPfs)hDatosPantalla.get("infoPfs");
			HashMap hsRecuperar = (HashMap)hDatosPantalla.get("registrorecuperar");
			
			HashMap hmDatos = new HashMap();
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda(); // obtenemos la fachada Demanda
			
			ut = FactoriaConexiones.getUserTransaction();
			ut.begin();									
			//----------------------------------------------------------------------------------------------------------------
			//					RECUPERACION DE PERIODO DE BAJA
			//----------------------------------------------------------------------------------------------------------------
			oInfoDemFinal = ejbFachadaDem.recuperarBaja704(oInfoDemDatos,lHistoriales,hsRecuperar,m_isu);

			
			// An InfoDem that comes back carrying errors counts as a failure even though no
			// exception was thrown, so the transaction is marked for rollback before any commit.
			if (oInfoDemFinal.getErrores() != null && !oInfoDemFinal.getErrores().isEmpty())
			{
				myLog.error("Error al recuperar el periodo de baja");
				throw new Exception("error");
			}
			
			ut.commit();
			
			//----------------------------------------------------------------------------------------------------------------
			//					CONSULTA DE HISTORIALES
			//----------------------------------------------------------------------------------------------------------------
			//Volvemos a consultar el historial
			InfoList histSituAdmi = ejbFachadaDem.consultarEIgualarHist(oInfoDemDatos,"01",new Fecha("01-01-1900").fechaAString(),new Fecha().fechaAString(),m_iip.getModulo(),m_iip.getProceso(),m_isu);
			if (histSituAdmi.getErrores() != null && !histSituAdmi.getErrores().isEmpty())
			{
				myLog.error("Error al volver a consultar el historial");
				throw new Exception("error");
			}
			alHistLocalNuevo = histSituAdmi.getLista();
			hmDatos.put("historiales",alHistLocalNuevo);	
			
			// These keys are capitalised as InfoDem and InfoPfs, unlike the lower-case keys
			// written by the other handlers, so readers of this result must use these exact names.
			hmDatos.put("InfoDem",oInfoDemFinal);
			hmDatos.put("InfoPfs",oInfoPfsDatos);
			m_iip.getDatos().clear();
			m_iip.addDatos(hmDatos);		
			
			
		}
		catch (Exception e)
		{									
			myLog.error(e + "\n procesarRecuperarBaja(). Excepción."+"\n m_iip.getDatos(0):"+m_iip.getDatos(0));			
			// The transaction is marked for rollback rather than rolled back directly; this
			// happens only while it is still active, so a failure after the commit leaves the
			// commit in place.
			if (oUtilesServidorDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())) {
				try {
					oUtilesServidorDem.marcaParaRollback(ut, m_iip.getMapaMsgErrores());
				} catch (Exception ex) {
					myLog.error("procesarRecuperarBaja():: Error al hacer rollback", ex);
				}
			}
			m_iip.getMapaMsgErrores().addError("ERDEM0002");				
		}	
		finally 
		{
			// The facade may still be null if the factory failed; the resulting exception is
			// caught and logged so that it does not replace the original error.
			try {
				ejbFachadaDem.remove();
			} catch (Exception e) {
				myLog.error(e + " Excepcion.");
			}
		}

		if (myLog.isDebugEnabled()) myLog.debug("END InterfaceInfoProceso procesarRecuperarBaja(). ip "+m_iip);	
		return m_iip;
	}
	
	
	/**
	 * Returns true only when the remote history was fetched without errors and the histories were
	 * either found equal and updated, or equalized. It returns false when neither bOutbound nor
	 * pruebaLocal is set, in which case nothing is compared, or when any exception occurs, because
	 * every exception is caught here. A null oInfoError fails at the putAll call and also yields
	 * false.
	 */
	private boolean tratamientoHistSituAdmiAnul(EJBFachadaDemanda ejbFachadaDem, InfoPfs oInfoPfs, InfoDem oInfoDem, InfoError oInfoError, boolean bOutbound) throws Exception
	{
		UtilesServidorDem oUtilesServidorDem 	= new UtilesServidorDem();
		ArrayList alHistLocalAnu 				= new ArrayList();
		ArrayList alHistRemotoAnu 				= new ArrayList();
		ArrayList alHistNuevoAnu 				= new ArrayList();
		HashMap hHistRemotoAnu = new HashMap();
		OrdenadorMultiple ordenacion 	= null;
		boolean bRes = false;
		
		try
		{
			
			alHistLocalAnu = consultaHistorialAnuladasLocal(ejbFachadaDem,oInfoPfs);
			// consultaHistorialAnuladasLocal does not write to oInfoError, so this check aborts
			// only on errors the caller passed in.
			if (oInfoError != null && !oInfoError.isEmpty())
			{
				throw new Exception("ERDEM0002");
			}
			
			if (bOutbound || pruebaLocal)
			{
				// Fetches the remote history with code "07" over a range from the fixed start date
				// to today; the returned map carries the list under historiales and any errors
				// under infoError.
				hHistRemotoAnu = oUtilesServidorDem.recuperarHistorialesRemoto(m_iip,m_isu,ejbFachadaDem,oInfoPfs,"07",new Fecha("01011900").fechaAString(),new Fecha().fechaAString());
				
				if (myLog.isDebugEnabled()) myLog.debug("tratamientoHistSituAdmiAnul()::hHistRemotoAnu::" + hHistRemotoAnu);
				
				oInfoError.putAll((InfoError)hHistRemotoAnu.get("infoError"));
				if (oInfoError == null || oInfoError.isEmpty())
				{
					alHistRemotoAnu = (ArrayList)hHistRemotoAnu.get("historiales");
					
					// Para pruebas locales se simula el historial remoto a partir del local
					if (pruebaLocal)
					{
						alHistRemotoAnu = new ArrayList();
						// The deep copy lets the simulated remote rows be altered without touching
						// the local rows they are compared against.
						alHistRemotoAnu = (ArrayList)DeepClone.clone(alHistLocalAnu);
						
						// Modificamos las fechas y los números de secuencia específico
						Fecha f = new Fecha("01-02-2001");
						
						// Worked example: with three local rows, the copies get specific dates
						// 01-02-2001, 11-02-2001 and 21-02-2001, and each gets sequence "1".
						for (int i=0; alHistRemotoAnu != null && i< alHistRemotoAnu.size(); i++)
						{
							// Cada registro del historial lleva una fecha distinta: se aumentan 10 días en cada uno
							((HashMap) alHistRemotoAnu.get(i)). put("CAM_DEM_HIS_SIT_FEC_REG_SPE",f.fechaAString());
							
							((HashMap) alHistRemotoAnu.get(i)).put("CAM_DEM_HIS_SIT_NUM_SEC_SPE","1");
							
							f.sumaDias(10);
						}						
					}
					
					// Tenemos todo lo necesario para, a) saber si los historiales expedientes son iguales o no; b) igualar
					
					// SIEMPRE ordenamos el local y el remoto para poder comparar
					ordenacion = new OrdenadorMultiple();
					// Both lists use the same ascending order: start date, then registration date,
					// then sequence number. The order of the local list becomes the order of the
					// list returned by sonHistorialesIguales.
					ordenacion.addOrdenacion(new OrdenadorFecha("CAM_DEM_HIS_SAD_FEC_INI_ANU", true));
					ordenacion.addOrdenacion(new OrdenadorFecha("CAM_DEM_HIS_SAD_FEC_REG", true));
					ordenacion.addOrdenacion(new OrdenadorNumero("CAM_DEM_HIS_SAD_NUM_SEC_ANU", true));					
					Collections.sort(alHistLocalAnu, ordenacion);				
					
					ordenacion = new OrdenadorMultiple();
					ordenacion.addOrdenacion(new OrdenadorFecha("CAM_DEM_HIS_SAD_FEC_INI_ANU", true));
					ordenacion.addOrdenacion(new OrdenadorFecha("CAM_DEM_HIS_SAD_FEC_REG", true));
					ordenacion.addOrdenacion(new OrdenadorNumero("CAM_DEM_HIS_SAD_NUM_SEC_ANU", true));					
					Collections.sort(alHistRemotoAnu, ordenacion);
					
					// Both maps are cleared so that the check after equalization sees only errors
					// raised from here on.
					m_iip.getMapaMsgInformativos().clear();
					oInfoError.clear();
					// Records match when cause, new unit, start date, cause start date and cause
					// effective date all agree; the sequence and specific-date fields are not
					// compared, so they can differ between the two sides.
					List ident = new ArrayList();
					ident.add(new OrdenadorString("CAM_DEM_HIS_SAD_CAU_SIT_ANU", false));
					ident.add(new OrdenadorString("CAM_DEM_HIS_SAD_UAG_CAP_SIT_NUE", false));
					ident.add(new OrdenadorFecha("CAM_DEM_HIS_SAD_FEC_INI_ANU", false, false));		
					ident.add(new OrdenadorFecha("CAM_DEM_HIS_SAD_FEC_INI_CAU_ANU", false, false));
					ident.add(new OrdenadorFecha("CAM_DEM_HIS_SAD_FEC_REA_CAU_ANU", false, false));
				
					//Como identificatorio hemos cogido los que identifican la cabecera del registro
					alHistNuevoAnu = sonHistorialesIguales(alHistLocalAnu, alHistRemotoAnu,ident,"CAM_DEM_HIS_SAD_FEC_INI_ANU"); 
					
					// Lista vacía => los historiales no son iguales; si lo son, ya se han igualado las fechas y secuencias al comparar
					if (alHistNuevoAnu.isEmpty())
					{
						// An empty result also occurs when both histories are empty, because two
						// lists of size zero pass the size test and add nothing. That case takes
						// this branch too: the local annulled history is deleted and nothing is
						// inserted.
						if (myLog.isDebugEnabled()) myLog.debug("\n\n*****************************************************************");
						if (myLog.isDebugEnabled()) myLog.debug("tratamientoHistSituAdmiAnul:: Los historiales no son iguales");
						if (myLog.isDebugEnabled()) myLog.debug("*****************************************************************\n\n");
	
						// No son iguales, ASI QUE hay que coger el remoto (MANDA) e insertarlo en local
						alHistNuevoAnu = igualarHistorialesAnulados(oInfoPfs,oInfoDem, alHistLocalAnu,alHistRemotoAnu,oInfoError,ejbFachadaDem);
							
						// Insertion failures inside igualarHistorialesAnulados arrive as a
						// DatosException in the outer catch; this check only covers errors left in
						// oInfoError.
						if (oInfoError != null && !oInfoError.isEmpty())
						{
							throw new Exception("ERDEM0002");
						}
					}
					else
					{
						// ES IGUAL, SOLO ACTUALIZAMOS FECHA SPE Y SECUENCIA ESPECIFICA en local
						if (myLog.isDebugEnabled()) myLog.debug("\n\n*****************************************************************");
						if (myLog.isDebugEnabled()) myLog.debug("tratamientoHistSituAdmiAnul:: Los historiales son iguales");
						if (myLog.isDebugEnabled()) myLog.debug("*****************************************************************\n\n");
						
						// Ordenamos por fecha spe y sec
						ordenacion = new OrdenadorMultiple();						
						// The matched local rows now hold the remote specific date and sequence,
						// and they are updated in that ascending order.
						ordenacion.addOrdenacion(new OrdenadorFecha("CAM_DEM_HIS_SIT_FEC_REG_SPE", true));
						ordenacion.addOrdenacion(new OrdenadorNumero("CAM_DEM_HIS_SIT_NUM_SEC_SPE", true));					
						Collections.sort(alHistNuevoAnu, ordenacion);
						
						// Each update is sent to the facade with the person code from InfoPfs and
						// the row map as modified by sonHistorialesIguales.
						for (int i=0;i<alHistNuevoAnu.size();i++)
					    {
							// Se actualiza en local			
					    	ejbFachadaDem.modificarHistorialSituAdmiBajaAnul((String)oInfoPfs.get("CAM_PFS_COD"), (HashMap)alHistNuevoAnu.get(i), m_isu);
					    }						
					}
					// Reached only on the branch where the remote fetch reported no errors, so any
					// skipped or failed step leaves bRes false.
					bRes = true;
				}
			}
			
		}		
		catch (Exception e)
		{
			myLog.error("Exception:: tratamientoHistSituAdmiAnul:: " + e);
			bRes = false;
		}
		return bRes;
	}
		
	//Método usado por procesarConsultaHistorial
	private boolean prepararTransferenciaConsultaHistorial()
	{
		boolean lbreturn=true;
		if (myLog.isDebugEnabled()) myLog.debug("START boolean prepararTransferenciaConsultaHistorial()");
		HashMap hmDatos = (HashMap)m_iip.getDatos(0);
		try 
		{
			if(m_iip.getMapaMsgErrores().size()>0)
			{
				lbreturn=false;
			}
			if (lbreturn) {
				hmDatos.put("moduloDest","DEM");
				hmDatos.put("accionDest","demhist");						
			} 
			else 
			{
				hmDatos.put("moduloDest","DEM");
				hmDatos.put("accionDest","demhistiden");					
			}
					
					
		}
		catch (Exception e)
		{
			// On an exception the failure destination is written, so the user is always sent to
			// one of the two screens.
			myLog.error("prepararTransferenciaConsulta(). Excepción.\n hmDatos:"+hmDatos);
			hmDatos.put("moduloDest","DEM");
			hmDatos.put("accionDest","demhistiden");			
			lbreturn=false;
		}
		if (myLog.isDebugEnabled()) myLog.debug("END boolean prepararTransferenciaConsultaHistorial()");
		return lbreturn;
	}
	
	
	/**
	 * Returns the local list when every local record has a counterpart in the remote list, and an
	 * empty list otherwise, so an empty result cannot tell "different" apart from "both empty".
	 * Null inputs count as empty lists. Example: three local rows against two remote rows give an
	 * empty list, because the lengths differ.
	 */
	private ArrayList sonHistorialesIguales(List alLocal, List alRemoto, List ident,String campo)
	{
		if (myLog.isDebugEnabled())	myLog.debug("*****************************************************************");
		if (myLog.isDebugEnabled())	myLog.debug("sonHistorialesIguales(List alLocal, List alRemoto)");
		if (myLog.isDebugEnabled())	myLog.debug("*****************************************************************");

		boolean bRes = true;
		ArrayList alRetorno = new ArrayList();

		if (alLocal == null)
			alLocal = new ArrayList();
		if (alRemoto == null)
			alRemoto = new ArrayList();

		// Historiales con distinto tamaño => distintos
		if (alLocal.size() != alRemoto.size())
			bRes = false;
		else
			// Tamaño de historiales igual
			for (int i = 0; alLocal != null && (i<alLocal.size()); i++ )
			{	
				Map historial = (Map)alLocal.get(i);
				int encontrado = UtilesDem.buscarRegistro(alRemoto, historial, ident)	;
				// A local row with no match but a null value in the given field is tolerated. For
				// example, local [A, B] against remote [A', C], where B has no start date, still
				// counts as equal, and the result is [A, B].
				if (encontrado == -1 && historial.get(campo) != null)
					bRes = false; // No hemos encontrado un registro del local en el remoto => distintos
				else if (encontrado != -1)
				{
					// Matched local rows take the remote specific date and sequence in place. This
					// happens even if a later row breaks the match, so the caller's row maps are
					// changed whichever way the comparison ends.
					historial.put("CAM_DEM_HIS_SIT_FEC_REG_SPE", ((HashMap)alRemoto.get(encontrado)).get("CAM_DEM_HIS_SIT_FEC_REG_SPE"));
					historial.put("CAM_DEM_HIS_SIT_NUM_SEC_SPE", ((HashMap)alRemoto.get(encontrado)).get("CAM_DEM_HIS_SIT_NUM_SEC_SPE"));
				}
			}

		if (bRes)
			alRetorno.addAll(alLocal);

		if (myLog.isDebugEnabled())	myLog.debug("*****************************************************************");
		if (myLog.isDebugEnabled())	myLog.debug("sonHistorialesIguales:: Resultado " + alRetorno);
		if (myLog.isDebugEnabled())	myLog.debug("*****************************************************************");

		return alRetorno;
	}		
	
	
	/**
	 * Deletes the whole local situation history for the record, then inserts each remote row in
	 * ascending order of effective date, specific date and sequence, and finally inserts the
	 * current remote row. Every row gets today's date as its registration start. Nothing is rolled
	 * back here: any failure becomes a DatosException, and the rows already written are left for
	 * the transaction owner to undo.
	 */
	private ArrayList igualarHistoriales(InfoPfs pfs,InfoDem dema, ArrayList alHistRemoto,ArrayList alHistRemotoAnu, HashMap hsHistSitAdmAct,InfoError infoerror,EJBFachadaDemanda ejbFachadaDem) throws DatosException
	{	
		if (myLog.isDebugEnabled()) myLog.debug("START InterfaceInfoProceso igualarHistoriales(InfoPfs pfs,InfoDem dema, ArrayList alHistRemoto,ArrayList alHistRemotoAnu, HashMap hsHistSitAdmAct,InfoError infoerror)");
		
		ArrayList alHistLocalNuevo=new ArrayList();
		
		HashMap hsInsertado = new HashMap();
		
		try
		{		
			m_iip.getMapaMsgErrores().clear();

			//1 Borrado local
			ejbFachadaDem.borradoTotalHistSitAdm(dema,m_isu);	
			if (myLog.isDebugEnabled()) myLog.debug("\n\n************************************************** ");
			if (myLog.isDebugEnabled()) myLog.debug("igualarHistoriales:: Borrado local total realizado ");
			if (myLog.isDebugEnabled()) myLog.debug("************************************************** \n\n");
			
			
			//2 Inserto el historial remoto en local
			//Ordeno tambien el historial actual remoto
			OrdenadorMultiple ordenacion = new OrdenadorMultiple();
			ordenacion.addOrdenacion(new OrdenadorFecha("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", true));
			ordenacion.addOrdenacion(new OrdenadorFecha("CAM_DEM_HIS_SIT_FEC_REG_SPE", true));
			ordenacion.addOrdenacion(new OrdenadorNumero("CAM_DEM_HIS_SIT_NUM_SEC_SPE", true));
			Collections.sort(alHistRemoto, ordenacion); 			
			if (myLog.isDebugEnabled()) myLog.debug("\n\n*****************************************************************");							
			if (myLog.isDebugEnabled()) myLog.debug("igualarHistoriales:: El historial remoto ordenado "+alHistRemoto);
			if (myLog.isDebugEnabled()) myLog.debug("*****************************************************************\n\n");
			
			for (int i=0;i<alHistRemoto.size();i++)
			{					
					
					Map hsHistorial = new HashMap();
					// The remote maps themselves are stamped and added to the result, so the
					// caller's list elements are changed in place.
					hsHistorial = (HashMap)alHistRemoto.get(i);
					hsHistorial.put("CAM_DEM_HIS_SIT_ADM_FEC_INI_REG",new Fecha().fechaAString());
					alHistLocalNuevo.add(hsHistorial);						
					hsInsertado = ejbFachadaDem.insertarHistorialSituacionAdministrativa((String)dema.get("CAM_PFS_COD"),hsHistorial,m_isu);
					// A null or empty map from the facade counts as a failed insert and stops the
					// loop, leaving the earlier inserts in the open transaction.
					if (hsInsertado == null || hsInsertado.isEmpty())
					{
						myLog.error("Error al insertar el historial local "+hsHistorial);
						throw new DatosException("ERDEM0002");				
					}
			}
			if (myLog.isDebugEnabled()) myLog.debug("\n\n*****************************************************************");								
			if (myLog.isDebugEnabled()) myLog.debug("igualarHistoriales:: Historial remoto volcado en local::"+alHistLocalNuevo);
			if (myLog.isDebugEnabled()) myLog.debug("*****************************************************************\n\n");
			
			//2.1 Inserto Historial Actual Remoto en local
			hsInsertado = new HashMap();
			hsHistSitAdmAct.put("CAM_DEM_HIS_SIT_ADM_FEC_INI_REG",new Fecha().fechaAString());
			// The current row is inserted with its specific sequence cleared, unlike the
			// historical rows, which keep theirs.
			hsHistSitAdmAct.put("CAM_DEM_HIS_SIT_NUM_SEC_SPE",null);			
			hsInsertado = ejbFachadaDem.insertarHistorialSituacionAdministrativa((String)dema.get("CAM_PFS_COD"),hsHistSitAdmAct,m_isu);
			if (hsInsertado == null || hsInsertado.isEmpty())
			{
				myLog.error("Error al insertar el historial local "+hsHistSitAdmAct);
				throw new DatosException("ERDEM0002");				
			}
			
		}catch(DatosException de){
			myLog.error("igualacionHistoriales:: Se han producido Errores, hacemos rollback " + de);
			// A DatosException is rebuilt with its own message; any other exception is wrapped
			// with its message, so callers see a single exception type.
			throw new DatosException(de.getMensaje());
		}catch(Exception e){
			myLog.error("igualacionHistoriales:: Se han producido Errores, hacemos rollback " + e);
			throw new DatosException(e.getMessage());
		}
		return alHistLocalNuevo;		
	}
	
	/**
	 * Replaces the local annulled history with the remote one: a full delete, then one insert per
	 * remote row in ascending order of start date and the annulled specific date and sequence. The
	 * inserted maps are returned in that order, and any failure is thrown as a DatosException,
	 * leaving rollback to the transaction owner.
	 */
	private ArrayList igualarHistorialesAnulados(InfoPfs pfs,InfoDem dema, ArrayList alHistLocalAnu,ArrayList alHistRemotoAnu, InfoError infoerror,EJBFachadaDemanda ejbFachadaDem) throws DatosException
	{	
		if (myLog.isDebugEnabled()) myLog.debug("START InterfaceInfoProceso igualarHistorialesAnulados(InfoPfs pfs,InfoDem dema, ArrayList alHistRemoto,ArrayList alHistRemotoAnu, HashMap hsHistSitAdmAct,InfoError infoerror)");
		
		ArrayList alHistLocalNuevo=new ArrayList();
		
		try
		{		
			m_iip.getMapaMsgErrores().clear();

			//1 Borrado local
			ejbFachadaDem.borradoTotalHistSitAdmAnul(dema,m_isu);	
			if (myLog.isDebugEnabled()) myLog.debug("\n\n************************************************** ");
			if (myLog.isDebugEnabled()) myLog.debug("igualarHistorialesAnulados:: Borrado local total realizado ");
			if (myLog.isDebugEnabled()) myLog.debug("**************************************************\n\n");
			
			
			//2 Inserto el historial remoto Anulado en local
			//Ordeno tambien el historial actual Anulas remoto
			OrdenadorMultiple ordenacion = new OrdenadorMultiple();
			ordenacion.addOrdenacion(new OrdenadorFecha("CAM_DEM_HIS_SAD_FEC_INI_ANU", true));
			ordenacion.addOrdenacion(new OrdenadorFecha("CAM_DEM_HIS_SIT_FEC_REG_SPE_ANU", true));
			ordenacion.addOrdenacion(new OrdenadorNumero("CAM_DEM_HIS_SIT_NUM_SEC_SPE_ANU", true));					
			Collections.sort(alHistRemotoAnu, ordenacion);			
			if (myLog.isDebugEnabled()) myLog.debug("\n\n*****************************************************************");			
			if (myLog.isDebugEnabled()) myLog.debug("igualarHistorialesAnulados:: El historial remoto ordenado "+alHistRemotoAnu);
			if (myLog.isDebugEnabled()) myLog.debug("*****************************************************************\n\n");
			
			for (int i=0;i<alHistRemotoAnu.size();i++)
			{					
				Map hsHistorial = new HashMap();
				hsHistorial = (HashMap)alHistRemotoAnu.get(i);
				hsHistorial.put("CAM_DEM_HIS_SIT_ADM_FEC_INI_REG",new Fecha().fechaAString());
				alHistLocalNuevo.add(hsHistorial);					
				Map hsInsertado = ejbFachadaDem.insertarHistorialSituAdmiBajaAnul((String)dema.get("CAM_PFS_COD"),hsHistorial,m_isu);
				// Whatever the facade returns for an insert is merged into the row before the
				// failure check, so the returned list shows each row as the facade reported it.
				if (hsInsertado != null)
					hsHistorial.putAll(hsInsertado);
				if (hsInsertado == null || hsInsertado.isEmpty())
				{
					myLog.error("igualarHistorialesAnulados::Error al insertar el historial anuladas local "+hsHistorial);
					throw new DatosException("ERDEM0002");				
				}
			}
			if (myLog.isDebugEnabled()) myLog.debug("\n\n*****************************************************************");					
			if (myLog.isDebugEnabled()) myLog.debug("igualarHistoriales:: Historial remoto anuladas volcado en local::"+alHistLocalNuevo);
			if (myLog.isDebugEnabled()) myLog.debug("*****************************************************************\n\n");
			
				
		}catch(DatosException de){
			myLog.error("igualarHistorialesAnulados:: Se han producido Errores " + de);
			throw new DatosException(de.getMensaje());
		}catch(Exception e){
			myLog.error("igualarHistorialesAnulados:: Se han producido Errores " + e);
			throw new DatosException(e.getMessage());
		}
		return alHistLocalNuevo;		
	}
	
	
	/**
	 * Reads the active situation history from the fixed start date to today and enriches each row
	 * for display. The entity id is resolved to its description through the session lookup, and
	 * short-format copies of the five dates are added under AUX_ keys. A null result from the
	 * facade is returned as null.
	 */
	private ArrayList consultaHistorialLocal(EJBFachadaDemanda ejbFachadaDem,InfoPfs infoPfs)throws DatosException
	{
		ArrayList alHistLocalNuevo=new ArrayList();
		try{
			String lstipDoc = (String)infoPfs.get("CAM_PFS_TIP_DOC");
			String lsletDoc = (String)infoPfs.get("CAM_PFS_LET_DOC");
			String lsnumDoc = (String)infoPfs.get("CAM_PFS_NUM_DOC");
					 
			alHistLocalNuevo = (ArrayList)ejbFachadaDem.consultarHistorialSitAdministrativa(lstipDoc,lsnumDoc, lsletDoc, new Fecha("01-01-1901").fechaAString(),new Fecha().fechaAString(),m_isu,m_iip.getModulo(),m_iip.getProceso());		
		
			
			if (alHistLocalNuevo != null)
			{
				for(int i=0;i<alHistLocalNuevo.size();i++){
					HashMap hm = (HashMap)alHistLocalNuevo.get(i);
					
					String lsEntGest=null;
						
					if (hm.get("CAM_DEM_HIS_SIT_ADM_ID_ENT_GES_CAP_SIT")!=null)
					{
						lsEntGest = m_isu.getValorElemento("ENTIGESTIN",(String)hm.get("CAM_DEM_HIS_SIT_ADM_ID_ENT_GES_CAP_SIT"),"CAM_DEM_ENT_GES_IA");	
					}
												
					// The description key is written even when there is no entity id, so every row
					// has it, possibly as null.
					hm.put("CAM_DEM_HIS_SIT_ADM_ENT_GES_CAP_SIT",lsEntGest );	

					hm.put("AUX_CAM_DEM_HIS_SIT_ADM_FEC_INI",new Fecha((String)hm.get("CAM_DEM_HIS_SIT_ADM_FEC_INI")).getFechaCorta());
					hm.put("AUX_CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU",new Fecha((String)hm.get("CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU")).getFechaCorta());
					hm.put("AUX_CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU",new Fecha((String)hm.get("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU")).getFechaCorta());
					hm.put("AUX_CAM_DEM_HIS_SIT_ADM_FEC_FIN_SUS",new Fecha((String)hm.get("CAM_DEM_HIS_SIT_ADM_FEC_FIN_SUS")).getFechaCorta());
					
					hm.put("AUX_CAM_DEM_HIS_SIT_FEC_REG_SPE",new Fecha((String)hm.get("CAM_DEM_HIS_SIT_FEC_REG_SPE")).getFechaCorta());														
				}
			}

			
		}catch(Exception e){
			myLog.error("consultaHistorialLocal::  "+ e);
			throw new DatosException(e.getMessage());
		}
		return alHistLocalNuevo;
	}
	
	
	/**
	 * Enriches the annulled history the same way as consultaHistorialLocal, and also resolves the
	 * new entity id. The annulled date fields are written to the same AUX_ key names as the active
	 * rows, so both kinds of row can be shown with the same field names. A null result is replaced
	 * by an empty list, so callers can sort and size it safely.
	 */
	private ArrayList consultaHistorialAnuladasLocal(EJBFachadaDemanda ejbFachadaDem,InfoPfs infoPfs)throws DatosException
	{		
		ArrayList alHistLocalNuevo=new ArrayList();
		try{
			
			String lstipDoc = (String)infoPfs.get("CAM_PFS_TIP_DOC");
			String lsletDoc = (String)infoPfs.get("CAM_PFS_LET_DOC");
			String lsnumDoc = (String)infoPfs.get("CAM_PFS_NUM_DOC");
					 
			alHistLocalNuevo = (ArrayList)ejbFachadaDem.consultarHistorialSitAdministrativaAnulada(lstipDoc,lsnumDoc, lsletDoc, new Fecha("01-01-1901").fechaAString(),new Fecha().fechaAString(),m_isu,m_iip.getModulo(),m_iip.getProceso());
			
					
						
			if (alHistLocalNuevo != null)
			{
				for(int i=0;i<alHistLocalNuevo.size();i++){
					HashMap hm = (HashMap)alHistLocalNuevo.get(i);
					
					String lsEntGest=null;
					String lsEntGestNue=null;
							
					if (hm.get("CAM_DEM_HIS_SIT_ADM_ID_ENT_GES_CAP_SIT")!=null)
					{
						lsEntGest = m_isu.getValorElemento("ENTIGESTIN",(String)hm.get("CAM_DEM_HIS_SIT_ADM_ID_ENT_GES_CAP_SIT"),"CAM_DEM_ENT_GES_IA");	
					}
					if (hm.get("CAM_DEM_HIS_SAD_ID_ENT_GES_CAP_SIT_NUE")!=null)
					{
						lsEntGestNue = m_isu.getValorElemento("ENTIGESTIN",(String)hm.get("CAM_DEM_HIS_SAD_ID_ENT_GES_CAP_SIT_NUE"),"CAM_DEM_ENT_GES_IA");	
					}					
									
					hm.put("CAM_DEM_HIS_SIT_ADM_ENT_GES_CAP_SIT",lsEntGest );
					hm.put("CAM_DEM_HIS_SAD_ENT_GES_CAP_SIT_NUE",lsEntGestNue );

					// The AUX_ names follow the active-history naming, but their values come from
					// the annulled _ANU and SAD fields.
					hm.put("AUX_CAM_DEM_HIS_SIT_ADM_FEC_INI",new Fecha((String)hm.get("CAM_DEM_HIS_SAD_FEC_INI_ANU")).getFechaCorta());
					hm.put("AUX_CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU",new Fecha((String)hm.get("CAM_DEM_HIS_SAD_FEC_INI_CAU_ANU")).getFechaCorta());
					hm.put("AUX_CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU",new Fecha((String)hm.get("CAM_DEM_HIS_SAD_FEC_REA_CAU_ANU")).getFechaCorta());
					hm.put("AUX_CAM_DEM_HIS_SIT_ADM_FEC_FIN_SUS",new Fecha((String)hm.get("CAM_DEM_HIS_SAD_FEC_FIN_SIT_SUS")).getFechaCorta());
					
					hm.put("AUX_CAM_DEM_HIS_SIT_FEC_REG_SPE",new Fecha((String)hm.get("CAM_DEM_HIS_SIT_FEC_REG_SPE_ANU")).getFechaCorta());							 
				}
			}else{
				alHistLocalNuevo=new ArrayList();
			}
			
			
		}catch(Exception e){
			// Failures are wrapped in a DatosException carrying only the message; the log text
			// uses the name of the active-history method.
			myLog.error("consultaHistorialLocal::  "+ e);
			throw new DatosException(e.getMessage());
		}
		return alHistLocalNuevo;
	}
	
	/**
	 * Copies the annulled fields of a row onto the active-history keys in place, sets the
	 * situation code to "B" and sets the specific registration date to today. The original
	 * annulled keys are left in the map.
	 */
	private void mapearHistBajasAnuladas(HashMap hsHistorial) throws FechaException
	{
		hsHistorial.put("CAM_DEM_HIS_SIT_ADM_COD_SIT", "B");
		hsHistorial.put("CAM_DEM_HIS_SIT_ADM_CAU_SIT", (String)hsHistorial.get("CAM_DEM_HIS_SAD_CAU_SIT_ANU"));
		hsHistorial.put("CAM_DEM_HIS_SIT_ADM_FEC_INI", (String)hsHistorial.get("CAM_DEM_HIS_SAD_FEC_INI_ANU"));
		hsHistorial.put("CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU", (String)hsHistorial.get("CAM_DEM_HIS_SAD_FEC_INI_CAU_ANU"));
		hsHistorial.put("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", (String)hsHistorial.get("CAM_DEM_HIS_SAD_FEC_REA_CAU_ANU"));
		hsHistorial.put("CAM_DEM_HIS_SIT_ADM_UAG_CAP_SIT", (String)hsHistorial.get("CAM_DEM_HIS_SAD_UAG_CAP_SIT_NUE"));
		hsHistorial.put("CAM_DEM_HIS_SIT_ADM_FEC_FIN_SUS", (String)hsHistorial.get("CAM_DEM_HIS_SAD_FEC_FIN_SIT_SUS"));
		hsHistorial.put("CAM_DEM_HIS_SIT_FEC_REG_SPE", new Fecha().fechaAString());		
	}
}

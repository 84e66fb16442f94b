/*
 * Serves the consult and modify actions for a person's demand record, chosen by the request key
 * held in the process object. A consult finds the person, then the demand, first locally and then
 * remotely. It checks the demand's state and the managing entity's rights, and picks a destination
 * screen. A modify first normalises the screen data (states, dates, paired collectives, renewal
 * rows, inscription entity). It then saves in up to three separate user transactions (situation
 * recovery, person, demand with its side effects) and builds a change map for the result. Steps
 * pass data to each other only through map slot 0 of the process object, which each step clears
 * and rewrites, and through three instance flags that the modify steps set and the transfer steps
 * read.
 */
package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.datos.Usuarios;
import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.contrato.EJBFachadaContrato;
import net.intermediacion.contrato.FactoriaContrato;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoContrato;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoForOcu;
import net.obj.InfoMantRegFact;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.obj.InfoUsuario;
import net.obj.UtilesInfo;
import net.servicios.pub.servidor.SrvServiciosDem;
import net.zalritra.adm.accesoDatos.mantRegFact.SiRegFact;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.reglas.dem.UtilesServidorDemServ;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.DeepClone;
import net.util.StringUtils;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Action handler built per process object and session. All outcomes travel back through the error,
 * warning and informational maps of the process object and through the "moduloDest"/"accionDest"
 * keys of the data map in slot 0.
 */
public class SrvModificar implements InterfaceAcciones
{
	Logger myLog = Logger.getLogger(this.getClass());
	/**
	 * Process object shared by every step: it supplies the request key, module and process names,
	 * the data list whose slot 0 holds the working map, and the three message maps that decide
	 * routing.
	 */
	InterfaceInfoProceso m_iip;
	/**
	 * Session of the current user, used for the managing entity id and code, the user id and
	 * login, and for table lookups through getValor and getElemento.
	 */
	InterfaceSesionUsuario m_isu;
	
	/**
	 * Set by confirmacion when the scope check asks for confirmation, and never cleared here.
	 * prepararTransferenciaModificacionConf reads it to route a successful confirmation to
	 * "demconfval" instead of "demconsdema".
	 */
	boolean m_bAmbitoExcluyeCA = false;
	
	/**
	 * Raised by completarModificacion when the inscription entity changes, and by modificar on
	 * renewal recalculation, automatic renewal, name or person changes, some collective changes
	 * and scope changes. Both modification transfer steps publish it as "emitirDarde".
	 */
	boolean m_emitirDarde = false;
	/**
	 * Raised together with m_emitirDarde in most of modificar's branches; the cambiosPfs branch
	 * raises only m_emitirDarde.
	 */
	boolean m_emitirCV	  = false;
	
	/**
	 * Only stores the two collaborators; no lookup or validation happens until realizaAccion is
	 * called.
	 */
	public SrvModificar(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu)
	{
		m_iip = _iip;
		m_isu = _isu;
	}
	
	/**
	 * Dispatches on the request key. "CONSULTA" and "CONSULTA_ALUMNO" share the consult path, and
	 * "MODIFICACION_ORACLE" and "MODI_DEP_ECON" share the external-service path. An unrecognised
	 * key returns the process object untouched. A null key makes the first equals call throw, and
	 * the catch turns that into ERDEM0002.
	 */
	public InterfaceInfoProceso realizaAccion()
	{
		String accion;
		
		try{
			if (myLog.isDebugEnabled()) myLog.debug(FactoriaConexiones.getTransactionStatusString());
			
			accion = m_iip.getClave();
			
			if ( ( accion.equals( "CONSULTA" ) ) || ( accion.equals( "CONSULTA_ALUMNO" ) ) )
			{
				return procesarConsulta();
			}
			else if(accion.equals("MODIFICACION_Y_CONFIRMACION"))
			{
				return procesarModificarYConfirmar();
			}
			else if(accion.equals("MODIFICACION"))
			{
				return procesarModificar();
			}
			else if ( accion.equals( "MODIFICACION_ORACLE" ) || accion.equals( "MODI_DEP_ECON" ) )
			{
				return procesarModificacionOracle();
			}
		}
		catch (Exception e)
		{
			myLog.error(e+"realizaAccion(). Excepción."+
					"\n m_iip.getClave():"
					+m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}	
	
	/**
	 * Runs the lookup and then the routing check, in that order. consultaModificar leaves a fresh
	 * map in slot 0 with infoPfs, infoDem, infoError and sPregFacturable, and
	 * prepararTransferenciaConsulta reads exactly those keys. Both boolean results are ignored, so
	 * the outcome is carried only by the message maps and destination keys.
	 */
	private InterfaceInfoProceso procesarConsulta()
	{
	
		try
		{
			if (myLog.isDebugEnabled())myLog.debug("Entrada en procesarConsulta");
						
			consultaModificar();
			prepararTransferenciaConsulta();
			
			
			if (myLog.isDebugEnabled())myLog.debug( "Salida de procesarConsulta"+m_iip.getDatos() );
		}
		catch(Exception e)
		{
			if (myLog.isDebugEnabled())myLog.debug( e+"procesarConsulta(). Excepción."+
					"\n m_iip.getDatos():"+
					m_iip.getDatos());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}
	
	
	/**
	 * Resolves the person from the screen person map, then the demand by document type, number and
	 * letter. The local store is tried first; the remote store is tried when no usable local
	 * record exists. comprobacionesErrores decides the return value, and the finally block always
	 * republishes the results.
	 */
	private boolean consultaModificar() throws Exception
	{
		HashMap hDatosPantalla;
		InfoDem oInfoDemDatos;
		InfoPfs oInfoPfsDatos;
		UtilesServidorDem utilServDem;
		EJBFachadaDemanda ejbFachadaDem = null;
		InfoPfs oInfoPfsPantalla;
		InfoError oInfoError;
		boolean bRetorno;
		String sPregFacturable;
		String indBloAgr;
		
		bRetorno = true;
		utilServDem = new UtilesServidorDem();
		oInfoDemDatos = new InfoDem();
		oInfoPfsDatos = new InfoPfs();
		oInfoError = m_iip.getMapaMsgErrores();
		// Invoicing question flag sent to the screen. It stays "N" unless both table switches and
		// the entity's invoicing setup agree, as computed near the end of the method.
		sPregFacturable = new String("N");
		indBloAgr = null;
		
		try
		{
			// A failure here adds ERDEM0002 to the shared error map, and that makes the isEmpty
			// guard below skip every demand lookup.
			hDatosPantalla = (HashMap)m_iip.getDatos(0);
			
			oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);
			String proceso = m_iip.getProceso();
			if (Debug.isMensajeEnabled())Debug.mensaje("Proces en modificar demanda o modifciar demanda alumne: " + proceso);
			if (myLog.isDebugEnabled())myLog.debug("InfoERROR"+oInfoError);
			
		}
		catch(Exception e)
		{
			myLog.error(e+"consultaModificar(). Excepción(1)."+
					"\n m_iip.getDatos(0):"+
					m_iip.getDatos(0));
			oInfoError.addError("CAM_ERR", "ERDEM0002");
			bRetorno = false;
		}
		
		try
		{
			// oInfoError is the process object's own error map, so errors left there by earlier
			// processing also skip the lookup.
			if(oInfoError.isEmpty())
			{
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
				
				String tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
				String numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
				String letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
				
				boolean lbExisteLocal = false;
				
				try
				{
					
					if (myLog.isDebugEnabled())myLog.debug("Consulta en Local");
					
					// Local lookup. A local record whose state is "O" is treated as not found, so
					// that case also goes on to the remote lookup.
					oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento, letraDocumento, m_isu,
							m_iip.getModulo(), m_iip.getProceso());
					
					lbExisteLocal=oInfoDemDatos.getExiste();
					String estado = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
					if ( lbExisteLocal && estado!=null && estado.equalsIgnoreCase("O"))
					{
						lbExisteLocal = false;
					}
					if (lbExisteLocal)
					{
						
						// Each bolsa-centro row gets a CAM_DEM_GES_EBC value, found by looking up
						// its CAM_DEM_COD_EBC id in the BOCEIDEN table. The rows are updated in
						// place inside the demand object.
						List lBolsaCentro = oInfoDemDatos.getEntidadBolsaCentro();
	
						if ( lBolsaCentro != null )
						{
							for ( int i = 0; i < lBolsaCentro.size(); i++ )
							{
								Map mBolsaCentro = (Map)lBolsaCentro.get( i );
								String idBolsaCentro = (String)mBolsaCentro.get( "CAM_DEM_COD_EBC" );
								String codBolsaCentro = m_iip.getInterfaceTV().getValorElemento( "BOCEIDEN", idBolsaCentro, "CAM_DEM_COD_EBC" );
								mBolsaCentro.put( "CAM_DEM_GES_EBC", codBolsaCentro );
							}
						}
			
						// Attaches the person's most recent contract, found by the person code
						// CAM_PFS_COD, so the screen can show it with the local record.
						InfoContrato contrato = new InfoContrato();
						EJBFachadaContrato ejb = FactoriaContrato.getFachadaContrato();
						contrato = ejb.consultaUltimoContratoDemanda( m_isu, (String)oInfoDemDatos.get( "CAM_PFS_COD" ) );
						oInfoDemDatos.setUltimoContrato( contrato );
						
						
					}
				}
				catch(Exception e)
				{
					myLog.error(e+"consultaModificar(). Excepción(2)."+
							"\n m_iip.getDatos(0):"+
							m_iip.getDatos(0)+
							"\n oInfoPfsDatos:"+
							oInfoPfsDatos);
					// On a local failure, lbExisteLocal is forced to true so the remote lookup is
					// skipped. The error stays on the demand object, where comprobacionesErrores
					// reports it.
					lbExisteLocal = true;
					oInfoDemDatos.addError("ERROR GENERAL DATOS");
				}
				
				if(!lbExisteLocal)
				{
					try
					{
						if (myLog.isDebugEnabled())myLog.debug("Consulta Remota");
	
						// Remote lookup under the fixed module "DEM" and process "MODIFICAR".
						// completarDatosRemoto fills in the result before it is checked.
						oInfoDemDatos = ejbFachadaDem.consultarDemandaCompletaRemoto(tipoDocumento, numeroDocumento, letraDocumento, m_isu,"DEM",
								"MODIFICAR"); 
						UtilesDem.completarDatosRemoto(oInfoDemDatos);
						// A remote record that exists and carries no errors still adds ERDEM0077,
						// so the local store remains the only source that lets the modification go
						// ahead.
						if ( oInfoDemDatos.getExiste() && oInfoDemDatos.getErrores().isEmpty())
						{
							oInfoError.addError( "CAM_ERR", "ERDEM0077" );
						}
					}
					catch(Exception e)
					{
						myLog.error(e+"consultaModificar(). Excepción(3)."+
								"\n m_iip.getDatos(0):"+
								m_iip.getDatos(0)+
								"\n oInfoPfsDatos:"+
								oInfoPfsDatos+
								"\n oInfoDemDatos:"+
								oInfoDemDatos);
					
						
						oInfoDemDatos.addError("ERROR GENERAL REMOTO");
					}
				}
				
				InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
				InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
				// Moves errors, warnings and informational messages from the demand object into
				// the process maps. Its result becomes this method's return value.
				bRetorno = utilServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice,
						oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
				
				InfoMantRegFact oInfoMantRegFact = new InfoMantRegFact();
				SiRegFact siRegFact = new SiRegFact();
				InterfaceTV oIntTV = m_iip.getInterfaceTV();
				// The flag becomes "S" only when DMD_FAC_PAN_MOD and FAC_DEM are both "S"
				// (case-insensitive) and accHabModCV returns a record for the session's entity.
				// For example, "S", "s" and a returned record give "S"; a null record keeps "N". A
				// null table value throws, and the outer catch reports that as ERDEM0002.
				String sParFact = oIntTV.getValor("DMD_FAC_PAN_MOD");
				String sFacDem = oIntTV.getValor("FAC_DEM");
				oInfoMantRegFact.put("ADM_AF_COD_ETG", m_isu.getIdEntidadGestora());
				oInfoMantRegFact = siRegFact.accHabModCV(oInfoMantRegFact);
				
				if (sParFact.equalsIgnoreCase("S") && sFacDem.equalsIgnoreCase("S") && oInfoMantRegFact != null)
					sPregFacturable = "S";

			}
		}
		catch(Exception e)
		{
			myLog.error(e+"consultaModificar(). Excepción(4)."+
					"\n m_iip.getDatos(0):"+
					m_iip.getDatos(0));
			bRetorno = false;
			oInfoError.addError("CAM_ERR", "ERDEM0002");
		}
		finally
		{
			// Always rebuilds slot 0 as a single map, even after a failure. oInfoPfsDatos may
			// still be the empty object created at the start, and the facade is removed only if it
			// was obtained.
			m_iip.getDatos().clear();
			HashMap hDatos = new HashMap();
			
			hDatos.put("infoPfs", oInfoPfsDatos);
			hDatos.put("infoDem", oInfoDemDatos);
			hDatos.put("infoError", oInfoError);
			hDatos.put("sPregFacturable", sPregFacturable);
			m_iip.addDatos(hDatos);
			if (ejbFachadaDem != null) ejbFachadaDem.remove();			
		}
		
		return bRetorno;
	}
	
	
	/**
	 * Decides where the consult goes next. Errors already present stop it at once. Otherwise the
	 * default target is the modification screen "demmodi". A demand in situation "B" goes to
	 * "demconsdema", and any failed check clears the action to "".
	 */
	private boolean prepararTransferenciaConsulta()
	{
		boolean bRetorno;
		
		HashMap hDatos;
		InfoPfs oInfoPfs;
		InfoDem oInfoDem;
		InfoError oInfoError;
		
		UtilesServidorDem utilServDem;
		
		bRetorno = true;
		
		utilServDem = new UtilesServidorDem();
		
		hDatos = (HashMap)m_iip.getDatos(0);
		
		try
		{
			oInfoPfs = (InfoPfs)hDatos.get("infoPfs");
			oInfoDem = (InfoDem)hDatos.get("infoDem");
			oInfoError = (InfoError)hDatos.get("infoError");
			
			// Errors recorded by consultaModificar end routing here, with an empty action and no
			// further checks.
			if(!oInfoError.isEmpty())
			{
				myLog.warn("Errores ya introducidos"+oInfoError);
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");
				return false;
			}
			
			// For requested-shift codes "0", "1" and "5", any part-time period or part-time hours
			// value is cleared to null before the screen gets the demand. A null shift code
			// throws, and the catch reports it.
			if ( ((String)oInfoDem.get("CAM_DEM_JOR_SOL")).equalsIgnoreCase("0") || 
					((String)oInfoDem.get("CAM_DEM_JOR_SOL")).equalsIgnoreCase("1") || 
					((String)oInfoDem.get("CAM_DEM_JOR_SOL")).equalsIgnoreCase("5") ) 
			{
				if (oInfoDem.get("CAM_DEM_PER_TIE_TP") != null || oInfoDem.get("CAM_DEM_NUM_HOR_TP") != null)
				{
					if (myLog.isDebugEnabled())myLog.debug("Situacion jornada laboral corregida,valores incongruentes en BD: " +
							"Incidencia 12225");
					if (myLog.isDebugEnabled())myLog.debug("Jornada trabajo solicitada: " +
							oInfoDem.get("CAM_DEM_JOR_SOL") );
					if (myLog.isDebugEnabled())myLog.debug("Periodo tiempo si TP: " +
							oInfoDem.get("CAM_DEM_PER_TIE_TP") );
					if (myLog.isDebugEnabled())myLog.debug("Numero horas si TP: " +
							oInfoDem.get("CAM_DEM_NUM_HOR_TP") );
					if (myLog.isDebugEnabled())myLog.debug("Valores de periodo_tiempo_si_tp y numero_de_horas_si_TP puestos a null");
					oInfoDem.put("CAM_DEM_PER_TIE_TP",null);
					oInfoDem.put("CAM_DEM_NUM_HOR_TP",null);
				}
				
			}
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demmodi");
			
			
	
			// The state checks are chained through bRetorno, so only the first failing one adds
			// its code: not inscribed in the region gives ERDEM0077, state "N" gives ERDEM0078,
			// "H" gives ERDEM0275 and "T" gives ERDEM0316.
			if(!UtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu))
			{
				myLog.warn("Demanda inscrita en otra CA");
				oInfoError.addError("ERDEM0077");
				
				bRetorno = false;
			}
			if(bRetorno && ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("N"))
			{
				myLog.warn("Demanda cancelada");
				oInfoError.addError("ERDEM0078");
				
				bRetorno = false;
			}
			if(bRetorno && ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("H"))
			{
				myLog.warn("Demanda historizada");
				oInfoError.addError("ERDEM0275");
				
				bRetorno = false;
			}
			if(bRetorno && ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("T"))
			{
				myLog.warn("Demanda trasladada");
				oInfoError.addError("ERDEM0316");				
				bRetorno = false;
			}
			String sOrigen = m_iip.getProceso();
			if ( myLog.isDebugEnabled() ) myLog.debug("Origen del proceso : " + sOrigen);
			// The directing check is skipped for the MODIFICAR_ALUMNO process. It uses the session
			// value DMD_DIR_PRE_MOD_DMD and reports ERDEM0083.
			if(bRetorno && !sOrigen.equals("MODIFICAR_ALUMNO"))
			{    
				if(!utilServDem.comprobarSiEGModifica(m_isu, oInfoPfs, m_isu.getValor("DMD_DIR_PRE_MOD_DMD")))
				{
					myLog.warn("El demandante debe ser direccionado antes de proceder a la actualización de su demanda");
					m_iip.getMapaMsgErrores().addError("ERDEM0083");
					
					bRetorno = false;
				}
			}
			// This check does not depend on bRetorno, so ERDEM0082 can be added alongside an
			// earlier state error.
			if(!utilServDem.comprobarSiEGModificaPerceptor(m_isu, oInfoDem))
			{
				myLog.warn("Sólo puede completar si es su EG de insc./adsc. y no lo es");
				oInfoError.addError("ERDEM0082");				
				bRetorno = false;
			}
			
			// A demand in situation "B" that passed every check gets informational IRDEM0004. Its
			// parameters, in order, are the cause text from table CAUSITDE, the situation start
			// date and the inscription entity. The destination then becomes the consult screen.
			if(bRetorno && ((String)oInfoDem.get("CAM_DEM_COD_SIT_ACT")).equalsIgnoreCase("B"))
			{
				ArrayList aCamposError = new ArrayList();
				String sCausa = (String)m_isu.getElemento("CAUSITDE", (String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT"), "");
				
				aCamposError.add(0, sCausa);
				aCamposError.add(1, oInfoDem.get("CAM_DEM_FEC_INI_SAD"));
				aCamposError.add(2, oInfoDem.get("CAM_DEM_ENT_GES_IA"));
				
				m_iip.getMapaMsgInformativos().addError("IRDEM0004", aCamposError);
				
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demconsdema");
			}

			String accion = m_iip.getClave();
			// For a student consult, the person must be a student of the session's entity on
			// today's date; otherwise ERDEM0172 is added.
			if ( accion.equals( "CONSULTA_ALUMNO" ) )
			{
				Fecha lHoy = new Fecha();
				String oFechaActualS = lHoy.fechaAString();
				
				String tipDoc	= (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
				String numDoc	= (String)oInfoPfs.get("CAM_PFS_NUM_DOC");		
				String letDoc	= (String)oInfoPfs.get("CAM_PFS_LET_DOC");
				String idEGFormacion = m_isu.getIdEntidadGestora();
				String fecAccion = new String(oFechaActualS);
				
				boolean esAlumnoDemanda = utilServDem.esAlumnoDem(tipDoc, numDoc, letDoc, idEGFormacion, fecAccion,
						m_isu, m_iip.getModulo(), m_iip.getProceso());	
				
				if ( ! esAlumnoDemanda )
				{
					myLog.warn("El demandante no es alumno de la entidad");
					oInfoError.addError("ERDEM0172");
					bRetorno = false;
				}
			}
			
			// Any failed check overrides every earlier destination with an empty action, including
			// the "demconsdema" set for situation "B".
			if (!bRetorno)
			{
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");
			}
			if (myLog.isDebugEnabled())myLog.debug("moduloDest" +
					hDatos.get("moduloDest"));
			
			if (myLog.isDebugEnabled())myLog.debug("accionDest" +
					hDatos.get("accionDest"));
			}
		catch(Exception e)
		{
			myLog.error(e+"prepararTransferenciaConsulta(). Excepción."+
					"\n hDatos:"+
					hDatos
					,
					e);
			// An unexpected exception clears every error gathered so far and leaves only ERDEM0002
			// under CAM_ERR.
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			
			m_iip.getMapaMsgErrores().clear();
			m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
			bRetorno = false;
		}
		return bRetorno;
		
	}
	
	/**
	 * The && short-circuits: completarModificacion runs only when confirmacion passes, and
	 * modificar only when both pass. The transfer step always runs. When confirmacion fails, slot
	 * 0 is still the map the screen sent, and that is what the transfer step reads.
	 */
	private InterfaceInfoProceso procesarModificarYConfirmar()
	{
		try
		{
			if (myLog.isDebugEnabled()) myLog.debug("Entrada en Procesar Modificar Y Confirmar");
			
			if (confirmacion() && completarModificacion())
			{
				modificar();
			}
			prepararTransferenciaModificacionConf();
			if (myLog.isDebugEnabled())myLog.debug("Datos del Proceso"+m_iip.getDatos());
		}
		catch(Exception e)
		{
			if (myLog.isDebugEnabled())myLog.debug(e+"procesarModificarYConfirmar(). Excepción."+
					"\n m_iip.getDatos():"+
					m_iip.getDatos());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
		
		
	}
	
	/**
	 * Runs two scope checks on the screen demand, and both always run. The first adds error
	 * ERDEM0024. The second adds warning ARDEM0000 and raises m_bAmbitoExcluyeCA. Either one makes
	 * the method return false.
	 */
	private boolean confirmacion()
	{
	if (myLog.isDebugEnabled())myLog.debug("Inicio: confirmacion");
		
		boolean bRetorno;
		HashMap hDatosPantalla;
		
		InfoDem oInfoDemPantalla;
		UtilesServidorDem utilServDem;
		
		bRetorno = true;
		utilServDem = new UtilesServidorDem();
		
		try
		{
			hDatosPantalla = (HashMap)m_iip.getDatos(0);
			oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
			
			if(utilServDem.avisarAmbitoExcluyeCA(m_isu, oInfoDemPantalla, false))
			{
				myLog.warn("El ámbito excluye la CA");
				m_iip.getMapaMsgErrores().addError("ERDEM0024");
				
				bRetorno = false;
			}
			if(utilServDem.confirmarAmbitoExcluyeCA(m_isu, oInfoDemPantalla, false))
			{
			myLog.warn("Se ha de pedir confirmación de los valores introducidos");
				m_iip.getMapaMsgAdvertencias().addError("ARDEM0000");
				
				bRetorno = false;
				m_bAmbitoExcluyeCA = true;
			}
			
			
		}
		catch(Exception e)
		{
			if (myLog.isDebugEnabled())myLog.debug(e+"confirmacion(). Excepción."+
					"\n m_iip.getDatos(0):"+
					m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		}
		
		return bRetorno;
	}
	
	/**
	 * Routes after a modify-and-confirm. Any error set other than exactly {ERDEM0193} stays on the
	 * same screen, and so do warnings unless contemplarAdv is "N". For example, errors {ERDEM0193}
	 * with no warnings continue, while {ERDEM0193, ERDEM0002} stay. On success emitirCV is
	 * published as true, and the target is "demconfval" when confirmation was requested or
	 * "demconsdema" otherwise.
	 */
	private boolean prepararTransferenciaModificacionConf()
	{
		boolean bRetorno;
		
		HashMap hDatos;
		String contemplarAdv;
		
		bRetorno = true;
		
		hDatos = (HashMap)m_iip.getDatos(0);
		// Read from whatever map the last step left in slot 0; a missing value counts as "N".
		contemplarAdv = (String)hDatos.get("contemplarAdv");
		contemplarAdv = contemplarAdv != null ? contemplarAdv : "N";
		try
		{
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			InfoError oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();  
			
			if( ( !oInfoError.isEmpty() && ( !oInfoError.contieneError("ERDEM0193") || oInfoError.size() != 1) ) 
					|| !oInfoErrorAdv.isEmpty() && ( oInfoErrorAdv.isEmpty() || !contemplarAdv.equalsIgnoreCase("N") ) )
			{
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");
			}
			else
			{
				hDatos.put("emitirDarde", new Boolean( m_emitirDarde ) );
				hDatos.put("emitirCV", new Boolean( true ) );
				
				if (m_bAmbitoExcluyeCA)
				{
					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", "demconfval");
				}
				else
				{
					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", "demconsdema");
				}
			}
			if (myLog.isDebugEnabled())myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if (myLog.isDebugEnabled())myLog.debug("accionDest" + hDatos.get("accionDest"));
		}
		catch(Exception e)
		{
			myLog.error(e+"prepararTransferenciaModificacionConf(). Excepción."+
					"\n hDatos:"+
					hDatos);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		}
		return bRetorno;
	}
	
	/**
	 * Writes an invoicing record for the modification and returns it, or returns null when FAC_DEM
	 * is not "S". The action code depends on the origin: CAMBIO_SITUACION gives "103",
	 * MODIFICAR_ALUMNO gives "203", and any other origin gives "101" or "200". A failed insert or
	 * any exception adds IRDEM0050 and sends an agenda message instead of failing the
	 * modification.
	 */
	private InfoMantRegFact registrarFacturacion(InfoDem oInfoDem, InfoDem oInfoDemAnt, InfoPfs oInfoPfs,
			String sOrigenProceso, String sFacturable, HashMap hmInfoDirecc) throws Exception
	{
		UtilesServidorDem utilServDem = new UtilesServidorDem();
		try
		{
			Fecha lHoy = new Fecha();
			if (sFacturable == null)
				sFacturable = "";
			
			if (myLog.isDebugEnabled())myLog.debug("Informacion antigua demanda" + oInfoDemAnt);
			if (myLog.isDebugEnabled())myLog.debug("Informacion nueva demanda" + oInfoDem);
			if (myLog.isDebugEnabled())myLog.debug("Informacion persona fisica" + oInfoPfs);
			if (myLog.isDebugEnabled())myLog.debug("Origen Proceso: " + sOrigenProceso);
			if (myLog.isDebugEnabled())myLog.debug("Facturable: " + sFacturable);
			
			String sFacDem = m_isu.getValor("FAC_DEM");
			if (sFacDem == null || !sFacDem.equalsIgnoreCase("S"))
				return null;
			
			InfoMantRegFact oInfoMantRegFact = new InfoMantRegFact();
			SiRegFact siRegFact = new SiRegFact();
			
			if (sOrigenProceso.equalsIgnoreCase("CAMBIO_SITUACION"))
			{
				if (myLog.isDebugEnabled())myLog.debug("Origen Proceso = CAMBIO SITUACION ADMINISTRATIVA");
				oInfoMantRegFact.put("ADM_AF_ACC_FAC", "103");
				oInfoMantRegFact.put("ADM_AF_FEC_ACC", lHoy.fechaAString());
				oInfoMantRegFact.put("ADM_AF_COD_ETG", m_isu.getIdEntidadGestora());
				oInfoMantRegFact.put("ADM_AF_COD_USU", m_isu.getIdUsuario());
				oInfoMantRegFact.put("ADM_AFD_IDE_DEM", oInfoPfs.get("CAM_PFS_COD"));
				oInfoMantRegFact.put("ADM_AFD_EST_FIN_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
				// The starting state is the previous demand's state when one is given, otherwise
				// the current one. The region indicator is "N" for a demand inscribed in the
				// region and "S" otherwise.
				if (oInfoDemAnt != null)
					oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", oInfoDemAnt.get("CAM_DEM_EST_DEM"));
				else
					oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
				oInfoMantRegFact.put("ADM_AFD_RES_MEN_GES", sFacturable);
				boolean insCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu);
				if (insCA)
					oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "N");
				else
					oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "S");
				oInfoMantRegFact.putAll(completarRegistroFacturacion(oInfoDem, oInfoDemAnt, oInfoPfs));
			}
			else if (sOrigenProceso.equalsIgnoreCase("MODIFICAR_ALUMNO"))
			{
				if (myLog.isDebugEnabled())myLog.debug("Origen Proceso = MODIFICAR ALUMNO");
				oInfoMantRegFact.put("ADM_AF_ACC_FAC", "203");
				oInfoMantRegFact.put("ADM_AF_FEC_ACC", lHoy.fechaAString());
				oInfoMantRegFact.put("ADM_AF_COD_ETG", m_isu.getIdEntidadGestora());
				oInfoMantRegFact.put("ADM_AF_COD_USU", m_isu.getIdUsuario());
				oInfoMantRegFact.put("ADM_AFD_IDE_DEM", oInfoPfs.get("CAM_PFS_COD"));
				oInfoMantRegFact.put("ADM_AFD_EST_FIN_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
				if (oInfoDemAnt != null)
					oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", oInfoDemAnt.get("CAM_DEM_EST_DEM"));
				else
					oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
				boolean insCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu);
				if (insCA)
					oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "N");
				else
					oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "S");
			}
			else
			{
				// When no directing data is passed, which is the case for the call from modificar,
				// it is looked up by document and session entity for today's system date. Action
				// code "101" is chosen only when that lookup's CAM_DIR_ACC_ENT is "4".
				if (hmInfoDirecc == null)
				{
					String perTipDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
					String perNumDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
					String perLetDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
					String entidadGestora = m_isu.getIdEntidadGestora();
					String fechaCita = UtilesServidorReglas.getFechaSistemaAsString();
					hmInfoDirecc = utilServDem.existeDireccionamientoDem(perTipDoc, perNumDoc, perLetDoc,
							entidadGestora, fechaCita, m_isu);
				}
				if (myLog.isDebugEnabled())myLog.debug("Origen Proceso = MODIFICAR DEMANDA");
				if (hmInfoDirecc.get("CAM_DIR_ACC_ENT") != null && hmInfoDirecc.get("CAM_DIR_ACC_ENT").equals("4"))
					oInfoMantRegFact.put("ADM_AF_ACC_FAC", "101");
				else
					oInfoMantRegFact.put("ADM_AF_ACC_FAC", "200");
				oInfoMantRegFact.put("ADM_AF_FEC_ACC", lHoy.fechaAString());
				oInfoMantRegFact.put("ADM_AF_COD_ETG", m_isu.getIdEntidadGestora());
				oInfoMantRegFact.put("ADM_AF_COD_USU", m_isu.getIdUsuario());
				oInfoMantRegFact.put("ADM_AFD_IDE_DEM", oInfoPfs.get("CAM_PFS_COD"));
				oInfoMantRegFact.put("ADM_AFD_EST_FIN_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
				if (oInfoDemAnt != null)
					oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", oInfoDemAnt.get("CAM_DEM_EST_DEM"));
				else
					oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
				oInfoMantRegFact.put("ADM_AFD_RES_MEN_GES", sFacturable);
				boolean insCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu);
				if (insCA)
					oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "N");
				else
					oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "S");
				oInfoMantRegFact.putAll(completarRegistroFacturacion(oInfoDem, oInfoDemAnt, oInfoPfs));
			}
			
			oInfoMantRegFact = siRegFact.altaRegDemFact(oInfoMantRegFact);
			if (myLog.isDebugEnabled())myLog.debug("Informacion de Mantenimiento de Registro de Facturacion" + oInfoMantRegFact);
			
			// A null result from the insert adds informational IRDEM0050 with the system date, the
			// request key and the user login, and notifies the agenda.
			if (oInfoMantRegFact == null)
			{
				List list = new ArrayList();
				list.add(UtilesServidorReglas.getFechaSistemaAsString());
				list.add(m_iip.getClave());
				list.add(m_isu.getLogin());
				m_iip.getMapaMsgInformativos().addError("IRDEM0050", list);
				enviarMensajeAgenda(oInfoPfs);
			}
			return oInfoMantRegFact;
		}
		catch(Exception e)
		{
			myLog.error(e+"registrarFacturacion(InfoDem oInfoDem, InfoDem oInfoDemAnt, InfoPfs oInfoPfs, String sOrigenProceso, String sFacturable, HashMap hmInfoDirecc). Excepción."+
					"\n oInfoDem:"+oInfoDem+
					"\n oInfoDemAnt:"+oInfoDemAnt+
					"\n oInfoPfs:"+oInfoPfs+
					"\n sOrigenProceso:"+sOrigenProceso+
					"\n sFacturable:"+sFacturable+
					"\n hmInfoDirecc:"+hmInfoDirecc);
			List list = new ArrayList();
			list.add(UtilesServidorReglas.getFechaSistemaAsString());
			list.add(m_iip.getClave());
			list.add(m_isu.getLogin());
			m_iip.getMapaMsgInformativos().addError("IRDEM0050", list);
			enviarMensajeAgenda(oInfoPfs);
			return null;
		}
	}
	
	/**
	 * Builds the "S"/"" change indicators for an invoicing record: inserted experience, any
	 * received service with an end date, disability rows inserted, deleted or modified, and a
	 * training indicator. The facade used for the services query is removed in the finally block.
	 */
	private Map completarRegistroFacturacion(InfoDem oInfoDem, InfoDem oInfoDemAnt, InfoPfs oInfoPfs) throws Exception
	{
		EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
		try
		{
		Map oInfoMantRegFact = new HashMap();
		
		ArrayList aExpPro = (ArrayList)oInfoDem.getExperienciaProfesional();
		ArrayList aExpProIns = (ArrayList)UtilesInfo.obtenerInsertados(aExpPro);
		if (aExpProIns != null && aExpProIns.size() > 0)
			oInfoMantRegFact.put("ADM_AFD_IND_EXP_PRO", "S");
		else
			oInfoMantRegFact.put("ADM_AFD_IND_EXP_PRO", "");
		
		// Service history for the person's document. The service query gets three null filters and
		// the fixed flag values true, false, false, false.
		ArrayList aInfoSerRec = fachada.consultarServiciosGenerica((String)oInfoPfs.get("CAM_PFS_TIP_DOC"),
				(String)oInfoPfs.get("CAM_PFS_NUM_DOC"), (String)oInfoPfs.get("CAM_PFS_LET_DOC"), null, null, null,
				new Boolean(true), new Boolean(false), new Boolean(false), new Boolean(false), m_isu, m_iip.getModulo(),
				m_iip.getProceso());
		if (myLog.isDebugEnabled())myLog.debug("Información del servicio recibido" + aInfoSerRec);
		
		// The loop stops at the first service row that has an end date, which is enough to mark
		// services as received.
		boolean indicadorServiciosRecibidos = false;
		if (aInfoSerRec != null)
		{
			for (int i = 0; i < aInfoSerRec.size(); i++)
			{
				InfoSerRec oInfoSerRec = (InfoSerRec)aInfoSerRec.get(i);
				if (myLog.isDebugEnabled())myLog.debug("oInfoSerRec" + oInfoSerRec);
				if (oInfoSerRec != null && oInfoSerRec.get("CAM_DEM_FEC_FIN_SER") != null)
				{
					indicadorServiciosRecibidos = true;
					if (myLog.isDebugEnabled())myLog.debug("Indicador servicios recibidos: " + indicadorServiciosRecibidos);
					break;
				}
			}
		}
		if (indicadorServiciosRecibidos)
			oInfoMantRegFact.put("ADM_AFD_IND_SER_REC", "S");
		else
			oInfoMantRegFact.put("ADM_AFD_IND_SER_REC", "");
		
		ArrayList aCodDis = (ArrayList)oInfoDem.getDiscapacidad();
		ArrayList aCodDisIns = (ArrayList)UtilesInfo.obtenerInsertados(aCodDis);
		ArrayList aCodDisBor = (ArrayList)UtilesInfo.obtenerBorrados(aCodDis);
		ArrayList aCodDisMod = (ArrayList)UtilesInfo.obtenerModificados(aCodDis);
		if ((aCodDisIns != null && aCodDisIns.size() > 0) || (aCodDisBor != null && aCodDisBor.size() > 0)
				|| (aCodDisMod != null && aCodDisMod.size() > 0))
			oInfoMantRegFact.put("ADM_AFD_IND_DIS", "S");
		else
			oInfoMantRegFact.put("ADM_AFD_IND_DIS", "");
		
		// The training indicator is worked out as a chain. Each block below runs only while no
		// earlier block has found a change, so the first change found settles it.
		boolean indicadorFormacion = false;
		if (!indicadorFormacion)
		{
			// Qualifications count when rows are inserted or modified; deleted rows are not
			// checked here.
			ArrayList aTit = (ArrayList)oInfoDem.getTitulacion();
			ArrayList aTitIns = (ArrayList)UtilesInfo.obtenerInsertados(aTit);
			ArrayList aTitMod = (ArrayList)UtilesInfo.obtenerModificados(aTit);
			if ((aTitIns != null && aTitIns.size() > 0) || (aTitMod != null && aTitMod.size() > 0))
				indicadorFormacion = true;
		}
		if (!indicadorFormacion)
		{
			// Education levels are compared as text with nulls read as "", so null against ""
			// counts as unchanged. For example, a previous level "3" against a new "4" sets the
			// indicator.
			String nivForInt = (String)oInfoDem.get("CAM_DEM_NIV_FOR_INT");
			String nivForIntAnt = (String)oInfoDemAnt.get("CAM_DEM_NIV_FOR_INT");
			String nivForIntDenCa = (String)oInfoDem.get("CAM_DEM_NIV_FOR_INT_CA");
			String nivForIntDenCaAnt = (String)oInfoDemAnt.get("CAM_DEM_NIV_FOR_INT_CA");
			if (nivForInt == null)
				nivForInt = "";
			if (nivForIntAnt == null)
				nivForIntAnt = "";
			if (nivForIntDenCa == null)
				nivForIntDenCa = "";
			if (nivForIntDenCaAnt == null)
				nivForIntDenCaAnt = "";
			if (!nivForInt.equals(nivForIntAnt) || !nivForIntDenCa.equals(nivForIntDenCaAnt))
				indicadorFormacion = true;
		}
		if (!indicadorFormacion)
		{
			// Languages count on inserted, deleted or modified rows. Specific knowledge, computer
			// knowledge, professional cards and driving licences below count only inserted or
			// modified rows.
			ArrayList aIdi = (ArrayList)oInfoDem.getIdiomas();
			ArrayList aIdiIns = (ArrayList)UtilesInfo.obtenerInsertados(aIdi);
			ArrayList aIdiMod = (ArrayList)UtilesInfo.obtenerModificados(aIdi);
			ArrayList aIdiBor = (ArrayList)UtilesInfo.obtenerBorrados(aIdi);
			if ((aIdiIns != null && aIdiIns.size() > 0) || (aIdiBor != null && aIdiBor.size() > 0))
				indicadorFormacion = true;
			else if (aIdiMod != null && aIdiMod.size() > 0)
				indicadorFormacion = true;
		}
		if (!indicadorFormacion)
		{
			ArrayList aConEsp = (ArrayList)oInfoDem.getConocimientosEspecificos();
			ArrayList aConEspIns = (ArrayList)UtilesInfo.obtenerInsertados(aConEsp);
			ArrayList aConEspMod = (ArrayList)UtilesInfo.obtenerModificados(aConEsp);
			if ((aConEspIns != null && aConEspIns.size() > 0) || (aConEspMod != null && aConEspMod.size() > 0))
				indicadorFormacion = true;
		}
		if (!indicadorFormacion)
		{
			ArrayList aConInf = (ArrayList)oInfoDem.getConocimientosInformaticos();
			ArrayList aConInfIns = (ArrayList)UtilesInfo.obtenerInsertados(aConInf);
			ArrayList aConInfMod = (ArrayList)UtilesInfo.obtenerModificados(aConInf);
			if ((aConInfIns != null && aConInfIns.size() > 0) || (aConInfMod != null && aConInfMod.size() > 0))
				indicadorFormacion = true;
		}
		if (!indicadorFormacion)
		{
			ArrayList aCarPro = (ArrayList)oInfoDem.getCarnetsProfesionales();
			ArrayList aCarProIns = (ArrayList)UtilesInfo.obtenerInsertados(aCarPro);
			ArrayList aCarProMod = (ArrayList)UtilesInfo.obtenerModificados(aCarPro);
			if ((aCarProIns != null && aCarProIns.size() > 0) || (aCarProMod != null && aCarProMod.size() > 0))
				indicadorFormacion = true;
		}
		if (!indicadorFormacion)
		{
			ArrayList aCodPerCon = (ArrayList)oInfoDem.getPermisosConducir();
			ArrayList aCodPerConIns = (ArrayList)UtilesInfo.obtenerInsertados(aCodPerCon);
			ArrayList aCodPerConMod = (ArrayList)UtilesInfo.obtenerModificados(aCodPerCon);
			if ((aCodPerConIns != null && aCodPerConIns.size() > 0) || (aCodPerConMod != null && aCodPerConMod.size() > 0))
				indicadorFormacion = true;
		}
		if (!indicadorFormacion)
		{
			// Occupational and complementary training count only inserted rows.
			ArrayList aForOcu = (ArrayList)oInfoDem.getFormacionOcupacional();
			ArrayList aForOcuIns = (ArrayList)UtilesInfo.obtenerInsertados(aForOcu);
			if (aForOcuIns != null && aForOcuIns.size() > 0)
				indicadorFormacion = true;
		}
		if (!indicadorFormacion)
		{
			ArrayList aForCom = (ArrayList)oInfoDem.getFormacionComplementaria();
			ArrayList aForComIns = (ArrayList)UtilesInfo.obtenerInsertados(aForCom);
			if (aForComIns != null && aForComIns.size() > 0)
				indicadorFormacion = true;
		}
		if (indicadorFormacion)
			oInfoMantRegFact.put("ADM_AFD_IND_FOR", "S");
		else
			oInfoMantRegFact.put("ADM_AFD_IND_FOR", "");
		
		return oInfoMantRegFact;
		}
		finally
		{
			if (fachada != null) fachada.remove();
		}
	}

	/**
	 * modificar runs only if completarModificacion succeeds; the transfer step always runs.
	 * Exceptions here are logged and reported as ERDEM0002.
	 */
	private InterfaceInfoProceso procesarModificar()
	{
		try
		{
			if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarModificar");
			
			if (completarModificacion())
				modificar();
			// The transfer step reads slot 0 as last rewritten: by modificar's finally block after
			// a save, or by completarModificacion's finally block when the save was not attempted.
			prepararTransferenciaModificacion();
			if (myLog.isDebugEnabled())myLog.debug("Salida de procesarModificar"+m_iip.getDatos());
		}
		catch(Exception e)
		{
			myLog.error(e+"procesarModificar(). Excepción."+
					"\n m_iip.getDatos():"+
					m_iip.getDatos());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
		
		
	}
	
	/**
	 * Normalises the screen demand against the previous one before it is saved: last-change dates,
	 * state and Q-state, dates on new rows, the pairing of collectives "11" and "03", the
	 * diversity check, occupational training, the inscription entity and surplus renewal rows.
	 * Errors are added to the process map and make it return false, but the later steps still run.
	 */
	private boolean completarModificacion() throws Exception
	{
		boolean bRetorno;
		HashMap hDatosPantalla;
		InfoDem oInfoDemPantalla;
		InfoDem oInfoDemAnterior;
		InfoPfs oInfoPfsPantalla;
		InfoPfs oInfoPfsAntPantalla;
		
		String contemplarAdv;
		String sOrigenProceso;
		String sFacturable;
		String cambioSit;
		EJBFachadaDemanda ejbFachadaDem;
		
		UtilesServidorDem utilServDem;
		UtilesServidorDemEtg utilServDemEtg;
		InfoEntidad infoEntidad;
		Entidades entidad;
		
		bRetorno = true;
		
		utilServDem = new UtilesServidorDem();
		utilServDemEtg = new UtilesServidorDemEtg();
		// The facade and the slot 0 read are outside the try block, so failures there reach the
		// caller, which reports ERDEM0002.
		ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
		
		hDatosPantalla = (HashMap)m_iip.getDatos(0);
		
		
		oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
		oInfoPfsAntPantalla = (InfoPfs)hDatosPantalla.get("infoPfs_ant");
		
		oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
		if (myLog.isDebugEnabled())myLog.debug("oInfoDemPantalla"+oInfoDemPantalla);
		oInfoDemAnterior = (InfoDem)hDatosPantalla.get("infoDem_ant");
		
		
		contemplarAdv = (String)hDatosPantalla.get("contemplarAdv");
		contemplarAdv = contemplarAdv != null ? contemplarAdv : "N";
		
		sOrigenProceso = (String)hDatosPantalla.get("origenProceso");
		sFacturable = (String)hDatosPantalla.get("facturable");
		
		cambioSit = (String)hDatosPantalla.get("cambio_situacion");
		
		try
		{
			Fecha oFechaSistema = new Fecha();
			String fechaSistema = oFechaSistema.fechaAString();
			
			// The previous economic activity is carried into CAM_DEM_ACT_ECO_ANT only when the
			// previous demand has one.
			if(oInfoDemAnterior.get("CAM_DEM_ACT_ECO_TRA") != null)
				oInfoDemPantalla.put("CAM_DEM_ACT_ECO_ANT", oInfoDemAnterior.get("CAM_DEM_ACT_ECO_TRA"));
			
			// Both helpers may return a different demand object, so the reference is replaced each
			// time.
			oInfoDemPantalla = utilServDem.actualizarUltimaModificacionCurricular( m_iip, m_isu, oInfoDemAnterior, oInfoDemPantalla );
			
			oInfoDemPantalla = utilServDem.actualizarUltimaModificacionCalculoQ( m_iip, m_isu, oInfoDemAnterior, oInfoDemPantalla );
			
			// Any state other than "C" becomes "C", unless collective "10" or "17" is present;
			// this also stamps the entity and the date. So the "G" to "I" branch can only be
			// reached with one of those collectives. For example, "G" with collective "10" becomes
			// "I", and "G" without either becomes "C".
			String estadoAnt = (String)oInfoDemPantalla.get("CAM_DEM_EST_DEM");
			if(!UtilesInfo.contieneValor(oInfoDemPantalla, "10", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP") &&
				 !UtilesInfo.contieneValor(oInfoDemPantalla, "17", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP") &&
				 estadoAnt!= null && !estadoAnt.equalsIgnoreCase("C") )
			{
				oInfoDemPantalla.put("CAM_DEM_EST_DEM", "C");
				oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_EST", m_isu.getIdEntidadGestora() );
				oInfoDemPantalla.put("CAM_DEM_FEC_EST", fechaSistema);
			}
			else if ( estadoAnt != null && estadoAnt.equalsIgnoreCase("G") )	
			{
				oInfoDemPantalla.put( "CAM_DEM_EST_DEM", "I" );
				oInfoDemPantalla.put( "CAM_DEM_ID_ENT_GES_EST", m_isu.getIdEntidadGestora() );
				oInfoDemPantalla.put( "CAM_DEM_FEC_EST", fechaSistema );
				
			}
			// The user id is stored as the registering entity only when the state moves from a
			// non-"C" value to "C".
			if(!((String)oInfoDemAnterior.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("C") &&
				 ((String)oInfoDemPantalla.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("C"))
				oInfoDemPantalla.put("CAM_DEM_IDE_ENT", m_isu.getIdUsuario());
			
			// For actions SERV_EXT and ELIM_COL_ESP_INT the Q state is always "N". Otherwise it is
			// set to "S" for state "C" and left unchanged for other states.
			if ("SERV_EXT".equals(m_iip.getAccion()) ||
					"ELIM_COL_ESP_INT".equals(m_iip.getAccion())) {
				oInfoDemPantalla.put("CAM_DEM_Q_EST_DEM", "N");
			}
			else {
			if(((String)oInfoDemPantalla.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("C"))
				oInfoDemPantalla.put("CAM_DEM_Q_EST_DEM", "S");
			}
			
			List aOcupSol = UtilesInfo.obtenerInsertados(oInfoDemPantalla.getOcupacionesSolicitadas());
			
			for(int i=0; i<aOcupSol.size(); i++)
			{
				((HashMap)aOcupSol.get(i)).put( "CAM_DEM_FEC_SOL_OCU", fechaSistema );
			}
			if (myLog.isDebugEnabled())myLog.debug("Ocupaciones solicitadas"+oInfoDemPantalla.getOcupacionesSolicitadas());
			
			// A changed labour situation code resets its start date to today, then tries to store
			// the short date form; if that conversion fails, the full form is kept. A null
			// previous code throws, and the catch reports it.
			if(!((String)oInfoDemAnterior.get("CAM_DEM_COD_SIT_LAB_ACT")).equalsIgnoreCase((String)oInfoDemPantalla.get("CAM_DEM_COD_SIT_LAB_ACT") ))
			{
				oInfoDemPantalla.put("CAM_DEM_FEC_INI_SIT_LAB", fechaSistema);
				try
				{
					oInfoDemPantalla.put("CAM_DEM_FEC_INI_SIT_LAB", new Fecha(fechaSistema).getFechaCorta());
				}
				catch(Exception e )
				{
					Logger l = Logger.getLogger( this.getClass().getName() );
					if ( l.isDebugEnabled() ) l.debug( SrvModificar.class.getName()+"| " + 
							e.getMessage() );
				}
			}
			
			
			// New collective rows without a date get today's date, except code "11", which is
			// dated by the pairing logic below.
			List aColEsp = UtilesInfo.obtenerInsertados(oInfoDemPantalla.getColectivosEspeciales());
			
	
			for(int i=0; i<aColEsp.size(); i++)
			{
				Map fila = (Map)aColEsp.get( i );
				String fechaIniCol=(String) fila.get( "CAM_DEM_FEC_COL_ESP" );
				if (  fechaIniCol == null || fechaIniCol.equals( "" ) )
				{
					if (!((String)((HashMap)aColEsp.get(i)).get("CAM_DEM_COD_COL_ESP")).equalsIgnoreCase("11"))
						((HashMap)aColEsp.get(i)).put("CAM_DEM_FEC_COL_ESP", fechaSistema);
				}
			}
			// Collectives "11" and "03" are paired. If a new row has one of these codes and the
			// previous demand had the other, the new row takes the old row's date and the old row
			// is marked "2" in the screen list. For example, adding "11" when the previous demand
			// had "03" from an earlier date keeps that date. With no counterpart, an empty date
			// becomes today.
			String campo = new String();
			List aColEspNuevos = UtilesInfo.obtenerInsertados(oInfoDemPantalla.getColectivosEspeciales());
			ArrayList aFilasColEsp = UtilesInfo.contieneValorFilas(aColEspNuevos, "11", "CAM_DEM_COD_COL_ESP");
			if (aFilasColEsp != null && ! aFilasColEsp.isEmpty())
				campo = "03";
			else
			{
				aFilasColEsp = UtilesInfo.contieneValorFilas(aColEspNuevos, "03", "CAM_DEM_COD_COL_ESP");
				if (aFilasColEsp != null && ! aFilasColEsp.isEmpty())
					campo = "11";
			}
			if (aFilasColEsp != null && ! aFilasColEsp.isEmpty())
			{
				// The row index comes from the inserted rows, so it is used on aColEsp, which is
				// taken from the same collection by the same filter.
				int filaColEsp = ((Integer)aFilasColEsp.get(0)).intValue();
				ArrayList aFilasColEspAnt = UtilesInfo.contieneValorFilas(oInfoDemAnterior, campo, "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP");
				if (! aFilasColEspAnt.isEmpty())
				{	
					int filaColEspAnt = ((Integer)aFilasColEspAnt.get(0)).intValue();
					List aColEspAnt = UtilesInfo.obtenerItemsNoBorrados(oInfoDemAnterior.getColectivosEspeciales());
					((HashMap)aColEsp.get(filaColEsp)).put("CAM_DEM_FEC_COL_ESP", ((HashMap)aColEspAnt.get(filaColEspAnt)).get("CAM_DEM_FEC_COL_ESP"));
					UtilesInfo.cambiarEstadoFilaHija( UtilesInfo.buscaRegistro(oInfoDemPantalla.getColectivosEspeciales(), "CAM_DEM_COD_COL_ESP", campo), "2");
				}
				else
				{
					Map fila = (Map)aColEsp.get( filaColEsp );
					String fechaIniCol=(String) fila.get( "CAM_DEM_FEC_COL_ESP" );
		        	if (  fechaIniCol == null || fechaIniCol.equals( "" ) )  
		        	{
			    		((HashMap)aColEsp.get(filaColEsp)).put("CAM_DEM_FEC_COL_ESP", fechaSistema);
		        	}
				}
			}
			
			// Result 0 passes; 1 adds ERDEM0618, 3 adds ERDEM0619, and any other non-zero value
			// adds ERDEM0608. Processing continues either way.
			int consulta = UtilesDem.validaDiversitatVSDiscapacitat( oInfoDemPantalla, m_isu, m_iip );
			
			if( consulta != 0 )
			{
				if ( consulta == 1 )
				{
					m_iip.getMapaMsgErrores().addError("ERDEM0618");
				}
				else if ( consulta == 3 )
				{
					m_iip.getMapaMsgErrores().addError("ERDEM0619");
				}
				else
				{
					m_iip.getMapaMsgErrores().addError("ERDEM0608");
				}
				bRetorno = false;
			}
			
			// Occupational training is rebuilt on a deep copy of the previous demand. Each screen
			// row marked deleted has its matching copy row marked "2", and each row in state "1"
			// or "3" is passed to recibirFormacionOcupacional. The resulting list then replaces
			// the screen list.
			List formOcup = oInfoDemPantalla.getFormacionOcupacional();
			if ( formOcup != null && !formOcup.isEmpty() )
			{
				InfoDem infoDemAux = (InfoDem) DeepClone.clone( oInfoDemAnterior );
				List forOcupBorr = UtilesInfo.obtenerBorrados( formOcup );
				for ( int i=0; i<forOcupBorr.size(); i++ )
				{
					// When no row matches, the helper returns a new empty map, so marking it
					// changes nothing in the copy.
					HashMap infoForOcuAux = obtenerFormacionOcupacional( infoDemAux, (HashMap) forOcupBorr.get( i ) );	
					infoForOcuAux.put( "CAM_ESTADO", "2" );
				}
				
				for(int i=0; i<formOcup.size(); i++)
				{
					InfoForOcu infoForOcu = new InfoForOcu();
					infoForOcu.putAll( (Map)formOcup.get(i) );
					
					String sEstado = (String) infoForOcu.get( "CAM_ESTADO" );
					
					if ( sEstado.equalsIgnoreCase( "1" ) || sEstado.equalsIgnoreCase( "3" ) )
					{	
						utilServDem.recibirFormacionOcupacional( m_iip.getMapaMsgErrores(), 
																										 m_iip.getInterfaceTV(),
																										 infoDemAux,
																										 infoForOcu );
					}
				}
				oInfoDemPantalla.setFormacionOcupacional( infoDemAux.getFormacionOcupacional() );
			}
			
			entidad = new Entidades();
			String idEGInscAnt = "";
			boolean demInscrita = false;
			boolean bActualizarEG = false;
			
			InterfaceTV oTV = m_iip.getInterfaceTV(); 
			
			// The region test runs only when the residence country code is "724"; for any other
			// country, demInscrita stays false and the entity is not recalculated.
			if ( ((String)oInfoPfsPantalla.get("CAM_PFS_PAI_RES")).equalsIgnoreCase("724") )
				demInscrita = UtilesDem.esDemandaInscritaEnCA((String) oInfoPfsPantalla.get("CAM_PFS_MUN_RES"),oTV);
			
			if(demInscrita)
			{
				if (myLog.isDebugEnabled())myLog.debug("oInfoDemPantalla"+oInfoDemPantalla);

				String idEGIns = (String)oInfoDemPantalla.get("CAM_DEM_ID_ENT_GES_IA");
				if (myLog.isDebugEnabled())myLog.debug("idEGIns:"+idEGIns);

				String tipoEG = entidad.obtenerTipoCentroEG(idEGIns);
				if (myLog.isDebugEnabled())myLog.debug("tipoEG:"+tipoEG);

				// The inscription entity is recalculated unless its centre type is "05"; an
				// unknown (null) type is recalculated too.
				if((tipoEG==null) || (!tipoEG.equalsIgnoreCase("05"))) 
				{
					bActualizarEG = true;
				}
			}
					
			if (bActualizarEG) 
			{
				infoEntidad = utilServDemEtg.obtenerEGZona(m_iip, m_isu, (String)oInfoPfsPantalla.get("CAM_PFS_CPS_RES"), 
																						 (String)oInfoPfsPantalla.get("CAM_PFS_MUN_RES"), false);
				
				if (myLog.isDebugEnabled())myLog.debug("Id. EG insc/ads. ---> " + infoEntidad.get("CAM_SEG_ETG_ID"));
				
				String codEntGestInsc = (String)infoEntidad.get("CAM_SEG_ETG_COD");
				String idEntGestInsc  = (String)infoEntidad.get("CAM_SEG_ETG_ID");
				// With DMD_MOD_DOM_CON_TRA set to "N", an address that maps to a different entity
				// code is rejected with ERDEM0306, and any ARDEM0001 warning is dropped. Otherwise
				// a change of entity id updates the id, the agency and the transfer date, and
				// raises m_emitirDarde.
				String modifConTras = oTV.getValor("DMD_MOD_DOM_CON_TRA");
				if ( modifConTras.equalsIgnoreCase("N") && 
						 ! codEntGestInsc.equalsIgnoreCase((String)oInfoDemPantalla.get("CAM_DEM_ENT_GES_IA")) )
				{
					m_iip.getMapaMsgErrores().addError("ERDEM0306");
					if ( m_iip.getMapaMsgAdvertencias().contieneError("ARDEM0001") )
						m_iip.getMapaMsgAdvertencias().eliminaError("ARDEM0001");
					bRetorno = false;
				}
				else
				{
					idEGInscAnt = (String)oInfoDemAnterior.get("CAM_DEM_ID_ENT_GES_IA");
					if(!idEGInscAnt.equalsIgnoreCase(idEntGestInsc))
					{
						m_emitirDarde 					= true;
						
						oInfoDemPantalla.put("CAM_DEM_FEC_TRA_DEN_CA", 	new Fecha().fechaAString());
						
						oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_IA", idEntGestInsc);
						oInfoDemPantalla.put("CAM_DEM_UAG_INS", infoEntidad.get("CAM_SEG_UAG_COD"));
						
					}	
				}
			}
			
			// When the labour situation changes into or out of "01", renewal rows beyond the
			// smaller of the two configured counts are marked "2", starting from the end. For
			// example, with counts 2 and 4, a change from "01" to "03", and four rows, indices 3
			// and 2 are marked. Non-numeric table values throw and are reported as ERDEM0002.
			String sitLabAnt = (String)oInfoDemAnterior.get("CAM_DEM_COD_SIT_LAB_ACT");
			String sitLabAct = (String)oInfoDemPantalla.get("CAM_DEM_COD_SIT_LAB_ACT");
			if (sitLabAnt != null && sitLabAct != null && !sitLabAnt.equalsIgnoreCase(sitLabAct))
			{
				String numFec = oTV.getValor("DMD_NUM_FEC_REN");
				String numFecOcu = oTV.getValor("DMD_NUM_FEC_REN_OCU");
				int iNumFec = (new Integer(numFec)).intValue();
				int iNumFecOcu = (new Integer(numFecOcu)).intValue();
				if (
						(sitLabAnt.equalsIgnoreCase("01") && iNumFec < iNumFecOcu) ||
						(sitLabAct.equalsIgnoreCase("01")) && iNumFecOcu < iNumFec
					)
				{
					List lFecProRen = oInfoDemPantalla.getProximaRenovacion();
					int iNumFecDem = lFecProRen.size();
					int iNumFecComp = 0;
					if (sitLabAnt.equalsIgnoreCase("01"))
						iNumFecComp = iNumFec;
					else
						iNumFecComp = iNumFecOcu;
					if(iNumFecDem > iNumFecComp)
					{
						for (int i=iNumFecDem-1; i >= iNumFecComp; i-- )
						{
							Map mFechaRen = (Map)lFecProRen.get( i );
							mFechaRen.put( "CAM_ESTADO", "2" );
						}
					}
				}
			}
			if (myLog.isDebugEnabled())myLog.debug("DEM previo a completar"+oInfoDemPantalla);
		}
		catch(Exception e)
		{
			if (myLog.isDebugEnabled())myLog.debug(e+"completarModificacion(). Excepción(1)."+
					"\n hDatosPantalla:"+
					hDatosPantalla);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		}
		finally
		{
			// Slot 0 is always republished with the same eight keys so that modificar finds the
			// normalised demand, the previous demand and the flags. contemplarAdv defaults to "N".
			try
			{
				if (ejbFachadaDem != null) ejbFachadaDem.remove();
				
				m_iip.getDatos().clear();
				HashMap hDatos = new HashMap();
				hDatos.put("infoPfs", oInfoPfsPantalla);
				hDatos.put("infoDem", oInfoDemPantalla);
				hDatos.put("infoPfs_ant", oInfoPfsAntPantalla);
				hDatos.put("infoDem_ant", oInfoDemAnterior);
				hDatos.put("contemplarAdv", contemplarAdv);
				hDatos.put("origenProceso", sOrigenProceso);
				hDatos.put("facturable", sFacturable);
				hDatos.put("cambio_situacion", cambioSit);
				m_iip.addDatos(hDatos);
			}
			catch(Exception e)
			{
				if (myLog.isDebugEnabled())myLog.debug(e+"completarModificacion(). Excepción(2)."+
						"\n hDatosPantalla:"+
						hDatosPantalla+
						"\n oInfoDemPantalla:"+
						oInfoDemPantalla);
				if (myLog.isDebugEnabled())myLog.debug(e+"completarModificacion(). Excepción(2)."+
						"\n hDatosPantalla:"+
						hDatosPantalla+
						"\n oInfoDemPantalla:"+
						oInfoDemPantalla);
				if (myLog.isDebugEnabled())myLog.debug(e+"completarModificacion(). Excepción(2)."+
						"\n hDatosPantalla:"+
						hDatosPantalla+
						"\n oInfoDemPantalla:"+
						oInfoDemPantalla);
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
			}
		}
		
		return bRetorno;
	}
	
	/**
	 * Saves the modification in three phases, each with its own user transaction. The first
	 * recovers the demand when cambio_situacion is "S". The second saves the person. The third
	 * saves the demand and runs the follow-up changes. Phases two and three, and the follow-up
	 * block, run only while the error map is empty and warnings are absent or contemplarAdv is
	 * "N".
	 */
	private boolean modificar() throws Exception
	{
		boolean bRetorno;
		
		EJBFachadaDemanda ejbFachadaDem;
		
		InfoPfs oInfoPfsDatos;
		InfoPfs oInfoPfsPantalla;
		InfoPfs oInfoPfsAntPantalla;
		InfoDem oInfoDemPantalla;
		InfoDem oInfoDemDatos;
		InfoDem oInfoDemAnterior;
		InfoError oInfoError;
		
		HashMap hDatosPantalla;
		UserTransaction ut;
		UtilesServidorDem utilesServDem;
		InfoDem infoDemPantallaCambioSit;
		
		bRetorno = true;
		ejbFachadaDem = null;
		utilesServDem = new UtilesServidorDem();
		oInfoPfsDatos = new InfoPfs();
		oInfoDemDatos = new InfoDem();
		
		oInfoPfsPantalla = new InfoPfs();
		oInfoPfsPantalla.setInterfaceTV(m_isu);
		
		oInfoPfsAntPantalla = new InfoPfs();
		oInfoPfsAntPantalla.setInterfaceTV(m_isu);
		
		oInfoError = m_iip.getMapaMsgErrores();
		InfoError oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();
		
		hDatosPantalla = (HashMap)m_iip.getDatos(0);
		
		String contemplarAdv = (String)hDatosPantalla.get("contemplarAdv");
		contemplarAdv = contemplarAdv != null ? contemplarAdv : "N";
		String cambioSit = (String)hDatosPantalla.get("cambio_situacion");
		
		oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
		oInfoDemAnterior = (InfoDem)hDatosPantalla.get("infoDem_ant");
		
		oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
		oInfoPfsAntPantalla = (InfoPfs)hDatosPantalla.get("infoPfs_ant");
		// Working copy used for the situation recovery and the collective adjustments, so the
		// screen demand keeps its own values for the change map.
		infoDemPantallaCambioSit = (InfoDem) DeepClone.clone(oInfoDemPantalla);
		InfoDem clon = (InfoDem) DeepClone.clone(oInfoDemPantalla);
		ut = null;
		boolean recupBajaErr = false;
		
		ArrayList auxOpcionDentroCA = new ArrayList();
		ArrayList auxOpcionFueraCA	= new ArrayList();
		ArrayList agrOcup = new ArrayList();
		
		boolean fecProRenoRecal = false;
		
		try
		{
			if (myLog.isDebugEnabled())myLog.debug("infoDemPantallaCambioSit"+infoDemPantallaCambioSit+"\n\n\n");
			// Phase one runs only when cambio_situacion is "S" and warnings are absent or may be
			// ignored.
			if( (oInfoErrorAdv.isEmpty() || ( !oInfoErrorAdv.isEmpty() && "N".equalsIgnoreCase( contemplarAdv ) ) )
					&& cambioSit!= null && cambioSit.equalsIgnoreCase("S"))
			{
				ut = FactoriaConexiones.getUserTransaction();
				ut.begin();
				// The cause follows the inserted collectives: "10" gives "709" and "17" gives
				// "710". A leftover "709" or "710" without them is reset to "700".
				List aColEspNuevos = UtilesInfo.obtenerInsertados(infoDemPantallaCambioSit.getColectivosEspeciales());
				
				if (UtilesInfo.contieneValor(aColEspNuevos, "10","CAM_DEM_COD_COL_ESP"))
					infoDemPantallaCambioSit.put("CAM_DEM_CAU_SIT_ACT", "709");
				else if (UtilesInfo.contieneValor(aColEspNuevos, "17","CAM_DEM_COD_COL_ESP"))
					infoDemPantallaCambioSit.put("CAM_DEM_CAU_SIT_ACT", "710");
				else{
					String causaSit = (String)infoDemPantallaCambioSit.get("CAM_DEM_CAU_SIT_ACT");					
					if ( causaSit!=null && (causaSit.equalsIgnoreCase("709") ||causaSit.equalsIgnoreCase("710")) )
						infoDemPantallaCambioSit.put("CAM_DEM_CAU_SIT_ACT", "700");
				}
				
				// Cause "703" sets recupBajaErr. For any other non-null cause, each requested
				// occupation's within-region and outside-region values are saved by position, so
				// they can be restored after recuperarDemanda.
				String causaSit = (String)infoDemPantallaCambioSit.get("CAM_DEM_CAU_SIT_ACT");
				if ( causaSit!=null && (causaSit.equalsIgnoreCase("703")) )
					recupBajaErr = true;
				if (causaSit!=null && !causaSit.equalsIgnoreCase("703")){
					if (myLog.isDebugEnabled())myLog.debug("Entro en if ocupacion(save data)\n\n\n");
					agrOcup = (ArrayList)DeepClone.clone(infoDemPantallaCambioSit.get("AGR_DEM_OCU_SOL_CAM"));
					if (myLog.isDebugEnabled())myLog.debug("AgrOcup:   "+ agrOcup );
					if (myLog.isDebugEnabled())myLog.debug("AgrOcup (Size) :   "+ agrOcup.size());
					
					for(int i=0;i<agrOcup.size();i++)
					{
						auxOpcionDentroCA.add(((HashMap)agrOcup.get(i)).get( "CAM_DEM_OCU_MOD_DEN_CA" ));				
						((HashMap)agrOcup.get(i)).put( "CAM_DEM_OCU_MOD_DEN_CA" ,(String)auxOpcionDentroCA.get(i));
						auxOpcionFueraCA.add(((HashMap)agrOcup.get(i)).get( "CAM_DEM_OCU_MOD_FUE_CA" ));
						((HashMap)agrOcup.get(i)).put( "CAM_DEM_OCU_MOD_FUE_CA" ,(String)auxOpcionFueraCA.get(i));
					
						if (myLog.isDebugEnabled())myLog.debug("Entro en if ocupacion(save data)\n\n\n");
						if (myLog.isDebugEnabled())myLog.debug("Valores auxOpcionDentroCA:  " + auxOpcionDentroCA + "Valores auxOpcionFueraCA:  " +auxOpcionFueraCA );
					}
					if (myLog.isDebugEnabled())myLog.debug("agrOcup modificado:"+ agrOcup+"\n\n\n");
				}
				Map hResult = utilesServDem.recuperarDemanda(m_iip, m_isu, ut, oInfoDemAnterior, infoDemPantallaCambioSit,
						oInfoPfsPantalla, oInfoPfsAntPantalla, true);
				if (hResult.get("InfoDem") != null)
					infoDemPantallaCambioSit = (InfoDem)hResult.get("InfoDem");
				
				// Restoration is by position: the i-th returned occupation gets the i-th saved
				// values and is marked "1".
				if (causaSit!= null && !causaSit.equalsIgnoreCase("703"))
				{
					for (int i=0;i <infoDemPantallaCambioSit.getOcupacionesSolicitadas().size();i++){	
						HashMap aux = ((HashMap)infoDemPantallaCambioSit.getOcupacionesSolicitadas().get(i));
						
						String valor = (String) auxOpcionDentroCA.get( i );
						aux.put("CAM_DEM_OCU_MOD_DEN_CA" , valor);
						aux.put("CAM_ESTADO" , "1");
						valor = (String) auxOpcionFueraCA.get( i );
						aux.put("CAM_DEM_OCU_MOD_FUE_CA" , valor);	
					}
					if (myLog.isDebugEnabled())myLog.debug("infoDemPantallaCambiosSit modificada:    "+infoDemPantallaCambioSit+"");
				} 
				
				String result = hResult.get("RESULTADO").toString();
				if (myLog.isDebugEnabled())myLog.debug("result"+result);
				// RESULTADO must be an Integer. A value of 1 marks the transaction for rollback
				// and ends the method with false. Any other value commits if the transaction is
				// still active.
				int sResRec = ((Integer)hResult.get("RESULTADO")).intValue();
				if (sResRec == 1)
				{
					if (myLog.isDebugEnabled())myLog.debug("InfoERROR"+oInfoError);
					if (myLog.isDebugEnabled())myLog.debug("Marcamos la transaccion para rollback en recuperacion de demanda desde modificacion");
					utilesServDem.marcaParaRollback(ut, oInfoError);
					bRetorno=false;
					return bRetorno;
				}
				if (myLog.isDebugEnabled())myLog.debug("Intentamos hacer el commit");
				if (utilesServDem.transaccionActiva(ut, oInfoError)){
					ut.commit();
				}else{
					if (myLog.isDebugEnabled())myLog.debug("No se puede realizar el commit de recuperacion de demanda desde modificacion, la transaccion estaba marcada para rollback");
				}
				// After a successful recovery, contemplarAdv is forced to "N", so warnings raised
				// during recovery do not block the later phases.
				contemplarAdv = "N";
			}
		}
		catch (DatosException de) {
			if ( "INDICADORES DIFERENTES".equals( de.getMensaje() ))
				oInfoError.addError("CAM_ERR", "ERDEM0442");
			else
				oInfoError.addError("CAM_ERR", "ERDEM0002" );
			if (ut!=null)
			{
				utilesServDem.marcaParaRollback(ut, oInfoError);
			}    		    		
			bRetorno = false;
			return bRetorno;
		} 
		catch(Throwable t)
		{
			myLog.error(t+"modificacion(). Excepcin(1)."+
					"\n hDatosPantalla:"+
					hDatosPantalla);
			if (ut!=null){
				if (myLog.isDebugEnabled())myLog.debug("Marcamos la transaccion para rollback en recuperacion de demanda desde modificacion");
				utilesServDem.marcaParaRollback(ut, oInfoError);
				
				oInfoError.addError( "CAM_ERR", "ERDEM0002" );
			}
			
			myLog.error(t+"modificar(). Excepción(1)."+
					"\n hDatosPantalla:"+
					hDatosPantalla);
			oInfoError.addError( "CAM_ERR", "ERDEM0002" );
			bRetorno=false;
			return bRetorno;
		}
		finally
		{
			try
			{
				if (ejbFachadaDem != null) ejbFachadaDem.remove();		
			}
			catch(Exception e)
			{
				myLog.error(e+"modificacion(). Excepcion(2) al borrar la instancia del EJBFachadaDemanda");
			}
		}
		
		try{
			// Phase two saves the person. Any error added meanwhile marks the transaction for
			// rollback. If this phase is skipped, oInfoPfsDatos stays the empty object created at
			// the start.
			if (oInfoError.isEmpty()
					&& (	(oInfoErrorAdv.isEmpty())
							|| (	!oInfoErrorAdv.isEmpty()
									&&	contemplarAdv.equalsIgnoreCase("N") ) ) )
			{
				
				if (myLog.isDebugEnabled())myLog.debug("PFS consultado" + oInfoPfsPantalla);
				if (myLog.isDebugEnabled())myLog.debug("PFS-ant consultado" + oInfoPfsAntPantalla);
				ut = FactoriaConexiones.getUserTransaction();
				ut.begin();
				
				MantenPfs lMantenimientoPfs = new MantenPfs();
				oInfoPfsDatos = lMantenimientoPfs.modificaPfs( m_iip, m_isu, oInfoPfsPantalla,oInfoPfsAntPantalla );
				
				if (myLog.isDebugEnabled())myLog.debug("PFS modificado: ");
				if (myLog.isDebugEnabled())myLog.debug("InfoERROR"+oInfoError);
				if (myLog.isDebugEnabled())myLog.debug("oInfoPfsDatos"+oInfoPfsDatos);
				
				if (!oInfoError.isEmpty())
				{
					if (myLog.isDebugEnabled())myLog.debug("Marcamos la transaccion para rollback en persona fisica");
					utilesServDem.marcaParaRollback(ut, oInfoError);
					
					bRetorno = false;
				}		
				else
				{
					if (myLog.isDebugEnabled())myLog.debug("Intentamos hacer el commit de persona fisica");
					if (utilesServDem.transaccionActiva(ut, oInfoError)){
						ut.commit();
					}else{
						if (myLog.isDebugEnabled())myLog.debug("No se puede realizar el commit de persona fisica, la transaccion estaba marcada para rollback");
					}
				}
				if (myLog.isDebugEnabled())myLog.debug("PFS modificado" + oInfoPfsDatos);
				if (myLog.isDebugEnabled())myLog.debug("InfoERROR" + oInfoError);
			}
		}
		catch(Throwable t)
		{
			myLog.error(t+"modificacion(). Excepcion(1)."+
					"\n hDatosPantalla:"+
					hDatosPantalla);
			
			if (ut!=null)
			{
				if (myLog.isDebugEnabled())myLog.debug("Marcamos la transaccion para rollback en persona fisica");
				utilesServDem.marcaParaRollback(ut, oInfoError);
				
				oInfoError.addError("CAM_ERR", "ERDEM0002");
			}
			
			myLog.error(t+"modificar(). Excepción(2)."+
					"\n hDatosPantalla:"+
					hDatosPantalla+
					"\n infoDemPantallaCambioSit:"+
					infoDemPantallaCambioSit);
			oInfoError.addError("CAM_ERR", "ERDEM0002");
			bRetorno = false;
		}
		
		try
		{
			// Phase three is checked again because phase two may have added errors. The facade
			// obtained here is removed in the final finally block.
			if (oInfoError.isEmpty()
					&& (	(oInfoErrorAdv.isEmpty()) ||
							(	!oInfoErrorAdv.isEmpty()
									&& contemplarAdv.equalsIgnoreCase("N")	) ) )
			{
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
				
				if (myLog.isDebugEnabled()) myLog.debug("DEM original de BD: ");
				if ( oInfoDemAnterior != null ) UtilesInfo.mostrar( oInfoDemAnterior );
				if (myLog.isDebugEnabled()) myLog.debug("DEM consultado: ");
				if ( oInfoDemPantalla != null ) UtilesInfo.mostrar( oInfoDemPantalla );
				
				ut = FactoriaConexiones.getUserTransaction();
				ut.begin();
				
				if (myLog.isDebugEnabled())myLog.debug("DEM original de BD"+oInfoDemAnterior);
				if (myLog.isDebugEnabled())myLog.debug("DEM consultado"+oInfoDemPantalla);
				
				// If any of the person's special conditions has CAM_PFS_COD_COL_PRO "03",
				// collective "41" is added when missing. The new row is dated from
				// CAM_DEM_FEC_INI_CAU_SAD, marked "3", and the same map is added to both demand
				// lists.
				List cond = oInfoPfsDatos.getCondicionesEspeciales();
				boolean isPGJ = false;
				String fecha = null;
				for( int i = 0 ; i < cond.size() &&  ! isPGJ ; i ++ )
				{
					HashMap condicio = (HashMap) cond.get( i );
					if( "03".equals(condicio.get("CAM_PFS_COD_COL_PRO")  ))
					{
						isPGJ = true;
					}
				}
				
				if ( isPGJ && 
						! UtilesInfo.contieneValor(infoDemPantallaCambioSit.getColectivosEspeciales(),"41","CAM_DEM_COD_COL_ESP"))
				{
					HashMap c = new HashMap ();
					c.put( "CAM_DEM_COD_COL_ESP","41");
					c.put( "CAM_DEM_FEC_COL_ESP", oInfoDemPantalla.get("CAM_DEM_FEC_INI_CAU_SAD") );
					c.put("CAM_ESTADO", "3");
					
					oInfoDemPantalla.getColectivosEspeciales().add( c );
					infoDemPantallaCambioSit.getColectivosEspeciales().add( c );
				}
				// Collective "43" is then dropped: a freshly inserted row is removed from both
				// lists, and an existing row is marked "2" in both. The position found in the
				// working copy is also used on the screen list, so both lists are expected to keep
				// the same order.
				if ( isPGJ )
				{ 
					HashMap camposValores = new HashMap();
					camposValores.put( "CAM_DEM_COD_COL_ESP", "43" );
					int index = UtilesInfo.buscaRegistroPosicion_variosCampos(infoDemPantallaCambioSit.getColectivosEspeciales(),camposValores) ; 
					if( index >= 0) 
					{
						Map hmcolPropPGJ = (Map) infoDemPantallaCambioSit.getColectivosEspeciales().get( index  ) ;
						
						if( StringUtils.areStringsEqual((String) hmcolPropPGJ.get( "CAM_ESTADO" ),"3") )
						{
							oInfoDemPantalla.getColectivosEspeciales().remove( index ) ;
							infoDemPantallaCambioSit.getColectivosEspeciales().remove( index ) ;
						}	
						else
						{
							hmcolPropPGJ.put( "CAM_ESTADO" , "2");
							((Map)oInfoDemPantalla.getColectivosEspeciales().get( index )).put( "CAM_ESTADO", "2" );
						}  
					}  
				}
				
				if (myLog.isDebugEnabled()) myLog.debug("No se renueva la demanda, comprobamos si se deben recalcular las fechas");
				// A change in the authorisation data recalculates the renewal period and the
				// next-renewal rows, and raises both emission flags.
				boolean recalcular = utilesServDem.recalcularFecProRenovAutAdm(oInfoPfsAntPantalla, oInfoPfsPantalla);
				if ( recalcular )
				{
					if (myLog.isDebugEnabled()) myLog.debug("Se deben recalcular las fechas de renovación, han cambiado los datos de autorizacion");
					
					boolean discapacidadEspecial = UtilesDem.esDemandaConDiscapacidadEspecial( oInfoDemPantalla );
					HashMap hProxRenovacion = utilesServDem.calcularProximaRenovacion(m_iip, m_isu, oInfoDemPantalla,discapacidadEspecial, UtilesServidorReglas.getFechaSistemaAsString(), oInfoPfsPantalla);
					oInfoDemPantalla.put( "CAM_DEM_ULT_PER_REN_CAL", hProxRenovacion.get("PER_RENOV") );
					oInfoDemPantalla.setProximaRenovacion( (ArrayList) hProxRenovacion.get( "GRP_PROX_RENOV" ) );
					if (myLog.isDebugEnabled())myLog.debug("  Demanda despues de recalcular las fechas renov " +
							oInfoDemPantalla);
					m_emitirDarde = true;
					m_emitirCV = true;
				}
				
				// A demand with procedence "PROCEDENCIA_SEPE" is saved remotely; any other is
				// saved locally. In both cases the working copy is sent when cambio_situacion is
				// "S", and the screen demand otherwise.
				String lsProcedencia = oInfoDemAnterior.getProcedencia();
				if ( lsProcedencia.equals("PROCEDENCIA_SEPE") )
				{
					if (cambioSit != null && cambioSit.equalsIgnoreCase("S"))
						oInfoDemDatos = ejbFachadaDem.modificarRemoto(infoDemPantallaCambioSit, m_isu);
					else
						oInfoDemDatos = ejbFachadaDem.modificarRemoto(oInfoDemPantalla, m_isu);
				}
				else if (cambioSit != null && cambioSit.equalsIgnoreCase("S"))
				{
					if (myLog.isDebugEnabled())myLog.debug("Caso Cambio Sit es diferente null y CambioSit=SI");
					if (myLog.isDebugEnabled())myLog.debug("Contenido infoDemPantallaCambioSit (1)"+infoDemPantallaCambioSit);
					oInfoDemDatos = ejbFachadaDem.modificar(infoDemPantallaCambioSit,new Boolean(false), m_isu);
				}
				else
				{
					oInfoDemDatos = ejbFachadaDem.modificar(oInfoDemPantalla,new Boolean(false), m_isu);
					// Renewal rows are written separately after a local save without situation
					// change: all of them after a recalculation, or only the deletions, such as
					// those marked by completarModificacion.
					if ( recalcular )
					{
						oInfoDemDatos.setProximaRenovacion( oInfoDemPantalla.getProximaRenovacion() );
						oInfoDemDatos = ejbFachadaDem.modificarRenovacion( oInfoDemDatos, m_isu );
					}
					else if ( UtilesInfo.obtenerBorrados( oInfoDemPantalla.getProximaRenovacion() ) != null
							&& UtilesInfo.obtenerBorrados( oInfoDemPantalla.getProximaRenovacion() ).size() > 0 )
					{
						oInfoDemDatos.setProximaRenovacion( oInfoDemPantalla.getProximaRenovacion() );
						oInfoDemDatos = ejbFachadaDem.modificarRenovacionInBound( oInfoDemDatos, m_isu );
					}
				}
				
				InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
				InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
				bRetorno = utilesServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, ut, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
			}
			
			// Checked again because comprobacionesErrores may have added errors or warnings.
			if(oInfoError.isEmpty()
					&& (	(oInfoErrorAdv.isEmpty()) ||
							(	!oInfoErrorAdv.isEmpty() && contemplarAdv.equalsIgnoreCase("N")	) ) )
			{
				Fecha oFechaSistema = new Fecha();
				String fechaSistema = oFechaSistema.fechaAString();
				
				// Each inserted specific availability with a code is linked to the saved demand
				// inside the same transaction; the result is only logged.
				List listaDispEsp = 
					UtilesInfo.obtenerInsertados( oInfoDemPantalla.getDisponibilidadesEspecificas() );
				
				for( int i=0; listaDispEsp != null && i < listaDispEsp.size(); i++ )
				{
					Map disponibilidad = (Map) listaDispEsp.get( i );
					
					if( disponibilidad != null )
					{
						String codigo = (String) disponibilidad.get( "CAM_DEM_COD_DIS_ESP" );
						
						if( codigo != null )
						{
							Map resultado = new HashMap();
							boolean desdeMantenimiento = false;
							
							resultado = utilesServDem.vincularDisponibilidadEspecificaDem(m_iip, m_isu, ut, codigo, 
									oInfoDemDatos, desdeMantenimiento);
							if (myLog.isDebugEnabled())myLog.debug("resultado" + resultado ); 
						}
					}
				}
				
				if (myLog.isDebugEnabled()) myLog.debug( "aColEspBorrados" + UtilesInfo.obtenerBorrados(oInfoDemPantalla.getColectivosEspeciales()) );
				if (myLog.isDebugEnabled()) myLog.debug( "aColEspNuevos" + UtilesInfo.obtenerInsertados(oInfoDemPantalla.getColectivosEspeciales()) );
				
				// For the renewal check only, the previous situation is set to "B" and, when
				// recupBajaErr is set, the cause is set to "703". Afterwards the previous
				// situation is set to "A" and the saved cause is put back.
				String sitAct = (String)oInfoDemDatos.get("CAM_DEM_CAU_SIT_ACT");
				if (cambioSit!= null && cambioSit.equalsIgnoreCase("S")){
					oInfoDemAnterior.put("CAM_DEM_COD_SIT_ACT", "B");
					
					if ( recupBajaErr )
					{
						oInfoDemDatos.put("CAM_DEM_CAU_SIT_ACT", "703");
					}
				}
				
				HashMap hRenovDem = utilesServDem.comprobarRenovacionAutomatica(m_iip, m_isu, oInfoDemAnterior, oInfoDemDatos);
				// RENOVACION must be a Boolean; ACCION_RENOVACION and FECHA_PREVISTA are passed
				// unchanged to renovacionAutomatica.
				boolean bRenovacion = ((Boolean)hRenovDem.get("RENOVACION")).booleanValue();
				String accionRenovacion = (String)hRenovDem.get("ACCION_RENOVACION");
				String fechaPrevista = (String)hRenovDem.get("FECHA_PREVISTA");
				
				if (cambioSit!= null && cambioSit.equalsIgnoreCase("S")){
					oInfoDemAnterior.put("CAM_DEM_COD_SIT_ACT", "A");
					if ( recupBajaErr )
					{
						oInfoDemDatos.put("CAM_DEM_CAU_SIT_ACT", sitAct);
					}
				}
				
				// Without a situation change, a deleted collective "10" or "17" gives cause "708",
				// and an inserted "10" or "17" gives "709" or "710". The inserted check runs
				// second and wins, so deleting "10" while adding "17" gives "710".
				List aColEspBorrados = UtilesInfo.obtenerBorrados(oInfoDemPantalla.getColectivosEspeciales());
				boolean bCompletDatPrevCambioSitAdm = false;
				String causaSitActual = null;
				
				if (UtilesInfo.contieneValor(aColEspBorrados, "10","CAM_DEM_COD_COL_ESP", true))
				{
					if(cambioSit==null || cambioSit.equalsIgnoreCase("N")){
						if (myLog.isDebugEnabled())myLog.debug("Cambio sit. adm: -> 708");
						causaSitActual = "708";
						bCompletDatPrevCambioSitAdm = true;
					}
				}
				else if (UtilesInfo.contieneValor(aColEspBorrados, "17","CAM_DEM_COD_COL_ESP", true))
				{
					if(cambioSit== null || cambioSit.equalsIgnoreCase("N")){
						if (myLog.isDebugEnabled())
							myLog.debug("Cambio sit. adm: -> 708");
						causaSitActual = "708";
						bCompletDatPrevCambioSitAdm = true;
					}
				}
				
				List aColEspNuevos = UtilesInfo.obtenerInsertados(oInfoDemPantalla.getColectivosEspeciales());
				if (UtilesInfo.contieneValor(aColEspNuevos, "10","CAM_DEM_COD_COL_ESP"))
				{
					if(cambioSit== null || cambioSit.equalsIgnoreCase("N")){
						if ( myLog.isDebugEnabled() ) myLog.debug("Cambio sit. adm: -> 709");
						causaSitActual = "709";
						bCompletDatPrevCambioSitAdm = true;
					}
				}
				else if (UtilesInfo.contieneValor(aColEspNuevos, "17","CAM_DEM_COD_COL_ESP"))
				{
					if(cambioSit== null || cambioSit.equalsIgnoreCase("N")){
						if ( myLog.isDebugEnabled() ) myLog.debug("Cambio sit. adm: -> 710");
						causaSitActual = "710";
						bCompletDatPrevCambioSitAdm = true;
					}
				}
				
				// Sets situation "A" with the chosen cause, today's date, no suspension end, and
				// the session entity and agency, inside the current transaction.
				if ( bCompletDatPrevCambioSitAdm )
				{	
					oInfoDemDatos.put( "CAM_DEM_COD_SIT_ACT", "A" );
					oInfoDemDatos.put( "CAM_DEM_CAU_SIT_ACT", causaSitActual );
					oInfoDemDatos.put( "CAM_DEM_FEC_REA_CAU_SAD", fechaSistema );
					oInfoDemDatos.put( "CAM_DEM_FEC_FIN_SUS", null );
					oInfoDemDatos.put( "CAM_DEM_ID_ENT_GES_CAP_SIT", m_isu.getIdEntidadGestora() );
					oInfoDemDatos.put( "CAM_DEM_UAG_CAP_SIT", m_isu.getCodigoUAGEntidadGestora() );
					utilesServDem.cambiarSituacionAdministrativa(m_iip, m_isu, ut, oInfoDemAnterior, oInfoDemDatos);
					if ( myLog.isDebugEnabled() ) myLog.debug("DEM posterior a cambio de situación administrativa" + oInfoDemDatos);
				}
				
				// An automatic renewal records the session entity and agency, the action and
				// medium "1", and raises both emission flags.
				if(bRenovacion)
				{						
					oInfoDemDatos.put("CAM_DEM_ID_ENT_GES_REN", m_isu.getIdEntidadGestora());
					oInfoDemDatos.put( "CAM_DEM_UAG_REN", m_isu.getCodigoUAGEntidadGestora() );
					oInfoDemDatos.put("CAM_DEM_ACC_REN", accionRenovacion);
					oInfoDemDatos.put("CAM_DEM_MED_REN", "1");
					utilesServDem.renovacionAutomatica(m_iip, m_isu, ut, oInfoDemAnterior, oInfoDemDatos,
							accionRenovacion, fechaPrevista, oInfoPfsDatos);		
					
					m_emitirDarde = true;
					m_emitirCV = true;
				}
				InfoContrato cto = new InfoContrato();
				// The last contract is copied from the map slot 0 held when the method started,
				// since the saved demand comes back without it.
				cto.putAll((Map)((Map)hDatosPantalla.get("infoDem")).get("AGR_ULTIMO_CONTRATO"));
				oInfoDemDatos.setUltimoContrato(cto);
				
				if ( oInfoError.isEmpty() )
				{
					InterfaceTV oTV = m_iip.getInterfaceTV();
					// A demand inscribed in the region that lost collective "01" gets an automatic
					// request for service "10A", form "5", under the current user. This happens
					// only while no errors exist and DMD_SER_BOR_COL_EST is "S".
					if ( UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, oTV)
							&& UtilesInfo.contieneValor(aColEspBorrados, "01", "CAM_DEM_COD_COL_ESP", true) )
					{
						if (myLog.isDebugEnabled())myLog.debug("Entramos en SrvModifcar --> insertar servicio");
						String serElimEst = oTV.getValor("DMD_SER_BOR_COL_EST");
						if ( m_iip.getMapaMsgErrores().isEmpty() && serElimEst.equalsIgnoreCase("S") )
						{
							InfoSerRec infoSerRec = new InfoSerRec();
							infoSerRec.put("CAM_DEM_COD_SER", "10A");
							infoSerRec.put("CAM_DEM_FOR_REQ", "5");
							infoSerRec.put("CAM_DEM_ESP", null);
							infoSerRec.put("CAM_DEM_FAM_PRO_SER", null);
							infoSerRec.put("CAM_DEM_ARE_CON_SER", null);
							infoSerRec.put("CAM_DEM_GES_SOL", m_isu.getIdUsuario());
							infoSerRec.put("CAM_DEM_TEX_DES_SER", null);
							UtilesServidorDemServ oUtilServ = new UtilesServidorDemServ();
							oUtilServ.solicitarAutoServDemanda(m_iip, m_isu, ut, oInfoDemDatos, infoSerRec);
						}
					}
					
					// Names are compared case-insensitively against the previous screen person. A
					// second surname that becomes null counts as a change, and so does one that
					// appears where there was none.
					if ( !((String)oInfoPfsDatos.get("CAM_PFS_NOM")).equalsIgnoreCase((String)oInfoPfsAntPantalla.get("CAM_PFS_NOM"))
							|| !((String)oInfoPfsDatos.get("CAM_PFS_APE_1")).equalsIgnoreCase((String)oInfoPfsAntPantalla.get("CAM_PFS_APE_1"))
							|| ( oInfoPfsDatos.get("CAM_PFS_APE_2") == null && oInfoPfsAntPantalla.get("CAM_PFS_APE_2") != null )
							|| ( oInfoPfsDatos.get("CAM_PFS_APE_2") != null
									&& !((String)oInfoPfsDatos.get("CAM_PFS_APE_2")).equalsIgnoreCase((String)oInfoPfsAntPantalla.get("CAM_PFS_APE_2")) ) )
					{
						m_emitirDarde = true;
						m_emitirCV = true;
					}
					
					boolean cambiosPfs = utilesServDem.cambiosPfs(oInfoPfsDatos, oInfoPfsAntPantalla);
					if ( cambiosPfs )
					{
						m_emitirDarde = true;
					}
					
					if ( UtilesInfo.contieneValor(aColEspBorrados, "10", "CAM_DEM_COD_COL_ESP", true)
							|| UtilesInfo.contieneValor(aColEspBorrados, "17", "CAM_DEM_COD_COL_ESP", true)
							|| UtilesInfo.contieneValor(aColEspBorrados, "06", "CAM_DEM_COD_COL_ESP", true) )
					{
						m_emitirDarde = true;
						m_emitirCV = true;
					}
					
					if ( UtilesInfo.contieneValor(aColEspNuevos, "10", "CAM_DEM_COD_COL_ESP")
							|| UtilesInfo.contieneValor(aColEspNuevos, "17", "CAM_DEM_COD_COL_ESP")
							|| UtilesInfo.contieneValor(aColEspNuevos, "06", "CAM_DEM_COD_COL_ESP") )
					{
						m_emitirDarde = true;
						m_emitirCV = true;
					}
					
					// Moving the job-search scope to or from "09" raises both flags. For example,
					// "05" to "09" or "09" to null both count.
					if ( oInfoDemPantalla.get("CAM_DEM_AMB_BUS_EMP") != null
							&& ((String)oInfoDemPantalla.get("CAM_DEM_AMB_BUS_EMP")).equalsIgnoreCase("09")
							&& ( oInfoDemAnterior.get("CAM_DEM_AMB_BUS_EMP") == null
									|| ( oInfoDemAnterior.get("CAM_DEM_AMB_BUS_EMP") != null
											&& !((String)oInfoDemAnterior.get("CAM_DEM_AMB_BUS_EMP")).equalsIgnoreCase("09") ) ) )
					{
						m_emitirDarde = true;
						m_emitirCV = true;
					}
					
					if ( oInfoDemAnterior.get("CAM_DEM_AMB_BUS_EMP") != null
							&& ((String)oInfoDemAnterior.get("CAM_DEM_AMB_BUS_EMP")).equalsIgnoreCase("09")
							&& ( oInfoDemPantalla.get("CAM_DEM_AMB_BUS_EMP") == null
									|| ( oInfoDemPantalla.get("CAM_DEM_AMB_BUS_EMP") != null
											&& !((String)oInfoDemPantalla.get("CAM_DEM_AMB_BUS_EMP")).equalsIgnoreCase("09") ) ) )
					{
						m_emitirDarde = true;
						m_emitirCV = true;
					}
					
					if (myLog.isDebugEnabled())myLog.debug("m_emitirDarde: " + m_emitirDarde);
					
					InfoDem oInfoDem = (InfoDem)hDatosPantalla.get("infoDem");
					InfoDem oInfoDemAnt = (InfoDem)hDatosPantalla.get("infoDem_ant");
					InfoPfs oInfoPfs = (InfoPfs)hDatosPantalla.get("infoPfs");
					String sOrigenProceso = (String)hDatosPantalla.get("origenProceso");
					String sFacturable = (String)hDatosPantalla.get("facturable");
					// Invoicing is registered only when the screen's "facturable" value is "S".
					// The directing data is looked up inside registrarFacturacion.
					if (sFacturable != null && sFacturable.equalsIgnoreCase("S"))
					{
						registrarFacturacion(oInfoDem, oInfoDemAnt, oInfoPfs, sOrigenProceso, sFacturable, null );
					}
				}
				else
				{
					myLog.warn("Error en el cambio de situación de recuperacion");
					bRetorno = false;
				}
				
				if (!oInfoError.isEmpty())
				{
					if (myLog.isDebugEnabled())myLog.debug("Marcamos la transaccion para rollback en demanda");
					utilesServDem.marcaParaRollback(ut, oInfoError);
					
					bRetorno = false;
				}		
				else
				{
					if (myLog.isDebugEnabled())myLog.debug("Intentamos hacer el commit de demanda");
					if (utilesServDem.transaccionActiva(ut, oInfoError)){
						ut.commit();
					}else{
						if (myLog.isDebugEnabled())myLog.debug("No se puede realizar el commit de demanda, la transaccion estaba marcada para rollback");
					}
				}
				
				// The person's email is confirmed only after a save that left no errors.
				if (oInfoError.isEmpty())
				{
					new MantenPfs().confirmarEmailPfs(m_iip, m_isu, (InfoPfs)hDatosPantalla.get( "infoPfs_ant" ), oInfoPfsDatos );
				}
			}
		}
		catch(DatosException de)
		{
			if ( "INDICADORES DIFERENTES".equals( de.getMensaje() ))
				oInfoError.addError("CAM_ERR", "ERDEM0442");
			else
				oInfoError.addError("CAM_ERR", "ERDEM0002" );
			if (ut!=null)
			{
				utilesServDem.marcaParaRollback(ut, oInfoError);
			}
			bRetorno = false;
		}
		catch(Throwable t)
		{
			myLog.error(t+"modificacion(). Excepción(3)."+
					"\n hDatosPantalla:"+
					hDatosPantalla, t);
			if (ut!=null)
			{
				if (myLog.isDebugEnabled())myLog.debug("Marcamos la transaccion para rollback en demanda");
				utilesServDem.marcaParaRollback(ut, oInfoError);
				
				oInfoError.addError("CAM_ERR", "ERDEM0002");
			}
			bRetorno = false;
			oInfoError.addError("ERDEM0002");
		}
		finally
		{
			try
			{
				// Rebuilds slot 0 for the result screen whenever phases two and three were
				// reached: the saved person and demand, the change map, the entity code, name and
				// address, the user id and user record, contemplarAdv and the previous demand.
				m_iip.getDatos().clear();
				HashMap hETG = new HashMap();
				String sCodEntGes = new String(m_isu.getCodigoEntidadGestora());
				String sIdEntGes = new String(m_isu.getIdEntidadGestora());
				String sNomETG = new String(m_isu.getElemento("IDENTIGEST", sIdEntGes, ""));
				
				Entidades entidad = new Entidades();
				HashMap hDirETG = new HashMap(entidad.obtenerDireccionEG(sIdEntGes));
				hETG.put("Codigo", sCodEntGes);
				hETG.put("Nombre", sNomETG);
				hETG.put("Direccion", hDirETG);
				
				HashMap hUsr = new HashMap();
				// The session user id must be numeric, since it is parsed as a BigDecimal.
				BigDecimal bdIdUser = new BigDecimal(m_isu.getIdUsuario());
				Usuarios uActualUser = new Usuarios();
				InfoUsuario oInfoUser = new InfoUsuario();
				oInfoUser = uActualUser.getInfoUsuario(bdIdUser);
				
				hUsr.put("Identidad", String.valueOf(bdIdUser.longValue()));
				hUsr.put("NomApe", oInfoUser);
				
				HashMap hCambios = new HashMap();
				HashMap hChgDemPant = new HashMap();
				
				// The previous person fields are merged into the previous demand before the
				// comparison. obtenerCambios therefore reports with a null value any person key
				// that the screen demand lacks.
				oInfoDemAnterior.putAll( oInfoPfsAntPantalla );
				if ( oInfoError==null || oInfoError.isEmpty() )
				{
					hChgDemPant = obtenerCambios(oInfoDemAnterior, oInfoDemPantalla);
				}
				
				if (hChgDemPant!=null && (!hChgDemPant.isEmpty()) )
					hCambios.putAll(hChgDemPant);
				
				
				HashMap hDatos = new HashMap();
				hDatos.put("infoPfs", oInfoPfsDatos);
				hDatos.put("infoDem", oInfoDemDatos);
				hDatos.put( "cambios", hCambios );
				hDatos.put("DatosEtg", hETG);
				hDatos.put("Usuario", hUsr);
				hDatos.put("contemplarAdv", contemplarAdv);
				
				if (myLog.isDebugEnabled())myLog.debug("hCambios"+hCambios);
				if (myLog.isDebugEnabled())myLog.debug("hETG"+hETG);
				if (myLog.isDebugEnabled())myLog.debug("hUsr"+hUsr);
				hDatos.put("infoDem_ant",oInfoDemAnterior);
				
				m_iip.addDatos(hDatos);
			}
			catch(Exception e)
			{
				if (myLog.isDebugEnabled())myLog.debug(e+"modificar(). Excepción(6) al borrar la instancia del EJBFachadaDemanda");
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
			}
			try
			{
				if ( ejbFachadaDem != null ) ejbFachadaDem.remove();
			}
			catch(Exception e)
			{
				myLog.error(e+"modificar(). Excepción(7) al borrar la instancia del EJBFachadaDemanda");
			}
		}
		if (myLog.isDebugEnabled())myLog.debug("Datos insertados"+m_iip.getDatos());
		if (myLog.isDebugEnabled())myLog.debug("Salida de procesar modificacion");
		
		return bRetorno;
	}
	
	
	private boolean prepararTransferenciaModificacion()
	{
		boolean bRetorno;
		
		HashMap hDatos;
		String contemplarAdv;
		
		bRetorno = true;
		
		hDatos = (HashMap)m_iip.getDatos(0);
		contemplarAdv = (String)hDatos.get("contemplarAdv");
		contemplarAdv = contemplarAdv != null ? contemplarAdv : "N";
		try
		{
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			InfoError oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();  
			
			if( ( !oInfoError.isEmpty() && ( !oInfoError.contieneError("ERDEM0193") || oInfoError.size() != 1) ) 
					|| !oInfoErrorAdv.isEmpty() && ( oInfoErrorAdv.isEmpty() || !contemplarAdv.equalsIgnoreCase("N") ) )
			{
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");
			}
			else
			{
				if (myLog.isDebugEnabled())myLog.debug("Entramos en destino consultar");
				
				hDatos.put("emitirDarde", new Boolean( m_emitirDarde ) );
				hDatos.put("emitirCV", new Boolean( true ) );
				
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demconsdema");
			}
			if (myLog.isDebugEnabled())myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if (myLog.isDebugEnabled())myLog.debug("accionDest" + hDatos.get("accionDest"));
		}
		catch(Exception e)
		{
			myLog.error(e+"prepararTransferenciaModificacion(). Excepción."+
					"\n hDatos:"+
					hDatos);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		}
		return bRetorno;
	}
	
	/**
	 * Sends agenda message 203 to the session's entity for the person. The key text is built as
	 * type-number-letter, such as "D-123-X", and the action is the request key. CAM_PFS_COD must
	 * be numeric, since it becomes the BigDecimal key.
	 */
	private void enviarMensajeAgenda(InfoPfs oInfoPfs)
	{
		String idEG = m_isu.getIdEntidadGestora();
		ArrayList aEG = new ArrayList();
		aEG.add(idEG);
		UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
		HashMap hDatosMensaje = new HashMap();
		String tipoDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
		String numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
		String letraDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
		String idDem = tipoDoc + "-" + numDoc + "-" + letraDoc;
		hDatosMensaje.put("CAM_DEM_IDE_DEM", idDem);
		hDatosMensaje.put("ADM_AF_ACC_FAC", m_iip.getClave());
		hDatosMensaje.put("ADM_AF_FEC_ACC", UtilesServidorReglas.getFechaSistemaAsString());
		String idDemPK = (String)oInfoPfs.get("CAM_PFS_COD");
		BigDecimal idPK = new BigDecimal(idDemPK);
		BigDecimal idMensaje = new BigDecimal("203");
		utilServDemAgenda.enviarMensajeAgenda(m_iip, aEG, idMensaje, idPK, hDatosMensaje, m_isu);
	}
	
	/**
	 * Compares two maps key by key. Keys that are missing in the after map, or present when the
	 * after map is empty, are reported with null. Shared keys are reported with sonDiferentes'
	 * result when that is non-null. For example, before {A:"x", B:"y"} and after {A:"X", C:"z"}
	 * gives {B:null, C:"z"}. Any exception returns null.
	 */
	public HashMap obtenerCambios(Object oIni, Object oPos)
	{
		try
		{
			HashMap hAux1 = null;
			HashMap hAux2 = null;
			HashMap hResultado = new HashMap();
			
			if (myLog.isDebugEnabled())myLog.debug("Tipo de parametro de entrada...: " + oIni.getClass());
			if (myLog.isDebugEnabled())myLog.debug("Convertimos los parametros a tipos HashMap");
			
			hAux1 = new HashMap((Map)oIni);
			hAux2 = new HashMap((Map)oPos);
			// Working on deep copies means that removing shared keys from hSal, and any later use
			// of nested values, never touches the caller's maps.
			HashMap hEnt = new HashMap(DeepClone.clone(hAux1));
			HashMap hSal = new HashMap(DeepClone.clone(hAux2));
			
			Iterator it = hEnt.keySet().iterator();
			while (it.hasNext())
			{
				Object clave = it.next();
				if (myLog.isDebugEnabled())myLog.debug("Procesando clave...: " + clave);
				if (!hSal.isEmpty())
				{
					if (hSal.containsKey(clave))
					{
						Object oValorEnt = hEnt.get(clave);
						Object oValorSal = hSal.get(clave);
						if (oValorEnt != null || oValorSal != null)
						{
							Object valorDiferente = sonDiferentes(oValorEnt, oValorSal);
							if (valorDiferente != null)
								hResultado.put(clave, valorDiferente);
						}
						hSal.remove(clave);
					}
					else
					{
						hResultado.put(clave, null);
					}
				}
				else
				{
					hResultado.put(clave, null);
				}
			}
			if (myLog.isDebugEnabled())myLog.debug("hSal nuevo" + hSal);
			
			// Claves que solo aparecen en el mapa posterior; el indicador de menor solo cuenta si vale "S"
			if (!hSal.isEmpty())
			{
				Iterator it2 = hSal.keySet().iterator();
				while (it2.hasNext())
				{
					Object oClave = it2.next();
					if (hSal.get(oClave) != null && (!oClave.toString().equalsIgnoreCase("CAM_PFS_IND_MIN")
							|| (oClave.toString().equalsIgnoreCase("CAM_PFS_IND_MIN")
									&& hSal.get(oClave).toString().equalsIgnoreCase("S"))))
					{
						hResultado.put(oClave, hSal.get(oClave));
					}
				}
			}
			return hResultado;
		}
		catch(Exception e)
		{
			if (myLog.isDebugEnabled())myLog.debug(e+"obtenerCambios(Object oIni, Object oPos). Excepción."+
					"\n oIni:"+oIni+
					"\n oPos:"+oPos);
			return null;
		}
	}
	
	/**
	 * Returns the after value when the two values differ, or null otherwise. When only the before
	 * value is null, the after value is returned; when only the after value is null, the null it
	 * returns reads as no change. Lists go to diferenciasArray, maps are compared with equals, and
	 * strings are compared ignoring case.
	 */
	public Object sonDiferentes(Object oValor1, Object oValor2)
	{
		try
		{
			ArrayList alAux1 = new ArrayList();
			ArrayList alAux2 = new ArrayList();
			HashMap hAux1 = new HashMap();
			HashMap hAux2 = new HashMap();
			String str1 = new String();
			String str2 = new String();
			
			if ((oValor1 == null && oValor2 != null) || (oValor1 != null && oValor2 == null))
				return oValor2;
			
			// isInstance checks whether a plain ArrayList, HashMap or String fits the value's
			// runtime class, so subclasses of ArrayList or HashMap end at the null return for
			// non-strings.
			if (oValor1.getClass().isInstance(alAux1) && oValor2.getClass().isInstance(alAux1))
			{
				alAux1 = (ArrayList)oValor1;
				alAux2 = (ArrayList)oValor2;
				return diferenciasArray(alAux1, alAux2);
			}
			if (oValor1.getClass().isInstance(hAux1) && oValor2.getClass().isInstance(hAux1))
			{
				hAux1 = (HashMap)oValor1;
				hAux2 = (HashMap)oValor2;
				if (esDiferente(hAux1, hAux2))
					return oValor2;
				return null;
			}
			if (!oValor1.getClass().isInstance(str1) || !oValor2.getClass().isInstance(str1))
				return null;
			
			str1 = (String)oValor1;
			str2 = (String)oValor2;
			if (!esDiferente(str1, str2))
				return null;
			return oValor2;
		}
		catch(Exception e)
		{
			myLog.error(e+"sonDiferentes(Object oValor1, Object oValor2). Excepción."+
					"\n oValor1:"+oValor1+
					"\n oValor2:"+oValor2);
			return null;
		}
	}
	
	/**
	 * When both lists exist, returns the after list's rows marked "2", then "1", then "3", or null
	 * if there are none; the before list's contents are not compared. When exactly one list is
	 * null, returns the after list.
	 */
	public Object diferenciasArray(ArrayList alEnt, ArrayList alSal)
	{
		if (alEnt != null && alSal != null)
		{
			ArrayList diferencias = new ArrayList();
			List alBorr = obtenerBorrados(alSal);
			if (alBorr != null && !alBorr.isEmpty())
				diferencias.addAll(alBorr);
			List alMod = obtenerModificados(alSal);
			if (alMod != null && !alMod.isEmpty())
				diferencias.addAll(alMod);
			List alIns = obtenerInsertados(alSal);
			if (alIns != null && !alIns.isEmpty())
				diferencias.addAll(alIns);
			if (diferencias.isEmpty())
				return null;
			return diferencias;
		}
		if ((alEnt != null && alSal == null) || (alEnt == null && alSal != null))
			return alSal;
		return null;
	}
	
	/**
	 * Reports a difference when the after list has rows marked deleted, modified or inserted, or
	 * when the two sizes differ. One null list counts as different; two null lists do not.
	 */
	public boolean esDiferente(ArrayList alEnt, ArrayList alSal)
	{
		if (myLog.isDebugEnabled())myLog.debug("alEnt" + alEnt);
		if (myLog.isDebugEnabled())myLog.debug("alSal" + alSal);
		if (alEnt != null && alSal != null)
		{
			List alBorr = UtilesInfo.obtenerBorrados(alSal);
			List alMod = UtilesInfo.obtenerModificados(alSal);
			List alIns = UtilesInfo.obtenerInsertados(alSal);
			if ((alBorr != null && !alBorr.isEmpty()) || (alMod != null && !alMod.isEmpty())
					|| (alIns != null && !alIns.isEmpty()))
				return true;
			if (alEnt.size() != alSal.size())
				return true;
			return false;
		}
		if ((alEnt != null && alSal == null) || (alEnt == null && alSal != null))
			return true;
		return false;
	}
	
	public boolean esDiferente(HashMap hEnt, HashMap hSal)
	{
		if (myLog.isDebugEnabled())myLog.debug("hEnt" + hEnt);
		if (myLog.isDebugEnabled())myLog.debug("hSal" + hSal);
		return !hEnt.equals(hSal);
	}
	
	/**
	 * Compares strings ignoring case, with a single space treated as equal to null. For example, "
	 * " against null and "abc" against "ABC" are both not different.
	 */
	public boolean esDiferente(String sEnt, String sSal)
	{
		if (myLog.isDebugEnabled())myLog.debug("sEnt:" + sEnt + " sSal:" + sSal);
		if (sEnt == null && sSal.equalsIgnoreCase(" "))
			return false;
		if (sEnt.equalsIgnoreCase(" ") && sSal == null)
			return false;
		return !sEnt.equalsIgnoreCase(sSal);
	}
	
	/**
	 * Returns the first row of the demand's occupational training with the same type, area and
	 * family and a matching speciality, where two nulls also match. That row is live, so marking
	 * it changes the demand. With no match it returns a new empty map.
	 */
	private HashMap obtenerFormacionOcupacional(InfoDem infoDem, HashMap infoForOcu)
	{
		
		List formOcup = infoDem.getFormacionOcupacional();
		String sEspecInfoForOcuDem = (String) infoForOcu.get("CAM_DEM_ESP_FOR");
		
		
		for(int i=0; i<formOcup.size(); i++)
		{
			HashMap hInfoForOcu = (HashMap) formOcup.get(i);
			
			String sEspecInfoForOcu = (String) hInfoForOcu.get("CAM_DEM_ESP_FOR");
			
			if ( hInfoForOcu.get("CAM_DEM_IND_TIP_FOR").equals(infoForOcu.get("CAM_DEM_IND_TIP_FOR")) &&
					hInfoForOcu.get("CAM_DEM_ARE_CON").equals(infoForOcu.get("CAM_DEM_ARE_CON")) &&
					hInfoForOcu.get("CAM_DEM_FAM_PRO").equals(infoForOcu.get("CAM_DEM_FAM_PRO")) &&
					((sEspecInfoForOcu == null && sEspecInfoForOcuDem == null) ||
							(sEspecInfoForOcu != null && sEspecInfoForOcuDem != null &&
									sEspecInfoForOcu.equals(sEspecInfoForOcuDem))))
			{
				return hInfoForOcu;
			}
		}
		return new HashMap(); 
	}
	/**
	 * Returns the rows whose CAM_ESTADO is "2"; rows without the key are skipped, and a null list
	 * gives an empty list.
	 */
	private List obtenerBorrados(List hijas)
	{
		List borrados = new ArrayList();
		if ( hijas != null )
		{
			for(int i=0; i<hijas.size(); i++)
			{
				if (((Map)hijas.get(i)).containsKey("CAM_ESTADO") && ((String) ((Map)hijas.get(i)).get("CAM_ESTADO")).equalsIgnoreCase("2"))
					borrados.add(hijas.get(i));
			}
		}
		return borrados;
	}
	
	/**
	 * Returns the rows whose CAM_ESTADO is "1", following the same rules as obtenerBorrados.
	 */
	private List obtenerModificados(List hijas)
	{
		List modificados = new ArrayList();
		if ( hijas != null )
		{
			for(int i=0; i<hijas.size(); i++)
			{
				if (((Map)hijas.get(i)).containsKey("CAM_ESTADO") && ((String) ((Map)hijas.get(i)).get("CAM_ESTADO")).equalsIgnoreCase("1"))
					modificados.add(hijas.get(i));
			}
		}
		return modificados;
	}
	
	/**
	 * Returns the rows whose CAM_ESTADO is "3", following the same rules as obtenerBorrados.
	 */
	private List obtenerInsertados(List hijas)
	{
		List insertados = new ArrayList();
		if ( hijas != null )
		{
			for(int i=0; i<hijas.size(); i++)
			{
				if (((Map)hijas.get(i)).containsKey("CAM_ESTADO") && ((String) ((Map)hijas.get(i)).get("CAM_ESTADO")).equalsIgnoreCase("3"))
					insertados.add(hijas.get(i));
			}
		}
		return insertados;
	}
	
	/**
	 * Modifies the demand through the services layer using the flat map in slot 0. It first
	 * queries the demand by code and document. Non-empty ERRORES, or any informational messages,
	 * stop it before the modification. MODI_DEP_ECON sends the request fields unchanged, and the
	 * other key first renames the new scope rows. Service errors are copied into the process error
	 * map, and any exception adds ERDEM0002 without logging.
	 */
	private InterfaceInfoProceso procesarModificacionOracle() {
		myLog.debug("procesarModificacionOracle");
		SrvServiciosDem srv = new SrvServiciosDem( m_iip, m_isu, null );
		Map data = (Map)m_iip.getDatos(0);
		Map retorno = new HashMap();
		try 
		{
			Map mConsDem = srv.consultaDemPerModificacio(
					(String)data.get("CAM_PFS_COD")
					,(String)data.get("CAM_PFS_TIP_DOC")
					,(String)data.get("CAM_PFS_NUM_DOC")
					,(String)data.get("CAM_PFS_LET_DOC")
					);
			myLog.debug( "procesarModificacionOracle mConsDem->" + mConsDem );
			Map errInformatius = (Map)mConsDem.get( "INFORMATIUS" );
			// Errors from the query, or any informational block, mean no modification is
			// attempted. IRDEM0004 in either informational map only changes the local result.
			if ( mConsDem.get( "ERRORES" ) != null && ! ((Map)mConsDem.get( "ERRORES" )).isEmpty() )
			{
				retorno = mConsDem;
			}
			else if ( errInformatius != null && ! errInformatius.isEmpty() )
			{
				InfoError errorInformatius = (InfoError)errInformatius.get("ERRORES");
				InfoError errorTradInformatius = (InfoError)errInformatius.get("ERRORES_TRADUCCION");
				if ( ( errorInformatius != null
						&& !((Map)errorInformatius).isEmpty()
						&& errorInformatius.contieneError("IRDEM0004") )
						||
						( errorTradInformatius != null
								&& !((Map)errorTradInformatius).isEmpty()
								&& errorTradInformatius.contieneError("IRDEM0004") ) )
				{
					retorno = mConsDem;
				}
			}
			else if ( m_iip.getClave().equals("MODI_DEP_ECON") )
			{
				Map mInfoDem = (Map) mConsDem.get("infoDem");
				Map mNiv = (Map)mInfoDem.get("INDICADORES_NIVEL");
				Map mapAltresCamps = new HashMap();
				myLog.debug( "procesarModificacionOracle data->" + data );
				mapAltresCamps.putAll( data );
				retorno = srv.modifDemAltresCamps( mapAltresCamps, mConsDem, mNiv );
				if ( retorno.get( "ERRORES" ) != null && ! ((Map)retorno.get( "ERRORES" )).isEmpty() )
				{
					List lstErrores = ((List)((Map)retorno.get( "ERRORES" )).get("ERRORES"));
					m_iip.getMapaMsgErrores().addError(lstErrores);
				}
			}
			else
			{
					
				Map mInfoDem = (Map) mConsDem.get("infoDem");
				Map mNiv = (Map)mInfoDem.get("INDICADORES_NIVEL");	
				Map mapAltresCamps = new HashMap();
				// Each AGR_DEM_AMB_RES_NUE row is rebuilt under the field names without the _NUE
				// suffix, for example CAM_DEM_PAI_ABR_NUE becoming CAM_DEM_PAI_ABR, with
				// CAM_ESTADO copied as is. The new list replaces the old key in the request map
				// itself.
				if(data.containsKey("AGR_DEM_AMB_RES_NUE")){
					List listARNue = (List)data.get("AGR_DEM_AMB_RES_NUE");
					List listAR = new ArrayList();
					for(int i=0;i<listARNue.size();i++){
						Map arNue = (Map)listARNue.get(i);
						Map ar = new HashMap();
						ar.put("CAM_PK_AGR_DEM_AMB_RES",arNue.get("CAM_PK_AGR_DEM_AMB_RES_NUE"));
						ar.put("CAM_DEM_PAI_ABR",arNue.get("CAM_DEM_PAI_ABR_NUE"));
						ar.put("CAM_DEM_COM_ABR",arNue.get("CAM_DEM_COM_ABR_NUE"));
						ar.put("CAM_DEM_PRO_ABR",arNue.get("CAM_DEM_PRO_ABR_NUE"));
						ar.put("CAM_DEM_ISL_ABR",arNue.get("CAM_DEM_ISL_ABR_NUE"));
						ar.put("CAM_DEM_ENT_SUP_ABR",arNue.get("CAM_DEM_ENT_SUP_ABR_NUE"));
						ar.put("CAM_DEM_MUN_ABR",arNue.get("CAM_DEM_MUN_ABR_NUE"));
						ar.put("CAM_DEM_CPS_ABR",arNue.get("CAM_DEM_CPS_ABR_NUE"));
						ar.put("CAM_DEM_LOC_ABR",arNue.get("CAM_DEM_LOC_ABR_NUE"));
						ar.put("CAM_ESTADO",arNue.get("CAM_ESTADO"));
						listAR.add(ar);
					}
					data.put("AGR_DEM_AMB_RES", listAR);
					data.remove("AGR_DEM_AMB_RES_NUE");	
				}
				myLog.debug( "procesarModificacionOracle data->" + data );
				mapAltresCamps.putAll(data);
				retorno = srv.modifDemAltresCamps( mapAltresCamps, mConsDem, mNiv );
				myLog.debug( "procesarModificacionOracle retorno->" + retorno );
				if ( retorno.get( "ERRORES" ) != null && ! ((Map)retorno.get( "ERRORES" )).isEmpty() )
				{
					List lstErrores = ((List)((Map)retorno.get( "ERRORES" )).get("ERRORES"));
					m_iip.getMapaMsgErrores().addError(lstErrores);
				}
			}
		}
		catch (Exception e) 
		{
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		// Slot 0 is set back to the request map, including any scope rows renamed above.
		m_iip.getDatos().clear();
		m_iip.addDatos(data);
		return m_iip;
	}
 
}

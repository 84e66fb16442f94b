/*
 * Renews, in batch, the demands of job seekers with special disability, but only when the session
 * value DMD_TRA_DIS_ESP is "S". realizaAccion passes the process name
 * "RENOVACION_AUTO_DISCAPACIDAD" to procesarRenovacionDiscapacidadAutomatica. That method queries
 * pending demands in repeated passes and renews each one in its own UserTransaction. It records
 * failures once per person code. Renewed demands are grouped by managing entity with
 * agruparDemandasEG, and enviarMensaje sends each entity a message with an attached file. The
 * renewed list is then given to SrvEmitirDarde, and the TOTAL/OK/KO counts are written into the
 * shared m_iip, which every path returns.
 */
package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.T3Util;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.comunicaciones.SicasWatchDog;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * One instance carries the process info and session given to its constructor and returns that same
 * m_iip object, with messages and result data added to it.
 */
public class SrvRenovacionDiscapacidadAutomatica implements
		InterfaceAcciones {

	Logger									myLog	= Logger
																																.getLogger(getClass());

	/**
	 * Read for the process name and written with error messages, informative messages and result
	 * maps; it is the object every path of realizaAccion returns.
	 */
	protected InterfaceInfoProceso		m_iip	= null;
	/**
	 * Supplies configuration values, entity identifiers and the user path, and is passed to every
	 * facade and helper call.
	 */
	protected InterfaceSesionUsuario	m_isu	= null;
	public SrvRenovacionDiscapacidadAutomatica(InterfaceInfoProceso _iip,
			InterfaceSesionUsuario _isu) {
		m_iip = _iip;
		m_isu = _isu;
	}

	/**
	 * Any other process name falls through and returns m_iip untouched. A null process name throws
	 * inside the try and ends in the catch. Exceptions, including the one the worker rethrows
	 * after writing its KO data, are logged and turned into error ERDEM0002 under CAM_ERR, so the
	 * caller never receives an exception.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {

			if (myLog.isDebugEnabled())
				myLog.debug("llegamos al servidor de renovación");
			String sProceso = m_iip.getProceso();

			if (myLog.isDebugEnabled())
				myLog.debug("Servidor de Renovación de Demandantes con Discapacidad Especial. Proceso: " + sProceso);

			if ( sProceso.equals("RENOVACION_AUTO_DISCAPACIDAD")){
				return procesarRenovacionDiscapacidadAutomatica();
			}
			

		} catch (Exception e) {
			myLog.error(
					e + "realizaAccion(). Excepción."
							+ "\n m_iip.getProceso():" + m_iip.getProceso());
			m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
		}

		if (myLog.isDebugEnabled())
			myLog.debug("Informacion del proceso devuelto" + m_iip);
		return m_iip;

	}

	/**
	 * Returns early, with no counts written, when the flag is not "S" or when the communication
	 * check fails. Otherwise it loops over query passes, then messages the entities, emits the
	 * renewed list, and fills the totals.
	 */
	private InterfaceInfoProceso procesarRenovacionDiscapacidadAutomatica()
			throws Exception {

		UserTransaction ut = null;
		EJBFachadaDemanda fachada = null;

		UtilesServidorDem utilServDem = new UtilesServidorDem();
		ArrayList aDemandas = new ArrayList();
		// These start at zero so that a failure before the first query reports TOTAL and KO as "0"
		// in the outer catch.
		int iTotal = 0;
		String sTotal = "0";
		String sTratDisc = "";
		// Holds the first failing demand of each person code, in order of failure, and is the
		// source for the attachment of the final message.
		List listaDemandasErrorRenoDisc=new ArrayList();
		try 
		{
			sTratDisc = m_isu.getValor("DMD_TRA_DIS_ESP");
			// The comparison ignores case, so "s" also continues; null or any other value skips
			// the whole process.
			if (sTratDisc == null || !sTratDisc.equalsIgnoreCase("S"))
			{
				return m_iip;
			}

			// The watchdog is checked only when UtilesReglas.conexionTuxedo() is true; a false
			// result from SicasWatchDog.getTuxedo() then stops the process with
			// ERR_BATCH_SENSE_COMUNIC.
			if (UtilesReglas.conexionTuxedo()) 
			{
				if (!SicasWatchDog.getTuxedo()) {
					m_iip.getMapaMsgErrores().addError("ERR_BATCH_SENSE_COMUNIC");
					return m_iip;
				}
			}
			InitialContext context = new InitialContext();
			// One UserTransaction is looked up and reused: it is begun for each demand and ended
			// by exactly one commit or rollback on that demand's path.
			ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction");
			fachada = FactoriaDemanda.getFachadaDemanda();

			aDemandas = (ArrayList) fachada.consultarDemRenovacionAutomaticaDemandantesDiscapacitados(1000, m_isu, "DEM", "RENOVACION_AUTO_DISCAPACIDAD");

			if(myLog.isDebugEnabled())myLog
					.debug("Lista de demandas" + aDemandas);
			List listaDemandasRenovadas=new ArrayList();
			// Keyed by CAM_PFS_COD, so a person failing on several demands or in several passes is
			// counted and listed once.
			HashMap hDemandasError = new HashMap();

			int iDemNoOK = 0;
			int iDemOK = 0;

			if (aDemandas!=null){
				// This value is provisional; the final total is recomputed after all passes.
				iTotal = aDemandas.size();
				sTotal = iTotal + "";
			}

			// With a null or empty first result the loop is skipped. The total is then 0 and
			// equals iDemOK, so the OK branch reports TOTAL "0".
			if((aDemandas!=null) && (aDemandas.size()>0) )
			{
				int k =0;
				int iDemOKAntes = 0;
				int iTamPasada = 0;
				do 
				{
					// A re-query that returns null or an empty list ends the loop here.
					if((aDemandas==null) || (aDemandas.size()<=0)) break;

					k++;
					// Snapshots taken before the pass; the loop condition uses them to measure how
					// many demands this pass renewed.
					iDemOKAntes = iDemOK;
					iTamPasada = aDemandas.size();
					if(myLog.isDebugEnabled()) myLog.debug("Transaccion nº:" + k);
					List listaDemandasDarde=new ArrayList();
					for(int i = 0; i < aDemandas.size(); i++) 
					{
						InfoDem oInfoDem = (InfoDem) aDemandas.get(i);
						try 
						{
							List listaDemandas = new ArrayList();
							// Beginning a transaction for each demand means a failure undoes only
							// that demand's changes and leaves earlier commits intact.
							ut.begin();
							if(myLog.isDebugEnabled()) myLog.debug("Transaccion " + k + " + iteracion " + i);
							if(myLog.isDebugEnabled()) myLog.debug("Información de Demanda" + oInfoDem);

							boolean bProcedeError = false;

							boolean discapacidadEspecial = true;
							String sFechaInicioCalculo = null;
							String sFechaProximaRenovacionPrevista = null;
							ArrayList aFechasProximaRenovacion = null;
							HashMap hm = null;

							aFechasProximaRenovacion = (ArrayList) oInfoDem.getProximaRenovacion();

							// The calculation starts from the CAM_DEM_FEC_PRO_REN_SIC value of the
							// first scheduled entry, or from the system date when the demand has
							// no entries.
							if (aFechasProximaRenovacion != null && aFechasProximaRenovacion.size() > 0)
							{
								hm = (HashMap) aFechasProximaRenovacion.get(0);
								sFechaInicioCalculo = (String)hm.get("CAM_DEM_FEC_PRO_REN_SIC");
							}
							else
							{
								sFechaInicioCalculo = UtilesServidorReglas.getFechaSistemaAsString();
							}

							EJBFachadaPersonaFisica fachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
							InfoPfs oInfoPfs = null;
							// The person facade is removed in the finally block even when the
							// query throws.
							try {
								oInfoPfs = fachadaPfs.consultaPersonaFisicaCompleta(m_isu,(String) oInfoDem.get("CAM_PFS_COD"));
							} finally {
								fachadaPfs.remove();
							}
							// The person's document fields are copied onto the demand before the
							// check and the renewal that follow use the demand.
							oInfoDem.put("CAM_PFS_TIP_DOC", oInfoPfs.get("CAM_PFS_TIP_DOC"));
							oInfoDem.put("CAM_PFS_NUM_DOC", oInfoPfs.get("CAM_PFS_NUM_DOC"));
							oInfoDem.put("CAM_PFS_LET_DOC", oInfoPfs.get("CAM_PFS_LET_DOC"));

							// A true result means this demand is not renewed: its transaction is
							// rolled back and the demand is recorded as failed for its person.
							if (utilServDem.elinimarRenoDiscaOcupAutAdm(m_iip, m_isu, oInfoDem, sFechaInicioCalculo,oInfoPfs))
							{
								// Rollback and commit are attempted only when transaccionActiva
								// reports an active transaction.
								if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))
								{
									ut.rollback();
								}

								String per_cod = (String) oInfoDem.get("CAM_PFS_COD");
								// Only the first failure per person is stored; later failing
								// demands of the same person are not listed again.
								if(!hDemandasError.containsKey(per_cod))
								{
									hDemandasError.put(per_cod, oInfoDem);
									listaDemandasErrorRenoDisc.add(oInfoDem);
								}
							}
							else
							{
								// A non-null result marks the first entry with CAM_ESTADO "2" and
								// moves the start to the second entry's date. If there is no
								// second entry, the start becomes the system date. For example,
								// entries [A, B] start the calculation from B.
								HashMap accionSelladoIntensivo = UtilesDem.comprobarAccionSelladoIntensivo(m_iip.getInterfaceTV(), (ArrayList) oInfoDem.getAccionesControl(), sFechaInicioCalculo);
								if (accionSelladoIntensivo != null)
								{
									if (aFechasProximaRenovacion != null && aFechasProximaRenovacion.size() > 1)
									{
										((Map) aFechasProximaRenovacion.get(0)).put("CAM_ESTADO","2");

										hm = (HashMap) aFechasProximaRenovacion.get(1);
										sFechaInicioCalculo = (String)hm.get("CAM_DEM_FEC_PRO_REN_SIC");
									}
									else
									{
										if (aFechasProximaRenovacion != null && aFechasProximaRenovacion.size() > 0)
										{
											((Map) aFechasProximaRenovacion.get(0)).put("CAM_ESTADO","2");
										}

										sFechaInicioCalculo = UtilesServidorReglas.getFechaSistemaAsString();
									}
								}

								sFechaProximaRenovacionPrevista = null;

								// The list is re-read after the state change, and the expected
								// date still comes from entry 0. With [A, B] and a match above,
								// the start is B and the expected date is A.
								aFechasProximaRenovacion = (ArrayList) oInfoDem.getProximaRenovacion();
								if (aFechasProximaRenovacion != null && aFechasProximaRenovacion.size() > 0)
								{
									hm = (HashMap) aFechasProximaRenovacion.get(0);
									sFechaProximaRenovacionPrevista = (String)hm.get("CAM_DEM_FEC_PRO_REN_SIC");
								}
								else
								{
									sFechaProximaRenovacionPrevista = UtilesServidorReglas.getFechaSistemaAsString();
								}

								// Renewal metadata is set from the session, and
								// CAM_DEM_FEC_REA_REN is set to the current system date.
								oInfoDem.put("CAM_DEM_UAG_REN", m_isu.getCodigoUAGEntidadGestora());
								oInfoDem.put("CAM_DEM_ID_ENT_GES_REN", m_isu.getIdEntidadGestora());
								oInfoDem.put("CAM_DEM_ACC_REN", "23");
								oInfoDem.put("CAM_DEM_MED_REN", "3");
								oInfoDem.put("CAM_DEM_FEC_REA_REN",UtilesServidorReglas.getFechaSistemaAsString());

								oInfoDem.put("CAM_DEM_FEC_PRE_REN",sFechaProximaRenovacionPrevista);

								// Builds the time as zero-padded HHmm; 9:05 becomes "0905".
								Fecha oFechaActual = new Fecha();
								String horaAct=new Integer(oFechaActual.getHora()).toString();
								if (horaAct.length()<2){
									String horaActAux="0"+horaAct;
									horaAct=horaActAux;
								}
								String minutoAct=new Integer(oFechaActual.getMinuto()).toString();
								if (minutoAct.length()<2){
									String minutoActAux="0"+minutoAct;
									minutoAct=minutoActAux;
								}
								String oHoraActual=horaAct+minutoAct;

								oInfoDem.put("CAM_DEM_HOR_DAR",oHoraActual);

								// The returned map supplies PER_RENOV, the period, and
								// GRP_PROX_RENOV, the new list of scheduled entries.
								HashMap hmDatosProximaRenovacion = utilServDem.calcularProximaRenovacion(m_iip, m_isu, oInfoDem, discapacidadEspecial, sFechaInicioCalculo, oInfoPfs);

								// The update check reads the previous period and dates, so it runs
								// before they are overwritten.
								boolean bProcedeActualizar = procedeActualizarFechasRenovacion(oInfoDem, hmDatosProximaRenovacion);
								oInfoDem.put("CAM_DEM_ULT_PER_REN_CAL", hmDatosProximaRenovacion.get("PER_RENOV")); 
								// The demand's scheduled entries are replaced by the computed
								// list, so the failure branches below record the demand with the
								// new dates.
								oInfoDem.setProximaRenovacion((ArrayList)hmDatosProximaRenovacion.get("GRP_PROX_RENOV"));

								String tipoDoc =(String)oInfoPfs.get("CAM_PFS_TIP_DOC");
								// Extranjeros: la proxima renovacion calculada debe ser posterior a la fecha actual
								if(tipoDoc.equals("E") ||tipoDoc.equals("W") ){
									if(myLog.isDebugEnabled()) myLog.debug("************ Extranjeros fase 3b Validación renovación automatica desde procesos online ");

									ArrayList aFechasProxRenoAux = (ArrayList)hmDatosProximaRenovacion.get("GRP_PROX_RENOV");
									int j = 0;
									if(myLog.isDebugEnabled()) myLog.debug("************ realizarRenovacion:  aFechasProxRenoAux "+ aFechasProxRenoAux);
									String sEstado = null;
									boolean encontrado = false;
									Fecha fFechaProxReno = null;

									// The first entry with state "3" is searched for, then, if
									// there is none, the first with state "0". For states [2, 0,
									// 3] the entry at index 2 is chosen.
									while( j<aFechasProxRenoAux.size() && !encontrado ){
										sEstado = (String)((HashMap)aFechasProxRenoAux.get(j)).get("CAM_ESTADO");
										encontrado = sEstado.equals("3"); 
										if (encontrado){
											fFechaProxReno = new Fecha((String)((HashMap)aFechasProxRenoAux.get(j)).get("CAM_DEM_FEC_PRO_REN_SIC"));
										}else{
											j++;
										}
									}
									if (!encontrado){
										j = 0;
										while( j<aFechasProxRenoAux.size() && !encontrado ){
											sEstado = (String)((HashMap)aFechasProxRenoAux.get(j)).get("CAM_ESTADO");
											encontrado = sEstado.equals("0"); 
											if (encontrado){
												fFechaProxReno = new Fecha((String)((HashMap)aFechasProxRenoAux.get(j)).get("CAM_DEM_FEC_PRO_REN_SIC"));
											}else{
												j++;
											}
										}
									}
									Fecha fechaSistema = new Fecha(); 
									// Both dates are set to midnight so the comparison is by day
									// only; fFechaComparacion refers to the same object as
									// fechaSistema.
									fechaSistema.ponerHoraMinutoSegundo(0, 0, 0); 
									fFechaProxReno.ponerHoraMinutoSegundo(0, 0, 0);
									Fecha fFechaComparacion = fechaSistema; 
									fFechaComparacion.ponerHoraMinutoSegundo(0, 0, 0);
									if(myLog.isDebugEnabled()) myLog.debug("************ Fecha de proxima renovacion calculada "+ fFechaProxReno);
									if(myLog.isDebugEnabled()) myLog.debug("************ Fecha Actual "+ fechaSistema );

									// A result of zero or less rejects the demand. It is rolled
									// back and recorded as failed, and no renewal is written.
									if (fFechaProxReno.comparaFechas(fFechaComparacion)<=0){
										if(myLog.isDebugEnabled()) myLog.debug(" La fecha calculada de proxima renovacion es anterior a la del proceso ");
										bProcedeError = true;

										if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))
										{
											ut.rollback();
										}

										String per_cod = (String) oInfoDem.get("CAM_PFS_COD");
										if(!hDemandasError.containsKey(per_cod))
										{
											hDemandasError.put(per_cod, oInfoDem);
											listaDemandasErrorRenoDisc.add(oInfoDem);
										}
									}
								}

								// Only the document-type check sets bProcedeError, so every other
								// demand reaching here is sent to modificarRenovacion.
								if(!bProcedeError){
									if (bProcedeActualizar){
										listaDemandasDarde.add(oInfoDem);
									}

									if(myLog.isDebugEnabled()) myLog.debug("Ejecucion de la Modificacion de las Renovaciones");
									if(myLog.isDebugEnabled()) myLog.debug("demandas a renovar"+listaDemandas);
									// The facade returns the updated demand. Errors on it roll the
									// demand back and record it as failed; otherwise the demand is
									// committed, added to the renewed list, and counted in iDemOK.
									oInfoDem = fachada.modificarRenovacion(oInfoDem, m_isu);

									if (oInfoDem.getErrores() != null && !oInfoDem.getErrores().isEmpty())
									{
										if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))
										{
											ut.rollback();
										}

										String per_cod = (String) oInfoDem.get("CAM_PFS_COD");
										if(!hDemandasError.containsKey(per_cod))
										{
											hDemandasError.put(per_cod, oInfoDem);
											listaDemandasErrorRenoDisc.add(oInfoDem);
										}
									}
									else
									{
										if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))
										{
											ut.commit();
										}
										listaDemandasRenovadas.add(oInfoDem);
										iDemOK ++;
									}
								}
							}
						}
						catch (Exception e)
						{
							// Any exception for one demand is logged, its transaction rolled back,
							// and its person recorded as failed; the loop continues with the next
							// demand.
							myLog.error(
									e + "procesarRenovacionDiscapacidadAutomatica(). Excepción(1)."
											+ "\n oInfoDem:" + oInfoDem
											+ "\n i:" + i);

							if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))
							{
								ut.rollback();
							}

							String per_cod = (String) oInfoDem.get("CAM_PFS_COD");
							if(!hDemandasError.containsKey(per_cod))
							{
								hDemandasError.put(per_cod, oInfoDem);
								listaDemandasErrorRenoDisc.add(oInfoDem);
							}
						}
					}

					// The loop repeats when this result is null or larger than the previous size
					// minus the demands renewed in the pass. For example, a pass of 1000 that
					// renews 990 continues only if more than 10 demands come back. A null result
					// repeats and then stops at the break.
					aDemandas = (ArrayList) fachada.consultarDemRenovacionAutomaticaDemandantesDiscapacitados(1000, m_isu, "DEM", "RENOVACION_AUTO_DISCAPACIDAD");
				// se repite mientras queden demandas pendientes que no hayan dado error
				} while(((aDemandas == null) || (aDemandas.size() > iTamPasada - (iDemOK - iDemOKAntes))));
			}

			if (!listaDemandasRenovadas.isEmpty())
			{
				// Renewed demands are grouped by managing entity and messaged only when at least
				// one demand was renewed.
				Map hListaDemandasEG = agruparDemandasEG(listaDemandasRenovadas);
				enviarMensaje(hListaDemandasEG);
			}

			// SrvEmitirDarde always receives the renewed list under "listaIdDem", even an empty
			// one; its returned InfoProceso is kept only in ip and not merged into m_iip.
			InfoProceso ip = new InfoProceso("DEM", "EMITIR_DARDE", "", "EMITIR_LISTA_DARDE", m_isu);
			HashMap hDatosPantalla=new HashMap();
			hDatosPantalla.put("listaIdDem", listaDemandasRenovadas);
			ip.addDatos(hDatosPantalla);
			ip = (InfoProceso) new SrvEmitirDarde(ip, m_isu, null).realizaAccion();

			// iTotal counts the demands renewed in every pass plus the persons that failed.
			iTotal = iDemOK + hDemandasError.size();
			sTotal = iTotal + "";
			// Equality holds only when no person failed, so TOTAL and OK are both the renewed
			// count.
			if (iTotal==iDemOK){
				if(myLog.isDebugEnabled()) myLog.debug("procesarRenovacionDiscapacidadAutomatica(), han ido todas bien");
				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");

				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
				hmFi.put("TOTAL", sTotal);
				hmFi.put("OK", sTotal);
				m_iip.addDatos(hmFi);
			}else{

				// Error demands and error persons are stored together, so the error list is
				// non-empty whenever this branch runs.
				if(iTotal>iDemOK){
					if(myLog.isDebugEnabled())myLog.debug("procesarRenovacionDiscapacidadAutomatica(), NO han ido todas bien");
					if (!listaDemandasErrorRenoDisc.isEmpty())
					{
						if(myLog.isDebugEnabled())myLog.debug("procesarRenovacionDiscapacidadAutomatica() Prepara el adjunto para el msj de finalizacion");
						HashMap hmFi = new HashMap();
						hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
						UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
						// The map returned by the helper replaces the one built just above; TOTAL,
						// OK, KO and ATTACH are then added to it.
						hmFi = uServDemAge.crearAdjuntoMensajeDemandas(listaDemandasErrorRenoDisc, "CAM_DEM_CAU_SIT_ACT", m_iip, m_isu);

						m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
						hmFi.put("TOTAL",sTotal);
						// KO is the number of distinct persons that failed, and OK is the total
						// minus KO. For example, 996 renewed with 4 failing persons
						// gives OK 996 and KO 4.
						iDemNoOK = hDemandasError.size(); 
						hmFi.put("OK",Integer.toString(iTotal - iDemNoOK));
						hmFi.put("KO",Integer.toString(iDemNoOK));
						hmFi.put("ATTACH",".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");
						m_iip.addDatos(hmFi);
					}
				}
			}
		}catch(Exception e)
		{
			// The total reported as KO is the last value of sTotal: "0", the size of the first
			// query, or the final total. The exception is rethrown, so realizaAccion also adds
			// ERDEM0002.
			myLog.error(e + "procesarRenovacionDiscapacidadAutomatica(). Excepción(2).");
			m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
			HashMap hmFi=new HashMap();
			hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
			hmFi.put("TOTAL",sTotal);
			hmFi.put("KO",sTotal);
			m_iip.addDatos(hmFi);

			throw e;
		}
		finally
		{
			// The demand facade is removed whether the run succeeds, fails, or returns early after
			// it was obtained.
			if (fachada != null)
			{
				fachada.remove();
			}
		}
		return m_iip;
	}

	/**
	 * Returns false only when the demand had more than one scheduled entry and its stored
	 * CAM_DEM_ULT_PER_REN_CAL equals the computed PER_RENOV. With stored "6", computed "6" and two
	 * entries, the result is false. With zero or one entry the result is always true.
	 */
	private boolean procedeActualizarFechasRenovacion(InfoDem oInfoDem, HashMap hmDatosProximaRenovacion) throws NumberFormatException
	{
        boolean procederActualizar = true;

        ArrayList aFechasProximaRenovacion = null;
        aFechasProximaRenovacion = (ArrayList) oInfoDem.getProximaRenovacion();

        if (aFechasProximaRenovacion != null && aFechasProximaRenovacion.size() > 1) 
        {
        	String periodoRenovCalc = (String)hmDatosProximaRenovacion.get("PER_RENOV");  

            String periodoRenovCalcAnt = (String)oInfoDem.get("CAM_DEM_ULT_PER_REN_CAL"); 

            if (periodoRenovCalcAnt!=null&&periodoRenovCalcAnt.equals(periodoRenovCalc))
            {
            	procederActualizar = false;
            }
        }        
        return procederActualizar;
	}
	
	/**
	 * Groups the demands by CAM_DEM_ID_ENT_GES_IA, keeping input order within each group; demands
	 * without that value share the null key. HashMap iteration gives the groups in no fixed order.
	 */
	private Map agruparDemandasEG(List aInfoDem)
	{
		HashMap retorno = new HashMap();
		
		for (int i=0;i<aInfoDem.size();i++)
        {
			InfoDem infoDem = (InfoDem)aInfoDem.get(i);
            String idEG = (String)infoDem.get("CAM_DEM_ID_ENT_GES_IA");
            if (retorno.containsKey(idEG))
            {
            	List aInfoDemAux = (List)retorno.get(idEG);
            	aInfoDemAux.add(infoDem);
            	retorno.put(idEG,aInfoDemAux);
            }
            else
            {
            	List aInfoDemAux = new ArrayList();
            	aInfoDemAux.add(infoDem);
            	retorno.put(idEG,aInfoDemAux);
            }
        }
		
		return retorno;
	}
	
	/**
	 * Writes one file per managing entity into the user path, named with the entity code, the
	 * current time as yyyyMMddHHmmss and ".txt". Message 207 is sent with that file attached. An
	 * exception for one entity is logged and the remaining entities are still sent theirs.
	 */
	private void enviarMensaje(Map hInfoDemEG)
	{
        try 
        {
            Iterator idEG = hInfoDemEG.keySet().iterator();
            
            // The path, the date format and the helper are shared by all entities; only the file
            // name and contents change per entity.
            String pathUsuario = m_isu.getPath();
            String formatoFic = "yyyyMMddHHmmss";
            UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
                
            while (idEG.hasNext()) 
            {
                String idEGIns = (String)idEG.next();
                try {
                Entidades entidad = new Entidades();
                String codEGIns = entidad.obtenerCodigoEntidadGestora(idEGIns);
                List aInfoDem = (List)hInfoDemEG.get(idEGIns);
                
				String fechaActual = UtilesServidorReglas.getFechaSistemaAsString();
				String fechaActualFic = utilServDemAgenda.obtenerFechaFormato(fechaActual, formatoFic);				
                // The name combines the entity code with the current time in yyyyMMddHHmmss, so
                // each file is written under its own name in the user path.
                String nombreFichero = codEGIns + "_" + fechaActualFic + ".txt";
				String pathFichero = pathUsuario + "/" + nombreFichero;                
                
                ArrayList aPerCod = new ArrayList();
                String codPer  = null;
                InfoPfs oInfoPfs = null;
                InfoDem oInfoDem = null;
                for(int i = 0; i < aInfoDem.size(); i++) 
                {
		           	oInfoDem = (InfoDem)aInfoDem.get(i);
		           	codPer = (String)oInfoDem.get("CAM_PFS_COD");
		           	aPerCod.add(codPer);
                }

                ArrayList aPfs = new ArrayList();
                ConsultasPfs lconsultasPfs= new  ConsultasPfs();
                // The file lines come from this result, so their count is the number of persons
                // returned, not the number of demands passed in. A null result becomes an empty
                // file and a count of 0, and the message is still sent.
                aPfs=(ArrayList) lconsultasPfs.consultaMultipleNombresPfsPorId(m_iip, m_isu, aPerCod);

	            if(myLog.isDebugEnabled()) myLog.debug("aPfs"+ aPfs);
                String tipDoc = null;
                String numDoc = null;
                String letDoc = null;
                String nombre = null;
                String apellido1 = null;
                String apellido2 = null;
                int numeroDemandas = 0;
                String contenidoFichero = "";
                
				if (aPfs == null)
				{
					aPfs = new ArrayList();
				}
				
				if(myLog.isDebugEnabled())
				{
				    myLog.debug("aPfs" + aPfs);
				}

          		for(int i = 0; i < aPfs.size(); i++) 
                {
		            oInfoPfs = (InfoPfs)aPfs.get(i);
                    tipDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
                    numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
                    letDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
                    nombre = (String)oInfoPfs.get("CAM_PFS_NOM");
                    apellido1 = (String)oInfoPfs.get("CAM_PFS_APE_1");
                    apellido2 = (String)oInfoPfs.get("CAM_PFS_APE_2");
                    // Each line has the form TYPE-NUMBER-LETTER SURNAME1 SURNAME2, NAME and ends
                    // with CR LF, also when there is no name.
                    if(tipDoc != null) contenidoFichero += tipDoc;
                    if(numDoc != null) contenidoFichero += "-" + numDoc;
                    if(letDoc != null) contenidoFichero += "-" + letDoc;
                   
                    if(apellido1 != null) contenidoFichero += " " + apellido1;
                    if(apellido2 != null) contenidoFichero += " " + apellido2;
                    if(nombre != null) contenidoFichero += ", " + nombre;
                    contenidoFichero += "\r\n";
                    numeroDemandas ++;
                }
                if(myLog.isDebugEnabled()) myLog.debug("contenido fichero "+ contenidoFichero);
                
                // The write result is only logged; the message below is sent whatever value is
                // returned.
                int res= T3Util.escribeFichero("usuarios", pathFichero, contenidoFichero);
                if(myLog.isDebugEnabled()) myLog.debug("resultado escritura de fichero "+ res);

                ArrayList aEG = new ArrayList();
                BigDecimal idMensaje = new BigDecimal("207");
                aEG.add(idEGIns);

                HashMap hDatosMensaje = new HashMap();
                // The count is sent as a string and equals the number of lines written to the
                // file.
                hDatosMensaje.put("CAM_DEM_NUM_DEM",(new Integer(numeroDemandas).toString()));

                utilServDemAgenda.enviarMensajeAgendaFicheroAdjunto(m_iip, aEG, idMensaje, hDatosMensaje, nombreFichero, pathFichero, m_isu);
                }
                catch (Exception e)
                {
                	// A failure for one entity is logged with its id, and the iteration goes on
                	// with the next entity.
                	myLog.error(e + "enviarMensaje(Map hInfoDemEG). Excepción."
        					+ "\n idEGIns:" + idEGIns);
                }
            }
        }
        catch (Exception e) 
        {
        	// Failures before the loop, such as reading the user path, stop all entities; they are
        	// only logged, and the renewal results stay as they were.
        	myLog.error(e + "enviarMensaje(Map hInfoDemEG). Excepción."
					+ "\n hInfoDemEG:" + hInfoDemEG);
        }
	} 	
}

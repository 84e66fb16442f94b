package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.datos.Entidades;
import local.datos.Usuarios;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDir;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoUsuario;
import net.obj.UtilesInfo;

import org.apache.log4j.Logger;

public class UtilesServidorDemCal{
	
	/**
	 * Per-instance log4j logger. Every debug message below is wrapped in isDebugEnabled, so the
	 * string concatenations, some of which print whole calendars, are only built when debug
	 * logging is on.
	 */
	Logger myLog = Logger.getLogger(this.getClass());
    
	public UtilesServidorDemCal(){
	}
	
	
	/**
	 * Entry point of the regeneration. Reads the EG's hours and interview length, regenerates the
	 * EG calendar, then each interviewer's calendar in the range, and stores the results in the
	 * first data map of oInfoProceso under "infoEnt" and "infoUsu". Problems are not thrown as
	 * results: codes go to the shared error map and oInfoProceso is still returned. A null
	 * oInfoUsuario makes every interviewer qualify for the per-interviewer handling below, and no
	 * "infoUsu" entry is written.
	 */
	public InterfaceInfoProceso regenerarCalendario(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoEntidad oInfoEntidad, InfoUsuario oInfoUsuario, String fechaInicio, String fechaFinRetorno) throws Exception{
    	if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: regenerarCalendario (retorna InterfaceInfoProceso)");
		}
    	// The first data entry must be a HashMap. It is reused as the result container and
    	// re-added after the data list is cleared at the end.
    	HashMap hDatosAux = (HashMap)oInfoProceso.getDatos(0);
    	InfoError infoError = oInfoProceso.getMapaMsgErrores();
    	InfoError infoAdvertencias = oInfoProceso.getMapaMsgAdvertencias();
    	// The facade is released either in the finally after the appointment query, where it is
    	// also set to null, or by the check before returning. On each normal path remove therefore
    	// runs once.
    	EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
    	new Entidades();
    	Fecha fechaInicioRetornoF = new Fecha(fechaInicio);
    	Fecha fechaFinRetornoF = null;
    	// A given end date is moved to 23:59 of that day and rewritten as a string, so later
    	// comparisons include every slot of the last day. An end given at 00:00 would otherwise
    	// leave out that day's 09:00 slots.
    	if(fechaFinRetorno!=null && !fechaFinRetorno.equals("")){
			fechaFinRetornoF = new Fecha(fechaFinRetorno);
			fechaFinRetornoF.ponerHoraMinutoSegundoMiliseg(23,59,0,0);
			fechaFinRetorno = new String(fechaFinRetornoF.toString());
		}
    	ArrayList calendarioRetorno = null;
    	ArrayList calendarioEGNuevo = new ArrayList();
    	
    	if(myLog.isDebugEnabled()){
			myLog.debug("fechaInicio:"+fechaInicio);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaFinRetorno:"+fechaFinRetorno);
		}
		
		Fecha fechaActualF = new Fecha();
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaActualF"+fechaActualF);
		}
		Fecha fechaInicioF = new Fecha(fechaInicio);
		int hFI = fechaInicioF.getHora();
		int mFI = fechaInicioF.getMinuto();
		fechaActualF.ponerHoraMinutoSegundoMiliseg(hFI,mFI,0,0);
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaActualF Nueva"+fechaActualF);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("Evento 1");
		}
    	// Stops with ERDEM0003 when there is no EG or it is flagged as not existing. In the second
    	// case the entity is still written back at the end, with a null calendar.
    	if (oInfoEntidad==null || !oInfoEntidad.getExiste()){
    		myLog.warn("No existe la EG "+"(Evento 2)");
    		infoError.addError("ERDEM0003");
    	}else{
			String horaInicioManana = (String)oInfoEntidad.get("CAM_SEG_HOR_INI_MAN");
			if(myLog.isDebugEnabled()){
				myLog.debug("horaInicioManana:"+horaInicioManana);
			}
			String horaFinManana = (String)oInfoEntidad.get("CAM_SEG_HOR_FIN_MAN");
			if(myLog.isDebugEnabled()){
				myLog.debug("horaFinManana:"+horaFinManana);
			}
			String horaInicioTarde = (String)oInfoEntidad.get("CAM_SEG_HOR_INI_TAR");
			if(myLog.isDebugEnabled()){
				myLog.debug("horaInicioTarde:"+horaInicioTarde);
			}
			String horaFinTarde = (String)oInfoEntidad.get("CAM_SEG_HOR_FIN_TAR");
			if(myLog.isDebugEnabled()){
				myLog.debug("horaFinTarde:"+horaFinTarde);
			}
			// Horario incorrecto: sin ninguna hora, o con un tramo (mañana/tarde) a medias
			if((horaInicioManana==null || horaInicioManana.equals("")) 
					&& (horaFinManana==null || horaFinManana.equals("")) 
					&& (horaInicioTarde==null || horaInicioTarde.equals("")) 
					&& (horaFinTarde==null || horaFinTarde.equals(""))
					||
					((horaInicioManana==null || horaInicioManana.equals("")) 
							&& (horaFinManana!=null && !horaFinManana.equals("")))
					||	
					((horaInicioTarde==null || horaInicioTarde.equals("")) 
						&& (horaFinTarde!=null && !horaFinTarde.equals("")))
					||
					((horaInicioManana!=null && !horaInicioManana.equals("")) 
							&& (horaFinManana==null || horaFinManana.equals("")))
					||	
					((horaInicioTarde!=null && !horaInicioTarde.equals("")) 
						&& (horaFinTarde==null || horaFinTarde.equals("")))
					){
				// The rule rejects all four hours empty, and also either half-day with only one of
				// its bounds set. A half-day with both bounds empty is accepted, so morning-only
				// or afternoon-only schedules pass.
				myLog.warn("La EG no tiene un horario definido correcto. Interrumpimos la regeneración del calendario.");
				infoError.addError("ERDEM0149");
			}else{
				if(myLog.isDebugEnabled()){
					myLog.debug("Evento 5");
				}
				// Interview length in minutes comes from the EG, falling back to the session
				// parameter DMD_DUR_ENT when the EG leaves it empty. A non-numeric value makes
				// parseInt throw out of the method. A result of 0 stops with ERDEM0378, which also
				// keeps generarCalendario from dividing by it.
				String tiempoEntrevista = (String)oInfoEntidad.get("CAM_SEG_TIE_ENT");
				if(myLog.isDebugEnabled()){
					myLog.debug("Dato TIEMPO ENTREVISTA:"+tiempoEntrevista);
				}
				int iTiempoEntrevista = 0;
				if(tiempoEntrevista==null || tiempoEntrevista.equals("")){
					tiempoEntrevista = oSesionUsuario.getValor("DMD_DUR_ENT");
					if(myLog.isDebugEnabled()){
						myLog.debug("Parámetro DURACION DE UNA ENTREVISTA:"+tiempoEntrevista);
					}
				}
				if(tiempoEntrevista!=null && !tiempoEntrevista.equals("")){
					iTiempoEntrevista = Integer.parseInt(tiempoEntrevista);
				}
				if(myLog.isDebugEnabled()){
					myLog.debug("tiempoEntrevista definitivo para cálculos:"+tiempoEntrevista+" Valor entero:"+iTiempoEntrevista);
				}
				if(iTiempoEntrevista==0){
					if(myLog.isDebugEnabled()){
						myLog.debug("No se ha encontrado ningún tiempo de entrevista. No regeneramos.");
					}
					infoError.addError("ERDEM0378");
				}else{			    	
					String idEG = (String)oInfoEntidad.get("CAM_SEG_ETG_ID");
					
					if(myLog.isDebugEnabled()){
						myLog.debug("Evento 3");
					}
					boolean tieneCalendario = true;
					ArrayList calendarioEG = new ArrayList();
					// Whether a calendar exists is decided from the list already loaded on the
					// entity, not from a fresh query. An absent or empty list means there is
					// nothing to preserve.
					calendarioEG = (ArrayList)oInfoEntidad.getCalendarioEntidadGestora();	    			
		
					if (calendarioEG==null || (calendarioEG!=null && calendarioEG.isEmpty())){
						tieneCalendario = false;
					}
					if(!tieneCalendario){
						if(myLog.isDebugEnabled()){
							myLog.debug("No existe calendario definido para la EG a partir de la fecha indicada (Evento 4)");
						}
						if(myLog.isDebugEnabled()){
							myLog.debug("Generamos un calendario nuevo vacio.");
						}
					}else{
						if(myLog.isDebugEnabled()){
							myLog.debug("Calendario consultado"+calendarioEG);
						}    				
					}
					if(myLog.isDebugEnabled()){
						myLog.debug("Evento 6");
					}
			    	boolean regenero = false;
					String indRegeneracion = (String)oInfoEntidad.get("CAM_SEG_IND_REG_CAL");
					if(myLog.isDebugEnabled()){
						myLog.debug("indRegeneracion:"+indRegeneracion);
					}
					// Regeneration happens when the EG has a calendar and its CAM_SEG_IND_REG_CAL
					// flag is "S", and unconditionally when it has none (forced just below).
					// Otherwise nothing is rebuilt and calendarioRetorno stays null.
					regenero = debemosRegenerar(calendarioEG, tiempoEntrevista, indRegeneracion, horaInicioManana, horaFinManana, horaInicioTarde, horaFinTarde);
					if(myLog.isDebugEnabled()){
						myLog.debug("Evento 7");
					}
					if(myLog.isDebugEnabled()){
						myLog.debug("regenero:"+regenero);
					}
					if(!tieneCalendario){
		    			if(myLog.isDebugEnabled()){
							myLog.debug("Debemos generar un calendario nuevo vacio");
						}
		    			regenero = true;
		    			if(myLog.isDebugEnabled()){
							myLog.debug("regenero:"+regenero);
						}
		    		}
					if(!regenero){
						if(myLog.isDebugEnabled()){
							myLog.debug("No debemos regenerar");
						}    				
		
					}else{
						if(myLog.isDebugEnabled()){
							myLog.debug("Debemos regenerar");
						}    				
						
						if(myLog.isDebugEnabled()){
							myLog.debug("Evento 8");
						}
						String fechaFin = null;
						Fecha fechaFinF = null;
						HashMap hCalendarioEG = null;
						// fechaFin is the 23:59 end string prepared above, or null when no end was
						// given.
						if(fechaFinRetorno!=null && !fechaFinRetorno.equals("")){
							fechaFin = fechaFinRetorno;
							fechaFinF = new Fecha(fechaFinRetorno);
						}
						if(myLog.isDebugEnabled()){
							myLog.debug("fechaFin:"+fechaFin);
						}
						ArrayList aInfoDir = new ArrayList();
						boolean hayCitas = true;
						if(tieneCalendario){
							if(myLog.isDebugEnabled()){
								myLog.debug("Evento 9");
							}
							try{
								if(myLog.isDebugEnabled()){
									myLog.debug("Obtenemos de base de datos las entidades Direccionamiento de la EG ");
								}		    				
								// Loads the appointment records of the EG from fechaInicio on.
								// They are handed to regenerarCalendarioEG so that each
								// appointment can be moved onto the new slots.
								aInfoDir = (ArrayList)fachada.consultarDirRegeneracionCalendarioEG(idEG, fechaInicio, null, oSesionUsuario);
								if(myLog.isDebugEnabled()){
									myLog.debug("aInfoDir"+aInfoDir);
								}		    				
								if(aInfoDir!=null){
									List aErrores = null;
									// Any record carrying errors clears hayCitas. A record also
									// flagged as not existing adds ERDEM0003; other record errors
									// are only logged and do not by themselves stop the process.
									for(int i = 0;i<aInfoDir.size();i++){
										aErrores = ((InfoDir)aInfoDir.get(i)).getErrores();
										if(aErrores!=null && !aErrores.isEmpty()){
											if(((InfoDir)aInfoDir.get(i))!=null && !((InfoDir)aInfoDir.get(i)).getExiste()){
												myLog.warn("No existe la EG (Evento 9)");
												hayCitas = false;
												infoError.addError("ERDEM0003");
											}else{
												myLog.warn("Error en consultarDirRegeneracionCalendarioEG");
												hayCitas = false;
											}
										}
									}
								}
							}catch(Exception e){
								// A failing query is reported as ERDEM0002. The error check after
								// regenerarCalendarioEG then sees it and cancels the interviewer
								// step.
								myLog.error("regenerarCalendario(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoEntidad oInfoEntidad, InfoUsuario oInfoUsuario, String fechaInicio, String fechaFinRetorno). Excepción(1).\n idEG:"+
										idEG+"\n fechaInicio:"+fechaInicio, e);
								hayCitas = false;
			            		infoError.addError("ERDEM0002");
							}finally{	
		    					if(fachada!=null){
		    						fachada.remove();
		    						fachada = null;
		    					}
							}
							if(aInfoDir==null || (aInfoDir!=null && aInfoDir.isEmpty())){
								hayCitas = false;
							}
						}
						if(myLog.isDebugEnabled()){
							myLog.debug("hayCitas:"+hayCitas);
						}
						// Interviewers of the EG with their calendars for the same range. Each one
						// is regenerated below against the new EG calendar.
						Usuarios usuarios = new Usuarios();
						ArrayList aEntrevistadores = new ArrayList();
						aEntrevistadores = 
							(ArrayList)usuarios.consultarCalendarioEntrevistadoresEntidadGestora(idEG, fechaInicio, fechaFin, oSesionUsuario);
						if(myLog.isDebugEnabled()){
							myLog.debug("aEntrevistadores"+aEntrevistadores);
						}
						if(myLog.isDebugEnabled()){
							myLog.debug("oInfoEntidad antes de regenerar la EG"+oInfoEntidad);
						}
						InfoEntidad oInfoEnt = null;
						// Regenerates and stores the EG calendar. Anything it adds to the shared
						// error map cancels the interviewer step, and the EG is then written back
						// with a null calendar.
						oInfoEnt = regenerarCalendarioEG(oInfoProceso, oSesionUsuario, oContext, oInfoEntidad, fechaInicio, fechaFin, aInfoDir);
						if(!oInfoProceso.getMapaMsgErrores().isEmpty()){
							regenero = false;
						}
						if(regenero){
							if(myLog.isDebugEnabled()){
								myLog.debug("oInfoEnt regenerado"+oInfoEnt);
							}
							if(oInfoEnt!=null){
								// When regeneration succeeded, oInfoEnt is the same object as
								// oInfoEntidad and holds the calendar already filtered to the
								// requested range. The interviewer calendars below are built
								// against this filtered list.
								oInfoEntidad.setCalendarioEntidadGestora(oInfoEnt.getCalendarioEntidadGestora());
							}
							calendarioEGNuevo = (ArrayList)oInfoEntidad.getCalendarioEntidadGestora();
							String fechaFinAux = fechaFin;
							// Interviewers are processed in list order. The loop stops at the
							// first one that adds an error, so later interviewers are not
							// regenerated.
							for(int i = 0;i<aEntrevistadores.size();i++){
								InfoUsuario oInfoUsu = (InfoUsuario)aEntrevistadores.get(i);
								oInfoUsu = 
									regenerarCalendarioEntrevistador(oInfoProceso, oSesionUsuario, oContext, oInfoEntidad, oInfoUsu, fechaInicio, fechaFinAux, aInfoDir);
								if(!oInfoProceso.getMapaMsgErrores().isEmpty()){
									break;
								}
								
								String idUsuario = null;
								if(oInfoUsuario!=null){
									idUsuario = (String)oInfoUsuario.getUsrID();
								}
								// With no requested interviewer every one qualifies; otherwise
								// only the matching id does. If the regenerated calendar came back
								// empty, one is built from the new EG calendar up to the end
								// clamped to this interviewer's validity. fechaFinAux keeps the
								// unclamped end so the clamp does not carry over to the next
								// interviewer. That built calendar is only set on oInfoUsuario and
								// is not stored.
								if(oInfoUsuario==null || (idUsuario!=null && idUsuario.equals(oInfoUsu.getUsrID()))){
									ArrayList calendarioEntr = (ArrayList)oInfoUsu.getCalendarioEntrevistador();
									if (calendarioEntr==null || calendarioEntr.isEmpty()){
										fechaFin = compruebaFechaVigenciaEntrevistador(oInfoUsu, fechaFinAux);
										calendarioEntr = generarCalendarioEntrevistador(oInfoProceso, oSesionUsuario, idUsuario, 
																						fechaInicio, fechaFin, calendarioEntr, null, calendarioEGNuevo);
									}
									if(oInfoUsuario!=null){
										oInfoUsuario.setCalendarioEntrevistador(calendarioEntr);
									}
								}
								
							}
							if(oInfoProceso.getMapaMsgErrores().isEmpty()){
								if(myLog.isDebugEnabled()){
									myLog.debug("No hubo errores en la regeneracion");
								}
								
								try{
									if(myLog.isDebugEnabled()){
										myLog.debug("Obtenemos de base de datos el Calendario de la EG para comprobar dias saturados");
									}		    				
									// Re-reads the calendar set on the entity by the steps above.
									// The catch reports ERDEM0002 if that access throws.
									calendarioEGNuevo = (ArrayList)oInfoEntidad.getCalendarioEntidadGestora();
								}catch(Exception e){
									myLog.error("regenerarCalendario(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoEntidad oInfoEntidad, InfoUsuario oInfoUsuario, String fechaInicio, String fechaFinRetorno). Excepción(2).\n idEG:"+
											idEG+"\n fechaInicio:"+fechaInicio, e);
				            		infoError.addError("ERDEM0002");
								}
								if(myLog.isDebugEnabled()){
									myLog.debug("Creamos el calendario de retorno");
								}
								if(myLog.isDebugEnabled()){
									myLog.debug("fechaFinRetorno:");
								}
								// Filtering runs only when an end date was given and the EG
								// already had a calendar. Otherwise the whole new calendar is
								// copied into the result.
								if(fechaFinRetorno!=null && (fechaFinRetorno==null || tieneCalendario)){
									calendarioRetorno = new ArrayList();
									String fechaRet = null;
									Fecha fechaRetF = null;
									boolean finEncontrado = false;
									HashMap hCalendarioRetorno = null;
									// The scan relies on ascending order. It stops at the first
									// row after the end, keeps rows not before the start, and sets
									// their CAM_ESTADO to "0". Example: start on day 3 and end on
									// day 5 at 23:59, with rows for days 2 to 6, keeps only the
									// rows of days 3 to 5.
									for(int i=0; i<calendarioEGNuevo.size() && !finEncontrado;i++){
										hCalendarioRetorno = (HashMap)calendarioEGNuevo.get(i);
										fechaRet = (String)hCalendarioRetorno.get("CAM_SEG_FEC_CAL");
										fechaRetF = new Fecha(fechaRet);
										if(fechaRetF.comparaFechas(fechaFinRetornoF)==1){
											finEncontrado = true;
										}else if(fechaRetF.comparaFechas(fechaInicioRetornoF)!=-1){
											if(tieneCalendario){
												hCalendarioRetorno.put("CAM_ESTADO", "0");
											}
											calendarioRetorno.add(hCalendarioRetorno);
										}
									}
								}else{
									calendarioRetorno = new ArrayList(calendarioEGNuevo);
								}
								if(myLog.isDebugEnabled()){
									myLog.debug("calendarioRetorno"+calendarioRetorno);
								}	
								if(myLog.isDebugEnabled()){
									myLog.debug("Comprobamos si hay dias saturados en el calendario de EG");
								}
								HashMap hCalendarioEGNuevo = null;
								String fechaAux = null;
								String numEntAsi = null;
								String numEntMax = null;
								int iNumEntAsi = 0;
								int iNumEntMax = 0;
								ArrayList diasSaturados = null;
								// Checks every row of the returned calendar and adds one ARDEM0010
								// warning per slot whose assigned count exceeds its maximum, for
								// example 3 assigned against a maximum of 2. Rows with either
								// count null are skipped. These are warnings, so they do not stop
								// the process.
								for(int i=0; i<calendarioEGNuevo.size(); i++){
									hCalendarioEGNuevo = (HashMap)calendarioEGNuevo.get(i);
									fechaAux = (String)hCalendarioEGNuevo.get("CAM_SEG_FEC_CAL");
									numEntAsi = (String)hCalendarioEGNuevo.get("CAM_SEG_ENT_ASI");
			    					numEntMax = (String)hCalendarioEGNuevo.get("CAM_SEG_ENT_MAX");	
			    					if(numEntAsi!=null && numEntMax!=null){
			    						iNumEntAsi = Integer.parseInt(numEntAsi);
			    						iNumEntMax = Integer.parseInt(numEntMax);
			    						if(iNumEntAsi > iNumEntMax){
			    							diasSaturados = new ArrayList();
			    							diasSaturados.add(fechaAux);
			    							myLog.warn("DEBIDO A LA REGENERACIÓN DEL CALENDARIO DE EG, EL DÍA "+fechaAux+" ESTÁ SOBRESATURADO DE CITAS");
			    							infoAdvertencias.addError("ARDEM0010", diasSaturados);
			    						}
			    					}
			    				}
							}
						}
					}
				}
			}
		}
    	// Releases the facade when the finally above did not, for example when the EG had no
    	// calendar and the appointment query was never made.
    	if(fachada!=null){
    		fachada.remove();
    	}
    	// The entity always receives calendarioRetorno, which is null whenever regeneration was
    	// skipped or failed. Readers of "infoEnt" must therefore handle a null calendar.
    	if(oInfoEntidad!=null){
    		oInfoEntidad.setCalendarioEntidadGestora(calendarioRetorno);
    		hDatosAux.put("infoEnt", oInfoEntidad);
    	}
    	if(oInfoUsuario!=null){
    		hDatosAux.put("infoUsu", oInfoUsuario);
    	}
    	// The data list is cleared and the single result map is re-added, so any other entries the
    	// list held are dropped.
    	oInfoProceso.getDatos().clear();
    	oInfoProceso.addDatos(hDatosAux);
    	if(myLog.isDebugEnabled()){
			myLog.debug("Fin: regenerarCalendario (retorna InterfaceInfoProceso)");
		}
		return oInfoProceso;
    }
    /**
     * Rebuilds the EG calendar from its hours and moves the assigned-interview counts and the
     * appointments of old slots onto the nearest new slots. It then replaces the stored rows,
     * updates the appointments, and returns oInfoEntidad itself. The returned entity carries the
     * new calendar filtered to the range and, under AGR_SEG_PRO_ENT_CAL_ENT_GES, the first slot
     * from today and the one after it. Returns null whenever a step fails; most failures add a
     * code to the shared error map, and those after generation also mark oContext for rollback
     * when it is given.
     */
    public InfoEntidad regenerarCalendarioEG(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoEntidad oInfoEntidad, String fechaInicio, String fechaFinRetorno, ArrayList aInfoDir) throws Exception{
    	if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: regenerarCalendarioEG");
		}
    	InfoError infoError = oInfoProceso.getMapaMsgErrores();
    	EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
    	Entidades entidades = new Entidades();
    	InfoDir infoDir = new InfoDir();
    	InfoEntidad infoEntidadRetorno = null;
    	ArrayList calendarioRetorno = null;
    	Fecha fechaInicioRetornoF = new Fecha(fechaInicio);
    	Fecha fechaFinRetornoF = null;
    	if(fechaFinRetorno!=null && !fechaFinRetorno.equals("")){
			fechaFinRetornoF = new Fecha(fechaFinRetorno);
		}
    	ArrayList calendarioEGNuevo = new ArrayList();
		String idEG = (String)oInfoEntidad.get("CAM_SEG_ETG_ID");
    	if(myLog.isDebugEnabled()){
			myLog.debug("idEG:"+idEG);
		}
		boolean regenero = true;
    	
    	if(myLog.isDebugEnabled()){
			myLog.debug("fechaInicio:"+fechaInicio);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaFinRetorno:"+fechaFinRetorno);
		}
		
		// Now, carrying the start's hour and minute. Below it is used only with comparaFechas(...,
		// false) to select rows from today on.
		Fecha fechaActualF = new Fecha();
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaActualF"+fechaActualF);
		}
		Fecha fechaInicioF = new Fecha(fechaInicio);
		int hFI = fechaInicioF.getHora();
		int mFI = fechaInicioF.getMinuto();
		fechaActualF.ponerHoraMinutoSegundoMiliseg(hFI,mFI,0,0);
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaActualF Nueva"+fechaActualF);
		}
		
    	
	    	if(myLog.isDebugEnabled()){
				myLog.debug("Evento 3");
			}
	    	boolean tieneCalendario = true;
	    	InfoEntidad infoEntidadConsulta = null;
	    	ArrayList calendarioEG = new ArrayList();
	    	try{
	    		if(myLog.isDebugEnabled()){
					myLog.debug("Obtenemos de base de datos el Calendario de la EG");
				}		    				
				
				// The old calendar is queried again through Entidades for the range, rather than
				// taken from oInfoEntidad. The rows later passed to borrarRegistrosCalendario are
				// therefore the ones this query returned.
				infoEntidadConsulta = entidades.consultaEntidadSoloCalendario(idEG, fechaInicio, fechaFinRetorno, oSesionUsuario);
				if(myLog.isDebugEnabled()){
					myLog.debug("infoEntidadConsulta"+infoEntidadConsulta);
				}
				calendarioEG = (ArrayList)infoEntidadConsulta.getCalendarioEntidadGestora();
				List aErrores = null;
				aErrores = infoEntidadConsulta.getErrores();
				// Errors on the result, an exception or an empty list all count as having no
				// calendar. The exception path also adds ERDEM0002, and that error alone later
				// makes generarCalendario return null.
				if(aErrores!=null && !aErrores.isEmpty()){
					myLog.warn("Error en consultaEntidadCalendario");
					tieneCalendario = false;
				}
	    	}catch(Exception e){
	    		myLog.error("regenerarCalendarioEG(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoEntidad oInfoEntidad, String fechaInicio, String fechaFinRetorno, ArrayList aInfoDir). Excepción(1).\n idEG:"+
						idEG+"\n fechaInicio:"+fechaInicio, e);
				
				tieneCalendario = false;
        		infoError.addError("ERDEM0002");
	    	}
			if (calendarioEG==null || (calendarioEG!=null && calendarioEG.isEmpty())){
				tieneCalendario = false;
			}
			if(!tieneCalendario){
				if(myLog.isDebugEnabled()){
					myLog.debug("No existe calendario definido para la EG a partir de la fecha indicada (Evento 4)");
				}
				if(myLog.isDebugEnabled()){
					myLog.debug("Generamos un calendario nuevo vacio.");
				}
			}else{
				if(myLog.isDebugEnabled()){
					myLog.debug("Calendario consultado"+calendarioEG);
				}    				
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("Evento 5");
			}
			String tiempoEntrevista = (String)oInfoEntidad.get("CAM_SEG_TIE_ENT");
			if(myLog.isDebugEnabled()){
				myLog.debug("Dato TIEMPO ENTREVISTA:"+tiempoEntrevista);
			}
			int iTiempoEntrevista = 0;
			if(tiempoEntrevista==null || tiempoEntrevista.equals("")){
				tiempoEntrevista = oSesionUsuario.getValor("DMD_DUR_ENT");
				if(myLog.isDebugEnabled()){
					myLog.debug("Parámetro DURACION DE UNA ENTREVISTA:"+tiempoEntrevista);
				}
			}
			if(tiempoEntrevista!=null && !tiempoEntrevista.equals("")){
				iTiempoEntrevista = Integer.parseInt(tiempoEntrevista);
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("tiempoEntrevista definitivo para cálculos:"+tiempoEntrevista+" Valor entero:"+iTiempoEntrevista);
			}
			if(iTiempoEntrevista==0){
				myLog.warn("No se ha encontrado ningún tiempo de entrevista. No regeneramos.");
				infoError.addError("ERDEM0378");
			}else{	
				String horaInicioManana = (String)oInfoEntidad.get("CAM_SEG_HOR_INI_MAN");
				if(myLog.isDebugEnabled()){
					myLog.debug("horaInicioManana:"+horaInicioManana);
				}
				String horaFinManana = (String)oInfoEntidad.get("CAM_SEG_HOR_FIN_MAN");
				if(myLog.isDebugEnabled()){
					myLog.debug("horaFinManana:"+horaFinManana);
				}
				String horaInicioTarde = (String)oInfoEntidad.get("CAM_SEG_HOR_INI_TAR");
				if(myLog.isDebugEnabled()){
					myLog.debug("horaInicioTarde:"+horaInicioTarde);
				}
				String horaFinTarde = (String)oInfoEntidad.get("CAM_SEG_HOR_FIN_TAR");
				if(myLog.isDebugEnabled()){
					myLog.debug("horaFinTarde:"+horaFinTarde);
				}
				if((horaInicioManana==null || horaInicioManana.equals("")) 
						&& (horaFinManana==null || horaFinManana.equals("")) 
						&& (horaInicioTarde==null || horaInicioTarde.equals("")) 
						&& (horaFinTarde==null || horaFinTarde.equals(""))
						||
						((horaInicioManana==null || horaInicioManana.equals("")) 
								&& (horaFinManana!=null && !horaFinManana.equals("")))
						||	
						((horaInicioTarde==null || horaInicioTarde.equals("")) 
							&& (horaFinTarde!=null && !horaFinTarde.equals("")))
						||
						((horaInicioManana!=null && !horaInicioManana.equals("")) 
								&& (horaFinManana==null || horaFinManana.equals("")))
						||	
						((horaInicioTarde!=null && !horaInicioTarde.equals("")) 
							&& (horaFinTarde==null || horaFinTarde.equals("")))
						){
					myLog.warn("La EG no tiene un horario definido correcto. Interrumpimos la regeneración del calendario de EG.");
					infoError.addError("ERDEM0149");
				}else{
					// The maximum passed on is the fixed string "0". generarCalendario only checks
					// that it is non-empty; the per-slot maxima it writes come from
					// obtenerNumEntrevistadores.
					String numEntrevistasMax = "0";
					if(myLog.isDebugEnabled()){
						myLog.debug("numEntrevistasMax:"+numEntrevistasMax);
					}
					if(numEntrevistasMax==null || (numEntrevistasMax!=null && numEntrevistasMax.equals(""))){
						myLog.warn("La EG no tiene un Número Máximo de Entrevistas por defecto definido. Interrumpimos la regeneración del calendario.");
						infoError.addError("ERDEM0171");
					}else{
						if(myLog.isDebugEnabled()){
							myLog.debug("Evento 8");
						}
						String fechaFin = null;
						Fecha fechaFinF = null;
						HashMap hCalendarioEG = null;
						if(fechaFinRetorno!=null && !fechaFinRetorno.equals("")){
							fechaFin = fechaFinRetorno;
							fechaFinF = new Fecha(fechaFin);
						}
						if(myLog.isDebugEnabled()){
							myLog.debug("fechaFin:"+fechaFin);
						}
						boolean hayCitas = true;
						if(tieneCalendario){
							if(myLog.isDebugEnabled()){
								myLog.debug("Evento 9");
							}
							// hayCitas is cleared only when the EG has a calendar and aInfoDir is
							// null or empty. It decides whether the appointment move below runs.
							if(aInfoDir==null || (aInfoDir!=null && aInfoDir.isEmpty())){
								hayCitas = false;
							}
							if(myLog.isDebugEnabled()){
								myLog.debug("Evento 10");
							}
							if(!hayCitas){
								if(myLog.isDebugEnabled()){
									myLog.debug("No existen citas en el direccionamiento. Solo se regenerará el calendario.");
								}  	
							}else{
								if(myLog.isDebugEnabled()){
									myLog.debug("Existen citas en el calendario. Se regenerará el calendario y se redistribuiran las citas en el nuevo horario.");
								} 
							}
						}
						if(myLog.isDebugEnabled()){
							myLog.debug("Evento 12");
						}
						String sabadosLaborables = null;
						// Saturday mode from the two flags, each defaulting to "S" when absent. S
						// and S give MAÑANAYTARDE, only the morning flag S gives MAÑANA, only the
						// afternoon flag S gives TARDE, and neither gives NO. Any value other than
						// "S" (case ignored) counts as not working. esDiaValido and esHoraValida
						// read the resulting string.
						String sabadosMananaLaborables = (String)oInfoEntidad.get("CAM_SEG_SAB_MAN_LAB");
						if(sabadosMananaLaborables==null){
							sabadosMananaLaborables = "S";
						}
						String sabadosTardeLaborables = (String)oInfoEntidad.get("CAM_SEG_SAB_TAR_LAB");
						if(sabadosTardeLaborables==null){
							sabadosTardeLaborables = "S";
						}
						if(sabadosMananaLaborables!=null && 
								sabadosMananaLaborables.equalsIgnoreCase("S")){
							if(sabadosTardeLaborables!=null && 
									sabadosTardeLaborables.equalsIgnoreCase("S")){
								sabadosLaborables = "MAÑANAYTARDE";
							}else{
								sabadosLaborables = "MAÑANA";
							}
						}else if(sabadosTardeLaborables!=null && 
								sabadosTardeLaborables.equalsIgnoreCase("S")){
							sabadosLaborables = "TARDE";
						}else{
							sabadosLaborables = "NO";
						}
						if(myLog.isDebugEnabled()){
							myLog.debug("sabadosLaborables:"+sabadosLaborables);
						}
						// The validity, suspension and closure periods loaded on the entity bound
						// which days may get slots in esDiaValido.
						ArrayList diasVigencia = (ArrayList)oInfoEntidad.getDatosVigenciaEntidadesGestora();
						ArrayList diasSuspension = (ArrayList)oInfoEntidad.getDatosSuspensionEntidadesGestora();
						ArrayList diasCierre = (ArrayList)oInfoEntidad.getCierreEntidadesGestoras();
						// calSemana is null here, so no weekly template applies. Every valid slot
						// therefore gets the current interviewer count as its maximum and 0
						// assigned, and the old counts are moved back onto it below.
						calendarioEGNuevo = 
							generarCalendario(oInfoProceso, oSesionUsuario, idEG, diasVigencia, diasSuspension, diasCierre, fechaInicio, fechaFin, calendarioEG, null, 
								sabadosLaborables, horaInicioManana, horaFinManana, horaInicioTarde, horaFinTarde, tiempoEntrevista, numEntrevistasMax);
						if(myLog.isDebugEnabled()){
							myLog.debug("Despues de generarCalendario"+calendarioEGNuevo);
						}
						if(calendarioEGNuevo==null){
							regenero = false;
						}else{
							// A null result cancels the rest. Otherwise the list is filtered with
							// UtilesInfo.obtenerItemsNoBorrados, and the nearest-slot search below
							// works on that filtered list.
							calendarioEGNuevo = (ArrayList)UtilesInfo.obtenerItemsNoBorrados(calendarioEGNuevo);
						}
						if(myLog.isDebugEnabled()){
							myLog.debug("Despues de obtenerItemsNoBorrados"+calendarioEGNuevo);
						}
			    		String fechaAux = null;
			    		Fecha fechaAuxF = null;
						if(regenero){
							if(myLog.isDebugEnabled()){
								myLog.debug("Evento 13. Reasignar el Número de Entrevistas Asignadas");
							}
							ArrayList diasErroneos = new ArrayList();
							String numEntAsi = null;
							int iNumEntAsi = 0;
							String fechaProxima = null;
							hCalendarioEG = new HashMap();
							UtilesServidorDem utiles = new UtilesServidorDem();
							// For each old row from today on that has assigned interviews, the
							// count moves to the nearest slot of the new calendar on the same day.
							// Example: 2 interviews at 09:15, with new slots at 09:00 and 09:30,
							// go to 09:30, because a tie picks the later slot. If that day has no
							// slot with a maximum, regeneration stops with ERDEM0150 naming the
							// day, and the loop condition ends the scan.
							for(int i = 0;calendarioEG!=null && i<calendarioEG.size() && regenero;i++){
								hCalendarioEG = (HashMap)calendarioEG.get(i);
								fechaAux = (String)hCalendarioEG.get("CAM_SEG_FEC_CAL");
								fechaAuxF = new Fecha(fechaAux);
								if(fechaAuxF.comparaFechas(fechaActualF,false)>=0){
									numEntAsi = (String)hCalendarioEG.get("CAM_SEG_ENT_ASI");
									if(numEntAsi!=null){
										iNumEntAsi = Integer.parseInt(numEntAsi);
										if(iNumEntAsi>0){
											fechaProxima = obtenerFechaHoraCalendarioProxima(calendarioEGNuevo, fechaAux, "CAL_ENTGES");
											if(myLog.isDebugEnabled()){
												myLog.debug("fechaProxima:"+fechaProxima);
											}
											if(fechaProxima!=null && !fechaProxima.equals("")){
												calendarioEGNuevo = asignarNumEntAsi(calendarioEGNuevo, fechaProxima, numEntAsi);
											}else{
												diasErroneos = new ArrayList();
												diasErroneos.add(fechaAux);
												myLog.warn("ERROR en regenerarCalendarioEG: NO SE PUEDE REGENERAR EL CALENDARIO. EL DÍA "+fechaAux+" NO ES UN DÍA VÁLIDO EN EL NUEVO CALENDARIO Y TIENE CITAS ASIGNADAS EN EL ACTUAL");
												infoError.addError("ERDEM0150", diasErroneos);
												if(oContext!=null){
													utiles.marcaParaRollback(oContext, infoError);
												}
												regenero = false;
											}
										}
									}
								}
							}
							if(regenero){
								if(myLog.isDebugEnabled()){
									myLog.debug("Calendario de EG regenerado con el Número de Entrevistas Asignadas reasignadas"+calendarioEGNuevo);
								}
								ArrayList aInfoDirNuevo = new ArrayList();
								if(hayCitas){
									if(myLog.isDebugEnabled()){
										myLog.debug("Redistribuimos las citas en el nuevo calendario");
									}
									String fechaHoraCita = null;
									String fechaHoraCalendario = null;
									// Each appointment with a slot time (CAM_DIR_HOR_CAL) is moved
									// to the nearest new slot of its day, and both its slot time
									// and appointment time are set to that slot. An appointment
									// without its own time first takes the slot time. If no slot
									// is found, the times are left as they are. Records without a
									// slot time are not added to aInfoDirNuevo, so they are not
									// updated.
									for(int i = 0;i<aInfoDir.size();i++){
										infoDir = (InfoDir)aInfoDir.get(i);
										fechaHoraCita = (String)infoDir.get("CAM_DIR_FEC_CIT");
										fechaHoraCalendario = (String)infoDir.get("CAM_DIR_HOR_CAL");
										if((fechaHoraCita==null || fechaHoraCita.equals(""))
											&& (fechaHoraCalendario!=null && !fechaHoraCalendario.equals(""))){
											infoDir.put("CAM_DIR_FEC_CIT", fechaHoraCalendario);
											fechaProxima = obtenerFechaHoraCalendarioProxima(calendarioEGNuevo, fechaHoraCalendario, "CAL_ENTGES");
											if(fechaProxima!=null && !fechaProxima.equals("")){
												infoDir.put("CAM_DIR_HOR_CAL", fechaProxima);
												infoDir.put("CAM_DIR_FEC_CIT", fechaProxima);
											}
											aInfoDirNuevo.add(infoDir);				
										}else if((fechaHoraCita!=null && !fechaHoraCita.equals(""))
												&& (fechaHoraCalendario!=null && !fechaHoraCalendario.equals(""))){
											fechaProxima = obtenerFechaHoraCalendarioProxima(calendarioEGNuevo, fechaHoraCalendario, "CAL_ENTGES");
											if(fechaProxima!=null && !fechaProxima.equals("")){
												infoDir.put("CAM_DIR_HOR_CAL", fechaProxima);
												infoDir.put("CAM_DIR_FEC_CIT", fechaProxima);
											}
											aInfoDirNuevo.add(infoDir);
										}
									}
									if(myLog.isDebugEnabled()){
										myLog.debug("Entidades de direccionamiento regeneradas"+aInfoDirNuevo);
									}
								}
			
			    				// The unfiltered new calendar is set on the entity first. The
			    				// filtered one replaces it at the end, and only if every step
			    				// succeeds.
			    				oInfoEntidad.setCalendarioEntidadGestora(calendarioEGNuevo);
			    				
	    						try{
									if(myLog.isDebugEnabled()){
										myLog.debug("Actualizacion en base de datos del Calendario de EG regenerado");
									}		    				
									// Replacement is delete then insert: the old rows returned by
									// the query are deleted, then every row of the filtered new
									// list is inserted. A failure in either marks oContext for
									// rollback when it is given, adds ERDEM0002 and cancels the
									// result.
									if(calendarioEG!=null && !calendarioEG.isEmpty()){
										if(myLog.isDebugEnabled()){
											myLog.debug("Borramos el calendario viejo");
										}
										entidades.borrarRegistrosCalendario(calendarioEG, idEG, oSesionUsuario);
									}
									if(calendarioEGNuevo!=null && !calendarioEGNuevo.isEmpty()){
										if(myLog.isDebugEnabled()){
											myLog.debug("Insertamos el calendario nuevo"+calendarioEGNuevo);
										}
										 entidades.insertarRegistrosCalendario(calendarioEGNuevo, idEG, oSesionUsuario);
									}
	    						}catch (Exception e){
	    							myLog.error("regenerarCalendarioEG(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoEntidad oInfoEntidad, String fechaInicio, String fechaFinRetorno, ArrayList aInfoDir). Excepción(2).\n idEG:"+
											idEG+"\n fechaInicio:"+fechaInicio, e);
	    							if(oContext!=null){
										utiles.marcaParaRollback(oContext, infoError);
									}
									regenero = false;
				            		infoError.addError("ERDEM0002");
			    				}
								// Appointments are written only when both calendar writes
								// succeeded. Any record that comes back with errors marks rollback
								// and cancels the result, but adds no error code.
								if(regenero && aInfoDirNuevo!=null && !aInfoDirNuevo.isEmpty()){
									if(myLog.isDebugEnabled()){
										myLog.debug("aInfoDirNuevo para actualizar"+aInfoDirNuevo);
									}
				    				try{
										if(myLog.isDebugEnabled()){
											myLog.debug("Actualización en base de datos de las entidades Direccionamiento de la EG");
										}		    				
										aInfoDirNuevo = (ArrayList)fachada.modificarDirRegeneracionCalendarioEG(aInfoDirNuevo, oSesionUsuario);
										List aErrores = null;
										for(int i = 0;i<aInfoDirNuevo.size();i++){
											aErrores = ((InfoDir)aInfoDirNuevo.get(i)).getErrores();
											if(aErrores!=null && !aErrores.isEmpty()){
												myLog.warn("Error en modificarDirRegeneracionCalendarioEG");
												if(oContext!=null){
													utiles.marcaParaRollback(oContext, infoError);
												}
												regenero = false;
											}
										}
									}catch(Exception e){
										myLog.error("regenerarCalendarioEG(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoEntidad oInfoEntidad, String fechaInicio, String fechaFinRetorno, ArrayList aInfoDir). Excepción(3).\n aInfoDirNuevo:"+
												aInfoDirNuevo, e);
										if(oContext!=null){
											utiles.marcaParaRollback(oContext, infoError);
										}
										regenero = false;
					            		infoError.addError("ERDEM0002");
				    				}finally{
		    							// The facade is released and set to null here, so the
		    							// check before returning does not release it a second
		    							// time.
		    							if(fachada!=null){
		    								fachada.remove();
		    								fachada = null;
		    							}
				    				}
								}
							}
							if(regenero){
								if(myLog.isDebugEnabled()){
									myLog.debug("Creamos el calendario de retorno");
								}
								if(myLog.isDebugEnabled()){
									myLog.debug("fechaFinRetorno:"+fechaFinRetorno);
								}
		
					    		// With no end date the whole new calendar is returned. Otherwise
					    		// the same ascending scan as in regenerarCalendario keeps rows
					    		// from the start up to fechaFinF, and sets CAM_ESTADO "0" on them
					    		// when an old calendar existed. The put changes the shared row
					    		// maps, which also sit in the unfiltered list. fechaFinF is only
					    		// set when an end was given, hence its null check.
					    		if(fechaFinRetorno==null){
					    			calendarioRetorno = new ArrayList(calendarioEGNuevo);
					    		}else{
					    			calendarioRetorno = new ArrayList();
									String fechaRet = null;
									Fecha fechaRetF = null;
									boolean finEncontrado = false;
									HashMap hCalendarioRetorno = new HashMap();
									for(int i=0; i<calendarioEGNuevo.size() && !finEncontrado;i++){
										hCalendarioRetorno = (HashMap)calendarioEGNuevo.get(i);
										fechaRet = (String)hCalendarioRetorno.get("CAM_SEG_FEC_CAL");
										fechaRetF = new Fecha(fechaRet);
										if(fechaFinF!=null && fechaRetF.comparaFechas(fechaFinF)==1){
											finEncontrado = true;
										}else if(fechaRetF.comparaFechas(fechaInicioRetornoF)!=-1){
											if(tieneCalendario){
												hCalendarioRetorno.put("CAM_ESTADO", "0");
											}
											calendarioRetorno.add(hCalendarioRetorno);
										}
									}
								}
								if(myLog.isDebugEnabled()){
									myLog.debug("calendarioRetorno"+calendarioRetorno);
								}
								HashMap hCalendarioEG1 = new HashMap();
								String fechaCal1 = null;
								Fecha fechaCal1F = null;
								boolean primeraHoraEncontrada = false;
								int j = 0;
								// Finds the first slot from today on and the row right after it in
								// list order. The pair is stored under
								// AGR_SEG_PRO_ENT_CAL_ENT_GES, with an empty map as the second
								// entry when no next row exists.
								for(int i=0; i<calendarioEGNuevo.size()&&!primeraHoraEncontrada;i++){
									hCalendarioEG1 = (HashMap)calendarioEGNuevo.get(i);
									fechaCal1 = (String)hCalendarioEG1.get("CAM_SEG_FEC_CAL");
									fechaCal1F = new Fecha(fechaCal1);
									if(fechaCal1F.comparaFechas(fechaActualF,false)>=0){
										primeraHoraEncontrada = true;
										j = i + 1;
									}
								}
								if(myLog.isDebugEnabled()){
									myLog.debug("Primera hora"+hCalendarioEG1);
								}
								HashMap hCalendarioEG2 = new HashMap();
								if (calendarioEGNuevo!=null && calendarioEGNuevo.size()>j){						
									hCalendarioEG2 = (HashMap)calendarioEGNuevo.get(j);
									if(myLog.isDebugEnabled()){
										myLog.debug("Segunda hora"+hCalendarioEG2);
									}
								}
								ArrayList dosPrimerasHoras = new ArrayList();
								dosPrimerasHoras.add(hCalendarioEG1);
								dosPrimerasHoras.add(hCalendarioEG2);
								infoEntidadRetorno = new InfoEntidad(idEG);
								// The result is oInfoEntidad itself, not the new InfoEntidad, so
								// the caller's entity is changed in place.
								infoEntidadRetorno = oInfoEntidad;
								infoEntidadRetorno.setCalendarioEntidadGestora(calendarioRetorno);
								infoEntidadRetorno.put("AGR_SEG_PRO_ENT_CAL_ENT_GES", dosPrimerasHoras);
							}
						}
					}
				}
			}
		// Releases the facade when the finally above did not run, for example when no appointments
		// needed updating.
		if(fachada!=null){
			fachada.remove();
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("infoEntidadRetorno"+infoEntidadRetorno);
		}
    	if(myLog.isDebugEnabled()){
			myLog.debug("Fin: regenerarCalendarioEG");
		}
		return infoEntidadRetorno;
    }
    /**
     * Rebuilds one interviewer's calendar from the slots of the EG calendar held by oInfoEntidad,
     * within the interviewer's own validity dates. It moves assigned counts onto the nearest new
     * slots, warns about slots with more than one interview, replaces the stored rows, and returns
     * oInfoUsuario itself. On success the returned calendar is filtered to the range when an end
     * was given. On failure the same object is still returned, holding whichever calendar was last
     * set on it, so callers must check the error map. Only a null oInfoUsuario gives null.
     */
    public InfoUsuario regenerarCalendarioEntrevistador(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoEntidad oInfoEntidad, InfoUsuario oInfoUsuario, String fechaInicio, String fechaFinRetorno, ArrayList aInfoDir) throws Exception{
    	if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: regenerarCalendarioEntrevistador");
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("Entidad Gestora"+oInfoEntidad);
		}
    	InfoError infoError = oInfoProceso.getMapaMsgErrores();
    	InfoError infoAdvertencias = oInfoProceso.getMapaMsgAdvertencias();
    	Usuarios usuarios = new Usuarios();
    	InfoUsuario infoUsuarioRetorno = null;
    	ArrayList calendarioRetorno = null;
    	Fecha fechaInicioRetornoF = new Fecha(fechaInicio);
    	Fecha fechaFinRetornoF = null;
    	if(fechaFinRetorno!=null && !fechaFinRetorno.equals("")){
			fechaFinRetornoF = new Fecha(fechaFinRetorno);
		}
    	boolean regenero = true;
    	
		
		Fecha fechaActualF = new Fecha();
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaActualF"+fechaActualF);
		}
		
	    	if(myLog.isDebugEnabled()){
				myLog.debug("Evento 1");
			}
			// A null interviewer stops with ERDEM0003, and the method returns null.
			if(oInfoUsuario==null){
				myLog.warn("No existe el Entrevistador "+"(Evento 2)");
				infoError.addError("ERDEM0003");
			}else{
				if(myLog.isDebugEnabled()){
					myLog.debug("Existe el Entrevistador");
				}
				String idEG = (String)oInfoEntidad.get("CAM_SEG_ETG_ID");
				if(myLog.isDebugEnabled()){
					myLog.debug("idEG:"+idEG);
				}
		    	String idUsuario = (String)oInfoUsuario.get("CAM_SEG_USR_ID");
		    	if(myLog.isDebugEnabled()){
					myLog.debug("idUsuario:"+idUsuario);
				}
		        	
		    	if(myLog.isDebugEnabled()){
					myLog.debug("Evento 3");
				}
		    	boolean tieneCalendario = true;
		    	ArrayList calendarioEntrevistador = new ArrayList();
				ArrayList calendarioEG = (ArrayList)oInfoEntidad.getCalendarioEntidadGestora();
				
				try{
					if(myLog.isDebugEnabled()){
						myLog.debug("Obtenemos el Calendario del Entrevistador");
					}
					// The interviewer's current calendar is the one loaded on oInfoUsuario, not
					// re-queried. Error entries on the user or an empty list mean there is nothing
					// to carry over.
					calendarioEntrevistador = (ArrayList)oInfoUsuario.getCalendarioEntrevistador();
					List aErrores = null;
					aErrores = oInfoUsuario.getErrores();
					if(aErrores!=null && !aErrores.isEmpty()){
						myLog.warn("Error en consultaEntidadCalendario");
						tieneCalendario = false;
					}
		    	}catch(Exception e){
		    		myLog.error("regenerarCalendarioEntrevistador(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoEntidad oInfoEntidad, InfoUsuario oInfoUsuario, String fechaInicio, String fechaFinRetorno, ArrayList aInfoDir). Excepción(1).\n idEG:"+
							idEG+"\n idUsuario:"+idUsuario+"\n calendarioEG:"+calendarioEG, e);
					tieneCalendario = false;
            		infoError.addError("ERDEM0002");
		    	}
		    	if (calendarioEntrevistador==null || (calendarioEntrevistador!=null && calendarioEntrevistador.isEmpty())){
					tieneCalendario = false;
				}
	    		// From here on the result is oInfoUsuario itself. Every later path returns it,
	    		// with its calendar showing how far the method got.
	    		infoUsuarioRetorno = new InfoUsuario();
	    		infoUsuarioRetorno = oInfoUsuario;
	    		if(!tieneCalendario){
	    			if(myLog.isDebugEnabled()){
	    				myLog.debug("No existe calendario definido para el entrevistador a partir de la fecha indicada (Evento 4)");
	    			}
	    			if(myLog.isDebugEnabled()){
	    				myLog.debug("Generamos un calendario nuevo vacio.");
	    			}
		    		calendarioRetorno = new ArrayList();
		    		infoUsuarioRetorno.setCalendarioEntrevistador(calendarioRetorno);
	    		}else{
	    			if(myLog.isDebugEnabled()){
	    				myLog.debug("Calendario consultado"+calendarioEntrevistador);
	    			}
	    		}
	    		if(myLog.isDebugEnabled()){
	    			myLog.debug("Evento 8");
	    		}

				String fechaFin = null;
				Fecha fechaFinF = null;
				HashMap hCalendarioEntrevistador = null;
				if(fechaFinRetorno!=null && !fechaFinRetorno.equals("")){
					fechaFin = fechaFinRetorno;
					fechaFinF = new Fecha(fechaFinRetorno);
				}
				if(myLog.isDebugEnabled()){
					myLog.debug("fechaFin:"+fechaFin);
				}
				
				// The end is clamped twice. compruebaFechaVigenciaEntrevistador takes the user end
				// and the CAM_SEG_USR_FEC_FIN_VIG_CAR end when they fall on an earlier day. The
				// checks below also take them when the full comparison puts them on or before the
				// current end. Example: an end on day 30 with the user's validity ending on day 20
				// gives day 20.
				fechaFin = compruebaFechaVigenciaEntrevistador(oInfoUsuario, fechaFin);
					
				String fechaFinVigUsu = (String)oInfoUsuario.get("CAM_SEG_USR_FEC_FIN");
				String fechaFinVigCar = (String)oInfoUsuario.get("CAM_SEG_USR_FEC_FIN_VIG_CAR");
				fechaFinF = new Fecha(fechaFin);
				if(fechaFinVigUsu!=null){
					Fecha fechaFinVigUsuF = new Fecha(fechaFinVigUsu);
					if(fechaFinVigUsuF.comparaFechas(fechaFinF)<1){
						fechaFinF = fechaFinVigUsuF;
						fechaFin = fechaFinVigUsu;
					}
				}
				if(fechaFinVigCar!=null){
					Fecha fechaFinVigCarF = new Fecha(fechaFinVigCar);
					if(fechaFinVigCarF.comparaFechas(fechaFinF)<1){
						fechaFinF = fechaFinVigCarF;
						fechaFin = fechaFinVigCar;
					}
				}
				
				// The start moves to the latest of fechaInicio and the two validity starts, so no
				// slot is generated before the interviewer is valid. Example: a request from day 1
				// with a validity start on day 10 starts on day 10.
				String fechaIniVigUsu = (String)oInfoUsuario.get("CAM_SEG_USR_FEC_INI");
				String fechaIniVigCar = (String)oInfoUsuario.get("CAM_SEG_USR_FEC_INI_VIG_CAR");
				String fechaIniRet = fechaInicio;
				Fecha fechaIniRetF = new Fecha(fechaIniRet);
				if(fechaIniVigUsu!=null){
					Fecha fechaIniVigUsuF = new Fecha(fechaIniVigUsu);
					if(fechaIniVigUsuF.comparaFechas(fechaIniRetF)==1){
						fechaIniRetF = fechaIniVigUsuF;
						fechaIniRet = fechaIniVigUsu;
					}
				}
				if(fechaIniVigCar!=null){
					Fecha fechaIniVigCarF = new Fecha(fechaIniVigCar);
					if(fechaIniVigCarF.comparaFechas(fechaIniRetF)==1){
						fechaIniRetF = fechaIniVigCarF;
						fechaIniRet = fechaIniVigCar;
					}
				}
				
				if(myLog.isDebugEnabled()){
					myLog.debug("fechaFin:"+fechaFin);
				}
				if(myLog.isDebugEnabled()){
					myLog.debug("fechaIni:"+fechaIniRet);
				}
				if(myLog.isDebugEnabled()){
					myLog.debug("fechaIniVigUsu:"+fechaIniVigUsu);
				}
				if(myLog.isDebugEnabled()){
					myLog.debug("fechaIniVigCar:"+fechaIniVigCar);
				}
				
	
				String horaInicioManana = (String)oInfoEntidad.get("CAM_SEG_HOR_INI_MAN");
				if(myLog.isDebugEnabled()){
					myLog.debug("horaInicioManana:"+horaInicioManana);
				}
				String horaFinManana = (String)oInfoEntidad.get("CAM_SEG_HOR_FIN_MAN");
				if(myLog.isDebugEnabled()){
					myLog.debug("horaFinManana:"+horaFinManana);
				}
				String horaInicioTarde = (String)oInfoEntidad.get("CAM_SEG_HOR_INI_TAR");
				if(myLog.isDebugEnabled()){
					myLog.debug("horaInicioTarde:"+horaInicioTarde);
				}
				String horaFinTarde = (String)oInfoEntidad.get("CAM_SEG_HOR_FIN_TAR");
				if(myLog.isDebugEnabled()){
					myLog.debug("horaFinTarde:"+horaFinTarde);
				}
				if((horaInicioManana==null || horaInicioManana.equals("")) 
						&& (horaFinManana==null || horaFinManana.equals("")) 
						&& (horaInicioTarde==null || horaInicioTarde.equals("")) 
						&& (horaFinTarde==null || horaFinTarde.equals(""))
						||
						((horaInicioManana==null || horaInicioManana.equals("")) 
								&& (horaFinManana!=null && !horaFinManana.equals("")))
						||	
						((horaInicioTarde==null || horaInicioTarde.equals("")) 
							&& (horaFinTarde!=null && !horaFinTarde.equals("")))
						||
						((horaInicioManana!=null && !horaInicioManana.equals("")) 
								&& (horaFinManana==null || horaFinManana.equals("")))
						||	
						((horaInicioTarde!=null && !horaInicioTarde.equals("")) 
							&& (horaFinTarde==null || horaFinTarde.equals("")))
						){
					myLog.warn("La EG no tiene un horario definido correcto. Interrumpimos la regeneración del calendario de entrevistador.");
					infoError.addError("ERDEM0149");
				}else{	
					if(myLog.isDebugEnabled()){
						myLog.debug("Evento 17. Generamos un nuevo calendario de entrevistador.");
					}
					// Each EG slot from today within fechaIniRet to fechaFin gets an interviewer
					// row. The interviewer's slot times therefore follow the EG's.
					ArrayList calendarioEntrevistadorNuevo = 
						generarCalendarioEntrevistador(oInfoProceso, oSesionUsuario, idUsuario, 
										fechaIniRet, fechaFin, calendarioEntrevistador, null, calendarioEG);
					// A null result cancels the rest. Otherwise the rows filtered through
					// UtilesInfo.obtenerItemsNoBorrados are used from here on.
					if(calendarioEntrevistadorNuevo==null){
						regenero = false;
					}else{
						calendarioEntrevistadorNuevo = (ArrayList)UtilesInfo.obtenerItemsNoBorrados(calendarioEntrevistadorNuevo);
					}
				
		    		String fechaAux = null;
		    		Fecha fechaAuxF = null;
					if(regenero){
						if(myLog.isDebugEnabled()){
							myLog.debug("Evento 19. Reasignar el Número de Entrevistas Asignadas al calendario de entrevistador");
						}
		    			ArrayList diasErroneos = null;
						String numEntAsi = null;
						int iNumEntAsi = 0;
						String fechaProxima = null;
						UtilesServidorDem utiles = new UtilesServidorDem();
						// Same reassignment as for the EG, using the interviewer keys. An old slot
						// with assigned interviews moves its count to the nearest same-day new
						// slot whose assigned count is non-null. If there is none, it stops with
						// ERDEM0150 and marks rollback.
						for(int i = 0;calendarioEntrevistador!=null && i<calendarioEntrevistador.size() && regenero;i++){
							hCalendarioEntrevistador = (HashMap)calendarioEntrevistador.get(i);
							fechaAux = (String)hCalendarioEntrevistador.get("CAM_SEG_USR_FEC_CAL");
							fechaAuxF = new Fecha(fechaAux);
							if(fechaAuxF.comparaFechas(fechaActualF,false)>=0){
								numEntAsi = (String)hCalendarioEntrevistador.get("CAM_SEG_USR_ENT_ASI");
								if(numEntAsi!=null){
									iNumEntAsi = Integer.parseInt(numEntAsi);
									if(iNumEntAsi>0){
										fechaProxima = obtenerFechaHoraCalendarioProxima(calendarioEntrevistadorNuevo, fechaAux, "CAL_ENTREV");
										if(fechaProxima!=null && !fechaProxima.equals("")){
											calendarioEntrevistadorNuevo = asignarNumEntAsiEntrevistador(calendarioEntrevistadorNuevo, fechaProxima, numEntAsi);
										}else{
											diasErroneos = new ArrayList();
											diasErroneos.add(fechaAux);
											myLog.warn("ERROR en regenerarCalendarioEntrevistador: NO SE PUEDE REGENERAR EL CALENDARIO. EL DÍA "+fechaAux+" NO ES UN DÍA VÁLIDO EN EL NUEVO CALENDARIO Y TIENE CITAS ASIGNADAS EN EL ACTUAL");
											infoError.addError("ERDEM0150", diasErroneos);
											if(oContext!=null){
												utiles.marcaParaRollback(oContext, infoError);
											}
											regenero = false;
										}
									}
								}
							}
						}
						if(regenero){
							if(myLog.isDebugEnabled()){
								myLog.debug("Calendario de entrevistador regenerado con el Número de Entrevistas Asignadas reasignadas"+calendarioEntrevistadorNuevo);
							}
							if(myLog.isDebugEnabled()){
								myLog.debug("Comprobamos si hay dias saturados en el calendario de entrevistador");
							}
							HashMap hCalendarioEntrevistadorNuevo = null;
							ArrayList diasSaturados = null;
							// An interviewer slot counts as oversaturated above one interview, for
							// example 2 after two old slots were moved onto it. Each such slot
							// adds an ARDEM0010 warning naming its time.
							for(int i=0; i<calendarioEntrevistadorNuevo.size(); i++){
								hCalendarioEntrevistadorNuevo = (HashMap)calendarioEntrevistadorNuevo.get(i);
								fechaAux = (String)hCalendarioEntrevistadorNuevo.get("CAM_SEG_USR_FEC_CAL");
								numEntAsi = (String)hCalendarioEntrevistadorNuevo.get("CAM_SEG_USR_ENT_ASI");
		    					if(numEntAsi!=null){
		    						iNumEntAsi = Integer.parseInt(numEntAsi);
		    						if(iNumEntAsi > 1){
		    							diasSaturados = new ArrayList();
		    							diasSaturados.add(fechaAux);
		    							myLog.warn("DEBIDO A LA REGENERACIÓN DEL CALENDARIO DE ENTREVISTADOR, EL DÍA "+fechaAux+" ESTÁ SOBRESATURADO DE CITAS");
		    							infoAdvertencias.addError("ARDEM0010", diasSaturados);
		    						}
		    					}
		    				}
		    				// The new calendar is set on oInfoUsuario before the writes, so it
		    				// stays there even if they fail.
		    				oInfoUsuario.setCalendarioEntrevistador(calendarioEntrevistadorNuevo);

		    				try{
								if(myLog.isDebugEnabled()){
									myLog.debug("Actualizacion en base de datos del Calendario de Entrevistador regenerado");
								}		    				
								// A clone carries the calendars to the delete and insert calls, so
								// oInfoUsuario keeps the new calendar. The clone is loaded first
								// with the old rows to delete, then with the new rows to insert.
								InfoUsuario oInfoUsuAux = new InfoUsuario();
								oInfoUsuAux = (InfoUsuario)oInfoUsuario.clone();
								Entidades entidad = new Entidades();
								if(calendarioEntrevistador!=null && !calendarioEntrevistador.isEmpty()){
									oInfoUsuAux.setCalendarioEntrevistador(calendarioEntrevistador);
									usuarios.borrarEntrMantenimientoCalendario(oInfoUsuAux, oSesionUsuario);
								}
								if(calendarioEntrevistadorNuevo!=null && !calendarioEntrevistadorNuevo.isEmpty()){
									if(myLog.isDebugEnabled()){
										myLog.debug("Insertamos el calendario nuevo"+calendarioEntrevistadorNuevo);
									}
									oInfoUsuAux.setCalendarioEntrevistador(calendarioEntrevistadorNuevo);
									usuarios.insertarEntrMantenimientoCalendario(oInfoUsuAux, oSesionUsuario);
									String fechaHora;
									String entrevistasAsg;
									HashMap hCalendario;
									if(myLog.isDebugEnabled()){
										myLog.debug("Incrementamos los registros de la entidad");
									}
									// After the insert, each new slot from today on with a null
									// assigned count calls incrementarNumEntrevistasMaxEG with -1
									// for the EG at that time.
									for(int i=0; i<calendarioEntrevistadorNuevo.size(); i++){
										hCalendario=(HashMap)calendarioEntrevistadorNuevo.get(i);
										fechaHora=(String)hCalendario.get("CAM_SEG_USR_FEC_CAL");
										entrevistasAsg=(String)hCalendario.get("CAM_SEG_USR_ENT_ASI");
										Fecha fFechaHora=new Fecha(fechaHora);
										if (entrevistasAsg==null && fFechaHora.comparaFechas(fechaActualF,false)>=0){
											entidad.incrementarNumEntrevistasMaxEG(idEG, fechaHora, -1, oSesionUsuario);
										}
									}
									entidad=null;
								}
		    				}catch(Exception e){
		    					myLog.error("regenerarCalendarioEntrevistador(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oContext, InfoEntidad oInfoEntidad, InfoUsuario oInfoUsuario, String fechaInicio, String fechaFinRetorno, ArrayList aInfoDir). Excepción(2).\n calendarioEntrevistador:"+
								calendarioEntrevistador+"\n calendarioEntrevistadorNuevo:"+calendarioEntrevistadorNuevo , e);
		    					if(oContext!=null){
									utiles.marcaParaRollback(oContext, infoError);
								}
		    					regenero = false;
			            		infoError.addError("ERDEM0002");
			    			}
						}
						if(regenero){
							if(myLog.isDebugEnabled()){
								myLog.debug("Creamos el calendario de retorno");
							}
							if(myLog.isDebugEnabled()){
								myLog.debug("fechaFinRetorno:"+fechaFinRetorno);
							}
							// Builds the returned calendar: the whole list when there is no end
							// date, else the rows from the start up to fechaFinRetornoF. Each kept
							// row is set to CAM_ESTADO "0"; unlike the EG version, this does not
							// depend on an old calendar having existed.
							if(fechaFinRetorno==null){
				    			calendarioRetorno = new ArrayList(calendarioEntrevistadorNuevo);
				    		}else{
				    			calendarioRetorno = new ArrayList();
								String fechaRet = null;
								Fecha fechaRetF = null;
								boolean finEncontrado = false;
								HashMap hCalendarioRetorno = null;
								for(int i=0; i<calendarioEntrevistadorNuevo.size() && !finEncontrado;i++){
									hCalendarioRetorno = (HashMap)calendarioEntrevistadorNuevo.get(i);
									fechaRet = (String)hCalendarioRetorno.get("CAM_SEG_USR_FEC_CAL");
									fechaRetF = new Fecha(fechaRet);
									if(fechaRetF.comparaFechas(fechaFinRetornoF)==1){
										finEncontrado = true;
									}else if(fechaRetF.comparaFechas(fechaInicioRetornoF)!=-1){
										hCalendarioRetorno.put("CAM_ESTADO", "0");
										calendarioRetorno.add(hCalendarioRetorno);
									}
								}
								HashMap hCalendarioEntrevistador1 = null;
								String fechaCal1 = null;
								Fecha fechaCal1F = null;
								boolean primeraHoraEncontrada = false;
								int j = 0;
								for(int i=0; i<calendarioEntrevistadorNuevo.size()&&!primeraHoraEncontrada;i++){
									hCalendarioEntrevistador1 = (HashMap)calendarioEntrevistadorNuevo.get(i);
									fechaCal1 = (String)hCalendarioEntrevistador1.get("CAM_SEG_USR_FEC_CAL");
									fechaCal1F = new Fecha(fechaCal1);
									if(fechaCal1F.comparaFechas(fechaActualF,false)>=0){
										primeraHoraEncontrada = true;
										j = i + 1;
									}
								}
								if(myLog.isDebugEnabled()){
									myLog.debug("Primera hora"+hCalendarioEntrevistador1);
								}
								HashMap hCalendarioEntrevistador2 = new HashMap();
								if (calendarioEntrevistadorNuevo!=null && calendarioEntrevistadorNuevo.size()>j){
									hCalendarioEntrevistador2 = (HashMap)calendarioEntrevistadorNuevo.get(j);
									if(myLog.isDebugEnabled()){
										myLog.debug("Segunda hora"+hCalendarioEntrevistador2);
									}
								}
								ArrayList dosPrimerasHoras = new ArrayList();
								dosPrimerasHoras.add(hCalendarioEntrevistador1);
								dosPrimerasHoras.add(hCalendarioEntrevistador2);
								// oInfoUsuario itself is returned, carrying the filtered calendar.
								infoUsuarioRetorno = new InfoUsuario(idEG);
								infoUsuarioRetorno = oInfoUsuario;
								infoUsuarioRetorno.setCalendarioEntrevistador(calendarioRetorno);
							}
						}
					}
				}
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("infoUsuarioRetorno"+infoUsuarioRetorno);
		}
    	if(myLog.isDebugEnabled()){
			myLog.debug("Fin: regenerarCalendarioEntrevistador");
		}
		return infoUsuarioRetorno;
    }
 
    /**
     * Walks the EG calendar slot by slot, one slot per interview length through the morning and
     * then the afternoon of each day, up to the end. Rows before today are copied from calEG with
     * CAM_ESTADO "0". Existing rows at valid times are copied with "0", or "1" when their counters
     * are rewritten. Existing rows at invalid days or times get "2", unless they hold interviews,
     * which aborts with ERDEM0150. Valid times without a row get a new row with "3". Returns null
     * on any error, including one already in the error map before the call.
     */
    public ArrayList generarCalendario(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario,
    		String idEG, ArrayList diasVigencia, ArrayList diasSuspension, ArrayList diasCierre,
    		String fechaI, String fechaF, ArrayList calEG, ArrayList calSemana, 
    		String sabadosLab, String horaIniMan, String horaFinMan, String horaIniTar, 
			String horaFinTar, String tiempoEntrevista, String numEntMax) throws Exception{
    	if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: generarCalendario");
		}
    	InfoError infoError = oInfoProceso.getMapaMsgErrores();
    	ArrayList calendarioEGNuevo = new ArrayList();    	
    	HashMap hCalendarioEGNuevo = new HashMap();
    	if(myLog.isDebugEnabled()){
			myLog.debug("fechaI:"+fechaI);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaF:"+fechaF);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("numEntMax:"+numEntMax);
		}
		// numEntMax is only tested for being non-empty; a null or empty value stops with ERDEM0171
		// and returns null.
		if(numEntMax!=null && !numEntMax.equals("")){
			Fecha horaIniManF = null;
			int iHoraIniMan = 0;
			int iMinutoIniMan = 0;
			// A null hour leaves its hour and minute at 0 and its Fecha null. That null Fecha is
			// what later marks the half-day as absent.
			if(horaIniMan!=null){
				horaIniManF = new Fecha(horaIniMan);
				iHoraIniMan = horaIniManF.getHora();
				iMinutoIniMan = horaIniManF.getMinuto();
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("iHoraIniMan:"+iHoraIniMan);
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("iMinutoIniMan:"+iMinutoIniMan);
			}
			Fecha horaFinManF = null;
			int iHoraFinMan = 0;
			int iMinutoFinMan = 0;
			if(horaFinMan!=null){
				horaFinManF = new Fecha(horaFinMan);
				iHoraFinMan = horaFinManF.getHora();
				iMinutoFinMan = horaFinManF.getMinuto();
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("iHoraFinMan:"+iHoraFinMan);
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("iMinutoFinMan:"+iMinutoFinMan);
			}
			Fecha horaIniTarF = null;
			int iHoraIniTar = 0;
			int iMinutoIniTar = 0;
			if(horaIniTar!=null){
				horaIniTarF = new Fecha(horaIniTar);
				iHoraIniTar = horaIniTarF.getHora();
				iMinutoIniTar = horaIniTarF.getMinuto();
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("iHoraIniTar:"+iHoraIniTar);
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("iMinutoIniTar:"+iMinutoIniTar);
			}
			Fecha horaFinTarF = null;
			int iHoraFinTar = 0;
			int iMinutoFinTar = 0;
			if(horaFinTar!=null){
				horaFinTarF = new Fecha(horaFinTar);
				iHoraFinTar = horaFinTarF.getHora();
				iMinutoFinTar = horaFinTarF.getMinuto();
			}			
			if(myLog.isDebugEnabled()){
				myLog.debug("iHoraFinTar:"+iHoraFinTar);
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("iMinutoFinTar:"+iMinutoFinTar);
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("tiempoEntrevista:"+tiempoEntrevista);
			}
			if(tiempoEntrevista==null || tiempoEntrevista.equals("")){
				tiempoEntrevista = oSesionUsuario.getValor("DMD_DUR_ENT");
				if(myLog.isDebugEnabled()){
					myLog.debug("Parámetro DURACION DE UNA ENTREVISTA:"+tiempoEntrevista);
				}
			}
			int iTiempoEntrevista = 0;
			if(tiempoEntrevista!=null && !tiempoEntrevista.equals("")){
				iTiempoEntrevista = Integer.parseInt(tiempoEntrevista);
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("tiempoEntrevista para cálculos:"+iTiempoEntrevista);
			}
			// Today at 00:00, the boundary between rows copied as history and slots that are
			// rebuilt.
			Fecha fechaActualF = new Fecha();
			fechaActualF.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaActualF"+fechaActualF);
			}
			Fecha fechaFinF = null;
			String fechaAux = null;
			Fecha fechaAuxF = null;
			// The end is moved to the end of the afternoon, or of the morning when there is no
			// afternoon. The last day's slots up to that time then pass the loop test.
			if(fechaF!=null && !fechaF.equals("")){
				fechaFinF = new Fecha(fechaF);
				if(horaIniTarF!=null && horaFinTarF!=null){
					fechaFinF.ponerHoraMinuto(iHoraFinTar,iMinutoFinTar);
				}else if(horaIniManF!=null && horaFinManF!=null){
					fechaFinF.ponerHoraMinuto(iHoraFinMan,iMinutoFinMan);
				}
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaFinF"+fechaFinF);
			}
			// When calEG's first row is before today, past rows are copied with CAM_ESTADO "0".
			// The walk then resumes at the first row not before today, or at today if every row is
			// past. When calEG's first row is today or later, the walk starts at that row's date,
			// not at fechaI.
			if(calEG!=null && !calEG.isEmpty()){
				HashMap hCalendarioEG = new HashMap();
				hCalendarioEG = (HashMap)calEG.get(0);
				fechaAux = (String)hCalendarioEG.get("CAM_SEG_FEC_CAL");
				fechaAuxF = new Fecha(fechaAux);
				if(fechaActualF.comparaFechas(fechaAuxF,false)==1){
					boolean fechaHoy = false;
					for(int i=0; i<calEG.size() && !fechaHoy; i++){
						hCalendarioEG = (HashMap)calEG.get(i);
						fechaAux = (String)hCalendarioEG.get("CAM_SEG_FEC_CAL");
						fechaAuxF = new Fecha(fechaAux);
						if(fechaAuxF.comparaFechas(fechaActualF)==-1){
							hCalendarioEG.put("CAM_ESTADO", "0");
							calendarioEGNuevo.add(hCalendarioEG);
						}else{
							fechaHoy = true;
						}
					}
					if(!fechaHoy){
						fechaAux = new String(fechaActualF.toString());
						fechaAuxF = new Fecha(fechaAux);
					}
				}
			}else{
				// Without an old calendar the walk starts at fechaI, moved up to today when fechaI
				// is earlier.
				fechaAux = fechaI;
				fechaAuxF = new Fecha(fechaAux);
				if(fechaAuxF.comparaFechas(fechaActualF)==-1){
					fechaAux = new String(fechaActualF.toString());
					fechaAuxF = new Fecha(fechaAux);
				}
			}
			// The walk starts at the first slot of its day: the morning start, or the afternoon
			// start when there is no morning.
			if(horaIniManF!=null && horaFinManF!=null){
				fechaAuxF.ponerHoraMinuto(iHoraIniMan, iMinutoIniMan);
			}else if(horaIniTarF!=null && horaFinTarF!=null){
				fechaAuxF.ponerHoraMinuto(iHoraIniTar, iMinutoIniTar);
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaAuxF"+fechaAuxF);
			}
			int numeroCitasManana = 0;
			int numeroCitasTarde = 0;
			// Slots per half-day are the whole interview lengths that fit. Example: 09:00 to 14:00
			// with 30 minutes gives (840 - 540) / 30 = 10, and 09:00 to 13:45 gives 285 / 30 = 9,
			// dropping the leftover 15 minutes. A half-day without both bounds gets 0, and if both
			// get 0 the loop below never runs.
			if(iTiempoEntrevista>0){
				if(horaIniManF!=null && horaFinManF!=null){
					numeroCitasManana = 
						(iHoraFinMan*60+iMinutoFinMan-(iHoraIniMan*60+iMinutoIniMan))/
						iTiempoEntrevista;
				}
				if (horaIniTarF!=null && horaFinTarF!=null){
					numeroCitasTarde = 
						(iHoraFinTar*60+iMinutoFinTar-(iHoraIniTar*60+iMinutoIniTar))/
						iTiempoEntrevista;
				}
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("numeroCitasManana:"+numeroCitasManana);
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("numeroCitasTarde:"+numeroCitasTarde);
			}
			// The Conta copies count the slots still left in the current half-day. They are reset
			// from the totals at each new day.
			int numeroCitasMananaConta = new Integer(numeroCitasManana).intValue();
			if(myLog.isDebugEnabled()){
				myLog.debug("numeroCitasMananaConta:"+numeroCitasMananaConta);
			}
			int numeroCitasTardeConta = new Integer(numeroCitasTarde).intValue();
			if(myLog.isDebugEnabled()){
				myLog.debug("numeroCitasTardeConta:"+numeroCitasTardeConta);
			}

			boolean fechaHoraValida = false;
			boolean fechaValida = false;
			boolean horaValida = false;
			boolean fechaParaBorrar = false;
    		String numEntAsi = null;    		
    		int iNumEntAsi = 0;    				
    		ArrayList diasErroneos = new ArrayList();
			HashMap hCalEGViejo = null;
			String numEntMaxSemana = null;
			String fechaAuxAnt = null;
			Fecha fechaAuxAntF = null;
			// With a weekly template, revisarCitas first reports slots whose template position has
			// no assigned count while the stored row holds interviews. Any error at that point, or
			// one already in the map, returns null before anything is built.
			if (calSemana!=null && !calSemana.isEmpty()){
				revisarCitas(oInfoProceso, null, calSemana, calEG, fechaActualF, fechaFinF, 0);
			}
			if(infoError!=null && !infoError.isEmpty()){
				return null;
			}
			// Recorre hueco a hueco (mañana y después tarde) cada día hasta la fecha fin
			while(fechaAuxF.comparaFechas(fechaFinF)<=0 && 
					(numeroCitasManana>0 || numeroCitasTarde>0) 
					){
				if(numeroCitasMananaConta>0 || numeroCitasTardeConta>0){
					if(myLog.isDebugEnabled()){
						myLog.debug("Procesando fecha/hora"+fechaAuxF);
					}
					// Day and hour are checked together once per new day. For further slots of the
					// same day only the hour is re-checked, and not even that once fechaParaBorrar
					// is set on that day; those slots keep the flags of the slot that set it.
					if(fechaAuxAnt!=null&&(fechaAuxAnt==null||fechaAuxAntF.comparaFechas(fechaAuxF,false)==0)){
						if(!fechaParaBorrar){
							fechaHoraValida = false;
							horaValida = false;
							if (esHoraValida(idEG, fechaAuxF.toString(), sabadosLab,horaIniMan, horaFinMan, horaIniTar, horaFinTar)){
								horaValida = true;
								fechaHoraValida = true;
							}else{
								if(myLog.isDebugEnabled()){
									myLog.debug("La hora no es válida.");
								}
								horaValida = false;
								fechaHoraValida = false;
							}
						}
					}else{
						fechaAuxAnt = fechaAuxF.toString();
						fechaAuxAntF = new Fecha(fechaAuxAnt);
						fechaHoraValida = false;
						fechaValida = false;
						horaValida = false;
						fechaParaBorrar = false;
						// A new day runs the full esDiaValido check (validity, suspension,
						// closure, holiday and weekday) before the hour check. fechaAuxAnt
						// remembers the day for the same-day test above.
						if (esDiaValido(idEG, diasVigencia, diasSuspension, diasCierre, fechaAuxF.toString(), sabadosLab)){
							if (esHoraValida(idEG, fechaAuxF.toString(), sabadosLab, horaIniMan, horaFinMan, horaIniTar, horaFinTar)){
								fechaValida = true;
								horaValida = true;
								fechaHoraValida = true;
							}else{
								if(myLog.isDebugEnabled()){
									myLog.debug("La hora no es válida.");
								}
								fechaValida = true;
								horaValida = false;
								fechaHoraValida = false;
							}
						}else{
							if(myLog.isDebugEnabled()){
								myLog.debug("El día no es válido.");
							}
							fechaValida = false;
							horaValida = false;
							fechaHoraValida = false;
						}
					}
					// Looks up the old row at exactly this date-time. Only slots from today on are
					// rebuilt; earlier ones were handled by the copy above.
					hCalEGViejo = obtenerFechaHoraCalendario(calEG, fechaAuxF.toString(), "CAL_ENTGES");
					if(fechaAuxF.comparaFechas(fechaActualF,false)>=0 ){
						if(hCalEGViejo!=null && !hCalEGViejo.isEmpty()){
							hCalendarioEGNuevo = new HashMap(hCalEGViejo);
							if (fechaHoraValida){
								hCalendarioEGNuevo.put("CAM_ESTADO", "0");
								myLog.debug("Calendario semana"+calSemana);
								// With a template, the slot's maximum follows whether the template
								// has one at the same weekday and time. If the template lacks it
								// but the old row has one, the slot is cleared to null counts,
								// unless it holds interviews; then the day goes to diasErroneos
								// and stays active. If the template has it but the old row lacks
								// it, the slot gets the current interviewer count with 0 assigned.
								// Without a template every valid old slot is reset to the
								// interviewer count with 0 assigned.
								if(calSemana!=null && !calSemana.isEmpty()){
									numEntMaxSemana = obtenerNumEntMaxSemana(calSemana, fechaAuxF.toString());
									String numEntMaxViejo = (String)hCalEGViejo.get("CAM_SEG_ENT_MAX");
									String numEntAsiViejo = (String)hCalEGViejo.get("CAM_SEG_ENT_ASI");
									myLog.debug("numEnMaxViejo "+numEntMaxViejo);
									myLog.debug("numEntMaxSemana "+numEntMaxSemana);
									if(numEntMaxSemana==null && numEntMaxViejo!=null){
										if(numEntAsiViejo!=null && Integer.parseInt(numEntAsiViejo)>0){
											diasErroneos.add(fechaAuxF.toString());
											if(myLog.isDebugEnabled()){
												myLog.debug("No se desactiva el dia por tener entrevistas asignadas"+diasErroneos);
											}
										}else{
											hCalendarioEGNuevo.put("CAM_SEG_ENT_MAX", null);
											hCalendarioEGNuevo.put("CAM_SEG_ENT_ASI", null);
											hCalendarioEGNuevo.put("CAM_ESTADO", "1");
										}
									}else if (numEntMaxSemana!=null && numEntMaxViejo==null){
										Integer numEntr = obtenerNumEntrevistadores(oSesionUsuario, idEG, fechaAuxF.toString());
										hCalendarioEGNuevo.put("CAM_SEG_ENT_MAX", numEntr.toString());
										hCalendarioEGNuevo.put("CAM_SEG_ENT_ASI", "0");
										hCalendarioEGNuevo.put("CAM_ESTADO", "1");
									}
								}else{
									
									Integer numEntr = obtenerNumEntrevistadores(oSesionUsuario, idEG, fechaAuxF.toString());
									hCalendarioEGNuevo.put("CAM_SEG_ENT_MAX", numEntr.toString());
									hCalendarioEGNuevo.put("CAM_SEG_ENT_ASI", "0");
									hCalendarioEGNuevo.put("CAM_ESTADO", "1");
								}
								
							}else{
								// An existing row at an invalid day or time with interviews
								// assigned aborts the whole generation with ERDEM0150 naming it.
								// Otherwise the row is marked "2" and fechaParaBorrar is set. That
								// flag keeps the walk stepping through this day's slots instead of
								// jumping to the next day, so each old row of the day is visited.
								numEntAsi = (String)hCalendarioEGNuevo.get("CAM_SEG_ENT_ASI");
	    						if(numEntAsi!=null){
	    							iNumEntAsi = Integer.parseInt(numEntAsi);
	    							if(iNumEntAsi>0){
	    								diasErroneos = new ArrayList();
    									diasErroneos.add(fechaAuxF.toString());
	    								myLog.warn("ERROR en generarCalendario: NO SE PUEDE REGENERAR EL CALENDARIO. EL DÍA "+fechaAuxF.toString()+" NO ES UN DÍA VÁLIDO EN EL NUEVO CALENDARIO Y TIENE CITAS ASIGNADAS EN EL ACTUAL");
	    								infoError.addError("ERDEM0150", diasErroneos);
	    								return null;
	    							}
    								hCalendarioEGNuevo.put("CAM_ESTADO", "2");
    								fechaParaBorrar = true;
	    						}else{
	    							hCalendarioEGNuevo.put("CAM_ESTADO", "2");
	    							fechaParaBorrar = true;
	    						}
							}
	    					calendarioEGNuevo.add(hCalendarioEGNuevo);
						}else{
							// A valid time with no old row gets a new row marked "3". Its maximum
							// is the current interviewer count, or both counts are null when the
							// template has no maximum for that weekday and time.
							if (fechaHoraValida){
								hCalendarioEGNuevo = new HashMap();
								hCalendarioEGNuevo.put("CAM_SEG_FEC_CAL", fechaAuxF.toString());
								if (calSemana!=null && !calSemana.isEmpty()){
									numEntMaxSemana = obtenerNumEntMaxSemana(calSemana, fechaAuxF.toString());
									if(numEntMaxSemana==null){
										hCalendarioEGNuevo.put("CAM_SEG_ENT_MAX", null);
										hCalendarioEGNuevo.put("CAM_SEG_ENT_ASI", null);
									}else{
										Integer numEntr = obtenerNumEntrevistadores(oSesionUsuario, idEG, fechaAuxF.toString());
										hCalendarioEGNuevo.put("CAM_SEG_ENT_MAX", numEntr.toString());
										hCalendarioEGNuevo.put("CAM_SEG_ENT_ASI", "0");
									}
								}else{
									if(myLog.isDebugEnabled()){
										myLog.debug("cambiamos el numero de entrevistas maximos por 0");
									}
									Integer numEntr = obtenerNumEntrevistadores(oSesionUsuario, idEG, fechaAuxF.toString());
									hCalendarioEGNuevo.put("CAM_SEG_ENT_MAX", numEntr.toString());
									hCalendarioEGNuevo.put("CAM_SEG_ENT_ASI", "0");
								}
								hCalendarioEGNuevo.put("CAM_ESTADO", "3");
		    					calendarioEGNuevo.add(hCalendarioEGNuevo);
							}
						}
					}
				}
				// Advance. An invalid day with nothing to mark jumps straight to the first slot of
				// the next day and resets both counters. Otherwise one slot is consumed, morning
				// counter first: when the morning runs out the time jumps to the afternoon start,
				// and when both run out to the next day's first slot. Example: morning 09:00-11:00
				// and afternoon 16:00-17:00 with 60 minutes visits 09:00, 10:00, 16:00, then 09:00
				// the next day.
				if(!fechaValida&&!fechaParaBorrar){
					if(numeroCitasManana>0){
						fechaAuxF.ponerHoraMinuto(iHoraIniMan, iMinutoIniMan);
					}else if(numeroCitasTarde>0){
						fechaAuxF.ponerHoraMinuto(iHoraIniTar, iMinutoIniTar);
					}
					fechaAuxF.sumaDias(1);
					numeroCitasMananaConta = numeroCitasManana;
					numeroCitasTardeConta = numeroCitasTarde;
				}else{
					if(numeroCitasMananaConta>0){
						numeroCitasMananaConta--;
						if(numeroCitasMananaConta==0){
							if(numeroCitasTardeConta>0){
								fechaAuxF.ponerHoraMinuto(iHoraIniTar, iMinutoIniTar);
							}else{
								if(numeroCitasManana>0){
									fechaAuxF.ponerHoraMinuto(iHoraIniMan, iMinutoIniMan);
								}else if(numeroCitasTarde>0){
									fechaAuxF.ponerHoraMinuto(iHoraIniTar, iMinutoIniTar);
								}
								fechaAuxF.sumaDias(1);
								numeroCitasMananaConta = numeroCitasManana;
								numeroCitasTardeConta = numeroCitasTarde;
							}
						}else{
							fechaAuxF.sumaMinutos(iTiempoEntrevista);
						}
					}else{
						if(numeroCitasTardeConta>0){
							numeroCitasTardeConta--;
						}
						if(numeroCitasTardeConta==0){
							if(numeroCitasManana>0){
								fechaAuxF.ponerHoraMinuto(iHoraIniMan, iMinutoIniMan);
							}else if(numeroCitasTarde>0){
								fechaAuxF.ponerHoraMinuto(iHoraIniTar, iMinutoIniTar);
							}
							fechaAuxF.sumaDias(1);
							
							numeroCitasMananaConta = numeroCitasManana;
							numeroCitasTardeConta = numeroCitasTarde;
						}else{
							fechaAuxF.sumaMinutos(iTiempoEntrevista);
						}
					}
				}
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("horaValida:"+horaValida);
			}
			// Each day kept active only because it holds interviews is reported as its own
			// ERDEM0277 error on CAM_SEG_ENT_ASI. The calendar is still returned alongside these
			// errors.
			if(diasErroneos!=null && diasErroneos.size()>0){
				for(int i=0;i<diasErroneos.size();i++){
					ArrayList paramError = new ArrayList();
		        	paramError.add(diasErroneos.get(i));
					infoError.addError("CAM_SEG_ENT_ASI", "ERDEM0277", paramError);
				}
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("(Retorno) calendarioEGNuevo"+calendarioEGNuevo);
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("Fin: generarCalendario");
			}
		}else{
			myLog.warn("La EG no tiene un Número Máximo de Entrevistas por defecto definido. Interrumpimos la generación del calendario.");
			infoError.addError("ERDEM0171");
			return null;
		}
		return calendarioEGNuevo;
	}
    /**
     * Builds an interviewer calendar whose slots follow the EG calendar calEG. Past rows of the
     * old interviewer calendar, up to the end, are copied with CAM_ESTADO "0". Then each EG slot
     * from fechaI and from today, up to 23:59 of fechaF, gets a row: copied from the old
     * interviewer row at that time with "0", or new with "3". Without a template, a new row's
     * assigned count is "0" when the EG slot has a maximum and null otherwise. calEG must not be
     * null, since its size is read unconditionally.
     */
    public ArrayList generarCalendarioEntrevistador(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario,
    		String idUsuario, String fechaI, String fechaF, ArrayList calEntrevistador, ArrayList calSemana, ArrayList calEG)
    throws Exception{
    	if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: generarCalendarioEntrevistador");
		}
    	InfoError infoError = oInfoProceso.getMapaMsgErrores();
    	if(myLog.isDebugEnabled()){
			myLog.debug("Calendario Entrevistador"+calEntrevistador);
		}
    	ArrayList calendarioEntrevistadorNuevo = new ArrayList();    	
    	HashMap hCalendarioEntrevistadorNuevo = new HashMap();
    	Fecha fechaActualF = new Fecha();
		fechaActualF.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaActualF"+fechaActualF);
		}
		Fecha fechaFinF = null;
		String fechaAux = null;
		Fecha fechaAuxF = null;
		fechaFinF = new Fecha(fechaF);
		fechaFinF.ponerHoraMinuto(23,59);
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaFinF"+fechaFinF);
		}
			if(calEntrevistador!=null && !calEntrevistador.isEmpty()){
				HashMap hCalendarioEntrevistador = new HashMap();
				hCalendarioEntrevistador = (HashMap)calEntrevistador.get(0);
				fechaAux = (String)hCalendarioEntrevistador.get("CAM_SEG_USR_FEC_CAL");
				fechaAuxF = new Fecha(fechaAux);
				// Past rows are copied only when the old calendar starts before today. The copy
				// stops at the first row from today on or past the end.
				if(fechaActualF.comparaFechas(fechaAuxF,false)==1){
					boolean fechaHoy = false;
					for(int i=0; i<calEntrevistador.size() && !fechaHoy; i++){
						hCalendarioEntrevistador = (HashMap)calEntrevistador.get(i);
						fechaAux = (String)hCalendarioEntrevistador.get("CAM_SEG_USR_FEC_CAL");
						fechaAuxF = new Fecha(fechaAux);
						if(fechaAuxF.comparaFechas(fechaFinF)>0){
							break;
						}else if(fechaAuxF.comparaFechas(fechaActualF)==-1){
							hCalendarioEntrevistador.put("CAM_ESTADO", "0");
							calendarioEntrevistadorNuevo.add(hCalendarioEntrevistador);
						}else{
							fechaHoy = true;
						}
					}
					if(!fechaHoy){
						fechaAux = new String(fechaActualF.toString());
						fechaAuxF = new Fecha(fechaAux);
					}
				}
			}
			HashMap hCalEntrevistadorViejo = null;
			HashMap hCalEG = null;
			String numEntAsiSemana = null;
			// Posición del primer registro del calendario de EG a partir de la fecha de inicio
			int j;
			// j stops at the first EG row not before fechaI, or at calEG.size() when there is
			// none. Both revisarCitas and the main loop start there, and the loop breaks at the
			// first row after the end, so calEG must be in ascending order.
			for(j=0;j<calEG.size();j++){
				hCalEG = (HashMap)calEG.get(j);
				fechaAux = (String)hCalEG.get("CAM_SEG_FEC_CAL");
				fechaAuxF = new Fecha(fechaAux);
				final Fecha fechaIniF = new Fecha(fechaI);
				if(fechaAuxF.comparaFechas(fechaIniF)>=0){
					if(myLog.isDebugEnabled()){
						myLog.debug("paramos");
					}
					break;
				}
			}
			if (calSemana!=null && !calSemana.isEmpty()){
				revisarCitas(oInfoProceso, calEntrevistador, calSemana, calEG, fechaActualF, fechaFinF, j);
			}
			
			// Unlike generarCalendario, an error here returns the old calendar unchanged instead
			// of null. Callers must look at the error map rather than at a null result, and any
			// error already in the map before the call has the same effect.
			if(!infoError.isEmpty()&&infoError!=null){
				calendarioEntrevistadorNuevo=calEntrevistador;
				return calendarioEntrevistadorNuevo;
			}
			for(int i=j;i<calEG.size();i++){
				hCalEG = (HashMap)calEG.get(i);
				fechaAux = (String)hCalEG.get("CAM_SEG_FEC_CAL");
				fechaAuxF = new Fecha(fechaAux);
				if(fechaAuxF.comparaFechas(fechaFinF)<=0){
					// Rows before today are skipped. For later rows, an existing interviewer row
					// keeps its values with CAM_ESTADO "0"; a template can set its count to null
					// or to "0", marking it "1".
					if(fechaAuxF.comparaFechas(fechaActualF,false)>=0){
						hCalEntrevistadorViejo = obtenerFechaHoraCalendario(calEntrevistador, fechaAuxF.toString(), "CAL_ENTREV");
						if(hCalEntrevistadorViejo!=null && !hCalEntrevistadorViejo.isEmpty()){
							hCalendarioEntrevistadorNuevo = new HashMap(hCalEntrevistadorViejo);
							hCalendarioEntrevistadorNuevo.put("CAM_ESTADO", "0");
							if (calSemana!=null && !calSemana.isEmpty()){
								numEntAsiSemana = obtenerNumEntAsiSemanaEntrevistador(calSemana, fechaAuxF.toString());
								String numEntAsiViejo = (String)hCalEntrevistadorViejo.get("CAM_SEG_USR_ENT_ASI");
								if(numEntAsiSemana==null && numEntAsiViejo!=null){
									hCalendarioEntrevistadorNuevo.put("CAM_SEG_USR_ENT_ASI", numEntAsiSemana);
									hCalendarioEntrevistadorNuevo.put("CAM_ESTADO", "1");
								}else if (numEntAsiSemana!=null && numEntAsiViejo==null){
									hCalendarioEntrevistadorNuevo.put("CAM_SEG_USR_ENT_ASI", "0");
									hCalendarioEntrevistadorNuevo.put("CAM_ESTADO", "1");
								}
							}
							calendarioEntrevistadorNuevo.add(hCalendarioEntrevistadorNuevo);
						}else{
							hCalendarioEntrevistadorNuevo = new HashMap();
							hCalendarioEntrevistadorNuevo.put("CAM_SEG_USR_FEC_CAL", fechaAuxF.toString());
	   						if (calSemana!=null && !calSemana.isEmpty()){
	   							hCalEG = obtenerFechaHoraCalendario(calEG, fechaAuxF.toString(), "CAL_ENTGES");
	   							if(hCalEG!=null && !hCalEG.isEmpty()){
	   								numEntAsiSemana = obtenerNumEntAsiSemanaEntrevistador(calSemana, fechaAuxF.toString());
	   								if(numEntAsiSemana!=null){
	   									hCalendarioEntrevistadorNuevo.put("CAM_SEG_USR_ENT_ASI", "0");
	   									hCalendarioEntrevistadorNuevo.put("CAM_ESTADO", "3");
	   								}else{
	   									hCalendarioEntrevistadorNuevo.put("CAM_SEG_USR_ENT_ASI", numEntAsiSemana);
	   									hCalendarioEntrevistadorNuevo.put("CAM_ESTADO", "3");
	   								}
	   								calendarioEntrevistadorNuevo.add(hCalendarioEntrevistadorNuevo);
	   							}
							}else{
	   							hCalEG = obtenerFechaHoraCalendario(calEG, fechaAuxF.toString(), "CAL_ENTGES");
	   							if(hCalEG!=null && !hCalEG.isEmpty()){
		   							String numEntMaxEG = (String)hCalEG.get("CAM_SEG_ENT_MAX");
		   							if(numEntMaxEG==null){
		   								hCalendarioEntrevistadorNuevo.put("CAM_SEG_USR_ENT_ASI", null);
		   							}else{
		   								hCalendarioEntrevistadorNuevo.put("CAM_SEG_USR_ENT_ASI", "0");
		   							}
		   							
									hCalendarioEntrevistadorNuevo.put("CAM_ESTADO", "3");
									calendarioEntrevistadorNuevo.add(hCalendarioEntrevistadorNuevo);
								}
							}
						}
					}
				}else{
					if(myLog.isDebugEnabled()){
						myLog.debug("paramos");
					}
					break;
				}
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("(Retorno) calendarioEntrevistadorNuevo"+calendarioEntrevistadorNuevo);
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("Fin: generarCalendarioEntrevistador");
			}
		return calendarioEntrevistadorNuevo;
	}
    /**
     * True only when calendario is non-empty and indReg equals "S", ignoring case. A null or any
     * other flag gives false.
     */
    public boolean debemosRegenerar(ArrayList calendario, String tiempoEntrevista, String indReg,
			String horaIniMan, String horaFinMan, String horaIniTar, String horaFinTar) throws Exception{
    	if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: debemosRegenerar");
		}
    	boolean regenero = false;
    	
    	if(calendario!=null && !calendario.isEmpty()){
    		if(indReg!=null && indReg.equalsIgnoreCase("S")){
    			regenero = true;
    		}
    	}
    	if(myLog.isDebugEnabled()){
			myLog.debug("Regeneramos:"+regenero);
		}
    	if(myLog.isDebugEnabled()){
			myLog.debug("Fin: debemosRegenerar");	
		}
		return regenero;
    }

	/**
	 * Returns a copy of the first row whose date-time equals fechaCal exactly. It reads
	 * CAM_SEG_USR_FEC_CAL for "CAL_ENTREV" and CAM_SEG_FEC_CAL for any other type. The scan stops
	 * at the first row on a later day, so rows must be in ascending order. Gives null when nothing
	 * matches or the list is empty; changing entries of the copy leaves the row in the list as it
	 * was.
	 */
	public HashMap obtenerFechaHoraCalendario(ArrayList calendario, String fechaCal, String tipo_cal) throws Exception{
		HashMap fechaHoraEncontrada = null;
		if(calendario!=null && !calendario.isEmpty()){		
			HashMap hCalendario = null;
			Fecha fechaCalF = new Fecha(fechaCal);
			String fechaAux = null;
			Fecha fechaAuxF = null;
			boolean fechaExiste = true;
			for(int i=0; i<calendario.size() && fechaHoraEncontrada==null && fechaExiste;i++){
				hCalendario = (HashMap)calendario.get(i);
				if (tipo_cal!=null && tipo_cal.equalsIgnoreCase("CAL_ENTREV")){
					fechaAux = (String)hCalendario.get("CAM_SEG_USR_FEC_CAL");
				}else{
					fechaAux = (String)hCalendario.get("CAM_SEG_FEC_CAL");
				}
				fechaAuxF = new Fecha(fechaAux);
		    	if(fechaAuxF.comparaFechas(fechaCalF)==0){
		    		fechaHoraEncontrada =  new HashMap(hCalendario);
		    	}else if(fechaAuxF.comparaFechas(fechaCalF,false)==1){
		    		fechaExiste = false;
		    	}
	    	}
		}	
		return fechaHoraEncontrada;
	}
	/**
	 * Finds the slot a date-time should move to within its own day. An exact match is returned at
	 * once. Otherwise the open rows of the same day are collected: those with a non-null assigned
	 * count for "CAL_ENTREV", and those with a non-null maximum for other types. At the first row
	 * of a later day, or at the end of the list, obtenerFechaHoraDiaProxima picks the nearest of
	 * them. Returns null when that day has no open row, or when the list is null or empty.
	 */
	public String obtenerFechaHoraCalendarioProxima(ArrayList calendario, String fechaCal, String tipo_cal) throws Exception{
		if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: obtenerFechaHoraCalendarioProxima");
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("calendario:"+calendario);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaCal:"+fechaCal+" tipo_cal:"+tipo_cal);
		}
		String fechaHoraEncontrada = null;
		if(calendario!=null && !calendario.isEmpty()){
			HashMap hCalendario = null;
			Fecha fechaCalF = new Fecha(fechaCal);
			String fechaAux = null;
			Fecha fechaAuxF = null;
			ArrayList horasDia = new ArrayList();
			boolean fechaExiste = true;
			for(int i=0; i<calendario.size() && fechaHoraEncontrada==null && fechaExiste;i++){
				hCalendario = (HashMap)calendario.get(i);
				if (tipo_cal!=null && tipo_cal.equalsIgnoreCase("CAL_ENTREV")){
					fechaAux = (String)hCalendario.get("CAM_SEG_USR_FEC_CAL");
				}else{
					fechaAux = (String)hCalendario.get("CAM_SEG_FEC_CAL");
				}
				if(myLog.isDebugEnabled()){
					myLog.debug("fechaAux-OFHC:"+fechaAux);
				}
				fechaAuxF = new Fecha(fechaAux);
		    	if(fechaAuxF.comparaFechas(fechaCalF)==0){
		    		fechaHoraEncontrada =  fechaAuxF.toString();
		    	}else if(fechaAuxF.comparaFechas(fechaCalF,false)==0){
		    		if (tipo_cal!=null && tipo_cal.equalsIgnoreCase("CAL_ENTREV")){
		    			String entrAsi = (String)hCalendario.get("CAM_SEG_USR_ENT_ASI");
		    			if(entrAsi!=null){
		    				horasDia.add(hCalendario);
		    			}
					}else{
						String entrMax = (String)hCalendario.get("CAM_SEG_ENT_MAX");
		    			if(entrMax!=null){
		    				horasDia.add(hCalendario);
		    			}
					}
		    	}else if(fechaAuxF.comparaFechas(fechaCalF,false)==1){
		    		if(horasDia!=null && !horasDia.isEmpty()){
			    		fechaHoraEncontrada = obtenerFechaHoraDiaProxima(horasDia, fechaCal, tipo_cal);
		    		}else{
		    			fechaExiste = false;
						myLog.warn("Error: La fecha "+fechaCal+" no existe");
						if(myLog.isDebugEnabled()){
							myLog.debug("calendario"+calendario);
						}
						if(myLog.isDebugEnabled()){
							myLog.debug("fechaCal:"+fechaCal+" tipo_cal:"+tipo_cal);
						}
		    		}
		    	}
	    	}
			if (fechaHoraEncontrada==null && horasDia!=null && !horasDia.isEmpty()){
	    		fechaHoraEncontrada = obtenerFechaHoraDiaProxima(horasDia, fechaCal, tipo_cal);
			}
		}		
		return fechaHoraEncontrada;
	}
	/**
	 * Picks, among one day's slots in ascending order, the one nearest to fechaCal. It returns the
	 * first slot after fechaCal when no earlier one was seen, the last slot when fechaCal is after
	 * all of them, and otherwise the closer neighbour, with a tie going to the later one. Example:
	 * with slots 09:00, 09:30 and 10:00, 09:40 gives 09:30 (10 minutes against 20), and 09:45
	 * gives 10:00 (15 against 15).
	 */
	public String obtenerFechaHoraDiaProxima(ArrayList calendario, String fechaCal, String tipo_cal) throws Exception{
		if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: obtenerFechaHoraDiaProxima");
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("calendario:"+calendario);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaCal:"+fechaCal+" tipo_cal:"+tipo_cal);
		}
		String fechaHoraEncontrada = null;
		if(calendario!=null && !calendario.isEmpty()){		
			HashMap hCalendario = null;
			Fecha fechaCalF = new Fecha(fechaCal);
			String fechaAux = null;
			Fecha fechaAuxF = null;
			String fechaHoraAnt = null;
			Fecha fechaHoraAntF = null;
			int diferenciaMinAnterior = 0;
			int diferenciaMinPosterior = 0;
			for(int i=0; i<calendario.size() && fechaHoraEncontrada==null;i++){
				hCalendario = (HashMap)calendario.get(i);
				if (tipo_cal!=null && tipo_cal.equalsIgnoreCase("CAL_ENTREV")){
					fechaAux = (String)hCalendario.get("CAM_SEG_USR_FEC_CAL");
				}else{
					fechaAux = (String)hCalendario.get("CAM_SEG_FEC_CAL");
				}
				fechaAuxF = new Fecha(fechaAux);
		    	if(fechaCalF.comparaFechas(fechaAuxF)==-1){
		    		if(fechaHoraAnt==null){
		    			fechaHoraEncontrada = fechaAuxF.toString();
		    		}else{
		    			fechaHoraAntF = new Fecha(fechaHoraAnt);
		    			diferenciaMinAnterior = fechaCalF.diferenciaMinutos(fechaHoraAntF);
		    			diferenciaMinPosterior = fechaAuxF.diferenciaMinutos(fechaCalF);
		    			if(diferenciaMinAnterior<diferenciaMinPosterior){
			    			fechaHoraEncontrada = fechaHoraAnt;
			    		}else{
			    			fechaHoraEncontrada = fechaAuxF.toString();
			    		}
		    		}
		    	}else if(fechaCalF.comparaFechas(fechaAuxF)==1){
		    		if (calendario.size()==i+1){
		    			fechaHoraEncontrada = fechaAuxF.toString();
		    		}else{
		    			fechaHoraAnt = fechaAuxF.toString();
		    		}
		    	}
	    	}
		}	
		return fechaHoraEncontrada;
	}
	/**
	 * Assigned count of the EG row at exactly fechaCal. Scans the whole list; null when no row
	 * matches or its count is null.
	 */
	public String obtenerNumEntAsig(ArrayList calendario, String fechaCal) throws Exception{
		String numEntAsig = null;
		if(calendario!=null && !calendario.isEmpty()){	
			HashMap fechaHoraEncontrada = null;
			HashMap hCalendario = null;
			Fecha fechaCalF = new Fecha(fechaCal);
			String fechaAux = null;
			Fecha fechaAuxF = null;
			for(int i=0; i<calendario.size() && fechaHoraEncontrada==null;i++){
				hCalendario = (HashMap)calendario.get(i);
				fechaAux = (String)hCalendario.get("CAM_SEG_FEC_CAL");
				fechaAuxF = new Fecha(fechaAux);
		    	if(fechaAuxF.comparaFechas(fechaCalF)==0){
		    		fechaHoraEncontrada = new HashMap(hCalendario);
		    	}
	    	}
			if(fechaHoraEncontrada!=null){
	    		numEntAsig = (String)fechaHoraEncontrada.get("CAM_SEG_ENT_ASI");
	    	}}
		return numEntAsig;
	} 
	/**
	 * Maximum of the EG row at exactly fechaCal. Scans the whole list; null when no row matches or
	 * its maximum is null.
	 */
	public String obtenerNumEntMax(ArrayList calendario, String fechaCal) throws Exception{
		String numEntMax = null;
		if(calendario!=null && !calendario.isEmpty()){	
			HashMap fechaHoraEncontrada = null;
			HashMap hCalendario = null;
			Fecha fechaCalF = new Fecha(fechaCal);
			String fechaAux = null;
			Fecha fechaAuxF = null;
			for(int i=0; i<calendario.size() && fechaHoraEncontrada==null;i++){
				hCalendario = (HashMap)calendario.get(i);
				fechaAux = (String)hCalendario.get("CAM_SEG_FEC_CAL");
				fechaAuxF = new Fecha(fechaAux);
		    	if(fechaAuxF.comparaFechas(fechaCalF)==0){
		    		fechaHoraEncontrada = new HashMap(hCalendario);
		    	}
	    	}
			if(fechaHoraEncontrada!=null){
	    		numEntMax = (String)fechaHoraEncontrada.get("CAM_SEG_ENT_MAX");
	    	}
		}
		return numEntMax;
	}
	/**
	 * Template lookup: finds the first row with the same weekday, hour and minute as fechaCal,
	 * whatever its date, and returns its CAM_SEG_ENT_MAX. Example: a Tuesday 10:30 slot takes the
	 * value of the template's Tuesday 10:30 row. Null when none matches, which callers read as the
	 * template having no slot there.
	 */
	public String obtenerNumEntMaxSemana(ArrayList calendario, String fechaCal) throws Exception{
		String numEntMax = null;
		if(calendario!=null && !calendario.isEmpty()){	
			HashMap fechaHoraEncontrada = null;
			HashMap hCalendario = null;
			Fecha fechaCalF = new Fecha(fechaCal);
			int horaFecha = fechaCalF.getHora();
			int minutoFecha = fechaCalF.getMinuto();
			Calendar cal = fechaCalF.getCalendar();
			int diaSemana = cal.get(Calendar.DAY_OF_WEEK);
			String fechaAux = null;
			Fecha fechaAuxF = null;
			int horaFechaAux = 0;
			int minutoFechaAux = 0;
			Calendar calAux = null;
			int diaSemanaAux = 0;
			for(int i=0; i<calendario.size() && fechaHoraEncontrada==null;i++){
				hCalendario = (HashMap)calendario.get(i);
				fechaAux = (String)hCalendario.get("CAM_SEG_FEC_CAL");
				fechaAuxF = new Fecha(fechaAux);
				horaFechaAux = fechaAuxF.getHora();
				minutoFechaAux = fechaAuxF.getMinuto();
				calAux = fechaAuxF.getCalendar();
				diaSemanaAux = calAux.get(Calendar.DAY_OF_WEEK);
		    	if(horaFechaAux == horaFecha && minutoFechaAux == minutoFecha && diaSemanaAux == diaSemana){
		    		fechaHoraEncontrada = new HashMap(hCalendario);
		    	}
	    	}
			if(fechaHoraEncontrada!=null){
	    		numEntMax = (String)fechaHoraEncontrada.get("CAM_SEG_ENT_MAX");
	    	}
		}
		return numEntMax;
	}
	/**
	 * Same weekday-hour-minute template lookup on the interviewer keys, returning
	 * CAM_SEG_USR_ENT_ASI of the first match, or null.
	 */
	public String obtenerNumEntAsiSemanaEntrevistador(ArrayList calendario, String fechaCal) throws Exception{
		String numEntAsi = null;
		if(calendario!=null && !calendario.isEmpty()){	
			HashMap fechaHoraEncontrada = null;
			HashMap hCalendario = null;
			Fecha fechaCalF = new Fecha(fechaCal);
			int horaFecha = fechaCalF.getHora();
			int minutoFecha = fechaCalF.getMinuto();
			Calendar cal = fechaCalF.getCalendar();
			int diaSemana = cal.get(Calendar.DAY_OF_WEEK);
			String fechaAux = null;
			Fecha fechaAuxF = null;
			int horaFechaAux = 0;
			int minutoFechaAux = 0;
			Calendar calAux = null;
			int diaSemanaAux = 0;
			for(int i=0; i<calendario.size() && fechaHoraEncontrada==null;i++){
				hCalendario = (HashMap)calendario.get(i);
				fechaAux = (String)hCalendario.get("CAM_SEG_USR_FEC_CAL");
				fechaAuxF = new Fecha(fechaAux);
				horaFechaAux = fechaAuxF.getHora();
				minutoFechaAux = fechaAuxF.getMinuto();
				calAux = fechaAuxF.getCalendar();
				diaSemanaAux = calAux.get(Calendar.DAY_OF_WEEK);
		    	if(horaFechaAux == horaFecha && minutoFechaAux == minutoFecha && diaSemanaAux == diaSemana){
		    		fechaHoraEncontrada = new HashMap(hCalendario);
		    	}
	    	}
			if(fechaHoraEncontrada!=null){
	    		numEntAsi = (String)fechaHoraEncontrada.get("CAM_SEG_USR_ENT_ASI");
	    	}
		}
		return numEntAsi;
	}
	
	/**
	 * Returns the appointment records whose CAM_DIR_ENT_CIT equals entrevistador, in their
	 * original order. entrevistador must not be null, because equals is called on it; a null or
	 * empty list gives an empty result.
	 */
	public ArrayList obtenerCitasEntrevistador(ArrayList citas, String entrevistador) throws Exception{
		ArrayList citasEntrevistador = new ArrayList();
		if(citas!=null && !citas.isEmpty()){
			InfoDir oInfoDir = null;
			String entrevistadorCita = null;
			for(int i = 0;i<citas.size();i++){
				oInfoDir = (InfoDir)citas.get(i);
				entrevistadorCita = (String)oInfoDir.get("CAM_DIR_ENT_CIT");
				if(entrevistador.equals(entrevistadorCita)){
					citasEntrevistador.add(oInfoDir);
				}
			}
		}
		return citasEntrevistador;
	}
	
	/**
	 * Puts numEntrevistasAsignadas on the row at exactly fechaCal and marks it "1". A row that
	 * already has interviews and a CAM_ESTADO other than "0" adds to them, so several old slots
	 * mapped onto one new slot accumulate. A row with state "0", no state, or no interviews is
	 * overwritten. Example: a row with 3 assigned in state "1" that receives 2 ends with 5; in
	 * state "0" it ends with 2. Rows are changed in place, and the returned list holds the same
	 * maps; it is null for a null or empty input.
	 */
	public ArrayList asignarNumEntAsi(ArrayList calendario, String fechaCal, String numEntrevistasAsignadas) 
		throws Exception{
		ArrayList calRetorno = null;
		if(calendario!=null && !calendario.isEmpty()){
			calRetorno = new ArrayList();
			HashMap hCalRetorno = null;
			String fechaAux = null;
			Fecha fechaAuxF = null;
			Fecha fechaCalF = new Fecha(fechaCal);
			int iNumEntrevistasAsignadas = 0;
			if(numEntrevistasAsignadas!=null){
				iNumEntrevistasAsignadas = Integer.parseInt(numEntrevistasAsignadas);
			}
			String numEntAsiAct = null;
			String estado = null;
			int iNumEntAsiAct = 0;
			String numEntAsi = null;
			for(int i=0;i<calendario.size();i++){
				hCalRetorno = (HashMap)calendario.get(i);
				fechaAux = (String)hCalRetorno.get("CAM_SEG_FEC_CAL");
				numEntAsiAct = (String)hCalRetorno.get("CAM_SEG_ENT_ASI");
				estado = (String)hCalRetorno.get("CAM_ESTADO");
				if(numEntAsiAct!=null){
					iNumEntAsiAct = Integer.parseInt(numEntAsiAct);
				}
				fechaAuxF = new Fecha(fechaAux);
				if(fechaAuxF.comparaFechas(fechaCalF)==0){
					if(iNumEntAsiAct>0){
						if(estado!=null && !estado.equals("0")){
							iNumEntAsiAct = iNumEntAsiAct + iNumEntrevistasAsignadas;
							hCalRetorno.put("CAM_ESTADO", "1");
						}else{
							iNumEntAsiAct = iNumEntrevistasAsignadas;
							hCalRetorno.put("CAM_ESTADO", "1");
						}
					}else{
						iNumEntAsiAct = iNumEntrevistasAsignadas;
						hCalRetorno.put("CAM_ESTADO", "1");
					}
					numEntAsi = Integer.toString(iNumEntAsiAct);
					
					hCalRetorno.put("CAM_SEG_ENT_ASI", numEntAsi);
				}
				calRetorno.add(hCalRetorno);
			}
		}
		return calRetorno;
	}
	/**
	 * Same rule on CAM_SEG_USR_FEC_CAL and CAM_SEG_USR_ENT_ASI, except that only rows whose
	 * assigned count is non-null can take interviews. Rows with a null count are put back
	 * unchanged.
	 */
	public ArrayList asignarNumEntAsiEntrevistador(ArrayList calendario, String fechaCal,
		String numEntrevistasAsignadas) throws Exception{
		ArrayList calRetorno = null;
		if(calendario!=null && !calendario.isEmpty()){
			calRetorno = new ArrayList();
			HashMap hCalRetorno = null;
			String fechaAux = null;
			Fecha fechaAuxF = null;
			Fecha fechaCalF = new Fecha(fechaCal);
			int iNumEntrevistasAsignadas = 0;
			if(numEntrevistasAsignadas!=null){
				iNumEntrevistasAsignadas = Integer.parseInt(numEntrevistasAsignadas);
			}
			String numEntAsiAct = null;
			String estado = null;
			int iNumEntAsiAct = 0;
			String numEntAsi = null;
			for(int i=0;i<calendario.size();i++){
				hCalRetorno = (HashMap)calendario.get(i);
				fechaAux = (String)hCalRetorno.get("CAM_SEG_USR_FEC_CAL");
				numEntAsiAct = (String)hCalRetorno.get("CAM_SEG_USR_ENT_ASI");
				estado = (String)hCalRetorno.get("CAM_ESTADO");
				if(numEntAsiAct!=null){
					if(numEntAsiAct!=null){
						iNumEntAsiAct = Integer.parseInt(numEntAsiAct);
					}
					fechaAuxF = new Fecha(fechaAux);
					if(fechaAuxF.comparaFechas(fechaCalF)==0){
						if(iNumEntAsiAct>0){
							if(estado!=null && !estado.equals("0")){
								iNumEntAsiAct = iNumEntAsiAct + iNumEntrevistasAsignadas;
								hCalRetorno.put("CAM_ESTADO", "1");
							}else{
								iNumEntAsiAct = iNumEntrevistasAsignadas;
								hCalRetorno.put("CAM_ESTADO", "1");
							}
						}else{
							iNumEntAsiAct = iNumEntrevistasAsignadas;
							hCalRetorno.put("CAM_ESTADO", "1");
						}
						numEntAsi = Integer.toString(iNumEntAsiAct);
						
						hCalRetorno.put("CAM_SEG_USR_ENT_ASI", numEntAsi);
					}
				}else{
					hCalRetorno.put("CAM_SEG_USR_ENT_ASI", numEntAsiAct);
				}
				calRetorno.add(hCalRetorno);
			}
		}
		return calRetorno;
	}
	/**
	 * A day qualifies when the EG is valid on it, not suspended, not closed and not on a holiday
	 * in its municipality. It also must not be a Sunday, nor a Saturday when sabadosLab is "NO".
	 * The checks run in that order, and each later one, including the address and holiday lookups
	 * through Entidades, runs only if the earlier ones passed. sabadosLab must not be null on
	 * Saturdays.
	 */
	public boolean esDiaValido(String idEG, ArrayList diasVigencia, ArrayList diasSuspension,
			ArrayList diasCierre, String fechaCal, String sabadosLab) throws Exception{
		boolean fechaValida = false;
		Entidades entidades = new Entidades();
		Fecha fechaCalF = new Fecha(fechaCal);
        String fechaCalCorta = fechaCalF.getFechaCorta();
        boolean vigente = esVigenteEG(idEG, diasVigencia, fechaCalCorta);
	    if(vigente){
	        boolean noSuspendida = noSuspendidaEG(idEG, diasSuspension, fechaCalCorta);
		    if(noSuspendida){
		        boolean cerrada = estaCerradaEG(idEG, diasCierre, fechaCalCorta);
			    if(!cerrada){
					HashMap direccion = entidades.obtenerDireccionEG(idEG);
					String municipio =  (String)direccion.get("CAM_SEG_ETG_MUN_COD");
			        boolean festivo = entidades.esFestivo(fechaCalCorta,municipio);
			        if(!festivo){
			        	Calendar cal = fechaCalF.getCalendar();
					    int diaSemana = cal.get(Calendar.DAY_OF_WEEK);
					    switch(diaSemana){
		    				case Calendar.SATURDAY:
		    					if(sabadosLab.equalsIgnoreCase("NO")){
		    						fechaValida = false;
		    					}else{
		    						fechaValida = true;
		    					}
		    					break;
		    				case Calendar.SUNDAY:
		    					fechaValida = false;
		    					break;
		    				default:
		    					fechaValida = true;
		    					break;
					    }
					}
				}
			}	
		}
		return fechaValida;
	}
	/**
	 * True when any validity period covers the date. A null start or end leaves that side open, so
	 * a period with both null covers every day. A null or empty list means never valid, so an EG
	 * without periods gets no slots.
	 */
	public boolean esVigenteEG(String idEG, ArrayList diasVigencia, String fechaCal) throws Exception{
		boolean diaVigente = false;
		if(diasVigencia!=null && !diasVigencia.isEmpty()){
			Fecha fechaCalF = new Fecha(fechaCal);
			String inicioVigencia = null;
			Fecha inicioVigenciaF = null;
			String finVigencia = null;
			Fecha finVigenciaF = null;
			HashMap hDiasVigencia = null;
			for(int i=0; i<diasVigencia.size()&&!diaVigente;i++){
				hDiasVigencia = (HashMap)diasVigencia.get(i);
				inicioVigencia = (String)hDiasVigencia.get("CAM_SEG_EGV_FEC_INI");
				inicioVigenciaF = new Fecha(inicioVigencia);
				finVigencia = (String)hDiasVigencia.get("CAM_SEG_EGV_FEC_FIN");
				finVigenciaF = new Fecha(finVigencia);
				if(inicioVigencia==null){
					if(finVigencia==null){
						diaVigente = true;
					}else{
						if(fechaCalF.comparaFechas(finVigenciaF)!=1){
							diaVigente = true;
						}
					}
				}else{
					if(finVigencia==null){
						if(fechaCalF.comparaFechas(inicioVigenciaF)!=-1){
							diaVigente = true;
						}
					}else{
						if(fechaCalF.fechaEnIntervalo(inicioVigenciaF, finVigenciaF)){
							diaVigente = true;
						}
					}
				}
			}
		}
		return diaVigente;
	}
	/**
	 * True unless some suspension period covers the date, with the same open-ended handling of
	 * null bounds. No periods means never suspended.
	 */
	public boolean noSuspendidaEG(String idEG, ArrayList diasSuspension, String fechaCal) throws Exception{
		boolean diaNoSuspendida = true;
		if(diasSuspension!=null && !diasSuspension.isEmpty()){
			Fecha fechaCalF = new Fecha(fechaCal);
			String inicioSuspension = null;
			Fecha inicioSuspensionF = null;
			String finSuspension = null;
			Fecha finSuspensionF = null;
			HashMap hDiasSuspension = null;
			for(int i=0; i<diasSuspension.size()&&diaNoSuspendida;i++){
				hDiasSuspension = (HashMap)diasSuspension.get(i);
				inicioSuspension = (String)hDiasSuspension.get("CAM_SEG_ETS_FEC_INI");
				inicioSuspensionF = new Fecha(inicioSuspension);
				finSuspension = (String)hDiasSuspension.get("CAM_SEG_ETS_FEC_FIN");
				finSuspensionF = new Fecha(finSuspension);
				if(inicioSuspension==null){
					if(finSuspension==null){
						diaNoSuspendida = false;
					}else{
						if(fechaCalF.comparaFechas(finSuspensionF)!=1){
							diaNoSuspendida = false;
						}
					}
				}else{
					if(finSuspension==null){
						if(fechaCalF.comparaFechas(inicioSuspensionF)!=-1){
							diaNoSuspendida = false;
						}
					}else{
						if(fechaCalF.fechaEnIntervalo(inicioSuspensionF, finSuspensionF)){
							diaNoSuspendida = false;
						}
					}
				}
			}
		}
		return diaNoSuspendida;
	}
	/**
	 * True when some closure period covers the date, with the same open-ended handling of null
	 * bounds. No periods means never closed.
	 */
	public boolean estaCerradaEG(String idEG, ArrayList diasCierre, String fechaCal) throws Exception{
		boolean diaCerrada = false;
		if(diasCierre!=null && !diasCierre.isEmpty()){
			Fecha fechaCalF = new Fecha(fechaCal);
			String inicioCierre = null;
			Fecha inicioCierreF = null;
			String finCierre = null;
			Fecha finCierreF = null;
			HashMap hDiasCierre = null;
			for(int i=0; i<diasCierre.size() && !diaCerrada;i++){
				hDiasCierre = (HashMap)diasCierre.get(i);
				inicioCierre = (String)hDiasCierre.get("CAM_SEG_ETG_ECC_FEC_INI");
				inicioCierreF = new Fecha(inicioCierre);
				finCierre = (String)hDiasCierre.get("CAM_SEG_ETG_ECC_FEC_FIN");
				finCierreF = new Fecha(finCierre);
				if(inicioCierre==null){
					if(finCierre==null){
						diaCerrada = true;
					}else{
						if(fechaCalF.comparaFechas(finCierreF)!=1){
							diaCerrada = true;
						}	
					}
				}else{
					if(finCierre==null){
						if(fechaCalF.comparaFechas(inicioCierreF)!=-1){
							diaCerrada = true;
						}
					}else{
						if(fechaCalF.fechaEnIntervalo(inicioCierreF, finCierreF)){
							diaCerrada = true;	
						}
					}
				}
			}
		}
		return diaCerrada;
	}
	/**
	 * Tests whether fechaCal falls within the morning or the afternoon interval of its own date; a
	 * bound left null disables its half-day. On Saturdays sabadosLab chooses which half-days count
	 * ("NO" none, "MAÑANA", "TARDE" or "MAÑANAYTARDE"), and any other value gives false. Every
	 * other weekday, Sunday included, accepts either half-day. sabadosLab must not be null on
	 * Saturdays.
	 */
	public boolean esHoraValida(String idEG, String fechaCal, String sabadosLab, String horaIniMan, String horaFinMan, String horaIniTar, String horaFinTar) throws Exception{
		boolean horaValida = false;
		if(fechaCal!=null){
			Fecha fechaCalF = new Fecha(fechaCal);
			Fecha horaIniManF = null;
			int iHoraIniMan = 0;
			int iMinutoIniMan = 0;
			if(horaIniMan!=null){
				horaIniManF = new Fecha(horaIniMan);
				iHoraIniMan = horaIniManF.getHora();
				iMinutoIniMan = horaIniManF.getMinuto();
			}
			Fecha horaFinManF = null;
			int iHoraFinMan = 0;
			int iMinutoFinMan = 0;
			if(horaFinMan!=null){
				horaFinManF = new Fecha(horaFinMan);
				iHoraFinMan = horaFinManF.getHora();
				iMinutoFinMan = horaFinManF.getMinuto();
			}
			Fecha horaIniTarF = null;
			int iHoraIniTar = 0;
			int iMinutoIniTar = 0;
			if(horaIniTar!=null){
				horaIniTarF = new Fecha(horaIniTar);
				iHoraIniTar = horaIniTarF.getHora();
				iMinutoIniTar = horaIniTarF.getMinuto();
			}
			Fecha horaFinTarF = null;
			int iHoraFinTar = 0;
			int iMinutoFinTar = 0;
			if(horaFinTar!=null){
				horaFinTarF = new Fecha(horaFinTar);
				iHoraFinTar = horaFinTarF.getHora();
				iMinutoFinTar = horaFinTarF.getMinuto();
			}
			// Only the hour and minute of each bound are kept and placed on fechaCal's date, so
			// the intervals are compared within the same day.
			if(horaIniManF!=null){
				horaIniManF = new Fecha(fechaCal);
				horaIniManF.ponerHoraMinuto(iHoraIniMan, iMinutoIniMan);
			}
			if(horaFinManF!=null){
				horaFinManF = new Fecha(fechaCal);
				horaFinManF.ponerHoraMinuto(iHoraFinMan, iMinutoFinMan);
			}
			if(horaIniTarF!=null){
				horaIniTarF = new Fecha(fechaCal);
				horaIniTarF.ponerHoraMinuto(iHoraIniTar, iMinutoIniTar);
			}
			if(horaFinTarF!=null){
				horaFinTarF = new Fecha(fechaCal);
				horaFinTarF.ponerHoraMinuto(iHoraFinTar, iMinutoFinTar);
			}
			Calendar cal = fechaCalF.getCalendar();
			int diaSemana = cal.get(Calendar.DAY_OF_WEEK);
			switch(diaSemana){
				case Calendar.SATURDAY:
					if(sabadosLab.equalsIgnoreCase("NO")){
	    				horaValida = false;
	    			}else if(sabadosLab.equalsIgnoreCase("MAÑANA")){
						if(horaIniManF!=null && horaFinManF!=null && 
								fechaCalF.fechaEnIntervalo(horaIniManF, horaFinManF)){
							horaValida = true;
						}else{
							horaValida = false;
						}
					}else if(sabadosLab.equalsIgnoreCase("TARDE")){
						if(horaIniTarF!=null && horaFinTarF!=null &&
								fechaCalF.fechaEnIntervalo(horaIniTarF, horaFinTarF)){
							horaValida = true;
						}else{
							horaValida = false;
						}
					}else if(sabadosLab.equalsIgnoreCase("MAÑANAYTARDE")){
						if(horaIniManF!=null && horaFinManF!=null && 
								fechaCalF.fechaEnIntervalo(horaIniManF, horaFinManF)){
							horaValida = true;
						}else if(horaIniTarF!=null && horaFinTarF!=null &&
								fechaCalF.fechaEnIntervalo(horaIniTarF, horaFinTarF)){
							horaValida = true;
						}else{
							horaValida = false;
						}
					}
					break;
				default:
					if(horaIniManF!=null && horaFinManF!=null && 
							fechaCalF.fechaEnIntervalo(horaIniManF, horaFinManF)){
						horaValida = true;
					}else if(horaIniTarF!=null && horaFinTarF!=null &&
							fechaCalF.fechaEnIntervalo(horaIniTarF, horaFinTarF)){
						horaValida = true;
					}else{
						horaValida = false;
					}
				break;
			}
			
		}
		return horaValida;
	}
	/**
	 * True at the first slot of a valid day whose maximum exceeds its assigned count, with null
	 * counts read as 0. Example: a maximum of 4 with 3 assigned is free; 2 with 2 is not. Once a
	 * row's day fails esDiaValido, saltaDia skips the remaining rows of that day without checking
	 * again, while on valid days the check repeats for each row. Rows must be grouped by day for
	 * this skip to work.
	 */
	public boolean tieneDisponibilidadCalEG(String idEG, ArrayList calEG, 
			ArrayList diasVigencia, ArrayList diasSuspension, ArrayList diasCierre,
			String sabadosLab) throws Exception{
		if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: tieneDisponibilidadCalEG");
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("idEG:"+idEG);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("calEG"+calEG);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("diasVigencia"+diasVigencia);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("diasSuspension"+diasSuspension);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("diasCierre"+diasCierre);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("sabadosLab:"+sabadosLab);
		}
		boolean tieneDisp = false;
		HashMap hCalEG = null;
		String fechaAux = null;
		Fecha fechaAuxF = null;
		Fecha fechaAuxAntF = null;
		String numEntAsi = null;    		
		int iNumEntAsi = 0;    		
		String numEntMax = null;
		int iNumEntMax = 0;
		boolean saltaDia = false;
		for(int i=0;i<calEG.size()&&!tieneDisp;i++){
			if(fechaAuxAntF!=null && myLog.isDebugEnabled()){
				myLog.debug("fechaAuxAntF"+fechaAuxAntF);
			}
			hCalEG = (HashMap)calEG.get(i);
			if(myLog.isDebugEnabled()){
				myLog.debug("hCalEG"+hCalEG);
			}
        	fechaAux = (String)hCalEG.get("CAM_SEG_FEC_CAL");
        	fechaAuxF = new Fecha(fechaAux);
        	if(fechaAuxAntF==null || 
        			(fechaAuxAntF!=null&&fechaAuxF!=null&&fechaAuxF.comparaFechas(fechaAuxAntF,false)!=0) ||
        			(fechaAuxAntF!=null&&fechaAuxF!=null&&fechaAuxF.comparaFechas(fechaAuxAntF,false)==0&&!saltaDia)
        			){
        		saltaDia = false;
				if (esDiaValido(idEG, diasVigencia, diasSuspension, diasCierre, fechaAux, sabadosLab)){
					if(myLog.isDebugEnabled()){
						myLog.debug("Es valido !!!");
					}
					numEntAsi = (String)hCalEG.get("CAM_SEG_ENT_ASI");
			    	if(myLog.isDebugEnabled()){
						myLog.debug("numEntAsi:"+numEntAsi);
					}
					if(numEntAsi!=null){
			    		iNumEntAsi = Integer.parseInt(numEntAsi);
			    	}else{
			    		iNumEntAsi = 0;
			    	}
			    	if(myLog.isDebugEnabled()){
						myLog.debug("iNumEntAsi:"+iNumEntAsi);
					}
					numEntMax = (String)hCalEG.get("CAM_SEG_ENT_MAX");
					if(myLog.isDebugEnabled()){
						myLog.debug("numEntMax:"+numEntMax);
					}
			    	if(numEntMax!=null){
			    		iNumEntMax = Integer.parseInt(numEntMax);
			    	}else{
			    		iNumEntMax = 0;
			    	}
			    	if(myLog.isDebugEnabled()){
						myLog.debug("iNumEntMax:"+iNumEntMax);
					}
			    	if(iNumEntMax>iNumEntAsi){
			    		tieneDisp = true;
			    	}
				}else{
					if(myLog.isDebugEnabled()){
						myLog.debug("No es valido !!!");
					}
					saltaDia = true;
				}
        	}
        	fechaAuxAntF = new Fecha(fechaAux);
        	
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("Fin: tieneDisponibilidadCalEG:"+tieneDisp);
		}
		return tieneDisp;
	}

	/**
	 * Returns the earliest of fechaFin, the user end date and the CAM_SEG_USR_FEC_FIN_VIG_CAR end.
	 * A date replaces the current one only when it falls on an earlier day in the comparison with
	 * false. Example: an end on day 30, a user end on day 20 and the other end on day 25 give day
	 * 20, because the second check compares against the value already lowered.
	 */
	public String compruebaFechaVigenciaEntrevistador(InfoUsuario oInfoUsuario, String fechaFin) throws FechaException{
		if(myLog.isDebugEnabled()){
			myLog.debug("compruebaFechaVigenciaEntrevistador "+fechaFin);
		}
		
		String fechaFinVigUsu = (String)oInfoUsuario.get("CAM_SEG_USR_FEC_FIN");
		String fechaFinVigCar = (String)oInfoUsuario.get("CAM_SEG_USR_FEC_FIN_VIG_CAR");
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaFinVigUsu "+fechaFinVigUsu);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaFinVigCar "+fechaFinVigCar);
		}
		Fecha fechaFinF = new Fecha(fechaFin);
		if(fechaFinVigUsu!=null){
			Fecha fechaFinVigUsuF = new Fecha(fechaFinVigUsu);
			if(fechaFinVigUsuF.comparaFechas(fechaFinF,false)<0){
				if(myLog.isDebugEnabled()){
					myLog.debug("cogemos la fecha fin usuario");
				}
				fechaFinF = fechaFinVigUsuF;
				fechaFin = fechaFinVigUsu;
			}
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaFin 1:"+fechaFin);
		}
		if(fechaFinVigCar!=null){
			Fecha fechaFinVigCarF = new Fecha(fechaFinVigCar);
			if(fechaFinVigCarF.comparaFechas(fechaFinF,false)<0){
				if(myLog.isDebugEnabled()){
					myLog.debug("cogemos la fecha fin cargo");
				}
				fechaFin = fechaFinVigCar;
			}
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("fechaFin 2:"+fechaFin);
		}
		return fechaFin;
	}

	/**
	 * Returns a map whose "RESULTADO" holds the EG slots, not before now and within numDias
	 * working days of fechaInicio, that have free capacity. Each slot is tagged under
	 * CAM_SEG_USR_ID with the first interviewer whose first calendar row for that time has 0
	 * assigned, when there is one. "ERROR" holds the list of error codes. If no slot is free, the
	 * fallback list described below is returned instead. Failures do not throw: an empty calendar
	 * gives ERDEM0168, and any exception gives ERDEM0002 with no "RESULTADO" entry; both codes are
	 * also added to the process errors.
	 */
	public Map obtenerCalendarioEG(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoEntidad infoEntidad, String fechaInicio, int numDias){
		Map resultado = new HashMap();
		List errores = new ArrayList();
		try{
			Fecha fFechaIni = new Fecha(fechaInicio);
			Fecha fFechaFin = new Fecha(fechaInicio);
			Fecha fFechaSis = new Fecha();
			Entidades entidad = new Entidades();
			String municipio = (String) infoEntidad.get("CAM_SEG_ETG_MUN_COD");
			String idEG = (String) infoEntidad.get("CAM_SEG_ETG_ID");
			// Avanza la fecha fin hasta cubrir numDias días laborables no festivos
			int contador =1;
			// Example: numDias 2, with the next two days both working and not holidays, ends two
			// days after fechaInicio. A holiday or non-working day in between is passed over
			// without counting, and numDias 0 leaves the end at fechaInicio.
			while (contador <= numDias){
				boolean aux = true;
				while(aux){
					fFechaFin.sumaDias(1);
					if (!entidad.esFestivo(fFechaFin.fechaAString(), municipio) && fFechaFin.esLaborable()){
						contador++;
						aux = false;
					}
				}
			}
			InfoEntidad entCal = entidad.consultaEntidadSoloCalendario(idEG, fFechaIni.fechaAString(), fFechaFin.fechaAString(), oSesionUsuario); 
			List calendario = entCal.getCalendarioEntidadGestora();
			if (calendario == null || calendario.isEmpty()){
				errores.add("ERDEM0168");
				resultado.put("ERROR", errores);
				resultado.put("RESULTADO", calendario);
				oInfoProceso.getMapaMsgErrores().addError("ERDEM0168");
			} else {
				Usuarios usuarios = new Usuarios();
				List calendarioLibre = new ArrayList();
				for (int i=0; i<calendario.size(); i++){
					Map hCalendario = (Map)calendario.get(i);
					String entMax = (String)hCalendario.get("CAM_SEG_ENT_MAX");
					String entAsig = (String)hCalendario.get("CAM_SEG_ENT_ASI");
					String fecha = (String)hCalendario.get("CAM_SEG_FEC_CAL");
					// A slot counts as free when both counts are set, it is not before now, and
					// its maximum exceeds the assigned count. The interviewer search only tags the
					// slot, so the slot is added even when no interviewer qualifies.
					if (entMax!=null && entAsig!=null && fFechaSis.comparaFechas(new Fecha(fecha), true)<1){
						int iEntMax = Integer.parseInt(entMax);
						int iEntAsig = Integer.parseInt(entAsig);
						if (iEntMax>iEntAsig){
							List aCalUsu = usuarios.consultarCalendarioEntrevistadoresEntidadGestora(idEG, fecha, fecha, oSesionUsuario);
							for (int j=0; j<aCalUsu.size(); j++){
								InfoUsuario oCalUsu = (InfoUsuario)aCalUsu.get(j);
								List calendarioEntr = oCalUsu.getCalendarioEntrevistador();
								if (calendarioEntr!=null && !calendarioEntr.isEmpty()){
									Map hCal = (Map)calendarioEntr.get(0);
									String entAsigEntr = (String)hCal.get("CAM_SEG_USR_ENT_ASI");
									if (entAsigEntr!=null && Integer.parseInt(entAsigEntr) == 0){
										hCalendario.put("CAM_SEG_USR_ID", oCalUsu.get("CAM_SEG_USR_ID"));
										break;
									}
								}
							}
							calendarioLibre.add(hCalendario);
						}
					}
					
				}
				
				// Fallback when nothing is free: every slot not before now, kept only when some
				// interviewer has a non-null count at that time, and tagged with that interviewer.
				if (calendarioLibre.isEmpty()){
					for (int i=0; i<calendario.size(); i++){
						Map hCalendario = (Map)calendario.get(i);
						String fecha = (String)hCalendario.get("CAM_SEG_FEC_CAL");
						if (fFechaSis.comparaFechas(new Fecha(fecha), true)<1){
							List aCalUsu = usuarios.consultarCalendarioEntrevistadoresEntidadGestora(idEG, fecha, fecha, oSesionUsuario);
							for (int j=0; j<aCalUsu.size(); j++){
								InfoUsuario oCalUsu = (InfoUsuario)aCalUsu.get(j);
								List calendarioEntr = oCalUsu.getCalendarioEntrevistador();
								if (calendarioEntr!=null && !calendarioEntr.isEmpty()){
									Map hCal = (Map)calendarioEntr.get(0);
									String entAsigEntr = (String)hCal.get("CAM_SEG_USR_ENT_ASI");
									if (entAsigEntr!=null){
										hCalendario.put("CAM_SEG_USR_ID", oCalUsu.get("CAM_SEG_USR_ID"));
										calendarioLibre.add(hCalendario);
										break;
									}
								}
							}
						}
					}
					resultado.put("RESULTADO", calendarioLibre);
					resultado.put("ERROR", errores);
				} else {
					resultado.put("RESULTADO", calendarioLibre);
					resultado.put("ERROR", errores);
				}
			}
		}catch(Exception e){
			errores.add("ERDEM0002");
			resultado.put("ERROR", errores);
			oInfoProceso.getMapaMsgErrores().addError("ERDEM0002");
			myLog.error("Error en la obtención del calendario", e);
		}
		return resultado;
	}




	/**
	 * Counts the interviewers listed for the EG at exactly fecha, leaving out those whose user end
	 * date or CAM_SEG_USR_FEC_FIN_VIG_CAR end falls on an earlier day. A null list gives 0.
	 * generarCalendario writes this count as the slot maximum, so a slot's maximum equals the
	 * number of such interviewers.
	 */
	public Integer obtenerNumEntrevistadores(InterfaceSesionUsuario oSesionUsuario,  String idEG,  String fecha) throws Exception{
		int numEntr = 0;
		List entrev = new Usuarios().consultarCalendarioEntrevistadoresEntidadGestora(idEG, fecha, fecha, oSesionUsuario);
  		if (entrev!=null){
			Fecha fFecha = new Fecha(fecha);
			for (int j=0; j<entrev.size(); j++){
				boolean contar = true;
				InfoUsuario infoUsu = (InfoUsuario)entrev.get(j);
				String fechaFinVigUsu = (String)infoUsu.get("CAM_SEG_USR_FEC_FIN");
				String fechaFinVigCar = (String)infoUsu.get("CAM_SEG_USR_FEC_FIN_VIG_CAR");
				if(fechaFinVigUsu!=null){
					Fecha fechaFinVigUsuF = new Fecha(fechaFinVigUsu);
					if(fechaFinVigUsuF.comparaFechas(fFecha,false)<0){
						contar = false;
					}
				}
				if(fechaFinVigCar!=null){
					Fecha fechaFinVigCarF = new Fecha(fechaFinVigCar);
					if(fechaFinVigCarF.comparaFechas(fFecha,false)<0){
						contar = false;
					}
				}
				if (contar){
					numEntr++;
				}
			}

		}
  		return new Integer(numEntr);
	}



	/**
	 * Checks a weekly template against stored assignments before regeneration. For each EG row
	 * from index j up to fechaFinF and from today on, it takes the template row at a cyclic
	 * position. When that template row has no assigned count while the stored row at the same time
	 * holds interviews, it adds ERDEM0277 for that time. With calEntrevistador null, the EG
	 * calendar and its CAM_SEG_ENT_ASI key are checked; otherwise the interviewer calendar and
	 * CAM_SEG_USR_ENT_ASI. It only adds errors; callers stop on a non-empty error map.
	 */
	public void revisarCitas(InterfaceInfoProceso oInfoProceso,ArrayList calEntrevistador,ArrayList calSemana,ArrayList calEG,Fecha fechaActualF,Fecha fechaFinF,int j) throws Exception {
	InfoError infoError = oInfoProceso.getMapaMsgErrores();
	String entrevistasAsignadas = "CAM_SEG_USR_ENT_ASI";
	String tipoCal = "CAL_ENTREV";
		if(calEntrevistador==null){
			calEntrevistador = calEG;
			entrevistasAsignadas = "CAM_SEG_ENT_ASI";
			tipoCal = "CAL_ENTGES";
		}
		HashMap hCalViejo = new HashMap();
		HashMap hCalEG = new HashMap();
		String numEntAsi=null;
		String numEntAsiViejo=null;
		String fechaAux=null;
		Fecha fechaAuxF=null;
		String dia=null;
		String diaCalSemana=null;
		HashMap hCalSemana = new HashMap();
		String fechaCalSemana = null;
		Fecha fechaCalSemanaF = null;
		int k = -1;
		for(int i=j;i<calEG.size();i++){
			hCalEG = (HashMap)calEG.get(i);
			if (calSemana!=null && !calSemana.isEmpty() && calSemana.size()!=0){
				// Índice cíclico sobre el calendario semanal
				int s = calSemana.size();
				// k steps through the template by one row per EG row and wraps to 0 at each i that
				// is a positive multiple of the template size. Example: size 3 from j 0 gives k 0,
				// 1, 2, 0, 1, 2; from j 2 it gives k 0 at i 2, then 0 at i 3, 1, 2 and 0 at i 6.
				k=i/s>0&&i%s==0?0:k+1;
				hCalSemana = (HashMap)calSemana.get(k);
				if(tipoCal.equals("CAL_ENTGES")){
					fechaCalSemana = (String)hCalSemana.get("CAM_SEG_FEC_CAL");
					numEntAsi = (String)hCalSemana.get("CAM_SEG_ENT_ASI");
				}else{
					fechaCalSemana = (String)hCalSemana.get("CAM_SEG_USR_FEC_CAL");
					numEntAsi = (String)hCalSemana.get("CAM_SEG_USR_ENT_ASI");
				}
    			fechaCalSemanaF = new Fecha(fechaCalSemana);
    			diaCalSemana = fechaCalSemanaF.getCodigoDia();
			}
			fechaAux = (String)hCalEG.get("CAM_SEG_FEC_CAL");
            fechaAuxF = new Fecha(fechaAux);
            dia = fechaAuxF.getCodigoDia();
			// Rows after fechaFinF end the scan, so calEG must be ascending; rows before today are
			// ignored.
			if(fechaAuxF.comparaFechas(fechaFinF)>0){
				break;
			}else if(fechaAuxF.comparaFechas(fechaActualF,false)>=0){
				hCalViejo = obtenerFechaHoraCalendario(calEntrevistador, fechaAuxF.toString(), tipoCal);
				if(hCalViejo!=null && calSemana!=null && !calSemana.isEmpty()){
	               numEntAsiViejo = (String)hCalViejo.get(entrevistasAsignadas);
					if(numEntAsi==null && numEntAsiViejo!=null && Integer.parseInt(numEntAsiViejo)>0){
			    		ArrayList paramError=new ArrayList();
			        	paramError.add(fechaAuxF.toString());
			        	infoError.addError(entrevistasAsignadas,"ERDEM0277",paramError);
			        	
			           	if(myLog.isDebugEnabled()){
							myLog.debug("No se desactiva el dia por tener entrevistas asignadas"+fechaAuxF.toString());
						}
					}
				}
			}
		}
	}

}

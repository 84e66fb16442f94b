package net.zalritra.reglas.dem;
import java.util.ArrayList;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoSerRec;

import org.apache.log4j.Logger;

/**
 * Helpers that pick, from a list of InfoSerRec rows, the index of the one matching a service code
 * and profile.
 */
public class UtilesServidorDemServ {
	
	/** Objeto para escribir mensajes en el log. */
    Logger myLog = Logger.getLogger(this.getClass());
    
    /**
	 * Obtiene el índice del servicio de un empleado que está anotado a un servicio ofrecido con las 
	 * características que recibimos como parámetro y que cumple con los requisitos indicados.
	 * @param aServicios
	 * @param codServicio
	 * @param especialidad
	 * @param familiaProfesional
	 * @param areaConocimientos
	 * @param idServicio
	 * @return
	 * @throws Exception
	 */
	public int servicioOfrecidoAnotado(ArrayList aServicios,String codServicio,
			 String especialidad,String familiaProfesional,String areaConocimientos,String idServicio)
	throws Exception{
		 
		if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: servicioOfrecidoAnotado");
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("codServicio:" + codServicio);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("especialidad:" + especialidad);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("familiaProfesional:" + familiaProfesional);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("areaConocimientos:" + areaConocimientos);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("idServicio:" + idServicio);
		}
		
		int iAnotado=-1;
		
		if(myLog.isDebugEnabled()){
			myLog.debug("aServicios" + aServicios);
		}
		
		// A null list is treated as no match rather than as an error.
		if(aServicios==null)
			return iAnotado;
		String idServicioAct=null;
		String codServicioAct=null;
		String fechaInicioAct=null;
		String fechaFinAct=null;
		String fechaOfrecimientoAct=null;
		String fechaRequerimientoAct=null;
		Fecha fechaRequerimientoActF=null;
		String fechaRequerimientoAnt=null;
		Fecha fechaRequerimientoAntF=null;
		String fechaCaducidadAct=null;
		Fecha fechaCaducidadActF=null;
		
		String especialidadAct=null;
		String familiaProfesionalAct=null;
		String areaConocimientosAct=null;
		
		// The current date is taken once, so every row is judged against the same instant.
		Fecha oFechaActual=new Fecha();
		String oFechaActualS=oFechaActual.fechaAString();
		
		String faseServicio=null;
		InfoSerRec infoSerRecAct;
		boolean encontrado=false;
		// The encontrado flag is set only on an exact id match, which ends the scan at the first
		// such row.
		for(int i = 0; (i<aServicios.size())&&(encontrado==false);i++){
			
			if(myLog.isDebugEnabled()){
				myLog.debug("i:" + i);
			}
			
			infoSerRecAct=(InfoSerRec)aServicios.get(i);
			
			idServicioAct=(String)infoSerRecAct.get("CAM_DEM_IDE_SER");
			
			
			if(myLog.isDebugEnabled()){
				myLog.debug("idServicioAct:" + idServicioAct);
			}
			
			
			codServicioAct=(String)infoSerRecAct.get("CAM_DEM_COD_SER");
			
			
			if(myLog.isDebugEnabled()){
				myLog.debug("codServicioAct:" + codServicioAct);
			}
			
			fechaInicioAct=(String)infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaInicioAct:" + fechaInicioAct);
			}
			
			fechaFinAct=(String)infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaFinAct:" + fechaFinAct);
			}
			
			fechaOfrecimientoAct=(String)infoSerRecAct.get("CAM_DEM_FEC_OFR");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
			}
			
			fechaRequerimientoAct=(String)infoSerRecAct.get("CAM_DEM_FEC_REQ");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
			}
			
			fechaCaducidadAct=(String)infoSerRecAct.get("CAM_DEM_FEC_CAD_SER");
			fechaCaducidadActF=new Fecha(fechaCaducidadAct);
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaCaducidadAct:" + fechaCaducidadAct);
			}
			
			especialidadAct=(String)infoSerRecAct.get("CAM_DEM_ESP");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("especialidadAct:" + especialidadAct);
			}
			familiaProfesionalAct=(String)infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
			}
			
			areaConocimientosAct=(String)infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
			}
			
			//Determinamos de que fase del servicio se trata.
			if(myLog.isDebugEnabled()){
				myLog.debug("Determinamos de que fase del servicio se trata.");
			}
			faseServicio=InfoSerRec.obtenerFaseServicio(fechaInicioAct,fechaFinAct,fechaOfrecimientoAct,fechaRequerimientoAct,oFechaActualS);
			
			if(myLog.isDebugEnabled()){
				myLog.debug("faseServicio:" + faseServicio);
			}
			
			
			// A row qualifies only when all of these hold: phase "4", a case-insensitive code
			// match, a non-empty requirement date, and empty offer, start and end dates. Its
			// expiry date must also be null or compare to today as anything other than -1. A null
			// codServicio rejects every row.
			if((faseServicio.equalsIgnoreCase("4"))
				&&
				(
					(codServicio!=null)&&(codServicio.equalsIgnoreCase(codServicioAct))
					&&
					(fechaRequerimientoAct!=null)&&(!fechaRequerimientoAct.equals(""))
					&&
					((fechaOfrecimientoAct==null)||(fechaOfrecimientoAct.equals("")))
					&&
					(	
						(fechaCaducidadAct==null
									||
						 fechaCaducidadActF.comparaFechas(oFechaActual,false)!=-1)
					)
					&&
					((fechaInicioAct==null)||(fechaInicioAct.equals("")))
					&&
					((fechaFinAct==null)||(fechaFinAct.equals("")))
				)
			){
				if(myLog.isDebugEnabled()){
					myLog.debug("El servicio requerido cumple");
				}
				
				// An empty or null value in the row acts as a wildcard. Otherwise it must equal
				// the parameter ignoring case. The same rule is repeated for the professional
				// family and the knowledge area below.
				if(
					(	
					(especialidadAct==null)||
										(especialidadAct!=null&&especialidadAct.equals("")))
					||
					(especialidadAct!=null&&especialidadAct.equalsIgnoreCase(especialidad))
				)
				{
					if(
						(	
						(familiaProfesionalAct==null)||
											(familiaProfesionalAct!=null&&familiaProfesionalAct.equals("")))
						||
						(familiaProfesionalAct!=null&&familiaProfesionalAct.equalsIgnoreCase(familiaProfesional))
					)
					{
						if(
							(	
							(areaConocimientosAct==null)||
												(areaConocimientosAct!=null&&areaConocimientosAct.equals("")))
							||
							(areaConocimientosAct!=null&&areaConocimientosAct.equalsIgnoreCase(areaConocimientos))
						)
						{
							if(myLog.isDebugEnabled()){
								myLog.debug("Especialidad,Familia Profesional y Area Conocimientos cumple");
							}
							
							// With no idServicio, the whole list is scanned and the index kept is
							// decided by requirement dates. With an idServicio, only an exact id
							// match is returned.
							if((idServicio==null)||(idServicio.equals(""))){
								//Inicialmente no tiene que tomar en cuenta el valor de
								//menor  servicio encontrado
								if(iAnotado!=-1){
									// The kept row passed the checks above, so its requirement
									// date is non-empty here.
									fechaRequerimientoAnt=(String)((InfoSerRec)aServicios.get(iAnotado)).get("CAM_DEM_FEC_REQ");
									
									if(myLog.isDebugEnabled()){
										myLog.debug("fechaRequerimientoAnt:" + fechaRequerimientoAnt);
									}
									
									fechaRequerimientoAntF=new Fecha(fechaRequerimientoAnt);
									fechaRequerimientoActF=new Fecha(fechaRequerimientoAct);
									// The current row replaces the kept one whenever its
									// requirement date does not compare as -1 against the kept
									// row's. The loop never stops early here, so every qualifying
									// row of the list is weighed.
									if(fechaRequerimientoActF.comparaFechas(fechaRequerimientoAntF,false)!=-1)
										iAnotado=i;
								}else{
									iAnotado=i;
								}
								
							}else{
								/*Como ya recibimos un identificador para el servicio, entonces
								tenemos que cargarlo si el identificador del objeto actual 
								coincide con el recibido.*/
								if(idServicioAct!=null&&!idServicioAct.equals("")){
									// This match is case-sensitive, unlike the code and the three
									// descriptive fields. A row with a null or empty id never
									// matches. If no qualifying row carries this id, the result
									// stays -1 even when other rows qualify.
									if(idServicio.equals(idServicioAct)){
										iAnotado=i;
										encontrado=true;
										
										//El identificador recibido tiene que ser valido para cargar en la posicion dada
										if(myLog.isDebugEnabled()){
											myLog.debug("Se ha recibido identificador y es válido");
										}
									}
								}
							}
						}
					}
				}
			}
			
			if(myLog.isDebugEnabled()){
				myLog.debug("iAnotado:" + iAnotado);
			}
		}

		if(myLog.isDebugEnabled()){
			myLog.debug("Fin: servicioOfrecidoAnotado --> Resultado:" + iAnotado);
		}
		
		return iAnotado;
	}
	
	
	
	
	/**
	 * Obtiene el índice del servicio de un empleado que está anotado a un servicio ofrecido con las 
	 * características que recibimos como parámetro y que cumple con los requisitos indicados.
	 * pero para otra CA diferentes a la organizadora
	 * @param aServicios
	 * @param codServicio
	 * @param especialidad
	 * @param familiaProfesional
	 * @param areaConocimientos
	 * @param idServicio
	 * @return
	 * @throws Exception
	 */
	public int servicioEnCursoAnotadoOtraCA(ArrayList aServicios, String codServicio,
			String especialidad,String familiaProfesional,String areaConocimientos,String idServicio)
	throws Exception
	{
		if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: servicioEnCursoAnotadoOtraCA");
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("codServicio:" + codServicio);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("especialidad:" + especialidad);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("familiaProfesional:" + familiaProfesional);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("areaConocimientos:" + areaConocimientos);
		}
		
		if(myLog.isDebugEnabled()){
			myLog.debug("idServicio:" + idServicio);
		}
		
		int iAnotado=-1;
		
		if(myLog.isDebugEnabled()){
			myLog.debug("aServicios" + aServicios);
		}
		
		if(aServicios==null)
			return iAnotado;
		String idServicioAct=null;
		String codServicioAct=null;
		String fechaInicioAct=null;
		String fechaFinAct=null;
		String fechaOfrecimientoAct=null;
		String fechaRequerimientoAct=null;
		Fecha fechaRequerimientoActF=null;
		String fechaRequerimientoAnt=null;
		Fecha fechaRequerimientoAntF=null;
		String fechaCaducidadAct=null;
		Fecha fechaCaducidadActF=null;
		
		String especialidadAct=null;
		String familiaProfesionalAct=null;
		String areaConocimientosAct=null;
		
		Fecha oFechaActual=new Fecha();
		String oFechaActualS=oFechaActual.fechaAString();
		
		String faseServicio=null;
		boolean encontrado=false;
		InfoSerRec infoSerRecAct=new InfoSerRec();
		for(int i = 0; (i<aServicios.size())&&(encontrado==false);i++){
			
			if(myLog.isDebugEnabled()){
				myLog.debug("i:" + i);
			}
			
			infoSerRecAct=(InfoSerRec)aServicios.get(i);
			
			idServicioAct=(String)infoSerRecAct.get("CAM_DEM_IDE_SER");
			
			
			if(myLog.isDebugEnabled()){
				myLog.debug("idServicioAct:" + idServicioAct);
			}
			
			
			codServicioAct=(String)infoSerRecAct.get("CAM_DEM_COD_SER");
			
			
			if(myLog.isDebugEnabled()){
				myLog.debug("codServicioAct:" + codServicioAct);
			}
			
			fechaInicioAct=(String)infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaInicioAct:" + fechaInicioAct);
			}
			
			fechaFinAct=(String)infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaFinAct:" + fechaFinAct);
			}
			
			fechaOfrecimientoAct=(String)infoSerRecAct.get("CAM_DEM_FEC_OFR");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
			}
			
			fechaRequerimientoAct=(String)infoSerRecAct.get("CAM_DEM_FEC_REQ");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
			}
			
			fechaCaducidadAct=(String)infoSerRecAct.get("CAM_DEM_FEC_CAD_SER");
			fechaCaducidadActF=new Fecha(fechaCaducidadAct);
			
			if(myLog.isDebugEnabled()){
				myLog.debug("fechaCaducidadAct:" + fechaCaducidadAct);
			}
			
			especialidadAct=(String)infoSerRecAct.get("CAM_DEM_ESP");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("especialidadAct:" + especialidadAct);
			}
			familiaProfesionalAct=(String)infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
			}
			
			areaConocimientosAct=(String)infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
			
			if(myLog.isDebugEnabled()){
				myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
			}
			
			//Determinamos de que fase del servicio se trata.
			if(myLog.isDebugEnabled()){
				myLog.debug("Determinamos de que fase del servicio se trata.");
			}
			faseServicio=InfoSerRec.obtenerFaseServicio(fechaInicioAct,fechaFinAct,fechaOfrecimientoAct,fechaRequerimientoAct,oFechaActualS);
			
			if(myLog.isDebugEnabled()){
				myLog.debug("faseServicio:" + faseServicio);
			}
			
			
			// Same qualifying conditions as in servicioOfrecidoAnotado: phase "4", code match,
			// non-empty requirement date, and empty offer, start and end dates. The expiry date
			// must be null or not compare to today as -1.
			if((faseServicio.equalsIgnoreCase("4"))
				&&
				(
					(codServicio!=null)&&(codServicio.equalsIgnoreCase(codServicioAct))
					&&
					(fechaRequerimientoAct!=null)&&(!fechaRequerimientoAct.equals(""))
					&&
					((fechaOfrecimientoAct==null)||(fechaOfrecimientoAct.equals("")))
					&&
					(	
						(fechaCaducidadAct==null
									||
						 fechaCaducidadActF.comparaFechas(oFechaActual,false)!=-1)
					)
					&&
					((fechaInicioAct==null)||(fechaInicioAct.equals("")))
					&&
					((fechaFinAct==null)||(fechaFinAct.equals("")))
				)
			){
				if(myLog.isDebugEnabled()){
					myLog.debug("El servicio requerido cumple");
				}
				
				// Null or empty values in the row match any parameter, and non-empty ones must
				// equal it ignoring case.
				if(
					(	
					(especialidadAct==null)||
										(especialidadAct!=null&&especialidadAct.equals("")))
					||
					(especialidadAct!=null&&especialidadAct.equalsIgnoreCase(especialidad))
				)
				{
					if(
						(	
						(familiaProfesionalAct==null)||
											(familiaProfesionalAct!=null&&familiaProfesionalAct.equals("")))
						||
						(familiaProfesionalAct!=null&&familiaProfesionalAct.equalsIgnoreCase(familiaProfesional))
					)
					{
						if(
							(	
							(areaConocimientosAct==null)||
												(areaConocimientosAct!=null&&areaConocimientosAct.equals("")))
							||
							(areaConocimientosAct!=null&&areaConocimientosAct.equalsIgnoreCase(areaConocimientos))
						)
						{
							if(myLog.isDebugEnabled()){
								myLog.debug("Especialidad,Familia Profesional,Area Conocimientos y Codigo Curso cumple");
							}
							
							// Without an id, the scan runs to the end and the kept index follows
							// the requirement date comparison below. With an id, the first exact
							// match ends the loop.
							if((idServicio==null)||(idServicio.equals(""))){
								//Inicialmente no tiene que tomar en cuenta el valor de
								//menor  servicio encontrado
								if(iAnotado!=-1){
									fechaRequerimientoAnt=(String)((InfoSerRec)aServicios.get(iAnotado)).get("CAM_DEM_FEC_REQ");
									
									if(myLog.isDebugEnabled()){
										myLog.debug("fechaRequerimientoAnt:" + fechaRequerimientoAnt);
									}
									
									fechaRequerimientoAntF=new Fecha(fechaRequerimientoAnt);
									fechaRequerimientoActF=new Fecha(fechaRequerimientoAct);
									// A result other than -1 moves the kept index to the current
									// row.
									if(fechaRequerimientoActF.comparaFechas(fechaRequerimientoAntF,false)!=-1)
										iAnotado=i;
								}else{
									iAnotado=i;
								}
								
							}else{
								/*Como ya recibimos un identificador para el servicio, entonces
								tenemos que cargarlo si el identificador del objeto actual 
								coincide con el recibido.*/
								if(idServicioAct!=null&&!idServicioAct.equals("")){
									// This is a case-sensitive comparison. Rows without an id are
									// skipped, and a missing match leaves -1 even if other rows
									// qualify.
									if(idServicio.equals(idServicioAct)){
										iAnotado=i;
										encontrado=true;
										
										//El identificador recibido tiene que ser valido para cargar en la posicion dada
										if(myLog.isDebugEnabled()){
											myLog.debug("Se ha recibido identificador y es válido");
										}
									}
								}
							}
						}
					}
				}
			}
			
			if(myLog.isDebugEnabled()){
				myLog.debug("iAnotado:" + iAnotado);
			}
		}

		if(myLog.isDebugEnabled()){
			myLog.debug("Fin: servicioEnCursoAnotadoOtraCA --> Resultado:" + iAnotado);
		}
		
		return iAnotado;
	}
	
}

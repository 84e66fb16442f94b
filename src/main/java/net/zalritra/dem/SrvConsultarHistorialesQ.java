/*
 * Serves two Q-history queries about a person, chosen in realizaAccion by the process key:
 * CONS_DEM_HIST_Q lists the demands of one calculation, and any other key lists calculation
 * histories within a date range. Both paths take the first data map from m_iip and stop early if
 * errors are already recorded. Otherwise they look up the person through ConsultasPfs, call the
 * demand facade, and write the results and the moduloDest/accionDest navigation keys back into
 * that map. Messages build up in m_iip's error, warning and informative maps, and m_iip is what
 * every method returns.
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.List;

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

public class SrvConsultarHistorialesQ implements InterfaceAcciones {
	Logger myLog = Logger.getLogger(this.getClass());
	/**
	 * Shared request/response object: its data list carries input and output, and its message maps
	 * collect errors; every method reads and returns it.
	 */
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;

	public SrvConsultarHistorialesQ(InterfaceInfoProceso iip,InterfaceSesionUsuario isu){
		m_iip=iip;
		m_isu=isu;
	}
	/** realiza las acciones necesarias para mostrar los historiales que han dado como resultado 
	 * los cálculos realizados en un intervalo de tiempo o todas las demandas de un cálculo en concreto*/
	public InterfaceInfoProceso realizaAccion() {
		try {
			 String clave = m_iip.getClave();
			 if (clave.equals("CONS_DEM_HIST_Q")){
			 	// Obtiene las demandas de un cálculo
			 	return consultarDemandaDelCalculoQ(); 
			 }else{
				 return consultarHistorialesQ(); 			
			 } 
		}  catch ( Exception e) {
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave(), e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
	}
		// Any exception here, including a null clave, is logged and reported as ERDEM0002,
		// and the caller gets m_iip.
		return m_iip;
	}   
	
	
	/** Consulta los historiales Q de una persona física en un intervalo de fechas. */
	public InterfaceInfoProceso consultarHistorialesQ() {
		EJBFachadaDemanda fDem = null;
		InfoError oInfoError =  m_iip.getMapaMsgErrores();	
		InfoError oInfo=m_iip.getMapaMsgInformativos();
		// Precondition: the data list must be non-empty with a HashMap first; this cast runs
		// outside the try, so a failure reaches realizaAccion's handler instead.
		@SuppressWarnings("unchecked") 
		HashMap<String, Object> hDatos = (HashMap<String, Object>)m_iip.getDatos().get(0);		
		InfoPfs oInfoPfsDatos=new InfoPfs();
		
		try { 
			// When errors already exist, only the navigation keys are set and the map is not
			// re-added to m_iip.
			if (!oInfoError.isEmpty()){
				myLog.warn("Errores ya introducidos"+oInfoError);
				hDatos.put("moduloDest", "DEM"); 
				hDatos.put("accionDest", ""); 
			}else{
				fDem = FactoriaDemanda.getFachadaDemanda();
				InfoPfs infoPfs = (InfoPfs) hDatos.get("infoPfs");
				ConsultasPfs consultarPfs = new ConsultasPfs();
				oInfoPfsDatos = consultarPfs.consultaPfs(m_iip, m_isu, infoPfs);
				// consultaPfs reports failures through m_iip's error map rather than by throwing,
				// so the map is checked again after the call.
				if (!oInfoError.isEmpty()){    // Mensaje de error en la consulta de persona física
					myLog.warn("error en la consulta de la PersonaFisica");
					hDatos.put("moduloDest", "DEM"); 
					hDatos.put("accionDest", ""); 
					return m_iip;
				}else{
					
					InfoDem infoDem = (InfoDem)hDatos.get("infoDem");
					String fecIni = (String)infoDem.get("CAM_DEM_SEL_HIST_INI");
					String fecFin = (String)infoDem.get("CAM_DEM_SEL_HIST_FIN");
					// Only the end date is defaulted, to today's short date; a missing start date
					// is passed to the facade unchanged.
					if (fecFin == null || "".equals(fecFin)){
						Fecha fAux = new Fecha();
						fecFin = fAux.getFechaCorta();
					}
					
					// Consulta los historiales de la persona física en el rango de fechas especificado
					HashMap<String, Object> historialesQ = new HashMap<String, Object>();
					// The facade result replaces the empty map created above, so that map is never
					// used.
					historialesQ = fDem.getCalculQHistoriales(m_isu,(String)oInfoPfsDatos.get("CAM_PFS_COD"),
							fecIni,fecFin);
					@SuppressWarnings("unchecked")
					List<InfoDem> result = (List<InfoDem>)historialesQ.get("AGR_DEM_Q_HISTORIALS");
					// No histories found is only an informative message; processing continues and
					// still routes to CONS_HIST_Q.
					if(result == null || result.isEmpty()) {
						oInfo.addError("IRDEM0114");
					}

					
					// The dates, including a defaulted end date, are echoed back so the next
					// screen can show the range actually queried.
					historialesQ.put("CAM_DEM_SEL_HIST_INI", fecIni);
					historialesQ.put("CAM_DEM_SEL_HIST_FIN", fecFin);
					hDatos.put("infoPfs", oInfoPfsDatos);
					hDatos.put("infoDem", historialesQ);
					hDatos.put("infoError",(InfoError) historialesQ.get("infoError"));
					hDatos.put("moduloDest", "DEM"); 
					hDatos.put("accionDest", "CONS_HIST_Q");
					m_iip.addDatos(hDatos);
				}
			}
		} catch (Exception e) {
			// Failures here are logged only at debug level, then reported under the generic error
			// key.
			if(myLog.isDebugEnabled()){
				myLog.debug(e+"consultarHistorialesQ(). Excepción."+"\n m_iip.getDatos():"+m_iip.getDatos());
			}	
			m_iip.getMapaMsgErrores().addError("ERDEM0002");			
		} 	 
		return m_iip;
	}

	public InterfaceInfoProceso consultarDemandaDelCalculoQ() {
		EJBFachadaDemanda fDem = null;
		
		InfoError oInfoError =  m_iip.getMapaMsgErrores();	
		InfoError oInfoAdv=m_iip.getMapaMsgAdvertencias();	
		
		@SuppressWarnings("unchecked")
		HashMap<String, Object> hDatos = (HashMap<String, Object>)m_iip.getDatos().get(0);
		InfoPfs oInfoPfsDatos=new InfoPfs();

		try {
			if (!oInfoError.isEmpty()){
				myLog.warn("Errores ya introducidos"+oInfoError);
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", ""); 
			}else{
				fDem = FactoriaDemanda.getFachadaDemanda();
				InfoPfs infoPfs = (InfoPfs) hDatos.get("infoPfs");       // Datos persona física
				ConsultasPfs consultarPfs = new ConsultasPfs();
				oInfoPfsDatos = consultarPfs.consultaPfs(m_iip, m_isu, infoPfs);
				if (!oInfoError.isEmpty()){
					myLog.warn("Errores consultaPfs"+oInfoError);
					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", ""); 
					return m_iip;
				}else{
					// Consulta demandas asociadas al cálculo
					HashMap<String, Object> demandaQ = new HashMap<String, Object>();
					InfoDem oInfoDem =(InfoDem)hDatos.get("infoDem");
					// Q_CALCUL_ID must be a numeric string; a missing or non-numeric value throws
					// NumberFormatException, which the catch below turns into ERDEM0002.
					int idCalc = Integer.parseInt((String)oInfoDem.get("Q_CALCUL_ID"));
					demandaQ = fDem.getCalculQHistorialesDemanda((String)oInfoPfsDatos.get("CAM_PFS_COD"),idCalc,m_isu);
                    // A null facade result is recorded as a warning, not an error, and the empty
                    // accionDest keeps the user on the current module.
                    if (demandaQ==null){
                    	oInfoAdv.addError("ERDEM0424");
                    	hDatos.put("moduloDest", "DEM");
    					hDatos.put("accionDest", "");
                    }else{	
                    	// The date range comes from the incoming infoDem, so the original search
                    	// range survives the drill-down into one calculation.
                    	String fecIni = (String)oInfoDem.get("CAM_DEM_SEL_HIST_INI");
						String fecFin = (String)oInfoDem.get("CAM_DEM_SEL_HIST_FIN");						
						demandaQ.put("CAM_DEM_SEL_HIST_INI", fecIni);
						demandaQ.put("CAM_DEM_SEL_HIST_FIN", fecFin);
						hDatos.put("infoPfs", oInfoPfsDatos);
						hDatos.put("infoDem", demandaQ);
						hDatos.put("infoError",(InfoError) demandaQ.get("infoError"));
						hDatos.put("moduloDest", "DEM"); 
						hDatos.put("accionDest", "CONSULTAR_POR_IDENTIFICADOR");
		    		}
			         // Runs in both branches, so hDatos goes back to m_iip even when no demand
			         // data was found.
			         m_iip.addDatos(hDatos);
		         }	
		    }
	    } catch (Exception e) {
	      if(myLog.isDebugEnabled()){
			myLog.debug(e+"consultarDemandaDelCalculo(). Excepción."+"\n m_iip.getDatos():"+m_iip.getDatos());
	      }	
		  m_iip.getMapaMsgErrores().addError("ERDEM0002");			
	    } 
		return m_iip;
        }
}

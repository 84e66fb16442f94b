package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoList;
import net.obj.InfoSerRec;

/**
 * Records the services set up to precede an origin service. It reuses the base-class flow, and
 * these overrides take its place: start date is offset backwards, there is no same-day check, and
 * the demand-status filter is disabled.
 */
public class GravarServeiAbansServei extends GravarServeiDespresColocacio {
		
	private InfoSerRec servicioOrigen;
	
	/**
	 * @return servicioOrigen
	 */
	public InfoSerRec getServicioOrigen() {
		return servicioOrigen;
	}
	/**
	 * @param servicioOrigen servicioOrigen
	 */
	public void setServicioOrigen(InfoSerRec servicioOrigen) {
		this.servicioOrigen = servicioOrigen;
	}
	
	/**
	 * Requires a non-empty infoDem, a session, a facade and a non-empty servicioOrigen, or it
	 * throws. It makes one service per parameter row. A row whose service carries errors adds one
	 * generic error to the returned InfoList.
	 */
	public Object ejecutar() throws DatosException {		
		InfoList retorno = new InfoList();
		List resultado = new ArrayList();
		try{
			// 1. Consultar los parametros para añadir servicios.			
			if (getInfoDem() == null || getInfoDem().isEmpty() || getIsu() == null || getFachada() == null || servicioOrigen == null || servicioOrigen.isEmpty())
				throw new DatosException("ERROR GENERAL DATOS");			
			
			List lstSrvGrabar = obtenerParamServicios();
			
			for(int i = 0; lstSrvGrabar != null && i < lstSrvGrabar.size(); i++){
				Map registro = (Map) lstSrvGrabar.get(i);		
				
				// 2. Crear el servicio y grabarlo.
				String srvCod = (String) registro.get("CAM_SER_ANO_ABA_SER");				
				// The day offset is stored as text and must parse as a decimal integer.
				Integer dias = new Integer((String) registro.get("CAM_SER_DIE_ABA_SER"));
				// Every row counts back from the origin's start date, never from a previously
				// recorded service.
				Fecha fechaInicio = new Fecha ((String) servicioOrigen.get("CAM_DEM_FEC_INI_SER"));
				
				InfoSerRec srvGrabado = gestionarServicio(srvCod, fechaInicio, dias);
				if (srvGrabado != null){
					if (!srvGrabado.getErrores().isEmpty())
						retorno.addError("ERROR GENERAL DATOS");
					resultado.add(srvGrabado);
				}
			}									
		}catch(DatosException de){
			throw de;
		}catch(Exception e){
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
		return retorno;
	}
	
	
	
	/**
	 * Crea el servicio y lo graba si pasa las validaciones previas al servicio.
	 * @throws DatosException
	 */		
	protected InfoSerRec finalizarGestion(String srvCod, Fecha fecha) throws DatosException{
		InfoSerRec solucion = null;
		try{				
			//1. Creo el servicio.
			InfoSerRec servicio = creaServicio(srvCod, fecha);
			
			//2. Realizo las validaciones previas a la grabacion del servicio.
			if (validacionesPreviasServicio(servicio))
				solucion = grabarServicio(servicio);			
		}catch(DatosException de){
			throw de;
		}catch(Exception e){
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}				
		return solucion;
	}
	
	/**
	 * En este metodo la fecha de inicio del servicio es la fecha de inicio del maestro menos los dias indicados en el parametro.
	 * La fecha no hay que comprobarla con el calendario de sesion.
	 * @throws DatosException
	 */
	protected Fecha obtenerFechaInicio(String srvCod, Fecha fecha, String idETG, Integer dias) throws DatosException{
		Fecha retorno = null;
		try{	
			retorno = new Fecha(fecha.fechaAString());			
			//(-1, para que se reste)
			retorno.sumaDias(dias.intValue() * -1);			
			retorno = getFachada().getFechaInicioServicioBalanceada(getIsu(), idETG, srvCod, retorno, new Fecha());						
		}catch(FechaException fe){
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(fe.getStackTrace());
			throw de;
		}catch(DatosException de){
			throw de;
		}catch(Exception e){
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}	
		return retorno;
	}
	
	/**
	 * En este metodo se hacen las validaciones previas a la ejecucion de la potencial grabacion del servicio
	 * @throws DatosException 
	 */
	protected boolean validacionesPreviasDemanda() throws DatosException{
		return true;
	}
	
	/**
	 * Carga de los parametrs de servicios a añadir
	 * @throws DatosException
	 */	
	private List obtenerParamServicios() throws DatosException{
		List retorno = null;
		String srvCod = (String) servicioOrigen.get("CAM_DEM_COD_SER");		
		try{
			Map datos = new HashMap();
			datos.put("CAM_SER_ANO_ABA", srvCod);
			retorno = getFachada().getParamServeiAbansServei(getIsu(), datos);			
		} catch(DatosException de) {
			throw de;
		} catch(Exception e) {
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
		return retorno;
	}
	
}

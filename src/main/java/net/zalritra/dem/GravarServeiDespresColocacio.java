package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.List;

import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;

import org.apache.log4j.Logger;

/**
 * <p/>
 * Grabaci&oacute;n del servicio 176 para un demandante despu&eacute;s de una colocaci&oacute;n
 * <p/>
 */
public class GravarServeiDespresColocacio {

	Logger myLog = Logger.getLogger(getClass());

	/**
	 * InfoDem
	 */
	private InfoDem infoDem;

	/**
	 * InterfaceSesionUsuario
	 */
	private InterfaceSesionUsuario isu;

	/**
	 * Fachada Demanda asociada.
	 */
	private EJBFachadaDemanda fachada = null;

	/**
	 * @return infoDem
	 */
	public InfoDem getInfoDem() {
		return infoDem;
	}

	/**
	 * @param infoDem infoDem
	 */
	public void setInfoDem(InfoDem infoDem) {
		this.infoDem = infoDem;
	}

	/**
	 * @return isu
	 */
	public InterfaceSesionUsuario getIsu() {
		return isu;
	}

	/**
	 * @param isu isu
	 */
	public void setIsu(InterfaceSesionUsuario isu) {
		this.isu = isu;
	}

	/**
	 * @return fachada
	 */
	public EJBFachadaDemanda getFachada() {
		return fachada;
	}

	/**
	 * @param fachada fachada
	 */
	public void setFachada(EJBFachadaDemanda fachada) {
		this.fachada = fachada;
	}

	/**
	 * Metodo principal de ejecucion de la accion.
	 * @return InfoSerRec
	 */
	public Object ejecutar()throws DatosException{
		InfoSerRec solucion = null;
		String srvCod		= "176";
		try{
			//1. Validaciones previas
			if (infoDem == null || infoDem.isEmpty() || isu == null || fachada == null)
				throw new DatosException("ERROR GENERAL DATOS");
			
			//2. Comprobaciones sobre la infoDem
			if (infoDem.get("CAM_DEM_FEC_INI_CAU_SAD") == null) 
				throw new DatosException("ERROR GENERAL DATOS");

			//3. Gestionar el servicio.
			Fecha fechaInicio = new Fecha();
			solucion 		  = gestionarServicio(srvCod, fechaInicio, new Integer(0));		
		} catch(DatosException de) {
			throw de;
		} catch(Exception e) {
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		} 
		return solucion;
	}
		
	/**
	 * Este metodo se encarga de realizar las acciones necesarias para gestionar un determinado servicio
	 * para la demanda actual.
	 * @throws DatosException
	 */
	protected InfoSerRec gestionarServicio(String srvCod, Fecha fecha, Integer dias) throws DatosException{
		InfoSerRec solucion = null;
		//1. Validaciones previas para todos los servicios
		if (validacionesPreviasDemanda()){
			//2. Obtener el idETG de la demanda.
			String idETG = (String) getInfoDem().get("CAM_DEM_ID_ENT_GES_IA");
			if (idETG != null){
				//3. Obtengo la fecha de inicio del servicio.
				Fecha fechaCalculada = obtenerFechaInicio(srvCod, fecha, idETG, dias);
				//4. Crear el servicio y grabarlo.
				solucion = finalizarGestion(srvCod, fechaCalculada);													
			}else{
				throw new DatosException("ERROR GENERAL DATOS");
			}			
		}else{
			throw new DatosException("ERROR-DEMANDA-VALIDACION");
		}
		return solucion;
	}

	/**
	 * Valida la fecha de inicio, crea el servicio y lo graba.
	 * @param fecha, tiene ya la fecha de inicio del servicio.
	 * @throws DatosException
	 */
	protected InfoSerRec finalizarGestion(String srvCod, Fecha fecha) throws DatosException{
		InfoSerRec solucion = null;
		try{				
			//1. Compruebo que la fecha de inicio deseada sea la fecha actual.
			if (fecha.comparaFechas(new Fecha(), false) != 0)
				throw new DatosException("ERROR-DEMANDA-VALIDACION");
							
			//2. Creo el servicio.
			InfoSerRec servicio = creaServicio(srvCod, fecha);
			
			//3. Realizo las validaciones previas a la grabacion del servicio.
			if (validacionesPreviasServicio(servicio))
				solucion = grabarServicio(servicio);
			else
				throw new DatosException("ERROR-DEMANDA-VALIDACION");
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
		return solucion;
	}

	/**
	 * Suma los dias indicados a la fecha y obtiene la fecha de inicio balanceada del servicio.
	 * @throws DatosException
	 */
	protected Fecha obtenerFechaInicio(String srvCod, Fecha fecha, String idETG, Integer dias) throws DatosException{
		Fecha retorno = null;
		try{				
			retorno = new Fecha(fecha.fechaAString());
			retorno.sumaDias(dias);
			// Passes null as the last argument; the subclass passes the current date there.
			retorno = getFachada().getFechaInicioServicioBalanceada(getIsu(), idETG, srvCod, retorno, null);
			//Para que no quede la hora puesta a 0.
			retorno.ponerHoraMinutoSegundo(new Fecha().getHora(), new Fecha().getMinuto(), new Fecha().getSegundo());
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
	 * Graba el servicio mediante la fachada.
	 */
	protected InfoSerRec grabarServicio(InfoSerRec servicio) throws DatosException, RemoteException{
		return getFachada().insertarServiciosRecibidos(servicio, getIsu());
	}

	/**
	 * Este metodo crea un servicio.
	 * @return InfoSerRec
	 */
	protected InfoSerRec creaServicio(String srvCod, Fecha fecha) throws DatosException{
		InfoSerRec info = new InfoSerRec();
		try{
			info.put("CAM_PFS_COD", getInfoDem().get("CAM_PFS_COD"));
			info.put("CAM_PFS_TIP_DOC", getInfoDem().get("CAM_PFS_TIP_DOC"));
			info.put("CAM_PFS_NUM_DOC", getInfoDem().get("CAM_PFS_NUM_DOC"));
			info.put("CAM_PFS_LET_DOC", getInfoDem().get("CAM_PFS_LET_DOC"));
			info.put("CAM_DEM_COD_SER", srvCod);
			info.put("CAM_DEM_FEC_INI_SER", fecha.fechaAString());
			info.put("CAM_DEM_VIA_FIN_SER","209");
			info.put("CAM_DEM_FEC_FIN_SER", fecha.fechaAString());
			info.put("CAM_DEM_RES", "1");
			return info;
		}catch(FechaException fe){
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(fe.getStackTrace());
			throw de;			
		}		
	}

	/**
	 * En este metodo se hacen las validaciones previas a la ejecucion del servicio para la demanda actual.
	 * @throws DatosException
	 */
	protected boolean validacionesPreviasDemanda() throws DatosException{
		boolean retorno		= false;
		// Se ejecuta si la demanda esta de baja (B) con causa 003, 004, 001 o 107,
		// o suspendida (S) con causa 625.
		
		String sitAdm	= (String) infoDem.get("CAM_DEM_COD_SIT_ACT");
		String cauAdm	= (String) infoDem.get("CAM_DEM_CAU_SIT_ACT");

		// Missing situation or cause is a data error, not a plain rejection.
		if (sitAdm == null || cauAdm == null)
			throw new DatosException("ERROR GENERAL DATOS");		
		
		if (("B".equalsIgnoreCase(sitAdm) 
			&& ("003".equalsIgnoreCase(cauAdm) ||
				"004".equalsIgnoreCase(cauAdm)||
				"001".equalsIgnoreCase(cauAdm)||
				"107".equalsIgnoreCase(cauAdm)))
			||
			("S".equalsIgnoreCase(sitAdm) &&
				"625".equalsIgnoreCase(cauAdm))){
				retorno = true;
			}
		
		return retorno;
	}

	/**
	 * Para el servicio 176 exige un servicio 175 vigente en la fecha de inicio.
	 * @return boolean
	 */
	protected boolean validacionesPreviasServicio(InfoSerRec servicio) throws DatosException{
		boolean retorno	= true;
		try{
			Fecha fechaInicio	= new Fecha((String) servicio.get("CAM_DEM_FEC_INI_SER"));
			String srvCod		= (String) servicio.get("CAM_DEM_COD_SER");

			List 			servicios = null;

			//El 176 solo se graba si hay un 175 vigente en la fecha de inicio
			if ("176".equalsIgnoreCase(srvCod)){
				if (infoDem.containsKey("SERVICIOS_RECIBIDOS")){
					servicios = infoDem.getServiciosRecibidos();	
					List srv175 = UtilesInfo.buscaRegistros(servicios, "CAM_DEM_COD_SER", "175");
					if (srv175 == null || srv175.isEmpty())
						retorno = false;
					else{
						boolean encontrado = false;
						// Stops at the first 175 that covers the date.
						for(int i = 0; i < srv175.size() && !encontrado; i++){
							InfoSerRec registro = (InfoSerRec) srv175.get(i);
							Fecha fecIniAct = new Fecha((String) registro.get("CAM_DEM_FEC_INI_SER"));
							Fecha fecFinAct = null;
							if (registro.get("CAM_DEM_FEC_FIN_SER") != null){
								fecFinAct   = new Fecha((String) registro.get("CAM_DEM_FEC_FIN_SER"));
							}
							if (fecIniAct.comparaFechas(fechaInicio, false) <= 0){
								if (fecFinAct == null || fecFinAct.comparaFechas(fechaInicio, false) > 0)
									encontrado = true;
							}
						}
						retorno = encontrado;
					}
				}else{
					throw new DatosException("ERROR GENERAL DATOS");
				}
			}
		}catch(FechaException fe){
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(fe.getStackTrace());
			throw de;			
		}		
		return retorno;		
	}

}

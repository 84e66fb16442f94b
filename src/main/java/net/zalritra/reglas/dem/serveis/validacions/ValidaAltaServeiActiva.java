package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoItinServer;
import net.obj.InfoListServeisDem;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;

/**
 * Valida que el alta del servicio tenga un itinerario IT004 activo
 */
public class ValidaAltaServeiActiva extends  ValidacioServeisDem implements ValidacioServeisDemI {
	
	/** EJB con la fachada de demanda */
	private EJBFachadaDemanda ejbDem = null;
	/** Information process */
	private InterfaceInfoProceso iip = null;
	/** Interfaz de sesion usuario */
	private InterfaceSesionUsuario isu = null;
	/** list servicios */
	private InfoListServeisDem serveis = null;
	
	
	/**
	 * infoDem is stored in the inherited field.
	 */
	public ValidaAltaServeiActiva(InfoSerRecServer servei,InfoListServeisDem serveis, EJBFachadaDemanda ejbDem, InfoDem infoDem, InterfaceInfoProceso iip, InterfaceSesionUsuario isu){
		super(servei);
		this.ejbDem = ejbDem;
		this.iip = iip;
		this.isu = isu;
		this.infoDem =infoDem;
		this.serveis =serveis;
	}
	
	/**
	 * Realiza la validacion basica
	 */
	@Override
	public boolean executaValidacio(List errores) throws DatosException {
		try {
			
			String codServicio = servei.getCodiServei();
			if (myLog.isDebugEnabled()) {
				myLog.debug("INICIO:::ValidaAltaServeiActiva codServicio: " + codServicio);
			}
			//solo se valida el servicio 176
			if(!UtilesInfo.areStringEquals(codServicio, "176"))
				return true;
			//si no tengo fecha de inicio lo valido mas adelante
			if (servei.getDataInici() == null)
				return true;
			// The probe carries only IT004, the start date and the person code, so the lookup is
			// by person and date, not by the service's own itinerary.
			InfoSerRecServer servei_buscaIti = new InfoSerRecServer();
			servei_buscaIti.put("CAM_DEM_ITI_COD", "IT004");
			servei_buscaIti.setDataInici(servei.getDataInici());
			servei_buscaIti.put("CAM_PFS_COD", servei.get("CAM_PFS_COD"));
			//pedimos que nos busque un itinerario correspondiente a fecha
        	InfoItinServer infoItinerari = ejbDem.consultaItinerariPerServei(isu, servei_buscaIti);
			// The check passes only when an itinerary is found with a sequence, no errors and no
			// end date.
			if ((infoItinerari != null) && (infoItinerari.getItiSec() != null) &&
			 (infoItinerari.getErrores().isEmpty()) && (infoItinerari.getDataFi() == null)) {
		        //existe itinerario
	        	//se valida ok
				return true;
			}
			else {
				if (myLog.isDebugEnabled()) {
					myLog.debug("activa-no tiene itinerario activa");
				}
				errores.add("ERDEM0576");
				return false;
			}
		}
		catch(Exception e){
			myLog.error("ValidaAltaServeiActiva, Excepción.", e);
			DatosException de =  new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}finally {
	        // This also runs on the early returns for other service codes or a missing start date.
	        serveis.reset();
	    }
	}
}

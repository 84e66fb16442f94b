package net.zalritra.reglas.dem;

import java.util.ArrayList;

import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoSerRec;

import org.apache.log4j.Logger;

/**
 * Date checks and duplicate lookup for required services. Records are read through their CAM_DEM_*
 * keys as strings.
 */
public class UtilesServidorDemServ {
	/**
	 * The logger is named after the runtime class, so a subclass logs under its own name.
	 */
	Logger myLog =  Logger.getLogger(this.getClass());
	
	/**
	 * Dado el codigo de un servicio requerido, mira si existe dentro de todos los servicios
	 * requeridos.
	 * @param aServicios
	 * @param codServicio
	 * @param fechaRequerimiento
	 * @param fechaInicio
	 * @param especialidad
	 * @param familiaProfesional
	 * @param areaConocimientos
	 * @return int indicando la posicion en el array de servicios requeridos donde ha sido anotado,
	 * -1 si no ha sido anotado
	 * @throws Exception
	 */
	public int servicioRequeridoExiste(ArrayList aServicios,
			String codServicio,
			String fechaRequerimiento,
			String fechaInicio,
			String especialidad,
			String familiaProfesional,
			String areaConocimientos) throws Exception	{
		
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: servicioRequeridoExiste");
		
		if (myLog.isDebugEnabled()) myLog.debug("codServicio:" + codServicio);
		if (myLog.isDebugEnabled()) myLog.debug("fechaRequerimiento:" + fechaRequerimiento);
		if (myLog.isDebugEnabled()) myLog.debug("fechaInicio:" + fechaInicio);
		if (myLog.isDebugEnabled()) myLog.debug("especialidad:" + especialidad);
		if (myLog.isDebugEnabled()) myLog.debug("familiaProfesional:" + familiaProfesional);
		if (myLog.isDebugEnabled()) myLog.debug("areaConocimientos:" + areaConocimientos);
		
		int iAnotado = -1;
		if (myLog.isDebugEnabled()) myLog.debug("aServicios" + aServicios);
		// A null list is treated as empty: nothing can match.
		if (aServicios == null)
			return iAnotado;
		String codServicioAct = null;
		String fechaInicioAct = null;
		Fecha fechaInicioActF = null;
		String fechaFinAct = null;
		String fechaOfrecimientoAct = null;
		String fechaRequerimientoAct = null;
		String fechaCaducidadAct = null;
		Fecha fechaCaducidadActF = null;
		
		String especialidadAct = null;
		String familiaProfesionalAct = null;
		String areaConocimientosAct = null;
		
		Fecha oFechaActual = new Fecha();
		// Today's date is read once per call, so every record is judged against the same moment.
		String oFechaActualS = oFechaActual.fechaAString();
		Fecha fechaInicioF = new Fecha(fechaInicio);
		String faseServicio = null;
		
		// The loop stops at the first match, so the lowest matching index is returned even if
		// later records would also match.
		for (int i=0; (i<aServicios.size()) && (iAnotado == -1); i++) {
			if (myLog.isDebugEnabled()) myLog.debug("i:" + i);
			InfoSerRec infoSerRecAct = (InfoSerRec)aServicios.get(i);
			
			codServicioAct = (String) infoSerRecAct.get("CAM_DEM_COD_SER");
			if (myLog.isDebugEnabled()) myLog.debug("codServicioAct:" + codServicioAct);
			fechaInicioAct = (String) infoSerRecAct.get("CAM_DEM_FEC_INI_SER");
			fechaInicioActF = new Fecha(fechaInicioAct);
			if (myLog.isDebugEnabled()) myLog.debug("fechaInicioAct:" + fechaInicioAct);
			fechaFinAct = (String) infoSerRecAct.get("CAM_DEM_FEC_FIN_SER");
			if (myLog.isDebugEnabled()) myLog.debug("fechaFinAct:" + fechaFinAct);
			fechaOfrecimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_OFR");
			if (myLog.isDebugEnabled()) myLog.debug("fechaOfrecimientoAct:" + fechaOfrecimientoAct);
			fechaRequerimientoAct = (String) infoSerRecAct.get("CAM_DEM_FEC_REQ");
			if (myLog.isDebugEnabled()) myLog.debug("fechaRequerimientoAct:" + fechaRequerimientoAct);
			fechaCaducidadAct = (String) infoSerRecAct.get("CAM_DEM_FEC_CAD_SER");
			fechaCaducidadActF = new Fecha(fechaCaducidadAct);
			if (myLog.isDebugEnabled()) myLog.debug("fechaCaducidadAct:" + fechaCaducidadAct);
			
			especialidadAct = (String) infoSerRecAct.get("CAM_DEM_ESP");
			if (myLog.isDebugEnabled()) myLog.debug("especialidadAct:" + especialidadAct);
			familiaProfesionalAct = (String) infoSerRecAct.get("CAM_DEM_FAM_PRO_SER");
			if (myLog.isDebugEnabled()) myLog.debug("familiaProfesionalAct:" + familiaProfesionalAct);
			areaConocimientosAct = (String) infoSerRecAct.get("CAM_DEM_ARE_CON_SER");
			if (myLog.isDebugEnabled()) myLog.debug("areaConocimientosAct:" + areaConocimientosAct);
			
			if (myLog.isDebugEnabled()) myLog.debug ("Determinamos de que fase del servicio se trata.");
			// The phase comes from the record's own dates and today's date as a string.
			faseServicio = InfoSerRec.obtenerFaseServicio(fechaInicioAct, fechaFinAct, fechaOfrecimientoAct, fechaRequerimientoAct, oFechaActualS);
			if (myLog.isDebugEnabled()) myLog.debug("faseServicio:" + faseServicio);
			
			// A record matches only if it is in phase "4", has the same code ignoring case, has a
			// requirement date, has no expiry date or one later than today, and has the same start
			// date as the one searched (or both lack one). The final check also compares the
			// knowledge area, professional family and specialty.
			if ((faseServicio.equalsIgnoreCase("4")) &&
				(codServicio != null && codServicio.equalsIgnoreCase(codServicioAct)) && 
				fechaRequerimientoAct != null &&
				(fechaCaducidadAct == null || fechaCaducidadActF.comparaFechas(oFechaActual,false) == 1) &&
				((fechaInicio == null && fechaInicioAct == null) ||
					(fechaInicio != null && fechaInicioAct != null && (fechaInicioActF.comparaFechas(fechaInicioF,false) == 0))) &&
				isServeiFormOcupMandatoryDataDuplicated(
						codServicio,
						areaConocimientos,
						familiaProfesional,
						especialidad,
						null,
						areaConocimientosAct,
						familiaProfesionalAct,
						especialidadAct,
						null,
						true)) {
				if (myLog.isDebugEnabled()) myLog.debug("El servicio existe");
				iAnotado = i;
			}
	}
	
	if (myLog.isDebugEnabled()) myLog.debug("Fin: servicioRequeridoExiste --> Resultado:" + iAnotado);
	return iAnotado;
}
	
	/**
	 * Nos indica si un servicio esta correcto teniendo en cuenta las fechas asignadas.
	 * @param servObtenido
	 * @throws Exception
	 */
	public boolean fechasServicioValidas(InfoSerRec servObtenido) throws Exception
	{
		// Callers that give no origin get the outbound rules, which are the strictest set.
		return this.fechasServicioValidas(servObtenido, true);
	}
	
	/**
	 * Nos indica si un servicio esta correcto teniendo en cuenta las fechas asignadas.
	 * @param servObtenido
	 * @param esOutbound indica si el servicio venia del outbound o no
	 * @return si las fechas del servicio son correctas. Si alguna fecha es erronea
	 * se anota un error.
	 * @throws FechaException
	 */
	public boolean fechasServicioValidas(InfoSerRec servObtenido, boolean esOutbound) throws FechaException
	{
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: Fechas Servicio Validas");
		
		if (myLog.isDebugEnabled()) myLog.debug("Servicio Obtenido" + servObtenido);
		if (myLog.isDebugEnabled()) myLog.debug("esOutbound "+ esOutbound);
		boolean fecValidas = true;
		
		String fechaRequerimiento = (String) servObtenido.get("CAM_DEM_FEC_REQ");
		Fecha fechaRequerimientoF = null;
		// An empty string counts as an absent date, so every rule that needs that date is skipped.
		if (fechaRequerimiento != null && !fechaRequerimiento.equals(""))
			fechaRequerimientoF = new Fecha(fechaRequerimiento);
		
		String fechaCaducidad = (String) servObtenido.get("CAM_DEM_FEC_CAD_SER");
		Fecha fechaCaducidadF = null;
		if (fechaCaducidad != null && !fechaCaducidad.equals(""))
			fechaCaducidadF = new Fecha(fechaCaducidad);
		
		String fechaOfrecimiento = (String) servObtenido.get("CAM_DEM_FEC_OFR");
		Fecha fechaOfrecimientoF = null;
		if (fechaOfrecimiento != null && !fechaOfrecimiento.equals(""))
			fechaOfrecimientoF = new Fecha(fechaOfrecimiento);
		
		String fechaInicio = (String) servObtenido.get("CAM_DEM_FEC_INI_SER");
		Fecha fechaInicioF = null;
		if (fechaInicio != null && !fechaInicio.equals(""))
			fechaInicioF = new Fecha(fechaInicio);

		String fechaFinPrevista = (String) servObtenido.get("CAM_DEM_FEC_FIN_PRE");
		Fecha fechaFinPrevistaF = null;
		if (fechaFinPrevista != null && !fechaFinPrevista.equals(""))
			fechaFinPrevistaF = new Fecha(fechaFinPrevista);
		
		String fechaFin = (String) servObtenido.get("CAM_DEM_FEC_FIN_SER");
		Fecha fechaFinF = null;
		if (fechaFin != null && !fechaFin.equals(""))
			fechaFinF = new Fecha(fechaFin);
		
		Fecha fechaActualF = new Fecha();
		// Used only in the debug output; the comparisons use fechaActualF.
		String fechaActual = fechaActualF.toString();
		if (myLog.isDebugEnabled()) myLog.debug("fechaActual:" + fechaActual);
			
		// The first four rules reject outbound dates later than today. The later ones check the
		// order requirement <= expiry, requirement <= offer, requirement <= start and offer <=
		// start.
		if (esOutbound && fechaRequerimientoF != null && (fechaRequerimientoF.comparaFechas(fechaActualF,false)>0)) {
			myLog.warn("Fecha de requerimiento mayor que fecha actual");
			servObtenido.addError("ERDEM0287");
			fecValidas = false;
		}
		// Each check runs only while fecValidas is still true, so at most one error code is added:
		// the first rule broken, in this order.
		if (fecValidas && esOutbound && fechaOfrecimientoF != null && (fechaOfrecimientoF.comparaFechas(fechaActualF,false)>0)) {
			myLog.warn("Fecha de ofrecimiento mayor que fecha actual");
			servObtenido.addError("ERDEM0288");
			fecValidas = false;
		}
		if (fecValidas && esOutbound && fechaInicioF != null && (fechaInicioF.comparaFechas(fechaActualF,false)>0)) {
			myLog.warn("Fecha de inicio mayor que fecha actual");
			servObtenido.addError("ERDEM0389");
			fecValidas = false;
		}
		if (fecValidas && esOutbound && fechaFinF != null && (fechaFinF.comparaFechas(fechaActualF,false)>0)) {
			myLog.warn("Fecha de fin mayor que fecha actual");
			servObtenido.addError("ERDEM0189");
			fecValidas = false;
		}
		if (fecValidas && esOutbound && fechaRequerimientoF != null && fechaCaducidadF != null && (fechaRequerimientoF.comparaFechas(fechaCaducidadF,false)>0)) {
			myLog.warn("Fecha de requerimiento mayor que fecha de caducidad");
			servObtenido.addError("ERDEM0130");
			fecValidas = false;
		}
		if (fecValidas && esOutbound && fechaRequerimientoF != null && fechaOfrecimientoF != null && (fechaRequerimientoF.comparaFechas(fechaOfrecimientoF,false)>0)) {
			myLog.warn("Fecha de requerimiento mayor que fecha de ofrecimiento");
			servObtenido.addError("ERDEM0285");
			fecValidas = false;
		}
		if (fecValidas && esOutbound && fechaRequerimientoF != null && fechaInicioF != null && (fechaRequerimientoF.comparaFechas(fechaInicioF,false)>0)) {
			myLog.warn("Fecha de requerimiento mayor que fecha de inicio");
			servObtenido.addError("ERDEM0291");
			fecValidas = false;
		}
		if (fecValidas && esOutbound && fechaOfrecimientoF != null && fechaInicioF != null && (fechaOfrecimientoF.comparaFechas(fechaInicioF,false)>0)) { 
			myLog.warn("Fecha de ofrecimiento mayor que fecha de inicio");
			servObtenido.addError("ERDEM0286");
			fecValidas = false;
		}
		// The checks from here on also run when esOutbound is false. A non-outbound service is
		// checked only for start not after planned end and start not after end.
		if (fecValidas && fechaInicioF != null && fechaFinPrevistaF != null && (fechaInicioF.comparaFechas(fechaFinPrevistaF,false)>0)) { 
			myLog.warn("Fecha de inicio mayor que fecha de fin prevista");
			servObtenido.addError("ERDEM0253");
			fecValidas = false;
		}
		if (fecValidas && fechaInicioF != null && fechaFinF != null && (fechaInicioF.comparaFechas(fechaFinF,false)>0)) { 
			myLog.warn("Fecha de inicio mayor que fecha de fin");
			servObtenido.addError("ERDEM0143");
			fecValidas = false;
		}
		
		if (myLog.isDebugEnabled()) myLog.debug("Fin: fechasServicioValidas:" + fecValidas);
		return fecValidas;
	}
	
	/**
	 * Comprobamos si una modificacion del estatus de un servicio es correcta.
	 * @param serveiOld
	 * @param esOutbound
	 * @throws Exception
	 */
	private boolean fechasServicioValidasCanviFase(InfoSerRec serveiOld,
			boolean esOutbound) throws Exception	{
		
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: Fechas Servicio Validas");
		
		if (myLog.isDebugEnabled()) myLog.debug("Servicio Obtenido" + serveiOld);
		boolean fecValidas = true;
		
		String fechaRequerimiento = (String) serveiOld.get("CAM_DEM_FEC_REQ");
		Fecha fechaRequerimientoF = null;
		if (fechaRequerimiento != null && !fechaRequerimiento.equals(""))
			fechaRequerimientoF = new Fecha(fechaRequerimiento);
		
		String fechaOfrecimiento = (String) serveiOld.get("CAM_DEM_FEC_OFR");
		Fecha fechaOfrecimientoF = null;
		if (fechaOfrecimiento != null && !fechaOfrecimiento.equals(""))
			fechaOfrecimientoF = new Fecha(fechaOfrecimiento);
		
		String fechaInicio = (String) serveiOld.get("CAM_DEM_FEC_INI_SER");
		Fecha fechaInicioF = null;
		if (fechaInicio != null && !fechaInicio.equals(""))
			fechaInicioF = new Fecha(fechaInicio);
		
		if (fecValidas && esOutbound && fechaRequerimientoF != null && fechaOfrecimientoF != null && (fechaRequerimientoF.comparaFechas(fechaOfrecimientoF,false)>0))
			fecValidas = false;
		if (fecValidas && esOutbound && fechaRequerimientoF != null && fechaInicioF != null && (fechaRequerimientoF.comparaFechas(fechaInicioF,false)>0))
			fecValidas = false;
		if (fecValidas && esOutbound && fechaOfrecimientoF != null && fechaInicioF != null && (fechaOfrecimientoF.comparaFechas(fechaInicioF,false)>0))
			fecValidas = false;
		
		return fecValidas;
	}
	
}

/*
 * Looks up the managing entities that have calendar availability for a place and a date range, and
 * chooses the screen to return to. realizaAccion sends the CONSULTA action to
 * procesarConsultaEntidadesGestoras. That method runs the lookup and then, whatever the lookup
 * returned, picks the destination. Both steps share the first data map of m_iip, which supplies
 * the search parameters under paramCons and receives the results. They also share m_iip's error
 * map, and whether that map is empty is all that decides the route. Exceptions are caught and
 * logged, so callers get m_iip back instead of an exception.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoEntidad;
import net.obj.InfoError;

import org.apache.log4j.Logger;

/**
 * Servicio que consulta una serie de entidades gestoras para un criterio determinado
 * con disponibilidad de prestar servicio en un intervalo de tiempo
 */
public class SrvConsultarDispCalendarioEG implements InterfaceAcciones {
	Logger myLog = Logger.getLogger(this.getClass());

	/**
	 * Carrier for the request and the response; every method reads its input from it and writes
	 * its results back into it.
	 */
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;

	/**
	 * Constructor de SrvConsultarDispCalendarioEG
	 * 
	 * @param _iip
	 * @param _isu
	 * @param _sc
	 */
	public SrvConsultarDispCalendarioEG(InterfaceInfoProceso _iip,
			InterfaceSesionUsuario _isu, SessionContext _sc) {
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
	}

	/**
	 * Se selecciona el procesamiento que se ha de realizar segun la petici?n
	 * realizada.
	 * 
	 * @return m_iip. Estructura con el resultado o con el error obtenido.
	 */
	public InterfaceInfoProceso realizaAccion() {
		// Any action other than CONSULTA falls through and returns m_iip untouched; a null action
		// throws inside the try and is only logged.
		try {
			String accion = m_iip.getAccion();

			if (accion.equals("CONSULTA"))
				return procesarConsultaEntidadesGestoras();
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepci\u00f3n.\n"
					+ " m_iip.getAccion():" + m_iip.getAccion());
		}
		return m_iip;
	}

	/**
	 * Se obtiene y procesa el critero
	 * 
	 * @return
	 */
	private InterfaceInfoProceso procesarConsultaEntidadesGestoras() {
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("Entrada en procesarConsultaEntidadesGestoras");

			// A false result is only logged. The transfer step still runs, and the errors left on
			// the map steer the request to the error destination.
			if (!consultaEntidadesGestoras()) {
				myLog.warn("ERROR AL CONSULTAR LAS ENTIDADES GESTORAS");
			}

			prepararTransferenciaConsultaEG();

			if (myLog.isDebugEnabled())
				myLog.debug("Salida de procesarConsultaEntidadesGestoras"
						+ m_iip.getDatos());
		} catch (Exception e) {
			myLog.error("procesarConsultaEntidadesGestoras(). Excepci\u00f3n.\n"
					+ " m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}

	/**
	 * Se valida que existan EEGG y si no hay errores se invoca al interfaz tv
	 * para seleccionar los municipios.
	 * 
	 * 
	 * @return
	 */
	private boolean consultaEntidadesGestoras() {
		// Returns false whenever an error code is added to oInfoError, the error map taken from
		// m_iip; prepararTransferenciaConsultaEG later checks that map.
		boolean bRetorno = true;
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		InterfaceTV oIntTV =m_iip.getInterfaceTV();

		try {
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			HashMap paramCons = (HashMap) hDatosPantalla.get("paramCons");

			if (myLog.isDebugEnabled())
				myLog.debug("paramCons" + paramCons);

			Fecha fechaSistema = new Fecha();
			
			if (myLog.isDebugEnabled())
				myLog.debug("fechaSistema" + fechaSistema);
			
			String fecIni= (String) paramCons.get("fechaInicio");
			Fecha fecIniF= new Fecha (fecIni);
			

			// The start date is rejected with ERDEM0144, before any lookup, when comparaFechas
			// against the no-argument Fecha (logged as the system date) returns -1. The check is
			// skipped when fechaInicio is absent.
			if(fecIni!=null &&fecIniF.comparaFechas(fechaSistema,false)==-1){
				oInfoError.addError("ERDEM0144");
				bRetorno = false;
				
				return bRetorno;
				
			}
			
			String munDir = (String) paramCons.get("municipioDir");
			String entSupDir = (String) paramCons.get("entSupramunicipalDir");
			String provDir = (String) paramCons.get("provinciaDir");
			String fechaInicio = (String) paramCons.get("fechaInicio");
			String fechaFin = (String) paramCons.get("fechaFin");

			// The scope narrows to the most specific value given. A municipioDir alone gives a
			// one-element list such as [M1]. An entSupramunicipalDir with no municipality gives
			// the keys of the table lookup, and the list stays empty if the lookup returns null. A
			// province alone sets the list to null, so only provDir filters. With none of the
			// three, both the list and the province become null.
			List listaMunicipios = new ArrayList();
			if (munDir != null && (!munDir.equals("")))
				listaMunicipios.add(munDir);
			if (entSupDir != null && (!entSupDir.equals(""))
					&& (munDir == null || munDir.equals(""))) {
				Map hListaMunicipios = oIntTV.getElementos(
						"TDPMUNIC-TAYCOMAR",
						entSupDir, null);
				if (hListaMunicipios != null)
					listaMunicipios = new ArrayList(hListaMunicipios.keySet());
			}

			if (provDir != null && (!provDir.equals(""))
					&& (entSupDir == null || entSupDir.equals(""))
					&& (munDir == null || munDir.equals(""))) {
				listaMunicipios = null;
			}

			if ((provDir == null || provDir.equals(""))
					&& (entSupDir == null || entSupDir.equals(""))
					&& (munDir == null || munDir.equals(""))) {
				listaMunicipios = null;
				provDir = null;
			}

			List aEGAux = null;
			Entidades entidades = new Entidades();
			if (myLog.isDebugEnabled())
				myLog.debug("listaMunicipios" + listaMunicipios);
			if (myLog.isDebugEnabled())
				myLog.debug("provDir" + provDir);
			if (myLog.isDebugEnabled())
				myLog.debug("fechaInicio" + fechaInicio);
			if (myLog.isDebugEnabled())
				myLog.debug("fechaFin" + fechaFin);
			// listaMunicipios and provDir arrive already reduced as above, while fechaInicio and
			// fechaFin pass through as the raw strings from paramCons.
			aEGAux = entidades.getEntidadesCalendarioDisponible(listaMunicipios,
					provDir, fechaInicio, fechaFin, m_isu);
			if (myLog.isDebugEnabled())
				myLog.debug("Entidades gestoras consultadas" + aEGAux);

			// Each entity that carries errors adds all of them to oInfoError, and the method then
			// returns false before storing the list. A null or empty result instead adds ERDEM0228
			// and still goes on to store the list.
			if (aEGAux != null && (aEGAux.size() > 0)) {
				List aErrores = null;
				InfoEntidad hEG = null;
				for (int i = 0; i < aEGAux.size(); i++) {
					hEG = (InfoEntidad) aEGAux.get(i);
					aErrores = hEG.getErrores();
					if (aErrores != null && !aErrores.isEmpty()) {
						myLog
								.warn("Error al consultar las entidades gestoras"
										+ aErrores);
						oInfoError.addError(aErrores);
						bRetorno = false;
					}
				}
				if (!bRetorno) {
					myLog.warn("Ha habido errores al consultar las entidades gestoras");
					return bRetorno;
				}
			} else {
				myLog.warn("No hay ninguna entidad con disponibilidad de calendario para los criterios introducidos");
				oInfoError.addError("ERDEM0228");
				bRetorno = false;
			}
			// The map at index 0 receives the error map and the entity list, then is added back to
			// m_iip.
			HashMap hDatos = new HashMap();
			hDatos = (HashMap) m_iip.getDatos(0);

			if (myLog.isDebugEnabled())
				myLog.debug("Datos anteriores a consulta" + hDatos);

			hDatos.put("infoError", oInfoError);
			hDatos.put("aEntidadesGestoras", aEGAux);
			m_iip.addDatos(hDatos);

			if (myLog.isDebugEnabled())
				myLog.debug("Datos consultados" + hDatos);
			if (myLog.isDebugEnabled())
				myLog.debug("Salida de Consulta de entidades gestoras");

		} catch (Exception e) {
			// On an exception the error destination is set here, and the later transfer step finds
			// ERDEM0002 on the error map and picks the same action.
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error("consultaEntidadesGestoras(). Excepci\u00f3n.\n"
					+ " hDatos:" + hDatos);
			oInfoError.addError("ERDEM0002");
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demconsdispcalecrit");
			m_iip.addDatos(hDatos);
			bRetorno = false;
		}
		return bRetorno;
	}

	/**
	 * Identificamos el modulo y la clase destino seg?n el procesamiento que se
	 * haya realizado en este servidor.
	 * 
	 * @return bRetorno: Booleano con el resultado del procesamiento
	 */
	private boolean prepararTransferenciaConsultaEG() {
		boolean bRetorno = true;
		try {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);

			if (myLog.isDebugEnabled()) {
				myLog.debug("MAPA DE ERRORES" + m_iip.getMapaMsgErrores());
			}
			// Errors from any earlier step (the date check, entity errors or an empty result) send
			// the request to demconsdispcalecrit; a run with no errors goes to demconsdispcale.
			if (m_iip.getMapaMsgErrores().isEmpty()) {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demconsdispcale");
			} else {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demconsdispcalecrit");
				bRetorno = false;

			}
			m_iip.addDatos(hDatos);
			if (myLog.isDebugEnabled())
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if (myLog.isDebugEnabled())
				myLog.debug("accionDest" + hDatos.get("accionDest"));
		} catch (Exception e) {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error("prepararTransferenciaConsultaEG(). Excepci\u00f3n.\n"
					+ " hDatos:" + hDatos);
			// If this step itself fails, the error destination is written as a fallback so the
			// request still has a route.
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demconsdispcalecrit");
			m_iip.addDatos(hDatos);
			bRetorno = false;
		}
		return bRetorno;
	}

}

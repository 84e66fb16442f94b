/*
 * Dispatches a request carried in the shared process object to a handler for specific
 * availabilities, chosen first by process name and then by action key. Each handler reads its
 * input from the first data map and does the work through a Disponibilidades instance or a demand
 * or offer facade. It then clears the data list and adds one response map holding the result plus
 * the destination module and action. Errors are recorded as codes on the process object's error
 * map. Any exception escaping a handler is caught in realizaAccion, which adds a generic code and
 * marks the session context for rollback.
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.disponi.Disponibilidades;
import net.intermediacion.oferta.EJBFachadaOferta;
import net.intermediacion.oferta.FactoriaOferta;
import net.obj.InfoBusqParam;
import net.obj.InfoDem;
import net.obj.InfoDispEsp;
import net.zalritra.buscparam.accesoDatos.BusquedasParametrizadas;
import net.zalritra.reglas.dem.UtilesServidorDem;

import org.apache.log4j.Logger;

public class SrvMantenerDisponibilidadesEspecificas implements InterfaceAcciones {

	Logger myLog = Logger.getLogger (this.getClass());
	/**
	 * Request and response carrier: handlers read input from data slot 0, then replace the data
	 * list with a single response map.
	 */
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	/**
	 * Set rollback-only when realizaAccion catches an exception, and also passed on to the demand
	 * linking helper.
	 */
	SessionContext m_sc;
	/**
	 * Shared helper that turns error flags on an InfoDispEsp into screen error codes, used by the
	 * modify, link, create and delete destinations.
	 */
	SrvMantenerDisponibilidadesEspecificasAux m_utilesDispEsp = null;

	public SrvMantenerDisponibilidadesEspecificas (InterfaceInfoProceso iip, InterfaceSesionUsuario isu,
			SessionContext sc) {

		m_iip = iip;
		m_isu = isu;
		m_sc = sc;
		m_utilesDispEsp = new SrvMantenerDisponibilidadesEspecificasAux();

	}


	/**
	 * Returns the same process object on every path; when the process or action matches no branch
	 * it comes back unchanged, with no response map added.
	 */
	public InterfaceInfoProceso realizaAccion () {

		try {

			String sProceso = m_iip.getProceso ();
			String sAccion = m_iip.getClave ();
			if (myLog.isDebugEnabled())
				myLog.debug ("Proceso: "+sProceso+"Accion:"+sAccion);

			// Within this process the action key picks the handler; an unknown key falls through
			// to the final return with nothing done.
			if (sProceso.equals ("DISPONIBILIDADES_ESPECIFICAS")) {

				if (sAccion.equals ("CONSULTA_LISTA_DISP_ESP")) {

					return procesarConsultaListaDispEsp ();

				} else if (sAccion.equals ("MODIFICA_LISTA_DISP_ESP")) {

					return procesarModificaListaDispEsp ();

				} else if (sAccion.equals ("CONSULTA_DISP_ESP")) {

					return procesarConsultaDispEsp ();

				}

			} else if (sProceso.equals ("VINC_DISP_ESPE_BP")) {

				// The list query is shared with the first process; any other action key under this
				// process saves the record and relinks its search demands.
				if (sAccion.equals ("CONSULTA_LISTA_DISP_ESP")) {

					return procesarConsultaListaDispEsp();
				} else {

					return procesarVinculaBPDispEsp ();

				}

		} else if (sProceso.equals ("MODI_DISP_ESPE")){

				// For this and the next two processes the action key is not checked at all.
				return procesarModificaDispEsp ();

			} else if (sProceso.equals ("ALTA_DISP_ESPE")) {

				return procesarAltaDispEsp ();

			} else if (sProceso.equals ("BORR_DISP_ESPE")) {

				return procesarBorradoDispEsp ();

			}

		} catch (Exception e) {

			// Exceptions from any handler end here, including those rethrown by
			// vincularDemandasDispEsp after it has already added its own code.
			myLog.error ("realizaAccion(). Excepción.\n m_iip.getClave():"+m_iip.getClave(), e);
			if (m_iip != null) {

				m_iip.getMapaMsgErrores ().addError ("ERDEM0002");

			}
			// The container transaction is rolled back so writes made earlier in the handler are
			// not committed; the exception itself is not rethrown, and the caller gets m_iip with
			// the error code.
			m_sc.setRollbackOnly ();

		}
		return m_iip;

	}

	/**
	 * El proceso de consulta de lista de disponibilidades específicas
	 * @return
	 * @throws Exception Por si hay algún error en el servidor
	 */
	private InterfaceInfoProceso procesarConsultaListaDispEsp () throws Exception {

		//Se recogen los datos de entrada
		Map mDatosSolicitud = (Map) m_iip.getDatos (0);
		// A request without this key passes a null filter on to the query.
		Map filtroDispEsp = (Map) mDatosSolicitud.get ("filtroDispEsp");

		//Proceso
		if (myLog.isDebugEnabled())
			myLog.debug("llamamos a consultar");
		List listaDispEsp = consultaListaDispEsp (m_isu, filtroDispEsp);
		boolean demandantesVinculados = false;
		// Demand linking runs only when the request carries a parametrized search; its outcome
		// only adds a flag to the response, and any error codes it records stay on the process
		// object.
		if (mDatosSolicitud.containsKey("oInfoBusqParam")) {
			InfoBusqParam oInfoBusqParam = (InfoBusqParam) mDatosSolicitud.get("oInfoBusqParam");
			demandantesVinculados = vincularDemandantesBP(oInfoBusqParam);
		}

		//Se construyen los datos de salida
		m_iip.getDatos ().clear ();
		Map mDatosRespuesta = new HashMap ();
		mDatosRespuesta.put ("listaDispEsp", listaDispEsp);
		// The key is present only when linking succeeded; otherwise it is absent rather than
		// false.
		if (demandantesVinculados)
			mDatosRespuesta.put ("demandantesVinculados", Boolean.TRUE);
		mDatosRespuesta = determinarDestinoConsultaListaDispEsp (mDatosRespuesta);
		m_iip.addDatos (mDatosRespuesta);
		return m_iip;

	}

	/**
	 * Modifica la lista de disponibilidades específicas recibida con la fecha de caducidad indicada
	 * y devuelve la lista resultante
	 * @return
	 */
	private InterfaceInfoProceso procesarModificaListaDispEsp () throws Exception {

		Map mDatosSolicitud = (Map) m_iip.getDatos (0);
		List listaDispEsp = (List) mDatosSolicitud.get ("listaDispEsp");
		// Kept as Object here and cast to String in modificaListaDispEsp, so a value of another
		// type fails there with ClassCastException.
		Object fechaCaducidad = mDatosSolicitud.get ("fechaCaducidad");
		listaDispEsp = modificaListaDispEsp (m_isu, listaDispEsp, fechaCaducidad);

		//Una vez modificadas TODAS las disponibilidades
		m_iip.getDatos ().clear ();
		Map mDatosRespuesta = new HashMap ();
		mDatosRespuesta.put ("listaDispEsp", listaDispEsp);
		mDatosRespuesta = determinarDestinoModificaListaDispEsp (mDatosRespuesta);
		m_iip.addDatos (mDatosRespuesta);

		return m_iip;
	}

	/**
	 * Se consulta una disponibilidad específica concreta
	 * @return
	 * @throws Exception
	 */
	private InterfaceInfoProceso procesarConsultaDispEsp () throws Exception {

		Map mDatosSolicitud = (Map) m_iip.getDatos (0);
		InfoDispEsp infoDispEsp = (InfoDispEsp) mDatosSolicitud.get ("infoDispEsp");
		infoDispEsp = consultaDispEsp (m_isu, infoDispEsp);
		m_iip.getDatos ().clear ();
		Map mDatosRespuesta = new HashMap ();
		mDatosRespuesta.put ("infoDispEsp", infoDispEsp);
		mDatosRespuesta = determinarDestinoConsultaDispEsp (mDatosRespuesta);
		m_iip.addDatos (mDatosRespuesta);
		return m_iip;

	}

	/**
	 * Saves the availability and, when it names an associated search, relinks that search's
	 * demands; it reuses the modify destination so screen error flags are reported the same way.
	 */
	private InterfaceInfoProceso procesarVinculaBPDispEsp () throws Exception {

		Map mDatosSolicitud = (Map) m_iip.getDatos (0);
		InfoDispEsp infoDispEsp = (InfoDispEsp) mDatosSolicitud.get ("infoDispEsp");
		infoDispEsp = vinculaBPDispEsp(m_iip, m_isu, infoDispEsp);
		m_iip.getDatos ().clear ();
		Map mDatosRespuesta = new HashMap ();
		mDatosRespuesta.put ("infoDispEsp", infoDispEsp);
		mDatosRespuesta = determinarDestinoModificaDispEsp (m_iip, mDatosRespuesta);
		m_iip.addDatos (mDatosRespuesta);
		return m_iip;

	}

	/**
	 * Este método simplemente modifica la información de la disponibilidad específica indicada
	 * @return
	 * @throws Exception Por si se produce algún error en el servidor
	 */
	private InterfaceInfoProceso procesarModificaDispEsp () throws Exception {

		Map mDatosSolicitud = (Map) m_iip.getDatos (0);
		InfoDispEsp infoDispEsp = (InfoDispEsp) mDatosSolicitud.get ("infoDispEsp");
		infoDispEsp = modificaDispEsp (m_isu, infoDispEsp);
		m_iip.getDatos ().clear ();
		Map mDatosRespuesta = new HashMap ();
		mDatosRespuesta.put ("infoDispEsp", infoDispEsp);
		mDatosRespuesta = determinarDestinoModificaDispEsp (m_iip, mDatosRespuesta);
		m_iip.addDatos (mDatosRespuesta);
		return m_iip;

	}

	private InterfaceInfoProceso procesarAltaDispEsp () throws Exception {

		Map mDatosSolicitud = (Map) m_iip.getDatos (0);
		InfoDispEsp infoDispEsp = (InfoDispEsp) mDatosSolicitud.get ("infoDispEsp");
		// The creation date is a new Fecha with hour, minute and second zeroed, stored as a string
		// in the creation field before the insert.
		Fecha fechaCreacion = new Fecha ();
		fechaCreacion.ponerHoraMinutoSegundo (0, 0, 0);
		infoDispEsp.put ("CAM_DIS_ESP_FEC_CRE", fechaCreacion.fechaAString ());
		infoDispEsp = altaDispEsp (m_isu, infoDispEsp);
		m_iip.getDatos ().clear ();
		Map mDatosRespuesta = new HashMap ();
		mDatosRespuesta.put ("infoDispEsp", infoDispEsp);
		mDatosRespuesta = determinarDestinoAltaDispEsp (m_iip, mDatosRespuesta);
		m_iip.addDatos (mDatosRespuesta);
		return m_iip;

	}

	private InterfaceInfoProceso procesarBorradoDispEsp () throws Exception {

		Map mDatosSolicitud = (Map) m_iip.getDatos (0);
		InfoDispEsp infoDispEsp = (InfoDispEsp) mDatosSolicitud.get ("infoDispEsp");
		// May return the input record unchanged when deletion is refused, in which case the error
		// codes are already on m_iip.
		infoDispEsp = borradoDispEsp(m_iip, m_isu, infoDispEsp);
		m_iip.getDatos ().clear ();
		Map mDatosRespuesta = new HashMap ();
		mDatosRespuesta.put ("infoDispEsp", infoDispEsp);
		mDatosRespuesta = determinarDestinoBorradoDispEsp (m_iip, mDatosRespuesta);
		m_iip.addDatos (mDatosRespuesta);
		return m_iip;

	}

	/**
	 * Consulta la lista de disponibilidades específicas
	 * que cumplen los parámetros especificados
	 * @param isu InterfaceSesionUsuario
	 * @param mFiltro Map - Filtro de la búsqueda
	 * @return List lista de disponibilidades específicas que cumplen con los requisitos de la búsqueda
	 * @throws Exception Por si se produce algun error del servidor
	 */
	private List consultaListaDispEsp (InterfaceSesionUsuario isu, Map mFiltro) throws Exception {

		List listaDispEsp = null;
		Disponibilidades disponibilidad = null;
		disponibilidad = new Disponibilidades ();
		// A new Disponibilidades is created on each call and the list it returns is passed back as
		// is.
		listaDispEsp = disponibilidad.consultaListaDispEsp (mFiltro, isu);
		 if (myLog.isDebugEnabled())
			myLog.debug("disponibilidad consultada"+listaDispEsp);

		return listaDispEsp;

	}

	/**
	 * Modifica la lista de disponibilidades específicas indicada con la fecha de caducidad
	 * y devuelve la lista de disponibilidades específicas modificada
	 * @param isu InterfaceSesionUsuario
	 * @return List - Lista de disponibilidades resultantes tras la modificación.
	 * @throws Exception Por si se produce algún error en el servidor
	 */
	private List modificaListaDispEsp (InterfaceSesionUsuario isu, List lista, Object fechaCaducidad)
			throws Exception {

		List listaDispEsp = null;
		Disponibilidades disponibilidad = null;
		disponibilidad = new Disponibilidades ();
		// The cast requires the expiry date to arrive as a String or null.
		listaDispEsp = disponibilidad.modificaListaDispEsp (lista, (String)fechaCaducidad, isu);
		return listaDispEsp;

	}

	private InfoDispEsp consultaDispEsp (InterfaceSesionUsuario isu, InfoDispEsp mapa) throws Exception {

		InfoDispEsp infoDispEsp = null;
		Disponibilidades disponibilidad = null;
		disponibilidad = new Disponibilidades ();
		infoDispEsp = disponibilidad.consultaDispEsp (mapa, isu);
		return infoDispEsp;

	}

	/**
	 * Updates the availability first, then relinks demands only if the record names a search; the
	 * demand facade obtained here is released in finally whatever the outcome.
	 */
	private InfoDispEsp vinculaBPDispEsp(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDispEsp mapaNue) throws Exception {

		InfoDispEsp infoDispEsp = null;
		EJBFachadaDemanda fachada = null;
		Disponibilidades disponibilidad = null;
		try {
			fachada = FactoriaDemanda.getFachadaDemanda ();
			disponibilidad = new Disponibilidades ();
			infoDispEsp = disponibilidad.modificaDispEsp (mapaNue, isu);
			// A null search code means no association, so only the update is done.
			String sBusquedaNue = (String) mapaNue.get ("CAM_DIS_ESP_BUS_PAR_ASO");
			if (sBusquedaNue != null) { //se produce la modificación de la vinculación entre busqueda y la dispEspec
				// The search map is read from the current request, which procesarVinculaBPDispEsp
				// has not cleared yet at this point.
				Map mDatosSolicitud = (Map) m_iip.getDatos (0);
				HashMap busqParam = (HashMap) mDatosSolicitud.get ("busqParam");
				vincularDemandasDispEsp(iip, isu, mapaNue, busqParam);
			}
		} finally {
			if (fachada != null) {
				fachada.remove ();
			}
		}
		return infoDispEsp;

	}

	private InfoDispEsp modificaDispEsp (InterfaceSesionUsuario isu, InfoDispEsp mapaNue) throws Exception {

		InfoDispEsp infoDispEsp = null;
		EJBFachadaDemanda fachada = null;
		Disponibilidades disponibilidad = null;
		try {
			fachada = FactoriaDemanda.getFachadaDemanda ();
			disponibilidad = new Disponibilidades ();
			// The record returned by the update, not the one passed in, goes back to the caller
			// and to the screen error check.
			infoDispEsp = disponibilidad.modificaDispEsp (mapaNue, isu);
			if (myLog.isDebugEnabled())
				myLog.debug("Fin Modificar Disponibilidad:   "+infoDispEsp);

		} finally {
			if (fachada != null) {
				fachada.remove ();
			}
		}
		return infoDispEsp;

	}

	private InfoDispEsp altaDispEsp (InterfaceSesionUsuario isu, InfoDispEsp mapa) throws Exception {

		InfoDispEsp infoDispEsp = null;
		EJBFachadaDemanda fachada = null;
		Disponibilidades disponibilidad = null;
		try {
			fachada = FactoriaDemanda.getFachadaDemanda ();
			disponibilidad = new Disponibilidades ();
			// The record returned by the insert is what the create destination inspects for error
			// flags.
			infoDispEsp = disponibilidad.altaDispEsp (mapa, isu);
		} finally {
			if (fachada != null) {
				fachada.remove ();
			}
		}
		return infoDispEsp;

	}

	/**
	 * Deletes only when the record names no associated search and neither facade reports a demand
	 * or offer using its code; otherwise it adds one error code per association found. Example:
	 * with a search code set and one offer using the code, ERDEM0198 and ERDEM0200 are added and
	 * nothing is deleted.
	 */
	private InfoDispEsp borradoDispEsp(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDispEsp mapa) throws Exception {

		// Starting from the input means the caller gets the request record back when deletion is
		// refused.
		InfoDispEsp infoDispEsp = mapa;
		EJBFachadaDemanda fachada = null;
		EJBFachadaOferta fachadaOfe = null;
		boolean asociadoDem = false;
		boolean asociadoOfe = false;
		boolean asociadoBus = false;
		Disponibilidades disponibilidad = null;
		try {
			//Solo se borra si ninguna búsqueda, demanda u oferta tiene esa disponibilidad
			fachada = FactoriaDemanda.getFachadaDemanda ();
			fachadaOfe = FactoriaOferta.getFachadaOferta ();
			// The search association is read from the incoming record, while demand and offer use
			// are queried by the availability code.
			asociadoBus = mapa.get ("CAM_DIS_ESP_BUS_PAR_ASO") != null;
			asociadoDem = fachada.existeDemConDisponibilidadEspecifica (isu,(String) mapa.get ("CAM_DIS_ESP_COD_DIS_ESP") );
			asociadoOfe = fachadaOfe.existeOfeConDisponibilidadEspecifica (isu,(String) mapa.get ("CAM_DIS_ESP_COD_DIS_ESP") );
			if (! asociadoBus && ! asociadoDem && ! asociadoOfe ) {
				disponibilidad = new Disponibilidades ();
				infoDispEsp = disponibilidad.borrarDispEsp (mapa, isu);
			} else {
				if (asociadoBus) {
					iip.getMapaMsgErrores().addError("ERDEM0198");
				}
				if (asociadoDem) {
					iip.getMapaMsgErrores().addError("ERDEM0199");
				}
				if (asociadoOfe) {
					iip.getMapaMsgErrores().addError("ERDEM0200");
				}
			}
		} finally {
			// Both facades are released even if a query throws; the null checks cover a failure
			// while obtaining them.
			if (fachada != null) {
				fachada.remove ();
			}
			if (fachadaOfe != null) {
				fachadaOfe.remove ();
			}
		}
		return infoDispEsp;

	}

	/**
	 * Finds the demands matching the availability's associated search and links each to the
	 * availability. If at least one link returns a result, it then records the
	 * search-to-availability link, creating or modifying it according to the search state. Returns
	 * the demand list, or null when the query returned null.
	 */
	private List vincularDemandasDispEsp(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDispEsp mapa, HashMap busqParam)
			 throws Exception {

		List lista = null;
		EJBFachadaDemanda fachada = null;
		try {
			fachada = FactoriaDemanda.getFachadaDemanda ();
			UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
			if (myLog.isDebugEnabled())
				myLog.debug("Inicio VincularDemandasDispEsp  \n\n");

			if (myLog.isDebugEnabled())
				myLog.debug("InfoDispEsp (mapa) :   "+mapa);

			String codBusPar = (String) mapa.get ("CAM_DIS_ESP_BUS_PAR_ASO");
			if (myLog.isDebugEnabled())
				myLog.debug("Codigo Busqueda Parametrizada: (codBusPar) :   "+codBusPar);
			lista = fachada.consultarDemPorCodigoBusquedaParametrizada(isu,mapa,codBusPar, iip.getModulo(), iip.getProceso());

				// Set when any single link returns non-null, so one success among several failures
				// still triggers the search linking.
				boolean vincular = false;
			if (lista != null) {
				for (int i=0; i < lista.size(); i++) {
					InfoDem oInfoDem = (InfoDem) lista.get(i);
					// A null result map counts as not linked; the session context and the true
					// flag are passed through to the helper.
					Map result = oUtilesServidorDem.vincularDisponibilidadEspecificaDem(iip, isu, m_sc, mapa, oInfoDem, true );
					if (result != null) {
						vincular = true;
					}
				}
			}
			if (vincular) {
				BusquedasParametrizadas fachadaBusq = new BusquedasParametrizadas ();
				// With a search map, its state chooses between creating (02) and modifying (03)
				// the link, and any other state leaves the link untouched; with no map the
				// existing link is modified directly.
				if (busqParam != null) {
					String estado  = (String) busqParam.get("DBP_EST_CON");
					if (estado == null) {
						// The state read from the stored search stands in when the caller's map
						// has none.
						InfoBusqParam oInfoBusqParam = fachadaBusq.getRecercaParam((String) mapa.get("CAM_DIS_ESP_BUS_PAR_ASO"),m_isu );
						estado  = (String) oInfoBusqParam.get("DBP_EST_CON");
					}

					// Según el estado de la búsqueda se crea la vinculación o se modifica la existente
					if (estado.equals("02")) {
						String res = fachadaBusq.vincularBusquedaParametrizada((String) mapa.get("CAM_DIS_ESP_BUS_PAR_ASO"), "07", (String) mapa.get("CAM_DIS_ESP_COD_DIS_ESP"), isu);
		    			if (myLog.isDebugEnabled())
		    				myLog.debug("res:"+res);

					} else if (estado.equals("03")) {
						String res = fachadaBusq.modificarVinculacion((String) mapa.get("CAM_DIS_ESP_BUS_PAR_ASO"), "07", (String) mapa.get("CAM_DIS_ESP_COD_DIS_ESP"),isu);
		    			if (myLog.isDebugEnabled())
		    				myLog.debug("res:"+res);

					}
				} else {
					String res = fachadaBusq.modificarVinculacion((String) mapa.get("CAM_DIS_ESP_BUS_PAR_ASO"), "07", (String) mapa.get("CAM_DIS_ESP_COD_DIS_ESP"),isu);
	    			if (myLog.isDebugEnabled())
	    				myLog.debug("res:"+res);
				}
			}
		} catch (Exception e) {
			// Failures are logged, flagged with ERDEM0203 and rethrown, so realizaAccion then adds
			// its generic code and rolls back too.
			myLog.error (e+"vincularDemandasDispEsp(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoDispEsp mapa, HashMap busqParam). Excepción." +
					"\n mapa:"+mapa+"\n busqParam:"+busqParam);
			if (m_iip != null) {
				m_iip.getMapaMsgErrores().addError("ERDEM0203");
			}
			throw (e);
		} finally {
			if (fachada != null) {
				fachada.remove ();
			}
		}
		return lista;
	}

	/**
	 * Each destination helper points the response at the same module and action; the last three
	 * also add screen error codes first.
	 */
	private Map determinarDestinoConsultaListaDispEsp (Map mapa) {

		mapa.put ("moduloDest", "DEM");
		mapa.put ("accionDest", "demdispesp");
		return mapa;

	}

	private Map determinarDestinoModificaListaDispEsp (Map mapa) {

		mapa.put ("moduloDest", "DEM");
		mapa.put ("accionDest", "demdispesp");
		return mapa;

	}

	private Map determinarDestinoConsultaDispEsp (Map mapa) {

		mapa.put ("moduloDest", "DEM");
		mapa.put ("accionDest", "demdispesp");
		return mapa;

	}

	/**
	 * Copies error flags from the returned record into codes on the process object before setting
	 * the destination.
	 */
	private Map determinarDestinoModificaDispEsp (InterfaceInfoProceso iip, Map mapa) {

		InfoDispEsp infoDispEsp = (InfoDispEsp) mapa.get ("infoDispEsp");
		m_utilesDispEsp.addErroresPantalla (infoDispEsp, iip);
		mapa.put ("moduloDest", "DEM");
		mapa.put ("accionDest", "demdispesp");
		return mapa;

	}

	private Map determinarDestinoAltaDispEsp (InterfaceInfoProceso iip, Map mapa) {

		InfoDispEsp infoDispEsp = (InfoDispEsp) mapa.get ("infoDispEsp");
		m_utilesDispEsp.addErroresPantalla (infoDispEsp, iip);
		mapa.put ("moduloDest", "DEM");
		mapa.put ("accionDest", "demdispesp");
		return mapa;

	}

	private Map determinarDestinoBorradoDispEsp (InterfaceInfoProceso iip, Map mapa) {

		InfoDispEsp infoDispEsp = (InfoDispEsp) mapa.get ("infoDispEsp");
		m_utilesDispEsp.addErroresPantalla (infoDispEsp, iip);
		mapa.put ("moduloDest", "DEM");
		mapa.put ("accionDest", "demdispesp");
		return mapa;

	}


	/**
	 * Vincula los demandantes de la búsqueda parametrizada a su disponibilidad específica
	 * @param oInfoBusqParam
	 * @return true si se ha realizado la vinculación sin errores
	 * @throws Exception
	 */
	private boolean vincularDemandantesBP(InfoBusqParam oInfoBusqParam) throws Exception {

		// Returns false without any linking unless the stored search meets the state, type and
		// code conditions below.
		boolean retorno = false;
		BusquedasParametrizadas fachadaBusq = new BusquedasParametrizadas ();
		// The search is reloaded by its id so that state and link fields come from the stored
		// search rather than the request.
		InfoBusqParam oInfoBusqParamAux = fachadaBusq.getRecercaParam(oInfoBusqParam.getIdBusquedaParam(), m_isu) ;
		if (myLog.isDebugEnabled())
			myLog.debug("oInfoBusqParamAux" + oInfoBusqParamAux);

		String tipoOperacion = (String)oInfoBusqParamAux.get("BPV_TIP_OPE_VIN");
		String codigoOperacion = (String)oInfoBusqParamAux.get("BPV_OPE_ID");
		String estado = (String)oInfoBusqParamAux.get("DBP_EST_CON");
		if (myLog.isDebugEnabled())
			myLog.debug("TipoOperacion: "+tipoOperacion+" "+"Estado: "+estado+"CodigoOperacion: "+ codigoOperacion);

		// Linking runs only for a search in state 03 whose link type is 07 and which has a link
		// code; that code identifies the availability to load. Example: state 03, type 07, code A
		// loads availability A and links the demands to it, while state 02 returns false.
		if ((estado.equalsIgnoreCase("03")) && ((tipoOperacion != null) && (tipoOperacion.equalsIgnoreCase("07"))) && (codigoOperacion != null)) {
			Disponibilidades disponibilidad = new Disponibilidades ();
			InfoDispEsp oDispEsp = new InfoDispEsp();
			oDispEsp.setInterfaceTV(m_isu);
			oDispEsp.put("CAM_DIS_ESP_COD_DIS_ESP",codigoOperacion);
			oDispEsp = disponibilidad.consultaDispEsp (oDispEsp, m_isu);
			// The reloaded search is passed as the search map, so its state 03 leads
			// vincularDemandasDispEsp to modify the existing link rather than create one.
			vincularDemandasDispEsp(m_iip,m_isu,oDispEsp,oInfoBusqParamAux);
			// Success means no error codes at all on the process object, including any recorded
			// before this call.
			if (m_iip.getMapaMsgErrores().isEmpty()) {
				retorno = true;
			}
		}
		return retorno;
	}


}

/*
 * Dispatches a request by its key to one of four actions on a demand: a Q calculation run in a
 * transaction, expiring services that match itinerary equivalences, loading newly received
 * services, and listing the services under a history entry's itineraries. realizaAccion reads the
 * key from the shared m_iip. The helpers take their inputs from m_iip's data list and mostly
 * report problems by adding error codes to its error map. The Q calculation runs validarPFS, then
 * validarDemanda, then calculoQ inside a UserTransaction, and on success replaces m_iip with the
 * result of a follow-up query. The service actions open and close a separate connection for each
 * database step.
 */
package net.zalritra.dem;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.demanda.local.DemandaAltas;
import net.intermediacion.demanda.local.DemandaConsultas;
import net.intermediacion.demanda.local.DemandaModificaciones;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Clase SrvCalculoQ.
 */

public class SrvCalculoQ implements InterfaceAcciones {

	Logger myLog = Logger.getLogger(this.getClass());

	/**
	 * Request and response carrier: it holds the action key, the input data list and the error
	 * maps, and procesarCalculoQ replaces it after a successful commit.
	 */
	InterfaceInfoProceso m_iip;

	/**
	 * User session passed to every facade and data-access call.
	 */
	InterfaceSesionUsuario m_isu;

	boolean m_bAmbitoExcluyeCA = false;

	boolean m_emitirDarde = false;

	boolean m_emitirCV = false;

	/**
	 * Constructor de la clase.
	 * 
	 * @param _iip
	 *            InterfaceInfoProceso.
	 * @param _isu
	 *            InterfaceSesionUsuario.
	 */
	public SrvCalculoQ(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu) {

		m_iip = _iip;
		m_isu = _isu;
	}

	/**
	 * Ejecuta la accion pedida segun la clave del proceso.
	 * 
	 * @return Informacion del proceso resultante.
	 */
	public InterfaceInfoProceso realizaAccion() {

		try {

			if (myLog.isDebugEnabled()) {
				myLog.debug(FactoriaConexiones.getTransactionStatusString());
			}

			// A key that matches no branch leaves m_iip unchanged, and it is returned as it came
			// in. A null key throws inside the try and ends as ERDEM0002.
			String accion = m_iip.getClave();

			// Only this branch can return a different InterfaceInfoProceso. The others change
			// m_iip in place and fall through to the final return.
			if (accion.equals("CALCULO_Q")) {
				return procesarCalculoQ();
			} else if (accion.equals("ITIN_SERV")) {
				caducarServicios();
			} else if (accion.equals("LOAD_SERV")) {
				cargarServiciosReci();
			}else if (accion.equals("GET_SERV")) {
				getServiciosItinerariQ();
			}
		} catch (Exception e) {
			// Any exception from the branches ends here with the generic code ERDEM0002, including
			// the SQLException the service actions throw when closing a connection.
			myLog.error(e
					+ "realizaAccion(). Excepción."
					+ "\n m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}

	private InterfaceInfoProceso procesarCalculoQ() {

		UserTransaction tx = null;

		try {

			if (myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarCalculoQ");
			}

			// Both checks run before the transaction exists, so a failed validation returns
			// without beginning or rolling back anything.
			if (!validarPFS())
				return m_iip;
			if (!validarDemanda())
				return m_iip;
			tx = FactoriaConexiones.getUserTransaction();
			tx.begin();
			// calculoQ returns false only for a DatosException with code 0. A nonzero code records
			// its error but still returns true, so the transaction commits.
			if (calculoQ()) {
				tx.commit();
				// Si va bien consulta y devuelve nueva informacion
				SrvConsultarQPorIdentificador srvConsultaQ = new SrvConsultarQPorIdentificador(
						m_iip, m_isu, null);
				// After the commit, m_iip becomes the object returned by the query service, so the
				// caller receives the refreshed Q data instead of the request.
				m_iip = srvConsultaQ.consultaCalculoQ();
			} else {
				tx.rollback();
			}

		} catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.debug(e + "procesarCalculoQ(). Excepción."
						+ "\n m_iip.getDatos():" + m_iip.getDatos());
			}
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		} finally {
			// Rolls back whenever the transaction is still active. This covers an exception thrown
			// after begin, so that path does not leave the transaction open.
			if (tx != null && FactoriaConexiones.transaccionActiva(tx)) {
				try {
					tx.rollback();
				} catch (Exception e) {
					myLog.error(e + "procesarCalculoQ(). Excepción."
							+ "\n m_iip.getDatos():" + m_iip.getDatos());
				}
			}
		}
		// Depende del valor devuelto se mostrara uno u otro resultado
		return m_iip;
	}

	/**
	 * Valida PFS de la demanda seleccionada
	 * 
	 * @return true/false
	 */
	private boolean validarPFS() {

		boolean bRetorno = true;
		ConsultasPfs consultarPfs;
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		InfoPfs oInfoPfsDatos = new InfoPfs();
		InfoPfs infoPfs;

		try {
			// Requires the first data element to be a HashMap whose "infoPfs" entry holds an
			// InfoPfs.
			HashMap hDatos = (HashMap) m_iip.getDatos().get(0);
			infoPfs = (InfoPfs) hDatos.get("infoPfs");
			consultarPfs = new ConsultasPfs();
			oInfoPfsDatos = consultarPfs.consultaPfs(m_iip, m_isu, infoPfs);

			// Validity depends only on whether the consulted PFS carries errors. An exception adds
			// ERDEM0002 but still returns true; validarDemanda then finds a non-empty error map
			// and stops the flow.
			if (!oInfoPfsDatos.getErrores().isEmpty()) {
				bRetorno = false;
			}
		} catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.debug(e + "procesarCalculoQ(). Excepción."
						+ "\n m_iip.getDatos():" + m_iip.getDatos());
			}
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return bRetorno;
	}

	/**
	 * Valida la demanda antes de realizar el calculo Q.
	 * 
	 * @return true/false
	 */
	private boolean validarDemanda() {

		boolean bRetorno = true;
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		EJBFachadaDemanda fDem = null;
		InfoDem oInfoDem = null;

		HashMap hDatos = (HashMap) m_iip.getDatos().get(0);
		HashMap map = null;
		try {

			// Any error already in the map, for example one from validarPFS, stops the flow here.
			// moduloDest and accionDest send the caller back to the DEM module with an empty
			// action.
			if (!oInfoError.isEmpty()) {

				if (myLog.isDebugEnabled()) {
					myLog.warn("Errores ya introducidos" + oInfoError);
				}
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");
				return false;
			}

			fDem = FactoriaDemanda.getFachadaDemanda();
			map = (HashMap) hDatos.get("infoPfs");
			// Looks the demand up by the PFS document type, number and letter.
			oInfoDem = fDem.consultarDemBasica((String) map.get("CAM_PFS_TIP_DOC"), (String) map
					.get("CAM_PFS_NUM_DOC"), (String) map.get("CAM_PFS_LET_DOC"), m_isu, null, null);
			// Comprobacion de estados ya agregados por el sistema
			if (!UtilesDem.validaEstadoDemanda(oInfoError, oInfoDem, m_isu)) {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");
				if (myLog.isDebugEnabled())
					myLog.debug("Demanda no es valida.");
				bRetorno = false;
			}
		} catch (Exception e) {

			if (myLog.isDebugEnabled()) {
				myLog.error(e + "validarDemanda(). Excepción." + "\n hDatos:"
						+ hDatos, e);
			}
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			// On an exception, earlier errors are discarded so that only CAM_ERR/ERDEM0002
			// remains.
			m_iip.getMapaMsgErrores().clear();
			m_iip.getMapaMsgErrores().addError("CAM_ERR",
					"ERDEM0002");
			bRetorno = false;
		}

		return bRetorno;
	}

	/**
	 * Realiza el cálculo Q sobre la demanda seleccionada.
	 * 
	 * @return true/false
	 */
	private boolean calculoQ() throws Exception {

		InfoPfs infoPfs;
		InfoDem iDem;
		String perCod;
		boolean bRetorno = true;
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		EJBFachadaDemanda fDem;

		try {

			fDem = FactoriaDemanda.getFachadaDemanda();
			HashMap hDatos = (HashMap) m_iip.getDatos().get(0);
			infoPfs = (InfoPfs) hDatos.get("infoPfs");

			iDem = fDem.consultarDemBasica((String) infoPfs.get("CAM_PFS_TIP_DOC"), (String) infoPfs
					.get("CAM_PFS_NUM_DOC"), (String) infoPfs.get("CAM_PFS_LET_DOC"), m_isu, null, null);
			// The demand's CAM_PFS_COD is the person code passed to realizarCalculoQ, together
			// with the reason taken from CAM_DEM_Q_MOT_CAL.
			perCod = (String) iDem.get("CAM_PFS_COD");

			fDem.realizarCalculoQ(m_isu, perCod, (String) infoPfs.get("CAM_DEM_Q_MOT_CAL"));
		} catch (DatosException de) {
			// Example: a DatosException with code 1234 adds error "1234" with its message and
			// keeps true. Code 0 adds ERDEM0002 and returns false. Exceptions of other types
			// propagate to procesarCalculoQ's catch.
			int code = de.getCode();

			if (code != 0) {
				String codErr = Integer.toString(code);
				// Se añade el codigo de error junto con el mensaje de
				// sistema de la excepcion.
				oInfoError.addError("CAM_ERR", codErr,
						de.getMensaje());
			} else {
				myLog.error(de + "calculoQ(). Excepción(1)."
						+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
				oInfoError.addError("CAM_ERR","ERDEM0002");
				bRetorno = false;
			}
		}

		return bRetorno;
	}

	/**
	 * Runs in three connection phases: read every equivalence, read the demand's services, then
	 * mark the matching services as expired.
	 */
	private void caducarServicios() throws SQLException {
			
		Connection conn = null;
		List lResult = null;
		ArrayList aEquivalencias;
		List lCaducados;
		List lDatos;
		DemandaConsultas demCon = DemandaConsultas.getInstancia();
		DemandaModificaciones demMod = DemandaModificaciones.getInstancia();
		try {
			// A DatosException in either read phase adds ERDEM0002 and returns before anything is
			// modified.
			conn = UtilidadesDatos.getInstancia().getConnection(m_isu);
			// Devuelve todas las equivalencias
			lResult = demCon.consultaEquivalItiServ(conn);
		} catch (DatosException e) {
			e.printStackTrace();
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			return;
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
		// Separamos todos los servicios, devuelve un array de hashmaps
		aEquivalencias = separaServicios(lResult);

		try {
			conn = UtilidadesDatos.getInstancia().getConnection(m_isu);
			// The first data element is the demand code used by the second and third phases.
			String percod = (String) m_iip.getDatos(0);
			// Devuelve un lista de hashmaps
			lResult = demCon.consultaServiciosDemaREQ(percod, conn);
		} catch (DatosException e) {
			e.printStackTrace();
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			return;
		} finally {
			conn.close();
		}
		// Para validar los servicios hay que tener la lista con solo los id
		// Extraemos los id de aEquivalencias en forma de lista de String
		lDatos = extraerID(aEquivalencias);

		// enviamos la instancia equivalencias y lResult
		// Nos devuelve la lista con todos lo servicios caducados
		lCaducados = getCaducados(lDatos, lResult);

		try {
			conn = UtilidadesDatos.getInstancia().getConnection(m_isu);
			String percod = (String) m_iip.getDatos(0);
			// Each collected service key is updated with state "6". A negative result adds
			// ERADM0064 and the loop goes on with the next key.
			for (int i = 0; i < lCaducados.size(); i++) {

				// caducar servicios por equivalencia
				if (demMod.caducarServicioEquivalencia(percod, (String) lCaducados.get(i), "6", conn) < 0) {
					m_iip.getMapaMsgErrores().addError("ERADM0064");
				}
			}
		} catch (DatosException e) {
			e.printStackTrace();
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		} finally {
			conn.close();
		}
		return;
	}

	/**
	 * Returns the CAM_COL_Q_SERV_ID of each map in input order, one per element, with duplicates
	 * and nulls kept. A null list gives an empty list.
	 */
	private List extraerID(List lDatos) {

		List lRetorn = new ArrayList();
		String sCodiServ = "";

		if (lDatos != null) {

			for (int i = 0; i < lDatos.size(); i++) {
				sCodiServ = (String) ((HashMap) lDatos.get(i)).get("CAM_COL_Q_SERV_ID");
				lRetorn.add(sCodiServ);
			}

		}

		return lRetorn;
	}

	/**
	 * Splits combined service ids. Example: the row {CAM_COL_Q_SERV_ID "A + B", CAM_COL_Q_ITI_ID
	 * "X"} yields {A, X} and {B, X}, trimmed. Rows with a null service id add nothing in this
	 * first pass.
	 */
	private ArrayList separaServicios(List lResult) {

		ArrayList aLreturn = new ArrayList();
		String serveisJunts = "";
		String iti = "";

		HashMap hReturn;
		String[] serveis = { };

		for (int i = 0; i < lResult.size(); i++) {

			hReturn = new HashMap();
			serveisJunts = (String) ((HashMap) lResult.get(i)).get("CAM_COL_Q_SERV_ID");
			iti = (String) ((HashMap) lResult.get(i)).get("CAM_COL_Q_ITI_ID");

			if (serveisJunts != null) {

				if (serveisJunts.indexOf("+") != -1) {

					serveis = serveisJunts.split("[+]");
					for (int j = 0; j < serveis.length; j++) {

						hReturn = new HashMap();
						hReturn.put("CAM_COL_Q_SERV_ID", serveis[j].trim());
						hReturn.put("CAM_COL_Q_ITI_ID", iti);
						aLreturn.add(hReturn);
					}
				} else {

					hReturn.put("CAM_COL_Q_SERV_ID", serveisJunts);
					hReturn.put("CAM_COL_Q_ITI_ID", iti);
					aLreturn.add(hReturn);
				}
			}
		}
		DemandaConsultas demCon = DemandaConsultas.getInstancia();
		String itin="";
		// Second pass: each row whose itinerary id isItinerari rejects adds that id as a service
		// id, with no itinerary key. Duplicate rows add it again.
		for (int i = 0; i < lResult.size(); i++)
		{
			 itin = (String) ((HashMap) lResult.get(i)).get("CAM_COL_Q_ITI_ID");
			 if(demCon.isItinerari(itin, m_isu) == false)
			 {
				 HashMap hServeiSicas = new HashMap();
				 hServeiSicas.put("CAM_COL_Q_SERV_ID", itin);
				 aLreturn.add(hServeiSicas);
			 }
		}
		
		return aLreturn;
	}

	/**
	 * Collects, without repeats, the CAM_COL_Q_SERV_KEY of every row whose service id equals some
	 * equivalence id. Example: ids ["A"] against rows (A,k1), (B,k2), (A,k1) give [k1]. If either
	 * list is null, the result is empty.
	 */
	private List getCaducados(List aEquivalencias, List lResult) {

		List lCaducados = new ArrayList();
		if (aEquivalencias != null && lResult != null) {

			for (int i = 0; i < aEquivalencias.size(); i++) {
				for (int j = 0; j < lResult.size(); j++) {

					if (((HashMap) lResult.get(j)).get("CAM_COL_Q_SERV_ID").equals(aEquivalencias.get(i))) {
						if (!lCaducados.contains(((HashMap) lResult.get(j)).get("CAM_COL_Q_SERV_KEY"))) {
							lCaducados.add(((HashMap) lResult.get(j)).get("CAM_COL_Q_SERV_KEY"));
						}
					}
				}
			}
		}
		return lCaducados;
	}

	private void cargarServiciosReci() throws SQLException, FechaException, DatosException {

		Connection conn = null;
		List lResult = null;
		DemandaConsultas demCon = DemandaConsultas.getInstancia();
		DemandaAltas demIns = DemandaAltas.getInstancia();
		// Obtenemos codigo de la demanda
		String percod = (String) m_iip.getDatos(0);
		try {
			conn = UtilidadesDatos.getInstancia().getConnection(m_isu);
			// Devuelve la lista de servicios
			lResult = demCon.consultaServiciosDemaREB(percod, conn);
		} catch (DatosException e) {
			e.printStackTrace();
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			return;
		} finally {
			if (conn != null) {
				conn.close();
			}
		}

		// Extraemos solo los id
		List lInsertados = extraerID(lResult);
		// Lista de nuevos servicios
		List servicios = (List) m_iip.getDatos(1);
		// Fecha de caducidad
		String fechaCad = (String) m_iip.getDatos(2);
		String idUser = m_isu.getIdUsuario();
		HashMap servei = new HashMap();
		Fecha dataServei;
		Fecha fHaceUnAno = new Fecha();
		// The reference date is today moved back one year.
		fHaceUnAno.sumaAgnos(-1);
		String idServei = "";
		String dataServei1;
		boolean insertar;

		try {

			conn = UtilidadesDatos.getInstancia().getConnection(m_isu);
			for (int i = 0; i < servicios.size(); i++) {
				insertar = true;

				idServei = (String) servicios.get(i);
				// Comprobamos si ya ha sido insertado
				if (lInsertados.contains(idServei)) {
					// The lookup works because extraerID keeps one id per row in the same order,
					// so an index into lInsertados is also an index into lResult. indexOf picks
					// the first match.
					servei = (HashMap) lResult.get(lInsertados.indexOf(idServei));
					dataServei1 = (String) servei.get("CAM_FEC_INI");
					dataServei = new Fecha(dataServei1);
					// A service that already exists is skipped only when its CAM_FEC_INI compared
					// with fHaceUnAno returns 1. Any other result inserts it again.
					if (dataServei.comparaFechas(fHaceUnAno) == 1) {
						insertar = false;
					}
				}
				if (insertar) {
					demIns.insertarServDemREQ(percod, idServei, fechaCad, idUser, conn);
				}
			}
		} catch (DatosException e) {
			e.printStackTrace();
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		} finally {
			conn.close();
		}

		return;
	}
	
	/**
	 * Obtenim els serveis associats a un itinerari. En el cas de que no
	 * continguin itineraris de nivell superior els afegim a la consulta.
	 */
	private void getServiciosItinerariQ(){
		
		DemandaConsultas demCon = DemandaConsultas.getInstancia();
		// Obtenemos el identificador del historico
		String idHist = (String) m_iip.getDatos(0);
		ArrayList resultat = new ArrayList();
		
		String itin = "";
		List lItineraris;
		ArrayList servs;
		
		try {
			
			lItineraris = demCon.consultaAccionesQ(idHist, m_isu);
			
			if(lItineraris != null){
				for (int i = 0; i < lItineraris.size(); i++) {
					itin = (String) ((HashMap) lItineraris.get(i)).get("CAM_DEM_Q_ITI_COD");
					if(demCon.isItinerari(itin, m_isu) == true)
					{
						servs =(ArrayList)demCon.consultaServiciosItin(itin, m_isu);
						if (servs != null && servs.isEmpty() == false){
							for (int j = 0; j < servs.size(); j++) {
								resultat.add((String) ((HashMap)servs.get(j)).get("CAM_COL_Q_SERV_ID"));
							}
						}
					}
					else
					{
						resultat.add(itin);
					}
				}
			}
			
			// The list is appended as a new data element even when empty. On a DatosException
			// nothing is appended and ERDEM0002 is recorded.
			m_iip.addDatos(resultat);
		} catch (DatosException e) {
			e.printStackTrace();
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
	}
}

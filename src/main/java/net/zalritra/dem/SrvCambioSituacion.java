/*
 * Runs a three-way process chosen by the key in InterfaceInfoProceso. CONSULTA looks up an InfoPfs
 * and its InfoDem record and routes to the change form. CAMBIO_SIT_ADM applies a new
 * administrative situation inside a UserTransaction. RECUPERACION runs the recuperation path, also
 * inside a transaction. The paths read the screen HashMap at getDatos(0), write to the process's
 * error, advisory and informative maps, and usually replace the data list with one new HashMap
 * whose moduloDest and accionDest pick the next screen. Each path gets an EJBFachadaDemanda and
 * removes it in a finally block, and a transaction commits only when the error map is empty.
 */
package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;
import javax.naming.NamingException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.SicasException;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Holds per-instance state: the emitir flags persist between calls made on the same object, so one
 * instance should serve one process.
 */
public class SrvCambioSituacion implements InterfaceAcciones {

	/* log4j Logging */
	Logger myLog = Logger.getLogger(this.getClass());

	/**
	 * Source of the action key, the input and output data list, the three message maps, the table
	 * values (InterfaceTV) and the server date.
	 */
	InterfaceInfoProceso m_iip;
	/**
	 * Supplies the entidad gestora id, code and UAG that are stamped into the records during the
	 * change path.
	 */
	InterfaceSesionUsuario m_isu;
	/**
	 * Used only as an argument to recuperarDemanda in the recuperation path.
	 */
	SessionContext m_sc;
	/**
	 * Set by isNewPin during cambioSituacion and published as emitirPin.
	 */
	boolean m_emitirPin = false;
	/**
	 * Set by cambioSituacion and by recuperacionDem, and read by prepararTransferenciaRecuperacion
	 * when advisories send the user back. Where no branch assigns it, it keeps the value from an
	 * earlier call on this instance, which starts as false.
	 */
	boolean m_emitirDarde = false;
	

	/**
	 * Constructor
	 * 
	 * @param _iip
	 * @param _isu
	 * @param _sc
	 */
	public SrvCambioSituacion(InterfaceInfoProceso _iip,
			InterfaceSesionUsuario _isu, SessionContext _sc) {

		// Stores the references as given; every later method reads and mutates these shared
		// objects rather than copies.
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
	}

	/**
	 * Dispatches on the exact, case-sensitive key. An unknown key returns m_iip untouched. Any
	 * exception that escapes a handler, including runtime ones not caught inside cambioSituacion,
	 * ends here and adds the general error ERDEM0002.
	 */
	public InterfaceInfoProceso realizaAccion() {

		try {
			String accion = m_iip.getClave();
			if (myLog.isDebugEnabled())
				myLog.debug("Entrada en realizaAccion con accion= " + accion);

			if (accion.equals("CONSULTA"))
				return procesarConsulta();

			if (accion.equals("CAMBIO_SIT_ADM"))
				return procesarCambio();
			
			if (accion.equals("RECUPERACION"))
				return procesarRecuperacion();

		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():"
					+ m_iip.getClave()
					+ "\n m_iip.getDatos():"
					+ m_iip.getDatos());
			// Se añade un mensaje de error general
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}

		return m_iip;
	}

	/**
	 * Se encarga de invocar todas las acciones relacionadas con la consulta de
	 * PFC y una D/D, obteniendo los datos necesarios o mostrando los mensajes
	 * de error que se hubieran podido producir
	 * 
	 * @return InterfaceInfoProceso
	 */
	private InterfaceInfoProceso procesarConsulta() {
		// The order matters. consultaCambSitAdm replaces the data list in its finally block, so
		// prepararTransferenciaConsulta must run afterwards to put the routing keys into that new
		// map. The boolean result of consultaCambSitAdm is not used; the outcome travels in the
		// message maps.
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("Entrada en procesarConsulta");
			consultaCambSitAdm();
			prepararTransferenciaConsulta();
			if (myLog.isDebugEnabled())
				myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
		} catch (Exception e) {
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos():"
					+ m_iip.getDatos() );
		}
		return m_iip;
	}

	/**
	 * Works in two guarded phases. Phase one fetches the InfoPfs through ConsultasPfs, and a
	 * failure adds CAM_ERR/ERDEM0002. Phase two runs only while the error map is empty: it gets
	 * the facade, loads the record through procConsultaSitAdm and validates it. Returns false when
	 * errors exist or phase two throws.
	 */
	private boolean consultaCambSitAdm() throws Exception {

		boolean bRetorno = true;
		UtilesServidorDem utilesServDem = new UtilesServidorDem();
		EJBFachadaDemanda ejbFachadaDem = null;
		// Both holders start empty so the finally block can always publish non-null records even
		// if a lookup fails.
		InfoPfs oInfoPfsDatos = new InfoPfs();
		InfoDem oInfoDemDatos = new InfoDem();

		// Captured before the finally block clears the data list, so the two traslado fields can
		// still be copied into the output.
		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
		InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
		String indBloAgr = null;
		try {

			// 1.- Llamar a ConsultasPfs.consultaPfs
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
			ConsultasPfs lconsultasPfs = new ConsultasPfs();

			oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu,
					oInfoPfsPantalla);
			// Read only for the debug message below.
			String proceso = m_iip.getProceso();

			if (Debug.isMensajeEnabled())
				Debug.mensaje("proceso: " + proceso);

			if (myLog.isDebugEnabled())
				myLog.debug("InfoERROR" + oInfoError);

		} catch (Exception e) {
			myLog
					.error("consultaCambSitAdm(). Excepción(1).\n hDatosPantalla:"
							+ hDatosPantalla);
			// Se añade un mensaje de error general
			oInfoError.addError("CAM_ERR", "ERDEM0002");
		}
		try {

			// The check covers any error already in the shared map, including one added earlier in
			// the process, not only errors from phase one.
			if (oInfoError.isEmpty()) {
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
				oInfoDemDatos = procConsultaSitAdm(oInfoPfsDatos,ejbFachadaDem);
				
				// bRetorno now reflects comprobacionesErrores, which may add to the three message
				// maps.
				bRetorno = utilesServDem.comprobacionesErrores(
						oInfoDemDatos, oInfoError, oInfoAdvice,
						 oInfoInfor, null,
						m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());

			}
			// States N, O and H add blocking errors. State T adds only advisory ARDEM0017, so such
			// a record still reaches the form. Other states add nothing. These messages do not
			// change bRetorno, and the remote activity lookup still runs for every state in this
			// branch.
			if(oInfoError.isEmpty()){
				if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")) { // N cancelada
					myLog.warn("Demanda en estado cancelada");
					oInfoError.addError("ERDEM0078");
				} else if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("O")) {
					myLog.warn("Demanda en estado candidata");
					oInfoError.addError("ERDEM0064");
				} else if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("H")) {
					myLog.warn("Demanda en estado historizada");
					oInfoError.addError("ERDEM0275");
				}  else if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("T")) {
					myLog.warn("Demanda en estado trasladada");
					oInfoAdvice.addError("ARDEM0017");
				}
				
				
				new UtilesServidorDem().consultarActividadEconomicaRemoto(m_iip, m_isu, oInfoDemDatos);
			}else{					
				bRetorno =false;				
			}
		}
		catch (Exception e) {
			myLog.error("consultaCambSitAdm(). Excepción(2).\n oInfoPfsDatos:" + oInfoPfsDatos);	
			bRetorno = false;				
		} finally {
			// Runs on success and failure alike, so the screen always receives infoPfs, infoDem,
			// infoError and the two traslado values taken from the original input.
			m_iip.getDatos().clear();

			HashMap hDatos = new HashMap();

			hDatos.put("infoPfs", oInfoPfsDatos);
			hDatos.put("infoDem", oInfoDemDatos);
			hDatos.put("infoError", oInfoError);
			hDatos.put("codigoPostalTraslado", hDatosPantalla.get("codigoPostalTraslado"));
			hDatos.put("egInscripcionTraslado", hDatosPantalla.get("egInscripcionTraslado"));

			m_iip.addDatos(hDatos);

			// A failed remove is only logged and does not affect the result.
			try {
				
				if (ejbFachadaDem != null)
					ejbFachadaDem.remove();				
			} catch (Exception e1) {
				myLog
						.error("consultaCambSitAdm(). Excepción(3) al borrar la instancia del EJBFachadaDemanda");
			}
		}
		return bRetorno;
		

	}

	/**
	 * prepararTransferenciaConsulta
	 * 
	 * @return boolean
	 */
	private boolean prepararTransferenciaConsulta() {

		// Routes on the error map: with errors, accionDest is empty and the user stays put;
		// without errors it is demcambsitu. getDatos(0) here is the map published by
		// consultaCambSitAdm. Returns false only when an exception is caught.
		boolean bRetorno = true;
		HashMap hDatos = (HashMap) m_iip.getDatos(0);

		try {

			InfoError oInfoError = m_iip.getMapaMsgErrores();
		

			if (!oInfoError.isEmpty()) {	
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");
				
				
			} else {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demcambsitu"); // Formulario
			}
			if (myLog.isDebugEnabled())
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if (myLog.isDebugEnabled())
				myLog.debug("accionDest" + hDatos.get("accionDest"));

		} catch (Exception e) {
			myLog.error("prepararTransferenciaConsulta(). Excepción.\n hDatos:"
					+ hDatos);
			
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			bRetorno = false;
		}
		return bRetorno;
	}

	private InterfaceInfoProceso procesarCambio() {
			if (myLog.isDebugEnabled())
			myLog.debug("Entrada en cambio situación");

		// completarCambSit always returns true, so cambioSituacion always runs. The result of
		// cambioSituacion is ignored; routing and messages carry the outcome.
		if (completarCambSit()) {
			cambioSituacion();
		}		
		if (myLog.isDebugEnabled())
			myLog.debug("Salida de procesarCambio" + m_iip.getDatos());
		return m_iip;
	}

	/**
	 * Writes the session's entidad gestora id, code and UAG into the *_NUE keys of the screen
	 * InfoDem in place. cambioSituacion later copies those keys into the CAP_SIT fields of the new
	 * record.
	 */
	private boolean completarCambSit() {

		boolean bRetorno = true;
		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
		InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");

		oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_CAP_SIT_NUE", m_isu.getIdEntidadGestora());
		oInfoDemPantalla.put("CAM_DEM_ENT_GES_CAP_SIT_NUE", m_isu.getCodigoEntidadGestora());
		oInfoDemPantalla.put("CAM_DEM_UAG_CAP_SIT_NUE", m_isu.getCodigoUAGEntidadGestora());
		if (myLog.isDebugEnabled())
		myLog.debug("UAG: "+ m_isu.getCodigoUAGEntidadGestora());
		return bRetorno;

	}


	/**
	 * Runs in this order: start a transaction, validate, build a modified copy of the screen
	 * record, call cambiarSituacionAdministrativa, then branch on its result code. After that it
	 * computes the pin and darde flags and publishes the output map. It commits only when the
	 * error map is empty; the finally block rolls back anything still active and removes the
	 * facade.
	 */
	private boolean cambioSituacion() {

		boolean bRetorno = true;		
		UtilesServidorDemEtg oUtilesServidorDemEtg = new UtilesServidorDemEtg();
		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
		EJBFachadaDemanda ejbFachadaDem =null;	
		UserTransaction ut = null;


		try {
			
			 // The transaction is started first and passed into cambiarSituacionAdministrativa so
			 // the change runs inside it.
			 ut = FactoriaConexiones.getUserTransaction();
	         ut.begin();
	         HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
	         if (myLog.isDebugEnabled())
	        	 myLog.debug("Datos Pantalla"+ hDatosPantalla);
	         // The new output map starts with an empty accionDest, so any branch that does not set
	         // a destination returns the user to the same screen.
	         HashMap hDatos = new HashMap();
	         InterfaceTV iTV = m_iip.getInterfaceTV();
	         InfoError oInfoError = m_iip.getMapaMsgErrores();
	         InfoError oInfoInformativo = m_iip.getMapaMsgInformativos();


			int resultado = 0;

			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");

			// 2.- Obtener el registro del HashMap

			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
			if (myLog.isDebugEnabled())
				myLog.debug("PFS consultado" + oInfoPfsPantalla);

			// 3.- Obtener la verificación del HashMap
			InfoDem oInfoDemDatos = new InfoDem();			
			// The facade is obtained before validation, so even the early return below reaches the
			// finally block that removes it.
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();	
			InfoDem oInfoDemAntiguoPant = (InfoDem) hDatosPantalla.get("infoDem");
			InfoDem oInfoDemPant = new InfoDem();
			
			
			// When validation fails, error ERDEM0417 gets one parameter built from the document
			// type, number and letter, for example "X"+"123"+"Z" giving "X123Z". The early return
			// skips publishing and commit, and the finally block rolls back.
			if (!oUtilesServidorDem.validarReactivacionExtranjeros(m_isu, m_iip, oInfoDemAntiguoPant)) {
				String NID = (String) oInfoDemAntiguoPant.get("CAM_PFS_TIP_DOC")+
				(String) oInfoDemAntiguoPant.get("CAM_PFS_NUM_DOC")+
				(String) oInfoDemAntiguoPant.get("CAM_PFS_LET_DOC");
				ArrayList valores = new ArrayList();
				valores.add(NID);
				m_iip.getMapaMsgErrores().addError("ERDEM0417", valores);
				oInfoDemDatos.putAll(oInfoDemPant);
				bRetorno = false;
				return bRetorno;
			}
			
			// Works on a copy so that the screen record keeps the previous values and can be
			// passed as the old version next to the new one.
			oInfoDemPant.putAll(oInfoDemAntiguoPant);
			
			oInfoDemPant.remove("CAM_DEM_COD_SIT_ACT");
			// Each *_NUE value from the form becomes the corresponding current value in the copy.
			oInfoDemPant.put("CAM_DEM_COD_SIT_ACT", oInfoDemAntiguoPant.get("CAM_DEM_COD_SIT_ACT_NUE"));
			// Kept for the -2 branch, where cause 703 always takes the demrecudema route.
			String causaSitNueva = (String) oInfoDemAntiguoPant.get("CAM_DEM_CAU_SIT_ACT_NUE"); 
			oInfoDemPant.put("CAM_DEM_CAU_SIT_ACT", oInfoDemAntiguoPant.get("CAM_DEM_CAU_SIT_ACT_NUE"));
			oInfoDemPant.put("CAM_DEM_FEC_INI_SAD", oInfoDemAntiguoPant.get("CAM_DEM_FEC_INI_SAD_NUE"));
			oInfoDemPant.put("CAM_DEM_FEC_INI_CAU_SAD", oInfoDemAntiguoPant.get("CAM_DEM_FEC_INI_CAU_SAD_NUE"));
			
			// The form's date keeps its day but takes the current time. The untouched string
			// fecRealCaus is reused later as the inscription date, without that time.
			String fecRealCaus = (String) oInfoDemAntiguoPant.get("CAM_DEM_FEC_REA_CAU_SAD_NUE");
			//*se guarda en oInfoDemPant hora, minuto y segundo actual
			Fecha fechaSis = new Fecha();
			// An unparseable date throws FechaException, which the multi-catch turns into a reset
			// of the routing.
			Fecha fFecRealCaus = new Fecha(fecRealCaus);
			fFecRealCaus.ponerHoraMinutoSegundo(fechaSis.getHora(),fechaSis.getMinuto(), fechaSis.getSegundo());
			oInfoDemPant.put("CAM_DEM_FEC_REA_CAU_SAD", fFecRealCaus.fechaAString());
			
			oInfoDemPant.put("CAM_DEM_FEC_FIN_SUS", oInfoDemAntiguoPant.get("CAM_DEM_FEC_FIN_SUS_NUE"));

			// These three values come from the fields stamped earlier by completarCambSit.
			oInfoDemPant.put("CAM_DEM_UAG_CAP_SIT", oInfoDemAntiguoPant.get("CAM_DEM_UAG_CAP_SIT_NUE"));
			oInfoDemPant.put("CAM_DEM_ID_ENT_GES_CAP_SIT", oInfoDemAntiguoPant.get("CAM_DEM_ID_ENT_GES_CAP_SIT_NUE"));
			oInfoDemPant.put("CAM_DEM_ENT_GES_CAP_SIT", oInfoDemAntiguoPant.get("CAM_DEM_ENT_GES_CAP_SIT_NUE"));
	
			// 4.- Realizar el cambio de situación administrativa

			try {
				// Any failure is rewrapped as SicasException with only its message kept, so it
				// reaches the multi-catch below.
				resultado = oUtilesServidorDem.cambiarSituacionAdministrativa(m_iip,m_isu, ut,
			 		 oInfoDemAntiguoPant, oInfoDemPant);
					 		 
			} catch (Exception e) {
				throw new SicasException(e.getMessage());
			} 

			// 5.- EN FUNCIÓN del resultado



			if (resultado == 0) {

				// CASO I CAMBIO DE SITUACIÓN REALIZADO

				// 5.1.- Invocar al D/D consulta local correspondiente

			
				oInfoDemDatos = procConsultaSitAdm(oInfoPfsPantalla, ejbFachadaDem);
				
				
				
				// Code 0 reloads the record and validates it; only a clean check routes to
				// demcambsituinfo. Codes -1, -3 and -4 echo the edited values back with bRetorno
				// false. Any other code leaves bRetorno true and an empty oInfoDemDatos.
				UtilesServidorDem utilesServDem = new UtilesServidorDem();

				myLog.warn("Cambio de situación sin error");

				InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
				InfoError oInfoInfor = m_iip.getMapaMsgInformativos();


				bRetorno = utilesServDem.comprobacionesErrores(oInfoDemDatos, oInfoError,
						oInfoAdvice, oInfoInfor,null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
				if (bRetorno) {
					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", "demcambsituinfo");
				}

			} else if (resultado == -1) {

				oInfoDemDatos.putAll(oInfoDemPant);
				myLog.warn("Error de datos no validados");
				bRetorno = false;

			} else if (resultado == -2) {

				// a)Comprobar el ámbito de inscripción de la entidad gestora
				// con los datos del cambio de situación
				
				String codPostal = (String) oInfoDemPant
						.get("CAM_PFS_CPS_RES");
				String codMunicipio = (String) oInfoDemPant
						.get("CAM_PFS_MUN_RES");
				if (myLog.isDebugEnabled())
					myLog.debug("codPostal:" + codPostal);

				// A document type of W, in any case, sets the dificilIns flag that is passed into
				// the scope check.
				boolean dificilIns = false;
				String tipoDoc = (String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC");
				
				if((tipoDoc != null) && tipoDoc.equalsIgnoreCase("W"))
					dificilIns = true;
				
				
				HashMap hRes=null;
				try {
					// Returns a map whose ambitoOK, nombreComercialEG, codigoEG and
					// direccionCompletaEG keys are read below.
					hRes = oUtilesServidorDemEtg.compruebaAmbitoInscEG(m_iip,m_isu,oInfoDemPant,
							m_isu.getIdEntidadGestora(),codPostal,codMunicipio,dificilIns);
					
						

				} catch (Exception e) {
					throw new SicasException(e.getMessage());
				} 
				
				
				
				
				// b)Comprobar su campo ambitoOK
				Boolean resAmb = (Boolean) hRes.get("ambitoOK");

				// Outside the scope, ERDEM0006 is replaced by ERDEM0095, and the IRDEM0003 message
				// gets the entity's name, code and address in positions 0, 1 and 2.
				if (resAmb == false) {

					// Si NO en el ámbito de la entidad gestora se informa

					// Se sustituye el error ERDEM0006 por ERDEM0095
					oInfoDemDatos.putAll(oInfoDemPant);

					oInfoError.eliminaError("ERDEM0006");
					oInfoError.addError("ERDEM0095");

					// y además un mensaje informativo con los datos de la
					// entidad
					// devueltos por comprobarAmbito
					ArrayList aCamposError = new ArrayList();
					aCamposError.add(0, hRes.get("nombreComercialEG"));
					aCamposError.add(1, hRes.get("codigoEG"));
					aCamposError.add(2, hRes.get("direccionCompletaEG"));

					m_iip.getMapaMsgInformativos().addError("IRDEM0003",
							aCamposError);

					bRetorno = false;

				} else {

					// SI se encuentra la entidad en el municipio del domicilio
					// de residencia de la demanda:

					// a)El periodo recomendado de recuperación(Parámetro DMD_PER_REC_DEM)
					// b)comparar con fecha (FEC-INI-SAD(consulta local) con la
					// fecha actual
					//
					//

					String periodo = iTV.getValor("DMD_PER_REC_DEM");

					String fecIniSitAnt = (String)oInfoDemAntiguoPant.get("CAM_DEM_FEC_INI_SAD");

					Fecha fecIni = new Fecha(fecIniSitAnt);
					String fecServidor = m_iip.getFechaServidor();
					Fecha fecServ = new Fecha(fecServidor);

					// The period is compared strictly against diferenciaMeses. With a period of 6,
					// a difference of 7 and cause 101 takes the DIR_MOD route. A difference of
					// exactly 6, cause 703 or a null cause all take demrecudema.
					int tmpPeriodo = Integer.parseInt(periodo);
					
					if ((fecServ.diferenciaMeses(fecIni) > tmpPeriodo)							
							&& ((causaSitNueva != null) && (!causaSitNueva.equalsIgnoreCase("703")))) {

						// The inscription date becomes the server date on this route.
						oInfoDemPant.put("CAM_DEM_FEC_INS", m_iip.getFechaServidor());
						if (myLog.isDebugEnabled())
							myLog.debug("Direccionar o Modificar");

						// c)Completar los campos con los valores del formulario
						// de
						// entrada más los campos de la verificación de
						// COMPROBAR AMBITO
						oInfoDemDatos.putAll(oInfoDemPant);

						// The session's entidad gestora is stamped into both records so the next
						// screen sees the values from the current session.
						oInfoDemDatos.put("CAM_DEM_ID_ENT_GES_CAP_SIT_NUE",m_isu.getIdEntidadGestora());
						oInfoDemDatos.put("CAM_DEM_ENT_GES_CAP_SIT_NUE",m_isu.getCodigoEntidadGestora());
						oInfoDemDatos.put("CAM_DEM_UAG_CAP_SIT_NUE",m_isu.getCodigoUAGEntidadGestora());
						oInfoPfsPantalla.put("CAM_DEM_ID_ENT_GES_CAP_SIT_NUE",m_isu.getIdEntidadGestora());
						oInfoPfsPantalla.put("CAM_DEM_ENT_GES_CAP_SIT_NUE",m_isu.getCodigoEntidadGestora());
						oInfoPfsPantalla.put("CAM_DEM_UAG_CAP_SIT_NUE",m_isu.getCodigoUAGEntidadGestora());
						
						// d)Devolver el hashMap cumplimentado
						hDatos.put("moduloDest", "DEM");
						hDatos.put("accionDest", "DIR_MOD");

						// Although the code was -2, bRetorno is true here, so the pin and darde
						// flags below are computed.
						bRetorno = true;
					} else {

						// SI NO se ha superado el periodo recomendado de
						// recuperacion o la nueva causa de situacion es 703

						// a) incluir un mensaje informativo
						oInfoInformativo.addError("IRDEM0010");
						// UtilesInfo.contieneValor is asked about values 10 and 17 in the
						// CAM_DEM_COD_COL_ESP / AGR_DEM_COL_ESP keys. At most one extra message is
						// added, in this priority: IRDEM0007, then IRDEM0099, then IRDEM0013 for
						// state I.
						boolean esDemOtrosServicios = UtilesInfo.contieneValor(oInfoDemPant,"10","CAM_DEM_COD_COL_ESP","AGR_DEM_COL_ESP");
						boolean esDemServiciosPrevios =   UtilesInfo.contieneValor(oInfoDemPant,"17","CAM_DEM_COD_COL_ESP","AGR_DEM_COL_ESP");
						String estadoDem = (String) oInfoDemPant.get("CAM_DEM_EST_DEM"); 
					
							if (esDemOtrosServicios)
								oInfoInformativo.addError("IRDEM0007");
							else if (esDemServiciosPrevios)
								oInfoInformativo.addError("IRDEM0099");
							else if ((estadoDem != null) && (estadoDem.equals("I")))
								oInfoInformativo.addError("IRDEM0013");
					
						// CAM_DEM_CAU_SIT_ACT now holds the new cause. For any cause other than
						// 703, including null, the inscription date becomes the real-cause date
						// without the time added earlier.
						if (!"703".equals(oInfoDemPant.get("CAM_DEM_CAU_SIT_ACT")))
							oInfoDemPant.put("CAM_DEM_FEC_INS", fecRealCaus);
						// b)completar los campos con los valores del
						// formulario de
						// entrada
						oInfoDemDatos.putAll(oInfoDemPant);
						// c)saltar a la acción demrecudema
						hDatos.put("moduloDest", "DEM");
						hDatos.put("accionDest", "demrecudema");

						bRetorno = true;
					}
				}

			} else if (resultado == -3) {

				// CASO III MODIFICAR LOS DATOS DE LA DEMANDA

				oInfoDemDatos.putAll(oInfoDemPant);
				bRetorno = false;


			} else if (resultado == -4) {

				// CASO IIII HAY QUE MODIFICAR DOMICILIO SEGUN NORMATIVA

				oInfoDemDatos.putAll(oInfoDemPant);
				bRetorno = false;	
			}


			// Se borra la información del mapa (Inicio)
			m_iip.getDatos().clear();
		
			
			//Hay que emitir pin ?
			m_emitirPin = isNewPin(oInfoDemAntiguoPant);
			
			// The darde flag is decided only on a positive outcome. For new situation S, the
			// CAUSITDE-RECDEFSU element for the cause decides: N gives true, while any other
			// non-null value defers to the DMD_DAR_AUT_SUS_CAM_SIT parameter being S. A null
			// element leaves the flag as it was. Situation B gives false, and any other situation
			// gives true.
			if(bRetorno){
				String codSitAdm = (String)oInfoDemPant.get("CAM_DEM_COD_SIT_ACT");

				if (codSitAdm.equalsIgnoreCase("S")) {
					String cauSitAct = (String)oInfoDemPant.get("CAM_DEM_CAU_SIT_ACT");
					String reactFinSusp =  iTV.getElemento("CAUSITDE-RECDEFSU", cauSitAct, null);					
					if (reactFinSusp != null) {
						if (reactFinSusp.equalsIgnoreCase("N"))
							m_emitirDarde = true;
						else{
							String parEmiDar =  iTV.getValor("DMD_DAR_AUT_SUS_CAM_SIT");
							if((parEmiDar != null) && (parEmiDar.equalsIgnoreCase("S")))
								m_emitirDarde = true;
						}
					}						
				} else if (codSitAdm.equalsIgnoreCase("B"))
					m_emitirDarde = false;
				else
					m_emitirDarde = true;
			}	
			// The pin flag was computed from the original screen record whatever the outcome,
			// while the darde flag may still hold its earlier value.
			hDatos.put("emitirPin", new Boolean(m_emitirPin));
			hDatos.put("emitirDarde",new Boolean(m_emitirDarde));
			hDatos.put("infoDem", oInfoDemDatos);
			hDatos.put("infoPfs", oInfoPfsPantalla);
			hDatos.put("infoError", oInfoError);
			hDatos.put("infoInformativo", oInfoInformativo);
			m_iip.addDatos(hDatos);		
			// The commit depends on the error map, not on bRetorno, so a -1, -3 or -4 result with
			// no error entries still commits.
			if(oInfoError.isEmpty()){
				if(transaccionActiva(ut)){
					ut.commit();
				}
			}
			if (myLog.isDebugEnabled())
				myLog.debug("Datos insertados");

			if (myLog.isDebugEnabled())
				myLog.debug("Salida de procesar cambio"
						+ m_iip.getDatos());
		} catch (NamingException  | NotSupportedException | SystemException | FechaException | SecurityException | IllegalStateException | RollbackException | HeuristicMixedException | HeuristicRollbackException | SicasException e) {
			// These two lines log only when debug is enabled, although at error level; the stack
			// trace on the next line is always logged.
			if (myLog.isDebugEnabled())
				myLog.error(this + " >> Exception: " + e.toString());
			if (myLog.isDebugEnabled())
				myLog.error(this + " >> Exception: " + e.getMessage());
			myLog.error("::Exception::", e);
			// Writes the empty-destination routing into whatever map is currently first in the
			// data list.
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			myLog
			.error("cambioSituacion(). Excepción(1).\n hDatos:"
					+ hDatos);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			bRetorno = false;
		}
		finally {
			// Covers the early return, the error cases and the exceptions: any transaction still
			// active is undone. A rollback failure is logged only at debug level.
			try{
			  if(ut != null && transaccionActiva(ut))	
				  ut.rollback();	
			} catch (IllegalStateException | SecurityException | SystemException ise){     
				Logger l = Logger.getLogger(this.getClass().getName());
				if (l.isDebugEnabled())	{
					l.debug(SrvCambioSituacion.class.getName() + "| " + ise.getMessage());  
				}
			}	   
			if (ejbFachadaDem != null)
				try {
					ejbFachadaDem.remove();
				} catch (RemoteException | RemoveException e1) {
					myLog
							.error("cambioSituacion(). Excepción(2) al borrar la instancia del EJBFachadaDemanda");
				}
		}
		return bRetorno;
	}
	
	private InterfaceInfoProceso procesarRecuperacion() {
		
		// Runtime exceptions from recuperacionDem are already handled inside
		// prepararTransferenciaRecuperacion; this catch only logs.
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("Entrada en recuperacion");
			prepararTransferenciaRecuperacion();
			if (myLog.isDebugEnabled())
				myLog.debug("Salida de procesarRecuperacion" + m_iip.getDatos());
		} catch (Exception e) {
			myLog
					.error("procesarRecuperacion(). Excepción.\n m_iip.getDatos():"
							+ m_iip.getDatos() );
		}
		return m_iip;
	}
	

	/**
	 * prepararTransferenciaRecuperacion
	 * 
	 * @return boolean
	 */
	private boolean prepararTransferenciaRecuperacion() {

		// With no advisories, or with advisories the user chose to ignore (contemplarAdv equal to
		// N), the recuperation runs. Otherwise the user goes back to demrecudema with emitirCV
		// true and the current darde flag. For example, advisory ARDEM0001 with contemplarAdv S
		// returns the user to the form.
		boolean bRetorno = true;
		HashMap hDatos = (HashMap) m_iip.getDatos(0);
		// Read from the input map before recuperacionDem replaces the data list.
		String contemplarAdv = (String) hDatos.get("contemplarAdv");


		try {

			InfoError oInfoError = m_iip.getMapaMsgErrores();
			InfoError oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();

			if (oInfoErrorAdv.isEmpty() || (!oInfoErrorAdv.isEmpty() && contemplarAdv.equalsIgnoreCase("N"))) {

				recuperacionDem();

			} else {	
				hDatos.put("emitirDarde",new Boolean(m_emitirDarde));
				hDatos.put("emitirCV",new Boolean(true));
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demrecudema");
			}
			if (myLog.isDebugEnabled())
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if (myLog.isDebugEnabled())
				myLog.debug("accionDest" + hDatos.get("accionDest"));
		} catch (Exception e) {
			// Also catches exceptions thrown by recuperacionDem, including those from its finally
			// block, and adds ERDEM0002.
			myLog.error(e
					+ "prepararTransferenciaModificacionConf(). Excepción." + "\n hDatos:"
					+ hDatos);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		}
		return bRetorno;
	}
	
	/**
	 * Runs in this order: start a transaction, possibly reassign the entidad gestora of
	 * inscription, call recuperarDemanda, reload and validate the record, then commit and confirm
	 * the email if the error map is empty. After that it publishes the output map; the finally
	 * block removes the facade and rolls back anything still active.
	 */
	private boolean recuperacionDem() throws Exception {

		boolean bRetorno = true;
		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
		UtilesServidorDemEtg utilServDemEtg = new UtilesServidorDemEtg();
		EJBFachadaDemanda ejbFachadaDem = null;		
	    UserTransaction   ut = null;
	    

		try {
			
			ut = FactoriaConexiones.getUserTransaction();
	        ut.begin();
	        
	        HashMap hDatos = new HashMap();
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
			if(myLog.isDebugEnabled())
				myLog.debug("Datos Pantalla"+ hDatosPantalla);

			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");

			// 2.- Obtener el registro del HashMap
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			if(myLog.isDebugEnabled())
				myLog.debug("InfoError inicial"+oInfoError);
			
			// The _ant entries hold the previous versions of the person and record, which
			// recuperarDemanda and confirmarEmailPfs compare against the edited ones.
			InfoPfs oInfoPfsAnt = (InfoPfs) hDatosPantalla.get("infoPfs_ant");
			
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
			if(myLog.isDebugEnabled())
				myLog.debug("PFS consultado"+oInfoPfsPantalla);
			
			// 3.- Obtener la verificación del HashMap
			InfoDem oInfoDemDatos = new InfoDem();
			

			InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
			InfoDem oInfoDemPantallaAnt = (InfoDem) hDatosPantalla.get("infoDem_ant");
			if(myLog.isDebugEnabled())
				myLog.debug("InfoDemPantalla"+oInfoDemPantalla);
			
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			
			Entidades entidad=new Entidades();
			
			boolean demInscrita=false;
			boolean bActualizarEG = false; 
			InterfaceTV oTV=m_iip.getInterfaceTV();
			// The inscription check applies only when the residence country code is 724 and
			// UtilesDem.esDemandaInscritaEnCA accepts the municipality.
			if((((String)oInfoPfsPantalla.get("CAM_PFS_PAI_RES")).equalsIgnoreCase("724")))
				demInscrita=UtilesDem.esDemandaInscritaEnCA((String)oInfoPfsPantalla.get("CAM_PFS_MUN_RES"),oTV);
			
			if(demInscrita){
				if(myLog.isDebugEnabled())
					myLog.debug("oInfoDemPantalla"+oInfoDemPantalla);
				String idEGIns=(String)oInfoDemPantalla.get("CAM_DEM_ID_ENT_GES_IA");
				if(myLog.isDebugEnabled())
					myLog.debug("idEGIns:"+idEGIns);
				String tipoEG=entidad.obtenerTipoCentroEG(idEGIns);
				if(myLog.isDebugEnabled())
					myLog.debug("tipoEG:"+tipoEG);
				// A null centre type, or any type other than 05, triggers the zone reassignment
				// below.
				if((tipoEG == null) || (!tipoEG.equalsIgnoreCase("05"))){					
					bActualizarEG = true;				
				}
			}
			
			// The zone entity is resolved from the residence postal code and municipality.
			if(bActualizarEG) {
				// Obtener la entidad gestora de la zona: codEntGestInsc ; idEntGestInsc
				InfoEntidad infoEntidad = utilServDemEtg.obtenerEGZona(m_iip, m_isu,  
						(String)oInfoPfsPantalla.get("CAM_PFS_CPS_RES"), 
						(String)oInfoPfsPantalla.get("CAM_PFS_MUN_RES"), 
						false);
				if(myLog.isDebugEnabled())
					myLog.debug("Id. EG insc/ads. ---> "+infoEntidad.get("CAM_SEG_ETG_ID"));
				String idEntGestInsc = (String)infoEntidad.get("CAM_SEG_ETG_ID");
				String codEntGestInsc = (String)infoEntidad.get("CAM_SEG_ETG_COD");
				String modifConTras = oTV.getValor("DMD_MOD_DOM_CON_TRA");				
				// When parameter DMD_MOD_DOM_CON_TRA is N and the zone code differs from the
				// record's code, ERDEM0306 is added and advisory ARDEM0001 is dropped. Processing
				// still continues into recuperarDemanda, but the non-empty error map then blocks
				// both the commit and the email confirmation.
				if(modifConTras.equalsIgnoreCase("N") && !codEntGestInsc.equalsIgnoreCase((String)oInfoDemPantalla.get("CAM_DEM_ENT_GES_IA")))
				{
					m_iip.getMapaMsgErrores().addError("ERDEM0306");
					if(m_iip.getMapaMsgAdvertencias().contieneError("ARDEM0001")){
						m_iip.getMapaMsgAdvertencias().eliminaError("ARDEM0001");
					}
					bRetorno = false;
				} else {
					String idEGInscAnt=(String)oInfoDemPantallaAnt.get("CAM_DEM_ID_ENT_GES_IA");
					// Only a change of the inscription entity id sets the darde flag and stamps
					// today's transfer date. The id and UAG are overwritten in either case.
					if(!idEGInscAnt.equalsIgnoreCase(idEntGestInsc)){
						m_emitirDarde = true;
						oInfoDemPantalla.put("CAM_DEM_FEC_TRA_DEN_CA",new Fecha().fechaAString());
					}
					oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_IA", idEntGestInsc);
					oInfoDemPantalla.put("CAM_DEM_UAG_INS", infoEntidad.get("CAM_SEG_UAG_COD"));	
				}
			}
						
			HashMap hResRec =  oUtilesServidorDem.recuperarDemanda(
					m_iip,m_isu, m_sc, oInfoDemPantallaAnt, oInfoDemPantalla, oInfoPfsPantalla, oInfoPfsAnt,true);
			
			if(myLog.isDebugEnabled())
				myLog.debug("Resultado Recuperacion"+hResRec);

			// Checked after recuperarDemanda, which may have changed the state stored in the
			// record.
			if(oInfoDemPantalla.get("CAM_DEM_EST_DEM").equals("G")){
				m_iip.getMapaMsgAdvertencias().addError("ARDEM0027");
			}
			
			// A RESULTADO of 1 returns the user to demrecudema with false. Any other value reloads
			// the record, and its validation chooses between demcambsituinfo and demrecudema.
			int sResRec = ((Integer)hResRec.get("RESULTADO")).intValue();
			
			if (sResRec != 1) {
											
				 oInfoDemDatos = procConsultaSitAdm( oInfoPfsPantalla, ejbFachadaDem);
			
				 UtilesServidorDem utilesServDem = new UtilesServidorDem();
				 
				 
				InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
				InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
				
					
				 bRetorno = utilesServDem.comprobacionesErrores(oInfoDemDatos, oInfoError,
						 oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
				 if(bRetorno){
					 hDatos.put("moduloDest", "DEM");
					 hDatos.put("accionDest", "demcambsituinfo");
				 } else {
					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", "demrecudema");
				 }
			} else {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demrecudema");
				bRetorno = false;
			}
			
			
			
			if(transaccionActiva(ut) && oInfoError.isEmpty()){
				ut.commit();
			}

			// Runs after the commit, with no transaction passed, only when the error map is empty.
			if(oInfoError.isEmpty()){
				 new MantenPfs().confirmarEmailPfs( m_iip,m_isu,
						 (InfoPfs) hDatosPantalla.get("infoPfs_ant"),
						 oInfoPfsPantalla, true);
					
			}
			
			// Se borra la información del mapa (Inicio)
			m_iip.getDatos().clear();
			// Forces the published emitirDarde to true whenever this line is reached, so the
			// earlier assignment does not change the output.
			m_emitirDarde= true;
			hDatos.put("emitirDarde",new Boolean(m_emitirDarde));
			hDatos.put("infoDem", oInfoDemDatos);
			hDatos.put("infoPfs", oInfoPfsPantalla);
			hDatos.put("infoError", oInfoError);
			m_iip.addDatos(hDatos);
			if (myLog.isDebugEnabled())
			myLog.debug("Datos insertados");

			if (myLog.isDebugEnabled())
			myLog.debug("Salida de recuperar demanda"
			+ m_iip.getDatos());
			
		}catch (DatosException de) {
			// Only this exact message adds ERDEM0442; any other DatosException just resets the
			// routing.
			if ("INDICADORES DIFERENTES".equals(de.getMensaje()))
				m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0442");
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			bRetorno = false;

		}catch (Exception e) {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error("recuperacionDem(). Excepción.\n hDatos:"
					+ hDatos, e);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			bRetorno = false;
		}
		finally {

			// The facade is removed before the rollback check; an exception thrown by remove
			// leaves this method and is handled in prepararTransferenciaRecuperacion.
			if (ejbFachadaDem != null)
				ejbFachadaDem.remove();
			if(transaccionActiva(ut)){
				try{
					ut.rollback();	
				} catch (Exception ute){
		        	Logger l = Logger.getLogger(this.getClass().getName());
		            if (l.isDebugEnabled())	{
		                l.debug(SrvCambioSituacion.class.getName() + "| " + ute.getMessage());	        
		            }
		        }	
			}	 
		}
		return bRetorno;
	}				
	
	
	
	/*
	 * Consulta la demanda en local y, si no existe o está en estado O o T,
	 * la consulta en remoto
	 */
	private InfoDem procConsultaSitAdm(InfoPfs oInfoPfsDatos, EJBFachadaDemanda ejbFachadaDem) {
		// The local lookup runs first. A record found locally in state O or T is treated as
		// absent, so the remote lookup runs. If the local lookup throws, the record is marked as
		// existing so the remote lookup is skipped, and ERROR GENERAL DATOS is added to the
		// returned record.
		boolean lbExisteLocal = false;
		
		InfoDem oInfoDemDatos = new InfoDem();
		
		String tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
		String numeroDocumento =(String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
		String letraDocumento =(String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
		String estado = null;
		
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("Consulta local");					
			oInfoDemDatos = ejbFachadaDem.consultarLocal(
					tipoDocumento, numeroDocumento,	letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());
			
			lbExisteLocal = oInfoDemDatos.getExiste();
			
			if (lbExisteLocal) {
				// Rellenar oInfoDemDatos con la relación agrupación/conveniencia
				// a partir del TipoDoc,NumeroDoc y LetraDoc				
				List lRelDemConv = ejbFachadaDem.relacionsDemandaConveni(
						tipoDocumento, numeroDocumento,
						letraDocumento, m_isu);
				// Only the first relation map is merged into the record.
				if (lRelDemConv != null && lRelDemConv.size() > 0)
					oInfoDemDatos.putAll((HashMap) lRelDemConv.get(0));
			}
			
			// Kept even when the local record does not exist, because the remote branch picks its
			// error message from it.
			estado = (String) oInfoDemDatos.get("CAM_DEM_EST_DEM");
					
			if ((lbExisteLocal) && (estado != null)
					&& ((estado.equalsIgnoreCase("O")) || (estado.equalsIgnoreCase("T")))) {
				lbExisteLocal = false;

			}
			
		} catch (Exception e) {
			// si hay excepcion, se guarda error
			lbExisteLocal = true;
			myLog
					.error("procConsultaSitAdm(InfoPfs oInfoPfsDatos, EJBFachadaDemanda ejbFachadaDem). Excepción(1).\n oInfoPfsDatos:"
									+ oInfoPfsDatos);
			// Se añade un mensaje de error
			oInfoDemDatos.addError("ERROR GENERAL DATOS");

		}
		if (!lbExisteLocal) {
			try {
				if (myLog.isDebugEnabled())
					myLog.debug("Consulta remota");
				
				oInfoDemDatos = ejbFachadaDem.consultarRemoto(
							tipoDocumento, numeroDocumento,
							letraDocumento, m_isu,
							"DEM","CAMBIO_SITUACION");
				
				UtilesDem.completarDatosRemoto(oInfoDemDatos);
				
                // A record found remotely always produces an error. Local state O gives ERDEM0064,
                // T gives ERDEM0316, and an absent local record gives ERDEM0077.
                if (oInfoDemDatos.getExiste()) {                     
                	
                	if ((estado != null) && (estado.equalsIgnoreCase("O"))) {
    					// Se añade un mensaje de error
    					m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0064");
    				} else if ((estado != null) && (estado.equalsIgnoreCase("T"))){
    					m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0316");
    				} else {
    					// Se añade un mensaje de error
    					m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0077");
    				}
                }
			} catch (Exception e) {
				myLog.error("procConsultaSitAdm(InfoPfs oInfoPfsDatos, EJBFachadaDemanda ejbFachadaDem). Excepción(2).\n oInfoPfsDatos:"
										+ oInfoPfsDatos
										+ "\n oInfoDemDatos:"
										+ oInfoDemDatos);
				// Se añade un mensaje de error
				oInfoDemDatos.addError("ERROR GENERAL REMOTO");		
			} 

		} 
		
		return oInfoDemDatos;
		

}
	
	
	
	/**
	 * Returns true only for a change from situation B to A that also meets one of three
	 * conditions: a non-null state other than C, a current cause of 077 or 103, or a
	 * last-modification date that is set and at least 18 months old. The cause read here is the
	 * unmodified current cause of the screen record.
	 */
	private boolean isNewPin(InfoDem oInfoDem){
		
		boolean isNewPin = false;
		String m_codSitAnt = (String)((HashMap) oInfoDem).get("CAM_DEM_COD_SIT_ACT");
		String m_codSitAct = (String)((HashMap) oInfoDem).get("CAM_DEM_COD_SIT_ACT_NUE");
		String estadoDem = (String)((HashMap) oInfoDem).get("CAM_DEM_EST_DEM");
		String cauSitAct = (String)((HashMap) oInfoDem).get("CAM_DEM_CAU_SIT_ACT");
		
		String szFechaUltModDatCur = (String)((HashMap) oInfoDem).get("CAM_DEM_FEC_MOD_CUR");
		try {
			// The date is parsed before the situation test, so a FechaException returns false even
			// for a B to A change.
			Fecha fechaUltModDatCur = new Fecha(szFechaUltModDatCur );
			Fecha fHoy = new Fecha();
			int iDiferenciaMeses = fHoy.diferenciaMeses(fechaUltModDatCur);
			
			
			
				if (myLog.isDebugEnabled())	
					myLog.debug("Duty.. --> codSitAnt: "+m_codSitAnt);
				if (myLog.isDebugEnabled())	
					myLog.debug("Duty.. --> CodSitAct: "+m_codSitAct);
			
				if ((m_codSitAnt.equals("B")) && (m_codSitAct.equals("A"))) {
				
					// For example, B to A with state C and cause 101: a gap of 17 months gives
					// false and a gap of 18 gives true.
					if (((estadoDem!=null) && (!estadoDem.equals("C"))) ||   
							((cauSitAct != null) && (cauSitAct.equals("077") || cauSitAct.equals("103"))) ||
							((!fechaUltModDatCur.esNulo())  &&  (iDiferenciaMeses >= 18) ) ) {
						//Situación anterior = Baja, nueva = Activa y
						//estado distinto de C o la causa de situación = 077 o 103
						// o ultima modificacion de datos de la demanda efectuada hace 18 meses o más
							isNewPin = true;
					}				
			
			
				}
			} 	 catch (FechaException e) {
				  Logger l = Logger.getLogger(this.getClass().getName());
		            if (l.isDebugEnabled())	{
		                l.debug(SrvCambioSituacion.class.getName() + "| " + e.getMessage());		        
		            }
			}
	
		return isNewPin;
				
	}
	
	/**
	 * Reports whether a transaction still needs a commit or rollback. The five listed statuses
	 * count as finished. Any other status, such as STATUS_ACTIVE, STATUS_MARKED_ROLLBACK or
	 * STATUS_UNKNOWN, counts as active. A null transaction or a failing getStatus gives false.
	 */
	private boolean transaccionActiva(UserTransaction ut){
		boolean isActiva = false;
		try{
			if(ut != null){
				int estado = ut.getStatus();
				switch(estado){
					case Status.STATUS_NO_TRANSACTION:
					case Status.STATUS_ROLLEDBACK:
					case Status.STATUS_ROLLING_BACK:
					case Status.STATUS_COMMITTED:
					case Status.STATUS_COMMITTING:
						isActiva = false;
						break;
					default:
						isActiva = true;
				}
			}
		}  catch (Exception e) {
		  	Logger l = Logger.getLogger(this.getClass().getName());
	        if (l.isDebugEnabled())	{
	            l.debug(SrvCambioSituacion.class.getName() + "| " + e.getMessage());	        
	        }
		}
		return isActiva;
	}
	
	
}

/*
 * Runs one step of an abbreviated registration of a demand for a physical person, choosing the
 * step from the process key: a lookup before registration, a duplicate check, the registration
 * itself, a lookup before modification, or a hand-off to a separate service. Every step works on
 * the shared process object: element 0 of its data list is a HashMap keyed "infoPfs",
 * "infoPfs_ant", "infoDem" and similar, and most steps replace that list with a freshly built map.
 * Failures are recorded in the process object's error, warning and informative maps rather than
 * thrown, and later steps test those maps. Registration runs completarInscAbrev, which fills
 * derived demand fields, then inscripcionAbreviada, which writes the person and then the demand in
 * two separate user transactions. Each step finishes by writing "moduloDest" and "accionDest" into
 * the data map to choose the next screen.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoMantRegFact;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.servicios.pub.servidor.SrvServiciosDem;
import net.zalritra.adm.accesoDatos.mantRegFact.SiRegFact;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.DeepClone;
import net.util.SicasException;
import net.util.StringUtils;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

import weblogic.transaction.TxHelper;

/**
 * The process object and session given to the constructor are the only state; every private step
 * reads its input from and writes its output to the process object, so one instance serves the one
 * process object it was built with.
 */
public class SrvInscripcionAbreviada implements InterfaceAcciones {

	/**
	 * Unicode-escaped word appended to every error log message in this class, so log lines share
	 * one marker whatever the source file encoding.
	 */
	private static final String EXCEPCIO = "Excepci\u00f3n";

	//log
	Logger myLog = Logger.getLogger(getClass());
	//flujo
	InterfaceInfoProceso m_iip = null;
	/**
	 * Session of the current user; it supplies the managing entity id, its UAG code and code-table
	 * lookups, and is passed to every service and EJB call.
	 */
	InterfaceSesionUsuario m_isu = null;
	private boolean bPruebaLocal = false;

	/**
	 * Both references are kept as given; calls in this class change the process object in place.
	 */
	public SrvInscripcionAbreviada(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu) {
		m_iip = _iip;
		m_isu = _isu;
	}

    /**
     * Dispatches on the process key; each handler returns the same m_iip it changed.
     */
    public InterfaceInfoProceso realizaAccion() {
        try {
    		// A null key makes the first equals call throw, which the catch below logs before
    		// m_iip is returned.
    		String accion = m_iip.getClave();

	        if (accion.equals("CONSULTA")) {return procesarConsulta();}
			if (accion.equals("ALTA_Y_DUPLICIDADES")) {return procesarAltaYDuplicidades();}
			if (accion.equals("ALTA")) {return procesarAlta();}
			if (accion.equals("MODIFICACION")) {return procesarModificar();}
			if (accion.equals("INSCRIPCIO_ORACLE")) {return procesarInscripcioOracle();}
        }
        catch(Exception e) {myLog.error(e + "realizaAccion(). "+EXCEPCIO+".\n m_iip.getClave():"+ m_iip.getClave() );}
        // An unrecognised key leaves m_iip untouched, so the caller gets back what it sent.
        return m_iip;
    }

//*****************
//Consultar Inscripcion Abreviada
//*****************

	private InterfaceInfoProceso procesarConsulta() {
		// The boolean results of both steps are ignored; routing in prepararTransferenciaConsulta
		// depends only on whether the error map is empty.
		try {
			if (myLog.isDebugEnabled()) {myLog.debug("Entrada en procesarConsulta");}
			consultaInscAbrev();
			prepararTransferenciaConsulta();
			if (myLog.isDebugEnabled()) {myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());}
		}
		catch(Exception e) {myLog.error(e + "procesarConsulta(). "+EXCEPCIO+".\n m_iip.getDatos():"+ m_iip.getDatos() );}
		return m_iip;
	}

	/**
	 * Looks up the person by the document typed on screen, then the demand, locally first and
	 * remotely when needed, and stores both in a new data map; returns false when the person
	 * lookup reports errors, when validation rejects the demand, or when an unexpected failure
	 * occurs.
	 */
	private boolean consultaInscAbrev() throws Exception {
    	if ( myLog.isDebugEnabled() ) {myLog.debug("Inicio consultaInscAbrev");}
    	boolean bRetorno = true;
		EJBFachadaDemanda ejbFachadaDem = null;
   		InfoPfs oInfoPfsDatos = new InfoPfs();
    	InfoDem oInfoDemDatos = new InfoDem();
    	// The same InfoError instance as m_iip's error map, so errors added here are what later
    	// checks on m_iip see.
    	InfoError oInfoError = m_iip.getMapaMsgErrores();
		String indBloAgr = null;

		String tipoDocumento = null;
		String numeroDocumento = null;
		String letraDocumento = null;
    	try {
			//Acceso a la pantalla
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");

			// These screen values stay in use when no person is found; they are overwritten below
			// only when the stored person exists.
			tipoDocumento = (String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC");
			numeroDocumento = (String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC");
			letraDocumento = (String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC");

            ConsultasPfs lconsultasPfs = new ConsultasPfs();
            // consultaPfs reports problems through m_iip's error map rather than by throwing.
            oInfoPfsDatos= lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);
			// This early return also skips the second block and its finally, so the data list
			// still holds the screen map and no EJB façade has been created.
			if (!m_iip.getMapaMsgErrores().isEmpty()) return false;

			// Document type "G" records an error but does not return; that error sends the next
			// block to its else branch, which stores an inexistent demand.
			if (oInfoPfsPantalla.get("CAM_PFS_TIP_DOC").equals("G")){
				oInfoError.addError("CAM_ERR","ERDEM0352");
			}
   				if (myLog.isDebugEnabled()) {myLog.debug("InfoERROR" + oInfoError);}
			}
			catch(Exception e) {
				myLog.error(e + "consultaInscAbrev(). "+EXCEPCIO+"(1).\n m_iip.getDatos(0):"+ m_iip.getDatos(0) );
				oInfoError.addError("CAM_ERR", "ERDEM0002");
			}

				try{
					//Consultamos si existe la demanda
					ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
					// The façade is obtained before the test, so the finally below removes it
					// whichever branch runs.
					if (oInfoError.isEmpty() && oInfoPfsDatos.getExiste()) {
					// From here the document fields come from the stored person, not from the
					// screen.
					tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
					numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
					letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
					boolean lbExisteLocal = false;

					try {
						if (myLog.isDebugEnabled()) {myLog.debug("Consulta local");}
						// Local lookup specific to abbreviated registration; its result also
						// carries the demand state checked next.
						oInfoDemDatos = ejbFachadaDem.existeDemLocalInscAbre(tipoDocumento, numeroDocumento, letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso() );

						//comprobamos el estado de la demanda para controlar si la ha dado de baja
						String sEstado = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
						// A null state adds nothing; states "N" and "H" each add their own error
						// to the error map.
						if (sEstado != null) {
							if (sEstado.equals("N")) {oInfoError.addError("CAM_ERR", "ERDEM0354");}
							else if (sEstado.equals("H")) { oInfoError.addError("CAM_ERR", "ERDEM0383"); }
						}

						// The remote lookup is skipped when the demand exists locally or when
						// conexionTuxedo() returns false; for example, a missing local demand with
						// the connection available sets nothing here and falls through to the
						// remote query.
						if (oInfoDemDatos.getExiste() || !UtilesReglas.conexionTuxedo()) {
							lbExisteLocal = true;
						}
					}
					catch(Exception e) {
						// A failed local lookup is treated as found so that no remote call is
						// attempted; the failure is carried as an error string on the InfoDem
						// instead.
						lbExisteLocal = true;
						//Se pone el mismo error para los datos y el historial
						myLog.error(e + "consultaInscAbrev(). "+EXCEPCIO+"(2).\n oInfoPfsDatos:"+ oInfoPfsDatos + "\n oInfoDemDatos:"+ oInfoDemDatos );
						oInfoDemDatos.addError("ERROR GENERAL DATOS");
					}
					//si no hay local no hay datos de historial, hay que buscarlos
						if (!lbExisteLocal) {
							// Errors left on the InfoDem by the local attempt are cleared before
							// it is replaced by the remote result.
							try {
								oInfoDemDatos.getErrores().clear();
								if (myLog.isDebugEnabled()) {myLog.debug("Consulta remota");}
								//utilizamos el ejb para delegar llamada remota
	 						       oInfoDemDatos = ejbFachadaDem.consultarRemoto(tipoDocumento, numeroDocumento, letraDocumento, m_isu, "DEM","INSCRIPCION_ABREVIADA");
						           // Fills in the remotely fetched demand in place before it is
						           // validated.
						           UtilesDem.completarDatosRemoto(oInfoDemDatos);
							}
							catch(Exception e) {
								myLog.error(e + "consultaInscAbrev(). "+EXCEPCIO+"(3).\n oInfoPfsDatos:"+ oInfoPfsDatos + "\n oInfoDemDatos:"+ oInfoDemDatos );
								//Se pone el mismo error para los datos y el historial
								oInfoDemDatos.addError("ERROR GENERAL REMOTO");
							}
						}
						UtilesServidorDem utilesServDem = new UtilesServidorDem();
						// Validation result decides whether the document fields and economic
						// activity are added below; its messages go into the shared error map.
						bRetorno = utilesServDem.comprobacionesErroresConsultaParaAlta(oInfoDemDatos,oInfoError,m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
					}
					else{
						UtilesDem utilDem = new UtilesDem();
						// With no person, or with earlier errors, a placeholder demand is used and
						// bRetorno stays true, so the block below still runs with the screen
						// document values.
						oInfoDemDatos = utilDem.getInfoDemInexistente();
					}
					if (bRetorno) {
						// Puts the document triple on the demand object; inscripcionAbreviada
						// reads these same keys from infoDem when fetching certificates.
						oInfoDemDatos.put("CAM_PFS_TIP_DOC", tipoDocumento);
						oInfoDemDatos.put("CAM_PFS_NUM_DOC", numeroDocumento);
						oInfoDemDatos.put("CAM_PFS_LET_DOC", letraDocumento);
						// Looks up the remote economic activity and fills it into oInfoDemDatos.
						new UtilesServidorDem().consultarActividadEconomicaRemoto(m_iip, m_isu, oInfoDemDatos);
					}
				}
	        	catch(Exception e) {
					//ha ocurrido algún error de comunicación, tuxedo,...
					bRetorno = false;
					// Any failure in the demand stage, including the façade lookup, ends in the
					// generic error and a false result.
					myLog.error(e + "consultaInscAbrev(). "+EXCEPCIO+"(5).\n oInfoPfsDatos:"+ oInfoPfsDatos + "\n oInfoDemDatos:"+ oInfoDemDatos );
    				oInfoError.addError("CAM_ERR", "ERDEM0002");
	        	}
    			finally{
					// The old data map is dropped and replaced by one holding only the person and
					// demand found here; screen keys not re-added are no longer visible to later
					// steps.
					m_iip.getDatos().clear();
	        		HashMap hDatos = new HashMap();
					hDatos.put("infoPfs",oInfoPfsDatos);
					hDatos.put("infoDem",oInfoDemDatos);
					m_iip.addDatos(hDatos);
					try {
						if(ejbFachadaDem != null){
							// A failure to release the façade is only logged and does not change
							// the result.
							ejbFachadaDem.remove();
						}
					}
					catch(Exception e1){
						myLog.error(e1 + "consultaInscAbrev(). "+EXCEPCIO+"(5) al borrar la instancia del EJBFachadaDemanda" );
					}
	        	}
        	return bRetorno;
		}


	/**
	 * Chooses the next screen after the lookup: identification screen on any error, the
	 * abbreviated form when the demand does not exist or is in state "N" or "H", otherwise
	 * "deminfoalteinsc".
	 */
	private boolean prepararTransferenciaConsulta() {
		boolean bRetorno = true;
	   	// Reads the map built by consultaInscAbrev, or the original screen map when that method
	   	// returned early.
	   	HashMap hDatos = (HashMap)m_iip.getDatos(0);
		try{
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			if (oInfoError.isEmpty()) {
				//se destina al proceso DemandaInformarDatos
				InfoDem oInfoDem = (InfoDem)hDatos.get("infoDem");
				// The "infoDem" entry must be present; a missing one throws and the catch routes
				// to identification.
				if (oInfoDem.getExiste()) {
					hDatos.put("moduloDest", "DEM");
					//comprobamos si no tiene estado pendiente y puede completar inscripción abreviada
					String sEstado = (String)oInfoDem.get("CAM_DEM_EST_DEM");
					if (myLog.isDebugEnabled()) {myLog.debug("Estado" + sEstado);}
					if ((sEstado != null) && ((sEstado.equals("N")) || (sEstado.equals("H")))) {
						hDatos.put("accionDest", "deminscabre");
					}
					else {
						hDatos.put("accionDest", "deminfoalteinsc");
					}
				}
				else {
					//se destina al proceso DemandaInscripcionAbreviada
					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", "deminscabre");

				}
			}
			else {
				//se destina al proceso DemandaInscripcionAbreviadaIdentificacion
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "deminscabreiden");
			}
			if (myLog.isDebugEnabled()) {myLog.debug("moduloDest" +  hDatos.get("moduloDest"));}
			if (myLog.isDebugEnabled()) {myLog.debug("accionDest" + hDatos.get("accionDest"));}
		}
		catch(Exception e) {
			// Any failure while routing falls back to the identification screen and reports false.
			myLog.error(e + "prepararTransferenciaConsulta(). "+EXCEPCIO+".\n hDatos:"+ hDatos );
			//se destina al proceso DemandaInscripcionAbreviadaIdentificacion
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "deminscabreiden");
			bRetorno = false;
		}
		return bRetorno;
	}

//*****************
//Alta Inscripción Abreviada y Duplicidades
//*****************

	private InterfaceInfoProceso procesarAltaYDuplicidades() {
		// Shows the duplicate list when the person is new and duplicates exist; in every other
		// case, including an already existing person, goes straight to registration.
		try {
			if (myLog.isDebugEnabled()) {myLog.debug("Entrada en procesarAltaYDuplicidades");}
			// altaYDuplicidades returns true only for a new person whose data matches existing
			// records.
			if (altaYDuplicidades()) {
		       realizaDuplicidadesPfs();
			}
			else {
				procesarAlta();
			}
			if (myLog.isDebugEnabled()) {myLog.debug("Salida de procesarAltaYDupliciades" + m_iip.getDatos());}
		}
		catch(Exception e) {myLog.error(e + "procesarAltaYDuplicidades(). "+EXCEPCIO+".\n m_iip.getDatos():"+ m_iip.getDatos() );
        	// Unlike most errors in this class, this one is added without the "CAM_ERR" field
        	// name.
        	m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}

	/**
	 * Returns false when "infoPfs_ant" says the person already exists; otherwise returns whether
	 * duplicates exist for the screen person.
	 */
	private boolean altaYDuplicidades() throws Exception {
    	if ( myLog.isDebugEnabled() ) {myLog.debug("Inicio altaYDuplicidades ");}
    	boolean bRetorno = true;

		try {
		   //Acceso a la pantalla
		   HashMap hDatos = (HashMap)m_iip.getDatos(0);
		   InfoPfs oInfoPfs = (InfoPfs)hDatos.get("infoPfs");
		   // The screen map must hold "infoPfs_ant"; without it the call below throws, and the
		   // exception is rethrown to the caller.
		   InfoPfs oInfoPfsAnt = (InfoPfs)hDatos.get("infoPfs_ant");
		   //Si la PFS ya existe no se hace el alta, solo las duplicidades
		   if(oInfoPfsAnt.getExiste()) bRetorno = false;
		   else{
		       ConsultasPfs lconsultasPfs = new ConsultasPfs();
		       bRetorno = lconsultasPfs.existenDuplicadosPfs(oInfoPfs, m_isu);
		   }
		}
		catch(Exception e) {
			myLog.error(e + "altaYDuplicidades(). "+EXCEPCIO+".\n m_iip.getDatos(0):"+  m_iip.getDatos(0) );
			// Rethrown so that procesarAltaYDuplicidades records the generic error and runs
			// neither branch.
			throw e;
		}

    	if ( myLog.isDebugEnabled() ) {myLog.debug("Fin altaYDuplicidades: " + bRetorno);}
    	return bRetorno;
	}

	/**
	 * Fetches the possible duplicates of the screen person and rebuilds the data map with that
	 * list and the three person and demand objects; always returns true when it does not throw.
	 */
	private boolean realizaDuplicidadesPfs() throws SicasException {
    	if ( myLog.isDebugEnabled() ) {myLog.debug("Inicio realizaDuplicidadesPfs");}
    	boolean bRetorno = true;

		try {
		   //Acceso a la pantalla
		   HashMap hDatos = (HashMap)m_iip.getDatos(0);
		   InfoPfs oInfoPfs = (InfoPfs)hDatos.get("infoPfs");
		   InfoPfs oInfoPfsAnt = (InfoPfs)hDatos.get("infoPfs_ant");
		   InfoDem oInfoDem = (InfoDem)hDatos.get("infoDem");
		   ConsultasPfs lconsultasPfs = new ConsultasPfs();

		   // consultaDuplicadosPfs may also record messages in m_iip's maps.
		   List listaDuplicados = lconsultasPfs.consultaDuplicadosPfs(m_iip, m_isu, oInfoPfs);
		   if (myLog.isDebugEnabled()) {myLog.debug("listaDuplicados" + listaDuplicados);}
       	   // Only these four keys survive; other screen keys such as "contemplarAdv" or
       	   // "esCancelada" are not copied into the new map.
       	   hDatos = new HashMap();
       	   hDatos.put("infoDuplicidades",listaDuplicados);
		   hDatos.put("infoPfs",oInfoPfs);
		   hDatos.put("infoPfs_ant",oInfoPfsAnt);
		   hDatos.put("infoDem",oInfoDem);
		   m_iip.getDatos().clear();
		   m_iip.addDatos(hDatos);
		}
		catch(Exception e) {
			myLog.error(e + "realizaDuplicidadesPfs(). "+EXCEPCIO+".\n m_iip.getDatos(0):"+  m_iip.getDatos(0) );
			// Only the message text is kept in the rethrown SicasException.
			throw new SicasException(e.getMessage());
		}

		return bRetorno;
	}

//*****************
//Alta Inscripción Abreviada
//*****************

	private InterfaceInfoProceso procesarAlta() {
		// Registration only runs when completing the derived fields succeeded; routing always
		// runs, so a failed completion sends the user back to the form.
		try {
			if (myLog.isDebugEnabled()) {myLog.debug("Entrada en procesarAlta");}

			if (completarInscAbrev()) {
		       inscripcionAbreviada();
			}
			prepararTransferenciaAlta();
			if (myLog.isDebugEnabled()) {myLog.debug("Salida de procesarAlta" + m_iip.getDatos());}
		}
		catch(Exception e) {myLog.error(e + "procesarAlta(). "+EXCEPCIO+".\n m_iip.getDatos():"+ m_iip.getDatos() );
		}
		return m_iip;
	}

	/**
	 * Fills every field the registration needs into the screen InfoDem in place: requested
	 * occupation, managing entities, renewal schedule, dates, situation and state; returns false
	 * when the territory check fails or on any exception.
	 */
	private boolean completarInscAbrev() {
    	if ( myLog.isDebugEnabled() ) {myLog.debug("Inicio completarInscAbrev");}
    	boolean bRetorno = true;
		UtilesServidorDemEtg utilServDemEtg = new UtilesServidorDemEtg();
		UtilesServidorDem utilServDem = new UtilesServidorDem();
		try {
	    	// The system date is taken once and reused below, so all date fields set here share
	    	// the same moment.
	    	Fecha oFechaSistema = new Fecha();
	    	String fechaSistema = oFechaSistema.fechaAString();

	    	HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
	    	InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
	    	InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");

		    //Anotamos las ocupaciones solicitadas
			ArrayList aOcupSol = new ArrayList();
			// Builds a one-element list from the occupation typed on screen, e.g. occupation,
			// level, experience and name from the form plus today's date, state "3" and
			// intermediation flag "S".
			HashMap hOcupSol = new HashMap();
			hOcupSol.put("CAM_DEM_COD_OCU",oInfoDemPantalla.get("CAM_DEM_COD_OCU"));
			hOcupSol.put("CAM_DEM_NIV_PRO",oInfoDemPantalla.get("CAM_DEM_NIV_PRO"));
			hOcupSol.put("CAM_DEM_EXP_OCU",oInfoDemPantalla.get("CAM_DEM_EXP_OCU"));
			hOcupSol.put("CAM_DEM_OCU_MOD_DEN_CA",oInfoDemPantalla.get("CAM_DEM_OCU_MOD_DEN_CA"));
			hOcupSol.put("CAM_DEM_FEC_SOL_OCU",fechaSistema);
			hOcupSol.put("CAM_ESTADO", "3");
			hOcupSol.put("CAM_DEM_Q_OCU_SOL_INTERMED", "S");
			aOcupSol.add(hOcupSol);
			oInfoDemPantalla.setOcupacionesSolicitadas(aOcupSol);
			if (myLog.isDebugEnabled()) {myLog.debug("Ocupaciones solicitadas" + hOcupSol);}
			if (myLog.isDebugEnabled()) {myLog.debug("solicitadas" + oInfoDemPantalla.getOcupacionesSolicitadas());}

			//Ver si se puede inscribir en la zona
			String territorial = null;
			String codMunicipio = null;
			// Postcode and municipality are passed only when the residence country code is "724";
			// for any other country both stay null.
			if(((String)oInfoPfsPantalla.get("CAM_PFS_PAI_RES")).equalsIgnoreCase("724")){
				territorial = (String) oInfoPfsPantalla.get("CAM_PFS_CPS_RES");
				codMunicipio = (String) oInfoPfsPantalla.get("CAM_PFS_MUN_RES");
			}
			boolean dificilIns = false;
			// Document type "W", compared case-insensitively, sets the flag passed as the last
			// argument of the territory check.
			if(((String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC")).equalsIgnoreCase("W")){
				dificilIns =true;
			}

			// The result map must contain a Boolean under "ambitoOK"; a missing entry throws and
			// lands in the catch below.
			HashMap hAmbito= utilServDemEtg.compruebaAmbitoInscEG(m_iip, m_isu, oInfoDemPantalla, m_isu.getIdEntidadGestora(), territorial, codMunicipio, dificilIns);
			if (!((Boolean)hAmbito.get("ambitoOK")).booleanValue()) {
				ArrayList aCamposError = new ArrayList();
				//creamos un array con los campos que formarán el botón del mensaje informativo para poder seleccionar la entidad en mantenimiento
				aCamposError.add(0,hAmbito.get("nombreComercialEG"));
				aCamposError.add(1,hAmbito.get("codigoEG"));
				aCamposError.add(2,hAmbito.get("direccionAbreviadaEG"));
				m_iip.getMapaMsgInformativos().addError("IRDEM0003",aCamposError);
			   	// Stops without adding to the error map; only an informative message is recorded.
			   	return false;
			}

			//Calculamos la entidad gestora de inscripcion/adscripcion
			boolean demInscrita = false;
			//Comprobamos si la demanda esta inscrita en la comunidad autonoma
			InterfaceTV oTV = m_iip.getInterfaceTV();
    		//solo si la residencia esta en España
			if(((String)oInfoPfsPantalla.get("CAM_PFS_PAI_RES")).equalsIgnoreCase("724")){
				// Decides from the municipality of residence and the code tables whether the
				// demand belongs to this region.
				demInscrita = UtilesDem.esDemandaInscritaEnCA( (String) oInfoPfsPantalla.get("CAM_PFS_MUN_RES"),oTV);
			}
			String codEntGestInsc;
			if(demInscrita){
				//la demanda esta inscrita en la CA.
				//comprobamos el tipo de centro de la entidad
				Entidades entidad = new Entidades();
	       		// When the session entity has centre type "05", it is itself the registration
	       		// entity; otherwise the entity covering the residence address is looked up.
	       		if (entidad.obtenerTipoCentroEG(m_isu.getIdEntidadGestora()).equalsIgnoreCase("05")) {
            		codEntGestInsc = (String)m_isu.getIdEntidadGestora();
        		}
        		else{
            		//entidad gestora de inscripcion y ads. (el id entidad gestora según la direccion cruce)
           		 	InfoEntidad infoEntidad = utilServDemEtg.obtenerEGZona(m_iip, m_isu, (String) oInfoPfsPantalla.get("CAM_PFS_CPS_RES"), (String) oInfoPfsPantalla.get("CAM_PFS_MUN_RES"), false);
           		 	if (myLog.isDebugEnabled()) {myLog.debug("Id. EG insc/ads. ---> " +  infoEntidad.get("CAM_SEG_ETG_ID"));}
           		 	codEntGestInsc = (String) infoEntidad.get("CAM_SEG_ETG_ID");
	       			m_iip.getMapaMsgInformativos().eliminaError("IRDEM0039");
        		}
			}
			else {
				String idOtgAdscripcio = new String();
				// Outside the region the registration entity comes from the system property
				// "sicas.otgadscripcio", translated from code to id.
				String codOtgAdscripcio = System.getProperty("sicas.otgadscripcio");
				Entidades entidad = new Entidades();
				idOtgAdscripcio = entidad.obtenerIdEntidadGestora(codOtgAdscripcio);
				codEntGestInsc= idOtgAdscripcio;
			}

			// Every branch above has assigned codEntGestInsc before this point.
			oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_IA", codEntGestInsc);


        	//Calculamos la fecha de próxima renovación
        	HashMap hProxRenovacion = utilServDem.calcularProximaRenovacion(m_iip, m_isu, oInfoDemPantalla, false, fechaSistema, oInfoPfsPantalla);
        	if (myLog.isDebugEnabled()) {myLog.debug("hProxRenovacion ---> " + hProxRenovacion);}

	        //Rellenamos los datos de obligatorio cumplimiento
			oInfoDemPantalla.put("CAM_DEM_FEC_INI_SIT_LAB", fechaSistema);
			//Nos quedamos con la fecha corta, sin la hora
			try{
				// Replaces the full system date with its short form; if that conversion throws,
				// the full date written just above stays and the failure is only logged at debug
				// level.
				oInfoDemPantalla.put("CAM_DEM_FEC_INI_SIT_LAB", new Fecha(fechaSistema).getFechaCorta());
			}
			catch(Exception e){
				Logger l = Logger.getLogger(this.getClass().getName());
				if (l.isDebugEnabled()) {l.debug(SrvInscripcionAbreviada.class.getName() + "| "+ e.getMessage() );}
			}

			// These fixed values overwrite whatever the form sent for these fields.
			oInfoDemPantalla.put("CAM_DEM_FEC_INI_DIS", null);
	    	oInfoDemPantalla.put("CAM_DEM_FEC_FIN_DIS", null);
			oInfoDemPantalla.put("CAM_DEM_TRA_DOM", "5"); //Sin titulo
			oInfoDemPantalla.put("CAM_DEM_IND_AUT", "4"); //NO
			oInfoDemPantalla.put("CAM_DEM_IND_TTB", "5"); //NO
	    	oInfoDemPantalla.put("CAM_DEM_IND_ETT", "D"); //SIN DISCAPACIDAD

			// The session entity becomes the entity recorded for this demand, independently of the
			// registration entity computed above.
			oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_MEC", m_isu.getIdEntidadGestora());

	    	Entidades entidad = new Entidades();
			InfoEntidad infoEnt = entidad.getInfoEntidad(codEntGestInsc);
			// The registration UAG comes from the entity chosen above, not from the session.
			oInfoDemPantalla.put("CAM_DEM_UAG_INS", infoEnt.get("CAM_SEG_UAG_COD"));

		    //La inscripcion es en la fecha de sesion con la hora-minuto de sistema
			String fechaInscripcion = (String)oInfoDemPantalla.get("CAM_DEM_FEC_INS");
			// "CAM_DEM_FEC_INS" must already hold a date Fecha can parse; its day is kept and the
			// hour and minute come from the system clock, e.g. a session date at 00:00 with the
			// clock at 14:35 becomes that day at 14:35.
			Fecha oFechaInscripcion = new Fecha(fechaInscripcion);
    		oFechaInscripcion.ponerHoraMinuto(oFechaSistema.getHora(), oFechaSistema.getMinuto());
    		oInfoDemPantalla.put("CAM_DEM_FEC_INS", oFechaInscripcion.fechaAString() );


	    	oInfoDemPantalla.put("CAM_DEM_COD_SIT_ACT", "A");//ALTA
				if (oInfoPfsPantalla.get("CAM_PFS_UBI_HIS_DEM") != null && !((String) oInfoPfsPantalla.get("CAM_PFS_UBI_HIS_DEM")).equalsIgnoreCase("00000000000000000000")) {
				oInfoDemPantalla.put("CAM_DEM_CAU_SIT_ACT", "700");
	    	}
	    	else {
			oInfoDemPantalla.put("CAM_DEM_CAU_SIT_ACT", "706");//INSCRIPCION
	    	}
	    	// Situation start and cause start take the system date.
	    	oInfoDemPantalla.put("CAM_DEM_FEC_INI_SAD", fechaSistema);
	    	oInfoDemPantalla.put("CAM_DEM_FEC_INI_CAU_SAD",fechaSistema);
	    	// Must run after the inscription date was rewritten above, so the cause date carries
	    	// the system hour and minute.
	    	oInfoDemPantalla.put("CAM_DEM_FEC_REA_CAU_SAD",oInfoDemPantalla.get("CAM_DEM_FEC_INS"));
	    	oInfoDemPantalla.put("CAM_DEM_FEC_FIN_SUS", null);


	    	//Última entidad que ha capturado situación de la demanda
	    	oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_CAP_SIT", m_isu.getIdEntidadGestora());
	    	// Records the session entity and its UAG as the last to capture the situation.
	    	oInfoDemPantalla.put("CAM_DEM_UAG_CAP_SIT", m_isu.getCodigoUAGEntidadGestora());

	    	//Actualizamos la próxima renovación
	    	ArrayList aProxRenGenerado = (ArrayList)hProxRenovacion.get("GRP_PROX_RENOV");
	    	ArrayList aProxRen = (ArrayList)oInfoDemPantalla.getProximaRenovacion();
	    	//El clonado evita que se modifique la otra lista si varia su contenido
	    	aProxRen = (ArrayList)DeepClone.clone(aProxRenGenerado);
	    	oInfoDemPantalla.setProximaRenovacion(aProxRen);
	    	oInfoDemPantalla.put("CAM_DEM_ULT_PER_REN_CAL",hProxRenovacion.get("PER_RENOV"));

	    	//Estado de la demanda. Se establece inscrita
	    	oInfoDemPantalla.put("CAM_DEM_EST_DEM", "I");
	    	oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_EST", m_isu.getIdEntidadGestora());
	    	oInfoDemPantalla.put("CAM_DEM_FEC_EST", fechaSistema);

			if (myLog.isDebugEnabled()) {myLog.debug("DEM previo a inscripci\u00f3n" + oInfoDemPantalla);}
		}
		catch(Exception e) {
			// Any exception records the generic error, which stops registration and sends routing
			// back to the form.
			myLog.error(e + "completarInscAbrev(). "+EXCEPCIO+".\n m_iip.getDatos(0):"+  m_iip.getDatos(0) );
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		}
		return bRetorno;
	}

	/**
	 * Writes the person and then the demand in two consecutive transactions on one
	 * UserTransaction; the demand phase runs only when the person phase left the error map empty,
	 * and the data map is rebuilt from the results.
	 */
	private boolean inscripcionAbreviada() throws Exception {
    	if ( myLog.isDebugEnabled() ) {myLog.debug("Inicio inscripcionAbreviada");}
    	boolean bRetorno = true;
		UtilesServidorDem oUtilServDem = new UtilesServidorDem();

		InitialContext context = new InitialContext();
	    // Looked up once and reused: begun for the person phase and begun again for the demand
	    // phase after the first was committed or marked for rollback.
	    UserTransaction ut = (UserTransaction)context.lookup("javax.transaction.UserTransaction");

	   	EJBFachadaPersonaFisica ejbFachadaPfs = null;
		EJBFachadaDemanda ejbFachadaDem = null;
    	//Acceso a la pantalla
    	HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
    	//si viene por el flujo normal se informan los datos pero si ha ido por el flujo de demanda informar datos no se informan
    	String contemplarAdv = (String) hDatosPantalla.get("contemplarAdv");
    	//indica si el alta es la de una demanda cancelada
    	Boolean BesCancelada = (Boolean)hDatosPantalla.get("esCancelada");
    	// The screen map must hold a Boolean under "esCancelada"; a missing one throws here before
    	// any transaction starts, and procesarAlta only logs it.
    	boolean esCancelada = BesCancelada.booleanValue();


   		InfoPfs oInfoPfsDatos = new InfoPfs();
    	InfoDem oInfoDemDatos = new InfoDem();

    	InfoError oInfoError = m_iip.getMapaMsgErrores();
    	InfoError oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();

    		//inicio transaccion pfs
		 	 try {
				//Acceso a la pantalla
				InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
				// The returned person starts as a copy of the screen person and is replaced only
				// by the results of the activate, modify or create calls below.
				oInfoPfsDatos = (InfoPfs)DeepClone.clone(oInfoPfsPantalla);
				InfoPfs oInfoPfsAntPantalla = (InfoPfs)hDatosPantalla.get("infoPfs_ant");
				// Copy used to test whether the screen person differs from the stored one,
				// stripped below of keys the test must ignore.
				InfoPfs oInfoPfsComparacio = (InfoPfs)DeepClone.clone(oInfoPfsPantalla);

	   			if (myLog.isDebugEnabled()) {myLog.debug("PFS consultado" + oInfoPfsPantalla);}
				if (myLog.isDebugEnabled()) {myLog.debug("PFS-ant consultado" + oInfoPfsAntPantalla);}

				//Sacamos los campos de la demanda
				Iterator i = oInfoPfsPantalla.keySet().iterator();
				// Iterates over the original's keys while removing from the copy, so the set being
				// iterated is never changed.
				while(i.hasNext()){
					String clau = (String)i.next();
					if (clau.startsWith("CAM_DEM") || clau.startsWith("AGR_DEM")){
						oInfoPfsComparacio.remove(clau);
					}
				}
				//No se tiene en cuenta en la comparacion
				oInfoPfsComparacio.remove("CAM_PFS_IND_MIN");
				//Se quitan los documentos anteriores que llegan a nulo
				if (oInfoPfsComparacio.get("CAM_PFS_NUM_DOC_ANT")==null) oInfoPfsComparacio.remove("CAM_PFS_NUM_DOC_ANT");
				if (oInfoPfsComparacio.get("CAM_PFS_LET_DOC_ANT")==null) oInfoPfsComparacio.remove("CAM_PFS_LET_DOC_ANT");
				if (oInfoPfsComparacio.get("CAM_PFS_TIP_DOC_ANT")==null) oInfoPfsComparacio.remove("CAM_PFS_TIP_DOC_ANT");
				if (myLog.isDebugEnabled()) {myLog.debug("PFS comparacio" + oInfoPfsComparacio);}

		    	MantenPfs lmantenPfs = new MantenPfs();

				ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
				// The person phase runs when there are no warnings, or when warnings exist and
				// "contemplarAdv" is "N"; with warnings, a null "contemplarAdv" throws into the
				// catch below.
				if (oInfoErrorAdv.isEmpty() || (!oInfoErrorAdv.isEmpty() && contemplarAdv.equalsIgnoreCase("N"))) {
					ut.begin();
					//inicio pruebas Rollback
		        	String idTrans = TxHelper.getTransaction().getXID().getGlobalTransactionId().toString();
					if (myLog.isDebugEnabled()) {myLog.debug("Insc. abrev. - T2: " + idTrans);}
					if (myLog.isDebugEnabled()) {myLog.debug("Insc. abrev. - T2b: " + TxHelper.getTransaction().getXID().toString());}
					if (myLog.isDebugEnabled()) {myLog.debug("Insc. abrev. - T2: " + idTrans);}
					// The transaction id bytes are only written to the debug log; the transaction
					// is not touched.
					byte[] bidTrans = TxHelper.getTransaction().getXID().getGlobalTransactionId();
					for (int j = 0; j < bidTrans.length; j++) {
						if (myLog.isDebugEnabled()) {myLog.debug("j:" + bidTrans[j]);}
					}
					//fin pruebas Rollback

					//Si la PFS ya existia se consulta localmente para activarla o modificarla
					if(oInfoPfsAntPantalla.getExiste()){
						// For an existing person the stored record is reread locally by its
						// document triple before activating or modifying it.
						InfoPfs oInfoPfsConsulta = new InfoPfs();
						oInfoPfsConsulta.put("CAM_PFS_NUM_DOC", oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"));
						oInfoPfsConsulta.put("CAM_PFS_LET_DOC", oInfoPfsPantalla.get("CAM_PFS_LET_DOC"));
						oInfoPfsConsulta.put("CAM_PFS_TIP_DOC", oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"));

						ConsultasPfs consultasPfs = new ConsultasPfs();
						InfoPfs oInfoPfsExiste = consultasPfs.consultaLocalPfs(m_iip, m_isu, oInfoPfsConsulta);
						//se ignora el error ERPFS0067 de la consulta local
						if (oInfoError.contieneError("ERPFS0067")) oInfoError.eliminaError("ERPFS0067");
						// Stored records with procedence "PROCEDENCIA_CCAA" are activated only
						// when inactive and then modified only when the screen data differs from
						// "infoPfs_ant".
						if (oInfoPfsExiste.getProcedencia().equalsIgnoreCase("PROCEDENCIA_CCAA")) {
							if(!ejbFachadaPfs.estaActiva(((String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC")), ((String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC")), ((String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC")), m_isu)){
								if (myLog.isDebugEnabled()) {myLog.debug("PFS desactiva + SEPE-a");}
								oInfoPfsExiste = lmantenPfs.activaPfs(m_iip, m_isu, oInfoPfsExiste);
								if (!oInfoPfsAntPantalla.equals(oInfoPfsComparacio)) {
									//y enviamos la información como CCAA para poder completar los datos que vienen
									//como SEPE y que no estén introducidos en la pantalla
									oInfoPfsPantalla.setProcedencia("PROCEDENCIA_CCAA");
									// The screen person is sent as procedence CCAA with
									// "CAM_PFS_FEC_DES" cleared before the transfer modification.
									oInfoPfsPantalla.put("CAM_PFS_FEC_DES", null);
									oInfoPfsDatos = lmantenPfs.modificaPfsTrasladoDem(m_iip, m_isu, oInfoPfsPantalla, oInfoPfsExiste);
								}
							}
							else{
								if (myLog.isDebugEnabled()) {myLog.debug("PFS activa + SEPE-a: " + oInfoPfsAntPantalla.equals(oInfoPfsComparacio));}
								if (!oInfoPfsAntPantalla.equals(oInfoPfsComparacio)) {
									// An active person is modified only when the screen copy
									// differs from the earlier snapshot.
									oInfoPfsDatos = lmantenPfs.modificaPfsInscAbre(m_iip, m_isu, oInfoPfsPantalla, oInfoPfsAntPantalla);
								}
							}
						}
						// procedemos a activar, comparar y ver si hay diferencias.
						else {
							if (myLog.isDebugEnabled()) {myLog.debug("SEPE-e");}
							// For other procedences the copy is activated first, and the activated
							// result is what gets compared.
							oInfoPfsDatos = lmantenPfs.activaPfs(m_iip, m_isu, oInfoPfsDatos);
							// Copies the person code assigned by activation onto the screen
							// person, which is what the modification call receives.
							oInfoPfsPantalla.put("CAM_PFS_COD",oInfoPfsDatos.get("CAM_PFS_COD"));
							if (myLog.isDebugEnabled()) {myLog.debug("oInfoPfsDatos" + oInfoPfsDatos);}
							// Compares the activated person with the stripped screen copy, not
							// with "infoPfs_ant".
							if (!oInfoPfsDatos.equals(oInfoPfsComparacio)) {
								if (myLog.isDebugEnabled()) {myLog.debug("Entramos en modificar");}
								oInfoPfsPantalla.put("PROCEDENCIA", "PROCEDENCIA_CCAA");
								oInfoPfsDatos = lmantenPfs.modificaPfsTrasladoDem(m_iip, m_isu, oInfoPfsPantalla, oInfoPfsDatos);
							}
						}
					} //fin if pfs ant existe
					else {
						if (myLog.isDebugEnabled()) {myLog.debug("PFS nueva");}
						// No earlier person: creates one from the screen data for the "DEM"
						// module.
						oInfoPfsDatos = lmantenPfs.altaPfsInscAbre(m_iip, m_isu, oInfoPfsPantalla, "DEM");
					}// fin PFS nueva
			   		if (myLog.isDebugEnabled()) {myLog.debug("InfoERROR" + oInfoError);}
		   	   		if (myLog.isDebugEnabled()) {myLog.debug("oInfoPfsDatos" + oInfoPfsDatos);}

					//Capturamos y analizamos los posibles errores
					if (!oInfoError.isEmpty()) {
						if (myLog.isDebugEnabled()) {myLog.debug("Marcamos la transaccion para rollback en persona fisica");}
						// Any error recorded during the person phase marks the transaction for
						// rollback and makes the method return false.
						oUtilServDem.marcaParaRollback(ut,oInfoError);
						bRetorno = false;
					}
					else{
							//Primero hay que comprobar si se puede hacer el commit para personas fisicas
							if (myLog.isDebugEnabled()) {myLog.debug("Intentamos hacer el commit de persona fisica");}
							// Commits only when transaccionActiva reports the transaction can
							// still commit; a rollback-only transaction is left without a commit.
							if (oUtilServDem.transaccionActiva(ut,oInfoError)) {
								ut.commit();
						   }
						   else{
							   if (myLog.isDebugEnabled()) {myLog.debug("No se puede realizar el commit de persona fisica, la transaccion estaba marcada para rollback");}
						   }
					}
				} //fin if comprueba adv
			}
			catch(Throwable e) {
				// Catches Throwable, so errors as well as exceptions mark the rollback and add the
				// generic error, which also stops the demand phase.
				myLog.error(e + "inscripcionAbreviada(). "+EXCEPCIO+"(1).\n hDatosPantalla:"+ hDatosPantalla );
				if(ut!=null){
					if (myLog.isDebugEnabled()) {myLog.debug("Marcamos la transaccion para rollback en persona fisica");}
					oUtilServDem.marcaParaRollback(ut,oInfoError);
					oInfoError.addError("CAM_ERR", "ERDEM0002");
				}
				bRetorno = false;
			}
			finally{
				try {
					if(ejbFachadaPfs != null){
						// The person façade is released whether the phase succeeded or not.
						ejbFachadaPfs.remove();
					}
				}
				catch(Exception e1){
					myLog.error(e1 + "inscripcionAbreviada(). "+EXCEPCIO+"(2) al borrar la instancia del EJBFachadaPersonaFisica" );
				}
			}

			//fin transaccion pfs
	        if(oInfoError.isEmpty()){
			try {
					// Repeats the warning gate of the person phase; when warnings block it, only
					// the finally below runs.
					if (oInfoError.isEmpty() && (oInfoErrorAdv.isEmpty() || (!oInfoErrorAdv.isEmpty() && contemplarAdv.equalsIgnoreCase("N")))) {
					//inicio transaccion Demanda
						ut.begin();
						//inicio pruebas Rollback
			        	String idTrans = TxHelper.getTransaction().getXID().getGlobalTransactionId().toString();
						if (myLog.isDebugEnabled()) {myLog.debug("Insc. abrev. - T3: " + idTrans);}
						if (myLog.isDebugEnabled()) {myLog.debug("Insc. abrev. - T3b: " + TxHelper.getTransaction().getXID().toString());}
						byte[] bidTrans = TxHelper.getTransaction().getXID().getGlobalTransactionId();
						for (int j = 0; j < bidTrans.length; j++) {
							if (myLog.isDebugEnabled()) {myLog.debug("j:" + bidTrans[j]);}
						}

						//fin pruebas Rollback

						ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

			        	//Acceso a la pantalla
			        	InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");

			        	//Se limpia el posible error de consulta del histórico de remoto
						oInfoDemPantalla.getErrores().clear();

						//Comprobamos si la PFS tiene la condicion especial de PGJ
						boolean  isPGJ = false;
			        	// Stops at the first special condition with code "03"; its date is the
			        	// cause start date set by completarInscAbrev.
			        	String   fecha = null;
			     		List cond = oInfoPfsDatos.getCondicionesEspeciales();
			     		for( int i = 0; i < cond.size() && !isPGJ; i++ ) {
			     			HashMap condicio = (HashMap) cond.get(i);
			     			if ("03".equals( condicio.get("CAM_PFS_COD_COL_PRO")) ){
			     				isPGJ = true;
			     				fecha = (String)  oInfoDemPantalla.get("CAM_DEM_FEC_INI_CAU_SAD");
			     			}
			     		}

			     		//Si la demanda esta en PGJ
			     		if( isPGJ ) {
				     		// Adds collective "41" as a new entry with state "3".
				     		HashMap c = new HashMap();
				     		c.put("CAM_DEM_COD_COL_ESP", "41");//PGJ
				     		c.put("CAM_DEM_FEC_COL_ESP", fecha);// fecha alta PGJ
				     		c.put("CAM_ESTADO","3");//alta
				     		oInfoDemPantalla.getColectivosEspeciales().add(c);

				     		HashMap camposValores = new HashMap();
							camposValores.put("CAM_DEM_COD_COL_ESP", "43");
							// Looks for collective "43"; a new entry in state "3" is removed
							// outright, any other entry gets state "2".
							int index = UtilesInfo.buscaRegistroPosicion_variosCampos(oInfoDemPantalla.getColectivosEspeciales(), camposValores);
							if (index >= 0) {
								//Obtenemos los datos
								Map hmcolPropPGJ = (Map) oInfoDemPantalla.getColectivosEspeciales().get(index);
								//si esta en alta nueva se quita, si no se pasa a baja
								if (StringUtils.areStringsEqual((String)hmcolPropPGJ.get("CAM_ESTADO"), "3"))
						     	{
									oInfoDemPantalla.getColectivosEspeciales().remove(index);
						     	}
						     	else{
									hmcolPropPGJ.put("CAM_ESTADO","2"); //Baja
						     	}
							}
			     		}

						if (myLog.isDebugEnabled()) {myLog.debug("DEM consultado" + oInfoDemPantalla);}

			     		//comprobamos si hay historico ubicado local
			     		boolean tieneHistorico = false;
			     		String ubicacionHistorico = (String) oInfoPfsDatos.get("CAM_PFS_UBI_HIS_DEM");

			     		// History counts as local only for a non-empty location ending in "1";
			     		// e.g. a value ending in "0" leaves tieneHistorico false.
			     		if(ubicacionHistorico != null && !ubicacionHistorico.equals("") && ubicacionHistorico.endsWith("1")){
							tieneHistorico = true;
						}

				    	//generación del pin de alta rápida
				    	String szPIN = UtilesServidorDem.generarPIN();
			        	// A new PIN is generated on every registration attempt and stored on the
			        	// demand before the insert.
			        	oInfoDemPantalla.put("CAM_CCAA_DEM_PIN",szPIN);


						//Certificados profesionales y unidades de competencia
						String tipoDoc = (String) oInfoDemPantalla.get("CAM_PFS_TIP_DOC");
     					String numDoc = (String) oInfoDemPantalla.get("CAM_PFS_NUM_DOC");
     					String letDoc = (String)oInfoDemPantalla.get ("CAM_PFS_LET_DOC" );
     					List certProf = ejbFachadaDem.obtenirCertificatsProfessionalsGIAByNif(m_isu, m_iip, tipoDoc, numDoc, letDoc);
     					// Certificates and competency units fetched by document are attached under
     					// the "AGR_DEM" keys before the insert.
     					oInfoDemPantalla.put("AGR_DEM_CER_PRO", certProf);
     					List uniComp = ejbFachadaDem.obtenirUnitatsCompetenciaGIAByNif(m_isu, m_iip, tipoDoc, numDoc, letDoc);
     					oInfoDemPantalla.put("AGR_DEM_UNI_COM", uniComp);

			     		// Inserts the demand; esCancelada and tieneHistorico shape the insert, and
			     		// errors come back on the returned InfoDem.
			     		oInfoDemDatos = ejbFachadaDem.altaRapida(oInfoDemPantalla, esCancelada, tieneHistorico, m_isu);

						UtilesServidorDem utilesServDem = new UtilesServidorDem();
						InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
						InfoError oInfoInfor = m_iip.getMapaMsgInformativos();

						//Se quitan los errores de historial inexistente
						if (oInfoDemDatos.getErrores() != null) {
							if (myLog.isDebugEnabled()) {myLog.debug("Abans d'esborrar errors: " + oInfoDemDatos.getErrores());}
							ArrayList aErrorsAux = new ArrayList();
							// Keeps every other error in order, e.g. ["A",
							// "NO_EXISTE_HISTORIAL_REMOTO", "B"] becomes ["A", "B"].
							for (int i = 0; i < oInfoDemDatos.getErrores().size(); i++) {
								String error = (String) oInfoDemDatos.getErrores().get(i);
								if (!error.equals("NO_EXISTE_HISTORIAL_REMOTO") && !error.equals("DEMANDA_NO_EXISTE_EN_HISTORICO")) {
									aErrorsAux.add(error);
								}
							}
							oInfoDemDatos.getErrores().clear();
							oInfoDemDatos.getErrores().addAll(aErrorsAux);
							if (myLog.isDebugEnabled()) {myLog.debug("Despres d'esborrar errors: " + oInfoDemDatos.getErrores());}
						}

						// Moves the demand's errors into the message maps and may mark the
						// transaction through ut; the result gates the entity-code fill below.
						bRetorno = utilesServDem.comprobacionesErrores(oInfoDemDatos,oInfoError, oInfoAdvice, oInfoInfor, ut, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
						// Setting "N" here, later saved in the data map, makes
						// prepararTransferenciaAlta ignore warnings on the way out.
						contemplarAdv = "N";
						if (bRetorno) {
							//Completamos los codigos de entidad gestora si no vienen informados
							String egInsAds = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_IA");
							String egMec = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_MEC");
							// Codes are looked up from the stored ids only for those still null;
							// e.g. with only the IA code missing, one lookup runs.
							if (!(egInsAds != null && egMec != null)) {
								Entidades entidad = new Entidades();
								if (egInsAds == null) {
									String idEGInsAds = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA");
									egInsAds = entidad.obtenerCodigoEntidadGestora(idEGInsAds);
									oInfoDemDatos.put("CAM_DEM_ENT_GES_IA", egInsAds);
								}
								if (egMec == null) {
									String idEGMec = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MEC");
									egMec = entidad.obtenerCodigoEntidadGestora(idEGMec);
									oInfoDemDatos.put("CAM_DEM_ENT_GES_MEC", egMec);
								}
							}
						}

							// As in the person phase, commits only when the transaction is still
							// active.
							if (oUtilServDem.transaccionActiva(ut, oInfoError)){
								if (myLog.isDebugEnabled()) { myLog.debug("Hacemos el commit de demanda" ); }
								ut.commit();
							}
							else{
								if (myLog.isDebugEnabled()) { myLog.debug("La transacci\u00f3n esta marcada para rollback" ); }
							}

						//Anotamos en la PFS que se han validado los datos de contacto
						//y consultamos y anotamos las prestaciones COVID-19
						if (oInfoError.isEmpty()) {
							// Runs only when the whole registration left no errors, after the
							// commit attempt.
							MantenPfs mant = new MantenPfs();
							mant.confirmarEmailPfs(m_iip, m_isu, (InfoPfs)hDatosPantalla.get("infoPfs_ant"), oInfoPfsDatos);
							UtilesServidorDem.consultarAnotarPrestacionesCOVID19 (m_isu, oInfoPfsDatos, oInfoDemDatos, ut);
						}

						//Invocamos al thread de igualacion de historiales
						if (oInfoError.isEmpty()) {
							// The history equalisation thread object is created with the document
							// triple, a null fourth argument and false.
							new SrvIgualarHistorialesThread(tipoDoc, numDoc, letDoc, null, false, m_iip.getModulo(), m_iip.getProceso(), m_isu);
						}
	        		} // fin commit demanda
					//fin transaccion Demanda
	        }
	        catch(Throwable e) {
	        	myLog.error(e + "inscripcionAbreviada(). "+EXCEPCIO+"(2).\n hDatosPantalla:"+ hDatosPantalla );
				if(ut!=null){
					if (myLog.isDebugEnabled()) {myLog.debug("Marcamos la transaccion para rollback en demanda");}
					oUtilServDem.marcaParaRollback(ut,oInfoError);
					oInfoError.addError("CAM_ERR", "ERDEM0002");
				}
				bRetorno = false;
	        }
	        finally{
				// Reached only when the person phase left no errors; replaces the screen map with
				// the results, so prepararTransferenciaAlta reads these values.
				m_iip.getDatos().clear();
				HashMap hDatos = new HashMap();
				hDatos.put("infoPfs",oInfoPfsDatos);
				hDatos.put("infoDem",oInfoDemDatos);
				hDatos.put("contemplarAdv",contemplarAdv);
				// The original Boolean is carried so that another pass through registration still
				// finds "esCancelada".
				hDatos.put("esCancelada",BesCancelada);
				m_iip.addDatos(hDatos);

				if (myLog.isDebugEnabled()) {myLog.debug("Fin inscripcionAbreviada" + m_iip.getDatos());}
				try{
					if(ejbFachadaDem != null){
						ejbFachadaDem.remove();
					}
				}
				catch(Exception e1){
					myLog.error(e1 + "inscripcionAbreviada(). "+EXCEPCIO+"(3) al borrar la instancia del EJBFachadaDemanda" );
				}
			}
	        }
		if (myLog.isDebugEnabled()) {myLog.debug("Salida inscripcionAbreviada" );}
	    return bRetorno;
	}

	/**
	 * Routes to "deminscabreinfo" when there are no errors and warnings are absent or
	 * "contemplarAdv" is "N", otherwise back to the abbreviated form.
	 */
	private boolean prepararTransferenciaAlta() {
    	if ( myLog.isDebugEnabled() ) {myLog.debug("Inicio prepararTransferenciaAlta");}
    	boolean bRetorno = true;

	   	HashMap hDatos = (HashMap)m_iip.getDatos(0);
		// May be null when the map was not rebuilt by inscripcionAbreviada; that only matters when
		// warnings exist, where the catch routes back to the form.
		String contemplarAdv = (String) hDatos.get("contemplarAdv");
		try{
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			InfoError oInfoErrorAdv = m_iip.getMapaMsgAdvertencias();
			if (oInfoError.isEmpty() && (oInfoErrorAdv.isEmpty() || (!oInfoErrorAdv.isEmpty() && contemplarAdv.equalsIgnoreCase("N")))) {
				//se destina al proceso DemandaInformarDatos
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "deminscabreinfo");

			}
			else {
				//se destina al proceso DemandaInscripcionAbreviada
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "deminscabre");
			}
			if (myLog.isDebugEnabled()) {myLog.debug("moduloDest" + hDatos.get("moduloDest"));}
			if (myLog.isDebugEnabled()) {myLog.debug("accionDest" + hDatos.get("accionDest"));}
		}
		catch(Exception e) {
			myLog.error(e + "prepararTransferenciaAlta(). "+EXCEPCIO+".\n hDatos:"+ hDatos );
			// Any failure routes back to the abbreviated form and reports false.
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "deminscabre");
			bRetorno = false;
		}
		return bRetorno;
	}

//*****************
//Modificar Inscripción Abreviada
//*****************

	private InterfaceInfoProceso procesarModificar() {
		// As with the lookup, the boolean from consultaModificar is ignored and routing depends on
		// the error map.
		try {
			if (myLog.isDebugEnabled()) {myLog.debug("Entrada en procesarModificar");}
			consultaModificar();
			prepararTransferenciaModificar();
			if (myLog.isDebugEnabled()) {myLog.debug("Salida de procesarModificar" + m_iip.getDatos());}
		}
		catch(Exception e) {myLog.error(e + "procesarModificar(). "+EXCEPCIO+".\n m_iip.getDatos():"+ m_iip.getDatos() );
		}
		return m_iip;
	}

	//Consulta la PFS y la demanda completa para su modificacion
	private boolean consultaModificar() throws Exception {
    	// Loads the complete person and demand for modification, local first and then remote, and
    	// also decides whether to ask about billing.
    	if ( myLog.isDebugEnabled() ) {myLog.debug("Inicio consultaModificar");}
    	boolean bRetorno = true;
		EJBFachadaDemanda ejbFachadaDem = null;
   		InfoPfs oInfoPfsDatos = new InfoPfs();
    	InfoDem oInfoDemDatos = new InfoDem();
    	InfoError oInfoError = m_iip.getMapaMsgErrores();
    	// Stays "N" unless both billing switches and the registration rule check below allow "S".
    	String sPregFacturable = new String("N");

    	try {
			//Acceso a la pantalla
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
            ConsultasPfs lconsultasPfs = new ConsultasPfs();
            // The person lookup variant that also returns demand-related data.
            oInfoPfsDatos = lconsultasPfs.consultaPfsCompDema(m_iip, m_isu, oInfoPfsPantalla);
			if (myLog.isDebugEnabled()) {myLog.debug("InfoERROR" + oInfoError);}
		}
		catch(Exception e) {
			myLog.error(e + "consultaModificar(). "+EXCEPCIO+"(1).\n m_iip.getDatos(0):"+ m_iip.getDatos(0) );
			oInfoError.addError("CAM_ERR", "ERDEM0002");
		}

			try{
				//Consultamos si existe la demanda
				if (oInfoError.isEmpty() && oInfoPfsDatos.getExiste()) {
					// Unlike consultaInscAbrev, the façade is created only when the person exists
					// and no errors are recorded.
					ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
					String tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
					String numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
					String letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
					boolean lbExisteLocal = false;

					try {
						if (myLog.isDebugEnabled()) {myLog.debug("Consulta local");}
						oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento, letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso() );
							// Same rule as the lookup before registration: found locally, or
							// conexionTuxedo() false, skips the remote query.
							if (oInfoDemDatos.getExiste() || !UtilesReglas.conexionTuxedo()) {
								lbExisteLocal = true;
								}
					}
					catch(Exception e) {
						// A local failure is treated as found, so no remote call follows.
						lbExisteLocal = true;
						myLog.error(e + "consultaModificar(). "+EXCEPCIO+"(2).\n oInfoDemDatos:"+ oInfoDemDatos );
						oInfoDemDatos.addError("ERROR GENERAL DATOS");
					}
					//si no hay local no hay datos de histórico, hay que buscarlos
					if (!lbExisteLocal) {
						try {
							if (myLog.isDebugEnabled()) {myLog.debug("Consulta remota");}
							oInfoDemDatos = ejbFachadaDem.consultarDemandaCompletaRemoto(tipoDocumento, numeroDocumento, letraDocumento, m_isu, "DEM","INSCRIPCION_ABREVIADA");
							UtilesDem.completarDatosRemoto(oInfoDemDatos);
							// A remote demand returned without errors records ERDEM0077 in the
							// error map.
							if (oInfoDemDatos.getErrores().size()==0){
								oInfoError.addError("CAM_ERR", "ERDEM0077");
							}
						}
						catch(Exception e) {
							myLog.error(e + "consultaModificar(). "+EXCEPCIO+"(3).\n oInfoDemDatos:"+ oInfoDemDatos );
							oInfoDemDatos.addError("ERROR GENERAL REMOTO");
						}
					}

		    		/*
		    		 *Ahora hacemos las validaciones
		    		 * No se realizan comprobaciones de historiales
		    		 */
					UtilesServidorDem utilesServDem = new UtilesServidorDem();
					// Validation shared with the lookup before registration; its result is the
					// method's result unless an exception follows.
					bRetorno = utilesServDem.comprobacionesErroresConsultaParaAlta(oInfoDemDatos,oInfoError,m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());


                    InfoMantRegFact oInfoMantRegFact= new InfoMantRegFact();
                    SiRegFact siRegFact= new SiRegFact();
                    InterfaceTV oIntTV = m_iip.getInterfaceTV();
                    // Both values must be present: a null from either code-table key throws in the
                    // comparison below and the outer catch records the generic error.
                    String sParFact   = oIntTV.getValor("DMD_FAC_PAN_MOD");
                    //Facturable Inscripcion
                    String sFacDem = oIntTV.getValor("FAC_DEM");
                    oInfoMantRegFact.put("ADM_AF_COD_ETG", m_isu.getIdEntidadGestora());
                    // accHabModCV receives the session entity id; a null result keeps the billing
                    // question off.
                    oInfoMantRegFact = siRegFact.accHabModCV(oInfoMantRegFact);
                	// E.g. "S", "s" and a non-null rule give "S"; any "N" keeps "N".
                	if (sParFact.equalsIgnoreCase("S") && sFacDem.equalsIgnoreCase("S") && oInfoMantRegFact!=null) {
                        sPregFacturable="S";
                    }

				 }
				else{
					UtilesDem utilDem = new UtilesDem();
					// Missing person or earlier errors give a placeholder demand, which later
					// routes to the abbreviated form.
					oInfoDemDatos = utilDem.getInfoDemInexistente();
				}
			}
	        catch(Exception e) {
	        	myLog.error(e + "consultaModificar(). "+EXCEPCIO+"(4).\n m_iip.getDatos(0):"+ m_iip.getDatos(0) );
	        	bRetorno = false;
	    		oInfoError.addError("CAM_ERR", "ERDEM0002");
	        }
	        finally{
				// The rebuilt map adds "sPregFacturable" to the person and demand for the
				// modification screen.
				m_iip.getDatos().clear();
	        	HashMap hDatos = new HashMap();
				hDatos.put("infoPfs",oInfoPfsDatos);
				hDatos.put("infoDem",oInfoDemDatos);
				hDatos.put("sPregFacturable",sPregFacturable);

                m_iip.addDatos(hDatos);
				try{
					if(ejbFachadaDem != null){
						ejbFachadaDem.remove();
					}
				}
				catch(Exception e1){
					myLog.error(e1 + "consultaModificar(). "+EXCEPCIO+"(5) al borrar la instancia del EJBFachadaDemanda" );
				}
	        }
	    return bRetorno;
	}

    /**
     * Routes after the modification lookup: identification screen on errors, the consultation
     * screen for a demand in situation "B", "demmodi" for any other existing demand, and the
     * abbreviated form when there is none.
     */
    private boolean prepararTransferenciaModificar() {
    	boolean bRetorno = true;
    	HashMap hDatos = (HashMap)m_iip.getDatos(0);
		try{
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			if (oInfoError.isEmpty()) {
				//se destina al proceso DemandaModificar
				InfoDem oInfoDem = (InfoDem)hDatos.get("infoDem");
				if (oInfoDem.getExiste()) {
					// A missing situation code throws, and the catch routes to identification.
					if (bRetorno && ((String)oInfoDem.get("CAM_DEM_COD_SIT_ACT")).equalsIgnoreCase("B")) {
						ArrayList aCamposError = new ArrayList();
						//Error a mostrar IRDEM0004. Breve descripción de la situación del demandante
						String sCausa = m_isu.getElemento("CAUSITDE", (String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT"), "");
						aCamposError.add(0,sCausa);// descripción de la causa de la situación
						aCamposError.add(1,oInfoDem.get("CAM_DEM_FEC_INI_SAD"));// fecha de situación actual
						aCamposError.add(2,oInfoDem.get("CAM_DEM_ENT_GES_IA"));// entidad gestora
						// IRDEM0004 goes into the error map with three parameters: cause
						// description, situation date and managing entity code.
						oInfoError.addError("IRDEM0004", aCamposError);
						hDatos.put("moduloDest", "DEM");
						hDatos.put("accionDest", "demconsdema");
					}
					else {
						hDatos.put("moduloDest", "DEM");
						hDatos.put("accionDest", "demmodi");
					}
				}
				else {
					//se destina al proceso DemandaInscripcionAbreviada
					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", "deminscabre");

				}
			}
			else {
				//se destina al proceso DemandaInscripcionAbreviadaIdentificacion
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "deminscabreiden");
			}
			if (myLog.isDebugEnabled()) {myLog.debug("moduloDest" + hDatos.get("moduloDest"));}
			if (myLog.isDebugEnabled()) {myLog.debug("accionDest" + hDatos.get("accionDest"));}
		}
		catch(Exception e) {
			myLog.error(e + "prepararTransferenciaModificar(). "+EXCEPCIO+".\n hDatos:"+ hDatos );
			//se destina al proceso DemandaInscripcionAbreviadaIdentificacion
			hDatos.put("moduloDest", "DEM");
			// Any failure while routing falls back to the identification screen.
			hDatos.put("accionDest", "deminscabreiden");
			bRetorno = false;
		}
		return bRetorno;
	}

	// Inscripcion abreviada que reutiliza el servicio de inscripcion de demanda
	private InterfaceInfoProceso procesarInscripcioOracle() {
		// Delegates the whole registration to SrvServiciosDem, built with the same process object
		// and session and a null third argument.
		SrvServiciosDem srv = new SrvServiciosDem(m_iip, m_isu, null);

		Map data = (Map) m_iip.getDatos(0);
		// Snapshot taken before the call, so the map handed back is the input as it was whatever
		// the service does to data.
		Map dataIn = DeepClone.clone(data);
		try {
			Map retorno = srv.inscripcionDemABR(data);

			// Only a non-empty "ERRORES" map is read; its nested "ERRORES" list is added to the
			// error map as one batch.
			if (retorno.get("ERRORES")!=null && !((Map)retorno.get("ERRORES")).isEmpty()) {
				List lstErrores = (List) ((Map)retorno.get("ERRORES")).get("ERRORES");
				m_iip.getMapaMsgErrores().addError(lstErrores);
			}
		} catch (Exception e) {
			// Any exception from the service becomes the generic error without a field name.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		m_iip.getDatos().clear();
		// The data list is reset to the pre-call snapshot, so this action returns its input data
		// plus any errors.
		m_iip.addDatos(dataIn);
		return m_iip;
	}

}

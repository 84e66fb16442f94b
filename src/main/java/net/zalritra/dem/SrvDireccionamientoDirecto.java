/*
 * Runs the demand-addressing commands chosen by the process key held in the shared
 * InterfaceInfoProceso. These cover looking up a person and their demand before addressing,
 * reading entity and interviewer calendars, listing available interviewers or tutors, and
 * recording an addressing. realizaAccion sends the key to a procesar* wrapper, which calls a
 * worker. Each worker reads the first data map of m_iip, queries through Entidades, Usuarios,
 * ConsultasPfs or the demand facade EJB, then clears m_iip's data and adds back one result map.
 * Failures are recorded as keys in m_iip's error, warning and informative maps rather than thrown,
 * and "moduloDest"/"accionDest" in the map pick the next screen, with an empty action meaning
 * stay. Every worker that obtains a facade EJB calls remove on it in a finally block.
 */
package net.zalritra.dem;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.datos.Usuarios;
import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceAmbitoGeografico;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoUsuario;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Implementación del patrón command para el subsistema DEM.
 *  
 *  SrvDireccionamientoDirecto se encarga de ejecutar las acciones 
 *  relacionadas con el  direccionamiento a demandantes.
 *
 */

public class SrvDireccionamientoDirecto implements InterfaceAcciones {
	
	/**
	 * Se instancia el myLog
	 */
	Logger myLog = Logger.getLogger(this.getClass());
	/**
	 * Parámetro de configuración.
	 */
	InterfaceInfoProceso m_iip = null;
	/**
	 * Parámetro de configuración.
	 */
	InterfaceSesionUsuario m_isu = null;
	/**
	 * Parámetro de configuración.
	 */
	SessionContext m_sc = null;
	/**
	 * Indicador de activación o no del ámbito de CA en consultas.
	 */
	boolean m_bAmbitoExcluyeCA = false;
	
	 /**
	  * Constructor de la clase.
	  * @param _iip - Recibe un objeto de tipo InterfaceInfoProceso.
	  * @param _isu - Recibe un objeto de tipo InterfaceSesionUsuario.
	  * @param _sc - Recibe un objeto de tipo SessionContext.
	  */
		public SrvDireccionamientoDirecto(InterfaceInfoProceso _iip,
										InterfaceSesionUsuario _isu,
										SessionContext _sc){
			// Keeps the collaborators for every action: m_iip is both the input and the output of
			// each command, m_isu supplies the user's entity gestora and codes, and m_sc is only
			// passed on to the UtilesServidorDem addressing and recovery calls.
			m_iip = _iip;
			m_isu = _isu;
			m_sc = _sc;
		}
	/**
	 * Comprueba la acción a realizar.
	 * @return InterfaceInfoProceso
	 */
	public InterfaceInfoProceso realizaAccion(){
		try{
			// The key is matched with case-sensitive equals. A key not listed here leaves m_iip
			// untouched, and it is returned as it came in. CONSULTA_ENTIDAD and
			// CONSULTA_ENTIDAD_TUTOR share one handler, whose worker picks tutors or interviewers
			// from the "esProtegida" flag instead.
			String accion = m_iip.getClave();
			if(accion.equals("CONSULTA"))
				return procesarConsulta();
			else if(accion.equals("CONSULTA_ENTIDAD") 
				    || accion.equals("CONSULTA_ENTIDAD_TUTOR") )
				return procesarConsultaObtCaleEG();
			else if(accion.equals("DIRECCIONAR"))
				return procesarDireccionamiento();
			else if(accion.equals("CONSULTA_ENTREVISTADOR"))
				return procesarConsultaEntrevistadores();
			else if(accion.equals("CONSULTA_TUTORES"))
				return procesarConsultaEntreTutores();
			else if(accion.equals("CONSULTA_CALENDARIO"))
				return procesarConsultaCaleEG();
			else if(accion.equals("DIRECCIONAR_TUTOR"))
				return procesarDireccionamientoTutor();
			else if(accion.equals("CONSULTA_PF"))
				return realizaConsultaPfs();
		}catch(Exception e){
			// The exception itself is not logged, only the key. Because the procesar* wrappers
			// catch their own exceptions, this catch mostly sees failures thrown outside them,
			// such as a null key, and ERDEM0002 is the only failure signal it leaves for the
			// caller.
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}
	/**
	 * @return InterfaceInfoProceso
	 */
	private InterfaceInfoProceso realizaConsultaPfs() {
		try {
			// Expects element 0 of the data list to be a HashMap holding the screen's InfoPfs
			// under "infoPfs". ConsultasPfs.consultaPfs receives m_iip as well, so any problem it
			// finds is reported through m_iip's error map rather than by the returned object.
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			InfoPfs oInfoPfs = (InfoPfs) hDatos.get("infoPfs");
			/* Se realiza la consulta de PFs */
			ConsultasPfs consultasPfs = new ConsultasPfs();
			oInfoPfs = consultasPfs.consultaPfs(m_iip, m_isu, oInfoPfs);

			if (Debug.isMensajeEnabled()){
				Debug.mensaje("oInfoPfs en SrvConsultaPersonaFisica: " + oInfoPfs);
			}
			// The data list is replaced only when the query left no errors. Otherwise the original
			// screen map stays in m_iip beside the recorded errors, so the screen can be shown
			// again with what the user typed.
			if (m_iip.getMapaMsgErrores().isEmpty()) {
				m_iip.getProceso();

				/* Limpiamos el objeto oInfoProceso. */
				m_iip.getDatos().clear();

				/* Se establece si están activos los TUX */
				boolean tuxedo = UtilesReglas.conexionTuxedo();
				/* Guardamos los datos */
				hDatos = new HashMap();
				// The result map always holds all three keys: the person found, a null demand, and
				// the Tuxedo connection flag boxed as a Boolean. Readers must therefore expect
				// "infoDem" to be present but null.
				hDatos.put("infoPfs", oInfoPfs);
				hDatos.put("infoDem", null);
				hDatos.put("tuxedo", new Boolean(tuxedo));
				m_iip.addDatos(hDatos);
			}

		} catch (Exception e) {
			if (Debug.isErrorEnabled())
				Debug.error(this, e, "realizaConsultaPfs(). Excepción.\n oInfoProceso.getDatos(0):" + m_iip.getDatos(0));
			// On an exception the data list is emptied completely, so the caller receives no map
			// at all. ERPFS0049 is added to the error map after the session has been set on it as
			// its InterfaceTV.
			m_iip.getDatos().clear();
			InfoError oInfoError = m_iip.getMapaMsgErrores();
			oInfoError.setInterfaceTV(m_isu);
			oInfoError.addError("ERPFS0049");
		}
		return m_iip;
	}
	/**
	 * @return InterfaceInfoProceso
	 */
	private InterfaceInfoProceso procesarConsulta(){
		// Runs consultaDireDir and then prepararTransferenciaConsulta in that order, ignoring both
		// boolean results. When consultaDireDir stops early with an error, element 0 is still the
		// screen map, and prepararTransferenciaConsulta then sets the destination on that map and
		// blanks the action because errors exist.
		try{
			if(myLog.isDebugEnabled()){
				myLog.debug("Entrada en procesarConsulta");
			}
			consultaDireDir();
			prepararTransferenciaConsulta();
			if(myLog.isDebugEnabled()){
				myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
			}
		}catch(Exception e){
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}
	/**
	 * @return InterfaceInfoProceso
	 */
	private InterfaceInfoProceso procesarConsultaObtCaleEG(){
		// Handles both entity consultation keys: consultaObtCaleEG validates the entity and loads
		// its calendar, then prepararTransferenciaConsultaEG picks the destination from whatever
		// errors are left.
		try{
			if(myLog.isDebugEnabled()){
				myLog.debug("Entrada en procesarConsultaObtCaleEG");
			}
			consultaObtCaleEG();
			prepararTransferenciaConsultaEG();
			if(myLog.isDebugEnabled()){
				myLog.debug("Salida de procesarConsultaObtCaleEG" + m_iip.getDatos());
			}
		}catch(Exception e){
			myLog.error("procesarConsultaObtCaleEG(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}
	/**
	 * @return InterfaceInfoProceso
	 */
	private InterfaceInfoProceso procesarConsultaCaleEG(){
		// Same two-step pattern as the entity consultation, but consultaCaleEG reloads only a
		// calendar, of either the entity or one interviewer, for a screen that already holds the
		// entity data.
		try{
			if(myLog.isDebugEnabled()){
				myLog.debug("Entrada en procesarConsultaCaleEG");
			}
			consultaCaleEG();
			prepararTransferenciaConsultaEG();
			if(myLog.isDebugEnabled()){
				myLog.debug("Salida de procesarConsultaCaleEG" + m_iip.getDatos());
			}
		}catch(Exception e){
			myLog.error("procesarConsultaCaleEG(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}
	/**
	 * @return boolean
	 * @throws Exception 
	 */
	private boolean consultaDireDir() throws Exception{
		// Builds everything the addressing screen needs: the person, their demand, a prefilled
		// addressing, the selectable entities and the entity for labour intermediation. It returns
		// false with an error, leaving the data list untouched, when the person query reports
		// errors or the record is confidential. On an exception it adds ERDEM0168 instead.
		boolean bRetorno = true;
		UtilesDem oUtilesDem = new UtilesDem();
		/* Se instancia el EJB de consultasLocal */
		EJBFachadaDemanda ejbFachadaDem = null;
		try{
		
		// Recuperar datos de formulario
		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
		InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
		/* Se realiza la consulta de PFs */
		ConsultasPfs lConsultasPfs = new ConsultasPfs();
		// The screen InfoPfs is only the search criteria. The person data comes back as a separate
		// object, and any problem found is added to m_iip's error map, which is checked straight
		// after the call.
		InfoPfs oInfoPfsDatos = lConsultasPfs.consultaPfsDireccionamiento(
				m_iip, m_isu, oInfoPfsPantalla);
		if (!m_iip.getMapaMsgErrores().isEmpty()) {
			return false;
		}
		
		// Comprobar confidencialidad
		if (oInfoPfsDatos.getConfidencialidad()) {
			// Datos confidenciales
			m_iip
					.getMapaMsgErrores()
					.addError(
							UtilsServidor
									.getErrorPantalla(
											"PFS_VVG_NO_VISIBLE",
											m_iip,
											oInfoPfsDatos
													.getProcedencia()));
			// A confidential record ends the query here. The error text is resolved from its key
			// and the record's procedencia, and no demand is looked up.
			return false;
		}
		if (myLog.isDebugEnabled()) {
			myLog.debug("Datos de Persona Física" + oInfoPfsDatos);
		}

		// Realizar consulta a demanda
		ejbFachadaDem = FactoriaDemanda
				.getFachadaDemanda();

		InfoDem oInfoDemDatos = null;
		// Default addressing object: a fresh InfoDir bound to the process InterfaceTV and carrying
		// the "NO_EXISTE" error. The local branch below replaces it, and the remote branch keeps
		// it and adds fields to it.
		InfoDir oInfoDirDatos = new InfoDir();
		oInfoDirDatos.setInterfaceTV(m_iip.getInterfaceTV());
		oInfoDirDatos.addError("NO_EXISTE");
		ArrayList aInfoDir = new ArrayList();
		

		// Consultar los datos del usuario
		InterfaceTV oIntTV = m_iip.getInterfaceTV();
		// When the person exists in the local data, a fresh InfoDir is filled from the PFS record:
		// document type, letter and number, name and both surnames, renamed from CAM_PFS_* to
		// CAM_DIR_* keys.
		if (oInfoPfsDatos.getExiste()) {
			if (myLog.isDebugEnabled())
				myLog.debug("Existe a local");
			/* Se inicializa oInfoDirDatos con los datos de la consulta */
			oInfoDirDatos = new InfoDir();
			oInfoDirDatos.put("CAM_PFS_TIP_DOC",
					oInfoPfsDatos.get("CAM_PFS_TIP_DOC"));
			oInfoDirDatos.put("CAM_PFS_LET_DOC",
					oInfoPfsDatos.get("CAM_PFS_LET_DOC"));
			oInfoDirDatos.put("CAM_PFS_NUM_DOC",
					oInfoPfsDatos.get("CAM_PFS_NUM_DOC"));
			oInfoDirDatos.put("CAM_DIR_NOM", oInfoPfsDatos
					.get("CAM_PFS_NOM"));
			oInfoDirDatos.put("CAM_DIR_APE_1", oInfoPfsDatos
					.get("CAM_PFS_APE_1"));
			oInfoDirDatos.put("CAM_DIR_APE_2", oInfoPfsDatos
					.get("CAM_PFS_APE_2"));
			// The residence address, postal code and first contact phone are copied only for
			// records whose PROCEDENCIA is "PROCEDENCIA_CCAA". For any other origin these
			// addressing fields stay unset, and the intermediation entity lookup below, which
			// needs CAM_DIR_COD_POS, is then skipped unless a demand supplies one.
			if (oInfoPfsDatos.get("PROCEDENCIA") != null
					&& oInfoPfsDatos
							.get("PROCEDENCIA")
							.equals(
									"PROCEDENCIA_CCAA")) {
				oInfoDirDatos.put("CAM_DIR_VIA",
						oInfoPfsDatos
								.get("CAM_PFS_TIP_VIA_RES"));
				oInfoDirDatos.put("CAM_DIR_NOM_VIA",
						oInfoPfsDatos
								.get("CAM_PFS_NOM_VIA_RES"));
				oInfoDirDatos.put("CAM_DIR_NUM_VIA",
						oInfoPfsDatos
								.get("CAM_PFS_NUM_VIA_RES"));
				oInfoDirDatos.put("CAM_DIR_BIS_DUP",
						oInfoPfsDatos
								.get("CAM_PFS_BIS_DUP_RES"));
				oInfoDirDatos.put("CAM_DIR_ESC",
						oInfoPfsDatos.get("CAM_PFS_ESC_RES"));
				oInfoDirDatos.put("CAM_DIR_PIS",
						oInfoPfsDatos.get("CAM_PFS_PIS_RES"));
				oInfoDirDatos.put("CAM_DIR_LET",
						oInfoPfsDatos
								.get("CAM_PFS_LET_NUM_PUE_RES"));
				oInfoDirDatos.put("CAM_DIR_PRO",
						oInfoPfsDatos.get("CAM_PFS_PRO_RES"));
				oInfoDirDatos.put("CAM_DIR_MUN",
						oInfoPfsDatos.get("CAM_PFS_MUN_RES"));
				oInfoDirDatos.put("CAM_DIR_LOC",
						oInfoPfsDatos.get("CAM_PFS_LOC_RES"));
				oInfoDirDatos.put("CAM_DIR_ENT_SIN",
						oInfoPfsDatos
								.get("CAM_PFS_ENT_SNG_RES"));
				oInfoDirDatos.put("CAM_DIR_COD_POS",
						oInfoPfsDatos.get("CAM_PFS_CPS_RES"));
				oInfoDirDatos.put("CAM_DIR_TLF",
						oInfoPfsDatos
								.get("CAM_PFS_TLF_CON_1"));
			}
			// Obtener datos de demanda
			oInfoDemDatos = ejbFachadaDem
					.consultarDemDireccionamientoParametros(
							(String) oInfoPfsPantalla
									.get("CAM_PFS_TIP_DOC"),
							(String) oInfoPfsPantalla
									.get("CAM_PFS_NUM_DOC"),
							(String) oInfoPfsPantalla
							.get("CAM_PFS_LET_DOC"),
							m_isu, 
							m_iip.getModulo(),
							m_iip.getProceso());

			// The demand was looked up with the document typed on screen, not the one returned by
			// PFS. A null result, or one whose errors contain "NO HAY PRIVILEGIOS", is swapped for
			// the placeholder from UtilesDem.getInfoDemInexistente, so later checks see a demand
			// object that reports it does not exist.
			if (oInfoDemDatos == null || oInfoDemDatos.getErrores().contains("NO HAY PRIVILEGIOS")) {
				oInfoDemDatos = oUtilesDem.getInfoDemInexistente();
			}
		} /* Es remoto */
		else {
			// Person not in the local data: the default InfoDir keeps its "NO_EXISTE" error and
			// gets the document fields from PFS. Name and first surname come from the screen, and
			// only when they were typed. No demand is consulted, so oInfoDemDatos stays null.
			oInfoDirDatos.put("CAM_PFS_TIP_DOC",
					oInfoPfsDatos.get("CAM_PFS_TIP_DOC"));
			oInfoDirDatos.put("CAM_PFS_LET_DOC",
					oInfoPfsDatos.get("CAM_PFS_LET_DOC"));
			oInfoDirDatos.put("CAM_PFS_NUM_DOC",
					oInfoPfsDatos.get("CAM_PFS_NUM_DOC"));
			if (oInfoPfsPantalla.get("CAM_PFS_NOM") != null) {
				oInfoDirDatos.put("CAM_DIR_NOM", oInfoPfsPantalla
						.get("CAM_PFS_NOM"));
			}
			if (oInfoPfsPantalla.get("CAM_PFS_APE_1") != null) {
				oInfoDirDatos.put("CAM_DIR_APE_1", oInfoPfsPantalla
						.get("CAM_PFS_APE_1"));

			}
		}

		// Si no existe en PFS o procede de SEPE, sin demanda, se elige un direccionamiento de la lista
		if (bRetorno 
				&& (oInfoPfsDatos==null || !oInfoPfsDatos.getExiste() 
						|| (oInfoPfsDatos.get("PROCEDENCIA") != null && oInfoPfsDatos
							.get("PROCEDENCIA").equals(
									"PROCEDENCIA_SEPE"))) && (oInfoDemDatos == null || !oInfoDemDatos.getExiste())
				&& (aInfoDir != null && !aInfoDir.isEmpty())) {
			/*
			 * Se elige el InfoDir de la lista comparando la fecha
			 * de direccionamiento
			 */
			oInfoDirDatos = (InfoDir) aInfoDir.get(0);
			String fechaAux = (String) oInfoDirDatos
					.get("CAM_DIR_FEC_DIR");

			if (myLog.isDebugEnabled())
				myLog.debug("Fecha 1:" + fechaAux);
			Fecha fAux = new Fecha(fechaAux);

			for (int i = 1; i < aInfoDir.size(); i++) {
				InfoDir infoDirAux = (InfoDir) aInfoDir.get(i);
				fechaAux = (String) infoDirAux
						.get("CAM_DIR_FEC_DIR");

				if (myLog.isDebugEnabled())
					myLog.debug("Fecha 2:" + fechaAux);
				if (fechaAux != null) {
					Fecha fAux2 = new Fecha(fechaAux);

					if (fAux.comparaFechas(fAux2,
							true) > 0) {
						fAux = fAux2;
						oInfoDirDatos = infoDirAux;

						if (myLog.isDebugEnabled())
							myLog.debug("InfoDir Elegido"
									+ oInfoDirDatos);
					}
				}
			}
			if (myLog.isDebugEnabled())
				myLog.debug("InfoDir Elegido" + oInfoDirDatos);
			/* Se comprueba si el código postal tiene CA o provincia asociada. */
			String codPos = (String) oInfoDirDatos
					.get("CAM_DIR_COD_POS");
			InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV
					.getInfoAmbito(codPos,
							7);

			if (oAmbitoGeografico != null) {
				String provincia = oAmbitoGeografico
						.getCodProvincia();
				oInfoDirDatos.put("CAM_DIR_PRO", provincia);
				String isla = oAmbitoGeografico.getCodIsla();
				oInfoDirDatos.put("CAM_DIR_ISL", isla);
			}
		}

		Entidades entidad = new Entidades();
		String idEG = m_isu.getIdEntidadGestora();

		String codEG = null;
		HashMap hEGDir = new HashMap();
		HashMap hEGAux = new HashMap();

		/*
		 * Se comprueba si el centro colaborador es también Oficina de
		 * Intermediación o no y si hay o no hay parametrización. Y se rellena
		 * el hashmap correspondiente
		 */
		String tipoEG = entidad.obtenerTipoCentroEG(idEG);
		// The DMD_DIR_CEN_COL parameter selects how the entity data is filled: with "S" and a user
		// entity of type "03", only that entity's code goes into "EG". Otherwise codEG stays null
		// and "hEGDir" is filled instead.
		String paramCC = oIntTV.getValor("DMD_DIR_CEN_COL");
		if (tipoEG != null && tipoEG.equalsIgnoreCase("03")
				&& paramCC != null && paramCC.equalsIgnoreCase("S")) {
			InfoEntidad infoEG = entidad.getInfoEntidad(idEG);
			codEG = (String) infoEG.get("CAM_SEG_ETG_COD");
		} else {
			Map hEGAuxI = new HashMap();
			// The map built on the previous line is replaced by obtenerEG's result, a map from
			// entity code to display value that may be empty if obtenerEG failed.
			hEGAuxI = (HashMap) this.obtenerEG();
			Iterator it = hEGAuxI.keySet().iterator();
			// One connection is opened and shared by every esVigenteEG check in the loop, then
			// closed in the finally block. A failure while closing is deliberately ignored so it
			// cannot hide the loop's own outcome.
			Connection conn = FactoriaConexiones.getConnection(false);
			try {
			while (it.hasNext()) {
				String codiEG = (String) it.next();
				String identEG = entidad
						.obtenerIdEntidadGestora(codiEG);
				// Only entities that esVigenteEG accepts on the shared connection are kept, each
				// with the value obtenerEG gave for its code. If any check throws, putAll below is
				// never reached, hEGDir stays empty and the exception goes to the outer catch.
				if (entidad.esVigenteEG(identEG, conn)) {
					hEGAux.put(codiEG, hEGAuxI.get(codiEG));
				}
			}
			hEGDir.putAll(hEGAux);
			} finally {
			try {
				conn.close();
			} catch (Exception ee) {/* No se hace nada */
			}
			}
		}
		
		// Obtenemos los datos de intermediación laboral
		ArrayList aInfoEntIA = new ArrayList();
		// At most one intermediation entity is listed. An existing demand with
		// CAM_DEM_ID_ENT_GES_IA wins. Without one, an addressing with a postal code yields either
		// the user's own entity, when its type is "05", or the zone entity for that postal code
		// and municipality. Otherwise the list stays empty.
		if (oInfoDemDatos != null && oInfoDemDatos.getExiste()
				&& oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA") != null) {
			String idEGIns = (String) oInfoDemDatos
					.get("CAM_DEM_ID_ENT_GES_IA");
			Map infoEG = entidad.obtenerDireccionEG(idEGIns);
			InfoEntidad infoEnt = entidad.getInfoEntidad(idEGIns);
			// Here the address map is the base and the InfoEntidad fields overwrite any shared
			// keys. The branch below merges the other way, so address values win there.
			infoEG.putAll(infoEnt);
			aInfoEntIA.add(infoEG);
		} else if (oInfoDirDatos != null
				&& (String) oInfoDirDatos.get("CAM_DIR_COD_POS") != null) {
			String idEntGestInsc = null;
			if (entidad.obtenerTipoCentroEG(m_isu.getIdEntidadGestora())
					.equalsIgnoreCase("05")) {
				idEntGestInsc = m_isu.getIdEntidadGestora();
			} else {
				UtilesServidorDemEtg utilServDemEtg = new UtilesServidorDemEtg();
				InfoEntidad infoEntidad = utilServDemEtg
						.obtenerEGZonaParaDirecc(m_iip, m_isu,
								(String) oInfoDirDatos
										.get("CAM_DIR_COD_POS"),
								(String) oInfoDirDatos
										.get("CAM_DIR_MUN"), false);
				if (myLog.isDebugEnabled())
					myLog.debug("Id. EG insc/ads. ---> "
							+ infoEntidad.get("CAM_SEG_ETG_ID"));
				// The zone lookup is run with false as its last argument, and only the
				// "CAM_SEG_ETG_ID" of the entity it returns is used from here on.
				idEntGestInsc = (String) infoEntidad
						.get("CAM_SEG_ETG_ID");
				// Borramos el error. En este caso no queremos que lo muestre
				m_iip.getMapaMsgAdvertencias().eliminaError(
						"ARDEM0001");
			}
			if (idEntGestInsc != null) {
				Map dirEG = entidad.obtenerDireccionEG(idEntGestInsc);
				InfoEntidad infoEntIA = entidad
						.getInfoEntidad(idEntGestInsc);
				// Address fields from obtenerDireccionEG overwrite any same-named fields of the
				// entity record before it is listed.
				infoEntIA.putAll(dirEG);
				aInfoEntIA.add(infoEntIA);
			}
		}

		// Se re-establece el oInfoProceso
		m_iip.getDatos().clear();

		/* Se crea el hastable que contendrá la información. */
		HashMap hDatos = new HashMap();
		// The screen map is discarded and replaced by this single map with six keys. Anything the
		// screen sent that is not copied here does not reach prepararTransferenciaConsulta or the
		// next screen.
		hDatos.put("infoPfs", oInfoPfsDatos);
		hDatos.put("infoDem", oInfoDemDatos);
		hDatos.put("infoDir", oInfoDirDatos);
		hDatos.put("EG", codEG);
		hDatos.put("hEGDir", hEGDir);
		hDatos.put("aInfoEntIA", aInfoEntIA);
		if (myLog.isDebugEnabled())
			myLog.debug("Datos consultados" + hDatos);
		m_iip.addDatos(hDatos);
		
		} catch (Exception e) {
			// Because the data list is replaced only as the last step, an exception leaves the
			// screen map as element 0, and it is logged along with the ERDEM0168 error.
			myLog.error("consultaDireDir(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0), e);
			m_iip.getMapaMsgErrores().addError("ERDEM0168");
			bRetorno = false;
		}finally{
			// Se remueve el ejb de consultasLocal
			if (ejbFachadaDem != null) {
			  // The facade is obtained only after the confidentiality check, so the early returns
			  // above reach this finally with a null reference and nothing is removed.
			  ejbFachadaDem.remove();
			}
		}
		return bRetorno;
	}
	/**
	 * @return boolean
	 */
	private boolean prepararTransferenciaConsulta(){
		// Decides whether the consultation may continue to the "demdiredir" action in module DEM.
		// It also rewrites "infoDem" so that cancelled or candidate demands reach the next screen
		// as no demand. Any failure leaves the module set and the action empty.
		boolean bRetorno = true;
		try{
			HashMap hDatos = (HashMap) m_iip.getDatos(0);

			/* Se obtiene el obj. InfoDem almacenado. */
			InfoDem oInfoDem = (InfoDem) hDatos.get("infoDem");
			/* Se inicializa el módulo destino. */
			hDatos.put("moduloDest", "DEM");
			/* Se inicializa la acción destino. */
			hDatos.put("accionDest", "demdiredir");
			//Si hay errores no se realiza la transferencia
			if (m_iip.getMapaMsgErrores() != null
					&& !m_iip.getMapaMsgErrores().isEmpty()) {
				// Errors already recorded only clear bRetorno here. The state checks below require
				// bRetorno, so with earlier errors a cancelled or candidate demand is kept as it
				// is.
				bRetorno = false;
			}
			InterfaceTV oIntTV = m_iip.getInterfaceTV();
			// DMD_DIR_DMD_INS "S" admits only demands of origin "PROCEDENCIA_CCAA" and rejects a
			// missing demand with ERDEM0077. Any other value lets a missing demand through.
			// Example: "S" with a cancelled CCAA demand passes the origin check, gets IRDEM0022
			// and continues with no demand.
			String paramDire = oIntTV.getValor("DMD_DIR_DMD_INS");
			// Si no existe demanda y se cargan solo demandantes vigentes no redirigimos:
			// DMD_DIR_DMD_INS = 'S' SOLO DEMANDANTES INSCRITOS
			// --> no existe demanda o prc diferente de CCAA --> no redirigir
			// Si no existe demanda y se cargan todos los demandantes redirigimos:
			// DMD_DIR_DMD_INS = 'N' TODOS DEMANDANTES
			// --> no existe demanda --> redirigir; --> demanda cancelada (estado 'N') o candidata (estado 'O') --> redirigir
			
			//Si existe demanda
			if (oInfoDem != null && oInfoDem.getExiste()) {
				// Comprobar si la demanda proviene de CCAA
				if (oInfoDem!=null
						&& paramDire.equalsIgnoreCase("S")
						&& !oInfoDem.getProcedencia()
						.equalsIgnoreCase("PROCEDENCIA_CCAA")) {
					// No está inscrita en CCAA --> no redirigir
					myLog.warn("Es demanda no inscrita en CA");
					// A demand from any origin other than CCAA is rejected while only registered
					// applicants are allowed, and this also stops the state checks below.
					m_iip.getMapaMsgErrores().addError("ERDEM0077");
					bRetorno = false;
				}
				
				// Comprobar estado de la demanda 
				if (bRetorno && ((String) oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("N")){
					// Demanda Cancelada --> redirigir como si no existiera demanda
					myLog.warn("Demanda cancelada");
					// Cancelled state "N": an informative message is added and the demand is
					// dropped, so the next screen treats the person as having no demand. The
					// destination is not blanked.
					m_iip.getMapaMsgInformativos().addError("IRDEM0022");
					oInfoDem=null;
				}
				else if (bRetorno && ((String) oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("O")){
					// Demanda Candidata --> redirigir
					myLog.warn("Demanda candidata");
					// Candidate state "O" drops the demand in the same way but without any
					// message.
					oInfoDem=null;
				}
			} 
			else{
				// Demanda nueva --> redirigir si DMD_DIR_DMD_INS = 'N' TODOS DEMANDANTES
				if (paramDire.equalsIgnoreCase("S")) {
					// A person with no demand is rejected only under the "S" setting. With any
					// other value the person goes through to be addressed as new.
					m_iip.getMapaMsgErrores().addError("ERDEM0077");
					bRetorno = false;
				}
			}
			// Writes the possibly nulled demand back, since the local variable alone would not
			// change what the next screen reads.
			hDatos.put("infoDem", oInfoDem);			
			// Any failure, whether earlier errors or a rule above, blanks accionDest, which keeps
			// the user on the current screen.
			if (!bRetorno) {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			}
			if(myLog.isDebugEnabled()){
				myLog.debug("accionDest" + hDatos.get("accionDest"));
			}
		}catch(Exception e){
			// If the failure came from reading element 0 itself, this second read throws too and
			// the exception leaves the method uncaught.
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error("prepararTransferenciaConsulta(). Excepción.\n hDatos:" + hDatos);
			/* Se inicializa el módulo destino. */
			hDatos.put("moduloDest", "DEM");
			/* Se inicializa la acción destino. */
			hDatos.put("accionDest", "");
			bRetorno = false;
		}
		return bRetorno;
	}
	/**
	 * @return boolean
	 * @throws Exception 
	 */
	private boolean consultaObtCaleEG() throws Exception{
		// Loads an entity's calendar for the appointment screen. Input keys are "infoEnt",
		// "esProtegida", "CAM_SEG_ETG_FEC_INI"/"FIN", "indUrg" and "ORIGEN_CONS_DISP". The dates
		// are adjusted first and the entity validated, and only if it passes are the calendar, the
		// interviewer names and existing addressings for the calendar dates loaded.
		boolean bRetorno = true;
		EJBFachadaDemanda ejbFachadaDem = null;
		try{
			if(myLog.isDebugEnabled()) {
				myLog.debug("Dentro de consultaObtCaleEG");
			}
		    Entidades entidad = new Entidades();
			HashMap hDatosAux = (HashMap) m_iip.getDatos(0);
			InfoEntidad oInfoEnt = (InfoEntidad) hDatosAux.get("infoEnt");
		    String esProtegida = (String) hDatosAux.get("esProtegida");

		    String fechaInicio = (String) hDatosAux.get("CAM_SEG_ETG_FEC_INI");
		    String fechaFin =(String) hDatosAux.get("CAM_SEG_ETG_FEC_FIN");
		    String indUrg = (String) hDatosAux.get("indUrg");

		    //Se comprueba que la fechaInicio seleccionada no sea anterior al día actual
		    Fecha fFechaSis = new Fecha();
		    Fecha fFechaInicio = new Fecha(fechaInicio);
			// A start date earlier than today, compared by day, is replaced by today's date string
			// and written back, so the screen shows the date actually used.
			if (fFechaInicio.comparaFechas(fFechaSis, true)<0) {
				fechaInicio = fFechaSis.toString();
				hDatosAux.put("CAM_SEG_ETG_FEC_INI", fechaInicio);
			}
		  //Se comprueba que las fechas introducidas están dentro del rango permitido. 
			if (indUrg.equalsIgnoreCase("N")){
		    	HashMap hFechas = this.obtenerFechasInicioFin (fechaInicio, fechaFin);
		    	fechaInicio = (String) hFechas.get("fechaInicio");
		    	fechaFin = (String) hFechas.get("fechaFin");
				hDatosAux.put("CAM_SEG_ETG_FEC_INI", fechaInicio);
		    	hDatosAux.put("CAM_SEG_ETG_FEC_FIN", fechaFin);
		    }   
		    
			String idEntidad = (String) oInfoEnt.get("CAM_SEG_ETG_ID");
			if (myLog.isDebugEnabled())
				myLog.debug("idEntidad:" + idEntidad);
			if (myLog.isDebugEnabled())
				myLog.debug("fechaInicio:" + fechaInicio);
			if (myLog.isDebugEnabled())
				myLog.debug("fechaFin:" + fechaFin);
			
			Entidades entidades = new Entidades();
			String origenConsultaDispCalEG = (String)hDatosAux.get("ORIGEN_CONS_DISP");
			if(myLog.isDebugEnabled()) {
				myLog.debug("origenConsultaDispCalEG:" + origenConsultaDispCalEG);
			}
			// The validations run when ORIGEN_CONS_DISP is missing or "N" and are skipped for any
			// other value. They run in order, current validity, closure on the start date and then
			// suspension, and the first failure adds its own error and stops the rest.
			if (origenConsultaDispCalEG == null ||
					(origenConsultaDispCalEG != null && origenConsultaDispCalEG.equals("N"))){
			if (!entidad.esVigenteEG(idEntidad)) {
				m_iip.getMapaMsgErrores().addError("ERDEM0004");
				bRetorno = false;
			}
		    
		    if (bRetorno && entidad.estaCerradaEG(idEntidad, fechaInicio)){
	       		m_iip.getMapaMsgErrores().addError("ERDEM0178");
	       		bRetorno = false;
	    	}
		    
			if (bRetorno && !entidad.noSuspendidaEG(idEntidad)){
			       m_iip.getMapaMsgErrores().addError("ERDEM0161");
			       bRetorno = false;
			}
			}
			// When validation fails, the screen's infoEnt is put back unchanged and no calendar,
			// "entrevistadores" or "aInfoDirFec" keys are added.
			if (bRetorno){
				oInfoEnt = entidades.consultaEntidadCalendario(idEntidad, fechaInicio, fechaFin,
						m_isu);
				//es entidad protegida se cogerán los tutores si no, solo los entrevistadores
			Usuarios usu = new Usuarios();
	    	ArrayList aEntr = null;
	    	// "S" in esProtegida loads tutors' calendars; any other value, including null, loads
	    	// the entity's interviewers.
	    	if (esProtegida != null && esProtegida.equalsIgnoreCase("S")){
	    		aEntr = (ArrayList)usu.consultarCalendarioEntrevistadoresTutores(idEntidad, fechaInicio, fechaFin, m_isu);
	    	}
	    	else{
	    		aEntr = (ArrayList)usu.consultarCalendarioEntrevistadoresEntidadGestora(idEntidad, fechaInicio, fechaFin, m_isu);
	    	}
	    	HashMap hEntr = new HashMap();
	    	// Builds a map from user id to display name "APE_1 APE_2, NOM", so surnames "X", "Y"
	    	// and name "Z" give "X Y, Z". A user listed twice keeps a single entry.
	    	for(int i=0;i<aEntr.size();i++){
	    		HashMap hEntrAux = (HashMap)aEntr.get(i);
	    		String idEntr = (String)hEntrAux.get("CAM_SEG_USR_ID");
	    		// Each id is parsed as a BigDecimal to fetch the user, so a non-numeric id throws
	    		// and the whole query ends in ERDEM0168.
	    		InfoUsuario infoUsuAux = usu.getInfoUsuario(new BigDecimal(idEntr));
	    		String nombre = (String)infoUsuAux.get("CAM_SEG_USR_APE_1") + " " +
	    		(String)infoUsuAux.get("CAM_SEG_USR_APE_2") + ", " +
	    		(String)infoUsuAux.get("CAM_SEG_USR_NOM");
	    		hEntr.put(idEntr, nombre);
	    	}
	    	if(myLog.isDebugEnabled()) {
				myLog.debug("oInfoEnt" + oInfoEnt);}
	        ArrayList calendario = (ArrayList) oInfoEnt.getCalendarioEntidadGestora();
	        ArrayList aFechasCalendario = new ArrayList();
	        // Only the CAM_SEG_FEC_CAL value of each calendar row is collected. These dates are
	        // what the facade uses to find addressings already made on the entity's calendar days.
	        for(int i=0;i<calendario.size();i++){
	        	HashMap hCaleAux = (HashMap)calendario.get(i);
	        	aFechasCalendario.add(hCaleAux.get("CAM_SEG_FEC_CAL"));
	        }
			if(myLog.isDebugEnabled()) {
				myLog.debug("hDatosAux" + hDatosAux);}
			ArrayList aInfoDirFec = new ArrayList();
				ejbFachadaDem = FactoriaDemanda
						.getFachadaDemanda();
				aInfoDirFec = (ArrayList)ejbFachadaDem.consultarDirMantenimientoCalendarioEG(idEntidad, aFechasCalendario, m_isu);
			hDatosAux.put("aInfoDirFec", aInfoDirFec);
			hDatosAux.put("entrevistadores", hEntr);
	    	if(myLog.isDebugEnabled()) {
				myLog.debug("errores" + m_iip.getMapaMsgErrores());}
			if(myLog.isDebugEnabled()) {
				myLog.debug("oInfoEntBD" + oInfoEnt);}
			}
	        // The same screen map, now modified in place, goes back as the only data element.
	        // Callers therefore keep every key the screen sent plus the ones added here.
	        hDatosAux.put("infoEnt", oInfoEnt);
		    m_iip.getDatos().clear();
		    m_iip.addDatos(hDatosAux);
		}catch(Exception e){
			// The exception is not logged and the data list is left as it was. Only ERDEM0168
			// tells the caller something failed.
			myLog.error("consultaObtCaleEG(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0));
					m_iip.getMapaMsgErrores().addError("ERDEM0168");
			bRetorno = false;
		}finally{
			// Se remueve el ejb de consultasLocal
			if (ejbFachadaDem != null) {
				ejbFachadaDem.remove();
			}
		}
		return bRetorno;
	}
	/**
	 * @return boolean
	 * @throws Exception 
	 */
	private boolean consultaCaleEG() throws Exception{
		// Reloads one calendar for a screen already holding the entity. With no "idEntr" it reads
		// the entity's calendar and its interviewers. With an "idEntr" it reads that interviewer's
		// calendar. Either way the existing addressings for the calendar dates are stored under
		// "aInfoDirFec".
		boolean bRetorno = true;
		EJBFachadaDemanda ejbFachadaDem = null;
		try{
			if(myLog.isDebugEnabled()) {
				myLog.debug("Dentro de consultaCaleEG");
			}
			//Se recuperan los datos de la pantalla
			HashMap hDatosAux = (HashMap) m_iip.getDatos(0);
			
			if(myLog.isDebugEnabled()) {
				myLog.debug("hDatosAux" + hDatosAux);}
			
			//Se recuperan los datos del centro y los del formulario
			InfoEntidad oInfoEnt = (InfoEntidad) hDatosAux.get("infoEnt");
			String indUrg = (String) hDatosAux.get("indUrg");
			String idEntr = (String) hDatosAux.get("idEntr");
		    String esProtegida = (String) hDatosAux.get("esProtegida");

		    String fechaInicio = (String) hDatosAux.get("CAM_SEG_ETG_FEC_INI");
		    String fechaFin =(String) hDatosAux.get("CAM_SEG_ETG_FEC_FIN");
		    //Se comprueba que la fechaInicio seleccionada no sea anterior al día actual
		    Fecha fFechaSis = new Fecha();
			Fecha fFechaInicio = new Fecha(fechaInicio);
			// Same adjustment as in consultaObtCaleEG: a start before today becomes today, and
			// only non-urgent requests are then bounded by the configured window.
			if (fFechaInicio.comparaFechas(fFechaSis, true)<0) {
				fechaInicio = fFechaSis.toString();
				hDatosAux.put("CAM_SEG_ETG_FEC_INI", fechaInicio);
			}
		  //Se comprueba que las fechas introducidas están dentro del rango permitido. 
			if (indUrg.equalsIgnoreCase("N")){
		    	HashMap hFechas = this.obtenerFechasInicioFin (fechaInicio, fechaFin);
		    	fechaInicio = (String) hFechas.get("fechaInicio");
		    	fechaFin = (String) hFechas.get("fechaFin");
				hDatosAux.put("CAM_SEG_ETG_FEC_INI", fechaInicio);
		    	hDatosAux.put("CAM_SEG_ETG_FEC_FIN", fechaFin);
		    }   
			String idEntidad = (String) oInfoEnt.get("CAM_SEG_ETG_ID");
	        ArrayList calendario = new ArrayList();
	        // Names the key each calendar row is read by when the date list is built below. Entity
	        // rows use CAM_SEG_FEC_CAL, and the interviewer branch switches it to
	        // CAM_SEG_USR_FEC_CAL.
	        String campoCalendario = "CAM_SEG_FEC_CAL";
	       
	        //en este caso se recorre el centro
	        if (idEntr == null){
				if(myLog.isDebugEnabled()) {
					myLog.debug("idEntidad " + idEntidad);}
				if(myLog.isDebugEnabled()) {
					myLog.debug("fechaInicio " + fechaInicio);}
				if(myLog.isDebugEnabled()) {
					myLog.debug("fechaFin " + fechaFin);}
				
				Entidades entidades = new Entidades();
		    	// Only the calendar aggregate of this fresh query is copied into the screen's
		    	// infoEnt, so the entity fields the screen already holds are preserved.
		    	InfoEntidad oInfoEntCal = entidades.consultaEntidadSoloCalendario(idEntidad, fechaInicio, fechaFin,
		    			m_isu);
				if(myLog.isDebugEnabled()) {
					myLog.debug("oInfoEntCal" + oInfoEntCal);}
				
				//Se copian los datos del calendario
				oInfoEnt.put("AGR_SEG_CAL_ENT_GES", oInfoEntCal.get("AGR_SEG_CAL_ENT_GES"));
				hDatosAux.put("infoEnt", oInfoEnt);
				
		        calendario = (ArrayList) oInfoEnt.getCalendarioEntidadGestora();
		        // Interviewer names are loaded only when the entity has calendar days. An empty
		        // calendar adds ERDEM0168, but processing goes on with an empty date list.
		        if (calendario != null && !calendario.isEmpty()){
		        	//es entidad protegida se cogerán los tutores si no, solo los entrevistadores
					Usuarios usu = new Usuarios();
			    	ArrayList aEntr = null;
			    	if (esProtegida != null && esProtegida.equalsIgnoreCase("S")){
			    		aEntr = (ArrayList)usu.consultarCalendarioEntrevistadoresTutores(idEntidad, fechaInicio, fechaFin, m_isu);
			    	}
			    	else{
			    		aEntr = (ArrayList)usu.consultarCalendarioEntrevistadoresEntidadGestora(idEntidad, fechaInicio, fechaFin, m_isu);
			    	}
			    	HashMap hEntr = new HashMap();
			    	for(int i=0;i<aEntr.size();i++){
			    		HashMap hEntrAux = (HashMap)aEntr.get(i);
			    		String idEntrAux = (String)hEntrAux.get("CAM_SEG_USR_ID");
			    		InfoUsuario infoUsuAux = usu.getInfoUsuario(new BigDecimal(idEntrAux));
			    		String nombre = (String)infoUsuAux.get("CAM_SEG_USR_APE_1") + " " +
			    		(String)infoUsuAux.get("CAM_SEG_USR_APE_2") + ", " +
			    		(String)infoUsuAux.get("CAM_SEG_USR_NOM");
			    		hEntr.put(idEntrAux, nombre);
			    	}
			    	hDatosAux.put("entrevistadores", hEntr);
		        }
		        else{
		        	m_iip.getMapaMsgErrores().addError("ERDEM0168");
		        }
	        }
	        //en este caso se recorre el entrevistador
	        else{
	        	// Interviewer branch: the user is loaded by id to get the document fields, and
	        	// those fields, together with the entity and the dates, select that interviewer's
	        	// calendar.
	        	campoCalendario = "CAM_SEG_USR_FEC_CAL";
				//obtener el resto de datos de entrevistador a Mostrar y su calendario
				Usuarios usu = new Usuarios();
				InfoUsuario oInfoUsu = usu.getInfoUsuario(new BigDecimal(idEntr));
				if(myLog.isDebugEnabled()) {
					myLog.debug("oInfoUsu" + oInfoUsu);
				}

				fFechaInicio = new Fecha(fechaInicio);
				
				//La fecha de inicio debe ser día anterior porque se podría coger una fecha en vez del 
				//día actual y podría seleccionar un día anterior al actual (aunque el calendario estuviera disponible)
				fFechaInicio.sumaDias(-1);
				// Example: a start on day D is sent as D-1. The day is subtracted from the already
				// adjusted start date, and the string is produced with fechaAString rather than
				// toString.
				fechaInicio = fFechaInicio.fechaAString();
				
				oInfoUsu = usu.consultarEntrMantenimientoCalendario(
						(String) oInfoUsu
								.get("CAM_SEG_USR_TIP_DOC"),
						(String) oInfoUsu
								.get("CAM_SEG_NUM_DOC"),
						(String) oInfoUsu
								.get("CAM_SEG_LET_DOC"),
						idEntidad, fechaInicio, fechaFin,
						m_isu);
				if(myLog.isDebugEnabled()) {
					myLog.debug("oInfoUsu" + oInfoUsu);
				}
				if (oInfoUsu!=null){
				calendario = (ArrayList) oInfoUsu
						.getCalendarioEntrevistador();
				}
				// A missing or empty calendar adds ERDEM0169 and "infoUsu" is not stored. The
				// facade below is still called, with an empty date list.
				if (calendario == null
						|| (calendario != null && calendario
								.isEmpty())) {
						m_iip.getMapaMsgErrores().addError(
								"ERDEM0169");
				}
				else {
					hDatosAux.put("infoUsu", oInfoUsu);	
				}				
	        }
	        
	        ArrayList aFechasCalendario = new ArrayList();
	        // The null check in the loop condition covers the case where the interviewer query
	        // returned no user.
	        for(int i=0;calendario != null && i<calendario.size();i++){
	        	HashMap hCaleAux = (HashMap)calendario.get(i);
	        	aFechasCalendario.add(hCaleAux.get(campoCalendario));
	        }
			ArrayList aInfoDirFec = new ArrayList();
			
			ejbFachadaDem = FactoriaDemanda
					.getFachadaDemanda();
			aInfoDirFec = (ArrayList)ejbFachadaDem.consultarDirMantenimientoCalendarioEG(idEntidad, aFechasCalendario, m_isu);
			hDatosAux.put("aInfoDirFec", aInfoDirFec);
	    	if(myLog.isDebugEnabled()) {
				myLog.debug("errores" + m_iip.getMapaMsgErrores());}
			if(myLog.isDebugEnabled()) {
				myLog.debug("oInfoEntBD" + oInfoEnt);}
		    // As in consultaObtCaleEG, the updated screen map becomes the single data element.
		    m_iip.getDatos().clear();
		    m_iip.addDatos(hDatosAux);
		}catch(Exception e){
			myLog.error("consultaCaleEG(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0));
					// This method reports exceptions as ERDEM0002, while consultaObtCaleEG uses
					// ERDEM0168 for the same situation.
					m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		}finally{
			// Se remueve el ejb de consultasLocal
			if (ejbFachadaDem != null) {
				ejbFachadaDem.remove();
			}
		}
		return bRetorno;
	}
	/**
	 * @return boolean
	 */
	private boolean prepararTransferenciaConsultaEG(){
		// Fixes module DEM and first sets an empty action. "demobtageenti" replaces it only when
		// the error map is empty, so any error from the calendar queries keeps the user on the
		// current screen.
		boolean bRetorno = true;
		try{
			if(myLog.isDebugEnabled()){
				myLog.debug("Dentro de prepararTransferenciaConsultaEG");
			}
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			/* Se inicializa el módulo destino. */
			hDatos.put("moduloDest", "DEM");
			/* Se inicializa la acción destino. */
			hDatos.put("accionDest", "");
			if(m_iip.getMapaMsgErrores().isEmpty()){
				hDatos.put("accionDest", "demobtageenti");
			}
		}catch(Exception e){
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error("prepararTransferenciaConsultaEG(). Excepción.\n hDatos:" + hDatos);
			/* Se inicializa el módulo destino. */
			hDatos.put("moduloDest", "DEM");
			/* Se inicializa la acción destino. */
			hDatos.put("accionDest", "");
			bRetorno = false;
		}
		return bRetorno;
	}
	/**
	 * Método para obtener las Entidades Gestoras.
	 * @return Map
	 */
	private Map obtenerEG(){
		// Builds the code-to-name map of selectable entities from one of two sources chosen by
		// DMD_DIR_CEN_COL. On an exception it adds ERDEM0002 and returns whatever had been
		// gathered, possibly an empty map.
		HashMap hEG = new HashMap();
		try{
			Entidades entidad = new Entidades();
			String idEG = m_isu.getIdEntidadGestora();
			InterfaceTV oTV = m_iip.getInterfaceTV();
			String paramCC = oTV.getValor("DMD_DIR_CEN_COL");
			if(paramCC!=null && paramCC.equalsIgnoreCase("S")){
				String tipoEG = entidad.obtenerTipoCentroEG(idEG);
				// With "S": all entities classified "03", plus the user's own entity keyed by its
				// code with its commercial name when its type is "02", "05" or "04". A null
				// classification result is replaced by an empty map so that put can follow.
				hEG = (HashMap)entidad.getEntidadesPorClasificacion("03");
				if(hEG==null){
					hEG = new HashMap();
				}
				if(myLog.isDebugEnabled()) {
					myLog.debug("tipEG " + tipoEG);}
				if(tipoEG != null && (tipoEG.equals("02") ||
					tipoEG.equals("05") || tipoEG.equals("04"))){
					InfoEntidad infoEG = entidad.getInfoEntidad(idEG);
					String codEG = (String) infoEG.get("CAM_SEG_ETG_COD");
					String nomCom = (String) infoEG.get("CAM_SEG_ETG_NOM_COM");
					hEG.put(codEG, nomCom);
				}
			}else{
				// With any other value, the entries come from the InterfaceTV elements "ENTIGEES"
				// for the field CAM_DIR_ETG_CIT.
				Map hEGAux = oTV.getElementos("ENTIGEES", "CAM_DIR_ETG_CIT");
				hEG.putAll(hEGAux);
			}
		}catch(Exception e){
			myLog.error("obtenerEG(). Excepción.\n m_isu.getIdEntidadGestora():" + m_isu.getIdEntidadGestora());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return hEG;
	}
	/**
	 * Método para realizar el procesamiento de el direccionamiento.
	 * @return InterfaceInfoProceso
	 */
	private InterfaceInfoProceso procesarDireccionamiento(){
		// Runs direccionamientoDem and ignores its result. The outcome reaches the caller through
		// m_iip's messages and the "accionDest" key.
		try{
			if(myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarDireccionamiento");
			}
			direccionamientoDem();
			if(myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarDireccionamiento" + m_iip.getDatos());
			}
		}catch(Exception e){
			myLog.error("procesarDireccionamiento(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}
	/**
	 * Método para realizar el procesamiento de el direccionamiento del tutor.
	 * @return InterfaceInfoProceso
	 */
	private InterfaceInfoProceso procesarDireccionamientoTutor(){
		// Same as procesarDireccionamiento but for the tutor flow, which takes the person's
		// document from "infoPfs".
		try{
			if(myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarDireccionamientoTutor");
			}
			direccionamientoDemTutor();
			if(myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarDireccionamientoTutor" + m_iip.getDatos());
			}
		}catch(Exception e){
			myLog.error("procesarDireccionamientoTutor(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}
	/**
	 * Realiza el direccionamiento de la demanda.
	 * @return boolean
	 * @throws Exception 
	 */
	private boolean direccionamientoDem() throws Exception{

		// Records an addressing from the screen's "infoDir". Three checks run first: no pending
		// appointment already on the same day, and for entry action "5" no demand locally or
		// remotely. It then calls realizarDireccionamiento, may apply a situation change and may
		// reassign the managing entity. "accionDest" is "demdiredirinfo" on success and empty on
		// failure.
		boolean bRetorno = true;
		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();	
		EJBFachadaDemanda ejbFachadaDem = null;
		// Read outside the try, so a missing or wrongly typed element 0 is thrown to
		// procesarDireccionamiento, which only logs it.
		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
		try{
			// DMD_PLA_CAD_CIT indica los días parametrizados por los que una cita caduca.
			InfoDir oInfoDirPantalla = (InfoDir) hDatosPantalla.get("infoDir");
			Entidades entidad = new Entidades();
			
			hDatosPantalla.put("moduloDest", "DEM");
			
			InterfaceTV oIntTV = m_iip.getInterfaceTV();
  		    String plazoCad = oIntTV.getValor("DMD_PLA_CAD_CIT");
  		    // DMD_PLA_CAD_CIT gives N days. Addressings are searched from today minus N days, and
  		    // a state "2" appointment counts as pending until N days after its date. A non-numeric
  		    // value throws and ends in ERDEM0002.
  		    int numDias = Integer.parseInt(plazoCad);
  		    Fecha fechaSis = new Fecha();
  		    Fecha fechaIni = new Fecha();
  		    fechaIni.sumaDias(-numDias);
  		    myLog.debug("FECHA INICIO !!!! "+fechaIni.fechaAString());

			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			// The search uses the document on the screen's InfoDir from fechaIni on, with no upper
			// date.
			ArrayList aInfoDir = (ArrayList) ejbFachadaDem.consultarDireccionamientos(
					(String) oInfoDirPantalla.get("CAM_PFS_TIP_DOC"), 
					(String) oInfoDirPantalla.get("CAM_PFS_NUM_DOC"), 
					(String) oInfoDirPantalla.get("CAM_PFS_LET_DOC"), 
					fechaIni.fechaAString(), 
					null,
					m_isu);
			
			String accion = (String)oInfoDirPantalla.get("CAM_DIR_ACC_ENT");
			if (aInfoDir!=null && !aInfoDir.isEmpty()){
				if (myLog.isDebugEnabled())
					myLog.debug("ArrayList de InfoDir"+aInfoDir);
  		    	for (int i=0;i<aInfoDir.size();i++){
    				InfoDir infoDir = (InfoDir) aInfoDir.get(i);          
    				String estadoCita = (String) infoDir.get("CAM_DIR_EST_CIT");
    				String fechaCita = (String) infoDir.get("CAM_DIR_FEC_CIT");  
    				Fecha fecCita = new Fecha(fechaCita);
    				Fecha fecCitaCad = new Fecha(fechaCita);
					fecCitaCad.sumaDias(Integer.parseInt(plazoCad));
					// An appointment is pending when its state is "1" and its date is still after
					// today, or its state is "2" and today is before its date plus N days. Example
					// with N = 30: a state "2" appointment from 10 days ago is still pending.
					if ((estadoCita!=null && fechaCita!=null) && ((estadoCita.equalsIgnoreCase("1") && fechaSis.comparaFechas(fecCita, true)<0)
						|| (estadoCita.equalsIgnoreCase("2") && fechaSis.comparaFechas(fecCitaCad, true)<0))){
						String fechaCitaNew = (String) oInfoDirPantalla.get("CAM_DIR_FEC_CIT"); 
	    				Fecha fecCitaNew = new Fecha(fechaCitaNew);		
	    				String accionAnt = (String)infoDir.get("CAM_DIR_ACC_ENT");

						// A pending appointment on the same day as the new one adds ERDEM0147 with
						// five parameters: the date, commercial name, short address, "municipality
						// code - municipality name" and phone. The loop continues, so every clash
						// is reported.
						if (fecCita.comparaFechas(fecCitaNew, true) == 0 ){
							String idEG = (String) infoDir.get("CAM_DIR_ID_ETG_CIT");
							Map direccion = entidad.obtenerDireccionEG(idEG);
							InfoEntidad infoEnt = entidad.getInfoEntidad(idEG);
							ArrayList param = new ArrayList();
							param.add(infoDir.get("CAM_DIR_FEC_CIT"));
							param.add(infoEnt.get("CAM_SEG_ETG_NOM_COM"));
							param.add(infoEnt.get("CAM_SEG_ETG_DIR_ABR"));
							String codMun = (String)direccion.get("CAM_SEG_ETG_MUN_COD");
							InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(codMun, 3);
							String sMun = codMun + " - " + oAmbitoGeografico.getMunicipio();
							param.add(sMun);
							param.add(infoEnt.get("CAM_SEG_ETG_TLF_COD_1"));
    						m_iip.getMapaMsgErrores().addError("ERDEM0147", param);
							bRetorno = false;
						}					
					}
  		    	}
			}
  		    
  		    if (bRetorno){
  		    	if(accion!=null){
	  		    	// Entry action "5" is accepted only for someone with no demand: an existing
	  		    	// screen demand, or any error from the remote lookup, adds ERDEM0173 on field
	  		    	// CAM_DIR_ACC_ENT.
	  		    	if (accion.equalsIgnoreCase("5")){
  		    			InfoDem oInfoDem = (InfoDem)hDatosPantalla.get("infoDem");
  		    			if (oInfoDem != null 
  		    					&& oInfoDem.getExiste()){
  		    				m_iip.getMapaMsgErrores().addError("CAM_DIR_ACC_ENT", "ERDEM0173");
  		    				bRetorno = false;
  		    			}
  		    			else{
  		  		    		InfoDem infoDemRemoto = ejbFachadaDem.consultarRemoto(
  		  		    				(String) oInfoDirPantalla.get("CAM_PFS_TIP_DOC"),
  		  							(String) oInfoDirPantalla.get("CAM_PFS_NUM_DOC"), 
  		  							(String) oInfoDirPantalla.get("CAM_PFS_LET_DOC"),
						    		m_isu, 
									m_iip.getModulo(),
									m_iip.getProceso()
						    		);
  		  		    		List errores = infoDemRemoto.getErrores();
  		  		    		if(errores!=null && !errores.isEmpty()){
  		  		  	    		m_iip.getMapaMsgErrores().addError("CAM_DIR_ACC_ENT", "ERDEM0173");
  		  					    bRetorno = false;
  		  		    		}
  		    			}
	  		    	}
  		    	}
  		    	
  		    	if (bRetorno){		    		
  					String etgCod = (String)oInfoDirPantalla.get("CAM_DIR_ETG_CIT");
  		    	    // The entity code chosen on screen is resolved to its id, which the addressing
  		    	    // stores and the later managing-entity reassignment reuses. The addressing
  		    	    // entity is the user's own.
  		    	    String etgId = entidad.obtenerIdEntidadGestora(etgCod);
  		    	    oInfoDirPantalla.put("CAM_DIR_ID_ETG_CIT", etgId);
  		    	    
					hDatosPantalla.put("accionDest", "demdiredirinfo");
					
					String entGesDir = m_isu.getIdEntidadGestora();
					oInfoDirPantalla.setInterfaceTV(m_iip.getInterfaceTV());
	    	        oInfoDirPantalla.put("CAM_DIR_ETG_DIR",entGesDir);
  		    	    // A "Resultado" of "error" blanks the action. Any other value counts as
  		    	    // success and opens the optional situation change and reassignment.
  		    	    HashMap resultado = oUtilesServidorDem.realizarDireccionamiento(m_iip, m_isu, m_sc, oInfoDirPantalla,"N");
  		    	    String res = (String)resultado.get("Resultado");
  		    	    if(res.equalsIgnoreCase("error")){
  		    	    	hDatosPantalla.put("accionDest", "");
  		    	    }
  					else{
  						String origenCamSit = (String)hDatosPantalla.get("cambio_situacion");
						if(myLog.isDebugEnabled()){
							myLog.debug("origenCamSit:" + origenCamSit);
						}
  						// With "cambio_situacion" set to "S", deep clones are edited so the
  						// screen's original person and demand stay unchanged. The clone gets the
  						// user's entity id, code and UAG, and each *_NUE value of the old demand
  						// becomes the matching current field before recuperarDemanda compares old
  						// and new.
  						if(origenCamSit != null && origenCamSit.equals("S")){
  							InfoPfs oInfoPfsAnt = (InfoPfs) hDatosPantalla.get("infoPfs");
	    			    	InfoPfs oInfoPfs = (InfoPfs) DeepClone.clone(oInfoPfsAnt);
  							InfoDem oInfoDemAnt= (InfoDem) hDatosPantalla.get("infoDem");
	    			    	InfoDem oInfoDem = (InfoDem) DeepClone.clone(oInfoDemAnt);
	    			    	
		    			    	//Se cargan los indicadores con los nuevos valores de la Entidad Gestora
		    			    	oInfoDem.put("CAM_DEM_ID_ENT_GES_CAP_SIT",m_isu.getIdEntidadGestora());
		    			    	oInfoDem.put("CAM_DEM_ENT_GES_CAP_SIT", m_isu.getCodigoEntidadGestora());
		    			    	oInfoDem.put("CAM_DEM_UAG_CAP_SIT", m_isu.getCodigoUAGEntidadGestora());
		    			    	
		    			    	//Se cargan las situaciones
		    			    	oInfoDem.put("CAM_DEM_COD_SIT_ACT", oInfoDemAnt.get("CAM_DEM_COD_SIT_ACT_NUE"));
		    			    	oInfoDem.put("CAM_DEM_CAU_SIT_ACT", oInfoDemAnt.get("CAM_DEM_CAU_SIT_ACT_NUE"));
		    			    	
		    			    	//Se cargan las fechas
		    			    	oInfoDem.put("CAM_DEM_FEC_INI_SAD", oInfoDemAnt.get("CAM_DEM_FEC_INI_SAD_NUE"));
		    			    	oInfoDem.put("CAM_DEM_FEC_INI_CAU_SAD", oInfoDemAnt.get("CAM_DEM_FEC_INI_CAU_SAD_NUE"));
		    			    	oInfoDem.put("CAM_DEM_FEC_REA_CAU_SAD", oInfoDemAnt.get("CAM_DEM_FEC_REA_CAU_SAD_NUE"));
		    			    	oInfoDem.put("CAM_DEM_FEC_FIN_SUS", oInfoDemAnt.get("CAM_DEM_FEC_FIN_SUS_NUE"));

	    			    	Map hResult = oUtilesServidorDem.recuperarDemanda(m_iip, m_isu, m_sc, oInfoDemAnt, oInfoDem, oInfoPfsAnt, oInfoPfs, true);
	    							//Se genera un oInfoProceso y se vuelve a redirigir a la pantalla con datos 
	    							int sResRec = ((Integer) hResult.get("RESULTADO")).intValue();
  					            	// A RESULTADO of 1 is handled as failure and blanks the
  					            	// action. Any other value keeps "demdiredirinfo" and replaces
  					            	// the data list with the screen map holding the returned
  					            	// InfoDem.
  					            	if (sResRec != 1)
								{
  					            		myLog.warn("Cambio de situación sin errores");
  					            		hDatosPantalla.put("accionDest", "demdiredirinfo");
  					            		hDatosPantalla.put("infoDem",hResult.get("InfoDem"));
  					            		m_iip.getDatos().clear();
  					      			    m_iip.addDatos(hDatosPantalla);
  					            	}
  					            	else{
  					            		myLog.warn("Error en el cambio de situación");
  					            		hDatosPantalla.put("accionDest", "");
  					            	}
    			    			}
  					String modificarEG = (String) hDatosPantalla.get("modificarEG");
					// Obtenemos el indicador que indica si un centro colaborador puede asignar
					// un centro tutor.
					String asigCT = m_iip.getInterfaceTV().getValor("DMD_ASI_CEN_TUT");
					
					// The managing entity is moved to the addressing entity only when the screen
					// sets "modificarEG" to "S" and DMD_ASI_CEN_TUT is "S". A failure here only
					// adds warning ARDEM0028: the addressing already recorded stands and bRetorno
					// is unchanged.
					if(modificarEG != null && modificarEG.equalsIgnoreCase("S")
							&& asigCT != null && asigCT.equalsIgnoreCase("S")){
	
					if (ejbFachadaDem == null) {
						ejbFachadaDem = FactoriaDemanda
								.getFachadaDemanda();
					}

					try {
						InfoDem oInfoDem = ejbFachadaDem.consultarDemReasignacionLocal(
								(String) oInfoDirPantalla.get("CAM_PFS_TIP_DOC"),
								(String) oInfoDirPantalla.get("CAM_PFS_NUM_DOC"), 
								(String) oInfoDirPantalla.get("CAM_PFS_LET_DOC"),
								m_isu, 
								m_iip.getModulo(), 
								m_iip.getProceso());
						
						oInfoDem.put("CAM_DEM_ID_ENT_GES_GES", etgId);
	
						oInfoDem = ejbFachadaDem.modificarEGGestion(oInfoDem, m_isu);
	
					} catch (Exception e) {
	
						myLog.error("direccionamientoDem(). Excepción(1).\n oInfoDirPantalla:" + oInfoDirPantalla);
						m_iip.getMapaMsgAdvertencias().addError("ARDEM0028");
	
					} finally {
	
						// Se remueve el ejb de reasignación de
						// demandas
						if (ejbFachadaDem != null) {
							ejbFachadaDem.remove();
						}
					}
					}
  					}
  		    	}else{
					hDatosPantalla.put("accionDest", "");
				}
  		    }else{
				hDatosPantalla.put("accionDest", "");
			}
		}catch (DatosException de) {
			// A DatosException whose message is "INDICADORES DIFERENTES" is reported as ERDEM0442
			// on field CAM_ERR. Any other message becomes the generic ERDEM0002. In both cases the
			// action is blanked.
			String paramError = de.getMensaje();
			if ("INDICADORES DIFERENTES".equals(paramError)) {
				//Inconsistencia de indicadores
				m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0442");
			} else{
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
			}
			hDatosPantalla.put("accionDest", "");
			bRetorno = false;
	  }catch(Exception e){
			// Exceptions other than DatosException are logged with their stack trace, unlike most
			// catches in this class.
			myLog.error("direccionamientoDem(). Excepción(2).\n hDatosPantalla:" + hDatosPantalla, e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			hDatosPantalla.put("accionDest", "");
			bRetorno = false;
		}finally{
				if (ejbFachadaDem != null) {
					ejbFachadaDem.remove();
				}
		}
		return bRetorno;
	}
	/**
	 * @return InterfaceInfoProceso
	 */
	private InterfaceInfoProceso procesarConsultaEntrevistadores(){
		// Thin wrapper. Its log lines share their wording with procesarConsultaEntreTutores, so
		// the messages alone do not tell the two apart.
		try{
			if(myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarConsultaEntrevistador");
			}
			consultaEntrevistadores();
			if(myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarConsultaEntrevistador" + m_iip.getDatos());
			}
		}catch(Exception e){
			myLog.error("procesarConsultaEntrevistadores(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}
	
	/**
	 * @return InterfaceInfoProceso
	 */
	private InterfaceInfoProceso procesarConsultaEntreTutores(){
		try{
			if(myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarConsultaEntrevistador");
			}
			consultaEntreTutores();
			if(myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarConsultaEntrevistador" + m_iip.getDatos());
			}
		}catch(Exception e){
			myLog.error("procesarConsultaEntrevistadores(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}
	
	private boolean consultaEntrevistadores(){
		// Lists the interviewers of entity CAM_SEG_ETG_ID available on the single day
		// CAM_SEG_FEC_CAL. The end date is that same day rebuilt through Fecha, and the filtered
		// list replaces "entrevistadores" in the screen map.
		boolean bRetorno = true;
		HashMap hDatos = (HashMap) m_iip.getDatos(0);
		Usuarios usuarios = new Usuarios();
		try{
		
			String idEnt = (String)hDatos.get("CAM_SEG_ETG_ID");
			String fecha = (String)hDatos.get("CAM_SEG_FEC_CAL");
			Fecha fFechaFin = new Fecha(fecha);
			String fechaFin = fFechaFin.toString();
			if(myLog.isDebugEnabled())
				myLog.debug("fechaInicio:" + fecha);
			if(myLog.isDebugEnabled())
				myLog.debug("fechaFin:" + fechaFin);
			String indUrg = (String)hDatos.get("indUrg");
			ArrayList aEntr = null;
			aEntr = (ArrayList)usuarios.consultarCalendarioEntrevistadoresEntidadGestora(idEnt, fecha, fechaFin, m_isu);
			if(myLog.isDebugEnabled()) {
				myLog.debug("entrev retorno" + aEntr);
			}
			ArrayList aEntrDisp = new ArrayList();
			// Only the first calendar row of each interviewer is checked. It passes when
			// CAM_SEG_USR_ENT_ASI is 0, or for any value when indUrg is "S". For example, a value
			// of 2 is listed only for urgent requests. A non-numeric value throws and ends in
			// ERDEM0168.
			for(int i=0;i<aEntr.size();i++){
				HashMap hEntr = (HashMap)aEntr.get(i);
				
				ArrayList aCaleEntr = (ArrayList) hEntr.get("AGR_SEG_USUA_CALE_ENTR");
	        	if(myLog.isDebugEnabled())
					myLog.debug("calendario entrevistador" + aCaleEntr);
	        	if (aCaleEntr!= null && !aCaleEntr.isEmpty()){
	        		HashMap hCaleEntr = (HashMap)aCaleEntr.get(0);
		        			        	
	        		String entrAsig = (String) hCaleEntr.get("CAM_SEG_USR_ENT_ASI");
	        		//Se admite el entrevistador si CAM_SEG_USR_ENT_ASI es 0 o si es urgente
		        	if (entrAsig != null &&
		        			(Integer.parseInt(entrAsig)==0
		        			||	indUrg.equalsIgnoreCase("S"))){
		        			aEntrDisp.add(hEntr);
		        	}
	        	}
			}
			// The data list is cleared and the same map, now holding the filtered list, is added
			// back as its only element.
			m_iip.getDatos().clear();
			hDatos.put("entrevistadores", aEntrDisp);
			
			m_iip.addDatos(hDatos);
		}catch(Exception e){
			myLog.error("consultaEntrevistadores(). Excepción.\n hDatos:" + hDatos);
			// On failure the action is blanked on the screen map and ERDEM0168 is added. The
			// exception itself is not logged.
			hDatos.put("accionDest", "");
			m_iip.getMapaMsgErrores().addError("ERDEM0168");
			bRetorno = false;
		}
		return bRetorno;
	}
	
	/**
	 * @return boolean
	 */
	private boolean consultaEntreTutores(){
		// Same single-day filter as consultaEntrevistadores, but the candidates come from the
		// tutors' calendar query. Its log messages reuse consultaEntrevistadores' wording.
		boolean bRetorno = true;
		HashMap hDatos = (HashMap) m_iip.getDatos(0);
		Usuarios usuarios = new Usuarios();
		try{
		
			String idEnt = (String)hDatos.get("CAM_SEG_ETG_ID");
			String fecha = (String)hDatos.get("CAM_SEG_FEC_CAL");		
				
			Fecha fFechaFin = new Fecha(fecha);
			String fechaFin = fFechaFin.toString();
			if(myLog.isDebugEnabled())
				myLog.debug("fechaInicio:" + fecha);
			if(myLog.isDebugEnabled())
				myLog.debug("fechaFin:" + fechaFin);
			
			String indUrg = (String)hDatos.get("indUrg");
			ArrayList aEntr = null;
			aEntr = (ArrayList)usuarios.consultarCalendarioEntrevistadoresTutores(idEnt, fecha, fechaFin, m_isu);
			if(myLog.isDebugEnabled()) {
				myLog.debug("entrev retorno" + aEntr);
			}
			ArrayList aEntrDisp = new ArrayList();
			// An interviewer with no calendar rows is left out, whatever the urgency flag.
			for(int i=0;i<aEntr.size();i++){
				HashMap hEntr = (HashMap)aEntr.get(i);
				
				ArrayList aCaleEntr = (ArrayList) hEntr.get("AGR_SEG_USUA_CALE_ENTR");
	        	if(myLog.isDebugEnabled())
					myLog.debug("calendario entrevistador" + aCaleEntr);
	        	if (aCaleEntr!= null && !aCaleEntr.isEmpty()){
	        		HashMap hCaleEntr = (HashMap)aCaleEntr.get(0);
		        			        	
	        		String entrAsig = (String) hCaleEntr.get("CAM_SEG_USR_ENT_ASI");
	        		//Se admite el entrevistador si CAM_SEG_USR_ENT_ASI es 0 o si es urgente
		        	if (entrAsig != null &&
		        			(Integer.parseInt(entrAsig)==0
		        			||	indUrg.equalsIgnoreCase("S"))){
		        			aEntrDisp.add(hEntr);
		        	}
	        	}
			}
			m_iip.getDatos().clear();
			hDatos.put("entrevistadores", aEntrDisp);
			
			m_iip.addDatos(hDatos);
		}catch(Exception e){
			myLog.error("consultaEntrevistadores(). Excepción.\n hDatos:" + hDatos);
			hDatos.put("accionDest", "");
			m_iip.getMapaMsgErrores().addError("ERDEM0168");
			bRetorno = false;
		}
		return bRetorno;
	}
	
	/**
	 * Obtiene la fecha de inicio y la fecha de fin. En caso de que no se encuentre en unos determinados límites
	 * se acotarán los límites al valor más próximo.
	 * @param fechaInicio
	 * @param fechaFin
	 * @return HashMap con las claves "fechaInicio" y "fechaFin"
	 * @throws Exception
	 */
	private HashMap obtenerFechasInicioFin (String fechaInicio, String fechaFin) throws Exception{
		
		// Bounds a date range to today plus DMD_TIE_MIN_ENT days at the earliest and today plus
		// DMD_TIE_MAX_ENT at the latest. Example with min 2 and max 30: a start of today+1 becomes
		// today+2 and an end of today+45 becomes today+30. Values already inside are returned as
		// given.
		HashMap hResultado = new HashMap();
		  Fecha fFechaInicio = new Fecha(fechaInicio);
		  Fecha fFechaFin = new Fecha(fechaFin);
		  Fecha fFechaInicioAux = new Fecha();
		  Fecha fFechaFinAux = new Fecha();
		  InterfaceTV oIntTV = m_iip.getInterfaceTV();
		  String tiempoMax = oIntTV.getValor("DMD_TIE_MAX_ENT");
		  String tiempoMin = oIntTV.getValor("DMD_TIE_MIN_ENT");
		  //Se acotan las fechas al margen de días parametrizado a partir de la fecha actual.
		  fFechaInicioAux.sumaDias(Integer.parseInt(tiempoMin));
		  fFechaFinAux.sumaDias(Integer.parseInt(tiempoMax));
		  // The start is compared with the false flag and the end with the one-argument form. Only
		  // adjusted dates are rewritten through Fecha.toString.
		  if (fFechaInicioAux.comparaFechas(fFechaInicio, false)>0){
			  fechaInicio = fFechaInicioAux.toString();
		  }
		  
		  if (fFechaFinAux.comparaFechas(fFechaFin)<0){
			  fechaFin = fFechaFinAux.toString();
		  }
		  hResultado.put("fechaInicio", fechaInicio);
		  hResultado.put("fechaFin", fechaFin);
		  return hResultado;
	}
	
	
	private boolean direccionamientoDemTutor() throws Exception{

		// Same flow as direccionamientoDem but without the action "5" demand check. Existing
		// addressings are searched by the document in the screen's "infoPfs", not "infoDir", so
		// that map must be present.
		boolean bRetorno = true;
		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();	
		EJBFachadaDemanda ejbFachadaDem = null;
		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
		try{
		
			InfoDir oInfoDirPantalla = (InfoDir) hDatosPantalla.get("infoDir");
			Entidades entidad = new Entidades();
			InfoPfs infoPfs = (InfoPfs) hDatosPantalla.get("infoPfs");
			
			hDatosPantalla.put("moduloDest", "DEM");
			InterfaceTV oIntTV = m_iip.getInterfaceTV();
  		    String plazoCad = oIntTV.getValor("DMD_PLA_CAD_CIT");
  		    int numDias = Integer.parseInt(plazoCad);
  		    Fecha fechaSis = new Fecha();
  		    Fecha fechaIni = new Fecha();
  		    fechaIni.sumaDias(-numDias);
  		    myLog.debug("FECHA INICIO !!!! "+fechaIni.fechaAString());

			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			ArrayList aInfoDir = (ArrayList) ejbFachadaDem.consultarDireccionamientos(
					(String) infoPfs.get("CAM_PFS_TIP_DOC"), 
					(String) infoPfs.get("CAM_PFS_NUM_DOC"), 
					(String) infoPfs.get("CAM_PFS_LET_DOC"), 
					fechaIni.fechaAString(), 
					null,
					m_isu);
			
			if (aInfoDir!=null && !aInfoDir.isEmpty()){
				if (myLog.isDebugEnabled())
					myLog.debug("ArrayList de InfoDir"+aInfoDir);
  		    	for (int i=0;i<aInfoDir.size();i++){
    				InfoDir infoDir = (InfoDir) aInfoDir.get(i);          
    				String estadoCita = (String) infoDir.get("CAM_DIR_EST_CIT");
    				String fechaCita = (String) infoDir.get("CAM_DIR_FEC_CIT");  
    				Fecha fecCita = new Fecha(fechaCita);
    				Fecha fecCitaCad = new Fecha(fechaCita);
					fecCitaCad.sumaDias(Integer.parseInt(plazoCad));
					// Same pending rule as in direccionamientoDem: state "1" until the appointment
					// date, state "2" until N days after it. A pending appointment on the new
					// appointment's day blocks the addressing with ERDEM0147.
					if ((estadoCita!=null && fechaCita!=null) && ((estadoCita.equalsIgnoreCase("1") && fechaSis.comparaFechas(fecCita, true)<0)
						|| (estadoCita.equalsIgnoreCase("2") && fechaSis.comparaFechas(fecCitaCad, true)<0))){
						String fechaCitaNew = (String) oInfoDirPantalla.get("CAM_DIR_FEC_CIT"); 
	    				Fecha fecCitaNew = new Fecha(fechaCitaNew);		
	    				String accionAnt = (String)infoDir.get("CAM_DIR_ACC_ENT");

						if (fecCita.comparaFechas(fecCitaNew, true) == 0 ){
							String idEG = (String) infoDir.get("CAM_DIR_ID_ETG_CIT");
							Map direccion = entidad.obtenerDireccionEG(idEG);
							InfoEntidad infoEnt = entidad.getInfoEntidad(idEG);
							ArrayList param = new ArrayList();
							param.add(infoDir.get("CAM_DIR_FEC_CIT"));
							param.add(infoEnt.get("CAM_SEG_ETG_NOM_COM"));
							param.add(infoEnt.get("CAM_SEG_ETG_DIR_ABR"));
							String codMun = (String)direccion.get("CAM_SEG_ETG_MUN_COD");
							InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(codMun, 3);
							String sMun = codMun + " - " + oAmbitoGeografico.getMunicipio();
							param.add(sMun);
							param.add(infoEnt.get("CAM_SEG_ETG_TLF_COD_1"));
    						m_iip.getMapaMsgErrores().addError("ERDEM0147", param);
							bRetorno = false;
						}					
					}
  		    	}
			}
  		    
  		    if (bRetorno){

  					String etgCod = (String)oInfoDirPantalla.get("CAM_DIR_ETG_CIT");
  		    	    String etgId = entidad.obtenerIdEntidadGestora(etgCod);
  		    	    oInfoDirPantalla.put("CAM_DIR_ID_ETG_CIT", etgId);
					hDatosPantalla.put("accionDest", "demdiredirinfo");
					String entGesDir = m_isu.getIdEntidadGestora();
					oInfoDirPantalla.setInterfaceTV(m_iip.getInterfaceTV());
	    	        oInfoDirPantalla.put("CAM_DIR_ETG_DIR",entGesDir);
  		    	    // The addressing is recorded with the same "N" argument and error handling as
  		    	    // in direccionamientoDem. Success leads to the optional situation change and
  		    	    // managing-entity reassignment.
  		    	    HashMap resultado = oUtilesServidorDem.realizarDireccionamiento(m_iip, m_isu, m_sc, oInfoDirPantalla,"N");
  		    	    String res = (String)resultado.get("Resultado");
  		    	    if(res.equalsIgnoreCase("error")){
  		    	    	hDatosPantalla.put("accionDest", "");
  		    	    }
  					else{
  						String origenCamSit = (String)hDatosPantalla.get("cambio_situacion");
						if(myLog.isDebugEnabled()){
							myLog.debug("origenCamSit:" + origenCamSit);
						}
  						if(origenCamSit != null && origenCamSit.equals("S")){
  							InfoPfs oInfoPfsAnt = (InfoPfs) hDatosPantalla.get("infoPfs");
	    			    	InfoPfs oInfoPfs = (InfoPfs) DeepClone.clone(oInfoPfsAnt);
  							InfoDem oInfoDemAnt= (InfoDem) hDatosPantalla.get("infoDem");
	    			    	InfoDem oInfoDem = (InfoDem) DeepClone.clone(oInfoDemAnt);
		    			    	
		    			    	//Se cargan los indicadores con los nuevos valores de la Entidad Gestora
		    			    	oInfoDem.put("CAM_DEM_ID_ENT_GES_CAP_SIT",m_isu.getIdEntidadGestora());
		    			    	oInfoDem.put("CAM_DEM_ENT_GES_CAP_SIT", m_isu.getCodigoEntidadGestora());
		    			    	oInfoDem.put("CAM_DEM_UAG_CAP_SIT", m_isu.getCodigoUAGEntidadGestora());
		    			    	
		    			    	//Se cargan las situaciones
		    			    	oInfoDem.put("CAM_DEM_COD_SIT_ACT", oInfoDemAnt.get("CAM_DEM_COD_SIT_ACT_NUE"));
		    			    	oInfoDem.put("CAM_DEM_CAU_SIT_ACT", oInfoDemAnt.get("CAM_DEM_CAU_SIT_ACT_NUE"));
		    			    	
		    			    	//Se cargan las fechas
		    			    	oInfoDem.put("CAM_DEM_FEC_INI_SAD", oInfoDemAnt.get("CAM_DEM_FEC_INI_SAD_NUE"));
		    			    	oInfoDem.put("CAM_DEM_FEC_INI_CAU_SAD", oInfoDemAnt.get("CAM_DEM_FEC_INI_CAU_SAD_NUE"));
		    			    	oInfoDem.put("CAM_DEM_FEC_REA_CAU_SAD", oInfoDemAnt.get("CAM_DEM_FEC_REA_CAU_SAD_NUE"));
		    			    	oInfoDem.put("CAM_DEM_FEC_FIN_SUS", oInfoDemAnt.get("CAM_DEM_FEC_FIN_SUS_NUE"));

	    			    	// Same situation-change recovery as in the non-tutor flow: clones
	    			    	// carry the user's entity data and the *_NUE values, and a RESULTADO
	    			    	// of 1 blanks the action.
	    			    	Map hResult = oUtilesServidorDem.recuperarDemanda(m_iip, m_isu, m_sc, oInfoDemAnt, oInfoDem, oInfoPfsAnt, oInfoPfs, true);

	    							int sResRec = ((Integer) hResult.get("RESULTADO")).intValue();

  					            	if (sResRec != 1)
								{
  					            		myLog.warn("Cambio de situación sin errores");
  					            		hDatosPantalla.put("accionDest", "demdiredirinfo");
  					            		hDatosPantalla.put("infoDem",hResult.get("InfoDem"));
  					            		m_iip.getDatos().clear();
  					      			    m_iip.addDatos(hDatosPantalla);
									
  					            	}
  					            	else{
  					            		myLog.warn("Error en el cambio de situación");
  					            		hDatosPantalla.put("accionDest", "");
  					            	}
    			    			}
  					String modificarEG = (String) hDatosPantalla.get("modificarEG");
					// Obtenemos el indicador que indica si un centro colaborador puede asignar
					// un centro tutor.
					String asigCT = m_iip.getInterfaceTV().getValor("DMD_ASI_CEN_TUT");
					
					// The same two "S" conditions gate the reassignment. A failure only adds
					// warning ARDEM0028, and it is logged under direccionamientoDem's name.
					if(modificarEG != null && modificarEG.equalsIgnoreCase("S")
							&& asigCT != null && asigCT.equalsIgnoreCase("S")){
	
					if (ejbFachadaDem == null) {
						ejbFachadaDem = FactoriaDemanda
								.getFachadaDemanda();
					}

					try {
						InfoDem oInfoDem = ejbFachadaDem.consultarDemReasignacionLocal(
								(String) oInfoDirPantalla.get("CAM_PFS_TIP_DOC"),
								(String) oInfoDirPantalla.get("CAM_PFS_NUM_DOC"), 
								(String) oInfoDirPantalla.get("CAM_PFS_LET_DOC"),
								m_isu, 
								m_iip.getModulo(), 
								m_iip.getProceso());
						
						oInfoDem.put("CAM_DEM_ID_ENT_GES_GES", etgId);
	
						oInfoDem = ejbFachadaDem.modificarEGGestion(oInfoDem, m_isu);
	
					} catch (Exception e) {
	
						myLog.error("direccionamientoDem(). Excepción(1).\n oInfoDirPantalla:" + oInfoDirPantalla);
						m_iip.getMapaMsgAdvertencias().addError("ARDEM0028");
	
					} finally {
	
						// Se remueve el ejb de reasignación de
						// demandas
						if (ejbFachadaDem != null) {
							ejbFachadaDem.remove();
						}
					}
					}
  					}
  		    }else{
				hDatosPantalla.put("accionDest", "");
			}
		}catch (DatosException de) {
			// Same DatosException mapping as direccionamientoDem: "INDICADORES DIFERENTES" gives
			// ERDEM0442 on CAM_ERR, anything else ERDEM0002, and the action is blanked.
			String paramError = de.getMensaje();
			if ("INDICADORES DIFERENTES".equals(paramError)) {
				//Inconsistencia de indicadores
				m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0442");
			} else{
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
			}
			hDatosPantalla.put("accionDest", "");
			bRetorno = false;
	  }catch(Exception e){
			myLog.error("direccionamientoDem(). Excepción(2).\n hDatosPantalla:" + hDatosPantalla, e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			hDatosPantalla.put("accionDest", "");
			bRetorno = false;
		}finally{
				if (ejbFachadaDem != null) {
					ejbFachadaDem.remove();
				}
		}
		return bRetorno;
	}

}

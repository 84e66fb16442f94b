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
import net.zalritra.adm.accesoDatos.mantRegFact.SiRegFact;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.SicasException;
import net.util.StringUtils;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Clase que implementa los servicios para modificar los datos asociadas a una persona en PFS y sus datos
 * en relaci&oacute;n con la demanda. En el caso de que no exista la demanda en el servidor, la crea, y actualiza
 * los datos en PFS y cualquier otro parametro vinculado al evento presentaci&oacute;n.
 */

public class SrvInscripcionOtros implements InterfaceAcciones {

	/**
	 * Obtiene una instancia del Logger para que nos muestre los mensajes de depuraci&oacute;n
	 */
	Logger myLog = Logger.getLogger(this.getClass());

	/**
	 * Proceso que se setea en el ejb
	 */
	InterfaceInfoProceso m_iip = null;

	/**
	 * Datos de sesi&oacute;n del usuario de SICAS que ha accedido al sistema
	 */
	InterfaceSesionUsuario m_isu = null;

	/**
	 * Both references are kept as given; every step reads from and writes to this same
	 * InterfaceInfoProceso.
	 */
	public SrvInscripcionOtros(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu) {
		this.m_iip = _iip;
		this.m_isu = _isu;
	}



	/**
	 * Precondiciones:<br>
	 * Realiza una acci&oacute;n espec&iacute;fica caracterizada por la clave del proceso.
	 * Postcondiciones:<br>
	 * Devuelve un objeto InterfaceInfoProceso con todos los datos actualizados.
	 *
	 * @return	<code>InterfaceInfoProceso</code>
	 */
	public InterfaceInfoProceso realizaAccion() {

		// A null key throws inside the try and ends in ERDEM0002. An unknown key returns m_iip
		// unchanged with no error.
		try {

			// Recogemos la clave del proceso.
			String accion = this.m_iip.getClave();

			//	Dependiendo del valor de la clave del proceso, se ejecuta la funci&oacute;n correspondiente a dicho valor
			if (accion.equals("CONSULTA")) {

				return procesarConsulta();

			} else if (accion.equals("ALTA_Y_DUPLICIDADES")) {

				return procesarAltaYDuplicidades();

			} else if (accion.equals("ALTA")) {

				return procesarAlta();

			} else if (accion.equals("MODIFICACION")) {

				return procesarModificar();

			}

		} catch (Exception e) {

			myLog.error(e + "realizaAccion(). Excepci\u00f3n."
				+ "\n m_iip.getClave():" +  m_iip.getClave());
			this.m_iip.getMapaMsgErrores().addError("ERDEM0002");

		}
		// The error code is added without a field key, unlike the "CAM_ERR" codes used further
		// down.
		return this.m_iip;

	}



	/**
	 * Precondiciones:<br>
	 * Realiza un modo de proceso para realizar consulta de una inscripcion de otro servicio<br>
	 * Postcondiciones:<br>
	 * Devuelve un objeto InterfaceInfoProceso con todos los datos actualizados.
	 *
	 * @return	<code>InterfaceInfoProceso</code>
	 */
	private InterfaceInfoProceso procesarConsulta() {

		try {

			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			if (myLog.isDebugEnabled()) myLog.debug("***Entrada en procesarConsulta*****************************************");
			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");

			//	Realizamos la consulta
			consultaInscOtros();

			prepararTransferenciaConsulta();

			if (myLog.isDebugEnabled()) myLog.debug("Datos" + this.m_iip.getDatos());

			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			if (myLog.isDebugEnabled()) myLog.debug("***Salida de procesarConsulta*****************************************");
			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");

		} catch (Exception e) {

			myLog.error(e + "procesarConsulta(). Excepci\u00f3n."
				+ "\n m_iip.getDatos():" +  m_iip.getDatos());
		}
		return this.m_iip;

	}



	/**
	 * Precondiciones:<br>
	 * Realiza una consulta de los datos de una inscripcion en PFS<br>
	 * Postcondiciones:<br>
	 * Actualiza los datos del InterfaceInfoProceso y devuelve un boolean con el resultado.
	 *
	 * @return	<code>boolean</code>
	 */
	private boolean consultaInscOtros() throws Exception {

		if (myLog.isDebugEnabled()) myLog.debug("Inicio consultaInscOtros");

		boolean bRetorno = true;
		EJBFachadaDemanda ejbFachadaDem = null;
		//	InfoPfs a "vacio" para poder enviarlo a acciona
		InfoPfs oInfoPfsDatos = new InfoPfs();
		//	InfoDem a "vacio" para poder enviarlo a acciona
		InfoDem oInfoDemDatos = new InfoDem();
		// Errores producidos
		InfoError oInfoError = this.m_iip.getMapaMsgErrores();
		// Identificador del grupo de agrupacion
		String indBloAgr = null;
		// Identificador del tipo de documento
		String tipoDocumento = null;		
		// Identificador del numero de documento
		String numeroDocumento = null;
		// Identificador de la letra del documento
		String letraDocumento = null;

		try {

			// Recogemos los datos introducidos por el usuario
			HashMap hDatosPantalla=(HashMap)this.m_iip.getDatos(0);
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");

			//	Datos identificadores de la demanda a consultar
			tipoDocumento = (String) oInfoPfsPantalla.get("CAM_PFS_TIP_DOC");
			numeroDocumento = (String) oInfoPfsPantalla.get("CAM_PFS_NUM_DOC");
			letraDocumento = (String) oInfoPfsPantalla.get("CAM_PFS_LET_DOC");

			//	Realizamos una consulta en PFS
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);

			// Returning here skips the second try and its finally, so m_iip data still hold the
			// screen map, not infoPfs/infoDem. prepararTransferenciaConsulta then sees the errors
			// and routes to deminscotroiden without reading infoDem.
			if(!m_iip.getMapaMsgErrores().isEmpty()){
				return false;
			}

			//	Si el tipo documento es G
			if (oInfoPfsPantalla.get("CAM_PFS_TIP_DOC").equals("G")) {
				// Type "G" only records ERDEM0352; it does not return. The non-empty error map
				// then makes the next block skip the demand lookup and build a blank InfoDem.
				oInfoError.addError("CAM_ERR","ERDEM0352");
			}

			if (myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);

		} catch (Exception e) {

			myLog.error(e + "consultaInscOtros(). Excepci\u00f3n(1)."
				+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			oInfoError.addError("CAM_ERR","ERDEM0002");

		}

		try {

			// Si no hay errores y existe la persona fisica
			if (oInfoError.isEmpty() && oInfoPfsDatos.getExiste()) {

				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

				//	Recogemos los identificadores de la demanda
				tipoDocumento = (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
				numeroDocumento = (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
				letraDocumento = (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC");

				//	Valor por defecto de consulta en remoto
				boolean lbExisteLocal=false;

				try {

					if (myLog.isDebugEnabled()) myLog.debug("Consulta local");

					//	Realizamos una consulta local
					oInfoDemDatos = ejbFachadaDem.existeDemLocalInscAbre(tipoDocumento, numeroDocumento, letraDocumento,  m_isu, m_iip.getModulo(), m_iip.getProceso());

					// Recuperar el estado de la demanda
					String sEstado = (String) oInfoDemDatos.get("CAM_DEM_EST_DEM");

					// Si se ha recuperado el estado de la demanda
					if (sEstado != null) {

						if (sEstado.equals("N")){
							oInfoError.addError("CAM_ERR","ERDEM0354");
						} else if (sEstado.equals("H")) {
							oInfoError.addError("CAM_ERR","ERDEM0383");
						}

					}

					/*
					 Si ha encontrado la demanda localmente o existen problemas con el servicio TUXEDO
					 entonces no se realizar&aacute; la consulta en nodo remoto
					*/
					if (oInfoDemDatos.getExiste() || !UtilesReglas.conexionTuxedo()) {
						// A demand found locally, or no Tuxedo connection, both count as local. In
						// either case the remote query below is skipped.
						lbExisteLocal=true;
					}

				} catch (Exception e) {

					// A failed local query also blocks the remote query. The message goes into the
					// InfoDem's own error list, not into oInfoError, so
					// comprobacionesErroresConsultaParaAlta decides what it means.
					lbExisteLocal=true;
					myLog.error(e + "consultaInscOtros(). Excepci\u00f3n(2)."
						+ "\n oInfoPfsDatos:" + oInfoPfsDatos
						+ "\n oInfoDemDatos:" + oInfoDemDatos);
					oInfoDemDatos.addError("ERROR GENERAL DATOS");

				}

				//	Si no esta en la consulta local realizamos una consulta en remoto
				if (!lbExisteLocal) {

					// Local notifications are cleared first. If consultarRemoto throws,
					// oInfoDemDatos is still the local object and then carries only "ERROR GENERAL
					// REMOTO".
					try {

						//	Borramos cualquier notificacion previa en el InfoDem del local
						oInfoDemDatos.getErrores().clear();

						if (myLog.isDebugEnabled()) myLog.debug("Consulta remota");

						//	Realizamos la consulta remota
						oInfoDemDatos = ejbFachadaDem.consultarRemoto(tipoDocumento, numeroDocumento, letraDocumento, m_isu, "DEM", "INSCRIPCION_OTROS");
						UtilesDem.completarDatosRemoto(oInfoDemDatos);

					} catch (Exception e) {

						myLog.error(e + "consultaInscOtros(). Excepci\u00f3n(3)."
							+ "\n oInfoPfsDatos:" + oInfoPfsDatos
							+ "\n oInfoDemDatos:" + oInfoDemDatos);
						oInfoDemDatos.addError("ERROR GENERAL REMOTO");

					}

				}

				UtilesServidorDem utilServDem = new UtilesServidorDem();
				bRetorno = utilServDem.comprobacionesErroresConsultaParaAlta(oInfoDemDatos, oInfoError, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());

			}  else {

				//	Si hay errores o no existe la persona fisica, devolvemos un InfoDem en blanco
				UtilesDem utilDem = new UtilesDem();
				oInfoDemDatos=utilDem.getInfoDemInexistente();

			}

			//	Guardamos los parametros introducidos en pantalla en la info
			if (bRetorno) {
				// These are the PFS values when the person exists, and the screen values
				// otherwise; they stay null if reading the screen map threw. bRetorno stays true
				// in the blank-InfoDem branch, so that branch also reaches this block.
				oInfoDemDatos.put("CAM_PFS_TIP_DOC", tipoDocumento);
				oInfoDemDatos.put("CAM_PFS_NUM_DOC", numeroDocumento);
				oInfoDemDatos.put("CAM_PFS_LET_DOC", letraDocumento);

				new UtilesServidorDem().consultarActividadEconomicaRemoto(m_iip, m_isu, oInfoDemDatos);
			}

		} catch (Exception e) {

			bRetorno = false;

			myLog.error(e + "consultaInscOtros(). Excepci\u00f3n(4)."
				+ "\n oInfoPfsDatos:" + oInfoPfsDatos
				+ "\n oInfoDemDatos:" + oInfoDemDatos);
			oInfoError.addError("CAM_ERR","ERDEM0002");

		} finally {

			// Runs after any exception as well. m_iip data always end up as a single map with
			// infoPfs and infoDem, even if that means the empty objects created at the top.
			this.m_iip.getDatos().clear();

			//	Generamos el HashMap con los datos a enviar a la capa de presentaci&oacute;n
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs", oInfoPfsDatos);
			hDatos.put("infoDem", oInfoDemDatos);

			//	Guardamos el HM en la propiedad del ITT
			this.m_iip.addDatos(hDatos);

			try {

				// The facade is removed on every path through this try. A failure here is only
				// logged and does not change bRetorno or the error map.
				if (ejbFachadaDem != null) {
					ejbFachadaDem.remove();
				}

			} catch (Exception e1) {
				myLog.error(e1 + "consultaInscOtros(). Excepci\u00f3n(4) al borrar la instancia del EJBFachadaDemanda");
			}

		}

	  return bRetorno;

	}



	/**
	 * Precondiciones:<br>
	 * Realiza el traspaso de los datos de la consulta al presentaci&oacute;n<br>
	 * Postcondiciones:<br>
	 * Actualiza los datos del InterfaceInfoProceso y devuelve un boolean con el resultado.
	 *
	 * @return	<code>boolean</code>
	 */
	private boolean prepararTransferenciaConsulta() {

		boolean bRetorno = true;

		// Se separan los diferentes HashMaps que contienen los datos de este proceso.
		HashMap hDatos=(HashMap)this.m_iip.getDatos(0);

		// Errors route to deminscotroiden. An existing demand in state N or H routes to
		// deminscotro, any other existing demand to deminfoalteinsc, and a missing one to
		// deminscotro. hDatos is read outside the try, so a failure there reaches
		// procesarConsulta.
		try {

			//	Recogemos los errores del proceso
			InfoError oInfoError = this.m_iip.getMapaMsgErrores();

			//	Si no hay ningun error
			if (oInfoError.isEmpty()) {

				//	Recogemos el infoDem obtenido de la consulta
				InfoDem oInfoDem = (InfoDem)hDatos.get("infoDem");
				//	Si existe la demanda
				if (oInfoDem.getExiste()) {

					//	El modulo hacia el que se va a transferir la informacion sera DEM
					hDatos.put("moduloDest", "DEM");

					// Recuperar el estado de la demanda
					String sEstado = (String) oInfoDem.get("CAM_DEM_EST_DEM");
					if (myLog.isDebugEnabled()) myLog.debug("Estado : " + sEstado);

					//	Si la demanda esta en estado N o H
					if (sEstado != null && (sEstado.equals("N") || sEstado.equals("H"))) {

						//	Vamos a la accion deminscotro
						hDatos.put("accionDest", "deminscotro");

					} else {

						//	En caso contrario, accedemos a la accion deminfoalteinsc
						hDatos.put("accionDest", "deminfoalteinsc");

					}

				} else { //	Si no existe la demanda

					//	El modulo hacia el que se va a transferir la informacion sera DEM				
					hDatos.put("moduloDest", "DEM");

					//	Como no existe en DPublica, vamos a la accion deminscotro para generarla
					hDatos.put("accionDest", "deminscotro");

				}

			} else {

				//	En caso contrario, accedemos a la accion deminscotroiden para generar el HashMap con datos vacios
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "deminscotroiden");

			}

			if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));

		} catch (Exception e) {

			myLog.error(e + "prepararTransferenciaConsulta(). Excepci\u00f3n."
				+ "\n hDatos:" + hDatos);

			//	El modulo hacia el que se va a transferir la informacion sera DEM
			hDatos.put("moduloDest", "DEM");

			//	Accedemos a la accion deminscotroiden para generar el HashMap con datos vacios
			hDatos.put("accionDest", "deminscotroiden");

			bRetorno = false;

		}

		return bRetorno;

	}



	/**
	 * Precondiciones:<br>
	 * Realiza un modo de proceso que detecta si hay duplicidades en PFS para esta demanda y,
	 * si no las hay, da de alta la demanda.<br>
	 * Postcondiciones:<br>
	 * Devuelve un objeto InterfaceInfoProceso con todos los datos actualizados.
	 *
	 * @return	<code>InterfaceInfoProceso</code>
	 */
	private InterfaceInfoProceso procesarAltaYDuplicidades() {

		try {

			if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarAltaYDuplicidades");

			//	Comprueba si exiten duplicados, y en el caso de haberlos, realiza la consulta de duplicados
			if (altaYDuplicidades()) {
				// True only when the person did not exist before and PFS reports duplicates. The
				// duplicate list is then returned instead of inserting.
				realizaDuplicidadesPfs();
			} else {
				//	En caso contrario, si no se detectan duplicados, se da de alta la demanda
				procesarAlta();
			}

			if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarAltaYDupliciades" + this.m_iip.getDatos());

		} catch (Exception e) {

			myLog.error(e + "procesarAltaYDuplicidades(). Excepci\u00f3n."
				+ "\n m_iip.getDatos():" +  m_iip.getDatos());
			this.m_iip.getMapaMsgErrores().addError("ERDEM0002");

		}
		return this.m_iip;

	}



	/**
	 * Precondiciones:<br>
	 * Comprueba si existen duplicados y si no existen poder realizar el alta.<br>
	 * Postcondiciones:<br>
	 * Devuelve un boolean si existen duplicados.
	 *
	 * @return	<code>boolean</code>
	 */
	private boolean altaYDuplicidades() throws Exception {

		if (myLog.isDebugEnabled()) myLog.debug("Inicio altaYDuplicidades ");

		boolean bRetorno = true;

		try {

			//  Recogemos los datos introducidos en pantalla guardados en un HashMap en la primera posicion de InfoProceso
			HashMap hDatos = (HashMap) this.m_iip.getDatos(0);
			InfoPfs oInfoPfs = (InfoPfs) hDatos.get("infoPfs");
			InfoPfs oInfoPfsAnt = (InfoPfs) hDatos.get("infoPfs_ant");

			// Si ya existe la persona fisica ...
			if (oInfoPfsAnt.getExiste()) {

				// An existing person skips the duplicate check. infoPfs_ant must be present in the
				// screen map, or this throws and the exception is rethrown.
				bRetorno = false;

			} else {

				//	... sino comprobamos si existen duplicados en PFS
				ConsultasPfs lConsultasPfs = new ConsultasPfs();
				bRetorno = lConsultasPfs.existenDuplicadosPfs(oInfoPfs, m_isu);

			}

		} catch (Exception e) {

			myLog.error(e + "altaYDuplicidades(). Excepci\u00f3n."
				+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));

			throw e;

		}

		if (myLog.isDebugEnabled()) myLog.debug("Fin altaYDuplicidades: " + bRetorno);

		return bRetorno;

	}



	/**
	 * Precondiciones:<br>
	 * Realiza una consulta de duplicados<br>
	 * Postcondiciones:<br>
	 * Actualiza los datos del InterfaceInfoProceso y devuelve un boolean con el resultado.
	 *
	 * @return	<code>boolean</code>
	 */
	private boolean realizaDuplicidadesPfs() throws Exception {

		if (myLog.isDebugEnabled()) myLog.debug("Inicio realizaDuplicidadesPfs");

		boolean bRetorno = true;

		try {

			//  Recogemos los datos introducidos en pantalla guardados en un HashMap en la primera posicion de InfoProceso
			HashMap hDatos = (HashMap) this.m_iip.getDatos(0);
			InfoPfs oInfoPfs = (InfoPfs) hDatos.get("infoPfs");
			InfoPfs oInfoPfsAnt = (InfoPfs) hDatos.get("infoPfs_ant");
			InfoDem oInfoDem = (InfoDem) hDatos.get("infoDem");

			//	Realizamos una consulta en PFS
			ConsultasPfs lConsultasPfs = new ConsultasPfs();
			List listaDuplicados = lConsultasPfs.consultaDuplicadosPfs(this.m_iip, this.m_isu, oInfoPfs);
			if (myLog.isDebugEnabled()) myLog.debug("listaDuplicados" + listaDuplicados);

			//	Generamos el HashMap con los datos a enviar a la capa de presentaci&oacute;n
			hDatos = new HashMap();
			// Only these four keys survive, so contemplarAdv and esCancelada from the screen map
			// are dropped. Returns true on every path that does not throw.
			hDatos.put("infoDuplicidades", listaDuplicados);
			hDatos.put("infoPfs", oInfoPfs);
			hDatos.put("infoPfs_ant", oInfoPfsAnt);
			hDatos.put("infoDem", oInfoDem);

			//	Guardamos el HM en la propiedad del ITT
			this.m_iip.getDatos().clear();
			this.m_iip.addDatos(hDatos);

		} catch (Exception e) {

			myLog.error(e + "realizaDuplicidadesPfs(). Excepci\u00f3n."
				+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			// Only the message is carried into SicasException; the original exception is not
			// attached.
			throw new SicasException(e.getMessage());

		}

	  return bRetorno;

	}



	/**
	 * Precondiciones:<br>
	 * Realiza un modo de proceso para realizar el alta de una inscripcion desde otros servicios<br>
	 * Postcondiciones:<br>
	 * Devuelve un objeto InterfaceInfoProceso con todos los datos actualizados.
	 *
	 * @return	<code>InterfaceInfoProceso</code>
	 */
	private InterfaceInfoProceso procesarAlta() {

		// inscripcionOtros runs only when completarInscOtros returns true. An exception from it
		// skips prepararTransferenciaAlta, so no destination is set, and no error code is added
		// here.
		try {

			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			if (myLog.isDebugEnabled()) myLog.debug("***Entrada en procesarAlta******************************************");
			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");

			// Se completan y validan datos de inscripcion
			if(completarInscOtros()) {
				//	Realizamos la persistencia de la nueva inscripcion en la BBDD
				inscripcionOtros();
			}

			//	Declaramos la siguiente accion y modulo destino
			prepararTransferenciaAlta();

			if (myLog.isDebugEnabled()) myLog.debug("Datos" + this.m_iip.getDatos());

			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			if (myLog.isDebugEnabled()) myLog.debug("***Salida de procesarAlta*******************************************");
			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");

		} catch (Exception e) {

			myLog.error(e + "procesarAlta(). Excepci\u00f3n."
				+ "\n m_iip.getDatos():" +  m_iip.getDatos());

		}
		return this.m_iip;

	}



	/**
	 * Precondiciones:<br>
	 * Realiza el grupo de validaciones y rellena los datos que calcula el servidor para las inscripciones
	 * de otros servicios<br>
	 * Postcondiciones:<br>
	 * Actualiza los datos del InterfaceInfoProceso y devuelve un boolean con el resultado.
	 *
	 * @return	<code>boolean</code>
	 */
	private boolean completarInscOtros() {

		boolean bRetorno = true;

		if (myLog.isDebugEnabled()) myLog.debug("***completarInscOtros*************************************");

		UtilesServidorDemEtg utilServDemEtg = new UtilesServidorDemEtg();
		UtilesServidorDem utilServDem = new UtilesServidorDem();

		try {

			//	-----------------------------------------------------------------------------------------------------------------------------------------
			/*	Generamos la fecha del sistema (hoy) en formato String
				OjO!: Esta fecha es la que se toma como referencia para el calculo de la vigencia del servicio.*/
			Fecha oFechaSistema = new Fecha();
			// One timestamp for the whole request. The colectivo date, the situation dates, the
			// state date and the renewal calculation all use this same value.
			String fechaSistema = oFechaSistema.fechaAString();
			//	-----------------------------------------------------------------------------------------------------------------------------------------

			//	-----------------------------------------------------------------------------------------------------------------------------------------
			//	Recogemos los datos de pantalla
			HashMap hDatosPantalla=(HashMap)this.m_iip.getDatos(0);
			InfoPfs oInfoPfsPantalla=(InfoPfs) hDatosPantalla.get("infoPfs");
			InfoDem oInfoDemPantalla=(InfoDem) hDatosPantalla.get("infoDem");
			//	-----------------------------------------------------------------------------------------------------------------------------------------

			//	-----------------------------------------------------------------------------------------------------------------------------------------
			//	Tratamos los colectivos especiales en inscripciones desde otros servicios
			ArrayList aColEsp = (ArrayList)oInfoDemPantalla.getColectivosEspeciales();
			HashMap hColEsp = new HashMap();
			// Appended on every call; no check is made for an existing entry with code "10". The
			// list must be an ArrayList or the cast fails.
			hColEsp.put("CAM_DEM_COD_COL_ESP","10");
			hColEsp.put("CAM_DEM_FEC_COL_ESP",fechaSistema);
			hColEsp.put("CAM_ESTADO", "3"); // colectivo especial alta
			aColEsp.add(hColEsp);
			oInfoDemPantalla.setColectivosEspeciales(aColEsp);
			if (myLog.isDebugEnabled()) myLog.debug("Colectivos Especiales HM" +  hColEsp);
			if (myLog.isDebugEnabled()) myLog.debug("Colectivos Especiales AL" +  oInfoDemPantalla.getColectivosEspeciales());
			//	-----------------------------------------------------------------------------------------------------------------------------------------

			//	-----------------------------------------------------------------------------------------------------------------------------------------
			String territorial = null;
			String codigoMunicipio = null;

			// CAM_PFS_PAI_RES must be non-null, or this throws and ends in ERDEM0002. For any
			// country other than "724", territorial and municipality stay null for the scope
			// check.
			if (((String)oInfoPfsPantalla.get("CAM_PFS_PAI_RES")).equalsIgnoreCase("724")) {
				territorial = (String)oInfoPfsPantalla.get("CAM_PFS_CPS_RES");
				codigoMunicipio = (String)oInfoPfsPantalla.get("CAM_PFS_MUN_RES");
			}
			boolean dificilIns = false;

			// Only document type "W" sets the flag; the match ignores case.
			if (((String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC")).equalsIgnoreCase("W")){
				dificilIns = true;
			}

			// Se verifica el ambito de inscripcion en funcion de la entidad gestora de la sesion
			HashMap hAmbito = utilServDemEtg.compruebaAmbitoInscEG(
				this.m_iip, this.m_isu , oInfoDemPantalla , this.m_isu.getIdEntidadGestora(),
				territorial,codigoMunicipio,dificilIns);
			// IRDEM0003 goes to the informative map, not the error map. With no warnings,
			// prepararTransferenciaAlta still routes to deminscotroinfo although nothing was
			// inserted. Parameter order is name, code, short address.
			if (!((Boolean)hAmbito.get("ambitoOK")).booleanValue()) {
				// El ambito de inscripcion no coincide con el ambito de la EG, se retorna con mensaje informativo
				ArrayList aCamposError = new ArrayList();

				aCamposError.add(0, hAmbito.get("nombreComercialEG"));
				aCamposError.add(1, hAmbito.get("codigoEG"));
				aCamposError.add(2, hAmbito.get("direccionAbreviadaEG"));

				this.m_iip.getMapaMsgInformativos().addError("IRDEM0003", aCamposError);
				return false;
			}
			
			// Tratamos la Entidad Gestora por la que se inscribe la demanda segun su pais de residencia
			boolean demInscrita = false;
			
			InterfaceTV oTV = this.m_iip.getInterfaceTV();
			 // Si el pais de residencia es 724
			if (((String)oInfoPfsPantalla.get("CAM_PFS_PAI_RES")).equalsIgnoreCase("724")) {
				// Mira si el municipio de residencia corresponde a una demanda inscrita en la CA
				demInscrita =  UtilesDem.esDemandaInscritaEnCA((String)oInfoPfsPantalla.get("CAM_PFS_MUN_RES"), oTV);
				
			}	
			
			String codEntGestInsc;
			
			// Si es demInscrita
			if (demInscrita) {
				
				// With codTipoCentro "05" the session's own gestora is used; any other value uses
				// the zone gestora. A null codTipoCentro throws.
				Entidades entidad = new Entidades();
				String codTipoCentro = entidad.obtenerTipoCentroEG(this.m_isu.getIdEntidadGestora());
				// Si el tipo de centro es 05, la entidad gestora por la que se inscribe es el PROPIO CENTRO
				
				if (codTipoCentro.equalsIgnoreCase("05")) {
					
					codEntGestInsc = this.m_isu.getIdEntidadGestora();
					
				} else {
					// Si el tipo de centro es diferente, la entidad gestora por la que se inscribe es la EG de la zona
					
					InfoEntidad infoEntidad = utilServDemEtg.obtenerEGZona(m_iip, m_isu,(String)oInfoPfsPantalla.get("CAM_PFS_CPS_RES"),(String)oInfoPfsPantalla.get("CAM_PFS_MUN_RES"), false);
					
					if (myLog.isDebugEnabled()) myLog.debug("Id. EG insc/ads. ---> "+infoEntidad.get("CAM_SEG_ETG_ID"));
					
					codEntGestInsc = (String)infoEntidad.get("CAM_SEG_ETG_ID");
					
					//	Eliminamos el mensaje informativo IRDEM0039
					m_iip.getMapaMsgInformativos().eliminaError("IRDEM0039");
				}
			
			} else { // Si no es demInscrita
				
				String idOtgAdscripcio = new String();
				// Recuperamos la propiedad del sistema que nos indica a que OTG se inscribe
				String codOtgAdscripcio = System.getProperty("sicas.otgadscripcio");
				Entidades entidad = new Entidades();
				idOtgAdscripcio = entidad.obtenerIdEntidadGestora(codOtgAdscripcio);
												
				// se inscribe  a la OTG
				codEntGestInsc = idOtgAdscripcio;
				
			}

			if (myLog.isDebugEnabled()) myLog.debug("Id. EG insc/ads. ---> "+codEntGestInsc);
			
				
			//	Id de la entidad gestora por la que se inscribe la demanda
			oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_IA",codEntGestInsc);
			
			//	-----------------------------------------------------------------------------------------------------------------------------------------

			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			// The renewal calculation runs after CAM_DEM_ID_ENT_GES_IA is stored and before the
			// situation and state fields are filled. Moving it changes what oInfoDemPantalla holds
			// when it is called.
			if (myLog.isDebugEnabled()) myLog.debug("***Calcular fechas de pr\u00f3xima renovaci\u00f3n****************************");
			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			//	-----------------------------------------------------------------------------------------------------------------------------------------
			//	Calculamos las fechas de renovacion
			HashMap hProxRenovacion = utilServDem.calcularProximaRenovacion(m_iip, m_isu, oInfoDemPantalla, false, fechaSistema, oInfoPfsPantalla);
			if (myLog.isDebugEnabled()) myLog.debug("hProxRenovacion ------> "+hProxRenovacion);
			if (myLog.isDebugEnabled()) myLog.debug("Periodo Renovacion ---> "+hProxRenovacion.get("PER_RENOV"));
			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			if (myLog.isDebugEnabled()) myLog.debug("***FIN Calcular fechas de pr\u00f3xima renovaci\u00f3n************************");
			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			//	-----------------------------------------------------------------------------------------------------------------------------------------

			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			if (myLog.isDebugEnabled()) myLog.debug("***Grupo datos Situacion Laboral************************************");
			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			//	-----------------------------------------------------------------------------------------------------------------------------------------
			//	Grupo de datos de situacion laboral
			oInfoDemPantalla.put("CAM_DEM_FEC_INI_SIT_LAB",fechaSistema);
			// The full timestamp is stored first. If the short-form conversion throws, that value
			// stays and the failure is only logged at debug level.
			try{
				oInfoDemPantalla.put("CAM_DEM_FEC_INI_SIT_LAB",new Fecha(fechaSistema).getFechaCorta());
			} catch (Exception e) {
				Logger l = Logger.getLogger( this.getClass().getName() );
				if ( l.isDebugEnabled() ) l.debug(SrvInscripcionOtros.class.getName() + "| " + e.getMessage() );
			}
			//	-----------------------------------------------------------------------------------------------------------------------------------------

			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			if (myLog.isDebugEnabled()) myLog.debug("***Grupo datos Inscripcion******************************************");
			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			//	-----------------------------------------------------------------------------------------------------------------------------------------
			//	Grupo de datos de inscripcion
			Entidades entidad = new Entidades();
			InfoEntidad infoEnt = entidad.getInfoEntidad(codEntGestInsc);
			oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_MEC",this.m_isu.getIdEntidadGestora());
			// UAG comes from the inscribing gestora, while MEC is always the session gestora, so
			// the two can differ.
			oInfoDemPantalla.put("CAM_DEM_UAG_INS",infoEnt.get("CAM_SEG_UAG_COD"));
			String fechaInscripcion=(String)oInfoDemPantalla.get("CAM_DEM_FEC_INS");
			// Keeps the screen date and replaces only the hour and minute. With a system time of
			// 09:41, an inscription date of day D becomes day D at 09:41.
			Fecha oFechaInscripcion = new Fecha(fechaInscripcion);
			oFechaInscripcion.ponerHoraMinuto(oFechaSistema.getHora(), oFechaSistema.getMinuto());
			oInfoDemPantalla.put("CAM_DEM_FEC_INS",oFechaInscripcion.fechaAString());
			//	-----------------------------------------------------------------------------------------------------------------------------------------

			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			if (myLog.isDebugEnabled()) myLog.debug("***Situacion Administrativa*****************************************");
			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
				//	-----------------------------------------------------------------------------------------------------------------------------------------
				//	Situacion administrativa
				oInfoDemPantalla.put("CAM_DEM_COD_SIT_ACT","A");//	En alta
				oInfoDemPantalla.put("CAM_DEM_CAU_SIT_ACT","709");
				oInfoDemPantalla.put("CAM_DEM_FEC_INI_SAD",fechaSistema);
				oInfoDemPantalla.put("CAM_DEM_FEC_INI_CAU_SAD",fechaSistema);
				// Must come after CAM_DEM_FEC_INS is rewritten, so it gets the same date and time.
				oInfoDemPantalla.put("CAM_DEM_FEC_REA_CAU_SAD", oInfoDemPantalla.get("CAM_DEM_FEC_INS"));	// misma fecha que la de inscripcion
				oInfoDemPantalla.put("CAM_DEM_FEC_FIN_SUS",null);
				oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_CAP_SIT",this.m_isu.getIdEntidadGestora());
				oInfoDemPantalla.put("CAM_DEM_UAG_CAP_SIT",this.m_isu.getCodigoUAGEntidadGestora());
			//	-----------------------------------------------------------------------------------------------------------------------------------------

			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");
			if (myLog.isDebugEnabled()) myLog.debug("***FIN Situacion Administrativa*************************************");
			if (myLog.isDebugEnabled()) myLog.debug("********************************************************************");

			//	-----------------------------------------------------------------------------------------------------------------------------------------
			//	Datos extraidos de la calculo de periodos de renovacion
			//	Nos guardamos el array con las renovaciones calculadas previamente
			ArrayList aProxRenGenerado = (ArrayList) hProxRenovacion.get("GRP_PROX_RENOV");

			//	Recuperamos el grupo de proximas renovaciones del infoDemPantalla
			ArrayList aProxRen = (ArrayList)oInfoDemPantalla.getProximaRenovacion();

			//	Clonamos el ArrayList recibido para clonarlo sobre el infoDem
			aProxRen = (ArrayList) net.util.DeepClone.clone(aProxRenGenerado);

			//	Asociamos el ArrayList al InfoDem
			oInfoDemPantalla.setProximaRenovacion(aProxRen);

			//	Guardamos el periodo de renovacion
			oInfoDemPantalla.put("CAM_DEM_ULT_PER_REN_CAL",hProxRenovacion.get("PER_RENOV"));
			//	-----------------------------------------------------------------------------------------------------------------------------------------

			//	Marcamos la demanda con estado I
			oInfoDemPantalla.put("CAM_DEM_EST_DEM","I");
			//	Asignamos la entidad gestora por la que se modifica
			oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_EST",this.m_isu.getIdEntidadGestora());
			//	Asignamos la fecha estado de la demanda a hoy
			oInfoDemPantalla.put("CAM_DEM_FEC_EST",fechaSistema);
			//	-----------------------------------------------------------------------------------------------------------------------------------------

			if (myLog.isDebugEnabled()) myLog.debug("DEM previo a inscripci\u00f3n" + oInfoDemPantalla);

		} catch (Exception e) {

			myLog.error(e + "completarInscOtros(). Excepci\u00f3n."
				+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			this.m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;

		}

		return (bRetorno);

	}		



	/**
	 * Precondiciones:<br>
	 * Realiza el alta de la demanda en DPublica<br>
	 * Postcondiciones:<br>
	 * Actualiza los datos del InterfaceInfoProceso y devuelve un boolean con el resultado.
	 *
	 * @return	<code>boolean</code>
	 */
	private boolean inscripcionOtros() throws Exception {

		boolean bRetorno = true;

		if (myLog.isDebugEnabled()) myLog.debug("Inicio inscripcionOtros");

		//	Obtenemos el UserTransaction de JNDI
		InitialContext context= new InitialContext();
		// Done outside the try: a failed lookup propagates out of the method, and procesarAlta
		// only logs it.
		UserTransaction ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction");

		EJBFachadaPersonaFisica ejbFachadaPfs = null;
		EJBFachadaDemanda ejbFachadaDem = null;
		UtilesServidorDem oUtilServDem = new UtilesServidorDem();
		HashMap hDatosPantalla = (HashMap)this.m_iip.getDatos(0);
		InfoPfs oInfoPfsDatos = new InfoPfs();
		InfoDem oInfoDemDatos = new InfoDem();
		InfoError oInfoError = this.m_iip.getMapaMsgErrores();
		// Both names refer to the map returned by getMapaMsgAdvertencias.
		InfoError oInfoAdvice = this.m_iip.getMapaMsgAdvertencias(); // Adviertencias de alta
		// Adviertencias
		InfoError oInfoErrorAdv = this.m_iip.getMapaMsgAdvertencias();

		String contemplarAdv = (String) hDatosPantalla.get("contemplarAdv");
		Boolean BesCancelada = (Boolean) hDatosPantalla.get("esCancelada");
		// esCancelada must be present in the screen map. A missing value throws here, outside the
		// try, with no rollback or error code.
		boolean esCancelada = BesCancelada.booleanValue();

		// oInfoPfsDatos starts as a deep copy, so later puts on oInfoPfsPantalla (CAM_PFS_COD,
		// PROCEDENCIA) do not reach it. It is only replaced when a PFS call returns a new object;
		// with unchanged data for an existing person it stays this copy.
		try {
			//	Inicializamos la recuperacion de los datos de PFS del ITT
			InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");

			//	Clonamos el infoPfs para guardarlo para esta en el infoDem
			oInfoPfsDatos = (InfoPfs) net.util.DeepClone.clone(oInfoPfsPantalla);

			//	Recogemos los datos de pantalla recibidos
			InfoPfs oInfoPfsAntPantalla = (InfoPfs) hDatosPantalla.get("infoPfs_ant");

			/*	Generamos un infoPfs que posteriomente servira para comprobar si ha tenido que realizarse
				una modificacion de los datos de PFS*/
			InfoPfs oInfoPfsComparacio = (InfoPfs) net.util.DeepClone.clone(oInfoPfsPantalla);

			if (myLog.isDebugEnabled()) myLog.debug("PFS consultado" + oInfoPfsPantalla);
			if (myLog.isDebugEnabled()) myLog.debug("PFS-ant consultado" + oInfoPfsAntPantalla);

			//	Borramos las caracteristicas de la demanda en el infoPfsComparacio
			Iterator i = oInfoPfsPantalla.keySet().iterator();
			// Loops over the screen object's keys but removes them from the separate clone, so the
			// iterator is not invalidated. The comparison copy keeps only personal data, so equals
			// against infoPfs_ant ignores demand fields and CAM_PFS_IND_MIN.
			while (i.hasNext()) {
				String clau = (String)i.next();
				if (clau.startsWith("CAM_DEM") || clau.startsWith("AGR_DEM")) {
					//	Borramos las caracteristicas de la demanda en el infoPfsComparacio
					oInfoPfsComparacio.remove(clau);
				}
			}
			//	Borramos tambien minusvalia
			oInfoPfsComparacio.remove("CAM_PFS_IND_MIN");

			//	Tambien borramos los parametros de documento anterior si no tienen valor
			if (oInfoPfsComparacio.get("CAM_PFS_NUM_DOC_ANT") == null)
			{
				oInfoPfsComparacio.remove("CAM_PFS_NUM_DOC_ANT");
			}
			if (oInfoPfsComparacio.get("CAM_PFS_LET_DOC_ANT") == null)
			{
				oInfoPfsComparacio.remove("CAM_PFS_LET_DOC_ANT");
			}
			if (oInfoPfsComparacio.get("CAM_PFS_TIP_DOC_ANT") == null)
			{
				oInfoPfsComparacio.remove("CAM_PFS_TIP_DOC_ANT");
			}
			if (myLog.isDebugEnabled()) myLog.debug("PFS comparacio" + oInfoPfsComparacio);

			//	Inicializamos los objetos que van a realizar el alta completa de la nueva demanda
			MantenPfs lmantenPfs = new MantenPfs();

			//	ACCIONAMIENTO
			//	Recuperamos la instancia de la fachada de persona fisica
			ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();

			// Persistence runs only with no warnings, or with warnings and contemplarAdv "N". With
			// warnings and any other value, nothing is written. The demand phase is skipped by the
			// same test, and the result returns to deminscotro. contemplarAdv is only read when
			// warnings exist.
			if (oInfoErrorAdv.isEmpty() ||
				(!oInfoErrorAdv.isEmpty() &&
				contemplarAdv.equalsIgnoreCase("N"))) {
				//	0) Preparamos la transaccion global
				ut.begin();

				//	1)	Realizamos el alta o modificacion de los datos de PFS
				//	Si ya existe la persona fisica
				if (oInfoPfsAntPantalla.getExiste()) {

					//	Recuperamos los datos de la persona fisica
					InfoPfs oInfoPfsConsulta = new InfoPfs();
					oInfoPfsConsulta.put("CAM_PFS_NUM_DOC", oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"));
					oInfoPfsConsulta.put("CAM_PFS_LET_DOC", oInfoPfsPantalla.get("CAM_PFS_LET_DOC"));
					oInfoPfsConsulta.put("CAM_PFS_TIP_DOC", oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"));

					ConsultasPfs lconsultasPfs = new ConsultasPfs();
					InfoPfs oInfoPfsExiste = (InfoPfs) lconsultasPfs.consultaLocalPfs(m_iip, m_isu,
											 oInfoPfsConsulta);

					// Como esta consulta genero un mensaje informativo lo eliminamos
					if (oInfoError.contieneError("ERPFS0067")) {
						// consultaLocalPfs leaves this code in the error map. Kept, it would make
						// the check before commit roll back the PFS transaction.
						oInfoError.eliminaError("ERPFS0067");
					}

					//	Si PFS-e pasa a PFS-a
					if (oInfoPfsExiste.getProcedencia().equalsIgnoreCase("PROCEDENCIA_CCAA")) {

						//	Comprobamos su vigencia
						if (!ejbFachadaPfs.estaActiva((String) oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"), (String) oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"),
							(String) oInfoPfsPantalla.get("CAM_PFS_LET_DOC"), this.m_isu)) {

							// Inactive person with procedencia PROCEDENCIA_CCAA: activate first,
							// then modify only when the personal data differ from infoPfs_ant.
							// CAM_PFS_FEC_DES is set to null before saving.
							if (myLog.isDebugEnabled()) myLog.debug("PFS desactiva + SEPE-a");

							//	Como esta desactivado primero lo activamos
							oInfoPfsExiste = (InfoPfs) lmantenPfs.activaPfs(m_iip, m_isu, oInfoPfsExiste);



							//	Si los datos personales recibidos y modificados en pantalla son diferentes
							if (!oInfoPfsAntPantalla.equals(oInfoPfsComparacio)) {								

								//	Asignamos el tipo de procedencia de los datos de CC.AA.
								oInfoPfsPantalla.setProcedencia("PROCEDENCIA_CCAA");

								// Se rellenan los campos de desactivacion de la PFS
								oInfoPfsPantalla.put("CAM_PFS_FEC_DES", null);

								//	Guardamos los cambios
								oInfoPfsDatos = (InfoPfs)lmantenPfs.modificaPfsTrasladoDem(m_iip, m_isu, oInfoPfsPantalla, oInfoPfsExiste);

							}

						} else { //	SI PFS-a esta activa

							if (myLog.isDebugEnabled()) myLog.debug("PFS activa + SEPE-a: " + oInfoPfsAntPantalla.equals(oInfoPfsComparacio));

							//	Si los datos personales recibidos y modificados en pantalla son diferentes
							if (!oInfoPfsAntPantalla.equals(oInfoPfsComparacio)) {

								//	Modificamos los datos de la persona fisica
								oInfoPfsDatos = (InfoPfs)lmantenPfs.modificaPfsInscAbre(m_iip, m_isu, oInfoPfsPantalla, oInfoPfsAntPantalla);

							}

						}

					} else { // SI PFS-e pasa a PFS-e

						if (myLog.isDebugEnabled()) myLog.debug("SEPE-e");

						// Activamos la PFS
						oInfoPfsDatos = (InfoPfs)lmantenPfs.activaPfs(m_iip, m_isu, oInfoPfsDatos);

						// The code of the just-activated PFS is copied back to the screen object,
						// so modificaPfsTrasladoDem receives it. The comparison here is against
						// the database result, not against infoPfs_ant.
						oInfoPfsPantalla.put("CAM_PFS_COD",oInfoPfsDatos.get("CAM_PFS_COD"));

						if (myLog.isDebugEnabled()) myLog.debug("oInfoPfsDatos" + oInfoPfsDatos);

						/*	Comparamos los datos de PFS en BBDD con los datos de PFS provinientes
							de pantalla previo a insertar la demanda*/
						if (!oInfoPfsDatos.equals(oInfoPfsComparacio)) {

							if (myLog.isDebugEnabled()) myLog.debug("Entramos en modificar");

							//	Asignamos el tipo de procedencia de los datos de CC.AA.
							oInfoPfsPantalla.put("PROCEDENCIA", "PROCEDENCIA_CCAA");

							//	Modificamos los datos de la persona fisca
							oInfoPfsDatos = (InfoPfs)lmantenPfs.modificaPfsTrasladoDem(m_iip, m_isu, oInfoPfsPantalla, oInfoPfsDatos);

						}

					}

				} else {

					if (myLog.isDebugEnabled()) myLog.debug("PFS nueva");

					//	Segun los datos recibidos generamos una persona fisica nueva
					oInfoPfsDatos = (InfoPfs)lmantenPfs.altaPfsInscAbre(m_iip, m_isu, oInfoPfsPantalla, "DEM");

				}

				if (myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);
				if (myLog.isDebugEnabled()) myLog.debug("oInfoPfsDatos" + oInfoPfsDatos);

				// Any error from the PFS calls rolls back this phase. It also leaves oInfoError
				// non-empty, so the demand phase and its finally never run and m_iip data keep the
				// screen map.
				if (!oInfoError.isEmpty()) {

					if (myLog.isDebugEnabled()) myLog.debug("Marcamos la transaccion para rollback en persona fisica");

					//	Marcamos el RollBack
					oUtilServDem.marcaParaRollback(ut, oInfoError);

					bRetorno = false;

				} else {

					if (myLog.isDebugEnabled()) myLog.debug("Intentamos hacer el commit de persona fisica");

					// PFS changes are committed here, before the demand transaction begins. A
					// later failure in the demand phase does not undo them. If the transaction is
					// no longer active, it is neither committed nor rolled back here.
					if (oUtilServDem.transaccionActiva(ut, oInfoError)) {

						//	Cerramos contextos y acaba la transaccion de persona fisica
						ut.commit();

					} else {

						if (myLog.isDebugEnabled()) myLog.debug("No se puede realizar el commit de persona fisica, la transaccion estaba marcada para rollback");

					}

				}

			}

		} catch (Throwable e) {

			//	Generamos un mensaje en el log con el error detectado
			myLog.error(e + "inscripcionOtros(). Excepci\u00f3n(1)."
						+ "\n hDatosPantalla:" + hDatosPantalla);

			// Marks the current transaction for rollback whichever phase threw. ERDEM0002 is added
			// only inside this block.
			if (ut != null) {

				if (myLog.isDebugEnabled()) myLog.debug("Marcamos la transaccion para rollback en persona fisica");

				//	Marcamos el RollBack
				oUtilServDem.marcaParaRollback(ut, oInfoError);

				oInfoError.addError("CAM_ERR","ERDEM0002");

			}

			bRetorno = false;

		} finally {

			try {

				// Only the PFS facade is removed here; the demand phase has its own finally.
				if (ejbFachadaPfs != null) {

					ejbFachadaPfs.remove();

				}

			} catch (Exception e1) {

				myLog.error(e1+"inscripcionOtros(). Excepci\u00f3n(2) al borrar la instancia del EJBFachadaPersonaFisica");

			}

		}

		// Si no hay errores en PFS se realiza el resto de acciones de DEM
		if (oInfoError.isEmpty()) {

			//	###########################################################################################
			//	-------------------------------------------------------------------------------------------
			//	"ULTIMA" GRAN FASE
			//	PFS se ha actualizado y hecha la persistencia, ahora pasa el turno a la actualizacion de
			//	datos de DEMANDA y sus SERVICIOS
			//	-------------------------------------------------------------------------------------------
			//	###########################################################################################

			try {

				// Repeats the warning test from the PFS phase. The outer check already guarantees
				// an empty error map.
				if (oInfoError.isEmpty() &&
					(oInfoErrorAdv.isEmpty() ||
					(!oInfoErrorAdv.isEmpty() &&
					contemplarAdv.equalsIgnoreCase("N")))) {

					//	0)	Preparamos la transaccion global
					ut.begin();

					//	ACCIONAMIENTO
					//	Instanciamos el EJB de demanda
					ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

					InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");

					// Messages left on the screen InfoDem are cleared so they are not sent into
					// altaOtrosServ.
					oInfoDemPantalla.getErrores().clear();

					// La condicion PGJ pasa a ser colectivo especial
					boolean isPGJ = false;
					String fecha = null;
					List cond = oInfoPfsDatos.getCondicionesEspeciales();
					// Stops at the first special condition with code "03". The date is
					// CAM_DEM_FEC_INI_CAU_SAD, which completarInscOtros set to the system date.
					for (int i = 0; i < cond.size() && !isPGJ; i++) {
						HashMap condicio = (HashMap)cond.get(i);
						if ("03".equals(condicio.get("CAM_PFS_COD_COL_PRO"))) {
							isPGJ = true;
							fecha = (String) oInfoDemPantalla.get("CAM_DEM_FEC_INI_CAU_SAD");
						}
					}

					/* si esta en PGJ se add el colectivo especial 41 */
					if (isPGJ && !UtilesInfo.contieneValor(oInfoDemPantalla.getColectivosEspeciales(), "41", "CAM_DEM_COD_COL_ESP")) {
						HashMap col = new HashMap();
						col.put("CAM_DEM_COD_COL_ESP", "41");
						col.put("CAM_DEM_FEC_COL_ESP", fecha);
						col.put("CAM_ESTADO", "3");
						oInfoDemPantalla.getColectivosEspeciales().add(col);
					}
					// Only the first entry with code "43" is handled. An entry in state "3"
					// (marked alta in completarInscOtros) is dropped from the list; any other is
					// kept with state "2".
					if (isPGJ) {
	                    HashMap camposValores = new HashMap();
	                    camposValores.put("CAM_DEM_COD_COL_ESP", "43");
	                    int index = UtilesInfo.buscaRegistroPosicion_variosCampos(oInfoDemPantalla.getColectivosEspeciales(), camposValores);
	                    if (index >= 0) {
	                        Map hmcolPropPGJ = (Map) oInfoDemPantalla.getColectivosEspeciales().get(index);
	                        if (StringUtils.areStringsEqual((String) hmcolPropPGJ.get("CAM_ESTADO"), "3")) {
	                            oInfoDemPantalla.getColectivosEspeciales().remove(index);
	                        } else {
	                            hmcolPropPGJ.put("CAM_ESTADO", "2");
	                        }
	                    }
	                }
					
					if (myLog.isDebugEnabled()) {
						myLog.debug("DEM consultado" + oInfoDemPantalla);
					}
				
					boolean tieneHistorico = false;
					// True only when the value ends in "1": "01" gives true, "10" or "" gives
					// false, and null gives false.
					String ubicacionHistorico = (String)oInfoPfsDatos.get("CAM_PFS_UBI_HIS_DEM");
					if (ubicacionHistorico != null &&
							!"".equals(ubicacionHistorico) &&
							ubicacionHistorico.endsWith("1")) {
								
							tieneHistorico = true;
							
						}
					// Antes de insertar la demanda se genera el PIN y se guarda en el objeto de pantalla de la demanda
					String szPIN = UtilesServidorDem.generarPIN();
					// The PIN is put on oInfoDemPantalla before altaOtrosServ, so it is part of
					// the object passed to the insert.
					oInfoDemPantalla.put("CAM_CCAA_DEM_PIN",szPIN);

					// Read from the demand object, not from oInfoPfsDatos. The same three values
					// are passed to the history thread below.
					String tipoDoc = (String)oInfoDemPantalla.get("CAM_PFS_TIP_DOC");
					String numDoc = (String)oInfoDemPantalla.get("CAM_PFS_NUM_DOC");
					String letDoc = (String)oInfoDemPantalla.get("CAM_PFS_LET_DOC");

							
					//PROFESIONALIDAD. Informacion sobre Certificados de Profesionalidad
									
								
					List certProf = ejbFachadaDem.obtenirCertificatsProfessionalsGIAByNif(m_isu, this.m_iip,tipoDoc,numDoc,letDoc);
					oInfoDemPantalla.put("AGR_DEM_CER_PRO", certProf);
									
	
					List uniComp = ejbFachadaDem.obtenirUnitatsCompetenciaGIAByNif(m_isu, this.m_iip, tipoDoc, numDoc, letDoc);
					oInfoDemPantalla.put("AGR_DEM_UNI_COM", uniComp);
					
								
					

					//	Realizamos la persistencia de la nueva inscripcion en la BBDD
					oInfoDemDatos = ejbFachadaDem.altaOtrosServ(oInfoDemPantalla, esCancelada, tieneHistorico, m_isu);
					
								

					UtilesServidorDem utilesServDem = new UtilesServidorDem();

					InfoError oInfoInfor = this.m_iip.getMapaMsgInformativos();
					// NO_EXISTE_HISTORIAL_REMOTO and DEMANDA_NO_EXISTE_EN_HISTORICO are filtered
					// out so they never reach comprobacionesErrores. The rest are copied to a
					// separate list and written back in order, rather than removed while indexing.
					if (oInfoDemDatos.getErrores()!=null){
						if (myLog.isDebugEnabled()) myLog.debug("Abans d'esborrar errors" + oInfoDemDatos.getErrores());
						ArrayList aErrorsAux = new ArrayList();
						for(int i=0;i<oInfoDemDatos.getErrores().size();i++){
							String error = (String)oInfoDemDatos.getErrores().get(i);
							if (!error.equals("NO_EXISTE_HISTORIAL_REMOTO") &&
								!error.equals("DEMANDA_NO_EXISTE_EN_HISTORICO")) {
									aErrorsAux.add(error);
								}
							}
						oInfoDemDatos.getErrores().clear();
						oInfoDemDatos.getErrores().addAll(aErrorsAux);
						if (myLog.isDebugEnabled()) myLog.debug("Despres d'esborrar errors" + oInfoDemDatos.getErrores());
					}
					bRetorno = utilesServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, ut,this.m_iip.getModulo(), this.m_iip.getProceso(), this.m_iip.getClave());
					// Once the insert has run, the returned map carries "N".
					// prepararTransferenciaAlta then routes on errors alone, even if warnings are
					// present.
					contemplarAdv = "N";

					// Missing gestora codes are filled from the stored IDs only after a successful
					// check. The lookup is skipped when both codes are already present.
					if (bRetorno){
						String egInsAds = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_IA");
						String egMec = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_MEC");
						if (egInsAds==null || egMec==null){
							Entidades entidad = new Entidades();
							if (egInsAds==null){
								String idEGInsAds = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA");
								egInsAds = entidad.obtenerCodigoEntidadGestora(idEGInsAds);
								oInfoDemDatos.put("CAM_DEM_ENT_GES_IA", egInsAds);
							}
							if (egMec==null){
								String idEGMec = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MEC");
								egMec = entidad.obtenerCodigoEntidadGestora(idEGMec);
								oInfoDemDatos.put("CAM_DEM_ENT_GES_MEC", egMec);
							}
						}
					}

					//	6) Cerramos la transaccion global
					if (oUtilServDem.transaccionActiva(ut, oInfoError)) {

						if (myLog.isDebugEnabled()) myLog.debug("Hacemos el commit de demanda");

						ut.commit();

					} else {

						if (myLog.isDebugEnabled()) myLog.debug("La transacci\u00f3n esta marcada para rollback");

					}

					// Email confirmation and the COVID19 query run only when no error was
					// recorded. They run after the commit attempt and receive the same
					// UserTransaction.
					if (oInfoError.isEmpty()) {
						/* Si se requiere validar email y se ha cambiado se hace la validacion */
						new MantenPfs().confirmarEmailPfs(m_iip,m_isu,(InfoPfs)hDatosPantalla.get("infoPfs_ant"),oInfoPfsDatos);

						UtilesServidorDem.consultarAnotarPrestacionesCOVID19(m_isu, oInfoPfsDatos, oInfoDemDatos, ut);
					}

					
					// Inicio de la igualacion de historiales
					if (oInfoError.isEmpty()) {
						// The object is created and its reference is not kept; no start call is
						// made here.
						new SrvIgualarHistorialesThread(tipoDoc, numDoc, letDoc, null, false, m_iip.getModulo(), m_iip.getProceso(), m_isu);
					}
					
					


				}

			} catch (Throwable t) {

				//	Generamos un mensaje con el error detectado
				myLog.error(t + "inscripcionOtros(). Excepci\u00f3n(3)."
					+ "\n oInfoPfsDatos:" + oInfoPfsDatos
					+ "\n oInfoDemDatos:" + oInfoDemDatos);

				if (ut != null) {

					if (myLog.isDebugEnabled()) myLog.debug("Marcamos la transaccion para rollback en demanda");

					//	Marcamos el RollBack
					oUtilServDem.marcaParaRollback(ut, oInfoError);

					oInfoError.addError("CAM_ERR","ERDEM0002");

				}

				bRetorno = false;

			} finally {

				// Runs even after a Throwable. infoDem is a new empty InfoDem unless altaOtrosServ
				// returned. esCancelada is put back unchanged.
				this.m_iip.getDatos().clear();

				//	Generamos el HashMap con los datos a enviar a la capa de presentaci&oacute;n
				HashMap hDatos = new HashMap();
				hDatos.put("infoPfs", oInfoPfsDatos);
				hDatos.put("infoDem", oInfoDemDatos);
				hDatos.put("contemplarAdv", contemplarAdv);
				hDatos.put("esCancelada", BesCancelada);

				//	Guardamos el HM en la propiedad del ITT
				this.m_iip.addDatos(hDatos);

				if (myLog.isDebugEnabled()) myLog.debug("Datos insertados" + this.m_iip.getDatos());

				try {

					if (ejbFachadaDem != null) {
						ejbFachadaDem.remove();
					}

				} catch (Exception e1) {
					myLog.error(e1+"inscripcionOtros(). Excepci\u00f3n(4) al borrar la instancia del EJBFachadaDemanda");
				}
			}

		}

		if (myLog.isDebugEnabled()) myLog.debug("Fin inscripcionOtros");

		return bRetorno;

	}	 // Fin inscripcionOtros



	/**
	 * Precondiciones:<br>
	 * Preparar para los datos a transferir en el alta de inscripcion realiza el alta de la demanda
	 * en DPublica<br>
	 * Postcondiciones:<br>
	 * Actualiza los datos del InterfaceInfoProceso y devuelve un boolean con el resultado.
	 *
	 * @return	<code>boolean</code>
	 */
	private boolean prepararTransferenciaAlta() {

		if (myLog.isDebugEnabled()) myLog.debug("Inicio prepararTransferenciaAlta");

		boolean bRetorno = true;

		// Se separan los diferentes HashMaps que contienen los datos de este proceso.
		HashMap hDatos=(HashMap)this.m_iip.getDatos(0);
		// Read from the map left by the previous step. Routing succeeds with no errors and either
		// no warnings or contemplarAdv "N". A null contemplarAdv with warnings throws and falls to
		// deminscotro.
		String contemplarAdv = (String) hDatos.get("contemplarAdv");

		try {

			//	Recogemos los errores del proceso
			InfoError oInfoError = this.m_iip.getMapaMsgErrores();
			InfoError oInfoErrorAdv = this.m_iip.getMapaMsgAdvertencias();

			//	Si no hay ningun error
			if (oInfoError.isEmpty() &&
				(oInfoErrorAdv.isEmpty() ||
				(!oInfoErrorAdv.isEmpty() &&
				contemplarAdv.equalsIgnoreCase("N")))) {

				//	El modulo hacia el que se va a transferir la informacion sera DEM
				hDatos.put("moduloDest", "DEM");

				//	Accedemos a la accion deminscotroinfo
				hDatos.put("accionDest", "deminscotroinfo");

			} else { // Si hubo errores

				//	El modulo hacia el que se va a transferir la informacion sera DEM
				hDatos.put("moduloDest", "DEM");

				//	En caso contrario, accedemos a la accion deminscotro
				hDatos.put("accionDest", "deminscotro");

			}

			if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));

		} catch (Exception e) {

			myLog.error(e + "prepararTransferenciaAlta(). Excepci\u00f3n."
				+ "\n hDatos:" + hDatos);

			//	El modulo hacia el que se va a transferir la informacion sera DEM
			hDatos.put("moduloDest", "DEM");

			//	Accedemos a la accion deminscotro
			hDatos.put("accionDest", "deminscotro");

			bRetorno = false;

		}

		if (myLog.isDebugEnabled()) myLog.debug("Fin prepararTransferenciaAlta");

		return bRetorno;

	}



	/**
	 * Precondiciones:<br>
	 * Realiza un modo de proceso que realiza las acciones deseadas al modificar
	 * una inscripcion en otro servicio<br>
	 * Postcondiciones:<br>
	 * Devuelve un objeto InterfaceInfoProceso con todos los datos actualizados.
	 *
	 * @return	<code>InterfaceInfoProceso</code>
	 */
	private InterfaceInfoProceso procesarModificar() {

		try {

			if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarModificar");

			//	Realizamos la consulta del registro mediante los datos de DNI introducidos en pantalla
			consultaModificar();

			//	Declaramos la siguiente accion y modulo destino
			prepararTransferenciaModificar();

			if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarModificar" + this.m_iip.getDatos());

		} catch (Exception e) {

			myLog.error(e + "procesarModificar(). Excepci\u00f3n."
				+ "\n m_iip.getDatos():" +  m_iip.getDatos());

		}

		return this.m_iip;

	}



	/**
	 * Precondiciones:<br>
	 * Realiza una consulta del registro mediante los datos de DNI introducidos en pantalla<br>
	 * Postcondiciones:<br>
	 * Actualiza los datos del InterfaceInfoProceso y devuelve un boolean con el resultado.
	 *
	 * @return	<code>boolean</code>
	 */
	private boolean consultaModificar() throws Exception {

		if (myLog.isDebugEnabled()) myLog.debug("Inicio consultaModificar");

		boolean bRetorno = true;
		EJBFachadaDemanda ejbFachadaDem = null;
		//	InfoPfs a "vacio" para poder enviarlo a acciona
		InfoPfs oInfoPfsDatos = new InfoPfs();
		//	InfoDem a "vacio" para poder enviarlo a acciona
		InfoDem oInfoDemDatos = new InfoDem();
		// Errores producidos
		InfoError oInfoError = this.m_iip.getMapaMsgErrores();
		// Valor de si se factura
		String sPregFacturable= new String("N");
		// Identificador del tipo de documento
		String tipoDocumento = null;
		// Identificador del numero de documento
		String numeroDocumento = null;
		// Identificador de la letra del documento
		String letraDocumento = null;

		try {

			// Recogemos los datos introducidos por el usuario
			HashMap hDatosPantalla=(HashMap)this.m_iip.getDatos(0);
			InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");

			//	Realizamos una consulta en PFS
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			// Unlike the inscription query, there is no early return on errors here; they only
			// skip the demand lookup below.
			oInfoPfsDatos = lconsultasPfs.consultaPfsCompDema(m_iip, m_isu, oInfoPfsPantalla);

			if (myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);

		} catch (Exception e) {

			myLog.error(e + "consultaModificar(). Excepci\u00f3n(1)."
				+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			oInfoError.addError("CAM_ERR","ERDEM0002");

		}

		try {

			// Si no hay errores y existe la persona fisica
			if (oInfoError.isEmpty() && oInfoPfsDatos.getExiste()) {

				// Instanciamos la FachadaDemanda
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

				//	Recogemos los identificadores de la demanda
				tipoDocumento = (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
				numeroDocumento = (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
				letraDocumento = (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC");

				//	Valor por defecto de consulta en remoto
				boolean lbExisteLocal=false;

				try {

					if (myLog.isDebugEnabled()) myLog.debug("Consulta local");

					//	Realizamos una consulta local
					oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento, letraDocumento,  m_isu, m_iip.getModulo(), m_iip.getProceso());

					/*	-----------------------------------------------------------------------------------------------------------------------------
						Si ha encontrado la demanda localmente o existen problemas con el servicio TUXEDO
						entonces no se realizar&aacute; la consulta en nodo remoto
						-----------------------------------------------------------------------------------------------------------------------------*/
					if (oInfoDemDatos.getExiste() || !UtilesReglas.conexionTuxedo()) {
						lbExisteLocal=true;
					}

				} catch (Exception e) {

					lbExisteLocal=true;
					myLog.error(e + "consultaModificar(). Excepci\u00f3n(2)."
						+ "\n oInfoPfsDatos:" + oInfoPfsDatos
						+ "\n oInfoDemDatos:" + oInfoDemDatos);
					oInfoDemDatos.addError("ERROR GENERAL DATOS");

				}

				//	Si no esta en la consulta local realizamos una consulta en remoto
				if (!lbExisteLocal) {

					try {

						if (myLog.isDebugEnabled()) myLog.debug("Consulta remota");

						//	Realizamos la consulta remota
						oInfoDemDatos = ejbFachadaDem.consultarDemandaCompletaRemoto(tipoDocumento, numeroDocumento, letraDocumento, m_isu, "DEM", "INSCRIPCION_OTROS");

						UtilesDem.completarDatosRemoto(oInfoDemDatos);

						// A remote result with no errors still adds ERDEM0077. A demand found only
						// on the remote node is therefore sent to deminscotroiden, not demmodi.
						if (oInfoDemDatos.getErrores().size() == 0)
							oInfoError.addError("CAM_ERR","ERDEM0077");

					} catch (Exception e) {

						myLog.error(e + "consultaModificar(). Excepci\u00f3n(3)."
							+ "\n oInfoPfsDatos:" + oInfoPfsDatos
							+ "\n oInfoDemDatos:" + oInfoDemDatos);
						oInfoDemDatos.addError("ERROR GENERAL REMOTO");

					}

				}

				UtilesServidorDem utilesServDem = new UtilesServidorDem();
				bRetorno = utilesServDem.comprobacionesErroresConsultaParaAlta(oInfoDemDatos, oInfoError, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());

				//	Instanciamos el InfoMantRegFact
				InfoMantRegFact oInfoMantRegFact = new InfoMantRegFact();

				// Instaciamos el SI_RegFact para poder comprobar los Registros de Facturacion
				SiRegFact siRegFact = new SiRegFact();

				// Recuperamos la interface de acceso a la TV
				InterfaceTV oIntTV = m_iip.getInterfaceTV();

				//	Comprovamos el parametro de facturacion en panel en la TV
				String sParFact = (String) oIntTV.getValor("DMD_FAC_PAN_MOD");

				//	Comprovamos el parametro de facturacion de demanda en la TV
				String sFacDem= (String) oIntTV.getValor("FAC_DEM");

				//	Guardamos la entidad gestora para poder
				// comprobar los costes
				oInfoMantRegFact.put("ADM_AF_COD_ETG",this.m_isu.getIdEntidadGestora());

				// comprobar costes
				oInfoMantRegFact = siRegFact.accHabModCV(oInfoMantRegFact);

				// "S" only when both TV parameters are "S" and accHabModCV returns an object. This
				// runs whatever bRetorno is, and a null parameter throws into ERDEM0002.
				if ((sParFact.equalsIgnoreCase("S")) && (sFacDem.equalsIgnoreCase("S")) && oInfoMantRegFact!=null) {

					//	Se marca como facturable
					sPregFacturable="S";

				}

			} else {

				//	Si hay errores o no existe la persona fisica, devolvemos un InfoDem en blanco
				UtilesDem utilDem = new UtilesDem();
				oInfoDemDatos = utilDem.getInfoDemInexistente();

			}

		} catch (Exception e) {

			bRetorno = false;

			oInfoError.addError("CAM_ERR","ERDEM0002");
			myLog.error(e + "consultaModificar(). Excepci\u00f3n(4)."
				+ "\n oInfoPfsDatos:" + oInfoPfsDatos
				+ "\n oInfoDemDatos:" + oInfoDemDatos);

		} finally {

			this.m_iip.getDatos().clear();

			//	Generamos el HashMap con los datos a enviar a la capa de presentaci&oacute;n
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs", oInfoPfsDatos);
			hDatos.put("infoDem", oInfoDemDatos);

			// Guardamos si se facturan los datos
			hDatos.put("sPregFacturable", sPregFacturable);

			//	Guardamos el HM en la propiedad del ITT
			this.m_iip.addDatos(hDatos);

			try {

				if (ejbFachadaDem != null) {
					ejbFachadaDem.remove();
				}

			} catch (Exception e1) {
				myLog.error(e1 + "consultaModificar(). Excepci\u00f3n(5) al borrar la instancia del EJBFachadaDemanda");
			}

		}

		return bRetorno;

	}



	/**
	 * Precondiciones:<br>
	 * Realiza el traspaso de los datos de la consulta al presentaci&oacute;n<br>
	 * Postcondiciones:<br>
	 * Actualiza los datos del InterfaceInfoProceso y devuelve un boolean con el resultado.
	 *
	 * @return	<code>boolean</code>
	 */
	private boolean prepararTransferenciaModificar() {

		boolean bRetorno = true;

		// Se separan los diferentes HashMaps que contienen los datos de este proceso.
		HashMap hDatos=(HashMap)this.m_iip.getDatos(0);

		try {

			//	Recogemos los errores del proceso
			InfoError oInfoError = this.m_iip.getMapaMsgErrores();

			//	Si no hay ningun error
			if (oInfoError.isEmpty()) {

				//	Recogemos el infoDem obtenido de la consulta
				InfoDem oInfoDem = (InfoDem)hDatos.get("infoDem");

				//	Si existe la demanda
				if (oInfoDem.getExiste()) {

					//	La situacion actual de la demanda esta dada de baja...
					if (bRetorno && ((String) oInfoDem.get("CAM_DEM_COD_SIT_ACT")).equalsIgnoreCase("B")) {

						//	Mensaje con la causa, la fecha de inicio y la entidad gestora de la situacion
						ArrayList aCamposError = new ArrayList();
						// A demand in situation "B" records IRDEM0004 in the error map with cause
						// description, start date and gestora, and routes to demconsdema. bRetorno
						// is always true here, and a null situation throws into the catch.
						String sCausa = m_isu.getElemento("CAUSITDE",(String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT"),"");
						aCamposError.add(0, sCausa);
						aCamposError.add(1, oInfoDem.get("CAM_DEM_FEC_INI_SAD"));
						aCamposError.add(2, oInfoDem.get("CAM_DEM_ENT_GES_IA"));
						oInfoError.addError("IRDEM0004", aCamposError);

						//	Declaramos el modulo y la accion hacia la que se va a transferir
						hDatos.put("moduloDest", "DEM");
						hDatos.put("accionDest", "demconsdema");

					} else {

						//	En caso contrario, accedemos a la accion demmodi
						hDatos.put("moduloDest", "DEM");
						hDatos.put("accionDest", "demmodi");

					}

				} else {

					//	En caso contrario, accedemos a la accion deminsccomp
					hDatos.put("moduloDest", "DEM");
					// No demand found: modification routes to deminsccomp, not deminscotro as in
					// the query.
					hDatos.put("accionDest", "deminsccomp");

				}

			} else {

				//	En caso contrario, accedemos a la accion deminscotroiden para generar el HashMap con datos vacios
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "deminscotroiden");

			}

			if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));

		} catch (Exception e) {

			myLog.error(e + "prepararTransferenciaModificar(). Excepci\u00f3n."
				+ "\n hDatos:" + hDatos);

			//	El modulo hacia el que se va a transferir la informacion sera DEM
			hDatos.put("moduloDest", "DEM");

			//	Accedemos a la accion deminscotroiden para generar el HashMap con datos vacios
			hDatos.put("accionDest", "deminscotroiden");

			bRetorno = false;

		}

		return bRetorno;

	}

}

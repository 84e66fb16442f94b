/*
 * Renews several demand records (InfoDem) with their persons (InfoPfs) in one request and builds
 * the result table shown afterwards, one row per demand. realizaAccion sends the MODIFICACION key
 * to procesarModificacion. That method runs consultarMultiDem, then puedeRenovar, then
 * renovacionMultiple only when every demand passed, and finally prepararTransferenciaModificacion.
 * The screen rows in liListaInicial, the demands in aListaDem and the persons in aListaPfs are
 * read by the same index, so position i in each list belongs to one demand. Result rows are
 * appended to aListaDemReno only through actualizaError, and each renewal runs in its own user
 * transaction.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.candidato.FachadaCandidato;
import net.intermediacion.candidato.FactoriaCandidato;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Instances hold the state of one multiple renewal: the lists and flags below are filled as
 * procesarModificacion runs its steps, and only aListaDemReno is replaced, at the start of
 * renovacionMultiple.
 */
public class SrvRenovacionMultiple implements InterfaceAcciones {

	Logger myLog = Logger.getLogger(this.getClass());

	/**
	 * Process data and user session. Every facade and helper call receives them, and they carry
	 * the input rows, the error, warning and informative maps and the code tables.
	 */
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;

	/**
	 * Only the three-argument constructor sets this field; the other constructor leaves it null.
	 */
	SessionContext m_sc;

	/**
	 * Screen rows taken from the key liListaIdsDem of the first process data map. Each row is a
	 * HashMap read for the document fields, CAM_DEM_FEC_REA_REN and CAM_DEM_MED_REN.
	 */
	List liListaInicial = null;
	/**
	 * Code tables used both for error texts (table ERRORES) and for the settings read with
	 * getValor, such as DMD_AVI_CAN_OFE or FAC_DEM.
	 */
	InterfaceTV interTV = null;

	/**
	 * Today's date with hour, minute, second and millisecond set to 0 by the constructors. It is
	 * the reference date for the new collective entry, the curricular-change interval and
	 * cobroPrestaciones.
	 */
	Fecha fFechaSistema = null;

	ArrayList aFechasProxRenoAux;
	/**
	 * aListaDem and aListaPfs are filled by consultarMultiDem in the same order as liListaInicial.
	 */
	ArrayList aListaDem = new ArrayList();
	ArrayList aListaPfs = new ArrayList();
	/**
	 * Result rows, one HashMap per recorded outcome, appended only by actualizaError and handed on
	 * as aListaDemReno.
	 */
	ArrayList aListaDemReno = new ArrayList();
	/**
	 * Demands whose next-renewal dates were taken from a new calculation; handed on under the key
	 * listaIdDem.
	 */
	ArrayList aListaDemDarde = new ArrayList();
	String fechaRenovacion = "";
	String fechaPrevProxRen = "";

	HashMap hProxRenovacion = new HashMap();

	/**
	 * Raised when any demand gets newly calculated renewal dates, and lowered when a later renewal
	 * ends with errors. The value left after the loop is handed on as emitirDarde.
	 */
	boolean m_emitirDarde = false;
	/**
	 * Result of puedeRenovar. When it is false, prepararTransferenciaModificacion sends the user
	 * back to demrenomultiden.
	 */
	boolean bPuedeRenovar = false;


	/**
	 * A failure while building today's date is only logged, which leaves fFechaSistema null for
	 * the later date comparisons.
	 */
	public SrvRenovacionMultiple(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
		interTV = m_iip.getInterfaceTV();
		try {
			fFechaSistema = new Fecha();
			fFechaSistema.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
		} catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.debug(e+"SrvRenovacionMultiple(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc). Excepción.");
			}
		}
	}

	/**
	 * Same setup as the other constructor but without a SessionContext.
	 */
	public SrvRenovacionMultiple(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu) {
		m_iip = _iip;
		m_isu = _isu;
		interTV = m_iip.getInterfaceTV();
		try {
			fFechaSistema = new Fecha();
			fFechaSistema.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
		} catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.debug(e+"SrvRenovacionMultiple(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu). Excepción.");
			}
		}
	}

	/**
	 * Only the key MODIFICACION leads to any work; any other key returns m_iip unchanged. A null
	 * key makes equals throw, and the catch turns that into error ERDEM0002 on the process.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			String accion = m_iip.getClave();
			if (accion.equals("MODIFICACION")) {
				return procesarModificacion();
			}
		} catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.debug(e + "realizaAccion(). Excepción." + "\n m_iip.getClave():" + m_iip.getClave());
			}
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}


	/**
	 *	@return true si la consulta es correcta, en otro caso false
	 */
	private boolean consultarMultiDem() throws Exception {
		// Reads the screen rows, looks up their persons and then their demands, and leaves
		// aListaPfs and aListaDem in row order. An empty row list adds ERDEM0002. A missing row
		// list fails inside the outer try and only returns false. A failure while loading demands
		// empties both lists, and a failure while loading persons empties aListaDem. In each of
		// these cases false keeps procesarModificacion from going on.
		boolean bRetorno = true;
		EJBFachadaDemanda ejbFachadaDem = null;
		try {
			// The rows live under liListaIdsDem in the first data map of the process.
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);

			liListaInicial = (List) hDatosPantalla.get("liListaIdsDem");
			if (liListaInicial.size()!=0) {
				if (myLog.isDebugEnabled()) {
					myLog.debug("Lista de Id's de demanda" + liListaInicial);
				}
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

				ConsultasPfs lconsultasPfs = new ConsultasPfs();
				String sProceso = m_iip.getProceso();
				String sModulo = "DEM";
				try {
					//PRIMERO CONSULTAMOS LAS PERSONAS FISICAS
					aListaPfs = (ArrayList)lconsultasPfs.consultaMultipleNombresPfs(m_iip, m_isu, liListaInicial);

					//Validamos si hay algun pfs que no exista para informarlo en la tabla de salida
					validaPFsNoExisteix(liListaInicial, aListaPfs);

					if (myLog.isDebugEnabled()) {
						myLog.debug("aListaPfs" + aListaPfs);
					}

					// Builds a list aligned with aListaPfs that holds each person without errors
					// and null in place of a person with errors. The demands are then queried by
					// the original screen rows, not by this list.
					try {
						ArrayList aListaIdsDem = new ArrayList();
						for(int i=0; i<aListaPfs.size(); i++){
							if(((InfoPfs)aListaPfs.get(i)).getErrores().isEmpty()) aListaIdsDem.add(aListaPfs.get(i));
							else aListaIdsDem.add(null);
						}
						if (myLog.isDebugEnabled()) {
							myLog.debug("aListaIdsDem" + aListaIdsDem);
						}

						//CONSULTAMOS LAS DEMANDAS POR ID.
						aListaDem = (ArrayList) ejbFachadaDem.consultarDemandasRenovacion(liListaInicial, m_isu, sModulo, sProceso);

					} catch (Exception e) {
						if (myLog.isDebugEnabled()) {
							myLog.debug(e + "consultarMultiDem(). Excepción(1)." + "\n hDatosPantalla:" + hDatosPantalla + "\n aListaDem:" + aListaDem);
						}
						// Both lists are emptied so that no later step sees a partial result.
						aListaDem.clear();
						aListaPfs.clear();
						bRetorno = false;
					}
				} catch (Exception e) {
					if (myLog.isDebugEnabled()) {
						myLog.debug(e + "consultarMultiDem(). Excepción(2)." + "\n hDatosPantalla:" + hDatosPantalla + "\n aListaDem:" + aListaDem + "\n aListaPfs:" + aListaPfs);
					}
					aListaDem.clear();
					bRetorno = false;
				}
			} else {
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
				bRetorno = false;
			}
		} catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.debug(e + "consultarMultiDem(). Excepción(3)." + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			}
			bRetorno = false;
		} finally {
			// The demand facade is removed whether or not the queries succeeded.
			if (ejbFachadaDem != null) {
				ejbFachadaDem.remove();
			}
		}
		return bRetorno;
	}

	/**
	 * For each person flagged as not existing, copies the document type, number and letter from
	 * the screen row at the same index and queries the person again through ConsultasPfs. If that
	 * query leaves ERPFS0267 in the process errors, the person's own errors are replaced by the
	 * single marker PFS_VVG_NO_VISIBLE, which puedeRenovar reads as a protected person. The
	 * process error map is then cleared so that errors from this lookup do not reach later steps.
	 * Index i of listaPfs must have a matching row in listaDem.
	 */
	private void validaPFsNoExisteix(List listaDem, List listaPfs) throws Exception {
		InfoPfs dadesPfs = null;
		Map dadesDem = null;
		InfoPfs oInfoPfsDatos = null;
		ConsultasPfs cPfs = new ConsultasPfs();

		for (int i=0; i<listaPfs.size(); i++){

			dadesPfs = (InfoPfs) listaPfs.get(i);

			if (!dadesPfs.getExiste()){

				dadesDem = (Map)listaDem.get(i);

				String tipusDoc = (String)dadesDem.get("CAM_PFS_TIP_DOC");
				String numDoc = (String)dadesDem.get("CAM_PFS_NUM_DOC");
				String letDoc = (String)dadesDem.get("CAM_PFS_LET_DOC");
				dadesPfs.put("CAM_PFS_TIP_DOC",tipusDoc );
				dadesPfs.put("CAM_PFS_NUM_DOC",numDoc);
				dadesPfs.put("CAM_PFS_LET_DOC",letDoc);

				// Obtenim el nom i cognoms per document d'identitat
				oInfoPfsDatos =	cPfs.consultaPfs(this.m_iip, this.m_isu, dadesPfs);

				if (! m_iip.getMapaMsgErrores().isEmpty()){
					if (m_iip.getMapaMsgErrores().contieneError("ERPFS0267"))
					{
						dadesPfs.getErrores().clear();
						dadesPfs.addError("PFS_VVG_NO_VISIBLE");
					}

					m_iip.getMapaMsgErrores().clear();
				}
			}
		}
	}


	/**
	 * Runs the steps in the order they depend on. consultarMultiDem fills the lists, puedeRenovar
	 * checks every demand and writes rows, and renovacionMultiple runs only when all of them
	 * passed. prepararTransferenciaModificacion follows every successful query, so when a demand
	 * is blocked the screen shows the rows written by puedeRenovar. Exceptions are only logged,
	 * and m_iip is returned either way.
	 */
	private InterfaceInfoProceso procesarModificacion() {
		try {
			if (myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarModificacion... ");
			}
			boolean bRetorno = consultarMultiDem();

			if (bRetorno) {
				if (myLog.isDebugEnabled()) {
					myLog.debug("Lista de Pfs's ..." + aListaPfs);
				}
				if (myLog.isDebugEnabled()) {
					myLog.debug("Lista de InfoDem's ..." + aListaDem);
				}
				//Comprobaciones previas sobre la demanda y la persona que impiden la renovación
				bPuedeRenovar = puedeRenovar();
				// renovacionMultiple starts a new aListaDemReno, so the renewal results replace
				// the check rows written by puedeRenovar.
				if (bPuedeRenovar)
					renovacionMultiple();
				if (myLog.isDebugEnabled()) {
					myLog.debug("Lista de datos de renovacion ..." + aListaDemReno);
				}

				prepararTransferenciaModificacion();
			}
			if (myLog.isDebugEnabled()) {
				myLog.debug("Datos" + m_iip.getDatos());
			}
		} catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.debug(e + "procesarModificacion(). Excepción." + "\n aListaPfs:" + aListaPfs + "\n aListaDem:" + aListaDem);
			}
		}

		return m_iip;
	}


	/**
	*	Descripcion: Método para realizar la renovación múltiple de la demanda. La
	*				información relacionada con la demanda que debe figurar en pantalla
	*				se ha rellenado con anterioridad en caso de ser necesario un tratamiento
	*				por parte del gestor.
	*	@return lista con los datos de cada demanda (id, marca para actualizar el estado y el error)
	*/
	private ArrayList renovacionMultiple() {
		// Walks aListaDem by index and records the outcome of each demand through actualizaError.
		// A demand passes, in order, the privilege check, person and demand existence,
		// esDemandaInscritaEnCA, the state and administrative situation, the two date validations
		// and the renewal-date calculation. Then come the notices and the renewal itself inside a
		// transaction. A failure in one demand is written to its row and the loop goes on with the
		// next. An exception outside the per-demand blocks, such as the transaction lookup, ends
		// the loop and adds ERDEM0002.
		boolean bDemInsCA = false;
		boolean bRetorno = true;
		InfoDem oInfoDem = null;
		InfoPfs oInfoPfs = null;
		InfoPfs oInfoPfsCompleta = null;
		EJBFachadaPersonaFisica fachada = null;
		FachadaCandidato ejbFachadaCandidato = null;
		UtilesServidorDem utilServDem = new net.zalritra.reglas.dem.UtilesServidorDem();
		// oInfoError starts as a private map, but later steps reassign it to
		// m_iip.getMapaMsgErrores(). From then on, clearing it in actualizaError also clears the
		// process errors, and later demands keep using the process map.
		InfoError oInfoError = new InfoError(interTV);
		InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
		InfoError oInfoInfor = m_iip.getMapaMsgInformativos();

		//Capturamos si el usuario tiene privilegios necesarios para ejecutar la acción
		boolean tienePrivilegios=true;

		//En caso de un nuevo intento nos aseguramos de que la lista está vacía
		aListaDemReno = new ArrayList();

		UserTransaction ut = null;

		try {
			//Retrieve user transaction
			InitialContext context = new InitialContext();
			// One UserTransaction from JNDI serves every demand; each renewal begins its own
			// transaction on it.
			ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction");
			for (int indx = 0; indx<aListaDem.size(); indx++) {
				if (myLog.isDebugEnabled()) {
					myLog.debug("Transaccion nº "+indx);
				}

				if (myLog.isDebugEnabled()) {
					myLog.debug("******** 1 el valor de ut " + ut.getStatus());
				}

				HashMap hDatosCons = new HashMap();
				HashMap hDatosPantalla = new HashMap();

				// The screen row, demand and person at the same index belong together. oInfoDemAnt
				// is a deep copy taken before any field is changed, and realizarRenovacion
				// receives it as the previous state.
				hDatosPantalla = (HashMap) liListaInicial.get(indx);
				oInfoDem = (InfoDem) aListaDem.get(indx);
				InfoDem oInfoDemAnt = (InfoDem) DeepClone.clone(oInfoDem);

				if (myLog.isDebugEnabled()) {
					myLog.debug("oInfoDem" + oInfoDem);
				}

				//OBTENCIÓN DE LOS ERRORES RELACIONADOS CON LA DEMANDA.
				bRetorno = utilServDem.comprobacionesErrores(oInfoDem, oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
				if (myLog.isDebugEnabled()) {
					myLog.debug("bRetorno:" + bRetorno);
				}

				//SI TIENE PRIVILEGIOS PROCESAMOS LA ACCIÓN
				tienePrivilegios=true;

				// comprobacionesErrores fills oInfoError. ERADM0291 and ERDEM0367 are the two
				// codes treated as missing privileges, and such demands skip the renewal and are
				// recorded at the end of the loop.
				if(oInfoError!=null && (oInfoError.contieneError("ERADM0291") || oInfoError.contieneError("ERDEM0367"))){
					//SON LOS ERRORES PROVOCADOS POR NO TENER LOS PRIVILEGIOS SUFICIENTES
					tienePrivilegios=false;
				}

				if (tienePrivilegios) {
					if (myLog.isDebugEnabled()) {
						myLog.debug("Fecha REAL de renovacion en  pantalla : "+hDatosPantalla.get("CAM_DEM_FEC_REA_REN"));
					}
					// The stored renewal date gets the current hour and minute. fechaReal keeps
					// the plain screen string, and that string is what validaRenoAutAdm and
					// realizarRenovacion receive.
					String fechaReal = (String) hDatosPantalla.get("CAM_DEM_FEC_REA_REN");
					Fecha fFechaReal = new Fecha(fechaReal);
					fFechaReal.ponerHoraMinuto(new net.intermediacion.clases.fecha.Fecha().getHora(), new net.intermediacion.clases.fecha.Fecha().getMinuto());
					oInfoDem.put("CAM_DEM_FEC_REA_REN",fFechaReal.fechaAString());
					oInfoDem.put("CAM_DEM_MED_REN",hDatosPantalla.get("CAM_DEM_MED_REN"));

					//OBTENCIÓN DE LA INFORMACIÓN DEL DEMANDANTE Y REALIZACIÓN DE LA RENOVACIÓN
					oInfoPfs = (InfoPfs) aListaPfs.get(indx);

					// Errors from the privilege check are dropped here so that only the errors of
					// the renewal steps reach the row.
					oInfoError.clear();
					m_iip.getMapaMsgErrores().clear();
					boolean prestacion = oInfoDem.esPerceptorPrestaciones();
					if (myLog.isDebugEnabled()) {
						myLog.debug("Booleano PRESTACION:   " + prestacion+"\n\n");
					}

					// A missing person gives a row with ERPFS0048 and its text, and no renewal.
					// CAM_DEM_CON_PRE still reports S or N from esPerceptorPrestaciones.
					if (!oInfoPfs.getExiste()) {
						hDatosCons.put("CAM_DEM_IDE_DEM", oInfoDem.get("CAM_DEM_IDE_DEM"));
						if(prestacion){
							hDatosCons.put("CAM_DEM_CON_PRE", "S");
						}else{
							hDatosCons.put("CAM_DEM_CON_PRE", "N");
						}
						hDatosCons.put("CAM_DEM_REN_RES", "N");
						hDatosCons.put("CAM_DEM_EXI_REG", interTV.getElemento("ERRORES", "ERPFS0048", ""));
						actualizaError(oInfoError, "ERPFS0048", hDatosCons);
					} else {

						if (oInfoDem.getExiste()) {
							if (myLog.isDebugEnabled()) {
								myLog.debug("InfoDem actual"+oInfoDem);
							}

							if(prestacion){
								hDatosCons.put("CAM_DEM_CON_PRE", "S");
							}else{
								hDatosCons.put("CAM_DEM_CON_PRE", "N");
							}
							hDatosCons.put("CAM_DEM_REN_RES", "N");
							hDatosCons.put("CAM_DEM_IDE_DEM", oInfoDem.get("CAM_DEM_IDE_DEM"));
							String sNomCompleto = "";
							String lsApe2 = (String) oInfoPfs.get("CAM_PFS_APE_2");
							if(lsApe2==null){
								lsApe2="";
							}
							// The display name is first surname, second surname, a comma, then the
							// given name, with a null second surname taken as empty. For example,
							// APE_1 A, APE_2 null and NOM_VIS B give "A , B".
							sNomCompleto = (String) oInfoPfs.get("CAM_PFS_APE_1") + " " +
								lsApe2 + ", " +
								(String) oInfoPfs.get("CAM_PFS_NOM_VIS");

							hDatosCons.put("CAM_DEM_NOM_APE", sNomCompleto);

							try {
								bDemInsCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem, interTV);
								// Only demands for which esDemandaInscritaEnCA holds go on; the
								// rest are recorded with ERDEM0065.
								if (bDemInsCA) {
									fachada = FactoriaPersonaFisica.getFachadaPfs();
									try {
										// The complete person record is fetched by the demand's
										// document fields for the later validations. The facade is
										// removed in finally even if the query throws.
										oInfoPfsCompleta = fachada.consultaPersonaFisicaCompleta(m_isu,
												(String) oInfoDem.get("CAM_PFS_TIP_DOC"),
												(String) oInfoDem.get("CAM_PFS_NUM_DOC"),
												(String) oInfoDem.get("CAM_PFS_LET_DOC"));
									} finally {
										fachada.remove();
									}
									if (myLog.isDebugEnabled()) {
										myLog.debug("******** 2 el valor de ut " + ut.getStatus());
									}
									//2. Que la demanda no esté Nula.
									String sEstadoDem = "";
									sEstadoDem = (String) oInfoDem.get("CAM_DEM_EST_DEM");
									// States N, H and T each stop the renewal with their own
									// error. A null state throws here, and the catch below writes
									// the row with whatever errors are present.
									if (sEstadoDem.equalsIgnoreCase("N")) {
										actualizaError(oInfoError, "ERDEM0078", hDatosCons);
									}
									else {
										if (sEstadoDem.equalsIgnoreCase("H")) {
											actualizaError(oInfoError, "ERDEM0275", hDatosCons);
										} else {
											if (sEstadoDem.equalsIgnoreCase("T")) {
												actualizaError(oInfoError, "ERDEM0316", hDatosCons);
											}
											else {
												// 3. Que el demandant tingui una situació administrativa vigent (estar donat d'alta)
												String sCodSitDem = "";
												sCodSitDem = (String) oInfoDem.get("CAM_DEM_COD_SIT_ACT");
												// Any administrative situation other than A blocks
												// the renewal. ERDEM0187 then carries four texts:
												// situation, cause, start date and managing entity.
												// Situation, cause and entity are translated through
												// their code tables only when the code is present.
												if (! sCodSitDem.equals("A")) {
													String sCodCauSitDem = (String) oInfoDem.get("CAM_DEM_CAU_SIT_ACT");
													String sSitDem = "";
													String sCausaSitDem = "";
													String sFechaIniSit = "";
													String sEntGestInsc = "";
													if (sCodSitDem != null) {
														sSitDem = interTV.getElemento ("TCOSITDE", sCodSitDem, "");
													}
													if (sCodCauSitDem != null) {
														sCausaSitDem = interTV.getElemento ("CAUSITDE", sCodCauSitDem, "");
													}
													sFechaIniSit = (String) oInfoDem.get("CAM_DEM_FEC_INI_SAD");
													String codEntGestInsc = (String) oInfoDem.get("CAM_DEM_ENT_GES_IA");
													if (codEntGestInsc != null) {
														sEntGestInsc = interTV.getElemento ("ENTIGEES", codEntGestInsc, "");
													}
													ArrayList valores = new ArrayList();
													valores.add(sSitDem);
													valores.add(sCausaSitDem);
													valores.add(sFechaIniSit);
													valores.add(sEntGestInsc);

													if (myLog.isDebugEnabled()) {
														myLog.debug("Codigo Situacion administrativa : "+sCodSitDem);
													}

													if (myLog.isDebugEnabled()) {
														myLog.debug("Descripción Situacion administrativa : "+sSitDem);
													}
													if (myLog.isDebugEnabled()) {
														myLog.debug("Causa situacion administrativa : "+sCausaSitDem);
													}
													if (myLog.isDebugEnabled()) {
														myLog.debug("Fecha inicio situacion administrativa : "+sFechaIniSit);
													}
													if (myLog.isDebugEnabled()) {
														myLog.debug("Entidad gestora de inscripcion : "+sEntGestInsc);
													}
													oInfoError.addError("ERDEM0187", valores);
													actualizaError(oInfoError, null, hDatosCons);
												}
												else {
													// Both validaFechaRenovacion and validaRenoAutAdm
													// must pass. If either fails, the final else branch
													// writes the row with the errors it left in the
													// process map.
													if (myLog.isDebugEnabled()) {
														myLog.debug("Inicio RN1");
													}

													if (myLog.isDebugEnabled()) {
														myLog.debug("******** 3 el valor de ut " + ut.getStatus());
													}

													//RN1. Renovación demanda según tipo desempleo.
													if (utilServDem.validaFechaRenovacion(m_iip, m_isu, oInfoDem) &&
														utilServDem.validaRenoAutAdm(m_iip, oInfoDem, oInfoPfsCompleta, fechaReal, new net.intermediacion.clases.fecha.Fecha().fechaAString())) {
														if (myLog.isDebugEnabled()) {
															myLog.debug("******** 3.1 el valor de ut " + ut.getStatus());
														}
														// aFechasProxReno is the next-renewal list the
														// demand holds before this renewal. The
														// CAM_DEM_FEC_PRO_REN_SIC of its first entry becomes
														// CAM_DEM_FEC_PRE_REN and is passed to
														// realizarRenovacion. This local fechaRenovacion
														// hides the field of the same name.
														ArrayList aFechasProxReno = (ArrayList)oInfoDem.getProximaRenovacion();
														HashMap hFechaRenovacion = (HashMap) aFechasProxReno.get(0);
														String fechaRenovacion = (String) hFechaRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC");
														//para renovar me debo fijar en este campo
														oInfoDem.put("CAM_DEM_FEC_PRE_REN", fechaRenovacion);

														if (myLog.isDebugEnabled()) {
															myLog.debug("Inicio RN3");
														}
														//RN3. Demandantes con discapacidad reconocida
														boolean discapacidadEspecial = UtilesDem.esDemandaConDiscapacidadEspecial(oInfoDem);
														// A demand with special disability shows the
														// person's disability end date in the row.
														if (discapacidadEspecial) {
															hDatosCons.put("CAM_DEM_REN_DIS_AVI", oInfoPfs.get("CAM_PFS_FEC_FIN_DIS"));
														}

														//Colectivo mejora de empleo
														//CASUISTICA - La demanda está inscrita en el mismo CA,
														boolean mejoraEmpleo = UtilesDem.esDemandaInscritaEnCA(oInfoDem,interTV)
																//CASUISTICA - La demanda no está percibiendo prestaciones,
																&& (!oInfoDem.esPerceptorPrestaciones())
																//CASUISTICA- la situación administrativa en el momento de grabar la renovación es 'Alta'
																&& ((String) oInfoDem.get("CAM_DEM_COD_SIT_ACT")).trim().equalsIgnoreCase("A")
																//CASUISTICA- la situación laboral de la demanda asociada en el momento de grabar la renovación es 'Ocupado'
																&& (((String) oInfoDem.get("CAM_DEM_COD_SIT_LAB_ACT")).trim().equalsIgnoreCase("01"));
														if(myLog.isDebugEnabled()){
															myLog.debug("Valor de mejoraEmpleo:   " + mejoraEmpleo);
														}
														// mejoraEmpleo needs all four conditions:
														// esDemandaInscritaEnCA, no benefits, situation A
														// and labour situation 01. When it holds and no
														// collective has CAM_DEM_COD_COL_ESP 20, an entry
														// with code 20, today's date and CAM_ESTADO 3 is
														// appended and set back on the demand. An existing
														// code 20 entry is left as it is.
														if(mejoraEmpleo){
															if(myLog.isDebugEnabled()){ myLog.debug("Incluimos el colectivo de MEJORA DE EMPLEO \n\n");}
															//primero buscamos si ya tiene el colectivo
															//20 - MEJORA DE EMPLEO
															ArrayList aColectivosEspeciales = (ArrayList)oInfoDem.getColectivosEspeciales();
															if(myLog.isDebugEnabled()){myLog.debug("aColectivos:    " + aColectivosEspeciales.toString());}
															if(!UtilesInfo.contieneValor(aColectivosEspeciales,"20", "CAM_DEM_COD_COL_ESP")) {
																if(myLog.isDebugEnabled()){myLog.debug("El colectivo mejora de empleo no esta introducido..");}
																HashMap colectivoEsp = new HashMap();
																colectivoEsp.put("CAM_DEM_COD_COL_ESP","20");
																colectivoEsp.put("CAM_DEM_FEC_COL_ESP",fFechaSistema.toString());
																colectivoEsp.put("CAM_ESTADO", "3");

																if(myLog.isDebugEnabled()){
																	myLog.debug("Nuevo ColectivoESP:    " + colectivoEsp.toString());
																}
																aColectivosEspeciales.add(colectivoEsp);
																oInfoDem.setColectivosEspeciales(aColectivosEspeciales);
																if(myLog.isDebugEnabled()){
																	myLog.debug("oInfoDem Actualizado Colectivos:    " + oInfoDem.toString());
																}
															}else{
																if(myLog.isDebugEnabled()){ myLog.debug("La demanda ya pertenece al colectivo MEJORA DE EMPLEO"); }
															}
														}

														if (myLog.isDebugEnabled()) {
															myLog.debug("Inicio RN4");
														}
														//RN4. Tractament de discapacitats
														String sTrataDiscap = "";
														// The setting DMD_TRA_DIS_ESP equal to N turns the
														// special-disability flag off, both for the date
														// calculation and for the recalculation test below.
														// Any other value, or no value, keeps the result of
														// RN3.
														sTrataDiscap = interTV.getValor ("DMD_TRA_DIS_ESP");
														if (myLog.isDebugEnabled()) {
															myLog.debug("Tratamos discapacidad... : "+sTrataDiscap);
														}
														if ((sTrataDiscap != null) && (sTrataDiscap.equalsIgnoreCase("N"))) {
															discapacidadEspecial = false;
														}
														if (myLog.isDebugEnabled()) {
															myLog.debug("Discapacidad esp. en RN4... : "+discapacidadEspecial);
														}
														HashMap hProxRen = new HashMap();
														HashMap hNewFec = new HashMap();

														try{
															if(myLog.isDebugEnabled()){
																myLog.debug(" Fecha sistema ---> " + fFechaSistema.fechaAString());
															}

															// calcularProximaRenovacion reports problems through
															// the process error map, so the map is checked right
															// after the call. On any error the row is written
															// and continue moves to the next demand without
															// renewing.
															hProxRen = utilServDem.calcularProximaRenovacion(m_iip,m_isu, oInfoDem, discapacidadEspecial, new net.intermediacion.clases.fecha.Fecha().fechaAString(), oInfoPfsCompleta);

															oInfoError = m_iip.getMapaMsgErrores();
															if (!(oInfoError == null || oInfoError.isEmpty())){
																//Se registra el error y se pasa a la siguiente demanda
																bRetorno = utilServDem.comprobacionesErrores(oInfoDem, oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
																if (myLog.isDebugEnabled()) {
																	myLog.debug("bRetorno:" + bRetorno);
																}
																actualizaError(oInfoError, null, hDatosCons);
																continue;
															}
															//Evitar duplicidad de periodos cuando se renueva dentro de un mismo ciclo
															//CASUISTICA- tenemos Próxima renovación vigente

															ArrayList aFechasProxRenoPantalla = new ArrayList();
															// PER_RENOV from the calculation is compared with
															// the stored CAM_DEM_ULT_PER_REN_CAL. Without a
															// stored value the calculated period is used for
															// both, so a first calculation counts as the same
															// cycle.
															int periodoRenoCalculado=Integer.parseInt((String)hProxRen.get("PER_RENOV"));
															if(myLog.isDebugEnabled()){
																myLog.debug(" periodoRenoCalculado ---> " + periodoRenoCalculado);
															}
															String ultPerRenCal = (String) oInfoDem.get("CAM_DEM_ULT_PER_REN_CAL");
															//Para el primer calculo se toma el periodo calculado

															int periodoRenoTabla;
															if(ultPerRenCal==null){
																periodoRenoTabla=periodoRenoCalculado;
															}else{
																periodoRenoTabla=Integer.parseInt(ultPerRenCal);
															}

															if(myLog.isDebugEnabled()){
																myLog.debug(" periodoRenoTabla ---> " + periodoRenoTabla);
															}

															//comprobamos si tiene el SELLO INTENSIVO
															ArrayList aAccionesControl = (ArrayList)oInfoDem.getAccionesControl();
															HashMap accionSelladoIntensivo = UtilesDem.comprobarAccionSelladoIntensivo(this.m_iip.getInterfaceTV(), aAccionesControl, fFechaSistema.fechaAString());

															//No se generan las dos renovaciones si la demanda es ocupada o está discapacitada
															boolean recalculaPeriodos = false;
															String codSitLab = (String)oInfoDem.get("CAM_DEM_COD_SIT_LAB_ACT");
															if(myLog.isDebugEnabled()){
																myLog.debug("DiscapacidadEspecial:  " + discapacidadEspecial );
															}

															if(myLog.isDebugEnabled()){
																myLog.debug("Situacion Laboral"+ codSitLab);
															}
															// Labour situation 01 or special disability forces
															// the calculated dates to be taken, whatever the
															// cycle.
															if(codSitLab.equals("01") || discapacidadEspecial){
																if(myLog.isDebugEnabled()){
																	myLog.debug("Es ocupado o discapacitado" + codSitLab);
																}
																recalculaPeriodos = true;
															}
															// The current dates are kept when all of these hold:
															// there are at least two dates, an intensive-seal
															// action was found or the period is unchanged, and
															// no recalculation is forced. For example, stored
															// period 3, calculated period 3, two dates,
															// situation 02 and no disability keep them, while a
															// calculated period of 4 takes the else branch.
															if( aFechasProxReno.size()>1
															&& (accionSelladoIntensivo!=null || periodoRenoCalculado==periodoRenoTabla )   //mientras esté en un mismo ciclo
															&& !recalculaPeriodos){                                                        //mientras la situación laboral no sea ocupado ni discapacitado

																// In the kept list the first entry gets CAM_ESTADO 2
																// and the others 0. numFecRenov becomes the stored
																// period minus one, so period 3 gives 2. PER_RENOV
																// in hNewFec is the stored period and may be null.
																int indicador = 0;
																String sPerReno=(String)oInfoDem.get("CAM_DEM_ULT_PER_REN_CAL");
																if(myLog.isDebugEnabled()){myLog.debug("No se modifican las fechas de proxima renovacion");}
																if ( sPerReno!= null ){
																	int iPerRenoAnt = Integer.parseInt((String)oInfoDem.get("CAM_DEM_ULT_PER_REN_CAL"));
																	oInfoDem.put("numFecRenov",String.valueOf(iPerRenoAnt-1));
																}
																ArrayList aFechas = new ArrayList();

																if(myLog.isDebugEnabled()){myLog.debug("Fechas de renovacion anteriores..." + aFechasProxReno);}
																for(int idx=0; idx<aFechasProxReno.size(); idx++){
																	if(myLog.isDebugEnabled()){myLog.debug("idx..." + idx);}
																	HashMap hFecha = new HashMap(DeepClone.clone((HashMap)aFechasProxReno.get(idx)));
																	if(idx==indicador){
																		hFecha.put("CAM_ESTADO","2");
																	}else{
																		hFecha.put("CAM_ESTADO","0");
																	}
																	aFechas.add(hFecha);
																}

																hNewFec.put("GRP_PROX_RENOV",aFechas);
																hNewFec.put("NUM_FEC_RENOV",String.valueOf(aFechasProxReno.size()));
																hNewFec.put("PER_RENOV",sPerReno);
																oInfoDem.setProximaRenovacion(aFechas);
															}else{
																//ENTRE DIFERENTES CICLOS SE GENERAN LAS DOS RENOVACIONES
																aFechasProxRenoPantalla = (ArrayList)DeepClone.clone((ArrayList)hProxRen.get("GRP_PROX_RENOV"));
																oInfoDem.setProximaRenovacion(aFechasProxRenoPantalla);

																hNewFec.put("GRP_PROX_RENOV",aFechasProxRenoPantalla);
																hNewFec.put("NUM_FEC_RENOV",hProxRen.get("NUM_FEC_RENOV"));
																hNewFec.put("PER_RENOV",hProxRen.get("PER_RENOV"));
																m_emitirDarde = true;
																if (myLog.isDebugEnabled()) {
																	myLog.debug("m_emitirDarde  " + m_emitirDarde);
																}

																//Incluyo en la lista el registro del demandante al que
																//le corresponde una nueva DARDE
																oInfoDem.put("CAM_DEM_ULT_PER_REN_CAL", hProxRen.get("PER_RENOV").toString());
																aListaDemDarde.add(oInfoDem);
															}

														}catch(Exception e){
															if(myLog.isDebugEnabled()){ myLog.debug(e + "renovacionMultiple(). Excepción(1)." + "\n oInfoDem:" + oInfoDem + "\n oInfoPfs:" + oInfoPfs); }
															m_iip.getMapaMsgErrores().addError("ERDEM0002");
														}

														if (myLog.isDebugEnabled()) {
															myLog.debug("Inicio RN5");
														}
														//RN5. Avisar la candidatura de ofertas
														String sAvisoOfer = "";
														// With DMD_AVI_CAN_OFE equal to S, the candidate
														// facade is asked for offers not yet contacted, and
														// the row gets S when at least one exists and N
														// otherwise. No setting gives N. Any other value, or
														// a failed query, leaves the field unset.
														sAvisoOfer = interTV.getValor ("DMD_AVI_CAN_OFE");
														if (myLog.isDebugEnabled()) {
															myLog.debug("Avisar la candidatura de ofertas : "+ sAvisoOfer);
														}
														if( sAvisoOfer!=null)
														{
															if (sAvisoOfer.equalsIgnoreCase("S")) {
																try {
																	//RN5. Ofertes publicades que no avisen de contacte
																	//	El sistema avisará si la demanda en cuestió és candidata a alguna oferta que encara no estigui contactada.
																	ejbFachadaCandidato = FactoriaCandidato.getFachadaCandidato();

																	List liOfertas = ejbFachadaCandidato.obtenerOfertasCandidatosSinContactar(m_isu,
																			(String) oInfoPfs.get("CAM_PFS_NUM_DOC"),
																			(String) oInfoPfs.get("CAM_PFS_LET_DOC"),
																			(String) oInfoPfs.get("CAM_PFS_TIP_DOC"));

																	if (liOfertas.size() > 0) {
																		if (myLog.isDebugEnabled()) {
																			myLog.debug("El demandante es candidato a ofertas, ... ");
																		}
																		hDatosCons.put("CAM_DEM_REN_OFE_EMP", "S");

																	}else
																		hDatosCons.put("CAM_DEM_REN_OFE_EMP", "N");
																} catch (Exception e) {
																	if(myLog.isDebugEnabled()){ myLog.debug(e + "renovacionMultiple(). Excepción(2)." + "\n oInfoDem:" + oInfoDem + "\n oInfoPfs:" + oInfoPfs); }
																} finally {
																	if (ejbFachadaCandidato != null) {
																		ejbFachadaCandidato.remove();
																	}
																}
															}
														}
														else
															hDatosCons.put("CAM_DEM_REN_OFE_EMP", "N");

														//RN7. Avisar de la realización de servicios requeridos
														if (myLog.isDebugEnabled()) {
															myLog.debug("Inicio RN7");
														}

														String sAvisoServ = "";
														// With DMD_AVI_SER_REQ equal to S, the row gets S or
														// N from validaServiciosRequeridos; otherwise the
														// field is left unset.
														sAvisoServ = interTV.getValor ("DMD_AVI_SER_REQ");
														if (myLog.isDebugEnabled()) {
															myLog.debug("Avisar servicios requeridos : "+ sAvisoServ);
														}
														if (sAvisoServ != null && sAvisoServ.equalsIgnoreCase("S")) {
															//	El sistema avisará de la existència de actuacions en l'apartat "Servicios Solicitados" en estado "En curso" o "Pendientes de iniciar"
															boolean bSerReq = utilServDem.validaServiciosRequeridos(m_iip, m_isu, oInfoPfs);
															if (bSerReq) {
																if (myLog.isDebugEnabled()) {
																	myLog.debug("El demandante tiene servicios no iniciados, ... ");
																}

																hDatosCons.put("CAM_DEM_REN_SER_REQ", "S");
															}else
																hDatosCons.put("CAM_DEM_REN_SER_REQ", "N");
														}
														//RN8  Avisar del no cambio en los datos del CV del demandante
														if (myLog.isDebugEnabled()) {
															myLog.debug("Inicio fecha ult. revision datos CV");
														}

														// When actualizarDatosCurriculares returns true, the
														// row shows the demand's last curricular change
														// date. The interval check further down may replace
														// this field with a warning state.
														if (utilServDem.actualizarDatosCurriculares(interTV, m_iip, oInfoDem, fFechaSistema) ) {
															hDatosCons.put("CAM_DEM_REN_MOD_AVI", oInfoDem.get("CAM_DEM_FEC_MOD_CUR"));
														}


														HashMap hResult = new HashMap();
														// Action code 10 is passed to realizarRenovacion.
														// The process errors are cleared so that only errors
														// raised during the renewal decide its outcome.
														String accionRenovacion = "10";
														m_iip.getMapaMsgErrores().clear();

														// Realizo renovacion y según el resultado actualizo la lista.
														try {
															if (myLog.isDebugEnabled()) {
																myLog.debug("Comienzo de la transacción");
															}
															if (myLog.isDebugEnabled()) {
																myLog.debug("******** 3.2 el valor de ut " + ut.getStatus());
															}

															// Marca la transacción activa como Rollback y abre una nueva
															if (ut != null) {
																// A transaction still active from an earlier demand
																// is marked for rollback before a new one begins, so
																// each demand commits or rolls back on its own.
																if(utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))
																	utilServDem.marcaParaRollback(ut, oInfoError);
																ut.begin();
															}

															hResult = utilServDem.realizarRenovacion(m_iip, m_isu, ut, oInfoDemAnt, oInfoDem, hNewFec, accionRenovacion, fechaRenovacion, false, fechaReal);
															if (myLog.isDebugEnabled()) {
																myLog.debug("******** 3.3 el valor de ut " + ut.getStatus());
															}

															// RESULTADO 0 means the renewal succeeded. Any other
															// value, or a thrown exception, leaves
															// CAM_DEM_REN_RES at N in the row.
															int iResult = ((Integer)hResult.get("RESULTADO")).intValue();
															if (myLog.isDebugEnabled()) {
																myLog.debug ("Resultado de la renovacion" + hResult);
															}

															if (iResult == 0) {
																// The second date of GRP_PROX_RENOV is the one
																// checked for informative messages; with fewer than
																// two entries the check is skipped.
																if (((ArrayList)hNewFec.get("GRP_PROX_RENOV")).size() > 1)
																	utilServDem.compruebaMensajesInformativos(m_iip, oInfoDem, oInfoPfsCompleta, (String)((HashMap)((ArrayList)hNewFec.get("GRP_PROX_RENOV")).get(1)).get("CAM_DEM_FEC_PRO_REN_SIC"), new net.intermediacion.clases.fecha.Fecha().fechaAString());

																//Controlamos el mensaje de renovación bloqueada
																if(oInfoDem.estaRenovacionNoPresBloqueada(new net.intermediacion.clases.fecha.Fecha().fechaAString())){
																	m_iip.getMapaMsgInformativos().addError("IRDEM0111");
																}

																//Comprobamos si la demanda está en SELLO INTENSIVO y se lo advertimos
																ArrayList aAccionesControl = (ArrayList)oInfoDem.getAccionesControl();
																// The informative codes IRDEM0111 and IRDEM0112 go
																// to the process informative map, not to the row.
																HashMap accionSelladoIntensivo = UtilesDem.comprobarAccionSelladoIntensivo(aAccionesControl, new net.intermediacion.clases.fecha.Fecha().fechaAString(), true);
																boolean bDemSegInt = (accionSelladoIntensivo!=null);
																if (bDemSegInt) {
																	m_iip.getMapaMsgInformativos().addError("IRDEM0112");
																}

																hDatosCons.put("CAM_DEM_REN_RES", "S");
																if (myLog.isDebugEnabled()) {
																	myLog.debug("Demanda Renovada...");
																}

																//Si la demanda es facturable se registra un requerimiento de facturación
																//vinculado a la demanda que se ha renovado.
																String sFacturaDem = "";
																// With FAC_DEM equal to S, a billing requirement is
																// registered for the renewed demand.
																sFacturaDem = interTV.getValor ("FAC_DEM");
																if (myLog.isDebugEnabled()) {
																	myLog.debug("Demanda facturable... : "+sFacturaDem);
																}

																if(sFacturaDem !=null)
																	if (sFacturaDem.equalsIgnoreCase("S")) {
																		utilServDem.registrarFacturacion(m_isu, m_iip, oInfoDem, oInfoPfs);
																	}

																// Errors raised after a successful renewal, such as
																// from billing, still go into the row's state string
																// and therefore decide the commit below.
																oInfoError =  m_iip.getMapaMsgErrores();
																bRetorno = utilServDem.comprobacionesErrores(oInfoDem, oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
																if (myLog.isDebugEnabled()) {
																	myLog.debug("bRetorno:" + bRetorno);
																}
																actualizaError(oInfoError, null, hDatosCons);
															}else{
																if (myLog.isDebugEnabled()) {
																	myLog.debug("Resultado de la renovacion" + hResult);
																}
																oInfoError =  m_iip.getMapaMsgErrores();
																bRetorno = utilServDem.comprobacionesErrores(oInfoDem, oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
																// Any error after a failed renewal clears
																// m_emitirDarde for the whole request, even when an
																// earlier demand raised it.
																if (!oInfoError.isEmpty()) {
																	bRetorno = false;
																	m_emitirDarde = false;
																}
																if (myLog.isDebugEnabled()) {
																	myLog.debug("bRetorno:" + bRetorno);
																}
																actualizaError(oInfoError, null, hDatosCons);
															}
															if (myLog.isDebugEnabled()) {
																myLog.debug("Fin de la transacción");
															}

															//Sin errores en el registro se confirma la transacción
															String errorActual = (String) hDatosCons.get("CAM_DEM_EST_REG");
															if (errorActual == null || errorActual.equals("")) {
																if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())) {
																	ut.commit();
																} else if (ut != null) {
																	utilServDem.marcaParaRollback(ut, oInfoError);
																}
															}

														} catch (DatosException de) {
															//Rollback en caso de error
															if("INDICADORES DIFERENTES".equals(de.getMensaje())){
																m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0442");
															}

															if (ut != null)
																utilServDem.marcaParaRollback(ut, oInfoError);

															//Obtención de los errores aparecidos
															oInfoError =  m_iip.getMapaMsgErrores();
															actualizaError(oInfoError, null, hDatosCons);

														} catch (Exception e) {
															if(myLog.isDebugEnabled()){ myLog.debug(e + "renovacionMultiple(). Excepción(3)." + "\n oInfoDem:" + oInfoDem + "\n oInfoPfs:" + oInfoPfs); }
															//Rollback en caso de error

															if (ut != null)
																utilServDem.marcaParaRollback(ut, oInfoError);

															//Obtención de los errores aparecidos
															oInfoError =  m_iip.getMapaMsgErrores();
															actualizaError(oInfoError, null, hDatosCons);
														}

														//Aviso si la discapacidad finaliza antes de la próxima renovación
														Fecha fFechaFinDisc = new Fecha((String) oInfoPfs.get("CAM_PFS_FEC_FIN_DIS"));
														fFechaFinDisc.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
														HashMap infoRenovacion = new HashMap();
														Fecha fFechaRenovacion = null;
														if (oInfoPfs.get("CAM_PFS_FEC_FIN_DIS") != null) {
															System.out.println("++++++++ aFechasProxReno.size():" + aFechasProxReno.size());
															if (aFechasProxReno.size() > 1) {
																infoRenovacion = (HashMap) aFechasProxReno.get(1);
																fFechaRenovacion = new Fecha((String) infoRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC"));
																fFechaRenovacion.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
																fechaPrevProxRen = fFechaRenovacion.fechaAString();
															}
															if (fFechaRenovacion == null || fFechaFinDisc.comparaFechas(fFechaRenovacion) <= 0) {
																if (myLog.isDebugEnabled()) {
																	myLog.debug("++++++++MSG1++++++++");
																}
																if (fFechaRenovacion != null && myLog.isDebugEnabled()) {
																	myLog.debug("Resultado comparacion Fechas : " + (fFechaFinDisc.comparaFechas(fFechaRenovacion) <= 0));
																}
																if (myLog.isDebugEnabled()) {
																	myLog.debug("Fecha de fin de discapacidad" + fFechaFinDisc);
																}
																if (myLog.isDebugEnabled()) {
																	myLog.debug("Fecha de proxima renovacion" + fFechaRenovacion);
																}
																ArrayList valores = new ArrayList();
																valores.add(oInfoPfs.get("CAM_PFS_FEC_FIN_DIS"));
																oInfoAdvice.addError("CAM_DEM_REN_DIS_AVI", "ARDEM0002", valores);
																String sEstadoActReg = UtilesDem.actualizaEstadoRegistro(new String(), oInfoAdvice, "CAM_DEM_REN_DIS_AVI");
																hDatosCons.put("CAM_DEM_REN_DIS_AVI", sEstadoActReg);
															}
														}

														//Aviso si ha pasado el intervalo configurado desde la última modificación curricular
														try {
															// The last curricular change falls back to
															// CAM_DEM_FEC_INI_SAD, and to CAM_DEM_FEC_INS when
															// the parsed date is null. IRDEM0017 is added when
															// fFechaSistema.diferenciaDias of that date exceeds
															// DMD_TIE_TRA_ULT_MOD_AVI; with a setting of 180, a
															// difference of 200 warns and one of 180 does not. A
															// missing or non-numeric setting throws and adds
															// ERDEM0002.
															String sfecModCur = "";
															sfecModCur = (String) oInfoDem.get("CAM_DEM_FEC_MOD_CUR");
															if (sfecModCur == null) {
																sfecModCur = (String) oInfoDem.get("CAM_DEM_FEC_INI_SAD");
															}
															Fecha fFecModCur = new Fecha(sfecModCur);
															int iper = Integer.valueOf(interTV.getValor("DMD_TIE_TRA_ULT_MOD_AVI"));
															if (myLog.isDebugEnabled()) {
																myLog.debug("Intervalo sin aviso (en dias) : " + iper);
															}
															if (fFecModCur.esNulo()) {
																fFecModCur = new Fecha((String) oInfoDem.get("CAM_DEM_FEC_INS"));
															}
															if (fFechaSistema.diferenciaDias(fFecModCur) > iper) {
																if (myLog.isDebugEnabled()) {
																	myLog.debug("diferencia en dias : " + fFechaSistema.diferenciaDias(fFecModCur));
																}
																ArrayList valores = new ArrayList();
																valores.add(0, interTV.getValor("DMD_TIE_TRA_ULT_MOD_AVI"));
																oInfoAdvice.addError("CAM_DEM_REN_MOD_AVI", "IRDEM0017", valores);
																String sEstadoActReg = UtilesDem.actualizaEstadoRegistro(new String(), oInfoAdvice, "CAM_DEM_REN_MOD_AVI");
																hDatosCons.put("CAM_DEM_REN_MOD_AVI", sEstadoActReg);
															}
															if (myLog.isDebugEnabled()) {
																myLog.debug("Fecha de ultima modificacion curricular" + fFecModCur);
															}
															if (myLog.isDebugEnabled()) {
																myLog.debug("Fecha de proceso" + fFechaSistema);
															}
														} catch (Exception e) {
															myLog.error("actualizarDatosCurriculares(InterfaceTV interTV, InterfaceInfoProceso m_iip, InfoDem oInfoDem, Fecha fFechaSistema). Excepción.\n oInfoDem:"
																	+ oInfoDem + "\n fFechaSistema:" + fFechaSistema, e);
															m_iip.getMapaMsgErrores().addError("ERDEM0002");
														}
													} else {
														// A failed date validation writes the row with the
														// errors that validation left in the process map.
														oInfoError = m_iip.getMapaMsgErrores();
														actualizaError(oInfoError, null, hDatosCons);
														if (myLog.isDebugEnabled()) {
															myLog.debug("******** No cumple validación el valor de ut " + ut.getStatus());
														}
													}
												}
											}
										}
									}
								} else {
									actualizaError(oInfoError, "ERDEM0065", hDatosCons);
								}
							}
							catch (Exception e) {
								if(myLog.isDebugEnabled()){ myLog.debug(e + "renovacionMultiple(). Excepción(4)." + "\n oInfoDem:" + oInfoDem + "\n oInfoPfs:" + oInfoPfs); }
								actualizaError(oInfoError, null, hDatosCons);
							}
						} else {
							// A missing demand is recorded with ERDEM0081, and that code's text
							// goes into CAM_DEM_EXI_REG.
							hDatosCons.put("CAM_DEM_IDE_DEM", oInfoDem.get("CAM_DEM_IDE_DEM"));
							hDatosCons.put("CAM_DEM_REN_RES", "N");
							hDatosCons.put("CAM_DEM_EXI_REG", interTV.getElemento("ERRORES", "ERDEM0081", ""));
							actualizaError(oInfoError, "ERDEM0081", hDatosCons);
						}
					}
				}else{
					// For missing privileges, ERADM0291 shows the text of ERDEM0376 and ERDEM0367
					// the text of ERDEM0377. ERADM0291 takes precedence when both are present.
					hDatosCons.put("CAM_DEM_IDE_DEM", oInfoDem.get("CAM_DEM_IDE_DEM"));
					hDatosCons.put("CAM_DEM_REN_RES", "N");
					if(oInfoError!=null && oInfoError.contieneError("ERADM0291")){
						hDatosCons.put("CAM_DEM_EXI_REG", interTV.getElemento ("ERRORES", "ERDEM0376", ""));
						actualizaError(oInfoError, "ERADM0291", hDatosCons);
					}
					else if(oInfoError!=null && oInfoError.contieneError("ERDEM0367")){
						hDatosCons.put("CAM_DEM_EXI_REG", interTV.getElemento ("ERRORES", "ERDEM0377", ""));
						actualizaError(oInfoError, "ERDEM0367", hDatosCons);
					}
				}//FIN TRATAMIENTO ERRORES TIENE PRIVILEGIOS NECESARIOS

			}//FIN INDICE
		} catch (Exception e) {
			if(myLog.isDebugEnabled()){ myLog.debug(e + "renovacionMultiple(). Excepción(5)."); }
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return aListaDemReno;

	}


	/**
	 * Records the row under the default key CAM_DEM_EST_REG.
	 */
	private void actualizaError(InfoError oInfoError, String sCodErr, HashMap hDatosCons) {
		actualizaError(oInfoError, sCodErr, hDatosCons, "CAM_DEM_EST_REG");
	}

	/**
	 * Adds sCodErr when given, then turns every error in oInfoError into a state string through
	 * actualizaEstadoRegistro. The string is stored in the row under sCampoClave, the row is
	 * appended to aListaDemReno and oInfoError is cleared. Each call appends one row, so the row
	 * count follows the number of calls, and the clear keeps one demand's errors from reaching the
	 * next.
	 */
	private void actualizaError(InfoError oInfoError, String sCodErr, HashMap hDatosCons, String sCampoClave) {

		//los errores ya se comprueban dentro de los métodos, con lo cual no es necesario hacerlo posteriormente
		if (sCodErr != null)
			oInfoError.addError(sCodErr);
		String sEstadoActReg = new String();
		sEstadoActReg = UtilesDem.actualizaEstadoRegistro(sEstadoActReg, oInfoError, "CAM_ERR");
		hDatosCons.put(sCampoClave, sEstadoActReg);
		aListaDemReno.add(hDatosCons);
		oInfoError.clear();
		if (myLog.isDebugEnabled()) {
			myLog.debug("Añadida a la lista, dem" + hDatosCons);
		}
	}

	/**
	*	Obtencion de los indentificadores de aquellas demandas que se han renovado
	*	extraidos de la lista resultante de realizar las renovaciones.
	*	Ademas, se rellenan los datos del proceso con la lista de renovaciones
	*   y la lista de demandas para emitir la DARDE.
	*/
	private void prepararTransferenciaModificacion(){

		if(myLog.isDebugEnabled()){
			myLog.debug("prepararTransferenciaModificacion");
		}

		// Replaces every process data map with one map. That map holds emitirDarde, moduloDest
		// DEM, accionDest, the result rows and aListaDemDarde under listaIdDem. The next screen is
		// demlistdemarenu, or demrenomultiden when puedeRenovar failed or the row list is null;
		// the null case also adds ERDEM0000.
		try {
			HashMap hDatos 	= new HashMap();

			ArrayList aListaIdDem = new ArrayList();

			if(aListaDemReno==null){
				myLog.warn("Error en consulta de renovacion con multiples id's ");
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demrenomultiden");
				m_iip.getMapaMsgErrores().addError("ERDEM0000");
			}else{
				hDatos.put("accionDest", "demlistdemarenu");
				if(!bPuedeRenovar){
					//EN CASO DE QUE SALTE UN ERROR BLOQUEANTE-GENERAL LO DEBEMOS DEVOLVER A LA MISMA PANTALLA
					hDatos.put("accionDest", "demrenomultiden");
				}
				InfoDem hListaIdDem = null;
				HashMap hListaDemReno = null;
				String renovada = null;
				String idDem = null;
				int posicion=0;
				int posicion2=0;
				String tipDoc=null;
				String numDoc=null;
				String letDoc=null;
				String estadoReg=null;

				if (myLog.isDebugEnabled()) {
					myLog.debug("Lista de demandas renovadas o no" + aListaDemReno);
				}

				// Only rows with CAM_DEM_REN_RES S are considered. CAM_DEM_IDE_DEM is split at its
				// first and last dash, so X-123-Z gives type X, number 123 and letter Z. These
				// fields and the row state fill a new InfoDem in aListaIdDem.
				for (int i=0; i< aListaDemReno.size(); i++){
					hListaDemReno = (HashMap)aListaDemReno.get(i);
					renovada = (String)hListaDemReno.get("CAM_DEM_REN_RES");
					if ((renovada!=null) && renovada.equals("S")){
						idDem = (String)hListaDemReno.get("CAM_DEM_IDE_DEM");
						posicion = idDem.indexOf("-");
						posicion2 = idDem.lastIndexOf("-");
						if (posicion!=-1){
							tipDoc = idDem.substring(0,posicion);
							if (posicion2!=-1){
								numDoc=idDem.substring(posicion+1, posicion2);
								letDoc=idDem.substring(posicion2+1, idDem.length());
							}
						}
						estadoReg=(String) hListaDemReno.get("CAM_DEM_EST_REG");
						//Id de la demanda por el cual se va a realizar la consulta
						hListaIdDem = new InfoDem();
						hListaIdDem.setInterfaceTV(this.m_isu);
						hListaIdDem.put("CAM_DEM_IDE_DEM",idDem);
						hListaIdDem.put("CAM_PFS_TIP_DOC", tipDoc);
						hListaIdDem.put("CAM_PFS_NUM_DOC", numDoc);
						hListaIdDem.put("CAM_PFS_LET_DOC", letDoc);
						hListaIdDem.put("CAM_DEM_EXI_REG",estadoReg);
						if (myLog.isDebugEnabled()) {
							myLog.debug("hListaIdDem" + hListaIdDem);
						}

						aListaIdDem.add(hListaIdDem);
					}
				}

				if (myLog.isDebugEnabled()) {
					myLog.debug("Lista de identificadores para EmitirDarde" + aListaIdDem);
				}

			}

			// After this clear, the screen rows that consultarMultiDem read from the first data
			// map are no longer in the process.
			m_iip.getDatos().clear();
			// The flag is passed as it stands after every demand was processed.
			hDatos.put("emitirDarde",  new Boolean(m_emitirDarde));

			hDatos.put("moduloDest","DEM");

			hDatos.put("aListaDemReno", aListaDemReno);
			hDatos.put("listaIdDem", aListaDemDarde);

			m_iip.addDatos(hDatos);
			if (myLog.isDebugEnabled()){
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
				myLog.debug("accionDest" + hDatos.get("accionDest"));
			}

		} catch (Exception e) {
			if(myLog.isDebugEnabled()){ myLog.debug(e + "prepararTransferenciaModificacion(). Excepción."+"\n aListaDemReno:"+aListaDemReno); }
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
	}

	/**
	 * Comprueba para cada demanda si la persona existe, es visible, el usuario tiene privilegios
	 * y la demanda existe.
	 * @return true si todas las demandas se pueden renovar, en otro caso false
	 */
	private boolean puedeRenovar() {

		if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: puedeRenovar");
		}

		// retorno turns false on each blocking case, but the loop goes on, so every demand gets a
		// row. For example, with three demands where only the second is missing, three rows are
		// written and false is returned. bRetorno is only logged.
		boolean retorno=true;
		boolean bRetorno = true;
		InfoDem oInfoDem = null;
		InfoPfs oInfoPfs = null;
		UtilesServidorDem utilServDem = new net.zalritra.reglas.dem.UtilesServidorDem();
		InfoError oInfoError = new InfoError(interTV);
		InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
		InfoError oInfoInfor = m_iip.getMapaMsgInformativos();

		//Capturamos si el usuario tiene privilegios necesarios para ejecutar la acción
		boolean tienePrivilegios=true;
		boolean personaProtegida = false;

		for (int indx = 0; indx<aListaDem.size(); indx++) {
			HashMap hDatosCons = new HashMap();
			HashMap hDatosPantalla = new HashMap();
			personaProtegida = false;
			hDatosPantalla = (HashMap) liListaInicial.get(indx);
			oInfoDem = (InfoDem) aListaDem.get(indx);

			oInfoPfs = (InfoPfs) aListaPfs.get(indx);

			if (myLog.isDebugEnabled()) {
				myLog.debug("oInfoDem" + oInfoDem);
			}

			// When the first person error is the PFS_VVG_NO_VISIBLE marker set by
			// validaPFsNoExisteix, the person counts as protected and is recorded with ERPFS0267
			// instead of ERPFS0048.
			if(!oInfoPfs.getErrores().isEmpty() && "PFS_VVG_NO_VISIBLE".equalsIgnoreCase((String)oInfoPfs.getErrores().get(0)) ){
				personaProtegida = true;
			}

			if (oInfoPfs.getExiste() && (!personaProtegida)) {

				//OBTENCIÓN DE LOS ERRORES RELACIONADOS CON LA DEMANDA.
				bRetorno = utilServDem.comprobacionesErrores(oInfoDem, oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
				if (myLog.isDebugEnabled()) {
					myLog.debug("bRetorno:" + bRetorno);
				}

				//SI TIENE PRIVILEGIOS PROCESAMOS LA ACCIÓN
				tienePrivilegios=true;

				if(oInfoError!=null && (oInfoError.contieneError("ERADM0291") || oInfoError.contieneError("ERDEM0367"))){
					//SON LOS ERRORES PROVOCADOS POR NO TENER LOS PRIVILEGIOS SUFICIENTES
					tienePrivilegios=false;
				}
				if (tienePrivilegios) {
					if (myLog.isDebugEnabled()) {
						myLog.debug("Fecha REAL de renovacion en  pantalla : "+hDatosPantalla.get("CAM_DEM_FEC_REA_REN"));
					}
					// Unlike renovacionMultiple, this copies the screen date as it is, without
					// adding the current time.
					oInfoDem.put("CAM_DEM_FEC_REA_REN",hDatosPantalla.get("CAM_DEM_FEC_REA_REN"));
					oInfoDem.put("CAM_DEM_MED_REN",hDatosPantalla.get("CAM_DEM_MED_REN"));

					oInfoError.clear();
					m_iip.getMapaMsgErrores().clear();

					if (!oInfoDem.getExiste()) {
						hDatosCons.put("CAM_DEM_IDE_DEM", oInfoDem.get("CAM_DEM_IDE_DEM"));
						hDatosCons.put("CAM_DEM_REN_RES", "N");
						hDatosCons.put("CAM_DEM_EXI_REG", interTV.getElemento ("ERRORES", "ERDEM0081", ""));
						actualizaError(oInfoError, "ERDEM0081", hDatosCons);
						retorno = false;
					} else {
						hDatosCons.put("CAM_DEM_REN_RES", "N");
						actualizaError(oInfoError, null, hDatosCons);
					}
				}else{
					hDatosCons.put("CAM_DEM_IDE_DEM", oInfoDem.get("CAM_DEM_IDE_DEM"));
					hDatosCons.put("CAM_DEM_REN_RES", "N");
					if(oInfoError!=null && oInfoError.contieneError("ERADM0291")){
						hDatosCons.put("CAM_DEM_EXI_REG", interTV.getElemento ("ERRORES", "ERDEM0376", ""));
						actualizaError(oInfoError, "ERADM0291", hDatosCons);
					}
					else if(oInfoError!=null && oInfoError.contieneError("ERDEM0367")){
						hDatosCons.put("CAM_DEM_EXI_REG", interTV.getElemento ("ERRORES", "ERDEM0377", ""));
						actualizaError(oInfoError, "ERDEM0367", hDatosCons);
					}
					retorno=false;

				}

			}else{
				hDatosCons.put("CAM_DEM_IDE_DEM", oInfoDem.get("CAM_DEM_IDE_DEM"));
				hDatosCons.put("CAM_DEM_REN_RES", "N");
				String codError="ERPFS0048";
				if(personaProtegida)codError="ERPFS0267";
				hDatosCons.put("CAM_DEM_EXI_REG", interTV.getElemento ("ERRORES", codError, ""));
				actualizaError(oInfoError, codError, hDatosCons);
				retorno=false;
			}

		}//FIN INDICE

		if(myLog.isDebugEnabled()){
			myLog.debug("Fin: puedeRenovar: " + retorno);
		}

		return retorno;
	}


	/**
	 *  comprueba las fechas de la prestacion con respecto a la fecha del sistema
	 *	@return boolean si tiene derecho a cobrar prestacion o no
	 */
	boolean cobroPrestaciones(String alta, String fin, String inicio,String baja) {
		// Returns true only when all of these hold: alta is given, baja is null or empty, inicio
		// compares as -1 against fFechaSistema, and fin compares as 1. For example, alta set, baja
		// empty and comparisons of -1 and 1 give true, while a start comparing as 0 gives false.
		// Any exception, such as a failure parsing fin or inicio, gives false.
		if (myLog.isDebugEnabled()) {
			myLog.debug("Fecha del Sistema:    " + fFechaSistema.toString());
		}
		Fecha ff = new Fecha();
		boolean bandera=false;
		Fecha fi = new Fecha();
		try{
			ff.parseString(fin);
			fi.parseString(inicio);
			if( alta!=null){
				if(baja==null||baja.equalsIgnoreCase("")){	//si no tiene fecha de baja
					if(fi.comparaFechas(fFechaSistema)==-1)   //si fecha de inicio anterior a la del sistema
						bandera=true;
					if (ff==null && bandera) //si no tiene fecha de fin
						return true;
					if(ff.comparaFechas(fFechaSistema)==1&&bandera)	//si la fecha de fin es posterior a la del sistema
						return true;
				}
			}
		}catch(Exception e){return false;}
		return false;
	}
}

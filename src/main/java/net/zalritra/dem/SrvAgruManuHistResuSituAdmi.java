/*
 * Reviews a grouping of two physical persons into a resultant one, in two steps that share the
 * process object m_iip. procesarConsulta takes a grouping key or date, or the two persons'
 * documents, and loads the stored grouping and checks it. It then loads each person and their
 * demand and asks the demand facade which demand prevails, swapping principal and secondary when
 * needed. Unless a person has a history location ending in "1", it also returns the equalized
 * administrative-situation histories. procesarIgualacion takes that same result map back,
 * equalizes the three histories again and may trim them by date. Both steps report problems only
 * by adding message codes to m_iip's error map and return at the first failure.
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoAgrupacionPFS;
import net.obj.InfoDem;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;

/**
 * Overrides the query and equalization steps of its parent and supplies the resultant person's
 * demand as the one to update.
 */
public class SrvAgruManuHistResuSituAdmi extends SrvAgruManuHistSituAdmi {


	public SrvAgruManuHistResuSituAdmi( InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu ){
		super( _iip, _isu );
	}

	/**
	 * Always returns m_iip. On success its data list holds one map with the AGR_PFS_* records, the
	 * AGR_HIST_SITU_ADMI_* lists and, in one case, CONSULTA_HISTORICOS, and procesarIgualacion
	 * reads these back. On failure only error codes are added and the data list is not replaced by
	 * that map.
	 */
	protected InterfaceInfoProceso procesarConsulta() {

		EJBFachadaPersonaFisica ejbPfs = null;
		EJBFachadaDemanda ejbDem = null;

		try {

			// Both facades are obtained before any check, so the finally block releases them on
			// every exit, including the early returns.
			ejbPfs = FactoriaPersonaFisica.getFachadaPfs();
			ejbDem = FactoriaDemanda.getFachadaDemanda();

			// The request is the first data entry, and its CAM_* values are cast to String; a
			// value of another type fails the cast and ends in the ERDEM0002 of the catch block.
			Map hDatos = (Map) m_iip.getDatos(0);

			String  numAgru = (String)hDatos.get("CAM_CLAV_AGRU");
			String fechaAgru = (String)hDatos.get("CAM_FECHA_AGRU");
			String tipoDocuPrin = (String)hDatos.get("CAM_TIPO_DOC_NIF_PFP_AGRU");
			String numeDocuPrin = (String)hDatos.get("CAM_NUM_DOC_NIF_PFP_AGRU");
			String letrDocuPrin = (String)hDatos.get("CAM_LET_DOC_NIF_PFP_AGRU");
			String tipoDocuSecu = (String)hDatos.get("CAM_TIPO_DOC_NIF_PFS_AGRU");
			String numeDocuSecu = (String)hDatos.get("CAM_NUM_DOC_NIF_PFS_AGRU");
			String letrDocuSecu = (String)hDatos.get("CAM_LET_DOC_NIF_PFS_AGRU");

			// The request is rejected only when the key and the date are both null and both
			// documents are incomplete. One non-null key or date, or one full type/number/letter
			// triple, is enough to go on; for example, key and date null with the principal's
			// three parts set passes.
			if ( (numAgru == null && fechaAgru == null) &&
					(tipoDocuPrin == null || numeDocuPrin == null || letrDocuPrin == null) &&
					(tipoDocuSecu == null || numeDocuSecu == null || letrDocuSecu == null)) {
				m_iip.getMapaMsgErrores().addError("ERDEM0000");
				return m_iip;
			}

			// A document with any null part is not checked here. A complete one must be found by
			// ConsultasPfs without leaving errors; otherwise the errors it recorded stay in m_iip
			// and the request stops.
			if (!isValidarPfs(tipoDocuPrin, numeDocuPrin, letrDocuPrin)) return m_iip;
			if (!isValidarPfs(tipoDocuSecu, numeDocuSecu, letrDocuSecu)) return m_iip;

			//			CONSULTA AGRUPACION
			InfoAgrupacionPFS infoAgru = new InfoAgrupacionPFS();
			// Copies every request field, so the grouping query sees the key, the date and both
			// documents together.
			infoAgru.putAll(hDatos);

			// m_iip is replaced by the returned process object, so the later getDatos(0) reads the
			// query's result rather than the request.
			m_iip = new ConsultasPfs().consultarAgrupacio(m_iip, m_isu, infoAgru);

			if (!m_iip.getMapaMsgErrores().isEmpty())
				return m_iip;

			//			CONTEXTO RESULTANTE
			infoAgru = (InfoAgrupacionPFS)((Map) m_iip.getDatos(0)).get("AGR_AGRUPACION_PF");
			// Only the states R or N, in any letter case, are accepted; any other value, including
			// null, gives ERPFS0195.
			String estadoAgru = (String)infoAgru.get("CAM_ESTA_AGRU");
			if (!"R".equalsIgnoreCase(estadoAgru) && !"N".equalsIgnoreCase(estadoAgru)) {
				m_iip.getMapaMsgErrores().addError("ERPFS0195");
				return m_iip;
			}

			String proceAgru = (String) infoAgru.get("CAM_AGR_PFS_PRO");
			// The same rule applies to the process field: only "1" or "2" pass, otherwise
			// ERDEM0535.
			if (!"1".equalsIgnoreCase(proceAgru) && !"2".equalsIgnoreCase(proceAgru)) {
				m_iip.getMapaMsgErrores().addError("ERDEM0535");
				return m_iip;
			}

			// From here the stored grouping, not the request, supplies keys and documents. A
			// request made with only the key therefore still yields both persons' documents and
			// the resultant one.
			numAgru = (String)infoAgru.get("CAM_CLAV_AGRU");
			fechaAgru = (String)infoAgru.get("CAM_FECHA_AGRU");
			String perCodPrin = (String)infoAgru.get("CAM_PER_COD_PFS_PRI");
			tipoDocuPrin = (String)infoAgru.get("CAM_TIP_DOC_AGRU_PFP_AGRU");
			numeDocuPrin = (String)infoAgru.get("CAM_NUM_DOC_AGRU_PFP_AGRU");
			letrDocuPrin = (String)infoAgru.get("CAM_LET_DOC_AGRU_PFP_AGRU");
			String perCodSecu = (String)infoAgru.get("CAM_PER_COD_PFS_SEC");
			tipoDocuSecu = (String)infoAgru.get("CAM_TIP_DOC_AGRU_PFS_AGRU");
			numeDocuSecu = (String)infoAgru.get("CAM_NUM_DOC_AGRU_PFS_AGRU");
			letrDocuSecu = (String)infoAgru.get("CAM_LET_DOC_AGRU_PFS_AGRU");

			String perCodResu = (String)infoAgru.get("CAM_PER_COD_PFS_RES");
			String tipoDocuResu = (String)infoAgru.get("CAM_TIPO_DOC_NIF_PFR_AGRU");
			String numeDocuResu = (String)infoAgru.get("CAM_NUM_DOC_NIF_PFR_AGRU");
			String letrDocuResu = (String)infoAgru.get("CAM_LET_DOC_NIF_PFR_AGRU");

			//			DATOS PFS PRINCIPAL
			InfoPfs infoPfsPrin = new InfoPfs();
			infoPfsPrin.setInterfaceTV(m_isu);

			//			DATOS DMD PRINCIPAL
			InfoDem infoDemPrin = new InfoDem();
			infoDemPrin.setInterfaceTV(m_isu);

			//			DATOS PFS SECUNDRIA
			InfoPfs infoPfsSecu = new InfoPfs();
			infoPfsSecu.setInterfaceTV(m_isu);

			//			DATOS DMD SECUNDARIA
			InfoDem infoDemSecu = new InfoDem();
			infoDemSecu.setInterfaceTV(m_isu);

			//			DATOS PFS RESULTANTE
			InfoPfs infoPfsResu = new InfoPfs();
			infoPfsResu.setInterfaceTV(m_isu);

			//			DATOS DMD RESULTANTE
			InfoDem infoDemResu = new InfoDem();

			//			PERSONA FISICA PRINCIPAL

			infoPfsPrin = recuperarPfs(perCodPrin, tipoDocuPrin, numeDocuPrin, letrDocuPrin, infoPfsPrin, ejbPfs);
			if (!infoPfsPrin.getErrores().isEmpty()) {
				new UtilesServidorDem().comprobacionesErrores(infoPfsPrin.getErrores(), m_iip.getMapaMsgErrores(), 
						m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos(), null,
						m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), infoPfsPrin.getProcedencia());
				return m_iip;
			}

			// ponemos los defectos de pfs dmd principal
			infoDemPrin = recuperarDem((String) infoPfsPrin.get("CAM_PFS_TIP_DOC"), (String) infoPfsPrin.get("CAM_PFS_NUM_DOC"), (String) infoPfsPrin.get("CAM_PFS_LET_DOC"), infoDemPrin, ejbDem);
			if (infoDemPrin.getExiste() && !infoDemPrin.getErrores().isEmpty()) {
				new UtilesServidorDem().comprobacionesErrores(infoDemPrin.getErrores(), m_iip.getMapaMsgErrores(), m_iip.getMapaMsgAdvertencias(), 
						m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), 
						infoDemPrin.getProcedencia());
				return m_iip;
			}

			//			PERSONA FISICA SECUNDARIA

			// ponemos los defectos de pfs dmd secundaria
			infoPfsSecu = recuperarPfs(perCodSecu, tipoDocuSecu, numeDocuSecu, letrDocuSecu, infoPfsSecu, ejbPfs);
			if (!infoPfsSecu.getErrores().isEmpty()) {
				new UtilesServidorDem().comprobacionesErrores(infoPfsSecu.getErrores(), m_iip.getMapaMsgErrores(), m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos(), null,
						m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), infoPfsSecu.getProcedencia());
				return m_iip;
			}
			infoDemSecu = recuperarDem((String) infoPfsSecu.get("CAM_PFS_TIP_DOC"), (String) infoPfsSecu.get("CAM_PFS_NUM_DOC"), (String) infoPfsSecu.get("CAM_PFS_LET_DOC"), infoDemSecu, ejbDem);
			if (infoDemSecu.getExiste() && !infoDemSecu.getErrores().isEmpty()) {
				new UtilesServidorDem().comprobacionesErrores(infoDemSecu.getErrores(), m_iip.getMapaMsgErrores(), m_iip.getMapaMsgAdvertencias(), 
						m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), 
						infoDemSecu.getProcedencia());
				return m_iip;
			}

			//			PERSONA FISICA RESULTANTE
			infoPfsResu = recuperarPfs(perCodResu, tipoDocuResu, numeDocuResu, letrDocuResu, infoPfsResu, ejbPfs);
			if (!infoPfsResu.getErrores().isEmpty()) {
				new UtilesServidorDem().comprobacionesErrores(infoPfsResu.getErrores(), m_iip.getMapaMsgErrores(), 
						m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos(), null,
						m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), infoPfsResu.getProcedencia());
				return m_iip;
			}
			// The resultant document is taken from the found person record and written back into
			// the grouping under the PFR keys, replacing the stored values, so the grouping sent
			// to the prevalence call carries it.
			tipoDocuResu = (String) infoPfsResu.get("CAM_PFS_TIP_DOC");
			numeDocuResu = (String) infoPfsResu.get("CAM_PFS_NUM_DOC");
			letrDocuResu = (String) infoPfsResu.get("CAM_PFS_LET_DOC");
			infoAgru.put("CAM_TIPO_DOC_NIF_PFR_AGRU", tipoDocuResu);
			infoAgru.put("CAM_NUM_DOC_NIF_PFR_AGRU", numeDocuResu);
			infoAgru.put("CAM_LET_DOC_NIF_PFR_AGRU", letrDocuResu);


			//			DMD RESULTANTE
			// ponemos los defectos de pfs dmd resultante
			infoDemResu = recuperarDem((String) infoPfsResu.get("CAM_PFS_TIP_DOC"), (String) infoPfsResu.get("CAM_PFS_NUM_DOC"), (String) infoPfsResu.get("CAM_PFS_LET_DOC"), infoDemResu, ejbDem);
			if (infoDemResu.getExiste() && 	!infoDemResu.getErrores().isEmpty()) {
				new UtilesServidorDem().comprobacionesErrores(infoDemResu.getErrores(), m_iip.getMapaMsgErrores(), m_iip.getMapaMsgAdvertencias(), m_iip.getMapaMsgInformativos(), null,
						m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), infoDemResu.getProcedencia());
				return m_iip;
			}

			// Unlike the other two demands, the resultant one must exist and be registered, and
			// both failures share ERDEM0520.
			if (!infoDemResu.getExiste()) {
				m_iip.getMapaMsgErrores().addError("ERDEM0520");
				return m_iip;
			}

			// Verificamos si la demanda esta inscrita
			if (!isDmdInscrita(infoDemResu, ejbDem)) {
				m_iip.getMapaMsgErrores().addError("ERDEM0520");
				return m_iip;
			}

			//					 CALCULA DEMANDA PREVALENTE

			// actualizamos la agrupacion con la informacion obtenida
			infoAgru.setPfsPrincipal(infoPfsPrin);
			infoAgru.setDemandaPrincipal(infoDemPrin);
			infoAgru.setPfsSecundaria(infoPfsSecu);
			infoAgru.setDemandaSecundaria(infoDemSecu);
			infoAgru = ejbDem.agrupacionObtenerDemandaPrevalenciaLocal(m_isu, infoAgru);

			if (!infoAgru.getErrores().isEmpty()) {
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
				return m_iip;
			}

			if (myLog.isDebugEnabled()) myLog.debug("Prevalente calculada");

			infoDemPrin = new InfoDem();
			infoDemPrin = infoAgru.getDemandaPrincipal();
			infoDemSecu = new InfoDem();
			infoDemSecu = infoAgru.getDemandaSecundaria();
			// The prevailing person code comes from the principal demand returned by the
			// prevalence call. A null code throws here and ends in ERDEM0002 through the catch
			// block.
			String perCodPrev = (String)infoDemPrin.get("CAM_PFS_COD");

			// CAMBIAR PRINCIPAL Y SECUNDARIA SI ES NECESARIO
			if (!perCodPrev.equalsIgnoreCase((String) infoPfsPrin.get("CAM_PFS_COD"))) {
				InfoPfs temp = new InfoPfs();
				temp.putAll(infoPfsPrin);

				infoPfsPrin.clear();
				infoPfsPrin.putAll(infoPfsSecu);

				infoPfsSecu.clear();
				infoPfsSecu.putAll(temp);

				tipoDocuPrin = (String) infoPfsPrin.get("CAM_PFS_TIP_DOC");
				numeDocuPrin = (String) infoPfsPrin.get("CAM_PFS_NUM_DOC");
				letrDocuPrin = (String) infoPfsPrin.get("CAM_PFS_LET_DOC");
				tipoDocuSecu = (String) infoPfsSecu.get("CAM_PFS_TIP_DOC");
				numeDocuSecu = (String) infoPfsSecu.get("CAM_PFS_NUM_DOC");
				letrDocuSecu = (String) infoPfsSecu.get("CAM_PFS_LET_DOC");
			}

			// INFORMACION HISTORICOS;
			
			String ubicacionHistorico = (String) infoPfsPrin.get("CAM_PFS_UBI_HIS_DEM");
			// A history location counts only when non-empty and ending in "1": "01" counts, "10"
			// does not. The secondary is checked only when the principal has none.
			boolean tieneHistorico = ( ubicacionHistorico != null && !"".equals(ubicacionHistorico) && ubicacionHistorico.endsWith("1") );
			
			if ( !tieneHistorico ){
				ubicacionHistorico = (String) infoPfsSecu.get("CAM_PFS_UBI_HIS_DEM");
				tieneHistorico = ( ubicacionHistorico != null && !"".equals(ubicacionHistorico) && ubicacionHistorico.endsWith("1") );
			}
			InfoList histPrev = null;
			InfoList histSecu = null;
			InfoList histResu = null;

			// Igualaremos los historicos salvo que alguna de las personas tenga historico
			if (!tieneHistorico ) {

				// Histories are equalized only when neither person has one. The resultant call
				// passes true for both flags where the other two pass false. When a history
				// exists, all three lists stay null and CONSULTA_HISTORICOS is set to "S".
				histPrev = ejbDem.igualarHistorial(tipoDocuPrin, numeDocuPrin, letrDocuPrin, "01", m_iip.getModulo(), m_iip.getProceso(), false, false, m_isu);
				if (!histPrev.getErrores().isEmpty()) {
					m_iip.getMapaMsgErrores().addError("ERDEM0002");
					return m_iip;
				}

				histSecu = ejbDem.igualarHistorial(tipoDocuSecu, numeDocuSecu, letrDocuSecu, "01", m_iip.getModulo(), m_iip.getProceso(), false, false, m_isu);
				if (!histSecu.getErrores().isEmpty()) {
					m_iip.getMapaMsgErrores().addError("ERDEM0002");
					return m_iip;
				}

				histResu = ejbDem.igualarHistorial(tipoDocuResu, numeDocuResu, letrDocuResu, "01", m_iip.getModulo(), m_iip.getProceso(), true, true, m_isu);
				if (!histResu.getErrores().isEmpty()) {
					m_iip.getMapaMsgErrores().addError("ERDEM0002");
					return m_iip;
				}

				// Incorporo la situacion actual de la agrupada
				incorporarSituacionActual(histSecu, infoDemSecu);
			}

			// A fresh map replaces the whole data list and drops the grouping query result; null
			// history lists mean equalization was skipped.
			hDatos = new HashMap();
			hDatos.put("AGR_PFS_PRINCIPAL", infoPfsPrin);
			hDatos.put("AGR_PFS_DEMANDA_PRINCIPAL", infoDemPrin);
			hDatos.put("AGR_PFS_SECUNDARIA", infoPfsSecu);
			hDatos.put("AGR_PFS_DEMANDA_SECUNDARIA", infoDemSecu);
			hDatos.put("AGR_PFS_RESULTANTE", infoPfsResu);
			hDatos.put("AGR_PFS_DEMANDA_RESULTANTE", infoDemResu);
			hDatos.put("AGR_HIST_SITU_ADMI_PRIN", (histPrev != null ? histPrev.getLista() : null));
			hDatos.put("AGR_HIST_SITU_ADMI_SECU", (histSecu != null ? histSecu.getLista() : null));
			hDatos.put("AGR_HIST_SITU_ADMI_RESU", (histResu != null ? histResu.getLista() : null));
			if (tieneHistorico) hDatos.put("CONSULTA_HISTORICOS", "S");
			m_iip.getDatos().clear();
			m_iip.addDatos(hDatos);

		}catch(Exception e ) {
			// Every exception, including failed casts and null values, is reported only as
			// ERDEM0002, and the exception is logged.
			myLog.error("Error general procesarConsulta " + e );
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}finally {

			// Each facade is removed in its own try, so a failure removing one does not keep the
			// other from being released.
			if ( ejbPfs != null){
				try{ejbPfs.remove();}catch(Exception e){myLog.error("Error al eliminar fachada " + e );}
			}

			if ( ejbDem != null){
				try{ejbDem.remove();}catch(Exception e){myLog.error("Error al eliminar fachada " + e );}
			}
		}

		return m_iip;

	}

	/**
	 * Expects the map built by procesarConsulta as the first data entry. The three AGR_PFS_*
	 * person records must be present, since their documents are read with no null checks. On
	 * success it returns one map with the six records and the three history lists.
	 */
	protected InterfaceInfoProceso procesarIgualacion() {

		EJBFachadaDemanda ejbDem = null;
		InfoPfs infoPfsPrin = null;
		InfoDem infoDemPrin = null;
		InfoPfs infoPfsSecu = null;
		InfoDem infoDemSecu = null;
		InfoPfs infoPfsResu = null;
		InfoDem infoDemResu = null;
		List lstHistPrin = null;
		List lstHistSecu = null;
		List lstHistResu = null;
		Map hDatos = new HashMap();
		InfoList resultado = null;
		List lista = null;

		try {

			ejbDem = FactoriaDemanda.getFachadaDemanda();

			hDatos = (Map) m_iip.getDatos(0);
			// The data list is cleared at once, so on any early return m_iip carries only error
			// codes.
			m_iip.getDatos().clear();
			infoPfsPrin = (InfoPfs) hDatos.get("AGR_PFS_PRINCIPAL");
			infoDemPrin = (InfoDem) hDatos.get("AGR_PFS_DEMANDA_PRINCIPAL");
			infoPfsSecu = (InfoPfs) hDatos.get("AGR_PFS_SECUNDARIA");
			infoDemSecu = (InfoDem) hDatos.get("AGR_PFS_DEMANDA_SECUNDARIA");
			infoPfsResu = (InfoPfs) hDatos.get("AGR_PFS_RESULTANTE");
			infoDemResu = (InfoDem) hDatos.get("AGR_PFS_DEMANDA_RESULTANTE");
			
			String sIncorporaHistoricos = (String) hDatos.get("INCORPORA_HISTORICOS");
			// Histories are incorporated unless INCORPORA_HISTORICOS is "N" in any letter case; a
			// missing value counts as yes.
			boolean bIncorporaHistoricos = ( sIncorporaHistoricos == null || !"N".equalsIgnoreCase(sIncorporaHistoricos));
			
			String tipoDocuPrin = (String) infoPfsPrin.get("CAM_PFS_TIP_DOC");
			String numeDocuPrin = (String) infoPfsPrin.get("CAM_PFS_NUM_DOC");
			String letrDocuPrin = (String) infoPfsPrin.get("CAM_PFS_LET_DOC");
			String tipoDocuSecu = (String) infoPfsSecu.get("CAM_PFS_TIP_DOC");
			String numeDocuSecu = (String) infoPfsSecu.get("CAM_PFS_NUM_DOC");
			String letrDocuSecu = (String) infoPfsSecu.get("CAM_PFS_LET_DOC");
			String tipoDocuResu = (String) infoPfsResu.get("CAM_PFS_TIP_DOC");
			String numeDocuResu = (String) infoPfsResu.get("CAM_PFS_NUM_DOC");
			String letrDocuResu = (String) infoPfsResu.get("CAM_PFS_LET_DOC");
			// Uses the same order and flags as the query step, plus the incorporation flag. The
			// first call to fail stops with ERDEM0002, and no later call is made.
			InfoList histPrev = ejbDem.igualarHistorial(tipoDocuPrin, numeDocuPrin, letrDocuPrin, "01", m_iip.getModulo(), m_iip.getProceso(), false, false, bIncorporaHistoricos, m_isu);
			if (!histPrev.getErrores().isEmpty()) {
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
				return m_iip;
			}
			if (myLog.isDebugEnabled()) myLog.debug("DMD prev igualada");
			InfoList histSecu = null;
			histSecu = ejbDem.igualarHistorial(tipoDocuSecu, numeDocuSecu, letrDocuSecu, "01", m_iip.getModulo(), m_iip.getProceso(), false, false, bIncorporaHistoricos, m_isu);
			if (!histSecu.getErrores().isEmpty()) {
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
				return m_iip;
			}

			InfoList histResu = ejbDem.igualarHistorial(tipoDocuResu, numeDocuResu, letrDocuResu, "01", m_iip.getModulo(), m_iip.getProceso(), true, true,bIncorporaHistoricos, m_isu);
			if (!histResu.getErrores().isEmpty()) {
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
				return m_iip;
			}

			if (myLog.isDebugEnabled()) myLog.debug("DMD secu igualada");
			// Incorporo la situacion actual de la agrupada
			incorporarSituacionActual(histSecu, infoDemSecu);
			
			// When histories are not incorporated, EliminaHistorico trims the principal and
			// secondary lists. The resultant list then goes to desactivaHistorico with the later
			// of the two persons' maximum CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU dates.
			if ( !bIncorporaHistoricos ){
				histPrev = EliminaHistorico( infoPfsPrin, histPrev, ejbDem, m_isu, m_iip);
				histSecu = EliminaHistorico( infoPfsSecu, histSecu, ejbDem, m_isu, m_iip);
				String sFecPrev =  obtenerFechaMaxHistorico( infoPfsPrin, "CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", ejbDem, m_isu, m_iip);
				Fecha fecPrev = null;
				if ( sFecPrev != null)
					fecPrev = new Fecha( sFecPrev);
				String sFecSecu =  obtenerFechaMaxHistorico( infoPfsSecu, "CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", ejbDem, m_isu, m_iip);
				Fecha fecSecu = null;
				if ( sFecSecu != null)
					fecSecu = new Fecha( sFecSecu);

				Fecha fecMax = null;
				// En caso que no tengamos constancia de la fecha, se da una fecha por defecto.
				if ( fecPrev == null && fecSecu == null)
					fecMax = new Fecha( "01-01-2005");
				else if ( fecPrev != null && fecSecu != null){
					// A comparison result of zero or more keeps the principal's date, so equal
					// dates resolve to the principal; when only one date is known it is used as
					// is. Example: principal date known and secondary null gives fecMax as a copy
					// of the principal date.
					if ( fecPrev.comparaFechas( fecSecu, false) >= 0)
						fecMax = new Fecha( fecPrev.fechaAString());
					else
						fecMax = new Fecha( fecSecu.fechaAString());
				}
				else if (  fecSecu == null)
					fecMax = new Fecha( fecPrev.fechaAString());
				else if ( fecPrev == null)
					fecMax = new Fecha( fecSecu.fechaAString());

				if ( fecMax != null){
					// The list is read, changed by desactivaHistorico and set back on histResu, so
					// the output map carries the changed list.
					List listaResu = histResu.getLista();
					desactivaHistorico( listaResu, "CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", fecMax);
					histResu.setLista( listaResu);
				}
			}
			

			// When the principal and secondary histories are both empty, nothing is left to
			// equalize, and the step ends with ERDEM0526.
			if ( histPrev.getLista().isEmpty() && histSecu != null && histSecu.getLista().isEmpty()) {
				m_iip.getMapaMsgErrores().addError("ERDEM0526");
				return m_iip;
			}

			// The output keys match those of procesarConsulta, except that CONSULTA_HISTORICOS is
			// not set.
			hDatos = new HashMap();
			hDatos.put("AGR_PFS_PRINCIPAL", infoPfsPrin);
			hDatos.put("AGR_PFS_DEMANDA_PRINCIPAL", infoDemPrin);
			hDatos.put("AGR_PFS_SECUNDARIA", infoPfsSecu);
			hDatos.put("AGR_PFS_DEMANDA_SECUNDARIA", infoDemSecu);
			hDatos.put("AGR_PFS_RESULTANTE", infoPfsResu);
			hDatos.put("AGR_PFS_DEMANDA_RESULTANTE", infoDemResu);
			hDatos.put("AGR_HIST_SITU_ADMI_PRIN", (histPrev != null? histPrev.getLista(): null));
			hDatos.put("AGR_HIST_SITU_ADMI_SECU", (histSecu != null? histSecu.getLista(): null) );
			hDatos.put("AGR_HIST_SITU_ADMI_RESU", (histResu != null? histResu.getLista(): null) );
			m_iip.getDatos().clear();
			m_iip.addDatos(hDatos);


		} catch (Exception e) {
			myLog.error("Error general procesarIgualacion " + e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}finally {

			// Only the demand facade is used in this step, so only it is released.
			if (ejbDem != null) {
				try {
					ejbDem.remove();
				}catch(Exception e) {
					myLog.error("Error al eliminar fachada " + e);
				}
			}
		}

		return m_iip;
	}

	/**
	 * Returns the resultant person's demand from the result map, or null when the key is absent.
	 */
	protected InfoDem ObtenerDemandaActualizar(Map hDatos)
	{
		return (InfoDem) hDatos.get("AGR_PFS_DEMANDA_RESULTANTE");
	}
	
	/**
	 * Returns true with no query when any of the three parts is null. Otherwise it queries the
	 * person and returns true only if m_iip's error map is empty afterwards; the map is shared, so
	 * errors recorded before the call also make it false. An exception adds ERDEM0002 and returns
	 * false.
	 */
	private boolean isValidarPfs(String tipusDocument, String numDocument, String lletraDocument) {

		InfoPfs oInfoPfs = new InfoPfs();

		if (tipusDocument == null || numDocument == null || lletraDocument == null)
			return true;

		oInfoPfs.put("CAM_PFS_TIP_DOC", tipusDocument);
		oInfoPfs.put("CAM_PFS_NUM_DOC", numDocument);
		oInfoPfs.put("CAM_PFS_LET_DOC", lletraDocument);
			
		try {

			oInfoPfs = new ConsultasPfs().consultaPfs(m_iip, m_isu, oInfoPfs);

			if (m_iip.getMapaMsgErrores().isEmpty())
				return true;

		} catch (Exception e) {
			myLog.error("Error al consulta si la persona fisica es protegida: " + tipusDocument + " " + numDocument + "-" + lletraDocument);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}

		return false;

	}

}

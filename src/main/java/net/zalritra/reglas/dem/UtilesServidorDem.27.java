package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.util.DeepClone;
import net.util.StringUtils;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Server-side helpers that assemble the histories of a demand from local, remote and historic
 * sources.
 */
public class UtilesServidorDem {

    static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

	/**
	 * Gathers the requested history groups of one person's demand for a date range. pHist maps a
	 * two-digit group code to "S" for each group wanted; any other value, or a missing code, skips
	 * the group. pInfoPfs supplies the document type, number and letter and the history location.
	 * bExisteDem selects the local query over the remote one. bLocal enables the groups read only
	 * from local data ("06" to "10", "12", "14" to "17", "19" to "21") and, for renewals,
	 * suppresses the remote and historic lookups.
	 */
	public HashMap recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu,EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal, String fechaInicioBloqueo, boolean bExisteDem)
	{
		HashMap aHistoriales=new HashMap();
		TreeMap lreturn= new TreeMap();
		String lstipDoc=(String)pInfoPfs.get("CAM_PFS_TIP_DOC");
		String lsletDoc=(String)pInfoPfs.get("CAM_PFS_LET_DOC");
		String lsnumDoc=(String)pInfoPfs.get("CAM_PFS_NUM_DOC");
		String lsUbiHistorialDem=(String)pInfoPfs.get("CAM_PFS_UBI_HIS_DEM");

		ArrayList lHistoriales=new ArrayList();
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		InfoError oInfoAdver = m_iip.getMapaMsgAdvertencias();
		new UtilesDem();

		// pfini and pffin must be non-null objects, since an empty date is expressed through
		// esNulo(). An empty start becomes 01-01-1901 at 00:00:00.
		if (pfini.esNulo()){
			try{	
		 		pfini=new Fecha("01-01-1901");
				pfini.ponerHoraMinutoSegundo(0, 0, 0);
			} 
			catch(Exception e)	 {
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(1).", e);
			}
			
		}
		else{		 
			// Setting the start to 00:00:00 and the end to 23:59:59 makes the range span both
			// boundary days whole. The call is made on the caller's object, so any change it makes
			// is visible to the caller.
			pfini.ponerHoraMinutoSegundo(0, 0, 0);
		}
		if (myLog.isDebugEnabled()) myLog.debug("Fecha inicio: "+pfini);
		
		// An empty end is replaced by a newly built Fecha set to 23:59:59. If that fails, the
		// empty date is kept and the failure is only logged.
		if (pffin.esNulo()){
			try{
				pffin=new Fecha();
				pffin.ponerHoraMinutoSegundo(23, 59, 59);
			}
			catch(Exception e)
			{
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(2).",e);
			}
		}
		else{		 
			pffin.ponerHoraMinutoSegundo(23, 59, 59);
		}
		if (myLog.isDebugEnabled()) myLog.debug("Fecha fin: "+pffin);
		if (myLog.isDebugEnabled()) myLog.debug("ISU: "+m_isu);
		if (myLog.isDebugEnabled()) myLog.debug("Modulo: "+m_iip.getModulo());
		if (myLog.isDebugEnabled()) myLog.debug("Proceso: "+m_iip.getProceso());

		String ubicacionHistorico = (String) pInfoPfs.get("CAM_PFS_UBI_HIS_DEM");

		try
		{
				// The value is tested with equals, so a code present with a null value throws.
				// Inside this try, that becomes the section's warning.
				if (pHist.containsKey("01") && pHist.get("01").equals("S"))
				{
					InfoList oInfoList = new InfoList();
					// With an existing demand the local query is used. Otherwise the remote query
					// is directed by the CAM_PFS_UBI_HIS_DEM value of the person.
					if (bExisteDem){
						oInfoList=ejbFachadaDem.consultarEIgualarHist(lstipDoc, lsnumDoc, lsletDoc, "01", pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu);
					}else{
						oInfoList=ejbFachadaDem.consultarHistorialRemoto(lstipDoc, lsnumDoc, lsletDoc, "01", pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu,ubicacionHistorico);
						
					}
					// The group is stored only when the query succeeds with no errors. With errors
					// nothing is stored, and the errors are routed to the message maps. With a
					// null result nothing is stored and no message is added, so the key is simply
					// absent.
					if(oInfoList != null && (oInfoList.getErrores() == null || oInfoList.getErrores().isEmpty())){
						if (lHistoriales==null){
							lHistoriales=new ArrayList();
						}
						lHistoriales.addAll(oInfoList.getLista());
						// The copy is stored before clear() because lHistoriales is one buffer
						// shared by every section. Storing the list itself would leave an empty
						// list under the key once the buffer is cleared for the next group.
						lreturn.put("AGR_DEM_HIS_SIT_ADM",DeepClone.clone(lHistoriales));
						lHistoriales.clear();
					}else if(oInfoList != null && oInfoList.getErrores() != null){
						List lstErrores = comprobacionErroresHistoriales(oInfoList.getErrores(), "01", oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null, m_isu);
						comprobacionesErrores(lstErrores, oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null);
					}
				}
			} 
			catch (Exception e) {
				// Each section has its own try, so a failure in one group does not stop the rest.
				// The failure becomes warning ARDEM0011 carrying the group's name from the ERRORES
				// table rather than an error. This catch leaves no entry under the group's key.
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(5).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
				String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0031","");
				ArrayList lCamposError = new ArrayList();
				lCamposError.add(0,lsHistorial);
				oInfoAdver.addError("ARDEM0011",lCamposError); 
			}
			try{
				if (pHist.containsKey("02") && pHist.get("02").equals("S") ){
					if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL DE RENOVACION");
					ArrayList lHistorialesTmp = new ArrayList();
					boolean bRemoto = false;
					
					boolean registrosInfEliminados = false;
					boolean registrosSupEliminados = false;
					Fecha lfechaMenor = new Fecha();
					Fecha lfechaMayor = new Fecha(); 
					
					// Local renewals are read only when the demand exists. They are tagged
					// esHistorialLocal "SI" so they can be told apart from the remote and historic
					// rows merged in later.
					if (bExisteDem){
						lHistoriales =(ArrayList) ejbFachadaDem.consultarHistorialRenovaciones(lstipDoc, lsnumDoc, lsletDoc, pfini.fechaAString(), pffin.fechaAString(), m_isu, m_iip.getModulo(), m_iip.getProceso());
						if (lHistoriales != null){
							for (int x=0; x<lHistoriales.size(); x++)
							{
								((HashMap)lHistoriales.get(x)).put("esHistorialLocal", "SI");
							}
						}
					}
					if (lHistoriales != null){
						ArrayList lHistorialesAux = new ArrayList();
						for (int i=0; i< lHistoriales.size();i++){
							HashMap hm = (HashMap)lHistoriales.get(i);
							Fecha lfechaRealConsulta = new Fecha((String)hm.get("CAM_DEM_HIS_REN_FEC_REA"));
							// A record is kept only if its real date is present and falls within
							// pfini..pffin. The two flags record on which side records were
							// dropped. The coverage test after this loop depends on them, so they
							// must be set in this same pass over the unfiltered list.
							if (lfechaRealConsulta.esNulo() || lfechaRealConsulta.comparaFechas(pfini,false) < 0 || lfechaRealConsulta.comparaFechas(pffin,false) > 0){
								if (myLog.isDebugEnabled()) myLog.debug("Eliminando el registro de " + hm.get("CAM_DEM_HIS_REN_FEC_REA"));
								if (lfechaRealConsulta.comparaFechas(pfini,false) < 0){
									registrosInfEliminados = true;
								}
								if (lfechaRealConsulta.comparaFechas(pffin,false) > 0){
									registrosSupEliminados = true;
								}	
							}
							else{
								lHistorialesAux.add(hm);
							}
						}
						lHistoriales.clear();
						lHistoriales.addAll(lHistorialesAux);

					}
					lfechaMenor = recuperarFechaMenor(lHistoriales,"CAM_DEM_HIS_REN_FEC_REA");
					lfechaMayor = recuperarFechaMayor(lHistoriales,"CAM_DEM_HIS_REN_FEC_REA");

					if (myLog.isDebugEnabled()) myLog.debug("HISTORIALES REMOTOS - pfini: " + pfini + " lfechaMenor: " + lfechaMenor 
							+ " pffin: " + pffin + " lfechaMayor: " + lfechaMayor );
					if (myLog.isDebugEnabled()) myLog.debug("A" + (lfechaMenor.comparaFechas(pfini,false) > 0));
					if (myLog.isDebugEnabled()) myLog.debug("B" + (lfechaMayor.comparaFechas(pffin,false) < 0));
					// Remote lookup is needed only when the local records stop short of one end of
					// the range. A record dropped below pfini shows that the local data already
					// reaches the start, and one dropped above pffin shows it reaches the end.
					// Example: for the range 01-01-2020 to 31-12-2020, local records dated
					// 15-03-2020 and 10-10-2020 with none dropped leave the earliest date after
					// the start, so bRemoto becomes true. Had a record dated 05-12-2019 been
					// dropped, the start would count as covered, but the end would still not be,
					// because 10-10-2020 is before 31-12-2020 and nothing above was dropped.
					if (pfini.esNulo() || (lfechaMenor.comparaFechas(pfini,false)>0 && !registrosInfEliminados) 
							|| pffin.esNulo() || (lfechaMayor.comparaFechas(pffin,false)<0 && !registrosSupEliminados)){
						bRemoto = true;
					}
					
					
					// Remote and historic lookups run only when bLocal is false, so with bLocal
					// set the renewal group holds only the filtered local records. Error maps
					// returned by those lookups are merged into oInfoError and reach the caller
					// with the result.
					if(bRemoto && !bLocal){
						if (myLog.isDebugEnabled()) myLog.debug("Vamos a consulta de historiales remota");

						if(bExisteDem){
							HashMap aResHist = recuperarHistorialesRemoto(m_iip, m_isu, ejbFachadaDem, pInfoPfs, "02", pfini.fechaAString(), pffin.fechaAString());
							InfoError oInfoErrorCons = (InfoError) aResHist.get("infoError");
							oInfoError.putAll(oInfoErrorCons);
							
							lHistorialesTmp=(ArrayList)aResHist.get("historiales");
							if (lHistoriales==null){
								lHistoriales=new ArrayList();
							}
							if (UtilesDem.esHistorialConFechaReg("02",lHistorialesTmp)){
								lHistorialesTmp=ordenarHistorialRemoto(lHistorialesTmp,"02");
							}
							// Remote rows are appended after the local ones, and historic rows
							// after those. The final list is therefore grouped by source first,
							// because ordenarHistorialRemoto only reorders the batch it receives.
							lHistoriales.addAll(lHistorialesTmp);
						}
						
						// These are recomputed from the merged list, so the historic test below
						// uses the latest date across local and remote records.
						lfechaMenor = recuperarFechaMenor(lHistoriales,"CAM_DEM_HIS_REN_FEC_REA");
						lfechaMayor = recuperarFechaMayor(lHistoriales,"CAM_DEM_HIS_REN_FEC_REA");
						if (myLog.isDebugEnabled()) myLog.debug("HISTORICO - pfini: " + pfini + " lfechaMenor: " + lfechaMenor 
								+ " pffin: " + pffin + " lfechaMayor: " + lfechaMayor );
						// Historic records are queried when the range starts before, or ends
						// after, the latest date gathered so far.
						if (pfini.esNulo() || pfini.comparaFechas(lfechaMayor,false)<0 
								|| pffin.esNulo() || pffin.comparaFechas(lfechaMayor,false)>0) {
							
							if (myLog.isDebugEnabled()) myLog.debug("Vamos a consulta de historicos");
							HashMap aResHistTmp = recuperarHistorialesHistorico(m_iip,m_isu,ejbFachadaDem,pInfoPfs,"02",pfini.fechaAString(), pffin.fechaAString(), lsUbiHistorialDem);
							InfoError oInfoErrorConsTmp = (InfoError)aResHistTmp.get("infoError");
							oInfoError.putAll(oInfoErrorConsTmp);
							
							lHistorialesTmp=(ArrayList)aResHistTmp.get("historiales");
							if (lHistoriales==null){
								lHistoriales=new ArrayList();
							}
							if (UtilesDem.esHistorialConFechaReg("02",lHistorialesTmp)){
								lHistorialesTmp=ordenarHistorialRemoto(lHistorialesTmp,"02");
							}
							lHistoriales.addAll(lHistorialesTmp);
						}
					}
					if (lHistoriales != null){
						for (int i=0; i<lHistoriales.size(); i++) {
							HashMap hm = (HashMap)lHistoriales.get(i);
							String lsEntGest=null;
							// The entity name is looked up only when the id is present. Otherwise
							// CAM_DEM_HIS_REN_ENT_GES is written as null, overwriting any value
							// the row already had.
							if (hm.get("CAM_DEM_HIS_REN_ID_ENT_GES")!=null){
								lsEntGest=m_isu.getValorElemento("ENTIGESTIN", (String)hm.get("CAM_DEM_HIS_REN_ID_ENT_GES"),"CAM_DEM_ENT_GES_REN");
							}
							if (myLog.isDebugEnabled()) myLog.debug("El medio de renovación es " + hm.get("CAM_DEM_MED_REN"));
							// Rows without a renewal medium get "0", so every row carries a value
							// for that field.
							if (hm.get("CAM_DEM_MED_REN")==null){
								if (myLog.isDebugEnabled()) myLog.debug("Metemos el medio de renovación 0 " );
								hm.put("CAM_DEM_MED_REN", "0");
							}
							hm.put("CAM_DEM_HIS_REN_ENT_GES",lsEntGest);
							// The AUX_ dates hold the short form of the real and presentation
							// dates, kept next to the original strings.
							hm.put("AUX_CAM_DEM_HIS_REN_FEC_REA",new Fecha((String)hm.get("CAM_DEM_HIS_REN_FEC_REA")).getFechaCorta());
							hm.put("AUX_CAM_DEM_HIS_REN_FEC_PRE",new Fecha((String)hm.get("CAM_DEM_HIS_REN_FEC_PRE")).getFechaCorta());
						}
					}

					// The result replaces lHistoriales, so from here on the shared buffer is
					// whatever eliminaHistorialesDuplicados returned, and the clear() below
					// empties that list.
					ArrayList lHistorialesTratados=tratamientoHistorialesDuplicados(lHistoriales,"02");
					lHistoriales=eliminaHistorialesDuplicados(lHistorialesTratados,lHistoriales);
					if (myLog.isDebugEnabled()) myLog.debug("Historial AGR_HIS_RENOVACIONES"+lHistoriales);

					lreturn.put("AGR_DEM_HIS_REN",DeepClone.clone(lHistoriales));
					if (lHistoriales!=null){
						lHistoriales.clear();
					}
				}
			} 
			catch (Exception e) {
				// For this group a failure stores null under the key, so callers can tell a failed
				// group (null) from one not requested (absent).
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(4).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
				String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0030","");
				ArrayList lCamposError = new ArrayList();
				lCamposError.add(0,lsHistorial);
				oInfoAdver.addError("ARDEM0011",lCamposError); 
				lreturn.put("AGR_DEM_HIS_REN",null);
			}

			try{
				if (pHist.containsKey("03") && pHist.get("03").equals("S"))
				{
					InfoList oInfoList = new InfoList();
					if (bExisteDem){
						oInfoList=ejbFachadaDem.consultarEIgualarHist(lstipDoc, lsnumDoc, lsletDoc, "03", pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu);
					}else{
						oInfoList=ejbFachadaDem.consultarHistorialRemoto(lstipDoc, lsnumDoc, lsletDoc, "03", pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu,ubicacionHistorico);
					}
					// Unlike the sibling sections, a null result here raises an exception, so the
					// catch reports the warning. The list is also stored even when errors come
					// back, and those errors are reported afterwards.
					if(oInfoList == null){				
						throw new Exception("ERROR");
					}	

					if (lHistoriales==null)
						lHistoriales=new ArrayList();
					lHistoriales.addAll(oInfoList.getLista());
					lreturn.put("AGR_DEM_HIS_SIT_LAB",DeepClone.clone(lHistoriales));
					lHistoriales.clear();

					if (oInfoList.getErrores() != null && !oInfoList.getErrores().isEmpty()){
						List lstErrores = comprobacionErroresHistoriales(oInfoList.getErrores(), "03", oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null, m_isu);
						comprobacionesErrores(lstErrores, oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null);
					}
				}
			} 
			catch (Exception e)	{
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(5).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
				String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0031","");
				ArrayList lCamposError = new ArrayList();
				lCamposError.add(0,lsHistorial);
				oInfoAdver.addError("ARDEM0011",lCamposError); 
			}
			try{
				if (pHist.containsKey("04") && pHist.get("04").equals("S"))
				{
					InfoList oInfoList = new InfoList();
					if (bExisteDem){
						oInfoList=ejbFachadaDem.consultarEIgualarHist(lstipDoc, lsnumDoc, lsletDoc, "04", pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu);
					}else{
						oInfoList=ejbFachadaDem.consultarHistorialRemoto(lstipDoc, lsnumDoc, lsletDoc, "04", pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu,ubicacionHistorico);
					}
					if(oInfoList != null && (oInfoList.getErrores() == null || oInfoList.getErrores().isEmpty())){
						if (lHistoriales==null){
							lHistoriales=new ArrayList();
						}
						lHistoriales.addAll(oInfoList.getLista());
						lreturn.put("AGR_DEM_HIS_PER_ERE",DeepClone.clone(lHistoriales));
						lHistoriales.clear();
					}else if(oInfoList != null && oInfoList.getErrores() != null){
						List lstErrores = comprobacionErroresHistoriales(oInfoList.getErrores(), "04", oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null, m_isu);
						comprobacionesErrores(lstErrores, oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null);
					}
				}
			} 
			catch (Exception e) {
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(5).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
				String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0031","");
				ArrayList lCamposError = new ArrayList();
				lCamposError.add(0,lsHistorial);
				oInfoAdver.addError("ARDEM0011",lCamposError); 
			}

			try{
				if (pHist.containsKey("10") && pHist.get("10").equals("S") && bLocal)
				{
					if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL DE PERIODOS DE BLOQUEO");
					if (myLog.isDebugEnabled()) myLog.debug("Anem a cridar a la consulta");
					lHistoriales=(ArrayList) ejbFachadaDem.consultarHistorialPeriodosBloqueo(lstipDoc, lsnumDoc, lsletDoc,pfini.fechaAString(), pffin.fechaAString(),m_isu, m_iip.getModulo(), m_iip.getProceso() );

					 
					// When a start date is given, a row built from it is placed first, ahead of
					// the stored periods, with an empty end date and CAM_ESTADO "0". It is added
					// before the AUX_ copies below so that it gets them too. A null or empty
					// fechaInicioBloqueo adds nothing, and a null query result is replaced by a
					// list holding only this row.
					if (fechaInicioBloqueo!=null && !"".equals(fechaInicioBloqueo)) {
						HashMap hFechaInicioBloqueo = new HashMap();
						hFechaInicioBloqueo.put("CAM_DEM_HIS_PER_BLQ_FEC_INC",fechaInicioBloqueo);
						hFechaInicioBloqueo.put("CAM_DEM_HIS_PER_BLQ_FEC_FIN","");
						hFechaInicioBloqueo.put("CAM_ESTADO","0");
						if (lHistoriales!=null) {
							lHistoriales.add(0,hFechaInicioBloqueo);
						}else {
							ArrayList lHistorialesAux = new ArrayList();
							lHistorialesAux.add(0,hFechaInicioBloqueo);
							lHistoriales = lHistorialesAux;
						}
					}			 
					 
					if (lHistoriales != null){
						for (int i=0; i<lHistoriales.size(); i++) {
							HashMap hm = (HashMap)lHistoriales.get(i);
							hm.put("AUX_CAM_DEM_HIS_PER_BLQ_FEC_INC",hm.get("CAM_DEM_HIS_PER_BLQ_FEC_INC"));
							hm.put("AUX_CAM_DEM_HIS_PER_BLQ_FEC_FIN",hm.get("CAM_DEM_HIS_PER_BLQ_FEC_FIN"));
						}
					}

					ArrayList lHistorialesTratados=tratamientoHistorialesDuplicados(lHistoriales,"10");
					lHistoriales=eliminaHistorialesDuplicados(lHistorialesTratados,lHistoriales);
					if (myLog.isDebugEnabled()) myLog.debug("Historial AGR_HIS_PERIODOS_BLOQUEO"+lHistoriales);

					lreturn.put("AGR_DEM_HIS_PER_BLQ",DeepClone.clone(lHistoriales));
					if (lHistoriales!=null){
						lHistoriales.clear();
					}
				}
			} 
			catch (Exception e) {
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(7).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
				String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0038","");
				ArrayList lCamposError = new ArrayList();
				lCamposError.add(0,lsHistorial);
				oInfoAdver.addError("ARDEM0011",lCamposError); 
				lreturn.put("AGR_DEM_HIS_PER_BLQ",null);
			}
			try{
				if (pHist.containsKey("05") && pHist.get("05").equals("S"))
				{
					InfoList oInfoList = new InfoList();
					if (bExisteDem){
						oInfoList=ejbFachadaDem.consultarEIgualarHist(lstipDoc, lsnumDoc, lsletDoc, "05", pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu);
					}else{
						oInfoList=ejbFachadaDem.consultarHistorialRemoto(lstipDoc, lsnumDoc, lsletDoc, "05", pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu,ubicacionHistorico);
					}
					if(oInfoList != null && (oInfoList.getErrores() == null || oInfoList.getErrores().isEmpty())){
						if (lHistoriales==null){
							lHistoriales=new ArrayList();
						}
						lHistoriales.addAll(oInfoList.getLista());
						lreturn.put("AGR_DEM_HIS_TRA",DeepClone.clone(lHistoriales));
						lHistoriales.clear();
					}else if(oInfoList != null && oInfoList.getErrores() != null){
						List lstErrores = comprobacionErroresHistoriales(oInfoList.getErrores(), "05", oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null, m_isu);
						comprobacionesErrores(lstErrores, oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null);
					}
				}
			} 
			catch (Exception e) {
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(5).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
				String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0031","");
				ArrayList lCamposError = new ArrayList();
				lCamposError.add(0,lsHistorial);
				oInfoAdver.addError("ARDEM0011",lCamposError); 
			}

			// The request test sits outside the try here, so a null value stored under "06" throws
			// NullPointerException out of the whole method. In the sections whose test is inside
			// the try, the same case is caught and reported as a warning.
			if (pHist.containsKey("06") && pHist.get("06").equals("S") && bLocal)
			{
				if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL DE TRASLADOS DENTRO DE LA CA");
				try{
					boolean registrosInfEliminados = false;
					boolean registrosSupEliminados = false;
					
					lHistoriales=(ArrayList) ejbFachadaDem.consultarHistorialTraslado(lstipDoc, lsnumDoc, lsletDoc,pfini.fechaAString(), pffin.fechaAString(),m_isu, m_iip.getModulo(), m_iip.getProceso());
					if (lHistoriales != null){
						ArrayList lHistorialesAux = new ArrayList();
						for (int i=0; i< lHistoriales.size();i++){
							HashMap hm = (HashMap)lHistoriales.get(i);
							Fecha lfechaRealConsulta = new Fecha((String)hm.get("CAM_DEM_HIS_TRA_CA_FEC"));
							if (lfechaRealConsulta.esNulo() || lfechaRealConsulta.comparaFechas(pfini,false) < 0 || lfechaRealConsulta.comparaFechas(pffin,false) > 0){
								if (myLog.isDebugEnabled()) myLog.debug("Eliminando el registro de " + hm.get("CAM_DEM_HIS_TRA_CA_FEC"));
								if (lfechaRealConsulta.comparaFechas(pfini,false) < 0){
									registrosInfEliminados = true;
								}
								if (lfechaRealConsulta.comparaFechas(pffin,false) > 0){
									registrosSupEliminados = true;
								}	
							}
							else{
								lHistorialesAux.add(hm);
							}
						}
						lHistoriales.clear();
						// Filtering happens in place: the same list object is cleared and refilled
						// with the kept rows.
						lHistoriales.addAll(lHistorialesAux);
					}
					// For transfers the drop flags are only logged. No remote lookup depends on
					// them here.
					if (myLog.isDebugEnabled()) myLog.debug("registrosInfEliminados" + registrosInfEliminados );
					if (myLog.isDebugEnabled()) myLog.debug("registrosSupEliminados" + registrosSupEliminados );
					if (lHistoriales != null){
						for (int i=0; i<lHistoriales.size(); i++) {
							HashMap hm = (HashMap)lHistoriales.get(i);
							String lsEntGest=null;
							if (hm.get("CAM_DEM_HIS_TRA_CA_ID_ENT_GES_IA_ORI")!=null){
								lsEntGest=m_isu.getValorElemento("ENTIGESTIN", (String)hm.get("CAM_DEM_HIS_TRA_CA_ID_ENT_GES_IA_ORI"),"CAM_DEM_ENT_GES_IA");
							}
							hm.put("CAM_DEM_HIS_TRA_CA_ENT_GES_IA_ORI",lsEntGest);
							lsEntGest=null;
							if (hm.get("CAM_DEM_HIS_TRA_CA_ID_ENT_GES_IA_DES")!=null){
								lsEntGest=m_isu.getValorElemento("ENTIGESTIN", (String)hm.get("CAM_DEM_HIS_TRA_CA_ID_ENT_GES_IA_DES"),"CAM_DEM_ENT_GES_IA");
							}
							hm.put("CAM_DEM_HIS_TRA_CA_ENT_GES_IA_DES",lsEntGest);
							hm.put("AUX_CAM_DEM_HIS_TRA_CA_FEC",hm.get("CAM_DEM_HIS_TRA_CA_FEC"));
						}
					}

					ArrayList lHistorialesTratados=tratamientoHistorialesDuplicados(lHistoriales,"06");
					lHistoriales=eliminaHistorialesDuplicados(lHistorialesTratados,lHistoriales);
					if (myLog.isDebugEnabled()) myLog.debug("Historial AGR_HIS_TRASLADOS_CA"+lHistoriales);

					lreturn.put("AGR_DEM_HIS_TRA_CA",DeepClone.clone(lHistoriales));
					if (lHistoriales!=null){
						lHistoriales.clear();
					}
				} 
				catch (Exception e) {
					myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(9).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
					String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0034","");
					ArrayList lCamposError = new ArrayList();
					lCamposError.add(0,lsHistorial);
					oInfoAdver.addError("ARDEM0011",lCamposError); 
					lreturn.put("AGR_DEM_HIS_TRA_CA",null);
				}
			} 
			try{
				if (pHist.containsKey("07") && pHist.get("07").equals("S") && bLocal)
				{
					if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL DE ACCIONES DE CONTROL");
					lreturn.put("AGR_DEM_HIS_ACC_CON",DeepClone.clone(lHistoriales));
					if (lHistoriales!=null){
						lHistoriales.clear();
					}
				}
			} 
			catch (Exception e) {
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(10).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
				String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0035","");
				ArrayList lCamposError = new ArrayList();
				lCamposError.add(0,lsHistorial);
				oInfoAdver.addError("ARDEM0011",lCamposError); 
				lreturn.put("AGR_DEM_HIS_ACC_CON",null);
			}
			
			try{
				if (pHist.containsKey("08") && pHist.get("08").equals("S") && bLocal)
				{
					if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL DE DISPONIBILIDADES ESPECIFICAS");
					lHistoriales=(ArrayList) ejbFachadaDem.consultarHistorialDisponibilidadesEspecificas(lstipDoc, lsnumDoc, lsletDoc,pfini.fechaAString(), pffin.fechaAString(),m_isu, m_iip.getModulo(), m_iip.getProceso() );
					if (lHistoriales != null){
						for (int i=0; i<lHistoriales.size(); i++) {
							HashMap hm = (HashMap)lHistoriales.get(i);
							hm.put("AUX_CAM_DEM_HIS_DIS_ESP_FEC_INC",hm.get("CAM_DEM_HIS_DIS_ESP_FEC_INC"));
							hm.put("AUX_CAM_DEM_HIS_DIS_ESP_FEC_CAD",hm.get("CAM_DEM_HIS_DIS_ESP_FEC_CAD"));
							
							hm.put("AUX_CAM_HIS_DIS_ESP_FEC_HIS",hm.get("CAM_HIS_DIS_ESP_FEC_HIS"));
							hm.put("AUX_CAM_HIS_DIS_ESP_FEC_FIN",hm.get("CAM_HIS_DIS_ESP_FEC_FIN"));
							hm.put("AUX_HIST_DISP_ESP_FEC_CAD",hm.get("HIST_DISP_ESP_FEC_CAD"));
						}
					}
					ArrayList lHistorialesTratados=tratamientoHistorialesDuplicados(lHistoriales,"08");
					lHistoriales=eliminaHistorialesDuplicados(lHistorialesTratados,lHistoriales);
					if (myLog.isDebugEnabled()) myLog.debug("Historial AGR_HIS_DISPONIBILIDADES_ESPECIFICAS"+lHistoriales);

					lreturn.put("AGR_DEM_HIS_DIS_ESP",DeepClone.clone(lHistoriales));
					if (lHistoriales!=null){
						lHistoriales.clear();
					}
				}
			} 
			catch (Exception e) {
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(11).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
				String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0036","");
				ArrayList lCamposError = new ArrayList();
				lCamposError.add(0,lsHistorial);
				oInfoAdver.addError("ARDEM0011",lCamposError); 
				lreturn.put("AGR_DEM_HIS_DIS_ESP",null);
			}
			try{
				if (pHist.containsKey("09") && pHist.get("09").equals("S") && bLocal)
				{
					if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL DE SANCIONES");
					lreturn.put("AGR_DEM_HIS_SAN",DeepClone.clone(lHistoriales));
					if (lHistoriales!=null){
						lHistoriales.clear();
					}
				}
			} 
			catch (Exception e) {
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(12).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
				String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0037","");
				ArrayList lCamposError = new ArrayList();
				lCamposError.add(0,lsHistorial);
				oInfoAdver.addError("ARDEM0011",lCamposError); 
				lreturn.put("AGR_DEM_HIS_SAN",null);
			}
			try{
				if (pHist.containsKey("11") && pHist.get("11").equals("S"))
				{
					InfoList oInfoList = new InfoList();
					if (bExisteDem){
						oInfoList=ejbFachadaDem.consultarEIgualarHist(lstipDoc, lsnumDoc, lsletDoc, "11", pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu);
					}else{
						oInfoList=ejbFachadaDem.consultarHistorialRemoto(lstipDoc, lsnumDoc, lsletDoc, "11", pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu,ubicacionHistorico);
					}
					if(oInfoList != null && (oInfoList.getErrores() == null || oInfoList.getErrores().isEmpty())){
						if (lHistoriales==null){
							lHistoriales=new ArrayList();
						}
						lHistoriales.addAll(oInfoList.getLista());
						lreturn.put("AGR_DEM_HIS_SIT_ADM_ANU",DeepClone.clone(lHistoriales));
						lHistoriales.clear();
					}else if(oInfoList != null && oInfoList.getErrores() != null){
						List lstErrores = comprobacionErroresHistoriales(oInfoList.getErrores(), "11", oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null, m_isu);
						comprobacionesErrores(lstErrores, oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null);
					}
				}
			} 
			catch (Exception e) {
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(5).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
				String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0031","");
				ArrayList lCamposError = new ArrayList();
				lCamposError.add(0,lsHistorial);
				oInfoAdver.addError("ARDEM0011",lCamposError); 
			}
			
			try{
				if (pHist.containsKey("12") && pHist.get("12").equals("S") && bLocal)
				{
					if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL DE BLOQUEO DE RENOVACION");
					if (myLog.isDebugEnabled()) myLog.debug("Anem a cridar a la consulta");
					lHistoriales = (ArrayList) ejbFachadaDem.consultarHistorialBloqueoRenovacion(lstipDoc, lsnumDoc, lsletDoc,pfini.fechaAString(), pffin.fechaAString(),m_isu, m_iip.getModulo(), m_iip.getProceso());
					
					if (lHistoriales != null){
						for (int i=0; i<lHistoriales.size(); i++) {
							HashMap hm = (HashMap)lHistoriales.get(i);
							hm.put("AUX_CAM_DEM_HIS_BLQ_REN_FEC_INC",hm.get("CAM_DEM_HIS_BLQ_REN_FEC_INC"));
							hm.put("AUX_CAM_DEM_HIS_BLQ_REN_FEC_FIN",hm.get("CAM_DEM_HIS_BLQ_REN_FEC_FIN"));
							hm.put("AUX_CAM_DEM_HIS_BLQ_REN_FEC_REA_FIN",hm.get("CAM_DEM_HIS_BLQ_REN_FEC_REA_FIN"));
							hm.put("AUX_CAM_DEM_HIS_BLQ_REN_FEC_PROX",hm.get("CAM_DEM_HIS_BLQ_REN_FEC_PROX"));
							hm.put("AUX_CAM_DEM_HIS_BLQ_REN_ETG",hm.get("CAM_DEM_HIS_BLQ_REN_ETG"));
							hm.put("AUX_CAM_DEM_HIS_BLQ_REN_DIS",hm.get("CAM_DEM_HIS_BLQ_REN_DIS"));
						}
					}

					ArrayList lHistorialesTratados=tratamientoHistorialesDuplicados(lHistoriales,"12");
					lHistoriales=eliminaHistorialesDuplicados(lHistorialesTratados,lHistoriales);
					if (myLog.isDebugEnabled()) myLog.debug("Historial AGR_HIS_BLOQUEO_RENOVACION"+lHistoriales);

					lreturn.put("AGR_DEM_HIS_BLQ_REN",DeepClone.clone(lHistoriales));
					if (lHistoriales!=null){
						lHistoriales.clear();
					}
				}
			} 
			catch (Exception e) {
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(7).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
				String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0038","");
				ArrayList lCamposError = new ArrayList();
				lCamposError.add(0,lsHistorial);
				oInfoAdver.addError("ARDEM0011",lCamposError); 
				lreturn.put("AGR_DEM_HIS_BLQ_REN",null);
			}
			
			try{
				if (pHist.containsKey("13") && pHist.get("13").equals("S"))
				{
					InfoList oInfoList = new InfoList();
					if (bExisteDem){
						oInfoList=ejbFachadaDem.consultarEIgualarHist(lstipDoc, lsnumDoc, lsletDoc, "13", pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu);
					}else{
						oInfoList=ejbFachadaDem.consultarHistorialRemoto(lstipDoc, lsnumDoc, lsletDoc, "13", pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu,ubicacionHistorico);
					}
					if(oInfoList != null && (oInfoList.getErrores() == null || oInfoList.getErrores().isEmpty())){
						if (lHistoriales==null){
							lHistoriales=new ArrayList();
						}
						lHistoriales.addAll(oInfoList.getLista());
						lreturn.put("AGR_HIS_COLE_ESPE",DeepClone.clone(lHistoriales));
						lHistoriales.clear();
					}else if(oInfoList != null && oInfoList.getErrores() != null){
						List lstErrores = comprobacionErroresHistoriales(oInfoList.getErrores(), "13", oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null, m_isu);
						comprobacionesErrores(lstErrores, oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null);
					}
				}
			} 
			catch (Exception e) {
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(5).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
				String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0031","");
				ArrayList lCamposError = new ArrayList();
				lCamposError.add(0,lsHistorial);
				oInfoAdver.addError("ARDEM0011",lCamposError); 
			}
			
			try{
					if (pHist.containsKey("14") && pHist.get("14").equals("S") && bLocal)
					{
						if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL DE PRESTACIONES");
						if (myLog.isDebugEnabled()) myLog.debug("Anem a cridar a la consulta");
						lHistoriales=(ArrayList) ejbFachadaDem.consultarHistorialPrestaciones(lstipDoc, lsnumDoc, lsletDoc,pfini.fechaAString(), pffin.fechaAString(),m_isu, m_iip.getModulo(), m_iip.getProceso() );

						ArrayList lHistorialesTratados=tratamientoHistorialesDuplicados(lHistoriales,"14");
						lHistoriales=eliminaHistorialesDuplicados(lHistorialesTratados,lHistoriales);
						if (myLog.isDebugEnabled()) myLog.debug("Historial AGR_HIS_PRESTACIONS"+lHistoriales);

						lreturn.put("AGR_HIS_PRESTACIONS",DeepClone.clone(lHistoriales));
						if (lHistoriales!=null){
							lHistoriales.clear();
						}
					}
				} 
				catch (Exception e) {
					myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(7).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
					String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0038","");
					ArrayList lCamposError = new ArrayList();
					lCamposError.add(0,lsHistorial);
					oInfoAdver.addError("ARDEM0011",lCamposError); 
					lreturn.put("AGR_HIS_PRESTACIONS",null);
				}
		
			try{
					if (pHist.containsKey("15") && pHist.get("15").equals("S") && bLocal)
					{
						if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL DE INDICADORS");
						if (myLog.isDebugEnabled()) myLog.debug("Anem a cridar a la consulta");
						lHistoriales=(ArrayList) ejbFachadaDem.consultarHistorialIndicadorsDCF(lstipDoc, lsnumDoc, lsletDoc,pfini.fechaAString(), pffin.fechaAString(),m_isu, m_iip.getModulo(), m_iip.getProceso() );

						ArrayList lHistorialesTratados=tratamientoHistorialesDuplicados(lHistoriales,"15");
						lHistoriales=eliminaHistorialesDuplicados(lHistorialesTratados,lHistoriales);
						if (myLog.isDebugEnabled()) myLog.debug("Historial AGR_HIS_IND_DCF "+lHistoriales);

						lreturn.put("AGR_HIS_IND_DCF",DeepClone.clone(lHistoriales));
						if (lHistoriales!=null){
							lHistoriales.clear();
						}
					}
				} 
				catch (Exception e) {
					myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(7).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
					String lsHistorial=m_isu.getElemento("ERRORES","IRPFS0016","");
					ArrayList lCamposError = new ArrayList();
					lCamposError.add(0,lsHistorial);
					oInfoAdver.addError("ARDEM0011",lCamposError); 
					lreturn.put("AGR_HIS_IND_DCF",null);
				}
				
				
				try {
					if (pHist.containsKey("16") && pHist.get("16").equals("S") && bLocal)
					{
						if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL de Relacions Demanda Conveni");
						if (myLog.isDebugEnabled()) myLog.debug("Anem a cridar a la consulta");
						lHistoriales=(ArrayList) ejbFachadaDem.consultarHistorialRDC(lstipDoc, lsnumDoc, lsletDoc,pfini.fechaAString(), pffin.fechaAString(),m_isu, m_iip.getModulo(), m_iip.getProceso() );
	
						ArrayList lHistorialesTratados=tratamientoHistorialesDuplicados(lHistoriales,"16");
						lHistoriales=eliminaHistorialesDuplicados(lHistorialesTratados,lHistoriales);
						if (myLog.isDebugEnabled()) myLog.debug("Historial AGR_HIS_IND_RDC "+lHistoriales);
	
						lreturn.put("AGR_HIS_RDC",DeepClone.clone(lHistoriales));
						if (lHistoriales!=null){
							lHistoriales.clear();
						}
					}
				} 
				catch (Exception e) {
					myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(7).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
					String lsHistorial=m_isu.getElemento("ERRORES","IRPFS0016","");
					ArrayList lCamposError = new ArrayList();
					lCamposError.add(0,lsHistorial);
					oInfoAdver.addError("ARDEM0011",lCamposError); 
					lreturn.put("AGR_HIS_IND_DCF",null);
				}
				try{
					if (pHist.containsKey("17") && pHist.get("17").equals("S") && bLocal)
					{
						if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL de tutors de demanda");
						if (myLog.isDebugEnabled()) myLog.debug("Anem a cridar a la consulta");
						lHistoriales=(ArrayList) ejbFachadaDem.consultarHistorialTutors(lstipDoc, lsnumDoc, lsletDoc,pfini.fechaAString(), pffin.fechaAString(),m_isu, m_iip.getModulo(), m_iip.getProceso() );
	
						ArrayList lHistorialesTratados=tratamientoHistorialesDuplicados(lHistoriales,"17");
						lHistoriales=eliminaHistorialesDuplicados(lHistorialesTratados,lHistoriales);
						if (myLog.isDebugEnabled()) myLog.debug("Historial AGR_HIS_TUT "+lHistoriales);
	
						lreturn.put("AGR_HIS_TUT",DeepClone.clone(lHistoriales));
						if (lHistoriales!=null){
							lHistoriales.clear();
						}
					}
				}
				catch (Exception e) {
					myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(17).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
					String lsHistorial=m_isu.getElemento("ERRORES","IRPFS0016","");
					ArrayList lCamposError = new ArrayList();
					lCamposError.add(0,lsHistorial);
					oInfoAdver.addError("ARDEM0011",lCamposError); 
					lreturn.put("AGR_HIS_TUT",null);
				}

			try{
				if (pHist.containsKey("18") && pHist.get("18").equals("S"))
				{
					InfoList oInfoList = new InfoList();
					if (bExisteDem){
						oInfoList=ejbFachadaDem.consultarHistorialConsentimentEURES(lstipDoc, lsnumDoc, lsletDoc, pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu);
					}else{
						oInfoList=ejbFachadaDem.consultarHistorialRemoto(lstipDoc, lsnumDoc, lsletDoc, "18", pfini.fechaAString(), pffin.fechaAString(), m_iip.getModulo(), m_iip.getProceso(), m_isu,ubicacionHistorico);
					}
					if(oInfoList != null && (oInfoList.getErrores() == null || oInfoList.getErrores().isEmpty())){
						if (lHistoriales==null){
							lHistoriales=new ArrayList();
						}
						lHistoriales.addAll(oInfoList.getLista());
						lreturn.put("AGR_HIS_CON_EUR",DeepClone.clone(lHistoriales));
						lHistoriales.clear();
					}else if(oInfoList != null && oInfoList.getErrores() != null){
						List lstErrores = comprobacionErroresHistoriales(oInfoList.getErrores(), "18", oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null, m_isu);
						comprobacionesErrores(lstErrores, oInfoError, oInfoAdver, m_iip.getMapaMsgInformativos(), null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(), null);
					}
				}
			} 
			catch (Exception e) {
				myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(5).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
				String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0031","");
				ArrayList lCamposError = new ArrayList();
				lCamposError.add(0,lsHistorial);
				oInfoAdver.addError("ARDEM0011",lCamposError); 
			}
			
			
			
				try {
					if (pHist.containsKey("19") && pHist.get("19").equals("S") && bLocal)
					{
						if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL de Relacions Demanda Conveni");
						if (myLog.isDebugEnabled()) myLog.debug("Anem a cridar a la consulta");
						lHistoriales=(ArrayList) ejbFachadaDem.consultarRendaGarantidaQS(lstipDoc, lsnumDoc, lsletDoc,pfini.fechaAString(), pffin.fechaAString(),m_isu, m_iip.getModulo(), m_iip.getProceso() );
		
		
						lreturn.put("AGR_QS",DeepClone.clone(lHistoriales));
					}
				} 
				catch (Exception e) {
					myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(12).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
					String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0037","");
					ArrayList lCamposError = new ArrayList();
					lCamposError.add(0,lsHistorial);
					oInfoAdver.addError("ARDEM0011",lCamposError); 
					lreturn.put("AGR_DEM_HIS_SAN",null);
				}
				
				try {
					if (pHist.containsKey("20") && pHist.get("20").equals("S") && bLocal)
					{
						if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL de Relacions Demanda Conveni");
						if (myLog.isDebugEnabled()) myLog.debug("Anem a cridar a la consulta");
						lHistoriales=(ArrayList) ejbFachadaDem.consultarRendaGarantida(lstipDoc, lsnumDoc, lsletDoc,pfini.fechaAString(), pffin.fechaAString(),m_isu, m_iip.getModulo(), m_iip.getProceso() );
		
						lreturn.put("AGR_RENDA_GARANTIDA",DeepClone.clone(lHistoriales));
					}
				} 
				catch (Exception e) {
					myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(12).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
					String lsHistorial=m_isu.getElemento("ERRORES","IRDEM0037","");
					ArrayList lCamposError = new ArrayList();
					lCamposError.add(0,lsHistorial);
					oInfoAdver.addError("ARDEM0011",lCamposError); 
					lreturn.put("AGR_DEM_HIS_SAN",null);
				}
				
				
			// As with "06", this test is outside any try, so a null value under "21" escapes the
			// method instead of becoming a warning.
			if (pHist.containsKey("21") && pHist.get("21").equals("S") && bLocal)
			{
				if (myLog.isDebugEnabled()) myLog.debug("HISTORIAL de tutors de demandes de col·lectius protegits");
				if (myLog.isDebugEnabled()) myLog.debug("Anem a cridar a la consulta");
				EJBFachadaPersonaFisica ejbFachadaPfs = null;
				try {
					// The facade is obtained for this call and released in finally whether or not
					// the query succeeded. A failing remove() is only logged, so it cannot replace
					// the section's result or message.
					ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
					lHistoriales=(ArrayList) ejbFachadaPfs.consultaHistorialsTutorColProt(lstipDoc, lsnumDoc, lsletDoc,pfini.fechaAString(), pffin.fechaAString(),m_isu);

					if (lHistoriales != null){
						String sAux = null;
						for (int i=0; i< lHistoriales.size();i++){
							HashMap hm = (HashMap)lHistoriales.get(i);
							// sAux is reset before each field so that a value from the previous
							// lookup never carries over into the next column.
							sAux = null;
							if (hm.get("CAM_PFS_HCT_ETG_ID")!=null)
								sAux = m_isu.getValorElemento("ENTIGESTIN",(String)hm.get("CAM_PFS_HCT_ETG_ID"),null);
							hm.put("CAM_PFS_HCT_ETG_COD", sAux);
							
							sAux = null;
							if (hm.get("CAM_PFS_HCT_USR_ID")!=null) {
								sAux = m_isu.getElemento("NOMBUSUA",(String)hm.get("CAM_PFS_HCT_USR_ID"),null);
								// When no user name is found for the tutor id, the tutor name
								// stored on the row is used instead. Without an id the field stays
								// null.
								if (StringUtils.isEmpty(sAux)) {
									sAux = (String)hm.get("CAM_PFS_HCT_NOM_APE_TUT");
								}
							}
							
							hm.put("CAM_PFS_HCT_USR_NOM_APE", sAux);
							
							sAux = null;
							if (hm.get("CAM_PFS_HCT_USR_ID_INI")!=null) {
								sAux = m_isu.getElemento("NOMBUSUA",(String)hm.get("CAM_PFS_HCT_USR_ID_INI"),null);
							}
							hm.put("CAM_PFS_HCT_USR_INI_NOM_APE", sAux);
	
							sAux = null;
							if (hm.get("CAM_PFS_HCT_USR_ID_FI")!=null) {
								sAux = m_isu.getElemento("NOMBUSUA",(String)hm.get("CAM_PFS_HCT_USR_ID_FI"),null);
							}
							hm.put("CAM_PFS_HCT_USR_FI_NOM_APE", sAux);

						}
					}
					if (myLog.isDebugEnabled()) myLog.debug("Historial AGR_HIS_TUT "+lHistoriales);
					lreturn.put("AGR_PFS_HCT",DeepClone.clone(lHistoriales));
					if (lHistoriales!=null){
						lHistoriales.clear();
					}
				} 
				catch (Exception e) {
					myLog.error("recuperarHistorialesLocal(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, EJBFachadaDemanda ejbFachadaDem, InfoPfs pInfoPfs, HashMap pHist, Fecha pfini, Fecha pffin, boolean bLocal). Excepción(21).\n pInfoPfs:" + pInfoPfs +"\n pHist:" + pHist +"\n pfini:" + pfini +"\n pffin:" + pffin +"\n bLocal:" + bLocal,e);
					String lsHistorial=m_isu.getElemento("ERRORES","IRPFS0016","");
					ArrayList lCamposError = new ArrayList();
					lCamposError.add(0,lsHistorial);
					oInfoAdver.addError("ARDEM0011",lCamposError); 
					lreturn.put("AGR_PFS_HCT",null);
				}
				finally { 
					if(ejbFachadaPfs!=null){
						try{ 
							ejbFachadaPfs.remove(); 
						} catch (Exception e)
						{
							myLog.error("recuperarHistorialesLocal, Exception ",e);
						}
					}
				}
			}

		// The result holds the groups under "historiales" and the process error map under
		// "infoError". The TreeMap keeps the group keys in sorted order. Warnings are added only
		// to the warning map of m_iip and are not part of the result.
		aHistoriales.put("historiales",lreturn);
		aHistoriales.put("infoError",oInfoError);
		return aHistoriales;
	}

}

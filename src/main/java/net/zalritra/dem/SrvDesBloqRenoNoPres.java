/*
 * Handles the MODIFICACION action for a list of demand ids taken from the screen data. It checks
 * the people involved through ConsultasPfs, loads the demands through the demand facade and
 * validates each one. It then calls the facade's desBloqueoRenovacion on each demand without
 * errors, each in its own UserTransaction. Facade errors are translated into rule codes on load,
 * and traducirErrores stores the text of a demand's first error under CAM_DEM_EXI_REG. The run
 * ends by replacing the process data with a copy of the screen map whose AGR_DEM_IDE_DEM list
 * holds one result row per demand.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceDemanda;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.TraductorEAI;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Each instance serves one request: m_iip carries the key, the screen data and the message maps,
 * and the action both reads and rewrites it.
 */
public class SrvDesBloqRenoNoPres implements InterfaceAcciones, InterfaceDemanda {
	Logger myLog = Logger.getLogger(getClass());
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;
	/**
	 * Taken from m_iip in the constructors and passed to UtilesDem.esDemandaInscritaEnCA when each
	 * demand is validated.
	 */
	InterfaceTV interTV = null;
	/**
	 * Current date with hour, minute, second and millisecond set to zero; it stays null if
	 * building it fails, because the constructors only log that exception at debug level.
	 */
	Fecha fFechaSistema = null;
	
	public SrvDesBloqRenoNoPres(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu,	SessionContext _sc){
		this.m_iip = _iip;
		this.m_isu = _isu;
		this.m_sc = _sc;
		interTV = m_iip.getInterfaceTV();
		try {
			fFechaSistema = new Fecha();
			fFechaSistema.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
		} catch (Exception _ex) {
			if (myLog.isDebugEnabled()){ 
				myLog.debug(_ex + "SrvDesBloqRenoNoPres(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc). Excepción.");
			}
		}			
	}
	
	/**
	 * Same as the other constructor but leaves m_sc null.
	 */
	public SrvDesBloqRenoNoPres(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu){
		this.m_iip = _iip;
		this.m_isu = _isu;
		interTV = m_iip.getInterfaceTV();
		try {
			fFechaSistema = new Fecha();
			fFechaSistema.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
		} catch (Exception _ex) {
			if (myLog.isDebugEnabled()){ 
				myLog.debug(_ex + "SrvDesBloqRenoNoPres(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu). Excepción.");
			}
		}
	}
	
	/**
	 * Only the key MODIFICACION runs the unblocking; any other key returns m_iip untouched. A null
	 * key makes equals throw, which lands in the catch and adds ERDEM0002 to the error map, as
	 * does any exception escaping procesarDesbloqueo.
	 */
	public InterfaceInfoProceso realizaAccion(){
		try{			
			String accion = m_iip.getClave();
			if (accion.equals("MODIFICACION")){
				return procesarDesbloqueo();
			}
		}catch(Exception e){
			if (myLog.isDebugEnabled()){
				myLog.debug(e + "realizaAccion(). Excepción."
							+ "\n m_iip.getClave():" +  m_iip.getClave());
			}
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;	
	}

	/**
	 * Returns an empty list when the id list is null or empty, without obtaining a facade.
	 * Otherwise it queries the demands for module DEM and the current process, then translates
	 * each demand's error list into rule codes using that demand's procedencia, clearing the old
	 * list first. Any exception is logged and rethrown, and the facade obtained here is removed in
	 * finally either way.
	 */
	private ArrayList consultarMultiDem(List liListaInicial) throws Exception{
		@SuppressWarnings("unused")
		boolean bRetorno = true;		
		EJBFachadaDemanda ejbFachadaDem = null;
		ArrayList aListaDem = new ArrayList();
		try{			
			if (liListaInicial != null && ! liListaInicial.isEmpty()){
				if (myLog.isDebugEnabled()){
					myLog.debug("Lista de Id's de demanda" + liListaInicial);
				}
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
				String sProceso = m_iip.getProceso();
				String sModulo = "DEM";				
				aListaDem = (ArrayList) ejbFachadaDem.consultarDemandas(m_isu, liListaInicial, sModulo, sProceso);
				TraductorEAI ltradEAI = TraductorEAI.getInstancia();
				
				for(int i=0; aListaDem != null && i<aListaDem.size(); i++){
					InfoDem oInfoDem = (InfoDem)aListaDem.get(i);
					String lsProcedencia = oInfoDem.getProcedencia(); 
					List listErr = ltradEAI.traduceListaErroresDatosAReglas(
							                     oInfoDem.getErrores(), m_iip.getModulo() ,
							                     m_iip.getProceso(), null, lsProcedencia);					
					oInfoDem.getErrores().clear();
					oInfoDem.setErrores(listErr);
				
				}				
			}
		}catch (Exception e) {
			myLog.error(e +	"consultarMultiDem(). Excepción(3)."+ 
							"\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			throw e;
		} finally {
			if (ejbFachadaDem != null) {
				ejbFachadaDem.remove();
			}
		}
		return aListaDem;
	}
	/**
	 * alResu is the same list that procesarDesbloqueo later puts in the screen output, so any rows
	 * this check adds appear there ahead of the per-demand rows.
	 */
	private void validaPfsProtegides(List liListaInicial, ArrayList alResu) throws Exception{
		
		ConsultasPfs lConsultasPfs = new ConsultasPfs();
		lConsultasPfs.validaListPfsProtegides(m_iip,m_isu,liListaInicial,alResu,false);
		
	}
	/**
	 * Adds at most one validation error to each demand that arrives without errors. ERDEM0224
	 * means it is not registered in CA. ERDEM0465 means situation is A, state is none of T, H, O
	 * or N, and both block dates are null or empty. ERDEM0122 means situation is not A or state is
	 * one of those four. Comparisons ignore case, so situation "a" with state "p" and a start date
	 * set passes. A null or empty entry is replaced in place by a new demand carrying ERDEM0077.
	 * Any exception, such as a null situation, adds ERDEM0002.
	 */
	private void validarDemandasDesBloqueoRenovacion(ArrayList alDemandas) throws Exception{
		boolean bDemInsCA = true;
		for(int i=0; alDemandas != null && i<alDemandas.size(); i++){		
			InfoDem oInfoDem = (InfoDem)alDemandas.get(i);
			try{					
				if (oInfoDem != null && ! oInfoDem.isEmpty()){
					if (oInfoDem.getErrores().isEmpty()){
						bDemInsCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem,interTV);
						String sitAdm = (String) oInfoDem.get("CAM_DEM_COD_SIT_ACT");
						String estado = (String) oInfoDem.get("CAM_DEM_EST_DEM");
						if(!bDemInsCA){
							oInfoDem.addError("ERDEM0224");
						}else if (sitAdm.equalsIgnoreCase("A") && !estado.equalsIgnoreCase("T") && !estado.equalsIgnoreCase("H") && !estado.equalsIgnoreCase("O") && !estado.equalsIgnoreCase("N")){
							String sFecIniBlo = (String) oInfoDem.get("CAM_DEM_FEC_PER_INI_BLO");
							String sFecFinBlo = (String) oInfoDem.get("CAM_DEM_FEC_PER_FIN_BLO");
							if ((sFecIniBlo == null || sFecIniBlo.equalsIgnoreCase("")) && (sFecFinBlo == null || sFecFinBlo.equalsIgnoreCase(""))){
								oInfoDem.addError("ERDEM0465");//No se ha podido recuperar las fechas de bloqueo de la demanda seleccionada. Contacte con el servicio de soporte
								traducirErrores(oInfoDem);
							}
						}else{
							oInfoDem.addError("ERDEM0122");
							traducirErrores(oInfoDem);	
						}
											
					}		
				}else{
					if (myLog.isDebugEnabled()) myLog.debug("InfoDem vacio o con errores: iteracion " + i);
					oInfoDem = new InfoDem();
					oInfoDem.setProcedencia(null);
					oInfoDem.addError("ERDEM0077");//Ya no existe la demanda seleccionada.
					traducirErrores(oInfoDem);
					alDemandas.set(i, oInfoDem);
				}
			}catch (Exception e) {
				myLog.error("Error al validar la demanda: "+ e);
				if (oInfoDem != null){ 
					oInfoDem.addError("ERDEM0002");
					traducirErrores(oInfoDem);
				}					
			}
		}
	}
		
	/**
	 * Needs data 0 of m_iip to be a HashMap whose AGR_DEM_IDE_DEM holds the id list. Protected
	 * persons are checked first, then demands are loaded and validated, and only then is the
	 * UserTransaction looked up for the updates. Any exception ends the run with ERDEM0002 and
	 * leaves the process data as it was.
	 */
	private InterfaceInfoProceso procesarDesbloqueo()throws Exception{
		if (myLog.isDebugEnabled()) myLog.debug("procesarModificacion()");
		HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
					
		ArrayList alDemandas = new ArrayList();
		List liListaInicial = (List) hDatosPantalla.get("AGR_DEM_IDE_DEM");
		UserTransaction ut = null;	
		UtilesServidorDem utilServDem = new UtilesServidorDem();
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		EJBFachadaDemanda ejbFachadaDem = null;		
		ArrayList al = new ArrayList();
		ArrayList alDemSalida = new ArrayList();
		InfoDem oInfoDemModi = null;
		ArrayList alResu = new ArrayList();		
		
		try{
			
			validaPfsProtegides(liListaInicial, alResu);
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			
			alDemandas = consultarMultiDem(liListaInicial);
			
			validarDemandasDesBloqueoRenovacion(alDemandas);
			
			//iniciar la transaccion
			InitialContext context = new InitialContext();
		    //Buscar el UserTransaction SessionBean
			ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction"); 	
			// Null or empty demands are dropped here; those already holding errors go straight to
			// alDemSalida without a transaction.
			for(int i=0; alDemandas != null && i<alDemandas.size(); i++){		
				InfoDem oInfoDem = (InfoDem)alDemandas.get(i);				
				if (oInfoDem != null && ! oInfoDem.isEmpty()){
					if (oInfoDem.getErrores().isEmpty()){
						if (ut != null){
							// One transaction per demand, so a failure rolls back only that demand
							// while the others still commit.
							ut.begin();
						}
						try{
							oInfoDemModi = ejbFachadaDem.desBloqueoRenovacion(oInfoDem,m_isu);
							
							// When the facade returns errors, the work is rolled back and the
							// returned demand is added to alDemSalida with its errors.
							if(! oInfoDemModi.getErrores().isEmpty()){
								// Rollback is marked only while transaccionActiva reports the
								// transaction as still active.
								if (ut != null && utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())){									
									utilServDem.marcaParaRollback(ut,oInfoError);
								}
								traducirErrores(oInfoDemModi);
								alDemSalida.add(oInfoDemModi);
							}else{
								if (ut != null && utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())){									
									ut.commit();
								}
								alDemSalida.add(oInfoDemModi);
							}
						}catch (Exception e) {
							myLog.error("Error al modificar la demanda "+ e);
							if (ut != null && utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())){
								utilServDem.marcaParaRollback(ut,oInfoError);
							}
							// On any exception, including one from commit, the error goes on the
							// demand as loaded rather than on oInfoDemModi.
							oInfoDem.addError("ERDEM0002");
							traducirErrores(oInfoDem);
							//quedan los datos cargados y metemos la demanda a que se visualize como no seleccionada
							alDemSalida.add(oInfoDem);
							
						}
					}else{
						alDemSalida.add(oInfoDem);
					}
				}
			}
			
			// Builds one result row per processed demand. Its CAM_DEM_IDE_DEM joins document type,
			// number and letter with hyphens, so 1, 123 and Z give "1-123-Z"; a null part appears
			// as "null".
			for(int i=0; alDemSalida != null && i<alDemSalida.size(); i++){
				
				InfoDem oInfoDem = (InfoDem)alDemSalida.get(i);	
				HashMap hsResu = new HashMap();				
				String mensajeError = null;				
				if (oInfoDem != null && ! oInfoDem.isEmpty()){
					String sDocumento = (String) oInfoDem.get("CAM_PFS_TIP_DOC") + "-" +
									    (String) oInfoDem.get("CAM_PFS_NUM_DOC") + "-" +
									    (String) oInfoDem.get("CAM_PFS_LET_DOC");
					hsResu.put("CAM_DEM_IDE_DEM",sDocumento);
					
					// The row's message joins each code with its text, so two codes give
					// "ERDEM0122-text1 ERDEM0002-text2". A CAM_DEM_EXI_REG already on the demand,
					// as set by traducirErrores, wins over this joined message.
					if (oInfoDem.getErrores() != null && !oInfoDem.getErrores().isEmpty()){
						ArrayList alErrores = new ArrayList();
						alErrores = (ArrayList) oInfoDem.getErrores();
						for(int j=0; alErrores != null && j<alErrores.size(); j++){
							String sError = (String)alErrores.get(j);
							if (sError != null){
								if (mensajeError == null){
									mensajeError = sError + "-" + m_isu.getElemento("ERRORES",sError,"");
								}else{
									mensajeError += " " + sError + "-" + m_isu.getElemento("ERRORES",sError,"");
								}
							}
						}						
						hsResu.put("CAM_DEM_EXI_REG",oInfoDem.get("CAM_DEM_EXI_REG")!= null?oInfoDem.get("CAM_DEM_EXI_REG"):mensajeError);
						alResu.add(hsResu);
						
					}else{								
					    String sFechaProx = null;
						// Only the first entry of the next-renewal list is used; its date goes
						// into the row both as returned and in Fecha's short form.
						if (!oInfoDem.getProximaRenovacion().isEmpty()){
							sFechaProx = (String) ((HashMap)((ArrayList)oInfoDem.getProximaRenovacion()).get(0)).get("CAM_DEM_FEC_PRO_REN_SIC");
							hsResu.put("CAM_DEM_FEC_PRO_REN_SIC",sFechaProx);
							hsResu.put("AUX_CAM_DEM_FEC_PRO_REN_SIC",new Fecha((String)hsResu.get("CAM_DEM_FEC_PRO_REN_SIC")).getFechaCorta());
						}
						
						hsResu.put("CAM_DEM_FEC_PER_INI_BLO", (String) oInfoDem.get("CAM_DEM_FEC_PER_INI_BLO"));
					    hsResu.put("CAM_DEM_FEC_PER_FIN_BLO", (String) oInfoDem.get("CAM_DEM_FEC_PER_FIN_BLO"));
					    
					    // Success rows show the text of IRDEM0066, or the code itself when the
					    // lookup returns null, unless the demand already has a CAM_DEM_EXI_REG.
					    mensajeError = m_isu.getElemento("ERRORES","IRDEM0066","");
						if (mensajeError == null){mensajeError = "IRDEM0066";}
						hsResu.put("CAM_DEM_EXI_REG",oInfoDem.get("CAM_DEM_EXI_REG")!= null?oInfoDem.get("CAM_DEM_EXI_REG"):mensajeError);
						alResu.add(hsResu);
					}						
				}				
			}	
			// hDatosPantalla was read before this clear, so its entries survive in the new map and
			// only AGR_DEM_IDE_DEM is replaced by the result rows.
			m_iip.getDatos().clear();
			HashMap  hsSalida = new HashMap();
			hsSalida.putAll(hDatosPantalla);
			hsSalida.put("AGR_DEM_IDE_DEM",alResu);
			m_iip.addDatos(hsSalida);
		}catch (Exception e) {
			myLog.error(e + "procesarModificacion(). Excepción(3)."+ 
						"\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			oInfoError.addError("ERDEM0002");
			
		} finally {
			// This facade is separate from the one consultarMultiDem obtains and removes itself.
			if (ejbFachadaDem != null) {
				ejbFachadaDem.remove();
			}
		}
		if (myLog.isDebugEnabled()) myLog.debug("FIN::procesarModificacion()\n\n" + m_iip);
		return m_iip;				
	}
	/**
	 * Only the first error code is translated, so later calls made after more errors are added
	 * keep showing that first one. The text comes from the ERRORES table through the session,
	 * falling back to the code. It goes to CAM_DEM_EXI_REG, with the code under ID_ERROR.
	 */
	private void traducirErrores(InfoDem oInfoDem) {
		// finalmente, se traduce el error, si se diera el caso
		if (!oInfoDem.getErrores().isEmpty()) {
			String error = (String) ((ArrayList) oInfoDem.getErrores()).get(0);
			String mensajeError = m_isu.getElemento("ERRORES", error,"");
			if (mensajeError == null) {
				mensajeError = error;
			}
			oInfoDem.put("CAM_DEM_EXI_REG", mensajeError);
			oInfoDem.put("ID_ERROR", error);
		}
	}
	
}

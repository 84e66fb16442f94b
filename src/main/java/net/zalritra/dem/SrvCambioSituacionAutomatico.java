/*
 * Runs batch changes to the situation of demand records. realizaAccion chooses one of seven jobs
 * by the process name held in m_iip. Each job queries candidate demands through the demand facade
 * and builds an edited copy of each record with a new situation code, cause and dates. It then
 * passes the current and edited records to cambiarSituacionAdministrativa inside a UserTransaction
 * of that demand's own, so one failing demand never undoes another. Failures are kept per person
 * code; most jobs repeat their query until it returns nothing beyond those failures, while the
 * non-renewal job walks one fetched list in blocks. All jobs share the two fields set by the
 * constructor and report only through m_iip (error codes, informative codes and a TOTAL/OK/KO
 * summary), never through their boolean results.
 */
package net.zalritra.dem;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.T3Util;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.comunicaciones.SicasWatchDog;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Implements the InterfaceAcciones entry point. An instance is bound to one process info and one
 * session, and realizaAccion runs whichever job that process info names.
 */
public class SrvCambioSituacionAutomatico implements InterfaceAcciones {
    /**
     * Logger named after the runtime class; many debug calls are guarded by isDebugEnabled so
     * their concatenated strings are only built when debug output is on.
     */
    Logger myLog = Logger.getLogger(this.getClass());
    /**
     * Input and output of every job: it supplies the process name, module and parameter table, and
     * it collects error codes, informative codes and the summary maps added with addDatos. Its
     * error map is also the one each job checks after every demand. If that map already holds
     * errors when a job starts, the first demand is treated as failed, rolled back, and the map is
     * cleared.
     */
    InterfaceInfoProceso m_iip;
    /**
     * Session of the running user. It supplies the UAG code and managing-entity id written to
     * every changed demand, and the directory path under which attachment files are written.
     */
    InterfaceSesionUsuario m_isu;

    /**
     * Only stores both collaborators. No JNDI lookup or facade access happens here; they happen
     * when a job runs.
     */
    public SrvCambioSituacionAutomatico(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu) {
        m_iip = _iip;
        m_isu = _isu;
    }

    /**
     * Dispatches on the exact, case-sensitive process name; an unknown name falls through and
     * returns m_iip untouched. Each branch returns the same m_iip, now carrying the job's messages
     * and data. A null process name throws on equals, which the catch turns into the ERDEM0002
     * error. Failures inside a job do not reach this catch, because each procesar wrapper swallows
     * them.
     */
    public InterfaceInfoProceso realizaAccion() {
        try {
            String proceso = m_iip.getProceso();
            if (myLog.isDebugEnabled()) {
                myLog.debug("Entrada en realizaAccion en SrvCambioSituacionAutomatico con proceso= " + proceso);
            }
      	    if (proceso.equals("CAMBIO_AUTO_BAJA_NO_RENOV_PERM")) {
              return procesarBajaAutNoRenoPerTrabajo();
            } else if (proceso.equals("CAMBIO_AUTO_BAJA_FIN_DISPONIB")){
              return procesarBajaAutFinDisponibilidad();
            } else if (proceso.equals("CAMBIO_AUTO_BAJA_FIN_PER_ERE")){
              return procesarBajaAutFinPerEre();
            } else if (proceso.equals("CAMBIO_AUTO_BAJA_DEM_INCOMPL")){
              return procesarBajaAutDmdIncompleta();
            } else if (proceso.equals("CAMBIO_AUTO_BAJA_NO_RENOV_DEM")) {
              return procesarBajaAutNoRenovacion();
 			}else if (proceso.equals("CAMBIO_AUTO_ALTA_FIN_SUSP")){
 			  return procesarReactivarAutFinSuspension();
 			} else if (proceso.equals("CAMBIO_AUTO_SUSP_FIN_DISPONIB")){
 			  return procesarCambioCausaSuspFinDisponibilidad();
            }
        } catch (Exception e) {
            myLog.error("realizaAccion(). Excepción.\n m_iip.getProceso():" + m_iip.getProceso());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
    	return m_iip;
    }

    /**
     * Wraps the job with entry and exit logging. The job's boolean result is discarded and any
     * exception is only logged, so callers learn the outcome solely from what the job put into
     * m_iip. The six other procesar methods below follow the same pattern.
     */
    private InterfaceInfoProceso procesarBajaAutNoRenoPerTrabajo() {
        try {
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Entrada en procesarBajaAutNoRenoPerTrabajo");
            }
            bajaAutNoRenoPerTrabajo();
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Salida de procesarBajaAutNoRenoPerTrabajo" + m_iip.getDatos());
            }
        } catch (Exception e) {
            myLog.error("procesarBajaAutNoRenoPerTrabajo(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
        }
        return m_iip;
    }

    private InterfaceInfoProceso procesarBajaAutFinPerEre() {
        try {
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Entrada en procesarBajaAutFinPerEre");
            }
            bajaAutFinPerEre();
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Salida de procesarBajaAutFinPerEre" + m_iip.getDatos());
            }
        } catch (Exception e) {
            myLog.error("procesarBajaAutFinPerEre(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
        }
        return m_iip;
    }

    private InterfaceInfoProceso procesarBajaAutFinDisponibilidad() {
        try {
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Entrada en procesarBajaAutFinDisponibilidad");
            }
            bajaAutFinDisponibilidad();
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Salida de procesarBajaAutFinDisponibilidad" + m_iip.getDatos());
            }
        } catch (Exception e) {
            myLog.error("procesarBajaAutFinDisponibilidad(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
        }
        return m_iip;
    }

    /**
     * Same wrapper pattern. This one leads to the only job that keeps the situation code S and
     * changes only the cause.
     */
    private InterfaceInfoProceso procesarCambioCausaSuspFinDisponibilidad() {
        try {
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Entrada en procesarCambioCausaSuspFinDisponibilidad");
            }
            cambioCausaSuspFinDisponibilidad();
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Salida de procesarCambioCausaSuspFinDisponibilidad" + m_iip.getDatos());
            }
        } catch (Exception e) {
            myLog.error("procesarCambioCausaSuspFinDisponibilidad(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
        }
        return m_iip;
    }

     private InterfaceInfoProceso procesarBajaAutNoRenovacion() {
        try {
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Entrada en procesarBajaAutNoRenovacion");
            }
            bajaAutNoRenovacion();
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Salida de procesarBajaAutNoRenovacion" + m_iip.getDatos());
            }
        } catch (Exception e) {
            myLog.error("procesarBajaAutNoRenovacion(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
        }
        return m_iip;
    }

    private InterfaceInfoProceso procesarBajaAutDmdIncompleta() {
        try {
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Entrada en procesarBajaAutDmdIncompleta");
            }
            bajaAutDmdIncompleta();
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Salida de procesarBajaAutDmdIncompleta" + m_iip.getDatos());
            }
        } catch (Exception e) {
            myLog.error("procesarBajaAutDmdIncompleta(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
        }
        return m_iip;
    }

	    /**
	     * Same wrapper pattern, for the only job that sets situation A.
	     */
	    private InterfaceInfoProceso procesarReactivarAutFinSuspension() {
        try {
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Entrada en procesarReactivarAutFinSuspension");
            }
            reactivarAutFinSuspension();
            if (myLog.isDebugEnabled()) {
                 myLog.debug("Salida de procesarReactivarAutFinSuspension" + m_iip.getDatos());
            }
        } catch (Exception e) {
            myLog.error("procesarReactivarAutFinSuspension(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos());
        }
        return m_iip;
    }
    /**
     * Sets situation B with cause 110 on each demand returned by
     * consultaDemandasBajaAutoPorNoRenovarPermTrabajo, taking the real cause date from the
     * person's CAM_PFS_FEC_CAD_AUT_ADM. It starts without the conexionTuxedo link check that the
     * other jobs run first. It reads person data in one batch per pass and adds no summary to
     * m_iip, so its effect shows only in committed demands and the log. It returns false only when
     * an exception escapes the pass loop.
     */
    private boolean bajaAutNoRenoPerTrabajo()throws NamingException, Exception, RemoteException{

  			boolean bRetorno=true;
  			InfoError oInfoError = m_iip.getMapaMsgErrores();

    		InitialContext context =  new InitialContext();
    		// Looked up once, before the try, so a naming failure propagates to the wrapper. The
    		// same UserTransaction is then begun and ended once per demand, so a failure rolls
    		// back only that demand.
    		UserTransaction ut = (UserTransaction) context.lookup ("javax.transaction.UserTransaction");

  			UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem ();

			// The facades start null so the finally block can tell which ones were actually
			// obtained and remove only those.
			EJBFachadaDemanda fachada = null;
			EJBFachadaPersonaFisica fachadaPfs = null;

			try {
            Fecha fechaSistema = new Fecha();
            fachada = FactoriaDemanda.getFachadaDemanda();
			// First pass. A null result skips the loop entirely, and the job returns true having
			// changed nothing.
			ArrayList aDemandas = (ArrayList)fachada.consultaDemandasBajaAutoPorNoRenovarPermTrabajo(1000, m_isu, m_iip.getModulo(), m_iip.getProceso());

			myLog.debug("Demandas dadas de baja por no renovacion permiso trabajo"+aDemandas);
			// Holds failed demands keyed by person code CAM_PFS_COD. A person who fails again in a
			// later pass is stored once, so the map's size counts distinct failing persons across
			// all passes.
			HashMap hDemandasError = new HashMap();

			ArrayList aPerCods = new ArrayList();
			ArrayList aInfoPfs = new ArrayList();

      // Counts failures where even re-reading the demand to find its person code threw. Such
      // demands cannot be keyed, so they are counted here instead of in hDemandasError.
      int iExceptionDemandas = 0;
			int iDemNoOK = 0;
            // Each pass handles the current result list, then queries again. The loop ends when
            // the query returns null, or when it returns no more rows than the failures counted so
            // far. Example: pass one gets 5 rows and 2 fail; the re-query returns those 2, 2 <= 2,
            // and the loop breaks. An empty result also breaks, since 0 never exceeds the count.
            while(aDemandas!=null){
                myLog.debug("Inicio while: ");
				// Both per-pass lists are recreated, so person codes and person data from the
				// previous pass cannot leak into this one.
				aPerCods = new ArrayList();
				aInfoPfs = new ArrayList();
				for(int j=0;j<aDemandas.size();j++) {
					try{
						InfoDem oInfoDem = (InfoDem)aDemandas.get(j);
						String perCod = (String)oInfoDem.get("CAM_PFS_COD");
						if(myLog.isDebugEnabled())myLog.debug("Codigo Persona Fisica: "+perCod);
						// Inserting at position j keeps aPerCods aligned with aDemandas, which the
						// second loop relies on when it pairs demand i with aInfoPfs.get(i). The
						// insert only succeeds while every earlier position has been filled.
						aPerCods.add(j, perCod);
					}
					catch (Throwable t){
						myLog.error("bajaAutNoRenoPerTrabajo(). Excepción(1): "+t.toString());
					}
				}
				try{
					if(myLog.isDebugEnabled())myLog.debug("Lista de los per_cods" +aPerCods);
					// The person facade is obtained lazily on the first pass and reused by later
					// passes. If obtaining it or the batch query throws, aInfoPfs stays the empty
					// list made for this pass, every demand then throws at aInfoPfs.get(i), and
					// each is recorded as failed.
					if (fachadaPfs == null) fachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
					aInfoPfs = (ArrayList)fachadaPfs.consultaPFSParaProcesosBatch(m_isu, aPerCods);

					if(myLog.isDebugEnabled())myLog.debug("Arraylist Consulta Persona Fisica aInfoPfs"+aInfoPfs);
				}
				catch (Throwable t){
					myLog.error("bajaAutNoRenoPerTrabajo(). Excepción(2): "+t.toString());
				}

					for (int i=0; i<aDemandas.size();i++){
						try{
							myLog.debug("Inicio iteraciones for:");
							// The transaction opens before anything else in the iteration, so the
							// catch below can find it active and roll it back, whichever later
							// step threw.
							ut.begin();
			    			InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i) ;
							myLog.debug("oInfoDemDatos"+oInfoDemDatos);

							// Person data is paired with the demand by position, so
							// consultaPFSParaProcesosBatch must return one entry per code, in the
							// order of aPerCods.
							InfoPfs oInfoPfsDatos = (InfoPfs)aInfoPfs.get(i);

							// A missing expiry date yields null here. That null is still put on
							// the copy as the real cause date.
							String fecCad = (String)oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM");
		  					myLog.debug("Fecha caducidad permiso trabajo: "+fecCad);
							// The session's UAG code and managing-entity id are written to
							// CAM_DEM_UAG_CAP_SIT and CAM_DEM_ID_ENT_GES_CAP_SIT of every changed
							// demand.
							String codigoUag = m_isu.getCodigoUAGEntidadGestora();
							String idEntidadGestora = m_isu.getIdEntidadGestora();

					        // Only the copy oInfoDemPant is edited. oInfoDemDatos is passed next
					        // to it, so cambiarSituacionAdministrativa receives both the current
					        // record and the target record. The other jobs build their changes the
					        // same way.
					        InfoDem oInfoDemPant = (InfoDem)DeepClone.clone(oInfoDemDatos);
							oInfoDemPant.put("CAM_DEM_COD_SIT_ACT", "B");
							oInfoDemPant.put("CAM_DEM_CAU_SIT_ACT", "110");
							oInfoDemPant.put("CAM_DEM_FEC_INI_SAD", fechaSistema.fechaAString());
							oInfoDemPant.put("CAM_DEM_FEC_INI_CAU_SAD", fechaSistema.fechaAString());
							oInfoDemPant.put("CAM_DEM_FEC_FIN_SUS", "");
							oInfoDemPant.put("CAM_DEM_FEC_REA_CAU_SAD", fecCad);
							oInfoDemPant.put("CAM_DEM_UAG_CAP_SIT", codigoUag);
							oInfoDemPant.put("CAM_DEM_ID_ENT_GES_CAP_SIT", idEntidadGestora);

							myLog.debug("oInfoDemPant"+oInfoDemPant);
							myLog.debug("oSesionUsuario"+m_isu);
							// The returned code is only logged here. Success is judged by whether
							// the shared error map is still empty after the call.
							int camSitAdm = oUtilesServidorDem.cambiarSituacionAdministrativa(m_iip, m_isu, ut, oInfoDemDatos, oInfoDemPant);
							myLog.debug("Resultado del caso de uso cambiarSituacionAdministrativa: "+camSitAdm);

							// Commit and rollback happen only when transaccionActiva reports the
							// transaction as active.
							if (oInfoError.isEmpty()){
								if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.commit(); }
							} else {
								if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }

								String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
								if (!hDemandasError.containsKey(per_cod)) {
														hDemandasError.put(per_cod, oInfoDemDatos);
								}

							    // Clearing is required because the next iteration judges success
							    // by isEmpty. Leftover codes would make every later demand roll
							    // back.
							    oInfoError.clear();
							}
						} catch (Throwable t){
							// Any throwable from this demand ends here, such as a failed cast, a
							// missing person entry or a failure in the transaction calls. The loop
							// then moves on to the next demand.
							myLog.error("bajaAutNoRenovacion(). Excepción(3): "+t.toString());

							 // The rollback is guarded by transaccionActiva, so a transaction
							 // already committed or rolled back before the throw is left alone.
							 if(ut!=null){
			                    myLog.warn("Hacemos rollback");
			                    if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }
			                 }


							 // Re-reads the demand to record it under its person code. If that
							 // read or cast throws too, the demand is counted in
							 // iExceptionDemandas instead.
							 try{
									InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i);
									String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
									if (!hDemandasError.containsKey(per_cod)) {
															hDemandasError.put(per_cod, oInfoDemDatos);
									}
							 }catch (Throwable ti){
							 		myLog.error("bajaAutNoRenovacion(). Excepción(3_1): "+ti.toString());
							 		iExceptionDemandas+=1;
							 }

							 // Cleared on this path as well, so errors from this demand never
							 // carry over to the next.
							 oInfoError.clear();
						}
					}

			    	// Failed rows that the query still returns are retried in the next pass. Their
			    	// person codes are already in hDemandasError, so they are not counted twice.
			    	aDemandas = (ArrayList)fachada.consultaDemandasBajaAutoPorNoRenovarPermTrabajo(1000, m_isu, m_iip.getModulo(), m_iip.getProceso());

					// The failure count is recomputed from cumulative totals, not accumulated, so
					// retries of the same person do not inflate it.
					iDemNoOK=iExceptionDemandas+hDemandasError.size();
					// Stop once the query only returns demands that already failed
					if (aDemandas != null  &&  aDemandas.size() <= iDemNoOK) {
										break;
					}
			    	myLog.warn("La transaccion ha finalizado correctamente");
			}

      return bRetorno;

    	} catch (Throwable t) {
  	    // Reached only for errors outside the per-demand handling, such as obtaining a facade or a
  	    // failed query. The job then returns false.
  	    myLog.error("bajaAutNoRenoPerTrabajo(). Excepción(4): "+t.toString());
        bRetorno=false;
       	return bRetorno;
    	}
		finally {
			// Runs on every exit, including the returns in the try and in the catch, so each
			// facade that was obtained is removed exactly once.
			if (fachada != null) fachada.remove();
			if (fachadaPfs != null) fachadaPfs.remove();
		}

    }


  /**
   * Sets situation B with cause 035 on each demand from
   * consultaDemandasBajaAutoPorFinDisponibilidad and reports a summary. Its pass loop, failure
   * bookkeeping and summary rules are largely repeated by the ERE, incomplete-demand,
   * suspension-cause and reactivation jobs, each with its own query and target fields.
   */
  private boolean bajaAutFinDisponibilidad()throws NamingException, Exception, RemoteException{

			boolean bRetorno=true;
			InfoError oInfoError = m_iip.getMapaMsgErrores();

      		InitialContext context =  new InitialContext();
      		UserTransaction ut = (UserTransaction) context.lookup ("javax.transaction.UserTransaction");

			UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem ();

			EJBFachadaDemanda fachada = null;

			ArrayList aDemandas = new ArrayList();
			// iTotal and sTotal are declared outside the try so the catch can still report them.
			// They stay 0 and "0" if the failure happens before the first query.
			int iTotal=0;
			String sTotal="0";
			// Holds the same demands as hDemandasError, in failure order. The summary step can
			// filter this list and pass it to the attachment builder.
			List listaDemandasErrorBaja = new ArrayList();
			try {
      			// When conexionTuxedo is on and the watchdog reports the link down, the job adds
      			// ERR_BATCH_SENSE_COMUNIC and returns false before any facade is obtained. The
      			// finally block then has nothing to remove. The later jobs start with the same
      			// check.
      			if (UtilesReglas.conexionTuxedo()){
						if (!SicasWatchDog.getTuxedo()){
																	m_iip.getMapaMsgErrores().addError("ERR_BATCH_SENSE_COMUNIC");
																	return false;}
																	}
                        // One Fecha object, created once per run, supplies the date string for
                        // every demand across all passes.
                        Fecha fechaSistema = new Fecha();
                        fachada = FactoriaDemanda.getFachadaDemanda();
			aDemandas = (ArrayList)fachada.consultaDemandasBajaAutoPorFinDisponibilidad(1000, m_isu, m_iip.getModulo(), m_iip.getProceso());

			myLog.debug("Demandas dadas de baja por fin disponibilidad"+aDemandas);

 			HashMap hDemandasError = new HashMap();
      int iExceptionDemandas = 0;
			int iDemNoOK = 0;

			// Counts committed demands across all passes. A demand that failed, was retried and
			// then committed is counted here, while its person code also stays in hDemandasError.
			int iDemOK = 0;

			// The total starts from the first query. It is widened after the passes when later
			// passes handled more demands.
			if(aDemandas!=null){
				// sTotal is the string form used in the summaries; it is rebuilt whenever iTotal
				// changes.
				iTotal=aDemandas.size();
				sTotal=""+iTotal;
			}
       			while(aDemandas!=null){



                                myLog.debug("Inicio while: ");
					for (int i=0; i<aDemandas.size();i++){
						try{
							ut.begin();

							myLog.debug("Inicio iteraciones for:");
							InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i) ;
							myLog.debug("oInfoDemDatos"+oInfoDemDatos);

							String codigoUag = m_isu.getCodigoUAGEntidadGestora();
							String idEntidadGestora = m_isu.getIdEntidadGestora();
				        	InfoDem oInfoDemPant = (InfoDem)DeepClone.clone(oInfoDemDatos);
							oInfoDemPant.put("CAM_DEM_COD_SIT_ACT", "B");
							oInfoDemPant.put("CAM_DEM_CAU_SIT_ACT", "035");
							oInfoDemPant.put("CAM_DEM_FEC_INI_SAD", fechaSistema.fechaAString());
							oInfoDemPant.put("CAM_DEM_FEC_INI_CAU_SAD", fechaSistema.fechaAString());
                                                        // The real cause date comes from the field that
                                                        // matches the current situation, compared without
                                                        // case: CAM_DEM_FEC_FIN_DIS for A,
                                                        // CAM_DEM_FEC_FIN_SUS for S. For any other code the
                                                        // copy keeps whatever value it had. A null situation
                                                        // throws here, and the demand is recorded as failed.
                                                        if(((String)oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT")).equalsIgnoreCase("A"))
							      oInfoDemPant.put("CAM_DEM_FEC_REA_CAU_SAD", oInfoDemDatos.get("CAM_DEM_FEC_FIN_DIS"));
                                                        if(((String)oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT")).equalsIgnoreCase("S"))
								oInfoDemPant.put("CAM_DEM_FEC_REA_CAU_SAD", oInfoDemDatos.get("CAM_DEM_FEC_FIN_SUS"));
							myLog.debug("FECHA REAL CAUSA SITUACION"+oInfoDemPant.get("CAM_DEM_FEC_REA_CAU_SAD"));
							myLog.debug("FECHA FIN DISPONIBILIDAD"+oInfoDemPant.get("CAM_DEM_FEC_FIN_DIS"));
							// Cleared on the copy only after the real cause date has been taken
							// from oInfoDemDatos.
							oInfoDemPant.put("CAM_DEM_FEC_FIN_SUS", "");
							oInfoDemPant.put("CAM_DEM_UAG_CAP_SIT", codigoUag);
							oInfoDemPant.put("CAM_DEM_ID_ENT_GES_CAP_SIT", idEntidadGestora);

							myLog.debug("CAM_DEM_ID_ENT_GES_CAP_SIT"+oInfoDemPant.get("CAM_DEM_ID_ENT_GES_CAP_SIT"));

							myLog.debug("oInfoDemPant"+oInfoDemPant);
							myLog.debug("oSesionUsuario"+m_isu);
							int camSitAdm = oUtilesServidorDem.cambiarSituacionAdministrativa(m_iip, m_isu, ut, oInfoDemDatos, oInfoDemPant);
							myLog.debug("Resultado del caso de uso cambiarSituacionAdministrativa: "+camSitAdm);


							// An empty error map after the change counts the demand as OK; any
							// entry makes it a failure.
							if (oInfoError.isEmpty()){
								if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.commit(); }
								iDemOK++;
							} else {
								if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }

								String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
								if (!hDemandasError.containsKey(per_cod)) {
										hDemandasError.put(per_cod, oInfoDemDatos);
										// The list and the map are filled together under the same
										// containsKey test, so the list never holds two demands of
										// one person.
										listaDemandasErrorBaja.add(oInfoDemDatos);
								}

								 oInfoError.clear();
							}
						}catch (Throwable t){
							myLog.error("bajaAutFinDisponibilidad(). Excepción(1): "+t.toString());
							 if(ut!=null){
			                    myLog.warn("Hacemos rollback");
			                    if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }
			                 }
							 try {
							     InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i) ;
							     String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
									if (!hDemandasError.containsKey(per_cod)) {
										hDemandasError.put(per_cod, oInfoDemDatos);
											listaDemandasErrorBaja.add(oInfoDemDatos);
									}
								  } catch (Throwable tt){
							     myLog.error("bajaAutFinDisponibilidad(). Excepción(2): "+tt.toString());
							     iExceptionDemandas+=1;
							  }


							 oInfoError.clear();
						}
					}
					aDemandas = (ArrayList)fachada.consultaDemandasBajaAutoPorFinDisponibilidad(1000, m_isu, m_iip.getModulo(), m_iip.getProceso());
					iDemNoOK=iExceptionDemandas+hDemandasError.size();
					// Same stop rule as the work-permit job. iDemNoOK lives outside the loop, so
					// the summary below reads the value from the last pass.
					if (aDemandas != null  &&  aDemandas.size() <= iDemNoOK) { break; }
					myLog.warn("La transaccion ha finalizado correctamente");
			 }

 		// If nothing was found, iTotal and iDemOK are both 0 and the run reports OK with TOTAL
 		// "0". If later passes handle more demands than the first query returned, the total is
 		// widened to the demands handled.
 		if (iDemOK + iDemNoOK > iTotal) { iTotal = iDemOK + iDemNoOK; sTotal = ""+iTotal; }
 		// After the widening above, iTotal is never below iDemOK, so exactly one branch runs: all
 		// OK, or some failures. Example: 10 rows in the first query and 10 committed gives TOTAL
 		// and OK both 10.
 		if(iTotal==iDemOK){
 				if(myLog.isDebugEnabled())myLog.debug("bajaAutFinDisponibilidad(), han ido todas bien");
 				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
 				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
				hmFi.put("TOTAL",sTotal);
				hmFi.put("OK",sTotal);
 				m_iip.addDatos(hmFi);
 		}else if (iTotal>iDemOK){

            if(myLog.isDebugEnabled())myLog.debug("bajaAutFinDisponibilidad(), NO han ido todas bien");
            // Before failures are reported, revisarDemandasBaja is asked about the failing person
            // codes. Each failure whose code appears in its result is dropped from the list and
            // from iDemNoOK.
            if(!listaDemandasErrorBaja.isEmpty()){
	            String perCod = null;
				int[] per_cods = new int[listaDemandasErrorBaja.size()];
				for(int i=0;i<listaDemandasErrorBaja.size();i++) {
					InfoDem info = (InfoDem)listaDemandasErrorBaja.get(i);
					perCod = (String)info.get("CAM_PFS_COD");
					// Person codes must be numeric strings. A null or non-numeric code throws
					// here, and the whole job falls into the general error path.
					per_cods[i] = Integer.parseInt(perCod);
				}
				// Demands already in "baja" are not counted as errors
				ArrayList demandasEnBaja = fachada.revisarDemandasBaja(per_cods, m_isu);
				if (!demandasEnBaja.isEmpty()) {
					for(int i=0;i<listaDemandasErrorBaja.size();i++){
						InfoDem info = (InfoDem)listaDemandasErrorBaja.get(i);
						perCod = (String)info.get("CAM_PFS_COD");
						// contains uses equals against the String code, so only equal String
						// entries in the returned list count as a match.
						if (demandasEnBaja.contains(perCod)) {
							listaDemandasErrorBaja.remove(i);
							// Removing while walking forward shifts later elements down one place,
							// and stepping i back re-examines the element that moved into position
							// i. Example: in [a,b,c] with a and b matched, a is removed at 0, i
							// returns to 0, b is now at 0 and is removed too, and then c is
							// checked.
							i--;
							iDemNoOK--;
						}
					}
				}
			}
			// Example: TOTAL 10, 7 committed and 3 failed, one of them returned by
			// revisarDemandasBaja. KO becomes 2, OK is 10 - 2 = 8, and the remaining two demands
			// are listed in the attachment.
			if(!listaDemandasErrorBaja.isEmpty()){
				if (myLog.isDebugEnabled()) myLog.debug("Prepara el adjunto para el msj de finalizacion");
				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");

				UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
				// The map holding MISS_FINALITZACIO is replaced by the one
				// crearAdjuntoMensajeDemandas returns. Only the keys that builder sets survive,
				// together with the TOTAL, OK, KO and ATTACH entries put next.
				hmFi= uServDemAge.crearAdjuntoMensajeDemandas(listaDemandasErrorBaja,"CAM_DEM_CAU_SIT_ACT",m_iip,m_isu);
				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
				hmFi.put("TOTAL",sTotal);
				hmFi.put("OK",Integer.toString(iTotal-iDemNoOK));
				hmFi.put("KO",Integer.toString(iDemNoOK));
				hmFi.put("ATTACH",".El llistat d'aquests registres est\u00e0 disponible en el fitxer adjunt a aquest missatge");
				m_iip.addDatos(hmFi);
 				return bRetorno;
 			}else{
 				// Reached when every listed failure was filtered out, or when failures were
 				// counted only in iExceptionDemandas. The run is then reported OK, with OK equal
 				// to TOTAL.
 				if (myLog.isDebugEnabled()) myLog.debug("bajaAutFinDisponibilidad(), todas las demandas de la lista listaDemandasErrorBaja estan en baja --> todo ok");
 				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
 				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
				hmFi.put("TOTAL",sTotal);
				hmFi.put("OK",sTotal);
 				m_iip.addDatos(hmFi);
			}
     }
     return bRetorno;
    	} catch (Throwable t) {
  	   		 // Covers anything outside the per-demand handling, including the summary step.
  	   		 // ERR_BATCH_GENERAL is added and the summary marks the whole known total as KO.
  	   		 myLog.error("bajaAutFinDisponibilidad(). Excepción: "+t.toString());
			  m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
			  HashMap hmFi = new HashMap();
			  hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
			  hmFi.put("TOTAL",sTotal);
			  hmFi.put("KO",sTotal);
			  m_iip.addDatos(hmFi);
	       	  bRetorno=false;
  	       	  return bRetorno;
    	}
    	finally {
			if (fachada != null) fachada.remove();
		}
    }

  /**
   * Keeps situation S on each demand from consultaDemandasCambioCausaSuspPorFinDisponibilidad and
   * replaces its cause with the result of UtilesDem.invierteCausaIntermediacion on the current
   * cause. It uses the same pass loop as the other jobs. It has no revisarDemandasBaja filtering
   * and no all-OK fallback when the failure list is empty.
   */
  private boolean cambioCausaSuspFinDisponibilidad()throws NamingException, Exception, RemoteException{

    	boolean bRetorno=true;
		  InfoError oInfoError = m_iip.getMapaMsgErrores();

		  InitialContext context =  new InitialContext();
		  UserTransaction ut = (UserTransaction) context.lookup ("javax.transaction.UserTransaction");

			UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem ();

			EJBFachadaDemanda fachada = null;

			ArrayList aDemandas = new ArrayList();
			int iTotal=0;
			String sTotal="0";
			List listaDemandasErrorSusp = new ArrayList();
			try {
      			if (UtilesReglas.conexionTuxedo()){ if (!SicasWatchDog.getTuxedo()){ m_iip.getMapaMsgErrores().addError("ERR_BATCH_SENSE_COMUNIC"); return false; } }
                      Fecha fechaSistema = new Fecha();
                      fachada = FactoriaDemanda.getFachadaDemanda();
			      aDemandas = (ArrayList)fachada.consultaDemandasCambioCausaSuspPorFinDisponibilidad(1000, m_isu, m_iip.getModulo(), m_iip.getProceso());

			      myLog.debug("Demandas a cambiar causa de suspensión por cumplimiento fin disponibilidad"+aDemandas);

 			HashMap hDemandasError = new HashMap();
                int iExceptionDemandas = 0;
			int iDemNoOK = 0;
			int iDemOK = 0;

			if(aDemandas!=null){
    			iTotal=aDemandas.size();
    			sTotal=""+iTotal;
    		}
            while(aDemandas!=null){
                myLog.debug("Inicio while: ");

                for (int i=0; i<aDemandas.size();i++){
                	try{
						ut.begin();
                   	  InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i) ;
  							myLog.debug("oInfoDemDatos"+oInfoDemDatos);


							String codigoUag = m_isu.getCodigoUAGEntidadGestora();
							String idEntidadGestora = m_isu.getIdEntidadGestora();

				        	InfoDem oInfoDemPant = (InfoDem)DeepClone.clone(oInfoDemDatos);
							oInfoDemPant.put("CAM_DEM_COD_SIT_ACT", "S");

							String causaSitAct = (String)oInfoDemDatos.get("CAM_DEM_CAU_SIT_ACT");
							// new Integer throws NumberFormatException for a null or non-numeric
							// cause. The catch below then records the demand as failed.
							int iCausaSitAct = new Integer(causaSitAct).intValue();
							// Only causes from 100 up to 699 are changed. For example, "250"
							// passes, while "035" parses to 35 and "700" to 700. Both of those
							// take the else branch, which rolls back the transaction already begun
							// and records the demand as failed without calling the change.
							if (iCausaSitAct < 700 && iCausaSitAct >= 100){
                            	String nuevaCausaSitAdm = UtilesDem.invierteCausaIntermediacion((String)oInfoDemDatos.get("CAM_DEM_CAU_SIT_ACT"));
								oInfoDemPant.put("CAM_DEM_CAU_SIT_ACT", nuevaCausaSitAdm);
								// The situation start date and the suspension end date are carried
								// over from the current record. Only the cause start date moves to
								// today, and the real cause date is set to CAM_DEM_FEC_FIN_DIS.
								oInfoDemPant.put("CAM_DEM_FEC_INI_SAD", oInfoDemDatos.get("CAM_DEM_FEC_INI_SAD"));
								oInfoDemPant.put("CAM_DEM_FEC_INI_CAU_SAD",  fechaSistema.fechaAString());
								oInfoDemPant.put("CAM_DEM_FEC_REA_CAU_SAD", oInfoDemDatos.get("CAM_DEM_FEC_FIN_DIS"));
								oInfoDemPant.put("CAM_DEM_FEC_FIN_SUS", oInfoDemDatos.get("CAM_DEM_FEC_FIN_SUS"));
								oInfoDemPant.put("CAM_DEM_UAG_CAP_SIT", codigoUag);
								oInfoDemPant.put("CAM_DEM_ID_ENT_GES_CAP_SIT", idEntidadGestora);

										myLog.debug("oInfoDemPant"+oInfoDemPant);
								int camSitAdm = oUtilesServidorDem.cambiarSituacionAdministrativa(m_iip, m_isu, ut, oInfoDemDatos, oInfoDemPant);
								myLog.debug("Resultado del caso de uso cambiarSituacionAdministrativa: "+camSitAdm);

								if (oInfoError.isEmpty()){
									if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.commit(); }
									iDemOK=iDemOK+1;
								} else {
									if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }
									String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
									if (!hDemandasError.containsKey(per_cod)) {
															hDemandasError.put(per_cod, oInfoDemDatos);
											listaDemandasErrorSusp.add(oInfoDemDatos);
									}

							        oInfoError.clear();
								}
							} else {
                                  if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }
										     oInfoError.clear();
								String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
									if (!hDemandasError.containsKey(per_cod)) {
											hDemandasError.put(per_cod, oInfoDemDatos);
											listaDemandasErrorSusp.add(oInfoDemDatos);
									}
							}
						}catch (Throwable t){
							myLog.error("cambioCausaSuspFinDisponibilidad(). Excepción(1): "+t.toString());
							 if(ut!=null){
			                    myLog.warn("Hacemos rollback");
			                    if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }
			                 }

                                try{
							     InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i);
								  String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
                                   if (!hDemandasError.containsKey(per_cod)) {
        						     hDemandasError.put(per_cod, oInfoDemDatos);
									 listaDemandasErrorSusp.add(oInfoDemDatos);
                                   }
								}catch (Throwable ti){
								    myLog.error("cambioCausaSuspFinDisponibilidad(). Excepción(2): "+ti.toString());
								    iExceptionDemandas+=1;
								}

			               oInfoError.clear();
					}
				}
                      aDemandas = (ArrayList)fachada.consultaDemandasCambioCausaSuspPorFinDisponibilidad(1000, m_isu, m_iip.getModulo(), m_iip.getProceso());
				iDemNoOK=iExceptionDemandas+hDemandasError.size();
				if (aDemandas != null  &&  aDemandas.size() <= iDemNoOK) { break; }
				myLog.warn("La transaccion ha finalizado correctamente");
			}

			   if (iDemOK + iDemNoOK > iTotal) { iTotal = iDemOK + iDemNoOK; sTotal = ""+iTotal; }
			   if(iTotal==iDemOK){
				      if(myLog.isDebugEnabled())myLog.debug("cambioCausaSuspFinDisponibilidad(), han ido todas bien");
						   m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
						   HashMap hmFi = new HashMap();
						   hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
						   hmFi.put("TOTAL",sTotal);
						   hmFi.put("OK",sTotal);
						   m_iip.addDatos(hmFi);
			   }else if (iTotal>iDemOK){
				      if(myLog.isDebugEnabled())myLog.debug("cambioCausaSuspFinDisponibilidad(), NO han ido todas bien");
				      // If failures exist but none reached the list, for instance when all were
				      // counted in iExceptionDemandas, no summary and no informative code are
				      // added.
				      if(!listaDemandasErrorSusp.isEmpty()){
					     if (myLog.isDebugEnabled()) myLog.debug("Prepara el adjunto para el msj de finalizacion");
					     HashMap hmFi = new HashMap();
					     hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
            					UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
					     hmFi= uServDemAge.crearAdjuntoMensajeDemandas(listaDemandasErrorSusp,"CAM_DEM_CAU_SIT_ACT",m_iip,m_isu);
					     m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
					     hmFi.put("TOTAL",sTotal);
					     // OK is derived as iTotal - iDemNoOK. Example: 4 rows, 1 committed and 3
					     // out-of-range causes gives OK 1 and KO 3.
					     hmFi.put("OK",Integer.toString(iTotal-iDemNoOK));
					     hmFi.put("KO",Integer.toString(iDemNoOK));
                             hmFi.put("ATTACH",".El llistat d'aquests registres est\u00e0 disponible en el fitxer adjunt a aquest missatge");
					     m_iip.addDatos(hmFi);
					   }
			   }

        return bRetorno;
    	} catch (Throwable t) {
    	   	 myLog.error("cambioCausaSuspFinDisponibilidad(). Excepción: "+t.toString());
      			m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
      			HashMap hmFi = new HashMap();
        		 hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
        		 hmFi.put("TOTAL",sTotal);
        		 hmFi.put("KO",sTotal);
        		 m_iip.addDatos(hmFi);
         		bRetorno=false;
          	return bRetorno;
        	}
		finally {
			if (fachada != null) fachada.remove();
		}
    }


  /**
   * Sets situation B with cause 017 on each demand from consultaDemandasBajaAutoPorFinPeriodoERE,
   * using the demand's own CAM_DEM_FEC_FIN_ERE as the real cause date. The loop, the failure
   * filtering and the summary follow the end-of-availability job step for step.
   */
  private boolean bajaAutFinPerEre()throws NamingException, Exception, RemoteException{

			boolean bRetorno=true;
			InfoError oInfoError = m_iip.getMapaMsgErrores();

      		InitialContext context =  new InitialContext();
      		UserTransaction ut = (UserTransaction) context.lookup ("javax.transaction.UserTransaction");

			UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem ();

			EJBFachadaDemanda fachada = null;

			ArrayList aDemandas = new ArrayList();
			int iTotal=0;
			String sTotal="0";
			List listaDemandasErrorBaja = new ArrayList();
			try {
      			if (UtilesReglas.conexionTuxedo()){
						if (!SicasWatchDog.getTuxedo()){
																	m_iip.getMapaMsgErrores().addError("ERR_BATCH_SENSE_COMUNIC");
																	return false;
						}
					}
                Fecha fechaSistema = new Fecha();
                fachada = FactoriaDemanda.getFachadaDemanda();
				aDemandas = (ArrayList)fachada.consultaDemandasBajaAutoPorFinPeriodoERE(1000, m_isu, m_iip.getModulo(), m_iip.getProceso());

				myLog.debug("Demandas dadas de baja por fin periodo ERE"+aDemandas);


	 			HashMap hDemandasError = new HashMap();
      	int iExceptionDemandas = 0;
				int iDemNoOK = 0;
				int iDemOK = 0;

				if(aDemandas!=null){
    				iTotal=aDemandas.size();
    				sTotal=""+iTotal;
    			}
       		while(aDemandas!=null){
                    myLog.debug("Inicio while: ");

					for (int i=0; i<aDemandas.size();i++){
						try{
							ut.begin();

							myLog.debug("Inicio iteraciones for:");
		    				InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i) ;
							myLog.debug("oInfoDemDatos"+oInfoDemDatos);

							String codigoUag = m_isu.getCodigoUAGEntidadGestora();
							String idEntidadGestora = m_isu.getIdEntidadGestora();

				        	InfoDem oInfoDemPant = (InfoDem)DeepClone.clone(oInfoDemDatos);
							oInfoDemPant.put("CAM_DEM_COD_SIT_ACT", "B");
							oInfoDemPant.put("CAM_DEM_CAU_SIT_ACT", "017");
							oInfoDemPant.put("CAM_DEM_FEC_INI_SAD", fechaSistema.fechaAString());
							oInfoDemPant.put("CAM_DEM_FEC_INI_CAU_SAD", fechaSistema.fechaAString());
							oInfoDemPant.put("CAM_DEM_FEC_FIN_SUS", "");
							oInfoDemPant.put("CAM_DEM_FEC_REA_CAU_SAD", oInfoDemDatos.get("CAM_DEM_FEC_FIN_ERE"));
							myLog.debug("FECHA_REAL_CAUSA_SITUACION_ADMINISTRATIVA"+oInfoDemDatos.get("CAM_DEM_FEC_FIN_ERE"));

							oInfoDemPant.put("CAM_DEM_UAG_CAP_SIT", codigoUag);
							oInfoDemPant.put("CAM_DEM_ID_ENT_GES_CAP_SIT", idEntidadGestora);
							myLog.debug("CAM_DEM_ID_ENT_GES_CAP_SIT"+oInfoDemPant.get("CAM_DEM_ID_ENT_GES_CAP_SIT"));
							myLog.debug("oInfoDemPant"+oInfoDemPant);
							myLog.debug("oSesionUsuario"+m_isu);
							int camSitAdm = oUtilesServidorDem.cambiarSituacionAdministrativa(m_iip, m_isu, ut, oInfoDemDatos, oInfoDemPant);
							myLog.debug("Resultado del caso de uso cambiarSituacionAdministrativa: "+camSitAdm);

							if (oInfoError.isEmpty()){
	                            if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.commit(); }
			               	    iDemOK++;
							} else {
									if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }
                                    String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
                                    if (!hDemandasError.containsKey(per_cod)) {
        								hDemandasError.put(per_cod, oInfoDemDatos);
										listaDemandasErrorBaja.add(oInfoDemDatos);
									}

							    oInfoError.clear();
							}
						}catch (Throwable t){
							myLog.error("bajaAutFinPerEre(). Excepción(1): "+t.toString());

						 	 if(ut!=null){
        		            	myLog.warn("Hacemos rollback");
		        	            if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }
		            		}

                             try {
							     InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i);
                                 String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
                                 if (!hDemandasError.containsKey(per_cod)) {
        						        hDemandasError.put(per_cod, oInfoDemDatos);
										listaDemandasErrorBaja.add(oInfoDemDatos);
								 }
							}catch (Throwable tt){
							     myLog.error("bajaAutFinPerEre(). Excepción(2): "+tt.toString());
							     iExceptionDemandas+=1;
							}
			                 oInfoError.clear();
						}
					}

					aDemandas = (ArrayList)fachada.consultaDemandasBajaAutoPorFinPeriodoERE(1000, m_isu, m_iip.getModulo(), m_iip.getProceso());
					iDemNoOK=iExceptionDemandas+hDemandasError.size();
           	 	if (aDemandas != null  &&  aDemandas.size() <= iDemNoOK) { break; }
	            		myLog.warn("La transaccion ha finalizado correctamente");
	        	}

 		if (iDemOK + iDemNoOK > iTotal) { iTotal = iDemOK + iDemNoOK; sTotal = ""+iTotal; }
 		if(iTotal==iDemOK){
 			if(myLog.isDebugEnabled())myLog.debug("bajaAutFinPerEre(), han ido todas bien");
			m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
			HashMap hmFi = new HashMap();
			hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
			hmFi.put("TOTAL",sTotal);
			hmFi.put("OK",sTotal);
 			m_iip.addDatos(hmFi);
 		}else if (iTotal>iDemOK){
            if(myLog.isDebugEnabled())myLog.debug("bajaAutFinPerEre(), NO han ido todas bien");
            if(!listaDemandasErrorBaja.isEmpty()){
	            String perCod = null;
 			int[] per_cods = new int[listaDemandasErrorBaja.size()];
			for(int i=0;i<listaDemandasErrorBaja.size();i++) {
				InfoDem info = (InfoDem)listaDemandasErrorBaja.get(i);
				perCod = (String)info.get("CAM_PFS_COD");
				per_cods[i] = Integer.parseInt(perCod);
			}
			ArrayList demandasEnBaja = fachada.revisarDemandasBaja(per_cods, m_isu);
			if (!demandasEnBaja.isEmpty()) {
					// Same forward removal, with i stepped back after each remove, as in the
					// end-of-availability job.
					for(int i=0;i<listaDemandasErrorBaja.size();i++){
						InfoDem info = (InfoDem)listaDemandasErrorBaja.get(i);
						perCod = (String)info.get("CAM_PFS_COD");
						if (demandasEnBaja.contains(perCod)) {
							listaDemandasErrorBaja.remove(i);
							i--;
							iDemNoOK--;
						}
					}
				}
            	}
            	if(!listaDemandasErrorBaja.isEmpty()){
				if (myLog.isDebugEnabled()) myLog.debug("Prepara el adjunto para el msj de finalizacion");
				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");

				UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
				hmFi= uServDemAge.crearAdjuntoMensajeDemandas(listaDemandasErrorBaja,"CAM_DEM_CAU_SIT_ACT",m_iip,m_isu);
				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
				hmFi.put("TOTAL",sTotal);
				hmFi.put("OK",Integer.toString(iTotal-iDemNoOK));
				hmFi.put("KO",Integer.toString(iDemNoOK));
				hmFi.put("ATTACH",".El llistat d'aquests registres est\u00e0 disponible en el fitxer adjunt a aquest missatge");
				m_iip.addDatos(hmFi);
 				return bRetorno;
 			}else{
 				if (myLog.isDebugEnabled()) myLog.debug("bajaAutFinPerEre(), todas las demandas de la lista listaDemandasErrorBaja estan en baja --> todo ok");
 				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
 				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
				hmFi.put("TOTAL",sTotal);
				hmFi.put("OK",sTotal);
 				m_iip.addDatos(hmFi);
			}
        }
		return bRetorno;
    	} catch (Throwable t) {
  	   		 myLog.error("bajaAutFinPerEre(). Excepción: "+t.toString());
			  m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
			  HashMap hmFi = new HashMap();
			  hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
			  hmFi.put("TOTAL",sTotal);
			  hmFi.put("KO",sTotal);
			  m_iip.addDatos(hmFi);
	       	  bRetorno=false;
  	       	  return bRetorno;
    	}
    	finally {
			if (fachada != null) fachada.remove();
		}
    }


  /**
   * Sets situation B with cause 025 on each demand from
   * consultaDemandasBajaAutoPorDemandaIncompleta. The real cause date is today rather than a date
   * from the record, and FEC_FIN_SUS is set to null instead of an empty string.
   */
  private boolean bajaAutDmdIncompleta()throws NamingException, Exception, RemoteException{

			boolean bRetorno=true;
			InfoError oInfoError = m_iip.getMapaMsgErrores();

      		InitialContext context =  new InitialContext();
      		UserTransaction ut = (UserTransaction) context.lookup ("javax.transaction.UserTransaction");

			UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem ();

			EJBFachadaDemanda fachada = null;

			ArrayList aDemandas = new ArrayList();
			int iTotal=0;
			String sTotal="0";
			List listaDemandasErrorBaja = new ArrayList();
			try {
      			if (UtilesReglas.conexionTuxedo()){
						if (!SicasWatchDog.getTuxedo()){
																	m_iip.getMapaMsgErrores().addError("ERR_BATCH_SENSE_COMUNIC");
																	return false;}
																	}
                Fecha fechaSistema = new Fecha();
                fachada = FactoriaDemanda.getFachadaDemanda();
				// The first query passes the module and process as literals. The re-query at the
				// end of each pass reads both from m_iip.
				aDemandas = (ArrayList)fachada.consultaDemandasBajaAutoPorDemandaIncompleta(1000, m_isu, "DEM", "CAMBIO_AUTO_BAJA_DEM_INCOMPL");

				myLog.debug("aDemandas Por Demanda Incompleta"+aDemandas);

				HashMap hDemandasError = new HashMap();
      			int iExceptionDemandas = 0;
				int iDemNoOK = 0;
				int iDemOK = 0;

				if(aDemandas!=null){
    				iTotal=aDemandas.size();
    				sTotal=""+iTotal;
    			}
	            while(aDemandas!=null){
                    myLog.debug("Inicio while: ");

					for (int i=0; i<aDemandas.size();i++){
						try{
							ut.begin();

							myLog.debug("Inicio iteraciones for:");
		    				InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i) ;
							myLog.debug("oInfoDemDatos"+oInfoDemDatos);
							String codigoUag = m_isu.getCodigoUAGEntidadGestora();
							String idEntidadGestora = m_isu.getIdEntidadGestora();

				        	InfoDem oInfoDemPant = (InfoDem)DeepClone.clone(oInfoDemDatos);
							oInfoDemPant.put("CAM_DEM_COD_SIT_ACT", "B");
							oInfoDemPant.put("CAM_DEM_CAU_SIT_ACT", "025");
							oInfoDemPant.put("CAM_DEM_FEC_INI_SAD", fechaSistema.fechaAString());
							oInfoDemPant.put("CAM_DEM_FEC_INI_CAU_SAD", fechaSistema.fechaAString());
							oInfoDemPant.put("CAM_DEM_FEC_REA_CAU_SAD", fechaSistema.fechaAString());
							oInfoDemPant.put("CAM_DEM_FEC_FIN_SUS", null);
							oInfoDemPant.put("CAM_DEM_UAG_CAP_SIT", codigoUag);
							oInfoDemPant.put("CAM_DEM_ID_ENT_GES_CAP_SIT", idEntidadGestora);
							myLog.debug("CAM_DEM_ID_ENT_GES_CAP_SIT"+oInfoDemPant.get("CAM_DEM_ID_ENT_GES_CAP_SIT"));
							myLog.debug("oInfoDemPant"+oInfoDemPant);
							myLog.debug("oSesionUsuario"+m_isu);
							int camSitAdm = oUtilesServidorDem.cambiarSituacionAdministrativa(m_iip, m_isu, ut, oInfoDemDatos, oInfoDemPant);
							myLog.debug("Resultado del caso de uso cambiarSituacionAdministrativa: "+camSitAdm);

							if (oInfoError.isEmpty()){
	                            if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.commit(); }
			                	   iDemOK++;
							} else {
									if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }
                                    String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
                                    if (!hDemandasError.containsKey(per_cod)) {
        								hDemandasError.put(per_cod, oInfoDemDatos);
								listaDemandasErrorBaja.add(oInfoDemDatos);
						    }

							    oInfoError.clear();
							}
						}catch (Throwable t){
							myLog.error("bajaAutDmdIncompleta(). Excepción(1): "+t.toString());

						 	 if(ut!=null){
        		            	myLog.warn("Hacemos rollback");
		        	            if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }
		            		}

                             try {
							     InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i);
                                 String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
                                     myLog.warn("per_cod="+per_cod);
                                 if (!hDemandasError.containsKey(per_cod)) {
        						        hDemandasError.put(per_cod, oInfoDemDatos);
								listaDemandasErrorBaja.add(oInfoDemDatos);
								 }
							}catch (Throwable tt){
							     myLog.error("bajaAutDmdIncompleta(). Excepción(2): "+tt.toString());
							     iExceptionDemandas+=1;
							}
			                 oInfoError.clear();
						}
					}

				aDemandas = (ArrayList)fachada.consultaDemandasBajaAutoPorDemandaIncompleta(1000, m_isu, m_iip.getModulo(), m_iip.getProceso());
				iDemNoOK=hDemandasError.size()+iExceptionDemandas;
				if (aDemandas != null  &&  aDemandas.size() <= iDemNoOK) { break; }
	            		myLog.warn("La transacccion se ha completado");
	        	}

 		if (iDemOK + iDemNoOK > iTotal) { iTotal = iDemOK + iDemNoOK; sTotal = ""+iTotal; }
 		if(iTotal==iDemOK){
 			if(myLog.isDebugEnabled())myLog.debug("bajaAutDmdIncompleta(), han ido todas bien");
			m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
			HashMap hmFi = new HashMap();
			hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
			hmFi.put("TOTAL",sTotal);
			hmFi.put("OK",sTotal);
 			m_iip.addDatos(hmFi);
 		}else if (iTotal>iDemOK){
            if(myLog.isDebugEnabled())myLog.debug("bajaAutDmdIncompleta(), NO han ido todas bien");
            if(!listaDemandasErrorBaja.isEmpty()){
	            String perCod = null;
 			int[] per_cods = new int[listaDemandasErrorBaja.size()];
			for(int i=0;i<listaDemandasErrorBaja.size();i++) {
				InfoDem info = (InfoDem)listaDemandasErrorBaja.get(i);
				perCod = (String)info.get("CAM_PFS_COD");
				per_cods[i] = Integer.parseInt(perCod);
			}
			ArrayList demandasEnBaja = fachada.revisarDemandasBaja(per_cods, m_isu);
			if (!demandasEnBaja.isEmpty()) {
					for(int i=0;i<listaDemandasErrorBaja.size();i++){
						InfoDem info = (InfoDem)listaDemandasErrorBaja.get(i);
						perCod = (String)info.get("CAM_PFS_COD");
						if (demandasEnBaja.contains(perCod)) {
							listaDemandasErrorBaja.remove(i);
							i--;
							iDemNoOK--;
						}
					}
				}
            }
            if(!listaDemandasErrorBaja.isEmpty()){
				if (myLog.isDebugEnabled()) myLog.debug("Prepara el adjunto para el msj de finalizacion");
				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");

				UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
				hmFi= uServDemAge.crearAdjuntoMensajeDemandas(listaDemandasErrorBaja,"CAM_DEM_CAU_SIT_ACT",m_iip,m_isu);
				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
				hmFi.put("TOTAL",sTotal);
				hmFi.put("OK",Integer.toString(iTotal-iDemNoOK));
				hmFi.put("KO",Integer.toString(iDemNoOK));
				hmFi.put("ATTACH",".El llistat d'aquests registres est\u00e0 disponible en el fitxer adjunt a aquest missatge");
				m_iip.addDatos(hmFi);
 				return bRetorno;
 			}else{
 				if (myLog.isDebugEnabled()) myLog.debug("bajaAutDmdIncompleta(), todas las demandas de la lista listaDemandasErrorBaja estan en baja --> todo ok");
 				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
 				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
				hmFi.put("TOTAL",sTotal);
				hmFi.put("OK",sTotal);
 				m_iip.addDatos(hmFi);
 			 }
        }
		return bRetorno;
    	} catch (Throwable t) {
  	   		 myLog.error("bajaAutDmdIncompleta(). Excepción: "+t.toString());
			  m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
			  HashMap hmFi = new HashMap();
			  hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
			  hmFi.put("TOTAL",sTotal);
			  hmFi.put("KO",sTotal);
			  m_iip.addDatos(hmFi);
	       	  bRetorno=false;
  	       	  return bRetorno;
    	}
    	finally {
			if (fachada != null) fachada.remove();
		}
    }


		/**
		 * Sets situation B on demands that were not renewed, choosing cause 110 or 071 for each
		 * demand. It fetches the whole candidate list once and walks it in blocks of tramos,
		 * filling each block with rellenarDatosDemandasBajaAutomatica, instead of re-querying.
		 * Committed demands that qualify are grouped by entity and sent through enviarMensaje.
		 * Failures are filtered as in the other jobs, and the summary uses the size of the full
		 * list as TOTAL.
		 */
		private boolean bajaAutNoRenovacion()throws NamingException, Exception, RemoteException{

  			boolean bRetorno=true;
  			InfoError oInfoError = m_iip.getMapaMsgErrores();

    		InitialContext context =  new InitialContext();
    		UserTransaction ut = (UserTransaction) context.lookup ("javax.transaction.UserTransaction");

  			UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem ();

			EJBFachadaDemanda fachada = null;
			EJBFachadaPersonaFisica fachadaPfs = null;

      // Declared before the try so the catch can report it. It holds the size of the full
      // candidate list, or 0 if the failure comes earlier.
      int iDemandas = 0;
   			// Block size: it changes how many demands each rellenarDatosDemandasBajaAutomatica
   			// call fills, not how many are processed.
   			int tramos = 1000;

			try {
				if (UtilesReglas.conexionTuxedo()){
					if (!SicasWatchDog.getTuxedo()){
	    					m_iip.getMapaMsgErrores().addError("ERR_BATCH_SENSE_COMUNIC");
	    					return false;
					}
				}
        Fecha fechaSistema = new Fecha();
        fachada = FactoriaDemanda.getFachadaDemanda();
				fachadaPfs = FactoriaPersonaFisica.getFachadaPfs();

				// DMD_DIES_RENOVACIO must parse as an int. A missing or non-numeric value throws,
				// and the run ends in the general error path with TOTAL and KO both 0.
				String szDiasRenovacion = m_iip.getInterfaceTV().getValor("DMD_DIES_RENOVACIO");
				int iDiasRenovacion = Integer.parseInt(szDiasRenovacion);
				// The query receives the configured days plus one; for example, DMD_DIES_RENOVACIO
				// "30" passes 31.
				List allDemandas = (ArrayList)fachada.consultaDemandasBajaAutoPorNoRenovacion(-1, m_isu, m_iip.getModulo(), m_iip.getProceso(), iDiasRenovacion+1);

				// A null result becomes an empty list. With no candidates the first block is
				// empty, the loop never runs, and the run reports OK with TOTAL 0.
				allDemandas = (allDemandas==null)?new ArrayList():allDemandas;
				// Demands are processed in blocks of "tramos" elements
				int l = 1;
				iDemandas = allDemandas.size();
				List aDemandas = new ArrayList();
				// Block l covers indices (l-1)*tramos up to l*tramos-1, cut off at the end of the
				// list. Example: 2500 candidates give blocks 0-999, 1000-1999 and 2000-2499; the
				// fourth block is empty and ends the loop.
				for(int i=(l-1)*tramos; i<(l)*tramos && i<allDemandas.size(); i++)
				{
					aDemandas.add(allDemandas.get(i));
				}

        // Filling is skipped for an empty first block. Later blocks are filled unconditionally,
        // including the final empty one.
        if ( aDemandas.size() > 0 ) {
				aDemandas = fachada.rellenarDatosDemandasBajaAutomatica(m_isu, aDemandas, true);
        }

				  // Committed demands to be announced to their entities, kept apart from the
				  // failure list.
				  List listaDemandasBaja = new ArrayList();
  				List listaDemandasErrorBaja = new ArrayList();
 				  HashMap hDemandasError = new HashMap();

 			 	  int iExceptionDemandas = 0;
  				int iDemNoOK = 0;

            // Runs once per non-empty block; each demand in a block gets its own transaction, as
            // in the other jobs.
            while(aDemandas.size()>0){
                myLog.debug("Inicio while: ");
                for (int i=0; i<aDemandas.size();i++){
                	try{
    								ut.begin();
			    							InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i) ;
   							   			myLog.debug("oInfoDemDatos"+oInfoDemDatos);

      							// The next renewal date comes from the first entry of
      							// getProximaRenovacion. A null or empty list throws, and the
      							// demand is recorded as failed.
      							ArrayList aProxReno = (ArrayList)oInfoDemDatos.getProximaRenovacion();
      							HashMap hProxReno = (HashMap)aProxReno.get(0);
      							String fecProRen = (String)hProxReno.get("CAM_DEM_FEC_PRO_REN_SIC");

  									String codigoUag = m_isu.getCodigoUAGEntidadGestora();
  									String idEntidadGestora = m_isu.getIdEntidadGestora();

  				        	InfoDem oInfoDemPant = (InfoDem)DeepClone.clone(oInfoDemDatos);
  				        	oInfoDemPant.put("CAM_DEM_COD_SIT_ACT", "B");
                  boolean condicionExtranjeros = false;
                  // Person data is read one demand at a time here, while the demand's transaction
                  // is already open.
                  InfoPfs oInfoPfs = fachadaPfs.consultaPersonaFisicaCompleta(m_isu, (String)oInfoDemDatos.get("CAM_PFS_COD"));
                  myLog.debug("oInfoPfs" + oInfoPfs);
                  // The condicionExtranjeros check applies only when CAM_PFS_TIP_AUT_ADM is
                  // present and non-empty. Otherwise the flag stays false and the cause is 071.
                  if (oInfoPfs.get("CAM_PFS_TIP_AUT_ADM") != null) {
                    if (!((String)oInfoPfs.get("CAM_PFS_TIP_AUT_ADM")).equals("")) {
                      Fecha fechaRenovacion = new Fecha((String)oInfoDemDatos.get("CAM_DEM_FEC_REA_REN"));
                      Fecha fechaFinVigenciaAutorizacion = new Fecha((String)oInfoPfs.get("CAM_PFS_FEC_CAD_AUT_ADM"));
                      // A missing previous-renewal date leaves fFechaPrevReno null, which decides
                      // which of the two comparisons below can succeed.
                      Fecha fFechaPrevReno = (oInfoPfs.get("CAM_PFS_FEC_PRE_REN_AUT_ADM") == null) ? null : new Fecha((String)oInfoPfs.get("CAM_PFS_FEC_PRE_REN_AUT_ADM"));
        							Fecha fFecProRen = new Fecha(fecProRen);

											if(myLog.isDebugEnabled())myLog.debug("bajaAutNoRenovacion: fechaRenovacion="+fechaRenovacion);
											if(myLog.isDebugEnabled())myLog.debug("bajaAutNoRenovacion: fechaFinVigenciaAutorizacion="+fechaFinVigenciaAutorizacion);
											if(myLog.isDebugEnabled())myLog.debug("bajaAutNoRenovacion: fFechaPrevReno="+fFechaPrevReno);
											if(myLog.isDebugEnabled())myLog.debug("bajaAutNoRenovacion: fecProRen="+fecProRen);


                      InterfaceTV interTV = m_iip.getInterfaceTV();
                      int diasFinVigenciaAutorizacion;
                      // The default of 7 days is used when this lookup or its parse
                      // fails.
                      try {
												diasFinVigenciaAutorizacion = Integer.parseInt(interTV.getValor("DIES_FI_VIGE_AUT"));
                      } catch(RuntimeException e) {
                      	if(myLog.isDebugEnabled())myLog.debug("Se utiliza el valor de DIES_FI_VIGE_AUT por defecto -7-");
                      	diasFinVigenciaAutorizacion = 7;
											}
											fechaFinVigenciaAutorizacion.sumaDias( diasFinVigenciaAutorizacion );

                      // The flag is set in two cases. First, when no previous-renewal date exists
                      // and the next renewal date compares as 0 against the authorisation end date
                      // shifted by the day offset. Second, when a previous-renewal date exists and
                      // the next renewal date compares as 0 against it. Example: end date D,
                      // offset 7, no previous date, renewal on D plus 7 days gives cause 110. With
                      // a previous date P, only a renewal on P gives 110.
                      if(((fFecProRen.comparaFechas(fechaFinVigenciaAutorizacion) == 0) && (fFechaPrevReno == null)) || ((fFechaPrevReno != null) && (fFecProRen.comparaFechas(fFechaPrevReno) == 0))) {
												condicionExtranjeros = true;
											}
                    }
                  }

                  if(condicionExtranjeros){
                    if(myLog.isDebugEnabled())myLog.debug("Baja de extranjero por codigo 110");
                    oInfoDemPant.put("CAM_DEM_CAU_SIT_ACT", "110") ;
                  }else{
                      if(myLog.isDebugEnabled())myLog.debug("Baja de demandante por codigo 071");
                      oInfoDemPant.put("CAM_DEM_CAU_SIT_ACT", "071") ;
                  }

                    // A demand already in situation B keeps its situation start date; any other
                    // situation starts today. A null current situation throws, and the demand
                    // fails.
                    if (!((String) oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT")).equalsIgnoreCase("B")){
                      oInfoDemPant.put("CAM_DEM_FEC_INI_SAD", fechaSistema.fechaAString());
                    }else{
                      oInfoDemPant.put("CAM_DEM_FEC_INI_SAD", oInfoDemDatos.get("CAM_DEM_FEC_INI_SAD"));
                    }

  				        	oInfoDemPant.put("CAM_DEM_FEC_INI_CAU_SAD", fechaSistema.fechaAString());
  				        	oInfoDemPant.put("CAM_DEM_FEC_FIN_SUS", null);
  				        	// The real cause date is the next renewal date read above, whichever
  				        	// cause was chosen.
  				        	oInfoDemPant.put("CAM_DEM_FEC_REA_CAU_SAD", fecProRen);
  				        	oInfoDemPant.put("CAM_DEM_UAG_CAP_SIT", codigoUag);
  				        	oInfoDemPant.put("CAM_DEM_ID_ENT_GES_CAP_SIT", idEntidadGestora);
  									int camSitAdm = oUtilesServidorDem.cambiarSituacionAdministrativa(m_iip, m_isu, ut, oInfoDemDatos, oInfoDemPant);
  									myLog.debug("Resultado del caso de uso cambiarSituacionAdministrativa: "+camSitAdm);
  									if (oInfoError.isEmpty()){
	        								if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.commit(); }
  									    // Only committed demands whose change returned 0 and that
  									    // esPerceptorPrestaciones accepts are collected for the
  									    // entity messages. Failures never reach listaDemandasBaja.
  									    if (camSitAdm == 0 && oInfoDemDatos.esPerceptorPrestaciones()){
  									    listaDemandasBaja.add(oInfoDemDatos);
  									}

  									} else {
        								if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }

        								// Cleared before the failure is recorded; the catch clears
        								// it again if anything after this throws.
        								oInfoError.clear();

        								String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
        								if (!hDemandasError.containsKey(per_cod)) {
            								      hDemandasError.put(per_cod, oInfoDemDatos);
            								      listaDemandasErrorBaja.add(oInfoDemDatos);
            							        }
  									}
								}catch (Throwable t){
    							myLog.error("bajaAutNoRenovacion(). Excepción(1): "+t.toString());

    							// The active check is combined with the null test here, so the
    							// warning is logged only when a rollback actually follows.
    							if(ut!=null && oUtilesServidorDem.transaccionActiva(ut, oInfoError)){
      						  myLog.warn("Hacemos rollback");
      						  ut.rollback();
    							}
    							try {
       								InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i) ;
       								String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
   									if (!hDemandasError.containsKey(per_cod)) {
        								hDemandasError.put(per_cod, oInfoDemDatos);
        								listaDemandasErrorBaja.add(oInfoDemDatos);
        							 }
								}catch (Throwable tt){
       								myLog.error("bajaAutNoRenovacion(). Excepción(2): "+tt.toString());
       								iExceptionDemandas+=1;
								}
    							oInfoError.clear();
							  }
                }

                // Moves on to the next block of the already fetched list. The list is never
                // re-queried, so demands that failed are not retried in this job.
                l = l + 1;
                aDemandas = new ArrayList();
			    		for(int i=(l-1)*tramos; i<(l)*tramos && i<allDemandas.size(); i++){
				     		aDemandas.add(allDemandas.get(i));
			    		}
				    	aDemandas = fachada.rellenarDatosDemandasBajaAutomatica(m_isu, aDemandas, true);
    					myLog.warn("La transaccion ha finalizado correctamente");
			    }

			    // Computed once after all blocks. Each failing person is counted once, because
			    // hDemandasError is keyed by person code.
			    iDemNoOK=iExceptionDemandas+hDemandasError.size();

          // Entity messages go out before failure filtering and the summary. enviarMensaje catches
          // its own exceptions, so a failed message does not change the summary.
          if(!listaDemandasBaja.isEmpty()) {
          	Map hListaDemandasEG = agruparDemandasEG(listaDemandasBaja);
						enviarMensaje(hListaDemandasEG);
						if(myLog.isDebugEnabled())myLog.debug("Enviado mensaje a la agenda de demandas a baja por no renovacion");
 				  }

 				  if(!listaDemandasErrorBaja.isEmpty()){

	            String perCod = null;
                int[] per_cods = new int[listaDemandasErrorBaja.size()];
				for(int i=0;i<listaDemandasErrorBaja.size();i++) {
					InfoDem info = (InfoDem)listaDemandasErrorBaja.get(i);
					perCod = (String)info.get("CAM_PFS_COD");
					per_cods[i] = Integer.parseInt(perCod);
				}
				ArrayList demandasEnBaja = fachada.revisarDemandasBaja(per_cods, m_isu);
				if (!demandasEnBaja.isEmpty()) {
					// Walking backwards lets remove(i) run without adjusting i, because only
					// positions already visited shift.
					for(int i=listaDemandasErrorBaja.size()-1;i>=0;i--){
						InfoDem info = (InfoDem)listaDemandasErrorBaja.get(i);
						perCod = (String)info.get("CAM_PFS_COD");
						if (demandasEnBaja.contains(perCod)) {
							listaDemandasErrorBaja.remove(i);
							iDemNoOK--;
						}
					}
				}
 			  }
 			  ArrayList aEG = new ArrayList();

				Entidades entidad = new Entidades();
				// Looks up entities by classification "00" and collects the managing-entity id for
				// the first key the map's iterator yields, when that map is non-empty.
				Map hEG = entidad.getEntidadesPorClasificacion("00");
				if(hEG != null && !hEG.isEmpty())
				{
					if(myLog.isDebugEnabled())myLog.debug("hEG (Servicios Centrales) Lista: " + "  "  + hEG);

					Iterator it = hEG.keySet().iterator();
					aEG.add(entidad.obtenerIdEntidadGestora((String)it.next()));
				}

				// Unlike the other jobs, the decision rests on iDemNoOK alone, and TOTAL is the
				// full candidate count. Example: 1200 candidates and 3 failed persons, one of them
				// returned by revisarDemandasBaja, gives TOTAL 1200, OK 1198 and KO 2.
				if(iDemNoOK == 0){
 					if(myLog.isDebugEnabled())myLog.debug("bajaAutDmdIncompleta(), han ido todas bien");
 					m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
 					HashMap hmFi = new HashMap();
					hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
					hmFi.put("TOTAL",Integer.toString(iDemandas));
					hmFi.put("OK",Integer.toString(iDemandas));

					m_iip.addDatos(hmFi);
      			}else{
 					if(myLog.isDebugEnabled())myLog.debug("bajaAutDmdIncompleta(), NO han ido todas bien");
 					if(!listaDemandasErrorBaja.isEmpty()) {
 						if (myLog.isDebugEnabled()) myLog.debug("Prepara el adjunto para el msj de finalizacion");
 						HashMap hmFi = new HashMap();
 						hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
 						UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
 						hmFi= uServDemAge.crearAdjuntoMensajeDemandas(listaDemandasErrorBaja,"CAM_DEM_CAU_SIT_ACT",m_iip,m_isu);
	 					m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
						hmFi.put("TOTAL",Integer.toString(iDemandas));
						hmFi.put("OK",Integer.toString(iDemandas-iDemNoOK));
						hmFi.put("KO",Integer.toString(iDemNoOK));
						hmFi.put("ATTACH",".El llistat d'aquests registres est\u00e0 disponible en el fitxer adjunt a aquest missatge");
						m_iip.addDatos(hmFi);
 					}
					else{
						// Reached when every listed failure was filtered out, or when failures
						// were counted only in iExceptionDemandas. The run is then reported fully
						// OK.
						if(myLog.isDebugEnabled())myLog.debug("bajaAutDmdIncompleta(), todas las demandas de la lista listaDemandasErrorBaja estan en baja --> todo ok");
						m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
						HashMap hmFi = new HashMap();
						hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
						hmFi.put("TOTAL",Integer.toString(iDemandas));
						hmFi.put("OK",Integer.toString(iDemandas));
						m_iip.addDatos(hmFi);
					}
				}

      	} catch (Throwable t) {
    	   		 // General error path for anything outside the per-demand handling. TOTAL and KO
    	   		 // are both the candidate count known so far.
    	   		 myLog.error("bajaAutNoRenovacion(). Excepción: "+t.toString());
					  m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
					  HashMap hmFi = new HashMap();
					  hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
					  hmFi.put("TOTAL",Integer.toString(iDemandas));
					  hmFi.put("KO",Integer.toString(iDemandas));
					  m_iip.addDatos(hmFi);
			       	  bRetorno=false;
		  	       	  return bRetorno;
    		}
    		finally {
					if (fachada != null) fachada.remove();
					if (fachadaPfs != null) fachadaPfs.remove();
				}
       			// Normal completion returns true after the finally block has removed both facades.
       			return bRetorno;
    }


		/**
		 * Sets situation A with cause 707 on each demand from
		 * consultaDemandasReactivaAutoPorFinSuspension, but only when
		 * validarReactivacionExtranjerosProcAut allows it. A demand the validation rejects opens
		 * no transaction and is recorded as failed. It then counts as KO and, if the query keeps
		 * returning it, toward the stop rule. As in the suspension-cause job, failures are not
		 * filtered by revisarDemandasBaja.
		 */
		private boolean reactivarAutFinSuspension()throws NamingException, Exception, RemoteException{

  			boolean bRetorno=true;
  			InfoError oInfoError = m_iip.getMapaMsgErrores();

    		InitialContext context =  new InitialContext();
    		UserTransaction ut = (UserTransaction) context.lookup ("javax.transaction.UserTransaction");

  			UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem ();

			EJBFachadaDemanda fachada = null;

			ArrayList aDemandas = new ArrayList();
			int iTotal=0;
			String sTotal="0";
			List listaDemandasErrorAlta = new ArrayList();

			try {
      			if (UtilesReglas.conexionTuxedo()){
						if (!SicasWatchDog.getTuxedo()){
																	m_iip.getMapaMsgErrores().addError("ERR_BATCH_SENSE_COMUNIC");
																	return false;}
																	}
            Fecha fechaSistema = new Fecha();
            fachada = FactoriaDemanda.getFachadaDemanda();
			aDemandas = (ArrayList)fachada.consultaDemandasReactivaAutoPorFinSuspension(1000, m_isu, m_iip.getModulo(), m_iip.getProceso());

			myLog.debug("Demandas reactivadas por fecha fin suspension"+aDemandas);

			HashMap hDemandasError = new HashMap();

                      int iExceptionDemandas = 0;
			int iDemNoOK = 0;

			int iDemOK = 0;

			if(aDemandas!=null){
    			iTotal=aDemandas.size();
    			sTotal=""+iTotal;
    		}
            while(aDemandas!=null){
                myLog.debug("Inicio while: ");

					for (int i=0; i<aDemandas.size();i++){
						try{


							myLog.debug("Inicio iteraciones for:");
							InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i) ;
							myLog.debug("oInfoDemDatos"+oInfoDemDatos);


		  boolean permitirInsercion = false;
		  // Validation runs before ut.begin, outside the demand's transaction.
		  permitirInsercion = oUtilesServidorDem.validarReactivacionExtranjerosProcAut(m_isu, m_iip, oInfoDemDatos);
		  if(permitirInsercion == true)
		  {

		  	ut.begin();

		  	String codigoUag = m_isu.getCodigoUAGEntidadGestora();
		  	String idEntidadGestora = m_isu.getIdEntidadGestora();


		  	InfoDem oInfoDemPant = (InfoDem)DeepClone.clone(oInfoDemDatos);
		  	oInfoDemPant.put("CAM_DEM_COD_SIT_ACT", "A");
		  	oInfoDemPant.put("CAM_DEM_CAU_SIT_ACT", "707");
		  	oInfoDemPant.put("CAM_DEM_FEC_INI_SAD", fechaSistema.fechaAString());
		  	oInfoDemPant.put("CAM_DEM_FEC_INI_CAU_SAD", fechaSistema.fechaAString());
		  	oInfoDemPant.put("CAM_DEM_FEC_FIN_SUS", "");
		  	// The real cause date is the suspension end date of the current record, and the copy's
		  	// suspension end date is then cleared.
		  	oInfoDemPant.put("CAM_DEM_FEC_REA_CAU_SAD", oInfoDemDatos.get("CAM_DEM_FEC_FIN_SUS"));
		  	oInfoDemPant.put("CAM_DEM_UAG_CAP_SIT", codigoUag);
		  	oInfoDemPant.put("CAM_DEM_ID_ENT_GES_CAP_SIT", idEntidadGestora);


							myLog.debug("oInfoDemPant"+oInfoDemPant);
							myLog.debug("oSesionUsuario"+m_isu);
							int camSitAdm = oUtilesServidorDem.cambiarSituacionAdministrativa(m_iip, m_isu, ut, oInfoDemDatos, oInfoDemPant);
							myLog.debug("Resultado del caso de uso cambiarSituacionAdministrativa: "+camSitAdm);


							if (oInfoError.isEmpty()){
								if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.commit(); }
								iDemOK=iDemOK+1;
							} else {
								if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }
								// Cleared right after the rollback, so the next demand starts with
								// an empty error map even if reading the person code throws.
								oInfoError.clear();
								String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
								if (!hDemandasError.containsKey(per_cod)) {
															hDemandasError.put(per_cod, oInfoDemDatos);
																			listaDemandasErrorAlta.add(oInfoDemDatos);
								}

							}
   						} else {
							// Rejected demands are recorded without a rollback, because no
							// transaction was begun for them.
							String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
							if (!hDemandasError.containsKey(per_cod)) {
														hDemandasError.put(per_cod, oInfoDemDatos);
														listaDemandasErrorAlta.add(oInfoDemDatos);
											}
						}
						}catch (Throwable t){
							myLog.error("reactivarAutFinSuspension(). Excepción(1): "+t.toString());
							 if(ut!=null){
							 	myLog.warn("Hacemos rollback");
							 	if(oUtilesServidorDem.transaccionActiva(ut, oInfoError)) { ut.rollback(); }
							 }


							 try{
								 InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i);
								 String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
								 if (!hDemandasError.containsKey(per_cod)) {
								 	hDemandasError.put(per_cod, oInfoDemDatos);
								 	listaDemandasErrorAlta.add(oInfoDemDatos);
								 }
							 }catch (Throwable tt){
								 myLog.error("reactivarAutFinSuspension(). Excepción(2): "+tt.toString());
								 iExceptionDemandas+=1;
							 }

							 oInfoError.clear();
						}
					}

            		myLog.warn("La transaccion ha finalizado correctamente");

					aDemandas = (ArrayList)fachada.consultaDemandasReactivaAutoPorFinSuspension(1000, m_isu, m_iip.getModulo(), m_iip.getProceso());

					myLog.debug("Demandas que han causado error"+hDemandasError);

					iDemNoOK = hDemandasError.size()+iExceptionDemandas;
					if (aDemandas != null  &&  aDemandas.size() <= iDemNoOK) { break; }

					myLog.debug("aDemandas dentro del for"+aDemandas);

			}

 		if (iDemOK + iDemNoOK > iTotal) { iTotal = iDemOK + iDemNoOK; sTotal = ""+iTotal; }
 		if(iTotal==iDemOK){
 				if(myLog.isDebugEnabled())myLog.debug("reactivarAutFinSuspension(), han ido todas bien");
 				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
 				HashMap hmFi = new HashMap();
				hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
				hmFi.put("TOTAL",sTotal);
				hmFi.put("OK",sTotal);
 				m_iip.addDatos(hmFi);
 		}else if (iTotal>iDemOK){
 				if(myLog.isDebugEnabled())myLog.debug("reactivarAutFinSuspension(), NO han ido todas bien");
 	 			// As in the suspension-cause job, a summary is added here only when at least one
 	 			// failure is listed.
 	 			if(!listaDemandasErrorAlta.isEmpty()){
 	 				if (myLog.isDebugEnabled()) myLog.debug("Prepara el adjunto para el msj de finalizacion");
 	 				HashMap hmFi = new HashMap();
 	 				hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
 	 				UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
 	 				hmFi= uServDemAge.crearAdjuntoMensajeDemandas(listaDemandasErrorAlta,"CAM_DEM_CAU_SIT_ACT",m_iip,m_isu);
 	 				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
 	 				hmFi.put("TOTAL",sTotal);
					hmFi.put("OK",Integer.toString(iTotal-iDemNoOK));
					hmFi.put("KO",Integer.toString(iDemNoOK));
					hmFi.put("ATTACH",".El llistat d'aquests registres est\u00e0 disponible en el fitxer adjunt a aquest missatge");
					m_iip.addDatos(hmFi);
 	 			}
 			}

      return bRetorno;

    	} catch (Throwable t) {
  	   		 myLog.error("reactivarAutFinSuspension(). Excepción: "+t.toString());
  	   		 m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
  	   		 HashMap hmFi = new HashMap();
  	   		 hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
  	   		 hmFi.put("TOTAL",sTotal);
  	   		 hmFi.put("KO",sTotal);
  	   		 m_iip.addDatos(hmFi);
	       	   bRetorno=false;
  	   		 return bRetorno;
    	}
    	finally {
			if (fachada != null) fachada.remove();
		}
    }

    /**
     * Groups demands into lists by CAM_DEM_ID_ENT_GES_IA, keeping input order within each list.
     * Example: ids "1", "2", "1" give {"1": [first, third], "2": [second]}. A null id is a valid
     * HashMap key, so such demands are grouped together under null.
     */
    private Map agruparDemandasEG(List aInfoDem)
    {
			HashMap retorno = new HashMap();
			for(int i=0; i<aInfoDem.size(); i++)
			{
				InfoDem infoDem = (InfoDem)aInfoDem.get(i);
				String idEG = (String)infoDem.get("CAM_DEM_ID_ENT_GES_IA");
				if(retorno.containsKey(idEG))
				{
					List aInfoDemAux = (List)retorno.get(idEG);
					aInfoDemAux.add(infoDem);
					retorno.put(idEG, aInfoDemAux);
				}
				else
				{
					List aInfoDemAux = new ArrayList();
					aInfoDemAux.add(infoDem);
					retorno.put(idEG, aInfoDemAux);
				}
			}
			return retorno;
    }


  /**
   * For each entity id in the map, writes a text file listing the persons of the grouped demands
   * and sends it as an attachment of agenda message 223 to that entity. Any exception is logged
   * and ends the loop, so entities not yet reached get no file or message. Nothing is rethrown to
   * the caller.
   */
  private void enviarMensaje(Map hInfoDemEG)
  {
  	try{
            Iterator idEG = hInfoDemEG.keySet().iterator();

            String pathUsuario = m_isu.getPath();

            // Timestamp pattern for the file name, applied to the system date by
            // obtenerFechaFormato.
            String formatoFic = "yyyyMMddHHmmss";

            UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();

            while( idEG.hasNext() )
            {
                String idEGIns = (String)idEG.next();

                Entidades entidad = new Entidades();
                String codEGIns = entidad.obtenerCodigoEntidadGestora( idEGIns );

                    List aInfoDem = (List)hInfoDemEG.get(idEGIns);

		    String fechaActual = UtilesServidorReglas.getFechaSistemaAsString();
		    String fechaActualFic = utilServDemAgenda.obtenerFechaFormato(fechaActual,formatoFic);

				   	// The file name is the entity code, an underscore and the formatted timestamp,
				   	// with a .txt suffix; it is placed under the session path after a forward
				   	// slash.
				   	String nombreFichero = codEGIns + "_" + fechaActualFic + ".txt";
				   	String pathFichero = pathUsuario + "/" + nombreFichero;

                    ArrayList aPerCod = new ArrayList();
                    String codPer = null;
                    InfoPfs oInfoPfs = null;
                    InfoDem oInfoDem = null;
                    for(int i=0;i<aInfoDem.size();i++)
                    {
                        oInfoDem = (InfoDem)aInfoDem.get(i);
                        codPer = (String)oInfoDem.get("CAM_PFS_COD");

                        aPerCod.add(codPer);
                    }
                    ArrayList aPfs = new ArrayList();
                    ConsultasPfs lconsultasPfs = new ConsultasPfs();
                    // Names are looked up in one call for all person codes of the entity. A null
                    // result is replaced by an empty list, which yields an empty file.
                    aPfs = (ArrayList)lconsultasPfs.consultaMultipleNombresPfsPorId(m_iip, m_isu, aPerCod);
                    if(myLog.isDebugEnabled())myLog.debug("aPfs"+aPfs);

                    String tipDoc = null;
                    String numDoc = null;
                    String letDoc = null;
                    String nombre = null;
                    String apellido1 = null;
                    String apellido2 = null;
                    int numeroDemandas = 0;
                    String contenidoFichero = "";

                       if(aPfs == null)
                       {
                   	   aPfs = new ArrayList();
                       }
                    if(myLog.isDebugEnabled())myLog.debug("aPfs"+aPfs);

                       for(int i=0;i<aPfs.size();i++)
                       {
                                        if(myLog.isDebugEnabled())myLog.debug("numeroDemandas:"+numeroDemandas);
                   	   	   		oInfoPfs = (InfoPfs)aPfs.get(i);
                   	   	   		// Each person entry is paired with the demand at the same index,
                   	   	   		// so the lookup must return entries in the order of aPerCod. If it
                   	   	   		// returns more entries than demands, get(i) throws and the catch
                   	   	   		// ends the whole loop.
                   	   	   		oInfoDem = (InfoDem)aInfoDem.get(i);

                   	   	   		tipDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
                   	   	   		numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
                   	   	   		letDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
                                        nombre = (String)oInfoPfs.get("CAM_PFS_NOM");
                                        apellido1 = (String)oInfoPfs.get("CAM_PFS_APE_1");
                                        apellido2 = (String)oInfoPfs.get("CAM_PFS_APE_2");
                                        
                                        if(tipDoc != null) contenidoFichero = contenidoFichero + tipDoc;
                                        if(numDoc != null) contenidoFichero = contenidoFichero + "-" + numDoc;
                                        if(letDoc != null) contenidoFichero = contenidoFichero + "-" + letDoc;
                                        if(apellido1 != null) contenidoFichero = contenidoFichero + " " + apellido1;
                                        if(apellido2 != null) contenidoFichero = contenidoFichero + " " + apellido2;
                                        // Every line ends with CRLF; the name and cause are written
                                        // only when the name is present. Example: type "D", number
                                        // "1", letter "Z", surnames "P" and "Q", name "N" and cause
                                        // "071" give "D-1-Z P Q, N, 071" followed by CRLF.
                                        if(nombre != null) contenidoFichero = contenidoFichero + ", " + nombre + ", " + (String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT");
                                        contenidoFichero = contenidoFichero + "\r\n";
                                        numeroDemandas++;
                       }

                    if(myLog.isDebugEnabled()) myLog.debug("contenido fichero" + contenidoFichero);
                    // The write result is only logged; the message is sent whether or not the file
                    // was written.
                    int res = T3Util.escribeFichero("usuarios", pathFichero, contenidoFichero);
                    if(myLog.isDebugEnabled()) myLog.debug("resultado escritura de fichero" + res);

                        ArrayList aEG = new ArrayList();
                        // Message id 223 is sent with an empty data map, and the entity id is the
                        // only recipient.
                        BigDecimal idMensaje = new BigDecimal("223");
                        aEG.add(idEGIns);
                        HashMap hDatosMensaje = new HashMap();
                    utilServDemAgenda.enviarMensajeAgendaFicheroAdjunto(m_iip, aEG, idMensaje, hDatosMensaje, nombreFichero, pathFichero, m_isu);

                }
            }catch( Exception e ){
                myLog.error("enviarMensaje(Map hInfoDemEG). Excepción.\n hInfoDemEG:" + hInfoDemEG );
            }
    }

    /**
     * Same file-and-message routine as enviarMensaje, but the message id comes from codigoMensaje.
     * A non-numeric code throws in BigDecimal after the file has been written; the general catch
     * handles it and ends the loop.
     */
    private void enviarMensajeCodigo( Map hInfoDemEG, String codigoMensaje )
	{
	    	try{
	            Iterator idEG = hInfoDemEG.keySet().iterator();

		            String pathUsuario = m_isu.getPath();

		            String formatoFic = "yyyyMMddHHmmss";

		            UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();

				while( idEG.hasNext() )
				{
					String idEGIns = (String)idEG.next();

				   	Entidades entidad = new Entidades();
					String codEGIns = entidad.obtenerCodigoEntidadGestora( idEGIns );

			   	List aInfoDem = (List)hInfoDemEG.get(idEGIns);

					String fechaActual = UtilesServidorReglas.getFechaSistemaAsString();
					String fechaActualFic = utilServDemAgenda.obtenerFechaFormato(fechaActual,formatoFic);

					String nombreFichero = codEGIns + "_" + fechaActualFic + ".txt";
					String pathFichero = pathUsuario + "/" + nombreFichero;

                        ArrayList aPerCod = new ArrayList();
                        String codPer = null;
                        InfoPfs oInfoPfs = null;
                        InfoDem oInfoDem = null;
                        for(int i=0;i<aInfoDem.size();i++)
                        {
                        	oInfoDem = (InfoDem)aInfoDem.get(i);
                        	codPer = (String)oInfoDem.get("CAM_PFS_COD");

                        	aPerCod.add(codPer);
                        }
                        ArrayList aPfs = new ArrayList();
                        ConsultasPfs lconsultasPfs = new ConsultasPfs();
                        aPfs = (ArrayList)lconsultasPfs.consultaMultipleNombresPfsPorId(m_iip, m_isu, aPerCod);

					String tipDoc = null;
					String numDoc = null;
					String letDoc = null;
					String nombre = null;
					String apellido1 = null;
					String apellido2 = null;
					int numeroDemandas = 0;
					String contenidoFichero = "";

                        if(aPfs == null)
                        {
                    	   aPfs = new ArrayList();
                        }
                        for(int i=0;i<aPfs.size();i++)
                        {
                    	   	   		oInfoPfs = (InfoPfs)aPfs.get(i);
                    	   	   		oInfoDem = (InfoDem)aInfoDem.get(i);
                    	   	   		tipDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
                    	   	   		numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
                    	   	   		letDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
									 nombre = (String)oInfoPfs.get("CAM_PFS_NOM");
									 apellido1 = (String)oInfoPfs.get("CAM_PFS_APE_1");
									 apellido2 = (String)oInfoPfs.get("CAM_PFS_APE_2");
                    	   	   		if(tipDoc != null) contenidoFichero = contenidoFichero + tipDoc;
                    	   	   		if(numDoc != null) contenidoFichero = contenidoFichero + "-" + numDoc;
                    	   	   		if(letDoc != null) contenidoFichero = contenidoFichero + "-" + letDoc;
									if(apellido1 != null) contenidoFichero = contenidoFichero + " " + apellido1;
									if(apellido2 != null) contenidoFichero = contenidoFichero + " " + apellido2;
									// Here the line break is appended only together with the name
									// and cause, so an entry without a name runs into the next
									// entry on the same line. The two chars are appended as text
									// because the left operand is already a String.
									if(nombre != null) contenidoFichero = contenidoFichero + ", " + nombre + ", " + (String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT") + '\r' + '\n';
									numeroDemandas++;
                        }

					if(myLog.isDebugEnabled()) myLog.debug("numeroDemandas:" + numeroDemandas);
					T3Util.escribeFichero("usuarios", pathFichero, contenidoFichero);

					ArrayList aEG = new ArrayList();
					BigDecimal idMensaje = new BigDecimal(codigoMensaje);
					aEG.add(idEGIns);
					HashMap hDatosMensaje = new HashMap();
					utilServDemAgenda.enviarMensajeAgendaFicheroAdjunto(m_iip, aEG, idMensaje, hDatosMensaje, nombreFichero, pathFichero, m_isu);

				}
			}catch( Exception e ){
				myLog.error("enviarMensajeCodigo(Map hInfoDemEG). Excepción.\n hInfoDemEG:" + hInfoDemEG );
			}
		}

}

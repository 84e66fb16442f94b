/*
 * Runs a batch that renews every demand returned by the confidentiality auto-renewal query, giving
 * each demand its own UserTransaction. realizaAccion dispatches on the process code to
 * procesarRenovacionConfidencialidadAutomatica. That method queries in passes of up to 1000. For
 * each demand it adds person data, works out the next renewal and commits or rolls back, recording
 * failures once per person code. Renewed demands then go to SrvEmitirDarde, and those flagged for
 * DARDO get an agenda message with a PDF built by emitirDarde. Totals and outcome messages are
 * written into the shared process object m_iip, which every path returns.
 */
package net.zalritra.dem;

import dori.jasper.engine.JasperPrint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.informes.generador.FactoriaInformes;
import local.informes.generador.GeneradorInformes;
import local.informes.obj.AlmacenInforme;
import local.informes.obj.ExportadorServidor;
import local.seguridad.InterfaceSesionUsuario;
import local.seguridad.SesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.comunicaciones.SicasWatchDog;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;
import net.util.dem.UtilesDemDarde;

import org.apache.log4j.Logger;

/**
 *
 * <p>Description: Servidor para la renovacion automatica de demandantes con Confidencialidad</p>
 *
 */

public class SrvRenovacionConfidencialesAutomatica implements InterfaceAcciones {
  Logger myLog = Logger.getLogger(this.getClass());
	
  /**
   * Process object set by the constructor; it supplies the process code and the error and info
   * maps, and it collects the batch totals returned to the caller.
   */
  protected InterfaceInfoProceso m_iip = null;
  /**
   * Session used for configuration values, entity codes, the user path and every facade call made
   * here.
   */
  protected InterfaceSesionUsuario m_isu = null;

  public SrvRenovacionConfidencialesAutomatica(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu) {
    this.m_iip = _iip;
    this.m_isu = _isu;
  }

  /**
   * Only the code "PROC_AUTO_RENO_CONF" leads to work; any other code returns m_iip as it came in.
   * A null code throws on equals and lands in the catch. Any exception from the renewal method,
   * including the one it rethrows after filling the ERR_BATCH_GENERAL totals, is caught here and
   * adds CAM_ERR/ERDEM0002, so the caller always gets m_iip back instead of an exception.
   */
  public InterfaceInfoProceso realizaAccion() {
    try {
      if(myLog.isDebugEnabled()) myLog.debug("llegamos al servidor de renovación");
      String sProceso = this.m_iip.getProceso();
      if(myLog.isDebugEnabled()) myLog.debug("Servidor de Renovación de Demandantes con confidencialidad. Proceso: " + sProceso);
      if (sProceso.equals("PROC_AUTO_RENO_CONF")) {
        return this.procesarRenovacionConfidencialidadAutomatica();
      }
    } catch (Exception e) {
    	myLog.error(e + "realizaAccion(). Excepci\u00f3n." + "\n m_iip.getProceso():" + m_iip.getProceso());
      this.m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
    }

    if(myLog.isDebugEnabled()) myLog.debug("Informacion del proceso devuelto" + this.m_iip);
    return this.m_iip;
  }

  /**
   * Metodo de renovacion automatica
   */
  @SuppressWarnings("unchecked")
  private InterfaceInfoProceso procesarRenovacionConfidencialidadAutomatica() throws Exception {
    // One UserTransaction is looked up and reused for every demand: begin, then commit or
    // rollback, once per demand.
    UserTransaction ut = null;
    EJBFachadaDemanda fachada = null;
    UtilesServidorDem utilServDem = new UtilesServidorDem();
    // Holds the current pass; it is replaced by a fresh query at the end of every pass.
    ArrayList aDemandas = new ArrayList();
    int iTotal=0;
    // Starts at "0" so the outer catch can report totals even when the failure happens before the
    // first query.
    String sTotal="0";
    // Failed demands from all passes; hDemandasError keeps it to one entry per person code.
    List aDemandasError = new ArrayList();
    // Count of committed renewals across all passes; the stop rule and the final totals both read
    // it.
    int iDemOK=0;
    int iDemNoOK=0;
    try {
      // When the rules say a Tuxedo connection is in use and the watchdog reports it down, the
      // batch ends before any transaction or facade is obtained. The finally block then finds
      // fachada null and releases nothing.
      if (UtilesReglas.conexionTuxedo() && !SicasWatchDog.getTuxedo()) {
            m_iip.getMapaMsgErrores().addError("ERR_BATCH_SENSE_COMUNIC");
            return m_iip;
      }
      InitialContext context = new InitialContext();
      ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction");
      fachada = FactoriaDemanda.getFachadaDemanda();
      //cogemos el numero maximo de renovaciones automaticas de la demanda del usuario
      int numMaxRenoAuto = new Integer(m_isu.getValor("DMD_NUM_MAX_REN_AUT_CON")).intValue();
      // Fetches at most 1000 demands, the first argument; the same call is repeated after each
      // pass to pick up what remains.
      aDemandas  = (ArrayList) fachada.consultarDemRenovacionAutomaticaDemandantesConfidencialidad(1000, m_isu, "DEM", "PROC_AUTO_RENO_CONF");
      if (myLog.isDebugEnabled()) myLog.debug("Lista de demandas " + aDemandas);
      // Renewed demands, later handed to SrvEmitirDarde as its "listaIdDem" data.
      List listaDemandasRenovadas = new ArrayList();
      // Renewed demands that envioDARDORenoAutoConf flagged; they drive the agenda messages with
      // the DARDE attachment.
      List listaDemandasDARDO = new ArrayList();
      // Keyed by CAM_PFS_COD, so a person who fails on several passes is added to aDemandasError
      // only once.
      HashMap hDemandasError = new HashMap();

      // A null or empty first query skips every pass and also the SrvEmitirDarde call; the final
      // totals then come out as 0.
      if((aDemandas != null) && (aDemandas.size()> 0)){
          int k=0;
          if(aDemandas!=null) {
            // This count only feeds the debug log; iTotal is recomputed from the real outcomes
            // after the loop.
            iTotal = aDemandas.size();
            sTotal = iTotal+"";
            if (myLog.isDebugEnabled()) myLog.debug("Nº de demandas "+ sTotal);
          }
          while((aDemandas != null) && (aDemandas.size()> 0)){
                k++;
                // Snapshots of the commits so far and of the pass size, used by the stop rule
                // after the re-query.
                int iDemOKAntes = iDemOK;
                int iTamPasada = aDemandas.size();
                if (myLog.isDebugEnabled()) myLog.debug("Transaccion nº:"+k);
                List listaErrores = new ArrayList();
                // Each demand is handled in its own transaction, so a failure rolls back only that
                // demand and earlier commits stay.
                for (int i=0; i<aDemandas.size();i++){
                    InfoDem oInfoDem = (InfoDem) aDemandas.get(i);
                    try {
                      List listaDemandas = new ArrayList();
                      ut.begin();
                      if (myLog.isDebugEnabled()) myLog.debug("Transaccion "+k+" + iteracion "+i);
                      //pasar de demanda  a renovar a demanda
                      if (myLog.isDebugEnabled()) myLog.debug("Información de Demanda" + oInfoDem);
                       //Obtenemos la ultima fecha de renovación
                        String sFechaInicioCalculo=null;
                        // The calculation starts from the date of the first pending renewal entry;
                        // with no entries it falls back to the system date.
                        ArrayList aFechasProximaRenovacion = (ArrayList) oInfoDem.getProximaRenovacion();
                        if (aFechasProximaRenovacion != null && aFechasProximaRenovacion.size() > 0) {
                          HashMap hm = (HashMap) aFechasProximaRenovacion.get(0);
                          sFechaInicioCalculo = (String) hm.get("CAM_DEM_FEC_PRO_REN_SIC");
                        } else {
                          sFechaInicioCalculo = UtilesServidorReglas.getFechaSistemaAsString();
                        }
                    //Obtencion de informacion de Personas Fisicas
                    EJBFachadaPersonaFisica fachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
                    InfoPfs oInfoPfs = null;
                    try {
                      // The person facade is released in the finally block even when the lookup
                      // throws; that exception then reaches the per-demand catch and the demand is
                      // recorded as an error.
                      oInfoPfs = fachadaPfs.consultaPersonaFisicaCompleta(m_isu,(String) oInfoDem.get("CAM_PFS_COD"));
                    } finally {
                      fachadaPfs.remove();
                    }
                    // Copies the document type, number and letter onto the demand before the
                    // renewal utilities and modificarRenovacion receive it.
                    oInfoDem.put("CAM_PFS_TIP_DOC",oInfoPfs.get("CAM_PFS_TIP_DOC"));
                    oInfoDem.put("CAM_PFS_NUM_DOC",oInfoPfs.get("CAM_PFS_NUM_DOC"));
                    oInfoDem.put("CAM_PFS_LET_DOC",oInfoPfs.get("CAM_PFS_LET_DOC"));
                    //Se elimina tratamiento en caso de Discapacidad/ Ocupacion/Autonomia Admin
                    boolean discapacidadEspecial = false;
                    // A true result means the removal of those dates failed. The open transaction
                    // is rolled back and the demand is recorded as an error, and no renewal is
                    // attempted for it.
                    if (utilServDem.elinimarRenoDiscaOcupAutAdm(m_iip, m_isu, oInfoDem, sFechaInicioCalculo, oInfoPfs)) {
                    	//Se comprueba si ha habido algún error al elimianr las fechas de RDOAA, y de ser así se deshace lo realizado
                        if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())) {
                          ut.rollback();
                        }
                        //Añadimos la demanda a la lista de demandas con errores
                        String per_cod = (String) oInfoDem.get("CAM_PFS_COD");
                        //Guardamos la demanda como error
                        if (!hDemandasError.containsKey(per_cod)) {
                          hDemandasError.put(per_cod, oInfoDem);
                          aDemandasError.add(oInfoDem);
                        }
                    }else{
	                    //Comprobamos si esta en una acción de Selado Intensivo
	                    HashMap accionSelladoIntensivo = UtilesDem.comprobarAccionSelladoIntensivo(m_iip.getInterfaceTV(), (ArrayList)oInfoDem.  getAccionesControl(),sFechaInicioCalculo);
	                    //en caso de que se encuentre en estado de Selado Intensivo cambiamos el estado de la primera fecha de proxima renovacion
	                    //y cogemos la segunda fecha para obtener la nueva fecha de las proximas renovaciones
	                    if (accionSelladoIntensivo != null) {
	                    	// Example with two pending entries: the first is marked "2" and the
	                    	// calculation restarts from the second entry's date. With one entry it
	                    	// is marked "2" and the system date is used. With none, only the
	                    	// system date is used.
	                    	if ((aFechasProximaRenovacion != null) && (aFechasProximaRenovacion.size() > 1)) {
			                      ((Map) aFechasProximaRenovacion.get(0)).put("CAM_ESTADO", "2");
			                      HashMap hm = (HashMap) aFechasProximaRenovacion.get(1);
			                      sFechaInicioCalculo = (String) hm.get("CAM_DEM_FEC_PRO_REN_SIC");
			                    } else {
			                      if ((aFechasProximaRenovacion != null) && (aFechasProximaRenovacion.size() > 0)) {
			                        ((Map) aFechasProximaRenovacion.get(0)).put("CAM_ESTADO", "2");
			                      }
			                      sFechaInicioCalculo = UtilesServidorReglas.getFechaSistemaAsString();
			                    }
			              } 
	                    //SE ASIGNA LA ACCION DE RENOVACION PARA LA DEMANDA     
	                    //Obtencion de la fecha prevista de renovacion      
	                      String sFechaPrevistaRenovacion = null;
	                      // The expected renewal date is read again from the demand's first entry.
	                      // This value goes into CAM_DEM_FEC_PRE_REN, while sFechaInicioCalculo
	                      // may point at the second entry.
	                      aFechasProximaRenovacion = (ArrayList) oInfoDem.getProximaRenovacion();
	                      if (aFechasProximaRenovacion != null && aFechasProximaRenovacion.size() > 0) {
	                    	  HashMap hm = (HashMap) aFechasProximaRenovacion.get(0);
	                    	  sFechaPrevistaRenovacion = (String) hm.get("CAM_DEM_FEC_PRO_REN_SIC");
	                      } else {
	                    	  sFechaPrevistaRenovacion = UtilesServidorReglas.getFechaSistemaAsString();
	                      }
	                      // Fills the renewal record from the session's managing entity, with
	                      // action "07", medium "3" and today as the date of the renewal.
	                      oInfoDem.put("CAM_DEM_UAG_REN", m_isu.getCodigoUAGEntidadGestora());
                      	  oInfoDem.put("CAM_DEM_ID_ENT_GES_REN", m_isu.getIdEntidadGestora());
                      	  oInfoDem.put("CAM_DEM_ACC_REN", "07");
                      	  oInfoDem.put("CAM_DEM_MED_REN", "3");
                      	  oInfoDem.put("CAM_DEM_FEC_REA_REN",UtilesServidorReglas.getFechaSistemaAsString());
                      	  oInfoDem.put("CAM_DEM_FEC_PRE_REN",sFechaPrevistaRenovacion);
                      	  //Obtener hora actual
                      	  Fecha oFechaActual = new Fecha();
                      	  // Hour and minute are zero-padded to two digits each; for example, hour
                      	  // 7 and minute 5 give "0705".
                      	  String horaAct = new Integer(oFechaActual.getHora()).toString();
                      	  if (horaAct.length() < 2) {
                      		  String horaActAux = "0" + horaAct;
                      		  horaAct = horaActAux;
                      	  }
                      	  String minutoAct = new Integer(oFechaActual.getMinuto()).toString();
                      	  if (minutoAct.length() < 2) {
                      		  String minutoActAux = "0" + minutoAct;
                      		  minutoAct = minutoActAux;
                      	  }
                      	  //Hora en formato HHMM
                      	  String oHoraActual = horaAct + minutoAct;
                      	  //Insertar hora/minuto de renovacion en el formato solicitado para la columna
                      	  oInfoDem.put("CAM_DEM_HOR_DAR", oHoraActual);
                      	   // Se calcula la proxima renovacion y se actualizan los datos de demanda
	                      HashMap hmDatosProximaRenovacion = utilServDem.calcularProximaRenovacion(m_iip, m_isu, oInfoDem, discapacidadEspecial,sFechaInicioCalculo, oInfoPfs);
	                      // The calculated period and the new list of pending renewals replace the
	                      // demand's schedule before it is saved.
	                      oInfoDem.put("CAM_DEM_ULT_PER_REN_CAL",hmDatosProximaRenovacion.get("PER_RENOV"));
	                      oInfoDem.setProximaRenovacion((ArrayList) hmDatosProximaRenovacion.get("GRP_PROX_RENOV"));    
	                      // Comprobar para renovaciones automaticas para extranjeros (DARDE) que están en fase 3a o 3b validando en la agenda:
	                      // - Si la fecha de proxima validación calculada es posterior a la actual, la guardamos
	                      // - Si la nueva fecha es la misma u anterior a la actual, devolvemos la demanda como error (mostrar mensaje)
	                      //Comprobamos el tipo de persona de la demanda
	                      String tipoDoc = (String) oInfoPfs.get("CAM_PFS_TIP_DOC");
	                      // Only document types "E" and "W" get the date check below; any other
	                      // type goes straight to modificarRenovacion. A null type throws here and
	                      // is recorded as an error by the per-demand catch.
	                      if (tipoDoc.equals("E") || (tipoDoc.equals("W"))) {
	                      // 3b OOAA. Si la demanda no está en fase de 3b Validación -> renovación, la pasamos por defecto como CN1,
	                      // pero si está en fase de 3b validando -> renovación no se pondrá en CN2 hasta que la Validación se cierre y provoque una nueva renovación
	                        if (myLog.isDebugEnabled()) myLog.debug("************ Extranjeros fase 3b Validación renovación automatica desde procesos online ");
	                        // Obtener el listado de renovaciones calculado
	                        ArrayList aFechasProxRenoAux = (ArrayList) hmDatosProximaRenovacion.get("GRP_PROX_RENOV");
	                        // The first search looks for a state "3" entry and the second for a
	                        // state "0" entry, and the first match wins. For example, with states
	                        // "2","0","3" the state "3" entry at index 2 is chosen, not the "0" at
	                        // index 1.
	                        int j=0;
	                        if (myLog.isDebugEnabled()) myLog.debug("************ realizarRenovacion:  aFechasProxRenoAux " + aFechasProxRenoAux);
	                        //Obtener información estado de renovación y fecha
	                        String sEstado = null;
	                        boolean encontrado = false;
	                        Fecha fFechaProxReno = null;
	                        // Obtener la próxima renovación que esté en estado 3
	                        while (j < aFechasProxRenoAux.size() && !encontrado) {
	                          sEstado = (String) ((HashMap) aFechasProxRenoAux.get(j)).get("CAM_ESTADO");
	                          encontrado = sEstado.equals("3");
	                          if (encontrado) {
	                            fFechaProxReno = new Fecha((String) ((HashMap) aFechasProxRenoAux.get(j)).get("CAM_DEM_FEC_PRO_REN_SIC"));
	                          } else {
	                            j++;
	                          }
	                        }
	                        if (!encontrado) {
	                        // Obtener la próxima renovación que esté en estado 0
	                          j=0;
	                          while (j < aFechasProxRenoAux.size() && !encontrado) {
	                            sEstado = (String) ((HashMap) aFechasProxRenoAux.get(j)).get("CAM_ESTADO");
	                            encontrado = sEstado.equals("0");
	                            if (encontrado) {
	                              fFechaProxReno = new Fecha((String) ((HashMap) aFechasProxRenoAux.get(j)).get("CAM_DEM_FEC_PRO_REN_SIC"));
	                            } else {
	                              j++;
	                            }
	                          }
	                        }
	                        // Both dates are cut to midnight so the comparison is by day only;
	                        // fFechaComparacion is the same object as fechaSistema.
	                        Fecha fechaSistema = new Fecha();
	                        fechaSistema.ponerHoraMinutoSegundo(0,0,0);
	                        fFechaProxReno.ponerHoraMinutoSegundo(0,0,0);
	                        Fecha fFechaComparacion = fechaSistema;
	                        fFechaComparacion.ponerHoraMinutoSegundo(0,0,0);
	                        if (myLog.isDebugEnabled()) myLog.debug("************ Fecha de proxima renovacion calculada " + fFechaProxReno);
	                        if (myLog.isDebugEnabled()) myLog.debug("************ Fecha Actual " + fechaSistema);
	                        // A result of zero or less means the computed date is today or already
	                        // past; for example, a computed date equal to today is rejected.
	                        if (fFechaProxReno.comparaFechas(fFechaComparacion)<=0) {
	                          // La fecha que se ha calculado para la proxima validación ya ha pasado
	                          if (myLog.isDebugEnabled()) myLog.debug(" La fecha calculada de proxima renovacion es anterior a la del proceso ");
	                          // Se deshace la transaccion abierta para esta demanda
	                          if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())) ut.rollback();
	                          // La demanda no se puede procesar automáticamente, la caemos y la devolvemos en MISS
	                          //Añadimos la demanda a la lista de demandas con errores
	                          String per_cod = (String) oInfoDem.get("CAM_PFS_COD");
	                          //Guardamos la demanda como error
	                          if (!hDemandasError.containsKey(per_cod)) {
	                              hDemandasError.put(per_cod, oInfoDem);
	                              aDemandasError.add(oInfoDem);
	                          }
	                          // Moves on to the next demand without saving; the transaction was
	                          // already rolled back and the demand recorded as an error.
	                          continue;
	                        }
	                        } //En caso de que sea dni o pasaporte o cualquier otro tipo de documento hacemos lo standar
	                      if (myLog.isDebugEnabled()) myLog.debug("Ejecucion de la Modificacion de las Renovaciones");
	                      if (myLog.isDebugEnabled()) myLog.debug("demandas a renovar" + listaDemandas);
	                         // renovamos las demandas
	                      oInfoDem = fachada.modificarRenovacion(oInfoDem, m_isu);
	                      if ((oInfoDem.getErrores()!=null)&&(!oInfoDem.getErrores().isEmpty())) {
	                            if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())) ut.rollback();
	                            //Añadimos la demanda a la lista de demandas con errores
	                            String per_cod = (String) oInfoDem.get("CAM_PFS_COD");
	                            //Guardamos la demanda como error
	                            if (!hDemandasError.containsKey(per_cod)) {
	                                hDemandasError.put(per_cod, oInfoDem);
	                                aDemandasError.add(oInfoDem);
	                            }
	                      } else {
	                            // The commit and the success count happen before the DARDO check,
	                            // so the outcome of that check never changes whether the renewal
	                            // is saved.
	                            if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())) ut.commit();
	                            iDemOK++;
	                           listaDemandasRenovadas.add(oInfoDem);
	                           //Comprobar si la demanda debe emitir DARDO en la última renovación
	                           boolean envioDARDO = fachada.envioDARDORenoAutoConf((String) oInfoDem.get("CAM_PFS_COD"), numMaxRenoAuto, "07", m_isu);
	                           if (envioDARDO){
	                        	   tipoDoc = (String) oInfoPfs.get("CAM_PFS_TIP_DOC");
	                   				String numDoc = (String) oInfoPfs.get("CAM_PFS_NUM_DOC");
	                   				String letraDoc = (String) oInfoPfs.get("CAM_PFS_LET_DOC");
	                   				// The identifier joins the document parts with hyphens; for
	                   				// example, type "D", number "123" and letter "X" give
	                   				// "D-123-X".
	                   				String idDem = tipoDoc + "-" + numDoc + "-" + letraDoc;
	                                //nombre completo
	                                String nom = (String) oInfoPfs.get("CAM_PFS_NOM");
	                                String ape1 = (String) oInfoPfs.get("CAM_PFS_APE_1");
	                                // Only the second surname is replaced by an empty string when
	                                // missing; "Ana", "Ruiz" and a null second surname give "Ana
	                                // Ruiz " with a trailing space.
	                                String ape2 = ((oInfoPfs.get("CAM_PFS_APE_2") == null)? "":(String) oInfoPfs.get("CAM_PFS_APE_2"));
	                                String nomCom = nom +" " + ape1 + " " + ape2;
	                                oInfoDem.put("CAM_DEM_IDE_DEM", idDem);
	                                oInfoDem.put("CAM_PFS_NOM_COMP", nomCom);
             			   			oInfoDem.put("CAM_PFS_TIP_DOC", tipoDoc);
             			   			oInfoDem.put("CAM_PFS_NUM_DOC", numDoc);
             			   			oInfoDem.put("CAM_PFS_LET_DOC", letraDoc);
	                        	   	// These fields are what enviarMensajesAvisoConDarde later
	                        	   	// reads for the message text and for the emitirDarde call.
	                        	   	listaDemandasDARDO.add(oInfoDem);
	                           }
	                      }
                    }
                  } catch (Exception e) {
                  	// Any exception inside one demand is logged, the demand is rolled back if its
                  	// transaction is still active, and it is recorded as an error; the loop then
                  	// goes on with the next index.
                  	myLog.error(e + "procesarRenovacionConfidencialidadAutomatica(). Excepci\u00f3n(1)."+ "\n oInfoDem:" + oInfoDem + "\n i:" + i);
                    if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores())) ut.rollback();
                    //Añadimos la demanda a la lista de demandas con errores
                    String per_cod = (String) oInfoDem.get("CAM_PFS_COD");
                    //Guardamos la demanda como error
                    if (!hDemandasError.containsKey(per_cod)) {
                      hDemandasError.put(per_cod, oInfoDem);
                      aDemandasError.add(oInfoDem);
                    }
                  }
                }
                // Meter fin de While
                aDemandas  = (ArrayList) fachada.consultarDemRenovacionAutomaticaDemandantesConfidencialidad(1000, m_isu, "DEM", "PROC_AUTO_RENO_CONF");
                // Stop rule for the batch loop. Each pass re-queries, and renewed demands are
                // expected to leave the result while failed ones stay. If the new query returns
                // no more rows than the demands that failed in this pass, nothing new can be
                // processed and the loop ends. Example: 1000 fetched, 990 renewed, 10 failed; the
                // next query returns 10, 10 <= 10, break.
                if ((aDemandas != null) && (aDemandas.size() <= iTamPasada - (iDemOK - iDemOKAntes))) {
                  // En este caso también se suele iterar hasta que la lista llega a vacía.
                  // Pero si no conseguimos ninguna demanda de la que se reponga con las transacciones (buena o error) ya processadas,
                  // salimos del While con un break
                  break;
                }
        }

        // En este momento hay que seguir el mismo esquema que usa el EmitirDarde, pero sin validación
        // Podemos usar el servidor de EmitirDarde pasándole por datos la lista de demandas.
        InfoProceso ip = new InfoProceso("DEM","EMITIR_DARDE","","EMITIR_LISTA_DARDE",m_isu);
        // Runs once, after all passes, with the renewed demands from every pass.
        HashMap hDatosPantalla = new HashMap();
        hDatosPantalla.put("listaIdDem",listaDemandasRenovadas);
        ip.addDatos(hDatosPantalla);
        ip = (InfoProceso) new SrvEmitirDarde(ip,m_isu,null).realizaAccion();
        }

        // Messages are sent only after all renewals are done and committed; a failure while
        // sending cannot undo any renewal.
        if(!listaDemandasDARDO.isEmpty()){
            if (myLog.isDebugEnabled()) myLog.debug("procesarRenovacionConfidencialidadAutomatica::Lista demandas ultima renovación automática " + listaDemandasDARDO);
        	this.enviarMensajesAvisoConDarde(listaDemandasDARDO);
        }
        // iTotal is recounted here as iDemOK plus aDemandasError, which accumulate over every
        // pass. With an empty first query both are 0, and the OK branch reports TOTAL
        // "0".
        iTotal = iDemOK + aDemandasError.size();
        // Example: 12 commits and 3 failures give TOTAL "15"; with no failures, TOTAL and OK are
        // the same number.
        sTotal = iTotal+"";
        // This branch is also taken when nothing was processed, reporting TOTAL and OK as "0".
        if (iTotal==iDemOK) {
          if (myLog.isDebugEnabled()) myLog.debug("procesarRenovacionConfidencialidadAutomatica(), han ido todas bien");
          m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");

          HashMap hmFi = new HashMap();
          hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
          hmFi.put("TOTAL", sTotal);
          hmFi.put("OK", sTotal);
          this.m_iip.addDatos(hmFi);
        } else if (iTotal>iDemOK) {
          if (myLog.isDebugEnabled()) myLog.debug("procesarRenovacionConfidencialidadAutomatica(), NO han ido todas bien");
          if (!aDemandasError.isEmpty()) {
            if (myLog.isDebugEnabled()) myLog.debug("procesarRenovacionConfidencialidadAutomatica() Prepara el adjunto para el msj de finalizacion");

            HashMap hmFi = new HashMap();
            hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
            UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
            // The attachment data built from the failed demands, using their cause field
            // CAM_DEM_CAU_SIT_ACT, becomes the map that receives the counts below.
            hmFi = uServDemAge.crearAdjuntoMensajeDemandas(aDemandasError,"CAM_DEM_CAU_SIT_ACT",m_iip,m_isu);

            m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
            hmFi.put("TOTAL", sTotal);
            iDemNoOK=aDemandasError.size();
            // OK and KO split TOTAL; for example, TOTAL "15" with 3 errors gives OK "12" and KO
            // "3".
            hmFi.put("OK", Integer.toString(iTotal-iDemNoOK));
            hmFi.put("KO", Integer.toString(iDemNoOK));
            hmFi.put("ATTACH",".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");
            m_iip.addDatos(hmFi);
          }
        }
    } catch (Exception e) {
      // Reports TOTAL and KO as sTotal, which at this point is the size of the first query or "0".
      // The exception is then rethrown, and realizaAccion adds ERDEM0002 as well.
      myLog.error(e + "procesarRenovacionConfidencialidadAutomatica(). Excepción(2).");
      this.m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
      HashMap hmFi = new HashMap();
      hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
      hmFi.put("TOTAL", sTotal);
      hmFi.put("KO", sTotal);
      this.m_iip.addDatos(hmFi);
      throw (e);
    } finally {
      // Releases the demand facade on every exit: success, early return or exception.
      if (fachada != null) {
        fachada.remove();
      }
    }
    return this.m_iip;
  }

  /**
   * For each flagged demand it builds the message data and the DARDE PDF, then sends agenda
   * message 1183 with the PDF attached. A DARDE error returns from the whole method, so demands
   * later in the list get no message. Any exception is only logged, so the batch result is never
   * affected.
   */
  private void enviarMensajesAvisoConDarde(List alListaDemandasDARDO) {
	  if (myLog.isDebugEnabled()) myLog.debug("enviarMensajesAvisoConDarde");
	  UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
	  try {
	      for (int i = 0; i < alListaDemandasDARDO.size(); i++) {
	    	  InfoDem oInfoDem = (InfoDem) alListaDemandasDARDO.get(i);
	    	  if (myLog.isDebugEnabled()) myLog.debug("enviarMensajesAvisoConDarde::Recuperada demanda " + oInfoDem);
	    	  String idDemPK = (String)oInfoDem.get("CAM_PFS_COD");
	    	  if (myLog.isDebugEnabled()) myLog.debug("enviarMensajesAvisoConDarde::Codigo PFS " + idDemPK);
	    	  // CAM_PFS_COD must parse as a number; otherwise the exception ends the loop through
	    	  // the catch.
	    	  BigDecimal idPK = new BigDecimal(idDemPK); 
	    	  BigDecimal idMensaje = new BigDecimal("1183");
	    	  if (myLog.isDebugEnabled()) myLog.debug("enviarMensajesAvisoConDarde::id del Mensaje " + idMensaje);
	          HashMap hDatosMensaje = new HashMap();
	          hDatosMensaje.put("CAM_DEM_IDE_DEM",(String)oInfoDem.get("CAM_DEM_IDE_DEM"));
	          hDatosMensaje.put("CAM_PFS_NOM_COMP",(String)oInfoDem.get("CAM_PFS_NOM_COMP"));
	          // Uses the first pending renewal, which is the first element of the schedule set
	          // from GRP_PROX_RENOV during renewal.
	          HashMap hProxReno = (HashMap)((ArrayList)oInfoDem.getProximaRenovacion()).get(0);
	          hDatosMensaje.put("CAM_DEM_FEC_PRO_REN_SIC",(String)hProxReno.get("CAM_DEM_FEC_PRO_REN_SIC"));
	          if (myLog.isDebugEnabled()) myLog.debug("enviarMensajesAvisoConDarde::Parametros del mensaje " + hDatosMensaje);
	          UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
	          Map mDarde = this.emitirDarde(((String)oInfoDem.get("CAM_PFS_TIP_DOC")), ((String)oInfoDem.get("CAM_PFS_NUM_DOC")), ((String)oInfoDem.get("CAM_PFS_LET_DOC")), null, null);
	          ArrayList alResult = (ArrayList) mDarde.get("ERRORES");
	          if(alResult!=null && alResult.size()>0) {
	        	  if (myLog.isDebugEnabled()) myLog.debug("enviarMensajesAvisoConDarde::Errores al generar DARDE adjunto del mensaje "+ alResult);
	        	  return;
	          } 
	         	String pathUsuario = this.m_isu.getPath();
	 			String codEGIns = this.m_isu.getCodigoEntidadGestora();
	 			String formatoFic = "yyyyMMddHHmmss";
	 			String fechaActual = UtilesServidorReglas.getFechaSistemaAsString();
	 			String fechaActualFic = uServDemAge.obtenerFechaFormato(fechaActual,formatoFic);
	 			// The file name is the entity code plus a timestamp to the second, so two files
	 			// made in the same second get the same name.
	 			String nombreFichero = codEGIns +"_"+ fechaActualFic + ".PDF";
	 			String pathFichero = pathUsuario + "/" + nombreFichero;
				if (myLog.isDebugEnabled()) myLog.debug("enviarMensajesAvisoConDarde::pathFichero " + pathFichero);
				if (myLog.isDebugEnabled()) myLog.debug("enviarMensajesAvisoConDarde::nombreFichero " + nombreFichero);
	          
		        Object oDarde = mDarde.get("DARDE");
				Map mFichAdjDarde = new HashMap();
				mFichAdjDarde.put("ADJUNTO", nombreFichero);
				mFichAdjDarde.put("PATH", pathFichero);
				mFichAdjDarde.put("CAM_AGE_FIC_NOM", nombreFichero);
				// The attachment content is the PDF byte array returned by emitirDarde under
				// "DARDE".
				mFichAdjDarde.put("FICHERO", oDarde);
				List lstFichAdjDarde = new ArrayList();
				lstFichAdjDarde.add(mFichAdjDarde);

				utilServDemAgenda.enviarMensajeAgendaTutor_ConAdjunto(m_iip, null, idMensaje, idPK, idDemPK, hDatosMensaje, m_isu,lstFichAdjDarde);
	      } //FIN BUCLE
	  } catch (Exception e) {
	      myLog.error(e + " enviarMensajesAvisoConDarde(List alListaDemandasDARDO). Excepción. " + e);
	  } 	
  }  
  
  /**
   * Produces the DARDE PDF for one person, found by document type, number and letter.
   * SrvEmitirDarde gathers the data for a one-element list. Errors are then checked in order:
   * process errors, person errors, demand errors, then data generation, where IRDEM0021 is
   * tolerated. After that the report is generated and exported as PDF. The returned map always has
   * an ERRORES key, and the bytes go under "DARDE" only on success. When they are not null,
   * rutaPlantilla replaces the first template and paramAdicionales are merged into the first
   * parameter map.
   */
  public java.util.Map emitirDarde(String tipDoc,String numDoc,String letDoc,String rutaPlantilla,java.util.Map paramAdicionales)throws Exception {
		Map mResult = new HashMap();
		try {
			if (myLog.isInfoEnabled()) {
				myLog.info("::emitirDarde :: INICIO: ");
				myLog.info("tipo: " + tipDoc);
				myLog.info("numero: " + numDoc);
				myLog.info("letra: " + letDoc);
			}
			InfoPfs oInfoPfs = new InfoPfs();
			oInfoPfs.put("CAM_PFS_TIP_DOC", tipDoc);
			oInfoPfs.put("CAM_PFS_NUM_DOC", numDoc);
			oInfoPfs.put("CAM_PFS_LET_DOC", letDoc);
			List lstDemId = new ArrayList();
			lstDemId.add(oInfoPfs);
			HashMap hDatos = new HashMap();
			hDatos.put("listaIdDem",lstDemId);
			InfoProceso ip = new InfoProceso("DEM","EMITIR_DARDE","","EMITIR_LISTA_DARDE",m_isu);
			ip.addDatos(hDatos);
			SrvEmitirDarde srvEmiDar = new SrvEmitirDarde(ip,m_isu,null);
			ip = (InfoProceso) srvEmiDar.realizaAccion();
			// The result keys are cast without checks; a missing list or map raises an exception
			// that the Throwable catch turns into an ERRORES entry.
			Map mRes = (Map) ip.getDatos(0);
			List aListaInfoPfs = (List) mRes.get("listaInfoPfs");
			List aListaInfoDem = (List) mRes.get("listaInfoDem");
			List aListaInfoEntGes = (List) mRes.get("listaInfoEntGes");
			List aListaModelosDarde = (List) mRes.get("listaModelosDarde");
			List aListaHuellasDarde = (List) mRes.get("listaHuellasDarde");
			Map mParFunInt = (Map) mRes.get("parFunInt");
			String vincNomDemSer = (String) mParFunInt.get("vincNomDemSer");
			String vincDifDemSer = (String) mParFunInt.get("vincDifDemSer");
			InfoPfs mResInfoPfs = (InfoPfs) aListaInfoPfs.get(0);
			List lResInfoPfsErr = (List) mResInfoPfs.get("ERRORES");
			InfoDem mResInfoDem = null;
			// Starts as an empty list so the check below passes when no demand was returned.
			List lResInfoDemErr = new ArrayList();
			if (aListaInfoDem != null && !aListaInfoDem.isEmpty()) {
				mResInfoDem = (InfoDem) aListaInfoDem.get(0);
				lResInfoDemErr = (List) mResInfoDem.get("ERRORES");
			}
			InfoError infoError = ip.getMapaMsgErrores();
			if (infoError != null && !infoError.isEmpty()) {
				// The process error map's CAM_ERR list is returned as is, before person or demand
				// errors are looked at.
				mResult.put("ERRORES", (List) infoError.get("CAM_ERR"));
				return mResult;
			}
			if (!lResInfoPfsErr.isEmpty()) {
				mResult.put("ERRORES", lResInfoPfsErr);
				return mResult;
			}
			if (!lResInfoDemErr.isEmpty()) {
				mResult.put("ERRORES", lResInfoDemErr);
				return mResult;
			}
			List lErr = new ArrayList();
			Map mDatDarde = UtilesDemDarde.generarDatosDARDE((ArrayList) aListaInfoDem,
			 (ArrayList) aListaInfoPfs, (ArrayList) aListaInfoEntGes,
			 aListaModelosDarde, aListaHuellasDarde, new Fecha().toString(),
			 vincNomDemSer, vincDifDemSer, m_isu, lErr);
			// IRDEM0021 is tolerated only as the first entry; for example, ["IRDEM0021"] goes on
			// to the report, while ["ERX","IRDEM0021"] returns at once.
			if (!lErr.isEmpty() && !lErr.get(0).equals("IRDEM0021")) {
				mResult.put("ERRORES", lErr);
				return mResult;
			}
			List lstPlantillas = (List) mDatDarde.get("PLANTILLAS");
			if (rutaPlantilla != null) {
				lstPlantillas.set(0, rutaPlantilla);
				if (myLog.isInfoEnabled())
					myLog
				.info("::emitirDarde :: Cambio en Plantillas: "
						+ lstPlantillas);
			}
			List lstParams = (List) mDatDarde.get("PARAMETROS");
			if (paramAdicionales != null) {
				((Map) lstParams.get(0)).putAll(paramAdicionales);
			}
			ip = new InfoProceso(null);
			// The generator's input is built slot by slot from 0 to 10. The null entries keep the
			// later slots in place: parameters at 0, data at 1, templates at 6.
			ArrayList lstDatosInforme = new ArrayList();
			lstDatosInforme.add(0, lstParams);
			lstDatosInforme.add(1, mDatDarde.get("DATOS"));
			lstDatosInforme.add(2, null);
			lstDatosInforme.add(3, null);
			lstDatosInforme.add(4, new Boolean(false));
			lstDatosInforme.add(5, new Boolean(true));
			lstDatosInforme.add(6, lstPlantillas);
			lstDatosInforme.add(7, "\u00d1\u00d1");
			lstDatosInforme.add(8, new Boolean(false));
			lstDatosInforme.add(9, null);
			lstDatosInforme.add(10, null);
			ip.addDatos(lstDatosInforme);
			GeneradorInformes geninf = FactoriaInformes.getGeneradorInformes();
			InfoProceso resultInforme = geninf.generaInformes(ip, (SesionUsuario)m_isu);
			geninf.remove();
			if (resultInforme == null) {
				lErr.add("ERADM0291");
			} else if (resultInforme.getMapaMsgErrores() != null
					&& !resultInforme.getMapaMsgErrores().isEmpty()) {
				lErr.add("ERADM0291");
			} else {
				// The first report in the first result list is exported; it is taken as the single
				// DARDE document for this person.
				List listaInformes = (List) ((List) resultInforme.getDatos()
						.get(0)).get(0);
				JasperPrint resultado = ((AlmacenInforme) listaInformes.get(0))
				.getInforme();
				try {
					// An export failure adds ERAGE0028 instead of throwing, and the method goes on
					// to return the error list.
					byte[] byteArrayInforme = ExportadorServidor.exporta(resultado,"pdf");
					mResult.put("DARDE", byteArrayInforme);
					mResult.put("ERRORES", new ArrayList());
					return mResult;
				} catch (Exception e) {
					lErr.add("ERAGE0028");
				}
			}
			if (!lErr.isEmpty()) {
				// The tolerated IRDEM0021 is dropped, so only the real failure codes are returned.
				if (lErr.contains("IRDEM0021")) {
					lErr.remove("IRDEM0021");
				}
				mResult.put("ERRORES", lErr);
			}
			return mResult;
		} catch (Throwable te) {
			myLog.error("::emitirDarde::", te);
			List mErr = new ArrayList();
			mErr.add(te.getMessage());
			mResult.put("ERRORES", mErr);
			return mResult;
		}
	}
  
  /** Realiza el envío del mensaje a la agenda
   *
   * @param alListaDemandasDARDO List con las demandas de la entrada
   */
  private void enviarMensaje(List alListaDemandasDARDO){
    // Sends message 1183 to each demand's TUTORES list with the same fields as the DARDO notice,
    // without an attachment. An exception ends the loop and is only logged.
    if(myLog.isDebugEnabled()) myLog.debug("enviarMensaje");
    UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
    try
    {

      for(int i=0; i<alListaDemandasDARDO.size(); i++){
        InfoDem oInfoDem = (InfoDem) alListaDemandasDARDO.get(i);
        if(myLog.isDebugEnabled()) myLog.debug("enviarMensaje::Recuperada demanda " + oInfoDem);
        ArrayList alTutores = (ArrayList) oInfoDem.get("TUTORES");
        if(myLog.isDebugEnabled()) myLog.debug("enviarMensaje::Tutores a enviar " + alTutores);

        String idDemPK = (String)oInfoDem.get("CAM_PFS_COD");
        if(myLog.isDebugEnabled()) myLog.debug("enviarMensaje::Codigo PFS " + idDemPK);
        BigDecimal idPK = new BigDecimal(idDemPK);
        BigDecimal idMensaje = new BigDecimal("1183");
        if(myLog.isDebugEnabled()) myLog.debug("enviarMensaje::id del Mensaje " + idMensaje);
        HashMap hDatosMensaje = new HashMap();
        hDatosMensaje.put("CAM_DEM_IDE_DEM",(String)oInfoDem.get("CAM_DEM_IDE_DEM"));
        hDatosMensaje.put("CAM_PFS_NOM_COMP",(String)oInfoDem.get("CAM_PFS_NOM_COMP"));
        // Like the attachment variant, this takes the first pending renewal; an empty schedule
        // throws and ends the loop in the catch.
        HashMap hProxReno = (HashMap)((ArrayList)oInfoDem.getProximaRenovacion()).get(0);
        hDatosMensaje.put("CAM_DEM_FEC_PRO_REN_SIC",(String)hProxReno.get("CAM_DEM_FEC_PRO_REN_SIC"));
        if(myLog.isDebugEnabled()) myLog.debug("enviarMensaje::Parametros del mensaje " + hDatosMensaje);
     	utilServDemAgenda.enviarMensajeAgendaTutor(m_iip,alTutores,idMensaje,idPK,idDemPK,hDatosMensaje,m_isu);

      }
    }
    catch(Exception e){
      myLog.error(e + "enviarMensaje(List alListaDemandasDARDO). Excepción." +e);
    }
  }
}

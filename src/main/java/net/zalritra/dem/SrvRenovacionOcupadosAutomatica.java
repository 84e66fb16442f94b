/*
 * Renews, in a batch run, the demands of employed jobseekers that a demand façade query returns,
 * handling each demand in its own user transaction and querying again after every pass until the
 * stop test ends the loop. realizaAccion runs the batch only for the process name
 * RENOVACION_AUTO_OCUPADOS. procesarRenovacionOcupadosAutomatica enriches each demand with person
 * data, rejects it when a rule check fails, adds special group "20", fills the renewal fields,
 * calculates the next renewal and saves it. It then commits or rolls back. After the loop it
 * groups the renewed demands by inserting managing entity, sends each entity an agenda message
 * with a text attachment, and hands the renewed list to SrvEmitirDarde. It also writes a
 * TOTAL/OK/KO summary into m_iip, which every method shares with m_isu: m_iip collects errors and
 * output data, and m_isu is passed to every façade call.
 */
package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.T3Util;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FachadaAgenda;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.comunicaciones.ComunicacionesException;
import net.intermediacion.comunicaciones.SicasWatchDog;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoMensaje;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.obj.UtilesInfo;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

public class SrvRenovacionOcupadosAutomatica implements InterfaceAcciones
{

  /**
   * Every debug call is guarded by isDebugEnabled, so the log strings, which print whole demand
   * objects, are only built when debug logging is on.
   */
  Logger myLog = Logger.getLogger(this.getClass());
  /**
   * Holds the process name that realizaAccion dispatches on. The same object collects error
   * messages, information messages and summary data, and is returned to the caller.
   */
  protected InterfaceInfoProceso m_iip = null;
  /**
   * User session passed to every façade, query and agenda call; it also supplies the managing
   * entity ids written into each renewal and the path where attachment files are written.
   */
  protected InterfaceSesionUsuario m_isu = null;

  /**
   * Only stores both references and checks neither; a null m_iip fails on the first call of
   * realizaAccion.
   */
  public SrvRenovacionOcupadosAutomatica(InterfaceInfoProceso iip,
    InterfaceSesionUsuario isu)
  {
    this.m_iip = iip;
    this.m_isu = isu;
  }

  /**
   * Any process name other than RENOVACION_AUTO_OCUPADOS returns m_iip untouched. An exception
   * thrown by the batch, including the one rethrown after ERR_BATCH_GENERAL is recorded, is caught
   * here and adds ERDEM0002, so a failed run ends with both errors in m_iip and is still returned
   * normally.
   */
  public InterfaceInfoProceso realizaAccion()
  {
    try
    {
      String sProceso = m_iip.getProceso();
      if (myLog.isDebugEnabled())
        myLog.debug("Servidor de Renovaci\u00f3n de Demandantes Ocupados. Proceso: " + sProceso);

      // A null process name throws here and lands in the catch below, which reads getProceso again
      // for the log line.
      if (sProceso.equals("RENOVACION_AUTO_OCUPADOS"))
      {
        if (myLog.isDebugEnabled())
          myLog.debug("Va a procesar! 007");
        return procesarRenovacionOcupadosAutomatica();
      }
    } catch (Exception e)
    {
      myLog.error(e + "realizaAccion(). Excepci\u00f3n." + "\n m_iip.getProceso():"
        + m_iip.getProceso());
      m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
    }
    if (myLog.isDebugEnabled())
      myLog.debug("Informacion del proceso devuelto" + m_iip);
    return m_iip;
  }

  /**
   * Renueva automáticamente las demandas de los demandantes ocupados pendientes de renovación.
   * @throws Exception
   * @return
   */
  private InterfaceInfoProceso procesarRenovacionOcupadosAutomatica()
    throws Exception
  {
    // One UserTransaction is looked up once and reused for every demand. Each iteration begins it
    // and ends it with a commit or a rollback, so demands never share a transaction.
    UserTransaction ut = null;
    EJBFachadaDemanda fachada = null;

    UtilesServidorDem utilServDem = new UtilesServidorDem();
    ArrayList aDemandas = new ArrayList();

    // iTotal and sTotal are declared outside the try so that the outer catch can report them. If
    // the failure comes before the first query, TOTAL and KO are "0".
    int iTotal=0;
    String sTotal = "0";
    // Failed demands collected here become the attachment of the final message. hDemandasError
    // below keeps it to one entry per person.
    List listaDemandasErrorRenoDisc = new ArrayList();

    try
    {
        // The run stops before any query or transaction when UtilesReglas.conexionTuxedo() is true
        // and SicasWatchDog.getTuxedo() is false. Only ERR_BATCH_SENSE_COMUNIC is recorded, and
        // fachada is still null, so the finally block has nothing to release.
        if ((UtilesReglas.conexionTuxedo())&&(!SicasWatchDog.getTuxedo()))
        {
            m_iip.getMapaMsgErrores().addError("ERR_BATCH_SENSE_COMUNIC");
            return m_iip;
        }

        boolean errorComunicaciones = false;
        InitialContext context = new InitialContext();
        ut = (UserTransaction) context.lookup("javax.transaction.UserTransaction");

      // Obtenemos la lista de demandas a procesar
      fachada = FactoriaDemanda.getFachadaDemanda();
      // The same call with the same arguments is repeated after every pass. Demands renewed in a
      // pass drop out of its result, and failed ones stay in it.
      aDemandas = (ArrayList) fachada.consultarDemRenovacionAutomaticaDemandantesOcupados(1000, m_isu,"DEM","RENOVACION_AUTO_OCUPADOS");

      if (myLog.isDebugEnabled()) myLog.debug("Lista de demandas: " + aDemandas);


      List listaDemandasRenovadas = new ArrayList();
      List listaDemandasErrorRenovadas = new ArrayList();

      // Keyed by CAM_PFS_COD. A person who fails several times, in one pass or across passes, is
      // counted once in KO and listed once in the attachment.
      HashMap hDemandasError = new HashMap();
       //Mapa donde recogeremos las demandas de las que hemos tenido alg\u00fan error

      //Numero de demandas rechazadas
      int iDemNoOK = 0;
      // Counts successful demands across all passes, not just the first query, which is why the
      // summary may widen iTotal.
      int iDemOK = 0;
      if(aDemandas != null)
      {
        // iTotal starts as the size of the first query, while iDemOK grows across every batch. The
        // summary below compares the two.
        iTotal=aDemandas.size();
        sTotal = iTotal+"";
      }

      //Realizamos las renovaciones
      if ((aDemandas !=null)&&(aDemandas.size() > 0))
      {
        // Pass number, used only in log messages.
        int k = 0;
        // Each pass processes one batch and then queries again. The loop ends on an empty or null
        // result, or when the new batch has no more rows than the demands that failed in the pass.
        while ((aDemandas !=null)&&(aDemandas.size() > 0))
        {
          k++;
          // Snapshots taken before the pass. The stop test after the re-query uses them to count
          // how many demands failed in this pass.
          int iDemOKAntes = iDemOK;
          int iTamPasada = aDemandas.size();
          if (myLog.isDebugEnabled())  {
            myLog.debug("Transaccion n\u00ba:" + k);
          }
          List listaDemandasDarde = new ArrayList();

          for (int i = 0; i < aDemandas.size(); i++)
          {
            InfoDem oInfoDem = (InfoDem)aDemandas.get(i);
            try
            {
              // From here on every exit of the iteration either commits, rolls back or reaches the
              // catch, which rolls back.
              ut.begin();

              if (myLog.isDebugEnabled())  {
                myLog.debug("Transaccion " + k + " + iteracion " + i);
              }

              if (myLog.isDebugEnabled())  {
                myLog.debug("Informaci\u00f3n de Demanda" + oInfoDem);
              }

              // It is never changed in this method, so calcularProximaRenovacion always receives
              // false.
              boolean discapacidadEspecial = false;
              String sFechaInicioCalculo = null;
              //Obtenemos la fecha de inicio de c\u00e1lculo de la pr\u00f3xima prevista de renovaci\u00f3n
              //y a partir de esa fecha inicio generamos las fechas de renovaci\u00f3n

              ArrayList aFechasProximaRenovacion = (ArrayList) oInfoDem.getProximaRenovacion();

              // The calculation starts from the date of the first next-renewal entry, or from the
              // system date when the demand has no entries.
              if (aFechasProximaRenovacion != null && aFechasProximaRenovacion.size() > 0)
              {
                HashMap hm = (HashMap) aFechasProximaRenovacion.get(0);
                sFechaInicioCalculo = (String) hm.get("CAM_DEM_FEC_PRO_REN_SIC");
              }
              else
              {
                sFechaInicioCalculo = UtilesServidorReglas.getFechaSistemaAsString();
              }

              // A new person façade is obtained for each demand and removed in the finally, so the
              // bean is released even when the lookup throws.
              EJBFachadaPersonaFisica fachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
              InfoPfs oInfoPfs = null;
              try {
                oInfoPfs = fachadaPfs.consultaPersonaFisicaCompleta(m_isu,(String)oInfoDem.get("CAM_PFS_COD"));
              } finally {
                fachadaPfs.remove();
              }

              // The document fields are copied onto the demand before the rule check and the save,
              // both of which receive oInfoDem.
              oInfoDem.put("CAM_PFS_TIP_DOC", oInfoPfs.get("CAM_PFS_TIP_DOC"));
              oInfoDem.put("CAM_PFS_NUM_DOC", oInfoPfs.get("CAM_PFS_NUM_DOC"));
              oInfoDem.put("CAM_PFS_LET_DOC", oInfoPfs.get("CAM_PFS_LET_DOC"));

              // A true result rejects the demand. It is recorded as an error once per person, its
              // transaction is rolled back, and no renewal field is written.
              if (utilServDem.elinimarRenoDiscaOcupAutAdm(m_iip,m_isu,oInfoDem,sFechaInicioCalculo,oInfoPfs))
              {
                //Si ha encontrado algún error lo recogemos para incluirlo en el archivo adjunto del mensaje
                String per_cod=(String)oInfoDem.get("CAM_PFS_COD");

                if (!hDemandasError.containsKey(per_cod)){
                  hDemandasError.put(per_cod, oInfoDem);
                  if (myLog.isDebugEnabled()) myLog.debug("Error recogido de demanda por InfoDem");
                  listaDemandasErrorRenovadas.add(oInfoDem);

                  listaDemandasErrorRenoDisc.add(oInfoDem);//Lista para adjuntar en el mensaje
                }
                // Rollback is attempted only when transaccionActiva reports an active transaction,
                // which it checks against the error map of m_iip.
                if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))  ut.rollback();
                continue;
              }


              // Comprobar si hay accion de sellado intensivo

              HashMap accionSelladoIntensivo =  UtilesDem.comprobarAccionSelladoIntensivo(
                  m_iip.getInterfaceTV(),(ArrayList)oInfoDem.getAccionesControl(),sFechaInicioCalculo);

              // With an intensive-stamp action, the first next-renewal entry is marked with state
              // "2" and the start date moves on. For example, with entries dated A and B, A is
              // marked and the calculation starts from B. With a single entry, it is marked and
              // the system date is used.
              if (accionSelladoIntensivo != null)
              {
                if (aFechasProximaRenovacion != null && aFechasProximaRenovacion.size() > 1)
                {
                  ((Map)aFechasProximaRenovacion.get(0)).put("CAM_ESTADO","2");

                  HashMap hm = (HashMap) aFechasProximaRenovacion.get(1);
                  sFechaInicioCalculo = (String)hm.get("CAM_DEM_FEC_PRO_REN_SIC");
                }
                else
                {
                  if (aFechasProximaRenovacion != null && aFechasProximaRenovacion.size() > 0)
                    ((Map)aFechasProximaRenovacion.get(0)).put("CAM_ESTADO","2");
                  sFechaInicioCalculo = UtilesServidorReglas.getFechaSistemaAsString();
                }
              }

              // A null collection here makes the add below throw, and the demand fails through the
              // per-iteration catch.
              List aColectivosEspeciales = (List)oInfoDem.getColectivosEspeciales();

              if (myLog.isDebugEnabled())  {
                myLog.debug("Lista colectivos especiales cargada");
              }
              //-- Anadir el colectivo especial "Ocupados".
              if (!UtilesInfo.contieneValor(aColectivosEspeciales,"20","CAM_DEM_COD_COL_ESP"))
              {
                HashMap hm = new HashMap();
                hm.put("CAM_DEM_COD_COL_ESP","20");
                hm.put("CAM_DEM_FEC_COL_ESP",UtilesServidorReglas.getFechaSistemaAsString());
                hm.put("CAM_ESTADO","3");
                aColectivosEspeciales.add(hm);
              }
              String sFechaPrevistaRenovacion = null;
              //Cargamos la información de la  pr\u00f3xima renovaci\u00f3n
              aFechasProximaRenovacion = (ArrayList) oInfoDem.getProximaRenovacion();

              if (aFechasProximaRenovacion != null && aFechasProximaRenovacion.size() > 0){
                  HashMap hm = (HashMap) aFechasProximaRenovacion.get(0);
                  sFechaPrevistaRenovacion = (String)hm.get("CAM_DEM_FEC_PRO_REN_SIC");//Fecha prevista

              }
              else{

                  sFechaPrevistaRenovacion = UtilesServidorReglas.getFechaSistemaAsString();
              }

              //Establecemos los datos de la renovaci\u00f3n automatica
              oInfoDem.put("CAM_DEM_UAG_REN",m_isu.getCodigoUAGEntidadGestora());
              oInfoDem.put("CAM_DEM_ID_ENT_GES_REN",m_isu.getIdEntidadGestora());
              oInfoDem.put("CAM_DEM_ACC_REN","07");//Datos de las renovaciones autom\u00e1ticas
              oInfoDem.put("CAM_DEM_MED_REN","3"); //MEDIO DE RENOVACION AUTOMATICA

              String horaAct;
              Fecha oFechaActual = new Fecha();
              oInfoDem.put("CAM_DEM_FEC_REA_REN", UtilesServidorReglas.getFechaSistemaAsString());
              oInfoDem.put("CAM_DEM_FEC_PRE_REN", sFechaPrevistaRenovacion);
              // Hour and minute are zero-padded to two digits and joined as HHmm. For example,
              // 9:05 gives "09" and "05", which become "0905".
              horaAct=new Integer(oFechaActual.getHora()).toString();
              if (horaAct.length()<2) {
                String horaActAux="0"+horaAct;
                horaAct=horaActAux;
              }
              String minutoAct=new Integer(oFechaActual.getMinuto()).toString();
              if (minutoAct.length()<2) {
                String minutoActAux="0"+minutoAct;
                minutoAct=minutoActAux;
              }
              String oHoraActual =horaAct+minutoAct;
              oInfoDem.put("CAM_DEM_HOR_DAR", oHoraActual);
              //realizar el calculo de la proxima renovacion automatica
              HashMap hmDatosProximaRenovacion= utilServDem.calcularProximaRenovacion(m_iip,m_isu,oInfoDem,discapacidadEspecial,sFechaInicioCalculo,oInfoPfs);

              // Both the stored period and the next-renewal list are overwritten with the
              // calculated ones once the update check has read the previous ones.
              boolean bProcedeActualizar = procedeActualizarFechasRenovacion(oInfoDem,hmDatosProximaRenovacion);
              oInfoDem.put("CAM_DEM_ULT_PER_REN_CAL",hmDatosProximaRenovacion.get("PER_RENOV"));
              oInfoDem.setProximaRenovacion((ArrayList)hmDatosProximaRenovacion.get("GRP_PROX_RENOV"));


              // Comprobacion para verificar que la fecha de renovaci\u00f3n autom\u00e1tica caluclada
              // es siempre futura.
              String tipoDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
              // Only document types E and W get the future-date check. A null document type throws
              // and fails the demand through the catch.
              if(tipoDoc.equals("E") || tipoDoc.equals("W"))
              {
                if (myLog.isDebugEnabled()) myLog.debug("************ Extranjeros fase 3b Validaci\u00f3n renovaci\u00f3n automatica desde procesos online ");
                ArrayList aFechasProxRenoAux = (ArrayList) hmDatosProximaRenovacion.get("GRP_PROX_RENOV");
                int j= 0;

                if (myLog.isDebugEnabled()) myLog.debug("************ realizarRenovacion:  aFechasProxRenoAux " + aFechasProxRenoAux);
                String sEstado= null;
                boolean encontrado = false;
                Fecha fFechaProxReno = null;
                // First search: the first entry with state "3". The continue skips j++, and
                // because encontrado is now true the loop ends with j on the matching entry.
                while(j<aFechasProxRenoAux.size() && !encontrado)
                {
                  sEstado = (String)((HashMap)aFechasProxRenoAux.get(j)).get("CAM_ESTADO");
                  encontrado = ((sEstado.equals("3"))?true:false);
                  if(encontrado)
                  {
                    fFechaProxReno = new Fecha((String)((HashMap)aFechasProxRenoAux.get(j)).get("CAM_DEM_FEC_PRO_REN_SIC"));
                    continue;
                  }
                  j++;
                }

                // Fallback search: the first entry with state "0", used only when no entry has
                // state "3".
                if(!encontrado)
                {
                  j=0;
                  while(j<aFechasProxRenoAux.size() && !encontrado)
                  {
                    sEstado = (String)((HashMap)aFechasProxRenoAux.get(j)).get("CAM_ESTADO");
                    encontrado = ((sEstado.equals("0"))?true:false);
                    if(encontrado)
                    {
                      fFechaProxReno = new Fecha((String)((HashMap)aFechasProxRenoAux.get(j)).get("CAM_DEM_FEC_PRO_REN_SIC"));
                      continue;
                    }
                    j++;
                  }
                }
                Fecha fechaSistema = new Fecha();
                fechaSistema.ponerHoraMinutoSegundo(0,0,0);
                fFechaProxReno.ponerHoraMinutoSegundo(0,0,0);

                // fFechaComparacion is the same object as fechaSistema, not a copy, so both names
                // refer to today truncated to midnight.
                Fecha fFechaComparacion = fechaSistema;
                fFechaComparacion.ponerHoraMinutoSegundo(0,0,0);
                if (myLog.isDebugEnabled()) myLog.debug("************ Fecha de proxima renovacion calculada " + fFechaProxReno);
                if (myLog.isDebugEnabled()) myLog.debug("************ Fecha Actual " + fechaSistema);

                // Both sides are truncated to midnight before comparing. A result of zero or less
                // rejects the demand, so a calculated date equal to today is rejected as well.
                if (fFechaProxReno.comparaFechas(fFechaComparacion) <=0)
                {
                  if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))
                    ut.rollback();

                  if (myLog.isDebugEnabled()) myLog.debug(" La fecha calculada de proxima renovacion es anterior a la del proceso ");
                  String per_cod=(String)oInfoDem.get("CAM_PFS_COD");
                  if (!hDemandasError.containsKey(per_cod)){
                    hDemandasError.put(per_cod, oInfoDem);
                    if (myLog.isDebugEnabled()) myLog.debug("Error recogido de demanda por InfoDem");
                    listaDemandasErrorRenovadas.add(oInfoDem);
                    // add para el mensaje
                    listaDemandasErrorRenoDisc.add(oInfoDem);
                  }
                  continue;
                }
              }

              //Si procede actualizar las fechas de renovaci\u00f3n, se a\u00f1ade a la lista de demandas del DARDE
              if (bProcedeActualizar)
              {
                listaDemandasDarde.add(oInfoDem);
              }
              //Actualizar los datos de la renovacion
              if (myLog.isDebugEnabled())  {
                myLog.debug("Ejecucion de la Modificacion de las Renovaciones");
              }
              // The saved demand replaces oInfoDem. Its error list decides between rollback and
              // commit.
              oInfoDem = fachada.modificarRenovacion(oInfoDem,m_isu);

              //Si la modificación ha dado un fallo vamos a generar un error
              if (oInfoDem.getErrores() != null && !oInfoDem.getErrores().isEmpty()) {
                if(utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))
                      ut.rollback();
                //Si ha encontrado algún error lo recogemos para incluirlo en el archivo adjunto del mensaje
                String per_cod=(String)oInfoDem.get("CAM_PFS_COD");
                if (!hDemandasError.containsKey(per_cod)){
                      hDemandasError.put(per_cod, oInfoDem);
                      if (myLog.isDebugEnabled()) myLog.debug("Error recogido de demanda por InfoDem");
                      listaDemandasErrorRenovadas.add(oInfoDem);
                      listaDemandasErrorRenoDisc.add(oInfoDem);//Lista para adjuntar en el mensaje
                }

              } else {
                // The demand counts as renewed and iDemOK grows even when transaccionActiva
                // reports no active transaction and no commit runs.
                if (utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))
                    ut.commit();
                  //Si estamos aquí porque se ha realizado todo bien
                listaDemandasRenovadas.add(oInfoDem);
                iDemOK++;
              }

            } catch(Exception e ) {
              // errorComunicaciones is only set here. Every exception, of whatever kind, is
              // treated as a failure of this demand alone, and the pass goes on with the next one.
              if (e instanceof ComunicacionesException)
                  errorComunicaciones = true;

              //Si salta la excepción hay que generar un error para poder mandar el mensaje final
              myLog.error(e + "procesarRenovacionOcupadosAutomatica(). Excepci\u00f3n(1)."
                          + "\n oInfoDem:" + oInfoDem
                          + "\n i:" + i);
              if(utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))
                ut.rollback();
              //Si ha encontrado algún error lo recogemos para incluirlo en el archivo adjunto del mensaje
              String per_cod=(String)oInfoDem.get("CAM_PFS_COD");
              if (!hDemandasError.containsKey(per_cod)){
                hDemandasError.put(per_cod, oInfoDem);
                if (myLog.isDebugEnabled()) myLog.debug("Error recogido: " + e.getMessage());
                listaDemandasErrorRenovadas.add(oInfoDem);
                listaDemandasErrorRenoDisc.add(oInfoDem);//Lista para adjuntar en el mensaje
              }
              continue;
            }

          }
          //Se vuelven a consultar las demandas pendientes
          aDemandas = (ArrayList) fachada.consultarDemRenovacionAutomaticaDemandantesOcupados(1000, m_isu,"DEM","RENOVACION_AUTO_OCUPADOS");
          if(aDemandas != null)
          {
            // The demands that failed in this pass stay pending. Once the re-query returns no more
            // rows than that count, the run stops.
            if( aDemandas.size() <= iTamPasada - (iDemOK - iDemOKAntes)) {
              // Example: a pass of 5 with 3 commits leaves 2 failures. A re-query of 2 rows ends
              // the run, since 2 <= 5 - 3, while a re-query of 4 rows starts another pass.
              aDemandas =null;
            }
          }
        }
      }

      //Ahora vamos a mandar un mensaje a la entidad gestora insertadora de cada demanda
      if (!listaDemandasRenovadas.isEmpty())
      {
        Map hListaDemandasEG = agruparDemandasEG(listaDemandasRenovadas);
        enviarMensaje(hListaDemandasEG);
      }

      // Runs even when no demand was renewed. The result of SrvEmitirDarde is kept only in ip, and
      // nothing from it is copied into m_iip.
      InfoProceso ip = new InfoProceso("DEM","EMITIR_DARDE","","EMITIR_LISTA_DARDE",m_isu);
      HashMap hDatosPantalla = new HashMap();
      hDatosPantalla.put("listaIdDem",listaDemandasRenovadas);
      ip.addDatos(hDatosPantalla);
      ip = (InfoProceso)new SrvEmitirDarde(ip,m_isu,null).realizaAccion();


      HashMap hmFi;
      // Example for the summary: 10 demands in the first query with 3 distinct failed persons
      // gives TOTAL 10, OK 7 and KO 3. When later batches processed more demands than the first
      // query returned, the total is widened first.
      if (iDemOK + hDemandasError.size() > iTotal) {
        iTotal = iDemOK + hDemandasError.size();
        sTotal = iTotal+"";
      }
      // When every counted demand succeeded, TOTAL and OK carry the same value and no KO entry is
      // added.
      if(iTotal == iDemOK){
        if (myLog.isDebugEnabled()) myLog.debug("procesarRenovacionOcupadosAutomatica(), han ido todas bien");
        m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
        hmFi = new HashMap();
        hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
        hmFi.put("TOTAL",sTotal);
        hmFi.put("OK",sTotal);
        m_iip.addDatos(hmFi);
      }else if(iTotal > iDemOK){
        if (myLog.isDebugEnabled()) myLog.debug("procesarRenovacionOcupadosAutomatica(), NO han ido todas bien");
        // The KO summary and attachment are added only when failures were recorded. If the counts
        // differ but the list is empty, no summary data is added.
        if (!listaDemandasErrorRenoDisc.isEmpty()){
          if (myLog.isDebugEnabled()) myLog.debug("procesarRenovacionOcupadosAutomatica() Prepara el adjunto para el msj de finalizacion");
          hmFi = new HashMap();
          hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
          UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda ();
          // hmFi is replaced by the map that crearAdjuntoMensajeDemandas returns, and the entries
          // below go into that map.
          hmFi = uServDemAge.crearAdjuntoMensajeDemandas(listaDemandasErrorRenoDisc,"CAM_DEM_CAU_SIT_ACT",m_iip,m_isu);
          m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
          hmFi.put("TOTAL",sTotal);
          iDemNoOK = hDemandasError.size();
          // OK is the total minus the number of distinct failed persons. Example: TOTAL 10 with 3
          // persons in hDemandasError gives OK "7" and KO "3".
          hmFi.put("OK",Integer.toString((iTotal - iDemNoOK)));
          hmFi.put("KO",Integer.toString(iDemNoOK));          
          hmFi.put("ATTACH",".El llistat d'aquests registres est\u00e0 disponible en el fitxer adjunt a aquest missatge");
          m_iip.addDatos(hmFi);
        }
      }
    } catch (Exception e )
    {
      // Reached when an exception escapes the per-demand handling, for example from a query or the
      // final messages. Any transaction still active is rolled back, the whole total is reported
      // as KO, and the exception is rethrown to realizaAccion.
      myLog.error(e + "procesarRenovacionOcupadosAutomatica(). Excepci\u00f3n(2).");
      if(utilServDem.transaccionActiva(ut, m_iip.getMapaMsgErrores()))
            ut.rollback();
      m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
      HashMap hmFi = new HashMap();
      hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
      hmFi.put("TOTAL",sTotal);
      hmFi.put("KO",sTotal);
      m_iip.addDatos(hmFi);
      throw e;
    }
    finally
    {
      // The demand façade is released on every exit, including the rethrow. It is null only on the
      // early return when communication is down.
      if (fachada!=null)
        fachada.remove();
    }
    return m_iip;
  }

/**
 * Builds the text "\n      " followed by the person's document and name fields. For example,
 * tipDoc D, numDoc 123, letDoc Z and name N with no surnames give "\n      D-123-Z, N\n". It then
 * sends predefined agenda message 1105 to the session's managing entity, using that text as both
 * subject and body parameter.
 */
private void comunicarError(InterfaceSesionUsuario m_isu, InfoDem oInfoDem) throws Exception
{
  if (myLog.isDebugEnabled())  {
    myLog.debug("Preparando msj para AGENDA");
  }

  InfoMensaje infoM = new InfoMensaje();
  HashMap asunto = new HashMap();
  String identificadorPersona = (String)oInfoDem.get("CAM_PFS_COD");

  ArrayList aPfs = new ArrayList();
  ConsultasPfs lconsultasPfs = new ConsultasPfs();
  ArrayList aPerCod= new ArrayList();
  aPerCod.add(identificadorPersona);
  // A non-null result must hold at least one person, since only the entry at index 0 is read. A
  // null result leaves the text as the indent alone.
  aPfs = (ArrayList)lconsultasPfs.consultaMultipleNombresPfsPorId(m_iip,m_isu,aPerCod);
  String contenidoMensaje ="\n      ";

  String tipDoc = null;
  String numDoc = null;
  String letDoc = null;
  String nombre = null;
  String apellido1 = null;
  String apellido2 = null;

  if (aPfs!=null){
      InfoPfs oInfoPfs= (InfoPfs)aPfs.get(0);
      tipDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
      numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
      letDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
      nombre = (String)oInfoPfs.get("CAM_PFS_NOM");
      apellido1 = (String)oInfoPfs.get("CAM_PFS_APE_1");
      apellido2 = (String)oInfoPfs.get("CAM_PFS_APE_2");

          if (tipDoc != null) contenidoMensaje += tipDoc;
          if (numDoc != null) contenidoMensaje += "-" + numDoc;
          if (letDoc != null) contenidoMensaje += "-" +letDoc;
          if (apellido1 != null) contenidoMensaje += " " + apellido1;
          if (apellido2 != null) contenidoMensaje += " " +apellido2;
          // The closing newline is written only when a name is present.
          if (nombre != null) contenidoMensaje += ", " +nombre+ "\n";
  }

  asunto.put("CAM_DEM_IDE_DEM",contenidoMensaje);
  ArrayList alEntidadGestora = new ArrayList();
  alEntidadGestora.add(m_isu.getIdEntidadGestora());
  infoM.setIdMensajePredefinido(new BigDecimal("1105"));
  infoM.setDestinatarios(alEntidadGestora);
  infoM.setParametrosAsunto(asunto);
  infoM.setParametrosTexto(asunto);

  FachadaAgenda agenda = new FachadaAgenda(m_isu, infoM);
  agenda.enviarMensaje();
  if (myLog.isDebugEnabled())  {
    myLog.debug("Mensaje error mandado correctamente a la agenda");
  }

}

  //Procedimiento que nos informa si procede actualiza la pr\u00f3xima renovaci\u00f3n o no
  private boolean procedeActualizarFechasRenovacion(InfoDem oInfoDem, HashMap hmDatosProximaRenovacion) throws NumberFormatException
  {
    ArrayList aFechasProximaRenovacion = (ArrayList) oInfoDem.getProximaRenovacion();
        if (aFechasProximaRenovacion != null && aFechasProximaRenovacion.size() > 1)
        {
          String periodoRenovCalc = (String)hmDatosProximaRenovacion.get("PER_RENOV");
          String periodoRenovCalcAnt = (String)oInfoDem.get("CAM_DEM_ULT_PER_REN_CAL");
          if (periodoRenovCalcAnt != null && periodoRenovCalcAnt.equals(periodoRenovCalc))
            return false;
          else
            return true;
        }
        return true;
  }

  //Metodo que a partir de una lista de objetos infoDem obtiene un mapa con el identificador de la entidad gestora
  //como clave y las demandas de las que se trata como colección
  private Map agruparDemandasEG(List aInfoDem)
  {
    HashMap retorno = new HashMap();
    for (int i = 0; i < aInfoDem.size(); i++)
    {
      InfoDem infoDem     = (InfoDem) aInfoDem.get(i);
      String  idEG        = (String) infoDem.get("CAM_DEM_ID_ENT_GES_IA");
      if (retorno.containsKey(idEG))
      {
        List aInfoDemAux = (List) retorno.get(idEG);
        aInfoDemAux.add(infoDem);
        // Re-stores the same list object; the add above already changed it in place.
        retorno.put(idEG,aInfoDemAux);
      } else
      {
        List aInfoDemAux = new ArrayList();
        aInfoDemAux.add(infoDem);
        retorno.put(idEG, aInfoDemAux);
      }
    }
    if (myLog.isDebugEnabled()) {
      myLog.debug("+++infoDem agrupado" + retorno);
    }
    return retorno;
  } //agruparDemandasEG

  /**
    * Metodo que va a enviar un mensaje de la lista de demandas a cada una de las entidades gestoras que la
    * inserto mediante al agenda
    * @param hInfoDemEG
    */
  private void enviarMensaje(Map hInfoDemEG)
  {
    try{
      Iterator idEG= hInfoDemEG.keySet().iterator();
      String pathUsuario=m_isu.getPath();
      String formatoFic="yyyyMMddHHmmss";
      UtilesServidorDemAgenda utilServDemAgenda=new UtilesServidorDemAgenda();

      while (idEG.hasNext()) {
        String idEGIns=(String)idEG.next();
        try {
        Entidades entidad=new Entidades();
        // The id used as map key is turned into the entity code that prefixes the file name.
        String codEGIns=entidad.obtenerCodigoEntidadGestora(idEGIns);
        List aInfoDem=(List)hInfoDemEG.get(idEGIns);

        String fechaActual=UtilesServidorReglas.getFechaSistemaAsString();
        String fechaActualFic=utilServDemAgenda.obtenerFechaFormato(fechaActual,formatoFic);
        String nombreFichero=codEGIns+"_"+fechaActualFic+".txt";
        String pathFichero=pathUsuario+"/"+nombreFichero;

        ArrayList aPerCod= new ArrayList();
        String codPer=null;
        InfoPfs oInfoPfs=null;
        for (int i=0;i<aInfoDem.size();i++) {
              InfoDem oInfoDem= (InfoDem)aInfoDem.get(i);
              codPer=(String)oInfoDem.get("CAM_PFS_COD");
              aPerCod.add(codPer);
        }

        ArrayList aPfs = new ArrayList();
        ConsultasPfs lconsultasPfs = new ConsultasPfs();
        // One lookup per entity covers all its persons. A null result is treated as an empty list,
        // which produces an empty file and a count of "0".
        aPfs = (ArrayList)lconsultasPfs.consultaMultipleNombresPfsPorId(m_iip,m_isu,aPerCod);
        if (myLog.isDebugEnabled())  {
          myLog.debug("aPfs"+aPfs);
        }
        String tipDoc = null;
        String numDoc = null;
        String letDoc = null;
        String nombre = null;
        String apellido1 = null;
        String apellido2 = null;
        int numeroDemandas=0;
        String contenidoFichero="";
        if (aPfs==null){
            aPfs=new ArrayList();
        }
        if (myLog.isDebugEnabled())  {
          myLog.debug("aPfs"+aPfs);
        }
        for (int i=0;i<aPfs.size();i++) {
            oInfoPfs= (InfoPfs)aPfs.get(i);
            tipDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
            numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
            letDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
            nombre = (String)oInfoPfs.get("CAM_PFS_NOM");
            apellido1 = (String)oInfoPfs.get("CAM_PFS_APE_1");
            apellido2 = (String)oInfoPfs.get("CAM_PFS_APE_2");

            if (tipDoc != null) contenidoFichero += tipDoc;
            if (numDoc != null) contenidoFichero += "-" + numDoc;
            if (letDoc != null) contenidoFichero += "-" +letDoc;
            if (apellido1 != null) contenidoFichero += " " + apellido1;
            if (apellido2 != null) contenidoFichero += " " +apellido2;
            // Every line ends with CR LF, written after the name when there is one.
            if (nombre != null) contenidoFichero += ", " +nombre;
            contenidoFichero += "\r\n";
            // The count sent as CAM_DEM_NUM_DEM is the number of persons the lookup returned,
            // which can differ from the number of demands in the group.
            numeroDemandas++;
        }
        if (myLog.isDebugEnabled())  {
          myLog.debug("contenido fichero "+contenidoFichero);
        }
        // The write result is only logged; the message is sent whatever it returns.
        int res=T3Util.escribeFichero("usuarios",pathFichero,contenidoFichero);
        if (myLog.isDebugEnabled())  {
          myLog.debug("resultado escritura de fichero "+res);
        }

        ArrayList aEG = new ArrayList();
        BigDecimal idMensaje = new BigDecimal("210");
        aEG.add(idEGIns);
        HashMap hDatosMensaje =new HashMap();
        hDatosMensaje.put("CAM_DEM_NUM_DEM",new Integer(numeroDemandas).toString());
        utilServDemAgenda.enviarMensajeAgendaFicheroAdjunto(m_iip,aEG,idMensaje,hDatosMensaje,nombreFichero,pathFichero,m_isu);
        }catch (Exception e)
        {
          myLog.error(e + "enviarMensaje(Map hInfoDemEG). Excepci\u00f3n."
                      + "\n idEGIns:" + idEGIns);
        }

      }
    }catch (Exception e)
    {
      myLog.error(e + "enviarMensaje(Map hInfoDemEG). Excepci\u00f3n."
                  + "\n hInfoDemEG:" +hInfoDemEG);
    }
  } // FIN enviar mensaje


 /**
   * Metodo que va a enviar un mensaje de la lista de demandas a cada una de las entidades gestoras que la
   * inserto mediante al agenda
   * @param hInfoDemEG
   */
  private void enviarMensajeCodigo(Map hInfoDemEG, String codigoMensaje)
  {
    try{
      Iterator idEG= hInfoDemEG.keySet().iterator();
      String pathUsuario=m_isu.getPath();
      String formatoFic="yyyyMMddHHmmss";
      UtilesServidorDemAgenda utilServDemAgenda=new UtilesServidorDemAgenda();

      while (idEG.hasNext()) {
        String idEGIns=(String)idEG.next();
        Entidades entidad=new Entidades();
        String codEGIns=entidad.obtenerCodigoEntidadGestora(idEGIns);
        List aInfoDem=(List)hInfoDemEG.get(idEGIns);

        String fechaActual=UtilesServidorReglas.getFechaSistemaAsString();
        String fechaActualFic=utilServDemAgenda.obtenerFechaFormato(fechaActual,formatoFic);
        String nombreFichero=codEGIns+"_"+fechaActualFic+".txt";
        String pathFichero=pathUsuario+"/"+nombreFichero;

        ArrayList aPerCod= new ArrayList();
        String codPer=null;
        InfoPfs oInfoPfs=null;
        for (int i=0;i<aInfoDem.size();i++) {
              InfoDem oInfoDem= (InfoDem)aInfoDem.get(i);

              codPer=(String)oInfoDem.get("CAM_PFS_COD");
              aPerCod.add(codPer);
        }

        ArrayList aPfs = new ArrayList();
        ConsultasPfs lconsultasPfs = new ConsultasPfs();
        aPfs = (ArrayList)lconsultasPfs.consultaMultipleNombresPfsPorId(m_iip,m_isu,aPerCod);

        String tipDoc = null;
        String numDoc = null;
        String letDoc = null;
        String nombre = null;
        String apellido1 = null;
        String apellido2 = null;
        int numeroDemandas=0;
        String contenidoFichero="";
        if (aPfs==null){
            aPfs=new ArrayList();
        }

        for (int i=0;i<aPfs.size();i++) {
            oInfoPfs= (InfoPfs)aPfs.get(i);
            tipDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
            numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
            letDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
            nombre = (String)oInfoPfs.get("CAM_PFS_NOM");
            apellido1 = (String)oInfoPfs.get("CAM_PFS_APE_1");
            apellido2 = (String)oInfoPfs.get("CAM_PFS_APE_2");

            if (tipDoc != null) contenidoFichero += tipDoc;
            if (numDoc != null) contenidoFichero += "-" + numDoc;
            if (letDoc != null) contenidoFichero += "-" +letDoc;
            if (apellido1 != null) contenidoFichero += " " + apellido1;
            if (apellido2 != null) contenidoFichero += " " +apellido2;
            // CR LF is appended only together with a name, so for a person without a name the next
            // person's data continues on the same line.
            if (nombre != null) contenidoFichero += ", " +nombre+ '\r' + '\n';
            numeroDemandas++;
        }

        T3Util.escribeFichero("usuarios",pathFichero,contenidoFichero);

        ArrayList aEG = new ArrayList();
        BigDecimal idMensaje = new BigDecimal(codigoMensaje);
        aEG.add(idEGIns);
        HashMap hDatosMensaje =new HashMap();
        hDatosMensaje.put("CAM_DEM_NUM_DEM",new Integer(numeroDemandas).toString());
        utilServDemAgenda.enviarMensajeAgendaFicheroAdjunto(m_iip,aEG,idMensaje,hDatosMensaje,nombreFichero,pathFichero,m_isu);

      }
    }catch (Exception e)
    {
        myLog.error(e + "enviarMensaje(Map hInfoDemEG). Excepci\u00f3n."
                + "\n hInfoDemEG:" +hInfoDemEG); e.printStackTrace();
    }
  } // FIN enviar mensaje

}

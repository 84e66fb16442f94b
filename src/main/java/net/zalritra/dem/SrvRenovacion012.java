/*
 * Runs a direct renewal of a demand as a single request. A CONSULTA call first looks up the person
 * and the demand and checks that renewal is allowed. It then prepares the next-renewal dates and
 * warnings and, if no error was raised, performs the modification step in the same call. The steps
 * pass state through the process object m_iip, whose first data map (datos(0)) is rebuilt after
 * the lookup and after the renewal, and through instance fields such as oInfoDemDatos,
 * lbExisteLocal and hProxRenovacion. This makes the order fixed: consultaReno, then
 * prepararTransferenciaConsulta, then renovacionDirecta. Outcomes reach the caller mainly as codes
 * in the process's error, warning and informative maps; demands inscribed in the user's CA are
 * renewed through a local helper, others through a remote facade call, and a successful renewal
 * may then be billed and get a DARDO record.
 */
package net.zalritra.dem;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.agenda.FachadaAgenda;
import net.intermediacion.agenda.FachadaGestorCom;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoMantRegFact;
import net.obj.InfoMensaje;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.adm.accesoDatos.mantRegFact.SiRegFact;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.FactoriaErrores;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * CASO DE USO DEM012 - Renovar demanda
 * 
 */
public class SrvRenovacion012 implements InterfaceAcciones
{
	/**
	 * Logger keyed to the runtime class; most diagnostics below are guarded by isDebugEnabled or
	 * isInfoEnabled, so their message strings are only built when that level is on.
	 */
	Logger myLog = Logger.getLogger(this.getClass());

  /** TV */
  InterfaceTV  interTV = null; 

  // RECURSOS GENERALES
  
  /** Info Proceso */
  InterfaceInfoProceso m_iip;
  
  /** Informacion de usuario */
  InterfaceSesionUsuario m_isu;
	
  /** Contexto de la sesion */
  SessionContext m_sc;

  /** Datos de la demanda */
  InfoDem oInfoDemDatos = null;

  /** Datos de la persona fisica */
  InfoPfs oInfoPfsDatos = null;

  /** Fecha Actual */
  Fecha fFechaSistema = null;

  /** Lista de fechas de prox renovacion */
  ArrayList aFechasProxRenoAux;
  
  /** Fecha de Prox Renovacion */
  String fechaRenovacion = "";

  /** Fecha de Prox Renovacion */
  String fechaPrevProxRen = "";  
  
  /** Informacion de la prox Renovacion */
  HashMap hProxRenovacion = new HashMap();

  /** Indica si la demanda existe en local */
  boolean lbExisteLocal = false;
      
  /** Indica si se debe emitir un Evento DARDO */
  boolean m_emitirDarde = false;
  
  /** Datos completos de la persona fisica */
  InfoPfs oInfoPfsCompleta = null;
  

  /** Constructor con parametros (CU). */
  public SrvRenovacion012(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc)
  {
    // The constructor stores its collaborators and reads the value table from the process object,
    // so _iip must be non-null because getInterfaceTV is called on it directly.
    this.m_iip=_iip;
	  this.m_isu=_isu;
	  this.m_sc = _sc;
    this.interTV = m_iip.getInterfaceTV();
    	
    try
    {
      // fFechaSistema is truncated to midnight so that later comparisons against it, such as the
      // permit-expiry check, compare days rather than times of day. renovacionDirecta later
      // replaces it with an untruncated Fecha, and validaRequisitosRenovacion truncates it again
      // before use.
      fFechaSistema = new Fecha();
      fFechaSistema.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
    }
    catch (Exception e)
    {
      // A failure here is not rethrown: the object is still built, ERDEM0002 goes into the error
      // map, and fFechaSistema may be left null for the later steps.
      myLog.error("SrvRenovacionDirecta(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc). Excepción.", e);
	    m_iip.getMapaMsgErrores().addError("ERDEM0002");
    }
  } //constructor


  /** Pone todas las acciones en marcha */
  public InterfaceInfoProceso realizaAccion() 
  {
    // Only the CONSULTA key does any work; any other key returns m_iip unchanged. A null key
    // throws at equals, and the catch below turns that into ERDEM0002.
    String accion = null;
	  try
    {
	  	if(myLog.isDebugEnabled()) myLog.debug("en renovacion ");
      accion = m_iip.getClave();
      if(myLog.isDebugEnabled()) myLog.debug("en renovacion " + accion);
    	if(accion.equals("CONSULTA")) 
      {
    		// procesarConsulta replaces datos(0) with a fresh map holding infoPfs and infoDem, so
    		// mConsRenDem below is that new map, not the screen map received on entry.
    		m_iip = procesarConsulta();
		
		    // Only the error map stops the flow here, and the key is still CONSULTA at that point;
		    // warnings and informative messages added by the lookup do not prevent the renewal.
		    if(!(m_iip.getMapaMsgErrores()==null || m_iip.getMapaMsgErrores().isEmpty() ))
          return m_iip;
             
    		// The key is switched before the checks below, so the process object leaves this call
    		// keyed MODIFICACION whether the renewal then succeeds, fails or is skipped.
    		m_iip.setClave("MODIFICACION");
    		  
        //Informo el campo de la pantalla automaticamente con los datos de la demanda local 
        Map mConsRenDem = (Map)m_iip.getDatos(0);
    		InfoDem oInfoDem = (InfoDem)mConsRenDem.get("infoDem");
          
        //Guardo una copia de los datos iniciales del objeto de intercambio
        InfoDem mConsRenDemAnt = new InfoDem();
        mConsRenDemAnt.putAll(oInfoDem);

        Map mInfoPfs = (Map)mConsRenDem.get("infoPfs");
    		// Both ERRORES lists must exist. A null list throws and ends in ERDEM0002, and a
    		// non-empty list returns m_iip without renewing and without adding any message here.
    		List lErrInfoPfs = (List)mInfoPfs.get("ERRORES");
    		List lErrInfoDem = (List)oInfoDem.get("ERRORES");
    		if(lErrInfoPfs.isEmpty() && lErrInfoDem.isEmpty())
        { 
          // This local Fecha shadows the midnight field, so the stored renewal date comes from the
          // current moment; completarReno later writes the same three fields again from its own
          // new Fecha.
          Fecha fFechaSistema = new Fecha();
          oInfoDem.put("CAM_DEM_FEC_REA_REN", fFechaSistema.toString()); 
    		  oInfoDem.put("CAM_DEM_ACC_REN", "10"); 
    		  oInfoDem.put("CAM_DEM_MED_REN", "6"); 
        
          List lProxRen = (List)oInfoDem.get("AGR_DEM_PRO_REN_SIC");
          
          //Calcula la fecha menor de la proxima renovacion prevista
          if (lProxRen == null)
          {
            lProxRen = new ArrayList();
          }
          // Entry 0 seeds the minimum, so at least one entry is needed. An empty list throws here,
          // and the outer catch adds ERDEM0002 and returns m_iip.
          String strFec = (String)((Map)lProxRen.get(0)).get("CAM_DEM_FEC_PRO_REN_SIC");
          Fecha fec = new Fecha(strFec);
          Fecha fecProRenNue = new Fecha(strFec);

          if (myLog.isInfoEnabled())
          {
            myLog.info("\nfecha: " + fec);
            myLog.info("\nfecha ren nue: " + fecProRenNue);
          }
          // Linear scan for the earliest date: a later entry replaces the current minimum only
          // when it is strictly earlier, so ties keep the first. For entries of 15 March, 1
          // February and 20 April, fecProRenNue ends as 1 February.
          for (int j = 1; j < lProxRen.size(); j++)
          {
            strFec = (String)((Map)lProxRen.get(j)).get("CAM_DEM_FEC_PRO_REN_SIC");
            fec = new Fecha(strFec);
            
            if(fec.comparaFechas(fecProRenNue) < 0)
              fecProRenNue = fec;

            if (myLog.isInfoEnabled())
            {
              myLog.info("\nfecha: " + fec);
              myLog.info("\nfecha ren nue: " + fecProRenNue);
            }
            
          } 

          // The minimum is stored in short form as CAM_DEM_FEC_PRE_REN_NUE. renovacionDirecta
          // passes it to realizarRenovacion or renovarRemoto, and validaRequisitosRenovacion uses
          // it as the date to validate against.
          oInfoDem.put("CAM_DEM_FEC_PRE_REN_NUE", fecProRenNue.getFechaCorta());
        
    		  // mConsRenDem already is datos(0), so these puts update that map in place, and
    		  // addDatos hands the same map to the process object again.
    		  mConsRenDem.put("infoDem", oInfoDem);
          mConsRenDem.put("infoDem_ant", mConsRenDemAnt);
    		  m_iip.addDatos(mConsRenDem);
             		      
          // The modification step runs within the same call, so one CONSULTA request both checks
          // and performs the renewal.
          return procesarModificacion();
        }
      }
	  }
	  catch(Exception e)
    {
    	// Any exception in the steps above, including the empty next-renewal list, is reported
    	// only as ERDEM0002, and m_iip is returned with whatever data the failing step left in it.
    	myLog.error("realizaAccion(). Excepción.\n" + " m_iip.getClave():" + m_iip.getClave(), e);
    	m_iip.getMapaMsgErrores().addError("ERDEM0002");
	  }
	  return m_iip;
  } //realizaAccion


  /** Operamos con la informacion de Consulta */
  private InterfaceInfoProceso procesarConsulta()
  {
	  // Runs the lookup, then the date preparation. Both report through the error map, and their
	  // boolean results are not read, so realizaAccion decides from the map alone.
	  try
	  {
      if(myLog.isDebugEnabled()) myLog.debug("Entrada en procesarConsulta");

	  	// consultaReno must run first because it fills oInfoDemDatos, oInfoPfsDatos and
	  	// lbExisteLocal and rebuilds datos(0), all of which prepararTransferenciaConsulta reads.
	  	consultaReno();
	  	prepararTransferenciaConsulta();

      if(myLog.isDebugEnabled()) myLog.debug("+++++++++++IIP Resultante ---> "+m_iip.getDatos());
      if(myLog.isDebugEnabled()) myLog.debug("Salida de procesarConsulta");
	  }
	  catch(Exception e)
    {
	  	myLog.error("procesarConsulta(). Excepción.\n" + " m_iip.getDatos():" + m_iip.getDatos(), e);
	  }
	  return m_iip;
  } //procesarConsulta


  /** Consulta la informacion de la demanda y de la persona fisica */
  private boolean consultaReno() throws Exception
  {
    if(myLog.isDebugEnabled()) myLog.debug("consultaReno");

	  // bRetorno tracks whether renewal may continue, but each failure also lands in oInfoError,
	  // and the later blocks and the callers test that map.
	  boolean  	bRetorno		= true;
    EJBFachadaDemanda ejbFachadaDem = null;
    
	  oInfoDemDatos			= new InfoDem();
	  oInfoPfsDatos 		= new InfoPfs();
    // oInfoError is the process's own error map, so every addError below reaches realizaAccion
    // without being returned.
    InfoError oInfoError = m_iip.getMapaMsgErrores();
    String indBloAgr			= null;

    try
    {
      // Consultar datos Pfs
      HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
      InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
      // Consulta la Pfs para obtener el CAM_PFS_COD
		  ConsultasPfs consultasPfs = new ConsultasPfs();
		  // consultaPfs takes the screen's person data and returns the record used from here on;
		  // that record supplies CAM_PFS_COD and the document type, number and letter read below.
		  oInfoPfsDatos = consultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);
    
      // FactoriaErrores copies errors carried on the person record into screen errors in
      // oInfoError, so a problem with the person blocks the demand checks that follow.
      FactoriaErrores factoria = new FactoriaErrores(oInfoPfsDatos, oInfoError, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
	    factoria.getReglasErroresEECC().traduceAErroresPantalla();

      if(myLog.isDebugEnabled()) myLog.debug("InfoERROR" + oInfoError);
	    String proceso = m_iip.getProceso();
	    if(Debug.isMensajeEnabled()) Debug.mensaje("proceso: " + proceso);
            
	    if(Debug.isMensajeEnabled()) Debug.mensaje("OINFOPFSDATOS: "+oInfoPfsDatos);
	    if(Debug.isMensajeEnabled()) Debug.mensaje("***********************  Proces renovacio directa ******************: " + proceso);

    }
    catch (Exception e)
    {
      myLog.error("consultaReno(). Excepción(1).\n" + " m_iip.getDatos(0):" + m_iip.getDatos(0), e);
      oInfoError.addError("CAM_ERR", "ERDEM0002");
      bRetorno = false;
    }

    try
	  {
      // The demand checks run only when the person step raised no error. Otherwise oInfoDemDatos
      // stays the empty InfoDem created above and is still passed to comprobacionesErrores.
      if(oInfoError.isEmpty())
      {
        //Se obtiene una referencia remota al Session Bean Fachada Demanda
	      ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			  
			  // Comprobar si Pfs esta en Local
		    String tipoDocumento = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
		    String numeroDocumento = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
		    String letraDocumento = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");

        // lbExisteLocal is reset on every lookup. It ends true only when the local facade finds
        // the demand and CAM_DEM_EST_DEM is not T, O or H; those states are handled as if no local
        // demand existed, which leads to ERDEM0081.
        lbExisteLocal = false;

        try
        {
          if(myLog.isDebugEnabled()) myLog.debug("Consulta en Local");

			    oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento, 
            letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());
			    lbExisteLocal = oInfoDemDatos.getExiste();
          if(lbExisteLocal)
          {
            String estadoDemandaLocal = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
            if(estadoDemandaLocal.equals("T") || estadoDemandaLocal.equals("O") || estadoDemandaLocal.equals("H"))
              lbExisteLocal = false;
          }
		    }
		    catch(Exception e)
        {
		      myLog.error("consultaReno(). Excepción(2).\n" + " oInfoPfsDatos:" + oInfoPfsDatos, e);
           // A failed local lookup adds a generic error but leaves bRetorno as it was, and
           // lbExisteLocal keeps any value read before the failure.
           oInfoError.addError("ERROR GENERAL DATOS");
        } 

        if(lbExisteLocal)
        {
          String estadoDemandaLocal = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
          
          if(estadoDemandaLocal.equals("N")) //Nulo
          {
            //La inscripcion no se puede producir 
            myLog.warn("ERROR E2");
            oInfoError.addError("ERDEM0078");
            bRetorno = false;
          }
          else {
            String codSitAdmLocal = (String)oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT");
            
            //Exclamacion E5
            boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, m_isu);
            // E5 applies only to a demand inscribed in the user's CA whose current administrative
            // situation is anything other than A. The message gets, in this order, the situation
            // description, the cause description, the situation start date and the entity code
            // joined to its description.
            if(bRetorno && esDemInscCA && !codSitAdmLocal.equals("A"))
            {
              //Informa de una situacion inconsistente de la demanda en local.
              myLog.warn("ERROR E5");
              //Obtener descripcion situacion de la demanda
              String descSitAdmLocal = interTV.getElemento("TCOSITDE", codSitAdmLocal, "");
              String cauSitAdmLocal = (String)oInfoDemDatos.get("CAM_DEM_CAU_SIT_ACT");
              String descCauSitAdmLocal = interTV.getElemento("CAUSITDE", cauSitAdmLocal, "");
              String fecIniSitAdmLocal = (String)oInfoDemDatos.get("CAM_DEM_FEC_INI_SAD");
              String egInsAdsLocal = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_IA");
              
              //Descripcion EG
              String idEGInsAdsLocal = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA");
              String descEGInsAdsLocal = interTV.getElemento("IDENTIGEST", idEGInsAdsLocal, "");
              String descEGLocal = egInsAdsLocal + " - " + descEGInsAdsLocal;
              
              ArrayList valores = new ArrayList();
              valores.add(0, descSitAdmLocal);
              valores.add(1, descCauSitAdmLocal);
              valores.add(2, fecIniSitAdmLocal);
              valores.add(3, descEGLocal);
              oInfoError.addError("ERDEM0323", valores);
              
              bRetorno = false;
            }
          }
        }
        else {
          // La inscripcion no se puede producir
          oInfoError.addError("ERDEM0081");
          bRetorno = false;
        }


		    // Comprobar PIN
	      HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
        // datos(0) is still the caller's screen map here, because it is only replaced in the
        // finally block.
        InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
			  
	      // The PIN is checked only while bRetorno holds. A missing PIN on the demand and a PIN
	      // that differs from the screen's CAM_PFS_PIN raise the same ERDEM0431; neither clears
	      // bRetorno, so the error map is what stops the flow.
	      if(bRetorno)
	  	  {
		      if(oInfoDemDatos.get("CAM_CCAA_DEM_PIN") != null)
	  	  	{
	  	  	  String szPIN = (String)oInfoDemDatos.get("CAM_CCAA_DEM_PIN");
	  	  	  if(!szPIN.equals(oInfoPfsPantalla.get("CAM_PFS_PIN")))
	          {
	          	// El PIN introducido no coincide
			  		  oInfoError.addError("ERDEM0431");
		        }
          }
		      else
	  	  	{
	  	      // La CCAA no tiene definido un PIN
			  	  oInfoError.addError("ERDEM0431");
	        }
        }
	    } //if(OInfoError.isEmpty())

      InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
      InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
      UtilesServidorDem utilServDem = new UtilesServidorDem();
      // comprobacionesErrores runs whatever happened above and may add errors, warnings and
      // informative messages. Its result replaces bRetorno, so a false value set earlier does not
      // survive this line, and the next two checks therefore also require an empty error map.
      bRetorno = utilServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, null,
        m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());

      // Comprobación de existencia de Sellado Intensivo vigente
      if(bRetorno && oInfoError.isEmpty() && oInfoDemDatos != null && oInfoDemDatos.getExiste())
      {
        ArrayList aAccionesControl = (ArrayList)oInfoDemDatos.getAccionesControl();
        // comprobarAccionSelladoIntensivo returns the matching control action or null, and any
        // non-null result adds ERDEM0432. This overload takes no value table, unlike the call in
        // prepararTransferenciaConsulta.
        HashMap accionSelladoIntensivo = UtilesDem.comprobarAccionSelladoIntensivo(aAccionesControl, (new Fecha()).fechaAString());

        boolean bDemSegInt = (accionSelladoIntensivo != null)?true:false;
      
        if(bDemSegInt)
        {
          oInfoError.addError("ERDEM0432");
        }
      }


      if(bRetorno && oInfoError.isEmpty() && oInfoDemDatos != null && oInfoDemDatos.getExiste())
      {
        if(oInfoDemDatos.estaRenovacionNoPresBloqueada((new Fecha()).fechaAString()))
        {
        	// Renovación no presencial bloqueada
        	oInfoError.addError("ERDEM0466");
        }
      }

      // Notificar la recepcion de la comunicacion
      if ((oInfoError.isEmpty() || !oInfoError.contieneError("ERPFS0048")) && oInfoPfsDatos.get("CAM_PFS_COD")!=null)
      {
    	  FachadaGestorCom gestorcom = new FachadaGestorCom(m_isu);
        HashMap datos = new HashMap();
        // The managing-entity id comes from the found demand when there is one, and otherwise from
        // the session's generic entity.
        if(oInfoDemDatos != null && oInfoDemDatos.getExiste())
        {
          datos.put("CAM_DEM_ID_ENT_GES_IA", oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA"));
        }
        else {
          datos.put("CAM_DEM_ID_ENT_GES_IA", m_isu.getIdEntidadGestoraGenerica());
        }
    	  datos.put("CAM_PFS_COD", oInfoPfsDatos.get("CAM_PFS_COD"));
    	  datos.put("GCC_TIP_MED_CON", "316");
        myLog.debug("SrvRenovacion012: Se registra la comunicación recibida " + datos);
    	  GestorComunicaciones gc = new GestorComunicaciones();
        gestorcom.notificarRecepcion(gc, datos);
      }
	  }
	  catch(Exception e)
	  {
      bRetorno = false;
      myLog.error("consultaReno(). Excepción(5).\n" + 
        " m_iip.getDatos(0):" + m_iip.getDatos(0) + "\n" + 
		    " oInfoPfsDatos:" + oInfoPfsDatos, e);
      oInfoError.addError("CAM_ERR", "ERDEM0002");
	  }
	  finally
	  {
      //Se mantiene la consulta local en el MAISIP
		  m_iip.getDatos().clear();
  		HashMap hDatos = new HashMap();
  	  hDatos.put("infoPfs",oInfoPfsDatos);
  	  hDatos.put("infoDem",oInfoDemDatos);
	    if(myLog.isDebugEnabled()) myLog.debug("oInfoPfsDatos consultado"+oInfoPfsDatos);
	    if(myLog.isDebugEnabled()) myLog.debug("oInfoDemDatos consultado"+oInfoDemDatos);
	    m_iip.addDatos(hDatos); 
	    if(ejbFachadaDem != null) ejbFachadaDem.remove();
	  }

    return bRetorno;
  } //consultaReno


  /**
   * Prepara la salida con el objeto de intercambio a presentar
   * en la pantalla. Se comprueban valores contra la BD
   */
  private boolean prepararTransferenciaConsulta()
  {
    if(myLog.isDebugEnabled()) myLog.debug("prepararTransferenciaConsulta");
    
    boolean bRetorno = true;
    boolean recalculaPeriodos = false;
    
    HashMap hDatos;

    // Creamos un utilServidor
    UtilesServidorDem utilServDem = new UtilesServidorDem();
    // datos(0) is the map consultaReno just built. This method adds hProxRenovacion to it and
    // changes its infoDem in place, because oInfoDemDatos is that same object.
    hDatos = (HashMap)m_iip.getDatos(0);

    boolean discapacidadEspecial = false;
    // Caducidad del permiso de trabajo
    boolean caducado = false;
    try
    {
      InfoError oInfoError = m_iip.getMapaMsgErrores();

      // With errors already present, the method only sets the routing keys and stops;
      // realizaAccion then returns at its error check.
      if(!oInfoError.isEmpty())
      {
        myLog.warn("Errores ya introducidos" + oInfoError);
        hDatos.put("moduloDest", "DEM");
    		hDatos.put("accionDest", "");
        return false;
      }
      if (!lbExisteLocal)
      {
        return bRetorno;
      }
       
      if(myLog.isDebugEnabled()) myLog.debug("DMD_TRA_DIS_ESP "+interTV.getValor("DMD_TRA_DIS_ESP"));
      if(myLog.isDebugEnabled()) myLog.debug("oInfoDemDatos"+oInfoDemDatos);
      // Obtener el indicador de demanda con discapacidad particular
      if(interTV.getValor("DMD_TRA_DIS_ESP").equalsIgnoreCase("S"))
      {
        discapacidadEspecial = UtilesDem.esDemandaConDiscapacidadEspecial(oInfoDemDatos);
      }
      if(myLog.isDebugEnabled()) myLog.debug("discapacidadEspecial "+discapacidadEspecial);

      //Si no esta inscrita en la CA, saltar todas estas comprobaciones
      boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, m_isu);
      // A demand not inscribed in the user's CA skips the date recalculation and all warnings, and
      // renovacionDirecta later renews it through the remote path.
      if (!esDemInscCA)
      {
        return bRetorno;
      }

      //Obtenemos las fechas de proxima renovacion
      ArrayList aFechasProxRenoTablaAux = (ArrayList)oInfoDemDatos.getProximaRenovacion();
      // Realizo un clon para no modificar el Info
      ArrayList aFechasProxRenoTabla = (ArrayList)DeepClone.clone(aFechasProxRenoTablaAux);

      if(myLog.isDebugEnabled()) myLog.debug("Fechas Proxima Renovacion de InfoDem" + aFechasProxRenoTabla);

      HashMap proximaFechaRenovacion = aFechasProxRenoTabla.isEmpty() ? null : (HashMap)aFechasProxRenoTabla.get(0);
      //Calculamos las fechas de proxima renovacion
      hProxRenovacion = utilServDem.calcularProximaRenovacion(
        m_iip, m_isu, oInfoDemDatos, discapacidadEspecial, fFechaSistema.fechaAString(), null);

      // calcularProximaRenovacion reports its problems through the error map, which is tested
      // here. On success PER_RENOV must be a numeric string, because it is parsed below, and
      // GRP_PROX_RENOV must be a list.
      if(m_iip.getMapaMsgErrores().isEmpty())
      {
        if(myLog.isDebugEnabled()) myLog.debug("++++++++++++++++++++++++++hProxRenovacion --------> "+hProxRenovacion);
        int periodoRenoCalculado = Integer.parseInt((String)hProxRenovacion.get("PER_RENOV"));
        if(myLog.isDebugEnabled()) myLog.debug("++++++++++++++++++++++++++periodoRenoCalculado ---> "+periodoRenoCalculado);
        
        String ultPerRenCal = (String)oInfoDemDatos.get("CAM_DEM_ULT_PER_REN_CAL");
        if(myLog.isDebugEnabled()) myLog.debug("\n\nultPerRenCal: (original)   "+ultPerRenCal);
        
        if(myLog.isDebugEnabled()) myLog.debug("periodoCalculado (calcularProximaRenovacion):   "+periodoRenoCalculado+"\n\n");
            
        int periodoRenoTabla;
        // With no stored period, the calculated one is used as the table period. The two are then
        // equal, so only the list size and recalculaPeriodos decide the branch below.
        if (ultPerRenCal == null)
        {
          periodoRenoTabla = periodoRenoCalculado;
        } 
        else
        {
          periodoRenoTabla = Integer.parseInt(ultPerRenCal);      
        }
        if(myLog.isDebugEnabled()) myLog.debug("\n\nperiodoRenoTabla ---> "+periodoRenoTabla);
    
        ArrayList aFechasProxRenoPantalla = new ArrayList();

        //Comprobacion de Demandas con sellado intensivo
        if(myLog.isDebugEnabled()) myLog.debug("hProxRenovacion GRP_PROX_RENOV---> "+hProxRenovacion.get("GRP_PROX_RENOV"));
        //Obtenemos la lista de acciones de control
		    ArrayList aAccionesControl = (ArrayList)oInfoDemDatos.getAccionesControl();
        
        // Obtenemos el sellado intensivo
        HashMap accionSelladoIntensivo = UtilesDem.comprobarAccionSelladoIntensivo(m_iip.getInterfaceTV(), aAccionesControl, fFechaSistema.fechaAString());
  
        if(myLog.isDebugEnabled()) myLog.debug("\n\naFechasProxRenoTabla (Original) ---> "+aFechasProxRenoTabla);
        if(myLog.isDebugEnabled()) myLog.debug("\n\naFechasProxRenoTabla (Tamanyo) ---> "+aFechasProxRenoTabla.size());
        ArrayList aFechasProxReno;

        String codSitLab = (String)oInfoDemDatos.get("CAM_DEM_COD_SIT_LAB_ACT");
        if(myLog.isDebugEnabled()) myLog.debug("DiscapacidadEspecial:  "+discapacidadEspecial);
        if(myLog.isDebugEnabled()) myLog.debug("Situacion Laboral"+codSitLab);
      

        // Labour situation 01 or a special disability forces the calculated dates to replace the
        // stored ones.
        if(codSitLab.equals("01") || discapacidadEspecial)
        {
          //Situacion laboral: Ocupado o discapacidades particulares
          if(myLog.isDebugEnabled()) myLog.debug("Es ocupado o discapacitado" + codSitLab);
          recalculaPeriodos = true;
        }
      
        boolean cambioFechas = false;
        // The stored dates are kept only when there are at least two, either an intensive sealing
        // action applies or the period is unchanged, and no recalculation is forced. Example:
        // stored period 3, calculated 3, two stored entries, labour situation 02 and no special
        // disability keep the stored list; calculated 4 with no sealing action takes the
        // calculated list.
        if((aFechasProxRenoTabla.size()>1)&&(accionSelladoIntensivo != null || periodoRenoCalculado==periodoRenoTabla)&& !recalculaPeriodos)
        { 
          //Es una demanda con sellado intensivo o con el mismo periodo de renovacion
          //Pondremos solo el atributo Estado a '2' de la menor fecha seleccionada
          aFechasProxReno = (ArrayList)DeepClone.clone(aFechasProxRenoTabla);
          if(myLog.isDebugEnabled()) myLog.debug("aFechasProxReno" + aFechasProxReno);
          
          //Saco la menor entrada de la lista de Fechas de próxima renovación y 
          // le pongo el atributo CAM_ESTADO a '2'
          aFechasProxRenoAux = (ArrayList)aFechasProxReno.clone();
          HashMap hFechas = new HashMap();
          if (aFechasProxReno.size() > 0)
          {
            hFechas = (HashMap)aFechasProxReno.get(0);
          }  
          String fechaX = (String)hFechas.get("CAM_DEM_FEC_PRO_REN_SIC");  
          HashMap hFechaRenovacionAux = new HashMap();
          String fechaAux = new String();
          Fecha fX; Fecha fAux;
          int indicador = 0;
          // Finds the earliest entry by strict comparison, so among equal dates the first stays
          // selected, and indicador records its position. hFechas is the map inside
          // aFechasProxReno itself, so marking it changes that list directly.
          for (int i = 1; i < aFechasProxReno.size(); i++)
          {
            hFechaRenovacionAux = (HashMap)aFechasProxReno.get(i);
            fechaAux = (String)hFechaRenovacionAux.get("CAM_DEM_FEC_PRO_REN_SIC");
            fX = new Fecha(fechaX);
            fAux = new Fecha(fechaAux);
            if(fX.comparaFechas(fAux) > 0)
            {
              hFechas = hFechaRenovacionAux;
              fechaX = fechaAux;
              indicador = i;
            }
          }    
          // Only the earliest entry is marked with CAM_ESTADO 2; the other entries keep their
          // state.
          hFechas.put("CAM_ESTADO", "2");
      
          if(myLog.isDebugEnabled()) myLog.debug("indicador:"+indicador);
          if(myLog.isDebugEnabled()) myLog.debug("hFechas"+hFechas);
          //Guardamos la nueva fecha 
          aFechasProxReno.set(indicador, hFechas); 
        }
        else
        { 
          if(myLog.isDebugEnabled()) myLog.debug("Entro en cambio Fechas");

          // The calculated list becomes the working list while a deep clone of it is set on the
          // demand. The setProximaRenovacion call after this branch replaces that clone with the
          // working list.
          aFechasProxReno = (ArrayList)hProxRenovacion.get("GRP_PROX_RENOV");
                
          aFechasProxRenoAux = (ArrayList)aFechasProxReno.clone();
          //Hacemos un clon de la lista para usarlo en la pantalla
          aFechasProxRenoPantalla = (ArrayList)DeepClone.clone(aFechasProxReno);
          oInfoDemDatos.setProximaRenovacion(aFechasProxRenoPantalla);
          cambioFechas = true;
        }
          
        if(myLog.isDebugEnabled()) myLog.debug("CambioFechas  ---> "+cambioFechas); 
          
        if(myLog.isDebugEnabled()) myLog.debug("++++++++aFechasProxReno ---> "+aFechasProxReno);
        
        HashMap infoRenovacion = new HashMap();
        Fecha fFechaRenovacion = null;
        
        // The next renewal for the messages below is entry 1, not the earliest. With fewer than
        // two entries fFechaRenovacion stays null, and the date-based warnings are shown
        // whatever the dates (ARDEM0005 only for a permit that has not expired).
        if(aFechasProxReno.size() > 1)
        {
          infoRenovacion = (HashMap)aFechasProxReno.get(1);
          fFechaRenovacion = new Fecha((String)infoRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC"));
          fFechaRenovacion.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
          fechaPrevProxRen = fFechaRenovacion.fechaAString();
        }
        
        //Se establecen los campos nuevos de la demanda
        oInfoDemDatos.setProximaRenovacion(aFechasProxReno);
        // The stored period is replaced only when the calculated dates were adopted; otherwise the
        // original text, possibly null, is written back.
        if(cambioFechas)
          oInfoDemDatos.put("CAM_DEM_ULT_PER_REN_CAL", hProxRenovacion.get("PER_RENOV").toString());        
        else
          oInfoDemDatos.put("CAM_DEM_ULT_PER_REN_CAL", ultPerRenCal);
        oInfoDemDatos.put("numFecRenov", hProxRenovacion.get("NUM_FEC_RENOV"));
        oInfoDemDatos.put("perRenov", hProxRenovacion.get("PER_RENOV"));
        // hProxRenovacion goes into datos(0) so that renovacionDirecta can read the period fields
        // back from the screen map during the modification step.
        hDatos.put("hProxRenovacion", hProxRenovacion);
        m_iip.addDatos(oInfoDemDatos);

        if(fFechaRenovacion != null)
        {
          if(myLog.isDebugEnabled()) myLog.debug("++++++++Primera Fecha Proxima Renovación ---> "+fFechaRenovacion);
          else if(myLog.isDebugEnabled()) myLog.debug("++++++++No hay primera Fecha Proxima Renovación");
        }
        
        //MENSAJES INFORMATIVOS Y ADVERTENCIAS
  		  // MI: Mensaje de advertencia Fecha de fin de discapacidad anterior a fecha de proxima
		    //     renovación.
		    if(oInfoPfsDatos.get("CAM_PFS_FEC_FIN_DIS") != null)
        {  	
          // Date y añadimos 0 de hms
		      Fecha fFechaFinDisc = new Fecha((String)oInfoPfsDatos.get("CAM_PFS_FEC_FIN_DIS"));
		      fFechaFinDisc.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);

          //Si no tiene prox renovación tambien se muestra el mensaje
          if (fFechaRenovacion == null || fFechaFinDisc.comparaFechas(fFechaRenovacion) <= 0)
          {
    	  	  if(myLog.isDebugEnabled()) myLog.debug("++++++++MSG1++++++++");
            if(fFechaRenovacion != null) 			  
              if(myLog.isDebugEnabled()) myLog.debug("Resultado comparacion Fechas : " + (fFechaFinDisc.comparaFechas(fFechaRenovacion) <= 0));
            if(myLog.isDebugEnabled()) myLog.debug("Fecha de fin de discapacidad"+fFechaFinDisc);
            if(myLog.isDebugEnabled()) myLog.debug("Fecha de proxima renovacion"+fFechaRenovacion);

					  ArrayList valores = new ArrayList();
   					valores.add(oInfoPfsDatos.get("CAM_PFS_FEC_FIN_DIS"));
   					m_iip.getMapaMsgAdvertencias().addError("CAM_DEM_IND_INT", "ARDEM0002", valores);
			    }
    	  }
    
      	ArrayList aDiscapacidades = (ArrayList)oInfoDemDatos.getDiscapacidad();
        if(myLog.isDebugEnabled()) myLog.debug("aDiscapacidades"+aDiscapacidades);
        // getDiscapacidad must not return null here. A non-empty list with no CAM_DEM_DES_MAN
        // value adds ARDEM0003 without parameters.
        if(!aDiscapacidades.isEmpty() && oInfoDemDatos.get("CAM_DEM_DES_MAN")==null)
        {
		      if(myLog.isDebugEnabled()) myLog.debug("++++++++MSG2++++++++");
      	  m_iip.getMapaMsgAdvertencias().addError("ARDEM0003");
        }
          
        //AI: mensaje de advertencia para demanda con discapacidad especial
        if(myLog.isDebugEnabled()) myLog.debug("discapacidadEspecial ");
        // Repeats the flag and disability test from the top of the method; the warning carries the
        // value-table maximum DMD_NUM_MAX_REN_AUT_DIS.
        if(interTV.getValor("DMD_TRA_DIS_ESP").equalsIgnoreCase("S") && UtilesDem.esDemandaConDiscapacidadEspecial(oInfoDemDatos))
        {
		      if(myLog.isDebugEnabled()) myLog.debug("++++++++MSG3++++++++");
          ArrayList valores = new ArrayList();
          valores.add(interTV.getValor("DMD_NUM_MAX_REN_AUT_DIS"));
          m_iip.getMapaMsgAdvertencias().addError("ARDEM0004", valores);
        }
             
		    //Advertencias sobre la fecha de caducidad del permiso, si tiene valor distinto de nulo
		    if(oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM") != null)
        {
		      // C-MI: Date y añadimos 0 de hms
		      Fecha fFechaCadPermiso = new Fecha((String)oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM"));
		      fFechaCadPermiso.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
			          
			    // Expiry on or before today at midnight marks the permit as expired and adds
			    // ARDEM0006. That flag then suppresses ARDEM0005, so at most one of the two permit
			    // warnings is raised.
			    if(fFechaCadPermiso.comparaFechas(fFechaSistema) <= 0)
          {
	        	if(myLog.isDebugEnabled()) myLog.debug("++++++++MSG5++++++++");
			      caducado = true;
			      ArrayList valores = new ArrayList();
			      valores.add(oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM"));
			      m_iip.getMapaMsgAdvertencias().addError("CAM_DEM_IND_INT", "ARDEM0006", valores);
		      }

        	//Si la caducidad del permiso es posterior a la proxima renovacion
        	//o el permiso ha caducado saltamos el mensaje.
        	if(!caducado && (fFechaRenovacion == null || fFechaCadPermiso.comparaFechas(fFechaRenovacion) <= 0))
        	{
			      if(myLog.isDebugEnabled()) myLog.debug("++++++++MSG4++++++++");
				    ArrayList valores = new ArrayList();
				    valores.add(oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM"));
				    m_iip.getMapaMsgAdvertencias().addError("CAM_DEM_IND_INT", "ARDEM0005", valores);
				  }
        }
      }
      else
      {
        if(myLog.isDebugEnabled()) myLog.error("Error al calcular las fechas de la proxima renovacion");
        return false;
      }
      
    }
    catch(Exception e)
    {
      myLog.error("prepararTransferenciaConsulta(). Excepción.\n"+" oInfoDemDatos:"+oInfoDemDatos, e);
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
      bRetorno = false;
    }
    
    return bRetorno;
  }

	
  /** Llama a las respectivas acciones de modificacion de los datos de la renovacion */
  private InterfaceInfoProceso procesarModificacion()
  {
    try
    {
      // renovacionDirecta runs only when completarReno returns true, which it does unless an
      // exception occurs. prepararTransferenciaAlta runs regardless, so the result screen is
      // targeted even after a failed renewal, and the renewal's boolean is not read.
      if (completarReno()) {
        renovacionDirecta();
      }
      prepararTransferenciaAlta();
      
	    if(myLog.isDebugEnabled()) myLog.debug("Datos"+m_iip.getDatos());
	    if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
	    if(myLog.isDebugEnabled()) myLog.debug("***Salida de procesarModificacion*******************************************");
	    if(myLog.isDebugEnabled()) myLog.debug("********************************************************************");
    }
    catch(Exception e)
    {
      myLog.error("procesarModificacion(). Excepción.\n" + " m_iip.getDatos():" + m_iip.getDatos(), e);
    }
    return m_iip;
   } //procesarModificacion.


  /** Completa los campos necesarios con los parametros. */
  private boolean completarReno()
  {
    boolean bRetorno = true;
    if(myLog.isDebugEnabled()) myLog.debug("***************COMPLETAR RENOVACION***********************************");
    try
    {
      HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
      InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
      
      // Asignar en la demanda los valores de acceso dentro del CA
      Fecha fFechaSistema = new Fecha();
      // These are the same three values realizaAccion already wrote on this infoDem map; only the
      // renewal date is recomputed from a new Fecha.
      oInfoDemPantalla.put("CAM_DEM_FEC_REA_REN", fFechaSistema.toString()); 
      oInfoDemPantalla.put("CAM_DEM_ACC_REN", "10"); 
      oInfoDemPantalla.put("CAM_DEM_MED_REN", "6"); 
      
        if(myLog.isDebugEnabled()) myLog.debug("***************Guardar Fechas Proxima Renovacion*********************************");
        if(myLog.isDebugEnabled()) myLog.debug("***************Guardar periodo de renovacion*********************************");
        if(myLog.isDebugEnabled()) myLog.debug("***************Guardado************************");
      
      if(myLog.isDebugEnabled()) myLog.debug("DEM previo a inscripción" + oInfoDemPantalla);
    }
    catch(Exception e)
    {
      // Failure is only logged at debug level, and returning false skips renovacionDirecta without
      // adding an error code.
      myLog.debug(e+"completarReno(). Excepción."+
        "\n" + " m_iip.getDatos(0):" + m_iip.getDatos(0), e);
      bRetorno = false;
    }
    return bRetorno;
  }


  /** Operamos con la informacion de Mantenimiento */
  private boolean renovacionDirecta()
  {
    if(myLog.isDebugEnabled()) myLog.debug("renovacionDirecta");

    boolean bRetorno = true;
    UtilesServidorDem utilServDem = new UtilesServidorDem();
    EJBFachadaDemanda   ejbFachadaDem = null;
    InfoDem   oInfoDemPantalla=null;
    InfoPfs   oInfoPfsPantalla=null;

	  // Cleared first so that, if an exception occurs before it is reassigned, the finally block
	  // stores the screen demand instead.
	  oInfoDemDatos = null;

    try
    {
      //Se obtiene una referencia remota al Session Bean Fachada Demanda
      ejbFachadaDem = FactoriaDemanda.getFachadaDemanda(); 
    
      HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
      oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");

      //Obtenido de m_iip. Recuperar datos en pantalla antes de modificar
      InfoDem oInfoDem = (InfoDem)DeepClone.clone(oInfoDemPantalla);
      oInfoDemDatos = (InfoDem)DeepClone.clone(oInfoDemPantalla);
      
        oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
      if(myLog.isDebugEnabled()) myLog.debug("oInfoDemPantalla"+oInfoDemPantalla);
      // fFechaSistema is replaced by an untruncated Fecha; validaRequisitosRenovacion reads it and
      // truncates it to midnight before comparing.
      fFechaSistema = new Fecha();
      if(myLog.isDebugEnabled()) myLog.debug("Fecha sistema"+fFechaSistema);
      	
      String fechaPrevProxRen = null;
      String codSitAdm = (String)oInfoDem.get("CAM_DEM_COD_SIT_ACT");
      String fechaRealRenovacion = (String)oInfoDem.get("CAM_DEM_FEC_REA_REN");
      boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(oInfoDemPantalla, m_isu);
      Fecha fechaReal = new Fecha(fechaRealRenovacion);

      // ultPerRenCal holds CAM_DEM_FEC_PRE_REN_NUE, the earliest planned date set by
      // realizaAccion, and is only logged.
      String ultPerRenCal = (String)oInfoDem.get("CAM_DEM_FEC_PRE_REN_NUE");

      // bandera is not changed anywhere below, so its test in the remote branch always passes.
      boolean bandera = true;
        
      if(myLog.isDebugEnabled()) myLog.debug("fechaRealRenovacion:     "+fechaRealRenovacion+"\n\n");
      if(myLog.isDebugEnabled()) myLog.debug("Ultima fecha renovacion: "+ultPerRenCal+"\n\n");

      // Consulta completa de la persona fisica
      EJBFachadaPersonaFisica fachada=FactoriaPersonaFisica.getFachadaPfs();
                      
      // The complete person record is read using the document fields on the demand. It feeds the
      // local validation, the informative checks and the DARDO record.
      oInfoPfsCompleta = fachada.consultaPersonaFisicaCompleta(m_isu,
        (String)oInfoDem.get("CAM_PFS_TIP_DOC"),
        (String)oInfoDem.get("CAM_PFS_NUM_DOC"),
        (String)oInfoDem.get("CAM_PFS_LET_DOC")); 
        
      if(esDemInscCA)
      {
        // Validation runs only for situation A, and short-circuiting means validaRenoAutAdm is
        // called only after validaRequisitosRenovacion passes. Any other situation goes straight
        // to the renewal.
        if(codSitAdm.equals("A") && (!validaRequisitosRenovacion(true, fechaRealRenovacion, codSitAdm)
          || !utilServDem.validaRenoAutAdm(m_iip, oInfoDem, oInfoPfsCompleta, fechaRealRenovacion, (new Fecha()).fechaAString())))
        {
          bRetorno = false;
        }
        else 
        {
          //Demanda inscrita en CA
          if(myLog.isDebugEnabled()) myLog.debug("Actualización DEMANDA inscrita en CA");
          
          //Obtener lista de fechas de proxima renovacion de la pantalla
          ArrayList fechasProxRenovacion = (ArrayList)oInfoDemPantalla.getProximaRenovacion();
          if(myLog.isDebugEnabled()) myLog.debug("fechasProxRenovacion"+fechasProxRenovacion);

          HashMap hProxRen = new HashMap();
          hProxRen.put("GRP_PROX_RENOV",fechasProxRenovacion);

          // hProxRenovacion is reloaded from datos(0), where prepararTransferenciaConsulta stored
          // it. It is absent there when date calculation was skipped, and the three period fields
          // are then passed as null.
          hProxRenovacion = (HashMap)hDatosPantalla.get("hProxRenovacion");
          if(myLog.isDebugEnabled()) myLog.debug("hProxRenovacion"+hProxRenovacion);
          if(hProxRenovacion != null)
          {
            hProxRen.put("PER_RENOV",hProxRenovacion.get("PER_RENOV"));
            hProxRen.put("NUM_FEC_RENOV",hProxRenovacion.get("NUM_FEC_RENOV"));
            hProxRen.put("FEC_ULT_RENOV",hProxRenovacion.get("FEC_ULT_RENOV"));
          }
          else {
            hProxRen.put("PER_RENOV",null);
            hProxRen.put("NUM_FEC_RENOV",null);
            hProxRen.put("FEC_ULT_RENOV",null);
          }
          
          if(myLog.isDebugEnabled()) myLog.debug("hProxRen"+hProxRen);

          String accion;
          fechaPrevProxRen = (String)oInfoDemPantalla.get("CAM_DEM_FEC_PRE_REN_NUE");

          accion = (String)oInfoDemPantalla.get("CAM_DEM_ACC_REN");
                  
          if (myLog.isDebugEnabled()) myLog.debug("Accion realizada:" + accion); 

          // Altas mejoras de empleo
          oInfoDemDatos = incluirMejoraEmpleo(oInfoDemPantalla, interTV, fFechaSistema.toString());
                  
          // Llamar a realizar la renovacion
          HashMap hResult = new HashMap();

          if(myLog.isDebugEnabled()) myLog.debug("Llamamos al caso de uso DEM052 - 'Realizar Renovacion'");

          // realizarRenovacion gets the copy saved before the renewal fields were set as the
          // previous state, along with the updated demand, the dates map, the action code and the
          // earliest planned date. RESULTADO 0 means success; any other value stops the later
          // steps without a message added here.
          hResult = utilServDem.realizarRenovacion(m_iip, m_isu, m_sc,
            (InfoDem)hDatosPantalla.get("infoDem_ant"), oInfoDemDatos, hProxRen, 
            accion, fechaPrevProxRen, false, fechaReal.fechaAString());
              
          if(myLog.isDebugEnabled()) myLog.debug("hResult"+hResult);
          int result = ((Integer)hResult.get("RESULTADO")).intValue();
          if(result != 0)
          {
            myLog.warn("Error en realizarRenovacion:" + result);
            bRetorno = false;
          }
          else {
            if(myLog.isDebugEnabled()) myLog.debug("hProxRenovacion"+hProxRenovacion);

            // Entry 1 of GRP_PROX_RENOV is passed as the next renewal date, the same entry used
            // for the warnings at consultation; with fewer than two entries the check is skipped.
            ArrayList aGrpProxRen = (ArrayList)hProxRenovacion.get("GRP_PROX_RENOV");
            if (aGrpProxRen.size() > 1)
              utilServDem.compruebaMensajesInformativos(m_iip, oInfoDem, oInfoPfsCompleta, 
                (String)((HashMap)aGrpProxRen.get(1)).get("CAM_DEM_FEC_PRO_REN_SIC"), (new Fecha()).fechaAString());
          }
        }                  
      }  
      else 
      {
        //Demanda no inscrita en CA
        if(codSitAdm.equals("A") && (!validaRequisitosRenovacion(false, fechaRealRenovacion, codSitAdm)
          || !utilServDem.validaRenoAutAdm(m_iip, oInfoDem, oInfoPfsPantalla, fechaRealRenovacion, (new Fecha()).fechaAString())
          || !bandera))
        {
          myLog.warn("ERROR E7 - REMOTO");
          bRetorno = false;
        } 
        else {
          //montar comunicacion remota a precedencia
          if (myLog.isDebugEnabled()) {
            myLog.debug("Actualización DEMANDA no inscrita en CA");
          }

          // For a demand outside the CA, the fields needed by the remote service are set directly
          // on the screen demand, including the earliest planned date and the session's UAG code.
          fechaPrevProxRen = (String)oInfoDemPantalla.get("CAM_DEM_FEC_PRE_REN_NUE");

          Fecha oFechaActual = new Fecha();
          if(myLog.isDebugEnabled()) myLog.debug("fecha actual" + oFechaActual);

          // Hour and minute are each zero-padded to two digits, giving an HHMM string: 9:05
          // becomes 0905.
          String horaAct    = new Integer(oFechaActual.getHora()).toString();
          if (horaAct.length() < 2) {
                
            String horaActAux = "0" + horaAct;
            horaAct = horaActAux;
          }

          String minutoAct  = new Integer(oFechaActual.getMinuto()).toString();       
          if (minutoAct.length() < 2) {
                
            String minutoActAux = "0" + minutoAct;
            minutoAct = minutoActAux;
          }

          String sHoraSistema = horaAct + minutoAct;

          if(myLog.isDebugEnabled()) myLog.debug("sHoraSistema:"+sHoraSistema);

          String uagRen = m_isu.getCodigoUAGEntidadGestora();

          oInfoDemPantalla.put("CAM_DEM_ACC_REN", "10");  
          oInfoDemPantalla.put("CAM_DEM_FEC_PRE_REN", fechaPrevProxRen);
          oInfoDemPantalla.put("CAM_DEM_HOR_DAR", sHoraSistema);
          oInfoDemPantalla.put("CAM_DEM_UAG_REN", uagRen);
          // This overwrites the 6 that completarReno wrote on this map, so the remote call sees 1.
          oInfoDemPantalla.put("CAM_DEM_MED_REN", "1");//1-presencial 

          try
          {
            // RENOVACION EN REMOTO
            if(myLog.isDebugEnabled()) myLog.debug("Demanda a renovar"+oInfoDemPantalla);

            if(myLog.isDebugEnabled()) myLog.debug("Llamamos a renovarRemoto");

            oInfoDemDatos = ejbFachadaDem.renovarRemoto(oInfoDemPantalla, m_isu);
            
            if(myLog.isDebugEnabled()) myLog.debug("Demanda obtenida al renovar en remoto"+oInfoDemDatos);
            // A remote failure adds messages and clears bRetorno, so billing below is skipped.
            // The non-empty error map also stops the DARDO step.
            if(oInfoDemDatos == null || !oInfoDemDatos.getErrores().isEmpty())
            {
              //Problemas con remoto
              myLog.warn("Hay errores al renovar en remoto.");
              bRetorno = false;
              
              if(oInfoDemDatos != null)
              {
                //Hay errores al renovar en remoto
                List aErrores = oInfoDemDatos.getErrores();
                
                if(myLog.isDebugEnabled()) myLog.debug("Errores"+aErrores);

                String errorRemoto = null;
                // Each remote error string adds one message: DEM_NO_EXISTE_REMOTO maps to
                // ERDEM0295, and SRV_NO_EXISTE and any other string map to ERDEM0208. Two unknown
                // strings therefore add ERDEM0208 once per string.
                for(int i = 0; i < aErrores.size(); i++)
                {
                  errorRemoto = (String)aErrores.get(i);
                  
                  if(errorRemoto.equalsIgnoreCase("DEM_NO_EXISTE_REMOTO"))
                  {
                    myLog.warn("La demanda no existe en remoto");
                    m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0295");
                  }
                  else if(errorRemoto.equalsIgnoreCase("SRV_NO_EXISTE"))
                  {
                    myLog.warn("El servicio solicitado no existe en remoto");
                    m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0208");
                  }
                  else 
                  {
                    myLog.warn("Error general de comunicaciones:"+errorRemoto);
                    m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0208");
                  }
                }
              }
            }
          } //try de la comunicación remota.
          catch(Exception e)
          {
            myLog.error("renovacionDirecta(). Excepción(1).\n" + " oInfoDemPantalla:" + oInfoDemPantalla, e);
            // An exception from the remote call marks the container transaction for rollback,
            // while the error returns above only add messages.
            if(m_sc != null) m_sc.setRollbackOnly();
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
      	  }   
        }
      }//else esDemandaInscritaEnCA

      if (bRetorno) {

        // The entries UtilesInfo.obtenerInsertados returns come from oInfoDem, the clone made
        // before the renewal; in the CA path any such entry sets m_emitirDarde.
        List aFecProxRenIns = UtilesInfo.obtenerInsertados(oInfoDem.getProximaRenovacion());

        if (esDemInscCA && !aFecProxRenIns.isEmpty()) {
          m_emitirDarde = true;
        }

        // oInfoDem was cloned after completarReno set CAM_DEM_MED_REN to 6, so within this class's
        // flow the value is not 4 and billing is attempted whenever bRetorno holds.
        if (!"4".equalsIgnoreCase((String)oInfoDem.get("CAM_DEM_MED_REN"))) {

//
//  FACTURACION  --------------------------------------------------------------------------------------------------
//
          registrarFacturacion(oInfoDem, oInfoPfsPantalla);
        }

      }

      // The DARDO step needs an empty error map, an existing result demand and bRetorno. A demand
      // without a DARDO model skips the step entirely, while a null huella skips only its
      // registration.
      if(m_iip.getMapaMsgErrores() == null || m_iip.getMapaMsgErrores().isEmpty())
      {
        if(oInfoDemDatos.getExiste() && bRetorno)
        {
          String modeloDarde = utilServDem.obtenerModeloDarde(oInfoDemDatos);
          //Demanda localizable en el sistema
          if(modeloDarde != null)
          {
            String huellaDarde = utilServDem.calcularHuellaDarde(oInfoPfsPantalla, oInfoDemDatos, modeloDarde);
  	
            if(huellaDarde != null)
            {    
              ejbFachadaDem.registroHuellaDarde(
                m_isu,
                (String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"),
                (String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"),
                (String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC"),
                huellaDarde);
              
              oInfoDemDatos.put("CAM_DEM_COD_DARDE", huellaDarde);
            }		

            HashMap hsDardo = new HashMap();
            try
            {
              //Guardar en el objeto info de la demanda el grupo de proximas renovaciones previstas
              oInfoDemDatos.put("AGR_DEM_PRO_REN_SIC", (ArrayList)hProxRenovacion.get("GRP_PROX_RENOV"));

      	      UtilesServidorDem utilDem = new UtilesServidorDem();
		  		    
      	      // DARDOtxtIntermediacion decides the S or N flag passed to guardarDARDO.
      	      // altaDARDO012 then stores the record locally, and the map it returns replaces
      	      // hsDardo.
      	      boolean txtInt = utilDem.DARDOtxtIntermediacion(oInfoDemDatos, oInfoPfsCompleta, esDemInscCA, m_iip.getFechaServidor());
		  				
  		        hsDardo = utilDem.guardarDARDO(oInfoPfsCompleta, oInfoDemDatos, (txtInt)?"S":"N", m_isu);
  		        		
      	      //Introducir el DARDO en Local
      	      hsDardo = ejbFachadaDem.altaDARDO012(hsDardo, m_isu); 
      	    } 
            catch(Exception e)
            {
              myLog.error("renovacionDirecta(). Se ha producido un error al insertar el DARDO", e);
              if(m_sc != null) m_sc.setRollbackOnly();
              m_iip.getMapaMsgErrores().addError("ERDEM0448");
              bRetorno = false;
            }
          }
        }
      }

    } //try

    catch(DatosException de)
    {
      // A DatosException whose message is INDICADORES DIFERENTES maps to ERDEM0442 and any other
      // to ERDEM0002; both mark the transaction for rollback.
      if("INDICADORES DIFERENTES".equals(de.getMensaje()))
      {
        m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0442");
      }
      else
      {
        m_iip.getMapaMsgErrores().addError("ERDEM0002");
      }
      if(m_sc != null) m_sc.setRollbackOnly();
      bRetorno = false;
    }
    catch(Exception e)
    {
 	    myLog.error("renovacionDirecta(). Excepción(2).\n" + " m_iip.getDatos(0):" + m_iip.getDatos(0), e);
    	if(m_sc != null) m_sc.setRollbackOnly();
    	m_iip.getMapaMsgErrores().addError("ERDEM0002");
      bRetorno = false;
    }

    finally{
      // As in consultaReno, the process data is rebuilt as one map, using the renewal result as
      // infoDem when one exists so the result screen shows the renewed demand. The facade is
      // released through UtilsServidor.removeEJB.
      m_iip.getDatos().clear();
      HashMap hDatos = new HashMap();
      hDatos.put("infoPfs",oInfoPfsPantalla);
      if(oInfoDemDatos != null){hDatos.put("infoDem",oInfoDemDatos);}
      else {hDatos.put("infoDem",oInfoDemPantalla);}
      m_iip.addDatos(hDatos); 
      UtilsServidor.removeEJB(ejbFachadaDem, myLog);
    }

    if(myLog.isDebugEnabled()) myLog.debug("Datos insertados" + m_iip.getDatos());
    if(myLog.isDebugEnabled()) myLog.debug("Errores" + m_iip.getMapaMsgErrores());
    if(myLog.isDebugEnabled()) myLog.debug("Salida de procesar alta");
    
    return bRetorno; 
  }


  /**
   * Altas mejoras de empleo
   * @param oInfoDem información en pantalla
   * @param oTV tabla de valores
   * @param fechaSistema fecha del sistema
   */
  private InfoDem incluirMejoraEmpleo(InfoDem oInfoDem, InterfaceTV oTV,String fechaSistema)
  {
    if(myLog.isDebugEnabled()) myLog.debug("incluirMejoraEmpleo");
    //Altas mejoras de empleo
    InfoDem infoDem = oInfoDem;
    // Applies only when the labour situation is 01 and esPerceptorPrestaciones is false; a null
    // situation code throws here.
    String codSitLab = (String)infoDem.get("CAM_DEM_COD_SIT_LAB_ACT");
    if(codSitLab.equals("01") && !infoDem.esPerceptorPrestaciones())
    {
      if(myLog.isDebugEnabled()) myLog.debug("Es Ocupado y no es Perceptor.");
      
      //Esta ocupado y no es perceptor de prestaciones
      ArrayList aColectivosEspeciales = (ArrayList)infoDem.getColectivosEspeciales();
      if(myLog.isDebugEnabled()) myLog.debug("aColectivosEspeciales"+aColectivosEspeciales);
      // Collective 20 is added at most once: the list is checked first, and the value table must
      // also have a non-empty COLESSIC entry for 20, otherwise nothing changes.
      if(!UtilesInfo.contieneValor(aColectivosEspeciales, "20", "CAM_DEM_COD_COL_ESP"))
      {
        if(myLog.isDebugEnabled()) myLog.debug("No contiene el colectivo de Mejora de empleo");
        
        //La demanda no contiene el colectivo especial de Mejora de Empleo
        String colEspMejoraEmpleo = oTV.getElemento("COLESSIC", "20", "");
        if(colEspMejoraEmpleo != null && !colEspMejoraEmpleo.equals(""))
        {
          if(myLog.isDebugEnabled()) myLog.debug("El colectivo de Mejora de empleo esta vigente para esta CA. Se añade a la demanda.");
          //El colectivo Mejora de Empleo esta vigente para esta CA
          //Añadir el colectivo Mejora de empleo a la demanda
          HashMap hColEsp = new HashMap();
          hColEsp.put("CAM_DEM_COD_COL_ESP", "20");
          //Pondremos la fecha de sistema a la hora de insertar la demanda
          hColEsp.put("CAM_DEM_FEC_COL_ESP", fechaSistema);
          // The new entry is marked with CAM_ESTADO 3 and dated with the system date string the
          // caller passed in.
          hColEsp.put("CAM_ESTADO", "3");
          aColectivosEspeciales.add(hColEsp);
          infoDem.setColectivosEspeciales(aColectivosEspeciales);
        }
      }
    }
    return infoDem;
  }


  /** Empaqueta la informacion relativa a la renovacion de una demanda. */
  private boolean prepararTransferenciaAlta()
  {
    boolean bRetorno = true;
    HashMap hDatos = (HashMap)m_iip.getDatos(0);
    // Routes the result to module DEM with action demreno012info, which is done whether or not the
    // renewal succeeded.
    hDatos.put("moduloDest", "DEM");
    hDatos.put("accionDest", "demreno012info");
      
    return bRetorno;
  }
  

  /**
   * Registrar Facturacion
   */
  private InfoMantRegFact registrarFacturacion(InfoDem oInfoDem, InfoPfs oInfoPfs) throws Exception
  {
    UtilesDem utilDem = new UtilesDem();
    try
    {
      // Billing happens only when the session's FAC_DEM value is S, compared case-insensitively,
      // and the person's origin is PROCEDENCIA_CCAA; otherwise nothing is recorded and null is
      // returned.
      String sFacDem = (String)m_isu.getValor("FAC_DEM");
      if(myLog.isDebugEnabled()) myLog.debug("(RENOVACION DIRECTA) Tratamiento de Facturacion - sFacDem:" + sFacDem);
      
      if(myLog.isDebugEnabled()) myLog.debug("Objeto de Intercambio actual" + oInfoDem);
       
      if(     (sFacDem != null && sFacDem.equalsIgnoreCase("S"))
           && (oInfoPfs.getProcedencia().equalsIgnoreCase("PROCEDENCIA_CCAA"))){
        InfoMantRegFact oInfoMantRegFact = new InfoMantRegFact();
        SiRegFact siRegFact = new SiRegFact();
        
        Fecha fFechaSis = new Fecha();
        oInfoMantRegFact.put("ADM_AF_ACC_FAC", "300");
        oInfoMantRegFact.put("ADM_AF_FEC_ACC", fFechaSis.fechaAString());
        oInfoMantRegFact.put("ADM_AF_COD_ETG", m_isu.getIdEntidadGestora());
        oInfoMantRegFact.put("ADM_AF_COD_USU", m_isu.getIdUsuario());
        oInfoMantRegFact.put("ADM_AFD_IDE_DEM", oInfoPfs.get("CAM_PFS_COD"));
        // Initial and final demand state are both read from the pre-renewal copy, so the two
        // fields hold the same value.
        oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
        oInfoMantRegFact.put("ADM_AFD_EST_FIN_DEM", oInfoDem.get("CAM_DEM_EST_DEM"));
     
        boolean insCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu);
        if(myLog.isDebugEnabled()) myLog.debug("Inscripcion CA: "+insCA);
     
        // The indicator is the inverse of CA inscription: N for a demand inscribed in the user's
        // CA, S otherwise.
        if(insCA)
          oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "N");
        else
          oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA", "S");
          
        oInfoMantRegFact = siRegFact.altaRegDemFact(oInfoMantRegFact);
        
        if(myLog.isDebugEnabled()) myLog.debug("Informacion de Mantenimiento de Registro de Facturacion" + oInfoMantRegFact);
        // A null result from altaRegDemFact is handled like an exception. IRDEM0050 is added as an
        // informative message with the system date, process key and login, and the managing entity
        // gets an agenda message; the renewal itself is not undone.
        if(oInfoMantRegFact == null){
          List list = new ArrayList();
          list.add(UtilesServidorReglas.getFechaSistemaAsString());
          list.add(m_iip.getClave());
          list.add(m_isu.getLogin());
          m_iip.getMapaMsgInformativos().addError("IRDEM0050", list);
          enviarMensajeAgenda(oInfoPfs);
        }
        return oInfoMantRegFact;
      }
    }
    catch(Exception e)
    {
      myLog.error("registrarFacturacion(InfoDem oInfoDem, InfoPfs oInfoPfs). Excepción.\n" +
          " oInfoDem:" + oInfoDem + "\n" + " oInfoPfs:" + oInfoPfs, e);
      List list = new ArrayList();
      list.add(UtilesServidorReglas.getFechaSistemaAsString());
      list.add(m_iip.getClave());
      list.add(m_isu.getLogin());
      m_iip.getMapaMsgInformativos().addError("IRDEM0050", list);
      // enviarMensajeAgenda is called from inside this catch, so an exception there, for example
      // from a missing CAM_PFS_COD, leaves this method and reaches the catch in renovacionDirecta.
      enviarMensajeAgenda(oInfoPfs);
    }
    return null;
  }

  /** Valida los requisitos para la renovacion de la demanda. */
  private boolean validaRequisitosRenovacion(boolean inscCA, String fechaRealRen, String codSitAdm)
  {
    // _correcto starts false and only validaFechaRealLimite can set it true. An empty next-renewal
    // list with fechaRenovacion unset, a future real date or any exception therefore all reject
    // the renewal.
    boolean _correcto = false;
    Entidades entRenovacion = new Entidades();
    UtilesServidorDem utilServDem = new UtilesServidorDem();
    InfoError oInfoError = m_iip.getMapaMsgErrores();
    
    try
    {
      // Truncating here makes the future-date test compare days: a real renewal date of today
      // passes, and one of tomorrow fails with ERDEM0103.
      fFechaSistema.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
      if(myLog.isDebugEnabled()) myLog.debug("++++++++++++++++++++++++ FECHA SISTEMA ++++++++"+fFechaSistema);
      
      if(myLog.isDebugEnabled()) myLog.debug("Fecha REAL de Renovacion:"+fechaRealRen);
      Fecha fFechaRealRen = null;
      if(fechaRealRen != null){fFechaRealRen = new Fecha(fechaRealRen);}

      //Si tiene más de una fecha deberemos seleccionar la menor fecha de proxima renovacion
      ArrayList aFechasProxReno = (ArrayList)oInfoDemDatos.getProximaRenovacion();
      if(myLog.isDebugEnabled()) myLog.debug("************************aFechasProxReno"+aFechasProxReno);

      if(aFechasProxReno.size()>0)
      {
        HashMap hFechaRenovacion = (HashMap)aFechasProxReno.get(0);
        fechaRenovacion = (String)hFechaRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC");
      }
            
      if(myLog.isDebugEnabled()) myLog.debug("Primera fecha de proxima renovacion:"+fechaRenovacion);

	    Fecha fRenovacion = null;
      if(fechaRenovacion != null){fRenovacion = new Fecha(fechaRenovacion);}

      HashMap hFechaRenovacionAux = new HashMap();   
      String fechaAux = new String();
      // Keeps the earliest CAM_DEM_FEC_PRO_REN_SIC in the field fechaRenovacion, which retains its
      // value across calls. This minimum is used only to decide whether a next-renewal date
      // exists.
      for(int i=1; i < aFechasProxReno.size(); i++)
      {
        hFechaRenovacionAux = (HashMap)aFechasProxReno.get(i);
        fechaAux = (String)hFechaRenovacionAux.get("CAM_DEM_FEC_PRO_REN_SIC");
        
        //Guarda siempre la mas chica
        fRenovacion = new Fecha(fechaRenovacion);
        Fecha fAux = new Fecha(fechaAux);
        if(fRenovacion.comparaFechas(fAux,false) > 0 )
        { 
          fechaRenovacion = fechaAux;                       
        }
      }

      if(myLog.isDebugEnabled()) myLog.debug("++++++++++++++++++++++++ FECHA PREVISTA PROXIMA RENOVACION  ++++++"+fechaRenovacion);
      
      Fecha fFechaRenovacion = null;
      if(fechaRenovacion != null && !fechaRenovacion.equals(""))
      {
        fFechaRenovacion = new Fecha(fechaRenovacion);
        fFechaRenovacion.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
      }

      if(myLog.isDebugEnabled()) myLog.debug("++++++++++++++++++++++++ FECHA PREVISTA PROXIMA RENOVACION 2 ++++++"+fFechaRenovacion);

      //Fecha Real Renovacion no debe ser mayor que fecha sistema
      if(fFechaRealRen!=null && fFechaRealRen.comparaFechas(fFechaSistema,false) > 0)
      {
        myLog.warn("La fecha real no puede ser mayor que la fecha de sistema");
        _correcto = false;
        oInfoError.addError("ERDEM0103");
      }
      else 
      {
        if(myLog.isDebugEnabled()) myLog.debug("++++++++++++++++++++++++ COD.MUNICIPIO ENTIDAD+"+m_isu.getCodigoMunicipioEntidad());
        if(fFechaRenovacion != null)
        {
          // When a date exists, the value validated is the demand's CAM_DEM_FEC_PRE_REN_NUE, not
          // the minimum computed above; validaFechaRealLimite adds its own errors and returns the
          // verdict.
          ArrayList aAccionesControl = (ArrayList)oInfoDemDatos.getAccionesControl();
          String fechaInicioCalculo = fFechaSistema.fechaAString();
            
          //Obtener primera proxima renovacion de la demanda
          fFechaRenovacion = new Fecha((String)oInfoDemDatos.get("CAM_DEM_FEC_PRE_REN_NUE"));
          
          //Validar la fecha de renovacion
          _correcto = utilServDem.validaFechaRealLimite(
            fFechaRenovacion, fFechaRealRen, entRenovacion,codSitAdm,inscCA, fechaInicioCalculo, aAccionesControl, m_isu, m_iip);
        }              
      }     
    }
    catch(Exception e)
    {
      myLog.error("validaRequisitosRenovacion(boolean inscCA,String fechaRealRen, String codSitAdm). Excepción.\n" + " inscCA:" + inscCA + "\n" + " fechaRealRen:" + fechaRealRen
          + "\n" + " codSitAdm:" + codSitAdm + "\n" + " oInfoDemDatos:" + oInfoDemDatos, e);
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
    }
    return _correcto;
  }
    

  /**
   * Envia mensaje a agenda
   * 
   * @param oInfoPfs objeto de intercambio de informacion personal
   */
  private void enviarMensajeAgenda(InfoPfs oInfoPfs)
  {
    // Sends predefined agenda message 203 to the session's managing entity, with the demand id
    // built as type, number and letter joined by hyphens. The person code is parsed as a
    // BigDecimal, so a null or non-numeric CAM_PFS_COD throws.
    String idEG = m_isu.getIdEntidadGestora();
    ArrayList aEG = new ArrayList();
    aEG.add(idEG);
      
    UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
    HashMap hDatosMensaje = new HashMap();
    String tipoDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
    String numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
    String letraDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
    String idDem = tipoDoc + "-" + numDoc + "-" + letraDoc;
    hDatosMensaje.put("CAM_DEM_IDE_DEM", idDem);
    hDatosMensaje.put("ADM_AF_ACC_FAC", m_iip.getClave());
    hDatosMensaje.put("ADM_AF_FEC_ACC", UtilesServidorReglas.getFechaSistemaAsString());
      
    // Obtener IdPK
    String idDemPK = (String)oInfoPfs.get("CAM_PFS_COD");
    BigDecimal idPK = new BigDecimal(idDemPK);
      
    BigDecimal idMensaje = new BigDecimal("203");
    utilServDemAgenda.enviarMensajeAgenda(m_iip, aEG, idMensaje, idPK, hDatosMensaje, m_isu);
  }


  /**
   * Envia un mensaje a la agenda de la entidad gestora de inscripcion
   * @param infoDem la informacion de la demanda
   */
  private void enviarMensajeAgendaRenovacion012(InfoDem infoDem)
  {
    try
    {
      if(myLog.isDebugEnabled()) myLog.debug("--> Entrem a enviarMensajeAgendaRenovacion012()");

      // Builds predefined message 1175 for the demand's managing entity, with the demand id as the
      // text parameter; exceptions while building or sending it are only logged.
      InfoMensaje infoMensaje = new InfoMensaje();
      infoMensaje.setIdMensajePredefinido(new BigDecimal("1175"));

      ArrayList alEntGestDest = new ArrayList();
      alEntGestDest.add(infoDem.get("CAM_DEM_ID_ENT_GES_IA"));
      infoMensaje.setDestinatarios(alEntGestDest);
      HashMap parametrosAsunto = new HashMap();
      parametrosAsunto.put("CAM_DEM_IDE_DEM", infoDem.get("CAM_DEM_IDE_DEM"));
      infoMensaje.setParametrosTexto(parametrosAsunto);
      FachadaAgenda agenda = new FachadaAgenda(m_isu, infoMensaje);
      agenda.enviarMensaje();
    }
    catch(IOException ie)
    {
      myLog.error(ie);
    }
    catch(Exception e)
    {
      myLog.error(e);
    }
  }
}

/*
 * Handles two screen actions on the received services linked to a demand record: a lookup that
 * loads the demand and its services for editing, and an update of one service's tutor.
 * realizaAccion picks the path from the process key. Each path reads its input from the first data
 * map of the shared InterfaceInfoProceso, clears that data, and adds one result map that names the
 * destination module and action. Errors and notices are gathered in the message maps of that same
 * process object, and callers always get the process object back. Each path creates an EJB facade
 * and removes it in a finally block.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceServiciosRecibidos;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemServ;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.SicasException;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/*
* Clase que implementa la consulta y la modificación del tutor de un servicio recibido
*/
public class SrvModificarTutorServeis implements InterfaceAcciones, InterfaceServiciosRecibidos
{
  // Logger de la clase
  Logger myLog = Logger.getLogger(this.getClass());

  // Variable que guarda la información del proceso
  InterfaceInfoProceso m_iip;

  // Variable que guarda la información de la sesion del usuario
  InterfaceSesionUsuario m_isu;

  // Variable que guarda el session context de la llamada
  SessionContext m_sc;


  /**
   * Stores the process data, user session and session context that both actions share. The session
   * context is only passed on to the service-modification helper in modificarTutorServei.
   */
  public SrvModificarTutorServeis( InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc )
  {
	  m_iip = _iip;
	  m_isu = _isu;
	  m_sc = _sc;
  }


   /**
    * Dispatches on the process key: "CONSULTA" runs the lookup, "MODIFICACION" runs the tutor
    * update, and any other key returns the process object untouched. A null key makes equals
    * throw, which lands in the catch and adds ERDEM0002.
    */
   public InterfaceInfoProceso realizaAccion()
   {
	   try
	   {
		   String proceso = m_iip.getProceso();
		   String accion = m_iip.getClave();
		   if( myLog.isDebugEnabled() ) myLog.debug( "Entrada en realizaAccion con proceso y accion= " + proceso +", "+ accion );

		   if( accion.equals( "CONSULTA" ) )
		   {
			   return procesarConsulta();
		   }
		   else if( accion.equals( "MODIFICACION" ) )
		   {
			    return procesarModificacioTitorServei();
		   }
	   }
	   catch( Exception e )
	   {
		   // Both sub-paths catch their own exceptions, so this branch mostly covers failures
		   // while reading the process name or key.
		   myLog.error( "realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave() );
		   m_iip.getMapaMsgErrores().addError( "ERDEM0002" );
	   }
	   return( m_iip );
   }


  /* Consultar una ficha en modificación en la gestión de los servicios recibidos */  
  private InterfaceInfoProceso procesarConsulta()
  {
    try
	{
      if( myLog.isDebugEnabled() ) myLog.debug( "Entrada en procesarConsulta" );

	  // The boolean result is ignored. Success or failure reaches the caller only through the
	  // message maps and the result map this call leaves in m_iip.
	  consultaGestionServicios();

      if( myLog.isDebugEnabled() ) myLog.debug( "Salida de procesarConsulta" + m_iip.getDatos() );
	}
	catch( Exception e )
	{
      // The exception is logged but not added to the error map. This happens, for instance, when
      // the first data entry is not a HashMap.
      myLog.error( "procesarConsulta(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos() );
	}
    return( m_iip );
  }

  
  /* Modificar el tutor de un servicio */
  private InterfaceInfoProceso procesarModificacioTitorServei()
  {
    try
    {
      if( myLog.isDebugEnabled() ) myLog.debug( "Entrada en procesarModificacioTitorServei" );
      
      // Returns false on a caught exception, but that result is not used here.
      modificarTutorServei();

      if( myLog.isDebugEnabled() ) myLog.debug( "Salida de procesarModificacioTitorServei" + m_iip.getDatos() );
    }
    catch( Exception e )
    {
      myLog.error( "procesarModificacioTitorServei(). Excepción.\n m_iip.getDatos():" + m_iip.getDatos() );
    }
    return( m_iip );
  }

  /*
  * Realiza la consulta previa a la modificación y carga los servicios recibidos.
  */
  private boolean consultaGestionServicios() throws Exception
  {
    if( myLog.isDebugEnabled() ) myLog.debug( "consultaGestionServicios" );

    // Ends up holding the verdict of comprobacionesErrores, or false if the main block throws. The
    // state-specific errors added later do not change it.
    boolean bRetorno = true;
	// Raised when the local demand exists in state "T", so a transferred demand is still reported
	// if the generic checks left no error.
	boolean flagTrasladada = false;
    UtilesServidorDem utilesServDem = new UtilesServidorDem();

    InfoPfs     oInfoPfsDatos   = new InfoPfs();
    InfoDem     oInfoDemDatos   = new InfoDem();
    InfoError   oInfoError      = m_iip.getMapaMsgErrores();
    InfoError   oInfoInformativo= m_iip.getMapaMsgInformativos();
    EJBFachadaDemanda ejbFachadaDem = null;
    // Read outside the try blocks. A first entry that is not a HashMap throws ClassCastException
    // out of the method before the finally block that builds the result map can run.
    HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
   
	try{	
			//Obtengo los datos identificativos: 
			HashMap idDem = (HashMap)(((ArrayList)hDatosPantalla.get("AGR_DEM_IDE_DEM")).get(0));
			// The document type, number and letter are taken from the first map of the
			// "AGR_DEM_IDE_DEM" list. They are used only to fetch the person's stored data; every
			// later query uses the identifiers from that stored record.
			InfoPfs oInfoPfsPantalla = new InfoPfs();
			oInfoPfsPantalla.put( "CAM_PFS_TIP_DOC", idDem.get("CAM_PFS_TIP_DOC"));
			oInfoPfsPantalla.put("CAM_PFS_NUM_DOC", idDem.get("CAM_PFS_NUM_DOC"));
			oInfoPfsPantalla.put("CAM_PFS_LET_DOC", idDem.get("CAM_PFS_LET_DOC"));
			
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			oInfoPfsDatos = lconsultasPfs.consultaDatosPersonalesPfs(m_iip, m_isu, oInfoPfsPantalla);
	       
		  
		if( myLog.isDebugEnabled() ) myLog.debug( "InfoERROR" + oInfoError);
	} catch (Exception e) {
		myLog.error( "consultaGestionServicios(). Excepción(1).\n m_iip.getDatos(0):" + m_iip.getDatos(0) );
		// A failed person lookup leaves the error map non-empty. That skips the whole demand block
		// below and gives the screen an empty accionDest.
		oInfoError.addError("CAM_ERR", "ERDEM0002");
	}
	
	

    
    try
    {

	  // Both flags are fixed here. sepea "S" lets the services query run for demands inscribed in
	  // CA, and with sepee "N" neither checkbox branch below changes lbExisteLocal.
	  String sepea = "S";
      String sepee = "N";

      // The demand is consulted only if the person lookup recorded no error.
      if(oInfoError.isEmpty())
      {
        ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

        String tipoDocumento    = (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
        String numeroDocumento  = (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
        String letraDocumento   = (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");

        boolean lbExisteLocal = false;

        try
        {
          if(myLog.isDebugEnabled()) myLog.debug("Consulta local");

          oInfoDemDatos = ejbFachadaDem.consultarDemandaGestionServiciosLocal(tipoDocumento,numeroDocumento,letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());
          lbExisteLocal = oInfoDemDatos.getExiste();

          String estado = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
          if(myLog.isDebugEnabled()) myLog.debug("Variables lbExisteLocal: "+" "+lbExisteLocal+"Estado: "+" "+estado);

          // A demand in state "O" is treated as not existing locally. One in state "T" stays
          // existing and raises flagTrasladada.
          if((lbExisteLocal == true) && (estado!= null) && (estado.equalsIgnoreCase("O")))
          {
            lbExisteLocal = false;
			}
			if((lbExisteLocal) && (estado != null) && (estado.equalsIgnoreCase("T"))){
				flagTrasladada = true;}

		}
        catch (Exception e)
        {
          // The failure is recorded on oInfoDemDatos itself, and the method carries on to the
          // generic checks instead of aborting.
          lbExisteLocal = true;
          myLog.error( "consultaGestionServicios(). Excepción(2).\n oInfoPfsDatos:" + oInfoPfsDatos +"\n oInfoDemDatos:" + oInfoDemDatos );
          oInfoDemDatos.addError( "ERROR GENERAL DATOS" );
        }

        if(myLog.isDebugEnabled()) myLog.debug("Variables checkBoxCA: "+" "+sepea+"checkBoxES: "+" "+sepee);

        if(myLog.isDebugEnabled()) myLog.debug("hDatosPantalla: "+" "+hDatosPantalla);
        if(myLog.isDebugEnabled()) myLog.debug("oInfoPantalla: "+" "+oInfoPfsDatos);

        //Comprobo si se han seleccionado correctamente los check box
        if((sepea.equalsIgnoreCase("S"))&&(sepee.equalsIgnoreCase("S"))&&(oInfoDemDatos.get("CAM_DEM_EST_DEM") == null || ((String)oInfoDemDatos.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("T")))
            lbExisteLocal = false;
        else if((sepea.equalsIgnoreCase("N"))&&(sepee.equalsIgnoreCase("S")))
            lbExisteLocal = false;

        InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
        InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
        // The generic checks write into the error, advice and informational maps, and their
        // boolean becomes bRetorno.
        bRetorno = utilesServDem.comprobacionesErrores( oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor,null,m_iip.getModulo(),m_iip.getProceso(),m_iip.getClave());
        
        //Comprobación específica para los errores que se pueden producir en este proceso.
        if (oInfoDemDatos.get("CAM_DEM_EST_DEM") != null)
        {
        	// State-specific rejections: "N" adds ERDEM0078, "H" adds ERDEM0275 and "T" adds
        	// ERDEM0316. Any of them blocks the services load below.
        	if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")) oInfoError.addError("ERDEM0078");
        	else if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("H")) oInfoError.addError("ERDEM0275");
			else if (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("T")) oInfoError.addError("ERDEM0316");
		}

			// For a demand in state "T", ERDEM0316 is normally already present from the check
			// above, and the isEmpty guard keeps it from being added twice.
			if(oInfoDemDatos != null && (flagTrasladada)){
				if (oInfoError.isEmpty()){
					oInfoError.addError("ERDEM0316");
				}

			}
			
		if (oInfoDemDatos != null)
        {
  		  if (oInfoError.isEmpty())
          {

          	  // The managing entity id is translated to its code and stored under
          	  // CAM_DEM_ENT_GES_MOD. Without an id, nothing is stored.
          	  if (oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MOD") != null) {
          		  Entidades entidad = new Entidades();
          		  String idEntGes = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_MOD");
          		  String codEntGes = entidad.obtenerCodigoEntidadGestora(idEntGes); 
          		  oInfoDemDatos.put("CAM_DEM_ENT_GES_MOD",codEntGes);
          	  }
  				
          	  // Null start and end dates pass no date range to the services query.
          	  String fechaInicio = null;
  		      String fechaFin = null;
  			  Vector codSer = new Vector();
  			  ArrayList aSerRec = new ArrayList();
		      
			// Services are loaded only for a demand inscribed in CA, as judged with the process's
			// TV interface. Otherwise ERDEM0224 is recorded and no services are attached.
			if (UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos, m_iip.getInterfaceTV()) && (sepea != null && sepea.equalsIgnoreCase("S")))
  			{
                 // An optional service code from the screen narrows the query to that code. With
                 // none, the vector stays empty.
                 String codigoSer = (String)hDatosPantalla.get("CAM_DEM_COD_SER_CONS");
                 if (codigoSer != null)
                   codSer.add(codigoSer);
                 
                //Realizo la consulta de los servicios para la ficeh seleccionada        
                 aSerRec = ejbFachadaDem.consultarServiciosGenerica((String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC"), fechaInicio, fechaFin, codSer, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, Boolean.TRUE, m_isu, m_iip.getModulo(),m_iip.getProceso());          
                 
		         // An empty result is only informational (IRDEM0012), so the lookup can still
		         // route to the services screen.
		         if(aSerRec.isEmpty())
                   oInfoInformativo.addError("IRDEM0012");
                 else{
          		      for(int s = 0; s < aSerRec.size(); s++)
          		      {
                	    Map hSer = (Map)aSerRec.get(s);
                	    // Builds a combined tutor id from the three document parts. For example,
                	    // type "X", number "1234567" and letter "Z" give "X-1234567-Z". A service
                	    // missing any part gets no combined id.
                	    if(hSer.get("CAM_DEM_TIP_DOC_TUT_SER") !=null && hSer.get("CAM_DEM_NUM_DOC_TUT_SER") !=null && hSer.get("CAM_DEM_LET_DOC_TUT_SER") !=null){
                   	      hSer.put("CAM_DEM_IDE_TUT_SER",(String)hSer.get("CAM_DEM_TIP_DOC_TUT_SER") + "-"+ (String)hSer.get("CAM_DEM_NUM_DOC_TUT_SER") + "-"+ (String)hSer.get("CAM_DEM_LET_DOC_TUT_SER"));
                	    }	          		    
                      }
			     }
			
				UtilesServidorDem utilSerDem = new UtilesServidorDem();
				// Runs whether the service list is empty or not.
				utilSerDem.validaCaducidadAutorizacionAdmin(m_iip, oInfoPfsDatos);
								    
                // The service list, possibly empty, is attached to the demand so the result map
                // carries it inside infoDem.
                oInfoDemDatos.setServiciosRecibidos( aSerRec );
                // Situation "S" adds the informational IRDEM0009. "B", null or any other value
                // adds nothing.
                if ((oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT") == null) || !(oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT").equals("B"))){
                	if (oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT") != null && oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT").equals("S") ){
                		oInfoInformativo.addError("IRDEM0009");
          		      }
                }
                
        	  }else{oInfoError.addError( "ERDEM0224" );}
          }
  	   }
      }
    }
    catch( Exception e )
    {
      // Any failure in the demand block marks the lookup as failed and records ERDEM0002 under
      // CAM_ERR.
      bRetorno = false;
      myLog.error("consultaGestionServicios(). Excepción(4).\n m_iip.getDatos(0):" + m_iip.getDatos(0) +"\n oInfoPfsDatos:" + oInfoPfsDatos +"\n oInfoDemDatos:" + oInfoDemDatos, e );
      oInfoError.addError( "CAM_ERR", "ERDEM0002" );
      
    }
    finally
    {    
      // Runs on success and failure alike and replaces the screen input with one result map.
      // hDatosPantalla was read earlier and is passed back inside that map.
      m_iip.getDatos().clear();
	  HashMap hDatos = new HashMap();
      hDatos.put( "infoInformativo", oInfoInformativo);
      hDatos.put( "infoPfs", oInfoPfsDatos );
	  hDatos.put( "infoDem", oInfoDemDatos );
	  hDatos.put( "hDatosPantalla", hDatosPantalla );
      hDatos.put( "infoError", oInfoError);
      hDatos.put( "moduloDest", "DEM" );
      // Any recorded error leaves accionDest empty. Otherwise the screen moves to "demservgestca".
      if(oInfoError != null && !oInfoError.isEmpty())
      {
         hDatos.put( "accionDest", "");
      }
      else
      {
         hDatos.put( "accionDest", "demservgestca");
      }
	if( myLog.isDebugEnabled() ) myLog.debug( "Datos consultados" );
	m_iip.addDatos(hDatos);
    try
    {
      // The facade exists only if the person lookup succeeded, hence the null check. A failed
      // removal is only logged.
      if(ejbFachadaDem!=null) ejbFachadaDem.remove();
    }
    catch(Exception e)
    {
      myLog.error( "consultaGestionServicios(). Excepción(5) al borrar la instancia del EJBFachadaDemanda" );
    }
    }
    return( bRetorno );
   }
  
	/*
	* Modificar los datos del tutor del servicio.
	*/
  private boolean modificarTutorServei()
  {
    // Returns false only when an exception is caught. A failed modification reported through
    // RESULTADO still returns true.
    boolean bRetorno = true;
    InfoError     oInfoError    = m_iip.getMapaMsgErrores();
    
    UtilesServidorDemServ utilServDemSer = new UtilesServidorDemServ();
        
  	EJBFachadaPersonaFisica ejbFachadaPfs = null;
    try
  	{
  		HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
  		
  		// All inputs come from the first data map: the edited service, the original service, the
  		// output rows aInfoDemSal and the demand stored under "m_oInfoDem".
  		InfoSerRec oInfoSerRec = (InfoSerRec)hDatosPantalla.get("infoSerRec");
        InfoSerRec oInfoSerRec_original = (InfoSerRec)hDatosPantalla.get("infoSerRec_original");
  		List aInfoDemSal = (List)hDatosPantalla.get("aInfoDemSal");        
        InfoDem oInfoDem = (InfoDem)hDatosPantalla.get("m_oInfoDem");
        
        if(myLog.isDebugEnabled()) myLog.debug("modificarTutorServei, oInfoSerRec_original="+oInfoSerRec_original);
        if(myLog.isDebugEnabled()) myLog.debug("modificarTutorServei, aInfoDemSal="+aInfoDemSal);
        if(myLog.isDebugEnabled()) myLog.debug("modificarTutorServei, oInfoDem="+oInfoDem);
        
        // The helper performs the update and reports its outcome under "RESULTADO", where 1
        // signals an error. A missing value fails on unboxing and ends in the catch.
        HashMap hHashResultado = utilServDemSer.realizarModificacionServicio(m_iip, m_isu, m_sc, oInfoDem, oInfoSerRec, oInfoSerRec_original, null);
        int resultado = (Integer)hHashResultado.get("RESULTADO");
        
  		// Only the first output row is updated. An empty or null aInfoDemSal throws and ends in
  		// the catch.
  		Map mInfoDemSal = (Map)aInfoDemSal.get(0);
        
        if (resultado == 1)
        {
      	  // Error
          oInfoError = m_iip.getMapaMsgErrores();
        }
        else
        {
      	  // The success text comes from the session's ERRORES messages under IRDEM0066, with a
      	  // fixed text if none is found. CAM_DEM_EST_REG "S" marks the row as registered.
      	  String mensaje = m_isu.getElemento("ERRORES", "IRDEM0066", "");
	        if (mensaje == null) mensaje = "ÈXIT EN REGISTRE DE SERVEI";
	        mInfoDemSal.put("CAM_DEM_EXI_REG", mensaje);
	        mInfoDemSal.put("CAM_DEM_EST_REG", "S");
        }
          
        ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();

    	// Name and both surnames for the row's document are copied in on both the success and
    	// error paths. A null or empty lookup leaves the row as it was.
    	InfoPfs iPfs = ejbFachadaPfs.getDatosPersonales(m_isu, (String)mInfoDemSal.get("CAM_PFS_TIP_DOC"), (String)mInfoDemSal.get("CAM_PFS_NUM_DOC"), (String)mInfoDemSal.get("CAM_PFS_LET_DOC"));
    	if(iPfs != null && ! iPfs.isEmpty())
    	{
    		mInfoDemSal.put("CAM_PFS_NOM", (String)iPfs.get("CAM_PFS_NOM"));
    		mInfoDemSal.put("CAM_PFS_APE_1", (String)iPfs.get("CAM_PFS_APE_1"));
    		mInfoDemSal.put("CAM_PFS_APE_2", (String)iPfs.get("CAM_PFS_APE_2"));        		
    	}
          
  		// The input is replaced by the result map only when no exception occurred. On an
  		// exception, m_iip keeps its input data.
  		m_iip.getDatos().clear();
  		HashMap hDatos = new HashMap();
  		  
  		List aInfoDem = new ArrayList();
  		aInfoDem.add(oInfoDem);
  		  
  		// aInfoPfs and aInfoDemSal refer to the same list, and the demand is wrapped in a
  		// one-element list.
  		hDatos.put( "aInfoPfs", aInfoDemSal );
  		hDatos.put( "aInfoDem", aInfoDem );
  		hDatos.put( "aInfoDemSal", aInfoDemSal );
  		hDatos.put( "infoError", oInfoError);
  		hDatos.put( "infoSerRec", oInfoSerRec);
        hDatos.put( "moduloDest", "DEM" );
          
    	// The destination is the same whether or not the modification succeeded. The outcome shows
    	// through infoError and the row fields.
    	hDatos.put( "accionDest", "demmodiftutorservinfo" );
  		if( myLog.isDebugEnabled() ) myLog.debug( "modificarTutorServei fin" );
  		m_iip.addDatos( hDatos );
    }
    catch( Exception e )
    {
      myLog.error( "modificarTutorServei(). Excepción.", e );
  	  myLog.error( "modificarTutorServei(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0) );
  	  oInfoError.addError( "CAM_ERR", "ERDEM0002" );
  	  bRetorno = false;
  	}
  	finally
  	{
  	  try
  	  {
  	    // A removal failure is logged only at debug level and does not change bRetorno.
  	    if(ejbFachadaPfs != null) {
  	    	ejbFachadaPfs.remove();
  	    }
  	  }
  	  catch(Exception e)
  	  {
  	    Logger l = Logger.getLogger(this.getClass().getName());
  	    if (l.isDebugEnabled()) l.debug(SrvModificarTutorServeis.class.getName() + "| " + e.getMessage());
  	  }
  	}
    return( bRetorno );
  }

  /**
   * Método que realiza el cálculo de la fase de un servicio
   * 
   * @param oInfoSerRec_original
   * @return
   * @throws SicasException 
   */
  private String calculoFase(InfoSerRec oInfoSerRec_original) throws SicasException 
  {    
  	try {  		  	

	  	// Reads the request, offer, start and end dates of the original service. A null argument
	  	// raises NullPointerException, which is wrapped below.
	  	String sFechaSolicitud = (String)oInfoSerRec_original.get("CAM_DEM_FEC_REQ");
		String sFechaOfrecimiento = (String)oInfoSerRec_original.get("CAM_DEM_FEC_OFR");
		String sFechaInicio = (String)oInfoSerRec_original.get("CAM_DEM_FEC_INI_SER");
		String sFechaFin = (String)oInfoSerRec_original.get("CAM_DEM_FEC_FIN_SER");
		
		Fecha fechaSis = new Fecha();
		// The current system date, as a string, is the reference date for the phase.
		String sFechaProceso = fechaSis.fechaAString();
		
		// The arguments go in the order start, end, offer, request, then process date, which
		// differs from the order in which the dates are read.
		String fase = InfoSerRec.obtenerFaseServicio(sFechaInicio, sFechaFin, sFechaOfrecimiento, sFechaSolicitud, sFechaProceso);
		
		return fase;
	}
	catch (NullPointerException|FechaException e)
  	{
  		myLog.error("calculoFase(). Excepción.");
  		// NullPointerException and FechaException are rethrown as SicasException carrying only the
  		// message. Other runtime exceptions pass through unchanged.
  		throw new SicasException(e.getMessage());
  	}
 }
}

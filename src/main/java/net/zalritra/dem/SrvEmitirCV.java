/*
 * Handles CV emission requests. realizaAccion reads the action key from the shared process object
 * and sends EMITIR_CV to procesarCV and EMITIR_MULT_CV to procesarMultCV. For a single CV, the
 * requested model selects one of two lookups. Model "05" gets person and demand data as of a given
 * date. Any other model gets current data, locally first and remotely as a fallback. Both lookups
 * replace the process data list with one map holding the person, the demand, the received services
 * and the managing entity's address. prepararTransferenciaCV then reads that map and picks the
 * next screen. Every step reports problems in the shared error map of m_iip, and later steps test
 * that map to decide whether to go on.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.dem.UtilesDem;
import net.util.dem.UtilesDemCv;

import org.apache.log4j.Logger;

/**
 * The three collaborators are fixed at construction. m_iip is both the input (the action key, the
 * screen map at getDatos(0)) and the output (the replaced data list and the error, advice and info
 * maps).
 */
public class SrvEmitirCV implements InterfaceAcciones {
  Logger myLog = Logger.getLogger(getClass());

  InterfaceInfoProceso m_iip;
  InterfaceSesionUsuario m_isu;
  SessionContext m_sc;

  public SrvEmitirCV(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu,
      SessionContext _sc) {
    m_iip = _iip;
    m_isu = _isu;
    m_sc = _sc;
  }

  /**
   * Always returns m_iip. An unrecognised key leaves it untouched. A null key throws at equals,
   * and the catch records ERDEM0002.
   */
  public InterfaceInfoProceso realizaAccion() {
    String accion = null;
    try {
      accion = m_iip.getClave();
      if (myLog.isDebugEnabled()) {
        myLog.debug("Llegar al servidor, llega...");
      }

      // Keys are compared case-sensitively, so only the exact strings EMITIR_CV and EMITIR_MULT_CV
      // dispatch.
      if (accion.equals("EMITIR_CV")) {
        return procesarCV();
      } else if (accion.equals("EMITIR_MULT_CV")) {
        return procesarMultCV();
      }

    } catch (Exception e) {
      myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():"+m_iip.getClave());
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
    }
    return m_iip;
  }

  /**
   * The boolean results of the lookups are ignored. Success or failure reaches
   * prepararTransferenciaCV only through the error map.
   */
  private InterfaceInfoProceso procesarCV() {
    try {
      if (myLog.isDebugEnabled()) {
        myLog.debug("Entrada en procesarCV");
      }

      HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
      String lsModeloCV = (String) hDatosPantalla
          .get("CAM_DEM_SEL_CV");

      if (myLog.isDebugEnabled()) {
        myLog.debug("Modelo de CV: " + lsModeloCV);
      }

      // El modelo 05 se emite con los datos historicos
      if (lsModeloCV != null && lsModeloCV.equals("05")){
        consultaCVHistorico() ;
      }else {
        consultaCV();
      }

      // This must run after the lookup, because it reads "oInfoDem" from getDatos(0), which the
      // lookup's finally block has just replaced.
      prepararTransferenciaCV();

      if (myLog.isDebugEnabled()) {
        myLog.debug("Salida de procesarCV" + m_iip.getDatos());
      }

    } catch (Exception e) {
      myLog.error("procesarCV(). Excepción.\n m_iip.getDatos(0):"+m_iip.getDatos(0));
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
      // Runs again after a failure so that a destination is still set. Because ERDEM0002 was just
      // added, it chooses demcritinfo.
      prepararTransferenciaCV();
    }
    return m_iip;
  }

  /**
   * consultaMultCV's result decides the destination directly. An exception is treated as false and
   * also adds ERDEM0002.
   */
  private InterfaceInfoProceso procesarMultCV() {
    boolean bCorrecto;
    try {
      bCorrecto = consultaMultCV();
      prepararTransferenciaMultCV(bCorrecto);
    } catch (Exception e) {
      myLog.error("procesarMultCV(). Excepción.");
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
      prepararTransferenciaMultCV(false);
    }

    return m_iip;
  }

  /**
   * Looks up the person and demand as they were at the date in CAM_DEM_FEC_HIS. It first checks
   * access to the person through ConsultasPfs. It then queries the audit records of the person,
   * the demand and, when applicable, the received services. The return value is not used by
   * procesarCV.
   */
  private boolean consultaCVHistorico() throws Exception {
    if (myLog.isDebugEnabled()) {
      myLog.debug("Inicio: consultaCVHistorico");
    }

    boolean retorno = true;
    EJBFachadaDemanda fachada = null;
    EJBFachadaPersonaFisica fachadaPFS = null;
    InfoDem oInfoDem = null;
    InfoPfs oInfoPfs = null;

    InfoError oInfoError = m_iip.getMapaMsgErrores();
    UtilesServidorDem utilServDem = new UtilesServidorDem();
    String numeroDocumento = null;
    String tipoDocumento = null;
    String letraDocumento = null;
    String fechaHistorico = null;
    String modeloCV = null;
    try {

    	HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
		modeloCV = (String) hDatosPantalla
    		.get("CAM_DEM_SEL_CV");

		if (myLog.isDebugEnabled()) {
			myLog.debug("Datos de Pantalla"+hDatosPantalla);
		}

		if (myLog.isDebugEnabled()) {
			myLog.debug("Modelo: " + modeloCV);
		}

      numeroDocumento = (String) hDatosPantalla.get("CAM_PFS_NUM_DOC");
      tipoDocumento = (String) hDatosPantalla.get("CAM_PFS_TIP_DOC");
      letraDocumento = (String) hDatosPantalla.get("CAM_PFS_LET_DOC");
      fechaHistorico = (String) hDatosPantalla.get("CAM_DEM_FEC_HIS");


      // Poner hora a 23:59

      Fecha fFechaHist = new Fecha(fechaHistorico);

      // The adjusted date string is what both audit queries receive and what is stored back in the
      // demand as CAM_DEM_FEC_HIS.
      fFechaHist.ponerHoraMinuto(23,59);

      fechaHistorico = fFechaHist.fechaAString();



      oInfoPfs = new InfoPfs();

      oInfoPfs.put("CAM_PFS_NUM_DOC", numeroDocumento);
      oInfoPfs.put("CAM_PFS_TIP_DOC", tipoDocumento);
      oInfoPfs.put("CAM_PFS_LET_DOC", letraDocumento);

      ConsultasPfs lconsultasPfs = new ConsultasPfs();
      InfoPfs oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfs);
      // An inaccessible person sets retorno to false but adds no error here. The demand lookup
      // below is gated only by the error map, not by retorno.
      if (!oInfoPfsDatos.getAccesible()){
      	retorno = false;
      } else {
        //Consulta Persona Fisica
      	fachadaPFS = FactoriaPersonaFisica.getFachadaPfs();

      	// Replaces the input record with the person's data as of the historic date.
      	oInfoPfs = fachadaPFS.consultaPfsAuditoria(m_isu, tipoDocumento, numeroDocumento, letraDocumento, fechaHistorico);

      	if (!oInfoPfs.getExiste()) {
      		// A person who did not exist at that date is reported as ERDEM0304, and any ERPFS0048
      		// already recorded is removed first.
      		oInfoError.eliminaError("ERPFS0048");
      		oInfoError.addError("ERDEM0304");
      		retorno = false;
      	} else if (oInfoPfs.getErrores().size() >0) {
      		oInfoError.addError("ERPFS0049");
      		retorno = false;
      	}
      }

      if (myLog.isDebugEnabled()) {
        myLog.debug("Informacion de la persona fisica"+oInfoPfs);
      }


      if (oInfoError.isEmpty()) {
        fachada = FactoriaDemanda.getFachadaDemanda();

        if (myLog.isDebugEnabled()) {
          myLog.debug("Consulta en Local");
        }

        // Runs only when no error has been recorded so far, including any error added by
        // consultaPfs or by the person checks above.
        oInfoDem = fachada.consultarDemAuditoria(tipoDocumento, numeroDocumento, letraDocumento, fechaHistorico,
        		                                 m_isu, m_iip.getModulo(), m_iip.getProceso());

        // Keeps the end-of-day date with the demand so the CV output can show which date it
        // reflects.
        oInfoDem.put("CAM_DEM_FEC_HIS", fechaHistorico);

        InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
        InfoError oInfoInfor = m_iip.getMapaMsgInformativos();

        // comprobacionesErrores moves the demand's problems into the error, advice and info maps.
        // Its result decides whether the services and existence checks run at all.
        boolean lbreturn = utilServDem.comprobacionesErrores(oInfoDem, oInfoError, oInfoAdvice, oInfoInfor, null, 
        													 m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
        if (myLog.isDebugEnabled()) {
          myLog.debug("Informacion de la DEMANDA"+oInfoDem);
        }

        if (lbreturn) {
          boolean existeLocal = oInfoDem.getExiste();

          // A demand in state "O" gets no services list, and the check below treats it the same as
          // a missing demand.
          if (existeLocal && !"O".equals(oInfoDem.get("CAM_DEM_EST_DEM"))) {

            List listaServicios = fachada.consultarServiciosAuditoria(
                tipoDocumento, numeroDocumento, letraDocumento, fechaHistorico,
                m_isu, m_iip.getModulo(), m_iip.getProceso());

            oInfoDem.setServiciosRecibidos(listaServicios);
          }

          // Same test as above. Either a missing demand or state "O" yields ERDEM0304.
          if (existeLocal && !"O".equals(oInfoDem.get("CAM_DEM_EST_DEM"))){

            if (oInfoDem.getErrores().size() > 0) {
              oInfoError.addError("ERDEM0002");
              retorno = false;
            }
          } else {
              myLog.warn("La demanda de auditoria no existe en local");
            oInfoError.addError("ERDEM0304");
            retorno = false;
          }
        }
      }
    } catch (Exception e) {
    	myLog.error("consultaCVHistorico(). Excepción(1).\n m_iip.getDatos(0):"+m_iip.getDatos(0));
    	// Unlike the other calls, this addError takes a field name plus a code.
    	oInfoError.addError("CAM_ERR",
                "ERDEM0002");
      retorno = false;
    } finally {
    	  // Runs on every path, so the caller always finds a map at getDatos(0). oInfoDem stays
    	  // null when the demand was not queried. oInfoPfs is either the input record or the audit
    	  // result.
    	  String idETG = m_isu.getIdEntidadGestora();
          Entidades entidad = new Entidades();
          HashMap infoEntidad = entidad.obtenerDireccionEG(idETG);

      	 // Clearing removes the screen map, so after addDatos getDatos(0) is the result map.
      	 m_iip.getDatos().clear();
      	 HashMap hDatos = new HashMap();
          hDatos.put("oInfoPfs", oInfoPfs);
          hDatos.put("oInfoDem", oInfoDem);
          hDatos.put("infoEntidad", infoEntidad);
          if (myLog.isDebugEnabled()) {myLog.debug("Datos consultados"+hDatos);}

          m_iip.addDatos(hDatos);


      // Each EJB is removed in its own try, so a failure removing one still lets the other be
      // removed.
      try {
      	if (fachada != null) {
      		fachada.remove();
      	}
      } catch (Exception e) {
      	myLog.error("consultaCVHistorico(). Excepción(2) al borrar la instancia del EJBFachadaDemanda");
      }
      try {
      	if (fachadaPFS != null) {
      		fachadaPFS.remove();
      	}
      } catch (Exception e) {
      	myLog.error("consultaCVHistorico(). Excepción(3) al borrar la instancia del EJBFachadaPersonaFisica");
      }


    }

    	return retorno;
  }

  /**
   * Works out the person's document either from a demand passed by a process ("infoDem"), from a
   * person record ("infoPfs"), or from the screen fields. It then validates the person through
   * ConsultasPfs and fetches the demand, locally or remotely. For models "03" and "04" it also
   * fetches the received services.
   */
  private boolean consultaCV() throws Exception {
    if (myLog.isDebugEnabled()) {
      myLog.debug("START consultaCV()");
    }
    boolean lbreturn = true;
    EJBFachadaDemanda ejbFachadaDem =null;
    InfoDem oInfoDem = null;
    InfoPfs oInfoPfs = null;

    InfoDem oInfoDemDatos = null;
    InfoPfs oInfoPfsDatos = null;

    InfoError oInfoError = m_iip.getMapaMsgErrores();
    ArrayList aSerRec = null;

    UtilesServidorDem utilServDem = new UtilesServidorDem();
    String numeroDocumento = null;
    String tipoDocumento = null;
    String letraDocumento = null;
    String lsModeloCV = null;
    String identificadorPFS = null;

    String indBloAgr = null;




    try {
      HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);

      if (myLog.isDebugEnabled()) {myLog.debug("hDatosPantalla"+hDatosPantalla);}
      
    lsModeloCV = (String) hDatosPantalla
             .get("CAM_DEM_SEL_CV");

    oInfoDem = (InfoDem)hDatosPantalla.get("infoDem");
	if (oInfoDem==null){
		InfoPfs infoPfs =(InfoPfs)hDatosPantalla.get("infoPfs");

		if (infoPfs!=null){


	       numeroDocumento = (String) infoPfs.get("CAM_PFS_NUM_DOC");
	       tipoDocumento = (String) infoPfs.get("CAM_PFS_TIP_DOC");
	       letraDocumento = (String) infoPfs.get("CAM_PFS_LET_DOC");

	       //armo identificador
	       identificadorPFS = numeroDocumento.trim() + tipoDocumento.trim() + letraDocumento.trim();
	       if (myLog.isDebugEnabled()) {myLog.debug("IDENTIFICADOR:   "+identificadorPFS );}


		}
		else{
			if (myLog.isDebugEnabled()) {myLog.debug("Desde menú");}

        numeroDocumento = (String) hDatosPantalla.get("CAM_PFS_NUM_DOC");
        tipoDocumento = (String) hDatosPantalla.get("CAM_PFS_TIP_DOC");
        letraDocumento = (String) hDatosPantalla.get("CAM_PFS_LET_DOC");
        //armo identificador
        identificadorPFS = numeroDocumento.trim() + tipoDocumento.trim() + letraDocumento.trim();        
        if (myLog.isDebugEnabled()) {myLog.debug("IDENTIFICADOR:   "+identificadorPFS );}

        
		}
    }
    else{
 	   	// A demand supplied by a process takes precedence over any person record or screen fields.
 	   	if (myLog.isDebugEnabled()) {myLog.debug("Desde proceso");}

     numeroDocumento = (String) oInfoDem.get("CAM_PFS_NUM_DOC");
     tipoDocumento = (String) oInfoDem.get("CAM_PFS_TIP_DOC");
     letraDocumento = (String) oInfoDem.get("CAM_PFS_LET_DOC");

     //armo identificador
     identificadorPFS = numeroDocumento.trim() + tipoDocumento.trim() + letraDocumento.trim();     
     if (myLog.isDebugEnabled()) {myLog.debug("IDENTIFICADOR:   "+identificadorPFS );}

    }


      oInfoPfs = new InfoPfs();

      oInfoPfs.put("CAM_PFS_NUM_DOC", numeroDocumento);
      oInfoPfs.put("CAM_PFS_TIP_DOC", tipoDocumento);
      oInfoPfs.put("CAM_PFS_LET_DOC", letraDocumento);

      ConsultasPfs lconsultasPfs = new ConsultasPfs();
      oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfs);

      if (myLog.isDebugEnabled()) {myLog.debug("PFS consultado"+oInfoPfsDatos);}

//      controlando errores derivados de la consulta PFS
    	 if (myLog.isDebugEnabled()) {myLog.debug("INFOPROCES EMITIR CV: "+m_iip);}

    	// This early return comes from the first try, which has no finally. The screen map
    	// therefore stays at getDatos(0), and prepararTransferenciaCV sees the errors and routes
    	// to demcritinfo.
    	if (!m_iip.getMapaMsgErrores().isEmpty()) {
    		return lbreturn;
    	}
      String proceso =m_iip.getProceso();

      if (Debug.isMensajeEnabled()) Debug.mensaje("proceso: "+proceso);

      //controlo el identificador
      String nuevoIdentificador  = (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC") +
      							   (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC") +
                                   (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
      nuevoIdentificador = nuevoIdentificador.trim();

      if (!identificadorPFS.equalsIgnoreCase(nuevoIdentificador)){
        // Adding this error blocks the demand lookup below, which requires an empty error map.
        oInfoError.addError("ERPFS0048");
      }
      
      // Auditoria de consultas de personas fisicas confidenciales
      ArrayList alInfo = new ArrayList();
      alInfo.add(oInfoPfs);
      // The record passed is the one built from the input document, not the one returned by
      // consultaPfs.
      new MantenPfs().auditaConsultasInformesPfsConfidenciales(alInfo, m_isu);

    } catch (Exception e) {
      myLog.error("consultaCV(). Excepción(1).\n m_iip.getDatos(0):"+m_iip.getDatos(0));
      oInfoError.addError("CAM_ERR",
                          "ERDEM0002");
      lbreturn = false;
    }
    try {
      boolean lbExisteLocal = false;
      // Informational messages also block the demand lookup, not only errors.
      if (oInfoError.isEmpty() && m_iip.getMapaMsgInformativos().size() == 0) {
        ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

        try {
          if (myLog.isDebugEnabled()) {
            myLog.debug("Consulta en Local");
          }

          oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento,numeroDocumento, letraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso());
          lbExisteLocal = oInfoDemDatos.getExiste();

          // Si no existe en local, o su estado es O o T, se considera que no existen los datos locales.
          if (!lbExisteLocal || (oInfoDemDatos.get("CAM_DEM_EST_DEM") != null) &&
       		  (oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("O")
       		   || oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("T"))) {

          myLog.warn("No existe en local");
          lbExisteLocal = false;
          }
        }
        catch (Exception e) {
          // Marking the demand as local here prevents a remote attempt after a local failure. The
          // error placed in the demand is later turned into messages by comprobacionesErrores.
          lbExisteLocal = true;
          myLog.error("consultaCV(). Excepción(2).\n oInfoPfsDatos:"+oInfoPfsDatos);
          if (oInfoDemDatos == null) {
            oInfoDemDatos = new InfoDem();
          }
          oInfoDemDatos.addError("ERROR GENERAL DATOS");
        }

        // Model "01" never falls back to the remote source, so a demand not found locally goes to
        // the checks as found.
        if (!lbExisteLocal && !"01".equalsIgnoreCase(lsModeloCV)) {
          try {
            if (myLog.isDebugEnabled()) {
              myLog.debug("Consulta Remota");
            }

            // The module and process passed here are fixed strings, not the values from m_iip used
            // by the local queries.
            oInfoDemDatos = ejbFachadaDem.consultarDemandaCompletaRemoto(
                tipoDocumento, numeroDocumento, letraDocumento, m_isu, "DEM", "EMITIR_CV");

			UtilesDem.completarDatosRemoto(oInfoDemDatos);
          } catch (Exception e) {
        	  myLog.error("consultaCV(). Excepción(3).\n oInfoPfsDatos:"+oInfoPfsDatos + "\n oInfoDemDatos:" + oInfoDemDatos);
        	  oInfoDemDatos.addError("ERROR GENERAL REMOTO");
          }
        }

        InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
        InfoError oInfoInfor = m_iip.getMapaMsgInformativos();

        lbreturn = utilServDem.comprobacionesErrores(oInfoDemDatos,
            oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
      }

      // Tested again because comprobacionesErrores may have added errors from the demand.
      if (oInfoError.isEmpty()) {

        // Still the screen map, because the finally block that replaces the data has not run yet.
        HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
        if (myLog.isDebugEnabled()) {myLog.debug("hDatosPantalla"+hDatosPantalla);}
        lsModeloCV = (String) hDatosPantalla
            .get("CAM_DEM_SEL_CV");

        if (myLog.isDebugEnabled()) {myLog.debug("Modelo CV: " + lsModeloCV);}

        // The source of the services follows the source of the demand: local when the demand was
        // found locally, otherwise remote.
        if ("04".equals(lsModeloCV)
            || "03".equals(lsModeloCV)) {
          if (lbExisteLocal) {
            try {
              if (myLog.isDebugEnabled()) {
                myLog.debug("Servicios recibidos local");
              }

              aSerRec = ejbFachadaDem.consultarServiciosRecibidos(
                  tipoDocumento, numeroDocumento, letraDocumento, m_isu,
                  m_iip.getModulo(), m_iip.getProceso());
            }
            catch (Exception e) {
              myLog.error("consultaCV(). Excepción(4).\n tipoDocumento:"+tipoDocumento+"\n numeroDocumento:"+numeroDocumento+"\n letraDocumento:"+letraDocumento+"\n lsModeloCV:"+lsModeloCV);
              oInfoDemDatos.addError("ERROR GENERAL DATOS");
            }
          }
          else {
            try {
              if (myLog.isDebugEnabled()) {
                myLog.debug("Servicios recibidos remoto");
              }
              InfoList oInfoList = ejbFachadaDem.consultarServiciosRemoto(
                  tipoDocumento, numeroDocumento, letraDocumento, m_isu, "DEM", "EMITIR_CV");

              // Copies the remote list's errors into the demand so that the second
              // comprobacionesErrores call reports them.
              oInfoDemDatos.getErrores().addAll(oInfoList.getErrores());
              aSerRec = (ArrayList) oInfoList.getLista();
            }
            catch (Exception e) {
            	myLog.error("consultaCV(). Excepción(5).\n tipoDocumento:"+tipoDocumento+"\n numeroDocumento:"+numeroDocumento+"\n letraDocumento:"+letraDocumento+"\n lsModeloCV:"+lsModeloCV);
              oInfoDemDatos.addError("ERROR GENERAL REMOTO");
            }
          }

          InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
          InfoError oInfoInfor = m_iip.getMapaMsgInformativos();

          lbreturn = utilServDem.comprobacionesErrores(oInfoDemDatos,
              oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave());
        }
      }
      else {
        // Reached when errors were already recorded before the demand stage, or were added by the
        // checks.
        lbreturn = false;
      }
    }
    catch (Exception e) {
    	myLog.error("consultaCV(). Excepción(6).\n oInfoPfsDatos:" + oInfoPfsDatos +"\n m_iip.getDatos(0):"+m_iip.getDatos(0));
      oInfoError.addError("CAM_ERR",
                          "ERDEM0002");
      lbreturn = false;
    }
    finally {
        // As in the historic path, this replaces the screen data. "aServRecib" stays null unless
        // model "03" or "04" got past the checks.
        String idETG = m_isu.getIdEntidadGestora();
        Entidades entidad = new Entidades();
        HashMap infoEntidad = entidad.obtenerDireccionEG(idETG);

      	 m_iip.getDatos().clear();
      	 HashMap hDatos = new HashMap();

      	 hDatos.put("oInfoPfs", oInfoPfsDatos);
         hDatos.put("oInfoDem", oInfoDemDatos);
         hDatos.put("aServRecib", aSerRec);

         hDatos.put("infoEntidad", infoEntidad);
         if (myLog.isDebugEnabled()) {myLog.debug("Datos consultados"+hDatos);}

         m_iip.addDatos(hDatos);



      // Only the demand EJB is created in this path, so only that one is removed.
      try {
      	if (ejbFachadaDem != null) {
      		ejbFachadaDem.remove();
      	}
      }
      catch (Exception e) {
    	  myLog.error("consultaCV(). Excepción(7) al borrar la instancia del EJBFachadaDemanda");
      }
    }

    if (myLog.isDebugEnabled()) {
      myLog.debug("END consultaCV()");
    }
    return lbreturn;
  }

  /**
   * consultaMultipleCV fills getDatos(0) with the lists aInfoDem, aInfoPfs and aListaInfoSerRec
   * plus infoEntidad. Only when it succeeds does generarDatosCV run, using the current system
   * date. The map that generarDatosCV returns is only logged. The method returns the result of
   * consultaMultipleCV.
   */
  private boolean consultaMultCV() throws Exception {
    if (myLog.isDebugEnabled()) {
      myLog.debug("START consultaMultipleCV()");
    }
    boolean retorno = true;
    UtilesServidorDem utilesServDem = new UtilesServidorDem();

    retorno = utilesServDem.consultaMultipleCV(m_iip, m_isu);

    if (retorno) {
    	HashMap hDatosConsulta = (HashMap) m_iip.getDatos(0);
    	List aInfoDem = (List) hDatosConsulta.get("aInfoDem");
    	List aInfoPfs = (List) hDatosConsulta.get("aInfoPfs");
    	List aListaInfoSerRec = (List) hDatosConsulta.get("aListaInfoSerRec");

    	HashMap m_oInfoEntidad = (HashMap)hDatosConsulta.get("infoEntidad");

    	if (myLog.isDebugEnabled()) {myLog.debug("Datos consultados - aInfoDem"+aInfoDem);}
    	if (myLog.isDebugEnabled()) {myLog.debug("Datos consultados - aInfoPfs"+aInfoPfs);}
    	if (myLog.isDebugEnabled()) {myLog.debug("Datos consultados - aListaInfoSerRec"+aListaInfoSerRec);}

    	if (myLog.isDebugEnabled()) {myLog.debug("Datos consultados - infoEntidad"+m_oInfoEntidad);}


    	Fecha oFechaSistema = new Fecha();
    	HashMap hDatosGenerados = UtilesDemCv
    						.generarDatosCV(aInfoPfs, aInfoDem,aListaInfoSerRec,
    								   		m_iip.getMapaMsgErrores(), m_isu,
    								   		m_isu.getIdEntidadGestora(),
    								   		oFechaSistema.fechaAString(),
    								   		m_oInfoEntidad);

    	if (myLog.isDebugEnabled()) {myLog.debug("hDatosGenerados"+hDatosGenerados);}


    }
    if (myLog.isDebugEnabled()) {
    	myLog.debug("END consultaMultipleCV()");
    }
    return retorno;
  }

  /**
   * The CV screen is chosen only when the error map is empty and the demand's state is not "N".
   * State "N" adds ERDEM0078. A null "oInfoDem" with an empty error map throws at get, and the
   * catch chooses demcritinfo without adding an error.
   */
  private boolean prepararTransferenciaCV() {

	  boolean lbreturn = true;
	  InfoError oInfoError = m_iip.getMapaMsgErrores();


	  HashMap hDatos = (HashMap) m_iip.getDatos(0);
	  try {
	      InfoDem oInfoDem = (InfoDem) hDatos.get("oInfoDem");
		  // With errors already recorded, the demand is not inspected, so a missing or partial
		  // demand map does no harm here.
		  if (oInfoError.isEmpty()) {
	        if (oInfoDem.get("CAM_DEM_EST_DEM") != null &&
	            oInfoDem.get("CAM_DEM_EST_DEM").equals("N")) {
	          oInfoError.addError("ERDEM0078");
	          lbreturn = false;
	        }
	    }
	    else {
	      lbreturn = false;
	    }

	    if (lbreturn) {
	    	// Only the action differs between the two outcomes; the module is always "DEM".
	    	hDatos.put("moduloDest", "DEM");
	    	hDatos.put("accionDest", "dememitcv");
	    }
	    else {
	    	hDatos.put("moduloDest", "DEM");
	    	hDatos.put("accionDest", "demcritinfo");
	    }
	    if (myLog.isDebugEnabled()) {myLog.debug("moduloDest"+hDatos.get("moduloDest"));}
	    if (myLog.isDebugEnabled()) {myLog.debug("accionDest"+hDatos.get("accionDest"));}

	  }
	  catch (Exception e) {
		  myLog.error("prepararTransferenciaCV(). Excepción.\n hDatos:" + hDatos);
		  hDatos.put("moduloDest", "DEM");
		  hDatos.put("accionDest", "demcritinfo");

		  lbreturn = false;
	  }

      return lbreturn;
  }
  /**
   * Sets the destination purely from the flag passed in. A missing map at getDatos(0) throws, and
   * the catch then fails too, because it writes to the same null map.
   */
  private boolean prepararTransferenciaMultCV(boolean lbreturn) {

	  HashMap hDatos = (HashMap) m_iip.getDatos(0);

	  try {
		  if (lbreturn) {
			  hDatos.put("moduloDest", "DEM");
			  hDatos.put("accionDest", "dememitcv");
		  }
		  else {
			  hDatos.put("moduloDest", "DEM");
			  hDatos.put("accionDest", "demcritinfo");
		  }
		  if (myLog.isDebugEnabled()) {myLog.debug("moduloDest"+hDatos.get("moduloDest"));}
		  if (myLog.isDebugEnabled()) {myLog.debug("accionDest"+hDatos.get("accionDest"));}
	  }
	  catch (Exception e) {
		  // The flag is forced to false so that the caller sees the same result as the demcritinfo
		  // route chosen here.
		  myLog.error("prepararTransferenciaMultCV(boolean lbreturn). Excepción.\n hDatos:" + hDatos + "\n lbreturn:" + lbreturn);
		  hDatos.put("moduloDest", "DEM");
		  hDatos.put("accionDest", "demcritinfo");
		  lbreturn = false;
	  }

	  return lbreturn;
}

}

package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

public class UtilesServidorDem {
  /** VARIABLE LOG */
  static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());
  private static final Random RANDOM = new Random();

  /**
   * Metodo que consulta una demanda emp.
   * @param oInfoProceso Informacion del proceso
   * @param oSesionUsuario Informacion de la session de usuario
   * @param oInfoPfs Informacion de la persona incluida la identificacion
   * @return HashMap con 3 claves: infoDem  (InfoDem con informacion de la demanda
   *                                         en caso de que exista),
   *                               infoPfs  (InfoPfs con informacion de la persona,
   *                                         tambien en caso de que exista),
   *                               infoError(InfoError con informacion sobre posibles
   *                                         errores, tanto de validacion como de
   *                                         acceso y consistencia).
   */
  public HashMap consultaDem(InterfaceInfoProceso oInfoProceso,
                             InterfaceSesionUsuario oSesionUsuario,
                             InfoPfs oInfoPfs) throws Exception {
    // Defaults are no forced remote query and remote data completion enabled.
    return consultaDem(oInfoProceso, oSesionUsuario, oInfoPfs, false, false);
  }
  public HashMap consultaDem(InterfaceInfoProceso oInfoProceso,
                             InterfaceSesionUsuario oSesionUsuario,
                             InfoPfs oInfoPfs,
                             boolean bConsRemoto) throws Exception {
    return consultaDem(oInfoProceso, oSesionUsuario, oInfoPfs, bConsRemoto,
                       false);
  }
  /**
   * bConsRemoto forces the remote query even when a usable local record exists.
   * bSaltarCompletarDadesRemot skips completarDatosRemoto and keeps the local state instead.
   */
  public HashMap consultaDem(InterfaceInfoProceso oInfoProceso,
                             InterfaceSesionUsuario oSesionUsuario,
                             InfoPfs oInfoPfs,
                             boolean bConsRemoto,
                             boolean bSaltarCompletarDadesRemot) throws
      Exception {

    if (myLog.isDebugEnabled()) {
      myLog.debug("consultaDem, oInfoProceso" + oInfoProceso);
    }

    EJBFachadaDemanda ejbFachadaDem = null;
    HashMap hHashRetorno = new HashMap();
    InfoDem oInfoDemDatos = new InfoDem();
    InfoPfs oInfoPfsDatos = new InfoPfs();
    // This is the process's own error map. Errors added here stay in oInfoProceso, and the same
    // object is returned under "infoError".
    InfoError oInfoError = oInfoProceso.getMapaMsgErrores();
    UtilesDem loUtil = new UtilesDem();
    String indBloAgr = null;

    try {
        /*Sacamos Identificacion, Codigo y DESCRIPCION de la consulta*/
        ConsultasPfs lconsultasPfs = new ConsultasPfs();
        oInfoPfsDatos = lconsultasPfs.consultaPfs(oInfoProceso,
                                                  oSesionUsuario,
                                                  oInfoPfs);
        if (myLog.isDebugEnabled()) {
          myLog.debug("DNI OLD:" + (String) oInfoPfs.get("CAM_PFS_TIP_DOC") +
                      "-" +
                      (String) oInfoPfs.get("CAM_PFS_NUM_DOC") + "-" +
                      (String) oInfoPfs.get("CAM_PFS_LET_DOC"));
        }
        if (myLog.isDebugEnabled()) {
          myLog.debug("DNI NEW:" + (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC") +
                      "-" +
                      (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC") + "-" +
                      (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"));

        }
        if (myLog.isDebugEnabled()) {
          myLog.debug("oInfoPfsDatos" + oInfoPfsDatos);
        }
    	String proceso = oInfoProceso.getProceso();
    }
    catch (Exception e) {
      myLog.error(
          "consultaDem(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoPfs oInfoPfs). Excepción(1).\n oInfoPfs:"
                  + oInfoPfs, e);
      oInfoError.addError("CAM_ERR", "ERDEM0002");
    }
    try {
      String estado = null;

      // The demand is only queried when no errors or informative messages are already present,
      // including those left by the person lookup above.
      if (oInfoError.isEmpty() && oInfoProceso.getMapaMsgInformativos().size() == 0) { //comprobaciones errores
        ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
        String tipoDocumento = (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
        String numeroDocumento = (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
        String letraDocumento = (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC");
        boolean lbExisteLocal = false;
        try {
          if (myLog.isDebugEnabled()) {
            myLog.debug("Consulta en Local");
          }
          boolean validado = oInfoProceso.getValidado();
          if (myLog.isDebugEnabled()) {
            myLog.debug("validado-1:" + validado);
          }
          // A validated process queries without module and process. Otherwise both are passed to
          // the facade.
          if (validado) {
            oInfoDemDatos =
                ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento,
                                             letraDocumento, oSesionUsuario,
                                             false,
                                             null, null);
          }
          else {
            oInfoDemDatos =
                ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento,
                                             letraDocumento, oSesionUsuario,
                                             oInfoProceso.getModulo(),
                                             oInfoProceso.getProceso());
          }
          lbExisteLocal = oInfoDemDatos.getExiste();
	      estado = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");

          
          // A local record in state "O" or "T" counts as not found, so the remote query below runs
          // for it even when bConsRemoto is false.
          if (lbExisteLocal && estado != null &&
              (estado.equalsIgnoreCase("O") || estado.equalsIgnoreCase("T"))) {
            lbExisteLocal = false;
          }
        }
        catch (Exception e) {
          // A failed local query is treated as found, so the remote query is skipped unless
          // bConsRemoto forces it. The failure is recorded on the InfoDem, not in oInfoError.
          lbExisteLocal = true;
          myLog.error(
              "consultaDem(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoPfs oInfoPfs). Excepción(2).\n oInfoPfsDatos:"
                  + oInfoPfsDatos, e);
          oInfoDemDatos.addError("ERROR GENERAL DATOS");
        }
        // The remote result replaces the local one whenever this branch runs. If the remote call
        // throws, the error is added to whichever InfoDem was last assigned.
        if (!lbExisteLocal || bConsRemoto) {
            try {
                if (myLog.isDebugEnabled()) {
                    myLog.debug("Consulta en Remoto");
                }
                boolean validado = oInfoProceso.getValidado();
                if (myLog.isDebugEnabled()) {
                    myLog.debug("validado-2:" + validado);
                }
                if (validado) {
                    oInfoDemDatos =
                        ejbFachadaDem.consultarDemandaCompletaRemoto(tipoDocumento,
                            numeroDocumento, letraDocumento, oSesionUsuario, null, null);
                }
                else {
                    oInfoDemDatos =
                        ejbFachadaDem.consultarDemandaCompletaRemoto(tipoDocumento,
                            numeroDocumento, letraDocumento, oSesionUsuario,
                            oInfoProceso.getModulo(), oInfoProceso.getProceso());
                }
	            if ( !bSaltarCompletarDadesRemot ) {
	                UtilesDem.completarDatosRemoto(oInfoDemDatos);
	            }
	            else {
	               // Without the completion step, the remote result gets the state read from the
	               // local record. That state is null if the local query failed or ran before any
	               // state was read.
	               oInfoDemDatos.put("CAM_DEM_EST_DEM", estado);
	            }

            }
            catch (Exception e) {
                myLog.error("consultaDem(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoPfs oInfoPfs). Excepción(3).\n oInfoPfsDatos:"
                                    + oInfoPfsDatos + "\n oInfoDemDatos:" +
                            oInfoDemDatos, e);
                oInfoDemDatos.addError("ERROR GENERAL REMOTO");
            }

        }
        InfoError oInfoAdvice = oInfoProceso.getMapaMsgAdvertencias();
        InfoError oInfoInfor = oInfoProceso.getMapaMsgInformativos();
        this.comprobacionesErrores(oInfoDemDatos,
                                  oInfoError,oInfoAdvice,oInfoInfor,
                                  null,
                                  oInfoProceso.getModulo(),
                                  oInfoProceso.getProceso(),
                                  oInfoProceso.getClave());
        // The warning uses the state from the local query, even when the remote query has since
        // replaced oInfoDemDatos.
        if (estado != null && estado.equalsIgnoreCase("T")) {
          oInfoProceso.getMapaMsgAdvertencias().addError("ARDEM0017");
        }
        if(oInfoError.isEmpty()){
          if (myLog.isDebugEnabled()) {
            myLog.debug("Consulta a Demanda ok" + oInfoDemDatos);
          }
          // The state here comes from the final oInfoDemDatos, remote if queried. Each of "O",
          // "N", "H" and "T" adds one blocking error code. Any other value adds nothing.
          String sEstado = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
          if(sEstado.equalsIgnoreCase("O")){
              oInfoError.addError("CAM_ERR", "ERDEM0081");
          }else if(sEstado.equalsIgnoreCase("N")){
              oInfoError.addError("CAM_ERR", "ERDEM0078");
          }else if(sEstado.equalsIgnoreCase("H")){
              oInfoError.addError("CAM_ERR", "ERDEM0275");
          }else if(sEstado.equalsIgnoreCase("T")){
              oInfoError.addError("CAM_ERR", "ERDEM0316");
          }
        }
      }
    }
    catch (Exception e) {
      myLog.error(
          "consultaDem(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoPfs oInfoPfs). Excepción(4).\n oInfoPfsDatos:"
              + oInfoPfsDatos + "\n oInfoDemDatos:" + oInfoDemDatos, e);
      oInfoError.addError("CAM_ERR", "ERDEM0002");
    }
    finally {
      // The EJB facade is released in every outcome, but only once it has been obtained.
      if (ejbFachadaDem != null) {
        ejbFachadaDem.remove();
      }
    }

    // se audita la consulta si la identificacion es confidencial
    ArrayList alInfo = new ArrayList();
    // The audit runs even when the lookups failed. In that case it receives the empty InfoPfs
    // created above.
    alInfo.add(oInfoPfsDatos);
    new MantenPfs().auditaConsultasInformesPfsConfidenciales(alInfo,
        oSesionUsuario);

    // The map always holds the three keys "infoDem", "infoError" and "infoPfs", even on error.
    hHashRetorno.put("infoDem", oInfoDemDatos);
    hHashRetorno.put("infoError", oInfoError);
    hHashRetorno.put("infoPfs", oInfoPfsDatos);
    return hHashRetorno;

  }

  /**
   * Same flow as consultaDem but local only: the person is read with consultaDatosPropiosPfs and
   * the remote query is never attempted.
   */
  public HashMap consultaDemLocal(InterfaceInfoProceso oInfoProceso,
                             InterfaceSesionUsuario oSesionUsuario,
                             InfoPfs oInfoPfs) throws Exception {

    if (myLog.isDebugEnabled()) {
      myLog.debug("consultaDem, oInfoProceso" + oInfoProceso);
    }

    EJBFachadaDemanda ejbFachadaDem = null;
    HashMap hHashRetorno = new HashMap();
    InfoDem oInfoDemDatos = new InfoDem();
    InfoPfs oInfoPfsDatos = new InfoPfs();
    InfoError oInfoError = oInfoProceso.getMapaMsgErrores();


    try {
        ConsultasPfs lconsultasPfs = new ConsultasPfs();
        oInfoPfsDatos = lconsultasPfs.consultaDatosPropiosPfs(oInfoProceso, oSesionUsuario, oInfoPfs);
    }
    catch (Exception e) {
      myLog.error(
          "consultaDem(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoPfs oInfoPfs). Excepción(1).\n oInfoPfs:"
                  + oInfoPfs, e);
      oInfoError.addError("CAM_ERR", "ERDEM0002");
    }
    try {
      String estado = null;

    // Besides the process maps, errors carried by the returned person data also block the demand
    // query.
    if (oInfoPfsDatos.getErrores().isEmpty() && oInfoError.isEmpty() && oInfoProceso.getMapaMsgInformativos().size() == 0) {
        ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
        // The document comes from the caller's oInfoPfs, not from the looked-up oInfoPfsDatos as
        // in consultaDem.
        String tipoDocumento = (String) oInfoPfs.get("CAM_PFS_TIP_DOC");
        String numeroDocumento = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
        String letraDocumento = (String) oInfoPfs.get("CAM_PFS_LET_DOC");
        boolean lbExisteLocal = false;
        try {
          if (myLog.isDebugEnabled()) {
            myLog.debug("Consulta en Local");
          }
          boolean validado = oInfoProceso.getValidado();
          if (myLog.isDebugEnabled()) {
            myLog.debug("validado-1:" + validado);
          }
          if (validado) {
            oInfoDemDatos =
                ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento,
                                             letraDocumento, oSesionUsuario,
                                             false,
                                             null, null);
          }
          else {
            oInfoDemDatos =
                ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento,
                                             letraDocumento, oSesionUsuario,
                                             oInfoProceso.getModulo(),
                                             oInfoProceso.getProceso());
          }
          lbExisteLocal = oInfoDemDatos.getExiste();
          estado = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");

          if (lbExisteLocal && estado != null &&
              (estado.equalsIgnoreCase("O") || estado.equalsIgnoreCase("T"))) {
            lbExisteLocal = false;
          }
        }
        catch (Exception e) {
          // A failed local query only marks the record as existing. The error stays on the InfoDem
          // for comprobacionesErrores.
          lbExisteLocal = true;
          myLog.error(
              "consultaDem(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoPfs oInfoPfs). Excepción(2).\n oInfoPfsDatos:"
                  + oInfoPfsDatos, e);
          oInfoDemDatos.addError("ERROR GENERAL DATOS");
        }

        InfoError oInfoAdvice = oInfoProceso.getMapaMsgAdvertencias();
        InfoError oInfoInfor = oInfoProceso.getMapaMsgInformativos();
        this.comprobacionesErrores(oInfoDemDatos,
                                   oInfoError, oInfoAdvice, oInfoInfor,
                                   null,
                                  oInfoProceso.getModulo(),
                                  oInfoProceso.getProceso(),
                                  oInfoProceso.getClave());

        // The "T" warning is added alongside the "T" error code set further down when no other
        // errors exist.
        if (estado != null && estado.equalsIgnoreCase("T")) {
          oInfoProceso.getMapaMsgAdvertencias().addError("ARDEM0017");
        }

        if(oInfoError.isEmpty()){
          if (myLog.isDebugEnabled()) {
            myLog.debug("Consulta a Demanda ok" + oInfoDemDatos);
          }

          String sEstado = (String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
          if(sEstado.equalsIgnoreCase("O")){
              oInfoError.addError("CAM_ERR", "ERDEM0081");
          } else if(sEstado.equalsIgnoreCase("N")) {
              oInfoError.addError("CAM_ERR", "ERDEM0078");
          } else if(sEstado.equalsIgnoreCase("H")) {
              oInfoError.addError("CAM_ERR", "ERDEM0275");
          } else if(sEstado.equalsIgnoreCase("T")){
              oInfoError.addError("CAM_ERR", "ERDEM0316");
          }
        }

      }
    }
    catch (Exception e) {
      myLog.error(
          "consultaDem(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoPfs oInfoPfs). Excepción(4).\n oInfoPfsDatos:"
              + oInfoPfsDatos + "\n oInfoDemDatos:" + oInfoDemDatos, e);
      oInfoError.addError("CAM_ERR", "ERDEM0002");
    } finally {
      if (ejbFachadaDem != null) {
        ejbFachadaDem.remove();
      }
    }
    // se audita la consulta si la identificacion es confidencial
    ArrayList alInfo = new ArrayList();
    alInfo.add(oInfoPfsDatos);
    new MantenPfs().auditaConsultasInformesPfsConfidenciales(alInfo,oSesionUsuario);

    hHashRetorno.put("infoDem", oInfoDemDatos);
    hHashRetorno.put("infoError", oInfoError);
    hHashRetorno.put("infoPfs", oInfoPfsDatos);
    return hHashRetorno;
  }

  /**
   * Variant for callers that do not know the special-disability flag. It derives it and never
   * passes a process flag or InfoPfs on.
   */
  public HashMap calcularProximaRenovacion(
			InterfaceInfoProceso oInfoProceso, 
			InterfaceSesionUsuario oSesionUsuario, 
			InfoDem infoDem,
			String fechaInicioCalculo)throws Exception {
    if(myLog.isDebugEnabled()) {
      myLog.debug("Inicio funcion calcularProximaRenovacion(InterfaceInfoProceso oInfoProceso,\n"+
																				                "                                             InterfaceSesionUsuario oSesionUsuario,\n"+
																				                "                                             InfoDem infoDem,\n"+
                                                        "                                             String fechaInicioCalculo)");                 

    }  
    boolean siDiscapacidadEspecial = false;
    // The special-disability check runs only when the session value DMD_TRA_DIS_ESP is "S",
    // compared case-insensitively. Otherwise the flag stays false.
    if (oSesionUsuario.getValor("DMD_TRA_DIS_ESP").equalsIgnoreCase("S")){
        siDiscapacidadEspecial = UtilesDem.esDemandaConDiscapacidadEspecial(infoDem);
    }
		
		HashMap hHashRetorno = calcularProximaRenovacion
                            (true, 
                             oSesionUsuario,
				                     infoDem,
                             siDiscapacidadEspecial,
			                       fechaInicioCalculo,
								               false,
                             null
                             );
		
    InfoError infoError = null;
    // The "ERROR" entry is a list. If its first element is an InfoError, its entries are merged
    // into the process error map; otherwise the whole list is added as one error. An absent or
    // empty list, or a null first element, leaves the process errors untouched.
    ArrayList error = (ArrayList)hHashRetorno.get("ERROR");
		if (error!=null && !error.isEmpty() && error.get(0)!= null){
				infoError = oInfoProceso.getMapaMsgErrores();
				if (error.get(0) instanceof InfoError)
				{
					infoError.putAll((InfoError)error.get(0));
				} else {
					infoError.addError(error);
				}
		}
		return hHashRetorno;
  }


  /**
   * Caller supplies the special-disability flag and InfoPfs. The process name decides the
   * automatic-renewal flag passed on.
   */
  public HashMap calcularProximaRenovacion(
			InterfaceInfoProceso oInfoProceso, 
			InterfaceSesionUsuario oSesionUsuario, 
			InfoDem infoDem,
			boolean siDiscapacidadEspecial,
			String fechaInicioCalculo,
			InfoPfs infoPfs)throws Exception {
    if(myLog.isDebugEnabled()) {
      myLog.debug("Inicio funcion calcularProximaRenovacion(InterfaceInfoProceso oInfoProceso,\n"+
																				                "                                             InterfaceSesionUsuario oSesionUsuario,\n"+
																				                "                                             InfoDem infoDem,\n"+
                                                        "                                             boolean siDiscapacidadEspecial,\n"+
			                                                   "                                             String fechaInicioCalculo,\n"+
                                                         "                                             InfoPfs infoPfs)");                 

    }


    if(myLog.isDebugEnabled())
      myLog.debug(" fechaInicioCalculo "+fechaInicioCalculo);
		
    /*Es procedente cuando venimos del proceso de RENOVACION_AUTO_DISCAPACIDAD ó RENOVACION_AUTO_OCUPADOS*/
    boolean bprocAutdiscOcup = false;
    // getProceso() must not be null here. Only these two exact process names set the flag.
    if (oInfoProceso.getProceso().equals("RENOVACION_AUTO_DISCAPACIDAD") || 
        oInfoProceso.getProceso().equals("RENOVACION_AUTO_OCUPADOS"))
      bprocAutdiscOcup = true;
		
		// The first argument is always true on both public entry points.
		HashMap hHashRetorno = calcularProximaRenovacion
                            (true, 
                             oSesionUsuario,
				                     infoDem,
                             siDiscapacidadEspecial,
			                       fechaInicioCalculo,
								               bprocAutdiscOcup,
                             infoPfs
                             );

    InfoError infoError = null;
    ArrayList error = (ArrayList)hHashRetorno.get("ERROR");
		// Same error merging as the other overload. The returned map still carries the "ERROR"
		// entry after merging.
		if (error!=null && !error.isEmpty() && error.get(0)!= null){
				infoError = oInfoProceso.getMapaMsgErrores();
				if (error.get(0) instanceof InfoError)
				{
					infoError.putAll((InfoError)error.get(0));
				} else {
					infoError.addError(error);
				}
		}      
    if(myLog.isDebugEnabled())
    myLog.debug("******calcularProximaRenovacion: Devolvemos el hHashRetorno=  "+hHashRetorno);           
		return hHashRetorno;
  }



}

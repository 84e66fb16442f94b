package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Clase auxiliar para realizar el proceso de acciones de control para DEM
 * 
 * 
 */
public class SrvAuxiliarAccionesControl {
   Logger myLog = Logger.getLogger(this.getClass());

   /**
    * Devuelve true si la demanda es una situacionsuspension.
    * @param oInfoDem  InfoDem, objeto con informacion de la demanda
    * @return boolean , true si es una situacionsuspension
    **/
   public boolean esDemandaSituacionSuspension(InfoDem oInfoDem) {
     // The situation field must be present, because equals is called on it directly. Only the
     // exact, case-sensitive value "S" counts as suspension.
     Object sSituacionAdm = oInfoDem.get("CAM_DEM_COD_SIT_ACT");
     if (sSituacionAdm.equals("S")) {
       return true;
     }
     return false;
   }
 
   /**
    * Devuelve si la demanda tiene discapacidad especial.
    * @param oInfoDem  InfoDem, objeto con informacion de la demanda
    * @return boolean , true si es discapacidad especial
   */
   public boolean getDiscapacidadEspecialDem(InfoDem oInfoDem){
     // These three values are read only for the debug trace. The result depends solely on
     // UtilesDem.discapacidadEspecial. The cast requires the disability table to be an ArrayList.
     ArrayList aTablaDISC = (ArrayList)oInfoDem.getDiscapacidad();
     String sDifMovilidad = (String)oInfoDem.get("CAM_DEM_DIF_MOV");
     String sSituacionLaboral = (String)oInfoDem.get("CAM_DEM_COD_SIT_LAB_ACT");
     
     if(myLog.isDebugEnabled()) myLog.debug("Discapacidades"+aTablaDISC);
     if(myLog.isDebugEnabled()) myLog.debug("Dificultad movilidad: "+sDifMovilidad);
     if(myLog.isDebugEnabled()) myLog.debug("Situacion laboral: "+sSituacionLaboral);
     
     return (new UtilesDem()).discapacidadEspecial(oInfoDem);
   }
 
  /**
   * Inserta en los campos del servicio a ofrecer los datos de la demanda correspodiente.
   * @param mAccionDerivada   Map , mapa con los datos de la demanda
   * @param oInfoDem  InfoDem, objeto con informacion de la demanda
   * @param isu  InterfaceSesionUsuario
   * @return InfoSerRec , el objeto con los datos de servicios.
   **/
  public InfoSerRec getServicioOfrecido(Map mAccionDerivada, InfoDem oInfoDem,
      InterfaceSesionUsuario isu) throws Exception {
    InfoSerRec oInfoSerRec = new InfoSerRec();

    // Datos de la persona física
    oInfoSerRec.put("CAM_PFS_COD", oInfoDem.get("CAM_PFS_COD"));
    oInfoSerRec.put("CAM_PFS_TIP_DOC", oInfoDem.get("CAM_PFS_TIP_DOC"));
    oInfoSerRec.put("CAM_PFS_LET_DOC", oInfoDem.get("CAM_PFS_LET_DOC"));
    oInfoSerRec.put("CAM_PFS_NUM_DOC", oInfoDem.get("CAM_PFS_NUM_DOC"));

    // Datos de la demanda y de la acción derivada
    oInfoSerRec.put("CAM_DEM_COD_SER",
        mAccionDerivada.get("CAM_DEM_COD_SER"));
    // The offer date is the start date of the derived action.
    oInfoSerRec.put("CAM_DEM_FEC_OFR",
        mAccionDerivada.get("CAM_DEM_FEC_INI_ACC_DER"));
    oInfoSerRec.put("CAM_DEM_FEC_FIN_PRE",
        mAccionDerivada.get("CAM_DEM_FEC_FIN_PRE"));
    oInfoSerRec.put("CAM_DEM_ESP",
        mAccionDerivada.get("CAM_DEM_ESP"));
    oInfoSerRec.put("CAM_DEM_FAM_PRO_SER",
        mAccionDerivada.get("CAM_DEM_FAM_PRO_SER"));
    oInfoSerRec.put("CAM_DEM_ARE_CON_SER",
        mAccionDerivada.get("CAM_DEM_ARE_CON_SER"));
    oInfoSerRec.put("CAM_DEM_NUM_CUR_SER",
        mAccionDerivada.get("CAM_DEM_NUM_CUR_SER"));
    oInfoSerRec.put("CAM_DEM_NOM_CUR_SER",
        mAccionDerivada.get("CAM_DEM_NOM_CUR_SER"));
    oInfoSerRec.put("CAM_DEM_NUM_HOR_SER",
        mAccionDerivada.get("CAM_DEM_NUM_HOR_SER"));
    /* NECESARIO PARA BUSQUEDA DE IDENTIFICADORES */
    String sCodigoETG = (String) mAccionDerivada.get("CAM_DEM_ENT_GES_SER");
    // The code is copied even when null. The entity id lookup below only runs for a non-null code,
    // so without a code CAM_DEM_ID_ENT_GES_SER is never set.
    oInfoSerRec.put("CAM_DEM_ENT_GES_SER", sCodigoETG);
    /* IDENTIFICADOR DE LA ENTIDAD GESTORA */
    if(sCodigoETG!=null){
  	String sIdETG = new Entidades().obtenerIdEntidadGestora(sCodigoETG);
  	oInfoSerRec.put("CAM_DEM_ID_ENT_GES_SER", sIdETG);
    }   
    // Gestor del servicio ofrecido y textos descriptivos
    oInfoSerRec.put("CAM_DEM_GES_OFR", isu.getIdUsuario());
    oInfoSerRec.put("CAM_DEM_TEX_DES_SER",
        mAccionDerivada.get("CAM_DEM_OBS_DER"));

    // Estado del servicio
    oInfoSerRec.put("CAM_ESTADO", "3");

    return oInfoSerRec;
  }

  /**
    * Devuelve la informacion de la servicio requerido con los datos de una accion derivada
    * @param mAccionDerivada   Map , mapa con los datos de la demanda
    * @param oInfoDem  InfoDem, objeto con informacion de la demanda
    * @param isu  InterfaceSesionUsuario
    * @return InfoSerRec , el objeto con los datos de servicios.
    */
  public InfoSerRec getServicioRequerido(Map mAccionDerivada, InfoDem oInfoDem,
      InterfaceSesionUsuario isu) throws Exception {
    InfoSerRec oInfoSerRec = new InfoSerRec();

    // Datos de la persona física
    oInfoSerRec.put("CAM_PFS_COD", oInfoDem.get("CAM_PFS_COD"));
    oInfoSerRec.put("CAM_PFS_TIP_DOC", oInfoDem.get("CAM_PFS_TIP_DOC"));
    oInfoSerRec.put("CAM_PFS_LET_DOC", oInfoDem.get("CAM_PFS_LET_DOC"));
    oInfoSerRec.put("CAM_PFS_NUM_DOC", oInfoDem.get("CAM_PFS_NUM_DOC"));

    // Datos de la demanda y de la acción derivada
    oInfoSerRec.put("CAM_DEM_COD_SER",
        mAccionDerivada.get("CAM_DEM_COD_SER"));
    // The requirement form is always the fixed value "4", whatever the derived action holds.
    oInfoSerRec.put("CAM_DEM_FOR_REQ",
        "4");
    oInfoSerRec.put("CAM_DEM_FEC_REQ",
        mAccionDerivada.get("CAM_DEM_FEC_INI_ACC_DER"));
    // This expiry date is null when the session has no DMD_CAD_SOL_SER value. The start date must
    // be a String for the cast.
    oInfoSerRec.put("CAM_DEM_FEC_CAD_SER",
        getFechaCaducidadServicioRequerido((String) mAccionDerivada.get("CAM_DEM_FEC_INI_ACC_DER"), isu));
    
    oInfoSerRec.put("CAM_DEM_ESP",
        mAccionDerivada.get("CAM_DEM_ESP"));
    oInfoSerRec.put("CAM_DEM_FAM_PRO_SER",
        mAccionDerivada.get("CAM_DEM_FAM_PRO_SER"));
    oInfoSerRec.put("CAM_DEM_ARE_CON_SER",
        mAccionDerivada.get("CAM_DEM_ARE_CON_SER"));
    oInfoSerRec.put("CAM_DEM_ENT_GES_SER",
        mAccionDerivada.get("CAM_DEM_ENT_GES_SER"));

    // Gestor que solicita el servicio y textos descriptivos
    oInfoSerRec.put("CAM_DEM_GES_SOL", isu.getIdUsuario());
    oInfoSerRec.put("CAM_DEM_TEX_DES_SER",
        mAccionDerivada.get("CAM_DEM_OBS_DER"));

    // Estado del servicio
    oInfoSerRec.put("CAM_ESTADO", "3");

    return oInfoSerRec;
  }

  /** 
   * Calcula la fecha de caducidad del servicio requerido.
   * 
   * @param fechaReq
   *            String, fecha en la que se requirio el servicio.
   * @param isu
   *            InterfaceSesionUsuario
   * @return String, fecha de caducidad del servicio requerido.
   * 
   * @throws Exception
   */
  private String getFechaCaducidadServicioRequerido(String fechaReq,
      InterfaceSesionUsuario isu) throws Exception {
    // Returns null when DMD_CAD_SOL_SER is not configured. A non-numeric value makes parseInt
    // throw NumberFormatException.
    String sFechaCaducidad = null;

    // Se obtiene el número de días que dura el servicio requerido
    String sCaducidadSolicitudServicios = isu
        .getValor("DMD_CAD_SOL_SER");
    if (sCaducidadSolicitudServicios != null) {
      int iCaducidadSolicitudServicios = Integer
          .parseInt(sCaducidadSolicitudServicios);

      // Se suman dichos días a la fecha de requerimiento
      Fecha fecha = new Fecha(fechaReq);
      fecha.sumaDias(iCaducidadSolicitudServicios);
      // La fecha de caducidad será el dia entero
      fecha.ponerHoraMinuto(23, 59);

      // Si es festivo o no es laborable aumentamos la fecha
      Entidades entidad = new Entidades();
      // Advances one day at a time until the date is a working day and not a holiday in the
      // session's municipality. With DMD_CAD_SOL_SER = 10, a request on day D expires at 23:59 of
      // D+10, or of the first later day that passes both checks. Each pass queries Entidades
      // again.
      while (entidad.esFestivo(fecha.fechaAString(),
          isu.getCodigoMunicipioEntidad()) || !fecha.esLaborable()) {
        fecha.sumaDias(1);
      }

      sFechaCaducidad = fecha.fechaAString();
    }

    return sFechaCaducidad;
  }
 
  /**
   * Añade los mensajes de error devueltos a la demanda al objeto InfoError.
   * @param oInfoDem  InfoDem, objeto con informacion de la demanda
   * @param ip InterfaceInfoProceso, interface donde se recogen los errores
   **/
  public void addErroresPantallaDem(InfoDem oInfoDem,  InterfaceInfoProceso ip) {
		// State errors are checked first. The general error mapping only runs while InfoError is
		// still empty, so an error already present in ip from an earlier step suppresses all of
		// it.
		InfoError oInfoError = ip.getMapaMsgErrores();
		
		//Validacion del estado de la demanda
		String estado = (String)oInfoDem.get("CAM_DEM_EST_DEM");
		
		if(estado!=null){			
			// Matching here ignores case. The states "T" and "O" share one message.
			if(estado.equalsIgnoreCase("N")){
				oInfoError.addError("ERDEM0078");
			}else if(estado.equalsIgnoreCase("T")
					|| estado.equalsIgnoreCase("O")){		
		
				oInfoError.addError("ERDEM0081");
			}else if (estado.equalsIgnoreCase("H")) {
				oInfoError.addError("ERDEM0275");
			}
		}

    //Validacion de los errores generales de la demanda
		if (oInfoError.isEmpty()) {
			Map mapaErrores = new HashMap();
			mapaErrores.put("NO_EXISTE", "ERDEM0077");
			mapaErrores.put("EXISTE", "ERDEM0080");

			// HashMap gives no fixed iteration order, so when both keys are present the order of
			// the two added codes is not fixed.
			Iterator iterador = mapaErrores.keySet().iterator();
			while(iterador.hasNext()){
				Object clave=iterador.next();
				if(oInfoDem.getErrores().contains(clave)){
					oInfoError.addError((String) mapaErrores.get(clave));
				}					
			}
			
			// This is the fallback for demand errors that match no key. InfoError was empty on
			// entry to this block, so size 0 here means nothing matched.
			if(oInfoDem.getErrores().size()>0 && oInfoError.size()==0) oInfoError.addError("ERDEM0002");
		} 
  }

  /**
   * Añade los mensajes de error devueltos para la persona física al objeto InfoError.
   * 
   * @param oInfoPfs InfoPfs, objeto de la persona física.
   * @param ip InterfaceInfoProceso, interface donde se recogen los errores.
   */
  public void addErroresPantallaPfs(InfoPfs oInfoPfs, InterfaceInfoProceso ip){
    if (oInfoPfs==null || oInfoPfs.getErrores()==null){
      return;
    }
    
    Map mapaErrores = new HashMap();
    InfoError oInfoError = ip.getMapaMsgErrores();

    mapaErrores.put("NO_EXISTE_PFS", "ERPFS0048");
    mapaErrores.put("EXISTE_PFS", "ERDEM0080");

    Iterator iterador = mapaErrores.keySet().iterator();
    while(iterador.hasNext()){
	  Object clave=iterador.next();
	  if(oInfoPfs.getErrores().contains(clave)){
	    oInfoError.addError((String) mapaErrores.get(clave));
	  }					
    }
	
    // The generic code is added only if InfoError is still empty. That includes errors that were
    // already in ip before this call.
    if(oInfoPfs.getErrores().size()>0 && oInfoError.size()==0){
      oInfoError.addError("ERPFS0049");
    }
  }

  /**
   * Valida si se puede modificar las acciones de control para una demanda.
   * 
   * @param iip			InterfaceInfoProceso
   * @param isu			InterfaceSesionUsuario
   * @param oInfoDemNue	InfoDem, información de la ficha demanda con las acciones
   * 					           no actualizadas
   * @param oInfoDemAnt	InfoDem, información de la ficha demanda
   * 					           actualizada en BBDD
   * 
   * @return boolean, True si se puede modificar, False en caso contrario.
   */
  public boolean validaModificacionAccionesControl(InterfaceInfoProceso iip,
	      InterfaceSesionUsuario isu, InfoDem oInfoDemNue, InfoDem oInfoDemAnt){
	  
	// The checks run in order and stop at the first failure, each adding one error. Situation and
	// state must both be non-null, because equals is called on them.
	Object situacionNue = oInfoDemNue.get("CAM_DEM_COD_SIT_ACT");
	
	// Caso 1: La situacion actual de la demanda es de baja.
	if(situacionNue.equals("B")){
      iip.getMapaMsgErrores().addError("ERDEM0230");
      return false;
	}
	
	// Caso 2: La situacion actual pasa ha ser suspendida.
	if(situacionNue.equals("S")){
		
	  // 2.1 Si existe una acción de control sellado intensivo
	  // con el estado iniciado, salta el aviso.	
	  if(existeSelladoIntensivoIniciado(oInfoDemAnt)){
		  // This check uses the stored version, since an intensive sealing already started in the
		  // database blocks the suspension.
		  iip.getMapaMsgErrores().addError("ERDEM0254");
		  return false;
	  }
		
	  // 2.2 Si existe una acción de control sellado intensivo
	  // con el estado validado y los campos FOR_COM ó FEC_ACU_REC ó COM ó FEC_ULT_NOT
	  // han sido modificados, salta el aviso.
	  if(existeSelladoIntensivoModificado(oInfoDemNue, oInfoDemAnt)){
	    // This compares stored against edited actions, so only changes to an already validated
	    // intensive sealing block the suspension.
	    iip.getMapaMsgErrores().addError("ERDEM0355");
	    return false;
	  }
	}
		
	// Caso 3: La demanda ha sido cancelada u otros casos.
	Object estadoDemandaNue = oInfoDemNue.get("CAM_DEM_EST_DEM");
	// This match is case-sensitive, unlike addErroresPantallaDem. The message parameter is the
	// state's description from the ESTADEMA catalog.
	if(estadoDemandaNue.equals("N")
		|| estadoDemandaNue.equals("H")
		|| estadoDemandaNue.equals("O")
		|| estadoDemandaNue.equals("T") ){
		  List lista = new ArrayList();
	      lista.add(isu.getElemento("ESTADEMA", (String)estadoDemandaNue, ""));
	      iip.getMapaMsgErrores().addError("ERDEM0256",lista);
	      return false;
	}
	
	// No se ha encontrado ningun error
	return true;
  }
		
  /**
   * Devuelve si existe una acción de control sellado intensivo con el estado iniciado.
   * 
   * @param oInfoDem
   *            InfoDem, información de la demanda.
   * 
   * @return boolean, True si existe, False en caso contrario.
   */
  private boolean existeSelladoIntensivoIniciado(InfoDem oInfoDem){
    // "Started" means CAM_ESTADO "3" and type "1". Entries with a null state are skipped. When the
    // state is "3", the type must be non-null. An empty list gives false.
    List listaAccionesControl = oInfoDem.getAccionesControl();
	
	for(int i = 0; i < listaAccionesControl.size(); i++) {
	  Map mAccionControl = (Map) listaAccionesControl.get(i);
	  Object estado = mAccionControl
		.get("CAM_ESTADO");
	  Object tipo = mAccionControl
	    .get("CAM_DEM_TIP_ACCIO");
	  if (estado !=null &&
	      estado.equals("3") &&
		  tipo.equals("1")){
		return true;
	  }
	}
		
	return false;
  }

  /**
   * Devuelve si existe una acción de control sellado intensivo con el estado validado
   * y los campos FOR_COM ó FEC_ACU_REC ó COM ó FEC_ULT_NOT han sido modificados.
   * 
   * @param oInfoDemNue
   *          InfoDem, información de la ficha de demanda con las acciones de control 
   *          actualizadas.
   * @param oInfoDemAnt
   *          InfoDem, información de la ficha de demanda con las acciones de control
   *          almacenadas en la BBDD.
   * 
   * @return boolean, True si existe, False en caso contrario.
   */
  private boolean existeSelladoIntensivoModificado(InfoDem oInfoDemNue, InfoDem oInfoDemAnt){
    // Only stored actions with state "1" and type "1" are examined. Each one is matched by
    // CAM_DEM_IDE_ACC against the edited data.
    List listaAccionesControl = oInfoDemAnt.getAccionesControl();
	
	for(int i = 0; i < listaAccionesControl.size(); i++) {
	  Map mAccionControl = (Map) listaAccionesControl.get(i);
	  Object estado = mAccionControl.get("CAM_ESTADO");
	  Object tipo = mAccionControl.get("CAM_DEM_TIP_ACCIO");
	  if (estado!=null &&
	      estado.equals("1") &&
		  tipo.equals("1")){
		Object id = mAccionControl.get("CAM_DEM_IDE_ACC");
		Map m = getAccionControl(oInfoDemNue, id);
		// An action that no longer exists in the edited data counts as modified.
		if (m==null)
			return true;
		else{
		  Object[] cams = { "CAM_DEM_FOR_COM",
			         "CAM_DEM_FEC_ACU_REC",
			         "CAM_DEM_COM",
			         "CAM_DEM_FEC_ULT_NOT"};
			
		  for(int j = 0; j < cams.length; j++){
			Object valorA = mAccionControl.get(cams[j]);
			Object valorB = m.get(cams[j]);		
			// Two nulls are treated as equal. Exactly one null, or differing values, counts as a
			// change.
			if(valorA!=null || valorB!=null){
			  if(valorA==null || valorB==null) return true;
			  if(!valorA.equals(valorB)) return true;
			}
		  }
		} 			
	  }
	}
	return false;	
  }

  /**
   * Devuelve la acción de control deseada.
   * 
   * @param oInfoDem
   *            InfoDem, información de la demanda con las acciones de control.
   * @param identificador
   *            Object, identificador de la acción de control deseada.
   * 
   * @return Map, la acción de control deseada.
   */
  private Map getAccionControl(InfoDem oInfoDem, Object identificador) {
      // Returns the first action whose id equals identificador, or null if none does. Every action
      // must carry a non-null CAM_DEM_IDE_ACC.
      List l = oInfoDem.getAccionesControl();
      Object id = null;
      Map m = null;
      for (int i = 0; i < l.size(); i++) {
        m = (Map) l.get(i);
        id = m.get("CAM_DEM_IDE_ACC");
        if (id.equals(identificador))
          return m;
      }
      return null;
  }
}

package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.TraductorEAI;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;

import org.apache.log4j.Logger;

/**
 * Clase SrvServiciosHistoriales.
 */
public class SrvServiciosHistoriales{

  private InterfaceInfoProceso oInfoProceso = null;

  private InterfaceSesionUsuario oSesionUsuario = null;

  private SessionContext oSesionContext = null;

  static Logger logger = Logger.getLogger(SrvServiciosHistoriales.class.getName());

  private Map m_mapaErrores = null;

  /**
   * Método constructor.
   *
   * @param iip InterfaceInfoProceso.
   */
  public SrvServiciosHistoriales(InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {
	this.oInfoProceso = iip;
	this.oSesionUsuario = isu;
  }



   /**
   * Ejecuta la tarea correspondiente según el servicio en el que estemos.
   *
   * @return InterfaceInfoProceso.
   */
  public InterfaceInfoProceso realizaAccion() {
	try {
	  String sClave = this.oInfoProceso.getClave();
	  logger.debug("clau del proces de servei d'historials: "+sClave);
	  // The three local keys pass false and the three REMOT keys pass true; otherwise both lead to
	  // the same method. An unknown key returns null, not the process object.
	  if (sClave.equals("IDEAHILX")) {		
		logger.debug("Servei alta historial IDEAHILX: ");		
		return altaHistorial(false);
	  } else if (sClave.equals("IDEMHILX")) {
		logger.debug("Servei modificació historial IDEMHILX: ");		
		return modificaHistorial(false);
	  } else if (sClave.equals("IDEBHILX")) {
		logger.debug("Servei baixa historial IDEBHILX");
		return eliminaHistorial(false);	
	  } else if (sClave.equals("ALTA_HISTORIALS_REMOT")) {
		logger.debug("Servei alta historial IDEAHILX: ");		
		return altaHistorial(true);
	  } else if (sClave.equals("MODIF_HISTORIALS_REMOT")) {
		logger.debug("Servei modificació historial IDEMHILX: ");		
		return modificaHistorial(true);
	  } else if (sClave.equals("BAIXA_HISTORIALS_REMOT")) {
		logger.debug("Servei baixa historial IDEBHILX");
		return eliminaHistorial(true);	
	  }
	  return null;
	} catch (Exception e) {
	  if (Debug.isErrorEnabled()){
		Debug.error(this, e, "realizaAccion()."
						 + " Excepción.\n"
						 + " oInfoProceso.getClave():" + this.oInfoProceso.getClave());
	  }
	  return null;
	}
  }

  /**
   * Si hay que Alta de historial.
   *
   * @return InterfaceInfoProceso.
   */
  private InterfaceInfoProceso altaHistorial(boolean isMultiple) throws Exception {
	logger.debug("Inici Alta Historial: ");
	InfoDem 				infoDemResRemoto = new InfoDem();
	InfoDem			   		oInfoDemDatos = new InfoDem();
	ArrayList				alHistorial = new ArrayList();
	EJBFachadaDemanda      	ejbFachadaDem = null;		   
	ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
	String 				   	sTipoHistorial = null;
	ArrayList			   	alErrores = new ArrayList();
	HashMap 				  	hsDatos = new HashMap();
    ArrayList				alErrTrad = new ArrayList();
	try {
	  HashMap dadesProces = new HashMap();
	  // The first data entry must be a HashMap with the keys "InfoDem", "historiales" and
	  // "CAM_DEM_HIST_TIP"; otherwise the cast fails and the catch block builds the error result.
	  dadesProces = (HashMap) this.oInfoProceso.getDatos(0);
	  // agafem els paràmetres que necessitem a través de la clau del map
	  // agafem InfoDem 
	  oInfoDemDatos = (InfoDem)dadesProces.get("InfoDem");
	  // agafem els InfoHistDem
	  alHistorial = (ArrayList)dadesProces.get("historiales");
	  //agafem el tipus d'historial
	  sTipoHistorial = (String)dadesProces.get("CAM_DEM_HIST_TIP");

	  // The remote call comes before the clears below. If it throws, the catch block clears the
	  // input data before adding the error map, so the result is at index 0.
	  infoDemResRemoto = ejbFachadaDem.altaHistDemaRemoto(oInfoDemDatos, oSesionUsuario, sTipoHistorial, alHistorial);
	
	  this.oInfoProceso.getDatos().clear();
	  this.oInfoProceso.getMapaMsgErrores().clear();
	  this.oInfoProceso.getMapaMsgInformativos().clear();	  
	  //Tratamiento de errores.
	  alErrores.addAll((ArrayList) infoDemResRemoto.getErrores());	
	  
	  alErrTrad = gestionaErrores(alErrores, sTipoHistorial);
		
	  infoDemResRemoto.getErrores().clear();
	  hsDatos.put("InfoDem", infoDemResRemoto);
	  hsDatos.put("ERRORES", alErrTrad);
	  this.oInfoProceso.addDatos(hsDatos);	  	  	  
	} catch (Exception e) {		
		logger.error("Excepcion  altaHistorial"+ e);
		this.oInfoProceso.getDatos().clear();
		if("NO HAY CONEXION CON TUXEDO".equalsIgnoreCase(e.getMessage())){
		  alErrTrad.add("ERDEM0208");
		  hsDatos.put("ERRORES", alErrTrad);		  
		}else{
		  alErrTrad.add("ERDEM0002");
		}		
		hsDatos.put("InfoDem", oInfoDemDatos);
		hsDatos.put("ERRORES", alErrTrad);		
		this.oInfoProceso.addDatos(hsDatos);	
	}	
	if ( logger.isDebugEnabled() )	{
	  logger.debug("Fi Alta Historial: "+ this.oInfoProceso);
	}
	return this.oInfoProceso;
  }
  
  
  /**
   * Si hay que Modfica de Historial.
   *
   * @return InterfaceInfoProceso.
   */
  private InterfaceInfoProceso modificaHistorial(boolean isMultiple) throws Exception {
	logger.debug("Inici Modifica Historial: ");
	InfoDem 				infoDemResRemoto = new InfoDem();
	InfoDem			   		oInfoDemDatos = new InfoDem();
	ArrayList				alHistorial = new ArrayList();
	EJBFachadaDemanda      	ejbFachadaDem = null;		   
	ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
	String 				   	sTipoHistorial = null;
	ArrayList			   	alErrores = new ArrayList();
	HashMap 				  	dadesProces = new HashMap();	
	HashMap 				  	hsDatos = new HashMap();
    ArrayList				alErrTrad = new ArrayList();
	try {
	
	  dadesProces = (HashMap) this.oInfoProceso.getDatos(0);
	  // agafem els paràmetres que necessitem a través de la clau del map
	  // agafem InfoDem 
	  oInfoDemDatos = (InfoDem)dadesProces.get("InfoDem");
	  // agafem els InfoHistDem
	  alHistorial = (ArrayList)dadesProces.get("historiales");
	  //agafem el tipus d'historial
	  sTipoHistorial = (String)dadesProces.get("CAM_DEM_HIST_TIP");
		
	  infoDemResRemoto = ejbFachadaDem.modificaHistDemaRemoto(oInfoDemDatos, oSesionUsuario, sTipoHistorial, alHistorial);
	
	  this.oInfoProceso.getDatos().clear();
	  this.oInfoProceso.getMapaMsgErrores().clear();
	  this.oInfoProceso.getMapaMsgInformativos().clear();	  
	  //Tratamiento de errores.
	  alErrores.addAll((ArrayList) infoDemResRemoto.getErrores());	
	  
	  alErrTrad = gestionaErrores(alErrores, sTipoHistorial);
		
	  infoDemResRemoto.getErrores().clear();
	  hsDatos.put("InfoDem", infoDemResRemoto);
	  hsDatos.put("ERRORES", alErrTrad);
	  this.oInfoProceso.addDatos(hsDatos);	  	  	  
	} catch (Exception e) {		
		logger.error("Excepcion  modificaHistorial"+ e);
		this.oInfoProceso.getDatos().clear();
		if("NO HAY CONEXION CON TUXEDO".equalsIgnoreCase(e.getMessage())){
		  alErrTrad.add("ERDEM0208");
		  hsDatos.put("ERRORES", alErrTrad);		  
		}else{
		  alErrTrad.add("ERDEM0002");
		}
		hsDatos.put("InfoDem", oInfoDemDatos);
		hsDatos.put("ERRORES", alErrTrad);		
		this.oInfoProceso.addDatos(hsDatos);	
	}	
	if ( logger.isDebugEnabled() ){		
	  logger.debug("Fi Modifica HistorialL\n\n\n\n\n "+ this.oInfoProceso);
	}
	return this.oInfoProceso;
  }
    
  /**
   * Si hay que Baixa de Historial.
   *
   * @return InterfaceInfoProceso.
   */
  private InterfaceInfoProceso eliminaHistorial(boolean isMultiple) throws Exception {
	logger.debug("Inici Baixa Historial: ");
	InfoDem 				infoDemResRemoto = new InfoDem();
	InfoDem			   		oInfoDemDatos = new InfoDem();
	ArrayList				alHistorial = new ArrayList();
	EJBFachadaDemanda      	ejbFachadaDem = null;		   
	ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
	String 				   	sTipoHistorial = null;	
	HashMap 				  	hsDatos = new HashMap();
	ArrayList			   	alErrores = new ArrayList();
    ArrayList				alErrTrad = new ArrayList();
	try {
	  HashMap dadesProces = new HashMap();
	  dadesProces = (HashMap) this.oInfoProceso.getDatos(0);
	  // agafem els paràmetres que necessitem a través de la clau del map
	  // agafem InfoDem 
	  oInfoDemDatos = (InfoDem)dadesProces.get("InfoDem");
	  // agafem els InfoHistDem
	  alHistorial = (ArrayList)dadesProces.get("historiales");
	  //agafem el tipus d'historial
	  sTipoHistorial = (String)dadesProces.get("CAM_DEM_HIST_TIP");
	
	  infoDemResRemoto = ejbFachadaDem.eliminaHistDemaRemoto(oInfoDemDatos, oSesionUsuario, sTipoHistorial, alHistorial);
	  	
	  this.oInfoProceso.getDatos().clear();
	  this.oInfoProceso.getMapaMsgErrores().clear();
	  this.oInfoProceso.getMapaMsgInformativos().clear();
	  
	  //Tratamiento de errores.	  	  
	  alErrores = (ArrayList) infoDemResRemoto.getErrores();
	  
	  alErrTrad = gestionaErrores(alErrores, sTipoHistorial);		
		
	  infoDemResRemoto.getErrores().clear();
	  hsDatos.put("InfoDem", infoDemResRemoto);
	  hsDatos.put("ERRORES", alErrTrad);	
	  this.oInfoProceso.addDatos(hsDatos);	  	  	  	 
	} catch (Exception e) {
	  logger.error("Excepcion  eliminaHistorial"+ e);	  
	  if("NO HAY CONEXION CON TUXEDO".equalsIgnoreCase(e.getMessage())){
		alErrTrad.add("ERDEM0208");
		hsDatos.put("ERRORES", alErrTrad);		  
	  }else{
		 alErrTrad.add("ERDEM0002");
	  }
	  this.oInfoProceso.getDatos().clear();
	  hsDatos.put("InfoDem", oInfoDemDatos);
	  hsDatos.put("ERRORES", alErrTrad);
	  this.oInfoProceso.addDatos(hsDatos);		  
	}				
	logger.debug("Fi Elimina HistorialL\n\n\n\n\n "+ this.oInfoProceso);
	return this.oInfoProceso;
  }
  
  /**
   * Pilla el listado de códigos de errores, los traduce y devuelve la lista traducida.
   *
   * @param alErrores ArrayList con los códigos de error del servicio
   * @param sTipoHistorial String tipo de historial
   * @return ArrayList con los errores traducidos
   */
  private ArrayList gestionaErrores(ArrayList alErrores, String sTipoHistorial){
   ArrayList erroresTraducidos = new ArrayList();
    //Comprobar si hay errores.
	if (alErrores.size()>0)  {	   
	  oInfoProceso.getMapaMsgErrores();
	  oInfoProceso.getMapaMsgInformativos();	  
	  logger.debug("Errors al servei IDEBHILX : "+alErrores);
	  //Traducción de errores.
	  TraductorEAI traductor = TraductorEAI.getInstancia();
	  erroresTraducidos = (ArrayList)traductor.traduceListaErroresDatosAReglas(alErrores,
									oInfoProceso.getModulo(), oInfoProceso.getProceso(),
									oInfoProceso.getClave(), null);
    }
    return erroresTraducidos;
  }
 
  
  
}

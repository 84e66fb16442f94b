/*
 * Runs one of two actions on a single info-process object, chosen by its key: looking up a
 * person's data to issue a DONO certificate, or recording that the certificate was sent. The
 * lookup reads the screen map from data slot 0 and queries the person, then the demand, then the
 * managing entity and statistical data. It then replaces every data entry with one map holding
 * infoPfs, infoDem and infoEntidad. Registration reads an InfoPfs back from data slot 0 under key
 * infoPfs. Failures add codes to the process error map instead of being thrown.
 */
package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.agenda.FachadaGestorCom;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *  Clase que implementa la interfaz para las acciones sobre las
 * consultas para la emisión de Certificado DONO
 */
public class SrvEmetreCertificatDONO implements InterfaceAcciones {

	/**Logger. */
   private static Logger logger =Logger.getLogger(SrvEmetreCertificatDONO.class.getName());
   
   /** Info Proceso. */
   InterfaceInfoProceso iip;
   
   /** Tipo Interfaz Sesion Usuario. */
   InterfaceSesionUsuario isu;
   
   /** Session context. */
   SessionContext m_sc;
   
   /**
    * Constructor de la clase.
    * @param iip InterfaceInfoProceso.
    * @param isu InterfaceSesionUsuario.
    * @param sc javax.ejb.SessionContext.
    */
    public SrvEmetreCertificatDONO(InterfaceInfoProceso iip,InterfaceSesionUsuario isu,SessionContext sc){
        this.iip=iip;
        this.isu=isu;
        this.m_sc = sc;
    }
    
    /**
     * The two key checks are independent, and a key that matches neither returns iip unchanged. A
     * null key throws inside the try, so it ends up as ERDEM0002, as does any exception leaving
     * either action, such as a failed cast of data slot 0.
     */
    public InterfaceInfoProceso realizaAccion() {
    	
    	try{
    		String accion = iip.getClave();
        	if(accion.equals("EMETRE_CETIFICAT_DONO"))
        		consultaDadesEmetreCertificatDONO(); 
        	if(accion.equals("REGISTRAR_EMISSIO_CETIFICAT_DONO"))
        		registrarEmissioCertificatDONO();
    	}catch(Exception e){
    		logger.error("realizaAccion(). Excepción.\niip.getClave():"+iip.getClave());
    		iip.getMapaMsgErrores().addError("ERDEM0002");
    	}
    	
        return iip;
    }
    
    
    /**
     * Obtiene los datos de Gestor de Entidad.
     */
    public void consultaDadesEmetreCertificatDONO(){
    	
    	// Precondition: data slot 0 is a HashMap with an InfoPfs under infoPfs and a String under
    	// CAM_DATA_CONSULTA, which is later passed to the statistical query.
    	HashMap hDadesPantalla = (HashMap) iip.getDatos(0);
    	InfoPfs oInfoPfsPantalla ;
    	oInfoPfsPantalla = (InfoPfs) hDadesPantalla.get("infoPfs");
    	String szDataConsulta = (String) hDadesPantalla.get("CAM_DATA_CONSULTA");
		
    	
    	EJBFachadaDemanda ejbFachadaDemanda = null;
    	// These start empty rather than null so the finally block can always store non-null result
    	// objects, even when a step fails.
    	InfoDem infoDem = new InfoDem();
    	InfoPfs infoPfs = new InfoPfs();
    	HashMap oInfoEntidad = new HashMap();
    	InfoError oInfoError = iip.getMapaMsgErrores();
        iip.getMapaMsgInformativos();
         
        /**
         * Obtiene los datos de la persona física.
         */
        try {
        	ConsultasPfs lconsultasPfs = new ConsultasPfs();
			// On failure infoPfs stays the empty object and ERDEM0002 is added, which makes the
			// demand step below skip.
			infoPfs = lconsultasPfs.consultaPfs(iip, isu, oInfoPfsPantalla);
			   			
			iip.getProceso();
				
        } catch (Exception e) {
			if (logger.isEnabledFor(Level.ERROR))
				logger.error( e +"consultaDadesEmetreCertificatDONO(). "+
						"Errors durant la consulta de les dades de la persona física." +
								 "\niip.getDatos(0):" + iip.getDatos(0));
			oInfoError.addError("ERDEM0002");
        }

        /**
         * Obtiene los datos de la demanda
         */
		try {
			// This checks the shared error map, so errors already present before this method also
			// skip the whole demand step.
			if(oInfoError.isEmpty()){
				
				/**
				 * OBTENCION DATOS DE LA DEMANDA DEL COLECTIVO
				 */
				ejbFachadaDemanda = FactoriaDemanda.getFachadaDemanda();
				
				// Document type, number and letter from the person record are the keys for both
				// the local demand query and the statistical query.
				String szPerTipDoc = (String)infoPfs.get("CAM_PFS_TIP_DOC");
				String szPerNumDoc = (String)infoPfs.get("CAM_PFS_NUM_DOC");
				String szPerLetDoc = (String)infoPfs.get("CAM_PFS_LET_DOC");
	
				try {
					infoDem = ejbFachadaDemanda.consultarLocal(szPerTipDoc,szPerNumDoc,
															   szPerLetDoc, isu, 
															   iip.getModulo(), iip.getProceso());
					
					if(infoDem.getExiste()){
						String estadoDemandaLocal = (String)infoDem.get("CAM_DEM_EST_DEM");
						// States T, O and H give ERDEM0081, the same as no demand at all, and
						// state N gives ERDEM0078. Any other state goes on to the CA check. A null
						// state throws and is reported as ERROR GENERAL DATOS.
						if(!estadoDemandaLocal.equals("T") && 
								!estadoDemandaLocal.equals("O") &&
								!estadoDemandaLocal.equals("H")){
							
							if(estadoDemandaLocal.equals("N")){
								oInfoError.addError("ERDEM0078");
								
							} else{
								//Comprueba si la demanda esta inscrita en CA
								boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(infoDem,isu);
								//Obtiene los datos de la EG siempre y cuando la demanda este inscrita en CA
								if(esDemInscCA){
									String szIdEntidadGestoraInscripcion = (String)infoDem.get("CAM_DEM_ID_ENT_GES_IA");
									
									Entidades entidades = new Entidades();
									String szNombreEG = (String)entidades.getInfoEntidad(szIdEntidadGestoraInscripcion).get("CAM_SEG_ETG_NOM_COM");
									
									// The address map replaces oInfoEntidad, so the commercial
									// name read just before is put into it again afterwards.
									oInfoEntidad = entidades.obtenerDireccionEG(szIdEntidadGestoraInscripcion);
									
									//obtener nombre apellido1 apellido2 del responsable de la EG
									InterfaceTV oIntTV = iip.getInterfaceTV();
									// Three separate lookups on the same table each return a map
									// keyed by ETG_ID, which is read back with the entity id. If
									// there is no matching row, the value is null and null is
									// stored.
									HashMap nomRespEG = (HashMap)oIntTV.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_NOM", "ETG_ID=" + szIdEntidadGestoraInscripcion,null);
									String sNomRespEG = (String)nomRespEG.get(szIdEntidadGestoraInscripcion);
									
									HashMap ape1RespEG = (HashMap)oIntTV.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_APE_1", "ETG_ID=" + szIdEntidadGestoraInscripcion,null);
									String sApe1RespEG = (String)ape1RespEG.get(szIdEntidadGestoraInscripcion);
									
									HashMap ape2RespEG = (HashMap)oIntTV.getElementos("API_ENTI_GEST_RESP_INT", "ETG_ID", "EGR_APE_2", "ETG_ID=" + szIdEntidadGestoraInscripcion,null);
									String sApe2RespEG = (String)ape2RespEG.get(szIdEntidadGestoraInscripcion);
									
									//put en el hmap de oInfoEntidad el nombre del responsable de la EG
									oInfoEntidad.put("CAM_SEG_ETG_NOM_COM", szNombreEG);
									oInfoEntidad.put("CAM_SEG_EGR_NOM", sNomRespEG);
									oInfoEntidad.put("CAM_SEG_EGR_APE_1", sApe1RespEG);
									oInfoEntidad.put("CAM_SEG_EGR_APE_2", sApe2RespEG);
									
									//obtencion de los datos estadisticos de la demanda
									HashMap isDeno = new HashMap<String, String>();
									isDeno = ejbFachadaDemanda.consultarColectivoEstadisticoDemanda(isu,
																									szPerTipDoc,
																									szPerNumDoc,
																									szPerLetDoc,
																									isu.getCodigoComunidadOrigen(),
																									szDataConsulta);
									
									String szEsDONO;
									// A missing CAM_DEM_DON_CAT defaults ES_DONO to N; otherwise
									// the stored string is copied as it is.
									if (isDeno.get("CAM_DEM_DON_CAT")==null){
										szEsDONO = "N";
									}else{
										szEsDONO = (String)isDeno.get("CAM_DEM_DON_CAT");
									}
									
									//se agrega el dato saber si es donante a infoPfs
									infoPfs.put("ES_DONO", szEsDONO);
									
								}
								
							}
							
						}else
							oInfoError.addError("ERDEM0081");
						
					}else
						oInfoError.addError("ERDEM0081");
					
					
					/**
				     * Se audita la consulta de los datos de la persona física
				     */
					ArrayList alInfo = new ArrayList();
					// The audit runs whenever the demand query returned, including the ERDEM0078
					// and ERDEM0081 cases. It is skipped if consultarLocal or an earlier call
					// threw.
					alInfo.add(infoPfs);
					MantenPfs oMantenPfs = new MantenPfs();
					oMantenPfs.auditaConsultasInformesPfsConfidenciales(alInfo,isu);
					
				} catch (Exception e) {
					if (logger.isEnabledFor(Level.ERROR))
						logger.error( e +"consultaDadesEmetreCertificatDONO(). "+
								"Errors durant la consulta de les dades de la demanda." +
										 "\niip.getDatos(0):" + iip.getDatos(0));
					// The inner catch stores a literal message rather than an ERDEM code, while
					// the outer catch uses the two-argument addError with CAM_ERR.
					oInfoError.addError("ERROR GENERAL DATOS");
				}
				
			}
		} catch (Exception e) {
			if (logger.isEnabledFor(Level.ERROR))
				logger.error( e +"consultaDadesEmetreCertificatDONO(). "+
						"Errors durant la consulta de les dades de la demanda." +
								 "\niip.getDatos(0):" + iip.getDatos(0));
			oInfoError.addError("CAM_ERR", "ERDEM0002");
		}finally{
			// Because this runs in finally, callers always find the three keys in data slot 0,
			// possibly holding empty objects. The original screen map is discarded.
			iip.getDatos().clear();
			HashMap hDatos = new HashMap();
			hDatos.put("infoPfs",infoPfs);
			hDatos.put("infoDem",infoDem);
			hDatos.put("infoEntidad",oInfoEntidad);
			iip.addDatos(hDatos);
			// The facade exists only if the person step succeeded. Errors while releasing it are
			// only logged at debug level and do not reach the error map.
			if (ejbFachadaDemanda != null) {
                try {
                	ejbFachadaDemanda.remove();
                } catch (RemoteException remoteexception) {
                	if(logger.isDebugEnabled()){
                          logger.debug(
                                          this.getClass().getName() + "| " + remoteexception.getMessage());
                	}
                } catch (RemoveException removeexception) {
                	if(logger.isDebugEnabled()){
                        logger.debug(
                                        this.getClass().getName() + "| " + removeexception.getMessage());
                        }
                }
			}
		}
    }

    /**
     * Registra en la tabla de envíos la Emisión del Certificado DONO a la persona física indicada
     */
    private void registrarEmissioCertificatDONO(){
    	try {
    		// If the infoPfs key is missing, null is passed on to the notification call.
    		HashMap hDatos = (HashMap) iip.getDatos(0);
    		InfoPfs infoPfs = (InfoPfs) hDatos.get("infoPfs");
    		
    		// A new facade and communications manager are created for each registration; the codes
    		// 00 and 324 are passed through unchanged.
    		FachadaGestorCom fachadaGestorCom = new FachadaGestorCom(isu);
    		GestorComunicaciones gestorComunicaciones = new GestorComunicaciones();
    		fachadaGestorCom.notificarEnvio(gestorComunicaciones, infoPfs, "00", "324", null);

		} catch (Exception e) {
			// A failure here is logged and reported as ERDEM0002 in the message map.
			if (logger.isEnabledFor(Level.ERROR))
				logger.error("registrarEmissioCertificatDONO(). Excepció.");
			iip.getMapaMsgErrores().addError("ERDEM0002");
		}
    }
   
}

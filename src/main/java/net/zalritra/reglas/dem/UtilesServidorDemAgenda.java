package net.zalritra.reglas.dem;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.T3Util;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FachadaAgenda;
import net.obj.InfoComunicaciones;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.InfoMensaje;
import net.obj.InfoPfs;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

/**
 * Helpers for sending agenda messages to managing entities and tutors, and for building the text
 * files attached to them.
 */
public class UtilesServidorDemAgenda {
	
	Logger myLog = Logger.getLogger(getClass());
	

	/**
	 * Envia mensajes por la agenda. En caso de error se borra
	 * el error y se coloca en los avisos.
	 * @param oInfoProceso - info del proceso donde se introduciran errores y/o avisos
	 * @param entGest - lista de entidades gestoras a las que se quiere enviar el mensaje
	 * @param idMensaje - identificador del mensaje
	 * @param idPK - subidentificador del mensaje.
	 * @param hDatos - contiene los datos que debe contener el mensaje para su formacion.
	 * @param oSesionUsuario - sesion del usuario que invoca al proceso.
	 */
	public void enviarMensajeAgenda(InterfaceInfoProceso oInfoProceso, List entGest, BigDecimal idMensaje, java.math.BigDecimal idPK, HashMap hDatos, InterfaceSesionUsuario oSesionUsuario)
	{
		// bOutBound is true, so a failed send is reported in the returned lists and not silently
		// dropped.
		HashMap hHashRetorno = enviarMensajeAgenda(oInfoProceso, true, entGest, idMensaje, idPK, hDatos, oSesionUsuario);
		
		ArrayList error = (ArrayList)hHashRetorno.get("ERROR");
		ArrayList aviso = (ArrayList)hHashRetorno.get("AVISOS");
		
		
	int contieneErrorAviso=0;
	        
		if (myLog.isDebugEnabled()) myLog.debug("Variable: contieneErrorAviso: (Incio) " + contieneErrorAviso);
			if (error != null && error.contains("ERDEM0193")) contieneErrorAviso++;
			if (aviso != null && aviso.contains("ERDEM0193")) contieneErrorAviso++;
		
		if (myLog.isDebugEnabled()) myLog.debug("Variable: Error:  " + error.contains("ERDEM0193"));
		if (myLog.isDebugEnabled()) myLog.debug("Variable: Aviso:  " + aviso.contains("ERDEM0193"));
		
		// A count of 2 means the send failed, because the helper always adds ERDEM0193 to both
		// lists together. The failure is then taken out of the errors and reported only as warning
		// ARDEM0031, so a failed agenda send never blocks the process as an error.
		if (contieneErrorAviso==2){
			error.remove("ERDEM0193");
			aviso.remove("ERDEM0193");
			aviso.add("ARDEM0031");
			
		}	
		if (myLog.isDebugEnabled()) myLog.debug("Mapa errores despues de REMOVE:  " + error);
		
		if (error != null && !error.isEmpty()) {
			myLog.warn("Existen errores: "+error);
			InfoError infoError = oInfoProceso.getMapaMsgErrores();
			infoError.addError(error);
		}	
			
		if (aviso != null && !aviso.isEmpty()) 	{
			myLog.warn("Existen Advertencias: "+aviso);
			InfoError infoError = oInfoProceso.getMapaMsgAdvertencias();
			infoError.addError(aviso);
		}		  
	} // FIN METODO: public void enviarMensajeAgenda
	
	
	
	
	/**
	 * Envia mensajes por la agenda.
	 * @param oInfo - info del proceso donde se introduciran errores y/o avisos
	 * @param bOutBound - si es true, oInfo es un InterfaceInfoProceso y se devuelven errores y avisos
	 * @param entGest - lista de entidades gestoras a las que se quiere enviar el mensaje
	 * @param idMensaje - identificador del mensaje
	 * @param idPK - subidentificador del mensaje.
	 * @param hDatos - contiene los datos que debe contener el mensaje para su formacion.
	 * @param oSesionUsuario - sesion del usuario que invoca al proceso.
	 */
	public HashMap enviarMensajeAgenda(Object oInfo, boolean bOutBound, List entGest, BigDecimal idMensaje, java.math.BigDecimal idPK, HashMap hDatos, InterfaceSesionUsuario oSesionUsuario)
	{
		InterfaceInfoProceso oInfoProceso=null;
		InfoComunicaciones oInfoCom=null;
		InfoError infoError =null;
		HashMap hRetorno = new HashMap();
		ArrayList aErrores = new ArrayList();
		ArrayList aAvisos = new ArrayList();
		
		// The cast happens before the try block. An oInfo of the wrong type for bOutBound
		// therefore throws to the caller instead of becoming ERDEM0193.
		if (bOutBound){
			oInfoProceso=(InterfaceInfoProceso)oInfo;
			infoError = oInfoProceso.getMapaMsgErrores(); 
		}else{
			oInfoCom=(InfoComunicaciones)oInfo;
		}
		if (myLog.isDebugEnabled()) myLog.debug("oInfoCom" + oInfoCom);
		if (myLog.isDebugEnabled()) myLog.debug("infoError" + infoError);
		
		InfoMensaje infoMensaje = new InfoMensaje();
		
		FachadaAgenda agenda = null;
		try {
			// === 1) CONTROLAR SI LA ENTIDAD GESTORA SE HA SUSPENDIDO O NO
			Entidades entidad = new Entidades();
			ArrayList entGesEnviar = new ArrayList();
			// Each element must be a String id. A suspended entity is replaced by the redirect id
			// in the first row of its suspension data. If that data is empty, the exception is
			// caught and reported as ERDEM0193 (only when bOutBound). Ids are not deduplicated:
			// two entities redirecting to the same one add it twice.
			for (int i =0; i < entGest.size(); i++){
				String etg_id = (String)entGest.get(i);				
				if (entidad.noSuspendidaEG(etg_id)){
					// Si la Entidad Gestora NO está suspendida:
					entGesEnviar.add(etg_id);					
				}else{
					// Si la Entidad Gestora está suspendida:
					InfoEntidad infoEnt = entidad.getInfoEntidad(etg_id);				
					List datosSusp = infoEnt.getDatosSuspensionEntidadesGestora();
					HashMap hDatosSusp = (HashMap)datosSusp.get(0);					
					String idEG = (String)hDatosSusp.get("CAM_SEG_ETG_REC_MEN_ID");
					entGesEnviar.add(idEG);					
				}				
			}
					
			// === 2) FORMACION DEL MENSAJE a enviar.	
			infoMensaje.setIdMensajePredefinido(idMensaje);
			infoMensaje.setDestinatarios(entGesEnviar);
			// The same hDatos map supplies the parameters for both the subject and the body.
			infoMensaje.setParametrosAsunto(hDatos);
			infoMensaje.setParametrosTexto(hDatos);
			infoMensaje.setSubidentificadorMensaje(idPK);
			
			// === 3) ENVIO DEL MENSAJE. 
			agenda = new FachadaAgenda(oSesionUsuario, infoMensaje);
			BigDecimal iden = agenda.enviarMensaje(true);
			
			if (myLog.isDebugEnabled()) myLog.debug("iden" + iden);
			// A non-positive id from the agenda counts as a failure. A null id throws and ends up
			// in the catch. With bOutBound false nothing is recorded, and both returned lists stay
			// empty.
			if (iden.longValue()<=0 && bOutBound){
				aErrores.add("ERDEM0193");
				aAvisos.add("ERDEM0193");
				// ERROR: ERDEM0193 - No se ha podido enviar el mensaje por Agenda.
			}		
				
		} catch (Exception e) {
			// In this method the exception is logged only at debug level. With debug off, a failed
			// send leaves no log entry here.
			if (myLog.isDebugEnabled()) myLog.debug("enviarMensajeAgenda(Object oInfo, boolean bOutBound, List entGest, BigDecimal idMensaje, BigDecimal idPK, HashMap hDatos, InterfaceSesionUsuario oSesionUsuario). Excepción.\n entGest:"+entGest+"\n hDatos:"+hDatos, e); 
			if (bOutBound){ 
				aErrores.add("ERDEM0193");
				aAvisos.add("ERDEM0193");
			}
		}	
		// Both keys are always present and hold non-null lists, possibly empty. The wrappers
		// depend on this when they read ERROR and AVISOS.
		hRetorno.put("ERROR", aErrores);
		hRetorno.put("AVISOS", aAvisos);
		return hRetorno;
	}
	

	/**
	 * Envia por la agenda un mensaje con fichero adjunto a cada entidad gestora destino.
	 */
	public void enviarMensajeAgendaFicheroAdjunto (InterfaceInfoProceso oInfoProceso, List entGest, BigDecimal idMensaje, HashMap hDatos,
			String ficheroAdjunto, String pathFicheroAdjunto, InterfaceSesionUsuario oSesionUsuario)
	{		
		if (myLog.isDebugEnabled()) myLog.debug("Dentro de enviarMensajeAgendaFicheroAdjunto");
		if (myLog.isDebugEnabled()) myLog.debug("entGest" + entGest);
		if (myLog.isDebugEnabled()) myLog.debug("idMensaje" + idMensaje);
		if (myLog.isDebugEnabled()) myLog.debug("hDatos" + hDatos);
		if (myLog.isDebugEnabled()) myLog.debug("ficheroAdjunto " + ficheroAdjunto);
		if (myLog.isDebugEnabled()) myLog.debug("pathFicheroAdjunto " + pathFicheroAdjunto);
		
		InfoError infoError = oInfoProceso.getMapaMsgErrores(); 
		
		InfoMensaje infoMensaje = new InfoMensaje();
		
		FachadaAgenda agenda = null;
		Entidades entidad = new Entidades();
		try {
			// === 1) CONTROLAR SI LA ENTIDAD GESTORA SE HA SUSPENDIDO O NO
			ArrayList entGesEnviar = new ArrayList();
			String etg_id = null;
			InfoEntidad infoEnt = null;
			HashMap datosSusp = null;
			String idEG = null;
			// Same suspension redirect as the single-send method: a suspended entity is replaced
			// by CAM_SEG_ETG_REC_MEN_ID from its first suspension row.
			for (int i =0; i < entGest.size(); i++){
				etg_id = (String)entGest.get(i);				
				if (entidad.noSuspendidaEG(etg_id)){
					// Si la Entidad Gestora NO esta suspendida:
					entGesEnviar.add(etg_id);
				}else{
					// Si la Entidad Gestora esta suspendida:
					infoEnt = entidad.getInfoEntidad(etg_id);				
					datosSusp = (HashMap)infoEnt.getDatosSuspensionEntidadesGestora().get(0);									
					idEG = (String)datosSusp.get("CAM_SEG_ETG_REC_MEN_ID");			
					entGesEnviar.add(idEG);	
				}
			}	
			
			byte[] ficheroObjeto = null;
			InputStream ficheroInputStream = null;
			ArrayList entGesEnviarAux = new ArrayList();
			BigDecimal iden = null;
			// One send per destination, each with a single recipient, so every entity gets its own
			// message. The same InfoMensaje is reused. Only the recipients and parameters are set
			// again on each pass. No subidentifier is set here.
			for (int i =0; i < entGesEnviar.size(); i++){
				etg_id = (String)entGesEnviar.get(i);
				entGesEnviarAux = new ArrayList();
				entGesEnviarAux.add(etg_id);
				
				// === 2) FORMACION DEL MENSAJE a enviar.
				infoMensaje.setIdMensajePredefinido(idMensaje);
				
				infoMensaje.setDestinatarios(entGesEnviarAux);
				infoMensaje.setParametrosAsunto(hDatos);
				infoMensaje.setParametrosTexto(hDatos);
				
				// === 2.1) AÑADIR EL FICHERO ADJUNTO SI: 
				// - Aparecen el nombre y el path del fichero adjunto.
				if (myLog.isDebugEnabled()) myLog.debug("ficheroAdjunto:"+ficheroAdjunto+" pathFicheroAdjunto:"+pathFicheroAdjunto);
				// The file is attached only when both the name and the path are non-empty. A
				// missing stream or missing bytes also leaves the message without an attachment,
				// but it is still sent.
				if (ficheroAdjunto != null && !ficheroAdjunto.equals("") && pathFicheroAdjunto != null &&	!pathFicheroAdjunto.equals("")){									
					ficheroInputStream = T3Util.getInputStream("usuarios", pathFicheroAdjunto);
					if (ficheroInputStream!=null){
						ficheroInputStream.close();
						ficheroInputStream = T3Util.getInputStream("usuarios", pathFicheroAdjunto);
						ficheroObjeto = T3Util.getTotalBytesFichero(ficheroInputStream);
						if (ficheroObjeto!=null){
							infoMensaje.addFicheroAdjunto(ficheroAdjunto, ficheroObjeto);
						}else{
							myLog.warn("ATENCION(1): El mensaje se envia sin fichero adjunto. No existe el fichero a adjuntar.");
						}
					}else{
						myLog.warn("ATENCION(2): El mensaje se envia sin fichero adjunto. No existe el fichero a adjuntar.");
					}				
				}else{
					myLog.warn("ATENCION(3): El mensaje se envia sin fichero adjunto. No existe el fichero a adjuntar.");	
				}				
				
				if (myLog.isDebugEnabled()) myLog.debug("infoMensaje" + infoMensaje);
				
				// Enviamos el mensaje por Agenda con fichero adjunto, tantas veces como Entidades Destino.
				agenda = new FachadaAgenda(oSesionUsuario, infoMensaje);				
				// The returned id is not checked here; only an exception becomes ERDEM0193. An
				// exception stops the loop, and messages already sent to earlier recipients stay
				// sent.
				iden = agenda.enviarMensaje();
				if (myLog.isDebugEnabled()) myLog.debug("iden" + iden); 
				
			} // FIN FOR 
			
		} catch (Exception e) {
			myLog.error("enviarMensajeAgendaFicheroAdjunto(InterfaceInfoProceso oInfoProceso, List entGest, BigDecimal idMensaje, HashMap hDatos, String ficheroAdjunto, String pathFicheroAdjunto,InterfaceSesionUsuario oSesionUsuario). Excepción.\n entGest:"+entGest+"\n hDatos:"+hDatos + "\n ficheroAdjunto:"+ficheroAdjunto + "\n pathFicheroAdjunto:"+pathFicheroAdjunto, e);
			// Unlike the other send methods, this one puts ERDEM0193 straight into the error map,
			// with no demotion to a warning.
			infoError.addError("ERDEM0193");
			// ERROR: ERDEM0193 - No se ha podido enviar el mensaje por Agenda.											
		}	
		
	} // FIN METODO: public void enviarMensajeAgendaFicheroAdjunto
	
	/**
	 * Delegates to UtilesServidorReglas, so the format string follows that method's rules.
	 */
	public String obtenerFechaFormato(String fechaSinFormato,String formato){
		return UtilesServidorReglas.obtenerFechaFormato(fechaSinFormato, formato);
	}
	
	
	/**
	 * Envia mensajes por la agenda. En caso de error se borra
	 * el error y se coloca en los avisos.
	 * @param oInfoProceso - info del proceso donde se introduciran errores y/o avisos
	 * @param tutores - lista de tutores a los que se quiere enviar el mensaje
	 * @param idMensaje - identificador del mensaje
	 * @param idPK - subidentificador del mensaje.
	 * @param hDatos - contiene los datos que debe contener el mensaje para su formacion.
	 * @param oSesionUsuario - sesion del usuario que invoca al proceso.
	 */
	public void enviarMensajeAgendaTutor(InterfaceInfoProceso oInfoProceso, List tutores, BigDecimal idMensaje, java.math.BigDecimal idPK, String per_cod, HashMap hDatos, InterfaceSesionUsuario oSesionUsuario)
	{
		// An empty attachment list is passed, so no attachments are set on the message.
		HashMap hHashRetorno = enviarMensajeAgendaTutor(oInfoProceso, true, tutores, idMensaje, idPK, per_cod, hDatos, oSesionUsuario, new ArrayList());
		
		ArrayList error = (ArrayList)hHashRetorno.get("ERROR");
		ArrayList aviso = (ArrayList)hHashRetorno.get("AVISOS");
	
	int contieneErrorAviso=0;
	        
		if (myLog.isDebugEnabled()) myLog.debug("Variable: contieneErrorAviso: (Incio) " + contieneErrorAviso);
			if (error != null && error.contains("ERDEM0193")) contieneErrorAviso++;
			if (aviso != null && aviso.contains("ERDEM0193")) contieneErrorAviso++;
		
		if (myLog.isDebugEnabled()) myLog.debug("Variable: Error:  " + error.contains("ERDEM0193"));
		if (myLog.isDebugEnabled()) myLog.debug("Variable: Aviso:  " + aviso.contains("ERDEM0193"));
		
		// A count of 2 means the tutor send failed, because the helper adds ERDEM0193 to both
		// lists together. It is moved from the errors to the warnings as ARDEM0031.
		if (contieneErrorAviso==2){
			error.remove("ERDEM0193");
			aviso.remove("ERDEM0193");
			aviso.add("ARDEM0031");
			
		}	
		
		
		if (myLog.isDebugEnabled()) myLog.debug("Mapa errores despues de REMOVE:  " + error);
		
		if (error != null && !error.isEmpty()) {
			myLog.warn("Existen errores: "+error);
			InfoError infoError = oInfoProceso.getMapaMsgErrores();
			infoError.addError(error);
		}	
			
		if (aviso != null && !aviso.isEmpty()) 	{
			myLog.warn("Existen Advertencias: "+aviso);
			InfoError infoError = oInfoProceso.getMapaMsgAdvertencias();
			infoError.addError(aviso);
		}		  
	} // FIN METODO: public void enviarMensajeAgendaTutor
	
	
	/**
	 * Envia mensajes por la agenda. En caso de error se borra
	 * el error y se coloca en los avisos.
	 * 
	 * @param oInfoProceso - info del proceso donde se introduciran errores y/o avisos
	 * @param tutores - lista de tutores a los que se quiere enviar el mensaje
	 * @param idMensaje - identificador del mensaje
	 * @param idPK - subidentificador del mensaje.
	 * @param hDatos - contiene los datos que debe contener el mensaje para su formacion.
	 * @param oSesionUsuario - sesion del usuario que invoca al proceso.
	 */
	
	public void enviarMensajeAgendaTutor_ConAdjunto(InterfaceInfoProceso oInfoProceso, List tutores, BigDecimal idMensaje, java.math.BigDecimal idPK, String per_cod, HashMap hDatos, InterfaceSesionUsuario oSesionUsuario, List lAdjuntos)
	{
		HashMap hHashRetorno = enviarMensajeAgendaTutor(oInfoProceso, true, tutores, idMensaje, idPK, per_cod, hDatos, oSesionUsuario, lAdjuntos);
		
		ArrayList error = (ArrayList)hHashRetorno.get("ERROR");
		ArrayList aviso = (ArrayList)hHashRetorno.get("AVISOS");
		
int contieneErrorAviso=0;
	        
		if (myLog.isDebugEnabled()) myLog.debug("Variable: contieneErrorAviso: (Incio) " + contieneErrorAviso);
			if (error != null && error.contains("ERDEM0193")) contieneErrorAviso++;
			if (aviso != null && aviso.contains("ERDEM0193")) contieneErrorAviso++;
		
		if (myLog.isDebugEnabled()) myLog.debug("Variable: Error:  " + error.contains("ERDEM0193"));
		if (myLog.isDebugEnabled()) myLog.debug("Variable: Aviso:  " + aviso.contains("ERDEM0193"));
		
		// Same demotion as the other wrappers: ERDEM0193 in both lists becomes a single ARDEM0031
		// warning and no error.
		if (contieneErrorAviso==2){
			error.remove("ERDEM0193");
			aviso.remove("ERDEM0193");
			aviso.add("ARDEM0031");
			
		}	
		
		if (myLog.isDebugEnabled()) myLog.debug("Mapa errores despues de REMOVE:  " + error);
		
		if (error != null && !error.isEmpty()) {
			myLog.warn("Existen errores: "+error);
			InfoError infoError = oInfoProceso.getMapaMsgErrores();
			infoError.addError(error);
		}	
			
		if (aviso != null && !aviso.isEmpty()) 	{
			myLog.warn("Existen Advertencias: "+aviso);
			InfoError infoError = oInfoProceso.getMapaMsgAdvertencias();
			infoError.addError(aviso);
		}		  
	} // FIN METODO: public void enviarMensajeAgendaTutor_ConAdjunto
	
	
	/**
	 * Envia mensajes por la agenda.
	 * @param oInfo - info del proceso donde se introduciran errores y/o avisos
	 * @param bOutBound - si es true, oInfo es un InterfaceInfoProceso y se devuelven errores y avisos
	 * @param tutores - lista de tutores a los que se quiere enviar el mensaje
	 * @param idMensaje - identificador del mensaje
	 * @param idPK - subidentificador del mensaje.
	 * @param hDatos - contiene los datos que debe contener el mensaje para su formacion.
	 * @param oSesionUsuario - sesion del usuario que invoca al proceso.
	 * @param lAdjuntos - lista de ficheros adjuntos del mensaje
	 * 
	 */
	private HashMap enviarMensajeAgendaTutor(Object oInfo, boolean bOutBound, List tutores, BigDecimal idMensaje, java.math.BigDecimal idPK,  String per_cod, HashMap hDatos, InterfaceSesionUsuario oSesionUsuario, List lAdjuntos)
	{
		InterfaceInfoProceso oInfoProceso=null;
		InfoComunicaciones oInfoCom=null;
		InfoError infoError =null;
		
		HashMap hRetorno = new HashMap();
		ArrayList aErrores = new ArrayList();
		ArrayList aAvisos = new ArrayList();
		
		if (bOutBound){
			oInfoProceso=(InterfaceInfoProceso)oInfo;
			infoError = oInfoProceso.getMapaMsgErrores(); 
		}else{
			oInfoCom=(InfoComunicaciones)oInfo;
		}
		if (myLog.isDebugEnabled()) myLog.debug("oInfoCom" + oInfoCom);
		if (myLog.isDebugEnabled()) myLog.debug("infoError" + infoError);
		
		InfoMensaje infoMensaje = new InfoMensaje();
		
		FachadaAgenda agenda = null;
		try {
			
			ArrayList tutoAEnviar = new ArrayList();
			
			// A null or empty tutor list gives an empty recipient list, and the send is still
			// attempted.
			if (tutores != null && tutores.size() > 0) {
				for (int i =0; i < tutores.size(); i++){
					// Each tutor is a map, and its CAM_SEG_USR_ID value is the recipient id.
					String usr_id = (String) (((HashMap)tutores.get(i)).get("CAM_SEG_USR_ID"));
					tutoAEnviar.add(usr_id);					
				}
			}
			
			// === 2) FORMACION DEL MENSAJE a enviar.	
			infoMensaje.setIdMensajePredefinido(idMensaje);
			infoMensaje.setDestinatarios(tutoAEnviar);
			infoMensaje.setParametrosAsunto(hDatos);
			infoMensaje.setParametrosTexto(hDatos);
			// The subidentifier idPK is set on tutor messages as well as on entity messages.
			infoMensaje.setSubidentificadorMensaje(idPK);

			infoMensaje.setPfsMsjTutor(per_cod);
			
			// Attachments are set only when the list is non-empty; otherwise the message keeps
			// whatever InfoMensaje holds by default.
			if(lAdjuntos != null && lAdjuntos.size() > 0) {
				myLog.debug("setFicherosAdjuntossetFicherosAdjuntossetFicherosAdjuntossetFicherosAdjuntossetFicherosAdjuntos" + lAdjuntos);
				infoMensaje.setFicherosAdjuntos(lAdjuntos);
			}

			
			// === 3) ENVIO DEL MENSAJE. 
			agenda = new FachadaAgenda(oSesionUsuario, infoMensaje);
			// Tutor messages go through enviarMensajeTutor, which receives the message and session
			// again as arguments.
			BigDecimal iden = agenda.enviarMensajeTutor(infoMensaje, oSesionUsuario);
			
			if (myLog.isDebugEnabled()) myLog.debug("iden" + iden);
			if (iden.longValue()<=0 && bOutBound){
				aErrores.add("ERDEM0193");
				aAvisos.add("ERDEM0193");
				// ERROR: ERDEM0193 - No se ha podido enviar el mensaje por Agenda.
			}		
				
		} catch (Exception e) {
			myLog.error("enviarMensajeAgendaTutor(Object oInfo, boolean bOutBound, List tutores, BigDecimal idMensaje, BigDecimal idPK,\n " +
					"                                   HashMap hDatos, InterfaceSesionUsuario oSesionUsuario). Excepción.\n tutores:"+tutores+"\n hDatos:"+hDatos, e); 
			// As in the entity method, a failure is recorded in both lists only when bOutBound is
			// true.
			if (bOutBound){ 
				aErrores.add("ERDEM0193");
				aAvisos.add("ERDEM0193");
			}
		}	
		
		hRetorno.put("ERROR", aErrores);
		hRetorno.put("AVISOS", aAvisos);
		
		return hRetorno;
	}
	
	
	
	

	/**
	 * Writes a text file listing the people of the given demands and returns a map with the file
	 * name, path and message texts. Any exception is only logged. The map may then hold keys for a
	 * file that was never written, and nothing is added to iip.
	 */
	public HashMap crearAdjuntoMensajeDemandas (List listaDemandas, String campoDem, InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {
		HashMap hmRetorno = new HashMap();
		try {
			/*Path donde se guarda el fichero                                  
			*/                                                                           
			String pathUsuario = isu.getPath();	
			/*Codigo de la entidad gestora del usuario                                  
			*/
			String codEGIns = isu.getCodigoEntidadGestora();
			/*	Formato de la fecha del sistema que se introduce en el                                  
			* nombre del fichero.                                                                         
			*/ 
			String formatoFic = "yyyyMMddHHmmss";
			UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
			
			/*	Generación del nombre del fichero.                                            
			 * Para la generación del nombre del fichero utilizaremos el código de la entidad          
			 * gestora del usuario + la fecha del sistema en formato              
			 * yyyyMMddHHmmss                                                                            
			 * Obtenemos la fecha del sistema.                                  
			 */ 
			String fechaActual = UtilesServidorReglas.getFechaSistemaAsString();
			String fechaActualFic = utilServDemAgenda.obtenerFechaFormato(fechaActual, formatoFic);
			// Name is the entity code, an underscore, the 14-digit yyyyMMddHHmmss stamp and
			// ".txt". For example, code "E1" gives "E1_" plus 14 digits plus ".txt". Two files for
			// the same entity within one second get the same name.
			String nombreFichero = codEGIns + "_" + fechaActualFic + ".txt";
			
			/*	Nombre completo + path                                                        
			 * del fichero a crear                                                                       
			 */ 
			String pathFichero = pathUsuario +"/" +nombreFichero;
			// These keys are filled before the file is built, so they are returned even if writing
			// fails.
			hmRetorno.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
			hmRetorno.put("ADJUNTO", nombreFichero);
			hmRetorno.put("PATH", pathFichero);
		    hmRetorno.put("ATTACH", ".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");
		    
			ArrayList aPerCod = new ArrayList();
			String codPer=null;
			InfoPfs oInfoPfs = null;
			HashMap oInfoDem = null;
			// Every demand must be a map. Its CAM_PFS_COD is collected, nulls included, for the
			// single name query below.
			for (int i = 0; i < listaDemandas.size(); i++) {
				oInfoDem = (HashMap) listaDemandas.get(i);
				if (myLog.isDebugEnabled()) myLog.debug("crearAdjuntoMensajeDemandas,oInfoDem :" + oInfoDem);
				codPer = (String)oInfoDem.get("CAM_PFS_COD");
				aPerCod.add(codPer);
			}
			ArrayList aPfs = new ArrayList();
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			aPfs =  (ArrayList) lconsultasPfs.consultaMultipleNombresPfsPorId(iip,isu, aPerCod);

			if (myLog.isDebugEnabled()) myLog.debug("crearAdjuntoMensajeDemandas,aPfs :" + aPfs);
			String tipDoc=null, numDoc=null, letDoc=null, nombre=null, apellido1=null, apellido2=null, campoDemDemanda=null;
			int numeroDemandas = 0;
			String contenidoFichero = "";
			// A null query result is treated as no people, which still writes an empty file.
			if(aPfs==null) {
				aPfs = new ArrayList();
			}
			
			// Rows are paired by position: aPfs(i) is read together with listaDemandas(i). This
			// relies on the query returning one row per code, in the same order as aPerCod.
			for (int i = 0; i < aPfs.size(); i++) { 								
				oInfoPfs= (InfoPfs) aPfs.get(i);							
				oInfoDem = (HashMap) listaDemandas.get(i);
				tipDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
				numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
				letDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
				nombre = (String)oInfoPfs.get("CAM_PFS_NOM");
				apellido1 = (String)oInfoPfs.get("CAM_PFS_APE_1");
				apellido2 = (String)oInfoPfs.get("CAM_PFS_APE_2");
				campoDemDemanda = (String)oInfoDem.get(campoDem);					
				// Line layout is "TIP-NUM-LET APE1 APE2, NOM, VALUE". Each null part is skipped
				// along with its separator. For example, with no letter and no second surname:
				// "T-N APE1, NOM, VALUE".
				if (tipDoc!=null) {
					contenidoFichero +=tipDoc;
				}
				if (numDoc!=null) {
					contenidoFichero +="-"+numDoc;
				}
				if (letDoc!=null) {
					contenidoFichero +="-"+letDoc;
				}				
				if (apellido1!=null) {
					contenidoFichero +=" "+apellido1;
				}
				if (apellido2!=null) {
					contenidoFichero +=" "+apellido2;
				}
				if (nombre!=null) {
					contenidoFichero +=", "+nombre;
				}
				if (campoDemDemanda!=null) {
					contenidoFichero +=", "+campoDemDemanda;
				}
				/* Retorno de carro y salto de línea. */ 
					contenidoFichero += (new StringBuilder()).append('\r').append('\n').toString();
				numeroDemandas++;				
			}
			if (myLog.isDebugEnabled()) myLog.debug("crearAdjuntoMensajeDemandas, numeroDemandas:" + numeroDemandas);
			// Written to the "usuarios" store even when contenidoFichero is empty.
			T3Util.escribeFichero("usuarios", pathFichero, contenidoFichero);
		} catch (Exception e) {
			myLog.error("crearAdjuntoMensajeDemandas(List listaDemandas). Excepción."+e +"\n listaDemandas:"+listaDemandas);
		}
		return hmRetorno;
	}
	
	
	
	/**
	 * Same file naming and returned keys as crearAdjuntoMensajeDemandas. Each line holds only the
	 * campoEG value of one demand.
	 */
	public HashMap crearAdjuntoMensajeGestoras (List listaDemandas, String campoEG, InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {
		HashMap hmRetorno = new HashMap();
		try {
			/*Path donde se guarda el fichero                                  
			*/                                                                           
			String pathUsuario = isu.getPath();				
			/*Codigo de la entidad gestora del usuario                                  
			*/
			String codEGIns = isu.getCodigoEntidadGestora();
			/*	Formato de la fecha del sistema que se introduce en el                                  
			* nombre del fichero.                                                                         
			*/ 
			String formatoFic = "yyyyMMddHHmmss";
			UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
			
			/*	Generación del nombre del fichero.                                            
			 * Para la generación del nombre del fichero utilizaremos el código de la entidad          
			 * gestora del usuario + la fecha del sistema en formato              
			 * yyyyMMddHHmmss                                                                            
			 * Obtenemos la fecha del sistema.                                  
			 */ 
			String fechaActual = UtilesServidorReglas.getFechaSistemaAsString();
			String fechaActualFic = utilServDemAgenda.obtenerFechaFormato(fechaActual, formatoFic);
			String nombreFichero = codEGIns + "_" + fechaActualFic + ".txt";
			
			/*	Nombre completo + path                                                        
			 * del fichero a crear                                                                       
			 */ 
			String pathFichero = pathUsuario +"/" +nombreFichero;
			hmRetorno.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
			hmRetorno.put("ADJUNTO", nombreFichero);
			hmRetorno.put("PATH", pathFichero);
		    hmRetorno.put("ATTACH", ".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");
		    			
			HashMap oInfoDem = null;
			String contenidoFichero = "";
			for (int i = 0; i < listaDemandas.size(); i++) {
				oInfoDem = (HashMap) listaDemandas.get(i);
				String valor = (String) oInfoDem.get(campoEG);
				// Demands whose campoEG value is null produce no line, so the line count can be
				// lower than the number of demands.
				if (valor!=null) {
					contenidoFichero += valor;
					/* Retorno de carro y salto de línea. */ 
						contenidoFichero += (new StringBuilder()).append('\r').append('\n').toString();
				}
			}
			T3Util.escribeFichero("usuarios", pathFichero, contenidoFichero);
		} catch (Exception e) {
			myLog.error("crearAdjuntoMensajeDemandas(List listaDemandas). Excepción."+e+"\n listaDemandas:"+listaDemandas);
		}
		return hmRetorno;
	}
	
	
}

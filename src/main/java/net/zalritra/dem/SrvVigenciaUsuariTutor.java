package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.datos.SiUsuario;
import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FachadaAgenda;
import net.intermediacion.clases.DatosException;
import net.obj.InfoError;
import net.obj.InfoMensaje;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * Servidor per a la detecci\u00f3 i l'esborrament d'usuaris tutors caducats
 * i per a l'av\u00eds dels que estan a punt de caducar.
 */
public class SrvVigenciaUsuariTutor implements InterfaceAcciones {
	
	Logger myLog = Logger.getLogger(this.getClass());
	
	InterfaceInfoProceso iip;

	InterfaceSesionUsuario isu;
	
	/**
	 * Constructor principal
	 * @param iip InterfaceInfoProceso
	 * @param isu InterfaceSesionUsuario
	 */
	public SrvVigenciaUsuariTutor(InterfaceInfoProceso iip,InterfaceSesionUsuario isu) {	
		this.iip = iip; 
		this.isu = isu;
	}
	/**
	 * Permet la crida l'inici del proces de comprovar tots els usuaris tutor  
	 * @return InterfaceInfoProceso
	 */
	public InterfaceInfoProceso realizaAccion() {		
		try {	
			if (myLog.isDebugEnabled()){
				myLog.debug("Servidor per a l'esborrament i la historitzaci\u00f3 de col\u00b7lectius.");
			}
			if (myLog.isDebugEnabled()){
				myLog.debug("Crida al proc\u00e9s per detectar i borrar caducats.");
			}
			// Expired tutors are handled before warnings; if that step throws, the warning step is
			// skipped and the exception is only logged, with iip still returned.
			procesarTutorsCaducats();
			if (myLog.isDebugEnabled()){
				myLog.debug("Crida al proc\u00e9s per detectar usuaris que estan a punt de caducar.");
			}
			iip = procesarAvis();
		}catch(Exception e){
			myLog.error(" realizaAccion()",e);
		}
		return iip;
	}
	
	
	/**
	 * M\u00e8tode que comprova tots els usuaris que compleixen 
	 * la condici\u00f3 per caducar i, si n'hi ha, fa un av\u00eds a Agenda
	 * @return InterfaceInfoProceso
	 * @throws DatosException
	 */
	public InterfaceInfoProceso procesarAvis() throws DatosException {

		try {
			
			String diesAvis = iip.getInterfaceTV().getValor("DIES_FI_VIGE_USU_AVIS_TUT");
			// Seven days is used when the parameter is missing; a non-numeric value makes parseInt
			// throw, which ends as ERR_BATCH_GENERAL and DatosException.
			if (diesAvis==null) diesAvis="7";
			
			SiUsuario siUsu = new SiUsuario();
			ArrayList relacioTutors = siUsu.consultaTutorsQExpiren(Integer.parseInt(diesAvis));
		
			if (relacioTutors==null || relacioTutors.isEmpty()) {
				myLog.debug("SrvVigenciaUsuariTutor. No s'han trobat usuaris amb el c\u00e0rrec a punt caducar.");
			}
			else{
				myLog.debug("SrvVigenciaUsuariTutor. S'han trobat usuaris a punt de caducar.");
				enviarMissatgeAvisAgenda(relacioTutors,diesAvis);
			}
		} catch (Exception e) {
			myLog.error(" SrvVigenciaUsuariTutor.procesar().Excepci\u00f3n: ", e);
			//Tots els errors s'informen igual al batch
			iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
			throw new DatosException("ERROR GENERAL DATOS");
		}

		return iip;
	}
	
	/**
	 * M\u00e8tode que esborra tots els usuaris tutor que han caducat
	 * @return InterfaceInfoProceso
	 * @throws DatosException
	 */
	public InterfaceInfoProceso procesarTutorsCaducats() throws DatosException {

		SiUsuario siUsu = new SiUsuario();
		// Starts as an empty list so the catch block can report counts of zero when the query
		// itself throws.
		ArrayList relacioTutors=new ArrayList();

		try {
			
			relacioTutors = siUsu.consultaTutorsExpirats();
		
			if (relacioTutors==null || relacioTutors.isEmpty()) {
				myLog.debug("SrvVigenciaUsuariTutor. No s'ha trobat cap usuari amb el c\u00e0rrec caducat.");
			}else
			{
				myLog.debug("SrvVigenciaUsuariTutor. S'han trobat usuaris amb el c\u00e0rrec caducat.");
				gestionarTutorsCaducats(relacioTutors);
			}

								
			iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
			HashMap hmFi=new HashMap();
			hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
			// TOTAL and OK both equal the number found; no per-tutor failure is counted.
			hmFi.put("TOTAL",Integer.toString(relacioTutors.size()));
			hmFi.put("OK",Integer.toString(relacioTutors.size()));
			iip.addDatos(hmFi);

		} catch (Exception e) {
			myLog.error(" SrvVigenciaUsuariTutor.procesar().Excepci\u00f3n: ", e);
			//Tots els errors s'informen igual al batch
			iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");

			HashMap hmFi=new HashMap();
			hmFi.put("MISS_FINALITZACIO","MISS_FINALITZACIO");
			hmFi.put("TOTAL",Integer.toString(relacioTutors.size()));
			hmFi.put("KO",Integer.toString(relacioTutors.size()));
			hmFi.put("OK",0);
			iip.addDatos(hmFi);
			throw new DatosException("ERROR GENERAL DATOS");

		}

		return iip;
	}

	/**
	 * Envia un missatge a AGENDA indicant quins tutors estan
	 * a punt de caducar
	 * @param relacioTutors
	 * @param diesAvis
	 * @throws DatosException
	 */
	private void enviarMissatgeAvisAgenda(ArrayList relacioTutors,String diesAvis) throws DatosException {
		try {
			String tutorsMissatge="";
			//Enviar mensaje   
			InfoMensaje infoMensaje = null;
			Entidades ent=null;
			String sIdSSCC=null;
			ent=new Entidades();
			try {
				// A failed lookup is only logged and leaves sIdSSCC null, which counts as having
				// no recipient below.
				sIdSSCC = ent.obtenerIdEntidadGestora("5000101");
			} catch (Exception ex) {
				myLog.error("enviarMissatgeAvisAgenda-obtenerIdEntidadGestora: Error",ex);
			}
			
			// With no recipient no message is sent, and this is not an error.
			if (StringUtils.isEmpty(sIdSSCC)){
				myLog.debug("SrvVigenciaUsuariTutor.enviarMissatgeAgenda() no envia missatge, (sense destinatari)");
				return ;
			}
			infoMensaje = new InfoMensaje();
			infoMensaje.setIdMensajePredefinido(new BigDecimal("1260"));
			
			ArrayList alEntGestDest = new ArrayList();
			alEntGestDest.add(sIdSSCC);
			infoMensaje.setDestinatarios(alEntGestDest);
			HashMap parametrosAsunto = new HashMap();
			parametrosAsunto.put("1260","1260" );   
			infoMensaje.setParametrosTexto( parametrosAsunto );
			
			HashMap identitatTutor=null;
			
			ArrayList usuaris=new ArrayList();
			// montaMissatge fills usuaris with distinct document numbers, so TOTAL counts distinct
			// tutors, not rows.
			for (int i=0;i<relacioTutors.size();i++){
				identitatTutor=(HashMap)relacioTutors.get(i);
				tutorsMissatge+=montaMissatge(usuaris,identitatTutor,diesAvis);
			}
			
			infoMensaje.addParametroTexto("TOTAL",""+usuaris.size());
			infoMensaje.addParametroTexto("RELACIO",""+tutorsMissatge);
			
			
			HashMap parametrosTexto = new HashMap();
			parametrosTexto.put("TOTAL","" + usuaris.size());
			parametrosTexto.put("RELACIO",tutorsMissatge);
			
			FachadaAgenda agenda=new FachadaAgenda(isu,infoMensaje);
			agenda.enviarMensaje();

			myLog.debug("SrvVigenciaUsuariTutor.enviarMissatgeAgenda() OK");
			
		} catch (Exception e) {
			// Every failure, including the Agenda send, becomes the same DatosException without
			// the cause.
			throw new DatosException("ERROR GENERAL DATOS");
		}
	}

	/**
	 * Munta la l\u00ednia del missatge per a un tutor, si el seu document
	 * encara no s'ha afegit a la llista d'usuaris.
	 * @param usuaris
	 * @param identitatTutor
	 * @param diesAvis
	 * @return text del missatge per al tutor, o buit si ja s'havia posat
	 */
	private String montaMissatge(ArrayList usuaris,HashMap identitatTutor,String diesAvis){
		
		//Comprobem si s'ha posat ja, perqu\u00e8 no surtin repetits
		boolean repetit=false;
		String tutorsMissatge="";
		// Duplicates are found by CAM_SEG_USU_NUM_DOC alone; a repeated document returns an empty
		// string and adds nothing.
		if (usuaris!=null && !usuaris.isEmpty()){
			for(int j=0;j<usuaris.size();j++){
				if (usuaris.get(j).equals((String)identitatTutor.get("CAM_SEG_USU_NUM_DOC"))){
					repetit=true;
				}
			}
		}
		if (!repetit){
			//s'afegeix
			usuaris.add((String)identitatTutor.get("CAM_SEG_USU_NUM_DOC"));
			tutorsMissatge+="L'USURARI ";		
			tutorsMissatge+=(String)identitatTutor.get("CAM_SEG_USU_TIP_DOC")+"-";
			tutorsMissatge+=(String)identitatTutor.get("CAM_SEG_USU_NUM_DOC")+"-";
			tutorsMissatge+=(String)identitatTutor.get("CAM_SEG_USU_LET_DOC");
			
			/*	DIAS PARA QUE CADUQUE
				Se utiliza el m\u00e1s peque\u00f1o entre los d\u00edas del colectivo
				y los del usuario, si existen.
			*/
			String diesXcaducarCol=(String)identitatTutor.get("CAM_SEG_USU_FEC_FIN");
			String diesXcaducarUsu=(String)identitatTutor.get("CAM_SEG_USU_FEC_FIN_DES");
			// When neither value is present the warning period itself is shown.
			String dies=diesAvis;
			if(diesXcaducarCol!=null && diesXcaducarUsu==null){
				dies=diesXcaducarCol;
			}else if (diesXcaducarCol==null && diesXcaducarUsu!=null){
				dies=diesXcaducarUsu;
			}else if (diesXcaducarCol!=null && diesXcaducarUsu!=null){
				// Both values must be numeric or parseInt throws. Example: "10" and "5" give 5; on
				// a tie the user value is used.
				int diesCol=Integer.parseInt(diesXcaducarCol);
				int diesUsu=Integer.parseInt(diesXcaducarUsu);
				if (diesUsu>diesCol){
					dies=""+diesCol;
				}else{
					dies=""+diesUsu;
				}
			}
			tutorsMissatge+=" QUE DISPOSSA DE DEMANDES TUTORITZADES, CADUCAR\u00c0 EN "+dies+" DIES.";
			// Each tutor takes one line of the RELACIO text.
			tutorsMissatge+="\n";
		}
		return tutorsMissatge;
	}
	
	
	/**
	 * M\u00e8tode que gestiona l'esborrament de tutors que han caducat
	 * i n'avisa a AGENDA
	 * @param relacioTutors Arraylist amb identificador de tutor
	 * @throws DatosException
	 */
	private void gestionarTutorsCaducats(ArrayList relacioTutors) throws DatosException {
		
		UserTransaction ut = null;
		InfoError oInfoError = iip.getMapaMsgErrores();
		UtilesServidorDem utilesServDem = new UtilesServidorDem();
		
		try{
			// The whole batch deletion runs in one user transaction begun here.
			ut = FactoriaConexiones.getUserTransaction();
			ut.begin();
			if(!relacioTutors.isEmpty()) {
				
				int res=0;
				/**
				 * Enviar mensaje a AGENDA avisando de que se han borrado
				 * estos tutores
				 */
				InfoMensaje infoMensaje = null;
				Entidades ent=null;
				String sIdSSCC=null;
				ent=new Entidades();
				try {
					sIdSSCC = ent.obtenerIdEntidadGestora("5000101");
				} catch (Exception ex) {
					Debug.error("SrvUsuariosCargos.gestioPerduaColectiuTutor-obtenerIdEntidadGestora: Error",ex);
				}
				
				// Without a recipient, infoMensaje stays null and is still passed on, so the
				// deletion goes ahead with no message to send.
				if (StringUtils.isNotEmpty(sIdSSCC)){
	
					infoMensaje = new InfoMensaje();
					ArrayList alEntGestDest = new ArrayList();
					alEntGestDest.add(sIdSSCC);
					//# BORRADO TUTOR
					infoMensaje.setIdMensajePredefinido(new BigDecimal("1261"));
					infoMensaje.setDestinatarios(alEntGestDest);
					HashMap parametrosAsunto = new HashMap();
					infoMensaje.setParametrosTexto( parametrosAsunto );
	
				}
				/**
				 * Passem InfoMensaje per a que modifiqui els missatges de l'usuari i a l'Admin
				 */
				SiUsuario siUsu = new SiUsuario();
				 
				 res=siUsu.borrarTutorsExpirats(relacioTutors,infoMensaje,isu);
				// Only a result of 1 is logged; other values change nothing here.
				if (res==1) myLog.debug("SrvVigenciaUsuariTutor proc\u00e9s gestionarTutorsCaducats() finalitzat OK");
			}
			
			// Commits only when transaccionActiva accepts the transaction; any exception instead
			// marks it for rollback, so the deletion and its message stand or fall together.
			if(utilesServDem.transaccionActiva(ut, oInfoError)) ut.commit();
			
		} catch(Exception e)  {	
			if(ut!=null)utilesServDem.marcaParaRollback(ut, oInfoError);
			throw new DatosException("ERROR GENERAL DATOS");			
		}			
		
	}//fin gestionarTutorsCaducats

}//fin clase

package net.zalritra.dem;

import com.sshtools.ssh.SshException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ejb.RemoveException;
import javax.naming.NamingException;

import local.seguridad.InterfaceSesionUsuario;
import local.util.T3Util;

import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoMensaje;
import net.zalritra.can.SrvUtilidadesIntermediacion;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.util.ftp.SSHFtp;
import net.util.SicasException;

import org.apache.log4j.Logger;

public class SrvEnviaSancions {
	
	Logger myLog = Logger.getLogger(getClass());
	
	protected InterfaceInfoProceso iip = null;
	protected InterfaceSesionUsuario isu = null;
	protected Properties propietatsSicas = System.getProperties();
	protected static InterfaceTV oTV = null;
	
	public SrvEnviaSancions (InterfaceInfoProceso iip, InterfaceSesionUsuario isu){
		this.iip = iip;
		this.isu = isu;
	}
	
	/**
	 * CONSULTA_SANC_TRAMITADOR is delegated and SANCIONS_CONSULTA_WS returns the pending WS
	 * sanctions. Any other accion, including null, builds and uploads the zip.
	 */
	public InterfaceInfoProceso realizaAccion(){
		try{
			String clave = (String) iip.getClave();
			String accion = (String) iip.getAccion();
			List llistatDemandesASancionar = (List) iip.getDatos();
			// This is static because the static afegirValorsXML reads it. It must be set before
			// processarEnviament runs the filters, and every instance sees the last value set.
			oTV = iip.getInterfaceTV();
			
			if(accion != null && !accion.isEmpty() && "CONSULTA_SANC_TRAMITADOR".equals(accion)){
				SrvConsultaSancions cs = new SrvConsultaSancions (iip, isu);
				cs.realizaAccion();
				return iip;
			}else if(accion != null && !accion.isEmpty() && "SANCIONS_CONSULTA_WS".equals(accion)){				
				iip = processarEnviamentWS();
				return iip;
			}
			else {
				iip = processarEnviament(clave, llistatDemandesASancionar);
			}
		}catch (Exception e){
			myLog.error(e.getMessage());
			myLog.error("realizaAccion(). Excepción.\n iip.getClave():" + iip.getClave());
			iip.getMapaMsgErrores().addError("ERROR GENERAL DATOS");		
			// This path returns null, while the normal paths return iip. The called methods catch
			// their own errors, so this catch is mostly reached from the casts and from the setup
			// in processarEnviamentWS that runs outside its try.
			return null;
		}	
		return iip;
	}
	
	/**
	 * Consulta les demandes sancionables no enviades al WS segons els tipus de sanció i els serveis rebuts,
	 * les esborra de la llista de pendents i les retorna dins l'iip.
	 * @return
	 */
	private InterfaceInfoProceso processarEnviamentWS(){
		EJBFachadaDemanda fachada = null;
		List demandasSancionables = null;
		// Es llegeix la propietat SANCIONS_DIAS_BUSQUEDA, però el seu valor no s'utilitza
		Integer.valueOf(iip.getInterfaceTV().getValor("SANCIONS_DIAS_BUSQUEDA")).intValue();
		List<Long> ids = new ArrayList<Long>();
		//errores: tractament de missatges d'error.
		List<String> errores = new ArrayList<String>();
		
		// This line, the two splits and the SANCIONS_DIAS_BUSQUEDA parse above all run outside the
		// try below. A missing infoDem or key, or a non-numeric property, therefore reaches the
		// catch in realizaAccion. infoDem has to be read before the clear, since iip.getDatos() is
		// then reused for the result.
		HashMap<String, String> infoDem = (HashMap) ((Map) iip.getDatos(0)).get("infoDem");
		iip.getDatos().clear();	
		// The values are split on bare commas without trimming, so "A, B" gives "A" and " B".
		List<String> tipusSanc = new ArrayList<String>(Arrays.asList(infoDem.get("TIPUS_SANCIONS").split(",")));	
		List<String> serveis = new ArrayList<String>(Arrays.asList(infoDem.get("SERVEIS").split(",")));
		
		try {			
			fachada = FactoriaDemanda.getFachadaDemanda();
			demandasSancionables = fachada.consultaDemandasSancionablesNoEnviadasWS(isu, null, tipusSanc, serveis);
			
			if(demandasSancionables == null) {
				demandasSancionables = new ArrayList<Map<String, String>>();
			} else {
				Iterator itListaTipos = null;
				itListaTipos = demandasSancionables.iterator();
				Map demTipo = null;
				List<Map<String, String>> dems = null;
				Iterator itDems = null;
				while(itListaTipos.hasNext()) {
					demTipo = (Map) itListaTipos.next();
					// Each map in the result is expected to hold a single entry whose value is the
					// list of records. With more entries, which one is taken depends on the map's
					// iteration order.
					dems = (List<Map<String, String>>) (new ArrayList(demTipo.values())).get(0);
					itDems = dems.iterator();
					while(itDems.hasNext()) {
						// ID_SANCIO must be a decimal string. A parse failure goes to the catch
						// below with ERDEM0002 before anything is deleted.
						ids.add(Long.parseLong(((Map<String, String>) itDems.next()).get("ID_SANCIO")));
					}							
				}
				if (!ids.isEmpty()) {
					// The queried sanctions are deleted by ID_SANCIO before the list is added to
					// iip. An empty ID list skips the call.
					fachada.borraDemandasSancionablesNoEnviadasWS(isu, ids);
				}
				
				//Afegim les dades per a l'enviament.
				iip.addDatos(demandasSancionables);
				// Si hi ha demandes que no han pogut ser enviades
				if (!errores.isEmpty()) {
					// Obtenim el contingut del fitxer de texte
					StringBuffer fileContent = getErrorFileContent(errores);
					if (myLog.isDebugEnabled()) {
						myLog.debug("Després fileContent: " + fileContent.length());
					}
					// Creació del missatge
					UtilesServidorReglas.getResultMap(isu, iip, (demandasSancionables.size()), errores.size(),
							fileContent);
				}
			}
			
		} catch (Exception exception) {
			myLog.error(exception + " ejecutar(). Excepción(3).", exception);
			iip.getMapaMsgErrores().addError("ERDEM0002");
		} finally {
			if (null != fachada) {
				try {
					fachada.remove();
				} catch (Exception exception) {
					myLog.error(exception);
				}
			}
		}
		return iip;
	}
	
	/**
	 * 
	 * Mètode que gestiona el processament de l'enviament de dades
	 * 
	 * @param clave Clau
	 * @param llistatDemandesASancionar Llista de demandes a sancionar
	 * 
	 * @return Informació de procés de la classe
	 */
	@SuppressWarnings("rawtypes")
	public InterfaceInfoProceso processarEnviament(String clave, List llistatDemandesASancionar){
		// Builds one XML per record that passes filtreDomicili, zips them with a .lot, uploads the
		// zip and only then marks the records as sent. The gestor gets a summary on every path
		// that reaches the end of the send step.
		if (myLog.isDebugEnabled()) {
			myLog.debug("Entrada en SrvEnviaSancions.processarEnviament()");
		}
		
		EJBFachadaDemanda fachadaDem = null;
		HashMap<String, String> dades = null;
		ArrayList<HashMap> dadesBonesAEnviar = new ArrayList<HashMap>();
		int comptadorRegistres = 0;
		ArrayList<String> llistatNomRegistresEnviats = new ArrayList<String>();
		ArrayList<String> llistatRegistresEnviats = new ArrayList<String>();
		String xml = null;
		String nomRegistre = null;
		boolean enviat = false;
		boolean noIllaLocalitat = true;
		List demandesSancionables = null;
		ArrayList<String> llistatRegistresFalloXML = new ArrayList<String>();
		ArrayList<String> llistatRegistresFalloModificacio = new ArrayList<String>();
		StringBuffer fileContent = new StringBuffer();
		

		try{
			
			//Si no es proporciona la clau, s'interpreta que és el procés automàtic.
			if(clave == null){
				clave = "PROC_AUTOM_TRAMITADOR";
			}
			
			// Si el proces es el del procés automàtic
			if(clave.equals("PROC_AUTOM_TRAMITADOR")){
				if (myLog.isDebugEnabled()) {
					myLog.debug("Entrada per PROC_AUTOM_TRAMITADOR");
				}
				
				fachadaDem = FactoriaDemanda.getFachadaDemanda();
				demandesSancionables = fachadaDem.consultaDemandasSancionalesNoEnviadas(isu, clave, dades);
			}
			// En el cas que la crida la faci l'aplicació
			else if(clave.equals("APLICACIO_TRAMITADOR")){
				if (myLog.isDebugEnabled()) {
					myLog.debug("Entrada per APLICACIO_TRAMITADOR");
				}
				// For APLICACIO_TRAMITADOR the records are the first element of the passed list.
				// Any other clave leaves demandesSancionables null, so nothing is built or sent
				// and iip is returned as it came.
				demandesSancionables = (List) llistatDemandesASancionar.get(0);
			}
			
			if (demandesSancionables != null && !demandesSancionables.isEmpty()) {
				Iterator it = demandesSancionables.iterator();
				
				while(it.hasNext()){
					HashMap temp = (HashMap) it.next();
					// Only an IOException, thrown here or by crearXML, is caught per record; it
					// adds CODI_UNIC to llistatRegistresFalloXML and the loop moves on. Any other
					// exception from the filters ends the whole loop in the outer catch.
					try{
						nomRegistre = (String) temp.get("CODI_UNIC");
						if (myLog.isDebugEnabled()) {
							myLog.debug("Dins bucle CODI_UNIC: " + nomRegistre);
						}
						
						// Comprovar condiciones de filtro
						noIllaLocalitat = filtreDomicili(temp);
						
						// Només es tracten els registres que passen el filtre de domicili
						if(noIllaLocalitat){
							
							filtreTipusDoc(temp);
							filtreSexe(temp);
							filtreCorreuElectronic(temp);
							filtreTelefon(temp);
							
							//Crearem l'XML a partir de la plantilla i hi posarem tots els valors
							xml = crearXML(temp, nomRegistre);
							
							//Introduïm l'XML a la llista d'XMLs a comprimir
							llistatNomRegistresEnviats.add(nomRegistre);
							llistatRegistresEnviats.add(xml);
							
							//Guardam les dades per a modificar-les i marcar-les com a enviades
							dadesBonesAEnviar.add(temp);
							
							comptadorRegistres++;
							
						}else{
							iip.getMapaMsgAdvertencias().addError("IRDEM0553");
							
							//Utilitzam aquesta excepció per a que vagi al catch de dins del boble i acabi la iteració del boble.
							throw new IOException();
						}
						
					}catch(IOException ioe){
						llistatRegistresFalloXML.add(nomRegistre);
					}
				}
				
				if (myLog.isDebugEnabled()) {
					myLog.debug("Total registres: " + comptadorRegistres);
				}
				
				//Crear el .lot
				StringBuilder lot = crearLot(iip, comptadorRegistres);
				
				//Cream el zip amb el .lot i els xmls
				String nomZip = crearZip(llistatRegistresEnviats, llistatNomRegistresEnviats, lot);
				
				//Depenent de l'estat del zip i si hem trobat o no resultats enviarem els registres per sftp
				
				if(!iip.getMapaMsgErrores().isEmpty()|| dadesBonesAEnviar.isEmpty()){
					fileContent = getErrorFileContent(demandesSancionables);
					enviarMissatgeAgendaGestor(comptadorRegistres, llistatRegistresFalloXML.size(), fileContent);
				}else{
					enviat = enviarZipPerSFTP(nomZip);
					
					if(enviat){
						//Com que s'ha enviat correctament, modificam les dades i les marcam com a enviades
						if(fachadaDem == null){
							fachadaDem = FactoriaDemanda.getFachadaDemanda();
						}
						try{
							llistatRegistresFalloModificacio = (ArrayList<String>) fachadaDem.modificaEnviamentSancions(isu, dadesBonesAEnviar);	
						}catch(DatosException de){
							//Si falla la modificació, eliminam el zip enviat i ho notificam al gestor
							iip.getMapaMsgInformativos().clear();
							iip.getMapaMsgErrores().addError("ERDEM0553");
							// When the update fails, the uploaded zip is removed and the gestor is
							// told 0 OK with every good record as KO. The exception is then
							// rethrown, so the outer catch also adds ERROR GENERAL DATOS.
							eliminarZip(nomZip);
							fileContent = getErrorFileContent(dadesBonesAEnviar);
							enviarMissatgeAgendaGestor(0, dadesBonesAEnviar.size(), fileContent);
							throw de;
						}
						
						//Mostram un missatge a l'agenda del gestor amb les dades procesades
						iip.getMapaMsgAdvertencias().addError("IRDEM0552");
						fileContent = getErrorFileContent(llistatRegistresFalloXML, llistatRegistresFalloModificacio);
						if (myLog.isDebugEnabled()) {
							myLog.debug("Després fileContent: " + fileContent.length());
						}
						// OK is the number of XMLs sent minus those whose update failed. KO is the
						// failed updates plus the records rejected by the filter or by crearXML.
						// With 10 records, 2 rejected and 1 failed update, this gives OK 7, KO 3,
						// TOTAL 10.
						enviarMissatgeAgendaGestor(llistatRegistresEnviats.size() - llistatRegistresFalloModificacio.size(), llistatRegistresFalloModificacio.size() + llistatRegistresFalloXML.size(), fileContent);
					}else{
						iip.getMapaMsgErrores().addError("ERDEM0554");
						fileContent = getErrorFileContent(demandesSancionables);
						enviarMissatgeAgendaGestor(0, demandesSancionables.size(), fileContent);
					}
				}
				
				if (myLog.isDebugEnabled()) {
					myLog.debug("Total registres inicials: " + demandesSancionables.size());
					myLog.debug("Total registres creats i enviats correctament: " + (llistatRegistresEnviats.size() - llistatRegistresFalloModificacio.size()));
					myLog.debug("Total registres erronis: " + (llistatRegistresFalloXML.size()+llistatRegistresFalloModificacio.size()));
				}					
			}
			
		}catch (Exception e){
			// The error is logged only when debug is enabled; the caller sees just ERROR GENERAL
			// DATOS.
			if (myLog.isDebugEnabled()) {
				myLog.error("SrvEnviaSancions.processarEnviament(): " + e);
			}
			iip.getMapaMsgErrores().addError("ERROR GENERAL DATOS");
		}finally{
			if(fachadaDem!=null){
				try{
					fachadaDem.remove();
				}catch (RemoveException | RemoteException e){
					if (myLog.isDebugEnabled()) {
						myLog.error(e);
					}
				}
			}
		}
		
		return iip;
	}
	
	//Envia un missatge a l'agenda del gestor amb el resum de l'enviament.
	private void enviarMissatgeAgendaGestor(int countOK, int countKO, StringBuffer adjunt){
		SrvUtilidadesIntermediacion srvUtil = new net.zalritra.can.SrvUtilidadesIntermediacion();
		InfoMensaje infoMensaje = new InfoMensaje();
		HashMap hsTexto = new HashMap();
		ArrayList alEntidadGestora = new ArrayList();
		alEntidadGestora.add(isu.getIdEntidadGestora());
		
		infoMensaje.setDestinatarios(alEntidadGestora);
		
		// TOTAL is always OK + KO.
		hsTexto.put("TOTAL",String.valueOf(countOK + countKO));
		hsTexto.put("OK",String.valueOf(countOK));
		hsTexto.put("KO",String.valueOf(countKO));
		
		infoMensaje.setParametrosTexto(hsTexto);
		
		try {
			// A non-empty list selects predefined message 1245 and attaches the list as
			// Llistat_no_enviats.txt. Otherwise message 1244 is sent with no attachment.
			// getBytes() uses the platform default charset.
			if (adjunt != null && adjunt.length() != 0) {
				infoMensaje.setIdMensajePredefinido(new BigDecimal("1245"));
				infoMensaje.addFicheroAdjunto("Llistat_no_enviats.txt", String.valueOf(adjunt).getBytes());
			}else{
				infoMensaje.setIdMensajePredefinido(new BigDecimal("1244"));
			}
			srvUtil.enviarMensajeAgenda(infoMensaje, isu);
		} catch (SicasException e) {
			// Send failures are only logged at debug level and never reach the caller.
			if (myLog.isDebugEnabled()) {
				myLog.debug("Error en l'enviament a l'agenda del gestor: " + e);
			}
		}
	}
	
	/**
	 * Mètode que retorna el content del fitxer d'error
	 * @param demandesSancionables
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private StringBuffer getErrorFileContent(List demandesSancionables) {

		@SuppressWarnings("unchecked")
		ArrayList<String> conjuntLlistats = new ArrayList<String>();
		// The elements are really HashMaps holding CODI_UNIC. The raw addAll lets them into a
		// String-typed list, and the loop casts them back. Each output line reads "Codi:
		// <CODI_UNIC>".
		conjuntLlistats.addAll(demandesSancionables);
		StringBuffer fileContent = new StringBuffer();
		HashMap temp;
		
		// Obtenim el contingut del fitxer
		Iterator it = conjuntLlistats.iterator();		
		while (it.hasNext()) {
			temp = (HashMap) it.next();
			fileContent.append("Codi: " + (String) temp.get("CODI_UNIC") + "\n");
			if (myLog.isDebugEnabled()) {
				myLog.debug("Codi Únic: " + (String) temp.get("CODI_UNIC"));
			}
		}

		return fileContent;
	}
	
	/**
	 * Mètode que retorna el content del fitxer d'error
	 * @param llistatRegistresFalloXML
	 * @param llistatRegistresFalloModificacio
	 * @return
	 */
	private StringBuffer getErrorFileContent(ArrayList<String> llistatRegistresFalloXML, ArrayList<String> llistatRegistresFalloModificacio) {
		
		if (myLog.isDebugEnabled()) {
		    myLog.debug("getErrorFileContent()");
		}
		
		ArrayList<String> conjuntLlistats = new ArrayList<String>();
		// The first list may be null or empty; the second must not be null. XML failures are
		// listed first, each line being the code followed by " \n".
		if (llistatRegistresFalloXML != null && !llistatRegistresFalloXML.isEmpty()) {
			conjuntLlistats.addAll(llistatRegistresFalloXML);
		}
		conjuntLlistats.addAll(llistatRegistresFalloModificacio);
		StringBuffer fileContent = new StringBuffer();
		
		// Obtenim el contingut del fitxer		
		for (String temp : conjuntLlistats) {
			fileContent.append(temp + " \n");
			if (myLog.isDebugEnabled()) {
				myLog.debug("Codi Únic: " + temp);
			}
		}

		return fileContent;
	}
	
	/**
	 * Mètode que elimina el fitxer zip del servidor remot
	 * @param nomZip Nom del zip
	 */
	private void eliminarZip(String nomZip){

		if (myLog.isDebugEnabled()) {
			myLog.debug("Entra a eliminarZip");
		}

		String HOST = (String) propietatsSicas.get("sicas.tramitador.host");
		// The port is parsed before the try, so a missing or non-numeric sicas.tramitador.port
		// throws out of this method instead of being logged.
		int PORT = Integer.parseInt((String) propietatsSicas.get("sicas.tramitador.port"));
		String USER = (String) propietatsSicas.get("sicas.tramitador.user");
		String PASS = (String) propietatsSicas.get("sicas.tramitador.pass");
		String REMOTE_PATH = (String) propietatsSicas.get("sicas.tramitador.remotePath");

		SSHFtp sshFtp = new SSHFtp(HOST, PORT, USER, PASS);

		try{
			sshFtp.connect();
			sshFtp.removeRemoteFile(nomZip, REMOTE_PATH);
		}catch(Exception e){
			if (myLog.isDebugEnabled()) {
				myLog.debug("Error Exception a l'eliminarZip: " + e);
			}
		}finally{
			try{
				// disconnect runs even when connect failed.
				sshFtp.disconnect();
			}catch(SshException e){
				if (myLog.isDebugEnabled()) {
					myLog.debug("Error SshException a l'eliminarZip: " + e);
				}
			}
		}
	}

	/**
	 * 	Mètode que retorna la data especificada en format curt
	 * @param temp Hashmap amb les dades
	 * @param string Clau del hashmap que conté la data
	 * @return Data en format curt
	 */
	private String formatData(HashMap temp, String string) {
		String data = null;
		
		try {
			data = new Fecha(temp.get(string).toString()).getFechaCorta();
		} catch (FechaException e) {
			e.printStackTrace();
		}
		
		return data;
	}

	/**
	 * Escullim el zip creat amb .lot inclos i l'enviam al servidor remot mitjançant una connexió sftp
	 * @param nomZip Nom del zip creat
	 * @return Si ha estat enviat o no
	 */
	public boolean enviarZipPerSFTP(String nomZip){
		if (myLog.isDebugEnabled()) {
			myLog.debug("Entra a enviarZipPerSFTP");
		}

		boolean enviat = false;
		String HOST = (String) propietatsSicas.get("sicas.tramitador.host");
		// As in eliminarZip, a missing or non-numeric port throws NumberFormatException out of
		// this method rather than returning false.
		int PORT = Integer.parseInt((String) propietatsSicas.get("sicas.tramitador.port"));
		String USER = (String) propietatsSicas.get("sicas.tramitador.user");
		String PASS = (String) propietatsSicas.get("sicas.tramitador.pass");
		String LOCAL_PATH = (String) propietatsSicas.get("sicas.tramitador.localPath");
		String REMOTE_PATH = (String) propietatsSicas.get("sicas.tramitador.remotePath");
		String rutaLocal = null;

		SSHFtp sshFtp = new SSHFtp(HOST, PORT, USER, PASS);

		try{
			sshFtp.connect();			
			rutaLocal = T3Util.getPathAbsoluto("modulos", LOCAL_PATH);
			// Any exception yields false, which processarEnviament reports as ERDEM0554 with every
			// record counted as KO.
			enviat = sshFtp.putFile(nomZip, rutaLocal, REMOTE_PATH, 1, true);
		}catch(Exception e){
			if (myLog.isDebugEnabled()) {
				myLog.debug("Error Exception a l'enviarZipPerSFTP: " + e);
			}
			enviat = false;
		}finally{
			try{
				sshFtp.disconnect();
			}catch(SshException e){
				if (myLog.isDebugEnabled()) {
					myLog.debug("Error SshException a l'enviarZipPerSFTP: " + e);
				}
			}
		}

		return enviat;

	}

	/**
	 * Mètode que crea el zip
	 * @param llistatRegistresEnviats Llistat de xmls enviats
	 * @param llistatNomRegistresEnviats Llistat amb els noms dels xmls enviats
	 * @param lot Contingut del .lot
	 * @return Nom del zip
	 */
	private String crearZip(ArrayList<String> llistatRegistresEnviats, ArrayList<String> llistatNomRegistresEnviats, StringBuilder lot){
		if (myLog.isDebugEnabled()) {
			myLog.debug("Entra a crearZip");
		}

		SimpleDateFormat dataTramesa = new SimpleDateFormat ("yyyyMMdd_HHmmss");
		Date data = new Date();
		// The name has second resolution (yyyyMMdd_HHmmss), so two runs within the same second get
		// the same name. The same name is used for the upload and by eliminarZip.
		String nomZip = "EXP_SOC_TG_" + dataTramesa.format(data) + ".zip";

		OutputStream fos = null;
		ZipOutputStream zos = null;

		String LOCAL_PATH = (String) propietatsSicas.get("sicas.tramitador.localPath");

		try{
			// When the lot is empty or writing fails, only ERDEM0557 is recorded and the name is
			// still returned. processarEnviament checks the error map before uploading, so that
			// name is not sent.
			if(lot!=null && !(lot.length() == 0)){
				fos = T3Util.getOutputStream("modulos", LOCAL_PATH+File.separator+nomZip);

				zos = new ZipOutputStream(fos, StandardCharsets.UTF_8);

				// bos is never written to. Closing it at the end of the block closes zos, which
				// finishes the archive; zos and fos are closed again in the finally.
				try(BufferedOutputStream bos = new BufferedOutputStream(zos)){
					//Cream el lot format amb el string builder creat anteriorment
					writeEntry(zos, new ZipEntry(".lot"), lot.toString().getBytes(StandardCharsets.UTF_8));

					//Cream tots els xmls
					for(int i=0; i<llistatRegistresEnviats.size(); i++){
						writeEntry(zos, obtenirNomXML(llistatNomRegistresEnviats.get(i)), llistatRegistresEnviats.get(i).toString().getBytes(StandardCharsets.UTF_8));
					}
				}
			}else{
				iip.getMapaMsgErrores().addError("ERDEM0557");
			}			
		}catch(IOException fnfe){
			if (myLog.isDebugEnabled()) {
				myLog.debug("Error FileOutputStream: " + fnfe);
			}
			iip.getMapaMsgErrores().addError("ERDEM0557");
		}catch (NamingException e) {
			if (myLog.isDebugEnabled()) {
				myLog.debug("Error NamingException: " + e);
			}
			iip.getMapaMsgErrores().addError("ERDEM0557");
		}finally{
			try{
				if (zos != null) {
					zos.close();
				}
				if (fos != null) {
					fos.close();
				}
			}catch(IOException e){
				if (myLog.isDebugEnabled()) {
					myLog.debug("Error IOException catch del finally de dins de crearZip(): " + e);
				}
			}
		}

		if (myLog.isDebugEnabled()) {
			myLog.debug("Retorn nom zip: " + nomZip);
		}

		return nomZip;

	}

	/**
	 * Mètode que retorna un objecte ZipEntry amb el nom de l'xml corresponent
	 * @param nomRegistre Nom del registre
	 * @return ZipEntry amb el nom de l'xml
	 */
	private ZipEntry obtenirNomXML(String nomRegistre){

		ZipEntry nomXML = new ZipEntry("dades"+"/"+nomRegistre+".xml");

		return nomXML;
	}

	/**
	 * Mètode que crea el .lot
	 * @param iip La interface InterfaceInfoProceso passada com a paràmetre de la classe SrvEnviaSancions
	 * @param comptadorRegistres Numero de registres tractats
	 * @return Informació per escriure al .lot
	 */
	private StringBuilder crearLot(InterfaceInfoProceso iip, int comptadorRegistres){

		if (myLog.isDebugEnabled()) {
			myLog.debug("Entra a crearLot");
		}

		StringBuilder metainformacio = new StringBuilder();

		try{
			SimpleDateFormat dataTramesa = new SimpleDateFormat ("yyyyMMdd HHmmss");
			Date data = new Date();

			metainformacio.append("UnitatGestora="+(String) propietatsSicas.get("sicas.tramitador.unitatGestora")+"\n");
			metainformacio.append("CodiTramit="+(String) propietatsSicas.get("sicas.tramitador.codiTramit")+"\n");
			metainformacio.append("CodiModalitat="+(String) propietatsSicas.get("sicas.tramitador.codiModalitat")+"\n");
			// DataTramesa comes from a separate new Date() than the zip name, so near a second
			// boundary the two can differ by one second.
			metainformacio.append("DataTramesa="+dataTramesa.format(data)+"\n");
			// This must equal the number of XML entries crearZip writes, which is the size of
			// llistatRegistresEnviats.
			metainformacio.append("NombreExpedients="+comptadorRegistres+"\n");

			if (myLog.isDebugEnabled()) {
				myLog.debug(".lot creat: " + metainformacio);
			}
		}catch (Exception e){
			if (myLog.isDebugEnabled()) {
				myLog.debug("Error al crear .lot: " + e);
			}
			iip.getMapaMsgErrores().addError("ERDEM0558");
		}

		return metainformacio;

	}

	/**
	 * Mètode que crea el fitxer XML a partir dels paràmetres de la plantilla i les dades del hashmap temp
	 * @param dadesTemp HashMap amb les dades extretes de la base de dades
	 * @param nomRegistre Nom del registre tractat
	 * @return Fitxer XML amb els paràmetres substituits
	 * @throws IOException 
	 */
	private String crearXML(HashMap dadesTemp, String nomRegistre) throws IOException{
		
		String[] llistatClaus = {
				"$$PER_TIP_DOC_DES$", "$$NACIONALITAT_COD$", "$$NACIONALITAT_DES$", "$$DOC_IDENT$","$$PER_NOM$",
				"$$PER_APE_1$", "$$PER_APE_2$", "$$SEXE$", "$$ADRECA_PAI_INE$", "$$ADRECA_PAI_DES$",
				"$$CODI_PROVINCIA$", "$$PROVINCIA_DES$", "$$CODI_COMARCA$", "$$COMARCA_DES$",
				"$$MUN_COD$", "$$MUNICIPI$", "$$CODI_POSTAL$", "$$CODI_VIA$", "$$DESCRIPCIO_VIA$", 
				"$$NOM_VIA$","$$NUMERO_VIA$", "$$BLOC$", "$$ESCALA$", "$$PIS$", "$$PORTA$", 
				"$$TELEFON_NOTIFICACIO$", "$$TELEFON_MOBIL$", "$$TELEFON$", "$$PER_COR_ELE$", 
				"$$PER_FEC_NAC$", "$$NOM_FITXER$", "$$ETG_SER_TER$", "$$ETG_COD$", "$$UAG_INSCRIPCIO$",
				"$$ETG_NOM_COM$", "$$DATA_INFRACCIO$", "$$CAUSA_PRESTACIO$", "$$CAUSA_PRESTACIO_DES$", "$$REPETICIO$"
				};
		String xmlSencer = "";
		HashMap valors = new HashMap();
		InputStreamReader plantillaXML = null;
		
		// Ruta de la plantilla XML dins del directori modulos
		String LOCAL_PATH = (String) propietatsSicas.get("sicas.tramitador.plantillaXML");
		String rutaPlantillaXML = null;
		
		// Obtenir la ruta absoluta
		try {
			rutaPlantillaXML = T3Util.getPathAbsoluto("modulos", LOCAL_PATH);
			plantillaXML = new InputStreamReader (new FileInputStream (rutaPlantillaXML), StandardCharsets.UTF_8);
		} catch (NamingException | IOException e) {
			if (myLog.isDebugEnabled()) {
				myLog.debug("Error al recuperar plantilla XML: " + rutaPlantillaXML);
			}
		}
					
		BufferedReader b = new BufferedReader(plantillaXML);
		
		// The values are taken from dadesTemp after the filters ran, so the keys the filters
		// derive must already be in the map: SEXE, PER_TIP_DOC_DES, the TE_ flags and the TELEFON
		// keys.
		afegirValorsXML(valors, dadesTemp, nomRegistre);
		
		try {
			String cadena;			
			// readLine drops line terminators, so the template is rebuilt with "\n" after every
			// line, including the last.
			while ((cadena = b.readLine()) != null) {
				xmlSencer += cadena + "\n";
			}
			
			// Reemplaça els valors que contenen les claus
			for (String clau: llistatClaus) {
				// Every key in llistatClaus is removed from the output, replaced by its value or
				// by "" when the value is null. Placeholders not in the list stay as they are. The
				// closing "$" keeps $$TELEFON$ from matching inside $$TELEFON_MOBIL$.
				if (xmlSencer.contains(clau) && (String) valors.get(clau) != null) {
					xmlSencer = xmlSencer.replace(clau, (String) valors.get(clau)); 
				}else{
					xmlSencer = xmlSencer.replace(clau, "");
				}
			}
			
		} catch (IOException e) {	
			if (myLog.isDebugEnabled()) {
				myLog.debug("Error al crear XML: " + nomRegistre);
			}
			// This is rethrown as a plain IOException so that processarEnviament records this
			// CODI_UNIC as failed and continues with the next record.
			throw new IOException();
		} finally {
			try { 
				b.close();
				plantillaXML.close();
			} catch (IOException e) {
				if (myLog.isDebugEnabled()) {
					myLog.debug("Error al tancar recursos en la creació de l'xml: " + e);
				}
			}
		}
		
		return xmlSencer;
	}

	/**
	 * Mètode que t'indica si és Home o Dona
	 * @param temp HashMap amb les dades extretes de la base de dades
	 */
	private void filtreSexe(HashMap temp){
		String sexCod = oTV.getElemento("TCMCSEXO-TRAMGENE", (String) temp.get("SEX_COD"), null);
		temp.put("SEXE", sexCod);
	}

	/**
	 * Mètode que t'indica el tipus de doc d'identitat de la persona
	 * @param temp HashMap amb les dades
	 */
	private void filtreTipusDoc(HashMap temp){
		String tipusDoc = oTV.getElemento("TEADOCID-TRAMGENE", (String) temp.get("PER_TIP_DOC"), null);
		temp.put("PER_TIP_DOC_DES", tipusDoc);
	}

	/**
	 * Mètode que indica si el domicili de notificacio es vàlid o no
	 * @param temp HashMap amb les dades extretes de la base de dades
	 * @return Nou parametre que indica si pot tractar el registre o no
	 */
	private boolean filtreDomicili(HashMap temp){
		String codiPaisNotificacio = (String) temp.get("PAI_NOT_COD");
		String caducitatNotificacioString = (String) temp.get("CCAA_PER_FEC_CAD_DOM_NOT");
		String viaNotificacio = (String) temp.get("VIA_NOT_COD");
		String apartatCorreusNotificacio = (String) temp.get("PER_APD_NOT");
		String codiPaisResidencia = (String) temp.get("PAI_RES_COD");
		String codiIlla = (String) temp.get("CODI_PROVINCIA_RES");
		String codiLocRes = (String) temp.get("CCAA_PER_LOC_RES_COD");
		String codiLocNot = (String) temp.get("CCAA_PER_LOC_NOT_COD");
		String[] llistatCodisProvIlla = {"07", "35", "38"};
		
		boolean noIllaLocalitat = true;
		
		try {
			// The flags start as Boolean false but are set to the String "true" below.
			// afegirValorsXML tests them with equals("true"), so only the String value counts.
			temp.put("TE_NOTIFICACIO", false);
			temp.put("TE_RESIDENCIA", false);
			temp.put("TE_APARTAT", false);
			
			Fecha dataActual = new Fecha();
			Fecha caducitatNotificacioFecha = new Fecha(caducitatNotificacioString);
			
			// The method returns false, and the caller skips the record, when either locality code
			// is set or when CODI_PROVINCIA_RES is one of llistatCodisProvIlla.
			if(codiLocRes == null && codiLocNot == null){
				for(String illa: llistatCodisProvIlla){
					if(illa.equals(codiIlla)){
						noIllaLocalitat = false;
					}
				}
				
				//Si no es una illa, fem el filtratge de les dades en concret.
				if(noIllaLocalitat){
					//TENIM DOMICILI DE NOTIFICACIÓ
					if("724".equals(codiPaisNotificacio) && caducitatNotificacioFecha!=null && caducitatNotificacioFecha.comparaFechas(dataActual) > 0){
						//TENIM DOMICILI DE NOTIFICACIÓ O APARTAT
						if(apartatCorreusNotificacio == null && viaNotificacio != null){
							// A notification address wins when its country is "724" and its expiry
							// compares greater than today. Within it, a street alone or a PO box
							// alone decides the flag, and both or neither fall back to residence.
							// Otherwise residence is used only when its country is "724". If not,
							// all flags stay false, the record still returns true and the XML gets
							// no address.
							temp.put("TE_NOTIFICACIO", "true");
						}else if(apartatCorreusNotificacio != null && viaNotificacio == null){
							temp.put("TE_APARTAT", "true");
						}else{
							//NI DOMICILI DE NOTIFICACIÓ NI APARTAT DE CORREUS CLARS => AGAFAM LA RESIDÈNCIA
							temp.put("TE_RESIDENCIA", "true");
						}
					}else if("724".equals(codiPaisResidencia)){
						//TENIM DOMICILI DE RESIDENCIA
						temp.put("TE_RESIDENCIA", "true");
					}
				}
			}else{
				//Té localitat de residència o de notificació informada, no es tracta
				noIllaLocalitat = false;
			}
		} catch (FechaException e) {
			// A date error is only logged, and the current value of noIllaLocalitat is returned.
			if (myLog.isDebugEnabled()) {
				myLog.debug("Error al comparar dates dins de filtreDomicili(): " + e);
			}
		}
		
		return noIllaLocalitat;
		
	}

	/**
	 * Mètode que cerca telèfons
	 * @param temp HashMap amb les dades extretes de la base de dades
	 */
	private void filtreTelefon(HashMap temp){

		ArrayList<String> telefons = new ArrayList<String>();
		boolean trobat = false;

		String tlf1 = (String) temp.get("TELEFON1");
		String tlf2 = (String) temp.get("TELEFON2");
		String tlf3 = (String) temp.get("TELEFON3");
		String tlf4 = (String) temp.get("TELEFON4");
		telefons.add(tlf1);
		telefons.add(tlf2);
		telefons.add(tlf3);
		telefons.add(tlf4);

		temp.put("TELEFON", null);
		for(String tlf: telefons){
			if (tlf != null){
				// Numbers are classified by the first digit only, with 6 or 7 counting as mobile.
				// The first mobile fills TELEFON_NOTIFICACIO and TELEFON_MOBIL. Every other number
				// overwrites TELEFON, except a later mobile, which is used only while TELEFON is
				// still null. For TELEFON1 to TELEFON3 being mobile, mobile, fixed, TELEFON ends
				// as the fixed number.
				if(!tlf.substring(0, 1).equals("6") && !tlf.substring(0, 1).equals("7")){
					//Si no comença per 6 ni per 7, posam per defecte telèfon fix, encara que no ho sigui
					temp.put("TELEFON", tlf);
				}else{
					//Comença per 6 o 7, llavors ha de ser un mòbil
					if(!trobat){
						temp.put("TELEFON_NOTIFICACIO", tlf);
						temp.put("TELEFON_MOBIL", tlf);
						trobat = true;
					}else{
						//Si ja s'ha trobat mòbil i no hi ha telèfon, l'utilitzam per defecte, encara que no ho sigui
						if(temp.get("TELEFON") == null){
							temp.put("TELEFON", tlf);
						}
					}
				}
			}			
		}
	}

	/**
	 * Mètode que indica l'email. Si no en té o no està validat posam el valor de la propietat sicas.tramitador.correuNoInformat
	 * @param demanda Demanda
	 */
	private void filtreCorreuElectronic(HashMap demanda){
		String correuElectronic = (String) demanda.get("PER_COR_ELE");
		String validacioCorreuElectronic = (String) demanda.get("CCAA_PER_DAT_VAL_COR_ELE");

		// The net effect is that sicas.tramitador.correuNoInformat replaces the email unless both
		// the email and its validation date are present.
		if((correuElectronic != null && validacioCorreuElectronic == null) || correuElectronic==null){
			demanda.put("PER_COR_ELE", (String) propietatsSicas.get("sicas.tramitador.correuNoInformat"));
		}
	}

	/**
	 * Afegir les claus amb els seus valors a l'argument valors per a poder substituir-los
	 * dins de la plantilla XML
	 * @param valors HashMap amb les claus i els valors
	 * @param dadesTemp HashMap amb les dades temporals de la demanda
	 * @param nomRegistre Nom del registre tractat
	 */
	private static void afegirValorsXML(HashMap valors, HashMap dadesTemp, String nomRegistre){
		// Afegir valors fixes
		valors.put("$$NOM_FITXER$", nomRegistre);
		valors.put("$$SEXE$", (String) dadesTemp.get("SEXE"));
		valors.put("$$PER_TIP_DOC_DES$", (String) dadesTemp.get("PER_TIP_DOC_DES"));
		valors.put("$$NACIONALITAT_COD$", oTV.getElemento("MANTPAIS-TRAMGENE", (String) dadesTemp.get("PAI_COD"), null));
		valors.put("$$NACIONALITAT_DES$", (String) dadesTemp.get("NACIONALITAT_DES"));
		valors.put("$$DOC_IDENT$", (String) dadesTemp.get("DOC_IDENT"));
		valors.put("$$PER_NOM$", (String) dadesTemp.get("PER_NOM"));
		valors.put("$$PER_APE_1$", (String) dadesTemp.get("PER_APE_1"));
		valors.put("$$PER_APE_2$", (String) dadesTemp.get("PER_APE_2"));
		
		//DOMICILI DE NOTIFICACIÓ
		if(dadesTemp.get("TE_NOTIFICACIO").equals("true")){
			if(oTV.getElemento("MANTPROV-TRAMGENE", (String) dadesTemp.get("CODI_PROVINCIA_NOT"), null) != null){
				valors.put("$$CODI_PROVINCIA$", oTV.getElemento("MANTPROV-TRAMGENE", (String) dadesTemp.get("CODI_PROVINCIA_NOT"), null));
				valors.put("$$PROVINCIA_DES$", (String) dadesTemp.get("PROVINCIA_DES_NOT"));	
			}
	
			if(oTV.getElemento("MANTSUPR-TRAMGENE", (String) dadesTemp.get("cod_com_not"), null) != null){
				valors.put("$$CODI_COMARCA$", oTV.getElemento("MANTSUPR-TRAMGENE", (String) dadesTemp.get("cod_com_not"), null));
				valors.put("$$COMARCA_DES$", (String) dadesTemp.get("des_com_not"));
			}
			
			if(oTV.getElemento("MANTMUNI-TRAMGENE", (String) dadesTemp.get("MUN_NOT_COD"), null) != null){
				valors.put("$$MUN_COD$", oTV.getElemento("MANTMUNI-TRAMGENE", (String) dadesTemp.get("MUN_NOT_COD"), null));
				valors.put("$$MUNICIPI$", (String) dadesTemp.get("MUNICIPI_DES_NOT"));
			}
			
			valors.put("$$CODI_POSTAL$", (String) dadesTemp.get("CPS_NOT_COD"));
			valors.put("$$CODI_VIA$", oTV.getElemento("TDGTPVIA-TRAMGENE", (String) dadesTemp.get("VIA_NOT_COD"), null));
			// A missing street description becomes a single space, so this placeholder is not
			// emptied in the two address branches.
			valors.put("$$DESCRIPCIO_VIA$", (dadesTemp.get("VIA_NOT_DES")!=null)?(String) dadesTemp.get("VIA_NOT_DES"):" ");
			valors.put("$$NOM_VIA$", (String) dadesTemp.get("PER_NOM_VIA_NOT"));
			valors.put("$$NUMERO_VIA$", (String) dadesTemp.get("PER_NUM_VIA_NOT"));
			valors.put("$$BLOC$", (String) dadesTemp.get("BIS_DUP_NOT"));
			valors.put("$$ESCALA$", (String) dadesTemp.get("PER_ESC_NOT"));
			valors.put("$$PIS$", (String) dadesTemp.get("PER_PIS_NOT"));
			valors.put("$$PORTA$", (String) dadesTemp.get("PER_LET_NUM_PUE_NOT"));
		//DOMICILI RESIDÈNCIA	
		}else if(dadesTemp.get("TE_RESIDENCIA").equals("true")){
			//Aquest if evita que sortegi error si no ha trobat la provincia, igualment el dada seria buida.
			if(oTV.getElemento("MANTPROV-TRAMGENE", (String) dadesTemp.get("CODI_PROVINCIA_RES"), null) != null){
				valors.put("$$CODI_PROVINCIA$", oTV.getElemento("MANTPROV-TRAMGENE", (String) dadesTemp.get("CODI_PROVINCIA_RES"), null));
				valors.put("$$PROVINCIA_DES$", (String) dadesTemp.get("PROVINCIA_DES_RES"));			
			}
			
			// Unlike the notification branch, the residence comarca code is used as stored,
			// without a table lookup.
			if((String) dadesTemp.get("cod_com_res") != null){
				valors.put("$$CODI_COMARCA$", (String) dadesTemp.get("cod_com_res"));
				valors.put("$$COMARCA_DES$", (String) dadesTemp.get("des_com_res"));
			}
			
			if(oTV.getElemento("MANTMUNI-TRAMGENE", (String) dadesTemp.get("MUN_RES_COD"), null) != null){
				valors.put("$$MUN_COD$", oTV.getElemento("MANTMUNI-TRAMGENE", (String) dadesTemp.get("MUN_RES_COD"), null));
				valors.put("$$MUNICIPI$", (String) dadesTemp.get("MUNICIPI_DES_RES"));
			}
			
			valors.put("$$CODI_POSTAL$", (String) dadesTemp.get("CPS_RES_COD"));
			valors.put("$$CODI_VIA$", oTV.getElemento("TDGTPVIA-TRAMGENE", (String) dadesTemp.get("VIA_RES_COD"), null));
			valors.put("$$DESCRIPCIO_VIA$", (dadesTemp.get("VIA_RES_DES")!=null)?(String) dadesTemp.get("VIA_RES_DES"):" ");
			valors.put("$$NOM_VIA$", (String) dadesTemp.get("PER_NOM_VIA_RES"));
			valors.put("$$NUMERO_VIA$", (String) dadesTemp.get("PER_NUM_VIA_RES"));
			valors.put("$$BLOC$", (String) dadesTemp.get("BIS_DUP_RES_COD"));
			valors.put("$$ESCALA$", (String) dadesTemp.get("PER_ESC_RES"));
			valors.put("$$PIS$", (String) dadesTemp.get("PER_PIS_RES"));
			valors.put("$$PORTA$", (String) dadesTemp.get("PER_LET_NUM_PUE_RES"));
		//DOMICILI APARTAT DE CORREUS
		}else if(dadesTemp.get("TE_APARTAT").equals("true")){
			// The PO box branch fills only street name, postcode and municipality; the other
			// address placeholders become empty.
			valors.put("$$NOM_VIA$", "Apartat: "+(String) dadesTemp.get("PER_APD_NOT"));
			valors.put("$$CODI_POSTAL$", (String) dadesTemp.get("PER_APD_CP_NOT"));
			valors.put("$$MUNICIPI$", (String) dadesTemp.get("PER_APD_MUN_NOT"));
		}
							
		valors.put("$$TELEFON_NOTIFICACIO$", (String) dadesTemp.get("TELEFON_NOTIFICACIO"));
		valors.put("$$TELEFON_MOBIL$", (String) dadesTemp.get("TELEFON_MOBIL"));
		valors.put("$$TELEFON$", (String) dadesTemp.get("TELEFON"));
		valors.put("$$PER_COR_ELE$", (String) dadesTemp.get("PER_COR_ELE"));
		
		try {
			// Both dates share one try, so when PER_FEC_NAC fails, DATA_INFRACCIO is not set and
			// both become empty in the XML.
			valors.put("$$PER_FEC_NAC$", new Fecha((String) dadesTemp.get("PER_FEC_NAC")).getFechaCorta("yyyy-MM-dd"));
			valors.put("$$DATA_INFRACCIO$", new Fecha((String) dadesTemp.get("DATA_INFRACCIO")).getFechaCorta("yyyy-MM-dd"));
		} catch (FechaException e) {
			e.printStackTrace();
		}
		valors.put("$$ETG_SER_TER$", (String) dadesTemp.get("ETG_SER_TER"));
		valors.put("$$ETG_COD$", (String) dadesTemp.get("ETG_COD"));
		valors.put("$$UAG_INSCRIPCIO$", (String) dadesTemp.get("UAG_INSCRIPCIO"));
		valors.put("$$ETG_NOM_COM$", (String) dadesTemp.get("ETG_NOM_COM"));
		
		valors.put("$$CAUSA_PRESTACIO$", (String) dadesTemp.get("CAUSA_PRESTACIO"));
		valors.put("$$CAUSA_PRESTACIO_DES$", oTV.getElemento("TFPCAALT", (String) dadesTemp.get("CAUSA_PRESTACIO"), null));

	}

	/**
	 * Mètode per a escriure al zip l'entrada que se li passa per paràmetres
	 * @param stream Fitxer zip on es volen escriure les entrades
	 * @param entry Entrada a zipejar
	 * @param entryBytes Llistat de bytes de l'entrada
	 * @throws IOException
	 */
	private void writeEntry(ZipOutputStream stream, ZipEntry entry, byte[] entryBytes) throws IOException {
		CRC32 crc = new CRC32();

		// Define a Deflater that ignore the ZLIB wrapper
		Deflater def = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		byte[] drain = new byte[1024];

		// Setting size, CRC and compressed size before putNextEntry lets ZipOutputStream write
		// them in the local header instead of a trailing data descriptor.
		entry.setMethod(ZipEntry.DEFLATED);
		entry.setSize(entryBytes.length);

		crc.update(entryBytes);
		entry.setCrc(crc.getValue());

		// Compress data (without adler32)
		def.setInput(entryBytes);
		// The compressed output in drain is discarded. The Deflater runs only so that
		// getBytesWritten gives the compressed length; the stream recompresses the raw bytes
		// written below.
		while (!def.needsInput()) {
			def.deflate(drain, 0, drain.length);
		}
		def.finish();
		while (!def.finished()) {
			def.deflate(drain, 0, drain.length);
		}

		// This size is measured with the same level and raw format that ZipOutputStream uses by
		// default for DEFLATED entries. When the entry closes, ZipOutputStream checks the size,
		// CRC and compressed size set here against what it wrote, and throws ZipException on a
		// mismatch. Changing the level or the nowrap flag therefore breaks every entry.
		entry.setCompressedSize(def.getBytesWritten());
		def.end();

		// Write entry
		stream.putNextEntry(entry);
		stream.write(entryBytes, 0, entryBytes.length);
	}
	
}

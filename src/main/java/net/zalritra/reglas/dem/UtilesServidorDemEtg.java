package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import local.datos.Entidades;
import local.datos.InformesEntidad;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAmbitoGeografico;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoEntidad;
import net.obj.InfoError;
import net.obj.UtilesInfo;
import net.util.SicasException;
import net.util.comunes.UtilesReglas;

import org.apache.log4j.Logger;

/**
 * Holds no data between calls except the logger: every public method creates the Entidades or
 * InformesEntidad objects it queries and reports through the message maps of the process object it
 * is handed.
 */
public class UtilesServidorDemEtg {

	/**
	 * Logger named after the runtime class; every debug call below is wrapped in isDebugEnabled,
	 * so the string concatenation only happens when debug output is on.
	 */
	Logger myLog = Logger.getLogger(this.getClass());
	
	/**
	 * Returns a map whose ambitoOK entry is a Boolean saying whether the EG with id _idEG may
	 * register the demand. The map also carries codigoEG, nombreComercialEG,
	 * barrerasArquitectonicasEG and direccionAbreviadaEG of the EG the demand ends up with, which
	 * can differ from the one given. territorial is tested against zones of influence as a postal
	 * code and codigoMunicipio as a municipality. dificilIns and the lists inside infoDem drive
	 * the special-demand and sector checks. Error and informative codes are written into the
	 * InterfaceInfoProceso maps.
	 */
	public HashMap compruebaAmbitoInscEG(InterfaceInfoProceso oInfoProceso, 
			InterfaceSesionUsuario oSesionUsuario, InfoDem infoDem,
			String _idEG, String territorial, String codigoMunicipio,boolean dificilIns) 
			throws Exception {
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: compruebaAmbitoInscEG");
		if (myLog.isDebugEnabled()) myLog.debug("infoDem" + infoDem);
		if (myLog.isDebugEnabled()) myLog.debug("_idEG:" + _idEG);
		if (myLog.isDebugEnabled()) myLog.debug("territorial:" + territorial);
		if (myLog.isDebugEnabled()) myLog.debug("codigoMunicipio:" + codigoMunicipio);
		if (myLog.isDebugEnabled()) myLog.debug("dificilIns:" + dificilIns);
		
		
		// Error codes (ERDEM...) go to the error map and notices (IRDEM...) to the informative
		// map; both maps belong to the caller's process object, so whatever is added here stays
		// visible after this method returns.
		InfoError infoError = oInfoProceso.getMapaMsgErrores();
		InfoError infoInformativo = oInfoProceso.getMapaMsgInformativos();

		Entidades entidades = new Entidades();
		// Data of the EG under check. Whether it exists is only tested later, through getExiste,
		// so the four fields read just below can be null for an unknown id without failing here.
		InfoEntidad infoEntidad = entidades.getInfoEntidad(_idEG);

		String codigoEG = (String) infoEntidad.get("CAM_SEG_ETG_COD");
		String nombreComercialEG = (String) infoEntidad.get("CAM_SEG_ETG_NOM_COM");
		String barrerasArquitectonicasEG = (String) infoEntidad.get("CAM_SEG_ETG_BAR_ARQ");
		String direccionAbreviadaEG = (String) infoEntidad.get("CAM_SEG_ETG_DIR_ABR");

		// Result map. ambitoOK is set on every path. The four EG fields are set on every path
		// except the unknown-id path and the path where routing finds nothing for a non-current
		// EG; that path stores codigoEG as null and nothing else.
		HashMap retorno = new HashMap();

		// Holders for the EG found by routing; they are only filled on the paths that call
		// localizarEGCriteriosDir and get a non-empty list back.
		ArrayList lentidadpordirec = null;
		String idEGPorDirec = "";
		InfoEntidad porDirecInfoEntidad = null;
		String codigoEGPorDirec = "";
		String nombreComercialEGPorDirec = "";
		String barrerasArquitectonicasEGPorDirec = "";
		String direccionAbreviadaEGPorDirec = "";
		
		// Demand data that is compared with what the EG admits. Any of the three lists may be null
		// or empty, and every check below treats that as having nothing to compare, moving on to
		// the next parameter.
		ArrayList colecEspeciales = (ArrayList)infoDem.getColectivosEspeciales();
		ArrayList discapacidades = (ArrayList)infoDem.getDiscapacidad();
		ArrayList sectoresProf = (ArrayList)infoDem.getOcupacionesSolicitadas();
		
		String vinculacionInscDomRes = oSesionUsuario.getValor("DMD_VIN_INS_DOM_RES");
		String vinculacionInscDemEsp = oSesionUsuario.getValor("DMD_VIN_INS_DMD_ESP");
		String vinculacionInscSecOcu = oSesionUsuario.getValor("DMD_VIN_INS_SEC_OCU");
		
		// The three session parameters give the priority of each criterion: the higher the number,
		// the earlier it is checked. A value that is not an integer makes parseInt throw a
		// NumberFormatException straight out of this method.
		int iVincInscDomRes = Integer.parseInt(vinculacionInscDomRes);
		int iVincInscDemEsp = Integer.parseInt(vinculacionInscDemEsp);
		int iVincInscSecOcu = Integer.parseInt(vinculacionInscSecOcu);
		
		int[] array = new int[3];
		String[] arraypar = new String[3];
		
		int k=0;
		// Each branch fills exactly one slot. Both arrays therefore always end up holding all
		// three parameter names, in the fixed order DOM_RES, SEC_OCU, DMD_ESP, and any value at or
		// below zero is stored as 0.
		if (iVincInscDomRes > 0){
		 	array[k] = iVincInscDomRes;
		 	arraypar[k] = "DMD_VIN_INS_DOM_RES";
		 	k++;
		}
		else{
			array[k] = 0;
			arraypar[k] = "DMD_VIN_INS_DOM_RES";
			k++;
		}
		if (iVincInscSecOcu > 0){
		 	array[k] = iVincInscSecOcu;
		 	arraypar[k] = "DMD_VIN_INS_SEC_OCU";
		 	k++;
		}
		else{
			array[k] = 0;
			arraypar[k] = "DMD_VIN_INS_SEC_OCU";
			k++;
		}
		if (iVincInscDemEsp > 0){
		 	array[k] = iVincInscDemEsp;
		 	arraypar[k] = "DMD_VIN_INS_DMD_ESP";
		 	k++;
		}
		else{
			array[k] = 0;
			arraypar[k] = "DMD_VIN_INS_DMD_ESP";
			k++;
		}		
		
		// Ordena los parámetros de mayor a menor prioridad
		for(int i=0;i<array.length;i++){
			int pos=-1;
			int valMax=Integer.MIN_VALUE;
			String strMax="";
			for(int j=i;j<array.length;j++){
				if(array[j]>valMax){
					valMax=array[j];
					strMax=arraypar[j];
					pos=j;
				}
		  	}
		  	array[pos]=array[i];
		  	arraypar[pos]=arraypar[i];
		  	array[i]=valMax;
		  	arraypar[i]=strMax;
		}
		
		// Starts as the top-ranked parameter. Each failing check below overwrites it with the
		// parameter that failed, and that name is the one the routing step later searches by.
		String parLocalizarDirec = new String(arraypar[0]);
		
		
		// An unknown id stops here with ambitoOK false and ERDEM0003; no EG data is placed in the
		// result map.
		if (!infoEntidad.getExiste()) {
			retorno.put("ambitoOK", new Boolean(false));
			infoError.addError("CAM_ERR", "ERDEM0003");
		} else {
			
			String idEG = (String) infoEntidad.get("CAM_SEG_ETG_ID");
			// Both states are read separately because, in the non-current branch, each state that
			// fails adds its own error code.
			boolean vigente = entidades.esVigenteEG(idEG);
			boolean noSuspendida = entidades.noSuspendidaEG(idEG);
			// Only a current EG that is not suspended goes through the criterion checks. Any other
			// EG is handed straight to routing, which then chooses by all three ranked parameters.
			if (vigente && noSuspendida) {
				if (myLog.isDebugEnabled()) myLog.debug("La EG está vigente y no suspendida.");
				// An EG of type code 05 is accepted at once, without any criterion check.
				if (entidades.obtenerTipoCentroEG(idEG).equalsIgnoreCase("05")) {
					if (myLog.isDebugEnabled()) myLog.debug("El tipo de la EG es ISM. La EG puede inscribir la demanda.");
					retorno.put("ambitoOK", new Boolean(true));
					retorno.put("codigoEG", codigoEG);
					retorno.put("nombreComercialEG", nombreComercialEG);
					retorno.put("barrerasArquitectonicasEG", barrerasArquitectonicasEG);
					retorno.put("direccionAbreviadaEG", direccionAbreviadaEG);
				} else {
					if (myLog.isDebugEnabled()) myLog.debug("El tipo de la EG no es ISM.");
					// When none of the three parameters is above zero there is nothing to enforce,
					// so the given EG is accepted as it is.
					if ((iVincInscDomRes<=0) && (iVincInscDemEsp<=0) && (iVincInscSecOcu<=0)){
						if (myLog.isDebugEnabled()) myLog.debug("Todos los parámetros de Vinculación Inscripción están desactivados. La EG puede inscribir la demanda.");
						retorno.put("ambitoOK", new Boolean(true));
						retorno.put("codigoEG", codigoEG);
						retorno.put("nombreComercialEG", nombreComercialEG);
						retorno.put("barrerasArquitectonicasEG", barrerasArquitectonicasEG);
						retorno.put("direccionAbreviadaEG", direccionAbreviadaEG);
					} else {
						boolean generalista = false;
						

						// A generalist EG passes the sector, difficult-insertion, disability and
						// collective checks below without its admitted values being looked up. The
						// territorial check does not consult this flag.
						generalista = entidades.esGeneralista(idEG);
						if (myLog.isDebugEnabled()) myLog.debug("generalista:" + generalista);
						

						// comprobadoAmbito holds the verdict of the last parameter examined.
						// cumpleCondiciones turns true once a parameter finds demand data to test,
						// and that stops the loop, so only the highest-ranked parameter that has
						// data decides. A parameter without data leaves comprobadoAmbito true, and
						// the next one is tried.
						boolean comprobadoAmbito = true;
						boolean cumpleCondiciones = false;

						boolean enZonaInfluencia = false;
						boolean admiteDifIns = false;
						boolean estanTodosLosValores = false;
						boolean valorEncontrado = true;
						
						Boolean setFalse = new Boolean("false");
						
						if (myLog.isDebugEnabled()) myLog.debug("Tratamos los parámetros activos de mayor a menor prioridad...");
						// Names are tried in ranked order, including those whose value is 0, which
						// sort last. The loop ends at the first parameter whose data is present in
						// the demand, whether that parameter passes or fails.
						for (int j=0; j<arraypar.length && !cumpleCondiciones; j++){
							if (myLog.isDebugEnabled()) myLog.debug("arraypar["+j+"]="+ arraypar[j]);
							if ((arraypar[j] != null) && (arraypar[j].equalsIgnoreCase("DMD_VIN_INS_DOM_RES"))){
								if (myLog.isDebugEnabled()) myLog.debug("Se comprueba DMD_VIN_INS_DOM_RES => RN3");
								cumpleCondiciones = false;
								comprobadoAmbito = true;
							        // Territorial check: the postal code is tested against the
							        // EG's zone of influence first, then the municipality. A null
							        // or empty territorial skips this parameter entirely and
							        // leaves cumpleCondiciones false.
							        if ((territorial != null) && (!territorial.equalsIgnoreCase(""))) {
										if (myLog.isDebugEnabled()) myLog.debug("Se recibe el parámetro territorial");
										cumpleCondiciones = true;
										// The postal-code test runs first, so a match there never
										// reaches the municipality test; both pass the DEM scope
										// and the session along.
										enZonaInfluencia = entidades.estaEnZonaInfluencia(territorial, idEG, "DEM", oSesionUsuario); 
										if (myLog.isDebugEnabled()) myLog.debug("enZonaInfluencia:" + enZonaInfluencia);
			
										if (enZonaInfluencia) {
											if (myLog.isDebugEnabled()) myLog.debug("La EG tiene dentro de su zona geográfica de influencia el código postal recibido. Se permite inscribir la demanda.");
											comprobadoAmbito = true;
										} else {
											if (myLog.isDebugEnabled()) myLog.debug("La EG no tiene dentro de su zona geográfica de influencia el código postal recibido. Hemos de localizar una EG por zona de influencia el municipio recibido.");
											enZonaInfluencia = entidades.estaMunicipioEnZonaInfluencia(codigoMunicipio, idEG, "DEM", oSesionUsuario); 
											if (myLog.isDebugEnabled()) myLog.debug("enZonaInfluencia:" + enZonaInfluencia);
											if (enZonaInfluencia) {
												if (myLog.isDebugEnabled()) myLog.debug("La EG tiene dentro de su zona geográfica de influencia el municipio recibido. Se permite inscribir la demanda.");
												comprobadoAmbito = true;
											}else{


												// Neither code lies in the EG's zone. The EGs of the
												// demand's own zone are fetched, and if obtenerUAG
												// picks one, the method returns at once with that
												// EG's data, ambitoOK false and ERDEM0006, skipping
												// the routing step below.
												List entZona = obtenerEGsZona(oInfoProceso, oSesionUsuario, territorial, codigoMunicipio, false);
												InfoEntidad entZonaUAG = null;
												// obtenerUAG takes a list of ids, so the ids are
												// pulled out of the InfoEntidad records first.
												if ((entZona != null) && (!entZona.isEmpty())){
													ArrayList aIdEGZona = new ArrayList();
													String idEGZona = null;
													InfoEntidad infoEnt = null;
													for (int idx=0;idx<entZona.size();idx++){
														 infoEnt = (InfoEntidad)entZona.get(idx);
														 idEGZona = (String)infoEnt.get("CAM_SEG_ETG_ID");
														aIdEGZona.add(idEGZona);
													}
													
													// Only ids are handed on; the data of the chosen EG
													// is read back from the InfoEntidad that obtenerUAG
													// returns.
													entZonaUAG = obtenerUAG(aIdEGZona);
												}
												
												if (entZonaUAG != null){
													String idEGZonaUAG = (String)entZonaUAG.get("CAM_SEG_ETG_ID");
													String codigoEGZonaUAG = (String)entZonaUAG.get("CAM_SEG_ETG_COD");
													String nombreComercialEGZonaUAG = (String)entZonaUAG.get("CAM_SEG_ETG_NOM_COM");
													String barrerasArquitectonicasEGZonaUAG = (String)entZonaUAG.get("CAM_SEG_ETG_BAR_ARQ");
													String direccionAbreviadaEGZonaUAG = (String)entZonaUAG.get("CAM_SEG_ETG_DIR_ABR");
													if (myLog.isDebugEnabled()) myLog.debug("EG seleccionada: (Id,Código,Nombre,Barreras,Direccion)=(" + idEGZonaUAG + "," + codigoEGZonaUAG + "," + nombreComercialEGZonaUAG + "," + barrerasArquitectonicasEGZonaUAG + "," + direccionAbreviadaEGZonaUAG + ")");															
													retorno.put("codigoEG", codigoEGZonaUAG);
													retorno.put("nombreComercialEG", nombreComercialEGZonaUAG);
													retorno.put("barrerasArquitectonicasEG", barrerasArquitectonicasEGZonaUAG);
													retorno.put("direccionAbreviadaEG", direccionAbreviadaEGZonaUAG);
													
													retorno.put("ambitoOK", setFalse);

													infoError.addError("CAM_ERR", "ERDEM0006");	
													return retorno;
												}
												
												if (myLog.isDebugEnabled()) myLog.debug("No existe ninguna entidad gestora con zona influencia la del demandante. Hemos de localizar una EG por criterios de direccionamiento.");
												// No zone EG was found, so the routing step will
												// search by the territorial parameter.
												parLocalizarDirec = arraypar[j]; 
												comprobadoAmbito = false;
											}
										}
									} else {
										if (myLog.isDebugEnabled()) myLog.debug("No se recibe el parámetro territorial. Se comprueba el resto de parámetros.");
										comprobadoAmbito = true;
									}
								
							}
							// Each parameter block resets both flags first, so the outcome of an
							// earlier parameter that had no data never carries over into this one.
							if ((arraypar[j] != null)&&(arraypar[j].equalsIgnoreCase("DMD_VIN_INS_SEC_OCU"))){
								if (myLog.isDebugEnabled()) myLog.debug("Se comprueba DMD_VIN_INS_SEC_OCU => RN2");
								cumpleCondiciones = false;
								comprobadoAmbito = true;
										
								// Sector check: every sector of the demand has to appear among the
								// sectors the EG admits.
								if ((sectoresProf != null) && (!sectoresProf.isEmpty())) {
									if (myLog.isDebugEnabled())	myLog.debug("Se reciben sectores profesionales");
									cumpleCondiciones = true;
									if (generalista) {
										if (myLog.isDebugEnabled()) myLog.debug("Es una EG generalista. Se permite inscribir la demanda.");
										comprobadoAmbito = true;
									} else {
										if (myLog.isDebugEnabled()) myLog.debug("No es una EG generalista");
										// The admitted values come back as a list of codes. A null
										// or empty list means the EG admits none, and the check
										// fails.
										ArrayList sectoresProfEG = (ArrayList)entidades.obtenerValoresPertenenciaEG("2", idEG, "CAM_DEM_SEC_PRO");
										if (myLog.isDebugEnabled()) myLog.debug("sectoresProfEG" + sectoresProfEG);	
										if ((sectoresProfEG != null) && (!sectoresProfEG.isEmpty())){
											estanTodosLosValores = false;
											valorEncontrado = true;
											String codSec = null;
											String codSecEG = null;
											Map hSectoresProf = null;
											// The outer loop stops at the first demand sector that
											// has no case-insensitive match, so valorEncontrado
											// ends true only when every sector matches. Example:
											// demand sectors A and B against EG sectors a and c: A
											// matches a, B matches nothing, and the check fails. A
											// demand entry with a null code never matches
											// anything.
											for (int m = 0; m < sectoresProf.size() && valorEncontrado; m++){
												hSectoresProf = (Map)sectoresProf.get(m);
												codSec = (String) hSectoresProf.get("CAM_DEM_SEC_PRO");
												valorEncontrado = false;
												for (int n = 0; n < sectoresProfEG.size() && !valorEncontrado; n++){
													codSecEG = (String) sectoresProfEG.get(n);
													if (codSec != null && codSecEG != null && codSec.equalsIgnoreCase(codSecEG)){
														valorEncontrado = true;
													}
												}
											}
											// estanTodosLosValores simply mirrors valorEncontrado
											// once the loop is over.
											if (valorEncontrado){
												estanTodosLosValores = true;
											}else{
												estanTodosLosValores = false;	
											}
											if (estanTodosLosValores){
												if (myLog.isDebugEnabled()) myLog.debug("Todos los sectores profesionales de la demanda se encuentran en la entidad gestora. Se permite inscribir la demanda.");
												comprobadoAmbito = true;
											} else {
												if (myLog.isDebugEnabled()) myLog.debug("No todos los sectores profesionales de la demanda se encuentran en la entidad gestora. Hemos de localizar una EG por criterios de direccionamiento.");
												parLocalizarDirec = arraypar[j];
												comprobadoAmbito = false;
											}
										} else {
											if (myLog.isDebugEnabled()) myLog.debug("La entidad gestora no admite sectores profesionales. Hemos de localizar una EG por criterios de direccionamiento.");
											parLocalizarDirec = arraypar[j];
											comprobadoAmbito = false;
										}
									}
								} else {
									if (myLog.isDebugEnabled())myLog.debug("No se reciben sectores profesionales. Se comprueba el resto de parámetros.");
									comprobadoAmbito = true;
								}
		
							}
							if ((arraypar[j] != null)&&(arraypar[j].equalsIgnoreCase("DMD_VIN_INS_DMD_ESP"))){
								if(myLog.isDebugEnabled())myLog.debug("Se comprueba DMD_VIN_INS_DMD_ESP => RN1");
								cumpleCondiciones = false;
								comprobadoAmbito = true;
										
								// Special-demand check in three stages: dificilIns, disabilities,
								// special collectives. Each later stage runs only while
								// comprobadoAmbito is still true, so the first stage that fails
								// fixes the outcome. Any stage that finds data sets
								// cumpleCondiciones.
								if (dificilIns) {
									if(myLog.isDebugEnabled())myLog.debug("Se recibe el indicador criterio difícil inserción");
									cumpleCondiciones = true;
									if (generalista) {
										if (myLog.isDebugEnabled()) myLog.debug("Es una EG generalista. Se permite inscribir la demanda.");
										comprobadoAmbito = true;
									} else {
										if (myLog.isDebugEnabled()) myLog.debug("No es una EG generalista");
										// Only reached for a non-generalist EG when dificilIns is
										// true; the EG must admit that case, or routing takes over
										// with this parameter.
										admiteDifIns = entidades.admiteDificilInsercion(idEG); 
										if (myLog.isDebugEnabled()) myLog.debug("admiteDifIns:" + admiteDifIns);
										if (admiteDifIns) {
											if (myLog.isDebugEnabled()) myLog.debug("Es una EG que admite dificil inserción. Se permite inscribir la demanda.");
											comprobadoAmbito = true;
										} else {
											if (myLog.isDebugEnabled()) myLog.debug("Es una EG que no admite dificil inserción. Hemos de localizar una EG por criterios de direccionamiento.");
											parLocalizarDirec = arraypar[j]; 
											comprobadoAmbito = false;
										}
									}
								} else {
									if (myLog.isDebugEnabled()) myLog.debug("No se recibe el indicador criterio difícil inserción. Se comprueba el resto de parámetros.");
								}
								
								if (comprobadoAmbito) {
									// Same all-must-match rule as the sector check, applied to the
									// disability codes stored under CAM_DEM_COD_DIS.
									if ((discapacidades != null) && (!discapacidades.isEmpty())) {
										if (myLog.isDebugEnabled()) myLog.debug("Se reciben discapacidades");
										cumpleCondiciones = true;
										if (generalista) {
											if (myLog.isDebugEnabled()) myLog.debug("Es una EG generalista. Se permite inscribir la demanda.");
											comprobadoAmbito = true;
										} else {
											if (myLog.isDebugEnabled()) myLog.debug("No es una EG generalista");
											ArrayList discapacidadesEG = (ArrayList)entidades.obtenerValoresPertenenciaEG("2", idEG, "CAM_DEM_COD_DIS");
											if (myLog.isDebugEnabled()) myLog.debug("discapacidadesEG" + discapacidadesEG);	
											if ((discapacidadesEG != null) && (!discapacidadesEG.isEmpty())){
												estanTodosLosValores = false;
												valorEncontrado = true;
												String codDis = null;
												String codDisEG = null;
												Map hDiscapacidades = null;
												for (int m = 0; m < discapacidades.size() && valorEncontrado; m++){
													hDiscapacidades = (Map)discapacidades.get(m);
													codDis = (String) hDiscapacidades.get("CAM_DEM_COD_DIS");
													valorEncontrado = false;
													for (int n = 0; n < discapacidadesEG.size() && !valorEncontrado; n++){
														codDisEG = (String) discapacidadesEG.get(n);
														if (codDis != null && codDisEG != null && codDis.equalsIgnoreCase(codDisEG)){
															valorEncontrado = true;
														}
													}
												}
												if (valorEncontrado){
													estanTodosLosValores = true;
												}else{
													estanTodosLosValores = false;	
												}
												if (estanTodosLosValores){
													if (myLog.isDebugEnabled()) myLog.debug("Todas las discapacidades de la demanda se encuentran en la entidad gestora. Se permite inscribir la demanda.");
													comprobadoAmbito = true;
												} else {
													if (myLog.isDebugEnabled()) myLog.debug("No todas las discapacidades de la demanda se encuentran en la entidad gestora. Hemos de localizar una EG por criterios de direccionamiento.");
													parLocalizarDirec = arraypar[j]; 
													comprobadoAmbito = false;
												}
											} else {
												if (myLog.isDebugEnabled()) myLog.debug("La entidad gestora no admite discapacidades. Hemos de localizar una EG por criterios de direccionamiento.");	
												parLocalizarDirec = arraypar[j]; 
												comprobadoAmbito = false;
											}
		
										}
									} else {
										if (myLog.isDebugEnabled()) myLog.debug("No se reciben discapacidades. Se comprueba el resto de parámetros.");
									}
								}
								if (comprobadoAmbito) {
									// Same rule again, this time for the special collective codes
									// under CAM_DEM_COD_COL_ESP.
									if ((colecEspeciales != null) && (!colecEspeciales.isEmpty())) {
										if (myLog.isDebugEnabled())myLog.debug("Se reciben colectivos especiales");
										cumpleCondiciones = true;
										if (generalista) {
											if (myLog.isDebugEnabled()) myLog.debug("Es una EG generalista. Se permite inscribir la demanda.");
											comprobadoAmbito = true;
										} else {
											if (myLog.isDebugEnabled()) myLog.debug("No es una EG generalista");
											ArrayList colecEspecialesEG = (ArrayList)entidades.obtenerValoresPertenenciaEG("2", idEG, "CAM_DEM_COD_COL_ESP");
											if (myLog.isDebugEnabled()) myLog.debug("colecEspecialesEG" + colecEspecialesEG);	
											if ((colecEspecialesEG != null) && (!colecEspecialesEG.isEmpty())){
												estanTodosLosValores = false;
												valorEncontrado = true;
												String codCol = null;
												String codColEG = null;
												Map hColecEspeciales = null;
												for (int m = 0; m < colecEspeciales.size() && valorEncontrado; m++){
													hColecEspeciales = (Map)colecEspeciales.get(m);
													codCol = (String) hColecEspeciales.get("CAM_DEM_COD_COL_ESP");
													valorEncontrado = false;
													for (int n = 0; n < colecEspecialesEG.size() && !valorEncontrado; n++){
														codColEG = (String) colecEspecialesEG.get(n);
														if (codCol != null && codColEG != null && codCol.equalsIgnoreCase(codColEG)){
															valorEncontrado = true;
														}
													}
												}
												if (valorEncontrado){
													estanTodosLosValores = true;
												}else{
													estanTodosLosValores = false;	
												}
												if(estanTodosLosValores){
													if (myLog.isDebugEnabled()) myLog.debug("Todos los colectivos especiales de la demanda se encuentran en la entidad gestora. Se permite inscribir la demanda.");
													comprobadoAmbito = true;
												} else {
													if (myLog.isDebugEnabled()) myLog.debug("No todos los colectivos especiales de la demanda se encuentran en la entidad gestora. Hemos de localizar una EG por criterios de direccionamiento.");
													parLocalizarDirec = arraypar[j]; 
													comprobadoAmbito = false;
												}
											} else {
												if(myLog.isDebugEnabled())myLog.debug("La entidad gestora no admite colectivos especiales. Hemos de localizar una EG por criterios de direccionamiento.");	
												parLocalizarDirec = arraypar[j]; 
												comprobadoAmbito = false;
											}
		
										}
									} else {
										if (myLog.isDebugEnabled())myLog.debug("No se reciben colectivos especiales. Se comprueba el resto de parámetros.");
									}
								}
								// No special-demand data at all: this parameter passes, and the
								// loop moves on to the next one.
								if (!cumpleCondiciones) {
									if (myLog.isDebugEnabled())myLog.debug("No se recibe ningún parámetro de demanda especial. Se comprueba el resto de parámetros.");
									comprobadoAmbito = true;
								}
								
							}
						}
						if (myLog.isDebugEnabled())myLog.debug("Se han comprobado todos los parámetros activos.");
						// The deciding parameter failed. Routing by that parameter finds the EG
						// the demand should go to, and the given EG is accepted only if routing
						// leads back to it.
						if (!comprobadoAmbito) {
							if (myLog.isDebugEnabled()) myLog.debug("La EG no cumple.");
							
							if (myLog.isDebugEnabled()) myLog.debug("Localizamos una EG por criterios de direccionamiento");
							// Only the name of the failing parameter is passed, so
							// localizarEGCriteriosDir searches by that single criterion.
							lentidadpordirec = localizarEGCriteriosDir(parLocalizarDirec, dificilIns, discapacidades, colecEspeciales, sectoresProf, territorial, codigoMunicipio, oSesionUsuario);

							if (myLog.isDebugEnabled()) myLog.debug("La lista de EG localizadas por criterio de direccionamiento son" + lentidadpordirec);	
							if ((lentidadpordirec != null)&&(!lentidadpordirec.isEmpty())) {
								
								// Among the routed EGs, obtenerUAG prefers one of type 02; if
								// there is none, it takes the last one in the list.
								porDirecInfoEntidad = obtenerUAG(lentidadpordirec);
								if (myLog.isDebugEnabled()) myLog.debug("porDirecInfoEntidad" + porDirecInfoEntidad);	
								idEGPorDirec = (String) porDirecInfoEntidad.get("CAM_SEG_ETG_ID");
								codigoEGPorDirec = (String) porDirecInfoEntidad.get("CAM_SEG_ETG_COD");
								nombreComercialEGPorDirec = (String) porDirecInfoEntidad.get("CAM_SEG_ETG_NOM_COM");
								barrerasArquitectonicasEGPorDirec = (String) porDirecInfoEntidad.get("CAM_SEG_ETG_BAR_ARQ");
								direccionAbreviadaEGPorDirec = (String) porDirecInfoEntidad.get("CAM_SEG_ETG_DIR_ABR");
								if (myLog.isDebugEnabled()) myLog.debug("EG seleccionada: (Id,Código,Nombre,Barreras,Direccion)=("+ idEGPorDirec + "," + codigoEGPorDirec + "," + nombreComercialEGPorDirec + "," + barrerasArquitectonicasEGPorDirec + "," + direccionAbreviadaEGPorDirec + ")");	
								retorno.put("codigoEG", codigoEGPorDirec);
								retorno.put("nombreComercialEG", nombreComercialEGPorDirec);
								retorno.put("barrerasArquitectonicasEG", barrerasArquitectonicasEGPorDirec);
								retorno.put("direccionAbreviadaEG", direccionAbreviadaEGPorDirec);
			
								// Codes are compared ignoring case. A match is accepted with
								// notice IRDEM0070. A mismatch is rejected with ERDEM0006, while
								// the map still carries the routed EG's data.
								if (codigoEGPorDirec.equalsIgnoreCase(codigoEG)){
									if (myLog.isDebugEnabled()) myLog.debug("La EG obtenida por direccionamiento es igual a la EG recibida. Puede inscribir la demanda.");
									retorno.put("ambitoOK", new Boolean(true));
									infoInformativo.addError("CAM_ERR", "IRDEM0070");
								}else {
									if (myLog.isDebugEnabled()) myLog.debug("La EG obtenida por direccionamiento es distinta a la EG recibida. No se permite inscribir la demanda.");
									retorno.put("ambitoOK", new Boolean(false));
									infoError.addError("CAM_ERR", "ERDEM0006");	
								}
							} else {
								// Routing found nothing, so the given EG keeps the demand, flagged
								// with notice IRDEM0039.
								if (myLog.isDebugEnabled())myLog.debug("No se ha localizado ninguna entidad gestora por criterios de direccionamiento que cumpla todas las particularidades de esta demanda. Puede inscribir la demanda.");
								retorno.put("codigoEG", codigoEG);
								retorno.put("nombreComercialEG", nombreComercialEG);
								retorno.put("barrerasArquitectonicasEG", barrerasArquitectonicasEG);
								retorno.put("direccionAbreviadaEG", direccionAbreviadaEG);
								retorno.put("ambitoOK", new Boolean(true));
								infoInformativo.addError("CAM_ERR", "IRDEM0039");
							}
						} else {
							if (myLog.isDebugEnabled())myLog.debug("La EG cumple. Puede inscribir la demanda.");
							retorno.put("ambitoOK", new Boolean(true));
							retorno.put("codigoEG", codigoEG);
							retorno.put("nombreComercialEG", nombreComercialEG);
							retorno.put("barrerasArquitectonicasEG", barrerasArquitectonicasEG);
							retorno.put("direccionAbreviadaEG", direccionAbreviadaEG);
							
						}
					}
				}

			} else {
				if (myLog.isDebugEnabled()) myLog.debug("La EG está no vigente o suspendida.");
				// For a non-current or suspended EG, all three names are passed, comma-separated
				// in ranked order, so localizarEGCriteriosDir uses the first one the demand has
				// data for.
				parLocalizarDirec = arraypar[0] + "," + arraypar[1] + "," + arraypar[2];
				lentidadpordirec = localizarEGCriteriosDir(parLocalizarDirec, dificilIns, discapacidades, colecEspeciales, sectoresProf, territorial, codigoMunicipio, oSesionUsuario);
				
	
				if (myLog.isDebugEnabled()) myLog.debug("La lista de EG localizadas por criterio de direccionamiento son" + lentidadpordirec);
				
				// ambitoOK can still be true here when routing returns this same EG code, but at
				// least one of ERDEM0004 and ERDEM0161 below is added whatever the routing result.
				if ((lentidadpordirec != null)&&(!lentidadpordirec.isEmpty())) {
					porDirecInfoEntidad = obtenerUAG(lentidadpordirec);
					if (myLog.isDebugEnabled()) myLog.debug("porDirecInfoEntidad" + porDirecInfoEntidad);	
					idEGPorDirec = (String) porDirecInfoEntidad.get("CAM_SEG_ETG_ID");
					codigoEGPorDirec = (String) porDirecInfoEntidad.get("CAM_SEG_ETG_COD");
					nombreComercialEGPorDirec = (String) porDirecInfoEntidad.get("CAM_SEG_ETG_NOM_COM");
					barrerasArquitectonicasEGPorDirec = (String) porDirecInfoEntidad.get("CAM_SEG_ETG_BAR_ARQ");
					direccionAbreviadaEGPorDirec = (String) porDirecInfoEntidad.get("CAM_SEG_ETG_DIR_ABR");
					if (myLog.isDebugEnabled()) myLog.debug("EG seleccionada: (Id,Código,Nombre,Barreras,Direccion)=(" + idEGPorDirec + "," + codigoEGPorDirec + "," + nombreComercialEGPorDirec + "," + barrerasArquitectonicasEGPorDirec + "," + direccionAbreviadaEGPorDirec + ")");	
					retorno.put("codigoEG", codigoEGPorDirec);
					retorno.put("nombreComercialEG", nombreComercialEGPorDirec);
					retorno.put("barrerasArquitectonicasEG", barrerasArquitectonicasEGPorDirec);
					retorno.put("direccionAbreviadaEG", direccionAbreviadaEGPorDirec);
	
					if (codigoEGPorDirec.equalsIgnoreCase(codigoEG)){
						if (myLog.isDebugEnabled()) myLog.debug("La EG obtenida por direccionamiento es igual a la EG recibida. Puede inscribir la demanda.");
						retorno.put("ambitoOK", new Boolean(true));
					}else {
						if(myLog.isDebugEnabled()) myLog.debug("La EG obtenida por direccionamiento es distinta a la EG recibida. No se permite inscribir la demanda.");
						retorno.put("ambitoOK", new Boolean(false));
					}
				} else {
					// No routed EG: codigoEG is stored as null, and the other three EG fields are
					// left out of the map.
					if (myLog.isDebugEnabled()) myLog.debug("No se ha obtenido ninguna entidad gestora. No se permite inscribir la demanda.");
					retorno.put("codigoEG", null);
					retorno.put("ambitoOK", new Boolean(false));
				}
				if (!vigente) {
					infoError.addError("CAM_ERR", "ERDEM0004");	
				}
				if (!noSuspendida) {
					infoError.addError("CAM_ERR", "ERDEM0161");	
				}
			
			}
		}
		if (myLog.isDebugEnabled()) myLog.debug("retorno" + retorno);
		if (myLog.isDebugEnabled()) myLog.debug("Fin: compruebaAmbitoInscEG");
		return retorno;
	}
	
	/**
	 * Returns the ids of the EGs that getEntidadPorDireccionamiento finds for one routing
	 * parameter, or null when no parameter applies. parLocDirec holds either a single parameter
	 * name or three names joined by commas. codPost and codMunicipio feed the territorial search
	 * (T); the other inputs feed the special search (E).
	 */
	public ArrayList localizarEGCriteriosDir(String parLocDirec, boolean difIns, ArrayList discap, ArrayList colEsp, ArrayList secProf, String codPost, String codMunicipio, InterfaceSesionUsuario oSesionUsuario) 
	throws Exception {
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: localizarEGCriteriosDir");
		ArrayList listaIdEG = null;
		if (myLog.isDebugEnabled()) myLog.debug("parLocDirec" + parLocDirec);
		if (myLog.isDebugEnabled()) myLog.debug("difIns:" + difIns);
		if (myLog.isDebugEnabled()) myLog.debug("discap" + discap);
		if (myLog.isDebugEnabled()) myLog.debug("colEsp" + colEsp);
		if (myLog.isDebugEnabled()) myLog.debug("secProf" + secProf);
		if (myLog.isDebugEnabled()) myLog.debug("codPost" + codPost);
		if (myLog.isDebugEnabled()) myLog.debug("codMunicipio" + codMunicipio);
		
		
		try {
			Entidades entidades = new Entidades();
			ArrayList aDiscap = null;
			// Plain code lists for the special search; each one stays null when its input list is
			// null or empty.
			if (discap != null && !discap.isEmpty()){
				aDiscap = (ArrayList)UtilesReglas.getCampoTablaHija(discap, "CAM_DEM_COD_DIS"); 
			}
			
			ArrayList aColEsp = null;
			if (colEsp != null && !colEsp.isEmpty()){
				aColEsp = (ArrayList)UtilesReglas.getCampoTablaHija(colEsp, "CAM_DEM_COD_COL_ESP"); 
			}
			
			ArrayList aCodSecPro = null;
			// The demand holds occupation codes. Each is mapped to its parent sector through
			// getCodPadreElemento on TAICLAOC-TGHINFSE, and the sector is written back into
			// secProf under CAM_DEM_SEC_PRO, so the caller's demand maps are changed. secProf is
			// indexed by the position in aCodOcuSol, so both lists must line up.
			if (secProf != null && !secProf.isEmpty()){
				ArrayList aCodOcuSol = (ArrayList)UtilesReglas.getCampoTablaHija(secProf, "CAM_DEM_COD_OCU");
				if (myLog.isDebugEnabled()) myLog.debug("aCodOcuSol" + aCodOcuSol);
				String ocupacion = null;
				String sectorProfesional = null;
				for (int i = 0; i<aCodOcuSol.size(); i++){
					ocupacion = (String)aCodOcuSol.get(i);
					sectorProfesional = oSesionUsuario.getCodPadreElemento("TAICLAOC-TGHINFSE",ocupacion,"CAM_DEM_SEC_PRO");
					((Map)secProf.get(i)).put("CAM_DEM_SEC_PRO", sectorProfesional);
				}
				aCodSecPro = (ArrayList)UtilesReglas.getCampoTablaHija(secProf, "CAM_DEM_SEC_PRO"); 
				if (myLog.isDebugEnabled()) myLog.debug("aCodigosSectorProfesional (calculado)" + aCodSecPro);
			}
			
		
			// A single name picks the search directly. DOM_RES searches by postal code and
			// municipality; DMD_ESP searches by difIns, disabilities, collectives and sectors;
			// SEC_OCU searches by sectors alone.
			if (parLocDirec != null && parLocDirec.equalsIgnoreCase("DMD_VIN_INS_DOM_RES")) {
				if (myLog.isDebugEnabled()) myLog.debug("El parámetro por el que debemos localizar es el de VINCULACIÓN INSCRIPCIÓN DOMICILIO");
				listaIdEG = (ArrayList)entidades.getEntidadPorDireccionamiento("T", false, null, null, null, codPost, codMunicipio, "DEM", oSesionUsuario);
			} else if (parLocDirec != null && parLocDirec.equalsIgnoreCase("DMD_VIN_INS_DMD_ESP")){
				if (myLog.isDebugEnabled()) myLog.debug("El parámetro por el que debemos localizar es el de VINCULACIÓN INSCRIPCIÓN DEMANDA ESPECIAL");
				listaIdEG = (ArrayList)entidades.getEntidadPorDireccionamiento("E", difIns, aDiscap, aColEsp, aCodSecPro, null, null, "DEM", oSesionUsuario);
			} else if (parLocDirec != null && parLocDirec.equalsIgnoreCase("DMD_VIN_INS_SEC_OCU")){
				if (myLog.isDebugEnabled()) myLog.debug("El parámetro por el que debemos localizar es el de VINCULACIÓN INSCRIPCIÓN SECTOR PROFESIONAL");
				listaIdEG = (ArrayList)entidades.getEntidadPorDireccionamiento("E", false, null, null, aCodSecPro, null, null, "DEM", oSesionUsuario);
			} else {
				// Otherwise the string must hold exactly three names separated by commas, as
				// compruebaAmbitoInscEG builds it. Example: for A,B,C the commas sit at 1 and 3,
				// and the three parts come out as A, B and C.
				int primeraComa = parLocDirec.indexOf(",");
				int segundaComa = parLocDirec.indexOf(",", primeraComa+1);
				String parPrioridad1 = parLocDirec.substring(0, primeraComa);
				if (myLog.isDebugEnabled()) myLog.debug("parPrioridad1:" + parPrioridad1);
				String parPrioridad2 = parLocDirec.substring(primeraComa+1, segundaComa);
				if (myLog.isDebugEnabled()) myLog.debug("parPrioridad2:" + parPrioridad2);
				String parPrioridad3 = parLocDirec.substring(segundaComa+1, parLocDirec.length());
				if (myLog.isDebugEnabled()) myLog.debug("parPrioridad3:" + parPrioridad3);
				
				boolean encontradoParametro = false;				
				String parametroAux = null;
				// Tries the names in order and stops at the first one whose data is present: a
				// non-empty codPost, any of difIns, disabilities or collectives, or a non-empty
				// sector list. If none qualifies, listaIdEG stays null.
				for (int conta=1; !encontradoParametro && conta<=3; conta++) {
					switch (conta) {
					case 1: 
						parametroAux = parPrioridad1;
						break;
					case 2: 
						parametroAux = parPrioridad2;
						break;
					case 3: 
						parametroAux = parPrioridad3;
						break;
					}
					if (myLog.isDebugEnabled()) myLog.debug("Tratando parámetro:" + parametroAux);
					if (parametroAux != null && parametroAux.equalsIgnoreCase("DMD_VIN_INS_DOM_RES")){
						if (codPost == null || codPost.equals(""))
						{
							encontradoParametro = false;
						} else 
						{
							if (myLog.isDebugEnabled()) myLog.debug("El parámetro por el que debemos localizar es el de VINCULACIÓN INSCRIPCIÓN DOMICILIO (EG no vigente o suspendida)");
							encontradoParametro = true;
							listaIdEG = (ArrayList)entidades.getEntidadPorDireccionamiento("T", false, null, null, null, codPost, codMunicipio, "DEM", oSesionUsuario);
						}
					} else if (parametroAux != null && parametroAux.equalsIgnoreCase("DMD_VIN_INS_DMD_ESP")) {
						// Sectors alone do not qualify DMD_ESP here, although once it qualifies,
						// aCodSecPro is passed to the search as well.
						if ((!difIns) && ((discap == null) || discap.isEmpty()) && ((colEsp == null) || colEsp.isEmpty()))
						{
							encontradoParametro = false;
						} else 
						{
							if (myLog.isDebugEnabled()) myLog.debug("El parámetro por el que debemos localizar es el de VINCULACIÓN INSCRIPCIÓN DEMANDA ESPECIAL (EG no vigente o suspendida)");
							encontradoParametro = true;
							listaIdEG = (ArrayList)entidades.getEntidadPorDireccionamiento("E", difIns, aDiscap, aColEsp, aCodSecPro, null, null, "DEM", oSesionUsuario);
						}
					}else if (parametroAux != null && parametroAux.equalsIgnoreCase("DMD_VIN_INS_SEC_OCU")){
						if ((secProf == null) || secProf.isEmpty())
						{
							encontradoParametro = false;
						} else 
						{
							if (myLog.isDebugEnabled()) myLog.debug("El parámetro por el que debemos localizar es el de VINCULACIÓN INSCRIPCIÓN SECTOR PROFESIONAL (EG no vigente o suspendida)");
							encontradoParametro = true;
							listaIdEG = (ArrayList)entidades.getEntidadPorDireccionamiento("E", false, null, null, aCodSecPro, null, null, "DEM", oSesionUsuario);
						}
					}  else {
						encontradoParametro = false;
					}
		
				}
			}
			
		} catch (Exception e) {
			// The inputs are logged before the exception is rethrown, so the caller still receives
			// the original exception.
			myLog.error("localizarEGCriteriosDir(String parLocDirec, boolean difIns, ArrayList discap, ArrayList colEsp, ArrayList secProf, String codPost, String codMunicipio, InterfaceSesionUsuario oSesionUsuario). Excepción.\n parLocDirec:" + parLocDirec + "\n difIns:" + difIns + "\n discap:" + discap + "\n colEsp:" + colEsp + "\n secProf:" + secProf + "\n codPost:" + codPost + "\n codMunicipio:" + codMunicipio, e);
			throw e;
		}
		if (myLog.isDebugEnabled()) myLog.debug("Fin: localizarEGCriteriosDir");
		return listaIdEG;
	}
	
	/**
	 * Lists the collaborating centres of the EG with id uag. A null uag gives ERDEM0126. A type
	 * outside 02, 01, 00 and 05 gives ERDEM0127. An empty or null result gives notice IRDEM0019.
	 * An exception is logged and recorded as ERDEM0002. In the error cases an empty list is
	 * returned; if the lookup itself returns null, null is returned.
	 */
	public ArrayList obtenerCentrosColaboradores(
			InterfaceInfoProceso oInfoProceso,
			InterfaceSesionUsuario oSesionUsuario, String uag) {
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: obtenerCentrosColaboradores");
		if (myLog.isDebugEnabled()) myLog.debug("uag: " + uag);

		InfoError infoError = oInfoProceso.getMapaMsgErrores();
		ArrayList centrosColaboradores = new ArrayList();

		if (uag == null) {
			infoError.addError("ERDEM0126");
		} else {
			try {
				Entidades entidades = new Entidades();
				String tipoEG = entidades.obtenerTipoCentroEG(uag);
				if (myLog.isDebugEnabled()) myLog.debug("tipoEG" + tipoEG);
				// tipoEG is compared with equals, so a null type throws, and the catch turns that
				// into ERDEM0002.
				if (tipoEG.equals("02") || tipoEG.equals("01") || tipoEG.equals("00") || tipoEG.equals("05")) {
					centrosColaboradores = entidades.obtenerCentrosColaboradores(uag, oSesionUsuario);
					if ((centrosColaboradores == null) || centrosColaboradores.isEmpty()){
						oInfoProceso.getMapaMsgInformativos().addError("IRDEM0019");
					}
				}else{
					infoError.addError("ERDEM0127");
				}
			} catch (Exception e) {
				myLog.error("obtenerCentrosColaboradores(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, String uag). Excepción.\n uag:" + uag, e);
				infoError.addError("ERDEM0002");
			}
		}
		if (myLog.isDebugEnabled()) myLog.debug("Fin obtenerCentrosColaboradores" + centrosColaboradores);
		return centrosColaboradores;
	}
	
	/**
	 * Builds a list of postal codes around codPos: codPos itself, the keys for codPos in
	 * TAPCOPOS-CDPOLIMT, the postal codes of its municipality, those of each municipality under
	 * TDPMUNIC-MUNILIMT for it, and those of every municipality sharing its getCodESPMunicipal
	 * code. The list follows that order, and from the municipality step on, codes already present
	 * are skipped.
	 */
	public ArrayList obtenerCodigosPostalesAdy(InterfaceTV oIntTV, String codPos){
		ArrayList codPostales = new ArrayList();
		Map codPosCol = oIntTV.getElementos("TAPCOPOS-CDPOLIMT", codPos, null);
		Iterator codigos = codPosCol.keySet().iterator();
		
		codPostales.add(codPos);
		while (codigos.hasNext()) {
			String codigo = (String)codigos.next();
			codPostales.add(codigo);
		}

		// The postal code's ambit gives its municipality, whose own ambit supplies both the
		// municipality's postal codes and the getCodESPMunicipal code used at the end.
		InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(codPos, 7);
		String codMun =oAmbitoGeografico.getCodMunicipio();
		InterfaceAmbitoGeografico oAmbitoGeograficoMun = oIntTV.getInfoAmbito(codMun, 3);
		ArrayList codPostalMun = (ArrayList)oAmbitoGeograficoMun.getCodPostales();
		for(int j=0; j<codPostalMun.size();j++){
			String codPostalM = (String)codPostalMun.get(j);
			if(!codPostales.contains(codPostalM)){
				codPostales.add(codPostalM);
			}
		}
				
		Map munAdy = oIntTV.getElementos("TDPMUNIC-MUNILIMT", codMun, null);
		codigos = munAdy.keySet().iterator();
		while (codigos.hasNext()) {
			String codigo = (String)codigos.next();
			InterfaceAmbitoGeografico oAmbMunAdy = oIntTV.getInfoAmbito(codigo, 3);
			ArrayList codPostalAux = (ArrayList)oAmbMunAdy.getCodPostales();
			for(int j=0; j<codPostalAux.size();j++){					
				String codPostalM = (String)codPostalAux.get(j);
				if(!codPostales.contains(codPostalM)){
					codPostales.add(codPostalM);
				}
			}
		}
		
		String entSuprMun = oAmbitoGeograficoMun.getCodESPMunicipal();				
		Map municipios = oIntTV.getElementos("TDPMUNIC-TAYCOMAR", entSuprMun, null);
		codigos = municipios.keySet().iterator();
		while (codigos.hasNext()) {
			String codigo = (String)codigos.next();
			InterfaceAmbitoGeografico oAmbMun = oIntTV.getInfoAmbito(codigo, 3);
			ArrayList codPostAux = (ArrayList)oAmbMun.getCodPostales();
			for(int j=0; j<codPostAux.size();j++){
				String codPostalM = (String)codPostAux.get(j);
				if(!codPostales.contains(codPostalM)){
					codPostales.add(codPostalM);
				}
				
			}
		}
		return codPostales;
	}

	/**
	 * Overload without a collective flag or a title; it forwards with bColEsp false and titu null.
	 */
	public ArrayList obtenerEGCriterios(InterfaceInfoProceso oInfoProceso,
			InterfaceSesionUsuario oSesionUsuario,String demEsp, String areaCon,
			String sectPro, String zonaInf, String codPos, String mun, 
			String entSupr, boolean indCons, String accion, boolean tipEnt, String fechaIni, String fechaFin) {
		return obtenerEGCriterios(oInfoProceso, oSesionUsuario,demEsp,false,null, areaCon,
				sectPro, zonaInf, codPos, mun, 
				entSupr, indCons, accion, tipEnt, fechaIni, fechaFin);
	}
	
	/**
	 * Returns EGs chosen by the routing criteria, each with its calendar cut down to free entries,
	 * at most DMD_NUM_CEN_DIR of them. The four DMD_VIN_DIR_* values order the territorial,
	 * special-demand, sector and area-or-title searches. Generalist EGs fill any shortfall, and
	 * EGs without a usable entry are dropped. An empty result records ERDEM0148; an exception is
	 * logged and whatever was gathered so far is returned. accion, fechaIni and fechaFin are only
	 * logged.
	 */
	public ArrayList obtenerEGCriterios(InterfaceInfoProceso oInfoProceso,
			InterfaceSesionUsuario oSesionUsuario,String demEsp, boolean bColEsp, String titu,
			String areaCon, String sectPro, String zonaInf, String codPos, String mun, 
			String entSupr, boolean indCons, String accion, boolean tipEnt, String fechaIni, String fechaFin) {
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: obtenerEGCriterios");
		if (myLog.isDebugEnabled()) myLog.debug("Fecha Inicio: " + fechaIni);
		if (myLog.isDebugEnabled()) myLog.debug("Fecha Fin: " + fechaFin);
		
		ArrayList aEntiGest = new ArrayList();
		ArrayList aEntAux = null;
		ArrayList aEntiGestDispo = new ArrayList();
		
		Entidades entidad = new Entidades();

		InfoError infoError = oInfoProceso.getMapaMsgErrores();
		if (myLog.isDebugEnabled()) myLog.debug("Demanda especial: " + demEsp);
		
		InterfaceTV oIntTV = oInfoProceso.getInterfaceTV();
		
		String vincDirDomRes = oIntTV.getValor("DMD_VIN_DIR_DOM_RES");
		String vincDirDemEsp = oIntTV.getValor("DMD_VIN_DIR_DMD_ESP");
		String vincDirSecOcu = oIntTV.getValor("DMD_VIN_DIR_SEC_OCU");
		String vincDirEspFor = oIntTV.getValor("DMD_VIN_DIR_ESP_FOR");
		String numMaxCitas = oIntTV.getValor("DMD_NUM_MAX_HOR_CIT");
		// indCons skips reading DMD_NUM_CEN_DIR and uses 99999 as the limit.
		int iNumCen = 99999;
		if (!indCons){
			String numCen = oIntTV.getValor("DMD_NUM_CEN_DIR");
			iNumCen = Integer.parseInt(numCen);
		}
		// The four values are sorted as strings in ascending order, and pass i handles whichever
		// criterion holds the i-th value, so lower values run first. Because this is string order,
		// 1, 10 and 2 sort in exactly that order.
		String [] parametros = new String[]{vincDirDomRes,vincDirDemEsp,vincDirSecOcu,vincDirEspFor};
		Arrays.sort(parametros);
		ArrayList aTipoEnt = new ArrayList();
		
		// aTipoEnt restricts the entity types searched: five type codes when tipEnt is true, only
		// 03 when DMD_DIR_CEN_COL is S, and null otherwise.
		String paramCC = oIntTV.getValor("DMD_DIR_CEN_COL");
		if (tipEnt){
			aTipoEnt.add("02");
			aTipoEnt.add("00");
			aTipoEnt.add("01");
			aTipoEnt.add("04");
			aTipoEnt.add("05");
		}else if(paramCC!= null && paramCC.equalsIgnoreCase("S")){
			aTipoEnt.add("03");
		}else{
			aTipoEnt = null;
		}
		try {			
			ArrayList aEntAuxLim = null;
			ArrayList aCodMun = null;
			ArrayList codPostales = null;
			aEntAux = new ArrayList();
			for (int i=0; i<4; i++){
				// numCentros is the shortfall measured at the start of the pass. Every query
				// within the pass asks for that many, so one pass can gather more than the limit
				// before the check on the next pass stops the loop.
				int numCentros = iNumCen - aEntiGest.size(); 
				if (aEntiGest.size() < iNumCen){
					
					// The territorial search runs on the pass that matches its value. It also runs
					// on the first pass when its value is 0 and a zone is given, and in that case
					// the break after it ends all passes.
					if ((!parametros[i].equalsIgnoreCase("0") && vincDirDomRes.equalsIgnoreCase(parametros[i])) || 
							(vincDirDomRes.equalsIgnoreCase("0") && zonaInf != null)){
						codPostales = new ArrayList();
						if (zonaInf != null){
							// Zone 04 widens step by step while fewer than numCentros EGs are
							// found: the postal code, filtered to mun, then the keys under
							// TAPCOPOS-CDPOLIMT, then mun itself, then the municipalities under
							// TDPMUNIC-MUNILIMT, then those sharing mun's getCodESPMunicipal code,
							// and finally, when DMD_DIR_PROX_COM_LIM is S, the municipalities of
							// each code under TAYCOMAR-SUPRLIMT. Each step merges with contains,
							// so an EG is listed once.
							if (zonaInf.equalsIgnoreCase("04")){
								if (myLog.isDebugEnabled()) myLog.debug("Código postal" + codPos);
								codPostales.add(codPos);
								aEntAux = entidad.obtenerEEGGCriterioProximidad(numCentros, codPostales, null, aTipoEnt, oSesionUsuario);
								// incEGUs is false here, so only EGs located in mun survive; the
								// user's own EG gets no exception.
								aEntAux = eliminarEGCPcompartidos(aEntAux, mun, oSesionUsuario, false);
								if (aEntAux.size() < numCentros){
									aEntAuxLim = new ArrayList();
									codPostales.clear();
									Map codPosCol = oIntTV.getElementos("TAPCOPOS-CDPOLIMT", codPos, null);
									if(codPosCol != null && codPosCol.size() > 0){
										Iterator codigos = codPosCol.keySet().iterator();
										while (codigos.hasNext()) {
											String codigo = (String)codigos.next();
											codPostales.add(codigo);
										}
										if (myLog.isDebugEnabled()) myLog.debug("Código postal Adyacentes" + codPostales);
										aEntAuxLim = entidad.obtenerEEGGCriterioProximidad(numCentros, codPostales, null, aTipoEnt, oSesionUsuario);
										for (int j=0; j<aEntAuxLim.size(); j++){
											Map hEntAux = (Map)aEntAuxLim.get(j);									
											if (!aEntAux.contains(hEntAux)){
												aEntAux.add(hEntAux);
											}
										}
									}
									if (aEntAux.size() < numCentros){
										aEntAuxLim.clear();
										aCodMun = new ArrayList();
										if (myLog.isDebugEnabled()) myLog.debug("el ambito geográfico no es nulo");
										aCodMun.add(mun);
										aEntAuxLim = entidad.obtenerEEGGCriterioProximidad(numCentros, null, aCodMun, aTipoEnt, oSesionUsuario);
										for (int j=0; j<aEntAuxLim.size(); j++){
											Map hEntAux = (Map)aEntAuxLim.get(j);									
											if (!aEntAux.contains(hEntAux)){
												aEntAux.add(hEntAux);
											}
										}
										if (aEntAux.size() < numCentros){
											aEntAuxLim.clear();
											aCodMun.clear();
											Map munAdy = oIntTV.getElementos("TDPMUNIC-MUNILIMT", mun, null);
											if (munAdy != null && munAdy.size() > 0){
												Iterator codigos = munAdy.keySet().iterator();
												while (codigos.hasNext()) {
													String codigo = (String)codigos.next();
													aCodMun.add(codigo);
												}
												
												aEntAuxLim = entidad.obtenerEEGGCriterioProximidad(numCentros, null, aCodMun, aTipoEnt, oSesionUsuario);
												for (int j=0; j<aEntAuxLim.size(); j++){
													Map hEntAux = (Map)aEntAuxLim.get(j);									
													if (!aEntAux.contains(hEntAux)){
														aEntAux.add(hEntAux);
													}
												}
											}
											
											if (aEntAux.size() < numCentros){
												aEntAuxLim.clear();
												aCodMun.clear();
												InterfaceAmbitoGeografico oAmbitoGeograficoMun = oIntTV.getInfoAmbito(mun, 3);
												if (oAmbitoGeograficoMun != null){
													String entSuprMun = oAmbitoGeograficoMun.getCodESPMunicipal();	
													Map municipios = oIntTV.getElementos("TDPMUNIC-TAYCOMAR", entSuprMun, null);
													Iterator codigos = municipios.keySet().iterator();
												
													while (codigos.hasNext()) {
														String codigo = (String)codigos.next();
														aCodMun.add(codigo);
													}
													aEntAuxLim = entidad.obtenerEEGGCriterioProximidad(numCentros, null, aCodMun, aTipoEnt, oSesionUsuario);
													for (int j=0; j<aEntAuxLim.size(); j++){
														Map hEntAux = (Map)aEntAuxLim.get(j);									
														if (!aEntAux.contains(hEntAux)){
															aEntAux.add(hEntAux);
														}
													}
													
													String entSuprLim = oIntTV.getValor("DMD_DIR_PROX_COM_LIM");
													if (aEntAux.size() < numCentros && entSuprLim != null && entSuprLim.equalsIgnoreCase("S")){
														aEntAuxLim.clear();
														aCodMun.clear();
														Map entAdy =  oIntTV.getElementos("TAYCOMAR-SUPRLIMT", entSuprMun, null);
														if (entAdy != null && entAdy.size() > 0){
														    codigos = entAdy.keySet().iterator();
															while (codigos.hasNext()) {
																String codigo = (String)codigos.next();
																municipios = oIntTV.getElementos("TDPMUNIC-TAYCOMAR", codigo, null);
																Iterator codigosMun = municipios.keySet().iterator();
															
																while (codigosMun.hasNext()) {
																	String codigoMun = (String)codigosMun.next();
																	aCodMun.add(codigoMun);
																}
															}
															aEntAuxLim = entidad.obtenerEEGGCriterioProximidad(numCentros, null, aCodMun, aTipoEnt, oSesionUsuario);
															for (int j=0; j<aEntAuxLim.size(); j++){
																Map hEntAux = (Map)aEntAuxLim.get(j);									
																if (!aEntAux.contains(hEntAux)){
																	aEntAux.add(hEntAux);
																}
															}
														}
													}
												}
											}
										}
									}
								}
							} else{
								// Zone 01 first tries the postal code alone, filtered to mun, and
								// adds the EGs of its keys under TAPCOPOS-CDPOLIMT if still short.
								// This addAll does not check for repeats; the merge into aEntiGest
								// below does.
								if (zonaInf.equalsIgnoreCase("01")){
									Map codPosCol = oIntTV.getElementos("TAPCOPOS-CDPOLIMT", codPos, null);
									Iterator codigos = codPosCol.keySet().iterator();
									codPostales.add(codPos);
									aEntAux = entidad.obtenerEEGGCriterioProximidad(numCentros, codPostales, null, aTipoEnt, oSesionUsuario);
									aEntAux = eliminarEGCPcompartidos(aEntAux, mun, oSesionUsuario, false);
									if (aEntAux.size() < numCentros){
										codPostales.remove(codPos);
										while (codigos.hasNext()) {
											String codigo = (String)codigos.next();
											codPostales.add(codigo);
										}
										if (!codPostales.isEmpty()){
											List aEntAux2 = entidad.obtenerEEGGCriterioProximidad(numCentros, codPostales, null, aTipoEnt, oSesionUsuario);
											aEntAux.addAll(aEntAux2);
										}
									}
								}
								// Zone 02 searches the municipality mun only; zones 03 and 05
								// search every municipality under entSupr.
								if (zonaInf.equalsIgnoreCase("02")){
									aCodMun = new ArrayList();
									aCodMun.add(mun);
									aEntAux = entidad.obtenerEEGGCriterioProximidad(numCentros, null, aCodMun, aTipoEnt, oSesionUsuario);
								}					
								if (zonaInf.equalsIgnoreCase("03") || zonaInf.equalsIgnoreCase("05")){
									Map municipios = oIntTV.getElementos("TDPMUNIC-TAYCOMAR", entSupr, null);
									Iterator codMun = municipios.keySet().iterator();							
									aCodMun = new ArrayList();
									while (codMun.hasNext()) {
										String codigo = (String)codMun.next();
										aCodMun.add(codigo);
									}
									aEntAux = entidad.obtenerEEGGCriterioProximidad(numCentros, null, aCodMun, aTipoEnt, oSesionUsuario);
								}
							}	
							if (myLog.isDebugEnabled()) myLog.debug("aEntAux Territorial" + aEntAux);
							// Results from every criterion merge into aEntiGest through contains,
							// so an EG found by two criteria is kept once, at the position where
							// it was first found.
							for (int j=0; j<aEntAux.size(); j++){
								Map hEntAux = (Map)aEntAux.get(j);
								if (!aEntiGest.contains(hEntAux)){
									aEntiGest.add(hEntAux);
								}
							}
							aEntAux.clear();
							if (vincDirDomRes.equalsIgnoreCase("0")){
								break;
							}
						}
					}
					// demEsp 4 sets bIndDifIns; any other value except 0 sets bDisc unless bColEsp
					// is given. Nothing is searched when all three flags are false, yet a
					// parameter of 0 still ends the passes through the break.
					if (((!parametros[i].equalsIgnoreCase("0") && vincDirDemEsp.equalsIgnoreCase(parametros[i])) ||
							(vincDirDemEsp.equalsIgnoreCase("0"))) && demEsp != null){
						boolean bIndDifIns = false;
						boolean bDisc = false;
						if (demEsp.equalsIgnoreCase("4")){
							bIndDifIns = true;	
						}else if (!demEsp.equalsIgnoreCase("0") && !bColEsp){
							bDisc = true;
						}
						if (bIndDifIns || bDisc || bColEsp ){
							aEntAux = (ArrayList)entidad.obtenerEEGGCriterioDemandaEspecial(numCentros, bIndDifIns, bDisc, bColEsp, aTipoEnt, demEsp, oSesionUsuario);
							if (myLog.isDebugEnabled()) myLog.debug("aEntAux Dem Esp" + aEntAux);
							for (int j=0; j<aEntAux.size(); j++){
								Map hEntAux = (Map)aEntAux.get(j);
								if (!aEntiGest.contains(hEntAux)){
									aEntiGest.add(hEntAux);
								}
							}
							aEntAux.clear();
						}
						if (vincDirDemEsp.equalsIgnoreCase("0")){
							break;
						}
					}
					if (((!parametros[i].equalsIgnoreCase("0") && vincDirSecOcu.equalsIgnoreCase(parametros[i])) ||
							(vincDirSecOcu.equalsIgnoreCase("0"))) && sectPro != null){
						aEntAux = (ArrayList)entidad.obtenerEEGGCriterioSectorProfesional(numCentros, aTipoEnt, sectPro, oSesionUsuario);
						if (myLog.isDebugEnabled()) myLog.debug("aEntAux Sector Pro" + aEntAux);
						for (int j=0; j<aEntAux.size(); j++){
							Map hEntAux = (Map)aEntAux.get(j);
							if (!aEntiGest.contains(hEntAux)){
								aEntiGest.add(hEntAux);
							}
						}
						aEntAux.clear();
						if (vincDirSecOcu.equalsIgnoreCase("0")){
							break;
						}
					}
					// Area or title search: titu, when present, replaces areaCon and switches the
					// column to CAM_DEM_COD_TIT.
					if (((!parametros[i].equalsIgnoreCase("0") && vincDirEspFor.equalsIgnoreCase(parametros[i])) ||
							(vincDirEspFor.equalsIgnoreCase("0"))) && (areaCon != null || titu != null) ){
						String tipo = "CAM_DEM_COD_ARE";
						String valor = areaCon;
						if (titu != null){
							tipo = "CAM_DEM_COD_TIT";	
							valor = titu;
						}
							
						aEntAux = (ArrayList)entidad.obtenerEEGGCriterioAreaConocimiento(numCentros, tipo, aTipoEnt, valor, oSesionUsuario);
						if (myLog.isDebugEnabled()) myLog.debug("aEntAux Area Con" + aEntAux);
						for (int j=0; j<aEntAux.size(); j++){
							Map hEntAux = (Map)aEntAux.get(j);
							if (!aEntiGest.contains(hEntAux)){
								aEntiGest.add(hEntAux);
							}
						}
						aEntAux.clear();
						if (vincDirEspFor.equalsIgnoreCase("0")){
							break;
						}
					}
				}
			}
			
			// Fewer EGs than the limit: generalist EGs are requested for the number still needed,
			// together with the ids already gathered, and appended without a contains check.
			if (aEntiGest.size() <iNumCen){
				int numCentros = iNumCen - aEntiGest.size(); 
				if (myLog.isDebugEnabled()) myLog.debug("numeroCentros: "+ numCentros);

				ArrayList aIds = new ArrayList();			
				if (aEntiGest.size() >0){
					for (int i = 0; i < aEntiGest.size(); i++) {
						Map hEntiGest = (Map) aEntiGest.get(i);					
						String idEntiGest = (String) hEntiGest.get("CAM_SEG_ETG_ID");
						aIds.add(idEntiGest);
					}
				}

				aEntAux = (ArrayList)entidad.obtenerEEGGGeneralistasDireccionamientoParametros(numCentros, aIds, aTipoEnt, oSesionUsuario);
				if (myLog.isDebugEnabled()) myLog.debug("+++Entidades Gestoras generalistas" + aEntAux);
				aEntiGest.addAll(aEntAux);
				aEntAux.clear();
			}
			
			// For each EG, keeps only the calendar entries with a non-zero maximum, fewer assigned
			// than that maximum and a negative comparaFechas result against the current date,
			// stopping at DMD_NUM_MAX_HOR_CIT entries. Example with a limit of 2 and entries (3 of
			// 5), (5 of 5), (0 of 0), (1 of 4), dates passing: the first and fourth are kept and
			// the scan stops. EGs with no kept entry are dropped, and the scan stops after iNumCen
			// kept EGs.
			if (aEntiGest != null && !aEntiGest.isEmpty()){
				int cont = 0;			
				for (int i = 0; i < aEntiGest.size(); i++) {
					// Elements are cast to InfoEntidad here because their calendar is both read
					// and replaced.
					InfoEntidad infoEntAux = (InfoEntidad) aEntiGest.get(i);
					ArrayList aCalAux = (ArrayList)infoEntAux.getCalendarioEntidadGestora();					
					int numCitas = 0;
					ArrayList aCal = new ArrayList();
					for (int j = 0; j< aCalAux.size(); j++){
						Map hCal = (Map) aCalAux.get(j);  
						String fecCal = (String) hCal.get("CAM_SEG_FEC_CAL");
						Fecha fFecCal = new Fecha(fecCal);
						Fecha fFechaSis = new Fecha();
						String numEntr = (String)hCal.get("CAM_SEG_ENT_ASI");
						String numMaxEntr = (String)hCal.get("CAM_SEG_ENT_MAX");
						// parseInt on the entry counts or on DMD_NUM_MAX_HOR_CIT throws for
						// non-numeric text; the catch below then logs the error and returns the
						// EGs kept up to that point.
						if (numMaxEntr != null && numEntr != null && Integer.parseInt(numMaxEntr) != 0 && Integer.parseInt(numEntr) < Integer.parseInt(numMaxEntr) && fFecCal != null && fFechaSis.comparaFechas(fFecCal, true)<0){
							aCal.add(hCal);
							numCitas = numCitas + 1;
							if (numCitas == Integer.parseInt(numMaxCitas)){
								break;
							}
						}
					}
					if(!aCal.isEmpty()){
						infoEntAux.setCalendarioEntidadGestora(aCal);
						aEntiGestDispo.add(infoEntAux);
						cont++;
					}
				
					if (cont == iNumCen){
						break;
					}
				}
			}else {
				infoError.addError("ERDEM0148");
			}
			
			// ERDEM0148 is recorded whenever no EG has a usable entry; the list, possibly empty,
			// is returned either way.
			if (aEntiGestDispo != null && !aEntiGestDispo.isEmpty()){
				return aEntiGestDispo;
			}else{
				infoError.addError("ERDEM0148");
				return aEntiGestDispo;
			}
		} catch (Exception e) {
			myLog.error("obtenerEGCriterios(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, String demEsp, boolean bColEsp, String titu, String areaCon, String sectPro, String zonaInf, String codPos, String mun, String entSupr, boolean indCons, String accion, boolean tipEnt, String fechaIni, String fechaFin). Excepción.\n demEsp:" + demEsp + "\n bColEsp:" + bColEsp + "\n titu:" + titu + "\n areaCon:" + areaCon + "\n sectPro:" + sectPro + "\n zonaInf:" + zonaInf + "\n codPos:" + codPos + "\n mun:" + mun + "\n entSupr:" + entSupr + "\n indCons:" + indCons + "\n accion:" + accion + "\n tipEnt:" + tipEnt + "\n fechaIni:" + fechaIni + "\n fechaFin:" + fechaFin, e);
		}
		return aEntiGestDispo;
	}
	
	/**
	 * Returns EGs for a report by one criterion, taken from InformesEntidad for the period
	 * fechaIni to fechaFin. The zone, special-demand, sector and area queries run in that order
	 * when their input is given. Each one replaces the list, so the result comes from the last
	 * query that applied. An exception is logged, and the list as it stood at that point is
	 * returned.
	 */
	public ArrayList obtenerEGCriteriosInfEntCal(InterfaceInfoProceso oInfoProceso,
			InterfaceSesionUsuario oSesionUsuario,String demEsp, String areaCon, String sectPro, 
			String zonaInf,String mun, String entSupr, String pro, boolean indCons, boolean tipEnt, String fechaIni, String fechaFin) {

		if (myLog.isDebugEnabled()) myLog.debug("Inicio: obtenerEGCriteriosInfEntCal");
		if (myLog.isDebugEnabled()) myLog.debug("Fecha Inicio: " + fechaIni);
		if (myLog.isDebugEnabled()) myLog.debug("Fecha Fin: " + fechaFin);
		if (myLog.isDebugEnabled()) myLog.debug("Zona Influencia: " + zonaInf);
		
		ArrayList aEntiGest = new ArrayList();
		ArrayList aEntiGestDispo = new ArrayList();
		
		InformesEntidad informesEntidad = new InformesEntidad();
		
		if (myLog.isDebugEnabled()) myLog.debug("Demanda especial: " + demEsp);
		
		InterfaceTV oIntTV = oInfoProceso.getInterfaceTV();
		
		try {			
			ArrayList codPostales = null;
			if (myLog.isDebugEnabled()) myLog.debug("zona de influencia " + zonaInf);
			if (zonaInf != null){
				if (myLog.isDebugEnabled()) myLog.debug("criterio territorial");		
				if (myLog.isDebugEnabled()) myLog.debug("mun"+ mun);		
				if (myLog.isDebugEnabled()) myLog.debug("entSupr" + entSupr);		
				if (myLog.isDebugEnabled()) myLog.debug("pro" + pro);	
				// Zone 02 uses the postal codes of mun; 03 those of every municipality under
				// entSupr; 06 those of every municipality under pro in TDPMUNIC-TCGPROVI; 04
				// passes null. Any other zone passes an empty list.
				codPostales = new ArrayList();
				if(zonaInf.equalsIgnoreCase("02")){
					InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(mun, 3);
					codPostales = (ArrayList)oAmbitoGeografico.getCodPostales();
				}
				
				if(zonaInf.equalsIgnoreCase("03")){
					Map municipios = oIntTV.getElementos("TDPMUNIC-TAYCOMAR", entSupr, null);
								
					Iterator codMun = municipios.keySet().iterator();
					
					while (codMun.hasNext()) {
						String codigo = (String)codMun.next();
						InterfaceAmbitoGeografico oAmbMun = oIntTV.getInfoAmbito(codigo, 3);
						ArrayList codPostAux = (ArrayList)oAmbMun.getCodPostales();
						codPostales.addAll(codPostAux);
					}
				}
				
				if(zonaInf.equalsIgnoreCase("06")){
					if (myLog.isDebugEnabled()) myLog.debug("por provincias");
					Map municipios = oIntTV.getElementos("TDPMUNIC-TCGPROVI", pro, null);
								
					Iterator codMun = municipios.keySet().iterator();
					
					while (codMun.hasNext()) {
						String codigo = (String)codMun.next();
						InterfaceAmbitoGeografico oAmbMun = oIntTV.getInfoAmbito(codigo, 3);
						ArrayList codPostAux = (ArrayList)oAmbMun.getCodPostales();
						codPostales.addAll(codPostAux);
					}
				}
				
				if(zonaInf.equalsIgnoreCase("04")){
					if (myLog.isDebugEnabled()) myLog.debug("todas las entidades");
					codPostales = null;
				}
				
				if (myLog.isDebugEnabled()) myLog.debug("codPostales" + codPostales);

				// This territorial result is kept only if none of the later criteria applies.
				aEntiGest = (ArrayList)informesEntidad.consultarInformeEntidadesCriterioProx("DEM", codPostales, false, fechaIni, fechaFin, oSesionUsuario);
				if (myLog.isDebugEnabled()) myLog.debug("aEntiGest Territorial" + aEntiGest);
				
			}
			if (myLog.isDebugEnabled()) myLog.debug("demanda especial " + demEsp);	
			if (demEsp != null){
				if (myLog.isDebugEnabled()) myLog.debug("criterio especial");	
				boolean bIndDifIns = false;
				boolean bDisc = false;
				boolean bColEsp = false;
				
				// bColEsp is always false here, so only demEsp 4, or a value other than 0,
				// triggers the special query.
				if (demEsp.equalsIgnoreCase("4")){
					bIndDifIns = true;	
				}else if (!demEsp.equalsIgnoreCase("0")){
					bDisc = true;
				}
				if (bIndDifIns || bDisc || bColEsp ){
					aEntiGest = (ArrayList)informesEntidad.consultarInformeCriterioDemandaEspecial(bIndDifIns, bDisc, bColEsp, false, demEsp, fechaIni, fechaFin, oSesionUsuario);
					if (myLog.isDebugEnabled()) myLog.debug("aEntiGest especial" + aEntiGest);
				}
			}
			if (myLog.isDebugEnabled()) myLog.debug("sector profesional " + sectPro);	
			if (sectPro != null){
				if (myLog.isDebugEnabled()) myLog.debug("criterio sector profesional");	
				if (myLog.isDebugEnabled()) myLog.debug("datos " + tipEnt + " " + sectPro + " " + fechaIni + " " + fechaFin);	
				aEntiGest = (ArrayList)informesEntidad.consultarInformeCriterioSectorProfesional(sectPro, fechaIni, fechaFin, oSesionUsuario);
				if (myLog.isDebugEnabled()) myLog.debug("aEntiGest sector" + aEntiGest);
			}
			
			if (myLog.isDebugEnabled()) myLog.debug("area conocimiento " + areaCon);
			if (areaCon != null ){
				if (myLog.isDebugEnabled()) myLog.debug("criterio area conocimiento");	
				
				aEntiGest = (ArrayList)informesEntidad.consultarInformeCriterioAreaConocimineto(areaCon, fechaIni, fechaFin, oSesionUsuario);
				if (myLog.isDebugEnabled()) myLog.debug("aEntiGest area conocimiento" + aEntiGest);
				
			}			
		} catch (Exception e) {
			myLog.error("obtenerEGCriteriosInfEntCal(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, String demEsp, String areaCon, String sectPro, String zonaInf, String mun, String entSupr, String pro, boolean indCons, boolean tipEnt, String fechaIni, String fechaFin). Excepción.\n demEsp:" + demEsp + "\n areaCon:" + areaCon + "\n sectPro:" + sectPro + "\n zonaInf:" + zonaInf + "\n mun:" + mun + "\n entSupr:" + entSupr + "\n pro:" + pro + "\n indCons:" + indCons + "\n tipEnt:" + tipEnt + "\n fechaIni:" + fechaIni + "\n fechaFin:" + fechaFin, e);
		}
		if (myLog.isDebugEnabled()) myLog.debug("aEntiGestDispo" + aEntiGestDispo);
		return aEntiGest;
	}
	
	/**
	 * Single-EG wrapper for callers that have an InterfaceInfoProceso. It runs the map-returning
	 * obtenerEGZona in outbound mode, copies any ERROR codes into the error map, and returns the
	 * RESULTADO entity, or null.
	 */
	public InfoEntidad obtenerEGZona(InterfaceInfoProceso oInfoProceso, 
			InterfaceSesionUsuario oSesionUsuario, String codigoPostal, String codigoMunicipio, boolean admiteCentroCol) throws Exception {

		InfoEntidad infoEntidad = null;
		HashMap hHashRetorno = obtenerEGZona(oInfoProceso, true, oSesionUsuario, codigoPostal, codigoMunicipio, admiteCentroCol);
		ArrayList error = (ArrayList)hHashRetorno.get("ERROR");
		if (error != null && !error.isEmpty()){
			if (myLog.isDebugEnabled()) myLog.debug("Existen errores: " + error);
			InfoError infoError = oInfoProceso.getMapaMsgErrores();
			infoError.addError(error);
		}
		if (hHashRetorno.get("RESULTADO") != null){
			infoEntidad = (InfoEntidad)hHashRetorno.get("RESULTADO");
		}
		return infoEntidad;
	}

	/**
	 * Same wrapper for the routing variant, whose fallback is the session user's EG rather than
	 * the one configured through sicas.otgadscripcio.
	 */
	public InfoEntidad obtenerEGZonaParaDirecc(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, 
		String codigoPostal, String codigoMunicipio, boolean admiteCentroCol) throws Exception {

		InfoEntidad infoEntidad = null;
		HashMap hHashRetorno = obtenerEGZonaParaDirecc(oInfoProceso, true, oSesionUsuario, codigoPostal, codigoMunicipio, admiteCentroCol);
		ArrayList error = (ArrayList)hHashRetorno.get("ERROR");
		if (error != null && !error.isEmpty()){
			if (myLog.isDebugEnabled()) myLog.debug("Existen errores: " + error);
			InfoError infoError = oInfoProceso.getMapaMsgErrores();
			infoError.addError(error);
		}
		if (hHashRetorno.get("RESULTADO") != null){
			infoEntidad = (InfoEntidad)hHashRetorno.get("RESULTADO");
		}
		return infoEntidad;
	}

	
	/**
	 * List wrapper over the map-returning obtenerEGsZona in outbound mode. Error codes are copied
	 * into the process error map, and the list, which may be empty or null, is returned.
	 */
	public List obtenerEGsZona(InterfaceInfoProceso oInfoProceso,
			InterfaceSesionUsuario oSesionUsuario, String codigoPostal, String municipio, boolean admiteCentroCol) 
			throws SicasException, DatosException {

		List lEntidadesGest = null;
		HashMap hHashRetorno = obtenerEGsZona(oInfoProceso, true, oSesionUsuario, codigoPostal, municipio, admiteCentroCol);
		ArrayList error = (ArrayList)hHashRetorno.get("ERROR");
		if (error != null && !error.isEmpty()){
			if (myLog.isDebugEnabled()) myLog.debug("Existen errores: " + error);
			InfoError infoError = oInfoProceso.getMapaMsgErrores();
			infoError.addError(error);
		}
		if (hHashRetorno.get("RESULTADO") != null){
			lEntidadesGest = (List)hHashRetorno.get("RESULTADO");
		}
		return lEntidadesGest;
	}


	/**
	 * Variant of obtenerEGZona with paraDirecc set to true; both declared exceptions pass through
	 * unchanged.
	 */
	public HashMap obtenerEGZonaParaDirecc(Object oInfo, boolean bOutBound, InterfaceSesionUsuario oSesionUsuario, 
		String codigoPostal, String codigoMunicipio, boolean admiteCentroCol) throws SicasException, DatosException{
		try{
			return obtenerEGZona(oInfo, bOutBound,oSesionUsuario, codigoPostal, codigoMunicipio, admiteCentroCol, true);
		}catch(SicasException|DatosException e){
			throw e;
		}
	}

	
	/**
	 * Variant with paraDirecc set to false; any exception, DatosException included, is turned into
	 * a SicasException that carries only its message.
	 */
	public HashMap obtenerEGZona(Object oInfo, boolean bOutBound, 
			InterfaceSesionUsuario oSesionUsuario, String codigoPostal, String codigoMunicipio, boolean admiteCentroCol) 
			throws SicasException {
		try{
			return obtenerEGZona(oInfo, bOutBound,oSesionUsuario, codigoPostal, codigoMunicipio, admiteCentroCol, false);
		}catch(Exception e){
			throw new SicasException(e.getMessage());
		}
	}


	/**
	 * Picks one EG for a postal code and municipality. bOutBound chooses how oInfo is read: true
	 * means an InterfaceInfoProceso, whose TV interface and message maps are used; false means an
	 * InfoComunicaciones, with oSesionUsuario answering parameter lookups. Returns a map holding
	 * RESULTADO, the chosen InfoEntidad, and ERROR, the error codes from the zone lookup.
	 */
	public HashMap obtenerEGZona(Object oInfo, boolean bOutBound, 
			InterfaceSesionUsuario oSesionUsuario, String codigoPostal, String codigoMunicipio, 
			boolean admiteCentroCol, boolean paraDirecc) 
			throws SicasException, DatosException {

		if (myLog.isDebugEnabled()) myLog.debug("Inicio función obtenerEGZona");
		InterfaceInfoProceso oInfoProceso = null;
		InfoComunicaciones oInfoCom = null;
		InfoError infoError = null;
		InfoError infoAdv = null;
		InterfaceTV oIntTV = null;
		
		HashMap hRetorno = new HashMap();
		ArrayList aErrores = new ArrayList();
		if (bOutBound){
			oInfoProceso = (InterfaceInfoProceso)oInfo;
			oIntTV = oInfoProceso.getInterfaceTV();
			infoError = oInfoProceso.getMapaMsgErrores();
			infoAdv = oInfoProceso.getMapaMsgAdvertencias();
		}else{
			oInfoCom = (InfoComunicaciones)oInfo;
			oIntTV = oSesionUsuario;
		}
			  
		if (myLog.isDebugEnabled()) myLog.debug("oInfoCom" + oInfoCom);
		if (myLog.isDebugEnabled()) myLog.debug("infoError" + infoError);

		InfoEntidad hEntidadGest = null;
		try {
			// The zone list and its error codes come from obtenerEGsZona; a DatosException thrown
			// there lands in the catch below.
			Map hRes = obtenerEGsZona(oInfo, bOutBound,oSesionUsuario, codigoPostal, codigoMunicipio, admiteCentroCol);
			List lEntidadesGest = (List)hRes.get("RESULTADO");
			aErrores.addAll((List)hRes.get("ERROR"));
			if (myLog.isDebugEnabled()) myLog.debug("lEntidadesGest" + lEntidadesGest);
			// Several EGs: with DMD_VIN_INS_DOM_RES at 0, the one whose postal code matches is
			// taken, else the one whose municipality matches, else the first. With it active, the
			// list is ignored: the session user's EG is taken when paraDirecc is true, otherwise
			// the EG configured through sicas.otgadscripcio. A single EG is returned as it is.
			if ((lEntidadesGest != null)&&(lEntidadesGest.size() >= 1)) {
				if (lEntidadesGest.size() > 1){
					if (myLog.isDebugEnabled()) myLog.debug("Existe varias EGs.");
					
					if(oIntTV.getValor("DMD_VIN_INS_DOM_RES").equals("0")){ 
						if (myLog.isDebugEnabled()) myLog.debug("Parametro desactivo");
						InfoEntidad entidadPorCP = (InfoEntidad)UtilesInfo.buscaRegistro(lEntidadesGest, "CAM_SEG_ETG_CPS_COD", codigoPostal);
						if (entidadPorCP != null && !entidadPorCP.isEmpty()){
							hEntidadGest = entidadPorCP;
						}else{
							InfoEntidad entidadPorMunicipio = (InfoEntidad)UtilesInfo.buscaRegistro(lEntidadesGest, "CAM_SEG_ETG_MUN_COD", codigoMunicipio);
							if (entidadPorMunicipio != null && !entidadPorMunicipio.isEmpty()){
								hEntidadGest = entidadPorMunicipio;
							}
							else{
								hEntidadGest = (InfoEntidad)lEntidadesGest.get(0);
							}
						}
						
					}else{
						if (myLog.isDebugEnabled()) myLog.debug("Parametro activo");

						if(paraDirecc){
							// Only the id and the two codes are set here, all taken from the
							// session.
							hEntidadGest = new InfoEntidad(oSesionUsuario.getIdEntidadGestora());
							hEntidadGest.put("CAM_SEG_ETG_COD",oSesionUsuario.getCodigoEntidadGestora()); 
							hEntidadGest.put("CAM_SEG_UAG_COD",oSesionUsuario.getCodigoUAGEntidadGestora()); 
						}
						else{
							Map mapSC = obtenerOTGAdscripcio();
							hEntidadGest = new InfoEntidad((String)mapSC.get("CAM_SEG_ETG_ID"));
							hEntidadGest.put("CAM_SEG_ETG_COD",(String)mapSC.get("CAM_SEG_ETG_COD")); 
							hEntidadGest.put("CAM_SEG_UAG_COD",(String)mapSC.get("CAM_SEG_UAG_COD"));
						}
						
					}					
				}else{
					hEntidadGest = (InfoEntidad)lEntidadesGest.get(0);
				}
			} else {
				// No EG for the zone: the same two fallbacks apply, plus warning ARDEM0001 or
				// ARDEM0035 when a process object is there to receive it.
				if(paraDirecc){
					if (myLog.isDebugEnabled()) myLog.debug("No existe la EG. Retornamos la del usuario.");
					hEntidadGest = new InfoEntidad(oSesionUsuario.getIdEntidadGestora());
					hEntidadGest.put("CAM_SEG_ETG_COD",oSesionUsuario.getCodigoEntidadGestora()); 
					hEntidadGest.put("CAM_SEG_UAG_COD",oSesionUsuario.getCodigoUAGEntidadGestora()); 
					if (bOutBound) infoAdv.addError("CAM_ERR", "ARDEM0001");
				}
				else{
					if (myLog.isDebugEnabled()) myLog.debug("No existe la EG. Retornamos la otgadscripcio de sicas.conf.");
					Map mapSC = obtenerOTGAdscripcio();
					hEntidadGest = new InfoEntidad((String)mapSC.get("CAM_SEG_ETG_ID"));
					hEntidadGest.put("CAM_SEG_ETG_COD",(String)mapSC.get("CAM_SEG_ETG_COD")); 
					hEntidadGest.put("CAM_SEG_UAG_COD",(String)mapSC.get("CAM_SEG_UAG_COD"));
					if (bOutBound) infoAdv.addError("CAM_ERR", "ARDEM0035");
				}
				
			}
		} catch (Exception e) {
			myLog.error("obtenerEGZona(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, String codigoPostal, String codigoMunicipio, boolean admiteCentroCol). Excepción.\n codigoPostal:" + codigoPostal + "\n codigoMunicipio:" + codigoMunicipio + "\n admiteCentroCol:" + admiteCentroCol, e);
			// Failures become a SicasException in outbound mode and a DatosException with a fixed
			// message otherwise.
			if (bOutBound){
				aErrores.add("ERDEM0076");
				throw new SicasException(e.getMessage());
			}else{
				aErrores.add("ERROR GENERAL DATOS");
				throw new DatosException("ERROR GENERAL DATOS");
			}
			
		}
		
		// Every path that reaches this point has set hEntidadGest.
		if (myLog.isDebugEnabled()) myLog.debug("InterfaceInfoEntidad.ID_ENTIDAD" + hEntidadGest.get("CAM_SEG_ETG_ID"));
		if (myLog.isDebugEnabled()) myLog.debug("InterfaceInfoEntidad.CODIGO_ENTIDAD" + hEntidadGest.get("CAM_SEG_ETG_COD"));
		if (myLog.isDebugEnabled()) myLog.debug("InterfaceInfoEntidad.CODIGO_UAG" + hEntidadGest.get("CAM_SEG_UAG_COD"));
		
		if (myLog.isDebugEnabled()) myLog.debug("Fin función obtenerEGZona");
		hRetorno.put("RESULTADO",hEntidadGest);
		hRetorno.put("ERROR", aErrores);
		return hRetorno;
	}

	
	/**
	 * Returns a map with RESULTADO and ERROR. RESULTADO holds the EGs for codigoPostal that
	 * eliminarEGCPcompartidos keeps, with the user's own EG allowed; if none remain, it holds the
	 * EGs for municipio, unfiltered. ERROR is an error code list that stays empty on success. A
	 * SicasException is rethrown as a SicasException in outbound mode and as a DatosException
	 * otherwise.
	 */
	public HashMap obtenerEGsZona(Object oInfo, boolean bOutBound, 
			InterfaceSesionUsuario oSesionUsuario, String codigoPostal, String municipio, boolean admiteCentroCol) 
			throws SicasException, DatosException {
	
		if (myLog.isDebugEnabled()) myLog.debug("Inicio función obtenerEGsZona");
		InterfaceInfoProceso oInfoProceso = null;
		InfoError infoError = null;
		InfoComunicaciones oInfoCom = null;
		
		HashMap hRetorno = new HashMap();
		ArrayList aErrores = new ArrayList();
		
		if (bOutBound){
			oInfoProceso = (InterfaceInfoProceso)oInfo;
			infoError = oInfoProceso.getMapaMsgErrores();
		}else{
			oInfoCom = (InfoComunicaciones)oInfo;
		}
			  
		if (myLog.isDebugEnabled()) myLog.debug("oInfoCom" + oInfoCom);
		if (myLog.isDebugEnabled()) myLog.debug("infoError" + infoError);

		if (bOutBound) infoError = oInfoProceso.getMapaMsgErrores();
		Entidades entidades = new Entidades();
		
		List lEntidadesGest = null;
		try {
			// The postal-code search comes first; the municipality search is only a fallback for
			// when the filtered postal-code list is empty.
			lEntidadesGest = entidades.obtenerEGZona(codigoPostal, "DEM", admiteCentroCol, oSesionUsuario);
			if (myLog.isDebugEnabled()) myLog.debug("lEntidadesGest" + lEntidadesGest);
			lEntidadesGest = eliminarEGCPcompartidos((ArrayList)lEntidadesGest, municipio, oSesionUsuario, true);
			if (lEntidadesGest == null || lEntidadesGest.isEmpty()){
				if (myLog.isDebugEnabled()) myLog.debug("Buscamos le EG asociada al municipio");
				lEntidadesGest = entidades.obtenerEGZonaMunicipio(municipio, "DEM", admiteCentroCol, oSesionUsuario);
			}
		} catch (SicasException e) {
			myLog.error("obtenerEGsZona(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, String codigoPostal, String municipio, boolean admiteCentroCol). Excepción.\n codigoPostal:" + codigoPostal + "\n municipio:" + municipio + "\n admiteCentroCol:" + admiteCentroCol, e);
			if (bOutBound){
				aErrores.add("ERDEM0076");
				throw new SicasException(e.getMessage());
			}else{
				aErrores.add("ERROR GENERAL DATOS");
				throw new DatosException("ERROR GENERAL DATOS");
			}		
		}
		if (myLog.isDebugEnabled()) myLog.debug("Fin función obtenerEGsZona");

		hRetorno.put("RESULTADO",lEntidadesGest);
		hRetorno.put("ERROR", aErrores);
		return hRetorno;
	}

	/**
	 * Returns the data of the first id in listaIdEG whose type is 02; if none is, the data of the
	 * last id; for an empty list, null. Example: ids of types 01, 02 and 05 give the second; types
	 * 01 and 05 give the last. Any failure, including a null list, becomes a SicasException.
	 */
	public InfoEntidad obtenerUAG(ArrayList listaIdEG) throws SicasException {
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: obtenerUAG");
	
		
		InfoEntidad infoEntidad = null;
		
		try{		
			
			Entidades entidades = new Entidades();  
			boolean encontradaEG = false;
			String idEG = null;
			String tipoEG = null;
			for (int i=0; i<listaIdEG.size() && !encontradaEG; i++){
				idEG = (String)listaIdEG.get(i);
				tipoEG = entidades.obtenerTipoCentroEG(idEG);
				if (tipoEG.equalsIgnoreCase("02")){
					encontradaEG = true;
					infoEntidad = entidades.getInfoEntidad(idEG);
					break;
				}
			}
			// After a full loop, idEG holds the last id, and this fallback reads that one.
			if (idEG != null && !encontradaEG){
				infoEntidad = entidades.getInfoEntidad(idEG);
			}
			

		}catch(Exception e){
			myLog.error("obtenerUAG(ArrayList listaIdEG). Excepción.\n listaIdEG:" + listaIdEG, e);
			throw new SicasException(e.getMessage());
		}
		if (myLog.isDebugEnabled()) myLog.debug("Fin: obtenerUAG");
		return infoEntidad;
	}
	
	
	/**
	 * Keeps, in their original order, the EGs whose CAM_SEG_ETG_MUN_COD equals municipio ignoring
	 * case, plus the session user's own EG when incEGUs is true. A null list gives an empty list;
	 * the result is never null.
	 */
	private ArrayList eliminarEGCPcompartidos(ArrayList aEntGes, String municipio, InterfaceSesionUsuario oSesionUsuario, boolean incEGUs){
		
		String idEGUsua = oSesionUsuario.getIdEntidadGestora();
		
		ArrayList retorno = new ArrayList();
		if(aEntGes != null){
			for(int i=0; i<aEntGes.size(); i++){
				InfoEntidad infoAux = (InfoEntidad)aEntGes.get(i);
				String munEnt = (String)infoAux.get("CAM_SEG_ETG_MUN_COD");	
				if(munEnt!=null && munEnt.equalsIgnoreCase(municipio)){
					retorno.add(infoAux);
				}else{
					String idEG = (String)infoAux.get("CAM_SEG_ETG_ID");
					// The id is only compared for EGs located outside municipio.
					if(incEGUs && idEG.equalsIgnoreCase(idEGUsua)){
						retorno.add(infoAux);
					}
				}		
			}
		}
		return retorno;
	}
	

	/**
	 * Resolves the EG whose code is held in the sicas.otgadscripcio system property into its id,
	 * code and UAG code, stored under the same keys an InfoEntidad uses. Any failure becomes a
	 * SicasException carrying the original message.
	 */
	private Map obtenerOTGAdscripcio() throws SicasException {
		Map mapOtgAdscripcio = new HashMap();
		try {
			String idOtgAdscripcio = new String();
			Entidades entidad = new Entidades();
			String codOtgAdscripcio = System.getProperty("sicas.otgadscripcio");
			idOtgAdscripcio = entidad.obtenerIdEntidadGestora(codOtgAdscripcio);
			
			InfoEntidad iEntidad = entidad.getInfoEntidad(idOtgAdscripcio);
			String uagOtgAdscripcio = (String)iEntidad.get("CAM_SEG_UAG_COD");			

			mapOtgAdscripcio.put("CAM_SEG_ETG_ID", idOtgAdscripcio);
			mapOtgAdscripcio.put("CAM_SEG_ETG_COD", codOtgAdscripcio);
			mapOtgAdscripcio.put("CAM_SEG_UAG_COD", uagOtgAdscripcio);
			
			return mapOtgAdscripcio;
		}catch(Exception e){
			throw new SicasException(e.getMessage());
		}
	}
}

package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoError;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Conjunt de utilitats del servidor DEM per marcar i fusionar les llistes de
 * dades segons el seu estat (CAM_ESTADO).
 */
public class UtilesServidorDemSExt {

	Logger myLog = Logger.getLogger(this.getClass());
	InterfaceInfoProceso iip;
	InterfaceSesionUsuario isu;

	/**
	 * Constructor de la clase.
	 * 
	 * @param iip
	 *            Informacio del proces.
	 * @param isu 
	 * 			  objeto ISU.
	 */
	public UtilesServidorDemSExt(InterfaceInfoProceso iip,
			InterfaceSesionUsuario isu) {
		// isu is passed to every InfoError created here.
		this.iip = iip;
		this.isu = isu;
	}

	/**
	 * mergeOldListWithNewOne4ExpPro -> Preparar llistats d'experiencia
	 * professional, usant una pk composta de diversos camps
	 * @param listDataBd Llista dades orig
	 * @param listDataIn Llista dades noves
	 * @return Llista dels maps actualitzats, o llista d'errors
	 */
	public List mergeOldListWithNewOne4ExpPro(List listDataBd, List listDataIn) {
		boolean errorsFound = false;
		List retList = new ArrayList();
		List errList = new ArrayList();
		retList.addAll(listDataBd);
		for (int i = 0; i < listDataIn.size(); i++) {
			HashMap dataIn = (HashMap) listDataIn.get(i);
			String estat = getEstatOfExpProf(dataIn);
			ArrayList cam_id = getExpePrimaryKeys(estat);
			
			// The match is searched in listDataBd, not retList, so two new entries with the same
			// key in one call are both added.
			int index = existeRegistro(listDataBd, cam_id,dataIn);
			if (estat.equals("3")) {
				if (index != -1) {
					errorsFound = true;
					ArrayList valores = new ArrayList();
					valores.add(0, dataIn.get(cam_id.get(0)));
					InfoError iErr = new InfoError(isu);
					iErr.addError("ERISE0068", valores);
					errList.add(iErr);
				} else {
					// No hi ha error, afegim element a llista
					retList.add(dataIn);
				}
			} else if (estat.equals("1")
					|| estat.equals("2")) {
				// En cas de no trobar marquem error :-)
				if (index == -1) {
					//non Existeix
					errorsFound = true;
					ArrayList valores = new ArrayList();
					valores.add(0, dataIn.get(cam_id.get(0)));
					InfoError iErr = new InfoError(isu);
					if (estat.equals("1")) {
						iErr.addError("ERISE0069", valores);
					} else {
						iErr.addError("ERISE0070", valores);
					}
					errList.add(iErr);
				} else {
					// substituim l'ocurrencia existent per la nova
					retList.remove(index);
					// Removing and re-adding at the same index keeps the entry's position. The
					// index from listDataBd is valid here because retList starts as a copy of it
					// and new entries are only appended after it.
					retList.add(index, dataIn);
				}
			}
		}
		// si no hi ha error es comprova per el nombre màxim
		if (!errorsFound) {
			// The limit is checked only when every entry merged without error, and it counts the
			// whole merged list, stored entries included.
			if (isMaxNumberOfRegsExceeded(retList,"CAM_DEM_COD_OCU_DES")) {
				InfoError iErr = new InfoError(isu);
				iErr.addError("ERISE0071");
				errList.add(iErr);
				errorsFound = true;
			}
		}
		// The caller tells the outcome apart by content: InfoError objects versus data maps.
		if (errorsFound) {
			return  errList;
		} 
		return retList;

	}
	
	
	/**
	 * mergeOldListWithNewOne4ForCom -> Preparar llistats de formacio complementaria, mirant les dates
	 * @param listDataBd Llista dades orig
	 * @param listDataIn Llista dades noves
	 * @return Llista dels maps actualitzats, o llista d'errors
	 */
	public List mergeOldListWithNewOne4ForCom(List listDataBd, List listDataIn) {
		boolean errorsFound = false;
		List retList = new ArrayList();
		List errList = new ArrayList();
		retList.addAll(listDataBd);
		for (int i = 0; i < listDataIn.size(); i++) {
			HashMap dataIn = (HashMap) listDataIn.get(i);
			String estat = getEstatOfFormComp(dataIn);
			ArrayList cam_id = getFormCompPrimaryKeys(estat);
			
			int index = existeRegistro(listDataBd, cam_id,dataIn);
			if (estat.equals("3")) {
				if (index != -1) {
					errorsFound = true;
					ArrayList valores = new ArrayList();
					valores.add(0, dataIn.get(cam_id.get(0)));
					InfoError iErr = new InfoError(isu);
					iErr.addError("ERISE0068", valores);
					errList.add(iErr);
				} else {
					// No hi ha error, afegim element a llista
					retList.add(dataIn);
				}
			} else if (estat.equals("1")
					|| estat.equals("2")) {
				// En cas de no trobar marquem error :-)
				if (index == -1) {
					//non Existeix
					errorsFound = true;
					ArrayList valores = new ArrayList();
					valores.add(0, dataIn.get(cam_id.get(0)));
					InfoError iErr = new InfoError(isu);
					if (estat.equals("1")) {
						iErr.addError("ERISE0069", valores);
					} else {
						iErr.addError("ERISE0070", valores);
					}
					errList.add(iErr);
				} else {
					// substituim l'ocurrencia existent per la nova
					retList.remove(index);
					retList.add(index, dataIn);
				}
			}
		}
		// si no hi ha error es comprova per el nombre màxim
		if (!errorsFound) {
			if (isMaxNumberOfRegsExceeded(retList,"CAM_DEM_ARE_CON_COM")) {
				InfoError iErr = new InfoError(isu);
				iErr.addError("ERISE0071");
				errList.add(iErr);
				errorsFound = true;
			}
		}
		if (errorsFound) {
			return  errList;
		} 
		return retList;

	}
	
	/**
	 * updateDataListWithCamEstado -> <b>Public</b>
	 * Rep la llista d'informació del datalist i li afegeix el camp CAM_ESTADO
	 * @param dataFromIn Llista de dades noves
	 * @param dataFromBDOrig Llista de dades origens
	 * @param cam_id Identificador del camp
	 * @return List
	 */
	public List updateDataListWithCamEstado(List dataFromIn,
			List dataFromBDOrig, String cam_id) {
		List ret = new ArrayList();
		// Copy so matched entries can be removed without touching the caller's list. The maps
		// themselves are still marked in place.
		List dataFromBD = new ArrayList(dataFromBDOrig);
		for (int i = 0; i < dataFromIn.size(); i++) {
			HashMap act = (HashMap) dataFromIn.get(i);
			int index = findMapInList(dataFromBD, cam_id, (String) act
					.get(cam_id));
			// States: "3" only in the input, "0" unchanged, "1" changed, "2" only in the stored
			// list (set below).
			if (index == -1) {
				act.put("CAM_ESTADO", "3");
			} else {
				if (areMapsEqual(act, (HashMap) dataFromBD.get(index))) {
					act.put("CAM_ESTADO", "0");
				} else {
					act.put("CAM_ESTADO", "1");
				}
				// Removing the match means each stored entry pairs with at most one input entry. A
				// second input with the same id becomes "3".
				dataFromBD.remove(index);
			}
			ret.add(act);
		}
		// La resta de dataFromBD s'anyaden a la sortida
		for (int i = 0; i < dataFromBD.size(); i++) {
			HashMap act = (HashMap) dataFromBD.get(i);
			act.put("CAM_ESTADO", "2");
			ret.add(act);
		}
		return ret;
	}

	/**
	 * mergeOldListWithNewOne -> <b>Public</b> Mira la llista dels maps, i en
	 * funció del camp CAM_ESTADO que tengui afegit els tracta de una manera o
	 * una altra.
	 * 
	 * <p>
	 * La lògica serveix per insert, update i delete, i esta basada en el
	 * camp que es passa per paràmetre com a pk.
	 * <p>
	 * Comprova que no es passi del nombre màxim d'ocurrencies permeses.
	 * 
	 * @param listDataBd 
	 * 				Llista de dades obtinguda de la BD
	 * @param listDataIn 
	 * 				Llista de dades obtinguda d`entrada
	 * @param cam_id 
	 * 				Identificador del camp
	 * @return List Llistat d'informació del datalist, o llista d'errors
	 */
	public List mergeOldListWithNewOne(List listDataBd, List listDataIn,
			String cam_id) {
		List data;
		if (cam_id.equals("CAM_PK_AGR_DEM_EXP_PRO_CAM")) {
			// Experiencia professional
			data = mergeOldListWithNewOne4ExpPro(listDataBd, listDataIn);
			return data;
		}else if (cam_id.equals("CAM_PK_AGR_DEM_FOR_COM")) {
			// Formacio complementaria
			data = mergeOldListWithNewOne4ForCom(listDataBd, listDataIn);
			return data;
		} else {
			boolean errorsFound = false;
			List retList = new ArrayList();
			List errList = new ArrayList();
			// One InfoError collects every error in this branch, unlike the per-error objects of
			// the specialised merges.
			InfoError iErr = new InfoError(isu); 
			// retList holds the same map objects as listDataBd, so the putAll merge for
			// CAM_DEM_COD_OCU changes the stored map too.
			retList.addAll(listDataBd);
			for (int i = 0; i < listDataIn.size(); i++) {
				HashMap dataIn = (HashMap) listDataIn.get(i);
				// No state is inferred here, unlike the specialised merges. States other than "1",
				// "2" and "3" leave the stored entry as it is.
				String estat = (String) dataIn.get("CAM_ESTADO");
				int index = findMapInList(listDataBd, cam_id, (String) dataIn
						.get(cam_id));
				
				if (estat.equals("3")) {
					if (index != -1) {
						errorsFound = true;
						ArrayList valores = new ArrayList();
						valores.add(0, dataIn.get(cam_id));
						iErr.addError("ERISE0068", valores);
						if (errList.isEmpty())
							errList.add(iErr);
					} else {
						// No hi ha error, afegim element a llista
						retList.add(dataIn);
					}
				} else if (estat.equals("1")
						|| estat.equals("2")) {
					if (index == -1) {
						errorsFound = true;
						ArrayList valores = new ArrayList();
						valores.add(0, dataIn.get(cam_id));
						if (estat.equals("1"))
							iErr.addError("ERISE0069", valores);
						else
							iErr.addError("ERISE0070", valores);
						if (errList.isEmpty())
							errList.add(iErr);
					} else {
						// tractam l'ocurrencia segons l'estat
	
						if ("CAM_DEM_COD_OCU".equals(cam_id)) {
							// les ocupacions es completen amb les dades noves
							// en lloc de substituir-se.
							((HashMap) retList.get(index)).putAll(dataIn);
						} else {
							retList.remove(index);
							retList.add(index, dataIn);
						}
					}
				}
			}
			// si no hi ha error es comprova per el nombre màxim
			if (!errorsFound) {
				if (isMaxNumberOfRegsExceeded(retList, cam_id)) {
					iErr.addError("ERISE0071");
					errList.add(iErr);
					errorsFound = true;
				}
			}
			if (errorsFound) {
				return errList;
			} else {
				return retList;
			}		
		}
	}

	/**
	 * isMaxNumberOfRegsExceeded -> Comprova que a la llista hi hagi el màxim de
	 * "camId" que es permeten.
	 * 
	 * @param taula
	 *            Taula de dades origen
	 * @param camId
	 *            Identificador del camp
	 * @return boolean
	 */

	private boolean isMaxNumberOfRegsExceeded(List taula, String camId) {
		// Fields not listed here have no limit and always return false.
		if (camId.equals("CAM_DEM_COD_TIT"))
			return UtilesDem.validaMaximoOcurrencias(taula, 7);
		else if (camId.equals("CAM_DEM_COD_IDI"))
			return UtilesDem.validaMaximoOcurrencias(taula, 9);
		else if (camId.equals("CAM_DEM_CON_INF"))
			return UtilesDem.validaMaximoOcurrencias(taula, 11);
		else if (camId.equals("CAM_DEM_CAR_PRO"))
			return UtilesDem.validaMaximoOcurrencias(taula, 11);
		else if (camId.equals("CAM_DEM_COD_PER_CON"))
			return UtilesDem.validaMaximoOcurrencias(taula, 7);
		else if (camId.equals("CAM_DEM_TIP_VEH_DIS"))
			return UtilesDem.validaMaximoOcurrencias(taula, 5);
		else if (camId.equals("CAM_DEM_CON_ESP"))
			return UtilesDem.validaMaximoOcurrencias(taula, 11);
		else if (camId.equals("CAM_DEM_COD_OCU_DES"))
			return UtilesDem.validaMaximoOcurrencias(taula, 1000000000);
		else if (camId.equals("CAM_DEM_COD_OCU"))
			return UtilesDem.validaMaximoOcurrencias(taula, 7);
		else if (camId.equals("CAM_DEM_ARE_CON_COM"))
			return UtilesDem.validaMaximoOcurrencias(taula, 21);
		else if (camId.equals("CAM_PK_AGR_DEM_AMB_RES"))
			return UtilesDem.validaMaximoOcurrencias(taula, 26);
		else
			return false;
	}

	/**
	 * removeNullsFromMap -> Retorna una copia del map sense les entrades amb
	 * valor null o "null"
	 * 
	 * @param mapIn Map d'entrada
	 * @return HashMap sense valors nulls
	 */

	private HashMap removeNullsFromMap(Map mapIn) {
		HashMap ret = new HashMap();

		// Nomes passam al nou map les entrades amb valor no null

		Iterator it = mapIn.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object value = mapIn.get(key);
			// Drops the literal text "null" as well as real nulls.
			if ((value != null) && (!mapIn.get(key).equals("null")))
				ret.put(key, value);
		}
		return ret;
	}

	/**
	 * removeBlanksFromMap -> Retorna una copia del map amb els valors en blanc
	 * o "null" posats a null
	 * 
	 * @param mapIn  Map d'entrada
	 * @return HashMap amb els blancs a null
	 */
	private HashMap removeBlanksFromMap(Map mapIn) {
		HashMap ret = new HashMap();
		Iterator it = mapIn.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Object value = mapIn.get(key);
			// Keys are kept; only "" and "null" values become null.
			if ((value != null)
					&& (mapIn.get(key).equals("null") || mapIn.get(key).equals(
							"")))
				ret.put(key, null);
			else
				ret.put(key, value);
		}

		return ret;
	}

	/**
	 * formatInputMaps -> Rebem el que ens entrin (map o llista de maps) i
	 * todos los blancos se reemplazan por nulls.
	 * 
	 * @param objIn Map o llista d'entrada
	 * @return Objecte formatejat, o null si no es map ni llista
	 */
	public Object formatInputMaps(Object objIn) {
		if (objIn instanceof Map) {
			return removeBlanksFromMap((Map) objIn);
		} else if (objIn instanceof List) {
			List lIn = (List) objIn;
			List ret = new ArrayList();
			// Recurses into nested lists. Elements that are neither Map nor List become null, and
			// values inside a map are not recursed into.
			for (int i = 0; i < lIn.size(); i++) {
				ret.add(formatInputMaps(lIn.get(i)));
			}
			return ret;
		} else
			return null;
	}

	/**
	 * areMapsEqual -> Retorna true si els dos maps tenen les mateixes dades, ignorant els valors null i el camp CAM_ESTADO.
	 * @param mapIn1 Map 1
	 * @param mapIn2 Map 2 amb la que compara
	 * @return true si son iguals
	 */
	private boolean areMapsEqual(Map mapIn1, Map mapIn2) {
		Map map1 = removeNullsFromMap(mapIn1);
		Map map2 = removeNullsFromMap(mapIn2);
		
		// Formatejam les dates
		try {
			map1 = formatDatesInMap(map1);
			map2 = formatDatesInMap(map2);
		} catch (FechaException e1) {
			// On a bad date the comparison goes on with dates possibly left unformatted. It is
			// logged only when debug is enabled.
			if (myLog.isDebugEnabled())
				myLog.error("Excepci\u00f3 amb dates. " + e1);
		}
		
		// Retiram el camp CAM_ESTADO si es que el contenen
		if (map1.containsKey("CAM_ESTADO")) {
			map1.remove("CAM_ESTADO");
		}
		if (map2.containsKey("CAM_ESTADO")) {
			map2.remove("CAM_ESTADO");
		}
		

		// Nulls and CAM_ESTADO were removed first, so a null value and an absent key compare
		// equal.
		if (map1.size() != map2.size())
			return false;
		if (map1.equals(map2))
			return true;
		Iterator itera = map1.keySet().iterator();
		while (itera.hasNext()) {
			String key1 = (String) itera.next();
			Object val1 = map1.get(key1);
			Object val2;
			if (map2.containsKey(key1)) {
				val2 = map2.get(key1);
				if (!isEqualTo(val1, val2))
					return false;
			} else {
				return false;
			}
		}
		return true;

	}
		
	/**
	 * Igual,  que l`equals per els elements que poden arribar.		 
	 * @param val1 Primer objecte
	 * @param val2 Segon Objecte
	 * @return true si els dos objectes son iguals
	 */
	private static boolean isEqualTo(Object val1, Object val2) {
		if ((val1 instanceof List) && val2 instanceof List) {
			List lVal1 = (List) val1;
			List lVal2 = (List) val2;
			// Lists count as equal when val1 contains every element of val2. Order and repeats are
			// ignored.
			return lVal1.containsAll(lVal2);
		} else if ((val1 instanceof Map) && val2 instanceof Map) {
			Map mVal1 = (Map) val1;
			Map mVal2 = (Map) val2;
			return mVal1.equals(mVal2);
		} else {
			try {
				String sVal1;
				String sVal2;
				// A null compares as the text "null". Any non-String value makes the cast fail,
				// and the result is false.
				if (val1 == null) {
					sVal1 = "null";
				} else {
					sVal1 = (String) val1;
				}
				if (val2 == null) {
					sVal2 = "null";
				} else {
					sVal2 = (String) val2;
				}
				return sVal1.equalsIgnoreCase(sVal2);

			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * findMapInList -> Busca si en la llista esta o no repetit.
	 * 
	 * @param listDataBd Llista mapeada al maps, normalment sera la BD
	 * @param camId  Camp a buscar
	 * @param valueToFind Valor a buscar.
	 * @return -1 si no troba l'element, o l'index on es troba
	 */
	private int findMapInList(List listDataBd, String camId, String valueToFind) {
		// A null value never matches. The first entry whose field equals it, ignoring case, wins.
		if ((valueToFind == null) || (listDataBd == null)
				|| (listDataBd.isEmpty())) {
			return -1;
		} else {
			for (int i = 0; i < listDataBd.size(); i++) {
				Map act = (Map) listDataBd.get(i);
				if (act.containsKey(camId)) {
					if (valueToFind.equalsIgnoreCase((String) act.get(camId)))
						return i;
				}
			}
		}
		return -1;
	}

	/**
	 * getExpePrimaryKeys -> retorna l'array de camps per definir una pk
	 * @param estado Estat a analitzar
	 * @return ArrayList
	 */
	private ArrayList getExpePrimaryKeys(String estado) {
		ArrayList camposPK = new ArrayList();
		// Order matters: the first field's value goes into the error messages, and
		// getPKSegonsEstat drops it from the comparison for new entries.
		if (estado.equals("3")) {
			camposPK.add("CAM_DEM_COD_OCU_DES");
			camposPK.add("CAM_DEM_RAZ_SOC_EMP");
			camposPK.add("CAM_DEM_REG_COT");
			camposPK.add("CAM_DEM_PRO_COT");
			camposPK.add("CAM_DEM_NUM_SEC_COT");
			camposPK.add("CAM_DEM_TIP_EMP");
			camposPK.add("CAM_DEM_NUM_TRA");
			camposPK.add("CAM_DEM_NIV_PRO_OCU");
			camposPK.add("CAM_DEM_FEC_INI_OCU");
			camposPK.add("CAM_DEM_FEC_FIN_OCU");
			camposPK.add("CAM_DEM_TIE_PER_OCU");
			camposPK.add("CAM_DEM_CNA_EXP");
			camposPK.add("CAM_DEM_SEC_ACT");
		} else
			camposPK.add("CAM_PK_AGR_DEM_EXP_PRO_CAM");
		
		return camposPK;
	}
	/**
	 * getFormCompPrimaryKeys -> retorna l'array de camps per definir una pk
	 * @param estado Estat a analitzar
	 * @return ArrayList
	 */
	private ArrayList getFormCompPrimaryKeys(String estado) {
		ArrayList camposPK = new ArrayList();
		if (estado.equals("3")) {
			camposPK.add("CAM_DEM_ARE_CON_COM");
			camposPK.add("CAM_DEM_FEC_FIN_FOR_COM");
		} else
			camposPK.add("CAM_PK_AGR_DEM_FOR_COM");
		
		return camposPK;
	}
	
	/**
	 * formatDatesInMap  -> Formata les dates del Map
	 * @param map  Map d'intrada amb les dates
	 * @return Map
	 * @throws FechaException si l'establir la data dona
	 * error normalment quan ja es correcte o la te introduida malament
	 */
	private Map formatDatesInMap(Map map) throws FechaException {
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			// Any key containing "_FEC_" is taken as a date and rewritten in short form, so dates
			// written differently compare equal. The map is changed in place. Replacing values
			// while iterating keySet is not a structural change.
			if (key.indexOf("_FEC_") > -1) {
				Fecha f = new Fecha((String) map.get(key));
				map.put(key, f.getFechaCorta());
			}
		}
		return map;
	}

	/**
	 * existeRegistro -> Per una ocurrencia de mapes passada busca si existeix
	 * en la llista donada.
	 * @param hijas Llista de dades existents
	 * @param camposPKAll Camps a consultar per la pk
	 * @param ocurrenciaOrig Ocurrencia a buscar
	 * @return index de on es troba l'element, -1 si no el troba
	 */
	private int existeRegistro(List hijas, List camposPKAll,
			Map ocurrenciaOrig) {
		if (camposPKAll == null || camposPKAll.size() == 0) {
			return -1;
		}
		
		try {
			// Both sides are deep-cloned before formatDatesInMap, which rewrites date values in
			// place, so the caller's maps keep their original format.
			Map ocurrencia=formatDatesInMap(DeepClone.clone(ocurrenciaOrig));
			ocurrencia=removeNullsFromMap(ocurrencia);
			for (int i = 0; i < hijas.size(); i++) {
				// obtenim la llista de camps a comparar segons l'estat
				ArrayList camposPK=getPKSegonsEstat(camposPKAll, ocurrencia);
				boolean rep = true;
				// copiam l'ocurrencia existent amb les dates formatejades
				Map act = formatDatesInMap(DeepClone.clone((Map) hijas.get(i)));
				act=removeNullsFromMap(act);
				for (int k = 0; k < camposPK.size() && rep; k++) {
					String keyAct = (String) camposPK.get(k);
					// A field missing or null on both sides counts as equal. Text is compared
					// ignoring case.
					if (act.get(keyAct) == null) {
						if (ocurrencia.get(keyAct) != null) {
							rep = false;
						}
					} else {
						if (!((String) act.get(keyAct))
								.equalsIgnoreCase((String) ocurrencia.get(keyAct))) {
							rep = false;
						}
					}
				}

				if (rep) {
					return i;
				}
			}
		} catch (FechaException e) {
			if (myLog.isDebugEnabled()) {
				myLog.error("Error en format de dades. " + e);
			}
			// A date that Fecha cannot parse reports "not found". A state "3" entry is then added,
			// and a "1" or "2" entry gets ERISE0069 or ERISE0070.
			return -1;
		}

		return -1;
	}
	
	/**
	 * getPKSegonsEstat -> Per una ocurrencia de mapes passada retorna els camps de la pk segons l'estat
	 * @param camposPKAll Array de camps per formar la pk
	 * @param ocurrencia Ocurrencia a analitzar
	 * @return ArrayList
	 */
	private ArrayList getPKSegonsEstat(List camposPKAll, Map ocurrencia){
		ArrayList camposPK = new ArrayList();
		String estat=(String) ocurrencia.get("CAM_ESTADO");
		// Formation entries take their keys from their own state (inferred when CAM_ESTADO is
		// missing) and ignore camposPKAll. With
		// state "3", both CAM_DEM_ARE_CON_COM and CAM_DEM_FEC_FIN_FOR_COM are compared.
		if(ocurrencia.containsKey("CAM_DEM_ARE_CON_COM")){
			camposPK=getFormCompPrimaryKeys(getEstatOfFormComp(ocurrencia));	
		} else {
			// Mirrors getEstatOfExpProf: an entry with no state and no aggregated key is treated
			// as new.
			if ((estat==null &&(!ocurrencia.containsKey("CAM_PK_AGR_DEM_EXP_PRO_CAM")))
					|| (estat!=null && estat.equalsIgnoreCase("3"))){
				camposPK.addAll(camposPKAll);
				// The first key of camposPKAll is dropped for new entries. For experience that is
				// CAM_DEM_COD_OCU_DES, so a new entry matches a stored one on the remaining fields
				// even if that field differs. Its value is still the one reported in ERISE0068.
				camposPK.remove(0);
			} else {
				camposPK.add(camposPKAll.get(0));
			}
		}
		return camposPK;		
	}
	
	/**
	 * getEstatOfExpProf -> Si no tenim establert l`estat el poden decidir pel que tinguem.
	 * @param map Map que ens donen
	 * @return estat de l'ocurrencia
	 */
	private String getEstatOfExpProf(Map map){
		String estat = null;
		estat=(String) map.get("CAM_ESTADO");
		// Without CAM_ESTADO, an entry carrying the aggregated key is taken as an update ("1"),
		// otherwise as new ("3"). "2" is never inferred.
		if (estat == null){
			if (map.containsKey("CAM_PK_AGR_DEM_EXP_PRO_CAM"))
				estat = "1";
			else 
				estat = "3";
		}
		return estat;
	}
	
	/**
	 * getEstatOfFormComp  -> Si no tenim establert l`estat el poden decidir pel que tinguem.
	 * @param map Map que ens donen
	 * @return estat de l'ocurrencia
	 */
	private String getEstatOfFormComp(Map map){
		String estat = null;
		estat=(String) map.get("CAM_ESTADO");
		// Same rule as for experience, keyed on CAM_PK_AGR_DEM_FOR_COM.
		if (estat == null){
			if (map.containsKey("CAM_PK_AGR_DEM_FOR_COM"))
				estat = "1";
			else 
				estat = "3";
		}
		return estat;
	}
}

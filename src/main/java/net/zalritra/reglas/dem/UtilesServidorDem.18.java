package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.util.DeepClone;

import org.apache.log4j.Logger;

/**
 * Server-side helpers that build unemployment intervals from a dated history and subtract excluded
 * periods. Interval maps carry their dates as strings under CAM_DEM_FEC_INI_PER_DES and
 * CAM_DEM_FEC_FIN_PER_DES.
 */
public class UtilesServidorDem {

	static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

	//Obtenemos el desempleo computable excluyendo los intervalos: Baja(ADM) y ERE(ERE)
	private ArrayList obtenerIntervalosDesempleo(
			InterfaceTV oTV,
			TreeMap trIntervalos,
			Fecha oFecIni, 
			Fecha oFecFin)
			throws Exception {
		// Countable unemployment is the intervals from obtenerIntervalosDesempleoSinExc minus the
		// Baja intervals, then minus the ERE intervals. The second subtraction runs on the output
		// of the first, so one countable interval can be split by both. The maps in the first list
		// are modified by extraerIntervalosExcluyentes.
		if (myLog.isDebugEnabled()) {
			myLog.debug("obtenerIntervalosDesempleo");
		}

		if (myLog.isDebugEnabled()) {
			myLog.debug("Creamos los intervalos de desempleo computables (sin exclusiones)");
		}
		ArrayList aIntervalosSinExc = obtenerIntervalosDesempleoSinExc(oTV,trIntervalos,oFecIni,oFecFin);
		
		//ADM
		if (myLog.isDebugEnabled()) {
			myLog.debug("Creamos los intervalos de Baja para excluirlos de los de desempleo obtenidos");
		}
		ArrayList aIntervalosBaja = obtenerIntervalosDesempleoBaja(oTV,trIntervalos,oFecIni,oFecFin);
		
		//ERE
		if (myLog.isDebugEnabled()) {
			myLog.debug("Creamos los intervalos de ERE para excluirlos de los de desempleo obtenidos");
		}
		ArrayList aIntervalosERE = obtenerIntervalosDesempleoERE(trIntervalos,oFecIni,oFecFin);
		
		//Restamos los excluyentes al desempleo computable
		ArrayList aIntervalosSinBaja = new ArrayList();
		ArrayList aIntervalosValidos = null;
		HashMap hIntervalosSinExc = null;
		HashMap hIntervalosValidos = null;
		
		for(int i=0; i<aIntervalosSinExc.size(); i++){
			hIntervalosSinExc = (HashMap)aIntervalosSinExc.get(i);
			aIntervalosValidos = extraerIntervalosExcluyentes(hIntervalosSinExc,aIntervalosBaja);
			if(aIntervalosValidos != null && !aIntervalosValidos.isEmpty()){
				for(int k=0; k<aIntervalosValidos.size(); k++){
					hIntervalosValidos = (HashMap)aIntervalosValidos.get(k);
					aIntervalosSinBaja.add(hIntervalosValidos);
				}
			}
		}	
		if (myLog.isDebugEnabled()) {
			myLog.debug("aIntervalosSinBaja"+aIntervalosSinBaja);
		}
		ArrayList aIntervalosSinBajaNiERE = new ArrayList();
		HashMap hIntervalosSinBaja = null;
		for(int i=0; i<aIntervalosSinBaja.size(); i++){
			hIntervalosSinBaja = (HashMap)aIntervalosSinBaja.get(i);
			aIntervalosValidos = extraerIntervalosExcluyentes(hIntervalosSinBaja,aIntervalosERE);
			if(aIntervalosValidos != null && !aIntervalosValidos.isEmpty()){
				for(int k=0; k<aIntervalosValidos.size(); k++){
					hIntervalosValidos = (HashMap)aIntervalosValidos.get(k);
					aIntervalosSinBajaNiERE.add(hIntervalosValidos);
				}
			}
		}	
		if (myLog.isDebugEnabled()) {
			myLog.debug("aIntervalosSinBajaNiERE"+aIntervalosSinBajaNiERE);
		}
		
		return aIntervalosSinBajaNiERE;
	}
	
	/**
	 * Splits one countable interval around a list of exclusion intervals and returns the pieces
	 * that remain. The early exits assume the exclusions come in ascending start order; with an
	 * unsorted list the loop can stop before a later overlap is seen. The start date of
	 * intervaloComputable is rewritten in place, so the caller's map changes too. The pieces share
	 * boundary dates with the exclusion: countable 01/01–31/01 minus exclusion 10/01–20/01 gives
	 * 01/01–10/01 and 20/01–31/01.
	 */
	private ArrayList extraerIntervalosExcluyentes(HashMap intervaloComputable,ArrayList intervalosExcluyentes) throws Exception{
		if (myLog.isDebugEnabled()) {
			myLog.debug("extraerIntervalosExcluyentes");
		}
		ArrayList listaIntervalos = new ArrayList();
		
		String sFecIniCom = (String)intervaloComputable.get("CAM_DEM_FEC_INI_PER_DES");
		String sFecFinCom = (String)intervaloComputable.get("CAM_DEM_FEC_FIN_PER_DES");
		// A countable interval missing either date yields an empty list, so it disappears from the
		// result.
		if(sFecIniCom != null && sFecFinCom != null){
			//Obtenemos las fechas...
			Fecha fecIniCom = new Fecha(sFecIniCom);
			if (myLog.isDebugEnabled()) {
				myLog.debug("fecIniCom"+fecIniCom);
			}
			Fecha fecFinCom = new Fecha(sFecFinCom);
			if (myLog.isDebugEnabled()) {
				myLog.debug("fecFinCom"+fecFinCom);
			}
			HashMap hIntervalosExcluyentes = null;
			HashMap hIntervaloRes = null;
			String sFecIniExc = null;
			String sFecFinExc = null;
			Fecha fecIniExc = null;
			Fecha fecFinExc = null;
			boolean salir = false;
			boolean siguiente = true;
			
			//Recorremos los excluyentes hasta que ya no haga falta ver mas...
			for(int i=0; i<intervalosExcluyentes.size() && !salir; i++){
				if (myLog.isDebugEnabled()) {
					myLog.debug("intervaloComputable"+intervaloComputable);
				}
				hIntervalosExcluyentes = (HashMap)intervalosExcluyentes.get(i);
				if (myLog.isDebugEnabled()) {
					myLog.debug("hIntervalosExcluyentes"+hIntervalosExcluyentes);
				}
				sFecIniExc = (String)hIntervalosExcluyentes.get("CAM_DEM_FEC_INI_PER_DES");
				sFecFinExc = (String)hIntervalosExcluyentes.get("CAM_DEM_FEC_FIN_PER_DES");
				
				// Exclusions lacking either date are skipped and leave siguiente as it was.
				if(sFecIniExc != null && sFecFinExc != null){
					//Obtenemos las fechas...
					fecIniExc = new Fecha(sFecIniExc);
					if (myLog.isDebugEnabled()) {
						myLog.debug("fecIniExc"+fecIniExc);
					}
					fecFinExc = new Fecha(sFecFinExc);
					if (myLog.isDebugEnabled()) {
						myLog.debug("fecFinExc"+fecFinExc);
					}
	
					//Comprobamos intervalos...
					if( fecIniExc.comparaFechas(fecFinCom,false) >= 0){
						if (myLog.isDebugEnabled()) {
							myLog.debug("El excluyente esta despues del computable. Obtenemos el computable, si queda algo, y salimos.");
						}
						//El intervalo esta despues. Obtenemos el computable si queda algo. Salimos.
						if( fecIniExc.comparaFechas(fecFinCom,false) > 0 || fecIniCom.comparaFechas(fecFinCom,false) < 0){
							hIntervaloRes = new HashMap(intervaloComputable);
							listaIntervalos.add(hIntervaloRes);
						}
						siguiente = false;
						salir = true;
					}else if( fecFinExc.comparaFechas(fecIniCom,false) <= 0){
						if (myLog.isDebugEnabled()) {
							myLog.debug("El excluyente esta antes del computable. Miramos el siguiente.");
						}
						//El intervalo esta antes. Miramos el siguiente...
						siguiente = true;
					}else if(fecIniExc.comparaFechas(fecIniCom,false) > 0 && fecFinExc.comparaFechas(fecFinCom,false) >= 0){
						if (myLog.isDebugEnabled()) {
							myLog.debug("El excluyente solapa al computable por la fecha de fin de este. Obtenemos el computable hasta el inicio del excluyente y salimos.");
						}
						//Se sale por el final del computable. 
							//-> Obtenemos la parte del computable que queda a la izquierda. Salimos
						hIntervaloRes = new HashMap(intervaloComputable);
						hIntervaloRes.put("CAM_DEM_FEC_INI_PER_DES",fecIniCom.toString());
						hIntervaloRes.put("CAM_DEM_FEC_FIN_PER_DES",fecIniExc.toString());
						listaIntervalos.add(hIntervaloRes);
						siguiente = false;
						salir = true;
					}else if(fecIniExc.comparaFechas(fecIniCom,false) <= 0 && fecFinExc.comparaFechas(fecFinCom,false) < 0){
						if (myLog.isDebugEnabled()) {
							myLog.debug("El excluyente solapa al computable por la fecha de inicio de este. Cambiamos el inicio del computable por el fin del excluyente y miramos el siguiente.");
						}
						//Se sale por arriba del computable.
							//-> Obtenemos la parte del computable que queda a la derecha.
						fecIniCom = new Fecha(fecFinExc.toString());
						// The rest of the countable now starts where the exclusion ends. The next
						// exclusion is compared against this new start, not the original one.
						intervaloComputable.put("CAM_DEM_FEC_INI_PER_DES",fecIniCom.toString());
						siguiente = true;
					}else if(fecIniExc.comparaFechas(fecIniCom,false) > 0 && fecFinExc.comparaFechas(fecFinCom,false) < 0){
						if (myLog.isDebugEnabled()) {
							myLog.debug("El excluyente esta totalmente incluido en el computable, pero con al menos un dia que no por cada lado. Obtenemos el computable hasta la fecha de inicio del excluyente. Cambiamos el inicio del computable por el fin del excluyente y miramos el siguiente.");
						}
						//El Excluyente esta totalmente en medio.
							//-> Obtenemos la primera parte del computable. 
						hIntervaloRes = new HashMap(intervaloComputable);
						hIntervaloRes.put("CAM_DEM_FEC_INI_PER_DES",fecIniCom.toString());
						hIntervaloRes.put("CAM_DEM_FEC_FIN_PER_DES",fecIniExc.toString());
						listaIntervalos.add(hIntervaloRes);
						//-> Editamos el computable para sacar la segunda parte restante.
						fecIniCom = new Fecha(fecFinExc.toString());
						intervaloComputable.put("CAM_DEM_FEC_INI_PER_DES",fecIniCom.toString());
						siguiente = true;
					}else {
						if (myLog.isDebugEnabled()) {
							myLog.debug("El computable esta totalmente incluido en el excluyente. No obtenemos este computable y salimos.");
						}
						//El Computable esta totalmente en medio.
							//-> No obtenemos el computable.
						//Salimos, ya no hace falta ver mas excluyentes.
						siguiente = false;
						salir = true;
						
					}
				}//FIN - IF - sFecIniExc != null...
			}//FIN - FOR
			
			// Also true when the exclusion list is empty or no exclusion had both dates. In that
			// case the countable is returned with its current start.
			if(siguiente){
				hIntervaloRes = new HashMap(intervaloComputable);
				//Lo que queda del computable no solapa con ningun excluyente, por eso lo guardamos
				hIntervaloRes.put("CAM_DEM_FEC_INI_PER_DES",fecIniCom.toString());
				listaIntervalos.add(hIntervaloRes);
			}
		}//FIN - IF - sFecIniCom != null...
		
		if (myLog.isDebugEnabled()) {
			myLog.debug("listaIntervalos"+listaIntervalos);
		}
		return listaIntervalos;
	}
	
	//Obtenemos el desempleo sin excluir los intervalos: Baja(ADM) y ERE(ERE)
	private ArrayList obtenerIntervalosDesempleoSinExc(
			InterfaceTV oTV,
			TreeMap trIntervalos,
			Fecha oFecIni, 
			Fecha oFecFin)
			throws Exception {
		// Builds intervals from the history in trIntervalos, walked in key order. An interval
		// opens on tipo '02' or '03' and closes at the date of the next '01'. A change between
		// '02' and '03' while an interval is open does not close it. Opening dates before oFecIni
		// are moved up to oFecIni.
		if (myLog.isDebugEnabled()) {
			myLog.debug("obtenerIntervalosDesempleoSinExc");
		}

		// Pasos a seguir.
		// 1.- Obtener situaciones laborales en las que han estado
		// 1.1.-Recogeremos todas aquellas situaciones que sean '02' o '03'
		// (tabla TCTSITLA)
		// 2.- Ver en qué momento pasaron a la situación no válida ('01').
		// 3.- Cuando estén en la situación válida --> Momento inicial
		// 4.- Cuando pasen a la situación no válida --> Momento final
		// 5.- Obtener los intervalos

		ArrayList aIntervalosSinExc = new ArrayList();
		int suma = 0;
		HashMap hIntervalos = new HashMap();
		String estadoSitLabAnt = "";
		Fecha oFecTmp = null;
		boolean existeFecIni = false;
		String descSit = "";
		String clave = null;
		HashMap hHistResTmp = null;
		Fecha oFec = null;
		String sTipo = null;
		TreeMap trIntervalosOrd = null;
		HashMap hIntTmp = null;
		Fecha fecIni = null;
		Fecha fecFin = null;
		
		existeFecIni = false;
		for (Iterator it = trIntervalos.keySet().iterator(); it.hasNext();) {
			clave = (String) it.next();
			if (myLog.isDebugEnabled()) {
				myLog.debug("*** Clave *** --> " + clave);
			}
			hHistResTmp = (HashMap) trIntervalos.get(clave);
			if (myLog.isDebugEnabled()) {
				myLog.debug("Datos" + hHistResTmp);
			}
			oFec = (Fecha) hHistResTmp.get("fecha");
			sTipo = (String) hHistResTmp.get("tipo");
			// Se ha encontrado la fecha de inicio y seguimos buscando corte...
			if (existeFecIni) {
				// Ahora solo interesa buscar fecha de fin si la situación actual
				// es válida
				if (sTipo.equals("01")) {
					// 5.- Ya hemos encontrado el final del periodo,
					// agregamos el elemento al array
					existeFecIni = false;

					/*
					 * Comprobamos si la fecha que pasamos ha sido ya consumida.
					 * */
					if(oFec != null && oFec.comparaFechas(oFecIni, false) >= 0){
						// Reached only when the closing date is on or after oFecIni; an interval
						// that closed before the period is discarded. estadoSitLabAnt is still
						// updated below either way.
						hIntervalos.put("CAM_DEM_FEC_FIN_PER_DES", oFec.toString());
						if (estadoSitLabAnt != null && (estadoSitLabAnt.equals("02") || estadoSitLabAnt.equals("03"))) {
							descSit = oTV.getElemento("TCTSITLA", estadoSitLabAnt, "");
						} else {
							descSit = "";
						}
						hIntervalos.put("CAM_DEM_TIP_PER", descSit);
						hIntervalos.put("CAM_DEM_TIE_DES", Integer.toString(suma));
						hIntervalos.put("TXT_INS_HIS", "0");
						aIntervalosSinExc.add(DeepClone.clone(hIntervalos));
					}
					estadoSitLabAnt = sTipo;
				}
			} else {// Se busca fecha de inicio...
				oFecTmp = oFec;

				// Si la fecha del histórico es inferior a la fecha de
				// inicio, tomar la fecha de inicio
				if (oFecIni != null && oFec.comparaFechas(oFecIni, false) < 0) {
					oFecTmp = oFecIni;
				}

				if (sTipo.equals("02") || sTipo.equals("03")) {

					existeFecIni = true;
					hIntervalos.put("CAM_DEM_FEC_INI_PER_DES", oFecTmp
							.toString());
					// The code stored here is replaced by the TCTSITLA description when the
					// interval closes.
					hIntervalos.put("CAM_DEM_TIP_PER", sTipo);
					estadoSitLabAnt = sTipo;
				}
			}
		}// Fin de for

		// Es importante hacer la comprobación del final del bucle, porque si
		// una situación válida se prolonga hasta el final de todas las
		// situaciones...
		if (existeFecIni) {

			// An interval still open after the last history entry is closed at oFecFin. If it
			// starts after oFecFin, it is dropped.
			String fecIniPerAux = (String)hIntervalos.get("CAM_DEM_FEC_INI_PER_DES");
			Fecha fecIniPerAuxF = new Fecha(fecIniPerAux);
			
			if(fecIniPerAuxF != null && fecIniPerAuxF.comparaFechas(oFecFin,false) <= 0){
				hIntervalos.put("CAM_DEM_FEC_FIN_PER_DES", oFecFin.toString());
	
				if (estadoSitLabAnt != null && (estadoSitLabAnt.equals("02") || estadoSitLabAnt.equals("03"))) {
					descSit = oTV.getElemento("TCTSITLA", estadoSitLabAnt, "");
				} else {
					descSit = "";
				}
	
				hIntervalos.put("CAM_DEM_TIP_PER", descSit);
				hIntervalos.put("CAM_DEM_TIE_DES", new Integer(suma).toString());
				hIntervalos.put("TXT_INS_HIS", "0");
				aIntervalosSinExc.add(DeepClone.clone(hIntervalos));
			}
		}

		// Ordenamos el array de intervalos...
		trIntervalosOrd = new TreeMap();
		hIntTmp = null;
		fecIni = null;
		fecFin = null;
		// Re-sorts by a TreeMap key built from start and end. Intervals that produce the same key
		// collapse to the last one put.
		for (int i = 0; i < aIntervalosSinExc.size(); i++) {
			hIntTmp = (HashMap) aIntervalosSinExc.get(i);
			fecIni = new Fecha((String)hIntTmp.get("CAM_DEM_FEC_INI_PER_DES"));
			// Time fields are cleared before the key is built, so entries differing only in time
			// build their keys from the same values.
			fecIni.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
			fecFin = new Fecha((String)hIntTmp.get("CAM_DEM_FEC_FIN_PER_DES"));
			fecFin.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
			clave = montaClaveTreeMapFecha(fecIni)
					+ montaClaveTreeMapFecha(fecFin);
			trIntervalosOrd.put(clave, DeepClone.clone(hIntTmp));
		}

		ArrayList aIntervalosOrdSinExc = new ArrayList();
		for (Iterator it = trIntervalosOrd.keySet().iterator(); it.hasNext();) {
			clave = (String) it.next();
			hIntTmp = (HashMap) trIntervalosOrd.get(clave);
			aIntervalosOrdSinExc.add(hIntTmp);
		}
		aIntervalosSinExc = new ArrayList(aIntervalosOrdSinExc);

		if (myLog.isDebugEnabled()) {
			myLog.debug("Los intervalos sin exclusiones (ordenados) son" + aIntervalosSinExc);
		}

		return aIntervalosSinExc;
	}//FIN - FUNC - obtenerIntervalosDesempleoSinExc
	
	
	
	//Obtenemos el desempleo de los intervalos: Baja(ADM)
	private ArrayList obtenerIntervalosDesempleoBaja(
			InterfaceTV oTV,
			TreeMap trIntervalos,
			Fecha oFecIni, 
			Fecha oFecFin)
			throws Exception {
		// Same walk as obtenerIntervalosDesempleoSinExc, with 'B' opening an interval and 'A'
		// closing it. Descriptions come from TCOSITDE.
		if (myLog.isDebugEnabled()) {
			myLog.debug("obtenerIntervalosDesempleoBaja");
		}

		// Pasos a seguir.
		// 1.- Obtener situaciones administrativas en las que han estado
		// 1.1.-Recogeremos todas aquellas situaciones que sean 'B'
		// (tabla TCOSITDE)
		// 2.- Ver en qué momento pasaron a la situación 'A'.
		// 3.- Cuando estén en la situación 'B' --> Momento inicial
		// 4.- Cuando pasen a la situación 'A' --> Momento final
		// 5.- Obtener los intervalos

		ArrayList aIntervalosBaja = new ArrayList();
		int suma = 0;
		HashMap hIntervalos = new HashMap();
		String estadoSitAdmAnt = "";
		Fecha oFecTmp = null;
		boolean existeFecIni = false;
		String descSit = "";
		String clave = null;
		HashMap hHistResTmp = null;
		Fecha oFec = null;
		String sTipo = null;
		TreeMap trIntervalosOrd = null;
		HashMap hIntTmp = null;
		Fecha fecIni = null;
		Fecha fecFin = null;
		
		existeFecIni = false;
		for (Iterator it = trIntervalos.keySet().iterator(); it.hasNext();) {
			clave = (String) it.next();
			if (myLog.isDebugEnabled()) {
				myLog.debug("*** Clave *** --> " + clave);
			}
			hHistResTmp = (HashMap) trIntervalos.get(clave);
			if (myLog.isDebugEnabled()) {
				myLog.debug("Datos" + hHistResTmp);
			}
			oFec = (Fecha) hHistResTmp.get("fecha");
			sTipo = (String) hHistResTmp.get("tipo");
			// Se ha encontrado la fecha de inicio y seguimos buscando corte...
			if (existeFecIni) {
				// Ahora solo interesa buscar fecha de fin si la situación actual
				// es 'A'
				if (sTipo.equals("A")) {
					// 5.- Ya hemos encontrado el final del periodo,
					// agregamos el elemento al array
					existeFecIni = false;
					
					/*
					 * Comprobamos si la fecha que pasamos ha sido ya consumida.
					 * */
					if(oFec != null && oFec.comparaFechas(oFecIni, false) >= 0){
					
						hIntervalos.put("CAM_DEM_FEC_FIN_PER_DES", oFec.toString());
						if (estadoSitAdmAnt != null && estadoSitAdmAnt.equals("B")) {
							descSit = oTV.getElemento("TCOSITDE", estadoSitAdmAnt, "");
						} else {
							descSit = "";
						}
						hIntervalos.put("CAM_DEM_TIP_PER", descSit);
						hIntervalos.put("CAM_DEM_TIE_DES", Integer.toString(suma).toString());
						hIntervalos.put("TXT_INS_HIS", "0");
						aIntervalosBaja.add(DeepClone.clone(hIntervalos));
					}
					estadoSitAdmAnt = sTipo;
				}
			} else {// Se busca fecha de inicio...
				oFecTmp = oFec;

				// Si la fecha del histórico es inferior a la fecha de
				// inicio, tomar la fecha de inicio
				if (oFecIni != null && oFec.comparaFechas(oFecIni, false) < 0) {
					oFecTmp = oFecIni;
				}

				if (sTipo.equals("B")) {
					existeFecIni = true;
					hIntervalos.put("CAM_DEM_FEC_INI_PER_DES", oFecTmp.toString());
					hIntervalos.put("CAM_DEM_TIP_PER", sTipo);
					estadoSitAdmAnt = sTipo;
				}
			}
		}// Fin de for

		// Es importante hacer la comprobación del final del bucle, porque si
		// una situación de baja se prolonga hasta el final de todas las
		// situaciones...
		if (existeFecIni) {

			String fecIniPerAux = (String)hIntervalos.get("CAM_DEM_FEC_INI_PER_DES");
			Fecha fecIniPerAuxF = new Fecha(fecIniPerAux);
			
			if(fecIniPerAuxF != null && fecIniPerAuxF.comparaFechas(oFecFin,false) <= 0){
				hIntervalos.put("CAM_DEM_FEC_FIN_PER_DES", oFecFin.toString());
	
				if (estadoSitAdmAnt != null && estadoSitAdmAnt.equals("B")) {
					descSit = oTV.getElemento("TCOSITDE", estadoSitAdmAnt, "");
				} else {
					descSit = "";
				}
	
				hIntervalos.put("CAM_DEM_TIP_PER", descSit);
				hIntervalos.put("CAM_DEM_TIE_DES", new Integer(suma).toString());
				hIntervalos.put("TXT_INS_HIS", "0");
				aIntervalosBaja.add(DeepClone.clone(hIntervalos));
			}
		}

		// Ordenamos el array de intervalos...
		trIntervalosOrd = new TreeMap();
		hIntTmp = null;
		fecIni = null;
		fecFin = null;
		for (int i = 0; i < aIntervalosBaja.size(); i++) {
			hIntTmp = (HashMap) aIntervalosBaja.get(i);
			fecIni = new Fecha((String)hIntTmp.get("CAM_DEM_FEC_INI_PER_DES"));
			fecIni.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
			fecFin = new Fecha((String)hIntTmp.get("CAM_DEM_FEC_FIN_PER_DES"));
			fecFin.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
			clave = montaClaveTreeMapFecha(fecIni)
					+ montaClaveTreeMapFecha(fecFin);
			trIntervalosOrd.put(clave, DeepClone.clone(hIntTmp));
		}

		ArrayList aIntervalosOrdBaja = new ArrayList();
		for (Iterator it = trIntervalosOrd.keySet().iterator(); it.hasNext();) {
			clave = (String) it.next();
			hIntTmp = (HashMap) trIntervalosOrd.get(clave);
			aIntervalosOrdBaja.add(hIntTmp);
		}
		aIntervalosBaja = new ArrayList(aIntervalosOrdBaja);

		if (myLog.isDebugEnabled()) {
			myLog.debug("Los intervalos de baja (ordenados) son" + aIntervalosBaja);
		}

		return aIntervalosBaja;
	}//FIN - FUNC - obtenerIntervalosDesempleoBaja
	

}

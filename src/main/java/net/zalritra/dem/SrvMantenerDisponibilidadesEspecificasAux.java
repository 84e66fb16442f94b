/*
 * Translates error flags stored on an availability record into message codes on the process
 * object's error map, one code per known flag present.
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoDispEsp;
import net.obj.InfoError;

public class SrvMantenerDisponibilidadesEspecificasAux {

	/**
	 * Flags other than the three listed are ignored; each present flag adds its code once, in
	 * HashMap iteration order.
	 */
	public void addErroresPantalla (InfoDispEsp oInfoDispEsp, InterfaceInfoProceso ip) {

		Map mapaErrores = new HashMap();
		InfoError oInfoError = ip.getMapaMsgErrores();

		mapaErrores.put("NO_EXISTE_ENT","ERDEM0201");
		mapaErrores.put("EXISTE_ENT","ERDEM0202");
		mapaErrores.put("DISPONI_YA_EXISTE","ERDEM0292");

		Iterator iterador = mapaErrores.keySet().iterator();
		while (iterador.hasNext()) {
			Object clave = iterador.next();
			if (oInfoDispEsp.getErrores().contains(clave)) {
				oInfoError.addError((String)mapaErrores.get(clave));
			}
		}
	}

}

/*
 * Turns result codes in a record's ERRORES list into screen messages on the process info:
 * NO_EXISTE_ENT adds ERDEM0201 and EXISTE_ENT adds ERDEM0202.
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.interfaces.InterfaceInfoProceso;

public class SrvMantenerParametrosRenovacionAux {
	
	public void addErroresPantalla(HashMap oInfoParaReno, InterfaceInfoProceso ip){
		Map mapaErrores = new HashMap();
		mapaErrores.put("NO_EXISTE_ENT","ERDEM0201");
		mapaErrores.put("EXISTE_ENT","ERDEM0202");		
		// A null record or missing list adds nothing, other codes are ignored, and each known code
		// adds at most one message even if repeated.
		List errores = oInfoParaReno == null ? null : (List) oInfoParaReno.get("ERRORES");
		Iterator iterador = mapaErrores.keySet().iterator();
		while (errores != null && iterador.hasNext()) {
			Object clave = iterador.next();
			if (errores.contains(clave)) {
				ip.getMapaMsgErrores().addError((String)mapaErrores.get(clave));
			}
		}
	}

}

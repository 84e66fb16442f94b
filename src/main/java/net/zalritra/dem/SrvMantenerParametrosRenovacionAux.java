package net.zalritra.dem;

import java.util.HashMap;
import java.util.Map;

import net.interfaces.InterfaceInfoProceso;

public class SrvMantenerParametrosRenovacionAux {
	
	/**
	 * Called with the result of modify, create or delete. oInfoParaReno may be null after a failed
	 * create.
	 */
	public void addErroresPantalla(HashMap oInfoParaReno, InterfaceInfoProceso ip){
		Map mapaErrores = new HashMap();
		mapaErrores.put("NO_EXISTE_ENT","ERDEM0201");
		mapaErrores.put("EXISTE_ENT","ERDEM0202");		
		
	}

}

package net.zalritra.reglas.dem.serveis;

import java.util.Map;

import net.obj.InfoSerRecServer;

/**
 * Contract for a service action: it runs the action and returns its result map.
 */
public interface ServeisI{

	/**
	 * Acciones para realizar servicios
	 * 
	 */
	public Map realizaAccion();
	
	/**
	 * Obtiene el servicio
	 */
	public InfoSerRecServer getServei();
}

package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;

import net.intermediacion.clases.DatosException;

/**
 * Interface implemented per les classes de validacio associades als serveis de demanda
 * 
 */
public interface ValidacioServeisDemI {

  /**
   * <pre>
   * executaValidacio: Executa la validacio
   * </pre>
   * 
   * @param errores
   *          {@link List} errors que es produexen
   * @return boolean
   * @throws DatosException
   */
  public boolean executaValidacio(List errores) throws DatosException;

}

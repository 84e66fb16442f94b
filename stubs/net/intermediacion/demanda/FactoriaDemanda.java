// Stand-in for the factory that hands out the demand data tier's facade (an EJB lookup in production).
package net.intermediacion.demanda;

import net.util.SicasException;

public class FactoriaDemanda {
  public static EJBFachadaDemanda getFachadaDemanda() throws SicasException {
    return new EJBFachadaDemanda();
  }
}

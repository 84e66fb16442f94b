// Stand-in for the factory that hands out the job offer data tier's facade (an EJB lookup in production).
package net.intermediacion.oferta;

import java.rmi.RemoteException;
import net.util.SicasException;

public class FactoriaOferta {
  public static EJBFachadaOferta getFachadaOferta() throws SicasException, RemoteException {
    return new EJBFachadaOferta();
  }
}

// Stand-in for the factory that hands out the natural person data tier's facade (an EJB lookup in production).
package net.intermediacion.personaFisica;

import java.rmi.RemoteException;
import net.util.SicasException;

public class FactoriaPersonaFisica {
  public static EJBFachadaPersonaFisica getFachadaPfs() throws SicasException, RemoteException {
    return new EJBFachadaPersonaFisica();
  }
}

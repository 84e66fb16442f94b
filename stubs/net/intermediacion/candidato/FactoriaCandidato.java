// Stand-in for the factory that hands out the candidate data tier's facade (an EJB lookup in production).
package net.intermediacion.candidato;

import java.rmi.RemoteException;
import net.util.SicasException;

public class FactoriaCandidato {
  public static FachadaCandidato getFachadaCandidato() throws SicasException, RemoteException {
    return new FachadaCandidato();
  }
}

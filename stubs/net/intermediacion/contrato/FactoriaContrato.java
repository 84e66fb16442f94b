// Stand-in for the factory that hands out the contract data tier's facade (an EJB lookup in production).
package net.intermediacion.contrato;

import java.rmi.RemoteException;
import net.util.SicasException;

public class FactoriaContrato {
  public static EJBFachadaContrato getFachadaContrato() throws SicasException, RemoteException {
    return new EJBFachadaContrato();
  }
}

// Stand-in for the job offer data tier's session facade: offers, local and from the national system (database).
package net.intermediacion.oferta;

import java.rmi.RemoteException;
import java.util.List;
import javax.ejb.RemoveException;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoOfe;
import net.util.SicasException;

public class EJBFachadaOferta {
  public InfoOfe consultaRemotaOferta(InterfaceSesionUsuario isu, String codAutonomia, String anyOferta, String numSecOferta) throws DatosException, RemoteException, SicasException {
    throw new UnsupportedOperationException("EJBFachadaOferta.consultaRemotaOferta");
  }

  public boolean existeOfeConDisponibilidadEspecifica(InterfaceSesionUsuario isu, String codDispEsp) {
    throw new UnsupportedOperationException("EJBFachadaOferta.existeOfeConDisponibilidadEspecifica");
  }

  public InfoOfe getDatosMinimos(InterfaceSesionUsuario isu, String ofeSec) throws FechaException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaOferta.getDatosMinimos");
  }

  public InfoOfe getDatosPrincipales(InterfaceSesionUsuario isu, String ofeSec) throws FechaException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaOferta.getDatosPrincipales");
  }

  public String getIdentificador(InterfaceSesionUsuario isu, String codAutonomia, String anyOferta, String numSecOferta) throws FechaException, RemoteException {
    throw new UnsupportedOperationException("EJBFachadaOferta.getIdentificador");
  }

  public List getOfertasMap(InterfaceSesionUsuario isu, List lista, String modulo, String proceso) {
    throw new UnsupportedOperationException("EJBFachadaOferta.getOfertasMap");
  }

  /** Releases the facade; the stand-in holds no resources. */
  public void remove() throws RemoteException, RemoveException {
  }
}

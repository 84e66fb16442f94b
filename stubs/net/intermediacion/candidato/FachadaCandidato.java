// Stand-in for the candidate data tier's session facade: a demand's candidacies to job offers (database).
package net.intermediacion.candidato;

import java.rmi.RemoteException;
import java.util.List;
import javax.ejb.RemoveException;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoCandidato;
import net.obj.InfoList;
import net.util.SicasException;

public class FachadaCandidato {
  public List consultaCandidatosDemanda(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, String idEntGestReg, String situacionRel, String resultadoRel, String tipoOferta) {
    throw new UnsupportedOperationException("FachadaCandidato.consultaCandidatosDemanda");
  }

  public List consultaCandidatosDemandaNif(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc, String fechaIni, String fechaFin, String tipoOferta) {
    throw new UnsupportedOperationException("FachadaCandidato.consultaCandidatosDemandaNif");
  }

  public InfoList consultaCandidatosDemandaRemota(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc) throws DatosException, RemoteException, SicasException {
    throw new UnsupportedOperationException("FachadaCandidato.consultaCandidatosDemandaRemota");
  }

  public boolean consultaCandidatosRechazo(InterfaceSesionUsuario isu, String tipoDoc, String numDoc, String letDoc) {
    throw new UnsupportedOperationException("FachadaCandidato.consultaCandidatosRechazo");
  }

  public InfoCandidato getDatosPrincipales(InterfaceSesionUsuario isu, String ofeSec, String perCod) throws FechaException, RemoteException {
    throw new UnsupportedOperationException("FachadaCandidato.getDatosPrincipales");
  }

  public int getNumDisponibilidadesNegativas(InterfaceSesionUsuario isu, String perCod, String fecUltModDatCur) {
    throw new UnsupportedOperationException("FachadaCandidato.getNumDisponibilidadesNegativas");
  }

  public List obtenerOfertasCandidatosSinContactar(InterfaceSesionUsuario isu, String numDoc, String letDoc, String tipoDoc) throws DatosException {
    throw new UnsupportedOperationException("FachadaCandidato.obtenerOfertasCandidatosSinContactar");
  }

  /** Releases the facade; the stand-in holds no resources. */
  public void remove() throws RemoteException, RemoveException {
  }
}

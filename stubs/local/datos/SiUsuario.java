// Stand-in for the data tier's user record (one user, or none) and its tutor assignments.
package local.datos;

import java.math.BigDecimal;
import java.util.ArrayList;
import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoMensaje;
import net.obj.InfoUsuario;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;

public class SiUsuario {
  public SiUsuario() {
  }

  public SiUsuario(BigDecimal idUsuario) throws ItinerarisException {
    throw new UnsupportedOperationException("SiUsuario.<init>");
  }

  public int borrarTutorsExpirats(ArrayList relacioTutors, InfoMensaje infoMensaje, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("SiUsuario.borrarTutorsExpirats");
  }

  public Long consultaIdPerDni(String tipDoc, String numDoc, String letDoc) throws ItinerarisException {
    throw new UnsupportedOperationException("SiUsuario.consultaIdPerDni");
  }

  public ArrayList consultaTutorsExpirats() {
    throw new UnsupportedOperationException("SiUsuario.consultaTutorsExpirats");
  }

  public ArrayList consultaTutorsQExpiren(int dies) {
    throw new UnsupportedOperationException("SiUsuario.consultaTutorsQExpiren");
  }

  public InfoUsuario getInfoBase() throws ItinerarisException {
    throw new UnsupportedOperationException("SiUsuario.getInfoBase");
  }
}

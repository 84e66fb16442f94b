// Stand-in for the demand module's public services server: inscription, modification and situation change on behalf of other systems.
package net.servicios.pub.servidor;

import java.util.Map;
import javax.ejb.SessionContext;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;

public class SrvServiciosDem {
  private final InterfaceInfoProceso iip;
  private final InterfaceSesionUsuario isu;
  private final SessionContext sc;

  public SrvServiciosDem(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc) {
    this.iip = iip;
    this.isu = isu;
    this.sc = sc;
  }

  public Map cambioSituacionAdministrativa(Map data) {
    throw new UnsupportedOperationException("SrvServiciosDem.cambioSituacionAdministrativa");
  }

  public Map consultaDemPerModificacio(String perCod, String tipoDoc, String numDoc, String letDoc) {
    throw new UnsupportedOperationException("SrvServiciosDem.consultaDemPerModificacio");
  }

  public Map inscripcionDemABR(Map data) {
    throw new UnsupportedOperationException("SrvServiciosDem.inscripcionDemABR");
  }

  public Map modifDemAltresCamps(Map mapAltresCamps, Map mConsDem, Map mNiv) {
    throw new UnsupportedOperationException("SrvServiciosDem.modifDemAltresCamps");
  }
}

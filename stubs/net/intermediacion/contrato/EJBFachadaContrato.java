// Stand-in for the contract data tier's session facade: the contracts of a person (database).
package net.intermediacion.contrato;

import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoContrato;

public class EJBFachadaContrato {
  public InfoContrato consultaUltimoContratoDemanda(InterfaceSesionUsuario isu, String perCod) {
    throw new UnsupportedOperationException("EJBFachadaContrato.consultaUltimoContratoDemanda");
  }
}

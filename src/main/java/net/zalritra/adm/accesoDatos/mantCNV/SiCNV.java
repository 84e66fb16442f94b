package net.zalritra.adm.accesoDatos.mantCNV;

import local.seguridad.InterfaceSesionUsuario;

/** Acceso a datos de los convenios (CNV). */
public class SiCNV {

  /** Indica si el colectivo específico está admitido en el convenio. */
  public boolean validaCodigoColectivoEspecifico(String codiEspf, Integer conveniId, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("SiCNV.validaCodigoColectivoEspecifico");
  }
}

package net.zalritra.adm.accesoDatos.mantRegFact;

import net.obj.InfoMantRegFact;

/** Acceso a datos del registro de facturación de acciones sobre demandas. */
public class SiRegFact {

  /**
   * Regla de facturación de la modificación del CV para la entidad gestora ADM_AF_COD_ETG, o
   * null si no la hay.
   */
  public InfoMantRegFact accHabModCV(InfoMantRegFact oInfoMantRegFact) {
    throw new UnsupportedOperationException("SiRegFact.accHabModCV");
  }

  /** Da de alta el registro de facturación; null si no se ha podido grabar. */
  public InfoMantRegFact altaRegDemFact(InfoMantRegFact oInfoMantRegFact) {
    throw new UnsupportedOperationException("SiRegFact.altaRegDemFact");
  }
}

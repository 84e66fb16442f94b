package net.zalritra.adm.accesoDatos.mantBC;

import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoMantBC;

/** Acceso a datos de las bolsas de centro (BC). El filtro llega en datos(0) bajo "oInfoMantBC". */
public class SiBC {

  /** Datos de la bolsa de centro, con sus entidades asociadas (AGR_ADM_BC...). */
  public InfoMantBC consultaBC(InterfaceInfoProceso ipBC, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("SiBC.consultaBC");
  }

  /**
   * Datos de la bolsa de centro para su modificación, con sus listas de valores (discapacidad,
   * ...) ordenadas por el campo indicado, o en el orden por defecto si es null.
   */
  public InfoMantBC modifConsultaBC(InterfaceInfoProceso ipBC, InterfaceSesionUsuario isu, String campoOrden) {
    throw new UnsupportedOperationException("SiBC.modifConsultaBC");
  }
}

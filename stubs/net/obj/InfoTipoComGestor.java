// Stand-in for the framework's communication type of the communications manager: the medium (GCC_ID) and the subsystem that sends it.
package net.obj;

public class InfoTipoComGestor extends InfoBase {
  public String getIdMedioComunicacion() {
    return getString("CAM_GCC_ID");
  }

  public void setIdMedioComunicacion(String id) {
    put("CAM_GCC_ID", id);
  }

  public String getSubsistemaComunicacion() {
    return getString("CAM_GCC_SUB");
  }
}

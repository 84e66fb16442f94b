// Stand-in for the framework's tutor assignment of a protected-collective demand: a map keyed CAM_DEM_TCP_...
package net.obj;

import java.util.Map;

import net.intermediacion.clases.fecha.Fecha;

public class InfoTutorDemColProtegit extends InfoBase {
  public Map getInfo() {
    return this;
  }

  public void setInfo(Map datos) {
    if (datos != null) putAll(datos);
  }

  public Long getIdTutor() {
    return getLong("CAM_DEM_TCP_ID_TUT");
  }

  public void setIdEtgTutor(Long id) {
    put("CAM_DEM_TCP_ETG_ID_TUT", id);
  }

  public void setDataInici(Fecha fecha) {
    putFecha("CAM_DEM_TCP_DAT_INI", fecha);
  }

  public void setUsuariAsignacioTutor(Long usuari) {
    put("CAM_DEM_TCP_USR_ASI", usuari);
  }
}

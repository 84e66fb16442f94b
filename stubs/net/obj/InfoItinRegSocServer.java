// Stand-in for the framework's itinerary register configuration (one itinerary code of the region): a map keyed CAM_ITI_... with its automatic-load (CAM_ITS_...) and relation (CAM_ITR_...) service rows.
package net.obj;

import java.util.ArrayList;
import java.util.Map;

import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;

public class InfoItinRegSocServer extends InfoBase {
  public InfoItinRegSocServer() {
  }

  public InfoItinRegSocServer(Map info) {
    super(info);
  }

  public Map getInfo() {
    return this;
  }

  public void setInfo(Map datos) {
    if (datos != null) putAll(datos);
  }

  /** Takes the fields of the given map. */
  public void infoToObject(Map datos) {
    setInfo(datos);
  }

  public String getCodigoSoc() {
    return getString("CAM_DEM_ITI_COD");
  }

  public void setCodigoSoc(String codi) {
    put("CAM_DEM_ITI_COD", codi);
  }

  public Long getItiSec() {
    return getLong("CAM_DEM_ITI_SEC");
  }

  public void setItiSec(Long sec) {
    put("CAM_DEM_ITI_SEC", sec);
  }

  /** Classification "1" or "2". */
  public String getClasificacioSoc() {
    return getString("CAM_ITI_CLA_SOC");
  }

  /** Actor type "1" or "2". */
  public String getTipusActor() {
    return getString("CAM_ITI_TIP_ACT");
  }

  public Integer getPrioritat() {
    Long p = getLong("CAM_ITI_PRI");
    return p == null ? Integer.valueOf(0) : Integer.valueOf(p.intValue());
  }

  /** Itinerary type at the SEPE. */
  public String getTipusSpe() {
    return getString("CAM_ITI_TIP_SPE");
  }

  public boolean isEnviamentSpe() {
    return esSi("CAM_ITI_IND_ENV_SPE");
  }

  public boolean isTutorObligatori() {
    return esSi("CAM_ITI_IND_TUT_OBL");
  }

  public boolean isIncItiAuto() {
    return esSi("CAM_ITI_IND_INC_AUTO");
  }

  public boolean isBloqueigIncItiAuto() {
    return esSi("CAM_ITI_IND_BLOQ_INC_AUTO");
  }

  public boolean isRelacioAutoServeis() {
    return esSi("CAM_ITI_IND_REL_AUTO_SER");
  }

  public boolean isVincAutoServItin() {
    return esSi("CAM_ITI_IND_VIN_AUTO_SER");
  }

  public boolean isBloqueigCarregaAutoServeis() {
    return esSi("CAM_ITI_IND_BLOQ_CAR_AUTO");
  }

  /** Services registered automatically with the itinerary (rows CAM_ITS_...). */
  public ArrayList getServCarregaAuto() {
    return getLista("AGR_ITS_SER_CAR_AUT");
  }

  /** Services related to the itinerary, with their date windows per phase (rows CAM_ITR_...). */
  public ArrayList getServRelacioItin() {
    return getLista("AGR_ITR_SER_REL");
  }

  /** Today lies in CAM_ITI_FEC_INI..CAM_ITI_FEC_FIN (either open). */
  public boolean isVigent() {
    try {
      Fecha hoy = new Fecha();
      Fecha ini = getFecha("CAM_ITI_FEC_INI");
      Fecha fin = getFecha("CAM_ITI_FEC_FIN");
      return (ini == null || hoy.comparaFechas(ini, false) >= 0) && (fin == null || hoy.comparaFechas(fin, false) <= 0);
    } catch (FechaException e) {
      return false;
    }
  }
}

// Stand-in for the framework's demand itinerary: a map keyed CAM_DEM_ITD_... with its register configuration, tutor, related services and errors.
package net.obj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;

public class InfoItinServer extends InfoBase implements Cloneable {
  private static final String ID = "CAM_DEM_ITD_ID";
  private static final String DAT_INI = "CAM_DEM_ITD_DAT_INI";
  private static final String DAT_FI = "CAM_DEM_ITD_DAT_FI";
  private static final String DAT_FI_PREV = "CAM_DEM_ITD_DAT_FI_PREV";
  private static final String DAT_REG = "CAM_DEM_ITD_DAT_REG";
  private static final String TIP_DOC_TUT = "CAM_DEM_ITD_TIP_DOC_TUT";
  private static final String NUM_DOC_TUT = "CAM_DEM_ITD_NUM_DOC_TUT";
  private static final String LET_DOC_TUT = "CAM_DEM_ITD_LET_DOC_TUT";
  private static final String ID_TUT = "CAM_DEM_ITD_ID_TUT";
  private static final String COD_ACC = "CAM_DEM_ITD_COD_ACC";
  private static final String IND_NIV = "CAM_DEM_ITD_IND_NIV";
  private static final String CONFIG = "AGR_DEM_ITD_CONFIG";
  private static final String TUTOR = "AGR_DEM_ITD_TUTOR";
  private static final String SERVEIS = "AGR_DEM_ITD_SER_REL";

  /** What a modification may change. */
  private static final String[] MODIFICABLES = {DAT_INI, DAT_FI, DAT_FI_PREV, TIP_DOC_TUT, NUM_DOC_TUT, LET_DOC_TUT, ID_TUT, COD_ACC, IND_NIV};
  /** What SEPE is told about. */
  private static final String[] DATOS_SPE = {DAT_INI, DAT_FI, DAT_FI_PREV, TIP_DOC_TUT, NUM_DOC_TUT, LET_DOC_TUT};

  public InfoItinServer() {
  }

  public InfoItinServer(Map info) {
    super(info);
  }

  public InfoItinServer clone() {
    return (InfoItinServer) super.clone();
  }

  /**
   * The same itinerary: by id when both have one, else by SOC code, else by action code (what
   * identifies an itinerary to modify, annul or transfer); otherwise the same data.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof InfoItinServer)) return false;
    InfoItinServer otro = (InfoItinServer) o;
    if (getItiId() != null && otro.getItiId() != null) return getItiId().equals(otro.getItiId());
    if (getCodigoSoc() != null && otro.getCodigoSoc() != null) return getCodigoSoc().equals(otro.getCodigoSoc());
    if (getCodiAccio() != null && otro.getCodiAccio() != null) return getCodiAccio().equals(otro.getCodiAccio());
    return super.equals(o);
  }

  /** Constant, as equality does not rest on all the data. */
  public int hashCode() {
    return InfoItinServer.class.hashCode();
  }

  /** The itinerary's data, for the screen. */
  public Map getInfo() {
    return this;
  }

  /** Takes the given data; an itinerary held in it (a service's own) is not taken, so no itinerary holds itself. */
  public void setInfo(Map datos) {
    for (Iterator it = datos == null ? null : datos.entrySet().iterator(); it != null && it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      if (!(e.getValue() instanceof InfoItinServer)) put(e.getKey(), e.getValue());
    }
  }

  public Long getItiId() {
    return getLong(ID);
  }

  public String getItiRegSocCod() {
    return getString("CAM_DEM_ITI_COD");
  }

  public void setItiRegSocCod(String codi) {
    put("CAM_DEM_ITI_COD", codi);
  }

  public Long getItiSec() {
    return getLong("CAM_DEM_ITI_SEC");
  }

  public void setItiSec(Long sec) {
    put("CAM_DEM_ITI_SEC", sec);
  }

  public String getCodigoSoc() {
    return getString("CAM_DEM_ITD_COD_SOC");
  }

  public void setCodigoSoc(String codi) {
    put("CAM_DEM_ITD_COD_SOC", codi);
  }

  public String getCodigoSpe() {
    return getString("CAM_DEM_ITD_COD_SPE");
  }

  public String getTipusItiSpe() {
    InfoItinRegSocServer config = getConfigItin();
    return config == null ? null : config.getTipusSpe();
  }

  /** The register configuration of the itinerary's code; an empty one until set. */
  public InfoItinRegSocServer getConfigItin() {
    if (!containsKey(CONFIG)) put(CONFIG, new InfoItinRegSocServer());
    return (InfoItinRegSocServer) get(CONFIG);
  }

  public void setConfigItin(InfoItinRegSocServer config) {
    put(CONFIG, config);
  }

  public String getEstado() {
    return getString("CAM_DEM_ITD_EST");
  }

  public void setEstado(String estado) {
    put("CAM_DEM_ITD_EST", estado);
  }

  public String getCodiAccio() {
    return getString(COD_ACC);
  }

  public void setCodiAccio(String codi) {
    put(COD_ACC, codi);
  }

  public String getIndNivel() {
    return getString(IND_NIV);
  }

  public void setIndNivel(String ind) {
    put(IND_NIV, ind);
  }

  public String getCodEtgReg() {
    return getString("CAM_DEM_ITD_COD_ETG_REG");
  }

  public void setCodEtgReg(String cod) {
    put("CAM_DEM_ITD_COD_ETG_REG", cod);
  }

  public Long getIdEtgReg() {
    return getLong("CAM_DEM_ITD_ID_ETG_REG");
  }

  public void setIdEtgReg(Long id) {
    put("CAM_DEM_ITD_ID_ETG_REG", id);
  }

  public Fecha getDataInici() {
    return getFechaONula(DAT_INI);
  }

  public void setDataInici(Fecha fecha) {
    putFecha(DAT_INI, fecha);
  }

  public Fecha getDataFi() {
    return getFechaONula(DAT_FI);
  }

  public void setDataFi(Fecha fecha) {
    putFecha(DAT_FI, fecha);
  }

  public Fecha getDataFiPrevista() {
    return getFechaONula(DAT_FI_PREV);
  }

  public void setDataFiPrevista(Fecha fecha) {
    putFecha(DAT_FI_PREV, fecha);
  }

  public Fecha getDataRegistre() {
    return getFechaONula(DAT_REG);
  }

  public void setDataRegistre(Fecha fecha) {
    putFecha(DAT_REG, fecha);
  }

  public void setDataAsignacioTutor(Fecha fecha) {
    putFecha("CAM_DEM_ITD_DAT_ASI_TUT", fecha);
  }

  public void setUsuariAsignacioTutor(Long usuari) {
    put("CAM_DEM_ITD_USR_ASI_TUT", usuari);
  }

  public void setDataEnviamentSpe(Fecha fecha) {
    putFecha("CAM_DEM_ITD_DAT_ENV_SPE", fecha);
  }

  public void setDataEnviamentTutorSpe(Fecha fecha) {
    putFecha("CAM_DEM_ITD_DAT_ENV_SPE_TUT", fecha);
  }

  public boolean isEnviatSpe() {
    return esSi("CAM_DEM_ITD_IND_ENV_SPE");
  }

  public void setIsEnviatSpe(boolean enviat) {
    putSiNo("CAM_DEM_ITD_IND_ENV_SPE", enviat);
  }

  /** "S"/"N", or a Boolean. */
  public void setIsEnviatTutorSpe(Object enviat) {
    put("CAM_DEM_ITD_IND_ENV_SPE_TUT", enviat instanceof Boolean ? (((Boolean) enviat).booleanValue() ? "S" : "N") : enviat);
  }

  public String getTipDoc() {
    return getString("CAM_PFS_TIP_DOC");
  }

  public void setTipDoc(String tipDoc) {
    put("CAM_PFS_TIP_DOC", tipDoc);
  }

  public String getNumDoc() {
    return getString("CAM_PFS_NUM_DOC");
  }

  public void setNumDoc(String numDoc) {
    put("CAM_PFS_NUM_DOC", numDoc);
  }

  public String getLetDoc() {
    return getString("CAM_PFS_LET_DOC");
  }

  public void setLetDoc(String letDoc) {
    put("CAM_PFS_LET_DOC", letDoc);
  }

  public Long getPerCod() {
    return getLong("CAM_PFS_COD");
  }

  public void setPerCod(Long perCod) {
    put("CAM_PFS_COD", perCod);
  }

  public Long getIdTutor() {
    return getLong(ID_TUT);
  }

  public void setIdTutor(Long id) {
    put(ID_TUT, id);
  }

  public String getTipDocTutor() {
    return getString(TIP_DOC_TUT);
  }

  public void setTipDocTutor(String tipDoc) {
    put(TIP_DOC_TUT, tipDoc);
  }

  public String getNumDocTutor() {
    return getString(NUM_DOC_TUT);
  }

  public void setNumDocTutor(String numDoc) {
    put(NUM_DOC_TUT, numDoc);
  }

  public String getLetDocTutor() {
    return getString(LET_DOC_TUT);
  }

  public void setLetDocTutor(String letDoc) {
    put(LET_DOC_TUT, letDoc);
  }

  /** Tutor's document as the SEPE sent it. */
  public String getTutorSpe() {
    return getString("CAM_DEM_ITD_TUT_SPE");
  }

  /** Tutor's identity document number shown for the SEPE. */
  public String getDNITutorSpe() {
    return getString("CAM_DEM_ITD_NID_TUT");
  }

  public InfoUsuario getTutor() {
    return (InfoUsuario) get(TUTOR);
  }

  public void setTutor(Object tutor) {
    put(TUTOR, tutor);
  }

  /** Services related to the itinerary (never null). */
  public InfoListServeisDem getServeisRelacionats() {
    Object serveis = get(SERVEIS);
    if (!(serveis instanceof InfoListServeisDem)) {
      serveis = new InfoListServeisDem();
      put(SERVEIS, serveis);
    }
    return (InfoListServeisDem) serveis;
  }

  public void setServeisRelacionats(InfoList serveis) {
    if (serveis == null || serveis instanceof InfoListServeisDem) {
      put(SERVEIS, serveis);
    } else {
      InfoListServeisDem lista = new InfoListServeisDem();
      lista.setLista(serveis.getLista());
      lista.setErrores(serveis.getErrores());
      put(SERVEIS, lista);
    }
  }

  /** Identifiers of the itineraries grouped into this one. */
  public ArrayList getItiIdAgrupats() {
    return getLista("AGR_DEM_ITD_AGRUPATS");
  }

  /** Not ended before today. */
  public boolean isVigent() {
    Fecha fin = getDataFi();
    try {
      return fin == null || fin.comparaFechas(new Fecha(), false) >= 0;
    } catch (FechaException e) {
      return false;
    }
  }

  /** The two itineraries' periods (start to end, or planned end when open) overlap. */
  public boolean isEnInterval(InfoItinServer otro) {
    try {
      Fecha ini = getDataInici();
      Fecha otroIni = otro.getDataInici();
      if (ini == null || otroIni == null) return false;
      Fecha fin = getDataFi() != null ? getDataFi() : getDataFiPrevista();
      Fecha otroFin = otro.getDataFi() != null ? otro.getDataFi() : otro.getDataFiPrevista();
      return (otroFin == null || ini.comparaFechas(otroFin, false) <= 0) && (fin == null || otroIni.comparaFechas(fin, false) <= 0);
    } catch (FechaException e) {
      return false;
    }
  }

  /** Any modifiable field differs from the previous itinerary. */
  public boolean hasChanged(InfoItinServer anterior) {
    return difiereEn(anterior, MODIFICABLES);
  }

  /** Any field the SEPE is told about differs from the previous itinerary. */
  public boolean hasChangedSpe(InfoItinServer anterior) {
    return difiereEn(anterior, DATOS_SPE);
  }

  /** Takes the modifiable fields of the given itinerary. */
  public void putModificacio(InfoItinServer itinerari) {
    copiaClaves(itinerari, MODIFICABLES);
  }

  /** Takes the data the remote (SEPE) itinerary shares with the local one: all but the local ids and state. */
  public void putAllDatosComunes(InfoItinServer remoto) {
    Object id = get(ID);
    Object estado = get("CAM_DEM_ITD_EST");
    putAll(noNulos(remoto));
    put(ID, id);
    put("CAM_DEM_ITD_EST", estado);
  }
}

// Stand-in for the framework's server-side received service: the service row (keys CAM_DEM_..._SER) with typed accessors, its phase, its itinerary and its date checks.
package net.obj;

import java.util.HashMap;
import java.util.Map;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;

public class InfoSerRecServer extends InfoSerRec {
  public static final String PROCEDENCIA_GALILEU = "PROCEDENCIA_GALILEU";
  private static final String ERROR_VALIDACION = "ERROR GENERAL VALIDACION";

  private static final String ID = "CAM_DEM_IDE_SER";
  private static final String COD_SER = "CAM_DEM_COD_SER";
  private static final String FEC_INI = "CAM_DEM_FEC_INI_SER";
  private static final String FEC_FIN = "CAM_DEM_FEC_FIN_SER";
  private static final String FEC_FIN_PRE = "CAM_DEM_FEC_FIN_PRE";
  private static final String FEC_OFR = "CAM_DEM_FEC_OFR";
  private static final String FEC_REQ = "CAM_DEM_FEC_REQ";
  private static final String FEC_CAD = "CAM_DEM_FEC_CAD_SER";
  private static final String FEC_REG_REC = "CAM_DEM_FEC_REG_REC";
  private static final String VIA_FIN = "CAM_DEM_VIA_FIN_SER";
  private static final String ITIN_DEM = "AGR_DEM_ITD";

  public Long getSrvId() {
    return getLong(ID);
  }

  public String getCodiServei() {
    return getString(COD_SER);
  }

  public void setCodiServei(String codiServei) {
    put(COD_SER, codiServei);
  }

  /** Phase from the service's own dates on today's date; "5" when they cannot be read. */
  public String getFase() {
    try {
      return obtenerFaseServicio(getString(FEC_INI), getString(FEC_FIN), getString(FEC_OFR), getString(FEC_REQ), null);
    } catch (FechaException e) {
      return "5";
    }
  }

  public Fecha getDataInici() throws FechaException {
    return getFecha(FEC_INI);
  }

  public void setDataInici(Fecha fecha) {
    putFecha(FEC_INI, fecha);
  }

  public Fecha getDataFi() throws FechaException {
    return getFecha(FEC_FIN);
  }

  public void setDataFi(Fecha fecha) {
    putFecha(FEC_FIN, fecha);
  }

  public Fecha getDataFiPrevista() {
    return getFechaONula(FEC_FIN_PRE);
  }

  public void setDataFiPrevista(Fecha fecha) {
    putFecha(FEC_FIN_PRE, fecha);
  }

  public Fecha getDataOferiment() throws FechaException {
    return getFecha(FEC_OFR);
  }

  public void setDataOferiment(Fecha fecha) {
    putFecha(FEC_OFR, fecha);
  }

  public Fecha getDataRequeriment() {
    return getFechaONula(FEC_REQ);
  }

  public void setDataRequeriment(Fecha fecha) {
    putFecha(FEC_REQ, fecha);
  }

  public Fecha getDataCaducitat() {
    return getFechaONula(FEC_CAD);
  }

  public void setDataCaducitat(Fecha fecha) {
    putFecha(FEC_CAD, fecha);
  }

  public Fecha getDataRegistreServeiRebut() throws FechaException {
    return getFecha(FEC_REG_REC);
  }

  public void setDataRegistreServeiRebut(Fecha fecha) {
    putFecha(FEC_REG_REC, fecha);
  }

  public void setDataRegistreRebut(Fecha fecha) {
    putFecha(FEC_REG_REC, fecha);
  }

  /** The date that places the service in its phase: start (1, 2), offer (3) or requirement (4). */
  public Fecha getDataIniciPerFase() throws FechaException {
    String fase = getFase();
    if ("3".equals(fase)) return getDataOferiment();
    if ("4".equals(fase)) return getDataRequeriment();
    if ("1".equals(fase) || "2".equals(fase)) return getDataInici();
    return null;
  }

  public String getViaFinancament() {
    return getString(VIA_FIN);
  }

  public void setViaFinancament(String via) {
    put(VIA_FIN, via);
  }

  /** Community that delivers the service: the funding route without its first character. */
  public String getCAPrestaServicio() {
    String via = getViaFinancament();
    return via == null || via.length() < 2 ? null : via.substring(1);
  }

  public String getCAservei() {
    return getString("CAM_DEM_CA_SER");
  }

  public void setCAservei(String ca) {
    put("CAM_DEM_CA_SER", ca);
  }

  public String getCAOrigen() {
    return getString("CAM_DEM_CA_ORI");
  }

  public void setCAOrigen(String ca) {
    put("CAM_DEM_CA_ORI", ca);
  }

  public String getCodiAccio() {
    return getString("CAM_DEM_COD_ACC_SER");
  }

  public void setCodiAccio(String codi) {
    put("CAM_DEM_COD_ACC_SER", codi);
  }

  public String getCodiAccioItinerariRelacionat() {
    return getString("CAM_DEM_COD_ACC_REL_SER");
  }

  public String getIndicadorActivitat() {
    return getString("CAM_DEM_IND_ACT_SER");
  }

  public String getIndicadorItinerari() {
    return getString("CAM_DEM_IND_ITI_SER");
  }

  public void setIndicadorItinerari(String ind) {
    put("CAM_DEM_IND_ITI_SER", ind);
  }

  public String getIndicadorDuplicitatActivitat() {
    return getString("CAM_DEM_IND_DUP_SER");
  }

  public String getCodiItinerariRegSOC() {
    return getString("CAM_DEM_ITI_COD");
  }

  public void setCodiItinerariRegSOC(String codi) {
    put("CAM_DEM_ITI_COD", codi);
  }

  public Long getIdItinerariDem() {
    return getLong("CAM_DEM_ITD_ID");
  }

  public void setIdItinerariDem(Long id) {
    put("CAM_DEM_ITD_ID", id);
  }

  public String getIdSepeItin() {
    return getString("CAM_DEM_COD_ITD_SPE_SER");
  }

  public void setIdSepeItin(String id) {
    put("CAM_DEM_COD_ITD_SPE_SER", id);
  }

  /** The demand itinerary the service belongs to (never null). */
  public InfoItinServer getItinDem() {
    Object itin = get(ITIN_DEM);
    if (!(itin instanceof InfoItinServer)) {
      itin = new InfoItinServer();
      ((InfoItinServer) itin).setInterfaceTV(getInterfaceTV());
      put(ITIN_DEM, itin);
    }
    return (InfoItinServer) itin;
  }

  public void setItinDem(InfoItinServer itin) {
    put(ITIN_DEM, itin);
  }

  public String getCodOtg() {
    return getString("CAM_DEM_ENT_GES_SER");
  }

  public void setCodOtg(String cod) {
    put("CAM_DEM_ENT_GES_SER", cod);
  }

  public void setIdOtg(String id) {
    put("CAM_DEM_ID_ENT_GES_SER", id);
  }

  public String getEspecialitat() {
    return getString("CAM_DEM_ESP");
  }

  public void setEspecialitat(String esp) {
    put("CAM_DEM_ESP", esp);
  }

  public String getFamiliaProfesional() {
    return getString("CAM_DEM_FAM_PRO_SER");
  }

  public void setFamiliaProfesional(String fam) {
    put("CAM_DEM_FAM_PRO_SER", fam);
  }

  public String getAreaConeximents() {
    return getString("CAM_DEM_ARE_CON_SER");
  }

  public void setAreaConeximents(String area) {
    put("CAM_DEM_ARE_CON_SER", area);
  }

  public String getNomCurs() {
    return getString("CAM_DEM_NOM_CUR_SER");
  }

  public void setNomCurs(String nom) {
    put("CAM_DEM_NOM_CUR_SER", nom);
  }

  public Long getNombreHores() {
    return getLong("CAM_DEM_NUM_HOR_SER");
  }

  public void setNombreHores(Long hores) {
    put("CAM_DEM_NUM_HOR_SER", hores);
  }

  public String getTextDescriptiu() {
    return getString("CAM_DEM_TEX_DES_SER");
  }

  public String getTextAvaluacio() {
    return getString("CAM_DEM_TEX_AVA_SER");
  }

  public void setTextAvaluacio(String text) {
    put("CAM_DEM_TEX_AVA_SER", text);
  }

  /** The free description is kept trimmed, a blank one as none. */
  public void tractamentTextLliureActiva() {
    String text = getTextDescriptiu();
    put("CAM_DEM_TEX_DES_SER", text == null || text.trim().length() == 0 ? null : text.trim());
  }

  public String getResultat() {
    return getString("CAM_DEM_RES");
  }

  public void setResultat(String resultat) {
    put("CAM_DEM_RES", resultat);
  }

  public String getMotiuRebuig() {
    return getString("CAM_DEM_MOT_REC");
  }

  public void setMotiuRebuig(String motiu) {
    put("CAM_DEM_MOT_REC", motiu);
  }

  public void setFormaRequeriment(String forma) {
    put("CAM_DEM_FOR_REQ", forma);
  }

  public void setGestorResponsableOferiment(String gestor) {
    put("CAM_DEM_GES_OFR", gestor);
  }

  public void setGestorResponsableSolicitut(String gestor) {
    put("CAM_DEM_GES_SOL", gestor);
  }

  public String getTipusDocumentTutor() {
    return getString("CAM_DEM_TIP_DOC_TUT_SER");
  }

  public void setTipusDocumentTutor(String tip) {
    put("CAM_DEM_TIP_DOC_TUT_SER", tip);
  }

  public String getNombreDocumentTutor() {
    return getString("CAM_DEM_NUM_DOC_TUT_SER");
  }

  public void setNombreDocumentTutor(String num) {
    put("CAM_DEM_NUM_DOC_TUT_SER", num);
  }

  public String getLletraDocumentTutor() {
    return getString("CAM_DEM_LET_DOC_TUT_SER");
  }

  public void setLletraDocumentTutor(String let) {
    put("CAM_DEM_LET_DOC_TUT_SER", let);
  }

  /** Offer the service came from: autonomous code, year and sequence. */
  public String getCodAutOferta() {
    return getString("CAM_DEM_COD_AUT_OFE");
  }

  public String getAnyOferta() {
    return getString("CAM_DEM_ANY_OFE");
  }

  public String getNumSecOferta() {
    return getString("CAM_DEM_NUM_SEC_OFE");
  }

  /** Row state in the demand's service list (CAM_ESTADO). */
  public void setEstado(String estado) {
    put("CAM_ESTADO", estado);
  }

  public boolean isProcedenciaGalileu() {
    return PROCEDENCIA_GALILEU.equals(getProcedencia());
  }

  /** The service's fields as a plain map (without its itinerary), for objects that take their fields from one. */
  public Map ObjectToInfo() throws DatosException {
    Map datos = new HashMap(this);
    datos.remove(ITIN_DEM);
    return datos;
  }

  /** Takes the incoming service's informed data (not its id) into this stored service. */
  public void setDadesCarregaServei(InfoSerRecServer servei) {
    Map datos = noNulos(servei);
    datos.remove(ID);
    putAll(datos);
  }

  /** Galileu is the owner of its services: all its data (but the id) replace the stored ones. */
  public void setDadesCarregaServeiDesdeGalileu(InfoSerRecServer servei) {
    Object id = get(ID);
    putAll(servei);
    put(ID, id);
  }

  /** Dates in order (requirement, offer, start, end; expiry after requirement); errors with specific codes. */
  public boolean validaDatesServei() {
    return validaDates(false);
  }

  /** Same rules, errors reported as the generic validation text (inbound requests). */
  public boolean validaDatesServeiInbound() {
    return validaDates(true);
  }

  /** The dates kept after a phase change are still in order. */
  public boolean areDatesValidesCanviFase() throws FechaException {
    return primerError() == null;
  }

  private boolean validaDates(boolean inbound) {
    String error;
    try {
      error = primerError();
    } catch (FechaException e) {
      error = ERROR_VALIDACION;
    }
    if (error == null) return true;
    getErrores().add(inbound ? ERROR_VALIDACION : error);
    return false;
  }

  private String primerError() throws FechaException {
    Fecha req = getFecha(FEC_REQ);
    Fecha ofr = getFecha(FEC_OFR);
    Fecha ini = getFecha(FEC_INI);
    Fecha fin = getFecha(FEC_FIN);
    Fecha fiPre = getFecha(FEC_FIN_PRE);
    Fecha cad = getFecha(FEC_CAD);
    if (cad != null && req != null && cad.comparaFechas(req, false) <= 0) return "ERDEM0130";
    if (despues(req, ofr) || despues(req, ini) || despues(ofr, ini) || despues(ini, fin) || despues(ini, fiPre)) return ERROR_VALIDACION;
    return null;
  }

  private static boolean despues(Fecha a, Fecha b) throws FechaException {
    return a != null && b != null && a.comparaFechas(b, false) > 0;
  }
}

// Stand-in for the framework's person (PFS) helpers: province from the municipality code, report data, and the PFS screen checks (which need the PFS code tables and messages and are written with the data tier).
package net.util.eecc;

import java.util.HashMap;
import java.util.List;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.obj.InfoDem;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.util.dem.DatosInforme;

public class UtilesPfs {
  /** The province code: the first two digits of the residence (or, when false, notification) municipality's INE code. */
  public static String extractProvinciaFromMunicipi(InfoPfs oInfoPfs, boolean residencia) {
    String municipio = (String) oInfoPfs.get(residencia ? "CAM_PFS_MUN_RES" : "CAM_PFS_MUN_NOT");
    return (municipio == null || municipio.length() < 2) ? null : municipio.substring(0, 2);
  }

  /** Report data of a person: mDatos gets the person's fields (and the demand's with conDemanda), mParametros the entity and the date. */
  public static void setDatosPers(InfoDem oInfoDem, InfoPfs oInfoPfs, boolean conDemanda, HashMap oInfoEntidad, HashMap mDatos, HashMap mParametros, String fecha) {
    mDatos.putAll(DatosInforme.fila(oInfoPfs, conDemanda ? oInfoDem : null));
    mParametros.putAll(DatosInforme.parametros(fecha, oInfoEntidad));
  }

  // ---- PFS screen checks: their messages and limits come from the PFS code tables (data tier) ----

  /** Each special condition kept has its code (ERPFS0061). */
  public static boolean validaColectivosEspeciales(InterfaceInfoProceso m_iip, List alCondicionesEspeciales, String sSexo) {
    boolean valido = true;
    for (int i = 0; alCondicionesEspeciales != null && i < alCondicionesEspeciales.size(); i++) {
      java.util.Map c = (java.util.Map) alCondicionesEspeciales.get(i);
      if (!UtilesInfo.BORRADO.equals(c.get("CAM_ESTADO")) && vacio(c.get("CAM_PFS_COD_COL_PRO"))) valido = false;
    }
    if (!valido) m_iip.getMapaMsgErrores().addError("CAM_PFS_COD_COL_PRO", "ERPFS0061");
    return valido;
  }

  /** Without an e-mail address the person must have said not to give one (CAM_PFS_COR_ELE_NO_INF S, or not asked) (ERPFS0042). */
  public static boolean validaCorreuElectronicPfs(InterfaceInfoProceso m_iip, String sEmail, String sNoEmail) {
    boolean valido = !vacio(sEmail) || "S".equals(sNoEmail) || vacio(sNoEmail);
    if (!valido) m_iip.getMapaMsgErrores().addError("CAM_PFS_COR_ELE", "ERPFS0042");
    return valido;
  }

  /** Residence: a country, and in Spain (724) a postcode and municipality (ERPFS0015). */
  public static boolean validaDomicilioResidenciaPfs(InterfaceInfoProceso m_iip, InfoPfs _infoPfs, InfoDem _infoDem) {
    String pais = (String) _infoPfs.get("CAM_PFS_PAI_RES");
    boolean valido = pais != null && pais.trim().length() > 0
        && (!"724".equals(pais) || (vacio(_infoPfs.get("CAM_PFS_CPS_RES")) == false && vacio(_infoPfs.get("CAM_PFS_MUN_RES")) == false));
    if (!valido) m_iip.getMapaMsgErrores().addError("CAM_PFS_MUN_RES", "ERPFS0015");
    return valido;
  }

  /** An e-mail address, when given, is name@domain.tld (ERPFS0040). */
  public static boolean validaEMailPfs(InterfaceInfoProceso m_iip, String sEmail) {
    boolean valido = vacio(sEmail) || sEmail.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    if (!valido) m_iip.getMapaMsgErrores().addError("CAM_PFS_COR_ELE", "ERPFS0040");
    return valido;
  }

  /** The birth date is given, a date, and before today (ERPFS0010). */
  public static boolean validaFechaNacimientoPfs(InterfaceInfoProceso m_iip, String fechaSistema, String sFechaNacimiento, String sTipoDoc, InfoDem _infoDem) {
    boolean valido;
    try {
      valido = !vacio(sFechaNacimiento) && new net.intermediacion.clases.fecha.Fecha(sFechaNacimiento).isMenorQue(new net.intermediacion.clases.fecha.Fecha(fechaSistema));
    } catch (Exception e) {
      valido = false;
    }
    if (!valido) m_iip.getMapaMsgErrores().addError("CAM_PFS_FEC_NAC", "ERPFS0010");
    return valido;
  }

  /**
   * A person's identifier: a document type of table TIPODOC and a number; a DNI (type 1) is eight
   * digits and its control letter, a NIE (type 2) X, Y or Z, seven digits and its control letter.
   */
  public static boolean validaIdPfs(InterfaceTV oTV, String sTipoDoc, String sNumeroDoc, String sLetraDoc) {
    if (sTipoDoc == null || oTV.getElemento("TIPODOC", sTipoDoc, "") == null || sNumeroDoc == null || sNumeroDoc.trim().length() == 0) return false;
    String numero = sNumeroDoc.trim().toUpperCase();
    if ("2".equals(sTipoDoc)) {
      if (!numero.matches("[XYZ]\\d{7}")) return false;
      numero = "XYZ".indexOf(numero.charAt(0)) + numero.substring(1);
    } else if (!"1".equals(sTipoDoc)) {
      return true;
    } else if (!numero.matches("\\d{8}")) {
      return false;
    }
    char control = "TRWAGMYFPDXBNJZSQVHLCKE".charAt((int) (Long.parseLong(numero) % 23));
    return sLetraDoc != null && sLetraDoc.trim().equalsIgnoreCase(String.valueOf(control));
  }

  /** A confidential person (indicator S) has a special condition that protects them (ERPFS0060). */
  public static boolean validaIndConfidencialidad(InterfaceInfoProceso m_iip, List alCondicionesEspeciales, String sIndConfidencialidad) {
    boolean valido = !"S".equals(sIndConfidencialidad) || (alCondicionesEspeciales != null && !alCondicionesEspeciales.isEmpty());
    if (!valido) m_iip.getMapaMsgErrores().addError("CAM_PFS_IND_CONF", "ERPFS0060");
    return valido;
  }

  /** A person who becomes confidential with this inscription gets the information IRPFS0020. */
  public static void validaInscripcionConfidencialesDem(InterfaceInfoProceso m_iip, InfoPfs _infoPfs, InfoPfs oInfoPfsAnt) {
    if ("S".equals(_infoPfs.get("CAM_PFS_IND_CONF")) && (oInfoPfsAnt == null || !"S".equals(oInfoPfsAnt.get("CAM_PFS_IND_CONF")))) {
      m_iip.getMapaMsgInformativos().addError("IRPFS0020");
    }
  }

  /** With a disability (indicator S) its degree is a percentage 0..100 (ERPFS0030). */
  public static boolean validaMinusvaliaPfs(InterfaceInfoProceso m_iip, String sIdMinusvaliaPantalla, String sGradoMinusvalia, String sFechaFinDiscapacidad, String sFechaFinDiscapacidadAnt, String fechaSistema) {
    if (!"S".equals(sIdMinusvaliaPantalla)) return true;
    boolean valido = sGradoMinusvalia != null && sGradoMinusvalia.trim().matches("\\d{1,3}") && Integer.parseInt(sGradoMinusvalia.trim()) <= 100;
    if (!valido) m_iip.getMapaMsgErrores().addError("CAM_PFS_GRA_MIN", "ERPFS0030");
    return valido;
  }

  /** The preferred medium E-mail (E) or SMS (S) needs that address or number (ERPFS0062). */
  public static boolean validaMitjaComunicaciPreferent(InterfaceInfoProceso m_iip, boolean bValido, String szMitjaComunicacioPreferent, String szCorreuElectronic, String sSMS) {
    boolean falta = ("E".equals(szMitjaComunicacioPreferent) && vacio(szCorreuElectronic)) || ("S".equals(szMitjaComunicacioPreferent) && vacio(sSMS));
    if (falta) m_iip.getMapaMsgErrores().addError("CAM_PFS_MIT_COM_PRF", "ERPFS0062");
    return bValido && !falta;
  }

  /** The nationality, when given, is a country code of three digits (ERPFS0016). */
  public static boolean validaNacionalidadPfs(InterfaceInfoProceso m_iip, String sNacionalidad, String sTipoDoc, boolean esCEE, InfoDem _infoDem) {
    boolean valido = vacio(sNacionalidad) || sNacionalidad.trim().matches("\\d{3}");
    if (!valido) m_iip.getMapaMsgErrores().addError("CAM_PFS_NAC", "ERPFS0016");
    return valido;
  }

  /** A social security number, when given, is province, number and its control digits (modulo 97) (ERPFS0012). */
  public static boolean validaNumeroSSPfs(InterfaceInfoProceso m_iip, String sProvinciaSS, String sNumeroSS, String sDigitoSS, InfoDem _infoDem) {
    if (vacio(sProvinciaSS) && vacio(sNumeroSS) && vacio(sDigitoSS)) return true;
    boolean valido = sProvinciaSS != null && sProvinciaSS.trim().matches("\\d{2}") && sNumeroSS != null && sNumeroSS.trim().matches("\\d{1,8}")
        && sDigitoSS != null && sDigitoSS.trim().matches("\\d{2}")
        && (Long.parseLong(sProvinciaSS.trim()) * 100000000L + Long.parseLong(sNumeroSS.trim())) % 97 == Long.parseLong(sDigitoSS.trim());
    if (!valido) m_iip.getMapaMsgErrores().addError("CAM_PFS_SSO_NUM", "ERPFS0012");
    return valido;
  }

  /** The work permit's expiry date, when given, is a date (ERPFS0050). */
  public static boolean validaPermisoTrabajoPfs(InterfaceInfoProceso m_iip, InfoPfs _infoPfs) {
    String cad = (String) _infoPfs.get("CAM_PFS_FEC_CAD_AUT_ADM");
    if (vacio(cad)) return true;
    try {
      new net.intermediacion.clases.fecha.Fecha(cad);
      return true;
    } catch (Exception e) {
      m_iip.getMapaMsgErrores().addError("CAM_PFS_FEC_CAD_AUT_ADM", "ERPFS0050");
      return false;
    }
  }

  /** The SMS number, when given, is a mobile number: nine digits starting with 6 or 7 (ERPFS0041). */
  public static boolean validaSMS(InterfaceInfoProceso m_iip, String sSMS) {
    boolean valido = vacio(sSMS) || sSMS.trim().matches("[67]\\d{8}");
    if (!valido) m_iip.getMapaMsgErrores().addError("CAM_PFS_SMS", "ERPFS0041");
    return valido;
  }

  /** A Spanish person (or one without nationality) without a second surname gets the warning ARPFS0001. */
  public static void validaSegundoApellidoPfs(InterfaceInfoProceso m_iip, String sApellido2, String sNacionalidad) {
    if (vacio(sApellido2) && (vacio(sNacionalidad) || "724".equals(sNacionalidad))) m_iip.getMapaMsgAdvertencias().addError("CAM_PFS_APE_2", "ARPFS0001");
  }

  /** Each phone number given has nine digits (ERPFS0020). */
  public static boolean validaTelefonosPfs(InterfaceInfoProceso m_iip, String sTel1, String sTel2, String sTel3, String sTel4, String sIndMsj1, String sIndMsj2, String sIndMsj3, String sIndMsj4) {
    boolean valido = true;
    for (String tel : new String[] {sTel1, sTel2, sTel3, sTel4}) valido = valido && (vacio(tel) || tel.trim().matches("\\d{9}"));
    if (!valido) m_iip.getMapaMsgErrores().addError("CAM_PFS_TLF_CON_1", "ERPFS0020");
    return valido;
  }

  private static boolean vacio(Object valor) {
    return valor == null || valor.toString().trim().length() == 0;
  }
}

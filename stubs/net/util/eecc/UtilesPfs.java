// Stand-in for the framework's person (PFS) helpers: province from the municipality code, report data, and the PFS screen checks (which need the PFS code tables and messages and are written with the data tier).
package net.util.eecc;

import java.util.HashMap;
import java.util.List;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.obj.InfoDem;
import net.obj.InfoPfs;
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

  public static boolean validaColectivosEspeciales(InterfaceInfoProceso m_iip, List alCondicionesEspeciales, String sSexo) {
    throw new UnsupportedOperationException("UtilesPfs.validaColectivosEspeciales");
  }

  public static boolean validaCorreuElectronicPfs(InterfaceInfoProceso m_iip, String sEmail, String sNoEmail) {
    throw new UnsupportedOperationException("UtilesPfs.validaCorreuElectronicPfs");
  }

  public static boolean validaDomicilioResidenciaPfs(InterfaceInfoProceso m_iip, InfoPfs _infoPfs, InfoDem _infoDem) {
    throw new UnsupportedOperationException("UtilesPfs.validaDomicilioResidenciaPfs");
  }

  public static boolean validaEMailPfs(InterfaceInfoProceso m_iip, String sEmail) {
    throw new UnsupportedOperationException("UtilesPfs.validaEMailPfs");
  }

  public static boolean validaFechaNacimientoPfs(InterfaceInfoProceso m_iip, String fechaSistema, String sFechaNacimiento, String sTipoDoc, InfoDem _infoDem) {
    throw new UnsupportedOperationException("UtilesPfs.validaFechaNacimientoPfs");
  }

  public static boolean validaIdPfs(InterfaceTV oTV, String sTipoDoc, String sNumeroDoc, String sLetraDoc) {
    throw new UnsupportedOperationException("UtilesPfs.validaIdPfs");
  }

  public static boolean validaIndConfidencialidad(InterfaceInfoProceso m_iip, List alCondicionesEspeciales, String sIndConfidencialidad) {
    throw new UnsupportedOperationException("UtilesPfs.validaIndConfidencialidad");
  }

  public static void validaInscripcionConfidencialesDem(InterfaceInfoProceso m_iip, InfoPfs _infoPfs, InfoPfs oInfoPfsAnt) {
    throw new UnsupportedOperationException("UtilesPfs.validaInscripcionConfidencialesDem");
  }

  public static boolean validaMinusvaliaPfs(InterfaceInfoProceso m_iip, String sIdMinusvaliaPantalla, String sGradoMinusvalia, String sFechaFinDiscapacidad, String sFechaFinDiscapacidadAnt, String fechaSistema) {
    throw new UnsupportedOperationException("UtilesPfs.validaMinusvaliaPfs");
  }

  public static boolean validaMitjaComunicaciPreferent(InterfaceInfoProceso m_iip, boolean bValido, String szMitjaComunicacioPreferent, String szCorreuElectronic, String sSMS) {
    throw new UnsupportedOperationException("UtilesPfs.validaMitjaComunicaciPreferent");
  }

  public static boolean validaNacionalidadPfs(InterfaceInfoProceso m_iip, String sNacionalidad, String sTipoDoc, boolean esCEE, InfoDem _infoDem) {
    throw new UnsupportedOperationException("UtilesPfs.validaNacionalidadPfs");
  }

  public static boolean validaNumeroSSPfs(InterfaceInfoProceso m_iip, String sProvinciaSS, String sNumeroSS, String sDigitoSS, InfoDem _infoDem) {
    throw new UnsupportedOperationException("UtilesPfs.validaNumeroSSPfs");
  }

  public static boolean validaPermisoTrabajoPfs(InterfaceInfoProceso m_iip, InfoPfs _infoPfs) {
    throw new UnsupportedOperationException("UtilesPfs.validaPermisoTrabajoPfs");
  }

  public static boolean validaSMS(InterfaceInfoProceso m_iip, String sSMS) {
    throw new UnsupportedOperationException("UtilesPfs.validaSMS");
  }

  public static void validaSegundoApellidoPfs(InterfaceInfoProceso m_iip, String sApellido2, String sNacionalidad) {
    throw new UnsupportedOperationException("UtilesPfs.validaSegundoApellidoPfs");
  }

  public static boolean validaTelefonosPfs(InterfaceInfoProceso m_iip, String sTel1, String sTel2, String sTel3, String sTel4, String sIndMsj1, String sIndMsj2, String sIndMsj3, String sIndMsj4) {
    throw new UnsupportedOperationException("UtilesPfs.validaTelefonosPfs");
  }
}

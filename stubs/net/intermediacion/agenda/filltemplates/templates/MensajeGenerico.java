// Stand-in for the agenda's message template filler: builds an InfoMensaje from a stored template and the data given.
package net.intermediacion.agenda.filltemplates.templates;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;
import net.obj.InfoMensaje;
import net.obj.InfoTipoComGestor;

public class MensajeGenerico {
  private static final Pattern MARCA = Pattern.compile("\\{([A-Z0-9_]+)\\}");
  private final String idPlantilla;
  private final InterfaceSesionUsuario isu;

  public MensajeGenerico(String idPlantilla, InterfaceSesionUsuario isu) {
    this.idPlantilla = idPlantilla;
    this.isu = isu;
  }

  /**
   * The template's subject (CAM_MEN_ASU) and text (CAM_MEN_TEX) with each {KEY} replaced by the value in datos,
   * else datosAdicionales, else pfs; addressed to the person's e-mail (AGR_MEN_DES); the medium and subsystem of tipoCom.
   */
  public InfoMensaje crearInfoMensajes(InfoTipoComGestor tipoCom, Map pfs, Map datos, Map datosAdicionales) {
    String asunto;
    String texto;
    try {
      Connection con = FactoriaConexiones.getConnection(false);
      try (PreparedStatement ps = con.prepareStatement("SELECT ASUNTO, TEXTO FROM COM_PLANTILLA WHERE SMP_ID = ?")) {
        ps.setString(1, idPlantilla);
        try (ResultSet rs = ps.executeQuery()) {
          if (!rs.next()) throw new IllegalArgumentException("Plantilla desconocida: " + idPlantilla);
          asunto = rs.getString(1);
          texto = rs.getString(2);
        }
      }
    } catch (SQLException e) {
      throw new IllegalStateException("COM_PLANTILLA: " + e.getMessage(), e);
    }
    InfoMensaje im = new InfoMensaje();
    im.put("CAM_MEN_PLANTILLA", idPlantilla);
    im.put("CAM_MEN_ASU", rellena(asunto, pfs, datos, datosAdicionales));
    im.put("CAM_MEN_TEX", rellena(texto, pfs, datos, datosAdicionales));
    if (tipoCom != null) {
      im.put("CAM_GCC_ID", tipoCom.getIdMedioComunicacion());
      im.put("CAM_GCC_SUB", tipoCom.getSubsistemaComunicacion());
    }
    List destinatarios = new ArrayList();
    if (pfs != null) {
      Map des = new HashMap();
      des.put("CAM_PFS_COD", pfs.get("CAM_PFS_COD"));
      des.put("CAM_PFS_COR_ELE", pfs.get("CAM_PFS_COR_ELE"));
      destinatarios.add(des);
      im.put("CAM_PFS_COD", pfs.get("CAM_PFS_COD"));
    }
    im.setDestinatarios(destinatarios);
    return im;
  }

  private static String rellena(String plantilla, Map pfs, Map datos, Map adicionales) {
    if (plantilla == null) return null;
    Matcher m = MARCA.matcher(plantilla);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String clave = m.group(1);
      Object v = valor(datos, clave);
      if (v == null) v = valor(adicionales, clave);
      if (v == null) v = valor(pfs, clave);
      m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v.toString()));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private static Object valor(Map m, String clave) {
    return m == null ? null : m.get(clave);
  }
}

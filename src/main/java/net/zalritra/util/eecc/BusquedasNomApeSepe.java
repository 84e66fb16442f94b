package net.zalritra.util.eecc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.util.UtilidadesDatos;
import net.obj.InfoPfs;

/**
 * Búsquedas por nombre y apellidos pedidas al sistema nacional (SEPE): cada una queda en
 * PFS_BUS_NOM_APE con su usuario, tipo, criterios, estado (P pendiente de leer, L leída) y el fichero
 * de resultados que el sistema nacional deja (una persona por línea: campos CAM_PFS_... separados por
 * tabuladores). Los ficheros van al directorio del ajuste sicas.dir.consultas.sepe (por omisión el
 * temporal del sistema).
 */
public class BusquedasNomApeSepe {
  static final String[] CAMPOS = {"CAM_PFS_TIP_DOC", "CAM_PFS_NUM_DOC", "CAM_PFS_LET_DOC", "CAM_PFS_NOM", "CAM_PFS_APE_1", "CAM_PFS_APE_2",
    "CAM_PFS_FEC_NAC", "CAM_PFS_SEX", "CAM_PFS_IND_EXI_DEM"};

  /** Registra la búsqueda y su fichero con los resultados; devuelve el identificador de la transacción. */
  static String solicita(InterfaceSesionUsuario isu, String tipo, Map criterios, List resultados) throws DatosException, IOException {
    Connection con = UtilidadesDatos.getInstancia().getConnection(isu);
    try (PreparedStatement sec = con.prepareStatement("SELECT NEXT VALUE FOR PFS_BUS_NOM_APE_SEQ"); ResultSet rs = sec.executeQuery()) {
      rs.next();
      String id = rs.getString(1);
      File dir = new File(System.getProperty("sicas.dir.consultas.sepe", System.getProperty("java.io.tmpdir")));
      File fichero = new File(dir, "consnomape-" + id + "-" + System.nanoTime() + ".txt");
      StringBuilder texto = new StringBuilder();
      for (Object o : resultados) {
        Map pfs = (Map) o;
        for (int i = 0; i < CAMPOS.length; i++) texto.append(i > 0 ? "\t" : "").append(pfs.get(CAMPOS[i]) == null ? "" : pfs.get(CAMPOS[i]));
        texto.append('\n');
      }
      Files.write(fichero.toPath(), texto.toString().getBytes(StandardCharsets.UTF_8));
      try (PreparedStatement ps = con.prepareStatement("INSERT INTO PFS_BUS_NOM_APE VALUES (?, ?, ?, 'P', ?, ?)")) {
        ps.setString(1, id);
        ps.setString(2, tipo);
        ps.setString(3, isu.getLogin());
        ps.setString(4, fichero.getPath());
        ps.setBytes(5, UtilidadesDatos.serializa(new HashMap(criterios)));
        ps.executeUpdate();
      }
      return id;
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }

  /** Las búsquedas del usuario de ese tipo: sus criterios, CAM_TRA_ID_LLI, CAM_RUT_FIC_LLI y CAM_EST_LLI. */
  static ArrayList delUsuario(InterfaceSesionUsuario isu, String tipo) throws DatosException {
    ArrayList lista = new ArrayList();
    try (PreparedStatement ps = UtilidadesDatos.getInstancia().getConnection(isu).prepareStatement(
        "SELECT ID, ESTADO, RUTA, DATOS FROM PFS_BUS_NOM_APE WHERE TIPO = ? AND LOGIN = ? ORDER BY ID")) {
      ps.setString(1, tipo);
      ps.setString(2, isu.getLogin());
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          InfoPfs busqueda = new InfoPfs();
          busqueda.putAll((Map) UtilidadesDatos.deserializa(rs.getBytes(4)));
          busqueda.put("CAM_TRA_ID_LLI", rs.getString(1));
          busqueda.put("CAM_EST_LLI", rs.getString(2));
          busqueda.put("CAM_RUT_FIC_LLI", rs.getString(3));
          lista.add(busqueda);
        }
      }
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
    return lista;
  }

  /** Las personas del fichero de resultados. */
  static ArrayList leeFichero(String ruta) throws IOException {
    ArrayList lista = new ArrayList();
    for (String linea : Files.readAllLines(new File(ruta).toPath(), StandardCharsets.UTF_8)) {
      if (linea.isEmpty()) continue;
      String[] valores = linea.split("\t", -1);
      InfoPfs pfs = new InfoPfs();
      for (int i = 0; i < CAMPOS.length && i < valores.length; i++) pfs.put(CAMPOS[i], valores[i].isEmpty() ? null : valores[i]);
      pfs.setExiste(true);
      lista.add(pfs);
    }
    return lista;
  }

  static void marcaLeida(InterfaceSesionUsuario isu, String id) throws DatosException {
    actualiza(isu, "UPDATE PFS_BUS_NOM_APE SET ESTADO = 'L' WHERE ID = ?", id);
  }

  /** Borra la búsqueda y su fichero de resultados. */
  static void borra(InterfaceSesionUsuario isu, String id, String ruta) throws DatosException {
    actualiza(isu, "DELETE FROM PFS_BUS_NOM_APE WHERE ID = ?", id);
    if (ruta != null) new File(ruta).delete();
  }

  private static void actualiza(InterfaceSesionUsuario isu, String sql, String id) throws DatosException {
    try (PreparedStatement ps = UtilidadesDatos.getInstancia().getConnection(isu).prepareStatement(sql)) {
      ps.setString(1, id);
      ps.executeUpdate();
    } catch (SQLException e) {
      throw UtilidadesDatos.datos(e);
    }
  }
}

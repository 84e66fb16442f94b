/*
 * Checks two outcomes of LanzadorDem.ejecuta on an in-memory H2 database. A query by document for
 * a person who was never stored comes back with error ERPFS0048. An unknown process, under either
 * entry point, hands the data back unchanged, with no errors and deshecha false.
 */
package net.zalritra.dem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obj.InfoError;
import net.obj.InfoPfs;
import org.junit.BeforeClass;
import org.junit.Test;

public class LanzadorDemTest {
  @BeforeClass
  public static void baseDeDatos() {
    // Set before any test runs. DB_CLOSE_DELAY=-1 keeps the named in-memory database alive while
    // the JVM runs, even when no connection is open.
    System.setProperty("dem.db.url", "jdbc:h2:mem:dem;DB_CLOSE_DELAY=-1");
  }

  /**
   * Every request is sent by gestor1 in module DEM, with an empty accion and clave CONSULTA. Its
   * datos is a list of one element holding dato.
   */
  private static Map peticion(String entrada, String proceso, Object dato) {
    Map p = new HashMap();
    p.put("entrada", entrada);
    p.put("login", "gestor1");
    p.put("modulo", "DEM");
    p.put("proceso", proceso);
    p.put("accion", "");
    p.put("clave", "CONSULTA");
    List datos = new ArrayList();
    datos.add(dato);
    p.put("datos", datos);
    return p;
  }

  @Test
  public void laConsultaDeUnaPersonaQueNoEstaInscritaDaSuError() throws Exception {
    InfoPfs pfs = new InfoPfs();
    pfs.put("CAM_PFS_TIP_DOC", "1");
    pfs.put("CAM_PFS_NUM_DOC", "99999999");
    pfs.put("CAM_PFS_LET_DOC", "R");
    Map pantalla = new HashMap();
    pantalla.put("infoPfs", pfs);
    Map respuesta = LanzadorDem.ejecuta(peticion("Demanda", "CONSULTAR_POR_IDENTIFICADOR", pantalla));
    assertTrue(((InfoError) respuesta.get("errores")).contieneError("ERPFS0048"));
  }

  @Test
  public void unProcesoDesconocidoVuelveSinCambios() throws Exception {
    for (String entrada : new String[] {"Demanda", "Tareas"}) {
      Map dato = new HashMap();
      dato.put("CAM_NOTA", "igual");
      Map respuesta = LanzadorDem.ejecuta(peticion(entrada, "PROCESO_INEXISTENTE", dato));
      // The comparison uses List equality, so the answer must carry exactly one element with the
      // same entries as dato.
      assertEquals(List.of(dato), respuesta.get("datos"));
      assertTrue(((InfoError) respuesta.get("errores")).isEmpty());
      assertEquals(false, respuesta.get("deshecha"));
    }
  }
}

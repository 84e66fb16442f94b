// Stand-in for the report generator (an EJB in production): fills one report per template from the
// positional arguments its callers build (0 parameter maps, 1 data rows, 2 template, 6 templates).
package local.informes.generador;

import dori.jasper.engine.JasperPrint;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import local.informes.obj.AlmacenInforme;
import local.seguridad.SesionUsuario;
import net.obj.InfoProceso;

public class GeneradorInformes {
  /**
   * Without a template list, one report named after the template at 2 holds parameter map 0 and
   * every data row. With one, report i is named after template i and holds parameter map i and
   * data row i (a single parameter map serves every report). The result's data 0 is a list whose entry 0 is the list of AlmacenInforme.
   */
  public InfoProceso generaInformes(InfoProceso ip, SesionUsuario sesionUsuario) {
    List args = (List) ip.getDatos(0);
    List parametros = (List) args.get(0);
    List datos = (List) args.get(1);
    List plantillas = (List) args.get(6);
    List informes = new ArrayList();
    if (plantillas == null || plantillas.isEmpty()) {
      informes.add(new AlmacenInforme(new JasperPrint(nombre(args.get(2)), (Map) elemento(parametros, 0),
          datos == null ? new ArrayList() : new ArrayList(datos))));
    } else {
      for (int i = 0; i < plantillas.size(); i++) {
        List filas = new ArrayList();
        if (elemento(datos, i) != null) filas.add(datos.get(i));
        Object par = parametros != null && parametros.size() == 1 ? parametros.get(0) : elemento(parametros, i);
        informes.add(new AlmacenInforme(new JasperPrint(nombre(plantillas.get(i)), (Map) par, filas)));
      }
    }
    List retorno = new ArrayList();
    retorno.add(informes);
    InfoProceso resultado = new InfoProceso(sesionUsuario);
    resultado.addDatos(retorno);
    return resultado;
  }

  public void remove() {
  }

  private static Object elemento(List lista, int i) {
    return lista != null && i < lista.size() ? lista.get(i) : null;
  }

  /** "demanda/InformeSituacionAdministrativa" gives "InformeSituacionAdministrativa". */
  private static String nombre(Object plantilla) {
    if (plantilla == null) return "informe";
    String s = plantilla.toString();
    return s.substring(s.lastIndexOf('/') + 1);
  }
}

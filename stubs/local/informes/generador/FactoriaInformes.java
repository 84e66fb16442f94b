// Stand-in for the report generator's factory (an EJB lookup in production).
package local.informes.generador;

public class FactoriaInformes {
  public static GeneradorInformes getGeneradorInformes() {
    return new GeneradorInformes();
  }
}

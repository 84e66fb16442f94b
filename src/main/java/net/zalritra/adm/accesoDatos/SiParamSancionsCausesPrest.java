package net.zalritra.adm.accesoDatos;

/** Acceso a los parámetros de sanciones por no renovación según causas de prestación. */
public class SiParamSancionsCausesPrest {
  private static final SiParamSancionsCausesPrest INSTANCIA = new SiParamSancionsCausesPrest();

  private SiParamSancionsCausesPrest() {
  }

  public static SiParamSancionsCausesPrest getInstance() {
    return INSTANCIA;
  }
}

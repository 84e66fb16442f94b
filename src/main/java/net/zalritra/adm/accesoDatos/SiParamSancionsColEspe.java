package net.zalritra.adm.accesoDatos;

/** Acceso a los parámetros de sanciones por no renovación según colectivos especiales. */
public class SiParamSancionsColEspe {
  private static final SiParamSancionsColEspe INSTANCIA = new SiParamSancionsColEspe();

  private SiParamSancionsColEspe() {
  }

  public static SiParamSancionsColEspe getInstance() {
    return INSTANCIA;
  }
}

// Stand-in for the renewal parameters DAO: renewal parameters by restricted area and by collective (database).
package net.intermediacion.paramRenov;

import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoParRenAsoAmbRes;
import net.obj.InfoParRenCol;

public class ParametrosRenovacion {
  public InfoParRenAsoAmbRes altaParaRenoAmb(InfoParRenAsoAmbRes parametro, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("ParametrosRenovacion.altaParaRenoAmb");
  }

  public InfoParRenCol altaParaRenoCol(InfoParRenCol parametro, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("ParametrosRenovacion.altaParaRenoCol");
  }

  public InfoParRenAsoAmbRes borrarParaRenoAmb(InfoParRenAsoAmbRes parametro, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("ParametrosRenovacion.borrarParaRenoAmb");
  }

  public InfoParRenCol borrarParaRenoCol(InfoParRenCol parametro, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("ParametrosRenovacion.borrarParaRenoCol");
  }

  public List consultaListaParRenoAmbi(Map mFiltro, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("ParametrosRenovacion.consultaListaParRenoAmbi");
  }

  public List consultaListaParRenoCole(Map mFiltro, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("ParametrosRenovacion.consultaListaParRenoCole");
  }

  public List modificaListaParaRenoAmb(List lista, String fechaCaducidad, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("ParametrosRenovacion.modificaListaParaRenoAmb");
  }

  public List modificaListaParaRenoCol(List lista, String fechaCaducidad, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("ParametrosRenovacion.modificaListaParaRenoCol");
  }

  public InfoParRenAsoAmbRes modificaParaRenoAmb(InfoParRenAsoAmbRes parametro, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("ParametrosRenovacion.modificaParaRenoAmb");
  }

  public InfoParRenCol modificaParaRenoCol(InfoParRenCol parametro, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("ParametrosRenovacion.modificaParaRenoCol");
  }
}

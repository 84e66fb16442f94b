package net.zalritra.buscparam.accesoDatos;

import java.util.HashMap;
import java.util.List;
import local.seguridad.InterfaceSesionUsuario;
import net.obj.InfoBusqParam;

/** Acceso a datos de las búsquedas parametrizadas (BP) y sus vinculaciones. */
public class BusquedasParametrizadas {

  /** Búsquedas consolidadas que se pueden vincular al tipo de operación, según el filtro. */
  public List getBusquedasConsoVincu(String tipoOperacion, boolean bTodas, HashMap filtro, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("BusquedasParametrizadas.getBusquedasConsoVincu");
  }

  /** La búsqueda parametrizada con su vinculación (BPV_...), estado (DBP_EST_CON) y resultados. */
  public InfoBusqParam getRecercaParam(Object idBusPar, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("BusquedasParametrizadas.getRecercaParam");
  }

  /** Cambia la operación vinculada a la búsqueda. */
  public String modificarVinculacion(String idBusPar, String tipOpe, String idOpe, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("BusquedasParametrizadas.modificarVinculacion");
  }

  /** Vincula la búsqueda a una operación (tipo "05" bolsa de centro, "07" disponibilidad...). */
  public String vincularBusquedaParametrizada(String idBusPar, String tipOpe, String idOpe, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("BusquedasParametrizadas.vincularBusquedaParametrizada");
  }

  /** Vincula a la búsqueda los demandantes (códigos de persona) elegidos. */
  public String vincularDemandantes(String idBusPar, List lPerCod, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("BusquedasParametrizadas.vincularDemandantes");
  }
}

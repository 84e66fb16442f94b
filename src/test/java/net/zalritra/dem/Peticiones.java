package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import local.util.FactoriaConexiones;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.local.DemandaConsultas;
import net.obj.InfoDem;

/** Requests to the start as the tests write them, by the seed user gestor1. */
final class Peticiones {
  private Peticiones() {
  }

  /** Runs the request through LanzadorDem and returns its answer; null data are left out. */
  static Map pide(String entrada, String proceso, String clave, Object... datos) throws Exception {
    Map p = dato("entrada", entrada, "login", "gestor1", "modulo", "DEM", "proceso", proceso, "accion", "", "clave", clave);
    List lista = new ArrayList();
    for (int i = 0; datos != null && i < datos.length; i++) {
      if (datos[i] != null) lista.add(datos[i]);
    }
    p.put("datos", lista);
    return LanzadorDem.ejecuta(p);
  }

  /** A map of the given keys and values. */
  static Map dato(Object... kv) {
    Map m = new HashMap();
    for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
    return m;
  }

  /** The stored demand of the person with document 1 num A. */
  static InfoDem leida(String num) throws Exception {
    UserTransaction ut = FactoriaConexiones.getUserTransaction();
    ut.begin();
    try {
      return DemandaConsultas.getInstancia().leeDemanda(FactoriaConexiones.getConnection(false), "1", num, "A");
    } finally {
      ut.commit();
    }
  }

  /** Today plus n days, as dd/MM/yyyy. */
  static String dias(int n) throws Exception {
    Fecha f = new Fecha();
    f.sumaDias(n);
    return f.getFechaCorta();
  }
}

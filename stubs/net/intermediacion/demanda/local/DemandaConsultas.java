// Stand-in for the demand data tier's local queries (Q calculation services and itineraries), run on the database.
package net.intermediacion.demanda.local;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;

public class DemandaConsultas {
  private static final DemandaConsultas INSTANCIA = new DemandaConsultas();

  public static DemandaConsultas getInstancia() {
    return INSTANCIA;
  }

  public List consultaAccionesQ(String idHist, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("DemandaConsultas.consultaAccionesQ");
  }

  public List consultaEquivalItiServ(Connection conn) throws DatosException {
    throw new UnsupportedOperationException("DemandaConsultas.consultaEquivalItiServ");
  }

  public List consultaServiciosDemaREB(String perCod, Connection conn) throws DatosException {
    throw new UnsupportedOperationException("DemandaConsultas.consultaServiciosDemaREB");
  }

  public List consultaServiciosDemaREQ(String perCod, Connection conn) throws DatosException {
    throw new UnsupportedOperationException("DemandaConsultas.consultaServiciosDemaREQ");
  }

  public ArrayList consultaServiciosItin(String itin, InterfaceSesionUsuario isu) throws DatosException {
    throw new UnsupportedOperationException("DemandaConsultas.consultaServiciosItin");
  }

  public boolean isItinerari(String itin, InterfaceSesionUsuario isu) {
    throw new UnsupportedOperationException("DemandaConsultas.isItinerari");
  }
}

// Stand-in for the framework's list of a demand's services (InfoSerRecServer): filters narrow the current list, reset() brings back the whole one.
package net.obj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;

public class InfoListServeisDem extends InfoList {
  public static final String PROCEDENCIA_SOC = "PROCEDENCIA_SOC";

  private ArrayList completa = new ArrayList();

  public void setLista(Collection serveis) {
    completa = serveis == null ? new ArrayList() : new ArrayList(serveis);
    super.setLista(new ArrayList(completa));
  }

  /** Back to the whole list after filtering. */
  public void reset() {
    super.setLista(new ArrayList(completa));
  }

  public int sizeList() {
    return getLista().size();
  }

  public boolean isListEmpty() {
    return getLista().isEmpty();
  }

  /** The services come from the region's own system. */
  public void setProcedenciaSOC() {
    setProcedencia(PROCEDENCIA_SOC);
  }

  public void getServeisRequerits() {
    filtraFase("4");
  }

  public void getServeisOferts() {
    filtraFase("3");
  }

  public void getServeisEnCurs() {
    filtraFase("2");
  }

  public void getServeisPerCodi(String codi) {
    ArrayList lista = new ArrayList();
    for (int i = 0; i < getLista().size(); i++) {
      if (UtilesInfo.areStringEquals(servei(i).getCodiServei(), codi)) lista.add(servei(i));
    }
    super.setLista(lista);
  }

  public InfoSerRecServer getServeiPerId(Long id) {
    for (int i = 0; id != null && i < getLista().size(); i++) {
      if (id.equals(servei(i).getSrvId())) return servei(i);
    }
    return null;
  }

  /** The itinerary service whose action code the activity names as related. */
  public InfoSerRecServer getItinerariActivitatRelacionat(InfoSerRecServer activitat) {
    String codi = activitat.getCodiAccioItinerariRelacionat();
    for (int i = 0; codi != null && i < getLista().size(); i++) {
      if (servei(i).isItinerari() && codi.equals(servei(i).getCodiAccio())) return servei(i);
    }
    return null;
  }

  /** The activities related to the itinerary service (by its action code). */
  public ArrayList getActivitatsRelacionadesItinerari(InfoSerRecServer itinerari) {
    ArrayList lista = new ArrayList();
    String codi = itinerari.getCodiAccio();
    for (int i = 0; codi != null && i < getLista().size(); i++) {
      if (servei(i).isActivitat() && codi.equals(servei(i).getCodiAccioItinerariRelacionat())) lista.add(servei(i));
    }
    return lista;
  }

  /** Other activities of the same service and itinerary also marked as duplicated. */
  public List getActivitatsAmbDuplicat(InfoSerRecServer activitat) {
    ArrayList lista = new ArrayList();
    for (int i = 0; i < getLista().size(); i++) {
      InfoSerRecServer s = servei(i);
      if (!mateix(s, activitat) && s.isActivitat() && s.isActivitatDuplicada()
          && UtilesInfo.areStringEquals(s.getCodiServei(), activitat.getCodiServei())
          && UtilesInfo.areStringEquals(s.getCodiAccioItinerariRelacionat(), activitat.getCodiAccioItinerariRelacionat())) {
        lista.add(s);
      }
    }
    return lista;
  }

  /** Another service with the same code, phase and phase date (and action code, outside SPE requests). */
  public boolean isServeiDuplicatSoc(InfoSerRecServer servei, boolean isPeticioSPE) {
    for (int i = 0; i < getLista().size(); i++) {
      InfoSerRecServer s = servei(i);
      try {
        if (!mateix(s, servei) && UtilesInfo.areStringEquals(s.getCodiServei(), servei.getCodiServei())
            && UtilesInfo.areStringEquals(s.getFase(), servei.getFase())
            && UtilesInfo.areDataEquals(s.getDataIniciPerFase(), servei.getDataIniciPerFase(), false)
            && (isPeticioSPE || UtilesInfo.areStringEquals(s.getCodiAccio(), servei.getCodiAccio()))) {
          return true;
        }
      } catch (FechaException e) {
        myLog.warn("isServeiDuplicatSoc: fecha no valida " + e);
      }
    }
    return false;
  }

  /** Another service with the same course number. */
  public boolean isNumCursDuplicat(InfoSerRecServer servei) {
    Object numCurs = servei.get("CAM_DEM_NUM_CUR_SER");
    for (int i = 0; numCurs != null && i < getLista().size(); i++) {
      if (!mateix(servei(i), servei) && numCurs.equals(servei(i).get("CAM_DEM_NUM_CUR_SER"))) return true;
    }
    return false;
  }

  /** Every offered service of the list carries a rejection reason. */
  public boolean isTodosOfrecidosRechazados() {
    for (int i = 0; i < getLista().size(); i++) {
      String motiu = servei(i).getMotiuRebuig();
      if ("3".equals(servei(i).getFase()) && (motiu == null || motiu.trim().length() == 0)) return false;
    }
    return true;
  }

  /** Another service that suspends the demand automatically (table SERVICIO-CAUSITDE) ends after this one. */
  public boolean isServeiAmbSuspAutoAmbDataFiPosterior(InfoSerRecServer servei, InterfaceSesionUsuario isu) {
    try {
      Fecha fin = servei.getDataFi() != null ? servei.getDataFi() : servei.getDataFiPrevista();
      for (int i = 0; i < getLista().size(); i++) {
        InfoSerRecServer s = servei(i);
        if (mateix(s, servei) || isu.getElemento("SERVICIO-CAUSITDE", s.getCodiServei(), null) == null) continue;
        Fecha finS = s.getDataFi() != null ? s.getDataFi() : s.getDataFiPrevista();
        if (finS != null && (fin == null || finS.comparaFechas(fin, false) > 0)) return true;
      }
    } catch (FechaException e) {
      myLog.warn("isServeiAmbSuspAutoAmbDataFiPosterior: fecha no valida " + e);
    }
    return false;
  }

  private void filtraFase(String fase) {
    ArrayList lista = new ArrayList();
    for (int i = 0; i < getLista().size(); i++) {
      if (fase.equals(servei(i).getFase())) lista.add(servei(i));
    }
    super.setLista(lista);
  }

  private InfoSerRecServer servei(int i) {
    return (InfoSerRecServer) getLista().get(i);
  }

  private static boolean mateix(InfoSerRecServer a, InfoSerRecServer b) {
    return a == b || (a.getSrvId() != null && a.getSrvId().equals(b.getSrvId()));
  }
}

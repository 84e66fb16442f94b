// Stand-in for the data tier's managing entities (entidades gestoras): data, zones, calendars, criteria.
package local.datos;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.local.DireccionamientosBD;
import net.obj.InfoEntidad;
import net.util.SicasException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import local.util.FactoriaConexiones;

public class Entidades {
  public boolean admiteDificilInsercion(String idEG) {
    return DatosCalendario.valoresCriterio(idEG, "DIF_INS").contains("S");
  }

  public void borrarRegistrosCalendario(ArrayList aCalendarioBor, String sIdEntidad, InterfaceSesionUsuario m_isu) {
    DatosCalendario.grabaSlotsEG(aCalendarioBor, sIdEntidad, true, false);
  }

  public List consultaEntJurBolsa(String codBC, HashMap hashMap, InterfaceSesionUsuario m_isu) {
    // Entidades jurídicas (EJU_RAZ_SOZ, EJU_CIF_NIF) a las que sirve la bolsa de centro.
    List filas = lista("SELECT EJU_RAZ_SOZ, EJU_CIF_NIF FROM ADM_BC_EJU WHERE CAM_ADM_CBC_COD_BC = ? ORDER BY EJU_CIF_NIF", codBC);
    ArrayList res = new ArrayList();
    for (int i = 0; i < filas.size(); i += 2) {
      HashMap ej = new HashMap();
      ej.put("EJU_RAZ_SOZ", filas.get(i));
      ej.put("EJU_CIF_NIF", filas.get(i + 1));
      res.add(ej);
    }
    return res;
  }

  public InfoEntidad consultaEntidadCalendario(String idEntidad, String fechaInicio, String fechaFin, InterfaceSesionUsuario m_isu) {
    InfoEntidad info = DatosCalendario.entidad(idEntidad);
    if (info.getExiste()) {
      info.setCalendarioEntidadGestora(DatosCalendario.calendarioEG(idEntidad, fechaInicio, fechaFin));
      // The first two stored slots: their presence tells the screen the entity has a calendar.
      ArrayList todo = DatosCalendario.calendarioEG(idEntidad, null, null);
      info.put("AGR_SEG_PRO_ENT_CAL_ENT_GES", new ArrayList(todo.subList(0, Math.min(2, todo.size()))));
    }
    return info;
  }

  public InfoEntidad consultaEntidadSoloCalendario(String idEntidad, Object fechaInicio, Object fechaFin, InterfaceSesionUsuario m_isu) {
    InfoEntidad info = new InfoEntidad(idEntidad);
    info.setCalendarioEntidadGestora(DatosCalendario.calendarioEG(idEntidad, fechaInicio, fechaFin));
    info.setExiste(DatosCalendario.entidad(idEntidad).getExiste());
    return info;
  }

  public void decrementarNumEntrevistasEG(String idEnt, String fechaEncontrada, int i2, InterfaceSesionUsuario oSesionUsuario) {
    DatosCalendario.sumaEG("CAM_SEG_ENT_ASI", idEnt, fechaEncontrada, -i2);
  }

  public boolean esEntVinculadaSuperior(String entidadGestora, String codEGAnterior) {
    // Whether entidadGestora is above codEGAnterior in the hierarchy of entities (SEG_ENTIDAD_JERARQUIA), at any level.
    java.util.Set vistos = new java.util.HashSet();
    String actual = codEGAnterior;
    while (actual != null && vistos.add(actual)) {
      List padres = DatosCalendario.filas("SELECT CAM_SEG_ETG_ID_PADRE FROM SEG_ENTIDAD_JERARQUIA WHERE CAM_SEG_ETG_ID = ?", actual);
      actual = padres.isEmpty() ? null : (String) ((Map) padres.get(0)).get("CAM_SEG_ETG_ID_PADRE");
      if (actual != null && actual.equals(entidadGestora)) return true;
    }
    return false;
  }

  public boolean esFestivo(Object fechaCalCorta, Object municipio) {
    try {
      String dia = new net.intermediacion.clases.fecha.Fecha(String.valueOf(fechaCalCorta)).getFechaCorta();
      return !DatosCalendario.filas("SELECT 1 FROM SEG_FESTIVO WHERE FECHA = ? AND (MUN_COD IS NULL OR MUN_COD = ?)", dia, municipio).isEmpty();
    } catch (net.intermediacion.clases.fecha.FechaException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public boolean esGeneralista(String idEG) {
    return !DatosCalendario.filas("SELECT 1 FROM SEG_ENTIDAD_CAL WHERE CAM_SEG_ETG_ID = ? AND CAM_SEG_ETG_CLA = 'GEN'", idEG).isEmpty();
  }

  public boolean esVigenteEG(Object idEntidad) {
    return DatosCalendario.enPeriodo(idEntidad, "V", new net.intermediacion.clases.fecha.Fecha());
  }

  public boolean esVigenteEG(String identEG, Connection conn) {
    return DatosCalendario.enPeriodo(identEG, "V", new net.intermediacion.clases.fecha.Fecha());
  }

  public boolean estaCerradaEG(String idEntidad, String fechaInicio) {
    try {
      return DatosCalendario.enPeriodo(idEntidad, "C", new net.intermediacion.clases.fecha.Fecha(fechaInicio));
    } catch (net.intermediacion.clases.fecha.FechaException e) {
      throw new IllegalArgumentException(e);
    }
  }

  /** Whether the postcode lies in the entity's zone of influence for the module. */
  public boolean estaEnZonaInfluencia(String territorial, String idEG, String valor, InterfaceSesionUsuario oSesionUsuario) {
    return entidadesZona("CP", territorial, valor, true).contains(idEG);
  }

  /** Whether the municipality lies in the entity's zone of influence for the module. */
  public boolean estaMunicipioEnZonaInfluencia(String codigoMunicipio, String idEG, String valor, InterfaceSesionUsuario oSesionUsuario) {
    return entidadesZona("MUN", codigoMunicipio, valor, true).contains(idEG);
  }

  public Map getBCentroJerarquia(String idEGUsuario, String valor, InterfaceSesionUsuario m_isu) {
    // Bolsas de centro (código -> descripción) de la entidad y de las que dependen de ella.
    List entidades = getEntidadJerarquia(idEGUsuario, valor, m_isu);
    entidades.add(0, idEGUsuario);
    HashMap res = new HashMap();
    for (Object id : entidades) {
      List filas = lista("SELECT CAM_ADM_CBC_COD_BC, CAM_ADM_BC_DES FROM ADM_BC WHERE CAM_SEG_ETG_ID = ?", id);
      for (int i = 0; i < filas.size(); i += 2) res.put(filas.get(i), filas.get(i + 1));
    }
    return res;
  }

  public List getEntidadJerarquia(String idEGUsu, String valor, InterfaceSesionUsuario m_isu) {
    // Entidades que dependen de la dada, a cualquier nivel (SEG_ENTIDAD_JERARQUIA).
    ArrayList res = new ArrayList();
    ArrayList pendientes = new ArrayList();
    pendientes.add(idEGUsu);
    while (!pendientes.isEmpty()) {
      String padre = (String) pendientes.remove(0);
      for (Object hijo : lista("SELECT CAM_SEG_ETG_ID FROM SEG_ENTIDAD_JERARQUIA WHERE CAM_SEG_ETG_ID_PADRE = ? ORDER BY CAM_SEG_ETG_ID", padre)) {
        if (!res.contains(hijo) && !hijo.equals(idEGUsu)) {
          res.add(hijo);
          pendientes.add(hijo);
        }
      }
    }
    return res;
  }

  /**
   * Ids of the managing entities a demand is routed to. tipo "T" (territory): those whose zone of
   * influence for the module holds the postcode, then those holding the municipality (collaborating
   * centres left out). tipo "E" (kind of demand): those whose criteria (SEG_ENTIDAD_CRITERIO) match
   * every kind of data given: difficult insertion (DIF_INS "S") when difIns, one of the
   * disabilities (CAM_DEM_COD_DIS), special collectives (CAM_DEM_COD_COL_ESP) and sectors
   * (CAM_DEM_SEC_PRO) when their lists are given; none when no kind is given.
   */
  public ArrayList getEntidadPorDireccionamiento(String tipo, boolean difIns, ArrayList aDiscap, ArrayList aColEsp, ArrayList aCodSecPro, String codPost, String codMunicipio, String modulo, InterfaceSesionUsuario oSesionUsuario) {
    ArrayList res = new ArrayList();
    if ("T".equals(tipo)) {
      for (Object id : entidadesZona("CP", codPost, modulo, false)) if (!res.contains(id)) res.add(id);
      for (Object id : entidadesZona("MUN", codMunicipio, modulo, false)) if (!res.contains(id)) res.add(id);
      return res;
    }
    boolean conDis = aDiscap != null && !aDiscap.isEmpty(), conCol = aColEsp != null && !aColEsp.isEmpty(), conSec = aCodSecPro != null && !aCodSecPro.isEmpty();
    if (!"E".equals(tipo) || !(difIns || conDis || conCol || conSec)) return res;
    for (Object o : lista("SELECT DISTINCT CAM_SEG_ETG_ID FROM SEG_ENTIDAD_CRITERIO WHERE CAMPO <> ? ORDER BY CAM_SEG_ETG_ID", "")) {
      String id = (String) o;
      if (difIns && !DatosCalendario.valoresCriterio(id, "DIF_INS").contains("S")) continue;
      if (conDis && java.util.Collections.disjoint(DatosCalendario.valoresCriterio(id, "CAM_DEM_COD_DIS"), aDiscap)) continue;
      if (conCol && java.util.Collections.disjoint(DatosCalendario.valoresCriterio(id, "CAM_DEM_COD_COL_ESP"), aColEsp)) continue;
      if (conSec && java.util.Collections.disjoint(DatosCalendario.valoresCriterio(id, "CAM_DEM_SEC_PRO"), aCodSecPro)) continue;
      res.add(id);
    }
    return res;
  }

  public List getEntidadesCalendarioDisponible(List listaMunicipios, String provDir, String fechaInicio, String fechaFin, InterfaceSesionUsuario m_isu) {
    // Entities in one of the municipalities (or the province; any when both are null) that have free slots
    // (assigned below the maximum) between the dates; each with those free slots as its calendar.
    List cond = new ArrayList();
    List params = new ArrayList();
    if (listaMunicipios != null) {
      if (listaMunicipios.isEmpty()) return new ArrayList();
      cond.add("E.CAM_SEG_ETG_MUN_COD IN (" + DatosCalendario.marcas(listaMunicipios.size()) + ")");
      params.addAll(listaMunicipios);
    } else if (provDir != null) {
      cond.add("C.CAM_SEG_ETG_PRO_COD = ?");
      params.add(provDir);
    }
    cond.add("EXISTS (SELECT 1 FROM SEG_CAL_ENTIDAD S WHERE S.CAM_SEG_ETG_ID = E.CAM_SEG_ETG_ID AND S.CAM_SEG_FEC_CAL BETWEEN ? AND ?"
        + " AND COALESCE(S.CAM_SEG_ENT_ASI, 0) < S.CAM_SEG_ENT_MAX)");
    params.add(DireccionamientosBD.desde(fechaInicio));
    params.add(DireccionamientosBD.hasta(fechaFin));
    ArrayList res = DatosCalendario.entidadesDireccionamiento(String.join(" AND ", cond), params, Integer.MAX_VALUE, null, null);
    for (Object o : res) {
      InfoEntidad ent = (InfoEntidad) o;
      ArrayList libres = new ArrayList();
      for (Object s : DatosCalendario.calendarioEG((String) ent.get("CAM_SEG_ETG_ID"), fechaInicio, fechaFin)) {
        Map slot = (Map) s;
        Integer max = DatosCalendario.entero(slot.get("CAM_SEG_ENT_MAX"));
        Integer asi = DatosCalendario.entero(slot.get("CAM_SEG_ENT_ASI"));
        if (max != null && (asi == null ? 0 : asi) < max) libres.add(slot);
      }
      ent.setCalendarioEntidadGestora(libres);
    }
    return res;
  }

  public ArrayList getEntidadesCalendarioPendienteRegenerar() {
    // Ids of the entities a regeneration run left pending (indicator "P" or "Q").
    ArrayList res = new ArrayList();
    for (Map f : DatosCalendario.filas("SELECT CAM_SEG_ETG_ID FROM SEG_ENTIDAD_CAL WHERE CAM_SEG_IND_REG_CAL IN ('P', 'Q') ORDER BY CAM_SEG_ETG_ID")) {
      res.add(f.get("CAM_SEG_ETG_ID"));
    }
    return res;
  }

  public ArrayList getEntidadesCalendarioRegenerar(String numDiasRes) {
    // Ids of the entities with calendar settings, in force today, whose calendar is to be regenerated: marked "S", or
    // (numDiasRes given) with no slot left beyond today plus numDiasRes days; all of them when numDiasRes is null.
    ArrayList res = new ArrayList();
    net.intermediacion.clases.fecha.Fecha hoy = new net.intermediacion.clases.fecha.Fecha();
    java.util.Calendar limite = java.util.Calendar.getInstance();
    limite.add(java.util.Calendar.DAY_OF_MONTH, numDiasRes == null ? 0 : Integer.parseInt(numDiasRes));
    for (Map f : DatosCalendario.filas("SELECT C.CAM_SEG_ETG_ID, C.CAM_SEG_IND_REG_CAL, (SELECT MAX(S.CAM_SEG_FEC_CAL) FROM SEG_CAL_ENTIDAD S"
        + " WHERE S.CAM_SEG_ETG_ID = C.CAM_SEG_ETG_ID) ULTIMO FROM SEG_ENTIDAD_CAL C ORDER BY C.CAM_SEG_ETG_ID")) {
      String id = (String) f.get("CAM_SEG_ETG_ID");
      if (!DatosCalendario.enPeriodo(id, "V", hoy) || DatosCalendario.enPeriodo(id, "S", hoy)) continue;
      boolean corto = f.get("ULTIMO") == null || DireccionamientosBD.momento(f.get("ULTIMO")).before(new java.sql.Timestamp(limite.getTimeInMillis()));
      if (numDiasRes == null || "S".equalsIgnoreCase((String) f.get("CAM_SEG_IND_REG_CAL")) || corto) res.add(id);
    }
    return res;
  }

  public HashMap getEntidadesGestProtegidas(String clasificacion) {
    // Code -> name of the entities of the classification (type) that take protected collectives (criterion COL_PROT "S").
    return DatosCalendario.entidadesPorClasificacion(clasificacion, "COL_PROT", "S");
  }

  public HashMap getEntidadesPorClasificacion(String clasificacion) {
    // The managing entities of the classification (SEG_ENTIDAD_CAL.CAM_SEG_ETG_CLA): code -> id.
    List l = lista("SELECT e.CAM_SEG_ETG_COD, e.CAM_SEG_ETG_ID FROM SEG_ENTIDAD e JOIN SEG_ENTIDAD_CAL c ON c.CAM_SEG_ETG_ID = e.CAM_SEG_ETG_ID WHERE c.CAM_SEG_ETG_CLA = ? ORDER BY e.CAM_SEG_ETG_COD", clasificacion);
    HashMap res = new HashMap();
    for (int i = 0; i + 1 < l.size(); i += 2) res.put(l.get(i), l.get(i + 1));
    return res;
  }

  /** The entity's row (code, UAG, municipality, trade name, address); only the id when it is unknown. */
  public InfoEntidad getInfoEntidad(Object idEG) throws DatosException {
    InfoEntidad info = DatosCalendario.entidad(idEG);
    if (info.getExiste()) info.put("CAM_SEG_UAG_COD", info.get("CAM_SEG_ETG_UAG"));
    return info;
  }

  /** One row of SEG_ENTIDAD by the given column, its columns as keys; null if there is none. */
  static Map filaEntidad(String columna, Object valor) throws DatosException {
    if (valor == null) return null;
    try (Connection con = local.util.FactoriaConexiones.getConnection(true);
         java.sql.PreparedStatement ps = con.prepareStatement("SELECT * FROM SEG_ENTIDAD WHERE " + columna + " = ?")) {
      ps.setString(1, valor.toString());
      try (java.sql.ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) return null;
        HashMap fila = new HashMap();
        java.sql.ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) fila.put(md.getColumnLabel(i), rs.getString(i));
        return fila;
      }
    } catch (java.sql.SQLException e) {
      throw new DatosException(e.getMessage());
    }
  }

  public void incrementarNumEntrevistasMaxEG(String idEG, String fechaHora, int i2, InterfaceSesionUsuario m_isu) {
    DatosCalendario.sumaEG("CAM_SEG_ENT_MAX", idEG, fechaHora, i2);
  }

  public void insertarRegistrosCalendario(ArrayList aCalendarioIns, String sIdEntidad, InterfaceSesionUsuario m_isu) {
    DatosCalendario.grabaSlotsEG(aCalendarioIns, sIdEntidad, false, true);
  }

  public InfoEntidad modificarIndicadorCalendarioRegenerado(InfoEntidad oInfoEnt, InterfaceSesionUsuario m_isu) {
    DatosCalendario.ejecuta("UPDATE SEG_ENTIDAD_CAL SET CAM_SEG_IND_REG_CAL = ? WHERE CAM_SEG_ETG_ID = ?", oInfoEnt.get("CAM_SEG_IND_REG_CAL"), oInfoEnt.get("CAM_SEG_ETG_ID"));
    return oInfoEnt;
  }

  public void modificarRegistrosCalendario(ArrayList aCalendarioMod, String sIdEntidad, InterfaceSesionUsuario m_isu) {
    DatosCalendario.grabaSlotsEG(aCalendarioMod, sIdEntidad, false, true);
  }

  public boolean noSuspendidaEG(Object idEntidad) {
    return !DatosCalendario.enPeriodo(idEntidad, "S", new net.intermediacion.clases.fecha.Fecha());
  }

  /** The centres that collaborate with the entity of id uag: the entities depending on it at any level (see getEntidadJerarquia), their data. */
  public ArrayList obtenerCentrosColaboradores(String uag, InterfaceSesionUsuario oSesionUsuario) throws DatosException {
    ArrayList res = new ArrayList();
    for (Object id : getEntidadJerarquia(uag, null, oSesionUsuario)) res.add(getInfoEntidad(id));
    return res;
  }

  /** The code of the entity with this id; null if there is none. */
  public String obtenerCodigoEntidadGestora(Object idEntGes) throws DatosException, SicasException {
    Map fila = filaEntidad("CAM_SEG_ETG_ID", idEntGes);
    return fila == null ? null : (String) fila.get("CAM_SEG_ETG_COD");
  }

  /** The entity's office address as SEG_ENTIDAD and SEG_ENTIDAD_CAL hold it (its street is the abbreviated address); null if there is none. */
  public HashMap obtenerDireccionEG(String idETG) throws DatosException {
    InfoEntidad ent = getInfoEntidad(idETG);
    if (!ent.getExiste()) return null;
    HashMap dir = new HashMap();
    dir.put("CAM_SEG_ETG_ID", idETG);
    dir.put("CAM_SEG_ETG_MUN_COD", ent.get("CAM_SEG_ETG_MUN_COD"));
    dir.put("CAM_SEG_ETG_PRO_COD", ent.get("CAM_SEG_ETG_PRO_COD"));
    dir.put("CAM_SEG_ETG_CPS_COD", ent.get("CAM_SEG_ETG_COD_POS"));
    dir.put("CAM_SEG_ETG_NOM_COM", ent.get("CAM_SEG_ETG_NOM_COM"));
    dir.put("CAM_SEG_ETG_DIR_ABR", ent.get("CAM_SEG_ETG_DIR_ABR"));
    dir.put("CAM_SEG_ETG_DIR_NOM_VIA", ent.get("CAM_SEG_ETG_DIR_ABR"));
    return dir;
  }

  public ArrayList obtenerEEGGCriterioAreaConocimiento(int numCentros, String tipo, ArrayList aTipoEnt, String espTitulacion, InterfaceSesionUsuario m_isu) {
    return DatosCalendario.entidadesDireccionamiento(DatosCalendario.POR_CRITERIO, java.util.Arrays.asList(tipo, espTitulacion), numCentros, aTipoEnt, null);
  }

  public ArrayList obtenerEEGGCriterioDemandaEspecial(int numCentros, boolean bIndDifIns, boolean bDisc, boolean bColEsp, ArrayList aTipoEnt, String demEsp, InterfaceSesionUsuario oSesionUsuario) {
    // Difficult insertion, disability (demEsp) or special collective (demEsp), whichever flags are set.
    List cond = new ArrayList();
    List params = new ArrayList();
    if (bIndDifIns) { cond.add(DatosCalendario.POR_CRITERIO); params.add("DIF_INS"); params.add("S"); }
    if (bDisc) { cond.add(DatosCalendario.POR_CRITERIO); params.add("CAM_DEM_COD_DIS"); params.add(demEsp); }
    if (bColEsp) { cond.add(DatosCalendario.POR_CRITERIO); params.add("CAM_DEM_COD_COL_ESP"); params.add(demEsp); }
    if (cond.isEmpty()) return new ArrayList();
    return DatosCalendario.entidadesDireccionamiento("(" + String.join(" OR ", cond) + ")", params, numCentros, aTipoEnt, null);
  }

  public ArrayList obtenerEEGGCriterioProximidad(int numCentros, ArrayList codPostales, ArrayList aCodMun, ArrayList aTipoEnt, InterfaceSesionUsuario oSesionUsuario) {
    // Entities at one of the postal codes or in one of the municipalities.
    List cond = new ArrayList();
    List params = new ArrayList();
    if (codPostales != null && !codPostales.isEmpty()) { cond.add("C.CAM_SEG_ETG_COD_POS IN (" + DatosCalendario.marcas(codPostales.size()) + ")"); params.addAll(codPostales); }
    if (aCodMun != null && !aCodMun.isEmpty()) { cond.add("E.CAM_SEG_ETG_MUN_COD IN (" + DatosCalendario.marcas(aCodMun.size()) + ")"); params.addAll(aCodMun); }
    if (cond.isEmpty()) return new ArrayList();
    return DatosCalendario.entidadesDireccionamiento("(" + String.join(" OR ", cond) + ")", params, numCentros, aTipoEnt, null);
  }

  public ArrayList obtenerEEGGCriterioSectorProfesional(int numCentros, ArrayList aTipoEnt, String sectPro, InterfaceSesionUsuario oSesionUsuario) {
    return DatosCalendario.entidadesDireccionamiento(DatosCalendario.POR_CRITERIO, java.util.Arrays.asList("CAM_DEM_SEC_PRO", sectPro), numCentros, aTipoEnt, null);
  }

  public ArrayList obtenerEEGGGeneralistasDireccionamientoParametros(int numCentros, ArrayList aIds, ArrayList aTipoEnt, InterfaceSesionUsuario oSesionUsuario) {
    return DatosCalendario.entidadesDireccionamiento("C.CAM_SEG_ETG_CLA = 'GEN'", new ArrayList(), numCentros, aTipoEnt, aIds);
  }

  /** The entities (InfoEntidad) whose zone of influence for the module holds the postcode. */
  public List obtenerEGZona(String codigoPostal, String valor, boolean admiteCentroCol, InterfaceSesionUsuario oSesionUsuario) throws SicasException {
    return infoEntidades(entidadesZona("CP", codigoPostal, valor, admiteCentroCol));
  }

  /** The entities (InfoEntidad) whose zone of influence for the module holds the municipality. */
  public List obtenerEGZonaMunicipio(String municipio, String valor, boolean admiteCentroCol, InterfaceSesionUsuario oSesionUsuario) throws SicasException {
    return infoEntidades(entidadesZona("MUN", municipio, valor, admiteCentroCol));
  }

  /**
   * Ids of the entities whose zone (SEG_ENTIDAD_ZONA, TIPO CP or MUN) for the module holds the value;
   * collaborating centres (IND_CEN_COL S) only when admitted.
   */
  static List entidadesZona(String tipo, String valorZona, String modulo, boolean admiteCentroCol) {
    ArrayList ids = new ArrayList();
    if (valorZona == null) return ids;
    try (Connection con = FactoriaConexiones.getConnection(true);
         PreparedStatement ps = con.prepareStatement("SELECT CAM_SEG_ETG_ID, IND_CEN_COL FROM SEG_ENTIDAD_ZONA WHERE TIPO = ? AND VALOR = ? AND MODULO = ? ORDER BY CAM_SEG_ETG_ID")) {
      ps.setString(1, tipo);
      ps.setString(2, valorZona);
      ps.setString(3, modulo);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          if (admiteCentroCol || !"S".equals(rs.getString(2))) ids.add(rs.getString(1));
        }
      }
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    return ids;
  }

  private List infoEntidades(List ids) throws SicasException {
    ArrayList lista = new ArrayList();
    try {
      for (Object id : ids) lista.add(getInfoEntidad(id));
    } catch (DatosException e) {
      throw new SicasException(e.getMessage());
    }
    return lista;
  }

  /** The id of the entity with this code; null if there is none. */
  public String obtenerIdEntidadGestora(Object codEG) throws DatosException, SicasException {
    Map fila = filaEntidad("CAM_SEG_ETG_COD", codEG);
    return fila == null ? null : (String) fila.get("CAM_SEG_ETG_ID");
  }

  public String obtenerTipoCentroEG(Object idEGUsuario) throws SicasException, DatosException {
    return columnaEntidad("CAM_SEG_ETG_TIP_CEN", "CAM_SEG_ETG_ID", idEGUsuario);
  }

  /** Una columna de SEG_ENTIDAD por otra, o null. */
  private static String columnaEntidad(String columna, String porColumna, Object valor) throws DatosException {
    Map fila = filaEntidad(porColumna, valor);
    return fila == null ? null : (String) fila.get(columna);
  }

  /** Los valores de todas las columnas de todas las filas, seguidos. */
  private static List lista(String sql, Object parametro) {
    ArrayList res = new ArrayList();
    try (PreparedStatement ps = FactoriaConexiones.getConnection(false).prepareStatement(sql)) {
      ps.setObject(1, parametro);
      try (ResultSet rs = ps.executeQuery()) {
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) for (int i = 1; i <= n; i++) res.add(rs.getString(i));
      }
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
    return res;
  }

  public ArrayList obtenerValoresPertenenciaEG(String tipo, String idEG, String campo) {
    return DatosCalendario.valoresCriterio(idEG, campo);
  }
}

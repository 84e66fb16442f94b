package net.zalritra.util.eecc;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoAgrupacionPFS;
import net.obj.InfoPfs;
import net.util.SicasException;
import net.zalritra.util.UtilsServidor;
import org.apache.log4j.Logger;

/**
 * Consultas de la persona física (PFS) de las entidades comunes para los procesos de demanda.
 * Lo que impide usar la persona (no existe, no es visible para el usuario, errores de datos) se
 * deja en el mapa de errores del proceso; en las consultas de listas, en los errores de cada
 * persona, que se devuelven una por identificador y en el mismo orden.
 */
public class ConsultasPfs {
  static Logger myLog = Logger.getLogger(ConsultasPfs.class);

  /** La consulta de la persona no se ha podido hacer. */
  static final String ERR_CONSULTA = "ERPFS0049";
  /** La persona no existe. */
  static final String ERR_NO_EXISTE = "ERPFS0048";
  /** La persona existe pero no es visible para el usuario. */
  static final String ERR_NO_VISIBLE = "ERPFS0267";
  /** La persona ya existe (lo deja la consulta local; quien la llama lo retira). */
  static final String INF_EXISTE = "ERPFS0067";

  /** Consulta completa de la persona y control de existencia, visibilidad y errores. */
  public InfoPfs consultaPfs(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs oInfoPfs) throws DatosException, SicasException, RemoteException, FechaException {
    return consulta(iip, isu, oInfoPfs, true, true);
  }

  /** Como consultaPfs, por código de persona. */
  public InfoPfs consultaPfs(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, String perCod) throws DatosException, SicasException, RemoteException, FechaException {
    HashMap filtro = new HashMap();
    filtro.put("CAM_PFS_COD", perCod);
    return consulta(iip, isu, filtro, true, true);
  }

  /** Sólo los datos personales de la persona, con los mismos controles que consultaPfs. */
  public InfoPfs consultaDatosPersonalesPfs(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs oInfoPfs) {
    return consultaControlada(iip, isu, oInfoPfs, false, true);
  }

  public InfoPfs consultaPfsCompDema(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs oInfoPfs) {
    return consultaControlada(iip, isu, oInfoPfs, true, true);
  }

  public InfoPfs consultaPfsRenovacion(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs oInfoPfs) {
    return consultaControlada(iip, isu, oInfoPfs, true, true);
  }

  public InfoPfs consultaPfsRenovacionAccion(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs oInfoPfs) {
    return consultaControlada(iip, isu, oInfoPfs, true, true);
  }

  /** Sin control de visibilidad: el direccionamiento trata él mismo la confidencialidad. */
  public InfoPfs consultaPfsDireccionamiento(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs oInfoPfs) {
    return consultaControlada(iip, isu, oInfoPfs, true, false);
  }

  /**
   * Datos propios de la persona (idioma de comunicación...). No toca los mapas del proceso: los
   * problemas quedan en los errores de la persona devuelta.
   */
  public InfoPfs consultaDatosPropiosPfs(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs oInfoPfs) {
    EJBFachadaPersonaFisica fachada = null;
    try {
      fachada = FactoriaPersonaFisica.getFachadaPfs();
      InfoPfs pfs = lee(fachada, isu, oInfoPfs, true);
      if (!pfs.getExiste() && pfs.getErrores().isEmpty()) pfs.addError(ERR_NO_EXISTE);
      return pfs;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      return personaConError(oInfoPfs, e);
    } finally {
      UtilsServidor.removeEJB(fachada, myLog);
    }
  }

  /** Consulta la persona en local. Si existe deja ERPFS0067 en el mapa de errores. */
  public InfoPfs consultaLocalPfs(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs oInfoPfs) {
    EJBFachadaPersonaFisica fachada = null;
    try {
      fachada = FactoriaPersonaFisica.getFachadaPfs();
      InfoPfs pfs = lee(fachada, isu, oInfoPfs, true);
      if (pfs.getExiste()) iip.getMapaMsgErrores().addError(INF_EXISTE);
      return pfs;
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      iip.getMapaMsgErrores().addError(ERR_CONSULTA);
      return personaConError(oInfoPfs, e);
    } finally {
      UtilsServidor.removeEJB(fachada, myLog);
    }
  }

  /** Una persona por demanda de la lista (mapas con el documento o CAM_PFS_COD). */
  public ArrayList consultaPfsDiverses(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, ArrayList aDemandas) {
    return consultaLista(iip, isu, aDemandas);
  }

  /** Personas de las demandas para las que se emite el DARDE. */
  public ArrayList<InfoPfs> emitirDarde(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, ArrayList aDemandas) {
    return consultaLista(iip, isu, aDemandas);
  }

  /** Personas de las demandas para las que se emite el PIN. */
  public ArrayList emitirPin(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, ArrayList aListaIdDem) {
    return consultaLista(iip, isu, aListaIdDem);
  }

  /** Nombre y apellidos de cada persona de la lista (por documento). */
  public ArrayList consultaMultipleNombresPfs(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, List aInfoPfs) {
    return consultaLista(iip, isu, aInfoPfs);
  }

  /**
   * Personas por código, una por código y en el mismo orden, para los procesos batch. Devuelve
   * null si la consulta no se ha podido hacer.
   */
  public ArrayList consultaMultipleNombresPfsPorId(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, List aListaIdPfs) {
    EJBFachadaPersonaFisica fachada = null;
    try {
      fachada = FactoriaPersonaFisica.getFachadaPfs();
      List lista = (List) fachada.consultaPFSParaProcesosBatch(isu, new ArrayList(aListaIdPfs));
      return lista == null ? null : new ArrayList(lista);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      myLog.error("consultaMultipleNombresPfsPorId(). Excepción.\n aListaIdPfs:" + aListaIdPfs, e);
      iip.getMapaMsgErrores().addError(ERR_CONSULTA);
      return null;
    } finally {
      UtilsServidor.removeEJB(fachada, myLog);
    }
  }

  /** Condiciones especiales (colectivos) registradas de la persona. */
  public List consultaPfsCondEspe(InterfaceSesionUsuario isu, InfoPfs oInfoPfs) throws DatosException, SicasException, RemoteException {
    EJBFachadaPersonaFisica fachada = null;
    try {
      fachada = FactoriaPersonaFisica.getFachadaPfs();
      List condiciones = lee(fachada, isu, oInfoPfs, true).getCondicionesEspeciales();
      return condiciones == null ? new ArrayList() : condiciones;
    } finally {
      UtilsServidor.removeEJB(fachada, myLog);
    }
  }

  /**
   * Deja en alResu, como resultado de su línea (CAM_DEM_IDE_DEM, CAM_DEM_EXI_REG), las personas
   * protegidas que el usuario no puede ver y, salvo que se pida mantenerlas, las quita de la
   * lista para que no se procesen.
   */
  public void validaListPfsProtegides(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, List lista, ArrayList alResu, boolean bMantener) {
    EJBFachadaPersonaFisica fachada = null;
    try {
      fachada = FactoriaPersonaFisica.getFachadaPfs();
      for (Iterator it = lista.iterator(); it.hasNext();) {
        InfoPfs pfs = lee(fachada, isu, filtro(it.next()), true);
        if (pfs.getExiste() && pfs.getConfidencialidad() && !pfs.getAccesible()) {
          HashMap hsResu = new HashMap();
          hsResu.put("CAM_DEM_IDE_DEM", pfs.get("CAM_PFS_TIP_DOC") + "-" + pfs.get("CAM_PFS_NUM_DOC") + "-" + pfs.get("CAM_PFS_LET_DOC"));
          hsResu.put("CAM_DEM_EXI_REG", ERR_NO_VISIBLE + "-" + isu.getElemento("ERRORES", ERR_NO_VISIBLE, ""));
          alResu.add(hsResu);
          if (!bMantener) it.remove();
        }
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      myLog.error("validaListPfsProtegides(). Excepción.\n lista:" + lista, e);
      iip.getMapaMsgErrores().addError(ERR_CONSULTA);
    } finally {
      UtilsServidor.removeEJB(fachada, myLog);
    }
  }

  /** Personas que podrían ser la misma que la dada (duplicados), para elegir antes del alta. */
  public List consultaDuplicadosPfs(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs oInfoPfs) {
    return duplicados(isu, oInfoPfs);
  }

  public boolean existenDuplicadosPfs(InfoPfs oInfoPfs, InterfaceSesionUsuario isu) {
    return !duplicados(isu, oInfoPfs).isEmpty();
  }

  /** Busca la agrupación de personas y la deja en datos(0) bajo AGR_AGRUPACION_PF. */
  public InterfaceInfoProceso consultarAgrupacio(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoAgrupacionPFS infoAgru) {
    // By its key (CAM_CLAV_AGRU) or by the documents of its principal and secondary persons; with
    // the documents of its three persons. ERDEM0000 when there is no such grouping.
    EJBFachadaPersonaFisica fachada = null;
    try {
      fachada = FactoriaPersonaFisica.getFachadaPfs();
      String sql = "SELECT * FROM PFS_AGRUPACION WHERE CAM_CLAV_AGRU = ?";
      Object[] par = {infoAgru.get("CAM_CLAV_AGRU")};
      if (par[0] == null) {
        sql = "SELECT * FROM PFS_AGRUPACION WHERE CAM_PER_COD_PFS_PRI = ? AND CAM_PER_COD_PFS_SEC = ?";
        par = new Object[] {fachada.recuperaPerCod((String) infoAgru.get("CAM_TIPO_DOC_NIF_PFP_AGRU"), (String) infoAgru.get("CAM_NUM_DOC_NIF_PFP_AGRU"),
            (String) infoAgru.get("CAM_LET_DOC_NIF_PFP_AGRU"), isu), fachada.recuperaPerCod((String) infoAgru.get("CAM_TIPO_DOC_NIF_PFS_AGRU"),
            (String) infoAgru.get("CAM_NUM_DOC_NIF_PFS_AGRU"), (String) infoAgru.get("CAM_LET_DOC_NIF_PFS_AGRU"), isu)};
      }
      List filas = local.datos.DatosTutores.filas(sql, par);
      if (filas.isEmpty()) {
        iip.getMapaMsgErrores().addError("ERDEM0000");
        return iip;
      }
      infoAgru.putAll((Map) filas.get(0));
      String[][] personas = {{"CAM_PER_COD_PFS_PRI", "CAM_TIP_DOC_AGRU_PFP_AGRU", "CAM_NUM_DOC_AGRU_PFP_AGRU", "CAM_LET_DOC_AGRU_PFP_AGRU"},
          {"CAM_PER_COD_PFS_SEC", "CAM_TIP_DOC_AGRU_PFS_AGRU", "CAM_NUM_DOC_AGRU_PFS_AGRU", "CAM_LET_DOC_AGRU_PFS_AGRU"},
          {"CAM_PER_COD_PFS_RES", "CAM_TIPO_DOC_NIF_PFR_AGRU", "CAM_NUM_DOC_NIF_PFR_AGRU", "CAM_LET_DOC_NIF_PFR_AGRU"}};
      for (String[] p : personas) {
        if (infoAgru.get(p[0]) == null) continue;
        InfoPfs pfs = fachada.consultaPersonaFisicaCompleta(isu, (String) infoAgru.get(p[0]));
        infoAgru.put(p[1], pfs.get("CAM_PFS_TIP_DOC"));
        infoAgru.put(p[2], pfs.get("CAM_PFS_NUM_DOC"));
        infoAgru.put(p[3], pfs.get("CAM_PFS_LET_DOC"));
      }
      HashMap datos = new HashMap();
      datos.put("AGR_AGRUPACION_PF", infoAgru);
      iip.getDatos().clear();
      iip.addDatos(datos);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      myLog.error("consultarAgrupacio(). Excepción.\n infoAgru:" + infoAgru, e);
      iip.getMapaMsgErrores().addError(ERR_CONSULTA);
    } finally {
      UtilsServidor.removeEJB(fachada, myLog);
    }
    return iip;
  }

  /** Búsqueda por nombre, apellidos y demás datos (en la CA o también en el SEPE). */
  public ArrayList consultaMultiplePorNomApe(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, String nombre, String apellido1, String apellido2,
      String provincia, String fechaNacimiento, String sexo, String ssProvincia, String ssNumero, String ssDigito, boolean porCAF, boolean soloCA,
      ArrayList aInfoPfs, String tipo) {
    HashMap criterios = new HashMap();
    String[] campos = {"CAM_PFS_NOM", "CAM_PFS_APE_1", "CAM_PFS_APE_2", "CAM_PFS_PRO_RES", "CAM_PFS_FEC_NAC", "CAM_PFS_SEX", "CAM_PFS_SSO_PRO", "CAM_PFS_SSO_NUM", "CAM_PFS_SSO_DIG"};
    String[] valores = {nombre, apellido1, apellido2, provincia, fechaNacimiento, sexo, ssProvincia, ssNumero, ssDigito};
    for (int i = 0; i < campos.length; i++) {
      if (valores[i] != null && valores[i].trim().length() > 0) criterios.put(campos[i], valores[i].trim());
    }
    try {
      if (soloCA) return personasNomApe(isu, criterios, false);
      // Fuera de la CA la búsqueda la resuelve el sistema nacional: queda pendiente con su fichero de resultados.
      BusquedasNomApeSepe.solicita(isu, tipo, criterios, personasNomApe(isu, criterios, true));
      iip.getMapaMsgErrores().addError("IRPFS0014");
      return new ArrayList();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      myLog.error("consultaMultiplePorNomApe(). Excepción.\n criterios:" + criterios, e);
      iip.getMapaMsgErrores().addError(ERR_CONSULTA);
      return new ArrayList();
    }
  }

  /**
   * Las personas registradas con todos los criterios (sin distinguir mayúsculas), por código, con
   * CAM_PFS_IND_EXI_DEM S si tienen demanda en la CA; sólo las que tienen demanda en el sistema
   * nacional si así se pide.
   */
  static ArrayList personasNomApe(InterfaceSesionUsuario isu, Map criterios, boolean enNacional) throws DatosException {
    ArrayList lista = new ArrayList();
    if (criterios.isEmpty()) return lista;
    java.sql.Connection con = net.intermediacion.demanda.util.UtilidadesDatos.getInstancia().getConnection(isu);
    try (java.sql.PreparedStatement ps = con.prepareStatement("SELECT DATOS FROM PFS_PERSONA ORDER BY CAM_PFS_COD");
         java.sql.ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        InfoPfs pfs = (InfoPfs) net.intermediacion.demanda.util.UtilidadesDatos.deserializa(rs.getBytes(1));
        boolean cumple = true;
        for (Object o : criterios.entrySet()) {
          Map.Entry c = (Map.Entry) o;
          Object valor = pfs.get(c.getKey());
          cumple = cumple && valor != null && valor.toString().trim().equalsIgnoreCase((String) c.getValue());
        }
        if (!cumple) continue;
        String tip = (String) pfs.get("CAM_PFS_TIP_DOC"), num = (String) pfs.get("CAM_PFS_NUM_DOC"), let = (String) pfs.get("CAM_PFS_LET_DOC");
        if (enNacional && !net.intermediacion.demanda.local.DemandaNacional.lee(con, tip, num, let).getExiste()) continue;
        boolean conDemanda = net.intermediacion.demanda.local.DemandaConsultas.getInstancia().leeDemanda(con, tip, num, let).getExiste();
        pfs.put("CAM_PFS_IND_EXI_DEM", conDemanda ? "S" : "N");
        pfs.setExiste(true);
        lista.add(pfs);
      }
    } catch (java.sql.SQLException e) {
      throw new DatosException(e.getMessage());
    }
    return lista;
  }

  /** Parámetros de las búsquedas por nombre pedidas al SEPE (fichero de resultados, transacción). */
  public ArrayList consultaParametrosBusquedaSepeE(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, String tipo) {
    try {
      return BusquedasNomApeSepe.delUsuario(isu, tipo);
    } catch (DatosException e) {
      iip.getMapaMsgErrores().addError(ERR_CONSULTA);
      return null;
    }
  }

  /** Personas del fichero de resultados de una búsqueda por nombre del SEPE. */
  public ArrayList leerFicheroConsNomApe(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, String ruta) {
    try {
      return BusquedasNomApeSepe.leeFichero(ruta);
    } catch (Exception e) {
      myLog.error("leerFicheroConsNomApe(). Excepción.\n ruta:" + ruta, e);
      iip.getMapaMsgErrores().addError(ERR_CONSULTA);
      return null;
    }
  }

  /**
   * Las personas registradas con otro documento y el mismo nombre, apellidos y fecha de
   * nacimiento (sin distinguir mayúsculas), por código.
   */
  private List duplicados(InterfaceSesionUsuario isu, InfoPfs oInfoPfs) {
    ArrayList lista = new ArrayList();
    String[] campos = {"CAM_PFS_NOM", "CAM_PFS_APE_1", "CAM_PFS_APE_2", "CAM_PFS_FEC_NAC"};
    try (java.sql.PreparedStatement ps = net.intermediacion.demanda.util.UtilidadesDatos.getInstancia().getConnection(isu)
        .prepareStatement("SELECT DATOS FROM PFS_PERSONA ORDER BY CAM_PFS_COD");
         java.sql.ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        InfoPfs pfs = (InfoPfs) net.intermediacion.demanda.util.UtilidadesDatos.deserializa(rs.getBytes(1));
        boolean igual = true;
        for (String campo : campos) {
          String a = (String) pfs.get(campo), b = (String) oInfoPfs.get(campo);
          igual = igual && (a == null ? b == null : a.trim().equalsIgnoreCase(b == null ? null : b.trim()));
        }
        boolean mismoDocumento = String.valueOf(pfs.get("CAM_PFS_TIP_DOC")).equals(String.valueOf(oInfoPfs.get("CAM_PFS_TIP_DOC")))
            && String.valueOf(pfs.get("CAM_PFS_NUM_DOC")).equals(String.valueOf(oInfoPfs.get("CAM_PFS_NUM_DOC")))
            && String.valueOf(pfs.get("CAM_PFS_LET_DOC")).equals(String.valueOf(oInfoPfs.get("CAM_PFS_LET_DOC")));
        if (igual && !mismoDocumento) {
          pfs.setExiste(true);
          lista.add(pfs);
        }
      }
    } catch (java.sql.SQLException | DatosException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
    return lista;
  }

  private InfoPfs consulta(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, Map filtro, boolean completa, boolean compruebaAcceso)
      throws DatosException, SicasException, RemoteException {
    EJBFachadaPersonaFisica fachada = null;
    try {
      fachada = FactoriaPersonaFisica.getFachadaPfs();
      InfoPfs pfs = lee(fachada, isu, filtro, completa);
      if (!pfs.getExiste()) {
        if (pfs.getErrores().isEmpty()) pfs.addError(ERR_NO_EXISTE);
        iip.getMapaMsgErrores().addError(ERR_NO_EXISTE);
      } else if (!pfs.getErrores().isEmpty()) {
        new FactoriaErrores(pfs, iip.getMapaMsgErrores(), iip.getModulo(), iip.getProceso(), iip.getClave()).getReglasErroresEECC().traduceAErroresPantalla();
      } else if (compruebaAcceso && !pfs.getAccesible()) {
        pfs.addError(ERR_NO_VISIBLE);
        iip.getMapaMsgErrores().addError(ERR_NO_VISIBLE);
      }
      return pfs;
    } finally {
      UtilsServidor.removeEJB(fachada, myLog);
    }
  }

  /** consulta() para los llamantes sin excepciones: un fallo queda como ERPFS0049. */
  private InfoPfs consultaControlada(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, InfoPfs filtro, boolean completa, boolean compruebaAcceso) {
    try {
      return consulta(iip, isu, filtro, completa, compruebaAcceso);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      iip.getMapaMsgErrores().addError(ERR_CONSULTA);
      return personaConError(filtro, e);
    }
  }

  private ArrayList consultaLista(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, List ids) {
    ArrayList lista = new ArrayList();
    EJBFachadaPersonaFisica fachada = null;
    try {
      fachada = FactoriaPersonaFisica.getFachadaPfs();
      for (int i = 0; ids != null && i < ids.size(); i++) {
        InfoPfs pfs;
        try {
          pfs = lee(fachada, isu, filtro(ids.get(i)), true);
        } catch (DatosException e) {
          lista.add(personaConError(filtro(ids.get(i)), e));
          continue;
        }
        if (!pfs.getExiste()) {
          if (pfs.getErrores().isEmpty()) pfs.addError(ERR_NO_EXISTE);
        } else if (!pfs.getAccesible()) {
          pfs.addError(ERR_NO_VISIBLE);
        }
        lista.add(pfs);
      }
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      myLog.error("consultaLista(). Excepción.\n ids:" + ids, e);
      iip.getMapaMsgErrores().addError(ERR_CONSULTA);
    } finally {
      UtilsServidor.removeEJB(fachada, myLog);
    }
    return lista;
  }

  /** Lee la persona por documento o, sin documento, por CAM_PFS_COD. Nunca devuelve null. */
  private static InfoPfs lee(EJBFachadaPersonaFisica fachada, InterfaceSesionUsuario isu, Map filtro, boolean completa) throws DatosException {
    String tipDoc = (String) filtro.get("CAM_PFS_TIP_DOC");
    String numDoc = (String) filtro.get("CAM_PFS_NUM_DOC");
    String letDoc = (String) filtro.get("CAM_PFS_LET_DOC");
    String perCod = (String) filtro.get("CAM_PFS_COD");
    InfoPfs pfs;
    if (numDoc == null && perCod != null) pfs = fachada.consultaPersonaFisicaCompleta(isu, perCod);
    else if (completa) pfs = fachada.consultaPersonaFisicaCompleta(isu, tipDoc, numDoc, letDoc);
    else pfs = fachada.getDatosPersonales(isu, tipDoc, numDoc, letDoc);
    if (pfs == null) {
      pfs = new InfoPfs();
      pfs.put("CAM_PFS_TIP_DOC", tipDoc);
      pfs.put("CAM_PFS_NUM_DOC", numDoc);
      pfs.put("CAM_PFS_LET_DOC", letDoc);
      pfs.put("CAM_PFS_COD", perCod);
    }
    return pfs;
  }

  /** Filtro de consulta de un elemento de lista: un mapa con el documento o un código de persona. */
  private static Map filtro(Object id) {
    if (id instanceof Map) return (Map) id;
    HashMap filtro = new HashMap();
    filtro.put("CAM_PFS_COD", id == null ? null : id.toString());
    return filtro;
  }

  private static InfoPfs personaConError(Map filtro, Exception e) {
    myLog.error("Error en la consulta de la persona física.\n filtro:" + filtro, e);
    InfoPfs pfs = new InfoPfs();
    if (filtro != null) pfs.putAll(filtro);
    pfs.addError(ERR_CONSULTA);
    return pfs;
  }
}

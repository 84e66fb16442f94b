package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;

import org.apache.log4j.Logger;

/*----------------------------------------------------------------------------------------------------
                        Descripción
------------------------------------------------------------------------------------------------------
El modulo SrvInformeDemSinG2 implementa las acciones de la funcionalidad Informe Demandas Incompletas Baja No Renovacion.
-----------------------------------------------------------------------------------------------------
*/
/**
 * Peticiones servidor Informe Demanda Incompletas Baja No Renovacion.
 */
public class SrvInformeDemSinG2 {

	/**
	 * Handles only the CONSULTA key. It leaves in slot 0 of the process data a map with "Datos",
	 * "moduloDest" and "accionDest" for the caller.
	 */
	Logger myLog = Logger.getLogger(this.getClass());

  InterfaceInfoProceso m_iip;
  InterfaceSesionUsuario m_isu;
  SessionContext m_sc;

  /**
   * Constructor.
   * @param _iip Objeto InterfaceInfoProceso que contiene la acción pedida y la información necesaria (si la hay) para realizar la acción.
   * @param _isu Objeto InterfaceSesionUsuario donde están los datos necesarios de la sesión.
   * @param _sc Contexto de sesión.
   */
  public SrvInformeDemSinG2(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
    m_iip = _iip;
    m_isu = _isu;
    m_sc = _sc;
  }

  /**
   * Método que con la clave que tiene el objeto m_iip llama al caso de uso correspondiente y delega la transacción al método necesario.
   *@return Objeto InterfaceInfoProceso con los datos necesarios modificados
   *
   */
  public InterfaceInfoProceso realizaAccion() {
    // Any key other than CONSULTA returns m_iip untouched. A null key throws on equals and is
    // reported as ERDEM0002 by the catch below.
    String accion = "";
    try {
      accion = m_iip.getClave();
      if (myLog.isDebugEnabled())
		    myLog.debug("Llega al servidor");
      
      if (accion.equals("CONSULTA")) {
        return procesarInformeDemSinG2();
      }

    } catch (Exception e) {
      myLog.error(e + "realizaAccion(). Excepción." + "\n m_iip.getClave():" + m_iip.getClave());
      //Error en el proceso, se debe localizar el origen de la llamada.
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
    }
    return m_iip;
  }

  /**
    * Descripción: Consulta Demandas Sin Cumplimentar
    * @return m_iip
    */
  private InterfaceInfoProceso procesarInformeDemSinG2() {

    try {
		  if (myLog.isDebugEnabled()) myLog.debug("Entrada en procesarInformeDemSinG2");

      // The order matters because the preparation step reads slot 0 of the process data, which the
      // query step has just replaced with its result map. Exceptions here are only logged, and
      // m_iip is returned either way.
      consultaInformeDemSinG2();
      prepararTransferenciaInformeDemSinG2();

	  if (myLog.isDebugEnabled()) myLog.debug("Salida de procesarInformeDemSinG2" + m_iip.getDatos());
    } catch (Exception e) {
      myLog.error(e + "procesarInformeDemSinG2(). Excepción." + "\n m_iip.getDatos():" + m_iip.getDatos());
    }

    return m_iip;
  }

  /**
    * Descripción: Accede al servicio para consultar el InformesDemSinG2
    * @throws java.lang.Exception
    * @return false si se produce una excepción, true en otro caso
    */
  private boolean consultaInformeDemSinG2() throws Exception {
    boolean bRetorno = true;
    String sNumDias = null;
    HashMap hPantalla;
    HashMap hDatosConsulta;
    HashMap hDatosPantalla;
    HashMap hDatos = new HashMap();

    InfoError oInfoError = m_iip.getMapaMsgErrores();

    try {
      hDatosPantalla = (HashMap) m_iip.getDatos(0);
      hPantalla = (HashMap) hDatosPantalla.get("hPantalla");
		  if (myLog.isDebugEnabled()) myLog.debug("hPantalla" + hPantalla);

      // The day count arrives as text from the screen. A missing or non-numeric value makes the
      // grouping return an empty map, which leads to an empty destination action below.
      sNumDias = (String) hPantalla.get("CAM_DEM_NUM_DIA_BAJ");
      hDatosConsulta = getmapaDatos(sNumDias);
      // Clearing comes after the screen value was read, so from here on slot 0 holds only the map
      // built below.
      m_iip.getDatos().clear();

      hDatos.put("Datos", hDatosConsulta);
      hDatos.put("moduloDest", "DEM");
      // This check runs after getmapaDatos because that call may itself add ERDEM0267 to the error
      // map.
      if ((oInfoError == null || oInfoError.isEmpty()) && hDatosConsulta!=null && !hDatosConsulta.isEmpty()) {
        hDatos.put("accionDest", "deminfodemsincomp");
      } else {
        hDatos.put("accionDest", "");
      }
		  if (myLog.isDebugEnabled()) myLog.debug("Datos consultados" + hDatos);
      m_iip.addDatos(hDatos);

    } catch (Exception e) {
      myLog.error(e + "consultaInformeDemSinG2(). Excepción." + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));

      bRetorno = false;
    }

    return bRetorno;
  }

  /**
    * Descripción: Llamada desde el procesarInformeDemSinG2(), sirve para preparar los datos necesarios para el envío al controlador de capa de negocio.
    * @return false si se produce una excepción, true en otro caso
    */
  private boolean prepararTransferenciaInformeDemSinG2() {
    boolean bRetorno = true;
    HashMap hDatos;
    HashMap hDatosConsulta;

    try {
      hDatos = (HashMap) m_iip.getDatos(0);
		  if (myLog.isDebugEnabled()) myLog.debug("hDatos" + hDatos);

      hDatos.put("moduloDest", "DEM");
      hDatos.put("accionDest", "deminfodemsincomp");
			
			hDatosConsulta = (HashMap) hDatos.get("Datos");

      // The destination defaults to the report page and falls back to an empty action when there
      // are errors or no grouped data.
      if (!m_iip.getMapaMsgErrores().isEmpty() || hDatosConsulta == null || hDatosConsulta.isEmpty()) {
        myLog.warn("Consulta vacia de Informe Demandas Incompletas Baja No Renovacion");
        hDatos.put("moduloDest", "DEM");
        hDatos.put("accionDest", "");
      }
		  if (myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
		  if (myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));
    } catch (Exception e) {
      hDatos = (HashMap) m_iip.getDatos(0);

      myLog.error(e + "prepararTransferenciaInformeDemSinG2(). Excepción." + "\n hDatos:" + hDatos);

      hDatos.put("moduloDest", "DEM");
      hDatos.put("accionDest", "deminfodemsincomp");

      bRetorno = false;
    }

    return bRetorno;
  }

  /**
    * Descripción: Consulta las demandas sin cumplimentar y las agrupa por código de Entidad Gestora.
    * @param  sNumDias número de días
    * @return HashMap con una entrada por código de Entidad Gestora que contiene las listas "aInfoDem" y "aInfoPfs"
    * @throws java.lang.Exception
    */
  private HashMap getmapaDatos(String sNumDias) throws Exception {

	  if (myLog.isDebugEnabled()) myLog.debug("Entrado en getmapaDatos ");

    HashMap result = new HashMap();
    List aDemandas;
    List aInfoDemAux;
    List aInfoPfsAux;
    List aListaIds;
    List aInfoPfs;
    HashMap hInfoDemDir;
    InfoDem infoDem;
    InfoPfs infoPfs;
    String idEgus;
    String tipo ="";
    boolean bServCentr=false;
    ConsultasPfs consultaPfs;
    String idEntiGest=null;
    String idEntGesCit=null;
    String codEntiGest=null;
    String codEntGesCit=null;

    EJBFachadaDemanda ejbFachadaDem = null;
    InterfaceTV oTV = m_iip.getInterfaceTV();
    
    Entidades entidad;

    try {
      // A null or non-numeric sNumDias throws here and ends in the catch below with an empty
      // result.
      int numDias = Integer.parseInt(sNumDias);
      consultaPfs = new ConsultasPfs();
      ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
      entidad = new Entidades();
      
  	  idEgus = m_isu.getIdEntidadGestora();
  	  tipo = entidad.obtenerTipoCentroEG(idEgus);
  	  // Centre type "00" switches both the count and the list query to central-services scope.
  	  if (tipo.equals("00")) bServCentr=true;
  	  
  	  //verificar que la cantidad de demandas que se obtienen no exceda la parametrizada
  	  String sParamNumDmdMax = oTV.getValor("DMD_NUM_MAX_DEM_INF");
  	  aDemandas = null;
  	  int paramNumDmdMax;
  	  
  	  // The count is requested first so the full list is only fetched when it stays within
  	  // DMD_NUM_MAX_DEM_INF.
  	  int numDmd = ejbFachadaDem.consultarTotalDemSinCumplimentarG2(numDias, bServCentr, m_isu, m_iip.getModulo(), m_iip.getProceso());
  	  
  	  if(myLog.isDebugEnabled()) myLog.debug("numDmd:" + numDmd);
  	  
  	  if(numDmd != 0){
  		  if(sParamNumDmdMax != null){
  		      paramNumDmdMax = new Integer(sParamNumDmdMax);
  		      String sNumDmd = (new Integer(numDmd)).toString();
  		      if(myLog.isDebugEnabled()) myLog.debug("+++++Numero de demandas" + sNumDmd);
  			  
  			  // Only a strictly greater count is refused. With a count of 1200 and a limit of
  			  // 1000, IRDEM0080 is raised with values "1200" and "1000" and an empty map is
  			  // returned; a count of exactly 1000 proceeds. A non-numeric limit throws at the
  			  // conversion above.
  			  if(numDmd > paramNumDmdMax){//el tamaño es mayor al parametrizado
  				  //se avisa con un mensaje informativo
  				  List valores = new ArrayList();
  				  valores.add(sNumDmd);
  				  valores.add(sParamNumDmdMax);
  				  m_iip.getMapaMsgInformativos().addError("IRDEM0080",valores);
  				  return result;
  			  }
  			  
  			  //vamos por el camino normal
  			  aDemandas = ejbFachadaDem.consultarDemSinCumplimentarG2(numDias, bServCentr, m_isu, m_iip.getModulo(), m_iip.getProceso());
  		  }else{//no está definido el parámetro de número máximo de demandas
			  aDemandas = ejbFachadaDem.consultarDemSinCumplimentarG2(numDias, bServCentr, m_isu, m_iip.getModulo(), m_iip.getProceso());
  		  }
  	  }

	  if (myLog.isDebugEnabled()) myLog.debug("aDemandas" + aDemandas);

      // A zero count leaves aDemandas null, so it ends here with ERDEM0267, the same as an empty
      // list.
      if (aDemandas == null || aDemandas.isEmpty()) {
        m_iip.getMapaMsgErrores().addError("ERDEM0267");
        return result;
      }
      //Auditamos por si son personas fisicas confidenciales
      MantenPfs manteninicio = new MantenPfs();
      // Auditing covers every fetched demand, including those later skipped for lacking a managing
      // entity code.
      manteninicio.auditaConsultasInformesPfsConfidenciales(aDemandas, m_isu);

      aListaIds = new ArrayList();
      for (int i = 0; i < aDemandas.size(); i++) {
        aListaIds.add(i,((net.obj.InfoDem)aDemandas.get(i)).get("CAM_PFS_COD"));
      }
      aInfoPfs =  (List)consultaPfs.consultaMultipleNombresPfsPorId(m_iip, m_isu, aListaIds);

	  if (myLog.isDebugEnabled()) myLog.debug("aInfoPfs" + aInfoPfs);

      infoDem = null;
      infoPfs = null;
      idEntiGest=null;
      codEntiGest=null;
      idEntGesCit=null;
      codEntGesCit=null;
      hInfoDemDir = null;
      aInfoDemAux = null;
      aInfoPfsAux = null;

      //Los datos de persona física nos entran en el mismo orden que las demandas.
      for (int i = 0; i < aDemandas.size(); i++)
      {
        infoDem = (InfoDem)aDemandas.get(i);

        idEntGesCit = (String)(infoDem.get("CAM_DIR_ID_ETG_CIT"));
        codEntGesCit = (String)(infoDem.get("CAM_DIR_ETG_CIT"));
        // The appointment entity code is written back into every demand, even when it stays null
        // or empty, and before the existence check below.
        if((codEntGesCit == null || codEntGesCit.equals(""))
           && idEntGesCit != null && !idEntGesCit.equals("")){
          //falta el código de Entidad Gestora de cita, se procede a su calculo
          codEntGesCit = entidad.obtenerCodigoEntidadGestora(idEntGesCit);
        }

        //se asigna expresamente el código de Entidad Gestora de cita
        infoDem.put("CAM_DIR_ETG_CIT",codEntGesCit);

        // Indexing by i relies on the person list having exactly one entry per demand, built from
        // aListaIds.
        infoPfs = (InfoPfs)aInfoPfs.get(i);
        if (infoDem != null && infoDem.getExiste())
        {
          idEntiGest = (String)(infoDem.get("CAM_DEM_ID_ENT_GES_IA"));
          codEntiGest = (String)(infoDem.get("CAM_DEM_ENT_GES_IA"));

          if((codEntiGest == null || codEntiGest.equals(""))
             && idEntiGest != null && !idEntiGest.equals("")){
            //falta el código de Entidad Gestora, se procede a su calculo
            codEntiGest = entidad.obtenerCodigoEntidadGestora(idEntiGest);
          }

          // Demands whose managing entity code is still missing after the lookup are left out of
          // the result.
          if (codEntiGest == null || codEntiGest.equals(""))
          {
            continue;
          }

          hInfoDemDir = new HashMap();
          aInfoDemAux = new ArrayList();
          aInfoPfsAux = new ArrayList();

          // Each key maps to two parallel lists, aInfoDem and aInfoPfs, so the person at index n
          // belongs to the demand at index n. For example, demands A and C under code "01" and B
          // under "02" give "01" with [A, C] and [pA, pC], and "02" with [B] and [pB].
          if(result.containsKey(codEntiGest))
          {
            hInfoDemDir = (HashMap)result.get(codEntiGest);
            aInfoDemAux = (List)hInfoDemDir.get("aInfoDem"); //Ya existe al menos una infoDem para esa Entidad Gestora
            aInfoPfsAux = (List)hInfoDemDir.get("aInfoPfs");
            aInfoDemAux.add(infoDem);
            aInfoPfsAux.add(infoPfs);
          }
          else
          {
            aInfoDemAux.add(infoDem); //Es la primera infoDem para esa Entidad Gestora
            aInfoPfsAux.add(infoPfs); //Es la primera infoPfs para esa Entidad Gestora
            hInfoDemDir = new HashMap();
            hInfoDemDir.put("aInfoDem", aInfoDemAux);
            hInfoDemDir.put("aInfoPfs", aInfoPfsAux);
          }

          result.put(codEntiGest, hInfoDemDir);
        }
      } //for
    } catch (Exception e) {
      // On any failure an error is recorded and an empty map is returned, so no partial
      // grouping is shown.
      myLog.error(e + "getmapaDatos(String sNumDias). Excepción." + "\n sNumDias:" + sNumDias + "\n m_isu.getIdEntidadGestora():" + m_isu.getIdEntidadGestora());
      result.clear();
      m_iip.getMapaMsgErrores().addError("ERDEM0002");
    } finally {
      // This also runs on the early returns above, so the facade is removed on every path.
      if (ejbFachadaDem != null) ejbFachadaDem.remove();
    }
	  if (myLog.isDebugEnabled()) myLog.debug("result" + result);

    return result;
  }
}

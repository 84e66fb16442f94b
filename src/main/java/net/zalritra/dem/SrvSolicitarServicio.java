package net.zalritra.dem;

import java.util.Map;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoMantRegFact;
import net.obj.InfoSerRec;
import net.zalritra.comunes.UtilesServidorReglas;

import org.apache.log4j.Logger;

/**
 * Clase SrvSolicitar Servicio.
 *
 * <pre>
 * Clase que lleva el flujo del proceso de solicitar un servicio
 * </pre>
 */
public class SrvSolicitarServicio extends SrvServicio {
  Logger myLog = Logger.getLogger(this.getClass());

  /**
   * Obtiene el comando en el que se realizará el procesado del servicio.
   * @return String El nombre del comando
   */
  protected String getComandoProcesarServicio() {
      return "PROCESAR_SERVICIO_REQUERIDO";
  }

  /**
   * Devuelve si se debe de realizar las validaciones para el CA que posee el servicio que
   * está dado de alta por la comunidad.
   * @return boolean true si se deben realizar las validaciones
   */
  protected boolean getValidaCAPrestadoServicio() {
      return false;
  }

  /**
   * Completa los datos obligatorios pero que no se rellenan en pantalla.
   *
   * @param oInfoSerRec InfoSerRec con todos los datos puestos desde pantalla.
   *
   * @return InfoSerRec El objeto con los datos completados
   */
  protected InfoSerRec completarDatosServicio(InfoSerRec oInfoSerRec){
      String codEG = (String)oInfoSerRec.get("CAM_DEM_ENT_GES_SER");

      // A null or empty code explicitly stores null for the entity ID.
      if (codEG!=null && !codEG.equals("")){
          //como sólo podemos enviar el ID entonces hay que traerlo de la DB
          Entidades entidad = new Entidades();
          try {
              oInfoSerRec.put("CAM_DEM_ID_ENT_GES_SER", entidad.obtenerIdEntidadGestora(codEG));
          } catch (Exception e) {
              myLog.error(e + "completarDatosServicio(InfoSerRec oInfoSerRec). Excepción."
                                     + "\n oInfoSerRec:" + oInfoSerRec);
              throw new RuntimeException(e);
          }
      } else {
          oInfoSerRec.put("CAM_DEM_ID_ENT_GES_SER", null);
      }


      //La fecha de requerimiento puede darse en modo automático, ya que no está en pantalla.
      if (oInfoSerRec.get("CAM_DEM_FEC_REQ")==null)
          oInfoSerRec.put("CAM_DEM_FEC_REQ", UtilesServidorReglas.getFechaSistemaAsString());

      //También se permite el gestor de la solicitud como un dato opcional en el objeto de recurso
      //por lo cual hay que completar el gestor
      if (oInfoSerRec.get("CAM_DEM_GES_SOL")==null)
          oInfoSerRec.put("CAM_DEM_GES_SOL", m_isu.getIdUsuario());
      return oInfoSerRec;
  }

  /**
   * Obtiene la pantalla de identificación de servicio.
   * @return String El nombre de la pantalla de identificación
   */
  protected String getPantallaIdentificacion(){
      return "demsoliserviden";
  }

  /**
   * Obtiene la pantalla de configuración del servicio.
   * @return String El nombre de la pantalla de configuración
   */
  protected String getPantallaInformacion(){
      return "demsoliservinfo";
  }

  /**
   * Obtiene la comunidad autonoma de origen.
   * @return String El CA de origen
   */
  protected String getCAOrigen(){
      // Returns null when the system property is not set.
      return System.getProperty("sicas.codigo.comunidad");
  }

  /**
   * Devuelve si desde el proceso de registro de servicio se realiza la petición SEPEe.
   * @return boolean true si se tiene que enviar.
   */
  protected boolean getPeticionSEPEe(){
  return false;
  }

  /**
   * Devuelve si se debe de hacer de forma parametrizada la búsqueda de todos
   * los expedientes relacionados con un servicio.
   * @return true si se debe de parametrizar.
   */
  protected boolean getHacerBusquedaParametrizada(){
        return true;
  }

    /**
     * Devuelve si en el proceso adicional del servicio hay que registrar la facturación.
     * @return boolean
     */
    protected boolean getHayQueRegistrarFacturacion(){
        return false;
    }

    /**
     * Devuelve si el registro del servicio implica cambio en la situación del expediente.
     * En caso de ser cierto se cambia la situación del expediente.
     * @param codSit String
     * @param codSer String
     * @param codCausaSit String
     * @return boolean
     */
    protected boolean getHayQueCambiarSituacion(String codSit,
                                                String codSer,
                                                String codCausaSit) throws Exception{
        // The cause code is ignored; the situation code is passed as the first argument of the
        // two-argument form.
        return getHayQueCambiarSituacion(codSit,codSer);
    }

    /**
     * Devuelve si el registro del servicio implica cambio en la situación del expediente.
     * En caso de ser cierto se cambia la situación del expediente.
     * @param codCausa String
     * @param codSer String Código del servicio
     * @return boolean
     */
    protected boolean getHayQueCambiarSituacion(String codCausa,
                                                String codSer) throws Exception{
        //en principio en solicitud no es necesario cambiar la situación
        return false;
    }

    /**
     * Realiza el proceso de adicional del servicio - regsitrar la facturación en el servicio.
     * @param oInfoDemSal Map Datos de la demanda de salida.
     * @param oInfoSerRec Map Datos del recurso cuyo servicio será dado de alta.
     * @return InfoMantRegFact Datos del registro de la facturación
     */
    protected InfoMantRegFact registrarFacturacion(Map oInfoDemSal, Map oInfoSerRec){
        // Always null; getHayQueRegistrarFacturacion returns false in this class.
        return null;
    }

    /**
     * Obtiene en qué fase se encuentra el servicio
     * en SOLICITADA 4
     * @return String
     */
    protected String getFaseServicio(){
        return "4";
    }

    /**
     * Método constructor.
     * @param iip InterfaceInfoProceso.
     * @param isu InterfaceSesionUsuario.
     */
    public SrvSolicitarServicio(InterfaceInfoProceso iip, InterfaceSesionUsuario isu){
        super(iip,isu);
    }
}

package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.RemoveException;

import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;

import net.interfaces.InterfaceDemanda;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;

import org.apache.log4j.Logger;

/**
 * Servicio que realiza la consulta de collectiu especial a una fecha para una persona.
 */
public class SrvConsultaDemCollectiuEspecialData implements InterfaceDemanda {

	/**
	 * Atributo con los datos del proceso.
	 *
	 * @uml.property  name="infoProceso"
	 * @uml.associationEnd
	 */
	private InterfaceInfoProceso infoProceso = null;

	/**
	 * Atributo con los datos la sesion del usuario.
	 *
	 * @uml.property  name="sesionUsuario"
	 * @uml.associationEnd
	 */
	private InterfaceSesionUsuario sesionUsuario = null;

	/**
	 * Atributo de implementación de logging.
	 *
	 * @uml.property  name="logger"
	 */
	private transient Logger logger = Logger.getLogger(
			this.getClass());

	/**
	 * Constructor.
	 *
	 * @param infoProceso Datos del proceso.
	 * @param sesionUsuario Datos de la sesion.
	 */
	public SrvConsultaDemCollectiuEspecialData(
			InterfaceInfoProceso infoProceso,
			InterfaceSesionUsuario sesionUsuario){

		// Asignamos la información del proceso
		this.infoProceso = infoProceso;

		// Asignamos la información de la sesion
		this.sesionUsuario = sesionUsuario;

	}

	/**
	 * Metodo interface - Realiza la acción que corresponda en cada caso.
	 *
	 * @return Estructura con la información del proceso.
	 */
	public InterfaceInfoProceso realizaAccion(){

		// Declaración de variables
		InterfaceInfoProceso infoProcesoResultado = this.infoProceso;
		String proceso = this.infoProceso.getProceso();
		String accion = this.infoProceso.getClave();
		// Read before the try so the catch block can still log the action and record the generic
		// error on this same map.
		InfoError infoError = this.infoProceso.getMapaMsgErrores();

		try{

			if (this.logger.isDebugEnabled()){

				this.logger.debug("realizaAccion() - Procesando la acción " + accion + " del proceso " + proceso + "...");

			}

			// Comprobamos la acción a procesar
			if (accion.equals("CONSULTA_COLLECTIU_ESPECIAL_DATA")){

				// Only this action key produces a result; any other key returns the process data
				// unchanged and adds no error.
				infoProcesoResultado = this.consultarCollectiuEspecialData();

			}

		} catch (Exception e){

			// Any exception ends up here, including the one thrown when the facade is missing and
			// any DatosException with data logging. It becomes the generic code ERDEM0002, and the
			// process data is still returned.
			if (Debug.isErrorEnabled()){

				Debug.error(this, e, "realizaAccion() - Se ha capturado un error procesando la acción " + accion + " del proceso " + proceso + ":\n" + e.toString());

			}

			// Se produce un error general
			infoError.addError("ERDEM0002");

		}

		return infoProcesoResultado;

	}

	/**
	 * Metodo privado - Realiza la acción de consultar el collectiu especial de un demandante a una fecha.
	 *
	 * @return Estructura con la información actualizada del proceso.
	 *
	 * @throws Exception En caso de error.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private InterfaceInfoProceso consultarCollectiuEspecialData() throws Exception{

		// Declaración de variables
		EJBFachadaDemanda ejbFachadaDemanda = null;
		InfoError infoError = null;

		try{

			if (this.infoProceso != null){

				// Comprobamos si se han producido errores previamente
				infoError = this.infoProceso.getMapaMsgErrores();
				// The query is skipped when earlier steps already left errors, and the process
				// data is returned as it is.
				if (infoError == null || infoError.isEmpty()){

					// Recuperamos los datos de entrada
					HashMap datos = (HashMap)this.infoProceso.getDatos(0);
					InfoPfs infoPfs = ((InfoPfs)datos.get("infoPfs"));
					// consultaPfs may report a problem by adding to the error map instead of
					// throwing, so the map is checked again before the person data is used.
					infoPfs = new ConsultasPfs().consultaPfs(this.infoProceso, this.sesionUsuario, infoPfs);
					// Comprobamos si se han producido errores
					if (!infoError.isEmpty()){

						return this.infoProceso;

					}
					String codigoColectivoEntrada = (String)datos.get("CAM_DEM_CONS_COL_ESP_DATA_COLLECTIU");
					String fechaEntrada = (String) datos.get("CAM_DEM_CONS_COL_ESP_DATA_DATA");
					String tipoDocumento = (String)infoPfs.get("CAM_PFS_TIP_DOC");
					String numeroDocumento = (String)infoPfs.get("CAM_PFS_NUM_DOC");
					String letraDocumento = (String)infoPfs.get("CAM_PFS_LET_DOC");

					if (this.logger.isDebugEnabled()){

						this.logger.debug("consultarCollectiuEspecialData() - Consultando los datos del demandante con NIF/NIE " + numeroDocumento + letraDocumento + "...");

					}

					// Obtenemos una instancia al bean EJB de negocio
					ejbFachadaDemanda = FactoriaDemanda.getFachadaDemanda();
					if (ejbFachadaDemanda == null){

						if (this.logger.isDebugEnabled()){

							this.logger.debug("consultarCollectiuEspecialData() - No se ha podido instanciar la fachada de demanda");

						}

						// A plain Exception, not a DatosException, so it skips the catch below and
						// reaches realizaAccion as ERDEM0002.
						throw new Exception("ERROR GENERAL DATOS");

					}
					//hay que crear un InfoDem para la llamada al ejb
					InfoDem infoDem = ejbFachadaDemanda.consultarLocal(tipoDocumento, numeroDocumento, letraDocumento, this.sesionUsuario, this.infoProceso.getModulo(), this.infoProceso.getProceso());

					// Consultamos el collectiu especial a la fecha indicada
					HashMap colectivoEspecial = ejbFachadaDemanda.consultarCollectiuEspecialData(this.sesionUsuario, infoDem, infoPfs, codigoColectivoEntrada, fechaEntrada);

					// Procesamos el resultado de la consulta
					HashMap datosRespuesta = new HashMap();
					datosRespuesta.put("infoPfs", infoPfs);
					datosRespuesta.put("infoDem", infoDem);
					// A null result means no special collective on that date. That gives indicator
					// "N" and an informative message rather than an error, while a non-null result
					// gives "S" plus the returned map.
					if (colectivoEspecial != null){

						datosRespuesta.put("CAMPO_DEM_COLLECTIU_ESPECIAL_DATA_RESULTAT_INDICADOR_SI_NO", "S");
						datosRespuesta.put("CAMPO_DEM_COLLECTIU_ESPECIAL_DATA_RESULTAT_DADES", colectivoEspecial);

					}else{
						datosRespuesta.put("CAMPO_DEM_COLLECTIU_ESPECIAL_DATA_RESULTAT_INDICADOR_SI_NO", "N");
						infoError  = this.infoProceso.getMapaMsgInformativos();
						infoError.addError("ARADM0001");
					}
					// All input entries are replaced by the single response map, so getDatos(0)
					// afterwards is the response.
					this.infoProceso.getDatos().clear();
					this.infoProceso.addDatos(datosRespuesta);

				}

			}

		}catch (DatosException de){

			this.logger.error("consultarCollectiuEspecialData() - Se ha producido una excepción con los datos " + this.infoProceso.getDatos(0),de);

			infoError = this.infoProceso.getMapaMsgErrores();
			if (infoError != null){

				// DatosException messages are matched case-insensitively, and any other message
				// falls back to ERDEM0002.
				if ("NO_EXISTE_PFS".equalsIgnoreCase(de.getMensaje())){

					infoError.addError("ERPFS0048");
						
				} else if("DEM_COL_ESP_TUTOR_OBLIGATORIO".equalsIgnoreCase(de.getMensaje())){
					infoError.addError("ERDEM0565");
				}
				else{

					infoError.addError("ERDEM0002");

				}

			}

		} finally {
			if(ejbFachadaDemanda!=null){
				try {
					// Removal failures are only logged, so they never replace the result or an
					// exception already in flight.
					ejbFachadaDemanda.remove();
				} catch (RemoteException e) {
					logger.error(e);
				} catch (RemoveException e) {
					logger.error(e);
				}
			}
		}

		return this.infoProceso;

	}
}

package net.zalritra.dem;

import java.util.Map;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoMantRegFact;
import net.obj.InfoSerRec;

import org.apache.log4j.Logger;

/**
 * Sets the SrvServicio hooks for an offered service: no billing record, no change of situation, no
 * SEPEe request, no check that the CA provided the service, a parametrised search, and phase "3".
 */
public class SrvOfrecerServicio extends SrvServicio {
	Logger myLog = Logger.getLogger(this.getClass());
	
	protected String getComandoProcesarServicio() {
		return "PROCESAR_SERVICIO_OFRECIDO";
	}

	protected boolean getValidaCAPrestadoServicio() {
		return false;
	}

	/**
	 * Fills derived fields before processing. A failed entity lookup is logged as an error and
	 * rethrown. A failed date parse is only logged at debug level, and that field keeps whatever
	 * value it already had.
	 */
	protected InfoSerRec completarDatosServicio(InfoSerRec oInfoSerRec) {
		//Si la entidad gestora del servicio no es nula, recuperamos su id en BD.
		String codEG = (String)oInfoSerRec.get("CAM_DEM_ENT_GES_SER");
		if ((codEG == null) || (codEG.equals(""))){
			//Para borrar el campo en el caso en que hubiera informado antes, pero ahora no.
			oInfoSerRec.put("CAM_DEM_ID_ENT_GES_SER", null);
		} else {
			Entidades entidad = new Entidades();
			try{
				oInfoSerRec.put("CAM_DEM_ID_ENT_GES_SER", entidad.obtenerIdEntidadGestora(codEG));
			} catch(Exception e) {
				myLog.error(e + "completarDatosServicio(InfoSerRec oInfoSerRec). Excepción." +
				"\n oInfoSerRec:" + oInfoSerRec, e);
				throw new RuntimeException(e);
			}
		}
		// Si no se nos ha pasado ninguna fecha de ofrecimiento, cogemos la fecha actual.
		if (oInfoSerRec.get("CAM_DEM_FEC_OFR")==null){
			try {
				Fecha oFechaSistema = new Fecha();
				oInfoSerRec.put("CAM_DEM_FEC_OFR", oFechaSistema.getFechaCorta());
			} catch(Exception e) {
				if (myLog.isDebugEnabled()){
					myLog.debug(e + "completarDatosServicio(InfoSerRec oInfoSerRec). Excepción." +
					"\n oInfoSerRec:" + oInfoSerRec);
				}
			}
		}
	
		else {
			try {
				// A date that was supplied is parsed and rewritten in short format; if it cannot
				// be parsed, the original string stays.
				Fecha fechaOfrecimiento = new Fecha((String)oInfoSerRec.get("CAM_DEM_FEC_OFR"));
				oInfoSerRec.put("CAM_DEM_FEC_OFR", fechaOfrecimiento.getFechaCorta());
			} catch(Exception e) {
				if (myLog.isDebugEnabled()){
					myLog.debug(e + "completarDatosServicio(InfoSerRec oInfoSerRec). Excepción." +
					"\n oInfoSerRec:" + oInfoSerRec);
				}
			}
		}
		
		//	Si no hemos recibido el gestor que ofrece, cargamos el del usuario actual.
		if (oInfoSerRec.get("CAM_DEM_GES_OFR")==null){
			// Only a missing value is replaced; an empty string is kept as it is.
			oInfoSerRec.put("CAM_DEM_GES_OFR", m_isu.getIdUsuario());
		}
		
		return oInfoSerRec;
	}

	protected String getPantallaIdentificacion() {
		return "demofreserviden";
	}

	protected String getPantallaInformacion() {
		return "demofreservinfo";
	}

	/**
	 * Returns null when the system property is not set.
	 */
	protected String getCAOrigen() {
		return System.getProperty("sicas.codigo.comunidad");
	}

	protected boolean getPeticionSEPEe() {
		return false;
	}

	protected boolean getHacerBusquedaParametrizada() {
		return true;
	}

	protected boolean getHayQueRegistrarFacturacion() {
		return false;
	}

	/**
	 * The cause of the situation is ignored, so overriding the two-argument version changes both
	 * overloads.
	 */
	protected boolean getHayQueCambiarSituacion(String codSit, String codSer, String codCausaSit)
		throws Exception {

		return getHayQueCambiarSituacion(codSit, codSer);
	}

	protected boolean getHayQueCambiarSituacion(String codCausa, String codSer) throws Exception {
		return false;
	}

	protected InfoMantRegFact registrarFacturacion(Map oInfoDemSal, Map oInfoSerRec) {
		return null;
	}

	protected String getFaseServicio() {
		return "3";
	}

	public SrvOfrecerServicio(InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {
		super(iip,isu);
	}
}

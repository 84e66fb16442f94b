/*
 * Answers the "CONSULTA" action by fetching the statistical collective data of a job seeker for a
 * given date. The person and demand objects sent by the screen are taken from data slot 0. The
 * person is first checked in the EECC register, and a session limit date can refuse the query.
 * After that the basic demand and the collective values for the user's autonomous community are
 * read, and the consultation is audited. The method then returns the person and the demand,
 * enriched or cleared, to the screen in a new data map.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;

import org.apache.log4j.Logger;

public class SrvConsultarColectivosEstadisticas implements InterfaceAcciones{

	Logger myLog = Logger.getLogger(this.getClass());

	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;

	/** Constructor
	 * @param _iip Objeto de la Interface de comunicacion
	 * @param _isu Objeto de la sesión del usuario
	 * @param _sc Contexto del Bean
	 */
	public SrvConsultarColectivosEstadisticas(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc){
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
	}

	/**
	 * Any key other than "CONSULTA", or an exception thrown while reading the key, yields null
	 * rather than the process object.
	 */
	public InterfaceInfoProceso realizaAccion(){
		try{
			String accion = m_iip.getClave();
			if(!accion.equals("CONSULTA")){
				return null;
			}else{
				return procesarConsultaColectivosEstadisticos();
			}
		}catch(Exception e){
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():"+m_iip.getClave());
			return null;
		}
	}

	private  InterfaceInfoProceso procesarConsultaColectivosEstadisticos(){
		if (myLog.isDebugEnabled()){myLog.debug("Entrada en procesarConsulta");}

		EJBFachadaDemanda ejbFachadaDem = null;
		HashMap hDatos = new HashMap();
		InfoPfs oInfoPfs = null;
		InfoDem oInfoDem = null;

		InfoPfs oInfoPfsDatos = new InfoPfs();
		HashMap hsDONO = new HashMap();
		String codMuni = m_isu.getCodigoMunicipioEntidad();
		// The session's community code scopes the collective query further down.
		String codAutonoma = m_isu.getCodigoComunidadOrigen();
		if (myLog.isDebugEnabled()){myLog.debug("sComAutonoma:   "+codAutonoma+"   Muni:  "+codMuni);}
		try {
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			if (myLog.isDebugEnabled()){myLog.debug("Datos de cliente    "+hDatosPantalla);}
			oInfoPfs = (InfoPfs) hDatosPantalla.get("infoPfs");
			oInfoDem = (InfoDem) hDatosPantalla.get("infoDem");
			//SE COMPRUEBA SI ESTA en EECC
			ConsultasPfs lconsultasPfs = new ConsultasPfs();
			// Lookup failures arrive as entries in the error map, which is why the following block
			// runs only when that map is empty; the document fields are read from the screen's
			// oInfoPfs.
			oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip,m_isu,oInfoPfs);
			//SI LLEGA AQUI PQ EXISTE!! (eecc)
			if (m_iip.getMapaMsgErrores().isEmpty()){
				//CONSULTAR EN DEM BASICA, SEGURIDAD Y PROCEDIMIENTO
				String stipo = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
				String sNum = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
				String sLetra = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
				String fecha = (String)oInfoPfs.get("CAM_DEM_FEC_COL");
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

				String sFecMaxCons = m_isu.getValor("DMD_DAT_LIM_CON_DONO");
				Fecha fFecMaxCons = new Fecha (sFecMaxCons);
				Fecha fFecha = new Fecha(fecha);
				// When comparing the session limit date against the requested date gives a
				// positive result, the query is refused with ERDEM0461 and both screen objects are
				// cleared.
				if(fFecMaxCons.comparaFechas(fFecha)>0){
					m_iip.getMapaMsgErrores().addError("ERDEM0461");
					oInfoDem = null;
					oInfoPfs = null;
				}else{
					InfoDem oDema = ejbFachadaDem.consultarDemBasica(stipo, sNum, sLetra,m_isu, null, null);
					if(!oDema.getErrores().isEmpty()){
						java.util.List aErrores = oDema.getErrores();
						for (int i=0;i < aErrores.size();i++){
							// Only a NO_EXISTE error (case ignored) becomes ERDEM0081; any other
							// demand error is ignored and the collective query still runs.
							if(((String)aErrores.get(i)).equalsIgnoreCase("NO_EXISTE")){
								m_iip.getMapaMsgErrores().addError("ERDEM0081");
							}
						}
					}
					hsDONO = ejbFachadaDem.consultarColectivoEstadisticoDemanda(m_isu, stipo, sNum, sLetra,codAutonoma,fecha);
					if (myLog.isDebugEnabled()){myLog.debug("Dades DONO:   "+hsDONO);}
				}
			}
			// The audit runs whether or not the lookups succeeded, and it receives oInfoPfs even
			// after it has been cleared.
			ArrayList alInfo = new ArrayList ();
			alInfo.add(oInfoPfs);
			new MantenPfs().auditaConsultasInformesPfsConfidenciales(alInfo,m_isu);
			// A null, empty or "ERRORES"-keyed result means no data for that collective and date,
			// so both objects are cleared; otherwise the values are attached to the screen's
			// demand.
			if (hsDONO == null || hsDONO.isEmpty() || hsDONO.containsKey("ERRORES")){
				//NO SE HA ENCONTRADO DATOS PARA ESE COLECTIVO, ESA FECHA,...
				oInfoDem = null;
				oInfoPfs = null;
			}else{
				oInfoDem.setValorsCalculats(hsDONO);
			}
			hDatos.put("infoPfs", oInfoPfs);
			hDatos.put("infoDem", oInfoDem);
			m_iip.addDatos(hDatos);
			if (myLog.isDebugEnabled()){myLog.debug("Salida de procesarConsulta"+m_iip.getDatos());}

		}catch(Exception e){
			// On any exception the result map is not added, and only ERDEM0002 is left for the
			// caller.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			myLog.error("procesarConsulta(). Excepción(2).\n m_iip.getDatos(0):"+m_iip.getDatos(0));
			if (myLog.isDebugEnabled()){myLog.debug("INFO ERRORES"+m_iip.getMapaMsgErrores());}
		}
		return m_iip;
	}
}

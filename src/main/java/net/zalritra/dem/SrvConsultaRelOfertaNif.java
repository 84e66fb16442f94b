package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.candidato.FachadaCandidato;
import net.intermediacion.candidato.FactoriaCandidato;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.oferta.EJBFachadaOferta;
import net.intermediacion.oferta.FactoriaOferta;
import net.obj.InfoDem;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.SicasException;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
* SRV de la acción CONSULTAR_OFERTA_NIF
*/
public class SrvConsultaRelOfertaNif implements InterfaceAcciones {
	
	Logger myLog = Logger.getLogger(this.getClass());

	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;
	/** Utilidades relación OFERTA-DEMANDA */
	SrvAuxiliarConsultaRelOfertaDemanda m_utilesRelOfeDem = null;

    /** Creates a new instance of SrvConsultaRelOfertaNif */
    public SrvConsultaRelOfertaNif(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc) {

		m_iip=iip;
		m_isu=isu;
		m_sc= sc;
		m_utilesRelOfeDem 			= new SrvAuxiliarConsultaRelOfertaDemanda();	
    }
	
	public InterfaceInfoProceso realizaAccion () {		
		try {
			String sAccion = m_iip.getClave();
			if (myLog.isDebugEnabled()){myLog.debug("Accion:"+sAccion);}
			if (sAccion.equals("CONSULTAR_OFERTA_NIF")){
				procesarConsultaRelOfertaNif();	
			}		

		} catch  (Exception e) {
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():"+m_iip.getClave());	
			// Any exception from the query marks the container transaction for rollback. The same
			// m_iip is still returned, carrying whatever error codes the helpers recorded before
			// rethrowing.
			m_sc.setRollbackOnly();		
		}

		if (myLog.isDebugEnabled()){myLog.debug("Datos devueltos"+m_iip);}
		return m_iip;
	}
	
	/**
	* Realiza la consulta de la Relación de Oferta por Nif
	* @throws Exception
	* @return m_iip
	*/
	private InterfaceInfoProceso procesarConsultaRelOfertaNif() throws Exception{
		if (myLog.isDebugEnabled()){myLog.debug("Realizacion de la CONSULTA");}
		Map mDatosSolicitud = (Map) m_iip.getDatos(0);
		Map mFiltro = (Map) mDatosSolicitud.get("filtroRelOfeNif");	
		if (myLog.isDebugEnabled()){myLog.debug("Filtro"+mFiltro);}
		
		// Variables para resultado de validacciones 
		InfoDem oInfoDem = null;
		InfoList listaRelOfeNif = null;
		InfoList listaOfe = null;
		// Primera Consulta la PFS de la BBDD de EECC
		InfoPfs oInfoPfs = consultarPersonaFisica(mFiltro);	
		if (myLog.isDebugEnabled()){myLog.debug("INFOPROCES CONSULTA RELACIO OFERTA POR NIF: " + m_iip);}	

		// Si la consulta de la PFS ha dado errores se devuelve sin mas
		if (!m_iip.getMapaMsgErrores().isEmpty()) {
			return m_iip;
		}
		// Si esta en EECC consultamos DEM 
		if (oInfoPfs !=  null && oInfoPfs.getErrores().size() == 0 && oInfoPfs.getExiste()){
			// Insertamos para el filtro cada uno de los campos devueltos en la consulta de la pfs
			mFiltro.put("CAM_PFS_TIP_DOC", oInfoPfs.get("CAM_PFS_TIP_DOC"));					
			mFiltro.put("CAM_PFS_NUM_DOC", oInfoPfs.get("CAM_PFS_NUM_DOC"));					
			mFiltro.put("CAM_PFS_LET_DOC", oInfoPfs.get("CAM_PFS_LET_DOC"));
			// Realizamos la consulta de la dem en la bd local
			if (myLog.isDebugEnabled()) {myLog.debug("Consulta Local");}
			oInfoDem = consultarLocalDemanda(mFiltro);					
			if (myLog.isDebugEnabled()){myLog.debug("Resultado de la consulta de la Demanda"+oInfoDem);}
			
			// Si existe la DEM en BD local consultamos la oferta el NIF 
			if (oInfoDem != null && oInfoDem.getErrores().size()==0 && oInfoDem.getExiste()){
				// Recuperamos la Relaciones de Ofertas para un caso de tipo NIF
				listaRelOfeNif = consultarLocalRelacionesOfertaNif(mFiltro);
				if (myLog.isDebugEnabled()){myLog.debug("Resultado de la consulta de las Relaciones de Oferta por Nif"+listaRelOfeNif.getLista());}
				// Si existen le recuperamos las ofertas
				if (listaRelOfeNif != null && listaRelOfeNif.getErrores().size() == 0){
					// Recuperamos las Ofertas 
					listaOfe = consultarLocalOfertas(listaRelOfeNif.getLista());
					if (myLog.isDebugEnabled()){myLog.debug("Resultado de la consulta de las Ofertas"+listaOfe.getLista());}															
				}						
			}				
		}
		// The request data is cleared before the response map is added, so getDatos(0) holds the
		// response for the JSP instead of the filter.
		m_iip.getDatos().clear();

		// Datos para ir a la pantalla
		Map mDatosRespuesta = new HashMap();		
		mDatosRespuesta.put("infoPfs",oInfoPfs);			
		mDatosRespuesta.put("infoDem",oInfoDem);			
		mDatosRespuesta.put("listaRelOfeNif",listaRelOfeNif);			
		mDatosRespuesta.put("listaOfe",listaOfe);							
		// Llamar al metodo que me dice que pantalla se muestra
		mDatosRespuesta = this.determinarDestinoConsultaRelOfertaNif(m_iip, mDatosRespuesta);
		// Insertar los datos para recuperar en el JSP
		m_iip.addDatos(mDatosRespuesta);

		return m_iip;

	}
	

	
	/**
	* Realiza la búsqueda de la persona física en la bbdd EECC
	* @param mFiltro Filtro de búsqueda
	* @throws SicasException
	* @return InfoPFS oInfoPfs
	*/			
	private InfoPfs consultarPersonaFisica(Map mFiltro) throws SicasException {
		
		// Objeto InfoPfs del resultado de la consulta
		InfoPfs oInfoPfs = new InfoPfs();
						
		try {
			// Se insertan los filtros en el objeto InfoPfs
			oInfoPfs.putAll(mFiltro);
			// Realizamos la consulta para una persona física
			oInfoPfs = (new ConsultasPfs()).consultaDatosPersonalesPfs(m_iip,m_isu,oInfoPfs);
			if (myLog.isDebugEnabled()){myLog.debug("Persona obtenida"+oInfoPfs);}
						
		} catch (Exception e){
			myLog.error("consultarPersonaFisica(Map mFiltro). Excepción.\n mFiltro:"+mFiltro+"\n oInfoPfs:"+oInfoPfs);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			throw new SicasException(e.getMessage());			
		}	
		return oInfoPfs;
	}
	
	
	/**
	 * Recuperame la demanda del filtro por NIF
	 * @param mFiltro Filtro de criterios de busqueda
	 * @return InfoDem 
	 * @throws Exception
	 */
	private InfoDem consultarLocalDemanda(Map mFiltro) throws Exception{
		
		InfoDem oInfoDem= null;
		EJBFachadaDemanda fachada = null;		
		// Recuperación de la fachada
		try {
			fachada = FactoriaDemanda.getFachadaDemanda();
			// Recuperamos los datos de la persona física
			String sTipoDoc = (String) mFiltro.get("CAM_PFS_TIP_DOC");
			String sLetraDoc = (String) mFiltro.get("CAM_PFS_LET_DOC");			
			String sNumeroDoc = (String) mFiltro.get("CAM_PFS_NUM_DOC");
			// Si el proceso esta validado no se pasan modulo ni proceso
			String modulo = m_iip.getModulo();
			String proceso = m_iip.getProceso();
			// When the process is already validated, module and process are passed to the facade
			// as null.
			if (m_iip.getValidado()){
				modulo=null;
				proceso=null;
			}						
			// Comprobación de que la demanda está inscrita:
			Boolean demandaInscritaEnCA = fachada.estaInscritaCA(sTipoDoc, sNumeroDoc, sLetraDoc, m_isu, modulo,proceso);
			// Si no está inscrita, pantalla diciendo que no existe
			if( demandaInscritaEnCA == null ) {
				return new UtilesDem().getInfoDemInexistente();
			}
			// Consultar DEMANDA:
			if (demandaInscritaEnCA.equals(Boolean.TRUE)) {
				oInfoDem = fachada.consultarEstado(sTipoDoc, sNumeroDoc, sLetraDoc, m_isu, modulo, proceso);
				// Consulta de contadores de inscripción
				oInfoDem.putAll(fachada.consultarContadores(sTipoDoc, sNumeroDoc, sLetraDoc, m_isu, modulo, proceso));
			} else {// Si no está inscrita, error
				m_iip.getMapaMsgErrores().addError("ERDEM0224");
			}			
			if (myLog.isDebugEnabled()){myLog.debug("Demanda obtenida"+oInfoDem);}
			
		} catch (Exception e){
			myLog.error("consultarLocalDemanda(Map mFiltro). Excepción.\n mFiltro:"+mFiltro+"\n oInfoDem:"+oInfoDem);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			// The generic error is recorded before rethrowing, so realizaAccion rolls back and
			// also returns the code for the screen.
			throw e;		
		} finally {
			// The finally block runs on every exit, including the early return for a demand that
			// is not registered.
			if (fachada != null) fachada.remove();
		}		
		return oInfoDem; 				
	}
	
	
	
	/**
	 * Recuperamos la listas de las relaciones de oferta del filtro por Nif
	 * @param mFiltro filtro con los criterios de búsqueda
	 * @return InfoList
	 * @throws Exception
	 */
	public InfoList consultarLocalRelacionesOfertaNif(Map mFiltro) throws Exception {
		
		// Objeto que contendrá los resultados de la consulta
		InfoList oInfoList = new InfoList();
		FachadaCandidato fachada = null;
		
		try {	
			// Obtención de la fachada
			fachada = FactoriaCandidato.getFachadaCandidato();
			// Obtención de los campos de la persona física
			String tipoDoc = (String) mFiltro.get("CAM_PFS_TIP_DOC");
			String numeroDoc = (String) mFiltro.get("CAM_PFS_NUM_DOC");
			String letraDoc = (String) mFiltro.get("CAM_PFS_LET_DOC");
			// Obtención de los campos del rango de fechas
			String fechaIni = (String) mFiltro.get("CAM_DEM_FEC_INI_RAN");
			String fechaFin = (String) mFiltro.get("CAM_DEM_FEC_FIN_RAN");
			// Recuperamos el tipo de oferta
			String tipoOferta = (String) mFiltro.get("CAM_OFE_TIP_OFE");
			// Realización de la consulta			
			List lista = fachada.consultaCandidatosDemandaNif(m_isu, tipoDoc, numeroDoc, letraDoc, fechaIni, fechaFin, tipoOferta);			
			// Si se obtienen candidatos, se cambian los identificadores
			Object[] campos = {"CAM_SCC_ETG_COD_REG", "CAM_SCC_ETG_COD_TRAT"};
			if (myLog.isDebugEnabled()){myLog.debug("Lista de relaciones de oferta-demanda obtenida (antes de traduccion cod-id ETG)"+lista);}
			// Devolvemos la Lista con los datos correctos de las ETG			
			lista = m_utilesRelOfeDem.cambiarIdPorCodigoETG(lista, campos);			
			if (myLog.isDebugEnabled()){myLog.debug("Lista de relaciones de oferta-demanda obtenida (despues de traduccion cod-id ETG)"+lista);}
			oInfoList.setLista(lista);
			
		} catch (Exception e){
			myLog.error("consultarLocalRelacionesOfertaDemanda(Map mFiltro). Excepción.\n mFiltro:"+mFiltro+"\n oInfoList:"+oInfoList);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			throw e;		
		} finally {
			if (fachada != null) fachada.remove();
		}	
		return oInfoList;	
	}
	
	/**
	 * Recuperamos la lista de ofertas de la demanda consultada por Nif
	 * @param lista Lista de relaciones de ofertas
	 * @return InfoList
	 * @throws Exception
	 */
	 public InfoList consultarLocalOfertas(List lista) throws Exception {
		
		// Objeto para devolver los resultados de la consulta
		InfoList oInfoList = new InfoList();
		EJBFachadaOferta fachada = null;
		// Lista que contendrá los resultados de la consulta
		List listaOfe = new ArrayList();
		// Comprobaciones de la lista de entrada
		if (lista == null) {
			return null;
		} else if (lista.size() == 0) {
			return new InfoList();
		}
		// Consulta de las ofertas de las relaciones de oferta-demanda
		try {
			// Obtención de la fachada de oferta
			fachada = FactoriaOferta.getFachadaOferta();
			// Realización de la consulta
			listaOfe = fachada.getOfertasMap(m_isu, lista, m_iip.getModulo(), m_iip.getProceso());
			// Devolución de los resultados
			oInfoList.setLista(listaOfe);
			if (myLog.isDebugEnabled()) {myLog.debug("Lista de ofertas obtenida"+oInfoList);}
		} catch (Exception e) {
			myLog.error("consultarLocalOfertas(List lista). Excepción.\n lista:"+lista+"\n oInfoList:"+oInfoList);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			throw e;
		} finally {
			if (fachada != null) fachada.remove();
		}
		return oInfoList;
	}

	
	

	/**
	 * Método que indica a que pantalla se dirije la consulta  de relacion de oferta para un caso de tipo nif
	 * @param iip
	 * @param mapa
	 * @return
	 */
	private Map determinarDestinoConsultaRelOfertaNif(InterfaceInfoProceso iip, Map mapa){
		InfoPfs oInfoPfs = (InfoPfs) mapa.get("infoPfs");
		InfoDem oInfoDem = (InfoDem) mapa.get("infoDem");
		InfoList listaRelOfeNif = (InfoList) mapa.get("listaRelOfeNif");
		InfoList listaOfe = (InfoList) mapa.get("listaOfe");

		// Analizamos los posibles errores del sistema (BBDD EECC, BBDD locales, etc...)
		if (oInfoPfs  != null) m_utilesRelOfeDem.addErroresPantallaPfs(oInfoPfs,iip);				
		if (oInfoDem  != null) m_utilesRelOfeDem.addErroresPantallaDem(oInfoDem,iip);				
		if (listaRelOfeNif  != null) m_utilesRelOfeDem.addErroresPantallaRel(listaRelOfeNif,iip);		
		if (listaOfe  != null) m_utilesRelOfeDem.addErroresPantallaOfe(listaOfe,iip);			
		// Si existe la DEM y no ha habido errores => comprobamos si está cancelada
		if (iip.getMapaMsgErrores().size()==0 && oInfoDem != null && m_utilesRelOfeDem.esDemandaCancelada(oInfoDem)) m_iip.getMapaMsgErrores().addError("ERDEM0078");	
		// Si no  existe errores  devolvemos la consulta
		if (iip.getMapaMsgErrores().size()>0){
			mapa.put("moduloDest","DEM");
			mapa.put("accionDest","demconsrelofenifiden");	
		}else{
			mapa.put("moduloDest","DEM");
			mapa.put("accionDest","demconsrelofenif");					
		}		
		return mapa;		
	}	
	
}

/*
 * Runs the offer/demand relation query for the CONSULTAR_OFERTA_DEMANDA action and writes the
 * results back into the same process-info object it received. realizaAccion is the entry point,
 * and procesarConsultaRelOfertaDemanda drives a chain of lookups: the person, then the demand,
 * then its offer relations, then the offers themselves. Each step runs only if the previous result
 * exists and carries no errors. The chain runs either locally or remotely, depending on the
 * person's origin and the managing entity's type. Every step shares m_iip: its error map collects
 * messages and then decides which page the response goes to. Every facade taken from a factory is
 * released with remove() in a finally block.
 */
package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.candidato.FachadaCandidato;
import net.intermediacion.candidato.FactoriaCandidato;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.TraductorEAI;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.oferta.EJBFachadaOferta;
import net.intermediacion.oferta.FactoriaOferta;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoOfe;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.SicasException;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Built once per request from the process info, the user session and an EJB session context.
 */
public class SrvConsultaRelOfertaDemanda implements InterfaceAcciones {

	Logger myLog = Logger.getLogger(this.getClass());
	
	/**
	 * Carries the action key and request data in, and carries the response data and the error,
	 * warning and informative message maps out; every query method reads or writes it.
	 */
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	/**
	 * May be null; it is only used to mark the transaction rollback-only when the action fails.
	 */
	SessionContext m_sc;
	
	/**
	 * Helper used for the local-versus-remote decision, for translating managing-entity ids and
	 * codes, and for copying result errors onto the screen messages.
	 */
	SrvAuxiliarConsultaRelOfertaDemanda m_utilesRelOfeDem=null;

	public SrvConsultaRelOfertaDemanda(InterfaceInfoProceso iip , InterfaceSesionUsuario isu , SessionContext sc) {
		m_iip=iip;
		m_isu=isu;
		m_sc = sc;
		m_utilesRelOfeDem= new SrvAuxiliarConsultaRelOfertaDemanda();
	}

	/**
	 * Only the key CONSULTAR_OFERTA_DEMANDA does any work; any other key returns m_iip untouched.
	 */
	public InterfaceInfoProceso realizaAccion() {
		
		try {	
			String sAccion = m_iip.getClave();
			if (myLog.isDebugEnabled())
				myLog.debug("Accion:"+sAccion);
			
			if (sAccion.equals("CONSULTAR_OFERTA_DEMANDA"))
					procesarConsultaRelOfertaDemanda();
		} catch (Exception e) {
			// Exceptions are not rethrown: they are logged, the transaction is marked
			// rollback-only when a context exists, and m_iip is still returned with whatever
			// messages were added before the failure.
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():"+m_iip.getClave());
			if (m_sc!=null)
				m_sc.setRollbackOnly();
		}

		if (myLog.isDebugEnabled())
			myLog.debug("Datos devueltos"+m_iip);

		return m_iip;
	}
	
	/**
	 * Consultas
	 */

	private InterfaceInfoProceso procesarConsultaRelOfertaDemanda() throws SicasException {
		// Every result starts as null, so a skipped step leaves a null entry in the response map,
		// which determinarDestinoConsultaRelOfertaDemanda ignores.
		InfoPfs oInfoPfs=null;
		InfoDem oInfoDem=null;
		InfoList listaRelOfeDem=null;
		InfoList listaOfe=null;
		boolean consultaNoPermitidaRemoto=false;
		try {	
			if (myLog.isDebugEnabled())
				myLog.debug("Realizacion de la CONSULTA");

			// Filtro de consulta
			Map mDatosSolicitud= (Map)m_iip.getDatos(0);
			// The filter comes from the first data element under "filtroRelOfeDem". It is modified
			// below: the person's document fields are added so the demand and relation queries can
			// read them.
			Map mFiltro=(Map)mDatosSolicitud.get("filtroRelOfeDem");
			if (myLog.isDebugEnabled())
				myLog.debug("Filtro"+mFiltro);

			// Consulta de persona física
			oInfoPfs = consultarPersonaFisica(mFiltro);
			if (myLog.isDebugEnabled())
				myLog.debug("INFOPROCES CONSULTA RELACIO OFERTA/DEMANDA: "+m_iip);
			
			// If the person lookup added any error, the method returns at once; the request data
			// is not cleared and no destination module or action is set.
			if ( !m_iip.getMapaMsgErrores().isEmpty() )
				return m_iip; // Si la pfs no existe o hay problemas, se devuelven errores de la consulta a pfs
			
			// Solo se consulta la demanda si la persona física existe y no tiene errores
			if (oInfoPfs!=null && oInfoPfs.getErrores().size()==0 && oInfoPfs.getExiste()) {
				
				// Añadir los datos de pfs a mFiltro
				mFiltro.put("CAM_PFS_TIP_DOC",oInfoPfs.get("CAM_PFS_TIP_DOC"));
				mFiltro.put("CAM_PFS_NUM_DOC",oInfoPfs.get("CAM_PFS_NUM_DOC"));
				mFiltro.put("CAM_PFS_LET_DOC",oInfoPfs.get("CAM_PFS_LET_DOC"));
				
				//Consulta de demanda 
				if (oInfoPfs.getProcedencia().equalsIgnoreCase("PROCEDENCIA_CCAA") &&
					 m_utilesRelOfeDem.esConsultaLocal(mFiltro)) {
					
					// The local branch is taken only when the person's origin is PROCEDENCIA_CCAA
					// and the helper's esConsultaLocal accepts the filter; otherwise the remote
					// branch is taken.
					if (myLog.isDebugEnabled())
						myLog.debug("Consulta Local");
					
					oInfoDem = this.consultarLocalDemanda(mFiltro);
					if (myLog.isDebugEnabled())
							myLog.debug("Resultado de la consulta de la Demanda"+oInfoDem);					
						
					// Consulta de relaciones de oferta con la demanda
					if (oInfoDem!=null && oInfoDem.getErrores().size()==0 && oInfoDem.getExiste()) {
						// Relations are looked up only when the demand exists and has no errors;
						// offers are looked up only when the relation list has no errors.
						listaRelOfeDem = this.consultarLocalRelacionesOfertaDemanda(mFiltro);
						if (myLog.isDebugEnabled())
							myLog.debug("Resultado de la consulta de las Relaciones de Oferta y Demanda"+listaRelOfeDem.getLista());	
							
						// Consulta de ofertas 
						if (listaRelOfeDem!=null && listaRelOfeDem.getErrores().size()==0) {
							listaOfe = this.consultarLocalOfertas(listaRelOfeDem.getLista());
							
							if (myLog.isDebugEnabled())
								myLog.debug("Resultado de la consulta de las Ofertas"+listaOfe.getLista());
						}
					}
				}
				else {
					//Comprobar tipo de Entidad Gestora que realiza la consulta
					Entidades entidades = new Entidades();
					// The managing entity of the session user decides whether a remote query is
					// allowed at all.
					String idEG = m_isu.getIdEntidadGestora();
					if (myLog.isDebugEnabled())
						myLog.debug("idEG:"+idEG);
					String tipoEG = entidades.obtenerTipoCentroEG(idEG);					
					if (myLog.isDebugEnabled())
						myLog.debug("tipoEG:"+tipoEG);
										
						// Only the type codes "02", "05", "01" and "00" may query remotely. For
						// example, tipoEG "03" runs no query and sets consultaNoPermitidaRemoto,
						// which later adds ERDEM0350.
						if ((tipoEG.equalsIgnoreCase("02") ||
							tipoEG.equalsIgnoreCase("05") ||
							tipoEG.equalsIgnoreCase("01") ||
							tipoEG.equalsIgnoreCase("00") )){							
							
							//Consulta demanda 
							if (myLog.isDebugEnabled())
									myLog.debug("Consulta Remota");
							
							// Same three-step chain as the local branch, but using the remote
							// facade calls.
							oInfoDem = this.consultarRemotoDemanda(mFiltro);
							if (myLog.isDebugEnabled())
									myLog.debug("Resultado de la consulta de la Demanda"+oInfoDem);

							// Consulta de relaciones de oferta con la demanda
							if (oInfoDem!=null && oInfoDem.getErrores().size()==0 && oInfoDem.getExiste()) {
								listaRelOfeDem = this.consultarRemotoRelacionesOfertaDemanda(mFiltro);
								if (myLog.isDebugEnabled())
									myLog.debug("Resultado de la consulta de las Relaciones de Oferta y Demanda"+listaRelOfeDem.getLista());	
									
								// Consulta de ofertas 
								if (listaRelOfeDem!=null && listaRelOfeDem.getErrores().size()==0) {
									listaOfe = this.consultarRemotoOfertas(listaRelOfeDem.getLista());
									
									if (myLog.isDebugEnabled())
										myLog.debug("Resultado de la consulta de las Ofertas"+listaOfe.getLista());
								}
							}
						}						
						else {
							consultaNoPermitidaRemoto=true;							
						}					
				}				
			}
			
			// Preparar los datos de respuesta
			m_iip.getDatos().clear();
			// The datos list was just cleared, so this map becomes the only data element. It
			// always holds all four keys, with null for any step that did not run.
			Map mDatosRespuesta= new HashMap();
			mDatosRespuesta.put("infoPfs",oInfoPfs);
			mDatosRespuesta.put("infoDem",oInfoDem);
			mDatosRespuesta.put("listaRelOfeDem",listaRelOfeDem);
			mDatosRespuesta.put("listaOfe",listaOfe);
			
			// This error is added before the destination is chosen, so a refused remote query
			// sends the user back to the identification page.
			if (consultaNoPermitidaRemoto)
				m_iip.getMapaMsgErrores().addError("ERDEM0350");				
			
			// Determinar el destino de la consulta					
			mDatosRespuesta = determinarDestinoConsultaRelOfertaDemanda(m_iip,mDatosRespuesta);
			m_iip.addDatos(mDatosRespuesta);
		}
		catch(SicasException se) {
			throw se;
		}
		catch (Exception e)	{
			// Any non-Sicas exception is rewrapped with only its message; realizaAccion catches it
			// and marks rollback.
			throw new SicasException(e.getMessage());
		}
		return m_iip;
	}
	
	private InfoPfs consultarPersonaFisica(Map mFiltro) throws SicasException {		
		// The whole filter is copied into a new InfoPfs as the lookup key. ConsultasPfs returns
		// the object that is then used, which may differ from this one.
		InfoPfs oInfoPfs=new InfoPfs();		
		try	{
			oInfoPfs.putAll(mFiltro);
			oInfoPfs=new ConsultasPfs().consultaDatosPersonalesPfs(m_iip,m_isu,oInfoPfs);
			if (myLog.isDebugEnabled())
				myLog.debug("Persona obtenida"+oInfoPfs);
		}
		catch (Exception e)	{
			myLog.error("consultarPersonaFisica(Map mFiltro). Excepción.\n mFiltro:"+mFiltro+"\n oInfoPfs:"+oInfoPfs);
			// ERDEM0002 is recorded before rethrowing, so the error map shows the failure even
			// though realizaAccion swallows the exception.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			throw new SicasException(e.getMessage());
		}
		return oInfoPfs;
	}
	
	private InfoDem consultarLocalDemanda(Map mFiltro) throws Exception {		
		// The demand is read only if estaInscritaCA reports it as registered. TRUE yields the
		// demand's state merged with its counters; FALSE adds ERDEM0224 and returns null; null
		// returns a non-existing InfoDem.
		InfoDem oInfoDem=null;
		EJBFachadaDemanda fachada=null;		
		try	{	
			fachada = FactoriaDemanda.getFachadaDemanda();
			String sTipoDoc = (String)mFiltro.get("CAM_PFS_TIP_DOC");
			String sLetraDoc = (String)mFiltro.get("CAM_PFS_LET_DOC");
			String sNumeroDoc = (String)mFiltro.get("CAM_PFS_NUM_DOC");
			Boolean demandaInscritaEnCA=Boolean.TRUE;
						
			// Datos necesarios para el control de acceso
			String modulo=m_iip.getModulo();
			String proceso=m_iip.getProceso();
			// For an already validated process, null module and process are passed to every facade
			// call instead of the real values.
			if (m_iip.getValidado()) {
				modulo=null;
				proceso=null;
			}
			// Consultar si la demanda está inscrita en la CA
			demandaInscritaEnCA = fachada.estaInscritaCA(sTipoDoc,sNumeroDoc,
							sLetraDoc,m_isu,modulo,proceso);
			
			// si es nula no existe demanda local
			if (demandaInscritaEnCA==null){
				// The returned InfoDem reports getExiste() false, so the caller stops before
				// querying relations.
				return new UtilesDem().getInfoDemInexistente();
			}
			if (demandaInscritaEnCA.equals(Boolean.TRUE)) { 
				oInfoDem=fachada.consultarEstado(sTipoDoc,sNumeroDoc,sLetraDoc,m_isu,modulo,proceso);
				
				// Consulta de las estadisticas
				oInfoDem.putAll(fachada.consultarContadores(sTipoDoc,sNumeroDoc,sLetraDoc,m_isu,modulo,proceso));
			}
			else {
				// si no está inscrita en la CA, error en la pantalla de datos
				m_iip.getMapaMsgErrores().addError("ERDEM0224");
			}
			
			if (myLog.isDebugEnabled())
				myLog.debug("Demanda obtenida"+oInfoDem);
		}
		catch (Exception e)	{
			myLog.error("consultarLocalDemanda(Map mFiltro). Excepción.\n mFiltro:"+mFiltro+"\n oInfoDem:"+oInfoDem);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			throw e;
		}
		finally{
			// remove() runs on every path, including the early return above and a rethrown
			// exception.
			if (fachada!=null)
				fachada.remove();
		}
		return oInfoDem;
	}

	public InfoList consultarLocalRelacionesOfertaDemanda(Map mFiltro) throws Exception {
		// The filter supplies the document, a date range, the situation and result of the
		// relation, the offer type and a managing-entity code.
		InfoList oInfoList=new InfoList();
		FachadaCandidato fachada=null;
		
		try {
			// Consulta de las relaciones de ofertas para una demanda en el filtro
			fachada = FactoriaCandidato.getFachadaCandidato();
			
			// Recuperar los datos del filtro			
			String tipoDoc=(String)mFiltro.get("CAM_PFS_TIP_DOC");			
			String numeroDoc=(String)mFiltro.get("CAM_PFS_NUM_DOC");
			String letraDoc=(String)mFiltro.get("CAM_PFS_LET_DOC");
			String fechaIni=(String)mFiltro.get("CAM_DEM_FEC_INI_RAN");
			String fechaFin=(String)mFiltro.get("CAM_DEM_FEC_FIN_RAN");			
			String situacionRel=(String)mFiltro.get("CAM_SCC_CAN_TIP_SIT");
			String resultadoRel=(String)mFiltro.get("CAM_SCC_CAN_RES_SIT");
			String codEntGestReg=(String)mFiltro.get("CAM_SCC_ETG_COD_REG");
			String tipoOfera=(String)mFiltro.get("CAM_OFE_TIP_OFE");
			// The facade query expects an entity id, so the code from the filter is converted to
			// an id first.
			String idEntGestReg=m_utilesRelOfeDem.getIdEntidadGestora(codEntGestReg);
			
			List lista=fachada.consultaCandidatosDemanda(m_isu,
							tipoDoc,numeroDoc,letraDoc,
							fechaIni,fechaFin,idEntGestReg,
							situacionRel,resultadoRel,tipoOfera);
				
			//sustituir Ids de ETG en cada elemento de la lista por codigos de ETG
			Object[] campos = { "CAM_SCC_ETG_COD_REG", "CAM_SCC_ETG_COD_TRAT" };
			if (myLog.isDebugEnabled())
				myLog.debug("Lista de relaciones de oferta-demanda obtenida (antes de traduccion cod-id ETG)"+lista);
			// The ids returned in the CAM_SCC_ETG_COD_REG and CAM_SCC_ETG_COD_TRAT fields are
			// turned back into codes for display.
			lista=m_utilesRelOfeDem.cambiarIdPorCodigoETG(lista,campos);
			if (myLog.isDebugEnabled())
				myLog.debug("Lista de relaciones de oferta-demanda obtenida (despues de traduccion cod-id ETG)"+lista);		
					
			oInfoList.setLista(lista);	
		}
		catch (Exception e) {
			myLog.error("consultarLocalRelacionesOfertaDemanda(Map mFiltro). Excepción.\n mFiltro:"+mFiltro+"\n oInfoList:"+oInfoList);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");			
			throw e;
		}
		finally{
			if (fachada!=null)
				fachada.remove();
		}		
		return oInfoList;
	}
	
	public InfoList consultarLocalOfertas(List lista) throws Exception {
		InfoList oInfoList=new InfoList();
		EJBFachadaOferta fachada=null;
		List listaOfe = new ArrayList();		
		
		// A null relation list gives a null result, and an empty one gives an empty InfoList;
		// neither case creates a facade.
		if (lista==null)
			return null;

		if (lista.size()==0)
			return new InfoList();
		
			try	{
				// Consulta de las ofertas de las relaciones obtenidas
				fachada = FactoriaOferta.getFachadaOferta();

				// All offers are fetched in one call using the whole relation list.
				listaOfe=fachada.getOfertasMap(m_isu,lista,m_iip.getModulo(),m_iip.getProceso());	
				oInfoList.setLista(listaOfe);					
				if (myLog.isDebugEnabled())
					myLog.debug("Lista de ofertas obtenida"+oInfoList);
			}	catch (Exception e)	{
				myLog.error("consultarLocalOfertas(List lista). Excepción.\n lista:"+lista+"\n oInfoList:"+oInfoList);
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
				throw new SicasException(e.getMessage());
			}
			finally{
				if (fachada!=null)
					fachada.remove();
			}
			return oInfoList;
	}
	
	/*
	 * Metodos auxiliares para consultar la demanda, relaciones y ofertas remotamente.
	 */
	
	private InfoDem consultarRemotoDemanda(Map mFiltro) throws SicasException {
		// Mirrors consultarLocalDemanda for the remote source, but with no check for registration
		// in the CA.
		InfoDem oInfoDem=null;
		EJBFachadaDemanda fachada=null;
		UtilesServidorDem utilServDem = new UtilesServidorDem();
		Exception error=null;
		
		try	{
				InfoError oInfoError;
				InfoError oInfoAdvice;
				InfoError oInfoInfor;
												
				// These three message maps are handed to comprobacionesErrores, which can add
				// messages derived from the returned demand.
				oInfoError=m_iip.getMapaMsgErrores();
				oInfoAdvice=m_iip.getMapaMsgAdvertencias();
				oInfoInfor=m_iip.getMapaMsgInformativos();
				
				String modulo=m_iip.getModulo();
				String proceso=m_iip.getProceso();
				if (m_iip.getValidado()) {
					modulo=null;
					proceso=null;
				}
				
				fachada = FactoriaDemanda.getFachadaDemanda();
				String sTipoDoc = (String)mFiltro.get("CAM_PFS_TIP_DOC");
				String sLetraDoc = (String)mFiltro.get("CAM_PFS_LET_DOC");
				String sNumeroDoc = (String)mFiltro.get("CAM_PFS_NUM_DOC");
				oInfoDem=fachada.consultarRemoto(sTipoDoc,sNumeroDoc,sLetraDoc,m_isu,modulo,proceso);				
				utilServDem.comprobacionesErrores(oInfoDem, oInfoError, oInfoAdvice, oInfoInfor,
						null, modulo, proceso, m_iip.getClave());
				
				if (myLog.isDebugEnabled())
					myLog.debug("Demanda obtenida"+oInfoDem);
		}
		catch (DatosException | RemoteException | SicasException e){
			myLog.error("consultarRemotoDemanda(Map mFiltro). Excepción.\n mFiltro:"+mFiltro+"\n oInfoDem:"+oInfoDem);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");		
			error=e;
		}
		finally {
			if (fachada!=null) {
				try {
					fachada.remove();
				} catch (RemoteException | RemoveException e) {
					error=e;
				}
			}
		}
		// Whatever the stored exception's type, the caller receives a single SicasException
		// carrying its message.
		if (error!=null)
			throw new SicasException(error.getMessage());	
		return oInfoDem;
	}
	
	public InfoList consultarRemotoRelacionesOfertaDemanda (Map mFiltro) throws SicasException {
		// Only the document fields are sent remotely; the dates, situation, result and offer-type
		// filters used locally are not applied.
		InfoList oInfoList=null;
		FachadaCandidato fachada = null;
		Exception error=null;
		
		try {		
			fachada = FactoriaCandidato.getFachadaCandidato();
			
			//	Recuperar los datos del filtro
			String sTipo = (String)mFiltro.get("CAM_PFS_TIP_DOC");
			String sNumero = (String)mFiltro.get("CAM_PFS_NUM_DOC");
			String sLetra = (String)mFiltro.get("CAM_PFS_LET_DOC");
			
			// Consulta remota de las relaciones de oferta con la demanda
			oInfoList=fachada.consultaCandidatosDemandaRemota(m_isu,sTipo,sNumero,sLetra);
			ArrayList aErr = (ArrayList)oInfoList.getErrores();
			if (myLog.isDebugEnabled())
				myLog.debug("aErr"+aErr);
			
			TraductorEAI ltradEAI = TraductorEAI.getInstancia();
			
			// IRDEM0106 is moved to the informative messages and removed from aErr. When it is
			// present, any other errors in aErr are not translated into the error map. Without it,
			// all errors are translated from data codes to rule codes for display.
			if (aErr!=null && !aErr.isEmpty()) {
				// Si se ha producido el error de la no existencia de relacion oferta-demanda
				// se devuelve el error como informativo
				if (aErr.contains("IRDEM0106")) {
					m_iip.getMapaMsgInformativos().addError("IRDEM0106");
					aErr.remove("IRDEM0106");
				}
				else {
					// Convertir errores erdat --> errdem para mostrarlos en pantalla
			 		List listErr= ltradEAI.traduceListaErroresDatosAReglas(aErr, m_iip.getModulo(), m_iip.getProceso(), null, null);
			 		m_iip.getMapaMsgErrores().addError(listErr);
				}				
			}
			if (myLog.isDebugEnabled())
				myLog.debug("Lista de relaciones de oferta-demanda obtenida"+oInfoList);
		}
		catch (DatosException | RemoteException | SicasException e){
			myLog.error("consultarRemotoRelacionesOfertaDemanda(Map mFiltro). Excepción.\n mFiltro:"+mFiltro+"\n oInfoList:"+oInfoList);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");		
			error=e;
		}
		finally {
			if (fachada!=null) {
				try {
					fachada.remove();
				} catch (RemoteException | RemoveException e) {
					error=e;
				}
			}
		}
		if (error!=null)
			throw new SicasException(error.getMessage());	
		return oInfoList;
	}
	
	public InfoList consultarRemotoOfertas(List lista) throws SicasException {
		// Each relation supplies CAM_OFE_COD_AUT, CAM_OFE_ANO_REG and CAM_OFE_NUM_SEC, and each
		// offer is fetched with its own remote call.
		InfoList oInfoList=new InfoList();
		EJBFachadaOferta fachada=null;
		List listaOfe = new ArrayList();
		Exception error=null;
		
		try	{
			// Consulta remota de cada oferta de las relaciones obtenidas
			fachada = FactoriaOferta.getFachadaOferta();

			for (int i=0;i<lista.size();i++){
				Map oInfoCan = (Map)lista.get(i);
				InfoOfe oInfoOfe=null;
				String comunidad = (String)oInfoCan.get("CAM_OFE_COD_AUT");
				String ano = (String)oInfoCan.get("CAM_OFE_ANO_REG");
				String numero = (String)oInfoCan.get("CAM_OFE_NUM_SEC");
				oInfoOfe=fachada.consultaRemotaOferta(m_isu,comunidad,ano,numero);
				
				// One missing or erroneous offer fails the whole list. The catch below records
				// ERDEM0002 and rethrows after the facade is removed, so no partial list is
				// returned.
				if (oInfoOfe==null || oInfoOfe.getErrores().size()>0) {
					throw new SicasException("ERDEM0002");
				}
				listaOfe.add(oInfoOfe);
			}
			
			oInfoList.setLista(listaOfe);					
			if (myLog.isDebugEnabled())
				myLog.debug("Lista de ofertas obtenida"+oInfoList);
		}
		catch (DatosException | RemoteException | SicasException e){
			myLog.error("consultarRemotoOfertas(List lista). Excepción.\n lista:"+lista+"\n oInfoList:"+oInfoList);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			error=e;
		}
		finally{
			if (fachada!=null) {
				try {
					fachada.remove();
				} catch (RemoteException | RemoveException e) {
					error=e;
				}
			}
		}
		if (error!=null)
			throw new SicasException(error.getMessage());
		return oInfoList;
	}
	
	public Map consultarRemotoContadoresOfertaDemanda (Map mFiltro) throws Exception {
		Map mContadores=null;
		FachadaCandidato fachada = null;
		
		try {		
			fachada = FactoriaCandidato.getFachadaCandidato();
			
			if (myLog.isDebugEnabled())
				myLog.debug("Relacion de contadores obtenida"+mContadores);
		}
		catch (Exception e){
			myLog.error("consultarRemotoContadoresOfertaDemanda(Map mFiltro). Excepción.\n mFiltro:"+mFiltro+"\n mContadores:"+mContadores);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");		
			throw e;
		}
		finally {
			fachada.remove();
		}		
		// A null result becomes an empty map, so callers never receive null.
		if (mContadores==null)
			mContadores=new HashMap();
		return mContadores;
	}
	
	
	/**
	 * Destino de la Consulta
	 */	
	private Map determinarDestinoConsultaRelOfertaDemanda(InterfaceInfoProceso iip, Map mapa) {
		// Errors carried inside each non-null result are copied onto iip's screen messages before
		// the destination is chosen.
		InfoPfs oInfoPfs=(InfoPfs)mapa.get("infoPfs");
		InfoDem oInfoDem=(InfoDem)mapa.get("infoDem");
		InfoList listaRelOfeDem=(InfoList)mapa.get("listaRelOfeDem");
		InfoList listaOfe = (InfoList)mapa.get("listaOfe");
				
		if (oInfoPfs!=null)
			m_utilesRelOfeDem.addErroresPantallaPfs(oInfoPfs, iip);
		if (oInfoDem!=null)
			m_utilesRelOfeDem.addErroresPantallaDem(oInfoDem, iip);
		if (listaRelOfeDem!=null)
			m_utilesRelOfeDem.addErroresPantallaRel(listaRelOfeDem, iip);
		if (listaOfe!=null)
			m_utilesRelOfeDem.addErroresPantallaOfe(listaOfe, iip);		
					
		//Si la demanda está cancelada se añade un error
		if (iip.getMapaMsgErrores().size()==0 && oInfoDem!= null && m_utilesRelOfeDem.esDemandaCancelada(oInfoDem)){
			   m_iip.getMapaMsgErrores().addError("ERDEM0078"); 		   
		}
			
		//Si hay errores se vuelve a la pagina de identificación con los errores, 
		//en otro caso se va a la pagina de datos.		
		if (iip.getMapaMsgErrores().size()>0) {		 	
		 	// Any error sends the user back to DEM/demconsrelofedemiden with the messages. For
		 	// example, ERDEM0078 alone is enough to go there instead of demconsrelofedem.
		 	mapa.put("moduloDest","DEM");
			mapa.put("accionDest","demconsrelofedemiden");
		}
		else {		
		 	mapa.put("moduloDest","DEM");
			mapa.put("accionDest","demconsrelofedem");			
		}
		
		return mapa;	
	}
}

/*
 * Handles the CONSULTA action for reassigning demands from one managing entity to another.
 * realizaAccion calls procesarConsulta, which runs three steps in order. consultaReasignacion
 * reloads person and demand data into the first data map of m_iip. prepararTransferenciaConsulta
 * validates that map and sets moduloDest/accionDest. reasignacion then updates either the single
 * demand identified by a document or, when no document type is present, every demand of the origin
 * entity, and afterwards sends agenda messages. The steps share the first map in m_iip and its
 * error map, and a failed update marks the SessionContext rollback-only.
 */
package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.T3Util;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Reasignación de demandas entre entidades gestoras.
 */
public class SrvReasignacion implements InterfaceAcciones {
	/**
	 * Logger for the runtime class; debug output is always guarded by isDebugEnabled.
	 */
	Logger myLog = Logger.getLogger(this.getClass());

	/**
	 * Carries the action key, the data list whose first map every step reads and replaces, and the
	 * error map that callers inspect.
	 */
	InterfaceInfoProceso m_iip;

	/**
	 * User session passed to every facade and query call, and the source of the directory where
	 * the attachment file is written.
	 */
	InterfaceSesionUsuario m_isu;

	/**
	 * Used only to mark the container transaction rollback-only when a reassignment fails.
	 */
	SessionContext m_sc;

	public SrvReasignacion(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu,
			SessionContext _sc) {
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;

	}
	/**
	 * Método el cual decide que método llamar
	 */
	public InterfaceInfoProceso realizaAccion() {
		// A null action key throws inside the try, so it ends in the catch with ERDEM0002 rather
		// than escaping.
		try {
			String accion = m_iip.getClave();
			// Only "CONSULTA" is handled; any other key returns null without adding an error.
			if (accion.equals("CONSULTA"))
				m_iip = procesarConsulta();
			else
				return null;

		} catch (Exception exc) {
			// On failure the process info is not returned; the caller gets null and finds
			// ERDEM0002 in the error map.
			myLog.error(exc + "realizaAccion(). Excepción."
					+ "\n m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			return null;
		}
		return m_iip;
	}

	private InterfaceInfoProceso procesarConsulta() {
		if (myLog.isDebugEnabled())
			myLog.debug("Entrada en procesarConsulta");
		// Starts true and is cleared only on the consultaReasignacion failure branch or by a false
		// validation result, so reasignacion runs only after a successful validation.
		boolean consulta=true;
		try {
			if (myLog.isDebugEnabled())
				myLog.debug("Entrada en procesarConsulta de Reasignacion");
			//Vamos a consultar si se puede reasignar o no
			if(consultaReasignacion()){
				//Ya sabemos si la demanda se puede actualizar o no.
				//Situamos en los datos todos los valores necesarios para que
				//el flujo de componentes llame a la página correcta.
				consulta=prepararTransferenciaConsulta();
			}else{
				// consultaReasignacion returns false only from its catch; the flow is then sent
				// back to DEM/demreadem with the generic error.
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
				HashMap hDatos = (HashMap) m_iip.getDatos(0);
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "demreadem");
				consulta=false;
			}
			if(myLog.isDebugEnabled()){
				myLog.debug ("Consulta: "+consulta);
			}
			// The boolean returned by reasignacion is not used here; its outcome reaches the
			// caller only through the error map and the data map.
			if(consulta){
				//Realizamos la reasignación.
				reasignacion();
			}
			
			if (myLog.isDebugEnabled())
				myLog.debug("Salida de procesarConsulta de Reasignacion"
						+ m_iip.getDatos());
		} catch (Exception ex) {
			myLog.error(ex + "procesarConsulta(). Excepción."
					+ "\n m_iip.getDatos():" + m_iip.getDatos());
			// On an unexpected exception an empty map is appended to the data list and m_iip is
			// still returned.
			m_iip.addDatos(new HashMap());
		}

		return m_iip;
	}

	
	/**
	 * Este método se encarga de generar un HashMap con los datos de la persona
	 * y de la demanda y guardarlo en m_iip.
	 */
	private boolean consultaReasignacion() throws Exception {
		// Stays true on every path that does not throw, including the early return when the
		// personal-data lookup has left errors.
		boolean bRetorno = true;
		HashMap hDatos = null;
		InfoDem oInfoDemPantalla = null;
		InfoDem oInfoDemDatos = null;
		InfoPfs oInfoPfsPantalla = null;
		InfoPfs oInfoPfsDatos = null;
		EJBFachadaDemanda ejbFachadaDem = null;
		try {
			hDatos = (HashMap) m_iip.getDatos(0);
			oInfoPfsPantalla = (InfoPfs) hDatos.get("infoPfs");
			ejbFachadaDem=FactoriaDemanda.getFachadaDemanda();
			oInfoDemPantalla = (InfoDem) hDatos.get("infoDem");
			// A document type on screen selects the single-demand path; otherwise the screen
			// objects are passed on untouched, which later drives the multiple reassignment.
			if (oInfoPfsPantalla.get("CAM_PFS_TIP_DOC") != null) {
				ConsultasPfs lConsultasPfs = new ConsultasPfs();
				oInfoPfsDatos = lConsultasPfs.consultaDatosPersonalesPfs(m_iip, m_isu, oInfoPfsPantalla);
                if (myLog.isDebugEnabled()) myLog.debug("Despres de Reasignacio DMD: " +m_iip);

				// Returning here leaves the screen map in place instead of the reloaded one, with
				// the lookup's errors already in the map.
				if(!m_iip.getMapaMsgErrores().isEmpty()){
					return bRetorno;
				}
				if (myLog.isDebugEnabled())
					myLog.debug("PFS consultado" + oInfoPfsDatos);
				oInfoDemDatos=null;
				// The demand is looked up only if the person exists.
				if (oInfoPfsDatos.getExiste()) {
					oInfoDemDatos = ejbFachadaDem.consultarDemReasignacionLocal((String) oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"),
																				(String) oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"),
																				(String) oInfoPfsPantalla.get("CAM_PFS_LET_DOC"),
																				m_isu,
																				m_iip.getModulo(),
																				m_iip.getProceso());

					if (myLog.isDebugEnabled())
						myLog.debug("salgo de local");
				}
				// A null result is replaced by the object from getInfoDemInexistente, and
				// prepararTransferenciaConsulta then rejects it through getExiste.
				if(oInfoDemDatos==null){
					UtilesDem utilDem = new UtilesDem();
					oInfoDemDatos = utilDem.getInfoDemInexistente();
				}
				// Copies the destination entity code typed on screen onto the reloaded demand so
				// that validation and the update can still see it.
				if (oInfoDemDatos != null) {
					oInfoDemDatos.put("CAM_DEM_ENT_GES_GES_NUE",oInfoDemPantalla.get("CAM_DEM_ENT_GES_GES_NUE"));
				}
				if (myLog.isDebugEnabled())
					myLog.debug("DEM consultado" + oInfoDemDatos);
				// Clearing the list before adding makes this new map the one getDatos(0) returns
				// in the later steps.
				m_iip.getDatos().clear();
				hDatos = new HashMap();
				hDatos.put("infoPfs", oInfoPfsDatos);
				hDatos.put("infoDem", oInfoDemDatos);
				if (myLog.isDebugEnabled())
					myLog.debug("InfoPfs-->" + oInfoPfsDatos);
				if (myLog.isDebugEnabled())
					myLog.debug("InfoDem-->" + oInfoDemDatos);
				if (myLog.isDebugEnabled())
					myLog.debug("Datos consultados");
				m_iip.addDatos(hDatos);
			} else {
				m_iip.getDatos().clear();
				hDatos = new HashMap();
				hDatos.put("infoPfs", oInfoPfsPantalla);
				hDatos.put("infoDem", oInfoDemPantalla);
				if (myLog.isDebugEnabled())
					myLog.debug("InfoPfs-->" + oInfoPfsPantalla);
				if (myLog.isDebugEnabled())
					myLog.debug("InfoDem-->" + oInfoDemPantalla);
				if (myLog.isDebugEnabled())
					myLog.debug("Datos consultados");
				m_iip.addDatos(hDatos);
			}
		} catch (Exception exc) {
			myLog.error(exc + "consultaReasignacion(). Excepción."
					+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			bRetorno = false;
			return bRetorno;
		}
		finally{
			// The facade is released on every exit, including the early return and the catch.
			if (ejbFachadaDem!=null)
				ejbFachadaDem.remove();
		}
		return bRetorno;
	}

	/**
	 * Se prepara la transferencia a la pantalla de reasignación.
	 * Si existe PFS indica a que pantalla de DMD se debe tranferir
	 */
	private boolean prepararTransferenciaConsulta() {
	  boolean bRetorno = true;
	  try{
		  // Reads the map built by consultaReasignacion and sets DEM/demresrea as the default
		  // destination; any failure below replaces it at the end.
		  HashMap hDatos = (HashMap)m_iip.getDatos(0);
		  InfoDem oInfoDem = (InfoDem)hDatos.get("infoDem");
		  InfoPfs oInfoPfs = (InfoPfs)hDatos.get("infoPfs");
		  hDatos.put("moduloDest", "DEM");
		  hDatos.put("accionDest", "demresrea");		  
	  if(oInfoDem == null){
		  myLog.warn("InfoDem a null. Demanda inexistente");
		  m_iip.getMapaMsgErrores().addError("ERDEM0128");
		  bRetorno = false;
	  }
	  // Single-demand rules: the demand exists, it is registered in the user's CA, its state is
	  // neither O nor N, a destination is given, the destination differs from the origin, and the
	  // destination entity is in force and not suspended. Every rule after the CA check is guarded
	  // by bRetorno, so only the first failing one adds its code.
	  if ((String) oInfoPfs.get("CAM_PFS_TIP_DOC") != null){
		  
		  if (!oInfoDem.getExiste()) {
			  myLog.warn("Demanda inexistente");
			  m_iip.getMapaMsgErrores().addError("ERDEM0077");
			  bRetorno = false;
		  } else {
			  //Si la demanda no está inscrita en su CA -> mensaje demanda inexistente
			  if (!UtilesDem.esDemandaInscritaEnCA(oInfoDem,m_isu)){
				  myLog.warn("Demanda inscrita en otra CA");
				  m_iip.getMapaMsgErrores().addError("ERDEM0077");
				  bRetorno = false;
			  }  
			
			  // States are compared ignoring case: O adds ERDEM0081 and N adds ERDEM0078.
			  if ((bRetorno) && ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("O")){
				  myLog.warn("Demanda candidata");
				  m_iip.getMapaMsgErrores().addError("ERDEM0081");
				  bRetorno = false;
		      } 
			  if ((bRetorno)&&((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("N")){
		    	  myLog.warn("Demanda cancelada");
				  m_iip.getMapaMsgErrores().addError("ERDEM0078");
				  bRetorno = false;
		      }
			  String entidadOrigen  = (String) oInfoDem.get("CAM_DEM_ENT_GES_GES");
			  String entidadDestino = (String) oInfoDem.get("CAM_DEM_ENT_GES_GES_NUE");
			  // With no destination entered, the single-demand path rejects it with ERDEM0128,
			  // as the multiple path does.
			  if((bRetorno)&&((entidadDestino==null)||(entidadDestino.equals("")))){
				  myLog.warn("No existe codigo de Ent Gestora de Gestion Destino!");
				  m_iip.getMapaMsgErrores().addError("ERDEM0128");
				  bRetorno = false;
			  }
			  // Example: origin "E1" and destination "E1" fail with ERDEM0138; origin "E1" and
			  // destination "E2" go on to the entity-status checks.
			  if((bRetorno)&&(entidadDestino!=null)&&(!entidadDestino.equals(""))){
				  if((entidadOrigen!=null)&&(entidadOrigen.equals(entidadDestino))){
					  myLog.warn("La entidad destino es la que tenia asignada la demanda");
					  m_iip.getMapaMsgErrores().addError("ERDEM0138");
					  bRetorno = false;
				  }
				  Entidades entidad = new Entidades();
				  // The destination code is turned into an entity id and checked first with
				  // esVigenteEG and then with noSuspendidaEG; both failures report ERDEM0137.
				  if ((bRetorno)&&(!entidad.esVigenteEG(entidad.obtenerIdEntidadGestora(entidadDestino)))){
			    	  myLog.warn("La Ent gestora de Destino No es Vigente");
					  m_iip.getMapaMsgErrores().addError("ERDEM0137");
					  bRetorno = false;
			      } 
			      if ((bRetorno)&&(!entidad.noSuspendidaEG(entidad.obtenerIdEntidadGestora(entidadDestino)))){
				    	  myLog.warn("La Ent gestora de Destino esta Suspendida");
						  m_iip.getMapaMsgErrores().addError("ERDEM0137");
						  bRetorno = false;
				  }  
			  }
		  }
	  }//Si se reasigna a partir de una multiple no existe el NRE
	  else{
		  //El campo de Entidad gestora por si se trata de una reasignacion multiple a partir de un motivo.
		  String entidadDestino = (String) oInfoDem.get("CAM_DEM_ENT_GES_GES_NUE");
		  // In the multiple path only the destination is checked: it must be present, in force and
		  // not suspended.
		  if((entidadDestino==null)||(entidadDestino.equals(""))){
			  myLog.warn("No existe codigo de Ent Gestora de Gestion Destino!");
			  m_iip.getMapaMsgErrores().addError("ERDEM0128");
			  bRetorno = false;
		  }
		  Entidades entidad = new Entidades();
		  if ((bRetorno)&&(!entidad.esVigenteEG(entidad.obtenerIdEntidadGestora(entidadDestino)))){
	    	  myLog.warn("La Ent gestora de Origen No es Vigente");
			  m_iip.getMapaMsgErrores().addError("ERDEM0137");
			  bRetorno = false;
	      } 
	      if ((bRetorno)&&(!entidad.noSuspendidaEG(entidad.obtenerIdEntidadGestora(entidadDestino)))){
		    	  myLog.warn("La Ent gestora de Destino esta Suspendida");
				  m_iip.getMapaMsgErrores().addError("ERDEM0137");
				  bRetorno = false;
		  }  
	  }
	  // A failed rule overrides the default destination so the flow returns to the reassignment
	  // entry screen.
	  if(!bRetorno){
		  hDatos.put("moduloDest", "DEM");
		  hDatos.put("accionDest", "demreadem");
	  }
	  if (myLog.isDebugEnabled()) myLog.debug("moduloDest"+hDatos.get("moduloDest"));
	  if (myLog.isDebugEnabled()) myLog.debug("accionDest"+hDatos.get("accionDest"));
	  } catch(Exception x){
		// On an exception the flow is also sent back to DEM/demreadem and false is returned.
		HashMap hDatos = (HashMap)m_iip.getDatos(0);  
		myLog.error(x + "prepararTransferenciaConsulta(). Excepción."
						  + "\n hDatos:" + hDatos);
		  hDatos.put("moduloDest","DEM");
		  hDatos.put("accionDest", "demreadem");
		  bRetorno = false;
		}
		return bRetorno;

	}
	/**
	 * Realiza la reasignación de una demanda, o la reasignación múltiple de
	 * todas las demandas de una entidad gestora a otra.
	 */
	private boolean reasignacion() throws Exception {
		boolean bRetorno = true;
		HashMap hDatosPantalla = null;
		InfoDem oInfoDemPantalla = null;
		InfoDem oInfoDemDatos = null;
		InfoPfs oInfoPfsPantalla = null;
		InfoPfs oInfoPfsDatos = null;
		EJBFachadaDemanda ejbFachadaDem=null;
		//Clase de apoyo para enviar los mensajes de agenda
		UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();		
		try {
			hDatosPantalla = (HashMap) m_iip.getDatos(0);
			oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
			ejbFachadaDem=FactoriaDemanda.getFachadaDemanda();
			oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
			if (myLog.isDebugEnabled())
				myLog.debug("******************************** INFODEM ************************** "+oInfoDemPantalla);
			//Vamos a guardar la entidad gestora tal cual estaba introducida por si da un error en la moficacion
			String entGesAnt=(String)oInfoDemPantalla.get("CAM_DEM_ENT_GES_GES");
			if (oInfoPfsPantalla.get("CAM_PFS_TIP_DOC") != null) {
				ConsultasPfs lConsultasPfs = new ConsultasPfs();
				oInfoPfsDatos = lConsultasPfs.consultaDatosPersonalesPfs(m_iip, m_isu, oInfoPfsPantalla);
				if (myLog.isDebugEnabled())
					myLog.debug("PFS consultado" + oInfoPfsDatos);
				Entidades entidad= new Entidades();
				if (myLog.isDebugEnabled())
					myLog.debug("ENTIDAD GESTORA IDENTIFICADOR -------------------------> " +entidad.obtenerIdEntidadGestora((String)oInfoDemPantalla.get("CAM_DEM_ENT_GES_GES_NUE")));
				oInfoDemDatos=null;
				// Sets the destination entity id on the demand before the update call.
				oInfoDemPantalla.put("CAM_DEM_ID_ENT_GES_GES",entidad.obtenerIdEntidadGestora((String)oInfoDemPantalla.get("CAM_DEM_ENT_GES_GES_NUE")));
				ArrayList aBolsaCentro = (ArrayList) oInfoDemPantalla.getEntidadBolsaCentro();
				// Rebuilds the entity list in its original order. Entries already in state "2" are
				// copied unchanged, and the entry whose code equals the id of the previous entity
				// is moved to "2". Example: with the previous entity's id "15", an entry with code
				// "15" in another state becomes "2", while an entry with code "20" keeps its
				// state.
				if (aBolsaCentro!=null && !aBolsaCentro.isEmpty()){
					ArrayList aNuevoBolsa= new ArrayList();
					for (int i=0;i<aBolsaCentro.size();i++){
						HashMap hCodigo = (HashMap)aBolsaCentro.get(i);
						String estadoCodigo = (String)hCodigo.get("CAM_ESTADO");
						if (!estadoCodigo.equals("2")){
							String codigo=(String)hCodigo.get("CAM_DEM_COD_EBC");
							//La entidad gestora anterior pasa a estado "2".
							if (codigo!=null && !codigo.equals("") && entGesAnt!=null && codigo.equals(entidad.obtenerIdEntidadGestora(entGesAnt))){
								if(myLog.isDebugEnabled()){
									myLog.debug("Cambio el estado!!");							
								}
								estadoCodigo="2";
							}
							hCodigo.put("CAM_ESTADO", estadoCodigo);
							hCodigo.put("CAM_DEM_COD_EBC", codigo);
							aNuevoBolsa.add(hCodigo);
						}else{
							aNuevoBolsa.add(hCodigo);
						}
					}//for
					oInfoDemPantalla.setEntidadBolsaCentro(aNuevoBolsa);
				}
				if(myLog.isDebugEnabled()){
					myLog.debug("Voy a reasignar");
				}
				// Performs the update; errors come back inside the returned object rather than as
				// an exception.
				oInfoDemDatos=ejbFachadaDem.modificarReasignacion(oInfoDemPantalla,m_isu);
				//En todos los casos volvemos a dejar el codigo tal cual estaba
				oInfoDemPantalla.put("CAM_DEM_ENT_GES_GES",entGesAnt);
				if (myLog.isDebugEnabled())
					myLog.debug("******************************** INFODEM ************************** "+oInfoDemPantalla);
				// A "NO_EXISTE" error from the facade maps to ERDEM0081, and ERDEM0002 is added
				// only if the error map is still empty. Either way the transaction is marked
				// rollback-only and no messages are sent.
				if(!oInfoDemDatos.getErrores().isEmpty()){
					List aErrores = oInfoDemDatos.getErrores();
					for(int i=0;i<aErrores.size();i++){
						if(((String)aErrores.get(i)).equalsIgnoreCase("NO_EXISTE"))
							m_iip.getMapaMsgErrores().addError("ERDEM0081");
					}
					if(m_iip.getMapaMsgErrores().isEmpty())
						m_iip.getMapaMsgErrores().addError("ERDEM0002");
					myLog.warn("Error en reasignar DEM");
					m_sc.setRollbackOnly();					
					bRetorno = false;					
				}
                //Si la reasignación ha ido bien enviamos los mensajes de agenda a las entidades origen y destino.
				if(bRetorno){
					HashMap hDatosMensaje = new HashMap();
					String idEGOr=null;
					if (entGesAnt!=null){
						idEGOr = entidad.obtenerIdEntidadGestora(entGesAnt);
					}
					String idEGDes = entidad.obtenerIdEntidadGestora((String) oInfoDemDatos.get("CAM_DEM_ENT_GES_GES_NUE"));
					if (myLog.isDebugEnabled()) myLog.debug("EG origen:"+idEGOr); 
					if (myLog.isDebugEnabled()) myLog.debug("EG destino:"+idEGDes); 
					String tipoDoc = (String) oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"); 
					String numDoc  = (String) oInfoPfsPantalla.get("CAM_PFS_NUM_DOC");
					String letraDoc = (String) oInfoPfsPantalla.get("CAM_PFS_LET_DOC");
				    String idDem = tipoDoc +"-"+ numDoc +"-"+ letraDoc;
					hDatosMensaje.put("CAM_DEM_IDE_DEM",idDem);
					if (myLog.isDebugEnabled()) myLog.debug("Datos del mensaje"+hDatosMensaje);
					String idDemPK=(String)oInfoPfsDatos.get("CAM_PFS_COD");
					// A non-numeric person code throws here and is handled by the catch below,
					// which rolls back.
					BigDecimal idPK = new BigDecimal(idDemPK);
					ArrayList aEG = new ArrayList();
					BigDecimal idMensaje=null;
					if (idEGOr!=null){
						aEG.add(idEGOr);
						idMensaje = new BigDecimal("201");
						utilServDemAgenda.enviarMensajeAgenda(m_iip,aEG,idMensaje,idPK,hDatosMensaje,m_isu);
					}
					// The recipient list is reused, so it is cleared so that message 202 reaches
					// only the destination.
					aEG.clear();
					aEG.add(idEGDes);
					idMensaje = new BigDecimal("202");
					utilServDemAgenda.enviarMensajeAgenda(m_iip,aEG,idMensaje,idPK,hDatosMensaje,m_isu);
				}
				if (myLog.isDebugEnabled())
					myLog.debug("Datos consultados");
			} else {
				if (myLog.isDebugEnabled())
					myLog.debug("Voy a reasignar multiple");
				//No existe PFS por lo tanto se realiza una reasginación de las demandas de una entidad de gestión a otra.
				String entidadOrigen  = (String) oInfoDemPantalla.get("CAM_DEM_ENT_GES_GES");
				String entidadDestino = (String) oInfoDemPantalla.get("CAM_DEM_ENT_GES_GES_NUE");
				Entidades entidad= new Entidades();
				String idEntidadDestino=entidad.obtenerIdEntidadGestora(entidadDestino);
				String idEntidadOrigen=entidad.obtenerIdEntidadGestora(entidadOrigen);
				if (myLog.isDebugEnabled())myLog.debug("idEntidadOrigen"+idEntidadOrigen);
				// The origin's demands are listed before the update; this list both decides
				// whether to proceed and later feeds the attachment file.
				ArrayList aDemandas= (ArrayList)ejbFachadaDem.consultaDemandasEntidadGestora(idEntidadOrigen,m_isu,m_iip.getModulo(),m_iip.getProceso());
				// With no demands the update is not attempted and ERDEM0139 is reported without a
				// rollback.
				if(aDemandas==null || aDemandas.isEmpty()){
					m_iip.getMapaMsgErrores().addError("ERDEM0139");
					myLog.warn("Error en reasignar Multiple");
					bRetorno = false;
				}else{
					//Pasamos los id de entidad gestora origen y destino.
					Integer resultado=ejbFachadaDem.modificarReasignacionMultiple(entidad.obtenerIdEntidadGestora(entidadOrigen),idEntidadDestino,m_isu);
					if (myLog.isDebugEnabled())
						myLog.debug("resultado de modificarReasignacionMultiple"+resultado);

					// A result of -1 adds ERDEM0002 and rolls back, 0 adds ERDEM0139 without a
					// rollback, and any positive count sends the destination a message listing the
					// demands read before the update.
					if (resultado.compareTo(new Integer(-1))==0){
						m_iip.getMapaMsgErrores().addError("ERDEM0002");
						myLog.warn("Error en reasignar Multiple");
						m_sc.setRollbackOnly();					
						bRetorno = false;					
					}
					if (resultado.compareTo(new Integer(0))==0){
						m_iip.getMapaMsgErrores().addError("ERDEM0139");
						myLog.warn("Error en reasignar Multiple");
						bRetorno = false;					
					}
					if (resultado.intValue()>0){
						enviarMensaje(idEntidadDestino,aDemandas);
					}
				}
				if (myLog.isDebugEnabled())
					myLog.debug("Datos consultados");
			}
		} catch (Exception exc) {
			// Any exception in either path adds ERDEM0002, marks the transaction rollback-only and
			// sends the flow back to DEM/demreadem.
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error(exc + "reasignacion(). Excepción."
					+ "\n hDatos:" + hDatos);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			m_sc.setRollbackOnly();
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "demreadem");
			bRetorno = false;
			return bRetorno;
		}
		finally{
			if (ejbFachadaDem!=null)
				ejbFachadaDem.remove();
			
		}
		return bRetorno;
	}

	/**
	 * Envía a la entidad gestora destino un mensaje de agenda con un fichero
	 * adjunto que lista las demandas reasignadas.
	 */
	private void enviarMensaje(String entidadGestion, ArrayList aDemandas) {
		UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
		try {
			ArrayList aInfoPfs = new ArrayList();
			HashMap hDemandas = new HashMap();
			InfoPfs oInfoPfs=null;
			String tipDoc =null;
			String numDoc =null;
			String letDoc =null;
			// Each row contributes only its three document fields, which is all the bulk name
			// lookup below receives.
			for(int i=0;i<aDemandas.size();i++){
				hDemandas=(HashMap)aDemandas.get(i);
				
				tipDoc = (String) hDemandas.get("CAM_PFS_TIP_DOC");
				numDoc = (String) hDemandas.get("CAM_PFS_NUM_DOC");
				letDoc = (String) hDemandas.get("CAM_PFS_LET_DOC");
				oInfoPfs=new InfoPfs();
				oInfoPfs.put("CAM_PFS_TIP_DOC",tipDoc);
				oInfoPfs.put("CAM_PFS_NUM_DOC",numDoc);
				oInfoPfs.put("CAM_PFS_LET_DOC",letDoc);				
				aInfoPfs.add(oInfoPfs);
			}//for
			//Ya tenemos un array con todos los objetos InfoPfs, ahora consultamos sus nombres.
			ArrayList aPfs = new ArrayList();
			ConsultasPfs lconsultasPfs= new ConsultasPfs();
		    aPfs=(ArrayList)lconsultasPfs.consultaMultipleNombresPfs(m_iip,m_isu,aInfoPfs);
		    
		    //Generamos un fichero con los nombres separados por un '\n'
		    String pathUsuario=m_isu.getPath();
			String nombreFichero="FicheroAdjunto.txt";
			String pathFichero = pathUsuario + "/" + nombreFichero;
			String nombre=null;
			String apellido1=null;
			String apellido2=null;
			int numeroDemandas=0;
			String contenidoFichero="";
			if (myLog.isDebugEnabled()) myLog.debug("aPfs"+aPfs);
		    // Each person found becomes one line; missing fields are skipped along with their
		    // separator. Example: type "D", number "123", letter "X", surnames "A1" and "A2", name
		    // "N" gives "D-123-X A1 A2 + N" and a newline.
		    for(int i=0;i<aPfs.size();i++){
		    	oInfoPfs=(InfoPfs)aPfs.get(i);
		    	//Obtenemos Su nombre al completo.
		    	tipDoc = (String) oInfoPfs.get("CAM_PFS_TIP_DOC");
				numDoc = (String) oInfoPfs.get("CAM_PFS_NUM_DOC");
				letDoc = (String) oInfoPfs.get("CAM_PFS_LET_DOC");
				nombre= (String) oInfoPfs.get("CAM_PFS_NOM");
				apellido1= (String) oInfoPfs.get("CAM_PFS_APE_1");
				apellido2= (String) oInfoPfs.get("CAM_PFS_APE_2");
				//Componemos el contenido del fichero.
				if(tipDoc!=null){
					contenidoFichero+=tipDoc;
				}
				if(numDoc!=null){
					contenidoFichero+="-"+numDoc;
				}
				if(letDoc!=null){
					contenidoFichero+="-"+letDoc;
				}
				if(apellido1!=null){
					contenidoFichero+=" "+apellido1;
				}
				if(apellido2!=null){
					contenidoFichero+=" "+apellido2;
				}
				if(nombre!=null){
					contenidoFichero+=" + "+nombre;
				}
				contenidoFichero+='\n';
				// The count sent in the message is the number of rows the name lookup returned,
				// not the size of aDemandas.
				numeroDemandas++;
		    }
		    if (myLog.isDebugEnabled()) myLog.debug("contenido fichero "+contenidoFichero);		    
		    // The file always has the same name in the user's directory, and the write result is
		    // only logged.
		    int res= T3Util.escribeFichero("usuarios",pathFichero,contenidoFichero);
		    if (myLog.isDebugEnabled()) myLog.debug("resultado escritura de fichero "+res);		    
		    
		  //Enviamos mensaje + fichero adjunto.
		  //Enviamos el id del mensaje, el identificador de la entGestora destino,
		   //el numero de demandas, el nombre del fichero y el path del fichero
		    
		    ArrayList aEG = new ArrayList();
			// Message 202 with the attachment goes only to the destination entity; the origin gets
			// no message in the multiple path.
			BigDecimal idMensaje = new BigDecimal("202");
			aEG.add(entidadGestion);
			HashMap hDatosMensaje = new HashMap();
			
			hDatosMensaje.put("CAM_DEM_NUM_DEM",new Integer(numeroDemandas).toString());
			hDatosMensaje.put("CAM_DEM_ID_ENT_GES_GES",entidadGestion);
			utilServDemAgenda.enviarMensajeAgendaFicheroAdjunto(m_iip,aEG,idMensaje,hDatosMensaje,nombreFichero,pathFichero,m_isu);
		   
		} catch (Exception exc) {
			// Failures here are only logged: no error code is added and the transaction is not
			// marked rollback-only.
			myLog.error(exc
					+ "enviarMensaje(String entidadGestion, ArrayList aDemandas). Excepción."
					+ "\n entidadGestion:" + entidadGestion
					+ "\n aDemandas:" + aDemandas);
		}
	}
}

package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import javax.ejb.SessionContext;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.candidato.FachadaCandidato;
import net.intermediacion.candidato.FactoriaCandidato;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Holds no state besides the shared logger, so a new instance can be created per call.
 */
public class UtilesServidorDem {

	static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());


	/**
	 * Notifica una disponibilidad negativa de la demanda: comprueba la demanda en local,
	 * cuenta sus disponibilidades negativas, solicita un servicio si se alcanza el
	 * n\u00famero parametrizado y a\u00f1ade el colectivo especial cuando procede.
	 */
	public void notificarDisponibilidadNegativa(InterfaceInfoProceso oInfoProceso,
			InterfaceSesionUsuario oSesionUsuario,
			SessionContext oSessionContext,
			String tipDoc,
			String numDoc,
			String letDoc,
			String resultDisp,
			String fechaDisp,
			String colEsp)throws Exception{

//el objeto InfoProceso sirve para almacenar los errores y las excepciones--->InfoError
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: notificarDisponibilidadNegativa");
		if (myLog.isDebugEnabled()) myLog.debug("tipDoc" + tipDoc);
		if (myLog.isDebugEnabled()) myLog.debug("numDoc" + numDoc);
		if (myLog.isDebugEnabled()) myLog.debug("letDoc" + letDoc);
		if (myLog.isDebugEnabled()) myLog.debug("resultDisp" + resultDisp);
		if (myLog.isDebugEnabled()) myLog.debug("fechaDisp" + fechaDisp);
		if (myLog.isDebugEnabled()) myLog.debug("colEsp" + colEsp);

		String idGestor =oSesionUsuario.getIdUsuario();		
		if (myLog.isDebugEnabled()) myLog.debug("idGestor" + idGestor);
		
		
		// Failures are collected here rather than thrown, and processing continues after each one.
		InfoError infoError=oInfoProceso.getMapaMsgErrores();

		//1.- Obtenemos la demanda local-----------------
		EJBFachadaDemanda ejbFachadaDem=null;
		
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
		

		InfoDem oInfoDemDatos=null;
		boolean lbExisteLocal=false;
		String estado=null;
		try{
			if (myLog.isDebugEnabled()) myLog.debug("Consulta en Local");			
			// If this query throws, lbExisteLocal stays false, so the caller receives both
			// ERDEM0002 and ERDEM0077.
			oInfoDemDatos = ejbFachadaDem.consultarLocal(tipDoc,numDoc,letDoc,oSesionUsuario,oInfoProceso.getModulo(),oInfoProceso.getProceso());		
			
			lbExisteLocal=oInfoDemDatos.getExiste();
			estado=(String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
			// States O and N, in either case, count as not existing locally, so such demands end
			// in the ERDEM0077 branch below exactly like a missing record.
			if(lbExisteLocal && estado!=null && (estado.equalsIgnoreCase("O") || estado.equalsIgnoreCase("N") )){			
				lbExisteLocal=false;									
			}			
		}
		catch(Exception e){
			myLog.error("notificarDisponibilidadNegativa(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, SessionContext oSessionContext, String tipDoc, String numDoc, String letDoc, String resultDisp, String fechaDisp, String colEsp). Excepci\u00F3n(1).\n tipDoc:"+tipDoc+"\n numDoc:"+numDoc+"\n letDoc:"+letDoc+"\n resultDisp:"+resultDisp+"\n fechaDisp:"+fechaDisp+"\n colEsp:"+colEsp ,e);
			infoError.addError("ERDEM0002");			
		}
		finally{
			if(ejbFachadaDem!=null){
				ejbFachadaDem.remove();	
			}					
		}
		//------------------------------



		//------------------------------
		//si  existe la demanda en local 
		if(lbExisteLocal){

			UtilesDem oUtildem = new UtilesDem();
			// When the demand is not registered in the CA, nothing else runs and ERDEM0077 is
			// recorded under CAM_ERR.
			boolean insCA = oUtildem.esDemandaInscritaEnCA(oInfoDemDatos, oSesionUsuario);			
			if (insCA){
				
				if (myLog.isDebugEnabled()) myLog.debug("Demanda consultada" + oInfoDemDatos);
				FachadaCandidato ejbFachadaCan = FactoriaCandidato.getFachadaCandidato();
				// Stays 0 when the count query fails, so a failed lookup never triggers the
				// service request and only records ERDEM0002.
				int iNumDispNegDem=0;				
					
				
				try{
					if (myLog.isDebugEnabled()) myLog.debug("Consultamos el n\u00famero de disponibilidades negativas (Consulta de candidatos)");

					String perCod = (String)oInfoDemDatos.get("CAM_PFS_COD");
					String fecUltModDatCur = (String)oInfoDemDatos.get("CAM_DEM_FEC_MOD_CUR");

					iNumDispNegDem = ejbFachadaCan.getNumDisponibilidadesNegativas(oSesionUsuario, perCod, fecUltModDatCur);

			}
			catch(Exception e){
				myLog.error("notificarDisponibilidadNegativa(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, SessionContext oSessionContext, String tipDoc, String numDoc, String letDoc, String resultDisp, String fechaDisp, String colEsp). Excepci\u00F3n(2).\n tipDoc:"+tipDoc+"\n numDoc:"+numDoc+"\n letDoc:"+letDoc+"\n resultDisp:"+resultDisp+"\n fechaDisp:"+fechaDisp+"\n colEsp:"+colEsp+"\n oInfoDemDatos:"+oInfoDemDatos ,e);
				infoError.addError("ERDEM0002");			
			}
			finally{
				if(ejbFachadaCan!=null){
					ejbFachadaCan.remove();
				}
			}
			if (myLog.isDebugEnabled()) myLog.debug("iNumDispNegDem:"+iNumDispNegDem);


			String numDispNegPar=oSesionUsuario.getValor("DMD_NUM_DIS_NEG");

			if (myLog.isDebugEnabled()) myLog.debug("numDispNegPar" + numDispNegPar);
			
			
			int iNumDispNegPar=0;
			if(numDispNegPar!=null && !numDispNegPar.equals("")){
				// A non-numeric parameter makes parseInt throw NumberFormatException; this call is
				// outside any try, so it reaches the caller.
				iNumDispNegPar=(Integer.parseInt(numDispNegPar));
			}

			if (myLog.isDebugEnabled()) myLog.debug("iNumDispNegPar:"+iNumDispNegPar);
			
			

			//si se alcanza el n\u00famero parametrizado de disponibilidades negativas, se solicita el alta del servicio
			if (iNumDispNegPar > 0 && iNumDispNegDem >= iNumDispNegPar){
				
				UtilesServidorDemServ oUtilesServ = new UtilesServidorDemServ();
				
			
							
				// Only the service code, modality and requesting manager get values; the other
				// fields are put explicitly as null.
				InfoSerRec infoSerRec=new InfoSerRec();					

				//código servicio
				infoSerRec.put("CAM_DEM_COD_SER", "10A");						
				//modalidad servicio
				infoSerRec.put("CAM_DEM_FOR_REQ", "6");						
				//especialidad servicio
				infoSerRec.put("CAM_DEM_ESP", null);						
				//ocupación servicio
				infoSerRec.put("CAM_DEM_FAM_PRO_SER", null);						
				//ambito servicio
				infoSerRec.put("CAM_DEM_ARE_CON_SER", null);						
				//idGestor servicio
				infoSerRec.put("CAM_DEM_GES_SOL", idGestor);						
				//descripción servicio
				infoSerRec.put("CAM_DEM_TEX_DES_SER", null);						
				if (myLog.isDebugEnabled()) myLog.debug("Llamamos al caso de uso DEM082.2");
				oUtilesServ.solicitarAutoServDemanda(oInfoProceso, oSesionUsuario, oSessionContext, oInfoDemDatos,infoSerRec);					

			}

			if (myLog.isDebugEnabled()) myLog.debug("1-");

			// A null or empty colEsp skips the whole collective step.
			if (colEsp!=null && !colEsp.equals("")){
				ArrayList aColEsp=(ArrayList)oInfoDemDatos.getColectivosEspeciales();
				if (myLog.isDebugEnabled()) myLog.debug("aColEsp"+aColEsp);
				int numColEsp=0;
				if(aColEsp!=null)
					numColEsp=(aColEsp.size());
				if (myLog.isDebugEnabled()) myLog.debug("2-");
				// A collective is added only while the demand holds at most nine, so this path
				// leaves at most ten entries.
				if (numColEsp<=9){
					if (myLog.isDebugEnabled()) myLog.debug("3-");

					// A code already present under CAM_DEM_COD_COL_ESP is never added twice.
					if(numColEsp==0 || !UtilesInfo.contieneValor(aColEsp,colEsp,"CAM_DEM_COD_COL_ESP",true)){
						if (myLog.isDebugEnabled()) myLog.debug("4-");

						// Only result 1603 adds the collective; the counting and service request
						// above run for any result.
						if(resultDisp!=null && resultDisp.equals("1603")){
							if (myLog.isDebugEnabled()) myLog.debug("A\u00f1adimos el colectivo especial");

							Fecha fechaSistema=new Fecha();
							HashMap hColEsp = new HashMap();			
							hColEsp.put("CAM_DEM_COD_COL_ESP",colEsp);			
							hColEsp.put("CAM_DEM_FEC_COL_ESP",fechaSistema.fechaAString());
							hColEsp.put("CAM_ESTADO","3");
							if(aColEsp==null)
								aColEsp=new ArrayList();
							aColEsp.add(hColEsp);
							oInfoDemDatos.setColectivosEspeciales(aColEsp);		
							try{	
								//ACTUALIZAR demanda
								if (myLog.isDebugEnabled()) myLog.debug("Actualizamos la demanda en Local" + oInfoDemDatos);
								// The local update runs first, and the remote update receives the
								// object the local update returned.
								oInfoDemDatos=ejbFachadaDem.modificar(oInfoDemDatos,new Boolean(false), oSesionUsuario);
								if (myLog.isDebugEnabled()) myLog.debug("Actualizamos la demanda en Remoto" + oInfoDemDatos);
								oInfoDemDatos=ejbFachadaDem.modificarRemoto(oInfoDemDatos,oSesionUsuario);
								if (myLog.isDebugEnabled()) myLog.debug("Demanda actualizada" + oInfoDemDatos);
							}
							catch(Exception e){
								// Marks the container transaction for rollback, so a failure in
								// either update also rolls back the other transactional work of
								// this call.
								oSessionContext.setRollbackOnly();														
								myLog.error("notificarDisponibilidadNegativa(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, SessionContext oSessionContext, String tipDoc, String numDoc, String letDoc, String resultDisp, String fechaDisp, String colEsp). Excepci\u00F3n(3).\n tipDoc:"+tipDoc+"\n numDoc:"+numDoc+"\n letDoc:"+letDoc+"\n resultDisp:"+resultDisp+"\n fechaDisp:"+fechaDisp+"\n colEsp:"+colEsp +"\n oInfoDemDatos:"+oInfoDemDatos,e);
								infoError.addError("ERDEM0002");
							}
							//------------------------------
						}//end if 4
					}//end if 3
				}//end if 2
			}//end if 1

		}//end if integridad CA
		else{
			myLog.warn("La demanda no est\u00e1 inscrita en la CA. No procede continuar.");
			infoError.addError("CAM_ERR","ERDEM0077");
			

		}
	}//end if existe local
	//------------------------------
	else{
		myLog.warn("La demanda no existe en Local o es Candidata o Cancelada. No procede continuar.");
		infoError.addError("CAM_ERR","ERDEM0077");
	}
	if (myLog.isDebugEnabled()) myLog.debug("Fin: notificarDisponibilidadNegativa");

		}//end notificarDisponibilidadNegativa




   }

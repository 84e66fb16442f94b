package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoPfs;
import net.util.DeepClone;

import org.apache.log4j.Logger;

/**
 * Server-side checks on whether the session's entidad gestora may modify a demand, plus building
 * the current-situation entries for a demand's history intervals.
 */
public class UtilesServidorDem {
	static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());
	
	/**
	 * Returns true when sParamDir is not "S", or the EG type is one of the listed codes. Otherwise
	 * it returns true only if some direccionamiento cita of this EG is pending and not before
	 * today, or is realizada and still within the plazo. Lookup failures are rethrown.
	 */
	public boolean comprobarSiEGModifica(InterfaceSesionUsuario oSesionUsuario, InfoPfs infoPfs, String sParamDir) throws Exception{
		if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: comprobarSiEGModifica");
		}
		boolean egModifica = false;
		EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
		ArrayList aInfoDir = new ArrayList();
		InfoDir oInfoDir = new InfoDir();
		Entidades entidades = new Entidades();
			
		String idEG = oSesionUsuario.getIdEntidadGestora();
		String tipoEg = entidades.obtenerTipoCentroEG(idEG);
		if(myLog.isDebugEnabled()){
			myLog.debug("idEG:"+idEG+" tipoEg:"+tipoEg);
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("sParamDir : "+sParamDir);
		}
		String tipoDocumento = (String)infoPfs.get("CAM_PFS_TIP_DOC");
		String numeroDocumento = (String)infoPfs.get("CAM_PFS_NUM_DOC");
		String letraDocumento = (String)infoPfs.get("CAM_PFS_LET_DOC");
		
		if(myLog.isDebugEnabled()){
			myLog.debug("tipoDocumento:"+tipoDocumento+" numeroDocumento:"+numeroDocumento+" letraDocumento:"+letraDocumento);
		}
		//Si tiene direccionamiento:
		//Se recoge la EG asociada a cada cita de los direccionamientos y se comprueba si coincide con la EG desde la que se modifica. 
		//Una vez comprobado deberá cumplirse también alguna de las siguientes condiciones:
		//- Se encuentra esta cita con estado Realizada dentro del plazo de vigencia de modificación por parte de la EG protagonista 
		//- Se encuentra esta cita con estado Pendiente y fecha igual o posterior a la actual.

		//Si la EG es del tipo desde el que se modifica esta funcionalidad entra directamente.
		//Lo mismo si no pasa el parámetro de control a S
		if(sParamDir!=null && sParamDir.equals("S")){
			// For these EG types the result is true at once, and no direccionamientos are queried.
			if(tipoEg!=null && (tipoEg.equals("02") || tipoEg.equals("00") || tipoEg.equals("01") || tipoEg.equals("05"))){
				if(myLog.isDebugEnabled()){
					myLog.debug("La EG es una UAG");
				}
				egModifica = true;
			}
			//Si no es UAG entra en comprobación
			else{
				try{
					if(myLog.isDebugEnabled()){
						myLog.debug("Entrando en consultarDireccionamientosCompletarDemanda");						
					}
					aInfoDir = (ArrayList) fachada.consultarDireccionamientosCompletarDemanda(tipoDocumento, numeroDocumento, letraDocumento, oSesionUsuario);
					if(aInfoDir!=null && !aInfoDir.isEmpty()){
						if(myLog.isDebugEnabled()){
							myLog.debug("aInfoDir"+aInfoDir);
						}
						Fecha oFechaActual = new Fecha();
						for(int i = 0; i < aInfoDir.size(); i++){
							oInfoDir = (InfoDir) aInfoDir.get(i);
							String entGesCita = (String)oInfoDir.get("CAM_DIR_ID_ETG_CIT");
							String estCita = (String)oInfoDir.get("CAM_DIR_EST_CIT");
							//Obtenemos el parámetro del plazo
							int iPlazo =  Integer.parseInt(oSesionUsuario.getValor("DMD_PLA_CAD_CIT"));
							Fecha oFecCita = new Fecha((String)oInfoDir.get("CAM_DIR_FEC_CIT"));
							if(myLog.isDebugEnabled()){
								myLog.debug("entGesCita:"+entGesCita);						
							}
							if(myLog.isDebugEnabled()){
								myLog.debug("fecCita"+oFecCita);						
							}
							if(myLog.isDebugEnabled()){
								myLog.debug("estCita:"+estCita);						
							}
							if(myLog.isDebugEnabled()){
									myLog.debug("oFechaActual"+oFechaActual);
							}
							// Only citas belonging to the session's EG with a date and a status
							// can grant permission; any other cita is skipped.
							if(entGesCita != null && entGesCita.equals(idEG) && oFecCita != null && estCita != null){
								if(estCita.equals("1") && oFecCita.comparaFechas(oFechaActual, false) != -1){
									if(myLog.isDebugEnabled()){
										myLog.debug("La fecha de la cita es posterior o igual a la actual y el estado cita es pendiente");
									}
									egModifica = true;
									// The first qualifying cita settles the result, so the
									// remaining citas are not examined.
									break;
								}
								// sumaDias changes oFecCita in place, so the pending check above
								// must run first and compare the unshifted date. Example: a cita
								// on day 10 with a plazo of 5 is compared here as day 15, so a
								// status "2" cita is accepted while today is not past day 15.
								oFecCita.sumaDias(iPlazo);
								if(myLog.isDebugEnabled()){
									myLog.debug("Fecha Plazo"+oFecCita);
								}
								if(myLog.isDebugEnabled()){
									myLog.debug("Compara cita y actual :"+oFecCita.comparaFechas(oFechaActual, false));
								}
								if(estCita.equals("2") && oFecCita.comparaFechas(oFechaActual, false) != -1){
									if(myLog.isDebugEnabled()){
										myLog.debug("La fecha de la cita + plzo es posterior o igual a la actual y el estado de la cita es realizada");
									}
									egModifica = true;
									break;
								}
							}
						}
					}
					else{
						if(myLog.isDebugEnabled()){
							myLog.debug("aInfoDir es null");
						}
					}
				}catch (Exception e ) {
					myLog.error("comprobarSiEGModifica(InterfaceSesionUsuario oSesionUsuario," +
							"InfoPfs infoPfs, String sParamDir)" +
							". Excepción." +
							"\n infoPfs:"+infoPfs +
							"\n sParamDir:"+sParamDir +
							"\n idEG:"+idEG +
							"\n tipoEg:"+tipoEg, e);
					egModifica = false;
					throw e;
				}
				finally {
					// The façade is released after the lookup, whether it succeeds or throws. The
					// direct-entry branches never use it.
					if(fachada != null) {fachada.remove();}
				}
			}
		}
		else{
			egModifica = true;
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("Fin: comprobarSiEGModifica");													
		}
		return egModifica;
	}
	
	/**
	 * Comprueba si la EG del usuario puede modificar la demanda cuando esta es perceptora de prestaciones.
	 * La comprobacion solo se realiza si el parametro DMD_MOD_DMD_PER_UAG_INS_ADS vale S; en otro caso se permite.
	 * Si la demanda es perceptora, solo puede modificarla la EG en la que esta inscrita/adscrita.
	 * @param oSesionUsuario
	 * @param infoDem
	 * @return true si la EG puede modificar perceptor
	 * @throws Exception
	 */
	public boolean comprobarSiEGModificaPerceptor(InterfaceSesionUsuario oSesionUsuario, InfoDem infoDem) throws Exception{
		if(myLog.isDebugEnabled()){
			myLog.debug("Inicio: comprobarSiEGModificaPerceptor");
		}
		boolean egModificaPerceptor = false;
		//Comprobamos si el centro o el origen del centro es el mismo que tiene la demanda inscrita/adscrita
		String modDmdPer = oSesionUsuario.getValor("DMD_MOD_DMD_PER_UAG_INS_ADS");
		String entGes = oSesionUsuario.getIdEntidadGestora();
		if(myLog.isDebugEnabled()){
			myLog.debug("modDmdPer:"+modDmdPer+" entGes:"+entGes);
		}
		// Any value other than "S", in any case, including null, skips the check and allows the
		// change.
		if(modDmdPer!=null && modDmdPer.equalsIgnoreCase("S")){
			//Si la demanda no es perceptora se permite; si lo es, solo desde la EG de inscripcion/adscripcion
			if(!infoDem.esPerceptorPrestaciones()){
				if(myLog.isDebugEnabled()){
					myLog.debug("No es perceptor de prestaciones");
				}
				egModificaPerceptor = true;
			}
			else{
				if(myLog.isDebugEnabled()){
					myLog.debug("Es perceptor de prestaciones");
				}
				if(myLog.isDebugEnabled()){
					myLog.debug("EntGes Dem:"+infoDem.get("CAM_DEM_ID_ENT_GES_IA"));
				}
				// The comparison ignores case. A null session EG, or a demand without
				// CAM_DEM_ID_ENT_GES_IA, leaves the result false.
				if(entGes!=null && entGes.equalsIgnoreCase((String)infoDem.get("CAM_DEM_ID_ENT_GES_IA"))){
					if(myLog.isDebugEnabled()){
						myLog.debug("Es perceptor de prestaciones y la EG que realiza el proceso es de inscripción/adscripción");
					}
					egModificaPerceptor = true;
				}
			}
		} 
		else{
			egModificaPerceptor = true;
		}
		if(myLog.isDebugEnabled()){
			myLog.debug("Fin: comprobarSiEGModificaPerceptor");
		}
		return egModificaPerceptor;
	}
	
	/**
	 * Añade a los intervalos la situacion actual de la demanda (ERE, o situacion administrativa y laboral)
	 * que cae dentro del periodo indicado.
	 */
	private TreeMap incluirDemandaActualPerDes(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoDem oInfoDemDatos, TreeMap trIntervalos, Fecha oFecIni, Fecha oFecFin)  throws Exception{
		// The work is done on a copy, so the caller's map is left unchanged. The values are shared
		// with the original.
		TreeMap trInt = new TreeMap(trIntervalos);
		
		if(myLog.isDebugEnabled()){
			myLog.debug("oInfoDemDatos"+oInfoDemDatos);
		}
		// With null or empty demand data, the copy is returned with no entries added.
		if(oInfoDemDatos!=null && !oInfoDemDatos.isEmpty()){
			if(myLog.isDebugEnabled()){
				myLog.debug("Incluimos la situacion actual de la demanda");
			}		
			try{
				String tipDoc = (String)oInfoDemDatos.get("CAM_PFS_TIP_DOC");
				String numDoc = (String)oInfoDemDatos.get("CAM_PFS_NUM_DOC");
				String letDoc = (String)oInfoDemDatos.get("CAM_PFS_LET_DOC");
				
				EJBFachadaDemanda ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
				InfoDem oInfoDemDatosT = ejbFachadaDem.consultarDemBasica(tipDoc, numDoc, letDoc, oSesionUsuario, oInfoProceso.getModulo(), oInfoProceso.getProceso());
				// The queried demand replaces the given data only when it is non-empty. Errors it
				// carries are only logged, and an empty result keeps the data that was passed in.
				if(oInfoDemDatosT!=null && !oInfoDemDatosT.isEmpty()){
					if(!oInfoDemDatosT.getErrores().isEmpty()){
						myLog.warn("Errores al consultar en Local"+oInfoDemDatosT.getErrores());
					}
					//Se toman los datos de la consulta: situación administrativa y laboral
					oInfoDemDatos = oInfoDemDatosT;
				}
			}catch (Exception e ) {
				myLog.error("incluirDemandaActualPerDes(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoDem oInfoDemDatos, TreeMap trIntervalos, Fecha oFecIni, Fecha oFecFin)" +
						". Excepción." +
						"\n oInfoDemDatos:"+oInfoDemDatos, e);
					throw e;
			}		
			if(myLog.isDebugEnabled()){
				myLog.debug("oInfoDemDatos (completo)"+oInfoDemDatos);
			}				
			HashMap hHistTemp = new HashMap(), hHistRes = new HashMap();
	
			//ERE	
			String fecIniEre = (String)oInfoDemDatos.get("CAM_DEM_FEC_INI_ERE");
			if(fecIniEre!=null){
				Fecha fecIniEreF = new Fecha(fecIniEre);
				String fecFinEre = (String)oInfoDemDatos.get("CAM_DEM_FEC_FIN_ERE");
				Fecha fecFinEreF = null;
				if(fecFinEre!=null){
					fecFinEreF = new Fecha(fecFinEre);
				}
				// An ERE is taken only when it has no end date or its end is not before its start,
				// and when its start or end falls inside oFecIni..oFecFin, or it is open-ended.
				if((fecFinEreF==null || (fecIniEreF!=null && fecFinEreF!=null && fecFinEreF.comparaFechas(fecIniEreF, false)>-1)) && 
					((fecIniEreF.comparaFechas(oFecIni, false)>=0 && fecIniEreF.comparaFechas(oFecFin, false)<=0) ||
						(fecFinEreF!=null && fecFinEreF.comparaFechas(oFecIni, false)>=0 && fecFinEreF.comparaFechas(oFecFin, false)<=0) || 
						(fecFinEreF==null && fecIniEreF.comparaFechas(oFecIni, false)<=0) ||
						(fecFinEreF==null && fecIniEreF.comparaFechas(oFecIni, false)>=0 && fecIniEreF.comparaFechas(oFecFin, false)<=0))){
					hHistTemp = new HashMap();
					hHistTemp.put("CAM_DEM_HIS_PER_ERE_TIP", null);
					hHistTemp.put("CAM_DEM_HIS_PER_ERE_FEC_INI", fecIniEre);
					hHistTemp.put("CAM_DEM_HIS_PER_ERE_FEC_FIN", fecFinEre);						
					// hHistRes is reused for every entry, so each put stores a deep clone;
					// otherwise changing "tipo" and "fecha" afterwards would also change entries
					// already stored in trInt.
					hHistRes.put("historial", DeepClone.clone(hHistTemp));
					hHistRes.put("tipo","ERE_INI");
					hHistRes.put("fecha", new Fecha(fecIniEre));
					trInt.put(montaClaveTreeMapFecha(new Fecha(fecIniEre), "ERE"), DeepClone.clone(hHistRes));
					hHistRes.put("tipo","ERE_FIN");
					if(fecFinEre==null || (new Fecha(fecFinEre)).comparaFechas(new Fecha(), false)>=1){
						hHistRes.put("fecha", oFecFin);
					}
					else{
						hHistRes.put("fecha", new Fecha(fecFinEre));
					}
					// The closing entry is always keyed at oFecFin. Its "fecha" is oFecFin when
					// the ERE has no end or ends after today, and the real end date otherwise.
					trInt.put(montaClaveTreeMapFecha(oFecFin, "ERE"), DeepClone.clone(hHistRes));
				}
			}
			else{//SOLO DATOS NO ERE
				//SIT ADM
				String codSitAdm = (String)oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT");
				String fecIniSitAdm = (String)oInfoDemDatos.get("CAM_DEM_FEC_INI_SAD");
				Fecha fecIniSitAdmF = new Fecha(fecIniSitAdm);
				String fecReaCauSitAdm = (String)oInfoDemDatos.get("CAM_DEM_FEC_REA_CAU_SAD");
				Fecha fecReaCauSitAdmF = new Fecha(fecReaCauSitAdm);
				String cauSitAdm = null, fecIniCauSitAdm = null, fecFinSus = null;
				String uagCapSit = null, entGesCapSit = null, idEntGesCapSit = null;
				String sFecTemp = null;
				// Code "A" is dated by CAM_DEM_FEC_REA_CAU_SAD, while "B" and "S" are dated by
				// CAM_DEM_FEC_INI_SAD. In this branch the date lies inside oFecIni..oFecFin and is
				// used unchanged.
				if((codSitAdm!=null && codSitAdm.equals("A") &&			
				    (fecReaCauSitAdmF!=null && fecReaCauSitAdmF.comparaFechas(oFecIni, false)>=0 && fecReaCauSitAdmF.comparaFechas(oFecFin, false)<=0)
				    ) ||
				    (codSitAdm!=null && (codSitAdm.equals("B") || codSitAdm.equals("S")) &&			
					    (fecIniSitAdmF!=null && fecIniSitAdmF.comparaFechas(oFecIni, false)>=0 && fecIniSitAdmF.comparaFechas(oFecFin, false)<=0)								
					)
				   ){
					cauSitAdm = (String)oInfoDemDatos.get("CAM_DEM_CAU_SIT_ACT");
					fecIniCauSitAdm = (String)oInfoDemDatos.get("CAM_DEM_FEC_INI_CAU_SAD");
					fecFinSus = (String)oInfoDemDatos.get("CAM_DEM_FEC_FIN_SUS");
					uagCapSit = (String)oInfoDemDatos.get("CAM_DEM_UAG_CAP_SIT");
					entGesCapSit = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_CAP_SIT");
					idEntGesCapSit = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_CAP_SIT");
					hHistTemp = new HashMap();
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_COD_SIT", codSitAdm);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_CAU_SIT", cauSitAdm);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_INI", fecIniSitAdm);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU", fecIniCauSitAdm);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", fecReaCauSitAdm);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_FIN_SUS", fecFinSus);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_UAG_CAP_SIT", uagCapSit);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_ENT_GES_CAP_SIT", entGesCapSit);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_ID_ENT_GES_CAP_SIT", idEntGesCapSit);
					hHistRes.put("historial", DeepClone.clone(hHistTemp));
					hHistRes.put("tipo",codSitAdm);
					sFecTemp = (String)hHistTemp.get("CAM_DEM_HIS_SIT_ADM_FEC_INI");
					if(codSitAdm.equals("A")){
						sFecTemp = (String)hHistTemp.get("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU");
					}
					hHistRes.put("fecha", new Fecha(sFecTemp));				
					trInt.put(montaClaveTreeMapFecha(new Fecha(sFecTemp), "SITADM"), DeepClone.clone(hHistRes));
				}
				else if((codSitAdm!=null && codSitAdm.equals("A") &&						
					    (fecReaCauSitAdmF!=null && fecReaCauSitAdmF.comparaFechas(oFecIni, false)<0)
					    ) ||
					    (codSitAdm!=null && (codSitAdm.equals("B") || codSitAdm.equals("S")) &&			
							    (fecIniSitAdmF!=null && fecIniSitAdmF.comparaFechas(oFecIni, false)<0)								
						)
					   ){
					cauSitAdm = (String)oInfoDemDatos.get("CAM_DEM_CAU_SIT_ACT");
					fecIniCauSitAdm = (String)oInfoDemDatos.get("CAM_DEM_FEC_INI_CAU_SAD");
					fecFinSus = (String)oInfoDemDatos.get("CAM_DEM_FEC_FIN_SUS");
					uagCapSit = (String)oInfoDemDatos.get("CAM_DEM_UAG_CAP_SIT");
					entGesCapSit = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_CAP_SIT");
					idEntGesCapSit = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_CAP_SIT");
					hHistTemp = new HashMap();
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_COD_SIT", codSitAdm);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_CAU_SIT", cauSitAdm);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_INI", fecIniSitAdm);					
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", fecReaCauSitAdm);
					if(codSitAdm.equals("A")){
						hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", oFecIni.toString());
					}
					else{
						hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_INI", oFecIni.toString());
					}
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU", fecIniCauSitAdm);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_FIN_SUS", fecFinSus);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_UAG_CAP_SIT", uagCapSit);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_ENT_GES_CAP_SIT", entGesCapSit);
					hHistTemp.put("CAM_DEM_HIS_SIT_ADM_ID_ENT_GES_CAP_SIT", idEntGesCapSit);
					hHistRes.put("historial", DeepClone.clone(hHistTemp));
					hHistRes.put("tipo",codSitAdm);
					sFecTemp = (String)hHistTemp.get("CAM_DEM_HIS_SIT_ADM_FEC_INI");
					if(codSitAdm.equals("A")){
						sFecTemp = (String)hHistTemp.get("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU");
					}
					hHistRes.put("fecha", new Fecha(sFecTemp));				
					trInt.put(montaClaveTreeMapFecha(new Fecha(sFecTemp), "SITADM"), DeepClone.clone(hHistRes));
				}
				//SIT LAB					
				String codSitLab = null;
				String fecIniSitLab = (String)oInfoDemDatos.get("CAM_DEM_FEC_INI_SIT_LAB");
				Fecha fecIniSitLabF = new Fecha(fecIniSitLab);
				if(fecIniSitLabF!=null && fecIniSitLabF.comparaFechas(oFecIni, false)>=0 && fecIniSitLabF.comparaFechas(oFecFin, false)<=0){
					codSitLab = (String)oInfoDemDatos.get("CAM_DEM_COD_SIT_LAB_ACT");
					hHistTemp = new HashMap();
					hHistTemp.put("CAM_DEM_HIS_SIT_LAB_COD", codSitLab);
					hHistTemp.put("CAM_DEM_HIS_SIT_LAB_FEC_INI", fecIniSitLab);				
					hHistRes.put("historial", DeepClone.clone(hHistTemp));
					hHistRes.put("tipo",codSitLab);
					hHistRes.put("fecha", new Fecha(fecIniSitLab));	
					trInt.put(montaClaveTreeMapFecha(new Fecha(fecIniSitLab), "SITLAB"), DeepClone.clone(hHistRes));
				}	
				else if(fecIniSitLabF!=null && fecIniSitLabF.comparaFechas(oFecIni, false)<0){
					codSitLab = (String)oInfoDemDatos.get("CAM_DEM_COD_SIT_LAB_ACT");
					hHistTemp = new HashMap();
					hHistTemp.put("CAM_DEM_HIS_SIT_LAB_COD", codSitLab);
					hHistTemp.put("CAM_DEM_HIS_SIT_LAB_FEC_INI", oFecIni.toString());				
					hHistRes.put("historial", DeepClone.clone(hHistTemp));
					hHistRes.put("tipo",codSitLab);
					hHistRes.put("fecha", oFecIni);	
					trInt.put(montaClaveTreeMapFecha(oFecIni, "SITLAB"), DeepClone.clone(hHistRes));
				}
			}
		}	
		return trInt;
	}
}

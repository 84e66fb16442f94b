package net.zalritra.reglas.dem;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.UtilesInfo;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

public class UtilesServidorDem {
	static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());
	/**
	 * Applies the end of a benefit to infoDemNew, comparing against the state in oInfoDem. Returns
	 * RESULTADO "Baja Prestacion" on success and "Error" on any failure. bOutBound picks how oInfo
	 * is cast; modulo and proceso stay null when it is false. Several situation changes can run in
	 * one call, each seeing what the previous ones left in infoDemNew.
	 */
	private HashMap bajaPrestacion(Object oInfo, boolean bOutBound , InterfaceSesionUsuario oSesionUsuario, Object oSessionContext,InfoDem oInfoDem, InfoDem infoDemNew, Map mDatosPrestacion, Map mDatosERE,	String sUAG, String sEntiGest, Integer iTipoActERE, Integer iTipoActPres, String sActEconom) {
		HashMap hHashRetorno=new HashMap();
		InterfaceInfoProceso oInfoProceso=null;
		InfoComunicaciones oInfoCom=null;
		String modulo=null;
		String proceso=null;
		if (bOutBound){
			 oInfoProceso = (InterfaceInfoProceso)oInfo;
			 modulo =  oInfoProceso.getModulo();
			 proceso =  oInfoProceso.getProceso();
		}else{
			 oInfoCom = (InfoComunicaciones)oInfo;	
		}
		if (myLog.isDebugEnabled()) myLog.debug("oInfoProceso"+oInfoProceso);
		if (myLog.isDebugEnabled()) myLog.debug("oInfoCom"+oInfoCom);

		try {
			String causaAltaPres = (String)mDatosPrestacion.get("CAM_DEM_CAU_ALT_PRS"); 
			String fechaIniPres = (String)mDatosPrestacion.get("CAM_DEM_FEC_INI_PRS");
			String causaBaja = (String)mDatosPrestacion.get("CAM_DEM_CAU_BAJ_PRS");
			String causaBajaDem = (String)oInfoDem.get("CAM_DEM_CAU_BAJ_PRS");
			String fechaFinPres = (String)mDatosPrestacion.get("CAM_DEM_FEC_FIN_PRS");
			String tipoERE = (String)mDatosERE.get("CAM_DEM_TIP_ERE");
			String fechaIniERE = (String)mDatosERE.get("CAM_DEM_FEC_INI_ERE");
			String fechaFinERE = (String)mDatosERE.get("CAM_DEM_FEC_FIN_ERE");
			String fechaFinPresDem = (String)oInfoDem.get("CAM_DEM_FEC_FIN_PRS");
			// sitDem and causaSitDem are read once, before any change below, so every later check
			// sees the situation as it was on entry and not the one set by an earlier branch.
			String sitDem = (String)infoDemNew.get("CAM_DEM_COD_SIT_ACT");
			String causaSitDem = (String)infoDemNew.get("CAM_DEM_CAU_SIT_ACT");
			String baseReg = (String)mDatosPrestacion.get("CAM_DEM_BAS_REG");
			int tipoActPres = iTipoActPres.intValue();
			int tipoActERE = iTipoActERE.intValue();
			UtilesDem oUtilesDem = new UtilesDem();
			
			if (tipoActPres==2 && !bOutBound){
				// A null CAM_DEM_COD_SIT_LAB_ACT throws here, and the catch turns that into
				// "Error".
				if ((oUtilesDem.bajaCapitalizacion(causaBaja) || oUtilesDem.bajaColocacion(causaBaja)) && !((oInfoDem.get("CAM_DEM_COD_SIT_LAB_ACT").toString()).equalsIgnoreCase("01"))){
					infoDemNew.put("CAM_DEM_COD_SIT_LAB_ACT","01");
					infoDemNew.put("CAM_DEM_FEC_INI_SIT_LAB",new Fecha().fechaAString());							
					String sAct = (String) oInfoDem.get("CAM_DEM_ACT_ECO_TRA");
					// The incoming activity is only copied when the stored one is null, a single
					// blank or "00", and when it does not begin with a blank.
					if (sAct==null || sAct.equals(" ") || sAct.equalsIgnoreCase("00")){
						 if (sActEconom!=null && !sActEconom.startsWith(" ")){
						 	infoDemNew.put("CAM_DEM_ACT_ECO_TRA",sActEconom);
						 }
					}
				}
			}

			// These fields are always copied, even as null, so infoDemNew ends with the values of
			// the benefit and ERE maps whatever it held before.
			infoDemNew.put("CAM_DEM_CAU_ALT_PRS",causaAltaPres);
			infoDemNew.put("CAM_DEM_FEC_INI_PRS",fechaIniPres);
			infoDemNew.put("CAM_DEM_FEC_FIN_PRS",fechaFinPres);
			infoDemNew.put("CAM_DEM_CAU_BAJ_PRS",causaBaja);
			infoDemNew.put("CAM_DEM_FEC_FIN_PRS",fechaFinPres);
			infoDemNew.put("CAM_DEM_BAS_REG",baseReg);
			infoDemNew.put("CAM_DEM_TIP_ERE",tipoERE);
			infoDemNew.put("CAM_DEM_FEC_INI_ERE",fechaIniERE);
			infoDemNew.put("CAM_DEM_FEC_FIN_ERE",fechaFinERE);
			infoDemNew.put("CAM_DEM_FEC_FIN_ERE",fechaFinERE);
			infoDemNew.put("CAM_IND_HIS_ERO","S");
			

			// Rows of colectivos are never removed here; the matching row gets its state changed
			// to "2", and new rows are added with state "3".
			if (oUtilesDem.bajaExportacionPrestacionUE(causaBaja)){
				if (UtilesInfo.contieneValor (oInfoDem, "97", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP")){
					UtilesInfo.cambiarEstadoFilaHija(UtilesInfo.buscaRegistro(infoDemNew.getColectivosEspeciales(),"CAM_DEM_COD_COL_ESP","97"),"2");	
					// Checked on infoDemNew, not oInfoDem, so an 07 row added earlier in the same
					// request is not duplicated.
					if (!UtilesInfo.contieneValor (infoDemNew, "07", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP")){
						List colectivos = infoDemNew.getColectivosEspeciales();
						HashMap hColEsp = new HashMap();
						hColEsp.put("CAM_DEM_COD_COL_ESP","07");
						hColEsp.put("CAM_DEM_FEC_COL_ESP",new Fecha().fechaAString());
						hColEsp.put("CAM_ESTADO","3");
						colectivos.add(hColEsp);
						infoDemNew.setColectivosEspeciales(colectivos);
					}
				}
			}else{
				if (UtilesInfo.contieneValor (oInfoDem, "97", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP")){
					UtilesInfo.cambiarEstadoFilaHija(UtilesInfo.buscaRegistro(infoDemNew.getColectivosEspeciales(),"CAM_DEM_COD_COL_ESP","97"),"2");	
				}
			}
			if (UtilesInfo.contieneValor (oInfoDem, "03", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP")){
				UtilesInfo.cambiarEstadoFilaHija(UtilesInfo.buscaRegistro(infoDemNew.getColectivosEspeciales(),"CAM_DEM_COD_COL_ESP","03"),"2");	
			}
			
			if (UtilesInfo.contieneValor (oInfoDem, "16", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP")){
				if (myLog.isDebugEnabled()) myLog.debug("UtilesServidorDem:bajaPrestacion Borramos el colectivo especial trabajador perceptor a tiempo parcial");
				UtilesInfo.cambiarEstadoFilaHija(UtilesInfo.buscaRegistro(infoDemNew.getColectivosEspeciales(),"CAM_DEM_COD_COL_ESP","16"),"2");	
			}
			
			// Situation changes below run only for inbound calls.
			if (!bOutBound){
				// With no cause of leaving, all cause-driven changes are skipped.
				if (causaBaja!=null){
					if (causaBaja.equalsIgnoreCase("005") && !UtilesInfo.contieneValor(infoDemNew, "04", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP")){
						List colectivos = infoDemNew.getColectivosEspeciales();
						HashMap hColEsp = new HashMap();
						hColEsp.put("CAM_DEM_COD_COL_ESP","04");
						hColEsp.put("CAM_DEM_FEC_COL_ESP", new Fecha().fechaAString() );
						hColEsp.put("CAM_ESTADO","3");
						colectivos.add(hColEsp);
						infoDemNew.setColectivosEspeciales(colectivos);
					}
					if (causaBaja.equalsIgnoreCase("110") ||
							(causaBaja.equalsIgnoreCase("009"))){
						infoDemNew.put("CAM_DEM_COD_SIT_ACT","S");
						if (causaBaja.equalsIgnoreCase("110")){
							infoDemNew.put("CAM_DEM_CAU_SIT_ACT","031");
						}else{
							infoDemNew.put("CAM_DEM_CAU_SIT_ACT","030");
						}
						// CAM_DEM_FEC_INI_SAD is only reset when the demand was in situation "A"
						// on entry.
						if (sitDem.equalsIgnoreCase("A")){
							infoDemNew.put("CAM_DEM_FEC_INI_SAD",new Fecha().fechaAString());
						}	
						
						infoDemNew.put("CAM_DEM_FEC_INI_CAU_SAD",new Fecha().fechaAString());
						// The reactivation date is the day after the benefit end, e.g. an end on
						// the 31st gives the 1st of the next month.
						Fecha fecFinPres = new Fecha(fechaFinPres);
						fecFinPres.sumaDias(1);
						infoDemNew.put("CAM_DEM_FEC_REA_CAU_SAD",fecFinPres.fechaAString());														

						// calculoFechaSuspension reads CAM_DEM_CAU_SIT_ACT and
						// CAM_DEM_FEC_REA_CAU_SAD back from infoDemNew, so those puts must stay
						// before this call.
						String fechaSusp = UtilesDem.calculoFechaSuspension(oSesionUsuario, sitDem, causaSitDem, (String)oInfoDem.get("CAM_DEM_FEC_FIN_SUS"), "S", (String)infoDemNew.get("CAM_DEM_CAU_SIT_ACT"), (String)infoDemNew.get("CAM_DEM_FEC_REA_CAU_SAD"), (String)infoDemNew.get("CAM_DEM_FEC_FIN_PRS"), null);
						infoDemNew.put("CAM_DEM_FEC_FIN_SUS",fechaSusp);

						infoDemNew.put("CAM_DEM_UAG_CAP_SIT",sUAG);
						infoDemNew.put("CAM_DEM_ID_ENT_GES_CAP_SIT",sEntiGest);
						// A non-zero RESULTADO stops at once with "Error"; values already put into
						// infoDemNew stay there and the later branches are skipped.
						Map hResultado = cambiarSituacionAdministrativa(oInfo, bOutBound, oSesionUsuario, oSessionContext,
												oInfoDem, infoDemNew);
						int resultado = ((Integer)hResultado.get("RESULTADO")).intValue();
						if(resultado != 0){
							hHashRetorno.put("RESULTADO","Error");
							return hHashRetorno;
						}														
					}

					// Causes 110 and 009 are excluded because sitDem still holds the entry value;
					// without the exclusion this branch would overwrite the suspension just set
					// for them.
					if (sitDem.equalsIgnoreCase("S") && causaSitDem.equalsIgnoreCase("625")
							&& !(oUtilesDem.bajaSancion(causaBaja)) && !causaBaja.equalsIgnoreCase("110") && !causaBaja.equalsIgnoreCase("009") &&
							!oUtilesDem.bajaExportacionPrestacionUE(causaBaja)){					
						infoDemNew.put("CAM_DEM_COD_SIT_ACT","A");
						infoDemNew.put("CAM_DEM_CAU_SIT_ACT","707");
						infoDemNew.put("CAM_DEM_FEC_INI_SAD",new Fecha().fechaAString());
						infoDemNew.put("CAM_DEM_FEC_INI_CAU_SAD",new Fecha().fechaAString());							
						Fecha fecFinPres = new Fecha(fechaFinPres);
						fecFinPres.sumaDias(1);
						infoDemNew.put("CAM_DEM_FEC_REA_CAU_SAD",fecFinPres.fechaAString());
						infoDemNew.put("CAM_DEM_FEC_FIN_SUS",null);
						infoDemNew.put("CAM_DEM_UAG_CAP_SIT",sUAG);
						infoDemNew.put("CAM_DEM_ID_ENT_GES_CAP_SIT",sEntiGest);

						Map hResultado = cambiarSituacionAdministrativa(oInfo, bOutBound, oSesionUsuario, oSessionContext, oInfoDem, infoDemNew);

						int resultado = ((Integer)hResultado.get("RESULTADO")).intValue();
						if(resultado != 0){
							hHashRetorno.put("RESULTADO","Error");
							return hHashRetorno;
						}
					}

					if (oUtilesDem.bajaExportacionPrestacionUE(causaBaja) 
							&& !UtilesInfo.contieneValor(oInfoDem, "97", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP")
							&& !UtilesInfo.contieneValor(oInfoDem, "07", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP")){					
						
						infoDemNew.put("CAM_DEM_COD_SIT_ACT","B");
						infoDemNew.put("CAM_DEM_CAU_SIT_ACT","102");
						infoDemNew.put("CAM_DEM_FEC_INI_SAD",new Fecha().fechaAString());
						infoDemNew.put("CAM_DEM_FEC_INI_CAU_SAD",new Fecha().fechaAString());
						// Unlike the 110/009 and 625 branches, no day is added here: the
						// reactivation date is the benefit end date itself.
						Fecha fecFinPres = new Fecha(fechaFinPres);
						infoDemNew.put("CAM_DEM_FEC_REA_CAU_SAD",fecFinPres.fechaAString());
						infoDemNew.put("CAM_DEM_FEC_FIN_SUS",null);
						infoDemNew.put("CAM_DEM_UAG_CAP_SIT",sUAG);
						infoDemNew.put("CAM_DEM_ID_ENT_GES_CAP_SIT",sEntiGest);

						Map hResultado = cambiarSituacionAdministrativa(oInfo, bOutBound, oSesionUsuario, oSessionContext, oInfoDem, infoDemNew);
						int resultado = ((Integer)hResultado.get("RESULTADO")).intValue();
						if(resultado != 0){
							hHashRetorno.put("RESULTADO","Error");
							return hHashRetorno;
						}		
					}
				}
				// This check sits outside the causaBaja null test, so it also runs when no cause
				// of leaving came in.
				if (sitDem.equalsIgnoreCase("S") && causaSitDem.equalsIgnoreCase("108") && tipoActPres==2){

					infoDemNew.put("CAM_DEM_COD_SIT_ACT","B");
					infoDemNew.put("CAM_DEM_CAU_SIT_ACT","109");
					infoDemNew.put("CAM_DEM_FEC_INI_SAD",new Fecha().fechaAString());
					infoDemNew.put("CAM_DEM_FEC_INI_CAU_SAD",new Fecha().fechaAString());
					Fecha fecFinPres = new Fecha(fechaFinPres);
					infoDemNew.put("CAM_DEM_FEC_REA_CAU_SAD",fecFinPres.fechaAString());
					infoDemNew.put("CAM_DEM_FEC_FIN_SUS",null);
					infoDemNew.put("CAM_DEM_UAG_CAP_SIT",sUAG);
					infoDemNew.put("CAM_DEM_ID_ENT_GES_CAP_SIT",sUAG);

					Map hResultado = cambiarSituacionAdministrativa(oInfo, bOutBound, oSesionUsuario, oSessionContext, oInfoDem, infoDemNew);
					int resultado = ((Integer)hResultado.get("RESULTADO")).intValue();
					if(resultado != 0){
						hHashRetorno.put("RESULTADO","Error");
						return hHashRetorno;
					}		
				}
				if (oUtilesDem.bajaSancion(causaBaja)){
					

					EJBFachadaDemanda ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
					Fecha fecFinPres = new Fecha(fechaFinPres);
					List histSitAdm = ejbFachadaDem.consultarHistorialSitAdministrativa((String)oInfoDem.get("CAM_PFS_TIP_DOC"), (String)oInfoDem.get("CAM_PFS_NUM_DOC"), (String)oInfoDem.get("CAM_PFS_LET_DOC"), fechaFinPres , null , oSesionUsuario,modulo,proceso);
					// Se busca en el historial una causa 077 ya registrada para no repetir el cambio de situación
					boolean cambio = true;
					if (histSitAdm!=null){
						for (int i=0 ; i<histSitAdm.size() ; i++){
							Map hSitAdm = (Map) histSitAdm.get(i);
							String causa = (String) hSitAdm.get("CAM_DEM_HIS_SIT_ADM_CAU_SIT");
							if (causa!=null && causa.equalsIgnoreCase("077")){
								String fechaCausa = (String) hSitAdm.get("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU");
								if (fechaCausa!=null){
									Fecha fFechaCausa = new Fecha(fechaCausa);
									// An existing 077 entry for which comparaFechas returns less
									// than 1 blocks a second 077 change; entries with no date are
									// ignored.
									if (fecFinPres.comparaFechas(fFechaCausa,false)<1){
										cambio = false;
										break;
									}
								}
							}
						}
					}
					Fecha fFechaFinPresDem = new Fecha(fechaFinPresDem);
					if (cambio){
						infoDemNew.put("CAM_DEM_COD_SIT_ACT","B");
						infoDemNew.put("CAM_DEM_CAU_SIT_ACT","077");
	 					infoDemNew.put("CAM_DEM_FEC_INI_SAD",new Fecha().fechaAString());
						infoDemNew.put("CAM_DEM_FEC_INI_CAU_SAD",new Fecha().fechaAString());
						infoDemNew.put("CAM_DEM_FEC_REA_CAU_SAD",fecFinPres.fechaAString());
						infoDemNew.put("CAM_DEM_FEC_FIN_SUS",null);
						infoDemNew.put("CAM_DEM_UAG_CAP_SIT",sUAG);
						infoDemNew.put("CAM_DEM_ID_ENT_GES_CAP_SIT",sEntiGest);

						Map hResultado = cambiarSituacionAdministrativa(oInfo, bOutBound, oSesionUsuario, oSessionContext, oInfoDem, infoDemNew);
						int resultado = ((Integer)hResultado.get("RESULTADO")).intValue();
						if(resultado != 0){
							hHashRetorno.put("RESULTADO","Error");
							return hHashRetorno;
						}		
					}
				}
				// Same rule as the tipoActPres == 2 block above, here for every inbound call, but
				// without touching the activity.
				if ((oUtilesDem.bajaCapitalizacion(causaBaja) || oUtilesDem.bajaColocacion(causaBaja)) && !((oInfoDem.get("CAM_DEM_COD_SIT_LAB_ACT").toString()).equalsIgnoreCase("01"))){
					infoDemNew.put("CAM_DEM_COD_SIT_LAB_ACT","01");
					infoDemNew.put("CAM_DEM_FEC_INI_SIT_LAB",new Fecha().fechaAString());										
				}
			}

		} catch (Exception e) {			
			myLog.error("bajaPrestacion(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem oInfoDem," +
					"InfoDem infoDemNew, Map mDatosPrestacion, Map mDatosERE, String sUAG, String sEntiGest, Integer iTipoActERE, Integer iTipoActPres). Excepción.\n oInfoDem:"+oInfoDem+"\n infoDemNew:"+infoDemNew+"\n mDatosPrestacion:"+mDatosPrestacion+"\n mDatosERE:"+mDatosERE+"\n sUAG:"+sUAG+"\n sEntiGest:"+sEntiGest+"\n iTipoActERE:"+iTipoActERE+"\n iTipoActPres:"+iTipoActPres, e);
			// Any exception, including parse failures of the date fields, ends with "Error" and
			// leaves infoDemNew partly updated.
			hHashRetorno.put("RESULTADO","Error");
			return hHashRetorno;
		}
		hHashRetorno.put("RESULTADO","Baja Prestacion");
		return hHashRetorno;	
	}
}

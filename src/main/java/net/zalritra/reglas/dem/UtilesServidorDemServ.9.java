package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javax.ejb.SessionContext;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Service-related helpers for demands. Each method works on the InfoDem and InfoSerRec maps passed
 * in and changes them in place.
 */
public class UtilesServidorDemServ {
	
    /**
     *  Logger
     */
	Logger myLog = Logger.getLogger(this.getClass());
    
    /**
     *  Método que vuelve a realizar los servicios cuando la demanda pasa del estado Baja a Alta 
     * (seguir operando con la Demanda como si no hubiera entrado en situcion Baja), 
     * igualmente se repercute la información cuando la demanda se da de esas situaciones.
     * @param oInfoProceso
     * @param oSesionUsuario
     * @param oSessionContext
     * @param infoDemAnt
     * @param infoDem
     * @param oInfoSerRec
     * @param indicadorAltaBaja si queremos dar de Alta indicadorAltaBaja="A" y si queremos dar de Baja indicadorAltaBaja="B"
     * @return
     * @throws Exception
     */
    public HashMap repercutirInformacionET(InterfaceInfoProceso oInfoProceso,InterfaceSesionUsuario oSesionUsuario, SessionContext oSessionContext,InfoDem infoDemAnt, InfoDem infoDem, InfoSerRec oInfoSerRec, String indicadorAltaBaja) throws Exception{
    	if (myLog.isDebugEnabled()){
        	myLog.debug("Inicio: repercutirInformacionET");
    	}
    	InfoError infoError=oInfoProceso.getMapaMsgErrores();
		String codSitAdm=(String)infoDem.get("CAM_DEM_COD_SIT_ACT");
		String codUag=oSesionUsuario.getCodigoUAGEntidadGestora();
		String cauSitAdmAnt=(String)infoDemAnt.get("CAM_DEM_CAU_SIT_ACT");
		String cauSitAdm=(String)infoDem.get("CAM_DEM_CAU_SIT_ACT");
		
		String viaFinanc = (String)infoDem.get("CAM_DEM_VIA_FIN_SER"); 
	    // Takes the last two characters of the financing route, so a 6-character value gives the
	    // characters at positions 4 and 5. A null route throws NullPointerException, and a route
	    // shorter than 2 characters throws StringIndexOutOfBoundsException.
	    String CAOrigen = viaFinanc.substring(viaFinanc.length() - 2);
	    
		HashMap hReaSer=new HashMap();
		HashMap hReper=new HashMap();
	    boolean peticionSEPEe=false;
        // Computed once, so every date field written below gets the same system date.
        Fecha fechaSis = new Fecha();
		String fechaSisS = fechaSis.fechaAString();
		
		//Comprobación de si la demanda tiene identificador CA
		UtilesDem utilesDem = new UtilesDem();
		boolean insCA = UtilesDem.esDemandaInscritaEnCA(infoDem, oSesionUsuario);
		
		// A demand without a CA identifier only gets the error ERDEM0224 recorded. Processing
		// still continues.
		if(!insCA) {//no lo tiene
			infoError.addError("CAM_ERR", "ERDEM0224");
		} 
		
			// A null indicator throws NullPointerException. A value other than "A" or "B" changes
			// nothing and returns the empty map.
			if (indicadorAltaBaja.equalsIgnoreCase("A")){
				//Se da de Alta, hay que realizar los servicios
					hReaSer=realizarRegistroServicioNoGestor(oInfoProceso,true,infoError,oSesionUsuario,oSessionContext,infoDem,oInfoSerRec,CAOrigen,peticionSEPEe,null);
					if (myLog.isDebugEnabled()){
			        	myLog.debug("hReaSer"+hReaSer);
			    	}
                	// codSitAdm was read before any put, so this block and the one at line 88
                	// never both run, even though this block sets the situation to "S".
                	if ((codSitAdm!=null) && (codSitAdm.equalsIgnoreCase("A"))){
                	    // Si la demanda esta en alta y seguira estándolo entonces 
                	    //sera responsable la otra agencia para la que tampoco tendrá 
                	    //sentido mantener fecha-inicio-cau.
                	    infoDem.put("CAM_DEM_COD_SIT_ACT","S");
                	    infoDem.put("CAM_DEM_FEC_INI_SAD",fechaSisS);
                	    infoDem.put("CAM_DEM_CAU_SIT_ACT","124");
                	    infoDem.put("CAM_DEM_FEC_INI_CAU_SAD",fechaSisS);
                	    infoDem.put("CAM_DEM_UAG_CAP_SIT",codUag);
                	}
                	if ((codSitAdm!=null) && (codSitAdm.equalsIgnoreCase("S"))){
                	    // Está de la segunda agencia y no ha pasado a ser
                	    // responsable de la demanda. Hay que dar de alta en responsabilidad de la oficina.
                	    infoDem.put("CAM_DEM_CAU_SIT_ACT","124");
                		// cauSitAdm was read before line 91 overwrote it. The cause start date is
                		// reset only when the cause differs between the previous and current
                		// demand. A null previous cause throws NullPointerException.
                		if (!cauSitAdmAnt.equals(cauSitAdm)) {
                			infoDem.put("CAM_DEM_FEC_INI_CAU_SAD",fechaSisS);
                		}
                	    infoDem.put("CAM_DEM_UAG_CAP_SIT",codUag);
                	    infoDem.put("CAM_DEM_ENT_GES_CAP_SIT","");
                	}
			}
			
			if (indicadorAltaBaja.equalsIgnoreCase("B")){
					 hReaSer=realizarRegistroServicio(oInfoProceso,infoError,oSesionUsuario,oSessionContext,infoDem,oInfoSerRec,CAOrigen,peticionSEPEe,null);
					 // cauSitAdm is dereferenced only after the "S" check passes, so a null cause
					 // fails only for demands in situation "S".
					 if ((codSitAdm!=null) && (codSitAdm.equalsIgnoreCase("S")) && ((cauSitAdm.equalsIgnoreCase("124"))||(cauSitAdm.equalsIgnoreCase("624")))){
 	                    // Si estaba en nuestra responsabilidad es porque la otra agencia no es responsable,
                		// nos la pasamos con responsabilidad ahora que no estamos.
                		infoDem.put("CAM_DEM_COD_SIT_ACT","A");
                		infoDem.put("CAM_DEM_FEC_INI_SAD",fechaSisS);
                		infoDem.put("CAM_DEM_FEC_INI_CAU_SAD",fechaSisS);
                		infoDem.put("CAM_DEM_UAG_CAP_SIT",codUag);
                		infoDem.put("CAM_DEM_ENT_GES_CAP_SIT","");
                		UtilesServidorDem utilSerDem = new UtilesServidorDem();
	                    // Runs after infoDem was switched to "A", so the renewal check sees the
	                    // new state as the proposal and infoDemAnt as the previous one.
	                    HashMap hCompRenAut=
	                    utilSerDem.comprobarRenovacionAutomatica(oInfoProceso,oSesionUsuario /* Usuario: */,
	                            infoDemAnt /* Anterior */,
	                            infoDem /* Propuesta */);
	                    String accionRenovacionP = (String)hCompRenAut.get("ACCION_RENOVACION");
	                    String fechaPrevistaRenovacionP = (String)hCompRenAut.get("FECHA_PREVISTA");
	                    int renAut=utilSerDem.renovacionAutomatica(oInfoProceso,oSesionUsuario,oSessionContext,
	                            infoDemAnt /* Anterior*/,infoDem /* Propuesta */,accionRenovacionP, fechaPrevistaRenovacionP,null);
	                    if (myLog.isDebugEnabled()){
				        	myLog.debug("renAut:"+renAut);
				    	}
				} 
				// Runs for every "B" request, whether or not the responsibility block above
				// applied. Each current training entry is compared with every previous one.
				ArrayList aForOcu=((ArrayList)(infoDem.getFormacionOcupacional()));
	        	for (int i=0;i<aForOcu.size();i++){
	        		HashMap hForOcu=(HashMap)((HashMap)aForOcu.get(i));
	        		String indTipFor=(String)((String)hForOcu.get("CAM_DEM_IND_TIP_FOR"));
					String espFor=(String)((String)hForOcu.get("CAM_DEM_ESP_FOR"));
					String famPro=(String)((String)hForOcu.get("CAM_DEM_FAM_PRO"));
					String areCon=(String)((String)hForOcu.get("CAM_DEM_ARE_CON"));
					String fecFin=(String)((String)hForOcu.get("CAM_DEM_FEC_FIN_FOR"));
					String numHor=(String)hForOcu.get("CAM_DEM_HOR_FOR");
					ArrayList aForOcuAnt=((ArrayList)(infoDemAnt.getFormacionOcupacional()));
					for (int j=0;j<aForOcuAnt.size();j++){
						HashMap hForOcuAnt=(HashMap)((HashMap)aForOcuAnt.get(j));
						String indTipForAnt=(String)((String)hForOcuAnt.get("CAM_DEM_IND_TIP_FOR"));
						String espForAnt=(String)((String)hForOcuAnt.get("CAM_DEM_ESP_FOR"));
						String famProAnt=(String)((String)hForOcuAnt.get("CAM_DEM_FAM_PRO"));
						String areConAnt=(String)((String)hForOcuAnt.get("CAM_DEM_ARE_CON"));
						String numHorAnt=(String)hForOcuAnt.get("CAM_DEM_HOR_FOR");
						// Two nulls count as equal here, and non-null values are compared ignoring
						// case. The branch is taken only when all four fields count as different.
						if ((((indTipForAnt==null) && (indTipFor!=null)) || ((indTipForAnt!=null) && (indTipFor==null)) || ((indTipForAnt!=null) && (indTipFor!=null) && (!indTipForAnt.equalsIgnoreCase(indTipFor)))) &&
							(((espForAnt==null) && (espFor!=null)) || ((espForAnt!=null) && (espFor==null)) || ((espForAnt!=null) && (espFor!=null) && (!espForAnt.equalsIgnoreCase(espFor)))) &&
							(((famProAnt==null) && (famPro!=null)) || ((famProAnt!=null) && (famPro==null)) || ((famProAnt!=null) && (famPro!=null) && (!famProAnt.equalsIgnoreCase(famPro)))) &&
							(((areConAnt==null) && (areCon!=null)) || ((areConAnt!=null) && (areCon==null)) || ((areConAnt!=null) && (areCon!=null) && (!areConAnt.equalsIgnoreCase(areCon))))){
							UtilesInfo.modificarCampoHija(aForOcuAnt,"CAM_DEM_FEC_FIN_FOR",fecFin);
							
							// Hours must be numeric strings. A null or non-numeric value throws
							// NumberFormatException out of this method. The hours are kept only if
							// they are larger, so 40 against 30 writes 40, and 30 against 40
							// leaves 40.
							int iNumHor=Integer.parseInt(numHor);
							int iNumHorAnt=Integer.parseInt(numHorAnt);
							if (iNumHor>iNumHorAnt){
								UtilesInfo.modificarCampoHija(aForOcuAnt,"CAM_DEM_HOR_FOR",numHor);
							}
						}
					}
	        	}
		    }
		
		boolean comunicarSuspDmd = true; // Comunicacion de suspension
		boolean comunicarReac = true; // Comunicacion de reactivacion
		        
		if (myLog.isDebugEnabled()){
        	myLog.debug("Fin: repercutirInformacionET");
    	}
		return hReper;
	}
    
    /**
     * Este metodo carga el servicio en la demanda; delega en
     * solicitarAutoServDemanda(Object oInfo, boolean bOutBound, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem infoDem, InfoSerRec infoSerRec)
     * con bOutBound a true.
     * 
     * @param oInfoProceso información del proceso
     * @param oSesionUsuario beans de seguridad
     * @param oSessionContext contexto del bean
     * @param infoDem demanda deonde se carga el servicio
     * @param infoSerRec información del servicio pedido
     * @return HashMap
     * @throws Exception
     */
    public HashMap solicitarAutoServDemanda(InterfaceInfoProceso oInfoProceso,  
            InterfaceSesionUsuario oSesionUsuario, Object oSessionContext,
            InfoDem infoDem, InfoSerRec infoSerRec) throws Exception {
        // Passing true makes the overload cast oInfoProceso back to InterfaceInfoProceso and read
        // module, process and TV from it.
        return solicitarAutoServDemanda(oInfoProceso, true, oSesionUsuario, oSessionContext, infoDem, infoSerRec);
    }
    
   
    /**
     * Este metodo carga el servicio en la demanda, o actualiza el servicio ya existente
     * @param  oInfo objeto con información de proceso
     * @param  bOutBound flag para diferenciar si estamos en un batch o no
     * @param  oSesionUsuario beans de seguridad
     * @param  oSessionContext contexto del bean
     * @param  infoDem demanda deonde se carga el servicio
     * @param  infoSerRec información del servicio pedido
     * @return HashMap
     * @throws Exception
     */
    public HashMap solicitarAutoServDemanda(Object oInfo, boolean bOutBound,
                                            InterfaceSesionUsuario oSesionUsuario,
                                            Object oSessionContext, InfoDem infoDem,
                                            InfoSerRec infoSerRec) throws Exception {
        HashMap hHashRetorno = new HashMap();
        // Obtained outside the try block so that the finally block can release it on every return
        // path.
        EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
        InfoError oInfoError = null;
        InterfaceInfoProceso oInfoProceso = null;
        InfoComunicaciones oInfoCom = null;
        String modulo = null;
        String proceso = null;
        InterfaceTV oTV = null;
        // In the non-outbound path, oInfoProceso, oInfoError, modulo and proceso stay null and are
        // passed on as null. The TV lookups use the session user instead.
        if (bOutBound) {
            oInfoProceso = (InterfaceInfoProceso) oInfo;
            oInfoError = oInfoProceso.getMapaMsgErrores();
            modulo = oInfoProceso.getModulo();
            proceso = oInfoProceso.getProceso();
            oTV = oInfoProceso.getInterfaceTV();
        } else {
            oInfoCom = (InfoComunicaciones) oInfo;
            oTV = oSesionUsuario;
        }

        try {
            infoSerRec.put("CAM_PFS_COD", infoDem.get("CAM_PFS_COD"));
            infoSerRec.put("CAM_PFS_TIP_DOC", infoDem.get("CAM_PFS_TIP_DOC"));
            infoSerRec.put("CAM_PFS_LET_DOC", infoDem.get("CAM_PFS_LET_DOC"));
            infoSerRec.put("CAM_PFS_NUM_DOC", infoDem.get("CAM_PFS_NUM_DOC"));
            // A demand in Baja only gets a message and the service is still loaded. A null
            // situation throws NullPointerException, which the catch block turns into an "Error"
            // result.
            if (infoDem.get("CAM_DEM_COD_SIT_ACT").toString().equalsIgnoreCase("B")) {
                if (bOutBound) {
                    oInfoProceso.getMapaMsgInformativos().addError("ERDEM0121");
                } else {
                // Adding the check first keeps the validation error from appearing twice in the
                // communications list.
                if(!oInfoCom.getErrores().contains("ERROR-DEMANDA-VALIDACION"))
                    oInfoCom.addError("ERROR-DEMANDA-VALIDACION");
                }
            }
            //consultamos los servicios requeridos para ver si el servicio solicitado ya existe y si no es así añadirlo
            ArrayList aServiciosConsultados = new ArrayList();
            String tipoDocumento = (String)infoDem.get("CAM_PFS_TIP_DOC");
            String letraDocumento = (String)infoDem.get("CAM_PFS_LET_DOC");
            String numeroDocumento = (String)infoDem.get("CAM_PFS_NUM_DOC");
            // Services are looked up by document type, letter and number only when all three are
            // present. Otherwise they are looked up by person code.
            if (tipoDocumento != null && letraDocumento != null && numeroDocumento != null)
            {
                aServiciosConsultados =
                    fachada.consultarServiciosRecibidos(tipoDocumento, numeroDocumento, 
                                                letraDocumento, oSesionUsuario, modulo, proceso);
            }else
            {
                HashMap param = new HashMap();
                param.put("CAM_PFS_COD",infoDem.get("CAM_PFS_COD"));
                aServiciosConsultados =
                    fachada.consultarServiciosRecibidos(param, oSesionUsuario, modulo, proceso);
            }

            //Se termina con error si algún servicio consultado trae errores
            List aErrores = null;
            // One consulted service carrying errors aborts the whole request. In outbound mode,
            // the error messages are replaced by the informative IRDEM0068.
            for (int i = 0; i < aServiciosConsultados.size(); i++) {
                aErrores =
                        ((InfoSerRec)aServiciosConsultados.get(i)).getErrores();
                if (!aErrores.isEmpty()) {
                    myLog.warn("Error en consultarServiciosRecibidos");
                    hHashRetorno.put("RESULTADO", "Error");
                    if (bOutBound) {
                        oInfoProceso.getMapaMsgErrores().clear();
                        oInfoProceso.getMapaMsgInformativos().addError("IRDEM0068");
                    }
                    return hHashRetorno;
                }
            }
            //FechaCaducidad
            String sFechaCaducidad = null;
            // Expiry parameter in days. If it is null, zero or negative, sFechaCaducidad stays
            // null. A non-numeric value ends in the catch block.
            String caducidadSolicitudServicios =
                oTV.getValor("DMD_CAD_SOL_SER");
            int iCaducidadSolicitudServicios = 0;
            if (caducidadSolicitudServicios != null)
                iCaducidadSolicitudServicios =
                        Integer.parseInt(caducidadSolicitudServicios);
            if (iCaducidadSolicitudServicios > 0) {
                Fecha fechaCaducidad = new Fecha();
                fechaCaducidad.sumaDias(iCaducidadSolicitudServicios);
                // The expiry is set to 23:59, then moved forward one day at a time while it falls
                // on a holiday or a non-working day. For example, 10 days that land on a Saturday
                // become the following Monday when that Monday is a working day.
                fechaCaducidad.ponerHoraMinuto(23, 59);
                while (oTV.esFestivo(fechaCaducidad.toString()) ||
                       !fechaCaducidad.esLaborable())
                    fechaCaducidad.sumaDias(1);
                sFechaCaducidad = fechaCaducidad.toString();
            }

            Fecha fecReq = new Fecha();
            String sFecReq = fecReq.fechaAString();

            String codServicio =
                (String)infoSerRec.get("CAM_DEM_COD_SER");
            String fechaInicio =
                (String)infoSerRec.get("CAM_DEM_FEC_INI_SER");
            String viaFinanciacion =
                (String)infoSerRec.get("CAM_DEM_VIA_FIN_SER");
            String fechaFinPrevista =
                (String)infoSerRec.get("CAM_DEM_FEC_FIN_PRE");
            String codigoEG =
                (String)infoSerRec.get("CAM_DEM_ENT_GES_SER");
            String resultado = (String)infoSerRec.get("CAM_DEM_RES");
            String especialidad =
                (String)infoSerRec.get("CAM_DEM_ESP");
            String familiaProfesional =
                (String)infoSerRec.get("CAM_DEM_FAM_PRO_SER");
            String areaConocimientos =
                (String)infoSerRec.get("CAM_DEM_ARE_CON_SER");

            // -1 means no matching service exists. Any other value is its index in
            // aServiciosConsultados.
            int posSer =
                servicioRequeridoExiste(aServiciosConsultados, codServicio,
                                        sFecReq, fechaInicio,
                                        especialidad,
                                        familiaProfesional,
                                        areaConocimientos);

            if (posSer == -1) {
                //realizar la carga del servicio
                infoSerRec.put("CAM_DEM_FEC_REQ", sFecReq);
                infoSerRec.put("CAM_DEM_FEC_CAD_SER",
                               sFechaCaducidad);
                HashMap resRegSer =
                    this.realizarRegistroServicioNoGestor(oInfo, bOutBound, oInfoError, oSesionUsuario,
                                                           oSessionContext, infoDem, infoSerRec, null,false,null);

                // A RESULTADO of 1 means the registration failed. A missing or non-Integer value
                // throws, and the catch block turns that into "Error".
                int res = ((Integer)resRegSer.get("RESULTADO")).intValue();
                if (res == 1) {
                    if (bOutBound) {
                        oInfoProceso.getMapaMsgErrores().clear();
                        oInfoProceso.getMapaMsgInformativos().addError("IRDEM0068");
                    }
                    hHashRetorno.put("RESULTADO", "Error");
                    return hHashRetorno;
                }
            } else {
                //modificar infoSerRec pasada y hacer la modificación
                InfoSerRec infoSerRecNew = (InfoSerRec)aServiciosConsultados.get(posSer);

                // The existing service is updated instead of duplicated. It gets today's request
                // date and the new expiry, and only the requesting manager is copied from the
                // incoming service.
                infoSerRecNew.put("CAM_DEM_FEC_REQ", sFecReq);
                infoSerRecNew.put("CAM_DEM_FEC_CAD_SER", sFechaCaducidad);
                infoSerRecNew.put("CAM_DEM_GES_SOL", infoSerRec.get("CAM_DEM_GES_SOL"));

                //TODO: hay que ver cual solicitaremos
                infoSerRecNew =
                        fachada.modificarServiciosRecibidos(infoSerRecNew,
                                                                        "14",
                                                                        oSesionUsuario);

                if (!infoSerRecNew.getErrores().isEmpty()) {
                    hHashRetorno.put("RESULTADO", "Error");
                    if (bOutBound) {
                        oInfoProceso.getMapaMsgErrores().clear();
                        oInfoProceso.getMapaMsgInformativos().addError("IRDEM0068");
                    }
                    return hHashRetorno;
                }
            }
        } catch (Exception e) {
            myLog.error("solicitarAutoServDemanda(Object oInfo, boolean bOutBound, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem infoDem, InfoSerRec infoSerRec)."+
                        " Excepción."+
                        "\n infoDem:"+infoDem+
                        "\n infoSerRec:"+infoSerRec,e);
            if (bOutBound) {
                oInfoProceso.getMapaMsgErrores().clear();
                oInfoProceso.getMapaMsgInformativos().addError("IRDEM0068");
            }
            hHashRetorno.put("RESULTADO", "Error");
            return hHashRetorno;

        } finally {
            // Runs on the early returns too, so the facade is released on every path.
            if (fachada != null) {
                fachada.remove();
            }
        }
        // The only success value. All failures return "Error".
        hHashRetorno.put("RESULTADO", "Servicio cargado");
        return hHashRetorno;
    }
    
}

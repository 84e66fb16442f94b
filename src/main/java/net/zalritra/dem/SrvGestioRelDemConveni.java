/*
 * Runs one of seven commands on relations between demands and a conveni code, chosen by the action
 * string of the incoming request. Each command reads its input from the request (usually the map
 * at getDatos(0)), calls the demand or person facade EJB, and fills a reply with data or message
 * codes. The facade is released in a finally block on every path. Alta first looks up indicators
 * for each demand through SrvConsIndicadorsHistEnData and then inserts all accepted rows in one
 * facade call. Modificar rereads the stored relation and, when the situation fields change,
 * validates and calls a remote modification before the local one.
 */
package net.zalritra.dem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.naming.NamingException;

import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceConveniAC;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.intermediacion.personaFisica.local.PersonaFisicaConsultas;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoProceso;
import net.zalritra.adm.accesoDatos.mantCNV.SiCNV;
import net.zalritra.pfs.SrvConsIndicadorsHistEnData;
import net.zalritra.util.eecc.FactoriaErrores;
import net.util.SicasException;
import net.util.datos.DefaultFactoriaMap;
import net.util.datos.UtilesConsultas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

public class SrvGestioRelDemConveni implements InterfaceAcciones, InterfaceConveniAC {

	/**
	 * Logger named after the runtime class, so a subclass would log under its own name.
	 */
	Logger log = Logger.getLogger(this.getClass());
	
	/**
	 * Request holding the command and input data; every action reads from it, and getConvocatoria
	 * also appends its result to it and returns it.
	 */
	InterfaceInfoProceso iip;
		
	/**
	 * User session passed to every facade call and reply, and used in tratarResultado for the
	 * managing entity code.
	 */
	InterfaceSesionUsuario isu;

	SessionContext sc;
	/**
	 * Process name stamped on every reply and passed to FactoriaErrores; consulta also uses it to
	 * choose its query mode.
	 */
	protected String sProceso;
	
	/**
	 * Only stores the four references and checks none of them, so a null request fails later,
	 * inside realizaAccion.
	 */
	public SrvGestioRelDemConveni (InterfaceInfoProceso v_iip , InterfaceSesionUsuario v_isu , SessionContext v_sc, String sProceso) {
		
		iip = v_iip;
		
		isu = v_isu ;
		
		sc = v_sc ;			
		this.sProceso = sProceso;
	}


	/**
	 * Matches the action by exact string. An unknown command returns null, and so does any
	 * exception (a null action, or any failure thrown out of getConvocatoria), which is logged
	 * here. Callers must therefore be ready for a null reply.
	 */
	public InterfaceInfoProceso realizaAccion() {
        InterfaceInfoProceso retorno = null;

        if (log.isDebugEnabled())
        	log.debug("Procesando realizaAccion de SrvGestioRelConveni");
        	
        try {
        		String cmd = iip.getAccion();
        		if (cmd.equals("CMD_CONSULTA_RELACIO_DEMANDA_CONVENI"))
    				return consulta();
        		else if (cmd.equals("CMD_CONSULTA_DIALEG_RELACIO_DEMANDA_CONVENI"))
      				return consultaDlg();
        		else if (cmd.equals("CMD_MODIFICAR_RELACIO_DEMANDA_CONVENI"))
      				return modificar();
        		else if (cmd.equals("CMD_ALTA_RELACIO_DEMANDA_CONVENI"))
      				return alta();
        		else if (cmd.equals("CMD_CONSULTA_ACCES_RELACIO_DEMANDA_CONVENI"))
      				return consultaAcces();
        		else if (cmd.equals("CMD_CONSULTA_CONVO_REL_DEM_CNV"))
      				return getConvocatoria();     		
        		else if (cmd.equals("CMD_CONSULTA_DADES_DEM_RELACIO_DEMANDA_CONVENI"))
      				return consultaDlgDadesRelDemCnv();
        	    
        } catch (Exception e) {
            log.error(this,e);
        }
        return retorno;

	}
	
	@SuppressWarnings("unchecked")
	private InterfaceInfoProceso consultaAcces() {
		
		log.debug("consultaAcces");	
		// The reply carries its own command and screen names, separate from the incoming request.
		InfoProceso ip = new InfoProceso("DEM",sProceso, "CMD_CONSULTA_ACCES_RELACIO_DEMANDA_CONVENI", "RELACIO_AGENCIA_COLOCACIO_DEMANDA_CONVENI",isu);
		
		HashMap hDatos = (HashMap) iip.getDatos(0);
		// A missing CAM_CNV_COD is sent to the facade as an empty string rather than rejected.
		String conveniCod = (hDatos.get("CAM_CNV_COD") != null)?(String)hDatos.get("CAM_CNV_COD"):"";
		
		EJBFachadaDemanda ejbFachadaDem = null;
		try {
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();	
			// A null map from the facade is reported as the generic error ERADM0002, and the reply
			// then has no data.
			HashMap result = ejbFachadaDem.consultaPerfilAccesRelDemCnv(conveniCod, isu);								
			if (result == null){
				ip.getMapaMsgErrores().addError("ERROR de Base De Datos", "ERADM0002");
				return ip;
			}		
			ip.addDatos(result);
		}catch (Exception e) {
			Debug.error(this,e,"error consulta Relacio Demanda Conveni");
			ip.getMapaMsgErrores().addError("ERROR EN REGLA", "ERADM0002");
			return ip;
		}finally{
			// Runs on every path, early returns included. Remove failures are only logged, so they
			// never replace the reply already built.
			if(ejbFachadaDem != null){
				try{
					ejbFachadaDem.remove();
				}catch(Exception e){
					log.error(e);
				}
			}
		}
		return ip;
	}
	

	@SuppressWarnings("unchecked")
	private InterfaceInfoProceso consulta() {
		
		log.debug("consulta(), consulta Relacions Demanda Conveni");	
		InfoProceso ip = new InfoProceso("DEM", sProceso, "CMD_CONSULTA_RELACIO_DEMANDA_CONVENI", "RELACIO_AGENCIA_COLOCACIO_DEMANDA_CONVENI",isu);
		
		HashMap hDatos = (HashMap) iip.getDatos(0);
		String conveniCod = (hDatos.get("CAM_CNV_COD") != null)?(String)hDatos.get("CAM_CNV_COD"):"";
		
		EJBFachadaDemanda ejbFachadaDem = null;
		try {
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			List result = null;
			// Only the process "GESTIO_RELACIO_DEM_CONVENI" queries with mode 0; any other process
			// name uses mode 2.
			if (sProceso.equals("GESTIO_RELACIO_DEM_CONVENI"))
				result = ejbFachadaDem.consultarRelacionsDemandaConveni(0, conveniCod, isu);
			else
				result = ejbFachadaDem.consultarRelacionsDemandaConveni(2, conveniCod, isu);
			if (result == null){
				ip.getMapaMsgErrores().addError("ERROR de Base De Datos", "ERADM0002");
				return ip;
			}	
			
			// The result maps are changed in place so that each row always has a
			// CAM_CONV_DIA_DESOC key, with "" standing for no value.
			for(int i=0;i<result.size(); i++){
				HashMap h = (HashMap)result.get(i);
				if (h.get("CAM_CONV_DIA_DESOC") == null)
					h.put("CAM_CONV_DIA_DESOC", "");
			}
			
			HashMap hDatosPantalla = new HashMap();
			// The header fields come from the first row only. An empty list adds warning IRDEM0114
			// but still returns the empty list and the code, so the screen shows an empty grid.
			if (!result.isEmpty()){
				HashMap map = (HashMap)result.get(0);
				hDatosPantalla.put("CAM_CONV_ID",map.get("CAM_CONV_ID"));
				hDatosPantalla.put("CAM_AGN_NIF_DNI",map.get("CAM_AGN_NIF_DNI"));
				hDatosPantalla.put("CAM_AGN_COD",map.get("CAM_AGN_COD"));
			}else{
				ip.getMapaMsgAdvertencias().addError("IRDEM0114");
			}
			
			hDatosPantalla.put("AGR_DEM_GES_REL_DEM_CNV", result);
			hDatosPantalla.put("CAM_CNV_COD", conveniCod);
			ip.addDatos(hDatosPantalla);
		}catch (Exception e) {
			log.error("error consulta() consulta Relacio Demanda Conveni", e);
			ip.getMapaMsgErrores().addError("ERROR EN REGLA", "ERADM0002");
			return ip;
		}finally{
			if(ejbFachadaDem != null){
				try{
					ejbFachadaDem.remove();
				}catch(Exception e){
					log.error(e);
				}
			}
		}
		return ip;
	}
	
	private InterfaceInfoProceso consultaDlg() {
		
		log.debug("consulta Dialeg Demanda Conveni");	
		InfoProceso ip = new InfoProceso("DEM", sProceso, "CMD_CONSULTA_DIALEG_RELACIO_DEMANDA_CONVENI", 
				"RELACIO_AGENCIA_COLOCACIO_DEMANDA_CONVENI",isu);
		
		HashMap hDatos = (HashMap) iip.getDatos(0);
		// All three keys default to empty strings. The conveni here is read from CAM_CONV_ID, not
		// from CAM_CNV_COD as in consulta.
		String perCod = (hDatos.get("CAM_PFS_COD") != null)?(String)hDatos.get("CAM_PFS_COD"):"";
		String fecIniRel = (hDatos.get("CAM_CONV_FEC_INI") != null)?(String)hDatos.get("CAM_CONV_FEC_INI"):"";
		String conveniCod = (hDatos.get("CAM_CONV_ID") != null)?(String)hDatos.get("CAM_CONV_ID"):"";
		
		EJBFachadaDemanda ejbFachadaDem = null;
		try {
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();	
			InfoDem result = ejbFachadaDem.consultarRelacioDemandaConveni(false, perCod, fecIniRel, conveniCod, isu);								
			if (result == null){
				ip.getMapaMsgErrores().addError("ERROR de Base De Datos", "ERADM0002");
				return ip;
			}	
			ip.addDatos(result);
		}catch (Exception e) {
			log.error("error consultaDlg", e);
			ip.getMapaMsgErrores().addError("ERROR EN REGLA", "ERADM0002");
			return ip;
		}finally{
			if(ejbFachadaDem != null){
				try{
					ejbFachadaDem.remove();
				}catch(Exception e){
					log.error(e);
				}
			}
		}
		return ip;
	}
	
	@SuppressWarnings("unchecked")
	private InterfaceInfoProceso alta() {

		log.debug("Alta Relacions Demanda Conveni");
		
		InfoProceso ip = new InfoProceso("DEM", sProceso, "CMD_CONSULTA_DIALEG_RELACIO_DEMANDA_CONVENI", "RELACIO_AGENCIA_COLOCACIO_DEMANDA_CONVENI",isu);
		EJBFachadaDemanda ejbFachadaDem = null;
		
		try {							
			HashMap hDatos = (HashMap) iip.getDatos(0);
			ArrayList alDemandas = (ArrayList) hDatos.get("AGR_DEM_IDE_DEM");
			// A missing or empty demand list ends with the generic error before any facade is
			// created.
			if (alDemandas==null || alDemandas.size()==0){
				ip.getMapaMsgErrores().addError("ERROR EN REGLA", "ERADM0002");
				return ip;
			}
			
			HashMap hDataDem = new HashMap();
			// The relation start date is reformatted to the short form and used as the query date
			// for every row. Indicators are therefore taken as of the start date, not today.
			Fecha fax = new Fecha((String)hDatos.get("CAM_CONV_FEC_INI"));
			String FechaIniRelacio = fax.getFechaCorta();
            
            // Read once and merged into every accepted row after its indicator data.
            HashMap hmdadesComuns = extrauDadesComuns(hDatos);
			
            // A single request object is reused for all rows. It is reassigned to each returned
            // reply, so clearing data and all three message maps first stops one row's results or
            // messages from reaching the next.
            InfoProceso ipCons= new InfoProceso("PFS","CONSULTA_INDI_HIST_EN_DATA","","CONSULTA_INDICADORS_HIST_PFS",isu);
			ArrayList alDemsIndi = new ArrayList();
			boolean bAfegitError = false;
			
			for (int i=0 ; i<alDemandas.size() ; i++){
				hDataDem = (HashMap) alDemandas.get(i);
				hDataDem.put("CAM_DATA_CONSULTA", FechaIniRelacio);
				ipCons.getDatos().clear();
				ipCons.getMapaMsgErrores().clear();
				ipCons.getMapaMsgAdvertencias().clear();
				ipCons.getMapaMsgInformativos().clear();
				ipCons.addDatos(hDataDem);
				SrvConsIndicadorsHistEnData consPFI = new SrvConsIndicadorsHistEnData(ipCons,isu);
				ipCons =  (InfoProceso)consPFI.realizaAccion();
				
				if (log.isDebugEnabled())
	            	log.debug("ipCons="+ipCons);
				
				// Index 0 holds the input row and index 1 the indicator map, so a size of 1 or
				// less, or an empty map, means no indicators. The row is then dropped but the loop
				// goes on. Example: with three rows where row 2 has no indicators and no messages,
				// ip gets ERADM0002 and only rows 1 and 3 are inserted.
				if (ipCons.getDatos()==null || ipCons.getDatos().size() <= 1 || ((HashMap)ipCons.getDatos(1)).isEmpty() ){
					// Reset per row so one row's copied messages do not stop the generic error
					// from being added for a later row.
					bAfegitError = false;
	            	if (ipCons.getMapaMsgErrores() !=null && !ipCons.getMapaMsgErrores().isEmpty()){
	            		if(log.isDebugEnabled())
	            			log.debug("alta(),errors");		
	            		afegirErrors(ipCons, ip);
						bAfegitError = true;
	            	}
	            	if(log.isDebugEnabled())
	            		log.debug("alta(),no indicadors");		
					if (ipCons.getMapaMsgAdvertencias() !=null && !ipCons.getMapaMsgAdvertencias().isEmpty()){
						this.afegirAdvertencies(ipCons, ip);
						bAfegitError = true;
					}							
					if(!bAfegitError)
						ip.getMapaMsgErrores().addError("ERROR EN REGLA", "ERADM0002");
				}else{
					HashMap dades = (HashMap)ipCons.getDatos(1);
					if (log.isDebugEnabled())
						log.debug("alta(), dades="+dades);
					// Indicator keys are renamed into demand keys. The row map is changed in
					// place, and it is the same object held in the request's list.
					HashMap hm_res = tratarResultado(dades);
					InfoDem result = new InfoDem();
					if (hm_res!=null && hm_res.size() >0)
						result.putAll(hm_res);
	            	if (log.isDebugEnabled())
						log.debug("alta(),result="+result);	
					hDataDem.putAll(result);
					// Applied last, so the common relation fields win over any same-named key
					// already in the row.
					hDataDem.putAll(hmdadesComuns);
					alDemsIndi.add(hDataDem);
				}	
			}
			
			// Built and sent even when every row was dropped, in which case the facade gets an
			// empty list.
			InfoDem iDemAltas = new InfoDem();
	
			iDemAltas.put("AGR_DEM_IDE_DEM",alDemsIndi);
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			iDemAltas = ejbFachadaDem.altaRelacionsDemandaConveni(iDemAltas, isu);	
			// Per-row errors come back in the result. They are added to the reply's messages,
			// while the result itself is still returned as data.
			List errors = iDemAltas.getErrores();			
			if (!errors.isEmpty())
			    parsejaErrorsMultiples(ip,errors);
			ip.addDatos(iDemAltas);
			
		} catch (Exception e) {
			log.error("error alta Relacio Demanda Conveni", e);
			ip.getMapaMsgErrores().addError("ERROR EN REGLA", "ERADM0002");
			return ip;
		}finally{
			if(ejbFachadaDem != null){
				try{
					ejbFachadaDem.remove();
				}catch(Exception e){
					log.error(e);
				}
			}
		}
		return ip;
	}
	
	private InterfaceInfoProceso modificar() {

		InfoProceso ip = new InfoProceso("DEM", sProceso, "CMD_MODIFICAR_RELACIO_DEMANDA_CONVENI", "RELACIO_AGENCIA_COLOCACIO_DEMANDA_CONVENI",isu);	
		EJBFachadaDemanda ejbFachadaDem = null;

		try {
			log.debug("modificar Relacio Demanda Conveni");			
			HashMap hDatos = (HashMap) iip.getDatos(0);
			// Only the first demand is used. An empty list returns a reply with no data and no
			// message; a null list raises NullPointerException, which the catch turns into the
			// generic error.
			List dadesDemanda = (ArrayList)hDatos.get("AGR_DEM_IDE_DEM");
			
			HashMap dema = new HashMap();
			if (!dadesDemanda.isEmpty()){
				dema = (HashMap)dadesDemanda.get(0);
				// Writes into the request's own map, which is then copied into both info and
				// infoCom below.
				hDatos.put("CAM_PFS_COD", dema.get("CAM_PFS_COD"));
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
				// Rereads the stored relation to obtain the document fields, the stored situation
				// and the current IND_NIV_01.
				InfoDem consultarRelacioDemandaConveni = ejbFachadaDem.consultarRelacioDemandaConveni(false, (String)hDatos.get("CAM_PFS_COD"), (String)hDatos.get("CAM_CONV_FEC_INI"), (String)hDatos.get("CAM_CONV_ID"), isu);
				hDatos.put("CAM_PFS_TIP_DOC", consultarRelacioDemandaConveni.get("CAM_PFS_TIP_DOC"));
				hDatos.put("CAM_PFS_NUM_DOC", consultarRelacioDemandaConveni.get("CAM_PFS_NUM_DOC"));
				hDatos.put("CAM_PFS_LET_DOC",consultarRelacioDemandaConveni.get("CAM_PFS_LET_DOC"));
				// The stored counter is normalised through parseInt, so "007" becomes "7". A
				// non-numeric value throws and ends in the generic error.
				hDatos.put("IND_NIV_01", String.valueOf(Integer.parseInt((String)consultarRelacioDemandaConveni.get("IND_NIV_01"))));
				Map solucion = new HashMap();
				// Two copies of the screen data are kept: info carries errors and goes to both
				// modifications, and infoCom goes only to the remote call.
				InfoComunicaciones infoCom = new InfoComunicaciones();
				infoCom.putAll(hDatos);
				InfoDem info = new InfoDem();
				info.putAll(hDatos);
				Fecha fechaSituacionAnterior = new Fecha((String)consultarRelacioDemandaConveni.get("CAM_CONV_FEC_SIT"));
				Fecha fechaSituacionPantalla = new Fecha((String)hDatos.get("CAM_CONV_FEC_SIT"));
				
				// A change means a different situation, a different cause, or a situation date
				// that compares as unequal. Without such a change only the local modification
				// below runs.
				if (!consultarRelacioDemandaConveni.get("CAM_CONV_SIT").equals(hDatos.get("CAM_CONV_SIT")) || 
						!consultarRelacioDemandaConveni.get("CAM_CONV_CAU_SIT").equals(hDatos.get("CAM_CONV_CAU_SIT")) ||
						fechaSituacionAnterior.comparaFechas(fechaSituacionPantalla) != 0){
					
					boolean modificar = validarModificacioRDC(hDatos,fechaSituacionPantalla,consultarRelacioDemandaConveni,fechaSituacionAnterior,info);
					// On rejection the errors sit in info's own error list and not in ip's message
					// maps, and nothing is modified.
					if (!modificar){
						ip.addDatos(info);
						return ip;							
					}else{ 
						// Both copies get the stored counter plus one (for example "7" becomes
						// "8") before the remote modification.
						info.put("IND_NIV_01", String.valueOf(Integer.parseInt((String)info.get("IND_NIV_01"))+1));	
						infoCom.put("IND_NIV_01", String.valueOf(Integer.parseInt((String)infoCom.get("IND_NIV_01"))+1));
						ejbFachadaDem.modificarRelacioDemandaConveniRemoto(info, infoCom, solucion, isu);
					}
				}
				
				// With no errors in info, the local modification runs and its errors replace
				// info's. Otherwise those errors are translated into screen errors, joined into
				// one string, and replaced by a single-entry list holding that string with the
				// demand and conveni ids.
				if(info.getErrores().isEmpty()){
					InfoDem result = ejbFachadaDem.modificarRelacioDemandaConveni(info, isu);
					info.setErrores(result.getErrores());
				}else{
					InfoError infoError = new InfoError(isu);
					FactoriaErrores factoria = new FactoriaErrores(info,infoError,"DEM",sProceso,"MODIFICACIO");
					factoria.getReglasErroresEECC().traduceAErroresPantalla();
					info.setErrores(null);
					String errorCom = UtilesDem.parsejaErrorComunicacions(infoError);
					Map error = new HashMap();
					error.put("ERROR",errorCom);
					error.put("CAM_DEM_IDE_DEM",dema.get("CAM_DEM_IDE_DEM"));
					error.put("CAM_CONV_ID",hDatos.get("CAM_CONV_ID"));
					List llistaError = new ArrayList();
					llistaError.add(error);
					info.setErrores(llistaError);
				}				
				ip.addDatos(info);
			}	
		} catch (Exception e) {
			log.error("error modificar Relacio Demanda Conveni", e);
			ip.getMapaMsgErrores().addError("ERROR EN REGLA", "ERADM0002");
			return ip;
		}finally{
			if(ejbFachadaDem != null){
				try{
					ejbFachadaDem.remove();
				}catch(Exception e){
					log.error(e);
				}
			}
		}
		return ip;
	}
	
	private boolean validarDatosRelacion(HashMap registre, InfoProceso ip){
				
		if (!validaCodigoColectivoEspecifico(registre)) {
			ArrayList valors=new ArrayList();
			valors.add((String)registre.get("CAM_CODI_COL_ESPF_AGEN"));   
			ip.getMapaMsgErrores().addError("CAM_CODI_COL_ESPF_AGEN","ERADM0358",valors);
			return false;
		}
		return true;
	}

	private boolean validaCodigoColectivoEspecifico(HashMap registre) {
		String codiEspf= (String)registre.get("CAM_CODI_COL_ESPF_AGEN");
		Integer conveniId = getConveniId(registre);
		
		try{
			SiCNV oSiCNV = new SiCNV();
			return oSiCNV.validaCodigoColectivoEspecifico(codiEspf, conveniId, isu);
		}catch (Exception e){
			return false;
		}
	}
	
	private Integer getConveniId(HashMap registre) {
		String _codConv = (String)registre.get("CAM_CNV_COD");
		String _idConv = isu.getElemento("CONVENISIN", _codConv, null);
		if(_idConv==null){
			return null;
		}
		return Integer.valueOf(_idConv);
	}

	
	/**
	 * Unlike the other commands, this expects getDatos(0) to be a String code rather than a map.
	 * It appends the resulting list to the incoming request and returns that same object, and its
	 * exceptions reach realizaAccion, which returns null.
	 */
	public InterfaceInfoProceso getConvocatoria() throws DatosException, SQLException, NamingException{
		UtilesConsultas utiles = new UtilesConsultas();
		Map campos = new HashMap();
		// Maps the CVT_COD column to the CAM_CONVOCATORIA key in each result row.
		campos.put("CVT_COD","CAM_CONVOCATORIA");
		// The inner select feeds an equality, so it must match at most one row for the database to
		// accept the query.
		String consulta = "SELECT CVT_COD FROM API_CNVT_ALTR_INST WHERE CVT_ID = (SELECT CVT_ID FROM api_agen_conv_int WHERE CON_COD = ?)";
		Object [] ob = new Object [1];
		ob[0] = (String)iip.getDatos(0);		
		ArrayList retorno = (ArrayList)utiles.consulta(FactoriaConexiones.getConnectionJTA(false, isu),consulta,ob,campos,new DefaultFactoriaMap(),new HashMap());
		iip.addDatos(retorno);
		return iip;
				
	}
	private InterfaceInfoProceso consultaDlgDadesRelDemCnv() {
		
		log.debug("consulta Dialeg dades demanda de la relacio dem-cnv");	
		InfoProceso ip = new InfoProceso("DEM", sProceso, "CMD_CONSULTA_DADES_DEM_RELACIO_DEMANDA_CONVENI", 
				"RELACIO_DADES_DEMANDA_CONVENI",isu);
		EJBFachadaPersonaFisica ejbfpf = null;
		try {
		    ejbfpf= FactoriaPersonaFisica.getFachadaPfs();
		    HashMap hDatos = (HashMap) iip.getDatos(0);	
		    
			// The person code is always looked up from the document fields. It is used only when
			// the request has no CAM_PFS_COD.
			String perCod_porNif=ejbfpf.recuperaPerCod((String) hDatos.get("CAM_PFS_TIP_DOC"),
													   (String) hDatos.get("CAM_PFS_NUM_DOC"),
													   (String) hDatos.get("CAM_PFS_LET_DOC"),isu);
			
			String perCod = (hDatos.get("CAM_PFS_COD") != null)?(String)hDatos.get("CAM_PFS_COD"):perCod_porNif;
			
			PersonaFisicaConsultas pfsCons=new PersonaFisicaConsultas(isu);

			 InfoProceso ipCons= new InfoProceso("PFS","CONSULTA_INDI_HIST_EN_DATA","","CONSULTA_INDICADORS_HIST_PFS",isu);
			 // The query date is today's date, written into the request's own map, and the whole
			 // map becomes the indicator query input.
			 hDatos.put("CAM_DATA_CONSULTA", (new Fecha()).getFechaCorta());
			 ipCons.addDatos(hDatos);
			 SrvConsIndicadorsHistEnData consPFI = new SrvConsIndicadorsHistEnData(ipCons,isu);
			 ipCons =  (InfoProceso)consPFI.realizaAccion();
			 if (log.isDebugEnabled())
				 log.debug("consultaDlgDadesRelDemCnv(),ipCons="+ipCons);
			 // Indicator errors replace the reply's whole error map and end the command. Warnings
			 // from the lookup are not copied.
			 if (ipCons.getMapaMsgErrores() !=null && !ipCons.getMapaMsgErrores().isEmpty()){			 		
					ip.setMapaMsgErrores(ipCons.getMapaMsgErrores());
					return ip;
				}
			HashMap hm_res = new HashMap();
			// When no indicator map is returned at index 1, the reply gets an empty result and no
			// message.
			if (ipCons.getDatos().size()>1){
				HashMap dades = (HashMap)ipCons.getDatos(1);
				if (log.isDebugEnabled())
					log.debug("consultaDlgDadesRelDemCnv(),dades="+dades);
				hm_res = tratarResultado( dades);
			}
			InfoDem result = new InfoDem();
			if (hm_res!=null && hm_res.size() >0)
				result.putAll(hm_res);
			if (log.isDebugEnabled())
				log.debug("consultaDlgDadesRelDemCnv(),result="+result);		
			ip.addDatos(result);
		}catch (Exception e) {
			log.error("error consultaDlgDadesRelDemCnv", e);
			ip.getMapaMsgErrores().addError("ERROR EN REGLA", "ERADM0002");
			return ip;
		}finally{
			if(ejbfpf != null){
				try{
					ejbfpf.remove();
				}catch(Exception e){
					log.error(e);
				}
			}
		}
		return ip;
	}
	
	
	/**
	 * Copies a fixed set of indicator keys, renaming several: CAM_DEM_TIE_DES becomes
	 * CAM_CONV_DIA_DESOC, CAM_ES_PERCEPTOR becomes CAM_ADM_CSD_PER, CAM_CAU_PRES becomes
	 * CAM_DEM_CAU_ALT_PRS, and CAM_DEM_COD_SIT_LAB_ACT becomes CAM_DEM_COD_SIT_LAB. Absent keys
	 * are stored as nulls, and a non-String value throws ClassCastException. The managing entity
	 * comes from the session.
	 */
	public HashMap tratarResultado(HashMap dades) {
		HashMap iDem = new HashMap();
		iDem.put("CAM_PFS_NIV_ACA",(String)dades.get("CAM_PFS_NIV_ACA"));
		iDem.put("CAM_PFS_MUN_RES",(String)dades.get("CAM_PFS_MUN_RES"));
		iDem.put("CAM_PFS_PRO_RES",(String)dades.get("CAM_PFS_PRO_RES"));
		iDem.put("CAM_PFS_COM_COD",(String)dades.get("CAM_PFS_COM_COD"));
		iDem.put("CAM_PFS_DIS_REC",(String)dades.get("CAM_PFS_DIS_REC"));
		iDem.put("CAM_PFS_GRA_MIN",(String)dades.get("CAM_PFS_GRA_MIN"));
		iDem.put("CAM_PFS_FEC_NAC",(String)dades.get("CAM_PFS_FEC_NAC"));
		iDem.put("CAM_DEM_COD_SIT_LAB",(String)dades.get("CAM_DEM_COD_SIT_LAB_ACT"));
		iDem.put("CAM_DEM_COD_SIT_ADM_ACT",(String)dades.get("CAM_DEM_COD_SIT_ADM_ACT"));
		iDem.put("CAM_DEM_ULT_FEC_INS",(String)dades.get("CAM_DEM_ULT_FEC_INS"));
		iDem.put("CAM_ES_DONO",(String)dades.get("CAM_ES_DONO"));
		iDem.put("CAM_ES_EXCLUSIO_SOCIAL",(String)dades.get("CAM_ES_EXCLUSIO_SOCIAL"));
		iDem.put("CAM_ADM_CSD_PER",(String)dades.get("CAM_ES_PERCEPTOR"));
		iDem.put("CAM_DEM_CAU_ALT_PRS",(String)dades.get("CAM_CAU_PRES"));
		iDem.put("CAM_CONV_DIA_DESOC",(String)dades.get("CAM_DEM_TIE_DES"));
		iDem.put("CAM_ES_EXCLUSIO_SOCIAL",(String)dades.get("CAM_ES_EXCLUSIO_SOCIAL"));
		iDem.put("CAM_DEM_ENT_GES",isu.getCodigoEntidadGestora());	
		return iDem;
	}

	/**
	 * Only a change from stored situation "B" to screen situation "A" is checked, and the screen
	 * date must then be strictly later. Example: stored B on a date with A entered for that same
	 * date compares as 0, so ERDEM0550 goes into info and false is returned. Every other
	 * transition passes, and any failure is rethrown as SicasException.
	 */
	private boolean validarModificacioRDC(HashMap hDatosPantalla,Fecha fechaSituacionPantalla,InfoDem iDemConsultat,Fecha fechaSituacioConsultat, InfoDem info) throws SicasException{
		try{
			if ("B".equals(iDemConsultat.get("CAM_CONV_SIT")) && "A".equals(hDatosPantalla.get("CAM_CONV_SIT"))){
				if ((fechaSituacionPantalla.comparaFechas(fechaSituacioConsultat)>0)){
					return true;
				}else{				
					Map error = new HashMap();
					error.put("ERROR","ERDEM0550");
					error.put("CAM_DEM_IDE_DEM",iDemConsultat.get("CAM_DEM_IDE_DEM"));
					error.put("CAM_CNV_COD",hDatosPantalla.get("CAM_CNV_COD"));
					List llistaError = new ArrayList();
					llistaError.add(error);
					info.setErrores(llistaError);
					return false;
				}			
			}else{
				return true;
			}
		}catch (Exception e){
			throw new SicasException("Error en SrvGestionRelDemConveni.validarModificacioRDC",e);
		}
	}
	
    @SuppressWarnings("unchecked")
	private HashMap extrauDadesComuns(HashMap hDatos) throws SicasException {
    	HashMap hm = new HashMap();
    	try{
	    	hm.put("CAM_CONV_ID",hDatos.get("CAM_CONV_ID"));
	    	hm.put("CAM_CONVOCATORIA",hDatos.get("CAM_CONVOCATORIA"));
	    	hm.put("CAM_CONV_FEC_INI",hDatos.get("CAM_CONV_FEC_INI"));
	    	hm.put("CAM_CONV_SIT",hDatos.get("CAM_CONV_SIT"));
	    	hm.put("CAM_CNV_COD",hDatos.get("CAM_CNV_COD"));
	    	hm.put("CAM_CONV_FEC_REA",hDatos.get("CAM_CONV_FEC_REA"));
	    	hm.put("CAM_CONV_CAU_SIT",hDatos.get("CAM_CONV_CAU_SIT"));
	    	hm.put("CAM_CONV_FEC_SIT",hDatos.get("CAM_CONV_FEC_SIT"));
	    	hm.put("CAM_CODI_COL_ESPF_AGEN",hDatos.get("CAM_CODI_COL_ESPF_AGEN"));
			return hm;
    	}catch (Exception e){
    		log.error("error extrauDadesComuns", e);
    		throw new SicasException("Error en SrvGestionRelDemConveni.extrauDadesComuns" ,e);
    	}		
    }
    
    @SuppressWarnings("unchecked")
	private void afegirErrors(InfoProceso ipOrigen,InfoProceso ipDesti ) throws SicasException{
    	HashMap hErrors= new HashMap();
    	String campoOrigen;
		try{
			InfoError ieOrigen = ipOrigen.getMapaMsgErrores();			
			if (ieOrigen == null || ieOrigen.isEmpty())
				return ;
			
			Iterator it = ieOrigen.keySet().iterator();  		   
		    while(it.hasNext()){			        	
		        campoOrigen= (String)it.next();  
		        List errorescampoOrigen = (List)ieOrigen.get(campoOrigen);
				if(errorescampoOrigen != null && ! errorescampoOrigen.isEmpty()){
					List errores = (List)ipDesti.getMapaMsgErrores().get(campoOrigen);
					if(errores == null){
						errores = new ArrayList();
						ipDesti.getMapaMsgErrores().put(campoOrigen,errores);
					}
		            errores.addAll((ArrayList)errorescampoOrigen);
				}				
		    }
		}catch (Exception e){
			log.error("error afegirErrors", e);
			throw new SicasException("Error en SrvGestionRelDemConveni.afegirErrors" ,e);
		}
	}
	
    @SuppressWarnings("unchecked")
	private void afegirAdvertencies(InfoProceso ipOrigen,InfoProceso ipDesti ) throws SicasException{
    	HashMap hErrors= new HashMap();
    	String campoOrigen;
		try{
			InfoError ieOrigen = ipOrigen.getMapaMsgAdvertencias();			
			if (ieOrigen == null || ieOrigen.isEmpty())
				return ;
			
			Iterator it = ieOrigen.keySet().iterator();  		   
		    while(it.hasNext()){			        	
		        campoOrigen= (String)it.next();  
		        List errorescampoOrigen = (List)ieOrigen.get(campoOrigen);
				if(errorescampoOrigen != null && ! errorescampoOrigen.isEmpty()){
					List errores = (List)ipDesti.getMapaMsgAdvertencias().get(campoOrigen);
					if(errores == null){
						errores = new ArrayList();
						ipDesti.getMapaMsgAdvertencias().put(campoOrigen,errores);
					}
		            errores.addAll((ArrayList)errorescampoOrigen);
				}				
		    }
		}catch (Exception e){
			log.error("error afegirAdvertencies", e);
			throw new SicasException("Error en SrvGestionRelDemConveni.afegirAdvertencies" ,e);
		}
	}
	
    @SuppressWarnings("unchecked")
	private void parsejaErrorsMultiples(InfoProceso ip,List errors) throws SicasException{
		try{
			HashMap aux = new HashMap();
			List varError = new ArrayList();
			for (int i=0; i<errors.size(); i++){
				aux = (HashMap)errors.get(i);
				if (aux.get("ERROR") != null)
				{
					varError.add(aux.get("CAM_DEM_IDE_DEM"));
					varError.add(aux.get("CAM_CNV_COD"));
					ip.getMapaMsgErrores().addError((String)aux.get("ERROR"),varError);
				}
				varError = new ArrayList();
			}	
		}catch (Exception e){
			log.error("error parsejaErrorsMultiples", e);
			throw new SicasException("Error en SrvGestionRelDemConveni.parsejaErrorsMultiples" ,e);
		}
	}
	
}

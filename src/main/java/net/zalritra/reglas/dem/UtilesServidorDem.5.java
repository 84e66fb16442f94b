package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.UtilesInfo;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Server-side rules on demands. The only state is the static logger, so instances hold nothing
 * between calls.
 */
public class UtilesServidorDem {

	static Logger myLog = Logger
			.getLogger(UtilesServidorDem.class.getName());

	/**
	 * Funcionalidad que calcula si es necesario renovar la demanda de manera automática
	 * o no, según las reglas RN1 y RN2.
	 *
	 * <p>
	 * Solo se estudia la renovación si la situación actual de la demanda es Alta y su estado
	 * no es Candidata. Se comprueban, en orden, los cambios en la fecha de tramitación, en el
	 * ámbito de búsqueda, en la situación y causa de situación y en los colectivos especiales;
	 * la primera regla que se cumple fija la acción de renovación. Si ninguna la fija pero
	 * cambia el período de renovación, la acción de renovación es '07'.
	 * Por último se determina la fecha prevista de renovación (RN2).
	 *
	 * @param oInfo Contendrá el objeto con la operación inbound u outbound.
	 * @param bOutBound Indica de que tipo de llamada estamos tratando, si es verdadero será outbound falso en caso contrario.
	 * @param oSesionUsuario Información de sesión del usuario.
	 * @param infoDemAnt Información de la demanda antes de la modificación.
	 * @param infoDem Información de la demanda modificada.
	 * @param anotarPrestaciones No se usa en este método.
	 * @return HashMap con los valores acción renovación, renovación (booleano) y fecha prevista renovación.
	 * @throws Exception Relanza cualquier excepción que haya podido ocurrir producto de la ejecución.
	 */
	public HashMap comprobarRenovacionAutomatica(Object oInfo, boolean bOutBound,
			InterfaceSesionUsuario oSesionUsuario, InfoDem infoDemAnt,
			InfoDem infoDem, boolean anotarPrestaciones) throws Exception{
		
		if(myLog.isDebugEnabled())myLog.debug("Inicio: comprobarRenovacionAutomatica(oInfoProceso, oSesionUsuario, infoDemAnt, infoDem, anotarPrestaciones)");
		
		InterfaceInfoProceso oInfoProceso = null;
		InfoComunicaciones oInfoCom = null;  
		
		InfoError infoError = null;
		String modulo = null;
		String proceso = null;
		
		// oInfo must be an InterfaceInfoProceso when bOutBound is true and an InfoComunicaciones
		// otherwise, or the cast throws ClassCastException. On the inbound path infoError, modulo
		// and proceso stay null and are only logged.
		if(bOutBound){
			oInfoProceso = (InterfaceInfoProceso) oInfo;
			infoError = oInfoProceso.getMapaMsgErrores();
			modulo = oInfoProceso.getModulo();
			proceso = oInfoProceso.getProceso();
		}else{
			oInfoCom = ((InfoComunicaciones) oInfo);
			
		}
		
		if(myLog.isDebugEnabled())myLog.debug("infoError"+infoError);
		if(myLog.isDebugEnabled())myLog.debug("modulo"+modulo);
		if(myLog.isDebugEnabled())myLog.debug("proceso"+proceso);
		if(myLog.isDebugEnabled())myLog.debug("oInfoCom"+oInfoCom);
		
		// Each parameter query below calls remove() on this facade in its finally block, whether
		// or not the query succeeded.
		EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
		HashMap lhreturn = new HashMap();
		ArrayList aErrores = new ArrayList();

		new UtilesDem();
		
		String lscodsitact = (String) infoDem.get("CAM_DEM_COD_SIT_ACT");
		if(myLog.isDebugEnabled())myLog.debug("lscodsitact:"+lscodsitact);
		
		// Only situation "A", compared case-insensitively, is studied. A null or any other
		// situation returns a map holding only RENOVACION false, without ACCION_RENOVACION or
		// FECHA_PREVISTA.
		if(lscodsitact!=null && lscodsitact.equalsIgnoreCase("A")){
			
			String lsestado = (String) infoDem.get("CAM_DEM_EST_DEM");
			if(myLog.isDebugEnabled())myLog.debug("lsestado:"+lsestado);
			// Estado "O" returns before any parameter query, again with only RENOVACION false in
			// the map.
			if (lsestado!=null && lsestado.equalsIgnoreCase("O")){
				myLog.warn("El estado de la demanda es 'Candidata'");
				lhreturn.put("RENOVACION", new Boolean(false));
				return lhreturn;
			}			
			
			if(myLog.isDebugEnabled())myLog.debug("Comprobaci\u00f3n si se cumplen las condiciones para realizar una renovaci\u00f3n de la demanda de forma autom\u00e1tica RN1");
			
			// lbrenovacion records that a rule has already fixed the action. Every later block is
			// guarded by !lbrenovacion, so the order of the blocks is their precedence and the
			// first rule that matches wins.
			Boolean lbrenovacion = new Boolean(false);
			String lsaccionRenovacion = null;
			
			String lsfectraact = (String) infoDem.get("CAM_DEM_FEC_TRA");
			if(myLog.isDebugEnabled())myLog.debug("lsfectraact:"+lsfectraact);
			
			String lsfectraant = (String) infoDemAnt.get("CAM_DEM_FEC_TRA");
			if(myLog.isDebugEnabled())myLog.debug("lsfectraant:"+lsfectraant);
			
			// A change in tramitation date is considered only on outbound calls. When both dates
			// are null nothing is checked.
			if(lsfectraact==null && lsfectraant==null){
				if(myLog.isDebugEnabled())myLog.debug("lsfectraact y lsfectraant son null");
			}else if(bOutBound){
				// The last clause is evaluated only when both dates are non-null, because the two
				// clauses before it catch a single null. The comparison ignores case.
				if((lsfectraact==null && lsfectraant!=null) ||
						(lsfectraact!=null && lsfectraant==null) ||
						(!lsfectraact.equalsIgnoreCase(lsfectraant))){
					if(myLog.isDebugEnabled())myLog.debug("lsfectraact es diferente de lsfectraant");
					
					String lsuag = (String)infoDem.get("CAM_DEM_UAG_INS");
					if(myLog.isDebugEnabled())myLog.debug("lsuag:"+lsuag);
					
					String lsca1 = UtilesDem.obtenerComunidadDemanda(oSesionUsuario, lsuag);
					if(myLog.isDebugEnabled())myLog.debug("lsca1:"+lsca1);
					
					String lsUAGAct = oSesionUsuario.getCodigoUAGEntidadGestora();
					if(myLog.isDebugEnabled())myLog.debug("lsUAGAct:"+lsUAGAct);
					
					String lsca2 = UtilesDem.obtenerComunidadDemanda(oSesionUsuario, lsUAGAct);				
					if(myLog.isDebugEnabled())myLog.debug("lsca2:"+lsca2);
					
					// RN1 1 applies only when the community of the registration UAG equals that of
					// the session user's managing entity. A null community for the demand never
					// matches.
					if((lsca1!=null && lsca1.equalsIgnoreCase(lsca2))){
						if(myLog.isDebugEnabled())myLog.debug("RN1 1");
						lbrenovacion = new Boolean(true);
						lsaccionRenovacion = "04";
					}
				}
			}
			
			ArrayList ambResAnt = (ArrayList) infoDemAnt.getAmbitoRestringido();
			if(myLog.isDebugEnabled())myLog.debug("ambResAnt"+ambResAnt);
			
			ArrayList ambResAct = (ArrayList) infoDem.getAmbitoRestringido();
			if(myLog.isDebugEnabled())myLog.debug("ambResAct"+ambResAct);
			
			// Only the keys of the session table TBXCPAIS-CEENOESP are used. They are copied into
			// a list, which is the form contieneAlgunValor is called with.
			Map paisesCEESinEspaña = oSesionUsuario.getElementos("TBXCPAIS-CEENOESP", null);
			Set paisesCEESinEspAux = paisesCEESinEspaña.keySet();
			List paisesCEESinEsp = new ArrayList();
			Iterator iter = paisesCEESinEspAux.iterator();
			while(iter.hasNext()){
				paisesCEESinEsp.add(iter.next());
			}
			if(myLog.isDebugEnabled())myLog.debug("paisesCEESinEsp"+paisesCEESinEsp);
			
			String lsambbusempant = (String) infoDemAnt.get("CAM_DEM_AMB_BUS_EMP");			
			if(myLog.isDebugEnabled())myLog.debug("lsambbusempant:"+lsambbusempant);
			
			String lsambbusempact = (String) infoDem.get("CAM_DEM_AMB_BUS_EMP");			
			if(myLog.isDebugEnabled())myLog.debug("lsambbusempact:"+lsambbusempact);
			
			ArrayList parRenAmb = null;
			
			// Both parameter queries fail the same way. Outbound calls rethrow the original
			// exception. Inbound calls throw DatosException("ERROR GENERAL DATOS"). The error list
			// stored in lhreturn is not returned, because the method exits by throwing.
			try{
				parRenAmb = fachada.consultarParRenAmbVigentes(oSesionUsuario);
			}catch(Exception e){
				myLog.error("comprobarRenovacionAutomatica(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoDem infoDemAnt, InfoDem infoDem). Excepci\u00f3n(1).",e);
				if(bOutBound){
					aErrores.add("ERDEM0002");
					lhreturn.put("ERROR",aErrores);
					throw e;
				}
				aErrores.add("ERROR GENERAL DATOS");
				lhreturn.put("ERROR",aErrores);
				throw new DatosException("ERROR GENERAL DATOS"); 
			}finally {
				if (fachada != null) fachada.remove();
			}
			
			if(myLog.isDebugEnabled())myLog.debug("parRenAmb"+parRenAmb);
			
			if(!lbrenovacion){
				// This rule matches when the previous restricted ambit had no such country and the
				// current one has one, or when an inserted row of the previous list holds one. The
				// action is looked up with type "E" for the current search ambit.
				if( ((!UtilesInfo.contieneAlgunValor(ambResAnt, paisesCEESinEsp, "CAM_DEM_PAI_ABR")) && 
					  UtilesInfo.contieneAlgunValor(ambResAct, paisesCEESinEsp, "CAM_DEM_PAI_ABR")) ||
					  UtilesInfo.contieneAlgunValor(UtilesInfo.obtenerInsertados(ambResAnt), paisesCEESinEsp, "CAM_DEM_PAI_ABR") ){
					//1.1 Se añade algún país de la CE al ámbito restringido.
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb, lsambbusempact, "E","18");
				}else if(lsambbusempact!=null && lsambbusempact.equalsIgnoreCase("12")){
					if(myLog.isDebugEnabled())myLog.debug("lsambbusempact es igual a ambito busqueda restringido");
					
					// This rule matches when a listed country disappears from the restricted
					// ambit, or a deleted row of the previous list holds one. It is reached only
					// when the current search ambit is "12".
					if( (UtilesInfo.contieneAlgunValor(ambResAnt, paisesCEESinEsp, "CAM_DEM_PAI_ABR") && 
						!UtilesInfo.contieneAlgunValor(ambResAct, paisesCEESinEsp, "CAM_DEM_PAI_ABR")) || 
			    		UtilesInfo.contieneAlgunValor(UtilesInfo.obtenerBorrados(ambResAnt), paisesCEESinEsp, "CAM_DEM_PAI_ABR")){
			    		//2.1 Se quita algún país de la CE del ámbito restringido.
						if(myLog.isDebugEnabled())myLog.debug("RN1 2.1");
						lbrenovacion = new Boolean(true);
						lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb, lsambbusempact, "A","17");
			    	}else if(lsambbusempant!=null && lsambbusempant.equalsIgnoreCase("09")){
			    		if(myLog.isDebugEnabled())myLog.debug("lsambbusempant es igual a ambito busqueda fuera y lsambbusempact es ambito busqueda restringido");
			    		//2.2 lsambbusempant="09" (búsqueda fuera de la CE) y lsambbusempact="12" (búsqueda restringida)	
			    		if (UtilesInfo.contieneAlgunValor(ambResAct, paisesCEESinEsp, "CAM_DEM_PAI_ABR")){
			    			lbrenovacion = new Boolean(true);
			    			lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb, lsambbusempact, "E","18");			
			    		}
			    	}
				}else{
					if(myLog.isDebugEnabled())myLog.debug("lsambbusempact no es igual a ambito busqueda restringido");
					
					// Entering "09" from any other value, including null, takes the entry action.
					// Leaving "09" for any other value takes the exit action.
					if((lsambbusempant==null || !lsambbusempant.equalsIgnoreCase("09")) &&
							(lsambbusempact!=null && lsambbusempact.equalsIgnoreCase("09")) ){
						//3.1 si ambito búsqueda lsambbusempant<>"09" y  lsambbusempact="09"	
						if(myLog.isDebugEnabled())myLog.debug("RN1 2.2");
			    		lbrenovacion = new Boolean(true);
			    		lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb, lsambbusempact, "A","17");
			    	}else if(lsambbusempant!=null && lsambbusempant.equalsIgnoreCase("09") &&
			    			(lsambbusempact==null || !lsambbusempact.equalsIgnoreCase("09"))){
			    		//3.2 si ambito búsqueda lsambbusempant="09" y  lsambbusempact<>"09"							
						if(myLog.isDebugEnabled())myLog.debug("RN1 3.2");
			    		lbrenovacion = new Boolean(true);
			    		lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb, lsambbusempact, "E","18");
					}
				}
			}
			
			String lscodsitant = (String) infoDemAnt.get("CAM_DEM_COD_SIT_ACT");
			if(myLog.isDebugEnabled())myLog.debug("lscodsitant:"+lscodsitant);
			
			if(!lbrenovacion){
				//RN1.4 Paso de Suspensión a Alta.
				if(lscodsitant!=null && lscodsitant.equalsIgnoreCase("S") && lscodsitact!=null && lscodsitact.equalsIgnoreCase("A")){
					if(myLog.isDebugEnabled())myLog.debug("RN1 4");
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = "09";
				}
			}
			
			String lscausitact = (String) infoDem.get("CAM_DEM_CAU_SIT_ACT");
			if(myLog.isDebugEnabled())myLog.debug("lscausitact:"+lscausitact);
			
			if(!lbrenovacion){
				//RN1.5 Recuperación baja errónea.
				if(lscodsitant!=null && lscodsitant.equalsIgnoreCase("B") && lscodsitact!=null && lscodsitact.equalsIgnoreCase("A") && lscausitact!=null && lscausitact.equalsIgnoreCase("703")){
					if(myLog.isDebugEnabled())myLog.debug("RN1 5");
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = "08";
				}
			}
			
			String lscausitant = (String) infoDemAnt.get("CAM_DEM_CAU_SIT_ACT");
			if(myLog.isDebugEnabled())myLog.debug("lscausitant:"+lscausitant);
			
			if(!lbrenovacion){
				//RN1.6 Cambio de causa de situación de 702 a 700.
				if(lscausitant!=null && lscausitant.equalsIgnoreCase("702") && lscausitact!=null && lscausitact.equalsIgnoreCase("700")){
					if(myLog.isDebugEnabled())myLog.debug("RN1 6");
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = "13";
				}
			}
			
			// The default renewal period comes from the session. The last calculated period comes
			// from the previous demand. Both are used only in the '07' check.
			String periodoRenovacionDefecto = oSesionUsuario.getValor("DMD_PER_REN");
			if(myLog.isDebugEnabled())myLog.debug("periodoRenovacionDefecto: "+periodoRenovacionDefecto);
			
			String ultPerRenCal = (String) infoDemAnt.get("CAM_DEM_ULT_PER_REN_CAL");
			if(myLog.isDebugEnabled())myLog.debug("ultPerRenCal:"+ultPerRenCal);
			
			// perRenExc and accionAutomatica are set together when a change matched but no
			// parameterised action exists. They feed the period comparison that may yield action
			// '07'.
			String perRenExc = null; 
			boolean accionAutomatica = false;
			
			if(!lbrenovacion){
				// colEspAnt keeps every item of the previous demand. colEspAct is filtered by
				// obtenerItemsNoBorrados. The inserted and deleted markers are read from
				// colEspAnt.
				ArrayList colEspAnt = (ArrayList) infoDemAnt.getColectivosEspeciales();
				if(myLog.isDebugEnabled())myLog.debug("colEspAnt"+colEspAnt);
				
				int longColEspAnt = 0;
				if(colEspAnt!=null)longColEspAnt = colEspAnt.size();
				
				ArrayList colEspAct = (ArrayList)UtilesInfo.obtenerItemsNoBorrados((ArrayList) infoDem.getColectivosEspeciales());
				if(myLog.isDebugEnabled())myLog.debug("colEspAct"+colEspAct);
				
				ArrayList parRenCol = null;
				
				try{
					parRenCol = fachada.consultarParRenColVigentes(oSesionUsuario);
				}catch(Exception e){
					myLog.error("comprobarRenovacionAutomatica(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoDem infoDemAnt, InfoDem infoDem). Excepci\u00f3n(2).",e);
					if(bOutBound){
						aErrores.add("ERDEM0002");
						lhreturn.put("ERROR",aErrores);
						throw e;
					}
					aErrores.add("ERROR GENERAL DATOS");
					throw new DatosException("ERROR GENERAL DATOS"); 
				}finally {
					if (fachada != null) fachada.remove();
				}
				
				if(myLog.isDebugEnabled())myLog.debug("parRenCol"+parRenCol);				
				
				int longParRenCol = 0;
				if(parRenCol!=null)longParRenCol = parRenCol.size();
				
				// Altas y eliminaciones de colectivos especiales con acción de renovación por defecto
				if( (UtilesInfo.contieneValor(colEspAnt,"10","CAM_DEM_COD_COL_ESP", true) && 
					!UtilesInfo.contieneValor(colEspAct,"10","CAM_DEM_COD_COL_ESP", true))
					|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"10", "CAM_DEM_COD_COL_ESP")){
					if(myLog.isDebugEnabled())myLog.debug("RN1 7.1");
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "10", "E", "11");
				}else if((UtilesInfo.contieneValor(colEspAnt,"17","CAM_DEM_COD_COL_ESP", true) && 
							!UtilesInfo.contieneValor(colEspAct,"17","CAM_DEM_COD_COL_ESP", true))
						||UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"17", "CAM_DEM_COD_COL_ESP")){
					if(myLog.isDebugEnabled())myLog.debug("RN1 7.1 b");
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "17", "E", "11");
				}else if((!UtilesInfo.contieneValor(colEspAnt,"10","CAM_DEM_COD_COL_ESP", true) && 
							UtilesInfo.contieneValor(colEspAct,"10","CAM_DEM_COD_COL_ESP", true) )
						||UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"10", "CAM_DEM_COD_COL_ESP")){
					if(myLog.isDebugEnabled())myLog.debug("RN1 7.2");
					lbrenovacion = new Boolean(true);															
					lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "10", "A", "12");
				}else if((!UtilesInfo.contieneValor(colEspAnt,"17","CAM_DEM_COD_COL_ESP", true) && 
							UtilesInfo.contieneValor(colEspAct,"17","CAM_DEM_COD_COL_ESP", true) )
						||UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"17", "CAM_DEM_COD_COL_ESP")){
					if(myLog.isDebugEnabled())myLog.debug("RN1 7.2 b");
					lbrenovacion = new Boolean(true);															
					lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "17", "A", "50");
				}else if((UtilesInfo.contieneValor(colEspAnt,"08","CAM_DEM_COD_COL_ESP", true) && 
							!UtilesInfo.contieneValor(colEspAct,"08","CAM_DEM_COD_COL_ESP", true))
						||UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"08", "CAM_DEM_COD_COL_ESP")){
					if(myLog.isDebugEnabled())myLog.debug("RN1 7.3");
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "08", "E", "16");
				}else if( (!UtilesInfo.contieneValor(colEspAnt,"08","CAM_DEM_COD_COL_ESP", true) && 
							UtilesInfo.contieneValor(colEspAct,"08","CAM_DEM_COD_COL_ESP", true))
						|| UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"08", "CAM_DEM_COD_COL_ESP")){
					if(myLog.isDebugEnabled())myLog.debug("RN1 7.4");
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "08", "A", "15");
				}else if( (!UtilesInfo.contieneValor(colEspAnt,"07","CAM_DEM_COD_COL_ESP", true) && 
						UtilesInfo.contieneValor(colEspAct,"07","CAM_DEM_COD_COL_ESP", true))
						|| UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"07", "CAM_DEM_COD_COL_ESP")){
					if(myLog.isDebugEnabled())myLog.debug("RN1 7.5");
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "07", "A", "14");
				}else if(  (!UtilesInfo.contieneValor(colEspAnt,"06","CAM_DEM_COD_COL_ESP", true) && 
						UtilesInfo.contieneValor(colEspAct,"06","CAM_DEM_COD_COL_ESP", true))
						|| UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"06", "CAM_DEM_COD_COL_ESP")){
					if(myLog.isDebugEnabled())myLog.debug("RN1 7.6");
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "06", "A", "19");
				}else if( (UtilesInfo.contieneValor(colEspAnt,"06","CAM_DEM_COD_COL_ESP", true) && 
						!UtilesInfo.contieneValor(colEspAct,"06","CAM_DEM_COD_COL_ESP", true))
						|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"06", "CAM_DEM_COD_COL_ESP")){
					if(myLog.isDebugEnabled())myLog.debug("RN1 7.7");
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "06", "E", "20");
				}else if( (UtilesInfo.contieneValor(colEspAnt,"03","CAM_DEM_COD_COL_ESP", true) && 
						!UtilesInfo.contieneValor(colEspAct,"03","CAM_DEM_COD_COL_ESP", true))
						|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"03", "CAM_DEM_COD_COL_ESP")){
					if(myLog.isDebugEnabled())myLog.debug("RN1 7.8");
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "03", "E", "22");
				}else{
					String codColEsp = "";
					String perRenColEsp = "";
					
					// Se busca un colectivo parametrizado eliminado cuyo período no es el de por defecto
					boolean realizarAccion = false;
					// The loop stops at the first parameter row whose collective was removed and
					// whose exceptional period differs from the default. A null period counts as
					// different. perRenColEsp is left holding that row's period, which the check
					// below compares against.
					for(int j=0; j<longParRenCol && !realizarAccion; j++){
						codColEsp = (String)((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_COD_COL_ESP");		
						perRenColEsp = (String)((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_PER_EXC_REN");
						if(myLog.isDebugEnabled())myLog.debug("codColEsp: "+codColEsp);
						if(myLog.isDebugEnabled())myLog.debug("perRenColEsp: "+perRenColEsp);
						
						if(((UtilesInfo.contieneValor(colEspAnt,codColEsp,"CAM_DEM_COD_COL_ESP", true)
								&&!UtilesInfo.contieneValor(colEspAct,codColEsp,"CAM_DEM_COD_COL_ESP", true))
								|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),codColEsp, "CAM_DEM_COD_COL_ESP"))
								&& (perRenColEsp==null || !perRenColEsp.equalsIgnoreCase(periodoRenovacionDefecto))){
							realizarAccion = true;
						}
					}
					
					// No se renueva si algún colectivo actual tiene el mismo período
					if(realizarAccion){						
						boolean periodoEncontrado = false;
						String codColEspAct = "";
						String perColEspAct = "";
							
						// For each current collective, its period is looked up in the parameter
						// table. If any current collective has the same period as the removed one
						// (two nulls count as equal), the effective period does not change and
						// action '24' is dropped. Collectives with no parameter row are ignored.
						for(int i=0; i<colEspAct.size() && realizarAccion; i++){
							codColEspAct = (String)((Map)colEspAct.get(i)).get("CAM_DEM_COD_COL_ESP");
							if(myLog.isDebugEnabled())myLog.debug("codColEspAnt: "+codColEspAct);
							
							periodoEncontrado = false;
							for(int j=0; j<longParRenCol && !periodoEncontrado; j++){
								codColEsp = (String)((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_COD_COL_ESP");					
								if(myLog.isDebugEnabled())myLog.debug("codColEsp: "+codColEsp);
									
								if(codColEsp.equalsIgnoreCase(codColEspAct)){
									perColEspAct = (String)((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_PER_EXC_REN");				
									periodoEncontrado = true;
								}
							}
							
							if(myLog.isDebugEnabled())myLog.debug("perColEspAnt:"+perColEspAct);
							if( periodoEncontrado && (perColEspAct==null && perRenColEsp==null || 
									(perColEspAct!=null && perRenColEsp!=null && perColEspAct.equalsIgnoreCase(perRenColEsp))) ){
								realizarAccion = false;
							}
						}
					}
										
					if(realizarAccion){
						if(myLog.isDebugEnabled())myLog.debug("RN1 7.9");
						lbrenovacion = new Boolean(true);
						lsaccionRenovacion = "24";
					}else{
						// Se busca un colectivo parametrizado añadido cuyo período no es el de por defecto
						for(int j=0; j<longParRenCol && !realizarAccion; j++){
							codColEsp = (String)((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_COD_COL_ESP");		
							perRenColEsp = (String)((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_PER_EXC_REN");
							if(myLog.isDebugEnabled())myLog.debug("codColEsp: "+codColEsp);
							if(myLog.isDebugEnabled())myLog.debug("perRenColEsp: "+perRenColEsp);
							
							if(((!UtilesInfo.contieneValor(colEspAnt,codColEsp,"CAM_DEM_COD_COL_ESP", true)
									&&UtilesInfo.contieneValor(colEspAct,codColEsp,"CAM_DEM_COD_COL_ESP", true))
									|| UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),codColEsp, "CAM_DEM_COD_COL_ESP"))
									&& (perRenColEsp==null || !perRenColEsp.equalsIgnoreCase(periodoRenovacionDefecto))){
								realizarAccion = true;
							}
						}
						
						// No se renueva si algún colectivo anterior tenía el mismo período
						if(realizarAccion){
							boolean periodoEncontrado = false;
							String codColEspAnt = "";
							String perColEspAnt = "";
								
							// The added collective's period is compared against every previous
							// collective. A match on period cancels action '24', just as in the
							// removal case.
							for(int i=0; i<longColEspAnt && realizarAccion; i++){
								codColEspAnt = (String)((Map)colEspAnt.get(i)).get("CAM_DEM_COD_COL_ESP");
								if(myLog.isDebugEnabled())myLog.debug("codColEspAnt: "+codColEspAnt);
								
								periodoEncontrado = false;
								for(int j=0; j<longParRenCol && !periodoEncontrado; j++){
									codColEsp = (String)((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_COD_COL_ESP");					
									if(myLog.isDebugEnabled())myLog.debug("codColEsp: "+codColEsp);
										
									if(codColEsp.equalsIgnoreCase(codColEspAnt)){
										perColEspAnt = (String)((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_PER_EXC_REN");				
										periodoEncontrado = true;
									}
								}
								
								if(myLog.isDebugEnabled())myLog.debug("perColEspAnt:"+perColEspAnt);
								if( periodoEncontrado && (perColEspAnt==null && perRenColEsp==null || 
										(perColEspAnt!=null && perRenColEsp!=null && perColEspAnt.equalsIgnoreCase(perRenColEsp))) ){
									realizarAccion = false;
								}
							}
						}
											
						if(realizarAccion){
							if(myLog.isDebugEnabled())myLog.debug("RN1 7.10");
							lbrenovacion = new Boolean(true);
							lsaccionRenovacion = "24";
						}
					}						
					
					// In this chain a null last argument is passed. When the parameter table
					// yields no action, the collective's exceptional period is kept in perRenExc
					// and accionAutomatica is set, so the period comparison further down decides.
					// Only the addition of 03 passes a non-null value and sets the renewal
					// directly.
					if(!lbrenovacion){						
						// Sin acción parametrizada se toma el período de renovación excepcional del colectivo
						if((!UtilesInfo.contieneValor(colEspAnt,"03","CAM_DEM_COD_COL_ESP", true) && 
								UtilesInfo.contieneValor(colEspAct,"03","CAM_DEM_COD_COL_ESP", true) )
								||UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"03", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_PREJUBILADO - A");
							lbrenovacion = new Boolean(true);
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "03", "A", "21");
						}else if((UtilesInfo.contieneValor(colEspAnt,"07","CAM_DEM_COD_COL_ESP", true) && 
								!UtilesInfo.contieneValor(colEspAct,"07","CAM_DEM_COD_COL_ESP", true) )
								|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"07", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_DEMANDANTE_EXPORTA_PRESTACION - E");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "07", "E",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "07");
								accionAutomatica = true;
							}
						}else if((UtilesInfo.contieneValor(colEspAnt,"01","CAM_DEM_COD_COL_ESP", true) && 
								!UtilesInfo.contieneValor(colEspAct,"01","CAM_DEM_COD_COL_ESP", true))
								|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"01", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_ESTUDIANTE - E");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "01", "E",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "01");
								accionAutomatica = true;
							}
						}else if((!UtilesInfo.contieneValor(colEspAnt,"01","CAM_DEM_COD_COL_ESP", true) && 
								UtilesInfo.contieneValor(colEspAct,"01","CAM_DEM_COD_COL_ESP", true) )
								||UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"01", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_ESTUDIANTE - A");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "01", "A",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "01");
								accionAutomatica = true;
							}
						}else if((UtilesInfo.contieneValor(colEspAnt,"02","CAM_DEM_COD_COL_ESP", true) && 
								!UtilesInfo.contieneValor(colEspAct,"02","CAM_DEM_COD_COL_ESP", true))
								|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"02", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_PERFIL_COMUNITARIO - E");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "02", "E",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "02");
								accionAutomatica = true;
							}
						}else if((!UtilesInfo.contieneValor(colEspAnt,"02","CAM_DEM_COD_COL_ESP", true) && 
								UtilesInfo.contieneValor(colEspAct,"02","CAM_DEM_COD_COL_ESP", true) )
								||UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"02", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_PERFIL_COMUNITARIO - A");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "02", "A",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "02");
								accionAutomatica = true;
							}
						}else if((UtilesInfo.contieneValor(colEspAnt,"04","CAM_DEM_COD_COL_ESP", true) && 
								!UtilesInfo.contieneValor(colEspAct,"04","CAM_DEM_COD_COL_ESP", true) )
								|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"04", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_PENSIONISTAS_JUBILACION - E");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "04", "E",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "04");
								accionAutomatica = true;
							}
						}else if((!UtilesInfo.contieneValor(colEspAnt,"04","CAM_DEM_COD_COL_ESP", true) && 
								UtilesInfo.contieneValor(colEspAct,"04","CAM_DEM_COD_COL_ESP", true) )
								||UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"04", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_PENSIONISTAS_JUBILACION - A");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "04", "A",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "04");
								accionAutomatica = true;
							}
						}else if((UtilesInfo.contieneValor(colEspAnt,"05","CAM_DEM_COD_COL_ESP", true) && 
								!UtilesInfo.contieneValor(colEspAct,"05","CAM_DEM_COD_COL_ESP", true) )
								|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"05", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_PENSIONISTAS_INVALIDEZ - E");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "05", "E",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "05");
								accionAutomatica = true;
							}
						}else if((!UtilesInfo.contieneValor(colEspAnt,"05","CAM_DEM_COD_COL_ESP", true) && 
								UtilesInfo.contieneValor(colEspAct,"05","CAM_DEM_COD_COL_ESP", true) )
								||UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"05", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_PENSIONISTAS_INVALIDEZ - A");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "05", "A",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "05");
								accionAutomatica = true;
							}
						}else if((UtilesInfo.contieneValor(colEspAnt,"09","CAM_DEM_COD_COL_ESP", true) && 
								!UtilesInfo.contieneValor(colEspAct,"09","CAM_DEM_COD_COL_ESP", true) )
								|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"09", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_AUTONOMO - E");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "09", "E",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "09");
								accionAutomatica = true;
							}
						}else if((!UtilesInfo.contieneValor(colEspAnt,"09","CAM_DEM_COD_COL_ESP", true) && 
								UtilesInfo.contieneValor(colEspAct,"09","CAM_DEM_COD_COL_ESP", true) )
								||UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"09", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_AUTONOMO - A");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "09", "A",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "09");
								accionAutomatica = true;
							}
						}else if((UtilesInfo.contieneValor(colEspAnt,"11","CAM_DEM_COD_COL_ESP", true) && 
								!UtilesInfo.contieneValor(colEspAct,"11","CAM_DEM_COD_COL_ESP", true))
								|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"11", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_PREJUBILADO_CON_INTERMEDIACION - E");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "11", "E",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "11");
								accionAutomatica = true;
							}
						}else if((!UtilesInfo.contieneValor(colEspAnt,"11","CAM_DEM_COD_COL_ESP", true) && 
								UtilesInfo.contieneValor(colEspAct,"11","CAM_DEM_COD_COL_ESP", true) )
								||UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"11", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_PREJUBILADO_CON_INTERMEDIACION - A");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "11", "A",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "11");
								accionAutomatica = true;
							}
						}else if((UtilesInfo.contieneValor(colEspAnt,"20","CAM_DEM_COD_COL_ESP", true) && 
								!UtilesInfo.contieneValor(colEspAct,"20","CAM_DEM_COD_COL_ESP", true))
								|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"20", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_MEJORA_EMPLEO - E");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "20", "E",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "20");
								accionAutomatica = true;
							}
						}else if((!UtilesInfo.contieneValor(colEspAnt,"20","CAM_DEM_COD_COL_ESP", true) && 
								UtilesInfo.contieneValor(colEspAct,"20","CAM_DEM_COD_COL_ESP", true) )
								||UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"20", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_MEJORA_EMPLEO - A");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "20", "A",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "20");
								accionAutomatica = true;
							}
						}else if((UtilesInfo.contieneValor(colEspAnt,"30","CAM_DEM_COD_COL_ESP", true) && 
								!UtilesInfo.contieneValor(colEspAct,"30","CAM_DEM_COD_COL_ESP", true) )
								|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"30", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_AEBAS - E");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "30", "E",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "30");
								accionAutomatica = true;
							}
						}else if((!UtilesInfo.contieneValor(colEspAnt,"30","CAM_DEM_COD_COL_ESP", true) && 
								UtilesInfo.contieneValor(colEspAct,"30","CAM_DEM_COD_COL_ESP", true) )
								||UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"30", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_AEBAS - A");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "30", "A",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "30");
								accionAutomatica = true;
							}
						}else if((UtilesInfo.contieneValor(colEspAnt,"97","CAM_DEM_COD_COL_ESP", true) && 
								!UtilesInfo.contieneValor(colEspAct,"97","CAM_DEM_COD_COL_ESP", true) )
								|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"97", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_DEMANDANTE_INTERMEDIAR_PRESTACION - E");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "97", "E",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "97");
								accionAutomatica = true;
							}
						}else if((!UtilesInfo.contieneValor(colEspAnt,"97","CAM_DEM_COD_COL_ESP", true) && 
								UtilesInfo.contieneValor(colEspAct,"97","CAM_DEM_COD_COL_ESP", true) )
								||UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"97", "CAM_DEM_COD_COL_ESP")){
							if(myLog.isDebugEnabled())myLog.debug("COLECTIVOS_ESPECIALES_DEMANDANTE_INTERMEDIAR_PRESTACION - A");
							lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol, "97", "A",null);
							if(lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol, "97");
								accionAutomatica = true;
							}
						}
					}
				}
			}
			
			// This block is reached only when no rule has fixed a renewal, including when a
			// collective branch above stored an exceptional period. In that case the period found
			// here overwrites perRenExc. An empty string counts as no ambit. Unlike the earlier
			// ambit checks, these comparisons are case-sensitive.
			if(!lbrenovacion){
				if(myLog.isDebugEnabled())myLog.debug("Ambito de busqueda anterior:"+lsambbusempant);
				if(myLog.isDebugEnabled())myLog.debug("Ambito de busqueda actual:"+lsambbusempact);
				if( ((lsambbusempant!=null && !lsambbusempant.equals("")) ||
						(lsambbusempact!=null && !lsambbusempact.equals(""))) ){
					if( (lsambbusempant==null || lsambbusempant.equals("")) && 
							(lsambbusempact!=null && !lsambbusempact.equals("")) ){
						if(myLog.isDebugEnabled())myLog.debug("RN1 x.1");
						lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb, lsambbusempact, "A", null);
						if (lsaccionRenovacion!=null){
							lbrenovacion = new Boolean(true);
						}else{
							perRenExc = obtenerPeriodoRenovacionAmbBus(parRenAmb, lsambbusempact);
							accionAutomatica = true;
						}
					}else if( (lsambbusempant!=null && !lsambbusempant.equals("")) && 
								(lsambbusempact==null || lsambbusempact.equals("")) ){
						if(myLog.isDebugEnabled())myLog.debug("RN1 x.2");
						lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb, lsambbusempant, "E", null);
						if (lsaccionRenovacion!=null){
							lbrenovacion = new Boolean(true);
						}else{
							perRenExc = obtenerPeriodoRenovacionAmbBus(parRenAmb, lsambbusempant);
							accionAutomatica = true;
						}
					}else if( lsambbusempant!=null && !lsambbusempant.equals("") && 
							lsambbusempact!=null && !lsambbusempact.equals("") && !lsambbusempact.equals(lsambbusempant) ){
						// Ambit changed from one non-empty value to another. The exit action of
						// the old ambit takes precedence over the entry action of the new one.
						// Only the new ambit's period is used as the exceptional period.
						if(myLog.isDebugEnabled())myLog.debug("RN1 x.3");
					
						lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb, lsambbusempant, "E", null);
						if (lsaccionRenovacion==null){
							lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb, lsambbusempact, "A", null);
							if (lsaccionRenovacion!=null){
								lbrenovacion = new Boolean(true);
							}else{
								perRenExc = obtenerPeriodoRenovacionAmbBus(parRenAmb, lsambbusempact);
								accionAutomatica = true;
							}
						}else{
							lbrenovacion = new Boolean(true);
						}
					}
				}else{
					if(myLog.isDebugEnabled())myLog.debug("No tiene ni tenia ambito");
				}
			}
			
			// When a change matched but had no parameterised action, renewal '07' is raised only
			// if the resulting period differs from the last calculated one. For example,
			// ultPerRenCal "P1" and perRenExc "P2" renew, while "P1" and "P1" do not. A null
			// ultPerRenCal with a known perRenExc also renews.
			if (!lbrenovacion && accionAutomatica){
				if (perRenExc!=null){
					if ((ultPerRenCal==null) || 
							(ultPerRenCal!=null && !ultPerRenCal.equals(perRenExc))){
						lbrenovacion = new Boolean(true);
						lsaccionRenovacion = "07";
					}
				}else if(periodoRenovacionDefecto!=null && ultPerRenCal!=null && !periodoRenovacionDefecto.equals(ultPerRenCal)){
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = "07";
				}
			}
			
			if(myLog.isDebugEnabled())myLog.debug("Determinar la fecha prevista renovaci\u00f3n con la que se ha de renovar RN2");
			// The RN2 date is computed whether or not a rule fixed a renewal, so FECHA_PREVISTA is
			// always present on this path. The suspension end date read just below survives only
			// when the next-renewals list is null or empty. Otherwise the branch at the
			// first-planned-date step replaces it, because that branch runs for every case except
			// the recovery from cause 703.
			String lsfechaPrevista = "";
			
			//RN1.2 Paso de Suspensión a Alta con causa 707.
			if(lscodsitant!=null && lscodsitant.equalsIgnoreCase("S") && lscodsitact!=null && lscodsitact.equalsIgnoreCase("A") && lscausitact!=null && lscausitact.equalsIgnoreCase("707")){
				//Se toma la fecha fin de suspensión.
				if(myLog.isDebugEnabled())myLog.debug("Fecha fin suspensi\u00f3n");
				// The date is taken from the previous demand, because the suspension end date
				// belongs to the state before reactivation.
				lsfechaPrevista = (String) infoDemAnt.get("CAM_DEM_FEC_FIN_SUS");
			}
			
			if(myLog.isDebugEnabled())myLog.debug("Fecha prevista pr\u00f3xima renovaci\u00f3n");
			ArrayList proximasRenovaciones = (ArrayList) infoDem.getProximaRenovacion();
			if(lscodsitant!=null && lscodsitant.equalsIgnoreCase("B") && lscodsitact!=null && lscodsitact.equalsIgnoreCase("A") && lscausitact!=null && lscausitact.equalsIgnoreCase("703")){
				//RN1.3 Recuperación baja errónea. 
				//Se toma la primera fecha de renovación posterior a la actual.
				if (myLog.isDebugEnabled()) myLog.debug("Se pasa de situacion baja a alta por causa de recuperacion de baja erronea");
				lsfechaPrevista = "";
				
				int longProximasRenovaciones = 0;
				if(proximasRenovaciones!=null)longProximasRenovaciones = proximasRenovaciones.size();
				
				Fecha oFechaActual = new Fecha();
				boolean bFechaNoEncontrada = true;
				// The list is scanned in its stored order and stops at the first date for which
				// comparaFechas against today returns 1. If none qualifies, lsfechaPrevista keeps
				// the date of the last element. For example, with two past dates d1 and d2 the
				// result is d2. With an empty list it stays "" and falls back to today below.
				for(int i=0; i<longProximasRenovaciones && bFechaNoEncontrada; i++){
					lsfechaPrevista = (String)((Map)proximasRenovaciones.get(i)).get("CAM_DEM_FEC_PRO_REN_SIC");
					Fecha oFechaPrevista = new Fecha(lsfechaPrevista);
					if(oFechaPrevista!=null && oFechaPrevista.comparaFechas(oFechaActual)==1){
						bFechaNoEncontrada = false;
					}
				}					
			}else if(proximasRenovaciones != null && !proximasRenovaciones.isEmpty())	{
				//1ª fecha de renovación prevista.
				lsfechaPrevista = (String)((Map)proximasRenovaciones.get(0)).get("CAM_DEM_FEC_PRO_REN_SIC");
				if (myLog.isDebugEnabled()) myLog.debug("lsfechaPrevista: "+lsfechaPrevista);
			}
			
			// A null or empty date, including a null entry read from the list, falls back to
			// today's date as formatted by Fecha.
			if(lsfechaPrevista==null || lsfechaPrevista.equals("")){
				lsfechaPrevista = (new Fecha()).fechaAString(); // Cuando no tenga nada informada.
			}
			
			// ACCION_RENOVACION may be null when RENOVACION is false.
			lhreturn.put("RENOVACION", lbrenovacion);
			lhreturn.put("ACCION_RENOVACION", lsaccionRenovacion);
			lhreturn.put("FECHA_PREVISTA", lsfechaPrevista);
			
			if(myLog.isDebugEnabled())myLog.debug("RENOVACION"+lhreturn.get("RENOVACION"));
			if(myLog.isDebugEnabled())myLog.debug("ACCION_RENOVACION"+lhreturn.get("ACCION_RENOVACION"));
			if(myLog.isDebugEnabled())myLog.debug("FECHA_PREVISTA"+lhreturn.get("FECHA_PREVISTA"));

			if(myLog.isDebugEnabled())myLog.debug("Fin: comprobarRenovacionAutomatica(oInfoProceso, oSesionUsuario, infoDemAnt, infoDem)");

			return lhreturn;
		}else{
			if (myLog.isDebugEnabled()) myLog.debug("Codigo Situacion Actual es diferente de Alta");
			lhreturn.put("RENOVACION", new Boolean(false));
			return lhreturn;
		}
	}
	
}

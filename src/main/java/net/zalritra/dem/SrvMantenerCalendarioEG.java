/*
 * Dispatches calendar maintenance requests for a managing entity, choosing a flow from the action
 * key held in the shared process object m_iip. Every step reads the first element of m_iip's data
 * list: a HashMap holding the entity under "infoEnt" plus the period bounds. Each step edits that
 * map, then clears the list and re-adds the map, so it stays element 0 for the next step. Query
 * flows load, complete and then prepare the transfer; change flows save or regenerate and then
 * prepare it. Failures are logged and recorded as error codes in m_iip's error map, and that map
 * decides the destination screen at the end.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.datos.Usuarios;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoEntidad;
import net.obj.InfoUsuario;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDemCal;

import org.apache.log4j.Logger;

/**
 * Keeps the caller's process object, user session and EJB session context; all private steps share
 * these fields instead of passing data between them.
 */
public class SrvMantenerCalendarioEG implements InterfaceAcciones{

    //Logger
	Logger myLog = Logger.getLogger(this.getClass());

	//Interfaces y Entity Beans  
	InterfaceInfoProceso m_iip;
	/**
	 * User session used for parameter lookups, code-to-id resolution and as the context argument
	 * of every data-layer call.
	 */
	InterfaceSesionUsuario m_isu;
	/**
	 * Used only to mark the container transaction rollback-only when saving or regenerating fails.
	 */
	SessionContext m_sc;
	
	boolean m_bAmbitoExcluyeCA= false;
	boolean m_emitirDarde=false;

	/**
	 * Stores the three collaborators as given; no call here checks them.
	 */
	public SrvMantenerCalendarioEG(
		InterfaceInfoProceso _iip,
		InterfaceSesionUsuario _isu,
		SessionContext _sc){
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
	}

	/**
	 * Returns the result of the matching flow; an unrecognised key falls through and returns m_iip
	 * with no changes.
	 */
	public InterfaceInfoProceso realizaAccion(){
	
		myLog.debug("Dentro de realizaAccion");
		
		try{
			
			// A null key makes the first equals call throw, which ends in the catch below with
			// ERDEM0002.
			String accion = m_iip.getClave();
			
			// Keys are compared exactly, so case or spacing differences count as unknown actions.
			if(accion.equals("CONSULTA_ENTIDAD"))
            	return procesarConsultaMantCaleEG();
			else if(accion.equals("CONSULTA_CALENDARIO"))
				return procesarConsultaCaleEG();
			else if(accion.equals("MODIFICA_CALENDARIO_SEMANA"))
				return procesarModificacionCalSemana();
			else if(accion.equals("MODIFICA_CALENDARIO_FECHA"))
				return procesarModificacionCalFecha();
			else if(accion.equals("REGENERA_CALENDARIO"))
				return procesarRegeneracionCale();
			else if(accion.equals("OBTENER_EG"))
				return obtenerEGMantener();
			
		}catch (Exception e){
			// Reached for exceptions thrown by the dispatch itself or passed up from a flow; the
			// flows catch most of their own.
			myLog.error(e + "realizaAccion(). Excepción."+
					"\n m_iip.getClave():"+m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}//catch
		return m_iip;
	}//realizaAccion

	
	/**
	* FUNCION privada procesarConsultaMantCaleEG
	* 
	*  Esta funcion obtiene la calendarizacion inicial de la entidad 
	*  y los datos necesarios para poder generar el calendario en la pantalla
	*/
	private InterfaceInfoProceso procesarConsultaMantCaleEG(){
	
		boolean result;
		// The boolean results do not gate later steps. Completion runs even if the load failed,
		// and the transfer step then reads whatever errors both steps recorded.
		try{
			myLog.debug("Entrada en procesarConsultaMantCaleEG");
	
			//Obtenemos los datos necesarios
			result = consultaMantCaleEG();
			
			//Completamos los datos necesarios
			result = completarCaleEG(null);
			
			// Only the completion result is logged; the load result is overwritten before it is
			// seen.
			myLog.debug("result:" + result);
		
			//Preparamos la transferencia
			result = prepararTransferenciaConsulta();
		
			myLog.debug("Salida de procesarConsultaMantCaleEG" +
						m_iip.getDatos());
		}catch (Exception e){
			myLog.error(e + "procesarConsultaMantCaleEG(). Excepción."+
						"\n m_iip.getDatos():"+m_iip.getDatos());
		}//catch
		return m_iip;
	}//procesarConsultaMantCaleEG
	
	
	/**
	* FUNCION privada procesarConsultaCaleEG
	* 
	*  Esta funcion obtiene el calendario de la entidad 
	*  y los datos necesarios para poder generar el calendario en la pantalla
	*/
	private InterfaceInfoProceso procesarConsultaCaleEG(){
	
		boolean result;
		// Same pipeline as the initial consultation, except the load step refreshes only the
		// calendar rows of the entity the screen sent.
		try{
			myLog.debug("Entrada en procesarConsultaCaleEG");
	
			//Obtenemos los datos necesarios
			result = consultaCaleEG();
			
			//Completamos los datos necesarios
			result = completarCaleEG(null);
			
			myLog.debug("result:" + result);
		
			//Preparamos la transferencia
			result = prepararTransferenciaConsulta();
		
			myLog.debug("Salida de procesarConsultaCaleEG" +
						m_iip.getDatos());
		}catch (Exception e){
			myLog.error(e + "procesarConsultaCaleEG(). Excepción."+
						"\n m_iip.getDatos():"+m_iip.getDatos());
		}//catch
		return m_iip;
	}//procesarConsultaCaleEG
	
	
	/**
	* FUNCION privada consultaMantCaleEG
	*
	*	Obtenemos la calendarización inicial
	*/
	private boolean consultaMantCaleEG(){
		myLog.debug("Entrada en consultaMantCaleEG");
		boolean bRetorno = true;
		HashMap hDatosAux;
		Entidades entidades;
		InfoEntidad oInfoEnt;	

		try{
			// Expects element 0 to be a HashMap with an InfoEntidad under "infoEnt" and period
			// strings under the start and end date keys; a different shape throws here and yields
			// ERDEM0002.
			hDatosAux = (HashMap)m_iip.getDatos(0);
			oInfoEnt = (InfoEntidad)hDatosAux.get("infoEnt");
			String fechaInicio = (String)hDatosAux.get("CAM_SEG_ETG_FEC_INI");
			String fechaFin = (String)hDatosAux.get("CAM_SEG_ETG_FEC_FIN");
			String idEntidad = (String)oInfoEnt.get("CAM_SEG_ETG_ID");
			String codEntidad = (String)oInfoEnt.get("CAM_SEG_ETG_COD");

	   		// When the screen sends only the entity code, the id is looked up through the session;
	   		// if both are null, the id stays null and is passed on as is.
	   		if(idEntidad == null && codEntidad != null ){
	   			idEntidad = m_isu.getElemento("ENTIGESTIN",codEntidad, null);
	   		}
	   			
			entidades = new Entidades();

            //Obtenemos los datos del calendario y los datos necesarios rellenos
            oInfoEnt = entidades.consultaEntidadCalendario(idEntidad, fechaInicio, fechaFin, m_isu);

            // Replaces the screen's entity with the one loaded from storage, so any unsaved edits
            // in the request are dropped for this flow.
            hDatosAux.put("infoEnt",oInfoEnt);
            // Clearing and re-adding keeps this map as the sole element 0 that completarCaleEG and
            // the transfer step read next.
            m_iip.getDatos().clear();
			m_iip.addDatos(hDatosAux);
			
			myLog.debug("Salida de consultaMantCaleEG");
			
		}catch (Exception e){								
			myLog.error(e + "consultaMantCaleEG(). Excepción."+
						"\n m_iip.getDatos(0):"+m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		}//catch
		return bRetorno;
	}//consultaMantCaleEG
	
	
	/**
	* FUNCION privada consultaCaleEG
	*
	*	Obtenemos el calendario de la entidad
	*/
	private boolean consultaCaleEG(){
		myLog.debug("Entrada en consultaCaleEG");
			
		boolean bRetorno = true;
		HashMap hDatosAux;
		Entidades entidades;
		InfoEntidad oInfoEnt;	

		try{
			hDatosAux = (HashMap)m_iip.getDatos(0);
			myLog.debug("hDatosAux"+hDatosAux); 
			oInfoEnt = (InfoEntidad)hDatosAux.get("infoEnt");
			String fechaInicio = (String)hDatosAux.get("CAM_SEG_ETG_FEC_INI");
			String fechaFin = (String)hDatosAux.get("CAM_SEG_ETG_FEC_FIN");
			// A missing "infoEnt" makes this throw, which is caught below as ERDEM0002.
			String idEntidad = (String)oInfoEnt.get("CAM_SEG_ETG_ID");
	
			myLog.debug("idEntidad "+idEntidad);
			myLog.debug("fechaInicio "+fechaInicio);
			myLog.debug("fechaFin "+fechaFin);
			
			entidades = new Entidades();

            //Obtenemos los datos del calendario
            InfoEntidad oInfoEntCal = entidades.consultaEntidadSoloCalendario(idEntidad, fechaInicio, fechaFin, m_isu);
		
			myLog.debug("oInfoEntBD"+oInfoEntCal); 
		
			// Only the calendar list is copied from storage; the other fields of the entity the
			// screen sent, such as hours or duration, are kept.
			oInfoEnt.setCalendarioEntidadGestora(oInfoEntCal.getCalendarioEntidadGestora());

            hDatosAux.put("infoEnt",oInfoEnt);
            m_iip.getDatos().clear();
			m_iip.addDatos(hDatosAux);
			
			myLog.debug("Salida de consultaCaleEG");
			
		}catch (Exception e){								
			myLog.error(e + "consultaCaleEG(). Excepción."+
						"\n m_iip.getDatos(0):"+m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		}//catch
		return bRetorno;
	}//consultaCaleEG
	
	
	/**
	* FUNCION privada prepararTransferenciaConsulta
	* Prepara la transferencia para el caso de una Consulta
	*/
	private boolean prepararTransferenciaConsulta(){
		myLog.debug("Entrada en prepararTransferenciaConsulta");
		boolean bRetorno = true;
		HashMap hDatos;
	
		try{
			hDatos = (HashMap) m_iip.getDatos(0);
	
			hDatos.put("moduloDest","DEM");
			hDatos.put("accionDest","");
			// The destination action is filled only when no step in the request recorded any
			// error. Otherwise accionDest stays empty.
			if(m_iip.getMapaMsgErrores().isEmpty()){
				hDatos.put("accionDest","demmantcaleenti");
			}//if				
			myLog.debug("Salida de prepararTransferenciaConsulta");
		}catch (Exception e){									
			hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error(e+"prepararTransferenciaConsulta(). Excepción."+ 
						"\n hDatos:"+hDatos);
			hDatos.put("moduloDest","DEM");
			hDatos.put("accionDest",""); 
			bRetorno = false;
		}//catch		
		return bRetorno;
	}//prepararTransferenciaConsulta
	
	
	/**
	* FUNCION privada procesarModificacionCalSemana
	* 
	*  Esta funcion guarda los cambios del calendario de la entidad 
	*  y prepara la transferencia a la pantalla
	*/
	private InterfaceInfoProceso procesarModificacionCalSemana(){
	
		boolean result;
		try{
			// The transfer is prepared even when saving fails; the save then has recorded
			// ERDEM0002, so accionDest stays empty.
			myLog.debug("Entrada en procesarModificacionCalSemana");
	
			//Mantenemos en BBDD el calendario
			result = mantenerCaleEG(); 
            						
			//Preparamos la transferencia
			result = prepararTransferenciaMantCaleEG();
			
			myLog.debug("Salida de procesarModificacionCalSemana" +
						m_iip.getDatos());
		}catch (Exception e){
			myLog.error(e + "procesarModificacionCalSemana(). Excepción."+
						"\n m_iip.getDatos():"+m_iip.getDatos());
		}//catch
		return m_iip;
	}//procesarModificacionCalSemana
	
	
	/**
	* FUNCION privada procesarModificacionCalFecha
	* 
	*  Esta funcion completa el calendario de la entidad hasta la fecha fin,
	*  lo guarda y prepara la transferencia a la pantalla
	*/
	private InterfaceInfoProceso procesarModificacionCalFecha(){
	
		HashMap hDatosAux;	
		InfoEntidad oInfoEnt;
		ArrayList calSemana;

		try{
			myLog.debug("Entrada en procesarModificacionCalFecha");
		
			hDatosAux = (HashMap)m_iip.getDatos(0);
			oInfoEnt = (InfoEntidad)hDatosAux.get("infoEnt");
			// Holds the screen's rows before consultaCaleEG swaps the entity's calendar for the
			// stored one. This is the same InfoEntidad object, so this reference is the only copy
			// left of the submitted rows.
			calSemana = (ArrayList)oInfoEnt.getCalendarioEntidadGestora(); 
			
			//Obtenemos los datos del calendario fijo
			consultaCaleEG();
			
			//Cargamos las entrevistas a la fecha
			if(completarMantCaleEG(calSemana))
			
				//Mantener el calendario
				mantenerCaleEG();
				
			//hay que poner el campo a '0' para recargar los datos
			for(int i=0;i<calSemana.size();i++){
				// This loop runs over the screen's rows, not the generated calendar. A null list
				// throws here and is caught below.
				HashMap hCalendario = (HashMap)calSemana.get(i);	
				hCalendario.put("CAM_ESTADO","0");	
				calSemana.set(i,hCalendario);
			}//for
			
			// The response carries the submitted rows with their state reset, not the list that
			// completarMantCaleEG may have generated and saved.
			oInfoEnt.setCalendarioEntidadGestora(calSemana); 			
			hDatosAux.put("infoEnt",oInfoEnt);
				
			m_iip.getDatos().clear();
			m_iip.addDatos(hDatosAux);
										
			//Preparamos la transferencia
			prepararTransferenciaMantCaleEG();
			
			myLog.debug("Salida de procesarModificacionCalFecha" +
						m_iip.getDatos());
		}catch (Exception e){
			myLog.error(e + "procesarModificacionCalFecha(). Excepción."+
						"\n m_iip.getDatos(0):"+m_iip.getDatos(0));
		}//catch
		return m_iip;
	}//procesarModificacionCalFecha


	/**
	* FUNCION privada procesarRegeneracionCale
	* 
	*  Esta funcion regenera el calendario de la entidad 
	*  y prepara la transferencia a la pantalla
	*/
	private InterfaceInfoProceso procesarRegeneracionCale(){
	
		boolean result;
		try{
			// Regeneration replaces m_iip internally, so the transfer step reads the process
			// object that the regeneration utility returned.
			myLog.debug("Entrada en procesarRegeneracionCale");
	
			//Regeneramos el calendario
			result = regenerarCaleEG();
           	
			//Preparamos la transferencia
			result = prepararTransferenciaMantCaleEG();
			
			myLog.debug("Salida de procesarRegeneracionCale" +
						m_iip.getDatos());
		}catch (Exception e){
			myLog.error(e + "procesarRegeneracionCale(). Excepción."+
						"\n m_iip.getDatos():"+m_iip.getDatos());
		}//catch
		return m_iip;
	}//procesarRegeneracionCale


	/**
	* FUNCION privada completarCaleEG
	*
	*	Obtenemos los datos necesarios para poder generar el calendario
	*/
	private boolean completarCaleEG(ArrayList calSemana) throws Exception{
		// The calSemana argument is only written to the error log; the calendar comes from the
		// entity in element 0.
		myLog.debug("Entrada en completarCaleEG");
		
		boolean bRetorno = true;
		ArrayList aCalendario;
		ArrayList aCalReg;
		HashMap hDatosAux;
		HashMap hCaleAux;
		UtilesServidorDemCal utilServDemCal = new UtilesServidorDemCal();
		InfoEntidad oInfoEnt;
		EJBFachadaDemanda ejbFachadaDem = null;

		try{
			hDatosAux = (HashMap)m_iip.getDatos(0);
			 myLog.debug("hDatosAux"+hDatosAux); 
			oInfoEnt = (InfoEntidad)hDatosAux.get("infoEnt");
			
			aCalendario = (ArrayList)oInfoEnt.getCalendarioEntidadGestora();      

			// With no rows, the method records ERDEM0168 and returns before setting
			// calendarioObsoleto or aInfoDirFec. The recorded error also leaves the destination
			// action empty.
			if(aCalendario == null || aCalendario.isEmpty()){
				aCalendario = new ArrayList();
   				m_iip.getMapaMsgErrores().addError("ERDEM0168");
				return true;
			}
	                 
   			// Stored calendar settings that debemosRegenerar compares against the current
   			// duration, hours and regeneration flag.
   			aCalReg = (ArrayList) oInfoEnt.get("AGR_SEG_PRO_ENT_CAL_ENT_GES");
			 
   			Fecha fFechaSistema = new Fecha();
			Fecha fFechaFin = new Fecha((String)hDatosAux.get("CAM_SEG_ETG_FEC_FIN"));
			
			String tiempoEntrevista = (String)oInfoEnt.get("CAM_SEG_TIE_ENT");
			
			// If the entity has no interview duration, the session parameter DMD_DUR_ENT is used
			// instead.
			if(tiempoEntrevista == null || tiempoEntrevista.equals("")){
				tiempoEntrevista = m_isu.getValor("DMD_DUR_ENT");
				myLog.debug("Parámetro DURACION DE UNA ENTREVISTA:"+tiempoEntrevista);
			}//if
			
			// Defaults to "N" and switches to "S" only if the comparison below finds the calendar
			// out of date.
			hDatosAux.put("calendarioObsoleto","N");
		
			String idEntidad = (String)oInfoEnt.get("CAM_SEG_ETG_ID");

			//Obtenemos los datos que nos indican que se ha cambiado algo que nos
			//Indica que se ha regenerar el calendario.
			String regenerar = (String)oInfoEnt.get("CAM_SEG_IND_REG_CAL");
			String horaInicioManana = (String)oInfoEnt.get("CAM_SEG_HOR_INI_MAN");
			myLog.debug("horaInicioManana:"+horaInicioManana);
			String horaFinManana = (String)oInfoEnt.get("CAM_SEG_HOR_FIN_MAN");
			myLog.debug("horaFinManana:"+horaFinManana);
			String horaInicioTarde = (String)oInfoEnt.get("CAM_SEG_HOR_INI_TAR");
			myLog.debug("horaInicioTarde:"+horaInicioTarde);
			String horaFinTarde = (String)oInfoEnt.get("CAM_SEG_HOR_FIN_TAR");
			myLog.debug("horaFinTarde:"+horaFinTarde);
			
			if(utilServDemCal.debemosRegenerar(aCalReg, tiempoEntrevista, regenerar, 
							horaInicioManana, horaFinManana, horaInicioTarde, horaFinTarde)){
				myLog.debug("Marcamos para regenerar" );
				hDatosAux.put("calendarioObsoleto","S");						
			}//if
			
			//Hacemos una lista de strings con las fechas del calendario.
			ArrayList aFechasCalendario = new ArrayList();

			if(aCalendario == null) aCalendario = new ArrayList();

			// Builds the list of calendar dates in row order; the address query receives it
			// alongside the entity id.
			for(int i=0;i<aCalendario.size();i++){
				hCaleAux = (HashMap)aCalendario.get(i);
				aFechasCalendario.add(hCaleAux.get("CAM_SEG_FEC_CAL"));			
			}//for

			// An ERDEM0150 recorded earlier in this request tells the screen to cancel
			// appointments.
			if(m_iip.getMapaMsgErrores().contieneError("ERDEM0150")){
				hDatosAux.put("anularCitas","S");
			}//if
			
			//Obtenemos las direcciones para cada fecha del calendario
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();	
			ArrayList aInfoDirFec = (ArrayList)ejbFachadaDem.consultarDirMantenimientoCalendarioEG(
																						idEntidad, aFechasCalendario, m_isu);
            hDatosAux.put("aInfoDirFec",aInfoDirFec);       	
  
            myLog.debug("Salida de completarCaleEG");
		}catch (Exception e){								
			// Unlike completarMantCaleEG, this catch records no error code, so a failure here
			// alone still leaves the transfer pointed at the screen.
			myLog.error(e + "completarCaleEG(ArrayList calSemana). Excepción."+
						"\n calSemana:"+calSemana+
						"\n m_iip.getDatos(0):"+m_iip.getDatos(0));
			bRetorno = false;	
		} finally {
			// Releases the facade bean on both success and failure; the early empty-calendar
			// return happens before it is obtained, so nothing is released then.
			if(ejbFachadaDem != null){
		        ejbFachadaDem.remove();
		    } //if 
		} //finally                  
		return bRetorno;
	}//completarCaleEG
	
	
	/**
	* FUNCION privada completarMantCaleEG
	*
	*	Obtenemos los datos necesarios para poder generar el calendario
	*/
	private boolean completarMantCaleEG(ArrayList calSemana) throws Exception{
		myLog.debug("Entrada en completarMantCaleEG");
		
		boolean bRetorno = true;
		ArrayList aCalendario;
		ArrayList aCalReg;
		HashMap hDatosAux;
		HashMap hCaleAux;
		UtilesServidorDemCal utilServDemCal = new UtilesServidorDemCal();
		EJBFachadaDemanda ejbFachadaDem = null;
		InfoEntidad oInfoEnt;	

		try{
			hDatosAux = (HashMap)m_iip.getDatos(0);
			 myLog.debug("hDatosAux"+hDatosAux);
			oInfoEnt = (InfoEntidad)hDatosAux.get("infoEnt");
			
			aCalendario = (ArrayList)oInfoEnt.getCalendarioEntidadGestora();			
			// A missing calendar is treated as empty, so generation can start from nothing.
			if(aCalendario == null) aCalendario = new ArrayList();
                           
            aCalReg = (ArrayList) oInfoEnt.get("AGR_SEG_PRO_ENT_CAL_ENT_GES");
		  			  
			String idEntidad = (String)oInfoEnt.get("CAM_SEG_ETG_ID");
			
			Fecha fFechaSistema = new Fecha();
			Fecha fFechaFin = new Fecha((String)hDatosAux.get("CAM_SEG_ETG_FEC_FIN"));
			
			// The last row's date is treated as the calendar's end. If comparaFechas reports it as
			// earlier than the requested end, generation stops there. Example: a requested end on
			// the 30th with a last row on the 20th bounds the work to the 20th.
			if(!aCalendario.isEmpty()){
				Map ultimaFecha = (Map)aCalendario.get(aCalendario.size()-1);
				Fecha fFechaFinCal = new Fecha((String)ultimaFecha.get("CAM_SEG_FEC_CAL"));
				if(fFechaFinCal.comparaFechas(fFechaFin,false)<0){
					fFechaFin = fFechaFinCal;
				}//if
			}//if

			String tiempoEntrevista = (String)oInfoEnt.get("CAM_SEG_TIE_ENT");
			
			myLog.debug("Dato TIEMPO ENTREVISTA:"+tiempoEntrevista);
			
			// Falls back to the session parameter DMD_DUR_ENT when the entity has no interview
			// duration of its own.
			if(tiempoEntrevista == null || tiempoEntrevista.equals("")){
				tiempoEntrevista = m_isu.getValor("DMD_DUR_ENT");
				myLog.debug("Parámetro DURACION DE UNA ENTREVISTA:"+tiempoEntrevista);
			}//if
			
			hDatosAux.put("calendarioObsoleto","N");
				
			//Obtenemos los datos que nos indican que se ha cambiado algo que nos
			//Indica que se ha regenerar el calendario.
			String regenerar = (String)oInfoEnt.get("CAM_SEG_IND_REG_CAL");
			String horaInicioManana = (String)oInfoEnt.get("CAM_SEG_HOR_INI_MAN");
			String horaFinManana = (String)oInfoEnt.get("CAM_SEG_HOR_FIN_MAN");
			String horaInicioTarde = (String)oInfoEnt.get("CAM_SEG_HOR_INI_TAR");
			String horaFinTarde = (String)oInfoEnt.get("CAM_SEG_HOR_FIN_TAR");
			
			if(m_iip.getMapaMsgErrores().contieneError("ERDEM0150")){
				hDatosAux.put("anularCitas","S");
			}//if
					
			// If the settings changed, the calendar is only flagged as obsolete and nothing is
			// generated. Otherwise generation is considered.
			if(utilServDemCal.debemosRegenerar(aCalReg, tiempoEntrevista, regenerar, 
							  horaInicioManana, horaFinManana, horaInicioTarde, horaFinTarde)){
				myLog.debug("marcamos para regenerar");
				hDatosAux.put("calendarioObsoleto","S");						
			}else{
				myLog.debug("NO marcamos para regenerar");
				
				// Generation runs only when the capped end date compares as later than the current
				// system date.
				if(fFechaFin.comparaFechas(fFechaSistema,false)>0){
				
					myLog.debug("Llamamos a generar");
				
					String fechaI = (String)hDatosAux.get("CAM_SEG_ETG_FEC_INI");
					String fechaF = fFechaFin.fechaAString();
					
					String horaIniMan = (String)oInfoEnt.get("CAM_SEG_HOR_INI_MAN");
					String horaFinMan = (String)oInfoEnt.get("CAM_SEG_HOR_FIN_MAN");
					String horaIniTar = (String)oInfoEnt.get("CAM_SEG_HOR_INI_TAR");
					String horaFinTar = (String)oInfoEnt.get("CAM_SEG_HOR_FIN_TAR");
					// The interview maximum is passed as "0"; per-day maxima are recomputed when
					// modified rows are saved.
					String numEntMax = "0";
					
					ArrayList diasVigencia = 
								(ArrayList)oInfoEnt.get("AGR_SEG_DAT_VIG_ENT_GES");
					ArrayList diasSuspension = 	
								(ArrayList)oInfoEnt.get("AGR_SEG_DAT_SUS_ENT_GES");
					ArrayList diasCierre = 
								(ArrayList)oInfoEnt.get("AGR_SEG_CIE_ENT_GES");
					
					String sabadosLaborables = null;
					
					String sabadosMananaLaborables = (String)oInfoEnt.get("CAM_SEG_SAB_MAN_LAB");
					// A missing Saturday flag counts as working, "S".
					if(sabadosMananaLaborables == null) sabadosMananaLaborables = "S";
					String sabadosTardeLaborables = (String)oInfoEnt.get("CAM_SEG_SAB_TAR_LAB");
					if(sabadosTardeLaborables == null) sabadosTardeLaborables = "S";
					
					// Folds the two Saturday flags into one of four values; "S" or "SI" in any
					// case counts as working. Example: morning "si" and afternoon "N" give
					// "MAÑANA".
					if(sabadosMananaLaborables.equalsIgnoreCase("S") ||
					   sabadosMananaLaborables.equalsIgnoreCase("SI")){
						
						if(sabadosTardeLaborables.equalsIgnoreCase("S") ||
						   sabadosTardeLaborables.equalsIgnoreCase("SI")){
							sabadosLaborables = "MAÑANAYTARDE";
				 		}else{
							sabadosLaborables = "MAÑANA";
						}//else
					}else{
						if(sabadosTardeLaborables.equalsIgnoreCase("S") ||
						   sabadosTardeLaborables.equalsIgnoreCase("SI")){
							sabadosLaborables = "TARDE";
				 		}else{
							sabadosLaborables = "NO";
						}//else								
					}//else
					
					//Hace falta al menos una hora y cada tramo con inicio y fin a la vez
					if(((horaIniMan != null && !horaIniMan.equals(""))||
					    (horaFinMan != null && !horaFinMan.equals(""))||
						(horaIniTar != null && !horaIniTar.equals(""))||
						(horaFinTar != null && !horaFinTar.equals("")))&&
					   !((horaIniMan == null || horaIniMan.equals(""))&&
					    (horaFinMan != null && !horaFinMan.equals("")))&&
					   !((horaIniMan != null && !horaIniMan.equals(""))&&
					   (horaFinMan == null || horaFinMan.equals("")))&&
					   !((horaIniTar == null || horaIniTar.equals(""))&&
					   (horaFinTar != null && !horaFinTar.equals("")))&&
					   !((horaIniTar != null && !horaIniTar.equals(""))&&
					   (horaFinTar == null || horaFinTar.equals("")))){
					    
						// Generation receives the stored rows and the screen's weekly rows, and
						// its result becomes the entity's calendar.
						aCalendario = utilServDemCal.generarCalendario(
							m_iip, 
							m_isu,
							idEntidad, 
							diasVigencia, 
							diasSuspension,
							diasCierre,
							fechaI,
							fechaF, 
							aCalendario,
							calSemana, 
							sabadosLaborables,
							horaIniMan, 
							horaFinMan,
							horaIniTar, 
							horaFinTar,
							tiempoEntrevista,
							numEntMax);
					}else {
						// Example: an afternoon start with a blank afternoon end, or all four
						// hours blank, leads here and skips generation.
						m_iip.getMapaMsgErrores().addError("ERDEM0149");
					}//else 	
					// Runs after either branch, so after ERDEM0149 the unchanged list is set back.
					oInfoEnt.setCalendarioEntidadGestora(aCalendario);
				}//if
			}//else

			// Guards the date loop against a null list returned by generation.
			if(aCalendario == null) aCalendario = new ArrayList();

			
			ArrayList aFechasCalendario = new ArrayList();
			for(int i=0;i<aCalendario.size();i++){
				hCaleAux = (HashMap)aCalendario.get(i);
				aFechasCalendario.add(hCaleAux.get("CAM_SEG_FEC_CAL"));			
			}//for

			//Obtenemos las direcciones para cada fecha del calendario
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();	
			ArrayList aInfoDirFec = (ArrayList)ejbFachadaDem.consultarDirMantenimientoCalendarioEG(
																							idEntidad, aFechasCalendario, m_isu);
						
            hDatosAux.put("aInfoDirFec",aInfoDirFec);
		
			myLog.debug("Salida de completarMantCaleEG");
		}catch (Exception e){								
			myLog.error(e + "completarMantCaleEG(ArrayList calSemana). Excepción."+
						"\n calSemana:"+calSemana+
						"\n m_iip.getDatos(0):"+m_iip.getDatos(0));
			// Records ERDEM0002, which makes the caller skip the save, because the save is
			// conditioned on this method returning true.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;	
		} finally {
			if(ejbFachadaDem != null){
		        ejbFachadaDem.remove();
		    } //if 
		} //finally                        
		return bRetorno;
	}//completarMantCaleEG


	/**
	* FUNCION privada mantenerCaleEG
	*
	*	Guardamos en BBDD los cambios del calendario
	*/
	private boolean mantenerCaleEG(){
		myLog.debug("Entrada en mantenerCaleEG");
		boolean bRetorno = true;
		HashMap hDatosAux;
		HashMap hCalendario;
		Entidades entidades;
		InfoEntidad oInfoEnt;	

		try{
			hDatosAux = (HashMap)m_iip.getDatos(0);
			oInfoEnt = (InfoEntidad)hDatosAux.get("infoEnt");
			
			myLog.debug("Datos" +
						m_iip.getDatos()+"");
	
			
			// UtilesInfo splits the rows by their state into deletions, insertions and
			// modifications, which are written separately below.
			ArrayList aCalendario = (ArrayList)oInfoEnt.getCalendarioEntidadGestora();      

			ArrayList aCalendarioBor = (ArrayList)UtilesInfo.obtenerBorrados(aCalendario);
			ArrayList aCalendarioIns = (ArrayList)UtilesInfo.obtenerInsertados(aCalendario);
			ArrayList aCalendarioMod = (ArrayList)UtilesInfo.obtenerModificados(aCalendario);
				  
  			String sIdEntidad = (String)oInfoEnt.get("CAM_SEG_ETG_ID");  

  			// For each modified row flagged "activada" = "S", recomputes CAM_SEG_ENT_MAX as the
  			// number of interviewers still valid on that day.
  			if(aCalendarioMod != null && !aCalendarioMod.isEmpty()){
  				Usuarios usu = new Usuarios();

  				//miramos las entrevistas en los días que pueden ser modificados
  				for(int i=0; i< aCalendarioMod.size(); i++){
  					Map hCal = (Map)aCalendarioMod.get(i);
  					String act = (String)hCal.get("activada");
  					if(act != null && act.equalsIgnoreCase("S")){
	  					String fecha = (String)hCal.get("CAM_SEG_FEC_CAL");  				
  					  	Fecha fFecha = new Fecha(fecha);
						// Queries interviewers for a one-day range, from fecha to fecha.
						List entrev = usu.consultarCalendarioEntrevistadoresEntidadGestora(sIdEntidad, fecha ,fecha, m_isu);
						if(entrev != null){
	  						int numEntr = 0;
							boolean contar;
							InfoUsuario infoUsu;
						
							
							for(int j=0; j< entrev.size(); j++){
								contar = true;
								infoUsu = (InfoUsuario)entrev.get(j);
								String fechaFinVigUsu = (String)infoUsu.get("CAM_SEG_USR_FEC_FIN"); 
								String fechaFinVigCar = (String)infoUsu.get("CAM_SEG_USR_FEC_FIN_VIG_CAR"); 
							
								
								// An interviewer is not counted if either the user end date or the
								// position end date compares as before the day; a null end date
								// does not exclude anyone. Example: with the day on the 10th, a
								// user ending on the 15th counts, but a position ending on the 5th
								// excludes them.
								if (fechaFinVigUsu != null){
									Fecha fechaFinVigUsuF =  new Fecha(fechaFinVigUsu);
									if(fechaFinVigUsuF.comparaFechas(fFecha, false) < 0){
										contar = false;
									}//if
								}//if
								
								if (fechaFinVigCar != null){
									Fecha fechaFinVigCarF =  new Fecha(fechaFinVigCar);
									if(fechaFinVigCarF.comparaFechas(fFecha, false) < 0){
										contar = false;
									}//if
								}//if
								
								if(contar){
									numEntr++;
								}//if

							}//for
							// The flag is removed only when the query returned a list; after a
							// null result the row keeps "activada" and its previous maximum.
							hCal.put("CAM_SEG_ENT_MAX",new Integer(numEntr).toString());						  		    	
							hCal.remove("activada");
						}//if
					}//if
  				}//for	
  			}//if		
  			
			// Writes in the order delete, modify, insert, each call only when its list is
			// non-empty.
			entidades = new Entidades();

			if(aCalendarioBor != null && !aCalendarioBor.isEmpty()){
				entidades.borrarRegistrosCalendario(aCalendarioBor, sIdEntidad, m_isu);				
			}//if
			
			if(aCalendarioMod != null && !aCalendarioMod.isEmpty()){
				entidades.modificarRegistrosCalendario(aCalendarioMod, sIdEntidad, m_isu);				
			}//if
			
			if(aCalendarioIns != null && !aCalendarioIns.isEmpty()){
				entidades.insertarRegistrosCalendario(aCalendarioIns, sIdEntidad, m_isu);				
			}//if

			//Si está a S o sin valor, ponerlo a N
			String indRegeneracion = (String)oInfoEnt.get("CAM_SEG_IND_REG_CAL");
			// A null or "S" regeneration flag is set to "N" and saved, and the returned entity
			// replaces the local one.
			if(indRegeneracion == null || indRegeneracion.equalsIgnoreCase("S")){
				myLog.debug("Ponemos el indicador de calendario regenerado a N");
				oInfoEnt.put("CAM_SEG_IND_REG_CAL","N");
				oInfoEnt = entidades.modificarIndicadorCalendarioRegenerado(oInfoEnt, m_isu);
			}//if

			//Ponemos el estado del calendario a 0
			for(int i=0; i< aCalendario.size(); i++){
				hCalendario = (HashMap)aCalendario.get(i);
	
				hCalendario.put("CAM_ESTADO","0");
				aCalendario.set(i,hCalendario);					  			
			}//for

			oInfoEnt.setCalendarioEntidadGestora(aCalendario); 
			
			hDatosAux.put("calendarioObsoleto","N");
			hDatosAux.put("infoEnt",oInfoEnt);
				
			m_iip.getDatos().clear();
			m_iip.addDatos(hDatosAux);
			
			myLog.debug("Salida de mantenerCaleEG");
				
		}catch (Exception e){
	    	myLog.error("mantenerCaleEG(). Excepción."+
			            "\n m_iip.getDatos(0):" + m_iip.getDatos(0), e);
			// Marks the container transaction rollback-only, so writes made earlier in this call
			// are undone when it ends.
			m_sc.setRollbackOnly();
	    	m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		}//catch
		return bRetorno;
	}//mantenerCaleEG


	/**
	* FUNCION privada regenerarCaleEG
	*
	*	Regeneramos el calendario de la entidad
	*/
	private boolean regenerarCaleEG() throws Exception{
		myLog.debug("Entrada en regenerarCaleEG");
		boolean bRetorno = true;
		ArrayList aCalendario;
		HashMap hDatosAux;
		UtilesServidorDemCal utilServDemCal = new UtilesServidorDemCal();
		EJBFachadaDemanda ejbFachadaDem = null;
		InfoEntidad oInfoEnt;	

		try{
			hDatosAux = (HashMap)m_iip.getDatos(0);
			oInfoEnt = (InfoEntidad)hDatosAux.get("infoEnt");
			
			aCalendario = (ArrayList)oInfoEnt.getCalendarioEntidadGestora();      
                           
			myLog.debug("Llamamos a regenerar"+oInfoEnt);
		
			String fechaI = (String)hDatosAux.get("CAM_SEG_ETG_FEC_INI");
			String fechaF = (String)hDatosAux.get("CAM_SEG_ETG_FEC_FIN");
			
			// Replaces the shared process object with the one the utility returns. From here on,
			// errors and data come from the new object.
			m_iip = utilServDemCal.regenerarCalendario(
					m_iip, m_isu, m_sc, oInfoEnt,null, fechaI,fechaF);
	
		myLog.debug("m_iip"+m_iip);
					
			// Only on success is the map re-read from the new object. After errors, the old map
			// and entity are used, and the clear and re-add below copy them into the new object.
			if(m_iip.getMapaMsgErrores().isEmpty()){
					 myLog.debug("No hay errores. Se ha regenerado.");
					 
				hDatosAux =  (HashMap)m_iip.getDatos(0);
				oInfoEnt = (InfoEntidad) hDatosAux.get("infoEnt");
			             	       	 		 	
				//Hay que poner el indicador de regenerado a cero.
				hDatosAux.put("calendarioObsoleto","N");
			}//if

			// Takes the calendar from whichever entity the branch above left in place.
			aCalendario = (ArrayList)oInfoEnt.getCalendarioEntidadGestora(); 

			if(m_iip.getMapaMsgErrores().contieneError("ERDEM0150")){
				hDatosAux.put("anularCitas","S");
			}//if
			
			ArrayList aFechasCalendario = new ArrayList();		
			// A null calendar yields an empty date list rather than an exception.
			if(aCalendario != null){
				HashMap hCaleAux;
				for(int i=0;i<aCalendario.size();i++){
					hCaleAux = (HashMap)aCalendario.get(i);
					aFechasCalendario.add(hCaleAux.get("CAM_SEG_FEC_CAL"));			
				}//for
			}//if
			String idEntidad = (String)oInfoEnt.get("CAM_SEG_ETG_ID");
			
			//Obtenemos las direcciones para cada fecha del calendario
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();	
			ArrayList aInfoDirFec = (ArrayList)ejbFachadaDem.consultarDirMantenimientoCalendarioEG(
																							idEntidad, aFechasCalendario, m_isu);
						
            hDatosAux.put("aInfoDirFec",aInfoDirFec);
			
			// Puts the map back as the sole element of the new object's data list.
			m_iip.getDatos().clear();
			m_iip.addDatos(hDatosAux);
			
			myLog.debug("Salida de regenerarCaleEG" +
					m_iip.getDatos());
			
		}catch (Exception e){
	    	myLog.error(e + "regenerarCaleEG(). Excepción."+
			            "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			// Rolls back the transaction on any failure, including failures thrown inside the
			// regeneration utility.
			m_sc.setRollbackOnly();
	    	m_iip.getMapaMsgErrores().addError("ERDEM0002");
			bRetorno = false;
		} finally {
			if(ejbFachadaDem != null){
		        ejbFachadaDem.remove();
		    } //if 
		} //finally                        
		return bRetorno;
	}//regenerarCaleEG


	/**
	* FUNCION privada prepararTransferenciaMantCaleEG
	* Prepara la transferencia para el caso de una Modificacion 
	*/
	private boolean prepararTransferenciaMantCaleEG(){
		myLog.debug("Entrada en prepararTransferenciaMantCaleEG");
		
		boolean bRetorno = true;
		HashMap hDatos;
	
		try{
			hDatos = (HashMap) m_iip.getDatos(0);
	
			hDatos.put("moduloDest","DEM");
			hDatos.put("accionDest","");
			// Same rule as the consultation transfer: the screen action is filled only with an
			// empty error map.
			if(m_iip.getMapaMsgErrores().isEmpty()){
				hDatos.put("accionDest","demmantcaleenti");
			}//if				
			myLog.debug("Salida de prepararTransferenciaMantCaleEG");
		}catch (Exception e){									
			hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error(e+"prepararTransferenciaMantCaleEG(). Excepción."+ 
						"\n hDatos:"+hDatos);
			hDatos.put("moduloDest","DEM");
			hDatos.put("accionDest",""); 
			bRetorno = false;
		}//catch		
		return bRetorno;
	}//prepararTransferenciaMantCaleEG

	
	/**
	* FUNCION privada obtenerEGMantener
	* Obtenemos las entidades gestoras disponibles para mantener el calendario
	*/
	private InterfaceInfoProceso obtenerEGMantener(){
		
		// Maps each entity code to its name for the screen's choice of entity.
		HashMap hEG = new HashMap();

		try{

			Entidades entidad = new Entidades();
			String idEGUsu = m_isu.getIdEntidadGestora();
			String codEG;
			String nomCom; 

			// The "2" argument is passed as is to the hierarchy lookup; each element returned is
			// treated as an entity id string.
			List lIdEGVinc = entidad.getEntidadJerarquia(idEGUsu, "2", m_isu);
	
			if(lIdEGVinc != null){
				for(int i=0; i<lIdEGVinc.size();i++){
					String idEG = (String) lIdEGVinc.get(i);
					InfoEntidad infoEG = entidad.getInfoEntidad(idEG);
					codEG = (String) infoEG.get("CAM_SEG_ETG_COD");
					nomCom = (String) infoEG.get("CAM_SEG_ETG_NOM_COM");
					HashMap hAux = new HashMap();
					// Entries with the same code overwrite earlier ones; a null code from
					// getInfoEntidad becomes a null key.
					hAux.put(codEG,nomCom);
					hEG.putAll(hAux);					
				}
			}
			
			// The user's own entity is added last, so it wins if its code matches one already in
			// the map.
			InfoEntidad infoEG = entidad.getInfoEntidad(idEGUsu);
			codEG = (String) infoEG.get("CAM_SEG_ETG_COD");
			nomCom = (String) infoEG.get("CAM_SEG_ETG_NOM_COM");
			hEG.put(codEG,nomCom);
			
			HashMap hDatos = new HashMap();
			hDatos.put("hEG",hEG); 
			// Appends to the data list without clearing it, so any existing element 0 is kept and
			// hEG lands after it.
			m_iip.addDatos(hDatos);

		}catch (Exception e){										
			myLog.error(e+"obtenerEGMantener(). Excepción."+ 
						"\n m_isu.getIdEntidadGestora():"+m_isu.getIdEntidadGestora()+			  
						"\n hEG:"+hEG);
					
			// On failure the partly filled map is still returned under "hEG", and no error code is
			// recorded.
			HashMap hDatos = new HashMap();
			hDatos.put("hEG",hEG); 
			m_iip.addDatos(hDatos);
		}//catch

		return m_iip;
	}//obtenerEGMantener
}//fin de la clase SrvMantenerCalendarioEG

package net.zalritra.dem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.ejb.SessionContext;

import local.datos.ConsultasEntidad;
import local.datos.Entidades;
import local.datos.InformesEntidad;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.obj.InfoEntidad;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;

import org.apache.log4j.Logger;

public class SrvInformeEntidadesConCalendario  implements InterfaceAcciones {

	Logger myLog = Logger.getLogger(this.getClass());
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;

	public SrvInformeEntidadesConCalendario(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc){

		m_iip=_iip;
		m_isu=_isu;
		m_sc=_sc;

	}

	/**
	 * Ejecuta el caso de uso correspondiente a la clave recibida
	 */
	public InterfaceInfoProceso realizaAccion() {

		try{

			// An unknown key returns m_iip unchanged. A null key throws, which is logged and m_iip
			// is returned as it is.
			String accion=m_iip.getClave();

			if (accion.equals("CONSULTA"))
				return procesarInformeEntidadesConCalendario();

			else if (accion.equals("CONSULTA_ENTIDAD"))
				return procesarConsultaEGVinculadas();

		}catch (Exception e){
			myLog.error(e+"realizaAccion(). Excepción."+
					"\n m_iip.getClave():"+m_iip.getClave()
					);
		}

		return m_iip;
	}


	/**
	 * Consultar información de una entidad con calendario desde TV 
	 */
	private InterfaceInfoProceso procesarInformeEntidadesConCalendario() {

		try{	

			// Order matters. preparaConsultaEntidad must read datos before
			// consultaInformeEntidadesConCalendario clears it and adds hDatos back.
			HashMap hDatos=preparaConsultaEntidad();
			consultaInformeEntidadesConCalendario(hDatos);

			prepararTransferenciaInformeEntidadesConCalendario(hDatos);

			if (myLog.isDebugEnabled())
				myLog.debug("Datos" + m_iip.getDatos());

		}catch (Exception e){
			myLog.error(e+"procesarInformeEntidadesConCalendario(). Excepción."+
					"\n m_iip.getDatos():"+m_iip.getDatos(), e
					);
		}

		return m_iip;
	}

	/**
	 * Consulta en la BDTV el EsGestor de la Entidad
	 * Consulta las Entidades con calendario en la BDD
	 * Prepara los datos para Informe Entidades con calendario
	 * @return Hashmap con todos los datos.
	 */
	private HashMap preparaConsultaEntidad() {

		HashMap hDatos = (HashMap)m_iip.getDatos(0);
		HashMap hPantalla = (HashMap)hDatos.get("hPantalla");
		ArrayList listaAdmisibleEGS = (ArrayList)hDatos.get("listaAdmisibleEGS");
		Entidades ent = new Entidades();
		InterfaceTV oTV = m_iip.getInterfaceTV();
		Vector vec = new Vector();
		ArrayList aEntidades = (ArrayList)hPantalla.get("AGR_SEG_ETG") ;
		ArrayList idInterno = new ArrayList();
		ArrayList idEntCod = new ArrayList();
		ArrayList InfoIdEnt = new ArrayList();

		if (myLog.isDebugEnabled())
			myLog.debug("Datos en hDatos: " + hDatos);

		if (myLog.isDebugEnabled())
			myLog.debug("Lista de Entidades Gestoras Admisibles: " + listaAdmisibleEGS);

		if (myLog.isDebugEnabled())
			myLog.debug("Lista de Entidades en hPantalla: " + aEntidades);

		if (myLog.isDebugEnabled())
			myLog.debug("Lista de aEntidades despues Filtro: " + aEntidades);
		
		/*
		 * Se obtienen las entidades gestoras filtradas según los criterios seleccionados en la página de proyectos específicos
		 * Se realiza el cambio para que la interfaz funcione igual para la portada de entidades con oferta y la de informacion
		 * sobre entidades con calendario.
		 */
		String fInicio=(String)hPantalla.get("CAM_SEG_ETG_FEC_INI");
		String fFin=(String)hPantalla.get("CAM_SEG_ETG_FEC_FIN");
		
		
		// When criteria are on, each flag set to "S" replaces aEntidades outright, so with several
		// flags set only the last one checked counts, in the order ESP, SEC, DEM, DOM. These map
		// reads sit outside the try, so a missing key throws to the caller's catch.
		if(hPantalla.get("CAM_DEM_SEL_CRI").equals("S")){//PARA AÑADIDO DE PROXIMIDAD
			
			if(((String)hPantalla.get("CAM_DIR_SEL_DOM")).equalsIgnoreCase("S")){
				aEntidades = getEntidadesAdmisiblesPorDomRes(listaAdmisibleEGS,hPantalla,fInicio,fFin);
			}
			
			if(((String)hPantalla.get("CAM_DIR_SEL_DEM")).equalsIgnoreCase("S")){
				aEntidades = getEntidadesAdmisiblesPorDemEsp(listaAdmisibleEGS,fInicio,fFin);
			}			
				
			if(((String)hPantalla.get("CAM_DIR_SEL_SEC")).equalsIgnoreCase("S")){
				aEntidades = getEntidadesAdmisiblesPorSecOcu(listaAdmisibleEGS,hPantalla,fInicio,fFin);
			}
			
			if(((String)hPantalla.get("CAM_DIR_SEL_ESP")).equalsIgnoreCase("S")){
				aEntidades = getEntidadesAdmisiblesPorEspFor(listaAdmisibleEGS,hPantalla,fInicio,fFin);
			}			
		}
		
		else{	
			//PARA FORMATO NORMALITO	
			if (myLog.isDebugEnabled())
				myLog.debug("Acomplamos dato y seguimos formato normal");
			
			ArrayList aux = new ArrayList();
			// Without criteria the screen list holds maps, so it is reduced to the bare codes that
			// the loop below expects.
			for(int i = 0; i < aEntidades.size(); i++){
				HashMap hEntidades  = (HashMap)aEntidades.get(i);
				aux.add((String)hEntidades.get("CAM_SEG_ETG_COD"));		
			}
			aEntidades = aux;	
		}

		if (myLog.isDebugEnabled())
			myLog.debug("fin prepara consulta");

		try {

			Entidades entidades = new Entidades();
			for (int i=0; i< aEntidades.size(); i++) {

				String sCodEntidad=(String)aEntidades.get(i);
				if (myLog.isDebugEnabled())
					myLog.debug("sCodEntidad "+sCodEntidad);

				// Turns the screen code into the internal id that both calendar lookups need.
				String id=oTV.getElemento("ENTIGESTIN",sCodEntidad,null);
				InfoEntidad oInfoEntCalendario=ent.consultaEntidadSoloCalendario(id,fInicio, fFin, m_isu);

				if (myLog.isDebugEnabled())
					myLog.debug("Contenido de oInfoEntCalendario: " + oInfoEntCalendario);

				// The four lists are filled in step, so index i in idInterno, idEntCod, vec and
				// InfoIdEnt always refers to the same entity.
				vec.add(oInfoEntCalendario);
				idInterno.add(id);
				idEntCod.add(sCodEntidad);
				InfoIdEnt.add(entidades.getInfoEntidad(id));

			}

			hDatos.put("idInternoEntGestora",idInterno);
			hDatos.put("idCodigoEntGestora",idEntCod);
			hDatos.put("infoCalInter",vec);
			hDatos.put("InfoIdEnt",InfoIdEnt);

			return hDatos;

		}catch(Exception e) {
			myLog.error("Funcion: preparaConsultaEntidad: Fallo", e);
			// Any failure, including a null list returned by one of the criteria filters, gives
			// null instead of a partial map.
			return null;
		}

	}
	
	private ArrayList getEntidadesAdmisiblesPorDomRes(ArrayList listaAdmisibleEGS, HashMap hPantalla, String fInicio, String fFin){
		
		try{
			
			int codProx = Integer.parseInt((String)hPantalla.get("CAM_DIR_CRI_PRO"));
			
			// 4 skips the location filter and returns the admissible list as it is. Any other
			// value becomes a two-character zone code, for example 3 gives "03". A value that is
			// not a number makes this return null.
			if(codProx == 4){
				return listaAdmisibleEGS;
			}else{
				return obtenerListaEntidadesMunicipio(listaAdmisibleEGS, 
						"0"+Integer.toString(codProx),fInicio, fFin);
			}
		}catch(Exception e){
			return null;
		}
	}
	
	private ArrayList getEntidadesAdmisiblesPorDemEsp(ArrayList listaAdmisibleEGS,String fInicio, String fFin){
		
		try{
			
			return obtenerListaEntidadesDemandaEspecial(listaAdmisibleEGS, fInicio, fFin);
				
		}catch(Exception e){
			return null;
		}
	}	
	
	private ArrayList getEntidadesAdmisiblesPorSecOcu(ArrayList listaAdmisibleEGS, HashMap hPantalla, String fInicio, String fFin){
		
		try{
			
			return obtenerListaEntidadesSectorOcupacional(listaAdmisibleEGS, fInicio, fFin);
				
		}catch(Exception e){
			return null;
		}
	}
	
	private ArrayList getEntidadesAdmisiblesPorEspFor(ArrayList listaAdmisibleEGS, HashMap hPantalla, String fInicio, String fFin){
		
		try{
			
			return obtenerListaEntidadesEspecialidadFormativa(listaAdmisibleEGS, fInicio, fFin);
				
		}catch(Exception e){
			return null;
		}
	}

	/*
	 * Llama a la función obtenerEGCriteriosInfEntCal (parametro especialidad formativa) y devuelve la lista de entidades que se han encontrado
	 */
	public ArrayList obtenerListaEntidadesEspecialidadFormativa(ArrayList listaAdmisibleEGS, String fInicio, String fFin){
		ArrayList salida = new ArrayList();
		HashMap h = (HashMap)m_iip.getDatos(0);
		InfoEntidad oInfoEntPantalla =(InfoEntidad)h.get("infoEntidad");
		ArrayList newList = new ArrayList();
		int posIni = 0, posFin = 0;
		
		try{
			
			String espFormativa = (String) oInfoEntPantalla.get("CAM_DIR_ARE_CON");
			String espTitulacion = (String) oInfoEntPantalla.get("CAM_DIR_TIT_DIR");
			
			if (myLog.isDebugEnabled())
				myLog.debug("Variable Especialidad Formativa:  "+ espTitulacion );
						
			if (myLog.isDebugEnabled())
				myLog.debug("Variable Especialidad Formativa:  "+ espFormativa);			
			
			UtilesServidorDemEtg utilesServidorDemEtg = new UtilesServidorDemEtg();
			
			// A titulation, when present, takes precedence and the formative specialty is then
			// ignored.
			if(espTitulacion != null && !"".equals(espTitulacion)){
				//sacar la lista del criterio de area de conocimiento asociado a las titulaciones
				Entidades ent = new Entidades();
				salida = (ArrayList) ent.obtenerEEGGCriterioAreaConocimiento(-1,"CAM_DEM_COD_TIT",
						null, espTitulacion, m_isu);
			}
			else{//No se ha seleccionado ninguna titulación
				salida = utilesServidorDemEtg.obtenerEGCriteriosInfEntCal(m_iip, 
						m_isu, null, espFormativa, null, null, null, null,
						null, false, false,fInicio, fFin);
			}
			
			if (myLog.isDebugEnabled())
				myLog.debug("Especialidad Formativa:  "+ salida);
				
			for(int i=0; i<salida.size();i++){
				
				String cadena = salida.get(i).toString();
				int t=0;
				// Pulls every code out of the element's text form, which must read as key=value
				// pairs split by commas. 16 is the length of "CAM_SEG_ETG_COD=", so "{X=1,
				// CAM_SEG_ETG_COD=E07, Y=2}" yields "E07". The text then restarts at that comma so
				// the next search finds the next code. A code that is the last pair ends at the
				// closing brace instead of a comma.
				while( (posIni = cadena.indexOf("CAM_SEG_ETG_COD=")) >= 0){
					
					posIni =posIni + 16;
					posFin = cadena.indexOf(",",posIni);
					if (posFin < 0)
						posFin = cadena.indexOf("}",posIni);
					
					newList.add(cadena.substring(posIni,posFin));
					cadena = cadena.substring(posFin,cadena.length());
					
					t=t+1;
				}
				
			}
			
		}catch(Exception e){
			myLog.error("Error funcion obtenerListaEntidadesEspecialidadFormativa", e);
			return null;
		}
		
		if (myLog.isDebugEnabled())
			myLog.debug("LO QUE SE DEVUELVE!!   "+ newList);
		
		// Runs only when the lookup above succeeded; a failure has already returned null.
		newList = comparaLista(listaAdmisibleEGS, newList);
		
		return newList;
		
	}
	
	/*
	 * Llama a la función obtenerEGCriteriosInfEntCal (parametro sector ocupacional) y devuelve la lista de entidades que se han encontrado.
	*/
	public ArrayList obtenerListaEntidadesSectorOcupacional(ArrayList listaAdmisibleEGS, String fInicio, String fFin){
		ArrayList salida = new ArrayList();
		HashMap h = (HashMap)m_iip.getDatos(0);
		InfoEntidad oInfoEntPantalla =(InfoEntidad)h.get("infoEntidad");
		ArrayList newList = new ArrayList();
		int posIni = 0, posFin = 0; 
		
		try{
			
			String secCargo = (String) oInfoEntPantalla.get("CAM_DIR_OCU_DIR");
			String secOcupacional = (String) oInfoEntPantalla.get("CAM_DIR_SEC_PRO");
			
			UtilesServidorDemEtg utilesServidorDemEtg = new UtilesServidorDemEtg();
			
			if (myLog.isDebugEnabled())
				myLog.debug("Sector Ocupacional Cargo:  "+ secCargo);
			
			if (myLog.isDebugEnabled())
				myLog.debug("Sector Ocupacional:  "+ secOcupacional);
			
			salida = utilesServidorDemEtg.obtenerEGCriteriosInfEntCal(m_iip, 
					m_isu, null, null, secOcupacional, null, null, null, null, false, false,fInicio, fFin);

			if (myLog.isDebugEnabled())
				myLog.debug("Sector Ocupacional:  "+ salida);
					
			for(int i=0; i<salida.size();i++){
				
				String cadena = salida.get(i).toString();
				int t=0;
				while( (posIni = cadena.indexOf("CAM_SEG_ETG_COD=")) >= 0){
					
					posIni =posIni + 16;
					posFin = cadena.indexOf(",",posIni);
					if (posFin < 0)
						posFin = cadena.indexOf("}",posIni);
					
					newList.add(cadena.substring(posIni,posFin));
					cadena = cadena.substring(posFin,cadena.length());
					
					t=t+1;
				}
				
			}
			
		}catch(Exception e){
			myLog.error("Error funcion obtenerListaEntidadesSectorOcupacional", e);
			return null;
		}
		
		if (myLog.isDebugEnabled())
			myLog.debug("LO QUE SE DEVUELVE!!   "+ newList);		
		
		newList = comparaLista(listaAdmisibleEGS, newList);
			
		return newList;
		
	}
	
	/*
	 * Busca las entidades asociadas a la discapacidad (demanda especial) seleccionada y devuelve la lista de entidades que se han encontrado
	 */
	public ArrayList obtenerListaEntidadesDemandaEspecial(ArrayList listaAdmisibleEGS, String fInicio, String fFin){
		ArrayList salida = new ArrayList();
		HashMap h = (HashMap)m_iip.getDatos(0);
		InfoEntidad oInfoEntPantalla =(InfoEntidad)h.get("infoEntidad");
		Connection conn = null;
		ConsultasEntidad consEnti = new ConsultasEntidad();
		ArrayList newList = new ArrayList();
		int posIni = 0, posFin = 0; 
		
		try{			
			
			String demEspecial = (String) oInfoEntPantalla.get("CAM_DIR_DEM_ESP");
			String demCodDis = (String) oInfoEntPantalla.get("CAM_DEM_COD_DIS");
			InformesEntidad iEntidad = new InformesEntidad();
			
			//Si se ha seleccionado una discapacidad hay que buscar por esta y las análogas.
			if(demCodDis != null && !"".equals(demCodDis)){
				
				conn = FactoriaConexiones.getConnection(false);
				
				//Sacar el criterio general.
				demCodDis=demCodDis.charAt(0)+"000";
				salida = (ArrayList) consEnti.getEntidadesCriteriosAsociados(
						conn, "CAM_DEM_COD_DIS", demCodDis, "2", null);
				
				salida = (ArrayList)iEntidad.consultarInformeEntidadesConCalendario(salida, 
						fInicio, fFin, m_isu);
			}else{
				conn = FactoriaConexiones.getConnection(false);
				
				//Para la discapacidad especifica.
				salida = (ArrayList) consEnti.getEntidadesCriteriosAsociados(
						conn, "CAM_DEM_COD_DIS", demEspecial, "2", null);
				
				salida = (ArrayList)iEntidad.consultarInformeEntidadesConCalendario(salida, 
						fInicio, fFin, m_isu);
			}	
			
			// Reached only when both queries succeed. An exception above leaves the close to the
			// finally block.
			conn.close();
			conn = null;
			
			if (myLog.isDebugEnabled())
				myLog.debug("Discapacidades ESPECIALES!! "+ salida);
				
			for(int i=0; i<salida.size();i++){
				
				String cadena = salida.get(i).toString();
				int t=0;
				while( (posIni = cadena.indexOf("CAM_SEG_ETG_COD=")) >= 0){
					
					posIni =posIni + 16;
					posFin = cadena.indexOf(",",posIni);
					if (posFin < 0)
						posFin = cadena.indexOf("}",posIni);
					
					newList.add(cadena.substring(posIni,posFin));
					cadena = cadena.substring(posFin,cadena.length());
					
					t=t+1;
				}
				
			}
			
		}catch(Exception e){
			myLog.error("Error funcion obtenerListaEntidadesDemandaEspecial", e);
			return null;
		}finally{
			if (conn != null){
				try{
					conn.close();
				}catch(Exception ex){
					myLog.error("Error cerrando conexion obtenerListaEntidadesDemandaEspecial", ex);
				}
			}
		}
		
		if (myLog.isDebugEnabled())
			myLog.debug("LO QUE SE DEVUELVE!!   "+ newList);		
		
		newList = comparaLista(listaAdmisibleEGS, newList);
		
		return newList;	
		
	}
	
	/*
	 * Busca las entidades gestoras que se encuentran en el municipio y microzonas indicadas por el usuario.
	 * Para ello llama a la función obtenerEGCriteriosInfEntCal
	 */ 
	public ArrayList obtenerListaEntidadesMunicipio(ArrayList listaAdmisibleEGS, String zonaInfl, String fInicio, String fFin){
		ArrayList salida = new ArrayList();
		HashMap h = (HashMap)m_iip.getDatos(0);
		InfoEntidad oInfoEntPantalla =(InfoEntidad)h.get("infoEntidad");
		ArrayList newList = new ArrayList();
		int posIni = 0, posFin = 0; 
		
		try{
			
			String municipio = (String) oInfoEntPantalla.get("CAM_DIR_MUN_DIR");
			String entidadSup = (String) oInfoEntPantalla.get("CAM_DIR_ENT_SUP_DIR");
			String provi = (String) oInfoEntPantalla.get("CAM_DIR_PRO_DIR");
			
			UtilesServidorDemEtg utilesServidorDemEtg = new UtilesServidorDemEtg();			
			salida = utilesServidorDemEtg.obtenerEGCriteriosInfEntCal(m_iip, 
					m_isu, null, null, null, zonaInfl, municipio, entidadSup, provi, false, false,fInicio, fFin);
			
			for(int i=0; i<salida.size();i++){
				
				String cadena = salida.get(i).toString();
				int t=0;
	
				while( (posIni = cadena.indexOf("CAM_SEG_ETG_COD=")) >= 0){
					
					posIni =posIni + 16;
					posFin = cadena.indexOf(",",posIni);
					if (posFin < 0)
						posFin = cadena.indexOf("}",posIni);
					
					newList.add(cadena.substring(posIni,posFin));
					cadena = cadena.substring(posFin,cadena.length());
					
					t=t+1;
				}
				
			}
			
		}catch(Exception e){
			myLog.error("Error funcion obtenerListaEntidadesMunicipio", e);
			return null;
		}
		
		if (myLog.isDebugEnabled())
			myLog.debug("LO QUE SE DEVUELVE!!   "+ newList);
		
		newList = comparaLista(listaAdmisibleEGS, newList);
		
		return newList;	
		
	}
	
	/*
	 * Devuelve, sin repetir, las entidades admisibles que aparecen en la lista encontrada
	 */
	private ArrayList comparaLista(ArrayList listaAdmisibleEGS, ArrayList newList){
		
		// Output follows the order of listaAdmisibleEGS and keeps its spelling. Matching ignores
		// case and each entry appears at most once, so admissible ["a1","B2"] against found
		// ["b2","A1","a1"] gives ["a1","B2"]. An empty found list gives an empty result.
		ArrayList salida = new ArrayList();
		
		for(int i=0; i<listaAdmisibleEGS.size(); i++){
			
			for(int t=0; t<newList.size(); t++){
				
				if(listaAdmisibleEGS.get(i).toString().equalsIgnoreCase(newList.get(t).toString())
						&& !(salida.contains(listaAdmisibleEGS.get(i).toString()))){
					
					salida.add(listaAdmisibleEGS.get(i).toString());
					
				}
			}
		}
		
		return salida;
	}

	private boolean prepararTransferenciaInformeEntidadesConCalendario(HashMap hDatos){

		boolean bRetorno=true;
		try{

			// Reads datos again instead of the parameter, so the map checked here is the one added
			// at the end of the consultation.
			hDatos=(HashMap)m_iip.getDatos(0);
			if (myLog.isDebugEnabled())
				myLog.debug("moduloDest"+ hDatos.get("moduloDest"));

			if (myLog.isDebugEnabled())
				myLog.debug("accionDest"+ hDatos.get("accionDest"));
			
		}catch (Exception e){
			hDatos =(HashMap)m_iip.getDatos(0);
			myLog.error(e+"prepararTransferenciaInformeEntidadesConCalendario(). Excepción."+
					"\n hDatos:"+hDatos);
			// Only on failure are the destination keys forced here, to the calendar report action.
			hDatos.put("moduloDest","DEM");
			hDatos.put("accionDest","deminfoenticale");
			bRetorno=false;
		}
		return bRetorno;
	}
	
	private boolean consultaInformeEntidadesConCalendario(HashMap hDatos){
		
		boolean bRetorno=true;
		try{
			
			if (hDatos == null)
				throw new IllegalArgumentException("hDatos");
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			InfoEntidad oInfoEntPantalla =(InfoEntidad)hDatosPantalla.get("infoEntidad");
			HashMap hPantalla =(HashMap)hDatosPantalla.get("hPantalla");
			//Se cogen las fechas de inicio y fin para pasarsela a la funcion.
			String sFechaInicio=(String)hPantalla.get("CAM_SEG_ETG_FEC_INI");
			String sFechaFin=(String)hPantalla.get("CAM_SEG_ETG_FEC_FIN");
			//Y la lista Entidades Seleccionadas
			ArrayList aEG = new ArrayList();
			// Uses the raw selection from the screen, not the list filtered by criteria in
			// preparaConsultaEntidad.
			ArrayList aEntidades =(ArrayList)hPantalla.get("AGR_SEG_ETG") ;
			ArrayList aux = new ArrayList();
			for(int i = 0; i < aEntidades.size(); i++){
				HashMap hEntidades  = (HashMap)aEntidades.get(i);
				aux.add((String)hEntidades.get("CAM_SEG_ETG_COD"));		
			}
			aEntidades = aux;
			ArrayList aInfoEntidad = new ArrayList();
			InterfaceTV oTV = m_iip.getInterfaceTV();
			
			for (int i=0; i< aEntidades.size(); i++) {
				
				String sCodEntidad=(String)aEntidades.get(i);				
				String idEntidad=oTV.getElemento("ENTIGESTIN",sCodEntidad,null);				
				aInfoEntidad.add(idEntidad);			
			}
			//Se instancia la Clase que maneja las consultas para Informes y se llama a la funcion que consulta las entidades. 
			InformesEntidad informesEntidad = new InformesEntidad();
			
			aEG = (ArrayList)informesEntidad.consultarInformeEntidadesConCalendario(aInfoEntidad,sFechaInicio,sFechaFin, m_isu);
			
			//Y se borran los datos anteriores para guardar los nuevos, borra todos
			m_iip.getDatos().clear();
			hDatos.put("moduloDest","DEM");
			// A null or empty result leaves accionDest empty and records ERDEM0148.
			if (aEG != null && !aEG.isEmpty()){
				hDatos.put("accionDest","deminfoenticale");
			}
			else{ 
				//si no habia información para esas fechas, el arraylist devuelto viene a null o vacio
				hDatos.put("accionDest","");
				m_iip.getMapaMsgErrores().addError("ERDEM0148");
			}
			//Se guarda lo consultado en la pantalla para que no se pierdan los valores, ni lo seleccionado
			hDatos.put("infoEntidad",oInfoEntPantalla);
			hDatos.put("hPantalla",hPantalla);
			hDatos.put("aInfoEntidad",aEG);
			m_iip.addDatos(hDatos);
			
		}catch (Exception e){
			myLog.error(e+"consultaInformeEntidadesConCalendario(). Excepción."+
					"\n m_iip.getDatos(0):"+m_iip.getDatos(0)
					);
			m_iip.getMapaMsgErrores().addError("ERDEM0168");
			bRetorno=false;
		}

		return bRetorno;		

	}
	
	/**
	 *	Presentar todas las entidades que estén cargados en la lista de la Box de Entidades Vinculadas + esta EG(mi entidad)
	 */
	private InterfaceInfoProceso procesarConsultaEGVinculadas() {
		if (myLog.isDebugEnabled()) 
			myLog.debug( "Entrada en procesarConsultaEGVinculadas de Informe Entidades con calendario");

		try{			
			List entidades=new ArrayList();			
			// The list created above is replaced by the session's list before it is used.
			entidades=m_isu.getEntidadesVinculadas();
			if (myLog.isDebugEnabled()) 
				myLog.debug( "getEntidadesVinculadas()-->"+entidades);
			//añadimos a la lista la propia EG, porque seria MIENTIDAD 
			entidades.add(m_isu.getCodigoEntidadGestora());
			m_iip.getDatos().clear();
			HashMap hDatos=new HashMap();
			hDatos.put("listaEg",entidades);
			if (myLog.isDebugEnabled()) 
				myLog.debug( "hDatos-->"+hDatos);
			if (myLog.isDebugEnabled()) 
				myLog.debug( "Datos consultados");
			m_iip.addDatos(hDatos);

		}catch (Exception e){
			myLog.error(e+"procesarConsultaEGVinculadas(). Excepción."+
					"\n m_isu.getEntidadesVinculadas():"+m_isu.getEntidadesVinculadas()
					);
			// On failure an empty map is added so that callers still find an entry.
			m_iip.addDatos(new HashMap());
		}

		return m_iip;
	}

}

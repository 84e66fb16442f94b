/*
 * Handles the actions of manual demand routing by parameters, chosen by the key held in the shared
 * InterfaceInfoProceso. The actions are a lookup of the person, demand and routing data, a search
 * for candidate managing entities, the routing itself, and a lookup of free interviewers. Each
 * action reads its input from the first data map of m_iip and writes results back there, either by
 * clearing the data list and adding a rebuilt map or by changing the map in place. An empty
 * "accionDest" marks failure for the next screen. Problems are reported through m_iip's error,
 * warning and informative message maps rather than thrown, and each demand facade taken from
 * FactoriaDemanda is removed in a finally block.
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
import net.interfaces.InterfaceAmbitoGeografico;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoEntidad;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Acciones de direccionamiento manual de la demanda por par\u00e1metros.
 */
public class SrvDireccionamientoParametros implements InterfaceAcciones {

	Logger myLog = Logger.getLogger(getClass());
	/**
	 * Request state shared by every method: the action key, the input and output data maps, the
	 * message maps and the value table read through getInterfaceTV.
	 */
	InterfaceInfoProceso m_iip;
	/**
	 * User session passed to every facade and lookup call; it also supplies the user's managing
	 * entity id and code.
	 */
	InterfaceSesionUsuario m_isu;	
	/**
	 * Used only as an argument to realizarDireccionamiento.
	 */
	SessionContext m_sc;
	boolean m_bAmbitoExcluyeCA = false;

	public SrvDireccionamientoParametros(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
		// constructor a secas
		m_iip = _iip;
		m_isu = _isu;	
		m_sc = _sc;
	}

	/**
	 * The key is matched exactly and case-sensitively. An unknown key reaches the final return and
	 * gives back m_iip untouched, with no error added. Each handler catches its own exceptions, so
	 * this catch mostly covers a null key, which ends as ERDEM0002.
	 */
	public InterfaceInfoProceso realizaAccion() {
		try {
			String accion = m_iip.getClave();
			if (accion.equals("CONSULTA")) {
				return procesarConsulta();
			}
			// OBTENER_EG reads the same "infoPfs", "infoDem" and "infoDir" keys that CONSULTA
			// writes, plus a "paramDir" map.
			if (accion.equals("OBTENER_EG")) {
				return procesarObtencionEG();
			}
			if (accion.equals("DIRECCIONAR")) {
				return procesarDireccionamiento();
			}
			if (accion.equals("CONSULTA_ENTREVISTADOR")) {
				return procesarConsultaEntrevistadores();
			}
		} catch (Exception e) {
			myLog.error("realizaAccion(). Excepci\u00f3n."
					+ "\n m_iip.getClave():" + m_iip.getClave());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}

		return m_iip;
	}

	/**
	 *  Acomete la consulta de la información relativa a la demanda sobre la que se va a realizar el direccionamiento 
	 *  manual.
	 *  @return El InterfaceInfoProceso enviado como parámetro con todos los datos ya incorporados.
	 */
	private InterfaceInfoProceso procesarConsulta() {
		
		try {	
			if (myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarConsulta");
			}

			// The order matters because prepararTransferenciaConsulta reads whatever map sits at
			// getDatos(0). If consultaDirePara returns early with an error, that is still the
			// screen map; prepararTransferenciaConsulta then sees the pending errors and sets
			// "accionDest" to "".
			consultaDirePara();			
			prepararTransferenciaConsulta();		
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
			}
	
		} catch (Exception e) {
			myLog.error("procesarConsulta(). Excepci\u00f3n."
					+ "\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}	
	
	/**
	 * Builds the output map with the person, the demand and a routing record prefilled from them,
	 * replacing the screen data. It returns false, without touching the data list, when the person
	 * lookup reports errors or the person is confidential.
	 */
	private boolean consultaDirePara() throws Exception {
		
		boolean bRetorno = true;					
		UtilesDem oUtilesDem = new UtilesDem();
		EJBFachadaDemanda ejbFachadaDem = null;
		
		try {					
			
			// The screen sends the document fields of the person in an InfoPfs under "infoPfs".
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);																			
			InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
			
			// Se busca la persona
			ConsultasPfs lConsultasPfs = new ConsultasPfs();
			// The lookup may add errors to m_iip instead of throwing, so the error map is checked
			// right after.
			InfoPfs oInfoPfsDatos = lConsultasPfs.consultaPfsDireccionamiento(m_iip, m_isu, oInfoPfsPantalla);
						
			// An early return leaves the screen map as the only data; the finally block still
			// removes the facade, which is null here.
			if (!m_iip.getMapaMsgErrores().isEmpty()) return false;
			
			// Si CA no visible => se deniega el acceso a la información.
			if (oInfoPfsDatos.getConfidencialidad()) {
				// The error text is resolved with the person's procedence, and nothing about the
				// person is returned.
				m_iip.getMapaMsgErrores().addError(UtilsServidor.getErrorPantalla("PFS_VVG_NO_VISIBLE", m_iip, oInfoPfsDatos.getProcedencia()));
				return false;
			}
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("Datos de Persona F\u00edsica" + oInfoPfsDatos);
			}
			
			// The facade is held until the finally block, which removes it on every exit path.
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			InfoDem oInfoDemDatos = null;
			InfoDir oInfoDirDatos = new InfoDir();
			// The routing record starts with the "NO_EXISTE" error marker; the fields copied below
			// do not remove it.
			oInfoDirDatos.addError("NO_EXISTE");			
			ArrayList aInfoDir = new ArrayList();			
			InterfaceTV oIntTV = m_iip.getInterfaceTV();
									
			// Existe a local
			if (oInfoPfsDatos.getExiste()) {
						
				if (myLog.isDebugEnabled()) {
					myLog.debug("Existe a local");
				}
										
				// Document and name come from the stored person, and name fields are renamed to
				// the routing record's keys.
				oInfoDirDatos.put("CAM_PFS_TIP_DOC", oInfoPfsDatos.get("CAM_PFS_TIP_DOC"));
				oInfoDirDatos.put("CAM_PFS_LET_DOC", oInfoPfsDatos.get("CAM_PFS_LET_DOC"));
				oInfoDirDatos.put("CAM_PFS_NUM_DOC", oInfoPfsDatos.get("CAM_PFS_NUM_DOC"));				
				oInfoDirDatos.put("CAM_DIR_NOM", oInfoPfsDatos.get("CAM_PFS_NOM"));
				oInfoDirDatos.put("CAM_DIR_APE_1", oInfoPfsDatos.get("CAM_PFS_APE_1"));
				oInfoDirDatos.put("CAM_DIR_APE_2", oInfoPfsDatos.get("CAM_PFS_APE_2"));				
				
				// Si la persona procede de CA se completan los campos de dirección con los de residencia
				if (oInfoPfsDatos.get("PROCEDENCIA")!=null && oInfoPfsDatos.get("PROCEDENCIA").equals("PROCEDENCIA_CCAA")) {

					oInfoDirDatos.put("CAM_DIR_VIA", oInfoPfsDatos.get("CAM_PFS_TIP_VIA_RES"));
					oInfoDirDatos.put("CAM_DIR_NOM_VIA", oInfoPfsDatos.get("CAM_PFS_NOM_VIA_RES"));
					oInfoDirDatos.put("CAM_DIR_NUM_VIA",oInfoPfsDatos.get("CAM_PFS_NUM_VIA_RES"));
					oInfoDirDatos.put("CAM_DIR_BIS_DUP", oInfoPfsDatos.get("CAM_PFS_BIS_DUP_RES"));
					oInfoDirDatos.put("CAM_DIR_ESC", oInfoPfsDatos.get("CAM_PFS_ESC_RES"));
					oInfoDirDatos.put("CAM_DIR_PIS", oInfoPfsDatos.get("CAM_PFS_PIS_RES"));
					oInfoDirDatos.put("CAM_DIR_LET",oInfoPfsDatos.get("CAM_PFS_LET_NUM_PUE_RES"));
					oInfoDirDatos.put("CAM_DIR_PRO", oInfoPfsDatos.get("CAM_PFS_PRO_RES"));
					oInfoDirDatos.put("CAM_DIR_MUN", oInfoPfsDatos.get("CAM_PFS_MUN_RES"));
					oInfoDirDatos.put("CAM_DIR_LOC",oInfoPfsDatos.get("CAM_PFS_LOC_RES"));
					oInfoDirDatos.put("CAM_DIR_ENT_SIN", oInfoPfsDatos.get("CAM_PFS_ENT_SNG_RES"));
					oInfoDirDatos.put("CAM_DIR_COD_POS", oInfoPfsDatos.get("CAM_PFS_CPS_RES"));
					oInfoDirDatos.put("CAM_DIR_TLF", oInfoPfsDatos.get("CAM_PFS_TLF_CON_1"));
				}

				// miro si tiene demandas locales
				oInfoDemDatos = ejbFachadaDem.consultarDemDireccionamientoParametros((String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"),
						 	 								 				   (String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"),
						 	 								 				   (String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC"),
						 	 								 				   m_isu,
						 													   m_iip.getModulo(),
						 													   m_iip.getProceso());					
								
				// A missing demand, or one flagged "NO HAY PRIVILEGIOS", is replaced by the
				// placeholder from UtilesDem. This keeps "infoDem" non-null for an existing
				// person, and prepararTransferenciaConsulta then judges it by getExiste.
				if (oInfoDemDatos==null || oInfoDemDatos.getErrores().contains("NO HAY PRIVILEGIOS")) {
					oInfoDemDatos = oUtilesDem.getInfoDemInexistente();							
				}
								
				if (myLog.isDebugEnabled()) {
					myLog.debug("++++InfoDem" + oInfoDemDatos);
				}
				
			} else {	
				// No existe a local
				
				// se toman los datos de la persona física de pantalla
				oInfoDirDatos.put("CAM_PFS_TIP_DOC", oInfoPfsDatos.get("CAM_PFS_TIP_DOC"));
				// For a person not found, the demand is never looked up, so "infoDem" ends up
				// null. Name and first surname are copied only when typed on screen; the second
				// surname is not copied.
				oInfoDirDatos.put("CAM_PFS_LET_DOC", oInfoPfsDatos.get("CAM_PFS_LET_DOC"));
				oInfoDirDatos.put("CAM_PFS_NUM_DOC", oInfoPfsDatos.get("CAM_PFS_NUM_DOC"));
				if (oInfoPfsPantalla.get("CAM_PFS_NOM")!=null) oInfoDirDatos.put("CAM_DIR_NOM", oInfoPfsPantalla.get("CAM_PFS_NOM"));			
				if (oInfoPfsPantalla.get("CAM_PFS_APE_1")!=null) oInfoDirDatos.put("CAM_DIR_APE_1", oInfoPfsPantalla.get("CAM_PFS_APE_1"));
			} 				
			
			//Si no existe en PFS ni en DEM, buscamos en DIR.
			if (bRetorno && (oInfoPfsDatos == null || !oInfoPfsDatos.getExiste() || oInfoPfsDatos.get("PROCEDENCIA")!=null && oInfoPfsDatos.get("PROCEDENCIA").equals("PROCEDENCIA_SEPE")) 
					&& (oInfoDemDatos == null || !oInfoDemDatos.getExiste()) && aInfoDir!= null && !aInfoDir.isEmpty()) {
					
				//Se elige la dirección comparando las fechas de direccionamiento
				oInfoDirDatos = (InfoDir)aInfoDir.get(0);				
				String fechaAux = (String)oInfoDirDatos.get("CAM_DIR_FEC_DIR");
				if (myLog.isDebugEnabled()) {
					myLog.debug("Fecha 1:" + fechaAux);
				}
				Fecha fAux = new Fecha(fechaAux);
				for(int i=1;i<aInfoDir.size();i++) {
					InfoDir infoDirAux = (InfoDir)aInfoDir.get(i);
					fechaAux = (String)infoDirAux.get("CAM_DIR_FEC_DIR");
					if (myLog.isDebugEnabled()) {
						myLog.debug("Fecha 2:" + fechaAux);
					}
					if( fechaAux != null ){
						Fecha fAux2 = new Fecha(fechaAux);
						
							if (fAux.comparaFechas(fAux2, true)>0) {
								fAux = fAux2;
								oInfoDirDatos = infoDirAux;
								if (myLog.isDebugEnabled()) {
									myLog.debug("InfoDir Elegido" + oInfoDirDatos);
								}
							}
						
					}
				}					
				if (myLog.isDebugEnabled()) {
					myLog.debug("InfoDir Elegido" + oInfoDirDatos);
				}	
				
				//Recuperamos Provincia e Isla
				String codPos = (String)oInfoDirDatos.get("CAM_DIR_COD_POS");
				InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(codPos,7);
				if( oAmbitoGeografico != null ){
					String provincia = oAmbitoGeografico.getCodProvincia();
					oInfoDirDatos.put("CAM_DIR_PRO", provincia);
					String isla = oAmbitoGeografico.getCodIsla();
					oInfoDirDatos.put("CAM_DIR_ISL", isla);
				}
			}
			
			// Clearing first makes the new map the only entry, so the next step reads it as
			// getDatos(0).
			m_iip.getDatos().clear();
						
			HashMap hDatos = new HashMap();
			//moduloDest + accionDest ya se realiza en el prepararTransferencia
			hDatos.put("infoPfs", oInfoPfsDatos);			
			hDatos.put("infoDem", oInfoDemDatos);
			hDatos.put("infoDir", oInfoDirDatos);							
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("Datos consultados" + hDatos);
			}
			
			m_iip.addDatos(hDatos);					
					
		} catch(Exception e) {						
			// Depending on where the failure happened, the data list may still hold the screen map
			// or already hold the rebuilt one.
			myLog.error("consultaDirePara(). Excepci\u00f3n." + "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("ERDEM0168");
			bRetorno = false;
		} finally {
			if (ejbFachadaDem!=null) 				
				ejbFachadaDem.remove();							
		}
		return bRetorno;
	}
			
	/**
	 * Sets the next screen from the consulted demand and the DMD_DIR_DMD_INS value, and may drop
	 * the demand from the output. It works on the map at getDatos(0) in place.
	 */
	private boolean prepararTransferenciaConsulta() {
		
		boolean bRetorno = true;
		try {
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			InfoDem oInfoDem = (InfoDem)hDatos.get("infoDem"); 
			
			// Defaults to the routing screen; any failure below replaces "accionDest" with "".
			hDatos.put("moduloDest", "DEM");
			//Por defecto
			hDatos.put("accionDest", "demdirepara");								

			// Errors left by the lookup mark failure, but the demand checks still run and may add
			// more messages.
			if (m_iip.getMapaMsgErrores()!=null && !m_iip.getMapaMsgErrores().isEmpty()) {
				bRetorno = false;
			}// fin error lectura
			
			InterfaceTV oIntTV = m_iip.getInterfaceTV();
			// When this value is "S", only demands with procedence "PROCEDENCIA_CCAA" may be
			// routed, and a person with no demand is rejected. A null value throws and ends in the
			// catch block.
			String paramDire = oIntTV.getValor("DMD_DIR_DMD_INS");
			
			// Si la demanda existe se comprueba su procedencia y su estado
			if (oInfoDem!=null && oInfoDem.getExiste()) {
									
				// A demand from any other procedence gets ERDEM0077 under the "S" setting, and the
				// state checks below are then skipped.
				if (oInfoDem!=null && paramDire.equalsIgnoreCase("S") && !oInfoDem.getProcedencia().equalsIgnoreCase("PROCEDENCIA_CCAA")) {
					myLog.warn("Es demanda no inscrita en CA");
					m_iip.getMapaMsgErrores().addError("ERDEM0077");
					bRetorno = false;
							
				}							
				//Si no, comprobamos si la demanda esta cancelada o no.
				if (bRetorno && ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("N")) {
					myLog.warn("Demanda cancelada");							
					m_iip.getMapaMsgInformativos().addError("IRDEM0022");							
					oInfoDem = null;
				} else if (bRetorno && ((String)oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("O")) {
					myLog.warn("Demanda candidata");							
					oInfoDem = null;
				}							
			//si se trata de una persona que no existe en DEM, emitiremos el mensaje de error correspondiente.
			} else if (paramDire.equalsIgnoreCase("S")) {
				m_iip.getMapaMsgErrores().addError("ERDEM0077");
				bRetorno =false;
			}						
									
			// Writes back the demand, which is null when it was cancelled or in state "O".
			hDatos.put("infoDem", oInfoDem);
			//Actualizamos moduloDest + accionDest
			if (!bRetorno) {
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");
			}

			if (myLog.isDebugEnabled()) {
				myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			}
			if (myLog.isDebugEnabled()) {
				myLog.debug("accionDest" + hDatos.get("accionDest"));
			}			
			
		} catch (Exception e) {
			// Resets the destination on whichever map is first, which may still be the screen map.
			HashMap hDatos = (HashMap) m_iip.getDatos(0);
			myLog.error("prepararTransferenciaConsulta(). Excepci\u00f3n."
					+ "\n hDatos:" + hDatos);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			bRetorno = false;
		}
		return bRetorno;
	}	

	/**
	 * Acomete la consulta de las entidades gestoras posibles para realizar el direccionamiento.
	 * @return El InterfaceInfoProceso enviado como parámetro con todos los datos ya incorporados.
	 */
	private InterfaceInfoProceso procesarObtencionEG() {
		
		try {	
			if (myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarConsulta");
			}
			obtencionEG();
			if (myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
			}	
		}	 catch (Exception e) {
			myLog.error("procesarObtencionEG(). Excepci\u00f3n."
					+ "\n m_iip.getDatos():" + m_iip.getDatos());
		}
		
		return m_iip;
	}
	
	/**
	 * Checks for a clashing appointment, and optionally for an existing or remote demand. It then
	 * gathers the candidate managing entities, the registration entity and the entity list for the
	 * screen, and rebuilds the data map. Failures add messages and leave "accionDest" empty; the
	 * output map is still built unless an exception occurs.
	 */
	private boolean obtencionEG() throws Exception {
		
		boolean bRetorno = true;
		UtilesServidorDemEtg oUtilesServidorDemEtg = new UtilesServidorDemEtg();
		EJBFachadaDemanda ejbFachadaDem = null;
		
		try {
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);																			
			InfoPfs oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
			InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
			InfoDir oInfoDirPantalla = (InfoDir)hDatosPantalla.get("infoDir");
			// Extra screen parameters: "todasEG", "discapacidad", "colectivo", "CAM_DIR_MUN_DIR"
			// and "CAM_DIR_ENT_SUP_DIR" are read from it below.
			HashMap paramDir= (HashMap)hDatosPantalla.get("paramDir");
			
			ArrayList aEG = null;
			ArrayList aInfoEntIA = new ArrayList();
			String codEG = null;
			HashMap hEGDir = new HashMap();
			
			Entidades entidad = new Entidades();
			
			InterfaceTV oIntTV = m_iip.getInterfaceTV();
            String plazoCad = oIntTV.getValor("DMD_PLA_CAD_CIT");
            
            // A non-numeric value throws here and ends as ERDEM0168 from the catch block.
            int numDias = Integer.parseInt(plazoCad);
            
            Fecha fechaSis = new Fecha();
            Fecha fechaIni = new Fecha();
			// Start of the lookup window. For example, a value of 30 searches the routings from 30
			// days before today.
			fechaIni.sumaDias(-numDias);
			myLog.debug("FECHA INICIO !!!! " + fechaIni.fechaAString());
			ArrayList aInfoDir;
			
            // Obtiene el EJB para acceder a los m\u00e9todos de negocio
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            // Past routings are searched by the document in the routing record from the start
            // date, with null passed for the other bound.
            aInfoDir = (ArrayList) ejbFachadaDem.consultarDireccionamientos((String)oInfoDirPantalla.get("CAM_PFS_TIP_DOC"),
            																																																(String)oInfoDirPantalla.get("CAM_PFS_NUM_DOC"),
            																																																(String)oInfoDirPantalla.get("CAM_PFS_LET_DOC"),           
            																																																fechaIni.fechaAString(), 
            																																																null, 
            																																																m_isu);  
            String accion = (String)oInfoDirPantalla.get("CAM_DIR_ACC_ENT");
            
            if ( aInfoDir != null && !aInfoDir.isEmpty() ){
            	if (myLog.isDebugEnabled()) {
					myLog.debug("ArrayList de InfoDir" + aInfoDir);
				}
            	
            	for( int i=0; i<aInfoDir.size(); i++ ){
                	InfoDir infoDir = (InfoDir)aInfoDir.get(i);
                	
                	String estadoCita = (String)infoDir.get("CAM_DIR_EST_CIT");
    	            String fechaCita = (String)infoDir.get("CAM_DIR_FEC_CIT");
    	            
    	            Fecha fecCita = new Fecha( fechaCita );
    	            Fecha fecCitaCad = new Fecha( fechaCita );
    	            fecCitaCad.sumaDias(Integer.parseInt(plazoCad));
    	            
    	            // An appointment counts as live when its state is "1" and comparaFechas of
    	            // today against its date is negative, or when its state is "2" and the same
    	            // holds against its date plus the day limit.
    	            if( estadoCita != null && fechaCita != null ){
	    	            if( (estadoCita.equalsIgnoreCase("1") && fechaSis.comparaFechas(fecCita, true) < 0) ||
	    	            	(estadoCita.equalsIgnoreCase("2") && fechaSis.comparaFechas(fecCitaCad, true) < 0) ) {	    	            	
	    	            	String fechaCitaNew = (String)oInfoDirPantalla.get("CAM_DIR_FEC_CIT");	    	            	 
	    	            	Fecha fecCitaNew = new Fecha(fechaCitaNew);
	    	            	    	            	
	    	            	String accionAnt = (String)infoDir.get("CAM_DIR_ACC_ENT");
	    	            	
	    	            	// Starting at 1 means a missing new appointment date never clashes.
	    	            	// Only an exact match (0) between the live appointment date and the
	    	            	// new one raises the error.
	    	            	int comparaFechas = 1;
	    	            	
	    	            	if( fecCita!= null && fechaCitaNew!=null && !fechaCitaNew.equals("") ) {
	    	            		comparaFechas = fecCita.comparaFechas(fecCitaNew, true);
	    	            	}	    	            		    	            	
	    	            	if( comparaFechas == 0 ) {
	    	            		// Sacamos los datos de la anterior entidad gestora que tenia asignada la demanda para enviar el error con 
		    	            	// toda la informacion propia de la entidad gestora.
		    	            	String idEG = (String)infoDir.get("CAM_DIR_ID_ETG_CIT");
		    	            	// The previous entity's address, name and phone fill the message
		    	            	// parameters. In order, these are the date, the name, the
		    	            	// abbreviated address, "code - municipality" and the phone.
		    	            	Map direccion = entidad.obtenerDireccionEG(idEG);
		    	                InfoEntidad infoEnt = entidad.getInfoEntidad(idEG);
		    	            	
		    	                ArrayList param = new ArrayList();
		    		            param.add(infoDir.get("CAM_DIR_FEC_CIT"));
		    		            param.add(infoEnt.get("CAM_SEG_ETG_NOM_COM"));
		    		            param.add(infoEnt.get("CAM_SEG_ETG_DIR_ABR")); //Tipo v\u00eda + Direcci\u00f3n
		    		            
		    		            String codMun = (String)direccion.get("CAM_SEG_ETG_MUN_COD");
		    		            // Level 3 resolves the entity's municipality code to its name for
		    		            // the message.
		    		            InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(codMun, 3);
		    		            String sMun = codMun + " - " + oAmbitoGeografico.getMunicipio();
		    		            param.add(sMun); //Municipio
		    		            param.add(infoEnt.get("CAM_SEG_ETG_TLF_COD_1")); //Tlf     		            
		    		                	            	                
		    	                m_iip.getMapaMsgErrores().addError("ERDEM0147", param);
		    	                // The loop keeps going, so several clashing appointments each add
		    	                // their own ERDEM0147.
		    	                bRetorno = false;
	    	            	}	            		    	            		    	            	
	    	            }
    	            }
    	        }
            }            
        	
        	if (bRetorno) {
	           // Action "5" is allowed only for a person with no local demand and no remote one.
	           // Either case adds ERDEM0173 against the CAM_DIR_ACC_ENT field.
	           if (accion != null && accion.equalsIgnoreCase("5")) {
		           InfoDem oInfoDem = (InfoDem) hDatosPantalla.get("infoDem");
		           if (oInfoDem!=null && oInfoDem.getExiste()) {
		        	   m_iip.getMapaMsgErrores().addError("CAM_DIR_ACC_ENT", "ERDEM0173");
		        	   bRetorno = false;						
		           } else {
		        	   // Obtiene el EJB para acceder a los m\u00e9todos de negocio
		                ejbFachadaDem.remove();
		                // A new facade replaces the one just removed; the finally block removes
		                // whichever one is held last.
		                ejbFachadaDem = FactoriaDemanda
		                        .getFachadaDemanda();
		                
		                InfoDem infoDemRemoto = ejbFachadaDem.consultarRemoto(
			         					(String)oInfoDirPantalla.get("CAM_PFS_TIP_DOC"), 
			         					(String)oInfoDirPantalla.get("CAM_PFS_NUM_DOC"), 
										(String)oInfoDirPantalla.get("CAM_PFS_LET_DOC"), 
										m_isu, 
										m_iip.getModulo(), 
										m_iip.getProceso()
			   					);
	 			
			 			List errores = infoDemRemoto.getErrores();
			 			// Any error from the remote lookup is treated as a found or unusable
			 			// remote demand and blocks the action.
			 			if( errores != null && !errores.isEmpty() ) {
			 				m_iip.getMapaMsgErrores().addError("CAM_DIR_ACC_ENT", "ERDEM0173");
			 				bRetorno = false;
					 	}
		           }
	            }
        	
            if (bRetorno) {
            	// miramos si el usuario ha marcado que la demanda se encuentra en todas 
    			// las entidades gestoras.
    			String todasEG = (String) paramDir.get("todasEG");
    			boolean bTodasEG = false;
    			// A missing "todasEG" throws; only "S", in any case, selects all entities.
    			if(todasEG.equalsIgnoreCase("S")) {
    				bTodasEG = true;
    			}
    			
    			//Se extraen los par\u00e1metros Dem esp.
    			String demandaEsp = (String)oInfoDirPantalla.get("CAM_DIR_DEM_ESP");
    			boolean bColEsp = false;
    			
    			/* La discapacidad llega en porcentaje desde el campo CAM_DIR_DEM_ESP */
				if( demandaEsp != null ){
					// Any value other than "4" or "0" is cut to its first character and suffixed
					// with "100". For example, "33" becomes "3100".
					if( !demandaEsp.equalsIgnoreCase("4") && !demandaEsp.equalsIgnoreCase("0") ){
						demandaEsp = demandaEsp.substring(0,1);
						demandaEsp = demandaEsp + "100"; //Como si fuera el valor seleccionado en el combo
					}
				} else {
					demandaEsp = (String)paramDir.get("discapacidad");
					// Without a disability value the screen's group is used instead, and bColEsp
					// tells obtenerEGCriterios which one it got.
					if (demandaEsp == null) {
						bColEsp = true;
						demandaEsp = (String)paramDir.get("colectivo");
	    			}
				}
				
    			String titu = (String)oInfoDirPantalla.get("CAM_DIR_TIT_DIR");
    			String areaCon = (String)oInfoDirPantalla.get("CAM_DIR_ARE_CON");
    			String sectorPro = (String)oInfoDirPantalla.get("CAM_DIR_SEC_PRO");
    			String zonaInfl = (String)oInfoDirPantalla.get("CAM_DIR_CRI_PRO");
    			String codPos = null;
    			String munic = null;
    			String entidadSup = null;
    			    			
    			InterfaceTV interTV = m_iip.getInterfaceTV();  
    			
           		// The zone criterion sets the location sent to the search. "01" and "04" use the
           		// routing postal code and municipality, "02" the screen municipality, "05" the
           		// screen superior entity, and "03" the superior entity of the routing
           		// municipality. Any other code leaves all three null.
           		if( zonaInfl != null ){
           			if( zonaInfl.equalsIgnoreCase("01") || zonaInfl.equalsIgnoreCase("04") ){
    					codPos = (String)oInfoDirPantalla.get("CAM_DIR_COD_POS");
    					munic = (String)oInfoDirPantalla.get("CAM_DIR_MUN");
    				} 
    	   			if( zonaInfl.equalsIgnoreCase("02") ){					
    	   				munic = (String)paramDir.get("CAM_DIR_MUN_DIR");	            												  
    	   			} 
    	   			if( zonaInfl.equalsIgnoreCase("05") ){
    	   				entidadSup = (String)paramDir.get("CAM_DIR_ENT_SUP_DIR");		 
    	   			}
					if( zonaInfl.equalsIgnoreCase("03") ){
						// Obtener Municipio de la demanda
						InterfaceAmbitoGeografico oAmbitoGeografico = interTV.getInfoAmbito((String)oInfoDirPantalla.get("CAM_DIR_MUN"), 3);
						entidadSup = oAmbitoGeografico.getCodESPMunicipal(); 
					}
    	   		} else {
    	   			// Sin criterio de zona se coge el c\u00f3digo postal y el municipio de la demanda
    	   			codPos = (String)oInfoDirPantalla.get("CAM_DIR_COD_POS");
    				munic = (String)oInfoDirPantalla.get("CAM_DIR_MUN");
    	   		}
    			
    			String solPres = (String)oInfoDirPantalla.get("CAM_DIR_PRS");
    			String primEmpl = (String)oInfoDirPantalla.get("CAM_DIR_PRI_EMP");
    			

    			/* Si se selecciona en pantalla el checkbox de solicitud de presencia o primer empleo S entonces entrar\u00e1 en tipoEnt.*/
    			boolean tipoEnt = false;
    			// Both values must be present, because a null value throws and the action fails.
    			if( solPres.equalsIgnoreCase("S") || primEmpl.equalsIgnoreCase("S") ){
    				tipoEnt = true;
    			}

    			Fecha oFechaIni = new Fecha();
   	   		    Fecha oFechaFin = new Fecha();
   	   		    
    			InterfaceTV oTV = m_iip.getInterfaceTV();
    			String tiempoMax = oTV.getValor("DMD_TIE_MAX_ENT");    			
    			String tiempoMin = oTV.getValor("DMD_TIE_MIN_ENT");
    			   			   			  
    			// Search window from today plus the minimum days to today plus the maximum days.
    			// For example, min 2 and max 15 give two to fifteen days ahead.
    			oFechaIni.sumaDias(Integer.parseInt(tiempoMin));
    			oFechaFin.sumaDias(Integer.parseInt(tiempoMax));
    			
    			// Candidate entities are searched only when there is no existing demand; otherwise
    			// "aInfoEnt" goes out as null.
    			if (oInfoDemPantalla==null || !oInfoDemPantalla.getExiste()) {
    				
	    			aEG = oUtilesServidorDemEtg.obtenerEGCriterios(m_iip,
	    					                      m_isu,
	    					                      demandaEsp, 
	    										  bColEsp,
	    										  titu, 
	    										  areaCon, 
	    										  sectorPro, 
	    										  zonaInfl, 
	    										  codPos,
	    										  munic,
	    										  entidadSup, 
	    										  bTodasEG, 
	    										  accion, 
	    										  tipoEnt, 
	    										  oFechaIni.fechaAString(), 
		    									  oFechaFin.fechaAString());
    			} 

    			// The registration entity is the demand's own when it has one. In this branch the
    			// entity data overwrite address keys of the same name, while in the branch below
    			// the address overwrites the entity data.
    			if (oInfoDemPantalla!=null && oInfoDemPantalla.getExiste() && oInfoDemPantalla.get("CAM_DEM_ID_ENT_GES_IA")!=null) {
	    			String idEGIns = (String)oInfoDemPantalla.get("CAM_DEM_ID_ENT_GES_IA");
					Map infoEG = entidad.obtenerDireccionEG(idEGIns);
		            InfoEntidad infoEnt = entidad.getInfoEntidad(idEGIns);
		            infoEG.putAll(infoEnt);
		            aInfoEntIA.add(infoEG);
	    		} else {
	    			String idEntGestInsc = null;
	    			// A user whose entity is of type "05" registers in it directly; otherwise the
	    			// entity is resolved by zone from the routing postal code and municipality.
	    			if( entidad.obtenerTipoCentroEG(m_isu.getIdEntidadGestora()).equalsIgnoreCase("05") ){
	    				idEntGestInsc = m_isu.getIdEntidadGestora();	    				
	    			} else {    	
	    				UtilesServidorDemEtg utilServDemEtg = new UtilesServidorDemEtg();
	    				InfoEntidad infoEntidad = utilServDemEtg.obtenerEGZonaParaDirecc(m_iip, m_isu, (String)oInfoDirPantalla.get("CAM_DIR_COD_POS"), 
							   									    										  (String)oInfoDirPantalla.get("CAM_DIR_MUN"), false);				
		  				if (myLog.isDebugEnabled()) {
							myLog.debug("Id. EG insc/ads. ---> " + infoEntidad.get("CAM_SEG_ETG_ID"));
						}
		  				idEntGestInsc = (String)infoEntidad.get("CAM_SEG_ETG_ID");
		  				// Any ARDEM0001 warning is removed after the zone lookup.
		  				m_iip.getMapaMsgAdvertencias().eliminaError("ARDEM0001");
		  			}
		  			
					if( idEntGestInsc != null ){
						Map dirEG = entidad.obtenerDireccionEG(idEntGestInsc);
			            InfoEntidad infoEntIA = entidad.getInfoEntidad(idEntGestInsc);
			            infoEntIA.putAll(dirEG);
			            aInfoEntIA.add(infoEntIA);
					}
	    		}
				
				String idEG = m_isu.getIdEntidadGestora();				
				//Obtenemos el tipo de entidad gestora.
				String tipoEG = entidad.obtenerTipoCentroEG(idEG);
				// Users of a type "03" entity send only their entity code, and "hEGDir" stays an
				// empty map; other users get the list from obtenerEG.
				if( tipoEG != null && tipoEG.equalsIgnoreCase("03") ){
					InfoEntidad infoEG = entidad.getInfoEntidad(idEG);
					codEG = (String)infoEG.get("CAM_SEG_ETG_COD");
				} else {
					hEGDir = (HashMap)obtenerEG();
				}
            }
        }
			
			// The output replaces the screen data and carries the screen objects back together
			// with the search results.
			m_iip.getDatos().clear();						
			HashMap hDatos = new HashMap();
			hDatos.put("moduloDest", "DEM");
			
			if (bRetorno) {
				hDatos.put("accionDest", "demdireseleenti");
			} else
				hDatos.put("accionDest", "");
				
			hDatos.put("infoPfs", oInfoPfsPantalla);
			hDatos.put("infoDem", oInfoDemPantalla);
			hDatos.put("infoDir", oInfoDirPantalla);
			hDatos.put("paramDir", paramDir); //Par\u00e1metros de getDirePara			
			hDatos.put("aInfoEnt", aEG);
			hDatos.put("aInfoEntIA", aInfoEntIA);
			hDatos.put("EG", codEG);
			hDatos.put("hEGDir", hEGDir);								
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("Datos consultados");
			}
			
			m_iip.addDatos(hDatos);
			
          } catch (Exception e) {						
        	// Unlike the other methods, this one logs the exception itself along with the data.
        	myLog.error("obtencionEG(). Excepci\u00f3n." + "\n m_iip.getDatos(0):" + m_iip.getDatos(0), e);
    		m_iip.getMapaMsgErrores().addError("ERDEM0168");
			bRetorno = false;
		} finally {
			if (ejbFachadaDem!=null) 				
				ejbFachadaDem.remove();
		}
		return bRetorno;
	}					

	/**
	 * Returns the entity list offered for the appointment. It returns an empty map, or whatever
	 * was gathered so far, when an exception occurs.
	 */
	private Map obtenerEG(){
		HashMap hEG = new HashMap();
		try{
			Entidades entidad = new Entidades();
			String idEG = m_isu.getIdEntidadGestora();
    		
			InterfaceTV oTV = m_iip.getInterfaceTV();
			String paramCC = oTV.getValor("DMD_DIR_CEN_COL");
			
			// When DMD_DIR_CEN_COL is "S", the list is all entities of classification "03". Users
			// whose entity is of type "02", "05" or "04" also get their own entity added as code
			// mapped to full name.
			if( paramCC != null && paramCC.equalsIgnoreCase("S") ){
				//Obtenemos el tipo de entidad gestora.
				String tipoEG = entidad.obtenerTipoCentroEG(idEG);
				//Recupero todos los centros colaboradores.
				hEG = (HashMap)entidad.getEntidadesPorClasificacion("03");
				
				/* se a\u00f1ade el c\u00f3digo y nombre de la etg a los centros colaboradores */
				if( tipoEG != null && (tipoEG.equals("02") || tipoEG.equals("05") || tipoEG.equals("04")) ){					
					InfoEntidad infoEG =  entidad.getInfoEntidad(idEG);
					String codEG = (String)infoEG.get("CAM_SEG_ETG_COD");
					String nomCom = (String)infoEG.get("CAM_SEG_ETG_NOM_COM");
					HashMap hAux = new HashMap();					
					hAux.put(codEG, nomCom);
					hEG.putAll(hAux);					
				}
			} else {							
				// Otherwise the list comes from the value table entries of "ENTIGEES" for the
				// field CAM_DIR_ETG_CIT.
				Map hEGAux = oTV.getElementos("ENTIGEES", "CAM_DIR_ETG_CIT");	
				hEG.putAll(hEGAux);
			}			
		}catch (Exception e) {
			myLog.error("obtenerEG(). Excepci\u00f3n."
					+ "\n m_isu.getIdEntidadGestora():" + m_isu.getIdEntidadGestora());
			m_iip.getMapaMsgErrores().addError("ERDEM0002");	
		}
		return hEG;
	}
	/**
	 * Acomete el direccionamiento de la demanda con los datos de pantalla.
	 * @return El InterfaceInfoProceso enviado como parámetro con todos los datos ya incorporados.
	 */
	private InterfaceInfoProceso procesarDireccionamiento() {
		
		try {	
			if (myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarDireccionamiento");
			}
			direccionamientoDem();			
			if (myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarDireccionamiento" + m_iip.getDatos());
			}	
		}	 catch (Exception e) {
			myLog.error("procesarDireccionamiento(). Excepci\u00f3n."
					+ "\n m_iip.getDatos():" + m_iip.getDatos());
		}
		
		return m_iip;
	}

	/**
	 * Performs the routing on the screen map in place, without clearing the data list. It returns
	 * false only on an exception; a routing result of "error" sets ERDEM0002 and an empty
	 * destination but still returns true.
	 */
	private boolean direccionamientoDem() {
		
		boolean bRetorno = true;
		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
		HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
		try {
			InfoDir oInfoDirPantalla = (InfoDir)hDatosPantalla.get("infoDir");
			hDatosPantalla.put("moduloDest", "DEM");			
			hDatosPantalla.put("accionDest", "demdireparainfo");
			
			//Nos aseguramos de direccionar todos por la EG de tramitaci\u00f3n actual
			String entGesDir = m_isu.getCodigoEntidadGestora();
			// The routing record gets the value table before it is handed to
			// realizarDireccionamiento.
			oInfoDirPantalla.setInterfaceTV(m_iip.getInterfaceTV());			
			oInfoDirPantalla.put("CAM_DIR_ETG_DIR", entGesDir);
			
			// Solo se conserva el primer car\u00e1cter de la demanda especial
			String demEsp =(String)oInfoDirPantalla.get("CAM_DIR_DEM_ESP");
			if(demEsp != null){
				// Keeps one character, for example "3100" becomes "3". An empty string throws and
				// ends as ERDEM0168.
				demEsp = demEsp.substring(0, 1);
				oInfoDirPantalla.put("CAM_DIR_DEM_ESP", demEsp);
			}
			
			HashMap resultado = oUtilesServidorDem.realizarDireccionamiento(m_iip, m_isu, m_sc, oInfoDirPantalla,"N");			
			
			String res = (String) resultado.get("Resultado");
			
			// A null result map or a missing "Resultado" throws and is handled by the outer catch.
			if (res.equalsIgnoreCase("error")) {
				hDatosPantalla.put("accionDest", "");
				m_iip.getMapaMsgErrores().addError("ERDEM0002");
			} else {
				String modificarEG = (String)hDatosPantalla.get("modificarEG");
				String asigCT = m_iip.getInterfaceTV().getValor("DMD_ASI_CEN_TUT");
				
				// Management reassignment runs only when the screen asks for it with "modificarEG"
				// set to "S" and DMD_ASI_CEN_TUT is "S". It reloads the local demand and sets its
				// management entity to the appointment entity id.
				if( modificarEG != null && modificarEG.equalsIgnoreCase("S") && asigCT != null && asigCT.equalsIgnoreCase("S")){
					EJBFachadaDemanda ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
					try{						
						InfoDem oInfoDem = ejbFachadaDem.consultarDemReasignacionLocal((String)oInfoDirPantalla.get("CAM_PFS_TIP_DOC"), 
         						 												 (String)oInfoDirPantalla.get("CAM_PFS_NUM_DOC"), 
         						 												 (String)oInfoDirPantalla.get("CAM_PFS_LET_DOC"),
         						 												 m_isu,
         						 												 m_iip.getModulo(),
         						 												 m_iip.getProceso());
						
						String etgId = (String)oInfoDirPantalla.get("CAM_DIR_ID_ETG_CIT");
						oInfoDem.put("CAM_DEM_ID_ENT_GES_GES", etgId);
						
						oInfoDem = ejbFachadaDem.modificarEGGestion(oInfoDem, m_isu);
					} catch (Exception e){
						myLog.error("direccionamientoDem(). Excepci\u00f3n(1)."
								+ "\n oInfoDirPantalla:" + oInfoDirPantalla);
						m_iip.getMapaMsgAdvertencias().addError("ARDEM0028");
					} finally{
						if (ejbFachadaDem!=null) 				
							ejbFachadaDem.remove();
					}
				}
			}
			
			
		} catch (Exception e) {
			myLog.error("direccionamientoDem(). Excepci\u00f3n(2)."
					+ "\n hDatosPantalla:" + hDatosPantalla);
			hDatosPantalla.put("accionDest", "");
			m_iip.getMapaMsgErrores().addError("ERDEM0168");
			bRetorno = false;
		}
		
		return bRetorno;
	}	
	
	/**
	 * Acomete la consulta de los entrevistadores disponibles de una entidad gestora.
	 * @return El InterfaceInfoProceso enviado como parámetro con todos los datos ya incorporados.
	 */
	private InterfaceInfoProceso procesarConsultaEntrevistadores() {

		try {
			if (myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarConsultaEntrevistador");
			}

			consultaEntrevistadores();

			if (myLog.isDebugEnabled()) {
				myLog.debug("Salida de procesarConsultaEntrevistador"
						+ m_iip.getDatos());
			}

		} catch (Exception e) {
			myLog.error("procesarConsultaEntrevistadores(). Excepci\u00f3n."
					+ "\n m_iip.getDatos():" + m_iip.getDatos());
		}
		return m_iip;
	}

	/**
	 * Filters the calendar of the given entity down to interviewers whose first calendar entry
	 * shows zero assigned interviews. It adds the result to the same input map under
	 * "entrevistadores".
	 */
	private boolean consultaEntrevistadores() {

		boolean bRetorno = true;
		HashMap hDatos = (HashMap) m_iip.getDatos(0);

		Usuarios usuarios = new Usuarios();
		try {
			String idEnt = (String) hDatos.get("CAM_SEG_ETG_ID");
			String fecha = (String) hDatos.get("CAM_SEG_FEC_CAL");			
						
			// The start is the raw date string, and the end is the same date passed through Fecha
			// and its toString.
			Fecha fFechaFin = new Fecha(fecha);		
			String fechaFin = fFechaFin.toString();
						
			//Devuelve los entrevistadores de una entidad gestora entre unas fechas dadas

			ArrayList aEntr = (ArrayList) usuarios.consultarCalendarioEntrevistadoresEntidadGestora(idEnt, fecha, fechaFin, m_isu);
			
			if (myLog.isDebugEnabled()) {
				myLog.debug("Entrevistadores" + aEntr);
			}
			
			ArrayList aEntrDisp = new ArrayList();
			for (int i=0;i<aEntr.size();i++) {
				HashMap hEntr = (HashMap)aEntr.get(i);
				
				// Solo se toman los entrevistadores sin entrevistas asignadas
				ArrayList aCaleEntr = (ArrayList) hEntr.get("AGR_SEG_USUA_CALE_ENTR");
				// Interviewers with no calendar entry, or with a null count, are left out. A
				// non-numeric count throws, and the whole action fails.
				if (aCaleEntr!=null && !aCaleEntr.isEmpty()) {
					HashMap hCaleEntr = (HashMap)aCaleEntr.get(0);
					String entrAsig = (String)hCaleEntr.get("CAM_SEG_USR_ENT_ASI");
					if (entrAsig!=null && Integer.parseInt(entrAsig)==0) {
						aEntrDisp.add(hEntr);
					}
				}
							
			}
			// The same map is re-added after clearing, so the input keys come back alongside
			// "entrevistadores".
			m_iip.getDatos().clear();
			hDatos.put("entrevistadores", aEntrDisp);
			m_iip.addDatos(hDatos);
		} catch (Exception e) {
			myLog.error("consultaEntrevistadores(). Excepci\u00f3n."
					+ "\n hDatos:" + hDatos);
			// Only the failure path sets "accionDest"; success leaves the destination keys as the
			// screen sent them.
			hDatos.put("accionDest", "");
			m_iip.getMapaMsgErrores().addError("ERDEM0168");
			bRetorno = false;
		}

		return bRetorno;
	}	
		

}

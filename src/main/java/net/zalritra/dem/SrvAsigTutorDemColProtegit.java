package net.zalritra.dem;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.datos.SiUsuario;
import local.datos.Usuarios;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfacePersonaFisica;
import net.interfaces.InterfaceTV;
import net.interfaces.InterfaceTutorDemColProtegit;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoTutorDemColProtegit;
import net.obj.InfoUsuario;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.Debug;
import net.util.SicasException;
import net.util.StringUtils;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Servicio que atiende los comandos de:<br>
 * -Consulta demanda de la persona física;<br>
 * -Alta; modificación y eliminación.
 */
public class SrvAsigTutorDemColProtegit implements InterfaceTutorDemColProtegit, InterfacePersonaFisica
{
	/**
	 * Patrón para la escritura en el log.
	 */
	Logger myLog = Logger.getLogger(getClass());
	/**
	 * Objeto principal que mantiene el estado entre la invocación de los diferentes 
	 * comandos posibles dentro del proceso<br>
	 * Datos de entrada y de salida del servicio.
	 */
	protected InterfaceInfoProceso miip;
	protected InterfaceSesionUsuario misu;
	protected SessionContext msc;
	
	public SrvAsigTutorDemColProtegit(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc)
	{
		miip = iip;
		misu = isu;
		msc = sc;
	}
	
	/**
	 * Método que invoca al procesamiento correspondiente del comando incluido en el Modelo de Datos. 
	 */
	public InterfaceInfoProceso realizaAccion()
	{
       try
       {
    	   // Unknown action keys fall through and return miip unchanged, with no error.
    	   String proceso = miip.getProceso();
       	   String accion = miip.getClave();
		   if (myLog.isDebugEnabled()) myLog.debug("SrvAsigTutorDemColProtegit " +
		   		"Entrada en realizaAccion con proceso y accion= " + proceso + accion);
    	   if(accion.equals("CMD_CONSULTAR_TUTORS_INI"))
    	   {
    		   return consultarLlistaTutorsInicial();
    	   }
           if (accion.equals("CONSULTA"))
           {
        	   return procesarConsulta();
           }
           if (accion.equals("CMD_CONSULTAR_TUTORS"))
           {
        	   return consultarLlistaTutors();
           }
           if(accion.equals("CONSULTAR_DETALL"))
           {
        	   return consultarDemanda_TCP();
           }
           if (accion.equals("ALTA"))
           {
        	   return procesarAlta();
           }
           if (accion.equals("MODIFICACION"))
           {
        	   return procesarModificacio();
           }
           if(accion.equals("ELIMINAR"))
           {
        	   return procesarEliminacio();
           }
       } catch (Exception e) {
           // Any exception from a command is reduced to the generic ERDEM0002.
           myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + miip.getClave());
		   miip.getMapaMsgErrores().addError("ERDEM0002");
       }
        return miip;
	}
	
	/**
	 * Opción que realiza la consulta inicial de la llista de Tutors
	 * @return
	 */
	protected InterfaceInfoProceso consultarLlistaTutorsInicial()
	{
		if(myLog.isDebugEnabled()) myLog.debug("consultarLlistaTutorsInicial");
		List<HashMap<String,String>> tutorsRetorn = new ArrayList<HashMap<String,String>>();
		try
		{
			List<HashMap<String,String>> tutorsConsultats = new ArrayList<HashMap<String,String>>();
			tutorsConsultats = this.getLlistaTutorsDisponiblesInicial();
			// An empty result returns with ERDEM0603 and leaves miip's data untouched.
			if(tutorsConsultats == null || tutorsConsultats.isEmpty())
			{
				miip.getMapaMsgErrores().addError("ERDEM0603");
				return miip;
			}

			HashMap<String,String> mapa,fila;
			Entidades entidad = new Entidades();
			for (int i = 0; i < tutorsConsultats.size(); i++) 
			{
				mapa = tutorsConsultats.get(i);
				if(mapa != null)
				{
					// De-duplicates by user id and keeps the first occurrence. Protected tutors
					// are added to the source list first, so their row wins over a non-protected
					// row for the same user.
					if(!UtilesInfo.contieneValor(tutorsRetorn, mapa.get("CAM_SEG_USR_ID"), "CAM_DEM_TCP_SEL_ID_TUT", true))
					{
					fila = new HashMap<String,String>();
					
					fila.put("CAM_DEM_TCP_SEL_ID_TUT", mapa.get("CAM_SEG_USR_ID"));
					fila.put("CAM_SEG_USR_TIP_DOC", mapa.get("CAM_SEG_USR_TIP_DOC"));
					fila.put("CAM_SEG_NUM_DOC", mapa.get("CAM_SEG_NUM_DOC"));
					fila.put("CAM_SEG_LET_DOC", mapa.get("CAM_SEG_LET_DOC"));
					fila.put("CAM_DEM_TCP_SEL_NID_TUT", mapa.get("CAM_DEM_TCP_NID_TUT"));
					fila.put("CAM_DEM_TCP_SEL_NOM_APE_TUT", mapa.get("CAM_DEM_TCP_NOM_APE_TUT"));
					if(mapa.get("CAM_DEM_TCP_ETG_ID_TUT") != null)
					fila.put("CAM_DEM_TCP_SEL_ETG_COD_TUT", entidad.obtenerCodigoEntidadGestora(mapa.get("CAM_DEM_TCP_ETG_ID_TUT")));
					
					tutorsRetorn.add(fila);
					}
				}
			}
			if(myLog.isDebugEnabled()) myLog.debug("Fi consultarLlistaTutorsInicial:" + tutorsRetorn);
		} catch (Exception e) {
			myLog.error("consultarLlistaTutorsInicial(). Excepción." + e);
			miip.getMapaMsgErrores().addError("ERDEM0002");
			return miip;
		}
				
		miip.getDatos().clear();
		miip.addDatos(tutorsRetorn);
		return miip;
	}
	
	/**
	 * M&eacute;todo para obtener la llista de Tutors que el usuari te poden assignar
	 * @return
	 */
	protected List<HashMap<String,String>> getLlistaTutorsDisponiblesInicial()
	{
		List<HashMap<String,String>> retorn = new ArrayList<HashMap<String,String>>();
		
		
		try
		{
			Usuarios usuarios = new Usuarios();
			List <HashMap<String,String>> lUsrNoProt = new ArrayList<HashMap<String,String>>();
			List <HashMap<String,String>> lUsrProt = new ArrayList<HashMap<String,String>>();
			
			
			if(myLog.isDebugEnabled())myLog.debug("getLlistaTutorsDisponiblesInicial, usuari de SERVIS_CENTRALS");
				
			// The null arguments ask for tutors of every protected group, and for non-protected
			// tutors with no group or second filter.
			lUsrProt = usuarios.getTutoresColectivoProtegido(null);
			lUsrNoProt = usuarios.consultaTutorsNoProt(null,null);

			if(myLog.isDebugEnabled())myLog.debug("getLlistaTutorsDisponiblesInicial, lUsrProt:" + lUsrProt);
			if(myLog.isDebugEnabled())myLog.debug("getLlistaTutorsDisponiblesInicial, lUsrNoProt:" + lUsrNoProt);
			// The order matters: protected tutors must come first for the de-duplication in the
			// caller.
			retorn.addAll(lUsrProt);
			retorn.addAll(lUsrNoProt);
		}catch(Exception e)
		{
			myLog.error("getLlistaTutorsDisponiblesInicial(). Excepción." + e + "\n m_iip:" + miip);
		  	miip.getMapaMsgErrores().addError("ERDEM0002");
		}
		
		return retorn;
	}
	
	/**
	 * Opcion del comando CONSULTA.<br>
	 * Realiza las validaciones de negocio y consulta de datos corespondientes en DEM. y mediante InfoProceso retorna los datos obtenidos<br>
	 * <b>Validación de Filtrado.</b>
	 * 
	 * @return InfoProceso Objeto que contiene los datos recibidos; y además puede contener los datos corespondientes a la operación 
	 * @throws DatosException 
	 * @throws SicasException 
	 */
    protected InterfaceInfoProceso procesarConsulta() throws DatosException, SicasException
    {
    	if(myLog.isDebugEnabled()) myLog.debug("procesarConsulta");
    	// Entry 0 is the map of search criteria sent by the screen.
    	Map hDatosPantalla = (HashMap)miip.getDatos(0);
    	Map<String, Object> hmRetorn = new HashMap<String, Object>();
    	 
    	 try {
    		 
    		 hmRetorn = consultarTCP(hDatosPantalla);
    		 
    		 // On error the request data is left in place rather than replaced with the result.
    		 if (!miip.getMapaMsgErrores().isEmpty()) {
  				return miip;
  			}
    		 miip.getDatos().clear();
    		 miip.addDatos(hmRetorn);
        	   
   			if (myLog.isDebugEnabled())myLog.debug("Fi procesarConsulta, ip de retorn: " + miip.toString());
    		 
        } catch (Exception e) {
            myLog.error("procesarConsulta(). Excepción(1).\n m_iip.getDatos(0):" + miip.getDatos(0), e);
			miip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
        }
        return miip;
    } 
	  
	 /**
	  * Shared search behind CONSULTA and the refresh after alta, modification and elimination. It
	  * records problems in miip's error map and returns the partial map, which can be empty,
	  * instead of throwing. Callers must check the error map before using the result.
	  */
	 private Map<String, Object> consultarTCP(Map hDatosPantalla) throws DatosException, SicasException {
		 if(myLog.isDebugEnabled()) myLog.debug("consultar");
		  Map<String, Object> hmRetorn = new HashMap<String, Object>();
		  //EJBs
		  EJBFachadaPersonaFisica ejbFachadaPfs = null;
		  EJBFachadaDemanda ejbFachadaDem = null;
		  try {
			  ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			  InfoDem oInfoDemDatos = null;
			  String tipDoc = (String) hDatosPantalla.get("CAM_DEM_TCP_CRI_TIP_DOC");
			  String numDoc = (String) hDatosPantalla.get("CAM_DEM_TCP_CRI_NUM_DOC");
			  String letDoc = (String) hDatosPantalla.get("CAM_DEM_TCP_CRI_LET_DOC");
			  
			  //Si he informat els criteris de cerca de la demanda
			  List<Map<String, Object>> lstPFTutCol = null;
			  // The per-person path runs only when document type, number and letter are all
			  // filled. If any one is empty, the search uses the other screen criteria.
			  if(	StringUtils.isNotEmpty(tipDoc) 
					  && StringUtils.isNotEmpty(numDoc)
					  && StringUtils.isNotEmpty(letDoc))
			  {
				  	// The steps run in a fixed order: person lookup, existence, access, demand
				  	// lookup, demand state, tutor list. Each step returns as soon as an error is
				  	// recorded, so later steps can assume the earlier ones passed.
				  	InfoPfs infoPfs = new InfoPfs();
			  		// Crida a consulta PFS
			 	    infoPfs.put("CAM_PFS_TIP_DOC", tipDoc);
			 	    infoPfs.put("CAM_PFS_NUM_DOC", numDoc);
			 	    infoPfs.put("CAM_PFS_LET_DOC", letDoc);
			 	    
			 	    ConsultasPfs consPfs = new ConsultasPfs();
			 	    try 
			 	    {
						infoPfs = consPfs.consultaPfs(miip, misu, infoPfs);
			 			if (!miip.getMapaMsgErrores().isEmpty()) {	
			 				return hmRetorn;
				 		}
					} catch (Exception e) 
						{
							DatosException de = new DatosException("ERROR GENERAL DATOS");
							de.setStackTrace(e.getStackTrace());
							throw de;
						}
						ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs(); 
						//Si la PF es inexistent o te algún error
						if (!infoPfs.getErrores().isEmpty() || !infoPfs.getExiste()) {
							miip.getMapaMsgErrores().addError("ERDEM0077");
							return hmRetorn;
						}
						//01.Validaciones demanda
						if(!validaAccesDemanda(infoPfs, ejbFachadaPfs))
						{
							return hmRetorn;
						}
						//02. consulta DEM
				 		oInfoDemDatos = consultaDem(infoPfs, ejbFachadaDem);
				 		if(!miip.getMapaMsgErrores().isEmpty())
				 		{
				 			return hmRetorn;
				 		}
				 		// 03. Validar estado de la demanda
						if(!validaEstadoDemanda(miip.getMapaMsgErrores(), oInfoDemDatos, misu, false, true))
						{
							return hmRetorn;
						}
				 		
				 		//04. Consulta de la llista de Tutors que el usuari li pot assignar
				 		HashMap<String,String> hmConsulta = new HashMap<String,String>();
						hmConsulta.put("CAM_PFS_TIP_DOC", (String) hDatosPantalla.get("CAM_DEM_TCP_CRI_TIP_DOC"));
						hmConsulta.put("CAM_PFS_NUM_DOC", (String) hDatosPantalla.get("CAM_DEM_TCP_CRI_NUM_DOC"));
						hmConsulta.put("CAM_PFS_LET_DOC", (String) hDatosPantalla.get("CAM_DEM_TCP_CRI_LET_DOC"));
						lstPFTutCol = ejbFachadaPfs.consultarTutorsPFColProtegit(misu, hmConsulta);
				 		//04.1 Si s'ha trobat actualizamos datos
				 		completarDadesDemandes(lstPFTutCol);
							
				 		hmRetorn.put("AGR_DEM_TCP", lstPFTutCol);
				 		hmRetorn.put("TIPUS_CONSULTA","DEMANDA");
				 		hmRetorn.put("DADES_CONSULTA", hDatosPantalla);
			  }else
			  {
				  //Buscamos por parámetros en PFS
				  ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
				 	//Obtencion del ambito de tratamiento de registros de la Entidad Gestora asociada a la sesion
					String ambito = misu.getAmbitoTratamientoRegistros(miip.getModulo(), miip.getProceso()); 
					// A null scope means no search is made and an empty list is returned. "G" and
					// "H" leave the entity list null, which puts no entity restriction on the
					// search. Any other scope limits it to the entities returned by
					// getEntidadesSegunAmbito.
					if(ambito != null)
					{
						List entidadesSegunAmbito = null;
						/*
						 * Si el ambito es GLOBAL (G) o HERENCIA_GLOBAL (H) se hace el lo mismo
						 * que si el argumento fuera nulo.
						 */
						if (!"G".equals(ambito) && !"H".equals(ambito)) {
							entidadesSegunAmbito = getEntidadesSegunAmbito(ambito, miip.getModulo(), miip.getProceso());
							myLog.debug(" consultar, entidadesSegunAmbito = " + entidadesSegunAmbito);
						}
						
						//En el caso del criterio de la Entidad Gestora de Adscripción suministramos
						//el identificador del código de la Entidad Gestora buscado
						String sCodEtgAdscDem = (String) hDatosPantalla.get("CAM_DEM_TCP_CRI_COD_ENT_GES_IA");
						// The screen sends the assignment entity as a code, and the search needs
						// its identifier. The identifier is written into hDatosPantalla, so it
						// also goes back to the client under DADES_CONSULTA.
						if (StringUtils.isNotEmpty(sCodEtgAdscDem)) {
							String idEtgAdscDem = 
									misu.getElemento("ENTIGESTIN", sCodEtgAdscDem, null);
							hDatosPantalla.put("CAM_DEM_ID_ENT_GES_IA", idEtgAdscDem);
						}
						//04.1 Consulta de la llista de Tutors que el usuari li pot assignar
						lstPFTutCol = ejbFachadaPfs.consultarTutorsPFColProtegitParam(misu, hDatosPantalla, entidadesSegunAmbito);
					}else
					{
						lstPFTutCol = new ArrayList<Map<String, Object>>();
					}
					
					//04.2 Si s'ha trobat actualizamos datos
					completarDadesDemandes(lstPFTutCol);
						
			 		hmRetorn.put("AGR_DEM_TCP", lstPFTutCol);
			 		hmRetorn.put("TIPUS_CONSULTA","PARAMETRES");
			 		hmRetorn.put("DADES_CONSULTA", hDatosPantalla);
			  }
				if (myLog.isDebugEnabled())myLog.debug("Fi procesarConsulta, hmRetorn : " + hmRetorn);
				return hmRetorn;
		   } catch (Exception e) {
	            myLog.error("procesarConsulta(). Excepción(1).\n m_iip.getDatos(0):" + miip.getDatos(0), e);
				miip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
			}
		  finally
		  {
				UtilsServidor.removeEJB(ejbFachadaDem, myLog);
				UtilsServidor.removeEJB(ejbFachadaPfs, myLog);
			}
		 return hmRetorn;
	 }
	 
	 /**
	 * 
	 * @param ambito
	 * @param modulo
	 * @param accion
	 * @return
	 * @throws Exception
	 */
	private List getEntidadesSegunAmbito (String ambito, String modulo, String accion)  throws Exception 
	{
		// Builds the entity restriction for a scope. "A" or "B" gives the own entity only. Another
		// scope other than G or H adds JERARQUIA. "E" or "F" also adds the group entities. For
		// example, "E" gives the own entity, then JERARQUIA, then the group list, with no
		// de-duplication.
		List lsEnt = new ArrayList();
		try
		{
			if(ambito != null ) 
			{
		        /*
		         * Si el ambito es GLOBAL (G) o HERENCIA_GLOBAL (H) se hace el lo mismo
		         * que si el argumento fuera nulo.
		         */
				if ("G".equals(ambito) || "H".equals(ambito)) {
					lsEnt = new ArrayList();
				} 
				if (!"G".equals(ambito) && !"H".equals(ambito)) {
					/*
					 * Se recoge la entidad propia
					 */
					lsEnt.add(misu.getIdEntidadGestora());
					/*
					 * Si el ambito no es A ni B se recogen las entidades vinculadas
					 */
					if (!"A".equals(ambito) && !"B".equals(ambito) ) {
						// This is called before the user's entity data is read. The list actually
						// added comes from the JERARQUIA entry.
						misu.getEntidadesVinculadas();
					    java.util.List result = (List)misu.getDatosEntidadGestoraUsuario().get("JERARQUIA");	
					    if(Debug.isMensajeEnabled())Debug.mensaje(this ,"Entidades Vinculadas:", result);
					    if (result!=null)
						    lsEnt.addAll(result);
					}
					/*
					 * Si el ambito es E o F, se recogen las entidades que se determinen por los grupos
					 * asignados al usuario
					 */
					if ("E".equals(ambito) || "F".equals(ambito) ) {
					    java.util.List result = misu.getAmbitoTratamientoGrupos(modulo, accion);
					    if(Debug.isMensajeEnabled())Debug.mensaje(this ,"Entidades Vinculadas por grupos :", result);
					    if (result!=null)
						    lsEnt.addAll(result);
					}
				}	
			}
		} catch (Exception ex) {
			Debug.error(this,ex);
			throw ex;
		}
		// An empty list is returned as null. consultarTCP passes null through as "no entity
		// restriction", the same as G and H.
		return lsEnt.isEmpty() ? null : lsEnt;
	}
	  
	/**
	 * Validativeas d'accés a la demanda
	 * @param infoPfs
	 * @param ejbFachadaPfs
	 * @return
	 * @throws Exception
	 */
    public boolean validaAccesDemanda(InfoPfs infoPfs, EJBFachadaPersonaFisica ejbFachadaPfs) throws Exception {
        boolean result = true;
        try {
            // Only the first failing check reports an error. Checked in order: no own demand
            // (empty or "N"), then no protected special conditions, then a non-confidential person
            // the manager cannot access. An exception is not rethrown; it adds ERDEM0002 and
            // returns false.
            if (StringUtils.isEmpty( (String) infoPfs.get("CAM_PFS_DEM_PROP")) ||
                StringUtils.areStringsEqual("N", (String) infoPfs.get("CAM_PFS_DEM_PROP"))) {
                if (Debug.isMensajeEnabled()) {
                    Debug.mensaje("PF sense DEM pròpia ");
                }
                miip.getMapaMsgErrores().addError("ERDEM0077");
                result = false;
            } else if (!infoPfs.tieneCondicionesEspeciales_Si_Protegidas()) {
                if (Debug.isMensajeEnabled()) {
                    Debug.mensaje("PF sense col·lectius ");
                }
                miip.getMapaMsgErrores().addError("ERPFS0136");
                result = false;
            } else { //Validación de condiciones de gestión a nivel de PF
				if (StringUtils.areStringsEqual("N", (String) infoPfs.get("CAM_CCAA_PFS_IND_CONF")) &&
					!ejbFachadaPfs.isPfsNOConfidencialAccesibleGestor(infoPfs, misu)) {
                    if (Debug.isMensajeEnabled()) {
                        Debug.mensaje("PF sense acces per l'usuari (col·lectius no coincideixen");
                    }
                    miip.getMapaMsgErrores().addError("ERPFS0268");
                    result = false;
                }
            }
		} catch (Exception e) {
			myLog.error("validaAccesDemanda, Excepción." + e + "\n infoPfs:" + infoPfs);
			miip.getMapaMsgErrores().addError("ERDEM0002");
			result = false;
		}
		return result;
	}
    
    /**
	 * Validacion de estados de demanda
	 * @param infoError
	 * @param infoDem
	 * @param _oTV
	 * @param validarFlagQ
	 * @param validarBaja - indica si habrá que validar baja (ERDEM0122 - errores demanda en baja)
	 * @return
	 * @throws Exception
	 */
	public boolean validaEstadoDemanda(InfoError infoError, InfoDem infoDem, InterfaceTV _oTV, boolean validarFlagQ, boolean validarBaja) throws Exception {
		boolean result = true;
		// The `result &&` guards make these checks mutually exclusive. At most one error is added,
		// and the earliest check wins. For example, a demand from another region that is also in
		// state "N" reports only ERDEM0077.
		if (!UtilesDem.esDemandaInscritaEnCA(infoDem, _oTV)) {
			if (Debug.isMensajeEnabled()) {
				Debug.mensaje("Demanda inscrita en otra CA");
			}
			infoError.addError("ERDEM0077");
			result = false;
		}
		if (result && StringUtils.areStringsEqual((String) infoDem.get("CAM_DEM_EST_DEM"), "N")) {
			if (Debug.isMensajeEnabled()) {
				Debug.mensaje("Demanda cancelada");
			}
			infoError.addError("ERDEM0078");
			result = false;
		}
		if (result && StringUtils.areStringsEqual((String) infoDem.get("CAM_DEM_EST_DEM"), "H")) {
			if (Debug.isMensajeEnabled()) {
				Debug.mensaje("Demanda historizada");
			}
			infoError.addError("ERDEM0275");
			result = false;
		}
		if (result && StringUtils.areStringsEqual((String) infoDem.get("CAM_DEM_EST_DEM"), "T")) {
			if (Debug.isMensajeEnabled()) {
				Debug.mensaje("Demanda trasladada");
			}
			infoError.addError("ERDEM0316");
			result = false;
		}
		// The low-status check runs only when validarBaja is true. Every caller in this class
		// passes true.
		if (validarBaja && result && StringUtils.areStringsEqual((String) infoDem.get("CAM_DEM_COD_SIT_ACT"), "B")) {
			if (Debug.isMensajeEnabled()) {
				Debug.mensaje("Demanda en baja");
			}
			infoError.addError("ERDEM0122");
			result = false;
		}
		return result;
	}
	
	/**
	 * Método para completar los datos de las Demandes de PF consultades
	 * @param lstInfoTutDem
	 */
	private void completarDadesDemandes(List lstInfoTutDem) {
		
		try {
			
			// The maps in the list are changed in place, and the caller returns that same list. A
			// null or empty list is left as it is.
			if (lstInfoTutDem == null || lstInfoTutDem.isEmpty()) {
				return;
			}
			HashMap infoTutDem = new HashMap();
			String tDoc = "";
			String nDoc = "";
			String lDoc = "";
			String idDem ="";
			String nombre = null;
			String nombreTut = null;
			String nifTut = null;
			String EGCod = null;
			
			Entidades entidad = new Entidades();
			
			for (int i = 0; i < lstInfoTutDem.size(); i++) {
				
				infoTutDem = (HashMap) lstInfoTutDem.get(i);
				//Componemos nombre y apellidos
				nombre = (String) infoTutDem.get("CAM_PFS_NOM_VIS") + " " +
						 (String) infoTutDem.get("CAM_PFS_APE_1");
				if(infoTutDem.get("CAM_PFS_APE_2") != null){
							nombre = nombre + " " +
								(String) infoTutDem.get("CAM_PFS_APE_2");
				}
				// Example: visible name "Ana", surnames "Puig" and "Roca" give "Ana Puig Roca".
				// The second surname is optional.
				infoTutDem.put("CAM_DEM_NOM_APE", nombre);
					
				/*********Compaginamos el identificador de la demanda *******/
				tDoc = (String) infoTutDem.get("CAM_PFS_TIP_DOC");
				nDoc = (String) infoTutDem.get("CAM_PFS_NUM_DOC");
				lDoc = (String) infoTutDem.get("CAM_PFS_LET_DOC"); 
				// Example: type "X", number "123", letter "Y" give "X-123-Y".
				idDem = tDoc + "-" + nDoc + "-" + lDoc;
				infoTutDem.put("CAM_DEM_IDE_DEM", idDem);
				/*********************************************************/
				//Componemos el apellidos y nombre del Tutor
				nombreTut = "";
				// Example: surnames "Puig", "Roca" and name "Ana" give "Puig Roca , Ana ", with
				// the spaces shown kept.
				if(infoTutDem.get("CAM_SEG_USR_APE_1") != null)
					nombreTut = nombreTut + (String)infoTutDem.get("CAM_SEG_USR_APE_1");
				if(infoTutDem.get("CAM_SEG_USR_APE_2") != null)
					nombreTut = nombreTut + " " + (String)infoTutDem.get("CAM_SEG_USR_APE_2") + " ";
				if(infoTutDem.get("CAM_SEG_USR_NOM") != null)
					nombreTut = nombreTut + ", " + (String)infoTutDem.get("CAM_SEG_USR_NOM") + " ";
				infoTutDem.put("CAM_DEM_TCP_NOM_APE_TUT", nombreTut);
				//Completamos el NIF del Tutor
				nifTut = null;
				// The tutor ID is built only when all three parts are present. Otherwise null is
				// stored explicitly.
				if((String)infoTutDem.get("CAM_SEG_USR_TIP_DOC") != null &&
				   (String)infoTutDem.get("CAM_SEG_NUM_DOC") != null &&
				   (String)infoTutDem.get("CAM_SEG_LET_DOC") != null){
				nifTut = (String)infoTutDem.get("CAM_SEG_USR_TIP_DOC") + "-";
				nifTut = nifTut + (String)infoTutDem.get("CAM_SEG_NUM_DOC") + "-";
				nifTut = nifTut + (String)infoTutDem.get("CAM_SEG_LET_DOC");
				}
				infoTutDem.put("CAM_DEM_TCP_NID_TUT", nifTut);
				//Obtenemos el código de la EG de Adscripción de la DEM
				EGCod = null;
				//CAM_DEM_ID_ENT_GES_IA --> CAM_DEM_ENT_GES_IA
				if(infoTutDem.get("CAM_DEM_ID_ENT_GES_IA") != null){
					// Rows without an assignment entity id get no CAM_DEM_ENT_GES_IA entry at all.
					EGCod = entidad.obtenerCodigoEntidadGestora((String)infoTutDem.get("CAM_DEM_ID_ENT_GES_IA"));
					infoTutDem.put("CAM_DEM_ENT_GES_IA", EGCod);
				}
			}
		} catch (Exception e) {
			// Exceptions are only logged. Rows completed before the failure keep their new fields,
			// and the rest are left unchanged.
			myLog.error("completarDadesDemandes(). Excepción." + e + "\n lstInfoTutDem:" + lstInfoTutDem);
		}
	}
	
    /**
	 * Método que devuelve los datos de la Demanda del usuario
	 * @param oInfoPfsDatos
	 * @return InfoDem
	 */
	private InfoDem consultaDem(InfoPfs oInfoPfsDatos, EJBFachadaDemanda ejbFachadaDem) {

		InfoDem oInfoDemDatos = new InfoDem();
		UtilesServidorDem utilesServDem = null;
		try {

			String tipoDocumento = (String) oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
			String numeroDocumento = (String) oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
			String letraDocumento = (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC");

			oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento, numeroDocumento, letraDocumento, misu, miip.getModulo(), miip.getProceso());
			
			utilesServDem = new UtilesServidorDem();

			// Errors returned by the demand lookup are translated into miip's message maps before
			// anything else is checked.
			if (!oInfoDemDatos.getErrores().isEmpty()) {
				//En clave está el proceso de la operación resultante
				utilesServDem.comprobacionesErrores(oInfoDemDatos, miip.getMapaMsgErrores(), miip.getMapaMsgAdvertencias(), miip.getMapaMsgInformativos(), 
								  null, miip.getModulo(), miip.getProceso(), miip.getClave());
			}
			if (!miip.getMapaMsgErrores().isEmpty()) {
				return oInfoDemDatos;
			}
			// A missing demand reports ERDEM0081. A demand that exists but still carries errors
			// reports the generic ERDEM0002.
			if (!oInfoDemDatos.getExiste()) {
				miip.getMapaMsgErrores().addError("ERDEM0081");
			} else {
				if (!oInfoDemDatos.getErrores().isEmpty()) {
					miip.getMapaMsgErrores().addError("ERDEM0002");
				}
			}
		} catch (Exception e) {
			myLog.error(e + "consultaDem(). Excepción()." + "\n iip.getDatos(0):" + miip.getDatos(0));
			miip.getMapaMsgErrores().addError("ERROR GENERAL DATOS");
		}
		return oInfoDemDatos;
	}
	 
	/**
	 * Opcion para consultar la llista de Tutors que es pot assignar a través de la llista de demandes introduides
	 * @return
	 */
	protected InterfaceInfoProceso consultarLlistaTutors()
	{
		if(myLog.isDebugEnabled()) myLog.debug("consultarLlistaTutors");
		List<HashMap<String,String>> tutorsRetorn = new ArrayList<HashMap<String,String>>();
		try
		{
			// Entry 0 holds the list of selected demands, each one a map of person and demand
			// fields.
			List<HashMap<String,String>> lDem = (List<HashMap<String,String>>) miip.getDatos(0);
			
			//validacions
			if(!validarDadesDemCercaTutors(lDem))
			{
				return miip;
			}
			
			List<HashMap<String,String>> tutorsConsultats = new ArrayList<HashMap<String,String>>();
			tutorsConsultats = this.getLlistaTutorsDisponibles(lDem);
			if(tutorsConsultats == null || tutorsConsultats.isEmpty())
			{
				miip.getMapaMsgErrores().addError("ERDEM0603");
				return miip;
			}

			HashMap<String,String> mapa,fila;
			Entidades entidad = new Entidades();
			for (int i = 0; i < tutorsConsultats.size(); i++) 
			{
				mapa = tutorsConsultats.get(i);
				if(mapa != null)
				{
					// Same de-duplication as the initial list: the first row per CAM_SEG_USR_ID is
					// kept.
					if(!UtilesInfo.contieneValor(tutorsRetorn, mapa.get("CAM_SEG_USR_ID"), "CAM_DEM_TCP_SEL_ID_TUT", true))
					{
					fila = new HashMap<String,String>();
					
					fila.put("CAM_DEM_TCP_SEL_ID_TUT", mapa.get("CAM_SEG_USR_ID"));
					fila.put("CAM_SEG_USR_TIP_DOC", mapa.get("CAM_SEG_USR_TIP_DOC"));
					fila.put("CAM_SEG_NUM_DOC", mapa.get("CAM_SEG_NUM_DOC"));
					fila.put("CAM_SEG_LET_DOC", mapa.get("CAM_SEG_LET_DOC"));
					fila.put("CAM_DEM_TCP_SEL_NID_TUT", mapa.get("CAM_DEM_TCP_NID_TUT"));
					fila.put("CAM_DEM_TCP_SEL_NOM_APE_TUT", mapa.get("CAM_DEM_TCP_NOM_APE_TUT"));
					if(mapa.get("CAM_DEM_TCP_ETG_ID_TUT") != null)
					fila.put("CAM_DEM_TCP_SEL_ETG_COD_TUT", entidad.obtenerCodigoEntidadGestora(mapa.get("CAM_DEM_TCP_ETG_ID_TUT")));
					
					tutorsRetorn.add(fila);
					}
				}
			}
			if(myLog.isDebugEnabled()) myLog.debug("Fi consultarLlistaTutors:" + tutorsRetorn);
		} catch (Exception e) {
			myLog.error("consultarLlistaTutors(). Excepción." + e);
			miip.getMapaMsgErrores().addError("ERDEM0002");
			return miip;
		}
				
		miip.getDatos().clear();
		miip.addDatos(tutorsRetorn);
		return miip;
	}
	
	/**
	 * Realitza les validacions necesaries per les DEMs de la llista de demandes seleccionades
	 * @param lDem
	 * @return
	 */
	protected boolean validarDadesDemCercaTutors(List<HashMap<String,String>> lDem)
	{
		try
		{
			//validaciones comunes
			if(validarCampsIguals(lDem))
			{
				return true;
			}
			return false;
		}catch(Exception e)
		{
			myLog.error("validarDadesDem_cercaTutors(). Excepción." + e + "\n m_iip:" + miip);
		  	miip.getMapaMsgErrores().addError("ERDEM0002");
		  	return false;
		}
	}
	
	/**
	 * Método para obtener la llista de Tutors que el usuari te poden assignar
	 * @param lDemandes
	 * @return
	 */
	protected List<HashMap<String,String>> getLlistaTutorsDisponibles(List<HashMap<String,String>> lDemandes)
	{
		List<HashMap<String,String>> retorn = new ArrayList<HashMap<String,String>>();
		
		
		try
		{
			Usuarios usuarios = new Usuarios();
			List <HashMap<String,String>> lUsrNoProt = new ArrayList<HashMap<String,String>>();
			List <HashMap<String,String>> lUsrProt = new ArrayList<HashMap<String,String>>();
			
			//Ya se ha validado que todos los colectivos proporcionados son iguales igual que el ind conf si
			HashMap<String,String> hmDem1 = lDemandes.get(0);
			
			// Precondition: lDemandes is not empty. validarCampsIguals has already required group
			// and confidentiality to match across all entries, so the first entry stands for the
			// whole selection.
			String coleProt = hmDem1.get("CAM_PFS_COD_COL_PRO");
			String indProtegit = hmDem1.get("CAM_CCAA_PFS_IND_CONF");
			
			lUsrProt = usuarios.getTutoresColectivoProtegido(coleProt);
			
			//Si la PFS es protegida no se añaden los usuarios que no son protegidos
			if(StringUtils.areStringsEqual(indProtegit, "N"))
			{
				// Non-protected tutors are offered only when the confidentiality indicator is
				// exactly "N". Any other value, including null, gives protected tutors only.
				lUsrNoProt = usuarios.consultaTutorsNoProt(coleProt,null);
			}

			if(myLog.isDebugEnabled())myLog.debug("getLlistaTutorsDisponibles, lUsrProt:" + lUsrProt);
			if(myLog.isDebugEnabled())myLog.debug("getLlistaTutorsDisponibles, lUsrNoProt:" + lUsrNoProt);
			retorn.addAll(lUsrProt);
			retorn.addAll(lUsrNoProt);
		}catch(Exception e)
		{
			myLog.error("getLlistaTutorsDisponibles(). Excepción." + e + "\n m_iip:" + miip);
		  	miip.getMapaMsgErrores().addError("ERDEM0002");
		}
		
		return retorn;
	}
	
	/**
	 * Opción para consultar los datos del tutor de una demanda
	 * @return
	 */
	private InterfaceInfoProceso consultarDemanda_TCP() throws DatosException, SicasException
	{
		if(myLog.isDebugEnabled()) myLog.debug("consultarDemanda_TCP");
		 EJBFachadaDemanda ejbFachadaDem = null;
		  try {
			  // Here the document fields use the CAM_PFS_* keys, not the CAM_DEM_TCP_CRI_* search
			  // keys.
			  Map hDatosPantalla = (HashMap)miip.getDatos(0);
			  ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			  InfoDem oInfoDemDatos = null;
			  String tipDoc = (String) hDatosPantalla.get("CAM_PFS_TIP_DOC");
			  String numDoc = (String) hDatosPantalla.get("CAM_PFS_NUM_DOC");
			  String letDoc = (String) hDatosPantalla.get("CAM_PFS_LET_DOC");
			  
			  //Si he informat els criteris de cerca de la demanda
			  List<Map<String, Object>> lstPFTutCol = null;
			  // With an incomplete document nothing is looked up, and miip goes back unchanged.
			  if(	StringUtils.isNotEmpty(tipDoc) 
					  && StringUtils.isNotEmpty(numDoc)
					  && StringUtils.isNotEmpty(letDoc))
			  {
				  	InfoPfs infoPfs = new InfoPfs();
			  		// Crida a consulta PFS
			 	    infoPfs.put("CAM_PFS_TIP_DOC", tipDoc);
			 	    infoPfs.put("CAM_PFS_NUM_DOC", numDoc);
			 	    infoPfs.put("CAM_PFS_LET_DOC", letDoc);
			 	    
			 	    ConsultasPfs consPfs = new ConsultasPfs();
			 	    infoPfs = consPfs.consultaPfs(miip, misu, infoPfs);
			 	    if (!miip.getMapaMsgErrores().isEmpty()) {	
			 				return miip;
				 	}
						
					//Si la PF es inexistent o te algún error
					if (!infoPfs.getErrores().isEmpty() || !infoPfs.getExiste()) {
						miip.getMapaMsgErrores().addError("ERDEM0077");
							return miip;
					}
					//02. consulta DEM
					oInfoDemDatos = consultaDem(infoPfs, ejbFachadaDem);
					if(!miip.getMapaMsgErrores().isEmpty() || !oInfoDemDatos.getErrores().isEmpty())
				 	{
				 		return miip;
				 	}else
				 	{
				 		/**
				 		 * Se obtiene la fecha de inicio del colectivo para el cual está protegido tenemos la colección de
						 * cond. especiales de la PF con protección y validamos su protección con el InfoPfs. 
				 		 */
				 		String colcod = (String) hDatosPantalla.get("CAM_PFS_COD_COL_PRO");
				 		// The start date is taken from the person's special condition for the
				 		// group sent by the screen. If no condition matches, the date is stored as
				 		// null.
				 		List cols = (List) infoPfs.getCondicionesEspeciales();
						Map hmCol = UtilesInfo.buscaRegistro(cols, "CAM_PFS_COD_COL_PRO", colcod);
						String fecCol = null;
						if(hmCol != null)
						{
							fecCol = (String) hmCol.get("CAM_PFS_FEC_INI_COL_PRO");
						}
						// These values are written into the map held as entry 0 of miip's data, so
						// the response is the request map with four added fields.
						hDatosPantalla.put("CAM_PFS_FEC_INI_COL_PRO", fecCol);
						hDatosPantalla.put("CAM_DEM_FEC_INS", oInfoDemDatos.get("CAM_DEM_FEC_INS"));
						hDatosPantalla.put("CAM_DEM_FEC_REA_REN", oInfoDemDatos.get("CAM_DEM_FEC_REA_REN"));
						hDatosPantalla.put("CAM_DEM_COD_SIT_ACT", oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT"));
				 	}
			   }
				
				if (myLog.isDebugEnabled())myLog.debug("Fi consultarDemanda_TCP, m_iip : " + miip);
			  
		   } catch (Exception e) {
	            myLog.error("consultarDemanda_TCP(). Excepción(1).\n m_iip.getDatos(0):" + miip.getDatos(0), e);
				miip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
			}
			finally
			{
				UtilsServidor.removeEJB(ejbFachadaDem, myLog);
			}
		 
		return miip;
	}

    /**
     * Método ALTA.
     * <p>
     * Permite realizar el alta del TUCA a demandes de Col·lectiu protegit.
     * </p>
     *
     * @return InterfaceInfoProceso
     */
    protected InterfaceInfoProceso procesarAlta() {
        if(myLog.isDebugEnabled()) myLog.debug("procesarAlta");
        //EJBs
        EJBFachadaPersonaFisica ejbFachadaPfs = null;
        EJBFachadaDemanda ejbFachadaDem = null;
        
        InfoTutorDemColProtegit infoTutDem = new InfoTutorDemColProtegit();
        // Entry 0 holds the selected demands, entry 1 the screen fields for the tutor assignment,
        // entry 2 the search criteria used to refresh the list afterwards.
        List lDems = (List) miip.getDatos(0);
        Map hDatosPantalla = (HashMap) miip.getDatos(1);
        HashMap hmDem = new HashMap();
        List<HashMap> listInfo = null;
        try
		{
        	ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            Fecha f = new Fecha();
            //Validaciones previas
            if(!validacionesPreAlta_conjunta(lDems))
            {
            	if (miip.getMapaMsgErrores().isEmpty()) {
     				miip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
            	}
            	return miip;
            }
            // Each demand is prepared, validated and written one at a time. The first failure
            // stops the loop, and later demands are not processed.
            for (int i = 0; i < lDems.size(); i++) {
		   		hmDem = (HashMap) lDems.get(i);
		   		infoTutDem.clear();
				infoTutDem.setInfo(hmDem);
				// The screen fields are applied after the demand fields, so on a shared key the
				// screen value wins.
				infoTutDem.setInfo(hDatosPantalla);
	        	
				// The generic error is added only when the failing step recorded no more specific
				// message.
				if (!accionsPreAlta(infoTutDem, f)) {
					if (miip.getMapaMsgErrores().isEmpty()) {
						miip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
					}
					return miip;
				}
				//Validaciones previas a la acción. Si hay errores no se graban todas las DEMs
				if (!validacionesPreAlta(infoTutDem)) {
					if (miip.getMapaMsgErrores().isEmpty()) {
						miip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
					}
		            return miip;
		        }
	        	
				// A fresh single-item list is built each pass, because infoTutDem is cleared and
				// reused on the next iteration.
				listInfo = new ArrayList<HashMap>();
				listInfo.add((HashMap)infoTutDem.getInfo());
				ejbFachadaPfs.assignarTutorDemColProtegit(misu, listInfo);	
				
	            if(!validacionsPostAlta())
	    		{
	            	// Failures after the write mark the container transaction rollback-only.
	            	msc.setRollbackOnly();
	            	return miip;
	    		}
	            
	    		if(!accionsPostAlta(listInfo, ejbFachadaDem))
	    		{
	    			msc.setRollbackOnly();
	    			return miip;
	    		}
	    		
            }
            
            /***********Consulta posterior a las altas efectuadas********/
    		HashMap hmDadesCriteris = (HashMap)miip.getDatos(2);
    		// The search is run again with the original criteria so the client gets the list as it
    		// stands after the changes. This replaces miip's data.
    		Map hmRetorn = consultarTCP(hmDadesCriteris);
    		 
    		 if (!miip.getMapaMsgErrores().isEmpty()) {
  				return miip;
  			}
    		 miip.getDatos().clear();
    		 miip.addDatos(hmRetorn);
        }catch (Exception e) {
            myLog.error("procesarAlta(). Excepción(1).\n m_iip.getDatos(0):" + miip.getDatos(0));
            miip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
            msc.setRollbackOnly();
        }finally {
            UtilsServidor.removeEJB(ejbFachadaPfs, myLog);
            UtilsServidor.removeEJB(ejbFachadaDem, myLog);
        }
 
        return miip;
    }

    /**
     * Validaciones previas a la acción
     * 
     * @param listaDem
     * @return
     */
    private boolean validacionesPreAlta_conjunta(List listaDem){
        boolean ret = false;
        try{
        	if (validarCampsIguals(listaDem))
            {
        		ret = true;
            }
        }catch(Exception e){
            if(myLog.isDebugEnabled())myLog.error("Error validacionesPreAlta_conjunta " + e);
            ret = false;
        }

        return ret;
    }

    /**
     * Validaciones previas a la acción, 
     * 
     * @param listaDem
     * @return
     */
    private boolean validarCampsIguals(List listaDem){
    	
        /**
         * Validaciones:
         * - Que se trate del mismo colectivo todas las demandas
         * - Que la protección tb sea la misma en todas (pude haber protegidas o no en misma sel)
         * - Que si no es ÒrganCentral todas sean de la misma EG
         */
        boolean ret = false;
        try{
        	//validacion colectivo igual siempre(idependientemente que nos vengan demandas que puedan no estar protegidas)
			List<String> camps = new ArrayList<String>();
		    // Checks stop at the first mismatch. Group differs gives ERDEM0605, confidentiality
		    // differs gives ERDEM0607, gestor entity differs gives ERDEM0606.
		    camps.add("CAM_PFS_COD_COL_PRO");
		    if(UtilesInfo.contienenTodosLosValoresIguales(listaDem, camps)){
		    	
		    }else{
		    	miip.getMapaMsgErrores().addError("ERDEM0605");
	            ret = false;
	            return ret;
		    }
		    
			camps = new ArrayList<String>();
		    camps.add("CAM_CCAA_PFS_IND_CONF");
		    if(UtilesInfo.contienenTodosLosValoresIguales(listaDem, camps)){
		    	
		    }else{
		    	miip.getMapaMsgErrores().addError("ERDEM0607");
	            ret = false;
	            return ret;
		    }
        	
			String tipoEG = misu.getTipoDeCentroEntidadGestora();
		    
			// Session entity type "00" skips the same-entity requirement.
			if(StringUtils.areStringsEqual(tipoEG, "00")){
				// tipoEG = "00"
				ret = true;
			}else{
				camps = new ArrayList<String>();
			    camps.add("CAM_SEG_ETG_ID");
			    if(UtilesInfo.contienenTodosLosValoresIguales(listaDem, camps)){
			    	ret = true;
			    }else{
			    	miip.getMapaMsgErrores().addError("ERDEM0606");
		            ret = false;
		            return ret;
			    }
			}
			
        }catch(Exception e)
        {
            if(myLog.isDebugEnabled())myLog.error("Error validarCampsIguals " + e);
            ret = false;
        }

        return ret;
    }
    /**
     * Validaciones previas a la acción
     * 
     * @param info
     * @return
     */
    private boolean validacionesPreAlta(InfoTutorDemColProtegit info){
        boolean ret = false;
        try{
        	//VALIDAR ESTADO DEM
            InfoDem iDem = new InfoDem();
            iDem.putAll(info);
            if(validaEstadoDemanda(miip.getMapaMsgErrores(), iDem, misu, false, true))
            {
            	ret = true;
            }
            
            
        }catch(Exception e){
            if(myLog.isDebugEnabled())myLog.error("Error validacionesPreAlta " + info + e);
            ret = false;
        }

        return ret;
    }

    /**
     * Acciones a realizar antes de realizar la llamada al método.
     * 
     * @param info
     * @return
     */
    protected boolean accionsPreAlta(InfoTutorDemColProtegit info, Fecha f){
    	InfoUsuario infoUsuario = new InfoUsuario();
    	SiUsuario siUsu = null;
    	 boolean ret = false;
         try{
        	 // With no tutor id, nothing is filled in and the method still returns true.
        	 if(info.getIdTutor() != null)
        	 {
	         //-- Rellenar la info del Modelo de Datos con todo lo necesario y que no haya 
	         //   venido informado:
	        	 siUsu = new SiUsuario(BigDecimal.valueOf(info.getIdTutor().longValue()));
	        	 infoUsuario = siUsu.getInfoBase();
	        	 //Components dinàmiques que es tenen de informar
	        	 info.setDataInici(f);
	        	 info.setUsuariAsignacioTutor(new Long(misu.getIdUsuario()));
	        	 // The tutor's entity id is parsed from the tutor's user record. A null or
	        	 // non-numeric value throws, which is caught here and makes the method return
	        	 // false.
	        	 info.setIdEtgTutor(new Long((String)infoUsuario.get("CAM_SEG_USR_ETG_ID")));
        	 }
        	 ret = true;
         }catch(Exception e){
             if(myLog.isDebugEnabled())myLog.error("Error accionsPreAlta " + info + e);
         }
         
        return ret;
    }
    
    /**
     * Validacions a realizar despres de realazar la llamada al mètode.
     * 
     * @return
     */
    protected boolean validacionsPostAlta(){
    	// Always true here. Subclasses can override it, since it is protected.
    	boolean ret = true;

        return ret;
    }
    
    /**
     * Acciones a realizar despues de realizar la llamada al método.
     * 
     * @return
     * @throws RemoteException 
     * @throws DatosException 
     */
    protected boolean accionsPostAlta(List info, EJBFachadaDemanda ejbFachada) throws DatosException, RemoteException{
    	boolean ret = true;
        
        try
        {
        	for(int i = 0; i < info.size() ;i++)
        	{
        		HashMap hm = (HashMap) info.get(i);
        		// Alta, modification and elimination each record a different action type code per
        		// demand: "38", "39" and "40".
        		ret &= ejbFachada.insertarTipoAccion((String)hm.get("CAM_PFS_COD"), "38", misu);
        	}
        	// Only an exception makes this return false. The caller turns that into a rollback.
        	return true;
        }catch(Exception e){
            myLog.error("accionsPostAlta(). Excepción(1).\n m_iip.getDatos(0):" + miip.getDatos(0));
            return false;
        }
    }
    /*******************************************************************************************************/
    /**
     * Método que permite realizar la modificación del TUCA a las demandas de colectiu protegit.
     *
     * @return InterfaceInfoProceso
     */
    protected InterfaceInfoProceso procesarModificacio() {
        if(myLog.isDebugEnabled()) myLog.debug("procesarModificacio");
        //EJBs
        EJBFachadaPersonaFisica ejbFachadaPfs = null;
        EJBFachadaDemanda ejbFachadaDem = null;
        
        InfoTutorDemColProtegit infoTutDem = new InfoTutorDemColProtegit();
        // Same layout as alta: entry 0 demands, entry 1 screen fields, entry 2 refresh criteria.
        List lDems = (List) miip.getDatos(0);
        Map hDatosPantalla = (HashMap) miip.getDatos(1);
        HashMap hmDem = new HashMap();
        List<HashMap> listInfo = null;
        try
		{
        	ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            Fecha f = new Fecha();

            
            for (int i = 0; i < lDems.size(); i++) {
		   		hmDem = (HashMap) lDems.get(i);
		   		infoTutDem.clear();
				infoTutDem.setInfo(hmDem);
				infoTutDem.setInfo(hDatosPantalla);
	        	
				// Modification reuses the alta preparation and the alta state validation.
				if (!accionsPreAlta(infoTutDem, f)) {
					if (miip.getMapaMsgErrores().isEmpty()) {
						miip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
					}
					return miip;
				}
				//Validaciones previas a la acción. Si hay errores no se graban todas las DEMs
				if (!validacionesPreAlta(infoTutDem)) {
					if (miip.getMapaMsgErrores().isEmpty()) {
						miip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
					}
		            return miip;
		        }
	        	
				listInfo = new ArrayList<HashMap>();
				listInfo.add((HashMap)infoTutDem.getInfo());
				ejbFachadaPfs.modificarTutorDemColProtegit(misu, listInfo);
				
	            if(!validacionsPostAlta())
	    		{
	            	msc.setRollbackOnly();
	            	return miip;
	    		}
	            
	    		if(!accionsPostModi(listInfo, ejbFachadaDem))
	    		{
	    			msc.setRollbackOnly();
	    			return miip;
	    		}
	    		
            }
            
            /***********Consulta posterior a las modificaciones efectuadas********/
    		HashMap hmDadesCriteris = (HashMap)miip.getDatos(2);
    		Map hmRetorn = consultarTCP(hmDadesCriteris);
    		 
    		 if (!miip.getMapaMsgErrores().isEmpty()) {
  				return miip;
  			}
    		 miip.getDatos().clear();
    		 miip.addDatos(hmRetorn);
        }catch (Exception e) {
            myLog.error("procesarModificacion(). Excepción(1).\n m_iip.getDatos(0):" + miip.getDatos(0));
            miip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
            msc.setRollbackOnly();
        }finally {
            UtilsServidor.removeEJB(ejbFachadaPfs, myLog);
            UtilsServidor.removeEJB(ejbFachadaDem, myLog);
        }
 
        return miip;
    }
    
    /**
     * Acciones a realizar despues de realizar la llamada al método.
     * 
     * @return
     * @throws RemoteException 
     * @throws DatosException 
     */
    protected boolean accionsPostModi(List info, EJBFachadaDemanda ejbFachada) throws DatosException, RemoteException{
    	boolean ret = true;
        
        try
        {
        	for(int i = 0; i < info.size() ;i++)
        	{
        		HashMap hm = (HashMap) info.get(i);
        		// Only an exception makes this return false. The caller turns that into a
        		// rollback.
        		ret &= ejbFachada.insertarTipoAccion((String)hm.get("CAM_PFS_COD"), "39", misu);
        	}
        	return true;
        }catch(Exception e){
            myLog.error("accionsPostModi(). Excepción(1).\n m_iip.getDatos(0):" + miip.getDatos(0));
            return false;
        }
    }
    /**
     * Método que permite realizar la eliminación del TUCA a las demandes de colectiu protegit.
     * <p>
     * No se permite si la demanda está en baja.
     * <p>
     *
     * @return InterfaceInfoProceso
     */
    protected InterfaceInfoProceso procesarEliminacio() {
        if(myLog.isDebugEnabled()) myLog.debug("procesarEliminacio");
        //EJBs
        EJBFachadaPersonaFisica ejbFachadaPfs = null;
        EJBFachadaDemanda ejbFachadaDem = null;
        
        InfoTutorDemColProtegit infoTutDem = new InfoTutorDemColProtegit();
        List lDems = (List) miip.getDatos(0);
        HashMap hmDem = new HashMap();
        List<HashMap> listInfo = null;
        try
		{
        	ejbFachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

        	// Elimination uses no screen fields, so the refresh criteria sit at entry 1, not 2.
        	for (int i = 0; i < lDems.size(); i++) {
		   		hmDem = (HashMap) lDems.get(i);
		   		infoTutDem.clear();
				infoTutDem.setInfo(hmDem);
	        	//validaciones
				if (!validacionesPreElim(infoTutDem, hmDem)) {
					if (miip.getMapaMsgErrores().isEmpty()) {
						miip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
					}
		            return miip;
		        }
				listInfo = new ArrayList<HashMap>();
				listInfo.add((HashMap)infoTutDem.getInfo());
				ejbFachadaPfs.dessasignarTutorDemColProtegit(misu, listInfo);
				
	    		if(!accionsPostElim(listInfo, ejbFachadaDem))
	    		{
	    			msc.setRollbackOnly();
	    			return miip;
	    		}
	    		
            }
                
            /***********Consulta posterior a las eliminaciones efectuadas********/
    		HashMap hmDadesCriteris = (HashMap)miip.getDatos(1);
    		Map hmRetorn = consultarTCP(hmDadesCriteris);
    		 
    		 if (!miip.getMapaMsgErrores().isEmpty()) {
  				return miip;
  			}
    		 miip.getDatos().clear();
    		 miip.addDatos(hmRetorn);
        }catch (Exception e) {
            myLog.error("procesarEliminacio(). Excepción(1).\n m_iip.getDatos(0):" + miip.getDatos(0));
  			miip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
            msc.setRollbackOnly();
        }finally {
            UtilsServidor.removeEJB(ejbFachadaPfs, myLog);
            UtilsServidor.removeEJB(ejbFachadaDem, myLog);
        }
 
        return miip;
    }
    
    /**
     * Validaciones previas a la acción: la demanda no puede estar en baja
     * 
     * @param info
     * @param hmDem
     * @return
     */
    private boolean validacionesPreElim(InfoTutorDemColProtegit info, HashMap hmDem){
        boolean ret = false;
        
        // A demand whose current situation is "B" cannot lose its tutor. The error is recorded
        // both in miip and on the item.
        if(StringUtils.areStringsEqual("B",(String)hmDem.get("CAM_DEM_COD_SIT_ACT")))
        {
        	miip.getMapaMsgErrores().addError("ERDEM0122");
    		info.addError("ERDEM0122");
    	}else
        {
            ret = true;
        }
        
        return ret;
    }
    /**
     * Acciones a realizar despues de realizar la llamada al método.
     * 
     * @return
     * @throws RemoteException 
     * @throws DatosException 
     */
    protected boolean accionsPostElim(List info, EJBFachadaDemanda ejbFachada) throws DatosException, RemoteException{
    	boolean ret = true;
        
        try
        {
        	for(int i = 0; i < info.size() ;i++)
        	{
        		HashMap hm = (HashMap) info.get(i);
        		// Only an exception makes this return false. The caller turns that into a
        		// rollback.
        		ret &= ejbFachada.insertarTipoAccion((String)hm.get("CAM_PFS_COD"), "40", misu);
        	}
        	return true;
        }catch(Exception e){
            myLog.error("accionsPostElim(). Excepción(1).\n m_iip.getDatos(0):" + miip.getDatos(0));
            return false;
        }
    }
	
}

package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import javax.ejb.SessionContext;
import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoSerRec;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Server-side rule helpers for demands. Each method gets its own facade from FactoriaDemanda
 * instead of holding one in a field, so an instance carries no state between calls.
 */
public class UtilesServidorDem {

	static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());
	
	/*	 
	 * 	 Responsabilidad:
	 *     Esta función determina si un demandante es Alumno de Formación Ocupacional. Esto se determina
	 *     según su estado en un Servicio de Formación Ocupacional o de Escuela Taller
	 *     
   *   Entradas:
   *     perTipDoc
   *     perNumDoc
   *     perLetDoc
   *     entidadGestoraFormacion: Entidad en la que buscamos si se es alumno de formación ocupacional
   *     fechaAccion: fecha de referencia de la comprobación
	 * 
	 */
	  public boolean esAlumnoDem(String perTipDoc,
	                             String perNumDoc,
	                             String perLetDoc,
	                             String entidadGestoraFormacion,
	                             String fechaAccion,
	                             InterfaceSesionUsuario oSesionUsuario,
	                             String modulo,
	                             String proceso
	                            )throws Exception{

	 	
	 	// Stays false unless a formation service of the requested managing entity is in progress
	 	// or still within its grace period on fechaAccion. The first match ends the loop.
	 	boolean indAlumnoFo = false;
	 	if(myLog.isDebugEnabled()) myLog.debug("Inicio:Función esAlumnoDmd");
	 	if(myLog.isDebugEnabled()) myLog.debug("entidadGestoraFormacion: "+entidadGestoraFormacion);
	 	if(myLog.isDebugEnabled()) myLog.debug("fechaAccion: "+fechaAccion);

	 	Fecha oFechaAccion = new Fecha(fechaAccion);

	 	EJBFachadaDemanda fachadaDem = FactoriaDemanda.getFachadaDemanda();

	    UtilesDem utilesDem = new UtilesDem();

	    ArrayList aInfoSerRec = new ArrayList();
	    
	    aInfoSerRec = fachadaDem.consultarServiciosRecibidos(perTipDoc, 
	    														perNumDoc, 
	    														perLetDoc,
	    														oSesionUsuario,
	    														modulo,
	    														proceso);
			
			if(myLog.isDebugEnabled()) myLog.debug("Servicios tipo Formacion Ocupacional o Escuela Taller" + aInfoSerRec);
	
			for(int j = 0; j < aInfoSerRec.size(); j++)
			{
				
				InfoSerRec oInfoSerRec = (InfoSerRec) aInfoSerRec.get(j);
				if(myLog.isDebugEnabled()) myLog.debug("oInfoSerRec"+oInfoSerRec);
				// Services that are not Formación Ocupacional or Escuela Taller never make the
				// person a student, whatever their dates.
				if(!utilesDem.esServicioFormacion((String) oInfoSerRec.get("CAM_DEM_COD_SER")))
				{
					if(myLog.isDebugEnabled()) myLog.debug("No es alumno");
					continue;
				}
				else 
				{
					
					// A null managing entity never matches. A non-null one is compared ignoring
					// case.
					if(oInfoSerRec.get("CAM_DEM_ID_ENT_GES_SER")!=null && 
							((String)oInfoSerRec.get("CAM_DEM_ID_ENT_GES_SER")).equalsIgnoreCase(entidadGestoraFormacion)){	
						
						// The planned end date is optional. When it is missing, only the phase
						// returned by obtenerFaseServicio can decide the in-progress and
						// grace-period cases.
						Fecha oFechaFinP = null;
						if (oInfoSerRec.get("CAM_DEM_FEC_FIN_PRE") != null){
							oFechaFinP = new Fecha((String) oInfoSerRec.get("CAM_DEM_FEC_FIN_PRE"));	
						}					
					
						//1) Servicio en curso 
						if(InfoSerRec.obtenerFaseServicio((String) oInfoSerRec.get("CAM_DEM_FEC_INI_SER"),
														   (String) oInfoSerRec.get("CAM_DEM_FEC_FIN_SER"),
														   (String) oInfoSerRec.get("CAM_DEM_FEC_OFR"),
														   (String) oInfoSerRec.get("CAM_DEM_FEC_REQ"),
														   fechaAccion).equalsIgnoreCase("2") ||
							(oFechaFinP!=null && oFechaFinP.comparaFechas(oFechaAccion,false)==1)){
							if(myLog.isDebugEnabled()) myLog.debug("Servicio en curso");
							
							if(myLog.isDebugEnabled()) myLog.debug("OK - Alumno en Servicio en curso");
							indAlumnoFo = true;
							break;
						}else if(InfoSerRec.obtenerFaseServicio((String) oInfoSerRec.get("CAM_DEM_FEC_INI_SER"),
				 												(String) oInfoSerRec.get("CAM_DEM_FEC_FIN_SER"),
				 												(String) oInfoSerRec.get("CAM_DEM_FEC_OFR"),
				 												(String) oInfoSerRec.get("CAM_DEM_FEC_REQ"),
				 												fechaAccion).equalsIgnoreCase("1") ||
								(oInfoSerRec.get("CAM_DEM_FEC_FIN_SER")==null && oFechaFinP!=null && 
								oFechaFinP.comparaFechas(oFechaAccion,false)!=1)){
							//2) Período de carencia para servicio recibido
							
							if(myLog.isDebugEnabled()) myLog.debug("Servicio recibido");
							
							// Session parameter holding the grace period in days. Integer.parseInt
							// throws NumberFormatException if it is null or not numeric, and that
							// exception leaves the method.
							String perCar = oSesionUsuario.getValor("FAC_PER_CAR_FIN_ALU_FO");
							if(myLog.isDebugEnabled()) myLog.debug("Periodo Carencia: "+perCar);
							
							Fecha oFechaF = null;
							if(oInfoSerRec.get("CAM_DEM_FEC_FIN_SER")!=null)
								oFechaF = new Fecha((String)oInfoSerRec.get("CAM_DEM_FEC_FIN_SER"));
							// The real end date takes priority over the planned one. For example,
							// an end date of the 1st plus a grace period of 30 days still matches
							// an action dated the 31st, because only a result of -1 (earlier)
							// fails.
							if(oFechaF!=null){
								//Fecha Fin del servicio más el Período de Carencia no menor que la Fecha de Acción										
								oFechaF.sumaDias(Integer.parseInt(perCar));
								if(oFechaF.comparaFechas(oFechaAccion,false)!=-1){
									if(myLog.isDebugEnabled()) myLog.debug("OK - Servicio recibido está en período de carencia");
									indAlumnoFo=true;									
									break;
								}
							}else if(oFechaFinP!=null){
								//Fecha Fin prevista más el Período de Carencia no menor que la Fecha de Acción
								oFechaFinP.sumaDias(Integer.parseInt(perCar));
								if(oFechaFinP.comparaFechas(oFechaAccion,false)!=-1){
									if(myLog.isDebugEnabled()) myLog.debug("OK - Servicio recibido está en período de carencia");
									indAlumnoFo=true;
									break;
								}
							}
						}
					}else{
						if(myLog.isDebugEnabled()) myLog.debug("Entidad gestora no es igual a la recibida");
					}
				}				
			}
			
			if (fachadaDem!=null)
				fachadaDem.remove();
			
		 	if(myLog.isDebugEnabled()) myLog.debug("INDICADOR DE ALUMNO FO:"+indAlumnoFo);
		 	
		 	if(myLog.isDebugEnabled()) myLog.debug("Fin:Función esAlumnoDmd");		
			return indAlumnoFo;
	  }
	  
	  /*	 
	 * 	 Responsabilidad:
	 *     Esta función comprueba si para el demandante recibido existe un direccionamiento con cita.
	 *     Se comprueba
	 *     - que el estado de la cita es pendiente y la fecha de cita es la fecha recibida por parámetro (o la actual),
	 *     - o que el estado es realizado y la fecha de cita más el plazo de caducidad de la cita es 
	 *     mayor o igual a la fecha recibida por parámetro.
	 *     
	    Entradas:
	      perTipDoc
	      perNumDoc
	      perLetDoc
	      entidadGestora
	      fechaCita
	 * 
	 *	Salidas.
	 *   hexisteDirDem: si hay direccionamiento, IND_DIRECCIONAMIENTO, ENTREVISTADOR, ACCION y FECHA_ENTREVISTADOR;
	 *   vacío en otro caso
	 	*/
	  public HashMap existeDireccionamientoDem(String perTipDoc,
			  								   String perNumDoc,
			  								   String perLetDoc,
			  								   String entidadGestora,
			  								   String fechaCita,
			  								   InterfaceSesionUsuario oSesionUsuario)throws Exception{

		  
		if(myLog.isDebugEnabled()) myLog.debug("Inicio: existeDireccionamientoDem");
		if(myLog.isDebugEnabled()) myLog.debug("pertipDoc: "+perTipDoc);
		if(myLog.isDebugEnabled()) myLog.debug("perNumDoc: "+perNumDoc);
		if(myLog.isDebugEnabled()) myLog.debug("perLetDoc: "+perLetDoc);
		if(myLog.isDebugEnabled()) myLog.debug("entidadGestora: "+entidadGestora);
		if(myLog.isDebugEnabled()) myLog.debug("fechaCita: "+fechaCita);

		HashMap hexisteDirDem = new HashMap();


		EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();

		List aConDirDem = fachada.consultaDireccionamientosDem(perTipDoc,
															  perNumDoc,
															  perLetDoc,
															  entidadGestora,
															  fechaCita,
															  oSesionUsuario);
		if(myLog.isDebugEnabled()) myLog.debug("List consultaDireccionamientos"+aConDirDem);

		String plaCadCita = oSesionUsuario.getValor("DMD_PLA_CAD_CIT");
		
		if(myLog.isDebugEnabled()) myLog.debug("Plazo Caducidad: "+plaCadCita);

		boolean bExisteDirDem = false;
		if (aConDirDem != null) {
			Fecha oFechaCitaPend = null;
			// With no date given, today's date is the reference for both the pending and the
			// completed checks.
			if (fechaCita == null){
				oFechaCitaPend = new Fecha();
			}else{
				oFechaCitaPend = new Fecha(fechaCita);
			}            	    		
			
			if(myLog.isDebugEnabled()) myLog.debug("oFechaCitaPend"+oFechaCitaPend);
			for (int i=0; i<aConDirDem.size(); i++){

				InfoDir infoDir = (InfoDir)aConDirDem.get(i);

				String estCita = (String) infoDir.get("CAM_DIR_EST_CIT");
				if(myLog.isDebugEnabled()) myLog.debug("Estado Cita: "+estCita);
				String fecCita = (String) infoDir.get("CAM_DIR_FEC_CIT");
				if(myLog.isDebugEnabled()) myLog.debug("Fecha Cita: "+fecCita);
				String entGes = (String) infoDir.get("CAM_DIR_ID_ETG_CIT");
				if(myLog.isDebugEnabled()) myLog.debug("Entidad Gestora: "+entGes);

				Fecha oFecCita = null;
				Fecha oFechaCitaCaducidad = null;
				if(fecCita != null){
					oFecCita = new Fecha(fecCita);
					// The expiry date is rebuilt from the text of oFecCita so that adding the
					// expiry period does not also move oFecCita, which is compared again further
					// down.
					oFechaCitaCaducidad = new Fecha(oFecCita.fechaAString());
					// The expiry period comes from the session parameter DMD_PLA_CAD_CIT. A null
					// or non-numeric value makes parseInt throw, but only for directions that have
					// an appointment date.
					oFechaCitaCaducidad.sumaDias(Integer.parseInt(plaCadCita));
					if(myLog.isDebugEnabled()) myLog.debug("oFechaCitaCaducidad"+oFechaCitaCaducidad);
				}

				//1) Si estado cita = Pendiente y Fecha Cita = fecha parámetro
				if(estCita!=null && estCita.equals("1") && fecCita!= null
						&& oFechaCitaPend.comparaFechas(oFecCita,false)==0)
					bExisteDirDem = true;
				if(myLog.isDebugEnabled()) myLog.debug("si estado cita = pendiente y fecha cita = fecha parámetro");
				if(myLog.isDebugEnabled()) myLog.debug("bExisteDirDem: "+bExisteDirDem);
				//2) Si estado cita = Realizada y Fecha Cita + Plazo Caducidad Cita >= fecha parámetro
				if(myLog.isDebugEnabled()) myLog.debug("oFechaCitaCaducidad"+oFechaCitaCaducidad);
				if(myLog.isDebugEnabled()) myLog.debug("oFecCita"+oFecCita);
				if(myLog.isDebugEnabled()) myLog.debug("result comp: "+oFechaCitaCaducidad.comparaFechas(oFechaCitaPend,false));

				// Status "2" matches while the appointment date plus the expiry period is not
				// earlier than the reference day. For example, an appointment on the 10th with a
				// 5-day period matches up to the 15th.
				if(estCita!=null && estCita.equals("2") && fecCita!= null
						&& oFechaCitaCaducidad.comparaFechas(oFechaCitaPend,false)!=-1)
					bExisteDirDem = true;
				if(myLog.isDebugEnabled()) myLog.debug("si estado cita = Realizada y fecha cita + plazo caducidad cita >= fecha parámetro");
				if(myLog.isDebugEnabled()) myLog.debug("bExisteDirDem: "+bExisteDirDem);


				//si se ha recibido como entrada una entidad gestora, comparar con la recibida
				if(bExisteDirDem)
					if(entidadGestora!=null)
						if(entidadGestora.equalsIgnoreCase(entGes))
							bExisteDirDem = true;				
				if(myLog.isDebugEnabled()) myLog.debug("Si se ha recibido como entrada una entidad gestora, comparar con la recibida");
				if(myLog.isDebugEnabled()) myLog.debug("bExisteDirDem: "+bExisteDirDem);

				//si se ha recibido como entrada una fecha de cita, comparar si menor o igual que recibida
				if(bExisteDirDem)
					if(fechaCita!=null)
						if(oFecCita.comparaFechas(oFechaCitaPend,false)!=1)
							bExisteDirDem=true;					
				if(myLog.isDebugEnabled()) myLog.debug("Si se ha recibido como entrada una fecha de cita, comparar si menor o igual que recibida");
				if(myLog.isDebugEnabled()) myLog.debug("bExisteDirDem: "+bExisteDirDem);

				// The first matching direction wins. Its interviewer, action and direction date
				// are returned, and any later directions are not examined.
				if(bExisteDirDem)
				{
					hexisteDirDem.put("IND_DIRECCIONAMIENTO",true);
					hexisteDirDem.put("ENTREVISTADOR",infoDir.get("CAM_DIR_ENT_CIT"));
					hexisteDirDem.put("ACCION",infoDir.get("CAM_DIR_ACC_ENT"));
					hexisteDirDem.put("FECHA_ENTREVISTADOR",infoDir.get("CAM_DIR_FEC_DIR"));
					if(myLog.isDebugEnabled()) myLog.debug("INDICADOR DIRECCIONAMIENTO"+hexisteDirDem.get("IND_DIRECCIONAMIENTO"));
					if(myLog.isDebugEnabled()) myLog.debug("ENTREVISTADOR CITA"+hexisteDirDem.get("ENTREVISTADOR"));
					if(myLog.isDebugEnabled()) myLog.debug("ACCION A REALIZAR"+hexisteDirDem.get("ACCION"));
					if(myLog.isDebugEnabled()) myLog.debug("FECHA DIRECCIONAMIENTO"+hexisteDirDem.get("FECHA_ENTREVISTADOR"));
					return hexisteDirDem;
				}
			}
		}
		if (fachada!=null)
			fachada.remove();
		if(myLog.isDebugEnabled()) myLog.debug("INDICADOR DIRECCIONAMIENTO"+false);
		if(myLog.isDebugEnabled()) myLog.debug("ENTREVISTADOR CITA"+hexisteDirDem.get("ENTREVISTADOR"));
		if(myLog.isDebugEnabled()) myLog.debug("ACCION A REALIZAR"+hexisteDirDem.get("ACCION"));
		if(myLog.isDebugEnabled()) myLog.debug("FECHA DIRECCIONAMIENTO"+hexisteDirDem.get("FECHA_ENTREVISTADOR"));
		if(myLog.isDebugEnabled()) myLog.debug("Fin: existeDireccionamientoDem");
		// When nothing matched, the map is empty. Callers must treat a missing
		// IND_DIRECCIONAMIENTO key as "no direction".
		return hexisteDirDem;
		
	  }	
	  
	  /*	 
		 * 	 Responsabilidad:
		 *    	Comprobar si un demandante pertenece a la bolsa de centro de una ETG.
		 * 
		  *Entradas:  
		  *	   	entidadGestoraBolsa: Entidad Gestora de la Bolsa de demandantes
		  *		
		  *Salidas:
		  * 	indPerBol: indicador de Pertenencia a la Bolsa (true o false)	
		 *	 	 
		  * */
		  public boolean perteneceBolsaCentro(String perTipDoc, String perNumDoc, String perLetDoc, String entidadGestoraBolsa,
				  						InterfaceSesionUsuario oSesionUsuario, String modulo, String proceso) throws Exception
		  {
		    
			if(myLog.isDebugEnabled()) myLog.debug("Inicio: perteneceBolsaCentro");
			
			EJBFachadaDemanda fachadaDem = FactoriaDemanda.getFachadaDemanda();
			if(myLog.isDebugEnabled()) myLog.debug("fachadaDem"+fachadaDem);
					
			if(myLog.isDebugEnabled()) myLog.debug("entidadGestoraBolsa: "+entidadGestoraBolsa);
			// comprobar si el demandante pertenece o no a la bolsa de centro de la entidad gestora de colocación
			boolean indPerBol=fachadaDem.perteneceBolsaCentro(perTipDoc, perNumDoc, perLetDoc, 
											  				  entidadGestoraBolsa, oSesionUsuario, modulo, proceso);
			
			if(indPerBol){
				if(myLog.isDebugEnabled()) myLog.debug("Demandante pertenece a la bolsa de centro de una entidad gestora");
			}else{
				if(myLog.isDebugEnabled()) myLog.debug("Demandante no pertenece a la bolsa de centro de una entidad gestora");
			}
			
			if (fachadaDem!=null)
				fachadaDem.remove();
			
			if(myLog.isDebugEnabled()) myLog.debug("Fin: perteneceBolsaCentro");
			
			if(myLog.isDebugEnabled()) myLog.debug("INDICADOR DE PERTENENCIA A LA BOLSA:"+indPerBol);
			
			return indPerBol;
		  }

	  /*
	   * RESPONSABILIDAD
	   *   Recibidos tipo, número y letra de documento y los datos de sesión, la función obtiene los datos de
	   *   la demanda en base a los datos recibidos y prepara la información que ha de pasarse para la
	   *   suspensión de la demanda por defunción.
	   * 
	   * Además comprueba
	   *   - si existe la demanda.
	   *   - si la demanda está inscrita en el ámbito del usuario.
	   *   - si la demanda está en situación administrativa activa.
	   * En caso de no cumple las anteriores condiciones, no se llevaría a cabo la correspondiente suspensión.
	   * 
	   * */			
		public InfoDem suspensionPorDefuncion(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, SessionContext oSessionContext , String sTipDoc, String sNumDoc, String sLetDoc)
						throws Exception {

			if (myLog.isDebugEnabled()) myLog.debug("suspensionPorDefuncion");
			
			boolean correcto = true;

			EJBFachadaDemanda ejbFachadaDem = null;
			InfoDem oInfoDemPos = new InfoDem();
			Fecha fechaSistema = new Fecha();

			UtilesDem utilesDem = new UtilesDem();
			
			try
			{
				String sModulo = oInfoProceso.getModulo();
				String sProceso = oInfoProceso.getProceso();
					
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
				InfoDem oInfoDem = null;

				boolean validado = oInfoProceso.getValidado();
				// When the process is already validated, the overload without module and process
				// is used to read the demand's situation.
				if (validado){
					//obtener infodem de demanda con datos y/o serv si se trata de una sad con datos
				    oInfoDem = ejbFachadaDem.consultarSituacionAdministrativaLocal(sTipDoc, sNumDoc, sLetDoc, 
							    									oSesionUsuario, false, null, null);
				} else {
					oInfoDem = ejbFachadaDem.consultarSituacionAdministrativaLocal(sTipDoc, sNumDoc, sLetDoc, 
																		oSesionUsuario, sModulo, sProceso);
				}
				
				// The copy is taken before any check. The rejection for a non-active situation
				// therefore returns a snapshot that is identical to the stored demand.
				oInfoDemPos = (InfoDem) DeepClone.clone(oInfoDem);
				
				if(myLog.isDebugEnabled()) myLog.debug("oInfoDemPos"+oInfoDemPos);				
												
				if(!oInfoDem.getExiste()) {
					myLog.warn("Demanda inexistente");
					oInfoProceso.getMapaMsgErrores().addError("ERDEM0081");
					return oInfoDem;
				}
				
				correcto = utilesDem.esDemandaInscritaEnCA(oInfoDem, oSesionUsuario);
				
				if(!correcto) {
					oInfoProceso.getMapaMsgErrores().addError("ERDEM0077"); 
					return oInfoDem;
				}
				
				String sCodSitDem = (String) oInfoDem.get("CAM_DEM_COD_SIT_ACT");				

				// Only situation "A" (active) may be suspended. For any other situation, the error
				// message is given the descriptions of the situation, its cause and the inscribing
				// entity, plus the start date.
				if ( !sCodSitDem.equalsIgnoreCase("A") ){
					
					String sCodCauSitDem = (String) oInfoDem.get("CAM_DEM_CAU_SIT_ACT");
					String sSitDem = null;
					String sCausaSitDem = null;
					String sFechaIniSit = null;
					String sEntGestInsc = null;
		            
					InterfaceTV interTV = oInfoProceso.getInterfaceTV();	
	
					if (sCodSitDem != null)
						sSitDem = interTV.getElemento("TCOSITDE", sCodSitDem, "");

					if (sCodCauSitDem != null)
						sCausaSitDem = interTV.getElemento("CAUSITDE", sCodCauSitDem, "");

					sFechaIniSit = (String) oInfoDem.get("CAM_DEM_FEC_INI_SAD");
	
					String codEntGestInsc = (String) oInfoDem.get("CAM_DEM_ENT_GES_IA");

					if (codEntGestInsc != null)
						sEntGestInsc = interTV.getElemento("ENTIGEES", codEntGestInsc, "");
					
					ArrayList valores = new ArrayList();
	
					valores.add(sSitDem); 
					valores.add(sCausaSitDem);
					valores.add(sFechaIniSit);
					valores.add(sEntGestInsc);
					
					oInfoProceso.getMapaMsgErrores().addError("ERDEM0187",valores);
					return oInfoDemPos;
				}					
				
				//La demanda existe y está en sit. adm. activa (A)
				String sFecProc = fechaSistema.fechaAString();
				
				// A new copy is made, so oInfoDem stays the "before" state and oInfoDemPos becomes
				// the "after" state passed to cambiarSituacionAdministrativa.
				oInfoDemPos = (InfoDem) DeepClone.clone(oInfoDem);
				
				//cambiar el estado a suspendido por defunción
				oInfoDemPos.put("CAM_DEM_COD_SIT_ACT", "S");
				oInfoDemPos.put("CAM_DEM_CAU_SIT_ACT", "125");
				// The situation start date and the cause dates are all set to the system date of
				// this run.
				oInfoDemPos.put("CAM_DEM_FEC_INI_SAD", sFecProc);	
				oInfoDemPos.put("CAM_DEM_FEC_INI_CAU_SAD", sFecProc);
				oInfoDemPos.put("CAM_DEM_FEC_REA_CAU_SAD", sFecProc);
				
				// poner fecha fin suspensión = último día laborable y no festivo anterior
				// a la próxima renovación del fichero SIC
				
				Entidades entRenovacion = new Entidades();
				
				ArrayList aFechasProxReno = (ArrayList) oInfoDem.getProximaRenovacion();
				
				// Only the first entry of the next-renewal list is used. An empty list throws, and
				// the outer catch turns that into an empty InfoDem with no error message.
				HashMap hFechaRenovacion = (HashMap) aFechasProxReno.get(0);
			
				String fechaRenovacion = (String) hFechaRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC");

				Fecha fFechaPrev = new Fecha(fechaRenovacion);
				
				// The suspension ends on the day before the renewal date, moved further back past
				// holidays of the user's municipality and non-working days. For example, if the
				// renewal is on the 10th and the 9th is a holiday, the end date is the 8th,
				// provided the 8th is a working day.
				fFechaPrev.sumaDias(-1); 
				
				while (entRenovacion.esFestivo(fFechaPrev.fechaAString(), oSesionUsuario.getCodigoMunicipioEntidad()) 
								|| !fFechaPrev.esLaborable() ){
					fFechaPrev.sumaDias(-1); 
				}
				
				oInfoDemPos.put("CAM_DEM_FEC_FIN_SUS", fFechaPrev.fechaAString());
				
				String sUag = oSesionUsuario.getCodigoUAGEntidadGestora();
				oInfoDemPos.put("CAM_DEM_UAG_CAP_SIT",sUag);
				
				String sIdETG = oSesionUsuario.getIdEntidadGestora();
				oInfoDemPos.put("CAM_DEM_ID_ENT_GES_CAP_SIT", sIdETG); 
				
				if(myLog.isDebugEnabled()) myLog.debug("InfoDem nuevo..." + oInfoDemPos);
				
				try{
					// A nonzero result counts as a failure. The stored demand is then returned
					// unchanged, together with ERDEM0098.
					int resultado = cambiarSituacionAdministrativa(oInfoProceso,
																   oSesionUsuario,
																   oSessionContext,
																   oInfoDem,
																   oInfoDemPos);
					if (resultado!=0){ 
						myLog.warn("No se ha cambiado la sit. admin. de la demanda");
						oInfoProceso.getMapaMsgErrores().addError("ERDEM0098");
						return oInfoDem;
					}else{
						return oInfoDemPos;
					}
						
				}catch(Exception e) {
					// The container transaction is marked for rollback, so any partial change of
					// situation is not committed. The caller still gets the "before" demand.
					oSessionContext.setRollbackOnly();
					myLog.error("suspensionPorDefuncion(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, SessionContext m_sc, String sTipDoc, String sNumDoc, String sLetDoc). Excepción(1).\n " +
								"sTipDoc:"+sTipDoc+"\n "+
								"sNumDoc:"+sNumDoc+"\n "+
								"sLetDoc:"+sLetDoc+"\n "+
								"oInfoDem:"+oInfoDem+"\n "+
								"oInfoDemPos:"+oInfoDemPos,e);
					oInfoProceso.getMapaMsgErrores().addError("ERDEM0098");
					return oInfoDem;
				}
			}
		    catch (Exception e){
		    	// Failures outside the change of situation add no error message. They return a
		    	// new, empty InfoDem.
		    	myLog.error("suspensionPorDefuncion(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, SessionContext m_sc, String sTipDoc, String sNumDoc, String sLetDoc). Excepción(2).\n " +
						"sTipDoc:"+sTipDoc+"\n "+
						"sNumDoc:"+sNumDoc+"\n "+
						"sLetDoc:"+sLetDoc,e);
				 InfoDem oInfoDem = new InfoDem();
				 return oInfoDem;		    	
		    } finally {		    	
		    	// The finally block releases the facade on every return and exception path of this
		    	// method.
		    	if (ejbFachadaDem!=null)
					ejbFachadaDem.remove();
		    }
		}

}

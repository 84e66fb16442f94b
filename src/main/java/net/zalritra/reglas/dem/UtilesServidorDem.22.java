package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.SessionContext;
import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.util.SicasException;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Server-side checks for demand renewal dates and requested services. Most failures are reported
 * as codes in the process error map, not thrown.
 */
public class UtilesServidorDem {

	static Logger myLog = Logger.getLogger( UtilesServidorDem.class.getName() );
	/**
	 * <p>Comprueba que la fecha real de renovaci&oacute;n de la demanda es v&aacute;lida. Toma la menor de las
	 * fechas de pr&oacute;xima renovaci&oacute;n, rechaza una fecha real posterior a la del sistema y valida la
	 * fecha real contra los m&aacute;rgenes permitidos. A los perceptores de prestaciones se les exige
	 * adem&aacute;s el medio de renovaci&oacute;n "1".</p>
	 *
	 * @return true si la fecha real de renovaci&oacute;n es correcta; false en otro caso.
	 */
	public boolean validaFechaRenovacion( InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu,
			InfoDem oInfoDem ){ 

		boolean		    correcto = false;
		Entidades		entRenovacion = new Entidades();
		String 			fechaRenovacion = null;

		try {
			String 			fechaAux = null;
			HashMap         hFechaRenovacionAux = null;
			Fecha			fRenovacion = null;
			Fecha			fAux = null;
			//       Renovacion ACTUAL
			//Comprobar que el servicio devuelve algo
			ArrayList  aFechasProxReno = (ArrayList) oInfoDem.getProximaRenovacion();
			if (myLog.isDebugEnabled()) myLog.debug("************************aFechasProxReno"+aFechasProxReno);

			HashMap hFechaRenovacion = null;
			if ( (aFechasProxReno!= null) && (!aFechasProxReno.isEmpty()) ){
				//Tomamos el primero
				hFechaRenovacion = (HashMap)aFechasProxReno.get(0);
				fechaRenovacion = (String) hFechaRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC");
			}	
			//RECORREMOS EL RESTO y nos quedamos con la fecha más temprana
			hFechaRenovacionAux = new HashMap();
			// Keeps the earliest of all expected renewal dates. comparaFechas returning a positive
			// value means the current choice is later than the candidate.
			for (int i = 1; i < aFechasProxReno.size(); i++) {
				hFechaRenovacionAux = (HashMap)aFechasProxReno.get(i);
				fechaAux = (String) hFechaRenovacionAux.get("CAM_DEM_FEC_PRO_REN_SIC");
				//obtenemos la fecha más pequeña
				fRenovacion = new Fecha(fechaRenovacion);
				fAux = new Fecha(fechaAux);
				if (fRenovacion.comparaFechas(fAux)>0) {
					fechaRenovacion = fechaAux;
				}
			}    
			Fecha fFechaRenovacion = null;
			if (fechaRenovacion!= null && ! fechaRenovacion.equals("")) {
				fFechaRenovacion = new Fecha(fechaRenovacion);
            	// Time is zeroed on every date that gets compared, so the checks compare calendar
            	// days only.
            	fFechaRenovacion.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
			}
			if (myLog.isDebugEnabled()) myLog.debug("++++++++++++++++++++++++ FECHA PREVISTA PROXIMA RENOVACION ++++++"+fFechaRenovacion);

			//          Fecha REAL
			//Tomamos la fecha Real de renovación de la pantalla
			String sFechaReal = (String) oInfoDem.get("CAM_DEM_FEC_REA_REN");
			if (myLog.isDebugEnabled()) myLog.debug("Fecha REAL de renovacion de Pantalla : " + sFechaReal);

			Fecha fFechaReal = new Fecha(sFechaReal);
			fFechaReal.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
			if (myLog.isDebugEnabled()) myLog.debug("Fecha REAL de renovacion de Pantalla"+fFechaReal);
			//Tomamos la fecha del sistema
			Fecha fFechaSystem = new Fecha();
            fFechaSystem.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
			//SI LA FECHA REAL APORTADA ES POSTERIOR A LA DEL SISTEMA ERROR
			if (fFechaSystem.comparaFechas(fFechaReal)<0){
				myLog.warn("LA FECHA REAL NO ESTA ENTRE LOS MARGENES PERMITIDOS");
				m_iip.getMapaMsgErrores().addError("ERDEM0097");    

			}else{	//SI LA FECHA REAL ES CORRECTA...

				if (myLog.isDebugEnabled()) myLog.debug("FECHA REAL ..." + fFechaReal);            if (myLog.isDebugEnabled()) myLog.debug("COD.MUNICIPIO ENTIDAD ...:" + m_isu.getCodigoMunicipioEntidad() );
				// With no expected renewal date, no window check runs and the method returns false
				// without adding an error of its own.
				if (fFechaRenovacion!=null){
					String codSitAdm = (String) oInfoDem.get("CAM_DEM_COD_SIT_ACT");

					boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem, m_isu);
					// Comprobar si tiene un registro Intensivo			
					ArrayList aAccionesControl = (ArrayList)oInfoDem.getAccionesControl();
					//FECHA DE Fecha System
					String fechaInicioCalculo = fFechaSystem.fechaAString();
					//CASO1.REALIZO RENOVACIÓN EN CA Y NO DISPONE DE UNA RENOVACION INSENSIVA
					//CASO2.REALIZO RENOVACION DE DEMANDADES ESPAÑA Y NO TIENE UNA RENOVACION INTENSIVA
					//CASO3.REALIZO RENOVACION DE DEMANDADES EN CA Y TIENE UNA RENOVACION INTENSIVA
					//CASO4.REALIZO RENOVACION DE DEMANDADES EN ESPAÑA Y TIENE UNA RENOVACION INTENSIVA
					correcto = validaFechaRealLimite(fFechaRenovacion, fFechaReal, entRenovacion, codSitAdm, esDemInscCA, fechaInicioCalculo,
							aAccionesControl,m_isu, m_iip);

				}
			}
			// This runs regardless of the date outcome. It can only turn the result to false, so a
			// rejected date may be reported together with ERDEM0325.
			if (oInfoDem.esPerceptorPrestaciones()){
				String sMedRen = null;
				sMedRen = (String) oInfoDem.get("CAM_DEM_MED_REN");
				if (myLog.isDebugEnabled()) myLog.debug("sMedRen:"+sMedRen);
				if (sMedRen==null){
					correcto = false;
					m_iip.getMapaMsgErrores().addError("ERDEM0325");
				}else{
					// Benefit recipients must have renewal medium "1". A missing value gets the
					// same error.
					if (!sMedRen.equalsIgnoreCase("1")){
						correcto = false;
						m_iip.getMapaMsgErrores().addError("ERDEM0325");
					}
				}
			 }

		}catch (Exception e) {
			myLog.error("validaFechaRenovacion(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, InfoDem oInfoDem). Excepción.\n oInfoDem:"+oInfoDem, e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");			
		}
		return correcto;
	}

	/**
	 * Comprueba que la fecha real de renovaci&oacute;n est&aacute; dentro de los m&aacute;rgenes permitidos
	 * respecto a la fecha prevista, contando solo d&iacute;as laborables. Con sellado intensivo ambas fechas
	 * deben coincidir.
	 *
	 * @throws Exception 
	 */
	public boolean validaFechaRealLimite(  Fecha	  fFechaRenovacion,
			Fecha	  fFechaRealRen,
			Entidades entRenovacion,
			String	  codSitAdm, 
			boolean	  inscCA,
			String	  fechaInicioCalculo,
			ArrayList aAccionesControl,
			InterfaceSesionUsuario m_isu, 
			InterfaceInfoProceso m_iip ) throws Exception{

		if (myLog.isDebugEnabled()) myLog.debug("validaFechaRealLimite");
		boolean	correcto = false;
		UtilesDem	utilesDem= new UtilesDem();
		InfoError oInfoError = (InfoError)m_iip.getMapaMsgErrores();

		String szDiasRenovacion = " ";

		szDiasRenovacion = m_iip.getInterfaceTV().getValor("DMD_DIES_RENOVACIO");

		// The table value must parse as an int. Otherwise the NumberFormatException propagates,
		// and validaFechaRenovacion turns it into ERDEM0002.
		int iDiasRenovacion = Integer.parseInt(szDiasRenovacion);
		//Comprobar si tiene un registro Intensivo
		HashMap accionSelladoIntensivo = UtilesDem.comprobarAccionSelladoIntensivo(m_iip.getInterfaceTV(),
				aAccionesControl, 
				fechaInicioCalculo, true);
		// With intensive sealing no margin applies. Only a real date equal to the expected date
		// passes, and the working-day window below is never computed.
		if (accionSelladoIntensivo!=null) {
			//DEMANDA con sellado intensivo
			if (fFechaRealRen.comparaFechas(fFechaRenovacion,false) != 0){
				//Fecha de renovacion posterior o anterior a relizada
				correcto = false;
				oInfoError.addError("ERDEM0361");
				return correcto;
			}
			if (myLog.isDebugEnabled()) myLog.debug("LA FECHA REAL DE RENOVACION (FECHA DE PROCESO) ESTA ENTRE LOS MARGENES PERMITIDOS (SELLADO INTENSIVO).");
			correcto=true;
			return correcto; 
		}

		// Window end is iDiasRenovacion working days after the expected date, counted by
		// fechaMasDias. For example, with 3 and no non-working days in between, an expected date
		// on the 10th gives an end on the 13th.
		Fecha fFechaRenovacionMasDiasRenovacion = (Fecha)this.fechaMasDias(fFechaRenovacion, iDiasRenovacion, true, entRenovacion, m_isu).clone();

		//NO ESTA INSCRITA EN CA -> INSCRITA EN EL SEPE DE ESTADO
		if (!inscCA) {
			//DEMANDA EN SEPE-E
			if (myLog.isDebugEnabled()) myLog.debug("DEMANDA EN SEPE-E");            
			// La fecha Real tiene que estar entre la fecha de proxima renovacion y la máxima permitida			
			if ((fFechaRealRen.comparaFechas(fFechaRenovacionMasDiasRenovacion, false)>0) || (fFechaRealRen.comparaFechas(fFechaRenovacion, false)<0)){
				//ERROR
				correcto = false;
				ArrayList valores = new ArrayList();
				//reemplazar los ARGUMENTOS DEL MSG				
				valores.add(0,fFechaRenovacion.getFechaCorta());
				valores.add(1,fFechaRenovacionMasDiasRenovacion.getFechaCorta());
				oInfoError.addError("ERDEM0362", valores);
			}else{
				//CORRECTO
				if (myLog.isDebugEnabled()) myLog.debug("LA FECHA REAL DE RENOVACION (FECHA DE PROCESO) ESTA ENTRE LOS MARGENES PERMITIDOS.");
				correcto = true;
			}
			//ESTA INSCRITA EN CA -> INSCRITA EN LA CA
		}else {
			if (myLog.isDebugEnabled()) myLog.debug("DEMANDA EN SEPE-A");
			// For CA-registered demands the window opens on both sides. With 3 days and an
			// expected date on the 10th, the range is the 7th to the 13th when no non-working days
			// intervene.
			Fecha fFechaRenovacionMenosDiasRenovacion = (Fecha)this.fechaMasDias(fFechaRenovacion, -iDiasRenovacion, true, entRenovacion,m_isu).clone();
			// Si está en desempleo (A). la fecha real puede estar antes o después de la de renovación
			if (codSitAdm.equals("A")){
				if ((fFechaRealRen.comparaFechas(fFechaRenovacionMasDiasRenovacion, false)>0) || (fFechaRealRen.comparaFechas(fFechaRenovacionMenosDiasRenovacion, false)<0)){
					correcto = false;
					ArrayList valores = new ArrayList();
					valores.add(0,fFechaRenovacionMenosDiasRenovacion.getFechaCorta());
					valores.add(1,fFechaRenovacionMasDiasRenovacion.getFechaCorta());
					oInfoError.addError("ERDEM0362", valores);
				}else{
					if (myLog.isDebugEnabled()) myLog.debug("LA FECHA REAL DE RENOVACION (FECHA DE PROCESO) ESTA DENTRO DE LOS MARGENES PERMITIDOS");
					correcto = true;
				}
			}else{
				// Resto de situaciones: la fecha real también puede estar antes o después de la de renovación
				if ((fFechaRealRen.comparaFechas(fFechaRenovacionMasDiasRenovacion, false)>0) || (fFechaRealRen.comparaFechas(fFechaRenovacionMenosDiasRenovacion, false)<0)){
					correcto = false;
					ArrayList valores = new ArrayList();
					valores.add(0,fFechaRenovacionMenosDiasRenovacion.getFechaCorta());
					valores.add(1,fFechaRenovacionMasDiasRenovacion.getFechaCorta());
					oInfoError.addError("ERDEM0362", valores);

				}else{
					if (myLog.isDebugEnabled()) myLog.debug("LA FECHA REAL DE RENOVACION (FECHA DE PROCESO) ESTA DENTRO DE LOS MARGENES PERMITIDOS");
					correcto = true;
				}
			}
		}
		return correcto;
	}


	/**
	 * Comprueba que la fecha real de renovaci&oacute;n est&aacute; entre dos d&iacute;as laborables antes y
	 * quince d&iacute;as laborables despu&eacute;s de la fecha prevista.
	 */
	public boolean compruebaIntervaloRenovacion ( String fechaRenovacionPrevista, String fechaRenovacionReal, 
			InterfaceSesionUsuario m_isu ) throws SicasException{
		boolean esFechaCorrecta = false;

		try {
			Entidades entRenovacion = new Entidades();
			Fecha fFechaRenovacionPrevista = new Fecha(fechaRenovacionPrevista); 
			Fecha fFechaRenovacionReal = new Fecha(fechaRenovacionReal);
			// Calcular la fecha de renovación menos 1 fecha laborable
			Fecha fFechaRenovacionMenos1 = (Fecha)this.fechaMasDias(fFechaRenovacionPrevista, -1, true, entRenovacion,m_isu).clone();
			Fecha fFechaRenovacionMenos2 = (Fecha)this.fechaMasDias(fFechaRenovacionMenos1, -1, true, entRenovacion,m_isu).clone();
			Fecha fFechaRenovacionMas15 = (Fecha)this.fechaMasDias(fFechaRenovacionPrevista, 15, true, entRenovacion,m_isu).clone();

			if ((fFechaRenovacionReal.comparaFechas(fFechaRenovacionMas15, false)>0) || (fFechaRenovacionReal.comparaFechas(fFechaRenovacionMenos2, false)<0)){
				// ERROR
				if (myLog.isDebugEnabled()) myLog.debug("LA FECHA REAL DE RENOVACION (FECHA DE PROCESO) NO ESTA DENTRO DE LOS MARGENES PERMITIDOS");
				esFechaCorrecta = false;
			}else{
				// CORRECTO
				if (myLog.isDebugEnabled()) myLog.debug("LA FECHA REAL DE RENOVACION (FECHA DE PROCESO) ESTA DENTRO DE LOS MARGENES PERMITIDOS");
				esFechaCorrecta = true;
			}
		}catch (Exception e){
			myLog.error("Error en comprobación de fecha", e);
			throw new SicasException(e.getMessage());
		}
		return esFechaCorrecta;
	}


	/**
	 * Suma (o resta, si dias es negativo) a la fecha el n&uacute;mero de d&iacute;as indicado. Con sinfestivos
	 * solo se cuentan los d&iacute;as laborables que no son festivos en el municipio de la entidad.
	 */
	private Fecha fechaMasDias (  Fecha fFechaOriginal,
			int dias, 
			boolean sinfestivos,
			Entidades entRenovacion,
			InterfaceSesionUsuario m_isu) throws Exception{
		Fecha fFechaMasDias = (Fecha)fFechaOriginal.clone();
		if (sinfestivos) {

			// Only days that are working days and not holidays in the entity's municipality
			// advance i. Any other day is stepped over and i is wound back, so the result always
			// lands on a counted day unless dias is 0.
			for(int i=0;i<Math.abs(dias);i++) {
				if (dias > 0) fFechaMasDias.sumaDias(1);
				else fFechaMasDias.sumaDias(-1);
				if (!entRenovacion.esFestivo(fFechaMasDias.fechaAString(),m_isu.getCodigoMunicipioEntidad()) && fFechaMasDias.esLaborable()) 
					continue; // Fin de la iteración actual
				else i--;
			}
		} else fFechaMasDias.sumaDias(dias);
		return fFechaMasDias;
	}

	/*****************************************************************************************************
	 * <p>
	 * Devuelve true si el demandante tiene al menos un servicio requerido para el que no se ha prestado
	 * ni realizado ninguna oferta. Es el caso de servicios que tienen fecha de requerimiento, pero no
	 * tienen ni fecha de oferta ni de inicio.
	 * </p>
	 * <p>
	 * En cualquier otro caso (se produzca o no excepci&oacute;n o error de objeto no encontrado) se devuelve false.
	 * </p>
	 *
	 * @param  m_iip informaci&oacute;n del proceso
	 * @param  m_isu sesi&oacute;n del usuario
	 * @param  oInfoPfs datos personales del demandante
	 * @return true si existe algún servicio requerido sin oferta ni inicio; false en cualquier otro caso.
	 */
	public boolean validaServiciosRequeridos(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, InfoPfs oInfoPfs ) {
		boolean bservices = false;
		ArrayList aSerRec = null;
		EJBFachadaDemanda ejbFachadaDem = null;
		try {

			String sModulo = m_iip.getModulo();
			String sProceso = m_iip.getProceso();

			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			
			aSerRec = (ArrayList)ejbFachadaDem.consultarSerRenovacionAccion((String)oInfoPfs.get("CAM_PFS_TIP_DOC"),
					(String)oInfoPfs.get("CAM_PFS_NUM_DOC"), 
					(String)oInfoPfs.get("CAM_PFS_LET_DOC"),
					m_isu,sModulo,sProceso);
			if (myLog.isDebugEnabled()) myLog.debug("Servicios Requeridos..."+aSerRec);
			if (aSerRec != null) {
				InfoSerRec oiServRec = null;
				for (int i=0;i<aSerRec.size(); i++) {
					oiServRec = (InfoSerRec)aSerRec.get(i);
					Fecha oFechaRequerimiento = new Fecha((String)oiServRec.get("CAM_DEM_FEC_REQ"));
					Fecha oFechaInicio = new Fecha((String)oiServRec.get("CAM_DEM_FEC_INI_SER"));
					Fecha oFechaOfrece = new Fecha((String)oiServRec.get("CAM_DEM_FEC_OFR"));
					// Servicios Requeridos
					if (oiServRec.get("CAM_DEM_FEC_REQ")!=null && oiServRec.get("CAM_DEM_FEC_INI_SER")==null && oiServRec.get("CAM_DEM_FEC_OFR")==null) {
						//detectado servicio requerido
						bservices  = true;
						break;
					}// End_if_Requerido_Ofrecida
				}//End_for
			}//End_if
			else bservices = false;
			
		}catch (Exception e) {
			// Errors are reported through the process error map, and the method still returns
			// false.
			myLog.error("validaServiciosRequeridos(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, InfoPfs oInfoPfs). Excepción(1).\n oInfoPfs:"+oInfoPfs, e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");		

		} finally {
			// Borrado de la instancia de EJB
			try {
				if ( ejbFachadaDem!=null) 
					ejbFachadaDem.remove();
			} catch (Exception e) {
				myLog.error("validaServiciosRequeridos(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, InfoPfs oInfoPfs). Excepción(2) al borrar la instancia del EJBFachadaDemanda.", e);
				m_iip.getMapaMsgErrores().addError("ERDEM0002");						
			} // Fin del bloque try-catch
		}
		return bservices;
	}
	/**
	 * Actualiza el servicio del usuario seleccionado
	 */
	public Map actualizarServiciosDemandante(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc,
			InfoSerRec oInfoSerRecPant, String tipoDoc, String numDoc, String letraDoc){


		EJBFachadaDemanda ejbFachadaDem = null;
		boolean peticionSEPEe= false;
		boolean isOK = true;
		String CAOrigen = "";
		HashMap mapaServicio= new HashMap();
		UtilesServidorDemServ oUtilesServidorDemServ = new UtilesServidorDemServ();
		UtilesDem utilesDem = new UtilesDem();

		try{
			String sModulo = iip.getModulo();			String sProceso = iip.getProceso();

			Fecha fechaSistema = new Fecha();

			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

			InfoDem oInfoDem; 

			boolean validado = iip.getValidado();        

			if (validado){
				// Validated processes query without module and process; otherwise both are passed
				// along.
				oInfoDem = ejbFachadaDem.consultarLocal(tipoDoc, numDoc, letraDoc, isu, false, null, null);
			}else{
				oInfoDem = ejbFachadaDem.consultarLocal(tipoDoc, numDoc, letraDoc, isu,sModulo,sProceso);
			}

			if ( (oInfoDem!=null) && oInfoDem.getExiste()){

				// Both checks run before giving up, so a demand can receive ERDEM0077 and
				// ERDEM0078 together.
				if(!UtilesDem.esDemandaInscritaEnCA(oInfoDem, isu)){
					iip.getMapaMsgErrores().addError("ERDEM0077");
					isOK = false;
				}

				if("N".equals(oInfoDem.get("CAM_DEM_EST_DEM"))){
					iip.getMapaMsgErrores().addError("ERDEM0078");
					isOK = false;
				}



				if(isOK){
					// Starts from a copy of the screen data, then clears the request, start and
					// end fields and sets today as the offer date. The stored service is therefore
					// recorded as offered, not requested, which is the case
					// validaServiciosRequeridos ignores.
					InfoSerRec oInfoSerRec = new InfoSerRec();
					oInfoSerRec.putAll(oInfoSerRecPant);
					oInfoSerRec.put("CAM_DEM_FOR_REQ", null);
					oInfoSerRec.put("CAM_DEM_FEC_REQ", null);
					oInfoSerRec.put("CAM_DEM_FEC_CAD_SER", null);
					oInfoSerRec.put("CAM_DEM_FEC_OFR", fechaSistema.getFechaCorta());
					oInfoSerRec.put("CAM_DEM_FEC_INI_SER", null);
					oInfoSerRec.put("CAM_DEM_FEC_FIN_PRE", null);
					oInfoSerRec.put("CAM_DEM_FEC_FIN_SER", null);
					oInfoSerRec.put("CAM_DEM_RES", oInfoSerRecPant.get("CAM_DEM_RES"));
					oInfoSerRec.put("CAM_DEM_MOT_REC", oInfoSerRecPant.get("CAM_DEM_MOT_REC"));
					oInfoSerRec.put("CAM_DEM_TIP_ACR_SER", null);
					oInfoSerRec.put("CAM_DEM_ESP", oInfoSerRecPant.get("CAM_DEM_ESP"));
					oInfoSerRec.put("CAM_DEM_FAM_PRO_SER", oInfoSerRecPant.get("CAM_DEM_FAM_PRO_SER"));
					oInfoSerRec.put("CAM_DEM_ARE_CON_SER", oInfoSerRecPant.get("CAM_DEM_ARE_CON_SER"));
					oInfoSerRec.put("CAM_DEM_NUM_CUR_SER", oInfoSerRecPant.get("CAM_DEM_NUM_CUR_SER"));
					oInfoSerRec.put("CAM_DEM_NOM_CUR_SER", oInfoSerRecPant.get("CAM_DEM_NOM_CUR_SER"));
					oInfoSerRec.put("CAM_DEM_NUM_HOR_SER", oInfoSerRecPant.get("CAM_DEM_NUM_HOR_SER"));
					oInfoSerRec.put("CAM_DEM_VIA_FIN_SER", null);
					oInfoSerRec.put("CAM_DEM_ENT_GES_SER", null);
					oInfoSerRec.put("CAM_DEM_GES_SOL", null);
					oInfoSerRec.put("CAM_DEM_GES_OFR", isu.getIdUsuario());
					oInfoSerRec.put("CAM_DEM_TEX_DES_SER", oInfoSerRecPant.get("CAM_DEM_TEX_DES_SER"));

					InfoError oInfoError = iip.getMapaMsgErrores();
					/**    REGISTRO EL SERVICIO CONTRA BBDD    **/
					mapaServicio = oUtilesServidorDemServ.realizarRegistroServicioNoGestor(iip, true, oInfoError, isu, sc, oInfoDem, oInfoSerRec, CAOrigen, peticionSEPEe, null);

					// RESULTADO must be present as an Integer. A value of 1 marks the container
					// transaction for rollback when a SessionContext is available.
					Integer in = (Integer)mapaServicio.get("RESULTADO");
					int resultado = in.intValue();
					if(resultado == 1 && sc!= null){
						sc.setRollbackOnly();
					}
				}

			} else {
				// A missing or non-existent demand returns the empty map with ERDEM0081. Only an
				// exception returns null.
				iip.getMapaMsgErrores().addError("ERDEM0081");
			}


			return mapaServicio;
		}catch(Exception e){
			myLog.error("actualizarServiciosDemandante(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc, InfoSerRec oInfoSerRecPant, String tipoDoc, String numDoc, String letraDoc). Excepción.\n oInfoSerRecPant:"+oInfoSerRecPant+
					"\n tipoDoc:"+tipoDoc+"\n numDoc:"+numDoc+"\n letraDoc:"+letraDoc, e);
			return null;
		}

	}


}

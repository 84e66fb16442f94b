package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoSerRec;
import net.obj.UtilesInfo;

import org.apache.log4j.Logger;

/**
 * Clase que contiene distintos m&eacute;todos que se pueden usar para obtener
 * datos de la base de datos, las clases principales de SINEM o realizar las
 * comprobaciones necesarias.
 *
 * <p>Title: UtilesServidorDem.java</p>
 */
public class UtilesServidorDem {

	/**
	 * ATRIBUTOS
	 */

	/**
	 * Logger para la trazas
	 */
	static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

	/**
	 * METODOS
	 */

	/**
	 * Renovamos una demanda, tras realizar las comprobaciones oportunas reseteamos la demanda.
	 * Los errores obtenidos se copian en el mapa de errores del info proceso.
	 * @param oInfoProceso: objeto de tipo interfaz de resguardo de proceso
	 * @param oSesionUsuario objeto de tipo InterfazSesionUsuario perteneciente a un empleado
	 * @param oSessionContext: interfaz de contexto de sesion
	 * @param infoDemAnt: objeto de tipo InfoDem que contiene los datos de la demanda antes de renovarla
	 * @param infoDem: objeto de tipo InfoDem que contiene los datos de la demanda
	 * @param hProxRen: HashMap que contiene la informacion de las proximas renovaciones
	 * @param accionRenovacion: accion de renovacion
	 * @param fechaPrevista: fecha prevista
	 * @param renovacionAutomatica: para indicar si ha sido una renovacion automatica o no
	 * @param sFechaRealReno: fecha de renovacion que habria que utilizar para realizar la renovacion
	 * @return HashMap que contiene el resultado y los c&oacute;digos de Error correspondientes
	 * por el resultado de las comprobaciones realizadas.
	 */
	public HashMap realizarRenovacion(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem infoDemAnt,
			InfoDem infoDem, HashMap hProxRen, String accionRenovacion, String fechaPrevista, boolean renovacionAutomatica, String sFechaRealReno) throws Exception {

		if (myLog.isDebugEnabled()) myLog.debug("Inicio: realizarRenovacion (oInfoProceso, oSesionUsuario, infoDem, hProxRen, accionRenovacion, fechaPrevista, renovacionAutomatica,aFechasProxRenoAux, sFechaRealReno)");
		// This wrapper always runs as an outbound process, with oInfoProceso as oInfo.
		HashMap hHashRetorno = realizarRenovacion(oInfoProceso, true, oSesionUsuario, oSessionContext,
				infoDemAnt, infoDem, hProxRen, accionRenovacion, fechaPrevista, renovacionAutomatica, sFechaRealReno);
		ArrayList error = (ArrayList)hHashRetorno.get("ERROR");
		myLog.debug("FF errores :"+error);
		// A null first element is treated as no errors.
		if ((error != null) && (!error.isEmpty()) && (error.get(0)!= null)){
			myLog.warn("Existen errores: "+ error);

			// copiamos los errores en el mapa de errores del info proceso
			InfoError infoError= oInfoProceso.getMapaMsgErrores();
			// An InfoError map is merged entry by entry. A list of codes is added as one error.
			if (error.get(0) instanceof InfoError)
				infoError.putAll((InfoError)error.get(0));
			else
				infoError.addError(error);
		}
		myLog.debug("FF infoerror:"+oInfoProceso.getMapaMsgErrores());

		return hHashRetorno;
	}

	/**
	 * Renovamos una demanda, tras realizar las comprobaciones oportunas reseteamos la demanda.
	 * @param oInfo: objeto de tipo InterfazResguardoProceso o InfoComunicaciones
	 * @param bOutBound: boolean que indica si es proceso en segundo plano o no
	 * @param oSesionUsuario objeto de tipo InterfazSesionUsuario perteneciente a un empleado
	 * @param oSessionContext: interfaz de contexto de sesion
	 * @param infoDemAnt: objeto de tipo InfoDem que contiene los datos de la demanda antes de renovarla
	 * @param infoDem: objeto de tipo InfoDem que contiene los datos de la demanda
	 * @param hProxRen: HashMap que contiene la informacion de las proximas renovaciones
	 * @param accionRenovacion: accion de renovacion
	 * @param fechaPrevista: fecha prevista
	 * @param renovacionAutomatica: para indicar si ha sido una renovacion automatica o no
	 * @param sFechaRealReno: fecha de renovacion que habria que utilizar para realizar la renovacion
	 * @return HashMap que contiene el resultado y los c&oacute;digos de Error correspondientes
	 * por el resultado de las comprobaciones realizadas.
	 */
	public HashMap realizarRenovacion(Object oInfo, boolean bOutBound, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem infoDemAnt,
			InfoDem infoDem, HashMap hProxRen, String accionRenovacion, String fechaPrevista, boolean renovacionAutomatica, String sFechaRealReno) throws Exception {

		// Result codes: -1 means the foreign-document renewal date has already been reached, -4
		// means a status check failed, -3 means the renewal call failed, and 0 means success.
		// ERROR always holds a list, which may be empty.
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: realizarRenovacion (oInfo, bOutBound, oSesionUsuario, infoDem, hProxRen, accionRenovacion, fechaPrevista, renovacionAutomatica)");

		// Extraigo los datos pertinentes en función de si es OutBound o no.
		ArrayList aFechasProxRenoAux = (ArrayList)hProxRen.get("GRP_PROX_RENOV");
		InterfaceInfoProceso oInfoProceso = null;
		InfoError infoError = null;
		InfoComunicaciones oInfoCom = null;
		// bOutBound decides the expected type of oInfo: InterfaceInfoProceso when true,
		// InfoComunicaciones when false.
		if (bOutBound){
			oInfoProceso = (InterfaceInfoProceso)oInfo;
			infoError = oInfoProceso.getMapaMsgErrores();
		} else
			oInfoCom = (InfoComunicaciones)oInfo;

		ArrayList aErrores = new ArrayList();
		EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
		HashMap hHashRetorno = new HashMap();

		// Cambio para extranjeros fase 3b. Validación en la renovación
		String tipoDoc = (String)infoDemAnt.get("CAM_PFS_TIP_DOC");
		// infoDemAnt must carry CAM_PFS_TIP_DOC. Only types "E" and "W" get the renewal date
		// check.
		if ((tipoDoc.equals("E") || tipoDoc.equals("W"))){
			if (myLog.isDebugEnabled()) myLog.debug("************ Extranjeros fase 3b Validación renovación  ");
			int i=0;
			Fecha fFechaProxReno=null;

			// Si la fecha de realiza la renovación es anterior a la fecha de
			// próxima renovación por extranjería de la demanda permitir la renovación.
			// Busco en la lista la próxima renovación con estado 3 o, si no la hay, con estado 0

			if (myLog.isDebugEnabled()) myLog.debug("************ realizarRenovacion:  aFechasProxRenoAux "+ aFechasProxRenoAux );
			if (myLog.isDebugEnabled()) myLog.debug("************ realizarRenovacion:  sFechaRealReno "+ sFechaRealReno );
			boolean encontrado=false;
			// The first pass takes the earliest entry in list order whose state is "3". Every
			// entry it reaches must carry a non-null CAM_ESTADO.
			while ( (aFechasProxRenoAux != null) && (i<aFechasProxRenoAux.size()) && (! encontrado) ) {

				String sEstado = (String)((HashMap)aFechasProxRenoAux.get(i)).get("CAM_ESTADO");
				encontrado = sEstado.equals("3");
				if ( encontrado ) {
					fFechaProxReno = new Fecha((String)((HashMap)aFechasProxRenoAux.get(i)).get("CAM_DEM_FEC_PRO_REN_SIC"));
				} else {
					i+=1;
				}

			}
			// The state "0" entry is used only when no state "3" entry exists.
			if ( ! encontrado ) {
				i=0;
				while ( (aFechasProxRenoAux != null) && (i<aFechasProxRenoAux.size()) && (! encontrado) ) {

					String sEstado = (String)((HashMap)aFechasProxRenoAux.get(i)).get("CAM_ESTADO");
					encontrado = sEstado.equals("0");
					if ( encontrado ) {
						fFechaProxReno = new Fecha((String)((HashMap)aFechasProxRenoAux.get(i)).get("CAM_DEM_FEC_PRO_REN_SIC"));
					} else {
						i+=1;
					}
				}

			}
			// With a null list or no matching entry, the foreign-document check is skipped and the
			// renewal goes ahead.
			if ( encontrado ) {
				Fecha fechaSistema = new Fecha();
				fechaSistema.ponerHoraMinutoSegundo(0,0,0);
				fFechaProxReno.ponerHoraMinutoSegundo(0,0,0);
				// An automatic renewal is compared against today. A manual one is compared against
				// sFechaRealReno. Times are set to zero so only the calendar day counts.
				Fecha fFechaComparacion = fechaSistema;

				if ( ! renovacionAutomatica ) {
					fFechaComparacion = new Fecha(sFechaRealReno);
                                }

				fFechaComparacion.ponerHoraMinutoSegundo(0,0,0);


				if (myLog.isDebugEnabled()) myLog.debug("************ Fecha de proxima renovacion calculada " + fFechaProxReno);
				if (myLog.isDebugEnabled()) myLog.debug("************ Fecha Actual "  + fechaSistema);
				// Going by the convention at the registration date check, comparaFechas gives -1
				// when the date is earlier. A zero or negative result means the next renewal date
				// falls on or before the comparison date, and the renewal is rejected.
				if ( fFechaProxReno.comparaFechas(fFechaComparacion) <= 0 ) {

					if (myLog.isDebugEnabled()) myLog.debug(" La fecha calculada de proxima renovacion" +
                               " es anterior a la del proceso ");
					ArrayList valores = new ArrayList();
					// The identifier is document type, number and letter joined with no separator,
					// and it is shown inside message ERDEM0421.
					String identificador =(String)infoDemAnt.get("CAM_PFS_TIP_DOC") +
                                (String)infoDemAnt.get("CAM_PFS_NUM_DOC") +
                                (String)infoDemAnt.get("CAM_PFS_LET_DOC");
					valores.add(identificador);
					// pongo el identificador del documento en el array para mostrar
                                InfoError oInfoError = ((InterfaceInfoProceso)oInfo).getMapaMsgErrores();

					oInfoError.addError("ERDEM0421",valores);
					// The InfoError map itself goes into the list, not a code. This is why the
					// wrappers check whether element 0 is an InfoError and copy it with putAll.
					aErrores.add(oInfoError);

					hHashRetorno.put("RESULTADO", new Integer(-1));
					hHashRetorno.put("ERROR", aErrores);
					return hHashRetorno;

				}

			}

		} // Fin cambio extranjeros 3b

		String lsuag = (String)infoDem.get("CAM_DEM_UAG_INS");
		String lsestado = (String)infoDem.get("CAM_DEM_EST_DEM");
		if (myLog.isDebugEnabled()) myLog.debug("Uag de inscripcion:"+lsuag+" Estado:"+lsestado);
		// Si la demanda se encuentra en un estado diferente de Alta se muestra un mensaje
		// de error: la demanda no se encuentra en situacion de activa.
		String lscodsitact = (String)infoDem.get("CAM_DEM_COD_SIT_ACT");
		if (myLog.isDebugEnabled()) myLog.debug("Código de situación:"+lscodsitact);

		// Only situation "A" may renew. A null or any other value returns -4.
		if ((lscodsitact!=null) && (lscodsitact.equalsIgnoreCase("A"))){

			// State "O" is rejected even when the situation is active.
			if (lsestado!=null && lsestado.equalsIgnoreCase("O")){
				if (myLog.isDebugEnabled()) myLog.debug("El estado de la demanda es 'Candidata'");
				if (bOutBound)
					aErrores.add("ERDEM0067");
				else
					aErrores.add("ERROR-DEMANDA-VALIDACION");
				hHashRetorno.put("RESULTADO", new Integer(-4));
				hHashRetorno.put("ERROR", aErrores);

				return hHashRetorno;
			}

			Fecha oFechaActual = new Fecha();
			if (myLog.isDebugEnabled()) myLog.debug("fecha actual" + oFechaActual);

			ArrayList proximasRenovaciones = (ArrayList)hProxRen.get("GRP_PROX_RENOV");
			if (myLog.isDebugEnabled()) myLog.debug("proximasRenovaciones" + proximasRenovaciones);


			String ultimoPerRenCalc = (String)infoDem.get("CAM_DEM_ULT_PER_REN_CAL");
			if (myLog.isDebugEnabled()) myLog.debug("ultimoPerRenCalc:" + ultimoPerRenCalc);
			String perRenDem= (String)hProxRen.get("PER_RENOV");
			if (myLog.isDebugEnabled()) myLog.debug("perRenDem:"+perRenDem);

			// These values are set before the renewal call so that the facade receives them.
			infoDem.put("CAM_DEM_ACC_REN", accionRenovacion);
			infoDem.put("CAM_DEM_FEC_PRE_REN", fechaPrevista);
			infoDem.setProximaRenovacion(proximasRenovaciones);

			// Obtengo el código de la uag que realizo la renovación, podría ser devuelta por el argumento oInfoComunicacion
			String uagRen = null;
			// Outbound processes always take the UAG from the session. Otherwise CAM_DEM_UAG_REN
			// from the communication object is used when present.
			if (bOutBound)
				uagRen = oSesionUsuario.getCodigoUAGEntidadGestora();
			else if (oInfoCom.get("CAM_DEM_UAG_REN")==null)
				uagRen = oSesionUsuario.getCodigoUAGEntidadGestora();
			else
				uagRen = (String)oInfoCom.get("CAM_DEM_UAG_REN");
			// Obtengo el código de la UAG_ETGR
			String sCodETGRen= oSesionUsuario.getCodigoEntidadGestora();
			String sIdETGRen= oSesionUsuario.getIdEntidadGestora();
			// Obtengo el código de la UAG y del id ETG de modifcación y se añaden al info demanda.
			String sCodETGUMDC= (String)infoDem.get("CAM_DEM_ENT_GES_MOD");
			String sIdETGUMCD= (String)infoDem.get("CAM_DEM_ID_ENT_GES_MOD");


			// Se informa la hora actual con formato HHmm
			String horaAct = new Integer(oFechaActual.getHora()).toString();
			if (myLog.isDebugEnabled()) myLog.debug("horaAct:" + horaAct);
			if (horaAct.length() <2){
				String horaActAux = "0" + horaAct;
				horaAct = horaActAux;
			}
			if (myLog.isDebugEnabled()) myLog.debug("horaAct:" + horaAct);
			String minutoAct = new Integer(oFechaActual.getMinuto()).toString();
			if (myLog.isDebugEnabled()) myLog.debug("minutoAct:" + minutoAct);
			if (minutoAct.length() < 2){
				String minutoActAux = "0" + minutoAct;
				minutoAct = minutoActAux;
			}
			if (myLog.isDebugEnabled()) myLog.debug("minutoAct:" + minutoAct);
			String oHoraActual = horaAct + minutoAct;

			if (myLog.isDebugEnabled()) myLog.debug("uagRen:" + uagRen + " oHoraActual:" + oHoraActual);
			infoDem.put("CAM_DEM_UAG_REN", uagRen);
			infoDem.put("CAM_DEM_ENT_GES_MOD", sCodETGUMDC);
			infoDem.put("CAM_DEM_ID_ENT_GES_MOD", sIdETGUMCD);
			infoDem.put("CAM_DEM_HOR_DAR", oHoraActual);

			// These earlier values are saved so that every failure path below can put them back on
			// infoDem before returning.
			String sCodEtgAnt = (String)infoDem.get("CAM_DEM_ENT_GES_REN");
			String sidEtgAnt = (String)infoDem.get("CAM_DEM_ID_ENT_GES_REN");
			infoDem.put("CAM_DEM_ENT_GES_REN", sCodETGRen);
			infoDem.put("CAM_DEM_ID_ENT_GES_REN", sIdETGRen);

			// The comparison ignores case. A non-null stored period is overwritten even when
			// PER_RENOV is null, because equalsIgnoreCase(null) is false.
			if((ultimoPerRenCalc == null && perRenDem != null)
					||(ultimoPerRenCalc != null && ! ultimoPerRenCalc.equalsIgnoreCase(perRenDem))){
				infoDem.put("CAM_DEM_ULT_PER_REN_CAL", perRenDem);
			}

			// Llamo a la rutina que renueva la demanda.
			try {
				if (bOutBound){
					// Codigo para diferenciar las Procedencias de CCAA
					String procedencia = infoDem.getProcedencia();
					if (myLog.isDebugEnabled()) myLog.debug("Procedencia:"+procedencia);
					// Only the CCAA origin goes through modificarRenovacion with action "15".
					// Every other outbound renewal uses renovarRemoto. In both cases the returned
					// object replaces infoDem.
					if (procedencia != null && procedencia.equalsIgnoreCase("PROCEDENCIA_CCAA")){
						infoDem.put("CAM_DEM_TIP_ACC", "15"); // ACCION DE RENOVACION EN CASO DE PROCEDENCIA_CCAA
						infoDem = fachada.modificarRenovacion(infoDem,oSesionUsuario);
					}else{
						infoDem = fachada.renovarRemoto(infoDem,oSesionUsuario);
					}
					if (myLog.isDebugEnabled()) myLog.debug("infoDem de modificarRenovacion" + infoDem);
					// On this path, aErrores is still empty, so the caller's ERROR list is empty
					// too. The messages reach the caller only through the process error and
					// information maps.
					if (!infoDem.getErrores().isEmpty()){

						InfoError infoAdvice= oInfoProceso.getMapaMsgInformativos();
						InfoError oInfoInfor= oInfoProceso.getMapaMsgInformativos();

						// Añado las informaciones al mapa
						comprobacionesErrores(infoDem,infoError,infoAdvice,
								oInfoInfor,oSessionContext,oInfoProceso.getModulo(),oInfoProceso.getProceso(),
								oInfoProceso.getClave());
						hHashRetorno.put("RESULTADO", new Integer(-3));
						hHashRetorno.put("ERROR", aErrores);
						// Se recuperan los valores antiguos
						infoDem.put("CAM_DEM_ENT_GES_REN", sCodEtgAnt);
						infoDem.put("CAM_DEM_ID_ENT_GES_REN", sidEtgAnt);
						return hHashRetorno;
					}


				} else {
                                    // Without the outbound flag, the renewal entity fields are
                                    // cleared before the call. The result is merged into infoDem
                                    // with putAll, so the caller's object sees it.
                                    infoDem.put("CAM_DEM_ENT_GES_REN", null);
                                    infoDem.put("CAM_DEM_ID_ENT_GES_REN",null);
                                    infoDem.put("CAM_DEM_TIP_ACC","15"); // accion de renovacion
                                    InfoDem aux =fachada.modificarRenovacion(infoDem,oSesionUsuario);
                                    infoDem.putAll(aux);
					if (myLog.isDebugEnabled()) myLog.debug("infoDem de modificarRenovacion:"+ infoDem );
					if (!infoDem.getErrores().isEmpty()){
                                            aErrores.addAll(infoDem.getErrores());
                                            hHashRetorno.put("RESULTADO", new Integer(-3));
                                            hHashRetorno.put("ERROR", aErrores);
                                            // Se recuperan los valores antiguos
                                            infoDem.put("CAM_DEM_ENT_GES_REN", sCodEtgAnt);
                                            infoDem.put("CAM_DEM_ID_ENT_GES_REN", sidEtgAnt);
                                            return hHashRetorno;
					}
				}

			} catch (DatosException de) {
				// Error en la modificación de los datos
				hHashRetorno.put("RESULTADO", new Integer(-3));
				if (bOutBound){
					// This exact message text becomes ERDEM0442 for outbound processes. Otherwise
					// the text itself is returned as the error.
					if ("INDICADORES DIFERENTES".equals(de.getMensaje())){
						aErrores.add("ERDEM0442");
					} else {
						aErrores.add("ERDEM0002");
					}
					// A rollback is marked only for outbound processes that have a session
					// context.
					if (oSessionContext != null)
						marcaParaRollback(oSessionContext, infoError);
				} else
					if ("INDICADORES DIFERENTES".equals(de.getMensaje()))
						aErrores.add("INDICADORES DIFERENTES");
					else
						aErrores.add("ERROR GENERAL DATOS");
				hHashRetorno.put("ERROR", aErrores);
				// Se recuperan los valores antiguos
				infoDem.put("CAM_DEM_ENT_GES_REN", sCodEtgAnt);
				infoDem.put("CAM_DEM_ID_ENT_GES_REN", sidEtgAnt);
				return hHashRetorno;
			} catch (Exception e){
				myLog.error("realizarRenovacion(Object oInfo, boolean bOutBound, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem infoDem, HashMap hProxRen, String accionRenovacion, String fechaPrevista, boolean renovacionAutomatica). Excepción.\n infoDem:" + infoDem ,e );

				hHashRetorno.put("RESULTADO", new Integer(-3));
				if (bOutBound){
					if (oSessionContext != null)
						marcaParaRollback(oSessionContext, infoError);
					aErrores.add("ERDEM0002");
				}else
					aErrores.add("ERROR GENERAL DATOS");
				hHashRetorno.put("ERROR", aErrores);
				// Se recuperan los valores antiguos
				infoDem.put("CAM_DEM_ENT_GES_REN", sCodEtgAnt);
				infoDem.put("CAM_DEM_ID_ENT_GES_REN", sidEtgAnt);
				return hHashRetorno;
			} finally{
				// The facade is removed on every exit, including the early returns, so it must not
				// be used after this block.
				if (fachada!=null)
					fachada.remove();
			}



			// Compruebo si hay que dar de alta el servicio otros servicios y no lo dió.
			if (bOutBound){
				InterfaceTV oTV = oInfoProceso.getInterfaceTV();
				String serTrasSegRen = oTV.getValor("DMD_SER_SEG_REN_OTR_SER");
				// Otros servicios is requested only for outbound processes, when the special group
				// holds code 10 or 17 and the DMD_SER_SEG_REN_OTR_SER parameter is "S".
				if ((UtilesInfo.contieneValor(infoDem, "10", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP") ||
						UtilesInfo.contieneValor(infoDem, "17", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP"))
						&& serTrasSegRen != null && serTrasSegRen.equalsIgnoreCase("S")){
					Fecha fFechaRen = new Fecha((String)infoDemAnt.get("CAM_DEM_FEC_REA_REN"));
					Fecha fFechaInsc = new Fecha((String)infoDem.get("CAM_DEM_FEC_INS"));
					myLog.debug("fFechaRen: " + fFechaRen + " - fFechaInsc:" + fFechaInsc.fechaAString());
					// The request is made only when a previous real renewal date exists and the
					// registration date is earlier than it.
					if (infoDemAnt.get("CAM_DEM_FEC_REA_REN") != null && fFechaInsc.comparaFechas(fFechaRen,true) == -1){  // si la fecha de ins es anterior
						myLog.debug("fFechaRen: " + fFechaRen.fechaAString() +" - fFechaInsc:" + fFechaInsc.fechaAString() + " comparacion:"+fFechaInsc.comparaFechas(fFechaRen,true));
						// damos el servicio "Otros servicios"
						InfoSerRec infoSerRec = new InfoSerRec();
						infoSerRec.put("CAM_DEM_COD_SER", "10A");
						infoSerRec.put("CAM_DEM_FOR_REQ", "9");
						infoSerRec.put("CAM_DEM_ESP", null);
						infoSerRec.put("CAM_DEM_FAM_PRO_SER", null);
						infoSerRec.put("CAM_DEM_ARE_CON_SER", null);
						infoSerRec.put("CAM_DEM_GES_SOL", oSesionUsuario.getIdUsuario());
						infoSerRec.put("CAM_DEM_TEX_DES_SER", null);
						UtilesServidorDemServ oUtilesServ = new UtilesServidorDemServ();
						oUtilesServ.solicitarAutoServDemanda(oInfo, true, oSesionUsuario, oSessionContext, infoDem, infoSerRec);
					}
				}
			}

			// Only a successful result carries UAG_RENOVACION and HORA_DARDE.
			hHashRetorno.put("RESULTADO", new Integer(0));
			hHashRetorno.put("UAG_RENOVACION", infoDem.get("CAM_DEM_UAG_REN"));
			hHashRetorno.put("HORA_DARDE", infoDem.get("CAM_DEM_HOR_DAR"));
			hHashRetorno.put("ERROR", aErrores);
			if (myLog.isDebugEnabled()) myLog.debug("RESULTADO" + hHashRetorno.get("RESULTADO"));
			if (myLog.isDebugEnabled()) myLog.debug("UAG_RENOVACION"+ hHashRetorno.get("UAG_RENOVACION"));
			if (myLog.isDebugEnabled()) myLog.debug("HORA_DARDE"+ hHashRetorno.get("HORA_DARDE"));
			if (myLog.isDebugEnabled()) myLog.debug("ERROR" + hHashRetorno.get("ERROR"));


			if (myLog.isDebugEnabled()) myLog.debug("Fin: realizarRenovacion (oInfoProceso, oSesionUsuario, infoDem, hProxRen, accionRenovacion, fechaPrevista, renovacionAutomatica)");
			return hHashRetorno;

		} else{
			if (myLog.isDebugEnabled()) myLog.debug("El código de situación no es de alta");
			if (bOutBound)
				aErrores.add("ERDEM0066");
			else
				aErrores.add("ERROR-DEMANDA-VALIDACION");
			hHashRetorno.put("RESULTADO", new Integer(-4));
			hHashRetorno.put("ERROR", aErrores);

		}
		return hHashRetorno;
	}

	/**
	 * Se intenta resucitar la demanda. En caso de no poder hacerlo se
	 * da una mensaje para que se cree una nueva demanda. El mensaje dará la opcion de cambiar
	 * el UAG (dependiendo de que el usuario sea UAG o ET)
	 * Los errores obtenidos se copian en el mapa de errores del info proceso.
	 *
	 * @param oInfoProceso: objeto de tipo InterfazResguardoProceso
	 * @param oSesionUsuario objeto de tipo InterfazSesionUsuario perteneciente a un empleado
	 * @param oSesionContext: interfaz de contexto de sesion
	 * @param infoDemAnt: objeto de tipo InfoDem que contiene los datos de la demanda antes de renovarla
	 * @param infoDem: objeto de tipo InfoDem que contiene los datos de la demanda
	 * @param infoPfs: objeto de tipo InfoPfs con los datos de la persona de la demanda
	 * @param infoPfsAnt: objeto de tipo InfoPfs con los antiguos datos de la persona de la demanda
	 * @param bIndCargaPrest : indica el tipo de mensaje que se muestra
	 * @return HashMap que contiene el resultado de la operacion
	 */
	public HashMap recuperarDemanda (InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSesionContext,
			InfoDem infoDemAnt, InfoDem infoDem, InfoPfs infoPfs, InfoPfs infoPfsAnt, boolean bIndCargaPrest) throws Exception {
		if (myLog.isDebugEnabled()) myLog.debug("Inicio función recuperarDemanda");

		// Same pattern as the renewal wrapper: outbound is forced to true, and errors are copied
		// into the process error map.
		HashMap retorno=recuperarDemanda(oInfoProceso, true, oSesionUsuario, oSesionContext,  infoDemAnt, infoDem, infoPfs, infoPfsAnt, bIndCargaPrest);
		ArrayList error = (ArrayList)retorno.get("ERROR");
		if ((error != null) && (!error.isEmpty()) && (error.get(0)!= null)){
			if (myLog.isDebugEnabled()) myLog.debug("Existen errores: "+ error);
			InfoError infoError= oInfoProceso.getMapaMsgErrores();
			// copiamos los errores en el mapa de errores del infoProceso
			if (error.get(0) instanceof InfoError)
				infoError.putAll((InfoError)error.get(0));
			else
				infoError.addError(error);
		}
		return retorno;
	}
}

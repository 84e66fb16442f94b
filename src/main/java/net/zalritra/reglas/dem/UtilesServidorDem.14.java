package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;

import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.UtilesInfo;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

public class UtilesServidorDem {
	static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());




	/**
	 * Returns a map that always holds the keys "infoDem" and "ERROR". "ERROR" is a list of error
	 * codes, empty on success. "infoDem" is null whenever no consultation result is available.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public HashMap consultarDatosPrestaciones (Object _info, boolean bOutBound,
			InterfaceSesionUsuario _isu, InfoDem _oInfoDem,
			String _sTipDoc, String _sNumDoc, String _sLetDoc, String _modulo, String _proceso)throws Exception{

		if (myLog.isDebugEnabled()){myLog.debug("Inicio: consultarDatosPrestaciones");}




		HashMap hmDatos = new HashMap();
		EJBFachadaDemanda ejbFachadaDem = null;
		InterfaceInfoProceso _iip = null;
		InfoComunicaciones _infoCom = null;
		InfoError oInfoError = null;
		ArrayList aErrores = new ArrayList();


		// _info must be an InterfaceInfoProceso when bOutBound is true, and an InfoComunicaciones
		// otherwise. A wrong type throws ClassCastException here, outside the try, so it reaches
		// the caller instead of becoming an error code.
		if(bOutBound){

			_iip = (InterfaceInfoProceso)_info;
			oInfoError = _iip.getMapaMsgErrores();

		}else{
			_infoCom = (InfoComunicaciones)_info;
		}

		if(myLog.isDebugEnabled()) myLog.debug("_infoCom"+_infoCom);

		try{

			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			InfoDem oInfoDem = null;


			// The key is set up front so callers find "infoDem" even when the registration check
			// fails and no consultation runs.
			hmDatos.put("infoDem",null);

			/* La demanda debe estar inscrita en su CA para poder cargar los datos del servicio de prestaciones
			 * */

			boolean inscritaCA = true;
			// Only the outbound path checks the registration. Inbound calls keep inscritaCA true
			// and always query the benefits service.
			if(bOutBound){

				inscritaCA = UtilesDem.esDemandaInscritaEnCA (_oInfoDem, _iip.getInterfaceTV());
			}

			if (inscritaCA){

				// For these three transfer processes the module and process are sent as null.
				// Every other module or process is forwarded unchanged.
				if (null!=_modulo && _modulo.equalsIgnoreCase("DEM") &&
						null!=_proceso
						&&
						(_proceso.equalsIgnoreCase("TRASLADO_ENTRE_CA") || _proceso.equalsIgnoreCase("TRASLADO_DENTRO_CA") || _proceso.equalsIgnoreCase("TRASLLAT_ENTRE_CA_AGRUPACIO"))){
					oInfoDem = ejbFachadaDem.consultarPrestacionesRemota(_sTipDoc, _sNumDoc, _sLetDoc, _isu,null,null);
				}
				else
				{
					oInfoDem = ejbFachadaDem.consultarPrestacionesRemota(_sTipDoc, _sNumDoc, _sLetDoc, _isu, _modulo,_proceso);
				}





				// A null result makes getErrores throw NullPointerException. The catch below turns
				// that into the general error code.
				ArrayList aErr = (ArrayList)oInfoDem.getErrores();
				if (aErr!=null && !aErr.isEmpty()) {

					myLog.warn("Errores en consultarPrestacionesRemota"+aErr);
					myLog.warn("...que se devuelve de la demanda? "+oInfoDem);
					// A result carrying errors is still returned, so callers have to inspect its
					// error list as well as "ERROR".
					hmDatos.put("infoDem",oInfoDem);

				} else {
					if(myLog.isDebugEnabled()) myLog.debug("Datos de prestaciones"+oInfoDem);
					hmDatos.put("infoDem",oInfoDem);
				}

			} else {

				// Inbound calls never reach this branch, because inscritaCA stays true for them.
				if(bOutBound){
					aErrores.add("ERDEM0077");
				}
				myLog.warn("Error en consultarDatosPrestacions"+oInfoError);

			}

		}catch (Exception e) {
			myLog.error("consultarDatosPrestaciones(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, InfoDem _oInfoDem, String _sTipDoc, String _sNumDoc, String _sLetDoc, String _modulo, String _proceso). Excepción.\n"
					+ " _oInfoDem:"+_oInfoDem+"\n"
					+ " _sTipDoc:"+_sTipDoc+"\n"
					+ " _sNumDoc:"+_sNumDoc+"\n"
					+ " _sLetDoc:"+_sLetDoc+"\n"
					+ " _modulo:"+_modulo+"\n"
					+ " _proceso:"+_proceso
					,e);

			// Outbound callers receive an error code, and inbound callers receive a plain text
			// message.
			if(bOutBound){
				aErrores.add("ERDEM0002");
			}else{
				aErrores.add("ERROR GENERAL DATOS");
			}
			hmDatos.put("infoDem",null);
		} finally {
			// Runs on success and on failure, so the facade obtained above is always released.
			if (ejbFachadaDem != null) ejbFachadaDem.remove();
		}



		hmDatos.put("ERROR", aErrores);

		return hmDatos;

	}//consultarDatosPrestaciones

	/**
	 * Sets the interviewer to the session user's id only when the demand state is "C"
	 * (case-insensitive). A null or other state leaves the demand untouched. The same object is
	 * modified and returned.
	 */
	public InfoDem actualizarEntrevistador (InfoDem infoDem,InterfaceSesionUsuario oSesionUsuario)throws Exception{
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: actualizarEntrevistador");

		String estDem=(String)infoDem.get("CAM_DEM_EST_DEM");
		String usuario=oSesionUsuario.getIdUsuario();
		if(estDem!=null && estDem.equalsIgnoreCase("C")){
			infoDem.put("CAM_DEM_IDE_ENT", usuario);
		}

		if (myLog.isDebugEnabled()) myLog.debug("Fin: actualizarEntrevistador");

		return infoDem;
	}


	/**
	 * Mirror of actualizarEstadoInscrita. A demand outside special groups "10" and "17" becomes
	 * "C", one inside either becomes "I". The conditions are exact opposites, so exactly one of
	 * the two methods changes the state.
	 */
	public InfoDem actualizarEstadoCompleta (InterfaceSesionUsuario oSesionUsuario,InfoDem infoDem) throws Exception{
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: actualizarEstadoCompleta");

		ArrayList colEsp =(ArrayList)infoDem.getColectivosEspeciales();
		if(myLog.isDebugEnabled()) myLog.debug("colEsp"+colEsp);

		String entGes =oSesionUsuario.getIdEntidadGestora();
		if(myLog.isDebugEnabled()) myLog.debug("entGes:" +entGes) ;
		// The state date and managing entity are stamped only when the state is actually set.
		Fecha fechaSistema = new Fecha();
		//si los colectivos especiales no contiene el colectivo 10 y  no contiene el colectivo 17
		if(!UtilesInfo.contieneValor(colEsp, "10", "CAM_DEM_COD_COL_ESP")
				&& !UtilesInfo.contieneValor(colEsp, "17", "CAM_DEM_COD_COL_ESP")){
			if(myLog.isDebugEnabled()) myLog.debug("La demanda no pertenece al colectivo especial 'Demandante de otros servicios' ni 'Demandante servicios previos'");
			infoDem.put("CAM_DEM_EST_DEM", "C");
			infoDem.put("CAM_DEM_ID_ENT_GES_EST", entGes);
			infoDem.put("CAM_DEM_FEC_EST", fechaSistema.fechaAString());
		}

		if (myLog.isDebugEnabled()) myLog.debug("Fin: actualizarEstadoCompleta");

		return infoDem;
	}


	public InfoDem actualizarEstadoInscrita(InterfaceSesionUsuario oSesionUsuario, InfoDem infoDem) throws Exception{
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: actualizarEstadoInscrita");

		ArrayList colEsp =(ArrayList)infoDem.getColectivosEspeciales();
		if(myLog.isDebugEnabled()) myLog.debug("colEsp"+colEsp);

		String entGes =oSesionUsuario.getIdEntidadGestora();
		if(myLog.isDebugEnabled()) myLog.debug("entGes:" +entGes) ;
		Fecha fechaSistema = new Fecha();

		if(UtilesInfo.contieneValor(colEsp, "10", "CAM_DEM_COD_COL_ESP") ||
				UtilesInfo.contieneValor(colEsp, "17", "CAM_DEM_COD_COL_ESP")){
			if(myLog.isDebugEnabled()) myLog.debug("La demanda pertenece al colectivo especial 'Demandante de otros servicios' o 'Demandante servicios previos empleo'");
			infoDem.put("CAM_DEM_EST_DEM", "I");
			infoDem.put("CAM_DEM_ID_ENT_GES_EST", entGes);
			infoDem.put("CAM_DEM_FEC_EST", fechaSistema.fechaAString());
		}

		if (myLog.isDebugEnabled()) myLog.debug("Fin: actualizarEstadoInscrita");

		return infoDem;
	}


	/**
	 * Si hay algún cambio en los epígrafes del curriculum se debe actualizar la fecha de modificación curricular (CAM_DEM_FEC_MOD_CUR) y la entidad gestora
	 * (CAM_DEM_ID_ENT_GES_MOD).
	 */
	public InfoDem actualizarUltimaModificacionCurricular (InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoDem infoDemAnt, InfoDem infoDem) throws Exception{
		if (myLog.isDebugEnabled()) myLog.debug("Inicio: actualizarUltimaModificacionCurricular ");

		Fecha fechaSistema = new Fecha();
		new UtilesDem();

		// The curricular modification stamp applies only to demands registered in the CA.
		// Otherwise infoDem comes back unchanged.
		boolean insCA = UtilesDem.esDemandaInscritaEnCA(infoDem, oSesionUsuario);

		if(insCA){

			ArrayList aOcuAnt = (ArrayList)infoDemAnt.getOcupacionesSolicitadas();
			ArrayList aOcu = (ArrayList)infoDem.getOcupacionesSolicitadas();

			ArrayList aOcuIns = (ArrayList)UtilesInfo.obtenerInsertados(aOcu);
			ArrayList aOcuBor = (ArrayList)UtilesInfo.obtenerBorrados(aOcu);

			String expOcu = "CAM_DEM_EXP_OCU";
			String nivPro = "CAM_DEM_NIV_PRO";
			String formador = "CAM_DEM_FOR";
			String codOcuPk = "CAM_DEM_COD_OCU";

			boolean bExpOcuMod = UtilesInfo.esCampoModificado(aOcuAnt, aOcu, codOcuPk, expOcu);
			boolean bNivProMod = UtilesInfo.esCampoModificado(aOcuAnt, aOcu, codOcuPk, nivPro);
			boolean bFormadorIns = UtilesInfo.esCampoInsertado(aOcuAnt, formador);
			boolean bFormadorBor = UtilesInfo.esCampoBorrado(aOcuAnt, formador);

			ArrayList aTit = (ArrayList)infoDem.getTitulacion();
			ArrayList aTitIns = (ArrayList)UtilesInfo.obtenerInsertados(aTit);
			ArrayList aTitBor = (ArrayList)UtilesInfo.obtenerBorrados(aTit);


			ArrayList aForCom = (ArrayList)infoDem.getFormacionComplementaria();
			ArrayList aForComIns = (ArrayList)UtilesInfo.obtenerInsertados(aForCom);


			ArrayList aIdiAnt = (ArrayList)infoDemAnt.getIdiomas();
			ArrayList aIdi = (ArrayList)infoDem.getIdiomas();
			String codIdiPk = (String)infoDem.get("CAM_DEM_COD_IDI");
			String nivGlo = "CAM_DEM_NIV_GLO";
			String nivLee = "CAM_DEM_NIV_LEE";
			String nivEsc = "CAM_DEM_NIV_ESC";
			String nivHab = "CAM_DEM_NIV_HAB";

			boolean bNivGloMod = UtilesInfo.esCampoModificado(aIdiAnt, aIdi, codIdiPk, nivGlo);
			boolean bNivLeeMod = UtilesInfo.esCampoModificado(aIdiAnt, aIdi, codIdiPk, nivLee);
			boolean bNivEscMod = UtilesInfo.esCampoModificado(aIdiAnt, aIdi, codIdiPk, nivEsc);
			boolean bNivHabMod = UtilesInfo.esCampoModificado(aIdiAnt, aIdi, codIdiPk, nivHab);

			boolean bIdio = bNivGloMod || bNivLeeMod || bNivEscMod || bNivHabMod;


			ArrayList aExpPro = (ArrayList)infoDem.getExperienciaProfesional();
			ArrayList aExpProIns = (ArrayList)UtilesInfo.obtenerInsertados(aExpPro);


			ArrayList aConInf = (ArrayList)infoDem.getConocimientosInformaticos();
			ArrayList aConInfIns = (ArrayList)UtilesInfo.obtenerInsertados(aConInf);


			ArrayList aConEsp = (ArrayList)infoDem.getConocimientosEspecificos();
			ArrayList aConEspIns = (ArrayList)UtilesInfo.obtenerInsertados(aConEsp);


			ArrayList aAmbResAnt = (ArrayList)infoDemAnt.getAmbitoRestringido();
			ArrayList aAmbRes = (ArrayList)infoDem.getAmbitoRestringido();
			String codAmbResPk = "CAM_PK_AGR_DEM_AMB_RES";
			String pais = "CAM_DEM_PAI_ABR";
			String ccaa = "CAM_DEM_COM_ABR";
			String provi = "CAM_DEM_PRO_ABR";
			String isla = "CAM_DEM_ISL_ABR";
			String entSup = "CAM_DEM_ENT_SUP_ABR";
			String muni = "CAM_DEM_MUN_ABR";
			String local = "CAM_DEM_LOC_ABR";
			String codPos = "CAM_DEM_CPS_ABR";

			//Si han cambiado algunos de los campos del ámbito restringido: modificado, insertado o borrado
			boolean bpaisMod = UtilesInfo.esCampoModificado(aAmbResAnt, aAmbRes, codAmbResPk, pais);
			boolean bpaisIns = UtilesInfo.esCampoInsertado(aAmbResAnt, pais);
			boolean bpaisBor = UtilesInfo.esCampoBorrado(aAmbResAnt, pais);

			boolean bCcaaMod = UtilesInfo.esCampoModificado(aAmbResAnt, aAmbRes, codAmbResPk, ccaa);
			boolean bCcaaIns = UtilesInfo.esCampoInsertado(aAmbResAnt, ccaa);
			boolean bCcaaBor = UtilesInfo.esCampoBorrado(aAmbResAnt, ccaa);

			boolean bProviMod = UtilesInfo.esCampoModificado(aAmbResAnt, aAmbRes, codAmbResPk, provi);
			boolean bProviIns = UtilesInfo.esCampoInsertado(aAmbResAnt, provi);
			boolean bProviBor = UtilesInfo.esCampoBorrado(aAmbResAnt, provi);

			boolean bIslaMod = UtilesInfo.esCampoModificado(aAmbResAnt, aAmbRes, codAmbResPk, isla);
			boolean bIslaIns = UtilesInfo.esCampoInsertado(aAmbResAnt, isla);
			boolean bIslaBor = UtilesInfo.esCampoBorrado(aAmbResAnt, isla);

			boolean bEntSupMod = UtilesInfo.esCampoModificado(aAmbResAnt, aAmbRes, codAmbResPk, entSup);
			boolean bEntSupIns = UtilesInfo.esCampoInsertado(aAmbResAnt, entSup);
			boolean bEntSupBor = UtilesInfo.esCampoBorrado(aAmbResAnt, entSup);

			boolean bMuniMod = UtilesInfo.esCampoModificado(aAmbResAnt, aAmbRes, codAmbResPk, muni);
			boolean bMuniIns = UtilesInfo.esCampoInsertado(aAmbResAnt, muni);
			boolean bMuniBor = UtilesInfo.esCampoBorrado(aAmbResAnt, muni);

			boolean bLocalMod = UtilesInfo.esCampoModificado(aAmbResAnt, aAmbRes, codAmbResPk, local);
			boolean bLocalIns = UtilesInfo.esCampoInsertado(aAmbResAnt, local);
			boolean bLocalBor = UtilesInfo.esCampoBorrado(aAmbResAnt, local);

			boolean bCodPosMod = UtilesInfo.esCampoModificado(aAmbResAnt, aAmbRes, codAmbResPk, codPos);
			boolean bCodPosIns = UtilesInfo.esCampoInsertado(aAmbResAnt, codPos);
			boolean bCodPosBor = UtilesInfo.esCampoBorrado(aAmbResAnt, codPos);

			boolean bAmbRes =
				bpaisMod || bpaisIns || bpaisBor ||
				bCcaaMod || bCcaaIns || bCcaaBor ||
				bProviMod || bProviIns || bProviBor ||
				bIslaMod || bIslaIns || bIslaBor ||
				bEntSupMod || bEntSupIns || bEntSupBor ||
				bMuniMod || bMuniIns || bMuniBor ||
				bLocalMod || bLocalIns || bLocalBor ||
				bCodPosMod || bCodPosIns || bCodPosBor;


			ArrayList aDis = (ArrayList)infoDem.getDiscapacidad();
			ArrayList aDisIns = (ArrayList)UtilesInfo.obtenerInsertados(aDis);
			ArrayList aDisBor = (ArrayList)UtilesInfo.obtenerBorrados(aDis);


			ArrayList aRie = (ArrayList)infoDem.getRiesgos();
			ArrayList aRieIns = (ArrayList)UtilesInfo.obtenerInsertados(aRie);
			ArrayList aRieBor = (ArrayList)UtilesInfo.obtenerBorrados(aRie);

			ArrayList aRieMod = (ArrayList)UtilesInfo.obtenerModificados(aRie);

			String usua = oSesionUsuario.getIdEntidadGestora();
			// Null values count as "" and comparisons ignore case. Previous null against current
			// "" is therefore no change, and "a" against "A" is no change either.
			String nivFormInterm = null!=infoDem.get("CAM_DEM_NIV_FOR_INT") ? (String)infoDem.get("CAM_DEM_NIV_FOR_INT") : "";
			String nivFormIntermAnt = null!=infoDemAnt.get("CAM_DEM_NIV_FOR_INT") ? (String)infoDemAnt.get("CAM_DEM_NIV_FOR_INT") : "";
			boolean nivelFormInter = !nivFormInterm.equalsIgnoreCase(nivFormIntermAnt);

			String jorTrabSolicitada=null!=infoDem.get("CAM_DEM_JOR_SOL")?(String) infoDem.get("CAM_DEM_JOR_SOL"):"";
			String jorTrabSolicitadaAnt=null!=infoDemAnt.get("CAM_DEM_JOR_SOL")?(String) infoDemAnt.get("CAM_DEM_JOR_SOL"):"";
			boolean jorTrabajoSolicitada = !jorTrabSolicitada.equalsIgnoreCase(jorTrabSolicitadaAnt);

			String periodoTiempo=null!=infoDem.get("CAM_DEM_PER_TIE_TP")?(String) infoDem.get("CAM_DEM_PER_TIE_TP"):"";
			String periodoTiempoAnt=null!=infoDemAnt.get("CAM_DEM_PER_TIE_TP")?(String) infoDemAnt.get("CAM_DEM_PER_TIE_TP"):"";
			boolean perTiempo = !periodoTiempo.equalsIgnoreCase(periodoTiempoAnt);

			String numHoras = null!=infoDem.get("CAM_DEM_NUM_HOR_TP")?(String) infoDem.get("CAM_DEM_NUM_HOR_TP"):"";
			String numHorasAnt = null!=infoDemAnt.get("CAM_DEM_NUM_HOR_TP")?(String) infoDemAnt.get("CAM_DEM_NUM_HOR_TP"):"";
			boolean numeroHoras = !numHoras.equalsIgnoreCase(numHorasAnt);

			String fechaInicioDisp = null!=infoDem.get("CAM_DEM_FEC_INI_DIS")?(String)infoDem.get("CAM_DEM_FEC_INI_DIS") :"";
			String fechaInicioDispAnt = null!=infoDemAnt.get("CAM_DEM_FEC_INI_DIS")?(String)infoDemAnt.get("CAM_DEM_FEC_INI_DIS") :"";
			boolean fechaIniDisp = !fechaInicioDisp.equalsIgnoreCase(fechaInicioDispAnt);

			String fechaFinDisp = null!=infoDem.get("CAM_DEM_FEC_FIN_DIS")? (String)infoDem.get("CAM_DEM_FEC_FIN_DIS"):"";
			String fechaFinDispAnt = null!=infoDemAnt.get("CAM_DEM_FEC_FIN_DIS")? (String)infoDemAnt.get("CAM_DEM_FEC_FIN_DIS"):"";
			boolean fechaFinDisponibilidad = !fechaFinDisp.equalsIgnoreCase(fechaFinDispAnt);

			// Evaluated on every call, even when another section has already changed.
			boolean calculQ = isActualitzablePerCalculQ(oInfoProceso, oSesionUsuario, infoDemAnt, infoDem);

			String nivellRiscos = null!=infoDem.get("CAM_DEM_NIV_RIE")?(String)infoDem.get("CAM_DEM_NIV_RIE") :"";
			String nivellRiscosAnt = null!=infoDemAnt.get("CAM_DEM_NIV_RIE")?(String)infoDemAnt.get("CAM_DEM_NIV_RIE") :"";
			boolean bNiveRiscos = !nivellRiscos.equalsIgnoreCase(nivellRiscosAnt);

			String ambRecFeina = null!=infoDem.get("CAM_DEM_AMB_BUS_EMP_NUE")?(String)infoDem.get("CAM_DEM_AMB_BUS_EMP_NUE") :"";
			String ambRecFeinaAnt = null!=infoDemAnt.get("CAM_DEM_AMB_BUS_EMP_NUE")?(String)infoDemAnt.get("CAM_DEM_AMB_BUS_EMP_NUE") :"";
			boolean bAmbitRecFeina = !ambRecFeina.equalsIgnoreCase(ambRecFeinaAnt);

			// Any single change is enough: an inserted or deleted row, a modified tracked field,
			// or a differing scalar field. With the previous record identical and empty insert,
			// delete and modify lists, nothing is stamped.
			if(aOcuIns.size()>0 || aOcuBor.size()>0 || bExpOcuMod || bNivProMod || bFormadorIns || bFormadorBor ||
				aTitIns.size()>0 || aTitBor.size()>0 ||
				aForComIns.size()>0 || bIdio || aExpProIns.size()>0 || aConInfIns.size()>0 || aConEspIns.size()>0 ||
				bAmbRes || aDisIns.size()>0 || aDisBor.size()>0 || aRieIns.size()>0 || aRieMod.size()>0 ||
				aRieBor.size()>0 || nivelFormInter || jorTrabajoSolicitada || perTiempo || numeroHoras || fechaIniDisp ||
				fechaFinDisponibilidad || calculQ || bNiveRiscos || bAmbitRecFeina) {

				// The modification is attributed to the session's managing entity, not to the user
				// id.
				infoDem.put("CAM_DEM_FEC_MOD_CUR", fechaSistema.fechaAString());
				infoDem.put("CAM_DEM_ID_ENT_GES_MOD", usua);
			}
		}

		if (myLog.isDebugEnabled()) myLog.debug("Fin: actualizarUltimaModificacionCurricular ");
		return infoDem;
	}






}

package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import javax.ejb.SessionContext;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoError;
import net.obj.InfoMantRegFact;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.adm.accesoDatos.mantRegFact.SiRegFact;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Server-side helpers for demand records. They compute unemployment and E.R.E. periods, change
 * administrative situation when special collectives are added or removed, and register billing.
 */
public class UtilesServidorDem {

	static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

	/**
	 * Builds the E.R.E. periods from the dated markers in trIntervalos. Each period is clipped to
	 * oFecIni at the start, and an open period is closed at oFecFin. The result is ordered by
	 * start and end day.
	 */
	private ArrayList obtenerIntervalosDesempleoERE(TreeMap trIntervalos,
			Fecha oFecIni, Fecha oFecFin) throws Exception {
		if (myLog.isDebugEnabled())
			myLog.debug("obtenerIntervalosDesempleoERE");
		ArrayList aIntervalosERE = new ArrayList();
		int suma = 0;
		HashMap hIntervalos = new HashMap();
		Fecha oFecTmp = null;
		boolean existeFecIni = false;
		String clave = null;
		HashMap hHistResTmp = null;
		Fecha oFec = null;
		String sTipo = null;
		TreeMap trIntervalosOrd = null;
		HashMap hIntTmp = null;
		Fecha fecIni = null;
		Fecha fecFin = null;
		String fecIniPerAux = null;
		Fecha fecIniPerAuxF = null;

		existeFecIni = false;
		Iterator iteratorERE = trIntervalos.keySet().iterator();
		while (iteratorERE.hasNext()) {
			clave = (String) iteratorERE.next();
			if (myLog.isDebugEnabled())
				myLog.debug("*** Clave *** --> " + clave);
			hHistResTmp = (HashMap) trIntervalos.get(clave);
			if (myLog.isDebugEnabled())
				myLog.debug("Datos" + hHistResTmp);
			oFec = (Fecha) hHistResTmp.get("fecha");
			sTipo = (String) hHistResTmp.get("tipo");
			// Si existe fecha de inicio significa que estamos en un periodo de
			// ERE
			// y buscaremos la fecha de fin de periodo
			if (existeFecIni) {
				// Se obtiene la fecha de fin periodo
				if (sTipo.equals("ERE_FIN")) {
					// The period is closed even when its end falls before oFecIni. In that case it
					// is dropped rather than stored.
					existeFecIni = false;
					// Si la fecha de fin de periodo de ERE se encuentra dentro
					// del periodo de desempleo se grabara ese intervalo.
					if ((oFec != null) && (oFec.comparaFechas(oFecIni, false) >= 0)) {
						hIntervalos.put("CAM_DEM_FEC_FIN_PER_DES",
								oFec.toString());
						hIntervalos.put("CAM_DEM_TIP_PER",
								"E.R.E.");
						hIntervalos.put("CAM_DEM_TIE_DES",
								Integer.toString(suma).toString());
						hIntervalos.put("TXT_INS_HIS", "0");
						// hIntervalos is reused for every period, so a deep copy is stored.
						// Otherwise later periods would overwrite entries already in the list.
						aIntervalosERE.add(DeepClone.clone(hIntervalos));
					}
				}
			}
			// Si se trata de una fecha de inicio localizamos la fecha de inicio
			// del desempleo
			else {
				oFecTmp = oFec;
				// A start earlier than oFecIni is moved up to oFecIni, so no stored period begins
				// before it.
				if ((oFecIni != null) && (oFec.comparaFechas(oFecIni, false) < 0)) {
					oFecTmp = oFecIni;
				}
				if (sTipo.equals("ERE_INI")) {
					existeFecIni = true;
					hIntervalos.put("CAM_DEM_FEC_INI_PER_DES",
							oFecTmp.toString());
					hIntervalos.put("CAM_DEM_TIP_PER", sTipo);
				}
			}

		}
		// Si existe fecha de inicio porque existe periodo de ERE sin fecha de
		// fin, se asigna la fecha de fin del
		// ultimo periodo de desempleo como fecha de fin
		if (existeFecIni) {
			fecIniPerAux = (String) hIntervalos
					.get("CAM_DEM_FEC_INI_PER_DES");
			fecIniPerAuxF = new Fecha(fecIniPerAux);
			if ((fecIniPerAuxF != null)
					&& (fecIniPerAuxF.comparaFechas(oFecFin, false) <= 0)) {
				hIntervalos
						.put("CAM_DEM_FEC_FIN_PER_DES", oFecFin.toString());
				hIntervalos.put("CAM_DEM_TIP_PER", "E.R.E.");
				hIntervalos.put("CAM_DEM_TIE_DES",
						(new Integer(suma)).toString());
				hIntervalos.put("TXT_INS_HIS", "0");
				aIntervalosERE.add(DeepClone.clone(hIntervalos));
			}
		}
		// Se ordena el arbol de ERE
		trIntervalosOrd = new TreeMap();
		hIntTmp = null;
		fecIni = null;
		fecFin = null;
		for (int i = 0; i < aIntervalosERE.size(); i++) {
			hIntTmp = (HashMap) aIntervalosERE.get(i);
			fecIni = new Fecha((String) hIntTmp
					.get("CAM_DEM_FEC_INI_PER_DES"));
			// Times are cleared so the key depends only on the day. Two periods with the same
			// start and end day get the same key, and only the last one is kept.
			fecIni.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
			fecFin = new Fecha((String) hIntTmp
					.get("CAM_DEM_FEC_FIN_PER_DES"));
			fecFin.ponerHoraMinutoSegundoMiliseg(0, 0, 0, 0);
			clave = montaClaveTreeMapFecha(fecIni)
					+ montaClaveTreeMapFecha(fecFin);
			trIntervalosOrd.put(clave, DeepClone.clone(hIntTmp));
		}
		// Se monta el ArrayList de intervalos de desempleo
		ArrayList aIntervalosOrdERE = new ArrayList();
		Iterator iteratorOERE = trIntervalosOrd.keySet().iterator();
		while (iteratorOERE.hasNext()) {
			clave = (String) iteratorOERE.next();
			hIntTmp = (HashMap) trIntervalosOrd.get(clave);
			aIntervalosOrdERE.add(hIntTmp);
		}

		aIntervalosERE = new ArrayList(aIntervalosOrdERE);
		if (myLog.isDebugEnabled())
			myLog.debug("Los intervalos de ERE (ordenados) son"
					+ aIntervalosERE);

		return aIntervalosERE;
	}

	/**
	 * Returns a list holding only the last element of aInt, not a copy of it. The list is empty
	 * when aInt is null or empty.
	 */
	private ArrayList obtenerUltimoPeriodo(ArrayList aInt) throws Exception {

		if (myLog.isDebugEnabled())
			myLog.debug("obtenerUltimoPeriodo");
		ArrayList aIntervalosUlt = new ArrayList();
		int ultimoPer = -1;

		if (aInt != null)
			ultimoPer = aInt.size() - 1;

		if (ultimoPer >= 0) {
			HashMap hIntTmp = (HashMap) aInt.get(ultimoPer);
			aIntervalosUlt.add(hIntTmp);
		}
		if (myLog.isDebugEnabled())
			myLog.debug("Ultimo periodo de desempleo" + aIntervalosUlt);
		return aIntervalosUlt;
	}

	/**
	 * Keeps only periods whose type is present and not "E.R.E.", formatted for the report.
	 */
	private ArrayList obtenerIntervalosDesempleoInforme(ArrayList aInt,
			Fecha oFecFin) throws Exception {
		if (myLog.isDebugEnabled())
			myLog.debug("obtenerIntervalosDesempleoInforme");
		ArrayList aIntervalosInf = new ArrayList();
		HashMap hIntTmp = null;
		String tipoPer = null;
		Fecha fecIni = null;
		Fecha fecFin = null;

		for (int i = 0; i < aInt.size(); i++) {
			hIntTmp = (HashMap) aInt.get(i);
			tipoPer = (String) hIntTmp.get("CAM_DEM_TIP_PER");
			if ((tipoPer != null) && (!tipoPer.equals("E.R.E."))) {
				// The maps from aInt are changed in place and returned as the same objects. After
				// this call the caller's list holds an empty type and short-format dates for every
				// non-E.R.E. period.
				hIntTmp.put("CAM_DEM_TIP_PER", "");
				fecIni = new Fecha((String) hIntTmp
						.get("CAM_DEM_FEC_INI_PER_DES"));
				fecFin = new Fecha((String) hIntTmp
						.get("CAM_DEM_FEC_FIN_PER_DES"));
				//La fecha de fin es posterior a la de Calculo
				if((null!=oFecFin) && (null!=fecFin) && (fecFin.comparaFechas(oFecFin)>0))fecFin=oFecFin;
				hIntTmp.put("CAM_DEM_FEC_INI_PER_DES", fecIni
						.getFechaCorta());
				hIntTmp.put("CAM_DEM_FEC_FIN_PER_DES", fecFin
						.getFechaCorta());
				aIntervalosInf.add(hIntTmp);
			}
		}
		if (myLog.isDebugEnabled())
			myLog.debug("Los intervalos de periodos de desempleo para el informe son"
					+ aIntervalosInf);
		return aIntervalosInf;
	}

	/**
	 * Sums unemployment days over non-E.R.E. periods, capping each end at oFecFin. Any exception
	 * is logged with the input and rethrown.
	 */
	private int obtenerTiempoDesempleo(ArrayList aIntervalos, Fecha oFecFin)
			throws Exception {
		if (myLog.isDebugEnabled())
			myLog.debug("obtenerTiempoDesempleo");
		int tiempoDes = 0;

		try {
			HashMap hIntTmp = null;
			Fecha fecIni = null;
			Fecha fecFin = null;
			String tipoPer = null;
			Fecha fecFinAnt = null;

			for (int i = 0; i < aIntervalos.size(); i++) {
				hIntTmp = (HashMap) aIntervalos.get(i);
				if (myLog.isDebugEnabled())
					myLog.debug("hIntTmp" + hIntTmp);
				tipoPer = (String) hIntTmp.get("CAM_DEM_TIP_PER");
				if (myLog.isDebugEnabled())
					myLog.debug("tipoPer:" + tipoPer);
				if ((tipoPer != null) && (!tipoPer.equals("E.R.E."))) {
					fecIni = new Fecha((String) hIntTmp
							.get("CAM_DEM_FEC_INI_PER_DES"));
					if (myLog.isDebugEnabled())
						myLog.debug("fecIni" + fecIni);
					fecFin = new Fecha((String) hIntTmp
							.get("CAM_DEM_FEC_FIN_PER_DES"));
					//La fecha de fin es posterior a la de Calculo
					if((null!=oFecFin) && (null!=fecFin) && (fecFin.comparaFechas(oFecFin)>0))fecFin=oFecFin;		
					if (myLog.isDebugEnabled())
						myLog.debug("fecFin" + fecFin);
					// El tiempo de desempleo es la suma de los dias de desempleo
					if (fecIni != null && fecFin != null) {
						if ((fecIni.comparaFechas(fecFin, false)) == 0)
							tiempoDes++;
						else
							tiempoDes += (fecFin.diferenciaDias(fecIni)) + 1;
					}
					// If this period starts on the day the previous counted one ended, that day
					// was already counted once. For example, 1–10 then 10–15 gives 10 + 6 − 1 =
					// 15. Only a shared boundary day with the immediately preceding non-E.R.E.
					// period is removed; longer overlaps are counted in full, so the list is
					// expected in date order.
					if ((fecFinAnt != null)
							&& (fecFinAnt.comparaFechas(fecIni, false) == 0)) {
						tiempoDes--;
					}
					fecFinAnt = new Fecha(fecFin.toString());
				}
				if (myLog.isDebugEnabled())
					myLog.debug("Tiempo desempleo actual:" + tiempoDes);
			}
		} catch (Exception e) {
			myLog.error(
					"obtenerTiempoDesempleo(ArrayList aIntervalos). Excepci\u00f3n.\n aIntervalos:"
							+ aIntervalos, e);
			throw e;
		}
		if (myLog.isDebugEnabled())
			myLog.debug("Tiempo desempleo calculado:" + tiempoDes);
		return tiempoDes;
	}


	public HashMap obtParametroRenovacionExcepcional(String codigoTabla ,String valor,String fechaVigencia) {
		return new HashMap();
	}

	public boolean procedeActualizarFechasProximaRenovacion(InterfaceSesionUsuario oSesionUsuario, InfoDem infoDem, HashMap hProxRen)
			throws Exception {

		final String METHOD = "procedeActualizarFechasProximaRenovacion";
		if (myLog.isDebugEnabled()) myLog.debug("Inicio:Funci\u00f3n " + METHOD);

		UtilesDem lUtilesDem = new UtilesDem();
		boolean insCa = lUtilesDem.esDemandaInscritaEnCA(infoDem, oSesionUsuario);
		boolean procedeActualizar = false;

		ArrayList aProxRen = (ArrayList) infoDem.getProximaRenovacion();
		String perRen = (String) hProxRen.get("PER_RENOV");
		String ultPerRenCal = (String) infoDem.get("CAM_DEM_ULT_PER_REN_CAL");

		// si la demanda esta inscrita en CA
		if (insCa) {

			// si es la primera vez que se calcula la renovaci\u00f3n para
			// esta demanda
			if ((aProxRen.size() == 1)
			// o si no es la primera vez y el per\u00edodo de renovaci\u00f3n
			// calculado
			// es distinto al \u00faltimo per\u00edodo de renovaci\u00f3n
			// calculado anteriormente
			 || !perRen.equalsIgnoreCase(ultPerRenCal)
			// o si es la segunda o posterior vez que se calcula la
			// renovaci\u00f3n
			// para esta demanda y el per\u00edodo de renovaci\u00f3n
			// calculado
			// es el mismo que el \u00faltimo calculado anteriormente.
			 || (aProxRen.size() > 1 && perRen.equalsIgnoreCase(ultPerRenCal)))

				procedeActualizar = true;
		}

		if (myLog.isDebugEnabled()) myLog.debug("Fin:Funci\u00f3n " + METHOD);
		return procedeActualizar;
	}

	public int pasoADemandanteDeEmpleo(InterfaceInfoProceso oInfoProceso,
			InterfaceSesionUsuario oSesionUsuario, SessionContext oSessionContext, InfoDem infoDemAnt, InfoDem infoDem) throws Exception {
		final String METHOD = "pasoADemandanteDeEmpleo";
		if (myLog.isDebugEnabled())
			myLog.debug("Funcion:Inicio " + METHOD);
		
		Fecha fechaSistema = new Fecha();
		ArrayList aColEsp  = (ArrayList) infoDem.getColectivosEspeciales();
		// Only collectives marked as deleted are checked here. The insertion cases are handled by
		// the two methods below.
		ArrayList aColEspBor = (ArrayList) UtilesInfo.obtenerBorrados(aColEsp);
		String codColEsp = (String) infoDem.get("CAM_DEM_COD_COL_ESP");
		
	    // Si en los colectivos especiales vigentes se ha borrado un colectivo cuyo c\u00f3digo sea el 10:
    	// - Cambio en la situaci\u00f3n administrativa de la demanda a "A" con causa 708
		boolean bColEspBor = UtilesInfo.contieneValor(aColEspBor, "10", codColEsp);
		
		int camSitAdm = 0;
		String codUag = oSesionUsuario.getCodigoUAGEntidadGestora();
		String entGes = oSesionUsuario.getIdEntidadGestora();
		if (bColEspBor) {
			// These fields are set on infoDem before cambiarSituacionAdministrativa is called, so
			// that call works with the new situation "A" / cause 708.
			infoDem.put("CAM_DEM_COD_SIT_ACT", "A");
			infoDem.put("CAM_DEM_CAU_SIT_ACT", "708");
			infoDem.put("CAM_DEM_FEC_REA_CAU_SAD",fechaSistema.fechaAString());
			infoDem.put("CAM_DEM_FEC_FIN_SUS", "");
			infoDem.put("CAM_DEM_UAG_CAP_SIT", codUag);
        	infoDem.put("CAM_DEM_ENT_GES_CAP_SIT", entGes);	
			
			camSitAdm = cambiarSituacionAdministrativa(oInfoProceso, oSesionUsuario, oSessionContext, infoDemAnt, infoDem);	
			if (camSitAdm != 0) {
				myLog.warn("Se ha producido un error");
			}

		}
		
        // Si en los colectivos especiales vigentes se ha borrado un colectivo cuyo c\u00f3digo sea el 17:
    	// - Cambio en la situaci\u00f3n administrativa de la demanda a "A" con causa 708
		bColEspBor = UtilesInfo.contieneValor(aColEspBor, "17", codColEsp);
		
		// This reset means the returned code reflects only the check for code 17. A non-zero
		// result from the code 10 change is only logged.
		camSitAdm = 0; 
		if (bColEspBor) {
			infoDem.put("CAM_DEM_COD_SIT_ACT", "A");
			infoDem.put("CAM_DEM_CAU_SIT_ACT", "708");
			infoDem.put("CAM_DEM_FEC_REA_CAU_SAD",fechaSistema.fechaAString());
			infoDem.put("CAM_DEM_FEC_FIN_SUS", "");
			infoDem.put("CAM_DEM_UAG_CAP_SIT", codUag);
        	infoDem.put("CAM_DEM_ENT_GES_CAP_SIT", entGes);

			camSitAdm = cambiarSituacionAdministrativa(oInfoProceso, oSesionUsuario, oSessionContext, infoDemAnt, infoDem);	
			if (camSitAdm != 0) {
				myLog.warn("Se ha producido un error");
			}
		}
		
		
		if (myLog.isDebugEnabled())
			myLog.debug("Funcion:Inicio "+ METHOD);	
		
		return camSitAdm; 
	}
	
	public int pasoADemandanteOtrosServicios(InterfaceInfoProceso oInfoProceso,
			InterfaceSesionUsuario oSesionUsuario, SessionContext oSessionContext, InfoDem infoDemAnt, InfoDem infoDem) throws Exception {
		final String METHOD = "pasoADemandanteOtrosServicios";
		if (myLog.isDebugEnabled())
			myLog.debug("Funcion:Inicio "+ METHOD);
		
		ArrayList aColEsp = (ArrayList) infoDem.getColectivosEspeciales();
		// Inserted code 10 leads to cause 709. Inserted code 17 is handled in
		// pasoADemandanteServiciosPrevios with cause 710.
		ArrayList aColEspIns = (ArrayList) UtilesInfo.obtenerInsertados(aColEsp);
		String codColEsp = (String) infoDem.get("CAM_DEM_COD_COL_ESP");
		
		// Si en los colectivos especiales vigentes se ha insertado un colectivo cuyo c\u00f3digo sea el 10:
    	// - Cambiar la situaci\u00f3n administrativa de la demanda a "A" con causa 709
        boolean bColEspIns = UtilesInfo.contieneValor(aColEspIns, "10", codColEsp);
        int camSitAdm = 0;  
        String uagCod = oSesionUsuario.getCodigoUAGEntidadGestora();
        String entGes = oSesionUsuario.getIdEntidadGestora();
        
        Fecha fechaSistema = new Fecha();
   
        
        
        if (bColEspIns) {
        	infoDem.put("CAM_DEM_COD_SIT_ACT", "A");
			infoDem.put("CAM_DEM_CAU_SIT_ACT", "709");
			infoDem.put("CAM_DEM_FEC_REA_CAU_SAD",fechaSistema.fechaAString());
			infoDem.put("CAM_DEM_FEC_FIN_SUS", "");
			infoDem.put("CAM_DEM_UAG_CAP_SIT", uagCod);
        	infoDem.put("CAM_DEM_ENT_GES_CAP_SIT", entGes);

			camSitAdm = cambiarSituacionAdministrativa(oInfoProceso, oSesionUsuario, oSessionContext, infoDemAnt, infoDem);
			if (camSitAdm != 0) {
				myLog.warn("Se ha producido un error");
			}

		}
        

		if (myLog.isDebugEnabled())
			myLog.debug("Funcion:Inicio "+ METHOD);
		return camSitAdm;
	}
	
	public int pasoADemandanteServiciosPrevios(InterfaceInfoProceso oInfoProceso,
			InterfaceSesionUsuario oSesionUsuario, SessionContext oSessionContext,InfoDem infoDemAnt, InfoDem infoDem) throws Exception {
		final String METHOD = "pasoADemandanteServiciosPrevios";
		if (myLog.isDebugEnabled())
			myLog.debug("Funcion:Inicio "+ METHOD);
		
		ArrayList aColEsp = (ArrayList) infoDem.getColectivosEspeciales();
		ArrayList aColEspIns = (ArrayList) UtilesInfo.obtenerInsertados(aColEsp);
		String codColEsp = (String) infoDem.get("CAM_DEM_COD_COL_ESP");
		
        // Si en los colectivos especiales vigentes se ha insertado un colectivo cuyo c\u00f3digo sea el 17:
        // - Cambiar la situaci\u00f3n administrativa de la demanda a "A" con causa 710
        boolean bColEspIns = UtilesInfo.contieneValor(aColEspIns, "17", codColEsp); 
        int camSitAdm = 0;
        String uagCod = oSesionUsuario.getCodigoUAGEntidadGestora();
        String entGes = oSesionUsuario.getIdEntidadGestora();
        Fecha fechaSistema = new Fecha();
        
        
        
        if (bColEspIns) {
        	infoDem.put("CAM_DEM_COD_SIT_ACT", "A");
			infoDem.put("CAM_DEM_CAU_SIT_ACT", "710");
			infoDem.put("CAM_DEM_FEC_REA_CAU_SAD",fechaSistema.fechaAString());
			infoDem.put("CAM_DEM_FEC_FIN_SUS", "");
			infoDem.put("CAM_DEM_UAG_CAP_SIT", uagCod);
        	infoDem.put("CAM_DEM_ENT_GES_CAP_SIT", entGes);

        	camSitAdm = cambiarSituacionAdministrativa(oInfoProceso, oSesionUsuario, oSessionContext, infoDemAnt, infoDem);
			if (camSitAdm != 0) {
				myLog.warn("Se ha producido un error");
			}
		}

		if (myLog.isDebugEnabled())
			myLog.debug("Funcion:Inicio "+ METHOD);
		return camSitAdm;
	}

	public InfoMantRegFact registrarFacturacion(InterfaceSesionUsuario m_isu,InterfaceInfoProceso m_iip,InfoDem oInfoDem,InfoPfs oInfoPfs) throws Exception{
		final String METHOD="registrarFacturacion(InterfaceSesionUsuario m_isu, InterfaceInfoProceso m_iip, InfoDem oInfoDem, InfoPfs oInfoPfs)";
		
		Fecha fechaSistema = new Fecha();
		UtilesDem lUtilesDem = new UtilesDem();
		try{
			String sFacDem = m_isu.getValor("FAC_DEM");
			if (myLog.isDebugEnabled())myLog.debug("Tratamiento de Facturacion");
			if (myLog.isDebugEnabled())myLog.debug("Objeto de Intercambio actual"+ oInfoDem);			
			// Returns null without recording an error when FAC_DEM is absent or not "S". The
			// result alone does not tell this case apart from a failed registration.
			if (null==sFacDem || (!sFacDem.equalsIgnoreCase("S")))
				return null; 
			
			InfoMantRegFact oInfoMantRegFact=new InfoMantRegFact();
			SiRegFact	siRegFact=new SiRegFact();
			oInfoMantRegFact.put("ADM_AF_ACC_FAC","300");
			oInfoMantRegFact.put("ADM_AF_FEC_ACC",fechaSistema.fechaAString());
			oInfoMantRegFact.put("ADM_AF_COD_ETG",m_isu.getIdEntidadGestora());
			oInfoMantRegFact.put("ADM_AF_COD_USU",m_isu.getIdUsuario());

			oInfoMantRegFact.put("ADM_AFD_IDE_DEM",oInfoPfs.get("CAM_PFS_COD"));
			// Both the initial and final state are taken from the current CAM_DEM_EST_DEM.
			oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM",oInfoDem.get("CAM_DEM_EST_DEM"));
			oInfoMantRegFact.put("ADM_AFD_EST_FIN_DEM",oInfoDem.get("CAM_DEM_EST_DEM"));

			boolean insCA = lUtilesDem.esDemandaInscritaEnCA(oInfoDem,m_isu);
			
			if (myLog.isDebugEnabled())myLog.debug("Inscripcion CA: " + insCA);
			// The flag is inverted: "N" when the demand is inscribed in CA, "S" otherwise.
			if (insCA){
				oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA","N");    	
			}else{
				oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA","S");
			}
			oInfoMantRegFact=siRegFact.altaRegDemFact(oInfoMantRegFact);
			
			if (myLog.isDebugEnabled())myLog.debug("Informacion de Mantenimiento de Registro de Facturacion"+oInfoMantRegFact);
			if (oInfoMantRegFact==null){
				// Message IRDEM0050 takes its parameters in this order: date, process key, login.
				List list=new ArrayList();
				list.add(fechaSistema.fechaAString());
				list.add(m_iip.getClave());
				list.add(m_isu.getLogin());
				m_iip.getMapaMsgInformativos().addError("IRDEM0050",list);
			}
			return oInfoMantRegFact;			
		}catch(Exception e){
			myLog.error(METHOD+". Excepci\u00f3n.\n oInfoDem:"+oInfoDem+"\n oInfoPfs:"+oInfoPfs, e);
			List list=new ArrayList();
			list.add(fechaSistema.fechaAString());
			list.add(m_iip.getClave());
			list.add(m_isu.getLogin());
			m_iip.getMapaMsgInformativos().addError("IRDEM0050",list);
			return null;
		}
	}
	
	
	public String selladoIntensivo(ArrayList aAccionesControl, boolean bPrevista)throws Exception{    	
		
		String sFechaInicio = null;
		return sFechaInicio;
	}	
	
	public boolean anularCita(InterfaceInfoProceso oInfoProceso,
			InterfaceSesionUsuario oSesionUsuario, Object oSessionContext,InfoDir oInfoDirPantalla)throws Exception {
		HashMap hHashRetorno = anularCita(oInfoProceso, true, oSesionUsuario, oSessionContext,oInfoDirPantalla);
		ArrayList error = (ArrayList) hHashRetorno.get("ERROR");
				   
		   // Errors are copied to the process only when the first entry is non-null.
		   if(error!=null && !error.isEmpty() && (error.get(0)!=null)){
			   if(myLog.isDebugEnabled())myLog.debug("Existen errores: "+error);
		
			   InfoError infoError=(InfoError)oInfoProceso.getMapaMsgErrores();
			   infoError.addError(error);
		   }
		   // RESULTADO must be present as a Boolean; if it is absent, unboxing throws
		   // NullPointerException.
		   return ((Boolean) hHashRetorno.get("RESULTADO")).booleanValue();
	}	
		
}

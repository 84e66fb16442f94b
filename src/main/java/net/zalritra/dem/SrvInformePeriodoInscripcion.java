/*
 * Builds a report of a person's registration periods within a date range taken from the screen,
 * together with the managing entity's address and the name of its responsible person.
 * realizaAccion sends the "CONSULTA" key to procesarInformePeriodoInscripcion, which reads the
 * screen data from the shared process object m_iip. It looks up the person, then either computes
 * the periods through the demand facade or queries them remotely. It writes one result map back
 * into m_iip along with any error messages. calcularDiasPeriodo totals the inclusive days of the
 * resulting intervals, and every method reads or mutates the same m_iip.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoList;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.StringUtils;

import org.apache.log4j.Logger;

public class SrvInformePeriodoInscripcion implements InterfaceAcciones{
	// propiedades
	Logger myLog = Logger.getLogger(this.getClass());

	/**
	 * Carries both the request (key and screen data at index 0) and the response (result data,
	 * error, warning and informative message maps); every path returns this same object.
	 */
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;

	// Constructor
	public SrvInformePeriodoInscripcion(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc)
	{
		// References are stored as given with no checks; a null process object makes realizaAccion
		// fail on its first call.
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
	}

	/**
	 * Dispacha la operación requerida por el cleinte
	 */
	public InterfaceInfoProceso realizaAccion ()
	{
		try{
			// A null key throws here, and the catch below turns that into error ERDEM0002; the
			// same getClave call in the catch would then fail again.
			String accion=m_iip.getClave();

			if(myLog.isDebugEnabled())myLog.debug("Llegar al servidor, llega...");
			// Any key other than "CONSULTA" falls through and returns m_iip untouched, with no
			// message added.
			if(accion.equals("CONSULTA")){
				return procesarInformePeriodoInscripcion ();
			}
		}catch(Exception e){
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave(),e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}
	/**
	 * Método que obtiene los datos del informe de períodos de inscripción
	 * de la persona indicada en el rango de fechas de pantalla
	 */
	private InterfaceInfoProceso procesarInformePeriodoInscripcion () throws Exception{
		boolean bRetorno=true;
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		ConsultasPfs consultaPfs = new ConsultasPfs();
		InfoDem oInfoDemDatos = null;
		EJBFachadaDemanda ejbFachadaDem = null;
		UtilesServidorDem oUtilesServidorDem=null;
		HashMap hDatos= new HashMap();

		// The map is seeded with an empty destination action so that the copy added in the catch
		// block still names module DEM but no action.
		hDatos.put("moduloDest","DEM");
		hDatos.put("accionDest","");

		try{
			// Screen data is expected as a map at index 0 holding the person record under
			// "infoPfs" and the screen fields under "hPantalla"; a missing hPantalla leaves both
			// dates null.
			HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
				if(myLog.isDebugEnabled())myLog.debug("hDatosPantalla"+hDatosPantalla);
			InfoPfs oInfoPfs = (InfoPfs) hDatosPantalla.get("infoPfs");
			HashMap hPantalla= (HashMap) hDatosPantalla.get("hPantalla");
				if(myLog.isDebugEnabled())myLog.debug("hPantalla"+hPantalla);

			String sFechaInicio=null;
			String sFechaFinal=null;

			if (hPantalla!=null){
				sFechaInicio=(String) hPantalla.get("CAM_DEM_FEC_INI_RAN");
				sFechaFinal=(String) hPantalla.get("CAM_DEM_FEC_FIN_RAN");
			}

			boolean ultimoPeriodo = false;

			// The condition reduces to "start date empty", whatever the end date is: start "" with
			// end "31-12-2020" gives true, while any non-empty start gives false.
			if (((sFechaFinal==null||sFechaFinal.equals(""))&&(sFechaInicio==null||sFechaInicio.equals("")))||((sFechaFinal!=null && !sFechaFinal.equals(""))&&(sFechaInicio==null||sFechaInicio.equals("")))){
				ultimoPeriodo = true;
			}

			Fecha oFechaFinal=null;
			Fecha oFechaInicio=null;
			// An end date later than the server date is replaced by today's date, and a missing
			// end date also becomes today.
			if (sFechaFinal!=null && !sFechaFinal.equals("")){
				if(myLog.isDebugEnabled()) myLog.debug("Fecha fin distinto de null");
				oFechaFinal=new Fecha(sFechaFinal);
				Fecha fFechaSistema=new Fecha();
				if(myLog.isDebugEnabled()) myLog.debug("fFechaSistema"+fFechaSistema);
				if(oFechaFinal.comparaFechas(fFechaSistema,false)>0){
					if(myLog.isDebugEnabled()) myLog.debug("Fecha fin > Fecha servidor");
					sFechaFinal=new String(fFechaSistema.fechaAString());
				}
			}else{
				sFechaFinal=new Fecha().fechaAString();
			}
			// The end is re-parsed from the possibly replaced string and set to 23:59 so that a
			// period ending on that day still compares as inside the range.
			oFechaFinal=new Fecha(sFechaFinal);
			oFechaFinal.ponerHoraMinuto(23,59);

			if(myLog.isDebugEnabled()) myLog.debug("oFechaFinal calculada"+oFechaFinal);

			//datos de la entidad
			String idETG = m_isu.getIdEntidadGestora();

			if(myLog.isDebugEnabled())myLog.debug("id ETG : " + idETG);

			// Address data for the session's managing entity; the three name parts below are added
			// to this same map under the CAM_SEG_EGR_* keys.
			Entidades entidad = new Entidades();
			// SE OBTIENE INFORMACION DE LA ENTIDAD
			HashMap infoEntidad = entidad.obtenerDireccionEG(idETG);

			// Each of the three lookups on API_ENTI_GEST_RESP_INT, filtered by ETG_ID, returns a
			// map keyed by entity id holding one column: name, first surname or second surname.
			InterfaceTV oIntTV=m_iip.getInterfaceTV();

			//Obtener el nombre del responsable de la entidad gestora
			HashMap nomRespEG = (HashMap) oIntTV.getElementos(
					"API_ENTI_GEST_RESP_INT", "ETG_ID",
					"EGR_NOM", "ETG_ID="+idETG, null);

			if(myLog.isDebugEnabled())myLog.debug("Nombre del responsable de la EG"+nomRespEG);
			String sNomRespEG = (String) nomRespEG.get(idETG);

			//Obtener el primer apellido del responsable de la entidad gestora
			HashMap ape1RespEG = (HashMap) oIntTV.getElementos(
					"API_ENTI_GEST_RESP_INT", "ETG_ID",
					"EGR_APE_1", "ETG_ID="+idETG, null);

			if(myLog.isDebugEnabled())myLog.debug("Primer apellido del responsable de la EG"+ape1RespEG);
			String sApe1RespEG = (String)ape1RespEG.get(idETG);

			//Obtener el segundo apellido del responsable de la entidad gestora
			HashMap ape2RespEG = (HashMap) oIntTV.getElementos(
					"API_ENTI_GEST_RESP_INT", "ETG_ID",
					"EGR_APE_2", "ETG_ID="+idETG, null);

			if(myLog.isDebugEnabled())myLog.debug("Segundo apellido del responsable de la EG"+ape2RespEG);
			String sApe2RespEG = (String) ape2RespEG.get(idETG);

			if(myLog.isDebugEnabled())myLog.debug("Nombre y apellidos del responsable de la EG:"+sNomRespEG+" "+sApe1RespEG+" "+sApe2RespEG);
			infoEntidad.put("CAM_SEG_EGR_NOM", sNomRespEG);
			infoEntidad.put("CAM_SEG_EGR_APE_1", sApe1RespEG);
			infoEntidad.put("CAM_SEG_EGR_APE_2", sApe2RespEG);

			if(myLog.isDebugEnabled())myLog.debug("infoEntidad"+infoEntidad);
			// Municipality code of the entity, returned separately as "municipEntidad".
			String sMunEnt = (String)infoEntidad.get("CAM_SEG_ETG_MUN_COD");

			if(myLog.isDebugEnabled())myLog.debug("Municipio : " + sMunEnt);
			// Receives "calculo" (total days as a string), "intervalos" (maps with TXT_FEC_INI_INT
			// and TXT_FEC_FIN_INT) and, on some paths, "ultimaSitAdm".
			HashMap hFechas = new HashMap ();


			//recuperamos el info pfs.
			boolean consultarRemoto=false;
			// Any error recorded in m_iip while fetching the person ends processing here, without
			// adding a result map.
			oInfoPfs = consultaPfs.consultaPfs(m_iip,m_isu,oInfoPfs);
				if(myLog.isDebugEnabled())myLog.debug("Despres de Informe Periodo Inscripcio: "+ m_iip);
			if (!m_iip.getMapaMsgErrores().isEmpty()) {
				return m_iip;
			}
			// Only an existing person goes on; otherwise ERPFS0048 is recorded and the result map
			// is built with empty date data.
			if (oInfoPfs!=null && oInfoPfs.getExiste()) {
				if(myLog.isDebugEnabled()) myLog.debug("InfoPfs"+oInfoPfs);
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
				oUtilesServidorDem=new UtilesServidorDem();
				String sSource="";
				if (hPantalla!=null) sSource=(String) hPantalla.get("CAM_DEM_CON_EST_PER");
				// "S" in CAM_DEM_CON_EST_PER forces the remote query. When the system property is
				// "desactiva", ERDEM0048 is recorded, but consultarRemoto is still set.
				if (sSource.equals("S")) {
					//SE FUERZA A QUE SE VAYA A TUXEDO
					// controlamos que en el properties no se indique la desactivación de la
					// conexión con Tuxedo. Si es así, se informa al usuario y se le indica que
					// no se va a poder verificar la demanda o consultar los períodos de
					// inscripción en la CA.
					String conexionTuxedo = System.getProperty("sicas.factoria.dao.tuxedo");
					if(conexionTuxedo.trim().equalsIgnoreCase("desactiva"))
						oInfoError.addError("ERDEM0048");
					consultarRemoto=true;
				}else {
					String sTipDoc=(String) oInfoPfs.get("CAM_PFS_TIP_DOC");
					String sNumDoc=(String) oInfoPfs.get("CAM_PFS_NUM_DOC");
					String sLetDoc=(String) oInfoPfs.get("CAM_PFS_LET_DOC");
					String modulo = "DEM";
					String proceso = "INFORME_PERIODO_INSCRIPCION";
					// Only a TRUE answer makes the local demand state decide the path; FALSE or
					// null goes to the remote query.
					Boolean bEstaInscrita=ejbFachadaDem.estaInscritaCA(sTipDoc, sNumDoc, sLetDoc,m_isu, modulo, proceso);
				if(myLog.isDebugEnabled()) myLog.debug("Esta Inscrita CA"+bEstaInscrita);
					if (bEstaInscrita!=null && bEstaInscrita.equals(Boolean.TRUE)) {
						oInfoDemDatos = ejbFachadaDem.consultarEstado(sTipDoc, sNumDoc, sLetDoc,m_isu, modulo, proceso);
					if(myLog.isDebugEnabled()) myLog.debug("InfoDem"+oInfoDemDatos);
						if (oInfoDemDatos!=null && oInfoDemDatos.getExiste()) {
							// Demand state "N" gives ERDEM0078 and stops. "O" and "T" switch to
							// the remote query. Errors in the demand record give ERDEM0081 only
							// for NO_EXISTE entries, and any other state is computed locally.
							if (oInfoDemDatos.get("CAM_DEM_EST_DEM")!=null && oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")) {
								oInfoError.addError("ERDEM0078");
								bRetorno=false;
							}else if (oInfoDemDatos.get("CAM_DEM_EST_DEM")!=null && oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("O")) {
								//SE FUERZA A QUE SE VAYA A TUXEDO
								// controlamos que en el properties no se indique la desactivación de la
								// conexión con Tuxedo. Si es así, se informa al usuario y se le indica que
								// no se va a poder verificar la demanda o consultar los períodos de
								// inscripción en la CA.
								String conexionTuxedo = System.getProperty("sicas.factoria.dao.tuxedo");
								if(conexionTuxedo.trim().equalsIgnoreCase("desactiva"))
									oInfoError.addError("ERDEM0048");
								consultarRemoto=true;
							}else if (oInfoDemDatos.get("CAM_DEM_EST_DEM")!=null && oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("T")) {
								//SE FUERZA A QUE SE VAYA A TUXEDO
								// controlamos que en el properties no se indique la desactivación de la
								// conexión con Tuxedo. Si es así, se informa al usuario y se le indica que
								// no se va a poder verificar la demanda o consultar los períodos de
								// inscripción en la CA.
								String conexionTuxedo = System.getProperty("sicas.factoria.dao.tuxedo");
								if(conexionTuxedo.trim().equalsIgnoreCase("desactiva"))
									oInfoError.addError("ERDEM0048");
								consultarRemoto=true;
							}else if (!oInfoDemDatos.getErrores().isEmpty()) {
								List aErrores=oInfoDemDatos.getErrores();
								for (int i = 0; i < aErrores.size(); i++) {
									// Entries other than NO_EXISTE add no message, but the report
									// is still marked as failed.
									if (((String)aErrores.get(i)).equalsIgnoreCase("NO_EXISTE")) oInfoError.addError("ERDEM0081");
								}
								bRetorno=false;
							} else {
								Fecha fechaInicioCons = null;
								if (StringUtils.isNotEmpty(sFechaInicio)){
									fechaInicioCons = new Fecha(sFechaInicio);
								}
								Map hResult;
								// This branch runs only with a non-empty start date, so
								// fechaInicioCons is set for the full-range call; the last-period
								// call takes only the end date.
								if (!ultimoPeriodo){
									hResult = ejbFachadaDem.getPeriodesInscripcio(m_isu, sTipDoc, sNumDoc, sLetDoc, fechaInicioCons, oFechaFinal);
								}else{
									hResult = ejbFachadaDem.getPeriodeIninInscripcio(m_isu, sTipDoc, sNumDoc, sLetDoc, oFechaFinal);
								}
								String sTotDia = (String)hResult.get("calculo");
								ArrayList aInterval = (ArrayList)hResult.get("intervalos");
								HashMap ultimaSitAdm = (HashMap)hResult.get("ultimaSitAdm");

								myLog.debug("Fecha final  informe "+ oFechaFinal.fechaAString() );
								myLog.debug("ULTIMA SITUAACION "+ultimaSitAdm);

								hFechas.put("calculo", sTotDia);
								hFechas.put("intervalos", aInterval);
								hFechas.put("ultimaSitAdm", ultimaSitAdm);
							}
						}else {
							//No consta
							myLog.warn("No existe");
							oInfoError.addError("ERDEM0081");
							bRetorno=false;
						}
					}else {
						consultarRemoto=true;
					}
				}

				// Reached from the "S" flag, from states "O" or "T", or when the person is not
				// reported as registered.
				if (consultarRemoto){
					String sTipDoc=(String) oInfoPfs.get("CAM_PFS_TIP_DOC");
					String sNumDoc=(String) oInfoPfs.get("CAM_PFS_NUM_DOC");
					String sLetDoc=(String) oInfoPfs.get("CAM_PFS_LET_DOC");
					InfoList infoLista = ejbFachadaDem.consultarPeriodosInscripcionRemoto(sTipDoc, sNumDoc, sLetDoc,m_isu, "DEM", "INFORME_PERIODO_INSCRIPCION");
					// The remote list is used only when the error check returns true; that call
					// also fills the error, warning and informative maps of m_iip.
					if (oUtilesServidorDem.comprobacionesErrores(infoLista.getErrores(),oInfoError,m_iip.getMapaMsgAdvertencias(), 
					m_iip.getMapaMsgInformativos(), m_sc, m_iip.getModulo(), m_iip.getProceso(), m_iip.getClave(),"")) {
					// When informative message IRDEM0065 is present, the remote list is ignored
					// and the periods are obtained in the else branch instead.
					if (!m_iip.getMapaMsgInformativos().contieneError("IRDEM0065")) {
						if (StringUtils.isNotEmpty(sFechaInicio)){
							oFechaInicio = new Fecha(sFechaInicio);
							oFechaInicio.ponerHoraMinuto(0,0);
						}
						ArrayList aInfoDem = (ArrayList)infoLista.getLista();
						if(myLog.isDebugEnabled())myLog.debug("Devuelve"+aInfoDem);

						myLog.debug("Fecha inicio informe "+ (oFechaInicio!=null ? oFechaInicio.fechaAString() : "") );
						myLog.debug("Fecha final  informe "+ oFechaFinal.fechaAString() );

							// hInterval is reused for every record and deep-cloned at 336, so that
							// each list entry keeps its own dates instead of all sharing the last
							// ones.
							ArrayList aIntervalos = new ArrayList();
							HashMap hInterval = new HashMap();
							int calculo=0;
							// Walks the remote records from the last to the first, so the
							// intervals list is built in the reverse of the remote order.
							for (int i = aInfoDem.size(); i>0 ; i--) {
								int increment=0;
								HashMap hResult=(HashMap) aInfoDem.get(i-1);
								myLog.debug("HRESULT "+hResult);
								String sFecIni = (String) hResult.get("FECHA INICIO CONSULTA PERIODO");
								Fecha oFecIni=new Fecha(sFecIni);
								String sFecFin = (String) hResult.get("FECHA FIN CONSULTA PERIODO");
								Fecha oFecFin=new Fecha(sFecFin);
								
								// With a start date, each period is clipped to the range. Periods
								// entirely before the start or after the end are skipped. Example:
								// range 10-03 to 20-03 and period 01-03 to 15-03 give 10-03 to
								// 15-03 and an increment of 5+1 = 6.
								if (oFechaInicio!=null){
									if (oFechaInicio.comparaFechas(oFecFin, false)>0) {
										myLog.debug("Fecha inicio informe mayor que fecha fin periodo en intervalo "+i);
										continue;
									}else if (oFechaFinal.comparaFechas(oFecIni, false)<0){
										myLog.debug("Fecha final  informe menor  que fecha inicio  periodo en intervalo "+i);	
										continue;
									}else if (oFechaInicio.comparaFechas(oFecIni, false)>-1 && oFechaFinal.comparaFechas(oFecFin, false)>-1) {
										hInterval.put("TXT_FEC_INI_INT",oFechaInicio.getFechaCorta());
										hInterval.put("TXT_FEC_FIN_INT",oFecFin.getFechaCorta());
										increment=oFecFin.diferenciaDias(oFechaInicio)+1;
									}else if (oFechaInicio.comparaFechas(oFecIni, false)<1 && oFechaFinal.comparaFechas(oFecFin, false)<1) {
										hInterval.put("TXT_FEC_INI_INT",oFecIni.getFechaCorta());
										hInterval.put("TXT_FEC_FIN_INT",oFechaFinal.getFechaCorta());
										increment=oFechaFinal.diferenciaDias(oFecIni)+1;
									}else if (oFechaInicio.comparaFechas(oFecIni, false)>-1 && oFechaFinal.comparaFechas(oFecFin, false)<1) {
										hInterval.put("TXT_FEC_INI_INT",oFechaInicio.getFechaCorta());
										hInterval.put("TXT_FEC_FIN_INT",oFechaFinal.getFechaCorta());
										increment=oFechaFinal.diferenciaDias(oFechaInicio)+1;
										myLog.debug("increment  "+increment );
									}else  {
										hInterval.put("TXT_FEC_INI_INT",oFecIni.getFechaCorta());
										hInterval.put("TXT_FEC_FIN_INT",oFecFin.getFechaCorta());
										String sIncr = (String) hResult.get("NUMERO DIAS PERIODO");
										if (sIncr!=null && !sIncr.equals("")) increment=Integer.parseInt(sIncr)+1;
									}
								}else {
									// Without a start date, only periods starting after the report
									// end are skipped, and a period crossing the end is cut at the
									// end.
									if (oFechaFinal.comparaFechas(oFecIni, false)<0){
										continue;
									}else if (oFechaFinal.comparaFechas(oFecFin, false)<1){
										hInterval.put("TXT_FEC_INI_INT",oFecIni.getFechaCorta());
										hInterval.put("TXT_FEC_FIN_INT",oFechaFinal.getFechaCorta());
										increment=oFechaFinal.diferenciaDias(oFecIni)+1;
									}else {
										hInterval.put("TXT_FEC_INI_INT",oFecIni.getFechaCorta());
										hInterval.put("TXT_FEC_FIN_INT",oFecFin.getFechaCorta());
										String sIncr = (String) hResult.get("NUMERO DIAS PERIODO");
										if (sIncr!=null && !sIncr.equals("")) increment=Integer.parseInt(sIncr)+1;
									}
								}
								calculo =calculo +increment;
								aIntervalos.add(DeepClone.clone(hInterval));
							}
							// The stored total is recomputed from the built intervals, so a day
							// shared by consecutive intervals is counted once.
							int numDias = calcularDiasPeriodo(aIntervalos);
							hFechas.put("calculo",numDias+"");
							hFechas.put("intervalos",aIntervalos);
						}else {
							// Without a start date, the lower bound is 01-01-1901, so the query
							// covers every period up to the end date.
							if (sFechaInicio!=null && !sFechaInicio.equals("")) {
								oFechaInicio = new Fecha(sFechaInicio);
							}else {
								oFechaInicio = new Fecha("01-01-1901");
							}
							oFechaInicio.ponerHoraMinuto(0,0);
							HashMap hResult = oUtilesServidorDem.obtenerPeriodoInscripcionDem(m_iip, m_isu, m_sc, sTipDoc, sNumDoc, sLetDoc, oFechaInicio, oFechaFinal);
							InfoError oInfoErrorCons = (InfoError)hResult.get("infoError");
							// Errors found by that computation are merged into the process error
							// map.
							oInfoError.putAll(oInfoErrorCons);
							String sTotDia = (String)hResult.get("calculo");
							ArrayList aInterval = (ArrayList)hResult.get("intervalos");
							HashMap ultimaSitAdm = (HashMap)hResult.get("ultimaSitAdm");
							myLog.debug("Fecha final  informe "+ oFechaFinal.fechaAString() );
							myLog.debug("ULTIMA SITUAACION "+ultimaSitAdm);
							
							hFechas.put("calculo", sTotDia);
							hFechas.put("intervalos", aInterval);
							hFechas.put("ultimaSitAdm", ultimaSitAdm);
						}
					}
				}
			}else {
				oInfoError.addError("ERPFS0048");
			}
			// Any recorded error, including ERDEM0048 on the remote path, blocks the destination
			// action.
			if (!oInfoError.isEmpty()) bRetorno=false;

			// Clears the incoming screen data so that the map added at 452 is the only data entry
			// returned.
			m_iip.getDatos().clear();
			hDatos.put("infoPfs",oInfoPfs);
			hDatos.put("infoDem",oInfoDemDatos);
			hDatos.put("municipEntidad",sMunEnt);
			hDatos.put("datosFechas",hFechas);
			hDatos.put("infoEntidad",infoEntidad);

			String sFecIniInf=null;
			// "fechaInicio" is the raw screen value, while "fechaFin" is the end string after the
			// replacement done above.
			if (hPantalla!=null) sFecIniInf=(String) hPantalla.get("CAM_DEM_FEC_INI_RAN");
			hDatos.put("fechaInicio",sFecIniInf);
			hDatos.put("fechaFin",sFechaFinal);
			// In last-period mode only the final interval of the list is kept. With several
			// intervals, calculo is recomputed for it alone: [01-01..10-01, 05-02..14-02] keeps
			// 05-02..14-02 with 9+1 = 10. A single interval keeps its existing total.
			if (ultimoPeriodo){
				ArrayList aInt = (ArrayList)hFechas.get("intervalos");
				HashMap hIntTmp=new HashMap();
				if(aInt!=null && !aInt.isEmpty()){
					if(aInt.size()==1){
						hIntTmp = (HashMap)aInt.get(0);
					}else{
						hIntTmp = (HashMap)aInt.get(aInt.size()-1);
						String fIni = (String)hIntTmp.get("TXT_FEC_INI_INT");
						String fFin = (String)hIntTmp.get("TXT_FEC_FIN_INT");
						Fecha fechaIni = new Fecha(fIni);
						Fecha fechaFin = new Fecha(fFin);
						int suma = fechaFin.diferenciaDias(fechaIni)+1;
						hFechas.put("calculo", suma+"");
						ArrayList aux = new ArrayList();
						aux.add(hIntTmp);
						hFechas.put("intervalos", aux);
					}
					hDatos.put("fechaInicioCalc", hIntTmp.get("TXT_FEC_INI_INT"));
					hDatos.put("fechaFinCalc", hIntTmp.get("TXT_FEC_FIN_INT"));
				}else{
					hDatos.put("fechaInicioCalc", null);
					hDatos.put("fechaFinCalc", null);
				}
			}else{
				// Local path in range mode. Intervals are filtered against the start and end
				// without the 23:59 time, and the remote results pass through unchanged.
				if(!consultarRemoto){
					oFechaInicio = new Fecha(sFechaInicio);
					oFechaFinal = new Fecha(sFechaFinal);
					
					ArrayList aInt = (ArrayList)hFechas.get("intervalos");
					HashMap hIntTmp=new HashMap();
					if(aInt!=null && !aInt.isEmpty()){
						// The loop reads a deep copy while removing from aInt, and posicion tracks
						// the index in aInt, which shifts after each removal.
						ArrayList aIntAux = (ArrayList) DeepClone.clone(aInt);
						int posicion = 0;
						for(int i=0; i<aIntAux.size();i++){
							hIntTmp = (HashMap)aIntAux.get(i);
							String fIni = (String)hIntTmp.get("TXT_FEC_INI_INT");
							String fFin = (String)hIntTmp.get("TXT_FEC_FIN_INT");
							Fecha fechaIni = new Fecha(fIni);
							Fecha fechaFin = new Fecha(fFin);
							// An interval ending before the start, or starting after the end, is
							// dropped; a kept interval starting before the start is moved to begin
							// on the start date.
							if((!(fechaFin.comparaFechas(oFechaInicio)>=0)) || (!(fechaIni.comparaFechas(oFechaFinal)<=0))){
								aInt.remove(posicion);
							}else{
								if(fechaIni.comparaFechas(oFechaInicio)<0){
									HashMap hIntAux = ((HashMap) aInt.get(posicion));
									hIntAux.put("TXT_FEC_INI_INT", oFechaInicio.getFechaCorta());
								}
								posicion++;
							}
						}
						
						int calculoDias = calcularDiasPeriodo(aInt);
						hFechas.put("calculo", calculoDias+"");
						hFechas.put("intervalos", aInt);
					}
					
					if(oFechaInicio!=null){
						hDatos.put("fechaInicioCalc", oFechaInicio.toString());
					}else{
						hDatos.put("fechaInicioCalc", "");
					}
					
					if(oFechaFinal!=null){
						hDatos.put("fechaFinCalc", oFechaFinal.toString());
					}else{
						hDatos.put("fechaFinCalc", "");
					}
				}
			}
			hDatos.put("moduloDest","DEM");
				if(myLog.isDebugEnabled())myLog.debug("bRetorno:"+bRetorno);
			if (bRetorno) hDatos.put("accionDest","deminfoperins");
				if(myLog.isDebugEnabled())myLog.debug("Datos consultados"+hDatos);
			m_iip.addDatos(hDatos);
				if(myLog.isDebugEnabled())myLog.debug("Infoproceso rellenado");
		}catch (Exception e) {
			// The partly filled map is added without the clear at 368 when the exception happened
			// before it, so the old screen data then remains beside it.
			myLog.error("procesarInformePeriodoInscripcion(). Excepción.\n m_iip.getDatos():"+m_iip.getDatos(),e);
			oInfoError.addError("ERDEM0002");
			m_iip.addDatos(hDatos);
		}finally{
			// The facade is released on every exit once it has been obtained, including the early
			// return after the person lookup.
			if (ejbFachadaDem!=null) ejbFachadaDem.remove();
		}
			if(myLog.isDebugEnabled())myLog.debug("InfoProceso"+m_iip);
			if(myLog.isDebugEnabled())myLog.debug("END SrvInformePeriodoInscripcion");
		return m_iip;
	}

	
	/**
	 * Sums inclusive days per interval in list order (end minus start plus one), taking one off
	 * when an interval starts on the exact date string on which the previous one ended. Example:
	 * [01-03..05-03, 05-03..07-03] gives 5 + 3 - 1 = 7. A null or empty list gives 0. Only
	 * adjacent exact matches are deducted, so the order of the list matters.
	 */
	private int calcularDiasPeriodo(ArrayList aIntervalos) {
		int suma = 0;
		try{
			if(aIntervalos!=null && !aIntervalos.isEmpty()){
				
				HashMap hIntTmp = null;
				
				String sFecIni      = null;
				String sFecFin      = null;
				Fecha  fecIni       = null;
				Fecha  fecFin       = null;
				String sFecFinAnt   = null;
				
				for(int i=0; i<aIntervalos.size();i++){
					// Obtenemos el Hashmap con la información del intervalo y sus fechas Inicio y Fin
					hIntTmp = (HashMap)aIntervalos.get(i);
					sFecIni = (String)hIntTmp.get("TXT_FEC_INI_INT");
					sFecFin = (String)hIntTmp.get("TXT_FEC_FIN_INT");
					
					// Equal strings count one day without parsing, the same as a zero difference
					// plus one.
					if(sFecIni.equals(sFecFin)){
						// Si la fecha Inicio es igual a la Fin añadimos 1 día
						suma = suma +1;
					}else{
						// Si la fecha Inicio no es igual a la fecha Fin calculamos
						// el número de días durante el intervalo y se lo añadimos.
						fecIni = new Fecha(sFecIni);
						// The end date is parsed and the inclusive day count of the interval is
						// added to the running sum.
						fecFin = new Fecha(sFecFin);
						suma = suma + fecFin.diferenciaDias(fecIni) + 1;
					}
					
					// Si el intervalo inicia el día donde finaliza el anterior  
					// restamos 1 al cálculo para no contar 2 veces el mismo día, 
					// ya que se le sumó en la iteración anterior.
					if(sFecFinAnt != null && sFecFinAnt.equals(sFecIni))
						suma = suma -1;
					
					// Almacenar la fecha fin del intervalo ya calculado 
					// para distinguir que no se haya contado 2 veces 
					// el día final de un intervalo y el inicial del siguiente.
					sFecFinAnt = new String(sFecFin);
				}
				if (myLog.isDebugEnabled()) myLog.debug("El calculo es : "+suma);
			}
		}catch(Exception e){
			// On failure, ERDEM0002 is recorded and the sum reached so far is returned, and
			// callers store it as the total.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			myLog.error("Error en el cálculo de días ",e);
		}
		return suma;
	}

}

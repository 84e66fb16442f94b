/*
 * Computes employment indicator data for one person for a form action. realizaAccion reads the
 * request map and its InfoPfs, then picks either a 4-week query or a 6/12-month query. Both
 * queries resolve the person through ConsultasPfs and check that the person's demand exists and is
 * not in state T or H; only then do they call the demand facade for indicator values and lists.
 * Results are written back into the InfoPfs held inside the request map and appended to the
 * InterfaceInfoProceso, whose error map collects message codes. The fields hDatos and infoPfs are
 * set only by realizaAccion, so the private queries depend on it running first.
 */
package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.SicasException;

import org.apache.log4j.Logger;

public class SrvIndicFSE implements InterfaceAcciones{

	Logger myLog = Logger.getLogger(this.getClass());
	
	/**
	 * Carries the request, meaning the input data list, the action key and the error map, and
	 * receives the output lists.
	 */
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;
	/**
	 * Request map taken from the first data entry; infoPfs is the form data stored in it under the
	 * key infoPfs, and the query methods read and write both.
	 */
	HashMap<String, Object> hDatos;
	
	InfoPfs infoPfs;

	
	public SrvIndicFSE(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu){
		m_iip = _iip;
		m_isu = _isu;
	}

	@SuppressWarnings("unchecked")
	public InterfaceInfoProceso realizaAccion() {
		
		//1. Crea variables locales
		try {
			// Both the map and the InfoPfs are kept in fields, so the queries write their results
			// into objects the caller already holds.
			hDatos = (HashMap<String, Object>) m_iip.getDatos().get(0);
			infoPfs = (InfoPfs) hDatos.get("infoPfs");
		
			// Flag order decides the query: a 4-week "S" wins over a 6- or 12-month "S". With no
			// flag set, the action key "demindicfse" selects the 4-week query and any other key
			// selects the 6/12-month one.
			String indAccio4setm = null;
			String indAccio6mesos = null;
			String indAccio12mesos = null;			
			indAccio4setm = (String) infoPfs.get("CAM_IND_4_SETMANES");
			indAccio6mesos = (String) infoPfs.get("CAM_IND_6_MESOS");
			indAccio12mesos = (String) infoPfs.get("CAM_IND_12_MESOS");
			// The key is consulted only when none of the three flags is S; a null key then throws,
			// and the catch below turns that into a null return.
			String accion = m_iip.getClave();
			
			//2. Comprueba la acción del formulario para realizar un proceso
			//Procesar Demanda de AccFS
			if (indAccio4setm != null && indAccio4setm.equalsIgnoreCase("S")) { 
				return procesarConsulta();	
			}else if ((indAccio6mesos != null && indAccio6mesos.equalsIgnoreCase("S"))
					|| (indAccio12mesos != null && indAccio12mesos.equalsIgnoreCase("S"))) { 
				return procesarConsulta6M();	
			} else if (accion.equals("demindicfse")){
				return procesarConsulta();
			} else{ 
				return procesarConsulta6M();
			}
		} catch (Exception e){
			// Any failure is only logged with the key, after which the method returns null instead
			// of m_iip. This covers a missing infoPfs, a wrong cast and runtime errors escaping
			// either query.
			myLog.error("realizaAccion(). Excepci\u00f3n.\n " +
					"m_iip.getClave():"+m_iip.getClave());
		}
		return null;
	}
	
	
	
	/**
	 * Consulta sobre la base de datos los indicadores de 6/12 meses
	 */
	private InterfaceInfoProceso procesarConsulta6M() {
		// hayError gates each later step; once it is set, no indicator query runs and only the
		// request map is handed back.
		boolean hayError = false;
		InfoPfs oInfoPfsDatos = new InfoPfs();
		try {
			EJBFachadaDemanda ejb = FactoriaDemanda.getFachadaDemanda();
			List resultadoEnv = null;

			// 1. Generar InfoPfs con los parametros de la PFS
			// Para la consulta de Persona Fisica (OJO: enviar solo alguno de los parametros)
			String perCod = (String) infoPfs.get("CAM_PFS_COD");
			// An empty or null code sends all three document fields instead, even if some of them
			// are null.
			if (null!=perCod && !perCod.isEmpty()) {
				oInfoPfsDatos.put("CAM_PFS_COD", perCod);
			} else {
				oInfoPfsDatos.put("CAM_PFS_TIP_DOC", (String) infoPfs.get("CAM_PFS_TIP_DOC"));
				oInfoPfsDatos.put("CAM_PFS_LET_DOC", (String) infoPfs.get("CAM_PFS_LET_DOC"));
				oInfoPfsDatos.put("CAM_PFS_NUM_DOC", (String) infoPfs.get("CAM_PFS_NUM_DOC"));
			};

			// 2. Consulta persona fisica
			try {
				ConsultasPfs lconsultasPfs = new ConsultasPfs();
				oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu,oInfoPfsDatos);
			} catch (Exception e) {
				// A lookup failure is recorded as ERDEM0002 and skips the rest of the query
				// without leaving the method.
				myLog.error(e + "procesarConsulta6M(). Excepci\u00f3n(1)."
						+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
				
				m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0002");
				hayError = true;
			}

			// 3 Consulta demanda
			String per_cod = null;
			InfoDem iDem = null;
			// The demand check also needs an empty error map, so messages already recorded by the
			// lookup or by earlier processing skip the query. A lookup result without CAM_PFS_COD
			// reaches the else branch with no new message.
			if (!hayError && m_iip.getMapaMsgErrores().isEmpty()
					&&  oInfoPfsDatos!=null && oInfoPfsDatos.containsKey("CAM_PFS_COD")) {
				per_cod = (String)oInfoPfsDatos.get("CAM_PFS_COD");
				//3.1 Esta activa?
				iDem = ejb.consultarDemBasica(per_cod, m_isu, true,null,null);
				if (null!=iDem && iDem.getExiste()) {
					//Comprueba los estados especiales de la DEM
					if(((String)iDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("T") ){
						myLog.warn("Demanda trasladada");
						m_iip.getMapaMsgErrores().addError("ERDEM0316");
						hayError = true;
					} else if(((String)iDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("H") ){
						myLog.warn("Demanda historizada");
						m_iip.getMapaMsgErrores().addError("ERDEM0275");
						hayError = true;
					}
				} else {
					myLog.warn("iDem a null. DEM No existe");
					m_iip.getMapaMsgErrores().addError("ERDEM0081");
					hayError = true;
				}
			} else {
				myLog.warn("oInfoPFS a null. DEM No existe");
				hayError = true;
			}

			// 4. Continua consulta
			if (!hayError) {
				List contracte = null;
				
				// mesos is passed to every facade query and also decides how far the
				// final-contract date moves below.
				String mesos = (String) infoPfs.get("CAM_INICI_ACCIO");
				
				//Fechas
				String fechaIni = (String) infoPfs.get("CAM_FEC_INI_6");
				String fechaFin = (String) infoPfs.get("CAM_FEC_FIN_6");
			 
				// The thrown SicasException is caught at the end of the method, so the error map
				// ends up with ERDEM0081 plus a CAM_ERR entry carrying the exception message.
				if(fechaIni == null || fechaFin == null ||
						fechaIni.equals("") || fechaFin.equals("")){
					myLog.error("Falta campo Fecha");
					m_iip.getMapaMsgErrores().addError("ERDEM0081");
					throw new SicasException("Falta campo Fecha");
				}
				
				//Data millora situacio?
				String dataAutonom = null;
				String resSitAdmi = null;
				String resSitLaboral = null;
				String estadoDemanda = null;
				String resSitAdmiFi = null;
				String resSitLaboralFi = null;
				String estadoDemandaFi = null;
				// When getMilloraSit returns null, none of the six situation indicators is fetched
				// here and their keys in infoPfs are left as they were.
				dataAutonom = ejb.getMilloraSit(per_cod, fechaIni, fechaFin, m_isu, mesos);
				if (dataAutonom != null) {
					infoPfs.put("CAM_DATA_AUTONOM", dataAutonom);
					
					//Situacio laboral
					resSitLaboral = ejb.getConsultaIndicadors6M(per_cod, fechaIni,fechaFin, m_isu, "SitLaboral",mesos);
					infoPfs.put("CAM_SITUACIO_LABORAL", resSitLaboral);

					//Situacio administrativa
					resSitAdmi = ejb.getConsultaIndicadors6M(per_cod, fechaIni,fechaFin, m_isu, "SitAdmi",mesos);
					infoPfs.put("CAM_SITUACIO_ADMIN", resSitAdmi);

					//Situacio Demanda
					estadoDemanda = ejb.getConsultaIndicadors6M(per_cod,
							fechaIni, fechaFin, m_isu, "EstatDemanda",mesos);
					infoPfs.put("CAM_SITUACIO_DEMANDA", estadoDemanda);
					
					//Data millora situacio final?
					infoPfs.put("CAM_DATA_AUTONOM_FI", dataAutonom);
					
					//Situacio laboral Fi
					resSitLaboralFi = ejb.getConsultaIndicadors6M(per_cod, fechaIni,fechaFin, m_isu, "SitLaboralFi",mesos);
					infoPfs.put("CAM_SITUACIO_LABORAL_FI", resSitLaboralFi);

					//Situacio administrativa Fi
					resSitAdmiFi = ejb.getConsultaIndicadors6M(per_cod, fechaIni,fechaFin, m_isu, "SitAdmiFi",mesos);
					infoPfs.put("CAM_SITUACIO_ADMIN_FI", resSitAdmiFi);

					//Situacio Demanda Fi
					estadoDemandaFi = ejb.getConsultaIndicadors6M(per_cod,
							fechaIni, fechaFin, m_isu, "EstatDemandaFi",mesos);
					infoPfs.put("CAM_SITUACIO_DEMANDA_FI", estadoDemandaFi);
					}
											
				//Reinicia estudis?
				String dataIniEstudis = null;
				// A study restart date, when present, fills the _EST keys.
				dataIniEstudis = ejb.getConsultaIndicadors6M(per_cod, fechaIni, fechaFin,
						m_isu, "IniciEstudis",mesos);
				
				if (dataIniEstudis != null) {
					infoPfs.put("CAM_REINICIA_ESTUDIS", dataIniEstudis);
					
					//Situacio laboral
					if (dataAutonom == null) {
						// With dataAutonom null the block above did not run, so all six values are
						// still null and each query runs once here. With dataAutonom set, the _EST
						// keys reuse the values fetched above.
						if (resSitLaboral == null) 
							resSitLaboral = ejb.getConsultaIndicadors6M(per_cod, fechaIni,fechaFin, m_isu, "SitLaboral",mesos);
						if (resSitAdmi == null) 
							resSitAdmi = ejb.getConsultaIndicadors6M(per_cod, fechaIni,fechaFin, m_isu, "SitAdmi",mesos);
						if (estadoDemanda == null) 
							estadoDemanda = ejb.getConsultaIndicadors6M(per_cod,
									fechaIni, fechaFin, m_isu, "EstatDemanda",mesos);
						if (resSitLaboralFi == null) 
							resSitLaboralFi = ejb.getConsultaIndicadors6M(per_cod, fechaIni,fechaFin, m_isu, "SitLaboralFi",mesos);
						if (resSitAdmiFi == null) 
							resSitAdmiFi = ejb.getConsultaIndicadors6M(per_cod, fechaIni,fechaFin, m_isu, "SitAdmiFi",mesos);
						if (estadoDemandaFi == null) 
							estadoDemandaFi = ejb.getConsultaIndicadors6M(per_cod,
									fechaIni, fechaFin, m_isu, "EstatDemandaFi",mesos);
							
					}
					infoPfs.put("CAM_SITUACIO_LABORAL_EST", resSitLaboral);
					infoPfs.put("CAM_SITUACIO_ADMIN_EST", resSitAdmi);
					infoPfs.put("CAM_SITUACIO_DEMANDA_EST", estadoDemanda);
					
					infoPfs.put("CAM_SITUACIO_LABORAL_FI_EST", resSitLaboralFi);
					infoPfs.put("CAM_SITUACIO_ADMIN_FI_EST", resSitAdmiFi);
					infoPfs.put("CAM_SITUACIO_DEMANDA_FI_EST", estadoDemandaFi);
					}
				
				//Contracte inicial
				Fecha fIni = new Fecha(fechaIni);
				// Only the first row of the returned list is used; a null or empty list stores
				// null under all five contract keys.
				contracte =  ejb.getConsultaIndicadorsContracte(per_cod, fIni, m_isu, "Contracte");
				String codiContracte = null;
				String iniciContracte = null;
				String ocupacioContracte = null;
				String llocContracte = null;
				String tipusContracte = null;
				if (contracte != null && contracte.size() > 0) {
					codiContracte = (String) ((HashMap)contracte.get(0)).get("CAM_CODI_CONTRACTE");
					iniciContracte = (String) ((HashMap)contracte.get(0)).get("CAM_DATA_INICI");
					ocupacioContracte = (String) ((HashMap)contracte.get(0)).get("CAM_OCUPACIO");
					llocContracte = (String) ((HashMap)contracte.get(0)).get("CAM_LLOC_TREBALL");
					tipusContracte = (String) ((HashMap)contracte.get(0)).get("CAM_TIPUS_JORNADA");	
					}
				
				infoPfs.put("CAM_CODI_CONTRACTE", codiContracte);
				infoPfs.put("CAM_DATA_INICI", iniciContracte);
				infoPfs.put("CAM_OCUPACIO", ocupacioContracte);
				infoPfs.put("CAM_LLOC_TREBALL", llocContracte);
				infoPfs.put("CAM_TIPUS_JORNADA", tipusContracte);
				
				
				//Contracte final
				Fecha fFin = new Fecha(fechaFin);
				// The final-contract date is the end date plus 182 days when mesos is "6", and
				// plus 365 days for any other value, null included. For example, mesos "12"
				// queries the contract in force 365 days after the end date.
				if("6".equals(mesos)){
					fFin.sumaDias(182);
					}
				else
					fFin.sumaDias(365);
					
				contracte = null;
				contracte =  ejb.getConsultaIndicadorsContracte(per_cod, fFin, m_isu, "Contracte");
				// These are reset so that a missing final contract stores nulls rather than
				// repeating the initial contract's values.
				codiContracte = null;
				iniciContracte = null;
				ocupacioContracte = null;
				llocContracte = null;
				tipusContracte = null;
				if (contracte != null && contracte.size() > 0) {
					codiContracte = (String) ((HashMap)contracte.get(0)).get("CAM_CODI_CONTRACTE");
					iniciContracte = (String) ((HashMap)contracte.get(0)).get("CAM_DATA_INICI");
					ocupacioContracte = (String) ((HashMap)contracte.get(0)).get("CAM_OCUPACIO");
					llocContracte = (String) ((HashMap)contracte.get(0)).get("CAM_LLOC_TREBALL");
					tipusContracte = (String) ((HashMap)contracte.get(0)).get("CAM_TIPUS_JORNADA");	
				}
				
				infoPfs.put("CAM_CODI_CONTRACTE_FI", codiContracte);
				infoPfs.put("CAM_DATA_INICI_FI", iniciContracte);
				infoPfs.put("CAM_OCUPACIO_FI", ocupacioContracte);
				infoPfs.put("CAM_LLOC_TREBALL_FI", llocContracte);
				infoPfs.put("CAM_TIPUS_JORNADA_FI", tipusContracte);
				
				//Serveis de formacio
				List serveisForm =  ejb.getServeisFormacio(per_cod, fechaIni, fechaFin, m_isu, "ServeisFormacio",mesos);
				infoPfs.put("TAULA_SERVEIS_FORM", serveisForm);	
				// On success only the training list is appended; the other results reach the
				// caller through infoPfs inside the request map.
				m_iip.addDatos(serveisForm);
				
			} else {
				// Anyade a InfoPfs la informacion que ya se haya consultado
				infoPfs.put("TAULA_LLISTA_OCUP_ENVIA_ENT", resultadoEnv);

				// Anyade el infoDem al hashMap
				hDatos.put("infoDem", iDem);
				// Devuelve el hashMap en el InterfaceInfoProceso
				m_iip.addDatos(hDatos);
			}

		} catch (FechaException | SicasException | DatosException | RemoteException e) {
			myLog.error(e + "SrvIndocFSE.procesarConsulta(). Excepci\u00f3n(1)."
					+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			
			// Expected failures become a CAM_ERR entry with the exception message, and m_iip is
			// still returned. Other runtime exceptions propagate to realizaAccion.
			m_iip.getMapaMsgErrores().addError("CAM_ERR", e.getMessage());
		}

		return m_iip;
	}

	
	/**
	* Consulta sobre la base de datos los indicadores de 4 semanas
	* @return Devuelve un objeto de tipo <code>InterfaceInfoProceso</code>.
	*/
	private InterfaceInfoProceso procesarConsulta() {
		// Steps 1 to 3 work as in procesarConsulta6M: the same lookup, state checks and error
		// codes decide whether any indicator query runs.
		boolean hayError = false;
		InfoPfs oInfoPfsDatos = new InfoPfs();
		try {
			FactoriaPersonaFisica.getFachadaPfs();
			EJBFachadaDemanda ejb = FactoriaDemanda.getFachadaDemanda();
			List resultadoEnv = null;
			List resultadoIncorp = null;
			List resultadoPractica = null;
			List resultadoFormacion = null;
			List resultadoDono = null;

			// 1. Generar InfoPfs con los parametros de la PFS
			// Para la consulta de Persona Fisica (OJO: enviar solo alguno de los parametros)
			String perCod = (String) infoPfs.get("CAM_PFS_COD");
			if (null!=perCod && !perCod.isEmpty()) {
				oInfoPfsDatos.put("CAM_PFS_COD", perCod);
			} else {
				oInfoPfsDatos.put("CAM_PFS_TIP_DOC", (String) infoPfs.get("CAM_PFS_TIP_DOC"));
				oInfoPfsDatos.put("CAM_PFS_LET_DOC", (String) infoPfs.get("CAM_PFS_LET_DOC"));
				oInfoPfsDatos.put("CAM_PFS_NUM_DOC", (String) infoPfs.get("CAM_PFS_NUM_DOC"));
			};

			// 2. Consulta persona fisica
			try {
				ConsultasPfs lconsultasPfs = new ConsultasPfs();
				oInfoPfsDatos = lconsultasPfs.consultaPfs(m_iip, m_isu,oInfoPfsDatos);
			} catch (Exception e) {
				myLog.error(e + "procesarConsulta6M(). Excepci\u00f3n(1)."
						+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
				
				m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0002");
				hayError = true;
			}

			// 3 Consulta demanda
			String per_cod = null;
			InfoDem iDem = null;
			if (!hayError && m_iip.getMapaMsgErrores().isEmpty() 
					&& oInfoPfsDatos!=null && oInfoPfsDatos.containsKey("CAM_PFS_COD")) {
				per_cod = (String)oInfoPfsDatos.get("CAM_PFS_COD");
				//3.1 Esta activa?
				iDem = ejb.consultarDemBasica(per_cod, m_isu, true,null,null);
				if (null!=iDem && iDem.getExiste()) {
					//Comprueba los estados especiales de la DEM
					if(((String)iDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("T") ){
						myLog.warn("Demanda trasladada");
						m_iip.getMapaMsgErrores().addError("ERDEM0316");
						hayError = true;
					} else if(((String)iDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("H") ){
						myLog.warn("Demanda historizada");
						m_iip.getMapaMsgErrores().addError("ERDEM0275");
						hayError = true;
					}
				} else {
					myLog.warn("iDem a null. DEM No existe");
					m_iip.getMapaMsgErrores().addError("ERDEM0081");
					hayError = true;
				}
			} else {
				myLog.warn("oInfoPFS a null. DEM No existe");
				hayError = true;
			}

			// 4. Continua consulta
			if (!hayError) {
				// Fecha final
				String fechaFin = (String) infoPfs.get("CAM_FEC_FIN_4");
			 
				// Only the end date is needed here; a missing one ends, as in the 6/12-month
				// query, in ERDEM0081 plus a CAM_ERR entry from the catch below.
				if(fechaFin == null || fechaFin.equals("")){
					myLog.error("Falta campo Fecha");
					m_iip.getMapaMsgErrores().addError("ERDEM0081");
					throw new SicasException("Falta campo Fecha");
				}
				
				// Fecha final mas 28 dias
				Fecha fi = new Fecha(fechaFin);
				// sumaDias is called for its effect on the object, so a second Fecha is needed to
				// keep fi at the end date. The window then runs from the end date to 28 days after
				// it.
				Fecha fi_mes_28 = new Fecha(fechaFin);
				fi_mes_28.sumaDias(28);
				
				// Cerca Enviament
				resultadoEnv = ejb.getConsultaIndicadorsFSE(per_cod, fi,
						fi_mes_28, m_isu, "Enviament");
				// Each category name selects a different indicator over the same window, with one
				// facade call per category.
				resultadoIncorp = ejb.getConsultaIndicadorsFSE(per_cod, fi,
						fi_mes_28, m_isu, "Incorporacio");

				resultadoPractica = ejb.getConsultaIndicadorsFSE(per_cod, fi,
						fi_mes_28, m_isu, "Practica");
				
				resultadoFormacion = ejb.getConsultaIndicadorsFSE(per_cod, fi,
						fi_mes_28, m_isu, "Formacio");
				
				resultadoDono = ejb.getConsultaIndicadorsFSE(per_cod, fi,
						fi_mes_28, m_isu, "Dono");
				

				// Anyade a InfoPfs la informacion que ya se haya consultado
				infoPfs.put("TAULA_LLISTA_OCUP_ENVIA_ENT", resultadoEnv);
				// Each list is stored in infoPfs under its own key and is also appended to m_iip
				// below, in the order Enviament, Incorporacio, Practica, Formacio, Dono.
				infoPfs.put("TAULA_LLISTA_OCUP_INCORP",resultadoIncorp);
				infoPfs.put("TAULA_LLISTA_PRACTICA_REBUDA",resultadoPractica);
				infoPfs.put("TAULA_LLISTA_FORMACIO",resultadoFormacion);
				infoPfs.put("TAULA_ALTA_DONO", resultadoDono);
										
									
				
				//Tabla con enviamentOcupacions
				m_iip.addDatos(resultadoEnv);
				
				//Tabla incorpora ocups
				m_iip.addDatos(resultadoIncorp);
				
				// tabla practica
				m_iip.addDatos(resultadoPractica);
				
				// tabla formación
				m_iip.addDatos(resultadoFormacion);
				
				
				//tabla donante
				
				m_iip.addDatos(resultadoDono);
			
				
				
			} else {
				// Anyade a InfoPfs la informacion que ya se haya consultado
				infoPfs.put("TAULA_LLISTA_OCUP_ENVIA_ENT", resultadoEnv);

				// Devuelve el hashMap en el InterfaceInfoProceso
				m_iip.addDatos(hDatos);
			}

		} catch (FechaException | SicasException | DatosException | RemoteException e) {
			myLog.error(e + "SrvIndocFSE.procesarConsulta(). Excepci\u00f3n(1)."
					+ "\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			
			m_iip.getMapaMsgErrores().addError("CAM_ERR", e.getMessage());
		}

		// Unlike the 6/12-month query, the failure branch above appends the request map without
		// putting an infoDem entry in it.
		return m_iip;
	}
	
	
}

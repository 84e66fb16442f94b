/*
 * Runs a batch step that finds demands suspended for not reporting renewal of an administrative
 * authorization and moves each one to situation B with cause 110. realizaAccion checks the Tuxedo
 * link when that link is in use. procesarConsulta and consultaCambSitAdm then fetch the demands
 * through the demand facade, and procesarCambio hands them to cambioSituacion. cambioSituacion
 * changes each demand in its own user transaction, groups the changed demands flagged by
 * esPerceptorPrestaciones by managing entity for an agenda message with an attached text file, and
 * writes TOTAL/OK/KO counts. Every error, informative message and final data map goes into m_iip,
 * which realizaAccion returns.
 */
package net.zalritra.dem;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.T3Util;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.comunicaciones.SicasWatchDog;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.SicasException;
import net.util.comunes.UtilesReglas;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Batch action built from the process info and the user session; realizaAccion is its single entry
 * point and can be called once the constructor has stored both.
 */
public class SrvBaixaNoComunicacioRenovacio  implements InterfaceAcciones{
	
	Logger myLog = Logger.getLogger(this.getClass());
	
	private InterfaceSesionUsuario oSesionUsuario = null;

	/**
	 * Shared collector for error messages, informative messages and result data maps; every method
	 * reads or writes it, and realizaAccion returns it.
	 */
	InterfaceInfoProceso m_iip;
	/**
	 * Session that supplies the managing-entity id and UAG code stamped on each change, and the
	 * user path where attachment files are written.
	 */
	InterfaceSesionUsuario m_isu;
	boolean m_emitirDarde = false;
	
	/**
	 * Constructor de la clase
	 * 
	 * @param _iip
	 * @param _isu
	 */
	public  SrvBaixaNoComunicacioRenovacio(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu) {
		m_iip = _iip;
		m_isu = _isu; 
	}
	
	 /**
	  * Never throws: any exception from the query or the change step is caught below and reported
	  * as ERDEM0002, and m_iip is returned in every case.
	  */
	 public InterfaceInfoProceso realizaAccion(){
		List lDemandesSuspensioNoComunicades;		 
		boolean resultat = false;
		try{
			if(myLog.isDebugEnabled())
				myLog.debug("Entrada en el proces batch: SrvBaixaNoComunicacioRenovacio");

			// The watchdog is consulted only when the Tuxedo connection is in use; if that link is
			// down the batch stops before querying anything.
			if (UtilesReglas.conexionTuxedo())
				if (!SicasWatchDog.getTuxedo()){
					m_iip.getMapaMsgErrores().addError("ERR_BATCH_SENSE_COMUNIC");
					return m_iip;
				}

			// A null list comes back when errors were already recorded before the query, and it is
			// handled the same way as an empty result.
			lDemandesSuspensioNoComunicades = this.procesarConsulta();		 
			
			if ( (lDemandesSuspensioNoComunicades != null) && 
					(lDemandesSuspensioNoComunicades.size() > 0) )	{
				resultat = this.procesarCambio( lDemandesSuspensioNoComunicades );
			}	
			else	{
				if(myLog.isDebugEnabled())
					myLog.debug("La llista de demandes en situació suspenció per no comunicació de la renavació de l'autorització administrativa es nula o no te cap element");
				if(myLog.isDebugEnabled())
					myLog.debug("SrvBaixaNoComunicacioRenovacio(),  msj todo ok");
				// With nothing to change, the run is reported as successful with TOTAL and OK both
				// "0".
				m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
				HashMap hmFi = new HashMap();
				hmFi.put( "MISS_FINALITZACIO", "MISS_FINALITZACIO" );
				hmFi.put( "TOTAL", "0");
				hmFi.put( "OK", "0");
				m_iip.addDatos(hmFi);
			}

			if(resultat){
				if(myLog.isDebugEnabled())
					myLog.debug("El proces ha anat CORRECTAMENT");
			}
			else{
				if(myLog.isDebugEnabled())
					myLog.debug("El proces ha tingut ERRORS");					
			}

			if(myLog.isDebugEnabled())
				myLog.debug("Fi en el proces batch: SrvBaixaNoComunicacioRenovacio");
		}
		catch(Exception e){
			myLog.error("realizaAccion(). Excepción.\n Error en SrvBaixaNoComunicacioRenovacio.");
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}

		return m_iip;
	 }
	 
	 /**
	  * Wraps consultaCambSitAdm so that a failing query records ERR_BATCH_GENERAL and a zero
	  * summary before the exception is rethrown to realizaAccion.
	  */
	 private List procesarConsulta( ) 
	 throws Exception 
	 {		
		List lDemandesSuspensioNoComunicades = new ArrayList();
		
		try
		{
			if(myLog.isDebugEnabled())
				myLog.debug("Entrada en procesarConsulta");
			lDemandesSuspensioNoComunicades = this.consultaCambSitAdm( );
			
			if (myLog.isDebugEnabled())
				myLog.debug( "El tamany de lDemandesSuspensioNoComunicades es: " + 
						( lDemandesSuspensioNoComunicades == null ? 0 : lDemandesSuspensioNoComunicades.size() ) );

			if(myLog.isDebugEnabled())
				myLog.debug("Sortida del procesarConsulta");
		}
		catch(Exception e)
		{
			myLog.error("consultaCambSitAdm() ", e);
			m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");			
			HashMap hmFi = new HashMap();
			hmFi.put( "MISS_FINALITZACIO", "MISS_FINALITZACIO" );
			hmFi.put( "TOTAL", "0");
			hmFi.put( "KO", "0");
			m_iip.addDatos(hmFi);
			// Rethrowing makes realizaAccion also add ERDEM0002, so a failed query leaves both
			// error codes in m_iip.
			throw e;
		}

		return lDemandesSuspensioNoComunicades;
	}	
	 
	/**
	 * Returns null without querying when m_iip already holds errors. Only DatosException and
	 * RemoteException are wrapped in SicasException; other exceptions, such as a non-numeric
	 * parameter, propagate unchanged.
	 */
	private List consultaCambSitAdm( ) 
	throws SicasException 	{

		EJBFachadaDemanda ejbFachadaDem= null;
		
		List datos =  null;
		
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		
		try
		{
			if ( oInfoError.isEmpty() ) {
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda( );

				// DIES_FI_VIGE_AUT must be an integer string. A missing or non-numeric value
				// throws NumberFormatException, which passes this catch and ends in
				// procesarConsulta's ERR_BATCH_GENERAL path.
				int fi_vige   = Integer.parseInt(m_iip.getInterfaceTV().getValor("DIES_FI_VIGE_AUT"));
				
				myLog.debug("El valor que se va a sumar es: " + fi_vige);
	
				// The day count from the parameter is passed as the first argument together with 0
				// and the session; the facade decides which suspended demands qualify.
				datos = ejbFachadaDem.consultaDemandasSituacioAdministrativaSuspencio(fi_vige, 0, m_isu);
			} 
		}
		catch ( DatosException | RemoteException e)
		{
			myLog.error( "Exception - Metodo consultaCambSitAdm" );
	
			throw new SicasException( e.getMessage() );
		}
		
		return datos;
	}	
	
	/**
	 * Returns the result of cambioSituacion, or false if it throws. numDem is read before the call
	 * so the failure summary can report every demand as KO.
	 */
	private boolean procesarCambio( List lDemandesSuspensioNoComunicades )
	{		
		boolean resultat = false;
		int numDem = 0;
		
		try
		{
			if(myLog.isDebugEnabled())
				myLog.debug("Entrada en canvi de situació a baixa");

			numDem = lDemandesSuspensioNoComunicades.size();
			
			resultat = this.cambioSituacion( 
					lDemandesSuspensioNoComunicades );				

			if(myLog.isDebugEnabled())
				myLog.debug("Sortida del canvi de situació a baixa de procesarCambio" + m_iip.getDatos() );
		}
		catch(Exception e)
		{											
			myLog.error("procesarCambio(). Excepción.\n m_iip.getDatos():" +m_iip.getDatos());
			// CAM_ERR/ERDEM0002 is recorded on any failure; the summary map is added only if no
			// ERR_BATCH_GENERAL is present yet, so a failure writes at most one final summary. For
			// example, 12 demands give TOTAL 12 and KO 12.
			m_iip.getMapaMsgErrores().addError( "CAM_ERR", "ERDEM0002" );
			if ( !m_iip.getMapaMsgErrores().contieneError( "ERR_BATCH_GENERAL" ) )
			{
				m_iip.getMapaMsgErrores().addError( "ERR_BATCH_GENERAL" );
				HashMap hmFi = new HashMap();
				hmFi.put( "MISS_FINALITZACIO", "MISS_FINALITZACIO" );
				hmFi.put( "TOTAL", String.valueOf(numDem));
				hmFi.put( "KO", String.valueOf(numDem) );
				m_iip.addDatos(hmFi);
			}
		}
		
		return resultat;		
	}
	
/**
 * Realiza el/los cambio/s de estados de las demandas
 * 
 * @param aDemandas
 * @return boolean
 */
	private boolean cambioSituacion(List aDemandas) throws Exception{
		
		// Returns true whenever the loop and the summary complete; a failure to look up the
		// UserTransaction or to build the context throws out to procesarCambio instead.
		boolean bRetorno = true;
		InfoError oInfoError = m_iip.getMapaMsgErrores();
		
		InitialContext context = new InitialContext();
		UserTransaction ut = (UserTransaction)context.lookup("javax.transaction.UserTransaction");
		UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
		EJBFachadaDemanda fachada = null;
		Fecha fechaSistema = new Fecha();		
		EJBFachadaPersonaFisica fachadaPfs = null;
		
		//Demandas cuya situacion ha pasado de S a B.
		List listaDemandasBaja = new ArrayList();
		List listaDemandasErrorBaja = new ArrayList();
		
		// Counting rule: a demand counts as OK when cambiarSituacionAdministrativa returns 0 and
		// no error was recorded. It counts as failed once per distinct CAM_PFS_COD. A non-zero
		// result with no error counts as neither.
		int iDemTotal = aDemandas.size();
		int iDemFalladas = 0;
		int iDemOk = 0;
		
		HashMap hDemandasError = new HashMap();
		
		for (int i = 0; i < aDemandas.size(); i++) {
			try {
				// Each demand gets its own transaction, so a failure rolls back only that demand
				// and the loop goes on with the next one.
				ut.begin();
				InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i);
				if(myLog.isDebugEnabled())
					myLog.debug("oInfoDemDatos" + oInfoDemDatos);
				
				String fecProRen =(String)oInfoDemDatos.get("CAM_DEM_FEC_FIN_SUS");
				
				String codigoUag=m_isu.getCodigoUAGEntidadGestora();
				String idEntidadGestora=m_isu.getIdEntidadGestora();
				//Creación de Info Dem
				InfoDem oInfoDemPant = (InfoDem)DeepClone.clone(oInfoDemDatos);

				oInfoDemPant.put("CAM_DEM_COD_SIT_ACT", "B");
				oInfoDemPant.put("CAM_DEM_CAU_SIT_ACT", "110");
				oInfoDemPant.put("CAM_DEM_FEC_INI_SAD", fechaSistema.fechaAString());
				oInfoDemPant.put("CAM_DEM_FEC_INI_CAU_SAD", fechaSistema.fechaAString());
				// The suspension end date is cleared, and its old value, read above, is kept as
				// the date the cause was realized.
				oInfoDemPant.put("CAM_DEM_FEC_FIN_SUS","");
				oInfoDemPant.put("CAM_DEM_FEC_REA_CAU_SAD", fecProRen);
				oInfoDemPant.put("CAM_DEM_UAG_CAP_SIT",codigoUag);
				oInfoDemPant.put("CAM_DEM_ID_ENT_GES_CAP_SIT",idEntidadGestora);
				
				if(myLog.isDebugEnabled()){
					myLog.debug("oInfoDemPant" + oInfoDemPant);
					myLog.debug("oSesionUsuario" + m_isu);
				}
				
				    
				int camSitAdm= oUtilesServidorDem.cambiarSituacionAdministrativa(m_iip, m_isu, ut, oInfoDemDatos, oInfoDemPant);
				if(myLog.isDebugEnabled())
					myLog.debug("Resultado del caso de uso cambioSituacion: " + camSitAdm);
				if (oInfoError.isEmpty())
				{							
					// Commit or rollback happens only while transaccionActiva reports the
					// transaction still active, because the change call receives ut and may
					// already have ended it.
					if ( oUtilesServidorDem.transaccionActiva( ut, oInfoError ) )
						ut.commit();
					//Si es perceptor de prestaciones se le envia un mensaje
					if(camSitAdm == 0 && oInfoDemDatos.esPerceptorPrestaciones()){
						listaDemandasBaja.add(oInfoDemDatos);
					} else {
						if(camSitAdm == 0)
							iDemOk++;
					}
				}
				else
				{
					if ( oUtilesServidorDem.transaccionActiva( ut, oInfoError ) )
						ut.rollback ();
				
					// Clearing the shared error map is required, otherwise every later demand
					// would find it non-empty and be rolled back as well.
					oInfoError.clear();								
					
					String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
					// Failures are keyed by person code, so two failing demands of the same person
					// appear once in the report and count once in KO.
					if (!hDemandasError.containsKey(per_cod))
					{
						hDemandasError.put(per_cod, oInfoDemDatos);
						listaDemandasErrorBaja.add(oInfoDemDatos);
					}								
				}
			} catch (Throwable t3) {
				myLog.error("cambioSituacion(). Excepción(3): " + t3.toString());
				if (ut != null){
					myLog.warn("Hacemos rollback");
					try {
						ut.rollback();
					} catch (Exception eRb) {
						myLog.error("cambioSituacion(). Excepción en rollback: " + eRb.toString());
					}
				}
				
				try
				{					
					// The failed demand is fetched again here because the variable from the try
					// block is out of scope. If even this fails, the demand is counted directly in
					// iDemFalladas rather than through the error list.
					InfoDem oInfoDemDatos = (InfoDem)aDemandas.get(i);
					String per_cod = (String)oInfoDemDatos.get("CAM_PFS_COD");
					if (!hDemandasError.containsKey(per_cod))
					{							
						hDemandasError.put(per_cod, oInfoDemDatos);
						listaDemandasErrorBaja.add(oInfoDemDatos);
					}
				}
				catch (Throwable t2)
				{				
					myLog.error("bajaAutNoRenovacion(). Excepción(2): " + t2.toString());
					iDemFalladas++;
				}				
			}			
		}
		
//		Enviar la agenda
		if(!listaDemandasBaja.isEmpty()){
				
				
//				Se agrupan las demandas por entidad gestora
				Map hListaDemandasEG = this.agruparDemandasEG(listaDemandasBaja);							
				// Sends agenda message 1110 per managing entity, with one file for each group;
				// failures inside the send are only logged and do not change the counts.
				this.enviarMensajeCodigo(hListaDemandasEG, "1110");
				if(myLog.isDebugEnabled())
					myLog.debug("Enviado mensaje a la agenda de demandas a baja por no renovacion");
		}
		
		// Example: 5 demands, with 2 flagged recipients changed, 2 other demands changed and 1
		// failing, give iDemOk 2 + 2 = 4 and iDemFalladas 1, so the summary is TOTAL 5, OK 4, KO
		// 1.
		iDemOk = iDemOk + listaDemandasBaja.size();
		iDemFalladas = iDemFalladas + listaDemandasErrorBaja.size();
		
		ArrayList aEG = new ArrayList();
		Entidades entidad = new Entidades();
		Map hEG = entidad.getEntidadesPorClasificacion("00");
		if( (hEG != null) && (! hEG.isEmpty()) ){
			if(myLog.isDebugEnabled())
				myLog.debug("hEG (Servicios Centrales) Lista:   " + hEG);
			// Only the first key returned by the iterator of the classification "00" map is
			// resolved to an entity id.
			Iterator it = hEG.keySet().iterator();
			aEG.add(entidad.obtenerIdEntidadGestora((String)it.next()));	
			
		}
		
		UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
		if ( iDemTotal == iDemOk) 
		{
			if(myLog.isDebugEnabled())
				myLog.debug("procesarCambioEstadoHistorizada(), han ido todas bien");
			m_iip.getMapaMsgInformativos().addError( "INFO_BATCH_OK" );
			HashMap hmFi = new HashMap();
			hmFi.put( "MISS_FINALITZACIO", "MISS_FINALITZACIO" );
			hmFi.put( "TOTAL", String.valueOf(iDemTotal));
			hmFi.put( "OK", String.valueOf(iDemTotal) );
			m_iip.addDatos(hmFi);
		}
		else if (iDemTotal > iDemOk) 
		{
			if(myLog.isDebugEnabled())
				myLog.debug("procesarCambioEstadoHistorizada(), NO han ido todas bien");
			if ( !listaDemandasErrorBaja.isEmpty() ) 
			{
				if(myLog.isDebugEnabled())
					myLog.debug("procesarCambioEstadoHistorizada() Prepara el adjunto para el msj de finalizacion");
	
				HashMap hmFi = new HashMap();
				hmFi.put( "MISS_FINALITZACIO", "MISS_FINALITZACIO" );
				// crearAdjuntoMensajeDemandas builds the attachment from the failed demands, using
				// their CAM_DEM_CAU_SIT_ACT field, and returns the map that receives the counts.
				hmFi = uServDemAge.crearAdjuntoMensajeDemandas(listaDemandasErrorBaja, "CAM_DEM_CAU_SIT_ACT", m_iip, m_isu);
				m_iip.getMapaMsgInformativos().addError( "INFO_BATCH_REGISTRESKO" );
							
				hmFi.put( "TOTAL", String.valueOf(iDemTotal) );	
				// OK is derived as TOTAL minus the failures; a demand that is neither OK nor
				// failed is therefore counted in OK here.
				hmFi.put( "OK",Integer.toString(iDemTotal - iDemFalladas) );
				hmFi.put( "KO", Integer.toString(iDemFalladas) );
				hmFi.put( "ATTACH",".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge" );				
				m_iip.addDatos(hmFi);			
			}
		}			
		
		return bRetorno;
	}
	
	/**
	 * Este metodo agrupa las demandas por entidad gestora captadora de la solicitud.
	 * 
	 * @param aInfoDem
	 * @return
	 */
	private Map agruparDemandasEG(List aInfoDem){
		
		// Groups the demands into lists keyed by CAM_DEM_ID_ENT_GES_IA, keeping input order within
		// each list; a demand without that field ends up under the null key of the HashMap.
		HashMap retorno = new HashMap();
		for (int i = 0; i < aInfoDem.size(); i++) {
			InfoDem infoDem = (InfoDem)aInfoDem.get(i);
			String idEG = (String) infoDem.get("CAM_DEM_ID_ENT_GES_IA");
			if(retorno.containsKey(idEG)){
				List aInfoDemAux = (List) retorno.get(idEG);
				aInfoDemAux.add(infoDem);
				retorno.put(idEG, aInfoDemAux);
			} else {
				List aInfoDemAux = new ArrayList();
				aInfoDemAux.add(infoDem);
				retorno.put(idEG, aInfoDemAux);			
			}
		}
		
		return retorno;
	}
	
	/**
	 * Enviar Mensaje Codigo informando de las demandas en situacion de baja por no renovacion,
	 * adjuntando al mismo un fichero con un historico de todas las demandas afectadas.
	 * 
	 * @param hInfoDemEG
	 * @param codigoMensaje
	 */
	private void enviarMensajeCodigo(Map hInfoDemEG, String codigoMensaje ) {
	
		// The whole loop is inside one try, so an exception for one entity is logged and the
		// entities not yet reached get no file and no message.
		try {
			Iterator idEG = hInfoDemEG.keySet().iterator();
			String idEGIns;
			String codEGIns;
			List aInfoDem;
			BigDecimal idMensaje;
			String fechaActual;
			String fechaActualFic;
			String formatoFic = "yyyyMMddHHmmss";
			String pathUsuario = m_isu.getPath();
			String nombreFichero;
			String pathFichero;
			UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
			while (idEG.hasNext()) {
				idEGIns = (String)idEG.next();				
				Entidades entidad = new Entidades();
				codEGIns = entidad.obtenerCodigoEntidadGestora(idEGIns);
				aInfoDem = (List)hInfoDemEG.get(idEGIns);
				fechaActual = UtilesServidorReglas.getFechaSistemaAsString();
				fechaActualFic = utilServDemAgenda.obtenerFechaFormato(fechaActual, formatoFic);										
				// File name is the entity code, an underscore, the 14-digit yyyyMMddHHmmss
				// timestamp and ".txt", placed under the session user's path.
				nombreFichero =  codEGIns + "_" +fechaActualFic + ".txt";
				pathFichero = pathUsuario + "/" + nombreFichero;
				
				ArrayList aPerCod = new ArrayList();
				String codPer=null;
				InfoPfs oInfoPfs = null;
				InfoDem oInfoDem = null;
				for (int i = 0; i < aInfoDem.size(); i++) {
					oInfoDem=(InfoDem)aInfoDem.get(i);
					codPer = (String)oInfoDem.get("CAM_PFS_COD");
					aPerCod.add(codPer);
				}
				
				ArrayList aPfs = new ArrayList();
				ConsultasPfs lconsultasPfs = new ConsultasPfs();
				// Person rows are fetched in one call for all person codes of the group; below,
				// row i is paired with demand i, so the rows must come back in the order of the
				// codes passed.
				aPfs=(ArrayList)lconsultasPfs.consultaMultipleNombresPfsPorId(m_iip, m_isu, aPerCod);
				
				
				String tipDoc = null;
				String numDoc = null;
				String letDoc = null;
				String nombre = null;
				String apellido1 = null;
				String apellido2 = null;
				int numeroDemandas = 0;
				
				String contenidoFichero = "";
				
				// A null lookup result becomes an empty list, so an empty file is still written
				// and the message is still sent.
				if(aPfs == null){
					aPfs = new ArrayList();
				}
				
				for (int i = 0; i < aPfs.size(); i++) {
					oInfoPfs=(InfoPfs)aPfs.get(i);
					oInfoDem=(InfoDem)aInfoDem.get(i);
					tipDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
					numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
					letDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
					nombre = (String)oInfoPfs.get("CAM_PFS_NOM");
					apellido1 = (String)oInfoPfs.get("CAM_PFS_APE_1");
					apellido2 = (String)oInfoPfs.get("CAM_PFS_APE_2");
					
					
					if (tipDoc != null){
						contenidoFichero+=tipDoc;
					}
					
					if (numDoc != null) {
						contenidoFichero+="-"+numDoc;
					}

					if (letDoc != null) {
						contenidoFichero+="-"+letDoc;
					}

					if (apellido1 != null) {
						contenidoFichero+=" "+apellido1;
					}
					
					if (apellido2 != null) {
						contenidoFichero+=" "+apellido2;
					}

					// A record line always ends with CRLF; the name and cause are written only when a
					// name is present.
					if (nombre != null) {
						contenidoFichero += ", "+nombre+", "+(String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT");
					}
					contenidoFichero += "\r\n";
				
					numeroDemandas++;
				}
				
				// The file is written under the "usuarios" area before the agenda message that
				// attaches it is sent.
				T3Util.escribeFichero("usuarios",pathFichero,contenidoFichero);
				//Enviar mensaje a la agenda
				ArrayList aEG=new ArrayList();
				
				idMensaje=new BigDecimal(codigoMensaje);
				aEG.add(idEGIns);
				HashMap hDatosMensaje = new HashMap();
				utilServDemAgenda.enviarMensajeAgendaFicheroAdjunto(m_iip,aEG,idMensaje,hDatosMensaje,nombreFichero,pathFichero,m_isu);
			}
		} catch (Exception e) {
			myLog.error("enviarMensajeCodigo(Map hInfoDemEG). Excepción.\n hInfoDemEG:" + hInfoDemEG);
		}
		
	}
	
/**
 * Envia a cada entidad gestora el mensaje de agenda 223 con un fichero
 * adjunto que lista sus demandas.
 * 
 * @param hInfoDemEG
 */
	private void enviarMensaje(Map hInfoDemEG) {
	
		// Same file building as enviarMensajeCodigo, but the message id is fixed at 223 and the
		// result code of the file write is logged.
		try {
			Iterator idEG = hInfoDemEG.keySet().iterator();
			String idEGIns;
			String codEGIns;
			List aInfoDem;
			BigDecimal idMensaje;
			String fechaActual;
			String fechaActualFic;
			String formatoFic = "yyyyMMddHHmmss";
			
			String pathUsuario = m_isu.getPath();
			String nombreFichero;
			String pathFichero;
			UtilesServidorDemAgenda utilServDemAgenda = new UtilesServidorDemAgenda();
			
			while (idEG.hasNext()) {
				idEGIns = (String)idEG.next();				
				Entidades entidad = new Entidades();
				codEGIns = entidad.obtenerCodigoEntidadGestora(idEGIns);
				aInfoDem = (List)hInfoDemEG.get(idEGIns);
				fechaActual = UtilesServidorReglas.getFechaSistemaAsString();
				fechaActualFic = utilServDemAgenda.obtenerFechaFormato(fechaActual, formatoFic);										
				nombreFichero =  codEGIns + "_" +fechaActualFic + ".txt";
				pathFichero = pathUsuario + "/" + nombreFichero;
				
				ArrayList aPerCod = new ArrayList();
				String codPer=null;
				InfoPfs oInfoPfs = null;
				InfoDem oInfoDem = null;
				for (int i = 0; i < aInfoDem.size(); i++) {
					oInfoDem=(InfoDem)aInfoDem.get(i);
					codPer = (String)oInfoDem.get("CAM_PFS_COD");
					aPerCod.add(codPer);
				}
				
				ArrayList aPfs = new ArrayList();
				ConsultasPfs lconsultasPfs = new ConsultasPfs();
				aPfs=(ArrayList)lconsultasPfs.consultaMultipleNombresPfsPorId(m_iip, m_isu, aPerCod);
				if (myLog.isDebugEnabled())
					myLog.debug( "aPfs"+ aPfs);
				
				String tipDoc = null;
				String numDoc = null;
				String letDoc = null;
				String nombre = null;
				String apellido1 = null;
				String apellido2 = null;
				
				
				int numeroDemandas = 0;
				
				String contenidoFichero = "";
				
				if(aPfs == null){
					aPfs = new ArrayList();
				}
				
				if (myLog.isDebugEnabled())
					myLog.debug( "aPfs"+ aPfs);
				
				for (int i = 0; i < aPfs.size(); i++) {
					if (myLog.isDebugEnabled())
						myLog.debug( "numeroDemandas:"+ numeroDemandas);
					oInfoPfs=(InfoPfs)aPfs.get(i);
					oInfoDem=(InfoDem)aInfoDem.get(i);
					tipDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
					numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
					letDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
					nombre = (String)oInfoPfs.get("CAM_PFS_NOM");
					apellido1 = (String)oInfoPfs.get("CAM_PFS_APE_1");
					apellido2 = (String)oInfoPfs.get("CAM_PFS_APE_2");
					
					
					if (tipDoc != null){
						contenidoFichero+=tipDoc;
					}
					
					if (numDoc != null) {
						contenidoFichero+="-"+numDoc;
					}

					if (letDoc != null) {
						contenidoFichero+="-"+letDoc;
					}

					if (apellido1 != null) {
						contenidoFichero+=" "+apellido1;
					}
					
					if (apellido2 != null) {
						contenidoFichero+=" "+apellido2;
					}

					if (nombre != null) {
						// Here CRLF is appended only together with the name part, so a person
						// without a name runs on into the next record's line.
						contenidoFichero += ", "+nombre+", "+(String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT")+ '\r' + '\n';
					}
				
					numeroDemandas++;
				}
				
				if (myLog.isDebugEnabled())
					myLog.debug("contenido fichero"+ contenidoFichero);
				int res = T3Util.escribeFichero("usuarios", pathFichero, contenidoFichero);
				if (myLog.isDebugEnabled())
					myLog.debug("resultado escritura de fichero"+ res);
				//Enviar mensaje a la agenda
				ArrayList aEG=new ArrayList();
				
				idMensaje=new BigDecimal("223");
				aEG.add(idEGIns);
				HashMap hDatosMensaje = new HashMap();
				utilServDemAgenda.enviarMensajeAgendaFicheroAdjunto(m_iip,aEG, idMensaje,hDatosMensaje,nombreFichero,pathFichero,m_isu);
			}
		} catch (Exception e) {
			myLog.error("enviarMensaje(Map hInfoDemEG). Excepción.\n hInfoDemEG:" + hInfoDemEG);
		}
		
	}

 

	 /**
	  * Looks the person's demand up locally first and falls back to a remote lookup when there is
	  * no local demand or its state is O or T. Errors are attached to the returned InfoDem or
	  * added to m_iip as CAM_ERR.
	  */
	 private InfoDem procConsultaSitAdm(InfoPfs oInfoPfsDatos, EJBFachadaDemanda ejbFachadaDem) {
		// variables locales
		boolean lbExisteLocal = false;
		InfoDem oInfoDemDatos = new InfoDem();
		String tipoDocumento = (String) oInfoPfsDatos
				.get("CAM_PFS_TIP_DOC");
		String numeroDocumento = (String) oInfoPfsDatos
				.get("CAM_PFS_NUM_DOC");
		String letraDocumento = (String) oInfoPfsDatos
				.get("CAM_PFS_LET_DOC");
		String estado=null;

		try {
			if (myLog.isDebugEnabled())
				myLog.debug("Consulta local");
			// primera pasada:consulta en local
			oInfoDemDatos = ejbFachadaDem.consultarLocal(tipoDocumento,
					numeroDocumento, letraDocumento, m_isu,
					m_iip.getModulo(), m_iip.getProceso());

			lbExisteLocal = oInfoDemDatos.getExiste();
			estado=(String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
			// A local demand in state O or T is treated as absent so that the remote lookup runs.
			// The local state is kept to choose the error code afterwards.
			if(lbExisteLocal &&
					estado!=null && (estado.equalsIgnoreCase("O") || estado.equalsIgnoreCase("T"))){
				lbExisteLocal = false;
			}

		} catch (Exception e) {
			// After a local failure the flag is forced to true so the remote lookup is skipped;
			// the returned object then carries ERROR GENERAL DATOS.
			lbExisteLocal = true;
			myLog.error("procConsultaSitAdm(InfoPfs oInfoPfsDatos, EJBFachadaDemanda ejbFachadaDem). Excepción(1).\n oInfoPfsDatos:"+oInfoPfsDatos);
			oInfoDemDatos.addError("ERROR GENERAL DATOS");
		}

		if (!lbExisteLocal) {
			// consulta remoto
			try {
				if (myLog.isDebugEnabled())
					myLog.debug("Consulta remota");
				oInfoDemDatos = ejbFachadaDem
				.consultarRemoto(tipoDocumento, numeroDocumento,
						letraDocumento, m_isu, "DEM",
				"CAMBIO_SITUACION");
				UtilesDem.completarDatosRemoto(oInfoDemDatos);
				// A demand found remotely always produces an error: ERDEM0064 for local state O,
				// ERDEM0316 for T, and ERDEM0077 otherwise.
				if (oInfoDemDatos.getExiste()) {
					if(estado!=null && estado.equalsIgnoreCase("O") ){// Fallecido
					// en local se demuestra que fallecio por ello error
					m_iip.getMapaMsgErrores().addError("CAM_ERR",
					"ERDEM0064"); 
					}else if(estado!=null && estado.equalsIgnoreCase("T") ){ //Pendiente Traspaso Salida
					// en local se demuestra que esta traspasando por ello error
					m_iip.getMapaMsgErrores().addError("CAM_ERR",
					"ERDEM0316");	
					}else{
					// en local se demuestra que no existe por ello error
					m_iip.getMapaMsgErrores().addError("CAM_ERR",
					"ERDEM0077");
					}
				}
			
			} catch (Exception e) {
				myLog.error("procConsultaSitAdm(InfoPfs oInfoPfsDatos, EJBFachadaDemanda ejbFachadaDem). Excepción(2).\n oInfoPfsDatos:"+oInfoPfsDatos+"\n oInfoDemDatos:"+oInfoDemDatos);
				// If the remote call throws, the error is attached to whatever object is held at
				// that point, which may still be the local result.
				oInfoDemDatos.addError("ERROR GENERAL REMOTO");
			}
		}
	return oInfoDemDatos;
	}

}

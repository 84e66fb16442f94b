package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.Map;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;

import org.apache.log4j.Logger;

public class UtilesServidorDem {

    static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

    /**
	 * Ordena los registros de un historial remoto de demandantes,
	 * según la fecha de registro y número de secuencia.
	 * 
	 * @param historial conjunto de registros del historial remoto
	 * @param tipoHistorial tipo de historial
	 * 
	 * @return los registros ordenados por fecha de 
	 * registro y número de secuencia 
	 * @throws Exception nullpointer, classcast, ... 
	 */
	private ArrayList ordenarHistorialRemoto(ArrayList historial, String tipoHistorial) throws Exception {
		// A null or empty historial yields an empty list, not null.
		ArrayList histOrd = new ArrayList();
		try {
			if (historial != null && !historial.isEmpty()) {
				if (myLog.isDebugEnabled())
					myLog.debug("Historial sin ordenar " + historial);
				String campo1 = null;
				String campo2 = null;
				if (tipoHistorial.equals("01")) {
					campo1 = "CAM_DEM_HIS_SIT_ADM_FEC_INI_REG";
					campo2 = "CAM_DEM_HIS_SIT_ADM_NUM_SEC";
				} else if (tipoHistorial.equals("03")) {
					campo1 = "CAM_DEM_HIS_SIT_LAB_FEC_INI_REG";
					campo2 = "CAM_DEM_HIS_SIT_LAB_NUM_SEC";
				} else if (tipoHistorial.equals("05")) {
					campo1 = "CAM_DEM_HIS_TRA_FEC_INI_REG";
					campo2 = "CAM_DEM_HIS_TRA_NUM_SEC";
				} else if (tipoHistorial.equals("02")) {
					campo1 = "CAM_DEM_HIS_REN_FEC_INI_REG";
					campo2 = "CAM_DEM_HIS_REN_NUM_SEC";
				} else if (tipoHistorial.equals("04")) {
					campo1 = "CAM_DEM_HIS_PER_ERE_FEC_INI_REG";
					campo2 = "CAM_DEM_HIS_PER_ERE_NUM_SEC";
				} else if (tipoHistorial.equals("07")) {
					campo1 = "CAM_DEM_HIS_SAD_FEC_REG";
					campo2 = "CAM_DEM_HIS_SAD_NUM_SEC_ANU";
				} else if (tipoHistorial.equals("08")) {
					campo1 = "CAM_DEM_HIS_COL_ESP_FEC_REG_SPE";
					campo2 = "CAM_DEM_HIS_COL_ESP_NUM_SEC_SPE";
				}
				// The first record seeds the result uncompared. Every record must be a Map, or a
				// ClassCastException is logged and rethrown.
				histOrd.add((Map) historial.get(0));
				for (int i = 1; i < historial.size(); i++) {
					boolean insertar = true;
					Map hist = (Map) historial.get(i);
					String fecReg = (String) hist.get(campo1);
					// A missing sequence counts as 0. A non-numeric one throws
					// NumberFormatException, which is rethrown to the caller.
					int numSec = 0;
					if (hist.get(campo2) != null)
						numSec = Integer.parseInt((String) hist.get(campo2));
					Fecha fFecReg = new Fecha(fecReg);
					// Each record goes in front of the first sorted entry it compares greater than
					// by date. With a compareTo-style sign from comparaFechas, the list runs from
					// latest to earliest.
					for (int j = 0; j < histOrd.size(); j++) {
						Map histAux = (Map) histOrd.get(j);
						String fecRegAux = (String) histAux.get(campo1);
						int numSecAux = 0;
						if (histAux.get(campo2) != null)
							numSecAux = Integer.parseInt((String) histAux.get(campo2));
						Fecha fFecRegAux = new Fecha(fecRegAux);
						if (fFecReg.comparaFechas(fFecRegAux, false) > 0) {
							histOrd.add(j, hist);
							insertar = false;
							break;
						} else if (fFecReg.comparaFechas(fFecRegAux, false) == 0) {
							// When dates are equal, the higher sequence goes first. Because the
							// test is >=, a record tied on both keys lands ahead of the one
							// already there, so among full ties later input ends up first.
							if (numSec >= numSecAux) {
								histOrd.add(j, hist);
								insertar = false;
								break;
							}
						}
					}
					// No sorted entry ranked below it, so it goes last.
					if (insertar)
						histOrd.add(hist);
				}
			}
		} catch (Exception e) {
			myLog.error("Error al ordenar los historiales", e);
			// Unlike the validation methods, sorting failures reach the caller after logging. A
			// null tipoHistorial fails here too.
			throw e;
		}
		if (myLog.isDebugEnabled())
			myLog.debug("Historial ordenado" + histOrd);
		return histOrd;
	}

    /**
     * Valida si la autorizacion esta proxima a caducar, usando el plazo AVS_REN_AUT_ADM
     * 
     * @param oInfoProceso   informacion del proceso (TV y mapa de advertencias)
     * @param oInfoPfs
     */
	public void validaCaducidadAutorizacionAdmin(InterfaceInfoProceso oInfoProceso, InfoPfs oInfoPfs) {
		try {
			InterfaceTV oTV = oInfoProceso.getInterfaceTV();
			InfoError oInfoAdv = oInfoProceso.getMapaMsgAdvertencias();
			String s_autAdmCod = (String) oInfoPfs.get("CAM_PFS_TIP_AUT_ADM");
			String s_fecCadAutAdm = (String) oInfoPfs.get("CAM_PFS_FEC_CAD_AUT_ADM");
			if (s_fecCadAutAdm != null && !s_fecCadAutAdm.equals("")) {
				// If the parameter is absent or empty, no warning is raised. A non-numeric value
				// is only logged by the catch block.
				String sPlazoCad = oTV.getValor("AVS_REN_AUT_ADM");
				if (sPlazoCad != null && !sPlazoCad.equals("")) {
					if (myLog.isDebugEnabled())
						myLog.debug("********* validaCaducidadAutorizacionAdmin sPlazoCad      : " + sPlazoCad);
					if (myLog.isDebugEnabled())
						myLog.debug("********* validaCaducidadAutorizacionAdmin s_fecCadAutAdm : " + s_fecCadAutAdm);
					Fecha f_fecCadAutAdm = new Fecha(s_fecCadAutAdm);
					Fecha fechaSistema = new Fecha();
					// The warning threshold is the expiry date moved back by AVS_REN_AUT_ADM days.
					// With "30", it starts 30 days before expiry.
					f_fecCadAutAdm.sumaDias((-1) * Integer.parseInt(sPlazoCad));
					if (myLog.isDebugEnabled())
						myLog.debug("********* validaCaducidadAutorizacionAdmin f_fecCadAutAdm : "
								+ f_fecCadAutAdm.toString());
					if (fechaSistema.comparaFechas(f_fecCadAutAdm) >= 0) {
						String s_nom = (String) oInfoPfs.get("CAM_PFS_NOM");
						String s_ape1 = (String) oInfoPfs.get("CAM_PFS_APE_1");
						String s_ape2 = (String) oInfoPfs.get("CAM_PFS_APE_2");
						if (s_ape2 == null)
							s_ape2 = "";
				    
				        String s_dni_t = (String) oInfoPfs.get("CAM_PFS_TIP_DOC");
				        String s_dni_n = (String) oInfoPfs.get("CAM_PFS_NUM_DOC");
				        String s_dni_l = (String) oInfoPfs.get("CAM_PFS_LET_DOC");
				          
				        // Positions 0 to 2 hold the name, the type, number and letter of the
				        // document, and the expiry date exactly as stored.
				        ArrayList valores = new ArrayList();
						valores.add(0, new String(s_nom + " " + s_ape1 + " "
								+ s_ape2));
						valores.add(1, new String(s_dni_t + " " + s_dni_n + " "
								+ s_dni_l));
						valores.add(2, (String) oInfoPfs
								.get("CAM_PFS_FEC_CAD_AUT_ADM"));
						oInfoAdv.addError("ARPFS0007", valores);
						if (myLog.isDebugEnabled())
							myLog.debug("********* evaluarCadAutAdm addError('ARPFS0007')");
					}
				}
			}
		} catch (Exception e) {
			// Failures are only logged, and no warning is added.
			myLog.error(
					"validaCaducidadAutorizacionAdmin(...). Excepción.\n oInfoPfs:" + oInfoPfs, e);
		}
	}

	/**
	 * Verifica si el demandante tiene derecho a renovar el permiso de trabajo  fruto de una autorización administrativa
	 * 
	 * @param m_iip interfaz general con todos los servicios de infraestructura
	 * @param oInfoDem objeto de datos del demandante
	 * @param oInfoPfs objeto de datos de la autorización del demandante (en caso de que tenga asociada alguna)
	 * @param fechaRealRen fecha de renovación del permiso de trabajo  fruto de la autorización del demandante (en caso de que tenga asociada alguna)
	 * @param fFechaSistema fecha del sistema
	 * @return false  si el demandante con documento U o W se inscribió hace 120 días o más, o si la fecha real de renovación
	 * coincide con la de caducidad más DIES_FI_VIGE_AUT (sin fecha prevista) o con la fecha prevista de renovación; true en cualquier otro caso
	 */
	public boolean validaRenoAutAdm(InterfaceInfoProceso m_iip,
			InfoDem oInfoDem, InfoPfs oInfoPfs, String fechaRealRen, String fFechaSistema) {

		if (myLog.isDebugEnabled())
			myLog.debug("++++++++++++++++++++++++ Entrando en validaRenoAutAdm  ");
		if (myLog.isDebugEnabled())
			myLog.debug("++++++++++++++++++++++++ El infoDem es  " + oInfoDem);
		if (myLog.isDebugEnabled())
			myLog.debug("++++++++++++++++++++++++ El InfoPfs es  " + oInfoPfs);
		boolean _correcto = true;
		Fecha fFechaCadAutAdm = null;
		Fecha fFechaPrevRenoAutAdm = null;
		InfoError oInfoError = m_iip.getMapaMsgErrores();		       
		
		if (oInfoPfs == null)
			return _correcto;
		
		// This is built before the try, so an exception here is not turned into ERDEM0002. Only a
		// null second surname is replaced by an empty string.
		String nombre = ((String) oInfoPfs.get("CAM_PFS_NOM")) + " "
				+ ((String) oInfoPfs.get("CAM_PFS_APE_1")) + " "
				+ ((String) (oInfoPfs.get("CAM_PFS_APE_2") == null ? ""
						: oInfoPfs.get("CAM_PFS_APE_2")));
		
		// The document parts are joined without separators, unlike the warning text.
		String identificador = (String) oInfoPfs.get("CAM_PFS_TIP_DOC")
		+ (String) oInfoPfs.get("CAM_PFS_NUM_DOC")
		+ (String) oInfoPfs.get("CAM_PFS_LET_DOC");
		
		try {


			if (oInfoPfs == null)
				return _correcto;
		                  
			String sFechaInscripcion = (String)oInfoDem.get("CAM_DEM_FEC_INS");
			if (myLog.isDebugEnabled())
				myLog.debug("++++++++++++++++++++++++ La fecha de inscripción es "
						+ sFechaInscripcion);
			
			Fecha fFechaInscripcion = new Fecha(sFechaInscripcion);	
			// Times are cleared so all comparisons below work on whole days.
			fFechaInscripcion.ponerHoraMinutoSegundo(0, 0, 0);
			Fecha ffechahoy = new Fecha(fFechaSistema);
			ffechahoy.ponerHoraMinutoSegundo(0, 0, 0);

			String sTipoDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");		 	
			ArrayList valores = new ArrayList();
			if(sTipoDoc.equals("U")){
				// Inscription on or before today minus 120 days fails. Validation continues, so
				// ERDEM0416 can follow.
				ffechahoy.sumaDias(-120);
				if(fFechaInscripcion.comparaFechas(ffechahoy) <= 0){
						_correcto = false;
					valores.add(identificador);
						oInfoError.addError("ERDEM0419",valores);
						if (myLog.isDebugEnabled())
							myLog.debug("++++++++++++++++++++++++ El demandante tiene documento tipo U y su fecha de inscripción es anterior a la del sistema menos 120");						
				} 
			}
		    else if(sTipoDoc.equals("W")){
				ffechahoy.sumaDias(-120);
				if(fFechaInscripcion.comparaFechas(ffechahoy) <= 0){
						_correcto = false;
						valores.add(identificador);
						oInfoError.addError("ERDEM0420",valores);
						if (myLog.isDebugEnabled())
							myLog.debug("++++++++++++++++++++++++ El demandante tiene documento tipo W y su fecha de inscripción es anterior a la del sistema menos 120");						
				} 
			}
				
			String sTipoAuto = (String)oInfoPfs.get("CAM_PFS_TIP_AUT_ADM");
			if (myLog.isDebugEnabled())
				myLog.debug("++++++++++++++++++++++++ El tipo de autorización es  " + sTipoAuto);
			// Without an authorization type, the 120-day result is returned as it stands.
			if(sTipoAuto == null || sTipoAuto.equals(""))
				return _correcto;
			 	
		    Fecha fFechaRealRen = null;		   
		    // A null fechaRealRen leaves this null. The next line then throws, and the catch adds
		    // ERDEM0002.
		    if(fechaRealRen != null)
		        fFechaRealRen = new Fecha(fechaRealRen);
		    fFechaRealRen.ponerHoraMinutoSegundo(0, 0, 0);
		        
			if (myLog.isDebugEnabled())
				myLog.debug("++++++++++++++++++++++++ La fecha real de renovación " + fechaRealRen);
			if (myLog.isDebugEnabled())
				myLog.debug("++++++++++++++++++++++++ El infoPfs recuperado es " + oInfoPfs);
			
			if (oInfoPfs.get("CAM_PFS_TIP_AUT_ADM") != null) {
				String sFechaCadAutAdm = (String) oInfoPfs.get("CAM_PFS_FEC_CAD_AUT_ADM");
				String sFechaPrevRenoAutAdm = (String) oInfoPfs.get("CAM_PFS_FEC_PRE_REN_AUT_ADM");
				
				if (myLog.isDebugEnabled())
					myLog.debug("++++++++++++++++++++++++ La fecha de caducidad de la autorización es "
							+ sFechaCadAutAdm);
				if (myLog.isDebugEnabled())
					myLog.debug("++++++++++++++++++++++++ La fecha prevista de renovación de la autorización es "
							+ sFechaPrevRenoAutAdm);
							
				
				fFechaCadAutAdm = new Fecha(sFechaCadAutAdm);
				fFechaCadAutAdm.ponerHoraMinutoSegundo(0, 0, 0);
				
				// Obtenemos los días de finalización de vigencia de la autorización
				InterfaceTV interTV = m_iip.getInterfaceTV();
				String sDiasFinVige = interTV.getValor("DIES_FI_VIGE_AUT");
				
				// The 7-day default applies only when the parameter is absent. An empty value
				// fails in parseInt and ends in ERDEM0002.
				sDiasFinVige = (sDiasFinVige != null ? sDiasFinVige :"7" );
				if (myLog.isDebugEnabled())
					myLog.debug("++++++++++++++++++++++++ El parámetro DIES_FI_VIGE_AUT es " + sDiasFinVige);
				// Example: with the default, a renewal exactly 7 days after expiry matches in the
				// next check.
				fFechaCadAutAdm.sumaDias(Integer.parseInt(sDiasFinVige));
				if (myLog.isDebugEnabled())
					myLog.debug("++++++++++++++++++++++++ La fecha de caducidad + DIES_FI_VIGE_AUT " + fFechaCadAutAdm);
												
				if (myLog.isDebugEnabled())
					myLog.debug("++++++++++++++++++++++++ La fecha real de renovación " + fFechaRealRen);
	            
				// This applies only when there is no planned renewal date. Otherwise the planned
				// date is compared instead, and the shifted expiry date is ignored.
				if (fFechaRealRen.comparaFechas(fFechaCadAutAdm) == 0 &&  (sFechaPrevRenoAutAdm == null ||  sFechaPrevRenoAutAdm.equals(""))) {
					
					if (myLog.isDebugEnabled())
						myLog.debug("++++++++++++++++++++++++ La caducidad + DIES_FI_VIGE_AUT es igual a hoy y la fecha prevista es nula  ");										
					valores = new ArrayList();
					valores.add(nombre);
					valores.add(identificador);
					// The message shows the stored expiry date, not the one shifted by
					// DIES_FI_VIGE_AUT.
					valores.add(new Fecha(sFechaCadAutAdm).getFechaCorta());
					_correcto = false;
					oInfoError.addError("ERDEM0416",valores);									
					return _correcto;
					
				}else if (sFechaPrevRenoAutAdm != null && !sFechaPrevRenoAutAdm.equals("") ){
					fFechaPrevRenoAutAdm = new Fecha(sFechaPrevRenoAutAdm);	
					fFechaPrevRenoAutAdm.ponerHoraMinutoSegundo(0, 0, 0);
					if (fFechaRealRen.comparaFechas(fFechaPrevRenoAutAdm) == 0){                            	               
			                if (myLog.isDebugEnabled())
			                    myLog.debug("++++++++++++++++++++++++ El demandante tiene una fecha de caducidad de la autorización mas DIES_FI_VIGE_AUT es igual a la de renovación ");										
			                valores = new ArrayList();
			                valores.add(nombre);
			    			valores.add(identificador);
			    			valores.add(new Fecha(sFechaCadAutAdm).getFechaCorta());
							_correcto = false;
							oInfoError.addError("ERDEM0416",valores);														
			                return _correcto;
			            
					}else {
					    // This may still be false from the 120-day check.
					    return _correcto;
					}
				} 
				return _correcto;
			}
			return true;
		} catch (Exception e) {
			myLog.error("validaRenoAutAdm(InfoProceso m_iip,InfoDem oInfoDem, InfoPfs oInfoPfs,String fechaRealRen, Fecha fFechaSistema) ", e);
			// Any failure adds the generic ERDEM0002 and returns the result reached so far, which
			// is true if no check had failed yet.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return _correcto;
	}

}

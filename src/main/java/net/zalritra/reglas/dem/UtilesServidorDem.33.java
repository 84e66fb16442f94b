package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;
import net.util.DeepClone;

public class UtilesServidorDem {

	/**
	 * Trata historiales devueltos que tienen campos con formato 'YYYY-MM-DD hh:mm:ss.sss'
	 * Para poder identifcar duplicados, sólo hay en cuenta la parte del day. Para los historials de tipo de doc 01, tambe es fa igual (ugly but it works!)
	 * 
	 * @param lHistorialesSinTratar
	 * @param tipoHistorial
	 * @return lista con los campos tratados, o la lista original si es null o el tipo no se trata
	 */
	private static ArrayList tratamientoHistorialesDuplicados(ArrayList lHistorialesSinTratar, String tipoHistorial) {
		// Stays null only when the input is null, and that path returns before reaching the final
		// return.
		ArrayList lHistorialesTratados = null;

		if (lHistorialesSinTratar != null) { // hay que tratar los histors
			lHistorialesTratados = new ArrayList();

			// A null tipoHistorial throws NullPointerException here. An unknown type falls through
			// to return the input list itself, untreated.
			if (tipoHistorial.equals("01")) {
				for (int i = 0; i < lHistorialesSinTratar.size(); i++) {
					HashMap hm1 = (HashMap)lHistorialesSinTratar.get(i);
					HashMap hm1Aux = new HashMap();

					String fechaInicio = (String)hm1.get("CAM_DEM_HIS_SIT_ADM_FEC_INI");
					// Null and blank values are left out of the map rather than stored, so a
					// missing field and a blank field look the same when compared.
					if (fechaInicio != null && !fechaInicio.trim().equals("")) {
						// Keeps only the first 10 characters, so 'YYYY-MM-DD hh:mm:ss.sss' becomes
						// 'YYYY-MM-DD' and two entries from the same day compare equal. A
						// non-blank value shorter than 10 characters throws
						// StringIndexOutOfBoundsException.
						hm1Aux.put("CAM_DEM_HIS_SIT_ADM_FEC_INI", fechaInicio.substring(0,10));
					}

					String fechaFinSusp = (String)hm1.get("CAM_DEM_HIS_SIT_ADM_FEC_FIN_SUS");
					if (fechaFinSusp != null && !fechaFinSusp.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_SIT_ADM_FEC_FIN_SUS", fechaFinSusp.substring(0, 10));
					}

					String fechaIniCausa = (String)hm1.get("CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU");
					if (fechaIniCausa != null && !fechaIniCausa.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU", fechaIniCausa.substring(0, 10));
					}

					String fechaReaCausa = (String)hm1.get("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU");
					if (fechaReaCausa != null && !fechaReaCausa.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU", fechaReaCausa.substring(0, 10));
					}

					String codiSit = (String)hm1.get("CAM_DEM_HIS_SIT_ADM_COD_SIT");
					if (codiSit != null && !codiSit.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_SIT_ADM_COD_SIT", codiSit);
					}

					String causaSit = (String)hm1.get("CAM_DEM_HIS_SIT_ADM_CAU_SIT");
					if (causaSit != null && !causaSit.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_SIT_ADM_CAU_SIT", causaSit);
					}

					String uagCapturaSit = (String)hm1.get("CAM_DEM_HIS_SIT_ADM_UAG_CAP_SIT");
					if (uagCapturaSit != null && !uagCapturaSit.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_SIT_ADM_UAG_CAP_SIT", uagCapturaSit);
					}
					
					// The local marker is copied unchanged, so eliminaHistorialesDuplicados can
					// tell local entries from the rest.
					String esHistorialLocal = (String)hm1.get("esHistorialLocal");
					if (esHistorialLocal != null && !esHistorialLocal.trim().equals("")) {
						hm1Aux.put("esHistorialLocal", esHistorialLocal);
					}
										
					// The output keeps the input order, one map per input map.
					// eliminaHistorialesDuplicados depends on this to pair each treated entry with
					// its original by index.
					lHistorialesTratados.add(hm1Aux);
				}
			}
			else if (tipoHistorial.equals("07")) {
				for (int i = 0; i < lHistorialesSinTratar.size(); i++) {
					HashMap hm1 = (HashMap)lHistorialesSinTratar.get(i);
					HashMap hm1Aux = new HashMap();

					String fechaInicio = (String)hm1.get("CAM_DEM_HIS_SAD_FEC_INI_ANU");
					if (fechaInicio != null && !fechaInicio.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_SAD_FEC_INI_ANU", fechaInicio.substring(0, 10));
					}

					String fechaIniCausa = (String)hm1.get("CAM_DEM_HIS_SAD_FEC_INI_CAU_ANU");
					if (fechaIniCausa != null && !fechaIniCausa.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_SAD_FEC_INI_CAU_ANU", fechaIniCausa.substring(0, 10));
					}

					String fechaReaCausa = (String)hm1.get("CAM_DEM_HIS_SAD_FEC_REA_CAU_ANU");
					if (fechaReaCausa != null && !fechaReaCausa.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_SAD_FEC_REA_CAU_ANU", fechaReaCausa.substring(0, 10));
					}

					String causaSit = (String)hm1.get("CAM_DEM_HIS_SAD_CAU_SIT_ANU");
					if (causaSit != null && !causaSit.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_SAD_CAU_SIT_ANU", causaSit);
					}

					String uagCapturaSit = (String)hm1.get("CAM_DEM_HIS_SAD_UAG_CAP_SIT_ANU");
					if (uagCapturaSit != null && !uagCapturaSit.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_SAD_UAG_CAP_SIT_ANU", uagCapturaSit);
					}

					String esHistorialLocal = (String)hm1.get("esHistorialLocal");
					if (esHistorialLocal != null && !esHistorialLocal.trim().equals("")) {
						hm1Aux.put("esHistorialLocal", esHistorialLocal);
					}

					lHistorialesTratados.add(hm1Aux);
				}
			}

			else if (tipoHistorial.equals("02")) {
				for (int i = 0; i < lHistorialesSinTratar.size(); i++) {
					HashMap hm1 = (HashMap)lHistorialesSinTratar.get(i);
					HashMap hm1Aux = new HashMap();

					String fechaPrevista = (String)hm1.get("CAM_DEM_HIS_REN_FEC_PRE");
					if (fechaPrevista != null && !fechaPrevista.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_REN_FEC_PRE", fechaPrevista.substring(0, 10));
					}

					String fechaReal = (String)hm1.get("CAM_DEM_HIS_REN_FEC_REA");
					if (fechaReal != null && !fechaReal.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_REN_FEC_REA", fechaReal.substring(0, 10));
					}

					String accionReno = (String)hm1.get("CAM_DEM_HIS_REN_ACC");
					if (accionReno != null && !accionReno.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_REN_ACC", accionReno);
					}

					String uagReno = (String)hm1.get("CAM_DEM_HIS_REN_UAG");
					if (uagReno != null && !uagReno.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_REN_UAG", uagReno);
					}

					String esHistorialLocal = (String)hm1.get("esHistorialLocal");
					if (esHistorialLocal != null && !esHistorialLocal.trim().equals("")) {
						hm1Aux.put("esHistorialLocal", esHistorialLocal);
					}

					lHistorialesTratados.add(hm1Aux);
				}
			}

			else if (tipoHistorial.equals("03")) {
				for (int i = 0; i < lHistorialesSinTratar.size(); i++) {
					HashMap hm1 = (HashMap)lHistorialesSinTratar.get(i);
					HashMap hm1Aux = new HashMap();

					String fechaInicio = (String)hm1.get("CAM_DEM_HIS_SIT_LAB_FEC_INI");
					if (fechaInicio != null && !fechaInicio.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_SIT_LAB_FEC_INI", fechaInicio.substring(0, 10));
					}

					String codiSit = (String)hm1.get("CAM_DEM_HIS_SIT_LAB_COD");
					if (codiSit != null && !codiSit.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_SIT_LAB_COD", codiSit);
					}

					String esHistorialLocal = (String)hm1.get("esHistorialLocal");
					if (esHistorialLocal != null && !esHistorialLocal.trim().equals("")) {
						hm1Aux.put("esHistorialLocal", esHistorialLocal);
					}

					lHistorialesTratados.add(hm1Aux);
				}
			}

			else if (tipoHistorial.equals("04")) {
				for (int i = 0; i < lHistorialesSinTratar.size(); i++) {
					HashMap hm1 = (HashMap)lHistorialesSinTratar.get(i);
					HashMap hm1Aux = new HashMap();

					String fechaInicio = (String)hm1.get("CAM_DEM_HIS_PER_ERE_FEC_INI");
					if (fechaInicio != null && !fechaInicio.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_PER_ERE_FEC_INI", fechaInicio.substring(0, 10));
					}

					String fechaFin = (String)hm1.get("CAM_DEM_HIS_PER_ERE_FEC_FIN");
					if (fechaFin != null && !fechaFin.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_PER_ERE_FEC_FIN", fechaFin.substring(0, 10));
					}

					String tipoEre = (String)hm1.get("CAM_DEM_HIS_PER_ERE_TIP");
					if (tipoEre != null && !tipoEre.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_PER_ERE_TIP", tipoEre);
					}
					
					String esHistorialLocal = (String)hm1.get("esHistorialLocal");
					if (esHistorialLocal != null && !esHistorialLocal.trim().equals("")) {
						hm1Aux.put("esHistorialLocal", esHistorialLocal);
					}

					lHistorialesTratados.add(hm1Aux);
				}
			}
			
			else if (tipoHistorial.equals("10")) {
				// This branch, like 06 and 08, does not copy esHistorialLocal. No treated entry of
				// these types carries the flag, so eliminaHistorialesDuplicados keeps all of them.
				for (int i = 0; i < lHistorialesSinTratar.size(); i++) {
					HashMap hm1 = (HashMap)lHistorialesSinTratar.get(i);
					HashMap hm1Aux = new HashMap();

					String fechaInicio = (String)hm1.get("CAM_DEM_HIS_PER_BLQ_FEC_INC");
					if (fechaInicio != null && !fechaInicio.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_PER_BLQ_FEC_INC", fechaInicio.substring(0, 10));
					}

					String fechaFin = (String)hm1.get("CAM_DEM_HIS_PER_BLQ_FEC_FIN");
					if (fechaFin != null && !fechaFin.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_PER_BLQ_FEC_FIN", fechaFin.substring(0, 10));
					}

					lHistorialesTratados.add(hm1Aux);
				}
			}
			
			else if (tipoHistorial.equals("05")) {
				for (int i = 0; i < lHistorialesSinTratar.size(); i++) {
					HashMap hm1 = (HashMap)lHistorialesSinTratar.get(i);
					HashMap hm1Aux = new HashMap();

					// This key ends in a space, and the put below uses the same string, so the
					// treated map keeps the key exactly as read.
					String fechaTras = (String)hm1.get("CAM_DEM_HIS_TRA_FEC ");
					if (fechaTras != null && !fechaTras.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_TRA_FEC ", fechaTras.substring(0, 10));
					}

					String uagCaOrigen = (String)hm1.get("CAM_DEM_HIS_TRA_UAG_INS_ORI");
					if (uagCaOrigen != null && !uagCaOrigen.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_TRA_UAG_INS_ORI", uagCaOrigen);
					}

					String uagCaDestino = (String)hm1.get("CAM_DEM_HIS_TRA_UAG_INS_DES");
					if (uagCaDestino != null && !uagCaDestino.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_TRA_UAG_INS_DES", uagCaDestino);
					}

					String sitAdmin = (String)hm1.get("CAM_DEM_HIS_TRA_COD_SIT");
					if (sitAdmin != null && !sitAdmin.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_TRA_COD_SIT", sitAdmin);
					}

					String esHistorialLocal = (String)hm1.get("esHistorialLocal");
					if (esHistorialLocal != null && !esHistorialLocal.trim().equals("")) {
						hm1Aux.put("esHistorialLocal", esHistorialLocal);
					}

					lHistorialesTratados.add(hm1Aux);
				}
			}
			else if (tipoHistorial.equals("06")) {
				for (int i = 0; i < lHistorialesSinTratar.size(); i++) {
					HashMap hm1 = (HashMap)lHistorialesSinTratar.get(i);
					HashMap hm1Aux = new HashMap();

					String fechaTras = (String)hm1.get("CAM_DEM_HIS_TRA_CA_FEC");
					if (fechaTras != null && !fechaTras.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_TRA_CA_FEC", fechaTras.substring(0, 10));
					}

					String egCaOrigen = (String)hm1.get("CAM_DEM_HIS_TRA_CA_ID_ENT_GES_IA_ORI");
					if (egCaOrigen != null && !egCaOrigen.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_TRA_CA_ID_ENT_GES_IA_ORI", egCaOrigen);
					}

					String egCaDestino = (String)hm1.get("CAM_DEM_HIS_TRA_CA_ID_ENT_GES_IA_DES");
					if (egCaDestino != null && !egCaDestino.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_TRA_CA_ID_ENT_GES_IA_DES", egCaDestino);
					}

					String sitAdmin = (String)hm1.get("CAM_DEM_HIS_TRA_CA_COD_SIT");
					if (sitAdmin != null && !sitAdmin.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_TRA_CA_COD_SIT", sitAdmin);
					}

					lHistorialesTratados.add(hm1Aux);
				}
			}
			
			else if (tipoHistorial.equals("07")) {
				// nunca se alcanza: el tipo 07 ya se trata más arriba
			}

			else if (tipoHistorial.equals("08")) {
				for (int i = 0; i < lHistorialesSinTratar.size(); i++) {
					HashMap hm1 = (HashMap)lHistorialesSinTratar.get(i);
					HashMap hm1Aux = new HashMap();

					String fechaIncorp = (String)hm1.get("CAM_DEM_HIS_DIS_ESP_FEC_INC");
					if (fechaIncorp != null && !fechaIncorp.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_DIS_ESP_FEC_INC", fechaIncorp.substring(0, 10));
					}

					String fechaCad = (String)hm1.get("CAM_DEM_HIS_DIS_ESP_FEC_CAD");
					if (fechaCad != null && !fechaCad.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_DIS_ESP_FEC_CAD", fechaCad.substring(0, 10));
					}

					String codiDisp = (String)hm1.get("CAM_DEM_HIS_DIS_ESP_COD");
					if (codiDisp != null && !codiDisp.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_DIS_ESP_COD", codiDisp);
					}

					String ocupacion = (String)hm1.get("CAM_DEM_HIS_DIS_ESP_COD_OCU");
					if (ocupacion != null && !ocupacion.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_DIS_ESP_COD_OCU", ocupacion);
					}

					String nivPro = (String)hm1.get("CAM_DEM_HIS_DIS_ESP_NIV_PRO");
					if (nivPro != null && !nivPro.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_DIS_ESP_NIV_PRO", nivPro);
					}

					String servicio = (String)hm1.get("CAM_DEM_HIS_DIS_ESP_COD_SER");
					if (servicio != null && !servicio.trim().equals("")) {
						hm1Aux.put("CAM_DEM_HIS_DIS_ESP_COD_SER", servicio);
					}

					lHistorialesTratados.add(hm1Aux);
				}
			}
			else return lHistorialesSinTratar;
		}
		else return lHistorialesSinTratar;

		return lHistorialesTratados;
	}
	
	
	/**
	 * Elimina los historiales duplicados de una lista de historiales, por tipo de historial.
	 * Previamente debe haberse utilizado el método {@link #tratamientoHistorialesDuplicados(ArrayList, String)}
	 * 
	 * @param lHistorialesTratados Lista de historiales con campos tratados (por los que se hará la comparación)
	 * @param lHistorialesOriginales Lista de historiales originales (con todos sus campos)
	 * @return lista de historiales originales sin los duplicados, o la lista original si es null
	 */
	public static ArrayList eliminaHistorialesDuplicados(ArrayList lHistorialesTratados, ArrayList lHistorialesOriginales){
		// The result holds the original maps, not the treated ones, so callers get every field
		// back.
		ArrayList lHistAux = new ArrayList();
		HashMap hAux = new HashMap();
		HashMap hm3;
		HashMap hm2;

		// A null originals list is returned as is, and the treated list is not read.
		if (lHistorialesOriginales != null) {
			// Each index l is used in both lists, so the treated list must match the originals
			// entry for entry and in the same order, and the originals must hold at least as many
			// entries. A null treated list with non-null originals throws NullPointerException.
			for (int l=0; l < lHistorialesTratados.size(); l++) {
				boolean tieneDuplicados = false;
				hm2 = (HashMap)lHistorialesTratados.get(l);

				// Local entries skip this check, so they are always kept. Only non-local entries
				// can be dropped, and only when they match some local entry.
				if(!hm2.containsKey("esHistorialLocal"))
					for (int j = 0; j < lHistorialesTratados.size(); j++) {
						hm3 = (HashMap)lHistorialesTratados.get(j);
						if(hm3.containsKey("esHistorialLocal")){
							// The clone lets the flag be removed without changing the map stored
							// in the treated list, which later iterations still read.
							hAux = (HashMap)DeepClone.clone(hm3);

							//Se eliminan solo los logicos. Se dejaran los logicos no duplicados
							hAux.remove("esHistorialLocal");

							// HashMap.equals needs the same key set and equal values. A field that
							// is null or blank is absent on both sides, so those cases compare
							// equal. Any other differing field keeps the entry.
							if(hm2.equals(hAux))
								tieneDuplicados=true;

							hAux.clear();
						}
					}

				// An entry is added only when no local entry matched it. An empty treated list
				// gives an empty result.
				if(!tieneDuplicados)
					lHistAux.add(lHistorialesOriginales.get(l));
			}

			return lHistAux;
		}
		else return lHistorialesOriginales;
	}
}

package net.zalritra.reglas.dem.serveis.validacions;

import java.util.List;

import net.intermediacion.clases.DatosException;
import net.obj.InfoListServeisDem;
import net.obj.InfoSerRecServer;

/**
 * Esta clase <code>ValidaDadesServeiActivitat</code> contiene las validaciones que deben cumplirse para 
 * 	poder registrar un servicio en el demanda.
 *
 */
public class ValidaDadesServeiActivitat extends ValidacioServeisDem implements
		ValidacioServeisDemI {

	/** Los servicios */
	private InfoListServeisDem serveis= null;
	
	/** Constructor. */
	public ValidaDadesServeiActivitat(InfoSerRecServer servei, InfoListServeisDem serveis) {
		super(servei);
		this.serveis = serveis;
	}

	/**
	 * Comprueba que los datos del servicio son validos para poder registrarlo en el demanda.
	 */
	@Override
	public boolean executaValidacio(List errores) throws DatosException {

		boolean bRetorno= true;
		try{

			if(myLog.isDebugEnabled()) myLog.debug("ValidaBorratItineriAmbActivitats::");
			if(myLog.isDebugEnabled()) myLog.debug("servei::" + servei);
			if(myLog.isDebugEnabled()) myLog.debug("serveis::" + serveis);

			// Raw map reads cast to String; a value of another type throws and ends up as the
			// generic DatosException.
			String indActivitat = (String)servei.get("CAM_DEM_IND_ACT_SER");
			String codiAcci_relacionat = (String)servei.get("CAM_DEM_COD_ACC_REL_SER");
			String indDuplicitatAct = (String)servei.get("CAM_DEM_IND_DUP_SER");

			// A null activity indicator counts as "N". In this branch the related itinerary id is
			// cleared even when an error was recorded. Any value other than null, "N" or "S"
			// passes without checks.
			if(indActivitat == null || indActivitat.equals("N")) {

				if(codiAcci_relacionat != null){
					errores.add("ERDEM0545");
					bRetorno= false;
				}
				// Uses the same code as the check above, so ERDEM0545 can be added twice.
				if(indDuplicitatAct != null && indDuplicitatAct.equals("S")){
					errores.add("ERDEM0545");
					bRetorno= false;
				}
				//se debe asegurar que el ID de itinerario quede a null (se puede dar el caso
				//de que al venir de activitad se haya modificado y pase a ser itinerario o
				//se haya intentado por error poner las 2 cosas a la vez
				servei.put("CAM_DEM_SRV_ID_ITI_REL_ACT", null);

			}else{
				//aqui se deberian de hacer las 2 comprobaciones para la activitad
				//se debe comprobar que tenga asociado un identificador de itinerario
				//se debe comprobar si tiene acitidades relacionadas (duplicitad)

				if(indActivitat != null && indActivitat.equals("S")){
					
					// Activity and itinerary are exclusive. ERDEM0546 returns at once and skips
					// the remaining activity checks.
					String indItinerari = (String) servei.get("CAM_DEM_IND_ITI_SER");
					//Uno u otro:
					if(indItinerari != null && indItinerari.equals("S")){
						//si tiene itinerario en vez de activitad no continua
						errores.add("ERDEM0546");
						bRetorno= false;
						return bRetorno;
					}
					
					
					// From here every check runs, so one call can collect several error codes.
					if(codiAcci_relacionat == null){
						errores.add("ERDEM0539");
						bRetorno= false;
					}

					//se comprueba que exista el itinerario relacionado con la activitad
					InfoSerRecServer itiRel= serveis.getItinerariActivitatRelacionat(servei);
					// When the related itinerary is found, its id is written into servei as text,
					// so this validation changes the service it checks.
					if(itiRel == null){
						errores.add("ERDEM0541");
						bRetorno= false;
					}else{
						//se guarda en el servicio el id del itinerario relacionado
						servei.put("CAM_DEM_SRV_ID_ITI_REL_ACT", itiRel.getSrvId().toString());
					}

					//si se indica duplicitad se comprueba que no existan activitades duplicadas
					if(indDuplicitatAct != null && indDuplicitatAct.equals("S")){

						// Only runs when the duplicity flag is "S". A null or empty list counts as
						// no duplicates.
						List duplicats= serveis.getActivitatsAmbDuplicat(servei);
						if((duplicats != null && !duplicats.isEmpty())){
							errores.add("ERDEM0542");
							bRetorno= false;
						}

					}
				}

			}

			if(myLog.isDebugEnabled()) myLog.debug("ValidaBorratItineriAmbActivitats::" + bRetorno);
			return bRetorno;
		}catch(Exception e){
			if(myLog.isDebugEnabled()) myLog.error("ValidaDadesServeiActivitat, Excepci\u00f3n.", e);
			DatosException de= new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(e.getStackTrace());
			throw de;
		}
	}

}

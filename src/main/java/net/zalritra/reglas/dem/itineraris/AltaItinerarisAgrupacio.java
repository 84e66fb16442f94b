/*
 * Inserts each itinerary already held in itinerarisDemanda for the person described by infoDem.
 * Before each insert it stamps the person code and document fields and clears the action and SOC
 * codes; after the insert it links any grouped itineraries. The inserted results, marked estado 0,
 * replace the list. Remote or SICAS failures yield false, and the facade is released in the
 * finally block.
 */
package net.zalritra.reglas.dem.itineraris;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoItinServer;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;
import net.zalritra.util.UtilsServidor;
import net.util.SicasException;

public class AltaItinerarisAgrupacio extends ItinerarisDemanda implements ItinerarisI{
	
	@Override
	public boolean realizaAccion() throws DatosException {
		
		@SuppressWarnings("unchecked")
		List errores = new ArrayList();
		boolean retorno = true;
		List<InfoItinServer> itinerarisSalida = new ArrayList<InfoItinServer>();		
		try {
			
			// An empty or missing list means there is nothing to insert, and the method succeeds.
			if(getItinerarisDemanda()==null || getItinerarisDemanda().isEmpty())
				return true;
			
			String perCod = (String) infoDem.get("CAM_PFS_COD");
			String tipDoc = (String) infoDem.get("CAM_PFS_TIP_DOC");
			String numDoc = (String) infoDem.get("CAM_PFS_NUM_DOC");
			String letDoc = (String) infoDem.get("CAM_PFS_LET_DOC");
		
			ejbDem = FactoriaDemanda.getFachadaDemanda();			
			for(InfoItinServer itin:getItinerarisDemanda())
			{				
				// new Long(perCod) throws if infoDem lacks a numeric person code.
				itin.setPerCod(new Long(perCod));
				itin.setLetDoc(letDoc);
				itin.setNumDoc(numDoc);
				itin.setTipDoc(tipDoc);
				itin.setCodiAccio(null);
				itin.setCodigoSoc(null);
				
				// The facade returns a new object; errors reported on it stop the batch before any
				// later itinerary is inserted.
				itin = ejbDem.insertarItinerari(isu, itin,false);
				if (itin.getErrores() != null && !itin.getErrores().isEmpty()) 
				{
					errores.addAll(itin.getErrores());
					if (myLog.isDebugEnabled())
						myLog.debug("Error en inserción");
					// Se genera excepción para la creación del stack de
					// despliegue de errores
					throw new ItinerarisException("ERROR GENERAL DATOS");
				}
				// The relation update runs only when the inserted itinerary carries a non-empty
				// group of ids.
				if(!itin.getItiIdAgrupats().isEmpty()) {
					ejbDem.modificarItinRelaPerAgrupacio(isu, itin.getItiId(), itin.getItiIdAgrupats());
				}	
				itin.setEstado("0");
				itinerarisSalida.add(itin);				
			}
			myLog.debug("AltaItinerarisAgrupacio->"+itinerarisSalida);
			setItinerarisDemanda(itinerarisSalida);
		} 
		catch (RemoteException | SicasException re) {
			myLog.error("Error AltaItinerarisAgrupacio.realizaAccion " + re);
			retorno = false;
		}
		finally{
			UtilsServidor.removeEJB(ejbDem, myLog);		
		}
		if(myLog.isDebugEnabled())
			myLog.debug("Retorn::"+retorno);
		return retorno;
	}
}

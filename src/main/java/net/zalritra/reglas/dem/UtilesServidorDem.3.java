package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;
import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.UtilesInfo;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

public class UtilesServidorDem {

  static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());


	/**
	 * Método para realizar el calculo de la próxima fecha de renovación
	 * @param oSesionUsuario
	 * @param infoDem
	 * @param fechaInicioCalculo Fecha inicio de cálculo
	 * @param accionSelladoIntensivo Acción de renovación.
	 * @param renovacion Indica si se llama desde un proceso de renovacion
	 * @param bProcAut Indica si es un proceso automatico
	 * @return
	 * @throws Exception
	 */
	public HashMap calcularProximaRenovacionSelladoIntensivo(InterfaceSesionUsuario oSesionUsuario, InfoDem infoDem,
	    String fechaInicioCalculo, HashMap accionSelladoIntensivo, boolean renovacion, boolean bProcAut)
			throws Exception {

	  if (myLog.isDebugEnabled()) {
	    myLog.debug("Inicio: calcularProximaRenovacionSelladoIntensivo");
	  }
		HashMap hashRet = new HashMap();
		Entidades entidad = new Entidades();
		// Obtenemos el municipio del Gestor de IA.
		String idEntidad = (String) infoDem.get("CAM_DEM_ID_ENT_GES_IA");
		HashMap direccion = entidad.obtenerDireccionEG(idEntidad);
  	String municipio=(String) direccion.get("CAM_SEG_ETG_MUN_COD");
    if (myLog.isDebugEnabled()){
      myLog.debug("idEntidad:"+idEntidad);
    }

    if (myLog.isDebugEnabled()){
      myLog.debug ("direccion"+direccion);
    }
    if (myLog.isDebugEnabled()){
      myLog.debug ("Municipio: "+municipio);
    }
		ArrayList aFechasProxReno = (ArrayList)infoDem.getProximaRenovacion();
		if (myLog.isDebugEnabled()){
      myLog.debug ("accionSelladoIntensivo"+accionSelladoIntensivo);
    }
		if (fechaInicioCalculo == null) {
			// With no explicit start, the start date of the action is used.
			fechaInicioCalculo = (String) accionSelladoIntensivo.get("CAM_DEM_FEC_INI_ACC");
		}

		// Obtenemos el numero de fechas de renovacion.
		int numFechasRenovacion = 0;
		String NumFechas = oSesionUsuario.
		    getValor("DMD_NUM_FEC_REN");
		if (myLog.isDebugEnabled()) {
			myLog.debug("Numero Fechas: " + NumFechas);
		}
		// A missing or non-numeric session value throws here, before anything is calculated.
		numFechasRenovacion = Integer.parseInt(NumFechas);
		if (myLog.isDebugEnabled()) {
			myLog.debug("numFechasRenovacion: " + numFechasRenovacion + "\n");
		}
		// Obtenemos el número de fechas de renovacion en hashRet
		hashRet.put("NUM_FEC_RENOV", String.valueOf(numFechasRenovacion));

		/*
		 * A continuación se depuran las fechas de proxima renovación
		 * existentes para usarlas en el proceso de renovacion.
		 */
		ArrayList aFechas = new ArrayList();
		aFechas = UtilesDem
		    .eliminarFechasProximaRenovacion(aFechasProxReno, null, null);

		// Obtenemos el periodo de Renovacion, y lo insertamos en hashRet
		String periodicidad = (String) accionSelladoIntensivo
				.get("CAM_DEM_PER");
		Fecha oFechaRenovacion = new Fecha(fechaInicioCalculo);
		String perRenov = null;
		// "D" steps one day at a time. Any other value steps seven days. A letter other than L, M,
		// I, J or V leaves the shift at 0, so weeks count from the start date itself.
		if (periodicidad.equals("D")) {
			perRenov = "1";
		} else {
			perRenov = "7";
			// Poner una referencia antes de la que calcular las distintas
			// fechas
			int diferenciaDias = 0;
			int diasASumar = 0;

			if (periodicidad.equals("L")) {
				String codigoDia = oFechaRenovacion.getCodigoDia();
				// The target code minus the start date's day code gives the shift to the chosen
				// day. For example, start code 4 with "L" (code 2) gives -2, so 5 days are added
				// below.
				diferenciaDias = 2 - Integer.parseInt(codigoDia);
			} else if (periodicidad.equals("M")) {
				String codigoDia = oFechaRenovacion.getCodigoDia();
				diferenciaDias = 3 - Integer.parseInt(codigoDia);
			} else if (periodicidad.equals("I")) {
				String codigoDia = oFechaRenovacion.getCodigoDia();
				diferenciaDias = 4 - Integer.parseInt(codigoDia);
			} else if (periodicidad.equals("J")) {
				String codigoDia = oFechaRenovacion.getCodigoDia();
				diferenciaDias = 5 - Integer.parseInt(codigoDia);
			} else if (periodicidad.equals("V")) {
				String codigoDia = oFechaRenovacion.getCodigoDia();
				diferenciaDias = 6 - Integer.parseInt(codigoDia);
			}
      if (myLog.isDebugEnabled()){
        myLog.debug ("diferenciaDias"+diferenciaDias);
      }
			/*
			 * La diferenciaDias me permite saber cuando me pasare respecto a la
			 * referencia para ese dia de la semana, si la diferencia de dias es
			 * 0 quiere decir que la referencia cae en ese dia se semana. Si es
			 * negativa, hace falta sumar 7 días mas
			 */
			if (diferenciaDias >= 0) {
				diasASumar = diferenciaDias;
			} else {
				// Adding 7 keeps the shift in the range 0 to 6, so the first date never falls
				// before the start date.
				diasASumar = 7 + diferenciaDias;
			}
			if (myLog.isDebugEnabled()) {
				myLog.debug("dias a sumar " + diasASumar);
			}
			oFechaRenovacion.sumaDias(diasASumar);
		}
		if (myLog.isDebugEnabled()) {
			myLog.debug("Periodo de Renovacion:"
					+periodicidad);
		}
		hashRet.put("PER_RENOV", perRenov);
		if (myLog.isDebugEnabled()) {
			myLog.debug("periodo" + hashRet.get("PER_RENOV"));
		}
		/*
		 * Una vez tengo la primera fecha de proxima renovacion calculada la
		 * metemos en el array lista para que sea devuelta.
		 *
		 * Además, si es llamado por un proceso de renovacion solo inserto la
		 * fecha calculada si es posterior a la actual.
		 */
		Fecha oFechaRenovacionValida = (Fecha) DeepClone.clone(oFechaRenovacion);

		if (myLog.isDebugEnabled()) {
			myLog.debug("Fecha renovación inicial" + oFechaRenovacion);
		}

		if (myLog.isDebugEnabled()){
      myLog.debug("municipio:"+municipio);
    }
    // Moves forward one day at a time until the date is neither a holiday in the manager's
    // municipality nor a non-working day.
    while(entidad.esFestivo(oFechaRenovacionValida.toString(),municipio) ||
           !oFechaRenovacionValida.esLaborable()){
      oFechaRenovacionValida.sumaDias(1);
      if (myLog.isDebugEnabled()) {
        myLog.debug("Fecha renovacion al aplicar esFestivo y esLaborable"+
            oFechaRenovacionValida);
      }
    }

		HashMap hFechas = new HashMap();
		Fecha fechaSis = new Fecha();
		// Si renovacion es true necesitare controlar que la
		// fecha es posterior a la actual. Si ya paso de largo no se
		// introduce.
		if (!renovacion
		    || fechaSis.comparaFechas(oFechaRenovacionValida, false) < 0) {
			hFechas.put("CAM_DEM_FEC_PRO_REN_SIC", oFechaRenovacionValida.fechaAString());
			hFechas.put("CAM_ESTADO", "3");
			aFechas.add(hFechas);
			if (myLog.isDebugEnabled()) {
				myLog.debug("fec0" + aFechas);
			}
		}
		/*
		 * Obtengo otros datos para poder determinar las proximas fechas de
		 * renovacion.
		 *
		 * Recupero la fecha de fin prevista de la accion. Para no sacar
		 * fechas de renovacion posteriores.
		 *
		 */
		String fechaFinPrevistaAccion =  (String) accionSelladoIntensivo
		    .get("CAM_DEM_FEC_FIN_PREV_ACC");
		Fecha fechaFinPrevistaAccionF = new Fecha(fechaFinPrevistaAccion);

		/*
		 * Cuento las fechas ya existentes no borradas para saber cuantas
		 * faltan por introducir.
		 */
		int numFechasIntroducidas = UtilesInfo.obtenerItemsNoBorrados(aFechas).size();
		int numFechasIntroducir = numFechasRenovacion - numFechasIntroducidas;
		/*
		 * Calculo las proximas fechas de renovacion. Los dias de la semana
		 * ya se calcularon antes. Voy buscando el siguiente dia laborable,
		 * y las fechas de la renovacion deben quedar dentro del rango de
		 * fechas de la accion.
		 */
		for (int i = 0; i < (numFechasIntroducir); i++) {
			// Steps from the unadjusted cadence date, not from the last date that was stored.
			oFechaRenovacion.sumaDias(Integer.parseInt((String) hashRet
					.get("PER_RENOV")));
	    if (myLog.isDebugEnabled()){
        myLog.debug ("oFechaRenovacion"+oFechaRenovacion);
      }

			oFechaRenovacionValida = (Fecha) DeepClone
			    .clone(oFechaRenovacion);
      while(entidad.esFestivo(oFechaRenovacionValida.toString(),municipio) ||
             !oFechaRenovacionValida.esLaborable()){
        oFechaRenovacionValida.sumaDias(1);
        if (myLog.isDebugEnabled()) {
          myLog.debug("Fecha renovacion al aplicar esFestivo y esLaborable"+
              oFechaRenovacionValida);
        }
      }
	    if (myLog.isDebugEnabled()){
        myLog.debug ("oFechaRenovacionValida"+oFechaRenovacionValida);
      }
			// A date past the planned end of the action is dropped, but it still uses up an
			// iteration. The list can therefore end up shorter than the configured number.
			if (oFechaRenovacionValida
			      .comparaFechas(fechaFinPrevistaAccionF, false) <= 0) {
				// A new map is built for each date so that list entries do not share state.
				hFechas = new HashMap();
				hFechas.put("CAM_DEM_FEC_PRO_REN_SIC", oFechaRenovacionValida.fechaAString());
				hFechas.put("CAM_ESTADO", "3");
				aFechas.add(hFechas);
		    if (myLog.isDebugEnabled()){
          myLog.debug ("fec"+hFechas);
        }
			}
		}
		hashRet.put("GRP_PROX_RENOV",aFechas);

		if (myLog.isDebugEnabled()) {
			myLog.debug("aFechasProxRenov"
			    + hashRet.get("GRP_PROX_RENOV"));
		}
    if (myLog.isDebugEnabled()){
      myLog.debug("Fin: calcularProximaRenovacionSelladoIntensivo");
    }
    if (myLog.isDebugEnabled()){
      myLog.debug("HashMap de salida hashRet"+hashRet);
    }
		return hashRet;
	}

	/**
	 * Método que implementa el caso de uso: Cambiar Situación Administrativa
	 * Los errores obtenidos se añaden al mapa de errores del InfoProceso.
	 * @param oInfoProceso
	 * @param oSesionUsuario
	 * @param oSessionContext
	 * @param infoDemAnt
	 * @param infoDem
	 * @return El resultado de la operación
	 * @throws Exception
	 */
	public int cambiarSituacionAdministrativa(InterfaceInfoProceso oInfoProceso,InterfaceSesionUsuario oSesionUsuario,
			Object oSessionContext,InfoDem infoDemAnt,InfoDem infoDem)throws Exception{
		if (myLog.isDebugEnabled()){
		  myLog.debug("Inicio: cambiarSituacionAdministrativa(oInfoProceso,oSesionUsuario,oSessionContext,infoDemAnt,infoDem)");
		}
		HashMap resultado=cambiarSituacionAdministrativa(oInfoProceso, true, oSesionUsuario, oSessionContext, infoDemAnt, infoDem);
		ArrayList error = (ArrayList)resultado.get("ERROR");
		if (myLog.isDebugEnabled()){
			myLog.debug("Resultado "+resultado);
		}
		// RESULTADO must be an Integer, or the cast or unboxing fails.
		int retorno=((Integer)resultado.get("RESULTADO")).intValue();
		// Only the first element decides the handling. An InfoError there is merged, and otherwise
		// the whole list is added as one error.
		if (error != null && !error.isEmpty() && error.get(0) != null) {
			if (myLog.isDebugEnabled()) {
				myLog.debug("Existen errores: " + error);
			}
			InfoError infoError = oInfoProceso.getMapaMsgErrores();
			if(error.get(0) instanceof InfoError){
				infoError.putAll((InfoError)error.get(0));
			}
			else{
				infoError.addError(error); 
			}		
		}
		return retorno;
	}
}

package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Server-side rules for a demand's renewal schedule. On success, calcularProximaRenovacion returns
 * these keys: PER_RENOV as days in a string, NUM_FEC_RENOV, GRP_PROX_RENOV as a list of maps with
 * CAM_DEM_FEC_PRO_REN_SIC and CAM_ESTADO "3", and ERROR.
 */
public class UtilesServidorDem {

  static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

	/**
	* Metodo que calcula la proxima renovacion de la demanda
	*
	* @param bOutBound boolean
	* @param oSesionUsuario InterfaceSesionUsuario
	* @param infoDem InfoDem
	* @param siDiscapacidadEspecial boolean
	* @param fechaInicioCalculo String
	* @param bProcAut boolean
	* @param infoPfs InfoPfs
	* @throws Exception
	* @return HashMap
	*/
	public HashMap calcularProximaRenovacion(boolean bOutBound, InterfaceSesionUsuario oSesionUsuario, InfoDem infoDem, boolean siDiscapacidadEspecial, String fechaInicioCalculo, boolean bProcAut, InfoPfs infoPfs) throws Exception {
	    if (myLog.isDebugEnabled()) myLog.debug("Inicio funcion calcularProximaRenovacion");
      if(myLog.isDebugEnabled()) myLog.debug(" fechaInicioCalculo " + fechaInicioCalculo);

		EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
		ArrayList aErrores = new ArrayList();

    if (myLog.isDebugEnabled()) myLog.debug(" el infopfs de entrada " + infoPfs);
    InfoPfs oInfoPfs = null;

    //Si infoPfs es null la consultamos en la BD
    if (infoPfs == null ) {
      EJBFachadaPersonaFisica fachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
      // Looks the person up by the document type, number and letter held in infoDem.
      oInfoPfs = fachadaPfs.consultaPersonaFisicaCompleta(oSesionUsuario, (String)infoDem.get("CAM_PFS_TIP_DOC"), (String)infoDem.get("CAM_PFS_NUM_DOC"), (String)infoDem.get("CAM_PFS_LET_DOC"));
    }
    else { //Si no ha sido null:
      // From here on only oInfoPfs is used; setInterfaceTV and every read go through it, not
      // through infoPfs.
      oInfoPfs = (InfoPfs) DeepClone.clone(infoPfs);
    }


    /////////////////////////////////////////////////////
		HashMap hashRet = new HashMap();
		Entidades entidad = new Entidades();
		String idEntidad = (String)infoDem.get("CAM_DEM_ID_ENT_GES_IA");

		String municipio = "";
		Fecha oFechaRenovacion = null;
		Fecha oFechaRenovacionAux = null;
    InfoError oInfoError = new InfoError(oSesionUsuario);

    // Without an entidad gestora, nothing is calculated. Only ERROR is returned, holding
    // ERDEM0003.
    if (idEntidad != null) {
			HashMap direccion =  entidad.obtenerDireccionEG(idEntidad);

			municipio = (String)direccion.get("CAM_SEG_ETG_MUN_COD");
      if (myLog.isDebugEnabled()) myLog.debug("idEntidad:" + idEntidad);
      if (myLog.isDebugEnabled()) myLog.debug("direccion" + direccion);
      if (myLog.isDebugEnabled()) myLog.debug("Municipio:" + municipio);

			String fechaRealRenovacion = null;
			String ambitoBusqueda = null;
			String codSituacionLaboral = null;

			ArrayList aColectivosEspeciales = (ArrayList)UtilesInfo.obtenerItemsNoBorrados(infoDem.getColectivosEspeciales());
      if (myLog.isDebugEnabled()) myLog.debug("aColectivosEspeciales" + aColectivosEspeciales);
			codSituacionLaboral = (String)infoDem.get("CAM_DEM_COD_SIT_LAB_ACT");
      if (myLog.isDebugEnabled()) myLog.debug("codSituacionLaboral: " + codSituacionLaboral);
			ambitoBusqueda = (String)infoDem.get("CAM_DEM_AMB_BUS_EMP");
      if (myLog.isDebugEnabled()) myLog.debug("ambitoBusqueda:" + ambitoBusqueda);

			//SELLADO INTENSIVO
			ArrayList aAccionesControl = (ArrayList)infoDem.getAccionesControl();

			fechaRealRenovacion = (String)infoDem.get("CAM_DEM_FEC_REA_REN");

			ArrayList aFechasProxReno = (ArrayList)infoDem.getProximaRenovacion();

      if (myLog.isDebugEnabled()) myLog.debug("XB -> 12626: Proxima renovación: " + aFechasProxReno.toString());

      if (myLog.isDebugEnabled()) myLog.debug("XB -> 12626: oSesionUsuario: " + oSesionUsuario.toString());

      //Se vuelve a hacer login de la sesion para obtener la entidad gestora
      Map<String, Object> dades = new HashMap<String, Object>();
      dades.put("PASS", oSesionUsuario.getPassword());
      dades.put("TIPUS_LOGIN", "pas");

      // Logs in again with the stored password so the entidad gestora code is current. That code
      // is written into the caller's infoDem under CAM_DEM_ENT_GES_MOD.
      oSesionUsuario.loginUsuario(dades);

      String sCodEntidad = oSesionUsuario.getCodigoEntidadGestora();

      if (myLog.isDebugEnabled()) myLog.debug("XB -> 12626: Codigo de la entidad Gestora: " + sCodEntidad);

      infoDem.put("CAM_DEM_ENT_GES_MOD", sCodEntidad);

      //---------------------------------------------------

			int longColectivos = 0;

			if (aColectivosEspeciales != null) {
				longColectivos = aColectivosEspeciales.size();
			}

      if (myLog.isDebugEnabled()) myLog.debug("longColectivos: " + longColectivos);
      if (myLog.isDebugEnabled()) myLog.debug("procedencia:" + infoDem.getProcedencia());

			HashMap accionSelladoIntensivo = null;

			// A pending sellado intensivo action hands the whole calculation to
			// calcularProximaRenovacionSelladoIntensivo. Its result replaces hashRet.
			accionSelladoIntensivo = UtilesDem.comprobarAccionSelladoIntensivo(oSesionUsuario, aAccionesControl, fechaInicioCalculo);

			if (accionSelladoIntensivo == null){

				boolean bDiasDefecto = true;

				// --------------------------------    FECHA REALIZACIÖN DE LA RENOVACION ----------------------------------------

				boolean bCalculoPeriodo = true;

        if (myLog.isDebugEnabled()) myLog.debug("fechaRealRenovacion" + fechaRealRenovacion);

        if (fechaRealRenovacion != null){
					oFechaRenovacionAux = new Fecha(fechaRealRenovacion);
				}

				// Periodo de renovacion por defecto
				// ------------------------------------------------------------------------------------------------

				String diasRenovacionDefecto = oSesionUsuario.getValor("DMD_PER_REN");
        if (myLog.isDebugEnabled()) myLog.debug("Periodo de Renovacion por Defecto:" + diasRenovacionDefecto);

        oInfoPfs.setInterfaceTV(oSesionUsuario);
        // A confidential person uses DMD_PER_REN_CONF and skips the colectivo and ámbito
        // exceptional periods entirely.
        if ( oInfoPfs.getConfidencialidad() ) {
          //Si tiene confidencialidad
          String diasRenovacionConf = oSesionUsuario.getValor("DMD_PER_REN_CONF");
          hashRet.put("PER_RENOV",diasRenovacionConf);
          bDiasDefecto = false;
          if (myLog.isDebugEnabled()) myLog.debug("La pfs es confidencial tienes otro periodo de renovación: " + diasRenovacionConf);
          if (myLog.isDebugEnabled()) myLog.debug("NUEVO PER_RENOV" + hashRet.get("PER_RENOV"));
        }else{//Si la pfs no es confidencial obtenemos el periodo de renovacion excepcional
          ArrayList aInfoParRenCol = null;
          //PERIODO DE RENOVACIÖN EXCEPCIONAL DEL COLECTIVO

          try{
            aInfoParRenCol = fachada.consultarParRenColVigentes(oSesionUsuario);
          }catch(Exception e){
            // The error code is added before rethrowing, but the exception leaves the method, so
            // the caller never receives this list.
            myLog.error("calcularProximaRenovacion(boolean bOutBound, InterfaceSesionUsuario oSesionUsuario, InfoDem infoDem, boolean siDiscapacidadEspecial, String fechaInicioCalculo). Excepci\u00f3n(1).",e);
            if (bOutBound) {
                aErrores.add("ERDEM0002");
            } else {
                aErrores.add("ERROR GENERAL DATOS");
            }
            throw e;
          }

          if (myLog.isDebugEnabled()) myLog.debug("ArrayList aInfoParRenCol" + aInfoParRenCol);
          if (myLog.isDebugEnabled()) myLog.debug("Numero iteraciones: " + aInfoParRenCol.size());

          // Matching colectivo periods overwrite one another in list order, so the last match with
          // a non-default period is kept. The period, even null, is also written into the demand's
          // own colectivo map.
          for (int i=0; i<aInfoParRenCol.size(); i++) {
            if (myLog.isDebugEnabled()) myLog.debug("Busqueda objeto aInfoParRenCol");
            HashMap hParRenCol = (HashMap) aInfoParRenCol.get(i);
            String ParRenCol = (String) hParRenCol.get("CAM_DEM_PAR_COL_PER_EXC_REN");
            String fecUltActCol = (String)hParRenCol.get("CAM_DEM_PAR_COL_FEC_ULT_ACT_PER_REN");
            String codColEsp = (String)hParRenCol.get("CAM_DEM_PAR_COL_COD_COL_ESP");

            if (myLog.isDebugEnabled()) myLog.debug("hParRenCol" + hParRenCol);
            if (myLog.isDebugEnabled()) myLog.debug("fechaUltActCol: " + fecUltActCol);
            if (myLog.isDebugEnabled()) myLog.debug("Periodo de Renovacion Excepcional: " + ParRenCol);

            if (aColectivosEspeciales != null){
              ArrayList aLongParRenCol = (ArrayList) aColectivosEspeciales;
              for (int j=0; j<aLongParRenCol.size(); j++){
                HashMap hLongParRenCol = (HashMap) aLongParRenCol.get(j);
                String codColEspDmd = (String)hLongParRenCol.get("CAM_DEM_COD_COL_ESP");
                if (codColEspDmd.equals(codColEsp)){
                  if (myLog.isDebugEnabled()) myLog.debug("Coincide el colectivo especial");
                  hLongParRenCol.put("CAM_DEM_PAR_COL_PER_EXC_REN", ParRenCol);
                  if (ParRenCol != null) {

                    // A period equal to the default is not stored and does not reset bDiasDefecto
                    // when an earlier match already set it.
                    if (diasRenovacionDefecto != null && ParRenCol.equals(diasRenovacionDefecto)){
                      if (myLog.isDebugEnabled()) myLog.debug("El periodo de renovacion excepcional es igual al periodo de renovacion por defecto");
                    }else{
                      hashRet.put("PER_RENOV", ParRenCol);
                      if (myLog.isDebugEnabled()) myLog.debug("NUEVO PER_RENOV" + hashRet.get("PER_RENOV"));
                      bDiasDefecto = false;
                    }
                  }
                }
              }
            }
          }
          //PERIODO DE RENOVACIÖN EXCEPCIONAL DEL AMBITO

          ArrayList aInfoParRenAsoAmbRes = null;

          try{
            aInfoParRenAsoAmbRes = fachada.consultarParRenAmbVigentes(oSesionUsuario);
          }catch(Exception e){
            myLog.error("calcularProximaRenovacion(boolean bOutBound, InterfaceSesionUsuario oSesionUsuario, InfoDem infoDem, boolean siDiscapacidadEspecial, String fechaInicioCalculo). Excepci\u00f3n(2).",e);
            if (bOutBound) {
                aErrores.add("ERDEM0002");
            } else {
                aErrores.add("ERROR GENERAL DATOS");
            }
            throw e;
          }

          if (myLog.isDebugEnabled()) myLog.debug("ArrayList aInfoParRenAsoAmbRes" + aInfoParRenAsoAmbRes);
          if (myLog.isDebugEnabled()) myLog.debug("Numero iteraciones objeto aInfoParRenAsoAmbRes: " + aInfoParRenAsoAmbRes.size());

          for (int k=0; k<aInfoParRenAsoAmbRes.size(); k++) {
            if (myLog.isDebugEnabled()) myLog.debug("Busqueda objeto aInfoParRenAsoAmbRes");
            HashMap hInfoParRenAsoAmbRes = (HashMap) aInfoParRenAsoAmbRes.get(k);
            String ParRenAsoAmbRes = (String) hInfoParRenAsoAmbRes.get("CAM_DEM_PAR_AMB_PER_EXC_REN");
            String fecUltActAmb = (String)hInfoParRenAsoAmbRes.get("CAM_DEM_PAR_AMB_FEC_ULT_ACT_PER_REN");
            String codAmbBusEmp = (String) hInfoParRenAsoAmbRes.get("CAM_DEM_PAR_AMB_COD_AMB_BUS_EMP");

            if (myLog.isDebugEnabled()) myLog.debug("hInfoParRenAsoAmbRes" + hInfoParRenAsoAmbRes);
            if (myLog.isDebugEnabled()) myLog.debug("periodoRenovacion: " + ParRenAsoAmbRes);
            if (myLog.isDebugEnabled()) myLog.debug("fechaUltAct: " + fecUltActAmb);

            String codAmbRestDmd = ambitoBusqueda;

            if (codAmbRestDmd != null && codAmbBusEmp != null && codAmbRestDmd.equals(codAmbBusEmp)) {
              if (myLog.isDebugEnabled()) myLog.debug("Coincide el ambito busqueda empleo");

              //Se utiliza el periodo del colectivo o el del ambito
              if (ParRenAsoAmbRes != null) {

                // Applies when no colectivo period was taken: a non-default ámbito period replaces
                // the default.
                if (bDiasDefecto){ //Si el periodo del colectivo es igual al periodo por defecto, en esta comparativa utilizaremos el periodo por defecto
                  if (diasRenovacionDefecto != null && ParRenAsoAmbRes.equals(diasRenovacionDefecto)){
                    if (myLog.isDebugEnabled()) myLog.debug("El periodo de renovacion excepcional es igual al periodo de renovacion por defecto");
                  }else{
                    hashRet.put("PER_RENOV", ParRenAsoAmbRes);
                    if (myLog.isDebugEnabled()) myLog.debug("NUEVO PER_RENOV" + hashRet.get("PER_RENOV"));
                    bDiasDefecto = false;
                  }
                }else{//Si el periodo del colectivo no es igual al periodo por defecto, en esta comparativa utilizaremos el periodo del colectivo
                  if (diasRenovacionDefecto != null && ParRenAsoAmbRes.equals(diasRenovacionDefecto)){
                    if (myLog.isDebugEnabled()) myLog.debug("El periodo de renovacion excepcional es igual al periodo de renovacion por defecto");
                  }else{
                    String periodoExcepcionalCol = (String)hashRet.get("PER_RENOV");

                    if (!ParRenAsoAmbRes.equals(periodoExcepcionalCol)) {
                      int iPeriodoExcepcionalCol = Integer.parseInt(periodoExcepcionalCol);
                      int iParRenAsoAmbRes = Integer.parseInt(ParRenAsoAmbRes);

                      // Both periods differ from the default, so the longer one wins. Colectivo 60
                      // and ámbito 90 gives 90; colectivo 90 and ámbito 60 keeps 90. Both values
                      // must be integer strings.
                      if (iParRenAsoAmbRes >  iPeriodoExcepcionalCol) { //Si el colectivo es mas pequeño que el ambito nos quedamos con el
                        hashRet.put("PER_RENOV", ParRenAsoAmbRes);
                        if (myLog.isDebugEnabled()) myLog.debug("NUEVO PER_RENOV" + hashRet.get("PER_RENOV"));
                      }
                    }else{
                      if (myLog.isDebugEnabled()) myLog.debug("El periodo de renovacion excepcional del Ambito es igual al periodo de renovacion excepcional del Colectivo");
                    }
                  }
                }
              }
            }
          }
        }

        if (myLog.isDebugEnabled()) myLog.debug("bDiasDefecto:" + bDiasDefecto);
				// PER_RENOV must end up an integer string, or the parse of the period further down
				// throws.
				if (bDiasDefecto){
          hashRet.put("PER_RENOV",diasRenovacionDefecto);
        }

        if (myLog.isDebugEnabled()) myLog.debug("periodo" + hashRet.get("PER_RENOV"));

        //---------------------- Obtenemos el numero de fechas en que tenemos que renovar y metemos el valor en hashRet ------------------------------
        int numFechasRenovacion = 0;

        boolean bBeneficiario = false;
        int i = 0;

        // Stops at the first colectivo coded "06". That code fixes 4 dates and outranks
        // siDiscapacidadEspecial, then employment status "01", then the general parameter.
        while ( (i < longColectivos) && (!bBeneficiario) )
        {
          String colEsp = (String)((Map)aColectivosEspeciales.get(i)).get("CAM_DEM_COD_COL_ESP");
          if (colEsp.equalsIgnoreCase("06")) bBeneficiario = true;
          i++;
        }
        if (myLog.isDebugEnabled()) myLog.debug("bBeneficiario: " + bBeneficiario + "\n");
        if (bBeneficiario) numFechasRenovacion = 4;
        else{
          if (siDiscapacidadEspecial){
            if (myLog.isDebugEnabled()) myLog.debug("Numero Fechas Renovacion Discapacidad Especial");
            String NumFechas = oSesionUsuario.getValor("DMD_NUM_FEC_REN_DIS_ESP");
            if (myLog.isDebugEnabled()) myLog.debug("Numero Fechas: " + NumFechas);
            // Each of these count parameters must be an integer string, or parseInt throws.
            numFechasRenovacion = Integer.parseInt(NumFechas);
          }else{
            if (codSituacionLaboral != null && codSituacionLaboral.equalsIgnoreCase("01")){
              if (myLog.isDebugEnabled()) myLog.debug("Numero Fechas Renovacion Ocupados");
              String NumFechas = oSesionUsuario.getValor("DMD_NUM_FEC_REN_OCU");
              if (myLog.isDebugEnabled()) myLog.debug("Numero Fechas: " + NumFechas);
              numFechasRenovacion = Integer.parseInt(NumFechas);
            }else{
              if (myLog.isDebugEnabled()) myLog.debug("Numero Fechas Renovacion");
              String NumFechas = oSesionUsuario.getValor("DMD_NUM_FEC_REN");
              if (myLog.isDebugEnabled()) myLog.debug("Numero Fechas: " + NumFechas);
              numFechasRenovacion = Integer.parseInt(NumFechas);
            }
          }
        }
        if (myLog.isDebugEnabled()) myLog.debug("numFechasRenovacion: " + numFechasRenovacion + "\n");
        hashRet.put("NUM_FEC_RENOV", String.valueOf(numFechasRenovacion));
        //----

				//-------------------------------------------    SELLADO INTENSIVO   -----------------------------------------------

				Fecha oFechaInicioAccion = null;
				boolean bSelladoIntensivo = false;

				// A non-null start date turns on the cut-off inside the date loop.
				String fechaInicioAccion = selladoIntensivo(aAccionesControl, true);

				if (fechaInicioAccion != null){
					oFechaInicioAccion = new Fecha(fechaInicioAccion);
					bSelladoIntensivo = true;
				}
        if (myLog.isDebugEnabled()) myLog.debug("bSelladoIntensivo: " + bSelladoIntensivo);
        if (myLog.isDebugEnabled()) myLog.debug("fechaInicioCalculo: " + fechaInicioCalculo);

				//------------------------------- Eliminar fechas de proxima renovacion --

				ArrayList aFechas = new ArrayList();

        if (myLog.isDebugEnabled()) myLog.debug("Fechas proxima renovacion antes eliminar" + aFechasProxReno);

        // The first computed date is appended after whatever entries this call returns.
        aFechas = UtilesDem.eliminarFechasProximaRenovacion(aFechasProxReno, null, null);

        if (myLog.isDebugEnabled()) myLog.debug("Fechas proxima renovacion despues eliminar" + aFechasProxReno);
        if (myLog.isDebugEnabled()) myLog.debug("Fechas proxima renovacion despues eliminar nuevo" + aFechas);

				//	Fecha de partida del calculo

				oFechaRenovacion = new Fecha(fechaInicioCalculo);

				//---------------------------------------------------------------------------------------------------------

				//Solo se hace balanceo si el periodo de la demanda es el de por defecto y el param DMD_BAL_CAR_REN vale S
				String sParamBalanceoCarga  = oSesionUsuario.getValor("DMD_BAL_CAR_REN");
				if (myLog.isDebugEnabled()) myLog.debug("Valor de Param BALANCEO:"+sParamBalanceoCarga);
				String perodoRenovDem=(String)hashRet.get("PER_RENOV");
				String periodoRenovacionDefecto  = oSesionUsuario.getValor("DMD_PER_REN");
				// Load balancing runs only when the period equals DMD_PER_REN and DMD_BAL_CAR_REN
				// is "S" in any case. Any null value selects the plain calculation.
				if ((perodoRenovDem==null) || (periodoRenovacionDefecto==null) || (!perodoRenovDem.equals(periodoRenovacionDefecto)) || (sParamBalanceoCarga==null) || (!sParamBalanceoCarga.equalsIgnoreCase("S"))){

					// The first date is the start plus PER_RENOV days, then moved to the next
					// working, non-holiday day in the entidad's municipio. For example, 30 days
					// from a start date, then a few more if that day is a holiday.
					oFechaRenovacion.sumaDias(Integer.parseInt((String)hashRet.get("PER_RENOV")));
          if (myLog.isDebugEnabled()) myLog.debug("Fecha renovación inicial" + oFechaRenovacion);
          if (myLog.isDebugEnabled()) myLog.debug("municipio:" + municipio);

					//Avanzar mientras la Fecha Renovacion sea festiva o no laborable

					while(entidad.esFestivo(oFechaRenovacion.toString(), municipio) || (!oFechaRenovacion.esLaborable()) ){
						oFechaRenovacion.sumaDias(1);
            if (myLog.isDebugEnabled()) myLog.debug("Fecha renovacion al aplicar esFestivo y esLaborable" + oFechaRenovacion);
					}

					//Calculo de la fecha de renovación para extranjeros no comunitarios

          if (myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ Calculo de la fecha de renovación para extranjeros no comunitarios");
          if (myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ El tipo de documento es " + (String)oInfoPfs.get("CAM_PFS_TIP_DOC"));
          if (myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ La persona fisica lleva " + oInfoPfs);

					// The foreign-resident calculation may replace the first date and the count. A
					// null or empty result keeps both.
					if ((oInfoPfs.get("CAM_PFS_TIP_AUT_ADM")!=null) && (!((String)oInfoPfs.get("CAM_PFS_TIP_AUT_ADM")).equals("") ) && (!((String)oInfoPfs.get("CAM_PFS_TIP_DOC")).equals("U"))){
						HashMap hmRenovacionExtr =	calculoFecRenExtranjerosNoCom(oInfoPfs, oSesionUsuario, oFechaRenovacion, siDiscapacidadEspecial, codSituacionLaboral, bProcAut, numFechasRenovacion, entidad, municipio);
						if ((hmRenovacionExtr!=null) && (!hmRenovacionExtr.isEmpty())){

							String sNumFechasRenovacion=(String)hmRenovacionExtr.get("numFechasRenovacion");
							Integer iNumFechasRenovacion= new Integer(sNumFechasRenovacion);
							numFechasRenovacion=iNumFechasRenovacion.intValue();

							oFechaRenovacion=(Fecha)hmRenovacionExtr.get("oFechaRenovacion");
						}
					}

				}else{

				    // The returned map must hold an integer string under numFechasRenovacion and a
				    // Fecha under oFechaRenovacion.
				    HashMap hmBalanceat=balanceoRenovacionesHaciaDelante(oInfoPfs, oSesionUsuario, infoDem, siDiscapacidadEspecial, codSituacionLaboral, bProcAut, numFechasRenovacion, entidad, municipio);

        	if(myLog.isDebugEnabled()) myLog.debug("TORNEM DEL BALANCEIG CAP ENDAVANT AMB: "+hmBalanceat);

				 	String sNumFechasRenovacion=(String)hmBalanceat.get("numFechasRenovacion");
					Integer iNumFechasRenovacion= new Integer(sNumFechasRenovacion);
					numFechasRenovacion=iNumFechasRenovacion.intValue();
					oFechaRenovacion=(Fecha)hmBalanceat.get("oFechaRenovacion");
    		}
    		//Ahora añadimos a aFechas esta fecha como un HashMap, con el estado de la fecha que sera un numero, 3
				HashMap hFechas = new HashMap();
				// Every date produced here carries state "3".
				hFechas.put("CAM_DEM_FEC_PRO_REN_SIC",oFechaRenovacion.fechaAString());
				hFechas.put("CAM_ESTADO","3");
				aFechas.add(hFechas);

				//No dejar pasar renovaciones que ya han pasado
				//La comparacion se hace sin hora, minutos ni segundos
				Fecha fFechaComparacion = new Fecha(fechaInicioCalculo);
				fFechaComparacion.ponerHoraMinutoSegundo(0, 0, 0);

				if (oFechaRenovacion.comparaFechas(fFechaComparacion) <= 0 ){
					if (myLog.isDebugEnabled()) myLog.debug(" La fecha calculada de proxima renovacion es anterior a la del proceso ");
					//Error con el identificador de la persona fisica
					ArrayList valores = new ArrayList();
					String identificador = (String)oInfoPfs.get("CAM_PFS_TIP_DOC") + (String)oInfoPfs.get("CAM_PFS_NUM_DOC") + (String)oInfoPfs.get("CAM_PFS_LET_DOC");
          if (myLog.isDebugEnabled()) myLog.debug(" La pfs es  " + identificador);
					valores.add(identificador);
					oInfoError.addError("ERDEM0421",valores);
					aErrores.add(oInfoError);
					hashRet.put("ERROR",aErrores);
          if (myLog.isDebugEnabled()) myLog.debug(" ****+calcularproximarenovacion Devolvemos el  hashRet: " + hashRet);
					return hashRet;
				}

				//Indica que se ha salido del bucle porque la fecha calculada supera la fecha fin de vigencia
				boolean bNoVolverACalcular = false;

				//Resto de fechas; para extranjeros no comunitarios no pasan de la fecha fin de vigencia
				//de la autorización administrativa.
				i=1;

				// Generates dates 2 to numFechasRenovacion. Each one adds PER_RENOV to the
				// previous date after its holiday shift, so shifts carry forward. With a period of
				// 90 and a first date pushed 2 days, the second date is 92 days from the unshifted
				// first date, before its own shift.
				l1: while (i<numFechasRenovacion){

	           			oFechaRenovacion.sumaDias(Integer.parseInt((String)hashRet.get("PER_RENOV")));

					// Foreign persons with an authorisation type, when the document type is not
					// "U", get a cap. The cap is caducidad plus DIES_FI_VIGE_AUT days. It is
					// replaced by the previsión date when that date is on or after it. A date past
					// the cap is set to the cap and ends the series.
					if ((oInfoPfs.get("CAM_PFS_TIP_AUT_ADM")!=null) && (!((String)oInfoPfs.get("CAM_PFS_TIP_AUT_ADM")).equals("")) && (!((String)oInfoPfs.get("CAM_PFS_TIP_DOC")).equals("U"))){

						String sFechaCadAutAdm = (String) oInfoPfs.get("CAM_PFS_FEC_CAD_AUT_ADM");
						Fecha fFechaCadAutAdm= new Fecha(sFechaCadAutAdm);
						String sFechaPrevRenoAutAdm = (String) oInfoPfs.get("CAM_PFS_FEC_PRE_REN_AUT_ADM");

						Fecha fNuevaFecha=null;
						Fecha fFechaPrevRenoAutAdm=null;

						//obtenemos los días de final de vigencia que debemos sumarle a la fecha de fin de vigencia o de previsión de renovación
						String sDiasFinVige=oSesionUsuario.getValor("DIES_FI_VIGE_AUT");

						if ((sFechaPrevRenoAutAdm!=null) && (!sFechaPrevRenoAutAdm.equals(""))) {

							fFechaPrevRenoAutAdm=new Fecha(sFechaPrevRenoAutAdm);

							// fFechaCadAutAdm is rebuilt from oInfoPfs on every pass, so the extra
							// days are added only once per date.
							fFechaCadAutAdm.sumaDias(Integer.parseInt(sDiasFinVige));

							//LA FECHA DE PREVISION RENOVACIÓN ES POSTERIOR O IGUAL A LA FECHA DE CADUCIDAD (+DÍAS DE FIN DE VIGENCIA)?
							if (fFechaPrevRenoAutAdm.comparaFechas(fFechaCadAutAdm)>= 0){
                if (myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ 1 ");
								fNuevaFecha=(Fecha)DeepClone.clone(fFechaPrevRenoAutAdm);

							}else{
                if (myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ 2 ");
								fNuevaFecha=(Fecha)DeepClone.clone(fFechaCadAutAdm);

							}

						}else{
              if (myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ 3 ");
							fFechaCadAutAdm.sumaDias(Integer.parseInt(sDiasFinVige));
							fNuevaFecha=(Fecha)DeepClone.clone(fFechaCadAutAdm);
						}

						//LA FECHA DE RENOVACIÓN ES POSTERIOR A LA FECHA CALCULADA ANTERIORMENTE?
						if (oFechaRenovacion.comparaFechas(fNuevaFecha)>0){

              if (myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ La fecha de renovación nueva es anterior a la calculada ");
							oFechaRenovacion=(Fecha)DeepClone.clone(fNuevaFecha);
							bNoVolverACalcular=true;

						}
      		}

		          	if (myLog.isDebugEnabled()) myLog.debug("Fecha renovación inicial" + oFechaRenovacion);
		          	if (myLog.isDebugEnabled()) myLog.debug("municipio:" + municipio);

		          	//Avanzar mientras la Fecha Renovacion sea festiva o no laborable

		          	while(true){
                if (entidad.esFestivo(oFechaRenovacion.toString(), municipio) || (!oFechaRenovacion.esLaborable()) ) {
                  oFechaRenovacion.sumaDias(1);
                  if (myLog.isDebugEnabled()) myLog.debug("Fecha renovacion al aplicar esFestivo y esLaborable" + oFechaRenovacion);
                } else {
                  // Once a date reaches the sellado intensivo start, it stores that start date
                  // instead and stops the series. It is inserted at index i, not appended.
                  if (bSelladoIntensivo && oFechaRenovacion.comparaFechas(oFechaInicioAccion) != -1) {

                    hFechas = new HashMap();
                    hFechas.put("CAM_DEM_FEC_PRO_REN_SIC",oFechaInicioAccion.fechaAString());
                    hFechas.put("CAM_ESTADO","3");
                    aFechas.add(i,hFechas);
                    if (myLog.isDebugEnabled()) myLog.debug("fec2" + aFechas.get(i));
                    break;
                  } else {
                    hFechas = new HashMap();
                    hFechas.put("CAM_DEM_FEC_PRO_REN_SIC",oFechaRenovacion.fechaAString());
                    hFechas.put("CAM_ESTADO","3");
                    aFechas.add(hFechas);
                    if (myLog.isDebugEnabled()) myLog.debug("fec" + aFechas.get(i));
                    if (bNoVolverACalcular) break;
                    i++;
                    continue l1;
                  }
                }
		        	}
		        	break;
				}
				// The clamped date is the last one, so the count is i+1. With 4 dates planned and
				// a clamp at i=2, three dates remain.
				if (bNoVolverACalcular){
          if (myLog.isDebugEnabled()) myLog.debug("i="+String.valueOf(i));
					numFechasRenovacion=i+1;
 					hashRet.put("NUM_FEC_RENOV", String.valueOf(i+1));
				}else{
 					hashRet.put("NUM_FEC_RENOV", String.valueOf(numFechasRenovacion));
				}

 				hashRet.put("GRP_PROX_RENOV", aFechas);

          if (myLog.isDebugEnabled()) myLog.debug("aFechasProxRenov" + hashRet.get("GRP_PROX_RENOV"));
          if (myLog.isDebugEnabled()) myLog.debug("numFechasRenovacion " + hashRet.get("NUM_FEC_RENOV"));
			}else{

				String sfechaCalculoSelladoIntensivo = UtilesDem.fechaCalculoSelladoIntensivo(fechaInicioCalculo, (String)accionSelladoIntensivo.get("CAM_DEM_FEC_INI_ACC"));
        if (myLog.isDebugEnabled()) myLog.debug("Ir a calcularProximaRenovacionSelladoIntensivo\n");
				hashRet = calcularProximaRenovacionSelladoIntensivo(oSesionUsuario, infoDem, sfechaCalculoSelladoIntensivo, accionSelladoIntensivo, true, bProcAut);
        if (myLog.isDebugEnabled()) myLog.debug("Salir de calcularProximaRenovacionSelladoIntensivo\n");
			}

			// ERROR is always present; it is empty on success. It is also written onto the sellado
			// intensivo result.
			hashRet.put("ERROR",aErrores);

			// The fachada is released only on this path.
			if (fachada != null) { fachada.remove(); }

			if (myLog.isDebugEnabled())	myLog.debug("Fin funcion calcularProximaRenovacion");
            if(myLog.isDebugEnabled()){
		            myLog.debug("HashMap de salida hashRet" + hashRet);
		    }
			return hashRet;

		}else {
      //Sin entidad de gestion informada
      oInfoError.addError("CAM_ERR","ERDEM0003");
      aErrores.add(oInfoError);
			hashRet.put("ERROR",aErrores);
      return hashRet;
		}
	}
}

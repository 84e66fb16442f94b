package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.UtilesInfo;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Helper for demand renewal. It has no instance fields; the only static state is the shared
 * logger.
 */
public class UtilesServidorDem
{
  /* Para el log */
  static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());  

  /**
   * Comprueba si la demanda se ha de renovar de forma automática comparando la situación
   * anterior con la actual. Devuelve RENOVACION, ACCION_RENOVACION y FECHA_PREVISTA.
   */
  public HashMap comprobarRenovacionAutomatica(
	  Object oInfo,
	  boolean bOutBound,
	  InterfaceSesionUsuario oSesionUsuario,
	  InfoDem infoDemAnt,	
	  InfoDem infoDem) throws Exception
	{
	  // Result keys: RENOVACION is always a Boolean. ACCION_RENOVACION and FECHA_PREVISTA are
	  // filled only when the situation is A and the estado is not O. ACCION_RENOVACION stays null
	  // whenever no rule sets a renewal, because every branch that stores a non-null action also
	  // sets RENOVACION true.
	  if (myLog.isDebugEnabled()) myLog.debug("Inicio: comprobarRenovacionAutomatica(oInfoProceso, oSesionUsuario, infoDemAnt, infoDem)");
	  
	  // oInfo must be an InterfaceInfoProceso when bOutBound is true and an InfoComunicaciones
	  // otherwise; any other type fails the cast with ClassCastException. When bOutBound is false,
	  // infoError, modulo and proceso stay null.
	  InterfaceInfoProceso oInfoProceso = null;
	  InfoComunicaciones oInfoCom = null;
	  InfoError infoError = null;
	  String modulo = null;
	  String proceso = null;
	  	  
	  if (bOutBound)
	  {
		oInfoProceso = (InterfaceInfoProceso) oInfo;
		  
		infoError = oInfoProceso.getMapaMsgErrores();
		modulo = oInfoProceso.getModulo();
		proceso = oInfoProceso.getProceso();
        
	  }
	  else
	  {
		oInfoCom = (InfoComunicaciones) oInfo;
	  }
	  
	if (myLog.isDebugEnabled()) myLog.debug("infoError" + infoError);
	if (myLog.isDebugEnabled()) myLog.debug("modulo" + modulo);
	if (myLog.isDebugEnabled()) myLog.debug("proceso" + proceso);
	if (myLog.isDebugEnabled()) myLog.debug("oInfoCom" + oInfoCom);
	  
	  // Each parametrization lookup below is followed by a finally block that calls remove on this
	  // facade.
	  EJBFachadaDemanda fachada = FactoriaDemanda.getFachadaDemanda();
	  
	  HashMap lhreturn = new HashMap();
	  ArrayList aErrores = new ArrayList();

	  UtilesDem utidem = new UtilesDem();

	  //Obtenemos el código de situación actual
	  String lscodsitact = (String) infoDem.get("CAM_DEM_COD_SIT_ACT");
	  
	  if (myLog.isDebugEnabled()) myLog.debug("lscodsitact:" + lscodsitact);
  
	  // Only situation A, in any case, goes through the rules. A null or any other situation skips
	  // to the end and returns RENOVACION false with no action and no date.
	  if (lscodsitact != null && lscodsitact.equalsIgnoreCase("A"))
	  {
		//Si el estado de la demanda es Candidata no se hace renovación
		String lsestado = (String) infoDem.get("CAM_DEM_EST_DEM");
		
		if (myLog.isDebugEnabled()) myLog.debug("lsestado:" + lsestado);
		  
		// Estado O returns early with only RENOVACION set. ACCION_RENOVACION and FECHA_PREVISTA
		// are absent from the map, so get returns null for them.
		if (lsestado != null && lsestado.equalsIgnoreCase("O"))
		{
		  myLog.warn("El estado de la demanda es 'Candidata'");

		  //No hay renovación
          lhreturn.put("RENOVACION",new Boolean(false));

		  return lhreturn;
		}

		if (myLog.isDebugEnabled()) myLog.debug("Comprobación si se cumplen las condiciones para realizar una renovación de la demanda de forma automática RN1");
	  
		Boolean lbrenovacion = new Boolean(false);
		String lsaccionRenovacion = null;
		
		//Obtenemos la fecha anterior y actual
		String lsfectraact = (String) infoDem.get("CAM_DEM_FEC_TRA");
		
		if (myLog.isDebugEnabled()) myLog.debug("lsfectraact:" + lsfectraact);
  
		String lsfectraant = (String) infoDemAnt.get("CAM_DEM_FEC_TRA");

		if (myLog.isDebugEnabled()) myLog.debug("lsfectraant:" + lsfectraant);

		if (lsfectraact == null && lsfectraant == null)
		{ 
			if (myLog.isDebugEnabled()) myLog.debug("lsfectraact y lsfectraant son null");
		}
		else if (bOutBound && 
				 ((lsfectraact == null && lsfectraant != null) ||
				  (lsfectraact != null && lsfectraant == null) ||
				  (!lsfectraact.equalsIgnoreCase(lsfectraant)))
				)
		{
			if (myLog.isDebugEnabled()) myLog.debug("lsfectraact es diferente de lsfectraant");
		    //Busca la comunidad de ambas unidades
		    String lsuag = (String) infoDem.get("CAM_DEM_UAG_INS");

		    if (myLog.isDebugEnabled()) myLog.debug("lsuag:" + lsuag);
		  
		    //Obtiene el código de la comunidad de la unidad gen. que crea la demanda
		    String lsca1 = utidem.obtenerComunidadDemanda(oSesionUsuario, lsuag);
		    if (myLog.isDebugEnabled()) myLog.debug("lsca1:" + lsca1);

		    //Obtiene el código de la unidad actual logada
		    String lsUAGAct = oSesionUsuario.getCodigoUAGEntidadGestora();
			if (myLog.isDebugEnabled()) myLog.debug("lsUAGAct:" + lsUAGAct);

		    //Obtiene el código de la comunidad de la unidad actual logada
		    String lsca2 = utidem.obtenerComunidadDemanda(oSesionUsuario, lsUAGAct);
		    if (myLog.isDebugEnabled()) myLog.debug("lsca2:" + lsca2);

		    //Si la comunidad de las unidades coinciden entonces se registra la renovación: RN1.1
		    if (lsca1 != null && lsca1.equalsIgnoreCase(lsca2))
		    {
		      if (myLog.isDebugEnabled()) myLog.debug("RN1 1");

		      lbrenovacion = new Boolean(true);
			  lsaccionRenovacion = "04";
		    }

		}

		//RN2: Ámbito de búsqueda
		ArrayList ambResAnt = (ArrayList) infoDemAnt.getAmbitoRestringido();
		if (myLog.isDebugEnabled()) myLog.debug("ambResAnt" + ambResAnt);

		ArrayList ambResAct = (ArrayList) infoDem.getAmbitoRestringido();
		if (myLog.isDebugEnabled()) myLog.debug("ambResAct" + ambResAct);

		//Mapa de paises obtenido desde la sesion
		Map paisesCEESinEspaña = oSesionUsuario.getElementos("TBXCPAIS-CEENOESP",null);
		//Claves de los paises
		Set paisesCEESinEspAux = paisesCEESinEspaña.keySet();
		
		List paisesCEESinEsp=new ArrayList();
		
		//se pasan las claves a una lista
		Iterator iter = paisesCEESinEspAux.iterator();
		
		while (iter.hasNext())
		{
			paisesCEESinEsp.add(iter.next());
		}
		
		if (myLog.isDebugEnabled()) myLog.debug("paisesCEESinEsp" + paisesCEESinEsp);

		String lsambbusempant = (String) infoDemAnt.get("CAM_DEM_AMB_BUS_EMP");
        if (myLog.isDebugEnabled()) myLog.debug("lsambbusempant:" + lsambbusempant);
		
		String lsambbusempact = (String) infoDem.get("CAM_DEM_AMB_BUS_EMP");
        if (myLog.isDebugEnabled()) myLog.debug("lsambbusempact:" + lsambbusempact);

		// Parametrizacion renovacion automatica asociada a ambito de busqueda
		ArrayList parRenAmb = null;
		
		try
		{
		  parRenAmb = fachada.consultarParRenAmbVigentes(oSesionUsuario);

	    }
		catch (Exception e)
		{
	      myLog.error("comprobarRenovacionAutomatica(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoDem infoDemAnt, InfoDem infoDem). Excepción(1).",e);
		  
		  // Outbound callers get the original exception; the others get a DatosException with a
		  // generic message. Either way the method ends by throwing, so lhreturn is never returned
		  // on this path.
		  if (bOutBound)
		  {
			aErrores.add("ERDEM0002");
			lhreturn.put("ERROR",aErrores);
			throw e;
	      }
	      else
	      {
		    aErrores.add("ERROR GENERAL DATOS");
			lhreturn.put("ERROR",aErrores);
			throw new DatosException("ERROR GENERAL DATOS");
		  }
		}
	    finally
		{
	      // Runs on success and on failure, so remove is called on the facade even when the
	      // exception is rethrown.
	      if (fachada != null) fachada.remove();
		}

		if (myLog.isDebugEnabled()) myLog.debug("parRenAmb" + parRenAmb);

		//Comprobación si el ámbito de búsqueda y ámbito busqueda restringido se mantiene del alta a la renovación
		if (!lbrenovacion)
		{
			//Si se han añadido paises al ámbito búsqueda restringido: RN2.1
			if (!UtilesInfo.contieneAlgunValor(ambResAnt,paisesCEESinEsp,"CAM_DEM_PAI_ABR") &&
				UtilesInfo.contieneAlgunValor(ambResAct,paisesCEESinEsp,"CAM_DEM_PAI_ABR") ||
				UtilesInfo.contieneAlgunValor(UtilesInfo.obtenerInsertados(ambResAnt),paisesCEESinEsp,"CAM_DEM_PAI_ABR"))
			{
		      lbrenovacion = new Boolean(true);
              lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb,lsambbusempact,"E","18");
			  
	        }

			//Si el ámbito de búsqueda es ámbito de búsqueda restringido: RN2.2
			else if (lsambbusempact != null && lsambbusempact.equalsIgnoreCase("12"))
			{
      		  if (myLog.isDebugEnabled()) myLog.debug("lsambbusempact es igual a ambito busqueda restringido");
				//Si se han eliminado paises del ámbito búsqueda restringido: RN2.2.1
				if (UtilesInfo.contieneAlgunValor(ambResAnt,paisesCEESinEsp,"CAM_DEM_PAI_ABR") &&
					!UtilesInfo.contieneAlgunValor(ambResAct,paisesCEESinEsp,"CAM_DEM_PAI_ABR") ||
					UtilesInfo.contieneAlgunValor(UtilesInfo.obtenerBorrados(ambResAnt),paisesCEESinEsp,"CAM_DEM_PAI_ABR"))
				{
				  if (myLog.isDebugEnabled()) myLog.debug("RN1 2.1");

		          lbrenovacion = new Boolean(true);
                  lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb,lsambbusempact,"A","17");
		        }
				//Si el ámbito de búsqueda anterior es ámbito de búsqueda fuera: RN2.2.2
				else if (lsambbusempant != null && lsambbusempant.equalsIgnoreCase("09"))
				{
				  if (myLog.isDebugEnabled()) myLog.debug("lsambbusempant es igual a ambito busqueda fuera y lsambbusempact es ambito busqueda restringido");
				  //Si el ámbito búsqueda restringido actual contiene algún pais: RN2.2.2.1
				  if (UtilesInfo.contieneAlgunValor(ambResAct,paisesCEESinEsp,"CAM_DEM_PAI_ABR"))
				  {
		            lbrenovacion = new Boolean(true);
                    lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb,lsambbusempact,"E","18");
				  }
				}
			}	
		
			//RN2.3: Se incluye el valor nulo para los datos antiguos que puedan contener dicho valor
			else
			{
				if (myLog.isDebugEnabled()) myLog.debug("lsambbusempact no es igual a ambito busqueda restringido");
			  // This outer test fails only when the previous ambit is not 09 and the current one
			  // is 09, which is the RN2.3.1 else branch. Inside, renewal needs a previous 09 and a
			  // current value other than 09. Any other pair, including both null, leaves
			  // lbrenovacion false.
			  if (lsambbusempant != null && lsambbusempant.equalsIgnoreCase("09")||(lsambbusempact == null || !lsambbusempact.equalsIgnoreCase("09")))
			  {
			    //Si se ha dejado el ámbito de búsqueda fuera: RN2.3.2
			    if (lsambbusempant != null && lsambbusempant.equalsIgnoreCase("09") && (lsambbusempact== null || !lsambbusempact.equalsIgnoreCase("09")))
			    {
				  if (myLog.isDebugEnabled()) myLog.debug("RN1 3.2");
                  lbrenovacion = new Boolean(true);
                  lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb,lsambbusempact,"E","18");
		        }
			  }
			  //Si el ámbito de búsqueda se ha modificado a ámbito de búsqueda fuera: RN2.3.1
			  else
			  {
				if (myLog.isDebugEnabled()) myLog.debug("RN1 2.2");
                lbrenovacion = new Boolean(true);
                lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb,lsambbusempact,"A","17");
		      }
			}
	      }

		//Comprobación si se ha cambiado la situación de la demanda de S a alta
		//RN4
		String lscodsitant = (String) infoDemAnt.get("CAM_DEM_COD_SIT_ACT");
		if (myLog.isDebugEnabled()) myLog.debug("lscodsitant:" + lscodsitant);
				
		if (!lbrenovacion)
		{
		  if(lscodsitant != null && lscodsitant.equalsIgnoreCase("S"))
		  {
			// Always true at this point, because the whole block runs only for situation A. The
			// decision rests on the previous situation being S, which gives action 09.
			if ((lscodsitact != null && lscodsitact.equalsIgnoreCase("A")))
			{
				if (myLog.isDebugEnabled()) myLog.debug("RN1 4");
		    	lbrenovacion = new Boolean(true);
	            lsaccionRenovacion = "09";
			}
		  }
	    }

		// RN5: Cambio causa situacion bajas
		String lscausitact = (String) infoDem.get("CAM_DEM_CAU_SIT_ACT");
		if (myLog.isDebugEnabled()) myLog.debug("lscausitact:" + lscausitact);
		
		if (!lbrenovacion)
		{
		  if(lscodsitant != null && lscodsitant.equalsIgnoreCase("B"))
		  {
			// Previous situation B with current cause 703 gives action 08. The same combination
			// later selects the first upcoming renewal after today as the planned date.
			if ((lscodsitact != null && lscodsitact.equalsIgnoreCase("A")) && (lscausitact != null) && (lscausitact.equalsIgnoreCase("703")))
			{
		      if (myLog.isDebugEnabled()) myLog.debug("RN1 5");
			  lbrenovacion = new Boolean(true);
		      lsaccionRenovacion = "08";
			}
		  }
	    }

		// RN6: Cambio causa situacion suspension
		String lscausitant = (String) infoDemAnt.get("CAM_DEM_CAU_SIT_ACT");
		if (myLog.isDebugEnabled()) myLog.debug("lscausitant:" + lscausitant);
		
		if (!lbrenovacion)
		{
		  // Compares the previous and current causes, not the situations: 702 to 700 gives action
		  // 13.
		  if (lscausitant != null && lscausitant.equalsIgnoreCase("702"))
		  {
			if (lscausitact != null && lscausitact.equalsIgnoreCase("700"))
  		      {
		      if (myLog.isDebugEnabled()) myLog.debug("RN1 6");
	          lbrenovacion = new Boolean(true);
			  lsaccionRenovacion = "13";
		      }
		  }
	    }

		//Obtenemos el periodo de renovación por defecto de la sesión
		String periodoRenovacionDefecto = oSesionUsuario.getValor("DMD_PER_REN");

		if (myLog.isDebugEnabled()) myLog.debug("periodoRenovacionDefecto: " + periodoRenovacionDefecto);

		//Obtenemos el periodo de renovación calculado anterior
		String ultPerRenCal = (String) infoDemAnt.get("CAM_DEM_ULT_PER_REN_CAL");
		if (myLog.isDebugEnabled()) myLog.debug("ultPerRenCal:" + ultPerRenCal);

		//Si ninguna de las comprobaciones anteriores hace que se deba renovar la demanda se continúa con el proceso 			
		String perRenExc = null;
		// Set when a collective or ambit change matched but the parametrization gave no action
		// code. perRenExc then holds the exclusion period to compare at the end.
		boolean accionAutomatica = false;
		if (!lbrenovacion)
		{								
			// Recupera los colectivos especiales anteriores
			ArrayList colEspAnt = (ArrayList) infoDemAnt.getColectivosEspeciales();
			if (myLog.isDebugEnabled()) myLog.debug("colEspAnt" + colEspAnt);
			// A null previous list counts as empty, so the RN7.10 loop over previous collectives
			// does not run.
			int longColEspAnt = 0;

			if (colEspAnt != null)  longColEspAnt = colEspAnt.size(); 
										
	      	ArrayList colEspAct = (ArrayList) infoDem.getColectivosEspeciales();
	      	if (myLog.isDebugEnabled()) myLog.debug("colEspAct" + colEspAct);
	      			
			// Parametrizacion renovacion automatica asociada a colectivos especiales
            ArrayList parRenCol = null;

			try
			{
			  parRenCol = fachada.consultarParRenColVigentes(oSesionUsuario);
            }
			catch (Exception e)
			{
			  myLog.error("comprobarRenovacionAutomatica(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoDem infoDemAnt, InfoDem infoDem). Excepción(2).",e);
		  
			  if (bOutBound)
			  {
				aErrores.add("ERDEM0002");
				lhreturn.put("ERROR",aErrores);
				throw e;
			  }
			  else
			  {
				aErrores.add("ERROR GENERAL DATOS");
				throw new DatosException("ERROR GENERAL DATOS");
			  }
			}
			finally
			{
	          if (fachada != null) fachada.remove();
			}
			
			if (myLog.isDebugEnabled()) myLog.debug("parRenCol" + parRenCol);
			
			int longParRenCol = 0;

			// A null parametrization list counts as empty, so the RN7.9 and RN7.10 loops find
			// nothing.
			if (parRenCol != null)  longParRenCol = parRenCol.size();

			//Si se ha dado de baja el colectivo 10: RN7.1
			if ((UtilesInfo.contieneValor(colEspAnt,"10","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"10", "CAM_DEM_COD_COL_ESP",true))
			|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"10", "CAM_DEM_COD_COL_ESP"))
			{
				if (myLog.isDebugEnabled())
				{
				  myLog.debug("RN1 7.1");
				}
							
				lbrenovacion = new Boolean(true);
		        lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"10","E","11");
		      }
      		  //Si se ha dado de baja el colectivo 17: RN7.1.b
			  else if ((UtilesInfo.contieneValor(colEspAnt,"17","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"17", "CAM_DEM_COD_COL_ESP",true))
				  || UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"17", "CAM_DEM_COD_COL_ESP"))
			  
			  {
			  	if (myLog.isDebugEnabled()) myLog.debug("RN1 7.1 b");
				lbrenovacion = new Boolean(true);
				lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"17","E","11");
			  }
			  //Si no está el colectivo 10 y se da de alta realizar la renovación: RN7.2
			  else if ((!UtilesInfo.contieneValor(colEspAnt,"10","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"10", "CAM_DEM_COD_COL_ESP",true))
			  || UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"10", "CAM_DEM_COD_COL_ESP"))
			  {
		        if (myLog.isDebugEnabled()) myLog.debug("RN1 7.2");
                lbrenovacion = new Boolean(true);
		        lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"10","A","12");
		      }
		      
			  //Si no está el colectivo 17 y se da de alta realizar la renovación: RN7.2.b
			  	else if ((!UtilesInfo.contieneValor(colEspAnt,"17","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"17", "CAM_DEM_COD_COL_ESP",true))
				  || UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"17", "CAM_DEM_COD_COL_ESP"))
				  {
					if (myLog.isDebugEnabled()) myLog.debug("RN1 7.2 b");
				  	lbrenovacion = new Boolean(true);
					lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"17","A","50");
				  }		      
							      
			  //Si se ha dado de baja el colectivo 08: RN7.3
			  else if ((UtilesInfo.contieneValor(colEspAnt,"08","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"08", "CAM_DEM_COD_COL_ESP",true))
				|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"08", "CAM_DEM_COD_COL_ESP"))
		      {
		        if (myLog.isDebugEnabled()) myLog.debug("RN1 7.3");
		        lbrenovacion = new Boolean(true);
		        lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"08","E","16");
		      }
			  //Si no existia el colectivo 08 y se ha dado de alta: RN7.4
		      else if ((!UtilesInfo.contieneValor(colEspAnt,"08","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"08", "CAM_DEM_COD_COL_ESP",true))
				|| UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"08", "CAM_DEM_COD_COL_ESP"))
		      {
		        if (myLog.isDebugEnabled()) myLog.debug("RN1 7.4");
		        lbrenovacion = new Boolean(true);
		        lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"08","A","15");
		      }
		      //Si no estaba el colectivo 07 y se da de alta realizar la renovación: RN7.5
		      else if ((!UtilesInfo.contieneValor(colEspAnt,"07","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"07", "CAM_DEM_COD_COL_ESP",true))
				|| UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"07", "CAM_DEM_COD_COL_ESP"))
			  {
		        if (myLog.isDebugEnabled()) myLog.debug("RN1 7.5");
		        lbrenovacion = new Boolean(true);
		        lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"07","A","14");
		      }
		      //Si no tenía el colectivo 06 y se da de alta realizar la renovación: RN7.6
		      else if ((!UtilesInfo.contieneValor(colEspAnt,"06","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"06", "CAM_DEM_COD_COL_ESP",true))
				|| UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"06", "CAM_DEM_COD_COL_ESP"))
		      {
		        if (myLog.isDebugEnabled()) myLog.debug("RN1 7.6");
		        lbrenovacion = new Boolean(true);
		        lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"06","A","19");
		      }
		      //Si se ha dado de baja el colectivo 06: RN7.7
		      
			  else if ((UtilesInfo.contieneValor(colEspAnt,"06","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"06", "CAM_DEM_COD_COL_ESP",true))
				|| UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"06", "CAM_DEM_COD_COL_ESP"))
			  {
		        if (myLog.isDebugEnabled()) myLog.debug("RN1 7.7");
		        lbrenovacion = new Boolean(true);
		        lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"06","E","20");
		      }
		      //Si se ha dado de baja el colectivo 03: RN7.8
		      else if ((UtilesInfo.contieneValor(colEspAnt,"03","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"03", "CAM_DEM_COD_COL_ESP",true))
				||  UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"03", "CAM_DEM_COD_COL_ESP"))
		      {
		        if (myLog.isDebugEnabled()) 
					{
						myLog.debug("RN1 7.8");
					} 
		        lbrenovacion = new Boolean(true);
		        lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"03","E","22");
				
		      }
					
		      else // RN7.9
		      {
		        // - Comprobar periodo de exclusión de la renovación de los colectivos
		        boolean realizarAccion = false;
				String codColEsp = "";
				String perRenColEsp = "";
				int j;
								
				// Comprobar si se ha dado de baja un colectivo y el per. renov. exc. para dicho colectivo es distinto al defecto
				for(j = 0; (j < longParRenCol) && (!realizarAccion); j++) 
			   	{
		      		codColEsp = (String) ((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_COD_COL_ESP");
					perRenColEsp = (String) ((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_PER_EXC_REN");

					if (myLog.isDebugEnabled()) myLog.debug("codColEsp: " + codColEsp);					
					if (myLog.isDebugEnabled()) myLog.debug("perRenColEsp: " + perRenColEsp);

					if (((UtilesInfo.contieneValor(colEspAnt,codColEsp,"CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,codColEsp, "CAM_DEM_COD_COL_ESP",true))
					|| (UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),codColEsp, "CAM_DEM_COD_COL_ESP")))
					 && ((perRenColEsp == null) || (!perRenColEsp.equalsIgnoreCase(periodoRenovacionDefecto))))
					{
					  realizarAccion = true;	
					}
				}

				if (realizarAccion)
				{
				  // Comprobar si los colectivos actuales tienen un periodo de exclusión de la renovación distinto al del colectivo borrado
				  String codColEspAct = "";
				  String perColEspAct = "";
				  boolean periodoEncontrado = false;
								
				  // Current collectives with no parametrization row leave realizarAccion
				  // untouched. If none of them is parametrized, the removal alone gives action 24.
				  for(int i = 0; (i < colEspAct.size()) && (realizarAccion); i++)
				  {
				    codColEspAct = (String)((Map)colEspAct.get(i)).get("CAM_DEM_COD_COL_ESP");

					if (myLog.isDebugEnabled()) myLog.debug("codColEspAnt: " + codColEspAct);

					periodoEncontrado = false;
										
					for(j = 0; (j < longParRenCol) && (!periodoEncontrado); j++)
					{
					  codColEsp = (String) ((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_COD_COL_ESP");	

					  if (myLog.isDebugEnabled()) myLog.debug("codColEsp: " + codColEsp);
					
					  if (codColEsp.equalsIgnoreCase(codColEspAct))
					  {
			   			perColEspAct = (String) ((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_PER_EXC_REN");
			   			periodoEncontrado = true;	
					  }
					}

					if (myLog.isDebugEnabled()) myLog.debug("perColEspAnt:" + perColEspAct);
									 
					// - Si algún colectivo tiene el mismo periodo no se realiza la acción
					if (periodoEncontrado)
					{
					  // Same period means both null, or equal ignoring case. A current collective
					  // with the same period as the removed one clears realizarAccion, which also
					  // ends the loop. So action 24 needs every parametrized current collective to
					  // differ. Example: removed period 6 and current period 6 gives no action; a
					  // current period of 3 keeps it.
					  if (!((perColEspAct == null) && (perRenColEsp == null)) && ((perColEspAct == null) || (perRenColEsp == null) || (!perColEspAct.equalsIgnoreCase(perRenColEsp))))
					  {
						realizarAccion = true;
					  }
					  else
					  {
						realizarAccion = false;
					  }
					}
				  }	
				}	
			   
				if (realizarAccion)
				{
				    if (myLog.isDebugEnabled()) myLog.debug("RN1 7.9");
				    lbrenovacion = new Boolean(true);
				    lsaccionRenovacion = "24";
				}
				else
				{
				  // Comprobar si el periodo de exclusión de la renovación de algún colectivo dado de alta es distinto al general
				  for(j = 0; (j < longParRenCol) && (!realizarAccion); j++)
				  {
					codColEsp = (String) ((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_COD_COL_ESP");
					perRenColEsp = (String) ((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_PER_EXC_REN");

					if (myLog.isDebugEnabled()) myLog.debug("codColEsp: " + codColEsp);
				    if (myLog.isDebugEnabled()) myLog.debug("perRenColEsp: " + perRenColEsp);

					if (((!UtilesInfo.contieneValor(colEspAnt,codColEsp,"CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,codColEsp, "CAM_DEM_COD_COL_ESP",true))
					|| (UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),codColEsp, "CAM_DEM_COD_COL_ESP")))
					 && ((perRenColEsp == null) || (!perRenColEsp.equalsIgnoreCase(periodoRenovacionDefecto))))
					{
					  realizarAccion = true;	
					}
				  }

				  if (realizarAccion)
				  {
					// Comprobar si los colectivos anteriores tienen un periodo de exclusión de la renovación distinto al del colectivo insertado
					String codColEspAnt = "";
					String perColEspAnt = "";
					boolean periodoEncontrado = false;

					for(int i = 0; (i < longColEspAnt) && (realizarAccion); i++)
					{
					  codColEspAnt = (String)((Map)colEspAnt.get(i)).get("CAM_DEM_COD_COL_ESP");

					  if (myLog.isDebugEnabled()) myLog.debug("codColEspAnt: " + codColEspAnt);

					  periodoEncontrado = false;
												
					  for(j = 0; (j < longParRenCol) && (!periodoEncontrado); j++)
					  {
					    codColEsp = (String) ((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_COD_COL_ESP");	

						if (myLog.isDebugEnabled()) myLog.debug("codColEsp: " + codColEsp);
											
						if (codColEsp.equalsIgnoreCase(codColEspAnt))
						{
						  perColEspAnt = (String) ((Map)parRenCol.get(j)).get("CAM_DEM_PAR_COL_PER_EXC_REN");
						  periodoEncontrado = true;	
					    }
					  }

					  if (myLog.isDebugEnabled()) myLog.debug("perColEspAnt:" + perColEspAnt);
										
					  // - Si algún colectivo tiene el mismo periodo no se realiza la acción
					  if (periodoEncontrado)
					  {
						// Same rule as for removals: a previous collective sharing the added
						// collective's period cancels action 24.
						if (!((perColEspAnt == null) && (perRenColEsp == null)) && ((perColEspAnt == null) || (perRenColEsp == null) || (!perColEspAnt.equalsIgnoreCase(perRenColEsp))))
						{
						  realizarAccion = true;
						}
						else
						{
						  realizarAccion = false;
						}
					  }
					}	
				 }	
			   
				  if (realizarAccion)
				 {
				    if (myLog.isDebugEnabled()) myLog.debug("RN1 7.10");
				    lbrenovacion = new Boolean(true);
				    lsaccionRenovacion = "24";
				 }						
				}	
			
				// Ninguno de los colectivos anteriores de la RN7 se ha modificado por lo tanto comprobar el periodo de renovación 
				if (!lbrenovacion)
				{
				  // Si se da de alta el colectivo PREJUBILADO (03)
				  if (!UtilesInfo.contieneValor(colEspAnt,"03","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"03", "CAM_DEM_COD_COL_ESP",true)
				  || (UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"03", "CAM_DEM_COD_COL_ESP")))
				  {
			      	if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_PREJUBILADO - A");
					lbrenovacion = new Boolean(true);
					lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"03","A","21");
				  }
				  else 
					
				if (UtilesInfo.contieneValor(colEspAnt,"07","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"07", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"07", "CAM_DEM_COD_COL_ESP")))
				{	
				  if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_DEMANDANTE_EXPORTA_PRESTACION - E");
				  // From here on no fixed code is passed. A null result leaves lbrenovacion false
				  // and keeps the collective's exclusion period for the period check at the end.
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"07","E",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"07");
	      	    	accionAutomatica = true;		
				  }
				}
				else if (UtilesInfo.contieneValor(colEspAnt,"01","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"01", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"01", "CAM_DEM_COD_COL_ESP")))
				{	
				  if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_ESTUDIANTE - E");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"01","E",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"01");
	      		    accionAutomatica = true;		
				  }
				}
				else if (!UtilesInfo.contieneValor(colEspAnt,"01","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"01", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"01", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_ESTUDIANTE - A");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"01","A",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"01");
		            accionAutomatica = true;		
				  }
				}
				else if (UtilesInfo.contieneValor(colEspAnt,"02","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"02", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"02", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_PERFIL_COMUNITARIO - E");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"02","E",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"02");
      		        accionAutomatica = true;		
				  }
				}
				else if (!UtilesInfo.contieneValor(colEspAnt,"02","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"02", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"02", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_PERFIL_COMUNITARIO - A");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"02","A",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"02");
	  		        accionAutomatica = true;		
				  }
				}
				else if (UtilesInfo.contieneValor(colEspAnt,"04","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"04", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"04", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_PENSIONISTAS_JUBILACION - E");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"04","E",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"04");
	      		    accionAutomatica = true;		
				  }
				}
				else if (!UtilesInfo.contieneValor(colEspAnt,"04","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"04", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"04", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_PENSIONISTAS_JUBILACION - A");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"04","A",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"04");
						accionAutomatica = true;		
				  }
				}
				else if (UtilesInfo.contieneValor(colEspAnt,"05","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"05", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"05", "CAM_DEM_COD_COL_ESP")))
				{	
				  if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_PENSIONISTAS_INVALIDEZ - E");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"05","E",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"05");
	                accionAutomatica = true;		
				  }
				}
				else if (!UtilesInfo.contieneValor(colEspAnt,"05","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"05", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"05", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_PENSIONISTAS_INVALIDEZ - A");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"05","A",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"05");
	                accionAutomatica = true;		
				  }
				}
				else if (UtilesInfo.contieneValor(colEspAnt,"09","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"09", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"09", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_AUTONOMO - E");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"09","E",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"09");
      		        accionAutomatica = true;		
				  }
				}
				else if (!UtilesInfo.contieneValor(colEspAnt,"09","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"09", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"09", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_AUTONOMO - A");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"09","A",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"09");
	  		        accionAutomatica = true;		
				  }
				}
				else if (UtilesInfo.contieneValor(colEspAnt,"11","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"11", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"11", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_PREJUBILADO_CON_INTERMEDIACION - E");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"11","E",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"11");
	                accionAutomatica = true;		
				  }
				}
				else if (!UtilesInfo.contieneValor(colEspAnt,"11","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"11", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"11", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_PREJUBILADO_CON_INTERMEDIACION - A");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"11","A",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"11");
		            accionAutomatica = true;		
				  }
				}
				else if (UtilesInfo.contieneValor(colEspAnt,"20","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"20", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"20", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_MEJORA_EMPLEO - E");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"20","E",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"20");
	                accionAutomatica = true;		
				  }
				}
				else if (!UtilesInfo.contieneValor(colEspAnt,"20","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"20", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"20", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_MEJORA_EMPLEO - A");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"20","A",null);
							
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"20");
				    accionAutomatica = true;		
				  }
				}
				//Colectivo AEBAS
				else if (UtilesInfo.contieneValor(colEspAnt,"30","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"30", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"30", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_AEBAS - E");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"30","E",null);
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"30");
	                accionAutomatica = true;		
				  }
				}
				else if (!UtilesInfo.contieneValor(colEspAnt,"30","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"30", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"30", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_AEBAS - A");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"30","A",null);
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"30");
				    accionAutomatica = true;		
				  }
				}
				else if (UtilesInfo.contieneValor(colEspAnt,"97","CAM_DEM_COD_COL_ESP",true) && !UtilesInfo.contieneValor(colEspAct,"97", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerBorrados(colEspAnt),"97", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_DEMANDANTE_INTERMEDIAR_PRESTACION - E");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"97","E",null);
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"97");
	                accionAutomatica = true;		
				  }
				}
				else if (!UtilesInfo.contieneValor(colEspAnt,"97","CAM_DEM_COD_COL_ESP",true) && UtilesInfo.contieneValor(colEspAct,"97", "CAM_DEM_COD_COL_ESP",true)
				|| (UtilesInfo.contieneValor(UtilesInfo.obtenerInsertados(colEspAnt),"97", "CAM_DEM_COD_COL_ESP")))
				{	
			      if (myLog.isDebugEnabled()) myLog.debug("COLECTIVOS_ESPECIALES_DEMANDANTE_INTERMEDIAR_PRESTACION - A");
				  lsaccionRenovacion = obtenerAccionRenovacionColEsp(parRenCol,"97","A",null);
				  if (lsaccionRenovacion != null)
				  {
					lbrenovacion = new Boolean(true);	
				  }
				  else
				  {
					perRenExc = obtenerPeriodoRenovacionColEsp(parRenCol,"97");
				    accionAutomatica = true;		
				  }
				}


				}
			}

		  // Tratamiento basado en ambito de busqueda
		  if (!lbrenovacion)
		  {
			if (myLog.isDebugEnabled()) myLog.debug("Ambito de busqueda anterior:" + lsambbusempant);
			if (myLog.isDebugEnabled()) myLog.debug("Ambito de busqueda actual:" + lsambbusempact);

			//Si tenía o tiene ámbito
			if ((lsambbusempant != null && !lsambbusempant.equals("")) || (lsambbusempact != null && !lsambbusempact.equals("")))
			{
			  //Si tenia ámbito antes y ahora no: RNx.2
			  if ((lsambbusempant != null && !lsambbusempant.equals("")) && (lsambbusempact == null || lsambbusempact.equals("")))
			  {
				if (myLog.isDebugEnabled()) myLog.debug("RN1 x.2");
				lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb,lsambbusempant,"E",null);
							
				if (lsaccionRenovacion != null)
				{
				  lbrenovacion = new Boolean(true);	
				}
				else
				{
				  perRenExc = obtenerPeriodoRenovacionAmbBus(parRenAmb,lsambbusempant);
      		      accionAutomatica = true;		
				}
			  }
			  //Si ha cambiado el ámbito: RNx.3
			  else if ((lsambbusempant != null && !lsambbusempant.equals("")) && (lsambbusempact != null && !lsambbusempact.equals("")) && !lsambbusempact.equals(lsambbusempant))
			  {
		        if (myLog.isDebugEnabled()) myLog.debug("RN1 x.3");
				// 	Si tiene ambito anterior se comprueba la accion de baja
				lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb,lsambbusempant,"E",null);
				// A baja action configured for the old ambit wins. The new ambit's alta action,
				// and then its period, are looked up only when the old ambit has none.
				if (lsaccionRenovacion == null)
				{
				  // Si tiene ambito actual se ha de comprobar que tiene que realizarse la accion de la alta
				  lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb,lsambbusempact,"A",null);
					
		          if (lsaccionRenovacion != null)
			      {
		    	  	lbrenovacion = new Boolean(true);	
			      }
			      else
			      {
					perRenExc = obtenerPeriodoRenovacionAmbBus(parRenAmb,lsambbusempact);
      		        accionAutomatica = true;		
			      }
				} 
				else 
				{
				  lbrenovacion = new Boolean(true);		
				}
	          }
			  //Si no tenia ámbito antes y ahora sí: RNx.1
			  else if (lsambbusempant == null || lsambbusempant.equals(""))
			  {
			    if (myLog.isDebugEnabled()) myLog.debug("RN1 x.1");
				lsaccionRenovacion = obtenerAccionRenovacionAmbBus(parRenAmb,lsambbusempact,"A",null);
							
				if (lsaccionRenovacion != null)
				{
			      lbrenovacion = new Boolean(true);	
				}
				else
				{
				  perRenExc = obtenerPeriodoRenovacionAmbBus(parRenAmb,lsambbusempact);
      		      accionAutomatica = true;		
				}
			  }
		    }
	        else
	        {
		      if (myLog.isDebugEnabled()) myLog.debug("No tiene ni tenia ambito");
	        }	
		  }

          // Reached only after a matched change that had no configured action. Example: an
          // exclusion period of 6 against a last calculated period of 12, or null, gives action
          // 07; equal periods give none.
          if (!lbrenovacion && accionAutomatica)
          {
            if (perRenExc != null)
            {
	          if ((ultPerRenCal == null) || ((ultPerRenCal != null && !ultPerRenCal.equals(perRenExc))))   
	          {
				lbrenovacion = new Boolean(true);  
				lsaccionRenovacion = "07";
	          }
            }
            else
            {
		      // With no exclusion period the session default is compared instead. A null last
		      // calculated period never triggers here: a default of 12 against a last of 6 gives
		      // 07, against null gives nothing.
		      if ((periodoRenovacionDefecto != null) && (ultPerRenCal != null && !periodoRenovacionDefecto.equals(ultPerRenCal)))
		      {
				lbrenovacion = new Boolean(true);
				lsaccionRenovacion = "07";
		      }
            }
          }
		
		} //Comprobación de situaciones: RN1
		
		//RN2: Determinar la fecha prevista renovación con la que se ha de renovar
		if (myLog.isDebugEnabled()) myLog.debug("Determinar la fecha prevista renovación con la que se ha de renovar RN2");
		// Empty means no date chosen yet; the system date fills it at the end.
		String lsfechaPrevista = "";
		
		//Si se ha pasado de suspensión a alta: RNx.1
		if(lscodsitant != null && lscodsitant.equalsIgnoreCase("S"))
		{
		  // Only S to A with cause 707 takes the suspension end date from the previous data.
		  if ((lscodsitact != null && lscodsitact.equalsIgnoreCase("A")) && (lscausitact != null) && (lscausitact.equalsIgnoreCase("707")))
		  {
		    //Se utiliza la Fecha fin suspensión
			if (myLog.isDebugEnabled()) myLog.debug("Fecha fin suspensión");
		    lsfechaPrevista = (String) infoDemAnt.get("CAM_DEM_FEC_FIN_SUS");
		  }
		}

		// RN2.2: Fecha de la próxima renovación
		if (myLog.isDebugEnabled()) myLog.debug("Fecha prevista próxima renovación");
		ArrayList proximasRenovaciones = (ArrayList) infoDem.getProximaRenovacion();
					
		//Se ha pasado de situacion baja a alta por causa de recuperacion de baja erronea
		if(lscodsitant != null && lscodsitant.equalsIgnoreCase("B")
		   && (lscodsitact != null && lscodsitact.equalsIgnoreCase("A")) && (lscausitact != null) && (lscausitact.equalsIgnoreCase("703")))
		{
			if (myLog.isDebugEnabled()) myLog.debug("Se pasa de situacion baja a alta por causa de recuperacion de baja erronea");
			lsfechaPrevista = "";
			int longProximasRenovaciones = 0;

			if (proximasRenovaciones != null)  longProximasRenovaciones = proximasRenovaciones.size();

			// Obtener la primera fecha prevista de la proxima renovacion mayor a la fecha actual
		    Fecha oFechaActual = new Fecha();
		    boolean bFechaNoEncontrada = true;

			// Stops at the first entry whose comparaFechas against today returns 1. If none does,
			// lsfechaPrevista keeps the date of the last entry examined, not an empty string. Only
			// an empty or null list leads to the system date below.
			for(int i = 0; (i < longProximasRenovaciones) && (bFechaNoEncontrada); i++)
		    {
		      lsfechaPrevista = (String) ((Map)proximasRenovaciones.get(i)).get("CAM_DEM_FEC_PRO_REN_SIC");
			  Fecha oFechaPrevista = new Fecha(lsfechaPrevista);

			  if ((oFechaPrevista != null) && (oFechaPrevista.comparaFechas(oFechaActual) == 1))
			  {
          	    bFechaNoEncontrada = false;
			  }
		    }
		}
		else if (proximasRenovaciones != null && !proximasRenovaciones.isEmpty())
		{
		  lsfechaPrevista = (String) ((Map)proximasRenovaciones.get(0)).get("CAM_DEM_FEC_PRO_REN_SIC");			
		  if (myLog.isDebugEnabled()) myLog.debug("lsfechaPrevista: " + lsfechaPrevista);
		}
			
		// Si no se ha rellenado la fecha se ha de utilizar la fecha del sistema
		if (lsfechaPrevista == null || lsfechaPrevista.equals(""))
		{
		  // Neither the upcoming renewals nor the suspension rule gave a date, so today's date in
		  // Fecha's string form is used.
		  lsfechaPrevista = new Fecha().fechaAString();
		}

		lhreturn.put("RENOVACION",lbrenovacion);
		lhreturn.put("ACCION_RENOVACION",lsaccionRenovacion);
		lhreturn.put("FECHA_PREVISTA",lsfechaPrevista);

		if (myLog.isDebugEnabled()) myLog.debug("RENOVACION" + lhreturn.get("RENOVACION"));
		if (myLog.isDebugEnabled()) myLog.debug("ACCION_RENOVACION" + lhreturn.get("ACCION_RENOVACION"));
		if (myLog.isDebugEnabled()) myLog.debug("FECHA_PREVISTA" + lhreturn.get("FECHA_PREVISTA"));

		if (myLog.isDebugEnabled()) myLog.debug("Fin: comprobarRenovacionAutomatica(oInfoProceso, oSesionUsuario, infoDemAnt, infoDem)");
		return lhreturn;
	  }
	  	else
	  	{
		  if (myLog.isDebugEnabled()) myLog.debug("Codigo Situacion Actual es diferente de Alta");	
	  	}

	    //No hay renovación
		lhreturn.put("RENOVACION",new Boolean(false));
		
		return lhreturn;
	}

}

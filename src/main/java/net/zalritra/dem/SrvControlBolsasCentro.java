/*
 * Runs the bolsas de centro control actions for one request. realizaAccion reads the action key
 * from the shared InterfaceInfoProceso and routes it to one of four handlers. Each handler reads
 * its input from datos[0], resolves entities and bags through Entidades and the value tables of
 * InterfaceTV, and queries demand counts or lists through a facade from FactoriaDemanda, which its
 * finally block removes. Results go back into the same m_iip, as a new datos entry and as error
 * codes in its message map, and m_iip itself is returned. obtenerValoresVigentes filters a bag's
 * maintenance rows by date for the entity report.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoMantBC;
import net.obj.InfoProceso;
import net.zalritra.adm.accesoDatos.mantBC.SiBC;
import net.zalritra.util.eecc.MantenPfs;

import org.apache.log4j.Logger;

/**
 * Holds only what the constructor receives, so an instance serves the process info it was built
 * with. Every handler mutates m_iip's datos and error map instead of throwing to the caller.
 */
public class SrvControlBolsasCentro implements InterfaceAcciones{

	Logger myLog = Logger.getLogger(this.getClass());
	
	//Parametros Generales Enviados
	InterfaceInfoProceso m_iip;
	/**
	 * User session passed to every Entidades and facade call; it also supplies the user's own
	 * entity id and code, which are the starting point of the consulta and entity report
	 * hierarchies.
	 */
	InterfaceSesionUsuario m_isu;
	/** ITVs Inicializadas (Parametros carga de Tablas de Valores) */
	InterfaceTV interTV = null;
	

	javax.ejb.SessionContext m_sc;

	/**
	 * m_iip must not be null, since its value table interface is read here; the handlers ask m_iip
	 * for that interface again on each lookup.
	 */
	public SrvControlBolsasCentro(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, javax.ejb.SessionContext _sc) {

		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;
		interTV = m_iip.getInterfaceTV();
	}


	/**
	 * Dispatches on the String in m_iip.getClave(), and the two INFORME_DEMANDANTES keys differ
	 * only in the soloAS flag. An unknown key returns null with no error added. A null or
	 * non-String key throws and lands in the catch. So does an exception raised before a handler's
	 * own try, as in procesarInformeDemandantes, whose screen reads sit outside its try.
	 */
	public InterfaceInfoProceso realizaAccion() {

		try {
			String accion = (String) m_iip.getClave();
			
			if (accion.equals("CONSULTA")) 
				return procesarConsulta();
			else if (accion.equals("CONTROL_BOLSAS"))
				return procesarControlBolsas();
			else if (accion.equals("INFORME_ENTIDADES_CON_BOLSAS_CENTRO"))
				return procesarInformeEntidadesConBolsas();
			else if (accion.equals("INFORME_DEMANDANTES"))
				return procesarInformeDemandantes(false);
			else if(accion.equals("INFORME_DEMANDANTES_ALTA_SUSPENSION"))
				return procesarInformeDemandantes(true);
			else return null;
		}catch(Exception e) {

		  // After logging, ERDEM0002 is added and null is returned, so the caller gets no process
		  // info back and must read the error from the map it already holds.
		  myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" + m_iip.getClave());
		  m_iip.getMapaMsgErrores().addError("ERDEM0002");
		  return null;
		}
	}

	/**
	* Consulta de las entidades gestoras y bolsas de centro disponibles para el usuario.
	* @return iip.datos[0]	HashMap <hEntidades, Map<codEG, Nombre>>,
	*								<hBC, Map<codBC, Nombre>>
	*/
	private InterfaceInfoProceso procesarConsulta() throws Exception
	{

		if (myLog.isDebugEnabled()) 
			myLog.debug("Entrada en procesarConsulta de Control de Bolsas de Centro");
		EJBFachadaDemanda ejbFachadaDem = null;
  		
		try 
		{
		    
			if (myLog.isDebugEnabled()) 
				myLog.debug("Entrada en procesarConsulta de Control de Bolsas de Centro");
	
			Entidades entidad = new Entidades();
			if (myLog.isDebugEnabled()) myLog.debug("Creo entidad");
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			if (myLog.isDebugEnabled()) myLog.debug("Datos: -->" + hDatosPantalla);
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			
			String idEGUsuario = m_isu.getIdEntidadGestora();
			// The type code chooses how bags are found below. A null type makes the equals test
			// throw, which sends the method to the catch.
			String tipoEG = entidad.obtenerTipoCentroEG(idEGUsuario);
			
			List lEG = entidad.getEntidadJerarquia(idEGUsuario 
												   ,"2"
												   ,m_isu);
			
			Map hEG = new HashMap();
			Map hBC = new HashMap();
			//Obtenemos los nombres de las entidades gestoras subordinadas
			String codEGAux = m_isu.getCodigoEntidadGestora();
			// The user's own entity goes in first, so hEntidades is never empty on success. Keys
			// are codes and values are ENTIGEST names, so a code repeated in the hierarchy
			// overwrites one entry rather than adding another.
			String nomCom = m_iip.getInterfaceTV().getElemento("ENTIGEST"
                      													  ,codEGAux
                      													  ,null); 
			hEG.put(codEGAux,nomCom);
			if(lEG!=null && !lEG.isEmpty())
			{
				for(int i=0; i<lEG.size(); i++)
			    {
					String idEGAux = (String)lEG.get(i);
					codEGAux = entidad.obtenerCodigoEntidadGestora(idEGAux);
					nomCom = m_iip.getInterfaceTV().getElemento("ENTIGEST"
	                      									  ,codEGAux
	                      									  ,null); 
	    		    hEG.put(codEGAux,nomCom);
			    }
			}			
			
			//OBTENEMOS LAS BOLSAS DE CENTRO ASOCIADAS A LAS ENTIDADES OBTENIDAS
			if(tipoEG.equals("00"))
			{
				//SI ES DE SERVICIOS CENTRALES, OBTENEMOS LAS BOLSAS DE CENTRO VIGENTES (LA CONSULTA LAS PILLA A TODAS)
				hBC = m_iip.getInterfaceTV().getElementos("BOLSCENT"
                						  		  			  ,"CAM_DEM_COD_EBC"); 
			}
			else
			{
				// Type "00" takes every BOLSCENT entry keyed by CAM_DEM_COD_EBC. Any other type
				// gets only the bags in the user's entity hierarchy.
				hBC = entidad.getBCentroJerarquia(idEGUsuario,
												  "2",
												  m_isu);
			}
			
			// Clearing first makes the result map datos[0] for the caller. The incoming screen map
			// is dropped.
			m_iip.getDatos().clear();
			HashMap hDatos = new HashMap();
			
			hDatos.put("hEntidades",hEG);
			hDatos.put("hBC",hBC);
			if (myLog.isDebugEnabled()) myLog.debug("Datos consultados");
			m_iip.addDatos(hDatos);
		}
		catch (Exception e) 
		{
			// On failure ERDEM0002 is added and the datos are replaced by an empty map.
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			m_iip.getDatos().clear();
			m_iip.addDatos(new HashMap());
		}
		finally 
		{
			if (ejbFachadaDem != null) ejbFachadaDem.remove();
		}
		
		return m_iip;
	}

	
	/**
	 * Counts the demandantes of one bag, or of all bags of one entity, and writes the counts as
	 * strings into the screen's InfoDem. A bag code wins over an entity code. If both are null,
	 * all four counts stay 0 and are still written. A bag missing from BOLCVIGE gets ERDEM0396,
	 * yet the zero counts and the infoDem are still returned.
	 */
	private InterfaceInfoProceso procesarControlBolsas() throws Exception
	{

		if (myLog.isDebugEnabled()) 
			myLog.debug("Entrada en procesarConsulta de Control de Bolsas de Centro");
		EJBFachadaDemanda ejbFachadaDem = null;
  		
		try 
		{
		    
			if (myLog.isDebugEnabled()) 
				myLog.debug("Entrada en procesarConsulta de Control de Bolsas de Centro");
	
			Entidades entidad = new Entidades();
			if (myLog.isDebugEnabled()) myLog.debug("Creo entidad");
			HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
			if (myLog.isDebugEnabled()) myLog.debug("Datos: -->" + hDatosPantalla);
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			
			InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
			
			String bolsaCentro = (String)oInfoDemPantalla.get("CAM_DEM_GES_EBC");
			String codEG = (String)oInfoDemPantalla.get("CAM_DEM_ENT_GES_BC");
			
			Integer resultado = new Integer(0);
			
			//contadores de situaciones
			Integer nDemAlta = new Integer(0);
			Integer nDemBaja = new Integer(0);
			Integer nDemSusp = new Integer(0);
			
			if(bolsaCentro!=null)
			{
				// BOCEIDEN maps the visible bag code to the internal id that the facade queries
				// take.
				String idBC = m_iip.getInterfaceTV().getElemento("BOCEIDEN"
						  		  								,bolsaCentro
						  		  								,"CAM_DEM_COD_EBC");
				//comprobamos si la BC está vigente
				Map codBCVig = m_iip.getInterfaceTV().getElementos("BOLCVIGE",null);
				
				// The check uses the bag code, not the id, against the keys of BOLCVIGE, and it
				// runs before any count query.
				if(!codBCVig.containsKey(bolsaCentro))
				{
					m_iip.getMapaMsgErrores().addError("ERDEM0396");
				}
				else
				{
					HashMap hDemConsulta = (HashMap)ejbFachadaDem.consultaDemandantesBolsaCentro(idBC, m_isu);
					if (myLog.isDebugEnabled()) myLog.debug("DESPUES DE LA CONSULTA -- > " + hDemConsulta);
					// The query result must hold A, B and S. A missing key causes a
					// NullPointerException, which the catch below turns into ERDEM0002 and an
					// empty map. Example: A=5, B=2, S=1 gives CAM_DEM_NUM_DEM "8".
					nDemAlta=(Integer)hDemConsulta.get("A");
					nDemBaja=(Integer)hDemConsulta.get("B");
					nDemSusp=(Integer)hDemConsulta.get("S");
					resultado = new Integer(nDemAlta.intValue()+nDemBaja.intValue()+nDemSusp.intValue());
						
				}
				
				
			}
			else if (codEG!=null)
			{
				// Entity branch: the code is turned into an id, and that id's hierarchy gives a
				// map keyed by bag code.
				String idEG = entidad.obtenerIdEntidadGestora(codEG);
				Map hBC = entidad.getBCentroJerarquia(idEG,
					                              "2",
					                              m_isu);
				if (myLog.isDebugEnabled()) myLog.debug("bolsas de centro de la EG" + hBC);
				
				if(hBC!=null && !hBC.isEmpty())
				{
					
					int nDemAltaTotal = 0;
					int nDemBajaTotal = 0;
					int nDemSuspTotal = 0;
					int resultadoTotal = 0;
					
					// HashMap key order is unspecified, but only sums are built, so the order does
					// not change the result.
					Set key = hBC.keySet();
					Object[] oBC = key.toArray();
	
					for(int i=0; i<oBC.length; i++)
				    {
						String codBC = (String)oBC[i];
						myLog.debug("codigo BC " + codBC);
						String idBC = m_iip.getInterfaceTV().getElemento("BOCEIDEN",codBC,"CAM_DEM_COD_EBC");
						myLog.debug("id BC " + idBC);
						//comprobamos si la BC está vigente
						Map codBCVig = m_iip.getInterfaceTV().getElementos("BOLCVIGE",null);
						
						if(codBCVig.containsKey(codBC))
						{
					
							HashMap hDemConsulta = (HashMap)ejbFachadaDem.consultaDemandantesBolsaCentro(idBC, m_isu);
							Integer nDemAltaAux = (Integer)hDemConsulta.get("A");
							Integer nDemBajaAux = (Integer)hDemConsulta.get("B");
							Integer nDemSuspAux = (Integer)hDemConsulta.get("S");
							// resultadoAux is the sum of its three parts, so resultadoTotal always
							// equals the sum of the three totals. Example: bag X with A=3, B=1,
							// S=0 and bag Y with A=2, B=0, S=4 give alta 5, baja 1, susp 4 and
							// total 10.
							Integer resultadoAux = new Integer(nDemAltaAux.intValue()+nDemBajaAux.intValue()+nDemSuspAux.intValue());
	    		    		
							nDemAltaTotal += nDemAltaAux.intValue(); 
	    		    		nDemBajaTotal += nDemBajaAux.intValue();
	    		    		nDemSuspTotal += nDemSuspAux.intValue();
	    		    		resultadoTotal += resultadoAux.intValue();
						}
						else
						{
							myLog.debug("BC No vigente :" + codBC);
						}		    		    
				    }
	    		    
				    // Reached only when hBC has entries. With a null or empty map, the four
				    // counters keep the zeros set before the branch.
				    resultado=new Integer(resultadoTotal);
				    nDemAlta=new Integer(nDemAltaTotal);
				    nDemBaja=new Integer(nDemBajaTotal);
				    nDemSusp=new Integer(nDemSuspTotal);
				    
				}			
			}

			// These keys overwrite any earlier values in the same InfoDem, which then goes back as
			// the only datos entry.
			oInfoDemPantalla.put("CAM_DEM_NUM_DEM",resultado.toString());
			oInfoDemPantalla.put("CAM_DEM_NUM_DEM_ALT",nDemAlta.toString());
			oInfoDemPantalla.put("CAM_DEM_NUM_DEM_SUS",nDemSusp.toString());
			oInfoDemPantalla.put("CAM_DEM_NUM_DEM_BAJ",nDemBaja.toString());

			if (myLog.isDebugEnabled()) 
				myLog.debug("VAMOS A PREPARAR LA SALIDA!!");	
			
			m_iip.getDatos().clear();
			HashMap hDatos = new HashMap();
			
			hDatos.put("infoDem",oInfoDemPantalla);
			if(myLog.isDebugEnabled()) myLog.debug("InfoDem--> :" + oInfoDemPantalla);
			if (myLog.isDebugEnabled()) myLog.debug("Datos consultados");
			m_iip.addDatos(hDatos);
		}
		catch (Exception e) 
		{
			myLog.error("procesarControlBolsas(). Excepción.\n m_iip.getDatos(0):" + m_iip.getDatos(0));
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			m_iip.getDatos().clear();
			m_iip.addDatos(new HashMap());
		}
		finally 
		{
			if (ejbFachadaDem != null) ejbFachadaDem.remove();
		}
		
		return m_iip;
	}

	/**
	* Informe de demandantes asignados a bolsas de centro.
	* @param iip.datos[0]  	HASHMAP: infoDem con la Entidad Gestora o la Bolsa de Centro
	* @return INFORME_DEMANDANTES	
	*						HashMap <codBC, List<Demandas>>
	*						TOTALES DE DEMANDAS (total, alta, suspension, baja)
	*/
	private InterfaceInfoProceso procesarInformeDemandantes(boolean soloAS) throws Exception
	{
		if (myLog.isDebugEnabled()) 
			myLog.debug("Entrada en procesarInformeDemandantes de Control de Bolsas de Centro");
	
		// These reads sit outside the try. A missing datos[0] or infoDem therefore throws up to
		// realizaAccion, which adds ERDEM0002 and returns null rather than m_iip.
		HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
		if (myLog.isDebugEnabled()) myLog.debug("Datos: -->" + hDatosPantalla);
		
		InfoDem oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
		
		HashMap hDemandas = new HashMap();
		// As in procesarControlBolsas, a bag code takes precedence, and the entity code is used
		// only when no bag is given.
		String bolsaCentro = (String)oInfoDemPantalla.get("CAM_DEM_GES_EBC");
		String codEG = (String)oInfoDemPantalla.get("CAM_DEM_ENT_GES_BC");

		Entidades entidad = new Entidades();
		
		
		HashMap hDatos = new HashMap();		
			
		EJBFachadaDemanda ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

		if (myLog.isDebugEnabled()) 
			myLog.debug("Llamo al try");
		
		try 
		{	
			String idBC = null;
		    ArrayList aDemandas = new ArrayList();
		    ArrayList aDemandasTotal = new ArrayList();
		    Integer resultado = new Integer(0);
		    //contadores de situaciones
		    Integer nDemAlta = new Integer(0);
		    Integer nDemBaja = new Integer(0);
		    Integer nDemSusp = new Integer(0);
			
			if(bolsaCentro != null)
			{
				idBC = m_iip.getInterfaceTV().getElemento("BOCEIDEN"
		  												,bolsaCentro
		  												,"CAM_DEM_COD_EBC");
			
				//comprobamos si la BC está vigente
				Map codBCVig = m_iip.getInterfaceTV().getElementos("BOLCVIGE",null);
				
				// For a bag missing from BOLCVIGE, aDemandas stays the empty list, so hDemandas
				// stays empty. The error recorded here later routes the user back to
				// CONTROL_BOLSAS.
				if(!codBCVig.containsKey(bolsaCentro))
				{
				   m_iip.getMapaMsgErrores().addError("ERDEM0396");
				}
				else
				{			
					// soloAS reaches only this list query. The count query below takes no such
					// flag, so the totals are the same for both report variants.
					aDemandas = (ArrayList)ejbFachadaDem.consultarDemandasAsignadasABolsaCentro(
									  												  idBC,
									  												  soloAS,
									  												  m_isu,
									  												  "DEM", "CONTROL_BOLSAS_CENTRO");				
				
					HashMap hDemConsulta = (HashMap)ejbFachadaDem.consultaDemandantesBolsaCentro(idBC, m_isu);
					if (myLog.isDebugEnabled()) myLog.debug("DESPUES DE LA CONSULTA DE TOTALES PARA INFORMES -- > " + hDemConsulta);
					nDemAlta=(Integer)hDemConsulta.get("A");
					nDemBaja=(Integer)hDemConsulta.get("B");
					nDemSusp=(Integer)hDemConsulta.get("S");
					resultado = new Integer(nDemAlta.intValue()+nDemBaja.intValue()+nDemSusp.intValue());
				
				}
			
				// A bag enters hDemandas only with a non-empty list, keyed by its visible code.
				if(aDemandas!=null && aDemandas.size()>0) hDemandas.put(bolsaCentro,aDemandas);
				
				
			}
			else if (codEG!=null)
			{
				int nDemAltaTotal = 0;
				int nDemBajaTotal = 0;
				int nDemSuspTotal = 0;
			    int resultadoTotal = 0;			
					
				String idEG = entidad.obtenerIdEntidadGestora(codEG);
				Map hBC = entidad.getBCentroJerarquia(idEG,
					                              "2",
					                              m_isu);
				
				if(hBC!=null && !hBC.isEmpty())
				{
					Set key = hBC.keySet();
					Object[] oBC = key.toArray();
	                    				
	    		    // Bags are used as the hierarchy returns them, with no BOLCVIGE test. Counts
	    		    // are added only for bags whose list is non-empty, so a bag with no listed
	    		    // demandas adds nothing to the totals.
	    		    for(int i=0; i<oBC.length; i++)
	    		    {
	    		    	String codBC = (String)oBC[i];
						myLog.debug("codigo BC " + codBC);
	    		    	idBC = m_iip.getInterfaceTV().getElemento("BOCEIDEN",codBC,"CAM_DEM_COD_EBC");
	    		    	aDemandas = (ArrayList)ejbFachadaDem.consultarDemandasAsignadasABolsaCentro(idBC, soloAS,
	    		    			m_isu, "DEM", "CONTROL_BOLSAS_CENTRO");
	    		    	if(aDemandas!=null && aDemandas.size()>0)
	    		    	{
	    		    		hDemandas.put(codBC,aDemandas);
	    		    		aDemandasTotal.addAll(aDemandas);
	    		    		
	    		    		HashMap hDemConsulta = (HashMap)ejbFachadaDem.consultaDemandantesBolsaCentro(idBC, m_isu);
	    		    		Integer nDemAltaAux = (Integer)hDemConsulta.get("A");
	    		    		Integer nDemBajaAux = (Integer)hDemConsulta.get("B");
	    		    		Integer nDemSuspAux = (Integer)hDemConsulta.get("S");
	    		    		Integer resultadoAux = new Integer(nDemAltaAux.intValue()+nDemBajaAux.intValue()+nDemSuspAux.intValue());
	    		    		
	    		    		nDemAltaTotal += nDemAltaAux.intValue(); 
	    		    		nDemBajaTotal += nDemBajaAux.intValue();
	    		    		nDemSuspTotal += nDemSuspAux.intValue();
	    		    		resultadoTotal += resultadoAux.intValue();
	    		    	}
	    		    }
	    		    
	    		    // aDemandas becomes the concatenation of all bags' lists for the audit call.
	    		    // With no bags it stays the initial empty list.
	    		    aDemandas = aDemandasTotal;
	    		    resultado=new Integer(resultadoTotal);
	    		    nDemAlta=new Integer(nDemAltaTotal);
	    		    nDemBaja=new Integer(nDemBajaTotal);
	    		    nDemSusp=new Integer(nDemSuspTotal);
				}
			}
			
			// Auditoría de la consulta de demandas confidenciales
			new MantenPfs().auditaConsultasInformesPfsConfidenciales(aDemandas, m_isu);
			
			
			// The audit call just above runs on every path through the try, before this test. With
			// no errors and some demandas, the report destination and totals are set. With no
			// errors and no demandas, ERDEM0397 is added for a bag or ERDEM0398 for an entity. Any
			// earlier error also sends the user back to CONTROL_BOLSAS.
			if(m_iip.getMapaMsgErrores().isEmpty())
			{
				//Si hay demandas asignadas			
				if(hDemandas!=null && hDemandas.size()>0)
				{
					if(myLog.isDebugEnabled()) myLog.debug("Entro en el IF");
					// Only this path clears datos, so hDatos becomes datos[0]. On the other paths
					// hDatos is added after the screen map already in datos.
					m_iip.getDatos().clear();
				
					if(myLog.isDebugEnabled()) myLog.debug("Datos consultados " + hDemandas);
					if(m_iip.getMapaMsgErrores().isEmpty())
					{
						hDatos.put("hDemandas",hDemandas);
						hDatos.put("moduloDest", "DEM");
						hDatos.put("accionDest", "INFORME_DEMANDANTES");
						hDatos.put("TXT_NUM_DEM",resultado.toString());
						hDatos.put("TXT_NUM_DEM_ALT",nDemAlta.toString());
						hDatos.put("TXT_NUM_DEM_SUS",nDemSusp.toString());
						hDatos.put("TXT_NUM_DEM_BAJ",nDemBaja.toString());
					}
					else
					{
						hDatos.put("moduloDest", "DEM");
						hDatos.put("accionDest", "");					
					}
				}
				else 
				{
					myLog.warn("Error al consultar Demandas asociadas a EG");
					if(bolsaCentro!=null)
						m_iip.getMapaMsgErrores().addError("ERDEM0397");
					else
						m_iip.getMapaMsgErrores().addError("ERDEM0398");
					hDatos.put("moduloDest", "DEM");
					hDatos.put("accionDest", "CONTROL_BOLSAS");
				}
			}
			else
			{
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "CONTROL_BOLSAS");
			}
			
			if(myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if(myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));
			m_iip.addDatos(hDatos);
		}
		catch (Exception e) 
		{
		  // The exception is logged with its stack trace. The destination is forced back to
		  // CONTROL_BOLSAS, and hDatos is appended without clearing datos.
		  myLog.error("procesarInformeDemandantes(boolean soloAS). Excepción.\n hDatosPantalla:" + hDatosPantalla + "\n soloAS:" + soloAS, e);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "CONTROL_BOLSAS");
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			m_iip.addDatos(hDatos);
		}
		finally  {if (ejbFachadaDem != null) ejbFachadaDem.remove();}
		
		return m_iip;
	}
	
	/**
	* Informe de bolsas de centro, solo para entidades gestoras de servicios centrales.
	* @return INFORME_ENTIDADES_CON_BOLSAS_CENTRO
	* 			HashMap	<infosInforme, HashMap <codBC,HashMap>>
	*									< TOTALES DE DEMANDAS ASIGNADAS (total, alta, suspension, baja)>,
	*									< DISCAPACIDAD, List<codDiscap>>,
	*									< TIPOS COLECTIVO ESPECIAL, List<codCES>>,
	*									< NIVEL FORMATIVO, List<codNivFormativo>>,
	*									< SECTOR PROFESIONAL, List<codSectProf>>,
	*									< CARNET PROFESIONAL, List<codCarnProf>>,
	*									< MUNICIPIOS, ENTIDADES SUPRAMUNICIPALES, PROVINCIAS>,
	*									< ENTIDADES JURIDICAS ASOCIADAS, List<razon social, NIF>>,
	*									< ENTIDADES GESTORAS ASOCIADAS, List<codEG, municipio>>
	*/
	private InterfaceInfoProceso procesarInformeEntidadesConBolsas() throws Exception 
	{
		if (myLog.isDebugEnabled()) 
			myLog.debug("Entrada en procesarInformeEntidadesConBolsas de Control de Bolsas de Centro");
		
		HashMap hDatos = new HashMap();
		// Set to false when the user's entity is not type "00" or when the report comes out empty.
		// Either case clears accionDest near the end.
		boolean bRetorno = true;
		
		EJBFachadaDemanda ejbFachadaDem = null;
		
		try
		{
			Entidades entidad = new Entidades();
			
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			
			String idEGUsuario = m_isu.getIdEntidadGestora();
			
			if(myLog.isDebugEnabled()) myLog.debug ("Datos idEGUsuario: -->" + idEGUsuario);
			
			String tipoEG = entidad.obtenerTipoCentroEG(idEGUsuario);
			
			if(myLog.isDebugEnabled()) myLog.debug ("Datos tipoEG: -->" + tipoEG);
		
			HashMap hInfosInforme = new HashMap();

			//solo para entidades gestoras de servicios centrales
			if(tipoEG.equals("00"))
			{
				// Loads each bag's maintenance data from a separate InfoProceso built per bag
				// inside the loop.
				SiBC siBC = new SiBC();
				// Every BOLSCENT bag is reported, with no BOLCVIGE filter, unlike the count
				// handlers.
				Map hBC = m_iip.getInterfaceTV().getElementos("BOLSCENT"
																											,"CAM_DEM_COD_EBC"); 
	  		    			
				if(hBC != null && !hBC.isEmpty())
				{
					Iterator iterador = hBC.keySet().iterator();
					
					while(iterador.hasNext())
					{
						HashMap hInfos = new HashMap();
						String codBC= (String)iterador.next();


						String idBC = m_iip.getInterfaceTV().getElemento("BOCEIDEN",codBC,"CAM_DEM_COD_EBC");
						
						//OBTENEMOS EL NUMERO DE DEMANDAS ASIGNADAS
						HashMap hDemConsulta = (HashMap)ejbFachadaDem.consultaDemandantesBolsaCentro(idBC, m_isu);
						// A missing A, B or S key makes the intValue calls throw, and that one bag
						// fails the whole report through the catch. The total is A+B+S, stored as
						// TXT_CV_ASIG.
						Integer nDemAlta = (Integer)hDemConsulta.get("A");
						Integer nDemBaja = (Integer)hDemConsulta.get("B");
						Integer nDemSusp = (Integer)hDemConsulta.get("S");
						Integer resultado = new Integer(nDemAlta.intValue()+nDemBaja.intValue()+nDemSusp.intValue());
						hInfos.put("TXT_CV_ASIG",resultado.toString());
						hInfos.put("TXT_CV_ALTA",nDemAlta.toString());
						hInfos.put("TXT_CV_SUSP",nDemSusp.toString());
						hInfos.put("TXT_CV_BAJA",nDemBaja.toString());
						
						// ipBC carries one datos map holding an InfoMantBC whose only key set here
						// is the internal bag id. It is passed with "BCEE_FEC_INI" to
						// modifConsultaBC, and the InfoMantBC that comes back feeds every list
						// below.
						InfoProceso ipBC = new InfoProceso("DEM", "CONTROL_BOLSAS_CENTRO", "",
								"INFORME_ENTIDADES_CON_BOLSAS_CENTRO",
								m_isu);

						//Sacamos la información de la bolsa de centro
						HashMap datosBC = new HashMap();
						HashMap infoMantBCAux = new InfoMantBC();
						infoMantBCAux.put("CAM_ADM_TBC_COD_INT_BC",idBC); 
						datosBC.put("oInfoMantBC",infoMantBCAux);
						ipBC.addDatos(datosBC);
						
						InfoMantBC infoMantBC = siBC.modifConsultaBC(ipBC,m_isu, "BCEE_FEC_INI" );
						
						//COMPROBAMOS LOS VALORES VIGENTES
						
						//DISCAPACIDAD
						ArrayList lDiscapac =obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_DIS")
										,"CAM_SBC_DIS_TAB_EDV_VAL"
										,"CAM_SBC_DIS_TAB_FEC_INI"
										,"CAM_SBC_DIS_TAB_FEC_FIN");
						// Each grouping keeps only the code values of rows that are current today,
						// as obtenerValoresVigentes decides. A grouping that is absent or empty
						// yields an empty list, so the key is always present.
						hInfos.put("AGR_ADM_BC_DIS",lDiscapac);
						
						//COLECTIVOS ESPECIALES
						ArrayList lColectEsp =obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_COES")
										,"CAM_SBC_COES_TAB_EDV_VAL"
										,"CAM_SBC_COES_TAB_FEC_INI"
										,"CAM_SBC_COES_TAB_FEC_FIN");
						hInfos.put("AGR_ADM_BC_COES",lColectEsp);

						//NIVEL FORMATIVO
						ArrayList lNivFormativo =obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_NIVFOR")
										,"CAM_SBC_NF_TAB_EDV_VAL"
										,"CAM_SBC_NF_TAB_FEC_INI"
										,"CAM_SBC_NF_TAB_FEC_FIN");

						hInfos.put("AGR_ADM_BC_NIVFOR",lNivFormativo);

						//SECTORES PROFESIONALES
						ArrayList lSectProf =obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_SP")
										,"CAM_SBC_SP_TAB_EDV_VAL"
										,"CAM_SBC_SP_TAB_FEC_INI"
										,"CAM_SBC_SP_TAB_FEC_FIN");
						
						hInfos.put("AGR_ADM_BC_SP",lSectProf);

						//CARNETS PROFESIONALES
						ArrayList lCarnProf =obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_CP")
										,"CAM_SBC_CP_TAB_EDV_VAL"
										,"CAM_SBC_CP_TAB_FEC_INI"
										,"CAM_SBC_CP_TAB_FEC_FIN");
						
						hInfos.put("AGR_ADM_BC_CP",lCarnProf);

						//MUNICIPIOS
						ArrayList lMunicip =obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_TERR")
										,"CAM_SBC_COD_TAB_MUN"
										,"CAM_SBC_TERR_TAB_FEC_INI"
										,"CAM_SBC_TERR_TAB_FEC_FIN");
						
						// AGR_ADM_BC_TERR is filtered three times with different code fields. A
						// row lands in municipios, supramunicipales or provincias according to
						// which of its code fields is non-null.
						hInfos.put("CAM_ADM_CMU_COD_MUN",lMunicip);

						//ENTIDADES SUPRAMUNICIPALES
						ArrayList lEntSupr =obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_TERR")
										,"CAM_SBC_COD_TAB_SUP"
										,"CAM_SBC_TERR_TAB_FEC_INI"
										,"CAM_SBC_TERR_TAB_FEC_FIN");
												
						hInfos.put("CAM_ADM_CMU_COD_SPR",lEntSupr);

						//PROVINCIAS
						ArrayList lProv =obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_TERR")
										,"CAM_SBC_COD_TAB_PRV"
										,"CAM_SBC_TERR_TAB_FEC_INI"
										,"CAM_SBC_TERR_TAB_FEC_FIN");
						
						hInfos.put("CAM_ADM_CMU_COD_PRV",lProv);
						
						//ENTIDADES JURIDICAS
						List entJur = entidad.consultaEntJurBolsa(codBC,new HashMap(),m_isu); 
			
						// Each legal entity row is reduced to razón social and NIF under the
						// report's field names. When none exist, AGR_ADM_EJ_ASOC is left out of
						// hInfos instead of being set to an empty list.
						if(entJur!=null && !entJur.isEmpty())
						{
							ArrayList lDatosEJ = new ArrayList();
							for(int i=0; i<entJur.size(); i++)
						    {
								Map hEJ = (Map)entJur.get(i);
								HashMap hAux = new HashMap();
								hAux.put("CAM_ADM_DEJ1_RAZ_SOC",hEJ.get("EJU_RAZ_SOZ"));
								hAux.put("CAM_ADM_DEJ1_NIF",hEJ.get("EJU_CIF_NIF"));
						
								lDatosEJ.add(hAux);
						    }
							hInfos.put("AGR_ADM_EJ_ASOC",lDatosEJ);
							
						}
						
						myLog.debug("ENTIDADES JURIDICAS " + entJur);
						
						//ENTIDADES GESTORAS ASOCIADAS
						ArrayList lEG =obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_ASOC")
										,"CAM_SBC_ASOC_TAB_COD_EG"
										,"CAM_SBC_ASOC_TAB_FEC_INI"
										,"CAM_SBC_ASOC_TAB_FEC_FIN");
						
						myLog.debug("lista de EG asociadas " + lEG);
						
						// Each current associated entity code is resolved to an id and then an
						// address, and only the municipality code is kept. A null address map
						// throws, and the whole report ends in the catch.
						if(lEG!=null && !lEG.isEmpty())
						{
							ArrayList lDatosEG = new ArrayList();
							
							for(int i=0; i<lEG.size(); i++)
						    {
								HashMap hAux = new HashMap();
								String codEG = (String)lEG.get(i);
								String idEG = entidad.obtenerIdEntidadGestora(codEG);
								Map direccion = entidad.obtenerDireccionEG(idEG);
								hAux.put("CAM_SEG_ETG_COD",codEG);
								hAux.put("CAM_SEG_ETG_MUN_COD",direccion.get("CAM_SEG_ETG_MUN_COD"));
								lDatosEG.add(hAux);
								
						    }
							hInfos.put("AGR_ADM_BC_ASOC",lDatosEG);
						}
				
						// Every bag gets an entry, even when all its lists are empty, so the
						// report is empty only when BOLSCENT gave no bags.
						hInfosInforme.put(codBC,hInfos);
						
					}		  		    
				}
			}
			else
			{
				myLog.warn("La entidad gestora no es de tipo servicios centrales!!");
				bRetorno = false;
				
			}
			
			// Clearing first makes hDatos datos[0]. The catch path does not clear, so there hDatos
			// follows the existing datos.
			m_iip.getDatos().clear();
			if (myLog.isDebugEnabled()) myLog.debug("Datos consultados");
			
			hDatos.put("infosInforme",hInfosInforme);
			if(myLog.isDebugEnabled()) myLog.debug("infosInforme--> :" + hInfosInforme);
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "INFORME_ENTIDADES_CON_BOLSAS_CENTRO");

			// hInfosInforme is never null at this point. It is empty for a non-"00" entity or when
			// BOLSCENT has no entries.
			if(hInfosInforme==null || hInfosInforme.isEmpty())
			{
				myLog.warn("Consulta vacia de Informe Entidades Gestoras con Bolsa de centro");
				bRetorno = false;
			}
			if(!bRetorno)
			{
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");					
			}
			
			if(myLog.isDebugEnabled()) myLog.debug("moduloDest" + hDatos.get("moduloDest"));
			if(myLog.isDebugEnabled()) myLog.debug("accionDest" + hDatos.get("accionDest"));
			m_iip.addDatos(hDatos);
		}
		catch (Exception e) 
		{
			myLog.error("procesarInformeEntidadesConBolsas(). Excepción.\n m_isu.getIdEntidadGestora():"+ m_isu.getIdEntidadGestora() +"\n hDatos:" + hDatos, e); 
			
			hDatos.put("infosInforme",new HashMap());
			hDatos.put("moduloDest", "DEM");
			hDatos.put("accionDest", "");
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
			m_iip.addDatos(hDatos);
		}
		finally 
		{
			if (ejbFachadaDem != null) ejbFachadaDem.remove();
		}
		
		return m_iip;
	}

	
	/**
	 * Returns the codigo values of rows current on the reference date. A row counts only if it has
	 * a start date, comparaFechas of that start against the reference gives 0 or less, the end is
	 * absent or compares greater than 0, and its codigo value is non-null. An end date equal to
	 * the reference therefore excludes the row. Null or empty datos gives an empty list.
	 */
	private ArrayList obtenerValoresVigentes(ArrayList datos,String codigo,
												String campoFechaIni,
												String campoFechaFin)
	{
		ArrayList lVigentes = new ArrayList();
				
		try
		{
			if(datos!=null && !datos.isEmpty())
			{
				// Built once with the no-argument constructor, this is the reference date for
				// every row in the call.
				Fecha fFechaPro = new Fecha();
				
				for(int i=0; i<datos.size();i++)
				{
					Fecha fFecIni = null;
					Fecha fFecFin = null;
					Map hReg = (Map)datos.get(i);
					
					String fecIni = (String)hReg.get(campoFechaIni);
					String fecFin = (String)hReg.get(campoFechaFin);
					
					if(fecIni!=null)
						fFecIni = new Fecha(fecIni);
					if(fecFin!=null)
						fFecFin = new Fecha(fecFin);
					
					//VIGENTE!!!
					if((fFecIni!=null &&fFecIni.comparaFechas(fFechaPro, false)<=0 &&
							(fFecFin==null || fFecFin.comparaFechas(fFechaPro, false)>0))&&
							hReg.get(codigo)!=null)
					{
						lVigentes.add(hReg.get(codigo));
					}
				}
			}
		}
		catch (Exception e)
		{
			// A bad row, such as an unparsable date or a non-Map entry, stops the loop. ERDEM0002
			// is added to m_iip and the values found so far are still returned, so the report goes
			// on.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");			
		}
		return lVigentes;
	}
	
	
}

package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;
import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceDemanda;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.TraductorEAI;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.SicasException;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * SrvBloqRenoNoPres.
 * <p> Clase que implementa la interfaz InterfaceAcciones de los procesos de la capa de interacci&oacute;n del modulo Demanda para crear InterfaceInfoProceso  
 * @see InterfaceAcciones
 */
public class SrvBloqRenoNoPres implements InterfaceAcciones, InterfaceDemanda
{
	
    Logger myLog = Logger.getLogger (this.getClass());
    /** Variable InterfaceInfoProceso m_iip.*/
    InterfaceInfoProceso m_iip;

    /** Variable InterfaceSesionUsuario m_isu.*/
    InterfaceSesionUsuario m_isu;
    
    /** Variable SessionContext m_sc.*/
    SessionContext m_sc;
    
	/** Variable InterfaceTV interTV.*/
	InterfaceTV interTV = null;
    
    /** Variable Fecha fFechaSistema.*/
    Fecha fFechaSistema = null;
    
    /** 
     *Metodo SrvBloqRenoNoPres
     *
     * <P> Constructor de la clase SrvBloqRenoNoPres.
     *
     * @param _iip Es del tipo InterfaceInfoProceso.
     * @param _isu Es del tipo InterfaceSesionUsuario.
     * @param _sc Es del tipo SessionContext.
     */
    public SrvBloqRenoNoPres (
            InterfaceInfoProceso _iip,
            InterfaceSesionUsuario _isu,
            SessionContext _sc)
    {
    	m_iip = _iip;
        m_isu = _isu;  
        m_sc  = _sc;
        interTV = m_iip.getInterfaceTV();
        try
        {
        	// The system date is truncated to midnight. A failure is logged only at debug level
        	// and is not rethrown.
        	fFechaSistema= new Fecha();
        	fFechaSistema.ponerHoraMinutoSegundoMiliseg (0, 0, 0, 0);
        }
        catch (Exception e)
        {
            if (myLog.isDebugEnabled())
                myLog.debug (e + "SrvBloqRenoNoPres(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc). Excepción.");
        }
    }
    
    /** 
     *Metodo SrvBloqRenoNoPres
     *
     * <P> Constructor de la clase SrvBloqRenoNoPres.
     *
     * @param _iip Es del tipo InterfaceInfoProceso.
     * @param _isu Es del tipo InterfaceSesionUsuario.
     */
    public SrvBloqRenoNoPres (
            InterfaceInfoProceso _iip,
            InterfaceSesionUsuario _isu)
    {
    	// This constructor leaves m_sc null.
    	m_iip = _iip;
        m_isu = _isu;
        interTV = m_iip.getInterfaceTV();
        try
        {
        	fFechaSistema= new Fecha();
        	fFechaSistema.ponerHoraMinutoSegundoMiliseg (0, 0, 0, 0);
        }
        catch (Exception e)
        {
            if (myLog.isDebugEnabled())
                myLog.debug (e + "SrvBloqRenoNoPres(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu). Excepción.");
        }
    }
	
    /** 
     *Metodo realizaAccion
     *
     * <P> Realiza la acción sobre los datos a procesar de InfoProceso m_iip dependiendo de la <CODE> Clave </CODE>.
     *
     * @return InterfaceInfoProceso Devuelve el InfoProceso m_iip con la acción realizada y el resultado obtenido en <CODE> Datos </CODE>.
     */
    public InterfaceInfoProceso realizaAccion ()
    {
    	try
        {           
            // Only MODIFICACION triggers processing. Any other key returns m_iip unchanged, and a
            // null key throws, which is caught and reported as ERDEM0002.
            String accion = m_iip.getClave();
            if (!accion.equals ("MODIFICACION"))
            {}
            else 
            	return procesarBloqueo();
        }       
        
        catch (Exception e)
        {  
        	if (myLog.isDebugEnabled())
                myLog.debug (e + "realizaAccion(). Excepción." + 
                             "\n m_iip.getClave():"   + m_iip.getClave());
            // The failure is reported through the message map instead of being thrown, so callers
            // always get m_iip back.
            m_iip.getMapaMsgErrores().addError ("ERDEM0002");
        }
        
        return m_iip;
    }
    
    /** 
     *Metodo validarDemandasBloqueoRenovacion
     *
     * <P> Valida demandas para el bloqueo interno de una o varias demandas.
     *
     * @param alDemandas Es del tipo ArrayList.
     * @param sFecIniPerBloRen Es del tipo String.
     * @param sFecFinPerBloRen Es del tipo String.
     * @param hsDispEspe Es del tipo HashMap.
     * @throws Exception Excepcion genérica.
     */
    private void validarDemandasBloqueoRenovacion(ArrayList alDemandas, String sFecIniPerBloRen, String sFecFinPerBloRen, HashMap hsDispEspe) throws Exception
    {
    	 boolean bDemInsCA = true;
    	 Fecha fFecIniBloNue = new Fecha    (sFecIniPerBloRen);
    	 Fecha fFecFinBloNue = new Fecha    (sFecFinPerBloRen);
    	 for (int i = 0; alDemandas != null && (i < alDemandas.size());++i)
    	 {
    		 InfoDem oInfoDem = (InfoDem)alDemandas.get(i);
    		 try
    		 {
    			 if (oInfoDem != null && !oInfoDem.isEmpty())
    			 {
    				 // Demands that already carry errors from the query are skipped and keep those
    				 // errors unchanged.
    				 if (oInfoDem.getErrores().isEmpty())
    				 {
    					bDemInsCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem, interTV);
    					String sitAdm = (String)oInfoDem.get("CAM_DEM_COD_SIT_ACT");
    					String estado = (String)oInfoDem.get("CAM_DEM_EST_DEM");
    	                // A demand must be registered in CA and not be in state T, H, O or N,
    	                // otherwise it gets ERDEM0224. A null state or situation throws here and
    	                // is caught below as ERDEM0002.
    	                if( bDemInsCA && !estado.equalsIgnoreCase("T") && !estado.equalsIgnoreCase("H") && !estado.equalsIgnoreCase("O") && !estado.equalsIgnoreCase("N"))
    	                {
    						if (!sitAdm.equalsIgnoreCase("A"))
    						{
    							oInfoDem.addError  ("ERDEM0471");
    							traducirErrores (oInfoDem);
    						}
    						else
    						{
    							String sFecIniBlo = (String)oInfoDem.get("CAM_DEM_FEC_PER_INI_BLO"); //Si ya tienen estos campos informados no se debe continuar
    							String sFecFinBlo = (String)oInfoDem.get("CAM_DEM_FEC_PER_FIN_BLO"); //Si ya tienen estos campos informados no se debe continuar
    							// Continuing requires at least one of the two stored block dates
    							// to be null or empty. When both are filled, ERDEM0463 is added.
    							if ( (sFecIniBlo == null || sFecIniBlo.equalsIgnoreCase("")) || (sFecFinBlo == null || sFecFinBlo.equalsIgnoreCase("")) )
    							{
    								ArrayList alRenovaciones = new ArrayList();
    					    		alRenovaciones = (ArrayList)oInfoDem.getProximaRenovacion();
    					    		boolean bCump = false;
    					    		for (int j = 0; alRenovaciones != null && !bCump && (j < alRenovaciones.size());++j)
    					    		{
    					    			HashMap hsRenovacion = (HashMap)alRenovaciones.get(j);
    					    			Fecha fFecPrevREno = new Fecha((String)hsRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC"));
    					    			// Both bounds are inclusive: a renewal date equal to the
    					    			// new start or end date counts. One matching renewal is
    					    			// enough, and the loop stops there.
    					    			if (fFecPrevREno.comparaFechas (fFecIniBloNue) >= 0 && fFecPrevREno.comparaFechas (fFecFinBloNue) <= 0)
    					    			{
    					    				bCump = true;
    					    			}
    					    		}
    					    		if (!bCump)
    					    		{
    					    			oInfoDem.addError ("ERDEM0464");
    					    			traducirErrores (oInfoDem);
    					    		}
    					    		else
    					    		{
    					    			// Añadir chequeo de existencia previa
    					    			if (hsDispEspe != null && !hsDispEspe.isEmpty())
    					    			{
    					    				ArrayList alDispEspe = (ArrayList)oInfoDem.getDisponibilidadesEspecificas();
    					    				if (UtilesInfo.contieneValor(alDispEspe, (String)hsDispEspe.get("CAM_DEM_COD_DIS_ESP"), "CAM_DEM_COD_DIS_ESP"))
    					    				{
    					    					oInfoDem.addError ("ERDEM0292");
    					    					traducirErrores(oInfoDem);
    					    				}
    					    			}
    					    		}
    							}
    							else
    							{
    								oInfoDem.addError("ERDEM0463"); 
    								traducirErrores (oInfoDem);
    							}
    						}
    					}
    					else
    		    		{
    		    			oInfoDem.addError ("ERDEM0224");
    		    			traducirErrores (oInfoDem);
    		    		} 
    				 }
    			 }
    			 else
    			 {
					 if (myLog.isDebugEnabled())
						 myLog.debug ("InfoDem vacio o con errores: iteracion " + i);
					 // The new InfoDem is local only and is not put back into alDemandas.
					 oInfoDem = new InfoDem();
					 oInfoDem.setProcedencia (null);
					 oInfoDem.addError ("ERDEM0077");
    			 }
    		 }	
    		 catch (Exception e)
    		 {
    			 myLog.error("Error al validar la demanda: " + e);
    			 if (oInfoDem != null)
    			 {
    				 oInfoDem.addError ("ERDEM0002");
    				 traducirErrores (oInfoDem);
    			 }
    		 }
    	 }
    }
    
    /** 
     *Metodo consultarMultiDem
     *
     * <P> Consulta las demandas de la lista de identificadores.
     *
     * @param liListaInicial Es es del tipo List.
     * @return ArrayList Lista de InfoDem consultadas, con los errores traducidos.
     * @throws SicasException Excepcion propia del aplicativo SICAS.
     */
    private ArrayList consultarMultiDem(List liListaInicial) throws SicasException 
	{
        EJBFachadaDemanda ejbFachadaDem = null;
        ArrayList aListaDem = new ArrayList();
        try
		{
			// A null or empty id list returns an empty list without creating the facade.
			if (liListaInicial != null && !liListaInicial.isEmpty())
			{
				if (myLog.isDebugEnabled())
	                myLog.debug("Lista de Id's de demanda"+liListaInicial);
				ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
				String sProceso = m_iip.getProceso();
				String sModulo  = "DEM";
				aListaDem = (ArrayList) (ejbFachadaDem.consultarDemandas(m_isu, liListaInicial,sModulo,sProceso));
				TraductorEAI ltradEAI = TraductorEAI.getInstancia();
				for (int i = 0; (aListaDem != null) && (i < aListaDem.size()); ++i)
				{
	      		   	 InfoDem oInfoDem = (InfoDem)aListaDem.get(i);
	      		   	String lsProcedencia = oInfoDem.getProcedencia();
	      		   	// Errors coming from the data layer are replaced in place by their rules-layer
	      		   	// codes, using each demand's procedencia.
	      		   	List listErr = ltradEAI.traduceListaErroresDatosAReglas(oInfoDem.getErrores(),m_iip.getModulo(),m_iip.getProceso(),null,lsProcedencia);
	      		   	oInfoDem.getErrores().clear();
	      		   	oInfoDem.setErrores(listErr);
				}
			}
        }
        catch (DatosException|RemoteException e)
        {
        	myLog.error (e + "consultarMultiDem(). Excepción(3)." +
        			"\n m_iip.getDatos(0):"  + m_iip.getDatos(0));
        	throw new SicasException(e.getMessage());
        }
        finally
        {
            // This facade is separate from the one in procesarBloqueo and is always released here,
            // even when the query fails.
            if (ejbFachadaDem != null){
            	try {
					ejbFachadaDem.remove();
				} catch (RemoteException | RemoveException e) {
					e.printStackTrace();
				}
            }
        }
        return aListaDem;
    }
    
    /** 
     *Metodo validarPeriodoBloqueo
     *
     * <P> Valida el periodo del bloqueo temporal.
     *
     * @param sFecIniPerBloRen Es del tipo String.
     * @param sFecFinPerBloRen Es del tipo String.
     * @return boolean Devuelve un booleano. 
     * 			 true si cumple los requisitos informados. 
     * 			 false si no los cumple.
     * @throws Exception Excepcion genérica.
     */
	private boolean validarPeriodoBloqueo(String sFecIniPerBloRen,String sFecFinPerBloRen) throws Exception
	{
		if (myLog.isDebugEnabled())
            myLog.debug("validarPeriodoBloqueo(String sFecIniPerBloRen,String sFecFinPerBloRen)");
		boolean bRes = true;
		try
		{		
				Fecha fFecIniPerBloRen = new Fecha(sFecIniPerBloRen);
				Fecha fFecFinPerBloRen = new Fecha(sFecFinPerBloRen);
			
				//Si el periodo está entre el mínimo y el máximo de días
				String sValMax = m_iip.getInterfaceTV().getValor("DMD_MAX_DIES_PER_BLOQ");
				String sValMin = m_iip.getInterfaceTV().getValor("DMD_MIN_DIES_PER_BLOQ");
				int iDif = fFecFinPerBloRen.diferenciaDias(fFecIniPerBloRen);
				// Both limits are inclusive and come from the TV values. With a minimum of 10 and
				// a maximum of 30, a difference of 10 or 30 passes, while 9 or 31 fails. A
				// non-numeric limit throws NumberFormatException, which is logged and rethrown.
				if (iDif < (new Integer(sValMin)).intValue() || iDif > (new Integer(sValMax)).intValue())
				{
					return false;
				}	
		
		}
		catch (Exception e)
        {
            myLog.error (e + "validarPeriodoBloqueo(). Excepción(3)." +
                    "\n m_iip.getDatos(0):"  + m_iip.getDatos(0));
            throw e;
        }
		if (myLog.isDebugEnabled())
            myLog.debug("::FIN::validarPeriodoBloqueo(String sFecIniPerBloRen,String sFecFinPerBloRen) "+bRes);
		
		// bRes never changes, so the method returns true unless it returned false above.
		return bRes;
	}
	
	/** 
     *Metodo validaPfsProtegides
     *
     * <P> Valida si hay padres o hijos (por expediente o por listado) de la sesión esten informados.
     *
     * @param liListaInicial Es del tipo List.
     * @param alResu	Es del tipo ArrayList. Resultado final obtenido en el procesamiento encapsulando el HashMap obtenido del EJB.
     * @throws Exception Excepcion genérica.
     */
	private void validaPfsProtegides(List liListaInicial,ArrayList alResu) throws Exception
	{
		ConsultasPfs lConsultasPfs  = new ConsultasPfs();
    	lConsultasPfs.validaListPfsProtegides(m_iip, m_isu,liListaInicial, alResu,false);
	}
    
    
    /** 
     *Metodo procesarBloqueo
     *
     * <P> Establece el periodo de bloqueo de la renovación y, si viene informada, la disponibilidad específica de las demandas indicadas.
     *
     * @return InterfaceInfoProceso Devuelve el InfoProceso m_iip con la acción realizada y el resultado obtenido en <CODE> Datos </CODE>.
     * @throws Exception Excepcion genérica.
     */
    private InterfaceInfoProceso procesarBloqueo() throws Exception
    {
    	if (myLog.isDebugEnabled())
            myLog.debug("procesarModificacion()");
        
        HashMap hDatosPantalla  = (HashMap)m_iip.getDatos (0);
        
        ArrayList alDemandas = new  ArrayList();
        List liListaInicial	= (List)hDatosPantalla.get("AGR_DEM_IDE_DEM"); 		//Lista de Id's de demanda
        
        String codDispEspe =   (String)(hDatosPantalla.get("CAM_DEM_COD_DIS_ESP")); //Código disponibilidad especifica
        HashMap hsDispEspe =  new HashMap();
        
        String sFecIniPeriBloqReno =   (String)(hDatosPantalla.get("CAM_DEM_FEC_PER_INI_BLO")); // Fecha inicial del periodo bloqueo
        String sFecFinPeriBloqReno =   (String)(hDatosPantalla.get("CAM_DEM_FEC_PER_FIN_BLO")); // Fecha final del periodo bloqueo
       
        UserTransaction ut = null;
        UtilesServidorDem utilServDem = new UtilesServidorDem();
               
        InfoError oInfoError = m_iip.getMapaMsgErrores();    
        EJBFachadaDemanda ejbFachadaDem = null;
      
        ArrayList alDispEspe = new ArrayList();
		ArrayList alDemSalida = new ArrayList();
		InfoDem oInfoDemModi = null;
        ArrayList	alResu = new ArrayList();	//Resultado final obtenido en el procesamiento encapsulando el HashMap obtenido del EJB.
        try
        {
        	
        	// If the period is rejected, only the global ERDEM0462 is added. Validation and the
        	// facade are skipped, but the output below is still built, so AGR_DEM_IDE_DEM ends up
        	// holding only what alResu already has, often an empty list.
        	if (!validarPeriodoBloqueo(sFecIniPeriBloqReno,sFecFinPeriBloqReno))
        	{
        		oInfoError.addError("ERDEM0462");
        	}
        	else
        	{
        		// Validación padres y expedientes personales
				// ************************************************************************************************************
				validaPfsProtegides(liListaInicial, alResu);
             
	            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda(); 	       
               
	         	 // Recupera objetos demanda
	    		alDemandas = consultarMultiDem(liListaInicial);	
	    		
	    		
	    		if (codDispEspe != null)
	    		{
	    			hsDispEspe = new HashMap();
	    			alDispEspe = new ArrayList();
	    			
	    			// map de disponibilidad especifica
					hsDispEspe.put("CAM_DEM_COD_DIS_ESP",codDispEspe);
					hsDispEspe.put("CAM_DEM_FEC_INC_DIS_ESP", (String)(hDatosPantalla.get("CAM_DEM_FEC_INC_DIS_ESP"))); //Inicio disponibilidad especifica
					hsDispEspe.put("CAM_DEM_COD_OCU_DIS_ESP", (String)(hDatosPantalla.get("CAM_DEM_COD_OCU_DIS_ESP"))); //Ocupacion
					hsDispEspe.put("CAM_DEM_NIV_PRO_DIS_ESP", (String)(hDatosPantalla.get("CAM_DEM_NIV_PRO_DIS_ESP"))); //Nivel profundidad
					hsDispEspe.put("CAM_DEM_COD_SER_DIS_ESP", (String)(hDatosPantalla.get("CAM_DEM_COD_SER_DIS_ESP"))); //Sello de servicio
					hsDispEspe.put("CAM_DEM_FEC_DISP_ESP_CAD", (String)(hDatosPantalla.get("CAM_DEM_FEC_DISP_ESP_CAD"))); //Fecha Caducidad
					hsDispEspe.put("CAM_DEM_FEC_FIN_DISP_ESP", (String)(hDatosPantalla.get("CAM_DEM_FEC_FIN_DISP_ESP"))); //Fin disponibilidad especifica
					hsDispEspe.put("CAM_DEM_TEX_LIB_DISP_ESP", (String)(hDatosPantalla.get("CAM_DEM_TEX_LIB_DISP_ESP")));
					hsDispEspe.put("CAM_ESTADO", "3");
					alDispEspe.add(hsDispEspe);
	    		}
	    		//Validación de Demandas
	    		validarDemandasBloqueoRenovacion( alDemandas, sFecIniPeriBloqReno, sFecFinPeriBloqReno, hsDispEspe);
	    		InitialContext context =new InitialContext();
				ut = (UserTransaction)context.lookup("javax.transaction.UserTransaction");
				// Each valid demand gets its own UserTransaction, so a failure rolls back only
				// that demand; demands already committed stay committed. Demands that failed
				// validation skip begin() and go straight to the output with their errors, while
				// null or empty ones are dropped from it.
				for (int i = 0; (alDemandas != null) && (i < alDemandas.size()); ++i)
				{
					InfoDem oInfoDem = (InfoDem)alDemandas.get(i);
					if (oInfoDem != null && !oInfoDem.isEmpty())
					{
						if (oInfoDem.getErrores().isEmpty())
						{
							if (ut != null)
							{
								ut.begin();
							}
							
							try
							{
								oInfoDem.put ("CAM_DEM_FEC_PER_INI_BLO", sFecIniPeriBloqReno);
								oInfoDem.put ("CAM_DEM_FEC_PER_FIN_BLO", sFecFinPeriBloqReno);
								oInfoDem.put ("CAM_DEM_TIP_ACC", "23");
								//Establece la disponibilidad específica si hay que añadirla a todas las demandas
								if (codDispEspe != null)
								{
									// The map and list are rebuilt for every demand so that no two
									// demands share the same disponibilidad list. The map built
									// before validation is used only for the duplicate check.
									hsDispEspe = new HashMap();
									alDispEspe = new ArrayList();
									
									// map de disponibilidad especifica
									hsDispEspe.put("CAM_DEM_COD_DIS_ESP",codDispEspe);
									hsDispEspe.put("CAM_DEM_FEC_INC_DIS_ESP", (String)(hDatosPantalla.get("CAM_DEM_FEC_INC_DIS_ESP"))); //Inicio disponibilidad especifica
									hsDispEspe.put("CAM_DEM_COD_OCU_DIS_ESP", (String)(hDatosPantalla.get("CAM_DEM_COD_OCU_DIS_ESP"))); //Ocupacion
									hsDispEspe.put("CAM_DEM_NIV_PRO_DIS_ESP", (String)(hDatosPantalla.get("CAM_DEM_NIV_PRO_DIS_ESP"))); //Nivel profundidad
									hsDispEspe.put("CAM_DEM_COD_SER_DIS_ESP", (String)(hDatosPantalla.get("CAM_DEM_COD_SER_DIS_ESP"))); //Sello de servicio
									hsDispEspe.put("CAM_DEM_FEC_DISP_ESP_CAD", (String)(hDatosPantalla.get("CAM_DEM_FEC_DISP_ESP_CAD"))); //Fecha Caducidad
									hsDispEspe.put("CAM_DEM_FEC_FIN_DISP_ESP", (String)(hDatosPantalla.get("CAM_DEM_FEC_FIN_DISP_ESP"))); //Fin disponibilidad especifica
									hsDispEspe.put("CAM_DEM_TEX_LIB_DISP_ESP", (String)(hDatosPantalla.get("CAM_DEM_TEX_LIB_DISP_ESP")));
									hsDispEspe.put("CAM_ESTADO", "3");
									alDispEspe.add(hsDispEspe);
									oInfoDem.setDisponibilidadesEspecificas(alDispEspe);
								}
								
								oInfoDemModi  = ejbFachadaDem.bloqueoRenovacion(oInfoDem, m_isu); 
								if (!oInfoDemModi.getErrores().isEmpty())
								{
									if (ut != null && utilServDem.transaccionActiva(ut,m_iip.getMapaMsgErrores()))
									{
										utilServDem.marcaParaRollback (ut,oInfoError);
									}
									traducirErrores(oInfoDemModi);
									alDemSalida.add(oInfoDemModi);
								}
								else
								{
									if (ut != null && utilServDem.transaccionActiva(ut,m_iip.getMapaMsgErrores()))
									{
										ut.commit();  
									}
									alDemSalida.add(oInfoDemModi);	//No se ha producido error
								}
							}
							catch (Exception e)
							{ //El error se añade y continua con la siguiente iteración  
				  
	      					myLog.error("Error al modificar la demanda " +e);
	      					if (ut != null && utilServDem.transaccionActiva (ut,m_iip.getMapaMsgErrores()))
	      					{
	      						utilServDem.marcaParaRollback (ut,oInfoError);
	      					}
	      					oInfoDem.addError("ERDEM0002");
	      					traducirErrores(oInfoDem);
			                alDemSalida.add(oInfoDem);
							} 
						}
						else
						{
							alDemSalida.add(oInfoDem);
						} 
					}
				
				}
        	
        	}
        	
        	
        	// Montaje de la salida demanda / error
			for (int i = 0; (alDemSalida != null) && (i < alDemSalida.size()); ++i)
			{
				InfoDem oInfoDem = (InfoDem)alDemSalida.get(i);
				HashMap hsResu = new HashMap();
				if (oInfoDem != null && !oInfoDem.isEmpty())
				{
					// Null parts become the text "null" through string concatenation. For example,
					// "A", "1" and "B" give "A-1-B".
					String sDocumento = (String)oInfoDem.get("CAM_PFS_TIP_DOC")+"-"+(String)oInfoDem.get("CAM_PFS_NUM_DOC")+"-"+(String)oInfoDem.get("CAM_PFS_LET_DOC");
					hsResu.put("CAM_DEM_IDE_DEM",sDocumento);
					
					if (oInfoDem.getErrores() != null && !oInfoDem.getErrores().isEmpty())
					{
						ArrayList alErrores = new ArrayList();
						alErrores = (ArrayList)oInfoDem.getErrores();
						String mensajeError = null;
						for (int j = 0; alErrores != null && (j < alErrores.size()); ++j)
						{
							String sError = (String)alErrores.get(j);
							if (sError != null)
							{
								// Every non-null error code is listed as code-text, separated by
								// spaces. For example, E1 and E2 give "E1-text1 E2-text2".
								if (mensajeError == null)
									mensajeError = sError + "-" + m_isu.getElemento("ERRORES", sError, "");
								else
									mensajeError += " " + sError + "-" + m_isu.getElemento("ERRORES", sError, "");
							}
						}
						// A message already stored in CAM_DEM_EXI_REG, for example by
						// traducirErrores, takes precedence over the list built above.
						hsResu.put("CAM_DEM_EXI_REG",oInfoDem.get("CAM_DEM_EXI_REG")!=null?oInfoDem.get("CAM_DEM_EXI_REG"):mensajeError);
						alResu.add(hsResu);
					}
					else
					{
						String sFechaProx = null;
						if (!oInfoDem.getProximaRenovacion().isEmpty()) //Obtiene la fecha prevista de la próxima renovación que indica el bloqueo.
						{
							// Only the first entry of the next-renewal list is shown. Its short
							// form is added for display.
							sFechaProx = (String)((HashMap)((ArrayList)oInfoDem.getProximaRenovacion()).get(0)).get("CAM_DEM_FEC_PRO_REN_SIC");
							hsResu.put("CAM_DEM_FEC_PRO_REN_SIC", sFechaProx); 	//Fecha proxima renovación
							hsResu.put("AUX_CAM_DEM_FEC_PRO_REN_SIC", (new Fecha((String)hsResu.get("CAM_DEM_FEC_PRO_REN_SIC")).getFechaCorta()));
						}
											   
					    String mensajeError	= m_isu.getElemento("ERRORES","IRDEM0066",""); //Éxito										
			    		// If IRDEM0066 has no translation, the bare code is shown as the success
			    		// message.
			    		if (mensajeError == null)  mensajeError = "IRDEM0066";
			    		hsResu.put("CAM_DEM_EXI_REG",oInfoDem.get("CAM_DEM_EXI_REG")!=null?oInfoDem.get("CAM_DEM_EXI_REG"):mensajeError);
					    alResu.add(hsResu);
					}
				}
			}        	
        	// Datos is replaced by a single map: the screen input, with AGR_DEM_IDE_DEM swapped
        	// from the id list to the result list. An exception earlier in the try leaves Datos
        	// untouched and adds only ERDEM0002.
        	m_iip.getDatos().clear(); 
            HashMap hsSalida = new HashMap();
            hsSalida.putAll(hDatosPantalla);
            hsSalida.put("AGR_DEM_IDE_DEM",alResu);
            m_iip.addDatos(hsSalida);    
            
        }       
        catch (Exception e)
        {
        	myLog.error("procesarModificacion(). Excepción(3).\n m_iip.getDatos(0):"  + m_iip.getDatos(0)+"\n\n"+e);
            oInfoError.addError("ERDEM0002");
        }
        finally
        {
            //Liberar los recursos del EJB's remotos
            if (ejbFachadaDem != null)
            {
                ejbFachadaDem.remove();
            }
        }
        if (myLog.isDebugEnabled())
        	myLog.debug("FIN::procesarModificacion()\n\n" + m_iip);
            
        return m_iip;
    }
    
	 /*
		 * Tratar los mensajes de error para que se visualicen correctamente
		 */
	private void traducirErrores ( InfoDem oInfoDem)
	{
		// Only the first error is translated. Its code goes to ID_ERROR, and "code:text" (or just
		// the code when there is no translation) goes to CAM_DEM_EXI_REG.
		if (!oInfoDem.getErrores().isEmpty())
		{
			String error = (String) ((ArrayList)(oInfoDem.getErrores())).get(0);
			String mensajeError = m_isu.getElemento("ERRORES",error, "");
			if (mensajeError == null)  
			{
				mensajeError = error;
			}
			else
			{
				mensajeError = error + ":" + mensajeError;
			}
			oInfoDem.put ("CAM_DEM_EXI_REG", mensajeError);// Mostramos el código y su traducción
			oInfoDem.put("ID_ERROR", error);
		}
	}
	/**
	 * Returns a new list holding the same InfoDem objects, each translated in place.
	 */
	private ArrayList traducirErrores (ArrayList alLista)
	{
		ArrayList alSalida = new ArrayList();
 		
		 for (int i = 0; (alLista != null) && (i < alLista.size()); ++i)
		 {
	 			InfoDem oInfoDem = (InfoDem)alLista.get(i);
	 			traducirErrores (oInfoDem);
	 			alSalida.add (oInfoDem);
		 }
		return alSalida;
	}
}

package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.Debug;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.agenda.FachadaGestorCom;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoMantRegFact;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.obj.UtilesInfo;
import net.zalritra.adm.accesoDatos.mantRegFact.SiRegFact;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.util.UtilsServidor;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Handles a renewal requested from the screen in one step. On the CONSULTA key it looks up the
 * person and the local demand, then prepares next-renewal dates and warnings. When no message was
 * raised, it renews the demand in the same transaction. A screen SMS value is then saved in a
 * second transaction. Fields carry state between the steps, so an instance serves one call.
 */
public class SrvRenovacioPasUnic implements InterfaceAcciones
{
	Logger myLog=Logger.getLogger(this.getClass());

	//elemento para poder propagar los errores hacia el cliente
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;
	InfoDem oInfoDemDatos=null;
	InfoPfs oInfoPfsDatos=null;
	
	InterfaceTV interTV=null;
	
	/**
	 * Truncated to midnight in the constructor. renovacionDirecta resets it to the current time,
	 * and validaRequisitosRenovacion truncates it again before comparing.
	 */
	Fecha fFechaSistema=null;
	ArrayList aFechasProxRenoAux;
	String fechaRenovacion="";
	String fechaPrevProxRen="";
	/**
	 * Filled by calcularProximaRenovacion during consultation, with keys PER_RENOV, NUM_FEC_RENOV
	 * and GRP_PROX_RENOV. renovacionDirecta replaces it with the map stored under
	 * "hProxRenovacion" in the screen data.
	 */
	HashMap hProxRenovacion=new HashMap();
	/**
	 * True only when a local demand exists and its state is not T, O or H.
	 */
	boolean lbExisteLocal=false;
    boolean m_emitirDarde=false;
    InfoPfs oInfoPfsCompleta=null;
    
	/**
	 * The system date is set to midnight so that day comparisons during consultation ignore the
	 * time. A failure only adds ERDEM0002; the instance is still built.
	 */
	public SrvRenovacioPasUnic(InterfaceInfoProceso _iip,
					        	InterfaceSesionUsuario _isu,
					        	SessionContext _sc)
	{
		m_iip=_iip;
		m_isu=_isu;
		m_sc=_sc;
		
		interTV=m_iip.getInterfaceTV();
		
		try
		{
			fFechaSistema=new Fecha();
			fFechaSistema.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
		}
		catch(Exception e)
		{
			myLog.error("SrvRenovacionDirecta(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc). Excepción." , e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
	}
	
	
	/**
	 * Returns m_iip carrying the resulting data and messages; nothing is thrown to the caller.
	 */
	public InterfaceInfoProceso realizaAccion()
	{
        
		UserTransaction ut=null;
		
		
		// Screen values must be read before procesarConsulta, because consultaReno clears
		// m_iip.getDatos() in its finally and replaces it with a map holding the stored PFS and
		// demand. szSMS and the renewal medium in infoDem survive only through these locals.
		HashMap hDatosPantalla=(HashMap)m_iip.getDatos(0);		
		InfoPfs infoPfsAnterior = (InfoPfs)hDatosPantalla.get("infoPfs");
        String szSMS = (String)infoPfsAnterior.get("CAM_PFS_SMS");
        InfoPfs infoPfsNueva = null;
        InfoDem infoDem =(InfoDem)hDatosPantalla.get("infoDem"); 
        
		
		try
		{
            if (myLog.isDebugEnabled()){
                myLog.debug("en renovacion ");
            }
            
			// One user transaction spans both consultation and renewal. It is committed only when
			// no error message exists. Every other path, including keys other than CONSULTA, ends
			// in the rollback in finally.
			ut=FactoriaConexiones.getUserTransaction();
			ut.begin();
			
			String accion=m_iip.getClave();
            
            if (myLog.isDebugEnabled()){
               myLog.debug("en renovacion "+ accion); 
            }
            
			
			if (accion.equals("CONSULTA"))
			{
				m_iip = procesarConsulta();
					
					
					//Vemos si tenemos errores de acciones anteriores y si existe la demanda
					//en el puesto de trabajo
					Map mConsRenDem=(Map)m_iip.getDatos(0);
					
					// This is the same object as oInfoDemDatos, already carrying the next-renewal
					// dates prepared during consultation.
					InfoDem oInfoDem=(InfoDem)mConsRenDem.get("infoDem");
                    
	                // Hacer copia de la demanda consultada.
                    InfoDem mConsRenDemAnt = new InfoDem();
                    // Copy taken before the renewal fields are added. It is passed to
                    // realizarRenovacion as the previous state under "infoDem_ant".
                    mConsRenDemAnt.putAll(oInfoDem);
	                    
					InfoPfs mInfoPfs=(InfoPfs)mConsRenDem.get("infoPfs");
                    infoPfsAnterior = (InfoPfs)DeepClone.clone(mInfoPfs);
					
					// Both ERRORES lists must be present; a null list throws below and ends in the
					// rollback.
					List lErrInfoPfs=(List)mInfoPfs.get("ERRORES");
					List lErrInfoDem=(List)oInfoDem.get("ERRORES");  
					
					// The key switches to MODIFICACION whenever consultation left no messages.
					// This happens even if the ERRORES lists below are not empty and nothing is
					// renewed.
					if (m_iip.getMapaMsgErrores()==null || m_iip.getMapaMsgErrores().isEmpty()){
						m_iip.setClave("MODIFICACION");
						if (lErrInfoPfs.isEmpty() && lErrInfoDem.isEmpty())
						{
							//Si no hay errores procedemos a actualizar la demanda
							
							Fecha fFechaSistema=new Fecha();
							
							//Introducimos al objeto info dem, los apartados del proceso de renovacion
							//y que se guardaran en el momento de la consulta
							oInfoDem.put("CAM_DEM_FEC_REA_REN",fFechaSistema.toString());
							//insertamos el id de la accion de renovacion (Renovacion en el puesto de trabajo)
							oInfoDem.put("CAM_DEM_ACC_REN","10");
							
							//Cargamos el modo de renovacion que viene de la pantalla
							oInfoDem.put("CAM_DEM_MED_REN",infoDem.get("CAM_DEM_MED_REN"));
							
							//recargamos las fechas de próxima renovación																	
							
							List lProxRen = (List)oInfoDem.get("AGR_DEM_PRO_REN_SIC");
							
							if (lProxRen==null){
								lProxRen=new ArrayList();
							}
									
							// An empty date list makes get(0) throw here. The outer catch logs it,
							// adds a general error and finally rolls back.
							String strFec=(String)((Map)lProxRen.get(0)).get("CAM_DEM_FEC_PRO_REN_SIC");
							
							//creamos la fecha menor inicializada a la fecha[0]
							Fecha fec=new Fecha(strFec);
							// Keeps the earliest date. With entries for days 15, 3 and 20, the
							// value stored is day 3.
							Fecha fecProRenNue=new Fecha(strFec);
							
							if (myLog.isInfoEnabled()){
								myLog.info("\nfecha: "+fec);
								myLog.info("\nfecha ren nue: "+fecProRenNue);
							}
									
							
									
							//recorremos desde la segunda posicion
							for (int j=1;j<lProxRen.size();j++){
									strFec=(String)((Map)lProxRen.get(j)).get("CAM_DEM_FEC_PRO_REN_SIC");
									fec=new Fecha(strFec);
									// The comparison is strict, so among equal dates the first one
									// is kept.
									if (fec.comparaFechas(fecProRenNue)<0){
										fecProRenNue=fec;							
									}
									if (myLog.isInfoEnabled()){
										myLog.info("\nfecha: "+fec);
										myLog.info("\nfecha ren nue: "+fecProRenNue);
									}
									
								
							}
									
							// Read back in renovacionDirecta as the forecast date and in
							// validaRequisitosRenovacion as the date to validate.
							oInfoDem.put("CAM_DEM_FEC_PRE_REN_NUE",fecProRenNue.getFechaCorta());
                            
							
							// mConsRenDem is already getDatos(0), so procesarModificacion reads
							// this same map. It runs inside the open transaction, and any error
							// message it adds blocks the commit below.
							mConsRenDem.put("infoDem", oInfoDem);
							mConsRenDem.put("infoDem_ant", mConsRenDemAnt);
							
							//cargamos los datos con InfoDem y HPfs para realizar la modificacion
							m_iip.addDatos(mConsRenDem);
							
							//Guardamos los datos de renovacion
							procesarModificacion();
						}
					}
                    if (transaccionActiva(ut) && m_iip != null && (m_iip.getMapaMsgErrores() == null || m_iip.getMapaMsgErrores().isEmpty()))
                    {
                        ut.commit();
                    }
			}
			
		}	
		catch(Exception e)
		{
			// The exception is logged and reported as a general error, and finally rolls back.
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():"+m_iip.getClave(), e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}finally{
            if (transaccionActiva(ut))
            {
                try
                {
                    ut.rollback();
                }
                catch (Exception ute)
                {
                    Logger l = Logger.getLogger(this.getClass().getName());
                    if (l.isDebugEnabled())
                        l.debug(SrvRenovacioPasUnic.class.getName() + "| " + ute.getMessage());
                }
            } 
            
        }
		
        // The SMS step runs after the renewal transaction has ended, whether it committed or
        // rolled back. It is skipped only when ERPFS0048 is among the errors.
        if(szSMS != null && !szSMS.equals("")){
            if (m_iip.getMapaMsgErrores().isEmpty() || !m_iip.getMapaMsgErrores().contieneError("ERPFS0048")) {
            
                try {
                    
                    // At this point getDatos(0) is the map left by renovacionDirecta or
                    // consultaReno, so the previous PFS is the stored one rather than the screen
                    // one.
                    HashMap hmDadesRenovacio = (HashMap)m_iip.getDatos(0);
                    if (hmDadesRenovacio != null)
                        infoPfsAnterior = (InfoPfs) hmDadesRenovacio.get("infoPfs");
                    
                    // Deep copy, so that setting CAM_PFS_SMS does not also change infoPfsAnterior.
                    infoPfsNueva = (InfoPfs) DeepClone.clone(infoPfsAnterior);
                     
                    // ponemos el nuevo sms en la info pfs
                    infoPfsNueva.put("CAM_PFS_SMS",szSMS); 
    
                    	// The same UserTransaction is begun again. This relies on the first
                    	// transaction having been committed or rolled back above, so that the
                    	// thread is no longer associated with one.
                    	ut.begin();
                        // Guardar el cambio de SMS
                        try{
       						InfoProceso infoProceso= new InfoProceso("PFS", "MODIFICACION", "", "MODIFICACION", m_isu);
        				   	// modificaPfs takes the new PFS before the previous one, while
        				   	// confirmarEmailPfs takes them in the reverse order.
        				   	new MantenPfs().modificaPfs(infoProceso, m_isu, infoPfsNueva, infoPfsAnterior);
        				   	new MantenPfs().confirmarEmailPfs(infoProceso, m_isu, infoPfsAnterior, infoPfsNueva);
                            // Commits only when the PFS sub-process recorded no errors; otherwise
                            // finally rolls it back.
                            if (transaccionActiva(ut) && infoProceso != null && (infoProceso.getMapaMsgErrores() == null || infoProceso.getMapaMsgErrores().isEmpty()))
                            {
                                ut.commit();
                            }
        				    // Sub-process messages are merged after the commit decision, so an
        				    // error reported here never undoes the renewal committed earlier.
        				    m_iip.getMapaMsgErrores().putAll(infoProceso.getMapaMsgErrores());
        				    m_iip.getMapaMsgAdvertencias().putAll(infoProceso.getMapaMsgAdvertencias());
        				    m_iip.getMapaMsgInformativos().putAll(infoProceso.getMapaMsgInformativos());
                        }catch(Exception e){
                            myLog.error("realizaAccion(). Excepción.", e);
                            infoPfsNueva = infoPfsAnterior;
                            m_iip.getMapaMsgErrores().addError("ERDEM0002");
                        }
                    
                    
                } catch (Exception e) {
                    myLog.error("realizaAccion(). Excepción.", e);
                } finally{
                    // "infoPfs" is always overwritten here, with null when cloning did not
                    // complete.
                    HashMap hDatos=(HashMap)m_iip.getDatos().get(0);
                    hDatos.put("infoPfs", infoPfsNueva);
                    if (transaccionActiva(ut))
                    {
                        try
                        {
                            ut.rollback();
                        }
                        catch (Exception e)
                        {
                            Logger l = Logger.getLogger(this.getClass().getName());
                            if (l.isDebugEnabled())
                                l.debug(SrvRenovacioPasUnic.class.getName() + "| " + e.getMessage());
                        }
                    }                      
                }
            }
    
        }

		return m_iip;
	}
	
	/**
	 * The return values of both steps are ignored; the outcome reaches the caller only through the
	 * data and message maps.
	 */
	private InterfaceInfoProceso procesarConsulta()
	{
		try
		{
			if(myLog.isDebugEnabled()){myLog.debug("Entrada en procesarConsulta");}

			//Recuperamos la información de la PFS y la demanda asociada
			consultaReno();
			
			//Obtenemos los datos para cargar los campos de la pantalla
			prepararTransferenciaConsulta();
			if(myLog.isDebugEnabled()){myLog.debug("+++++++++++IIP Resultante ---> "+m_iip.getDatos());}
			
			if(myLog.isDebugEnabled()){myLog.debug("Salida de procesarConsulta");}
		}	
		catch(Exception e)
		{
			myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos():"+ m_iip.getDatos(), e);
		}
		
		return m_iip;
	}
	
	/**
	 * Returns false in these cases: the PFS lookup fails, the demand is missing, it is in state N,
	 * it is inscribed in the CA outside situation "A", or an exception occurs. A PIN mismatch and
	 * the later checks only add errors. Every check tests the shared error map, so any earlier
	 * message skips the demand lookup.
	 */
	private boolean consultaReno() throws Exception                                         
	{
        if (myLog.isDebugEnabled()) myLog.debug("consultaReno");
		//Ponemos un código de error que determinará la existencia de la demanda para saber
		//a donde dirección el control de navegación
		boolean bRetorno=true;
		EJBFachadaDemanda ejbFachadaDem=null;
		oInfoDemDatos=new InfoDem();
		oInfoPfsDatos=new InfoPfs();

		//Inicializamos variable de error
		InfoError oInfoError=m_iip.getMapaMsgErrores();
        String indBloAgr=null;
		
		//Obtenemos los valores de la pantalla
		HashMap hDatosPantalla=(HashMap)m_iip.getDatos(0);
		InfoPfs oInfoPfsPantalla=(InfoPfs)hDatosPantalla.get("infoPfs");
        HashMap hmDadesComunicat = (HashMap)hDatosPantalla.get("dadesComunicat");
		
		try{
			oInfoPfsDatos= new ConsultasPfs().consultaPfs(m_iip,m_isu,oInfoPfsPantalla);
			
			if (myLog.isDebugEnabled()){myLog.debug("InfoERROR"+oInfoError); }
			
			String proceso = m_iip.getProceso();

			if(Debug.isMensajeEnabled()){Debug.mensaje("proceso: "+proceso);}
			if(Debug.isMensajeEnabled()){Debug.mensaje("OINFOPFSDATOS: "+oInfoPfsDatos);}
			if(Debug.isMensajeEnabled()){Debug.mensaje("***********************  Proces renovacio directa ******************: "+proceso);}
			
		}catch (Exception e){
			
			myLog.error("consultaReno(). Excepción(1).\n m_iip.getDatos(0):"+m_iip.getDatos(0), e);
			// oInfoPfsDatos stays the empty InfoPfs, and the added error skips the whole demand
			// block.
			oInfoError.addError("CAM_ERR","ERDEM0002");		
			bRetorno=false;
		}	
		
		try{		
		    
		    	//Una vez obtenida la informacion de la persona, preguntamos por la demanda
		    	if(oInfoError.isEmpty())
		        {
		       
		            // Nos traemos el ID_IDIOMA_COM de la persona.
		            String idi_com = (String)oInfoPfsDatos.get("CAM_PFS_IDI_COM");
		            if (idi_com==null){
		                //Si es nulo cogemos el idioma de las propiedades del sistema
		                idi_com=System.getProperty("sicas.idioma.codigoOmision");
		            }
		            
		            ejbFachadaDem=FactoriaDemanda.getFachadaDemanda();
		        	String tipoDocumento=(String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC");
		        	String numeroDocumento=(String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
					String letraDocumento=(String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
					String estadoDemandaLocal;
					String codSitAdmLocal;
					String descSitAdmLocal;
					String cauSitAdmLocal;
					String descCauSitAdmLocal;
					String descEGLocal;
					String fecIniSitAdmLocal;
					String idEGInsAdsLocal;
					String descEGInsAdsLocal;
					String egInsAdsLocal;
					
					lbExisteLocal = false;
					
					try
					{
						if(myLog.isDebugEnabled()){myLog.debug("Consulta en Local");}
		        
						//Buscamos demanda en el local
						oInfoDemDatos=ejbFachadaDem.consultarLocal(tipoDocumento,
								   numeroDocumento,
								   letraDocumento,
								   m_isu,
								   m_iip.getModulo(),
								   m_iip.getProceso());
						
						// Demands in state T, O or H are reported below as not found (ERDEM0081).
						lbExisteLocal = oInfoDemDatos.getExiste();
						
						//Si la demanda está en estado T, O o H no se considera existente en local
						if( lbExisteLocal )
						{
							estadoDemandaLocal=(String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
							if(estadoDemandaLocal.equals("T")||estadoDemandaLocal.equals("O")||estadoDemandaLocal.equals("H"))
							{
								lbExisteLocal = false;
							}
						}
			        
					}catch (Exception e){
						myLog.error("consultaReno(). Excepción(2).\n oInfoPfsDatos:"+oInfoPfsDatos, e);
						// lbExisteLocal is still false after a failure here, so ERDEM0081 is added
						// as well.
						oInfoError.addError("ERROR GENERAL DATOS");					
					}
		    
					if(lbExisteLocal)
					{
						estadoDemandaLocal=(String)oInfoDemDatos.get("CAM_DEM_EST_DEM");
						//Si su estado es anulada	    	  
						if(estadoDemandaLocal.equals("N"))
						{
			              myLog.warn("ERROR E2");
			              oInfoError.addError("ERDEM0078");
			              bRetorno=false;
						}else{
				              // Comprobar si la demanda está inscrita.
				              codSitAdmLocal=(String)oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT");

								boolean esDemInscCA=UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos,m_isu);												
								
													 
								if (bRetorno && esDemInscCA && (!codSitAdmLocal.equals("A")))
								{
				                 myLog.warn("ERROR E5");

				                 // Obtener descripción de la sit.administrativa
				                 descSitAdmLocal= interTV.getElemento("TCOSITDE",codSitAdmLocal,"");
				                 
				                 // Obtener descripción de la causa de la sit.administrativa
				                 cauSitAdmLocal=(String)oInfoDemDatos.get("CAM_DEM_CAU_SIT_ACT");
				                 descCauSitAdmLocal= interTV.getElemento("CAUSITDE",cauSitAdmLocal,"");
			
				                 // Obtener fecha inicio de la sit.administrativa
				                 fecIniSitAdmLocal=(String)oInfoDemDatos.get("CAM_DEM_FEC_INI_SAD");
			
				                 // Obtener descripción de la e.g. que la inscribió
				                 egInsAdsLocal=(String)oInfoDemDatos.get("CAM_DEM_ENT_GES_IA");		               
				                 idEGInsAdsLocal=(String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA");		               
				                 descEGInsAdsLocal = interTV.getElemento("IDENTIGEST",idEGInsAdsLocal,"");
				                 descEGLocal = egInsAdsLocal+" - "+descEGInsAdsLocal;
			
				                 // Cargar los valores de las variables
				                 ArrayList valores=new ArrayList();
				                 // The message values must stay in this order: situation
				                 // description, cause description, start date, then the entity as
				                 // "code - description", e.g. "12 - desc".
				                 valores.add(0,descSitAdmLocal);
				                 valores.add(1,descCauSitAdmLocal);
				                 valores.add(2,fecIniSitAdmLocal);
				                 valores.add(3,descEGLocal);
				                 
				                 oInfoError.addError("ERDEM0323",valores);
				
				                 bRetorno=false;
								}
						}
					}else{
						oInfoError.addError("ERDEM0081");  
						bRetorno=false;
					}

					// The demand PIN is checked only after the existence checks pass. A missing
					// demand PIN also gives ERDEM0431. In both cases bRetorno is left true.
					if (bRetorno){
		                
						//Si el pin introducido por el usuario en pantalla no coincide con  
						//el PIN CCAA de la demanda, o este no existe, saltará un error
						if (oInfoDemDatos.get("CAM_CCAA_DEM_PIN")!=null){
	                    String szPIN = (String)oInfoDemDatos.get("CAM_CCAA_DEM_PIN");
							if (!szPIN.equals(oInfoPfsPantalla.get("CAM_PFS_PIN"))){
								oInfoError.addError("ERDEM0431");
							}
						}else{			            
							oInfoError.addError("ERDEM0431");
						}
					}
		            
			        if(bRetorno && oInfoError.isEmpty() && oInfoDemDatos != null && oInfoDemDatos.getExiste()){
			              ArrayList aAccionesControl=(ArrayList)oInfoDemDatos.getAccionesControl();
			              HashMap accionSelladoIntensivo = UtilesDem.comprobarAccionSelladoIntensivo(aAccionesControl, (new Fecha()).fechaAString());
			              
			              boolean bDemSegInt = accionSelladoIntensivo!=null;
			              
		                  //Si la demanda tiene sellado intensivo se avisa con el error ERDEM0432
			              if(bDemSegInt){
			                oInfoError.addError("ERDEM0432");
			              }
		            }
			        
			        if(bRetorno && oInfoError.isEmpty() && oInfoDemDatos != null && oInfoDemDatos.getExiste()){
			                 if (oInfoDemDatos.estaRenovacionNoPresBloqueada((new Fecha()).fechaAString())){
			                    oInfoError.addError("ERDEM0466");
			                 }
			            }
            
            
            // Runs whenever the PFS lookup succeeded, even if the demand checks added errors,
            // unless ERPFS0048 is among them.
            if (oInfoError.isEmpty() || !oInfoError.contieneError("ERPFS0048")) {
                FachadaGestorCom gestorcom=new FachadaGestorCom(m_isu);
                HashMap datos=new HashMap();
                // getExiste() can be true for a demand in state T, O or H. In that case its entity
                // is used even though the demand counted as not found.
                if(oInfoDemDatos!=null && oInfoDemDatos.getExiste()){
                    datos.put("CAM_DEM_ID_ENT_GES_IA",oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA"));
                } else {
                    datos.put("CAM_DEM_ID_ENT_GES_IA",m_isu.getIdEntidadGestoraGenerica());
                }
              
                datos.put("CAM_PFS_COD",oInfoPfsDatos.get("CAM_PFS_COD"));
                // hmDadesComunicat must be present in the screen data; otherwise this throws and
                // the catch below adds ERDEM0002.
                datos.put("GCC_TIP_MED_CON",hmDadesComunicat.get("GCC_TIP_MED_CON"));
                myLog.debug("SrvRenovacioPasUnic: Se registra la comunicación recibida " + datos );
                GestorComunicaciones gc=new GestorComunicaciones();
                gestorcom.notificarRecepcion(gc,datos);
            }	
            
		    	}
			}
		    catch (Exception e){
		        bRetorno=false;
		    	
				myLog.error("consultaReno(). Excepción(5).\n m_iip.getDatos(0):"+m_iip.getDatos(0)+"\n oInfoPfsDatos:"+oInfoPfsDatos, e);
				oInfoError.addError("CAM_ERR","ERDEM0002");
				
			}finally{
			
           
			//Borramos los datos de infoPFS e infoDEM que vienen desde el filtro para poner los que realmente hemos de utilizar
			m_iip.getDatos().clear();			
			// All data entries are discarded and replaced by this single map, even when a lookup
			// failed. Later steps therefore see only the stored PFS and demand, or the empty ones
			// created at the start of this method, and never the screen objects.
			HashMap hDatos=new HashMap();
			hDatos.put("infoPfs",oInfoPfsDatos);
			hDatos.put("infoDem",oInfoDemDatos);
			
			if (myLog.isDebugEnabled()){myLog.debug("oInfoPfsDatos consultado"+ oInfoPfsDatos); }
			if (myLog.isDebugEnabled()){myLog.debug("oInfoDemDatos consultado"+ oInfoDemDatos); }
			
			m_iip.addDatos(hDatos);
           
            
            // The facade is removed even after failures.
            if(ejbFachadaDem!=null){
                ejbFachadaDem.remove();    
            }
			
			
        }
		
		
		
		
		return bRetorno;
	}
		
  /**
   * Builds the next-renewal dates and warning messages for a demand inscribed in the CA. It
   * returns early, without dates, when errors exist, when the demand is not local, or when it is
   * not inscribed in the CA.
   */
  private boolean prepararTransferenciaConsulta()
  {
	boolean bRetorno=true;
    boolean recalculaPeriodos = false;
    
    UtilesServidorDem utilServDem=new UtilesServidorDem();
	
	ArrayList aFechasProxRenoPantalla=null;
	ArrayList aFechasProxReno=null ;
    HashMap hDatos=(HashMap)m_iip.getDatos(0);	
   
	boolean discapacidadEspecial = false;
	boolean caducado=false;
	
    if (myLog.isDebugEnabled()){myLog.debug("prepararTransferenciaConsulta"); }
	
	try{
		
		InfoError oInfoError=m_iip.getMapaMsgErrores();
		
		//Si ya hay errores no seguimos
		if (!oInfoError.isEmpty()){
		    myLog.warn("Errores ya introducidos" + oInfoError);
			
		    hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest","");
			
			return false;
		}
		
	    
		if ( !lbExisteLocal )
        {
            return bRetorno;
        }
        
        if (myLog.isDebugEnabled()) {
            myLog.debug("DMD_TRA_DIS_ESP "+interTV.getValor("DMD_TRA_DIS_ESP"));
            myLog.debug("oInfoDemDatos" + oInfoDemDatos);
        }
        
        //Obtenemos informacion sobre la discapacidad en caso de que las 
		//demandas puedan inscribirse por discapacidad extra
        //no computar.
        if (interTV.getValor("DMD_TRA_DIS_ESP").equalsIgnoreCase("S")){
        	discapacidadEspecial=UtilesDem.esDemandaConDiscapacidadEspecial(oInfoDemDatos);
        }    		
        
        if (myLog.isDebugEnabled()) 
            myLog.debug("discapacidadEspecial "+discapacidadEspecial);
		         
        //Comprobamos que la demanda esta inscrita en la CA. Si no lo está, no seguimos		
		boolean esDemInscCA=UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos,m_isu);
	
        if (!esDemInscCA)
        {
            return bRetorno;
        }
		
		// Work on a deep copy; the demand's own list is replaced only at setProximaRenovacion
		// below.
		ArrayList aFechasProxRenoTablaAux = (ArrayList)oInfoDemDatos.getProximaRenovacion();
		//Agarramos una copia en memoria de las fechas
		ArrayList aFechasProxRenoTabla = (ArrayList)DeepClone.clone(aFechasProxRenoTablaAux);
		
		if(myLog.isDebugEnabled()){myLog.debug("Fechas Proxima Renovacion de InfoDem" + aFechasProxRenoTabla);}
		
        HashMap proximaFechaRenovacion = aFechasProxRenoTabla.isEmpty() ? null : (HashMap)aFechasProxRenoTabla.get(0);
		// Errors from the calculation come back through m_iip's error map, which is checked next.
		hProxRenovacion=utilServDem.calcularProximaRenovacion(m_iip,m_isu,oInfoDemDatos,discapacidadEspecial,fFechaSistema.fechaAString(),null);
		
        if (!m_iip.getMapaMsgErrores().isEmpty()){
            if(myLog.isDebugEnabled()){
            myLog.debug("Error al calcular las fechas de la proxima renovacion");
            }
            return false;
        }
        
        /* Obtenemos el período del cálculo.Lo comparamos con el Periodo de la tabla 
         * para saber si hemos de cambiar o no las fechas.
         */
        if(myLog.isDebugEnabled()){myLog.debug("++++++++++++++++++++++++++hProxRenovacion --------> "+hProxRenovacion);}
        
		// PER_RENOV must be a decimal integer string; otherwise the catch adds ERDEM0002.
		int periodoRenoCalculado = Integer.parseInt((String)(hProxRenovacion.get("PER_RENOV")));
        
        if(myLog.isDebugEnabled()){myLog.debug("++++++++++++++++++++++++++periodoRenoCalculado ---> "+periodoRenoCalculado);}
        
		String ultPerRenCal = (String)oInfoDemDatos.get("CAM_DEM_ULT_PER_REN_CAL");    
        if(myLog.isDebugEnabled()){myLog.debug("\n\nultPerRenCal: (original)   " + ultPerRenCal);}
        if(myLog.isDebugEnabled()){myLog.debug("periodoCalculado (calcularProximaRenovacion):   " + periodoRenoCalculado + "\n\n");}
        
		
        // A demand with no stored period counts as matching the calculated one, so its stored
        // dates can be kept.
        int periodoRenoTabla;
        //Si la demanda no tiene guardado el último período calculado,
        //tomamos el valor del período calculado.
        if(ultPerRenCal == null){
		    periodoRenoTabla = periodoRenoCalculado;
        }else{
            periodoRenoTabla = Integer.parseInt((String)oInfoDemDatos.get("CAM_DEM_ULT_PER_REN_CAL"));
        }
        if(myLog.isDebugEnabled()){myLog.debug("\n\nperiodoRenoTabla ---> "+periodoRenoTabla);}

		aFechasProxRenoPantalla=new ArrayList();
        if(myLog.isDebugEnabled()){myLog.debug("hProxRenovacion GRP_PROX_RENOV---> "+hProxRenovacion.get("GRP_PROX_RENOV"));}
       
        
        //Sellado intensivo
        ArrayList aAccionesControl=(ArrayList)oInfoDemDatos.getAccionesControl();
        
        HashMap accionSelladoIntensivo = UtilesDem.comprobarAccionSelladoIntensivo(m_iip.getInterfaceTV(),aAccionesControl,fFechaSistema.fechaAString());
				
		if(myLog.isDebugEnabled()){myLog.debug("\n\naFechasProxRenoTabla (Original) ---> "+aFechasProxRenoTabla);}
        if(myLog.isDebugEnabled()){myLog.debug("\n\naFechasProxRenoTabla (Tamanyo) ---> " + aFechasProxRenoTabla.size());}
        

        String codSitLab = (String)oInfoDemDatos.get("CAM_DEM_COD_SIT_LAB_ACT");
        if(myLog.isDebugEnabled()){
            myLog.debug("DiscapacidadEspecial:  " + discapacidadEspecial);
        }
        if(myLog.isDebugEnabled()){
            myLog.debug("Situacion Laboral" + codSitLab);
        }
        //Si esta como ocupado o con discapacidad especial recalculamos Fechas
        if(codSitLab.equals("01") || discapacidadEspecial){
            if(myLog.isDebugEnabled()) {
                myLog.debug("Es ocupado o discapacitado" + codSitLab);
            }
            
            recalculaPeriodos = true;
        }
        
		//Comprobamos si hay un cambio de fechas
        boolean cambioFechas=false;    
    
		/*
		 * Si hay más de una fecha de renovación, hay sellado intensivo o los
		 * períodos coinciden, y no hay que recalcular períodos, no cambiamos las fechas. 
		 * El resto de los casos las cambiamos.
		 */
		
        if ( aFechasProxRenoTabla.size()>1 && 
		     (accionSelladoIntensivo != null || periodoRenoCalculado == periodoRenoTabla) 
		     && !recalculaPeriodos) {
            //Agarramos una copia en memoria de las fechas ya guardadas
			aFechasProxReno=(ArrayList)DeepClone.clone(aFechasProxRenoTabla);
            // Reached only with two or more stored dates. Example: with period 3 stored, 3
            // calculated and no recalculation, the stored dates are kept; with 4 calculated and no
            // intensive stamping, they are replaced. The shallow copy assigned to
            // aFechasProxRenoAux shares the date maps, so the CAM_ESTADO change below is visible
            // through it too.
            if(myLog.isDebugEnabled()) {
                myLog.debug("aFechasProxReno" + aFechasProxReno);
            }
            /* Cogemos aFechasProxReno y le buscamos la fecha menor */
            aFechasProxRenoAux=(ArrayList)aFechasProxReno.clone();
        
            /* Se compara una fecha con la siguiente
             * fX naturalmente será la primera
             */
            HashMap hFechas = new HashMap();
            if ( aFechasProxReno.size() > 0 ){
                hFechas = (HashMap)aFechasProxReno.get(0);
            }
            
            String fechaX = (String)hFechas.get("CAM_DEM_FEC_PRO_REN_SIC");
            HashMap hFechaRenovacionAux = new HashMap();
            String fechaAux = new String();
            
            int indicador = 0;
            for(int i=1;i<aFechasProxReno.size();i++){
                hFechaRenovacionAux = (HashMap)aFechasProxReno.get(i);
                fechaAux = (String)hFechaRenovacionAux.get("CAM_DEM_FEC_PRO_REN_SIC");
          
                // Strict comparison, so among equal earliest dates the first one is marked.
                Fecha fX = new Fecha(fechaX);
                Fecha fAux = new Fecha(fechaAux);
                /* Si fechaX > fechaAux */
                if (fX.comparaFechas(fAux)>0){
                    //Cambiamos las fechas
                    hFechas = hFechaRenovacionAux;
                    fechaX = fechaAux;
                    indicador = i;
                }
            }
            
           // Cambiamos el campo CAM_ESTADO de la fecha menor a "2".
            hFechas.put("CAM_ESTADO", "2");
            if(myLog.isDebugEnabled()){myLog.debug("indicador:" + indicador);}
            if(myLog.isDebugEnabled()){myLog.debug("hFechas" + hFechas);}
            
            /*Actualizamos el hashmap*/            
            aFechasProxReno.set(indicador,hFechas);
        }else{
            if(myLog.isDebugEnabled()){myLog.debug("Entro en cambio Fechas");}
         
            // This is the list held in hProxRenovacion itself, not a copy. The deep copy set two
            // lines below is replaced at setProximaRenovacion, so the demand and hProxRenovacion
            // end up sharing this list.
            aFechasProxReno = (ArrayList)hProxRenovacion.get("GRP_PROX_RENOV");
            aFechasProxRenoAux=(ArrayList)aFechasProxReno.clone();
            
            aFechasProxRenoPantalla=(ArrayList)DeepClone.clone(aFechasProxReno);
            oInfoDemDatos.setProximaRenovacion(aFechasProxRenoPantalla);
            cambioFechas=true;
        }
        
        if(myLog.isDebugEnabled()){myLog.debug("CambioFechas  ---> "+cambioFechas);}
        
        if(myLog.isDebugEnabled()){myLog.debug("++++++++aFechasProxReno ---> "+aFechasProxReno);}    

        // The second entry, not the earliest, is taken as the next renewal date. With fewer than
        // two entries fFechaRenovacion stays null. That raises ARDEM0002 whenever a disability end
        // date exists, and for a permit that has not expired it leads to ARDEM0005.
        HashMap infoRenovacion = new HashMap();
        Fecha fFechaRenovacion=null;

        // Obtenemos la fecha de proxima renovacion de la lista de fechas asociadas a la demanda
        //y prevista para seguir renovando
        if(aFechasProxReno.size()>1 ){
            infoRenovacion = (HashMap)aFechasProxReno.get(1);
            fFechaRenovacion= new Fecha((String)infoRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC"));
            fFechaRenovacion.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
            fechaPrevProxRen = fFechaRenovacion.fechaAString();
        }
		
		//Guardamos las fechas de proxima renovacion
        oInfoDemDatos.setProximaRenovacion(aFechasProxReno);
        
		//Hay cambio de fechas por lo que guardamos el calculado
        if (cambioFechas){    
            // The stored period changes only when the dates were replaced; otherwise the original
            // value, possibly null, is written back.
            oInfoDemDatos.put("CAM_DEM_ULT_PER_REN_CAL",hProxRenovacion.get("PER_RENOV").toString());
        }else{
            //Al no haber cambios en las fechas, conservamos los valores de la demanda
            oInfoDemDatos.put("CAM_DEM_ULT_PER_REN_CAL",ultPerRenCal);
        }
		
        oInfoDemDatos.put("numFecRenov",hProxRenovacion.get("NUM_FEC_RENOV"));
        oInfoDemDatos.put("perRenov",hProxRenovacion.get("PER_RENOV"));
        // Read back by renovacionDirecta to pass PER_RENOV, NUM_FEC_RENOV and FEC_ULT_RENOV to
        // realizarRenovacion. The demand appended next becomes another data entry; getDatos(0)
        // remains the map whose "infoDem" is this same object.
        hDatos.put("hProxRenovacion",hProxRenovacion);        
		
		
		//Guardamos el objeto oInfoDemDatos con las fechas proxima renovacion
        // y el período ultimo utilizado en el cálculo.
		m_iip.addDatos(oInfoDemDatos);
		
		//Preguntamos si ha existido alguna fecha por proxima
		if (fFechaRenovacion!=null){
			if(myLog.isDebugEnabled()){myLog.debug("++++++++Primera Fecha Proxima Renovación ---> "+fFechaRenovacion);}
		}else{
			if(myLog.isDebugEnabled()){myLog.debug("++++++++No hay primera Fecha Proxima Renovación");}			
		}		
        
		/*Si la fecha de fin de discapacidad no es posterior a la de proxima renovacion,
		 * se muestra un mensaje de advertencia */
        if(oInfoPfsDatos.get("CAM_PFS_FEC_FIN_DIS")!=null){
	        Fecha fFechaFinDisc = new Fecha((String)oInfoPfsDatos.get("CAM_PFS_FEC_FIN_DIS"));
	        fFechaFinDisc.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
	        
			if (fFechaRenovacion==null || (fFechaFinDisc.comparaFechas(fFechaRenovacion)<=0)){

				if(myLog.isDebugEnabled()){myLog.debug("++++++++MSG1++++++++");}
				if (fFechaRenovacion!=null) {
                    if(myLog.isDebugEnabled()){
                        myLog.debug("Resultado comparacion Fechas : "+(fFechaFinDisc.comparaFechas(fFechaRenovacion)<=0));
                    }
                }
				if(myLog.isDebugEnabled()){myLog.debug("Fecha de fin de discapacidad" + fFechaFinDisc);}
				if(myLog.isDebugEnabled()){myLog.debug("Fecha de proxima renovacion" + fFechaRenovacion);}
                ArrayList valores = new ArrayList();
			    valores.add(oInfoPfsDatos.get("CAM_PFS_FEC_FIN_DIS"));
			    m_iip.getMapaMsgAdvertencias().addError("CAM_DEM_IND_INT","ARDEM0002",valores);			
			}
        }
        
		/*Preguntamos si la demanda tiene discapacidades*/ 
        ArrayList aDiscapacidades = (ArrayList)oInfoDemDatos.getDiscapacidad();
        if(myLog.isDebugEnabled()){myLog.debug("aDiscapacidades" + aDiscapacidades);}

        // getDiscapacidad() must not return null here.
        if (!aDiscapacidades.isEmpty() && oInfoDemDatos.get("CAM_DEM_DES_MAN")==null){
            if(myLog.isDebugEnabled()){myLog.debug("++++++++MSG2++++++++");}
            m_iip.getMapaMsgAdvertencias().addError("ARDEM0003");
        }
        
        /* Si es discapacitado extra (con parámetro a "S"):
         -Mostrar mensaje de advertencia (ARDEM0004) */
        if (myLog.isDebugEnabled()) myLog.debug("discapacidadEspecial ");
        if (interTV.getValor("DMD_TRA_DIS_ESP").equalsIgnoreCase("S")){
        	if(UtilesDem.esDemandaConDiscapacidadEspecial(oInfoDemDatos)){
	            if(myLog.isDebugEnabled()){myLog.debug("++++++++MSG3++++++++");}
	            //Lo indicaremos con un mensaje con el valor "DMD_NUM_MAX_REN_AUT_DIS"
	            ArrayList valores = new ArrayList();
				valores.add(interTV.getValor("DMD_NUM_MAX_REN_AUT_DIS"));
				m_iip.getMapaMsgAdvertencias().addError("ARDEM0004", valores);
        	}
        }         
        
        //FECHAS DE CADUCIDAD DEL PERMISO
        if(oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM")!=null){
            Fecha fFechaCadPermiso = new Fecha((String)oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM"));
            fFechaCadPermiso.ponerHoraMinutoSegundoMiliseg(0,0,0,0);

            //Si la fecha de caducidad del permiso de la Demanda es igual
			//o anterior al dia actual, saltará un mensaje para avisar de que ya ha caducado
			if(fFechaCadPermiso.comparaFechas(fFechaSistema)<=0){
				if(myLog.isDebugEnabled()){myLog.debug("++++++++MSG5++++++++");}
                caducado = true;
                ArrayList valores = new ArrayList();
			    valores.add(oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM"));
			    m_iip.getMapaMsgAdvertencias().addError("CAM_DEM_IND_INT","ARDEM0006",valores);			
			}

			//Si no ha caducado y la fecha de caducidad no es posterior a
			//la proxima fecha de renovación, informaremos de ello con un mensaje.
			if(caducado || (fFechaRenovacion!=null && fFechaCadPermiso.comparaFechas(fFechaRenovacion)>0)){
                // ARDEM0005 is raised only when the permit has not expired and either there is no
                // next renewal date or the permit expires on or before it. An expiry after the
                // next date returns here without the message.
                return bRetorno;
            }
            if(myLog.isDebugEnabled()){myLog.debug("++++++++MSG4++++++++");}

            ArrayList valores = new ArrayList();
            valores.add(oInfoPfsDatos.get("CAM_PFS_FEC_CAD_AUT_ADM"));
            m_iip.getMapaMsgAdvertencias().addError("CAM_DEM_IND_INT","ARDEM0005",valores);
		}

	
    }catch (Exception e){
    	
		myLog.error("prepararTransferenciaConsulta(). Excepción.\n oInfoDemDatos:"+oInfoDemDatos, e);		
		m_iip.getMapaMsgErrores().addError("ERDEM0002");
		bRetorno=false;
	}
	return bRetorno;
  }
     
	/**
	 * prepararTransferenciaAlta must follow renovacionDirecta, because renovacionDirecta replaces
	 * getDatos(0). The boolean result of renovacionDirecta is not used; its outcome is carried in
	 * the message maps.
	 */
	private InterfaceInfoProceso procesarModificacion()
	{
        try{
			boolean completar=completarReno();
			
			//Renovamos la demanda
			if (completar)
			    renovacionDirecta();
			
			//Cargamos el valor al IIP para que el clienteAccion lo interprete
			prepararTransferenciaAlta();
			
			if(myLog.isDebugEnabled()){myLog.debug("Datos" + m_iip.getDatos());}
			
			if(myLog.isDebugEnabled()){myLog.debug("********************************************************************");}
			if(myLog.isDebugEnabled()){myLog.debug("***Salida de procesarModificacion*******************************************");}
			if(myLog.isDebugEnabled()){myLog.debug("********************************************************************");}
		}	
		catch(Exception e)
		{
			myLog.error("procesarModificacion(). Excepción.\n m_iip.getDatos():"+ m_iip.getDatos(), e);
		}
		
		return m_iip;
	}
	
	
	
	/**
	 * Writes the renewal date, stamped with the current time, and the action onto the screen
	 * demand, which is the same object realizaAccion updated. Returns false only on an exception.
	 */
	private boolean completarReno(){
		
		boolean bRetorno=true;
		
		if(myLog.isDebugEnabled()){myLog.debug("***************COMPLETAR RENOVACION***********************************"); }
		
		try{
			//Obtenemos los valores de la pantalla
			HashMap hDatosPantalla=(HashMap)m_iip.getDatos(0);
			InfoDem oInfoDemPantalla=(InfoDem)hDatosPantalla.get("infoDem");

            Fecha fFechaSistema=new Fecha();
			//Introducimos al objeto info dem, los apartados del proceso de renovacion
			oInfoDemPantalla.put("CAM_DEM_FEC_REA_REN",fFechaSistema.toString());
			//insertamos el id de la accion de renovacion (Renovacion en el puesto de trabajo)
			oInfoDemPantalla.put("CAM_DEM_ACC_REN","10");
			
			//Cargamos el modo de renovacion que viene de la pantalla
			oInfoDemPantalla.put("CAM_DEM_MED_REN",oInfoDemPantalla.get("CAM_DEM_MED_REN"));
			
			if(myLog.isDebugEnabled()){
				myLog.debug("***************Guardar Fechas Proxima Renovacion*********************************");}
			
			if(myLog.isDebugEnabled()){myLog.debug("***************Guardar periodo de renovacion*********************************");}
			
			if(myLog.isDebugEnabled()){myLog.debug("***************Guardado************************");}
			
			if(myLog.isDebugEnabled()){myLog.debug("DEM previo a inscripción"+oInfoDemPantalla);}
            

		}catch (Exception e){
			myLog.debug(e +"completarReno(). Excepción."+ "\n m_iip.getDatos(0):"+m_iip.getDatos(0), e);
			bRetorno=false;
		}
	    return bRetorno;
		
	}

    /**
     * Renews a demand inscribed in the CA through realizarRenovacion, or any other demand through
     * renovarRemoto. It then registers billing and the DARDO. Failures add messages and, in the
     * catch blocks, mark the session context for rollback.
     */
    private boolean renovacionDirecta(){
        if(myLog.isDebugEnabled()) {
            myLog.debug("renovacionDirecta");
        }
        boolean bRetorno = true;
        UtilesServidorDem utilServDem=new UtilesServidorDem();
        EJBFachadaDemanda ejbFachadaDem=null;
        EJBFachadaPersonaFisica fachada=null;
        InfoDem oInfoDemPantalla=null;
        InfoPfs oInfoPfsPantalla=null;
        oInfoDemDatos=null;
        try{
            ejbFachadaDem=FactoriaDemanda.getFachadaDemanda();
            
            HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
            oInfoDemPantalla = (InfoDem)hDatosPantalla.get("infoDem");
            // Two independent copies are made. oInfoDem keeps the pre-renewal values for
            // validation and billing, and oInfoDemDatos receives the result. The screen object
            // itself is modified in the remote branch.
            InfoDem oInfoDem=(InfoDem)DeepClone.clone(oInfoDemPantalla);
            oInfoDemDatos=(InfoDem)DeepClone.clone(oInfoDemPantalla); 
            oInfoPfsPantalla = (InfoPfs)hDatosPantalla.get("infoPfs");
            
            if (myLog.isDebugEnabled()) myLog.debug("oInfoDemPantalla"+oInfoDemPantalla);            
            
            fFechaSistema = new Fecha();
            if (myLog.isDebugEnabled()){
                myLog.debug("Fecha sistema"+fFechaSistema.toString());
            }
            
            String codSitAdm;
            String fechaRealRenovacion;
            boolean esDemInscCA;
            Fecha fechaReal;
            
            String ultPerRenCal;
            
            boolean bandera = true;
            String fechaPrevProxRen=null;
            String errorRemoto = null;
            String accion = null;
            
            codSitAdm=(String)oInfoDem.get("CAM_DEM_COD_SIT_ACT");
            fechaRealRenovacion=(String)oInfoDem.get("CAM_DEM_FEC_REA_REN");
            esDemInscCA=UtilesDem.esDemandaInscritaEnCA(oInfoDemPantalla,m_isu);
            
			fechaReal = new Fecha(fechaRealRenovacion);
			
			// Despite its name, this holds the date CAM_DEM_FEC_PRE_REN_NUE; it is used only in
			// the log.
			ultPerRenCal = (String)oInfoDem.get("CAM_DEM_FEC_PRE_REN_NUE");
			
            if(myLog.isDebugEnabled()){myLog.debug("fechaRealRenovacion:     " + fechaRealRenovacion + "\n\n");}
            if(myLog.isDebugEnabled()){myLog.debug("Ultima fecha renovacion: " + ultPerRenCal + "\n\n");}

			fachada = FactoriaPersonaFisica.getFachadaPfs();
			oInfoPfsCompleta = fachada.consultaPersonaFisicaCompleta(m_isu,
		            (String)oInfoDem.get("CAM_PFS_TIP_DOC"),
		            (String)oInfoDem.get("CAM_PFS_NUM_DOC"),
		            (String)oInfoDem.get("CAM_PFS_LET_DOC")
				);
            
            
            // Requirements are checked only in situation "A"; other situations renew without them.
            // validaRenoAutAdm runs only if validaRequisitosRenovacion passed.
            if ( esDemInscCA ){
                
                
                /*1) Si la demanda está en situación "A" se validan los requisitos de renovación*/
                if(codSitAdm.equals("A") && (!validaRequisitosRenovacion(true,fechaRealRenovacion,codSitAdm) 
                        || !utilServDem.validaRenoAutAdm(m_iip,oInfoDem,oInfoPfsCompleta,fechaRealRenovacion,new Fecha().fechaAString()) ||  !bandera)){
                        bRetorno = false;
                    
                }else{
                    if(myLog.isDebugEnabled()){myLog.debug("Actualización DEMANDA inscrita en CA");}
                    ArrayList fechasProxRenovacion=(ArrayList)oInfoDemPantalla.getProximaRenovacion();

                    if(myLog.isDebugEnabled()){myLog.debug("fechasProxRenovacion" + fechasProxRenovacion);}
                    HashMap hProxRen = new HashMap();
                    hProxRen.put("GRP_PROX_RENOV",fechasProxRenovacion);
                    // If no map was stored during consultation, this is null. The read of
                    // GRP_PROX_RENOV after a successful renewal then throws, ending in ERDEM0002.
                    hProxRenovacion=(HashMap)hDatosPantalla.get("hProxRenovacion");

                    if(myLog.isDebugEnabled()){myLog.debug("hProxRenovacion" + hProxRenovacion);}

                    if (hProxRenovacion!=null){
                        hProxRen.put("PER_RENOV",hProxRenovacion.get("PER_RENOV"));
                        hProxRen.put("NUM_FEC_RENOV",hProxRenovacion.get("NUM_FEC_RENOV"));
                        hProxRen.put("FEC_ULT_RENOV",hProxRenovacion.get("FEC_ULT_RENOV"));
                    }else {
                        hProxRen.put("PER_RENOV",null);
                        hProxRen.put("NUM_FEC_RENOV",null);
                        hProxRen.put("FEC_ULT_RENOV",null);
                    }         
                    if(myLog.isDebugEnabled()){myLog.debug("hProxRen" + hProxRen);}
                    fechaPrevProxRen= (String)oInfoDemPantalla.get("CAM_DEM_FEC_PRE_REN_NUE");

                    //Ponemos la accion
                    accion = (String)oInfoDemPantalla.get("CAM_DEM_ACC_REN");

                    // incluirMejoraEmpleo returns the screen object itself, so oInfoDemDatos then
                    // refers to oInfoDemPantalla rather than the copy.
                    if(myLog.isDebugEnabled()){myLog.debug("Accion realizada:" + accion);}
                    //Si está ocupado y no es perceptor se añade el colectivo de mejora de empleo
                    oInfoDemDatos=incluirMejoraEmpleo(oInfoDemPantalla,interTV,fFechaSistema.toString());    
                    
                    HashMap hResult = new HashMap();
                    if (myLog.isDebugEnabled()) myLog.debug("Llamamos al caso de uso DEM052 - 'Realizar Renovacion'");
                    hResult = utilServDem.realizarRenovacion(
                            m_iip,
                            m_isu,
                            m_sc,
                            (InfoDem)hDatosPantalla.get("infoDem_ant"),
                            oInfoDemDatos,
                            hProxRen,
                            accion,
                            fechaPrevProxRen,
                            false,
                            fechaReal.fechaAString()
                            );
                            
                    if(myLog.isDebugEnabled()){myLog.debug("hResult"+hResult);}

                    // A non-zero RESULTADO fails the renewal without adding a message here.
                    int result=((Integer)hResult.get("RESULTADO")).intValue();
                    
                    if(result!=0 ){
                            myLog.warn("Error en realizarRenovacion:"+result);
                             
                            bRetorno=false;
                    }else{
                        if(myLog.isDebugEnabled()){myLog.debug("hProxRenovacion"+hProxRenovacion);} 
                        // Uses the second entry of GRP_PROX_RENOV, as
                        // prepararTransferenciaConsulta does; with fewer than two entries the
                        // check is skipped.
                        if(((ArrayList)hProxRenovacion.get("GRP_PROX_RENOV")).size()>1)
                            utilServDem.compruebaMensajesInformativos(m_iip,oInfoDem,oInfoPfsCompleta,(String)((HashMap)((ArrayList)
                                hProxRenovacion.get("GRP_PROX_RENOV")).get(1)).get("CAM_DEM_FEC_PRO_REN_SIC"),(new Fecha()).fechaAString());  
                    }
                }                
            }else{
                
                /* 2) Si la demanda está en situación "A" se validan los requisitos de renovación */
                    if(codSitAdm.equals("A") && (!validaRequisitosRenovacion(false,fechaRealRenovacion,codSitAdm) 
                            || !utilServDem.validaRenoAutAdm(m_iip,oInfoDem,oInfoPfsPantalla,fechaRealRenovacion,(new Fecha()).fechaAString()) || !bandera)){                        
                        myLog.warn("ERROR E7 - REMOTO");
                        bRetorno = false;
                        
                    }else{
                        if(myLog.isDebugEnabled()){myLog.debug("Actualización DEMANDA no inscrita en CA");}

                        fechaPrevProxRen= (String)oInfoDemPantalla.get("CAM_DEM_FEC_PRE_REN_NUE");
                        
                        //Obtenemos la hora de oFechaActual.
                        Fecha oFechaActual = new Fecha();
                        if(myLog.isDebugEnabled()){myLog.debug("fecha actual" + oFechaActual);}
                        // Hour and minute are zero-padded into HHMM; for example, 9:05 gives
                        // "0905".
                        String horaAct = new Integer(oFechaActual.getHora()).toString();
                        if (horaAct.length()<2){ 
                            String horaActAux = "0" + horaAct;
                            horaAct = horaActAux; 
                        }
                        String minutoAct =new Integer(oFechaActual.getMinuto()).toString();
                        if (minutoAct.length()<2){ 
                            String minutoActAux = "0" + minutoAct;
                            minutoAct = minutoActAux; 
                        }
                        String sHoraSistema = horaAct + minutoAct;
                        if(myLog.isDebugEnabled()){myLog.debug("sHoraSistema:" + sHoraSistema);}

                        String uagRen = m_isu.getCodigoUAGEntidadGestora();

                        //ponemos la accion
                        oInfoDemPantalla.put("CAM_DEM_ACC_REN","10");
                        oInfoDemPantalla.put("CAM_DEM_FEC_PRE_REN", fechaPrevProxRen);
                        oInfoDemPantalla.put("CAM_DEM_HOR_DAR", sHoraSistema);
                        oInfoDemPantalla.put("CAM_DEM_UAG_REN", uagRen);
                        oInfoDemPantalla.put("CAM_DEM_MED_REN","1");                    
                                
                    
					try{
            			if(myLog.isDebugEnabled()){myLog.debug("Demanda a renovar"+oInfoDemPantalla);}
                        if(myLog.isDebugEnabled()){myLog.debug("Llamamos a renovarRemoto");}
    					oInfoDemDatos=ejbFachadaDem.renovarRemoto(oInfoDemPantalla,m_isu);
                        if (myLog.isDebugEnabled()){myLog.debug("Demanda obtenida al renovar en remoto"+oInfoDemDatos);}

                        // Remote errors only add messages and bRetorno stays true. Billing below
                        // still runs unless CAM_DEM_MED_REN is "4", while the DARDO step is
                        // skipped. A null result adds no message; the later getExiste() call then
                        // throws, ending in ERDEM0002.
                        if (oInfoDemDatos==null || !oInfoDemDatos.getErrores().isEmpty()){
                            // Si ha ocurrido algún error proveniente del servidor remoto,
                            // no se puede proseguir la operación.
                            myLog.warn("Hay errores al renovar en remoto.");
                            if (oInfoDemDatos!=null){
                                List aErrores = oInfoDemDatos.getErrores();
                                if(myLog.isDebugEnabled()){myLog.debug("Errores"+aErrores);}
                                for(int i=0;i<aErrores.size();i++){
                                    errorRemoto =(String)aErrores.get(i);
                                    if( errorRemoto.equalsIgnoreCase("DEM_NO_EXISTE_REMOTO") ){
                                        myLog.warn("La demanda no existe en remoto");
                                        m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0295");
                                    }
                                    else if( errorRemoto.equalsIgnoreCase("SRV_NO_EXISTE") ){
                                        myLog.warn("El servicio solicitado no existe en remoto");
                                        m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0208");
                                    }
                                    else{
                                        myLog.warn("Error general de comunicaciones:"+errorRemoto);
                                        m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0208");
                                    }
                                }
                            }
                        }
                    }catch (Exception e){
                        myLog.error("renovacionDirecta(). Excepción(1).\n oInfoDemPantalla:"+oInfoDemPantalla, e);
                        
                        if(m_sc != null){
                            m_sc.setRollbackOnly();
                        }
                        
                        m_iip.getMapaMsgErrores().addError("ERDEM0002");
                        bRetorno=false;
                    }
                }
            }//esDemInscCA
            
            if (bRetorno) {
                // Si hay nuevas fechas de proxima renovacion insertadas en una
                // demanda inscrita en la CA, se marca la emision del DARDE.
				List aFecProxRenIns = UtilesInfo.obtenerInsertados(oInfoDem.getProximaRenovacion());
				// oInfoDem holds the date list as prepared during consultation, taken before
				// renewal.
				if (esDemInscCA && !aFecProxRenIns.isEmpty() )
				{
	                m_emitirDarde=true;
				}
			
				// Tratamiento de Facturación
				if (!"4".equalsIgnoreCase((String)oInfoDem.get("CAM_DEM_MED_REN")))
					registrarFacturacion(oInfoDem,oInfoPfsPantalla);
				
				
			}
			
			//En caso de no existir errores
			if((m_iip.getMapaMsgErrores()==null || m_iip.getMapaMsgErrores().isEmpty())
					&& oInfoDemDatos.getExiste() && bRetorno){
				//Enviamos el mensaje DARDO
				
				//Obtenemos el tipo de modelo de DARDO
				String modeloDarde=utilServDem.obtenerModeloDarde(oInfoDemDatos);

				// Reached only when no error message exists, the demand exists and every step
				// succeeded. Without a model, neither the fingerprint nor the DARDO is produced.
				String huellaDarde;
                //si existe modelo seguimos con el proceso
                if (modeloDarde != null){
	    			//calculamos la huella darde
	                huellaDarde=utilServDem.calcularHuellaDarde(oInfoPfsPantalla,oInfoDemDatos,modeloDarde);

	                // The fingerprint is registered and stored in the demand before the DARDO is
	                // built, so the record carries it.
	                if(huellaDarde!=null){
	                   	ejbFachadaDem.registroHuellaDarde(m_isu,
	            			(String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC"),
	            			(String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC"),
	            			(String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC"),
	            			huellaDarde);
	                     
	                   	oInfoDemDatos.put("CAM_DEM_COD_DARDE",huellaDarde);//Introducimos la huella darde en el info
	                }
	                HashMap hsDardo=new HashMap();
	                try {
	                    // The calculated dates replace AGR_DEM_PRO_REN_SIC before the DARDO is
	                    // built.
	                    oInfoDemDatos.put("AGR_DEM_PRO_REN_SIC", (ArrayList)hProxRenovacion.get("GRP_PROX_RENOV"));			
	                    UtilesServidorDem utilDem=new UtilesServidorDem();
	                    boolean txtInt = utilDem.DARDOtxtIntermediacion(oInfoDemDatos,oInfoPfsCompleta,esDemInscCA,m_iip.getFechaServidor());
                        hsDardo=utilDem.guardarDARDO(oInfoPfsCompleta,oInfoDemDatos,txtInt?"S":"N",m_isu);

	                    // A failure adds ERDEM0448, which also keeps realizaAccion from
	                    // committing.
	                    hsDardo=ejbFachadaDem.altaDARDO012(hsDardo
	                            ,m_isu);
	                }catch(Exception e){
	                    myLog.error("renovacionDirecta(). Se ha producido un error al insertar el DARDO",e);
	                    
	                    if(m_sc != null){
	                        m_sc.setRollbackOnly();
	                    }
	                    
	                    m_iip.getMapaMsgErrores().addError("ERDEM0448");
	                    bRetorno=false;
	                }
                }
        		
            }
            
        }catch(DatosException de){
            // Only a DatosException with the message "INDICADORES DIFERENTES" maps to ERDEM0442;
            // every other one gives ERDEM0002.
            if("INDICADORES DIFERENTES".equals(de.getMensaje())){
                m_iip.getMapaMsgErrores().addError("CAM_ERR","ERDEM0442");
            }else{
                m_iip.getMapaMsgErrores().addError("ERDEM0002");
            }
            
            if(m_sc != null){
                m_sc.setRollbackOnly();
            }
            
            bRetorno=false;
        }catch (Exception e){
            myLog.error("renovacionDirecta(). Excepción(2).\n m_iip.getDatos(0):"+m_iip.getDatos(0), e);
            
            if(m_sc != null){
                m_sc.setRollbackOnly();
            }
            
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno=false;
        }finally{

            // The data list is rebuilt with only infoPfs and infoDem, so "infoDem_ant" and
            // "hProxRenovacion" from consultation are dropped. prepararTransferenciaAlta runs
            // after this and writes the navigation keys into the new map.
            m_iip.getDatos().clear();
            
            HashMap hDatos=new HashMap();
            hDatos.put("infoPfs", oInfoPfsPantalla);
            if (oInfoDemDatos!=null){
                hDatos.put("infoDem", oInfoDemDatos);
            }else{
                hDatos.put("infoDem", oInfoDemPantalla);
            }
            m_iip.addDatos(hDatos);

            UtilsServidor.removeEJB(ejbFachadaDem, myLog);
            UtilsServidor.removeEJB(fachada, myLog);
        }

        if (myLog.isDebugEnabled()){myLog.debug("Datos insertados"+m_iip.getDatos());}
        if (myLog.isDebugEnabled()){myLog.debug("Errores"+m_iip.getMapaMsgErrores());}
        if (myLog.isDebugEnabled()){myLog.debug("Salida de procesar alta");}
        return bRetorno;
    }

    /**
     * Changes and returns the same object. Collective "20" is added, dated fechaSistema and with
     * CAM_ESTADO "3", only when all of these hold: CAM_DEM_COD_SIT_LAB_ACT is "01",
     * esPerceptorPrestaciones() is false, the collective is absent, and table COLESSIC has a
     * non-empty entry for "20". CAM_DEM_COD_SIT_LAB_ACT must not be null.
     */
    private InfoDem incluirMejoraEmpleo(InfoDem oInfoDem,InterfaceTV oTV,String fechaSistema){
        if (myLog.isDebugEnabled()) myLog.debug("incluirMejoraEmpleo");
        
        InfoDem infoDem = oInfoDem;
        
        //Sacamos la situacion laboral
        String codSitLab = (String)infoDem.get("CAM_DEM_COD_SIT_LAB_ACT");
        
        //Comprobamos que la demanda sea ocupada y no sea perceptor        
        if (codSitLab.equals("01") && !infoDem.esPerceptorPrestaciones()){
        	if(myLog.isDebugEnabled()){myLog.debug("Es Ocupado y no es Perceptor.");}
        	
            //Obtenemos los colectivos especiales
            ArrayList aColectivosEspeciales = (ArrayList)infoDem.getColectivosEspeciales();
            if(myLog.isDebugEnabled()){myLog.debug("aColectivosEspeciales"+aColectivosEspeciales);}
                
            //Si no tiene el colectivo de mejora de empleo se añade
            if (!UtilesInfo.contieneValor(aColectivosEspeciales,"20","CAM_DEM_COD_COL_ESP") ){
                
            	if(myLog.isDebugEnabled()){myLog.debug("No contiene el colectivo de Mejora de empleo");}
                
            	String colEspMejoraEmpleo=oTV.getElemento("COLESSIC","20","");
                
				
				if (colEspMejoraEmpleo!=null && !colEspMejoraEmpleo.equals("") )
                {       
                	if(myLog.isDebugEnabled()){myLog.debug("El colectivo de Mejora de empleo esta vigente para esta CA. Se añade a la demanda.");}
					
                    HashMap hColEsp=new HashMap();
					hColEsp.put("CAM_DEM_COD_COL_ESP","20");
                    hColEsp.put("CAM_DEM_FEC_COL_ESP",fechaSistema);
                                    		     
                    hColEsp.put("CAM_ESTADO","3");
                    
                    //Añadimos el colectivo a la lista
                    aColectivosEspeciales.add(hColEsp);
					
                    infoDem.setColectivosEspeciales(aColectivosEspeciales);
                }
            }
        }        
        return infoDem;
    }
    
	/**
	 * Always returns true; getDatos(0) must exist.
	 */
	private boolean prepararTransferenciaAlta(){
		
		boolean bRetorno=true;
		
		HashMap hDatos=(HashMap)m_iip.getDatos(0);      
        
		hDatos.put("moduloDest","DEM");
		hDatos.put("accionDest","demrenopasuniinfo");
		
		return bRetorno;
	}

    /**
     * Runs only when FAC_DEM is "S" and the PFS procedencia is PROCEDENCIA_CCAA, both compared
     * ignoring case; otherwise it returns null. A null insert result or an exception gives the
     * informative IRDEM0050 and an agenda message instead of an error, so the renewal still
     * commits. At this point the key is MODIFICACION.
     */
    private InfoMantRegFact registrarFacturacion(InfoDem oInfoDem,InfoPfs oInfoPfs) throws Exception
    {
        new UtilesDem();
        try
        {
            String sFacDem = m_isu.getValor("FAC_DEM");
            
            if(myLog.isDebugEnabled()){myLog.debug("(RENOVACION DIRECTA) Tratamiento de Facturacion - sFacDem:"+sFacDem);}
            if(myLog.isDebugEnabled()){myLog.debug("Objeto de Intercambio actual"+oInfoDem);}
            
            if ( (sFacDem == null || !sFacDem.equalsIgnoreCase("S")) ||
                    !oInfoPfs.getProcedencia().equalsIgnoreCase("PROCEDENCIA_CCAA") )
                return null;
                
            InfoMantRegFact oInfoMantRegFact= new InfoMantRegFact();
            
            SiRegFact siRegFact = new SiRegFact();
            
            Fecha fFechaSis = new Fecha();
            oInfoMantRegFact.put("ADM_AF_ACC_FAC","300");
            oInfoMantRegFact.put("ADM_AF_FEC_ACC",fFechaSis.fechaAString());
            oInfoMantRegFact.put("ADM_AF_COD_ETG",m_isu.getIdEntidadGestora());
            oInfoMantRegFact.put("ADM_AF_COD_USU",m_isu.getIdUsuario());
            
            oInfoMantRegFact.put("ADM_AFD_IDE_DEM", oInfoPfs.get("CAM_PFS_COD"));  
            // The initial and final states come from the same field.
            oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM",oInfoDem.get("CAM_DEM_EST_DEM")); 
            oInfoMantRegFact.put("ADM_AFD_EST_FIN_DEM",oInfoDem.get("CAM_DEM_EST_DEM"));              
            boolean insCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem,m_isu);
            if(myLog.isDebugEnabled()){myLog.debug("Inscripcion CA: "+ insCA);}
            // The flag is "N" when the demand is inscribed in the CA and "S" otherwise.
            if(insCA) oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA","N");
            else oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA","S");    
        
            oInfoMantRegFact = siRegFact.altaRegDemFact(oInfoMantRegFact);  
            
            if(myLog.isDebugEnabled()){myLog.debug("Informacion de Mantenimiento de Registro de Facturacion"+oInfoMantRegFact);}
            
            //Si el alta en la tabla de RegFact devuelve vacio, enviará un mensaje a la agenda
            //y mostrará otro mensaje informativo de error
            if (oInfoMantRegFact==null){
				List list = new ArrayList();
				list.add(UtilesServidorReglas.getFechaSistemaAsString());
				list.add(m_iip.getClave());
				list.add(m_isu.getLogin());
				m_iip.getMapaMsgInformativos().addError("IRDEM0050",list);
				
				enviarMensajeAgenda(oInfoPfs);
            }
            
            return oInfoMantRegFact;    
        
        }
        catch(Exception e)
        {
            myLog.error("registrarFacturacion(InfoDem oInfoDem, InfoPfs oInfoPfs). Excepción.\n oInfoDem:"+oInfoDem+"\n oInfoPfs:"+oInfoPfs, e);
            
            List list = new ArrayList();
            list.add(UtilesServidorReglas.getFechaSistemaAsString());
            list.add(m_iip.getClave());
            list.add(m_isu.getLogin());
            m_iip.getMapaMsgInformativos().addError("IRDEM0050",list);
            
            enviarMensajeAgenda(oInfoPfs);
        }
        return null;
    }
    
    /**
     * Returns true only when validaFechaRealLimite does. With no next renewal date it returns
     * false without adding a message. It reads oInfoDemDatos, which at the call is the copy of the
     * screen demand.
     */
    private boolean validaRequisitosRenovacion(boolean inscCA,String fechaRealRen,String codSitAdm){
        boolean _correcto=false;
        Entidades entRenovacion=new Entidades();
        UtilesServidorDem utilServDem=new UtilesServidorDem();
        
        //Inicializamos variable de error
		InfoError oInfoError=m_iip.getMapaMsgErrores();
		
        // renovacionDirecta reset fFechaSistema to the current time. Truncating it below keeps a
        // real date of today from counting as a future date.
        try{
        	//EN PRIMER LUGAR COMPROBAMOS QUE LA FECHA REAL DE RENOVACIÓN
        	//NO SEA MAYOR QUE LA FECHA DE SISTEMA
            fFechaSistema.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
			
        	if(myLog.isDebugEnabled()) {
                myLog.debug("++++++++++++++++++++++++ FECHA SISTEMA ++++++++" + fFechaSistema.toString());
            }
			if(myLog.isDebugEnabled()){myLog.debug("Fecha REAL de Renovacion:"+fechaRealRen);}
            
            Fecha fFechaRealRen=null;
			if (fechaRealRen !=null){
				fFechaRealRen = new Fecha(fechaRealRen);
			}
            
           
            //Obtenemos la fecha de proxima renovacion de la lista de fechas asociadas a la demanda
	     	//y prevista para renovar
			ArrayList aFechasProxReno=(ArrayList)oInfoDemDatos.getProximaRenovacion();
            if(myLog.isDebugEnabled()){myLog.debug("************************aFechasProxReno"+aFechasProxReno);}
			
            //Si aFechasProxReno tiene un tamaño>0 cojemos la primera fecha de proxima renovacion
            if(aFechasProxReno.size() > 0){
                HashMap hFechaRenovacion = (HashMap)aFechasProxReno.get(0);
                
                fechaRenovacion = (String)hFechaRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC");
            }            
            if(myLog.isDebugEnabled()){myLog.debug("Primera fecha de proxima renovacion:"+fechaRenovacion);}
            Fecha fRenovacion=null;
            if(fechaRenovacion!=null ){ //Si existe una fecha prevista para renovar
                fRenovacion = new Fecha(fechaRenovacion);
            }
            // The earliest date found in this loop only decides whether validation runs. The date
            // passed on is CAM_DEM_FEC_PRE_REN_NUE from consultation.
            HashMap hFechaRenovacionAux = new HashMap();
            String fechaAux = new String();

            /* Recorremos todas las fechas restantes de proxima renovacion de la demanda*/
            for(int i=1;i<aFechasProxReno.size();i++){
                hFechaRenovacionAux = (HashMap)aFechasProxReno.get(i);    
                fechaAux = (String)hFechaRenovacionAux.get("CAM_DEM_FEC_PRO_REN_SIC");
                fRenovacion = new Fecha(fechaRenovacion);
                Fecha fAux = new Fecha(fechaAux);
                
                if(fRenovacion.comparaFechas(fAux,false)>0){
                    fechaRenovacion = fechaAux;
                }
            }

            if(myLog.isDebugEnabled()){myLog.debug("++++++++++++++++++++++++ FECHA PREVISTA PROXIMA RENOVACION  ++++++" + fechaRenovacion);}
		
            /*Si la fecha prevista de renovación es nula, la asignamos a null. En caso de que tenga valor
            la sustituimos*/
            Fecha fFechaRenovacion = null;
			if(fechaRenovacion != null && !fechaRenovacion.equals("")){
                fFechaRenovacion = new Fecha(fechaRenovacion);
                fFechaRenovacion.ponerHoraMinutoSegundoMiliseg(0,0,0,0);    
            }
            if(myLog.isDebugEnabled()){myLog.debug("++++++++++++++++++++++++ FECHA PREVISTA PROXIMA RENOVACION 2 ++++++" + fFechaRenovacion);}
			
		    //SI FECHA REAL DE RENOVACIÓN NO ES MAYOR QUE LA FECHA DE SISTEMA
		    
			if(fFechaRealRen!=null && fFechaRealRen.comparaFechas(fFechaSistema,false)>0 )
			{
				myLog.warn("La fecha real no puede ser mayor que la fecha de sistema");
				_correcto=false;
				oInfoError.addError("ERDEM0103");
			}
			else
			{						
				if(myLog.isDebugEnabled()){myLog.debug("++++++++++++++++++++++++ COD.MUNICIPIO ENTIDAD+"+m_isu.getCodigoMunicipioEntidad());}
				
				if(fFechaRenovacion!=null){
					
				    // Obtener las acciones de control de la demanda.
				    ArrayList aAccionesControl=(ArrayList)oInfoDemDatos.getAccionesControl();

                                    String fechaInicioCalculo=fFechaSistema.fechaAString();
                                    
                                    // Se va a utilizar la fecha prevista para renovar la demanda.
                                    fFechaRenovacion = new Fecha((String)oInfoDemDatos.get("CAM_DEM_FEC_PRE_REN_NUE"));
                                    
					//se llama a validaFechaRealLimite para realizar las validaciones del caso de uso DEM052
					//tambien se le pasa el objeto InterfaceInfoProceso
					_correcto=utilServDem.validaFechaRealLimite(fFechaRenovacion,fFechaRealRen,entRenovacion,codSitAdm,inscCA,fechaInicioCalculo,aAccionesControl,m_isu,m_iip);

                                        
				}
			}
				
		}catch (Exception e){
			myLog.error("validaRequisitosRenovacion(boolean inscCA,String fechaRealRen, String codSitAdm). Excepción.\n inscCA:"
					+inscCA+"\n fechaRealRen:"+fechaRealRen
					+"\n codSitAdm:"+codSitAdm
					+"\n oInfoDemDatos:"+oInfoDemDatos, e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
        return _correcto;
    }

	private void enviarMensajeAgenda(InfoPfs oInfoPfs){
		
		String idEG=m_isu.getIdEntidadGestora();
		ArrayList aEG=new ArrayList();
		aEG.add(idEG);
		
		UtilesServidorDemAgenda utilServDemAgenda=new UtilesServidorDemAgenda();

		HashMap hDatosMensaje=new HashMap();
		// ProcesoOrigen. 
		String tipoDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
		String numDoc  = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
		String letraDoc= (String)oInfoPfs.get("CAM_PFS_LET_DOC");
		// For example, type 1, number 123 and letter X give "1-123-X"; a null part appears as
		// "null".
		String idDem=tipoDoc + "-" + numDoc + "-" + letraDoc;
		hDatosMensaje.put("CAM_DEM_IDE_DEM",idDem);
		// ProcesoOrigen.
		hDatosMensaje.put("ADM_AF_ACC_FAC",m_iip.getClave());
		// Información.
		hDatosMensaje.put("ADM_AF_FEC_ACC",
				UtilesServidorReglas.getFechaSistemaAsString());
		
		
			//idInformacion.
		    String idDemPK=(String)oInfoPfs.get("CAM_PFS_COD");
			// CAM_PFS_COD must be a numeric string; otherwise the NumberFormatException leaves
			// registrarFacturacion.
			BigDecimal idPK= new BigDecimal(idDemPK);
			
			//TipoMensaje.
			BigDecimal idMensaje= new BigDecimal("203");
			utilServDemAgenda.enviarMensajeAgenda(m_iip,aEG,idMensaje,idPK,hDatosMensaje,m_isu);
	
	}
    
    private boolean transaccionActiva(UserTransaction ut)
    {
        try
        {
            if(ut == null){
                return false;
            }
            
            int status = ut.getStatus();
            
            // MARKED_ROLLBACK, PREPARED, PREPARING and UNKNOWN count as active, so callers still
            // roll back a transaction marked for rollback. A failure to read the status counts as
            // inactive, and no rollback is tried.
            if( status == javax.transaction.Status.STATUS_NO_TRANSACTION ||
                status == javax.transaction.Status.STATUS_ROLLEDBACK || 
                status == javax.transaction.Status.STATUS_ROLLING_BACK || 
                status == javax.transaction.Status.STATUS_COMMITTED || 
                status == javax.transaction.Status.STATUS_COMMITTING){
                            
                return false;
            }
            return true;
        }catch(Exception e){
            Logger l = Logger.getLogger(this.getClass().getName());
            if (l.isDebugEnabled()) l.debug(SrvRenovacioPasUnic.class.getName()+"| "+e.getMessage());
            return false;
        }
        
    }
	
}

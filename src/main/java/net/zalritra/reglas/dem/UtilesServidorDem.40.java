package net.zalritra.reglas.dem;
import java.util.ArrayList;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;

import org.apache.log4j.Logger;

public class UtilesServidorDem
{

	static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

	
	/**
	 * Adds informative messages to the map from m_iip only when the demand's real renewal date is
	 * on or after the authorization expiry date. Any exception thrown inside is logged and
	 * recorded as ERDEM0002 in the error map instead of being thrown to the caller.
	 */
	public void compruebaMensajesInformativos(InterfaceInfoProceso m_iip,InfoDem oInfoDem,InfoPfs oInfoPfs,String fechaRealRen, String fFechaSistema)
	{
		
		Fecha fFechaRealRen= null;
		Fecha fFechaCadAutAdm = null;		
		Fecha fFechaPrevRenoAutAdm = null;		
		
		if (myLog.isDebugEnabled())
		{
			myLog.debug("++++++++++++++++++++++ Entrando en compruebaMensajesInformativos");
		}	

		/** Mapa de los mensajes de informativos */
		InfoError oInfoInformativo =  m_iip.getMapaMsgInformativos();
		

		try 
		{
			if (myLog.isDebugEnabled())
			{
				myLog.debug("++++++++++++++++++++++ La fecha real de renovaci\u00F3n de la demanda "+fechaRealRen);
			}	
			
			if (fechaRealRen!=null)
				fFechaRealRen= new Fecha(fechaRealRen);
			
			/** Ponemos todos los campos a 0, porque si no nos va a dar fallo el comparador 
			 * al tener la fRealReno con las horas y la fFechaCadAutAdm sin ellas */			
			fFechaRealRen.ponerHoraMinutoSegundo(0,0,0);		
			

			/** Cuando la fecha REAL de renovación de la demanda es mayor o igual a la fecha de
			 * fin de vigencia de la autorización administrativa se lanza el mensaje de informativo
			 * 'IRDEM0103' ó 'IRDEM0104' o 'IRDEM0105'
			 */	
			Fecha ffechahoy = new Fecha(fFechaSistema);
			ArrayList valores = new ArrayList();
			String nombre="";
			String identificador  ="";
			String sFechaPrevRenoAutAdm = null;
			
			// Only a missing second surname is replaced with an empty string. A missing first name
			// or first surname is concatenated as the text "null".
			nombre = (String)oInfoPfs.get("CAM_PFS_NOM")+" "+(String)oInfoPfs.get("CAM_PFS_APE_1")+" "+
								(String)((String)oInfoPfs.get("CAM_PFS_APE_2")==null?"":(String)oInfoPfs.get("CAM_PFS_APE_2"));
										
			// The identifier is document type, number and letter concatenated with no separator.
			identificador  = (String)oInfoPfs.get("CAM_PFS_TIP_DOC")+
							 (String)oInfoPfs.get("CAM_PFS_NUM_DOC")+
							 (String)oInfoPfs.get("CAM_PFS_LET_DOC");

			/** SI EL DEMANDANTE NO TIENE TIPO DE AUTORIZACIÓN NO HACEMOS NADA */
			if ((oInfoPfs.get("CAM_PFS_TIP_AUT_ADM")==null)||
				((String)oInfoPfs.get("CAM_PFS_TIP_AUT_ADM")).equals("")) return;									
				
			String sFechaCadAutAdm = (String)oInfoPfs.get("CAM_PFS_FEC_CAD_AUT_ADM");
			sFechaPrevRenoAutAdm = (String)oInfoPfs.get("CAM_PFS_FEC_PRE_REN_AUT_ADM");
				
			if (myLog.isDebugEnabled())
			{
				myLog.debug("++++++++++++++++++++++ La fecha de caducidad de la autorizaci\u00F3n es "+sFechaCadAutAdm);
			}	
			
			if (myLog.isDebugEnabled())
			{
				myLog.debug("++++++++++++++++++++++ La fecha prevista de renovaci\u00F3n de la autorizaci\u00F3n es "+sFechaPrevRenoAutAdm);
			}	
				
			fFechaCadAutAdm = new Fecha(sFechaCadAutAdm);
			if (sFechaPrevRenoAutAdm!=null) fFechaPrevRenoAutAdm= new Fecha(sFechaPrevRenoAutAdm);
			/** Recuperar tablón de valores */
			InterfaceTV interTV = m_iip.getInterfaceTV();		
			String sDiasFinVige = interTV.getValor("DIES_FI_VIGE_AUT");
			
			// If the values table has no DIES_FI_VIGE_AUT, 7 days are used. A value that is not an
			// integer makes Integer.parseInt throw further down, which ends in the catch block as
			// ERDEM0002.
			sDiasFinVige = (sDiasFinVige!=null?sDiasFinVige:"7");
			if (myLog.isDebugEnabled())
			{
				myLog.debug("++++++++++++++++++++++++ El par\u00E1metro DIES_FI_VIGE_AUT es "+sDiasFinVige);
			}
			
			/** Si la fecha real de renovación de la demanda es mayor o igual que la de caducidad de la autorización*/
			if (fFechaRealRen.comparaFechas(fFechaCadAutAdm)>=0)
			{
				if (myLog.isDebugEnabled())
				{
					myLog.debug("++++++++++++++++++++++ La fecha real de reno es mayor o igual que la de caducidad de la autorizaci\u00F3n");
				}	
				
				
				/**PRIMER PASO: COMPROBAMOS QUE LA FECHA HOY ES MENOR O IGUAL QUE LA FECHA DE FIN DE VIGENCIA*/
				if (ffechahoy.comparaFechas(fFechaCadAutAdm)<=0)
				{
					if (myLog.isDebugEnabled())
					{
						myLog.debug("++++++++++++++++++++++ La fecha proceso es menor o igual a la fecha caducidad de la autorizaci\u00F3n");
					}	
					
					
					/** Aviso IRDEM0103: la vigencia de la autorización del demandante finaliza */
					if (myLog.isDebugEnabled())
					{
						myLog.debug("++++++++++++++++++++++ LA VIGENCIA DE LA AUTORIZACI\u00D3N ADMINISTRATIVA DEL DEMANDANTE {0} CON IDENTIFICADOR {1} FINALIZA EL {2}");
					}
					
					// The values are added in the order name, identifier, expiry date, to fill
					// placeholders {0}, {1} and {2} of IRDEM0103.
					valores = new ArrayList();
					valores.add(nombre);
					valores.add(identificador);
					valores.add(sFechaCadAutAdm);
					oInfoInformativo.addError("IRDEM0103",valores);
					
					/**SEGUNDO PASO: COMPROBAREMOS QUE LA FECHA PREVISTA DE RENOVACION DE AUTORIZACION ADMINISTRATIVA ES NULA*/
					if((sFechaPrevRenoAutAdm==null)||(sFechaPrevRenoAutAdm.equals("")))
					{						
						
						// The expiry date is compared only after sDiasFinVige days are added. For
						// example, with expiry on the 10th and the default of 7, IRDEM0104 is
						// added only when the real renewal date is exactly the 17th.
						fFechaCadAutAdm.sumaDias(Integer.parseInt(sDiasFinVige));
						
						/**FECHA REAL DE RENOVACION DE LA DEMANDA ES IGUAL A SUMA FECHA FIN DE VIGENCIA MAS DIAS VIGENCIA*/					
						if ( (fFechaRealRen.comparaFechas(fFechaCadAutAdm)==0) )
						{							
							if (myLog.isDebugEnabled())
							{
								myLog.debug("++++++++++++++++++++++ La fecha prevista reno autorizaci\u00F3n es nula y la fecha de renovaci\u00F3n es igual a la de caducidad mas el p\u00E1rametro dias vigencia");
							}	
							
							if (myLog.isDebugEnabled())
							{
								myLog.debug("++++++++++++++++++++++ ESTE DEMANDANTE DEBER\u00C1 APORTAR SU AUTORIZACI\u00D3N "+
										"EN VIGOR, COMO M\u00C1XIMO EL D\u00CDA DE LA PR\u00D3XIMA RENOVACI\u00D3N. "+
										"EN CASO DE NO HACERLO NO PODR\u00C1 RENOVAR SU DEMANDA Y PASAR\u00C1 A SITUACI\u00D3N ADMINISTRATIVA DE BAJA");
							}	
							/** No entra en la validación porque la fecha de renovación es igual a la de caducidad más días vigencia
							 * del parametro*/
							valores = new ArrayList();
							// IRDEM0104 takes only the identifier as its single value.
							valores.add(identificador);
							oInfoInformativo.addError("IRDEM0104",valores);
						}				
					} /**FECHA PREVISTA RENOVACION == NULL */	
				}
				
				
				/**PRIMER PASO: COMPROBAMOS QUE LA FECHA HOY ES MAYOR QUE LA FECHA DE FIN DE VIGENCIA*/
				else
				{
					if (myLog.isDebugEnabled())
					{
						myLog.debug("++++++++++++++++++++++ La fecha proceso es mayor o igual a la fecha caducidad de la autorizaci\u00F3n");
					}	
					
					// IRDEM0105 is added when today is already past the expiry date, and it uses
					// the same three values in the same order as IRDEM0103.
					valores = new ArrayList();
					valores.add(nombre);
					valores.add(identificador);
					valores.add(sFechaCadAutAdm);
					oInfoInformativo.addError("IRDEM0105",valores);
					
					// The grace-day check here runs whether or not a planned renewal date exists.
					// The planned renewal date is looked at only when the date plus grace days
					// does not match.
					fFechaCadAutAdm.sumaDias(Integer.parseInt(sDiasFinVige));
					if ( (fFechaRealRen.comparaFechas(fFechaCadAutAdm)==0))
					{
						if (myLog.isDebugEnabled())
						{
							myLog.debug("++++++++++++++++++++++ La fecha prevista reno autorizaci\u00F3n es nula y la fecha de renovaci\u00F3n es igual a la de caducidad mas el p\u00E1rametro dias vigencia");
						}	
						if (myLog.isDebugEnabled())
						{
							myLog.debug("++++++++++++++++++++++ ESTE DEMANDANTE DEBER\u00C1 APORTAR SU AUTORIZACI\u00D3N "+
								"EN VIGOR, COMO M\u00C1XIMO EL D\u00CDA DE LA PR\u00D3XIMA RENOVACI\u00D3N. "+
								"EN CASO DE NO HACERLO NO PODR\u00C1 RENOVAR SU DEMANDA Y PASAR\u00C1 A SITUACI\u00D3N ADMINISTRATIVA DE BAJA");
						}					
						/** No entra en la validación porque la fecha de renovación es igual a la de caducidad más días vigencia
						 * del parametro*/
						valores = new ArrayList();
						valores.add(identificador);
						oInfoInformativo.addError("IRDEM0104",valores);
					}
					else if(sFechaPrevRenoAutAdm!=null && !sFechaPrevRenoAutAdm.equals(""))
					{
							
						// This is reached only when the past-expiry branch's grace-day match
						// failed. In that case IRDEM0104 depends on the real renewal date
						// equalling the planned renewal date.
						if ( (fFechaRealRen.comparaFechas(fFechaPrevRenoAutAdm)==0) )
						{
							if (myLog.isDebugEnabled())
							{
								myLog.debug("++++++++++++++++++++++ La fecha prevista reno autorizaci\u00F3n o " +
										"la fecha de caducidad mas el p\u00E1rametro dias vigencia es igual a la fecha de renovaci\u00F3n");
							}	
							
							if (myLog.isDebugEnabled())
							{
								myLog.debug("++++++++++++++++++++++ LA VIGENCIA DE LA AUTORIZACI\u00D3N ADMINISTRATIVA DEL DEMANDANTE {0} CON IDENTIFICADOR {1} FINALIZ\u00D3 EL {2}");
							}	
							
							valores = new ArrayList();
							valores.add(identificador);
							oInfoInformativo.addError("IRDEM0104",valores);
						}					
					}
				}				
			}/**SI FECHA REAL RENO >= FECHA FIN VIGENCIA*/
			
		}
		catch(Exception e)
		{
			myLog.error("compruebaMensajesInformativos(InterfaceInfoProceso m_iip,InfoDem oInfoDem, InfoPfs oInfoPfs,String fechaRealRen, " +
					"Fecha fFechaSistema) ", e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}		
	}
	
	
	
	
	
	
	
	
	/**
	 * Valida la reactivación de una demanda de un extranjero no comunitario
	 * @param m_isu
	 * @param m_iip
	 * @param oInfoDem
	 */
	public boolean validarReactivacionExtranjeros(InterfaceSesionUsuario m_isu,
										InterfaceInfoProceso m_iip, InfoDem oInfoDem)
	{
		// Starts as true, so the method returns true when the status change is not S to A, when
		// there is no authorization type, and also after an exception recorded as ERDEM0002.
		boolean bRetorno = true;
		

		try 
		{			
			/** Solo se valida cuando la situación activa de la demanda es suspenso ('S')
			 * y la situación a la que cambia es alta ('A')
			 * */
			if (((String)oInfoDem.get("CAM_DEM_COD_SIT_ACT")).equals("S") &&
				((String)oInfoDem.get("CAM_DEM_COD_SIT_ACT_NUE")).equals("A"))
			{
				if (myLog.isDebugEnabled())
				{
					myLog.debug("+++++++++++++++++ Validaci\u00F3n extranjeros no comunitarios");
				}	
						
				// The full person record is fetched by document type, number and letter from
				// oInfoDem, because the authorization fields are read from that record and not
				// from the demand.
				EJBFachadaPersonaFisica fachada = FactoriaPersonaFisica.getFachadaPfs();
				
				/**RECUPERA LA PERSONA FISICA COMPLETA */
				InfoPfs oInfoPfsCompleta=fachada.consultaPersonaFisicaCompleta(m_isu,(String)oInfoDem.get("CAM_PFS_TIP_DOC"),
										(String)oInfoDem.get("CAM_PFS_NUM_DOC"),(String)oInfoDem.get("CAM_PFS_LET_DOC"));
				
				/**Si esta vacío la autorización administrativa damos el alta sin más vuelta */
				if ((oInfoPfsCompleta.get("CAM_PFS_TIP_AUT_ADM")!=null)&&
									!((String)oInfoPfsCompleta.get("CAM_PFS_TIP_AUT_ADM")).equals(""))
				{
					String sFechaCadAutAdm = (String)oInfoPfsCompleta.get("CAM_PFS_FEC_CAD_AUT_ADM");
					String sFechaPrevRenoAutAdm = (String)oInfoPfsCompleta.get("CAM_PFS_FEC_PRE_REN_AUT_ADM");
					
					Fecha fFechaCadAutAdm = new Fecha(sFechaCadAutAdm);
					
					// The system date is set to midnight so that only the day is compared. No
					// grace days are added in this method. For example, expiry on the 1st and
					// today the 2nd with no planned renewal date fails the check.
					Fecha fSistema = new Fecha();
					fSistema.ponerHoraMinutoSegundo(0,0,0);
					
					if (myLog.isDebugEnabled())
					{
						myLog.debug("+++++++++++ La fecha de fin de vigencia es "+sFechaCadAutAdm);
						myLog.debug("+++++++++++ La fecha de sistema es "+fSistema);
						myLog.debug("+++++++++++ La fecha prevista de renovaci\u00F3n es "+sFechaPrevRenoAutAdm);
					}
								
					/**Si la fecha de fin de vigencia es menor que la del sistema y la fecha prevista de renovación es
					 *nula la validación no se supera
					*/
					
					if (fFechaCadAutAdm.comparaFechas(fSistema)<0&&
						(sFechaPrevRenoAutAdm ==null||sFechaPrevRenoAutAdm.equals("")))
					{
						bRetorno = false;
					}					
				}				
				
				
			}
			
						
		}
		catch(Exception e)
		{
			myLog.error("validarReactivacionExtranjeros(InterfaceSesionUsuario m_isu, InterfaceInfoProceso m_iip,InfoDem oInfoDem) ", e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		
		
		return bRetorno;
	}			
	
	
	/**
	 * Valida la reactivación de una demanda de un extranjero no comunitario en un proceso automático
	 * @param m_isu
	 * @param m_iip
	 * @param oInfoDem
	 */
	public boolean validarReactivacionExtranjerosProcAut(InterfaceSesionUsuario m_isu,
										InterfaceInfoProceso m_iip, InfoDem oInfoDem)
	{
		// Unlike validarReactivacionExtranjeros, this method reads the authorization fields
		// directly from oInfoDem and adds grace days before comparing.
		boolean bRetorno = true;
		

		try 
		{			
			if (myLog.isDebugEnabled())
				myLog.debug("+++++++++++++++++ Reactivacion de la demanda: Validación extranjeros no comunitarios proceso automatico");
			
			
			if (myLog.isDebugEnabled())
				myLog.debug("+++++++++++++++++ La demanda es "+oInfoDem);
			
			/**SI EL DEMANDANTE NO TIENE AUTORIZACION ADMINISTRATIVA LA VALIDACION SE SUPERA*/
			String sTipoAuto = (String)oInfoDem.get("CAM_PFS_TIP_AUT_ADM");
			if (sTipoAuto !=null && !sTipoAuto.equals(""))
			{
				String sFechaCadAutAdm = (String)oInfoDem.get("CAM_PFS_FEC_CAD_AUT_ADM");
				String sFechaPrevRenoAutAdm = (String)oInfoDem.get("CAM_PFS_FEC_PRE_REN_AUT_ADM");
				
				Fecha fFechaCadAutAdm = new Fecha(sFechaCadAutAdm);
				InterfaceTV interTV = m_iip.getInterfaceTV();		
				/**sumar los dias de vigencia al campo CAM_PFS_FEC_CAD_AUT_ADM para saber si es menor que
				 * la fecha sistema*/
				String sDiasFinVige = interTV.getValor("DIES_FI_VIGE_AUT");
				
				// For example, expiry on the 1st plus the default 7 days gives the 8th. With no
				// planned renewal date, the check fails from the 9th onward and still passes on
				// the 8th.
				sDiasFinVige = (sDiasFinVige!=null?sDiasFinVige:"7");
				/** Vamos a incrementar el campo CAM_PFS_FEC_CAD_AUT_ADM con los días de vigencia*/
				fFechaCadAutAdm.sumaDias(Integer.parseInt(sDiasFinVige));
				
				
				Fecha fSistema = new Fecha();
				fSistema.ponerHoraMinutoSegundo(0,0,0);
				
				if (myLog.isDebugEnabled())
				{
					myLog.debug("+++++++++++ La fecha de fin de vigencia es "+sFechaCadAutAdm);
					myLog.debug("+++++++++++ La fecha de sistema es "+fSistema);
					myLog.debug("+++++++++++ La fecha prevista de renovaci\u00F3n es "+sFechaPrevRenoAutAdm);
				}
							
				/**Si la fecha de fin de vigencia es menor que la del sistema y la fecha prevista de renovación es
				 *nula la validación no se supera
				*/
				
				if (fFechaCadAutAdm.comparaFechas(fSistema)<0&&
					(sFechaPrevRenoAutAdm ==null||sFechaPrevRenoAutAdm.equals("")))
				{
					bRetorno = false;					
				}
				else
				{
					/** Con fecha prevista de renovación anterior a la fecha de fin de la suspensión
					 * la validación no se supera
					*/
					if (sFechaPrevRenoAutAdm!=null && !sFechaPrevRenoAutAdm.equals(""))
					{
				        
				        Fecha fFechaPrevRenoAutAdm = new Fecha(sFechaPrevRenoAutAdm);
				        // CAM_DEM_FEC_FIN_SUS is parsed only when a planned renewal date exists.
				        // Both dates are set to midnight so that a planned renewal on the same day
				        // as the suspension end passes.
				        Fecha dataFiSusp = new Fecha((String)oInfoDem.get("CAM_DEM_FEC_FIN_SUS"));
				        
				        fFechaPrevRenoAutAdm.ponerHoraMinutoSegundo(0,0,0);
				        dataFiSusp.ponerHoraMinutoSegundo(0,0,0);
				        
				        if (fFechaPrevRenoAutAdm.comparaFechas(dataFiSusp)<0)
				        {
				        	bRetorno = false;
				        }
					}					
				}				
			}
						
		}
		catch(Exception e)
		{
			myLog.error("validarReactivacionExtranjeros(InterfaceSesionUsuario m_isu, InterfaceInfoProceso m_iip,InfoDem oInfoDem) ", e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		
		
		return bRetorno;
	}			
	
	
	/**
	 * Indica si la fecha de inicio de cálculo alcanza la fecha de caducidad más los días de vigencia
	 * y, si la hay, la fecha prevista de renovación de la autorización administrativa
	 * @param sFechaInicioCalculo
	 * @param oInfoPfs
	 * @return true si se alcanzan ambas fechas
	 */						
	public boolean elinimarRenoDiscaOcupAutAdm(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu, InfoDem oInfoDem, 
			String sFechaInicioCalculo, InfoPfs oInfoPfs)
	{
		// Returns true only when the start date is on or after expiry plus grace days and, if a
		// planned renewal date exists, also on or after that date. On any exception it returns
		// false and records ERDEM0002.
		boolean bRetorno = false;
		
		if (myLog.isDebugEnabled())
			myLog.debug("+++++++++++++++++ elinimarRenoDiscaOcupAutAdm(InterfaceInfoProceso m_iip, InterfaceSesionUsuario m_isu," +
					"InfoDem oInfoDem, String sFechaInicioCalculo, InfoPfs oInfoPfs)");

		
		
		try 
		{
			/**Solo si el demandante tiene tipo de autorización administrativa*/
			if ((oInfoPfs.get("CAM_PFS_TIP_AUT_ADM")!=null)&&
					!((String)oInfoPfs.get("CAM_PFS_TIP_AUT_ADM")).equals(""))
			{
				
				String sFechaCadAutAdm = (String)oInfoPfs.get("CAM_PFS_FEC_CAD_AUT_ADM");
				Fecha fFechaCadAutAdm = new Fecha(sFechaCadAutAdm);
				/** Fecha prevista de renovación*/
				String sFechaPrevRenoAutAdm = (String)oInfoPfs.get("CAM_PFS_FEC_PRE_REN_AUT_ADM");
				
				if (myLog.isDebugEnabled())
					myLog.debug("+++++++++++++++++ sFechaInicioCalculo "+sFechaInicioCalculo);
				
				if (myLog.isDebugEnabled())
					myLog.debug("+++++++++++++++++ sFechaCadAutAdm "+sFechaCadAutAdm);	
				
				if (myLog.isDebugEnabled())
					myLog.debug("+++++++++++++++++ sFechaPrevRenoAutAdm "+sFechaPrevRenoAutAdm);	
				
				// In this method the grace days come from the user session, not from the values
				// table of m_iip, with the same default of 7.
				String sDiasFinVige = m_isu.getValor("DIES_FI_VIGE_AUT");
				
				sDiasFinVige = (sDiasFinVige!=null?sDiasFinVige:"7");
				/** Vamos a incrementar el campo CAM_PFS_FEC_CAD_AUT_ADM con los días de vigencia*/
				fFechaCadAutAdm.sumaDias(Integer.parseInt(sDiasFinVige));
				
				Fecha fFechaInicioCalculo = new Fecha(sFechaInicioCalculo);
				Fecha fFechaPrevRenoAutAdm = new Fecha(sFechaPrevRenoAutAdm);
			
				
				/**La fecha de inicio de cálculo es mayor o igual a la de caducidad más los días de vigencia */
				if (fFechaInicioCalculo.comparaFechas(fFechaCadAutAdm)>=0)
				{
					/** no hay fecha prevista de renovación*/
					if ((sFechaPrevRenoAutAdm==null)||(sFechaPrevRenoAutAdm.equals("")))
					{
						bRetorno = true;
					}
					else
					{
						/**Si tiene fecha prevista de renovación tenemos que compararla con la fecha de inicio de cálculo
						 * si la fecha de inicio de cálculo es mayor o igual a la fecha prevista de renovación ponemos a nulo*/
						if (fFechaInicioCalculo.comparaFechas(fFechaPrevRenoAutAdm)>=0)
						{
							bRetorno = true;
						}
					}
				}
				
			}
		}
		catch(Exception e)
		{
			myLog.error("elinimarRenoDiscaOcupAutAdm(InterfaceSesionUsuario m_isu,InfoDem oInfoDem, String sFechaInicioCalculo) ", e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");	
		}
		
		
		return bRetorno;
	}			
	
	
	
	
	
	
	
	
}

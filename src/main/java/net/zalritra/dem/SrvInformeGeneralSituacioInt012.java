/*
 * Builds and registers a general situation report for a person's demand record, then saves the
 * person data submitted on screen. The screen's person record is looked up first, and the demand
 * is found by its document type, number and letter. The demand's state, region and administrative
 * situation are checked, and only if every check passes is a large map assembled. It holds
 * personal data, the chosen address, registration intervals and the managing entity's address and
 * responsible person. That map is registered and a reception notice is sent, and the first
 * transaction commits only if both succeed. A second transaction then applies the person update,
 * and m_iip carries input, messages and output throughout.
 */
package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceAmbitoGeografico;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FachadaGestorCom;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Action handler for a single key. It keeps the process data, user session and EJB session context
 * it was built with and works on them for the whole request.
 */
public class SrvInformeGeneralSituacioInt012 implements InterfaceAcciones
{
	// Variable per a escriure els logs
	Logger      myLog = Logger.getLogger( this.getClass() );
	
	/**
	 * Carries the request in and the result out. Its first data map supplies the screen person
	 * records, its message maps collect errors and notices, and its data list is rebuilt with the
	 * output.
	 */
	InterfaceInfoProceso m_iip;
	/**
	 * User session, used for lookups of code descriptions, geographic areas and table elements,
	 * and for the user id.
	 */
	InterfaceSesionUsuario m_isu;
	/**
	 * Only passed on to the inscription period calculation.
	 */
	SessionContext m_sc;
	
	
	public SrvInformeGeneralSituacioInt012(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc)
	{
		m_iip = iip;
		m_isu = isu;
		m_sc = sc;
	}
	

	/**
	 *  
	 * Metode on s'implementa un punt d'entrada generic perquè traslladi el control
	 * al metode que implementa una funcionalitat.
	 * Obté la clau d'acció amb el mètode getClave() de InterfaceInfoProceso i 
	 * l'utilitza per a derivar el control.
	 * 
	 * @return InterfaceInfoProceso. m_iip amb els resultats de l'execució.
	 *    
	 */
	public InterfaceInfoProceso realizaAccion() 
	{
		// Any key other than the one tested returns m_iip unchanged, with no error added.
		String accion = m_iip.getClave();
		
		if (accion.equals("INFORME_GENERAL_SITUACIO_012"))
		{
			procesarInformeGeneralSituacio012(m_iip, m_isu);
		}
		
		return m_iip;
	}
	
	
	/**
	 * Mètode procesarInformeGeneralSituacio012
	 * 
	 * Mètode que tramita l'informe general de situació de la demanda de l'usuari
	 * i actualitza les dades de la persona física.
	 * 
	 * @param iip dades de pantalla.
	 * @param isu dades de l'usuari.
	 *  
	 */
	public void procesarInformeGeneralSituacio012(InterfaceInfoProceso iip, InterfaceSesionUsuario isu)
	{
		if ( myLog.isDebugEnabled() )
        {
            myLog.debug( "Entrant al metode procesarInformeGeneralSituacio012" );
        }
		
		//Transaccio
		UserTransaction ut = null;
		//Variables per modificar la sol·licitud
        HashMap hDadesPantalla = (HashMap)m_iip.getDatos( 0 );
    	// The person record from the screen, used only as the search key for consultaPfs. The
    	// stored record that comes back replaces infoPfs.
    	InfoPfs oInfoPfsPantalla = (InfoPfs)hDadesPantalla.get ("infoPfs");
    	
    	//Dades de notificació
    	InfoPfs infoPfsNueva = (InfoPfs)hDadesPantalla.get ("infoPfs");
    	// infoPfsNueva is the same object as oInfoPfsPantalla, since both read the "infoPfs"
    	// entry. Together with infoPfsAnterior it forms the new/old pair for modificaPfs in the
    	// second transaction.
    	InfoPfs infoPfsAnterior = (InfoPfs)hDadesPantalla.get ("infoPfsAnterior");
    	
        // Stays null until the facade is obtained, so the first finally block removes a session
        // bean only if one was created.
        EJBFachadaDemanda ejbFachadaDem = null;
        // Both start as empty objects so the finally block always has something to return. If a
        // lookup fails, the screen receives these empty records.
        InfoDem infoDem = new InfoDem();
        InfoPfs infoPfs = new InfoPfs();
        // Errors added here land in the object m_iip returned. The isEmpty test before the demand
        // lookup relies on that object to skip all later steps once any error exists.
        InfoError oInfoError = m_iip.getMapaMsgErrores();
        
        m_iip.getMapaMsgInformativos();
		
		try
		{
			// The first transaction covers registering the certificate and sending the notice. It
			// is committed only on full success and otherwise rolled back in the finally block.
			ut = FactoriaConexiones.getUserTransaction();
			ut.begin();
		    
			try{
				ConsultasPfs lconsultasPfs  = new ConsultasPfs();
				
				// Overwrites the empty infoPfs with the stored record. The document fields, names,
				// language and addresses are all read from this returned record, not from the
				// screen copy.
				infoPfs = lconsultasPfs.consultaPfs (m_iip, m_isu, oInfoPfsPantalla);
				
				m_iip.getProceso();
	    		
			}catch(Exception e){
				if ( myLog.isDebugEnabled() ){
					myLog.error( e + "procesarInformeGeneralSituacio012(). " +
						"Errors durant la consulta de les dades de la persona física." +
		                "\nm_iip.getDatos(0):" + m_iip.getDatos(0)); 
				}
				// A failed person lookup adds ERDEM0002. That makes oInfoError non-empty, so the
				// demand lookup below is skipped.
				oInfoError.addError( "ERDEM0002");
			}
			
			// Guards against an inactive transaction. If begin had failed, control would already
			// be in the outer catch.
			if (transaccionActiva( ut )){
				try{	
				
					if (oInfoError.isEmpty())
			        {
						ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
						
						// The document type, number and letter together identify the demand passed
						// to consultarLocal.
						String szTipoDocumento = (String)infoPfs.get ("CAM_PFS_TIP_DOC");
			            String szNumeroDocumento = (String)infoPfs.get ("CAM_PFS_NUM_DOC");
			            String szLetraDocumento = (String)infoPfs.get ("CAM_PFS_LET_DOC");
			            
			            try{
							infoDem = ejbFachadaDem.consultarLocal (szTipoDocumento, szNumeroDocumento, 
									szLetraDocumento, m_isu, m_iip.getModulo(), m_iip.getProceso() );
			                      
			                      // A missing demand falls to the else branch and gets ERDEM0081,
			                      // the same code used for the blocked states T, O and H.
			                      if (infoDem.getExiste())
			                      {
			                    	  // La demanda existeix (SICAS)
			                          String estadoDemandaLocal = (String) infoDem.get("CAM_DEM_EST_DEM");
			                          //Control errores Inscripción
			                             
			                          if ( (estadoDemandaLocal.equals("T")) || 
				                              (estadoDemandaLocal.equals("O")) || 
			                                  (estadoDemandaLocal.equals("H")))
			                          {
			                        	  	 
			                              // No certificate is built for these three states; the
			                              // transaction is simply rolled back in finally.
			                              oInfoError.addError( "ERDEM0081"); 
			                          }
			                          else if (estadoDemandaLocal.equals("N")){
			                        	// La demanda existeix, no és de CA
			                        	  oInfoError.addError( "ERDEM0078");
			                          }
			                          else{
			                          
				                         // Read before the region check, this value is tested
				                         // against "B" below and later copied to SIT_ADM_COD.
				                         String codSitAdmLocal = (String) infoDem.get ("CAM_DEM_COD_SIT_ACT");
				                         //Se comprueba la ComAutonoma de la Demanda, para ver si coincide con l'esCA para integrado
				                         boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA (infoDem, m_isu);
				                         
					                  	// When the demand is not registered in the session's
					                  	// region, no error is added and nothing is registered. The
					                  	// finally block then rolls back, and only the person
					                  	// update runs.
					                  	if (esDemInscCA){                		
					                  		
							                	/*
							           		     * Comprovar si la demanda està de baixa, s'ha de treure un error i no enviar el notificar.
							           		     * Situacio baixa:  CAM_DEM_COD_SIT_ACT Activa=A      Baixa=B
							           		    */
						               		 	if(codSitAdmLocal.equals("B")){
						               		 		oInfoError.addError("ERDEM0436");
						               		 		
					               		 		}
										               		else{

										               			// Any exception from here to the notification, such
										               			// as a bad language code, a missing interval or a
										               			// failed lookup, is caught below as ERROR GENERAL
										               			// DATOS. In that case the transaction is not
										               			// committed.
										               			try{
										                    		FachadaGestorCom fachadaGestorCom = new FachadaGestorCom (m_isu);
										                    		GestorComunicaciones gestorComunicaciones = new GestorComunicaciones();
										                    		// This single map is passed both to
										                    		// altaCertificadoIntegrado and to
										                    		// notificarRecepcion, so every key put here reaches
										                    		// both calls.
										                    		HashMap datos = new HashMap();
										                    		datos.put ("CAM_DEM_ID_ENT_GES_IA", infoDem.get("CAM_DEM_ID_ENT_GES_IA"));
										                    		datos.put ("CAM_PFS_COD", infoPfs.get("CAM_PFS_COD"));
										                    		// Both keys get the same fixed code.
										                    		datos.put ("GCC_TIP_MED_CON", "319");
										                    		datos.put ("GCC_ID", "319");
										        		        	datos.put ("AUD_USR_ID", m_isu.getIdUsuario());
										        		        	// The person code is stored twice, under CAM_PFS_COD
										        		        	// and PER_COD.
										        		        	datos.put ("PER_COD", infoPfs.get("CAM_PFS_COD"));
										        		        	String idi_com = (String) infoPfs.get ("CAM_PFS_IDI_COM");
										        		        	
										        		        	// The person's communication language is used when
										        		        	// present, otherwise the system property. Each new
										        		        	// Integer(idi_com) below throws
										        		        	// NumberFormatException if the resulting value is
										        		        	// null or not numeric, and that is caught as a
										        		        	// general error.
										        		        	if (idi_com == null)
										        		        		idi_com = System.getProperty("sicas.idioma.codigoOmision");
										        		        	
										        		        	// A separate process object with module DEM is built
										        		        	// just for the period calculation, so its messages
										        		        	// do not mix with m_iip's.
										        		        	InfoProceso ip = new InfoProceso("DEM", null, "", null, m_isu);
		   		           	                                    UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem ();
		   		           	                                    // Calculates the registration periods for this
		   		           	                                    // document from a fixed early start date up to
		   		           	                                    // today. The result map supplies the "intervalos"
		   		           	                                    // list and the "calculo" value stored as DIAS_INS.
		   		           	                                    HashMap hResult = oUtilesServidorDem.obtenerPeriodoInscripcionDem (ip,
									   		       		       												m_isu,
									   		       		       												m_sc,
										   		       		       											(String) infoPfs.get ("CAM_PFS_TIP_DOC"),
									   		       		       												(String) infoPfs.get ("CAM_PFS_NUM_DOC"),
									   		       		       												(String) infoPfs.get ("CAM_PFS_LET_DOC"),
									   		       		       												new Fecha ("01011901"),
									   		       		       												new Fecha ());
										   		       		       			
										   		       		       			// Each element is a map holding the TXT_FEC_INI_INT
										   		       		       			// and TXT_FEC_FIN_INT date strings. The code reads
										   		       		       			// the first and last elements as the overall span.
										   		       		       			ArrayList intervalos = (ArrayList) hResult.get ("intervalos");
										   		       		       			
										        	                 		// The request date is today's date in short form.
										        	                 		datos.put ("FEC_SOLI", new Fecha().getFechaCorta());
										        		        			datos .put ("PER_NOM", infoPfs.get("CAM_PFS_NOM"));
										        		        			datos .put ("PER_APE_1", infoPfs.get("CAM_PFS_APE_1"));
										        		        			datos .put ("PER_APE_2", infoPfs.get("CAM_PFS_APE_2"));
										        		        			datos .put ("CCAA_PER_IDI_COM", idi_com);
										        		        			// Adds the DIR_* keys for either the notification or
										        		        			// the residence address; see montarDireccion for how
										        		        			// it chooses.
										        		        			montarDireccion (datos, infoPfs, idi_com);
										        		        			// Each document field is stored under both a PER_
										        		        			// key and a CAM_PFS_ key, so either name finds it.
										        		        			datos.put("PER_TIP_DOC", (infoPfs.get("CAM_PFS_TIP_DOC")));
										                        			datos.put("CAM_PFS_TIP_DOC", (infoPfs.get("CAM_PFS_TIP_DOC")));
										                        			datos.put("PER_NUM_DOC", (infoPfs.get("CAM_PFS_NUM_DOC")));
										                        			datos.put("CAM_PFS_NUM_DOC", (infoPfs.get("CAM_PFS_NUM_DOC")));
										                        			datos.put("PER_LET_DOC", (infoPfs.get("CAM_PFS_LET_DOC")));
										                        			datos.put("CAM_PFS_LET_DOC", (infoPfs.get("CAM_PFS_LET_DOC")));                        			
										                        			
										                        			datos.put("SIT_ADM_COD", infoDem.get("CAM_DEM_COD_SIT_ACT"));
										                        			// getDesCod turns the code into its description from
										                        			// the named code table, in the communication
										                        			// language.
										                        			datos.put("SIT_ADM_COD_DESC", m_isu.getDesCod( "TCOSITDE",
										                    																		(String) infoDem.get("CAM_DEM_COD_SIT_ACT"),
										                    																		 new Integer (idi_com)));                        			
										                        			datos.put("CAU_COD", infoDem.get("CAM_DEM_CAU_SIT_ACT"));
										                        			datos.put("CAU_COD_DESC", m_isu.getDesCod( "CAUSITDE",
										                    																		(String) infoDem.get("CAM_DEM_CAU_SIT_ACT"),
										                    																		 new Integer (idi_com)));
										                        			
										                        			// The start date of the current situation cause is
										                        			// reformatted to short form.
										                        			datos.put("DEM_FEC_CAU_SIT_ADM_DESC", 
										                    									new Fecha((String) infoDem.get("CAM_DEM_FEC_INI_CAU_SAD")).getFechaCorta());
										                        			// The benefits-recipient test is stored as "S" or
										                        			// "N".
										                        			datos.put("IND_PRE", infoDem.esPerceptorPrestaciones ()?"S":"N");
										                        			
										                			    datos.put ("DIAS_INS", hResult.get ("calculo"));
										                			    // These take the first and last entries of the list.
										                			    // An empty or missing list throws here; the catch
										                			    // below logs it and adds an error, so no certificate
										                			    // is issued and the transaction is rolled back.
										                			    datos.put ("FEC_INI_INT_DESC",new Fecha((String)((HashMap)intervalos.get (0)).get ("TXT_FEC_INI_INT")).getFechaCorta ());
										                			    // Uses the last index, so with a single interval the
										                			    // start and end both come from the same entry.
										                			    datos.put ("FEC_FIN_INT_DESC",new Fecha((String)((HashMap)intervalos.get (intervalos.size() - 1)).get ("TXT_FEC_FIN_INT")).getFechaCorta ());
										                			   
										                			    String szIdEntidadGestoraInscripcion = (String) infoDem.get("CAM_DEM_ID_ENT_GES_IA");                   			
										                			    // The address comes from the entity that manages the
										                			    // demand, found by its id, not from the person's own
										                			    // address.
										                			    HashMap hDirEntGest = new Entidades().obtenerDireccionEG (szIdEntidadGestoraInscripcion);
										        		
										                			    // The entity's municipality code feeds both
										                			    // MUN_COD_ENTI_GEST_DESC and MUN_COD_DESC, so the
										                			    // two keys hold the same description.
										                			    String sMunEnt = ( String ) hDirEntGest.get( "CAM_SEG_ETG_MUN_COD" );
										                			    datos.put ("MUN_COD_ENTI_GEST_DESC", m_isu.getDesCod( "TDPMUNIC",
				                    																								   sMunEnt,
				                    																								   new Integer (idi_com)));
										                			    datos.put ("MUN_COD", hDirEntGest.get("CAM_SEG_ETG_MUN_COD"));
										                			    datos.put ("MUN_COD_DESC", m_isu.getDesCod( "TDPMUNIC",
				                    																								   sMunEnt,
				                    																								   new Integer (idi_com)));
					                        											                			    
										                			    datos.put ("CPS_COD", hDirEntGest.get("CAM_SEG_ETG_CPS_COD"));
										                			    datos.put ("VIA_COD", hDirEntGest.get("CAM_SEG_ETG_VIA_COD"));
										                			    datos.put ("VIA_COD_DESC", m_isu.getDesCod( "TDGTPVIA",
				                    																								   (String) hDirEntGest.get("CAM_SEG_ETG_VIA_COD"),
				                    																								   new Integer (idi_com)));
										                			    datos.put ("DIR_NOM_VIA", hDirEntGest.get("CAM_SEG_ETG_DIR_NOM_VIA"));
										                			    datos.put ("DIR_NUM_VIA", hDirEntGest.get("CAM_SEG_ETG_DIR_NUM_VIA"));
										                			    datos.put ("BIS_DUP_COD", hDirEntGest.get("CAM_SEG_ETG_BIS_DUP_COD"));
										                			    datos.put ("BIS_DUP_COD_DESC", m_isu.getDesCod( "TAGBISDU",
		                    																								   (String) hDirEntGest.get("CAM_SEG_ETG_BIS_DUP_COD"),
		                    																								   new Integer (idi_com)));
										                			    datos.put ("DIR_ESC", hDirEntGest.get("CAM_SEG_ETG_DIR_ESC"));
										                			    datos.put ("DIR_PIS", hDirEntGest.get("CAM_SEG_ETG_DIR_PIS"));
	                        			    							    datos.put ("DIR_LET_NUM_PUE", hDirEntGest.get("CAM_SEG_ETG_DIR_LET_NUM_PUE"));
										                			    datos.put ("LOC_COD", hDirEntGest.get("CAM_SEG_ETG_LOC_COD"));
										                			    datos.put ("LOC_COD_DESC", m_isu.getDesCod( "SLOCALTC",
		                    																								   (String) hDirEntGest.get("CAM_SEG_ETG_LOC_COD"),
		                    																								   new Integer (idi_com)));
	                        									    	// A second Entidades lookup for the same entity id,
	                        									    	// used only for its commercial name.
	                        									    	datos.put ("ETG_NOM_COM", new Entidades().getInfoEntidad(szIdEntidadGestoraInscripcion).get("CAM_SEG_ETG_NOM_COM"));
										                			    datos.put ("PRO_COD", hDirEntGest.get("CAM_SEG_ETG_PRO_COD"));
										                			    datos.put ("PRO_COD_DESC", m_isu.getDesCod( "TCGPROVI",
		                    																								   (String) hDirEntGest.get("CAM_SEG_ETG_PRO_COD"),
		                    																								   new Integer (idi_com)));
										                			    // Three lookups on the same table fetch one column
										                			    // each: first name, first surname and second
										                			    // surname. Each result is read using the entity id
										                			    // as the key.
										                			    HashMap respEG =  (HashMap)m_isu.getElementos("API_ENTI_GEST_RESP_INT","ETG_ID","EGR_NOM","ETG_ID="+szIdEntidadGestoraInscripcion, null);
										                			    datos.put ("EGR_NOM", respEG.get(szIdEntidadGestoraInscripcion));
										                			    
										                			    respEG =  (HashMap)m_isu.getElementos("API_ENTI_GEST_RESP_INT","ETG_ID","EGR_APE_1","ETG_ID="+szIdEntidadGestoraInscripcion, null);
		                        											    datos.put ("EGR_APE_1", respEG.get(szIdEntidadGestoraInscripcion));
		                        									    
		                        											    respEG =  (HashMap)m_isu.getElementos("API_ENTI_GEST_RESP_INT","ETG_ID","EGR_APE_2","ETG_ID="+szIdEntidadGestoraInscripcion, null);
		                        											    datos.put ("EGR_APE_2", respEG.get(szIdEntidadGestoraInscripcion));
										                			    
		                        											    // Com a molt els 40 darrers intervals, del més recent al més antic
		                        											    ArrayList aInsc = new ArrayList ();
										                			    // Walks indices size-1 down to max(size-40, 0), in
										                			    // reverse list order. With 55 intervals it emits
										                			    // indices 54 down to 15 (40 entries), and indices 0
										                			    // to 14 are left out. An empty list emits nothing.
										                			    for (int j = intervalos.size (); j > ((intervalos.size() > 40) ? intervalos.size() - 40 : 0); j--)
										                			    {
										                			    	HashMap hInsc = new HashMap ();
										                			    	hInsc.put ("FEC_INI_INT_DESC", new Fecha((String)((HashMap)intervalos.get (j - 1)).get ("TXT_FEC_INI_INT")).getFechaCorta ());
										                			    	hInsc.put ("FEC_FIN_INT_DESC", new Fecha((String)((HashMap)intervalos.get (j - 1)).get ("TXT_FEC_FIN_INT")).getFechaCorta ());
										                			    	aInsc.add (hInsc);
										                			    }
										                			    
										                			    // The list holds one map per interval, each with
										                			    // short start and end dates, newest first.
										                			    datos.put ("fechas_inscripcion", aInsc);
										        		        		//Conecto y hago el notificar
										        		        		if (ejbFachadaDem.altaCertificadoIntegrado (datos, m_isu))
										        		        			{
										        		        				// The notice is sent only after
										        		        				// altaCertificadoIntegrado returns true. If it
										        		        				// returns false, nothing is sent and the finally
										        		        				// block rolls the registration back.
										        		        				String szResultat = fachadaGestorCom.notificarRecepcion (gestorComunicaciones, datos, "S");						    		        		
										        		        			
										        		        				if (transaccionActiva( ut ))
										        		        				{
										        		        					// Commits only when the notification returns a
										        		        					// non-empty result. A null or empty result leaves
										        		        					// the transaction active, so the finally block
										        		        					// undoes the registration.
										        		        					if (szResultat != null && !szResultat.equals (""))
										        		        					{
										        		        						ut.commit ();
										        		        					}
										        		        				}
										                		
										        		        			}
										           		}catch (Exception e){
										        				myLog.error( e + "procesarInformeGeneralSituacio012()." +
												                           " Errors durant el registre de la sol·licitud d'emisió" +
												                           " de l'informe general de situació de la demanda." +
												        		        	"\nm_iip.getDatos(0):" + m_iip.getDatos(0)); 
										        			// This failure is logged whatever the log level,
										        			// unlike the lookup failures around it.
										        			oInfoError.addError("ERROR GENERAL DATOS");
										        		}
										                
							           		}
					                  	}// fi esCA
			                          }
			                      }
			                      else
			                      {
			                          // Same code as the blocked states.
			                          oInfoError.addError( "ERDEM0081");
			                      }
			            }catch(Exception e){
		                	if ( myLog.isDebugEnabled() ){
		        				myLog.error( e + "procesarInformeGeneralSituacio012(). " +
		        					"Errors durant la consulta de les dades de la demanda." +
		        	                "\nm_iip.getDatos(0):" + m_iip.getDatos(0)); 
		        			}
		                	// Covers failures of consultarLocal and of reading the demand fields,
		                	// for example a missing CAM_DEM_EST_DEM value.
		                	oInfoError.addError("ERROR GENERAL DATOS");
		                }             	
			      } //Fin del if de comprobar errores
				}catch(Exception e){
					if ( myLog.isDebugEnabled() ){
						myLog.error( e + "procesarInformeGeneralSituacio012(). " +
							"Errors durant la consulta de les dades de la demanda." +
			                "\nm_iip.getDatos(0):" + m_iip.getDatos(0)); 
					}
					// This error is added with an explicit key, unlike the single-argument calls
					// elsewhere.
					oInfoError.addError( "CAM_ERR", "ERDEM0002");
				}
			}

		}
		catch (Exception e)
		{
			// Reached when the transaction cannot be obtained or begun. Only a log entry is
			// written; no error is added.
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" +  m_iip.getClave(), e);
		}
		finally
		{
			//Quitamos de la pantalla los datos de pfs modificados
			//antes de rellenar el InfoProceso
	    	m_iip.getDatos ().clear ();
	    	
		//transferir a pantalla los datos de personas físicas y DEMANDAS obtenidos:
			HashMap hDatos = new HashMap ();
			
			// The output map pairs the stored person record with the demand, or the empty objects
			// created at the start if a lookup failed.
			hDatos.put ("infoPfs", infoPfs);
			
			hDatos.put ("infoDem", infoDem);
			
			
			m_iip.addDatos(hDatos);
			
			try	{
				// Releases the demand facade session bean. The two removal failures are logged at
				// debug level only.
				if (ejbFachadaDem != null)
					ejbFachadaDem.remove();	}
			catch (RemoteException e)
				{
					if ( myLog.isDebugEnabled() )
					{
						myLog.debug (this.getClass().getName() +"| " + e.getMessage() );
					}
				}
			catch (RemoveException e)
			{
					if ( myLog.isDebugEnabled() )
					{
						myLog.debug (this.getClass().getName() +"| " + e.getMessage() );
				}
			}
			
			// Rolls back every path where the commit did not run. This must finish before the
			// second begin, because JTA does not allow a new transaction to start while one is
			// still active on the thread.
			if (transaccionActiva( ut )){
				try{  
					ut.rollback ();
				}catch(Exception e){
					if ( myLog.isDebugEnabled() ){
						myLog.debug(this.getClass().getName() + "| " + e.getMessage()  );
					}
				}
			}
			
		}//fi finally
		
		// The person update runs whatever the outcome of the certificate step, including when
		// errors were added above.
		try
		{
			//	REALIZA TODAS LAS ACTUALIZACIONES NECESARIAS SOBRE LAS DIST. TABLAS A NIVEL LOCAL.
	    	ut.begin ();
	    	//tratamos el caso de operativa PFS centralizada
			try{
					// Collects the messages of the modification and the email confirmation on its
					// own; they are copied into m_iip afterwards.
					InfoProceso infoProceso = new InfoProceso("PFS", "MODIFICACION", "", "MODIFICACION", m_isu);
	
					(new MantenPfs()).modificaPfs (infoProceso, m_isu, infoPfsNueva, infoPfsAnterior);
					
					// tratamos el caso de Envio confirmacion E-mail
					(new MantenPfs()).confirmarEmailPfs (infoProceso, m_isu, infoPfsAnterior, infoPfsNueva);
					
					// Commits only if the update produced no errors; otherwise the finally block
					// rolls back.
					if (transaccionActiva( ut )){
						if (infoProceso != null && (infoProceso.getMapaMsgErrores() == null ||
								(infoProceso.getMapaMsgErrores() != null && infoProceso.getMapaMsgErrores().isEmpty()))){
							ut.commit();
						}
					}
					// Copies the update's errors, warnings and notices into m_iip, alongside any
					// messages from the certificate step.
					m_iip.getMapaMsgErrores().putAll(infoProceso.getMapaMsgErrores());
					m_iip.getMapaMsgAdvertencias().putAll(infoProceso.getMapaMsgAdvertencias());
					m_iip.getMapaMsgInformativos().putAll(infoProceso.getMapaMsgInformativos());
					
				}catch(Exception e){
					myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" +  m_iip.getClave(), e);
					// This error is added even when the certificate step succeeded and committed.
					oInfoError.addError("ERROR GENERAL DATOS");
				}    		
		} catch(Exception e) {
			// Reached mainly if ut is null or the second begin fails. Only a log entry is written.
			myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" +  m_iip.getClave(), e);
			

		} finally{
			// Para el formulario readonly tanto si está habilitada la confirmación email como si no
			HashMap hDatos = (HashMap) m_iip.getDatos ().get (0);
			// Replaces the returned person record with the one submitted from the screen. The
			// read-only form then shows the submitted values whether or not the update committed.
			hDatos.put ("infoPfs", infoPfsNueva);
	    			if (transaccionActiva( ut )){
	    				try{  
	    					// Undoes the person update when it was not committed because of errors
	    					// or an exception.
	    					ut.rollback ();
	    				}catch(Exception e){
	    					Logger myLog = Logger.getLogger(this.getClass().getName());
	    					if ( myLog.isDebugEnabled() ){
	    						myLog.debug(SrvInformeGeneralSituacioInt012.class.getName() + "| " + e.getMessage()  );
	    					}
	    				}
	    			}
			
	    }
	}
	
	 /**
	  * Fills the address keys of the report. It picks the notification address when its country is
	  * set and the address has not expired, otherwise the residence address. It then fills either
	  * structured fields or free-text lines depending on the country code. Exceptions from lookups
	  * or from parsing idi_com propagate to the caller's catch.
	  */
	 private void montarDireccion (HashMap datos, InfoPfs infoPfs, String idi_com) throws Exception 
	 {
		 // A null notification country sends control straight to the residence branch.
		 String not_pais = (String) infoPfs.get ("CAM_PFS_PAI_NOT");
		 String res_pais = (String) infoPfs.get ("CAM_PFS_PAI_RES");

		 // Domicili de notificació si existeix i no ha caducat; si no, el de residència
		 if ((not_pais != null) && ((infoPfs.get ( "CAM_PFS_FEC_CAD_DOM_NOT")==null) || ((new Fecha((String)infoPfs.get ( "CAM_PFS_FEC_CAD_DOM_NOT")).comparaFechas(new Fecha()) !=-1))))
		 {
			 
			 // DIR_TIP records which address was used: N for notification, R for residence.
			 datos.put("DIR_TIP", "N");
			 datos.put("DIR_PAI_COD", not_pais);
			 datos.put("DIR_PAI_COD_DESC",m_isu.getDesCod( "TBXCPAIS", not_pais, new Integer (idi_com)));

			 // Only country code 724 gets the structured street, municipality, province and island
			 // fields. Any other code, or a null one, gets the free-text lines.
			 if ("724".equals(not_pais)){
		
				 // When a PO box is present, only DIR_VIA_COD_DESC and DIR_PER_NOM_VIA are set,
				 // and none of the street or municipality keys.
				 if (infoPfs.get ( "CAM_PFS_AP_CORREOS") == null){
					 datos.put ("DIR_VIA_COD", infoPfs.get ("CAM_PFS_TIP_VIA_NOT"));
					 datos.put ("DIR_VIA_COD_DESC", m_isu.getDesCod( "TDGTPVIA",
							 (String) infoPfs.get ("CAM_PFS_TIP_VIA_NOT"),
							 new Integer (idi_com)));
					 
					 datos.put("DIR_PER_NOM_VIA", infoPfs.get ("CAM_PFS_NOM_VIA_NOT"));
					 datos.put("DIR_PER_NUM_VIA", infoPfs.get ("CAM_PFS_NUM_VIA_NOT"));
					 
					 datos.put("DIR_BIS_DUP_COD", infoPfs.get ("CAM_PFS_BIS_DUP_NOT"));
					 datos.put("DIR_BIS_DUP_COD_DESC", m_isu.getDesCod( "TAGBISDU",
							 (String) infoPfs.get ("CAM_PFS_BIS_DUP_NOT"),
							 new Integer (idi_com)));
					 
		        		datos.put("DIR_PER_ESC", infoPfs.get ("CAM_PFS_ESC_NOT"));
		        		datos.put("DIR_PER_PIS", infoPfs.get ("CAM_PFS_PIS_NOT"));
		        		
		        		datos.put("DIR_PER_LET_NUM_PUE", infoPfs.get ("CAM_PFS_LET_NUM_PUE_NOT"));
		        		
		        		// The municipality code is stored even when null, and its description is
		        		// then looked up with a null code.
		        		String codMunNot = (String) infoPfs.get("CAM_PFS_MUN_NOT");
		        		datos.put("DIR_MUN_COD", codMunNot);
		        		datos.put("DIR_MUN_COD_DESC", m_isu.getDesCod("TDPMUNIC", codMunNot, new Integer(idi_com)) );
		        		
		        		//Datos de provincia e isla.
		        		
		        		if (codMunNot != null)
		        		{
							InterfaceAmbitoGeografico oAmbGeog ;
							String codProNot;
							String codIslNot;
							
							// Province and island come from the geographic area of the
							// municipality, not from the person record.
							oAmbGeog = m_isu.getInfoAmbito(codMunNot, 3);
							
							codProNot = oAmbGeog.getCodProvincia();
						
							datos.put("DIR_PRO_COD", codProNot );                    
							
							datos.put("DIR_PRO_COD_DESC", m_isu.getDesCod("TCGPROVI",codProNot ,new Integer(idi_com)));
							
							codIslNot = oAmbGeog.getCodIsla();
							
							datos.put("DIR_ISL_COD", codIslNot );                    
							datos.put("DIR_ISL_COD_DESC", m_isu.getDesCod("TBLISLAS", codIslNot ,new Integer(idi_com)));
						}
						datos.put("DIR_CPS_COD", infoPfs.get ("CAM_PFS_CPS_NOT"));
		        		datos.put("DIR_CCAA_PER_LOC_COD", infoPfs.get ("CAM_PFS_LOC_NOT"));
		        		datos.put("DIR_CCAA_PER_LOC_COD_DESC", m_isu.getDesCod( "SLOCALTC",
		        				(String) infoPfs.get ("CAM_PFS_LOC_NOT"),
		        				new Integer (idi_com)));
	                         
		        		datos.put("DIR_CCAA_PER_ENT_COD", infoPfs.get ("CAM_PFS_ENT_SNG_NOT"));
		        		datos.put("DIR_CCAA_PER_ENT_COD_DESC", m_isu.getDesCod( "SENTISTC",
		        				(String) infoPfs.get ("CAM_PFS_ENT_SNG_NOT"),
		        				new Integer (idi_com)));
				 }else{

					 // A fixed label is used instead of a street type description.
					 datos.put ("DIR_VIA_COD_DESC", "Apartat de correus nº");
					 // The box number, postal code and municipality are joined with no separator.
					 // For example, box 12, postal code 46001 and municipality 250 give
					 // "1246001250".
					 String apdNot = infoPfs.get ("CAM_PFS_AP_CORREOS") + "" + infoPfs.get("CAM_PFS_CP_APD_NOT") + "" + infoPfs.get("CAM_PFS_MUN_APD_NOT");
					 datos.put ("DIR_PER_NOM_VIA", apdNot);
					
					
				 }   
			 } else{
				 // Non-structured notification address: two free-text lines and a postal code.
				 datos.put ("DIR_DOM_EXT_1", infoPfs.get ("CAM_PFS_DOM_NOT_EXT_1"));
				 datos.put ("DIR_DOM_EXT_2", infoPfs.get ("CAM_PFS_DOM_NOT_EXT_2"));
				 datos.put ("DIR_CPS_EXT_COD", infoPfs.get ("CAM_PFS_CPS_NOT_EXT"));
			 }
		 } else {

			 // The residence fallback also applies when the notification address has expired. If
			 // res_pais is null too, DIR_PAI_COD is null and the free-text residence lines are
			 // used.
			 datos.put("DIR_TIP", "R");
			 datos.put("DIR_PAI_COD", res_pais);
			 datos.put("DIR_PAI_COD_DESC",m_isu.getDesCod( "TBXCPAIS", res_pais, new Integer (idi_com)));
			 
			 // Same layout as the notification branch, except there is no PO box case.
			 if ("724".equals(res_pais)){
				 
				 datos.put ("DIR_VIA_COD", infoPfs.get ("CAM_PFS_TIP_VIA_RES"));
				 datos.put ("DIR_VIA_COD_DESC", m_isu.getDesCod( "TDGTPVIA",
						 (String) infoPfs.get ("CAM_PFS_TIP_VIA_RES"),
						 new Integer (idi_com)));
				 
				 datos.put("DIR_PER_NOM_VIA", infoPfs.get ("CAM_PFS_NOM_VIA_RES"));
				 datos.put("DIR_PER_NUM_VIA", infoPfs.get ("CAM_PFS_NUM_VIA_RES"));
				 
				 
				 datos.put("DIR_BIS_DUP_COD", infoPfs.get ("CAM_PFS_BIS_DUP_RES"));
				 datos.put("DIR_BIS_DUP_COD_DESC", m_isu.getDesCod( "TAGBISDU",
						 (String) infoPfs.get ("CAM_PFS_BIS_DUP_RES"),
						 new Integer (idi_com)));
				 
	      		datos.put("DIR_PER_ESC", infoPfs.get ("CAM_PFS_ESC_RES"));
	      		datos.put("DIR_PER_PIS", infoPfs.get ("CAM_PFS_PIS_RES"));
	      		datos.put("DIR_PER_LET_NUM_PUE", infoPfs.get ("CAM_PFS_LET_NUM_PUE_RES"));
	      		
	      		String codMunRes = (String) infoPfs.get("CAM_PFS_MUN_RES");
	      		datos.put("DIR_MUN_COD", codMunRes);
	      		datos.put("DIR_MUN_COD_DESC", m_isu.getDesCod("TDPMUNIC", codMunRes, new Integer(idi_com)));
	    		  
	    		  //Datos de provincia e isla.
	    		  if (codMunRes != null)
	    		  {
	    			  InterfaceAmbitoGeografico oAmbGeog ;
				 	  String codProRes;
				 	  String codIslRes;
					
				 	  oAmbGeog = m_isu.getInfoAmbito(codMunRes, 3);
				 	  
				 	  codProRes = oAmbGeog.getCodProvincia();
					
				 	  datos.put("DIR_PRO_COD", codProRes );                    
				 	  datos.put("DIR_PRO_COD_DESC", m_isu.getDesCod("TCGPROVI",codProRes ,new Integer(idi_com)));
					
				 	  codIslRes = oAmbGeog.getCodIsla();
					
				 	  datos.put("DIR_ISL_COD", codIslRes );                    
				 	  datos.put("DIR_ISL_COD_DESC", m_isu.getDesCod("TBLISLAS", codIslRes ,new Integer(idi_com)));
	    		  }
	    		  datos.put("DIR_CPS_COD", infoPfs.get ("CAM_PFS_CPS_RES"));
	      		datos.put("DIR_CCAA_PER_LOC_COD", infoPfs.get ("CAM_PFS_LOC_RES"));
	      		datos.put("DIR_CCAA_PER_LOC_COD_DESC", m_isu.getDesCod( "SLOCALTC", (String) infoPfs.get ("CAM_PFS_LOC_RES"), new Integer (idi_com)));
	      		datos.put("DIR_CCAA_PER_ENT_COD", infoPfs.get ("CAM_PFS_ENT_SNG_RES"));
	      		datos.put("DIR_CCAA_PER_ENT_COD_DESC", m_isu.getDesCod( "SENTISTC", (String) infoPfs.get ("CAM_PFS_ENT_SNG_RES"), new Integer (idi_com)));
			 } else {
				 // Non-structured residence address.
				 datos.put ("DIR_DOM_EXT_1", infoPfs.get ("CAM_PFS_DOM_RES_EXT_1")); 
				 datos.put ("DIR_DOM_EXT_2", infoPfs.get ("CAM_PFS_DOM_RES_EXT_2")); 
				 datos.put ("DIR_CPS_EXT_COD", infoPfs.get ("CAM_PFS_CPS_RES_EXT"));
			 }
		 }
	 }
	
	/**
	 * Tells whether the transaction can still be committed or rolled back. Null, no transaction,
	 * rolling back, rolled back, committing and committed count as inactive. Every other status
	 * counts as active, so STATUS_MARKED_ROLLBACK returns true and the finally blocks roll it
	 * back.
	 */
	private boolean transaccionActiva (UserTransaction ut)
	{
		try
		{
			// A null ut is treated as inactive, so the finally blocks work even when
			// getUserTransaction failed.
			if (ut == null)
				return false;
			
			int status = ut.getStatus();
			if (status == Status.STATUS_NO_TRANSACTION ||
				status == Status.STATUS_ROLLEDBACK ||
				status == Status.STATUS_ROLLING_BACK ||
				status == Status.STATUS_COMMITTED ||
				status == Status.STATUS_COMMITTING)
			
				return false;
			else
				return true;
		}
		catch(Exception excError)
		{
			Logger myLog = Logger.getLogger(this.getClass().getName());
			if ( myLog.isDebugEnabled() )
				myLog.debug(SrvInformeGeneralSituacioInt012.class.getName() + "| " + excError.getMessage()  );
			
			// If getStatus fails, the transaction is treated as inactive, so the caller neither
			// commits nor rolls back.
			return false;
		}
	}
	

}

/*
 * Runs a renewal of a demand record in response to an action chosen on screen, for process
 * requests whose key is MODIFICACION. realizaAccion routes to procesarModificacion, which calls
 * consultarDem to find the person and the demand (locally, then remotely). It then calls
 * renovacionAccion, which runs an ordered chain of eligibility checks and, if they pass, performs
 * the renewal. Last, prepararTransferenciaModificacion packages the outcome and picks the next
 * screen. The steps pass data through instance fields, and every error, warning and informative
 * code collects in the maps of the InterfaceInfoProceso given to the constructor, which is also
 * the value returned.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.candidato.FachadaCandidato;
import net.intermediacion.candidato.FactoriaCandidato;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Fields written by one step are read by later ones, so the private methods depend on the order in
 * which procesarModificacion calls them.
 */
public class SrvRenovacionAccion implements InterfaceAcciones {
	Logger myLog = Logger.getLogger(this.getClass());
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc;
	InterfaceTV interTV = null;
	/**
	 * fFechaSistema is today at midnight and serves every day-level comparison; fFechaHoraSistema
	 * keeps the time of construction and is stored as the real renewal timestamp.
	 */
	Fecha fFechaSistema = null;
	Fecha fFechaHoraSistema = null;
	/**
	 * Null until consultarDem fills it; renovacionAccion and its helpers read it without a null
	 * check.
	 */
	InfoDem oInfoDem = null;
	InfoPfs oInfoPfs = new InfoPfs();
	ArrayList aFechasProxRenoAux;
	/**
	 * Set by estaDentroPeriodo from the first projected renewal entry and later passed to
	 * realizarRenovacion; it stays empty when no entry exists.
	 */
	String fechaRenovacion = "";
	String fechaPrevProxRen = "";
	HashMap hProxRenovacion = new HashMap();
	HashMap hDatosConsulta = new HashMap();
	/**
	 * Screen input map, replaced in consultarDem and read again for CAM_DEM_SEL_ACC by
	 * esAccionCorrecta and by the renewal step.
	 */
	HashMap hDatosPantalla = new HashMap();
	boolean m_emitirDarde = false;
	boolean bOfertas = false;

	public SrvRenovacionAccion(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
		m_iip = _iip;
		m_isu = _isu;
		m_sc = _sc;

		interTV = m_iip.getInterfaceTV();
		try {
			fFechaSistema = new Fecha();
			// The clone is taken before truncation so the copy keeps the time of day; swapping
			// these two lines would leave both values at midnight.
			fFechaHoraSistema = (Fecha)fFechaSistema.clone();
			fFechaSistema.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
		} catch (Exception e) {
			if(myLog.isDebugEnabled()) {
				myLog.debug(e+"SrvRenovacionAccion(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc). Excepción.");
			}
			// Construction still completes with both dates null, and the ERDEM0002 recorded here
			// stays in the error map.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
	}

	public InterfaceInfoProceso realizaAccion() {
		try {
			// Only the MODIFICACION key does any work; any other key returns the process object
			// untouched, and a null key makes equals throw into the catch below.
			String accion = m_iip.getClave();

			if (accion.equals("MODIFICACION")) {
				return procesarModificacion();
			}

		} catch (Exception e) {
			if(myLog.isDebugEnabled()) {
				myLog.debug(e+"realizaAccion(). Excepción."
							+"\n m_iip.getClave():"+m_iip.getClave());
			}
		}
		// Reached for unknown keys or after an exception, where the only trace is a debug log
		// entry.
		return m_iip;
	}

	//Metodo que realiza la pre-renovacion por accion y consultas relacionadas con la demanda
	private boolean consultarDem() throws Exception {
		// Returns true only when the person lookup raised no error and comprobacionesErrores
		// accepts the demand found; false sends the user back to the screen.
		boolean bRetorno = true;

        EJBFachadaDemanda ejbFachadaDem = null;
        UtilesServidorDem utilServDem = new UtilesServidorDem();

        InfoError oInfoError = m_iip.getMapaMsgErrores();

		//datos que me vienen de la pantalla
        hDatosPantalla = (HashMap)m_iip.getDatos(0);

        if(myLog.isDebugEnabled()) {
			myLog.debug("Datos pantalla" + hDatosPantalla);
        }

        // Document type, number and check letter identify the person; they seed oInfoPfs, which
        // the lookup then replaces with its own result.
        String tipoDocumento = (String)hDatosPantalla.get("CAM_PFS_TIP_DOC");
        String numeroDocumento = (String)hDatosPantalla.get("CAM_PFS_NUM_DOC");
        String letraDocumento = (String)hDatosPantalla.get("CAM_PFS_LET_DOC");
        try {

        	oInfoPfs.put("CAM_PFS_TIP_DOC", tipoDocumento);
	       	oInfoPfs.put("CAM_PFS_NUM_DOC", numeroDocumento);
	       	oInfoPfs.put("CAM_PFS_LET_DOC", letraDocumento);

	       	ConsultasPfs lconsultasPfs = new ConsultasPfs();
	       	// Later steps therefore read the looked-up person values rather than the raw screen
	       	// input.
	       	oInfoPfs = lconsultasPfs.consultaPfsRenovacionAccion(m_iip, m_isu, oInfoPfs);

        	if (myLog.isDebugEnabled()) {
        		myLog.debug("InfoERROR"+ oInfoError);
        	}
        } catch (Exception e) {
        	if (myLog.isDebugEnabled()) {
        		myLog.debug(e+"consultarDem(). Excepción(1)."
        					+"\n hDatosPantalla:"+hDatosPantalla);
        	}
        	// Any lookup failure is filed under CAM_ERR, which also makes the error map non-empty
        	// and so skips both demand queries below.
        	oInfoError.addError("CAM_ERR", "ERDEM0002");
			bRetorno = false;
        }

        try {
            //cuando no hay errores hacemos las consultas local y remota
        	//sino las saltamos y nos vamos a la pantalla con los errores
            if (oInfoError.isEmpty()) {
            	// The facade obtained here is released in the finally block on every path out of
            	// this try.
            	ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            	    boolean lbExisteLocal = false;
            	    try {
                	    if (myLog.isDebugEnabled()) {
                			myLog.debug("Consulta en Local");
                	    }

                	    oInfoDem = ejbFachadaDem.consultarLocal((String)oInfoPfs.get("CAM_PFS_TIP_DOC"),
							   									(String)oInfoPfs.get("CAM_PFS_NUM_DOC"),
							   									(String)oInfoPfs.get("CAM_PFS_LET_DOC"),
							   									m_isu,
							   									m_iip.getModulo(),
							   									m_iip.getProceso());
                	    // A local hit skips the remote query; the flag is also forced true on
                	    // failure, so a failed local query never falls through to the remote one.
                	    lbExisteLocal = oInfoDem.getExiste();

            	    } catch (Exception e) {
	            		if (myLog.isDebugEnabled()) {
	            			myLog.debug(e+"consultarDem(). Excepción(2)."
	            						+"\n hDatosPantalla:"+hDatosPantalla
	            						+"\n oInfoPfs:"+oInfoPfs);
	            		}

	            		lbExisteLocal = true;
	            		oInfoDem.addError("ERROR GENERAL DATOS");
            	    }


					if (!lbExisteLocal) {
						try {
	                	    if (myLog.isDebugEnabled()) {
	                			myLog.debug("Consulta Remota");
	                	    }

		            	    // The remote query passes fixed module and process codes instead of
		            	    // those of the current request.
		            	    oInfoDem = ejbFachadaDem.consultarRemoto((String)oInfoPfs.get("CAM_PFS_TIP_DOC"),
		            	    										 (String)oInfoPfs.get("CAM_PFS_NUM_DOC"),
		            	    										 (String)oInfoPfs.get("CAM_PFS_LET_DOC"),
		            	    										 m_isu,
		            	    										 "DEM",
																	 "RENOVACION_ACCION");
		            	    //Completamos los datos remoto con los valores locales
		            	    UtilesDem.completarDatosRemoto(oInfoDem);

		            	    // A demand found remotely that exists and carries no errors of its own
		            	    // adds ERDEM0077 under CAM_ERR before the common checks run.
		            	    if (oInfoDem.getExiste() && oInfoDem.getErrores().isEmpty()) {
		            	    	oInfoError.addError("CAM_ERR", "ERDEM0077");
		            	    }
						} catch (Exception e) {
		            		if (myLog.isDebugEnabled()) {
		            			myLog.debug(e+"consultarDem(). Excepción(3)."
		            						+"\n hDatosPantalla:"+hDatosPantalla
		            						+"\n oInfoPfs:"+oInfoPfs
		            						+"\n oInfoDem:"+oInfoDem);
		            		}

		            		oInfoDem.addError("ERROR GENERAL REMOTO");
						}
					}
                    InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
					InfoError oInfoInfor = m_iip.getMapaMsgInformativos();

					// comprobacionesErrores receives all three message maps and its verdict
					// becomes the result, replacing the earlier true.
					bRetorno = utilServDem.comprobacionesErrores(oInfoDem, oInfoError, oInfoAdvice, oInfoInfor, null, m_iip.getModulo(),
																  m_iip.getProceso(),
																  m_iip.getClave());
            }else {
           		// Errors from the person lookup make the result false without calling the demand
           		// services.
           		bRetorno = false;
            }
        } catch (Exception e) {
			bRetorno = false;
        	if (myLog.isDebugEnabled()) {
        		myLog.debug(e+"consultarDem(). Excepción(4)."
        					+"\n hDatosPantalla:"+hDatosPantalla
        					+"\n oInfoPfs:"+oInfoPfs);
	        }

			oInfoError.addError("CAM_ERR", "ERDEM0002");
        	// Returning inside the catch still runs the finally block, so the facade is released
        	// on this path as well.
        	return bRetorno;

        } finally {
        	if (ejbFachadaDem != null) {
        		ejbFachadaDem.remove();
        	}
        }
		return bRetorno;
	}

	//Metodo que muestra el resultado de la consulta de la renovacion por accion
	private InterfaceInfoProceso procesarModificacion(){
		try{
			if(myLog.isDebugEnabled()) {
				myLog.debug("Entrada en procesarModificacion... ");
			}

			// consultarDem must succeed first because renovacionAccion reads the oInfoDem and
			// oInfoPfs that it fills.
			if(consultarDem()){
				if(myLog.isDebugEnabled()) {
					myLog.debug("InfoPfs ... " + oInfoPfs);
				}
				if(myLog.isDebugEnabled()) {
					myLog.debug("InfoDem ... " + oInfoDem);
				}
				hDatosConsulta = renovacionAccion();
				if (myLog.isDebugEnabled()) {
					myLog.debug("Datos de renovacion por accion..."+hDatosConsulta);
			    }
				prepararTransferenciaModificacion();

			}else{

				//Si hemos llegado hasta aqui es porque ya tenemos los errores
				//preparados asique volvemos a meter los datos que teniamos de
				//antes para poder nutrir los campos de la pantalla al volver atras
				HashMap hDatos = (HashMap)m_iip.getDatos(0);
				// The screen data is re-added with module DEM and an empty action so the previous
				// form can be redrawn beside the errors already in the map.
				hDatos.put("moduloDest", "DEM");
				hDatos.put("accionDest", "");
				m_iip.addDatos(hDatos);
			}
			if(myLog.isDebugEnabled()) {
				myLog.debug("Datos" + m_iip.getDatos());
			}

		}
		catch (Exception e) {
			if (myLog.isDebugEnabled()) {
				myLog.debug(e+"procesarModificacion(). Excepción."
							+"\n m_iip.getDatos():"+m_iip.getDatos());
			}
		}
		return m_iip;
	}

	//metodo donde compruebo si puede realizar renovacion por accion
	private HashMap renovacionAccion(){
		// Runs the checks in a fixed order and returns at the first failure; each early return
		// leaves the explaining code in the error map and returns hDatosCons with CAM_DEM_REN_RES
		// still No.
		boolean bDemInsCA = false;
		boolean bDiscEsp = false;
		FachadaCandidato ejbFachadaCandidato = null;

		UtilesServidorDem utilServDem = new UtilesServidorDem();

		HashMap hDatosCons = new HashMap();
		// Clearing drops any codes left by consultarDem, such as ERDEM0077, so only codes raised
		// from here on reach prepararTransferenciaModificacion.
		m_iip.getMapaMsgErrores().clear();
		InfoError oInfoError = m_iip.getMapaMsgErrores();

		// A demand that does not exist skips all checks and reports ERDEM0081 from the final else
		// branch.
		if(oInfoDem.getExiste()){
			if(myLog.isDebugEnabled()) {
				myLog.debug("InfoDem actual" + oInfoDem);
			}
			//generem oinfodeM, és el tractament posterior, és una còpia
			InfoDem oInfoDemAnt = (InfoDem)DeepClone.clone(oInfoDem);

			// The deep copy just above holds the demand before any change made here;
			// realizarRenovacion later receives both it and the modified record. CAM_DEM_REN_RES
			// becomes S only after a successful renewal.
			hDatosCons.put("CAM_DEM_REN_RES", "No");
			hDatosCons.put("CAM_DEM_IDE_DEM", oInfoDem.get("CAM_DEM_IDE_DEM"));
			//generem el nom complet (apell1 + apell2 + nom)
			String sNomCompleto = new String();
			// The display name is first surname, second surname, comma, given name: surnames A and
			// B with name C give "A B, C", and with no second surname "A , C", because both spaces
			// remain.
			String lsApe2 = (String)oInfoPfs.get("CAM_PFS_APE_2");
			if (lsApe2==null) lsApe2="";
			sNomCompleto= (String)oInfoPfs.get("CAM_PFS_APE_1") + " " +
					lsApe2 + ", " +(String)oInfoPfs.get("CAM_PFS_NOM_VIS");

			hDatosCons.put("CAM_DEM_NOM_APE", sNomCompleto);

			try{
				// A demand not registered in CA stops here with ERDEM0065 and the registry state
				// set through actualizaError.
				bDemInsCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem, interTV);
				if(!bDemInsCA){
					actualizaError(oInfoError, "ERDEM0065", hDatosCons);
					m_iip.getMapaMsgErrores().addError("ERDEM0065");
					return hDatosCons;
				}

				//1. Comprobar si la demanda está anulada.
				String sEstadoDem = new String();
				sEstadoDem = (String)oInfoDem.get("CAM_DEM_EST_DEM");

				// State N is rejected with ERDEM0078; a null state makes equalsIgnoreCase throw
				// and ends in the generic handler as ERDEM0002.
				if(sEstadoDem.equalsIgnoreCase("N")){
					m_iip.getMapaMsgErrores().addError("ERDEM0078");
					return hDatosCons;
				}

				//2. Comprobar situacion administrativa y dar error si no es ACTIVA
				String sCodSitDem = new String();
				sCodSitDem = (String)oInfoDem.get("CAM_DEM_COD_SIT_ACT");

				// Any situation other than A, a missing one included, is rejected with ERDEM0187
				// carrying four display values: situation, cause, start date and managing entity.
				// The codes are translated through interTV tables, and a missing code leaves its
				// value as an empty string.
				if(!"A".equals(sCodSitDem)){
					String sCodCauSitDem = (String)oInfoDem.get("CAM_DEM_CAU_SIT_ACT");
					String sSitDem = new String();
					String sCausaSitDem = new String();
					String sFechaIniSit = new String();
					String sEntGestInsc = new String();

					if(sCodSitDem != null){
						sSitDem = interTV.getElemento("TCOSITDE", sCodSitDem, "");
					}

					if(sCodCauSitDem != null){
						sCausaSitDem = interTV.getElemento("CAUSITDE", sCodCauSitDem, "");
					}

					sFechaIniSit = (String)oInfoDem.get("CAM_DEM_FEC_INI_SAD");

		    		String codEntGestInsc = (String)oInfoDem.get("CAM_DEM_ENT_GES_IA");
					if(codEntGestInsc != null){
			    			sEntGestInsc = interTV.getElemento("ENTIGEES", codEntGestInsc, "");
			    	}

			    	ArrayList valores = new ArrayList();
			    	valores.add(sSitDem);
			    	valores.add(sCausaSitDem);
			    	valores.add(sFechaIniSit);
			    	valores.add(sEntGestInsc);

					if (myLog.isDebugEnabled()) {
						myLog.debug("Situacion administrativa : "+sSitDem);
				    }

					if (myLog.isDebugEnabled()) {
						myLog.debug("Causa situacion administrativa : "+sCausaSitDem);
				    }

					if (myLog.isDebugEnabled()) {
						myLog.debug("Fecha inicio situacion administrativa : "+sFechaIniSit);
				    }

					if (myLog.isDebugEnabled()) {
						myLog.debug("Entidad gestora de inscripcion : "+sEntGestInsc);
				    }

	 	 	    	m_iip.getMapaMsgErrores().addError("ERDEM0187", valores);

	 	 	    	//Comprobamos si la demanda se encuentra e un estado de suspensión
		 	 	    if ("SUSPENSIÓN".equalsIgnoreCase(sCodSitDem)) {
		 	 	    	m_emitirDarde = true;
		 	 	    }
					return hDatosCons;
				}

				//3. RN11
				boolean correcto = estaDentroPeriodo();
				// On false, estaDentroPeriodo has already filed its code; on true, the projected
				// renewal list is known to be non-empty, which adInfosAdicionales relies on.
				if (!correcto) {
					return hDatosCons;
				}

				//4. Comprobamos autorizacion administrativa
				EJBFachadaPersonaFisica fachada = FactoriaPersonaFisica.getFachadaPfs();


				// The full person record is fetched with the document fields stored on the demand,
				// not the ones typed on screen, and is reused later for the informative messages.
				InfoPfs oInfoPfsCompleta =
					fachada.consultaPersonaFisicaCompleta(m_isu, (String)oInfoDem.get("CAM_PFS_TIP_DOC"),
				                                  (String)oInfoDem.get("CAM_PFS_NUM_DOC"),
				                                  (String)oInfoDem.get("CAM_PFS_LET_DOC"));

				// Both date arguments are today's date as a string; a false result ends the method
				// without any further code being added here.
				correcto = utilServDem.validaRenoAutAdm(m_iip, oInfoDem, oInfoPfsCompleta,
						new Fecha().fechaAString(), new Fecha().fechaAString());

				if (!correcto) {
					return hDatosCons;
				}

				//5.Comprobacion si tiene discapacidad especial y si esta a punto de caducar permisos
				if(myLog.isDebugEnabled()) {
					myLog.debug("Inicio RN3");
				}

				//Comprobamos si la demanda es con discapacidad especial
				boolean discapacidadEspecial = UtilesDem.esDemandaConDiscapacidadEspecial(oInfoDem);

				//Si el demandante tiene discapacidad especial
				if (discapacidadEspecial) {
					bDiscEsp = true;
				}

				// Warnings use the disability flag as computed, before the DMD_TRA_DIS_ESP
				// parameter can switch it off for the renewal calculation.
				adInfosAdicionales(bDiscEsp);

				if(myLog.isDebugEnabled()) {
					myLog.debug("Inicio RN4");
				}

				//Comprobamos si tratamos discapacidad para discapaciadad especial
       			String sTrataDiscap = new String();
    			// A parameter value of N, in any case, disables special-disability handling in the
    			// next-renewal calculation; null or any other value leaves the flag as computed.
    			sTrataDiscap = (String)interTV.getValor("DMD_TRA_DIS_ESP");

    			if(myLog.isDebugEnabled()) {
    				myLog.debug("Tratamos discapacidad... : "+sTrataDiscap);
    			}

    			if(sTrataDiscap!= null){
	    			if(sTrataDiscap.equalsIgnoreCase("N")){
	    				discapacidadEspecial = false;
	    			}
    			}

    			if(myLog.isDebugEnabled()) {
    				myLog.debug("Discapacidad esp. en RN4... : "+discapacidadEspecial);
    			}

    			//6. Calculamos la proxima renovación siguiendo todos los pasos proxima renovacion
    			HashMap hProxRen = new HashMap();
    			try{
        			// The result supplies PER_RENOV and GRP_PROX_RENOV to the renewal step; on
        			// failure the map stays empty and ERDEM0002 blocks the remaining steps through
        			// the empty-error check below.
        			hProxRen = utilServDem.calcularProximaRenovacion(m_iip, m_isu, oInfoDem, discapacidadEspecial, fFechaSistema.fechaAString(), null );
        		}catch(Exception e){
        			if (myLog.isDebugEnabled()) {
        				myLog.debug(e+"renovacionAccion(). Excepción(1)."
        							+"\n oInfoDem:"+oInfoDem
        							+"\n oInfoPfs:"+oInfoPfs
        							+"\n discapacidadEspecial:"+discapacidadEspecial
        							+"\n fFechaSistema:"+fFechaSistema);
        			}
        			m_iip.getMapaMsgErrores().addError("ERDEM0002");
        		}

				//7. RN5
				if((oInfoError == null || oInfoError.isEmpty())){

					// Everything from here on runs only when no error has been recorded since the
					// map was cleared; otherwise control falls through to the final return of
					// hDatosCons.
					if(myLog.isDebugEnabled()) {
    					myLog.debug("Inicio RN5");
					}

					//Para saber si el demandante es candidato a ofertas
					try{
							ejbFachadaCandidato = FactoriaCandidato.getFachadaCandidato();
							if(myLog.isDebugEnabled()) {
								myLog.debug("Identificador:"+(String)oInfoPfs.get("CAM_PFS_NUM_DOC")
										+" "+(String)oInfoPfs.get("CAM_PFS_LET_DOC")
										+" "+(String)oInfoPfs.get("CAM_PFS_TIP_DOC"));
							}

							// Any non-empty list of uncontacted offers sets CAM_DEM_REN_OFE_EMP to
							// S; a failure sets it to N and records ERDEM0002, yet the steps below
							// still run.
							List liOfertas = ejbFachadaCandidato.obtenerOfertasCandidatosSinContactar(m_isu,
										(String)oInfoPfs.get("CAM_PFS_NUM_DOC"), (String)oInfoPfs.get("CAM_PFS_LET_DOC"),
										(String)oInfoPfs.get("CAM_PFS_TIP_DOC"));
							if(liOfertas.size()>0){
								if(myLog.isDebugEnabled()) {
									myLog.debug("El demandante es candidato a ofertas, ... ");
								}
								hDatosCons.put("CAM_DEM_REN_OFE_EMP", "S");
								bOfertas = true;
							}else{
								if(myLog.isDebugEnabled()) {
									myLog.debug("El demandante no es candidato a ofertas, ... ");
								}
								hDatosCons.put("CAM_DEM_REN_OFE_EMP", "N");
								bOfertas = false;
							}
					}catch(Exception e){
						if (myLog.isDebugEnabled()) {
							myLog.debug(e+"renovacionAccion(). Excepción(2)."
										+"\n oInfoPfs:"+oInfoPfs);
						}
						hDatosCons.put("CAM_DEM_REN_OFE_EMP", "N");
						m_iip.getMapaMsgErrores().addError("ERDEM0002");
					}finally{
						if (ejbFachadaCandidato != null) {
							ejbFachadaCandidato.remove();
			    		}
					}

					//8. RN7
					if(myLog.isDebugEnabled()) {
    					myLog.debug("Inicio RN7");
					}
            		// CAM_DEM_REN_SER_REQ mirrors validaServiciosRequeridos as S or N.
            		boolean bSerReq = utilServDem.validaServiciosRequeridos(m_iip, m_isu, oInfoPfs);
            		if (bSerReq) {
            			if(myLog.isDebugEnabled()) {
    						myLog.debug("El demandante tiene servicios no iniciados, ... ");
    					}
        				hDatosCons.put("CAM_DEM_REN_SER_REQ", "S");
					}else {
						if(myLog.isDebugEnabled()) {
    						myLog.debug("El demandante no tiene servicios no iniciados, ... ");
    					}
	       				hDatosCons.put("CAM_DEM_REN_SER_REQ", "N");
	       			}

					//9. RN11 -> indicador renoaviso (si informar el campo oInfoDem.get("CAM_DEM_FEC_MOD_CUR") )
	    			if(myLog.isDebugEnabled()) {
	    				myLog.debug("Inicio fecha ult. revision datos CV");
	    			}
	    			// CAM_DEM_REN_MOD_AVI is set only when actualizarDatosCurriculares returns
	    			// true, and it takes the curricular modification date from the demand.
	    			if (utilServDem.actualizarDatosCurriculares(interTV, m_iip, oInfoDem, fFechaSistema)) {
						hDatosCons.put("CAM_DEM_REN_MOD_AVI", oInfoDem.get("CAM_DEM_FEC_MOD_CUR"));
					}

				//10. RN12, 13 y 14 GUARDAR EN TABLA
		    	if(esAccionCorrecta((HashMap)DeepClone.clone(hDatosCons))){

					// esAccionCorrecta was handed a deep copy, so nothing it does to its map
					// reaches hDatosCons.
					HashMap hResult = new HashMap();
	    			String accionRenovacion  = (String)hDatosPantalla.get("CAM_DEM_SEL_ACC");


	    			// se fuerza el FO
	    			try{
	    				// Before saving, the demand is stamped with the chosen action, renewal
	    				// medium 1, the real renewal timestamp including the time of day, and the
	    				// calculated period.
	    				oInfoDem.put("CAM_DEM_SEL_ACC", hDatosPantalla.get("CAM_DEM_SEL_ACC") );
	        			String sMedRen = (String)oInfoDem.get("CAM_DEM_MED_REN");
	        			oInfoDem.put("CAM_DEM_MED_REN", "1");
	        			oInfoDem.put("CAM_DEM_FEC_REA_REN", fFechaHoraSistema.fechaAString());

	        			// ahora ya tenemos la forma de renovacion
	        			oInfoDem.put("CAM_DEM_ULT_PER_REN_CAL", hProxRen.get("PER_RENOV").toString() );

	                	// The informative check below reads the second element of GRP_PROX_RENOV
	                	// straight from hProxRen, so a list with fewer than two entries throws
	                	// into this block's catch.
	                	aFechasProxRenoAux = (ArrayList)hProxRen.get("GRP_PROX_RENOV");

	            		//Valores que salen de la pantalla
	        			hResult = utilServDem.realizarRenovacion(m_iip, m_isu, m_sc, oInfoDemAnt, oInfoDem, hProxRen, accionRenovacion, fechaRenovacion, false,
	        										new Fecha().fechaAString());

				    	// RESULTADO 0 is the only success value; any other value returns with the
				    	// registry state set and CAM_DEM_REN_RES left as No.
				    	int iResult = ((Integer)hResult.get("RESULTADO")).intValue();
				        if(myLog.isDebugEnabled()) {
				    		myLog.debug("Resultado de la renovacion" + hResult);
				        }
				        if(iResult ==0){

				        	hDatosCons.put("CAM_DEM_REN_RES", "S");
				        	if(myLog.isDebugEnabled()) {
	    						myLog.debug("Demanda Renovada...");
	    					}

					    	String sFacturaDem = new String();
					    	sFacturaDem = (String)interTV.getValor("FAC_DEM");

		    				if(myLog.isDebugEnabled()) {
		    					myLog.debug("Demanda facturable... : "+sFacturaDem);
		    				}
		    				// Billing is recorded only when the FAC_DEM parameter is S, in any
		    				// case.
		    				if (sFacturaDem != null && sFacturaDem.equalsIgnoreCase("S")) {
		    					utilServDem.registrarFacturacion(m_isu, m_iip, oInfoDem, oInfoPfs);
		    				}

		    				//oInfoDem ha quedado actualizado despues de realizar la renovacion
		    				utilServDem.compruebaMensajesInformativos(m_iip, oInfoDem, oInfoPfsCompleta,
									(String)((HashMap)((ArrayList)hProxRen.get("GRP_PROX_RENOV")).get(1)).get("CAM_DEM_FEC_PRO_REN_SIC"),
									new Fecha().fechaAString());

		    				// Avisa si la renovación no presencial está bloqueada
		    	        	if (oInfoDem.estaRenovacionNoPresBloqueada(new Fecha().fechaAString())) {
		    	        		// Informative codes do not change the outcome, because
		    	        		// prepararTransferenciaModificacion counts only the error map.
		    	        		m_iip.getMapaMsgInformativos().addError("IRDEM0111");
		    	        	}
		    	        	// Acciones de control (para conocer inscripcion segellat senzill/intensiu)
							ArrayList aAccionesControl = (ArrayList)oInfoDem.getAccionesControl();

							// Any non-null result from comprobarAccionSelladoIntensivo is enough
							// to add IRDEM0112.
							HashMap accionSelladoIntensivo = UtilesDem.comprobarAccionSelladoIntensivo(aAccionesControl, new Fecha().fechaAString(), true);
							boolean bDemSegInt = (accionSelladoIntensivo != null);

							if (bDemSegInt) {
			    				m_iip.getMapaMsgInformativos().addError("IRDEM0112");
							}

				    		// The map is read again because the calls above may have added errors,
				    		// and the registry state must reflect them.
				    		oInfoError = m_iip.getMapaMsgErrores();
				    		actualizaError(oInfoError, null, hDatosCons);
							return hDatosCons;

				        }else{
			    			if(myLog.isDebugEnabled()) {
			    				myLog.debug("Resultado de la renovacion" + hResult);
			    			}
				    		actualizaError(oInfoError, null, hDatosCons);
				    		return hDatosCons;
				        }
	    			}catch(Exception e){
	            		if (myLog.isDebugEnabled()) {
	            			myLog.debug(e+"renovacionAccion(). Excepción(3)."
	            						+"\n oInfoDem:"+oInfoDem
	            						+"\n oInfoPfs:"+oInfoPfs
	            						+"\n hProxRen:"+hProxRen
	            						+"\n accionRenovacion:"+accionRenovacion
	            						+"\n fechaRenovacion:"+fechaRenovacion);
	            		}
	            		// Any failure while saving, a missing RESULTADO or a too-short projected
	            		// list included, ends here as ERDEM0002.
	            		oInfoError = m_iip.getMapaMsgErrores();
	            		m_iip.getMapaMsgErrores().addError("ERDEM0002");
	    				actualizaError(oInfoError, null, hDatosCons);
	    				return hDatosCons;
	    			}
		    	}else{
		    		//si acción errónea
		    		return hDatosCons;
		    	}
				}
				return hDatosCons;
			}catch(DatosException de){

            	// A DatosException with the message INDICADORES DIFERENTES gets ERDEM0442 under
            	// CAM_ERR; every other one is reported as ERDEM0002.
            	if("INDICADORES DIFERENTES".equals(de.getMensaje())) {
            		m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0442") ;
            	}
            	else {
            		m_iip.getMapaMsgErrores().addError("ERDEM0002");
            	}
            	actualizaError(oInfoError, null, hDatosCons);
       		return hDatosCons;
			}catch(Exception e){
        		if (myLog.isDebugEnabled()) {
        			myLog.debug(e+"renovacionAccion(). Excepción(4)."
        						+"\n oInfoDem:"+oInfoDem
        						+"\n oInfoPfs:"+oInfoPfs);
        		}
        		m_iip.getMapaMsgErrores().addError("ERDEM0002");
        		actualizaError(oInfoError, null, hDatosCons);
        		return hDatosCons;
			}
		}else {
			hDatosCons.put("CAM_DEM_IDE_DEM", oInfoDem.get("CAM_DEM_IDE_DEM"));
       		hDatosCons.put("CAM_DEM_REN_RES", "N");
			m_iip.getMapaMsgErrores().addError("ERDEM0081");
	        return hDatosCons;
		}
	}

	//metodo para actualizar errores
	private void actualizaError(InfoError oInfoError, String sCodErr, HashMap hDatosCons){
		// With a null code the method only refreshes the registry state.
		if(sCodErr != null){
			oInfoError.addError(sCodErr);
		}

		String sEstadoActReg = new String();
		// Starting from an empty string, actualizaEstadoRegistro derives the state from the errors
		// filed under CAM_ERR, and the result is stored as CAM_DEM_EST_REG.
		sEstadoActReg = UtilesDem.actualizaEstadoRegistro(sEstadoActReg, oInfoError, "CAM_ERR");
		hDatosCons.put("CAM_DEM_EST_REG", sEstadoActReg);

		if(myLog.isDebugEnabled()) {
			myLog.debug("Estado de errores" + hDatosCons);
		}
	}

	//preparamos para el paso a modificación
	private void prepararTransferenciaModificacion(){

		try{

			// The outgoing data list is emptied so the next screen receives only hDatosConsulta.
			m_iip.getDatos().clear();

			InfoError oInfoError = m_iip.getMapaMsgErrores();

			if(myLog.isDebugEnabled()) {
				myLog.debug("Numero de errores... : "+oInfoError.size());
			}
			if(myLog.isDebugEnabled()) {
				myLog.debug("Errores"+oInfoError);
			}


			boolean continua = ((oInfoError.size()==0));

			//si no hay ningun error o esta el error de facturación puedo continuar
			continua = continua || ((oInfoError.size()==1) && oInfoError.contieneError("ERDEM0188"));

	    	if(myLog.isDebugEnabled()) {
	    		myLog.debug("Error de facturacion... " + oInfoError.contieneError("ERDEM0188"));
	    	}

	    	if(!continua){
	    		myLog.warn("Error en consulta de renovacion por accion");
	    		myLog.warn("Errores..."+m_iip.getMapaMsgErrores());
	    		// Failure routes to demrenoacciden with emitirDarde false; success routes to
	    		// demrenoacc with true.
	    		hDatosConsulta.put("emitirDarde", new Boolean(false));
	    		hDatosConsulta.put("moduloDest", "DEM");
	    		hDatosConsulta.put("accionDest", "demrenoacciden");


	    	}else{
	    		hDatosConsulta.put("emitirDarde", new Boolean(true));
				hDatosConsulta.put("moduloDest", "DEM");
	    		hDatosConsulta.put("accionDest", "demrenoacc");
	    	}

			// Both records go out with the result in either case, so the target screen can show
			// them.
			hDatosConsulta.put("infoDem", oInfoDem);
			hDatosConsulta.put("infoPfs", oInfoPfs);

			m_iip.addDatos(hDatosConsulta);
			if(myLog.isDebugEnabled()) {
				myLog.debug("Datos resultado..." + hDatosConsulta);
			}
			if(myLog.isDebugEnabled()) {
				myLog.debug("moduloDest" + hDatosConsulta.get("moduloDest"));
			}
			if(myLog.isDebugEnabled()) {
				myLog.debug("accionDest" + hDatosConsulta.get("accionDest"));
			}

     	}catch(Exception e){
     	  	if(myLog.isDebugEnabled()) {
    	   		myLog.debug(e+"prepararTransferenciaModificacion(). Excepción."
    	   			+"\n hDatosConsulta:"+hDatosConsulta);
    	   	}

    	   	// Marking the container transaction for rollback undoes any renewal already written in
    	   	// it when packaging the result fails.
    	   	m_sc.setRollbackOnly();
    	   	m_iip.getMapaMsgErrores().addError("ERDEM0002");
     	}
	}

	//RN1 comprobamos que no hayan renovado en x días
	private boolean estaDentroPeriodo(){

		if(myLog.isDebugEnabled()) {
			myLog.debug("Inicio RN1");
        }

		// Starts true; each failing check adds its code and sets it false, and the second check
		// runs only when the first passed.
		boolean correcto = true;
		try {
			ArrayList aFechasProxReno = (ArrayList)oInfoDem.getProximaRenovacion();
			HashMap hFechaRenovacion = null;

			if(aFechasProxReno != null && !aFechasProxReno.isEmpty()){
				// Only the first projected entry counts; its date becomes the shared
				// fechaRenovacion later used by realizarRenovacion.
				hFechaRenovacion = (HashMap)aFechasProxReno.get(0);

				fechaRenovacion = (String)hFechaRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC");
			}

			if(myLog.isDebugEnabled()) {
    			myLog.debug("Comprobamos Precondicion 1");
	    	}
			String sFecReal = (String)oInfoDem.get("CAM_DEM_FEC_REA_REN");

	    	if(myLog.isDebugEnabled()) {
	    		myLog.debug("Fecha REAL de ultima renovacion...: "+sFecReal);
	    	}
	    	String sFecInscr = (String)oInfoDem.get("CAM_DEM_FEC_INS");

	    	//solo compruebo las condiciones si hay fecha de la ultima renovación y de inscripción
	    	if(sFecReal != null && sFecInscr != null){
		    	// Both dates are cut to midnight so that only the day is compared.
		    	Fecha fReal = new Fecha(sFecReal);
		    	fReal.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
		    	if(myLog.isDebugEnabled()) {
	    			myLog.debug("Fecha REAL" + fReal);
	    		}

		    	Fecha fInscr = new Fecha(sFecInscr);
		    	fInscr.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
		    	if(myLog.isDebugEnabled()) {
	    			myLog.debug("Fecha INSCRIPCION" + fInscr);
	    		}

		    	// The waiting period applies only when comparaFechas gives a positive result for
		    	// the last renewal against the inscription date.
		    	if(fReal.comparaFechas(fInscr)>0){
			    	// Example: with today the 20th and DMD_TIE_TRA_ULT_REN at 7, the window start
			    	// is the 13th, and a last renewal comparing greater than the 13th yields
			    	// ERDEM0358. A missing or non-numeric parameter throws and ends as ERDEM0002.
			    	int iTranscurrido = Integer.parseInt((String)interTV.getValor("DMD_TIE_TRA_ULT_REN"));
			    	if(myLog.isDebugEnabled()) {
	    				myLog.debug("Dias desde ultima renovacion...: "+iTranscurrido);
	    			}

			    	Fecha fInicio = new Fecha(fFechaSistema.fechaAString());
		    		fInicio.sumaDias(-1*iTranscurrido);

		    		//no consideramos la hora, solo el día
		    		fInicio.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
		    		if(myLog.isDebugEnabled()) {
	    				myLog.debug("Fecha INICIO" + fInicio);
	    			}

		    		if(fReal.comparaFechas(fInicio)>0){
		    			correcto=false;
		    			m_iip.getMapaMsgErrores().addError("ERDEM0358");
		    		}

		    	}

	    	}else{
	    		// With either date missing, the real renewal date is set to today so later steps
	    		// find a value.
	    		oInfoDem.put("CAM_DEM_FEC_REA_REN", fFechaSistema.fechaAString());
	       	}


		    //RN11
		    if(correcto){
		    	if(myLog.isDebugEnabled()) {
	    			myLog.debug("Comprobamos Precondicion 2");
		    	}

				//El campo no puede estar vacio
				if(fechaRenovacion == null || fechaRenovacion.equals("")){
					// An empty date means no projected entry was found above, so ERDEM0359 is
					// raised.
					correcto=false;
					m_iip.getMapaMsgErrores().addError("ERDEM0359");
				}else{
			    	// Example: today the 20th and DMD_TIE_RES_PRO_REN at 10 give a limit of the
			    	// 30th; a projected date comparing equal to or greater than the 30th yields
			    	// ERDEM0358, the same code as the first check.
			    	int iFaltan = Integer.parseInt((String)interTV.getValor("DMD_TIE_RES_PRO_REN"));
			    	if(myLog.isDebugEnabled()) {
	    				myLog.debug("Dias hasta proxima renovacion... : "+iFaltan);
	    			}
			    	Fecha fPrevProx = new Fecha(fechaRenovacion);
			    	fPrevProx.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
			    	if(myLog.isDebugEnabled()) {
	    				myLog.debug("Fecha PREVISTA RENOVACION" + fPrevProx);
	    			}
			    	Fecha fFinal = new Fecha(fFechaSistema.fechaAString());
					fFinal.ponerHoraMinutoSegundoMiliseg(0,0,0,0);
			    	fFinal.sumaDias(iFaltan);
			    	if(myLog.isDebugEnabled()) {
	    				myLog.debug("Fecha FINAL" + fFinal);
	    			}

		    		if(fPrevProx.comparaFechas(fFinal) >=0){
				    	correcto=false;
				    	m_iip.getMapaMsgErrores().addError("ERDEM0358");
				    }
				}
		    }

		    //si la fecha está dentro del intervalo;
		   if(myLog.isDebugEnabled()) {
	    		myLog.debug("Fecha de renovacion dentro del intervalo...: "+correcto);
		    }

		} catch(Exception e){
	 		if(myLog.isDebugEnabled()) {
	 			myLog.debug(e+"estaDentroPeriodo(). Excepción."
	 				+"\n oInfoDem:"+oInfoDem);
	 		}
	 		// Any exception is treated as outside the period.
	 		correcto = false;
	 		m_iip.getMapaMsgErrores().addError("ERDEM0002");
	 	}

		return correcto;
	}

	//RN12
	private boolean esAccionCorrecta( HashMap hDatosCons) throws Exception {

		boolean bRenueva = true;

    	// A missing or non-numeric action makes parseInt throw, which reaches renovacionAccion's
    	// generic handler as ERDEM0002; every numeric value returns true, because the default
    	// branch leaves bRenueva unchanged.
    	int iAccion = Integer.parseInt((String)hDatosPantalla.get("CAM_DEM_SEL_ACC"));
    	if(myLog.isDebugEnabled()) {
    		myLog.debug("VALIDAMOS ACCION DE RENOVACION... : "+iAccion);
    	}
		if(myLog.isDebugEnabled()) {
			myLog.debug("Datos de entrada para el filtrado..."+hDatosCons);
		}
		switch(iAccion)
    	{
    		case 1:
    			bRenueva = true;
    			break;
    		default:
    			break;
        }
        return bRenueva;

	}

	private void adInfosAdicionales(boolean bDiscEsp) {
		// Runs outside the try and relies on estaDentroPeriodo having proven the list non-empty;
		// an empty list would throw to renovacionAccion.
		ArrayList aFechasProxReno = (ArrayList)oInfoDem.getProximaRenovacion();
		HashMap hFechaRenovacion = (HashMap)aFechasProxReno.get(0);

		try{
			// The projected date is not cut to midnight, unlike the permit date compared with it
			// below.
			Fecha fFechaRenovacion = new Fecha((String)hFechaRenovacion.get("CAM_DEM_FEC_PRO_REN_SIC"));
			ArrayList aDiscapacidades = (ArrayList)oInfoDem.getDiscapacidad();
			//si es discapacitado y no se han emitido certificados
        	//debo mostrar una adevrtencia
			if(!aDiscapacidades.isEmpty() && (String)oInfoPfs.get("CAM_PFS_FEC_IND_MIN")!=null && oInfoDem.get("CAM_DEM_DES_MAN")==null){
				// ARDEM0003 requires recorded disabilities, CAM_PFS_FEC_IND_MIN on the person and
				// no CAM_DEM_DES_MAN on the demand.
				m_iip.getMapaMsgAdvertencias().addError("ARDEM0003");
			}

			//si la demanda es con discapacidad especial
			if(bDiscEsp){
	    		ArrayList valores = new ArrayList();
	            // The warning carries the maximum automatic renewals parameter as its only value.
	            valores.add(interTV.getValor("DMD_NUM_MAX_REN_AUT_DIS"));
	            m_iip.getMapaMsgAdvertencias().addError("ARDEM0004", valores);
	    	}

			String sFecFinDis = (String)oInfoPfs.get("CAM_PFS_FEC_FIN_DIS");
			if (sFecFinDis != null) {
				try {
					// ARDEM0002 is raised when the disability end date compares less than or equal
					// to the projected renewal date; a parse error is only logged at debug level.
					Fecha fFechaFinDis = new Fecha(sFecFinDis);
					//si llego fecha fin discapacidad y se renueva en fecha posterior -> warning
					if (fFechaFinDis.comparaFechas(fFechaRenovacion) <= 0) {
		    			ArrayList valores = new ArrayList();
		            	valores.add(fFechaFinDis);
		    			m_iip.getMapaMsgAdvertencias().addError("ARDEM0002", valores);
					}
				}
				catch (Exception e) {
					if (myLog.isDebugEnabled()) {
						myLog.debug(e+"adInfosAdicionales(boolean bDiscEsp). Excepción(1)."
									+"\n bDiscEsp:"+bDiscEsp
		   							+"\n oInfoPfs:"+oInfoPfs
		   							+"\n oInfoDem:"+oInfoDem);
					}
				}
			}

	        String sFechaCaduca = (String)oInfoPfs.get("CAM_PFS_FEC_CAD_AUT_ADM");
	        if (sFechaCaduca != null){
				try {
					Fecha fFechaCadPerm= new Fecha(sFechaCaduca);
		    		fFechaCadPerm.ponerHoraMinutoSegundoMiliseg(0,0,0,0);

		    		//si la autorizacion ha caducado
		    		if(fFechaCadPerm.comparaFechas(fFechaSistema)<=0){
		    			ArrayList valores = new ArrayList();
		            	valores.add(sFechaCaduca);
		            	m_iip.getMapaMsgAdvertencias().addError("ARDEM0006", valores);
		    		// si la autorizacion caduca antes de la renovacion
		    		}else if(fFechaCadPerm.comparaFechas(fFechaRenovacion)<=0){
		    			ArrayList valores = new ArrayList();
		            	valores.add(sFechaCaduca);
		            	m_iip.getMapaMsgAdvertencias().addError("ARDEM0005", valores);
		    		}
				}
				catch (Exception e) {
					if (myLog.isDebugEnabled()) {
						myLog.debug(e+"adInfosAdicionales(boolean bDiscEsp). Excepción(2)."
									+"\n bDiscEsp:"+bDiscEsp
		   							+"\n oInfoPfs:"+oInfoPfs
		   							+"\n oInfoDem:"+oInfoDem);
					}
				}
			}

		}catch(Exception e){
			// Failures here never block the renewal, and any warnings gathered before the failure
			// remain.
			if (myLog.isDebugEnabled()) {
				myLog.debug(e+"adInfosAdicionales(boolean bDiscEsp). Excepción(4)."
							+"\n bDiscEsp:"+bDiscEsp
   							+"\n oInfoPfs:"+oInfoPfs
   							+"\n oInfoDem:"+oInfoDem);
			}
		}
	}


}

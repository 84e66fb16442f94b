/*
 * Handles tutor appointment (cita) and routing (direccionamiento) requests. realizaAccion reads
 * the action key from m_iip and hands control to one procesar* wrapper. That wrapper calls a
 * worker, which reads the screen map at m_iip.getDatos(0), calls the demand and person facades and
 * the entity lookups, and usually replaces m_iip's data with a new result map. Errors travel as
 * codes in m_iip's error map, not as exceptions. Whether that map is empty later decides
 * moduloDest and accionDest. Every facade a worker obtains is released with remove in a finally
 * block.
 */
package net.zalritra.dem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceAmbitoGeografico;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoDir;
import net.obj.InfoEntidad;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemEtg;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;
import net.util.StringUtils;
import net.util.dem.UtilesDem;

/**
 * Gestiona la cita tutores.<br>
 * <br>
 * Utiliza la clase SrvGestionarCita para heredar las acciones necesarias durante la ejecución.
 * <br><br>
 */
public class SrvGestionarCitaTutor extends SrvGestionarCita {
    /**
     * Constructor de la clase SrvGestionarCitaTutor.
     *
     * @param _iip El objeto con los datos para la ejecución de la lógica.
     * @param _isu El objeto con los datos del usuario.
     * @param _sc  Contexto para acceder a los recursos declarados en el despliegue de la aplicación.
     */
	public SrvGestionarCitaTutor(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
        // All state used below (m_iip, m_isu, m_sc and myLog) is inherited. This class declares no
        // fields of its own, so each call works only on the objects passed in here.
        super(_iip, _isu, _sc);
    }

    /**
     * Se encarga de las decisiones para realizar la acción correspondiente.
     *
     * @return Un objeto del tipo InterfaceInfoProceso con la información relacionada con la ejecución de la lógica.
     */
    @Override
    public InterfaceInfoProceso realizaAccion() {
        String accion;

        try {
        	if (myLog.isDebugEnabled()){
        		myLog.debug("Dentro de realizaAccion");
        	}
            // The key is matched with equals, so it must arrive with its exact case and spacing,
            // as in "DIRECIONAMENT DIRECTE TUTORS". A null key throws before any branch and ends
            // in the catch below with ERDEM0002.
            accion = m_iip.getClave();
            if (accion.equals("VALIDA_PF")) {
                return validaPF();
            } else if (accion.equals("CONSULTA")) {
                return procesarConsultaTutors();
            } else if (accion.equals("MODIFICAR_CITA")) {
                return procesarModificar();
            } else if (accion.equals("COMPROBAR_ANULAR_CITA")) {
                // This is the only place that passes true. With true, a user of certain centre
                // types may check citas of another entity. modificarCita calls
                // comprobacionAnularCita directly with false, which is stricter.
                return (procesarComprobarAnularCita(true));
            } else if (accion.equals("ANULAR_CITA")) {
                return (procesarAnularCita());
            } else if (accion.equals("INFORMAR_CITA")) {
                return (procesarInformarCita());
            } else if (accion.equals("DIRECIONAMENT DIRECTE TUTORS")) {
                return (procesarConsulta());
            } else if (accion.equals("DIRECIONAMENT URGENT TUTORS")) {
                return (procesarConsultaDirUrg());
            } else if (accion.equals("DIRECCIONAR")) {
                return (procesarDireccionamiento());
            } else if (accion.equals("DIRECCIONAR_URGENTE")) {
                return (procesarDireccionamientoUrg());
            } else {
                // An unknown key ends here. The catch turns it into the generic ERDEM0002 code and
                // returns m_iip with its data list untouched.
                throw new Exception("ACCIÓ NO DEFINIDA");
            }
        } catch (Exception e) {
            // Only the key is logged, not the exception. Each procesar* wrapper also catches on
            // its own, so this catch mostly sees keys that match no branch.
            myLog.error("realizaAccion(). Excepción.\n" + " m_iip.getClave():" + m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }

        return m_iip;
    }

    /**
     * Validación de Persona Física sin implementar; devuelve siempre null.
     *
     * @return null.
     */
    private InterfaceInfoProceso validaPF() {
        // realizaAccion returns this value as is for VALIDA_PF, so that caller receives null
        // instead of m_iip.
        return null;
    }

    /**
     * Se encarga de procesar la consulta sobre las Citas de los Tutores.
     *
     * @return Un objeto del tipo InterfaceInfoProceso con la información relacionada con la ejecución de la lógica.
     */
    private InterfaceInfoProceso procesarConsultaTutors() {
        try {
            // consultaCita replaces m_iip's data only when it gets past its checks. After an early
            // return the screen map is still at index 0, and prepararTransferenciaConsulta edits
            // that map instead. Both boolean results are ignored because the outcome is read from
            // the error map.
            consultaCita();
            prepararTransferenciaConsulta();
        } catch (Exception e) {
            // Both helpers catch their own exceptions, so this is reached only by something
            // escaping them, such as a facade remove. It adds no error code.
            myLog.error("procesarConsulta(). Excepción.\n" + " m_iip.getDatos():" + m_iip.getDatos());
        }

        return m_iip;
    }

    /**
     * Se encarga de procesar la modificación sobre las Citas de los Tutores.
     *
     * @return Un objeto del tipo InterfaceInfoProceso con la información relacionada con la ejecución de la lógica.
     */
    @Override
    protected InterfaceInfoProceso procesarModificar() {
        try {
        	if (myLog.isDebugEnabled()){
        		myLog.debug("Entrada en procesarModificar");
        	}
            // Same pattern as the consultation: the worker's boolean is ignored, and
            // prepararTransferenciaModificar sets accionDest from whether the error map is empty
            // once modificarCita has finished.
            modificarCita();
            prepararTransferenciaModificar();
            if (myLog.isDebugEnabled()){
        		myLog.debug("Salida de procesarModificar" + m_iip.getDatos());
        	}
        } catch (Exception e) {
            myLog.error("procesarModificar(). Excepción.\n" + " m_iip.getDatos():" + m_iip.getDatos());
        }
        return m_iip;
    }

    /**
     * Se encarga de realizar la consulta para las Citas de los Tutores.
     *
     * @return El resultado del proceso.
     * @throws java.lang.Exception Si se produce alguna excepción.
     */
    private boolean consultaCita() throws Exception {
    	if (myLog.isDebugEnabled()){
    		myLog.debug("Inicio consultaCita");
    	}
        boolean bRetorno = true;
        EJBFachadaDemanda ejbFachadaDem = null;
        InfoPfs iPfs = null;

        try {
            // Extraemos del interfaz de datos el hashMap
            HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
            if (myLog.isDebugEnabled()){
        		myLog.debug("hDatosPantalla"+hDatosPantalla);
        	}
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

            InfoPfs infoPfs = (InfoPfs)hDatosPantalla.get("infoPfs");
            // Date range and entity code drive both searches. The remaining screen values are only
            // passed through to the search by entity without a document.
            String fechaInicio = ((String)hDatosPantalla.get("CAM_SEG_ETG_FEC_INI"));
            String fechaFin = ((String)hDatosPantalla.get("CAM_SEG_ETG_FEC_FIN"));
            String codiEG = ((String)hDatosPantalla.get("CAM_SEG_ETG_COD"));
            String esPersProtegida = ((String)hDatosPantalla.get("CAM_DIR_PERS_PROT"));
            String idEntrevistador =((String)hDatosPantalla.get("CAM_PFS_NUM_DOC_ENT"));
            String numDoc = (String)infoPfs.get("CAM_PFS_NUM_DOC");
            String letDoc = (String)infoPfs.get("CAM_PFS_LET_DOC");
            String coleEspe = (String)hDatosPantalla.get("CAM_CITES_TUTOR_IND_COL_ESPE");
            String lesMeuesTut = (String)hDatosPantalla.get("CAM_CITES_TUTOR_TUT_MEU");
            
            List aInfoDir = null;
            
            // A non-empty document number selects a search by person. A null or empty one selects
            // a search over an entity and the date range.
            if(!(numDoc==null || numDoc.equals(""))){

                // consultaPfs refreshes infoPfs and reports problems through m_iip's error map.
                // Any error in that map, even one present before this call, stops the query and
                // returns false with the screen data left in place.
                infoPfs = new ConsultasPfs().consultaPfs(m_iip, m_isu, infoPfs);
                
                if (!m_iip.getMapaMsgErrores().isEmpty()){
                	return false;
                }
                
                EJBFachadaPersonaFisica fPfs = null;
                fPfs = FactoriaPersonaFisica.getFachadaPfs(); 
                // A person whose CAM_CCAA_PFS_IND_CONF is "N" is shown only if the facade grants
                // this manager access; otherwise ERPFS0268 is raised and the query stops. Any
                // other value of the flag skips the access check.
                if (StringUtils.areStringsEqual("N", (String) infoPfs.get("CAM_CCAA_PFS_IND_CONF")) &&
                        (!fPfs.isPfsNOConfidencialAccesibleGestor(infoPfs, m_isu))) {
                    m_iip.getMapaMsgErrores().addError("ERPFS0268");
                    return false;
                }

                // The tutor routings are fetched within fechaInicio..fechaFin, using the document
                // fields of the refreshed infoPfs rather than the raw screen values.
                aInfoDir = ejbFachadaDem.consultarDireccionamientosTutor((String) (infoPfs.get("CAM_PFS_TIP_DOC")),
                        (String) (infoPfs.get("CAM_PFS_NUM_DOC")),
                        (String) (infoPfs.get("CAM_PFS_LET_DOC")),
                        fechaInicio,fechaFin, 
                        m_isu); 

                // The complete person record is what goes back as "infoPfs". It is loaded only in
                // this branch, so a search by entity returns a null infoPfs.
                iPfs = fPfs.consultaPersonaFisicaCompleta(m_isu, (String) (infoPfs.get("CAM_PFS_TIP_DOC")),
                        (String) (infoPfs.get("CAM_PFS_NUM_DOC")),
                        (String) (infoPfs.get("CAM_PFS_LET_DOC")));
            
            	
            }else {
            	// bAsistencia is never assigned, so the attendance filter always reaches the
            	// facade as null from here.
            	Boolean bAsistencia = null;
            	Entidades entidades = new Entidades();
            	String idEntidadGestora = null;
            	// An empty or missing entity code leaves idEntidadGestora null, and the facade
            	// receives it that way.
            	if(!(codiEG==null || codiEG.equals(""))){
            		idEntidadGestora = entidades.obtenerIdEntidadGestora(codiEG);
            	}
            	aInfoDir = ejbFachadaDem.consultarDireccionamientosxFechasEG(idEntidadGestora, fechaInicio, fechaFin, bAsistencia, coleEspe, esPersProtegida, idEntrevistador,lesMeuesTut, m_isu); 
            }
            
            Entidades entidad = new Entidades();
            String idEG = m_isu.getIdEntidadGestora();
            String tipoEG = entidad.obtenerTipoCentroEG(idEG);
            
            // Results are restricted to citas of the user's own entity unless the user's centre
            // type is 00, 01, 02, 04 or 05. Example: a user of type 03 in entity E7 who gets citas
            // for E7 and E9 keeps only the E7 rows. An empty or null list skips the filter.
            if(aInfoDir!=null && !aInfoDir.isEmpty() && !tipoEG.equalsIgnoreCase("02") && !tipoEG.equalsIgnoreCase("05") && !tipoEG.equalsIgnoreCase("01") && !tipoEG.equalsIgnoreCase("00") && !tipoEG.equalsIgnoreCase("04")){
            	// The loop walks a deep copy and removes matching rows from the original by
            	// equality. Indexes in the copy stay fixed while aInfoDir shrinks, so no row is
            	// skipped the way it would be when removing from the list being indexed.
            	ArrayList aInfoDirNew = (ArrayList) DeepClone.clone(aInfoDir);
            	//en cada InfoDir
            	for(int i=0; i<aInfoDirNew.size();i++){
            		Map hInfoDir = (Map)aInfoDirNew.get(i);
            		String idEGCita = (String)hInfoDir.get("CAM_DIR_ID_ETG_CIT");
            		if(!idEGCita.equalsIgnoreCase(idEG)){
            			aInfoDir.remove(hInfoDir);
            		}
            		
            	}
            }
            
            
            
            // Limpiamos los datos de entrada
            m_iip.getDatos().clear();
            // Creamos un hashMap para pasarlos a la siguiente lógica
            HashMap hDatos = new HashMap();
            // putAll keeps every screen field, then aInfoDir and infoPfs overwrite the incoming
            // keys. In the search by entity, "infoPfs" is therefore replaced by null.
            hDatos.putAll(hDatosPantalla);
            hDatos.put("aInfoDir", aInfoDir);
            hDatos.put("infoPfs", iPfs);
            
            if (myLog.isDebugEnabled()){
        		myLog.debug("Datos consultados");
        	}
            m_iip.addDatos(hDatos);

        } catch (Exception e) {
            // The exception is not rethrown. ERDEM0002 and a false result are all the caller gets,
            // and that code later leaves accionDest empty.
            myLog.error("consultaCita(). Excepción.\n" + " m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
        } finally {
            // The facade is released on every exit, including the two early returns inside the
            // try.
            if (ejbFachadaDem != null) {
                ejbFachadaDem.remove();
            }
        }

        return bRetorno;
    }

    /**
     * Este método prepara el paso de datos a la siguiente lógica para la consulta.
     *
     * @return El resultado del proceso.
     */
    private boolean prepararTransferenciaConsulta() {
        boolean bRetorno = true;

        try {
        	if (myLog.isDebugEnabled()){
        		myLog.debug("Dentro de prepararTransferenciaConsulta");
        	}
            // hDatos is the map the worker left at index 0: the new result map on success, or the
            // original screen map after an early return.
            HashMap hDatos = (HashMap) m_iip.getDatos(0);

            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "");

            // accionDest starts empty and becomes "demgestcita" only when the error map is empty.
            // Any error code, including one left by an earlier step, leaves it empty.
            if (m_iip.getMapaMsgErrores().isEmpty()) {
            	hDatos.put("accionDest", "demgestcita");
            }
        } catch (Exception e) {
            // The catch writes the same empty destination. It reads index 0 again, so it relies on
            // the data list still holding a map.
            HashMap hDatos = (HashMap) m_iip.getDatos(0);
            myLog.error("prepararTransferenciaConsulta(). Excepción.\n" + " hDatos:" + hDatos);
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "");
            bRetorno = false;
        }

        return bRetorno;
    }

    /**
     * Método para realizar la modificación de los datos de una Cita de Tutor.<br>
     * Cuando se va a realizar el cambio del Tipo de Entrevista
     *
     * @return El resultado del proceso.
     * @throws java.lang.Exception Si se produce alguna excepción.
     */
    private boolean modificarCita() throws Exception {
    	if (myLog.isDebugEnabled()){
    		myLog.debug("Inicio modificarCita");
    	}
        boolean bRetorno = true;
        boolean anulacion = false;
        EJBFachadaDemanda ejbFachadaDem = null;

        try {
            UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
            // Extraemos del interfaz de datos el hashMap
            HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
            // The edited cita comes under "infoDir" and the stored one under "infoDir_ant". Every
            // comparison below treats "infoDir_ant" as the values before editing, so both must be
            // present.
            InfoDir oInfoDirPantalla = (InfoDir) hDatosPantalla.get("infoDir");
            InfoDir oInfoDirAnt = (InfoDir) hDatosPantalla.get("infoDir_ant");
            InterfaceTV oIntTV = m_iip.getInterfaceTV();
            String plazoCad = oIntTV.getValor("DMD_PLA_CAD_CIT");
            // DMD_PLA_CAD_CIT is a day count that sets how far back the lookup starts. With "30",
            // routings are searched from today minus 30 days. A non-numeric value makes parseInt
            // throw, and the change ends in ERDEM0002 with rollback.
            int numDias = Integer.parseInt(plazoCad);
            Fecha fechaSis = new Fecha();
            Fecha fechaIni = new Fecha();

            fechaIni.sumaDias(-numDias);
            myLog.debug("FECHA INICIO !!!! " + fechaIni.fechaAString());
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            // The end date is passed as null, so the lookup covers everything from fechaIni
            // onwards.
            ArrayList aInfoDir = (ArrayList) ejbFachadaDem.consultarDireccionamientos((String) (oInfoDirPantalla.get("CAM_PFS_TIP_DOC")),
                        (String) (oInfoDirPantalla.get("CAM_PFS_NUM_DOC")), 
                        (String) (oInfoDirPantalla.get("CAM_PFS_LET_DOC")),
                        fechaIni.fechaAString(), null, m_isu);

            String accion = (String) oInfoDirPantalla.get("CAM_DIR_ACC_ENT");
            String fechaCitaDir = (String) oInfoDirAnt.get("CAM_DIR_FEC_CIT");

            if ((aInfoDir != null) && !aInfoDir.isEmpty()) {
                for (int i = 0; i < aInfoDir.size(); i++) {
                    InfoDir infoDir = (InfoDir) aInfoDir.get(i);
                    String estadoCita = (String) infoDir.get("CAM_DIR_EST_CIT");
                    String fechaCita = (String) infoDir.get("CAM_DIR_FEC_CIT");
                    Fecha fecCita = new Fecha(fechaCita);
                    Fecha fecCitaCad = new Fecha(fechaCita);

                    fecCitaCad.sumaDias(Integer.parseInt(plazoCad));

                    // A stored cita takes part only while it is active. That means state "1" with
                    // today before its date, or state "2" with today before its date moved forward
                    // by the same plazo. Example with plazo 30: a state "2" cita dated ten days
                    // ago is compared as if it were dated twenty days ahead.
                    if ((estadoCita != null) && (fechaCita != null) &&
                            (((estadoCita.equalsIgnoreCase("1") && (fechaSis.comparaFechas(fecCita, true) < 0)) ||
                                (estadoCita.equalsIgnoreCase("2") && (fechaSis.comparaFechas(fecCitaCad, true) < 0))))
                        ) {
                        String fechaCitaNew = (String) oInfoDirPantalla.get("CAM_DIR_FEC_CIT");
                        Fecha fecCitaNew = new Fecha(fechaCitaNew);
                        String accionAnt = (String) infoDir.get("CAM_DIR_ACC_ENT");

                        // A clash is an active cita on the same day as the new date whose date
                        // string differs from the old one. Skipping the old date stops the cita
                        // being edited from clashing with itself. If only the interviewer changes,
                        // the stored cita shares the new date but equals fechaCitaDir, so no error
                        // is raised.
                        if (!fechaCitaDir.equalsIgnoreCase(fechaCita) &&
                                ((fecCita.comparaFechas(fecCitaNew, true) == 0))) {
                            Entidades entidad = new Entidades();
                            String idEG = (String) infoDir.get("CAM_DIR_ID_ETG_CIT");
                            Map direccion = entidad.obtenerDireccionEG(idEG);
                            InfoEntidad infoEnt = entidad.getInfoEntidad(idEG);
                            // The ERDEM0147 parameters are positional: cita date, entity name,
                            // short address, municipality as code plus name, then first phone.
                            // Each clashing cita adds its own message, so two clashes produce two
                            // errors.
                            ArrayList param = new ArrayList();
                            param.add(infoDir.get("CAM_DIR_FEC_CIT"));
                            param.add(infoEnt.get("CAM_SEG_ETG_NOM_COM"));
                            param.add(infoEnt.get("CAM_SEG_ETG_DIR_ABR"));

                            String codMun = (String) direccion.get("CAM_SEG_ETG_MUN_COD");
                            InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(codMun, 3);
                            String sMun = codMun + " - " + oAmbitoGeografico.getMunicipio();

                            param.add(sMun);
                            param.add(infoEnt.get("CAM_SEG_ETG_TLF_COD_1"));

                            myLog.debug("SrvGestionarCita, estadoCita " + estadoCita + " fechaCita:" + fechaCita);
                            m_iip.getMapaMsgErrores().addError("ERDEM0147", param);
                            bRetorno = false;
                        }
                    }
                }
            }

            // Any clash leaves bRetorno false. That skips both the cancel-and-recreate path and
            // the motive update, but the result map below is still built from the screen data.
            if (bRetorno) {
            	String entidadGestora = (String)oInfoDirPantalla.get("CAM_DIR_ETG_CIT");
            	String entidadGestoraAnt = (String)oInfoDirAnt.get("CAM_DIR_ETG_CIT");
            	String fechaCita = (String)oInfoDirPantalla.get("CAM_DIR_FEC_CIT");
            	String fechaCitaAnt = (String)oInfoDirAnt.get("CAM_DIR_FEC_CIT");
            	String entrevistadorCita = (String)oInfoDirPantalla.get("CAM_DIR_ENT_CIT");
            	String entrevistadorCitaAnt = (String)oInfoDirAnt.get("CAM_DIR_ENT_CIT");
            	
            	// A change of entity code or date, or any change of interviewer, including one
            	// being added or removed, forces the old cita to be cancelled and a new routing
            	// created. Entity and date in the new data must be non-null because equals is
            	// called on them.
            	if(!entidadGestora.equals(entidadGestoraAnt) || !fechaCita.equals(fechaCitaAnt) || 	    				  
	    				(entrevistadorCita!=null && entrevistadorCitaAnt!=null && !entrevistadorCita.equals(entrevistadorCitaAnt)) || 
	    				(entrevistadorCita!=null && entrevistadorCitaAnt==null) ||
	    				(entrevistadorCita==null && entrevistadorCitaAnt!=null)) {// si cambian la EG, la fecha o el Tutor, hay que anular y crear nueva
            		
            		if (myLog.isDebugEnabled()){
            			myLog.debug("son diferentes");
                	}
            		// The check runs with anular false, so any entity mismatch fails, and it
            		// requires the stored cita to be in state "1". It must run before state "3" is
            		// written on the next line, or the state check would always reject.
            		if (comprobacionAnularCita(oInfoDirAnt, false)) {
            		// Anulamos cita antigua
            			oInfoDirAnt.put("CAM_DIR_EST_CIT", "3");
            			// The old cita, now marked "3", is cancelled. Only when that succeeds is
            			// the new routing created from the edited data, and anulacion records that
            			// the cancelled cita goes back in the result.
            			if (oUtilesServidorDem.anularCita(m_iip, m_isu, m_sc, oInfoDirAnt)) {
            				anulacion = true;
            				bRetorno = direccionamientoDem(oInfoDirPantalla);
            			}else bRetorno = false;
            		}else bRetorno = false;
            	}
                else {
                // Sin cambios de EG, fecha ni Tutor: se modifica el motivo del direccionamiento
	                    if (ejbFachadaDem == null) {
	                        ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
	                    }
	                    // With entity, date and interviewer unchanged, only the routing motive is
	                    // updated. The InfoDir returned by the facade replaces the screen one in
	                    // the result map.
	                    oInfoDirPantalla = ejbFachadaDem.modificarMotivoDireccionamiento(oInfoDirPantalla, 
            	                m_isu);

            	}
            }
            // Limpiamos los datos de entrada
            m_iip.getDatos().clear();

            // Creamos un hashMap para pasarlos a la siguiente lógica
            HashMap hDatos = new HashMap();
            // The result carries all screen fields plus the final "infoDir". "infoDirAnulado" is
            // added only after a successful cancellation, so its presence tells the next step that
            // a new cita replaced the old one.
            hDatos.putAll(hDatosPantalla);
            hDatos.put("infoDir", oInfoDirPantalla);
            if (anulacion) {
            	hDatos.put("infoDirAnulado", oInfoDirAnt);
            }
            
            if (myLog.isDebugEnabled()){
        		myLog.debug("Datos consultados");
        	}
            m_iip.addDatos(hDatos);

        } catch (Exception e) {
            myLog.error("modificarCita(). Excepción.\n" + " m_iip.getDatos(0):" + m_iip.getDatos(0));
            // Rollback is requested because the cancel or routing calls above may already have
            // changed data. ERDEM0002 then makes prepararTransferenciaModificar leave accionDest
            // empty.
            m_sc.setRollbackOnly();
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
        } finally {
            if (ejbFachadaDem != null) {
                ejbFachadaDem.remove();
            }
        }

        return bRetorno;
    }

    /**
     * Este método prepara el paso de datos a la siguiente lógica por si ha habido alguna modificación.
     *
     * @return El resultado del proceso.
     */
    private boolean prepararTransferenciaModificar() {
        boolean bRetorno = true;

        try {
        	if (myLog.isDebugEnabled()){
        		myLog.debug("Dentro de prepararTransferenciaModificar");
        	}
            // Same rule as prepararTransferenciaConsulta: whichever map is at index 0 after
            // modificarCita gets the destination fields.
            HashMap hDatos = (HashMap) m_iip.getDatos(0);

            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "");

            // "demgestcita" is set only with an empty error map. A clash reported as ERDEM0147, or
            // a failed anular check, leaves accionDest empty.
            if (m_iip.getMapaMsgErrores().isEmpty()) {
            	hDatos.put("accionDest", "demgestcita");
            }
            
        } catch (Exception e) {
            HashMap hDatos = (HashMap) m_iip.getDatos(0);
            myLog.error("prepararTransferenciaModificar(). Excepción.\n" + " hDatos:" + hDatos);
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "");
            bRetorno = false;
        }

        return bRetorno;
    }

    /**
     * Este método realiza la comprobación previa al intento de anular la cita de un tutor.
     *
     * @param  oInfoDirPantalla El objeto con los datos correspondientes a la cita de la Demanda.
     * @param  anular           valdrá "true" si es una llamada desde la acción "comprobarAnularCita" y
     * "false" si es desde la acción "modificarCita"
     *
     * @return El resultado del proceso.
     */
    private boolean comprobacionAnularCita(InfoDir oInfoDirPantalla, boolean anular) {
        boolean bRetorno = true;

        try {
        	if (myLog.isDebugEnabled()){
        		myLog.debug("Estamos en comprobacionAnularCita");
        	}
        	if (myLog.isDebugEnabled()){
        		myLog.debug("oInfoDirPantalla"+ oInfoDirPantalla);
        	}
            // Comprobamos la entidad gestora del usuario y la de la cita
            String idEGUsuario = m_isu.getIdEntidadGestora();
            if (myLog.isDebugEnabled()){
        		myLog.debug("idEGUsuario "+ idEGUsuario);
        	}
            String idEGCita = (String)oInfoDirPantalla.get("CAM_DIR_ID_ETG_CIT");
            if (myLog.isDebugEnabled()){
        		myLog.debug("idEGCita "+ idEGCita);
        	}

            // Entities are compared by id. A user whose entity is not the cita's entity goes
            // through the rules below, depending on anular.
            if (!idEGUsuario.equals(idEGCita)) {
            	// For an explicit cancellation check, a user from another entity passes if their
            	// own centre type is 00, 01, 02, 04 or 05; any other type gets ERDEM0174. From
            	// modificarCita, any mismatch gets ERDEM0174.
            	if(anular){
                	Entidades entidades = new Entidades();
                	String tipoEG = entidades.obtenerTipoCentroEG(idEGUsuario);
                	if(!tipoEG.equalsIgnoreCase("02") && !tipoEG.equalsIgnoreCase("05") && !tipoEG.equalsIgnoreCase("01") && !tipoEG.equalsIgnoreCase("00") && !tipoEG.equalsIgnoreCase("04")){
                  	  m_iip.getMapaMsgErrores().addError("ERDEM0174");
                        bRetorno = false;
                	}
                }
            	else{
            		m_iip.getMapaMsgErrores().addError("ERDEM0174");
                    bRetorno = false;
            	}
            }

            // Si no está en estado "Programada" no se puede anular
            String estadoCita = (String)oInfoDirPantalla.get("CAM_DIR_EST_CIT");
            if (myLog.isDebugEnabled()){
        		myLog.debug("estadoCita "+ estadoCita);
        	}
            // This runs even after an entity failure, so ERDEM0174 and ERDEM0175 can be reported
            // together. Example: a type 03 user from another entity checking a cita in state "2"
            // receives both.
            if (!estadoCita.equals("1")) {
                m_iip.getMapaMsgErrores().addError("ERDEM0175");
                bRetorno = false;
            }

            if (myLog.isDebugEnabled()){
        		myLog.debug("Salida de comprobacionAnularCita" + m_iip.getDatos());
        	}
        } catch (Exception e) {
            myLog.error(
                "comprobacionAnularCita(InfoDir oInfoDirPantalla, boolean anular). Excepción.\n" +
                " oInfoDirPantalla:" + oInfoDirPantalla + "\n" + " anular:" + anular + "\n" +
                " m_isu.getIdEntidadGestora():" + m_isu.getIdEntidadGestora());
            // Rollback is requested here too, which also marks the transaction of a modificarCita
            // that called this check.
            m_sc.setRollbackOnly();
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
        }

        return bRetorno;
    }

    /**
     * Este método realiza el direccionamiento de una Demanda.
     *
     * @param  oInfoDirPantalla El objeto con los datos correspondientes a la cita de la Demanda.
     *
     * @return El resultado del proceso.
     */
    private boolean direccionamientoDem(InfoDir oInfoDirPantalla) {
        boolean bRetorno = true;
        UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();

        try {
            // Realizamos el direccionamiento de la persona
            Entidades entidad = new Entidades();
            // The screen carries the entity code. Its id is resolved and stored in
            // CAM_DIR_ID_ETG_CIT before routing, because realizarDireccionamiento receives this
            // same InfoDir.
            String etgCod = (String)oInfoDirPantalla.get("CAM_DIR_ETG_CIT");
            String etgId = entidad.obtenerIdEntidadGestora(etgCod);
            oInfoDirPantalla.put("CAM_DIR_ID_ETG_CIT", etgId);

            // The routing entity recorded in CAM_DIR_ETG_DIR is the user's own. It is separate
            // from the cita entity set just above.
            String entGesDir = m_isu.getIdEntidadGestora();
            oInfoDirPantalla.setInterfaceTV(m_iip.getInterfaceTV());
            oInfoDirPantalla.put("CAM_DIR_ETG_DIR", entGesDir);

           // The last argument is "N" here and in the ordinary DIRECCIONAR path. The urgent path
           // passes "S".
           HashMap resultado = oUtilesServidorDem.realizarDireccionamiento(m_iip, m_isu, m_sc, oInfoDirPantalla, "N");

           String res = (String)resultado.get("Resultado");

            // Only a "Resultado" equal to "error", ignoring case, counts as failure, and it is
            // reported as ERDEM0002.
            if (res.equalsIgnoreCase("error")) {
                m_iip.getMapaMsgErrores().addError("ERDEM0002");
                bRetorno = false;
            }
        } catch (Exception e) {
            myLog.error("direccionamientoDem(InfoDir oInfoDirPantalla). Excepción.\n" + " oInfoDirPantalla:" +
                        oInfoDirPantalla);
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
        }

        return bRetorno;
    }

    /**
     * Este método realiza la comprobación de una Cita para ver si se puede anular.
     *
     * @param anular Si vale true es una llamada desde la acción "comprobarAnularCita", si vale false es
     * una llamada desde el "modificarCita" que depende de si se puede anular la Cita.
     *
     * @return El resultado del proceso.
     */
    private InterfaceInfoProceso procesarComprobarAnularCita(boolean anular) {
        try {
        	if (myLog.isDebugEnabled()){
        		myLog.debug("Entrada en procesarComprobarAnularCita");
        	}
            // The boolean is dropped and m_iip's data is left as received. The caller gets its own
            // screen map back, and the outcome shows only as ERDEM0174, ERDEM0175 or ERDEM0002 in
            // the error map.
            comprobarAnularCita(anular);
            if (myLog.isDebugEnabled()){
        		myLog.debug("Salida de procesarComprobarAnularCita" + m_iip.getDatos());
        	}
        } catch (Exception e) {
            myLog.error("procesarComprobarAnularCita(boolean anular). Excepción.\n" + " m_iip.getDatos():" +
                        m_iip.getDatos() + "\n" + " anular:" + anular);
        }

        return m_iip;
    }

    /**
     * Este método realiza la comprobación de una cita para tutores.
     *
     * @param anular Si vale true es una llamada desde la acción "comprobarAnularCita", si vale false es
     * una llamada desde el "modificarCita" que depende de si se puede anular la Cita.
     *
     * @return El resultado del proceso.
     */
    private boolean comprobarAnularCita(boolean anular) {
        boolean bRetorno = true;

        try {
        	if (myLog.isDebugEnabled()){
        		myLog.debug("Estamos en comprobarAnularCita");
        	}
            HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
            // The cita is taken from "infoDir" in the first data map and passed on with the anular
            // flag unchanged.
            InfoDir oInfoDirPantalla = (InfoDir) hDatosPantalla.get("infoDir");

            bRetorno = comprobacionAnularCita(oInfoDirPantalla, anular);
            if (myLog.isDebugEnabled()){
        		myLog.debug("Salida de comprobarAnularCita" + m_iip.getDatos());
        	}
        } catch (Exception e) {
            myLog.error("comprobarAnularCita(boolean anular). Excepción.\n" + " m_iip.getDatos(0):" +
                        m_iip.getDatos(0));
            m_sc.setRollbackOnly();
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
        }

        return bRetorno;
    }

    /**
     * Este método se encarga de llamar al método que realiza la anulación de una cita para un trabajador.
     *
     * @return El resultado del proceso.
     */
    private InterfaceInfoProceso procesarAnularCita() {
        try {
        	if (myLog.isDebugEnabled()){
        		myLog.debug("Entrada en procesarAnularCita");
        	}
            anularCita();
            if (myLog.isDebugEnabled()){
        		myLog.debug("Salida de procesarAnularCita" + m_iip.getDatos());
        	}
        } catch (Exception e) {
            myLog.error("procesarAnularCita(). Excepción.\n" + " m_iip.getDatos():" + m_iip.getDatos());
        }

        return m_iip;
    }

    /**
     * Este método llama al método que realiza la anulación de una cita para un trabajador.
     *
     * @return El resultado del proceso.
     */
    private boolean anularCita() {
        boolean bRetorno = true;

        try {
        	if (myLog.isDebugEnabled()){
        		myLog.debug("Estamos en anularCita");
        	}
            UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
            HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
            InfoDir oInfoDirPantalla = (InfoDir) hDatosPantalla.get("infoDir");

            // The cancellation is done entirely by UtilesServidorDem.anularCita on the cita
            // exactly as received. This action does not run comprobacionAnularCita itself; that
            // check belongs to the separate COMPROBAR_ANULAR_CITA action.
            bRetorno = oUtilesServidorDem.anularCita(m_iip, m_isu, m_sc, oInfoDirPantalla);

            if (myLog.isDebugEnabled()){
        		myLog.debug("Salida de anularCita" + m_iip.getDatos());
        	}
        } catch (Exception e) {
            myLog.error("anularCita(). Excepción.\n" + " m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_sc.setRollbackOnly();
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
        }

        return bRetorno;
    }

    /**
     * Este método se encarga de llamar al método que realiza la informar de una cita para un trabajador.
     *
     * @return El resultado del proceso.
     */
    private InterfaceInfoProceso procesarInformarCita() {
        try {
        	if (myLog.isDebugEnabled()){
        		myLog.debug("Entrada en procesarInformarCita");
        	}
            informarCita();
            if (myLog.isDebugEnabled()){
        		myLog.debug("Salida de procesarInformarCita" + m_iip.getDatos());
        	}
        } catch (Exception e) {
            myLog.error("procesarInformarCita(). Excepción.\n" + " m_iip.getDatos():" + m_iip.getDatos());
        }

        return m_iip;
    }

    /**
     * Este método llama al método que realiza el informar de una cita para un trabajador.
     *
     * @return El resultado del proceso.
     * @throws java.lang.Exception Si se produce alguna excepción.
     */
    private boolean informarCita() throws Exception {
        boolean bRetorno = true;
        InfoDir oInfoDirPantalla;
        InfoDir oInfoDir;
        InfoPfs infoPfs;
        InfoDir infoDir;
        EJBFachadaDemanda ejbFachadaDem = null;
        

        try {
        	if (myLog.isDebugEnabled()){
        		myLog.debug("Estamos en informarCita");
        	}
            HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
            // oInfoDirPantalla and infoDir both read "infoDir", so they are the same object.
            // infoPfs is only written to the log.
            oInfoDirPantalla = (InfoDir) hDatosPantalla.get("infoDir");

            infoPfs = (InfoPfs) hDatosPantalla.get("infoPfs");
            infoDir = (InfoDir) hDatosPantalla.get("infoDir");
            
            if (myLog.isDebugEnabled()){
        		myLog.debug("DIR previo a informar"+infoPfs);
        	}
            // Comprobamos la entidad gestora del usuario y la de la cita
            String idEGUsuario = m_isu.getIdEntidadGestora();
            String idEGCita = (String) infoDir.get("CAM_DIR_ID_ETG_CIT");

            // Unlike comprobacionAnularCita, another entity is accepted when
            // esEntVinculadaSuperior approves the pair (user entity, cita entity), whatever the
            // centre type. Otherwise ERDEM0174 stops the confirmation.
            if (!idEGUsuario.equals(idEGCita)) {
            	Entidades entidades = new Entidades();
            	if(!entidades.esEntVinculadaSuperior(idEGUsuario, idEGCita)){
	            	m_iip.getMapaMsgErrores().addError("ERDEM0174");
	                bRetorno = false;
            	}
            }
            // The confirmation is sent only after the entity check passes. The InfoDir it returns
            // is logged, and m_iip's data is left as received.
            if(bRetorno){
            	ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            	oInfoDir =ejbFachadaDem.modificarDireccionamientoConfirmarEntrevista(oInfoDirPantalla, m_isu);
            	if (myLog.isDebugEnabled()){
            		myLog.debug("oInfoDir"+oInfoDir);
            	}	
            }
            

            if (myLog.isDebugEnabled()){
        		myLog.debug("Salida de informarCita" + m_iip.getDatos());
        	}
        } catch (Exception e) {
            myLog.error("informarCita(). Excepción.\n" + " m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_sc.setRollbackOnly();
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
        } finally {
        	if (ejbFachadaDem != null) {
                  ejbFachadaDem.remove();
            }
        	
        }

        return bRetorno;
    }

    /**
     * Se encarga de procesar la consulta sobre las Citas de Trabajador.
     *
     * @return Un objeto del tipo InterfaceInfoProceso con la información relacionada con la ejecución de la lógica.
     */
    private InterfaceInfoProceso procesarConsulta() {
        try {
            if (myLog.isDebugEnabled()) {
                myLog.debug("Entrada en procesarConsulta");
            }
            // The direct tutor routing screen reuses the generic consultation transfer. It
            // therefore goes to "demgestcita" when no error remains.
            consultaDireDir();
            prepararTransferenciaConsulta();
            if (myLog.isDebugEnabled()) {
                myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
            }
        } catch (Exception e) {
            myLog.error("procesarConsulta(). Excepción.\n" + " m_iip.getDatos():" + m_iip.getDatos());
        }

        return m_iip;
    }

    /**
     * Se encarga de realizar la consulta para las Citas de Trabajador.
     *
     * @return El resultado del proceso.
     * @throws java.lang.Exception Si se produce alguna excepción.
     */
    private boolean consultaDireDir() throws Exception {
        boolean bRetorno = true;
        UtilesDem oUtilesDem = new UtilesDem();
        EJBFachadaDemanda ejbFachadaDem = null;

        try {
            // Extraemos del interfaz de datos el hashMap
            HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
            InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
            ConsultasPfs lConsultasPfs = new ConsultasPfs();
            
            // The person is looked up for routing. ERPFS0048 is removed right after, so that code
            // alone does not empty accionDest in prepararTransferenciaConsulta.
            InfoPfs oInfoPfsDatos = lConsultasPfs.consultaPfsDireccionamiento(m_iip,
            		m_isu, oInfoPfsPantalla);
            // The raw confidentiality flag is kept. Any non-null value other than "N" later
            // selects the protected entity list.
            String estaProtegida = (String) oInfoPfsDatos.get("CAM_CCAA_PFS_IND_CONF");
            m_iip.getMapaMsgErrores().eliminaError("ERPFS0048");
            
            if (myLog.isDebugEnabled()){
        		myLog.debug("Datos de Persona Física"+oInfoPfsDatos);
        	}

            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

            InfoDem oInfoDemDatos = null;
            InfoDir oInfoDirDatos = new InfoDir();
            oInfoDirDatos.setInterfaceTV(m_iip.getInterfaceTV());
            // The default InfoDir is marked NO_EXISTE. Only the branch for a person not found
            // keeps this object; a found person gets a fresh one.
            oInfoDirDatos.addError("NO_EXISTE");
            ArrayList aInfoDir = new ArrayList();
            InterfaceTV oIntTV = m_iip.getInterfaceTV();

            // Comprobamos si existe la persona física
            if (oInfoPfsDatos.getExiste()) {
                if (myLog.isDebugEnabled()){
            		myLog.debug("Existe a local");
            	}
                /***********************************/
                /* Direccionamiento de Demanda */
                /***********************************/
                oInfoDirDatos = new InfoDir();
                // For a found person the new InfoDir takes the document fields, the name and both
                // surnames from the looked-up record.
                oInfoDirDatos.put("CAM_PFS_TIP_DOC", oInfoPfsDatos.get("CAM_PFS_TIP_DOC"));
                oInfoDirDatos.put("CAM_PFS_LET_DOC", oInfoPfsDatos.get("CAM_PFS_LET_DOC"));
                oInfoDirDatos.put("CAM_PFS_NUM_DOC", oInfoPfsDatos.get("CAM_PFS_NUM_DOC"));
                oInfoDirDatos.put("CAM_DIR_NOM", oInfoPfsDatos.get("CAM_PFS_NOM"));
                oInfoDirDatos.put("CAM_DIR_APE_1", oInfoPfsDatos.get("CAM_PFS_APE_1"));
                oInfoDirDatos.put("CAM_DIR_APE_2", oInfoPfsDatos.get("CAM_PFS_APE_2"));

                // Address and phone are copied only for records whose PROCEDENCIA is
                // PROCEDENCIA_CCAA. For other origins CAM_DIR_COD_POS stays unset, so the
                // postal-code route to an inscription entity below is not taken.
                if ((oInfoPfsDatos.get("PROCEDENCIA")!=null) && oInfoPfsDatos.get("PROCEDENCIA").equals("PROCEDENCIA_CCAA")) {
                    oInfoDirDatos.put("CAM_DIR_VIA", oInfoPfsDatos.get("CAM_PFS_TIP_VIA_RES"));
                    oInfoDirDatos.put("CAM_DIR_NOM_VIA", oInfoPfsDatos.get("CAM_PFS_NOM_VIA_RES"));
                    oInfoDirDatos.put("CAM_DIR_NUM_VIA", oInfoPfsDatos.get("CAM_PFS_NUM_VIA_RES"));
                    oInfoDirDatos.put("CAM_DIR_BIS_DUP", oInfoPfsDatos.get("CAM_PFS_BIS_DUP_RES"));
                    oInfoDirDatos.put("CAM_DIR_ESC", oInfoPfsDatos.get("CAM_PFS_ESC_RES"));
                    oInfoDirDatos.put("CAM_DIR_PIS", oInfoPfsDatos.get("CAM_PFS_PIS_RES"));
                    oInfoDirDatos.put("CAM_DIR_LET", oInfoPfsDatos.get("CAM_PFS_LET_NUM_PUE_RES"));
                    oInfoDirDatos.put("CAM_DIR_PRO", oInfoPfsDatos.get("CAM_PFS_PRO_RES"));
                    oInfoDirDatos.put("CAM_DIR_MUN", oInfoPfsDatos.get("CAM_PFS_MUN_RES"));
                    oInfoDirDatos.put("CAM_DIR_LOC", oInfoPfsDatos.get("CAM_PFS_LOC_RES"));
                    oInfoDirDatos.put("CAM_DIR_ENT_SIN", oInfoPfsDatos.get("CAM_PFS_ENT_SNG_RES"));
                    oInfoDirDatos.put("CAM_DIR_COD_POS", oInfoPfsDatos.get("CAM_PFS_CPS_RES"));
                    oInfoDirDatos.put("CAM_DIR_TLF", oInfoPfsDatos.get("CAM_PFS_TLF_CON_1"));
                }

                // Obtenemos los datos del Direccionamiento
                oInfoDemDatos = ejbFachadaDem.consultarDemDireccionamientoParametros((String) (oInfoPfsPantalla.get(
                            "CAM_PFS_TIP_DOC")),
                        (String) (oInfoPfsPantalla.get("CAM_PFS_NUM_DOC")),
                        (String) (oInfoPfsPantalla.get("CAM_PFS_LET_DOC")), m_isu, m_iip.getModulo(),
                        m_iip.getProceso());

                // Se convierte en inexistente cuando no tiene permisos
                if((oInfoDemDatos==null)||(oInfoDemDatos.getErrores().contains("NO HAY PRIVILEGIOS"))){
                	// The demand is fetched with the document from the screen InfoPfs, plus this
                	// request's module and process. A null demand, or one carrying "NO HAY
                	// PRIVILEGIOS", becomes the placeholder from getInfoDemInexistente, so later
                	// steps treat both like a missing demand.
                	oInfoDemDatos = oUtilesDem.getInfoDemInexistente();
                }                   

            } else {
                // For an unknown person, the NO_EXISTE InfoDir keeps the document. It also keeps
                // the first name and first surname when the screen had them. The second surname is
                // not copied.
                oInfoDirDatos.put("CAM_PFS_TIP_DOC", oInfoPfsDatos.get("CAM_PFS_TIP_DOC"));
                oInfoDirDatos.put("CAM_PFS_LET_DOC", oInfoPfsDatos.get("CAM_PFS_LET_DOC"));
                oInfoDirDatos.put("CAM_PFS_NUM_DOC", oInfoPfsDatos.get("CAM_PFS_NUM_DOC"));

                if (oInfoPfsPantalla.get("CAM_PFS_NOM") != null) {
                    oInfoDirDatos.put("CAM_DIR_NOM", oInfoPfsPantalla.get("CAM_PFS_NOM"));
                }

                if (oInfoPfsPantalla.get("CAM_PFS_APE_1") != null) {
                    oInfoDirDatos.put("CAM_DIR_APE_1", oInfoPfsPantalla.get("CAM_PFS_APE_1"));
                }
            }

            if (bRetorno && ((oInfoPfsDatos == null) || !oInfoPfsDatos.getExiste() ||
                    ((oInfoPfsDatos.get("PROCEDENCIA")!=null) && oInfoPfsDatos.get("PROCEDENCIA").equals("PROCEDENCIA_SEPE"))) &&
                    ((oInfoDemDatos == null) || !oInfoDemDatos.getExiste()) && (aInfoDir != null) &&
                    !aInfoDir.isEmpty()) {
                oInfoDirDatos = (InfoDir) aInfoDir.get(0);

                String fechaAux = (String) oInfoDirDatos.get("CAM_DIR_FEC_DIR");
                if (myLog.isDebugEnabled()){
            		myLog.debug("Fecha 1:"+fechaAux);
            	}
                Fecha fAux = new Fecha(fechaAux);

                for (int i = 1; i < aInfoDir.size(); i++) {
                    InfoDir infoDirAux = (InfoDir) aInfoDir.get(i);
                    fechaAux = (String) infoDirAux.get("CAM_DIR_FEC_DIR");
                    if (myLog.isDebugEnabled()){
                		myLog.debug("Fecha 2:"+fechaAux);
                	}
                    if(fechaAux!=null){
                       Fecha fAux2 = new Fecha(fechaAux);

                       if (fAux.comparaFechas(fAux2, true)>0) {
                         fAux = fAux2;
                         oInfoDirDatos = infoDirAux;
                         if (myLog.isDebugEnabled()){
                     		myLog.debug("InfoDir Elegido"+oInfoDirDatos);
                     	}
                       }
                	}
                }
                if (myLog.isDebugEnabled()){
            		myLog.debug("InfoDir Elegido"+oInfoDirDatos);
            	}
                String codPos = (String) oInfoDirDatos.get("CAM_DIR_COD_POS");
                InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(codPos, 7);

                if (oAmbitoGeografico != null) {
                    String provincia = oAmbitoGeografico.getCodProvincia();

                    oInfoDirDatos.put("CAM_DIR_PRO", provincia);

                    String isla = oAmbitoGeografico.getCodIsla();

                    oInfoDirDatos.put("CAM_DIR_ISL", isla);
                }
            }

            /*****************************/
            /* Centro Colaborador Empleo */
            /*****************************/

            // Comprobamos si la Entidad Gestora es un Centro Colaborador de Empleo o no
            Entidades entidad = new Entidades();
            // The user's centre type and DMD_DIR_CEN_COL decide which entities this user can route
            // to.
            String idEG = m_isu.getIdEntidadGestora();
            String codEG = null;
            HashMap hEGDir = new HashMap();
            HashMap hEGAux = new HashMap();
            String tipoEG = entidad.obtenerTipoCentroEG(idEG);
            String paramCC = oIntTV.getValor("DMD_DIR_CEN_COL");

            // A type 03 user with DMD_DIR_CEN_COL "S" may only route to their own entity: "EG"
            // holds its code and hEGDir stays empty. Every other case leaves "EG" null and fills
            // hEGDir with a list.
            if ((tipoEG != null) && tipoEG.equalsIgnoreCase("03") &&
                    ((paramCC != null) && paramCC.equalsIgnoreCase("S"))) {
                InfoEntidad infoEG = entidad.getInfoEntidad(idEG);

                codEG = (String) infoEG.get("CAM_SEG_ETG_COD");
            } else {
            	Map hEGAuxI = new HashMap();
            	// The flag chooses between the protected entity list and the general one. A null
            	// flag is treated like "N".
            	if (estaProtegida !=null && !(estaProtegida.contentEquals("N"))) {
            		hEGAuxI = (HashMap)obtenerEGProtegidas();
            	} else {
            		hEGAuxI = (HashMap)obtenerEG();
            	}
            	
            	// Comprobamos si la EG es vigente
            	Iterator it = hEGAuxI.keySet().iterator();
            	// One connection is shared by all the validity checks in the loop. The finally
            	// block closes it and ignores any error from closing.
            	Connection conn = FactoriaConexiones.getConnection(false);
            	try {
            		while(it.hasNext()) {
            			String codiEG = (String)it.next();
            			String identEG = entidad.obtenerIdEntidadGestora(codiEG);
            			// Each candidate code is mapped to its id and kept only if esVigenteEG
            			// accepts it. The displayed value is kept unchanged. Example: a list {A,
            			// B} where only B is current gives hEGDir {B}.
            			if (entidad.esVigenteEG(identEG, conn)) {
            				hEGAux.put(codiEG,hEGAuxI.get(codiEG));
            			}
            		}
            		hEGDir.putAll(hEGAux);
            	} finally {
            		try {
            			conn.close();
            		} catch (Exception ee) {
            			// Se ignoran los errores al cerrar la conexión
            		}
            	}
            }

            /*****************************/
            /* Entidad Gestora Inscripción */
            /*****************************/
            ArrayList aInfoEntIA = new ArrayList();

            // When a real demand names an inscription entity in CAM_DEM_ID_ENT_GES_IA, that entity
            // is used. No postal-code lookup happens in that case.
            if ((oInfoDemDatos != null) && oInfoDemDatos.getExiste() &&
                    (oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA") != null)) {
                String idEGIns = (String) oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA");
                Map infoEG = entidad.obtenerDireccionEG(idEGIns);
				InfoEntidad infoEnt = entidad.getInfoEntidad(idEGIns);
				// The entity data is merged over the address map, so entity values win on shared
				// keys. The postal-code branch below merges the other way round.
				infoEG.putAll(infoEnt);
                aInfoEntIA.add(infoEG);
            } else if ((oInfoDirDatos != null) && (((String) oInfoDirDatos.get("CAM_DIR_COD_POS")) != null)) {
                // Without such a demand, a postal code on the InfoDir is required. A type 05 user
                // supplies their own entity; anyone else gets the entity obtenerEGZonaParaDirecc
                // assigns to the postal code and municipality.
                String idEntGestInsc = null;

                if (entidad.obtenerTipoCentroEG(m_isu.getIdEntidadGestora()).equalsIgnoreCase("05")) { // el usuario es del S.O.
                    idEntGestInsc = m_isu.getIdEntidadGestora();
                } else {
                	UtilesServidorDemEtg utilServDemEtg=new UtilesServidorDemEtg();
                    InfoEntidad infoEntidad = utilServDemEtg.obtenerEGZonaParaDirecc(m_iip,m_isu, 
                    		(String) oInfoDirDatos.get("CAM_DIR_COD_POS"), (String) oInfoDirDatos.get("CAM_DIR_MUN"),false);

                    if (myLog.isDebugEnabled()){
                		myLog.debug("Id. EG insc/ads. ---> "+infoEntidad.get("CAM_SEG_ETG_ID"));
                	}
                    idEntGestInsc = (String) infoEntidad.get("CAM_SEG_ETG_ID");
                    m_iip.getMapaMsgAdvertencias().eliminaError("ARDEM0001"); //eliminamos el mensaje de advertencia si lo hay
                }

                // A null id adds nothing. aInfoEntIA ends up with zero or one entry, because the
                // two branches above exclude each other.
                if (idEntGestInsc != null) {
                	Map dirEG = entidad.obtenerDireccionEG(idEntGestInsc);
                	InfoEntidad infoEntIA = entidad.getInfoEntidad(idEntGestInsc);
                	// Here the address map is merged over the entity data, so address values win
                	// on shared keys.
                	infoEntIA.putAll(dirEG);
                    aInfoEntIA.add(infoEntIA);
                }
            }

            // Limpiamos los datos de entrada
            m_iip.getDatos().clear();

            // Creamos un hashMap para pasarlos a la siguiente lógica
            HashMap hDatos = new HashMap();

            // These seven keys replace all screen data. prepararTransferenciaConsulta then adds
            // moduloDest and accionDest to this same map.
            hDatos.put("infoPfs", oInfoPfsDatos);
            hDatos.put("infoDem", oInfoDemDatos);
            hDatos.put("infoDir", oInfoDirDatos);
            hDatos.put("EG", codEG);
            hDatos.put("hEGDir", hEGDir);
            hDatos.put("aInfoEntIA", aInfoEntIA);
            hDatos.put ("estaProtegida", estaProtegida);
            if (myLog.isDebugEnabled()){
        		myLog.debug("Datos consultados"+hDatos);
        	}
            m_iip.addDatos(hDatos);

        } catch (Exception e) {
            myLog.error("consultaDireDir(). Excepción.\n" + " m_iip.getDatos(0):" + m_iip.getDatos(0), e);
            // This query reports ERDEM0168 instead of ERDEM0002 and logs the exception with its
            // stack trace.
            m_iip.getMapaMsgErrores().addError("ERDEM0168");
            bRetorno = false;
        } finally {
            if (ejbFachadaDem != null) {
                ejbFachadaDem.remove();
            }
        }

        return bRetorno;
    }

    /**
     * Este método obtiene las entidades gestoras de colocación.
     *
     * @return El resultado del proceso.
     */
    private Map obtenerEG() {
        HashMap hEG = new HashMap();

        try {
            Entidades entidad = new Entidades();
            String idEG = m_isu.getIdEntidadGestora();
            InterfaceTV oTV = m_iip.getInterfaceTV();
            String paramCC = oTV.getValor("DMD_DIR_CEN_COL");

            // With DMD_DIR_CEN_COL "S", the list comes from entities classified "03". Otherwise it
            // comes from the ENTIGEES table elements for CAM_DIR_ETG_CIT.
            if ((paramCC != null) && paramCC.equalsIgnoreCase("S")) {
                String tipoEG = entidad.obtenerTipoCentroEG(idEG);
                hEG = (HashMap)entidad.getEntidadesPorClasificacion("03");

                // A null result from the classification lookup becomes an empty map, so callers
                // can iterate without checking.
                if (hEG == null) {
                    hEG = new HashMap();
                }

                if (myLog.isDebugEnabled()){
            		myLog.debug("tipEG "+tipoEG);
            	}
                // Users of centre type 02, 04 or 05 also get their own entity added, keyed by code
                // with the commercial name as value. Other types see only the classified list.
                if ((tipoEG != null) &&
                        (tipoEG.equals("02") ||
                            tipoEG.equals("05") ||
                        	tipoEG.equals("04"))) {
                    InfoEntidad infoEG = entidad.getInfoEntidad(idEG);
                    String codEG = (String) infoEG.get("CAM_SEG_ETG_COD");
                    String nomCom = (String) infoEG.get("CAM_SEG_ETG_NOM_COM");

                    hEG.put(codEG, nomCom);
                }
            } else {
            	Map hEGAux = oTV.getElementos("ENTIGEES","CAM_DIR_ETG_CIT");
            	hEG.putAll(hEGAux);
            }
        } catch (Exception e) {
            // On failure ERDEM0002 is added, and whatever was collected so far is returned,
            // possibly an empty map.
            myLog.error("obtenerEG(). Excepción.\n" + " m_isu.getIdEntidadGestora():" +
                        m_isu.getIdEntidadGestora());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }

        return hEG;
    }
    
    /**
     * Este método obtiene las entidades gestoras de colocación que realizan atención especializada.
     *
     * @return El resultado del proceso.
     */
    private Map obtenerEGProtegidas() {
        HashMap hEG = new HashMap();

        try {
            Entidades entidad = new Entidades();
            String idEG = m_isu.getIdEntidadGestora();
            InterfaceTV oTV = m_iip.getInterfaceTV();
            String paramCC = oTV.getValor("DMD_DIR_CEN_COL");

            // Built the same way as obtenerEG, with the same rule for the user's own entity. Only
            // the sources differ: getEntidadesGestProtegidas for "03", or the ETGCONDESP table.
            if ((paramCC != null) && paramCC.equalsIgnoreCase("S")) {
                String tipoEG = entidad.obtenerTipoCentroEG(idEG);
                hEG = (HashMap)entidad.getEntidadesGestProtegidas("03");

                if (hEG == null) {
                    hEG = new HashMap();
                }

                if (myLog.isDebugEnabled()){
            		myLog.debug("tipEG "+tipoEG);
            	}
                if ((tipoEG != null) &&
                        (tipoEG.equals("02") ||
                            tipoEG.equals("05") ||
                        	tipoEG.equals("04"))) {
                    InfoEntidad infoEG = entidad.getInfoEntidad(idEG);
                    String codEG = (String) infoEG.get("CAM_SEG_ETG_COD");
                    String nomCom = (String) infoEG.get("CAM_SEG_ETG_NOM_COM");

                    hEG.put(codEG, nomCom);
                }
            } else {
            	// Without DMD_DIR_CEN_COL "S", the protected list is the ETGCONDESP table elements
            	// for CAM_DIR_ETG_CIT.
            	Map hEGAux = oTV.getElementos("ETGCONDESP","CAM_DIR_ETG_CIT");
            	hEG.putAll(hEGAux);
            }
        } catch (Exception e) {
            myLog.error("obtenerEG(). Excepción.\n" + " m_isu.getIdEntidadGestora():" +
                        m_isu.getIdEntidadGestora());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }

        return hEG;
    }

    /**
     * Este método se encarga de llamar al método que realiza el direccionamiento de un trabajador.
     *
     * @return El resultado del proceso.
     */
    private InterfaceInfoProceso procesarDireccionamiento() {
        // The worker's boolean is ignored; accionDest and the error map carry the outcome. A
        // failure while reading the data map happens before the worker's own try, so it lands here
        // and adds no error code.
        try {
        	if (myLog.isDebugEnabled()){
        		myLog.debug("Entrada en procesarDireccionamiento");
        	}
            // Realizamos el direccionamiento de la demanda
            direccionamientoDem();
            if (myLog.isDebugEnabled()){
        		myLog.debug("Salida de procesarDireccionamiento" + m_iip.getDatos());
        	}
        } catch (Exception e) {
            myLog.error("procesarDireccionamiento(). Excepción.\n" + " m_iip.getDatos():" +
                        m_iip.getDatos());
        }

        return m_iip;
    }

    /**
     * Este método llama al método que realiza el direccionamiento de un trabajador.
     *
     * @return El resultado del proceso.
     * @throws java.lang.Exception Si se produce alguna excepción.
     */
    private boolean direccionamientoDem() throws Exception {
        boolean bRetorno = true;
        UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
        EJBFachadaDemanda ejbFachadaDem = null;
        // The map is read outside the try so every catch can clear accionDest on the same object.
        HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);

        try {
            InfoDir oInfoDirPantalla = (InfoDir) hDatosPantalla.get("infoDir");
            Entidades entidad = new Entidades();
            // moduloDest is set first so every exit has it. accionDest is set only after all
            // checks pass, and cleared on each failure path.
            hDatosPantalla.put("moduloDest", "DEM");
            
            InterfaceTV oIntTV = m_iip.getInterfaceTV();
            // Same lookup window as modificarCita: routings from today minus DMD_PLA_CAD_CIT days,
            // with no end date.
            String plazoCad = oIntTV.getValor("DMD_PLA_CAD_CIT");
            int numDias = Integer.parseInt(plazoCad);
            Fecha fechaSis = new Fecha();
            Fecha fechaIni = new Fecha();

            fechaIni.sumaDias(-numDias);
            myLog.debug("FECHA INICIO !!!! " + fechaIni.fechaAString());
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            ArrayList aInfoDir = (ArrayList) ejbFachadaDem.consultarDireccionamientos((String) (oInfoDirPantalla.get("CAM_PFS_TIP_DOC")),
                        (String) (oInfoDirPantalla.get("CAM_PFS_NUM_DOC")), 
                        (String) (oInfoDirPantalla.get("CAM_PFS_LET_DOC")),
                        fechaIni.fechaAString(), null, m_isu);

            String accion = (String) oInfoDirPantalla.get("CAM_DIR_ACC_ENT");
            // Comprobamos si tiene una cita programada para la misma fecha. En caso afirmativo,
            // se informan los datos de la EG de esa cita.
            if ((aInfoDir != null) && !aInfoDir.isEmpty()) {
                if (myLog.isDebugEnabled()){
            		myLog.debug("ArrayList de InfoDir"+aInfoDir);
            	}
                for (int i = 0; i < aInfoDir.size(); i++) {
                    InfoDir infoDir = (InfoDir) aInfoDir.get(i);
                    String estadoCita = (String) infoDir.get("CAM_DIR_EST_CIT");
                    String fechaCita = (String) infoDir.get("CAM_DIR_FEC_CIT");
                    Fecha fecCita = new Fecha(fechaCita);
                    Fecha fecCitaCad = new Fecha(fechaCita);

                    fecCitaCad.sumaDias(Integer.parseInt(plazoCad));

                    // Same activity rule as modificarCita: state "1" before its date, or state "2"
                    // before its date plus the plazo.
                    if ((estadoCita != null) && (fechaCita != null) &&
                            (((estadoCita.equalsIgnoreCase("1") && (fechaSis.comparaFechas(fecCita, true) < 0)) ||
                                (estadoCita.equalsIgnoreCase("2") && (fechaSis.comparaFechas(fecCitaCad, true) < 0))))
                        ) {
                        String fechaCitaNew = (String) oInfoDirPantalla.get("CAM_DIR_FEC_CIT");
                        Fecha fecCitaNew =new Fecha(fechaCitaNew);
                        String accionAnt = (String) infoDir.get("CAM_DIR_ACC_ENT");

                        // Any active cita on the same day blocks the new one. There is no
                        // exclusion of an old date and no action match here, unlike the
                        // modification and urgent paths.
                        if ((fecCita.comparaFechas(fecCitaNew, true) == 0)) {
                            String idEG = (String) infoDir.get("CAM_DIR_ID_ETG_CIT");
                            Map direccion = entidad.obtenerDireccionEG(idEG);
                            InfoEntidad infoEnt = entidad.getInfoEntidad(idEG);
                            // Positional ERDEM0147 parameters, one message per clashing cita:
                            // date, entity name, short address, municipality code and name, first
                            // phone.
                            ArrayList param = new ArrayList();
                            param.add(infoDir.get("CAM_DIR_FEC_CIT"));
                            param.add(infoEnt.get("CAM_SEG_ETG_NOM_COM"));
                            param.add(infoEnt.get("CAM_SEG_ETG_DIR_ABR"));

                            String codMun = (String) direccion.get("CAM_SEG_ETG_MUN_COD");
                            InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(codMun, 3);
                            String sMun = codMun + " - " + oAmbitoGeografico.getMunicipio();

                            param.add(sMun);
                            param.add(infoEnt.get("CAM_SEG_ETG_TLF_COD_1"));

                            m_iip.getMapaMsgErrores().addError("ERDEM0147", param);
                            bRetorno = false;
                        }
                    }
                }
            }
            if (bRetorno) {
                // Action "5" is accepted only for someone with no demand. An existing local demand
                // raises ERDEM0173 on field CAM_DIR_ACC_ENT, and so does any error returned by the
                // remote lookup.
                if ((accion != null) && accion.equalsIgnoreCase("5")) {
                    InfoDem oInfoDem = (InfoDem) hDatosPantalla.get("infoDem");

                    if ((oInfoDem != null) && oInfoDem.getExiste()) {
                        m_iip.getMapaMsgErrores().addError("CAM_DIR_ACC_ENT", "ERDEM0173");
                        bRetorno = false;
                    } else {
                        InfoDem infoDemRemoto = ejbFachadaDem.consultarRemoto((String) (oInfoDirPantalla.get("CAM_PFS_TIP_DOC")),
                                (String) (oInfoDirPantalla.get("CAM_PFS_NUM_DOC")),
                                (String) (oInfoDirPantalla.get("CAM_PFS_LET_DOC")), m_isu, m_iip.getModulo(),
                                m_iip.getProceso());
                        List errores = infoDemRemoto.getErrores();

                        if ((errores != null) && !errores.isEmpty()) {
                            m_iip.getMapaMsgErrores().addError("CAM_DIR_ACC_ENT", "ERDEM0173");
                            bRetorno = false;
                        }
                    }
                }

                if (bRetorno) {
                    // The cita entity code is resolved to its id. That id is used both for the
                    // routing and for a later reassignment of the gestión entity.
                    String etgCod = (String) oInfoDirPantalla.get("CAM_DIR_ETG_CIT");
                    String etgId = entidad.obtenerIdEntidadGestora(etgCod);
                    oInfoDirPantalla.put("CAM_DIR_ID_ETG_CIT", etgId);
                    // The destination is set before routing and cleared again if
                    // realizarDireccionamiento reports "error" or the change of situation fails.
                    hDatosPantalla.put("accionDest", "demgestcitatutor");

                    String entGesDir = m_isu.getIdEntidadGestora();
                    oInfoDirPantalla.setInterfaceTV(m_iip.getInterfaceTV());
                    oInfoDirPantalla.put("CAM_DIR_ETG_DIR", entGesDir);

                     HashMap resultado = oUtilesServidorDem.realizarDireccionamiento(m_iip, m_isu, m_sc, oInfoDirPantalla, "N");

                     String res = (String)resultado.get("Resultado");

                    if (res.equalsIgnoreCase("error")) {
                        hDatosPantalla.put("accionDest", "");
                    } else {
                    	
                    	// A screen reached through a change of situation ("cambio_situacion" equal
                    	// to "S") also recovers the demand once routing has succeeded.
                    	String origenCamSit = (String) hDatosPantalla.get("cambio_situacion");
                    	if (myLog.isDebugEnabled()){
                    		myLog.debug("origenCamSit:"+origenCamSit);
                    	}
                    	if(origenCamSit!=null && origenCamSit.equals("S")){//si es cambio situación
                    		
                    		InfoPfs oInfoPfsAnt = (InfoPfs) hDatosPantalla.get("infoPfs");
        	            	// Deep copies are edited, so the original person and demand stay
        	            	// available as the values before the change for recuperarDemanda.
        	            	InfoPfs oInfoPfs = (InfoPfs) DeepClone.clone(oInfoPfsAnt);
        	            	InfoDem oInfoDemAnt = (InfoDem)hDatosPantalla.get("infoDem");
        	            	InfoDem oInfoDem = (InfoDem) DeepClone.clone(oInfoDemAnt);
        	      	
        		    		// The copy takes the user's entity id, code and unit as those
        		    		// capturing the situation. Each current situation field takes its
        		    		// *_NUE counterpart from the original demand.
        		    		oInfoDem.put ("CAM_DEM_ID_ENT_GES_CAP_SIT", m_isu.getIdEntidadGestora());
        		    		oInfoDem.put ("CAM_DEM_ENT_GES_CAP_SIT", m_isu.getCodigoEntidadGestora());
        		    		oInfoDem.put ("CAM_DEM_UAG_CAP_SIT", m_isu.getCodigoUAGEntidadGestora());
        		    		oInfoDem.put("CAM_DEM_COD_SIT_ACT", oInfoDemAnt.get("CAM_DEM_COD_SIT_ACT_NUE"));
        		    		oInfoDem.put("CAM_DEM_CAU_SIT_ACT", oInfoDemAnt.get("CAM_DEM_CAU_SIT_ACT_NUE"));
        					oInfoDem.put("CAM_DEM_FEC_INI_SAD", oInfoDemAnt.get("CAM_DEM_FEC_INI_SAD_NUE"));
        					oInfoDem.put("CAM_DEM_FEC_INI_CAU_SAD", oInfoDemAnt.get("CAM_DEM_FEC_INI_CAU_SAD_NUE"));
        					oInfoDem.put("CAM_DEM_FEC_REA_CAU_SAD", oInfoDemAnt.get("CAM_DEM_FEC_REA_CAU_SAD_NUE"));
        					oInfoDem.put("CAM_DEM_FEC_FIN_SUS", oInfoDemAnt.get("CAM_DEM_FEC_FIN_SUS_NUE"));

                    		
    		            	// Recuperar una demanda: se llama al método recuperarDemanda del servidor
                    		Map hResult = oUtilesServidorDem.recuperarDemanda(m_iip, m_isu, m_sc, oInfoDemAnt, oInfoDem, oInfoPfsAnt, oInfoPfs, true);
    		            	// RESULTADO 1 is the failure case, and every other value is handled as
    		            	// success. Example: 0 stores the recovered "InfoDem" and keeps
    		            	// "demgestcitatutor", while 1 only empties accionDest.
    		            	int sResRec = ((Integer) hResult.get("RESULTADO")).intValue();

    		            	if (sResRec != 1) { //Si el resultado de la operación es correcta
    		            		myLog.warn("Cambio de situación sin errores");
    		            		hDatosPantalla.put("accionDest", "demgestcitatutor");
    		            		hDatosPantalla.put("infoDem", hResult.get("InfoDem"));
    		            		// The data list is reset to hold just this map, now carrying the
    		            		// recovered demand.
    		            		m_iip.getDatos().clear();
    		            		m_iip.addDatos(hDatosPantalla);
    		    		    }
    		            	else {
    		            		myLog.warn("Error en el cambio de situación");
    		            		hDatosPantalla.put("accionDest", "");
    		            		
    		            	}
                    		
                    	}
                    	
                    	String modificarEG = (String)hDatosPantalla.get("modificarEG");
        	        	String asigCT = m_iip.getInterfaceTV().getValor
            			("DMD_ASI_CEN_TUT");
        	        	// The gestión entity is reassigned only when the screen sends modificarEG
        	        	// "S" and DMD_ASI_CEN_TUT is "S", both compared ignoring case.
        	        	if(modificarEG != null && modificarEG.equalsIgnoreCase("S") && asigCT != null && asigCT.equalsIgnoreCase("S")){
	                	
	                    	if (ejbFachadaDem == null) {
		                        ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
		                    }    
	                    	
		                    // A failure here is reduced to warning ARDEM0028. The routing already
		                    // made stands and the method still returns true.
		                    try{
	            	            InfoDem oInfoDem = ejbFachadaDem.consultarDemReasignacionLocal((String)oInfoDirPantalla.get("CAM_PFS_TIP_DOC"), 
	            	                    (String)oInfoDirPantalla.get("CAM_PFS_NUM_DOC"), 
	            	                    (String)oInfoDirPantalla.get("CAM_PFS_LET_DOC"), m_isu, m_iip.getModulo(), m_iip.getProceso());
                        
	            	            // The gestión entity becomes etgId, the id resolved from the cita
	            	            // entity code above.
	            	            oInfoDem.put("CAM_DEM_ID_ENT_GES_GES", etgId);
	            	            
	            	            oInfoDem = ejbFachadaDem.modificarEGGestion(oInfoDem, m_isu);
	            	            
		                    } catch (Exception e) {
		                    	myLog.error("direccionamientoDem(). Excepción(1).\n" + " oInfoDirPantalla:" + oInfoDirPantalla);                                
                                m_iip.getMapaMsgAdvertencias().addError("ARDEM0028");
			                } finally {
			                    if (ejbFachadaDem != null) {
			                        ejbFachadaDem.remove();
			                    }
			                }
		                
	                	}
                    }                   	
                } else {
                    hDatosPantalla.put("accionDest", "");
                }
            } else {
                hDatosPantalla.put("accionDest", "");
            }
        } catch (DatosException de) {
        	// A DatosException whose message is "INDICADORES DIFERENTES" gets its own code
        	// ERDEM0442 on CAM_ERR. Any other message gets ERDEM0002. Both clear accionDest.
        	if( "INDICADORES DIFERENTES".equals(de.getMensaje())){
	    		m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0442");
	    	}else{
	    		m_iip.getMapaMsgErrores().addError("ERDEM0002");
	    	}
	    	hDatosPantalla.put("accionDest", "");
	    	bRetorno = false;
        } catch (Exception e) {
            // Other exceptions are logged with their stack trace and reported as ERDEM0002.
            myLog.error("direccionamientoDem(). Excepción(2).\n" + " hDatosPantalla:" + hDatosPantalla, e);
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            hDatosPantalla.put("accionDest", "");
            bRetorno = false;
        } finally {
            if (ejbFachadaDem != null) {
                ejbFachadaDem.remove();
            }
        }

        return bRetorno;
    }
    
    /**
     * Se encarga de procesar la consulta sobre las Citas de Trabajador.
     *
     * @return Un objeto del tipo InterfaceInfoProceso con la información relacionada con la ejecución de la lógica.
     */
    private InterfaceInfoProceso procesarConsultaDirUrg() {
        try {
            if (myLog.isDebugEnabled()) {
                myLog.debug("Entrada en procesarConsulta");
            }
            // Same lookup as the direct routing screen, but the transfer step also checks the
            // demand and routes to "demdireurg".
            consultaDireUrg();
            prepararTransferenciaConsultaUrg();
            if (myLog.isDebugEnabled()) {
                myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
            }
        } catch (Exception e) {
            myLog.error("procesarConsulta(). Excepción.\n" + " m_iip.getDatos():" + m_iip.getDatos());
        }

        return m_iip;
    }

    /**
     * Se encarga de realizar la consulta para las Citas de Trabajador.
     *
     * @return El resultado del proceso.
     * @throws java.lang.Exception Si se produce alguna excepción.
     */
    private boolean consultaDireUrg() throws Exception {
        // Builds the same result map as consultaDireDir, with the same seven keys, by the same
        // steps. Failures are reported as ERDEM0002 and logged without the stack trace.
        boolean bRetorno = true;
        UtilesDem oUtilesDem = new UtilesDem();
        EJBFachadaDemanda ejbFachadaDem = null;

        try {
            // Extraemos del interfaz de datos el hashMap
            HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);
            InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
            ConsultasPfs lConsultasPfs = new ConsultasPfs();
            
            InfoPfs oInfoPfsDatos = lConsultasPfs.consultaPfsDireccionamiento(m_iip,
            		m_isu, oInfoPfsPantalla);
            String estaProtegida = (String) oInfoPfsDatos.get("CAM_CCAA_PFS_IND_CONF");
            // ERPFS0048 is removed right after the lookup, as in the direct routing query.
            m_iip.getMapaMsgErrores().eliminaError("ERPFS0048");
            
            if (myLog.isDebugEnabled()){
        		myLog.debug("Datos de Persona Física"+oInfoPfsDatos);
        	}

            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();

            InfoDem oInfoDemDatos = null;
            InfoDir oInfoDirDatos = new InfoDir();
            oInfoDirDatos.setInterfaceTV(m_iip.getInterfaceTV());
            oInfoDirDatos.addError("NO_EXISTE");
            ArrayList aInfoDir = new ArrayList();
            InterfaceTV oIntTV = m_iip.getInterfaceTV();

            // Comprobamos si existe la persona física
            if (oInfoPfsDatos.getExiste()) {
                if (myLog.isDebugEnabled()){
            		myLog.debug("Existe a local");
            	}
                /***********************************/
                /* Direccionamiento de Demanda */
                /***********************************/
                oInfoDirDatos = new InfoDir();
                oInfoDirDatos.put("CAM_PFS_TIP_DOC", oInfoPfsDatos.get("CAM_PFS_TIP_DOC"));
                oInfoDirDatos.put("CAM_PFS_LET_DOC", oInfoPfsDatos.get("CAM_PFS_LET_DOC"));
                oInfoDirDatos.put("CAM_PFS_NUM_DOC", oInfoPfsDatos.get("CAM_PFS_NUM_DOC"));
                oInfoDirDatos.put("CAM_DIR_NOM", oInfoPfsDatos.get("CAM_PFS_NOM"));
                oInfoDirDatos.put("CAM_DIR_APE_1", oInfoPfsDatos.get("CAM_PFS_APE_1"));
                oInfoDirDatos.put("CAM_DIR_APE_2", oInfoPfsDatos.get("CAM_PFS_APE_2"));

                if ((oInfoPfsDatos.get("PROCEDENCIA")!=null) && oInfoPfsDatos.get("PROCEDENCIA").equals("PROCEDENCIA_CCAA")) {
                    oInfoDirDatos.put("CAM_DIR_VIA", oInfoPfsDatos.get("CAM_PFS_TIP_VIA_RES"));
                    oInfoDirDatos.put("CAM_DIR_NOM_VIA", oInfoPfsDatos.get("CAM_PFS_NOM_VIA_RES"));
                    oInfoDirDatos.put("CAM_DIR_NUM_VIA", oInfoPfsDatos.get("CAM_PFS_NUM_VIA_RES"));
                    oInfoDirDatos.put("CAM_DIR_BIS_DUP", oInfoPfsDatos.get("CAM_PFS_BIS_DUP_RES"));
                    oInfoDirDatos.put("CAM_DIR_ESC", oInfoPfsDatos.get("CAM_PFS_ESC_RES"));
                    oInfoDirDatos.put("CAM_DIR_PIS", oInfoPfsDatos.get("CAM_PFS_PIS_RES"));
                    oInfoDirDatos.put("CAM_DIR_LET", oInfoPfsDatos.get("CAM_PFS_LET_NUM_PUE_RES"));
                    oInfoDirDatos.put("CAM_DIR_PRO", oInfoPfsDatos.get("CAM_PFS_PRO_RES"));
                    oInfoDirDatos.put("CAM_DIR_MUN", oInfoPfsDatos.get("CAM_PFS_MUN_RES"));
                    oInfoDirDatos.put("CAM_DIR_LOC", oInfoPfsDatos.get("CAM_PFS_LOC_RES"));
                    oInfoDirDatos.put("CAM_DIR_ENT_SIN", oInfoPfsDatos.get("CAM_PFS_ENT_SNG_RES"));
                    oInfoDirDatos.put("CAM_DIR_COD_POS", oInfoPfsDatos.get("CAM_PFS_CPS_RES"));
                    oInfoDirDatos.put("CAM_DIR_TLF", oInfoPfsDatos.get("CAM_PFS_TLF_CON_1"));
                }

                // Obtenemos los datos del Direccionamiento
                oInfoDemDatos = ejbFachadaDem.consultarDemDireccionamientoParametros((String) (oInfoPfsPantalla.get(
                            "CAM_PFS_TIP_DOC")),
                        (String) (oInfoPfsPantalla.get("CAM_PFS_NUM_DOC")),
                        (String) (oInfoPfsPantalla.get("CAM_PFS_LET_DOC")), m_isu, m_iip.getModulo(),
                        m_iip.getProceso());

                // A null demand, or one without privileges, becomes the placeholder from
                // getInfoDemInexistente, so the transfer step sees no existing demand.
                if((oInfoDemDatos==null)||(oInfoDemDatos.getErrores().contains("NO HAY PRIVILEGIOS"))){
                	oInfoDemDatos = oUtilesDem.getInfoDemInexistente();
                }
                if (myLog.isDebugEnabled()){
            		myLog.debug("++++InfoDem"+oInfoDemDatos);
            	}

            } else {
                oInfoDirDatos.put("CAM_PFS_TIP_DOC", oInfoPfsDatos.get("CAM_PFS_TIP_DOC"));
                oInfoDirDatos.put("CAM_PFS_LET_DOC", oInfoPfsDatos.get("CAM_PFS_LET_DOC"));
                oInfoDirDatos.put("CAM_PFS_NUM_DOC", oInfoPfsDatos.get("CAM_PFS_NUM_DOC"));

                if (oInfoPfsPantalla.get("CAM_PFS_NOM") != null) {
                    oInfoDirDatos.put("CAM_DIR_NOM", oInfoPfsPantalla.get("CAM_PFS_NOM"));
                }

                if (oInfoPfsPantalla.get("CAM_PFS_APE_1") != null) {
                    oInfoDirDatos.put("CAM_DIR_APE_1", oInfoPfsPantalla.get("CAM_PFS_APE_1"));
                }
            }

            if (bRetorno && ((oInfoPfsDatos == null) || !oInfoPfsDatos.getExiste() ||
                    ((oInfoPfsDatos.get("PROCEDENCIA")!=null) && oInfoPfsDatos.get("PROCEDENCIA").equals("PROCEDENCIA_SEPE"))) &&
                    ((oInfoDemDatos == null) || !oInfoDemDatos.getExiste()) && (aInfoDir != null) &&
                    !aInfoDir.isEmpty()) {

                // Se elige el direccionamiento según su fecha de direccionamiento
                oInfoDirDatos = (InfoDir) aInfoDir.get(0);

                String fechaAux = (String) oInfoDirDatos.get("CAM_DIR_FEC_DIR");
                if (myLog.isDebugEnabled()){
            		myLog.debug("Fecha 1:"+fechaAux);
            	}
                Fecha fAux = new Fecha(fechaAux);

                for (int i = 1; i < aInfoDir.size(); i++) {
                    InfoDir infoDirAux = (InfoDir) aInfoDir.get(i);
                    fechaAux = (String) infoDirAux.get("CAM_DIR_FEC_DIR");
                    if (myLog.isDebugEnabled()){
                		myLog.debug("Fecha 2:"+fechaAux);
                	}
                    if(fechaAux!=null){
                       Fecha fAux2 = new Fecha(fechaAux);

                       if (fAux.comparaFechas(fAux2, true)>0) {
                         fAux = fAux2;
                         oInfoDirDatos = infoDirAux;
                         if (myLog.isDebugEnabled()){
                     		myLog.debug("InfoDir Elegido"+oInfoDirDatos);
                     	}
                       }
                	}
                }
                if (myLog.isDebugEnabled()){
            		myLog.debug("InfoDir Elegido"+oInfoDirDatos);
            	}
                String codPos = (String) oInfoDirDatos.get("CAM_DIR_COD_POS");
                InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(codPos, 7);

                if (oAmbitoGeografico != null) {
                    String provincia = oAmbitoGeografico.getCodProvincia();

                    oInfoDirDatos.put("CAM_DIR_PRO", provincia);

                    String isla = oAmbitoGeografico.getCodIsla();

                    oInfoDirDatos.put("CAM_DIR_ISL", isla);
                }
            }

            /*****************************/
            /* Centro Colaborador Empleo */
            /*****************************/

            // Comprobamos si la Entidad Gestora es un Centro Colaborador de Empleo o no
            Entidades entidad = new Entidades();
            String idEG = m_isu.getIdEntidadGestora();
            String codEG = null;
            HashMap hEGDir = new HashMap();
            HashMap hEGAux = new HashMap();
            String tipoEG = entidad.obtenerTipoCentroEG(idEG);
            String paramCC = oIntTV.getValor("DMD_DIR_CEN_COL");

            if ((tipoEG != null) && tipoEG.equalsIgnoreCase("03") &&
                    ((paramCC != null) && paramCC.equalsIgnoreCase("S"))) {
                InfoEntidad infoEG = entidad.getInfoEntidad(idEG);

                codEG = (String) infoEG.get("CAM_SEG_ETG_COD");
            } else {
            	Map hEGAuxI = new HashMap();
            	// A non-null flag other than "N" selects the protected entity list; null uses the
            	// general one.
            	if (estaProtegida !=null && !(estaProtegida.contentEquals("N"))) {
            		hEGAuxI = (HashMap)obtenerEGProtegidas();
            	} else {
            		hEGAuxI = (HashMap)obtenerEG();
            	}
            	
            	// Comprobamos si la EG es vigente
            	Iterator it = hEGAuxI.keySet().iterator();
            	// One connection serves every validity check and is closed in finally, with close
            	// errors ignored.
            	Connection conn = FactoriaConexiones.getConnection(false);
            	try {
            		while(it.hasNext()) {
            			String codiEG = (String)it.next();
            			String identEG = entidad.obtenerIdEntidadGestora(codiEG);
            			if (entidad.esVigenteEG(identEG, conn)) {
            				hEGAux.put(codiEG,hEGAuxI.get(codiEG));
            			}
            		}
            		hEGDir.putAll(hEGAux);
            	} finally {
            		try {
            			conn.close();
            		} catch (Exception ee) {
            			// Se ignoran los errores al cerrar la conexión
            		}
            	}
            }

            /*****************************/
            /* Entidad Gestora Inscripción */
            /*****************************/
            ArrayList aInfoEntIA = new ArrayList();

            // The inscription entity comes from the demand when it has CAM_DEM_ID_ENT_GES_IA.
            // Otherwise it comes from the InfoDir's postal code, and a type 05 user supplies their
            // own entity.
            if ((oInfoDemDatos != null) && oInfoDemDatos.getExiste() &&
                    (oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA") != null)) {
                String idEGIns = (String) oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_IA");
                Map infoEG = entidad.obtenerDireccionEG(idEGIns);
				InfoEntidad infoEnt = entidad.getInfoEntidad(idEGIns);
				// Entity data is merged over the address map here. In the postal-code branch the
				// address is merged over the entity data.
				infoEG.putAll(infoEnt);
                aInfoEntIA.add(infoEG);
            } else if ((oInfoDirDatos != null) && (((String) oInfoDirDatos.get("CAM_DIR_COD_POS")) != null)) {
                String idEntGestInsc = null;

                if (entidad.obtenerTipoCentroEG(m_isu.getIdEntidadGestora()).equalsIgnoreCase("05")) { // el usuario es del S.O.
                    idEntGestInsc = m_isu.getIdEntidadGestora();
                } else {
                	UtilesServidorDemEtg utilServDemEtg=new UtilesServidorDemEtg();
                    InfoEntidad infoEntidad = utilServDemEtg.obtenerEGZonaParaDirecc(m_iip,m_isu, 
                    		(String) oInfoDirDatos.get("CAM_DIR_COD_POS"), (String) oInfoDirDatos.get("CAM_DIR_MUN"),false);

                    if (myLog.isDebugEnabled()){
                		myLog.debug("Id. EG insc/ads. ---> "+infoEntidad.get("CAM_SEG_ETG_ID"));
                	}
                    idEntGestInsc = (String) infoEntidad.get("CAM_SEG_ETG_ID");
                    m_iip.getMapaMsgAdvertencias().eliminaError("ARDEM0001"); //eliminamos el mensaje de advertencia si lo hay
                }

                if (idEntGestInsc != null) {
                	Map dirEG = entidad.obtenerDireccionEG(idEntGestInsc);
                	InfoEntidad infoEntIA = entidad.getInfoEntidad(idEntGestInsc);
                	infoEntIA.putAll(dirEG);
                    aInfoEntIA.add(infoEntIA);
                }
            }

            // Limpiamos los datos de entrada
            m_iip.getDatos().clear();

            // Creamos un hashMap para pasarlos a la siguiente lógica
            HashMap hDatos = new HashMap();

            hDatos.put("infoPfs", oInfoPfsDatos);
            hDatos.put("infoDem", oInfoDemDatos);
            hDatos.put("infoDir", oInfoDirDatos);
            hDatos.put("EG", codEG);
            hDatos.put("hEGDir", hEGDir);
            hDatos.put("aInfoEntIA", aInfoEntIA);
            hDatos.put ("estaProtegida", estaProtegida);
            if (myLog.isDebugEnabled()){
        		myLog.debug("Datos consultados"+hDatos);
        	}
            m_iip.addDatos(hDatos);

        } catch (Exception e) {
            // Unlike consultaDireDir, the stack trace is not logged, and the code is the generic
            // ERDEM0002.
            myLog.error("consultaDireUrg(). Excepción.\n" + " m_iip.getDatos(0):" + m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
        } finally {
            if (ejbFachadaDem != null) {
                ejbFachadaDem.remove();
            }
        }

        return bRetorno;
    }

    /**
     * Este método prepara el paso de datos a la siguiente lógica para la consulta.
     *
     * @return El resultado del proceso.
     */
    private boolean prepararTransferenciaConsultaUrg() {
        boolean bRetorno = true;

        try {
            HashMap hDatos = (HashMap) m_iip.getDatos(0);
            // infoDem may be replaced by null below, and is always written back under the same
            // key.
            InfoDem oInfoDem = (InfoDem) hDatos.get("infoDem");

            hDatos.put("moduloDest", "DEM");
            // The destination starts as "demdireurg" and is emptied at the end if any check has
            // failed.
            hDatos.put("accionDest", "demdireurg");

            // Errors left by consultaDireUrg already mark the transfer as failed. The demand
            // checks still run and may add more codes.
            if ((m_iip.getMapaMsgErrores() != null) && !m_iip.getMapaMsgErrores().isEmpty()) {
                bRetorno = false;
            }
            InterfaceTV oIntTV = m_iip.getInterfaceTV();
            // DMD_DIR_DMD_INS decides whether a demand registered in the community is required
            // before an urgent routing.
            String paramDire = oIntTV.getValor("DMD_DIR_DMD_INS");
            if ((oInfoDem != null) && oInfoDem.getExiste()) {
                //Comprobación del parámetro
                if ((oInfoDem != null) &&
                        (paramDire.equalsIgnoreCase("S") &&
                            !oInfoDem.getProcedencia().equalsIgnoreCase("PROCEDENCIA_CCAA"))) {
                    // With DMD_DIR_DMD_INS "S", a demand whose origin is not PROCEDENCIA_CCAA
                    // raises ERDEM0077.
                    myLog.warn("Es demanda no inscrita en CA");
                    m_iip.getMapaMsgErrores().addError("ERDEM0077");
                    bRetorno = false;
                }
    
                // Obtenemos la situación cancelada o candidata
                if (bRetorno && (((String) oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("N"))) {
                    // The state checks run only while no error exists. State "N" adds informative
                    // IRDEM0022 and drops infoDem. Example: DMD_DIR_DMD_INS "S" with a
                    // PROCEDENCIA_CCAA demand in state "N" gives no error, IRDEM0022, a null
                    // infoDem and accionDest "demdireurg".
                    myLog.warn("Demanda cancelada");
                    m_iip.getMapaMsgInformativos().addError("IRDEM0022");
                    oInfoDem = null;
                } else if (bRetorno && (((String) oInfoDem.get("CAM_DEM_EST_DEM")).equalsIgnoreCase("O"))) {
                    // State "O" also drops infoDem, but adds no message.
                    myLog.warn("Demanda candidata");
                    oInfoDem = null;
                }
            }
            else {// No tiene demanda el profesional
                // With no demand at all, DMD_DIR_DMD_INS "S" makes the urgent routing impossible
                // and raises ERDEM0077.
                if (paramDire.equalsIgnoreCase("S")) {
                    m_iip.getMapaMsgErrores().addError("ERDEM0077");
                    bRetorno = false;
                }
            }

            // Written back on every path that reaches here, possibly as null after the state
            // checks.
            hDatos.put("infoDem", oInfoDem);

            // Any failure empties accionDest, while moduloDest stays "DEM".
            if (!bRetorno) {
                hDatos.put("moduloDest", "DEM");
                hDatos.put("accionDest", "");
            }
            if (myLog.isDebugEnabled()){
        		myLog.debug("moduloDest"+hDatos.get("moduloDest"));
        	}
            if (myLog.isDebugEnabled()){
        		myLog.debug("accionDest"+hDatos.get("accionDest"));
        	}

        } catch (Exception e) {
            HashMap hDatos = (HashMap) m_iip.getDatos(0);
            myLog.error("prepararTransferenciaConsulta(). Excepción.\n" + " hDatos:" + hDatos);
            hDatos.put("moduloDest", "DEM");
            hDatos.put("accionDest", "");
            bRetorno = false;
        }

        return bRetorno;
    }

    /**
     * Se encarga de llamar al método que realiza el direccionamiento de un trabajador.
     *
     * @return Un objeto del tipo InterfaceInfoProceso con la información relacionada con la ejecución de la lógica.
     */
    private InterfaceInfoProceso procesarDireccionamientoUrg() {
        // The worker's boolean is ignored. Its accionDest and error codes are what the caller
        // reads from m_iip.
        try {
            if (myLog.isDebugEnabled()) {
                myLog.debug("Entrada en procesarDireccionamiento");
            }
            // Realizamos el direccionamiento de la demanda
            direccionamientoDemUrg();

            if (myLog.isDebugEnabled()) {
                myLog.debug("Salida de procesarDireccionamiento" + m_iip.getDatos());
            }
        } catch (Exception e) {
            myLog.error("procesarDireccionamiento(). Excepción.\n" + " m_iip.getDatos():" +
                        m_iip.getDatos());
        }

        return m_iip;
    }

    /**
     * Este método llama al método que realiza el direccionamiento de un trabajador.
     *
     * @return El resultado del proceso.
     * @throws java.lang.Exception Si se produce alguna excepción.
     */
    private boolean direccionamientoDemUrg() throws Exception {
        boolean bRetorno = true;
        UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
        EJBFachadaDemanda ejbFachadaDem = null;
        // Read outside the try, so the catch can clear accionDest on the same map.
        HashMap hDatosPantalla = (HashMap) m_iip.getDatos(0);

        try {
            InfoDir oInfoDirPantalla = (InfoDir) hDatosPantalla.get("infoDir");
            Entidades entidad = new Entidades();
            hDatosPantalla.put("moduloDest", "DEM");
            // Unlike the ordinary path, accionDest is preset to "demdireurginfo" and only cleared
            // on failure.
            hDatosPantalla.put("accionDest", "demdireurginfo");

            // Extraer datos necesarios para direccionamiento URGENTE
            InterfaceTV oIntTV = m_iip.getInterfaceTV();
            String plazoCad = oIntTV.getValor("DMD_PLA_CAD_CIT");
            // Same plazo as the other routing paths: the lookup starts DMD_PLA_CAD_CIT days before
            // today.
            int numDias = Integer.parseInt(plazoCad);
            Fecha fechaSis = new Fecha();
            Fecha fechaIni = new Fecha();

            fechaIni.sumaDias(-numDias);
            myLog.debug("FECHA INICIO !!!! " + fechaIni.fechaAString());
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
            ArrayList aInfoDir = (ArrayList) ejbFachadaDem.consultarDireccionamientos((String) (oInfoDirPantalla.get("CAM_PFS_TIP_DOC")),
                        (String) (oInfoDirPantalla.get("CAM_PFS_NUM_DOC")), 
                        (String) (oInfoDirPantalla.get("CAM_PFS_LET_DOC")),
                        fechaIni.fechaAString(), null, m_isu);

            String accion = (String) oInfoDirPantalla.get("CAM_DIR_ACC_ENT");
            // Comprobamos si tiene una cita programada con la misma acción o fecha. En caso afirmativo,
            // se informan los datos de la EG de esa cita.
            if ((aInfoDir != null) && !aInfoDir.isEmpty()) {
                if (myLog.isDebugEnabled()){
            		myLog.debug("ArrayList de InfoDir"+aInfoDir);
            	}
                for (int i = 0; i < aInfoDir.size(); i++) {
                    InfoDir infoDir = (InfoDir) aInfoDir.get(i);
                    String estadoCita = (String) infoDir.get("CAM_DIR_EST_CIT");
                    String fechaCita = (String) infoDir.get("CAM_DIR_FEC_CIT");
                    Fecha fecCita = new Fecha(fechaCita);
                    Fecha fecCitaCad = new Fecha(fechaCita);

                    fecCitaCad.sumaDias(Integer.parseInt(plazoCad));

                    if ((estadoCita != null) && (fechaCita != null) &&
                            (((estadoCita.equalsIgnoreCase("1") && (fechaSis.comparaFechas(fecCita, true) < 0)) ||
                                (estadoCita.equalsIgnoreCase("2") && (fechaSis.comparaFechas(fecCitaCad, true) < 0))))
                        ) {
                        String fechaCitaNew = (String) oInfoDirPantalla.get("CAM_DIR_FEC_CIT");
                        Fecha fecCitaNew = new Fecha(fechaCitaNew);
                        String accionAnt = (String) infoDir.get("CAM_DIR_ACC_ENT");

                        // An active stored cita blocks when it has the same action as the new one,
                        // or falls on the same day. Example: a stored active cita with action "3"
                        // next week blocks a new cita with action "3" for tomorrow.
                        if (((accionAnt != null) && (accion != null) && (accionAnt.equals(accion))) ||
                                ((fecCita.comparaFechas(fecCitaNew, true) == 0))) {
                            String idEG = (String) infoDir.get("CAM_DIR_ID_ETG_CIT");
                            Map direccion = entidad.obtenerDireccionEG(idEG);
                            InfoEntidad infoEnt = entidad.getInfoEntidad(idEG);
                            ArrayList param = new ArrayList();
                            param.add(infoDir.get("CAM_DIR_FEC_CIT"));
                            param.add(infoEnt.get("CAM_SEG_ETG_NOM_COM"));
                            param.add(infoEnt.get("CAM_SEG_ETG_DIR_ABR"));

                            String codMun = (String) direccion.get("CAM_SEG_ETG_MUN_COD");
                            InterfaceAmbitoGeografico oAmbitoGeografico = oIntTV.getInfoAmbito(codMun, 3);
                            String sMun = codMun + " - " + oAmbitoGeografico.getMunicipio();

                            param.add(sMun);
                            param.add(infoEnt.get("CAM_SEG_ETG_TLF_COD_1"));

                            m_iip.getMapaMsgErrores().addError("ERDEM0147", param);
                            bRetorno = false;
                        }
                    }
                }
            }
            if (bRetorno) {
                // The rule for action "5" matches the ordinary path: an existing local demand or
                // any remote lookup error raises ERDEM0073 on CAM_DIR_ACC_ENT.
                if ((accion != null) && accion.equalsIgnoreCase("5")) {
                    InfoDem oInfoDem = (InfoDem) hDatosPantalla.get("infoDem");

                    if ((oInfoDem != null) && oInfoDem.getExiste()) {
                        m_iip.getMapaMsgErrores().addError("CAM_DIR_ACC_ENT", "ERDEM0173");
                        bRetorno = false;
                    } else {
                        InfoDem infoDemRemoto = ejbFachadaDem.consultarRemoto((String) (oInfoDirPantalla.get("CAM_PFS_TIP_DOC")),
                                (String) (oInfoDirPantalla.get("CAM_PFS_NUM_DOC")),
                                (String) (oInfoDirPantalla.get("CAM_PFS_LET_DOC")), m_isu, m_iip.getModulo(),
                                m_iip.getProceso());
                        List errores = infoDemRemoto.getErrores();

                        if ((errores != null) && !errores.isEmpty()) {
                            m_iip.getMapaMsgErrores().addError("CAM_DIR_ACC_ENT", "ERDEM0173");
                            bRetorno = false;
                        }
                    }
                }

                if (bRetorno) {
                    String etgCod = (String) oInfoDirPantalla.get("CAM_DIR_ETG_CIT");
                    String etgId = entidad.obtenerIdEntidadGestora(etgCod);
                    oInfoDirPantalla.put("CAM_DIR_ID_ETG_CIT", etgId);

                    String entGesDir = m_isu.getIdEntidadGestora();
                    oInfoDirPantalla.setInterfaceTV(m_iip.getInterfaceTV());
                    oInfoDirPantalla.put("CAM_DIR_ETG_DIR", entGesDir);

					// Routing passes "S" here, which is the only difference in this call from the
					// ordinary path.
					HashMap resultado = oUtilesServidorDem.realizarDireccionamiento(m_iip, m_isu, m_sc, oInfoDirPantalla, "S");

                    String res = (String)resultado.get("Resultado");

                    if (res.equalsIgnoreCase("error")) {
                        hDatosPantalla.put("accionDest", "");
                    } else {
                    	// No change-of-situation step follows an urgent routing. Only the optional
                    	// gestión reassignment does.
                    	String modificarEG = (String)hDatosPantalla.get("modificarEG");
        	        	String asigCT = m_iip.getInterfaceTV().getValor
            			("DMD_ASI_CEN_TUT");
        	        	if(modificarEG != null && modificarEG.equalsIgnoreCase("S") && asigCT != null && asigCT.equalsIgnoreCase("S")){
	                	
	                    	if (ejbFachadaDem == null) {
		                        ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
		                    }    
	                    	
		                    // As in the ordinary path, a failed reassignment leaves only warning
		                    // ARDEM0028, and the routing result stands.
		                    try{
	            	            InfoDem oInfoDem = ejbFachadaDem.consultarDemReasignacionLocal((String)oInfoDirPantalla.get("CAM_PFS_TIP_DOC"), 
	            	                    (String)oInfoDirPantalla.get("CAM_PFS_NUM_DOC"), 
	            	                    (String)oInfoDirPantalla.get("CAM_PFS_LET_DOC"), m_isu, m_iip.getModulo(), m_iip.getProceso());
                        
	            	            oInfoDem.put("CAM_DEM_ID_ENT_GES_GES", etgId);
	            	            
	            	            oInfoDem = ejbFachadaDem.modificarEGGestion(oInfoDem, m_isu);
	            	            
		                    } catch (Exception e) {
		                    	myLog.error("direccionamientoDem(). Excepción(1).\n" + " oInfoDirPantalla:" + oInfoDirPantalla);                                
                                m_iip.getMapaMsgAdvertencias().addError("ARDEM0028");
			                } finally {
			                    if (ejbFachadaDem != null) {
			                        ejbFachadaDem.remove();
			                    }
			                }
		                
	                	}
                    }   
                } else {
                    hDatosPantalla.put("accionDest", "");
                }
            } else {
                hDatosPantalla.put("accionDest", "");
            }
        } catch (Exception e) {
            // All exceptions, DatosException included, end here as ERDEM0002 with an empty
            // accionDest.
            myLog.error("direccionamientoDem(). Excepción(2).\n" + " hDatosPantalla:" + hDatosPantalla, e);

            hDatosPantalla.put("accionDest", "");
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            bRetorno = false;
        } finally {
            if (ejbFachadaDem != null) {
                ejbFachadaDem.remove();
            }
        }

        return bRetorno;
    }
}

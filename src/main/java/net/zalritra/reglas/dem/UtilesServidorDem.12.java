package net.zalritra.reglas.dem;

import java.util.ArrayList;
import java.util.HashMap;

import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoComunicaciones;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.zalritra.dem.SrvEmitirDarde;
import net.util.DeepClone;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Server-side helpers for demands, here the automatic renewal, which returns a RESULTADO code and
 * an ERROR list.
 */
public class UtilesServidorDem {
    /**
     * Instancia el logger.
     */
    static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

    /**
     * Realiza la renovacion automatica de la demanda que se pasa.
     *
     * @param oInfoProceso   InterfaceInfoProceso que contiene la informacion
     * @param oSesionUsuario InterfaceSesionUsuario sesion de usuario actual
     * @throws Exception
     */
    public int renovacionAutomatica(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario,
                                    Object oSessionContext, InfoDem infoDemAnt, InfoDem infoDem, String accionRenovacionP, String fechaPrevistaRenovacionP, InfoPfs infoPfs)
            throws Exception {
        if (myLog.isDebugEnabled()) myLog.debug("Inicio: renovacionAutomatica(oInfoProceso, true, oSesionUsuario, oSessionContext, infoDemAnt, infoDem, accionRenovacionP,fechaPrevistaRenovacionP)");
        // Delegates as an outbound call with no process name, so CAM_DEM_MED_REN becomes "1"
        // unless the first data entry carries modReactivacio "4". Every path of the overload puts
        // an Integer RESULTADO, so the unboxing below always has a value.
        HashMap resultado = renovacionAutomatica(oInfoProceso, true, oSesionUsuario, oSessionContext,
                infoDemAnt, infoDem, accionRenovacionP, fechaPrevistaRenovacionP, infoPfs, null);
        ArrayList error = (ArrayList) resultado.get("ERROR");
        int retorno = ((Integer) resultado.get("RESULTADO")).intValue();

        myLog.debug("FF errores :" + error);
        // ERROR comes in two shapes. Its first element is either the process's InfoError
        // (validation failure), which is merged with putAll, or a String code, in which case the
        // whole list is added as one error.
        if ((error != null) && (!error.isEmpty()) && (error.get(0) != null)) {
            myLog.warn("Existen errores: " + error);
            InfoError infoError = oInfoProceso.getMapaMsgErrores();
            if (error.get(0) instanceof InfoError) {
                infoError.putAll((InfoError) error.get(0));
            } else {
                infoError.addError(error);
            }
        }
        myLog.debug("FF infoerror:" + oInfoProceso.getMapaMsgErrores());

        return retorno;
    }

    /**
     * Realiza la renovacion automatica de la demanda que se pasa.
     *
     * @param oInfo          InterfaceInfoProceso (bOutBound) o InfoComunicaciones que contiene la informacion
     * @param oSesionUsuario InterfaceSesionUsuario sesion de usuario actual
     * @throws Exception
     */
    public HashMap renovacionAutomatica(Object oInfo, boolean bOutBound, InterfaceSesionUsuario oSesionUsuario,
                                        Object oSessionContext, InfoDem infoDemAnt, InfoDem infoDem, String accionRenovacionP, String fechaPrevistaRenovacionP, InfoPfs infoPfs, String proceso)
            throws Exception {

        if (myLog.isDebugEnabled()) myLog.debug("Inicio: renovacionAutomatica(oInfoProceso,oSesionUsuario,infoDemAnt,infoDem,accionRenovacionP,fechaPrevistaRenovacionP,InfoPfs infoPfs)");
        InterfaceInfoProceso oInfoProceso = null;
        InfoError infoError = null;
        InfoComunicaciones oInfoCom = null;

        // bOutBound fixes the type of oInfo. True expects an InterfaceInfoProceso and false an
        // InfoComunicaciones, and the other type fails the cast. Outbound errors are ERDEM message
        // codes; inbound ones are generic texts.
        if (bOutBound) {
            oInfoProceso = (InterfaceInfoProceso) oInfo;
            infoError = oInfoProceso.getMapaMsgErrores();
        } else {
            oInfoCom = (InfoComunicaciones) oInfo;
        }
        if (myLog.isDebugEnabled()) myLog.debug("infoError" + infoError);
        if (myLog.isDebugEnabled()) myLog.debug("oInfoCom" + oInfoCom);

        Fecha fechaSistema = new Fecha();
        UtilesDem oUtilesDem = new UtilesDem();
        HashMap retorno = new HashMap();
        ArrayList aErrores = new ArrayList();

        try {
            InfoPfs oInfoPfs = null;
            // The person is looked up only when the caller passes none. A non-empty
            // CAM_PFS_TIP_DOC selects lookup by document type, number and letter; otherwise lookup
            // uses CAM_PFS_COD. Any lookup exception ends the call with -4 and
            // ERR_GENERAL_DESCONOCIDO.
            if (infoPfs == null) {
                EJBFachadaPersonaFisica fachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
                // Recuperamos el PFS
                if (infoDem.get("CAM_PFS_TIP_DOC") != null && !((String) infoDem.get("CAM_PFS_TIP_DOC")).equals("")) {
                    oInfoPfs = fachadaPfs.consultaPersonaFisicaCompleta(oSesionUsuario, (String) infoDem.get("CAM_PFS_TIP_DOC"), (String) infoDem.get("CAM_PFS_NUM_DOC"), (String) infoDem.get("CAM_PFS_LET_DOC"));
                } else {
                    oInfoPfs = fachadaPfs.consultaPersonaFisicaCompleta(oSesionUsuario, (String) infoDem.get("CAM_PFS_COD"));
                }
                infoPfs = (InfoPfs) DeepClone.clone(oInfoPfs);
            }
        } catch (Exception e) {
            if (myLog.isDebugEnabled()) myLog.error("Error al recuuperar la persona física en renovacionAutomatica " + e);
            retorno.put("RESULTADO", new Integer(-4));
            aErrores.add("ERR_GENERAL_DESCONOCIDO");
            retorno.put("ERROR", aErrores);
            return retorno;
        }

        // Se actualizan el tipo doc. y el número doc. (con letra) de la demanda con los de la persona física.
        infoDem.put("CAM_PFS_TIP_DOC", infoPfs.get("CAM_PFS_TIP_DOC"));
        infoDem.put("CAM_PFS_NUM_DOC", infoPfs.get("CAM_PFS_NUM_DOC"));
        infoDem.put("CAM_PFS_LET_DOC", infoPfs.get("CAM_PFS_LET_DOC"));

        // Validation runs only for outbound calls, with the system date passed as both dates. On
        // failure RESULTADO is -1 and ERROR holds the process's own InfoError object rather than a
        // code, which the wrapper overload detects and merges.
        if (bOutBound && !validaRenoAutAdm((InterfaceInfoProceso) oInfo, infoDem, infoPfs, fechaSistema.fechaAString(), fechaSistema.fechaAString())) {
            retorno.put("RESULTADO", new Integer(-1));

            InfoError oInfoError = ((InterfaceInfoProceso) oInfo).getMapaMsgErrores();
            if (myLog.isDebugEnabled()) myLog.error("******El infoerror " + oInfoError);
            aErrores.add(oInfoError);
            retorno.put("ERROR", aErrores);

            return retorno;
        }


        String lsprocedencia = infoDem.getProcedencia();
        if (myLog.isDebugEnabled()) myLog.debug("Procedencia:" + lsprocedencia);

        // Only demands with procedencia PROCEDENCIA_CCAA (case-insensitive) are renewed; any other
        // value, or null, ends with -4.
        if (lsprocedencia != null && lsprocedencia.equalsIgnoreCase("PROCEDENCIA_CCAA")) {
            // Realizar renovacion
            String lsuag = (String) infoDem.get("CAM_DEM_UAG_INS");
            String lsestado = (String) infoDem.get("CAM_DEM_EST_DEM");

            if (myLog.isDebugEnabled()) myLog.debug("Uag de inscripcion:" + lsuag + " Estado:" + lsestado);
            boolean demIns = true;
            // Only outbound calls check inscription in the CA. Inbound calls keep demIns true, so
            // the state checks below always run.
            if (bOutBound) {
                demIns = UtilesDem.esDemandaInscritaEnCA(infoDem, oInfoProceso.getInterfaceTV());
                if (!demIns) {
                    myLog.warn("La demanda no está inscrita en la CA");
                    aErrores.add("ERDEM0072");
                    retorno.put("RESULTADO", new Integer(-4));
                    retorno.put("ERROR", aErrores);
                    return retorno;
                }
            }
            if (myLog.isDebugEnabled()) myLog.debug("demIns:" + demIns);

            if (demIns) {
                if (myLog.isDebugEnabled()) myLog.debug("La demanda está inscrita en la CA");
                // Demands in state N (cancelled), H (historized) or T (transferred) cannot be
                // renewed. Any other state, including null, goes on.
                if (lsestado != null && lsestado.equalsIgnoreCase("N")) {
                    myLog.warn("El estado de la demanda es 'Cancelada'");
                    if (bOutBound) {
                        aErrores.add("ERDEM0073");
                    } else {
                        aErrores.add("ERROR GENERAL VALIDACION");
                    }

                    retorno.put("RESULTADO", new Integer(-4));
                    retorno.put("ERROR", aErrores);
                    return retorno;
                } else if (lsestado != null && lsestado.equalsIgnoreCase("H")) {
                    myLog.warn("El estado de la demanda es 'Historizada'");

                    if (bOutBound) {
                        aErrores.add("ERDEM0275");
                    } else {
                        aErrores.add("ERROR GENERAL VALIDACION");
                    }

                    retorno.put("RESULTADO", new Integer(-4));
                    retorno.put("ERROR", aErrores);
                    return retorno;
                } else if (lsestado != null && lsestado.equalsIgnoreCase("T")) {
                    myLog.warn("El estado de la demanda es 'Trasladada'");

                    if (bOutBound) {
                        aErrores.add("ERDEM0316");
                    } else {
                        aErrores.add("ERROR GENERAL VALIDACION");
                    }

                    retorno.put("RESULTADO", new Integer(-4));
                    retorno.put("ERROR", aErrores);
                    return retorno;
                }
            }

            String lscodsitact = (String) infoDem.get("CAM_DEM_COD_SIT_ACT");
            if (myLog.isDebugEnabled()) myLog.debug("Código de situación:" + lscodsitact);

            // Se comprueba que la demanda tenga código de situación de alta
            if (lscodsitact != null && lscodsitact.equalsIgnoreCase("A")) {
                String accionRenovacion = "";
                String fechaPrevistaRenovacion = "";
                // Si se pasan por parámetro son las que hay que meter.
                if (accionRenovacionP != null && !accionRenovacionP.equals("")) {
                    accionRenovacion = accionRenovacionP;
                    fechaPrevistaRenovacion = fechaPrevistaRenovacionP;
                    if (myLog.isDebugEnabled()) myLog.debug("ACCION_RENOVACION(param.):" + accionRenovacion);
                    if (myLog.isDebugEnabled()) myLog.debug("FECHA_PREVISTA(param.):" + fechaPrevistaRenovacion);

                    String situacionLaboral = (String) infoDem.get("CAM_DEM_COD_SIT_LAB_ACT");
                    if (myLog.isDebugEnabled()) myLog.debug("Situacion laboral:" + situacionLaboral);

                    String tratamientoDiscEsp = oSesionUsuario.getValor("DMD_TRA_DIS_ESP");
                    if (myLog.isDebugEnabled()) myLog.debug("Parámetro de Tratamiento Discapadidad Especial:" + tratamientoDiscEsp);

                    boolean siDiscapacidadEspecial = false;
                    // Special-disability treatment is evaluated unless the session parameter is
                    // "N".
                    if (!tratamientoDiscEsp.equalsIgnoreCase("N")) {
                        siDiscapacidadEspecial = oUtilesDem.discapacidadEspecial(infoDem);
                    }
                    if (myLog.isDebugEnabled()) myLog.debug("Discapacidad Especial Demanda:" + siDiscapacidadEspecial);

                    String fechaActual = fechaSistema.fechaAString();
                    if (myLog.isDebugEnabled()) myLog.debug("fechaActual:" + fechaActual);

                    HashMap hProxRen = calcularProximaRenovacion(bOutBound, oSesionUsuario, infoDem, siDiscapacidadEspecial, fechaActual, false, infoPfs);

                    if (myLog.isDebugEnabled()) myLog.debug("HashMap devuelto por calcularProximaRenovacion:");
                    if (myLog.isDebugEnabled()) myLog.debug("hProxRen" + hProxRen);
                    ArrayList error = (ArrayList) hProxRen.get("ERROR");
                    if ((error != null) && (!error.isEmpty()) && (error.get(0) != null)) {
                        retorno.put("RESULTADO", new Integer(-4));
                        retorno.put("ERROR", (ArrayList) hProxRen.get("ERROR"));

                        return retorno;
                    }
                    ArrayList proximasRenovaciones = (ArrayList) hProxRen.get("GRP_PROX_RENOV");
                    if (myLog.isDebugEnabled()) myLog.debug("proximasRenovaciones" + proximasRenovaciones);

                    ArrayList longProxRenAux = new ArrayList();
                    // The same cloned list is stored on the demand and put back into hProxRen, so
                    // realizarRenovacion and infoDem share one list.
                    longProxRenAux = (ArrayList) DeepClone.clone(proximasRenovaciones);
                    infoDem.setProximaRenovacion(longProxRenAux);
                    if (myLog.isDebugEnabled()) myLog.debug("longProxRenAux" + longProxRenAux);
                    hProxRen.put("GRP_PROX_RENOV", longProxRenAux);
                    if (myLog.isDebugEnabled()) myLog.debug("hProxRen" + hProxRen);

                    // Se informa el método de renovación y la fecha del sistema en CAM_DEM_FEC_REA_REN
                    myLog.debug("check1 " + proceso);
                    // Renewal method is "3" for the CAMBIO_AUTO_ALTA_FIN_SUSP process and "1"
                    // otherwise. Outbound calls with modReactivacio "4" in their first data entry
                    // then override either value with "4".
                    if (proceso != null && proceso.equalsIgnoreCase("CAMBIO_AUTO_ALTA_FIN_SUSP")) {
                        infoDem.put("CAM_DEM_MED_REN", "3");
                    } else {
                        infoDem.put("CAM_DEM_MED_REN", "1");
                    }

                    myLog.debug("check2 " + oInfoProceso);
                    if (oInfoProceso != null && oInfoProceso.getDatos() != null && oInfoProceso.getDatos().size() > 0) {
                        HashMap hDatos = (HashMap) oInfoProceso.getDatos(0);
                        myLog.debug("check3 " + hDatos);
                        if (hDatos.get("modReactivacio") != null && ((String) hDatos.get("modReactivacio")).equalsIgnoreCase("4"))
                            infoDem.put("CAM_DEM_MED_REN", "4");
                    }
                    // The renewal date is the fechaActual already used to compute the next
                    // renewals.
                    infoDem.put("CAM_DEM_FEC_REA_REN", fechaActual);

                    try {
                        boolean renovacionAutomatica = true;
                        HashMap hHashRenovacion = realizarRenovacion(oInfo, bOutBound, oSesionUsuario, oSessionContext,
                                infoDemAnt, infoDem, hProxRen, accionRenovacion, fechaPrevistaRenovacion, renovacionAutomatica, new Fecha().fechaAString());

                        if (myLog.isDebugEnabled()) myLog.debug("HashMap devuelto por realizarRenovacion" + hHashRenovacion);
                        String resReaRen = hHashRenovacion.get("RESULTADO").toString();
                        aErrores = (ArrayList) hHashRenovacion.get("ERROR");

                        if (myLog.isDebugEnabled()) myLog.debug("resReaRen:" + resReaRen);
                        // Any RESULTADO other than "0", including empty, counts as failure and is
                        // reported as -4 with the errors realizarRenovacion returned.
                        if (resReaRen == null || resReaRen.equals("") || !resReaRen.equals("0")) {
                            myLog.warn("Error en Realizar Renovación (RESULTADO!=0)");

                            retorno.put("RESULTADO", new Integer(-4));
                            retorno.put("ERROR", aErrores);

                            // Rollback is marked only for outbound calls that have a session
                            // context.
                            if (bOutBound && oSessionContext != null) {
                                marcaParaRollback(oSessionContext, oInfoProceso.getMapaMsgErrores());
                            }
                            return retorno;
                        }

                    } catch (DatosException de) {
                        retorno.put("RESULTADO", new Integer(-4));
                        if (bOutBound) {
                            // A DatosException with message "INDICADORES DIFERENTES" maps to
                            // ERDEM0442 outbound and to the literal text inbound. Any other
                            // message maps to ERDEM0002 or "ERROR GENERAL DATOS".
                            if ("INDICADORES DIFERENTES".equals(de.getMensaje())) {
                                aErrores.add("ERDEM0442");
                            } else {
                                aErrores.add("ERDEM0002");
                            }
                            if (oSessionContext != null) {
                                marcaParaRollback(oSessionContext, oInfoProceso.getMapaMsgErrores());
                            }
                        } else {
                            if ("INDICADORES DIFERENTES".equals(de.getMensaje())) {
                                aErrores.add("INDICADORES DIFERENTES");
                            } else {
                                aErrores.add("ERROR GENERAL DATOS");
                            }
                        }
                        retorno.put("ERROR", aErrores);

                        return retorno;
                    } catch (Exception e) {
                        myLog.error("renovacionAutomatica(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, Object oSessionContext, InfoDem infoDemAnt, " +
                                "InfoDem infoDem, String accionRenovacionP, String fechaPrevistaRenovacionP). Excepción.\n infoDem:" + infoDem + "\n hProxRen:" + hProxRen +
                                "\n accionRenovacion:" + accionRenovacion + "\n fechaPrevistaRenovacion:" + fechaPrevistaRenovacion, e);
                        retorno.put("RESULTADO", new Integer(-4));
                        // Outbound, this path adds no error code of its own, so ERROR may be empty
                        // while RESULTADO is -4; the wrapper then merges nothing.
                        if (bOutBound) {
                            if (oSessionContext != null) {
                                marcaParaRollback(oSessionContext, oInfoProceso.getMapaMsgErrores());
                            }
                        } else {
                            aErrores.add("ERROR GENERAL DATOS");
                        }
                        retorno.put("ERROR", aErrores);

                        return retorno;
                    }
                    // Success is reported as 0 for outbound calls and 1 for inbound ones.
                    if (bOutBound) {
                        retorno.put("RESULTADO", new Integer(0));
                    } else {
                        retorno.put("RESULTADO", new Integer(1));
                    }
                } else {
                    // Sin acción de renovación no se crea el grupo de próximas renovaciones
                    myLog.warn("No procede la renovación automática: No hay acción de renovación.");

                    if (bOutBound) {
                        aErrores.add("ERDEM0075");
                    } else {
                        aErrores.add("ERROR GENERAL VALIDACION");
                    }

                    retorno.put("RESULTADO", new Integer(-4));
                    retorno.put("ERROR", aErrores);
                }
                // DARDE is emitted only when the renewal left no errors. After a successful
                // realizarRenovacion aErrores holds that method's list, which may be null. The
                // emission's outcome does not change retorno.
                if (aErrores == null || aErrores.isEmpty()) {
                    // Emitimos el darde llamando a su servicio
                    InfoProceso ip = new InfoProceso("DEM", "EMITIR_DARDE",
                            "", "EMITIR_LISTA_DARDE", oSesionUsuario);
                    HashMap hDatosPantalla = new HashMap();
                    ArrayList listaDemandasRenovadas = new ArrayList();
                    listaDemandasRenovadas.add(infoDem);
                    hDatosPantalla.put("listaIdDem", listaDemandasRenovadas);
                    ip.addDatos(hDatosPantalla);
                    ip = (InfoProceso) new SrvEmitirDarde(ip, oSesionUsuario, null).realizaAccion();
                }

                if (myLog.isDebugEnabled()) myLog.debug("RESULTADO:" + retorno);
                if (myLog.isDebugEnabled()) myLog.debug("Fin: renovacionAutomatica(oInfoProceso,oSesionUsuario,infoDemAnt,infoDem,accionRenovacionP,fechaPrevistaRenovacionP)");
                return retorno;
            } else {
                myLog.warn("El código de situación no es de alta");

                if (bOutBound) {
                    aErrores.add("ERDEM0074");
                } else {
                    aErrores.add("ERROR GENERAL VALIDACION");
                }

                retorno.put("RESULTADO", new Integer(-4));
                retorno.put("ERROR", aErrores);
                return retorno;
            }
        } else {
            myLog.warn("La procedencia de la demanda no es autonómica");

            if (bOutBound) {
                aErrores.add("ERDEM0071");
            } else {
                aErrores.add("ERROR GENERAL VALIDACION");
            }

            retorno.put("RESULTADO", new Integer(-4));
            retorno.put("ERROR", aErrores);
            return retorno;
        }
    }

}

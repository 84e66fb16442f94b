/*
 * Modifies an existing itinerary of a demand. realizaAccion resolves the demand from the submitted
 * itinerary, loads the demand's itineraries, finds the stored version, merges the submitted
 * changes over it, validates, persists through the demand EJB and records an audit action. The
 * inherited fields itinerari, itinerariAnterior, infoDem and itinerarisDemanda are filled in that
 * order, so validacionsPre, accionsPre and accionsPost rely on the earlier steps having set them.
 * Business failures are thrown as ItinerarisException and turned into a boolean result; missing
 * input and RemoteException leave as DatosException.
 */
package net.zalritra.reglas.dem.itineraris;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.obj.InfoItinServer;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisUtiles;
import net.zalritra.reglas.dem.itineraris.validacions.ItinerarisValidacions;
import net.zalritra.reglas.dem.itineraris.validacions.ItinerarisValidator;
import net.util.StringUtils;

public class ModificacioItinerariDemanda extends ItinerarisDemanda implements ItinerarisI {

    public ModificacioItinerariDemanda() {

    }

    /**
     * Returns true when nothing changed or everything succeeded. On an ItinerarisException it
     * returns false, or the verdict of comprobacionesErrores if error codes were collected. A
     * plain DatosException thrown inside the try is not caught here and reaches the caller.
     */
    @Override
    public boolean realizaAccion() throws DatosException {

        boolean retorno = true;
        // Collects error codes from the helper and EJB results so the catch block can classify
        // them; validation methods write to infoError directly instead.
        List<String> errores = new ArrayList<>();
        boolean bOutBound = false;

        try {
                        
            //Compruebo si llega lo minimo indispensable para validar los campos:
            if ((itinerari == null) || (getEjbDem() == null)) { //compruebo itinerario y ejbDem
                    // Without an itinerary or the EJB facade nothing can be looked up; this
                    // DatosException is not an ItinerarisException, so it escapes the method.
                    throw new DatosException("ERROR GENERAL DATOS");
            }else if((itinerari.getItiId() == null)
                    && (itinerari.getCodigoSoc()==null)
                    && (itinerari.getCodiAccio() == null)) {
                        throw new DatosException("ERROR GENERAL DATOS");
            }
         
            // Datos necesarios para la validación - Obtener el id. de la demanda asociado al itinerario seleccionado para modificar
            itinerari = ItinerarisUtiles.completarIdDemaInfoItin(getIsu(), getItinerari());
            // The helper reports failures in the returned object's error list rather than by
            // throwing, so each result is checked and its codes are copied into errores.
            if(itinerari.getErrores()!=null && !itinerari.getErrores().isEmpty()){
                errores.addAll(itinerari.getErrores());
                throw new ItinerarisException("ERROR GENERAL DATOS");
            }
            // Obtener la demanda asociada a partir del id. de la demanda.
            infoDem = getEjbDem().consultarDemBasica(itinerari.getTipDoc(),itinerari.getNumDoc(),itinerari.getLetDoc(),getIsu(),getModulo(),getProceso());
            // The demand is needed both for the validations and for the audit code read in
            // accionsPost.
            if(infoDem.getErrores()!=null && !infoDem.getErrores().isEmpty()){
                errores.addAll(infoDem.getErrores());
                throw new ItinerarisException("ERROR GENERAL DATOS");
            }
            // Obtener los itinerarios asociados a la demanda a través el id. de la demanda en el Bean de sesion de consulta itinerarios.
            cargaItinerarisDemanda();
            // Obtener el itinerario que estamos modificando dentro del conjunto de itinerarios asociados a la demanda.
            itinerariAnterior = getItineariFromItinDem(itinerari);
            // A null here means the submitted itinerary is not among the demand's itineraries;
            // modification and the related operations need the stored version to compare against.
            if (itinerariAnterior == null) { //compruebo itinerario anterior(para modi/anular/trasladar/agrupar)
                    throw new DatosException("ERROR GENERAL DATOS");
            }
                        
            //completar los datos de tutor del anterior
            itinerariAnterior = ItinerarisUtiles.completarTutorInfoItin(getIsu(), itinerariAnterior);
            
	    // Si no se ha modificado nada, salimos.
	    if ( !itinerari.hasChanged(itinerariAnterior) )
	        return true;

            // Computed from the submitted itinerary before it is replaced by the merged copy, and
            // later passed to modificarItinerari.
            bOutBound = itinerari.hasChangedSpe(itinerariAnterior);
            
	    //sustituimos los campos modificados sobre el itinerario anterior
            InfoItinServer info = new InfoItinServer();
            // Starts from every stored value, then overlays the submitted changes, so fields the
            // caller did not send keep their stored values; the merged copy becomes itinerari for
            // all later steps.
            info.putAll(itinerariAnterior);            
            info.putModificacio(itinerari);
            itinerari = info;
            
            //el itinerario modificado pasará a estado pendiente(1)
            itinerari.setEstado("1");

            // Obtenemos el nombre del tutor a partir del id. del tutor del itinerario.
            itinerari = ItinerarisUtiles.completarTutorInfoItin(getIsu(), itinerari);
            // Unlike the other checks, this one has no null guard on the error list.
            if (!itinerari.getErrores().isEmpty()) {
                // A NO_EXISTE from the tutor lookup is reported as NO_EXISTE_USU. remove returns
                // true only when the code was present, and any other codes are passed on
                // unchanged.
                if(itinerari.getErrores().remove("NO_EXISTE")){
                    errores.add("NO_EXISTE_USU");
                }
                errores.addAll(itinerari.getErrores());
                    throw new ItinerarisException("ERROR GENERAL DATOS");
            }
                    
            // Obtener los id. relacionados a los códigos que se envía desde la capa Web
            itinerari = ItinerarisUtiles.completarInfoItinServer(getIsu(), getItinerari());
            // Resolves the codes sent by the web layer into ids before validation and persistence
            // use them.
            if (itinerari.getErrores()!= null && !itinerari.getErrores().isEmpty()) {
                    errores.addAll(itinerari.getErrores());
                    throw new ItinerarisException("ERROR GENERAL DATOS");
            }
  
        	// Validations run before accionsPre, so the tutor assignment stamp is only set when
        	// the change is accepted. Their messages are already in infoError, and errores stays
        	// empty, so the catch returns false.
        	if (!validacionsPre()) {
                    throw new ItinerarisException("ERROR GENERAL DATOS");
            }
                    		
                   		
        	if (!accionsPre()) {
                    throw new ItinerarisException("ERROR GENERAL DATOS");
            }

            //Ejecuta la modificacion
            itinerari = getEjbDem().modificarItinerari(getIsu(), getItinerari(),bOutBound);
            // The EJB result replaces itinerari, so later steps see the persisted state.
            if (itinerari.getErrores()!=null && !itinerari.getErrores().isEmpty()) {
                    errores.addAll(itinerari.getErrores());
                    throw new ItinerarisException("ERROR GENERAL DATOS");
            }

        	if (!validacionsPost()) {
                    throw new ItinerarisException("ERROR GENERAL DATOS");
            }
            
        	// The audit action is recorded only after the modification has been persisted without
        	// errors.
        	if (!accionsPost()) {
                    throw new ItinerarisException("ERROR GENERAL DATOS");
            }

            // Obtenemos los nombre del usuaris a partir de los ids.
            itinerari = ItinerarisUtiles.completarInfoItinServer(getIsu(), getItinerari());
            // A second resolution pass after persistence fills in user names for the ids in the
            // saved itinerary.
            if (itinerari.getErrores()!=null && !itinerari.getErrores().isEmpty()) {
                    errores.addAll(itinerari.getErrores());
                    throw new ItinerarisException("ERROR GENERAL DATOS");
            }
            
        } catch (ItinerarisException it) {
                if (myLog.isDebugEnabled()) myLog.debug("Errors");
                retorno = false;
                // With no collected codes the result stays false. Otherwise the codes are sorted
                // into the error, warning and info collectors, and that call's return value
                // becomes the result.
                if (!errores.isEmpty())
                    retorno = new UtilesServidorDem().comprobacionesErrores(errores,getInfoError(),getInfoAdver(),getInfoInfor(),null,getModulo(),getProceso(),null, null);
        } catch (RemoteException re) {
                // Remote failures are logged and rethrown as a generic DatosException instead of
                // being reported through the collectors.
                myLog.error("Error ModificacioItinerarisDemanda.realizaAccion " + re);
                throw new DatosException("ERROR GENERAL DATOS");
        }
        
        return retorno;

    }

    /**
     * The lock check runs first and stops the validation on failure. The remaining checks use &=,
     * which does not short-circuit, so every check runs and adds its own messages to infoError
     * even after an earlier one has failed.
     */
    protected boolean validacionsPre() throws DatosException {
 
        //Comprueba si el registro a ser modificado está bloqueado por otro usuario , cuidado con implementarlo solo para modificaciones manuales
        if (!validacioBloqueig()) {
                return false;
        }
        
        boolean validez = true;
        validez &= ItinerarisValidacions.validaDemandaInscritaCA(infoDem, infoError);
        validez &= ItinerarisValidacions.validaCanviDataInici(getEjbDem(), getIsu(), itinerari, itinerariAnterior, infoDem, infoError);
        validez &= ItinerarisValidacions.validaCanviDataFi(itinerari, itinerariAnterior, infoError);
        validez &= ItinerarisValidacions.validaDataIniciFiPrevista(itinerari, infoError);
        validez &= ItinerarisValidacions.validaDataIniciFi(itinerari, infoError);
        validez &= ItinerarisValidacions.validaTutorObligatori(itinerari, infoError);
        validez &= ItinerarisValidacions.validaSolapamientoPorTipo(itinerarisDemanda, itinerari, infoError);
        validez &= ItinerarisValidacions.validaSolapamientoPorAmbito(itinerarisDemanda, itinerari, infoError);
        validez &= ItinerarisValidator.validaModiItinerariAmbServeis(itinerari, itinerariAnterior, getIsu(), infoError);
        return validez;
    }
    
    /**
     * The two tutor-maintenance process codes are passed through unchanged. Any other process code
     * is checked under GESTIO_ITIN_DEMA_MODI.
     */
    protected boolean validacioBloqueig() throws DatosException {

        if (StringUtils.areStringsEqual(getProceso(), "MOD_TUTOR_ITIN_DEMA_MODI") ||
        	StringUtils.areStringsEqual(getProceso(), "MOD_TUTOR_ITIN_DEMA_ELIM"))
        	
            return ItinerarisValidator.validaBloqueigItinerari(itinerari, getIsu(), getProceso(), infoError);
        else
            return ItinerarisValidator.validaBloqueigItinerari(itinerari, getIsu(), "GESTIO_ITIN_DEMA_MODI", infoError);

    }
    
    protected boolean validacionsPost() {
        return true;
    }
    /**
     * With no tutor id and no tutor DNI, the assignment date and user are cleared. If the tutor id
     * or DNI differs from the stored itinerary, they are set to now and the current user. For
     * example, going from stored id 5 to id 7 stamps a new assignment. An unchanged tutor keeps
     * the merged values.
     */
    protected boolean accionsPre() {
        
    	if (itinerari.getIdTutor() == null && StringUtils.isEmpty(itinerari.getDNITutorSpe())) {
    		itinerari.setDataAsignacioTutor(null);
    		itinerari.setUsuariAsignacioTutor(null);
    	}
    	else
    	if ( !StringUtils.areStringsEqual((itinerari.getIdTutor()!=null ? itinerari.getIdTutor().toString() : null),(itinerariAnterior.getIdTutor()!=null ? itinerariAnterior.getIdTutor().toString() : null)) ||
    		 !StringUtils.areStringsEqual(itinerari.getDNITutorSpe(),itinerariAnterior.getDNITutorSpe())) {
    		itinerari.setDataAsignacioTutor(new Fecha());
    		itinerari.setUsuariAsignacioTutor(new Long(getIsu().getIdUsuario()));
    	}
        
    	return true;
    }

    /**
     * Records audit action type 33 against the demand's CAM_PFS_COD. The result of
     * insertarTipoAccion is the return value, and a false result makes realizaAccion fail.
     */
    protected boolean accionsPost() throws DatosException, RemoteException {
        boolean ret = true;
        String accAud = "33";
        if (getProceso() != null && getProceso().equals("MOD_TUTOR_ITIN_DEMA") ) 
           accAud = "33";
        //Inserto tipo de accion
        ret &= getEjbDem().insertarTipoAccion((String) infoDem.get("CAM_PFS_COD"), accAud, getIsu());
        return ret;
    }
    
    private void putDatosModi(InfoItinServer infoIn, InfoItinServer infoOut) {
		infoOut.setDataInici(infoIn.getDataInici());
		infoOut.setDataFi(infoIn.getDataFi());
		infoOut.setDataFiPrevista(infoIn.getDataFiPrevista());
		infoOut.setTipDocTutor(infoIn.getTipDocTutor());
		infoOut.setNumDocTutor(infoIn.getNumDocTutor());
		infoOut.setLetDocTutor(infoIn.getLetDocTutor());
		
		infoOut.setCodiAccio(infoIn.getCodiAccio());

                infoOut.setIndNivel(infoIn.getIndNivel());
	}
}

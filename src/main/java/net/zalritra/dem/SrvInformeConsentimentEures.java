package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.agenda.FachadaGestorCom;
import net.intermediacion.agenda.gestorcom.GestorComunicaciones;
import net.obj.InfoMensaje;
import net.obj.InfoPfs;
import net.zalritra.can.SrvUtilidadesIntermediacion;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.util.SicasException;

import org.apache.log4j.Logger;

/* Esta iip será llamada por:
 * <br> <b> ENVIAR_NOTIFICACIONS_INFORME_EURES</b> Mensajes de notificación a EURES.
 * <br> <b> ENVIAR_NOTIFICACIONS_INFORME_SINAT</b> Mensajes de notificación a Sinais
 */

public class SrvInformeConsentimentEures implements InterfaceAcciones {
	// Loggeador
    Logger myLog = Logger.getLogger(this.getClass());
    // Interfaces
	InterfaceInfoProceso m_iip;
	InterfaceSesionUsuario m_isu;
	SessionContext m_sc; 

	public SrvInformeConsentimentEures(InterfaceInfoProceso _iip,
			 InterfaceSesionUsuario _isu,
			 					SessionContext _sc)	{
		this.m_iip = _iip;
		this.m_isu = _isu;
		this.m_sc = _sc;
	}
	
	/**
	 * Only the two notification keys are handled. Any other key, or an exception while reading the
	 * key, returns null; the exception is logged without its cause.
	 */
	public InterfaceInfoProceso realizaAccion() {
    	try {
    	    String accion= m_iip.getClave();
    		if (accion.equals("ENVIAR_NOTIFICACIONS_INFORME_EURES")||
    		    accion.equals("ENVIAR_NOTIFICACIONS_INFORME_SINAT")) {
    			return this.procesarEmetreComunicat();
    		}	
    	} 
    	catch (Exception e) {
    		myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():"+m_iip.getClave());   			
    	}
		return null;
	}
	
    /**
     * Procesa la información de DEM asociada al informe de consentimiento a notificar
     * vía mensaje de Agenda y notificación. La iip puede tener valores <br>
     *         ENVIAR_NOTIFICACIONS_INFORME_EURES ó <br> ENVIAR_NOTIFICACIONS_INFORME_SINAT
     *                         
	 * @return desc
	 */
	private InterfaceInfoProceso procesarEmetreComunicat() {
		HashMap datos = null;
		// The agenda message goes first. If it throws, the notification is never sent. Both
		// failures are logged with their cause and reported to the caller as ERDEM0002.
		try	{
			this.enviarMensajeAgendaGestor(); // Envía mensaje a la agenda del gestor.
			this.enviarNotificacion();
		} catch	(Exception e) {
			myLog.error("procesarEmetreComunicat(). Excepción.", e);
			m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
		return m_iip;
	}	

	/**
     * Esta función envía un mensaje a la agenda del gestor, o al tutor si los datos son confidenciales.
	 * @throws SicasException
	 */
	private void enviarMensajeAgendaGestor() throws SicasException{
		SrvUtilidadesIntermediacion srvUtil = null; // Para acceder al envío de mensajes y paso a datos
		UtilesServidorDemAgenda utilesServDemAge = null;	
	    BigDecimal idMensaje = null;
	    // Only the first data map is read. The same map fills InfoPfs and is passed unchanged as
	    // the message parameters in both branches.
	    HashMap datos = (HashMap)m_iip.getDatos(0);
		InfoPfs infoPfs= new InfoPfs();
		infoPfs.putAll(datos);

		try	{
			// Any key other than the EURES one selects message 1253, so this relies on
			// realizaAccion having filtered the key.
			if (m_iip.getClave().equals("ENVIAR_NOTIFICACIONS_INFORME_EURES")) {
			   // Enviamos mensaje de notificación a EURES.	
			   idMensaje = new BigDecimal("1252");
			}
			else {
			   // Enviamos mensaje de notificación a SINAT.   
			   idMensaje = new BigDecimal("1253");
			}
			// Comprobamos el valor del campo confidencialidad	
			if (!infoPfs.getConfidencialidad()) {	
				// Creamos objeto para enviar mensajes.
				srvUtil= new SrvUtilidadesIntermediacion();
			    InfoMensaje infoMensaje= new InfoMensaje();
				ArrayList alEntidadGestora= new ArrayList();				
				// In the non-confidential case the only recipient is the user's managing entity.
				alEntidadGestora.add(m_isu.getIdEntidadGestora());
				infoMensaje.setDestinatarios(alEntidadGestora);						
				// Datos del mensaje: 1252 --> mensaje a Eures
				// Datos del mensaje: 1253 --> mensaje a Sinais
				infoMensaje.setIdMensajePredefinido(idMensaje);
				infoMensaje.setParametrosTexto(datos);
				srvUtil.enviarMensajeAgenda(infoMensaje, this.m_isu);
			}
			else {		
                // Enviamos el mensaje al tutor.
                utilesServDemAge = new UtilesServidorDemAgenda();
				// CAM_PFS_COD must be present and numeric. Null or non-numeric text makes new
				// BigDecimal throw an unchecked exception, which the SicasException catch below
				// does not intercept.
				String perCod = (String)infoPfs.get("CAM_PFS_COD");
                utilesServDemAge.enviarMensajeAgendaTutor(
						m_iip, null,
						idMensaje, 
						new BigDecimal(perCod),
						perCod,
						datos, this.m_isu);		
			}	
		} catch (SicasException se) {
			myLog.error("Error al enviar el mensaje a la agenda del gestor." + se);
			throw new SicasException("Excepción en SrvInformeConsentimentEures.enviarMensajeAgendaGestor", se);
		}	
	}	 
	
	
	/**
     * Esta función notifica el envío de mensaje a la agenda
     * @throws SicasException
     */
    private void enviarNotificacion() throws SicasException
    {	
    	// Stays null for SINAT. Only the EURES notification passes "N".
    	String procesado = null;
    	try
    	{
    	   // Recuperamos el hDatos.
           HashMap hDatos = (HashMap)m_iip.getDatos(0);
           // Si notificamos envío a Eures seteamos el campo procesado como = N
           if (m_iip.getClave().equals("ENVIAR_NOTIFICACIONS_INFORME_EURES")) procesado = "N";
           (new FachadaGestorCom(this.m_isu)).notificarEnvio(
                new GestorComunicaciones(), 
                hDatos,
                "00",
                "363",
                null,
                null, procesado);	
    	}
    	catch (Exception se)
    	{
    		myLog.error("enviarNotificacion()."+"Excepción.");
    		throw new SicasException("Excepción en SrvInformeConsentimentEures.enviarNotificacion", se);	
    	}				
    }
}

package net.zalritra.reglas.dem;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.TraductorEAI;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

public class UtilesServidorDem{

	static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());

	private static final Random RANDOM = new SecureRandom();

	public boolean recalcularFecProRenovAutAdm(InfoPfs infoPfsAnt, InfoPfs infoPfsAct) {
		if(myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ recalcularFecProRenovAutAdm(InfoPfs infoPfsAnt, InfoPfs infoPfsAct)");

		if(myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ La persona física antigua " + infoPfsAnt);
		if(myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ La persona física nueva " + infoPfsAct);

		boolean recalcular = false;

		// These reads are outside the try. A failing cast or a null argument throws to the caller
		// instead of returning true.
		String sTipoAutAnt = (String) infoPfsAnt.get("CAM_PFS_TIP_AUT_ADM");
		String sFechaCadAutAnt = (String) infoPfsAnt.get("CAM_PFS_FEC_CAD_AUT_ADM");
		String sFechaRenovAutAnt = (String) infoPfsAnt.get("CAM_PFS_FEC_SOL_REN_AUT_ADM");
		String sFechaPrevRenovAutAnt = (String) infoPfsAnt.get("CAM_PFS_FEC_PRE_REN_AUT_ADM");

		String sTipoAutAct = (String) infoPfsAct.get("CAM_PFS_TIP_AUT_ADM");
		String sFechaCadAutAct = (String) infoPfsAct.get("CAM_PFS_FEC_CAD_AUT_ADM");
		String sFechaRenovAutAct = (String) infoPfsAct.get("CAM_PFS_FEC_SOL_REN_AUT_ADM");
		String sFechaPrevRenovAutAct = (String) infoPfsAct.get("CAM_PFS_FEC_PRE_REN_AUT_ADM");

		if(myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ sTipoAutAnt " + sTipoAutAnt);
		if(myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ sTipoAutAct " + sTipoAutAct);

		if(myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ sFechaCadAutAnt " + sFechaCadAutAnt);
		if(myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ sFechaCadAutAct " + sFechaCadAutAct);
		if(myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ sFechaRenovAutAnt " + sFechaRenovAutAnt);
		if(myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ sFechaRenovAutAct " + sFechaRenovAutAct);
		if(myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ sFechaPrevRenovAutAnt " + sFechaPrevRenovAutAnt);
		if(myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ sFechaPrevRenovAutAct " + sFechaPrevRenovAutAct);
	          
		try{	
			// The two alternatives reduce to "current authorisation type is not empty". With no
			// current type nothing below runs and the method returns false.
			if ( ((sTipoAutAnt == null || sTipoAutAnt.equals("")) && sTipoAutAct != null && !sTipoAutAct.equals("")) || (sTipoAutAnt != null && !sTipoAutAnt.equals("") && sTipoAutAct != null && !sTipoAutAct.equals("")) ) {

				// Si hay cambio en el punto de las autorizaciones esto quiere decir que hay que recalcular la fecha de próxima renovacion de
				// autorizaciones administrativas. Para ello lo primero que se hace es comprobar si hay cambio de las fechas de caducidad,
				// renovacion y previsión de renovación de autorizaciones.
				if( (sFechaCadAutAnt != null && !sFechaCadAutAnt.equals("")) || (sFechaCadAutAct == null || sFechaCadAutAct.equals("")) ) {
					
					// The enclosing test is false only when the date was empty before and is set
					// now. That case goes to the else branch and recalculates. Here, a removed
					// date recalculates, two set dates are compared by day, and two empty dates
					// change nothing.
					if( (sFechaCadAutAnt != null && !sFechaCadAutAnt.equals("")) && (sFechaCadAutAct == null || sFechaCadAutAct.equals("")) ) {					
						// The flag only ever goes from false to true. A later date block never
						// clears a change found by an earlier one.
						recalcular = true;
					}
					else {
						if( (sFechaCadAutAnt != null && !sFechaCadAutAnt.equals("")) && (sFechaCadAutAct != null && !sFechaCadAutAct.equals("")) ){
							Fecha fFechaCadAutAnt = new Fecha(sFechaCadAutAnt) ;
							// The time is zeroed so only the calendar day counts. Two values on
							// the same day at different hours do not trigger a recalculation.
							fFechaCadAutAnt.ponerHoraMinutoSegundo(0,0,0);
							
							Fecha fFechaCadAutAct = new Fecha(sFechaCadAutAct) ;
							fFechaCadAutAct.ponerHoraMinutoSegundo(0,0,0);
							
							if( fFechaCadAutAnt.comparaFechas(fFechaCadAutAct) != 0 ) {
								recalcular = true;
							}
						}
					}
				}
				else {
					recalcular = true;
				}
				
				// The same three cases as the expiry date apply to the renewal request date.
				if( (sFechaRenovAutAnt != null && !sFechaRenovAutAnt.equals("")) || (sFechaRenovAutAct == null || sFechaRenovAutAct.equals("")) ) {
					
					if( (sFechaRenovAutAnt != null && !sFechaRenovAutAnt.equals("")) && (sFechaRenovAutAct == null || sFechaRenovAutAct.equals("")) ) {
						recalcular = true;									
					}
					else {
						if( (sFechaRenovAutAnt != null && !sFechaRenovAutAnt.equals("")) && (sFechaRenovAutAct != null && !sFechaRenovAutAct.equals("")) ) {							
							Fecha fFechaRenovAutAnt = new Fecha(sFechaRenovAutAnt);
							fFechaRenovAutAnt.ponerHoraMinutoSegundo(0,0,0);
							
							Fecha fFechaRenovAutAct = new Fecha(sFechaRenovAutAct);
							fFechaRenovAutAct.ponerHoraMinutoSegundo(0,0,0);							

							if( fFechaRenovAutAnt.comparaFechas(fFechaRenovAutAct) != 0 ) {
								recalcular = true;								
							}							
						}						
					}
				}	
				else {
					recalcular = true;
				}
				
				// The same three cases apply to the planned renewal date.
				if( (sFechaPrevRenovAutAnt != null && !sFechaPrevRenovAutAnt.equals("")) || (sFechaPrevRenovAutAct == null || sFechaPrevRenovAutAct.equals("")) ) {
					
					if( (sFechaPrevRenovAutAnt != null && !sFechaPrevRenovAutAnt.equals("")) && (sFechaPrevRenovAutAct == null || sFechaPrevRenovAutAct.equals("")) ) {							
						recalcular = true;									
					}
					else {
						if( (sFechaPrevRenovAutAnt != null && !sFechaPrevRenovAutAnt.equals("")) && (sFechaPrevRenovAutAct != null && !sFechaPrevRenovAutAct.equals("")) ) {
							Fecha fFechaPrevRenovAutAnt = new Fecha(sFechaPrevRenovAutAnt);
							fFechaPrevRenovAutAnt.ponerHoraMinutoSegundo(0,0,0);
							
							Fecha fFechaPrevRenovAutAct = new Fecha(sFechaPrevRenovAutAct);
							fFechaPrevRenovAutAct.ponerHoraMinutoSegundo(0,0,0);
							
							if ( fFechaPrevRenovAutAnt.comparaFechas(fFechaPrevRenovAutAct) != 0 ) {
								recalcular = true;									
							}							
						}						
					}
				}	
				else {
					recalcular = true;
				}				
			}
		} catch(Exception e) {
			// Failures while building or comparing a Fecha end here and force a recalculation.
			myLog.error("recalcularFecProRenovAutAdm(InfoPfs infoPfsAnt, InfoPfs infoPfsAct) ", e);	
			
			// En caso de detectar un error se devuelve true para realizar el recalculo y no tener errores en la BBDD.
			return true;
		}
		
		if(myLog.isDebugEnabled()) myLog.debug("+++++++++++++++++ recalcularFecProRenovAutAdm: " + recalcular);
		
		return recalcular;	
	}
	
	/**
	 * Issues a new PIN for each demand in "listaIdDem" that passes the checks. It replaces the
	 * process data with "listaInfoPfs" and "listaInfoDem". It returns true or throws; it never
	 * returns false.
	 */
	public boolean consultaListaPin(InterfaceInfoProceso iip, InterfaceSesionUsuario isu) throws Exception{

		if(myLog.isDebugEnabled()) myLog.debug("consultaListaPin");
		boolean bRetorno = true ;
		EJBFachadaPersonaFisica ejbFachadaPfs = null;
		EJBFachadaDemanda ejbFachadaDem = null;
		ArrayList aListaError = new ArrayList();
				
		// Inicialización de mensajes.
		InfoError oInfoError = iip.getMapaMsgErrores();
		InfoError oInfoAdvice = iip.getMapaMsgAdvertencias();
		InfoError oInfoInfor = iip.getMapaMsgInformativos();
		
		try{		

			// *************** CONSULTA PIN ****************	
			if(myLog.isDebugEnabled()) myLog.debug("iip:"+iip);
			
			// Element 0 of the process data must be a HashMap holding "listaIdDem".
			HashMap hDatos = (HashMap)iip.getDatos(0);
			ArrayList aListaIdDem = (ArrayList)hDatos.get("listaIdDem");
			if(myLog.isDebugEnabled()) myLog.debug("Lista de demandas ID: " + aListaIdDem);

			ArrayList aListaInfoPfs = null;
			ConsultasPfs consultasPfs = new ConsultasPfs();
						
			// Llamada al objeto de consultas PFS.
			aListaInfoPfs = consultasPfs.emitirPin(iip, isu, aListaIdDem);

			// Tratamos los mensajes de error de cada uno de los objetos infoPfs recibidos.
			for(int i=0; i<aListaInfoPfs.size(); i++) {
				// Only persons with errors are translated, each using its own procedencia.
				if(!((InfoPfs)aListaInfoPfs.get(i)).getErrores().isEmpty()){
					List errores = ((InfoPfs)aListaInfoPfs.get(i)).getErrores();
					((InfoPfs)aListaInfoPfs.get(i)).setErrores(
							TraductorEAI.getInstancia().traduceListaErroresDatosAReglas(errores, iip.getModulo(), iip.getProceso() , iip.getClave(), ((InfoPfs)aListaInfoPfs.get(i)).getProcedencia()));
				}				
			}

			if(myLog.isDebugEnabled()) myLog.debug("Lista de Personas Física: " + aListaInfoPfs);
			
			
			// *************** TRATAMIENTO DE ERRORES  ****************			
			ArrayList newInfoPfs = consultaErroresPfs(aListaInfoPfs, aListaError);
			if(myLog.isDebugEnabled()) myLog.debug("newInfoPfs: " + newInfoPfs + "aListaInfoPfs: " + aListaInfoPfs + "aListaError: " + aListaError);
		    
			if(newInfoPfs.size() <  aListaInfoPfs.size()){
				// This receives the same list object that consultarPin gets below, so any change
				// made here carries over to that query.
				recalculaListaIdDem(aListaIdDem, aListaError);
			}
			
			if(myLog.isDebugEnabled()) myLog.debug("Lista Personas Física: " + aListaInfoPfs + "\n\n");
			if(myLog.isDebugEnabled()) myLog.debug("Lista PFS nueva: " + newInfoPfs + "\n\n");
			if(myLog.isDebugEnabled()) myLog.debug("Lista ERRORES: " + aListaError + "\n\n");
			if(myLog.isDebugEnabled()) myLog.debug("Lista de ID's: " + aListaIdDem + "\n\n");				

			// Añadimos aListaError a newInfoPfs.
			for(int i=0; i<aListaError.size(); i++){
				// Error entries go after the persons without errors. The positions used with
				// newInfoPfs.get(i) below are therefore unchanged.
				newInfoPfs.add(aListaError.get(i));
			}

			// *************** CREACIÓN CLIENTE DEMANDA  ****************
			ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
			ArrayList aListaInfoDem = ejbFachadaDem.consultarPin(aListaIdDem,  isu, iip.getModulo(), iip.getProceso());  

			// Tratamos los mensajes de error del objeto InfoDem.
			for(int i=0; i<aListaInfoDem.size(); i++) {
				InfoDem infoDem = (InfoDem)aListaInfoDem.get(i);
				if(infoDem.getExiste()){
					// Se compruevan que el estado sea correcto.
					String estado = ((InfoDem)aListaInfoDem.get(i)).get("CAM_DEM_EST_DEM").toString();
					if (myLog.isDebugEnabled()) myLog.debug("Estado demanda:  " + estado);
					
					// T and O add ERDEM0081 and skip every other state check for that demand.
					if (estado.equalsIgnoreCase("T") || estado.equalsIgnoreCase("O")){
						oInfoError.addError("ERDEM0081");
					}
					else{
						if (myLog.isDebugEnabled()) myLog.debug("La demanda existe en local");
						comprobacionesErrores(infoDem, oInfoError, oInfoAdvice, oInfoInfor, null, iip.getModulo(), iip.getProceso(), iip.getClave());
						
						if (estado.equalsIgnoreCase("N")) oInfoError.addError("ERDEM0022");
						// ARDEM0018 goes into the error map, not the warnings. An H state
						// therefore also blocks the PIN below.
						if (estado.equalsIgnoreCase("H")) oInfoError.addError("ARDEM0018");
						
						if(!(estado.equalsIgnoreCase("N") || estado.equalsIgnoreCase("H")) ) {
							
							String codSitAdmLocal = (String)infoDem.get("CAM_DEM_COD_SIT_ACT");
							
							boolean esDemInscCA = UtilesDem.esDemandaInscritaEnCA(infoDem, isu);
							
							if( esDemInscCA && (codSitAdmLocal.equals("B")) ) {
								oInfoError.addError("ERDEM0437");
							}
						}
					}
				}
				comprobacionesErrores(infoDem, oInfoError, oInfoAdvice, oInfoInfor, null, iip.getModulo(), iip.getProceso(), iip.getClave());			
				
				// oInfoError is shared by all demands. Once any demand adds an error, no later
				// demand in the list gets a new PIN. newInfoPfs position i is taken as the person
				// of demand i.
				if((oInfoError==null || oInfoError.isEmpty()) && infoDem.getExiste()){
					// Existe demanda y no hay errores en las reglas. 
					InfoPfs infoPfs = (InfoPfs)newInfoPfs.get(i);	
					
										
					// Obtenemos el ID del modelo de la marca Darde.
					String modeloDarde = obtenerModeloDarde(infoDem);
					if(modeloDarde != null){
						// Calculamos la huella Darde.
						String huellaDarde = calcularHuellaDarde(infoPfs, infoDem, modeloDarde);
						
						// A PIN is generated and stored only when both the Darde model and the
						// fingerprint were obtained.
						if(huellaDarde != null){
								
							// Se genera un PIN nuevo.
							String szPIN = generarPIN();

							// The demand is identified by document type, number and letter, not by
							// its ID.
							Map idDem = new HashMap();
							idDem.put("per_tip_doc",infoPfs.get("CAM_PFS_TIP_DOC"));
							idDem.put("per_num_doc",infoPfs.get("CAM_PFS_NUM_DOC"));
							idDem.put("per_let_doc",infoPfs.get("CAM_PFS_LET_DOC"));
							
							// El campo CAM_CCAA_DEM_PIN se informa con el nuevo PIN
							ejbFachadaDem.actualitzacioPin (isu, idDem, szPIN);
							((InfoDem)aListaInfoDem.get(i)).put("CAM_CCAA_DEM_PIN",  szPIN);

							// Se registra la nueva huella Darde
							ejbFachadaDem.registroHuellaDarde(isu, (String)infoPfs.get("CAM_PFS_TIP_DOC"), (String)infoPfs.get("CAM_PFS_NUM_DOC"), (String)infoPfs.get("CAM_PFS_LET_DOC"), huellaDarde);
						}
					}
				}
			}
			
			// Borramos los datos de la demanda porque vamos a volver a rellenarlos.
			iip.getDatos().clear();

			// *************** AUDITA INFORMES  ****************
			new MantenPfs().auditaConsultasInformesPfsConfidenciales((ArrayList)newInfoPfs, isu);
			
			// *************** DEVOLVER ARRAYLIST  ****************

			 //iniciamos la variable hDatos.
			hDatos = new HashMap();
			// Callers read these keys after the input data was cleared above.
			hDatos.put("listaInfoPfs", newInfoPfs);
			hDatos.put("listaInfoDem", aListaInfoDem);
			iip.addDatos(hDatos);
			
		}catch(Exception e){
			myLog.error("consultaListaDarde(InterfaceInfoProceso iip, InterfaceSesionUsuario isu). Excepción(2).\n iip.getDatos(0):" + iip.getDatos(0), e );
			// The flag is set just before rethrowing, so it never reaches the caller.
			bRetorno = false;
			//lanzamos la excepción de vuelta para que se informe al ejb.
			throw e;
		} finally{
			if (ejbFachadaPfs != null){
				ejbFachadaPfs.remove();
			}
			// The demand facade is released on both success and failure.
			if (ejbFachadaDem != null){
				ejbFachadaDem.remove();
			}
		}	
			
		return bRetorno;
	}

	
	/**
     * Genera un PIN aleatorio de 4 caracteres formado por dígitos y letras mayúsculas.
     * @return el PIN generado.
     */
    public static String generarPIN() {
        int count = 4;
        int start = 48;
        int end = 90;
        int gap = end-start +1;
        // Codes 58..64 fall between '9' and 'A'. They are shifted by 7 into 65..71, so 60 becomes
        // 67 ('C'). The result is always a digit or an uppercase letter.
        int illegalStart = 58;
        int illegalEnd = 64;
        int illegalGap = illegalEnd-illegalStart +1;
        char[] buffer = new char[count];
        
        // Los caracteres entre '9' y 'A' se saltan.
        while (count-- != 0) {
            // nextInt(43) + 48 gives 48..90, that is '0' through 'Z'.
            int i = RANDOM.nextInt(gap) + start;
            if (i >= illegalStart && i <= illegalEnd) {
                i += illegalGap;
            }
            // The buffer is filled from the end, indices 3 down to 0.
            buffer[count] = (char) i;
        }
        return new String(buffer);    	
    }  

	
}

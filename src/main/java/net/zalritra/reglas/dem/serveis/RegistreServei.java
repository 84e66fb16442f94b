package net.zalritra.reglas.dem.serveis;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.intermediacion.candidato.FachadaCandidato;
import net.intermediacion.candidato.FactoriaCandidato;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.oferta.EJBFachadaOferta;
import net.intermediacion.oferta.FactoriaOferta;
import net.obj.InfoCandidato;
import net.obj.InfoDem;
import net.obj.InfoListServeisDem;
import net.obj.InfoOfe;
import net.obj.InfoSerRec;
import net.obj.InfoSerRecServer;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.serveis.validacions.ServeisValidator;
import net.util.DeepClone;
import net.util.StringUtils;

/**
 * Registers a received service for a demand. It decides between modifying a matching loaded
 * service and inserting a new one, handles duplicates by confirmation or by error depending on the
 * process, writes to the database, and may then add a work experience from a related renewal
 * offer.
 */
public class RegistreServei extends ServeisDemanda implements ServeisI{
	
/**
 * When true, the course data, course number and active-service modification checks are skipped,
 * along with the data-loss INFO message and the action-code match in isFasePreviaEquivalent.
 */
protected boolean isPeticioSPE=false;

protected InfoListServeisDem listaServeis=null;

protected String modulo=null;


protected String proceso=null;

/**
 * Only GESTION_SERVICIOS enables the duplicate confirmation flow.
 */
protected String procOrigen = null;

protected Object oContexto=null;

 public void setPeticioSPE(boolean peticioSPE){
  this.isPeticioSPE=peticioSPE;
}

 public void setProcOrigen(String procOrigen){
	 this.procOrigen = procOrigen;
 }
 
 public void setoContexto(Object contexto){
	 this.oContexto = contexto;
 }
 
@Override
public Map<String, Object> realizaAccion() {
	
	if (myLog.isDebugEnabled()) {		
		myLog.debug("Inici Registre Servei::");
		myLog.debug("servei::" + servei);
		myLog.debug("modulo::" + modulo);
		myLog.debug("proceso::" + proceso);
		myLog.debug("isPeticioSPE::" + isPeticioSPE);		
		myLog.debug("procOrigen::" + procOrigen);
	}

  Map<String, Object> hHashRetorno=new HashMap<String, Object>();
  
   List<String> aRetornoError=new ArrayList<String>();

 
 Fecha fHoy=new Fecha();
  
  
     try {
    	 
      //Si la fase es DESCONOCIDA. Hay que devolver un error.
      if (UtilesInfo.areStringEquals("5" ,servei.getFase())) {
    	  if (myLog.isDebugEnabled()) {		
    		myLog.debug("Fase: Desconocida");
    	  }
        incorporaError(aRetornoError, "ERDEM0133");
        creaMapSalida(hHashRetorno, aRetornoError);
        return hHashRetorno;
      }
    

      // Must run before the list is read, since it sets the module and process filters.
      asignaModulProces();

      List<InfoSerRec> aServiciosConsultados = null;
      //Se obtiene la lista global de los servicios de la demanda.
      aServiciosConsultados = getLlistaServeisBDLocal(hHashRetorno, modulo, proceso);

      //si existe algún error/advertencia se devuelve directamente.
      if(aServiciosConsultados == null)
        return hHashRetorno;

      // listaServeis must be built here; the initial validations, getServeiPerCarregar and every
      // duplicate check read it.
      listaServeis = new InfoListServeisDem();
      listaServeis.setProcedenciaSOC();
      listaServeis.setLista(ServeisDemFactory.adaptadorListaServeisServer(aServiciosConsultados, isu));
      
      if (myLog.isDebugEnabled()) {		
  		myLog.debug("listaServeis::" + listaServeis);
  	  }

      //Si el idItinerario es nulo se intenta asignar; si no se puede se interrumpe el registro de servicio
      if(servei.getIdItinerariDem() == null)
        if (!asignarItinerari(aRetornoError)) {
        	creaMapSalida(hHashRetorno, aRetornoError);
        	if (myLog.isDebugEnabled()) {		
        		myLog.debug("error asignarItinerari ::" + hHashRetorno);
        	}
        	return hHashRetorno;
        }
      
      //Realizamos las validaciones iniciales
      if (!validacionsInicials(aRetornoError)) {
    	creaMapSalida(hHashRetorno, aRetornoError);
    	if (myLog.isDebugEnabled()) {		
      		myLog.debug("error validacions inicials::" + hHashRetorno);
      	}
    	return hHashRetorno;  
      }
      
      // Stays null when the incoming service has no end date, so the received-registry date is set
      // to null in that case.
      Fecha fechaFinServRec = null;
      //Rellenamos fecha de registro de servicio si la fase es terminada
      if(servei.getFase().equalsIgnoreCase("1")) {
        //si se ha seleccionado un MFA desde la consulta de Galileo (en este caso servei trae la fecha fin la aplicacion de Galileo)
        // se actualizara la fecha a la actual
        if (servei.getDataFi() != null) {
          fechaFinServRec = fHoy;
        }
        	
        if (myLog.isDebugEnabled()) {
          myLog.debug("Se actualiza la fecha de registro recibido:" + fechaFinServRec);
        }
        servei.setDataRegistreRebut (fechaFinServRec);

        if (myLog.isDebugEnabled()) {
    	  myLog.debug("El Motiu de finalització (Resultat) és obligatòri:" + fechaFinServRec);
        }
        
        // Phase 1 needs a result; P is used when none is sent.
        if (servei.getResultat() == null) {
          servei.setResultat("P");
        }
      }

      //meto el tipo de accion de auditoria info_dem.
      infoDem.put("CAM_DEM_TIP_ACC", obtindreAccioAuditoria());

      String tipoActualizacion=null;
      // Replaced on every path that reaches actualitzaBD: the modification branch clones
      // serveiCarga, the insert branch clones servei.
      InfoSerRecServer serveiObtingut = ServeisDemFactory.creaInfoSerRecServer(null, isu, null);

      //Obtener si la demanda tiene algun servicio con el mismo codigo. Si lo tiene
      // se obtiene dicho servicio para hacer una modificacion podemos considerar
      // dos casos, modificar el codigo o no
      // IMPORTANTE
      // Hay ciertos casos en los que no se carga el servicio si hay uno similiar
      InfoSerRecServer serveiCarga=getServeiPerCarregar();
      
      if (myLog.isDebugEnabled()) {
		myLog.debug("serveiCarga:: " + serveiCarga);
	  }
      
      // An id was sent, but no loadable service matched it. Unless the process is a start-date or
      // tutor modification, or the incoming phase is 4, the request ends here with an error chosen
      // from the incoming phase against the stored one. In those excepted cases execution goes on
      // to the insert branch.
      if((servei.getSrvId()!=null)&&(serveiCarga==null)&&
          ((proceso==null)||((!UtilesInfo.areStringEquals(proceso,"MODIF_DATA_INICI_SERVEI"))&&
              (!UtilesInfo.areStringEquals(proceso,"MODIF_DATA_INICI_SERVEI_AGE"))&&
              (!UtilesInfo.areStringEquals(proceso,"MODIF_TUTOR_SERVEI"))))&&
              !(UtilesInfo.areStringEquals(servei.getFase(), "4"))){
        InfoSerRecServer info=(listaServeis).getServeiPerId(servei.getSrvId());
        
        if(info!=null) {
          
          if (UtilesInfo.areStringEquals(servei.getFase(),"1")) {
        	  if (UtilesInfo.areStringEquals(info.getFase(),"2")) {
        		  incorporaError(aRetornoError, "ERDEM0320");
        	  } else if (UtilesInfo.areStringEquals(info.getFase(),"3")) {
        		  incorporaError(aRetornoError, "ERDEM0322");
        	  } else if (UtilesInfo.areStringEquals(info.getFase(),"4")) {
        		  incorporaError(aRetornoError, "ERDEM0321");
        	  } else {
        		  incorporaError(aRetornoError, "ERDEM0322");
        	  }
          } else if (UtilesInfo.areStringEquals(servei.getFase(),"2")) {
        	  if (UtilesInfo.areStringEquals(info.getFase(),"3")) {
        		  incorporaError(aRetornoError, "ERDEM0318");
        	  } else if (UtilesInfo.areStringEquals(info.getFase(),"4")) {
        		  incorporaError(aRetornoError, "ERDEM0319");
        	  } else {
        		  incorporaError(aRetornoError, "ERDEM0318");
        	  }
          } else if (UtilesInfo.areStringEquals(servei.getFase(),"3")) {
        	  incorporaError(aRetornoError, "ERDEM0317");
          }
        } else {
    	  // The sent id is not among the demand's services.
    	  incorporaError(aRetornoError, "ERDEM0002");  
        }
        
        creaMapSalida(hHashRetorno, aRetornoError);
        return hHashRetorno;        
      }
       
      //meto las fechas, aunque sean nulas en el servicio del objeto servei
      //se estara haciendo
      omplirDataRegistreServeiRebut(serveiCarga, fHoy);
      //rellenar la CA de prestacion del servicio.
      omplirCARegistreServei(serveiCarga);
      //rellenar el idItinerario si llega a null. deberían de coincidir en teoria.
      ompliritinerariServei(serveiCarga);
      
      if(serveiCarga!=null) {
        if (myLog.isDebugEnabled()) {		
      	myLog.debug("Servei on es carrega:" + serveiCarga);
        }

        // se esta modificando el servicio
        tipoActualizacion="MODIFICACION";
        
        //Validaciones para la interfaz DTI (CarregaServei).
        if(!isPeticioSPE) {
        	if(!areDadesCursCorrectes(serveiCarga)) {
        		incorporaError(aRetornoError, "ERDEM0460");
        		creaMapSalida(hHashRetorno, aRetornoError);
        		if (myLog.isDebugEnabled()) {		
              		myLog.debug("Error dades Curs incorrectes::" + hHashRetorno);
              	}
          	return hHashRetorno;   
        	}
        	// No error is added here; the map is returned as it stands after the duplicate check.
        	if(isNumCursDuplicated(serveiCarga,listaServeis,hHashRetorno)) {
            	if (myLog.isDebugEnabled()) {		
              		myLog.debug("Nombre curs duplicat" + hHashRetorno);
              	}
              return hHashRetorno;
          }  
          
          // Without iip, active-service validation and the tutor reload are skipped.
          if(iip!=null){
            if(!ServeisValidator.validaModifServeiActiva(servei, serveiCarga, ejbDem, infoDem, iip, isu, aRetornoError)) {         
              creaMapSalida(hHashRetorno, aRetornoError);
              if (myLog.isDebugEnabled()) {		
    	      		myLog.debug("Error Modif Servei Activa" + hHashRetorno);
    	      }
              return hHashRetorno;
            }
            
            //Si no llegan datos del tutor se recargan del servicio cargado
            if (StringUtils.isEmpty(servei.getTipusDocumentTutor()) && StringUtils.isEmpty(servei.getNombreDocumentTutor())&& StringUtils.isEmpty(servei.getLletraDocumentTutor())) {
              servei.setTipusDocumentTutor(serveiCarga.getTipusDocumentTutor());
              servei.setNombreDocumentTutor(serveiCarga.getNombreDocumentTutor());
              servei.setLletraDocumentTutor(serveiCarga.getLletraDocumentTutor());
              if (myLog.isDebugEnabled()) {		
            	  	myLog.debug("tipDocTutor(recargado):" + servei.getTipusDocumentTutor());
            	  	myLog.debug("numDocTutor(recargado):" + servei.getNombreDocumentTutor());
            	  	myLog.debug("letDocTutor(recargado):" + servei.getLletraDocumentTutor());
            	  	myLog.debug("tratamientotextolibre(recargado)");
              }
              servei.tractamentTextLliureActiva();
              if (myLog.isDebugEnabled()) {
            	  	myLog.debug("textoDescriptivo(recargado):" + servei.getTextDescriptiu());
              }
            } 
          }  
          
          gestionarTextAvaluacio(serveiCarga);
          
          if(!ServeisValidator.validaModiServeiItinerariActivitat(servei, serveiCarga, listaServeis, proceso, aRetornoError)) {
            creaMapSalida(hHashRetorno, aRetornoError);
            if (myLog.isDebugEnabled()) {		
      	      	myLog.debug("Error Modif Servei Itinerari Activitat" + hHashRetorno);
            }
            return hHashRetorno;
          }
        }
        
        Map<String,Object> continuacionDuplicado = new HashMap<String, Object>();
        
        //El servicio ya existe para esta demanda.  deberiamos de obtenerlo y compararlo con el
        //obtenido para realizar la modificacion, si todo es similar lo mandamos a BD
        //En caso de pasarle una fase previa que realmente no la tenga. pulsando en el mensaje se
        //carga el servicio.
        // En caso de confirmar que se desa actualizar el servicio ya existente se hace.
        if((listaServeis).isServeiDuplicatSoc(servei, isPeticioSPE)) {
            if (myLog.isDebugEnabled()) {		
    	      	myLog.debug("El servicio ya existe para esta demanda");
            }
          
            //estaremos un proceso que funciona por consulta de duplicados o que funcionara por error
            if(isProcesConsultaPerDuplicats()) {
              //TODO Hay que seguir preguntando por mas servicios duplicados????
              
              //si el proceso de origen es GESTION SERVICIOS y el modulo es DISTINTO de MODIF_DATA_INICI_SERVEI
              // entonces la existencia duplicida se pregunta por confirmacion.
              creaMapDuplicat(continuacionDuplicado,tipoActualizacion,serveiCarga);
              hHashRetorno.put("CONTINUACION_DUPLICADO", continuacionDuplicado);
              hHashRetorno.put("RESULTADO", "Pedir confirmacion duplicado"); 
              if (myLog.isDebugEnabled()) {		
      	      		myLog.debug("continuacionDuplicado" + hHashRetorno);
              }
              return hHashRetorno;
            }
            
            if (isProcesErrorDuplicat()) {
              //+++ seleccion MFA del listado consulta y para procesos GIA (aunque en este caso no habria que recargar nada)
                //++++ Pero tambien se gestiona en Validacion Inicial
                if (UtilesInfo.areStringEquals(servei.getFase(), "4")) {
                	if (myLog.isDebugEnabled()) {		
          	      		myLog.debug("Servicio en fase requerido ya existente");
                    }
                	incorporaError(aRetornoError, "ERDEM0108");
					creaMapSalida(hHashRetorno, aRetornoError);
					return hHashRetorno;
                } else if (UtilesInfo.areStringEquals(servei.getFase(), "3")) {
                	if (myLog.isDebugEnabled()) {		
          	      		myLog.debug("Servicio en fase ofrecido ya existente");
                    }
                	incorporaError(aRetornoError, "ERDEM0109");
					creaMapSalida(hHashRetorno, aRetornoError);
					return hHashRetorno;
                } else if (UtilesInfo.areStringEquals(servei.getFase(), "2")) {
                	if (myLog.isDebugEnabled()) {		
          	      		myLog.debug("Servicio en fase en curso ya existente");
                    }
                	incorporaError(aRetornoError, "ERDEM0106");
					creaMapSalida(hHashRetorno, aRetornoError);
					return hHashRetorno;
                } else if (UtilesInfo.areStringEquals(servei.getFase(), "1")) {
                	if (myLog.isDebugEnabled()) {		
          	      		myLog.debug("Servicio en fase recibido ya existente");
                    }
                	incorporaError(aRetornoError, "ERDEM0105");
					creaMapSalida(hHashRetorno, aRetornoError);
					return hHashRetorno;
                } else {
                	if (myLog.isDebugEnabled()) {		
          	      		myLog.debug("Fase: Desconocida");
                    }
              	  	incorporaError(aRetornoError, "ERDEM0133");
					creaMapSalida(hHashRetorno, aRetornoError);
					return hHashRetorno;
                }
            }
            
            // se va a actualizar el servicio que ya existe, la fase debe ser correcta
            
            //+++ obtenido de selection MFA del listado consulta
            serveiObtingut = (InfoSerRecServer)DeepClone.clone(serveiCarga);
            // The update is built from the loaded service with the incoming data laid over it.
            // Galileu origin uses its own copy rule in carregaDadesServei.
            carregaDadesServei(serveiObtingut);
            if (myLog.isDebugEnabled()) {
              myLog.debug("Se carga el servicio sin confirmacion ni nada::" + serveiObtingut);
            }
          }else {
            //+++ obtenido de Codigo MFA del listado consulta o a traves de WS
            
            //Se informa de los datos del servicio cargado que cambian con el nuevo registro
            if(!isPeticioSPE) {
              // INFO names the fields whose stored values differ from the new ones; the request
              // still goes on.
              String perduaDades=hiHaPerduaDeDades(serveiCarga);
          
              if(perduaDades!=null) {
                hHashRetorno.put("INFO", perduaDades);
              }
            }
            
            serveiObtingut = (InfoSerRecServer)DeepClone.clone(serveiCarga);
            carregaDadesServei(serveiObtingut);
          }
          
          // The merged result is validated, not the raw incoming service.
          if (!validaDadesServei(serveiObtingut, hHashRetorno)) {
            if (myLog.isDebugEnabled()) {
              myLog.debug("Error valida dades servei::" + hHashRetorno);
            }
            return hHashRetorno;   
          }

        } else {
          tipoActualizacion="ALTA";

          //Obtener si el codigo del servicio que se pretende meter no existe ya en la lista
          // de servicios globales
          if(isNumCursDuplicated(null,listaServeis,hHashRetorno)) {
              return hHashRetorno;
          } 
          
          //VALIDACIONES alta & ITINERARI ACTIVITAT
          if (!ServeisValidator.validaAltaServeiItinerariActivitat(servei, listaServeis, proceso, aRetornoError)) {
        	  creaMapSalida(hHashRetorno, aRetornoError);
        	  if (myLog.isDebugEnabled()) {
            	myLog.debug("Error valida alta itinerari activitat::" + hHashRetorno);
              }
        	  return hHashRetorno;
          }

          //VALIDACIONES alta & ServeiActiva
          if (!ServeisValidator.validaAltaServeiActiva(servei, listaServeis, ejbDem, infoDem, iip, isu, aRetornoError)) {
        	  creaMapSalida(hHashRetorno, aRetornoError);
        	  if (myLog.isDebugEnabled()) {
            	myLog.debug("Error valida alta servei activa::" + hHashRetorno);
              }
        	  return hHashRetorno;
          }
          
          if (!validaDadesServei(servei, hHashRetorno)) {
        	  if (myLog.isDebugEnabled()) {
            	myLog.debug("Error valida dades servei::" + hHashRetorno);
              }
              return hHashRetorno;   
          }
        
            // si hay un servicio con el mismo codigo y es en la fase ofrecido 
            // entonces tenian que estar todos los servicios ofrecidos en fase de rechazo.
            //en caso contrario no se puede dar de alta dicho servicio.
            
            Map<String,Object> continuacionDuplicado = new HashMap<String, Object>();
            
            //Se da de alta el servicio 2 veces en el mismo proceso ¿?
            // el servicio esta repetido.  deberiamos de obtenerlo y compararlo con el
            // obtenido para realizar la modificacion, si todo es similar lo mandamos a BD
            // En caso de confirmar que se desa actualizar el servicio ya existente se hace.
            
            //+++ obtenido de Selection MFA del listado consulta 
            if((listaServeis).isServeiDuplicatSoc(servei, isPeticioSPE)) {
              if (myLog.isDebugEnabled()) {
             		myLog.debug("El servicio ya existe para esta demanda");
              }
              
              //estaremos un proceso que funciona por consulta de duplicados o que funcionara por error
              if(isProcesConsultaPerDuplicats()) {
                  //TODO Hay que seguir preguntando por mas servicios duplicados????
                  
                  //si el proceso de origen es GESTION SERVICIOS y el modulo es DISTINTO de MODIF_DATA_INICI_SERVEI
                  // entonces la existencia duplicida se pregunta por confirmacion.
                  
                  //Se tendra que terminar el proceso
                  creaMapDuplicat(continuacionDuplicado,tipoActualizacion,null);
                  hHashRetorno.put("CONTINUACION_DUPLICADO", continuacionDuplicado);
                  hHashRetorno.put("RESULTADO", "Pedir confirmacion duplicado"); 
                  if (myLog.isDebugEnabled()) {
         	      		myLog.debug("continuacionDuplicado" + hHashRetorno);
                  }
                  return hHashRetorno;
              }
                
              if (isProcesErrorDuplicat()) {
                  //Pero tambien se gestiona en Validacion Inicial
                  if (UtilesInfo.areStringEquals(servei.getFase(), "4")) {
                  	if (myLog.isDebugEnabled()) {		
            	      	myLog.debug("Servicio en fase requerido ya existente");
                      }
                  	incorporaError(aRetornoError, "ERDEM0108");
  					creaMapSalida(hHashRetorno, aRetornoError);
  					return hHashRetorno;
                  } else if (UtilesInfo.areStringEquals(servei.getFase(), "3")) {
                  	if (myLog.isDebugEnabled()) {		
            	      	myLog.debug("Servicio en fase ofrecido ya existente");
                      }
                  	incorporaError(aRetornoError, "ERDEM0109");
  					creaMapSalida(hHashRetorno, aRetornoError);
  					return hHashRetorno;
                  } else if (UtilesInfo.areStringEquals(servei.getFase(), "2")) {
                  	if (myLog.isDebugEnabled()) {		
            	      	myLog.debug("Servicio en fase en curso ya existente");
                      }
                  	incorporaError(aRetornoError, "ERDEM0106");
  					creaMapSalida(hHashRetorno, aRetornoError);
  					return hHashRetorno;
                  } else if (UtilesInfo.areStringEquals(servei.getFase(), "1")) {
                  	if (myLog.isDebugEnabled()) {		
            	      	myLog.debug("Servicio en fase recibido ya existente");
                      }
                  	incorporaError(aRetornoError, "ERDEM0105");
  					creaMapSalida(hHashRetorno, aRetornoError);
  					return hHashRetorno;
                  } else {
                  	if (myLog.isDebugEnabled()) {		
            	      	myLog.debug("Fase: Desconocida");
                      }
                	  	incorporaError(aRetornoError, "ERDEM0133");
  					creaMapSalida(hHashRetorno, aRetornoError);
  					return hHashRetorno;
                  }
                } 

                // Reached, as above, only for the two MODIF_DATA_INICI_SERVEI processes. A
                // duplicate offered-phase insert is allowed only when every matching offered
                // service was refused.
                if (UtilesInfo.areStringEquals(servei.getFase(), "3")) {
                  
                   // Se revisa si todos los servicios ofrecidos coincidentes estan
                   // en el estado renunciado entonces se permite el alta
                  if(!(listaServeis).isTodosOfrecidosRechazados()) {
                	incorporaError(aRetornoError, "ERDEM0109");
    	            creaMapSalida(hHashRetorno, aRetornoError);
    	            if (myLog.isDebugEnabled()) {		
    	          	      myLog.debug("Error existeix servei ofert refusat" + hHashRetorno);
    	            }
    	            return hHashRetorno;
                  }
                  //+++ Galileu o altes serveis. 
                  //TODO Hay que seguir preguntando por mas servicios duplicados????
                  serveiObtingut = (InfoSerRecServer)DeepClone.clone(servei);
                  
                } else {
                  //+++ Galileu o altes serveis. 
                  //TODO Hay que seguir preguntando por mas servicios duplicados????
                  serveiObtingut = (InfoSerRecServer)DeepClone.clone(servei);
                }
            } else {
            	//+++ Galileu o altes serveis.
            	serveiObtingut = (InfoSerRecServer)DeepClone.clone(servei);
            }
        }

      // Billable is N by default. It becomes S only for phase 1 on an insert, or on a modification
      // of a loaded service that was still in phase 4 or 3.
      hHashRetorno.put("FACTURABLE", "N");

      String estadoRequest=servei.getFase();
      if(UtilesInfo.areStringEquals(estadoRequest, "1")){
        //Para cargar caso de Galileu ya que es un alta
    	if(tipoActualizacion.equals("ALTA")){
          hHashRetorno.put("FACTURABLE", "S");
        }else{//modificacion (el servicio anteriormente existe)
          hHashRetorno.put("FACTURABLE", "N");
          // si se trata de servicios cargados en fase requerido o en fase ofrecido
          if(isCargadoNoIniciado(serveiCarga)){
            hHashRetorno.put("FACTURABLE", "S");
          }
        }
      }
      
    // On failure actualitzaBD has already put its errors in the map.
    if(actualitzaBD(serveiObtingut,tipoActualizacion,obtindreAccioAuditoria(), hHashRetorno)){
        hHashRetorno.put("RESULTADO", new Integer(0));
        
        // The id comes from the stored result, so actualitzaBD must return a service with an id.
        hHashRetorno.put("IDENTIFICADOR_SERVICIO",serveiObtingut.getSrvId().toString());
        
        // servei is replaced by the stored copy before postRegistre, so the offer step reads the
        // stored phase, offer fields and dates.
        servei=(InfoSerRecServer)DeepClone.clone(serveiObtingut);
        
        // A DatosException from postRegistre reaches the catch below after the DB write. The map
        // then keeps RESULTADO 0 and IDENTIFICADOR_SERVICIO and also receives ERDEM0002.
        postRegistre(serveiCarga);
        
        if (myLog.isDebugEnabled()) {		
        		myLog.debug("Fi RegistreServei Resultat::" + hHashRetorno);
        }
        return hHashRetorno;
      }else {
        if (myLog.isDebugEnabled()) {		
  	      		myLog.debug("Error actualització BD" + hHashRetorno);
        }
        return hHashRetorno;
      }

    }catch(Exception e){
      //aqui podria saltar una exception al convertir la fecha.
    	myLog.error("RegistreServei.realizaAccio, Excepción.", e);     

    	DatosException de=new DatosException("ERROR GENERAL DATOS");
    	de.setStackTrace(e.getStackTrace());
    	
    	incorporaError(aRetornoError, "ERDEM0002");
        creaMapSalida(hHashRetorno, aRetornoError);
        return hHashRetorno;
    }


  }

protected void postRegistre(InfoSerRecServer serveiCarga) throws DatosException{
	
	gestioOfeActivitat(serveiCarga);
	
}


/**
 * Runs only for phase 1 with the offer's authorization code, year and sequence all set. If the
 * offer is a renewal (R) whose related service code equals servei's code, and its main candidate
 * is tied to this service, an experience is added to the demand with PRC=S and state 3.
 */
protected void gestioOfeActivitat(InfoSerRecServer serveiCarga) throws DatosException{
	
	if (myLog.isDebugEnabled()) {
		myLog.debug("postRegistre()");
	}
	
	
	/* 
     * Si 
      -	 Este servicio está en estado terminado (fase 1), 
     	         → Se mira si puede estar relacionado con una oferta 
     -	El código de autorización,
  		-	El año 
  		-	El número secuencial
	   rellenos
      Entonces	
	 		 - Si el tipo de la oferta es renovada (CAM_OFE_TIP_OFE= ‘R’) y su servicio relacionado es el del servicio
            - Si el servicio está relacionado con el candidato de la oferta (CAM_CAN_SRV_REL=<<Identificador del servicio>>)
	 						→ añadir experiencia con esos datos, marcar preselección con S (PRC=S) y estado=3
     */
	
	boolean retorno=true;
	
	/*
	 * Es fase Finalizada
	 * Tiene relacionada una oferta (cod, año y num).
	 */
	if ( ((servei!=null)&&(infoDem!=null)) &&
			(	(servei.getFase().equalsIgnoreCase("1")) &&
					((servei.getCodAutOferta()!=null)&&(servei.getAnyOferta()!=null)&&(servei.getNumSecOferta()!=null))) ) {
		EJBFachadaOferta ejbOfe=null;
		FachadaCandidato ejbCan=null;
		try{
			ejbOfe = FactoriaOferta.getFachadaOferta();
			
			//obtenemos secuencial de la oferta en base al identificador de la oferta
			String ofeSec=ejbOfe.getIdentificador(isu, servei.getCodAutOferta(), servei.getAnyOferta(), servei.getNumSecOferta().toString());
			
			// An offer that cannot be found ends the step without error.
			if (ofeSec!=null) {
				//Obtenemos datos de la oferta para ver que tipo es.
				// y mirar datos de candidato para saber si esta relacionado con el servicio en cuestion.
				InfoOfe infoOfe=ejbOfe.getDatosMinimos(isu,ofeSec);
				
				if (infoOfe==null || !infoOfe.getErrores().isEmpty()) { 
					throw new DatosException("ERROR GENERAL DATOS");
				}
				
				String tipoOfe=(String)infoOfe.get("CAM_OFE_TIP_OFE");
				
				String serRelOfe=(String)infoOfe.get("CAM_OFE_SRV_REL");
				
				if ((UtilesInfo.areStringEquals(tipoOfe, "R"))&&
										(UtilesInfo.areStringEquals(serRelOfe,servei.getCodiServei()))){
				
					// Obtenemos candidato principal cuyo servicio este relacionado con este demandante
					// para verificar que este candidato y no otro es el que aparece en la demanda.
					
					ejbCan=FactoriaCandidato.getFachadaCandidato();
					InfoCandidato iCan=ejbCan.getDatosPrincipales(isu,ofeSec,(String)servei.get("CAM_PFS_COD"));
				
					// No main candidate for this person and offer ends the step without error.
					if (iCan==null) {
						return;
					}
					
					
					// Si hay servicio cargado, solo se continua si su identificador coincide
					// con el servicio relacionado del candidato en la oferta.
					if (serveiCarga!=null) {
						String srvid_can=(String)iCan.get("CAM_CAN_SRV_REL");
						
						Long id_serveiCarga=serveiCarga.getSrvId();
						String s=null;
						if (id_serveiCarga!=null) {
							s=id_serveiCarga.toString();
						}
						
						if (!UtilesInfo.areStringEquals(s,srvid_can)) {
							return;
						}
						
					}
					
					
					if (myLog.isDebugEnabled()) {
						myLog.debug("postRegistre():: " +
								"Oferta PNL Incorporació servei rebut a experiencia profesional");
					}
					
					//Recargamos los datos de la oferta para incorporar el servicio en el elemento de candidato
					infoOfe=ejbOfe.getDatosPrincipales(isu,ofeSec);

					if (infoOfe==null || !infoOfe.getErrores().isEmpty()) { 
						throw new DatosException("ERROR GENERAL DATOS");
					}
					
					List experiencias;
					
					/**
					 * Recupero la informacion de la demanda
					 */
					String tipoDocumento = (String)infoDem.get("CAM_PFS_TIP_DOC");
					String numeroDocumento = (String)infoDem.get("CAM_PFS_NUM_DOC");
					String letraDocumento = (String)infoDem.get("CAM_PFS_LET_DOC");
					
					//Obtenemos informacion de la demanda
					InfoDem oInfoDemDatos = ejbDem.consultarLocal(tipoDocumento, numeroDocumento,
							letraDocumento, isu, iip.getModulo(), iip.getProceso());
					
					
					
					if (oInfoDemDatos==null || !oInfoDemDatos.getErrores().isEmpty()) { 
						throw new DatosException("ERROR GENERAL DATOS");
					}
					
					
					experiencias = oInfoDemDatos.getExperienciaProfesional();
					
					Map experiencia=new HashMap();
					
					experiencia.put("CAM_PFS_COD", oInfoDemDatos.get("CAM_PFS_COD"));
					
					experiencia.put("CAM_DEM_RAZ_SOC_EMP", infoOfe.get("CAM_EPR_RAZ_SOC"));
					
					//TODO nada más introducir el servicio, la ocupacion va a ser la principal
					// pero despues de la experiencia la ocupacion actual va a ser la que coincida con la ocupacion
					// de la experiencia introducida.
					
					
					experiencia.put("CAM_DEM_COD_OCU_DES", infoOfe.get("CAM_OFE_COD_OCU_PRI"));
					
					experiencia.put("CAM_DEM_NIV_PRO_OCU", infoOfe.get("CAM_OFE_NIV_PRO_PRI"));
					
					
					// Phase 1 services reaching here must have both start and end dates; a null
					// one ends in the catch below.
					experiencia.put("CAM_DEM_FEC_INI_OCU", servei.getDataInici().fechaAString());
					
					experiencia.put("CAM_DEM_FEC_FIN_OCU", servei.getDataFi().fechaAString());
					
					int dias=servei.getDataFi().diferenciaDias(servei.getDataInici());
					experiencia.put("CAM_DEM_HOR_EMP", String.valueOf(dias));
					
					experiencia.put("CAM_DEM_CNA_EXP", infoOfe.get("CAM_EPL_ACT_ECO"));
					
					experiencia.put("CAM_DEM_REG_COT", infoOfe.get("CAM_EPL_REG_COT"));
					
					experiencia.put("CAM_DEM_PRO_COT", infoOfe.get("CAM_EPL_PRO_COT"));
					
					experiencia.put("CAM_DEM_NUM_SEC_COT", infoOfe.get("CAM_EPL_NUM_SEC"));
					
					experiencia.put("CAM_DEM_NUM_TRA", infoOfe.get("CAM_EPL_NUM_TRA"));
					
					experiencia.put("CAM_DEM_PRC", "S");
					
					experiencia.put("CAM_ESTADO", "3");
					
					experiencias.add(experiencia);
					
					
					//Actualizamos la informacion de la demanda
					oInfoDemDatos = ejbDem.modificar(oInfoDemDatos,true,isu);
					
					if (oInfoDemDatos==null || !oInfoDemDatos.getErrores().isEmpty()) { 
						if (myLog.isDebugEnabled()) {
							myLog.debug("postRegistre():: " +
									"Error al modificar demanda");
						}
						throw new DatosException("ERROR GENERAL DATOS");
					}
					
					
					
				}
				
			}
			
		}catch(FechaException fe){
	    	
	    	DatosException de=new DatosException("ERROR GENERAL DATOS");
	    	de.setStackTrace(fe.getStackTrace());
	    	
	    	throw de;
		}catch (RemoteException re){
	    	DatosException de=new DatosException("ERROR GENERAL DATOS");
	    	de.setStackTrace(re.getStackTrace());
	    	
	    	throw de;
		}catch(Exception e){
	    	
	    	DatosException de=new DatosException("ERROR GENERAL DATOS");
	    	de.setStackTrace(e.getStackTrace());
	    	
	    	throw de;
		}finally{
			try{
				if (ejbOfe!=null) {
					ejbOfe.remove();
				}
			}
			catch(Exception e){
				myLog.debug("Error en remove EJBFachadaOferta::" + e);
			}
			
			try{
				
				if (ejbCan!=null) {
					ejbCan.remove();
				}
			}
			catch(Exception e){
				myLog.debug("Error en remove FachadaCandidato::" + e);
			}

		}
	}
	
}


  /**
   * Boolean que diu sí és un servei cargat per evitar repetició de la facturació de la carta.
   * cas de fixar causa fi.
   * @param serveiCarga
   * @return
   */
protected boolean isCargadoNoIniciado(InfoSerRecServer serveiCarga) {
    if(((serveiCarga!=null))&&
        (UtilesInfo.areStringEquals(servei.getFase(),"1"))){
      if((UtilesInfo.areStringEquals(serveiCarga.getFase(),"4"))||
           (UtilesInfo.areStringEquals(serveiCarga.getFase(),"3"))){
        
        return true;
      }
    }
    return false;
}


/**
 * Inserts or modifies according to tipoActualizacion and requires iip. Errors from the EJB also go
 * to iip's message maps but only trigger a warning there. The return value depends on the errors
 * of the returned service, which are copied into the map before returning false.
 */
protected boolean actualitzaBD(InfoSerRecServer serveiObtingut, String tipoActualizacion, String tipoAccionAud, Map<String, Object> hHashRetorno){
	if (myLog.isDebugEnabled()) {
		myLog.debug("actualitzaBD::" + serveiObtingut);
	}
	InfoSerRecServer serveiEnviat = serveiObtingut;
	
	List<String> aRetornoError=new ArrayList<String>();
	  

    try {
    	 UtilesServidorDem uDem = new UtilesServidorDem();
    	 
      if(tipoActualizacion.equalsIgnoreCase("MODIFICACION")){
        serveiObtingut = (InfoSerRecServer) ejbDem.modificarServiciosRecibidos(serveiObtingut, tipoAccionAud, isu);
      }else{
        serveiObtingut = (InfoSerRecServer) ejbDem.insertarServiciosRecibidos(serveiObtingut, isu);
      }
      
      uDem.comprobacionesErrores(serveiObtingut.getErrores(),iip.getMapaMsgErrores(), iip.getMapaMsgAdvertencias(), iip.getMapaMsgInformativos(), null, iip.getModulo(), iip.getProceso(),iip.getClave(),"");

      //Si falla la llamada al EJB se registra un aviso
      if(!iip.getMapaMsgErrores().isEmpty()){
        if(tipoActualizacion.equalsIgnoreCase("MODIFICACION")){
          myLog.warn("Error en modificarServiciosRecibidos RN12 (E2)");
        }else{
          myLog.warn("Error en insertarServiciosRecibidos RN12 (E2)");
        }
      }
      
      if (myLog.isDebugEnabled()) {
		myLog.debug("servicioObtenido de BD" + serveiObtingut);
      }
      //existen errores
      if(!serveiObtingut.getErrores().isEmpty()){
    	  for(int i=0; i<serveiObtingut.getErrores().size(); i++){
    		  incorporaError(aRetornoError, (String)serveiObtingut.getErrores().get(i));
    	  }
    	  
        creaMapSalida(hHashRetorno,aRetornoError);
        
        return false;
      }
      
      if (myLog.isDebugEnabled()) {
    		myLog.debug("actualitzaBD::OK");
      }
      
      // The caller keeps reading the object it passed, so the stored data is copied into it.
      serveiEnviat.putAll(serveiObtingut);
      return true;
    }catch(Exception e){
    	if (myLog.isDebugEnabled()) {
    		myLog.debug("actualitzaBD::KO");
        }
    	myLog.error("RegistreServei.actualitzaBD, Excepción.", e);
        incorporaError(aRetornoError, "ERDEM0002");
        creaMapSalida(hHashRetorno, aRetornoError);
    }
    return false;
  }
  
protected boolean validacionsInicials(List<String> aRetornoError) throws DatosException {
	return ServeisValidator.validaIniciRegistre(servei, listaServeis, ejbDem, infoDem, isPeticioSPE, true, iip, isu, aRetornoError);
}

/**
 * Galileu services use their own copy rule.
 */
protected void carregaDadesServei(InfoSerRecServer serveiObtingut)throws DatosException{
	if (servei.isProcedenciaGalileu()) {
		serveiObtingut.setDadesCarregaServeiDesdeGalileu(servei);
	} else {
	    serveiObtingut.setDadesCarregaServei(servei);
	}
  }

/**
 * Tries the incoming dates on a copy of the candidate before accepting it. A loaded phase 4 takes
 * the offering and start dates, loaded phases 3 and 2 take the start date, and other phases take
 * none. If the dates are then not valid for a phase change, null is returned, so the request is
 * handled as an insert. A null candidate stays null.
 */
protected InfoSerRecServer validaServeiCarrega(InfoSerRecServer serveiCarrega) throws DatosException{
  if (myLog.isDebugEnabled()) {
		myLog.debug("validaServeiCarrega");
  }

  try {
    if(serveiCarrega!=null){
      
      InfoSerRecServer serveiOld=new InfoSerRecServer();
      
      serveiOld=(InfoSerRecServer)DeepClone.clone(serveiCarrega);
      
    // aplicar el cambio de la fase que llega para ver si los datos estan bien.
    if(UtilesInfo.areStringEquals(serveiCarrega.getFase(),"4")){
      serveiOld.setDataOferiment(servei.getDataOferiment());
      serveiOld.setDataInici(servei.getDataInici());
    }else if(UtilesInfo.areStringEquals(serveiCarrega.getFase(),"3")){
      serveiOld.setDataInici(servei.getDataInici());
    }else if(UtilesInfo.areStringEquals(serveiCarrega.getFase(),"2")){
        serveiOld.setDataInici(servei.getDataInici());
    }
    
    //Si la despues la fechas que llegan no coinciden con la fase.
    if(!serveiOld.areDatesValidesCanviFase()){
       // no se trabaja con ese servicio.
       serveiCarrega=null;
     }
    }
    return serveiCarrega;
  }  catch (FechaException fe) {
    DatosException de=new DatosException("ERROR GENERAL DATOS");
    de.setStackTrace(fe.getStackTrace());
    throw de;
  }  
}

/**
 * With an id, the service is looked up by id and must still pass isFasePreviaEquivalent. A date
 * error in that check is logged and treated as no match. Without an id, the search depends on the
 * incoming phase: 3 looks in phase 4; 2 uses getServeiPerCarregarEnCurs; 1 looks in phase 2 first
 * and then does the same. Phase 4 never loads a service. An empty or null list gives null.
 */
protected InfoSerRecServer getServeiPerCarregar() throws DatosException {
  if (myLog.isDebugEnabled()) {
		myLog.debug("getServeiPerCarregar");
  }
  
  InfoSerRecServer retorno=null;

  if (listaServeis.getLista()==null||listaServeis.getLista().isEmpty()) {
    return null;
  }
  
  // En caso de llegar el identificador del servicio se busca por identificador.
  if(servei.getSrvId()!=null){
    retorno = listaServeis.getServeiPerId(servei.getSrvId());
    
    if (retorno!=null){
      //VALIDAMOS EN LAS FASES EN LAS QUE SE EDITAN
      
    	try {
    		if (!isFasePreviaEquivalent(retorno)) {
    		      retorno=null;
    		}
		} catch (FechaException fe) {
			myLog.error("Fecha exception::" + fe);
			retorno = null;
		}   
    }
    return validaServeiCarrega(retorno); 
  }
  
  String fase=servei.getFase();

  if(UtilesInfo.areStringEquals("3",fase)){
    retorno=getServeiPerCarregarPerFase("4",listaServeis);
  } else if ((UtilesInfo.areStringEquals("2",fase))){
    retorno = getServeiPerCarregarEnCurs();
  } else if (UtilesInfo.areStringEquals("1",fase)){
    //1.- Se busca un servicio en curso equivalente.
    retorno=getServeiPerCarregarPerFase("2",listaServeis);

    if(retorno==null) {
      // 2.- Si no, se busca como en la fase en curso.
        retorno=getServeiPerCarregarEnCurs();
    }
  }

  return validaServeiCarrega(retorno);
}

/**
 * Returns the last service, from the end of the list, that passes isFasePreviaEquivalent, after
 * narrowing the list to the given phase and to servei's service code. The filter calls' results
 * are discarded and the loop then reads serveis.getLista(), so the filtering acts on the list held
 * by serveis. The reset in finally also runs on both early returns, so every caller gets the full
 * list back. Any exception becomes DatosException("ERROR GENERAL DATOS").
 */
protected InfoSerRecServer getServeiPerCarregarPerFase(String fase, InfoListServeisDem serveis) throws DatosException {
  
  InfoSerRecServer retorno =null;

  try{
    
    // getLista() must be non-null here; getServeiPerCarregar checks that before any call.
    if (serveis.getLista().isEmpty())  return retorno;

    //solo se va a trabajar en ocasiones con los servicios en la misma fase.
    if (UtilesInfo.areStringEquals("4",fase)) {
      serveis.getServeisRequerits();
    } else if (UtilesInfo.areStringEquals("3",fase)){
      serveis.getServeisOferts();
    } else if (UtilesInfo.areStringEquals("2",fase)){
      serveis.getServeisEnCurs();
    }
    
    if (serveis.getLista().isEmpty())  return retorno;

    serveis.getServeisPerCodi(servei.getCodiServei());
    
    boolean encontrado=false;

    //SOLO ESTAN ORDENADOS POR DATA_OFERIMENT  ¿?
    for(int i=serveis.getLista().size()-1; !serveis.getLista().isEmpty()&&i>=0 && !encontrado; i--){
      InfoSerRecServer info=(InfoSerRecServer)serveis.getLista().get(i);
      
      //Si la fase desde la que llega el elemento es una que puede tomar al servicio info
      // este debe estar en la ultima fecha de cambio de estado.
      if(isFasePreviaEquivalent(info)){
        retorno=info;
        encontrado=true;
      }
    }
  }  catch(Exception e){
		myLog.error("Error getServeiPerCargarPerFase:" + e);   
    	
    	DatosException de=new DatosException("ERROR GENERAL DATOS");
    	de.setStackTrace(e.getStackTrace());
    	
    	throw de;
    }
    finally {
        //se restaura la lista por si se habia filtrado
        serveis.reset();
   }
  return retorno;
}

/**
 * Decides whether a stored service (dato) can be loaded and moved on by the incoming phase.
 * Allowed pairs (incoming ← stored): 3 ← 4; 2 ← 4 when the providing CA is not the origin
 * community, else 2 ← 4 or 3; 1 ← any phase but 1; incoming 4 never loads. The service code must
 * also match. Speciality, professional family and knowledge area must match only when the stored
 * service has them. Then each stored phase adds its own date rules below.
 */
protected boolean isFasePreviaEquivalent(InfoSerRecServer dato) throws FechaException {
	if (myLog.isDebugEnabled()) {
		myLog.debug("isFasePreviaEquivalent");
    } 
  //Si es la misma fase no se carga.
  if(UtilesInfo.areStringEquals(servei.getFase(),dato.getFase())) {
    return false;
  }

  //Si la fase desde la que llega es requerido no se carga
  if(UtilesInfo.areStringEquals(servei.getFase(),"4")){
    return false;
  }

  //Si la fase desde la que llega el elemento es ofrecido el servicio previo
  // tiene que estar en fase requerido.
  if(UtilesInfo.areStringEquals(servei.getFase(),"3")&&!UtilesInfo.areStringEquals(dato.getFase(),"4")){
    return false;
  }
  
 //Si la fase desde la que llega el elemento es curso
  if(UtilesInfo.areStringEquals(servei.getFase(),"2")){
	  
	  //Si la CA de prestacion no es la de origen solo se acepta fase requerido;
	  // si no, requerido u ofrecido
	  if(!UtilesInfo.areStringEquals(servei.getCAPrestaServicio(), isu.getCodigoComunidadOrigen())) {
		  
		  if(!UtilesInfo.areStringEquals(dato.getFase(),"4")){
	          return false;
	      }
		  
	  } else {  
		  if((!UtilesInfo.areStringEquals(dato.getFase(),"4"))&&
			        (!UtilesInfo.areStringEquals(dato.getFase(),"3"))){
			          return false;
			}
	  }
    
  }
  
  if(UtilesInfo.areStringEquals(servei.getFase(),"1")){
    if(UtilesInfo.areStringEquals(dato.getFase(),"1")){
      return false;
    }
  }

  if (!UtilesInfo.areStringEquals(dato.getCodiServei(),servei.getCodiServei())){
    return false;
  }

  
  if((dato.getEspecialitat()!=null)&&(!(UtilesInfo.areStringEquals(dato.getEspecialitat(),servei.getEspecialitat())))) {
	  return false;
  }
  
  if((dato.getFamiliaProfesional()!=null)&&(!(UtilesInfo.areStringEquals(dato.getFamiliaProfesional(),servei.getFamiliaProfesional())))) {
	  return false;
  }

  if((dato.getAreaConeximents()!=null)&&(!(UtilesInfo.areStringEquals(dato.getAreaConeximents(),servei.getAreaConeximents())))) {
	  return false;
  }
  
  if(UtilesInfo.areStringEquals(dato.getFase(),"4")){
    // la data de requeriment no puede ser nula
    if(dato.getDataRequeriment()==null){
      return false;
    }
    
    // la data de oferta no tiene que estar fijada
    if(dato.getDataOferiment()!=null){
      return false;
    }
    
    // la data de caducidad no puede estar vencido.
    if ((dato.getDataCaducitat()!=null)&&(dato.getDataCaducitat().comparaFechas(new Fecha(), false)<0)){
      return false;
    }
    
    // la data de inici no tiene que estar fijada
    if(dato.getDataInici()!=null){
      return false;
    }
    
    // La fecha de su fin no puede estar fijada
    if(dato.getDataFi()!=null){
      return false;
    }
  }
  if(UtilesInfo.areStringEquals(dato.getFase(),"3")){
    // la data de oferta no puede ser nula
    if(dato.getDataOferiment()==null){
      return false;
    }
    if(dato.getDataFi()!=null){
      return false;
    }
    
    if(dato.getMotiuRebuig()!=null){
      return false;
    }
    
    // Fuera de la interfaz SPE y de Galileu el codigo de accion debe coincidir
    if(!isPeticioSPE&&!servei.isProcedenciaGalileu()&&!UtilesInfo.areStringEquals(servei.getCodiAccio(),dato.getCodiAccio())){
      return false;
    }
  }
  if(UtilesInfo.areStringEquals(dato.getFase(),"2")){
    //La data de inici no puede ser nula
    if((dato.getDataInici()==null)||(!UtilesInfo.areDataEquals(servei.getDataInici(),dato.getDataInici(),false))){
      return false;
    }
    // La fecha de su fin tiene que ser nula para contemplar este caso..
    if(dato.getDataFi()!=null){
        return false;
    }
    
    // Fuera de la interfaz SPE el codigo de accion debe coincidir
    if(!isPeticioSPE&&!UtilesInfo.areStringEquals(servei.getCodiAccio(),dato.getCodiAccio())){
      return false;
    }
  }

  if (myLog.isDebugEnabled()) {
		myLog.debug("isFasePreviaEquivalent::TRUE");
  }	
  
  return true;
}
  
/**
 * An already validated scope reads the service list unfiltered by module or process.
 */
protected void asignaModulProces(){

  boolean validado=iip.getValidado();
  if (myLog.isDebugEnabled()) {
	  myLog.debug("Validacion ambito:" + validado);
  }

  // si ya esta validado no se filtra por modulo ni proceso
  if (validado) {
    modulo=null;
    proceso=null;
  } else {
    modulo=iip.getModulo();
    proceso=iip.getProceso();
  }
} 

/**
 * For incoming phases 2 and 1 only. A new service, or one loaded from phase 3 or 4, gets today's
 * date. A service loaded from another phase keeps the incoming date, or inherits the loaded one
 * when none was sent.
 */
protected void omplirDataRegistreServeiRebut(InfoSerRecServer serveiCarga, Fecha fHoy) throws DatosException{
  try {
    if((servei.getFase().equalsIgnoreCase("2"))||
        (servei.getFase().equalsIgnoreCase("1"))){
      if ((serveiCarga==null)||(serveiCarga.getFase().equalsIgnoreCase("3"))
        ||(serveiCarga.getFase().equalsIgnoreCase("4"))){
        servei.setDataRegistreServeiRebut(fHoy);
      }else {
        if(servei.getDataRegistreServeiRebut()==null){
          servei.setDataRegistreServeiRebut(serveiCarga.getDataRegistreServeiRebut());
        }
      }
    }
  }catch (FechaException fe) {
    DatosException de=new DatosException("ERROR GENERAL DATOS");
    de.setStackTrace(fe.getStackTrace());
	
	throw de;
  }
}

/**
 * The itinerary is inherited only when CAM_DEM_ITI_COD is absent. The four itinerary fields are
 * copied together so they stay consistent.
 */
protected void ompliritinerariServei(InfoSerRecServer serveiCarga) throws DatosException {
  try {
    if (serveiCarga==null) {
      return;
    }
    //@TODO recheck
    if(servei.get("CAM_DEM_ITI_COD")==null){
      servei.put("CAM_DEM_ITI_COD", serveiCarga.get("CAM_DEM_ITI_COD"));
      servei.setIdItinerariDem(serveiCarga.getIdItinerariDem());
      servei.setIdSepeItin(serveiCarga.getIdSepeItin());
      servei.setItinDem(serveiCarga.getItinDem());
    }
  }catch (Exception fe) {
    DatosException de=new DatosException("ERROR GENERAL DATOS");
    de.setStackTrace(fe.getStackTrace());
 	
 	throw de;
   }
}

protected void gestionarTextAvaluacio(InfoSerRecServer serveiCarga) throws DatosException {
	try {
		if (serveiCarga == null) {
			return;
		}

		if(StringUtils.isEmpty(servei.getTextAvaluacio())) {
			servei.setTextAvaluacio(serveiCarga.getTextAvaluacio());
		}
	} catch (Exception e) {
		DatosException de = new DatosException("ERROR GENERAL DATOS");
		de.setStackTrace(e.getStackTrace());
		throw de;
	}
}

/**
 * 22 for MODIF_DATA_INICI_SERVEI, 12 for phases 1 to 4, null otherwise. It is called twice, before
 * servei is replaced, so both calls agree.
 */
private String obtindreAccioAuditoria(){
    String tipoAccionAud=null;
    if (iip != null && "MODIF_DATA_INICI_SERVEI".equals(iip.getProceso())) {
    	tipoAccionAud="22";
    } else if((servei.getFase().equalsIgnoreCase("4"))||
                                (servei.getFase().equalsIgnoreCase("3"))||
                                (servei.getFase().equalsIgnoreCase("2"))||
                                (servei.getFase().equalsIgnoreCase("1"))){
        tipoAccionAud="12";
    }
    if (myLog.isDebugEnabled()) {
		myLog.debug("Acció d'auditoria " + tipoAccionAud);
    }
        
    return tipoAccionAud;
  }

/**
 * Fills the confirmation map with copies of servei and serveiCarga, the demand, the list adapted
 * for the client, and the dates as strings. An absent or empty serveiCarga is stored as null.
 */
private void creaMapDuplicat(Map<String, Object> duplicat,String tipoActualizacion,InfoSerRecServer serveiCarga) throws DatosException{
	
	if(duplicat==null){
      duplicat=new HashMap<String, Object>();
    }
	
	 try {
		 duplicat.put("tipoActualizacion", tipoActualizacion);
		 InfoSerRec info = new InfoSerRec();
		 info.putAll(servei);
		 duplicat.put("infoSerRec", info);
		 duplicat.put("infoDem",infoDem);
		 duplicat.put("aServiciosConsultados", ServeisDemFactory.adaptadorListaServeis(listaServeis.getLista()));
	     duplicat.put("fechaFinServRec",(servei.getDataFi()!=null)?servei.getDataFi().fechaAString():null);
	     duplicat.put("oFechaActualS", (new Fecha()).fechaAString());
	     duplicat.put("faseServicio", servei.getFase());
	     duplicat.put("cargadoNoIniciado",new Boolean(isCargadoNoIniciado(serveiCarga)));
	     duplicat.put("indiceCargado", "0");
	     if(serveiCarga!=null && !serveiCarga.isEmpty()){
	    	InfoSerRec infoCar = new InfoSerRec();
	    	infoCar.putAll(serveiCarga);
	        duplicat.put("serveiCarga", infoCar);
	     }
	     else {
	    	 duplicat.put("serveiCarga", null);
		 }
	 }
	 catch (FechaException fe) {
		    DatosException de=new DatosException("ERROR GENERAL DATOS");
		    de.setStackTrace(fe.getStackTrace());
		 	
		 	throw de;
		}
}


//TODO No se si aun habra que comprobar esto.
private String hiHaPerduaDeDades(InfoSerRecServer oldServei) {


  List<String> keyList=new ArrayList<String>();
  String keyRet=null;

  
  if((servei.getCodiServei()!=null)&&
      (!UtilesInfo.areStringEquals(servei.getCodiServei(),"175"))){
     
    keyList.add("CAM_DEM_TEX_DES_SER");
  }
  keyList.add("CAM_DEM_ENT_GES_SER");
  keyList.add("CAM_DEM_NUM_HOR_SER");
  
  for(int i=0; i<keyList.size();i++ ){
    String key=keyList.get(i);
      
    if(!UtilesInfo.areStringEquals((String)servei.get(key),(String)oldServei.get(key))){
      if(keyRet==null){
        keyRet=getKeyDescription(key);
      }else{
        keyRet+=", "+getKeyDescription(key);
      }
    }
  }
  return keyRet;
}

private String getKeyDescription(String key) {

  if(key.equals("CAM_DEM_TEX_DES_SER")){
    return "TEXT DESCRIPTIU";
  }else if (key.equals("CAM_DEM_ENT_GES_SER")){
    return "ENTITAT GESTORA";
  }else if (key.equals("CAM_DEM_NUM_HOR_SER")) {
    return "NUMERO D'HORES";
  }else{
    // Unknown keys are returned as they are.
    return key;
  }
}

/**
 * Confirmation on duplicates applies only when procOrigen is GESTION_SERVICIOS, iip has a process,
 * and that process is neither MODIF_DATA_INICI_SERVEI nor MODIF_DATA_INICI_SERVEI_AGE.
 */
private boolean isProcesConsultaPerDuplicats() {

  if(  (procOrigen!=null)&&(UtilesInfo.areStringEquals(procOrigen,"GESTION_SERVICIOS"))&&
      ((iip!=null)&&(iip.getProceso()!=null))&&
      ((!(UtilesInfo.areStringEquals(iip.getProceso(),"MODIF_DATA_INICI_SERVEI")))&&
          (!(UtilesInfo.areStringEquals(iip.getProceso(),"MODIF_DATA_INICI_SERVEI_AGE"))))) {
     return true;
  } else {
    return false;
  }
}

/**
 * True for every case that is not the confirmation flow, including a null iip, except the
 * MODIF_DATA_INICI_SERVEI and MODIF_DATA_INICI_SERVEI_AGE processes. This method and
 * isProcesConsultaPerDuplicats are never both true.
 */
private boolean isProcesErrorDuplicat() {

    if(!isProcesConsultaPerDuplicats()) {
      if((iip!=null)&&
          ((UtilesInfo.areStringEquals(iip.getProceso(),"MODIF_DATA_INICI_SERVEI"))||
              (UtilesInfo.areStringEquals(iip.getProceso(),"MODIF_DATA_INICI_SERVEI_AGE")))) {
        return false;
      }
      else {
        return true;
      }
    } 

    return false;
}

/**
 * Course data checks for modifications outside SPE. A missing incoming action code, or a loaded
 * service in phase 4, is always accepted. Otherwise, if the action code or descriptive text
 * differs, only a Galileu service going from offered (3) to in progress (2) continues. Then the
 * course name must match, and the hours must match unless the loaded service is in phase 3.
 */
private boolean areDadesCursCorrectes(InfoSerRecServer serveiCarrega) {

  if (servei.getCodiAccio()==null){
    return true;
  } else {
      
	  
	  if (UtilesInfo.areStringEquals(serveiCarrega.getFase(),"4")) {
		  return true;
	  }
	  
	  if (UtilesInfo.areStringEquals(servei.getCodiAccio(), serveiCarrega.getCodiAccio())&&
	      UtilesInfo.areStringEquals(servei.getNomCurs(), serveiCarrega.getNomCurs())&&
	      UtilesInfo.areLongEquals(servei.getNombreHores(), serveiCarrega.getNombreHores())&&
	      UtilesInfo.areStringEquals(servei.getTextDescriptiu(), serveiCarrega.getTextDescriptiu())){
	    return true;
	  } else {
	    
	    if((!UtilesInfo.areStringEquals(servei.getCodiAccio(), serveiCarrega.getCodiAccio()))||
	        (!UtilesInfo.areStringEquals(servei.getTextDescriptiu(), serveiCarrega.getTextDescriptiu()))){
		      //Estamos aqui si el codigo es distinto ó  si el texto descriptivo es distinto.
		      
	    	if (servei.isProcedenciaGalileu()) {
	    		
		    	//Cruzar servicios de un curso de Galileo: solo de ofrecido a en curso
		    		if(!(UtilesInfo.areStringEquals(serveiCarrega.getFase(), "3"))) {
		    			
		    			return false;
		    		
		    		} else {
		    			
		    			if(!UtilesInfo.areStringEquals(servei.getFase(), "2")) {
		    		
		    				return false;		    		
		    			}
		    		}	    
		    		
		    	} else {
		    		return false;
		    	}    			    	
	    } 
	      
	    
	    if(!UtilesInfo.areStringEquals(servei.getNomCurs(), serveiCarrega.getNomCurs())){
	      return false;
	    }else if(!UtilesInfo.areLongEquals(servei.getNombreHores(), serveiCarrega.getNombreHores())
	    					&&(!UtilesInfo.areStringEquals(serveiCarrega.getFase(), "3"))){
	      return false;
	    }else {
	      return true;
	    }
	  }
  }
}


/**
 * Obtiene el servicio a cargar para la fase en curso: en fase requerido si la CA de
 * prestacion no es la de origen; si no, en fase ofrecido y, si no hay, en fase requerido.
 * @return
 * @throws DatosException
 */
private InfoSerRecServer getServeiPerCarregarEnCurs() throws DatosException{
   
    InfoSerRecServer retorno = null;

    //si la CA de prestacion del servicio no es la comunidad de origen
    if(!UtilesInfo.areStringEquals(servei.getCAPrestaServicio(), isu.getCodigoComunidadOrigen())){
    	//Se comprueba con la fase requerido
      retorno = getServeiPerCarregarPerFase("4",listaServeis);
    }else{
      //comunidad en uso (la fase ofrecido es posterior).
      retorno = getServeiPerCarregarPerFase("3",listaServeis);
      
      if(retorno == null){
        retorno = getServeiPerCarregarPerFase("4",listaServeis); 
      }
    }

    return retorno;

}


  
}

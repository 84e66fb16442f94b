package net.zalritra.reglas.dem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.configuracionBusqueda.FachadaConfiguracionBusqueda;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.UtilesInfo;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;
import net.util.comunes.UtilesReglas;

import org.apache.log4j.Logger;

public class UtilesServidorDem
{
    static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName()); 
    
	/**
	 * Reads listaIdDem and the optional listaInfoDemAnt from the first data entry. It replaces the
	 * process data with one map holding listaInfoPfs, listaInfoDem, listaInfoEntGes,
	 * listaModelosDarde, listaHuellasDarde and parFunInt. Every failure path rethrows, so any
	 * normal return is true.
	 */
	public boolean consultaListaDarde (InterfaceInfoProceso iip, InterfaceSesionUsuario isu) throws Exception
  {
    if (myLog.isDebugEnabled())
      myLog.debug("consultaListaDarde");

    boolean bRetorno = true;
    boolean bandera = false;
    EJBFachadaPersonaFisica ejbFachadaPfs = null;
    EJBFachadaDemanda ejbFachadaDem = null;  
    FachadaConfiguracionBusqueda fcb = null;
    
    // Array para los errores que se van generando.
    ArrayList aListaError = new ArrayList ();
    InfoError oInfoError = iip.getMapaMsgErrores();
    InfoError oInfoAdvice = iip.getMapaMsgAdvertencias();
    InfoError oInfoInfor = iip.getMapaMsgInformativos();
    

    String indBloAgr = null;
    InfoPfs oInfoPfs = null;
        
    try
    {
      if (myLog.isDebugEnabled())
              myLog.debug("iip:" + iip);
            HashMap hDatos = (HashMap) iip.getDatos(0);
      ArrayList aListaIdDem = (ArrayList) hDatos.get("listaIdDem");
      ArrayList aListaInfoDemAnt = (ArrayList) hDatos.get("listaInfoDemAnt");

     	if (myLog.isDebugEnabled())
        myLog.debug("Lista de demandas ID: " + aListaIdDem);

      ConsultasPfs consultasPfs = new ConsultasPfs(); 
      
      ArrayList aListaInfoPfs = consultasPfs.emitirDarde(iip, isu, aListaIdDem);
      for(int j = 0;j<aListaInfoPfs.size();j++){
        oInfoPfs = (InfoPfs)aListaInfoPfs.get(j);
              iip.getProceso();
              String auxMuni = (String)oInfoPfs.get("CAM_PFS_MUN_RES");
              
              if((auxMuni != null) && (!auxMuni.equals(""))){
                // The first two characters of the residence municipality become the province, for
                // example "46250" gives "46". A value shorter than two characters throws here.
                String auxProv = auxMuni.substring(0, 2);
                 ((InfoPfs)aListaInfoPfs.get(j)).put("CAM_PFS_PRO_RES", auxProv);
              }
            
              
      }
   
      if (myLog.isDebugEnabled())
     	  myLog.debug("Lista de Personas Físicas: " + aListaInfoPfs);
      
      ArrayList newInfoPfs = consultaErroresPfs(aListaInfoPfs,aListaError);
          
      if (myLog.isDebugEnabled())
    	  myLog.debug("newInfoPfs: " + newInfoPfs + "aListaInfoPfs: " + aListaInfoPfs + "aListaError: " + aListaError);

      // The ID list is pruned only when some person was rejected, so that the demand query below
      // covers valid persons only.
      if (newInfoPfs.size() < aListaInfoPfs.size())
         recalculaListaIdDem(aListaIdDem, aListaError);

      
      if (myLog.isDebugEnabled())
    	  myLog.debug("Lista Personas Física: " + aListaInfoPfs + "\n\n");
      
      if (myLog.isDebugEnabled())
    	  myLog.debug("Lista PFS nueva: " + newInfoPfs + "\n\n");

      if (myLog.isDebugEnabled())
    	  myLog.debug("Lista ERRORES: " + aListaError + "\n\n");

      if (myLog.isDebugEnabled())
    	  myLog.debug("Lista de ID's: " + aListaIdDem + "\n\n");
      
      // Rejected persons are kept in the output after the valid ones, so they are still returned
      // and audited.
      for(int i=0; i < aListaError.size(); i++){
    	  newInfoPfs.add(aListaError.get(i));
      }
        
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda(); 
            
      ArrayList aListaInfoDem = ejbFachadaDem.consultarDardes (aListaIdDem, isu, iip.getModulo(), iip.getProceso());

      Entidades entidad = new Entidades();
            ArrayList aListaInfoEntGes = new ArrayList();
            ArrayList aModelosDarde = new ArrayList ();
            ArrayList aHuellasDarde = new ArrayList ();
            Map idDem = new HashMap();
            
      for(int i=0; i < aListaInfoDem.size(); i++){ 
      InfoDem infoDem= (InfoDem) aListaInfoDem.get(i);
      if (infoDem.getExiste()) {
        
        // --------------------------------------------------------------------------------
        // Dicen que la demanda existe en local, sin embargo, puede estar en tránsito o en otra comunidad,
        // por lo que primero la consultamos en centralizado (Tuxedo)
        // --------------------------------------------------------------------------------
                  
                  String estado = ((InfoDem) aListaInfoDem.get (i)).get("CAM_DEM_EST_DEM").toString();
	                if (myLog.isDebugEnabled())
	                  myLog.debug("Estado demanda:  " + estado);
            if(estado.equalsIgnoreCase("T") || estado.equalsIgnoreCase("O")) {
          
          // Antes de consultar en centralizado, comprobamos que tenga acceso a Tuxedo. En caso contrario, insertamos un error.

          if (UtilesReglas.conexionTuxedo()) 
            bandera = true;        
          else { 
                       bandera = false;
            oInfoError.addError("ERDEM0081");
          }
        } 
        else {
	                if (myLog.isDebugEnabled())
	                  myLog.debug("La demanda existe en local");
            this.comprobacionesErrores(infoDem,oInfoError,oInfoAdvice, oInfoInfor, null, iip.getModulo(),iip.getProceso(),iip.getClave());

            
            if (estado.equalsIgnoreCase("N")) 
              oInfoError.addError("ERDEM0022"); 
            
            if (estado.equalsIgnoreCase("H")) 
              oInfoError.addError("ARDEM0018"); 
            
            if (oInfoError == null || oInfoError.isEmpty()) {
              if (myLog.isDebugEnabled())
                myLog.debug("Entro y calculando aListaInfoEntGes");
                              aListaInfoEntGes.add (i, entidad.getInfoEntidad((String) ((InfoDem) aListaInfoDem.get (i)).get("CAM_DEM_ID_ENT_GES_IA")));
            }
          }  
        } 
        
        // bandera is set only for state T or O with Tuxedo reachable, and it forces a remote
        // lookup even though the demand exists locally. It is reset here so the next demand starts
        // unforced.
        if (!infoDem.getExiste() || bandera) { // La demanda no existía o estaba en tránsito: Consultamos al CORE
          bandera = false;
          if (myLog.isDebugEnabled())
            myLog.debug("La demanda no existe en local. Consultamos en remoto");
          // Local check errors are cleared before the remote result is checked again. If Tuxedo is
          // down, infoDem stays as it was, and the checks below run on local data.
          if (UtilesReglas.conexionTuxedo()) { 
            if (oInfoError != null)
              oInfoError.clear();
            infoDem = ejbFachadaDem.consultarRemoto ((String) infoDem.get("CAM_PFS_TIP_DOC"), (String) infoDem.get("CAM_PFS_NUM_DOC"),(String) infoDem.get("CAM_PFS_LET_DOC"), isu, "DEM", "EMITIR_DARDE");
          }
          
          this.comprobacionesErrores(infoDem,oInfoError,oInfoAdvice, oInfoInfor,null, iip.getModulo(),iip.getProceso(),iip.getClave());
         
          aListaInfoDem.set (i, infoDem);
          if (myLog.isDebugEnabled())
            myLog.debug("aListaInfoDem: " + aListaInfoDem);
              aListaInfoEntGes.add (i,entidad.getInfoEntidad(isu.getIdEntidadGestora()));
          if (myLog.isDebugEnabled())
            myLog.debug("aListaInfoEntGes: " + aListaInfoEntGes);
        }
        // Every iteration must add to aModelosDarde and aHuellasDarde exactly once, because add(i,
        // ...) throws when the list is shorter than i. An error or a demand that is still unknown
        // yields null in those slots.
        if ((oInfoError!= null && !oInfoError.isEmpty()) || !((InfoDem) aListaInfoDem.get (i)).getExiste()) {
          aListaInfoEntGes.add (i, null);
          aModelosDarde.add (i, null);
          aHuellasDarde.add (i, null);
   
        } 
        else {
          // newInfoPfs.get(i) assumes position i here is the same person as demand i. That holds
          // because rejected persons were removed from aListaIdDem and appended after the valid
          // ones, so only the leading valid entries line up with aListaInfoDem.
          InfoPfs infoPfs = (InfoPfs) newInfoPfs.get (i);
          
              String modeloDarde = this.obtenerModeloDarde (infoDem);
          if (modeloDarde != null) {
                String huellaDarde = this.calcularHuellaDarde (infoPfs, infoDem, modeloDarde);
                if (huellaDarde != null){
                  // aListaInfoDemAnt is read by the same index i, so it must have the same order
                  // and at least as many entries as aListaInfoDem. A new PIN is generated only
                  // where that earlier entry is flagged isEsAmbPIN.
                  if (aListaInfoDemAnt != null && ((InfoDem)aListaInfoDemAnt.get(i)).isEsAmbPIN()){ 
     
                  String szPIN = this.generarPIN();
                  String pin = szPIN;
                  // idDem is reused across demands. These three keys are overwritten each time, so
                  // it only ever holds the current person.
                  idDem.put("per_tip_doc",(String)infoPfs.get("CAM_PFS_TIP_DOC"));
                  idDem.put("per_num_doc",(String)infoPfs.get("CAM_PFS_NUM_DOC"));
                  idDem.put("per_let_doc",(String) infoPfs.get("CAM_PFS_LET_DOC"));
                  
                  
                  ejbFachadaDem.actualitzacioPin(isu, idDem,szPIN);
                  ((InfoDem)aListaInfoDem.get(i)).put("CAM_CCAA_DEM_PIN", pin);
                }
              // The fingerprint is registered only when both a model and a fingerprint were
              // obtained.
              ejbFachadaDem.registroHuellaDarde (isu, (String) infoPfs.get ("CAM_PFS_TIP_DOC"), (String) infoPfs.get ("CAM_PFS_NUM_DOC"), (String) infoPfs.get ("CAM_PFS_LET_DOC"), huellaDarde);
            }
          aModelosDarde.add (i, modeloDarde);
            aHuellasDarde.add (i, huellaDarde);
          }
           else {
              aModelosDarde.add (i, null);
              aHuellasDarde.add (i, null);
          }
        }
        
          // Only the first matching code is copied onto the demand, in this priority order.
          // ERDEM0081 and the generic branch first clear the demand's own errors, so only that
          // single code remains.
          if (oInfoError!=null && oInfoError.contieneError("ERADM0291")){
            infoDem.getErrores().add("ERADM0291");
            aListaInfoDem.set(i,infoDem);
            
          }else if (oInfoError!=null && oInfoError.contieneError("ERDEM0367")){
              infoDem.getErrores().add("ERDEM0367");
              aListaInfoDem.set(i,infoDem);
          } else if (oInfoError!=null && oInfoError.contieneError("ERDEM0022")){
            infoDem.getErrores().add("ERDEM0022");
            aListaInfoDem.set(i,infoDem);
          }else if (oInfoError!=null && oInfoError.contieneError("ARDEM0018")){
            infoDem.getErrores().add("ARDEM0018");
            aListaInfoDem.set(i,infoDem);
            // Si no se ha podido consultar en remoto (Centralizado) porque falla Tuxedo,
            // pondremos en la lista de errores el de "sin acceso a centralizado" 
          }else if (oInfoError!=null && oInfoError.contieneError("ERDEM0081") ){
                  if(infoDem.getErrores()!=null){
                    infoDem.getErrores().clear();
                  }
                  if (myLog.isDebugEnabled())
                    myLog.debug("Contenido oInfoError: "  + oInfoError );
                  
                infoDem.getErrores().add("ERDEM0081");
                aListaInfoDem.set(i, infoDem);
           }else if (oInfoError!=null && !oInfoError.isEmpty() && oInfoError.size()>0){
                if (myLog.isDebugEnabled())
                  myLog.debug("Contenido oInfoError: "  + oInfoError );
                if (myLog.isDebugEnabled())
                  myLog.debug("Contenido oInfoError: (Tamanyo) "  + oInfoError .size());
                 
            if(infoDem.getErrores()!=null){
                  infoDem.getErrores().clear();
                }
                infoDem.getErrores().add("ERDEM0002");
                aListaInfoDem.set(i, infoDem);
              }
           // The error map is emptied after every demand, so the isEmpty checks above only see
           // errors raised for the current demand.
           if (oInfoError!=null){
             oInfoError.clear();
             iip.getMapaMsgErrores().clear();
           }
        
      }  
     
      if (myLog.isDebugEnabled())
        myLog.debug("aListaInfoEntGes: " + aListaInfoEntGes);
          HashMap parFunInt=null;
     //Buscamos el parametro emp de vinculo entre demanda y servicio 
          try{
          fcb = new FachadaConfiguracionBusqueda();
          // Both parameters are required. A failure here is logged and rethrown, and no output is
          // built.
          String vincNomDemSer = fcb.obtenerValorParmEmp("VINCDEMSER");
              String vincDifDemSer = fcb.obtenerValorParmEmp("VIDFDEMSER");
              parFunInt = new HashMap();
          parFunInt.put("vincNomDemSer",vincNomDemSer);    
              parFunInt.put("vincDifDemSer",vincDifDemSer);    
          
          }   catch (Exception e){
        	  myLog.error ("consultaListaDarde(InterfaceInfoProceso iip, InterfaceSesionUsuario isu). Excepción(1).", e);
            bRetorno = false;
            throw e;
          }
      // The input data is discarded before the result map is added.
      iip.getDatos().clear();

      // Auditing covers every person returned, including those rejected for errors.
      new MantenPfs().auditaConsultasInformesPfsConfidenciales (newInfoPfs, isu);
      
      HashMap hDatosOut = new HashMap ();
      hDatosOut.put ("listaInfoPfs", newInfoPfs);
      hDatosOut.put ("listaInfoDem", aListaInfoDem);
      hDatosOut.put ("listaInfoEntGes", aListaInfoEntGes);
      hDatosOut.put ("listaModelosDarde", aModelosDarde);
      hDatosOut.put ("listaHuellasDarde", aHuellasDarde);
     
      hDatosOut.put("parFunInt", parFunInt);
      
      iip.addDatos (hDatosOut);
      

	  }
	  catch (Exception e)
	  {
		 myLog.error ("consultaListaDarde(InterfaceInfoProceso iip, InterfaceSesionUsuario isu). Excepción(2).\n iip.getDatos(0):" + iip.getDatos(0), e);
		 bRetorno = false;
		 throw e;
	  }
	  finally
	  {
        if (ejbFachadaPfs != null) {
        ejbFachadaPfs.remove ();
	    }
	    // The demand facade is released whether the method ends normally or by exception.
	    if (ejbFachadaDem != null) {
	    	ejbFachadaDem.remove();			
	    }
	  }
  
	  return bRetorno;

  }
  
  /**
   * Splits persons by the text of their ERRORES value. Text shorter than 3 characters, such as
   * "[]" for an empty list, counts as error-free. Anything longer, or a null value, goes into
   * aErrores, which is filled in place. Order is preserved in both lists.
   */
  public ArrayList consultaErroresPfs (ArrayList aListaPfs, ArrayList aErrores) 
  {   
	  ArrayList salida = new ArrayList();
	  
	  for(int i=0; i < aListaPfs.size(); i++){
	 
			  HashMap mapa = (HashMap) aListaPfs.get(i);
			  if (myLog.isDebugEnabled())
	    		 myLog.debug("Mapa de aListaPfs: " + mapa);
			  Object cad = mapa.get("ERRORES");
			  if (myLog.isDebugEnabled())
				  myLog.debug("Cadena del error: " + cad);
			  if (myLog.isDebugEnabled())
				  myLog.debug("Tamanyo Cadena del error: " + cad.toString().length());
			 	try{
			 		if ((cad!=null) && cad.toString().length() < 3)
			 			salida.add(mapa);
			 		else
			 			aErrores.add(mapa);
			 		} catch (Exception e){
			 	 		 myLog.error("Error en ConsultaErrorPfs", e);
			 	    }
	  }
	  if (myLog.isDebugEnabled()) {
		  
		  myLog.debug("Array de salida: " + salida);
	  }
	  if (myLog.isDebugEnabled())
		  myLog.debug("Array de aErrores: " + aErrores);
	  
	 return salida; 
	  
  }
  
  /**
   * Same split as consultaErroresPfs, applied to demands.
   */
  public ArrayList consultaErroresDem (ArrayList aListaInfoDem, ArrayList aErrores) 
  {   
	  if (myLog.isDebugEnabled())
		  myLog.debug("Entramos en:   CONSULTAERRORESDEM \n");
		  
	  ArrayList salida = null;
	  
	  if (myLog.isDebugEnabled())
		  myLog.debug("Lista de ERRORES provisionales:  " + aErrores + "\n\n");

	  if (myLog.isDebugEnabled())
		  myLog.debug("Contenido de aListaInfoDem:  " + aListaInfoDem + "\n\n");
	  
	  salida = new ArrayList();
	  for(int i=0; i < aListaInfoDem.size(); i++){
	 
			  HashMap mapa = (HashMap) aListaInfoDem.get(i);
			  if (myLog.isDebugEnabled())
	    		 myLog.debug("Mapa de aListaPfs: " + mapa);
			  Object cad = mapa.get("ERRORES");
			  if (myLog.isDebugEnabled())
				  myLog.debug("Cadena del error: " + cad);
			  if (myLog.isDebugEnabled())
				  myLog.debug("Tamanyo Cadena del error: " + cad.toString().length());
			 	try{
			 		if ((cad!=null) && cad.toString().length() < 3)
			 			salida.add(mapa);
			 		else
			 			aErrores.add(mapa);
			 		} catch (Exception e){
			 	 		 myLog.error("Error en ConsultaErrorPfs", e);
			 	    }
	  }
	  if (myLog.isDebugEnabled()) {
		  
		  myLog.debug("Array de salida: " + salida);
	  }
	  if (myLog.isDebugEnabled())
		  myLog.debug("Array de aErrores: " + aErrores);
	  
	  // When no demand is error-free, the unfiltered input list is returned instead of an empty
	  // one.
	  if ((!salida.isEmpty()) && (salida != null))
		  return salida;
	  else
		  return aListaInfoDem;
	  
  }
    
  
  /**
   * Removes, in place, every ID entry whose document number matches a rejected entry, ignoring
   * case. The same list is returned.
   */
  public ArrayList recalculaListaIdDem (ArrayList aListaId, ArrayList aErrores)
  {
	  for(int i=0; i < aErrores.size(); i++){
	 
		  HashMap mapa = (HashMap) aErrores.get(i);
		
		  String cad = (String) mapa.get("CAM_PFS_NUM_DOC");
		  for (int t=0; t < aListaId.size(); t++){
			  HashMap listaMap = (HashMap) aListaId.get(t);
			  String aux = (String) listaMap.get("CAM_PFS_NUM_DOC");
			  if (aux.equalsIgnoreCase(cad))
				  aListaId.remove(t);
		  }// fin for t
	  }// fin for i
	  return aListaId;
  }
  
  /**
   * Calcula el modelo DARDE que habrá que generar.
   *
   * @param oInfoDem Información de la demanda
   * @return El modelo de DARDE obtenido
   */
  public String obtenerModeloDarde (InfoDem oInfoDem)
  {
    String modeloDarde = null;
    
    try {
      String codSitAdm = (String) oInfoDem.get("CAM_DEM_COD_SIT_ACT");
      String causaSitAdm = (String) oInfoDem.get("CAM_DEM_CAU_SIT_ACT");
      Fecha oFechaInicioSitAdm = new Fecha ((String) oInfoDem.get("CAM_DEM_FEC_INI_SAD"));
      ArrayList aFechasProxRen = (ArrayList) oInfoDem.getProximaRenovacion();
      if (myLog.isDebugEnabled())
        myLog.debug("Fechas de proxima renovacion: "+aFechasProxRen);
      Fecha oFechaPrevistaRenovacion = null;
      // Only the first next-renewal date is used. An empty list leaves it null, and that rules out
      // both renewal models.
      if (aFechasProxRen.size()>0){
        oFechaPrevistaRenovacion  = new Fecha ((String) ((HashMap)aFechasProxRen.get(0)).get("CAM_DEM_FEC_PRO_REN_SIC"));
        if (myLog.isDebugEnabled())
          myLog.debug("Fecha de proxima renovacion: "+oFechaPrevistaRenovacion);
      }
      Fecha oFechaRealRenovacion = null;
      if (oInfoDem.get("CAM_DEM_FEC_REA_REN") != null){
        oFechaRealRenovacion = new Fecha ((String) oInfoDem.get("CAM_DEM_FEC_REA_REN"));
        if (myLog.isDebugEnabled())
          myLog.debug("Fecha de real renovacion: "+oFechaRealRenovacion);
      } 

      // Si la demanda tiene situación administrativa en Alta y no existe fecha real de renovación, o la causa de situación administrativa no es 703,
      // existe fecha real de renovación y la comparación de la fecha de inicio de la situación con ella da >= 0, se emite el DARDE de inscripción

      if (codSitAdm.equalsIgnoreCase ("A") &&
          (
           oFechaRealRenovacion==null || 
           (!causaSitAdm.equalsIgnoreCase("703") &&
            oInfoDem.get("CAM_DEM_FEC_REA_REN")!=null &&
            oFechaInicioSitAdm.comparaFechas(oFechaRealRenovacion,false)>=0)
          )
         )
        modeloDarde = "demanda/dardeInscripcion";
      
      // Si la demanda tiene situación administrativa en Alta, no pertenece al colectivo especial "06", tiene fecha prevista de renovación,
      // y tiene fecha real de renovación con comparación < 0 respecto a la fecha de inicio de la situación o la causa es 703,
      // el DARDE que debemos emitir es una renovación
            
      boolean bEsBeneficiarioSubsidioAgrario = UtilesInfo.contieneValor (oInfoDem, "06", "CAM_DEM_COD_COL_ESP", "AGR_DEM_COL_ESP");
      // The checks are not exclusive; a later match overwrites an earlier one. For example, state
      // A with no real renewal date, cause 703 and a planned date first matches inscription and
      // then ends as renewal. State S always wins.
      if (codSitAdm.equalsIgnoreCase ("A") &&
          !bEsBeneficiarioSubsidioAgrario &&
          oFechaPrevistaRenovacion!=null &&
          (
           (oInfoDem.get("CAM_DEM_FEC_REA_REN")!=null && 
            oFechaInicioSitAdm.comparaFechas(oFechaRealRenovacion,false)<0) 
           ||
           causaSitAdm.equalsIgnoreCase("703")
          )
         )
        modeloDarde = "demanda/dardeRenovacion";

      // Mismas condiciones, pero perteneciendo al colectivo especial "06" (subsidio agrario):
      // el DARDE que debemos emitir es una renovación con aviso de reaseguro

      if (codSitAdm.equalsIgnoreCase ("A") &&
          bEsBeneficiarioSubsidioAgrario &&
          oFechaPrevistaRenovacion!=null &&
          (
           (oInfoDem.get("CAM_DEM_FEC_REA_REN")!=null && 
            oFechaInicioSitAdm.comparaFechas(oFechaRealRenovacion,false)<0) 
           ||
           causaSitAdm.equalsIgnoreCase("703")
          )
         )
        modeloDarde = "demanda/dardeRenovacionReass";

      // Si la demanda está en Suspensión, se emitirá una Suspensión

      if (codSitAdm.equalsIgnoreCase ("S"))
        modeloDarde = "demanda/dardeSuspension";

      if (myLog.isDebugEnabled())
        myLog.debug("Modelo de DARDE: "+modeloDarde);
      
    } catch (Exception e) {
      myLog.error ("obtenerModeloDarde(InfoDem oInfoDem). Excepción.\n oInfoDem:" + oInfoDem, e);
    }
    
    // Null when no rule matches or when any value needed above is missing or unparsable; the
    // exception is logged, not thrown. The caller then stores no model and no fingerprint.
    return modeloDarde;
  }
  
}

/*
 * Routes one request, held in a shared InterfaceInfoProceso object, to one of four handlers chosen
 * by the object's key: a person search by name and other screen fields, a refresh of stored search
 * parameters, reading search results from a file, and deleting a stored search. Each handler reads
 * its input from the object's first data entry. On success it clears the data list, adds one new
 * result map and returns the same object, so input and output travel through one instance.
 * Failures are logged and, in most handlers, recorded as error codes in the object's error map
 * rather than thrown.
 */
package net.zalritra.dem;

import java.util.ArrayList;
import java.util.HashMap;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.obj.InfoDem;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.zalritra.util.eecc.MantenPfs;

import org.apache.log4j.Logger;

public class SrvConsultarPorNombre implements InterfaceAcciones {
   Logger myLog = Logger.getLogger(this.getClass());

   /**
    * Request and response carrier shared by every handler; each handler overwrites its data list
    * with its own output.
    */
   InterfaceInfoProceso m_iip;
   InterfaceSesionUsuario m_isu;
   SessionContext m_sc;

   /**
    * Only stores the three collaborators; no work happens until realizaAccion is called.
    */
   public SrvConsultarPorNombre(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
      m_iip = _iip;
      m_isu = _isu;
      m_sc = _sc;
   }

   /**
    * Compares the key with four literal action names; an unknown key returns null. A null key
    * makes equals throw, which is caught and logged, and null is returned as well.
    */
   public InterfaceInfoProceso realizaAccion() {
      try {
         String accion = m_iip.getClave();
         
         if (accion.equals("CONSULTA"))
            return procesarConsulta();
         else if (accion.equals("CONSULTA_DMD_NOMBRE_APELLIDOS_SEPE"))
            return procesarRefresco();
         else if (accion.equals("CONSULTA_DMD_NOMBRE_APELLIDOS_LEER_FICHERO"))
            return procesarLeerFichero();
         else if (accion.equals("BORRADO_DMD_NOMBRE_APELLIDOS_SEPE"))
            return procesarBorrarConsultaSepe();
      } catch (Exception e) {
         myLog.error("realizaAccion(). Excepci\u00f3n." + "\n" + " m_iip.getClave():" + m_iip.getClave());
      }
      return null;
   }

   @SuppressWarnings("unchecked")
   private InterfaceInfoProceso procesarConsulta() {
      if (myLog.isDebugEnabled())
         myLog.debug("Entrada en procesarConsulta" + m_iip);

      try {
         // Expects the first data entry to be a map holding an InfoPfs under "infoPfs" and an
         // InfoDem under "infoDem"; a missing entry fails later with a null dereference and lands
         // in the outer catch.
         HashMap<String, Object> hDatosPantalla = (HashMap<String, Object>) m_iip.getDatos(0);

         InfoPfs oInfoPfsPantalla = (InfoPfs) hDatosPantalla.get("infoPfs");
         if (myLog.isDebugEnabled())
            myLog.debug("SERVIDOR 1: oInfoPfsPantalla ---> " + oInfoPfsPantalla);

         InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
         if (myLog.isDebugEnabled())
            myLog.debug("SERVIDOR 2: oInfoDemPantalla ---> " + oInfoDemPantalla);

         // Each flag is true only when the field is exactly "S". A null field throws here, which
         // adds ERDEM0002 through the outer catch.
         boolean porCAF = oInfoDemPantalla.get("CAM_DEM_SEL_CAF").equals("S") ? true : false;
         boolean soloCA = oInfoDemPantalla.get("CAM_DEM_SEL_CA").equals("S") ? true : false;

         if (myLog.isDebugEnabled())
            myLog.debug("SERVIDOR 3: porCAF, soloCA ---> " + porCAF + " -- " + soloCA);

         ConsultasPfs lConsultasPfs = new ConsultasPfs();
         ArrayList<InfoPfs> aInfoPfs = new ArrayList<InfoPfs>();

         boolean resultadoValido = true;
         
         // The query gets the screen fields cast to String, both flags and an empty list. The list
         // it returns replaces aInfoPfs, and it may record errors in m_iip's error map.
         aInfoPfs = (ArrayList<InfoPfs>) lConsultasPfs.consultaMultiplePorNomApe(m_iip, m_isu, (String) oInfoPfsPantalla.get("CAM_PFS_NOM"), (String) oInfoPfsPantalla.get("CAM_PFS_APE_1"), (String) oInfoPfsPantalla.get("CAM_PFS_APE_2"), (String) oInfoPfsPantalla.get("CAM_PFS_PRO_RES"), (String) oInfoPfsPantalla.get("CAM_PFS_FEC_NAC"), (String) oInfoPfsPantalla.get("CAM_PFS_SEX"), (String) oInfoPfsPantalla.get("CAM_PFS_SSO_PRO"), (String) oInfoPfsPantalla.get("CAM_PFS_SSO_NUM"), (String) oInfoPfsPantalla.get("CAM_PFS_SSO_DIG"), porCAF, soloCA, aInfoPfs, "2");

         if (myLog.isDebugEnabled())
            myLog.debug("SERVIDOR 4: consultaMultiplePorCAFPfs ---> " + aInfoPfs);

         HashMap<String, Object> hDatos = new HashMap<String, Object>();


         // Clears the request data so that the map added below becomes the only data entry.
         m_iip.getDatos().clear();

         // If the query recorded IRPFS0014, returns at once with an empty result map and builds no
         // lists.
         if (m_iip.getMapaMsgErrores() != null && !m_iip.getMapaMsgErrores().isEmpty() && m_iip.getMapaMsgErrores().contieneError("IRPFS0014")) {
            if (myLog.isDebugEnabled()) myLog.debug("  ---  MAS del num max pf  --- ");
            m_iip.addDatos(hDatos);
            return m_iip;
         }

         if (myLog.isDebugEnabled())
            myLog.debug("SrvConsultarPorNombre.procesarConsulta (resultadoValido): ---> " + resultadoValido);

         if (resultadoValido) {

            if (aInfoPfs != null && aInfoPfs.size() > 0) {

               ArrayList<InfoDem> aInfoDem = new ArrayList<InfoDem>();

               ArrayList<String> lErrores = new ArrayList<String>();

               // Builds aInfoDem index by index alongside aInfoPfs. An entry is a copy of the
               // person's fields only when CAM_PFS_IND_EXI_DEM is non-null; otherwise it is null.
               // For three persons where only the second has the indicator, the result is [null,
               // InfoDem, null].
               for (int i = 0; i < aInfoPfs.size(); i++) {
                  InfoDem infoDem = null;
                  try {
                     InfoPfs iPfs = (InfoPfs) aInfoPfs.get(i);

                     if (myLog.isDebugEnabled())
                        myLog.debug("SERVIDOR 5-a ---> " + i + " Proc: " + iPfs.getProcedencia());
                     
                     
                     if ( iPfs.get("CAM_PFS_IND_EXI_DEM") != null ){
                           
                        infoDem = new InfoDem();
                        
                        if (myLog.isDebugEnabled())
                           myLog.debug("SERVIDOR 5-b ---> " + infoDem);
                        
                        infoDem.putAll(iPfs);
                     }

                  } catch (Exception e) {
                     // A failing element still gets a null added below, which keeps both lists
                     // aligned. ERDEM0002 is recorded only once per search, because lErrores
                     // guards it.
                     myLog.error("procesarConsulta(). Excepci\u00f3n(1)." + "\n" + " aInfoPfs:" + aInfoPfs + "\n" + " i:" + i);
                     if (lErrores.size() == 0) {
                        lErrores.add("ERDEM0002");
                        m_iip.getMapaMsgErrores().addError("ERDEM0002");
                     }
                  }
                  aInfoDem.add(infoDem);
               }

               if (myLog.isDebugEnabled())
                  myLog.debug("SERVIDOR 5: aInfoDem ---> " + aInfoDem);

               if (myLog.isDebugEnabled())
                  myLog.debug("DEM asociada consultada: ");

               m_iip.getDatos().clear();

               // With several persons the screen shows a list. The action depends on whether any
               // error exists, including errors from the query or from the loop above.
               if (aInfoPfs.size() > 1) {
                  hDatos.put("aInfoPfs", aInfoPfs);
                  hDatos.put("aInfoDem", aInfoDem);
                  hDatos.put("moduloDest", "DEM");
                  if (m_iip.getMapaMsgErrores() != null && !m_iip.getMapaMsgErrores().isEmpty()){
                     hDatos.put("accionDest", "demconsnapecaf");
                  }else{
                     hDatos.put("accionDest", "demconsnapecafsel");                     
                  }
               }
               // With exactly one person and no errors, the detail action is chosen only when the
               // indicator is "S" and soloCA is set. For example, one person with indicator "S"
               // and CAM_DEM_SEL_CA "S" yields singular keys infoPfs/infoDem and "demconsdema";
               // with CAM_DEM_SEL_CA "N" it falls back to the selection list.
               if (aInfoPfs.size() == 1) {
            	   if (m_iip.getMapaMsgErrores() != null && !m_iip.getMapaMsgErrores().isEmpty()){
            		   hDatos.put("aInfoPfs", aInfoPfs);
            		   hDatos.put("aInfoDem", aInfoDem);
            		   hDatos.put("moduloDest", "DEM");
            		   hDatos.put("accionDest", "demconsnapecaf");
            	   }else{
                  InfoDem oInfoDem = (InfoDem) aInfoDem.get(0);
                  InfoPfs oInfoPfs = (InfoPfs) aInfoPfs.get(0);

                  if (oInfoDem != null && oInfoPfs.get("CAM_PFS_IND_EXI_DEM") != null && ((String) oInfoPfs.get("CAM_PFS_IND_EXI_DEM")).equals("S") && soloCA) {
                     hDatos.put("infoPfs", oInfoPfs);
                     hDatos.put("infoDem", oInfoDem);
                     hDatos.put("moduloDest", "DEM");
                     hDatos.put("accionDest", "demconsdema");
                  } else {
                     hDatos.put("aInfoPfs", aInfoPfs);
                     hDatos.put("aInfoDem", aInfoDem);
                     hDatos.put("moduloDest", "DEM");
                     hDatos.put("accionDest", "demconsnapecafsel");
                  }
               }
               }
            }
            else if (soloCA) {
               // No persons found with soloCA set is an error; without soloCA an empty result map
               // is returned with no error.
               m_iip.getMapaMsgErrores().addError("ERPFS0101");
            }
         } else {
            hDatos.put("CODI_RETORN_CONS_NOM_APE", "2");
         }
         // Added even when empty, so callers always find one data entry after a normal run.
         m_iip.addDatos(hDatos);

         if (myLog.isDebugEnabled())
            myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
      } catch (Exception e) {
         // Any failure above is reported to the caller as ERDEM0002, alongside whatever the query
         // already recorded.
         m_iip.getMapaMsgErrores().addError("ERDEM0002");
         myLog.error("procesarConsulta(). Excepci\u00f3n(2).\n m_iip.getDatos(0):" + m_iip.getDatos(0));

         if (myLog.isDebugEnabled())
            myLog.debug("INFO ERRORES" + m_iip.getMapaMsgErrores());
      }

      return m_iip;

   }
   
   
   /**
    * Fetches stored search parameters through ConsultasPfs and returns them under "aInfoPfsParam"
    * only when the list is non-empty. Failures are only logged; no error code is added, and the
    * data list keeps its input if the query throws.
    */
   private InterfaceInfoProceso procesarRefresco() {
      
      myLog.debug("Entramos en procesarRefesco() de DMD con: " + m_iip);

      try{
    	  
         ConsultasPfs lConsultasPfs = new ConsultasPfs();
         
         @SuppressWarnings("unchecked")
         ArrayList<InfoPfs> aInfoPfsParam = (ArrayList<InfoPfs>) lConsultasPfs.consultaParametrosBusquedaSepeE(m_iip, m_isu, "2");
         
         HashMap<String, Object> hDatos = new HashMap<String, Object>();

         // Cleared after the query, because the query receives m_iip and may still read its input.
         m_iip.getDatos().clear();

         if (aInfoPfsParam != null && aInfoPfsParam.size() > 0) {
            if (myLog.isDebugEnabled())
               myLog.debug("Listado de Parametros de PFs (desde DMD) ---> " + aInfoPfsParam);

            hDatos.put("aInfoPfsParam", aInfoPfsParam);
         }

         m_iip.addDatos(hDatos);

      } catch (Exception ex){
         myLog.error("procesarRefresco(). Excepci\u00f3n." + "\n" + " m_iip.getClave():" + m_iip.getClave());
      }

      return m_iip;
   }
   
   /**
    * Reads the file path and transaction id from the first map in the "aParametresConsulta" list,
    * loads persons from that file, and marks the transaction once rows were read.
    */
   private InterfaceInfoProceso procesarLeerFichero() {
      
      myLog.debug("Entramos en procesarLeerFichero() con: " + m_iip);
      
      try{
         HashMap<String, Object> hDatosPantalla = (HashMap<String, Object>) m_iip.getDatos(0);
         
         ArrayList<HashMap<String, Object>> aInfoParamPfs = (ArrayList<HashMap<String, Object>>) hDatosPantalla.get("aParametresConsulta");
         
         // Only the first parameter map is used; an empty list throws and is reported as
         // ERDEM0002.
         HashMap<String, Object> hDatosParam = aInfoParamPfs.get(0);
         
         String ruta = (String) hDatosParam.get("CAM_RUT_FIC_LLI");
         String idTransaccion = (String) hDatosParam.get("CAM_TRA_ID_LLI");
         
         ConsultasPfs lConsultasPfs = new ConsultasPfs();
         
         @SuppressWarnings("unchecked")
         ArrayList<InfoPfs> aInfoPfs = (ArrayList<InfoPfs>) lConsultasPfs.leerFicheroConsNomApe(m_iip, m_isu, ruta);
         
         HashMap<String, Object> hDatos = new HashMap<String, Object>();
         m_iip.getDatos().clear();
         
         if (aInfoPfs != null && aInfoPfs.size() > 0) {
            if (myLog.isDebugEnabled())
               myLog.debug("Listado de PFs ---> " + aInfoPfs);
            
            hDatos.put("aInfoPfs", aInfoPfs);
            
            // Runs only after a non-empty read, so an empty file leaves the stored state unchanged
            // and returns an empty result map.
            MantenPfs mantenPfs = new MantenPfs();
            mantenPfs.actualizarEstadoConsNomApe(m_iip, m_isu, idTransaccion);
         }
         
         m_iip.addDatos(hDatos);

      } catch (Exception ex){
         myLog.error("realizaAccion(). Excepci\u00f3n." + "\n" + " m_iip.getClave():" + m_iip.getClave());
         m_iip.getMapaMsgErrores().addError("ERDEM0002");
      }

      return m_iip;
   }
   
   
   /**
    * Deletes the stored search identified by the path and transaction id from the first parameter
    * map, then returns a map whose "aInfoPfs" key is present but mapped to null.
    */
   private InterfaceInfoProceso procesarBorrarConsultaSepe() {
      
      myLog.debug("Entramos en procesarBorrarConsultaSepe() de DMD con: " + m_iip);
      
      try{
         HashMap<String, Object> hDatosPantalla = (HashMap<String, Object>) m_iip.getDatos(0);
         
         ArrayList<HashMap<String, Object>> aInfoParamPfs = (ArrayList<HashMap<String, Object>>) hDatosPantalla.get("aParametresConsulta");
         
         HashMap<String, Object> hDatosParam = aInfoParamPfs.get(0);
         
         String idTransaccion = (String) hDatosParam.get("CAM_TRA_ID_LLI");
         String ruta = (String) hDatosParam.get("CAM_RUT_FIC_LLI");
            
         MantenPfs mantenPfs = new MantenPfs();
         // Runs before the data list is cleared. If it throws, the input data stays in place and
         // ERDEM0002 is recorded.
         mantenPfs.borrarConsNomApe(m_iip, m_isu, ruta, idTransaccion);
         
         HashMap<String, Object> hDatos = new HashMap<String, Object>();
         m_iip.getDatos().clear();
         
         InfoPfs oInfoPfs = null;
         
         // The key is set even though the value is null, so a reader testing containsKey sees it
         // while get returns null.
         hDatos.put("aInfoPfs", oInfoPfs);
         
         m_iip.addDatos(hDatos);

      } catch (Exception ex){
         myLog.error("realizaAccion(). Excepci\u00f3n." + "\n" + " m_iip.getClave():" + m_iip.getClave());
         m_iip.getMapaMsgErrores().addError("ERDEM0002");
      }

      return m_iip;
   }
}

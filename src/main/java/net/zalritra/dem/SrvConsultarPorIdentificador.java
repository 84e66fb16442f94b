/*
 * Answers demand lookups by identifier for one process request. realizaAccion picks one of five
 * consulta routines from the process clave, and for CONSULTA also from whether the accion is
 * SERV_EXT. Each routine reads an InfoPfs from the first data map of m_iip, looks up the demand
 * and its PFS, and translates each bolsa-centro code through the BOCEIDEN value table. On success
 * it replaces the data list with one map holding infoPfs, infoDem, infoError, moduloDest and
 * accionDest, where accionDest is empty when errors are present. The general and external-server
 * lookups also attach the demand's last contract, and the alumno lookup checks the local demand's
 * state and whether the person is a student.
 */
package net.zalritra.dem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.contrato.EJBFachadaContrato;
import net.intermediacion.contrato.FactoriaContrato;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoContrato;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.StringUtils;

import org.apache.log4j.Logger;

/**
 *
 * <p>Title: SrvConsultarPorIdentificador</p>
 * <p>Description: Proporcionar la información de la demanda a partir de su identificador</p>
 */
public class SrvConsultarPorIdentificador
    implements InterfaceAcciones {

    /**
     * Logger named after the runtime class; debug text is built only when debug is enabled, and
     * each routine logs its failures at error level together with the input map.
     */
    Logger myLog = Logger.getLogger(this.getClass());

    // Informacion del proceso
    InterfaceInfoProceso    m_iip;

    // Informacion de la sesión del usuario
    InterfaceSesionUsuario  m_isu;

    SessionContext  m_sc;

    /**
     *
    * Constructor
     * @param _iip InterfaceInfoProceso
     * @param _isu InterfaceSesionUsuario
     * @param _sc javax.ejb.SessionContext
     *
     */
    public SrvConsultarPorIdentificador(InterfaceInfoProceso _iip,
                                        InterfaceSesionUsuario _isu,
                                        SessionContext _sc)
    {
        // Stores the collaborators as given, with no checks. Each routine reads its input from
        // this same m_iip and writes its output back into it, so the object passed in is the one
        // returned.
        m_iip   = _iip;
        m_isu   = _isu;
        m_sc    = _sc;
    }

  /**
    * Método que contiene la acción a realizar por la clase.
    *
    * @return InterfaceInfoProceso Informacion del proceso ( Cabecera, Datos, Errores...).
    */
    public InterfaceInfoProceso realizaAccion()
    {
        try
        {
            // The clave selects the routine. A clave matching none of the four values falls
            // through, and the method returns null. A null clave makes equals throw inside the
            // try, so it also ends with null.
            String accion = m_iip.getClave();

            // For CONSULTA the accion decides the path. The external-server path blanks the clave
            // and drops ERDEM0316 and ERDEM0081 from the errors; the other is the general lookup.
            if ( accion.equals("CONSULTA") ) {
                // Si estamos en el servidor externa
                if ( StringUtils.areStringsEqual( m_iip.getAccion(), "SERV_EXT" ) ) {
                    return procesarConsultaPerInterficie  ()    ;
                } else {
                    return procesarConsulta               ()    ;
                }
            } else if ( accion.equals("CONSULTA_LOCAL") ) {
                return procesarConsultaLocal          ()    ;
            } else if ( accion.equals("CONSULTA_REMOTA")      ) {
                return procesarConsultaRemoto         ()    ;
            } else if ( accion.equals("CONSULTA_ALUMNO")      ) {
                return procesarConsultaAlumno         ()    ;
            }
        }
        catch(Exception e)
        {
            // Exceptions reaching here are logged with the clave but no stack trace, and the
            // caller then receives null instead of m_iip.
            myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():" +m_iip.getClave());
        }

        return null;
    }

    /*
     * Consultar los datos de un Demanda a partir de su identificador
     */
    private InterfaceInfoProceso procesarConsulta () {

        if (myLog.isDebugEnabled()) {
            myLog.debug("Entrada en procesarConsulta");
        }

        UtilesServidorDem   oUtilesServidorDem   =  new UtilesServidorDem();
        try {

            // The screen input is the first map of the data list and must hold the PFS under
            // infoPfs. A value that is not a HashMap throws ClassCastException and lands in the
            // catch.
            HashMap hDatosPantalla              =   (HashMap)m_iip.getDatos(0);
            HashMap hConsDem                    =   new HashMap();

            InfoPfs oInfoPfsPantalla            =   (InfoPfs)hDatosPantalla.get("infoPfs");
            InfoDem oInfoDemDatos               =   new InfoDem();
            InfoError oInfoError                =   m_iip.getMapaMsgErrores();
            InfoPfs oInfoPfsDatos               =   new InfoPfs();
            // The starting values of the three locals are replaced by the entries of the map
            // returned by consultaDem, so any of them is null if consultaDem leaves that key out.
            hConsDem                            =   oUtilesServidorDem.consultaDem(m_iip,
                                                                                   m_isu,
                                                                                   oInfoPfsPantalla);

            oInfoDemDatos                       =   (InfoDem)hConsDem.get("infoDem");
            oInfoError                          =   (InfoError)hConsDem.get("infoError");
            oInfoPfsDatos                       =   (InfoPfs)hConsDem.get("infoPfs");

            if (myLog.isDebugEnabled()) {
              myLog.debug("DEM consultado" + oInfoDemDatos);
            }

            // Each bolsa-centro entry is a map edited in place inside the demand. Its
            // CAM_DEM_COD_EBC value is looked up in the BOCEIDEN value table and the result is
            // stored under CAM_DEM_GES_EBC, so an entry holding only CAM_DEM_COD_EBC gains a
            // second key with the translated text. A null list is skipped and an empty one changes
            // nothing.
            if (oInfoDemDatos != null) {
                List lBolsaCentro = oInfoDemDatos.getEntidadBolsaCentro();
                if (lBolsaCentro != null) {
                    for (int i = 0; i < lBolsaCentro.size(); i++) {
                        Map mBolsaCentro = (Map)lBolsaCentro.get(i);
                        String idBolsaCentro = (String)mBolsaCentro.get("CAM_DEM_COD_EBC");

                        //Pedir la Tabla de Valores al iip para hacer la traducción del código de la bolsa de trabajo
                        String codBolsaCentro = null;
                                  codBolsaCentro = m_iip.getInterfaceTV().getValorElemento(
                                                       "BOCEIDEN",
                                                       idBolsaCentro,
                                                       "CAM_DEM_COD_EBC");

                        mBolsaCentro.put("CAM_DEM_GES_EBC", codBolsaCentro);
                    }
                }
            }

            // Rellenar información sobre el contrato de la demanda
            InfoContrato contrato = new InfoContrato();
            // Only when a demand came back is its latest contract fetched by the PFS code
            // CAM_PFS_COD and attached to it; without a demand nothing is attached.
            if (oInfoDemDatos!=null) {
              EJBFachadaContrato ejb = FactoriaContrato.getFachadaContrato();
              contrato = ejb.consultaUltimoContratoDemanda(m_isu, (String)oInfoDemDatos.get("CAM_PFS_COD"));
              oInfoDemDatos.setUltimoContrato(contrato);
            }

            // Clearing must come after every read of getDatos(0). The input map is discarded, so
            // the list then holds only the result map built below.
            m_iip.getDatos().clear();

            HashMap hDatos                              =   new HashMap();
            hDatos.put("infoPfs",oInfoPfsDatos);
            hDatos.put("infoDem",oInfoDemDatos);
            hDatos.put("infoError",oInfoError);

            if (myLog.isDebugEnabled()) {
              myLog.debug("Insertar datos");
            }
            hDatos.put("moduloDest","DEM");

            // accionDest is empty whenever the error map holds anything, otherwise demconsdema. A
            // null error map also routes to demconsdema.
            if ((oInfoError != null) && (!oInfoError.isEmpty())) {
              hDatos.put("accionDest", "");
            } else {
              hDatos.put("accionDest", "demconsdema");
            }
            // addDatos puts the result map into the now empty list, making it the first entry
            // again.
            m_iip.addDatos(hDatos);

            if (myLog.isDebugEnabled()) {
              myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
            }
        }
        catch(Exception e){
            // Failures are logged and reported as ERDEM0002; m_iip is returned with its data as
            // it stood.
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos(0):" +m_iip.getDatos(0), e);
            if (myLog.isDebugEnabled()) {
              myLog.debug("INFO ERRORES" + m_iip.getMapaMsgErrores());
            }
        }
        // The same m_iip is returned on success and on failure; the outcome shows in its error map
        // and data list.
        return m_iip;
  }

    /*
     * Consultar los datos de un Demanda Remoto a partir de su identificador
     */
    private InterfaceInfoProceso procesarConsultaRemoto () {

        if (myLog.isDebugEnabled()) {
            myLog.debug("Entrada en procesarConsulta");
        }

        UtilesServidorDem   oUtilesServidorDem  =  new UtilesServidorDem();
        try {
            HashMap hDatosPantalla              =   (HashMap)m_iip.getDatos(0);
            HashMap hConsDem                    =   new HashMap();

            InfoPfs oInfoPfsPantalla            =   (InfoPfs)hDatosPantalla.get("infoPfs");
            InfoDem oInfoDemDatos               =   new InfoDem();
            InfoError oInfoError                =   m_iip.getMapaMsgErrores();
            InfoPfs oInfoPfsDatos               =   new InfoPfs();
            // Same flow as procesarConsulta, except that consultaDem gets an extra true argument
            // and no last contract is attached to the demand.
            hConsDem                            =   oUtilesServidorDem.consultaDem(m_iip,
                                                                                   m_isu,
                                                                                   oInfoPfsPantalla,true);

            oInfoDemDatos                       =   (InfoDem)hConsDem.get("infoDem");
            oInfoError                          =   (InfoError)hConsDem.get("infoError");
            oInfoPfsDatos                       =   (InfoPfs)hConsDem.get("infoPfs");

            if (myLog.isDebugEnabled()) {
              myLog.debug("DEM consultado" + oInfoDemDatos);
            }

            if (oInfoDemDatos != null) {
                List lBolsaCentro = oInfoDemDatos.getEntidadBolsaCentro();
                if (lBolsaCentro != null) {
                    for (int i = 0; i < lBolsaCentro.size(); i++) {
                        Map mBolsaCentro = (Map)lBolsaCentro.get(i);
                        String idBolsaCentro = (String)mBolsaCentro.get("CAM_DEM_COD_EBC");

                        //Pedir la Tabla de Valores al iip para hacer la traducción del código de la bolsa de trabajo
                        String codBolsaCentro = m_iip.getInterfaceTV().getValorElemento(
                                                       "BOCEIDEN",
                                                       idBolsaCentro,
                                                       "CAM_DEM_COD_EBC");

                        mBolsaCentro.put("CAM_DEM_GES_EBC", codBolsaCentro);
                    }
                }
            }

            m_iip.getDatos().clear();

            HashMap hDatos                              =   new HashMap();
            hDatos.put("infoPfs"                  ,oInfoPfsDatos                );
            hDatos.put("infoDem"                  ,oInfoDemDatos                );
            hDatos.put("infoError"                ,oInfoError                   );

            if (myLog.isDebugEnabled()) {
              myLog.debug("Insertar datos");
            }

            hDatos.put("moduloDest"               ,"DEM"                        );

            if ((oInfoError != null) && (!oInfoError.isEmpty())) {
              hDatos.put("accionDest", "");
            } else {
              hDatos.put("accionDest", "demconsdema");
            }

            m_iip.addDatos(hDatos);

            if (myLog.isDebugEnabled()) {
              myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
            }
        }
        catch(Exception e){
            // When the exception comes before the clear, the input map is still in the data list
            // next to the added ERDEM0002.
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos(0):" +m_iip.getDatos(0), e);
            if (myLog.isDebugEnabled()) {
              myLog.debug("INFO ERRORES" + m_iip.getMapaMsgErrores());
            }
        }
        return m_iip;
  }

    /*
     * Consultar los datos de un Demanda Local a partir de su identificador
     */
    private InterfaceInfoProceso procesarConsultaLocal () {

        if (myLog.isDebugEnabled()) {
            myLog.debug("Entrada en procesarConsulta");
        }

        UtilesServidorDem   oUtilesServidorDem   =   new UtilesServidorDem();
        try {

            HashMap hDatosPantalla               =   (HashMap)m_iip.getDatos(0);
            HashMap hConsDem                     =   new HashMap();

            InfoPfs oInfoPfsPantalla            =   (InfoPfs)hDatosPantalla.get("infoPfs");
            InfoDem oInfoDemDatos               =   new InfoDem();
            InfoError oInfoError                =   m_iip.getMapaMsgErrores();
            InfoPfs oInfoPfsDatos               =   new InfoPfs();
            // Differs from procesarConsulta only in calling consultaDemLocal and in attaching no
            // contract; the bolsa translation and the result map are built the same way.
            hConsDem                            =   oUtilesServidorDem.consultaDemLocal(m_iip,
                                                                                        m_isu,
                                                                                        oInfoPfsPantalla);

            oInfoDemDatos                       =   (InfoDem)hConsDem.get("infoDem");
            oInfoError                          =   (InfoError)hConsDem.get("infoError");
            oInfoPfsDatos                       =   (InfoPfs)hConsDem.get("infoPfs");

            if (myLog.isDebugEnabled()) {
              myLog.debug("DEM consultado" + oInfoDemDatos);
            }

            if (oInfoDemDatos != null) {
                List lBolsaCentro = oInfoDemDatos.getEntidadBolsaCentro();
                if (lBolsaCentro != null) {
                    for (int i = 0; i < lBolsaCentro.size(); i++) {
                        Map mBolsaCentro = (Map)lBolsaCentro.get(i);
                        String idBolsaCentro = (String)mBolsaCentro.get("CAM_DEM_COD_EBC");

                        //Pedir la Tabla de Valores al iip para hacer la traducción del código de la bolsa de trabajo
                        String codBolsaCentro = m_iip.getInterfaceTV().getValorElemento(
                                                       "BOCEIDEN",
                                                       idBolsaCentro,
                                                       "CAM_DEM_COD_EBC");

                        mBolsaCentro.put("CAM_DEM_GES_EBC", codBolsaCentro);
                    }
                }
            }

            m_iip.getDatos().clear();

            HashMap hDatos                              =   new HashMap();
            hDatos.put("infoPfs"                  ,oInfoPfsDatos                );
            hDatos.put("infoDem"                  ,oInfoDemDatos                );
            hDatos.put("infoError"                ,oInfoError                   );

            if (myLog.isDebugEnabled()) {
              myLog.debug("Insertar datos");
            }
            hDatos.put("moduloDest"               ,"DEM"                        );

            if ((oInfoError != null) && (!oInfoError.isEmpty())) {
              hDatos.put("accionDest", "");
            } else {
              hDatos.put("accionDest", "demconsdema");
            }

            m_iip.addDatos(hDatos);

            if (myLog.isDebugEnabled()) {
              myLog.debug("Salida de procesarConsulta" + m_iip.getDatos());
            }
        }
        catch(Exception e){
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos(0):" +m_iip.getDatos(0), e);
            if (myLog.isDebugEnabled()) {
              myLog.debug("INFO ERRORES" + m_iip.getMapaMsgErrores());
            }
        }
        return m_iip;
  }

    /*
     * Consultar los datos de la Demanda de un alumno a partir de su identificador
     */
    private InterfaceInfoProceso procesarConsultaAlumno () {

        if (myLog.isDebugEnabled()) {
            myLog.debug("Entrada en procesarConsultaAlumno");
        }

        UtilesServidorDem   oUtilesServidorDem   =   new UtilesServidorDem();

        try {
              // The system date taken here is later turned into a string and passed to esAlumnoDem
              // as the action date.
              Fecha fechaSistema            =   new Fecha();
              HashMap hDatosPantalla        =   (HashMap)m_iip.getDatos(0);
              HashMap hConsDem              =   new HashMap();
              HashMap hDatos                =   new HashMap();

              // Unlike the other routines, oInfoError stays bound to the process error map
              // throughout. Codes added below therefore go straight into m_iip, and that same map
              // is stored under infoError.
              InfoError         oInfoError  =   m_iip.getMapaMsgErrores();
              EJBFachadaDemanda ejbFachadaDem = null;

              InfoPfs oInfoPfsPantalla      =   (InfoPfs)hDatosPantalla.get("infoPfs");
              InfoDem oInfoDemDatos         =   new InfoDem();
              InfoPfs oInfoPfsDatos         =   new InfoPfs();
              ConsultasPfs lconsultasPfs    =   new ConsultasPfs();

              // The PFS is looked up first. The demand query runs only when the process then has
              // no errors and no informative messages; otherwise accionDest is set empty and
              // infoDem holds the blank InfoDem created above.
              oInfoPfsDatos                 =   lconsultasPfs.consultaPfs(m_iip, m_isu, oInfoPfsPantalla);

              String estado                 =   null;

              // Si la consulta de la PFS es correcta entonces consultar Demanda válido
              if ( ( oInfoError.isEmpty() ) &&
                   ( m_iip.getMapaMsgInformativos().size() == 0 ) ) {

                  ejbFachadaDem              =   FactoriaDemanda.getFachadaDemanda() ;

                  // The document type, number and letter for the demand query come from the PFS
                  // returned by consultaPfs, not from the screen input.
                  String tipoDocumento       =   (String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC")       ;
                  String numeroDocumento     =   (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC");
                  String letraDocumento      =   (String)oInfoPfsDatos.get("CAM_PFS_LET_DOC");
                  boolean lbExisteLocal      =   false;

                  oInfoDemDatos =
                      ejbFachadaDem.consultarLocal( tipoDocumento    ,
                                                    numeroDocumento  ,
                                                    letraDocumento   ,
                                                    m_isu            ,
                                                    m_iip.getModulo()    ,
                                                    m_iip.getProceso()
                                                  );

                  // consultarLocal must return an InfoDem; a null result throws here and is
                  // reported through the catch as ERDEM0002.
                  lbExisteLocal                 = oInfoDemDatos.getExiste();

                  // A missing demand and one in state O both give ERDEM0081; H gives ERDEM0275 and
                  // T gives ERDEM0316, compared ignoring case. A null or other state adds nothing.
                  // A state can match only one of these letters, so at most one code is added; for
                  // example, state t yields ERDEM0316 alone.
                  if (!lbExisteLocal)  {
                      oInfoError.addError("ERDEM0081");
                  }
                  else {
                      estado                    =   (String)oInfoDemDatos.get("CAM_DEM_EST_DEM")  ;
                      if( estado != null ) {
                        if ( estado.equalsIgnoreCase("O")) {
                          oInfoError.addError("ERDEM0081");
                        } else if ( estado.equalsIgnoreCase("H")) {
                          oInfoError.addError("ERDEM0275");
                        }
                        if ( estado.equalsIgnoreCase("T")) {
                          oInfoError.addError("ERDEM0316");
                        }
                       }
                  }

                  // Any error, including those from the state check, stops here with an empty
                  // accionDest. The bolsa translation and the student check run only for an
                  // existing demand with an empty error map.
                  if ( (oInfoError != null) && (!oInfoError.isEmpty())) {
                     hDatos.put("accionDest", "");
                  }
                  else if ((oInfoDemDatos != null) && (oInfoDemDatos.getExiste())) {
                      if (myLog.isDebugEnabled()) {
                        myLog.debug("DEM consultado" + oInfoDemDatos);
                      }

                      List lBolsaCentro          =   oInfoDemDatos.getEntidadBolsaCentro();
                      if (lBolsaCentro != null) {
                          for (int i = 0; i < lBolsaCentro.size(); i++) {
                              Map mBolsaCentro      =   (Map)lBolsaCentro.get(i);
                              String idBolsaCentro  =   (String)mBolsaCentro.get("CAM_DEM_COD_EBC");

                              // Pedir la Tabla de Valores al iip para hacer la traducción del
                              // código de la bolsa de trabajo
                              String codBolsaCentro =   null;
                              codBolsaCentro        =   m_iip.getInterfaceTV().getValorElemento(
                                                                "BOCEIDEN",
                                                                idBolsaCentro,
                                                                "CAM_DEM_COD_EBC"
                                                        );
                              mBolsaCentro.put("CAM_DEM_GES_EBC", codBolsaCentro);
                          }
                      }

                      // The student check uses the document fields typed on screen
                      // (oInfoPfsPantalla), the user's getIdEntidadGestora value and today's date
                      // as a string.
                      String oFechaActualS  =   fechaSistema.fechaAString(); //Convierto a String.

                      String tipDoc         =   (String)oInfoPfsPantalla.get("CAM_PFS_TIP_DOC");
                      String numDoc         =   (String)oInfoPfsPantalla.get("CAM_PFS_NUM_DOC");
                      String letDoc         =   (String)oInfoPfsPantalla.get("CAM_PFS_LET_DOC");
                      String idEGFormacion  =   m_isu.getIdEntidadGestora();
                      String fecAccion      =   new String(oFechaActualS);
                      boolean esAlumnoDemanda= oUtilesServidorDem.esAlumnoDem(tipDoc, numDoc, letDoc, idEGFormacion, fecAccion, m_isu, m_iip.getModulo(), m_iip.getProceso());

                      // Only a confirmed student routes to demconsdema; otherwise ERDEM0172 is
                      // added and accionDest is left empty.
                      if(esAlumnoDemanda) {
                          hDatos.put("accionDest", "demconsdema");
                      }
                      else {
                          oInfoError.addError("ERDEM0172");
                          hDatos.put("accionDest", "");
                      }
                  }
                  else {
                      oInfoError.addError("ERDEM0081");
                  }
              }
              else {
                  hDatos.put("accionDest", "");
              }

              // Clearing comes after every read of the input map, including oInfoPfsPantalla in
              // the student check.
              m_iip.getDatos().clear();

              hDatos.put("moduloDest"               ,"DEM"        );
              hDatos.put("infoPfs"                  ,oInfoPfsDatos);
              hDatos.put("infoDem"                  ,oInfoDemDatos);
              hDatos.put("infoError"                ,oInfoError   );

              if (myLog.isDebugEnabled()) {
                myLog.debug("Insertar datos");
              }

              m_iip.addDatos(hDatos);

              if (myLog.isDebugEnabled()) {
                myLog.debug("Salida de procesarConsultaAlumno" + m_iip.getDatos());
              }
            }
            catch(Exception e) {
              // Unlike the other routines, a failure here leaves a single empty map in the data
              // list, so the caller gets neither the input map nor partial results.
              m_iip.getMapaMsgErrores().addError("ERDEM0002");
              myLog.error("procesarConsultaAlumno(). Excepción.\n m_iip.getDatos(0):" +m_iip.getDatos(0), e);
              // Whatever the list holds is cleared, so this empty map is the only entry.
              m_iip.getDatos().clear();
              m_iip.addDatos(new HashMap());
            }

        return m_iip;
  }

    /*
     * Consultar los datos de una Demanda a partir de su identificador
     * (procedente de Servidor Externa)
     */
    private InterfaceInfoProceso procesarConsultaPerInterficie () {

        if (myLog.isDebugEnabled()) {
            myLog.debug("Entrada en procesarConsultaPerInterficie");
        }

        UtilesServidorDem   oUtilesServidorDem   =   new UtilesServidorDem();
        try {

            HashMap hDatosPantalla              =   (HashMap)m_iip.getDatos(0);
            HashMap hConsDem                    =   new HashMap();

            InfoPfs oInfoPfsPantalla            =   (InfoPfs)hDatosPantalla.get("infoPfs");
            InfoDem oInfoDemDatos               =   new InfoDem();
            InfoError oInfoError                =   m_iip.getMapaMsgErrores();
            InfoPfs oInfoPfsDatos               =   new InfoPfs();
            // The clave is blanked before consultaDem runs, so consultaDem sees an empty clave,
            // and the caller also gets m_iip back with an empty clave instead of CONSULTA.
            m_iip.setClave                      ("");
            // consultaDem is called here with the two extra arguments false and true, a different
            // form from the general and remote lookups.
            hConsDem                            =   oUtilesServidorDem.consultaDem(m_iip,
                                                                                   m_isu,
                                                                                   oInfoPfsPantalla,
                                                                                   false,
                                                                                   true
                                                                                   );

            oInfoDemDatos                       =   (InfoDem)hConsDem.get("infoDem");
            oInfoError                          =   (InfoError)hConsDem.get("infoError");
            oInfoPfsDatos                       =   (InfoPfs)hConsDem.get("infoPfs");

            if (myLog.isDebugEnabled()) {
              myLog.debug("DEM consultado" + oInfoDemDatos);
            }

            // Same in-place BOCEIDEN translation as in procesarConsulta, filling CAM_DEM_GES_EBC
            // in each bolsa-centro map.
            if (oInfoDemDatos != null) {
                List lBolsaCentro = oInfoDemDatos.getEntidadBolsaCentro();
                if (lBolsaCentro != null) {
                    for (int i = 0; i < lBolsaCentro.size(); i++) {
                        Map mBolsaCentro = (Map)lBolsaCentro.get(i);
                        String idBolsaCentro = (String)mBolsaCentro.get("CAM_DEM_COD_EBC");

                        //Pedir la Tabla de Valores al iip para hacer la traducción del código de la bolsa de trabajo
                        String codBolsaCentro = m_iip.getInterfaceTV().getValorElemento(
                                                       "BOCEIDEN",
                                                       idBolsaCentro,
                                                       "CAM_DEM_COD_EBC");

                        mBolsaCentro.put("CAM_DEM_GES_EBC", codBolsaCentro);
                    }
                }
            }

            // Rellenar información sobre el contrato de la demanda
            InfoContrato contrato = new InfoContrato();
            // As in procesarConsulta, the last contract is fetched by CAM_PFS_COD and attached
            // only when a demand exists.
            if (oInfoDemDatos!=null) {
              EJBFachadaContrato ejb = FactoriaContrato.getFachadaContrato();
              contrato = ejb.consultaUltimoContratoDemanda(m_isu, (String)oInfoDemDatos.get("CAM_PFS_COD"));
              oInfoDemDatos.setUltimoContrato(contrato);
            }
            // Se eliminan los errores ERDEM0316 y ERDEM0081 devueltos por la consulta
            oInfoError                          .   eliminaError( "ERDEM0316" );
            oInfoError                          .   eliminaError( "ERDEM0081" );

            // ERDEM0316 and ERDEM0081 are removed above before accionDest is chosen, so a demand
            // reported only with those codes still routes to demconsdema. The removal works on the
            // map taken from hConsDem; if that entry is missing, the call throws and the catch
            // reports ERDEM0002.
            m_iip.getDatos().clear();

            HashMap hDatos                              =   new HashMap();
            hDatos.put("infoPfs",oInfoPfsDatos);
            hDatos.put("infoDem",oInfoDemDatos);
            hDatos.put("infoError",oInfoError);

            if (myLog.isDebugEnabled()) {
              myLog.debug("Insertar datos");
            }
            hDatos.put("moduloDest","DEM");

            // After the two codes are removed, any remaining error still empties accionDest. For
            // example, ERDEM0316 together with ERDEM0275 leaves ERDEM0275, so accionDest is empty.
            if ((oInfoError != null) && (!oInfoError.isEmpty())) {
              hDatos.put("accionDest", "");
            } else {
              hDatos.put("accionDest", "demconsdema");
            }
            m_iip.addDatos(hDatos);

            if (myLog.isDebugEnabled()) {
              myLog.debug("Salida de procesarConsultaPerInterficie" + m_iip.getDatos());
            }
        }
        catch(Exception e){
            // As in the other lookups, an exception adds ERDEM0002, and m_iip comes back with
            // whatever data list it held when the exception occurred.
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
            myLog.error("procesarConsultaPerInterficie(). Excepción.\n m_iip.getDatos(0):" +m_iip.getDatos(0), e);
            if (myLog.isDebugEnabled()) {
              myLog.debug("INFO ERRORES" + m_iip.getMapaMsgErrores());
            }
        }
        return m_iip;
  }

}

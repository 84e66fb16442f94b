/*
 * Marks as deleted, with CAM_ESTADO "2", the special-collective entries of code "24" on job-seeker
 * demands once they are older than a configurable number of days. Each demand runs in its own
 * transaction, and the counts go into a finalization message. ejecutar first calls
 * crearParamConsultaColectivos, which uses calcularFechaInicio and getParamDias to set the shared
 * cut-off fechaInicio and the query criteria. It then queries the matching demands and adds person
 * and demand data to each one. Each demand is filtered with validarPfs and validarDem, marked in
 * procesarRegistrosColectivos and saved. Subclasses override those three hooks to reuse this flow
 * for other collective codes.
 */
package net.zalritra.dem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.dao.ParametrosFuncionales;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoDem;
import net.obj.UtilesInfo;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;

import org.apache.log4j.Logger;

/**
 * class SrvProcAutoPreparaBorradoColec24 Proceso automático que prepara el
 * borrado de los colectivos especiales con fecha superior al intervalo
 */
public class SrvProcAutoPreparaBorradoColec24
{

    /** info del proceso */
    protected InterfaceInfoProceso m_iip = null;

    /** usuario */
    protected InterfaceSesionUsuario m_isu = null;

    /** Logger */
    Logger myLog = Logger.getLogger(this.getClass());

    /** Fecha día actual menos X días (X -> parámetro dinámico) */
    protected Fecha fechaInicio = null;

    /** Criterios de búsqueda de demandantes de empleo */
    protected List criteriosInc;

    /** Criterios de exclusión de la búsqueda */
    protected List criteriosExc;

    /**
     * Constructor
     * 
     * @param _iip
     *            InterfaceInfoProceso
     * @param _isu
     *            InterfaceSesionUsuario
     */
    public SrvProcAutoPreparaBorradoColec24(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu)
    {
        m_iip = _iip;
        m_isu = _isu;
    }

    /**
     * Punto de entrada al proceso
     * 
     * @return InterfaceInfoProceso
     */
    public InterfaceInfoProceso realizaAccion()
    {
        try
        {
            // ejecutar records ERR_BATCH_GENERAL and then throws on a general failure; this catch
            // adds CAM_ERR/ERDEM0002 on top and returns m_iip, so the caller never receives the
            // exception.
            return ejecutar();
        }
        catch (Exception e)
        {
            myLog.error(e + "realizaAccion()." + " Excepción." + "\n" + " m_iip.getProceso():" + m_iip.getProceso());
            m_iip.getMapaMsgErrores().addError("CAM_ERR", "ERDEM0002");
            if (myLog.isDebugEnabled())
            {
                myLog.debug("Informacion del proceso devuelto" + m_iip);
            }
            return m_iip;
        }
    }

    /**
     * Ejecución del proceso
     * 
     * @return InterfaceInfoProceso
     * @throws DatosException
     *             DatosException
     */
    public InterfaceInfoProceso ejecutar() throws DatosException
    {
        if (myLog.isDebugEnabled()) myLog.debug("ejecutar() ");
        UserTransaction ut = null;
        EJBFachadaDemanda fachada = null;
        EJBFachadaPersonaFisica fachadaPfs = null;
        // A demand lands in lstOK or lstKO only if it is saved or fails; demands rejected by
        // validarPfs or validarDem go in neither list, so they are left out of the TOTAL below.
        // For example, 10 demands with 2 rejected and 1 failing give TOTAL 8, OK 7, KO 1.
        List lstOK = new ArrayList();
        List lstKO = new ArrayList();
        try
        {
            fachada = FactoriaDemanda.getFachadaDemanda();
            fachadaPfs = FactoriaPersonaFisica.getFachadaPfs();
            ut = FactoriaConexiones.getUserTransaction();
            // Must run before the query and before the loop: it builds criteriosInc and
            // criteriosExc and also sets fechaInicio, which procesarRegistrosColectivos compares
            // against later.
            crearParamConsultaColectivos();
            List demandas = fachada.consultarDemColectivos(m_isu, criteriosInc, criteriosExc);
            if (myLog.isDebugEnabled()) myLog.debug("Demandas a tratar " + demandas);
            // recorremos todos los registros de demandas
            for (int i = 0; (demandas != null) && (i < demandas.size()); i++)
            {
                InfoDem infoDem = new InfoDem();
                infoDem.setInterfaceTV(m_isu);
                infoDem.putAll((Map) demandas.get(i));
                try
                {

                    // The person code is required for the person lookup; a missing one is raised
                    // as an exception so that the demand is counted in lstKO rather than silently
                    // skipped.
                    String perCod = (String) ((Map) demandas.get(i)).get("CAM_PFS_COD");
                    if (perCod == null)
                    {
                        throw new DatosException("ERROR GENERAL DATOS");
                    }
                    // Person data, including the document type and number read below, are merged
                    // into the same map; any error entries left on infoDem after the merge mark
                    // the demand as failed.
                    infoDem.putAll(fachadaPfs.consultaNIFporID(m_isu, perCod));
                    if (!infoDem.getErrores().isEmpty())
                    {
                        throw new DatosException("ERROR GENERAL DATOS");
                    }
                    if (validarPfs(infoDem))
                    {
                        String tipDoc = (String) infoDem.get("CAM_PFS_TIP_DOC");
                        String numDoc = (String) infoDem.get("CAM_PFS_NUM_DOC");
                        String letDoc = (String) infoDem.get("CAM_PFS_LET_DOC");
                        // The document of the person found above is used to fetch the demand data;
                        // these values are merged over the first set, so validarDem sees any
                        // CAM_DEM_EST_DEM this lookup returns.
                        infoDem.putAll(fachada.consultarProSiPers(tipDoc, numDoc, letDoc, m_isu, m_iip.getModulo(),
                                m_iip.getProceso()));
                        if (!infoDem.getErrores().isEmpty())
                        {
                            throw new DatosException("ERROR GENERAL DATOS");
                        }
                        if (validarDem(infoDem))
                        {
                            // The transaction covers only the marking and the save of this single
                            // demand, so one demand's failure rolls back only its own changes.
                            ut.begin();
                            procesarRegistrosColectivos(infoDem);
                            // infoDem is replaced by the object the facade returns, and its error
                            // entries decide between commit and rollback.
                            infoDem = fachada.modificarColectivosEspeciales(infoDem, m_isu);
                            if (!infoDem.getErrores().isEmpty())
                            {
                                throw new DatosException("ERROR GENERAL DATOS");
                            }
                            ut.commit();
                            lstOK.add(infoDem);
                        }
                    }
                }
                catch (Exception e)
                {
                    // Every exception for one demand is absorbed here so that the loop goes on
                    // with the next demand; a rollback is needed only when the failure happened
                    // after ut.begin().
                    lstKO.add(infoDem);
                    if ((ut != null) && FactoriaConexiones.transaccionActiva(ut))
                    {
                        ut.rollback();
                    }
                    // Both messages are written at error level but only when debug logging is
                    // enabled, so with debug off a failed demand shows up only in the KO count and
                    // the attachment.
                    if (myLog.isDebugEnabled())
                    {
                        myLog.error("Error al ejecutar la demanda " + infoDem);
                        myLog.error("\n" + e);
                    }

                }
            }
            // total de demandas tratadas para el mensaje de finalización
            String total = String.valueOf(lstOK.size() + lstKO.size());

            // si hay registros con error se prepara un fichero con ellos y se
            // vincula como adjunto

            if (lstKO.size() == 0)
            {

                if (myLog.isDebugEnabled()) myLog.debug("ejecutar(), han ido todas bien");

                // Salida por tanto ok, aunque haya informativos
                m_iip.getMapaMsgInformativos().addError("INFO_BATCH_OK");
                // hashmap con los datos a mostrar en el msg de finalizacion
                HashMap hmFi = new HashMap();
                hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
                hmFi.put("TOTAL", total);
                hmFi.put("OK", total); // todas las tratadas han ido bien
                m_iip.addDatos(hmFi);
            }
            else if (lstKO.size() > 0)
            {
                // alguna demanda ha fallado

                if (myLog.isDebugEnabled()) myLog.debug("ejecutar(), NO han ido todas bien");

                if (myLog.isDebugEnabled()) myLog.debug("ejecutar() Prepara el adjunto para el msj de finalizacion");

                HashMap hmFi = new HashMap();
                hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
                UtilesServidorDemAgenda uServDemAge = new UtilesServidorDemAgenda();
                // hmFi is replaced by the map the helper builds from the failed demands, using
                // CAM_DEM_CAU_SIT_ACT; the counts and the ATTACH text below are then added to that
                // map.
                hmFi = uServDemAge.crearAdjuntoMensajeDemandas(lstKO, "CAM_DEM_CAU_SIT_ACT", m_iip, m_isu);

                m_iip.getMapaMsgInformativos().addError("INFO_BATCH_REGISTRESKO");
                hmFi.put("TOTAL", total);
                hmFi.put("OK", String.valueOf(lstOK.size()));
                hmFi.put("KO", String.valueOf(lstKO.size()));
                hmFi.put("ATTACH",
                        ".El llistat d'aquests registres està disponible en el fitxer adjunt a aquest missatge");
                m_iip.addDatos(hmFi);
            }
        }
        catch (Exception e)
        {
            // Reached when a facade or transaction cannot be obtained, when the criteria or the
            // query fail, or when an exception escapes the per-demand catch, for instance from
            // rollback() itself.
            myLog.error(e + "ejecutar(). Excepción(2).");
            m_iip.getMapaMsgErrores().addError("ERR_BATCH_GENERAL");
            HashMap hmFi = new HashMap();
            hmFi.put("MISS_FINALITZACIO", "MISS_FINALITZACIO");
            hmFi.put("TOTAL", "0");
            hmFi.put("KO", "0");

            m_iip.addDatos(hmFi);
            // Rethrown after filling m_iip so that realizaAccion also adds its CAM_ERR error
            // entry.
            throw new DatosException("ERROR GENERAL DATOS");

        }
        finally
        {

            // Each resource is released on its own, and failures are only logged, so one failing
            // remove() cannot keep the others from being released or change the result.
            if (fachada != null)
            {
                try
                {
                    fachada.remove();
                }
                catch (Exception e)
                {
                    myLog.error(e);
                }
            }

            if (fachadaPfs != null)
            {
                try
                {
                    fachadaPfs.remove();
                }
                catch (Exception e)
                {
                    myLog.error(e);
                }
            }
            // Rolls back any transaction still open when the method exits, for example if an
            // exception interrupted the per-demand handling before commit or rollback completed.
            if ((ut != null) && FactoriaConexiones.transaccionActiva(ut))
            {
                try
                {
                    ut.rollback();
                }
                catch (Exception e)
                {
                    myLog.error(e);
                }
            }

        }
        return m_iip;
    }

    /**
     * Comprobamos que la persona sea válida
     * 
     * @param infoDem
     * @return boolean
     * @throws DatosException
     */
    protected boolean validarPfs(InfoDem infoDem) throws DatosException
    {
        boolean retorno = true;
        // A missing document type throws, which in ejecutar counts the demand as KO rather than
        // skipped.
        String tipoDoc = (String) infoDem.get("CAM_PFS_TIP_DOC");
        String bloqAgru = (String) infoDem.get("CAM_PFS_IND_BLOQ_AGR");
        String estado = (String) infoDem.get("CAM_DEM_EST_DEM");
        if (tipoDoc == null)
        {
            throw new DatosException("ERROR GENERAL DATOS");
        }
        // A false result skips the demand without error: document type "A" (case-insensitive),
        // blocked group flag "S", or one of the demand states checked next.
        if ("A".equalsIgnoreCase(tipoDoc)
                || ((bloqAgru != null) && ("S".equalsIgnoreCase(bloqAgru))))
        {
            // Tipo de documento "A" o persona bloqueada: no se procesa
            retorno = false;
        }
        if ("T".equalsIgnoreCase(estado)
                || "H".equalsIgnoreCase(estado)
                || "O".equalsIgnoreCase(estado) || "N".equalsIgnoreCase(estado))
        {
            retorno = false;
        }

        return retorno;
    }

    /**
     * Comprobamos que la demanda sea válida para borrarla
     * 
     * @param infoDem
     * @return boolean
     * @throws DatosException
     */
    protected boolean validarDem(InfoDem infoDem) throws DatosException
    {
        boolean retorno = true;
        String estado = (String) infoDem.get("CAM_DEM_EST_DEM");

        // Same state check as in validarPfs, repeated because the demand data merged after
        // validarPfs can bring a new CAM_DEM_EST_DEM; a null state passes.
        if ("T".equalsIgnoreCase(estado)
                || "H".equalsIgnoreCase(estado)
                || "O".equalsIgnoreCase(estado) || "N".equalsIgnoreCase(estado))
        {
            retorno = false;
        }

        return retorno;
    }

    /**
     * Lectura del máximo de días que podemos tener un colectivo activo
     * 
     * @return Días para la fecha de borrado
     * @throws DatosException
     */
    protected String getParamDias() throws DatosException
    {

        try
        {
            // Subclasses override this method only to read a different parameter key; the
            // SQLException is wrapped in DatosException with its stack trace kept.
            return ParametrosFuncionales.getInstancia().getValor("DMD_PREP_BORR_AUTO_COLE_24");
        }
        catch (SQLException sqle)
        {
            myLog.error(sqle + "getParamDias(). Excepción(2).");
            DatosException de = new DatosException("ERROR GENERAL DATOS");
            de.setStackTrace(sqle.getStackTrace());
            throw de;
        }

    }

    /**
     * Cálculo de la fecha de caducidad de los colectivos especiales
     * 
     * @throws DatosException
     */
    protected void calcularFechaInicio() throws DatosException
    {
        try
        {
            String diesBorrat = getParamDias();
            fechaInicio = new Fecha();
            // The parameter is a day count subtracted from the date created on the previous line.
            // For example, "30" gives a cut-off 30 days earlier; a null or non-numeric value
            // throws NumberFormatException, which is wrapped below.
            fechaInicio.sumaDias(Integer.valueOf(diesBorrat).intValue() * -1);
        }
        catch (Exception e)
        {
            myLog.error(e + "crearParamConsultaColectivos(). Excepción(2).");
            DatosException de = new DatosException("ERROR GENERAL DATOS");
            de.setStackTrace(e.getStackTrace());
            throw de;
        }
    }

    /**
     * método crearParamConsultaColectivos, carga los criteriosInc y criteriosExc
     * 
     * @throws DatosException
     *             DatosException
     */
    protected void crearParamConsultaColectivos() throws DatosException
    {
        criteriosInc = new ArrayList();
        // No exclusion criteria for this code; the subclass for code "23" overrides this method to
        // exclude codes 25 to 28.
        criteriosExc = null;
        Map criterio = new HashMap();

        try
        {
            // Colectivo especial incluidos en el borrado
            criterio.put("CAM_DEM_COD_COL_ESP", "24");
            // Must run before getFechaCorta below, because it creates fechaInicio.
            calcularFechaInicio();
            criterio.put("CAM_DEM_FEC_COL_ESP", fechaInicio.getFechaCorta());
            // SIGNO "<" with CAM_DEM_FEC_COL_ESP sets up the query criterion on the same cut-off
            // date that procesarRegistrosColectivos checks per entry.
            criterio.put("SIGNO", "<");
            criteriosInc.add(criterio);

            return;
        }
        catch (Exception e)
        {
            myLog.error(e + "crearParamConsultaColectivos(). Excepción(2).");
            DatosException de = new DatosException("ERROR GENERAL DATOS");
            de.setStackTrace(e.getStackTrace());
            throw de;
        }
    }

    /**
     * Recorre la información de los colectivos especiales modificándolos
     * 
     * @param infoDem
     * @throws DatosException
     */
    protected void procesarRegistrosColectivos(InfoDem infoDem) throws DatosException
    {
        try
        {
            // The query selected demands by criteria, but each demand's list is filtered again for
            // code "24", so entries of other codes on that demand are not changed.
            List colectivos24 = UtilesInfo.buscaRegistros(infoDem.getColectivosEspeciales(), "CAM_DEM_COD_COL_ESP",
                    "24");
            // Se marcan para borrar los colectivos anteriores a la fecha de inicio
            for (int j = 0; j < colectivos24.size(); j++)
            {
                // recorremos todos los colectivos de una demanda

                Map colectivo = (Map) colectivos24.get(j);

                Fecha fecCol = new Fecha((String) colectivo.get("CAM_DEM_FEC_COL_ESP"));

                // Only entries that compare before fechaInicio get CAM_ESTADO "2"; a missing or
                // unparsable date raises an exception, which is rethrown as DatosException and
                // counts the demand as KO.
                if ((fecCol.comparaFechas(fechaInicio, false)) < 0)
                {
                    colectivo.put("CAM_ESTADO", "2");
                }
            }

            return;
        }
        catch (Exception e)
        {
            myLog.error(e + "procesarRegistrosColectivos(). Excepción(2).");
            DatosException de = new DatosException("ERROR GENERAL DATOS");
            de.setStackTrace(e.getStackTrace());
            throw de;
        }
    }

}

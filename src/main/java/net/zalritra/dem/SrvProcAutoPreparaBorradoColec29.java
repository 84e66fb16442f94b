package net.zalritra.dem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.dao.ParametrosFuncionales;
import net.obj.InfoDem;
import net.obj.UtilesInfo;

/**
 * SrvProcAutoPreparaBorradoColec29
 */
public class SrvProcAutoPreparaBorradoColec29 extends SrvProcAutoPreparaBorradoColec24
{

    /**
     * Constructor
     * 
     * @param _iip
     *            InterfaceInfoProceso
     * @param _isu
     *            InterfaceSesionUsuario
     */
    public SrvProcAutoPreparaBorradoColec29(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu)
    {
        super(_iip, _isu);
    }

    /**
     * Lectura del máximo de días que podemos tener un colectivo activo
     * 
     * @return Días para la fecha de borrado
     * @throws DatosException
     */
    @Override
    protected String getParamDias() throws DatosException
    {

        try
        {
            // Own day limit for code 29. The value is used by the inherited calcularFechaInicio,
            // and an SQLException is wrapped keeping its stack trace.
            return ParametrosFuncionales.getInstancia().getValor("DMD_PREP_BORR_AUTO_COLE_29");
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
     * método crearParamConsultaColectivos, carga los criteriosInc y criteriosExc
     * 
     * @throws DatosException
     *             DatosException
     */
    @Override
    protected void crearParamConsultaColectivos() throws DatosException
    {
        criteriosInc = new ArrayList();
        // Unlike Colec23, no codes are excluded, so null is passed as the exclusion list.
        criteriosExc = null;
        Map criterio = new HashMap();

        try
        {
            // Colectivo especial incluidos en el borrado
            criterio.put("CAM_DEM_COD_COL_ESP", "29");
            // Must run before getFechaCorta. It sets fechaInicio using the code 29 parameter
            // through the overridden getParamDias.
            calcularFechaInicio();
            criterio.put("CAM_DEM_FEC_COL_ESP", fechaInicio.getFechaCorta());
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
    @Override
    protected void procesarRegistrosColectivos(InfoDem infoDem) throws DatosException
    {
        try
        {
            // Only code 29 records are marked. Other collectives on the same demand keep their
            // state.
            List colectivos24 = UtilesInfo.buscaRegistros(infoDem.getColectivosEspeciales(), "CAM_DEM_COD_COL_ESP",
                    "29");
            // Se marcan para borrar los colectivos anteriores a la fecha de inicio
            for (int j = 0; j < colectivos24.size(); j++)
            {
                // recorremos todos los colectivos de una demanda

                Map colectivo = (Map) colectivos24.get(j);

                // An unparseable date becomes DatosException, so the demand counts as KO and its
                // transaction is rolled back.
                Fecha fecCol = new Fecha((String) colectivo.get("CAM_DEM_FEC_COL_ESP"));

                // Strictly earlier only. With a parameter of 60, a collective dated 61 days ago is
                // marked and one dated 60 days ago is not.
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

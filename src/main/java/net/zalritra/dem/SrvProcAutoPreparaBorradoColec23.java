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
 * SrvProcAutoPreparaBorradoColec23
 */
public class SrvProcAutoPreparaBorradoColec23 extends SrvProcAutoPreparaBorradoColec24
{

    /**
     * Constructor
     * 
     * @param _iip
     *            InterfaceInfoProceso
     * @param _isu
     *            InterfaceSesionUsuario
     */
    public SrvProcAutoPreparaBorradoColec23(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu)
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
            // Same flow as the code 24 process, but with this process's own day limit.
            // SQLException is wrapped in DatosException, keeping the original stack trace.
            return ParametrosFuncionales.getInstancia().getValor("DMD_PREP_BORR_AUTO_COLE_23");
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
        criteriosExc = new ArrayList();
        Map criterio = new HashMap();

        try
        {
            // Colectivo especial incluidos en el barrido
            criterio.put("CAM_DEM_COD_COL_ESP", "23");
            // Must run before getFechaCorta because it sets fechaInicio. It calls the overridden
            // getParamDias, so the code 23 parameter is used.
            calcularFechaInicio();
            criterio.put("CAM_DEM_FEC_COL_ESP", fechaInicio.getFechaCorta());
            criterio.put("SIGNO", "<");
            criteriosInc.add(criterio);

            // Colectivos Especiales que quedan excluidos del barrido
            criterio = new HashMap();
            // Demands holding codes 25, 26, 27 or 28 are passed as exclusions to the query, unlike
            // the code 24 and 29 processes.
            criterio.put("CAM_DEM_COD_COL_ESP", "25");
            criteriosExc.add(criterio);

            criterio = new HashMap();
            criterio.put("CAM_DEM_COD_COL_ESP", "26");
            criteriosExc.add(criterio);

            criterio = new HashMap();
            criterio.put("CAM_DEM_COD_COL_ESP", "27");
            criteriosExc.add(criterio);

            criterio = new HashMap();
            criterio.put("CAM_DEM_COD_COL_ESP", "28");
            criteriosExc.add(criterio);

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
            // Only code 23 records are marked. Collectives with other codes on the same demand are
            // left as they are.
            List colectivos24 = UtilesInfo.buscaRegistros(infoDem.getColectivosEspeciales(), "CAM_DEM_COD_COL_ESP",
                    "23");

            // Se marcan para borrar los colectivos anteriores a la fecha de inicio
            for (int j = 0; j < colectivos24.size(); j++)
            {
                // recorremos todos los colectivos de una demanda
                Map colectivo = (Map) colectivos24.get(j);

                // A date string that Fecha cannot parse ends up as DatosException, so the whole
                // demand counts as KO and its transaction is rolled back.
                Fecha fecCol = new Fecha((String) colectivo.get("CAM_DEM_FEC_COL_ESP"));

                // Strictly earlier only. With a parameter of 30, a collective dated 31 days ago is
                // marked and one dated exactly 30 days ago is not.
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

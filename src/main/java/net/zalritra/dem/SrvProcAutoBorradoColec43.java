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
 * Proceso automático que marca los colectivos 43 cuya fecha de registro
 * sea anterior a la fecha calculada con el parametro DMD_GJ_BORR_AUTO_COLE_43
 */
public class SrvProcAutoBorradoColec43 extends SrvProcAutoPreparaBorradoColec24 {
    
    public SrvProcAutoBorradoColec43(InterfaceInfoProceso iip, InterfaceSesionUsuario isu) {
        super(iip, isu);
    
    }
    
    /**
     * @see net.zalritra.dem.SrvProcAutoPreparaBorradoColec24#getParamDias()
     */
    protected String getParamDias() throws DatosException {
        String paramDias = null;
        try {
            // An SQLException is rethrown as a DatosException that carries the SQL stack trace.
            paramDias = ParametrosFuncionales.getInstancia().getValor("DMD_GJ_BORR_AUTO_COLE_43");
        } catch (SQLException sqle) {
            myLog.error(sqle + "getParamDias(). Excepción(2).");
            DatosException de = new DatosException ("ERROR GENERAL DATOS");
            de.setStackTrace(sqle.getStackTrace());
            throw de;
        }
        return paramDias;
    }
    
    /**
     * @see net.zalritra.dem.SrvProcAutoPreparaBorradoColec24#crearParamConsultaColectivos()
     */
    protected void crearParamConsultaColectivos() throws DatosException {
        // The criteria lists are rebuilt on every call, so criteria from an earlier call are not
        // kept.
        criteriosInc                = new ArrayList();
        criteriosExc                = new ArrayList();
        Map criterio				= new HashMap();
        try{
	        //------- Preparamos la consulta -------//
	        criterio.put("CAM_DEM_COD_COL_ESP", "43");
	        //------------- filtrar por fecha ---------//
	        calcularFechaInicio();
	        //condición de que sea menor 
	        criterio.put("CAM_DEM_FEC_REG_ESP", fechaInicio.getFechaCorta());
	        // Together with the date, this selects collective 43 records registered strictly
	        // before fechaInicio. fechaInicio must first be set by calcularFechaInicio just above.
	        criterio.put("SIGNO", "<");
	        criteriosInc.add(criterio);
        
        } catch (Exception e) {
            myLog.error(e + "crearParamConsultaColectivos(). Excepción(2).");
            DatosException de = new DatosException ("ERROR GENERAL DATOS");
            de.setStackTrace(e.getStackTrace());
            throw de;
        }
    }
    
    /**
     * Metodo que debe contener el tratamiento del registro en los colectivos
     * @param infoDem Información de partida
     * @throws DatosException ErrorGeneral de Datos en caso de error
     */
	protected void procesarRegistrosColectivos(InfoDem infoDem) throws DatosException {
		// Any failure, such as an unparsable registration date, aborts the whole demand with a
		// DatosException. Entries that were already marked stay marked.
		try {
			List colectivos43 = UtilesInfo.buscaRegistros(infoDem.getColectivosEspeciales(), "CAM_DEM_COD_COL_ESP", "43");
			for(int j = 0; j < colectivos43.size(); j++) {
			    Map colectivo = (Map)colectivos43.get(j);
			    Fecha fecCol = new Fecha((String)colectivo.get("CAM_DEM_FEC_REG_ESP"));
			    // Strictly before the date, matching the "<" used in the query, so a record dated
			    // exactly fechaInicio is not marked.
			    if (fecCol.comparaFechas(fechaInicio,false)<0) {
			        //Marcamos con estado 2 los colectivos anteriores a la fecha de inicio
			        colectivo.put("CAM_ESTADO", "2");
			    }
			}
		} catch (Exception e) {
		    myLog.error(e + "procesarRegistrosColectivos(). Excepción(2).");
			 DatosException de = new DatosException ("ERROR GENERAL DATOS");
		     de.setStackTrace(e.getStackTrace());
		     throw de;
		}

	}
}

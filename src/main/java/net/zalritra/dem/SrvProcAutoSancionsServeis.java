package net.zalritra.dem;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.RemoveException;

import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoError;
import net.zalritra.comunes.UtilesServidorReglas;
import net.util.SicasException;

import org.apache.log4j.Logger;

/**
 * Proceso Batch para cargar las Sanciones de Servicios.
 */
public class SrvProcAutoSancionsServeis {
	
    protected InterfaceInfoProceso iip = null;
    protected InterfaceSesionUsuario isu = null;
    
    private Logger myLog = Logger.getLogger(getClass()); 
	
	/**
	 * Constructor.
	 * 
	 * @param iip Interface que contiene la info. de proceso
	 * @param isu Interface que contiene la <i>sesión</i> del <i>usuario</i>
	 */
	public SrvProcAutoSancionsServeis(
            InterfaceInfoProceso iip,
            InterfaceSesionUsuario isu) {
        this.iip = iip;
        this.isu = isu;
    }
	
    /**
     * A partir de la información del proceso (clave) determina la opción del
     * mismo que debe ejecutarse.
     * 
     * @return El objeto de interfaz derivado de las acciones del proceso.
     */
	public InterfaceInfoProceso realizaAccion(){

        String clave = iip.getClave();
        
        try{
            if (clave == null ||
            	"MODIFICACION".equals(clave)) {
                ejecutarCargaAutomaticaSancionesServicios();
            }
        } catch(Exception e) {
        	myLog.error(e.getMessage());
        	myLog.error("realizaAccion() - Excepción en el proceso " + iip.getProceso(), e);
        	InfoError infoError = iip.getMapaMsgErrores();
        	infoError.addError("CAM_ERR", "ERDEM0002");
        }
        
        return iip;
    }
	
    /**
     * Invoca a la fachada de demandas para cargar las sanciones de servicios
     * y genera el resultado con los textos de los errores producidos.
     * 
	 * @throws SicasException
	 * 				Si se produce DatosException o RemoteException al invocar al EJB.
	 * @return El objeto de interfaz que contiene la información del proceso.
     */
    private InterfaceInfoProceso ejecutarCargaAutomaticaSancionesServicios () 
    		throws SicasException 
	{
    	EJBFachadaDemanda fachadaDemanda = null;
		Integer sancionesProcesadas = new Integer (0);
		List<String> errores = new ArrayList<String> ();
		
		try {
			// Ejecutamos el proceso
			fachadaDemanda = FactoriaDemanda.getFachadaDemanda();
            sancionesProcesadas = fachadaDemanda.cargarDemandasSancionablesServicios(
                    isu, errores);
            

			// Generación del resultado
			StringBuffer fileContent = getErrorFileContent(errores);
            UtilesServidorReglas.getResultMap(
                            isu, iip, sancionesProcesadas, errores.size(), fileContent);
		} catch (DatosException | RemoteException e) {
			throw new SicasException (e.toString());
		} finally {
			if (fachadaDemanda != null){
				try {
					fachadaDemanda.remove();
				} catch (RemoteException | RemoveException e) {
					myLog.error("ejecutarCargaAutomaticaSancionesServicios() - Se ha capturado un error al cerrar la fachada de demanda", e);
				}
			}
		}
		
		return iip;
	}
     
	/**
	 * Genera y rellena un <i>StringBuffer</i> secuencialmente, colocando 
	 * los textos de errores uno debajo de otro.
	 * 
	 * @param errores Texto con los errores para el <i>fileContent</i>.
	 * 
	 * @return La cadena de texto en formato StringBuffer con todos los errores.
	 */
	private StringBuffer getErrorFileContent (List<String> errores) 
	{
		StringBuffer fileContent = new StringBuffer();       

		Iterator erroresIterator = errores.iterator();
		while (erroresIterator.hasNext()){
			String error = (String) erroresIterator.next();
			fileContent.append(error);
			fileContent.append("\n");
		}
		
		return fileContent;
	}

}

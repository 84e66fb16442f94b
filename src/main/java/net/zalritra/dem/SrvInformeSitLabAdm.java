package net.zalritra.dem;

import dori.jasper.engine.JasperPrint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.informes.generador.FactoriaInformes;
import local.informes.generador.GeneradorInformes;
import local.informes.obj.AlmacenInforme;
import local.seguridad.InterfaceSesionUsuario;
import local.seguridad.SesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;
import net.util.eecc.UtilesPfs;

import org.apache.log4j.Logger;

/**
 * Sirve para obtener un Informe de situación laboral y administrativa desde la
 * información contenida en la Demanda definida mediante interfaz
 * InterfaceInfoProceso, el cual será guardado en la clase InfoProceso retornada.
 */

public class SrvInformeSitLabAdm implements InterfaceAcciones
{
	/**
	 * Debug Logger
	 */
	Logger myLog = Logger.getLogger(this.getClass()); 

	
	
	/**
     * InfoProceso
     */
    InterfaceInfoProceso m_iip;
    
    /**
     * InterfaceSesionUsuario
     */
	InterfaceSesionUsuario m_isu;
    
    /**
     * SessionContext 
     */
    SessionContext m_sc;
	    

	/**
	 * Constructor
	 */
	public SrvInformeSitLabAdm(InterfaceInfoProceso _iip, 
			InterfaceSesionUsuario _isu,
			SessionContext _sc)
	{
		m_iip = _iip;
        m_isu = _isu;
        m_sc  = _sc;
	} 

	/**
	 * Funcion que envia por parametro la referencia al InfoProceso
	 * que contiene el accion que tenemos que rrealizar.	 
	 * 
	 * @return InterfaceInfoProceso 
	 */
	public InterfaceInfoProceso realizaAccion()
	{
		try
		{
            String accion = m_iip.getClave();

			if(myLog.isDebugEnabled())
				myLog.debug("Entra en Servidor");
            
            
			// A null key throws here and ends in ERDEM0002. Any other key returns m_iip unchanged.
			if (accion.equals("CONSULTA"))
			{
				return procesarInforme();
			}
            else if (accion.equals("ONE_STROKE"))
            {
                return procesarInformeOS();
            }

     		
		}
		catch (Exception e) 
        {
            myLog.error(e + "realizaAccion(). Excepción." 
                    + "\n m_iip.getClave():"
                    + m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");
        }
		// For ONE_STROKE the object returned is the new InfoProceso created in procesarInformeOS,
		// not the one passed to the constructor.
		return (m_iip);

	}
    
    /**
     * Procesa el informe, consultando los datos que forman el informe y 
     * preparando los datos para la transferencia del informe.
     * @return InterfaceInfoProceso
     */
    private InterfaceInfoProceso procesarInforme()
    {
        try
        {
            if(myLog.isDebugEnabled())
                myLog.debug("Entrada en procesarInforme");
        	
        	// consulta de los datos del informe 
            consultaInforme( );

            // preparación de los datos para la transfecia del informe
            prepararTransferenciaInforme();
            
        	if(myLog.isDebugEnabled())
    			myLog.debug("Salida de procesarInforme"+m_iip.getDatos());
    		
    		
        }
        catch (Exception e) 
        {
            myLog.error( e 
                    + "procesarInforme(). Excepción." 
                    + "\n m_iip.getDatos():"
                    + m_iip.getDatos());
        } 
        // The boolean results of both steps are ignored here. Errors reach the caller only through
        // the message maps, and exceptions are only logged.
        return (m_iip);
    }
    
    /**
     * <p>Consulta los datos de la persona, de la demanda y de la entidad gestora.
     *  Se almacenará el HashMap con los datos obtenidos de la consulta
     *  en el campo Datos del Objeto InfoProceso</p>
     * @throws Exception	    	
     * @return boolean
     */    
    private boolean consultaInforme() throws Exception
    {
    	if(myLog.isDebugEnabled())
			myLog.debug("Inicio de consultaInforme");
    	
    	boolean bRetorno= true;
        InfoError oInfoError = m_iip.getMapaMsgErrores();
        InfoError oInfoAdvice = m_iip.getMapaMsgAdvertencias();
        InfoError oInfoInfor = m_iip.getMapaMsgInformativos();
        
        EJBFachadaDemanda ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
        UtilesServidorDem oUtilesServidorDem = new UtilesServidorDem();
        try
        {
            HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
            
            if(myLog.isDebugEnabled())
    			myLog.debug("hDatosPantalla"+hDatosPantalla);
            
            
            // Datos de la Persona
            InfoPfs oInfoPfs = (InfoPfs)hDatosPantalla.get("infoPfs");
            // Datos de la persona consultados
            InfoPfs oInfoPfsDatos = null;
            // Datos de demanda
            InfoDem oInfoDemDatos = (InfoDem) null;
            String tipDoc = (String) oInfoPfs.get("CAM_PFS_TIP_DOC");
            String numDoc = (String) oInfoPfs.get("CAM_PFS_NUM_DOC");
            String letDoc = (String) oInfoPfs.get("CAM_PFS_LET_DOC");
            String munEG = null;
            HashMap infoEntidad = null;
            
            
	        ConsultasPfs lconsultasPfs = new ConsultasPfs ();       
            oInfoPfsDatos  = lconsultasPfs.consultaPfs (m_iip,m_isu,oInfoPfs);
            
             
            // The demand is only consulted when the person query left no errors.
            if (oInfoError==null || oInfoError.isEmpty())
            {
            	//Se ponen por defecto los literales del idioma del sistema definido en properties
            	String codigoIdioma = (String) oInfoPfsDatos.get("CAM_PFS_IDI_COM"); 
            	// A blank or missing language falls back to the system property
            	// sicas.idioma.codigoOmision. The value chosen is also written back into the
            	// person data.
            	if (codigoIdioma == null || "".equals(codigoIdioma.trim())){
            		codigoIdioma = System.getProperty("sicas.idioma.codigoOmision");
            	}
        		myLog.debug("OP: Idioma de Comunicació: " + codigoIdioma);
				oInfoPfsDatos.put("CAM_PFS_IDI_COM", codigoIdioma);
                
        		// Mes del Sistema para las certificaciones
				String cod_mes  = new Fecha().getMes()+"";          
				// new Integer throws NumberFormatException when the code is not numeric, and also
				// when the fallback property is unset. That exception is caught below, so no
				// result map is stored.
				oInfoPfsDatos.put("MES_DATA_SIST", m_isu.getDesCod("MESESANY", cod_mes, new Integer(codigoIdioma)));
				
				oInfoDemDatos  = ejbFachadaDem.consultarLocal (tipDoc,numDoc,letDoc,m_isu,m_iip.getModulo(),m_iip.getProceso());
            		            	
            	if (oInfoDemDatos!=null && oInfoDemDatos.getExiste())
                {
            		// bRetorno keeps the result of these checks, so false is returned here even if
            		// every later step succeeds.
            		bRetorno = oUtilesServidorDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor,
                            null, m_iip.getModulo(),m_iip.getProceso(), m_iip.getClave());
            		
            	    	boolean tienePrivilegios = true;
            	    	//Buscamos el estado de la demanda
            	    	String estadoDem = (String) oInfoDemDatos.get("CAM_DEM_EST_DEM");
            	    	// "T" and "O" are compared after trimming and ignoring case. The block
            	    	// below compares "O" exactly, so an exact "O" gets both ERDEM0081 and
            	    	// ERDEM0064.
            	    	if(estadoDem!=null && estadoDem.trim().equalsIgnoreCase("T")){
            	    		//Si la demanda está caducada se retorna el error 316
            	    		oInfoError.addError ("ERDEM0316");
            	    	}//if(estadoDem!=null && estadoDem.trim().equalsIgnoreCase("T")
            	    	else if(estadoDem!=null && estadoDem.trim().equalsIgnoreCase("O")){
            	    		//Si la demanda es candidata se retorna el error 081
            	    		oInfoError.addError ("ERDEM0081");
            	    	}//else if(estadoDem!=null && estadoDem.trim().equalsIgnoreCase("O")
            	    	
	            	    //Comprobamos si se han producido los errores
            	    	if (!bRetorno && oInfoError!=null && 
            	    			(oInfoError.contieneError("ERADM0291")||oInfoError.contieneError("ERDEM0367")))
            	    		tienePrivilegios = false;
            	    	
            	    	//Error de usuario sin privelgios de acceso a la demanda
            		if (tienePrivilegios){
            			// tienePrivilegios only chooses which message is logged. It adds no error
            			// and stops nothing.
            			myLog.warn("El gestor tiene privilegios para acceder a la demanda");
            		}//fin if comprobacion privilegios	
            		else
            		{
            			myLog.warn("El gestor no tiene privilegios para acceder a la demanda"); 
            		}
            	}//fin if(oInfoDemDatos!=null)
	            	
            	if (oInfoDemDatos!=null && (oInfoDemDatos==null || oInfoDemDatos.getExiste())) 
            	{
            		if (oInfoDemDatos.get("CAM_DEM_EST_DEM")!=null&&oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")) 
	                {
	                    // Demanda Cancelada
	                    myLog.warn ("Demanda cancelada");
	                    oInfoError.addError ("ERDEM0078");
	                }
	                else if(oInfoDemDatos.get("CAM_DEM_EST_DEM")!=null&&oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("O"))
	                {
	                    // Demanda Candidata
	                    myLog.warn ("Demanda candidata");
	                    oInfoError.addError ("ERDEM0064");
	                }
	                // Se han producido errores al cargar la Demanda
	            	else if (!oInfoDemDatos.getErrores().isEmpty()) {
	                    List aErrores = oInfoDemDatos.getErrores();
	                    for (int i=0; i<aErrores.size (); i++) {
	                        if ( ((String)aErrores.get (i)).equalsIgnoreCase ("NO_EXISTE") ) {
	                            // No existe demanda de este DNI/Solicitante
	                            oInfoError.addError ("ERDEM0081");
	                        }
	                    } //for (int i=0; i<aErrores.size (); i++)
	            	}
	            	else {
	            		if(myLog.isDebugEnabled()){
	            			myLog.debug("DEM consultado" + oInfoDemDatos);
	            		}
	            	}
            		
                 }//if(oInfoDemDatos!=null && (oInfoDemDatos==null || oInfoDemDatos.getExiste()))
                 else
                 {
                	 // Demanda Missing
                	 myLog.warn ("DEM No existe");
                	 oInfoError.addError ("ERDEM0081");
                 }
                 
            	//Busco el nombre del responsable de la EG
                if((oInfoError==null || oInfoError.isEmpty()))
                {
		            String idETG = m_isu.getIdEntidadGestora();
		            Entidades entidad = new Entidades(); 
		            infoEntidad = entidad.obtenerDireccionEG(idETG);
		            
		            //Municipio de la Entidad Gestora
		            munEG  =(String)infoEntidad.get("CAM_SEG_ETG_MUN_COD");
		            
		        	InterfaceTV oIntTV=m_iip.getInterfaceTV();
	              
		            // One lookup is made per column. Each result map is keyed by ETG_ID, so the
		            // value is taken with idETG as the key.
		            HashMap nomRespEG = (HashMap)oIntTV.getElementos("API_ENTI_GEST_RESP_INT",
		                    														 "ETG_ID", "EGR_NOM",
		                    														 "ETG_ID="+idETG, null);
		        	if(myLog.isDebugEnabled())
		    			myLog.debug("Nombre del responsable de la EG"+nomRespEG);
		        	
		            String sNomRespEG = (String)nomRespEG.get(idETG);
		            HashMap ape1RespEG = (HashMap)oIntTV.getElementos("API_ENTI_GEST_RESP_INT",
			            													 "ETG_ID", "EGR_APE_1",
			            													 "ETG_ID="+idETG, null);
		            if(myLog.isDebugEnabled())
		            {
		            	myLog.debug("Primer apellido del responsable de la EG"+ape1RespEG);
		            }
		            String sApe1RespEG = (String)ape1RespEG.get(idETG);
		            HashMap ape2RespEG = (HashMap)oIntTV.getElementos("API_ENTI_GEST_RESP_INT",
				            													"ETG_ID", "EGR_APE_2",
				            													"ETG_ID="+idETG, null);
		            if(myLog.isDebugEnabled())
		            {
		            	myLog.debug("Segundo apellido del responsable de la EG"+ape2RespEG);
		            }
		            String sApe2RespEG = (String)ape2RespEG.get(idETG);
		            if(myLog.isDebugEnabled())
		            {
		            	myLog.debug("Nombre y apellidos del responsable de la EG:"+sNomRespEG+" "+sApe1RespEG+" "+sApe2RespEG);
		            }
		            //Asigno el nombre y apellidos del responsable de la EG al HashMap infoEntidad
		            infoEntidad.put("CAM_SEG_EGR_NOM", sNomRespEG);
		            infoEntidad.put("CAM_SEG_EGR_APE_1", sApe1RespEG);
		            infoEntidad.put("CAM_SEG_EGR_APE_2", sApe2RespEG);    
                }
                
                
            }
            
            // All data is cleared, including the input map, so the map built below becomes the
            // only entry at index 0. This step runs even when errors were recorded, in which case
            // munEG and infoEntidad stay null.
            m_iip.getDatos().clear(); // Se limpia todo...
            HashMap hDatos = new HashMap();
                        
            hDatos.put("oInfoPfs", oInfoPfsDatos);
            hDatos.put("oInfoDem", oInfoDemDatos);
        	hDatos.put("municipioEG", munEG);
            hDatos.put("oInfoError", oInfoError);
            hDatos.put("infoEntidad", infoEntidad);
            
            
            // Destino informe
            hDatos.put("moduloDest","DEM");
            // prepararTransferenciaInforme, which runs right after this method, overwrites this
            // value and sets it to "" when there are errors.
            if (oInfoError!=null && !oInfoError.isEmpty())
            {
                hDatos.put("accionDest","deminfositulaboadmi");
            }
            else
            {
                hDatos.put("accionDest","deminfositulaboadmi");
            }
            
            //Se añaden los datosa a InfoProceso
            m_iip.addDatos(hDatos);
             
            if (myLog.isDebugEnabled()) {
                myLog.debug ("Fin de consultaInforme");
            }
        }
        catch( Exception e )
        {
        	// After an exception the data is not replaced, so getDatos(0) still holds the input
        	// map. The error map is stored in it so that prepararTransferenciaInforme takes its
        	// error branch.
        	oInfoError.addError("ERDEM0002");
        	myLog.error( e 
                    + "consultaInforme(). Excepción." 
                    + "\n m_iip.getDatos(0):"
                    + m_iip.getDatos(0));
        	((HashMap)m_iip.getDatos(0)).put("oInfoError", oInfoError);
        	bRetorno = false;
        }
        finally {
           // The facade is removed whether or not the query succeeded.
           if( ejbFachadaDem != null ) { ejbFachadaDem.remove (); }
        }
        
        return bRetorno;
    }
    
    /**
     * Procesa el informe con los datos obtenidos y los recibidos por parámetro (Acción ONE STROKE) 
     * @return InterfaceInfoProceso
     */
    private InterfaceInfoProceso procesarInformeOS() {
        try {
        
			Map datos = (HashMap) m_iip.getDatos(0);

            Map obj = new HashMap();
			InfoPfs oInfoPfs = new InfoPfs();
            oInfoPfs.put("CAM_PFS_TIP_DOC", datos.get("CAM_PFS_TIP_DOC"));
            oInfoPfs.put("CAM_PFS_NUM_DOC", datos.get("CAM_PFS_NUM_DOC"));
            oInfoPfs.put("CAM_PFS_LET_DOC", datos.get("CAM_PFS_LET_DOC"));
            obj.put("infoPfs",oInfoPfs);
			// The incoming InfoProceso is replaced, so messages already on it are dropped. Its
			// first data map is rebuilt with the "infoPfs" entry that consultaInforme reads. The
			// local datos still points at the old input map and is used again for the report name.
			m_iip = new net.obj.InfoProceso (m_iip.getModulo(),
                             	 		  	 m_iip.getProceso(),
                             	 		  	 m_iip.getAccion(),
                             	 		  	 m_iip.getClave(),
                             	 		  	 m_isu);
			m_iip.addDatos(obj);

			// Llamada a consultar informe
            procesarInforme();
            // Any error, informative or warning message left by the query stops here, before the
            // community check and report generation.
            if ((m_iip.getMapaMsgErrores().size() > 0) || (m_iip.getMapaMsgInformativos().size() > 0)
            		|| (m_iip.getMapaMsgAdvertencias().size() > 0)) { 
                return m_iip;
            }
            
            // consultaInforme has by now cleared the data and stored its own result map at index
            // 0, so the keys here are oInfoDem, oInfoPfs and infoEntidad, not the input fields.
            InfoDem oInfoDem = (InfoDem) ((HashMap) m_iip.getDatos(0)).get("oInfoDem");
            //Se comprueba que la demanda pertenezca a la comunidad 
            if (!(UtilesDem.esDemandaInscritaEnCA(oInfoDem,m_isu))) {
				m_iip.getMapaMsgErrores ().addError ("ERDEM0077");
				return m_iip;   
            }
           
            
            //Datos y parámetros del informe
            HashMap mDatos = new HashMap();
            HashMap mParametros = new HashMap();     
            
            HashMap hDatosConsulta = (HashMap) m_iip.getDatos(0);
            oInfoDem = (InfoDem) hDatosConsulta.get("oInfoDem");
            oInfoPfs = (InfoPfs) hDatosConsulta.get("oInfoPfs");
            HashMap oInfoEntidad = (HashMap) hDatosConsulta.get("infoEntidad");
            
            UtilesPfs.setDatosPers(oInfoDem,oInfoPfs,true,oInfoEntidad,mDatos,
                                   mParametros,new Fecha().getFechaCorta()); 
            
            ArrayList listaErrores = new ArrayList();
            ArrayList listaDatos = new ArrayList();
            listaDatos.add(mDatos);
            ArrayList listaParametros = new ArrayList();
            listaParametros.add(mParametros);
        
            InfoProceso ip = new InfoProceso(null);
            // The generator input is a list of eleven entries built by index, so each value must
            // keep its slot: 0 parameters, 1 data, 2 report name, 7 language code.
            ArrayList objal = new ArrayList();
            objal.add(0, listaParametros);
            objal.add(1, listaDatos);           
            objal.add(2, "demanda/CertifSitLabSitAdmAct");      
            objal.add(3, null);      
            objal.add(4, Boolean.valueOf(false));
            objal.add(5, Boolean.valueOf(false));
            objal.add(6, new ArrayList());
            objal.add(7, (String) oInfoPfs.get("CAM_PFS_IDI_COM"));
            objal.add(8, Boolean.valueOf(false));
            objal.add(9, null);
            objal.add(10, null);
            ip.addDatos(objal);

            GeneradorInformes geninf = FactoriaInformes.getGeneradorInformes();  
            InfoProceso resultInforme;
            try {
                resultInforme = geninf.generaInformes(ip,((SesionUsuario)m_isu));
            } finally {
			// The generator is removed right after use, before its result is checked.
			geninf.remove ();
            }
            // A null result and a result carrying errors both end up as the same code, ERADM0291.
            if (resultInforme == null) {
                listaErrores.add("ERADM0291");
            } else if (resultInforme.getMapaMsgErrores() != null 
                    && !resultInforme.getMapaMsgErrores().isEmpty()) {
                listaErrores.add("ERADM0291");
            } else {
    			// The result is nested three levels deep: data 0 is a list whose entry 0 is the
    			// list of AlmacenInforme, and only the first report is used. For a name "X",
    			// number 12345678 and letter Z, the name becomes "X_12345678Z".
    			List resultInformeDatos = resultInforme.getDatos();
	    		List listaDatosRetorno = (List) resultInformeDatos.get(0);
		    	List listaInformes = (List) listaDatosRetorno.get(0);
			    JasperPrint jp = ((AlmacenInforme) listaInformes.get(0)).getInforme();
                // Se añade al nombre del informe el número y la letra del documento
                jp.setName(jp.getName()+"_"+datos.get("CAM_PFS_NUM_DOC")+
                		   datos.get("CAM_PFS_LET_DOC"));
			    hDatosConsulta.put("informe", jp);                   
            }
            m_iip.getDatos().clear(); // Se limpia todo...
            m_iip.addDatos(hDatosConsulta);
            // An empty list is passed when the report was generated.
            m_iip.getMapaMsgErrores().addError(listaErrores);
        }        
        catch (Exception e) {
    		myLog.error( e + "procesarInformeOS(). Excepción." 
                    + "\n m_iip.getDatos():" +  m_iip.getDatos());
    		m_iip.getMapaMsgErrores().addError("ERDEM0002");
		}
        return (m_iip);
    }



     /**
     * Prepara los datos necesarios para la trasferencia del informe. <br/>
     * Los datos establecidos son:<br/>
     * <ul>
     *  <li>moduloDest</li>
     *  <li>accionDest</li>
     * </ul>
     * @return boolean false si hay errores
     */
    private boolean prepararTransferenciaInforme()
    {
        String accionDest;
        String moduloDest;
        boolean bRetorno = true;
        try
        { 
            HashMap hDatos = (HashMap)m_iip.getDatos(0);
        	InfoError oInfoError = (InfoError)hDatos.get("oInfoError");
            
            // Destino informe
            moduloDest = "DEM";     
            hDatos.put("moduloDest",moduloDest);
            
            if (oInfoError!=null && !oInfoError.isEmpty())
            {
                // An empty destination action tells the caller that no report can be shown, and
                // the method returns false.
                accionDest = "";
                bRetorno = false;
                hDatos.put("accionDest",accionDest);
            }
            else
            {
                accionDest = "deminfositulaboadmi";
                hDatos.put("accionDest",accionDest);
            }
            
            if(myLog.isDebugEnabled()){
    			myLog.debug("moduloDest"+hDatos.get("moduloDest"));
    			myLog.debug("accionDest"+hDatos.get("accionDest"));	
    		}
        }
        catch( Exception e )
        {
        	// Defaults are written even on failure. If getDatos(0) itself fails, this block throws
        	// again, and procesarInforme catches it.
        	HashMap hDatos = (HashMap)m_iip.getDatos(0);
        	myLog.error( e 
                    + "prepararTransferenciaInforme(). Excepción." 
                    + "\n hDatos:"
                    + hDatos);
            moduloDest = "DEM";     
            hDatos.put("moduloDest",moduloDest);
            accionDest = "deminfositulaboadmi";
            hDatos.put("accionDest",accionDest);
            bRetorno = false;
        }
        return bRetorno;
    }    
}

/*
 * Handles the screen actions that add demand records to a centre pool ("bolsa de centro"), remove
 * them from it, list the pools a user may work with, and list the demandantes returned by a saved
 * parametrised search. realizaAccion picks one action from the process key of the shared
 * InterfaceInfoProceso m_iip. Each action reads its input map from m_iip.getDatos(0), checks each
 * person and demand in turn, and then replaces m_iip's data with a single map holding
 * aListaInfoPfs, aListaInfoDem and CAM_DEM_GES_EBC. Inclusion first checks that the pool is in
 * force and linked to an entity. It then filters each demand through cumpleCondicionesBC, which
 * uses obtenerValoresVigentes to keep only the pool rules in force, and records billing through
 * registrarFacturacion. Problems are reported through m_iip's message maps instead of being
 * thrown, and the demand facade is released in each finally block.
 */
package net.zalritra.dem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import local.datos.Entidades;
import local.seguridad.InterfaceSesionUsuario;

import net.interfaces.InterfaceAcciones;
import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.obj.InfoBusqParam;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoMantBC;
import net.obj.InfoMantRegFact;
import net.obj.InfoPfs;
import net.obj.InfoProceso;
import net.zalritra.adm.accesoDatos.mantBC.SiBC;
import net.zalritra.adm.accesoDatos.mantRegFact.SiRegFact;
import net.zalritra.buscparam.accesoDatos.BusquedasParametrizadas;
import net.zalritra.comunes.UtilesServidorReglas;
import net.zalritra.reglas.dem.UtilesServidorDem;
import net.zalritra.reglas.dem.UtilesServidorDemAgenda;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.dem.UtilesDem;

import org.apache.log4j.Logger;

/**
 * Gestion de Bolsas de Centro de la Demanda.
 *
 */
public class SrvGestionBolsasCentro implements InterfaceAcciones {
    
    /**
     * Logger named after the runtime class of this object.
     */
    Logger myLog = Logger.getLogger(this.getClass());
    /**
     * Shared process object that supplies the action key, the input data and the message maps;
     * every action rewrites its data and returns this same object.
     */
    InterfaceInfoProceso m_iip;
    /**
     * User session that supplies the managing entity id, the user id, the login and configuration
     * values such as FAC_DEM.
     */
    InterfaceSesionUsuario m_isu;
    /**
     * Table-value lookup taken from m_iip once, in the constructor; procesarIncluir reads this
     * field, while other methods fetch the lookup again from m_iip.
     */
    InterfaceTV interTV=null;
    SessionContext m_sc;
    
/**
 * Constructor
 *
 * @param _iip Informacion de proceso
 * @param _isu Sesion de usuario
 * @param _sc SessionContext
 */    
    public SrvGestionBolsasCentro(InterfaceInfoProceso _iip, InterfaceSesionUsuario _isu, SessionContext _sc) {
        this.m_iip = _iip;
        this.m_isu = _isu;
        this.m_sc = _sc;
        // Read once here, so this field keeps whatever lookup m_iip held at construction time.
        this.interTV = m_iip.getInterfaceTV();
    }

/**
 * Realiza la accion solicitada de Gestion de Bolsas de Centro.
 *
 * @return m_iip
 */    
    public InterfaceInfoProceso realizaAccion() {
        // Stays null when the key matches no branch, so an unknown action returns null and records
        // no message.
        InterfaceInfoProceso sInfoProc = null;
        try{

            // A null key makes the first equals call throw, which ends in the catch below.
            String accion = m_iip.getClave();
            
        	if (accion.equals("CONSULTA")) {
            	sInfoProc = procesarConsulta();
            }else if (accion.equals("GESTION_BOLSAS_CENTRO")) {
            	sInfoProc = procesarIncluir();
            }else if (accion.equals("EXCLUIR_DEMANDA")) {
                sInfoProc = procesarExcluir();
            }else if (accion.equals("CONSULTA_BUSQPARAM")){
            	sInfoProc =procesaConsultaDmdBP();
            }
            
        }catch (Exception e){        	
            // Reached for failures thrown out of a branch or by the key comparison; ERDEM0002 is
            // recorded but the method still returns null, not m_iip.
            myLog.error("realizaAccion(). Excepción.\n m_iip.getClave():"+m_iip.getClave());
            m_iip.getMapaMsgErrores().addError("ERDEM0002");//ERROR DE APLICACION
        }
        
        return sInfoProc;
    }
    
/**
 * Implementa la acción Consulta.
 *
 * @return m_iip
 */       
    private InterfaceInfoProceso procesarConsulta(){

        if( myLog.isDebugEnabled()){myLog.debug("Entrada en procesarConsulta de Gestion de Bolsas de Centro");}
        try{
        	if( myLog.isDebugEnabled()){myLog.debug("Entrada en procesarConsulta de Gestion de Bolsas de Centro");}
        	// Entidades resolves the centre type of the user's entity and, for other types, the
        	// pools of its hierarchy.
        	Entidades entidad= new Entidades();
        	Map hBC = new HashMap();
        	InterfaceTV oTV = m_iip.getInterfaceTV();
        	
            String idEGUsuario = m_isu.getIdEntidadGestora();
            // Type code of the user's managing entity; the branch below compares it with the
            // literal "00".
            String tipoEG = entidad.obtenerTipoCentroEG(idEGUsuario);
            //Si es OSE DTCE obtengo todos los Centros de Bolsa de Centro
            if(tipoEG.equals("00")){
            	// For type "00", every pool in the BOLSCENT table is offered, keyed by
            	// CAM_DEM_COD_EBC.
            	hBC = oTV.getElementos("BOLSCENT", "CAM_DEM_COD_EBC");
            }else{//Si no es OSE tengo solo los Centros de Bolsa de Centro de mis descendientes
            	// Any other type gets only the pools found through its hierarchy, with the fixed
            	// level argument "2".
            	hBC = entidad.getBCentroJerarquia(idEGUsuario, "2", m_isu);
            }
            
        	// Clearing first leaves the result map as the only entry, at index 0, where the screen
        	// reads it.
        	m_iip.getDatos().clear();
        	HashMap hDatos = new HashMap();       	
            hDatos.put("hBC", hBC);
            if( myLog.isDebugEnabled()){myLog.debug("hBC-->"+hBC);}

            m_iip.addDatos(hDatos);
            
        }catch (Exception e){        	
            // On exception an empty map is appended, and ERDEM0002 is added.
            myLog.error("procesarConsulta(). Excepción.\n m_iip.getDatos(0):"+m_iip.getDatos(0));
            m_iip.getMapaMsgErrores().addError("ERDEM0002");//ERROR DE APLICACION
            // If the failure happened before the clear, the input map stays at index 0 and this
            // empty map follows it.
            m_iip.addDatos(new HashMap());
        }
        
        return m_iip;
    }
    
 
    /**
     * Adds the pool to each selected demand. The pool must appear in BOLCVIGE and must have an
     * associated entity whose end date has not passed. Each person then goes through checks on the
     * person record, the demand record, privileges, state, situation, tutor centre, existing
     * membership, pool rules and the six-entry limit. Demands that pass get a new pool entry and a
     * billing record. The whole list, error-marked entries included, goes to
     * modificarBolsasCentro.
     */
    private InterfaceInfoProceso procesarIncluir()  throws Exception{
    	
    	if(myLog.isDebugEnabled()) {myLog.debug("Entrada en procesarIncluir de Gestion de Bolsas de Centro");}
    	
        HashMap hDatosPantalla = new HashMap();
        
        EJBFachadaPersonaFisica ejbFachadaPfs= null;
        EJBFachadaDemanda ejbFachadaDem= null;
        
        // Reused for every demand in the loop to ask whether the demand already belongs to the
        // pool.
        UtilesServidorDem oUtilesServidorDem =  new UtilesServidorDem();
        // Gates the pool work after the validity check; later in the loop it is overwritten with
        // each demand's comprobacionesErrores result.
        boolean bRetorno=true;

        try{

        	if( myLog.isDebugEnabled()){myLog.debug("Entrada en procesarConsulta de Gestion de Bolsas de Centro");}
        	new Entidades();

        	if( myLog.isDebugEnabled()){myLog.debug("Creo entidad");}
        	
            // The input map is expected to carry infoDem, codigoEBC and, depending on the
            // selection mode, idBusPar or aListaIdDem.
            hDatosPantalla = (HashMap)m_iip.getDatos(0);
            if( myLog.isDebugEnabled()){myLog.debug("Datos: -->"+hDatosPantalla);}	
        	InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
        	if( myLog.isDebugEnabled()){myLog.debug("Datos Demanda: -->"+oInfoDemPantalla);}        	
        	
        	// The early returns below publish these as they stand, so the screen then gets an
        	// empty person list and a null demand list.
        	ArrayList aListaInfoPfs = new ArrayList();
        	ArrayList aListaInfoDem = null;
        	
        	// External pool code chosen on screen; when it is null, every step is skipped and
        	// m_iip comes back with its input data and no message.
        	String codigoEGBC = (String)hDatosPantalla.get("codigoEBC");
        	if( myLog.isDebugEnabled()){myLog.debug("codigoEGBC -------->"+codigoEGBC);}
        	
        	if (codigoEGBC != null) {
                // Mirar que no esté Caducada
                Map codBCVig = m_iip.getInterfaceTV().getElementos("BOLCVIGE", null);
                
                // The code must be a key of the BOLCVIGE table, fetched with no filter; otherwise
                // ERDEM0396 is recorded and the rest is skipped.
                if(!codBCVig.containsKey(codigoEGBC)){
                    m_iip.getMapaMsgErrores().addError("ERDEM0396");//GES. BOLSAD DE TRABAJO CADUCADA
                    bRetorno=false;
                }
                
                //Miramos que esté asociada a una entidad
                if(bRetorno) {
			
					// Pool access object used to read the full pool definition, including its
					// entity link and rule lists.
					SiBC siBC = new SiBC();
                    
                    // Translates the external code into the internal pool id; that internal id is
                    // what gets stored in demands and linked to searches.
                    String idBC = m_iip.getInterfaceTV().getElemento("BOCEIDEN", codigoEGBC, null);
                    
                    // Leer informacion de la BC y ver que esté asociada a algun EG
                    InfoProceso ipBC = new InfoProceso("DEM", "GESTION_BOLSAS_CENTRO", "","GESTION_BOLSAS_CENTRO", m_isu);
                    // The pool read uses its own InfoProceso, so m_iip's data and messages stay
                    // untouched; the key goes in under CAM_ADM_TBC_COD_INT_BC inside an
                    // "oInfoMantBC" map.
                    InfoMantBC infoMantBCAux= new InfoMantBC();
                    infoMantBCAux.put("CAM_ADM_TBC_COD_INT_BC", idBC);
                    HashMap datosBC= new HashMap();
                    datosBC.put("oInfoMantBC", infoMantBCAux);
                    ipBC.addDatos(datosBC);
                    
                  //Consultamos la BC
        			InfoMantBC infoMantBC = siBC.modifConsultaBC(ipBC,m_isu,null);
        			
        			if(myLog.isDebugEnabled()) {myLog.debug("FF: Datos de la BC 2"+infoMantBC);}
        			
        			// A pool with no associated entity code stops the whole batch with ERDEM0407
        			// and the usual empty result map.
        			if(infoMantBC.get("CAM_ADM_BC_ASOC_COD_EG")==null) {
        				myLog.debug("LA BC NO TIENE EG ASOCIADA");
        				m_iip.getMapaMsgErrores().addError("ERDEM0407");
        				// Same clear-and-publish result as every early return: the current
        				// CAM_DEM_GES_EBC, the empty person list and the null demand list.
        				m_iip.getDatos().clear();
        	        	HashMap hDatos = new HashMap();
        	        	hDatos.put("CAM_DEM_GES_EBC",oInfoDemPantalla.get("CAM_DEM_GES_EBC"));  
        	        	hDatos.put("aListaInfoPfs",aListaInfoPfs);
        	        	hDatos.put("aListaInfoDem",aListaInfoDem);
        	        	m_iip.addDatos(hDatos);
                		return m_iip;
        			}else {
        				// Fresh Fecha used as the reference date for the end of the pool-entity
        				// link.
        				Fecha sistema = new Fecha();
        				myLog.debug(sistema.toString());
        				if(infoMantBC.get("CAM_ADM_BC_ASOC_FEC_FIN")!=null) {
        					Fecha fec_fin = new Fecha((String)infoMantBC.get("CAM_ADM_BC_ASOC_FEC_FIN"));
        					myLog.debug(new Fecha((String)infoMantBC.get("CAM_ADM_BC_ASOC_FEC_FIN")).toString());
        					// A missing or esNulo end date counts as open-ended; a comparison
        					// result of -1 is treated as an expired link and stops the batch with
        					// ERDEM0408.
        					if(!fec_fin.esNulo() && fec_fin.comparaFechas(sistema, false)==-1) {
        						myLog.debug("RELACION ENTRE BC Y EG NO VIGENTE");
                				m_iip.getMapaMsgErrores().addError("ERDEM0408");
                				m_iip.getDatos().clear();
                	        	HashMap hDatos = new HashMap();
                	        	hDatos.put("CAM_DEM_GES_EBC",oInfoDemPantalla.get("CAM_DEM_GES_EBC"));  
                	        	hDatos.put("aListaInfoPfs",aListaInfoPfs);
                	        	hDatos.put("aListaInfoDem",aListaInfoDem);
                	        	m_iip.addDatos(hDatos);
                        		return m_iip;
        					}
        				}
        			}

                    // List of maps, each holding one person code under CAM_PFS_COD; both selection
                    // modes produce this shape.
                    ArrayList aListaIdDem = new ArrayList();
                    
                    // Saved search id; it may be null in the explicit-list mode, and then no
                    // demandantes are linked at the end.
                    String idBusPar	=(String) hDatosPantalla.get("idBusPar");
                    BusquedasParametrizadas fachadaBusq = new BusquedasParametrizadas();                		
                    
                    // CAM_DEM_SEL_COD must be present; "S" takes the people from the saved search,
                    // and any other value takes the explicit list sent by the screen.
                    if(oInfoDemPantalla.get("CAM_DEM_SEL_COD").equals("S")){
                        
                        //  Si la selección es S, realizar la búsqueda parametrizada y sacar la lista de personas
                        InfoBusqParam oInfoBusqParam = fachadaBusq.getRecercaParam(idBusPar, m_isu);
                        String idOperacion= (String)oInfoBusqParam.get("BPV_OPE_ID");
                        List lResBusqParam = oInfoBusqParam.getResultadosBusquedasParam();
                                           
                        // When the search has no result list at all, aListaIdDem stays empty, no
                        // ERDEM0263 is raised and the flow continues with an empty batch.
                        if(lResBusqParam != null){//Los resultados de la búsqueda
                            Map mpPercods= null;
                            // Each result row's PER_COD is wrapped in its own map; duplicate codes
                            // are kept as separate entries.
                            for(Iterator it=lResBusqParam.iterator(); it.hasNext();) {
                                Map mpResBP= (Map)it.next();
                                //Obtenemos un código de demandante de la lista de resultados
                                String per_cod= (String) mpResBP.get("PER_COD");
                                mpPercods= new HashMap();    
                                //Lo metemos como un elemento dentro de la lista de demandantes a procesar.
                                mpPercods.put("CAM_PFS_COD", per_cod);
                                aListaIdDem.add(mpPercods);
                            }
                            // A result list with rows but no codes collected cannot reach here
                            // empty, so this covers a search that returned zero rows.
                            if(aListaIdDem.isEmpty()){
                                m_iip.getMapaMsgErrores().addError("ERDEM0263");
                                m_iip.getDatos().clear();
	                        	HashMap hDatos = new HashMap();
	                        	hDatos.put("CAM_DEM_GES_EBC",oInfoDemPantalla.get("CAM_DEM_GES_EBC"));  
	                        	hDatos.put("aListaInfoPfs",aListaInfoPfs);
	                        	hDatos.put("aListaInfoDem",aListaInfoDem);
	                        	m_iip.addDatos(hDatos);
	                        	
                        		return m_iip;
                            }
                            
                            //Se genera la vinculación para la búsqueda:
                            String estado= (String)oInfoBusqParam.get("DBP_EST_CON");
                            // Search state "02" creates a link of type "05" to the pool, "03"
                            // updates the existing link, and any other state leaves the link as it
                            // is; a null state throws and ends in the catch.
                            if(estado.equals("02")){
                                fachadaBusq.vincularBusquedaParametrizada(idBusPar,"05",idBC, m_isu);
                            }else if(estado.equals("03")){
                                String res= fachadaBusq.modificarVinculacion(idBusPar,"05",idBC, m_isu);
                                if(myLog.isDebugEnabled()){myLog.debug("res:"+res);}                  
                            }

                        }
                        
                    }else{      
                        //  Si la selección es N, obtener los datos de la lista de demandantes al completo (lista de Ids)
                        aListaIdDem= (ArrayList)hDatosPantalla.get("aListaIdDem");
                    
                    }

                    //CONSULTA DE DATOS PERSONALES
                    ConsultasPfs lConsultasPfs = new ConsultasPfs();
                    // Returns one InfoPfs per requested id; the loop below pairs them with
                    // aListaIdDem by position, so both lists must have the same size and order.
                    ArrayList aInfoPfs = lConsultasPfs.consultaPfsDiverses(m_iip,m_isu,aListaIdDem);
                    if( myLog.isDebugEnabled()){myLog.debug("aInfoPfs obtenido de consultaPfs_Diverses"+aInfoPfs);}
                    // Any message left by the person query aborts the whole batch, with ERDEM0002
                    // added to what is already there.
                    if(!m_iip.getMapaMsgErrores().isEmpty()){
                    	m_iip.getMapaMsgErrores().addError("ERDEM0002");//ERROR DE APLICACION
                    	m_iip.getDatos().clear();
                        HashMap hDatos = new HashMap();
                        hDatos.put("CAM_DEM_GES_EBC",oInfoDemPantalla.get("CAM_DEM_GES_EBC"));  
                        hDatos.put("aListaInfoPfs",aListaInfoPfs);
                        hDatos.put("aListaInfoDem",aListaInfoDem);
                        m_iip.addDatos(hDatos);
                    	return m_iip;	
                    }   
                    
                    // The facade is obtained only after the early returns, so the finally block
                    // releases it only when this point was reached.
                    ejbFachadaDem = FactoriaDemanda.getFachadaDemanda(); 
                    // Rebuilt so that every iteration adds exactly one entry, keeping index i
                    // aligned with aListaInfoPfs.
                    aListaInfoDem = new ArrayList();
                
                    //Comprobaciones
                  //Generar lista de CodPfs para vincular a una busqueda
                    List lPerCod = new ArrayList();
                    for (int i = 0; i < aListaIdDem.size(); i++) {
                        
                        // Positional pairing: the i-th person record belongs to the i-th requested
                        // id.
                        InfoPfs oInfoPfsDatos = (InfoPfs) aInfoPfs.get(i);
                        aListaInfoPfs.add(oInfoPfsDatos);

                        InfoDem oInfoDemDatos=null;
                        // Three outcomes: existing and accessible goes on to the demand lookup,
                        // inaccessible gets ERPFS0267, and accessible but non-existent gets
                        // ERPFS0048.
                        if (oInfoPfsDatos.getExiste() && oInfoPfsDatos.getAccesible()) {
                            // The demand is looked up by document type, number and letter taken
                            // from the person record.
                            oInfoDemDatos = ejbFachadaDem.consultarLocal((String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),(String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"),m_isu,m_iip.getModulo(),m_iip.getProceso());
                            // Added now so that index i exists; the set(i, ...) calls below
                            // replace this same slot.
                            aListaInfoDem.add(oInfoDemDatos);
                            
                            
                            if (oInfoDemDatos!=null) {
                                
                                if (myLog.isDebugEnabled()){myLog.debug("Existe Demanda?");}
                                // Per-demand error codes attached to the demand itself, not to
                                // m_iip.
                                ArrayList lErrores = new ArrayList();

                                UtilesServidorDem utilServDem= new UtilesServidorDem();
                                // oInfoError is m_iip's own error map, so clearing it drops the
                                // messages left by the previous demand before this demand's checks
                                // run.
                                InfoError oInfoError = m_iip.getMapaMsgErrores();
                                InfoError  oInfoAdvice = m_iip.getMapaMsgAdvertencias();
                                InfoError  oInfoInfor = m_iip.getMapaMsgInformativos();
                                m_iip.getMapaMsgErrores().clear();
                                // The boolean result is only logged; the privilege decision below
                                // reads the codes that the checks wrote into the error map.
                                bRetorno = utilServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, null,m_iip.getModulo(),m_iip.getProceso(), m_iip.getClave());
                                if (myLog.isDebugEnabled()){myLog.debug("bRetorno:"+bRetorno);}
                                boolean tienePrivilegios = true;
                                
                                // comprobacionesErrores writes into the message maps of m_iip
                                // itself, and the error map is cleared before each call. The
                                // privilege test reads that shared error map.
                                if (oInfoError!=null && (oInfoError.contieneError("ERADM0291")||oInfoError.contieneError("ERDEM0367"))){
                                	tienePrivilegios=false;
                                }
                                
                                
                                if (tienePrivilegios){
                                    if (myLog.isDebugEnabled()){myLog.debug("EXISTE DEMANDA?? ------> "+oInfoDemDatos.getExiste());}
                                    if (myLog.isDebugEnabled()){myLog.debug("UAG INSCRIPCION?? ------> "+oInfoDemDatos.get("CAM_DEM_UAG_INS"));}
                                    // The demand must exist and be inscribed according to
                                    // UtilesDem, which is given the table-value lookup from the
                                    // field.
                                    if (oInfoDemDatos.getExiste() && UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos,interTV)){
                                        
                                        //comprobar estado, no puede estar cancelada
                                        if (myLog.isDebugEnabled()){myLog.debug("Ver Estado != Cancelada");}
                                        // State "N" is rejected with ERDEM0078; a null state
                                        // throws and sends the whole batch to the catch.
                                        if (!oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")){  
                                             //Comprobar situacion
                                            if (myLog.isDebugEnabled()){myLog.debug("Ver Situacion Administrativa");}
                                             // Situation "B" is rejected with ERDEM0122.
                                             if (!oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT").equals("B") ){
                                                 if (myLog.isDebugEnabled()){myLog.debug("Vemos si es una Inclusion o no");}

                                                 // Lo que importa mirar es EGG != EBC
                                                 boolean eggNoIgualEgbc = true;
                                                 // Compares the demand's managing entity with the
                                                 // external pool code, not the internal id; a missing
                                                 // entity counts as different.
                                                 if((String)oInfoDemDatos.get("CAM_DEM_ENT_GES_GES")!=null){
                                                	eggNoIgualEgbc = !oInfoDemDatos.get("CAM_DEM_ENT_GES_GES").equals(codigoEGBC);
                                                 }
                                                 
                                                 // With DMD_ASI_CEN_TUT set to "S", only demands
                                                 // managed by the pool's own code go on; for example,
                                                 // entity "X" with pool code "Y" gets ERDEM0163. With
                                                 // any other setting, every demand goes on.
                                                 if(interTV.getValor("DMD_ASI_CEN_TUT").equals("S") && eggNoIgualEgbc){                                		      
                                                      myLog.warn("No se trabaja con Centros Tutores");
                                                      lErrores.add("ERDEM0163");//No se trabaja con Centros Tutores 
                                                      oInfoDemDatos.setErrores(lErrores);
                                                 }else{
                                                	 	if (myLog.isDebugEnabled()){myLog.debug("ANTES DE ENTRAR A PERTENECEBOLSACENTRO");}
	                                                    // Membership is checked by document data against the
	                                                    // internal pool id.
	                                                    boolean perteneceBC = oUtilesServidorDem.perteneceBolsaCentro ((String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"), (String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"),idBC,m_isu,m_iip.getModulo(),m_iip.getProceso());
	                                                    if (myLog.isDebugEnabled()){myLog.debug("DESPUES DE ENTRAR A PERTENECEBOLSACENTRO -- > " + perteneceBC);}
	                                                    if(!perteneceBC){
	                                                       // Comprobar los datos de la BC con los datos de la Demanda.
	                                                       boolean cumpleBC = cumpleCondicionesBC(infoMantBC, oInfoPfsDatos, oInfoDemDatos);
	                                                       if(cumpleBC){
		                                                       // The demand can hold at most six pool entries: with
		                                                       // five it gets a sixth, and with six it is rejected
		                                                       // with ERDEM0166.
		                                                       ArrayList aBolsasCentro = (ArrayList)oInfoDemDatos.getEntidadBolsaCentro();                                                           
		                                                       //Antes que nada habrá que comprobar que la lista de Entidades de Bolsa de Centro no
		                                                       //esté completa
		                                                       if(aBolsasCentro.size()<6){ 
		                                                           //Añadir la nueva Entidad de Bolsa de Centro
			                                                       HashMap entNueva = new HashMap();
			                                                       // New entries carry state "3" and the internal pool
			                                                       // id; exclusion marks entries with state "2".
			                                                       entNueva.put("CAM_ESTADO","3");
			                                                       entNueva.put("CAM_DEM_COD_EBC",idBC);
			                                                       
			                                                       aBolsasCentro.add(entNueva);
			                                                       // The list is set back so the demand object sent to
			                                                       // modificarBolsasCentro carries the new entry.
			                                                       oInfoDemDatos.setEntidadBolsaCentro(aBolsasCentro);
			                                                       String perCod = (String)oInfoPfsDatos.get("CAM_PFS_COD");
			                                                       // Only demands that actually received the entry are
			                                                       // later linked to the saved search.
			                                                       lPerCod.add(perCod);
			                                                       
			                                                       //Tratamiento de Facturacion
			                                                       registrarFacturacion(oInfoDemDatos,idBC,oInfoPfsDatos);
		                                                           
		                                                       }else{
		                                                           myLog.warn("La demanda tiene completas las Entidades de Bolsa de Centro");
		                                                           lErrores.add("ERDEM0166");// La demanda tiene completas las Entidades de Bolsa de Centro 
		                                                           oInfoDemDatos.setErrores(lErrores);
		                                                       }
	                                                       }else{
		                                                       myLog.warn("La demanda NO cumple con las condiciones necesarias ");
		                                                       lErrores.add("ERDEM0165");//La demanda NO cumple con las condiciones necesarias 
		                                                       oInfoDemDatos.setErrores(lErrores);
	                                                       }
	                                                       
	                                                    }else{//la demanda YA pertenece a la BC
	                                                       myLog.warn("La demanda YA pertenece a la Entida de Bolsa de Centro");
	                                                       lErrores.add("ERDEM0164");//La demanda YA pertenece a la Entida de Bolsa de Centro 
	                                                       oInfoDemDatos.setErrores(lErrores);
	                                                    }
                                                 }

                                             }else{ 
                                                 myLog.warn("Demanda NO Alta o Suspension");
                                                 lErrores.add("ERDEM0122");//DEMANDANTE NO ALTA O SUSPENSION
                                                 oInfoDemDatos.setErrores(lErrores);
                                             }
                                        }else{ 
                                            myLog.warn("Demanda Cancelada");
                                            lErrores.add("ERDEM0078");//DEMANDA CANCELADA
                                            oInfoDemDatos.setErrores(lErrores);
                                        }
                                    }else{//demanda no inscrita
                                        myLog.warn("Demanda No existe en CA");
                                        lErrores.add("ERDEM0077");//DEMANDA NO EXISTE EN CA
                                        oInfoDemDatos.setErrores(lErrores);
                                    }
                                }else{ //No hay privilegios
                                    myLog.warn("No tiene privilegios");
                                    if (oInfoError!=null &&oInfoError.contieneError("ERADM0291")){
                                        lErrores.add("ERADM0291");  
                                    	oInfoDemDatos.setErrores(lErrores);
                                    }else if (oInfoError!=null &&oInfoError.contieneError("ERDEM0367")){
                                        lErrores.add("ERDEM0367");  
                                    	oInfoDemDatos.setErrores(lErrores);
                                    }  
                                }
                                
                                // Writes the checked demand, with any attached errors, into its
                                // aligned slot.
                                aListaInfoDem.set(i,oInfoDemDatos);
                                
                            }else{
                                
                                // A person with no demand record gets a blank InfoDem carrying
                                // ERDEM0077 in the same slot.
                                oInfoDemDatos = new InfoDem();
                                ArrayList lErrores = new ArrayList();
                                lErrores.add("ERDEM0077");//  DEMANDA NO EXISTE EN CA
                                oInfoDemDatos.setErrores(lErrores);
                                aListaInfoDem.set(i,oInfoDemDatos);
                            }
                            
                        }else if (!oInfoPfsDatos.getAccesible()){
                           // The inaccessible case appends instead of setting, because nothing was
                           // added for this index earlier.
                           oInfoDemDatos = new InfoDem();
                           ArrayList lErrores = new ArrayList();
                           lErrores.add("ERPFS0267");//PFS.. NO VISIBLE  
                           oInfoDemDatos.setErrores(lErrores);
                           aListaInfoDem.add(oInfoDemDatos);

                        }else {
                            
                            oInfoDemDatos = new InfoDem();
                            ArrayList lErrores = new ArrayList();
                            lErrores.add("ERPFS0048");// NO EXISTE PFS EN EC 
                            oInfoDemDatos.setErrores(lErrores);
                            aListaInfoDem.add(oInfoDemDatos);
                        }
                    }//for
                    
                    //Vincular demandantes a la busqueda 
                    if(idBusPar!=null && !lPerCod.isEmpty()){
                        // Skipped when there is no search id or no demand was added, so no empty
                        // link call is made.
                        fachadaBusq.vincularDemandantes(idBusPar,lPerCod, m_isu);
                    }
                    
                    // Clearing the data and then the error map means only per-demand errors,
                    // stored inside each InfoDem, reach the screen.
                    m_iip.getDatos().clear();
                    
                 // Eliminar los mensajes de error que se hayan podido generar en las comprobaciones.
                	m_iip.getMapaMsgErrores().clear();
                	HashMap hDatos = new HashMap();
        			hDatos.put("CAM_DEM_GES_EBC",oInfoDemPantalla.get("CAM_DEM_GES_EBC"));        			

                	hDatos.put("aListaInfoPfs",aListaInfoPfs);
                	// The whole list, error entries included, goes to the facade, and its return
                	// value is what the screen receives.
                	hDatos.put("aListaInfoDem",ejbFachadaDem.modificarBolsasCentro(aListaInfoDem, m_isu));
                	m_iip.addDatos(hDatos);
                  
            }//if bRetorno  
        	}// if codigoEGBC != null
            
        }catch (Exception e){
            // On any exception an empty map is appended to the existing data, and ERDEM0002 is
            // added.
            myLog.error("procesarIncluir(). Excepción.\n m_iip.getDatos(0):"+m_iip.getDatos(0),e);
            m_iip.getMapaMsgErrores().addError("ERDEM0002");//ERROR DE APLICACION
            // The empty map is appended after whatever data remains; depending on where the
            // failure happened, that may be the input map or nothing.
            m_iip.addDatos(new HashMap());

        }finally{
            if(ejbFachadaPfs!= null)
                ejbFachadaPfs.remove();
            // Releases the demand facade on every exit path once it has been obtained.
            if(ejbFachadaDem!= null)
                ejbFachadaDem.remove();
        }
        
        return m_iip;
    }
    
    /**
     * realiza el tratamiento de la facturacion de la demandas al incluirlas en la Bolsa de Centro
     * almacen la informacion necesaria para facturar
     * @param oInfoDem infoDem de la demanda incluida.
     * 
     * @throws Exception
     */
    private InfoMantRegFact registrarFacturacion(InfoDem oInfoDem,String idBC,InfoPfs oInfoPfs) throws Exception{

    	new UtilesDem();

    	try{

    		// Reference date written as the action date of the billing record.
    		Fecha fechaSistema= new Fecha();
    		// Billing runs only when the session value FAC_DEM equals "S", ignoring case;
    		// otherwise the method returns null and writes nothing.
    		String sFacDem = m_isu.getValor("FAC_DEM");

    		if(myLog.isDebugEnabled()) myLog.debug("(GESTION BOLSA EMPLEO) Tratamiento de Facturacion");
			
    		if(myLog.isDebugEnabled()) myLog.debug("Objeto de Intercambio: "+oInfoDem);
			
    		if(sFacDem!=null && sFacDem.equalsIgnoreCase("S")){

	    		InfoMantRegFact oInfoMantRegFact = new InfoMantRegFact();
	    		SiRegFact siRegFact = new SiRegFact();

	        	//generamos el objeto InfoMantRegFact para almacenar los datos necesarios
	    		oInfoMantRegFact.put("ADM_AF_ACC_FAC","200");
	    		// The record stores the date, the user's entity, the user, the person code, and
	    		// the demand state as both the initial and the final state, because inclusion does
	    		// not change that state.
	    		oInfoMantRegFact.put("ADM_AF_FEC_ACC",fechaSistema.fechaAString());
	    		oInfoMantRegFact.put("ADM_AF_COD_ETG",m_isu.getIdEntidadGestora());
	    		oInfoMantRegFact.put("ADM_AF_COD_USU",m_isu.getIdUsuario());
	    		oInfoMantRegFact.put("ADM_AFD_IDE_DEM",oInfoPfs.get("CAM_PFS_COD"));
	    		oInfoMantRegFact.put("ADM_AFD_EST_INI_DEM",oInfoDem.get("CAM_DEM_EST_DEM"));
	    		oInfoMantRegFact.put("ADM_AFD_EST_FIN_DEM",oInfoDem.get("CAM_DEM_EST_DEM"));
	    		
				// This overload receives the session instead of the table-value lookup used in
				// procesarIncluir.
				boolean insCA = UtilesDem.esDemandaInscritaEnCA(oInfoDem,m_isu);  
	
				if(myLog.isDebugEnabled()) myLog.debug("Inscripcion CA: " + insCA);

				if(insCA) { //Si esta inscrita en CA no se factura
		    		// An inscribed demand is marked "N" in ADM_AFD_IND_DEM_OCA; any other demand
		    		// is marked "S".
		    		oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA","N");
				} else { //Si esta inscrito solo en OCA, si se factura
		    		oInfoMantRegFact.put("ADM_AFD_IND_DEM_OCA","S");
				}
    			
    			// Marks the record as a pool inclusion and stores the internal pool id.
    			oInfoMantRegFact.put("ADM_AFD_INC_BOL_PRO","S");
    			oInfoMantRegFact.put("ADM_AFD_ETG_BOL_PRO",idBC);
	            

	    		// Returns the stored record; a null return is handled below as a failed
	    		// registration.
	    		oInfoMantRegFact = siRegFact.altaRegDemFact(oInfoMantRegFact);
	            
	            if(myLog.isDebugEnabled()) myLog.debug("Informacion de Mantenimiento de Registro de Facturacion: "+oInfoMantRegFact);
	            
	            // Si el objeto es nulo devolvemos un error
	            if(oInfoMantRegFact==null){
	                // Formar mensaje y enviarlo a la agenda
	                List list = new ArrayList();
			        list.add(UtilesServidorReglas.getFechaSistemaAsString());
			        list.add(m_iip.getClave());
			        list.add(m_isu.getLogin());
								
	                // The notice goes to the informative map with the date, the action key and the
	                // login as parameters, and then an agenda message is sent for the person.
	                m_iip.getMapaMsgInformativos().addError("IRDEM0050", list);
	                enviarMensajeAgenda(oInfoPfs);
	                
	            }            
	            
	    		// A null is returned after the notice, so the caller sees the same outcome as when
	    		// billing is disabled.
	    		return oInfoMantRegFact;
	            
    		}else{
    			return null;
    		}

    	}catch(Exception e){
    		// Any failure produces the same informative notice and agenda message; an exception
    		// thrown by enviarMensajeAgenda here is not caught and reaches procesarIncluir's
    		// handler.
    		myLog.error("registrarFacturacion(InfoDem oInfoDem, String sCodigoEGBC, InfoPfs oInfoPfs). Excepción.\n oInfoDem:"+oInfoDem+"\n sCodigoEGBC:"+idBC+"\n oInfoPfs:"+oInfoPfs,e);
                // Formar mensaje y enviarlo a la agenda
                List list = new ArrayList();
		        list.add(UtilesServidorReglas.getFechaSistemaAsString());
		        list.add(m_iip.getClave());
		        list.add(m_isu.getLogin());									
                m_iip.getMapaMsgInformativos().addError("IRDEM0050", list);
                enviarMensajeAgenda(oInfoPfs);
                
                return null;
    	}

    }
    
    /**
     * Removes the pool from each listed demand by marking its matching entry with state "2", not
     * by deleting it. The pool is found by an exact match on the code stored in infoDem. Only the
     * explicit list mode processes anyone; with selection "S", an empty batch is queried and
     * published. The person, privilege, state and situation checks follow the same order as
     * inclusion, and the edited list goes to modificarBolsasCentro.
     */
    private InterfaceInfoProceso procesarExcluir()  throws Exception{
    	
    	if(myLog.isDebugEnabled()) {myLog.debug("Entrada en procesarExcluir de Gestion de Bolsas de Centro");}

        HashMap hDatosPantalla = new HashMap();
        
        EJBFachadaPersonaFisica ejbFachadaPfs= null;
        EJBFachadaDemanda ejbFachadaDem= null;
        
        try{

        	if( myLog.isDebugEnabled()){myLog.debug("Entrada en procesarConsulta de Gestion de Bolsas de Centro");}
        	new Entidades();
        	// Pool access object used for a criteria search rather than a read by internal id.
        	SiBC siBC = new SiBC();
        	if( myLog.isDebugEnabled()){myLog.debug("Creo entidad");}
        	
            hDatosPantalla = (HashMap)m_iip.getDatos(0);
            if( myLog.isDebugEnabled()){myLog.debug("Datos: -->"+hDatosPantalla);}	
        	InfoDem oInfoDemPantalla = (InfoDem) hDatosPantalla.get("infoDem");
        	if( myLog.isDebugEnabled()){myLog.debug("Datos Demanda: -->"+oInfoDemPantalla);}        	
        	
        	// Stays null if the batch aborts after the person query, so the screen then receives
        	// null lists.
        	ArrayList aListaInfoPfs = null;
        	ArrayList aListaInfoDem = null;
        	
        	// Here the pool code comes from infoDem's CAM_DEM_GES_EBC, whereas inclusion reads
        	// codigoEBC from the input map.
        	String codigoEGBC = (String)oInfoDemPantalla.get("CAM_DEM_GES_EBC");
        	
        	//Cogemos la Bolsa de Centro
        	HashMap infoMantBCAux = new HashMap();
        	// Search criteria: the pool code with operator "IGUAL", an exact match.
        	infoMantBCAux.put("CAM_ADM_CBC_COD_BC", codigoEGBC);
        	infoMantBCAux.put("CAM_ADM_CBC_COD_OPE", "IGUAL");
        	
	      //Consultamos la BC
            InfoProceso ipBC = new InfoProceso("DEM", "GESTION_BOLSAS_CENTRO", "","EXCLUIR_DEMANDA", m_isu);
            HashMap datosBC= new HashMap();
            datosBC.put("oInfoMantBC", infoMantBCAux);
            ipBC.addDatos(datosBC);
            // The result holds its rows under AGR_ADM_BC; only the first row is used, and an empty
            // list throws, ending in the catch.
            InfoMantBC infoMantBC = siBC.consultaBC(ipBC,m_isu);
            if(myLog.isDebugEnabled())myLog.debug("FF: Datos de la BC 1 "+infoMantBC);
            
            List aux = (List)infoMantBC.get("AGR_ADM_BC");
            HashMap bolsaCentro = (HashMap)aux.get(0);
            // Internal pool id, which is what demand entries store under CAM_DEM_COD_EBC.
            String idBC = (String)bolsaCentro.get("CAM_ADM_TBC_COD_INT_BC");
            
        	// A null code skips the processing, although the pool query above has already run with
        	// it.
        	if(codigoEGBC!= null){
                    ArrayList aListaIdDem = new ArrayList();
                    
                    // Only a selection other than "S" fills the list; with "S" it stays empty and
                    // no demand is changed.
                    if(!oInfoDemPantalla.get("CAM_DEM_SEL_COD").equals("S")){
                        //  Si la selección es N, obtener los datos de la lista de demandantes al completo (lista de Ids)
                        aListaIdDem= (ArrayList)hDatosPantalla.get("aListaIdDem");
                    
                    }
                
                //CONSULTA DE DATOS PERSONALES
            ConsultasPfs lConsultasPfs = new ConsultasPfs();
                // Batch person query; the loop indexes its result by position.
                aListaInfoPfs = lConsultasPfs.consultaPfsDiverses(m_iip,m_isu,aListaIdDem);
                if(myLog.isDebugEnabled()) myLog.debug("aListaInfoPfs consultado"+aListaInfoPfs);
                // Any message from the person query aborts the batch with ERDEM0002 and null lists
                // in the result.
                if(!m_iip.getMapaMsgErrores().isEmpty()){
                    m_iip.getMapaMsgErrores().addError("ERDEM0002");//ERROR DE APLICACION
                    m_iip.getDatos().clear();
                    HashMap hDatos = new HashMap();
                    hDatos.put("CAM_DEM_GES_EBC",oInfoDemPantalla.get("CAM_DEM_GES_EBC"));  
                    hDatos.put("aListaInfoPfs",aListaInfoPfs);
                    hDatos.put("aListaInfoDem",aListaInfoDem);
                    m_iip.addDatos(hDatos);
                    return m_iip;	
                }   
                
                ejbFachadaDem = FactoriaDemanda.getFachadaDemanda(); 
                aListaInfoDem = new ArrayList();
                
                //Comprobaciones
                for (int i=0; i<aListaIdDem.size();i++) {

                    if (myLog.isDebugEnabled()){myLog.debug("PFS consultado??????????????: "+i);}
                    // Each person is read again in full from its batch entry; this copy drives the
                    // checks, while aListaInfoPfs keeps the batch version for the screen.
                    InfoPfs oInfoPfsDatos = lConsultasPfs.consultaPfsCompDema(m_iip,m_isu,(InfoPfs) aListaInfoPfs.get(i));
                    if (myLog.isDebugEnabled()){myLog.debug("PFS consultado: ");}

                    InfoDem oInfoDemDatos=null;
                    if (oInfoPfsDatos.getExiste() && oInfoPfsDatos.getAccesible()) {
                        oInfoDemDatos = ejbFachadaDem.consultarLocal((String)oInfoPfsDatos.get("CAM_PFS_TIP_DOC"), (String)oInfoPfsDatos.get("CAM_PFS_NUM_DOC"),(String) oInfoPfsDatos.get("CAM_PFS_LET_DOC"),m_isu,m_iip.getModulo(),m_iip.getProceso());
                        // Added now so the later set(i, ...) replaces this slot, keeping positions
                        // aligned.
                        aListaInfoDem.add(oInfoDemDatos);
                        
                        
                        if (oInfoDemDatos!=null) {
                            
                            if (myLog.isDebugEnabled()){myLog.debug("Existe Demanda?");}
                            ArrayList lErrores = new ArrayList();

                            UtilesServidorDem utilServDem= new UtilesServidorDem();
                            InfoError oInfoError = m_iip.getMapaMsgErrores();
                            InfoError  oInfoAdvice = m_iip.getMapaMsgAdvertencias();
                            InfoError  oInfoInfor = m_iip.getMapaMsgInformativos();
                            // Clears the shared error map so the privilege test sees only this
                            // demand's check results.
                            m_iip.getMapaMsgErrores().clear();
                            boolean bRetorno = utilServDem.comprobacionesErrores(oInfoDemDatos, oInfoError, oInfoAdvice, oInfoInfor, null,m_iip.getModulo(),m_iip.getProceso(), m_iip.getClave());
                            if (myLog.isDebugEnabled()){myLog.debug("bRetorno:"+bRetorno);}

                            boolean tienePrivilegios = true;
                            
                            if (oInfoError!=null && (oInfoError.contieneError("ERADM0291")||oInfoError.contieneError("ERDEM0367"))){
                            	tienePrivilegios=false;
                            }
                            
                            if (tienePrivilegios){
                            	// Local lookup fetched fresh from m_iip; it hides the field of the
                            	// same name.
                            	InterfaceTV interTV = m_iip.getInterfaceTV();
                                if (myLog.isDebugEnabled()){myLog.debug("EXISTE DEMANDA?? ------> "+oInfoDemDatos.getExiste());}
                                if (myLog.isDebugEnabled()){myLog.debug("UAG INSCRIPCION?? ------> "+oInfoDemDatos.get("CAM_DEM_UAG_INS"));}
                                if (oInfoDemDatos.getExiste() && UtilesDem.esDemandaInscritaEnCA(oInfoDemDatos,interTV)){
                                    
                                    //comprobar estado, no puede estar cancelada
                                    if (myLog.isDebugEnabled()){myLog.debug("Ver Estado != Cancelada");}
                                    if (!oInfoDemDatos.get("CAM_DEM_EST_DEM").equals("N")){  
                                         //Comprobar situacion
                                        if (myLog.isDebugEnabled()){myLog.debug("Ver Situacion Administrativa");}
                                         if (!oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT").equals("B") ){
                                             if (myLog.isDebugEnabled()){myLog.debug("Vemos si es una Inclusion");}
                                             
                                             // Scans the demand's pool entries for one carrying
                                             // the internal id; an entry without a code throws and
                                             // sends the batch to the catch.
                                             ArrayList aBolsasCentro = (ArrayList)oInfoDemDatos.getEntidadBolsaCentro();
                                             boolean estaBC =false;
                                             for(int j=0;j<aBolsasCentro.size();j++) {
                                            	 if(!estaBC) {
                                            		 HashMap entidadBC = (HashMap)aBolsasCentro.get(j);
                                            		 if(entidadBC.get("CAM_DEM_COD_EBC").equals(idBC)) {
                                            			 estaBC = true;
                                            		 }
                                            	 }
                                             }
                                             if(estaBC) {
                                            	 // Rebuilds the list with the same map objects in the
                                            	 // same order; matching entries get state "2". For
                                            	 // example, [A, B] with B matching becomes [A, B with
                                            	 // CAM_ESTADO "2"].
                                            	 ArrayList nuevoBC = new ArrayList();
                                            	 HashMap entidadBC =null;
                                            	 for(int j=0;j<aBolsasCentro.size();j++) {
                                            		 entidadBC = (HashMap)aBolsasCentro.get(j);
                                                		if(entidadBC.get("CAM_DEM_COD_EBC").equals(idBC)) {
                                                			entidadBC.put("CAM_ESTADO", "2");
                                                			nuevoBC.add(entidadBC);
                                                		}else {
                                                			nuevoBC.add(entidadBC);
                                                		}
                                                 }
                            					 oInfoDemDatos.setEntidadBolsaCentro(nuevoBC);   
                                             }else {
		                                         myLog.warn("La demanda NO pertenece a la Entida de Bolsa de Centro");
		                                         // A demand without an entry for this pool gets
		                                         // ERDEM0167 and is left unchanged.
		                                         lErrores.add("ERDEM0167");//La demanda NO pertenece a la Entida de Bolsa de Centro
		                                         oInfoDemDatos.setErrores(lErrores);
                                             }
    
                                         }else{ 
                                             myLog.warn("Demanda NO Alta o Suspension");
                                             lErrores.add("ERDEM0122");//DEMANDANTE NO ALTA O SUSPENSION
                                             oInfoDemDatos.setErrores(lErrores);
                                         }
                                    }else{ 
                                        myLog.warn("Demanda Cancelada");
                                        lErrores.add("ERDEM0078");//DEMANDA CANCELADA
                                        oInfoDemDatos.setErrores(lErrores);
                                    }
                                }else{//demanda no inscrita
                                    myLog.warn("Demanda No existe en CA");
                                    lErrores.add("ERDEM0077");//DEMANDA NO EXISTE EN CA
                                    oInfoDemDatos.setErrores(lErrores);
                                }
                            }else{ //No hay privilegios
                                myLog.warn("No tiene privilegios");
                                if (oInfoError!=null &&oInfoError.contieneError("ERADM0291")){
                                    lErrores.add("ERADM0291");  
                                	oInfoDemDatos.setErrores(lErrores);
                                }else if (oInfoError!=null &&oInfoError.contieneError("ERDEM0367")){
                                    lErrores.add("ERDEM0367");  
                                	oInfoDemDatos.setErrores(lErrores);
                                }  
                            }
                            
                            // Writes the checked demand into its aligned slot.
                            aListaInfoDem.set(i,oInfoDemDatos);
                            
                        }else{
                            
                            oInfoDemDatos = new InfoDem();
                            ArrayList lErrores = new ArrayList();
                            lErrores.add("ERDEM0077");//  DEMANDA NO EXISTE EN CA
                            oInfoDemDatos.setErrores(lErrores);
                            aListaInfoDem.set(i,oInfoDemDatos);
                        }
                        
                    }else if (!oInfoPfsDatos.getAccesible()){
                       // Appended because nothing was added for this index in this branch.
                       oInfoDemDatos = new InfoDem();
                       ArrayList lErrores = new ArrayList();
                       lErrores.add("ERPFS0267");//PFS.. NO VISIBLE  
                       oInfoDemDatos.setErrores(lErrores);
                       aListaInfoDem.add(oInfoDemDatos);
                    }else {
                        
                        oInfoDemDatos = new InfoDem();
                        ArrayList lErrores = new ArrayList();
                        lErrores.add("ERPFS0048");// NO EXISTE PFS EN EC 
                        oInfoDemDatos.setErrores(lErrores);
                        aListaInfoDem.add(oInfoDemDatos);
                    }

                }//for
                // As in inclusion, the error map is cleared so only the errors stored per demand
                // reach the screen.
                m_iip.getDatos().clear();
                // Eliminar los mensajes de error que se hayan podido generar en las comprobaciones.
            	m_iip.getMapaMsgErrores().clear();
            	HashMap hDatos = new HashMap();
				hDatos.put("CAM_DEM_GES_EBC",oInfoDemPantalla.get("CAM_DEM_GES_EBC"));        			

    			
            	hDatos.put("aListaInfoPfs",aListaInfoPfs);
            	// The facade's return value, not the local list, is what the screen receives.
            	hDatos.put("aListaInfoDem",ejbFachadaDem.modificarBolsasCentro(aListaInfoDem, m_isu));
            	m_iip.addDatos(hDatos);
        	}
        }catch (Exception e){
            // On failure an empty map is appended after whatever data remains, and ERDEM0002 is
            // recorded.
            myLog.error("procesarExcluir(). Excepción.\n m_iip.getDatos(0):"+m_iip.getDatos(0)+e);
            m_iip.getMapaMsgErrores().addError("ERDEM0002");//ERROR DE APLICACION
            m_iip.addDatos(new HashMap());

        }finally{
            if(ejbFachadaPfs!= null)
                ejbFachadaPfs.remove();
            if(ejbFachadaDem!= null)
                ejbFachadaDem.remove();
        }

        return m_iip;
    }
    
    /**
     * Tests the pool rules in a fixed order and returns false at the first that fails. Most rule
     * lists apply only while they have entries in force; an empty list means no restriction. For
     * disabilities and groups, however, a demand with none declared fails whenever the pool lists
     * any. Any exception yields false and appends an empty map to m_iip's data, which
     * procesarIncluir's final clear later discards.
     */
    private boolean cumpleCondicionesBC(InfoMantBC infoMantBC, InfoPfs oInfoPfsDatos, InfoDem oInfoDemDatos) {
    	boolean valido = true;
    	try {
    		// Reused for each rule list, always holding only the values in force today.
    		ArrayList lConsulta = new ArrayList();
    		
    		//CONDICION 1 PAIS DE RESIDENCIA ESPAÑA
    		if(!oInfoPfsDatos.get("CAM_PFS_PAI_RES").equals("724")){
    			// The residence country must equal the fixed code "724"; a null country throws and
    			// the catch returns false.
    			return false;
    		}
    		
    		// Separate flag for the three territorial checks; an empty rule list leaves the
    		// previous value in place.
    		boolean validob = true;
    		
    		//CONDICION 2 POLITICA DE MUNICIPIOS VIGENTES
    		lConsulta = obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_TERR"),"CAM_SBC_COD_TAB_MUN","CAM_SBC_TERR_TAB_FEC_INI","CAM_SBC_TERR_TAB_FEC_FIN");
    		if(myLog.isDebugEnabled())myLog.debug("LISTADO Municipios --> " + lConsulta);  		
    		if(lConsulta != null && lConsulta.size() > 0) {
    			validob = lConsulta.contains(oInfoPfsDatos.get("CAM_PFS_MUN_RES"));
    		}
    		
    		if(!validob) {
    			myLog.warn("No cumple Municipio");
    			return false;
    		}
    		
//    		CONDICION 3 POLITICA DE PROVINCIAS VIGENTES 		
    		lConsulta = obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_TERR"),"CAM_SBC_COD_TAB_PRV","CAM_SBC_TERR_TAB_FEC_INI","CAM_SBC_TERR_TAB_FEC_FIN");
    		if(myLog.isDebugEnabled())myLog.debug("LISTADO Provincia --> " + lConsulta);   		
    		if(lConsulta != null && lConsulta.size() > 0) {
    			// The province check uses the same territorial rows as the municipality check,
    			// with a different code key.
    			validob = lConsulta.contains(oInfoPfsDatos.get("CAM_PFS_PRO_RES"));  			
    		}
    		
    		if(!validob) {
    			myLog.warn("No cumple Provincia");
    			return false;
    		}
    		
//    		CONDICION 4 POLITICA DE SUPRAMUNICIPAL VIGENTES
    		lConsulta = obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_TERR"),"CAM_SBC_COD_TAB_SUP","CAM_SBC_TERR_TAB_FEC_INI","CAM_SBC_TERR_TAB_FEC_FIN");
    		if(myLog.isDebugEnabled())myLog.debug("LISTADO Ent.Supramunicipales --> " + lConsulta);  		
    		if(lConsulta != null && lConsulta.size() > 0) {
    			// Same pattern for the supramunicipal entity of residence.
    			validob = lConsulta.contains(oInfoPfsDatos.get("CAM_PFS_ENT_SUP_RES"));  	
    		}
    		
    		if(!validob) {
    			myLog.warn("No cumple Ent Supramunicipal");
    			return false;
    		}
 		
			  		
//    		CONDICION 5 POLITICA DE DISCAPACIDAD VIGENTES
    		ArrayList lDatosDem = (ArrayList)oInfoDemDatos.getDiscapacidad();
    		// Disability codes from AGR_ADM_BC_DIS that are in force.
    		lConsulta = obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_DIS"),"CAM_SBC_DIS_TAB_EDV_VAL","CAM_SBC_DIS_TAB_FEC_INI","CAM_SBC_DIS_TAB_FEC_FIN");
    		if(myLog.isDebugEnabled())myLog.debug("LISTADO Discapacidades Dem --> " + lDatosDem);
    		if(myLog.isDebugEnabled())myLog.debug("LISTADO Discapacidades BC --> " + lConsulta);
    		
    		if(lDatosDem != null && lDatosDem.size() > 0) {
    			// With no disability rules in force, any declared disabilities pass.
    			if(lConsulta.size()>0) {
	    			valido = false;
	    			// When the rule list contains "9999", every declared disability passes.
	    			if(lConsulta.contains("9999")){//Indiferente Discapacidad
	    				valido = true;
	    			}else {
	    			
		    			for(int i=0;i< lDatosDem.size(); i++) {
		    				HashMap mapa = (HashMap)lDatosDem.get(i);
		    				// Passes when any declared code is listed in the rules.
		    				valido = valido || lConsulta.contains(mapa.get("CAM_DEM_COD_DIS"));
		    			}
		    			
		    			if(!valido) {
		    				//Discapacidades Genericas
		    				InterfaceTV interTV = m_iip.getInterfaceTV();
			    			// Generic disability codes are the keys of DISCAPAC-INDIGENE filtered
			    			// by "S"; only rule codes found there are expanded into prefixes.
			    			Map mDiscGene = interTV.getElementos("DISCAPAC-INDIGENE","S",null);
			    			if(myLog.isDebugEnabled())myLog.debug("LISTADO mDiscGene --> " + mDiscGene);
			    			ArrayList lConsultaGene = new ArrayList();
			    			for (int j = 0; j< lConsulta.size(); j++){
								if (mDiscGene.containsKey((String)lConsulta.get(j))){
									lConsultaGene.add((String)lConsulta.get(j));
								}
							}
			    			if(myLog.isDebugEnabled())myLog.debug(" lConsultaGene --> " + lConsultaGene);
			    			if (lConsultaGene!=null && lConsultaGene.size()>0){
			    				// Turns each generic rule code into a prefix; for example, "1200"
			    				// becomes "12".
			    				ArrayList lConsultaGeneComp = this.preparaGenericos(lConsultaGene);
			    				if(myLog.isDebugEnabled())myLog.debug(" lConsultaGeneComp --> " + lConsultaGeneComp);
								if (lConsultaGeneComp!=null && lConsultaGeneComp.size()>0){
				    				for (int dd=0;dd<lDatosDem.size(); dd++){
					    				String codDem_dd = (String)((HashMap)lDatosDem.get(dd)).get("CAM_DEM_COD_DIS");
					    				for (int gc=0;gc<lConsultaGeneComp.size(); gc++){
							    			// Passes when a declared code starts with a generic
							    			// prefix; for example, declared "1234" matches prefix
							    			// "12". Both loops stop at the first match.
							    			if (codDem_dd.startsWith((String)lConsultaGeneComp.get(gc))){
							    				valido=true;
							    				break;
							    			}//if
					    				}
						    			if (valido)
				    						break;
				    				}//for
								}//if
			    			}//if
		    				
		    			}
	    			}
    			}
    			
	    		if(!valido) {
	    			myLog.warn("No cumple Discapacidades");
	    			return false;
	    		}
	    		
    			
    		}else {
    			// No hay discapacidades declaradas para la demanda
    			if(lConsulta != null && lConsulta.size() > 0) {
    				// No declared disabilities while disability rules are in force means the
    				// demand fails.
    				return false;
    			}
    		}
    		
    		//CONDICION 6 POLITICA DE COLECTIVO ESPECIAL VIGENTES
    		lDatosDem = (ArrayList)oInfoDemDatos.getColectivosEspeciales();
    		// Special group rules from AGR_ADM_BC_COES; the demand passes when any declared group
    		// code is listed, and there is no wildcard or generic step.
    		lConsulta = obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_COES"),"CAM_SBC_COES_TAB_EDV_VAL","CAM_SBC_COES_TAB_FEC_INI","CAM_SBC_COES_TAB_FEC_FIN");
    		if(lDatosDem != null && lDatosDem.size() > 0) {
    			if(lConsulta.size()>0) {
	    			valido = false;
	    			for(int i=0;i< lDatosDem.size(); i++) {
	    				HashMap mapa = (HashMap)lDatosDem.get(i);
	    				valido = valido || lConsulta.contains(mapa.get("CAM_DEM_COD_COL_ESP"));
	    			}
    			}
	    		// When no group rules are in force, valido still holds the value left by the
	    		// disability step, which is true at this point.
	    		if(!valido) {
	    			myLog.warn("No cumple Colectivos Especiales");
	    			return false;
	    		}
    		
    		}else {
    			// No hay colectivos declaradas para la demanda
    			if(lConsulta != null && lConsulta.size() > 0) {
    				return false;
    			}
    		}
    				    		
//    		CONDICION 7  POLITICA DE NIVEL FORMATIVO VIGENTES
    		lConsulta = obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_NIVFOR"),"CAM_SBC_NF_TAB_EDV_VAL","CAM_SBC_NF_TAB_FEC_INI","CAM_SBC_NF_TAB_FEC_FIN");
    		
    		if(lConsulta.size()>0) {
    			// With training rules in force, the demand's CAM_DEM_NIV_FOR_INT must be one of
    			// them.
    			valido = lConsulta.contains(oInfoDemDatos.get("CAM_DEM_NIV_FOR_INT"));
    		}

    		if(!valido) {
    			myLog.warn("No cumple Niveles Formativos");
    			return false;
    		}
			   		   		
//    		CONDICION 8 POLITICA DE SECTOR PROFESIONAL VIGENTES
    		lConsulta = obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_SP"),"CAM_SBC_SP_TAB_EDV_VAL","CAM_SBC_SP_TAB_FEC_INI","CAM_SBC_SP_TAB_FEC_FIN");
    		// Sector rules apply only when some are in force; the demand then needs requested
    		// occupations.
    		if(lConsulta.size()>0) {
	    		lDatosDem = (ArrayList)oInfoDemDatos.getOcupacionesSolicitadas();
	    		
	    		if(lDatosDem != null && lDatosDem.size() > 0) {
	    			
	    			// Outer loop over rule sectors, stopping at the first sector that any
	    			// requested occupation maps to.
	    			for(int j=0;j < lConsulta.size();j++) {
		    			valido = false;
		    			for(int i=0;(i< lDatosDem.size());i++) {
		    				HashMap mapaOcu = (HashMap)lDatosDem.get(i);
		    				InterfaceTV oTV = m_iip.getInterfaceTV();
		    				String ocupacion = (String)mapaOcu.get("CAM_DEM_COD_OCU");
		    				// Sector codes for one occupation come from TGHINFSE-TAICLAOC, looked
		    				// up with that occupation code.
		    				Map secProfDem = oTV.getElementos("TGHINFSE-TAICLAOC", ocupacion,"");
		    				
		    				if(secProfDem!=null) {
		    					if(secProfDem.containsKey(lConsulta.get(j))) {
			    					valido = true;
			    					// Breaking here skips the last-iteration reset below, so a
			    					// match on the final occupation still counts.
			    					break;
			    				}
		    				}
		    				
			    			// After the last occupation without a match, the flag is forced back
			    			// to false. For example, rules [S1] with occupations mapping to {S2}
			    			// and {S1} pass on the second occupation.
			    			if(i==lDatosDem.size()-1) {
			    				valido = false;
			    			}
		    			}
		    			if(valido) break;
	    			}
	    		
	    		}else {
	    			//Si hay politica de sector pero el demandante no declaró ninguno.
	    			valido = false;
	    		}
    		
	    		if(!valido) {
	    			myLog.warn("No cumple Ocupaciones Solicitadas (Sectores Profesionales de la Bolsa Centro)");
	    			return false;
	    		}
    		}
    			    		    		
//    		CONDICION 9 POLITICA DE CARNET PROFESIONAL VIGENTES
    		lConsulta = obtenerValoresVigentes((ArrayList)infoMantBC.get("AGR_ADM_BC_CP"),"CAM_SBC_CP_TAB_EDV_VAL","CAM_SBC_CP_TAB_FEC_INI","CAM_SBC_CP_TAB_FEC_FIN");
    		if(myLog.isDebugEnabled())myLog.debug("LISTADO Carnes Prof. --> " + lConsulta);
    		// Licence rules from AGR_ADM_BC_CP; when any are in force, at least one declared
    		// licence must be listed, and a demand with none fails.
    		if(lConsulta.size()>0) {
    			lDatosDem = (ArrayList)oInfoDemDatos.getCarnetsProfesionales();
    			if(lDatosDem != null && lDatosDem.size() > 0) {
    				valido = false;
    				for(int i=0;i< lDatosDem.size(); i++) {
    					HashMap mapa = (HashMap)lDatosDem.get(i);
    					valido = valido || lConsulta.contains(mapa.get("CAM_DEM_CAR_PRO"));
    				}
    			}else {
    				//No tiene carnés profesionales declarados y tiene politica de carnets
    				valido=false;
    			}  			
    		}
    		
    		if(!valido) {
    			myLog.warn("No cumple Carnes Profesionales");
    			return false;
    		}
    		
    		
    		
    	}catch(Exception e) {
    		// The empty map only pads m_iip's data; the caller reads just the false result.
    		m_iip.addDatos(new HashMap());
    		return false;
    	}
    	return true;
    }
     
    private void enviarMensajeAgenda(InfoPfs oInfoPfs){
        // The only recipient is the user's own managing entity.
        String idEG= m_isu.getIdEntidadGestora();
        ArrayList aEG = new ArrayList();
        aEG.add(idEG);
        
        //  Realizar tratamiento de Agenda.
        UtilesServidorDemAgenda oUtilesServidorDemAgenda = new UtilesServidorDemAgenda();
    
        HashMap hDatosMensaje = new HashMap();
        
        String tipoDoc 				= (String) oInfoPfs.get("CAM_PFS_TIP_DOC");
        String numDoc 				= (String) oInfoPfs.get("CAM_PFS_NUM_DOC");
        String letraDoc 			= (String) oInfoPfs.get("CAM_PFS_LET_DOC");
        // Demand id built as type-number-letter; for example, "X", "123" and "Z" give "X-123-Z",
        // and a null part appears as "null".
        String idDem = tipoDoc +"-"+ numDoc +"-"+ letraDoc;
        
        hDatosMensaje.put("CAM_DEM_IDE_DEM", idDem);
        // Carries the action key under the same key that the billing record uses for its action
        // code.
        hDatosMensaje.put("ADM_AF_ACC_FAC",m_iip.getClave());
        hDatosMensaje.put("ADM_AF_FEC_ACC",UtilesServidorReglas.getFechaSistemaAsString());
        
        String idDemPK = (String) oInfoPfs.get("CAM_PFS_COD");
        // The person code must be a numeric string; otherwise BigDecimal throws and the exception
        // goes to the caller.
        BigDecimal idPK  = new BigDecimal(idDemPK); 
        // Fixed agenda message id used for every notice sent from here.
        BigDecimal idMensaje = new BigDecimal("203");
        oUtilesServidorDemAgenda.enviarMensajeAgenda(m_iip, aEG, idMensaje, idPK, hDatosMensaje, m_isu);              
    }
    
    /**
     * Lists the demands and person names found by the saved search idBusPar without changing
     * anything. It builds two parallel code lists from the search rows, queries demands and names
     * only when some codes exist, and publishes both results with the pool code from the input.
     */
    private InterfaceInfoProceso procesaConsultaDmdBP() throws Exception{
        EJBFachadaDemanda ejbFachadaDem = null;
        try{
        	ConsultasPfs consultasPfs = new ConsultasPfs();
            ejbFachadaDem = FactoriaDemanda.getFachadaDemanda(); 
            HashMap hDatosPantalla = (HashMap)m_iip.getDatos(0);
            String idBusPar	=(String) hDatosPantalla.get("idBusPar");
            
            
            ArrayList aListaIdDem = new ArrayList();
            ArrayList aListaIdPfs = new ArrayList();
            List aListaInfoDem = new ArrayList();
            List aListaInfoPfs = new ArrayList();            
            
            BusquedasParametrizadas fachadaBusq = new BusquedasParametrizadas();
            // Loads the saved search with its result rows.
            InfoBusqParam oInfoBusqParam = fachadaBusq.getRecercaParam(idBusPar, m_isu);
            List lResBusqParam = oInfoBusqParam.getResultadosBusquedasParam();
            
            if(lResBusqParam != null){//Los resultados de la búsqueda
                    Map mpPercods= null;
                    // Builds two lists from the same rows: plain codes for the name query, and
                    // CAM_PFS_COD maps for the demand query.
                    for(Iterator it=lResBusqParam.iterator(); it.hasNext();) {
                        Map mpResBP= (Map)it.next();
                        //Obtenemos un código de demandante de la lista de resultados
                        String per_cod= (String) mpResBP.get("PER_COD");
                        aListaIdPfs.add(per_cod);
                        mpPercods= new HashMap();    
                        //Lo metemos como un elemento dentro de la lista de demandantes a procesar.
                        mpPercods.put("CAM_PFS_COD", per_cod);
                        aListaIdDem.add(mpPercods);
                    }
            }
                
            // No codes records ERDEM0263, but the empty lists are still published below.
            if(aListaIdDem.isEmpty()){
                m_iip.getMapaMsgErrores().addError("ERDEM0263");
            }else{
                // Both queries receive the codes in the same order.
                aListaInfoDem = ejbFachadaDem.consultarDardes(aListaIdDem, m_isu,m_iip.getModulo(),m_iip.getProceso());
                aListaInfoPfs=consultasPfs.consultaMultipleNombresPfsPorId(m_iip,m_isu,aListaIdPfs);
            }

            m_iip.getDatos().clear();
            
            HashMap hDatos = new HashMap();                                            
            hDatos.put("aListaInfoPfs",aListaInfoPfs);                                             
            hDatos.put("aListaInfoDem",aListaInfoDem);  
            // The pool code comes from the input's codigoEBC, read before the data was cleared.
            hDatos.put("CAM_DEM_GES_EBC", hDatosPantalla.get("codigoEBC"));
            
            m_iip.addDatos(hDatos);
            
        }catch (Exception e){
            // Failures are not logged and add no data map; m_iip may be left cleared or with its
            // input, depending on where the failure happened.
            m_iip.getMapaMsgErrores().addError("ERDEM0002");//ERROR DE APLICACION
        }finally{
            // Releases the facade on every path once it has been obtained.
            if(ejbFachadaDem!= null)
                ejbFachadaDem.remove();
        }
        return m_iip;
    }
    
    /**
     * Devuelve en un listado los valores vigentes del listado de valores
     * Si el valor no es vigente se ignora.
     * @param datos listado de valores 
     * @param codigo llave del valor a devolver
     * @param campoFechaIni llave de la fecha de inicio
     * @param campoFechaFin llave de la fecha de fin
     * @return lista con los valores vigentes.
     */
    private ArrayList obtenerValoresVigentes(ArrayList datos, String codigo,String campoFechaIni, String campoFechaFin) {
    	// Collects codes, in input order and with duplicates, from rows that are in force on a
    	// freshly built reference date.
    	ArrayList lVigentes = new ArrayList();
    	try{
			// A null or empty input gives an empty list, which the rule checks treat as no
			// restriction.
			if (datos!=null && !datos.isEmpty()){
				Fecha fFechaPro = new Fecha();
				for (int i=0;i<datos.size();i++){
					Fecha fFecIni = null;
					Fecha fFecFin = null;
					Map hReg = (Map) datos.get(i);
					String fecIni = (String) hReg.get(campoFechaIni);
					String fecFin = (String) hReg.get(campoFechaFin);
					
					// A row without a start date keeps fFecIni null and is never included.
					if (fecIni!=null)
						fFecIni = new Fecha(fecIni);
					if (fecFin!=null)
						fFecFin = new Fecha(fecFin);
	
					// In force when the start compares at or below the reference (0 included) and
					// the end is absent or compares above it; an end comparing at 0 excludes the
					// row.
					if ( fFecIni!=null && fFecIni.comparaFechas(fFechaPro,false)<=0 && (fFecFin==null || fFecFin.comparaFechas(fFechaPro,false)>0) ){
						// Rows in force without a value under the code key are skipped.
						if (hReg.get(codigo)!=null){
							lVigentes.add(hReg.get(codigo));
						}
					}
				}
			}
		}catch (Exception e){
			// On failure, ERDEM0002 is recorded and the codes gathered so far are returned.
			m_iip.getMapaMsgErrores().addError("ERDEM0002");//ERROR DE APLICACION
		}
		return lVigentes;
    }
    
    /**
	 * Prepara proviene de una lista de codigos genericos generando los resultados de "Generico Superior", "Generico Superior del Superior", etc.  
     * @param datos listado de valores 
     * @return lista con los valores superiores.
     */
	private ArrayList preparaGenericos(ArrayList datos){
		// Each code yields one prefix: its last character is dropped, then any zeros before it.
		// For example, "1200" gives "12" and "1230" gives "123".
		String codigo;
		try{
			ArrayList alRetorno = new ArrayList();
			for (int i=0;i<datos.size();i++){
				codigo = (String) datos.get(i);
				int tamano = codigo.length();
				if (codigo!=null){
					// The loop examines the character just before position j and keeps everything
					// up to it, so the final character is never kept.
					for (int j=tamano-1;j>=0;j--){
						// A code with nothing but zeros before its last character reaches j equal
						// to 0, where substring throws.
						if (!codigo.substring(j-1,j).equals("0")){
							alRetorno.add(codigo.substring(0,j));
							break;
						}	
					}
				}
			}
			return alRetorno;
		}catch (Exception e){
			// Any exception returns null, which the caller's null check treats as having no
			// generic prefixes.
			return null;
		}
	}
    
    
}

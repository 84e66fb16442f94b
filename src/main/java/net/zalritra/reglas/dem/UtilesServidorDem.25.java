package net.zalritra.reglas.dem;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.RemoveException;
import javax.ejb.SessionContext;
import local.seguridad.InterfaceSesionUsuario;
import net.interfaces.InterfaceInfoProceso;
import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoPfs;
import net.zalritra.util.eecc.ConsultasPfs;
import net.util.DeepClone;

import org.apache.log4j.Logger;

public class UtilesServidorDem{
  static Logger myLog = Logger.getLogger(UtilesServidorDem.class.getName());
  /**
   * Computes the registered days of the demand between oFecIni and oFecFin. Returns infoPfs,
   * infoDem, intervalos, calculo (the day count as a String), ultimaSitAdm and infoError.
   * Exceptions from the calculation are never thrown; they become ERDEM0002 in infoError.
   */
  public HashMap obtenerPeriodoInscripcionDem(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc, String sTipDoc, String sNumDoc, String sLetDoc, Fecha oFecIni, Fecha oFecFin) throws RemoteException,RemoveException,FechaException{
    if (myLog.isDebugEnabled()){myLog.debug("START obtenerPeriodoInscripcionDem()");}
    HashMap hmDatos = new HashMap();
    EJBFachadaDemanda ejbFachadaDem = null;
    InfoError oInfoError = new InfoError(iip.getInterfaceTV());
    oInfoError=iip.getMapaMsgErrores();
    if (myLog.isDebugEnabled()){myLog.debug("oInfoError" +oInfoError);}
    // With no end date the server date is used, so every open interval closes at most there.
    if(oFecFin == null){
      oFecFin = new Fecha(iip.getFechaServidor());
    }
    if (myLog.isDebugEnabled()){myLog.debug("oFecFin:"+oFecFin);}
    //Cargamos los intervalos en un ArrayList
    ArrayList aIntervalos = new ArrayList();
    //Variable donde se almacena el calculo de los días de período de demanda
    int suma = 0;
    //Variable donde se almacena la última situación administrativa de la demanda
    HashMap ultimaSitAdm = new HashMap();
    //Primero consultamos en Local para ver si no existe en Local sino recurrimos a remoto.
    boolean bExisteDemLocal = false;
    try{
	    if (myLog.isDebugEnabled()){myLog.debug("Creacion InfoPfs");}
      InfoPfs oInfoPfs = new InfoPfs();
      oInfoPfs.put("CAM_PFS_TIP_DOC", sTipDoc);
      oInfoPfs.put("CAM_PFS_NUM_DOC", sNumDoc);
      oInfoPfs.put("CAM_PFS_LET_DOC", sLetDoc);
      ConsultasPfs lconsultasPfs = new ConsultasPfs();
      InfoPfs oInfoPfsDatos = lconsultasPfs.consultaDatosPersonalesPfs(iip,isu,oInfoPfs);
      ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
      InfoDem oInfoDemDatos = null;
      TreeMap lHistoriales=null;

      // An unknown person yields no intervals, a calculo of "0" and an empty ultimaSitAdm.
      if(oInfoPfsDatos.getExiste()){
        HashMap aTipoHist = new HashMap();
        aTipoHist.put("01", "S");
        aTipoHist.put("04", "S");

        HashMap hResult = new HashMap();
        // Where the demand lives decides both the history source and, through bExisteDemLocal,
        // which demand query is made below.
        if (ejbFachadaDem.existeLocal((String)oInfoPfs.get("CAM_PFS_TIP_DOC"),(String)oInfoPfs.get("CAM_PFS_NUM_DOC"), (String)oInfoPfs.get("CAM_PFS_LET_DOC"), isu,iip.getModulo(),iip.getProceso())){
          if (myLog.isDebugEnabled()){myLog.debug("Existe en Local");}
          bExisteDemLocal = true;
          hResult = obtenerHistorialCompletoDemInscrita(iip,isu,sc, sTipDoc, sNumDoc, sLetDoc, aTipoHist, oFecIni, oFecFin);
        }else{
          //Buscamos sus historiales en remoto y dem en local
          hResult = consultarHistorialesDemIden(iip,isu,sc, sTipDoc, sNumDoc, sLetDoc, aTipoHist, oFecIni, oFecFin);
        }
        if (myLog.isDebugEnabled()){myLog.debug("Se ha recuperado el historial");}
        InfoError oInfoErrorCons = (InfoError)hResult.get("infoError");
        oInfoError.putAll(oInfoErrorCons);
        // Any error, including ones already in the process message map, skips the calculation
        // while still returning the zero result.
        if (oInfoError.isEmpty()){
          if (myLog.isDebugEnabled()){myLog.debug("No hay errores");}
          if (myLog.isDebugEnabled()){myLog.debug("Recuperamos historiales y dem");}
          lHistoriales = (TreeMap)hResult.get("historiales");
          oInfoDemDatos = (InfoDem)hResult.get("infoDem");
          if (lHistoriales!=null && !lHistoriales.isEmpty()){
            if (myLog.isDebugEnabled()){myLog.debug("empeza el calculo de los intervalos");}
            TreeMap trIntervalos = new TreeMap();


            //Recuperamos el historial de situacion administrativa***************
            ArrayList aHistSitAdm = (ArrayList)lHistoriales.get("AGR_DEM_HIS_SIT_ADM");
            //CONSULTAMOS LA DEMANDA O PERFIL PARA COMPLETAR EL HISTÓRICO DE SITUACIÓN ADMINISTRATIVA
            try{
                String tipDoc = (String)oInfoPfs.get("CAM_PFS_TIP_DOC");
                String numDoc = (String)oInfoPfs.get("CAM_PFS_NUM_DOC");
                String letDoc = (String)oInfoPfs.get("CAM_PFS_LET_DOC");
                ejbFachadaDem = FactoriaDemanda.getFachadaDemanda();
                InfoDem oInfoDemDatosT = null;
                //Recuperamos la demanda basica
                if(bExisteDemLocal){
                    oInfoDemDatosT = ejbFachadaDem.consultarDemBasica(tipDoc, numDoc, letDoc,isu,iip.getModulo(),iip.getProceso());
                    // A demand that does not exist is not an error here; it only means no current
                    // situation is added.
                    if(oInfoDemDatosT != null && !oInfoDemDatosT.getErrores().isEmpty() && !oInfoDemDatosT.getErrores().contains("NO_EXISTE")){
                        if (myLog.isDebugEnabled()){myLog.debug("Errores al consultar en Local"+oInfoDemDatosT.getErrores());}
                        // This exception is caught by the outer handler and turns into the
                        // ERDEM0002 error; no partial result is returned.
                        throw new DatosException("ERROR GENERAL DATOS");
                    }
                }else{
                    oInfoDemDatosT = ejbFachadaDem.consultarDemandaCompletaRemoto(tipDoc, numDoc, letDoc,isu,iip.getModulo(),iip.getProceso());
                    if(oInfoDemDatosT != null && !oInfoDemDatosT.getErrores().isEmpty() && !oInfoDemDatosT.getErrores().contains("DEM_NO_EXISTE_REMOTO")){
                        if (myLog.isDebugEnabled()){myLog.debug("Errores al consultar en remoto"+oInfoDemDatosT.getErrores());}
                        throw new DatosException("ERROR GENERAL REMOTO");
                    }
                }
                // The demand's current situation is added as one more history entry, so the latest
                // state takes part in the calculation as well as the historic ones.
                if(oInfoDemDatosT != null && oInfoDemDatosT.getExiste()){
                    oInfoDemDatos = oInfoDemDatosT;
                    //Añadimos ultima situación admnistrativa
                    String codSitAdm = (String)oInfoDemDatos.get("CAM_DEM_COD_SIT_ACT");
                    String fecIniSitAdm = (String)oInfoDemDatos.get("CAM_DEM_FEC_INI_SAD");
                    String fecReaCauSitAdm = (String)oInfoDemDatos.get("CAM_DEM_FEC_REA_CAU_SAD");
                    String cauSitAdm = (String)oInfoDemDatos.get("CAM_DEM_CAU_SIT_ACT");
                    String fecIniCauSitAdm = (String)oInfoDemDatos.get("CAM_DEM_FEC_INI_CAU_SAD");
                    String fecFinSus = (String)oInfoDemDatos.get("CAM_DEM_FEC_FIN_SUS");
                    String uagCapSit = (String)oInfoDemDatos.get("CAM_DEM_UAG_CAP_SIT");
                    String entGesCapSit = (String)oInfoDemDatos.get("CAM_DEM_ENT_GES_CAP_SIT");
                    String idEntGesCapSit = (String)oInfoDemDatos.get("CAM_DEM_ID_ENT_GES_CAP_SIT");
                    Map hHistTemp = new HashMap();
                    hHistTemp.put("CAM_DEM_HIS_SIT_ADM_COD_SIT",codSitAdm);
                    hHistTemp.put("CAM_DEM_HIS_SIT_ADM_CAU_SIT",cauSitAdm);
                    hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_INI",fecIniSitAdm);
                    hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU",fecIniCauSitAdm);
                    hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU",fecReaCauSitAdm);
                    hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_FIN_SUS",fecFinSus);
                    hHistTemp.put("CAM_DEM_HIS_SIT_ADM_UAG_CAP_SIT",uagCapSit);
                    hHistTemp.put("CAM_DEM_HIS_SIT_ADM_ENT_GES_CAP_SIT",entGesCapSit);
                    hHistTemp.put("CAM_DEM_HIS_SIT_ADM_ID_ENT_GES_CAP_SIT",idEntGesCapSit);


                    aHistSitAdm.add(hHistTemp);
                }
            }catch(Exception e){
			    myLog.error("incluirDemandaActualPerDes(InterfaceInfoProceso oInfoProceso, InterfaceSesionUsuario oSesionUsuario, InfoDem oInfoDemDatos, TreeMap trIntervalos, Fecha oFecIni, Fecha oFecFin). Excepción.\n oInfoDemDatos:"+oInfoDemDatos, e);
			    //se propaga la excepción
			    throw e;
            }

            // The current situation was appended last; after the reversal it is at index 0, and
            // the loop below walks from the end back to it.
            Collections.reverse(aHistSitAdm);

            HashMap hHistTemp = new HashMap();
            HashMap hHistRes = new HashMap();

            if (myLog.isDebugEnabled()){myLog.debug("Recuperamos el historial de situacion administrativa");}
            // This may return null or an empty list, in which case no situation entries reach the
            // tree.
            aHistSitAdm = eliminarBajasAltaRecBajaErronea(aHistSitAdm);
            if (aHistSitAdm != null && !aHistSitAdm.isEmpty()){
              Map primHist = (Map)aHistSitAdm.get(0);
              Map ultHist = (Map)aHistSitAdm.get(aHistSitAdm.size()-1);
              // orden is true when the first entry's cause start date is the same as or later than
              // the last one's; it decides which of two same-day entries gets the extra minute.
              String fecPri=(String)primHist.get("CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU");
              String fecUlt=(String)ultHist.get("CAM_DEM_HIS_SIT_ADM_FEC_INI_CAU");
              //el primero es mayor o igual que el ultimo
              boolean orden = true;
              if(new Fecha(fecPri).comparaFechas(new Fecha(fecUlt)) < 0){
                orden = false;
              }
              for (int i=aHistSitAdm.size()-1;i>-1;i--){
                hHistTemp = (HashMap)aHistSitAdm.get(i);
                if (myLog.isDebugEnabled()){myLog.debug("hHistTemp"+hHistTemp);}
                // hHistRes is reused for every entry, so each value put into the tree is a deep
                // clone; otherwise later puts would change entries already stored.
                hHistRes.put("historial", DeepClone.clone(hHistTemp));
                String sEstDem = (String)hHistTemp.get("CAM_DEM_HIS_SIT_ADM_COD_SIT");
                if (myLog.isDebugEnabled()){myLog.debug("sEstDem : "+sEstDem);}
                hHistRes.put("tipo",sEstDem);
                //Hay que tener en cuenta que las fecha de inicio para Alta son en el campo CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU
                //por ello en caso de que sea de alta tomamos la fecha del campo
                String sFecTemp = (String)hHistTemp.get("CAM_DEM_HIS_SIT_ADM_FEC_INI");
                if (myLog.isDebugEnabled()){myLog.debug("sFecTemp : "+sFecTemp);}
                if (sEstDem.equals("A")){
                  sFecTemp = (String)hHistTemp.get("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU");
                }
                //Debido a que pueden existir 2 estados con la misma fecha, si el siguiente tiene el mismo dia se le suma un minuto a uno de ellos
                if (i>0){
                  Fecha fFecTemp = new Fecha(sFecTemp);
                  HashMap hHistTempAux = (HashMap)aHistSitAdm.get(i-1);
                  String sFecAux = null;
                  String codAux=(String)hHistTempAux.get("CAM_DEM_HIS_SIT_ADM_COD_SIT");
                  if (!codAux.equalsIgnoreCase("A")){
                    sFecAux = (String)hHistTempAux.get("CAM_DEM_HIS_SIT_ADM_FEC_INI");
                  }else{
                    //En caso de ser Alta debemos coger la fecha de realizacion de la causa
                    sFecAux = (String)hHistTempAux.get("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU");
                  }
                  Fecha fFechaAux = new Fecha(sFecAux);
                  //Comprobamos si son iguales no se mira la hora
                  if ((fFechaAux.comparaFechas(fFecTemp, false)) == 0){

                    //Definimos si en el anterior hay que sumar un minuto al actual o al siguiente
                    if (fFechaAux.comparaFechas(fFecTemp, false)<1){
                      if (orden){
                      //El siguiente es mas antiguo
                        fFechaAux.ponerHoraMinuto(fFecTemp.getHora(), fFecTemp.getMinuto());
                        fFechaAux.sumaMinutos(1);
                        sFecAux = fFechaAux.fechaAString();
                        if (codAux.equals("A")){
                          //Si es de tipo alta debemos coger el campo CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU
                          hHistTempAux.put("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU",sFecAux);
                        }else{
                          //El resto cogemos el campo CAM_DEM_HIS_SIT_ADM_FEC_INI
                          hHistTempAux.put("CAM_DEM_HIS_SIT_ADM_FEC_INI",sFecAux);
                        }
                      }else{
                        //El primero es mas antiguo
                        fFecTemp.ponerHoraMinuto(fFechaAux.getHora(), fFechaAux.getMinuto());
                        fFecTemp.sumaMinutos(1);
                        sFecTemp = fFecTemp.fechaAString();
                        if (sEstDem.equals("A")){
                          hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_REA_CAU",sFecTemp);
                        }else{
                          hHistTemp.put("CAM_DEM_HIS_SIT_ADM_FEC_INI",sFecTemp);
                        }
                      }
                    }
                  }
                }
                hHistRes.put("fecha", new Fecha(sFecTemp));
                //Agregamos la causa
                String causa = (String)hHistTemp.get("CAM_DEM_HIS_SIT_ADM_CAU_SIT");
                hHistRes.put("causa", causa);
                // TreeMap keeps its entries sorted by key, so the intervals can be read in order
                // later.
                trIntervalos.put(montaClaveTreeMapFecha(new Fecha(sFecTemp)), DeepClone.clone(hHistRes));
              }
            }
            if (myLog.isDebugEnabled()){myLog.debug("Se ha creado el treemap de situacion administrativa");}


            //Recuperamos el hisitorial de ERE
            ArrayList aHistPerERE = (ArrayList)lHistoriales.get("AGR_DEM_HIS_PER_ERE");
            //Se eliminan los periodos erroneos
            aHistPerERE = eliminarPeriodosERE(aHistPerERE);

            if (myLog.isDebugEnabled()){myLog.debug("Se ha recuperado el historial de ERE");}
            if (aHistPerERE != null && !aHistPerERE.isEmpty()){
              Fecha hoy = new Fecha();
              for (int i=0;i<aHistPerERE.size();i++){
                hHistTemp = (HashMap)aHistPerERE.get(i);
                if (myLog.isDebugEnabled()){myLog.debug("hHistTemp"+hHistTemp);}
                // hHistRes is shared with the situation loop; clearing it stops a leftover "causa"
                // from being stored with ERE entries.
                hHistRes.clear();
                hHistRes.put("historial", DeepClone.clone(hHistTemp));

                //Añadimos en el treeMap el inicio del ERE
                String sFecIni = (String)hHistTemp.get("CAM_DEM_HIS_PER_ERE_FEC_INI");
                hHistRes.put("tipo", "ERE_INI");
                hHistRes.put("fecha",new Fecha(sFecIni));
                trIntervalos.put(montaClaveTreeMapFecha(new Fecha(sFecIni)),DeepClone.clone(hHistRes));
                //Almacenamos la fecha final
                String sFecFin = (String)hHistTemp.get("CAM_DEM_HIS_PER_ERE_FEC_FIN");

                //Añadimos en el treeMap el final del ERE de forma que automaticamente se ordenaran por fechas
                Fecha fFecFin = new Fecha(sFecFin);
                hHistRes.put("tipo", "ERE_FIN");
                //Miramos si la fecha fin es menor o igual que hoy
                if (fFecFin.comparaFechas(hoy,false)<1){
                  hHistRes.put("fecha",new Fecha(sFecFin));
                  trIntervalos.put(montaClaveTreeMapFecha(new Fecha(sFecFin)),DeepClone.clone(hHistRes));
                }
                else{
                  //La fecha fin es posterior a hoy, por ello colocamos la fecha de hoy
                  hHistRes.put("fecha",hoy);
                  trIntervalos.put(montaClaveTreeMapFecha(hoy), DeepClone.clone(hHistRes));
                }
              }
            }
            if (myLog.isDebugEnabled()){myLog.debug("TreeMap de fechas"+trIntervalos);}

            //Leemos todas las fechas de forma ascendente y las emparejamos en intervalos
            HashMap hIntervalos = new HashMap();
            String sEstDemTemp = "";
            String sCausaTemp = "";   //Cogemos la causa que se da como motivo de esa situacion
            boolean bEstaEnERE = false;
            boolean existeFecIni = false;
            String clave = null;   //Devuelve la clave del registro
            HashMap hHistResTmp = null;   //Devuelve el objeto que se almaceno en la key, en este caso un historial
            Fecha oFec = null;
            String sTipo = null;
            String sCausa= null;

            // Keys are read in TreeMap order; the pairing below relies on that order being
            // chronological.
            Iterator iterator = trIntervalos.keySet().iterator();
            String claveTmp="";

    		// existeFecIni means an interval is open. Only ERE_INI, A and S open one. A B before
    		// anything is open is ignored, as is an ERE_FIN that comes alone.
    		while(iterator.hasNext()){
    			clave = (String)iterator.next();
    			hHistResTmp = (HashMap)trIntervalos.get(clave);
    			oFec = (Fecha)hHistResTmp.get("fecha");
    			sTipo = (String)hHistResTmp.get("tipo");
    			sCausa = (String)hHistResTmp.get("causa");

    			if (existeFecIni){
                            String sFecIniIntervalo = (String)hIntervalos.get("TXT_FEC_INI_INT");
    			  //Hay un intervalo abierto
    			  if (sTipo.equals("ERE_FIN")){
                                    myLog.debug ("estamos en el fin de ere "+sCausaTemp);
          				bEstaEnERE = false;
                    //Si el estado sigue siendo alta o renovación no se cierra el intervalo con el fin de ERE
                    if (!sEstDemTemp.equals("A") && !sEstDemTemp.equals("S")){
                                     existeFecIni = false;
                      // An ERE ending after oFecFin is cut at oFecFin.
                      if (oFec.comparaFechas(oFecFin)<1){
                        hIntervalos.put("TXT_FEC_FIN_INT", oFec.getFechaCorta());
                        hIntervalos.put("tipo",sTipo);
                      }else{
                        //La fecha de fin de ERE es mayor a la fecha fin que buscamos
                        //Por ello la fecha fin sera la fecha fin que nos piden
                        hIntervalos.put("TXT_FEC_FIN_INT", oFecFin.getFechaCorta());
                      }
                    }
                    hIntervalos.put("CAM_DEM_CAU_SIT_ACT", sCausaTemp);
                                   myLog.debug("el intervalo en fin de ERE "+hIntervalos);
    			  }

                  //si se ha encontrado Baja dentro del periodo entonces se cierra el intervalo

                  if(sTipo.equals("B")){
                    // A B inside [oFecIni, oFecFin] always updates the recorded state. During an
                    // ERE it does not close the interval; because the state is then B, the
                    // following ERE_FIN closes it.
                    if(oFec.comparaFechas(oFecFin)<1&&oFec.comparaFechas(oFecIni)>=0){
                      //anotamos el estado
                      sEstDemTemp=sTipo;
                      sCausaTemp=sCausa;
                    }
                    if (!bEstaEnERE && oFec.comparaFechas(oFecFin)<1&&oFec.comparaFechas(oFecIni)>=0){
                      existeFecIni = false;
                      if (oFec.comparaFechas(oFecFin)<1){
                        hIntervalos.put("TXT_FEC_FIN_INT", oFec.getFechaCorta());
                        hIntervalos.put("tipo",sTipo);
                        hIntervalos.put("CAM_DEM_CAU_SIT_ACT", sCausa);
                      }else{
                        hIntervalos.put("TXT_FEC_FIN_INT", oFecFin.getFechaCorta());
                      }
                    }

                  }
                  //Si la demanda tiene como estado Alta o renovacion
                  //no se cierra el intervalo

                  if(sTipo.equals("A")||sTipo.equals("S")){
                    //anotamos el estado
                    if(oFec.comparaFechas(oFecFin)<1&&oFec.comparaFechas(oFecIni)>=0){
                      sEstDemTemp=sTipo;
                      sCausaTemp=sCausa;
                    }
                  }

                  //Caso de ERE_INI
                  if (sTipo.equals("ERE_INI")){
                                    // An ERE start inside an open interval only marks the ERE; it
                                    // never opens a second interval.
                                    hIntervalos.put("tipo",sTipo);
                    bEstaEnERE = true;
                  }

                  //Guardamos el intervalo

                  if (!existeFecIni&&oFec.comparaFechas(oFecFin)<1&&oFec.comparaFechas(oFecIni)>=0){
                    // The interval is stored only on the step that closed it and only if that date
                    // is inside the requested period. hIntervalos is reused, so the clone keeps
                    // later changes out of the stored interval.
                    aIntervalos.add(DeepClone.clone(hIntervalos));
                  }
                }

                else{
                  //Si la fecha es anterior al inicio del periodo se toma la fecha inicial
                  Fecha oFecTmp = oFec;
                  // An interval opened before the period is clamped to oFecIni. With A on day 10
                  // and oFecIni on day 20, the interval starts on day 20.
                  if (oFecIni !=null && oFec.comparaFechas(oFecIni) < 0){
                    oFecTmp=oFecIni;
                  }
                  // Si no hay estado inicial solo computa ERE, altas y renovaciones
                  if (sTipo.equals("ERE_INI")){
        						existeFecIni= true;
                    hIntervalos.put("TXT_FEC_INI_INT", oFecTmp.getFechaCorta());
                    bEstaEnERE = true;
                  }
                  if (sTipo.equals("A")||sTipo.equals("S")){
                    existeFecIni= true;
                    hIntervalos.put("TXT_FEC_INI_INT", oFecTmp.getFechaCorta());
                    //anotamos el estado
                    sEstDemTemp=sTipo;
                    sCausaTemp=sCausa;
                  }
                }
    		}

            // An interval still open at the end is closed at oFecFin, but only if it does not
            // start after oFecFin.
            if (existeFecIni){
              //Tenemos la fecha inicial de un intervalo pero falta la fecha final,
              //que sera la fecha fin del periodo buscado
              String fecIniPerAux =(String)hIntervalos.get("TXT_FEC_INI_INT");
              Fecha fecIniPerAuxF=new Fecha(fecIniPerAux);
                     if (fecIniPerAuxF!=null && fecIniPerAuxF.comparaFechas(oFecFin,false)<=0){
                hIntervalos.put("TXT_FEC_FIN_INT", oFecFin.getFechaCorta());
                //almacenamos el estado
                hIntervalos.put("tipo",sEstDemTemp);
                //Cogemos la causa correcta
                                hIntervalos.put("CAM_DEM_CAU_SIT_ACT", sCausaTemp);
                aIntervalos.add(DeepClone.clone(hIntervalos));
              }
            }
            if (myLog.isDebugEnabled()){myLog.debug("Los intervalos son"+aIntervalos);}

	        //Sumamos los dias de cada intervalo, sin contar dos veces el dia compartido por intervalos consecutivos
	        HashMap hIntTmp = null;
	        String sFecIni = null;
	        String sFecFin = null;
	        Fecha fecIni = null;
	        Fecha fecFin = null;
	        String sFecFinAnt = null;

	        // Each interval counts its days inclusive, and a day shared by two consecutive
	        // intervals is counted once. With intervals 1–10 and 10–15 the sum is 10 + 6 − 1 = 15.
	        // An interval whose start and end strings are equal counts 1.
	        for (int i=0;i<aIntervalos.size();i++){
	          hIntTmp = (HashMap)aIntervalos.get(i);
	          sFecIni = (String)hIntTmp.get("TXT_FEC_INI_INT");
	          sFecFin = (String)hIntTmp.get("TXT_FEC_FIN_INT");
	          if (sFecIni.equals(sFecFin)){
	            //Si las dos fechas son iguales entonces solo se suma un dia
	            suma++;
	          }
	          else{
	            //En caso de ser distintas hay que sumar la diferencia de dias mas 1 para calcular la cantidad de dias
	            //del intervalo
	            fecIni = new Fecha(sFecIni);
	            fecFin = new Fecha(sFecFin);
	            //La fecha fin es la nueva y la fecha inicial la antigua
	            suma = suma + fecFin.diferenciaDias(fecIni) +1;
	          }
	          //Comprobamos que el intervalo anterior no acabe el mismo dia en que empieza este,
	          //para no contar ese dia dos veces
	          if (sFecFinAnt!=null && sFecFinAnt.equals(sFecIni)){
	            // Only the immediately preceding interval is compared, so the shared day is
	            // removed once per adjacent pair.
	            suma--;
	          }
	          //Almacenamos sFecFin para la siguiente iteración
	          sFecFinAnt = sFecFin;
	        }
	        if (myLog.isDebugEnabled()){myLog.debug("El calculo es : "+suma);}



          // ULTIMA SITUACION ADMINISTRATIVA DE LA DEMANDA
          String codSitAdm = null;
          String cauSitAdm = null;
          // The last interval in the list wins. With no intervals ultimaSitAdm stays empty and
          // codSitAdm is null.
          for (int i=0;i<aIntervalos.size();i++){
              hIntTmp = (HashMap)aIntervalos.get(i);
              codSitAdm = (String)hIntTmp.get("tipo");
              cauSitAdm = (String)hIntTmp.get("CAM_DEM_CAU_SIT_ACT");
              ultimaSitAdm.put("codSitAdm", codSitAdm);
              ultimaSitAdm.put("cauSitAdm", cauSitAdm);
          }
          if (myLog.isDebugEnabled()){myLog.debug("La ultima situacion es"+ultimaSitAdm);}
          //Si el estado no es alta, baja o renovación se obtiene a partir de la causa
          String codSitAux = (String)ultimaSitAdm.get("codSitAdm");
          // An interval closed by an ERE end records ERE_FIN or ERE_INI as its tipo. When the last
          // state is not A, B or S, it is replaced by the parent code of its cause. A null cause
          // leaves it unchanged.
          if (codSitAux == null || !(codSitAux.equalsIgnoreCase("A") || codSitAux.equalsIgnoreCase("B") ||
                                                              codSitAux.equalsIgnoreCase("S"))){
            String causaSitAdm = (String)ultimaSitAdm.get("cauSitAdm");
            if (causaSitAdm!=null){
              //Hay que mirar que no debe ser un cod. de un padre.
              String codigo =  iip.getInterfaceTV().getCodPadreElemento("CAUSITDE-TCOSITDE", causaSitAdm, null);
              myLog.debug("cod. obtenido padre "+codigo);
              ultimaSitAdm.put("codSitAdm", codigo);
            }
          }
      }
    }
      }

	hmDatos.put("infoPfs", oInfoPfsDatos);
	hmDatos.put("infoDem", oInfoDemDatos);
        hmDatos.put("intervalos", aIntervalos);
        // calculo is stored as a String.
        hmDatos.put("calculo", suma+"");
        hmDatos.put("ultimaSitAdm", ultimaSitAdm);
    } catch(Exception e){
      myLog.error("obtenerPeriodoInscripcionDem(InterfaceInfoProceso iip, InterfaceSesionUsuario isu, SessionContext sc, String sTipDoc, String sNumDoc, String sLetDoc, Fecha oFecIni, Fecha oFecFin). Excepción.\n sTipDoc:"+sTipDoc+"\n sNumDoc:"+sNumDoc+"\n sLetDoc:"+sLetDoc+"\n oFecIni:"+oFecIni+"\n oFecFin:"+oFecFin, e);
      // When this runs, hmDatos holds only infoError; none of the partial results are put.
      oInfoError.addError("CAM_ERR", "ERDEM0002");
    } finally{
      if (ejbFachadaDem!=null){
        // The facade bean is removed in finally so it is released on success and on failure.
        ejbFachadaDem.remove();
      }
    }
    hmDatos.put("infoError", oInfoError);
    if (myLog.isDebugEnabled()){myLog.debug("END obtenerPeriodoInscripcionDem()");}
    if (myLog.isDebugEnabled()){myLog.debug("hmDatos"+hmDatos);}
    return hmDatos;
  }

  
}

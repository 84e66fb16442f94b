/*
 * Holds shared state and helpers for itinerary operations on a demand: the request itinerary, the
 * stored one it is matched against, the demand's itinerary list, the remote facade, the session,
 * the basic demand data, and containers for errors, warnings and information. Subclasses fill
 * these through the setters and read them in their own realizaAccion. cargaItinerarisDemanda
 * followed by getItineariFromItinDem finds the stored copy of a request, and consultaRemota lists
 * itineraries by document. completarInfoRemoto fills defaults and, through tratarTutorSpe, the
 * tutor.
 */
package net.zalritra.reglas.dem.itineraris;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.clases.DatosException;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.obj.InfoDem;
import net.obj.InfoError;
import net.obj.InfoItinServer;
import net.obj.InfoList;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisDemFactory;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisException;
import net.zalritra.reglas.dem.itineraris.utiles.ItinerarisUtiles;
import net.zalritra.reglas.dem.itineraris.validacions.ItinerarisValidacions;

import org.apache.log4j.Logger;

public abstract class ItinerarisDemanda {
	
	/**
	 * Logs under the concrete subclass's name, since getClass() is evaluated per instance.
	 */
	protected Logger myLog = Logger.getLogger(this.getClass());
	
	protected InfoItinServer itinerari = null;
	protected InfoItinServer itinerariAnterior = null;
	protected List<InfoItinServer> itinerarisDemanda = null;
	protected EJBFachadaDemanda ejbDem = null;
	protected InterfaceSesionUsuario isu = null;
	protected InfoDem infoDem = null;
	protected InfoError infoError = null;
	protected InfoError infoAdver = null;
	protected InfoError infoInfor = null;
	protected String modulo = null;
	protected String proceso = null;
	
	public InfoItinServer getItinerari() {
		return itinerari;
	}
	public void setItinerari(InfoItinServer itinerari) {
		this.itinerari = itinerari;
	}
	
	public InfoItinServer getItinerariAnterior() {
		return itinerariAnterior;
	}
	public void setItinerariAnterior(InfoItinServer itinerariAnterior) {
		this.itinerariAnterior = itinerariAnterior;
	}
	public EJBFachadaDemanda getEjbDem() {
		return ejbDem;
	}
	public void setEjbDem(EJBFachadaDemanda ejbDem) {
		this.ejbDem = ejbDem;
	}
	public InterfaceSesionUsuario getIsu() {
		return isu;
	}
	public void setIsu(InterfaceSesionUsuario isu) {
		this.isu = isu;
	}
	public InfoDem getInfoDem() {
		return infoDem;
	}
	public void setInfoDem(InfoDem infoDem) {
		this.infoDem = infoDem;
	}
	public String getModulo() {
		return modulo;
	}
	public void setModulo(String modulo) {
		this.modulo = modulo;
	}
	public String getProceso() {
		return proceso;
	}
	public void setProceso(String proceso) {
		this.proceso = proceso;
	}
	public InfoError getInfoError() {
		// Created lazily with whatever isu holds at the first call; subclasses pass the field
		// itself to validators, so this creation happens only through the getter.
		if(infoError==null){
			infoError=new InfoError(isu);
		}
		return infoError;
	}
	public void setInfoError(InfoError infoError) {
		this.infoError = infoError;
	}
	public List<InfoItinServer> getItinerarisDemanda() {
		if(itinerarisDemanda==null)
		{
			itinerarisDemanda=new ArrayList<InfoItinServer>();
		}
		return this.itinerarisDemanda;
	}
	public void setItinerarisDemanda(List<InfoItinServer> itinerarisDemanda) {
		if(itinerarisDemanda==null)
		{
			itinerarisDemanda=new ArrayList<InfoItinServer>();
		}
		this.itinerarisDemanda=itinerarisDemanda;
	}
	public InfoError getInfoAdver() {
		if(infoAdver==null)
			infoAdver=new InfoError(isu);
		return infoAdver;
	}
	public void setInfoAdver(InfoError infoAdver) {
		this.infoAdver = infoAdver;
	}
	public InfoError getInfoInfor() {
		if(infoInfor==null)
			infoInfor=new InfoError(isu);
		return infoInfor;
	}
	public void setInfoInfor(InfoError infoInfor) {
		this.infoInfor = infoInfor;
	}
	
	/**
	 * Needs itinerari with its person code set; the list is replaced by all itineraries of that
	 * person, and any returned error aborts with DatosException.
	 */
	protected void cargaItinerarisDemanda() throws DatosException, RemoteException
	{
		InfoItinServer infoTemp = new InfoItinServer();
		infoTemp.setPerCod(itinerari.getPerCod());
		InfoList infoList = ejbDem.consultarItineraris(isu,infoTemp);
		if(!infoList.getErrores().isEmpty())
		{
			throw new DatosException("ERROR GENERAL DATOS");
		}
		itinerarisDemanda =  infoList.getLista();
		for(int i=0; itinerarisDemanda!=null && i<itinerarisDemanda.size(); i++)
		{
			InfoItinServer info = (InfoItinServer) itinerarisDemanda.get(i);
			// The completed objects stay in the local variable; the list keeps the references it
			// already held.
			info = ItinerarisUtiles.completarItiRegSocInfoItin(isu,info);
			info = ItinerarisUtiles.completarIdDemaInfoItin(isu,info);
		}
	}
	
	/**
	 * Linear search that stops at the first element equal to info; it returns null when none
	 * matches and throws on a null argument.
	 */
	protected InfoItinServer getItineariFromItinDem(InfoItinServer info) throws DatosException{
		InfoItinServer retorno=null;
		boolean encontrado=false;
		if(info==null){
			throw new DatosException("ERROR GENERAL DATOS");
		}
		for(int i=0; getItinerarisDemanda()!=null && i<getItinerarisDemanda().size() && !encontrado; i++){
			if(info.equals(getItinerarisDemanda().get(i))){
                encontrado=true;
                retorno=getItinerarisDemanda().get(i);
			}
		}
		if(!encontrado){
            retorno=null;
		}
		return retorno;
	}
	
	protected InfoList consultaRemota() throws DatosException, RemoteException
	{
		InfoItinServer info = ItinerarisDemFactory.crearInfoItinServer(isu);
		info.setTipDoc((String)infoDem.get("CAM_PFS_TIP_DOC"));
		info.setNumDoc((String)infoDem.get("CAM_PFS_NUM_DOC"));
		info.setLetDoc((String)infoDem.get("CAM_PFS_LET_DOC"));
		String perCod = (String)infoDem.get("CAM_PFS_COD");
		InfoList retorno = null;
		retorno = ejbDem.consultarItineraris(isu,true,info);
		if(retorno.getErrores() != null)
		{
			// Requires infoDem for the filter; the not-found codes are dropped so that a demand
			// without itineraries gives an empty list rather than an error.
			retorno.getErrores().remove("IIT_NO_EXISTE_DEMA");
			retorno.getErrores().remove("IIT_NO_EXISTE");
		}
		if(perCod != null && retorno!=null && retorno.getErrores().isEmpty())
		{
			// Each result gets the demand's person code only when no other errors remain; a
			// non-numeric code throws NumberFormatException.
			for(int i=0; i<retorno.getLista().size(); i++)
			{
				((InfoItinServer)retorno.getLista().get(i)).setPerCod(new Long(perCod));
			}
		}
		return retorno;
	}
	public InfoItinServer tratarTutorSpe(InfoItinServer info) throws DatosException
	{
		
		String tipDoc=null;
		String numDoc=null;
		String letDoc=null;
		try{
			String tutorSpe=info.getTutorSpe();
			// Spaces and hyphens are removed, then the first character is the document type, the
			// last is the letter and the rest is the number: "A-123 4B" gives "A", "1234", "B". A
			// null value, or one shorter than two characters, throws inside the try.
			tutorSpe=tutorSpe.replaceAll("\\s","").replaceAll("-","");
			tipDoc=tutorSpe.substring(0, 1);
			numDoc=tutorSpe.substring(1,tutorSpe.length()-1);
			letDoc=tutorSpe.substring(tutorSpe.length()-1,tutorSpe.length());
		}catch(Exception e)
		{
			// A tutor text that cannot be split only adds warning ARDEM0049 with the society code
			// to infoAdver, and info is returned with no tutor data set.
			List param = new ArrayList();
			param.add(info.getConfigItin().getCodigoSoc());
			getInfoAdver().addError("ARDEM0049", param);
			info.getErrores().remove("NO_EXISTE");
			return info;
		}
		info.setTipDocTutor(tipDoc);
		info.setNumDocTutor(numDoc);
		info.setLetDocTutor(letDoc);
		info = ItinerarisUtiles.completarTutorInfoItin(isu, info);
		// A tutor who is not found, not current or not a valid itinerary tutor is dropped: the
		// warning goes to infoAdver and the tutor fields are cleared, so the itinerary carries on
		// without a tutor.
		if(info.getErrores().contains("NO_EXISTE") ||
			!ItinerarisValidacions.validaUsuariVigent(info) ||
			!ItinerarisValidacions.validaUsuariTutorItin(info))
		{
			List param = new ArrayList();
			param.add(info.getConfigItin().getCodigoSoc());
			getInfoAdver().addError("ARDEM0049", param);
			// Removing NO_EXISTE keeps this case from reaching the error check at the end of
			// completarInfoRemoto.
			info.getErrores().remove("NO_EXISTE");
			info.setTipDocTutor(null);
			info.setNumDocTutor(null);
			info.setLetDocTutor(null);
			info.setTutor((String)null);
			info.setIdTutor(null);
		}
		return info;
	}
	
	public  InfoItinServer completarInfoRemoto(InfoItinServer info) throws DatosException
	{
		// When there is an end date but no planned end date, a copy of the end date is used; with
		// neither, today plus 360 days is set. An existing planned end date is kept.
		if(info.getDataFiPrevista() == null && info.getDataFi()!= null)
		{
			// Cloned so that a later change to the planned date does not alter the end date
			// object.
			Fecha fprev = (Fecha)info.getDataFi().clone();
			info.setDataFiPrevista(fprev);
		}
		else if(info.getDataFiPrevista() == null)
		{
			Fecha fprev = new Fecha();
			fprev.sumaDias(360);
			info.setDataFiPrevista(fprev);
		}
		info.setIsEnviatSpe(true);
		info.setDataEnviamentSpe(info.getDataRegistre());
		if(info.getItiSec() == null)
		{
			info = ItinerarisUtiles.completarItiRegSocInfoItin(isu, info);//Forzamos la obtención del ITI_SEC
		}
		if(info.getTutorSpe() != null)
		{
			//hay que rellenar spedataenviaemnt tutor y issenviad
			info.setIsEnviatTutorSpe(Boolean.valueOf(true));
			info.setDataEnviamentTutorSpe(info.getDataRegistre());
			//solo rellenaremos codetg, tip_doc, num_doc y let_doc y lo convertiremos como en el online
			info = tratarTutorSpe(info);
		}
		if(info.getCodEtgReg()==null)
		{
			// The registering entity defaults to the session user's entity code.
			info.setCodEtgReg(isu.getCodigoEntidadGestora());
		}
		if(info.getIdEtgReg()==null)
		{
			info = ItinerarisUtiles.completarETGRegInfoItin(isu, info);//rellenamos el idetgreg a partir del CODETEPERREG
		}
		// Warnings from tratarTutorSpe do not count here because they go to infoAdver; any error
		// left in info aborts.
		if(!info.getErrores().isEmpty())
		{
			throw new ItinerarisException("ERROR GENERAL DATOS");
		}
		return info;	
	}
}

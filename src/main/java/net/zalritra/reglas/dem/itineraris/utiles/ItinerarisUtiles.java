/*
 * Fills in the missing fields of an itinerary object by looking them up through remote demand and
 * person facades and local user and entity helpers, so callers can pass partial identifiers.
 * completarInfoItinServer runs the person, social-register configuration, tutor, managing-entity
 * and related-services steps in that order, and returns early once the object's error list is
 * non-empty; completarInfoItinAnulat runs a shorter sequence. A lookup miss is recorded as an
 * error on the object rather than thrown, while SicasException and RemoteException become
 * DatosException. The other helpers map a grouped service id to its group id and convert between
 * object lists and map lists.
 */
package net.zalritra.reglas.dem.itineraris.utiles;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import local.datos.Entidades;
import local.datos.SiUsuario;
import local.seguridad.InterfaceSesionUsuario;

import net.intermediacion.clases.DatosException;
import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.intermediacion.demanda.local.ServiciosRecibidosConsultas;
import net.intermediacion.personaFisica.EJBFachadaPersonaFisica;
import net.intermediacion.personaFisica.FactoriaPersonaFisica;
import net.obj.InfoItinAnulat;
import net.obj.InfoItinRegSocServer;
import net.obj.InfoItinServer;
import net.obj.InfoUsuario;
import net.zalritra.util.UtilsServidor;
import net.util.SicasException;

import org.apache.log4j.Logger;

public class ItinerarisUtiles {
	
	/**
	 * The logger is created under the ServiciosRecibidosConsultas class name, so these messages
	 * appear under that category.
	 */
	static Logger myLog = Logger.getLogger(ServiciosRecibidosConsultas.class.getName());
	
	/**
	 * Makes sure both the person code and the document triple (type, number, letter) are set. With
	 * no person code, the full document is required and is used to look the code up. With a code
	 * but an incomplete document, the document is read back from the person facade.
	 */
	public static InfoItinServer completarIdDemaInfoItin(InterfaceSesionUsuario isu, InfoItinServer info) throws DatosException {
		EJBFachadaPersonaFisica ejbPfs=null;
		try {
			if (info.getPerCod()==null) {
				if (info.getTipDoc()==null ||info.getNumDoc()==null || info.getLetDoc()==null) {
					throw new DatosException("ERROR GENERAL DATOS");
				}
			}
			ejbPfs = FactoriaPersonaFisica.getFachadaPfs();
			if (info.getPerCod()!=null) {
				if (info.getTipDoc()==null ||info.getNumDoc()==null || info.getLetDoc()==null) {
					// A null or empty map means no person has this code, so NO_EXISTE is added to
					// the object and the local exception ends the lookup.
					Map mPfs = ejbPfs.consultaNIFporID(isu, info.getPerCod().toString());
					if (mPfs==null || mPfs.isEmpty()) {
						info.addError("NO_EXISTE");
						throw new ItinerarisException("NO_EXISTE");
					}else {
						info.setTipDoc((String)mPfs.get("CAM_PFS_TIP_DOC"));
						info.setNumDoc((String)mPfs.get("CAM_PFS_NUM_DOC"));
						info.setLetDoc((String)mPfs.get("CAM_PFS_LET_DOC"));
					}
				}
			} else {
				if (info.getPerCod()==null && info.getTipDoc() != null && info.getNumDoc() != null && info.getLetDoc() != null) {
					String perCod = ejbPfs.recuperaPerCod(info.getTipDoc(), info.getNumDoc(), info.getLetDoc(), isu);
					if (perCod == null) {
						info.addError("NO_EXISTE");
						throw new ItinerarisException("NO_EXISTE");
					}else {
						// The facade returns the person code as a string, which is parsed into a
						// Long here.
						info.setPerCod(new Long (perCod));
					}
				}
			}
		}catch (ItinerarisException it) {
			if (myLog.isDebugEnabled()) myLog.debug("Error completarIdDemaInfoItin " + it);
		} catch (SicasException se) {
			myLog.error("Error completarIdDemaInfoItin::" + se);
			throw new DatosException("ERROR GENERAL DATOS");
		} catch (RemoteException re) {
			// The new exception takes the remote stack trace so the original failure point stays
			// visible in logs.
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(re.getStackTrace());
			throw de;
		} finally {
			// Runs on every path; ejbPfs is still null here if the validation at the top threw
			// before the facade was obtained.
			UtilsServidor.removeEJB(ejbPfs, myLog);
		}
		return info;
	}
	
	/**
	 * Runs only when either the sequence or the social-register code is known. The stored
	 * configuration is attached to the object, and both identifiers are overwritten from it so
	 * they match the stored record.
	 */
	public static InfoItinServer completarItiRegSocInfoItin(InterfaceSesionUsuario isu, InfoItinServer info) throws DatosException {
		EJBFachadaDemanda ejbDem=null;
		InfoItinRegSocServer infoItinRegSocServer = new InfoItinRegSocServer();
		try {
			ejbDem = FactoriaDemanda.getFachadaDemanda();
			if (info.getItiSec()!=null || info.getItiRegSocCod()!=null) {
				infoItinRegSocServer.setItiSec(info.getItiSec());
				infoItinRegSocServer.setCodigoSoc(info.getItiRegSocCod());
				infoItinRegSocServer = ejbDem.consultarItinerariRegistratSoc(isu, infoItinRegSocServer);
				// The facade reports lookup problems through the returned object's error list,
				// which is copied onto info so that completarInfoItinServer stops at this step.
				if (!infoItinRegSocServer.getErrores().isEmpty()) {
					info.setErrores(infoItinRegSocServer.getErrores());
					throw new ItinerarisException("ERROR GENERAL DATOS");
				}
				info.setConfigItin(infoItinRegSocServer);
				info.setItiSec(infoItinRegSocServer.getItiSec());
				info.setItiRegSocCod(infoItinRegSocServer.getCodigoSoc());
			}
		}catch (ItinerarisException it) {
			if (myLog.isDebugEnabled()) myLog.debug("Error completarItiRegSocInfoItin " + it);
		} catch (SicasException se) {
			myLog.error("Error completarItiRegSocInfoItin::" + se);
			throw new DatosException("ERROR GENERAL DATOS");
		} catch (RemoteException re) {
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(re.getStackTrace());
			throw de;
		} finally {
			UtilsServidor.removeEJB(ejbDem, myLog);
		}
		return info;
	}
	
	/**
	 * Needs either a tutor id or the tutor's full document. With only the document, the user id is
	 * resolved first and stored; the base user information is then loaded by id and attached. Any
	 * failure during that load becomes a DatosException.
	 */
	public static InfoItinServer completarTutorInfoItin(InterfaceSesionUsuario isu, InfoItinServer info) throws DatosException {
		InfoUsuario infoUsuario = new InfoUsuario();
		SiUsuario siUsu = null;
		try {
			if (info.getIdTutor()!=null || (info.getTipDocTutor()!=null && info.getNumDocTutor()!=null && info.getLetDocTutor()!=null)) {
				if (info.getIdTutor()==null) {
					siUsu = new SiUsuario();
					Long usrId = siUsu.consultaIdPerDni(info.getTipDocTutor(), info.getNumDocTutor(), info.getLetDocTutor());
					if (usrId==null) {
						info.addError("NO_EXISTE");
						throw new ItinerarisException("NO_EXISTE");
					}
					info.setIdTutor(usrId);
				}
				try {
					// SiUsuario is built from a BigDecimal, so the Long id is converted through
					// its primitive value.
					siUsu = new SiUsuario(BigDecimal.valueOf(info.getIdTutor().longValue()));
					infoUsuario = siUsu.getInfoBase();
				}catch(Exception e) {
					DatosException de = new DatosException("ERROR GENERAL DATOS");
					de.setStackTrace(e.getStackTrace());
					throw de;
				}
				info.setTutor(infoUsuario);
			}
		}catch (ItinerarisException it) {
			if (myLog.isDebugEnabled()) myLog.debug("Error completarTutorInfoItin " + it);
		}
		return info;
	}
	
	/**
	 * Fills whichever of the managing entity's id and code is missing, using the other one. When
	 * both are set, or neither is, the object is left unchanged.
	 */
	public static InfoItinServer completarETGRegInfoItin(InterfaceSesionUsuario isu, InfoItinServer info) throws DatosException {
		EJBFachadaDemanda ejbDem=null;
		Entidades ent = null;
		try {
			ejbDem = FactoriaDemanda.getFachadaDemanda();
			if (info.getIdEtgReg()!=null && info.getCodEtgReg() == null) {
				ent = new Entidades();
				String codEtg = ent.obtenerCodigoEntidadGestora(info.getIdEtgReg().toString());
				info.setCodEtgReg(codEtg);
			} else if (info.getIdEtgReg()==null && info.getCodEtgReg() != null) {
				ent = new Entidades();
				String idEtg = ent.obtenerIdEntidadGestora(info.getCodEtgReg());
				// The looked-up id comes back as a string and is parsed into a Long.
				info.setIdEtgReg(new Long (idEtg));
			}
		} catch (SicasException se) {
			myLog.error("Error completarETGRegInfoItin::" + se);
			throw new DatosException("ERROR GENERAL DATOS");
		} finally {
			UtilsServidor.removeEJB(ejbDem, myLog);
		}
		return info;
	}
	
	/**
	 * Related services are loaded only when the itinerary id is set; otherwise the object is
	 * returned unchanged.
	 */
	public static InfoItinServer completarServeisRelacionatsInfoItin(InterfaceSesionUsuario isu, InfoItinServer info) throws DatosException {
		EJBFachadaDemanda ejbDem=null;
		Entidades ent = null;
		try {
			ejbDem = FactoriaDemanda.getFachadaDemanda();
			if (info.getItiId()!=null) {
				info.setServeisRelacionats(ejbDem.consultarServeisItinerari(isu, info));
			}
		} catch (SicasException se) {
			myLog.error("Error completarServeisRelacionatsInfoItin::" + se);
			throw new DatosException("ERROR GENERAL DATOS");
		} catch (RemoteException re) {
			DatosException de = new DatosException("ERROR GENERAL DATOS");
			de.setStackTrace(re.getStackTrace());
			throw de;
			
		} finally {
			UtilsServidor.removeEJB(ejbDem, myLog);
		}
		return info;
	}
	
	
	/**
	 * Each step adds errors to the shared list instead of throwing for a missing record. The
	 * checks between steps stop at the first failure, so later lookups never run on incomplete
	 * identifiers. Errors from the last step are returned to the caller without a further check.
	 */
	public static InfoItinServer completarInfoItinServer(InterfaceSesionUsuario isu, InfoItinServer info) throws DatosException {
		if (myLog.isDebugEnabled()) myLog.debug("completarInfoItinServer::" + info);
		info = ItinerarisUtiles.completarIdDemaInfoItin(isu, info);
		if (!info.getErrores().isEmpty()) {
			return info;
		}
		info = ItinerarisUtiles.completarItiRegSocInfoItin(isu, info);
		if (!info.getErrores().isEmpty()) {
			return info;
		}
		info = ItinerarisUtiles.completarTutorInfoItin(isu, info);
		if (!info.getErrores().isEmpty()) {
			return info;
		}
		info = ItinerarisUtiles.completarETGRegInfoItin(isu, info);
		if (!info.getErrores().isEmpty()) {
			return info;
		}
		info = ItinerarisUtiles.completarServeisRelacionatsInfoItin(isu, info);
		if (myLog.isDebugEnabled()) myLog.debug("completarInfoItinServer salida::" + info);
		return info;
	}
	
	/**
	 * Returns the id of the group that either is the given service itinerary or lists it among its
	 * grouped ids. The first match in list order wins. Example: for groups {id 10, grouped [11,
	 * 12]} and {id 20, grouped [21]}, an input of 12 returns 10. A null id returns null, while an
	 * empty list or no match raises DatosException.
	 */
	public static Long getIdItinAgrupFromIdItinServei(InterfaceSesionUsuario isu, Long idItinServei, List<InfoItinServer> itinerarisAgrupats) throws DatosException {
		if (idItinServei==null) {
			return null;
		}
		if (itinerarisAgrupats==null || itinerarisAgrupats.isEmpty()) {
			throw new DatosException("ERROR GENERAL DATOS");
		}else {
			for (InfoItinServer itin:itinerarisAgrupats) {
				if (idItinServei.equals(itin.getItiId()) || itin.getItiIdAgrupats().contains(idItinServei)){
					return itin.getItiId();
				}
			}
			throw new DatosException("ERROR GENERAL DATOS");
		}
	}
	
	/**
	 * Covers only the person, tutor and managing-entity steps. The casts hold because each helper
	 * returns the same object it was given.
	 */
	public static InfoItinServer completarInfoItinAnulat(InterfaceSesionUsuario isu, InfoItinAnulat info) throws DatosException {
		if (myLog.isDebugEnabled()) myLog.debug("completarInfoItinAnulat::" + info);
		info = (InfoItinAnulat)ItinerarisUtiles.completarIdDemaInfoItin(isu, info);
		if (!info.getErrores().isEmpty()) {
			return info;
		}
		info = (InfoItinAnulat)ItinerarisUtiles.completarTutorInfoItin(isu, info);
		if (!info.getErrores().isEmpty()) {
			return info;
		}
		info = (InfoItinAnulat)ItinerarisUtiles.completarETGRegInfoItin(isu, info);
		if (!info.getErrores().isEmpty()) {
			return info;
		}
		if (myLog.isDebugEnabled()) myLog.debug("completarInfoItinAnulat salida::" + info);
		return info;
	}
	
	/**
	 * Converts each itinerary to its map form, in list order.
	 */
	public static List<Map<String,Object>> listObjToInfo(List<InfoItinServer> data) throws DatosException {
		List<Map<String, Object>> retorno = new ArrayList<Map<String, Object>>();
		for (InfoItinServer itin:data) {
			retorno.add(itin.getInfo());
		}
		return retorno;
	}
	
	/**
	 * The reverse of listObjToInfo: each map is rebuilt into an itinerary through the factory,
	 * using the caller's session.
	 */
	public static List<InfoItinServer> listInfoToObj(InterfaceSesionUsuario isu, List<Map<String,Object>> data) throws DatosException {
		List<InfoItinServer> retorno = new ArrayList<InfoItinServer>();
		for (Map<String,Object> itin:data) {
			retorno.add(ItinerarisDemFactory.crearInfoItinServer(isu, itin));
		}
		return retorno;
	}
	
	
}

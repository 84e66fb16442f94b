// Stand-in for the framework's request object: module, process, action, key, validated flag, its data list, the session it was built with and the error, warning and information maps.
package net.obj;

import java.util.ArrayList;

import net.interfaces.InterfaceInfoProceso;
import net.interfaces.InterfaceTV;
import net.intermediacion.clases.fecha.Fecha;
import net.intermediacion.clases.fecha.FechaException;

public class InfoProceso implements InterfaceInfoProceso, java.io.Serializable {
  private String modulo;
  private String proceso;
  private String accion;
  private String clave;
  private boolean validado;
  private ArrayList datos = new ArrayList();
  private InterfaceTV interfaceTV;
  private InfoError mapaMsgErrores;
  private InfoError mapaMsgAdvertencias;
  private InfoError mapaMsgInformativos;

  public InfoProceso(InterfaceTV iTV) {
    this(null, null, null, null, iTV);
  }

  public InfoProceso(String modulo, String proceso, String accion, String clave, InterfaceTV iTV) {
    this.modulo = modulo;
    this.proceso = proceso;
    this.accion = accion;
    this.clave = clave;
    this.interfaceTV = iTV;
    mapaMsgErrores = new InfoError(iTV);
    mapaMsgAdvertencias = new InfoError(iTV);
    mapaMsgInformativos = new InfoError(iTV);
  }

  public String getModulo() {
    return modulo;
  }

  public String getProceso() {
    return proceso;
  }

  public void setProceso(String proceso) {
    this.proceso = proceso;
  }

  public String getAccion() {
    return accion;
  }

  public String getClave() {
    return clave;
  }

  public void setClave(String clave) {
    this.clave = clave;
  }

  /** True when the caller already validated the person, so lookups skip module and process checks. */
  public boolean getValidado() {
    return validado;
  }

  /** Today's date on the server, in Fecha's string form. */
  public String getFechaServidor() throws FechaException {
    return new Fecha().fechaAString();
  }

  public InterfaceTV getInterfaceTV() {
    return interfaceTV;
  }

  public ArrayList getDatos() {
    return datos;
  }

  public Object getDatos(int i) {
    return datos.get(i);
  }

  public void addDatos(Object dato) {
    datos.add(dato);
  }

  public InfoError getMapaMsgErrores() {
    return mapaMsgErrores;
  }

  public void setMapaMsgErrores(InfoError mapa) {
    mapaMsgErrores = mapa;
  }

  public InfoError getMapaMsgAdvertencias() {
    return mapaMsgAdvertencias;
  }

  public InfoError getMapaMsgInformativos() {
    return mapaMsgInformativos;
  }

  public String toString() {
    return "InfoProceso[" + modulo + "," + proceso + "," + accion + "," + clave + "] datos=" + datos
        + " errores=" + mapaMsgErrores + " advertencias=" + mapaMsgAdvertencias + " informativos=" + mapaMsgInformativos;
  }
}

// Stand-in for the framework's request interface that the entry classes and handlers receive.
package net.interfaces;

import java.util.ArrayList;
import net.intermediacion.clases.fecha.FechaException;
import net.obj.InfoError;

public interface InterfaceInfoProceso {
  String getModulo();

  String getProceso();

  void setProceso(String proceso);

  String getAccion();

  String getClave();

  void setClave(String clave);

  boolean getValidado();

  String getFechaServidor() throws FechaException;

  InterfaceTV getInterfaceTV();

  ArrayList getDatos();

  Object getDatos(int i);

  void addDatos(Object dato);

  InfoError getMapaMsgErrores();

  InfoError getMapaMsgAdvertencias();

  InfoError getMapaMsgInformativos();
}

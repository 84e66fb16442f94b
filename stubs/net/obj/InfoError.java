// Stand-in for the framework's message map: field key (CAM_ERR for general messages) -> list of messages "CODE: text", the text taken from code table ERRORES.
package net.obj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.interfaces.InterfaceTV;

public class InfoError extends HashMap {
  public static final String CAMPO_GENERAL = "CAM_ERR";
  /** Between the code and its text: callers cut the code as the first 9 characters and the text from the 12th. */
  private static final String SEPARADOR = ": ";

  private transient InterfaceTV interfaceTV;

  public InfoError(InterfaceTV iTV) {
    interfaceTV = iTV;
  }

  public void setInterfaceTV(InterfaceTV iTV) {
    interfaceTV = iTV;
  }

  public void addError(String codigo) {
    addError(CAMPO_GENERAL, codigo, (List) null);
  }

  public void addCodigoError(String codigo) {
    addError(codigo);
  }

  /** Adds every code of the list as a general message. */
  public void addError(List codigos) {
    for (int i = 0; codigos != null && i < codigos.size(); i++) {
      addError(String.valueOf(codigos.get(i)));
    }
  }

  public void addError(String campo, String codigo) {
    addError(campo, codigo, (List) null);
  }

  /** A general message whose text takes the given values in its {0}, {1}... */
  public void addError(String codigo, List valores) {
    addError(CAMPO_GENERAL, codigo, valores);
  }

  public void addError(String campo, String codigo, List valores) {
    if (codigo != null) anade(campo, mensaje(codigo, valores));
  }

  /** A message whose text is given, not taken from the code table. */
  public void addError(String campo, String codigo, String texto) {
    if (codigo != null) anade(campo, texto == null ? codigo : codigo + SEPARADOR + texto);
  }

  private void anade(String campo, String mensaje) {
    List mensajes = (List) get(campo);
    if (mensajes == null) {
      mensajes = new ArrayList();
      put(campo, mensajes);
    }
    if (!mensajes.contains(mensaje)) mensajes.add(mensaje);
  }

  public boolean contieneError(String codigo) {
    for (Iterator it = values().iterator(); it.hasNext();) {
      List mensajes = (List) it.next();
      for (int i = 0; mensajes != null && i < mensajes.size(); i++) {
        if (codigo(mensajes.get(i)).equals(codigo)) return true;
      }
    }
    return false;
  }

  /** Removes the messages with that code from every field, and the fields left with none. */
  public void eliminaError(String codigo) {
    for (Iterator it = values().iterator(); it.hasNext();) {
      List mensajes = (List) it.next();
      for (int i = mensajes == null ? -1 : mensajes.size() - 1; i >= 0; i--) {
        if (codigo(mensajes.get(i)).equals(codigo)) mensajes.remove(i);
      }
      if (mensajes == null || mensajes.isEmpty()) it.remove();
    }
  }

  /** The codes of all messages, field by field. */
  public List getCodigosErrores() {
    List codigos = new ArrayList();
    for (Iterator it = values().iterator(); it.hasNext();) {
      Collection mensajes = (Collection) it.next();
      for (Iterator m = mensajes == null ? null : mensajes.iterator(); m != null && m.hasNext();) {
        codigos.add(codigo(m.next()));
      }
    }
    return codigos;
  }

  /** Puts the values into the text's {0}, {1}...; null for a null text. */
  public static String filtraMensaje(String texto, List valores) {
    if (texto == null || valores == null) return texto;
    for (int i = 0; i < valores.size(); i++) {
      texto = texto.replace("{" + i + "}", String.valueOf(valores.get(i)));
    }
    return texto;
  }

  private String mensaje(String codigo, List valores) {
    String texto = interfaceTV == null ? null : interfaceTV.getElemento("ERRORES", codigo, "");
    texto = filtraMensaje(texto, valores);
    return texto == null || texto.length() == 0 ? codigo : codigo + SEPARADOR + texto;
  }

  private static String codigo(Object mensaje) {
    String s = String.valueOf(mensaje);
    int i = s.indexOf(SEPARADOR);
    return i < 0 ? s.trim() : s.substring(0, i);
  }
}

// Stand-in for the framework's handler interface: a handler runs the request it was built with.
package net.interfaces;

public interface InterfaceAcciones {
  InterfaceInfoProceso realizaAccion();
}

// Stand-in for the framework's marker interface of the received-service handlers.
package net.interfaces;

public interface InterfaceServiciosRecibidos {
}

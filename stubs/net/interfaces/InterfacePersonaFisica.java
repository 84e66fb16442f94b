// Stand-in for the framework's marker interface of the natural-person handlers.
package net.interfaces;

public interface InterfacePersonaFisica {
}

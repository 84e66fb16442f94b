// Stand-in for the framework's marker interface of the demand handlers.
package net.interfaces;

public interface InterfaceDemanda {
}

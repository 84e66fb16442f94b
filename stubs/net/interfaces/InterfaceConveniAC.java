// Stand-in for the framework's marker interface of the agreement (conveni) handlers.
package net.interfaces;

public interface InterfaceConveniAC {
}

// Stand-in for the framework's marker interface of the protected-collective tutor handlers.
package net.interfaces;

public interface InterfaceTutorDemColProtegit {
}

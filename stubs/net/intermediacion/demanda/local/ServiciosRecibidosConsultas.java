// Stand-in for the demand data tier's received-services queries; its callers only use the class as a log category.
package net.intermediacion.demanda.local;

public class ServiciosRecibidosConsultas {
}

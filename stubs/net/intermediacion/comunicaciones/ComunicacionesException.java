// Stand-in for the exception the communications layer throws when the national demand system cannot be reached.
package net.intermediacion.comunicaciones;

public class ComunicacionesException extends Exception {
}

// Stand-in for the framework's routing (direccionamiento) data data object: a map keyed CAM_... with its errors.
package net.obj;

public class InfoDir extends InfoBase {
}

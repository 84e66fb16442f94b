// Stand-in for the framework's communication record data object: a map keyed CAM_... with its errors.
package net.obj;

public class InfoComunicaciones extends InfoBase {
}

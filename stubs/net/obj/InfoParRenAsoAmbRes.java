// Stand-in for the framework's renewal parameter by restricted scope data object: a map keyed CAM_... with its errors.
package net.obj;

public class InfoParRenAsoAmbRes extends InfoBase {
}

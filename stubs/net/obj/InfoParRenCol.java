// Stand-in for the framework's renewal parameter by collective data object: a map keyed CAM_... with its errors.
package net.obj;

public class InfoParRenCol extends InfoBase {
}

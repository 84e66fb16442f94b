// Stand-in for the framework's job offer data object: a map keyed CAM_... with its errors.
package net.obj;

public class InfoOfe extends InfoBase {
}

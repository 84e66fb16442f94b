// Stand-in for the framework's specific availability data object: a map keyed CAM_... with its errors.
package net.obj;

public class InfoDispEsp extends InfoBase {
}

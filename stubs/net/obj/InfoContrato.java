// Stand-in for the framework's employment contract data object: a map keyed CAM_... with its errors.
package net.obj;

public class InfoContrato extends InfoBase {
}

// Stand-in for the framework's candidate (person put forward for an offer) data object: a map keyed CAM_... with its errors.
package net.obj;

public class InfoCandidato extends InfoBase {
}

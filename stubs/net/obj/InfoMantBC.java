// Stand-in for the framework's centre job-pool maintenance record data object: a map keyed CAM_... with its errors.
package net.obj;

public class InfoMantBC extends InfoBase {
}

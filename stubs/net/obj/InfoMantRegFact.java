// Stand-in for the framework's billing register maintenance record data object: a map keyed CAM_... with its errors.
package net.obj;

public class InfoMantRegFact extends InfoBase {
}

// Stand-in for the framework's unit of work for the work manager (commonj-style Work).
package local.util.SicasWM;

import net.interfaces.InterfaceInfoProceso;

public interface SicasWork extends Runnable {
  boolean isDaemon();

  void release();

  /** True when the work is the same job as another (the manager refuses a second copy). */
  boolean equals(SicasWork obj);

  /** False when a copy equal to this work may not run at the same time. */
  boolean isConcurrent();

  InterfaceInfoProceso getIip();
}

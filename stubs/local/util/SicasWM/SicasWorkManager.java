// Stand-in for the framework's work manager: runs each work on its own thread and refuses a
// non-concurrent work while an equal one is still running.
package local.util.SicasWM;

import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;

public class SicasWorkManager {
  private static final Logger myLog = Logger.getLogger(SicasWorkManager.class);
  private static final SicasWorkManager instancia = new SicasWorkManager();

  private final List<SicasWork> enEjecucion = new ArrayList<SicasWork>();

  public static SicasWorkManager getInstance() {
    return instancia;
  }

  public void ejecutar(final SicasWork work) throws SicasWorkException {
    synchronized (enEjecucion) {
      if (!work.isConcurrent()) {
        for (SicasWork otro : enEjecucion) {
          if (work.equals(otro)) {
            throw new SicasWorkException("EN_EXECUCIO");
          }
        }
      }
      enEjecucion.add(work);
    }
    Thread t = new Thread(new Runnable() {
      public void run() {
        try {
          work.run();
        } catch (RuntimeException e) {
          myLog.error("ejecutar: " + work, e);
        } finally {
          synchronized (enEjecucion) {
            enEjecucion.removeIf(w -> w == work);
          }
          work.release();
        }
      }
    }, "SicasWork-" + work);
    t.setDaemon(work.isDaemon());
    t.start();
  }
}

// Stand-in for WebLogic's TxHelper: the transaction of the current thread.
package weblogic.transaction;

public class TxHelper {
  public static Transaction getTransaction() {
    throw new UnsupportedOperationException("TxHelper.getTransaction");
  }
}

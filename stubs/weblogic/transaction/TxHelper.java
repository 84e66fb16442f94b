// Stand-in for WebLogic's TxHelper: the transaction of the current thread.
package weblogic.transaction;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Wraps the thread's UserTransaction in a proxy that throws UnsupportedOperationException for
 * enlistResource, delistResource and registerSynchronization, unlike WebLogic's transaction, which
 * supports them.
 */
public class TxHelper {
  /** The current thread's transaction while it has begun one (its status and rollback marking); null otherwise. */
  public static Transaction getTransaction() {
    final UserTransaction ut;
    try {
      ut = local.util.FactoriaConexiones.getUserTransaction();
      if (ut.getStatus() == Status.STATUS_NO_TRANSACTION) return null;
    } catch (Exception e) {
      return null;
    }
    return (Transaction) java.lang.reflect.Proxy.newProxyInstance(Transaction.class.getClassLoader(), new Class[] {Transaction.class},
        (proxy, m, args) -> {
          switch (m.getName()) {
            case "getStatus": return ut.getStatus();
            case "setRollbackOnly": ut.setRollbackOnly(); return null;
            case "commit": ut.commit(); return null;
            case "rollback": ut.rollback(); return null;
            case "getXID": return xid(("TX-" + Thread.currentThread().getId() + "-" + System.identityHashCode(ut)).getBytes());
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            case "toString": return "Transaction[" + ut.getStatus() + "]";
            default: throw new UnsupportedOperationException("Transaction." + m.getName());
          }
        });
  }

  private static javax.transaction.xa.Xid xid(final byte[] global) {
    return new javax.transaction.xa.Xid() {
      public int getFormatId() { return 0; }
      public byte[] getGlobalTransactionId() { return global; }
      public byte[] getBranchQualifier() { return new byte[0]; }
      public String toString() { return new String(global); }
    };
  }
}

// Stand-in for WebLogic's transaction: a JTA transaction that also gives its XA id.
package weblogic.transaction;

import javax.transaction.xa.Xid;

public interface Transaction extends javax.transaction.Transaction {
  Xid getXID();
}

// Stand-in for WebLogic's TransactionHelper: gives the transaction of the current thread.
package weblogic.transaction;

public class TransactionHelper {
  public static TransactionHelper getTransactionHelper() {
    return new TransactionHelper();
  }

  public Transaction getTransaction() {
    return TxHelper.getTransaction();
  }
}

/* Stand-in for the platform's holder of the server-wide transaction manager. */
package atg.dtm;

import javax.transaction.TransactionManager;

public class StaticTransactionManagerWrapper
{
  static TransactionManager sTransactionManager;

  public static void setStaticTransactionManager(TransactionManager pTransactionManager)
  {
    sTransactionManager = pTransactionManager;
  }

  public static TransactionManager getStaticTransactionManager()
  {
    return sTransactionManager;
  }
}

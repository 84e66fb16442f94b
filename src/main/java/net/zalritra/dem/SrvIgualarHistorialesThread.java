/*
 * Runs a history-equalisation job for one person on a background thread that each constructor
 * starts itself. The constructors store the document parts, history type, flags, module, process
 * and user session in fields, then start a Thread on this object. run waits three seconds and gets
 * the demand facade. It then calls igualarHistorial once for the given tipoHistorial, or, when
 * that is null, once for each of seven fixed codes in order. When no transaction is active on the
 * worker thread, each call gets its own UserTransaction, committed on success and rolled back on
 * errors; callers can block until the job ends with join.
 */
package net.zalritra.dem;

import javax.transaction.UserTransaction;

import local.seguridad.InterfaceSesionUsuario;
import local.util.FactoriaConexiones;

import net.intermediacion.demanda.EJBFachadaDemanda;
import net.intermediacion.demanda.FactoriaDemanda;
import net.obj.InfoDem;
import net.obj.InfoList;

import org.apache.log4j.Logger;

import weblogic.transaction.TransactionHelper;

public class SrvIgualarHistorialesThread implements Runnable
{
   Logger myLog = Logger.getLogger(getClass());
   /**
    * The three document parts are only ever passed on together and are concatenated in the debug
    * log. A null tipoHistorial makes run process every fixed code instead of a single one.
    */
   String perTipDoc, perNumDoc, perLetDoc, tipoHistorial;
   boolean compFecIgua;
   InfoDem oInfoDem;
   String modulo, proceso;
   /**
    * Set to true by the shortest constructor; the other two take it from the caller. It is passed
    * unchanged to every igualarHistorial call.
    */
   boolean soloDmd;
   /**
    * Stays false unless the ten-argument constructor is used.
    */
   boolean incorporaHistoricos = false;
   InterfaceSesionUsuario isu;

   /**
    * Worker thread created and started at the end of each constructor; join waits on it, so it is
    * set before any caller can get the object.
    */
   Thread t;

   /**
    * Uses soloDmd true and incorporaHistoricos false. The job begins before this constructor
    * returns.
    */
   public SrvIgualarHistorialesThread (String perTipDoc, String perNumDoc, String perLetDoc,
         String tipoHistorial, boolean compFecIgua, String modulo,
         String proceso, InterfaceSesionUsuario isu) {

      if (myLog.isDebugEnabled()) {
         myLog.debug("Iniciado el Thread para la igualación de historiales");
         myLog.debug("\nNID: " + perTipDoc + perNumDoc + perLetDoc);
         myLog.debug("\ntipoHistorial: " + tipoHistorial);
         myLog.debug("\ncompFecIgua: " + compFecIgua);
         myLog.debug("\nmodulo: " + modulo);
         myLog.debug("\nproceso: " + proceso);
      }

      this.perTipDoc = perTipDoc;
      this.perNumDoc = perNumDoc;
      this.perLetDoc = perLetDoc;
      this.tipoHistorial = tipoHistorial;
      this.compFecIgua = compFecIgua;
      this.incorporaHistoricos = false;
      this.modulo = modulo;
      this.proceso = proceso;
      this.isu = isu;
      this.soloDmd = true;

      // Starting only after every field is assigned ensures run never reads an unset value. Any
      // field set after this point might not be visible to the worker.
      t = new Thread (this);
      t.start();

   }

   /**
    * Same as the eight-argument constructor, except that soloDmd comes from the caller.
    */
   public SrvIgualarHistorialesThread (String perTipDoc, String perNumDoc, String perLetDoc,
         String tipoHistorial, boolean compFecIgua, boolean soloDmd, String modulo,
         String proceso, InterfaceSesionUsuario isu) {

      if (myLog.isDebugEnabled()) {
         myLog.debug("Iniciado el Thread para la igualación de historiales");
         myLog.debug("\nNID: " + perTipDoc + perNumDoc + perLetDoc);
         myLog.debug("\ntipoHistorial: " + tipoHistorial);
         myLog.debug("\ncompFecIgua: " + compFecIgua);
         myLog.debug("\nmodulo: " + modulo);
         myLog.debug("\nproceso: " + proceso);
      }

      this.perTipDoc = perTipDoc;
      this.perNumDoc = perNumDoc;
      this.perLetDoc = perLetDoc;
      this.tipoHistorial = tipoHistorial;
      this.compFecIgua = compFecIgua;
      this.incorporaHistoricos = false;
      this.modulo = modulo;
      this.proceso = proceso;
      this.isu = isu;
      this.soloDmd = soloDmd;

      t = new Thread (this);
      t.start();
   }
   
   /**
    * Lets the caller choose both soloDmd and incorporaHistoricos; nothing else differs from the
    * other constructors.
    */
   public SrvIgualarHistorialesThread (String perTipDoc, String perNumDoc, String perLetDoc,
         String tipoHistorial, boolean compFecIgua, boolean soloDmd, boolean incorporaHistoricos, String modulo,
         String proceso, InterfaceSesionUsuario isu) {

      if (myLog.isDebugEnabled()) {
         myLog.debug("Iniciado el Thread para la igualación de historiales");
         myLog.debug("\nNID: " + perTipDoc + perNumDoc + perLetDoc);
         myLog.debug("\ntipoHistorial: " + tipoHistorial);
         myLog.debug("\ncompFecIgua: " + compFecIgua);
         myLog.debug("\nmodulo: " + modulo);
         myLog.debug("\nproceso: " + proceso);
      }

      this.perTipDoc = perTipDoc;
      this.perNumDoc = perNumDoc;
      this.perLetDoc = perLetDoc;
      this.tipoHistorial = tipoHistorial;
      this.compFecIgua = compFecIgua;
      this.incorporaHistoricos = incorporaHistoricos;
      this.modulo = modulo;
      this.proceso = proceso;
      this.isu = isu;
      this.soloDmd = soloDmd;

      t = new Thread (this);
      t.start();
   }

   /**
    * Never throws: any exception stops the remaining calls, is logged, and leads to the cleanup in
    * finally.
    */
   @Override
   public void run () {
      EJBFachadaDemanda ejbDem = null;
      boolean txLocal = false;
      UserTransaction tx = null;

      try {
         // Delays the work by 3000 ms. An interrupt during this wait throws InterruptedException,
         // which the generic catch logs, so no history is processed at all.
         Thread.sleep(3000);
         TransactionHelper txHelp = TransactionHelper.getTransactionHelper();

         // Open a local transaction only when there is no active one already
         if (txHelp.getTransaction() == null || !FactoriaConexiones.transaccionActiva(txHelp.getTransaction())) {
             // txLocal records that this thread owns the transactions. Only then does it call
             // begin, commit or rollback; otherwise the facade calls run under the transaction
             // already active, and no commit happens here.
             txLocal = true;
             tx = FactoriaConexiones.getUserTransaction();
         }

         // The facade is released with remove in finally, even when a call fails.
         ejbDem = FactoriaDemanda.getFachadaDemanda();
         // This empty list is replaced by the result of each igualarHistorial call before it is
         // read.
         InfoList iList = new InfoList();

         // With no explicit type, seven codes are processed in the fixed order 01, 03, 04, 05, 11,
         // 13, 18, each in its own local transaction.
         if (tipoHistorial == null) {
            if (txLocal) {
                tx.begin();
            }

            iList = ejbDem.igualarHistorial (perTipDoc, perNumDoc, perLetDoc, "01", modulo, proceso,
            compFecIgua, this.soloDmd, this.incorporaHistoricos, isu);
            // A null or empty error list counts as success. Only a non-empty list triggers the
            // rollback.
            if (iList.getErrores() != null && !iList.getErrores().isEmpty()) {
                if (myLog.isDebugEnabled()) {
                    myLog.debug("Error al igualar el historial 01");
                }
                                // Rolls back only this code's work and carries on with the next
                                // code. For example, if 04 reports errors, 01 and 03 stay
                                // committed, 04 is undone, and 05 still runs.
                                if (txLocal) {
                                    tx.rollback();
                                }
            } else {
                if (txLocal) {
                    tx.commit();
                }
            }

            if (txLocal) {
                // A fresh begin is needed because the previous transaction was already committed
                // or rolled back. A UserTransaction cannot begin again while one is still active.
                tx.begin();
            }

            iList = ejbDem.igualarHistorial (perTipDoc, perNumDoc, perLetDoc, "03", modulo, proceso,
                  compFecIgua, this.soloDmd, this.incorporaHistoricos, isu);
            if (iList.getErrores() != null && !iList.getErrores().isEmpty()) {
                if (myLog.isDebugEnabled()) {
                    myLog.debug("Error al igualar el historial 03");
                }
                                if (txLocal) {
                                    tx.rollback();
                                }
            } else {
                if (txLocal) {
                    tx.commit();
                }
            }

            // Each block repeats the same begin, call, then commit-or-rollback pattern, with only
            // the history code changed.
            if (txLocal) {
                tx.begin();
            }

            iList = ejbDem.igualarHistorial (perTipDoc, perNumDoc, perLetDoc, "04", modulo, proceso,
                  compFecIgua, this.soloDmd, this.incorporaHistoricos, isu);
            if (iList.getErrores() != null && !iList.getErrores().isEmpty()) {
               if (myLog.isDebugEnabled()) {
                  myLog.debug("Error al igualar el historial 04");
               }
                            if (txLocal) {
                                tx.rollback();
                            }
            } else {
                if (txLocal) {
                    tx.commit();
                }
            }

                        if (txLocal) {
                            tx.begin();
                        }

            iList = ejbDem.igualarHistorial (perTipDoc, perNumDoc, perLetDoc, "05", modulo, proceso,
                  compFecIgua, this.soloDmd, this.incorporaHistoricos, isu);
                        if (iList.getErrores() != null && !iList.getErrores().isEmpty()) {
                            if (myLog.isDebugEnabled()) {
                                myLog.debug("Error al igualar el historial 05");
                            }
                            if (txLocal) {
                                tx.rollback();
                            }
                        } else {
                            if (txLocal) {
                                tx.commit();
                            }
                        }

                        if (txLocal) {
                            tx.begin();
                        }

            // An error here does not skip codes 13 and 18, which still get their own transactions.
            iList = ejbDem.igualarHistorial (perTipDoc, perNumDoc, perLetDoc, "11", modulo, proceso,
                  compFecIgua, this.soloDmd, this.incorporaHistoricos, isu);
            if (iList.getErrores() != null && !iList.getErrores().isEmpty()) {
               if (myLog.isDebugEnabled()) {
                  myLog.debug("Error al igualar el historial 11");
               }
                            if (txLocal) {
                                tx.rollback();
                            }
            } else {
                if (txLocal) {
                    tx.commit();
                }
            }

                        if (txLocal) {
                            tx.begin();
                        }

            iList = ejbDem.igualarHistorial (perTipDoc, perNumDoc, perLetDoc, "13", modulo, proceso,
                  compFecIgua, this.soloDmd, this.incorporaHistoricos, isu);
                        if (iList.getErrores() != null && !iList.getErrores().isEmpty()) {
                            if (myLog.isDebugEnabled()) {
                                myLog.debug("Error al igualar el historial 13");
                            }
                            if (txLocal) {
                                tx.rollback();
                            }
                        } else {
                            if (txLocal) {
                                tx.commit();
                            }
                        }

                        if (txLocal) {
                            tx.begin();
                        }

            iList = ejbDem.igualarHistorial (perTipDoc, perNumDoc, perLetDoc, "18", modulo, proceso,
                  compFecIgua, this.soloDmd, this.incorporaHistoricos, isu);
                        if (iList.getErrores() != null && !iList.getErrores().isEmpty()) {
                            if (myLog.isDebugEnabled()) {
                                myLog.debug("Error al igualar el historial 18");
                            }
                            if (txLocal) {
                                tx.rollback();
                            }
                        } else {
                            if (txLocal) {
                                tx.commit();
                            }
                        }
         } else {
            // An explicit type takes a single call and a single transaction, with the same success
            // rule as the sweep.
            if (txLocal) {
                tx.begin();
            }

            iList = ejbDem.igualarHistorial (perTipDoc, perNumDoc, perLetDoc, tipoHistorial, modulo, proceso,
                  compFecIgua, this.soloDmd, this.incorporaHistoricos, isu);
                        if (iList.getErrores() != null && !iList.getErrores().isEmpty()) {
                            if (myLog.isDebugEnabled()) {
                                myLog.debug("Error al igualar los historiales ");
                            }
                            if (txLocal) {
                                tx.rollback();
                            }
                        } else {
                            if (txLocal) {
                                tx.commit();
                            }
                        }

         }
      } catch (Exception e) {
         // An exception from begin, commit or the facade ends the whole job at that point, and
         // later codes are not processed. Only its toString is logged, not the stack trace.
         myLog.error("Error al igualar historiales " + e);
      } finally {
               try {
                // Rolls back a local transaction left active, such as when an exception is thrown
                // between begin and commit. Transactions already committed are not touched.
                if (txLocal && tx != null && FactoriaConexiones.transaccionActiva(tx)) {
                    tx.rollback();
                }
                if (ejbDem != null) {
                    // Releases the facade whether or not the work succeeded.
                    ejbDem.remove();
                }
               } catch(Exception ex) {
                   // Failures during cleanup are logged only at debug level and are otherwise
                   // ignored.
                   Logger l = Logger.getLogger(getClass().getName());
                   if (l.isDebugEnabled()) {
                       l.debug(SrvIgualarHistorialesThread.class.getName() + "| " + ex.getMessage());
                   }
               }
      }
   }

   /**
    * Blocks the caller until run has finished, whatever the outcome; an interrupt of the waiting
    * thread surfaces as InterruptedException.
    */
   public void join () throws InterruptedException {
      t.join();
   }
}

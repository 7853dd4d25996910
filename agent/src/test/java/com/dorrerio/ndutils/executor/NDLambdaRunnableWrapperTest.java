package com.dorrerio.ndutils.executor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.NDTransactionContext;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.ThreadCallOutHandler;
import com.dorrerio.ndutils.bt.NDBTConfigModel;

import java.lang.ref.WeakReference;

import org.junit.Test;

public class NDLambdaRunnableWrapperTest {

  static volatile String seen;

  /** A lambda wrapped in a transaction runs on another thread as a child flowpath of that transaction. */
  @Test
  public void wrappedLambdaRunsInTheSubmittingTransaction() throws Exception {
    Server.InstrumentationBusy = true;
    NDTransactionContext ctx = NDTransactionManager.getContext();
    ctx.setTestRunNumber(NDSys.currentTestRun);
    ctx.setBTObj(NDBTConfigModel.default_threshold);
    ctx.setTrxId("4711");
    ThreadCallOutHandler.setThreadCallOutParameters("1");
    try {
      Runnable task = NDLambdaRunnableWrapper.wrapIfNeeded(() -> seen = NDTransactionManager.getContext().getFPInstanceForFPHdr(),
          ThreadCallOutHandler.saveParentThreadLocals());
      Thread t = new Thread(task);
      t.start();
      t.join();
    } finally {
      ThreadCallOutHandler.setThreadCallOutParameters("0");
      ctx.resetTrxId();
    }
    assertTrue(seen, seen != null && seen.matches("\\d+:[^:]*:4711:"));
  }

  /** A transaction on an Undertow service entry, as merged thread callouts need, hands a task to a pool. */
  static NDTransactionContext mergedTransactionSubmitting(Runnable task) {
    NDTransactionContext ctx = NDTransactionManager.getContext();
    ctx.setTestRunNumber(NDSys.currentTestRun);
    ctx.setBTObj(NDBTConfigModel.default_threshold);
    ctx.setUnderTowServiceEntryEnable(true);
    ThreadCallOutHandler.saveParentThreadLocalsForThreadPool(task);
    return ctx;
  }

  /** With merged thread callouts, the idle sweep lets go of an ended transaction's context and keeps a live one. */
  @Test
  public void idleSweepDropsTheContextsOfEndedMergedTransactions() throws Exception {
    Server.InstrumentationBusy = true;
    NDSysEx.setEnableMergeThreadCallouts("1");
    ThreadCallOutHandler.setThreadCallOutParameters("1");
    int cleanUpCount = NDSettings.threadCleanUpCount;
    NDSettings.threadCleanUpCount = 0; // a sweep at each save a millisecond after the last one
    Runnable next = () -> {};
    NDTransactionContext[] child = new NDTransactionContext[1];
    try {
      WeakReference<NDTransactionContext> ended = new WeakReference<>(mergedTransactionSubmitting(() -> {}));
      NDSys.resetTrxIdForUnderTow();
      Thread.sleep(5);
      NDTransactionContext live = mergedTransactionSubmitting(next);
      for (int i = 0; i < 50 && ended.get() != null; i++) {
        System.gc();
        Thread.sleep(20);
      }
      assertNull(ended.get());
      Thread t = new Thread(() -> {
        ThreadCallOutHandler.setChildThreadLocalsForThreadPool(next);
        child[0] = NDTransactionManager.getContext();
      });
      t.start();
      t.join();
      assertSame(live, child[0]);
    } finally {
      NDSys.resetTrxIdForUnderTow();
      NDSettings.threadCleanUpCount = cleanUpCount;
      ThreadCallOutHandler.setThreadCallOutParameters("0");
      NDSysEx.setEnableMergeThreadCallouts("0");
    }
  }
}

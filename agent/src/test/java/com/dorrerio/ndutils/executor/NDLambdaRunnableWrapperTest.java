package com.dorrerio.ndutils.executor;

import static org.junit.Assert.assertTrue;

import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionContext;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.ThreadCallOutHandler;
import com.dorrerio.ndutils.bt.NDBTConfigModel;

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
}

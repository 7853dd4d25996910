/*
 * Wraps a Callable so that the submitting side's thread call-out data is applied on the thread
 * that runs it. call() first passes that data to ThreadCallOutHandler.setChildThreadLocals and
 * then runs the delegate. Afterwards it passes the same data to
 * NDSysEx.checkResetTrxidForThreadPoolExecutorWrapper, adding the exception when the delegate
 * fails.
 */
package com.dorrerio.ndutils.executor;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.ThreadCallOutHandler;

import java.util.concurrent.Callable;

public class NDWrapperCallable<T>  implements Callable<T>
{
  private final Callable<T> delegate;
  private final ThreadCallOutHandler.ThreadCallOutData threadCallOutData;

  public NDWrapperCallable(Callable<T> delegate, ThreadCallOutHandler.ThreadCallOutData threadCallOutData)
  {
    if(ThreadCallOutHandler.getExecutorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDWrapperCallable | constructor | inside constructor class name " + delegate.getClass().getName() + " with threadCallOutData = " + threadCallOutData);
    this.delegate = delegate;
    this.threadCallOutData = threadCallOutData;
  }
  @Override
  public T call() throws Exception
  {
    if(ThreadCallOutHandler.getExecutorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDWrapperCallable | run | start run class name " + delegate.getClass().getName() + " with threadCallOutData = " + threadCallOutData);
    // Applied before delegate.call(), so the data is in place on this thread for the whole call.
    ThreadCallOutHandler.setChildThreadLocals(threadCallOutData, true);
    // Stays null if the delegate throws, so a failing delegate makes call() return null instead of
    // throwing.
    T result = null;

    try
    {
      result = delegate.call();
      NDSysEx.checkResetTrxidForThreadPoolExecutorWrapper(threadCallOutData);
    }
    catch (Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 1)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDWrapperRunnable", "run", "Error in run delegate", e);
      }
      // The exception is not rethrown here: it goes to the reset call along with the data, and
      // execution falls through to return null.
      NDSysEx.checkResetTrxidForThreadPoolExecutorWrapper(threadCallOutData, e);
    }

    if(ThreadCallOutHandler.getExecutorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDWrapperRunnable | run | end of run");
      
    return result;
  }
}

package com.dorrerio.ndutils.executor;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.ThreadCallOutHandler;

import java.util.concurrent.RunnableFuture;

/**
 * Wraps a Runnable so that the submitting side's call-out data is applied on the worker thread
 * around delegate.run(). The static wrap chooses the wrapper type. Comparable tasks get
 * NDComparableRunnable, so ordering by the task still works. Existing wrappers, RunnableFutures
 * and null are passed through unchanged. unwrap hands back the original task, and close forwards
 * to the delegate when it is AutoCloseable.
 */
public class NDWrapperRunnable<T extends Runnable> implements Runnable, AutoCloseable
{
  /**
   * Package-private so that NDComparableRunnable can compare another wrapper's delegate directly.
   */
  final T delegate;
  private final ThreadCallOutHandler.ThreadCallOutData threadCallOutData;

  // examines the class type of the delegate runnable and creates appropriate
  // wrapper runnable
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static <T extends Runnable> Runnable wrap(T delegate, ThreadCallOutHandler.ThreadCallOutData threadCallOutData)
  {
    // Passing an existing wrapper through prevents double wrapping, and null comes back as null
    // rather than being wrapped.
    if ((delegate instanceof NDWrapperRunnable) || (delegate instanceof RunnableFuture<?>) || (delegate == null))
      return delegate;

    if (delegate instanceof Comparable)
      return new NDComparableRunnable(delegate, threadCallOutData);

    return new NDWrapperRunnable<>(delegate, threadCallOutData);
  }

  public NDWrapperRunnable(T delegate, ThreadCallOutHandler.ThreadCallOutData threadCallOutData)
  {
    if(ThreadCallOutHandler.getExecutorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDWrapperRunnable | constructor | inside constructor class name " + delegate.getClass().getName() + " with threadCallOutData = " + threadCallOutData);
    this.delegate = delegate;
    this.threadCallOutData = threadCallOutData;
  }

  @Override
  public void run()
  {
    if(ThreadCallOutHandler.getExecutorTraceLevel() > 1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDWrapperRunnable | run | start run class name " + delegate.getClass().getName() + " with threadCallOutData = " + threadCallOutData);
    }
    ThreadCallOutHandler.setChildThreadLocals(threadCallOutData, true);

    try
    {
      delegate.run();
      // Reached only when the delegate returns normally; the catch below handles the failing path.
      NDSysEx.checkResetTrxidForThreadPoolExecutorWrapper(threadCallOutData);
    }
    catch (Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 1)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDWrapperRunnable", "run", "Error in run delegate", e);
      }
      NDSysEx.checkResetTrxidForThreadPoolExecutorWrapper(threadCallOutData);
      // The exception is rethrown after the reset call. An Error thrown by the delegate is not an
      // Exception, so it skips this catch and the reset call.
      throw e;
    }

    if(ThreadCallOutHandler.getExecutorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDWrapperRunnable | run | end of run");
  }

  public Runnable unwrap()
  {
    return delegate;
  }

  public static Runnable unwrap(Runnable task)
  {
    // A task that is not a wrapper, including null, is returned unchanged.
    return (task instanceof NDWrapperRunnable<?>) ?
        ((NDWrapperRunnable<?>) task).unwrap() : task;
  }

  /**
   * Does nothing in this class; close() calls it before closing the delegate.
   */
  public void cancel()
  {
  }

  @Override
  public void close() throws Exception
  {
    cancel();
    if (delegate instanceof AutoCloseable)
    {
      ((AutoCloseable) delegate).close();
    }
  }
}

package com.dorrerio.ndutils.executor;

import com.dorrerio.ndutils.NDSysEx;
import com.dorrerio.ndutils.ThreadCallOutHandler;

public class NDLambdaRunnableWrapper implements Runnable
{
  private final Runnable runnable;
  private final ThreadCallOutHandler.ThreadCallOutData threadCallOutData;

  public NDLambdaRunnableWrapper(Runnable runnable, ThreadCallOutHandler.ThreadCallOutData threadCallOutData)
  {
    this.runnable = runnable;
    this.threadCallOutData = threadCallOutData;
  }

  @Override
  public void run()
  {
    // As in NDWrapperRunnable: the call-out data is applied to the running thread before the
    // lambda runs, and its context is closed after it.
    ThreadCallOutHandler.setChildThreadLocals(threadCallOutData, true);
    try
    {
      runnable.run();
    }
    finally
    {
      NDSysEx.checkResetTrxidForThreadPoolExecutorWrapper(threadCallOutData);
    }
  }

  public static Runnable wrapIfNeeded(Runnable task, ThreadCallOutHandler.ThreadCallOutData threadCallOutData)
  {
    // Tasks already wrapped, and tasks the filter excludes, pass through unchanged, so a task is
    // never wrapped twice.
    if ((task instanceof NDLambdaRunnableWrapper) ||
        (ExcludeFilter.exclude(ExcludeFilter.ExcludeType.RUNNABLE, task)))
      return task;

    // lambda classes carry a '/' after the last '.' in their name
    String className = task.getClass().getName();
    // The search starts at the last '.', so a '/' earlier in the name does not count; a name with
    // no '.' searches from index 0.
    if (className.indexOf('/', className.lastIndexOf('.')) > 0)
      return new NDLambdaRunnableWrapper(task, threadCallOutData);
    else
      return task;
  }
}

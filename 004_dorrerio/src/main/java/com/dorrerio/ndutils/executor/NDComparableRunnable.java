/*
 * Wraps a runnable that is also Comparable, so the wrapper can be ordered the same way as the task
 * it carries.
 */
package com.dorrerio.ndutils.executor;

import com.dorrerio.ndutils.ThreadCallOutHandler;

public class NDComparableRunnable<T extends Runnable & Comparable<T>>
    extends NDWrapperRunnable<T>
    implements Comparable<NDComparableRunnable<T>>
{
  public NDComparableRunnable(T delegate, ThreadCallOutHandler.ThreadCallOutData threadCallOutData)
  {
    super(delegate, threadCallOutData);
  }

  @Override
  public int compareTo(NDComparableRunnable<T> o)
  {
    // Only the two delegates decide the order, so wrappers sort exactly as their unwrapped tasks
    // would.
    return delegate.compareTo(o.delegate);
  }
}

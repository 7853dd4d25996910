package com.dorrerio.ndutils.backend;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDMethodMonitor;
import com.dorrerio.ndutils.Server;

/***
 * It represents Monitoring Data associated with a unique backend and having a unique thread-Id.
 */ 
 
  /*
     __ * This is used to store Backend Monitor event parameter of a thread of a backend. 
     __ The data is sent aggregated after every interval
     __ The cumulative data is not reset after aggregation, only incremental data is reset <some-counters>
  */

public class NDBackendMonitorData
{
  private long   threadId; // this is required to find out if this beckend is correspondd to same or other thread 
  private long   cumCount;
  private long   prevCumCount;
  private double sumDuration;
  private double minDuration;
  private double maxDuration;
  private long errorCumCount;
  private long errorPrevCumCount;

  private boolean isCountUpdated;

  /**
   * @param isCountUpdated the isCountUpdated to set
   */
  public void setCountUpdated(boolean isCountUpdated)
  {
    this.isCountUpdated = isCountUpdated;
  }
  
  public NDBackendMonitorData(long threadId)
  {
    this.threadId = threadId;
    init();
  }

  /**
   * Returns thread id of this backend.
   * @return long
   */
  public long getThreadId()
  {
    return threadId;
  }
  
  /***init 
 Starts a new sample: current cumulative counts become the previous ones and the duration counters are reset.
*/
  public void init()
  {
    if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "init called.");

    prevCumCount     = cumCount;
    errorPrevCumCount= errorCumCount;
    
    // min Duration is init by largest value. This will ensure that minimum duration of this backend will be set properly.
    minDuration      = Integer.MAX_VALUE;  

    // maximum duration reset to 0. Any non negative number will automatically set maximum duration.
    maxDuration      = 0;
    
    // For new sample, duration and counts are at 0 value. only on occurence of backend event, these counters will be changed.
    sumDuration      = 0;


    if (NDMethodMonitor.ndMethodMonTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", " init()| " + toString());
  }


  /**
   * The way of initialization differs for the first time and subsequent calls. To distinguish between these two, you have to use initOnStartInstrumentation()  
   *  
   * cumCount and errorCumCount are set to 0, then init() is called.
   */ 
  public void initOnStartInstrumentation(){    
    cumCount             = 0;
    errorCumCount        = 0;
    
    init();
  }

  /**
   * @return the cumCount
   */
  public long getCumCount()
  {
    return cumCount;
  }

  /**
   * @return the sumDuration
   */
  public double getSumDuration()
  {
    return sumDuration;
  }

  /**
   * @return the minDuration
   */
  public double getMinDuration()
  {
    return minDuration;
  }

  /**
   * @return the maxDuration
   */
  public double getMaxDuration()
  {
    return maxDuration;
  }

  /**
   * @return the prevCumCount
   */
  public long getPrevCumCount()
  {
    return prevCumCount;
  }
  
  /**
   * Returns error cumulative count
   * @return long
   */
  public long getErrorCumCount()
  {
    return errorCumCount;
  }

  /**
   * @param errorCumCount the errorCumCount to set
   */
  public void setErrorCumCount(long errorCumCount)
  {
    this.errorCumCount = errorCumCount;
  }

  /**
   * Returns previous error cumulative count
   * @return long
   */ 
  public long getErrorPrevCumCount()
  {
    return errorPrevCumCount;
  }

  /**
   * @param errorPrevCumCount the errorPrevCumCount to set
   */
  public void setErrorPrevCumCount(long errorPrevCumCount)
  {
    this.errorPrevCumCount = errorPrevCumCount;
  }

  

  /***updateCount 
@param duration duration
Updates the count/duration of this backend in a synchronized manner.
*/
  public synchronized void updateCount(double duration, boolean isSuccess)
  {
    if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateCount called. duration: " + duration + " id: " + Thread.currentThread().getId());

    if (duration < minDuration)
      minDuration = duration;

    if (duration > maxDuration)
      maxDuration = duration;
    
    cumCount++;
    
    sumDuration += duration;
    
    if (!isSuccess)
    {
      errorCumCount++;
    }
    // Tells the reporter this thread was active this interval, which prevents its data from being
    // removed as a dead thread.
    isCountUpdated = true;
    
    if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateDuration() | " + toString());

  }
  
  /**
   * Merges a batch: cumCount grows by totalCount, and a failed batch adds totalCount errors.
   */
  public synchronized void updateTotalCount(double totalDur, int totalCount, double min , double max, boolean isSuccess)
  {
    if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateCount called. duration: " + totalDur + " id: " + Thread.currentThread().getId());

    if (min < minDuration)
      minDuration = min;

    if (max > maxDuration)
      maxDuration = max;
    
    cumCount += totalCount;
    
    sumDuration += totalDur;
    
    if (!isSuccess)
    {
      errorCumCount += totalCount;
    }
    isCountUpdated = true;
    
    if (NDMethodMonitor.ndMethodMonTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateDuration() | " + toString());

  }

  public boolean getIsCountUpdated()
  {
    return isCountUpdated;
  }

  /**
   * Used to distinguish this data from others.
   * @return String
   */
  @Override
  public String toString()
  {
    return "Backend Method Data: " + 
           "Thread Id = " + threadId + 
           ", Cumulative Count = " + cumCount + 
           ", Previous Cumulative Count = " + prevCumCount +
           ", Error cumulative Count = "  + errorCumCount +
           ", Previous Error Cumulative Count = "  + errorPrevCumCount +
           ", Minimum Duration = " + minDuration +
           ", Maximum Duration  = " + maxDuration +
           ", sumDuration = " + sumDuration ;
  } 


  public static void main(String[] args)
  {
    NDBackendMonitorData ns = new NDBackendMonitorData(33);
  }
}

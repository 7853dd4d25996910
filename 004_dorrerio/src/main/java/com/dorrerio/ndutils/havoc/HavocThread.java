/*
 * Idle thread used to fill a thread group. It sleeps for sleepTime milliseconds in a loop until
 * its stop flag is set or it is interrupted. An interrupt during sleep ends the loop through the
 * catch, which logs it.
 */
package com.dorrerio.ndutils.havoc;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

class HavocThread extends Thread
{
  /**
   * Volatile so that a flag set from another thread is seen by the loop. The flag is checked only
   * between sleeps, so a flagged thread can run for up to one more sleepTime.
   */
  volatile boolean isStopThread = false;

  long sleepTime;
  

  public HavocThread(ThreadGroup tg, String name)
  {
    super(tg, name);
  }

  public long getSleepTime()
  {
    return sleepTime;
  }

  public void setSleepTime(long sleepTime)
  {
    this.sleepTime = sleepTime;
  }

  public boolean getIsStopThread()
  {
    return isStopThread;
  }
  
  public void setIsStopThread(boolean isStopThread)
  {
    this.isStopThread = isStopThread;
  }
  
  
  @Override
  public void run()
  {
    try
    {
      while (!isStopThread && !Thread.currentThread().isInterrupted())
      {    
        Thread.sleep(sleepTime);
      }
    }
    catch (Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
      {
       NDListener.logBCIError(Server.TestRunIDValue, "NDThreadLeakHavoc", "HavocThread", e.getMessage(),e);
      }
    }
  }
}

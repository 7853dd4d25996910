/*
 * Simulates a thread leak driven by an NDNetHavocRequestBean, in three phases. During shoot-up,
 * HavocThreads are started in a shared group each second; during the stable phase they are held;
 * during tumble they are stopped in batches each second. The constructor stores and normalizes the
 * request, then run() executes threadLeakSimulation. All state is static, so every instance and
 * stopThread share one list and one group. When the request's enable value leaves 1 (or becomes 0
 * in the stable phase), stopThread ends the listed threads.
 */
package com.dorrerio.ndutils.havoc;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDNetHavocMonitor;
import com.dorrerio.ndutils.NDNetHavocRequestBean;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.util.ArrayList;
import java.util.List;

public class NDThreadLeakHavoc extends Thread
{
  static boolean isAlive = false;

  static NDNetHavocRequestBean reqBean;

  /**
   * Threads started per second during shoot-up: numberOfThreads divided by shootUpDuration, using
   * integer division.
   */
  static int threadCreationRate = 0;

  static int threadTumbleRate = 0;

  /**
   * Keeps threads in start order; the tumble phase stops them from the head, so the oldest go
   * first.
   */
  static List<HavocThread> threadList = new ArrayList<HavocThread>();
  
  static ThreadGroup havocThreadsGroup = new ThreadGroup("havocThreadsGroup");
  

  // to stop the thread.
  public static void stopThread()
  {
    try
    {
      
      if(NDSys.getBCITrace() > 0)
      { 
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDThreadLeakHavoc | stopThread |  stopping all the thread are  " + havocThreadsGroup.activeCount() +" size of list "+ threadList.size() );
        
      }
      
      // The interrupt wakes threads that are sleeping, while the flag set below ends any that are
      // between sleeps.
      havocThreadsGroup.interrupt();
      
      for(HavocThread thread : threadList)
      {
        if(thread != null)
        {
          thread.setIsStopThread(true);
        }
      }
      threadList.clear();
    }
    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
      {
       NDListener.logBCIError(Server.TestRunIDValue, "NDThreadLeakHavoc", "stopThread", e.getMessage(),e);
      }
    } 
  }

  public NDThreadLeakHavoc(NDNetHavocRequestBean reqBean)
  {
    NDThreadLeakHavoc.reqBean = reqBean;
    initiateThread(reqBean);
  }

  public static void initiateThread(NDNetHavocRequestBean reqBean)
  {
    // more than 30000 threads requested: respond to the caller right away; threadLeakSimulation
    // then skips the request
    if (reqBean.getNumberOfThreads() > 30000)
    {
      NDNetHavocMonitor.sendSuccessResponse(reqBean, "havocCompleted");
    }

    // A zero duration becomes 1 second because both durations are later used as divisors.
    if (reqBean.getShootUpDuration() == 0)
    {
      reqBean.setShootUpDuration(1);
    }
    if (reqBean.getTumbleDuration() == 0)
    {
      reqBean.setTumbleDuration(1);
    }
  }

  // to call the run method of tread
  public void run()
  {
    try
    {
      threadLeakSimulation(reqBean);
    }
    catch (InterruptedException e)
    {
      // An interrupt of the simulation thread also interrupts every havoc thread in the group and
      // drops them from the list.
      havocThreadsGroup.interrupt();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "NDThreadLeakHavoc | run | catch block of method run interrupted ");
      threadList.clear();
    }
  }

  public static void threadLeakSimulation(NDNetHavocRequestBean reqBean) throws InterruptedException
  {
    if (reqBean.getNumberOfThreads() > 30000)
    {
      return;
    }
    try
    {
      int duration = (int) reqBean.getShootUpDuration();

      // For example, 100 threads over 30 seconds gives 3 per second, but 10 threads over 30
      // seconds gives 0, so the loop only sleeps.
      threadCreationRate = reqBean.getNumberOfThreads() / duration;

      for (int i = 0; i < duration; i++)
      {
        if (NDSys.getBCITrace() > 2)
        {         
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDThreadLeakHavoc | threadLeaksSimulation | number of active threads are in shootup  " + reqBean.getEnable() +" size of list "+ threadList.size() + " active threads are " + havocThreadsGroup.activeCount());
        }

        if (reqBean.getEnable() != 1)
        {
          stopThread();
          break;
        }
        
        for(int j = 0;j<threadCreationRate;j++)
        {
          String threadName = "nd-thread-leak-" +  Integer.toString(threadList.size());          
          HavocThread t = new HavocThread(havocThreadsGroup, threadName);
          threadList.add(t);
          t.setSleepTime(reqBean.getThreadSleepTimeInMS());
          t.start();       
        }
           
        Thread.sleep(1000);
      }
      
      // Starts the remainder that integer division left out. With 100 over 30 seconds, 90 start in
      // the loop and the last 10 start here; with 10 over 30 seconds, all 10 start here.
      if(reqBean.getEnable() == 1 && threadList.size() < reqBean.getNumberOfThreads())
      {
        int diff = reqBean.getNumberOfThreads() - threadList.size() ;
        for(int i = 0;i<diff;i++)        
        {
          String threadName = "t" + Integer.toString(threadList.size()+1);
          HavocThread t = new HavocThread(havocThreadsGroup, threadName);
          threadList.add(t);
          t.setSleepTime(reqBean.getThreadSleepTimeInMS());
          t.start();
          
        } 
      }
      
      if (NDSys.getBCITrace() > 2)
      {
       NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDThreadLeakHavoc | threadLeaksSimulation | number of active threads are  "  +  havocThreadsGroup.activeCount() + " size of list "+ threadList.size());
      }

      // Multiplying by 1000L makes the product a long, so a large stable duration cannot overflow
      // int.
      long stableDurationInMS = reqBean.getStableDuration() * 1000L;
      long currTime = System.currentTimeMillis();

      while (System.currentTimeMillis() - currTime < stableDurationInMS)
      {
        // Enable is polled once a second, so a disable is noticed within about one second.
        if (reqBean.getEnable() == 0)
        {
          stopThread();
          break;
        }
        Thread.sleep(1000);
      }

      // Math.max keeps the step at least 1 when numberOfThreads is smaller than tumbleDuration.
      // For example, 100 threads over 30 seconds stops 3 per second, taking about 34 rounds.
      threadTumbleRate = Math.max(1, reqBean.getNumberOfThreads() / (int) reqBean.getTumbleDuration());
      for (int i = 0; i < reqBean.getNumberOfThreads() && threadList.size() > 0; i += threadTumbleRate)
      {
        if (reqBean.getEnable() != 1)
        {
          stopThread();
          break;
        }
        
         for(int j = 0;j<threadTumbleRate && threadList.size() > 0 ;j++)        
         {
           // Each thread is taken from the head and removed by identity. It only has its flag set,
           // so it exits after its current sleep rather than at once.
           HavocThread t = threadList.get(0);
           t.setIsStopThread(true);
           threadList.remove(t);
         }
         if (NDSys.getBCITrace() > 2)
         {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDThreadLeakHavoc | threadLeaksSimulation |  tumble duration number of active threads are  "  +  havocThreadsGroup.activeCount()+ " size of list "+ threadList.size());
         }
         Thread.sleep(1000);
       }
      // Wakes any threads still sleeping in the group, including flagged ones, so none outlast the
      // simulation by a sleep period.
      havocThreadsGroup.interrupt();  
      threadList.clear();
      if (NDSys.getBCITrace() > 0)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDThreadLeakHavoc | threadLeaksSimulation |  after completion  duration number of active threads are  "  +  havocThreadsGroup.activeCount()+" size of list "+ threadList.size());
       }
    }
    catch (Exception e)
    {
      // if this is an interruption exception then pass it back up.
      if (e instanceof InterruptedException)
        throw e;

      // Other failures are logged and swallowed; threads already started stay in the list and keep
      // running until they are stopped.
      NDListener.logBCIError(Server.TestRunIDValue, "NDThreadLeakHavoc", "threadLeaksSimulation",
          e.getMessage(), e);
    }

  }

}

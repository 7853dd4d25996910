package com.dorrerio.ndutils.havoc;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDNetHavocMonitor;
import com.dorrerio.ndutils.NDNetHavocRequestBean;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class NDThreadLeakHavoc implements Runnable{
  /**
   * Never read.
   */
  static boolean isAlive = false;
  static NDNetHavocRequestBean reqBean;
  static int threadCreationRate = 0;
  static int threadTumbleRate = 0;
  /**
   * Holds only threads not yet told to stop; tumbling removes entries from the front as it stops
   * them.
   */
  static List<HavocThread> threadList = new ArrayList<HavocThread>();
  /**
   * Every leaked thread joins this group, so a single interrupt reaches all of them.
   */
  static ThreadGroup havocThreadsGroup = new ThreadGroup("havocThreadsGroup");

  public static void stopThread() {
    havocThreadsGroup.interrupt();
    threadList.clear();
  }

  public NDThreadLeakHavoc(NDNetHavocRequestBean reqBean) {
    // Writes the static field, so a later instance replaces the request used by earlier ones.
    this.reqBean = reqBean;
    initiateThread(reqBean);
  }

  /**
   * Prepares the request before a run: sends a completion response when more than 30000 threads
   * are requested and defaults zero shoot up and tumble durations to 1
   * @param reqBean NDNetHavocRequestBean
   */
  public static void initiateThread(NDNetHavocRequestBean reqBean)
  {
    if(reqBean.getNumberOfThreads() > 30000){
     // Only sends the response; threadLeakSimulation then skips the request.
     NDNetHavocMonitor.sendSuccessResponse(reqBean, "havocCompleted");
    }
    // Zero durations become 1 so the rate divisions in threadLeakSimulation never divide by zero.
    if(reqBean.getShootUpDuration() == 0)
      reqBean.setShootUpDuration(1);
    if(reqBean.getTumbleDuration() == 0)
      reqBean.setTumbleDuration(1);

  }

  @Override
  public void run() {

    try{
      threadLeakSimulation(reqBean);
    }
    catch(InterruptedException e){
      havocThreadsGroup.interrupt();
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDThreadLeakHavoc | run | catch block of method run interrupted ");
      threadList.clear();
    }
  }



  /**
   * Method to leak threads: creates #numberOfThreads over #shootUpDuration seconds, keeps them
   * for #stableDuration seconds and then stops them over #tumbleDuration seconds
   */
  public static void threadLeakSimulation(NDNetHavocRequestBean reqBean) throws InterruptedException
  {
     if(reqBean.getNumberOfThreads() > 30000){
       return;
     }
     try {
      int duration = (int)reqBean.getShootUpDuration();
      //creating threads every second at the creation rate calculated from the shoot up duration
      threadCreationRate = reqBean.getNumberOfThreads() / duration;
      for(int i = 0 ; i < duration; i++)
      {
        if(NDSys.getBCITrace() > 2){
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDThreadLeakHavoc | threadLeaksSimulation "
                  + "| number of active threads are in shootup  " + reqBean.getEnable() + " size of list " + threadList.size() + " active threads are "  + havocThreadsGroup.activeCount());
        }
        // Any value other than 1 aborts the ramp, while the stable phase aborts only on 0.
        if(reqBean.getEnable() != 1){
          stopThread();
          return;
        }

        for(int j = 0 ; j < threadCreationRate ; j++){
          // Names continue from the current list size, so they stay unique during the ramp.
          String threadName = "nd-thread-leak-" + Integer.toString(threadList.size());
          HavocThread t = new HavocThread(havocThreadsGroup, threadName );
          threadList.add(t);
          t.setSleepTime(reqBean.getThreadSleepTimeInMS());
          t.start();
        }
        Thread.sleep(1000);
      }
      // if the size of threadList is less then acutal no.of threads then remaining threads will be added in threadList
      if(threadList.size() < reqBean.getNumberOfThreads()){
        int diff = reqBean.getNumberOfThreads() - threadList.size();
        for(int i = 0; i < diff; i++){
          String threadName = "t" + Integer.toString(threadList.size()+1);
          HavocThread t = new HavocThread(havocThreadsGroup, threadName );
          threadList.add(t);
          t.setSleepTime(reqBean.getThreadSleepTimeInMS());
          t.start();
        }
      }
      if(NDSys.getBCITrace() > 2){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDThreadLeakHavoc | threadLeaksSimulation "
                + "| number of active threads are  " + havocThreadsGroup.activeCount() + " size of list " + threadList.size());
      }
      long stableDurationInMS = reqBean.getStableDuration()*1000; // converting sec to milli sec
      long currTime = System.currentTimeMillis();

      //Until the given stableDurationInMS threads will not be terminated. After duration is over threads will be terminated
      while (((System.currentTimeMillis() - currTime) < stableDurationInMS)) {
        if(reqBean.getEnable() == 0){
          stopThread();
          break;
        }
        Thread.sleep(1000);
      }

          // At least 1 so the loop advances even when the duration is longer than the thread
          // count.
          threadTumbleRate = Math.max(1, reqBean.getNumberOfThreads() / (int)reqBean.getTumbleDuration());

        for(int i = 0; i < reqBean.getNumberOfThreads() && threadList.size() > 0; i += threadTumbleRate)
        {
          if(reqBean.getEnable() != 1){
            stopThread();
            break;
          }
          //terminating thread based on thread tumbling rate
          for(int j = 0; j < threadTumbleRate&& threadList.size() > 0; j++){
            HavocThread t = threadList.get(0);// it will always get first element of threadList
            t.setIsStopThread(true);
            // Removal by object scans the list; the thread is not interrupted and is only flagged
            // to stop.
            threadList.remove(t);
          }
          if(NDSys.getBCITrace() > 2){
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDThreadLeakHavoc | threadLeaksSimulation "
                  + "|  tumble duration number of active threads are  " + havocThreadsGroup.activeCount() + " size of list " + threadList.size());
            }
          Thread.sleep(1000);
        }

        // Interrupts any thread still in the group, including those left over when an abort broke
        // out of the tumble.
        havocThreadsGroup.interrupt();
        threadList.clear();
      if(NDSys.getBCITrace() > 0){
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDThreadLeakHavoc | threadLeaksSimulation "
                + "|  after completion  duration number of active threads are  " + havocThreadsGroup.activeCount() + " size of list " + threadList.size());
      }

    }
    catch(Exception e){
      // Rethrown so that run() handles interruption.
      if(e instanceof InterruptedException)
      {
        throw e;
      }

      StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      NDListener.logBCIError(Server.TestRunIDValue,
                "NDThreadLeakHavoc", "threadLeaksSimulation", sw.toString());

    }

  }
}

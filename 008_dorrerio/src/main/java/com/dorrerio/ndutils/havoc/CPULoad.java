package com.dorrerio.ndutils.havoc;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDNetHavocRequestBean;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.util.ArrayList;
import java.util.List;

// Creates CPU utilization with busy threads that sleep for part of each interval
public class CPULoad {
  // numCores - number of cores ex 2
  // numThreadPerCore - number of thread on each cores
  // load - CPU utilization as a fraction (ex 0.5 for 50%)
  // duration - shoot-up-duration/tumble-down-duration
  // isAlt - alternate way of creating load
  // segments - number of sleeps per 100 ms in the alternate way
  // numOfMilliCores - millicores beyond the whole cores (1000 millicores = one core)
  public static void createLoad(int numCore, int numThreadsPerCore, double load, long duration, boolean isAlt, int segments, double numOfMilliCores)  throws InterruptedException {
    
    // store all threads created in a list
    List<Thread> threads = new ArrayList<Thread>();

    // Both paths scale the extra thread's load by the millicore fraction.
    if(isAlt) {
      // create threads 
      for (int thread = 0; thread < numCore * numThreadsPerCore; thread++) {
        // One thread per hardware thread, so 2 cores with 2 threads each start 4 busy threads.
        threads.add(new AltBusyThread("Thread" + thread, load, duration, segments));
      }
      
      if(numOfMilliCores > 0)
      {
        threads.add(new AltBusyThread("Thread", load * (numOfMilliCores / 1000), duration, segments));
      }
    } else {     
      // create threads 
      for (int thread = 0; thread < numCore * numThreadsPerCore; thread++) {
        if(NDNetHavocRequestBean.getEnableHavocLogs() > 2)
         NDListener.logBCITrace(Server.TestRunIDValue, "", "", "inside createLoad of for loop = millicore : " + numOfMilliCores + " , load : " + load);
        threads.add(new BusyThread("Thread" + thread, load, duration));
      }
      
      // The extra thread covers the part of a core beyond the whole cores and only gets a share of
      // the load.
      if(numOfMilliCores > 0)
      {
        // loadPerc will tell us how much millicore present inside percentage from a core.
        double loadPerc = numOfMilliCores/1000 * 100;
        
        // multiplying loadperc with the load
        double loadForMillicore = load * (loadPerc/100);
        // Example: 500 millicores at load 0.6 gives loadPerc 50 and loadForMillicore 0.3.
        if(NDNetHavocRequestBean.getEnableHavocLogs() > 2)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "inside createLoad = millicore : " + numOfMilliCores + " loadForMillicore = " + loadForMillicore + " , load : " + load);
        
        // creating BusyThread for numOfMilliCores load
        threads.add(new BusyThread("Thread", loadForMillicore, duration));
      }
    }

    // Every thread is started before any is joined, so they all run at once rather than one after
    // another.
    for (Thread thread : threads) {
      thread.start();
    }

    // This blocks until every thread's duration has run out or the stop flag has ended it, so the
    // caller's next step starts only after this one.
    for (Thread thread : threads) {
      thread.join();
    }
  }

  // by wasting time
  private static class BusyThread extends Thread {
    private final double load;
    private final long duration;

    public BusyThread(String name, double load, long duration) {
      super(name);
      this.load = load;
      this.duration = duration;
    }

    @Override
    public void run() {
      long startTime = System.currentTimeMillis();
      try {
        // Wall-clock loop: spinning here is what burns CPU, and the occasional sleep lowers the
        // duty cycle.
        for (long currentTime = System.currentTimeMillis(); currentTime - startTime < duration; currentTime = System.currentTimeMillis()) {
          // isHavocStopped is set on receiving a stop havoc request and the loop will stop
          if (NDCPUUtilHavoc.isHavocStopped) {
            if(NDSys.getBCITrace() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "CPULoad.java | run | isHavocStopped" + NDCPUUtilHavoc.isHavocStopped);
            return;
          }
          // Every 100 ms, sleep
          if (currentTime % 100 == 0) 
            Thread.sleep((long) Math.floor((1 - load) * 100));
        }
      } catch (InterruptedException e) { e.printStackTrace(); }
    }
  }
  
  // by wasting time
  private static class AltBusyThread extends Thread {
    private final double load;
    private final long duration;
    private final int segments;

    public AltBusyThread(String name, double load, long duration, int segments) {
      super(name);
      this.load = load;
      this.duration = duration;
      this.segments = segments;
    }

    @Override
    public void run() {
      long startTime = System.currentTimeMillis();
      try {
        for (long currentTime = System.currentTimeMillis(); currentTime - startTime < duration; currentTime = System.currentTimeMillis()) {
          // isHavocStopped is set on receiving a stop havoc request and the loop will stop
          if (NDCPUUtilHavoc.isHavocStopped)
            return;
          // With segments above 100, this floors to 0 and the modulo below throws
          // ArithmeticException. Example: 2 segments gives 50 ms intervals.
          long segmentInterval = (long) Math.floor(100.0 / segments);
          if (currentTime % segmentInterval == 0) {
            // Example: a 50 ms interval at load 0.6 sleeps 20 ms.
            long sleepFor = (long) Math.floor(segmentInterval*(1 - load));
            Thread.sleep(sleepFor);
          }
        }
      } catch (InterruptedException e) {}
    }
  }  
}

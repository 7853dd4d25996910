/*
 * Grows heap usage gradually: applyMemoryHeapHavoc turns a leak size in megabytes into a count of
 * fixed-size objects and adds one per step to the request's memoryLeaks list, sleeping between
 * steps so the growth is spread over the requested time. run passes the static bean set by the
 * most recent constructor call, so every instance shares it. Setting isHavocStopped makes the loop
 * call releaseHeap and end early.
 */
package com.dorrerio.ndutils.havoc;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDNetHavocMonitor;
import com.dorrerio.ndutils.NDNetHavocRequestBean;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

public class NDMemoryHeapHavoc implements Runnable {


  static NDNetHavocRequestBean bean;
  /**
   * Volatile so a stop set from another thread is seen by the loop, which checks it before adding
   * each object.
   */
  public static volatile boolean isHavocStopped = false;

  public NDMemoryHeapHavoc(NDNetHavocRequestBean reqBean) {
    bean = reqBean;
  }
  @Override
  public void run() {
    applyMemoryHeapHavoc(bean);
  }

  public static void applyMemoryHeapHavoc(NDNetHavocRequestBean reqBean) {
    try {

      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMemoryHeapHavoc | applyMemoryHeapHavoc | Before apply memory Havoc ");
      }
      NDNetHavocMonitor.printMemoryUsages();

      // Converting MB to bytes for memory leak size
      long size = reqBean.getLeaksINMB() * 1024l * 1024l;

      // Total time over which the leak is spread
      long delayinMilliSec = reqBean.getMemoryLeaksInSec();

      // Per-object size used to convert bytes to a count; e.g. 10 MB = 10485760 bytes / 30973
      // gives 338 objects.
      long singleObjectSize = 30973;

      int objToBeCreated = (int) (size / singleObjectSize);

      // The value is treated as milliseconds; e.g. 60000 / 338 sleeps 177 ms per object. Below
      // 30973 bytes the count is 0, this division throws ArithmeticException and the catch logs
      // it.
      long delay = delayinMilliSec / objToBeCreated;

      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMemoryHeapHavoc | applyMemoryHeapHavoc "
                + "| size " + size + "  delayinMilliSec  " + delayinMilliSec
                + " singleObjectSize  " + singleObjectSize + "  delay  " + delay);
      }

      // Each iteration adds one object to the leak list and then waits for delay
      for (int i = 0; i < objToBeCreated; i++) {
        if (isHavocStopped) {

          releaseHeap(bean);
          break;
        }

        reqBean.memoryLeaks.add(new NDNetHavocMonitor.MyObject());

        // An interrupt here ends the loop through the catch, leaving the objects already added in
        // the list.
        Thread.sleep(delay);
      }

      if (NDSys.getBCITrace() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                "NDMemoryHeapHavoc | applyMemoryHeapHavoc | After applied memory Havoc Size of leak " + reqBean.memoryLeaks.size() + " singleObjectSize " + singleObjectSize);
      }


    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDMemoryHeapHavoc | applyMemoryHeapHavoc", "", "Exception occured while Handling applyMemoryHeapHavoc :", e);
      }
    }

    if (NDSys.getBCITrace() > 1) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMemoryHeapHavoc | applyMemoryHeapHavoc | After apply memory Havoc ");
    }

    // Runs after both normal completion and a caught exception, so usage can be compared with the
    // earlier print.
    NDNetHavocMonitor.printMemoryUsages();
  }


  //releaseHeap method is for releasing the memory which was allocated. The memory will be freed after garbage collection
  public static void releaseHeap(NDNetHavocRequestBean reqBean) {
    // Dropping the references makes the objects collectable; System.gc only requests a collection.
    reqBean.memoryLeaks.clear();

    System.gc();
  }


}

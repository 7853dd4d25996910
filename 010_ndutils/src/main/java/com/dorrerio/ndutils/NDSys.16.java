/*
 * Holds agent settings in static fields and per-thread flowpath state in ThreadLocals, and turns
 * JVM management data into CPU, wait and sync times. String settings are parsed into mode ints and
 * flags, and bad input is either ignored or logged while the previous value stays. Flowpath timers
 * are called in pairs: first with isFPEnds false to store the thread's current counter, then with
 * true to get the difference and clear it. Method-level start helpers return a reading, or -1 when
 * capture is off or the method is filtered out. The matching total helper turns a positive start
 * reading into an elapsed value. threadMXBeanObj must be assigned before any timing call.
 */
package com.dorrerio.ndutils;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/*
 * Agent settings and helpers for JVM property collection, CPU, wait and sync time capture per
 * flowpath and per method, service method tracking, and the correlation and heartbeat settings.
 */
public class NDSys
{

  /**
   * Stays "NA" while capture is off; setCorrelationIdHeader keeps this field and
   * captureCorrelationEnabled in step.
   */
  private static String correlationIdHeader = "NA";
  public static boolean captureCorrelationEnabled = false;
  /**
   * Holds the heartbeat as a count of flush intervals, not the raw configured value; 0 when it is
   * unset or invalid.
   */
  private static int ndcBciDataConnectionHeartBeat = 0;
  /**
   * Both start-reading methods return -1 once the thread's service method count goes past this, so
   * with 100 the 100th call passes and the 101st is refused.
   */
  private static int bciMaxServiceMethodsPerFP = 100;// Maximum number of service methods we will capture per flowpath.
  /**
   * These descriptors keep their "NA" or 0 defaults until collectJVMProperties succeeds in reading
   * them.
   */
  private static int noOfProcessor = 0;
  private static String archType = "NA";
  private static String version = "NA"; // JVM version
  private static String vmName = "NA";
  private static String vmVendor = "NA";
  private static String osName = "NA";
  private static String osVesion = "NA";

  /**
   * Neither status code is changed by any method here; only the getters below read them.
   */
  private static int unhandledMinExpectedStatusCode = 200;
  private static int unhandledStatusCode = 500;

 
  /**
   * Reads each value in order inside one try, so if a bean call throws, fields already read keep
   * their new values, later ones keep their defaults, and only a warning is printed.
   */
  public static void collectJVMProperties()
  {
    try
    {
      // Collect JVM Info
      version = java.lang.management.ManagementFactory.getRuntimeMXBean().getVmVersion();
      vmName = java.lang.management.ManagementFactory.getRuntimeMXBean().getVmName();
      vmVendor = java.lang.management.ManagementFactory.getRuntimeMXBean().getVmVendor();
      osName = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getName(); 
      osVesion = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getVersion(); 
      archType = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getArch();  
      noOfProcessor = java.lang.management.ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
    }
    catch(Exception ex)
    {  
      System.out.println("ND:- WARNING -> Not able to collect JVM properties using management factory runtime and operating system beans.");
    }
  }
    /**
     * Like the getters that follow, returns whatever collectJVMProperties stored, or the default
     * if it never ran or failed first.
     */
    public static int getNoOfProcessor() 
    {
        return noOfProcessor;
    }

    public static String getArch() 
    {
        return archType;
    }

    public static String getVersion() 
    {
        return version;
    }

    public static String getVmName() 
    {
        return vmName;
    }

    public static String getVmVendor() 
    {
        return vmVendor;
    }

    public static String getOsName() 
    {
        return osName;
    }

    public static String getOsVesion() 
    {
        return osVesion;
    }


  // Mode to capture cloudant database operations 
  private static int cloudantBackendMode;
  
  /**
   * Invalid or null input is swallowed, so the previous mode stays (0 before any successful
   * parse); "2" sets 2, "x" changes nothing.
   */
  public static void parseAndSetCloudantMode(String value)
  {
    try
    {
      cloudantBackendMode = Integer.parseInt(value);
    }
    catch (Exception e)
    {
    }
  }
  
  public static int getCloudantBackendMode ()
  {
    return cloudantBackendMode;
  }

  // Heartbeat logging mode
  private static int heartbeatLogMode;
  /**
   * Same parse rule as the cloudant mode: unparsable input leaves heartbeatLogMode as it was.
   */
  public static void parseAndSetHeartBeatLogs(String value)
  {
    try
    {
      heartbeatLogMode = Integer.parseInt(value);
    }
    catch (Exception e)
    {
    }
  }

  // Marks the current flowpath to be logged completely, up to the entry method max depth.
  public static void makeCompleteFlowpath()
  {
    // Affects only the calling thread; replacing the default target of 9999 with
    // entryMethodMaxDepth makes the depth check in the start-reading methods use the configured
    // limit.
    tlLogCompleteFlowPath.set(true);
    tlTargetDepth.set(entryMethodMaxDepth);
  }

  /**
   * The initial value is read from fpCounter the first time a thread calls get, so each thread
   * starts at whatever fpCounter holds then; the start-reading methods refuse depths below 1 or
   * above tlTargetDepth.
   */
  public static ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>()
  {
    @Override
    protected Integer initialValue()
    {
      return fpCounter;  // initialized to fpCounter
    }
  };
  /**
   * Set to the method id only when a start reading is taken at depth 1; it stays 0 on threads
   * where that never happens.
   */
  public static ThreadLocal<Integer> tlServiceMethodId = new ThreadLocal<Integer>()
  {
    @Override
    protected Integer initialValue()
    {
      return 0;
    }
  };
  /**
   * Counts calls per thread to the two start-reading methods that get past the test run, mode and
   * isMethodForFp checks; each of the two methods increments it separately.
   */
  private static ThreadLocal<Integer> tlServiceMethodCount = new ThreadLocal<Integer>()
  {
    @Override
    protected Integer initialValue()
    {
      return 0;
    }
  };


  // Test run number captured for the current thread.
  public static ThreadLocal<Long> tlTestRunNumber =    new ThreadLocal<Long>() { 
  // Starts at 0, matching the default currentTestRun, so threads pass the test run check until
  // currentTestRun is changed.
  protected Long initialValue() { Long testRun = 0L; return (testRun); }};
  // Current test run. By default current test run is 0
  public static long currentTestRun = 0;

  /**
   * Set to true only by makeCompleteFlowpath; here it is read only when building trace messages.
   */
  public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>()
  {
    @Override
    protected Boolean initialValue()
    {
      return false;
    }
  };
  /**
   * The default of 9999 lets any depth from 1 to 9999 pass the depth check until
   * makeCompleteFlowpath lowers or raises it.
   */
  public static ThreadLocal<Integer> tlTargetDepth = new ThreadLocal<Integer>()
  {
    @Override
    protected Integer initialValue()
    {
      return 9999;
    }
  };
  /**
   * Gates trace output: above 0 the parsed settings are logged, above 1 refused entries are
   * logged, above 2 limit refusals, and above 5 the depth-1 id assignment.
   */
  public static int bciTraceLevel;


  // Target depth used when a complete flowpath is logged
  private static int entryMethodMaxDepth;
  // Trace level for flowpath time capture
  private static int fpTraceLevel;


  /**
   * Every timing method dereferences this without a null check, so it must be assigned first.
   */
  public static ThreadMXBean threadMXBeanObj;
  /**
   * Mode values parsed with Integer.decode; the isCpuAt... and isMethodBreakDownAt... helpers
   * interpret them.
   */
  public static int enableFPCpuTime;
  public static int enableCpuTime;
  public static boolean captureChildFPCPUTime;
  public static int enableMethodBreakDownTime;
  public static boolean captureChildFPMethodBreakDownTime;

  /**
   * Must be assigned and must yield a non-null Long, because get() is unboxed straight into a long
   * in checkAndGetFPCPUTime.
   */
  static ThreadLocal<Long> tlFPStartCpuTime;

  // Wait time at flowpath start
  static ThreadLocal<Long> tlFPStartWaitTime;

  // Sync time at flowpath start
  static ThreadLocal<Long> tlFPStartSyncTime;
  
  /**
   * A start call stores the thread's CPU time in nanoseconds only when it is positive;
   * getCurrentThreadCpuTime gives -1 when CPU time measurement is disabled. An end call returns
   * the growth since the stored start: for example, a start of 5,000,000 and an end of 12,000,000
   * gives 7,000,000, while a missing start or a counter that did not grow gives 0.
   */
  public static long checkAndGetFPCPUTime(boolean isFPEnds)
  {
    long fpStartCPUTime = tlFPStartCpuTime.get();
    long currCPUTime = threadMXBeanObj.getCurrentThreadCpuTime();
    if (isFPEnds)
    {
        // Cleared before returning, so the next flowpath on this thread cannot reuse an old start
        // value.
        tlFPStartCpuTime.remove();
        return (fpStartCPUTime > 0  && currCPUTime > fpStartCPUTime)?(currCPUTime - fpStartCPUTime):0; 
    }
    else
    {
        if(currCPUTime > 0)
            tlFPStartCpuTime.set(currCPUTime);
        else if(fpTraceLevel > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to set fp start cpu time, Might be due to cpu mesurement is disabled.");
        return currCPUTime;
    }      
  }
  
  /**
   * Same pairing as the CPU timer, but it reads ThreadInfo.getWaitedTime, the accumulated
   * milliseconds this thread spent in WAITING or TIMED_WAITING. For example, a start of 40 and an
   * end of 65 gives 25.
   */
  public static long checkAndGetFPWaitTime(boolean isFPEnds)
  {
    long fpStartWaitTime = tlFPStartWaitTime.get();
    long currWaitTime = 0;
    
    // Thread contention monitoring is a JVM-wide switch and waited time is only tracked while it
    // is on; if the JVM does not support it, the exception is printed and execution continues.
    if (threadMXBeanObj.isThreadContentionMonitoringEnabled() == false) 
    {
      try 
      {
        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
      } 
      catch (Exception ex) 
      {
        ex.printStackTrace();
      }
    }
    
    try 
    {
      // Checked again because enabling may have failed; in that case currWaitTime stays 0, so a
      // start call stores nothing and an end call returns 0.
      if(threadMXBeanObj.isThreadContentionMonitoringEnabled()==true)
      {
        long tid = Thread.currentThread().getId();
        ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
        currWaitTime = threadInfo.getWaitedTime();
      }
    } catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "checkAndGetFPWaitTime called, Error in fetching Wait Time for the current thread", e);
    }

    if (isFPEnds)
    {
        tlFPStartWaitTime.remove();
        // Both readings must be positive, so a thread that had never waited at flowpath start
        // stored nothing, and its end call returns 0.
        return (fpStartWaitTime > 0 && currWaitTime > fpStartWaitTime)?(currWaitTime - fpStartWaitTime):0; 
    }
    else
    {
        if(currWaitTime > 0)
          tlFPStartWaitTime.set(currWaitTime);
        else if(fpTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to set fp start wait time, Might be due to cpu mesurement is disabled.");
        return currWaitTime;
    }      
  }

  /**
   * Mirrors the wait timer, but it reads getBlockedTime, the accumulated milliseconds the thread
   * was blocked entering or re-entering monitors.
   */
  public static long checkAndGetFPSyncTime(boolean isFPEnds)
  {
    long fpStartSyncTime = tlFPStartSyncTime.get();
    long currSyncTime = 0;
    
    if (threadMXBeanObj.isThreadContentionMonitoringEnabled() == false) 
    {
      try 
      {
        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
      } 
      catch (Exception ex) 
      {
        ex.printStackTrace();
      }
    }
    
    try 
    {
      if(threadMXBeanObj.isThreadContentionMonitoringEnabled()==true)
      {
        long tid = Thread.currentThread().getId();
        ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
        currSyncTime = threadInfo.getBlockedTime();
      }
    } catch (Exception e) 
    {  
     NDListener.logBCIError(Server.TestRunIDValue, "", "", "checkAndGetFPSyncTime called, Error in fetching Sync Time for the current thread", e);
    }

    if (isFPEnds)
    {
        tlFPStartSyncTime.remove();
        // As with wait time, a start reading of 0 means the end call returns 0 even if the thread
        // was blocked during the flowpath.
        return (fpStartSyncTime > 0  && currSyncTime > fpStartSyncTime)?(currSyncTime - fpStartSyncTime):0; 
    }
    else
    {
        if(currSyncTime > 0)
          tlFPStartSyncTime.set(currSyncTime);
        else if(fpTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to set fp start sync time, Might be due to cpu mesurement is disabled.");
        return currSyncTime;
    }      
  }

  /**
   * Integer.decode accepts decimal, 0x hex or leading-0 octal; on any failure the error is logged
   * and the previous mode stays.
   */
  public static void parseFlowpathCPUTimeMode(String val) 
  {
    try
    {
        enableFPCpuTime = Integer.decode(val);
        if (bciTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for enableFPCpuTime : "+ enableFPCpuTime );
    } 
    catch (Exception e) 
    {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set Enable FPCPUTime due to invalid value : " + val, e);
    }
  }

  /**
   * Splits on the literal text "%20". For example, "2%201" sets enableCpuTime to 2 and turns child
   * flowpath CPU capture on only if isCpuAtFlowpathLevel() agrees; "2" alone turns it off.
   */
  public static void parseEnableCPUTime(String val) {
    try
    {
        String[] allValues = val.split("%20");

        enableCpuTime = Integer.decode(allValues[0]);

        if(allValues.length > 1)
        {
          // isCpuAtFlowpathLevel() is called after enableCpuTime is already updated; if the second
          // token fails to decode, enableCpuTime keeps the new value while captureChildFPCPUTime
          // keeps its old one.
          if(isCpuAtFlowpathLevel() && (Integer.decode(allValues[1]) > 0))
            captureChildFPCPUTime = true;
          else
            captureChildFPCPUTime = false;
        }
        else
        {
          captureChildFPCPUTime = false;
        }

        if (bciTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for enableCpuTime : "+ enableCpuTime + " captureChildFPCPUTime : "+ captureChildFPCPUTime);
    } 
    catch (Exception e) 
    {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set Enable enableCpuTime due to invalid value : " + val, e);
    }
  }


  // Sets the method breakdown time mode and whether child flowpath breakdown time is captured
  public static void parseEnableMethodBreakDownTime(String val) {
    // Same "%20" format and order as parseEnableCPUTime: "1%201" sets mode 1 and asks for child
    // capture. A bad second token leaves captureChildFPMethodBreakDownTime unchanged while the
    // mode is already updated.
    try {
      String[] allValues = val.split("%20");
      enableMethodBreakDownTime = Integer.decode(allValues[0]);

      if(allValues.length > 1)
      {
        if(isMethodBreakDownAtFlowpathLevel() && (Integer.decode(allValues[1]) > 0 ))
          captureChildFPMethodBreakDownTime = true;
        else
          captureChildFPMethodBreakDownTime = false;
      }
      else
      {
        captureChildFPMethodBreakDownTime = false;
      }

     
      if (bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for  enableMethodBreakDownTime: "+enableMethodBreakDownTime + " captureChildFPMethodBreakDownTime : " + captureChildFPMethodBreakDownTime);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set Enable enableMethodBreakDownTime due to invalid value : " + val, e);
    }
  }

  /**
   * Returns -1 as a "no start" marker when method-level CPU capture is off or the read throws;
   * getTotalMethodCPUTime treats any value of 0 or below as no start.
   */
  public static long getThreadCPUTimeOnMethodStart() {
    if (!isCpuAtMethodLevel())
    {  // CPU time monitoring is not enabled at method level
      return -1;
    }

    try {
      return threadMXBeanObj.getCurrentThreadCpuTime();
    } 
    catch (Exception ex) 
    {
      {
        return -1;
      }
    }
  }

  /**
   * Returns the CPU nanoseconds used since the start reading, for example 1,750,000 - 1,000,000 =
   * 750,000. The mode is checked again, so turning method-level capture off between start and end
   * gives 0.
   */
  public static long getTotalMethodCPUTime(long methodStartCPUTime) {
        if (methodStartCPUTime <= 0) 
          return 0;

        try {
          if (!isCpuAtMethodLevel()) return 0;

          // Calculating total method cpu time
          long currTime = threadMXBeanObj.getCurrentThreadCpuTime();
          return (currTime - methodStartCPUTime);
        } 
        catch (Exception ex) 
        {
          return 0;
        }
  }

  /**
   * Uses the given tid rather than the current thread, and returns the raw difference in waited
   * milliseconds. A start of 0 or below, breakdown off, or contention monitoring unavailable all
   * give 0.
   */
  public static long getTotalMethodWaitTime(long methodStartWaitTime,long tid, long mid) {
    if(methodStartWaitTime <=0)
        return 0;
    if(threadMXBeanObj.isThreadContentionMonitoringEnabled()==false) {
                try {
                        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
                } catch (Exception ex) {
                        ex.printStackTrace();

                }
        }

          try {

                if (!isMethodBreakDownAtMethodLevel()) return 0;
                if(threadMXBeanObj.isThreadContentionMonitoringEnabled()==false)
                    return 0;

                // getThreadInfo returns null for a thread that is no longer alive; the resulting
                // exception is caught, logged, and turned into 0.
                ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
                long currTime = threadInfo.getWaitedTime();
                long value = currTime - methodStartWaitTime;
                return (currTime - methodStartWaitTime);
          } catch (Exception ex) {
                NDListener.logBCIError(Server.TestRunIDValue, "", "", "getTotalMethodWaitTime called, Error in Sync Time for the current thread", ex);
                return 0;

          }

  }

  /**
   * Mirrors getTotalMethodWaitTime using blocked time, with the same rules for a start of 0 or
   * below, the mode check, and a failed read.
   */
  public static long getTotalMethodSyncTime(long methodStartSyncTime,long tid, long mid) {
    if(methodStartSyncTime <=0)
        return 0;
    if(threadMXBeanObj.isThreadContentionMonitoringEnabled()==false) {
                try {
                        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
                } catch (Exception ex) {
                        ex.printStackTrace();

                }
        }

          try {
                if (!isMethodBreakDownAtMethodLevel()) return 0;
                if(threadMXBeanObj.isThreadContentionMonitoringEnabled()==false)
                    return 0;

                ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
                long currTime = threadInfo.getBlockedTime();
                long value = currTime - methodStartSyncTime;
                return (currTime - methodStartSyncTime);
          } catch (Exception ex) {
                NDListener.logBCIError(Server.TestRunIDValue, "", "", "getTotalMethodSyncTime called, Error in total  fetching wait Time for the current thread", ex);
                return 0;

          }

  }


  /**
   * Applies its gates in a fixed order: test run match, breakdown mode, isMethodForFp, the
   * per-thread count limit, then the depth range. Any failed gate returns -1. The count is raised
   * before the depth check, so calls refused for depth still use a slot, while monitoring-only
   * methods do not.
   */
  public static long getThreadWaitTimeOnMethodStart( int mid, long tid) {

        if (currentTestRun != tlTestRunNumber.get().longValue()) {
          if (bciTraceLevel > 1 && Server.InstrumentationBusy)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= " + tlTestRunNumber.get() + ", curentTR= " + currentTestRun);
          return -1;
        }
        if(!isMethodBreakDownAtMethodLevel())
        {  // Time BD monitoring is not enabled at method level
          return -1;
        }

        if(NDMethodManager.isMethodForFp(mid)==false)
        {
          if(NDMethodMonitor.ndMethodMonTraceLevel > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : "+mid + "is only added for monitoring. Hence this method will not come in flowpath ");
          return -1;
        }

        // Count service methods of this thread and stop once the per flowpath limit is crossed
        int serviceMethodCount =  tlServiceMethodCount.get() + 1;
        tlServiceMethodCount.set(serviceMethodCount);
        if(serviceMethodCount > bciMaxServiceMethodsPerFP)
        {
          if (bciTraceLevel > 2 && Server.InstrumentationBusy)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Service Method entry with page Name Record. serviceMethodCount ("+ serviceMethodCount + ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP + ").  LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= "+ tlTestRunNumber.get() + ", flowpathInstanceID="+ trxId.get() + ", tlServiceMethodDepth.get() = " + tlServiceMethodDepth.get() + ", tlTargetDepth.get() = " + tlTargetDepth.get());
          return -1;
        }
        // With the default target of 9999, a depth of 3 passes, while a depth of 0, or one above
        // the target, returns -1.
        if ( (tlServiceMethodDepth.get()<1) ||(tlServiceMethodDepth.get() >  tlTargetDepth.get()) ) 
        {
          if (bciTraceLevel > 1 && Server.InstrumentationBusy)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry  with page name because of CurrentDepth= " + tlServiceMethodDepth.get() + ",  is more than targetedDepth= " + tlTargetDepth.get());
          return -1;
        }

        if(tlServiceMethodDepth.get()  == 1) 
        {
          if (bciTraceLevel > 5)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for depth 1.");
          // Only a method reached at depth 1 is recorded as the thread's service method.
          tlServiceMethodId.set(mid);
        }

        if(threadMXBeanObj.isThreadContentionMonitoringEnabled()==false) {
                try {
                        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
                } catch (Exception ex) {
                        ex.printStackTrace();

                }
        }
        // A wait reading is taken only while getBCIURILogLevel() is 0 or below; any higher level
        // returns -1 even after the gates passed.
        if(getBCIURILogLevel()<= 0 ) {
                try {

                        if(threadMXBeanObj.isThreadContentionMonitoringEnabled()==false)
                                return -1;

                        ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
                        return threadInfo.getWaitedTime();

                }
                catch (Exception ex) {
                NDListener.logBCIError(Server.TestRunIDValue, "", "", "getThreadWaitTimeOnMethodStart called, Error in fetching Wait Time for the current thread", ex);
                return -1;
                }
        }
        else
                return -1;

  }


  /**
   * Same gates and order as getThreadWaitTimeOnMethodStart, and it shares tlServiceMethodCount
   * with it, so each call to either method uses one slot of the limit.
   */
  public static long getThreadSyncTimeOnMethodStart(int mid, long tid) {
    if (currentTestRun != tlTestRunNumber.get().longValue()) {
          if (bciTraceLevel > 1 && Server.InstrumentationBusy)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= " + tlTestRunNumber.get() + ", curentTR= " + currentTestRun);
          return -1;
        }
        if(!isMethodBreakDownAtMethodLevel())
        {  // Time BD monitoring is not enabled at method level
          return -1;
        }

        if(NDMethodManager.isMethodForFp(mid)==false)
        {
          if(NDMethodMonitor.ndMethodMonTraceLevel > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : "+mid + "is only added for monitoring. Hence this method will not come in flowpath ");
          return -1;
        }

        // Count service methods of this thread and stop once the per flowpath limit is crossed
        int serviceMethodCount =  tlServiceMethodCount.get() + 1;
        tlServiceMethodCount.set(serviceMethodCount);
        if(serviceMethodCount > bciMaxServiceMethodsPerFP)
        {
          if (bciTraceLevel > 2 && Server.InstrumentationBusy)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Service Method entry with page Name Record. serviceMethodCount ("+ serviceMethodCount + ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP + ").  LogCompleteFlowPath= " + tlLogCompleteFlowPath.get() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= "+ tlTestRunNumber.get() + ", flowpathInstanceID="+ trxId.get() + ", tlServiceMethodDepth.get() = " + tlServiceMethodDepth.get() + ", tlTargetDepth.get() = " + tlTargetDepth.get());
          return -1;
        }
        if ((tlServiceMethodDepth.get()<1) ||(tlServiceMethodDepth.get() >  tlTargetDepth.get()) )
        {
          if (bciTraceLevel > 1 && Server.InstrumentationBusy)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry  with page name because of CurrentDepth= " + tlServiceMethodDepth.get() + ",  is more than targetedDepth= " + tlTargetDepth.get());
          return -1;
        }


        if(tlServiceMethodDepth.get() == 1) 
        {
          if (bciTraceLevel > 5)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Setting service method id (" + mid + ") in thread local for depth 1.");
          tlServiceMethodId.set(mid);
        }

        if(threadMXBeanObj.isThreadContentionMonitoringEnabled()==false) {
                try {
                        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
                } catch (Exception ex) {
                        ex.printStackTrace();

                }
        }

        // The sync reading is likewise skipped, with -1 returned, when getBCIURILogLevel() is
        // above 0.
        if(getBCIURILogLevel()<= 0) {
                try {
                        if(threadMXBeanObj.isThreadContentionMonitoringEnabled()==false)
                                return -1;

                        ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
                        return threadInfo.getBlockedTime();

                }
                catch (Exception ex) {
                NDListener.logBCIError(Server.TestRunIDValue, "", "", "getThreadSyncTimeOnMethodStart called, Error in fetching Sync Time for the current thread", ex);
                return -1;

                }
        }
        else
                return -1;

  }

  
  public static int getNdcBciDataConnectionHeartBeat()
  {
    return ndcBciDataConnectionHeartBeat;
  }

  /**
   * The parameter hides the field, hence the NDSys prefix. Multiplies by 1000 and divides by the
   * flush interval with integer division: "30" with an interval of 5000 gives 6, and "7" gives 1.
   * Unparsable input or a zero interval lands in the catch and sets 0. Inputs above 2147483
   * overflow int when multiplied.
   */
  public static void setNdcBciDataConnectionHeartBeat(String ndcBciDataConnectionHeartBeat) 
  {
    try
    {
      if (bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys: pass the keyword for ndcBciDataConnHeartbeat value   " + ndcBciDataConnectionHeartBeat);
      // Convert the heartbeat value into a count of flush intervals
      NDSys.ndcBciDataConnectionHeartBeat = Integer.parseInt(ndcBciDataConnectionHeartBeat) * 1000 / NDDataDispatcher.getFlushInterval();
    } 
    catch (Exception ex) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "NDSys: unable to pass keyword for ndcBciDataConnHeartbeat value found - " + ndcBciDataConnectionHeartBeat + " exception - " + ex);
      NDSys.ndcBciDataConnectionHeartBeat = 0;
    }
  }
  
  public static String getCorrelationIdHeader()
  {
    return correlationIdHeader;
  }

  /**
   * Null, blank, or "-" (after trimming) turns capture off and resets the header to "NA"; any
   * other value is stored untrimmed and turns capture on.
   */
  public static void setCorrelationIdHeader(String correlationIdHeader) 
  {
    if(null != correlationIdHeader && !"".equals(correlationIdHeader.trim()) && !"-".equals(correlationIdHeader.trim()))
    {
      NDSys.correlationIdHeader = correlationIdHeader;
      captureCorrelationEnabled = true;
    }
    else
    {
      NDSys.correlationIdHeader = "NA";
      captureCorrelationEnabled = false;
    }
    
  }
  
  public static int getUnhandledStatusCode() {
    return unhandledStatusCode;
  }
  
  public static int getUnhandledMinExpectedStatusCode() {
    return unhandledMinExpectedStatusCode;
  }

}

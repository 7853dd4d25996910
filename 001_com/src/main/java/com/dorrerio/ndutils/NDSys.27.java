package com.dorrerio.ndutils;

import com.dorrerio.ndutils.file.NDAutoDiscoveryHandler;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NDSys
{
  private static String correlationIdHeader = "NA";

  public static boolean captureCorrelationEnabled = false;
  private static int ndcBciDataConnectionHeartBeat = 0;

  // //////////////////Exception Generation Logic//////////////////////////////
  static class NDExceptionListFields
  {
    private int generateExceptionPct = 0;
    private String methodForException = "";
    private int exceptionType = 0;
    private String exceptionMessage = "Exception generated for testing in Cav_NV environment";

    public int getgenerateExceptionPct()
    {
      return generateExceptionPct;
    }

    public void setgenerateExceptionPct(int generateExceptionPct)
    {
      this.generateExceptionPct = generateExceptionPct;
    }

    public String getmethodForException()
    {
      return methodForException;
    }

    public void setmethodForException(String methodForException)
    {
      this.methodForException = methodForException;
    }

    public int getexceptionType()
    {
      return exceptionType;
    }

    public void setexceptionType(int exceptionType)
    {
      this.exceptionType = exceptionType;
    }

    public String getexceptionMessage()
    {
      return exceptionMessage;
    }

    public void setexceptionMessage(String exceptionMessage)
    {
      this.exceptionMessage = exceptionMessage;
    }
  }
  public static HashMap<String, NDExceptionListFields> exceptionListFields = new HashMap<String, NDExceptionListFields>();
  private static int generateExceptionPct = 0;
  private static String methodForException = "";
  private static int exceptionType = 0;
  private static String exceptionMessage = "Exception generated for testing in Cav_NV environment";
  private static int unhandledMinExpectedStatusCode = 200;
  private static int unhandledStatusCode = 500;

  /**
   * The request class is scanned only once for the queue time method getTimeStamp()J,
   * so these flags mark whether the scan was done and whether the method was found.
   */
  private static boolean isQueueTimeMethodcheckedOnce = false;
  private static boolean isQueueTimeMethodAvailable = false;

  /**
   * Static variables are used for thread class and test run
   */

  public static long currentTestRun = 0;
  public static int bciTraceLevel;
  private static int fpTraceLevel;
  public static ThreadMXBean threadMXBeanObj;

  // Flowpath CPU time mode, parsed by parseFlowpathCPUTimeMode
  public static int enableFPCpuTime;

  // CPU time mode, parsed by parseEnableCPUTime
  public static int enableCpuTime;
  public static boolean captureChildFPCPUTime;

  // Method breakdown time mode, parsed by parseEnableMethodBreakDownTime
  public static int enableMethodBreakDownTime;
  public static boolean captureChildFPMethodBreakDownTime;

  /**
   * This method will check queue time method and exteact value of queue time
   *
   * @param reqObj
   * @param startTime
   */
  public static void getQueueTime(Object reqObj, long startTime)
  {
    // Queue time is only measured while instrumentation is active; otherwise the context is left
    // untouched.
    if (!Server.InstrumentationBusy)
    {
      return;
    }
    // Only the outermost service method records queue time, so nested service calls in the same
    // flowpath do not overwrite it.
    if (0 != NDTransactionManager.getContext().getServiceMethodDepth())
    {
      return;
    }
    // Preset to -1 so that any path below that fails to read the timestamp leaves -1 in the
    // context, not a stale value.
    NDTransactionManager.getContext().setReqQueueTime(-1L);
    reqObj.getClass().getName();
    Method methodName;
    Method[] arrMethod = reqObj.getClass().getDeclaredMethods();
    // The scan runs for the first request class only and its result is reused for every later
    // request object, whatever its class. The flag is set inside the loop, so a class with no
    // declared methods leaves it false and the next call scans again.
    if (!isQueueTimeMethodcheckedOnce)
    {
      for (Method method : arrMethod)
      {
        String method_name = NDAutoDiscoveryHandler.toGenericString(method);
        isQueueTimeMethodcheckedOnce = true;
        if (method_name.equals("getTimeStamp()J"))
        {
          isQueueTimeMethodAvailable = true;
          break;
        }
      }
    }
    if (isQueueTimeMethodAvailable)
    {
      try
      {
        // getMethod finds only a public getTimeStamp, while the scan above looked at declared
        // methods; when they disagree the exception is caught and queue time stays -1.
        methodName = reqObj.getClass().getMethod("getTimeStamp");
        Long reqTime = (Long) methodName.invoke(reqObj);
        // Example: startTime 1000 and a request timestamp of 940 give a queue time of 60. A
        // timestamp later than startTime would give a negative value, which is stored as -1.
        Long queueTime = startTime - reqTime;
        if (queueTime < 0)
          queueTime = -1L;
        NDTransactionManager.getContext().setReqQueueTime(queueTime);
      }
      catch (Exception e)
      {
        if (bciTraceLevel > 3)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "checkTimeStamp ", "Exception in invoking method getTimeStamp", e);
        }
      }
    }
    else
    {
      if (bciTraceLevel > 3)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "getTimeStamp()J method not present ");
      }
    }
  }

  /**
   * Gives the current fp wait time if called at flowpath start and gives approximate time difference if called during flowpath ends
   *
   * @return wait time at start, or the wait time difference at the end
   */
  public static long checkAndGetFPWaitTime(boolean isFPEnds)
  {
    // Called once with false at flowpath start to store the thread's waited time, and once with
    // true at flowpath end to get the difference. The stored start value is reset at the end, so
    // each start pairs with exactly one end.
    long fpStartWaitTime = 0;
    fpStartWaitTime = NDTransactionManager.getContext().getFPStartWaitTime();
    long currWaitTime = 0;

    // Waited time is only reported while thread contention monitoring is on, so it is switched on
    // here. A JVM that refuses leaves currWaitTime at 0.
    if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
    {
      try
      {
        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    try
    {
      if (threadMXBeanObj.isThreadContentionMonitoringEnabled())
      {
        long tid = Thread.currentThread().getId();
        ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
        currWaitTime = threadInfo.getWaitedTime();
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "checkAndGetFPWaitTime called, Error in fetching Wait Time for the current thread", e);
    }

    if (isFPEnds)
    {
      NDTransactionManager.getContext().resetFPStartWaitTime();
      // A difference is returned only when a start value exists and time has grown. Example: start
      // 120 ms, current 150 ms gives 30; a start of 0 or an unchanged counter gives 0.
      return fpStartWaitTime > 0 && currWaitTime > fpStartWaitTime ? currWaitTime - fpStartWaitTime : 0;
    }
    else
    {
      // A zero reading is not stored, so a flowpath that starts before monitoring is active
      // reports 0 at its end.
      if (currWaitTime > 0)
        NDTransactionManager.getContext().setFPStartWaitTime(currWaitTime);
      else if (fpTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to set fp start wait time, Might be due to cpu mesurement is disabled.");

      return currWaitTime;
    }
  }

  /**
   * Gives the current fp Sync time if called at flowpath start and gives approximate time difference if called during flowpath ends
   *
   * @return sync time at start, or the sync time difference at the end
   */
  public static long checkAndGetFPSyncTime(boolean isFPEnds)
  {
    // Same start/end pairing as checkAndGetFPWaitTime, but using blocked time, the time spent
    // waiting to enter monitors.
    long fpStartSyncTime = 0;
    fpStartSyncTime = NDTransactionManager.getContext().getFPStartSyncTime();
    long currSyncTime = 0;

    if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
    {
      try
      {
        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    try
    {
      if (threadMXBeanObj.isThreadContentionMonitoringEnabled())
      {
        long tid = Thread.currentThread().getId();
        ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
        currSyncTime = threadInfo.getBlockedTime();
      }
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "checkAndGetFPSyncTime called, Error in fetching Sync Time for the current thread", e);
    }

    if (isFPEnds)
    {
      NDTransactionManager.getContext().resetFPStartSyncTime();
      // Example: blocked 40 ms at start and 55 ms now gives 15; no start value or no growth gives
      // 0.
      return fpStartSyncTime > 0 && currSyncTime > fpStartSyncTime ? currSyncTime - fpStartSyncTime : 0;
    }
    else
    {
      if (currSyncTime > 0)
        NDTransactionManager.getContext().setFPStartSyncTime(currSyncTime);
      else if (fpTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Unable to set fp start sync time, Might be due to cpu mesurement is disabled.");

      return currSyncTime;
    }
  }

  /**
   * Integer.decode accepts decimal, "0x" hex and leading-zero octal. An invalid value is logged
   * and the previous mode is kept.
   */
  public static void parseFlowpathCPUTimeMode(String val)
  {
    try
    {
      enableFPCpuTime = Integer.decode(val);
      if (bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for enableFPCpuTime : " + enableFPCpuTime);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set Enable FPCPUTime due to invalid value : " + val, e);
    }
  }

  /**
   * The value is "mode" or "mode%20childFlag", split on the literal text "%20". Example: "2%201"
   * sets enableCpuTime to 2 and, when that mode is flowpath level, turns on child flowpath CPU
   * time.
   */
  public static void parseEnableCPUTime(String val)
  {
    try
    {
      String[] allValues = val.split("%20");
      // Must be assigned before isCpuAtFlowpathLevel is checked, because the child flag depends on
      // the new mode.
      enableCpuTime = Integer.decode(allValues[0]);
      if (allValues.length > 1)
      {
        if (isCpuAtFlowpathLevel() && Integer.decode(allValues[1]) > 0)
          captureChildFPCPUTime = true;
        else
          captureChildFPCPUTime = false;
      }
      else
        captureChildFPCPUTime = false;
      if (bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for enableCpuTime : " + enableCpuTime + " captureChildFPCPUTime : " + captureChildFPCPUTime);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set Enable enableCpuTime due to invalid value : " + val, e);
    }
  }

  /**
   * Parses enableMethodBreakDownTime and the optional child flowpath flag, separated by "%20".
   *
   * @param val
   */
  public static void parseEnableMethodBreakDownTime(String val)
  {
    try
    {
      String[] allValues = val.split("%20");
      // Must be assigned before isMethodBreakDownAtFlowpathLevel is checked, because the child
      // flag depends on the new mode.
      enableMethodBreakDownTime = Integer.decode(allValues[0]);
      if (allValues.length > 1)
      {
        if (isMethodBreakDownAtFlowpathLevel() && Integer.decode(allValues[1]) > 0)
          captureChildFPMethodBreakDownTime = true;
        else
          captureChildFPMethodBreakDownTime = false;
      }
      else
        captureChildFPMethodBreakDownTime = false;
      if (bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value set for  enableMethodBreakDownTime: " + enableMethodBreakDownTime + " captureChildFPMethodBreakDownTime : " + captureChildFPMethodBreakDownTime);
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to set Enable enableMethodBreakDownTime due to invalid value : " + val, e);
    }
  }

  /**
   * Implemented to fetch the thread CPU time to measure method level CPU time .
   *
   * @return current thread CPU time, or -1
   */
  public static long getThreadCPUTimeOnMethodStart()
  {
    // Returns -1 when method level CPU time is off or unreadable; getTotalMethodCPUTime treats any
    // value at or below 0 as no start reading.
    if (!isCpuAtMethodLevel())
    {
      return -1;
    }
    try
    {
      return threadMXBeanObj.getCurrentThreadCpuTime();
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  /**
   *
   * @param methodStartCPUTime
   * @return CPU time spent since methodStartCPUTime, or 0
   */

  public static long getTotalMethodCPUTime(long methodStartCPUTime)
  {
    // A start value of 0 or less means no start reading was taken, so no CPU time is reported.
    if (methodStartCPUTime <= 0)
    {
      return 0;
    }
    long currTime = -1;

    try
    {
      if (!isCpuAtMethodLevel())
      {
        return 0;
      }

      currTime = threadMXBeanObj.getCurrentThreadCpuTime();
      // Example: start 5,000,000 ns and current 7,500,000 ns gives 2,500,000 ns of CPU time for
      // the method.
      return currTime - methodStartCPUTime;
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  /**
   * Implemented this methods to get the totalWait time for particular Method called during flowpath.
   *
   * @param methodStartWaitTime
   * @param tid
   * @param mid
   * @return wait time since methodStartWaitTime, or 0
   */
  public static long getTotalMethodWaitTime(long methodStartWaitTime, long tid, long mid)
  {
    // A start of 0 or less comes from getThreadWaitTimeOnMethodStart returning -1 or a thread that
    // had not yet waited; both report 0.
    if (methodStartWaitTime <= 0)
    {
      return 0;
    }

    if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
    {
      try
      {
        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    try
    {
      if (!isMethodBreakDownAtMethodLevel())
        return 0;

      if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
      {
        return 0;
      }

      // The thread is looked up by the tid passed in, which must be the same thread used at method
      // start for the difference to mean anything.
      ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
      long currTime = threadInfo.getWaitedTime();
      long value = currTime - methodStartWaitTime;
      return currTime - methodStartWaitTime;
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "getTotalMethodWaitTime called, Error in Sync Time for the current thread", e);
      return 0;
    }
  }

  /**
   *
   * @param methodStartSyncTime
   * @param tid
   * @param mid
   * @return blocked time since methodStartSyncTime, or 0
   */
  public static long getTotalMethodSyncTime(long methodStartSyncTime, long tid, long mid)
  {
    // Same rules as getTotalMethodWaitTime, using blocked time instead of waited time.
    if (methodStartSyncTime <= 0)
    {
      return 0;
    }

    if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
    {
      try
      {
        threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    try
    {

      if (!isMethodBreakDownAtMethodLevel())
        return 0;

      if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
      {
        return 0;
      }

      ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
      long currTime = threadInfo.getBlockedTime();
      long value = currTime - methodStartSyncTime;
      return currTime - methodStartSyncTime;
    }
    catch (Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "", "", "getTotalMethodSyncTime called, Error in total  fetching wait Time for the current thread", e);
      return 0;
    }
  }

  /**
   *
   * @param mid
   * @param tid
   * @return waited time of the thread, or -1
   */
  public static long getThreadWaitTimeOnMethodStart(int mid, long tid)
  {
    // A reading is taken only for requests of the current test run while instrumentation is
    // active; anything else returns -1 so the matching total call reports 0.
    if ((currentTestRun == NDTransactionManager.getContext().getTestRunNumber()) && Server.InstrumentationBusy)
    {
      if (!isMethodBreakDownAtMethodLevel())
        return -1;

      // If monitoring cannot be switched on the method returns -1 rather than reading a counter
      // the JVM does not maintain.
      if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
      {
        try
        {
          threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
        }
        catch (Exception e)
        {
          if (NDSys.getEnableBCIErrorlog() > 0)
          {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getThreadWaitTimeOnMethodStart", "Error in fetching flag  wait Time for the current thread", e);
          }
          return -1;
        }
      }

      try
      {
        if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
        {
          return -1;
        }

        ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
        return threadInfo.getWaitedTime();
      }
      catch (Exception e)
      {
        if (NDSys.getEnableBCIErrorlog() > 0)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getThreadWaitTimeOnMethodStart", " Error in fetching Wait Time for the current thread", e);
        }
      }

      return -1;
    }
    else
    {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= " + NDTransactionManager.getContext().getTestRunNumber() + ", curentTR= " + currentTestRun);
    }

    return -1;
  }

  /**
   * Added This Method to fetch Sync Time On Method Start
   *
   * @param mid
   * @param tid
   * @return blocked time of the thread, or -1
   */
  public static long getThreadSyncTimeOnMethodStart(int mid, long tid)
  {
    // Same rules as getThreadWaitTimeOnMethodStart, returning the thread's blocked time.
    if ((currentTestRun == NDTransactionManager.getContext().getTestRunNumber()) && Server.InstrumentationBusy)
    {

      if (!isMethodBreakDownAtMethodLevel())
        return -1;

      if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
      {
        try
        {
          threadMXBeanObj.setThreadContentionMonitoringEnabled(true);
        }
        catch (Exception e)
        {
          if (NDSys.getEnableBCIErrorlog() > 0)
          {
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getThreadSyncTimeOnMethodStart", "Error in enabling Sync Time for the current thread", e);
          }
          return -1;
        }
      }

      try
      {
        if (!threadMXBeanObj.isThreadContentionMonitoringEnabled())
        {
          return -1;
        }
        ThreadInfo threadInfo = threadMXBeanObj.getThreadInfo(tid);
        return threadInfo.getBlockedTime();
      }
      catch (Exception e)
      {
        if (NDSys.getEnableBCIErrorlog() > 0)
        {
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "getThreadSyncTimeOnMethodStart", "Error in fetching Sync Time for the current thread", e);
        }
      }
      return -1;
    }
    else
    {
      if (bciTraceLevel > 2 && Server.InstrumentationBusy)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method entry with page name because of Testrun not matched with localTestrun of currentReq. LocalTR= " + NDTransactionManager.getContext().getTestRunNumber() + ", curentTR= " + currentTestRun);
    }

    return -1;
  }

  public static int getNdcBciDataConnectionHeartBeat()
  {
    return ndcBciDataConnectionHeartBeat;
  }

  /**
   * The value is given in seconds and stored as a count of flush intervals. Example: 60 seconds
   * with a flush interval of 5000 ms gives 60 * 1000 / 5000 = 12. Integer division drops any
   * remainder; a non-number or a zero interval is caught and stores 0.
   */
  public static void setNdcBciDataConnectionHeartBeat(String ndcBciDataConnectionHeartBeat)
  {
    try
    {
      if (bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys: pass the keyword for ndcBciDataConnHeartbeat value   " + ndcBciDataConnectionHeartBeat);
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

  public static void setCorrelationIdHeader(String correlationIdHeader)
  {
    // A null, blank or "-" header disables correlation capture and resets the header to "NA".
    if (null != correlationIdHeader && !"".equals(correlationIdHeader.trim()) && !"-".equals(correlationIdHeader.trim()))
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

  public static int getUnhandledStatusCode()
  {
    return unhandledStatusCode;
  }

  public static int getUnhandledMinExpectedStatusCode()
  {
    return unhandledMinExpectedStatusCode;
  }

  public static void parseExceptionPointsNamingInfo(String[] ExceptionPointsNamingInfo)
  {
    // The map is cleared before the null check, so passing null or an empty array removes every
    // configured exception point.
    exceptionListFields.clear();
    try
    {
      if (null == ExceptionPointsNamingInfo || ExceptionPointsNamingInfo.length == 0)
        return;

      // Each line: pct|method|exceptionType|exceptionMessage (type and message optional)
      for (String currLine : ExceptionPointsNamingInfo)
      {
        // Each line is parsed on its own; a line that fails, for example with a non-numeric
        // percentage, is skipped and the rest are still read.
        try
        {
          NDExceptionListFields ndExceptionListField = new NDExceptionListFields(); // Create Object for class

          // comment line initiated by #
          if (!currLine.startsWith("#") && !"".equals(currLine))
          {
            String[] arrGenerateExceptionKeyword = currLine.split("\\|");
            // A line needs at least a percentage and a method; a single field is ignored.
            if (arrGenerateExceptionKeyword.length > 1)
            {
              int generateExceptionPct = Integer.parseInt(arrGenerateExceptionKeyword[0]);
              ndExceptionListField.setgenerateExceptionPct(generateExceptionPct);

              String methodForException = arrGenerateExceptionKeyword[1];
              ndExceptionListField.setmethodForException(methodForException);
              // The method must contain '.', '(' and ')' to be accepted, as in a qualified name
              // with a signature.
              if (ndExceptionListField.getmethodForException().contains(".") &&
                  ndExceptionListField.getmethodForException().contains("(") &&
                  ndExceptionListField.getmethodForException().contains(")"))
              {
                if (arrGenerateExceptionKeyword.length >= 3)
                {
                  int exceptionType = Integer.parseInt(arrGenerateExceptionKeyword[2]);
                  ndExceptionListField.setexceptionType(exceptionType);
                }
                if (arrGenerateExceptionKeyword.length >= 4)
                {
                  String exceptionMessage = arrGenerateExceptionKeyword[3];
                  ndExceptionListField.setexceptionMessage(exceptionMessage);
                }

                // The method string is the key, so a later line for the same method replaces an
                // earlier one.
                exceptionListFields.put(methodForException, ndExceptionListField);

                // Already loaded classes are retransformed so that the new exception point also
                // applies to them.
                retransformClass(methodForException); // This is for Re-transformation of already loaded classes

                if (bciTraceLevel > 4)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "","Method for Exception " + methodForException + " generateExceptionPct: " + generateExceptionPct + " exceptionType: " + NDSys.exceptionType + " exceptionMessage: " + NDSys.exceptionMessage);
              }
              else
              {
                if (bciTraceLevel > 4)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "","Invalid mehtod is given. methodForException: " + ndExceptionListField.getmethodForException());
              }
            }
          }
        }
        catch (Exception e)
        {
          if (bciTraceLevel > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Exception  generated  after parsing the file");
          continue;
        }
      }
    }
    catch (Exception e)
    {
      if (bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Exception  generated  after changing the reference");
    }
  }

  public static void clearAllUserGeneratedExceptions()
  {
    // Replaces the map with a new empty one instead of clearing it; code still holding the old map
    // keeps seeing its entries.
    exceptionListFields = new HashMap();
  }

  // Builds a key=value& query string from a map of value arrays
  public static String processPlayMap(Map map)
  {
    StringBuilder str = new StringBuilder();
    for (Iterator<Map.Entry<Object, Object>> entries = map.entrySet().iterator(); entries.hasNext();)
    {
      Map.Entry<Object, Object> entry = entries.next();
      Object[] values = (Object[]) entry.getValue();
      for (Object object : values)
      {
        str.append(entry.getKey());
        str.append("=");
        str.append(object);
        str.append("&");
      }
    }
    return str.toString();
  }

  /**
   * Function to return cookie string for handled exception or exception configured bu rule, This cookie has NDC TrxId and
   * status code by using this cookie NV can upadte status code for transaction
   *
   * @return cookie value
   */
  public static String getCookieValueForHandledExceptionForPlay()
  {
    // The cookie has five comma separated fields: transaction id, status code, test run id,
    // exception count for this transaction and the global exception count.
    StringBuilder sb = new StringBuilder();
    sb.append(NDTransactionManager.getContext().getTrxId());
    sb.append(',');
    sb.append(NDTransactionManager.getContext().getStatusCode());
    sb.append(',');
    sb.append(Server.TestRunIDValue);
    sb.append(',');
    // The count prefers caught exceptions, then reports 1 when exception generation is on, and
    // otherwise uses the uncaught exception count.
    if (NDTransactionManager.getContext().getExceptionCount() > 0)
      sb.append(NDTransactionManager.getContext().getExceptionCount());
    else if (generateExceptionPct > 0)
      sb.append("1");
    else
      sb.append(NDTransactionManager.getContext().getUnCaughtExceptionCount());
    sb.append(',');
    sb.append(NDExceptionStats.getExceptionCount());

    if (bciTraceLevel > 4)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueForHandledException called. sb: " + sb.toString() + " depth: " + NDTransactionManager.getContext().getServiceMethodDepth() + " url: " + NDTransactionManager.getContext().getURL());
    return sb.toString();
  }

}

package com.dorrerio.ndutils;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Collects per-thread CPU, user, wait and block figures from the ThreadMXBean and builds "81,"
 * report records from them. All state is static, and nothing here synchronizes it.
 */
public class NDThreadMonitor
{
  private static int threadSeqNum = 0;
  private static boolean enableJVMThreadMonitoring = false;
  private static long threadMonitoringReportInterval = 0;
  private static int threadMonitoringTraceLevel = 0;
  /**
   * Keyed by thread ID. Entries stay across samples so each report can be a delta against the
   * previous one.
   */
  private static HashMap<Long, CPUMonitorData> threadInfoCollection = new HashMap<Long, CPUMonitorData>();
  static ThreadMXBean tmxBean = null;
  //These fields are used to send report
  private static String vectorPrefix;
  private static String vectorPrefixID;

  private static long prevDumpTimeStamp = 0l;
  private static long currentUpdatedTimeStamp = 0l;


  private static boolean isCPUMonitoringEnabledByND = false;
  private static boolean isContentMonitoringEnabledBYND = false;

  private static double targetedCpuTime = 0.0;

  public static int currReportingCount = 0;

  /**
   * When true, threads reported with this setting are marked so cleanUpDeadThreadsFromMemory never
   * deletes them.
   */
  private static boolean doNotDeleteReported = true; // this flag is used to manage Report

  public static boolean isJVMThreadMonitorEnabled()
  {
    return enableJVMThreadMonitoring;
  }

  public static long getThreadMonitoringTraceLevel()
  {
    return threadMonitoringTraceLevel;
  }

  public static void setThreadMonitoringTraceLevel(int traceLevel)
  {
    threadMonitoringTraceLevel = traceLevel;
    if(threadMonitoringTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "setThreadMonitoringTraceLevel method called. doNotDeleteReported " + doNotDeleteReported + " targetedCPUTime " + targetedCpuTime + " threadMonitoringReportInterval " + threadMonitoringReportInterval + " threadMonitoringTraceLevel " + threadMonitoringTraceLevel);
  }

  /**
   * The keyword is "interval%20cpuPct%20keep", with each field separated by the literal text
   * "%20". For example, "10%2050%201" gives a 10000 ms interval, a 50% CPU threshold and
   * keep-reported on.
   */
  public static void handleJVMThreadMonitoring(String strKeywordValue)
  {
    String allFields[] = strKeywordValue.split("%20");
    int n1 = 0;
    int n2 = 0;
    int n3 = 0;

    try {
      if(allFields.length > 0)
        n1 = Integer.parseInt(allFields[0].toString());
      // The interval is given in seconds and stored in ms. For a missing field, n1 stays 0, which
      // disables monitoring.
      threadMonitoringReportInterval = n1 * 1000;
    } catch (Exception ec1) {
      threadMonitoringReportInterval = 0;
    }
    try {
      if(allFields.length > 1)
        n2 = Integer.parseInt(allFields[1].toString());
      targetedCpuTime = n2;
    } catch (Exception ec1) {
      targetedCpuTime = 0.0;
    }

    try {
      if(allFields.length > 2)
        n3 = Integer.parseInt(allFields[2].toString());
      if(n3 > 0)
        doNotDeleteReported = true;
      else
        doNotDeleteReported = false;
    } catch (Exception ec1) {
      // An unparsable third field keeps reported threads. A missing field leaves n3 at 0, which
      // turns keeping off.
      doNotDeleteReported = true;
    }
    // This must run after parsing because it decides enable/disable from the interval just stored.
    handleValues();
    if(threadMonitoringTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJVMThreadMonitoring method called. doNotDeleteReported " + doNotDeleteReported + " targetedCPUTime " + targetedCpuTime + " threadMonitoringReportInterval " + threadMonitoringReportInterval + " threadMonitoringTraceLevel " + threadMonitoringTraceLevel);
  }

  private static void handleValues()
  {
    if (threadMonitoringReportInterval > 0)
    {
      enableJVMThreadMonitoring = true;
    }
    else
    {
      enableJVMThreadMonitoring = false;
      // Any non-positive interval disables monitoring and resets every setting.
      threadMonitoringReportInterval = 0; //negative values are reset to 0
      targetedCpuTime = 0.0;
      doNotDeleteReported = false;
      cleanThreadMXBean();
    }
  }

  /***** This method will be used to update the JVMThreadMonitoring properties at run time *******/
  public static void handleJVMThreadMonitoringAtRunTime(String strKeywordValue)
  {
    String allFields[] = strKeywordValue.split("%20");
    int n1 = 0;
    int n2 = 0;
    int n3 = 0;

    try {
      if(allFields.length > 0)
        n1 = Integer.parseInt(allFields[0].toString());
      threadMonitoringReportInterval = n1 * 1000;
    } catch (Exception ec1) {
    }
    try {
      if(allFields.length > 1)
        n2 = Integer.parseInt(allFields[1].toString());
      targetedCpuTime = n2;
    } catch (Exception ec1) {
    }

    try {
      if(allFields.length > 2)
        n3 = Integer.parseInt(allFields[2].toString());
      if(n3 > 0)
        doNotDeleteReported = true;
      else
        doNotDeleteReported = false;
    } catch (Exception ec1) {
    }
    handleValues();
    if(threadMonitoringTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJVMThreadMonitoringAtRunTime method called. doNotDeleteReported " + doNotDeleteReported + " targetedCPUTime " + targetedCpuTime + " threadMonitoringReportInterval " + threadMonitoringReportInterval + " threadMonitoringTraceLevel " + threadMonitoringTraceLevel);
  }

  /**
   * This only switches off the bean features this class itself turned on. Features that were
   * already enabled elsewhere are left alone.
   */
  public static void cleanThreadMXBean()
  {
    if(null == tmxBean) return;

    if(isCPUMonitoringEnabledByND)
    {
      tmxBean.setThreadCpuTimeEnabled(false);
      isCPUMonitoringEnabledByND = false;
    }
    if(isContentMonitoringEnabledBYND)
    {
      tmxBean.setThreadContentionMonitoringEnabled(false);
      isContentMonitoringEnabledBYND = false;
    }
    tmxBean = null; //just to make it NULL to get profiles from mangment factory again when the data is required. 
  }

  public static long getJVMThreadReportInterval()
  {
    return threadMonitoringReportInterval;
  }

  /**
   * Fetches the bean lazily and turns on CPU-time and contention monitoring when they are off. On
   * UnsupportedOperationException it disables all monitoring and returns false.
   */
  public static boolean handleConfig()
  {
    if(null == tmxBean) {
      if(threadMonitoringTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "\tfound threadmxbean null, so collecting it from managementfactory.");
      tmxBean = ManagementFactory.getThreadMXBean(); 
    }

    if(!tmxBean.isThreadCpuTimeEnabled())
    {
      try{
        if(threadMonitoringTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Found CPU Time Disabled. So enabling it.");
        tmxBean.setThreadCpuTimeEnabled(true);
        isCPUMonitoringEnabledByND = true;
      } catch(java.lang.UnsupportedOperationException ue){
        NDListener.logBCIError(Server.TestRunIDValue, "Not supported to enable cpu monitoring for this instance, so disabling cpu monitoring for every thread.");
        handleJVMThreadMonitoring("0%200");
        return false;
      }
    }
    
    if(!tmxBean.isThreadContentionMonitoringEnabled())
    {
      try{
        if(threadMonitoringTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue,"","","Found Contention Monitoring Disabled. So enabling it.");
        tmxBean.setThreadContentionMonitoringEnabled(true);
        isContentMonitoringEnabledBYND = true;
      }catch(java.lang.UnsupportedOperationException ue){
        NDListener.logBCIError(Server.TestRunIDValue, "Not supported to enable cpu monitoring for this instance, so disabling cpu monitoring for every thread.");
        handleJVMThreadMonitoring("0%200");
        return false;
      }
    }
    
    return true;
  }

  /**
   * Fills reportBuffer with one line per thread that has been seen before and is still active.
   * Returns false when monitoring cannot be configured or any exception occurs; in that case
   * prevDumpTimeStamp is not advanced.
   */
  public static boolean generateThreadCpuTimeMonitorReport(StringBuilder reportBuffer)
  {
    currReportingCount++; //incrementing reporting count, used to count the number of time this method is called for reporting

    // The buffer holds only this sample's records.
    reportBuffer.setLength(0);
    long mStartTime = 0;
    if(threadMonitoringTraceLevel > 0)
    {
      mStartTime = System.currentTimeMillis();
      NDListener.logBCITrace(Server.TestRunIDValue,"","","generateThreadCpuTimeMonitorReport method started. time : " + mStartTime);
    }

    try {
      // handleConfig fetches the MXBean that checkTheStatusOfMonitoring reads.
      if(handleConfig() == false)
        return false;

      if (threadMonitoringTraceLevel > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "after finalizing config. checkTheStatusOfMonitoring completed....");
        checkTheStatusOfMonitoring();
      }

      // mStartTime is only set when tracing, so this timing is meaningful only at trace level 1 or
      // higher.
      long tmp = System.currentTimeMillis();
      if (threadMonitoringTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "property of cpumonitoring and contentionmonitoring enable/disable took " + (tmp - mStartTime) + " ms.");
      }

      long allThreadIDs[] = null;

      try { allThreadIDs = tmxBean.getAllThreadIds();
      } catch(java.lang.SecurityException se){
        NDListener.logBCIError(Server.TestRunIDValue, "Not able to enable cpu monitoring for this instance, because of Security issue.");
        handleJVMThreadMonitoring("0%200");
        return false;
      }

      long currentTime = System.currentTimeMillis();
      // Every thread touched in this pass gets this stamp. cleanUpDeadThreadsFromMemory treats any
      // older stamp as a dead thread.
      currentUpdatedTimeStamp = currentTime;

      if (threadMonitoringTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "to collect all threads from threadmxbean " + (currentUpdatedTimeStamp - tmp) + " ms taken. Starting loop of threads...Number of Threads " + allThreadIDs.length);
      }

      double cpuPct = 0;
      double userPct = 0;
      double waitTimePct = 0;
      double blockedTimePct = 0;
      double waitedCountRatePerSec = 0;
      double blockedCountRatePerSec = 0;

      //times
      long elapsedTimeInMilis = currentTime - prevDumpTimeStamp;// elapsed time in milliseconds
      // Whole seconds, for the trace below; the per-second count rates divide by the elapsed ms.
      long elapsedTimeInSec = (currentTime - prevDumpTimeStamp)/1000l; // elapsed time in sec
      // For example, an elapsed time of 10000 ms becomes 10,000,000,000 ns, which matches the
      // nanosecond CPU times.
      long elapsedTimeInNanos = (currentTime - prevDumpTimeStamp)*1000000l; // elapsed time in nanos


      if (threadMonitoringTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Timestamp details, current time (ms) " + currentTime + " prevTime (ms) " + prevDumpTimeStamp + " elasedTime (ms) " + elapsedTimeInMilis + " elapsedTime(sec) " + elapsedTimeInSec + " elapsedTime (nanos) " + elapsedTimeInNanos);
      }

      /***** Values to be calculated *********/
      //timing
      long currSampleCputimeInNanos = 0;
      long currSampleUserTimeInNanos = 0;

      long currSampleWaitedTimeInMilis = 0;
      long currSampleBlockedTimeInMilis = 0;

      //counts
      long currSampleWaitedCounts = 0;
      long currSampleBlockedCounts = 0;

      for(long tID: allThreadIDs)
      {
        CPUMonitorData dataObj = threadInfoCollection.get(tID);
        //tInfoOb contains all details of thread
        ThreadInfo tInfoOb = tmxBean.getThreadInfo(tID);
        if (tInfoOb == null) //thread ended after its id was taken
          continue;

        //get values from tInfoOb and save it in temp variables to update Collection
        long currCpuTime = tmxBean.getThreadCpuTime(tID);
        long currUserTime = tmxBean.getThreadUserTime(tID);

        long currBlockedCount = tInfoOb.getBlockedCount();
        long currBlockedTime = tInfoOb.getBlockedTime();
        long currWaitedCount = tInfoOb.getWaitedCount();
        long currWaitedTime = tInfoOb.getWaitedTime();


        // A thread's first sample only records its baseline, because no delta exists yet, so it
        // produces no report line.
        if(null == dataObj) //new Thread found, add it in Collection
        {
          String name = tInfoOb.getThreadName();

          //creating object of cpumonitor data, because not found in collection
          int seqNum = getNextSeqNum();
          dataObj = new CPUMonitorData(seqNum, name, tID, currCpuTime, currUserTime, currWaitedTime, currWaitedCount, currBlockedTime, currBlockedCount, currentUpdatedTimeStamp, false);
          threadInfoCollection.put(tID, dataObj);

          if(threadMonitoringTraceLevel > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Showing Original values for new thread. totalBolckedCounts: " + currBlockedCount + " totalBlockedTime: " + currBlockedTime + " totalWaitedCount: " + currWaitedCount + " totalWaitedTime: " + currWaitedTime);
        }
        else //found older entry, so need to update with current values
        {
          //in case of older entry found, we need to calculate cpu time, user time as cur-prv
          currSampleCputimeInNanos = 0;
          currSampleUserTimeInNanos = 0;

          currSampleWaitedTimeInMilis = 0;
          currSampleBlockedTimeInMilis = 0;

          //counts
          currSampleWaitedCounts = 0;
          currSampleBlockedCounts = 0;

          //****************************** Handling values of cputime 
          if(currCpuTime >= dataObj.previousCPUTime)
          {
            currSampleCputimeInNanos = currCpuTime - dataObj.previousCPUTime; // in nanos
          }
          else //found current cpuTime smaller then previous one, so need to handle overflow
          {
            // Treats a smaller reading as wrap-around from Long.MAX_VALUE. For example, prev =
            // MAX-5 and curr = 3 gives 8.
            currSampleCputimeInNanos = Long.MAX_VALUE - dataObj.previousCPUTime + currCpuTime;
          }

          //****** percentage of cpu time for a thread for sample, this value is in nanos because elapsed time is taken in nanos
          cpuPct =  (currSampleCputimeInNanos * 100.0)/elapsedTimeInNanos;

          //this check is used to avoid dump of inactive threads
          if(dataObj.isReportedBefore == false && cpuPct <= targetedCpuTime) 
          {
            if(threadMonitoringTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Ignoring to dump, 81 records since targeted cputime " + targetedCpuTime + " is more than current cpuPct. Showing Original values for old thread. id = " + tID + ". currentTimeinMs: " + currentTime + " previosuTimeInMs: " + prevDumpTimeStamp + " elapsedTimeInMs: " + elapsedTimeInNanos + " currSampleCputimeInNanos: " + currSampleCputimeInNanos + " currSampleUserTimeInMillis: " + currSampleUserTimeInNanos + " cpuPct: " + cpuPct + " totalBolckedCounts: " + currBlockedCount + " totalBlockedTime: " + currBlockedTime + " totalWaitedCount: " + currWaitedCount + " totalWaitedTime: " + currWaitedTime + " currCumCPUTime: " + currCpuTime + " currCumUserTime: " + currUserTime  + " doNotDeleteReported :  " + doNotDeleteReported);

            //store current values without marking the thread as reported
            dataObj.updateData(currCpuTime, currUserTime, currWaitedTime, currWaitedCount, currBlockedTime, currBlockedCount, currentUpdatedTimeStamp, false, false);
            continue;
          }

          //****************************** Handling values of user time 
          if(currUserTime >= dataObj.previousUserTime)
          {
            currSampleUserTimeInNanos = currUserTime - dataObj.previousUserTime;
          }
          else //found current userTime smaller then previous one, so need to handle overflow
          {
            currSampleUserTimeInNanos = Long.MAX_VALUE + currUserTime - dataObj.previousUserTime;
          }

          //****************************** Handling values of wait time 
          if(currWaitedTime >= dataObj.previousWaitedTime)
          {
            currSampleWaitedTimeInMilis = currWaitedTime - dataObj.previousWaitedTime;
          }
          else //found current waitedTime smaller then previous one, so need to handle overflow
          {
            currSampleWaitedTimeInMilis = Long.MAX_VALUE + currWaitedTime - dataObj.previousWaitedTime;
          }

          //****************************** Handling values of block time 
          if(currBlockedTime >= dataObj.previousBlockedTime)
          {
            currSampleBlockedTimeInMilis = currBlockedTime - dataObj.previousBlockedTime;
          }
          else //found current blockedTime smaller then previous one, so need to handle overflow
          {
            currSampleBlockedTimeInMilis = Long.MAX_VALUE + currBlockedTime - dataObj.previousBlockedTime;
          }

          //****************************** Handling values of wait counts
          if(currWaitedCount >= dataObj.previousWaitedCount)
          {
            currSampleWaitedCounts = currWaitedCount - dataObj.previousWaitedCount;
          }
          else //found current WaitedCounts smaller then previous one, so need to handle overflow
          {
            currSampleWaitedCounts = Long.MAX_VALUE + currWaitedCount - dataObj.previousWaitedCount;
          }

          //****************************** Handling values of blocked counts
          if(currBlockedCount >= dataObj.previousBlockedCount)
          {
            currSampleBlockedCounts = currBlockedCount - dataObj.previousBlockedCount;
          }
          else //found current BlockedCount smaller then previous one, so need to handle overflow
          {
            currSampleBlockedCounts = Long.MAX_VALUE + currBlockedCount - dataObj.previousBlockedCount;
          }


          //value to be send for block count must be per sec value
          userPct = (currSampleUserTimeInNanos * 100.0) / elapsedTimeInNanos;
          // Wait and blocked times are in ms, so they are divided by the elapsed ms rather than
          // the elapsed nanos.
          waitTimePct = (currSampleWaitedTimeInMilis * 100.0) / elapsedTimeInMilis;
          blockedTimePct = (currSampleBlockedTimeInMilis * 100.0) / elapsedTimeInMilis;
          waitedCountRatePerSec = (currSampleWaitedCounts * 1000.0) / elapsedTimeInMilis;
          blockedCountRatePerSec = (currSampleBlockedCounts * 1000.0) / elapsedTimeInMilis;

          // From here on the thread counts as reported. Its keep flag follows the current
          // doNotDeleteReported setting.
          dataObj.updateData(currCpuTime, currUserTime, currWaitedTime, currWaitedCount, currBlockedTime, currBlockedCount, currentUpdatedTimeStamp, true, doNotDeleteReported);
          if(threadMonitoringTraceLevel > 2)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Showing Original values for old thread. id = " + tID + ". currentTimeinMs: " + currentTime + " previosuTimeInMs: " + prevDumpTimeStamp + " elapsedTimeInMs: " + elapsedTimeInNanos + " currSampleCputimeInNanos: " + currSampleCputimeInNanos + " currSampleUserTimeInMillis: " + currSampleUserTimeInNanos + " cpuPct: " + cpuPct + " usrPct: " + userPct + " totalBolckedCounts: " + currBlockedCount + " totalBlockedTime: " + currBlockedTime + " totalWaitedCount: " + currWaitedCount + " totalWaitedTime: " + currWaitedTime + " currCumCPUTime: " + currCpuTime + " currCumUserTime: " + currUserTime  + " doNotDeleteReported :  " + doNotDeleteReported);
          }

          //making the report code
          reportBuffer.append("81,");
          // With the new record format, each line is prefixed with tier|app IDs and the thread's
          // sequence number so it can be identified by ID.
          if(NDAutoSensorUsingStackTrace.isNewMonitorRecordEnabled)
          {
            reportBuffer.append(vectorPrefixID);
            reportBuffer.append(dataObj.threadSeqNum);
            reportBuffer.append(':');
          }
          // vectorPrefix comes from createVectorPrefix. If that has not run, the line is built
          // with the text "null".
          reportBuffer.append(vectorPrefix);
          reportBuffer.append(dataObj.threadName);
          reportBuffer.append('|');
          reportBuffer.append(cpuPct);
          reportBuffer.append(' ');
          reportBuffer.append(userPct);
          reportBuffer.append(' ');
          reportBuffer.append(waitedCountRatePerSec);
          reportBuffer.append(' ');
          reportBuffer.append(waitTimePct);
          reportBuffer.append(' ');
          reportBuffer.append(blockedCountRatePerSec);
          reportBuffer.append(' ');
          reportBuffer.append(blockedTimePct);
          reportBuffer.append('\n');

          if(threadMonitoringTraceLevel > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Gneerated 81 record for thread : " + reportBuffer.toString());
        }//else found old entry

      }//for-loop to collect threads from thread mxbean class
      // This is taken after the loop, not at currentTime, so the next elapsed interval excludes
      // the time spent collecting.
      prevDumpTimeStamp = System.currentTimeMillis(); // updating the Dump Timestamp

      if (threadMonitoringTraceLevel > 0)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "to collect all matrices for all threads in loop " + (prevDumpTimeStamp - currentUpdatedTimeStamp) + " ms taken. ended loop of threads for collecting cputime.");
      }
    } catch (Exception e) {
      return false;
    } //try-catch to fetch thread information
     return true;
  }//generateThreadCpuTimeMonitorReport Method

  /**
   * Forgets every thread baseline, so each thread is treated as new on the next sample.
   */
  public static void cleanMemoryAtStartOfTest()
  {
    if(threadMonitoringTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "cleanMemoryAtStartOfTest called. Before cleaning, Size of collection of cpumonitoring : " + threadInfoCollection.size());

    threadInfoCollection.clear();
    if(threadMonitoringTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "cleanMemoryAtStartOfTest called. After cleaning Size of collection of cpumonitoring : " + threadInfoCollection.size());
  }

  private static void checkTheStatusOfMonitoring()
  {
    if (tmxBean.isThreadCpuTimeSupported())
      NDListener.logBCITrace(Server.TestRunIDValue,"","","cpu time supported ");
    else
      NDListener.logBCITrace(Server.TestRunIDValue,"","","cpu time monitoring not supported  ");

    if (tmxBean.isThreadCpuTimeEnabled() == true)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","ThreadCpuTime enabled ");
    else
      NDListener.logBCITrace(Server.TestRunIDValue,"","","ThreadCpuTime not enabled ");

    if (tmxBean.isThreadContentionMonitoringEnabled() == true)
      NDListener.logBCITrace(Server.TestRunIDValue,"","", "ThreadContentionMonitoring enabled");
    else
      NDListener.logBCITrace(Server.TestRunIDValue,"","", "ThreadContentionMonitoring not enabled");

    if (tmxBean.isThreadContentionMonitoringSupported() == true)
      NDListener.logBCITrace(Server.TestRunIDValue,"","", "content monitoring supported ");
    else
      NDListener.logBCITrace(Server.TestRunIDValue,"","", "content monitoring not supported ");
  }

  public static void createVectorPrefix()
  {
    vectorPrefixID = NDSys.getTierID() + "|" + NDSys.getAppID() + "|";
    vectorPrefix =
            NDSys.getTierName() + NDSettings.ndVectorSeperator +
            NDSys.getAppServerName() + NDSettings.ndVectorSeperator +
            NDSys.getAppName() + NDSettings.ndVectorSeperator;

    if(threadMonitoringTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Vector Prefix created for JVMThreadMonitoring. Vector Prefix :- " + vectorPrefix);
  }

  //This method is making report for deleting inactive threads from memory to avoid java heap overload
  public static int cleanUpDeadThreadsFromMemory(StringBuilder deleteVectorsRecord, int reportBufferMaxSize) 
  {
    // With an empty collection the buffer is left untouched, not reset.
    if(threadInfoCollection.size() == 0)
      return 0;

    deleteVectorsRecord.setLength(0);
    deleteVectorsRecord.append("81,");
    deleteVectorsRecord.append("DELETE_VECTOR|");
    int numOfDeletedVectors = 0;

    Iterator<Map.Entry<Long,CPUMonitorData>> colEntries = threadInfoCollection.entrySet().iterator();
    while (colEntries.hasNext()) //checking for next entry in collection
    {
      Map.Entry<Long,CPUMonitorData> entry = colEntries.next();
      CPUMonitorData dataObj = entry.getValue();

      //check object reported previously, because if not reported previously, no delete record is sent for it.
      if(!dataObj.isReportedBefore)
      {
        if(currentUpdatedTimeStamp > dataObj.lastUpdateTime)
          colEntries.remove();
        continue;
      }

      if(dataObj.doNotDeleteVector) // if thread marked to avoid deletion, then skip.
        continue;

      //checking the last updated timestamp with currentUpdated one. if found less, means current
      //thread is not updated, means found non-active. so, remove it from memory.
      if(currentUpdatedTimeStamp > dataObj.lastUpdateTime)
      {
        if(threadMonitoringTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",  "Current thread found non active, so removing from entry of thread collection. Thread ID: " + entry.getKey() + " Vector Name: " + dataObj.threadName);

        //as thread is not found active, so need to remove the entry from memory
        deleteVectorsRecord.append(vectorPrefix);
        deleteVectorsRecord.append(dataObj.threadName);
        deleteVectorsRecord.append(' ');

        numOfDeletedVectors++;
        // Removing through the iterator avoids a ConcurrentModificationException while the loop
        // walks the map.
        colEntries.remove(); //removing collection entry based on iterator
      }
    }

    return numOfDeletedVectors;
  }

  /**
   * Sequence numbers start at 1 and are never reused, including after a thread's entry is removed.
   */
  private static int getNextSeqNum()
  {
    return ++threadSeqNum;
  }

}

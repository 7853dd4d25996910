/*
 * Collects call counts and durations per backend and per thread, and turns them into a periodic
 * text report. Each update looks up the calling thread's own data object in a thread-local map. On
 * a miss, handleBackendModel registers the backend in the shared backendDataMap under
 * lockBackendDataMap and creates the thread's object through the model.
 * generateBackendMonitorReport sums every thread's counters per backend, starts a new sample on
 * each object and periodically drops objects of dead threads. resetAllDataOnDemand zeroes the
 * counters and makes the next report a single reset control line instead of data.
 */
package com.dorrerio.ndutils.backend;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NDBackendMonitor
{
  /**
   * Starting value of maxIPCount, which handleBackendModel compares with
   * NDBackendMonitorDataModel.backendId to decide whether a new name is folded into "Others".
   */
  private static final int DEFAULT_MAX_IP_COUNT = 32; // means 0 - 31

  /**
   * Shared registry keyed by backend name. Entries are added only inside lockBackendDataMap in
   * handleBackendModel, and this class never removes them.
   */
  public static ConcurrentHashMap<String, NDBackendMonitorDataModel> backendDataMap = new ConcurrentHashMap<String, NDBackendMonitorDataModel>();

  /**
   * Incremented on every report call that is not a reset report, including calls that find the map
   * empty.
   */
  private static int checkThreadCleanUpCount = 0; // this will be made 0 at every threadCleanUpCount iteration

  /**
   * Checked with greater-than tests, so level 4 already enables the per-call traces guarded by ">
   * 3".
   */
  private static int ndBackendMonTraceLevel  = 0;// 0= no trace , 1= minimal trace, 2= moderate, higher = more trace

  /**
   * Both prefixes stay "NA" in report lines until createVectorPrefix has run.
   */
  private static String vectorPrefix = "NA";
  private static String vectorPrefixID = "NA";

  public static int getMaxIPCount()
  {
    return maxIPCount;
  }

  /**
   * Unlike parseMaxIPCount, this accepts any value, including zero or a negative number.
   */
  public static void setMaxIPCount(int maxIPCount)
  {
    NDBackendMonitor.maxIPCount = maxIPCount;
  }

  //for ThreadLocal for each method's data
  private static Object lockBackendDataMap = new Object();
  /**
   * Gives each thread its own name-to-data map, so finding the thread's counters on every call
   * needs neither the shared map nor lockBackendDataMap.
   */
  public static ThreadLocal<HashMap<String, NDBackendMonitorData>> tlbackendMonitorDataMap = new ThreadLocal<HashMap<String, NDBackendMonitorData>>()
  {
    @Override
    protected HashMap<String, NDBackendMonitorData> initialValue()
    {
      return new HashMap<String, NDBackendMonitorData>();
    }
  };


  /**
   * Records one call. The first call on a thread for a backend misses the thread-local map and
   * goes through handleBackendModel with isCoherence false, so the name may be redirected to
   * "Others" once the cap is reached.
   */
  public static void updateBackendMonitoringData(String backendName , double duration, boolean isSuccess)
  {
    if (getBackendMonTraceLevel() > 3)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. vectorName: " + backendName + " duration: " + duration + " isSuccess: " + isSuccess + " id: " + Thread.currentThread().getId());
    }

    NDBackendMonitorData backendMonitorData = tlbackendMonitorDataMap.get().get(backendName);

    if (null == backendMonitorData)
    {
      if (getBackendMonTraceLevel() > 3)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. backendMonitorData found null inside thread local for id: " + Thread.currentThread().getId() + " vectorName: " + backendName + " duration: " + duration + " isSuccess: " + isSuccess);
      }
      // The returned name must replace backendName because a folded backend's object is stored
      // under "Others". Later calls with the original name miss again and take this locked path
      // each time.
      backendName = handleBackendModel(backendName, false);

      backendMonitorData = tlbackendMonitorDataMap.get().get(backendName);
    }

    //CHM - do update count
    backendMonitorData.updateCount(duration, isSuccess);
  }
  
  /**
   * Batch form of the update. It passes isCoherence true, so a new name is never folded into
   * "Others", and updateTotalCount merges totalCount calls with the given min and max.
   */
  public static void updateBackendMonitoringDataForCompleteFlowpath(String backendName , double duration, int totalCount, double min , double max, boolean isSuccess)
  {
    if (getBackendMonTraceLevel() > 3)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. vectorName: " + backendName + " duration: " + duration + " isSuccess: " + isSuccess + " id: " + Thread.currentThread().getId());
    }

    NDBackendMonitorData backendMonitorData = tlbackendMonitorDataMap.get().get(backendName);

    if (null == backendMonitorData)
    {
      if (getBackendMonTraceLevel() > 3)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. backendMonitorData found null inside thread local for id: " + Thread.currentThread().getId() + " vectorName: " + backendName + " duration: " + duration + " isSuccess: " + isSuccess);
      }
      backendName = handleBackendModel(backendName, true);

      backendMonitorData = tlbackendMonitorDataMap.get().get(backendName);
    }

    //CHM - do update count
    backendMonitorData.updateTotalCount(duration, totalCount, min, max, isSuccess);
  }

  /**
   * Always runs handleBackendModel with isCoherence true. That registers the name if needed and
   * creates the calling thread's data object before the model's meta record id is read.
   */
  public static int discoverBackendIDFromName(String backendName)
  {
    if (getBackendMonTraceLevel() > 3)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. vectorName: " + backendName);
    }

    if (getBackendMonTraceLevel() > 3)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "discoverBackendIDFromName called. backendMonitorData found null inside thread local for id: " + Thread.currentThread().getId() + " vectorName: " + backendName);
    }
    backendName = handleBackendModel(backendName, true);

    return backendDataMap.get(backendName).getBackendMetaRecordId();
  }

  /**
   * Same as discoverBackendIDFromName but with isCoherence false. Past the cap, an unknown name
   * resolves to the id of "Others", because backendName is reassigned before the map lookup.
   */
  public static int discoverBackendIDExFromName(String backendName)
  {
    if (getBackendMonTraceLevel() > 3)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateMonitoringData called. vectorName: " + backendName);
    }

    if (getBackendMonTraceLevel() > 3)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "discoverBackendIDFromName called. backendMonitorData found null inside thread local for id: " + Thread.currentThread().getId() + " vectorName: " + backendName);
    }
    backendName = handleBackendModel(backendName, false);

    return backendDataMap.get(backendName).getBackendMetaRecordId();
  }

  /**
   * Returns the name under which data is actually kept. The whole body holds lockBackendDataMap,
   * so the cap check, the lookup and the put cannot interleave with another caller. Example: with
   * the default cap of 32 and backendId.get() at 32, a new name X with isCoherence false is stored
   * as "Others".
   */
  public static String handleBackendModel(String backendName, boolean isCoherence)
  {
    if (getBackendMonTraceLevel() > 3)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleBackendModel called. backendName: " + backendName + " id: " + Thread.currentThread().getId());
    }
    synchronized (lockBackendDataMap)
    {
      NDBackendMonitorDataModel backendMonitorDataModel = backendDataMap.get(backendName);

      if (null == backendMonitorDataModel)
      {
        if (getBackendMonTraceLevel() > 3)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleBackendModel called. backendMonitorDataModel found null");
        }

        // Only names not yet in the map are redirected. A backend registered before the cap keeps
        // its own entry.
        if (!isCoherence && NDBackendMonitorDataModel.backendId.get() >= NDBackendMonitor.getMaxIPCount())
        {
          backendName = "Others";
          backendMonitorDataModel = backendDataMap.get(backendName);
        }

        // Also covers the first use of "Others" itself, which is created like any other backend.
        if (null == backendMonitorDataModel)
        {
          backendMonitorDataModel = new NDBackendMonitorDataModel(backendName);

          backendDataMap.put(backendName, backendMonitorDataModel);
        }


      }

      //create the data object of the current thread for this backend
      //and keep it in the thread local map
      if (null == tlbackendMonitorDataMap.get().get(backendName))
        tlbackendMonitorDataMap.get().put(backendName, backendMonitorDataModel.createBackendMonitorDataObject(backendName));

      if (getBackendMonTraceLevel() > 3)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "backendDataMap: " + backendDataMap);
      }

      // This may be "Others" rather than the name passed in.
      return backendName;
    }
  }

  public static boolean isBackendMonitoringEnable()
  {
    return NDBackendManager.isBackendMonitorEnabled();
  }

  public static String getNDVectorSeperator()
  {
    return NDSettings.ndVectorSeperator;
  }

  /**
   * Example: tier T, server S and app A with separator sep give "T sep S sep A sep". The ID prefix
   * joins the tier id and the app id, each followed by "|".
   */
  public static void createVectorPrefix()
  {
    vectorPrefix =
            NDSys.getTierName()+ NDSettings.ndVectorSeperator + NDSys.getAppServerName() + NDSettings.ndVectorSeperator + NDSys.getAppName() + NDSettings.ndVectorSeperator;

    vectorPrefixID =
            NDSys.getTierID()+ "|"  + NDSys.getAppID() + "|";
  }

  /**
   * Returns true when sb holds lines to send. Returns false for an empty map or on an exception.
   */
  public static boolean generateBackendMonitorReport(StringBuilder sb)
  {
    // A pending reset makes this call emit only the control line. No counters are aggregated and
    // the cleanup counter does not advance. The flag is cleared so the following call reports data
    // again.
    if(sendReSetEventOnAggDataConn)
    {
      if (getBackendMonTraceLevel() > 0)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Due to Reset Event found, All data counters has been reset by BCIAgent. Now need to send reset event on agg data connection .");
      }
      dumpResetEventOnAggDataConnection(sb);
      sendReSetEventOnAggDataConn = false;
      return true;
    }
    
    if (getBackendMonTraceLevel() > 1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateBackendMonitorReport called. backendDataMap: " + backendDataMap + " backendDataMap.isEmpty(): " + backendDataMap.isEmpty());
    }

    // Counts report intervals. Dead-thread cleanup runs once this count reaches
    // NDSettings.threadCleanUpCount, and the count is cleared at the end of such a report.
    checkThreadCleanUpCount ++ ;

    // sb is not cleared on this path, so only the false return tells the caller there is nothing
    // to send.
    if (backendDataMap.isEmpty())
    {
      return false;
    }

    // Divisor for the per-second rate. Example: 120 invocations with a 60-second interval give
    // 2.0.
    int ndMonitorIntervalSecs = NDSettings.ndMonitorIntervalInSecs;

    if (getBackendMonTraceLevel() > 1)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateBackendMonitorReport called. ndMonitorIntervalSecs = " + ndMonitorIntervalSecs + " NDSettings.ndMonitorInterval = " + NDSettings.ndMonitorInterval
              + " Monitor Interval in seconds = " + ((NDSettings.ndMonitorInterval) / 1000.0)
              );
    }

    int backendId;
    NDBackendMonitorDataModel backendMonitorDataModel;
    ArrayList<NDBackendMonitorData> backendMonitorDataArrList;

    long cumCount;
    long errorCumCount;
    long invocationCount;
    long errorInvocationCount;
    double avgDuration;
    double minDuration;
    double maxDuration;
    double sumDuration;
    NDBackendMonitorData backendMonitorData = null;
    
    double inv_mon_interval;
    long diffCount;

    try
    {

      // Clears sb so it holds only this call's lines, one per backend.
      sb.setLength(0);

      Map.Entry<String, NDBackendMonitorDataModel> keyValue;
      Iterator<Map.Entry<String, NDBackendMonitorDataModel>> iterator = backendDataMap.entrySet().iterator();

      while (iterator.hasNext())
      {
        keyValue = iterator.next();

        String backendName = keyValue.getKey();
        // The line uses the model's index here, not its meta record id.
        backendId = keyValue.getValue().getIndex();
        backendMonitorDataModel = keyValue.getValue();
        backendMonitorDataArrList = backendMonitorDataModel.getBackendMonitorDataArrList();

        if (getBackendMonTraceLevel() > 2)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : Name :" + backendName + " ID : " + backendId + " Array Size : " + backendMonitorDataArrList.size());
        }

        // The minimum starts at Double.MAX_VALUE, which is printed unchanged if the list has no
        // non-null entry. A thread with no calls since its last init carries Integer.MAX_VALUE as
        // its minimum, so a backend idle all interval reports that value.
        cumCount = 0L;
        errorCumCount = 0;
        invocationCount = 0L;
        errorInvocationCount = 0;
        minDuration = Double.MAX_VALUE;
        maxDuration = 0;
        avgDuration = 0.0;;
        sumDuration = 0;;
        backendMonitorData = null;

        int size = backendMonitorDataArrList.size();
        // The size is cached, so a removal inside the loop must adjust both size and k.
        for (int k = 0; k < size; k++)
        {
          backendMonitorData = backendMonitorDataArrList.get(k); ;

          if (backendMonitorData == null)
          {
            if (getBackendMonTraceLevel() > 3)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : WARNING - nO Counters found at " + k + " th index of backendMonArrayList, for backend " + backendName + " ignoring current index.");
            }
            continue;
          }

          //need to cross chk this synnchronization block
          synchronized (backendMonitorData)
          {
            // cumCount is a lifetime total summed over threads, and invocationCount is the part
            // since the previous sample. Example: cum 150 and prev 100 add 50 calls for this
            // interval.
            cumCount += backendMonitorData.getCumCount();
            invocationCount += (backendMonitorData.getCumCount() - backendMonitorData.getPrevCumCount());

            errorCumCount    += backendMonitorData.getErrorCumCount();
            errorInvocationCount += ((backendMonitorData.getErrorCumCount()) - (backendMonitorData.getErrorPrevCumCount()));

            // sumDuration is zeroed by each init, so it covers only this interval and pairs with
            // invocationCount for the average.
            sumDuration += backendMonitorData.getSumDuration();

            if (minDuration > backendMonitorData.getMinDuration())
            {
              minDuration = backendMonitorData.getMinDuration();
            }

            if (maxDuration < backendMonitorData.getMaxDuration())
            {
              maxDuration = backendMonitorData.getMaxDuration();
            }

            if (getBackendMonTraceLevel() > 3)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : BEFORE INIT Showing CounterValues for " + backendName + " ID : " + backendId + " Array Size : " + backendMonitorDataArrList.size() + " cumCount : " + cumCount + " invocationCount : " + invocationCount + 
                      " errorCumCount : " + errorCumCount + " Error Invoke Count : " + errorInvocationCount + 
                      " sumDuration : " + sumDuration + " minDur : " + minDuration + " maxDur : " + maxDuration + 
                      " prevCumCount " + backendMonitorData.getPrevCumCount() +
                      " prevErrorCumCount " + backendMonitorData.getErrorPrevCumCount()
                      );
            }

            // Must follow the reads above. It moves the cumulative counts into the previous counts
            // and resets sum, min and max, so the next report measures only later calls.
            backendMonitorData.init();
            
            if (getBackendMonTraceLevel() > 4)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : AFTER INIT Showing CounterValues for " + backendName + " ID : " + backendId + " Array Size : " + backendMonitorDataArrList.size() + " cumCount : " + cumCount + " invocationCount : " + invocationCount + 
                      " errorCumCount : " + errorCumCount + " Error Invoke Count : " + errorInvocationCount + 
                      " sumDuration : " + sumDuration + " minDur : " + minDuration + " maxDur : " + maxDuration + 
                      " prevCumCount " + backendMonitorData.getPrevCumCount() +
                      " prevErrorCumCount " + backendMonitorData.getErrorPrevCumCount()
                      );
            }
            // Cleanup runs only on the report where the counter has reached
            // NDSettings.threadCleanUpCount.
            if(checkThreadCleanUpCount >= NDSettings.threadCleanUpCount)
            {
              // remove data of threads that are dead and have not updated counts in this interval
              if(!backendMonitorData.getIsCountUpdated() && (null == NDSys.threadMXBeanObj.getThreadInfo(backendMonitorData.getThreadId())))
              {
                if (getBackendMonTraceLevel() > 3)
                {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "BM-Reporting Time : WARNING : Removing Dead Thread from Collection of threads with Data object. ID = " + backendMonitorData.getThreadId() + " Method Info : " + backendMonitorData.toString());
                }

                // The list is changed under the same lock that cleanAndReset holds while copying
                // it.
                synchronized (lockBackendDataMap)
                {
                  backendMonitorDataArrList.remove(backendMonitorData);
                }
                // Steps back so the element shifted into slot k is not skipped. Example: removing
                // at k=2 of 5 leaves k=1 and size 4, and the loop then visits the new slot 2.
                k--;
                size--;          
              }
              // do not touch below line
              // call after removing data from this list so that same collection can be checked again , every time new iter comes.
              backendMonitorData.setCountUpdated(false); // reset count    
            }
          }
        }

        inv_mon_interval = ndMonitorIntervalSecs;
        
        // The rate uses invocationCount, the calls counted since the previous sample.
        diffCount =   invocationCount; 

        // Zero calls give an average of 0.0 instead of a division by zero.
        avgDuration = invocationCount == 0 ? 0.0 : sumDuration / invocationCount;

        // Line layout: "75,", the ID prefix and backend index, ':', the name prefix and backend
        // name, '|', then cumCount, rate, average, min, max, invocations and errors separated by
        // spaces.
        sb.append("75,");
        sb.append(vectorPrefixID);
        sb.append(backendId);
        sb.append(':');
        sb.append(vectorPrefix);
        sb.append(backendName);
        sb.append('|');
        sb.append(cumCount);
        sb.append(' ');
        // long divided by double yields a per-second rate with a fraction.
        sb.append((diffCount / inv_mon_interval));
        sb.append(' ');
        sb.append(avgDuration);
        sb.append(' ');
        sb.append(minDuration);
        sb.append(' ');
        sb.append(maxDuration);
        sb.append(' ');
        sb.append(invocationCount);
        sb.append(' ');
        sb.append(errorInvocationCount);
        sb.append('\n');
        if (getBackendMonTraceLevel() > 5)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sb: " + sb.toString() + " id: " + (null == backendMonitorData ? "NA" : String.valueOf(backendMonitorData.getThreadId())));
      }
      // Cleared only after all backends are done, so each backend gets the cleanup pass in the
      // same report.
      if(checkThreadCleanUpCount >= NDSettings.threadCleanUpCount)
      {
        checkThreadCleanUpCount = 0; // this will be made 0 at every threadCleanUpCount iteration
      }
      return true;

    }
    catch (Exception e)
    {
      // Any exception discards the partly built sb. Objects already init'd in this call have lost
      // this interval's deltas, so those deltas do not reappear in the next report.
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor", "generateMethodMonitorReport", "Error in generating method monitoring data report. data will be discarded.", e);

      return false;
    }
  }

  /**
   * Zeroes counters of live threads and drops objects of dead threads in every backend. It
   * iterates a copy of each list, so removing from the real list cannot disturb the iteration.
   */
  public static void cleanAndReset(){
    try
    {
      Map.Entry<String,NDBackendMonitorDataModel> keyValue;
      Iterator<Map.Entry<String, NDBackendMonitorDataModel>> iterator = backendDataMap.entrySet().iterator();
      while(iterator.hasNext()){
        keyValue = iterator.next();
        String key = keyValue.getKey();
        if (getBackendMonTraceLevel() > 3)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "cleanAndReset keyValue1: " + keyValue);
        }
        NDBackendMonitorDataModel backendMonitorDataModel = keyValue.getValue();
        ArrayList<NDBackendMonitorData> backendMonitorDataArrList = backendMonitorDataModel.getBackendMonitorDataArrList();

        Iterator alIterator;
        synchronized (lockBackendDataMap)
        {
          // The copy is taken under the lock that guards changes to the list.
          alIterator = new ArrayList<NDBackendMonitorData>(backendMonitorDataArrList).iterator();
        }

        NDBackendMonitorData backendMonitorData = null;
        while(alIterator.hasNext()){
          backendMonitorData = (NDBackendMonitorData)alIterator.next();
          if (getBackendMonTraceLevel() > 3)
          {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "cleanAndReset backendMonitorData: " + backendMonitorData);
          }

          // An object updated since the last cleanup pass is reset without any liveness check.
          if(backendMonitorData.getIsCountUpdated())
          {
            resetData(backendMonitorData);
          }
          else
          {
            // A null ThreadInfo for an object with no recent update is treated as a dead thread,
            // and its object leaves the list.
            if (null == NDSys.threadMXBeanObj.getThreadInfo(backendMonitorData.getThreadId()))
            {
              synchronized (lockBackendDataMap)
              {
                backendMonitorDataArrList.remove(backendMonitorData);
              }
            }
            else
            {
              resetData(backendMonitorData);
            }
          }
        }
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDMethodMonitor","cleanAndReset", "Error in init All On Start Instrumentation ", e);
    }
  }


  /**
   * Synchronizing on the object keeps a concurrent updateCount from mixing with the reset.
   * initOnStartInstrumentation zeroes the cumulative counts before init copies them into the
   * previous counts.
   */
  private static void resetData(NDBackendMonitorData backendMonitorData){
    synchronized(backendMonitorData){
      backendMonitorData.initOnStartInstrumentation();
    }
  }

  
  
  public static void main(String[] args){
    
  }

  /**
   * @param level the ndBackendMonTraceLevel to set
   */
  public static void setBackendMonTraceLevel(int level)
  {
    NDBackendMonitor.ndBackendMonTraceLevel = level;
  }

  /**
   * @return the ndBackendMonTraceLevel
   */
  public static int getBackendMonTraceLevel()
  {
    return NDBackendMonitor.ndBackendMonTraceLevel;
  }

  /**
   * Set by resetAllDataOnDemand, then consumed and cleared by the next
   * generateBackendMonitorReport.
   */
  private static boolean sendReSetEventOnAggDataConn = false;
  /**
   * Read only when a new non-coherence name is registered, so a change does not move backends
   * already in the map.
   */
  private static int maxIPCount = DEFAULT_MAX_IP_COUNT;
  /**
   * Counters are zeroed at once, and the control line goes out on the next report. The data
   * reports after that start their cumulative counts from zero.
   */
  public static boolean resetAllDataOnDemand()
  {
    try{
      cleanAndReset();
      sendReSetEventOnAggDataConn = true;
    }catch(Exception e){
      return false;
    }
    return true;
  }
  
  /**
   * Writes a control line asking the collector side to reset all data of this instance.
   * @param sb 
   */
  private static void dumpResetEventOnAggDataConnection(StringBuilder sb)
  {
    //dump one control 

    sb.setLength(0);
    // The control line shares the "75," prefix of data lines but carries a semicolon-separated
    // key=value request instead of counters.
    sb.append("75,");                      // control flag
    sb.append("nd_control_req:action=monitor_instance_reset;" + "tierid=" + NDSys.getTierID() + ";tier=" + NDSys.getTierName() + ";serverid=" + NDSys.getAppServerID() + ";server=" + NDSys.getAppServerName() + ";instanceid=" + NDSys.getAppID() + ";instance=" + NDSys.getAppName() + ";");
    sb.append('\n');
  }

  /**
   * Only a positive integer changes the cap. Example: "64" sets 64, while "0" leaves the current
   * value and "abc" makes parseInt throw, which is ignored.
   */
  public static void parseMaxIPCount(String strKeywordValue)
  {
    if (ndBackendMonTraceLevel > 0)
    {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxBTCount method called. value " + strKeywordValue);
    }
    try {
        int parsedValue = Integer.parseInt(strKeywordValue);
        if (parsedValue > 0)
        {
            setMaxIPCount(parsedValue);
            if (ndBackendMonTraceLevel > 0)
            {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxIPCount method - maxIPCount after updated - value  : " + maxIPCount);
            }
        } else {
            if (ndBackendMonTraceLevel > 0)
            {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxIPCount method - Invalid maxIPCount specified by User. Current Value  : " + maxIPCount + " Specified maxIPCount value " + strKeywordValue);
            }
        }
    } 
    catch (Exception e) 
    {
      if (ndBackendMonTraceLevel > 0)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxIPCount - Exception occured, so ignoring it ...");
      }
    }          
  }
  
  /**
   * Returns the meta record id of the backend, or 0 if the backend is not known.
   * @param backendName
   * @return 
   */
  public static int getBackendMetaId(String backendName){
    // A lookup only; an unknown name is not registered here.
    NDBackendMonitorDataModel nmdm =  backendDataMap.get(backendName);
    if(null == nmdm ){
      return 0;
    }
    return nmdm.getBackendMetaRecordId();
  }

  /**
   * Returns the meta record id of the backend, discovering the backend if it is not known.
   * @param backendName
   * @return 
   */
  public static int getBackendMetaIdEx(String backendName){
    // An unknown name is registered as a non-coherence backend, so past the cap it returns the id
    // of "Others". The calling thread's data object is also created as a side effect.
    NDBackendMonitorDataModel nmdm =  backendDataMap.get(backendName);
    if(null == nmdm ){
      return discoverBackendIDExFromName(backendName);
    }
    return nmdm.getBackendMetaRecordId();
  }
}

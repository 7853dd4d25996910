package com.dorrerio.ndutils.bt;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NDBTMonitor {

  private static final int DEFAULT_MAX_BT_COUNT = 256;
  private static final int DEFAULT_MAX_AGG_DATA_SIZE = 50;
  private static ConcurrentHashMap<Long, NDMonitorDataModel> threadBasedModelMap =
      new ConcurrentHashMap<Long, NDMonitorDataModel>(100);
  private static String vectorPrefix = "NA", vectorPrefixID = "NA";

  private static int currentReportingCount = 0, monitorIntervalInSecs = 0;
  private static boolean isBTMonitorOn = false;
  private static int btMonitorTraceLevel = 0, btMonitorErrorLevel = 0;

  private static int aggDataArraySize = 50;

  private static NDBTMonitorAggData[] aggBTDataArr = new NDBTMonitorAggData[aggDataArraySize];

  // When true, no business transaction is discarded.
  public static boolean doNotDisacrdAnyTransaction = false;

  public static boolean isBTMonitorOn() {
    return isBTMonitorOn;
  }

  public static void setBTMonitorOn(boolean isBTMonitorOn) {
    NDBTMonitor.isBTMonitorOn = isBTMonitorOn;
  }

  public static int getBtMonitorTraceLevel() {
    return btMonitorTraceLevel;
  }

  public static ThreadLocal<NDMonitorDataModel> tlMonitorDataModel = new ThreadLocal<NDMonitorDataModel>() {
    @Override
    protected NDMonitorDataModel initialValue() {
      return null;
    }
  };

  /**
   * Set when a reset event has to be sent on the agg data connection with the next monitoring record.
   */
  private static boolean sendReSetEventOnAggDataConn = false;

  private static int maxBTCount = DEFAULT_MAX_BT_COUNT;

  private static int numberOfThreads = 0;

  public static int getAggDataArraySize() {
    return aggDataArraySize;
  }

  public static int getMaxBTCount() {
    return maxBTCount;
  }

  public static void setMaxBTCount(int maxBTCount) {
    NDBTMonitor.maxBTCount = maxBTCount;
  }

  public static void createVectorPrefix() {
    vectorPrefix = NDSys.getTierName() + NDSettings.ndVectorSeperator + NDSys.getAppServerName()
        + NDSettings.ndVectorSeperator + NDSys.getAppName() + NDSettings.ndVectorSeperator;
    vectorPrefixID = NDSys.getTierID() + "|" + NDSys.getAppID() + "|";
  }

  public static int getBtMonitorErrorLevel() {
    return btMonitorErrorLevel;
  }

  public static void setBtMonitorErrorLevel(int btMonitorErrorLevel) {
    NDBTMonitor.btMonitorErrorLevel = btMonitorErrorLevel;
  }

  public static void setBTMonitorTraceLevel(int level) {
    btMonitorTraceLevel = level;
  }

  public static void setBTDoNotDiscard(boolean doNotDiscard) {
    doNotDisacrdAnyTransaction = doNotDiscard;
  }

  /**
   * Tells if any transaction to be discarded by Business Transaction Module or not.
   * 
   * @return true if no transaction is to be discarded.
   */
  public static boolean isNotToDisacrdAnyTransaction() {
    return doNotDisacrdAnyTransaction;
  }

  /**
   * This method is being used for parsing the do-not-discard keyword. A value greater than 0 means that no
   * transaction will be discarded, any other number turns this off. Invalid values are ignored.
   * 
   * @param strKeywordValue is the string value after fetching from keyword.
   */
  public static void parseDoNotDiscardVal(String strKeywordValue) {

    if (btMonitorTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "parseDoNotDiscardVal method called. value " + strKeywordValue);

    try {

      int parsedValue = Integer.parseInt(strKeywordValue);
      if (parsedValue > 0) {
        setBTDoNotDiscard(true);

        if (btMonitorTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "parseDoNotDiscardVal method - doNotDiscardFP after updated - value  : " + doNotDisacrdAnyTransaction);
      } else {
        setBTDoNotDiscard(false);
        if (btMonitorTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "parseDoNotDiscardVal method - doNotDiscardFP after updated - value  : " + doNotDisacrdAnyTransaction);

      }
    } catch (Exception e) {
      if (btMonitorTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "parseDoNotDiscardVal - Exception occured, so ignoring it ...");
    }

  }

  /**
   * This method is being used for parsing the BT monitor error level keyword. Negative or invalid values are ignored.
   * 
   * @param strKeywordValue is the string value after fetching from keyword.
   */
  public static void parseBTMonitorErrorLevel(String strKeywordValue) {
    if (btMonitorTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "parseDoNotDiscardVal method called. value " + strKeywordValue);

    try {
      int parsedValue = Integer.parseInt(strKeywordValue);
      if (parsedValue >= 0) {
        setBtMonitorErrorLevel(parsedValue);

        if (btMonitorTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "parseBTMonitorErrorLevel method - btMonitorErrorLevel after updated - value  : " + btMonitorErrorLevel);

      } else {
        if (btMonitorTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "parseBTMonitorErrorLevel method - btMonitorErrorLevel after updated - value  : " + btMonitorErrorLevel);

      }
    } catch (Exception e) {
      if (btMonitorTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "parseBTMonitorErrorLevel - Exception occured, so ignoring it ...");
    }

  }

  /**
   * This method is being used for parsing the BTMaxCount keyword, which restricts the number of BTs. Only values
   * greater than 0 are accepted.
   * 
   * @param strKeywordValue is the string value after fetching from keyword.
   */
  public static void parseMaxBTCount(String strKeywordValue) {
    if (btMonitorTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "parseMaxBTCount method called. value " + strKeywordValue);

    try {
      int parsedValue = Integer.parseInt(strKeywordValue);
      if (parsedValue > 0) {
        setMaxBTCount(parsedValue);

        if (btMonitorTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "parseMaxBTCount method - maxBTCount after updated - value  : " + maxBTCount);

      } else {
        if (btMonitorTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "parseMaxBTCount method - Invalid MaxBTCount specified by User. Current Value  : " + maxBTCount
                  + " Specified BTMaxCount value " + strKeywordValue);

      }
    } catch (Exception e) {
      if (btMonitorTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "parseMaxBTCount - Exception occured, so ignoring it ...");
    }

  }

  /**
   * This method is being used for parsing the BT trace level keyword. This flag is being used while tracing and while
   * generating the monitoring records.
   * 
   * @param strKeywordValue is the string value after fetching from keyword.
   */
  public static void parseBTMonitorTraceLevel(String strKeywordValue) {
    if (btMonitorTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "parseBTMonitorTraceLevel method called. value " + strKeywordValue);

    try {
      int parsedValue = Integer.parseInt(strKeywordValue);
      setBTMonitorTraceLevel(parsedValue);

      if (btMonitorTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "parseBTMonitorTraceLevel method - btMonitorTraceLevel after updated - value  : " + btMonitorTraceLevel);

    } catch (Exception e) {
      if (btMonitorTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "parseBTMonitorTraceLevel - Exception occured, so ignoring it ...");
    }

  }

  /**
   * This method is being used for parsing the BT monitor keyword. A value greater than 0 enables the monitoring of
   * business transactions, any other number disables it.
   * 
   * @param strKeywordValue is the string value after fetching from keyword.
   */
  public static void parseBTMonitorKeyword(String strKeywordValue) {
    if (btMonitorTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "parseBTMonitorKeyword method called. value " + strKeywordValue);

    try {

      int parsedValue = Integer.parseInt(strKeywordValue);
      if (parsedValue > 0) {
        setBTMonitorOn(true);

        if (btMonitorTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "parseBTMonitorKeyword method - enableBTMonitor after updated - value  : " + isBTMonitorOn);
      } else {
        setBTMonitorOn(false);
        if (btMonitorTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "parseBTMonitorKeyword method - enableBTMonitor after updated - value  : " + isBTMonitorOn);

      }
    } catch (Exception e) {
      if (btMonitorTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "parseBTMonitorKeyword - Exception occured, so ignoring it ...");
    }

  }

  /**
   * This method is being used for parsing the aggregate data array size keyword. If this value is not greater than the
   * current array size, it will not take effect, otherwise the array is grown accordingly.
   * 
   * @param strKeywordValue is the string value after fetching from keyword.
   */
  public static void parseBTAggDataArraySize(String strKeywordValue) {
    if (btMonitorTraceLevel > 0)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "parseBTAggDataArraySize method called. value " + strKeywordValue);

    try {
      int parsedValue = Integer.parseInt(strKeywordValue);
      // Only growth is accepted. A value equal to or below the current size, including 0 or a
      // negative number, is logged and ignored.
      if (aggDataArraySize < parsedValue) {
        setAggDataArraySize(parsedValue);

        // Increase the size of AggData array.
        checkAndIncrementAggrBTDataArray(parsedValue);

        if (btMonitorTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "parseBTAggDataArraySize method - aggDataArr Size after updated - value  : " + aggDataArraySize);

      } else {
        if (btMonitorTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "parseBTAggDataArraySize - Could not decrease size of array, as targeted size is less or equal than current size. Where current size : "
                  + aggDataArraySize + " specified size : " + parsedValue);

      }
    } catch (Exception e) {
      if (btMonitorTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "parseBTAggDataArraySize - Exception occured, so ignoring it ...");
    }

  }

  public static void setAggDataArraySize(int aggDataArraySize) {
    NDBTMonitor.aggDataArraySize = aggDataArraySize;
  }

  /**
   * This method is being called by executors to update the counter for the requested business transaction. If
   * btID is not greater than 0 or monitoring is off, then this transaction will not be updated at current
   * NDMonitorDataModel.
   * 
   * @param btID is the ID of the business transaction for which counter has to be stored.
   * @param duration is the time this transaction took to complete.
   * @param category is the type of element.
   * @param fpCPUTime is the CPU time of the flowpath.
   * @return true if the counters were updated.
   */
  public static boolean updateCounterAndDurationForBT(int btID, int duration, byte category, long fpCPUTime) {
    // In case of any exception, we will just return false.
    try {
      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "UpdateCounterAndDurationForBT method called. values of btID : " + btID + " duration : " + duration
                + " category : " + category + " isBTMonitor " + isBTMonitorOn + " numberOfThreads " + numberOfThreads);
      }

      if (!isBTMonitorOn || btID <= 0) {
        if (btMonitorTraceLevel > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "Returning from monitoring counters as monitor is "
              + isBTMonitorOn + " btID " + btID + " countOfUnknownError " + NDBTManager.countOfUnknown.get());
        }
        return false;
      }

      // Now get the corresponding data model for this thread.
      NDMonitorDataModel btDataModel = null;

      // A zero thread count is read as "no model has ever been created", so any stale ThreadLocal
      // value is cleared and the lookup falls through to the map. numberOfThreads is a plain
      // static field that is only ever incremented here, never decremented when a model is
      // removed.
      if (numberOfThreads > 0) {
        btDataModel = tlMonitorDataModel.get();
      } else {
        tlMonitorDataModel.set(null);
      }

      // If ThreadLocal found as null then means current thread is fresh or
      // its model might be in map.
      if (null == btDataModel) {
        long threadID = Thread.currentThread().getId();
        if (btMonitorTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current model for bt id : " + btID + " by thread "
              + threadID + " was not present. so getting from model.");
        }

        // The map is keyed by thread id, so a thread whose ThreadLocal is empty still finds the
        // model it registered earlier. This keeps one model per thread id across calls.
        btDataModel = threadBasedModelMap.get(threadID);
        if (null == btDataModel) {
          // Create a fresh model and store it in the map and in our thread local.
          btDataModel = new NDMonitorDataModel();
          threadBasedModelMap.put(threadID, btDataModel);

          tlMonitorDataModel.set(btDataModel);

          // This count only gates the ThreadLocal shortcut above and feeds the trace. It is not
          // kept equal to the map size.
          numberOfThreads++;
          if (btMonitorTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                "Current number of threads inside threadModelMap : " + numberOfThreads);
          }
        }
      }

      // Now update this model for respective business transaction id.
      btDataModel.updatePropertiesOfBT(btID, duration, category, fpCPUTime);
      return true;

    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "",
            "",
            "Exception occured while updateCounterAndDurationForBT is under progress ... Exception : ",
            e);
      }

      return false;
    }
  }

  /**
   * This method is being called by executors to update the child flowpath CPU time for the requested business
   * transaction. If btID is not greater than 0 or monitoring is off, then this transaction will not be updated at
   * current NDMonitorDataModel.
   * 
   * @param btID is the ID of the business transaction for which counter has to be stored.
   * @param duration is the time this transaction took to complete.
   * @param category is the type of element.
   * @param fpCPUTime is the CPU time of the flowpath.
   * @return true if the counters were updated.
   */
  public static boolean updateChildFPCPUTimeForBT(int btID, int duration, byte category, long fpCPUTime) {
    // In case of any exception, we will just return false.
    try {
      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "updateChildFPCPUTimeForBT method called. values of btID : " + btID + " duration : "
                + duration + " category : " + category + " isBTMonitor " + isBTMonitorOn + " numberOfThreads "
                + numberOfThreads);
      }

      if (!isBTMonitorOn || btID <= 0) {
        if (btMonitorTraceLevel > 1) {
          NDListener.logBCIError(Server.TestRunIDValue,
              "Returning from monitoring counters as monitor is " + isBTMonitorOn + " btID " + btID
                  + " countOfUnknownError " + NDBTManager.countOfUnknown.get());
        }
        return false;
      }

      // Now get the corresponding data model for this thread.
      NDMonitorDataModel btDataModel = null;

      // Same lookup rule as updateCounterAndDurationForBT. Both methods must share the ThreadLocal
      // and the map, or one thread would end up with two models.
      if (numberOfThreads > 0) {
        btDataModel = tlMonitorDataModel.get();
      } else {
        tlMonitorDataModel.set(null);
      }

      // If ThreadLocal found as null then means current thread is fresh or
      // its model might be in map.
      if (null == btDataModel) {
        long threadID = Thread.currentThread().getId();
        if (btMonitorTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "updateChildFPCPUTimeForBT | Current model for bt id : " + btID + " by thread " + threadID
                  + " was not present. so getting from model.");
        }

        btDataModel = threadBasedModelMap.get(threadID);
        if (null == btDataModel) {
          // Create a fresh model and store it in the map and in our thread local.
          btDataModel = new NDMonitorDataModel();
          threadBasedModelMap.put(threadID, btDataModel);

          tlMonitorDataModel.set(btDataModel);

          numberOfThreads++;

          if (btMonitorTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                "updateChildFPCPUTimeForBT | Current number of threads inside threadModelMap : " + numberOfThreads);
          }
        }
      }

      // Now update this model for respective business transaction id.
      btDataModel.updateChildFPCpuTimeOfBT(btID, duration, category, fpCPUTime);
      return true;

    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "",
            "Exception occured while updateChildFPCPUTimeForBT is under progress ... Exception : ", e);
      }

      return false;
    }
  }

  /**
   * This method is being called to generate the monitoring record into the given StringBuilder, once the time has come
   * to dump the data. The data of every thread is merged into the per BT aggregates, and at thread cleanup time the
   * data of threads which are no longer alive is removed from the map.
   * 
   * If a reset event is pending, only the reset event is written.
   * 
   * For any exception, we will skip from dumping the 74 record and will return to the caller.
   * 
   * @return boolean value which tell the caller to send the data on connection or not.
   */
  public static boolean generateAndDumpBTMonitoringRecord(StringBuilder sb) {

    try {

      if (btMonitorTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateAndDumpBTMonitoringRecord called .");
      }

      // Firstly need to check if error level is disable or enable ..
      btMonitorErrorLevel = NDSys.getEnableBCIErrorlog();

      // A pending reset takes priority over everything else: counters are cleared and sb holds
      // only the reset line. currentReportingCount is not advanced on this pass.
      if (sendReSetEventOnAggDataConn) {
        // A reset has been requested, so reset all data counters and send the
        // reset event instead of the monitoring record.

        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "Due to Reset Event found, All data counters has been reset by BCIAgent. Now need to send reset event"
                  + " on agg data connection . Reporting Sample number :" + currentReportingCount);
        }

        resetAllDataCounters();

        // Now need to send reset event on data connection.
        dumpResetEventOnAggDataConnection(sb);

        // Do NOT send this event next time.
        sendReSetEventOnAggDataConn = false;

        return true;
      }

      currentReportingCount++;

      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "Reporting of BTMonitoring record started ...current count : " + currentReportingCount + ", size of map : "
                + threadBasedModelMap.size() + " UnknownErrorCategory  " + NDBTManager.countOfUnknown.get());
      }

      // If map does not contain any entry, we will simply return without
      // dumping any record.
      if (0 == threadBasedModelMap.size()) {
        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "Returnign without dumping any monitoring record, as no threads executed any BT yet.");
        }

        return false;
      }

      // Interval used to calculate the per second values.
      monitorIntervalInSecs = NDSettings.ndMonitorIntervalInSecs;

      // Count of bts discovered till now. If it is 0, nothing is dumped.
      int totalNumberOfBts = 0;

      // With pattern based naming every slot of aggBTDataArr is counted, so a nonzero array length
      // always passes the zero check below.
      if (NDBTRuleExecutor.isPatternBasedNamingOn) {
        // With pattern based naming, the whole aggregate array is considered.
        totalNumberOfBts = aggBTDataArr.length;
      } else {
        // Otherwise count of unique BTs found till now.
        totalNumberOfBts = NDBTManager.uniqueBTMID.get();
      }

      if (totalNumberOfBts == 0) {

        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "Returnign without dumping any monitoring record, as no business transactions discovered yet.");
        }

        return false;
      }

      // Now migrate data of each thread to respective aggregate for each
      // businessTransaction. Entries may be removed during this iteration.
      Map.Entry<Long, NDMonitorDataModel> keyValue;
      NDMonitorDataModel currThreadBTModel;
      Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();

      while (iter.hasNext()) {
        // keyValue holds the thread id and the model with its counters, which may be null.
        keyValue = iter.next();
        currThreadBTModel = keyValue.getValue();
        long tID = keyValue.getKey();

        // ConcurrentHashMap does not store null values, so this check is defensive.
        if (null == currThreadBTModel) {
          continue;
        }

        // Now get data counters (for each BT, will retrieve data individually )
        NDBTMonitorDataCounters[] btmDataArray = currThreadBTModel.btmDataArray;

        // btmDataArray is indexed by BT id, the same index as aggBTDataArr. An exception on one
        // index, such as aggBTDataArr being shorter than btmDataArray, breaks out and skips every
        // later BT for this thread.
        for (int i = 0; i < btmDataArray.length; i++) {

          NDBTMonitorDataCounters currBTData = null;

          try {

            currBTData = btmDataArray[i];

            if (null == currBTData) {

              if (btMonitorTraceLevel > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Thread, ID : " + tID
                    + " doesnot have any counters for current BT. btID " + i + " , so ignoring it.");
              }

              continue;
            }

            NDBTMonitorAggData aggData = aggBTDataArr[i];

            if (null != aggData) {
              // Lock the thread's counters while merging them into the aggregate.
              synchronized (currBTData) {
                aggData.getAggDataObject().updateBTDataCountersForAggregate(currBTData);
              }

              if (btMonitorTraceLevel > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                    "Aggregate data for bt having ID : " + i + " completed successfully.");
              }
            }
          } catch (Exception e) {
            if (btMonitorErrorLevel > 1) {
              NDListener.logBCIError(Server.TestRunIDValue, "", "",
                  "Datacounters might not avaiable, due to thread ID :" + tID + " did not execute this bt. id " + i, e);
            }
            // break out, as this bt might not have been executed by this thread.
            break;
          }
        } // Inner for ends.

        // Once number of reportings reaches the thread cleanup count, check
        // the thread's last timestamp and remove its model if the thread is dead.
        if (currentReportingCount >= NDSettings.threadCleanUpCount) {

          if (btMonitorTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                "Threadcleanup time reached, check current thread's health ...");
          }

          long currentTimestamp = System.currentTimeMillis();

          // lastUpdateTimeStamp is compared against the current time, so almost any model
          // qualifies. The decisive test is the ThreadMXBean lookup below.
          if ((currThreadBTModel.lastUpdateTimeStamp < currentTimestamp)) {
            if (btMonitorTraceLevel > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                  "current thread is found not updating data counters from last few counters, so"
                      + " checking it is dead or alive ...");
            }

            // No thread info for given ID (tID) means thread is no longer alive,
            // so remove its model from map.
            if (null == NDSys.threadMXBeanObj.getThreadInfo(tID)) {
              if (btMonitorTraceLevel > 0) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                    "Removing model of thread, where  thread's id : " + tID + " because of it is found non live.");
              }

              // Removing through the iterator is allowed on a ConcurrentHashMap. A later call from
              // a reused thread id finds no map entry and creates a fresh model.
              iter.remove();
            }
          }

        } // Thread cleanup checker

      } // Outer while ends

      // Set current reporting count as 0 here at cleanup time.
      if (currentReportingCount >= NDSettings.threadCleanUpCount) {
        currentReportingCount = 0;
      }

      // Migration completed, now need to emit monitoring record for each BT.

      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "Generating aggregate records per BT and Overall records started ...");
      }

      // Overall (AllTransactions) data is kept at index 0.
      NDBTMonitorAggData overallData = aggBTDataArr[0];
      // When slot 0 is empty, a new overall aggregate is built for this pass but never stored in
      // slot 0. It is therefore rebuilt on every such pass.
      if (null == overallData) {
        // Create overall aggr data using the AllTransactions threshold object.
        NDBTConfigModel.BTThreashold btThreshold = NDBTConfigModel.
            getBTThresoldObjFromThresholdConfigModel("AllTransactions");

        btThreshold.setBtId(0);

        overallData = new NDBTMonitorAggData(btThreshold);
      }

      // Dump aggregate of every bt; loop starts from one as 0 is the overall entry.
      for (int btID = 1; btID < aggBTDataArr.length; btID++) {
        NDBTMonitorAggData aggData = aggBTDataArr[btID];

        if (null != aggData) {
          NDBTMonitorDataCounters aggDataObj = aggData.getAggDataObject();

          dump74RecordForEveryBT(sb, aggDataObj, btID, aggData.getBtName());

          // Per-BT aggregates are not cleared after dumping here. Only the overall object is
          // re-initialised below, so each pass rebuilds the overall totals from scratch.
          overallData.getAggDataObject().updateBTDataCountersForAggregate(aggDataObj);
        }

      }

      // Print the overall data here now ...
      NDBTMonitorDataCounters overallObj = overallData.getAggDataObject();
      dump74RecordForEveryBT(sb, overallObj, 0, overallData.getBtName());

      // Now reset overall data counter at this time.
      overallObj.init();

      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "Generating aggregate records per BT and Overall records completed ...");
      }

    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "",
            "Exception while generating vectors, returning false for not sending any data on"
                + " Agg. Data Connection.",
            e);
      }
      return false;
    }

    return true;
  }

  /**
   * This method is being used to dump the reset event on agg data connection.
   * 
   * @param sb
   */
  private static void dumpResetEventOnAggDataConnection(StringBuilder sb) {

    /**
     * Writes an ND Control message as a 74 record. Format :
     * 
     * 74,nd_control_req:action=monitor_instance_reset;tierid=<tierid>;tier=<tiername>;serverid=<serverid>;server=<servername>
     * ;instanceid=<instanceid>;instance=<instancename>;
     */
    sb.setLength(0);

    sb.append("74,");

    // For now not sending any other data, just sending tier,server,instance details .
    sb.append("nd_control_req:action=monitor_instance_reset;tierid=" + NDSys.getTierID() + ";tier="
        + NDSys.getTierName() + ";serverid=" + NDSys.getAppServerID() + ";server=" + NDSys.getAppServerName()
        + ";instanceid=" + NDSys.getAppID() + ";instance=" + NDSys.getAppName() + ";");

    sb.append('\n');
  }

  /**
   * This method is being called to dump the value for each BT in 74 record.
   * 
   * @param sb is the string builder object for record generation.
   * @param counterObj is the aggregated BT data counter whose values are dumped.
   * @param btID is the ID of each BT which defines its uniqueness.
   * @param btName is the name of the BT.
   */
  private static void dump74RecordForEveryBT(StringBuilder sb, NDBTMonitorDataCounters counterObj, int btID,
      String btName) {

    if (btMonitorTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 74 record started ...");
    }

    try {

      double reqPerSecond = 0.0,
          avgCpuTime = 0.0,
          avgRespTime = 0.0,
          errorsPerSecond = 0.0,
          normalAvgRespTime = 0.0,
          slowAvgRespTime = 0.0,
          verySlowAvgRespTime = 0.0,
          errorsAvgRespTime = 0.0,
          slowAndVerySlowPct = 0.0;
      long noOfReq = counterObj.getCount();
      long noOfNormalReq = counterObj.getNormalCount();
      long noOfSlowReq = counterObj.getSlowCount();
      long noOfVerySlowReq = counterObj.getVerySlowCount();
      long noOfError = counterObj.getErrorCount();
      long duration = counterObj.getDuration();
      long cpuTime = counterObj.getCpuTime();
      long normalDuration = counterObj.getNormalDuration();
      long slowDuration = counterObj.getSlowDuration();
      long verySlowDuration = counterObj.getVerySlowDuration();
      long errorDuration = counterObj.getErrorDuration();

      // 1.
      sb.append("74,");

      // 2.
      sb.append(vectorPrefixID);
      sb.append(btID);
      sb.append(':');

      // 3.
      sb.append(vectorPrefix);

      // 4.
      sb.append(btName);
      sb.append('|');

      if (0l < noOfReq) {
        // Rates divide by monitorIntervalInSecs, which generateAndDumpBTMonitoringRecord sets
        // before calling this. For example, 120 requests over a 60 second interval gives 2.0.
        reqPerSecond = (double) noOfReq / monitorIntervalInSecs;
        avgRespTime = (double) duration / noOfReq;
        avgCpuTime = (double) cpuTime / noOfReq;
        // Multiplying by 100 before dividing keeps the fraction. For example, 3 slow plus 1 very
        // slow out of 8 requests gives 50.0.
        slowAndVerySlowPct = (double) ((noOfSlowReq + noOfVerySlowReq) * 100l) / noOfReq;
      }

      if (0l < noOfError) {
        errorsPerSecond = (double) noOfError / monitorIntervalInSecs;
        errorsAvgRespTime = (double) errorDuration / noOfError;
      }

      if (0l < noOfSlowReq) {
        slowAvgRespTime = (double) slowDuration / noOfSlowReq;
      }

      if (0l < noOfNormalReq) {
        normalAvgRespTime = (double) normalDuration / noOfNormalReq;
      }

      if (0l < noOfVerySlowReq) {
        verySlowAvgRespTime = (double) verySlowDuration / noOfVerySlowReq;
      }

      // 1.0 Total Reqs/s
      sb.append(reqPerSecond);
      sb.append(' ');

      // 2.0 Avg
      // Average of Response Time = (Total Duration / No. Of Requests)
      sb.append(avgRespTime);
      sb.append(' ');

      // 3.0 Min
      // Fetches Min Value of Response Time
      sb.append(checkAndGetIntMinValue(counterObj.getMinDuration()));
      sb.append(' ');

      // 4.0 Max
      // Fetches Max value of Response Time
      sb.append(counterObj.getMaxDuration());
      sb.append(' ');

      // 5.0 No. Of Reqs
      // No. Of Requests
      sb.append(counterObj.getCount());
      sb.append(' ');

      // 6.0 Std. deviation
      // Always pass 0.0
      sb.append("0.0");
      sb.append(' ');

      // 7.0 Err/s
      // Average of No. Of Errors = (No. Of Requests with Error / Monitoring Interval)
      sb.append(errorsPerSecond);
      sb.append(' ');

      // 8.0
      // Avg. Normal Response Time
      // Average of Normal Response Time = (Total Normal Duration / No. Of Normal
      // Requests)
      sb.append(normalAvgRespTime);
      sb.append(' ');

      // 9.0
      // Min Normal Response Time
      // Fetches Min value of Normal Response Time
      sb.append(checkAndGetIntMinValue(counterObj.getMinNormalDuration()));
      sb.append(' ');

      // 10.0
      // Max Normal Response Time
      // Fetches Max value of Normal Response Time
      sb.append(counterObj.getMaxNormalDuration());
      sb.append(' ');

      // 11.0
      // No. Of Normal Requests
      sb.append(counterObj.getNormalCount());
      sb.append(' ');

      // 12.0
      // Avg. Slow Response Time
      // Average of Slow Response Time = (Total Slow Duration / No. Of Slow Requests)
      sb.append(slowAvgRespTime);
      sb.append(' ');

      // 13.0
      // Min Slow Response Time
      // Fetches Min value of Slow Response Time
      sb.append(checkAndGetIntMinValue(counterObj.getMinSlowDuration()));
      sb.append(' ');

      // 14.0
      // Max Slow Response Time
      // Fetches Max value of Slow Response Time
      sb.append(counterObj.getMaxSlowDuration());
      sb.append(' ');

      // 15.0
      // No. Of Slow Requests
      sb.append(counterObj.getSlowCount());
      sb.append(' ');

      // 16.0
      // Avg. Very Slow Response Time
      // Average of Very Slow Response Time = (Total Very Slow Duration / No. Of Very
      // Slow Requests)
      sb.append(verySlowAvgRespTime);
      sb.append(' ');

      // 17.0
      // Min Very Slow Response Time
      // Fetches Min value of Very Slow Response Time
      sb.append(checkAndGetIntMinValue(counterObj.getMinVerySlowDuration()));
      sb.append(' ');

      // 18.0
      // Max Very Slow Response Time
      // Fetches Max value of Very Slow Response Time
      sb.append(counterObj.getMaxVerySlowDuration());
      sb.append(' ');

      // 19.0
      // No. Of Very Slow Requests
      sb.append(counterObj.getVerySlowCount());
      sb.append(' ');

      // 20.0
      // Avg. Errors Response Time
      // Average of Errors Response Time = (Total Error Duration / No. Of Error
      // Requests)
      sb.append(errorsAvgRespTime);
      sb.append(' ');

      // 21.0
      // Min Errors Response Time
      // Fetches Min value of Errors Response Time
      sb.append(checkAndGetIntMinValue(counterObj.getMinErrorDuration()));
      sb.append(' ');

      // 22.0
      // Max Errors Response Time
      // Fetches Max value of Errors Response Time
      sb.append(counterObj.getMaxErrorDuration());
      sb.append(' ');

      // 23.0
      // No. Of Error Requests
      sb.append(counterObj.getErrorCount());
      sb.append(' ');

      // 24.0 Slow&Very Slow %
      // Average of Slow and Very Slow % = ((No. Of Slow Requests + No. Of Very Slow Requests) * 100 / No. Of Requests)
      sb.append(slowAndVerySlowPct);
      sb.append(' ');

      // 25.0 Avg. CPU Time
      // Average of CPU Time = (Total CPU Time / No. Of Requests), CPU time values are divided by 10^6
      sb.append(avgCpuTime / 1000000d);
      sb.append(' ');

      // Min CPU Time
      // Fetches Min value of CPU Time
      sb.append(checkAndGetLongMinValue(counterObj.getMinCpuTime()) / 1000000d);
      sb.append(' ');

      // Max CPU Time
      // Fetches Max value of CPU Time
      sb.append(counterObj.getMaxCpuTime() / 1000000d);
      sb.append(' ');

      // Count of bt's
      sb.append(counterObj.getCount());
      sb.append('\n');

      if (btMonitorTraceLevel > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "Dumping 74 record started ...Where length of current record is : " + sb.length());
      }

      if (btMonitorTraceLevel > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "Dumping 74 record started ...Where till now current record : " + sb.toString());
      }
    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while dump74RecordForEveryBT vectors.", e);
      }
    }

  }

  /**
   * This method is being used to check the input value is Long.MAX_VALUE or not, if it is found with that value then
   * we will return Double.MAX_VALUE otherwise we will simply return the value.
   * 
   * @param minDuration
   * @return
   */
  public static double checkAndGetLongMinValue(long minDuration) {

    // Long.MAX_VALUE is treated as an unset minimum, meaning no sample was recorded. It is written
    // as Double.MAX_VALUE instead.
    if (Long.MAX_VALUE == minDuration) {
      return Double.MAX_VALUE;
    }

    return (double) minDuration;
  }

  /**
   * This method is being used to check the input value is Integer.MAX_VALUE or not, if it is found with that value then
   * we will return Double.MAX_VALUE otherwise we will simply return the value.
   * 
   * @param minDuration
   * @return
   */
  public static double checkAndGetIntMinValue(int minDuration) {

    // Integer.MAX_VALUE is treated as an unset minimum and written as Double.MAX_VALUE.
    if (Integer.MAX_VALUE == minDuration) {
      return Double.MAX_VALUE;
    }

    return (double) minDuration;
  }

  /**
   * This method is being called to increase the size of array to a desired value. The array is grown only if the
   * given id is not less than the current length of aggBTDataArr.
   * 
   * @param id
   */
  private static void checkAndIncrementAggrBTDataArray(int id) {

    if (btMonitorTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "checkAndIncrementAggrBTDataArray started with targeted size : " + id);
    }

    int oldLength = aggBTDataArr.length;

    try {

      if (id >= oldLength) {
        // Grow in steps of (1 + 2 * oldLength) until the id fits.
        int newLength = 0;
        // Stepping from 0 by 1 + 2 * oldLength leaves newLength as the first such multiple above
        // id. With oldLength 50 and id 120 the steps are 0, 101, 202, so the new array has 202
        // slots. When oldLength is 0 the step is 1 and the result is id + 1.
        for (; newLength <= id; newLength += (1 + oldLength * 2))
          ;

        NDBTMonitorAggData[] tmpArray = new NDBTMonitorAggData[newLength];
        for (int i = 0; i < oldLength; i++) {
          tmpArray[i] = aggBTDataArr[i];
        }
        aggBTDataArr = tmpArray;
      }

    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "",
            "Unable to increase the size of array due to exception. targeted size :  " + id, e);
      }
    }

    if (btMonitorTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "checkAndIncrementAggrBTDataArray completed with taregted size : " + id);
    }
  }

  /**
   * This method is called to reset the data counters of all threads and aggregates.
   */
  public static void resetAllDataObjAtStartOfTest() {
    if (btMonitorTraceLevel > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetAllDataObjAtStartOfTest method started ...");
    }

    try {

      resetAllDataCounters();

      if (btMonitorTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetAllDataObjAtStartOfTest method completed .");
      }

    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "",
            "Could not complete resetting of data counters, as exception occured.", e);
      }
    }
  }

  /**
   * This method is being used to increase the length of aggBTDataArr array if needed, and to store a new aggregate data
   * object for the given BT id, so that a discovered BT has an aggregate even if its count is zero.
   * 
   * @param btThreshold
   * @param id
   */
  public static void checkAndIncrementAggrBTDataArray(NDBTConfigModel.BTThreashold btThreshold, int id) {
    if (btMonitorTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "checkAndIncrementAggrBTDataArray started for btName : " + btThreshold + " btID : " + id);
    }

    int oldLength = aggBTDataArr.length;

    try {

      // First check if needed ot not ..
      if (id >= oldLength) {
        try {

          // Grow in steps of (1 + 2 * oldLength) until the id fits.
          int newLength = 0;
          // Same growth rule as the single-argument overload. With oldLength 50 and id 50 the only
          // step taken gives 101 slots. The loop must run until newLength exceeds id, or
          // aggBTDataArr[id] below would be out of range.
          for (; newLength <= id; newLength += (1 + oldLength * 2))
            ;

          NDBTMonitorAggData[] tmpArray = new NDBTMonitorAggData[newLength];
          for (int i = 0; i < oldLength; i++) {
            tmpArray[i] = aggBTDataArr[i];
          }
          aggBTDataArr = tmpArray;

        } catch (Exception e) {
          if (btMonitorErrorLevel > 1) {
            NDListener.logBCIError(Server.TestRunIDValue, "", "",
                "Unable to increase the size of array due to exception. btName : " + btThreshold
                    + " btID " + id,
                e);
          }
        }
      }

      // Now create a new btagg data for this id.
      NDBTMonitorAggData aggData = new NDBTMonitorAggData(btThreshold);
      // This store runs even when growth failed in the inner catch. In that case an id past the
      // end throws here, the outer catch logs it, and no aggregate exists for this BT.
      aggBTDataArr[id] = aggData;

    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "",
            "Unable to increase the size of array due to exception. btName : " + btThreshold + " btID "
                + id,
            e);
      }
    }

    if (btMonitorTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "",
          "checkAndIncrementAggrBTDataArray completed for btName : " + btThreshold + " btID : " + id);
    }
  }

  /**
   * This method is being called to reset all data counters of all threads and aggregates. For every thread's model,
   * initOnStartInstrumentation is called for each BT's counters and for the respective aggregate.
   */
  private static void resetAllDataCounters() {

    Map.Entry<Long, NDMonitorDataModel> keyValue;
    NDMonitorDataModel currThreadBTModel;
    Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();

    while (iter.hasNext()) {
      keyValue = iter.next();
      currThreadBTModel = keyValue.getValue();

      if (null == currThreadBTModel) {
        continue;
      }

      // Now get data counters (for each BT, will retrieve data individually )
      int totalNumberOfBts = Integer.valueOf(NDBTManager.uniqueBTMID.get());
      for (int i = 0; i < totalNumberOfBts; i++) {
        NDBTMonitorDataCounters currBTData = null;

        try {
          currBTData = currThreadBTModel.btmDataArray[i];

          // Counters may be null for BTs this thread never executed.
          if (null != currBTData) {

            // Current BT Data obj. needs to be init ...
            synchronized (currBTData) {
              currBTData.initOnStartInstrumentation();
            }

            // Now fetch agg data obj. and init it as well.
            NDBTMonitorAggData aggData = aggBTDataArr[i];

            // Slot i is re-initialised once for every thread that holds counters for BT i, so the
            // same aggregate may be cleared more than once.
            if (null != aggData) {
              aggData.getAggDataObject().initOnStartInstrumentation();
            }
          }
        } catch (Exception e) {
          break;
        }

      }
    }
  }

  /**
   * This method is being used to fetch the ThresoldObj from aggBTDataArray, which holds all discovered BTs. For id -2
   * null is returned, any other negative id is mapped to 1. Returns null if no object is found.
   * 
   * @param id
   */
  public static NDBTConfigModel.BTThreashold getThresoldObjFromAggDataArray(int id) {

    try {
      if (id == -2) {
        return null;
      }

      // Every negative id other than -2 reads slot 1. A null slot or an id past the end throws and
      // ends up returning null.
      if (id < 0) {
        id = 1;
      }

      return aggBTDataArr[id].getBtThresoldObj();

    } catch (Exception e) {
      // Missing entry, fall through to return null.
    }

    return null;
  }

  /**
   * Requests a reset: the aggregate array is recreated and a reset event is sent with the next monitoring record.
   * 
   * @return true if the reset was requested successfully.
   */
  public static boolean resetAllDataOnDemand() {
    try {
      sendReSetEventOnAggDataConn = true;

      // Replacing the array discards every discovered BT's aggregate. Entries stored through
      // checkAndIncrementAggrBTDataArray are gone until stored again, and any earlier growth is
      // lost because the size goes back to aggDataArraySize.
      resetAggData();
      return true;

    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to resetAllDataOnDemand.", e);
      }

      return false;
    }
  }

  /**
   * Recreates the aggregate data array with the configured size.
   */
  private static void resetAggData() {
    aggBTDataArr = new NDBTMonitorAggData[aggDataArraySize];
  }

}

/*
 * Collects per-thread business transaction counters and, once per reporting interval, merges them
 * into per-BT aggregates that are written out as text monitoring records. Worker threads call the
 * update methods, which find or create the calling thread's NDMonitorDataModel, caching it both in
 * the transaction context and in threadBasedModelMap under the thread id. The reporting side calls
 * generateAndDumpBTMonitoringRecord, which walks every thread model and merges each counter into
 * aggBTDataArr (indexed by BT id, slot 0 being the overall total) or into aggBTTagSequenceDataMap
 * (for tag-sequenced counters). It then appends one 74 record per BT, per tag sequence and for the
 * overall total. generateBTPercentileRecord repeats the walk for t-digest data and sends 96
 * records through NDAutoSensorUsingStackTrace, while resetAllDataOnDemand only raises a flag that
 * makes the next generate call emit a reset record instead of data.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.ndutils.NDAutoSensorUsingStackTrace;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTDigestPercentileBean;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.ReqResBodyProcessor;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;
import com.dorrerio.ndutils.tracePointLogging.TracePoint;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class used for calculating counters (ndMonitorBT) on the basis of thread level.
 * Each thread keeps its own monitor data model, and on every reporting interval the per thread
 * counters are aggregated per BT and dumped as monitoring records.
 */
public class NDBTMonitor {

  /**
   * Starting value of maxBTCount. In this class that value is only stored by setMaxBTCount and
   * parseMaxBTCount and returned by getMaxBTCount.
   */
  private static final int DEFAULT_MAX_BT_COUNT = 256;
  /**
   * Starting length of aggBTDataArr and starting value of aggDataArraySize. resetAggData also
   * reallocates the array with whatever aggDataArraySize holds at that moment.
   */
  private static final int DEFAULT_MAX_AGG_DATA_SIZE = 50;
  /**
   * Thread id to per-thread model. Being concurrent, it lets worker threads insert their models
   * while the reporting thread iterates and removes entries. Entries leave only through
   * removeOldEntries (idle models) and through the dead-thread pass in
   * generateAndDumpBTMonitoringRecord.
   */
  private static ConcurrentHashMap<Long, NDMonitorDataModel> threadBasedModelMap = new ConcurrentHashMap<Long, NDMonitorDataModel>(100);

  /**
   * Stays "NA", as do the two fields below, until createVectorPrefix runs, so any record dumped
   * before that call carries "NA" in its vector name or id.
   */
  private static String vectorPrefix = "NA";
  private static String vectorPrefixID = "NA";
  private static String groupGraphIdBTPercentile = "NA";
  /**
   * Number of generate calls since the last thread clean-up pass. It is set back to 0 once it
   * reaches NDSettings.threadCleanUpCount, and it is not advanced on the reset-event path or by
   * the percentile path.
   */
  private static int currentReportingCount = 0;
  /**
   * Copied from NDSettings.ndMonitorIntervalInSecs on every generate call that gets past the empty
   * checks. It is the divisor for every per-second rate in the 74 and 113 records.
   */
  private static int monitorIntervalInSecs = 0;
  /**
   * While false, both update methods return false before touching any model, so no counters are
   * gathered.
   */
  private static boolean isBTMonitorOn = false;
  /**
   * Higher values add more output: above 0 gives entry and exit messages, above 1 gives per-call
   * and per-counter messages, above 3 gives per-record messages, and above 4 also logs the whole
   * record buffer built so far.
   */
  private static int btMonitorTraceLevel = 0;
  /**
   * Most errors are logged only when this is above 1. generateAndDumpBTMonitoringRecord overwrites
   * it from NDSys.getEnableBCIErrorlog() on every call, so a value set through
   * parseBTMonitorErrorLevel lasts only until the next report.
   */
  private static int btMonitorErrorLevel = 0;
  /**
   * Configured aggregate array size. It can only grow, through parseBTAggDataArraySize.
   * aggBTDataArr can become longer than this through the threshold overload of
   * checkAndIncrementAggrBTDataArray, but resetAggData shrinks it back to this size.
   */
  private static int aggDataArraySize = DEFAULT_MAX_AGG_DATA_SIZE;
  /**
   * When the map already holds this many models as a thread registers a new one, removeOldEntries
   * runs first. The new model is inserted whether or not anything was removed.
   */
  public static int maxthreadBasedModelMapSize = 10000;
  /**
   * Idle limit in milliseconds used by removeOldEntries. 900000 ms is 15 × 60 × 1000.
   */
  public static long maxlastUpdateTimeStamp = 900000; // 15 minutes
  /**
   * Aggregate per BT, indexed by BT id, with slot 0 holding the overall total. A null slot makes
   * the walks skip that BT's counters. The whole array is replaced on growth and on reset, so code
   * must read the field each time instead of keeping an old reference.
   */
  public static NDBTMonitorAggData[] aggBTDataArr = new NDBTMonitorAggData[aggDataArraySize];
  /**
   * Aggregates for tag-sequenced counters, keyed by the counter's index in a thread's
   * btmDataArray, not by BT id. Counters from different threads at the same index therefore merge
   * into one entry. It is a plain HashMap, filled only by the reporting walk and replaced by
   * resetAggData.
   */
  public static Map<Integer, NDBTMonitorAggData> aggBTTagSequenceDataMap = new HashMap<>();
  private static int uniqueBtIndex = 1;
  /**
   * Raised by resetAllDataOnDemand and consumed by the next generateAndDumpBTMonitoringRecord
   * call, which then writes only the reset record and clears it.
   */
  private static boolean sendReSetEventOnAggDataConn = false;
  private static int maxBTCount = DEFAULT_MAX_BT_COUNT;
  /**
   * Incremented each time an update method creates and registers a new model, and not decremented
   * when models are removed. While it is 0, the update methods clear the context's cached model
   * instead of reading it, which sends them to the map lookup.
   */
  private static int numberOfThreads = 0;
  /**
   * Time at which the last monitoring record generation started.
   */
  public volatile static long baseTime = 0;

  /**
   * May be smaller than aggBTDataArr.length, because the threshold overload of
   * checkAndIncrementAggrBTDataArray grows the array without changing this value.
   */
  public static int getAggDataArraySize() {
    return aggDataArraySize;
  }


  /**
   * Vector prefix, having info about tier, server, instance, and graph id
   */
  public static void createVectorPrefix() {
    // Each part is followed by NDSettings.ndVectorSeperator, so appending a BT name or method name
    // directly yields a complete tier, server, instance, name vector.
    vectorPrefix = NDSys.getTierName() + NDSettings.ndVectorSeperator + NDSys.getAppServerName() + NDSettings.ndVectorSeperator + NDSys.getAppName() + NDSettings.ndVectorSeperator;
    // Ends with a trailing "|" so the record builders can append a vector id directly after it.
    vectorPrefixID = NDSys.getTierID() + "|" + NDSys.getAppID() + "|";
    // Group and graph id pair placed in the id part of every 96 record.
    groupGraphIdBTPercentile = NDTDigestPercentileBean.getGroupIdBTPercentile() + "|" + NDTDigestPercentileBean.getGraphIdBTPercentile();
  }

  public static int getBtMonitorErrorLevel() {
    return btMonitorErrorLevel;
  }

  public static void setBtMonitorErrorLevel(int btMonitorErrorLevel) {
    NDBTMonitor.btMonitorErrorLevel = btMonitorErrorLevel;
  }

  public static void setBTMonitorTraceLevel(int traceLevel) {
    btMonitorTraceLevel = traceLevel;
  }


  /**
   * Writes the public field doNotDisacrdAnyTransaction, which is declared further down next to the
   * monitor flag accessors.
   */
  public static void setBTDoNotDiscard(boolean doNotDiscard) {
    doNotDisacrdAnyTransaction = doNotDiscard;
  }

  /**
   * The function will check and return whether Do Not discard Any Incoming Transaction
   * @return boolean - true if no transaction is to be discarded else false
   */
  public static boolean isNotToDisacrdAnyTransaction() {
    return doNotDisacrdAnyTransaction;
  }


  /**
   * Parses the do not discard keyword and updates its value
   *
   * @param strKeywordValue
   */
  public static void parseDoNotDiscardVal(String strKeywordValue) {
    if (btMonitorTraceLevel > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseDoNotDiscardVal method called. value " + strKeywordValue);
    }

    try {
      // Integer.parseInt throws on null or non-numeric text. The catch below then leaves the flag
      // unchanged and only traces.
      int value = Integer.parseInt(strKeywordValue);
      // Any positive number turns the flag on; zero and negative numbers turn it off.
      if (value > 0) {
        setBTDoNotDiscard(true);
        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseDoNotDiscardVal method - doNotDiscardFP after updated - value  : " + doNotDisacrdAnyTransaction);
        }
      } else {
        setBTDoNotDiscard(false);
        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseDoNotDiscardVal method - doNotDiscardFP after updated - value  : " + doNotDisacrdAnyTransaction);
        }
      }
    } catch (Exception e) {
      if (btMonitorTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseDoNotDiscardVal - Exception occured, so ignoring it ...");
      }
    }
  }
  
  /**
   * Parses BTMonitorErrorLevel and updates its value
   *
   * @param strKeywordValue
   */
  public static void parseBTMonitorErrorLevel(String strKeywordValue) {
    if (btMonitorTraceLevel > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseDoNotDiscardVal method called. value " + strKeywordValue);
    }

    try {
      // Unparsable input leaves the level unchanged. Whatever is set here lasts only until
      // generateAndDumpBTMonitoringRecord reloads the level from NDSys.
      int value = Integer.parseInt(strKeywordValue);
      // Zero is accepted and silences most error logging. A negative value is ignored, and the
      // current level is only traced.
      if (value >= 0) {
        setBtMonitorErrorLevel(value);
        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorErrorLevel method - btMonitorErrorLevel after updated - value  : " + btMonitorErrorLevel);
        }
      } else {
        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorErrorLevel method - btMonitorErrorLevel after updated - value  : " + btMonitorErrorLevel);
        }
      }
    } catch (Exception e) {
      if (btMonitorTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorErrorLevel - Exception occured, so ignoring it ...");
      }
    }
  }


  /**
   * Method to parse MaxBTCount
   *
   * @param strKeywordValue
   */
  public static void parseMaxBTCount(String strKeywordValue) {
    if (btMonitorTraceLevel > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxBTCount method called. value " + strKeywordValue);
    }

    try {
      int value = Integer.parseInt(strKeywordValue);
      // Only positive values are stored. For example, "0" or "-5" keeps the current maxBTCount and
      // traces the rejected text.
      if (value > 0) {
        setMaxBTCount(value);
        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxBTCount method - maxBTCount after updated - value  : " + maxBTCount);
        }
      } else {
        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxBTCount method - Invalid MaxBTCount specified by User. Current Value  : " + maxBTCount + " Specified BTMaxCount value " + strKeywordValue);
        }
      }
    } catch (Exception e) {
      if (btMonitorTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxBTCount - Exception occured, so ignoring it ...");
      }
    }
  }

  /**
   * Parses BTMonitorTraceLevel and updates its value
   *
   * @param strKeywordValue
   */
  public static void parseBTMonitorTraceLevel(String strKeywordValue) {
    if (btMonitorTraceLevel > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorTraceLevel method called. value " + strKeywordValue);
    }

    try {
      // Any integer is accepted, including zero or a negative number, which turns tracing off. In
      // that case the confirmation trace below is skipped because it checks the new level.
      int value = Integer.parseInt(strKeywordValue);
      setBTMonitorTraceLevel(value);
      if (btMonitorTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorTraceLevel method - btMonitorTraceLevel after updated - value  : " + btMonitorTraceLevel);
      }
    } catch (Exception e) {
      if (btMonitorTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorTraceLevel - Exception occured, so ignoring it ...");
      }
    }
  }

  /**
   * Parses BTMonitorKeyword and updates its value
   *
   * @param strKeywordValue
   */
  public static void parseBTMonitorKeyword(String strKeywordValue) {
    if (btMonitorTraceLevel > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorKeyword method called. value " + strKeywordValue);
    }

    try {
      int value = Integer.parseInt(strKeywordValue);
      // Any positive number enables monitoring, and zero or negative disables it. Unparsable text
      // leaves the current state as it is.
      if (value > 0) {
        setBTMonitorOn(true);

        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorKeyword method - enableBTMonitor after updated - value  : " + isBTMonitorOn);
        }
      } else {
        setBTMonitorOn(false);
        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorKeyword method - enableBTMonitor after updated - value  : " + isBTMonitorOn);
        }
      }
    } catch (Exception e) {
      if (btMonitorTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorKeyword - Exception occured, so ignoring it ...");
      }
    }
  }

  /**
   * Parses the aggregate data array size and grows the array if the size increased
   *
   * @param strKeywordValue
   */
  public static void parseBTAggDataArraySize(String strKeywordValue) {
    if (btMonitorTraceLevel > 0) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTAggDataArraySize method called. value " + strKeywordValue);
    }

    try {
      int value = Integer.parseInt(strKeywordValue);
      // The size only grows. For example, with the size at 50, "60" sets it to 60, and the array
      // of length 50 is regrown to 0 + (1 + 50 × 2) = 101 slots. A value of "50" or "40" is
      // rejected with a trace.
      if (aggDataArraySize < value) {
        // The size is recorded before the array is grown. If growing fails inside
        // checkAndIncrementAggrBTDataArray, the new size stays recorded and later resets use it.
        setAggDataArraySize(value);
        checkAndIncrementAggrBTDataArray(value);

        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTAggDataArraySize method - aggDataArr Size after updated - value  : " + aggDataArraySize);
        }
      } else {
        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTAggDataArraySize - Could not decrease size of array, as targeted size is less or equal than current size. Where current size : " + aggDataArraySize + " specified size : " + value);
        }
      }
    } catch (Exception e) {
      if (btMonitorTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTAggDataArraySize - Exception occured, so ignoring it ...");
      }
    }
  }

  public static void setAggDataArraySize(int aggDataArraySize) {
    NDBTMonitor.aggDataArraySize = aggDataArraySize;
  }

  /**
   * Public and mutable. It is written through setBTDoNotDiscard and parseDoNotDiscardVal and read
   * through isNotToDisacrdAnyTransaction.
   */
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


  public static int getMaxBTCount() {
    return maxBTCount;
  }

  /**
   * Stores the value without checks. Only parseMaxBTCount rejects values that are not positive.
   */
  public static void setMaxBTCount(int maxBTCount) {
    NDBTMonitor.maxBTCount = maxBTCount;
  }

  /**
   * Updates the counters of the given BT in the calling thread's monitor data model, creating the model if it is not present.
   * @param btID
   * @param duration
   * @param category
   * @return true if Counters filled successfully
   */
  public static boolean updateCounterAndDurationForBT(int btID, int duration, byte category, long fpCPUTime, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime) {
    try {
      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "UpdateCounterAndDurationForBT method called. values of btID : " + btID + " duration : " + duration + " category : " + category + " isBTMonitor " + isBTMonitorOn + " numberOfThreads " + numberOfThreads);
      }

      // A disabled monitor or a BT id of 0 or below returns false before any model is looked up,
      // so callers can tell the counters were not filled.
      if (!isBTMonitorOn || btID <= 0) {
        if (btMonitorTraceLevel > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "Returning from monitoring counters as monitor is " + isBTMonitorOn + " btID " + btID
                + " countOfUnknownError " + NDBTManager.countOfUnknown.get());
        }
        return false;
      }

      NDMonitorDataModel btDataModel = null;
      // The context-cached model is trusted only after at least one model has been created. Before
      // that, the context entry is cleared so the lookup below runs.
      if(numberOfThreads > 0)
        btDataModel = NDTransactionManager.getContext().getMonitorDataModel();
      else
        NDTransactionManager.getContext().setMonitorDataModel(null);
      // Fallback path: find the thread's model by thread id, or create and register one. A model
      // found in the map is not stored back into the context, so later calls from that thread
      // repeat the map lookup.
      if (null == btDataModel) {
        long threadID = Thread.currentThread().getId();

        if (btMonitorTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current model for bt id : " + btID + " by thread " + threadID + " was not present. so getting from model.");
        }

        btDataModel = threadBasedModelMap.get(threadID);
        if (null == btDataModel) {
          btDataModel = new NDMonitorDataModel();

          // The capacity check runs only when a new model is about to be added.
          if (threadBasedModelMap.size() >= maxthreadBasedModelMapSize) {
            removeOldEntries();
          }


          // Putting the model in the map makes the reporting walk see it. Putting it in the
          // context lets the next call on this thread skip the map lookup.
          threadBasedModelMap.put(threadID, btDataModel);
          NDTransactionManager.getContext().setMonitorDataModel(btDataModel);
          numberOfThreads++;
          if (btMonitorTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current number of threads inside threadModelMap : " + numberOfThreads);
          }
        }
      }


      // The counter arithmetic itself lives in NDMonitorDataModel. This method only routes the
      // call to the calling thread's own model.
      btDataModel.updatePropertiesOfBT(btID, duration, category, fpCPUTime, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);

      return true;
    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception occured while updateCounterAndDurationForBT is under progress ... Exception : ", e);
      }
    }
    return false;
  }

  /**
   * Removes models that have not been updated for at least maxlastUpdateTimeStamp ms. Called only
   * when the map has reached its size limit.
   */
  public static void removeOldEntries() {
    try {
      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing old entries from maps!");
      }

      Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();
      long currentTime = System.currentTimeMillis();
      // For example, a model last updated 960000 ms ago meets the 900000 ms limit and is removed,
      // while one updated 300000 ms ago stays.
      while (iter.hasNext()) {
        Map.Entry<Long, NDMonitorDataModel> me = iter.next();
        NDMonitorDataModel obj = me.getValue();
        long duration = 0;
        if (null != obj) {
          long lastUpdatedTime = obj.lastUpdateTimeStamp;
          duration = currentTime - lastUpdatedTime;

        }
        if (duration >= maxlastUpdateTimeStamp) {
          if (btMonitorTraceLevel > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing entry " + obj.toString() + ",Since it was last updated " + duration + "ms ago");
          }

          // Removal goes through the iterator of the concurrent map, so worker threads can keep
          // inserting during the pass.
          iter.remove();
        }
      }
    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while removing thread breaching time and size check.", e);
      }
    }
  }


  /**
   * Used for updating CPU Time, Cum Wait Time , Cum sync Time for child BT, so that it could be subtracted from its parent as self CPU Time.
   * @param btID
   * @param duration
   * @param category
   * @return true if Counters filled successfully
   */
  public static boolean updateChildFPCPUTimeForBT(int btID, int duration, byte category, long fpCPUTime, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime) {
    // Finds or creates the calling thread's model in the same way as
    // updateCounterAndDurationForBT. It then passes the child timings to updateChildFPCpuTimeOfBT
    // so the model can account for them against the parent.
    try {
      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateChildFPCPUTimeForBT method called. values of btID : " + btID + " duration : " + duration + " category : " + category + " isBTMonitor " + isBTMonitorOn + " numberOfThreads " + numberOfThreads);
      }

      // Same rejection rule as the main update: a disabled monitor or a BT id of 0 or below
      // returns false without touching any model.
      if (!isBTMonitorOn || btID <= 0) {
        if (btMonitorTraceLevel > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "Returning from monitoring counters as monitor is " + isBTMonitorOn + " btID " + btID
                + " countOfUnknownError " + NDBTManager.countOfUnknown.get());
        }
        return false;
      }


      NDMonitorDataModel btDataModel = null;
      if(numberOfThreads > 0)
        btDataModel = NDTransactionManager.getContext().getMonitorDataModel();
      else
        NDTransactionManager.getContext().setMonitorDataModel(null);
      if (null == btDataModel) {
        long threadID = Thread.currentThread().getId();

        if (btMonitorTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateChildFPCPUTimeForBT | Current model for bt id : " + btID + " by thread " + threadID + " was not present. so getting from model.");
        }

        btDataModel = threadBasedModelMap.get(threadID);
        if (null == btDataModel) {
          btDataModel = new NDMonitorDataModel();

          // As in the main update, old entries are purged only when the map is full, and the new
          // model is inserted regardless.
          if (threadBasedModelMap.size() >= maxthreadBasedModelMapSize) {
            removeOldEntries();
          }


          threadBasedModelMap.put(threadID, btDataModel);
          NDTransactionManager.getContext().setMonitorDataModel(btDataModel);
          numberOfThreads++;
          if (btMonitorTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateChildFPCPUTimeForBT | Current number of threads inside threadModelMap : " + numberOfThreads);
          }
        }
      }

      // Only the model-level call differs from updateCounterAndDurationForBT. Both methods share
      // the same per-thread model, so their effects land in the same counters array.
      btDataModel.updateChildFPCpuTimeOfBT(btID, duration, category, fpCPUTime, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);

      return true;
    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception occured while updateChildFPCPUTimeForBT is under progress ... Exception : ", e);
      }
    }
    return false;
  }

  /**
   * Create 113 record for every trace point
   *
   * 113,      tier ID | instance ID | trace point ID : vector prefix + fqm | count per/sec
   *
   *
   * @param sb
   */
  public static void dump113RecordForEveryTracePoint(StringBuilder sb) {

    // Appends one line per configured trace point. It uses the interval captured by the most
    // recent generateAndDumpBTMonitoringRecord call and the prefixes built by createVectorPrefix.
    if (btMonitorTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 113 record started ...");
    }

    try {
      // Every trace point of every configuration group is reported, including points with no
      // invocations, which get a rate of 0.0.
      for (Map.Entry<String, Map<Integer, TracePoint>> entry : TracePointProcessor.tracePointConfMap.entrySet()) {
        Map<Integer, TracePoint> tracePointMap = entry.getValue();
        for (int i : tracePointMap.keySet()) {
          double invocationCountPerSecond = 0.0;
          TracePoint tracePoint = tracePointMap.get(i);
          int invocationCount = tracePoint.getInvocationCount();
          // The line is "113," followed by the tier and instance ids, the trace point id, ':', the
          // vector prefix and the method name, '|', and the rate.
          sb.append("113,");
          sb.append(vectorPrefixID);
          sb.append(tracePoint.getId());
          sb.append(':');
          sb.append(vectorPrefix);
          sb.append(tracePoint.getFqm());
          sb.append('|');
          // For example, 30 invocations over a 10 s interval append 3.0. The invocation count is
          // only read here, not reset.
          if (invocationCount > 0) {
            invocationCountPerSecond = (double) invocationCount / monitorIntervalInSecs;
          }
          sb.append(invocationCountPerSecond);
          sb.append('\n');
          if (btMonitorTraceLevel > 3)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 113 record started ...Where length of current record is : " + sb.length());
          if (btMonitorTraceLevel > 4)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 113 record started ...Where till now current record : " + sb.toString());

        }
      }
    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while dump113RecordForEveryTracePoint vectors.", e);
      }
    }
  }
  /**
   * Generate Monitor Record, Generate Aggregate record for each BT type, and append the records to sb
   *
   * @return true if a record was written into sb, else false
   */
  public static boolean generateAndDumpBTMonitoringRecord(StringBuilder sb) {

    try {

      if (btMonitorTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateAndDumpBTMonitoringRecord called .");
      }
      // Reloaded on every report, which overrides any value set through parseBTMonitorErrorLevel.
      btMonitorErrorLevel = NDSys.getEnableBCIErrorlog();
      // When a reset was requested, this call resets all counters and replaces the contents of sb
      // with the single reset record. It returns true without aggregating, and without advancing
      // currentReportingCount.
      if (sendReSetEventOnAggDataConn) {
        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Due to Reset Event found, All data counters has been reset by BCIAgent. Now need to send reset event on agg data connection . Reporting Sample number :" + currentReportingCount);
        }
        resetAllDataCounters();
        dumpResetEventOnAggDataConnection(sb);
        sendReSetEventOnAggDataConn = false;
        baseTime = System.currentTimeMillis();
        return true;
      }

      // The count and baseTime advance before the empty checks, so reports that return false still
      // move the clean-up schedule forward.
      currentReportingCount++;
      baseTime = System.currentTimeMillis();

      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Reporting of BTMonitoring record started ...current count : " + currentReportingCount + ", size of map : " + threadBasedModelMap.size() + " UnknownErrorCategory  " + NDBTManager.countOfUnknown.get());
      }
      // With no thread models yet, the method returns false and leaves sb as it was.
      if (0 == threadBasedModelMap.size()) {
        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returnign without dumping any monitoring record, as no threads executed any BT yet.");
        }
        return false;
      }
      // Captured here so that every 74 record of this report uses the same divisor.
      monitorIntervalInSecs = NDSettings.ndMonitorIntervalInSecs;

      int totalNumberOfBts = 0;
      /**
       * when patternBasedNamingOn set to ON, then the length of aggBTDataArr is taken as total number of BTs
       */
      if (NDBTRuleExecutor.isPatternBasedNamingOn) {
        totalNumberOfBts = aggBTDataArr.length;
      } else {
        //otherwise the number of discovered BT ids is taken
        totalNumberOfBts = NDBTManager.uniqueBTMID.get();
      }
      if (totalNumberOfBts == 0) {
        if (btMonitorTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returnign without dumping any monitoring record, as no business transactions discovered yet.");
        return false;
      }
      Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();
      // First phase: merge every thread's counters into the shared aggregates.
      while (iter.hasNext()) {

        Map.Entry<Long, NDMonitorDataModel> keyValue = iter.next();
        NDMonitorDataModel currThreadBTModel = (NDMonitorDataModel) keyValue.getValue();

        long tID = ((Long) keyValue.getKey()).longValue();

        if (null == currThreadBTModel) {
          continue;
        }

        // Slots of this array may be null when the thread has not run that BT, or after
        // resetBtmArrayTagData cleared them.
        NDBTMonitorDataCounters[] btmDataArray = currThreadBTModel.btmDataArray;

        for (int i = 0; i < btmDataArray.length; i++) {
          NDBTMonitorDataCounters currBTData = null;
          try {

            currBTData = btmDataArray[i];

            if (null == currBTData) {
              if (btMonitorTraceLevel > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Thread, ID : " + tID + " doesnot have any counters for current BT. btID " + i + " , so ignoring it.");
              }
              continue;
            }


            // A tagSequenceId of 0 or less marks a plain BT counter. It is merged into
            // aggBTDataArr at the counter's own BT id, not at index i. If no aggregate is
            // registered there, its data is skipped for this report.
            if (currBTData.getTagSequenceId() <= 0) {
              int btID = currBTData.getBtID();
              NDBTMonitorAggData aggData = aggBTDataArr[btID];
              if (null != aggData) {
                // Copies the counter's id onto the aggregate. dump74RecordForEveryBT prints this
                // id instead of the BT id when tags support is on.
                aggData.getAggDataObject().setId(currBTData.getId());
                // The merge runs while holding the per-thread counter's lock. Any writer that
                // locks the same object cannot change it while it is being read.
                synchronized (currBTData) {
                  aggData.getAggDataObject().updateBTDataCountersForAggregate(currBTData);
                }

                if (btMonitorTraceLevel > 1) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Aggregate data for bt having ID : " + i + " completed successfully.");
                }
              }
            } else {
              // Tag-sequenced counters are keyed by array index i. The first counter seen at an
              // index creates the aggregate and copies its BT id, tag sequence identity, BT name
              // and id. Later threads with a counter at the same index merge into that same
              // aggregate.
              NDBTMonitorAggData ndbtMonitorAggData = aggBTTagSequenceDataMap.get(i);
              if (ndbtMonitorAggData == null) {
                ndbtMonitorAggData = new NDBTMonitorAggData();
                ndbtMonitorAggData.getAggDataObject().setBtID(currBTData.getBtID());
                ndbtMonitorAggData.getAggDataObject().setTagSequenceId(currBTData.getTagSequenceId());
                ndbtMonitorAggData.getAggDataObject().setTagSequenceName(currBTData.getTagSequenceName());
                ndbtMonitorAggData.getAggDataObject().setTagSequenceJson(currBTData.getTagSequenceJson());
                ndbtMonitorAggData.getAggDataObject().setBtName(currBTData.getBtName());
                ndbtMonitorAggData.getAggDataObject().setId(currBTData.getId());
                aggBTTagSequenceDataMap.put(i, ndbtMonitorAggData);
              }
              synchronized (currBTData) {
                ndbtMonitorAggData.getAggDataObject().updateBTDataCountersForAggregate(currBTData);
              }

              if (btMonitorTraceLevel > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Aggregate data for bt having ID : " + i + " completed successfully.");
              }
            }
          } catch (Exception e) {
            if (btMonitorErrorLevel > 1) {
              NDListener.logBCIError(Server.TestRunIDValue, "", "", "Datacounters might not avaiable, due to thread ID :" + tID + " did not execute this bt. id " + i, e);
            }
            break;
          }
        }

        // Clean-up runs only on reports where the count has reached NDSettings.threadCleanUpCount.
        // For example, with a value of 5, every fifth report checks each model's thread.
        if (currentReportingCount >= NDSettings.threadCleanUpCount) {
          if (btMonitorTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Threadcleanup time reached, check current thread's health ...");
          }
          // Any model last updated before this instant passes, which includes nearly every model.
          // Liveness is then decided by the JVM thread lookup below.
          if (currThreadBTModel.lastUpdateTimeStamp < System.currentTimeMillis()) {
            if (btMonitorTraceLevel > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "current thread is found not updating data counters from last few counters, so checking it is dead or alive ...");
            }
            try {
              // ThreadMXBean.getThreadInfo returns null for a thread id that is not alive or does
              // not exist. Such models are removed from the map, so their counters are no longer
              // aggregated.
              if (null == NDSys.threadMXBeanObj.getThreadInfo(tID)) {
                if (btMonitorTraceLevel > 0) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing model of thread, where  thread's id : " + tID + " because of it is found non live.");
                }
                iter.remove();
              }
            } catch (Exception e) {
              if (btMonitorErrorLevel > 1) {
                NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while removing model of thread.", e);
              }
            }
          }
        }
      }

      // The count is reset only after the loop, so on a clean-up report every model has been
      // checked.
      if (currentReportingCount >= NDSettings.threadCleanUpCount) {
        currentReportingCount = 0;
      }

      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generating aggregate records per BT and Overall records started ...");
      }

      // Slot 0 holds the overall aggregate. When it is empty, a local one is built from the
      // "AllTransactions" threshold with BT id 0. It is not stored in the array, so it lives only
      // for this call.
      NDBTMonitorAggData overallData = aggBTDataArr[0];
      if (null == overallData) {
        NDBTConfigModel.BTThreashold  btThreshold = NDBTConfigModel.getBTThresoldObjFromThresholdConfigModel("AllTransactions");                   
        btThreshold.setBtId(0);
        overallData = new NDBTMonitorAggData(btThreshold);
      }

      // 74 record
      for (int btID = 1; btID < aggBTDataArr.length; btID++) {
        NDBTMonitorAggData aggData = aggBTDataArr[btID];
        if (null != aggData) {
          NDBTMonitorDataCounters aggDataObj = aggData.getAggDataObject();
          aggDataObj.calculateMinMaxTps();
          dump74RecordForEveryBT(sb, aggDataObj, btID, aggData.getBtName());
          overallData.getAggDataObject().updateBTDataCountersForAggregate(aggDataObj);
        }
      }

      // Tag-sequence lines are written only with tags support on. Each uses the BT id and name
      // copied into the aggregate when it was created.
      if (NDTransactionTagsManager.enableTagsSupport) {
        for (int i : aggBTTagSequenceDataMap.keySet()) {
          NDBTMonitorAggData ndbtMonitorAggData = aggBTTagSequenceDataMap.get(i);
          if (ndbtMonitorAggData == null) {
            continue;
          }
          NDBTMonitorDataCounters aggDataObj = ndbtMonitorAggData.getAggDataObject();
          aggDataObj.calculateMinMaxTps();
          dump74RecordForEveryBT(sb, aggDataObj, aggDataObj.getBtID(), aggDataObj.getBtName());
          // Marking the aggregate as dumped makes later lines for it leave the tag JSON field
          // empty, so the JSON is sent only once. init then zeroes its counters for the next
          // interval.
          aggDataObj.setTagSequenceDumped(true);
          //calling init so after dumping of each tag sequence, normal and tags counter will start from 0, it will not increase considering each sample as 1
          aggDataObj.init();
        }
      }
      NDBTMonitorDataCounters overallObj = overallData.getAggDataObject();
      overallObj.calculateMinMaxTps();
      /**
       * overall aggObject is having highest count of BT, so it will used to refresh Bucket size 
       */
      Server.bciLeakyBucket.refreshBucket(overallObj.getTotalCount());
      dump74RecordForEveryBT(sb, overallObj, 0, overallData.getBtName());
      // The overall aggregate is reinitialized after its line is written, so the next report's
      // total starts from zero even when slot 0 holds a stored aggregate.
      overallObj.init();

      //reset capture request and response body counters of transactions for the next interval.
      resetCapReqRepCounter();
      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generating aggregate records per BT and Overall records completed ...");
      }

      return true;

    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while generating vectors, returning false for not sending any data on Agg. Data Connection.", e);
      }
    }

    return false;
  }

  /**
   * reset request and response counter for smart transaction at interval 
   */
  private static void resetCapReqRepCounter() {

    try {
      // Nothing is reset while request and response body capture is disabled.
      if (ReqResBodyProcessor.IscaptureBodyDisable()) {
        return;
      }

      Set<Map.Entry<String, NDBTConfigModel.BTThreashold>> key = NDBTConfigModel.btThresoldConfigMap.entrySet();
      // Resets the threshold counter of every configured BT threshold, once per successful report.
      for (Map.Entry<String, NDBTConfigModel.BTThreashold> entry : key) {
        entry.getValue().getThresholds().resetThresholdCounter();
      }

    } catch (Exception e) {
      // Errors here are logged only when the BCI error log level is above 2, unlike the level-1
      // check used elsewhere in this class.
      if (NDSys.getEnableBCIErrorlog() > 2) {
        NDListener.logBCIError(Server.TestRunIDValue, "resetCapReqRepCounter| Getting Exception: reset threshold counter : " + e);
      }
    }

  }

  /**
   * Generate Record for BT Percentile, Generate Aggregate record for each BT type, and send the 96 records to NDC
   *
   * @return true if percentile records were generated, else false
   */
  public static boolean generateBTPercentileRecord(NDAutoSensorUsingStackTrace asObj) {

    // Walks the same thread models as generateAndDumpBTMonitoringRecord, but merges only t-digest
    // data. Records go straight to asObj instead of a StringBuilder. It does not advance the
    // reporting count or baseTime, and does not reload the error level.
    try {

      if (btMonitorTraceLevel > 0) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateBTPercentileRecord called .");
      }

      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Reporting of BT Percentile Monitoring started ...current count : " + currentReportingCount + ", size of map : " + threadBasedModelMap.size() + " UnknownErrorCategory  " + NDBTManager.countOfUnknown.get());
      }
      // As in the counter report, no thread models means false and nothing is sent.
      if (0 == threadBasedModelMap.size()) {
        if (btMonitorTraceLevel > 0) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returnign without dumping any percentile monitoring record, as no threads executed any BT yet.");
        }
        return false;
      }

      int totalNumberOfBts = 0;
      /**
       * when patternBasedNamingOn set to ON, then the length of aggBTDataArr is taken as total number of BTs
       */
      if (NDBTRuleExecutor.isPatternBasedNamingOn) {
        totalNumberOfBts = aggBTDataArr.length;
      } else {
        //otherwise the number of discovered BT ids is taken
        totalNumberOfBts = NDBTManager.uniqueBTMID.get();
      }
      if (totalNumberOfBts == 0) {
        if (btMonitorTraceLevel > 0)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returnign without dumping any percentile monitoring record, as no business transactions discovered yet.");
        return false;
      }
      Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();
      while (iter.hasNext()) {

        Map.Entry<Long, NDMonitorDataModel> keyValue = iter.next();
        NDMonitorDataModel currThreadBTModel = (NDMonitorDataModel) keyValue.getValue();

        long tID = ((Long) keyValue.getKey()).longValue();

        if (null == currThreadBTModel) {
          continue;
        }

        NDBTMonitorDataCounters[] btmDataArray = currThreadBTModel.btmDataArray;

        for (int i = 0; i < btmDataArray.length; i++) {
          NDBTMonitorDataCounters currBTData = null;
          try {

            currBTData = btmDataArray[i];

            if (null != currBTData) {
              // Unlike the counter report, the aggregate is chosen by array index i rather than by
              // the counter's BT id, and tag-sequenced counters are not separated.
              NDBTMonitorAggData aggData = aggBTDataArr[i];
              if (null != aggData) {

                synchronized (currBTData) {
                  aggData.getAggDataObject().updatePercentileBTDataForAggregate(currBTData);
                }

                if (btMonitorTraceLevel > 1) {
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Aggregate data for bt having ID : " + i + " completed successfully.");
                }
              }
            } else {
              if (btMonitorTraceLevel > 1) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Thread, ID : " + tID + " doesnot have any counters for current BT. btID " + i + " , so ignoring it.");
              }
            }


          } catch (Exception e) {
            if (btMonitorErrorLevel > 1) {
              NDListener.logBCIError(Server.TestRunIDValue, "", "", "Datacounters might not avaiable, due to thread ID :" + tID + " did not execute this bt. id " + i, e);
            }
            // An exception stops the walk of this thread's array, and the next thread is
            // processed.
            break;
          }
        }

      }


      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generating aggregate records per BT and Overall records started ...");
      }

      NDBTMonitorAggData overallData = aggBTDataArr[0];
      // Same fallback as the counter report: a temporary overall aggregate from the
      // "AllTransactions" threshold, not stored in the array.
      if (null == overallData) {
        NDBTConfigModel.BTThreashold  btThreshold = NDBTConfigModel.getBTThresoldObjFromThresholdConfigModel("AllTransactions"); 
        btThreshold.setBtId(0);
        overallData = new NDBTMonitorAggData(btThreshold);
        
      }

      // 96 record
      for (int btID = 1; btID < aggBTDataArr.length; btID++) {
        NDBTMonitorAggData aggData = aggBTDataArr[btID];
        if (null != aggData) {
          NDBTMonitorDataCounters aggDataObj = aggData.getAggDataObject();
          // Each BT's digest is sent before it is merged into the overall digest. BTs with a null
          // or empty digest are skipped inside dump96RecordForEveryBT.
          dump96RecordForEveryBT(aggDataObj, aggData.getBtName(), asObj);
          overallData.getAggDataObject().updatePercentileBTDataForAggregate(aggDataObj);
        }
      }
      NDBTMonitorDataCounters overallObj = overallData.getAggDataObject();
      dump96RecordForEveryBT(overallObj, overallData.getBtName(), asObj);
      // Only the overall digest is reinitialized here.
      overallObj.initTdigest();
      if (btMonitorTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generating aggregate records per BT and Overall records completed ...");
      }

      return true;

    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while generating vectors, returning false for not sending any data on Agg. Data Connection.", e);
      }
    }

    return false;
  }

  /**
   * Clears the t-digest of every counter in every thread model. The aggregate objects in
   * aggBTDataArr are left as they are.
   */
  public static void disablePercentileForBtMonitoring() {
    try {
      Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();
      while (iter.hasNext()) {

        Map.Entry<Long, NDMonitorDataModel> keyValue = iter.next();
        NDMonitorDataModel currThreadBTModel = (NDMonitorDataModel) keyValue.getValue();

        if (null == currThreadBTModel) {
          continue;
        }

        NDBTMonitorDataCounters[] btmDataArray = currThreadBTModel.btmDataArray;

        // The counters are changed without taking their locks, unlike the merge in the report
        // walks.
        for (int i = 0; i < btmDataArray.length; i++) {
          NDBTMonitorDataCounters currBTData = null;
          currBTData = btmDataArray[i];
          if (null != currBTData) {
            currBTData.clearTdigest();
          }
        }

      }
    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDBTMonitor", "disablePercentileForBtMonitoring", " Exception occured while clearing tdigest objects.", e);
      }
    }
  }


  /**
   * Reinitializes the t-digest of every counter in every thread model, so percentile data can be
   * gathered again after disablePercentileForBtMonitoring.
   */
  public static void enablePercentileForBtMonitoring() {
    try {
      Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();
      while (iter.hasNext()) {

        Map.Entry<Long, NDMonitorDataModel> keyValue = iter.next();
        NDMonitorDataModel currThreadBTModel = (NDMonitorDataModel) keyValue.getValue();

        if (null == currThreadBTModel) {
          continue;
        }

        NDBTMonitorDataCounters[] btmDataArray = currThreadBTModel.btmDataArray;

        for (int i = 0; i < btmDataArray.length; i++) {
          NDBTMonitorDataCounters currBTData = null;
          currBTData = btmDataArray[i];
          if (null != currBTData) {
            currBTData.initTdigest();
          }
        }

      }
    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDBTMonitor", "enablePercentileForBtMonitoring", " Exception occured while initializing tdigest objects.", e);
      }
    }
  }
  private static void dumpResetEventOnAggDataConnection(StringBuilder sb) {
    // Clearing sb discards anything the caller had already appended, so a reset report carries
    // only this control line.
    sb.setLength(0);
    sb.append("74,");
    // A single key=value control line with the tier, server and instance ids and names, each pair
    // ending in ';'.
    sb.append("nd_control_req:action=monitor_instance_reset;tierid=" + NDSys.getTierID() + ";tier=" + NDSys.getTierName() + ";serverid=" + NDSys.getAppServerID() + ";server=" + NDSys.getAppServerName() + ";instanceid=" + NDSys.getAppID() + ";instance=" + NDSys.getAppName() + ";");
    sb.append('\n');
  }

  /**
   * Builds a text header and appends the serialized t-digest after it in one byte array, then
   * hands that array to asObj. Nothing is appended to the caller's buffer.
   */
  private static void dump96RecordForEveryBT(NDBTMonitorDataCounters counterObj, String btName, NDAutoSensorUsingStackTrace asObj) {


    if (btMonitorTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 96 record started ...");
    }
    // A null or empty digest sends nothing and only logs at error level above 1.
    if (null != counterObj.getTdigest() && counterObj.getTdigest().size() > 0) {
      try {
        // The timestamp is the current time minus Server.cavEpochDiffTime.
        long timestamp = System.currentTimeMillis() - Server.cavEpochDiffTime;
        StringBuilder sb = new StringBuilder();
        // Header layout: "96,", tier and instance ids, group and graph id, ':', vector prefix and
        // BT name, then the timestamp and the byte length of the digest, separated by commas and
        // ending in a newline.
        sb.append("96,");
        sb.append(vectorPrefixID);
        sb.append(groupGraphIdBTPercentile);
        sb.append(':');
        sb.append(vectorPrefix);
        sb.append(btName);
        sb.append(',');
        sb.append(timestamp);
        sb.append(',');
        // Serialize mode 1 selects the full encoding and any other value the small one. The same
        // choice is made again below, so the length in the header matches the bytes that follow.
        if (NDTDigestPercentileBean.getSerializeModeBTPercentile() == 1) {
          sb.append(counterObj.getTdigest().byteSize());
        } else {
          sb.append(counterObj.getTdigest().smallByteSize());
        }

        sb.append('\n');
        if (btMonitorTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 96 record tdigest..." + counterObj.getTdigest().size() + "byte size" + counterObj.getTdigest().byteSize());
        }
        if (btMonitorTraceLevel > 3) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 96 record tdigest..." + counterObj.getTdigest().toString());
        }

        try {
          ByteBuffer bb = null;
          // String.getBytes uses the platform default charset. The buffer length must count those
          // bytes, not characters.
          byte[] headerBytes = sb.toString().getBytes();
          if (NDTDigestPercentileBean.getSerializeModeBTPercentile() == 1) {
            // Capacity is digest size plus header plus 1 for the trailing newline. For example, a
            // 40-byte header and a 200-byte digest give 241 bytes: header, 200 digest bytes, then
            // '\n'. Little-endian order applies to the digest's numeric fields.
            bb = ByteBuffer.allocate(counterObj.getTdigest().byteSize() + headerBytes.length + 1);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(headerBytes);

            counterObj.getTdigest().asBytes(bb);

          } else {
            bb = ByteBuffer.allocate(counterObj.getTdigest().smallByteSize() + headerBytes.length + 1);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            bb.put(headerBytes);
            counterObj.getTdigest().asSmallBytes(bb);
          }
          // Put a newline at the end
          bb.put((byte) "\n".toCharArray()[0]);
          // A buffer from ByteBuffer.allocate always has a backing array. array() returns all of
          // it regardless of position or limit, so the exact capacity above is what sets the
          // length sent.
          if (bb.hasArray()) {
            bb.flip();
            byte[] finalBytes = bb.array();
            asObj.dumpAndSendDataToNDC(finalBytes, finalBytes.length, true);
          }

          if (btMonitorTraceLevel > 3) {
            // At trace level above 3, the 80th to 99th percentiles are computed only for the log
            // line.
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Percentile for " + btName + " , 80 %ile : " + counterObj.getTdigest().quantile(0.8) + " ,85 %ile : " + counterObj.getTdigest().quantile(0.85) + " ,90 %ile : " + counterObj.getTdigest().quantile(0.9) + " ,95 %ile : " + counterObj.getTdigest().quantile(0.95) + " ,99 %ile : " + counterObj.getTdigest().quantile(0.99) + " ,Sample Count : " + counterObj.getTdigest().size());
          }

        } catch (Exception e) {
          if (btMonitorErrorLevel > 1) {
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while generating and duming 96 record -", e);
          }
        }
      } catch (Exception e) {
        if (btMonitorErrorLevel > 1) {
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while - dump96RecordForEveryBT .", e);
        }
      }
    } else {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "NDBTMonitor", "dump96RecordForEveryBT", "Object found null or size was 0");
      }
    }

  }

  /**
   * Dump vectors 74 record for one Transaction.
   *
   * The record is "74," followed by tier id, instance id and vector id, ':', vector prefix, BT name and '|',
   * then the tag sequence json and '|' when tags support is enabled, then space separated:
   * avg/min/max tps, total count, response time avg/min/max/count, a constant 0.0, errors per second,
   * normal, slow, very slow and error response time avg/min/max/count each, slow and very slow percentage,
   * CPU time avg/min/max/count, and when wait/sync/queue time is enabled, avg/min/max/count of wait, sync and queue time.
   *
   * @param sb
   * @param counterObj
   * @param btID
   * @param btName
   */
  private static void dump74RecordForEveryBT(StringBuilder sb, NDBTMonitorDataCounters counterObj, int btID, String btName) {

    if (btMonitorTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 74 record started ...");
    }
    try {
      double reqPerSecond = 0.0;
      double avgCpuTime = 0.0;
      double avgWaitTime = 0.0;
      double avgSyncTime = 0.0;
      double avgRespTime = 0.0;
      double avgQueueTime = 0.0;
      double errorsPerSecond = 0.0;
      double normalAvgRespTime = 0.0;
      double slowAvgRespTime = 0.0;
      double verySlowAvgRespTime = 0.0;
      double errorsAvgRespTime = 0.0;
      double slowAndVerySlowPct = 0.0;
      // All values come from one aggregate counter object, read once at the start, so a record
      // uses a single snapshot of the getters.
      long noOfReq = counterObj.getCount();
      long noOfNormalReq = counterObj.getNormalCount();
      long noOfSlowReq = counterObj.getSlowCount();
      long noOfVerySlowReq = counterObj.getVerySlowCount();
      long noOfError = counterObj.getErrorCount();
      long duration = counterObj.getDuration();
      long cpuTime = counterObj.getCpuTime();
      long cumWaitTime = counterObj.getCumWaitTime();
      long cumSyncTime = counterObj.getCumSyncTime();
      long cumQueueTime = counterObj.getCumQueueTime();
      long normalDuration = counterObj.getNormalDuration();
      long slowDuration = counterObj.getSlowDuration();
      long verySlowDuration = counterObj.getVerySlowDuration();
      long errorDuration = counterObj.getErrorDuration();
      int minTps = counterObj.getMinTpsForBt();
      double avgTps = 0.0;
      // The average TPS uses the total count, not getCount(). For example, 50 transactions over a
      // 10 s interval give 5.0.
      if (counterObj.getTotalCount() > 0) {
        avgTps = (double) counterObj.getTotalCount() / monitorIntervalInSecs;
      }

      sb.append("74,");//74,
      //appending tier id, instance id, vector id
      sb.append(vectorPrefixID);
      // With tags support on, the vector id is the id copied from the counter during aggregation.
      // Otherwise it is the btID passed in, which is 0 for the overall record.
      if (NDTransactionTagsManager.enableTagsSupport) {
        sb.append(counterObj.getId());
      } else {
        sb.append(btID);
      }
      sb.append(':');

      sb.append(vectorPrefix);

      sb.append(btName);
      sb.append('|');

      // The separator is written even when the JSON is left out, so every tagged line has the same
      // number of fields.
      if (NDTransactionTagsManager.enableTagsSupport) {
        if (!counterObj.isTagSequenceDumped()) {
          sb.append(counterObj.getTagSequenceJson());
        }
        sb.append('|');
      }

      // Averages are computed only when there is at least one request, otherwise they stay 0.0.
      // For example, 20 requests totalling 1000 duration give 50.0. With 3 slow and 1 very slow
      // request, the percentage is (4 × 100) / 20 = 20.0, and the product is formed in long
      // arithmetic before the division.
      if (noOfReq > 0) {
        reqPerSecond = ((double) noOfReq / monitorIntervalInSecs);
        avgRespTime = (double) duration / noOfReq;
        avgCpuTime = (double) cpuTime / noOfReq;
        avgWaitTime = (double) cumWaitTime / noOfReq;
        avgSyncTime = (double) cumSyncTime / noOfReq;
        avgQueueTime = (double) cumQueueTime / noOfReq;
        slowAndVerySlowPct = (double) ((noOfSlowReq + noOfVerySlowReq) * 100) / noOfReq;
      }
      // For example, 4 errors over a 10 s interval give 0.4 per second, and an error duration of
      // 800 gives an error average of 200.0.
      if (noOfError > 0) {
        errorsPerSecond = ((double) noOfError / monitorIntervalInSecs);
        errorsAvgRespTime = (double) errorDuration / noOfError;
      }
      if (noOfSlowReq > 0) {
        slowAvgRespTime = (double) slowDuration / noOfSlowReq;
      }

      if (noOfNormalReq > 0) {
        normalAvgRespTime = (double) normalDuration / noOfNormalReq;
      }
      if (noOfVerySlowReq > 0) {
        verySlowAvgRespTime = (double) verySlowDuration / noOfVerySlowReq;
      }


      sb.append(avgTps); //Avg tps
      sb.append(' ');
      sb.append(minTps); //min tps
      sb.append(' ');
      sb.append(counterObj.getMaxTpsForBt()); // max tps
      sb.append(' ');
      sb.append(counterObj.getTotalCount()); //tot count
      sb.append(' ');
      sb.append(avgRespTime);
      sb.append(' ');
      // Minimums go through checkAndGetIntMinValue, so a minimum still at Integer.MAX_VALUE is
      // printed as Double.MAX_VALUE, and any other minimum is printed as a double such as 12.0.
      sb.append(checkAndGetIntMinValue(counterObj.getMinDuration()));
      sb.append(' ');
      sb.append(counterObj.getMaxDuration());
      sb.append(' ');
      sb.append(counterObj.getCount());
      sb.append(' ');
      sb.append("0.0"); // always 0
      sb.append(' ');
      sb.append(errorsPerSecond);
      sb.append(' ');
      // Reporting Slow, VerySlow and Normal
      // Normal Response
      sb.append(normalAvgRespTime); //normal avg
      sb.append(' ');
      sb.append(checkAndGetIntMinValue(counterObj.getMinNormalDuration())); // min normal
      sb.append(' ');
      sb.append(counterObj.getMaxNormalDuration()); //max normal
      sb.append(' ');
      sb.append(counterObj.getNormalCount()); // normal count
      sb.append(' ');
      // Slow Response
      sb.append(slowAvgRespTime); // slow avg
      sb.append(' ');
      sb.append(checkAndGetIntMinValue(counterObj.getMinSlowDuration())); //min slow
      sb.append(' ');
      sb.append(counterObj.getMaxSlowDuration()); //max slow
      sb.append(' ');
      sb.append(counterObj.getSlowCount()); // slow count 
      sb.append(' ');
      sb.append(verySlowAvgRespTime); // very slow avg
      sb.append(' ');
      sb.append(checkAndGetIntMinValue(counterObj.getMinVerySlowDuration())); // min very slow
      sb.append(' ');
      sb.append(counterObj.getMaxVerySlowDuration()); // max very slow
      sb.append(' ');
      sb.append(counterObj.getVerySlowCount()); // very slow count
      sb.append(' ');
      sb.append(errorsAvgRespTime); // error avg
      sb.append(' ');
      sb.append(checkAndGetIntMinValue(counterObj.getMinErrorDuration())); // min error
      sb.append(' ');
      sb.append(counterObj.getMaxErrorDuration()); // max error
      sb.append(' ');
      sb.append(counterObj.getErrorCount()); // error count
      sb.append(' ');
      sb.append(slowAndVerySlowPct);
      // CPU Time
      sb.append(' ');
      // CPU values are divided by 1,000,000 before output. The minimum is converted first, so a
      // minimum still at Long.MAX_VALUE prints as Double.MAX_VALUE divided by 1,000,000.
      sb.append(avgCpuTime / 1000000); // avg cpu time
      sb.append(' ');
      sb.append(checkAndGetLongMinValue(counterObj.getMinCpuTime()) / 1000000); // min cpu time
      sb.append(' ');
      sb.append(counterObj.getMaxCpuTime() / 1E06); // max cpu time
      sb.append(' ');
      sb.append(counterObj.getCount()); // cpu count
      // The wait, sync and queue groups are written only when the NDSys flag equals 1, so the
      // number of fields per line depends on that flag. These values are printed without the CPU
      // scaling, and each group repeats getCount() as its count.
      if (NDSys.getEnableWaitSyncQueueTime() == 1) {
        // Wait Time
        sb.append(' ');
        sb.append(avgWaitTime); // avg wait time
        sb.append(' ');
        sb.append(checkAndGetLongMinValue(counterObj.getMinWaitTime())); // min wait time
        sb.append(' ');
        sb.append((double) counterObj.getMaxWaitTime()); // max wait time
        sb.append(' ');
        sb.append(counterObj.getCount()); // wait count
        // Sync Time
        sb.append(' ');
        sb.append(avgSyncTime); // avg Sync time
        sb.append(' ');
        sb.append(checkAndGetLongMinValue(counterObj.getMinSyncTime())); // min Sync time
        sb.append(' ');
        sb.append((double) counterObj.getMaxSyncTime()); // max Sync time
        sb.append(' ');
        sb.append(counterObj.getCount()); // Sync count
        // Queue Time
        sb.append(' ');
        sb.append(avgQueueTime); // avg Queue time
        sb.append(' ');
        sb.append(checkAndGetLongMinValue(counterObj.getMinQueueTime())); // min Queue time
        sb.append(' ');
        sb.append((double) counterObj.getMaxQueueTime()); // max Queue time
        sb.append(' ');
        sb.append(counterObj.getCount()); // Queue count
      }

      sb.append('\n');

      if (btMonitorTraceLevel > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 74 record started ...Where length of current record is : " + sb.length());

      if (btMonitorTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 74 record started ...Where till now current record : " + sb.toString());
    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {

        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while dump74RecordForEveryBT vectors.", e);
      }
    }
  }

  /**
   * Maps the Long.MAX_VALUE sentinel to Double.MAX_VALUE and returns any other minimum as a
   * double, for example 42 becomes 42.0.
   */
  public static double checkAndGetLongMinValue(long minDuration) {
    if (Long.MAX_VALUE == minDuration) {
      return Double.MAX_VALUE;
    }
    return minDuration;
  }

  /**
   * Same mapping for int minimums: Integer.MAX_VALUE becomes Double.MAX_VALUE, and 7 becomes 7.0.
   */
  public static double checkAndGetIntMinValue(int minDuration) {
    if (Integer.MAX_VALUE == minDuration) {
      return Double.MAX_VALUE;
    }
    return minDuration;
  }

  /**
   * Check and increase the capacity of aggBTDataArr, when a larger aggregate data array size is configured
   *
   * @param id
   */
  private static void checkAndIncrementAggrBTDataArray(int id) {

    if (btMonitorTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndIncrementAggrBTDataArray started with targeted size : " + id);
    }
    int oldLength = aggBTDataArr.length;
    NDBTMonitorAggData[] tmpArray = null;

    try {
      if (id >= oldLength) {
        int newLength = 0;
        // The length grows in steps of 1 + 2 × old length until it exceeds id. For example, with
        // an old length of 50 and id 250, the steps give 101, 202 and 303, so the new array has
        // 303 slots.
        while (newLength <= id) {
          newLength += (1 + oldLength * 2);
        }

        tmpArray = new NDBTMonitorAggData[newLength];
        for (int i = 0; i < oldLength; i++) {
          tmpArray[i] = aggBTDataArr[i];
        }
        // Replacing the field publishes the larger array in one assignment. Code still holding the
        // old reference keeps seeing the old slots.
        aggBTDataArr = tmpArray;
      }
    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to increase the size of array due to exception. targeted size :  " + id, e);
      }
    }
    if (btMonitorTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndIncrementAggrBTDataArray completed with taregted size : " + id);
    }
  }

  /**
   * Resets all per thread data counters at the start of a test
   */
  public static void resetAllDataObjAtStartOfTest() {
    // Only reinitializes counters in place through resetAllDataCounters. Unlike
    // resetAllDataOnDemand, it neither replaces the aggregates nor queues a reset record.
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
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Could not complete resetting of data counters, as exception occured.", e);
      }
    }
  }

  /**
   * Check and increase the capacity of aggBTDataArr if needed, and store a new aggregate object for the given threshold at id
   *
   * @param btThreshold
   * @param id
   */
  public static void checkAndIncrementAggrBTDataArray(NDBTConfigModel.BTThreashold btThreshold, int id) {

    if (btMonitorTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndIncrementAggrBTDataArray started for btName : " + btThreshold + " btID : " + id);
    }
    int oldLength = aggBTDataArr.length;
    NDBTMonitorAggData[] tmpArray = null;

    try {
      if (id >= oldLength) {
        try {
          int newLength = 0;
          while (newLength <= id) {
            newLength += (1 + oldLength * 2);
          }

          tmpArray = new NDBTMonitorAggData[newLength];
          for (int i = 0; i < oldLength; i++) {
            tmpArray[i] = aggBTDataArr[i];
          }
          aggBTDataArr = tmpArray;
        } catch (Exception e) {
          if (btMonitorErrorLevel > 1) {
            NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to increase the size of array due to exception. btName : " + btThreshold + " btID " + id, e);
          }
        }
      }
      // now id position is valid, and its data will be added now onwards
      NDBTMonitorAggData aggData = new NDBTMonitorAggData(btThreshold);
      // A negative id makes this store throw. The outer catch logs it, and the array is left
      // unchanged.
      aggBTDataArr[id] = aggData;

    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to increase the size of array due to exception. btName : " + btThreshold + " btID " + id, e);
      }
    }
    if (btMonitorTraceLevel > 3) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndIncrementAggrBTDataArray completed for btName : " + btThreshold + " btID : " + id);
    }
  }

  /**
   * The flag is set before the aggregates are replaced, so the next generate call resets counters
   * and writes the reset record. It returns true unless resetAggData throws.
   */
  public static boolean resetAllDataOnDemand() {
    try {
      sendReSetEventOnAggDataConn = true;
      resetAggData();
      return true;
    } catch (Exception e) {
      if (btMonitorErrorLevel > 1) {
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to resetAllDataOnDemand.", e);
      }
    }
    return false;
  }

  /**
   * method to reset aggregate data
   */
  private static void resetAggData() {
    // The new array has aggDataArraySize slots, all null. Until aggregates are registered again
    // through the threshold overload of checkAndIncrementAggrBTDataArray, the report walks skip
    // every plain BT counter.
    aggBTDataArr = new NDBTMonitorAggData[aggDataArraySize];
    aggBTTagSequenceDataMap = new HashMap<>();
    NDTransactionTagsManager.tagSequnceToId = new HashMap<>();
    NDTransactionTagsManager.perBtTagSequenceId = new HashMap<>();
    // Tag bookkeeping in NDTransactionTagsManager is replaced as well. The sequence counter is set
    // to 3 and the per-BT sequence counter to 0.
    NDTransactionTagsManager.tagSequenceCount.set(3);
    NDTransactionTagsManager.perBtTagSequenceCount.set(0);
    resetBtmArrayTagData();
  }

  /**
   * Clears every entry of btmDataArray in all thread models
   */
  private static void resetBtmArrayTagData() {
    // Empties every slot of every thread's counter array, whatever its tagSequenceId.
    Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry<Long, NDMonitorDataModel> keyValue = iter.next();
      NDMonitorDataModel currThreadBTModel = keyValue.getValue();
      if (null == currThreadBTModel) {
        continue;
      }
      // The lock is the array object itself. This keeps out other code that locks the same array,
      // but not the report walks, which only lock individual counters.
      synchronized (currThreadBTModel.btmDataArray) {
        NDBTMonitorDataCounters[] btmDataArray = currThreadBTModel.btmDataArray;
        for (int i = 0; i < btmDataArray.length; i++) {
          NDBTMonitorDataCounters currBTData = null;
          try {
            currBTData = btmDataArray[i];
            if (currBTData != null) {
              btmDataArray[i] = null;
            }
          } catch (Exception e) {
            if (btMonitorErrorLevel > 1) {
              NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to null btmDataArray data at " + i + "th index where tagSequenceId > 0", e);
            }
          }
        }
      }
    }
  }

  /**
   * Reinitializes the per thread data counters and the aggregate data counters of every discovered BT.
   */
  private static void resetAllDataCounters() {
    // Reinitializes, at each index below the discovered BT count, every thread's counter and the
    // aggregate at the same index. An aggregate is therefore reinitialized once for each thread
    // that holds a counter at that index, and an aggregate with no thread counters is left as it
    // is.
    Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();
    while (iter.hasNext()) {

      Map.Entry<Long, NDMonitorDataModel> keyValue = iter.next();
      NDMonitorDataModel currThreadBTModel = (NDMonitorDataModel) keyValue.getValue();

      if (null == currThreadBTModel) {
        continue;
      }

      // Indexes run from 0 up to the discovered BT count. An index past the end of a thread's
      // array throws, which ends that thread's loop through the break below.
      int totalNumberOfBts = NDBTManager.uniqueBTMID.get();
      for (int i = 0; i < totalNumberOfBts; i++) {
        NDBTMonitorDataCounters currBTData = null;
        try {

          currBTData = currThreadBTModel.btmDataArray[i];
          if (null != currBTData) {
            synchronized (currBTData) {
              currBTData.initOnStartInstrumentation();
            }

            NDBTMonitorAggData aggData = aggBTDataArr[i];
            if (null != aggData) {
              aggData.getAggDataObject().initOnStartInstrumentation();
            }
          }
        } catch (Exception e) {
          //ignoring this case, as because this happend for a thread, might be it has not executed just now.
          break;
        }
      }
    }

  }

  /**
   * Returns null for id -2 and maps any other negative id to slot 1. An id out of range or an
   * empty slot throws, which the catch turns into null. For example, id -1 returns the threshold
   * of BT 1.
   */
  public static NDBTConfigModel.BTThreashold getThresoldObjFromAggDataArray(int id) {
    try {
      if(id == -2)
        return null;
      if(id < 0)
        id =1;
      
      return aggBTDataArr[id].getBtThresoldObj();
    } catch (Exception e) {

    }
    return null;
  }

}

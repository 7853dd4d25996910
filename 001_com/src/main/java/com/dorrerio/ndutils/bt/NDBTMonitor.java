/*
 * Collects business-transaction counters per thread and, once per reporting interval, turns them
 * into text records for the aggregate data connection. Each calling thread gets its own
 * NDMonitorDataModel, cached in the transaction context and in threadBasedModelMap under its
 * thread id, and the update methods write only into that model. generateAndDumpBTMonitoringRecord
 * walks every thread's counters and folds them into shared aggregates: aggBTDataArr by BT id, or
 * aggBTTagSequenceDataMap for tagged sequences. It then appends one 74 record per BT plus an
 * overall record for index 0. generateBTPercentileRecord repeats the walk for t-digest data and
 * sends 96 or 121 records through the given sensor object, while configuration arrives as keyword
 * strings through the parse methods.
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NDBTMonitor
{
  /**
   * Starting value of maxBTCount, kept until parseMaxBTCount accepts a positive number.
   */
  private static final int DEFAULT_MAX_BT_COUNT = 256;
  /**
   * Starting value of aggDataArraySize, which is both the initial length of aggBTDataArr and the
   * length resetAggData rebuilds it with.
   */
  private static final int DEFAULT_MAX_AGG_DATA_SIZE = 50;
  
  /**
   * Maps a Thread id to that thread's data model. Being a ConcurrentHashMap, its weakly consistent
   * iterators let the reporting methods walk and remove entries while request threads insert new
   * ones, without ConcurrentModificationException. Null values cannot be stored.
   */
  private static ConcurrentHashMap<Long, NDMonitorDataModel> threadBasedModelMap = new ConcurrentHashMap<Long, NDMonitorDataModel>(100); 
  
  /**
   * The three prefixes stay "NA" until createVectorPrefix runs, so any record built before that
   * carries "NA" in its vector name and id.
   */
  private static String vectorPrefix = "NA";
  private static String vectorPrefixID = "NA";
  private static String groupGraphIdBTPercentile = "NA";
  
  /**
   * Counts reporting calls since the last thread cleanup pass; generateAndDumpBTMonitoringRecord
   * sets it back to 0 once it reaches NDSettings.threadCleanUpCount.
   */
  private static int currentReportingCount = 0;
  /**
   * Copied from NDSettings.ndMonitorIntervalInSecs at report time and used as the divisor for
   * every per-second rate in the 74 and 113 records.
   */
  private static int monitorIntervalInSecs = 0;
  
  /**
   * Checked by all three update methods; while false they return false and record nothing.
   */
  private static boolean isBTMonitorOn = false;
  /**
   * Trace output is tiered by level: above 0 logs configuration and report start and end, above 1
   * logs each update and each thread walk, above 3 logs each record, and above 4 logs the whole
   * buffer.
   */
  private static int btMonitorTraceLevel = 0;
  /**
   * Overwritten from NDSys.getEnableBCIErrorlog() at the start of every
   * generateAndDumpBTMonitoringRecord call, so a value set through parseBTMonitorErrorLevel lasts
   * only until the next report.
   */
  private static int btMonitorErrorLevel = 0;
  
  /**
   * Returns the configured size, which can differ from aggBTDataArr.length after the array has
   * grown for a large BT id.
   */
  public static int getAggDataArraySize() {
		return aggDataArraySize;
	}

  /**
   * The values are captured once, so this has to run after NDSys knows the tier, server and app
   * names and ids. For example, tier id 3 and app id 7 give vectorPrefixID "3|7|", and
   * vectorPrefix is the three names, each followed by NDSettings.ndVectorSeperator.
   */
  public static void createVectorPrefix()
  {
    vectorPrefix = NDSys.getTierName() + NDSettings.ndVectorSeperator + NDSys.getAppServerName() +
        NDSettings.ndVectorSeperator + NDSys.getAppName() + NDSettings.ndVectorSeperator;
    vectorPrefixID = NDSys.getTierID() + "|" + NDSys.getAppID()+"|";
    groupGraphIdBTPercentile = NDTDigestPercentileBean.getGroupIdBTPercentile() +"|" +NDTDigestPercentileBean.getGraphIdBTPercentile();
  }
  
  public static int getBtMonitorErrorLevel() {
		return btMonitorErrorLevel;
	}

	public static void setBtMonitorErrorLevel(int btMonitorErrorLevel) {
		NDBTMonitor.btMonitorErrorLevel = btMonitorErrorLevel;
	}

  public static void setBTMonitorTraceLevel(int level)
  {
    btMonitorTraceLevel = level;
  }
  
  public static void setBTDoNotDiscard(boolean doNotDiscard)
  {
    doNotDisacrdAnyTransaction = doNotDiscard;
  }
  
  public static boolean isNotToDisacrdAnyTransaction()
  {
    return doNotDisacrdAnyTransaction;
  }
  
  /**
   * A number above 0 turns the flag on, while 0 or a negative number turns it off. Non-numeric
   * input, and null, make Integer.parseInt throw NumberFormatException, which is swallowed and
   * leaves the flag as it was.
   */
  public static void parseDoNotDiscardVal(String strKeywordValue)
  {
    if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseDoNotDiscardVal method called. value " + strKeywordValue);
    
    try
    {
      int value = Integer.parseInt(strKeywordValue);
      
      if (value > 0)
      {
        setBTDoNotDiscard(true);
        if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseDoNotDiscardVal method - doNotDiscardFP after updated - value  : " + doNotDisacrdAnyTransaction);
      }
      else
      {
        setBTDoNotDiscard(false);
        if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseDoNotDiscardVal method - doNotDiscardFP after updated - value  : " + doNotDisacrdAnyTransaction);
      }
    }
    catch (Exception e)
    {
      if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseDoNotDiscardVal - Exception occured, so ignoring it ...");
    }
  }
  
  /**
   * Accepts 0 and above. A negative number only logs, and unparsable input is ignored, so in both
   * cases the level is unchanged.
   */
  public static void parseBTMonitorErrorLevel(String strKeywordValue)
  {
    if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseDoNotDiscardVal method called. value " + strKeywordValue);
    
    try
    {
      int value = Integer.parseInt(strKeywordValue);
      
      if (value >= 0)
      {
        setBtMonitorErrorLevel(value);
        if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorErrorLevel method - btMonitorErrorLevel after updated - value  : " + btMonitorErrorLevel);
      }
      else
      {
        if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorErrorLevel method - btMonitorErrorLevel after updated - value  : " + btMonitorErrorLevel);
      }
    }
    catch (Exception e)
    {
      if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorErrorLevel - Exception occured, so ignoring it ...");
    }
  }

  /**
   * Only a positive count is stored. For example, "12" sets maxBTCount to 12, while "0" or "-5"
   * keeps the current value and logs it next to the rejected text.
   */
  public static void parseMaxBTCount(String strKeywordValue)
  {
    if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxBTCount method called. value " + strKeywordValue);
    
    try
    {
      int value = Integer.parseInt(strKeywordValue);
      
      if (value > 0)
      {
        setMaxBTCount(value);
        if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxBTCount method - maxBTCount after updated - value  : " + maxBTCount);
      }
      else
      {
        if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxBTCount method - Invalid MaxBTCount specified by User. Current Value  : " + maxBTCount + " Specified BTMaxCount value "+ strKeywordValue);
      }
    }
    catch (Exception e)
    {
      if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseMaxBTCount - Exception occured, so ignoring it ...");
    }
  }
  
  /**
   * Any integer is accepted, including a negative one, which silences all trace output because
   * every check compares with ">". The entry trace above uses the old level.
   */
  public static void parseBTMonitorTraceLevel(String strKeywordValue)
  {
    if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorTraceLevel method called. value " + strKeywordValue);
    
    try
    {
      int value = Integer.parseInt(strKeywordValue);
      setBTMonitorTraceLevel(value);
      if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorTraceLevel method - btMonitorTraceLevel after updated - value  : " + btMonitorTraceLevel);
    }
    catch (Exception e)
    {
      if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorTraceLevel - Exception occured, so ignoring it ...");
    }
  }
  
  /**
   * A number above 0 turns monitoring on, and 0 or a negative number turns it off; unparsable text
   * leaves the flag unchanged.
   */
  public static void parseBTMonitorKeyword(String strKeywordValue)
  {
    if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorKeyword method called. value " + strKeywordValue);
    
    try
    {
      int value = Integer.parseInt(strKeywordValue);
      
      if (value > 0)
      {
        setBTMonitorOn(true);
        if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorKeyword method - enableBTMonitor after updated - value  : " + isBTMonitorOn);
      }
      else
      {
        setBTMonitorOn(false);
        if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorKeyword method - enableBTMonitor after updated - value  : " + isBTMonitorOn);
      }
    }
    catch (Exception e)
    {
      if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTMonitorKeyword - Exception occured, so ignoring it ...");
    }
  }
  
  /**
   * The size can only grow. The requested value is compared with the configured size, not the
   * array length, and the live array is then grown to cover it. For example, with size 50, "100"
   * stores 100 and grows aggBTDataArr to length 101 (0 + 1 + 50*2), while "40" or "50" only logs.
   */
  public static void parseBTAggDataArraySize(String strKeywordValue)
  {
    if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTAggDataArraySize method called. value " + strKeywordValue);
    try
    {
      int value = Integer.parseInt(strKeywordValue);
      
      if (aggDataArraySize < value)
      {
        setAggDataArraySize(value);
        checkAndIncrementAggrBTDataArray(value);
        if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTAggDataArraySize method - aggDataArr Size after updated - value  : " + aggDataArraySize);
      }
      else
      {
        if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTAggDataArraySize - Could not decrease size of array, as targeted size is less or equal than current size. Where current size : " + aggDataArraySize + " specified size : " + value);
      }
    }
    catch (Exception e)
    {
      if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseBTAggDataArraySize - Exception occured, so ignoring it ...");
    }
  }

  
  /**
   * Stores the size without touching the current array; it takes effect when resetAggData rebuilds
   * aggBTDataArr.
   */
  public static void setAggDataArraySize(int aggDataArraySize)
{
	NDBTMonitor.aggDataArraySize = aggDataArraySize;
}


  /**
   * Public and mutable, so it can also be set directly, bypassing parseDoNotDiscardVal.
   */
  public static boolean doNotDisacrdAnyTransaction = false;
  /**
   * Once the map holds this many models, creating another model first calls removeOldEntries.
   */
  public static int maxthreadBasedModelMapSize = 10000;
  /**
   * Idle time in milliseconds (900000 ms is 15 minutes) after which removeOldEntries evicts a
   * thread's model.
   */
  public static long maxlastUpdateTimeStamp = 900000;
  /**
   * Static initializers run in textual order, so this field must stay above aggBTDataArr, whose
   * initial length it supplies.
   */
  private static int aggDataArraySize = DEFAULT_MAX_AGG_DATA_SIZE;
  
  /**
   * Indexed by BT id, with index 0 kept for the overall "AllTransactions" aggregate. Both growth
   * methods and resetAggData replace the whole array, so code should reread the field rather than
   * keep a reference across calls.
   */
  public static NDBTMonitorAggData aggBTDataArr[] = new NDBTMonitorAggData[aggDataArraySize];
  
  /**
   * Keyed by the slot index in a thread's btmDataArray, not by BT id. Entries are created lazily
   * during reporting for counters whose tag sequence id is above 0.
   */
  public static Map<Integer, NDBTMonitorAggData> aggBTTagSequenceDataMap = new HashMap<Integer, NDBTMonitorAggData>();
  
  private static int uniqueBtIndex = 1;
  

  public static boolean isBTMonitorOn()
  {
    return isBTMonitorOn;
  }

  public static void setBTMonitorOn(boolean isBTMonitorOn)
  {
    NDBTMonitor.isBTMonitorOn = isBTMonitorOn;
  }

  public static int getBtMonitorTraceLevel()
  {
    return btMonitorTraceLevel;
  }
  
  /**
   * Set by resetAllDataOnDemand and consumed by the next generateAndDumpBTMonitoringRecord call,
   * which then sends a reset record instead of data.
   */
  private static boolean sendReSetEventOnAggDataConn = false;
  /**
   * This file only stores the value; other code reads it through getMaxBTCount.
   */
  private static int maxBTCount = DEFAULT_MAX_BT_COUNT;
  /**
   * Incremented each time a new thread model is registered and never decremented here. Once it is
   * above zero, the update methods try the context's cached model first.
   */
  private static int numberOfThreads = 0;
  
  /**
   * Set to the current time in milliseconds at every report, including a reset report; volatile so
   * other threads read the latest write.
   */
  public static volatile long baseTime = 0;
  
  public static int getMaxBTCount()
  {
    return maxBTCount;
  }

  /**
   * No range check here; parseMaxBTCount is the path that rejects values of 0 and below.
   */
  public static void setMaxBTCount(int maxBTCount)
  {
    NDBTMonitor.maxBTCount = maxBTCount;
  }

  /**
   * Updates count, duration and cpu/wait/sync/queue times of the given BT
   * in the current thread's data model.
   */
  
  public static boolean updateCounterAndDurationForBT(int btID, int duration, byte category, long fpCPUTime, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime)
  {
    try
    {
      if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "UpdateCounterAndDurationForBT method called. values of btID : " + btID + " duration : " + duration + " category : " + category + " isBTMonitor " + isBTMonitorOn + " numberOfThreads " + numberOfThreads);
      
      // A disabled monitor or a non-positive BT id returns false before any model is looked up or
      // created.
      if (! isBTMonitorOn || btID <= 0)
      {
        if (btMonitorTraceLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "Returning from monitoring counters as monitor is " + isBTMonitorOn + " btID " + btID + " countOfUnknownError " + NDBTManager.countOfUnknown.get());
        return false;
      }

      NDMonitorDataModel btDataModel = null;
      
      // Lookup order is: the model cached in the transaction context, then threadBasedModelMap by
      // thread id, then a new model. Until the first model has been registered, any model left in
      // the context is cleared and ignored.
      if (numberOfThreads > 0)
        btDataModel = NDTransactionManager.getContext().getMonitorDataModel();
      else
        NDTransactionManager.getContext().setMonitorDataModel(null);
     
      if (null == btDataModel)
      {
        long threadID = Thread.currentThread().getId();
        if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current model for bt id : " + btID + " by thread " + threadID + " was not present. so getting from model.");

        // Reached when the context had no model, for example on a thread's first call, or while
        // numberOfThreads is still 0.
        btDataModel = threadBasedModelMap.get(threadID);
        if (null == btDataModel)
        {
          // removeOldEntries evicts only models idle for at least maxlastUpdateTimeStamp ms, so
          // after it runs the map may still be at or above the limit, and the new model is added
          // anyway.
          btDataModel = new NDMonitorDataModel();
          if(threadBasedModelMap.size() >= maxthreadBasedModelMapSize)
        	  removeOldEntries();
          threadBasedModelMap.put(threadID, btDataModel);
          // Caching the model in the context lets later calls on this thread skip the map lookup.
          NDTransactionManager.getContext().setMonitorDataModel(btDataModel);
          numberOfThreads++;
          if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current number of threads inside threadModelMap : " + numberOfThreads);

        }
      }

      // The counters are accumulated inside the model. Any exception from the lookup or the update
      // is logged at error level above 1 and reported as false.
      btDataModel.updatePropertiesOfBT(btID, duration, category, fpCPUTime, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
      return true;
    }
    catch (Exception e)
    {
      if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception occured while updateCounterAndDurationForBT is under progress ... Exception : ", e);
      return false;
    }
  }


  
  /**
   * Uses the same model lookup as updateCounterAndDurationForBT, but takes an already aggregated
   * sample (sum, count, min, max, and histogram boundaries with their counts) instead of one
   * duration. The lists are passed on unchanged.
   */
  public static boolean updateBTCounterAndDurationForOtelAgent(int btID,
	        double sum, byte category,long count,double min,double max,List<Double> boundaries,List<Long> counts)
	  {
       
	    try
	    {
	      if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "UpdateCounterAndDurationForBT method called. values of btID : " + btID + " sum : " + sum + " category : " + category + " isBTMonitor " + isBTMonitorOn + " numberOfThreads " + numberOfThreads);
	      
	      // Same guard as the other update methods: a disabled monitor or a BT id of 0 or below
	      // returns false.
	      if (! isBTMonitorOn || btID <= 0)
	      {
	        if (btMonitorTraceLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "Returning from monitoring counters as monitor is " + isBTMonitorOn + " btID " + btID + " countOfUnknownError " + NDBTManager.countOfUnknown.get());
	        return false;
	      }

	      NDMonitorDataModel btDataModel = null;
	      
	      if (numberOfThreads > 0)
	        btDataModel = NDTransactionManager.getContext().getMonitorDataModel();
	      else
	        NDTransactionManager.getContext().setMonitorDataModel(null);
	     
	      if (null == btDataModel)
	      {
	        long threadID = Thread.currentThread().getId();
	        if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current model for bt id : " + btID + " by thread " + threadID + " was not present. so getting from model.");

	        btDataModel = threadBasedModelMap.get(threadID);
	        if (null == btDataModel)
	        {
	          btDataModel = new NDMonitorDataModel();
	          if(threadBasedModelMap.size() >= maxthreadBasedModelMapSize)
	       	  	removeOldEntries();
	          threadBasedModelMap.put(threadID, btDataModel);
	          NDTransactionManager.getContext().setMonitorDataModel(btDataModel);
	          numberOfThreads++;
	          if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current number of threads inside threadModelMap : " + numberOfThreads);

	        }
	      }

	      btDataModel.updatePropertiesOfBTForOtelAgent(btID, sum,category,count,min,max,boundaries,counts);
	      return true;
	    }
	    catch (Exception e)
	    {
	      if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception occured while updateCounterAndDurationForBT is under progress ... Exception : ", e);
	      return false;
	    }
	  }



  /**
   * Evicts every thread model whose lastUpdateTimeStamp is at least maxlastUpdateTimeStamp ms old.
   * For example, with now at 1,000,000 and a last update at 50,000, the idle time of 950,000
   * reaches 900,000 and the entry is removed. Removal goes through the map's iterator, which
   * ConcurrentHashMap supports while other threads are writing. An exception ends the pass and is
   * only logged.
   */
  public static void removeOldEntries(){
	  try{
	    if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing old entries from maps!");
	  	
	    Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();
	    long currentTime = System.currentTimeMillis();

	    while (iter.hasNext())
	    {
	      Map.Entry<Long, NDMonitorDataModel> me = iter.next();
	      NDMonitorDataModel dataModel = me.getValue();
	      long duration = 0;
	      if(null != dataModel){
	    	  long lastUpdatedTime = dataModel.lastUpdateTimeStamp;
	    	  duration = currentTime - lastUpdatedTime ;
	      }
	      if(duration >= maxlastUpdateTimeStamp){
	    	  if (btMonitorTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing entry "+dataModel.toString()+",Since it was last updated "+duration+"ms ago");
	    	  iter.remove();
	      }
	    }
	  }
	  catch(Exception e){
		  if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while removing thread breaching time and size check." ,e);
	  }
  }
  
 
  /**
   * Uses the same model lookup and guard as updateCounterAndDurationForBT, but passes the timings
   * to updateChildFPCpuTimeOfBT.
   */
  public static boolean updateChildFPCPUTimeForBT(int btID, int duration, byte category, long fpCPUTime, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime)
  {
    try
    {
      if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateChildFPCPUTimeForBT method called. values of btID : " + btID + " duration : " + duration + " category : " + category + " isBTMonitor " + isBTMonitorOn + " numberOfThreads " + numberOfThreads);
      if (! isBTMonitorOn || btID <= 0)
      {
        if (btMonitorTraceLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "Returning from monitoring counters as monitor is " + isBTMonitorOn + " btID " + btID + " countOfUnknownError " + NDBTManager.countOfUnknown.get());
        return false;
      }

      NDMonitorDataModel btDataModel = null;
      
      if (numberOfThreads > 0)
        btDataModel = NDTransactionManager.getContext().getMonitorDataModel();
      else
        NDTransactionManager.getContext().setMonitorDataModel(null);
      
      if (null == btDataModel)
      {
        long threadID = Thread.currentThread().getId();
        if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateChildFPCPUTimeForBT | Current model for bt id : " + btID + " by thread " + threadID + " was not present. so getting from model.");

        btDataModel = threadBasedModelMap.get(threadID);
        if (null == btDataModel)
        {
          btDataModel = new NDMonitorDataModel();
          if(threadBasedModelMap.size() >= maxthreadBasedModelMapSize)
		  	removeOldEntries();
          threadBasedModelMap.put(threadID, btDataModel);
          NDTransactionManager.getContext().setMonitorDataModel(btDataModel);
          numberOfThreads++;
          if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "updateChildFPCPUTimeForBT | Current number of threads inside threadModelMap : " + numberOfThreads);
        }
      }

      btDataModel.updateChildFPCpuTimeOfBT(btID, duration, category, fpCPUTime, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
      return true;
    }
    catch (Exception e)
    {
      if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception occured while updateChildFPCPUTimeForBT is under progress ... Exception : ", e);
      return false;
    }
  }
  
  /**
   * Appends one line per configured trace point across all maps, in the form
   * "113,<prefixID><id>:<prefix><fqm>|<rate> <avg>". For example, 30 invocations, a 60 s interval
   * and a total duration of 1500 give a rate of 0.5 and an average of 50.0. Each trace point is
   * reset right after its line, so the next interval starts from zero.
   */
  public static void dump113RecordForEveryTracePoint(StringBuilder sb)
  {
    if (btMonitorTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 113 record started ...");
    
    try
    {
      for (Map.Entry<String, Map<Integer, TracePoint>> entry : TracePointProcessor.tracePointConfMap.entrySet())
      {
        Map<Integer, TracePoint> tracePointMap = entry.getValue();
        
        for (int i : tracePointMap.keySet())
        {
          double rpt = 0;
          double avgResponseTime = 0;
          
          TracePoint tracePoint = tracePointMap.get(i);
          // The interval is reread from settings for every trace point, so this method does not
          // depend on a prior monitoring report having set it.
          monitorIntervalInSecs = NDSettings.ndMonitorIntervalInSecs;
          
          int invocationCount = tracePoint.getInvocationCount();
          long duration = tracePoint.getDuration();
          
          sb.append("113,");
          sb.append(vectorPrefixID);
          sb.append(tracePoint.getId());
          sb.append(':');
          sb.append(vectorPrefix);
          sb.append(tracePoint.getFqm());
          sb.append('|');//Appending Seprater here as FQM name is of dynamic length(Named of FQM is accepted by the user).

          // The rate stays 0.0 when there were no invocations, and the average stays 0.0 unless
          // both the duration and the count are positive.
          if (invocationCount > 0)
             rpt = (double)invocationCount / monitorIntervalInSecs;
            
          sb.append(rpt);
          sb.append(' ');

          if (duration > 0 && invocationCount > 0)
            avgResponseTime = (double) duration / invocationCount;
            
          sb.append(avgResponseTime);
          sb.append('\n');
          
          // An exception stops the whole dump. Lines already appended stay in sb, and the trace
          // points not yet reached keep their counts for the next interval.
          TracePointProcessor.reset(tracePoint);
          if (btMonitorTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 113 record started ...Where length of current record is : " + sb.length());
          if (btMonitorTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 113 record started ...Where till now current record : " + sb.toString());
        }
      }
    }
    catch (Exception e)
    {
      if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while dump113RecordForEveryTracePoint vectors.", e);
    }
  } 
  
  
  /**
   * Appends BT monitoring records to sb.
   * @return false if no data is to be sent on Agg. Data Connection
   */
  public static boolean generateAndDumpBTMonitoringRecord(StringBuilder sb)
  {
    try
    {
      if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "generateAndDumpBTMonitoringRecord called .");

      // The error level is refreshed from system settings on every report.
      btMonitorErrorLevel = NDSys.getEnableBCIErrorlog();
      
      // A pending reset clears all counters, replaces whatever sb held with the single reset
      // record, and returns true. No data is reported and currentReportingCount is not advanced on
      // this call.
      if (sendReSetEventOnAggDataConn)
      {
        if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Due to Reset Event found, All data counters has been reset by BCIAgent. Now need to send reset event on agg data connection . Reporting Sample number :" + currentReportingCount);
        resetAllDataCounters();
        dumpResetEventOnAggDataConnection(sb);
        sendReSetEventOnAggDataConn = false;
        baseTime = System.currentTimeMillis();
        return true;
      }
      
      // The counter advances before the empty checks below, so calls that return early still move
      // the thread cleanup cadence forward.
      ++currentReportingCount;
      baseTime = System.currentTimeMillis();
      if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Reporting of BTMonitoring record started ...current count : " + currentReportingCount + ", size of map : " + threadBasedModelMap.size() + " UnknownErrorCategory  " + NDBTManager.countOfUnknown.get());
      // With no thread models, nothing is appended and false tells the caller to send nothing.
      if (0 == threadBasedModelMap.size())
      {
        if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returnign without dumping any monitoring record, as no threads executed any BT yet.");
        return false;
      }
      monitorIntervalInSecs = NDSettings.ndMonitorIntervalInSecs;
      
      int totalNumberOfBts = 0;
      
      // With pattern-based naming, the array length stands in for the BT total; otherwise it is
      // the number of BT ids handed out. Here the total only serves as a zero check.
      if(NDBTRuleExecutor.isPatternBasedNamingOn)
      {
    	  totalNumberOfBts = aggBTDataArr.length;
      }
      else
      {
    	  totalNumberOfBts = NDBTManager.uniqueBTMID.get();
      }
      
      if (totalNumberOfBts == 0)
      {
        if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returnign without dumping any monitoring record, as no business transactions discovered yet.");
        return false;
      }
      
      // First phase: fold every thread's per-BT counters into the shared aggregates, locking each
      // counter object while it is read.
      Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();

      while (iter.hasNext())
      {
        Map.Entry<Long, NDMonitorDataModel> keyValue = iter.next();
        
        NDMonitorDataModel currThreadBTModel = keyValue.getValue();
        long tID = keyValue.getKey();
        
        if (null == currThreadBTModel)
          continue;

        // The index i is the slot position in the thread's array. Tagged counters are aggregated
        // under i in aggBTTagSequenceDataMap, while untagged ones go to aggBTDataArr at their own
        // getBtID().
        NDBTMonitorDataCounters[] btmDataArray = currThreadBTModel.btmDataArray;
        
        for(int i=0; i < btmDataArray.length; i++)
        {
          NDBTMonitorDataCounters currBTData = null;
          try
          {
            currBTData = btmDataArray[i];
            if(null == currBTData){
                if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Thread, ID : " + tID + " doesnot have any counters for current BT. btID " + i + " , so ignoring it.");
            	continue;
            }
            else if(currBTData.getTagSequenceId() > 0)
            {
               NDBTMonitorAggData ndbtMonitorAggData = aggBTTagSequenceDataMap.get(i);
               
               // The first time a tagged slot index is seen, a new aggregate is created that
               // copies the counter's identity fields (BT id, tag sequence id, name and JSON, BT
               // name and id) before any totals are added.
               if(ndbtMonitorAggData == null)
               {
            	   ndbtMonitorAggData = new NDBTMonitorAggData();
            	   ndbtMonitorAggData.getAggDataObject().setBtID(currBTData.getBtID());
  	        	 ndbtMonitorAggData.getAggDataObject().setTagSequenceId(currBTData.getTagSequenceId());
  	        	 ndbtMonitorAggData.getAggDataObject().setTagSequenceName(currBTData.getTagSequenceName());
  	        	 ndbtMonitorAggData.getAggDataObject().setTagSequenceJson(currBTData.getTagSequenceJson());
  	        	 ndbtMonitorAggData.getAggDataObject().setBtName(currBTData.getBtName());
  	        	 ndbtMonitorAggData.getAggDataObject().setId(currBTData.getId());
  	        	 aggBTTagSequenceDataMap.put(i,ndbtMonitorAggData);
               }
               
               synchronized(currBTData)
               {
            	   ndbtMonitorAggData.getAggDataObject().updateBTDataCountersForAggregate(currBTData);
               }  
               if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Aggregate data for bt having ID : " + i + " completed successfully.");

            }
            else
            {
              int btID = currBTData.getBtID();
              // An untagged BT with no registered aggregate is skipped. A BT id beyond the array
              // length throws, and the throw is handled by the catch below.
              NDBTMonitorAggData aggData = aggBTDataArr[btID];
              if (null != aggData)
              {
                aggData.getAggDataObject().setId(currBTData.getId());
                synchronized (currBTData)
                {
                  aggData.getAggDataObject().updateBTDataCountersForAggregate(currBTData);
                }
                if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Aggregate data for bt having ID : " + i + " completed successfully.");
              }
            }
            
            }
          catch (Exception e)
          {
            if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Datacounters might not avaiable, due to thread ID :" + tID + " did not execute this bt. id " + i, e);
            // Any exception ends the walk over this thread's remaining slots for this interval;
            // the next thread is still processed.
            break;
          }
        }

        // Second phase, run once the cleanup count is reached. A model whose last update is
        // earlier than now is checked with ThreadMXBean.getThreadInfo, which returns null for a
        // thread that is not alive or does not exist, and such a model is removed.
        if (currentReportingCount >= NDSettings.threadCleanUpCount)
        {
          if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Threadcleanup time reached, check current thread's health ...");
          if(currThreadBTModel.lastUpdateTimeStamp  < System.currentTimeMillis()){
              if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "current thread is found not updating data counters "
              		+ "from last few counters, so checking it is dead or alive ...");

        	  try{
		          if (null == NDSys.threadMXBeanObj.getThreadInfo(tID))
		          {
		            if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Removing model of thread, where  thread's id : " + tID + " because of it is found non live.");
		            iter.remove();
		          }
        	  }catch(Exception e){
        		  if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while removing model of thread.", e);
        	  }
          }
        }
      }
      
      // The reset happens after the walk, so every thread in the map gets the health check in the
      // same report.
      if (currentReportingCount >= NDSettings.threadCleanUpCount)
        currentReportingCount = 0;

      if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generating aggregate records per BT and Overall records started ...");
      
      // Third phase: index 0 holds the overall aggregate. If it was never registered, a fresh one
      // is built from the "AllTransactions" threshold with id 0 for this call only and is not
      // stored in the array.
      NDBTMonitorAggData overallData = aggBTDataArr[0];
      
      if(null == overallData){
    	  NDBTConfigModel.BTThreashold btThreshold = NDBTConfigModel.getBTThresoldObjFromThresholdConfigModel("AllTransactions");
    	  btThreshold.setBtId(0);
    	  overallData = new NDBTMonitorAggData(btThreshold);
      }
        
      // Starts at 1 so that the overall slot is not added into itself. Each registered BT gets its
      // min/max TPS computed, has its 74 record appended, and is then added into the overall
      // totals.
      for (int btID = 1; btID < aggBTDataArr.length; btID++)
      {
        NDBTMonitorAggData aggData = aggBTDataArr[btID];
        
        if (null != aggData)
        {
          NDBTMonitorDataCounters aggDataObj = aggData.getAggDataObject();
          aggDataObj.calculateMinMaxTps();
          dump74RecordForEveryBT(sb, aggDataObj, btID, aggData.getBtName());
          overallData.getAggDataObject().updateBTDataCountersForAggregate(aggDataObj);
        }
      }
      
      // Tagged aggregates are reported only when tag support is on. After its record is written,
      // each entry is marked as dumped, so later records leave out its JSON while this interval's
      // record still carries it, and init() then clears its counters. The entries stay in the map.
      if(NDTransactionTagsManager.enableTagsSupport){
	      for(int i : aggBTTagSequenceDataMap.keySet())
	      {
	    	 NDBTMonitorAggData ndbtMonitorAggData = aggBTTagSequenceDataMap.get(i);
	    	 if(ndbtMonitorAggData == null)
	    		 continue;
	    	 
	         NDBTMonitorDataCounters aggDataObj = ndbtMonitorAggData.getAggDataObject();
	         aggDataObj.calculateMinMaxTps();
	         dump74RecordForEveryBT(sb, aggDataObj, aggDataObj.getBtID(), aggDataObj.getBtName());
	         overallData.getAggDataObject().updateBTDataCountersForAggregate(aggDataObj);
	         aggDataObj.setTagSequenceDumped(true);
	         aggDataObj.init();
	      }
      }
      
      // The overall total count refreshes the leaky bucket before the overall record is written
      // with BT id 0. The overall counters are then cleared, so each report's overall covers one
      // interval.
      NDBTMonitorDataCounters overallObj = overallData.getAggDataObject();
      overallObj.calculateMinMaxTps();
      //Bucket refresh
      Server.bciLeakyBucket.refreshBucket(overallObj.getTotalCount());
      dump74RecordForEveryBT(sb, overallObj, 0, overallData.getBtName());
      overallObj.init();
      
      // Threshold counters are reset at every successful report.
      resetCapReqRepCounter();

      if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generating aggregate records per BT and Overall records completed ...");

      return true;
    }
    catch (Exception e)
    {
      if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while generating vectors, returning false for not sending any data on Agg. Data Connection.", e);
      return false;
    }
  }
  
  /**
   * When body capture is enabled, resets the counter of every BT threshold in
   * NDBTConfigModel.btThresoldConfigMap, so threshold counting starts again each interval.
   * Exceptions are logged only when the system error log level is above 2.
   */
  private static void resetCapReqRepCounter() {
	  
	  try
	  {
		  if(ReqResBodyProcessor.IscaptureBodyDisable())
		  {
			  return;
		  }		 
		Set<Map.Entry<String,NDBTConfigModel.BTThreashold>> key = NDBTConfigModel.btThresoldConfigMap.entrySet();
	    
		
	   for(Map.Entry<String,NDBTConfigModel.BTThreashold> entry : key)
		  {
			  entry.getValue().getThresholds().resetThresholdCounter();
		  }
		
		
	}catch(Exception e)
	  {
		  if(NDSys.getEnableBCIErrorlog() > 2)
			  NDListener.logBCIError(Server.TestRunIDValue, "resetCapReqRepCounter| Getting Exception: reset threshold counter : "+e);
	  }
	
}


/**
 * Follows the same three phases as generateAndDumpBTMonitoringRecord, but merges t-digest data
 * instead of counters. Each record is sent directly through asObj rather than appended to a shared
 * buffer, and currentReportingCount is read but never changed here. Returns false when there are
 * no thread models or no BTs.
 */
public static boolean generateBTPercentileRecord(NDAutoSensorUsingStackTrace asObj)
  {
	  try
	  {
		  if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "NDBTMonitor", "generateBTPercentileRecord called .");
		  if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "NDBTMonitor |generateBTPercentileRecord ", "Reporting of BT Percentile Monitoring started ...current count : " + currentReportingCount + ", size of map : " + threadBasedModelMap.size() + " UnknownErrorCategory  " + NDBTManager.countOfUnknown.get());
		  if (0 == threadBasedModelMap.size())
		  {
			  NDListener.logBCITrace(Server.TestRunIDValue, "", "NDBTMonitor |generateBTPercentileRecord", "Returning without dumping any percentile monitoring record, as no threads executed any BT yet.");
			return false;
		  }
		  
		  int totalNumberOfBts = 0;
		  
		  if(NDBTRuleExecutor.isPatternBasedNamingOn)
		  {
			  totalNumberOfBts = aggBTDataArr.length;
		  }
		  else
		  {
			  totalNumberOfBts = NDBTManager.uniqueBTMID.get();
		  }
		  if (totalNumberOfBts == 0)
		  {
			  if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returnign without dumping any percentile monitoring record, as no business transactions discovered yet.");
			  return false;
		  }


		      Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();
		      while (iter.hasNext())
		      {
		        Map.Entry<Long, NDMonitorDataModel> keyValue = iter.next();
		        NDMonitorDataModel currThreadBTModel = keyValue.getValue();
		        long tID = keyValue.getKey();
		        
		        if (null == currThreadBTModel)
		          continue;

		        NDBTMonitorDataCounters[] btmDataArray = currThreadBTModel.btmDataArray;
		        
		        for(int i=0; i < btmDataArray.length; i++)
		        {
		          NDBTMonitorDataCounters currBTData = null;
		          
		          try
		          {
		            currBTData = btmDataArray[i];
		            
		            if(null == currBTData)
		            {
		            	 if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Thread, ID : " + tID + " doesnot have any counters for current BT. btID " + i + " , so ignoring it.");
		            	 continue;
		            }
		            
		            // Only untagged counters feed the percentile aggregates; a tagged counter is
		            // skipped after the trace line below.
		            if(currBTData.getTagSequenceId() <= 0)
		            {
		               int btID = currBTData.getBtID();
		              NDBTMonitorAggData aggData = aggBTDataArr[btID];
		              if (null == aggData)
		            	  continue;
		              synchronized (currBTData)
		              {
		                aggData.getAggDataObject().updatePercentileBTDataForAggregate(currBTData);
		              }
		              if (btMonitorTraceLevel >= 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Aggregate data for bt having ID : " + i + " completed successfully.");
		              
		            }
		            if (btMonitorTraceLevel >= 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Aggregate data for bt having ID : " + i + " completed successfully.");
		            
		          }
		          catch (Exception e)
		          {
		            if (btMonitorErrorLevel >= 0) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Datacounters might not avaiable, due to thread ID :" + tID + " did not execute this bt. id " + i, e);
		            // As in the counter walk, an exception ends only this thread's remaining
		            // slots.
		            break;
		          }
		        }            	
		      }

		      if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generating aggregate records per BT and Overall records started ...");
		      
		      // The overall aggregate is built the same way as in the counter report: a missing
		      // slot 0 gives a one-off "AllTransactions" object.
		      NDBTMonitorAggData overallData = aggBTDataArr[0];
		      if(null == overallData){
	    	      NDBTConfigModel.BTThreashold btThreshold = NDBTConfigModel.getBTThresoldObjFromThresholdConfigModel("AllTransactions");
		    	  btThreshold.setBtId(0);
		    	  overallData = new NDBTMonitorAggData(btThreshold);
		      }
		        
		      
		      // Each per-BT digest is sent and merged into the overall digest. Only the overall
		      // digest is reinitialized afterwards.
		      for (int btID = 1; btID < aggBTDataArr.length; btID++)
		      {
		        NDBTMonitorAggData aggData = aggBTDataArr[btID];
		        if (null != aggData)
		        {
		          NDBTMonitorDataCounters aggDataObj = aggData.getAggDataObject();
		          dump96RecordForEveryBT(aggDataObj, aggData.getBtName(),btID,asObj);
		          overallData.getAggDataObject().updatePercentileBTDataForAggregate(aggDataObj);
		        }
		      }
		      
		      NDBTMonitorDataCounters overallObj = overallData.getAggDataObject();
		      
		      dump96RecordForEveryBT(overallObj, overallData.getBtName(),0,asObj);
		      overallObj.initTdigest();

		      if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generating aggregate records per BT and Overall records completed ...");

		      return true;
	  }
	  catch(Exception e)
	  {
		  e.printStackTrace();
		  if (btMonitorErrorLevel >= 0) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while generating vectors, returning false for not sending any data on Agg. Data Connection.", e);
		  
		  return false;
	  }
  }
  /**
   * Clears the digest of every per-thread counter; the aggregates in aggBTDataArr are not touched.
   * An exception stops the pass and is logged.
   */
  public static void disablePercentileForBtMonitoring()
  {
	  try
	  {

		  Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();
		  while (iter.hasNext())
		  {
			  Map.Entry<Long, NDMonitorDataModel> keyValue = iter.next();
			  NDMonitorDataModel currThreadBTModel = keyValue.getValue();

			  if (null == currThreadBTModel)
				  continue;

			  NDBTMonitorDataCounters[] btmDataArray = currThreadBTModel.btmDataArray;

			  for(int i=0; i < btmDataArray.length; i++)
			  {
				  NDBTMonitorDataCounters currBTData = null;

				  currBTData = btmDataArray[i];

				  if(null != currBTData)
					  currBTData.clearTdigest();
			  }
		  }
	  }
	  catch(Exception e)
	  {
		  if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "NDBTMonitor", "disablePercentileForBtMonitoring", " Exception occured while clearing tdigest objects.", e);
	  }

  }
  /**
   * Initializes a digest for every existing per-thread counter, reversing
   * disablePercentileForBtMonitoring. Slots that are still empty are left alone.
   */
  public static void enablePercentileForBtMonitoring()
  {
	  try
	  {

		  Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();
		  while (iter.hasNext())
		  {
			  Map.Entry<Long, NDMonitorDataModel> keyValue = iter.next();
			  NDMonitorDataModel currThreadBTModel = keyValue.getValue();

			  if (null == currThreadBTModel)
				  continue;

			  NDBTMonitorDataCounters[] btmDataArray = currThreadBTModel.btmDataArray;
			  for(int i=0; i < btmDataArray.length; i++)
			  {
				  NDBTMonitorDataCounters currBTData = null;

				  currBTData = btmDataArray[i];
				  if(null != currBTData)
					  currBTData.initTdigest();
			  }
		  }
	  }
	  catch(Exception e)
	  {
		  if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "NDBTMonitor", "enablePercentileForBtMonitoring", " Exception occured while initializing tdigest objects.", e);
	  }

  }


  /**
   * setLength(0) discards anything already in sb, so the control record becomes the buffer's only
   * content.
   */
  private static void dumpResetEventOnAggDataConnection(StringBuilder sb)
  {
    sb.setLength(0);
    sb.append("74,");
    sb.append("nd_control_req:action=monitor_instance_reset;tierid=" + NDSys.getTierID() + ";tier=" + NDSys.getTierName() + ";serverid=" + NDSys.getAppServerID() + ";server=" + NDSys.getAppServerName() + ";instanceid=" + NDSys.getAppID() + ";instance=" + NDSys.getAppName() + ";");
    sb.append('\n');
  }

  /**
   * Maps a duration label to its position in the list 1s, 10s, 1m, 10m, 1h, 4h, 1d (0 through 6).
   * Any other label gives -1, and a null value makes the string switch throw NullPointerException.
   */
  public static int getStringValue(String value)
  {

	  switch(value)
	  {
	  case "1s":
		  return 0; 
	  case "10s":
		  return 1;
	  case "1m":
		  return 2;
	  case "10m":
		  return 3;
	  case "1h":
		  return 4;
	  case "4h":
		  return 5;
	  case "1d":
		  return 6;
	  default:
		  return -1;
	  }

  }
/**
 * Builds a header line and hands it with the digest to asBytes. With digest type 1 the header is
 * "96,<prefixID><group>|<graph>:<prefix><btName>,<ts>,<size>". With type 2 it is "121,<label
 * index>|<prefixID><group>|<graph>|<id>:<prefix><btName>||<ts>,<size>", where id is the counter id
 * when tags are on and btID otherwise.
 */
private static void dump96RecordForEveryBT(NDBTMonitorDataCounters counterObj  , String btName, int btID, NDAutoSensorUsingStackTrace asObj)
  {
	if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "NDBTMonitor |dump96RecordForEveryBT", "", "Dumping 96 record started ...");
	// A counter without a digest is skipped with an error log, so no record is sent for it.
	if(null == counterObj.getTdigest())	
	{
		if (btMonitorErrorLevel > 0) NDListener.logBCIError(Server.TestRunIDValue, "NDBTMonitor", "dump96RecordForEveryBT", "Object found null or size was 0");
        return;
	}
    try
    {
      // The timestamp is the current time in milliseconds minus Server.cavEpochDiffTime.
      long timestamp = (System.currentTimeMillis() - Server.cavEpochDiffTime);
      StringBuilder sb = new StringBuilder();
      
      if(NDTDigestPercentileBean.getDigestType() == 1)
      {
      sb.append("96,");
      }
      if(NDTDigestPercentileBean.getDigestType() == 2)
      {
    	  sb.append("121,");
    	  sb.append(getStringValue(NDTDigestPercentileBean.actualDurationValueForBT));
    	  sb.append("|");
      }
      sb.append(vectorPrefixID);
      sb.append(groupGraphIdBTPercentile);
      
      if(NDTDigestPercentileBean.getDigestType() == 2)
      {
    	  sb.append('|');
    	  if(NDTransactionTagsManager.enableTagsSupport){
    		  sb.append(counterObj.getId());
    	  }else {
    		  sb.append(btID);
    	  }
      }
      sb.append(':');
      sb.append(vectorPrefix);
      sb.append(btName);
      if(NDTDigestPercentileBean.getDigestType() == 1)
      {
    	  sb.append(',');
       }
      if(NDTDigestPercentileBean.getDigestType() == 2)
      {
    	  sb.append('|');
    	  // Empty unit field between the two separators.
    	  sb.append(""); // unit, left empty
    	  sb.append('|');
      }
      sb.append(timestamp);
      sb.append(',');
      sb.append(counterObj.getTdigest().byteSize());
      sb.append('\n');
      if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "NDBTMonitor |dump96RecordForEveryBT ", "Dumping 96 record tdigest..."+counterObj.getTdigest().size()+"byte size"+counterObj.getTdigest().byteSize());

      if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "NDBTMonitor |dump96RecordForEveryBT ", "Dumping 96 record tdigest..."+counterObj.getTdigest().toString());
      
      try {
    	  ByteBuffer bb = null;
    	  // asBytes allocates the buffer itself, because a null buffer is passed. A newline byte
    	  // is added after the serialized data, and the buffer is flipped; it is sent only if it
    	  // is backed by an array.
    	  bb = counterObj.getTdigest().asBytes(bb,sb);
    	  bb.put((byte)"\n".toCharArray()[0]);
    	 
    	  if(bb.hasArray()) {
    		  bb.flip();
    		  byte[] finalBytes = bb.array();
    		  asObj.dumpAndSendDataToNDC(finalBytes,finalBytes.length, true);
    	  }

    	  if (btMonitorTraceLevel > 1) NDListener.logBCITrace(Server.TestRunIDValue, "", "",
    	        "NDBTMonitor |dump96RecordForEveryBT ,Percentile for " + btName + " , 80 %ile : " + counterObj.getTdigest().quantile(.8)
    	            + " ,85 %ile : " + counterObj.getTdigest().quantile(.85) + " ,90 %ile : " + counterObj.getTdigest().quantile(.9) + " ,95 %ile : " + counterObj.getTdigest().quantile(.95)
    	            + " ,99 %ile : " + counterObj.getTdigest().quantile(.99) + " ,Sample Count : " + counterObj.getTdigest().size());
      }catch(Exception e){
    	  if (btMonitorErrorLevel > 0) NDListener.logBCIError(Server.TestRunIDValue, "", "NDBTMonitor |dump96RecordForEveryBT ", "Exception while generating and duming 96 record -", e);
      }
    }
    catch (Exception e)
    {
      if (btMonitorErrorLevel > 0) NDListener.logBCIError(Server.TestRunIDValue, "", "NDBTMonitor |dump96RecordForEveryBT ", "Exception while - dump96RecordForEveryBT .", e);
    }
   
  }
  /**
   * Appends one space-separated 74 line: avg TPS, min TPS, max TPS, total; then response average,
   * min, max and count; then a 0.0 field and errors per second. Normal, slow, very slow and error
   * groups follow, each as average, min, max and count, then the slow percentage and CPU average,
   * min, max and count. Optional wait, sync and queue groups close the line.
   */
  private static void dump74RecordForEveryBT(StringBuilder sb, NDBTMonitorDataCounters counterObj, int btID, String btName)
  {
    if (btMonitorTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 74 record started ...");
    
    try
    {
      double reqPerSecond = 0;
      double avgCpuTime = 0;
      double avgWaitTime = 0;
      double avgSyncTime = 0;
      double avgRespTime = 0;
      double avgQueueTime = 0;
      double errorsPerSecond = 0;
      double normalAvgRespTime = 0;
      double slowAvgRespTime = 0;
      double verySlowAvgRespTime = 0;
      double errorsAvgRespTime = 0;
      double slowAndVerySlowPct = 0;
      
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
      double avgTps = 0;
      
      // Average TPS divides the total count by the interval, while the other averages divide by
      // getCount(). For example, a total of 120 over a 60 s interval gives 2.0.
      if (counterObj.getTotalCount() > 0)
    	  avgTps = (double)counterObj.getTotalCount() / monitorIntervalInSecs;
      
      sb.append("74,");
      sb.append(vectorPrefixID);
      
      // With tags on, the vector id is the counter's own id; otherwise it is the BT id passed in,
      // which is 0 for the overall record.
      if(NDTransactionTagsManager.enableTagsSupport){
    	  sb.append(counterObj.getId());
      }else {
    	  sb.append(btID);
      }
      
      sb.append(':');
      sb.append(vectorPrefix);
      sb.append(btName);
      sb.append('|');
      
      // With tags on there is always an extra field: the tag sequence JSON until the counter is
      // marked as dumped, and empty after that.
      if(NDTransactionTagsManager.enableTagsSupport)
      {
    	  if(! counterObj.isTagSequenceDumped())
    	  {
    		   sb.append(counterObj.getTagSequenceJson());
    	  }
    	  sb.append('|');
      }

      // All averages stay 0.0 when their count is 0, so no division by zero occurs. For example,
      // 20 requests with a total duration of 1000 give an average of 50.0, and 3 slow plus 1 very
      // slow give (4*100)/20 = 20.0 percent.
      if (noOfReq > 0)
      {
        reqPerSecond = (double)noOfReq/monitorIntervalInSecs;
        avgRespTime = (double)duration/noOfReq;
        avgCpuTime = (double)cpuTime/noOfReq;
        avgWaitTime = (double)cumWaitTime/noOfReq;
        avgSyncTime = (double)cumSyncTime/noOfReq;
        avgQueueTime = (double)cumQueueTime/noOfReq;
        slowAndVerySlowPct = (double)((noOfSlowReq + noOfVerySlowReq) * 100) / noOfReq;
      }

      if (noOfError > 0)
      {
        errorsPerSecond = (double)noOfError / monitorIntervalInSecs;
        errorsAvgRespTime = (double)errorDuration / noOfError;
      }

      if (noOfSlowReq > 0)
      {
        slowAvgRespTime = (double)slowDuration/noOfSlowReq;
      }
      
      if (noOfNormalReq > 0)
      {
        normalAvgRespTime = (double)normalDuration/noOfNormalReq;
      }

      if (noOfVerySlowReq > 0)
      {
        verySlowAvgRespTime = (double)verySlowDuration/noOfVerySlowReq;
      }
      
      sb.append(avgTps);
      sb.append(' ');

      sb.append(minTps);
      sb.append(' ');

      sb.append(counterObj.getMaxTpsForBt());
      sb.append(' ');

      sb.append(counterObj.getTotalCount());
      sb.append(' ');

      sb.append(avgRespTime);
      sb.append(' ');

      sb.append(checkAndGetIntMinValue(counterObj.getMinDuration()));
      sb.append(' ');
      
      sb.append(counterObj.getMaxDuration());
      sb.append(' ');

      sb.append(counterObj.getCount());
      sb.append(' ');

      // A fixed 0.0 field sits between the request count and errors per second.
      sb.append('0');
      sb.append('.');
      sb.append('0');
      sb.append(' ');

      sb.append(errorsPerSecond);
      sb.append(' ');

      sb.append(normalAvgRespTime);
      sb.append(' ');

      sb.append(checkAndGetIntMinValue(counterObj.getMinNormalDuration()));
      sb.append(' ');

      sb.append(counterObj.getMaxNormalDuration());
      sb.append(' ');

      sb.append(counterObj.getNormalCount());
      sb.append(' ');

      sb.append(slowAvgRespTime);
      sb.append(' ');

      sb.append(checkAndGetIntMinValue(counterObj.getMinSlowDuration()));
      sb.append(' ');

      sb.append(counterObj.getMaxSlowDuration());
      sb.append(' ');

      sb.append(counterObj.getSlowCount());
      sb.append(' ');

      sb.append(verySlowAvgRespTime);
      sb.append(' ');

      sb.append(checkAndGetIntMinValue(counterObj.getMinVerySlowDuration()));
      sb.append(' ');

      sb.append(counterObj.getMaxVerySlowDuration());
      sb.append(' ');

      sb.append(counterObj.getVerySlowCount());
      sb.append(' ');

      sb.append(errorsAvgRespTime);
      sb.append(' ');

      sb.append(checkAndGetIntMinValue(counterObj.getMinErrorDuration()));
      sb.append(' ');

      sb.append(counterObj.getMaxErrorDuration());
      sb.append(' ');

      sb.append(counterObj.getErrorCount());
      sb.append(' ');

      sb.append(slowAndVerySlowPct);
      sb.append(' ');

      // CPU times are stored in nanoseconds and written in milliseconds; for example, an average
      // of 2,500,000 ns is written as 2.5. An unset minimum is divided as well, becoming
      // Double.MAX_VALUE / 1e6 rather than the bare sentinel.
      sb.append(avgCpuTime/1000000); // nanoseconds to milliseconds
      sb.append(' ');

      sb.append(checkAndGetLongMinValue(counterObj.getMinCpuTime())/1000000); // nanoseconds to milliseconds
      sb.append(' ');

      sb.append(counterObj.getMaxCpuTime()/1000000.0); // nanoseconds to milliseconds
      sb.append(' ');

      sb.append(counterObj.getCount());

      // wait, sync and queue times only when enabled
      if (NDSys.getEnableWaitSyncQueueTime() == 1)
      {
        sb.append(' ');
        sb.append(avgWaitTime);
        sb.append(' ');
      
        sb.append(checkAndGetLongMinValue(counterObj.getMinWaitTime()));
        sb.append(' ');

        sb.append((double)counterObj.getMaxWaitTime());
        sb.append(' ');
        
        sb.append(counterObj.getCount());
        sb.append(' ');

        sb.append(avgSyncTime);
        sb.append(' ');
      
        sb.append(checkAndGetLongMinValue(counterObj.getMinSyncTime()));
        sb.append(' ');

        sb.append((double)counterObj.getMaxSyncTime());
        sb.append(' ');
        
        sb.append(counterObj.getCount());
        sb.append(' ');

        sb.append(avgQueueTime);
        sb.append(' ');
      
        sb.append(checkAndGetLongMinValue(counterObj.getMinQueueTime()));
        sb.append(' ');

        sb.append((double)counterObj.getMaxQueueTime());
        sb.append(' ');
        
        sb.append(counterObj.getCount());
      }
      sb.append('\n');
      if (btMonitorTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 74 record started ...Where length of current record is : " + sb.length());
      if (btMonitorTraceLevel > 4) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping 74 record started ...Where till now current record : " + sb.toString()); 
    }
    catch (Exception e)
    {
      if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while dump74RecordForEveryBT vectors.", e);
    }
  }
  
  /**
   * Long.MAX_VALUE marks a minimum that never received a sample and is written as
   * Double.MAX_VALUE; any other value is widened, so 42 becomes 42.0.
   */
  public static double checkAndGetLongMinValue(long minDuration)
  {
    if (Long.MAX_VALUE == minDuration)
      return Double.MAX_VALUE; // unset minimum
    else
      return minDuration;
  }
  
  /**
   * Same as the long version, for int minimums: Integer.MAX_VALUE means no sample.
   */
  public static double checkAndGetIntMinValue(int minDuration)
  {
    if (Integer.MAX_VALUE == minDuration)
      return Double.MAX_VALUE; // unset minimum
    else
      return minDuration;
  }
  
  /**
   * Grows aggBTDataArr until index id fits, adding 1 + 2*oldLength each step. For example, with
   * length 50 and id 250, the steps are 101, 202 and 303, giving length 303. Existing slots are
   * copied, new slots are null, and nothing is registered at id.
   */
  private static void checkAndIncrementAggrBTDataArray(int id)
  {
    if (btMonitorTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndIncrementAggrBTDataArray started with targeted size : " + id);
    int oldLength = aggBTDataArr.length;
    try
    {
      if (id >= oldLength)
      {
        int newLength = 0;
        
        while (newLength <= id)
        {
          newLength += 1 + oldLength *2;
        }
        
        NDBTMonitorAggData tmpArray[] = new NDBTMonitorAggData[newLength];
        
        for (int i = 0; i < oldLength; i++)
          tmpArray[i] = aggBTDataArr[i];
        
        aggBTDataArr = tmpArray;
      }
    }
    catch (Exception e)
    {
      if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to increase the size of array due to exception. targeted size :  " + id, e);
    }

    if (btMonitorTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndIncrementAggrBTDataArray completed with taregted size : " + id);

  }
  
  /**
   * Resets agg. and per thread data objects.
   */
  public static void resetAllDataObjAtStartOfTest()
  {
    if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetAllDataObjAtStartOfTest method started ...");
    
    try
    {
      resetAllDataCounters();

      if (btMonitorTraceLevel > 0) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetAllDataObjAtStartOfTest method completed .");
    }
    catch (Exception e)
    {
      if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Could not complete resetting of data counters, as exception occured.", e);
    }
  }
  /**
   * Adds aggregate data for the threshold object into aggBTDataArr, growing the array if needed.
   * @param btThreshold
   * @param id
   */
  public static void checkAndIncrementAggrBTDataArray(NDBTConfigModel.BTThreashold btThreshold, int id)
  {
    if (btMonitorTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndIncrementAggrBTDataArray started for btName : " + btThreshold + " btID : " + id);
    int oldLength = aggBTDataArr.length;

    try
    {
      if (id >= oldLength)
      {
        try
        {
          int newLength = 0;
          
          while (newLength <= id)
          {
            newLength += 1 + oldLength *2;
          }
          
          NDBTMonitorAggData tmpArray[] = new NDBTMonitorAggData[newLength];
          
          for (int i = 0; i < oldLength; i++)
            tmpArray[i] = aggBTDataArr[i];
          
          aggBTDataArr = tmpArray;
        }
        catch (Exception e)
        {
          if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to increase the size of array due to exception. btName : " + btThreshold + " btID " + id, e);
        }
      }


      NDBTMonitorAggData aggData = new NDBTMonitorAggData(btThreshold);
      aggBTDataArr[id] = aggData;
    }
    catch (Exception e)
    {
      if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to increase the size of array due to exception. btName : " + btThreshold + " btID " + id, e);
    }

    if (btMonitorTraceLevel > 3) NDListener.logBCITrace(Server.TestRunIDValue, "", "", "checkAndIncrementAggrBTDataArray completed for btName : " + btThreshold + " btID : " + id);
  }

  /**
   * resetAllDataOnDemand Method: Flags a reset event for the Agg. data connection and then resets all aggregate data.
   * @return Boolean -return True if no exception occurred else returns false .
   */

  public static boolean resetAllDataOnDemand()
  {
    // The flag is raised before the aggregates are dropped, so the next report sends the reset
    // record. Returns true unless resetAggData throws.
    try
    {
      sendReSetEventOnAggDataConn = true;
      resetAggData();
      return true;
    }
    catch (Exception e)
    {
      if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to resetAllDataOnDemand.", e);
    }
    return false;
  }
  /**
   * Drops all aggregate data and tag sequence state
   */
  private static void resetAggData()
  {
	// The array is rebuilt at the configured size, which also undoes any growth. Every BT
	// aggregate is dropped, and a BT is reported again only after checkAndIncrementAggrBTDataArray
	// registers it anew.
	aggBTDataArr = new NDBTMonitorAggData[aggDataArraySize];
	// The tag maps are replaced rather than cleared, so code still holding the old maps keeps
	// their old content. Tag sequence numbering restarts at 3, and per-BT numbering restarts at 0.
	aggBTTagSequenceDataMap = new HashMap<Integer,NDBTMonitorAggData>();
	NDTransactionTagsManager.tagSequnceToId = new HashMap<>();
	NDTransactionTagsManager.perBtTagSequenceId = new HashMap<>();
	NDTransactionTagsManager.tagSequenceCount.set(3);
	NDTransactionTagsManager.perBtTagSequenceCount.set(0);
	
	// Per-thread counters are dropped last, so tagged counters that refer to the discarded
	// sequence ids do not survive the reset.
	resetBtmArrayTagData();
  }
  
  /**
   * Clears every per thread data counter
   */
  
  private static void  resetBtmArrayTagData()
  {
	  // Empties every slot of every thread's counter array while holding that array's lock. The
	  // models stay in threadBasedModelMap; only their counters are dropped.
	  Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();
      while (iter.hasNext())
      {
        Map.Entry<Long, NDMonitorDataModel> keyValue = iter.next();
        NDMonitorDataModel currThreadBTModel = keyValue.getValue();
        
        if (null == currThreadBTModel)
          continue;

        synchronized (currThreadBTModel.btmDataArray)
        {
        NDBTMonitorDataCounters[] btmDataArray = currThreadBTModel.btmDataArray;
        
        for(int i =0; i<btmDataArray.length; i++)
        {
        	NDBTMonitorDataCounters currBTData = null;
        	try 
        	{
        		currBTData = btmDataArray[i];
        		
        	   	if(currBTData != null) 
        	   	{
        	   		btmDataArray[i] = null;
        	   	}
        	}
        	catch (Exception e)
	        {
              if (btMonitorErrorLevel > 1) NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to null btmDataArray data at "+ i +"th index where tagSequenceId > 0", e);
	        }
        }
        }
      }
  }
  
  /**
   * Reset all types of datacounters and tagsequence data
   */
  
  private static void resetAllDataCounters()
  {
    // For each thread, reinitializes the counters at indexes 0 up to the number of BT ids handed
    // out, each under its own lock, along with the aggregate at the same index. An aggregate is
    // reset only if some thread has a counter in that slot. An index past a thread's array ends
    // that thread's loop through the break below.
    Iterator<Map.Entry<Long, NDMonitorDataModel>> iter = threadBasedModelMap.entrySet().iterator();
    
    while (iter.hasNext())
    {
      Map.Entry<Long, NDMonitorDataModel> keyValue = iter.next();
      NDMonitorDataModel currThreadBTModel = keyValue.getValue();
      
      if (null == currThreadBTModel)
        continue;
      
      int totalNumberOfBts = NDBTManager.uniqueBTMID.get();
      
      for (int i = 0; i < totalNumberOfBts; i++)
      {
        NDBTMonitorDataCounters currBTData = null;
        
        try
        {
          currBTData = currThreadBTModel.btmDataArray[i];
          
          if(null != currBTData){
        	  synchronized (currBTData)
              {
        		  currBTData.initOnStartInstrumentation();
              }
        	  NDBTMonitorAggData aggData = aggBTDataArr[i];
        	  if(null != aggData)
        	  {
        		  aggData.getAggDataObject().initOnStartInstrumentation();
        	  }
          }
        }
        catch (Exception e)
        {
          break;
        }
      }
    }
    // The tag sequence map is cleared in place here, unlike resetAggData, which replaces it.
    NDTransactionTagsManager.tagSequnceToId.clear();
  }

/**
 * An id of -2 returns null, and any other negative id falls back to slot 1. For example, -1 reads
 * aggBTDataArr[1]. An empty slot or an id beyond the array throws, and the method then returns
 * null.
 */
public static NDBTConfigModel.BTThreashold getThresoldObjFromAggDataArray(int id) {
	try{
		if(id == -2)
			return null;
		else if(id < 0)
			id = 1;
		
		return aggBTDataArr[id].getBtThresoldObj();
	}catch(Exception e)
	{
		return null;
	}
}
}

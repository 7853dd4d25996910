/*
 * Collects per-transaction monitoring counters in a growable array of NDBTMonitorDataCounters.
 * Each slot is indexed by an id from NDTransactionTagsManager, or by the raw btID for child CPU
 * time. The two updatePropertiesOfBT entry points resolve inline tags and read the current
 * context's resolved tag set. They then route to a BT-level or a tag-sequence-level updater, which
 * grows the array if needed, creates the slot's counters object on first use and updates it while
 * holding that object's monitor. The three public fields are shared state written by every update
 * path.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.commons.tags.NDTag;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.NDTransactionManager;
import com.dorrerio.ndutils.Server;
import com.dorrerio.ndutils.tag.NDTransactionTagsManager;
import com.dorrerio.ndutils.tag.ResolvedTransactionTags;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * This class contains data and function to calculate data for each transaction, tag, tag sequence.
 */
public class NDMonitorDataModel 
{
  
  /**
   * Multiplier applied to the old length on each growth step in handleSizeBTArr.
   */
  private static final int INCREAMENT_TIME = 2;
  /**
   * Initial capacity of btmDataArray and starting value of currentSizeOfBTArray.
   */
  private static final int DEFAULT_SIZE_OF_DATA_OBJ = 50;
  /**
   * Set to btmDataArray.length after every growth check in the update methods, so it tracks the
   * array's capacity.
   */
  public int currentSizeOfBTArray = DEFAULT_SIZE_OF_DATA_OBJ;
  /**
   * Wall-clock milliseconds of the latest update call, set by both updatePropertiesOfBT variants
   * and updateChildFPCpuTimeOfBT.
   */
  public long lastUpdateTimeStamp = 0;
  /**
   * Slots are addressed by uniqueBtId or perBtTagSequenceId; a null slot means that id has not
   * been updated yet.
   */
  public NDBTMonitorDataCounters[] btmDataArray = new NDBTMonitorDataCounters[DEFAULT_SIZE_OF_DATA_OBJ];
  
  /**
   * Function to update properties of BT
   * @param btID
   * @param duration
   * @param category
   */
  public void updatePropertiesOfBT(int btID, int duration, byte category, long fpCPUTimeInMS, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime)
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating properties started for thread ID :" + Thread.currentThread().getId() );
    
    // The -1 defaults mean no tag sequence; perBtTagSequenceId stays -1 when no tags resolve,
    // which selects the plain BT counters below.
    String tagSequnceJson = "";
    String createdTagSequence = "";
    int perBtTagSequenceId = -1;
    int tagSequenceId = -1;
    int uniqueBtId = -1;
    try
    {
      // Tags configured on the current transaction's BT object; the null check below allows this
      // list to be absent.
      ArrayList<NDTag> listOfTags = NDTransactionManager.getContext().getBTObj().getListOfTags();
     // Inline tags are resolved only when the global list or the BT list has entries, so that
     // getResolvedTrxTags below sees the resolved values.
     if(((NDTransactionTagsManager.globalTag != null && NDTransactionTagsManager.globalTag.size() > 0) ||
          (listOfTags != null && listOfTags.size() > 0)))
      {
        NDSys.resolveInlineTags(NDTransactionTagsManager.globalTag);
        NDSys.resolveInlineTags(listOfTags);
      }
 
      // Stamped before the counters change, so it moves forward even if a later step throws.
      lastUpdateTimeStamp = System.currentTimeMillis();
      TreeSet<ResolvedTransactionTags> resolvedTrxTags = NDTransactionManager.getContext().getResolvedTrxTags();
      // With no resolved tags only the BT-level id is fetched, passing -1 as the tag sequence id.
      if(resolvedTrxTags.size() == 0)
      {
        uniqueBtId = NDTransactionTagsManager.getPerBtTagSequenceId(btID, -1);
      }
      else
      {
        // The sequence string keys the global tag sequence id; the JSON form of the same set is
        // stored on new counters for reporting.
        createdTagSequence = NDTransactionTagsManager.createTagSequenceFromResolvedTags(resolvedTrxTags);
        tagSequnceJson = NDTransactionTagsManager.jsonOfTagSequence(resolvedTrxTags);
        tagSequenceId = NDTransactionTagsManager.getTagSequenceId(createdTagSequence);
        // Pairs this BT with the tag sequence to get its own slot; uniqueBtId on the next line is
        // used here only in the trace.
        perBtTagSequenceId = NDTransactionTagsManager.getPerBtTagSequenceId(btID, tagSequenceId);
        uniqueBtId = NDTransactionTagsManager.getPerBtTagSequenceId(btID, -1);
        if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "inside updatePropertiesOfBT() NDMonitorDataModel : createdTagSequence : "+createdTagSequence+" : tagSequnceJson : "+tagSequnceJson+" : tagSequenceId : "+ tagSequenceId + " : perBtTagSequenceId : " + perBtTagSequenceId + " : uniqueBtId : "+uniqueBtId);
      }
      // A -1 per-BT id, from an empty tag set or from getPerBtTagSequenceId itself, sends the
      // update to the BT slot, keeping any tagSequenceId found.
      if(perBtTagSequenceId == -1)
      {
        updateBTCounters(btID, tagSequenceId, uniqueBtId, duration, category, fpCPUTimeInMS, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
      }
      else
      {
        updateTagSequenceCounters(btID, tagSequenceId, perBtTagSequenceId, createdTagSequence, tagSequnceJson, duration, category, fpCPUTimeInMS, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
      }
      if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating properties started for thread ID :" + Thread.currentThread().getId() + " completed.");
    }
    catch(Exception e)
    {
      // Every failure is swallowed, so the sample is dropped and only logged when the error level
      // is above 1.
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to updatePropertiesOfBT.", e);
    }
  }

  /**
   * Function to update properties of BT
   * @param btID
   * @param category
   */
  public void updatePropertiesOfBTForOtelAgent(int btID, double sum, byte category, long count, double min, double max, List<Double> boundaries, List<Long> counts)
  {
    // Follows the same tag resolution and routing as updatePropertiesOfBT, but passes a
    // pre-aggregated sum, count, min, max and histogram buckets.
    if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating properties started for thread ID :" + Thread.currentThread().getId() );
    
    String tagSequnceJson = "";
    String createdTagSequence = "";
    int perBtTagSequenceId = -1;
    int tagSequenceId = -1;
    int uniqueBtId = -1;
    try
    {
      ArrayList<NDTag> listOfTags = NDTransactionManager.getContext().getBTObj().getListOfTags();
     if(((NDTransactionTagsManager.globalTag != null && NDTransactionTagsManager.globalTag.size() > 0) ||
          (listOfTags != null && listOfTags.size() > 0)))
      {
        NDSys.resolveInlineTags(NDTransactionTagsManager.globalTag);
        NDSys.resolveInlineTags(listOfTags);
      }
 
      lastUpdateTimeStamp = System.currentTimeMillis();
      TreeSet<ResolvedTransactionTags> resolvedTrxTags = NDTransactionManager.getContext().getResolvedTrxTags();
      if(resolvedTrxTags.size() == 0)
      {
        uniqueBtId = NDTransactionTagsManager.getPerBtTagSequenceId(btID, -1);
      }
      else
      {
        createdTagSequence = NDTransactionTagsManager.createTagSequenceFromResolvedTags(resolvedTrxTags);
        tagSequnceJson = NDTransactionTagsManager.jsonOfTagSequence(resolvedTrxTags);
        tagSequenceId = NDTransactionTagsManager.getTagSequenceId(createdTagSequence);
        perBtTagSequenceId = NDTransactionTagsManager.getPerBtTagSequenceId(btID, tagSequenceId);
        uniqueBtId = NDTransactionTagsManager.getPerBtTagSequenceId(btID, -1);
        if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "inside updatePropertiesOfBT() NDMonitorDataModel : createdTagSequence : "+createdTagSequence+" : tagSequnceJson : "+tagSequnceJson+" : tagSequenceId : "+ tagSequenceId + " : perBtTagSequenceId : " + perBtTagSequenceId + " : uniqueBtId : "+uniqueBtId);
      }
      // Same routing rule as updatePropertiesOfBT: -1 selects the BT slot, otherwise the
      // tag-sequence slot.
      if(perBtTagSequenceId == -1)
      {
        updateBTCountersForOtelAgent(btID, tagSequenceId, uniqueBtId, sum, category, count, min, max, boundaries, counts);
      }
      else
      {
        updateTagSequenceCountersForOtelAgent(btID, tagSequenceId, perBtTagSequenceId, createdTagSequence, tagSequnceJson, sum, category, count, min, max, boundaries, counts);
      }
      if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating properties started for thread ID :" + Thread.currentThread().getId() + " completed.");
    }
    catch(Exception e)
    {
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to updatePropertiesOfBT.", e);
    }
  }


  /**
   * Function to update BT Counters
   * @param btId
   * @param tagSequenceId 
   * @param duration
   * @param category
   */
  public void updateBTCounters(int btId, int tagSequenceId, int uniqueBtId, int duration, byte category, long fpCPUTimeInMS, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime)
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorDataModel | updateBTCounters "+" INSIDE updateBTCounters() method : btId : " + btId + " Thread Name " + Thread.currentThread().getName() + " Thread ID " + Thread.currentThread().getId() + " : tagSequenceId : " + tagSequenceId + " : uniqueBtId : "+uniqueBtId);
    
    // Growth is needed once the id reaches the length; for example id 50 with the default length
    // 50 grows the array.
    if(btmDataArray.length <= uniqueBtId)
      handleSizeBTArr(uniqueBtId);
    
    currentSizeOfBTArray = btmDataArray.length;
    
    // A negative id throws here; the exception reaches the caller's catch block in
    // updatePropertiesOfBT.
    NDBTMonitorDataCounters dataObj = btmDataArray[uniqueBtId];
    // Identity fields are set only when the slot is first created, so later calls never rename an
    // existing entry.
    if(null == dataObj)
    {
      dataObj = new NDBTMonitorDataCounters();
      dataObj.setId(uniqueBtId);
      dataObj.setBtID(btId);
      dataObj.setTagSequenceId(tagSequenceId);
      // The BT name comes from the transaction context of the calling thread at the moment the
      // slot is created.
      String btName = NDTransactionManager.getContext().getBTObj().getBtName();
      dataObj.setBtName(btName);
    }
    
    // Both counter updates happen under the counters object's monitor, so they are applied
    // together for each sample.
    synchronized(dataObj)
    {
      dataObj.updateBTDataCounters(duration, category, fpCPUTimeInMS, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
      // Each call counts as one transaction toward the per-second rate over the configured monitor
      // interval.
      dataObj.updateTpsPerSecond(NDSettings.ndMonitorIntervalInSecs, 1);
      //update array
      btmDataArray[uniqueBtId] = dataObj;
    }
  }

  /**
   * Works like updateBTCounters, but the slot is perBtTagSequenceId and a new entry also records
   * the tag sequence name and its JSON.
   */
  public void updateTagSequenceCounters(int btId, int tagSequenceId, int perBtTagSequenceId, String tagSequence, String tagSequenceJson, int duration, byte category, long fpCPUTimeInMS, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime)
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorDataModel | updateTagSequenceCounters "+" : INSIDE updateTagSequenceCounters() METHOD : btID : " + btId + " : tagSequenceId : "+ tagSequenceId + " : perBtTagSequenceId : " + perBtTagSequenceId + "tagSequence" + tagSequence + "tagSequenceJson" + tagSequenceJson);
    
    // Same growth rule as updateBTCounters, applied to the per-BT tag sequence id.
    if(btmDataArray.length <= perBtTagSequenceId)
      handleSizeBTArr(perBtTagSequenceId);
    
    currentSizeOfBTArray = btmDataArray.length;
    
    NDBTMonitorDataCounters dataObj = btmDataArray[perBtTagSequenceId];
    if(null == dataObj)
    {
      // A first-seen tag sequence slot gets its name, JSON, BT id and both sequence ids once.
      dataObj = new NDBTMonitorDataCounters();
      dataObj.setTagSequenceName(tagSequence);
      dataObj.setTagSequenceJson(tagSequenceJson);
      dataObj.setBtID(btId);
      dataObj.setId(perBtTagSequenceId);
      dataObj.setTagSequenceId(tagSequenceId);
      String btName = NDTransactionManager.getContext().getBTObj().getBtName();
      dataObj.setBtName(btName);
    }
    synchronized(dataObj)
    {
      dataObj.updateBTDataCounters(duration, category, fpCPUTimeInMS, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
      // Adds one transaction to the rate, as in the BT path.
      dataObj.updateTpsPerSecond(NDSettings.ndMonitorIntervalInSecs, 1);
      //update array
      btmDataArray[perBtTagSequenceId] = dataObj;
    }
    
  }
  
  /**
   * Function to update BT Counters
   * @param btId
   * @param tagSequenceId 
   * @param category
   */
  public void updateBTCountersForOtelAgent(int btId, int tagSequenceId, int uniqueBtId, double sum, byte category, long count, double min, double max, List<Double> boundaries, List<Long> counts)
  {
    // Otel counterpart of updateBTCounters; the slot choice and lazy creation are the same, only
    // the counter update differs.
    if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorDataModel | updateBTCounters "+" INSIDE updateBTCounters() method : btId : " + btId + " Thread Name " + Thread.currentThread().getName() + " Thread ID " + Thread.currentThread().getId() + " : tagSequenceId : " + tagSequenceId + " : uniqueBtId : "+uniqueBtId);
    
    if(btmDataArray.length <= uniqueBtId)
      handleSizeBTArr(uniqueBtId);
    
    currentSizeOfBTArray = btmDataArray.length;
    
    NDBTMonitorDataCounters dataObj = btmDataArray[uniqueBtId];
    if(null == dataObj)
    {
      dataObj = new NDBTMonitorDataCounters();
      dataObj.setId(uniqueBtId);
      dataObj.setBtID(btId);
      dataObj.setTagSequenceId(tagSequenceId);
      String btName = NDTransactionManager.getContext().getBTObj().getBtName();
      dataObj.setBtName(btName);
    }
    
    synchronized(dataObj)
    {
      // Merges an already aggregated batch: sum, count, min, max and bucket counts for the given
      // boundaries.
      dataObj.updateBTDataCountersForOtelAgent(sum, category, count, min, max, boundaries, counts);
      // Uses count instead of 1 because one call stands for count transactions.
      dataObj.updateTpsPerSecond(NDSettings.ndMonitorIntervalInSecs, count);
      //update array
      btmDataArray[uniqueBtId] = dataObj;
    }
  }

  /**
   * Otel counterpart of updateTagSequenceCounters, writing to the perBtTagSequenceId slot with the
   * same first-use labelling.
   */
  public void updateTagSequenceCountersForOtelAgent(int btId, int tagSequenceId, int perBtTagSequenceId, String tagSequence, String tagSequenceJson, double sum, byte category, long count, double min, double max, List<Double> boundaries, List<Long> counts)
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDMonitorDataModel | updateTagSequenceCounters "+" : INSIDE updateTagSequenceCounters() METHOD : btID : " + btId + " : tagSequenceId : "+ tagSequenceId + " : perBtTagSequenceId : " + perBtTagSequenceId + "tagSequence" + tagSequence + "tagSequenceJson" + tagSequenceJson);
    
    if(btmDataArray.length <= perBtTagSequenceId)
      handleSizeBTArr(perBtTagSequenceId);
    
    currentSizeOfBTArray = btmDataArray.length;
    
    NDBTMonitorDataCounters dataObj = btmDataArray[perBtTagSequenceId];
    if(null == dataObj)
    {
      dataObj = new NDBTMonitorDataCounters();
      dataObj.setTagSequenceName(tagSequence);
      dataObj.setTagSequenceJson(tagSequenceJson);
      dataObj.setBtID(btId);
      dataObj.setId(perBtTagSequenceId);
      dataObj.setTagSequenceId(tagSequenceId);
      String btName = NDTransactionManager.getContext().getBTObj().getBtName();
      dataObj.setBtName(btName);
    }
    synchronized(dataObj)
    {
      // Merges the aggregated batch into the tag sequence's counters.
      dataObj.updateBTDataCountersForOtelAgent(sum, category, count, min, max, boundaries, counts);
      // Rate grows by the batch count, matching updateBTCountersForOtelAgent.
      dataObj.updateTpsPerSecond(NDSettings.ndMonitorIntervalInSecs, count);
      //update array
      btmDataArray[perBtTagSequenceId] = dataObj;
    }
    
  }
  

  // Grows the counters array until the given id fits, keeping the existing entries
  private void handleSizeBTArr(int id)
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSizeBTArr Started ...BTID " + id );
    
    try
    {
      int oldLength = btmDataArray.length;
    
      int newLength = 0;
      
      // Each pass adds one plus twice the old length; from length 50, id 50 gives 101, and id 250
      // gives 101, 202, then 303.
      for(;newLength <= id;)
        newLength = newLength + 1 + oldLength * INCREAMENT_TIME;
      
      NDBTMonitorDataCounters[] tmpArray = new NDBTMonitorDataCounters[newLength];
      
      // Existing entries keep their indexes, so ids already handed out still point to their
      // counters.
      for(int i = 0; i < oldLength; i++)
      {
        tmpArray[i] = btmDataArray[i];
      }
      
      // The field is swapped only after the copy, so if anything above throws, the old array stays
      // in place.
      btmDataArray = tmpArray;
      if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSizeBTArr completed ...BTID " + id );
    }
    catch(Exception e)
    {
      // On failure the array keeps its old size and the caller's next index into it throws, which
      // the public callers catch.
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to handleSizeBTArr per thread ...", e );
    }
  }

  /**
   * Indexes the array directly by btID rather than by a tag-derived id, and only adds child CPU,
   * wait, sync and queue times to that slot.
   */
  public void updateChildFPCpuTimeOfBT(int btID, int duration, byte category, long fpCPUTime, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime)
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating properties started for thread ID :" + Thread.currentThread().getId() );
    
    try
    {
      // Stamped even though no transaction count changes here.
      lastUpdateTimeStamp = System.currentTimeMillis();
      if(btmDataArray.length <= btID)
        handleSizeBTArr(btID);
      
      currentSizeOfBTArray = btmDataArray.length;
      
      NDBTMonitorDataCounters dataObj = btmDataArray[btID];
      if(dataObj == null)
      {
        // A slot created here has no id, BT id or name set; those are filled only when
        // updateBTCounters creates the slot first.
        dataObj = new NDBTMonitorDataCounters();
      }
      
      synchronized(dataObj)
      {
        // Child times are accumulated under the counters object's monitor, like the other update
        // paths.
        dataObj.updateChildCPUTime(fpCPUTime, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
        btmDataArray[btID] = dataObj;
      }
      
      if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating properties started for thread ID :" + Thread.currentThread().getId() + " completed.");
    }
    catch(Exception e)
    {
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to updatePropertiesOfBT.", e);
    }
  }
}

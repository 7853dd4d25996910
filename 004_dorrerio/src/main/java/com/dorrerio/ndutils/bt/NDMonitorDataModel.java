/*
 * Accumulates per-transaction timing counters in one growable array, one slot per id.
 * updatePropertiesOfBT resolves the current transaction's tags, asks the tag manager for ids and
 * sends each sample either to a plain BT slot or to a slot for the BT and its tag sequence;
 * updateChildFPCpuTimeOfBT adds child CPU and wait times straight into the slot indexed by the BT
 * id. Slots are created lazily from the current transaction context, and the array grows through
 * handleSizeBTArr whenever an id falls past its end.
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
import java.util.TreeSet;

public class NDMonitorDataModel 
{
  private static final int INCREAMENT_TIME   = 2;

  /**
   * Initial slot count; ids 0 to 49 fit before the first growth.
   */
  private static final int DEFAULT_SIZE_OF_DATA_OBJ = 50;
  /**
   * Mirrors btmDataArray.length, refreshed after each update that may have grown the array.
   */
  public int currentSizeOfBTArray                   = DEFAULT_SIZE_OF_DATA_OBJ;
  /**
   * Time in milliseconds of the latest update call, set even when the rest of that update fails.
   */
  public long  lastUpdateTimeStamp                  = 0;
  public NDBTMonitorDataCounters btmDataArray[]     = new NDBTMonitorDataCounters[DEFAULT_SIZE_OF_DATA_OBJ];

  /**
   * Entry point for a finished sample of the current transaction; any exception is caught and
   * logged only at error level above 1, so a failed sample is dropped.
   */
  public void updatePropertiesOfBT(int btID, int duration, byte category, long fpCPUTimeInMS, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime) 
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","Updating properties started for thread ID :" + Thread.currentThread().getId());

    int perBtTagSequenceId = -1;
    int tagSequenceId = -1;
    int uniqueBtId = -1;
    String tagSequnceJson = "";
    String createdTagSequence = "";

    try{
      //Resolve tags
      ArrayList<NDTag> listOfTags = NDTransactionManager.getContext().getBTObj().getListOfTags();
      // Evaluates as (global tags non-empty) or (BT tags non-empty); inline values are resolved
      // only when either list has entries.
      if(NDTransactionTagsManager.globalTag != null && NDTransactionTagsManager.globalTag.size() > 0 || (listOfTags != null && listOfTags.size() > 0))
      {
        //Check if tag is has some value with expression
        NDSys.resolveInlineTags(NDTransactionTagsManager.globalTag);
        NDSys.resolveInlineTags(listOfTags);
      }
      
      lastUpdateTimeStamp = System.currentTimeMillis();

      //Get resolved tags from NDTransactionContext
      TreeSet<ResolvedTransactionTags> resolvedTrxTags = NDTransactionManager.getContext().getResolvedTrxTags();

      // With no resolved tags perBtTagSequenceId stays -1, which routes the sample to the BT-level
      // slot chosen by uniqueBtId.
      if(resolvedTrxTags.size() == 0) 
      { 
        //Set tagsequenceID, perBtTagSequenceId to -1 for case when no tags are present for this bt so that we do not have to create key in transactionTagsAndID map
        uniqueBtId = NDTransactionTagsManager.getPerBtTagSequenceId(btID, -1);
      } 
      else 
      {
        createdTagSequence = NDTransactionTagsManager.createTagSequenceFromResolvedTags(resolvedTrxTags);
        tagSequnceJson   = NDTransactionTagsManager.jsonOfTagSequence(resolvedTrxTags);
        tagSequenceId   = NDTransactionTagsManager.getTagSequenceId(createdTagSequence);
        perBtTagSequenceId   = NDTransactionTagsManager.getPerBtTagSequenceId(btID, tagSequenceId);
        // uniqueBtId is looked up on this path too, so that if the per-sequence id comes back as
        // -1 the sample falls back to the BT-level slot.
        uniqueBtId = NDTransactionTagsManager.getPerBtTagSequenceId(btID, -1);
        if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
          NDListener.logBCITrace(Server.TestRunIDValue,"","","inside updatePropertiesOfBT() NDMonitorDataModel : createdTagSequence : " + createdTagSequence + " : tagSequnceJson : " + tagSequnceJson + " : tagSequenceId : " + tagSequenceId + " : perBtTagSequenceId : " + perBtTagSequenceId + " : uniqueBtId : " + uniqueBtId);
      }
      
      if(perBtTagSequenceId == -1) 
      {
        //If no tags are present then update BT level counters
        updateBTCounters(btID, tagSequenceId, uniqueBtId, duration, category, fpCPUTimeInMS, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
      } 
      else 
      {
        //If tags are present then update tag sequence counters
        updateTagSequenceCounters(btID, tagSequenceId, perBtTagSequenceId, createdTagSequence, tagSequnceJson, duration, category, fpCPUTimeInMS, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
      }

      if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","Updating properties started for thread ID :" + Thread.currentThread().getId() + " completed.");
    }
    catch(Exception e) 
    {
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue,"","","Unable to updatePropertiesOfBT.", e);
    }
  }

  /**
   * Adds one sample to the slot at uniqueBtId; a negative id throws an index exception, which
   * updatePropertiesOfBT catches and logs.
   */
  public void updateBTCounters(int btId, int tagSequenceId, int uniqueBtId, int duration, byte category, long fpCPUTimeInMS, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime) 
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDMonitorDataModel | updateBTCounters  INSIDE updateBTCounters() method : btId : " + btId + " Thread Name " + Thread.currentThread().getName() + " Thread ID "+ Thread.currentThread().getId() + " : tagSequenceId : " + tagSequenceId + " : uniqueBtId : " + uniqueBtId);
    if(btmDataArray.length <= uniqueBtId)
      handleSizeBTArr(uniqueBtId);

    currentSizeOfBTArray = btmDataArray.length;
    NDBTMonitorDataCounters dataObj = btmDataArray[uniqueBtId];
    // A new counter takes its BT name from the transaction current on this thread, so this must
    // run inside that transaction.
    if(null == dataObj)
    {
      dataObj = new NDBTMonitorDataCounters();
      dataObj.setId(uniqueBtId);
      dataObj.setBtID(btId);
      dataObj.setTagSequenceId(tagSequenceId);
      String btName = NDTransactionManager.getContext().getBTObj().getBtName();
      dataObj.setBtName(btName);
    }
    // The lock is the counter object, so concurrent samples for one slot update it one at a time;
    // the write-back also stores a newly created counter.
    synchronized(dataObj)
    {
      dataObj.updateBTDataCounters(duration, category, fpCPUTimeInMS, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
      dataObj.updateTpsPerSecond(NDSettings.ndMonitorIntervalInSecs);
      
      btmDataArray[uniqueBtId] = dataObj;
    }
  }

  /**
   * Same flow as updateBTCounters but keyed by perBtTagSequenceId, and a new slot also records the
   * tag sequence text and its JSON form.
   */
  public void updateTagSequenceCounters(int btId, int tagSequenceId, int perBtTagSequenceId, String tagSequence, String tagSequenceJson, int duration, byte category, long fpCPUTimeInMS, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime) 
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 1)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","NDMonitorDataModel | updateTagSequenceCounters  : INSIDE updateTagSequenceCounters() METHOD : btID : " + btId + " : tagSequenceId : " + tagSequenceId + " : perBtTagSequenceId : " + perBtTagSequenceId + "tagSequence" + tagSequence + "tagSequenceJson" + tagSequenceJson);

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
      dataObj.setId(perBtTagSequenceId); //set id with perBtTagSequenceId    
      dataObj.setTagSequenceId(tagSequenceId);
      String btName = NDTransactionManager.getContext().getBTObj().getBtName();
      dataObj.setBtName(btName);

    }
    synchronized(dataObj)
    {
      dataObj.updateBTDataCounters(duration, category, fpCPUTimeInMS, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
      dataObj.updateTpsPerSecond(NDSettings.ndMonitorIntervalInSecs);
      btmDataArray[perBtTagSequenceId] = dataObj;
    }
  }

  /**
   * Grows by repeated steps of 2 * oldLength + 1 until the new length exceeds id, then copies the
   * old slots across. Example: length 50 and id 50 give 101; id 150 gives 101, then 202. On
   * failure the array is left as it was, and the caller's index access then throws.
   */
  private void handleSizeBTArr(int id) 
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","handleSizeBTArr Started ..."+"BTID "+id); 
    try
    {
      int oldLength = btmDataArray.length;
      int newLength = 0;
      while(newLength <= id)  //grow newLength by oldLength * 2 + 1 until it is greater than 'id'
      {
        newLength += 1 + oldLength * 2;
      }
      NDBTMonitorDataCounters[] tmpArray = new NDBTMonitorDataCounters[newLength];
      for(int i = 0; i < oldLength; i++)
        tmpArray[i] = btmDataArray[i];
      btmDataArray = tmpArray;
      if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","handleSizeBTArr completed ..."+"BTID "+id); 
     }
    catch(Exception e)
    {
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue,"","","Unable to handleSizeBTArr per thread ...", e);
    }
  }

  /**
   * Adds only child CPU, wait, sync and queue times, indexed by btID directly rather than by a
   * tag-derived id; duration and category are not used. A slot created here has no id, BT id or
   * name set, and tags are not resolved.
   */
  public void updateChildFPCpuTimeOfBT(int btID, int duration, byte category, long fpCPUTime, long fpCumWaitTime, long fpCumSyncTime, long fpCumQueueTime) 
  {
    if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue,"","","Updating properties started for thread ID :" + Thread.currentThread().getId());
    try{
      lastUpdateTimeStamp = System.currentTimeMillis();
      if(btmDataArray.length <= btID)
        handleSizeBTArr(btID);
      
      currentSizeOfBTArray = btmDataArray.length;
      NDBTMonitorDataCounters dataObj = btmDataArray[btID];
      if(null == dataObj)
        dataObj = new NDBTMonitorDataCounters();

      synchronized(dataObj)
      {
        dataObj.updateChildCPUTime(fpCPUTime, fpCumWaitTime, fpCumSyncTime, fpCumQueueTime);
        btmDataArray[btID] = dataObj;
      }
      if(NDBTMonitor.getBtMonitorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue,"","","Updating properties started for thread ID :" + Thread.currentThread().getId() + " completed.");
    }
    catch(Exception e) 
    {
      if(NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue,"","","Unable to updatePropertiesOfBT.", e);
    }

  }
}

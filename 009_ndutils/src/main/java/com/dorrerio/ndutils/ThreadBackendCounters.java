package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

/**
 * This class keeps and updates the thread level callout counters of a backend instance for each operation subtype,
 * appends them to the flowpath sequence blob and resets them afterwards.
 */
class ThreadBackendCounters
{
  /**
   * Set back to true after each flush, so the next flowpath starts as its first time.
   */
  boolean isFirstTime = true;
  /**
   * Stays -1 only if the constructor is bypassed, because the constructor always sets it.
   */
  int backendID = -1;

  CalloutCounters[] calloutCounterArrayObj = null;

  /**
   * All slots start null and are created lazily by updateCounterAtIndex. The size must exceed
   * every subtype index used: 5 for coherence and at least 1 for cloudant.
   */
  ThreadBackendCounters(int bID, int sizeOfCounterObj)
  {
    this.calloutCounterArrayObj = new CalloutCounters[sizeOfCounterObj];
    backendID = bID;
  }


  /**
   * Writes one 'C' record per coherence subtype that had calls and resets that subtype's counters.
   * It then reports the summed figures to backend monitoring. The report goes out even when no
   * subtype had calls.
   */
  public void fetchAndUpdateSeqBlobWithCohCalloutCounts()
  {
    try
    {
      int totalCounts = 0;
      int totalDur = 0;
      int errorCounts = 0;
      // Starting at the int extremes lets the first real value replace them. With no calls at all,
      // these extremes are what gets reported.
      double min = Integer.MAX_VALUE;
      double max = Integer.MIN_VALUE;

      CalloutCounters counterObj = null;

      StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();

      // coherence has 5 operation subtypes
      for (int i = 0; i < 5; i++)
      {
        try
        {
          // An index past the array length throws here. The inner catch logs it and moves on to
          // the next subtype.
          counterObj = calloutCounterArrayObj[i];
          if (null == counterObj)
          {
            if(NDSys.bciTraceLevel> 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCalloutCounts", "Current thread : " 
                  + Thread.currentThread().getId() + " did not execute any calls for this subType of " +
            		"coherence call, where subTypeID = " + i);
            continue;
          }

          // With backendID 7 and subtype 2, the record starts "C7:2:..." after the type field.
          // That field is always 3 here, so the prefix is "C7:3:2:", followed by the counter
          // values.
          if (counterObj.totalCounts > 0)
          {
            //now append this counters data in the sequence blob. 
            //Sequence will be "C[backendID]:[backendType]:[codepoint]:[total]:[min]:[max]:[totalDur]:[err][_|:<stackdepth>|]"
            //the data containing [:<stackdepth>|] is added when only method exits are dumped in the flowpath
            sb.append('C').append(backendID).append(':').append(3).
            append(':').append(i).append(':').append(counterObj.totalCounts).
            append(':').append(counterObj.minDur).append(':').append(counterObj.maxDur).
            append(':').append(counterObj.totalDur).append(':').append(counterObj.errorCounts);
            
            // When only method exits are dumped, the record ends with the call stack depth plus
            // one and a '|'. Otherwise it ends with '_'.
            if(NDSys.isDumpOnlyMethodExitInFP)              
              sb.append(':').append(NDTransactionManager.getContext().getCallStackDepth() + 1).append('|');
            else
              sb.append('_');
            
            // The blob check runs after every appended record, not once after the loop.
            NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
            
            totalCounts += counterObj.totalCounts;
            errorCounts += counterObj.errorCounts;
            totalDur += counterObj.totalDur;

            if (counterObj.minDur < min)
              min = counterObj.minDur;
            if (counterObj.maxDur > max)
              max = counterObj.maxDur;

            // Reset happens only after the record and the totals have used the values, so nothing
            // carries into the next flowpath.
            counterObj.resetCounts();
          }
          else
          {
            if(NDSys.bciTraceLevel> 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCalloutCounts", "Current thread : " 
                + Thread.currentThread().getId() + " has 0 number of calls for this subType of " +
                  "coherence call, where subTypeID = " + i);
            // here we might need to store the case when a subcall is executed count 0 for a particular flowpath. Currently it is ignored.
            continue;
          }
        }
        catch(Exception e)
        {
          if(NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCalloutCounts", "Exception while getting counters of subType - ID : " + i, e);
        }
      }      
      //Now let the backend manager know that we have encountered an data 
      //for the end of flow path. so that this can be used in backend monitoring. 
      //Update the backend monitoring data for end of current flow path.
      if(NDSys.bciTraceLevel> 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCalloutCounts", 
            "Updating Backend Monitoring data for current flowpath " +  NDSys.getTrxId() + " with Coherence type.");
      // totalDur is an int in this method. Subtypes whose counters threw are left out of every
      // total.
      NDBackendMonitor.updateBackendMonitoringDataForCompleteFlowpath("Coherence", totalDur, totalCounts, min, max, true);
  
      isFirstTime = true; //Setting is First time as true for next flow path.
    }

    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCalloutCounts", "Exception while appending coherence callout counters ", e);
    }
  }
  
  /**
   * Same flow as the coherence method, but with only subtype 0, type 6 in the record, a double
   * duration total, and the report sent as "NoSQLDB_Cloudant".
   */
  public void fetchAndUpdateSeqBlobWithCloudantCalloutCounts()
  {
    try
    {
      int totalCounts = 0;
      double totalDur = 0;
      int errorCounts = 0;
      double min = Integer.MAX_VALUE;
      double max = Integer.MIN_VALUE;

      CalloutCounters counterObj = null;

      StringBuilder sb = NDTransactionManager.getContext().getLocalBlob();

      for (int i = 0; i < 1; i++)
      {
        try
        {
          counterObj = calloutCounterArrayObj[i];
          if (null == counterObj)
          {
            if(NDSys.bciTraceLevel> 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCloudantCalloutCounts", "Current thread : " 
                  + Thread.currentThread().getId() + " did not execute any calls for this subType of " +
                  "coherence call, where subTypeID = " + i);
            continue;
          }

          if (counterObj.totalCounts > 0)
          {
            //now append this counters data in the sequence blob. 
            //Sequence will be "C[backendID]:[backendType]:[codepoint]:[total]:[min]:[max]:[totalDur]:[err][_|:<stackdepth>|]"
            //the data containing [:<stackdepth>|] is added when only method exits are dumped in the flowpath
            sb.append('C').append(backendID).append(':').append(6).
                append(':').append(i).append(':').append(counterObj.totalCounts).
                append(':').append(counterObj.minDur).append(':').append(counterObj.maxDur).
                append(':').append(counterObj.totalDur).append(':').append(counterObj.errorCounts);
            
            if(NDSys.isDumpOnlyMethodExitInFP)              
              sb.append(':').append(NDTransactionManager.getContext().getCallStackDepth() + 1).append('|');
            else
              sb.append('_');
            
            NDFlowpathGenerator.checkToDumpFPSeqBlob(sb);
            
            totalCounts += counterObj.totalCounts;
            errorCounts += counterObj.errorCounts;
            totalDur += counterObj.totalDur;

            if (counterObj.minDur < min)
              min = counterObj.minDur;
            if (counterObj.maxDur > max)
              max = counterObj.maxDur;

            counterObj.resetCounts();
          }
          else
          {
            if(NDSys.bciTraceLevel> 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCloudantCalloutCounts", "Current thread : " 
                  + Thread.currentThread().getId() + " has 0 number of calls for this subType of " +
                  "coherence call, where subTypeID = " + i);
            // here we might need to store the case when a subcall is executed count 0 for a particular flowpath. Currently it is ignored.
            continue;
          }
        }
        catch(Exception e)
        {
          if(NDSys.getEnableBCIErrorlog() > 1)
            NDListener.logBCIError(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCloudantCalloutCounts", "Exception while getting counters of subType - ID : " + i, e);
        }
      }      
      //Now let the backend manager know that we have encountered an data 
      //for the end of flow path. so that this can be used in backend monitoring. 
      //Update the backend monitoring data for end of current flow path.
      if(NDSys.bciTraceLevel> 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCloudantCalloutCounts", 
            "Updating Backend Monitoring data for current flowpath " +  NDSys.getTrxId() + " with Coherence type.");
      NDBackendMonitor.updateBackendMonitoringDataForCompleteFlowpath("NoSQLDB_Cloudant", totalDur, totalCounts, min, max, true);
  
      isFirstTime = true; //Setting is First time as true for next flow path.
    }

    catch(Exception e)
    {
      if(NDSys.getEnableBCIErrorlog() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "NDThreadBackendCalloutManager", "fetchAndUpdateSeqBlobWithCloudantCalloutCounts", "Exception while appending coherence callout counters ", e);
    }
  }

  
  /**
   * Counts a call without an error flag and leaves the tier callout sequence number untouched. An
   * index at or past the array length throws to the caller.
   */
  public void updateCounterAtIndex(int subTypeIndex, int duration)
  {
     CalloutCounters counterObj = calloutCounterArrayObj[subTypeIndex];
     if(null == counterObj)
     {
       counterObj = new CalloutCounters();
       calloutCounterArrayObj[subTypeIndex] = counterObj;
     }
     
     counterObj.updateCounters(duration);
  }
  
  /**
   * The long index is cast to int. The tier callout sequence number is reset to 0 on every call,
   * before counting.
   */
  public void updateCounterAtIndex(long subTypeIndex, double duration, boolean isErrorCase)
  {
    NDTransactionManager.getContext().setSeqNumberForTierCallOut(0);
    int subTypeIndexx=(int)subTypeIndex;
     CalloutCounters counterObj = calloutCounterArrayObj[subTypeIndexx];
     if(null == counterObj)
     {
       counterObj = new CalloutCounters();
       calloutCounterArrayObj[subTypeIndexx] = counterObj;
     }
     
     counterObj.updateCounters(duration, isErrorCase);
  }

  /**
   * @return the isFirstTime
   */
  public boolean isFirstTime()
  {
    return isFirstTime;
  }

  /**
   * @param isFirstTime the isFirstTime to set
   */
  public void setFirstTime(boolean isFirstTime)
  {
    this.isFirstTime = isFirstTime;
  }

  /**
   * @return the backendID
   */
  public int getBackendID()
  {
    return backendID;
  }

  /**
   * @param backendID the backendID to set
   */
  public void setBackendID(int backendID)
  {
    this.backendID = backendID;
  }

  /**
   * @return the calloutCounterArrayObj
   */
  public CalloutCounters[] getCalloutCounterArrayObj()
  {
    return calloutCounterArrayObj;
  }

  /**
   * @param calloutCounterArrayObj the calloutCounterArrayObj to set
   */
  public void setCalloutCounterArrayObj(CalloutCounters[] calloutCounterArrayObj)
  {
    // Replaces the whole array. Counts held only in the old array are not flushed by this.
    this.calloutCounterArrayObj = calloutCounterArrayObj;
  }
}

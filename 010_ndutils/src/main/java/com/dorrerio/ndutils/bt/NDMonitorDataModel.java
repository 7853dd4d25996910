/*
 * Holds one counters object per transaction id, in an array indexed by that id. Entries are
 * created on first use, and the array is enlarged when an id does not fit. Both update methods
 * follow the same path: stamp the update time, grow the array if needed, fetch or create the
 * entry, then apply the change while holding that entry's lock. Failures are caught and are logged
 * only when the error level is above 1.
 */
package com.dorrerio.ndutils.bt;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.Server;

public class NDMonitorDataModel
{
  //Growth factor used when the BT array has to be enlarged.
  private static final int INCREAMENT_TIME = 2;
  
  private static final int DEFAULT_SIZE_OF_DATA_OBJ = 50;

 
  /**
   * Copied from btmDataArray.length by each update method; handleSizeBTArr does not set it.
   */
  public int currentSizeOfBTArray = DEFAULT_SIZE_OF_DATA_OBJ;
  
  /*
   *This property would store timestamp of last updation of
   *any method.
   */    
  public long lastUpdateTimeStamp = 0;  
  
  public NDBTMonitorDataCounters btmDataArray[] = new NDBTMonitorDataCounters[DEFAULT_SIZE_OF_DATA_OBJ];
  
  /**
   * Records one sample for btID. The timestamp is set before any step that can fail, so it changes
   * even when the update ends in a logged exception. A negative btID fails on the array read and
   * is caught.
   */
  public void updatePropertiesOfBT(int btID, int duration, byte category, long fpCPUTimeInMS)
  {
    if (NDBTMonitor.getBtMonitorTraceLevel()  > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating properties started for thread ID :"+Thread.currentThread().getId());
    
    try 
    {
      lastUpdateTimeStamp = System.currentTimeMillis();
      
      //Grow the array if the BT id does not fit
      if (btmDataArray.length <= btID)
        handleSizeBTArr(btID);
      
      currentSizeOfBTArray = btmDataArray.length;
      
      NDBTMonitorDataCounters dataObj = btmDataArray[btID];
      
      // A newly created entry is stored into the array inside the synchronized block, after its
      // first update.
      if (null == dataObj)
        dataObj = new NDBTMonitorDataCounters();
      
      synchronized(dataObj)
      {
        dataObj.updateBTDataCounters(duration, category, fpCPUTimeInMS);
        btmDataArray[btID] = dataObj;
      }
      
      if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating properties started for thread ID :"+Thread.currentThread().getId() + " completed.");
    } 
    catch (Exception e) 
    {
      if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to updatePropertiesOfBT." , e);
    } 
  }

  /**
   * Finds the new length by repeatedly adding 1 plus twice the old length until the length exceeds
   * id. With length 50 and id 120, steps of 101 give 101 and then 202; with id 60, one step gives
   * 101. Existing entries are copied to the same indexes.
   */
  private void handleSizeBTArr(int id) 
  {
    if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSizeBTArr Started ...BTID "+id);
    
    try
    {
    int oldLength = btmDataArray.length;
    
    int newLength = 0;
    while (newLength <= id) 
    {
      newLength = newLength + (1 + oldLength * INCREAMENT_TIME);
    }
    
    NDBTMonitorDataCounters [] tmpArray = new NDBTMonitorDataCounters[newLength];  //some extra length
    
    for (int i = 0; i < oldLength; i++) 
    {
      tmpArray[i] = btmDataArray[i];
    }
    
    btmDataArray = tmpArray;
    
    if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleSizeBTArr completed ...BTID "+id);
    } 
    catch (Exception e) 
    {
      if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to handleSizeBTArr per thread ...", e);
    }
  }
  
 
  /**
   * Follows the same path as updatePropertiesOfBT, but only adds fpCPUTime to the entry's CPU
   * total; duration and category are not used.
   */
  public void updateChildFPCpuTimeOfBT(int btID, int duration, byte category, long fpCPUTime)
  {
    if (NDBTMonitor.getBtMonitorTraceLevel()  > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating properties started for thread ID :"+Thread.currentThread().getId());
    
    try 
    {
      lastUpdateTimeStamp = System.currentTimeMillis();
      
      //Grow the array if the BT id does not fit
      if (btmDataArray.length <= btID)
        handleSizeBTArr(btID);
      
      currentSizeOfBTArray = btmDataArray.length;
      
      NDBTMonitorDataCounters dataObj = btmDataArray[btID];
      
      if (null == dataObj)
        dataObj = new NDBTMonitorDataCounters();
      
      synchronized(dataObj)
      {
        dataObj.updateChildCPUTime(fpCPUTime);
        btmDataArray[btID] = dataObj;
      }
      
      if (NDBTMonitor.getBtMonitorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating properties started for thread ID :"+Thread.currentThread().getId() + " completed.");
    } 
    catch (Exception e) 
    {
      if (NDBTMonitor.getBtMonitorErrorLevel() > 1)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "Unable to updatePropertiesOfBT." , e);
    } 
  }
  

}

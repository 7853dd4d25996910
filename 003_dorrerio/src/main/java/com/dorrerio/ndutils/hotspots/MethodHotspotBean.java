/*
 * Detects threads that stay in the same code by comparing successive stack samples of one thread
 * and writes a report record when such a run (a hotspot) starts or ends. The constructor records
 * the thread's identity and first sample. Each later sample goes through compareMethodHotspot,
 * which lines it up against the queued earlier samples from the outer end of the stack, removes
 * queued samples that no longer match, records matched index ranges and enqueues the result. When
 * the queue becomes full while not flagged, enqueElement marks a new hotspot and dumpHotspotData
 * emits it; a later sample that breaks the pattern dumps again as "not new" and clears the flag.
 * The queue, the hotspot flag, hotSpotStartTime and ndASObj's settings and byte buffer are shared
 * by these steps.
 */
package com.dorrerio.ndutils.hotspots;

import com.dorrerio.ndutils.NDAutoSensorUsingStackTrace;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.util.Iterator;

/**
 * One instance follows one thread; its thread fields are filled only in the constructor, so the
 * reported state and priority are those seen at creation, not at dump time.
 */
public class MethodHotspotBean  
{
  public long ThreadID;
  public String ThreadName;

  public Thread.State ThreadState;
  public int ThreadPriority;
  /**
   * Timestamp of the oldest queued sample when the hotspot was detected, reset to 0 whenever the
   * hotspot ends; report times are written as offsets from it.
   */
  public long hotSpotStartTime;
  /**
   * Read only when the summary-report flowpath mode is 1; it is set through setFlowPathInstanceID.
   */
  public String flowPathInstanceID = null;
  public boolean isCompared = true;
  /**
   * Holds the recent samples of this thread; its isFull() and hotspot flag decide when a hotspot
   * starts.
   */
  public HotspotQueue mHotspotQueue = null;
  
  /**
   * Static, so a single value is shared by every instance.
   */
  private static boolean compareFullStackTrace = false;
  NDAutoSensorUsingStackTrace ndASObj = null;
  
  public MethodHotspotBean(Thread threadkeyObj, StackTraceElement stackRecords[], long timeStamp, NDAutoSensorUsingStackTrace ndASObj)
  {
    if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MethodHotspotBean: Constructor called.");

    ThreadID = threadkeyObj.getId();
    ThreadName = threadkeyObj.getName();
    ThreadPriority = threadkeyObj.getPriority();
    ThreadState = threadkeyObj.getState();
    this.ndASObj = ndASObj;
    
    // The queue is built from the threshold match count, which ties how many retained samples are
    // needed before enqueElement flags a hotspot.
    mHotspotQueue = new HotspotQueue(ndASObj.asSettings.getThresholdMatchCount(), ndASObj);

    StackElements stackTrace = new StackElements(stackRecords, ndASObj, timeStamp);
    enqueElement(stackTrace, timeStamp);
  }

  private void enqueElement(StackElements stackTrace, long timeStamp)
  {
    if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MethodHotspotBean: enqueElement called.");

    // Enqueues first and then tests fullness, so the sample that fills the queue is the one that
    // triggers detection.
    mHotspotQueue.enque(stackTrace);
    // A full queue that is not yet marked as hotspot becomes a new hotspot
    if(mHotspotQueue.isFull() == true && mHotspotQueue.isHotspot() == false)
    { 
      if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MethodHotspotBean: Hotspot detected.");
 
      // The start time comes from the sample at the head of the queue, not the newest one, so the
      // duration covers the whole retained run.
      this.hotSpotStartTime = ((StackElements)mHotspotQueue.peek()).timeStamp;
     
      mHotspotQueue.setHotspot(true);
      Iterator<IQueueElement> itr = mHotspotQueue.iterator();
      dumpHotspotData(itr, timeStamp, true);
    }
  }

  /**
   * Resets the sample's matched top index to its own alignment offset and then raises it to the
   * largest top index of the ranges already stored in slots 0 to counter-1.
   */
  private void setNewMinimumMatchingTopIndexInQueue(StackElements currentStackSample, int counter) {
    if(ndASObj.asSettings.getAutoSensorTraceLevel() > 3)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MethodHotspotBean: setNewMinimumMatchingTopIndexInQueue called.");
    
    currentStackSample.setMinMatchQueueTopIdx(currentStackSample.getStackMatchTopIdx());
    MatchingRange matchRange[] = currentStackSample.getMatchingRange();
    for (int i=0; i<counter; i++) {
        MatchingRange range = matchRange[i];
        if (range != null && currentStackSample.getMinMatchQueueTopIdx() < range.getTopIdx()) {
            currentStackSample.setMinMatchQueueTopIdx(range.getTopIdx());
        }
    }
  }
  
  /**
   * Aligns the new sample with each queued sample in turn, comparing frames from the outer end of
   * the compare window toward the top; counter is the queue position being compared and the slot
   * in the sample's matchingRange array. Any exception is logged and swallowed, and in that case
   * the sample is not enqueued.
   */
  public void compareMethodHotspot(StackTraceElement stackTraces[], long timeStamp)
  {
    try
    {
      if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MethodHotspotBean: compareMethodHotspot called.");
 
      int counter = 0;
      StackElements olderStack = null;
      int prevBottomIdx = 0;
      int prevTopIdx = 0;
      int filterDepth = ndASObj.asSettings.getThreadFilteringStackDepth();
      int comparingDepth = ndASObj.asSettings.getThreadStackCompareDepth();
      int currentStackSize = stackTraces.length;
      StackElements currentStackSample = new StackElements(stackTraces, ndASObj, timeStamp);

      // With nothing to compare against, the hotspot state is cleared and the sample simply starts
      // a new run.
      if (mHotspotQueue.isEmpty())
      {
        if(ndASObj.asSettings.getAutoSensorTraceLevel() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MethodHotspotBean: compareMethodHotspot Hotspot queue is empty.");
        hotSpotStartTime = 0;
        mHotspotQueue.setHotspot(false);
        enqueElement(currentStackSample, timeStamp);
        return;
      }
      // The outermost filterDepth frames are never compared. Example: 12 frames and filterDepth 3
      // give 8, so indices 9 to 11 are skipped.
      int maxBottomIdx = currentStackSize - (filterDepth+1);
      int bottomIdx = maxBottomIdx;
      // Starts from 0 so that the largest matched top index is gathered only from this pass.
      currentStackSample.setMinMatchQueueTopIdx(0);
      Iterator<IQueueElement> itr = mHotspotQueue.iterator();
      StackElements prevStack = null;
      while(true)
      {
        // The first next() needs no hasNext() check because the queue was just found not empty;
        // later rounds are guarded at the loop end.
        prevStack = (StackElements)itr.next();
        // Skip the element that was already compared
        while(olderStack == prevStack)
        {
          // The same object can be queued more than once, because a full match enqueues the
          // earlier sample itself instead of the new one.
          if(itr.hasNext() == true)
          {
            prevStack = (StackElements)itr.next();
            counter++;
          }
          else
          {
            // Only repeats of the last compared sample remain, so the pass ends here with the
            // usual make-room-and-enqueue.
            if(mHotspotQueue.isFull())
              mHotspotQueue.dequeue();
            enqueElement(currentStackSample, timeStamp);
            return;
          }
        } 
        if(ndASObj.asSettings.getAutoSensorTraceLevel() > 3)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MethodHotspotBean: compareMethodHotspot ->>counter - " + counter + ", prevStack - " + prevStack);

        if (prevStack == null) break;

        int prevStackSize = prevStack.getStackTraceElements().length;
        int stackSizeDiff = currentStackSize - prevStackSize;

        if(ndASObj.asSettings.getAutoSensorTraceLevel() > 3)
        {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MethodHotspotBean: compareMethodHotspot ->>currStackSize - " + currentStackSize + ", prevStackSize - " + prevStackSize);
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MethodHotspotBean: compareMethodHotspot ->>stackSizeDiff - " + stackSizeDiff);
        }
        
        // Stacks whose lengths differ by more than the allowed amount are treated as unrelated
        // without comparing frames.
        if (stackSizeDiff > ndASObj.asSettings.getMaxStackSizeDiff() ||
            stackSizeDiff < -ndASObj.asSettings.getMaxStackSizeDiff())
        {
          if(ndASObj.asSettings.getAutoSensorTraceLevel() > 3)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MethodHotspotBean: compareMethodHotspot ->> stack size diff - " + stackSizeDiff + ", maxStackSizeDiffAllowed - " + ndASObj.asSettings.getMaxStackSizeDiff());

          if (mHotspotQueue.isHotspot())
          {
            if (ndASObj.asSettings.getAutoSensorTraceLevel() > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MethodHotspotBean: compareMethodHotspot ->> dumping because maxstacksize diff filter not cleared and queue already in hotspot - " + stackSizeDiff);
            // A pattern-breaking sample while in hotspot reports the current hotspot as ended
            // (isNewHotspot false).
            Iterator<IQueueElement> readOnlyItr = mHotspotQueue.iterator(0); 
            dumpHotspotData(readOnlyItr, timeStamp, false);
          }
          
          // Removes only this queued sample and stops the pass; queue elements not yet visited
          // stay in place.
          itr.remove();
          mHotspotQueue.setHotspot(false);
          hotSpotStartTime = 0; 

          setNewMinimumMatchingTopIndexInQueue(currentStackSample, counter);
          break;
        }
        else
        {
          // Current stack is shorter: its window starts at index 0 and the longer previous stack
          // is offset by the size difference. Example: 10 vs 12 frames, compare depth 5,
          // filterDepth 3: bottomIdx 4, prevBottomIdx 6, so current 4..0 is compared with previous
          // 6..2.
          if (stackSizeDiff < 0)
          {
            currentStackSample.setStackMatchTopIdx(0);
            prevTopIdx = (-stackSizeDiff);
            bottomIdx = comparingDepth-1;
            // A configured compare depth of -1 makes the window start at the full stack size,
            // which the next check then limits to maxBottomIdx.
            if(bottomIdx == -2) bottomIdx = currentStackSize;

            if (bottomIdx > maxBottomIdx) bottomIdx = maxBottomIdx;
            prevBottomIdx = prevTopIdx + bottomIdx;

          }
          else
          {
            // Current stack is equal or longer: its window starts at the size difference. Example:
            // 12 vs 10 frames, compare depth 5, filterDepth 3: prevBottomIdx 4 stays under the
            // limit 6, bottomIdx 6, so current 6..2 is compared with previous 4..0.
            prevTopIdx = 0;
            currentStackSample.setStackMatchTopIdx(stackSizeDiff);
            
            prevBottomIdx = comparingDepth-1;
            // With depth -1 the previous window would start at its full size; the next line limits
            // it to maxBottomIdx - stackSizeDiff so that j stays inside the previous stack.
            if(prevBottomIdx == -2) prevBottomIdx = prevStackSize;
            if (prevBottomIdx > maxBottomIdx - stackSizeDiff) prevBottomIdx = maxBottomIdx - stackSizeDiff;
            bottomIdx = stackSizeDiff + prevBottomIdx;
          }
          currentStackSample.setStackMatchBottomIdx(bottomIdx, maxBottomIdx);
          
          // Compare both stacks from the bottom index upwards
          for (int i=currentStackSample.getStackMatchBottomIdx(), j = prevBottomIdx; i>=currentStackSample.getStackMatchTopIdx();i--, j--)
          {
            // i and j move together, so current frame i is always compared with previous frame i -
            // stackSizeDiff.
            if (! currentStackSample.getStackTraceElements()[i].equals(prevStack.getStackTraceElements()[j]))
            {
              // A mismatch at the first compared frame means no frame of the window matched, so
              // this queued sample is dropped.
              if (i == currentStackSample.getStackMatchBottomIdx())
              {
                // Queue is in hotspot state and the new sample does not match, so dump the queue
                if (mHotspotQueue.isHotspot())
                {
                    Iterator<IQueueElement> readOnlyItr = mHotspotQueue.iterator(0); 
                    dumpHotspotData(readOnlyItr, timeStamp, false);
                }

                if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
                  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MethodHotspotBean: compareMethodHotspot ->> bottom index not matched - " + i  + " currValue - " + currentStackSample.getStackTraceElements()[i] + ", prev - " + prevStack.getStackTraceElements()[j]);
                
                // Clearing the flag here also keeps later queue elements in this same pass from
                // dumping the same hotspot again.
                mHotspotQueue.setHotspot(false);
                hotSpotStartTime = 0;
                // Removes the queued sample; the outer loop then continues with the next queued
                // one.
                itr.remove();
                olderStack = prevStack;
              }
              else
              {
                // Partial match: frames from i+1 down to the bottom index matched, and that range
                // is stored in slot counter.
                putMatchingRangeInSample(prevStack, currentStackSample, i + 1, counter, timeStamp);
                olderStack = prevStack;
              }
              break;
            } 
            else if (i == currentStackSample.getStackMatchTopIdx())
            {
              // Every frame of the window matched, so the earlier sample takes over the new
              // sample's ranges and is enqueued in its place.
              putMatchingRangeInSample(prevStack, currentStackSample, i, counter, timeStamp);
              prevStack.completeStackMatchCount = prevStack.completeStackMatchCount + prevStack.completeStackMatchCount;
              prevStack.setMatchingRange(currentStackSample.getMatchingRange());
              currentStackSample = prevStack;
              olderStack = prevStack;
              break;
            }
          }
          olderStack = prevStack;
        }
        counter++;
        if (itr.hasNext() == true) continue;
        else break;
      }
      // Drops the oldest entry when full so the sample to enqueue always fits.
      if (mHotspotQueue.isFull())
        mHotspotQueue.dequeue();
      enqueElement(currentStackSample, timeStamp);
    } catch (Exception ex)
    {
      if(ndASObj.asSettings.getAutoSensorTraceLevel() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "MethodHotspotBean: compareMethodHotspot ->> Exception occured :", ex);
    }
  }

  /**
   * Raises the sample's minMatchQueueTopIdx to the largest top index among slots 0 to counter-1
   * and the new range [i, bottom], then stores that range in slot counter. The result is always
   * true and callers ignore it.
   */
  private boolean putMatchingRangeInSample(StackElements prevStack, StackElements currentStackSample, int i, int counter, long timeStamp)
  {
    try
    {
        for(int k = 0; k != counter; k++)
        {
          MatchingRange matchRanges = currentStackSample.getMatchingRange()[k];
          if(matchRanges != null && currentStackSample.minMatchQueueTopIdx < matchRanges.getTopIdx())
          {
            currentStackSample.minMatchQueueTopIdx = matchRanges.getTopIdx();
          }
        }
    }
    catch(Exception ex)
    {
      if(ndASObj.asSettings.getAutoSensorTraceLevel() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "", "", "MethodHotspotBean: putMatchingRangeInSample ->> Exception occured :", ex);
    }

    MatchingRange matchRange = new MatchingRange();
    matchRange.setBottomIdx(currentStackSample.getStackMatchBottomIdx());
    matchRange.setTopIdx(i);

    if(currentStackSample.minMatchQueueTopIdx < matchRange.getTopIdx())
    {
      currentStackSample.minMatchQueueTopIdx = matchRange.getTopIdx();
    }
    // The array has thresholdMatchCount+1 slots; an index outside it throws here, outside the
    // local try, and is caught by compareMethodHotspot.
    currentStackSample.getMatchingRange()[counter] = matchRange;
    return true;
  }

  /**
   * Builds one comma-separated record for the hotspot: identity and timing fields, the first
   * sample's stack split at its matched top index, then the differing top part of each later
   * sample, then copies it into ndASObj's byte buffer and sends or writes it by dump mode.
   */
  public void dumpHotspotData(Iterator<IQueueElement> itr, long timeStamp, boolean isNewHotspot)
  {
    try
    {
      if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpHotspotData: Method called.");

      StackElements stackElement = null;
      // An empty iterator means there is no sample to describe, so nothing is sent.
      if(itr.hasNext()) {
        stackElement = (StackElements)itr.next(); 
      }  else {
        if(ndASObj.asSettings.getAutoSensorTraceLevel() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "", "", "dumpHotspotData: Iterator doesn't have any next element, hotspot data cannot be dumped");
        return;
      }
     
      int currentStackLength = stackElement.getStackTraceElements().length;

      // Example: start 1000 and timestamp 4000 give 3000; the difference is narrowed to int.
      int hotSpotDuration = (int)(timeStamp - hotSpotStartTime);
      ndASObj.asGraphData.setHotSpotDuration(hotSpotDuration, isNewHotspot);

      StringBuilder reportBuffer = new StringBuilder();
      reportBuffer.append("52,");reportBuffer.append(NDSys.getTierID());
      reportBuffer.append(",");reportBuffer.append(NDSys.getAppServerID());
      reportBuffer.append(",");reportBuffer.append(NDSys.getAppID());
      reportBuffer.append(",");reportBuffer.append(ThreadID);
      reportBuffer.append(",");NDSys.escapeHTMLForAutoSensor(reportBuffer, ThreadName);
      reportBuffer.append(",");
      
      // When Server.changeOriginalTime is set, times are divided by 1000 before being written,
      // here and for the timestamp field below.
      if(Server.changeOriginalTime) 
        reportBuffer.append(hotSpotStartTime/1000); 
      else
        reportBuffer.append(hotSpotStartTime);
   
      reportBuffer.append(",");reportBuffer.append(hotSpotDuration);
      reportBuffer.append(",");
      
      // The flag field is 0 for a hotspot being started and 1 for one being reported as ended.
      if(isNewHotspot == false){ 
        reportBuffer.append("1"); //not a new hotspot
      }
      else
        reportBuffer.append("0");

      reportBuffer.append(",");reportBuffer.append(ThreadState.toString());
      reportBuffer.append(",");reportBuffer.append(ThreadPriority);
      // Depth of the matched part of the first sample; example: 10 frames with matched top index 4
      // give 6.
      reportBuffer.append(",");reportBuffer.append(currentStackLength - stackElement.minMatchQueueTopIdx);
      reportBuffer.append(",");
      reportBuffer.append("0,0,");
      
      // Mode 2 looks up the thread's flowpath ID in NDSys.BCIFlowpathInstanceIDMap at dump time if
      // also enabled; mode 1 uses the ID previously stored on this bean; any other mode writes 0.
      if(2 == ndASObj.asSettings.getEnableFPInSummaryReport())
      {
        if(ndASObj.asSettings.isASEnableFPInSummaryReport()) {
          String s = NDSys.BCIFlowpathInstanceIDMap.get(ThreadID);
          if(null != s){
            reportBuffer.append(s);reportBuffer.append(",");
            if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Pulling FlowpathInstanceID from BCI for hotspot thread. ID: " + ThreadID +
                                          " flowPathInstanceID: " +s + " Where Size of flowpathInstanceIDMap from BCI : " + NDSys.BCIFlowpathInstanceIDMap.size());
          }else{
            if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not able to Pull FlowpathInstanceID from BCI because No flowpath" +
                                          " is available for current thread. ID : " + ThreadID + 
                                          ". Where  Size of flowpathInstanceIDMap from BCI : " + NDSys.BCIFlowpathInstanceIDMap.size());
            reportBuffer.append("0,");
          }
        }else{
          if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not Pulling FlowpathInstanceID from BCI because fpInSummaryReport keyword"+
                                        " is not enabled. Where  Size of flowpathInstanceIDMap from BCI : " + NDSys.BCIFlowpathInstanceIDMap.size());
          reportBuffer.append("0,");
        }
      }else if(1 == ndASObj.asSettings.getEnableFPInSummaryReport()) {
        
          if(null != flowPathInstanceID) {
            if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Appending FlowpathInstanceID Pushed from BCI earlier for this hotspot. " + 
                                          "Thread ID : " + ThreadID + ", flowPathInstanceID :" + flowPathInstanceID);
            reportBuffer.append(flowPathInstanceID);
            reportBuffer.append(",");
          }else {
            reportBuffer.append("0,");
            if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Not Appending FlowpathInstanceID because of pushing"+ 
                                          " not done from BCI earlier for this hotspot. ThreadID :" + ThreadID);
          }
        
      } else {
          reportBuffer.append("0,");
          if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Not Appending FlowpathInstanceID because of enableFPInHotspot is not"+ 
                                        " enabled for this hotspot. ThreadID :" + ThreadID);
      }
      
      if(Server.changeOriginalTime) {
        reportBuffer.append(timeStamp/1000).append(",");
      } else {
        reportBuffer.append(timeStamp).append(",");
      }
      
      reportBuffer.append("0,0,0,0,0,");
      
      // Frames from startIdx to the end are the part that matched the other samples; frames above
      // it vary between samples.
      int startIdx =  stackElement.minMatchQueueTopIdx; 
      //Print first stack, from minMatchStartindex to length 
      for (int i = startIdx; i < currentStackLength; i++)
      {
        reportBuffer.append(stackElement.getStackTraceElements()[i]);
        if (i < currentStackLength-1)
          reportBuffer.append("|");
      }
      // Appends "%20", the sample's offset from hotSpotStartTime and "#", then the first sample's
      // own top frames 0 to startIdx-1.
      if(startIdx > 0) {
        reportBuffer.append("%20"); reportBuffer.append(stackElement.timeStamp - hotSpotStartTime); reportBuffer.append("#");
        //Print common stack 
        for (int i = 0; i < startIdx; i++) 
        {
          reportBuffer.append(stackElement.getStackTraceElements()[i]);
          if (i < startIdx-1)
            reportBuffer.append("|");
        }
      } else if(itr.hasNext() == true) {
        reportBuffer.append("%20"); reportBuffer.append(stackElement.timeStamp - hotSpotStartTime); reportBuffer.append("#");
      }
      int stackDiff = 0;
      int variablePortionLength;
      while (itr.hasNext() == true)
      {
        StackElements element = (StackElements)itr.next();
        if(element == null) break;
        
        //For same element, get the next
        while(element == stackElement && itr.hasNext() == true)
        {
          element = (StackElements)itr.next();
        }
        
        //If same element again then all elements are processed
        if(element == stackElement)
        {
          break; 
        }
        
        stackElement = element;
        
        // The varying part is adjusted by the length difference. Example: first sample 10 frames,
        // startIdx 4, this sample 12 frames gives 6 frames written.
        stackDiff = stackElement.getStackTraceElements().length - currentStackLength;
        variablePortionLength = startIdx + stackDiff;
        reportBuffer.append("&"); reportBuffer.append(stackElement.timeStamp - hotSpotStartTime); reportBuffer.append("#");
        //Print variable portion of the stack trace 
        for (int i = 0; i < variablePortionLength; i++) 
        {
          reportBuffer.append(stackElement.getStackTraceElements()[i]);
          if (i < variablePortionLength-1)
            reportBuffer.append("|");
        }
      }
      reportBuffer.append('\n');
      int len; 
      if(ndASObj.asSettings.getAutoSensorTraceLevel() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendHotSpotRecord: Created hotspot report = " + reportBuffer);
      
      len = reportBuffer.length();
      // Longer records are cut to 262144 characters, dropping the end of the stack text including
      // the newline.
      if(len > 262144)
      {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "sendHotSpotRecord: Report size is exceeded form max size, set to maximum size = 262144");
        len = 262144;
      }
      // Each char is narrowed to its low 8 bits.
      for(int i = 0;i < len; ++i) ndASObj.byteArray[i] = (byte)reportBuffer.charAt(i);

      //Modes 1 and 3 send data to NDC
      if ((ndASObj.asSettings.getThreadReportDumpMode() == 1) || (ndASObj.asSettings.getThreadReportDumpMode() == 3))
        ndASObj.dumpAndSendDataToNDC(ndASObj.byteArray, len, false);
      //Modes 2 and 3 write data to the AS data file
      if(ndASObj.asSettings.getThreadReportDumpMode() == 2 || ndASObj.asSettings.getThreadReportDumpMode() == 3)
      { 
        Server.writeInASDataFile(ndASObj.byteArray, len);
      }
    }catch(Exception e)
    { 
      // Exceptions are logged and not rethrown, so a failed dump does not stop sampling.
      NDListener.logBCIError(Server.TestRunIDValue, "NDAutoSensorUsingStackTrace", "sendHotSpotRecord", "Exception in sendHotSpotRecord method.", e);
    }
  }


  /**
   * One stack sample with its timestamp and the index bookkeeping used while comparing it to
   * queued samples.
   */
  public static class StackElements implements IQueueElement 
  {
    private StackTraceElement stackTraceElements[] = null;
    /**
     * Alignment window in this sample's own frames: the bottom index is where the frame comparison
     * starts and the top index is where it stops.
     */
    private int prevStackMatchBottomIdx = 0;
    private int prevStackMatchTopIdx = 0;
    /**
     * Despite the name, holds the largest matched top index; dumpHotspotData splits the stack at
     * it.
     */
    private int minMatchQueueTopIdx = 0;
    private int completeStackMatchCount = 1;
    private long timeStamp;
    /**
     * One slot per compared queue position, indexed by the counter in compareMethodHotspot.
     */
    private MatchingRange matchingRange[] = null;
    private MatchingRange fullQueueMatchRange = new MatchingRange();
    
    public int getStackMatchTopIdx()
    {
      return prevStackMatchTopIdx;
    }

    public void setStackMatchTopIdx(int prevStackMatchTopIdx)
    {
      this.prevStackMatchTopIdx = prevStackMatchTopIdx;
    }

    public StackElements(StackTraceElement[] stackTraceElements, NDAutoSensorUsingStackTrace ndASObj, long timeStamp)
    {
      if(ndASObj.asSettings.getAutoSensorTraceLevel() > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "MethodHotspotBean: Constructor called.");
      this.stackTraceElements = stackTraceElements;
      this.timeStamp = timeStamp;
      
      // Sized thresholdMatchCount+1 so the counter can index one slot beyond the threshold.
      setMatchingRange(new MatchingRange[ndASObj.asSettings.getThresholdMatchCount() + 1]);
    }

    public StackTraceElement[] getStackTraceElements()
    {
      return stackTraceElements;
    }

    public int getStackMatchBottomIdx()
    {
      return prevStackMatchBottomIdx;
    }

    public void setStackMatchBottomIdx(int prevStackMatchBottomIdx, int minimumStackLength)
    {
      this.prevStackMatchBottomIdx = prevStackMatchBottomIdx;
    }

    @Override
    public Iterator<IQueueElement> iterator()
    {
      return null;
    }

    public MatchingRange[] getMatchingRange()
    {
      return matchingRange;
    }

    public void setMatchingRange(MatchingRange[] matchingRange)
    {
      this.matchingRange = matchingRange;
    }

    public MatchingRange getFullQueueMatchRange()
    {
      return fullQueueMatchRange;
    }

    public void setFullQueueMatchRange(MatchingRange fullQueueMatchRange)
    {
      this.fullQueueMatchRange = fullQueueMatchRange;
    }

    public int getMinMatchQueueTopIdx()
    {
      return minMatchQueueTopIdx;
    }

    public void setMinMatchQueueTopIdx(int minMatchQueueTopIdx)
    {
      this.minMatchQueueTopIdx = minMatchQueueTopIdx;
    }
    
  }
  
  /**
   * An inclusive index pair within a sample, from topIdx to bottomIdx, whose frames matched an
   * earlier sample; topIdx is never above bottomIdx as built by putMatchingRangeInSample.
   */
  public static class MatchingRange
  {
    private int bottomIdx = 0;
    private int topIdx = 0;

    public int getBottomIdx()
    {
      return bottomIdx;
    }

    public void setBottomIdx(int bottomIdx)
    {
      this.bottomIdx = bottomIdx;
    }

    public int getTopIdx()
    {
      return topIdx;
    }

    public void setTopIdx(int topIdx)
    {
      this.topIdx = topIdx;
    }
  }
  
  /**
   * Stores the ID written when the summary-report flowpath mode is 1.
   */
  public void setFlowPathInstanceID(String FPID) {
    flowPathInstanceID = FPID;
  }

  public static boolean isCompareFullStackTrace() {
    return compareFullStackTrace;
  }

  public static void setCompareFullStackTrace(boolean compareFullStackTrace) {
    MethodHotspotBean.compareFullStackTrace = compareFullStackTrace;
  }
}

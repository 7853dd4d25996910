package com.dorrerio.ndutils;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicDiagnostics;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.util.concurrent.ConcurrentHashMap;

public class NDSys
{
  static Thread ddThread = null;
  public static NDDynamicDiagnostics ndDynamicDiagnostics = new NDDynamicDiagnostics();
  public static ConcurrentHashMap<Integer, ThreadCallOutHandler.ThreadCallOutData> asynGlobalMap = new ConcurrentHashMap<>(NDSys.maxAsyncMapSize);

  public static long currentTestRun = 0L;
  public static int bciTraceLevel;

  private static int fpTraceLevel;
  private static long slowVrySlowFPCounts;
  private static long doNotDiscardFPCounts;
  private static long discardedFPCounts;
  private static long completeFPCounts;
  private static long httpConditionFPCounts;
  private static long forcedFPCounts;

  //Whether BT CPU time taken by a child flowpath due to thread callout is to be updated or not.
  public static boolean captureChildFPCPUTime;

  public static boolean startDynamicSession()
  {
    try
    {    
      // A running session is stopped first so at most one dynamic diagnostics thread exists.
      if(ddThread != null)
        stopDynamicSession();

      ndDynamicDiagnostics = new NDDynamicDiagnostics();    
      ddThread = new Thread(ndDynamicDiagnostics, "NDDynamicThread");
      // Daemon so this thread cannot keep the JVM alive.
      ddThread.setDaemon(true);
      ddThread.start();
      if(NDSys.getBCITrace() > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "DD Thread state " + ddThread.isAlive());
      return true;
    }
    catch(Exception e)
    {
      // Cleans up a thread that may have been partly started.
      stopDynamicSession();
      return false;
    }
  }

  public static void stopDynamicSession()
  {
    try
    {
      if(ddThread != null)
      {
        if(ddThread.isAlive())
        {

          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "stopDynamicSession() - Waiting for 1 minute for Dynamic thread to stop");
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "stopDynamicSession() - max Thread restart wait time - " + NDSys.getWaitTimeInSecs());

          // The worker is told to stop and is expected to clear the flag itself; the loop below
          // polls that flag.
          ndDynamicDiagnostics.setToStopThread(true);
          // Waits about one second per unit of getWaitTimeInSecs, plus one extra pass because the
          // post-decrement test runs once more at zero.
          int waitCount = NDSys.getWaitTimeInSecs();
          int stuckCheckPoint = 0;
          do
          {
            if(!ndDynamicDiagnostics.getToStopThread())
              break;
            else
            {
              try
              {
                Thread.sleep(1000);
                // Every 10 seconds the thread's stack is logged to show where it is stuck;
                // stuckCheckPoint counts those tens of seconds.
                if(waitCount % 10 == 0)
                {
                  StackTraceElement[] stackTrace = ddThread.getStackTrace();

                  StringBuilder sb = new StringBuilder();
                  sb.append("Dynamic Thread is not stopped and  stucked for past " + stuckCheckPoint + "0 secs. \n");
                  for(int i=0; i < stackTrace.length; i++)
                    sb.append(stackTrace[i] + "\n");

                  if(bciTraceLevel > 0)
                    NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopDynamicSession", sb.toString());
                  stuckCheckPoint++;
                }
              }
              catch(Exception se)
              {
                if(NDSys.getEnableBCIErrorlog() > 0)
                  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopDynamicSession", "Error in stopDynamicSession", se);
              }
            }

          }while(waitCount-- > 0);
        }
        // Cleared even if the thread never stopped, so the next start creates a new thread without
        // waiting on the old one.
        ddThread = null;
      }
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "stopDynamicSession", "Error in starting Dynamic Session.", e);
    }
  }  

  /**
   * This method decides whether to drop completed transaction or not.
   */
  private static void dumpHeaderAndCompleteSeqBlob()
  {
    try
    {
      // A flowpath begun under an earlier test run is dropped without touching BT counters or
      // writing any record.
      if (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) 
        return;

      if(Server.InstrumentationBusy == false)
        return;

      if(bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpHeaderAndCompleteSeqBlob called. trxID: " + NDTransactionManager.getContext().getTrxId());

      long currTime = System.currentTimeMillis();

      // Flowpath start time is on the shifted epoch, so Server.cavEpochDiffTime is removed from
      // the wall clock first; the long difference is cast to int and can wrap for spans beyond
      // about 24.8 days.
      int fpDuration = (int) (currTime - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
    
      // Category stays 9 when the context has no BT object; that value then reaches the rejection
      // record below.
      byte category = 9;
      // Don't proceed if child fp filter is on and its duration doesn't exceed the threshold
      if( NDSysEx.enableChildFpFilter && NDTransactionManager.getContext().isThreadCallout() && (NDTransactionManager.getContext().getCalloutCount() == 0)) {
        if(bciTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpHeaderAndCompleteSeqBlob called For fp : " + NDTransactionManager.getContext().getTrxId() + " ,CalloutCount : " +  NDTransactionManager.getContext().getCalloutCount());

        if (fpDuration <= NDSysEx.thresholdToDumpChildFp)
           return;
      }

      if(null != NDTransactionManager.getContext().getBTObj())
      {
        category = NDBTManager.findCategoryOfBT(NDTransactionManager.getContext().getBTObj(), fpDuration, NDTransactionManager.getContext().getStatusCode());

        long fpCPUTime = 0, fpWaitTime = 0, fpSyncTime = 0, fpQueueTime = 0;
        fpQueueTime = NDTransactionManager.getContext().getReqQueueTime();
        // A negative queue time is clamped so it cannot lower the BT's queue totals.
        if(fpQueueTime < 0)
          fpQueueTime = 0;

        if (isCpuAtFlowpathLevel()) 
        {
          // CPU Time of the flow path
           fpCPUTime = checkAndGetFPCPUTime(true);
        }

        if (isMethodBreakDownAtFlowpathLevel()) 
        {
          // Wait and sync time of the flow path
           fpWaitTime = checkAndGetFPWaitTime(true);
           fpSyncTime = checkAndGetFPSyncTime(true);
        }         

        int btID = NDTransactionManager.getContext().getBTObj().getBtId();

        // Trace for bt with -ve duration
        if(fpDuration < 0)
        {
          if(NDSys.getBCITrace() > 0)
          {
            // Trace for bt with -ve duration
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Flowpath Duration is less then 0 ms. so making it zero." + 
                " Where Current flowpath : " + NDTransactionManager.getContext().getTrxId() + ", bt id : " + btID + ", flowpathStartTime : " 
                + NDTransactionManager.getContext().getFlowPathTimeStampInMS() + ", currTimeStamp : " + currTime + ", cavEpochDiffTime : " + Server.cavEpochDiffTime + ",  btCatagory : " + category);
          }

          // If fp duration is less than zero, making fp duration as zero and updating bt with bt ID having this fp-
          fpDuration = 0;
        }

        // Only flowpaths that are not status -3, have a type below 3 and are not in tranx state 1
        // add a count and duration to their BT; the rest may add CPU time alone, via the branch
        // below.
        if((NDTransactionManager.getContext().getStatusCode() != -3) && (NDTransactionManager.getContext().getFlowpathType() < 3) && (NDTransactionManager.getContext().getTranxState() != 1))
        {
          NDBTMonitor.updateCounterAndDurationForBT(btID, fpDuration, category, fpCPUTime, fpWaitTime, fpSyncTime, fpQueueTime); // Update counter for BT and increment response TIme for BT
        }
        else if(captureChildFPCPUTime)
        {
          if(fpCPUTime > 0)
          {
            if(fpTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating BT CPU Time taken by child flowpath due to thread callout." + 
                                                            " Where Current flowpath : " + NDTransactionManager.getContext().getTrxId() + 
                                                            " is of thread callout case, where tID : " + Thread.currentThread().getId()  +
                                                            " , taking cpu time : " + fpCPUTime + " ," +
                                                            " so updating only cpu time for it's parent BT, whre bt id : " + btID);

            NDBTMonitor.updateChildFPCPUTimeForBT(btID, fpDuration, category, fpCPUTime, fpWaitTime, fpSyncTime, fpQueueTime);
          }
        }

        if(bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bt Stats:- btID: " + NDTransactionManager.getContext().getBTObj().getBtId() + " fpDuration: " 
                                                               + fpDuration + " category: " + category + " trxId: " + NDTransactionManager.getContext().getTrxId() 
                                                               + " NDTransactionManager.getContext().isLogCompleteFlowPath(): "  
                                                               + NDTransactionManager.getContext().isLogCompleteFlowPath() + " target depth: " + NDTransactionManager.getContext().getTargetDepth());

        //Complete flow path has to be dumped for complete logging, trace point or request trace
        if (NDTransactionManager.getContext().isLogCompleteFlowPath() || NDTransactionManager.getContext().isTracePointFP() || getTraceRequestForFp()) 
        {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , dumping 4 record. Total complete flowpaths : " + ++completeFPCounts);
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);

          return;     
        } 
        else if (category != 10) 
        {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , dumping 4 record. Total slow/verySlow/Error flowpaths : " + ++slowVrySlowFPCounts);         
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);
 
          return;
        } 
        else if (NDTransactionManager.getContext().isLogHttpConditionFlowpath()) 
        {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , dumping 4 record. Total httpCondition normal category flowpaths : " + ++httpConditionFPCounts);
          // Http Condition for the flow path is matched, hence dumping complete sequence blob
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);

          return;
        } 
        else if (checkFpIsAlreadyForced(NDTransactionManager.getContext().getFirstTierFPIDSys()))
        {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , dumping 4 record."+ " FirstFP : " + NDTransactionManager.getContext().getFirstTierFPIDSys() + " . Total Forced flowpaths : " + ++forcedFPCounts);
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);

          return;
        } 
        else if (NDBTMonitor.isNotToDisacrdAnyTransaction())
        {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , dumping 4 record. Total doNotDiscard flowpaths : " + ++doNotDiscardFPCounts);
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);

          return;
        } 
        else if( NDTransactionManager.getContext().getTranxState() == 1 && category == 10 )
        {		      
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , Handling flowpath for Async Case. " );
     
          handleDonotDiscardFPForAsync(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);
          return;
        }
        else
        {
          if(fpTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + NDTransactionManager.getContext().getTrxId() + " , discarding 4 record. Total discarded flowpaths : " + ++discardedFPCounts);
        }
      }

      if(bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flow path is level1 normal flow path. Hence rejecting the flowpath. trxId: " + NDTransactionManager.getContext().getTrxId());
      // Here we should check if sequence blob already dumped
      if (NDTransactionManager.getContext().isFPHeaderDumped()) 
      {
        if(bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since partial sequence blob already dumped, dumping rejection record. trxId: " + NDTransactionManager.getContext().getTrxId());
        NDFlowpathGenerator.dumpL1RejectedFlowpath(category);
      }
    }
    catch (Exception e) 
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpHeaderAndCompleteSeqBlob", "Error in dumpHeaderAndCompleteSeqBlob", e);
    }
  }


  /**
   * Checks whether the flowpath trace request bit is set in the flow path context.
   */
  private static boolean getTraceRequestForFp() 
  {
    try
    {
      // Only bit 2 of the trace-request mask (trace_request_flowpath) is tested; an exception
      // reading it counts as not requested.
      if((NDTransactionManager.getContext().getTraceRequest() & 2) != 2) //checking only for trace_request_flowpath
        return false;
      else
        return true;
    }
    catch(Exception ex)
    {
      return false;
    }
  }



  /**
   * This method decides whether to drop completed transaction or not.
   */
  public static void dumpCompleteSeqBlobForAsync(ThreadCallOutHandler.ThreadCallOutData parentReqBean)
  {
    try
    {
      if(Server.InstrumentationBusy == false)
        return;

      if(bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpCompleteSeqBlobForAsync called. trxID: " + NDTransactionManager.getContext().getTrxId());

      long currTime = System.currentTimeMillis();

      // Duration is measured from the parent flowpath's start time held in parentReqBean, not from
      // the current thread's context.
      int fpDuration = (int) (currTime - Server.cavEpochDiffTime - parentReqBean.getParentFPStartTime());
    
      byte category = 9;

      if (null != parentReqBean.getBtObj()) 
      {
        category = NDBTManager.findCategoryOfBT(parentReqBean.getBtObj(), fpDuration, parentReqBean.getParentStatusCode());

        long fpCPUTime = 0, fpWaitTime = 0, fpSyncTime = 0, fpQueueTime = 0;
        // Unlike the synchronous path, a negative queue time is not clamped here.
        fpQueueTime = NDTransactionManager.getContext().getReqQueueTime();

        int btID = parentReqBean.getBtObj().getBtId();

        // Trace for bt with -ve duration
        if(fpDuration < 0)
        {
          if(NDSys.getBCITrace() > 0)
          {
            // Trace for bt with -ve duration
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Flowpath Duration is less then 0 ms. so making it zero." + 
                " Where Current flowpath : " + NDTransactionManager.getContext().getTrxId() + ", bt id : " + btID + ", flowpathStartTime : " 
                + parentReqBean.getParentFPStartTime() + ", currTimeStamp : " + currTime + ", cavEpochDiffTime : " + Server.cavEpochDiffTime + ",  btCatagory : " + category);
          }

          // If fp duration is less than zero, making fp duration as zero and updating bt with bt ID having this fp-
          fpDuration = 0;
        }
      
        // The parent's BT is always updated here, with no status or flowpath-type filter.
        NDBTMonitor.updateCounterAndDurationForBT(btID, fpDuration, category, fpCPUTime, fpWaitTime, fpSyncTime, fpQueueTime); // Update counter for BT and increment response TIme for BT

       
        // fpCPUTime is still 0 at this point, so this update never runs on this path.
        if(captureChildFPCPUTime)
        {  
          if(fpCPUTime > 0)
          {
            if(fpTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Updating BT CPU Time taken by child flowpath due to thread callout." + 
                                                            " Where Current flowpath : " + NDTransactionManager.getContext().getTrxId() + 
                                                            " is of thread callout case, where tID : " + Thread.currentThread().getId()  +
                                                            " , taking cpu time : " + fpCPUTime + " ," +
                                                            " so updating only cpu time for it's parent BT, whre bt id : " + btID);

            NDBTMonitor.updateChildFPCPUTimeForBT(btID, fpDuration, category, fpCPUTime, fpWaitTime, fpSyncTime, fpQueueTime);
          }
        }   

        if(bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Bt Stats:- btID: " + parentReqBean.getBtObj().getBtId() + " fpDuration: " + fpDuration + " category: " + category + " trxId: " + parentReqBean.getParentFlowpath() + " NDTransactionManager.getContext().isLogCompleteFlowPath(): " + parentReqBean.isCompleteFlowPath() + " target depth: " + parentReqBean.getTargetDepth());

        if (parentReqBean.isCompleteFlowPath()) {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + parentReqBean.getParentFlowpath() + " , dumping 4 record. Total complete flowpaths : " + ++completeFPCounts);
          
          NDFlowpathGenerator.dumpCompleteFlowpathSeqBlockForAsync(category, fpCPUTime,fpDuration, fpWaitTime, fpSyncTime, parentReqBean);
          return;     
        } 
        else if (category != 10) {

          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + parentReqBean.getParentFlowpath() + " , dumping 4 record. Total slow/verySlow/Error flowpaths : " + ++slowVrySlowFPCounts);         

          // The parent header is written first when missing, so the sequence block always follows
          // a header.
          if (!parentReqBean.isParentFPHeaderDumped) {
             NDFlowpathGenerator.dumpFPHeaderAndSeqBlobForAsync(parentReqBean);    
          }
          NDFlowpathGenerator.dumpCompleteFlowpathSeqBlockForAsync(category, fpCPUTime,fpDuration, fpWaitTime, fpSyncTime, parentReqBean);
          return;
        }
        else if (category == 10) {
          if(fpTraceLevel > 1)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + parentReqBean.getParentFlowpath() + " is in normal case." );
          //dump only when the parent header was already dumped
          if(parentReqBean.isParentFPHeaderDumped){
            parentReqBean.setParentStatusCode(-99);
            NDFlowpathGenerator.dumpCompleteFlowpathSeqBlockForAsync(category, fpCPUTime,fpDuration, fpWaitTime, fpSyncTime, parentReqBean);
          } 
        }
        else {
          if(fpTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flowpath : " + parentReqBean.getParentFlowpath() + " , discarding 4 record. Total discarded flowpaths : " + ++discardedFPCounts);
        }
      }

      if(bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current flow path is level1 normal flow path. Hence rejecting the flowpath. trxId: " + NDTransactionManager.getContext().getTrxId());
    }
    catch (Exception e) 
    {
      if(NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpCompleteSeqBlobForAsync", "Error in dumpHeaderAndCompleteSeqBlob", e);
    }
  }//end of function

  /**
   * Writes a kept flowpath: header if missing, bodies and the complete sequence block for
   * synchronous flowpaths, or hands the blob to the async parent entry for thread-callout ones.
   */
  private static void handleDonotDiscardFP(byte category, long fpCPUTime, int fpDuration, long fpWaitTime, long fpSyncTime)
  {
    // Consume a token from the leaky bucket
    if(!NDTransactionManager.getContext().isLogCompleteFlowPath())
      Server.bciLeakyBucket.reduceToken();

    // The header must be written before any sequence block so readers can match them.
    if (!NDTransactionManager.getContext().isFPHeaderDumped()) 
    {
      if(bciTraceLevel > 4)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Flow path header is not dumped yet. Hence dumping. trxId: " + NDTransactionManager.getContext().getTrxId());
 
      NDFlowpathGenerator.dumpFPHeaderRecord();
    }

    if(bciTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : handleDoNotDiscard - " + NDTransactionManager.getContext().getTrxId() + ", sessionID - " + NDTransactionManager.getContext().getNdSid() + ", category - " + category);

    NDTransactionManager.getContext().setBtCategory(category);

    // The synchronous path applies when the flowpath is not in tranx state 1 and its BT is not
    // async, or when status is -3 or the flowpath type is 5.
    if ((NDTransactionManager.getContext().getTranxState() != 1 && !NDTransactionManager.getContext().getBTObj().isTranxAsync())
              || NDTransactionManager.getContext().getStatusCode() == -3 || NDTransactionManager.getContext().getFlowpathType() == 5){   
      ReqResBodyProcessor.dumpRequestBody();
      ReqResBodyProcessor.dumpResponseBody();
      try
      {
        // this check is required so that default counter not get decreamented.
        if((NDTransactionManager.getContext().getTraceRequest() & 2) == 2 && NDTransactionManager.getContext().getTraceRequestFromCavNV() == 0)
        {
          NDTransactionManager.getContext().getBTObj().getThresholds().decrimentRequestResponseCounter();
        }
      }
      catch(Exception ex)
      {
        // do nothing
      }

      NDFlowpathGenerator.dumpCompleteFlowpathSeqBlock(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);
    }
    else {
      //AUT has thread callout send parent record and update in global map by key FP	  
      if ((-1 != NDTransactionManager.getContext().getReqHashCode()) && (null != asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode()))) {
        ThreadCallOutHandler.ThreadCallOutData reqBeanObj = asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode());
        // Parent status and times are stored so the later async completion reports the parent's
        // values and knows its header was written.
        reqBeanObj.setParentStatusCode(NDTransactionManager.getContext().getStatusCode());
        reqBeanObj.setParentCPUTime(fpCPUTime);
        reqBeanObj.setParentSyncTime(fpSyncTime);
        reqBeanObj.setParentWaitTime(fpWaitTime);
        reqBeanObj.setParentFPHeaderDumped(true);  
        String sb = "";
        // The blob is copied and cleared under the context lock so other threads appending to it
        // neither lose data nor have it written twice.
        NDTransactionManager.getContext().getLock().lock();
        try
        {
          StringBuilder sharedSb = NDTransactionManager.getContext().getSequenceBlob();
          sb = sharedSb.toString();
          sharedSb.setLength(0);
        }
        catch(Exception e)
        {
          if(NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleDonotDiscardFP", "Exception occured while copying sequence blob", e);
        }
        finally
        {
          NDTransactionManager.getContext().getLock().unlock();
        }

        // Written after the lock is released; if copying failed, sb is still empty.
        NDFlowpathGenerator.dumpIncompleteFlowpathSeqBlock(sb); 
          
      }
    }//end of else
  }//end of handleDonotDiscardFP
}

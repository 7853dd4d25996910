/*
 * Holds the per-thread transaction state for instrumented request threads and closes each
 * transaction when its outermost service method exits. Entry points elsewhere fill the thread
 * locals. resetTrxId counts the service-method depth down and, once it reaches zero, flushes
 * captured headers. It then decides in dumpHeaderAndCompleteSeqBlob whether the flowpath's
 * sequence data is written or rejected, updates business-transaction statistics and returns the
 * thread locals to defaults so the thread can start a new transaction.
 * handleHTTPMemcachedBackendCall separately records cache callouts against the same per-thread
 * sequence counter.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.bt.NDBTConfigModel;
import com.dorrerio.ndutils.bt.NDBTManager;
import com.dorrerio.ndutils.bt.NDBTMonitor;
import com.dorrerio.ndutils.bt.NDMethodDataBT;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;

/**
 * All members are static. Per-transaction state lives in ThreadLocal instances whose initialValue
 * is what a thread sees after remove(), while the plain static fields are shared by every thread.
 */
public class NDSys {

  //Initial id for flowpath instances (2^62)
  private static long flowPathInstanceInitialID = 4611686018427387904L;

  /**
   * Session id of the thread's transaction; it is empty until set and appears in the trace written
   * when a flowpath is kept.
   */
  public static ThreadLocal<String>  tlNdSid     = new    ThreadLocal<String>() { protected String initialValue() {return "";}};
  /**
   * Flowpath type. Values below 3 let a finished flowpath update its BT counters fully, while
   * other values allow only the child CPU-time update. resetAllThreadLocals sets it back to 1.
   */
  public static ThreadLocal<Integer> tlFlowpathType = new ThreadLocal<Integer>() { protected Integer initialValue() {return 1;}};
  /**
   * Category of the last kept flowpath, written by handleDonotDiscardFP; 9 is also the default
   * dumpHeaderAndCompleteSeqBlob uses when no BT object is attached.
   */
  public static ThreadLocal<Byte> tlBtCategory = new ThreadLocal<Byte>() { protected Byte initialValue() {return (byte) 9;}};
  
  public static ThreadLocal<Boolean> tlSyntheticMonitor = new ThreadLocal<Boolean>() { protected Boolean initialValue() {return false;}};
  
  /**
   * Nesting depth of service methods on this thread; resetTrxId decrements it and closes the
   * transaction only when it reaches zero.
   */
  public static ThreadLocal<Integer> tlServiceMethodDepth = new ThreadLocal<Integer>() { protected Integer initialValue() {return fpCounter;}};
  
  public static ThreadLocal<Integer> tlServiceMethodId=new ThreadLocal<Integer>() { protected Integer initialValue() {return 0;}};
  
  /**
   * resetAllThreadLocals sets this back to 0, so each transaction on the thread counts from zero.
   */
  private static ThreadLocal<Integer> tlServiceMethodCount=new ThreadLocal<Integer>() { protected Integer initialValue() {return 0;}};
  public static ThreadLocal<Integer> tlNonServiceMethodCount=new ThreadLocal<Integer>() { protected Integer initialValue() {return 0;}};
  
  public static ThreadLocal<String> tlFPInstanceForFPHdr = new ThreadLocal<String>() {
	    protected String initialValue() {
	      return "";
	    }
	  };
  
  /**
   * Test run this thread's transaction belongs to; dumpHeaderAndCompleteSeqBlob writes nothing
   * when it differs from currentTestRun.
   */
  public static ThreadLocal<Long> tlTestRunNumber = new ThreadLocal<Long>() {
    protected Long initialValue() {
      return Long.valueOf(0);

    }
  };
  
  public static ThreadLocal<String> prevTierSeq = new ThreadLocal<String>() {
	  protected String initialValue() {
		  return "";
	  }
  };
  
  /**
   * Prefix for tier sequence numbers: the thread id as text, computed again on the first get()
   * after remove().
   */
  public static ThreadLocal<String> seqPfx = new ThreadLocal<String>() {
	  protected String initialValue() {
		  Thread cThread = Thread.currentThread();
	      long threadId = cThread.getId();
	      return String.valueOf(threadId);
	  }
  };
  
  public static ThreadLocal<Long> seqNum = new ThreadLocal<Long>() {  //Track tier sequence number within the thread
	  protected Long initialValue() {
		  return new Long(0);
	  }
  };
  
  /**
   * BT threshold object for the transaction. Null means no BT is attached: no BT statistics are
   * updated and the flowpath goes straight to the rejection path.
   */
  public static ThreadLocal<NDBTConfigModel.BTThreashold> tlBTObj = new ThreadLocal<NDBTConfigModel.BTThreashold>() { protected NDBTConfigModel.BTThreashold initialValue() {return null;}};
  
  /**
   * Starts at -1, but both reset methods set it to 0 rather than removing it, so after a reset
   * get() returns 0.
   */
  public static ThreadLocal<Integer> tlTierBackendType = new ThreadLocal<Integer>() {protected Integer initialValue() {return -1;}};
  
  public static ThreadLocal<String>  tlTierBackendName = new ThreadLocal<String>() {protected String initialValue() {return "";}};
  
  public static ThreadLocal<Long>  tlTierStartTime = new ThreadLocal<Long>() {protected Long initialValue() {return Long.valueOf(0);}};
  public static ThreadLocal<Long>  tlTierStartTimeInNano = new ThreadLocal<Long>() {protected Long initialValue() {return Long.valueOf(0);}};
  
  public static ThreadLocal<Long> tlBackendSubType = new ThreadLocal<Long>() {protected Long initialValue() {return Long.valueOf(-1);}};
  public static ThreadLocal<Boolean> isHttpCallOut = new ThreadLocal<Boolean>() {protected Boolean initialValue() { return Boolean.valueOf(true);}};  //Defaulting it to http callout
 
  /**
   * Test run shared by all threads, compared with each thread's tlTestRunNumber before any
   * flowpath data is written.
   */
  public static long currentTestRun = 0;
  
  /**
   * Increments before reading, so on a fresh or reset thread the first call returns 1.
   */
  public static long IncreamentAndGetThreadLocalSeqNumber() {
	  seqNum.set(seqNum.get().longValue()+1);
	  return seqNum.get().longValue();
  }

  public static String getThreadLocalSeqPrefix() {
	  return seqPfx.get();
  }

  public static String getThreadLocalPrevTierSeqNumber() {
	  return prevTierSeq.get();
  }
  
  public static ThreadLocal<String> tlFirstTierFPID = new ThreadLocal<String>() { protected String initialValue() {return "";}};

  public static ThreadLocal<Boolean> tlLogCompleteFlowPath = new ThreadLocal<Boolean>() {protected Boolean initialValue() {return false;}};

  /**
   * Set when an HTTP condition selected this flowpath; a normal-category flowpath carrying it is
   * still dumped rather than discarded.
   */
  static ThreadLocal<Boolean> tlLogHttpConditionFlowpath = new ThreadLocal<Boolean>() {protected Boolean initialValue() {return false;}};
  
  
  /**
   * Starts at 9999, but resetAllThreadLocals sets it to 0, so later transactions on the thread
   * read 0 until something sets it again.
   */
  public static ThreadLocal<Integer> tlTargetDepth = new ThreadLocal<Integer>() { protected Integer initialValue() {return 9999;}};
  
  public static int bciTraceLevel;
  
  private static int fpTraceLevel;
  
  /**
   * Running totals of flowpath outcomes; they advance only inside the fpTraceLevel > 1 branches,
   * so they stay at zero while that trace level is off.
   */
  private static long slowVrySlowFPCounts;
  private static long doNotDiscardFPCounts;
  private static long discardedFPCounts;
  private static long completeFPCounts;
  private static long httpConditionFPCounts;
  private static long forcedFPCounts;

  public static ThreadLocal<Integer> tlBackendCallDepth;
  public static boolean captureChildFPCPUTime;
    
  /**
   * Dumps the service method exit, resets the transaction state and rethrows the given throwable, if any.
   * @param methodId
   * @throws Throwable
   */
  public static void resetTrxId(int methodId , Throwable throwableObj) throws Throwable 
  {
	     if(NDSys.bciTraceLevel > 2)
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "printing values of the threadlocal,tlTierStartTime =" + NDSys.tlTierStartTime.get() +"tlTierBackendName=" + NDSys.tlTierBackendName.get() + "tlTierBackendType=" + NDSys.tlTierBackendType.get());

        if(NDSys.bciTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetTrxId called via unhandled G case. tlServiceMethodDepth=" + NDSys.tlServiceMethodDepth.get() + " tlTargetDepth=" + NDSys.tlTargetDepth.get() + " tlLogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get() + " seqNumber=" + NDSys.seqNum.get() + " flowpathID=" + NDSys.trxId.get() + " testRunnumber=" + NDSys.currentTestRun + " Local TR=" + NDSys.tlTestRunNumber.get() + " throwableObj: " + throwableObj);
        
        // Flowpath timestamps are stored without the epoch offset; adding cavEpochDiffTime gives
        // the start time passed to the exception and exit records.
        long startTime = NDFlowpathGenerator.tlFlowPathTimeStampInMS.get().longValue() + Server.cavEpochDiffTime;
        // Checked before resetTrxId() decrements the depth, so only the outermost service method
        // at depth 1 writes the unhandled-exception record; an exit at depth 2 does not.
        if(NDSys.tlServiceMethodDepth.get().intValue() == 1)
          NDExceptionStats.dumpUnhandledExceptionRecord(startTime, throwableObj, -1, 0, -1, -1);

        dumpServiceMethodExit(methodId, Thread.currentThread().getId(), 0, startTime, 0, 0);
        // Decrements the depth and, at zero, performs the full teardown before any rethrow, so the
        // thread state is cleared even when the exception propagates.
        resetTrxId();
        
        if(throwableObj == null) return;
        // Exception caught since an exception is passed to this method. so throw it again. else it will be ignored.
        throw throwableObj;
  }

  public static void resetTrxId() 
  {
        if(NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "resetTrxId called.tlServiceMethodDepth=" + NDSys.tlServiceMethodDepth.get() + " tlTargetDepth=" + NDSys.tlTargetDepth.get() + " tlLogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get() + " seqNumber=" + NDSys.seqNum.get() + " flowpathID=" + NDSys.trxId.get() + " testRunnumber=" + NDSys.currentTestRun + " Local TR=" + NDSys.tlTestRunNumber.get());
    
    // A depth already at 0 is not decremented, and the teardown below still runs. Example: depth 2
    // becomes 1 and the method returns; depth 1 becomes 0 and the transaction is closed.
    if(NDSys.tlServiceMethodDepth.get().intValue() > 0)
    {
      NDSys.tlServiceMethodDepth.set(NDSys.tlServiceMethodDepth.get().intValue()-1);  
      
      if(NDSys.bciTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "After Decreasing depth. tlServiceMethodDepth=" + NDSys.tlServiceMethodDepth.get() + " tlTargetDepth=" + NDSys.tlTargetDepth.get() + " tlLogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get() + " seqNumber=" + NDSys.seqNum.get() + " flowpathID=" + NDSys.trxId.get() + " testRunnumber=" + NDSys.currentTestRun + " Local TR=" + NDSys.tlTestRunNumber.get());
    }
    
    if(NDSys.tlServiceMethodDepth.get().intValue() > 0) return;
    
    if(NDSys.bciTraceLevel > 4)
    	NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since depth found as 0, so Removing all set local thrd vars. where Before resetting to default, tlServiceMethodDepth="+tlServiceMethodDepth.get()+" tlTargetDepth="+tlTargetDepth.get()+" tlLogCompleteFlowPath= "+tlLogCompleteFlowPath.get()+" seqNumber="+seqNum.get()+" flowpathID="+NDSys.trxId.get()+" testRunnumber="+ currentTestRun+" Local TR="+tlTestRunNumber.get()+" InitialBCIID="+flowPathInstanceInitialID+" trxid: "+ trxId.get());

    
    // Captured header name/value text is buffered per thread. It is written once as a record, then
    // emptied with setLength(0) so the next transaction on the thread starts with an empty buffer.
    if (NDHttpCapture.headerNameValueId2Specific.get().length() > 0) 
    {
        NDHttpCapture.dump17Record();
        NDHttpCapture.headerNameValueId2Specific.get().setLength(0);
    }
    
    // Must run before resetAllThreadLocals, because it reads the status code, BT object,
    // header-dumped flag and start timestamp that the reset clears.
    dumpHeaderAndCompleteSeqBlob();
    NDSys.tlSyntheticMonitor.set(false);
    resetAllThreadLocals();
    
	try
	{
	  try{
	    // Marks the attached BT object with category 10 before dropping it from the thread; the
	    // outer catch of Throwable only rethrows.
	    if(NDSys.tlBTObj.get()!=null)
	    {
	      NDSys.tlBTObj.get().setbtCategory((byte) 10);
	      NDSys.tlBTObj.remove();
	    } 
	  } catch(Exception e) { if(NDSys.bciTraceLevel > 4)
	    NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Exception generated in resetTrxIdT() while assigning default category to the tlbtobj" + NDSys.tlBTObj.get().getbtcategory() + " tlLogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get() + " seqNumber=" + NDSys.seqNum.get() + " flowpathID=" + NDSys.trxId.get() + " testRunnumber=" + NDSys.currentTestRun);
	  }
	} catch (Throwable t) {
		throw t;
	}
	
	  if(NDSys.bciTraceLevel > 4)
		  NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Since depth was found 0, so Removing all set local thrd vars. where After resetting to default, tlServiceMethodDepth="+tlServiceMethodDepth.get()+" tlTargetDepth="+tlTargetDepth.get()+" tlLogCompleteFlowPath= "+tlLogCompleteFlowPath.get()+" seqNumber="+seqNum.get()+" flowpathID="+NDSys.trxId.get()+" testRunnumber="+ currentTestRun+" Local TR="+tlTestRunNumber.get()+" InitialBCIID="+flowPathInstanceInitialID);
  }
  
  private static void dumpHeaderAndCompleteSeqBlob() {
    try {
      // Transactions begun under an earlier test run, or while instrumentation is not busy,
      // produce no flowpath records.
      if (NDSys.currentTestRun != NDSys.tlTestRunNumber.get().longValue()) {
    	  return;
      }

      if (!Server.InstrumentationBusy)
        return;
      
      if (NDSys.bciTraceLevel > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
            "dumpHeaderAndCompleteSeqBlob called. trxID: " + NDSys.trxId.get());
      }
  
      long currTime = System.currentTimeMillis();
      // Duration in ms from the stored start, which lacks the epoch offset. Example: currTime
      // 1000500, cavEpochDiffTime 1000000 and stored start 300 give 200.
      int fpDuration = (int)(currTime - Server.cavEpochDiffTime - NDFlowpathGenerator.tlFlowPathTimeStampInMS.get().longValue());
      
      // Used when no BT is attached, and then also passed to the rejection record.
      byte category = 9;
      if(null != NDSys.tlBTObj.get())
      {
        // The category comes from the BT thresholds, the duration and the HTTP status code, and is
        // computed before a negative duration is clamped further down.
        category = NDBTManager.findCategoryOfBT(NDSys.tlBTObj.get(),fpDuration,NDFlowpathGenerator.tlStatusCode.get().intValue());
        long fpCPUTime = 0;
        long fpWaitTime = 0;
        long fpSyncTime = 0;
        
        // CPU, wait and sync times stay 0 unless the matching flowpath-level switch is on.
        if(NDSys.isCpuAtFlowpathLevel()) {
          fpCPUTime = NDSys.checkAndGetFPCPUTime(true);
        }
        
        if(NDSys.isMethodBreakDownAtFlowpathLevel()) {
          fpWaitTime = NDSys.checkAndGetFPWaitTime(true);
          fpSyncTime = NDSys.checkAndGetFPSyncTime(true);
        }  
        
        int btID = NDSys.tlBTObj.get().getBtId();
        
        // A clock difference can make the duration negative; it is clamped to 0 before being
        // recorded in BT stats or the sequence block.
        if(fpDuration < 0)
        {
          if(NDSys.getBCITrace() > 0)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Flowpath Duration is less then 0 ms. so making it zero. Where Current flowpath : " + 
                          trxId.get() + ", bt id : " + btID + ", flowpathStartTime : " +
                          NDFlowpathGenerator.tlFlowPathTimeStampInMS.get() + ", currTimeStamp : " +
                          currTime + ", cavEpochDiffTime : " + Server.cavEpochDiffTime + ",  btCatagory : " + category);
          fpDuration = 0;
        }
        
        // Status code -3, or a flowpath type of 3 or above, skips the full BT update. Such a
        // flowpath can only add its CPU time to the parent BT, and only when child CPU capture is
        // on and some CPU time was measured.
        if(NDFlowpathGenerator.tlStatusCode.get().intValue() != -3 &&
           NDSys.tlFlowpathType.get().intValue() < 3) {
          NDBTMonitor.updateCounterAndDurationForBT(btID, fpDuration, category, fpCPUTime);
        } else if(NDSys.captureChildFPCPUTime && fpCPUTime > 0) {
          // for a thread callout flowpath, updating only cpu time for it's parent BT
            if(NDSys.fpTraceLevel > 1) {
              NDListener.logBCITrace(Server.TestRunIDValue, "", "","Updating BT CPU Time taken by child flowpath due to thread callout. Where Current flowpath : " + 
                  trxId.get() + " is of thread callout case, where tID : " + Thread.currentThread().getId() + " , taking cpu time : " + fpCPUTime + " , so updating only cpu time for it's parent BT, whre bt id : " + btID);
            }
            NDBTMonitor.updateChildFPCPUTimeForBT(btID, fpDuration, category, fpCPUTime);
          
        }
        
        if (NDSys.bciTraceLevel > 4) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", 
              "Bt Stats:- btID: " + tlBTObj.get().getBtId() + " fpDuration: " +fpDuration + " category: " +category+" trxId: "+trxId.get()+
              " tlLogCompleteFlowPath.get(): "+tlLogCompleteFlowPath.get()+" target depth: " + tlTargetDepth.get());
        }

        // Keep rules are tried in order, and the first match dumps the flowpath and returns. The
        // order is: complete-flowpath flag, any category other than 10, HTTP-condition flag, a
        // forced first-tier id, then the global do-not-discard setting. Falling through all of
        // them discards the flowpath.
        if(tlLogCompleteFlowPath.get().booleanValue())
        {   
          if(NDSys.fpTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current flowpath : " + 
                trxId.get() + " , dumping 4 record. Total complete flowpaths : " + (++NDSys.completeFPCounts));
          }
          
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);
          return;
        }
  
        // Category 10 is the normal case; every other category is kept and counted in the trace as
        // slow, very slow or error.
        if(category != 10)
        { 
          if(NDSys.fpTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current flowpath : " + 
                trxId.get() + " , dumping 4 record. Total slow/verySlow/Error flowpaths : " + (++NDSys.slowVrySlowFPCounts));
          }
          
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);
          return;
        }
        if(tlLogHttpConditionFlowpath.get().booleanValue()) //httpCondition normal category flowpath
        {  
          if(NDSys.fpTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current flowpath : " + 
                trxId.get() + " , dumping 4 record. Total httpCondition normal category flowpaths : " + (++NDSys.httpConditionFPCounts));
          }
          
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);
          return;
        }
        // Matched on the first-tier flowpath id, so flowpaths of a transaction already forced at
        // an earlier tier are kept too.
        if(NDSys.checkFpIsAlreadyForced(NDSys.tlFirstTierFPID.get()))
        {  
          if(NDSys.fpTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current flowpath : " + 
                trxId.get() + " , dumping 4 record. FirstFP : " + tlFirstTierFPID.get() + 
                " . Total Forced flowpaths : " + (++NDSys.forcedFPCounts));
          }
          
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);
          return;
        }
        if(NDBTMonitor.isNotToDisacrdAnyTransaction())
        { 
          if(NDSys.fpTraceLevel > 1) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current flowpath : " + 
                trxId.get() + " , dumping 4 record. Total doNotDiscard flowpaths : " + (++NDSys.doNotDiscardFPCounts));
          }
          
          handleDonotDiscardFP(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);
          return;
        }
        if(NDSys.fpTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "","Current flowpath : " + 
              trxId.get() + " , discarding 4 record. Total discarded flowpaths : " + (++NDSys.discardedFPCounts));
        }
        }
        
        // Reached both by flowpaths that matched no keep rule and by transactions with no BT
        // object.
        if (NDSys.bciTraceLevel > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "",
            "Current flow path is level1 normal flow path. Hence rejecting the flowpath. trxId: " + NDSys.trxId.get());
      }
  
      // If part of the sequence blob was already written, a rejection record with the chosen
      // category closes it out; otherwise nothing is written for this flowpath.
      if(NDFlowpathGenerator.tlIsFPHeaderDumped.get().booleanValue()) {
        if (NDSys.bciTraceLevel > 4) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "Since partial sequence blob already dumped, dumping rejection record. trxId: " + NDSys.trxId.get());
        } 
        NDFlowpathGenerator.dumpL1RejectedFlowpath(category);
        return; 
      }
    } //try ends
    
    catch(Exception e)
    {
      // Errors are logged and swallowed, so a failure here never stops resetTrxId from resetting
      // the thread.
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpHeaderAndCompleteSeqBlob", "Error in dumpHeaderAndCompleteSeqBlob", e);
    }
    
  }//function -- dumpHeaderAndCompleteSeqBlob ends
  
  
  /**
   * Writes the header record first if it has not been dumped yet, so the header always precedes
   * the sequence block. It also stores the final category in tlBtCategory.
   */
  private static void handleDonotDiscardFP(byte category, long fpCPUTime, int fpDuration, long fpWaitTime, long fpSyncTime){
    if(!NDFlowpathGenerator.tlIsFPHeaderDumped.get().booleanValue()) {
      if (NDSys.bciTraceLevel > 4) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Flow path header is not dumped yet. Hence dumping. trxId: " + NDSys.trxId.get());
      }
      NDFlowpathGenerator.dumpFPHeaderRecord();
    }
    
    if(NDSys.bciTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : handleDoNotDiscard - " + NDSys.trxId.get()  + ", sessionID - " + NDSys.tlNdSid.get() + ", category - " + category);
    
    NDSys.tlBtCategory.set(category);

    NDFlowpathGenerator.dumpCompleteFlowpathSeqBlock(category, fpCPUTime, fpDuration, fpWaitTime, fpSyncTime);
    return;
  }
  
  /**
   * remove() makes the next get() return the field's initialValue, while set() forces a value that
   * can differ from it, as with tlTargetDepth and tlTierBackendType.
   */
  public static void resetAllThreadLocals()
  {
      /*
       * Reset all Thread Local... done here
       */
    
      NDFlowpathGenerator.tlStatusCode.remove();
      NDFlowpathGenerator.tlURL.remove();
      NDFlowpathGenerator.tlURLParameters.remove();
      // Set to false rather than removed, so the next transaction on this thread writes its own
      // header.
      NDFlowpathGenerator.tlIsFPHeaderDumped.set(false);
      NDFlowpathGenerator.sequenceBlob.remove();
      ThreadCallOutHandler.tlThreadFromPool.set(false);
      ThreadCallOutHandler.currThreadSeq.remove();
      
      NDExceptionStats.tlExceptionCount.set((short)0);
      
      NDSys.tlBackendCallDepth.set(0);
      
      //Reset these to default each time
      NDSys.tlServiceMethodCount.set(0);
      NDSys.tlNonServiceMethodCount.set(0);
      NDSys.tlTargetDepth.set(0);
     
      //reset seq number and prefix for tracking further tier.. ponits to userthread name 
      seqNum.remove();
      // After removal the next get() rebuilds the prefix from the thread id, and the sequence
      // restarts at 0.
      seqPfx.remove();
      
      tlFPInstanceForFPHdr.remove();
      
      prevTierSeq.remove();
      tlSeqNumberForTierCallOut.set(0L);
      
      NDSys.tlUnCaughtExceptionCount.set((short)0);
      NDSys.tlServiceMethodId.set(0);
      
      tlLogHttpConditionFlowpath.remove();
      tlTierStartTime.set(Long.valueOf(0));
      tlTierStartTimeInNano.set(Long.valueOf(0));
      NDSys.tlTierBackendName.remove();
      NDSys.tlTierBackendType.set(0);          
      tlBackendSubType.set(Long.valueOf(-1));
      isHttpCallOut.set(Boolean.valueOf(true));
      
      NDMethodDataBT.tlBitFlags.set(0);;
      NDSys.tlInBoundBackendName.remove();
      NDSys.tlTierBackendURL.set(0L);
      
      NDSys.tlFlowpathType.set(1);
      NDFlowpathGenerator.tlCorrelationIdHeader.set(null);
      
      NDSQLProcessor.tlGroupedQueryObj.remove();
  }
  
/**
 * Resets only the callout fields and leaves transaction-level state alone; tlBackendSubType is
 * removed, so it reads -1 again, the same value resetAllThreadLocals sets.
 */
public static void clearAllCalloutThreadLocals() {
    NDSys.tlTierStartTime.set(Long.valueOf(0));
    NDSys.tlTierStartTimeInNano.set(Long.valueOf(0));
    NDSys.tlTierBackendName.remove();
    NDSys.tlTierBackendType.set(0);          
    NDSys.tlBackendSubType.remove();
    NDSys.isHttpCallOut.set(Boolean.valueOf(true));
    NDSys.tlTierBackendURL.set(0L);
  }  
  
  /**
   * Records a memcached call as a backend callout of type 5, but only after the monitor switch,
   * the condition check and a non-zero start time all pass.
   */
  public static void handleHTTPMemcachedBackendCall(String methodName, long startTime, long startTimeInNano) {
    //check if monitor is enabled at global level or run-time level
    if (! NDBackendManager.isBackendMonitorEnabled()) {
      return;
    }

    //check if callout is to be monitored or not
    boolean validateCondition = NDSys.validateCondition();

    if (validateCondition == false) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPMemcachedBackendCallMonitor called. Returning as conditions are failed.");
      }
      return;
    }

    // A start time of 0 means this exit was already processed, so a second exit for the same call
    // is ignored.
    if (startTime == 0) {
      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPMemcachedBackendCallMonitor called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= " + NDSys.tlLogCompleteFlowPath.get() + ", currentTestRun= " + NDSys.currentTestRun + ", LocalTestRun= " + NDSys.tlTestRunNumber.get() + ", flowpathInstanceID=" + NDSys.trxId.get());
      }
      return;
    }
    
    NDSys.showStackTrace(methodName);
    
    // Maps method names, ignoring case, to a sub type: get0 or fetch0 gives 2, getMulti0 gives 3,
    // add0 gives 0, delete0 gives 4 and replace gives 5. Any other name stays -1.
    int sub_type_id = -1;
    if(methodName.equalsIgnoreCase("get0") || methodName.equalsIgnoreCase("fetch0")) 
      sub_type_id = 2;
    else if(methodName.equalsIgnoreCase("getMulti0"))
      sub_type_id = 3;
    else if (methodName.equalsIgnoreCase("add0"))
      sub_type_id = 0;
    else if (methodName.equalsIgnoreCase("delete0"))
      sub_type_id = 4;  
    else if (methodName.equalsIgnoreCase("replace"))
      sub_type_id = 5; 
    String backendName = "MemCache";
    // Takes the next tier sequence number on this thread and keeps it for the callout. Example:
    // seqNum 4 becomes 5, and 5 is stored.
    seqNum.set(seqNum.get().longValue() + 1);
    tlSeqNumberForTierCallOut.set(seqNum.get());
    // The backend name is fixed, so every method, mapped or not, is reported under it.
    NDSys.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, 5, sub_type_id);
  }

}

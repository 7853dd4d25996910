package com.dorrerio.ndutils;
import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class NDSys {

	  /**
	   * 131072 bytes is 128 KB.
	   */
	  public static int instrMemMinSize = 131072;// 128k
	  public static int instrMem = 0;
	//default flowpath instance id initial value 
	  static long flowPathInstanceInitialID = (long) Math.pow(2, 62);
	  
	public static int urlReqLogLevel = 0;
	 public static final ConcurrentHashMap<Long, String> BCIFlowpathInstanceIDMap = new ConcurrentHashMap<Long, String>();
	public static ConcurrentHashMap<Integer, ThreadCallOutHandler.ThreadCallOutData> asynGlobalMap = new ConcurrentHashMap<Integer, ThreadCallOutHandler.ThreadCallOutData>(maxAsyncMapSize);
	public static long currentTestRun = 0;
	private static String ndHomePath;
  private static String jbossDeployDir;
	public static float bciInstrSessionPctVal;
	private static int nextFpActiveRef;
	private static int nextDBSqlRef;
	public static int bciTraceLevel =0;
	private static int bciTraceMaxSize;
	public static long bciLogSleepInterval=0;
	/**
	 * Stores the parent flowpath's status, CPU, sync and wait times in the async bean keyed by the
	 * request hash code. It works in one of two ways, depending on whether the flowpath header has
	 * already been dumped.
	 */
	private static void handleDonotDiscardFPForAsync(byte category, long fpCPUTime, int fpDuration, long fpWaitTime, long fpSyncTime)
	{
		if(bciTraceLevel > 1)
			NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getCookieValueWithSessionId : handleDonotDiscardFPForAsync - " + NDTransactionManager.getContext().getTrxId() + ", sessionID - " + NDTransactionManager.getContext().getNdSid() + ", category - " + category);
		NDTransactionManager.getContext().setBtCategory(category);
		
		if(!NDTransactionManager.getContext().isFPHeaderDumped()){
			if (bciTraceLevel > 4)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Flow path header is not dumped yet. Hence storing it in Async bean map. trxId: "+ NDTransactionManager.getContext().getTrxId());
			// Returns when no request hash code was recorded (-1 is the reset value) or no bean is
			// stored under it. The parent's timings then have nowhere to go, and the header is not
			// dumped.
			if ((-1 == NDTransactionManager.getContext().getReqHashCode()) || (null == asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode())))
				return;
			ThreadCallOutHandler.ThreadCallOutData reqBeanObj = asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode());
			reqBeanObj.setParentStatusCode(NDTransactionManager.getContext().getStatusCode());
			reqBeanObj.setParentCPUTime(fpCPUTime);
			reqBeanObj.setParentSyncTime(fpSyncTime);
			reqBeanObj.setParentWaitTime(fpWaitTime);
      // Copies the header record and the incomplete sequence block into the bean because the
      // header has not been dumped yet. Whoever later picks up the bean can then emit them
      // together with the parent data.
      NDFlowpathGenerator.copyFPHeaderRecordInBean(reqBeanObj);
			NDFlowpathGenerator.copyIncompleteFlowpathSeqBlockInBean(reqBeanObj);
		}
		
		else if ((NDTransactionManager.getContext().getTranxState() == 1 || NDTransactionManager.getContext().getBTObj().isTranxAsync()) && (NDTransactionManager.getContext().getStatusCode() != -3) && (NDTransactionManager.getContext().getFlowpathType() !=  5)){
			if(-1 == NDTransactionManager.getContext().getReqHashCode() || (null == asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode())))
				return;
      ThreadCallOutHandler.ThreadCallOutData reqBeanObj = asynGlobalMap.get(NDTransactionManager.getContext().getReqHashCode());
      reqBeanObj.setParentStatusCode(NDTransactionManager.getContext().getStatusCode());
      reqBeanObj.setParentCPUTime(fpCPUTime);
      reqBeanObj.setParentSyncTime(fpSyncTime);
      reqBeanObj.setParentWaitTime(fpWaitTime);
      // Marks the header as already dumped so the bean's user does not emit it again.
      reqBeanObj.setParentFPHeaderDumped(true);
      String sb = "";
      
      // The sequence blob is read and cleared under the context lock. Another thread holding the
      // same context then cannot append between the read and the clear, which would lose or
      // duplicate data.
      NDTransactionManager.getContext().getLock().lock();
      try{//to discard any exception came while accessing thread local string builder
    	  StringBuilder sharedSb = NDTransactionManager.getContext().getSequenceBlob();
    	  sb = sharedSb.toString();
    	  // Clearing the shared builder after copying means the same records are not dumped twice.
    	  sharedSb.setLength(0); 
      }catch(Exception e){
    	  if(getEnableBCIErrorlog() > 0)
        	  NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "handleDonotDiscardFP" , "Exception occured while copying sequence blob", e);
      }finally{
    	  NDTransactionManager.getContext().getLock().unlock();
      }
      // Runs outside the lock so the lock is not held during dispatch. If the copy failed, sb is
      // still the empty string.
      NDFlowpathGenerator.dumpIncompleteFlowpathSeqBlock(sb);
		}
	}
	
	/**
	 * Returns every per-thread flowpath field to its start value so a pooled thread does not carry
	 * state into the next request. Any exception is logged only when the error log level is above
	 * 1. NDTransactionManager.reset() in finally runs even if a reset step throws.
	 */
	public static void resetAllThreadLocals()
	{
	  try
	  {
	    if(getBCITrace() > 1)
	      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDSys | resetAllThreadLocals | StackTrace " + NDSysEx.printStacktraceforThread());
	    //reseting other thread - local
	    NDTransactionManager.getContext().resetStatusCode();
	    NDTransactionManager.getContext().resetURL();
	    NDTransactionManager.getContext().resetURLParameters();
	    NDTransactionManager.getContext().setFPHeaderDumped(false);
	    NDTransactionManager.getContext().resetSequenceBlob();
	    NDTransactionManager.getContext().resetPrevStackTraceTime();
	    NDTransactionManager.getContext().resetStackTracePerTranxCount();
	    NDTransactionManager.getContext().resetPrevMethodName();

	    NDTransactionManager.getContext().setThreadFromPool(false);
	    NDTransactionManager.getContext().resetCurrThreadSeq();
	    NDTransactionManager.getContext().setExceptionCount((short)0);
	    NDTransactionManager.getContext().setBackendCallDepth(0);
	    NDTransactionManager.getContext().setServiceMethodCount(0);
	    NDTransactionManager.getContext().setNonServiceMethodCount(0);
	    NDTransactionManager.getContext().setTargetDepth(0);
	    NDTransactionManager.getContext().resetSeqNum();
	    NDTransactionManager.getContext().resetSeqPfx();
	    NDTransactionManager.getContext().resetFPInstanceForFPHdr();
	    NDTransactionManager.getContext().resetPrevTierSeq();
	    NDTransactionManager.getContext().setSeqNumberForTierCallOut(0);
	    NDTransactionManager.getContext().setUnCaughtExceptionCount((short)0);
	    NDTransactionManager.getContext().setServiceMethodId(0);
	    NDTransactionManager.getContext().resetLogHttpConditionFlowpath();
	    NDTransactionManager.getContext().setTierStartTime(0);
	    NDTransactionManager.getContext().setTierStartTimeInNano(0);
	    NDTransactionManager.getContext().resetTierBackendName();
	    NDTransactionManager.getContext().setTierBackendType(0);

	    // Sub type -1 and HTTP callout true are the start values, matching
	    // clearAllCalloutThreadLocals.
	    NDTransactionManager.getContext().setBackendSubType(-1);
	    NDTransactionManager.getContext().setHttpCallOut(true);
	    NDTransactionManager.getContext().setBitFlags(0);
	    NDTransactionManager.getContext().setOverrideWithParentId(false);
	    NDTransactionManager.getContext().resetInBoundBackendName();
	    NDTransactionManager.getContext().setTierBackendURL(0);
	    
      NDTransactionManager.getContext().setFlowpathType(1);
      NDTransactionManager.getContext().setCallStackDepth(0);
      // -1 means no async request bean is linked. handleDonotDiscardFPForAsync relies on this
      // value to skip the map lookup.
      NDTransactionManager.getContext().setReqHashCode(-1);
      NDTransactionManager.getContext().setTranxState(0);
      
      NDTransactionManager.getContext().resetByteArrayOfHtmlContent();
      NDTransactionManager.getContext().setPatternFound(false);
      
      NDTransactionManager.getContext().resetThreadCallout();
      
      NDTransactionManager.getContext().resetIsMainTranx();
      NDTransactionManager.getContext().resetMainFPTranxID();
      
      NDTransactionManager.getContext().setCorrelationIdHeader(null);
      
      NDTransactionManager.getContext().resetGroupedQueryObj();
      NDTransactionManager.getContext().setUnderTowServiceEntryEnable(false);
      
      NDTransactionManager.getContext().setTestRunNumber(0);
      NDTransactionManager.getContext().setThreadCalloutDepth(0);
      NDTransactionManager.getContext().setCalloutCount(0);
      NDTransactionManager.getContext().setGcOccured(false);
      NDTransactionManager.getContext().setTotalGCInvokeTime(0L);
      NDTransactionManager.getContext().setCapturedResponseBody(null);
      NDTransactionManager.getContext().setCapturedRequestBody(null);
      NDTransactionManager.getContext().setSequenceOf45Record(0);
      NDTransactionManager.getContext().setSequenceOf46Record(0);
      NDTransactionManager.getContext().setCaptureBodySizeOfRes(0L);
      NDTransactionManager.getContext().setCaptureBodySizeOfReq(0L);
      NDTransactionManager.getContext().setTraceRequest(0);
      NDTransactionManager.getContext().setTierCalloutSeqForReqResBodyCapture(0L);
      NDTransactionManager.getContext().setTraceRequestFromCavNV(0);
      NDTransactionManager.getContext().setIsDyanmicLogFP((byte) 0);
      // Cleared in place rather than replaced, so the same collection object is reused.
      NDTransactionManager.getContext().getResolvedTrxTags().clear();
      NDTransactionManager.getContext().setMetaId(-1);
      //Reset All IP Related Threadlocal
      NDTransactionManager.resetIPContext();
      // 16 is the start value for the method instrumentation level.
      NDTransactionManager.getContext().setInstrLevelMethod((byte) 16);
      NDTransactionManager.getContext().setDeployementMod(0);
      
    //Reset threads related thread local
      NDTransactionManager.getContext().setThreadCallout(false);
      NDTransactionManager.getContext().setThreadId(0L);
      NDTransactionManager.getContext().setThreadName("");
      
    //clear map for new flowpath, it is for DB params
      NDTransactionManager.getContext().getDbQueryParams().clear();
	  }
	  catch (Exception e)
	  {
	    if (NDSys.getEnableBCIErrorlog() > 1)
	    {
	      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "resetAllThreadLocals", "Exception occurred ", e);
	    }  
	  }
      finally
      {
        NDTransactionManager.reset();
      }
	}
	
	/**
	 * Resets only the per-callout fields so the next backend call on this thread starts clean. The
	 * flowpath fields are left untouched.
	 */
	public static void clearAllCalloutThreadLocals()
	{
		NDTransactionManager.getContext().setTierStartTime(0L);
		NDTransactionManager.getContext().setTierStartTimeInNano(0L);
		NDTransactionManager.getContext().resetTierBackendName();
		
		NDTransactionManager.getContext().setTierBackendType(0);
		NDTransactionManager.getContext().resetBackendSubType();
		NDTransactionManager.getContext().setHttpCallOut(true);
		NDTransactionManager.getContext().setNetworkDelayInRequest(0L);
		NDTransactionManager.getContext().setNetworkDelayInResponse(0L);
		NDTransactionManager.getContext().setTierBackendURL(0L);
		NDTransactionManager.getContext().setHost(null);
		// -1 marks the port as unknown.
		NDTransactionManager.getContext().setPort(-1);
	}

	/**
	 * Records a memcached backend call on the current flowpath. It returns early if backend
	 * monitoring is off, validateCondition fails, or startTime is 0. A startTime of 0 indicates
	 * the exit record is being handled a second time.
	 */
	public static void handleHTTPMemcachedBackendCall(String methodName, long startTime, long startTimeInNano){
		
		if(!NDBackendManager.isBackendMonitorEnabled()){
			return;
		}

		if(!validateCondition()){
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPMemcachedBackendCallMonitor called. Returning as conditions are failed.");
			return;
		}
		if (startTime == 0)	{
			if(NDBackendMonitor.getBackendMonTraceLevel() > 1)
				NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleHTTPMemcachedBackendCallMonitor called. Returning as startTime is found 0. It means exit record is called twice. LogCompleteFlowPath= "
					+ NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
			return;
		}
		showStackTrace(methodName);

		// Map the memcached operation to its backend sub type
		int sub_type_id = -1;
		
		if(methodName.equalsIgnoreCase("get0") || methodName.equalsIgnoreCase("fetch0")){
			sub_type_id = 2;
		}else if(methodName.equalsIgnoreCase("getMulti0")){
			sub_type_id = 3;
		}else if(methodName.equalsIgnoreCase("add0")){
			sub_type_id = 0;
		}else if(methodName.equalsIgnoreCase("delete0")){
			sub_type_id = 4;
		} else if(methodName.equalsIgnoreCase("replace")){
			sub_type_id = 5;
		}
		String backendName = "MemCache";
		// The sequence number is incremented first, and the new value is saved as the tier callout
		// sequence. The backend record and the flowpath then share the same position.
		NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
		NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDTransactionManager.getContext().getSeqNum());

		// 5 is the backend type passed for memcached.
		saveBackendInfoInThreadLocal(startTime,  startTimeInNano,  backendName, 5, sub_type_id);

	}


	/**
	 * Closes a flowpath that timed out. It writes a service method exit, with -99 in the fields
	 * whose values are not known, or a dummy thread-pool exit when the status code is -3. It then
	 * sets type 12, dumps the header and blob, and resets all per-thread state.
	 */
	private static void terminateFlowPath()
	{
	   if (bciTraceLevel > 1 && Server.InstrumentationBusy)
	   {
	     NDListener.logBCITrace(Server.TestRunIDValue, "", "", " Time out occurred. Resetting All. Before ReSetting flowpathID=" + NDTransactionManager.getContext().getTrxId() + ", depth= " + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
	   }
	   
	   // The flowpath start time is shifted by Server.cavEpochDiffTime before being passed as the
	   // exit start time.
	   long startTime = NDTransactionManager.getContext().getFlowPathTimeStampInMS() + Server.cavEpochDiffTime;

     if(NDTransactionManager.getContext().getStatusCode() != -3)
     {
       // The sequence number passed is one past the current one, so this exit record follows the
       // last record written.
       dumpServiceMethodExit(NDTransactionManager.getContext().getServiceMethodId(), Thread.currentThread().getId(), -99, startTime, -99, -99, 1, NDTransactionManager.getContext().getSeqNum() + 1);
     }
     else
     { 
       ThreadCallOutHandler.dumpThreadPoolExecutorDummyExitMethod(NDTransactionManager.getContext().getServiceMethodId(), Thread.currentThread().getId());
     }
	   NDTransactionManager.getContext().setFlowpathType(12);
     // This must run before resetAllThreadLocals, which clears the header flag and the sequence
     // blob this dump reads.
     dumpHeaderAndCompleteSeqBlob();
     resetAllThreadLocals();
     NDTransactionManager.getContext().resetBTObj();
     NDTransactionManager.getContext().setReqQueueTime(-1);
     // Depth is set to 0 after the general reset, which does not touch service method depth.
     NDTransactionManager.getContext().setServiceMethodDepth(0);
	   if (bciTraceLevel > 1 && Server.InstrumentationBusy)
	   {
	     NDListener.logBCITrace(Server.TestRunIDValue, "", "", " terminateFlowPath called. After ReSetting flowpathID=" + NDTransactionManager.getContext().getServiceMethodDepth() + " NDTransactionManager.getContext().tlTargetDepth=" + NDTransactionManager.getContext().getTargetDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + " seqNumber=" + NDTransactionManager.getContext().getSeqNum() + " flowpathID=" + NDTransactionManager.getContext().getTrxId() + " testRunnumber=" + currentTestRun + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber() + " InitialBCIID=" + flowPathInstanceInitialID);
	   }
	}
	
	/**
	 * Binds the current thread's context to the given flowpath instance ID and test run. It also
	 * increases the service method depth by one, so each call must be paired with a matching
	 * decrease.
	 */
	private static void setFlowPathInstanceId(String nsFlowpathInstanceID)
	{
	   NDTransactionManager.getContext().setTestRunNumber(currentTestRun);
	   NDTransactionManager.getContext().setTestRunNumberNF(currentTestRun);
	   NDTransactionManager.getContext().setTrxId(nsFlowpathInstanceID);
	   NDTransactionManager.getContext().setServiceMethodDepth(NDTransactionManager.getContext().getServiceMethodDepth()+1);
      
      //Hotspot flowpath correlation: 1 pushes the header, 2 pulls it
      if(NDSettings.ndASSettings.getThreadSampleInterval() > 0 && NDSettings.ndASSettings.isASEnableFPInSummaryReport())
        {
          if(NDSettings.ndASSettings.getEnableFPInSummaryReport() == 1)
          {
            applyPushingHeadersForHotspots(nsFlowpathInstanceID, 0);
          }
          else if(NDSettings.ndASSettings.getEnableFPInSummaryReport() == 2)
          {
            applyPullingHeadersForHotspots(nsFlowpathInstanceID, 0);
          }
        }
	}
	

	/**
	 * isFromBCI only chooses the trace text: 0 is NS-generated and 1 is BCI-generated. The ID is
	 * stored only if the thread already has a hotspot entry.
	 */
	private static void applyPushingHeadersForHotspots(String header, int isFromBCI)
	{
	  if(null != NDAutoSensorUsingStackTrace.getCurrentStackTraceCollection().get(Thread.currentThread().getId()))
	  {
	    if(0 == isFromBCI)
	    {
	      if(bciTraceLevel > 2)
	           NDListener.logBCITrace(Server.TestRunIDValue, "", "" , " Pushing NS Generated Header into Hotspot collection. Where flowpathInstanceID " + header + ", for hotspot Thread ID : " + Thread.currentThread().getId());
	    }
	    else if(1 == isFromBCI)
	    {
        if(bciTraceLevel > 2)
             NDListener.logBCITrace(Server.TestRunIDValue, "", "" , " Pushing BCI Generated Header into Hotspot collection. Where flowpathInstanceID " + header + ", for hotspot Thread ID : " + Thread.currentThread().getId());
	    }
	    ((ThreadData)NDAutoSensorUsingStackTrace.getCurrentStackTraceCollection().get(Thread.currentThread().getId())).setFlowPathInstanceID(header);
	  }
	  else
	  {
	    if(bciTraceLevel > 2)
	         NDListener.logBCITrace(Server.TestRunIDValue, "", "" , " Not Pushing BCI Generated Header into Hotspot collection. Where flowpathInstanceID " + header + ", for Thread ID : " + Thread.currentThread().getId() + ", Because of current thread does not contain any hotspots inside the hotspot collection.");
	  }
	}

	/**
	 * The map is keyed by thread ID, so a later flowpath on the same thread replaces the earlier
	 * ID.
	 */
	private static void applyPullingHeadersForHotspots(String header, int isFromBCI)
	{
	  BCIFlowpathInstanceIDMap.put(Thread.currentThread().getId(), header); 
	  if(0 == isFromBCI)
	  {
	    if(bciTraceLevel > 2)
	         NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "Putting NS Generated flowpathInstanceID inside FPInstanceIDCollection. Where FPID : " +  header + " And Thread Name : " + Thread.currentThread().getName() + ", having ThreadID : " + Thread.currentThread().getId() + ", And Total Size of Collection Is : " + BCIFlowpathInstanceIDMap.size());
	  }
	  else if(1 == isFromBCI)
	  {
      if(bciTraceLevel > 2)
           NDListener.logBCITrace(Server.TestRunIDValue, "", "" , "Putting BCI Generated flowpathInstanceID inside FPInstanceIDCollection. Where FPID : " + header + " And Thread Name : " + Thread.currentThread().getName() + ", having ThreadID : " + Thread.currentThread().getId() + ", And Total Size of Collection Is : " + BCIFlowpathInstanceIDMap.size());
	  }
	}

	private static void setMDCValueForLog4J() 
	{
	}

	public static void dumpMethodLastRecord(int num)
	{
		
		// The record is the number followed by a comma and a newline. For example, 10 becomes
		// "10,\n", which is 4 bytes. The length is taken from the string, which matches the byte
		// count for these ASCII characters.
		String tenRecord = num + "," + '\n' + "";
		try {


			NDDataDispatcher.dumpData( tenRecord.getBytes(), tenRecord.length());
		}catch(Exception e) {
			NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodLastRecord", "Error in dumping 10 record.", e);
		}
	}
	public static void setInstrMem(String strKeywordValue)
	{
	    // Throws NumberFormatException on text that is not a number. Unlike the session percentage
	    // and sleep interval setters, there is no catch here.
	    instrMem = Integer.parseInt(strKeywordValue);
	}

	public static void setInstrMemMinSize(String strKeywordValue)
	{
	    instrMemMinSize = Integer.parseInt(strKeywordValue);
	}
	public static int getUrlReqLogLevel()
	{
		return urlReqLogLevel;
	}
	public static void  setUrlReqLogLevel(int urlReqLogLevel)
	{
		NDSys.urlReqLogLevel = urlReqLogLevel;
	}
	
  public static void setNDHome(String ndHome)
  {
    ndHomePath = checkndhomepath(ndHome);
  }
  
  public static String getNDHome()
  {
    return ndHomePath;
  }

	/**
	 * Returns ndHome/java if that directory exists, otherwise ndHome/Java, otherwise ndHome
	 * unchanged. Lowercase is checked first.
	 */
	public static String checkndhomepath(String ndHome)
	{
		File f1 = new File(ndHome + File.separator + "java");
		File f2 = new File(ndHome + File.separator + "Java");
		if(f1.exists() && f1.isDirectory())
			return f1.getPath();
		else if(f2.exists() && f2.isDirectory())
			return f2.getPath();
		else
			return ndHome;
	}


  public static String getJbossDeployDir()
  {
	return jbossDeployDir;
  }
  public static void setJbossDeployDir(String jbossDeployDir)
  {
    NDSys.jbossDeployDir = jbossDeployDir;
  }
  
  public static void setBCIInstrumentSessionPct(String strKeywordValue)
  {
    try
    {
      // On a parse failure the error is logged and the previous percentage is kept.
      float pctval = Float.parseFloat(strKeywordValue);
      bciInstrSessionPctVal = pctval;
    }
    catch(Exception e)
    {
      NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setBCIInstrumentSessionPct", "Unable to Parse the modify message for bciInstrSessionPct argument." + strKeywordValue, e);
      return;
    }
  }
  
  public static float getBCIInstrumentSessionPct()
  {
    return bciInstrSessionPctVal;
  }

	public static void setNextFpActiveRef(int val)
	{
		nextFpActiveRef = val;
	}
	
	public static int getNextFpActiveRef()
	{
		return nextFpActiveRef;
	}
	public static void setNextDBRef(int val)
	{
		nextDBSqlRef = val;
	}
	
	public static int getNextDBRef()
	{
		return nextDBSqlRef;
	}
	
    public static int getBCITrace()
    {
      return bciTraceLevel;
    }
    public static void setBCITrace(int bciTrace)
    {
        bciTraceLevel = bciTrace;
    }
    
    public static void setBCILogSleepInterval(String logSleepInterval)
    {
      try 
      {
        // On a parse failure the previous interval is kept, and the value is not included in the
        // error message.
        bciLogSleepInterval=Long.parseLong(logSleepInterval);
      } 
      catch (Exception ex) 
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "setBCILogSleepInterval", "bciLogSleepInterval|error in parsing values for NDHelper ");
      }
    }
    public static long getBCILogSleepInterval()
    {
      return bciLogSleepInterval;
    } 
    
    public static int getBCITraceFileSize()
    {
        return bciTraceMaxSize;
    }

    public static void setBCITraceFileSize(int size)
    {
        bciTraceMaxSize = size;
    }
}

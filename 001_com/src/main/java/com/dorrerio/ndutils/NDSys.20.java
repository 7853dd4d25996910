package com.dorrerio.ndutils;
import com.dorrerio.ndutils.dynamicDiagnostics.NDAutoInstrumentCollection;
import com.dorrerio.ndutils.dynamicDiagnostics.NDDynamicDiagnostics;
import com.dorrerio.ndutils.flowpath.NDFlowpathGenerator;
import com.dorrerio.ndutils.tracePointLogging.TracePointProcessor;

public class NDSys
{
    public static NDAutoSensorUsingStackTrace ndAutoSensorUsingStackTrace = new NDAutoSensorUsingStackTrace();
    public static NDDynamicDiagnostics ndDynamicDiagnostics = new NDDynamicDiagnostics();
    /**
     * These caps limit records per flowpath, and a method over the cap is skipped. The age limit
     * defaults to 5 * 60 * 1000 = 300000 ms.
     */
    private static int bciMaxServiceMethodsPerFP = 100;
    public static int bciMaxNonServiceMethodsPerFP = 5000;
    private static int fpMaxAllowedAgeInMS =5 * 60 * 1000;

    public static boolean isDumpOnlyMethodExitInFP = false;
    public static boolean isMethodResponseTimeFilter = false;
    private static int normalResponseTimeFilter = 1;
    private static int slowVerySlowResponseTimeFilter = 20;
    public static boolean isMethodCallStackTrace = false;
    private static int methodCallStackTraceThreshold = 5;
    public static boolean dumpCalloutMethodOnly = false;

    // CurrentTestRun gets update at start of new test run. So call from current test run will have same value for currentTestRun and LocalTestRun
    public static long currentTestRun = 0;

    public static int bciTraceLevel;
    
    /**
     * Called from BT Service Method Exit
     */
    public static void dumpServiceMethodExit(int mid, long tid, long startCpuTime, long startTime, long startWaitTime, long startSyncTime, long callStackDepth, long entrySeq) 
    {
      // A start time of 0 means this exit was already handled, so returning early keeps the same
      // exit from being dumped twice.
      if (startTime == 0) 
      {
        if(bciTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "",
              "dumpServiceMethodExit called. startTime is found 0. It means exit record is called twice. Hence returning.");        
        return;
      }

      String mName = NDHelper.mlookup.get(mid);
      String displayName = NDMethodManager.getMethodDisplayName(mid);

      try
      {
        // The delay is applied only at depth 1 or below, so a nested service method does not add
        // the delay again. A failure here is logged and does not stop the exit processing.
        if(NDTransactionManager.getContext().getServiceMethodDepth() <= 1) //Apply delay if serviceMethodDepth is less than or equal to 1, since the method call is not nested
          NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Delay, mName, displayName);
      }
      catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodExit", "Error occured while applying delay");
      }

      // The duration is in ms and is narrowed to int. For example, a start time of 1000 and a
      // current time of 1250 give 250.
      int duration = (int) (System.currentTimeMillis() - startTime);
      
      int monitoringMethodID = NDMethodManager.getMethodMonitorId(mid);
      
      long cpuTime = getTotalMethodCPUTime(startCpuTime);
      long  waitTime = getTotalMethodWaitTime(startWaitTime,  tid,  mid);
      long syncTime = getTotalMethodSyncTime(startSyncTime,  tid,  mid);
      
      
      //if monitoringMethodID is -1 then it mean this method is not added in method monitor and nothing need to be done here for method monitor
      if(monitoringMethodID != -1) 
      {
          // Method monitor stats are updated before the test run and flowpath checks, so monitored
          // methods are counted even when no flowpath record is written.
          NDMethodMonitor.updateMethodDuration(monitoringMethodID, mid, tid, duration, cpuTime);
      }

      // A request that started under an earlier test run keeps its old run number, so its exit is
      // dropped rather than written into the new run.
      if (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) 
      {
        if((bciTraceLevel > 2) && (Server.InstrumentationBusy == true))
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method exit because of Testrun not matched with localTestrun of currentReq. LocalTR= " + NDTransactionManager.getContext().getTestRunNumber() + ", curentTR= " + currentTestRun + " trxid: " + NDTransactionManager.getContext().getTrxId());
        return;
      }
      
      if (!NDMethodManager.isMethodForFp(mid)) 
      {
        if(NDMethodMonitor.ndMethodMonTraceLevel > 4)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
      return;
      }

      // A method reaches the flowpath only when the service depth lies in 1..targetDepth, or when
      // it is a trace point method, which bypasses the depth window entirely.
      if (((NDTransactionManager.getContext().getServiceMethodDepth() >= 1) && (NDTransactionManager.getContext().getServiceMethodDepth() <= NDTransactionManager.getContext().getTargetDepth())) || TracePointProcessor.isTracePointMethod(mName))
      {
        if (NDTransactionManager.getContext().getServiceMethodCount() > bciMaxServiceMethodsPerFP) 
        {
          if ((bciTraceLevel > 2) && (Server.InstrumentationBusy == true)) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping Service Method exit Record . serviceMethodCount (" + NDTransactionManager.getContext().getServiceMethodCount() + ") is more than bciMaxServiceMethodsPerFP (" + bciMaxServiceMethodsPerFP
                    + "). LogCompleteFlowPath= " + NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId()
                          + ", NDTransactionManager.getContext().getServiceMethodDepth() = " + NDTransactionManager.getContext().getServiceMethodDepth() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
          // The count is stepped back by one so that a method skipped for being over the cap does
          // not keep adding to the count that later exits compare against.
          NDTransactionManager.getContext().setServiceMethodCount(NDTransactionManager.getContext().getServiceMethodCount() - 1);
          return;
        }
        else 
        {
          if (bciTraceLevel > 4) 
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Dumping service method exit because of CurrentDepth= " + NDTransactionManager.getContext().getServiceMethodDepth() + ",  is more than targetedDepth= " + NDTransactionManager.getContext().getTargetDepth() + " trxid: " + NDTransactionManager.getContext().getTrxId());
          // Terminating Coherence if ServiceMethodDepth is 1
          if ((NDTransactionManager.getContext().getServiceMethodDepth() == 1) || (startCpuTime == -99) || (startWaitTime == -99) || (startSyncTime == -99))
            NDThreadBackendCalloutManager.handleExitOfCoherenceCallForCurrFlowpath();
          // Terminating Group Query if ServiceMethodDepth is 1
          if ((NDTransactionManager.getContext().getServiceMethodDepth() == 1) || (startCpuTime == -99) || (startWaitTime == -99) || (startSyncTime == -99))
            NDSQLProcessor.handleExitOfGroupedQueryForCurrFlowpath();
            //Terminate all callout thread local if incomplete transaction get exit
            if((NDTransactionManager.getContext().getServiceMethodDepth() == 1) && (!("").equals(NDTransactionManager.getContext().getTierBackendName())) && (null != NDTransactionManager.getContext().getTierBackendName()))
            { // that means incomplete transaction has completed or terminated. clear callout threadlocal.
              if(NDTransactionManager.getContext().getTierStartTime() > 0) 
              {
                int calloutDuration =(int)( System.currentTimeMillis() - NDTransactionManager.getContext().getTierStartTime());
                NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpServiceMethodExit", "Error occured due to Incomplete transaction callout.  Context is : " + NDTransactionManager.getContext().toString() + " TierBackName is : " + NDTransactionManager.getContext().getTierBackendName() + " BackendName is : " + NDTransactionManager.getContext().getBackendName());
              }
              clearAllCalloutThreadLocals();
            }
            dumpMethodExitRecord(mid, tid, cpuTime, duration, startTime, waitTime, syncTime, callStackDepth, entrySeq);
       // apply application kill havoc
          NDNetHavocMonitor.applyApplicationKillHavoc(NDNetHavocMonitor.HavocType.JVM_Kill, mName, displayName, 1);
      }
    }
    else {
      if ((bciTraceLevel > 2) && (Server.InstrumentationBusy == true))
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out dumping service method exit because of CurrentDepth= " + NDTransactionManager.getContext().getServiceMethodDepth() + ",  is more than targetedDepth= " + NDTransactionManager.getContext().getTargetDepth() + " trxid: " + NDTransactionManager.getContext().getTrxId());
    }
    }

    /**
        * gives actual ExitEntryRecord in case condition like servicemethodDepth,pcapture ertc are satisfied
     */
    private static void dumpMethodExitRecord(int mid, long tid, long cpuTime, int duration, long startTime, long waitTime, long syncTime, long callStackDepth, long entrySeq)
    {
      try {
        // In debug session mode, each method with a parameter list gets a counter for calls and
        // total duration. A counter is created the first time its method name is seen.
        if (NDSettings.ndASSettings.isDebugSessionMode()) {
          try {
          	 String fqm = NDHelper.mlookup.get(mid);
            NDAutoInstrumentation autoInstrumentation = ndAutoSensorUsingStackTrace.getAutoInstrumentation();
            if (null != autoInstrumentation) { 
              // Names without '(' are not counted. Any exception in this block is logged, and the
              // blob write below still goes ahead.
              int idxMethodParams = fqm.indexOf('(');
              if (idxMethodParams != -1) {
                NDAutoInstrumentCollection ndcollection = autoInstrumentation.ndAutoInstrumentCollection;
                NDAutoInstrumentCollection.Counter countObj = ndcollection.autoFlowpathInstrMap.get(fqm);
                if (countObj == null) {
                  countObj = new NDAutoInstrumentCollection.Counter(fqm);
                  ndcollection.autoFlowpathInstrMap.put(fqm, countObj);
                  if (NDAutoInstrumentation.getAutoInstrTraceLevel() > 3) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Object New :" + countObj.getFqm() + " count :" + countObj.getCount() + " duration  :" + countObj.getDuration() + " added in the autoFlowpathInstrMap" );
                  } 
                  countObj.setAddedTimeStamp(System.currentTimeMillis()/1000);
                }   
              countObj.incrementCount();
              countObj.addDuration(duration);
            } else {
              if(NDAutoInstrumentation.getAutoInstrTraceLevel() > 0)
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpMethodExitRecord | not able to put Fqm in autoFlowpathInstrMap for Debug Session");  
            }
          }
          }
          catch(Exception e) 
          {    
            if(getBCITrace() > 0)         
              NDListener.logBCIError(Server.TestRunIDValue,  "NDSys", "dumpMethodExitRecord",  "Exception in auto-instrumentation block", e);
            
          }
        }

        // This block keeps per-method counters for the current dynamic diagnostics session name. A
        // missing collection for that name is only traced.
        if(NDDynamicDiagnostics.enableDDAI)
        {
          try {
            String fqm = NDHelper.mlookup.get(mid);
		
            int idxMethodParams = fqm.indexOf('(');
            if (idxMethodParams != -1) {
            
             String sessionAIname = NDDynamicDiagnostics.ddAISessionName;
            NDAutoInstrumentCollection ndcollection = ndDynamicDiagnostics.btAutoInstrMap.get(sessionAIname);
             if (null != ndcollection) {
               NDAutoInstrumentCollection.Counter countObj = ndcollection.autoFlowpathInstrMap.get(fqm);
               if (countObj == null) {
                  countObj = new NDAutoInstrumentCollection.Counter(fqm);
                  ndcollection.autoFlowpathInstrMap.put(fqm, countObj);
                  if (NDAutoInstrumentation.getAutoInstrTraceLevel() > 3) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Object New :" + countObj.getFqm() + " count :" + countObj.getCount() + " duration  :" + countObj.getDuration() + " added in the autoFlowpathInstrMap" );
                  } 
                  countObj.setAddedTimeStamp(System.currentTimeMillis()/1000);
                }   
              countObj.incrementCount();
              countObj.addDuration(duration);
            }
             else{
              if(getBCITrace() > 1)         
                NDListener.logBCITrace(Server.TestRunIDValue,  "", "",  "NDSys : dumpMethodExitRecord : Dynamic Diagnostics Block : ndCollection associated with btname is null" +fqm );
             }
           } else {
              if(NDAutoInstrumentation.getAutoInstrTraceLevel() > 0)
                 NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpMethodExitRecord | not able to put Fqm in autoFlowpathInstrMap for Dynamic Diagnostics");  
            }
          }
           catch(Exception e) 
          {  
            if(getBCITrace() > 1)         
              NDListener.logBCIError(Server.TestRunIDValue,  "NDSys", "dumpMethodExitRecord",  "Exception in dynamic Diagnostics block", e);
        
        }
      }
      // The sequence number is advanced before any blob is written, so every exit record gets its
      // own number. This also happens when the stack trace step below returns early.
      NDTransactionManager.getContext().setSeqNum(NDTransactionManager.getContext().getSeqNum() + 1);
      if (isDumpOnlyMethodExitInFP) 
      {
         // The literals 1, -2 and -1 are passed the same way in all three blob calls. This variant
         // also carries the call stack depth and the entry sequence.
         NDFlowpathGenerator.updateOnlyMethodExitFPSeqBlob(getTrxId(), duration, mid, startTime, 1, -2, cpuTime, -1, waitTime, syncTime, callStackDepth, entrySeq);
      }
      else if (isDumpOnlyMethodExitInFP == false) 
      {
        if(NDSysEx.dumpThreadIDInSeqBlob) 
        {
          NDFlowpathGenerator.updateFPSeqBlob(getTrxId(), duration, mid, startTime, 1, -2, cpuTime, -1, waitTime, syncTime, tid);
        }
        else 
        {
          NDFlowpathGenerator.updateFPSeqBlob(getTrxId(), duration, mid, startTime, 1, -2, cpuTime, -1, waitTime, syncTime);
        }
      }
      // A stack trace is captured only when the duration reaches the threshold. For example, with
      // the default of 5, a 5 ms method qualifies and a 4 ms method does not.
      if(isMethodCallStackTrace && duration >= methodCallStackTraceThreshold) 
      {
          NDClassTypeConfig.NDAgentFlags ndAgentFlags = NDClassTypeConfig.isMethodEntry(NDHelper.mlookup.get(mid));
          // An early return here also skips the flowpath age check below, so a service entry point
          // never triggers the age rollover.
          if(ndAgentFlags.isServiceEntryPoint)
    	  {
          	return;
    	  }
          //with DumpCalloutMethodOnly, only HTTP, Custom and other callouts get a call stack trace
          if(dumpCalloutMethodOnly && !(ndAgentFlags.httpCallOut || ndAgentFlags.customCallOut || ndAgentFlags.playEntryPoint || ndAgentFlags.jerseyCall || ndAgentFlags.jmsCall || ndAgentFlags.hessianCallOut || ndAgentFlags.customErrorLogger || ndAgentFlags.customLogger || ndAgentFlags.FtpCallout))
          {
          	return;
          }
          NDFlowpathGenerator.updateFPMethodCallStackTrace();
      }
      //* If flowpath age is more than fpMaxAllowedAgeInMS (5 min by default) then terminate this flowpath
      //* and generate new flowpath.
      //* Below check will return false if flowpath timestamp is already 0
      // This is computed in ms. Current age can be negative also. That is why check is only for max age
      long fpCurrentAge = System.currentTimeMillis() - Server.cavEpochDiffTime  - NDTransactionManager.getContext().getFlowPathTimeStampInMS();
      
      if((NDTransactionManager.getContext().isThreadCallout()))
      {
          if(bciTraceLevel > 1)
              NDListener.logBCITrace(Server.TestRunIDValue,"","","dumpMethodExitRecord called.--in thread callout");
            String uri = null;
        // A timestamp of 0 means no flowpath is active, so no rollover happens. With the default
        // limit of 300000 ms, an age of 300001 ms ends the flowpath.
        if((NDTransactionManager.getContext().getFlowPathTimeStampInMS() != 0) && (fpCurrentAge > fpMaxAllowedAgeInMS))
      {
            uri =NDTransactionManager.getContext().getURL();
            if(bciTraceLevel > 1)
               NDListener.logBCITrace(Server.TestRunIDValue,  "",  "",  "Warning:  DumpMethodExitRecord is called, Flowpath duration (" +
        fpCurrentAge + " ms) has exceeded max flow path age (" + fpMaxAllowedAgeInMS +
        " ms). So terminating old flowpath with FlowPathInstance = " +
        NDTransactionManager.getContext().getTrxId() + " the uri is" + uri);
           // The order matters here. The old flowpath is ended and its locals are reset before the
           // URL read earlier is used to choose the mode and start the new flowpath.
           terminateFlowPath();
        // Also cleanup the leftovers
           resetSpecialLocals();
        checkFPGenMode(uri, null);
          generateNewFlowpath(null, null, null,null, null);
        }
      }
      }catch(Exception e)
      {
        NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodExitRecord", "Error in dumping method exit. Method : " + mid, e);
        
      }
    }
      /**
       * BT Method Exit
       */
    public static void dumpMethodExit(int mid, long tid, long startCpuTime, long startTime, long startWaitTime, long startSyncTime, long callStackDepth, long entrySeq) 
    {
        try
        {
            if (startTime == 0) 
            {
              if(bciTraceLevel > 1)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "",
                    "dumpMethodExit called. startTime is found 0. It means exit record is called twice. Hence returning.");        
              return;
            }
      
            String mName = NDHelper.mlookup.get(mid);
            String displayName = NDMethodManager.getMethodDisplayName(mid);

            NDNetHavocMonitor.applyNetHavocInMethod(NDNetHavocMonitor.HavocType.MethodCall_Delay, mName, displayName);

            long cpuTime = getTotalMethodCPUTime(startCpuTime);
            long  waitTime = getTotalMethodWaitTime(startWaitTime,  tid,  mid);
            long syncTime = getTotalMethodSyncTime(startSyncTime,  tid,  mid);

            // Here the duration is taken after the delay and the CPU, wait and sync times are
            // read, while the service exit takes it before them. An applied delay is therefore
            // counted in this duration.
            int duration = (int) (System.currentTimeMillis() - startTime);
            
            int monitoringMethodID = NDMethodManager.getMethodMonitorId(mid);
            
            //if monitoringMethodID is -1 then it mean this method is not added in method monitor and nothing need to be done here for method monitor
            if(monitoringMethodID != -1) 
            {
                NDMethodMonitor.updateMethodDuration(monitoringMethodID, mid, tid, duration, cpuTime);
            }
            
            if (currentTestRun != NDTransactionManager.getContext().getTestRunNumber()) 
            {
            if((bciTraceLevel > 1) && (Server.InstrumentationBusy == true)) 
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping Exit Record." + NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + " flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
            return;
            }

            // Ignore fast methods when the response time filter is on
            if( isDumpOnlyMethodExitInFP && isMethodResponseTimeFilter && (duration <= normalResponseTimeFilter) ) 
            {
            if((bciTraceLevel > 1) && (Server.InstrumentationBusy == true)) 
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping Exit Record." + NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + " flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId());
            return;
            }

            // Without complete flowpath logging and without capture for all flowpaths, or without
            // a BT object, only trace point methods pass this check. Other methods are kept only
            // in exit-only mode with the filter on, when a BT object is present and the duration
            // exceeds 20 by default.
            if((!NDTransactionManager.getContext().isLogCompleteFlowPath() && !isCaptureMethodForAllFP() || (null == NDTransactionManager.getContext().getBTObj())) && !TracePointProcessor.isTracePointMethod(mName))
            {
            if(isDumpOnlyMethodExitInFP)
            {
                if(isMethodResponseTimeFilter && (null != NDTransactionManager.getContext().getBTObj())) // duration > normalResponseTimeFilter 
                {
                  if(duration <= slowVerySlowResponseTimeFilter)  // slow and very slow
                  {
                    if((bciTraceLevel > 4) && (Server.InstrumentationBusy == true)) 
                      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning with out Dumping Exit Record." +
                        NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + 
                        " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber() + " flowpathInstanceID=" + 
                        NDTransactionManager.getContext().getTrxId());
                    return;
                  }
                }
                else
                {
                  return;
                }
            }
            else 
            {      
              return;
            }
            }
      
            //only dump method exit for MethodChain methods
            if (!NDMethodManager.isMethodForFp(mid)) 
            {
              if(NDMethodMonitor.ndMethodMonTraceLevel > 4)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
              return;
            }

            //check this method's insertion level
            if (NDSysEx.compareMethodInsrLevel(mid)) 
            {
              if(NDMethodMonitor.ndMethodMonTraceLevel > 4)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Method : " + mid + "is only added for monitoring. Hence this method will not come in flowpath ");
              return;
            }

            // This check repeats a null BT object test, because a trace point method can reach
            // this point without a BT object.
            if (null == NDTransactionManager.getContext().getBTObj()) 
            {
              if (getBCITrace() > 2) 
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpMethodExit :  BT Object is coming null, so returning" + NDTransactionManager.getContext().isLogCompleteFlowPath() + " currentTestrun=" + currentTestRun + " LocalTestrun=" + NDTransactionManager.getContext().getTestRunNumber()
                                           + ", flowpathInstanceID=" + getTrxId());
              return;
            }

            if(NDTransactionManager.getContext().getNonServiceMethodCount() > bciMaxNonServiceMethodsPerFP)
            {
              if((bciTraceLevel > 2) && (Server.InstrumentationBusy == true)) 
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Not dumping  Method exit Record . nonServiceMethodCount (" + NDTransactionManager.getContext().getNonServiceMethodCount() + ") is more than bciMaxNonServiceMethodsPerFP (" + bciMaxNonServiceMethodsPerFP + "). LogCompleteFlowPath= " + 
              NDTransactionManager.getContext().isLogCompleteFlowPath() + ", currentTestRun= " + currentTestRun + ", LocalTestRun= " + NDTransactionManager.getContext().getTestRunNumber() + ", flowpathInstanceID=" + NDTransactionManager.getContext().getTrxId()
                        + ", NDTransactionManager.getContext().getServiceMethodDepth() = " + 
              NDTransactionManager.getContext().getServiceMethodDepth() + ", NDTransactionManager.getContext().getTargetDepth() = " + NDTransactionManager.getContext().getTargetDepth());
              // The non-service count is stepped back for the same reason, so that a skipped
              // method leaves the running count as it was before its entry.
              NDTransactionManager.getContext().setNonServiceMethodCount(NDTransactionManager.getContext().getNonServiceMethodCount() - 1);
              return;
            }          
            dumpMethodExitRecord(mid, tid, cpuTime, duration, startTime, waitTime, syncTime, callStackDepth, entrySeq);
        // apply application kill havoc
        NDNetHavocMonitor.applyApplicationKillHavoc(NDNetHavocMonitor.HavocType.JVM_Kill, mName, displayName, 1);
      }
        catch(Exception e)
        {
          // Any failure in the exit path is logged here, so the instrumented method never sees an
          // exception from it.
          NDListener.logBCIError(Server.TestRunIDValue, "NDSys", "dumpMethodExit", "whole error in method exit record:" + e);
        }
    }
  
}
